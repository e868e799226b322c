package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    static void hold(int key, String what, Phone.Condition condition) throws Exception {
        BubbleGame game = BubbleCanvas.game;
        Phone.await("a new falling bubble", () -> game.cursorY <= 15 && game.cursorX > 100 && game.cursorX < 140, 20000);
        Mid.canvas.keyPressed(key);
        try {
            Phone.await(what, condition, 1000);
        } finally {
            Mid.canvas.keyReleased(key);
        }
    }

    @Test
    public void levelOneIsAnnouncedFillsAndTheFallingBubbleIsSteered() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.choose(10);
        Phone.await("get ready", () -> BubbleCanvas.screenState == 2 && BubbleCanvas.gameState == 6, 20000);
        assertEquals(BubbleCanvas.strings[41] + " 1", BubbleCanvas.resultTitle);
        assertEquals(BubbleCanvas.formatString(51, BubbleGame.targetCount, BubbleCanvas.strings[60 + BubbleGame.targetColor]),
                BubbleCanvas.resultText);
        assertEquals(3, BubbleGame.lives);
        assertEquals(0, BubbleGame.bestScore);

        Phone.awaitPlaying();
        assertTrue("the track filled", Bubble.shotCount >= 20 && BubbleGame.bubbleHead != null);
        BubbleGame game = BubbleCanvas.game;
        hold(Phone.RIGHT, "steered right", () -> game.cursorX > 150);
        hold(Phone.LEFT, "steered left", () -> game.cursorX < 90);
        int[] last = {game.cursorY};
        hold(Phone.DOWN, "dropped fast", () -> {
            int fall = game.cursorY - last[0];
            last[0] = game.cursorY;
            return fall >= 8 && fall < 30;
        });
    }
}
