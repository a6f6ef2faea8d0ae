/*
 * Stand-in for the phone's CLDC connector (javax.microedition.io), with only
 * what com.siemens.mp.media calls.
 */
package javax.microedition.io;

import java.io.IOException;

public interface Connection {
    void close() throws IOException;
}
