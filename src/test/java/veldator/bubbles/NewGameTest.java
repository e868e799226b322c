/*
 * Starts a new game and checks level one's get-ready title and goal, lives and score, that the
 * track fills, that palettes 1 and up recolour the bubble images, and that RIGHT, LEFT and DOWN
 * steer the falling bubble.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    /**
     * Waits for a fresh falling bubble near the top middle, holds the key until the condition
     * holds or 1 s passes, and releases it in finally so a failed wait does not leave the key
     * held.
     */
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
        assertEquals(BubbleCanvas.strings[41] + " 1", BubbleCanvas.levelTitle);
        assertEquals(BubbleCanvas.formatString(51, BubbleGame.targetCount, BubbleCanvas.strings[60 + BubbleGame.targetColor]),
                BubbleCanvas.levelGoal);
        assertEquals(3, BubbleGame.lives);
        assertEquals(0, BubbleGame.score);

        Phone.awaitPlaying();
        assertTrue("the track filled", Bubble.spawnCount >= 20 && BubbleGame.bubbleHead != null);
        int[] pixel = new int[1];
        for (int i = 1; i < BubbleCanvas.paletteCount; i++) {
            // The blue bubble's highlight, colour 10 of its palette, takes colour 10 of palette i.
            BubbleCanvas.frameImages[i].getRGB(pixel, 0, 1, 6, 4, 1, 1);
            // Palettes keep three bytes per colour, so colour 10 is bytes 30, 31 and 32, packed
            // opaque as 0xFFRRGGBB.
            assertEquals(0xFF000000 | BubbleCanvas.palettes[i][30] << 16 | BubbleCanvas.palettes[i][31] << 8
                    | BubbleCanvas.palettes[i][32], pixel[0]);
        }
        BubbleGame game = BubbleCanvas.game;
        hold(Phone.RIGHT, "steered right", () -> game.cursorX > 150);
        hold(Phone.LEFT, "steered left", () -> game.cursorX < 90);
        // An array lets the lambda keep the previous y between polls.
        int[] last = {game.cursorY};
        hold(Phone.DOWN, "dropped fast", () -> {
            int fall = game.cursorY - last[0];
            last[0] = game.cursorY;
            // Each 20 ms poll must see a drop of 8 to 29 pixels.
            return fall >= 8 && fall < 30;
        });
    }
}
