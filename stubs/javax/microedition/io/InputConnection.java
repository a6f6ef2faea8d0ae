/*
 * Stand-in for the phone's CLDC connector (javax.microedition.io), with only
 * what com.siemens.mp.media calls.
 */
package javax.microedition.io;

import java.io.IOException;
import java.io.InputStream;

public interface InputConnection extends Connection {
    InputStream openInputStream() throws IOException;
}
