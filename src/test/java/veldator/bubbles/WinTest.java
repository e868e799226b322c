/*
 * Wins levels with the cheat key '7' and checks each kind of step that follows a level. A plain
 * level goes to the next level (gameState 6), index 9 passes a chapter screen (state 7) and index
 * 39 shows the ending (state 5) before wrapping to index 0. Setting BubbleGame.levelNumber
 * directly during play jumps ahead without playing the levels between. Sound is turned off and
 * cheats are unlocked before the game starts.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest {

    /** Wins the level being played with the cheat key and leaves its end screen. */
    static void winLevel(int expectedState) throws Exception {
        Phone.press('7');
        Phone.await("level won", () -> BubbleCanvas.gameState == 3, 5000);
        // FIRE leaves the won screen; the next state can take much longer to appear than the win
        // itself.
        Phone.press(Phone.FIRE);
        Phone.await("after the level", () -> BubbleCanvas.gameState == expectedState, 20000);
    }

    @Test
    public void winningLeadsToTheNextLevelChaptersAndTheEnding() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.unlockCheats();
        Phone.newGame();

        int score = BubbleGame.score;
        winLevel(6);
        assertTrue("the rest of the track scores", BubbleGame.score > score);
        assertEquals(1, BubbleGame.levelNumber);
        // The title shows the zero-based levelNumber plus one, so levelNumber 1 yields string 41
        // followed by " 2".
        assertEquals(BubbleCanvas.strings[41] + " 2", BubbleCanvas.levelTitle);

        Phone.awaitPlaying();
        // Winning index 9 moves to index 10, which passes through the chapter screen checked
        // below.
        BubbleGame.levelNumber = 9;
        winLevel(7);
        assertNotNull("chapter screen", BubbleCanvas.winSprite);
        Phone.press(Phone.FIRE);
        Phone.await("level 11", () -> BubbleCanvas.gameState == 6, 20000);
        assertEquals(10, BubbleGame.levelNumber);

        Phone.awaitPlaying();
        // Winning index 39 shows the ending and wraps the game to index 0.
        BubbleGame.levelNumber = 39;
        winLevel(5);
        assertNotNull("ending", BubbleCanvas.charWinSprite);
        Phone.press(Phone.FIRE);
        Phone.await("level 1 again", () -> BubbleCanvas.gameState == 6, 20000);
        assertEquals(0, BubbleGame.levelNumber);
    }
}
