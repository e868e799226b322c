/*
 * Waits for and closes dialogs for other tests, and walks the help, about and more-games items:
 * each dialog is compared with its string, the about text must end with string 31 with Mid.version
 * in place of '~', and the more-games text must contain Mid.infoUrl.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest {

    static MessageScreen awaitDialog(int kind) throws Exception {
        // A dialog's kind tells them apart; waits up to 5 s.
        Phone.await("dialog " + kind, () -> BubbleCanvas.currentDialog != null && BubbleCanvas.currentDialog.kind == kind, 5000);
        return BubbleCanvas.currentDialog;
    }

    static String closeDialog(int kind) throws Exception {
        String text = new String(awaitDialog(kind).text);
        Phone.press(Phone.RIGHT_SOFT);
        // Any menu, since the dialog returns to the one it was opened from.
        Phone.awaitMenu(-1);
        return text;
    }

    @Test
    public void helpBonusesAboutAndMoreGames() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        // Set before the items that show them are chosen.
        Mid.version = "1.2.3";
        Mid.infoUrl = "http://localhost/games";

        Phone.choose(14);
        Phone.awaitMenu(5);
        Phone.choose(26);
        assertEquals(BubbleCanvas.strings[28], closeDialog(0));
        Phone.choose(27);
        assertEquals(BubbleCanvas.strings[29], closeDialog(0));
        Phone.choose(9);
        assertEquals(BubbleCanvas.strings[45], closeDialog(6));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(0);

        Phone.choose(15);
        assertTrue(closeDialog(0).endsWith(BubbleCanvas.strings[31].replace("~", "1.2.3")));
        Phone.choose(13);
        String more = closeDialog(0);
        assertTrue(more, more.indexOf("http://localhost/games") >= 0);
        // The walk ends back on main menu 0.
        assertEquals(0, BubbleCanvas.listSet);
    }
}
