package z.veldator.j2me.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KeyInputTest {

    @Test
    public void keysAreQueuedInOrderAsTheirChars() {
        KeyInput keys = new KeyInput("0^1");
        int[] codes = {-6, -7, -5, -3, -4, -1, -2, -8, '0', '9', '*', '#'};
        String chars = "\0\u0001\u0002\u0003\u0004\u0005\u0006\t09*#";
        for (int i = 0; i < codes.length; i++) {
            keys.press(codes[i]);
            keys.release(codes[i]);
        }
        keys.press('A');
        keys.press(-10);
        for (int i = 0; i < codes.length; i++) {
            assertTrue(keys.hasEvents);
            assertEquals(chars.charAt(i), keys.nextKey());
            assertEquals(0, keys.eventType);
            assertEquals(chars.charAt(i), keys.nextKey());
            assertEquals(1, keys.eventType);
        }
        assertFalse("other keys are ignored", keys.hasEvents);
    }

    @Test
    public void clearDropsTheQueueAndTheInput() {
        KeyInput keys = new KeyInput("0^1");
        keys.press(-5);
        keys.inputText.append("ab");
        keys.clear();
        assertFalse(keys.hasEvents);
        assertEquals(0, keys.inputText.length());
    }
}
