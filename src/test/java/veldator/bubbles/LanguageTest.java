/*
 * Checks that picking a language on the first start loads that language's strings, and that the
 * choice is stored, so a later start with the same home skips the question and loads it again.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

    static void assertStrings(String code) throws Exception {
        byte[] file = z.veldator.j2me.util.ResourceLoader.getInstance().loadBytes("lang" + code + ".dat");
        String[] lines = new String(file, "UTF-8").split("\n");
        assertTrue("every index the code reads", BubbleCanvas.strings.length >= 67);
        assertEquals(lines.length, BubbleCanvas.strings.length);
        assertEquals(lines[21], BubbleCanvas.strings[21]);
        assertTrue(BubbleCanvas.strings[31].indexOf('~') >= 0);
        assertTrue(BubbleCanvas.strings[39].indexOf("$MGINFOURL") >= 0);
        assertTrue(BubbleCanvas.strings[51].indexOf("$0") >= 0 && BubbleCanvas.strings[51].indexOf("$1") >= 0);
    }

    @Test
    public void chosenLanguageIsShownAndRememberedAtTheNextStart() throws Exception {
        String home = java.nio.file.Files.createTempDirectory("phone").toString();
        Phone.start(home);
        Phone.skipSplash();
        // List 3 offers the languages; its second entry is Spanish and leads on to list 4.
        Phone.awaitMenu(3);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(4);
        assertStrings("es");

        Phone.choose(23);
        Phone.awaitMenu(0);
        Phone.choose(11);
        Phone.awaitMenu(2);
        // Item 21 of list 2 reopens list 3, whose first entry is English.
        Phone.choose(21);
        Phone.awaitMenu(3);
        Phone.press(Phone.FIRE);
        Phone.awaitMenu(2);
        assertStrings("en");

        BubbleCanvas.running = false;
        Thread.sleep(500);
        // Forces the language to be read back from the record store under home.
        Mid.language = -1;
        Phone.start(home);
        Phone.skipSplash();
        // The stored choice skips list 3 and goes straight to list 4.
        assertEquals(4, BubbleCanvas.listSet);
        assertEquals(0, Mid.language);
        assertStrings("en");
    }
}
