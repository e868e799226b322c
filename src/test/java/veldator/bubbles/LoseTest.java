package veldator.bubbles;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class LoseTest {

    /** Speeds the track up until the chain reaches the character. */
    static void loseLevel() throws Exception {
        BubbleCanvas.game.scrollStep = 4000;
        Phone.await("level lost", () -> BubbleCanvas.gameState == 4, 20000);
    }

    @Test
    public void chainAtTheCharacterCostsALifeThenTheGame() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.newGame();
        loseLevel();
        Phone.await("level restarted", () -> BubbleCanvas.gameState == 6, 20000);
        assertEquals(2, BubbleGame.lives);
        assertEquals(0, BubbleGame.levelNumber);

        BubbleGame.lives = 1;
        Phone.awaitPlaying();
        loseLevel();
        Phone.awaitMenu(0);
        DataInputStream saved = Mid.loadRecord("gd");
        assertEquals(-1, saved.readInt());
        assertEquals(3, saved.readInt());
        assertEquals(0, saved.readInt());
    }
}
