/*
 * Checks a player's states and the calls each state refuses, the order of its listener events, and
 * how volume, loop count, time base and content type reach the device. Every player here plays 100
 * zero bytes from memory, so most tests finish quickly and their device lines can be predicted.
 */
package com.siemens.mp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.siemens.mp.media.control.VolumeControl;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class LifecycleTest extends DeviceTestCase {
    /**
     * Each call must throw IllegalStateException; if any call succeeds or throws anything else,
     * the test fails.
     */
    private static void assertRefused(ThrowingRunnable... calls) {
        for (ThrowingRunnable call : calls) {
            assertThrows(IllegalStateException.class, call);
        }
    }

    private void assertEvents(String... expected) throws InterruptedException {
        for (String event : expected) {
            assertEquals(event, nextEvent());
        }
    }

    @Test
    public void statesFollowTheCallsAndAreChecked() throws Exception {
        Player player = stream(100, "audio/x-wav");
        assertEquals(Player.UNREALIZED, player.getState());
        // Until the player is realized, its controls, content type, duration, media time and time
        // base are all refused.
        assertRefused(player::getControls, () -> player.getControl("VolumeControl"), player::getContentType,
                      player::getDuration, player::getMediaTime, player::getTimeBase);
        player.realize();
        assertEquals(Player.REALIZED, player.getState());
        player.prefetch();
        assertEquals(Player.PREFETCHED, player.getState());
        player.start();
        assertEquals(Player.STARTED, player.getState());
        player.stop();
        assertEquals(Player.PREFETCHED, player.getState());
        player.deallocate();
        assertEquals(Player.REALIZED, player.getState());
        player.close();
        // A second close is accepted without an error.
        player.close();
        assertEquals(Player.CLOSED, player.getState());
        // Once the player is closed, every state change is refused, and so are setLoopCount and
        // adding a listener.
        assertRefused(player::realize, player::prefetch, player::start, player::stop, player::deallocate,
                      () -> player.setLoopCount(1), () -> player.addPlayerListener(listener));
    }

    @Test
    public void listenersGetTheEventsOnceAdded() throws Exception {
        Player player = stream(100, "audio/x-wav");
        player.addPlayerListener(listener);
        player.removePlayerListener(listener);
        player.start();
        player.stop();
        // A listener removed before start must get no event; the test waits 300 ms to be sure.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        player.addPlayerListener(listener);
        player.start();
        // Without a stop, the short sound runs to its end.
        assertEvents(PlayerListener.STARTED, PlayerListener.END_OF_MEDIA);
        player.start();
        // After the end the player can start again, and it sends STARTED again.
        assertEvents(PlayerListener.STARTED);
        player.stop();
        ((VolumeControl)player.getControl("VolumeControl")).setLevel(70);
        player.close();
        // stop, the volume change and close each send one event, in the order of the calls.
        assertEvents(PlayerListener.STOPPED, PlayerListener.VOLUME_CHANGED, PlayerListener.CLOSED);
    }

    @Test
    public void volumeStaysInRangeAndReachesTheDevice() throws Exception {
        Player player = stream(100, "audio/x-wav");
        player.realize();
        VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
        // The volume control is the same object as the first entry of getControls.
        assertSame(volume, player.getControls()[0]);
        player.addPlayerListener(listener);
        // setLevel clamps the level to 0..100 and returns the level it set. Starting from 50, the
        // calls 150, 100, -5 and 70 set 100, 100, 0 and 70. The device prints all four, but the
        // second call leaves 100 unchanged, so the listener gets only three VOLUME_CHANGED events.
        assertEquals(100, volume.setLevel(150));
        assertEquals(100, volume.setLevel(100));
        assertEquals(0, volume.setLevel(-5));
        volume.setLevel(70);
        assertEvents(PlayerListener.VOLUME_CHANGED, PlayerListener.VOLUME_CHANGED, PlayerListener.VOLUME_CHANGED);
        // No event is waiting: the repeated level 100 produced none.
        assertNull(events.poll());
        player.start();
        player.stop();
        volume.setMute(true);
        player.start();
        // The second play, made while muted, goes to the device at volume 0, even though the level
        // is still 70.
        assertEquals(Arrays.asList("device: volume 100", "device: volume 100", "device: volume 0", "device: volume 70",
                                   "device: playing data, type wav, 100 bytes, loops 1, volume 70",
                                   "device: playing data, type wav, 100 bytes, loops 1, volume 0"),
                     deviceLines());
    }

    @Test
    public void loopCountReachesTheDeviceWithinItsRules() throws Exception {
        Player player = stream(100, "audio/x-wav");
        player.addPlayerListener(listener);
        // A loop count of zero is refused with IllegalArgumentException, not
        // IllegalStateException.
        assertThrows(IllegalArgumentException.class, () -> player.setLoopCount(0));
        player.setLoopCount(3);
        player.start();
        // The loop count cannot change while the player is started.
        assertRefused(() -> player.setLoopCount(2));
        assertEvents(PlayerListener.STARTED, PlayerListener.END_OF_MEDIA);

        // Here -1 means endless: the device line shows loops 0, and no END_OF_MEDIA arrives within
        // 500 ms.
        player.setLoopCount(-1);
        player.start();
        assertEvents(PlayerListener.STARTED);
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        player.stop();
        assertEvents(PlayerListener.STOPPED);
        // The volume is 50 when no level has been set.
        assertEquals(Arrays.asList("device: playing data, type wav, 100 bytes, loops 3, volume 50",
                                   "device: playing data, type wav, 100 bytes, loops 0, volume 50"),
                     deviceLines());
    }

    @Test
    public void durationAndMediaTimeAreUnknownAndTimeBaseIsKept() throws Exception {
        Player player = stream(100, "audio/x-wav");
        player.realize();
        assertEquals(-1, player.getDuration());
        assertEquals(-1, player.getMediaTime());
        // The media time is unknown (-1) and cannot be set, so setMediaTime throws MediaException.
        assertThrows(MediaException.class, () -> player.setMediaTime(0));
        // Until it is given a master, the player is its own time base.
        assertSame(player, player.getTimeBase());
        TimeBase master = () -> 5;
        player.setTimeBase(master);
        assertSame(master, player.getTimeBase());
        player.start();
        assertRefused(() -> player.setTimeBase(master));
    }

    @Test
    public void toneSequenceInMemoryIsRefusedAtStart() throws Exception {
        // A tone sequence from memory is accepted when the player is created, but start refuses it
        // with the message "Not supported".
        MediaException refused = assertThrows(MediaException.class, stream(100, "audio/x-tone-seq")::start);
        assertEquals("Not supported", refused.getMessage());
    }
}
