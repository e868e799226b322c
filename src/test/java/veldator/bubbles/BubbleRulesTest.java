/*
 * Exercises BubbleGame's rules on the real first level with the game loop frozen, so each test
 * moves time itself through Phone.step, 30 ms of game clock per frame. One game is started for the
 * whole class. Before each test the state is forced back to playing, with a still track, an
 * unreachable goal and the shot hanging near the top middle. Tests build their own chain with
 * chain(), drop a shot with shoot(), then read the colours head to tail and the score; all share
 * static game state, so each sets what it relies on.
 */
package veldator.bubbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BubbleGame's rules on level 1 of the running game, stepped frame by frame.
 */
public class BubbleRulesTest {

    /**
     * Started once in playLevelOne; tests change its fields and BubbleGame's statics instead of
     * starting anew.
     */
    static BubbleGame game;

    @BeforeClass
    public static void playLevelOne() throws Exception {
        Phone.startToMenu();
        Phone.soundOffToMainMenu();
        Phone.newGame();
        // From here only Phone.step updates the game, so the loop and a test never update it at
        // once.
        game = Phone.freeze();
    }

    @Before
    public void stillTrackAndHangingShot() {
        // Both fields take the playing state 2, so a win or loss left by an earlier test does not
        // carry over.
        BubbleCanvas.gameState = BubbleCanvas.requestedState = 2;
        // Level type 3 is won when the score reaches scoreGoal, so Long.MAX_VALUE keeps any test
        // from winning by accident.
        BubbleGame.levelType = 3;
        BubbleGame.scoreGoal = Long.MAX_VALUE;
        BubbleGame.lives = 3;
        // Holds the track still, so the bubbles stay where chain() put them.
        game.trackBonus = 0;
        game.trackBonusUntil = Long.MAX_VALUE;
        game.scrollVelocity = 0;
        game.cursorFriction = 0;
        game.cursorVelX = game.cursorVelY = 0;
        game.cursorX = 119;
        game.cursorY = 10;
    }

    /** Replaces the track's bubbles by a chain of these colours, head first, 19 steps apart. */
    static Bubble[] chain(int... colors) {
        // recycle() moves bubbleHead on to the next bubble, so this empties the track whatever it
        // held.
        while (BubbleGame.bubbleHead != null) {
            BubbleGame.bubbleHead.recycle();
        }
        Bubble[] made = new Bubble[colors.length];
        for (int i = 0; i < colors.length; i++) {
            // A state-0 bubble counts into spawnCount; pathPos i * 19 puts the third bubble at 38,
            // and refresh() turns that into screen x, y.
            made[i] = new Bubble(0, colors[i], i * 19, 0, 0, -1);
            made[i].refresh();
            if (i > 0) {
                made[i].prev = made[i - 1];
                made[i - 1].next = made[i];
            }
        }
        BubbleGame.bubbleHead = made.length > 0 ? made[0] : null;
        return made;
    }

    /** Drops a bubble of a colour onto a bubble of the chain and lets it settle. */
    static void shoot(int color, Bubble target) {
        game.currentColor = color;
        // Putting the falling shot on the target's centre makes it hit there; 100 frames, 3 s of
        // game clock, let it land, burst and close any gap.
        game.cursorX = target.x;
        game.cursorY = target.y;
        Phone.step(100);
    }

    static String colors() {
        StringBuffer s = new StringBuffer();
        for (Bubble b = BubbleGame.bubbleHead; b != null; b = b.next) {
            s.append(b.color).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void levelFileGivesTrackAndObjective() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/level0.dat"));
        in.readByte();
        assertEquals(0, in.readByte());
        int color = in.readByte();
        assertEquals(BubbleCanvas.formatString(51, in.readInt(), BubbleCanvas.strings[60 + color]), BubbleCanvas.levelGoal);
        int points = in.readShort();
        assertEquals(points * 2, BubbleGame.trackPoints.length);
        // x is scaled by 240 / 176, so 88 becomes 120; y keeps an offset of 24 and scales by 273 /
        // 184, so 116 becomes 92 * 273 / 184 + 24 = 160.
        assertEquals(in.readShort() * 240 / 176, BubbleGame.trackPoints[0]);
        assertEquals((in.readShort() - 24) * 273 / 184 + 24, BubbleGame.trackPoints[1]);
        // 14 steps per segment, so 5 points give 56.
        assertEquals((points - 1) * 14, BubbleGame.levelLength);
    }

    @Test
    public void threeOfAColourBurstAndScore() {
        Bubble[] c = chain(1, 2, 0, 0, 2, 1);
        int score = BubbleGame.score;
        // Three 0s meet and burst; the two 2s then touch but, being two, stay.
        shoot(0, c[2]);
        assertEquals("1 2 2 1", colors());
        assertEquals(score + 3, BubbleGame.score);
    }

    @Test
    public void twoOfAColourStay() {
        Bubble[] c = chain(1, 2, 0, 2, 1);
        int score = BubbleGame.score;
        // The shot joins the 0 it hit, making only two, so nothing bursts or scores.
        shoot(0, c[2]);
        assertEquals("1 2 0 0 2 1", colors());
        assertEquals(score, BubbleGame.score);
    }

    @Test
    public void closingGapThatMatchesIsACombo() {
        Bubble[] c = chain(1, 2, 0, 0, 2, 2, 1);
        int score = BubbleGame.score;
        game.currentColor = 0;
        game.cursorX = c[2].x;
        game.cursorY = c[2].y;
        // Stops on the frame the combo scores, to catch the character's animation before it
        // changes.
        for (int i = 0; i < 100 && BubbleGame.score < score + 9; i++) {
            Phone.step(1);
        }
        assertEquals("the character cheers", 6, BubbleCanvas.characterAnim);
        Phone.step(100);
        // The closing gap brings three 2s together, which burst as a combo: 3 points plus 3
        // doubled.
        assertEquals("1 1", colors());
        assertEquals(score + 3 + 3 * 2, BubbleGame.score);
        assertEquals("x2", game.bonusText.toString());
    }

    @Test
    public void specialBubbles() {
        // wildcard: takes the colour that completes a chain
        Bubble[] c = chain(1, 0, 0, 2);
        shoot(-1, c[2]);
        assertEquals("1 2", colors());
        // bomb: every bubble within 40 pixels of the hit
        c = chain(1, 2, 3, 4, 1, 2, 3, 4);
        // Four of the eight remain, reading 1 2 3 4.
        shoot(-2, c[4]);
        assertEquals("1 2 3 4", colors());
        // colour bomb: every bubble of the colour it hits
        c = chain(1, 0, 2, 0, 3, 0);
        long shot = BubbleCanvas.now;
        // All three 0s go, not only neighbours of the hit.
        shoot(-3, c[3]);
        assertEquals("1 2 3", colors());
        assertTrue("the tornado runs", BubbleGame.tornadoUntil > shot);
    }

    @Test
    public void burstBonusesAct() {
        Bubble[] c = chain(1, 0, 0, 2);
        // Lives start at 3 from the @Before method, so these two bonuses must take them to 4, show
        // message 55 and make the next shot a wildcard.
        c[1].bonus = 1;
        c[2].bonus = 3;
        shoot(0, c[2]);
        assertEquals(4, BubbleGame.lives);
        assertEquals(BubbleCanvas.strings[55], game.messageText);
        assertEquals(-1, game.currentColor);
    }

    @Test
    public void coinTouchedByTheShotScores25() {
        chain(1, 2);
        int score = BubbleGame.score;
        // An expiry ahead of the clock puts coin 0 on the screen; coinPositions holds x then y.
        game.coinExpiry[0] = BubbleCanvas.now + 10000;
        game.cursorX = game.coinPositions[0];
        game.cursorY = game.coinPositions[1];
        Phone.step(1);
        assertEquals(score + 25, BubbleGame.score);
        assertEquals(0, game.coinExpiry[0]);
    }

    @Test
    public void eachLevelTypesObjectiveWinsTheLevel() {
        chain(1, 2, 3);
        BubbleGame.levelType = 0;
        BubbleGame.targetCount = 5;
        BubbleGame.matchedCount = 4;
        Phone.step(1);
        assertEquals(2, BubbleCanvas.gameState);
        BubbleGame.matchedCount = 5;
        assertWon();

        BubbleGame.levelType = 1;
        BubbleGame.timeLimit = 1000;
        // Started 2000 ms ago with a 1000 ms limit, so time is up.
        BubbleGame.startTime = BubbleCanvas.now - 2000;
        assertWon();

        BubbleGame.levelType = 3;
        BubbleGame.scoreGoal = BubbleGame.score;
        assertWon();

        BubbleGame.levelType = 2;
        chain();
        // Type 2 wins once the track is empty and spawnLimit bubbles were spawned; spawnCount
        // already includes those chain() made.
        game.spawnLimit = Bubble.spawnCount;
        assertWon();
    }

    private static void assertWon() {
        Phone.step(1);
        assertEquals(3, BubbleCanvas.gameState);
        BubbleCanvas.gameState = BubbleCanvas.requestedState = 2;
    }

    @Test
    public void chainReachingTheEndLosesALifeAndRestartsTheLevel() {
        // Enough bubbles to reach the track's end: a levelLength of 380 gives 21, the last at 380.
        // Colours cycle 0 1 2 3, so no neighbours match.
        int[] colors = new int[BubbleGame.levelLength / 19 + 1];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = i % 4;
        }
        chain(colors);
        // -1 keeps the track rolling forward, as in LoseTest.loseLevel.
        game.trackBonus = -1;
        for (int i = 0; i < 200 && BubbleCanvas.gameState == 2; i++) {
            Phone.step(1);
        }
        assertEquals(4, BubbleCanvas.gameState);
        assertEquals(5, BubbleCanvas.characterAnim);
        for (int i = 0; i < 500 && BubbleCanvas.gameState == 4; i++) {
            Phone.step(1);
        }
        assertEquals(6, BubbleCanvas.gameState);
        assertEquals(2, BubbleGame.lives);
        assertEquals(0, BubbleGame.levelNumber);
    }
}
