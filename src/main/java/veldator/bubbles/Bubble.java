package veldator.bubbles;

import javax.microedition.lcdui.Graphics;

/**
 * One bubble of the chain. States: 0 on the track, 1 the player's shot flying
 * to its place, 2 stopped behind a gap, 3 closing a gap, 4 pushed by a bubble
 * closing a gap, 5 exploding, 6 free (a spare of the pool).
 */
final class Bubble {

    /** Bubbles that are not free. */
    static int liveCount;
    /** Bubbles that the track spawned since the level started. */
    static int spawnCount;

    /**
     * nextState is what animate() applies on the next frame; reset() sets both so a reused bubble
     * starts with no pending change.
     */
    int state, nextState;
    /** Palette 0..6; -1 wildcard, -2 bomb, -3 colour bomb. */
    int color;
    /** Neighbours: prev toward the track's start, next toward its end. */
    Bubble prev, next;
    /** Position along the track, 14 steps per track segment. */
    int pathPos;
    /** Bonus carried, -1 for none. */
    int bonus;
    /** Centre on the screen. */
    int x, y;
    long settleTime;
    /** When the explosion started. */
    private long burstTime;

    Bubble(int state, int color, int pathPos, int x, int y, int bonus) {
        reset(state, color, pathPos, x, y, bonus);
    }

    void reset(int state, int color, int pathPos, int x, int y, int bonus) {
        this.state = nextState = state;
        this.color = color;
        this.pathPos = pathPos;
        this.x = x;
        this.y = y;
        this.bonus = bonus;
        prev = next = null;
        settleTime = 0;
        // Free spares are not counted as live. recycle() undoes this count, so reset() expects a
        // free or new bubble: resetting a live one counts it twice.
        if (state != 6) {
            liveCount++;
        }
        if (state == 0) {
            spawnCount++;
        }
    }

    /**
     * Takes the bubble out of the chain and back to the pool.
     */
    void recycle() {
        // A second recycle() does nothing, so liveCount drops only once per bubble.
        if (state == 6) {
            return;
        }
        // Moving the head on first keeps the rest of the chain reachable when the head is removed.
        if (BubbleGame.bubbleHead == this) {
            BubbleGame.bubbleHead = next;
        }
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        prev = null;
        liveCount--;
        state = nextState = 6;
    }

    /**
     * Places the bubble on the track at its pathPos.
     */
    void refresh() {
        int last = BubbleGame.levelLength - 1;
        // Clamped to 0..levelLength-1, so bubbles before the start or past the end sit on the
        // track's ends.
        int pos = pathPos < 0 ? 0 : pathPos > last ? last : pathPos;
        // Two ints per point, so segment s starts at index 2s. q is the fraction through the
        // segment out of 1024; pos 31 gives index 4 and q = (3 << 10) / 14 = 219. Because
        // levelLength is (points - 1) * 14, index + 3 stays inside trackPoints.
        int index = (pos / 14) << 1, q = (pos % 14 << 10) / 14;
        x = BubbleGame.interpolate(BubbleGame.trackPoints[index], BubbleGame.trackPoints[index + 2], 0, 1024, q);
        y = BubbleGame.interpolate(BubbleGame.trackPoints[index + 1], BubbleGame.trackPoints[index + 3], 0, 1024, q);
    }

    /**
     * Applies the state set for this frame and moves the bubble with the track.
     */
    void animate() {
        // The explosion clock starts only on the frame the bubble turns to state 5.
        if (nextState == 5 && state != 5) {
            burstTime = BubbleCanvas.now;
        }
        state = nextState;
        switch (state) {
            case 0:
            case 2:
            case 3:
            case 4:
                refresh();
                break;
            case 5:
                // The bubble returns to the pool once the first duration of the explosion sprite,
                // times 10, has passed.
                if (BubbleCanvas.now - burstTime >= BubbleCanvas.explosionSprite.durations[0] * 10L) {
                    recycle();
                }
                break;
        }
    }

    void draw(Graphics g, boolean withBonus) {
        if (state == 5) {
            BubbleCanvas.explosionSprite.drawAtTime(g, 0, BubbleCanvas.now - burstTime, x, y, (byte) 0, false);
            return;
        }
        drawBubble(g, x, y, color);
        if (withBonus && bonus != -1) {
            BubbleCanvas.sprites.drawAtTimeSimple(g, bonus, BubbleCanvas.now, x, y, true);
        }
    }

    /**
     * Draws a bubble of a colour centred at x, y.
     */
    static void drawBubble(Graphics g, int x, int y, int color) {
        // Negative colours -1, -2 and -3 draw sequences 0, 1 and 2 of the special-bubble sprite.
        if (color >= 0) {
            g.drawImage(BubbleCanvas.frameImages[color], x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            BubbleCanvas.bomcolosSprite.drawSequence(g, -1 - color, x, y, (byte) 0);
        }
    }
}
