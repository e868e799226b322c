/*
 * Starts the game as a MIDlet: on the first startApp it reads the jad properties, restores the
 * saved language from the record store, shows the canvas and runs the canvas loop on its own
 * thread, then stops the music and destroys itself when that loop returns. The language is kept as
 * one int in a record store named "lang", with at most one record per store. The remaining methods
 * pass requests on to the canvas or the sound player.
 */
package veldator.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: shows the canvas and runs its loop on a thread of its own.
 */
public final class Mid extends MIDlet implements Runnable {

    /**
     * Set by the constructor, while canvas is set only in startApp, so canvas is null before the
     * first start.
     */
    public static Mid instance;
    public static BubbleCanvas canvas;

    /** Index of the chosen language, -1 until one is chosen. */
    public static int language = -1;
    /**
     * Parallel to languageNames, both indexed by language: index 0 is "en" and English.
     */
    public static String[] languageCodes = {"en", "es"};
    public static String[] languageNames = {"English", "Espa\u00f1ol"};
    public static short[] languageItems = {0, 1};

    public static boolean loadLogo = true;
    public static boolean soundOn = false;
    public static String version = "";
    public static boolean webLinkEnabled = false;
    public static String infoUrl = "";
    public static String linkUrl = "";
    public static boolean cheatsEnabled = false;

    private Thread loop;

    public Mid() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, and a started loop means setup is done, so a second
        // thread and canvas are never made.
        if (loop != null) {
            return;
        }
        version = property("MIDlet-Version");
        infoUrl = property("Bubbles-Info-URL");
        linkUrl = property("Bubbles-Link-URL");
        // property turns a missing attribute into "", so an absent link URL disables the link.
        webLinkEnabled = linkUrl.length() > 0;
        cheatsEnabled = "true".equals(property("Bubbles-Cheats"));
        try {
            DataInputStream is = loadRecord("lang");
            if (is != null) {
                // With no saved record, language keeps its current value, -1 on a fresh start.
                language = is.readInt();
            }
        } catch (Exception e) {
            // A short or unreadable record counts as no choice.
            language = -1;
        }
        canvas = new BubbleCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    private String property(String name) {
        String value = getAppProperty(name);
        return value == null ? "" : value;
    }

    public void run() {
        // runLoop blocks this thread, so music stops and the MIDlet ends only after the loop
        // returns.
        canvas.runLoop();
        stopMusic();
        notifyDestroyed();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        BubbleCanvas.running = false;
        stopMusic();
    }

    /** Saves the chosen language, so that the next start skips the language list. */
    static void applyLanguage() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            new DataOutputStream(data).writeInt(language);
            saveRecord("lang", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the bytes saved under a name, or null when none are saved.
     */
    static DataInputStream loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // An empty store reads as no saved bytes.
                if (store.getNumRecords() == 0) {
                    return null;
                }
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                // Runs on the early null return too, so the store is never left open.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // openRecordStore with false throws when the store does not exist, which also yields
            // null.
            return null;
        }
    }

    static void saveRecord(String name, ByteArrayOutputStream data) throws Exception {
        byte[] bytes = data.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // The first save adds record 1 to the new store, and later saves overwrite that
            // record, so loadRecord's getRecord(1) reads the latest bytes.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    void refresh() {
        canvas.flushFrame();
    }

    void showMenu(byte set, byte flags) {
        canvas.setMenu(set, flags);
    }

    void stopMusic() {
        z.veldator.j2me.util.SoundPlayer.getInstance().stop();
    }

    /** Starts the game music again after a win screen. */
    void restart() {
        if (soundOn) {
            // SoundPlayer.play ignores an id outside its loaded tracks.
            z.veldator.j2me.util.SoundPlayer.getInstance().play((byte) BubbleCanvas.gameMusicId);
        }
    }

    /** Frees the game's art and loads the menu's. */
    void release() {
        canvas.unloadGameAssets();
        canvas.loadMenuAssets();
    }

    void showEnding() {
        canvas.loadCharWinAssets();
    }

    void showChapter(int index) {
        canvas.loadWinAssets(index);
    }
}
