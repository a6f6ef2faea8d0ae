/*
 * Checks where sounds come from: a classpath resource, a file in storage, or an http URL served on
 * loopback. Depending on its size, a sound is played from memory or first stored in the working
 * directory, and sound files are deleted when storage, set by storage.size, runs short.
 */
package com.siemens.mp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class LocatorTest extends DeviceTestCase {
    private HttpServer server;
    /**
     * Counts how many requests reach the server, to show when a stored copy is used instead of
     * fetching again.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
        // Clears the limit so that later tests have unlimited storage again.
        System.clearProperty("storage.size");
    }

    /** Serves a sound of that many bytes on loopback; its URL for the name. */
    private String serve(int size, String name) throws Exception {
        // Port 0 lets the system choose a free port; the URL is built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, size);
            exchange.getResponseBody().write(new byte[size]);
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void resourcePlaysFromTheClasspath() throws Exception {
        Player player = Manager.createPlayer("/tune.mid");
        player.start();
        // A locator with or without the leading slash reads the same 34-byte resource.
        Manager.createPlayer("tune.mid").start();
        player.deallocate();
        // After deallocate, start reads the resource again and prints the same line a third time.
        player.start();
        String line = "device: playing data, type mid, 34 bytes, loops 1, volume 50";
        assertEquals(Arrays.asList(line, line, line), deviceLines());
    }

    @Test
    public void storageFilePlaysAndAMissingOneFailsAtStart() throws Exception {
        Files.write(Paths.get("ring.wav"), new byte[600]);
        // A storage file plays by its name, not as data.
        Manager.createPlayer("file://ring.wav").start();
        assertEquals(Arrays.asList("device: playing file ring.wav, type wav, 600 bytes, loops 1, volume 50"),
                     deviceLines());
        Player missing = Manager.createPlayer("file://none.wav");
        // A missing file is accepted when the player is created and fails only at start.
        assertThrows(MediaException.class, missing::start);
    }

    @Test
    public void smallHttpSoundPlaysFromMemory() throws Exception {
        Manager.createPlayer(serve(100, "beep.mmf")).start();
        assertEquals(Arrays.asList("device: playing data, type mmf, 100 bytes, loops 1, volume 50"), deviceLines());
        // The 100-byte sound was played from memory and no copy was written to storage.
        assertFalse(new File("beep.mmf").exists());
    }

    @Test
    public void largeSoundIsStoredAndFoundThereLater() throws Exception {
        String url = serve(300, "song.mid");
        Manager.createPlayer(url).start();
        Manager.createPlayer(url).start();
        String line = "device: playing file song.mid, type mid, 300 bytes, loops 1, volume 50";
        assertEquals(Arrays.asList(line, line), deviceLines());
        // The 300-byte sound was stored under the URL's last path part, so the second player found
        // it there and the server got just one request.
        assertEquals(1, requests.get());

        stream(600, "audio/x-wav").start();
        // A stored stream has no name of its own, so it is written under a number that may be
        // negative.
        assertTrue(deviceLines().get(2).matches("device: playing file -?\\d+\\.wav, type wav, 600 bytes, .*"));
    }

    @Test
    public void unknownExtensionIsRefused() {
        // An unknown extension is refused when the player is created.
        assertThrows(MediaException.class, () -> Manager.createPlayer("file://song.mp3"));
    }

    @Test
    public void soundFilesAreDeletedWhenStorageRunsShort() throws Exception {
        Files.write(Paths.get("old.wav"), new byte[500]);
        Files.write(Paths.get("notes.txt"), new byte[100]);
        System.setProperty("storage.size", "1000");
        // Storage holds 1000 bytes, and 600 are in use by old.wav and notes.txt, so only 400 are
        // free. Deleting the 500-byte old.wav frees enough room for the 600-byte sound, and
        // notes.txt is kept.
        stream(600, "audio/x-mid").start();
        assertFalse(new File("old.wav").exists());
        assertTrue(new File("notes.txt").delete());

        System.setProperty("storage.size", "500");
        // With 500 bytes of storage, a 600-byte sound cannot fit even after sound files are
        // deleted, so start throws and no second device line is printed.
        assertThrows(MediaException.class, () -> stream(600, "audio/x-mid").start());
        assertEquals(1, deviceLines().size());
    }
}
