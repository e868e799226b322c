/*
 * Checks menu navigation: DOWN and UP move the selection and keep it inside the visible rows, FIRE
 * opens the selected item's list, and the right soft key goes back to the parent list with the
 * item that opened it still selected.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenusTest {

    @Test
    public void upDownMoveSelectOpensRightSoftKeyGoesBack() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        BubbleCanvas canvas = Mid.canvas;
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(BubbleCanvas.currentItems.length - 1, canvas.selectedIndex);
        // The last visible row follows the selection down to the end.
        assertEquals(canvas.selectedIndex, canvas.lastVisible);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, canvas.selectedIndex);
        assertEquals(0, canvas.firstVisible);

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(2);
        assertEquals(0, canvas.selectedIndex);
        Phone.choose(21);
        Phone.awaitMenu(3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(2);
        assertEquals(1, canvas.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.awaitMenu(0);
        assertEquals(1, canvas.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        // On the main menu the right soft key stays on list 0.
        assertEquals("the main menu is the first", 0, BubbleCanvas.listSet);
    }
}
