package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Creates the players of the phone's sound device.
 */
public final class Manager {
    private static final String[] CONTENT_TYPES = {
	"audio/x-wav", "audio/x-mid", "application/x-smaf", "audio/x-tone-seq"
    };

    private Manager() {
    }

    /**
     * The content types the players play, for any protocol.
     */
    public static String[] getSupportedContentTypes(String protocol) {
	// Every call gets a new copy, so a caller that changes the array cannot change later results.
	// The protocol is not used.
	return CONTENT_TYPES.clone();
    }

    /**
     * LocatorTest shows that a file extension not among the played types fails here, at creation.
     */
    public static Player createPlayer(String locator)
	throws IOException, MediaException {
	return new NativePlayer(locator);
    }

    public static Player createPlayer(InputStream stream, String type)
	throws IOException, MediaException {
	return new NativePlayer(stream, type);
    }
}
