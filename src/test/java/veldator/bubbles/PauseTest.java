/*
 * Checks that both the right soft key and hideNotify pause into menu 7, that the track and the
 * game clock stand while paused, and that item 32 resumes play while item 33 leaves to the main
 * menu and clears the pause.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void pauseResumesWhereItStoppedOrLeaves() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.newGame();

        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(7);
        assertTrue(BubbleGame.paused);
        int head = BubbleGame.bubbleHead.pathPos;
        long now = BubbleCanvas.now;
        Thread.sleep(1500);
        assertEquals("the track stands", head, BubbleGame.bubbleHead.pathPos);
        Phone.choose(32);
        Phone.await("resumed", () -> BubbleCanvas.screenState == 2, 5000);
        assertFalse(BubbleGame.paused);
        assertEquals(2, BubbleCanvas.gameState);
        // 1.5 s passed in the pause, yet less than 1 s of game clock.
        assertTrue("the clock goes on from the pause", BubbleCanvas.now - now < 1000);

        Mid.canvas.hideNotify();
        Phone.awaitMenu(7);
        assertTrue(BubbleGame.paused);
        Phone.choose(33);
        Phone.awaitMenu(0);
        assertFalse(BubbleGame.paused);
    }
}
