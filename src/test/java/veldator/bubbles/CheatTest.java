/*
 * Checks that typing 9 7 1 0 3 in a menu unlocks the cheat keys only once Mid.cheatsEnabled is
 * set, then uses them in level one: 3 3 1 raises scrollStep by one, * makes the player invincible,
 * 9 loses the level and 7 wins it.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {

    @Test
    public void codeUnlocksTheCheatKeysOnlyWhenEnabled() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        for (int i = 0; i < 5; i++) {
            // Typed before unlockCheats() sets Mid.cheatsEnabled.
            Phone.press("97103".charAt(i));
        }
        assertFalse(BubbleCanvas.cheatUnlocked);
        Phone.unlockCheats();
        assertTrue(BubbleCanvas.cheatUnlocked);
        Phone.newGame();

        BubbleGame game = BubbleCanvas.game;
        int step = game.scrollStep;
        Phone.press('3');
        Phone.press('3');
        Phone.press('1');
        assertEquals(step + 1, game.scrollStep);
        Phone.press('#');

        Phone.press('*');
        assertTrue(BubbleCanvas.invincible);
        int lives = BubbleGame.lives;
        game.scrollStep = 4000;
        // Gives the sped-up chain 3 s to reach the end; being invincible, the level must stay in
        // play.
        Thread.sleep(3000);
        assertEquals("no life lost at the end of the track", 2, BubbleCanvas.gameState);
        assertTrue("a heart may add one", BubbleGame.lives >= lives);
        // Restores the speed before the lose and win keys.
        game.scrollStep = step;

        Phone.press('9');
        Phone.await("level lost", () -> BubbleCanvas.gameState == 4, 5000);
        Phone.await("level restarted", () -> BubbleCanvas.gameState == 6, 20000);
        Phone.awaitPlaying();
        Phone.press('7');
        Phone.await("level won", () -> BubbleCanvas.gameState == 3, 5000);
    }
}
