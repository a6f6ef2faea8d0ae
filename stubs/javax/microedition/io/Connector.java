/*
 * Stand-in for the phone's CLDC connector (javax.microedition.io), with only
 * what com.siemens.mp.media calls. "file://name" is the file name in the
 * phone's storage, the working directory; any other locator is a URL, read
 * whole when its stream is opened, so that available() tells all its length.
 */
package javax.microedition.io;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class Connector {
    private static final String FILE = "file://";

    private Connector() {
    }

    public static Connection open(final String name) throws IOException {
        final URL url = name.startsWith(FILE) ? null : new URL(name);
        return new StreamConnection() {
            public InputStream openInputStream() throws IOException {
                if (url == null) {
                    return new FileInputStream(name.substring(FILE.length()));
                }
                try (InputStream in = url.openStream()) {
                    // Reads the whole body at once, unlike CLDC, whose HTTP stream delivers data
                    // as it arrives.
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }

            public OutputStream openOutputStream() throws IOException {
                if (url != null) {
                    throw new IOException("Not writable: " + name);
                }
                return new FileOutputStream(name.substring(FILE.length()));
            }

            /** The streams are closed on their own; the connection holds nothing else. */
            public void close() {
            }
        };
    }
}
