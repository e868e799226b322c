/*
 * Checks the saved game kept in record "gd": Play offers a menu when one exists, item 18 restores
 * its level, lives and score, and item 17 asks in dialog 1 before starting over at level 0 with 3
 * lives and no score. An unreadable record is replaced by a fresh one of three ints.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

public class ContinueTest {

    @After
    public void closeTheGame() throws Exception {
        // Ends the loop and waits for it, so the next test can start its own MIDlet.
        BubbleCanvas.running = false;
        Thread.sleep(300);
    }

    static void pauseToMainMenu() throws Exception {
        // The right soft key opens pause menu 7, whose item 33 leads to main menu 0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(7);
        Phone.choose(33);
        Phone.awaitMenu(0);
    }

    @Test
    public void savedGameIsContinuedOrRestarted() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.unlockCheats();
        Phone.choose(10);
        Phone.awaitGameOrMenu();
        // A fresh record store holds no saved game, so Play goes straight to the game.
        assertEquals("no saved game: a new one", 2, BubbleCanvas.screenState);
        Phone.awaitPlaying();
        WinTest.winLevel(6);
        int score = BubbleGame.score;
        // Two lives differ from a new game's three, so the restore below can be told apart.
        BubbleGame.lives = 2;
        BubbleGame.saveProgress();
        Phone.awaitPlaying();
        pauseToMainMenu();

        Phone.choose(10);
        Phone.awaitMenu(1);
        Phone.choose(18);
        Phone.await("get ready", () -> BubbleCanvas.screenState == 2 && BubbleCanvas.gameState == 6, 20000);
        assertEquals(1, BubbleGame.levelNumber);
        assertEquals(2, BubbleGame.lives);
        assertEquals(score, BubbleGame.score);
        Phone.awaitPlaying();
        pauseToMainMenu();

        Phone.choose(10);
        Phone.awaitMenu(1);
        Phone.choose(17);
        HelpAboutTest.awaitDialog(1);
        assertEquals(BubbleCanvas.strings[19], new String(BubbleCanvas.currentDialog.text));
        Phone.press(Phone.FIRE);
        Phone.await("get ready", () -> BubbleCanvas.screenState == 2 && BubbleCanvas.gameState == 6, 20000);
        assertEquals(0, BubbleGame.levelNumber);
        assertEquals(3, BubbleGame.lives);
        assertEquals(0, BubbleGame.score);
    }

    @Test
    public void unreadableSavedGameStartsOver() throws Exception {
        Phone.startToMenu();
        ByteArrayOutputStream broken = new ByteArrayOutputStream();
        broken.write(7);
        // One byte is too short for the three ints the record holds.
        Mid.saveRecord("gd", broken);
        BubbleGame.loadProgress();
        assertEquals(-1, BubbleGame.levelNumber);
        assertEquals(3, BubbleGame.lives);
        // Rewritten as three 4-byte ints, which LoseTest reads as level, lives and score.
        assertEquals(4 * 3, Mid.loadRecord("gd").available());
    }
}
