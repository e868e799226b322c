package z.veldator.j2me.util;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI music through MMAPI, one track at a time.
 */
public final class SoundPlayer {

    private static SoundPlayer instance;

    private final Vector players = new Vector();

    private Player playing;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /**
     * Creates a player for a MIDI resource and returns its id, -1 when it cannot be played.
     */
    public int load(String name) {
        try {
            byte[] data = ResourceLoader.getInstance().loadBytes(name);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            player.realize();
            players.addElement(player);
            return players.size() - 1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Plays a loaded track once from its beginning.
     */
    public synchronized void play(byte id) {
        if (id < 0 || id >= players.size()) {
            return;
        }
        stop();
        try {
            playing = (Player) players.elementAt(id);
            playing.setMediaTime(0);
            playing.start();
        } catch (Exception e) {
            playing = null;
        }
    }

    public synchronized void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }
}
