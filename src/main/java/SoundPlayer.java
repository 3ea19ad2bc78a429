import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI sounds through MMAPI, one at a time. Failures to play are ignored, since
 * a phone may have no audio.
 */
public class SoundPlayer {

    /**
     * Id of the sound last started, or -1 once stopped.
     */
    public static byte status = -1;

    /**
     * Resource stems: sound id i plays names[i] + ".mid".
     */
    private String[] names;

    private Player player = null;

    public SoundPlayer(String[] names) {
        this.names = names;
    }

    public void play(byte id) {
        this.start(id, 1);
    }

    /**
     * Loops the sound. A loop of the same sound that is already running goes on.
     */
    public void playLoop(byte id) {
        if (status != id || this.player == null) {
            this.start(id, -1);
        }
    }

    private void start(byte id, int loops) {
        this.stop();

        try {
            this.player = Manager.createPlayer(new SaveStore().openResource(this.names[id] + ".mid"), "audio/midi");
            this.player.setLoopCount(loops);
            this.player.start();
            status = id;
        } catch (Throwable ignored) {
        }
    }

    public void stop() {
        if (this.player != null) {
            try {
                this.player.close();
            } catch (Throwable ignored) {
            }

            this.player = null;
        }

        status = -1;
    }
}
