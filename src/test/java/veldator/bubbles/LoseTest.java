/*
 * Loses level one twice by racing the chain to the character: the first loss costs a life and
 * restarts level index 0; the second, with one life left, ends the game on the main menu and
 * resets the saved record to level -1, 3 lives and score 0.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class LoseTest {

    /**
     * Speeds the track up, and keeps it rolling forward past any stop or reverse
     * bonus, until the chain reaches the character.
     */
    static void loseLevel() throws Exception {
        BubbleGame game = BubbleCanvas.game;
        game.scrollStep = 4000;
        Phone.await("level lost", () -> {
            // Set on every 20 ms poll, so a bonus caught meanwhile cannot hold the track back.
            game.trackBonus = -1;
            return BubbleCanvas.gameState == 4;
        }, 20000);
    }

    @Test
    public void chainAtTheCharacterCostsALifeThenTheGame() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.newGame();
        loseLevel();
        int lives = BubbleGame.lives;
        Phone.await("level restarted", () -> BubbleCanvas.gameState == 6, 20000);
        assertEquals(lives - 1, BubbleGame.lives);
        assertEquals(0, BubbleGame.levelNumber);

        Phone.awaitPlaying();
        loseLevel();
        // Set while the loss plays, before the restart takes a life, so this loss ends the game.
        BubbleGame.lives = 1;
        Phone.awaitMenu(0);
        DataInputStream saved = Mid.loadRecord("gd");
        assertEquals(-1, saved.readInt());
        assertEquals(3, saved.readInt());
        assertEquals(0, saved.readInt());
    }
}
