/*
 * Drives the phone through its menus to check that switching sound on starts music and switching
 * it off stops it, both from the menu flow before a game and from the menu opened during a game.
 * Each choice is made only after awaitMenu confirms the expected menu, so a choice never lands on
 * the wrong screen. The test counts a growing BubbleCanvas.musicTimer as music playing.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {

    @Test
    public void onPlaysMusicAndOffStopsIt() throws Exception {
        Phone.startToMenu();
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(4);
        Phone.choose(22);
        Phone.awaitMenu(0);
        assertTrue(Mid.soundOn);
        assertTrue("menu music started", BubbleCanvas.musicTimer > 0);

        Phone.choose(11);
        Phone.awaitMenu(2);
        Phone.choose(20);
        Phone.awaitMenu(4);
        Phone.choose(23);
        Phone.awaitMenu(2);
        assertFalse(Mid.soundOn);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(0);
        Phone.newGame();
        // Record the timer once the game runs, then wait 300 ms; with sound off the value must
        // stay unchanged.
        long stopped = BubbleCanvas.musicTimer;
        Thread.sleep(300);
        assertEquals("no music while off", stopped, BubbleCanvas.musicTimer);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(7);
        Phone.choose(20);
        Phone.awaitMenu(8);
        Phone.choose(22);
        Phone.awaitMenu(7);
        assertTrue(Mid.soundOn);
        // Compared with the value stored while sound was off, so any growth shows the music
        // restarted.
        assertTrue("game music started", BubbleCanvas.musicTimer > stopped);
    }
}
