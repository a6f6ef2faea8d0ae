/*
 * Plays each sound named on the command line as a MIDlet would, one after
 * the other, and prints the player events it gets. A sound is either
 *   NAME=TYPE  the file NAME, read as a stream of content type TYPE, or
 *   LOCATOR    a resource (/tune.mid), a file in the phone's storage
 *              (file://ring.mid) or an http URL.
 * Each player is closed once it has reached its end, stopped or failed.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;

public class PlaySounds {
    public static void main(String[] args) throws Exception {
        for (String sound : args) {
            // Everything before the first '=' is the file name and everything after it is the
            // type, so a type may contain '=' but a file name may not.
            int eq = sound.indexOf('=');
            Player player = eq < 0
                ? Manager.createPlayer(sound)
                : Manager.createPlayer(new FileInputStream(sound.substring(0, eq)), sound.substring(eq + 1));
            // Each sound waits on its own latch, so the sounds play one after another; any of the
            // four ending events releases the wait.
            CountDownLatch ended = new CountDownLatch(1);
            PlayerListener listener = (p, event, data) -> {
                System.out.println(sound + ": " + event);
                if (event.equals(PlayerListener.END_OF_MEDIA) || event.equals(PlayerListener.STOPPED)
                    || event.equals(PlayerListener.ERROR) || event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
                    ended.countDown();
                }
            };
            player.addPlayerListener(listener);
            player.start();
            ended.await();
            // The listener is removed before close, so the closed event is not printed.
            player.removePlayerListener(listener);
            player.close();
        }
    }
}
