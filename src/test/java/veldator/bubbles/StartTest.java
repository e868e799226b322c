/*
 * Starts the phone on a newly created temporary directory and waits for the logo, then the splash.
 * It then presses FIRE three times, taking the default choice on menus 3, 4 and 0. The checks
 * cover the language list, sound and the first main menu item.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void introSplashThenLanguageSoundAndMainMenu() throws Exception {
        Phone.start(java.nio.file.Files.createTempDirectory("phone").toString());
        Phone.await("the logo", () -> BubbleCanvas.stepIndex >= 2, 10000);
        assertNotNull(BubbleCanvas.logoImage);
        Phone.await("the splash", () -> BubbleCanvas.screenState == 3, 20000);
        assertNotNull(BubbleCanvas.splashImage);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(3);
        // Menu 3 must offer one item for each entry in Mid.languageNames.
        assertEquals(Mid.languageNames.length, BubbleCanvas.currentItems.length);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(4);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(0);
        // The default choice on menu 4 leaves sound on.
        assertTrue(Mid.soundOn);
        assertEquals(10, BubbleCanvas.currentItems[0]);
    }
}
