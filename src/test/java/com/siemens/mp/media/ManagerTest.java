/*
 * Checks what Manager creates from streams: the four supported content types, the states around a
 * play that reaches its end, a stream that does not report its length, and a content type that is
 * refused.
 */
package com.siemens.mp.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.util.Arrays;

import org.junit.Test;

public class ManagerTest extends DeviceTestCase {
    private static final String[] TYPES = {
        "audio/x-wav", "audio/x-mid", "application/x-smaf", "audio/x-tone-seq"
    };

    @Test
    public void supportedContentTypesAreTheFourPlayed() {
        // The protocol argument may be null; the same four types come back.
        assertArrayEquals(TYPES, Manager.getSupportedContentTypes(null));
    }

    @Test
    public void streamPlaysToEndOfMediaAndIsPrefetchedAgain() throws Exception {
        Player player = stream(100, "audio/x-wav");
        player.addPlayerListener(listener);
        player.start();
        // Right after start the state is STARTED; after END_OF_MEDIA the player is PREFETCHED
        // again.
        assertEquals(Player.STARTED, player.getState());
        assertEquals(PlayerListener.STARTED, nextEvent());
        assertEquals(PlayerListener.END_OF_MEDIA, nextEvent());
        assertEquals(Player.PREFETCHED, player.getState());
        player.deallocate();
        // After deallocate, start prefetches again and plays the same 100 bytes a second time.
        player.start();
        String line = "device: playing data, type wav, 100 bytes, loops 1, volume 50";
        assertEquals(Arrays.asList(line, line), deviceLines());
    }

    @Test
    public void streamThatDoesNotReportItsLengthIsReadWhole() throws Exception {
        InputStream unsized = Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(new byte[100])));
        // Wrapping the stream in a channel hides its length, so available() returns 0. The player
        // still reads all 100 bytes.
        assertEquals(0, unsized.available());
        Manager.createPlayer(unsized, "audio/x-wav").start();
        assertEquals("[device: playing data, type wav, 100 bytes, loops 1, volume 50]", deviceLines().toString());
    }

    @Test
    public void streamKeepsItsContentTypeAndAnotherIsRefused() throws Exception {
        for (String type : TYPES) {
            Player player = stream(10, type);
            player.realize();
            assertEquals(type, player.getContentType());
        }
        // An unsupported type is refused when the player is created, not at start.
        assertThrows(MediaException.class, () -> stream(10, "audio/mpeg"));
    }
}
