package z.veldator.j2me.util;

import java.util.Vector;

/**
 * Queue of key events between the host's UI thread and the game loop.
 * Each key is reported as a char: the soft keys, FIRE, the arrows and clear
 * as control chars, the digits, '*' and '#' as themselves.
 */
public final class KeyInput {

    /** True while events wait in the queue. */
    public volatile boolean hasEvents = false;

    /** Type of the event last taken by nextKey(): 0 pressed, 1 released. */
    public int eventType = -1;

    /** Text typed in the input screens. */
    public StringBuffer inputText = new StringBuffer();

    /** Pending events: type in the high half, char in the low half. */
    private final Vector events = new Vector();

    /** keyMap: the keypad's multi-tap table, '^' between keys; no screen here types text. */
    public KeyInput(String keyMap) {
    }

    public void press(int keyCode) {
        queue(0, keyCode);
    }

    public void release(int keyCode) {
        queue(1, keyCode);
    }

    private synchronized void queue(int type, int keyCode) {
        char key;
        switch (keyCode) {
            case -6: key = '\0'; break;
            case -7: key = '\u0001'; break;
            case -5: key = '\u0002'; break;
            case -3: key = '\u0003'; break;
            case -4: key = '\u0004'; break;
            case -1: key = '\u0005'; break;
            case -2: key = '\u0006'; break;
            case -8: key = '\t'; break;
            default:
                if ((keyCode < '0' || keyCode > '9') && keyCode != '*' && keyCode != '#') {
                    return;
                }
                key = (char) keyCode;
        }
        events.addElement(new Integer(type << 16 | key));
        hasEvents = true;
    }

    /**
     * Takes the oldest event and sets eventType; '\uffff' when none is left.
     */
    public synchronized char nextKey() {
        if (events.isEmpty()) {
            eventType = -1;
            return '\uffff';
        }
        int event = ((Integer) events.elementAt(0)).intValue();
        events.removeElementAt(0);
        hasEvents = !events.isEmpty();
        eventType = event >> 16;
        return (char) (event & 0xFFFF);
    }

    public synchronized void clear() {
        events.removeAllElements();
        hasEvents = false;
        inputText.delete(0, inputText.length());
    }
}
