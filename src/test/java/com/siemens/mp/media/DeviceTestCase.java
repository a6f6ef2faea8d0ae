/*
 * Shared setup for the media tests: before each test it deletes the sound files in the working
 * directory and captures System.out, and after each test it stops the device sound, detaches the
 * shared listener and puts the console back. Tests read events from a queue and compare the
 * captured lines that start with "device: ".
 */
package com.siemens.mp.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;

/**
 * What the tests share: a storage without sounds, the events that reach
 * one listener, and the lines the device prints.
 */
public abstract class DeviceTestCase {
    /**
     * The events can arrive after the call that caused them, so a blocking queue lets a test wait
     * for them with a timeout.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final PlayerListener listener = (player, event, data) -> events.add(event);
    private final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void emptyStorage() {
        for (File file : new File(".").listFiles()) {
            // Only the sound extensions are matched, so other files such as notes.txt are left in
            // place.
            if (file.getName().matches(".*\\.(wav|mid|mmf|seq|si3)")) {
                file.delete();
            }
        }
        // Autoflush makes each printed line reach the buffer at once, so deviceLines sees it.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void silence() {
        NativePlayer.stopSound();
        // There may be no device-wide listener yet if the test made no player.
        if (NativePlayer.getPlayerListener() != null) {
            NativePlayer.getPlayerListener().removeListener(listener);
        }
        System.setOut(console);
    }

    static Player stream(int size, String type) throws Exception {
        return Manager.createPlayer(new ByteArrayInputStream(new byte[size]), type);
    }

    /** The next event, or null when none comes within two seconds. */
    String nextEvent() throws InterruptedException {
        return events.poll(2, TimeUnit.SECONDS);
    }

    List<String> deviceLines() {
        // Lines are split on "\n" only.
        return Arrays.stream(printed.toString().split("\n"))
            .filter(line -> line.startsWith("device: ")).collect(Collectors.toList());
    }
}
