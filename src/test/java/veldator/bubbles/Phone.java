package veldator.bubbles;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, in this JVM, and plays it
 * through the canvas's key events.
 */
final class Phone {

    /**
     * MIDP key codes for the arrows, FIRE and the right soft key, as the canvas receives them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet, with the record store kept in files under home. */
    static void start(String home) throws Exception {
        // The file record store lives under user.home, so a new temporary directory gives an empty
        // store.
        System.setProperty("user.home", home);
        // Cleared so that the wait below sees this start's canvas, not the last one's.
        Mid.canvas = null;
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "297", "--rms", "file", "veldator.bubbles.Mid"});
        await("the canvas", () -> Mid.canvas != null && BubbleCanvas.running, 10000);
    }

    /** Starts the MIDlet with an empty record store and skips the intro up to the first menu. */
    static void startToMenu() throws Exception {
        start(java.nio.file.Files.createTempDirectory("phone").toString());
        skipSplash();
    }

    static void skipSplash() throws Exception {
        await("the splash", () -> BubbleCanvas.screenState == 3, 20000);
        press(FIRE);
        awaitMenu(-1);
    }

    /** Waits for a menu; any menu set when set is -1. */
    static void awaitMenu(int set) throws Exception {
        await("menu " + set, () -> BubbleCanvas.screenState == 1 && !BubbleCanvas.loading
                && BubbleCanvas.currentDialog == null && (set == -1 || BubbleCanvas.listSet == set), 20000);
    }

    /** Moves the menu selection to the item showing string id and selects it. */
    static void choose(int id) throws Exception {
        BubbleCanvas canvas = Mid.canvas;
        int target = 0;
        // Fails when the current menu has no item with this id.
        while (BubbleCanvas.currentItems[target] != id) {
            if (++target == BubbleCanvas.currentItems.length) {
                throw new AssertionError("no item " + id + " in menu " + BubbleCanvas.listSet);
            }
        }
        // One press at a time. This relies on the selection not wrapping.
        while (canvas.selectedIndex != target) {
            press(canvas.selectedIndex < target ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From the main menu: Play, then New game if a saved game is offered; waits for the level to be played. */
    static void newGame() throws Exception {
        choose(10);
        awaitGameOrMenu();
        // A menu instead of the game means a saved game is offered.
        if (BubbleCanvas.screenState == 1) {
            choose(17);
        }
        awaitPlaying();
    }

    static void awaitGameOrMenu() throws Exception {
        await("game or menu", () -> !BubbleCanvas.loading
                && (BubbleCanvas.screenState == 2 || BubbleCanvas.listSet == 1), 20000);
    }

    /** Skips the get-ready screen and waits until the track has filled. */
    static void awaitPlaying() throws Exception {
        // Waits for the cinematic flag, so FIRE is not pressed before the get-ready screen takes
        // it.
        await("get ready", () -> BubbleCanvas.screenState == 2 && BubbleCanvas.gameState == 6 && BubbleGame.cinematic, 20000);
        press(FIRE);
        await("the level", () -> BubbleCanvas.gameState == 2, 20000);
    }

    /** Sound off from the first start's sound question, to the main menu. */
    static void soundOffToMainMenu() throws Exception {
        // Menu 3 is the language question, shown only when no language is stored. FIRE takes the
        // first language.
        if (BubbleCanvas.listSet == 3) {
            press(FIRE);
        }
        awaitMenu(4);
        choose(23);
        awaitMenu(0);
    }

    /** Types the cheat code in a menu, with cheats enabled. */
    static void unlockCheats() throws Exception {
        Mid.cheatsEnabled = true;
        for (int i = 0; i < 5; i++) {
            press("97103".charAt(i));
        }
    }

    /**
     * Stops the loop's game updates (the canvas shows a blank intro step) so that
     * the test steps the game itself.
     */
    static BubbleGame freeze() throws Exception {
        // The sleep lets a frame already in progress finish before the test steps the game.
        BubbleCanvas.stepIndex = 99;
        BubbleCanvas.screenState = 0;
        Thread.sleep(100);
        return BubbleCanvas.game;
    }

    static void step(int frames) {
        for (int i = 0; i < frames; i++) {
            // Each frame moves the game clock by 30 ms by hand.
            BubbleCanvas.now += 30;
            BubbleCanvas.game.update();
        }
    }

    static void press(int key) throws Exception {
        Mid.canvas.keyPressed(key);
        // The pauses let the loop take the press and the release as separate events.
        Thread.sleep(90);
        Mid.canvas.keyReleased(key);
        Thread.sleep(90);
    }

    static void await(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen " + BubbleCanvas.screenState
                        + ", menu " + BubbleCanvas.listSet + ", game " + BubbleCanvas.gameState + ", loading " + BubbleCanvas.loading
                        + ", dialog " + (BubbleCanvas.currentDialog != null) + ")");
            }
            Thread.sleep(20);
        }
        // After a long load the loop takes the gap for the game being hidden and
        // drops the keys: let it go round before the next key.
        long seen = BubbleCanvas.totalElapsed;
        // Two rounds of the loop, but never past the deadline or after the game has stopped.
        for (int rounds = 0; rounds < 2 && BubbleCanvas.running && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (BubbleCanvas.totalElapsed != seen) {
                seen = BubbleCanvas.totalElapsed;
                rounds++;
            }
        }
    }
}
