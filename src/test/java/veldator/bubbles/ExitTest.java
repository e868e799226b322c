/*
 * Checks the main menu's closing items: item 16 asks in dialog 1 with text 40, where the right
 * soft key returns to the menu still running and FIRE closes; item 13, with the web link enabled,
 * shows text 38 and closes on FIRE.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitAsksFirstThenCloses() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.choose(16);
        HelpAboutTest.awaitDialog(1);
        assertEquals(BubbleCanvas.strings[40], new String(BubbleCanvas.currentDialog.text));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(0);
        // Declining left the MIDlet running.
        assertTrue(BubbleCanvas.running);
        Phone.choose(16);
        HelpAboutTest.awaitDialog(1);
        Phone.press(Phone.FIRE);
        Phone.await("the game to close", () -> !BubbleCanvas.running, 5000);
    }

    @Test
    public void moreGamesOpensTheWebPageAndCloses() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Mid.webLinkEnabled = true;
        Mid.linkUrl = "http://localhost/games";
        Phone.choose(13);
        HelpAboutTest.awaitDialog(1);
        assertEquals(BubbleCanvas.strings[38], new String(BubbleCanvas.currentDialog.text));
        Phone.press(Phone.FIRE);
        Phone.await("the game to close", () -> !BubbleCanvas.running, 5000);
    }
}
