package veldator.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleCanvas extends Canvas {

    /** Dialog drawn on top of everything while it is open. */
    public static MessageScreen currentDialog = null;
    public static byte screenState = 0;
    public static byte listSet = 0;
    public static byte gameState = 0;
    public static byte requestedState = 0;

    private int[] pulseRadius = new int[2];
    private int[] pulseFade = new int[2];
    /** Color used by glow effects */
    public static int colorGreen = 0xFF00FF00;
    static int[][] glowBuffers = new int[2][];
    static int[] screenPixels;
    static Image logoImage;
    public static int imageX, imageY;
    public static int imageHeight, imageWidth = 126;
    public static long stepTime;
    public static int stepIndex = 0;
    /** Black color constant */
    public static int colorBlack = 0xFF000000;
    public static int colorRing = 0xFF95ED03;
    public static int ringX = 65, ringY = 34;
    static Image splashImage;
    /** Angle offset of the rotating rays on the win screens */
    public static int rotation = 0;
    public static int colorGold = 0xFFFFFF00;
    public static int colorAmber = 0xFFF3B201;
    public static int colorOrange = 0xF37525;
    public static int colorMarigold = 0xFFB223;
    public static int colorAquamarine = 0x25F3AF;
    public static int colorCyan = 0x23FFF0;
    public static int colorViolet = 0xBE19FF;
    public static int colorMagenta = 0xFB23FF;
    /** Array of strings used for text display */
    public static String[] strings;
    /** Keypad input handler for key events */
    public static z.veldator.j2me.util.KeyInput keypad = new z.veldator.j2me.util.KeyInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    /** Background image for menus */
    public static Image menuBgImage;
    /** Title image for menu screens */
    public static Image titleImage;
    /** Arrow sprite for navigation indicators */
    public static veldator.j2me.graphics.AnimatedSprite arrowSprites;
    /** Menu character sprite */
    public static veldator.j2me.graphics.AnimatedSprite charSprites;
    public static int clipWidthFrame = 0;
    public static int clipHeightFrame = 4;
    public static String menuMusicFile = "m_music.mid";
    public static int menuMusicId;
    public static boolean menuMusicLoaded = false;
    public static String gameMusicFile = "g_music.mid";
    public static int gameMusicId;
    public static boolean gameMusicLoaded = false;
    public static byte footerFlags = 0;
    public static short[][] setItems = {
        {10, 11, 13, 14, 15, 16},
        {18, 17},
        {20, 21},
        Mid.languageItems,
        {22, 23},
        {26, 27, 9},
        {24, 25},
        {32, 20, 33},
        {22, 23}};
    public static short[] currentItems = null;
    public int firstVisible = 0;
    public int lastVisible = 0;
    public int selectedIndex = 0;
    public byte[] historySet = new byte[4];
    public byte[] historyFlags = new byte[4];
    public byte[] historyCursor = new byte[4];
    public int historyTop = -1;
    public static int headerHeight = 20;
    public static int visibleRows;
    public static int listTop = BubbleCanvas.headerHeight;
    public static int listHeight = 297 - BubbleCanvas.listTop - 20;
    public static int listY;
    public static int rowSpacing = 13;
    public static int arrowHeight;
    public static int progress = 0;
    public static int progressMax = 0;
    public static boolean loading = false;
    public static BubbleGame game;
    static int characterAnim;
    static int bodyOffset;
    static int partOffsetLeft;
    static int partOffsetMiddle;
    static int partOffsetRight;
    StringBuffer textBuffer = new StringBuffer();
    int shakeX = 0;
    int shakeY = 0;
    static long animStart;
    static long hitTime;
    static int previousAnim;
    static Random random = new Random(System.currentTimeMillis());
    static Image backgroundImage;
    int trackX;
    int trackY;
    public static boolean invincible;
    public static String levelGoal;
    public static String levelTitle;
    static boolean idleFirst = true;
    static int coinX = 0;
    static int coinY = 0;
    static int coinFrame = 0;
    static StringBuffer backgroundName;
    static long coinRedrawTime = 0L;
    static int[] tornadoPos = new int[2];
    static int[][] tornadoPath = new int[4][2];
    static int tornadoLeg = 0;
    static int tornadoSlope = 0;
    public static veldator.j2me.graphics.BitmapFont font;
    public static veldator.j2me.graphics.AnimatedSprite sprites;
    public static byte[] blueBubbleBytes;
    public static Image blueBubbleImage;
    public boolean menuAssetsLoaded = false;
    /** RGB triples; row 0 holds the colours of the blue bubble, the other rows their replacements. */
    static final short[][] palettes = {{0, 0, 0, 1, 69, 180, 19, 93, 210, 27, 102, 221, 35, 108, 225, 63, 135, 251, 100, 159,
            255, 109, 164, 255, 132, 179, 255, 159, 196, 255, 208, 226, 255, 255, 255, 255},
            {0, 0, 0, 0, 122, 0, 1, 169, 1, 3, 188, 2, 3, 188, 2, 4, 195, 4, 11, 215, 10, 29, 227, 28, 29, 227, 28, 95,
            255, 93, 167, 255, 165, 255, 255, 255},
            {0, 0, 0, 235, 3, 223, 255, 47, 251, 255, 60, 255, 255, 60, 255, 255, 73, 255, 255, 111, 255, 255, 124, 255,
            255, 164, 255, 255, 188, 255, 255, 215, 255, 255, 255, 255},
            {0, 0, 0, 180, 1, 15, 210, 19, 35, 221, 27, 44, 225, 35, 51, 251, 63, 78, 255, 100, 112, 255, 109, 120, 255,
            132, 142, 255, 159, 167, 255, 208, 212, 255, 255, 255},
            {0, 0, 0, 167, 77, 0, 213, 105, 5, 232, 118, 8, 238, 128, 12, 255, 164, 31, 255, 192, 66, 255, 197, 75, 255,
            211, 102, 255, 227, 138, 255, 255, 211, 255, 255, 255},
            {0, 0, 0, 167, 180, 1, 197, 210, 19, 208, 221, 27, 212, 225, 35, 238, 251, 63, 243, 255, 100, 244, 255, 109,
            246, 255, 132, 248, 255, 159, 252, 255, 208, 255, 255, 255},
            {0, 0, 0, 110, 110, 110, 131, 131, 131, 139, 139, 139, 145, 145, 145, 168, 168, 168, 186, 186, 186, 190,
            190, 190, 200, 200, 200, 212, 212, 212, 234, 234, 234, 255, 255, 255}};
    public static veldator.j2me.graphics.AnimatedSprite characterSprite;
    public static veldator.j2me.graphics.AnimatedSprite waycoinSprite;
    public static veldator.j2me.graphics.AnimatedSprite explosionSprite;
    public static veldator.j2me.graphics.AnimatedSprite displaySprite;
    public static veldator.j2me.graphics.AnimatedSprite bomcolosSprite;
    public static veldator.j2me.graphics.AnimatedSprite explodeSprite;
    public static veldator.j2me.graphics.AnimatedSprite tornadoSprite;
    public static Image[] frameImages;
    public static int panelFrame;
    public static int paletteCount = BubbleCanvas.palettes.length;
    public static int paletteStride = BubbleCanvas.palettes[0].length;
    public boolean gameAssetsLoaded = false;
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    public static Image winFrame;
    public static veldator.j2me.graphics.AnimatedSprite charWinSprite;
    public static veldator.j2me.graphics.AnimatedSprite winSprite;
    static final String[] winFiles = {"win10.ajo", "win20.ajo", "win30.ajo"};
    boolean drawn = false;
    boolean splashShown = true;
    public static long now = 0L;
    public static long splashDeadline = 0L;

    /**
     * Resets the character animation and all timed effects.
     */
    static final void resetEffects() {
        partOffsetLeft = 0;
        partOffsetMiddle = 0;
        partOffsetRight = 0;
        bodyOffset = 0;
        characterAnim = 0;
        setCharacterAnim(0);
        BubbleGame.shakeUntil = -10000L;
        BubbleGame.tornadoUntil = -10000L;
        initTornado();
        if (game != null) {
            if (game.coinExpiry != null) {
                for (int i = 0; i < game.coinCount; i++) {
                    game.coinExpiry[i] = -10000L;
                }
            }
            game.inputState = 0;
        }
    }

    static final void setCharacterAnim(int anim) {
        if (anim == 6) {
            characterAnim = anim;
            if (idleFirst) {
                animStart = now;
                idleFirst = false;
            }
        } else if (anim == 5) {
            previousAnim = characterAnim;
            characterAnim = anim;
            hitTime = now;
        } else if (characterAnim != 6 && characterAnim != 5) {
            characterAnim = anim;
            animStart = now;
        }
    }

    /**
     * Returns a localized string with "$0" replaced by a number and "$1" by a text.
     */
    static String formatString(int index, int number, String text) {
        return replaceMarker(replaceMarker(strings[index], "$0", Integer.toString(number)), "$1", text);
    }

    private void drawScene(Graphics g) {
        // Undo the screen shake offset of the previous frame.
        if (g.getTranslateX() != 0 || g.getTranslateY() != 0) {
            g.translate(-shakeX, -shakeY);
        }
        switch (gameState) {
            case 3:
                drawPathBackground(g);
                drawHud(g);
                drawCharacter(g);
                drawMessages(g);
                drawBubbles(g, true);
                if (BubbleGame.bubbleHead == null) {
                    for (int i = 0; i < game.markerPositions.length; i++) {
                        int marker = game.markerPositions[i];
                        if (marker < BubbleGame.levelLength) {
                            // Each path segment is split into 14 steps.
                            int t = (marker % 14 << 10) / 14;
                            int p = marker / 14 << 1;
                            int x = BubbleGame.interpolate(BubbleGame.trackPoints[p], BubbleGame.trackPoints[p + 2], 0L, 1024L, t);
                            int y = BubbleGame.interpolate(BubbleGame.trackPoints[p + 1], BubbleGame.trackPoints[p + 3], 0L, 1024L, t);
                            explosionSprite.drawAtTime(g, 1, now, x, y, (byte) 0, true);
                        }
                    }
                }
                if ((System.currentTimeMillis() / 500L & 1L) == 1L) {
                    font.drawWrappedText(g, strings[43], 10, 50, 220, 84, 3);
                }
                break;
            case 4:
                drawPathBackground(g);
                drawHud(g);
                drawCoins(g);
                drawCharacter(g);
                drawBubbles(g, false);
                drawHit(g);
                if (BubbleGame.lives <= 1) {
                    font.drawWrappedText(g, strings[42], 10, 50, 220, 84, 3);
                }
                break;
            case 5: {
                g.setClip(0, 0, 240, 297);
                g.setColor(0xFF432C07);
                g.fillRect(0, 0, 240, 37);
                g.setColor(0xFFFFFFFF);
                g.drawLine(0, 37, 240, 37);
                g.setColor(0xFF432C07);
                g.fillRect(0, 260, 240, 37);
                g.setColor(0xFFFFFFFF);
                g.drawLine(0, 260, 240, 260);
                g.setClip(0, 38, 240, 222);
                for (int angle = 0; angle < 360; angle += 30) {
                    g.setColor(angle / 30 % 2 == 0 ? colorGold : colorAmber);
                    g.fillArc(-120, -148, 480, 594, angle + rotation, 30);
                }
                g.drawImage(winFrame, 120, 297 - (winFrame.getHeight() >> 1) - 37, 3);
                charWinSprite.drawAtTimeSimple(g, 0, now, 120, 297 - (winFrame.getHeight() >> 1) - 37 - (charWinSprite.getSequenceHeight(0) >> 1), true);
                g.setClip(0, 0, 240, 297);
                font.drawText(g, strings[47], 120, 18, 3);
                font.drawText(g, strings[48], 120, 279, 3);
                break;
            }
            case 6: {
                g.drawImage(backgroundImage, 0, 0, 20);
                int titleY = 49 + (font.lineHeight >> 1);
                int titleHeight = (font.lineSpacing << 1) + font.lineHeight;
                int panelY = 297 - titleY - ((displaySprite.getSequenceHeight(panelFrame) >> 1) + (displaySprite.getSequenceHeight(panelFrame) >> 2));
                int textHeight = 297 - ((titleY + titleHeight << 1) + (displaySprite.getSequenceHeight(panelFrame) >> 2));
                font.drawWrappedText(g, levelTitle, 0, titleY, 240, titleHeight, 3);
                font.drawWrappedText(g, levelGoal, 0, titleY + titleHeight, 240, textHeight, 3);
                displaySprite.drawSequence(g, panelFrame, 120, panelY, (byte) 0);
                switch (BubbleGame.levelType) {
                    case 0:
                        displaySprite.drawSequence(g, BubbleGame.targetColor + 3, 120 - (displaySprite.getSequenceWidth(BubbleGame.targetColor + 3) >> 1),
                                panelY - displaySprite.getSequenceWidth(BubbleGame.targetColor + 3), (byte) 0);
                        break;
                    case 3:
                        font.drawText(g, Integer.toString(game.scoreTarget), 120, panelY - (displaySprite.getSequenceHeight(panelFrame) >> 2), 3);
                        break;
                    default:
                        break;
                }
                if (BubbleGame.cinematic) {
                    g.setColor(0xFF000000);
                    g.fillRect(0, 0, 240, BubbleGame.letterboxTop);
                    g.setColor(0xFFE8C90F);
                    g.drawLine(0, BubbleGame.letterboxTop, 240, BubbleGame.letterboxTop);
                    g.setColor(0xFF000000);
                    g.fillRect(0, BubbleGame.letterboxBottom, 240, 297 - BubbleGame.letterboxBottom);
                    g.setColor(0xFFE8C90F);
                    g.drawLine(0, BubbleGame.letterboxBottom, 240, BubbleGame.letterboxBottom);
                }
                break;
            }
            case 7: {
                g.setClip(0, 0, 240, 297);
                g.setColor(0xFF432C07);
                g.fillRect(0, 0, 240, 37);
                g.setColor(0xFFFFFFFF);
                g.drawLine(0, 37, 240, 37);
                g.setColor(0xFF432C07);
                g.fillRect(0, 260, 240, 37);
                g.setColor(0xFFFFFFFF);
                g.drawLine(0, 260, 240, 260);
                g.setClip(0, 38, 240, 222);
                // Ray colours depend on the level that was just finished.
                int oddColor = colorGold;
                int evenColor = colorAmber;
                if (BubbleGame.levelNumber == 9) {
                    oddColor = colorOrange;
                    evenColor = colorMarigold;
                } else if (BubbleGame.levelNumber == 19) {
                    oddColor = colorAquamarine;
                    evenColor = colorCyan;
                } else if (BubbleGame.levelNumber == 29) {
                    oddColor = colorViolet;
                    evenColor = colorMagenta;
                }
                for (int angle = 0; angle < 360; angle += 30) {
                    g.setColor(angle / 30 % 2 == 0 ? evenColor : oddColor);
                    g.fillArc(-120, -148, 480, 594, angle + rotation, 30);
                }
                g.drawImage(winFrame, 120, 297 - (winFrame.getHeight() >> 1) - 37, 3);
                winSprite.drawAtTimeSimple(g, 0, now, 120, 297 - (winFrame.getHeight() >> 1) - 37 - (winSprite.getSequenceHeight(0) >> 1) - 9, true);
                g.setClip(0, 0, 240, 297);
                font.drawText(g, strings[47], 120, 18, 3);
                font.drawText(g, strings[48], 120, 279, 3);
                break;
            }
            default:
                if (BubbleGame.levelNumber >= 0) {
                    if (BubbleGame.shakeUntil >= now) {
                        shakeX = random.nextInt() % 3;
                        shakeY = random.nextInt() % 3;
                        g.translate(shakeX, shakeY);
                    }
                    drawPathBackground(g);
                    drawHud(g);
                    g.setClip(0, 0, 240, 297);
                    drawCoins(g);
                    if (BubbleGame.tornadoUntil >= now) {
                        moveTornado();
                        drawTornado(g);
                    } else {
                        drawCharacter(g);
                    }
                    drawBubbles(g, true);
                    arrowSprites.draw(g, 1, 240 - arrowSprites.getFrameWidth(1) - 7, 297 - arrowSprites.getFrameHeight(1) - 7, (byte) 0);
                    if (Math.abs(game.cursorX - trackX) > 15 || game.cursorY - trackY > 15) {
                        trackX = game.cursorX;
                        trackY = game.cursorY - 10;
                    }
                    drawParticles(g);
                    drawMessages(g);
                    Bubble.drawBubble(g, game.cursorX, game.cursorY, game.currentColor);
                }
                break;
        }
    }

    private static void drawCharacter(Graphics g) {
        int x = BubbleGame.trackPoints[BubbleGame.trackPoints.length - 2];
        int y = BubbleGame.trackPoints[BubbleGame.trackPoints.length - 1];
        int mirror = x > 120 ? 0 : 1;
        switch (characterAnim) {
            case 5:
                if (hitTime + 390L < now) {
                    characterSprite.draw(g, 31, x - 12, y + (partOffsetLeft >> 10), (byte) 0);
                    characterSprite.draw(g, 32, x - 5, y + (partOffsetMiddle >> 10), (byte) 0);
                    characterSprite.draw(g, 33, x + 5, y + (partOffsetRight >> 10), (byte) 0);
                    characterSprite.drawAtTime(g, 5, now, x, y + (bodyOffset >> 10), (byte) mirror, true);
                }
                break;
            case 6:
                characterSprite.drawAtTime(g, 6, now, x, y, (byte) mirror, true);
                break;
            default:
                characterSprite.drawAtTime(g, characterAnim, now, x, y, (byte) mirror, true);
                break;
        }
    }

    private static void drawHit(Graphics g) {
        if (hitTime + 390L > now) {
            int x = BubbleGame.trackPoints[BubbleGame.trackPoints.length - 2];
            int y = BubbleGame.trackPoints[BubbleGame.trackPoints.length - 1];
            int mirror = x > 120 ? 0 : 1;
            characterSprite.drawAtTime(g, previousAnim, now, x, y, (byte) mirror, true);
            explodeSprite.drawAtTime(g, 0, now, x - 12, y + bodyOffset, (byte) 0, true);
        }
    }

    /**
     * Redraws the background with the path dots into the buffer every 100 ms and copies it to the screen.
     */
    private static void drawPathBackground(Graphics g) {
        if (coinRedrawTime < now) {
            coinRedrawTime = now + 100L;
            if (backgroundImage != null) {
                bufferGraphics.drawImage(backgroundImage, 0, 0, 20);
            }
            int frame = coinFrame;
            for (int i = BubbleGame.trackPoints.length - 2; i >= 0; i -= 2) {
                coinX = BubbleGame.trackPoints[i] - 6;
                coinY = BubbleGame.trackPoints[i + 1] - 6;
                frame = (frame + 1) % 5;
                waycoinSprite.drawSequence(bufferGraphics, frame, coinX, coinY, (byte) 0);
            }
            coinFrame = (coinFrame + 1) % 5;
        }
        g.drawImage(bufferImage, 0, 0, 0);
    }

    private void drawHud(Graphics g) {
        g.setClip(0, 0, 240, displaySprite.getSequenceHeight(0));
        switch (BubbleGame.levelType) {
            case 0: {
                displaySprite.drawSequence(g, 0, 0, 0, (byte) 0);
                displaySprite.drawSequence(g, BubbleGame.targetColor + 3, 4, 4, (byte) 0);
                String text = Integer.toString(BubbleGame.targetCount - BubbleGame.matchedCount > 0 ? BubbleGame.targetCount - BubbleGame.matchedCount : 0);
                font.drawText(g, text, 43, 2, 24);
                break;
            }
            case 1: {
                displaySprite.drawSequence(g, 2, 0, 0, (byte) 0);
                String text = Integer.toString(0L < BubbleGame.timeLimit - (now - BubbleGame.startTime)
                        ? BubbleGame.timeLimit - (int) (now - BubbleGame.startTime) >> 10 : 0);
                font.drawText(g, text, 43, 2, 24);
                break;
            }
            case 2:
                displaySprite.drawSequence(g, 1, 0, 0, (byte) 0);
                break;
            case 3: {
                displaySprite.drawSequence(g, 0, 0, 0, (byte) 0);
                String text = Integer.toString(BubbleGame.scoreGoal - BubbleGame.score > 0L ? (int) (BubbleGame.scoreGoal - BubbleGame.score) : 0);
                font.drawText(g, text, 43, 2, 24);
                break;
            }
            default:
                break;
        }
        // Score padded with leading zeros to six digits.
        textBuffer.delete(0, textBuffer.length());
        int divisor = 100000;
        if (BubbleGame.score == 0) {
            textBuffer.append("000000");
        } else {
            while (BubbleGame.score / divisor == 0) {
                divisor /= 10;
                textBuffer.append("0");
            }
            textBuffer.append(BubbleGame.score);
        }
        font.drawText(g, textBuffer.toString(), 171, 2, 20);
        Bubble.drawBubble(g, 119, 10, game.nextColor);
        drawLives(g);
        g.setClip(0, 0, 240, 297);
    }

    /**
     * Draws the active coins; they blink during their last five seconds.
     */
    private static void drawCoins(Graphics g) {
        for (int i = 0; i < game.coinCount; i++) {
            if (game.coinExpiry[i] >= now && (game.coinExpiry[i] - 5000L >= now || (now / 500L & 1L) == 1L)) {
                int p = i << 1;
                int x = game.coinPositions[p] - (waycoinSprite.getSequenceWidth(0) >> 1);
                int y = game.coinPositions[p + 1] - (waycoinSprite.getSequenceHeight(0) >> 1);
                waycoinSprite.draw(g, 0, x, y, (byte) 0);
            }
        }
    }

    private static void drawBubbles(Graphics g, boolean withIcons) {
        Bubble bubble = BubbleGame.bubbleHead;
        while (bubble != null) {
            bubble.draw(g, withIcons);
            bubble = bubble.next;
        }
    }

    private static void drawParticles(Graphics g) {
        for (int i = 0; i < game.particleSystems.length; i++) {
            if (game.particleTypes[i] != -1) {
                int[][] particles = game.particleSystems[i];
                for (int j = 0; j < particles.length; j++) {
                    int[] particle = particles[j];
                    int life = particle[4];
                    if (life > 0) {
                        int x = (int) BubbleGame.shiftSigned(particle[0], 10);
                        int y = (int) BubbleGame.shiftSigned(particle[1], 10);
                        if (x > 0 && x < 239 && y > 0 && y < 296) {
                            switch (game.particleTypes[i]) {
                                case 0: {
                                    if (j > 10) {
                                        return;
                                    }
                                    // Jagged lightning bolt along the particle direction.
                                    int fromX = x;
                                    int fromY = y;
                                    int dx = particle[2];
                                    int dy = particle[3];
                                    int length = BubbleGame.sqrt(dx * dx + dy * dy);
                                    int step = 0;
                                    int color = 24831;
                                    if (length != 0) {
                                        for (int k = 0; k < 3; k++) {
                                            if (step != 40) {
                                                step = Math.abs(random.nextInt() % (40 - step));
                                            }
                                            color += 12288;
                                            g.setColor(color);
                                            int jitterX;
                                            while ((jitterX = random.nextInt() % 10) == 0) {}
                                            int jitterY;
                                            while ((jitterY = random.nextInt() % 10) == 0) {}
                                            int toX = fromX + step * dx / length + jitterX;
                                            int toY = fromY + step * dy / length + jitterY;
                                            g.drawLine(fromX, fromY, toX, toY);
                                            fromX = toX;
                                            fromY = toY;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    g.setColor(BubbleGame.interpolate(16776960, 16711680, 0L, 500L, 500 - life));
                                    g.drawLine(x, y, x + (int) BubbleGame.shiftSigned(particle[2], 10), y + (int) BubbleGame.shiftSigned(particle[3], 10));
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawMessages(Graphics g) {
        g.setClip(0, 0, 240, 297);
        if (game.messageY > 0) {
            font.drawWrappedText(g, game.messageText, game.messageX, game.messageY, game.messageWidth, 297, 17);
        }
        for (int i = 0; i < 5; i++) {
            int x = game.popupX[i];
            int y = game.popupY[i];
            if (y > 0 && (y > 74 || (297 / y & 1) == 1)) {
                font.drawText(g, game.popupTexts[i].toString(), x, y, 33);
            }
        }
        if (game.bonusY > 0) {
            font.drawText(g, game.bonusText.toString(), game.bonusX, game.bonusY, 33);
        }
    }

    /**
     * Sets up the four corner points of the tornado's route around the character.
     */
    static void initTornado() {
        if (tornadoSprite != null) {
            tornadoPos[0] = BubbleGame.trackPoints[BubbleGame.trackPoints.length - 2] - (tornadoSprite.getSequenceWidth(0) >> 1);
            tornadoPos[1] = BubbleGame.trackPoints[BubbleGame.trackPoints.length - 1] - tornadoSprite.getSequenceHeight(0);
            tornadoPath[0][0] = tornadoPos[0];
            tornadoPath[0][1] = tornadoPos[1];
            if (tornadoPos[0] > 120) {
                tornadoPath[1][0] = 10;
            } else {
                tornadoPath[1][0] = 140;
            }
            tornadoPath[1][1] = tornadoPos[1];
            tornadoPath[2][0] = tornadoPos[0];
            tornadoPath[2][1] = tornadoPos[1] + 148;
            tornadoPath[3][0] = tornadoPath[1][0];
            tornadoPath[3][1] = tornadoPos[1] + 148;
            tornadoSlope = (tornadoPath[1][1] - tornadoPos[1]) / (tornadoPath[1][0] - tornadoPos[0]);
        } else {
            tornadoPos[1] = 0;
            tornadoPos[0] = 0;
        }
        tornadoLeg = 1;
    }

    /**
     * Moves the tornado 24 pixels along the current leg of its route.
     */
    private static void moveTornado() {
        int from = tornadoLeg - 1;
        int to = tornadoLeg;
        if (to == 4) {
            to = 0;
        }
        if (tornadoPath[to][0] > tornadoPath[from][0]) {
            tornadoPos[0] += 24;
            tornadoPos[1] = tornadoPath[from][1] + (tornadoPos[0] - tornadoPath[from][0]) * tornadoSlope;
            if (tornadoPos[0] < tornadoPath[to][0] || tornadoLeg >= 4) {
                return;
            }
        } else {
            tornadoPos[0] -= 24;
            tornadoPos[1] = tornadoPath[from][1] + (tornadoPos[0] - tornadoPath[from][0]) * tornadoSlope;
            if (tornadoPos[0] > tornadoPath[to][0] || tornadoLeg >= 4) {
                return;
            }
        }
        tornadoLeg++;
        int next = tornadoLeg == 4 ? 0 : tornadoLeg;
        tornadoSlope = (tornadoPath[next][1] - tornadoPath[tornadoLeg - 1][1]) / (tornadoPath[next][0] - tornadoPath[tornadoLeg - 1][0]);
    }

    private static void drawTornado(Graphics g) {
        tornadoSprite.drawAtTime(g, 0, now, tornadoPos[0], tornadoPos[1], (byte) 0, true);
        characterSprite.draw(g, 30, BubbleGame.trackPoints[BubbleGame.trackPoints.length - 2] - (characterSprite.getFrameWidth(30) >> 1),
                BubbleGame.trackPoints[BubbleGame.trackPoints.length - 1], (byte) 0);
    }

    private void drawLives(Graphics g) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append("x");
        textBuffer.append(BubbleGame.lives);
        font.drawText(g, textBuffer.toString(), 86, 2, 20);
    }

    /**
     * Constructs the BubbleCanvas instance and sets initial state variables.
     */
    public BubbleCanvas() {
        setFullScreen(true);
        gameState = screenState = listSet = 0;
    }

    private void setFullScreen(boolean isFullscreen) {
        super.setFullScreenMode(isFullscreen);
    }

    /**
     * Repaints the loading screen and advances the progress bar while loading.
     */
    public final void flushFrame() {
        if (loading) {
            repaint();
            serviceRepaints();
            progress++;
        }
    }

    private void loadIntroAssets() {
        loading = true;
        progressMax = 3;
        progress = 0;
        flushFrame();
        flushFrame();
        // Load pictures used by the intro sequence.
        if (Mid.loadLogo) {
            logoImage = z.veldator.j2me.util.ResourceLoader.getInstance().loadImage("zed.png");
        }
        imageWidth = logoImage.getWidth();
        imageHeight = logoImage.getHeight();
        imageX = 120 - (imageWidth >> 1);
        imageY = 148 - (imageHeight >> 1);
        flushFrame();
        loading = false;
    }

    private void loadSplashImage() {
        keypad.clear();
        loading = true;
        progressMax = 2;
        progress = 0;
        flushFrame();
        // Load the splash picture.
        splashImage = z.veldator.j2me.util.ResourceLoader.getInstance().loadImage("pls.png");
        flushFrame();
        loading = false;
    }

    private static void unloadSplash() {
        splashImage = null;
        logoImage = null;
    }

    private void loadFonts() {
        loading = true;
        progressMax = 9;
        progress = 0;
        flushFrame();
        // Use the ResourceLoader to fetch multiple resources before storing them in memory
        String[] preload = {"f1.ajofont", "f2.ajofont", "bubblesitems.ajo", "blueBubble.png", menuMusicFile, gameMusicFile};
        z.veldator.j2me.util.ResourceLoader.getInstance().preload(preload);
        flushFrame();
        font = veldator.j2me.graphics.BitmapFont.load(loadBytes("f1.ajofont"));
        z.veldator.j2me.util.ResourceLoader.getInstance().release("f1.ajofont");
        flushFrame();
        // Second font.
        veldator.j2me.graphics.BitmapFont.load(loadBytes("f2.ajofont"));
        z.veldator.j2me.util.ResourceLoader.getInstance().release("f2.ajofont");
        flushFrame();
        sprites = new veldator.j2me.graphics.AnimatedSprite(loadBytes("bubblesitems.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("bubblesitems.ajo");
        flushFrame();
        blueBubbleBytes = loadBytes("blueBubble.png");
        z.veldator.j2me.util.ResourceLoader.getInstance().release("blueBubble.png");
        flushFrame();
        blueBubbleImage = Image.createImage(blueBubbleBytes, 0, blueBubbleBytes.length);
        flushFrame();
        menuMusicId = z.veldator.j2me.util.SoundPlayer.getInstance().load(menuMusicFile);
        menuMusicLoaded = true;
        flushFrame();
        gameMusicId = z.veldator.j2me.util.SoundPlayer.getInstance().load(gameMusicFile);
        gameMusicLoaded = true;
        flushFrame();
        // Load menu arrow graphics.
        arrowSprites = new veldator.j2me.graphics.AnimatedSprite(loadBytes("m_tri.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("m_tri.ajo");
        flushFrame();
        // Store sprite height.
        arrowHeight = arrowSprites.getSequenceHeight(0) + 2;
        progress = progressMax;
        flushFrame();
        loading = false;
    }

    /**
     * Loads resources for the menu screens.
     */
    public final void loadMenuAssets() {
        keypad.clear();
        if (menuAssetsLoaded) {
            return;
        }
        loading = true;
        progressMax = 6;
        progress = 0;
        flushFrame();
        String[] preload = {"m_bg.png", menuMusicFile, "m_ti.png", "m_cha.ajo"};
        z.veldator.j2me.util.ResourceLoader.getInstance().preload(preload);
        flushFrame();
        menuBgImage = loadImage("m_bg.png");
        z.veldator.j2me.util.ResourceLoader.getInstance().release("m_bg.png");
        flushFrame();
        if (!menuMusicLoaded) {
            menuMusicId = z.veldator.j2me.util.SoundPlayer.getInstance().load(menuMusicFile);
        }
        musicTimer = 0L;
        z.veldator.j2me.util.ResourceLoader.getInstance().release(menuMusicFile);
        // Load menu title graphics.
        titleImage = loadImage("m_ti.png");
        z.veldator.j2me.util.ResourceLoader.getInstance().release("m_ti.png");
        flushFrame();
        // Load the menu character sprite.
        charSprites = new veldator.j2me.graphics.AnimatedSprite(loadBytes("m_cha.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("m_cha.ajo");
        flushFrame();
        progress = progressMax;
        flushFrame();
        menuAssetsLoaded = true;
        loading = false;
    }

    private void unloadMenuAssets() {
        menuBgImage = null;
        titleImage = null;
        charSprites = null;
        System.gc();
        menuAssetsLoaded = false;
    }

    /**
     * Loads all gameplay assets, including sprites, sounds, and effects.
     */
    public final void loadGameAssets() {
        keypad.clear();
        if (gameAssetsLoaded) {
            return;
        }
        loading = true;
        progressMax = 10;
        progress = 0;
        flushFrame();
        String[] preload = {"character.ajo", "waycoins.ajo", "explosions.aej", "display.ajo", "bomcolos.ajo", gameMusicFile, "explode.ajo", "tornado.ajo"};
        z.veldator.j2me.util.ResourceLoader.getInstance().preload(preload);
        flushFrame();
        characterSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("character.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("character.ajo");
        flushFrame();
        waycoinSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("waycoins.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("waycoins.ajo");
        flushFrame();
        explosionSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("explosions.aej"), 12000, false);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("explosions.aej");
        flushFrame();
        displaySprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("display.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("display.ajo");
        flushFrame();
        bomcolosSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("bomcolos.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("bomcolos.ajo");
        flushFrame();
        explodeSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("explode.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("explode.ajo");
        flushFrame();
        tornadoSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("tornado.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("tornado.ajo");
        flushFrame();
        bufferImage = Image.createImage(240, 297);
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        flushFrame();
        if (!gameMusicLoaded) {
            gameMusicId = z.veldator.j2me.util.SoundPlayer.getInstance().load(gameMusicFile);
        }
        musicTimer = 0L;
        z.veldator.j2me.util.ResourceLoader.getInstance().release(gameMusicFile);
        flushFrame();
        frameImages = new Image[paletteCount];
        frameImages[0] = blueBubbleImage;
        flushFrame();
        short[][] table = new short[(paletteStride / 3)][4];
        // Recolour the blue bubble PNG with each of the other palettes.
        byte[] data;
        for (int i = 1; i < paletteCount; i++) {
            int palOffset = 0;
            int tableRow = 0;
            while (palOffset < paletteStride) {
                table[tableRow][0] = findPaletteIndex(blueBubbleBytes, new short[]{
                    palettes[0][palOffset],
                    palettes[0][palOffset + 1],
                    palettes[0][palOffset + 2]});
                table[tableRow][1] = palettes[i][palOffset];
                table[tableRow][2] = palettes[i][palOffset + 1];
                table[tableRow][3] = palettes[i][palOffset + 2];
                palOffset += 3;
                tableRow++;
            }
            data = applyPalette(blueBubbleBytes, table);
            if (data != null) {
                frameImages[i] = Image.createImage(data, 0, data.length);
            }
        }
        progress = progressMax;
        flushFrame();
        gameAssetsLoaded = true;
        loading = false;
    }

    /**
     * Unloads gameplay assets and resets references to save memory.
     */
    public final void unloadGameAssets() {
        characterSprite = null;
        waycoinSprite = null;
        explosionSprite = null;
        displaySprite = null;
        explodeSprite = null;
        tornadoSprite = null;
        bufferImage = null;
        bufferGraphics = null;
        for (int i = 0; i < frameImages.length - 1; i++) {
            frameImages[i] = null;
        }
        frameImages = null;
        System.gc();
        gameAssetsLoaded = false;
    }

    /**
     * Loads the character win animation assets.
     */
    public final void loadCharWinAssets() {
        keypad.clear();
        loading = true;
        progressMax = 3;
        progress = 0;
        flushFrame();
        String[] preload = {"g_w_pf.png", "charwin.ajo"};
        z.veldator.j2me.util.ResourceLoader.getInstance().preload(preload);
        flushFrame();
        winFrame = loadImage("g_w_pf.png");
        z.veldator.j2me.util.ResourceLoader.getInstance().release("g_w_pf.png");
        flushFrame();
        charWinSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes("charwin.ajo"), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release("charwin.ajo");
        flushFrame();
        progress = progressMax;
        flushFrame();
        loading = false;
    }

    /**
     * Releases character win assets.
     */
    public static void unloadCharWin() {
        winFrame = null;
        charWinSprite = null;
    }

    /**
     * Loads win assets for the specified index.
     */
    public final void loadWinAssets(int index) {
        loading = true;
        progressMax = 3;
        progress = 0;
        flushFrame();
        String[] preload = {"g_w_pf.png", winFiles[index]};
        z.veldator.j2me.util.ResourceLoader.getInstance().preload(preload);
        flushFrame();
        winFrame = loadImage("g_w_pf.png");
        z.veldator.j2me.util.ResourceLoader.getInstance().release("g_w_pf.png");
        flushFrame();
        // Load winSprite from the current ajo file.
        winSprite = new veldator.j2me.graphics.AnimatedSprite(loadBytes(winFiles[index]), 0);
        z.veldator.j2me.util.ResourceLoader.getInstance().release(winFiles[index]);
        flushFrame();
        progress = progressMax;
        flushFrame();
        loading = false;
    }

    /**
     * Releases win sprite resources.
     */
    public static void unloadWinSprite() {
        winFrame = null;
        winSprite = null;
    }

    /**
     * Loads a localized string set.
     *
     * @param index language index to load
     */
    private static void loadLanguage(int index) {
        Mid.language = index;
        Mid.applyLanguage();
        String name = new StringBuffer().append("lang").append(Mid.languageCodes[Mid.language]).append(".dat").toString();
        strings = loadStringTable(name);
    }

    /**
     * Applies palette changes to a copy of a PNG file.
     *
     * @param input    input byte array
     * @param mapping  palette index mapping
     * @return modified copy, or null if the file has no palette
     */
    private static byte[] applyPalette(byte[] input, short[][] mapping) {
        byte[] output = new byte[input.length];
        System.arraycopy(input, 0, output, 0, input.length);
        return patchFile(output, mapping) ? output : null;
    }

    /**
     * Finds a palette index in the provided data array.
     *
     * @param data    data array to search
     * @param color   RGB values to find
     * @return index of matching element
     */
    private static short findPaletteIndex(byte[] data, short[] color) {
        int pos = 8;
        int palSize, c, i, at;
        while (pos < data.length) {
            palSize = (data[pos] << 24) + (data[pos + 1] << 16) + (data[pos + 2] << 8) + (data[pos + 3] & 0xFF);
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
                i = pos + 8;
                at = 0;
                c = 0;
                while (c < palSize) {
                    at = i + c;
                    if (data[at] == (byte) color[0] && data[at + 1] == (byte) color[1] && data[at + 2] == (byte) color[2]) {
                        return (short) (c / 3);
                    }
                    c += 3;
                }
            }
            pos += 8 + palSize + 4;
        }
        return -1;
    }

    private static String replaceMarker(String source, String marker, String value) {
        StringBuffer result;
        String substring;
        int markerIndex;
        int markerLen;

        if (source.length() == 0) {
            return source;
        }
        markerLen = marker.length();
        if (markerLen == 0) {
            return source;
        }
        result = new StringBuffer();
        while ((markerIndex = source.indexOf(marker)) != -1) {
            if (markerIndex != 0) {
                substring = source.substring(0, (markerIndex - markerLen) + marker.length());
                result.append(new StringBuffer().append(substring).append(value).toString());
            } else {
                result.append(value);
            }
            source = source.substring(markerIndex + markerLen);
        }
        result.append(source);
        return result.toString();
    }

    private static String[] loadStringTable(String resource) {
        byte[] data;
        ByteArrayInputStream streamRef;
        ByteArrayOutputStream lineStream = null;
        String[] strings;
        Vector temp;
        int ch;

        data = null;
        try {
            data = z.veldator.j2me.util.ResourceLoader.getInstance().loadBytes(resource);
            temp = new Vector();
            streamRef = new ByteArrayInputStream(data);
            lineStream = new ByteArrayOutputStream();
            while ((ch = streamRef.read()) != -1) {
                if (ch != 10) {
                    lineStream.write(ch);
                }
                if (ch == 10) {
                    temp.addElement(new String(lineStream.toByteArray(), "UTF-8"));
                    lineStream.reset();
                }
            }
            if (lineStream.size() > 0) {
                temp.addElement(new String(lineStream.toByteArray(), "UTF-8"));
            }
            strings = new String[temp.size()];
            for (ch = 0; ch < temp.size(); ch++) {
                strings[ch] = (String) temp.elementAt(ch);
                strings[ch] = replaceMarker(strings[ch], "^", "\n");
                if (strings[ch].endsWith("\r")) {
                    strings[ch] = strings[ch].substring(0, strings[ch].length() - 1);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return strings;
    }

    /**
     * Loads a file and returns its contents as a byte array, retrying up to ten times.
     *
     * @param fileName name of file
     * @return byte array containing the file data
     */
    public static final byte[] loadBytes(String fileName) {
        byte[] buffer = null;
        for (int attempts = 0; attempts < 10; ++attempts) {
            try {
                buffer = z.veldator.j2me.util.ResourceLoader.getInstance().loadBytes(fileName);
                break;
            } catch (Error | Exception e) {
                sleepBriefly();
            }
        }
        return buffer;
    }

    /**
     * Loads an image, retrying up to ten times.
     *
     * @param fileName full path to image file
     * @return loaded Image instance
     */
    static final Image loadImage(String fileName) {
        Image image = null;
        for (int attempts = 0; attempts < 10; ++attempts) {
            try {
                image = z.veldator.j2me.util.ResourceLoader.getInstance().loadImage(fileName);
                break;
            } catch (Error | Exception e) {
                sleepBriefly();
            }
        }
        return image;
    }

    private static void sleepBriefly() {
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
        keypad.clear();
        if (Mid.canvas != null && game != null && gameState == 2) {
            BubbleGame.pauseGame();
        }
    }

    public final void paint(Graphics g) {
        paintFrame(g);
    }

    private void paintFrame(Graphics g) {
        if (!running) {
            g.setColor(0xFF000000);
            g.fillRect(0, 0, 240, 297);
            return;
        }
        if (loading) {
            z.veldator.j2me.util.SoundPlayer.getInstance().stop();
            drawLoadingBar(g);
            return;
        }
        if (currentDialog != null) {
            currentDialog.paint(g);
            return;
        }
        switch (screenState) {
            case 0:
                drawTitleScreen(g);
                break;
            case 1:
                drawBackground(g);
                drawMenu(g);
                break;
            case 2:
                drawScene(g);
                break;
            case 3:
                drawSplash(g);
                break;
        }
    }

    private void drawTitleScreen(Graphics g) {
        drawn = false;
        g.setColor(0);
        g.fillRect(0, 0, 240, 297);
        switch (stepIndex) {
            case 1:
            case 5:
                // Logo covered by the fading overlay.
                g.drawImage(logoImage, imageX, imageY, 20);
                g.drawRGB(screenPixels, 0, imageWidth, imageX, imageY, imageWidth, imageHeight, true);
                break;
            case 2:
                g.drawImage(logoImage, imageX, imageY, 20);
                break;
            case 3:
                g.drawImage(logoImage, imageX, imageY, 20);
                drawPulse(g, 0, now, 0);
                if (now - stepTime < 150L) {
                    g.drawRGB(glowBuffers[0], 0, 70, imageX + ringX - 35, imageY + ringY - 35, 70, 70, true);
                }
                if (now - stepTime > 150L) {
                    drawPulse(g, 1, now - 150L, -10);
                    if (now - 150L - stepTime < 100L) {
                        g.drawRGB(glowBuffers[1], 0, 70, imageX + ringX - 35, imageY + ringY - 35, 70, 70, true);
                    }
                }
                break;
            case 4:
                g.drawImage(logoImage, imageX, imageY, 20);
                break;
            default:
                break;
        }
        drawn = true;
    }

    private void drawSplash(Graphics g) {
        if (splashImage != null && splashShown) {
            g.drawImage(splashImage, 0, 0, 0);
            splashShown = false;
        }
    }

    private void drawMenu(Graphics g) {
        if (cheatUnlocked) {
            font.drawWrappedText(g, ".", 0, headerHeight, 240, headerHeight, 3);
        }
        if (listSet == 0) {
            g.drawImage(titleImage, 120, headerHeight >> 1, 3);
        } else {
            g.setClip(0, 0, 240, 297);
            g.setColor(0xFF432C07);
            g.fillRect(0, 0, 240, headerHeight);
            g.setColor(0xFFE8C90F);
            g.drawLine(0, headerHeight, 240, headerHeight);
            font.drawWrappedText(g, strings[listSet], 0, 0, 240, headerHeight, 3);
        }
        if (listSet != 7 && listSet != 8) {
            g.setClip(0, 0, 240, 297);
            charSprites.drawAtTimeSimple(g, 0, now, 135, 139, true);
            g.setClip(135, 139, charSprites.getFrameWidth(clipWidthFrame), charSprites.getFrameHeight(clipHeightFrame));
            charSprites.drawAtTimeSimple(g, 1, now, 135, 139, true);
            g.setClip(0, 0, 240, 297);
        }
        int y = listY;
        for (int i = firstVisible; i <= lastVisible; i++) {
            if (i == selectedIndex) {
                int itemWidth = 0;
                if (listSet == 3) {
                    itemWidth = font.wrapLines(Mid.languageNames[i].toCharArray(), 240)[0][veldator.j2me.graphics.BitmapFont.widthIndex] + 46;
                } else {
                    itemWidth = font.wrapLines(strings[currentItems[i]].toCharArray(), 240)[0][veldator.j2me.graphics.BitmapFont.widthIndex] + 46;
                }
                drawPanel(g, -5, y, itemWidth);
            }
            g.setClip(0, 0, 240, 297);
            if (listSet == 3) {
                font.drawText(g, Mid.languageNames[i], 23, y, 20);
            } else {
                font.drawText(g, strings[currentItems[i]], 23, y + 1, 20);
            }
            y += font.lineHeight + rowSpacing;
        }
        if (firstVisible > 0) {
            arrowSprites.draw(g, 0, 46, headerHeight + (arrowHeight >> 1), (byte) 0);
        }
        if (lastVisible < currentItems.length - 1) {
            arrowSprites.draw(g, 1, 46, 277 - arrowHeight - (arrowHeight >> 2), (byte) 0);
        }
        drawFooter(g, footerFlags);
    }

    public static void drawBackground(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, 240, 297);
        if (listSet == 7 || listSet == 8 || screenState == 2) {
            g.drawImage(backgroundImage, 0, 0, 20);
        } else {
            g.drawImage(menuBgImage, 0, 0, 20);
        }
    }

    /**
     * Draws a rounded panel used to highlight menu items.
     *
     * @param g      graphics context
     * @param x      x position of the panel
     * @param y      y position of the panel
     * @param width  width of the panel
     */
    private static void drawPanel(Graphics g, int x, int y, int width) {
        g.setColor(0xFF3864D4);
        g.fillRoundRect(x, y, width, 19, 10, 10);
    }

    /**
     * Draws the menu footer including navigation hints.
     *
     * @param g      graphics context
     * @param mask   visibility bitmask
     */
    public static void drawFooter(Graphics g, int mask) {
        g.setColor(0xFF432C07);
        g.fillRect(0, 277, 240, 20);
        g.setColor(0xFFE8C90F);
        g.drawLine(0, 277, 240, 277);
        font.setPalette(0);
        if ((mask & 1) == 1) {
            font.drawText(g, strings[34], 2, 287, 6);
        }
        if ((mask & 2) == 2) {
            font.drawText(g, strings[35], 238, 287, 10);
        } else if ((mask & 4) == 4) {
            font.drawText(g, strings[36], 238, 287, 10);
        } else if ((mask & 8) == 8) {
            font.drawText(g, strings[37], 238, 287, 10);
        }
    }

    /**
     * Draws the progress bar shown during asset loading.
     *
     * @param g graphics context
     */
    private static void drawLoadingBar(Graphics g) {
        g.setColor(0xFF000000);
        g.fillRect(0, 0, 240, 297);
        g.setColor(0xFFFF9900);
        g.fillRect(4, 291, 232, 4);
        g.setColor(0xFF000000);
        g.fillRect(5, 292, 230, 2);
        g.setColor(0xFFFF9900);
        g.fillRect(5, 292, (progress * 230) / progressMax, 2);
    }

    private void tick() {
        now += 30;
        updateInput();
        switch (screenState) {
            case 0:
                updateTitle();
                break;
            case 1:
                if ((listSet != 7) && !loading) {
                    playMusic(menuMusicId, 25000);
                } else if ((listSet == 7) && !loading) {
                    z.veldator.j2me.util.SoundPlayer.getInstance().stop();
                    BubbleGame.replayMusic = true;
                }
                break;
            case 2:
                game.update();
                if (loading || gameState == 6) {
                    break;
                }
                if (BubbleGame.replayMusic) {
                    playMusic(gameMusicId, 0);
                    BubbleGame.replayMusic = false;
                } else {
                    playMusic(gameMusicId, 75000);
                }
                break;
            case 3:
                updateSplash();
                break;
        }
    }

    /**
     * Advances to the given animation step.
     *
     * @param offset number of steps to advance
     */
    private static void advanceStep(int offset) {
        stepTime = now;
        stepIndex += offset;
    }

    private void updateTitle() {
        switch (stepIndex) {
            case 0:
                loadIntroAssets();
                initScreenBuffer();
                initGlowBuffers();
                pulseRadius[0] = 4;
                pulseRadius[1] = 4;
                advanceStep(1);
                break;
            case 1:
                if (!drawn) {
                    return;
                }
                if (now - stepTime < 1000) {
                    int value = (int) ((255 * (now - stepTime)) / 1000);
                    if (value > 0xFF) {
                        value = 0xFF;
                    }
                    value = 0xFF - value << 24 | colorBlack & 0x00FFFFFF;
                    fillScreen(value);
                } else if (now - stepTime > 1000) {
                    advanceStep(1);
                }
                break;
            case 2:
                if (!drawn) {
                    return;
                }
                if (now - stepTime > 100) {
                    advanceStep(1);
                }
                break;
            case 3:
                if (!drawn) {
                    return;
                }
                if (now - stepTime < 550) {
                    if (drawn && now - stepTime < 400) {
                        pulseRadius[0] = 4 + (int) ((230 * (now - stepTime)) / 400);
                        if (now - stepTime > 150) {
                            pulseFade[0] = 4 + (int) ((240 * (now - stepTime - 150)) / 250);
                        } else {
                            drawGlow(0, now);
                        }
                    }
                    if (drawn && now - stepTime > 150) {
                        pulseRadius[1] = 4 + (int) ((230 * (now - stepTime - 150)) / 400);
                        if (now - 150 - stepTime > 150) {
                            pulseFade[1] = 4 + (int) ((240 * (now - stepTime - 150 - 150)) / 250);
                        } else {
                            drawGlow(1, now - 150);
                        }
                    }
                } else if (now - stepTime > 400) {
                    advanceStep(1);
                }
                break;
            case 4:
                if (!drawn) {
                    return;
                }
                if (now - stepTime > 1000) {
                    advanceStep(1);
                }
                break;
            case 5:
                if (!drawn) {
                    return;
                }
                if (now - stepTime < 100) {
                    int alpha = (int) ((255 * (now - stepTime)) / 100);
                    if (alpha > 0xFF) {
                        alpha = 0xFF;
                    }
                    alpha = alpha << 24 | colorBlack & 0x00FFFFFF;
                    fillScreen(alpha);
                } else if (now - stepTime > 100) {
                    advanceStep(1);
                }
                break;
            case 6:
                if (!drawn) {
                    return;
                }
                if (now - stepTime > 1000) {
                    advanceStep(1);
                }
                break;
            case 7:
                loadSplashImage();
                keypad.clear();
                screenState = 3;
                splashDeadline = now + 5000;
                break;
        }
    }

    /**
     * Fills a 70x70 glow buffer with a radial gradient.
     *
     * @param index buffer index
     * @param time  time used for the glow size and brightness
     */
    private static void drawGlow(int index, long time) {
        int radius = (int) ((150 * (time - stepTime)) / 150);
        int alpha = (int) ((35 * (time - stepTime)) / 150);
        if (radius > 0xFF) {
            radius = 0xFF;
        }
        int baseColor = blendColor(colorGreen, radius);
        int offset = 200 - radius;
        for (int y = 0; y < 70; y++) {
            for (int x = 0; x < 70; x++) {
                int dx = (x - 35);
                int dy = (y - 35);
                int distanceSq = dx * dx + dy * dy;
                if (distanceSq < alpha * alpha) {
                    int intensity = 0xFF - (255 * distanceSq) / (alpha * alpha);
                    intensity = (intensity + offset) / 2;
                    if (intensity > 0xFF) {
                        intensity = 0xFF;
                    }
                    glowBuffers[index][y * 70 + x] = intensity << 24 | baseColor & 0x00FFFFFF;
                }
            }
        }
    }

    /**
     * Initializes the glow buffers.
     */
    private static void initGlowBuffers() {
        glowBuffers[0] = new int[70 * 70];
        glowBuffers[1] = new int[70 * 70];
    }

    /**
     * Allocates the overlay buffer for the logo and fills it with black.
     */
    private void initScreenBuffer() {
        screenPixels = new int[imageHeight * imageWidth];
        fillScreen(colorBlack);
    }

    /**
     * Fills the array with the specified color.
     */
    private static void fillScreen(int color) {
        for (int i = 0; i < imageWidth; i++) {
            screenPixels[i] = color;
        }
        for (int i = 1; i < imageHeight; i++) {
            System.arraycopy(screenPixels, 0, screenPixels, i * imageWidth, imageWidth);
        }
    }

    private void updateSplash() {
        if (now > splashDeadline) {
            startGame();
        }
    }

    /**
     * Loads the fonts and menu assets and opens the first menu.
     */
    private void startGame() {
        unloadSplash();
        loadFonts();
        loadMenuAssets();
        byte menuMode = 0;
        byte menuFallback = 0;
        byte nextState = 1;
        if (Mid.language != -1) {
            loadLanguage(Mid.language);
            menuFallback = 1;
            menuMode = 4;
        } else {
            Mid.language = 0;
            loadLanguage(Mid.language);
            menuFallback = 1;
            menuMode = 3;
        }
        setMenu(menuMode, menuFallback);
        keypad.clear();
        screenState = nextState;
    }

    /**
     * Draws the animated pulse ring during the splash screen.
     *
     * @param index   ring index
     * @param time    time used for the ring colour
     * @param offset  extra darkening of the ring colour
     */
    private void drawPulse(Graphics g, int index, long time, int offset) {
        int color = (int) ((320 * (time - stepTime)) / 400);
        color = blendColor(colorRing, -(10 + color + offset));
        g.setColor(color);
        for (int i = 0; i < 1; i++) {
            int x = imageX + ringX - (pulseRadius[index] >> 1) - (1 - i);
            int y = imageY + ringY - (pulseRadius[index] >> 1) - (1 - i);
            g.drawArc(x, y, pulseRadius[index] + ((1 - i) << 1), pulseRadius[index] + ((1 - i) << 1), 0, 360);
        }
        if (pulseFade[index] > 0) {
            color = (int) ((350 * (time - stepTime - 150)) / 200);
            color = blendColor(colorRing, -(50 + color + offset));
            g.setColor(color);
            for (int i = 0; i < 1; i++) {
                int x = imageX + ringX - (pulseFade[index] >> 1) - (1 - i);
                int y = imageY + ringY - (pulseFade[index] >> 1) - (1 - i);
                g.drawArc(x, y, pulseFade[index] + ((1 - i) << 1), pulseFade[index] + ((1 - i) << 1), 0, 360);
            }
        }
    }

    /**
     * Adds an offset to each colour channel, clamped to 0..255; alpha is kept.
     *
     * @param color    color to change
     * @param intensity offset added to each channel
     * @return resulting color value
     */
    private static int blendColor(int color, int intensity) {
        int blue = (0xFF & color) + intensity;
        int green = ((0xFF00 & color) >> 8) + intensity;
        int red = ((0xFF0000 & color) >> 16) + intensity;
        int srcAlpha = (0xFF000000 & color) >> 24;
        if (blue > 255) {
            blue = 255;
        }
        if (blue < 0) {
            blue = 0;
        }
        if (green > 255) {
            green = 255;
        }
        if (green < 0) {
            green = 0;
        }
        if (red > 255) {
            red = 255;
        }
        if (red < 0) {
            red = 0;
        }
        return (0xFF & srcAlpha) << 24 | (0xFF & red) << 16 | (0xFF & green) << 8 | (0xFF & blue);
    }

    /**
     * Activates a new menu configuration.
     *
     * @param menuSet index of the menu item set
     * @param flags   footer flags; bit 4 keeps the current menu in the history
     */
    public final void setMenu(byte menuSet, byte flags) {
        if ((flags & 4) == 4) {
            pushState();
        } else {
            historyTop = -1;
        }
        selectedIndex = 0;
        firstVisible = 0;
        listSet = menuSet;
        currentItems = setItems[menuSet];
        footerFlags = flags;
        refreshLayout();
    }

    /**
     * Switches to the requested screen state.
     *
     * @param state new screen state
     */
    private static void setScreenState(byte state) {
        screenState = state;
    }

    /**
     * Sets the current gameplay state.
     *
     * @param state new game state
     */
    private void setGameState(byte state, long time) {
        gameState = state;
    }

    /**
     * Pops the previous menu configuration from history.
     */
    private void popState() {
        firstVisible = historyCursor[historyTop] >> 4;
        selectedIndex = historyCursor[historyTop] & 15;
        listSet = historySet[historyTop];
        currentItems = setItems[historySet[historyTop]];
        footerFlags = historyFlags[historyTop];
        refreshLayout();
        historyTop--;
    }

    private void refreshLayout() {
        headerHeight = listSet == 0 ? titleImage.getHeight() + 4 : 18 < font.lineHeight + 2 ? font.lineHeight + 2 : 18;
        listTop = headerHeight + arrowHeight;
        listHeight = 297 - listTop - 20 - arrowHeight;
        visibleRows = listHeight / (font.lineHeight + rowSpacing);
        if (visibleRows > currentItems.length) {
            visibleRows = currentItems.length;
        }
        int itemsHeight = (visibleRows * (font.lineHeight + rowSpacing)) - rowSpacing;
        listY = listTop + ((listHeight - itemsHeight) >> 1);
        clampScroll();
    }

    private void pushState() {
        historyTop++;
        historySet[historyTop] = listSet;
        historyFlags[historyTop] = footerFlags;
        // Scroll position in the high nibble, selection in the low nibble.
        historyCursor[historyTop] = (byte) (firstVisible << 4);
        historyCursor[historyTop] |= (byte) (selectedIndex & 0xF);
    }

    private void clampScroll() {
        lastVisible = firstVisible + visibleRows - 1;
        if (lastVisible > currentItems.length - 1) {
            lastVisible = currentItems.length - 1;
        }
    }

    private static void playMusic(int trackId, int delay) {
        if (Mid.soundOn && System.currentTimeMillis() - musicTimer > delay) {
            z.veldator.j2me.util.SoundPlayer.getInstance().stop();
            z.veldator.j2me.util.SoundPlayer.getInstance().play((byte) trackId);
            musicTimer = System.currentTimeMillis();
        }
    }

    public final void keyPressed(int keyId) {
        keypad.press(keyId);
    }

    public final void keyReleased(int keyId) {
        keypad.release(keyId);
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
        if (gameState == 2) {
            game.inputState = 0;
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    private void processMenuKeys() {
        while (keypad.hasEvents) {
            char keyId = keypad.nextKey();
            if (keypad.eventType == 1) {
                return;
            }
            checkCheat(keyId);
            switch (keyId) {
                case '\0':
                case '\u0002':
                case '5':
                    handleAction(currentItems[selectedIndex]);
                    break;
                case '\u0001':
                    if (screenState == 1 && historyTop >= 0) {
                        popState();
                    }
                    break;
                case '\u0005':
                case '2':
                    selectedIndex = selectedIndex - 1 >= 0 ? selectedIndex - 1 : 0;
                    if (selectedIndex <= firstVisible) {
                        firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                        clampScroll();
                    }
                    break;
                case '\u0006':
                case '8':
                    selectedIndex = selectedIndex + 1 < currentItems.length ? selectedIndex + 1 : currentItems.length - 1;
                    if (selectedIndex >= lastVisible && currentItems.length > lastVisible + 1) {
                        firstVisible = firstVisible + 1 < currentItems.length - visibleRows ? firstVisible + 1 : currentItems.length - visibleRows;
                        clampScroll();
                    }
                    break;
            }
        }
    }

    private void processSplashKeys() {
        while (keypad.hasEvents) {
            char keyCode = keypad.nextKey();
            if (keyCode == '\u0001') {
                return;
            }
            switch (keyCode) {
                case '\0':
                case '\u0002':
                case '5':
                    startGame();
                    break;
            }
        }
    }

    /**
     * Runs the menu entry with the given string id.
     */
    private void handleAction(int action) {
        if (listSet == 3) {
            loadLanguage(selectedIndex);
            if (historyTop < 0) {
                setMenu((byte) 4, (byte) 1);
                return;
            }
            popState();
            return;
        }
        switch (action) {
            case 9:
                showBonuses();
                return;
            case 10:
                play();
                return;
            case 11:
                openOptions();
                return;
            case 12:
                openExtras();
                return;
            case 13:
                showWebLink();
                return;
            case 14:
                openHelp();
                return;
            case 15:
                showAbout();
                return;
            case 16:
                confirmExit();
                return;
            case 17:
                confirmNewGame();
                return;
            case 18:
                continueGame();
                return;
            case 20:
                openSound();
                return;
            case 21:
                openLanguages();
                return;
            case 22:
                startMusic();
                return;
            case 23:
                stopMusic();
                return;
            case 24:
                return;
            case 25:
                return;
            case 26:
                showHowToPlay();
                return;
            case 27:
                showControls();
                return;
            case 32:
                resume();
                break;
            case 33:
                returnToTitle();
                return;
            case 66:
                return;
            case 76:
                return;
            default:
                break;
        }
    }

    private void startMusic() {
        Mid.soundOn = true;
        playMusic(screenState != 2 && listSet != 8 ? menuMusicId : gameMusicId, 0);
        if (historyTop >= 0) {
            popState();
        } else {
            setMenu((byte) 0, (byte) 1);
        }
    }

    private void stopMusic() {
        Mid.soundOn = false;
        z.veldator.j2me.util.SoundPlayer.getInstance().stop();
        if (historyTop >= 0) {
            popState();
        } else {
            setMenu((byte) 0, (byte) 1);
        }
    }

    private void openHelp() {
        setMenu((byte) 5, (byte) 5);
    }

    private void openOptions() {
        setMenu((byte) 2, (byte) 5);
    }

    private void showHowToPlay() {
        MessageScreen.show(0, 1, strings[28].toCharArray(), strings[26].toCharArray(), font, this, 4);
    }

    private void showBonuses() {
        MessageScreen.show(6, 1, strings[45].toCharArray(), strings[26].toCharArray(), font, this, 4);
    }

    private void showControls() {
        MessageScreen.show(0, 1, strings[29].toCharArray(), strings[26].toCharArray(), font, this, 4);
    }

    private void showAbout() {
        String versionText = replaceMarker(String.valueOf(strings[31]), "~", Mid.version);
        MessageScreen.show(0, 1, new StringBuffer().append(String.valueOf(strings[30])).append(versionText).toString().toCharArray(), strings[15].toCharArray(), font, this, 4);
    }

    private void openExtras() {
        setMenu((byte) 6, (byte) 5);
    }

    private void updateInput() {
        if (keypad == null) {
            return;
        }
        switch (screenState) {
            case 1:
                processMenuKeys();
                break;
            case 2:
                game.processInput();
                break;
            case 3:
                processSplashKeys();
                break;
        }
    }

    private void openSound() {
        setMenu(listSet == 7 ? (byte) 8 : (byte) 4, (byte) 5);
    }

    private void openLanguages() {
        setMenu((byte) 3, (byte) 5);
    }

    private void play() {
        BubbleGame.loadProgress();
        if (BubbleGame.levelNumber == -1) {
            restartLevel(true);
        } else {
            setMenu((byte) 1, (byte) 5);
        }
    }

    private void confirmNewGame() {
        if (BubbleGame.levelNumber != -1) {
            int result = MessageScreen.show(1, 1, strings[19].toCharArray(), strings[18].toCharArray(), font, this, 3);
            if (result == 1) {
                restartLevel(true);
            }
        } else {
            restartLevel(true);
        }
    }

    private void continueGame() {
        restartLevel(false);
    }

    /**
     * Handles showing the web link confirmation dialog.
     */
    private void showWebLink() {
        if (!Mid.webLinkEnabled) {
            MessageScreen.show(0, 1, replaceMarker(strings[39], "$MGINFOURL", Mid.infoUrl).toCharArray(), strings[13].toCharArray(), font, this, 4);
            setMenu((byte) 0, (byte) 1);
            return;
        }
        try {
            int result = MessageScreen.show(1, 1, strings[38].toCharArray(), strings[13].toCharArray(), font, this, 3);
            if (result == 1) {
                openUrl();
            } else {
                setMenu((byte) 0, (byte) 1);
            }
        } catch (Exception e) {
            setMenu((byte) 0, (byte) 1);
        }
    }

    private void confirmExit() {
        int choice = MessageScreen.show(1, 1, strings[40].toCharArray(), strings[16].toCharArray(), font, this, 3);
        if (choice == 1) {
            running = false;
        } else {
            setMenu((byte) 0, (byte) 1);
        }
    }

    private void returnToTitle() {
        BubbleGame.resumeGame();
        BubbleGame.paused = false;
        unloadGameAssets();
        loadMenuAssets();
        screenState = 1;
        historyTop = -1;
        setMenu((byte) 0, (byte) 1);
    }

    private static void resume() {
        BubbleGame.resumeGame();
    }

    /**
     * Opens the configured web page and closes the app.
     */
    private void openUrl() throws Exception {
        Mid.instance.platformRequest(Mid.linkUrl);
        running = false;
    }

    /**
     * Starts a level by restarting the game state.
     */
    private void restartLevel(boolean complete) {
        unloadMenuAssets();
        loadGameAssets();
        if (complete) {
            BubbleGame.resetScores();
            BubbleGame.resumeGame();
        } else {
            BubbleGame.levelNumber--;
        }
        setScreenState((byte) 2);
        setGameState((byte) 1, now);
        BubbleGame.levelPending = true;
        game = new BubbleGame();
    }

    private void checkCheat(char keyId) {
        if (cheatUnlocked || !Mid.cheatsEnabled) {
            return;
        }
        if (keyId == cheatSequence[cheatIndex]) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatUnlocked = true;
            } else {
                return;
            }
        }
        cheatIndex = 0;
    }

    public static boolean cheatUnlocked = false;
    public char[] cheatSequence = new char[]{'9', '7', '1', '0', '3'};
    public int cheatIndex = 0;

    /** True while the game loop is active. */
    public static boolean running = false;
    public static boolean rendered = false;

    /** Time when music was last started. */
    public static long musicTimer = 0L;

    /**
     * Total time measured by the main loop.
     */
    public static long totalElapsed = 0L;
    public static long lastFrameTime;
    public static int frameAccumulator;

    /**
     * Runs the main game loop: advances the logic in fixed 30 ms steps and
     * repaints whenever at least one step was run.
     */
    public final void runLoop() {
        keypad.clear();
        lastFrameTime = System.currentTimeMillis();
        frameAccumulator = 0;
        running = true;
        long elapsed = 0L;
        while (running) {
            rendered = false;
            elapsed = tickElapsed();
            frameAccumulator += elapsed;
            while (frameAccumulator >= 30) {
                if (!running) {
                    break;
                }
                rendered = true;
                tick();
                frameAccumulator -= 30;
            }
            if (rendered) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException iw) {
                iw.printStackTrace();
            }
        }
        keypad.clear();
    }

    /**
     * Returns the time since the previous call, at most 60 ms; a gap above two
     * seconds is treated like the application being hidden.
     */
    static long tickElapsed() {
        long current = System.currentTimeMillis();
        long delta = current - lastFrameTime;
        lastFrameTime = current;
        totalElapsed += delta;
        if (delta > 2000L && Mid.canvas != null) {
            Mid.canvas.hideNotify();
        }
        return delta < 60L ? delta : 60L;
    }

    /**
     * Rewrites palette entries in the PLTE chunk of a PNG and updates its CRC.
     */
    private static boolean patchFile(byte[] data, short[][] mapping) {
        int pos = 8, palSize, i, j;
        while (pos < data.length) {
            palSize = (data[pos] << 24) + (data[pos + 1] << 16) + (data[pos + 2] << 8) + (data[pos + 3] & 0xFF);
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
                i = pos + 8;
                for (j = 0; j < mapping.length; j++) {
                    int offset = i + mapping[j][0] * 3;
                    data[offset] = (byte) (mapping[j][1] & 0xFF);
                    data[offset + 1] = (byte) (mapping[j][2] & 0xFF);
                    data[offset + 2] = (byte) (mapping[j][3] & 0xFF);
                }
                long crc = crc32(data, pos + 4, palSize + 4);
                i = pos + 8 + palSize;
                data[i] = (byte) ((crc & 0xFF000000) >> 24);
                data[i + 1] = (byte) ((crc & 0x00FF0000) >> 16);
                data[i + 2] = (byte) ((crc & 0x0000FF00) >> 8);
                data[i + 3] = (byte) ((crc & 0x000000FF));
                return true;
            }
            pos += 8 + palSize + 4;
        }
        return false;
    }

    private static int[] crcTable = null;

    private static long crc32(byte[] buf, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            int polynomial = 0xEDB88320, j = 0;
            for (int i = 0; i < 256; i++) {
                int c = i;
                for (j = 8; --j >= 0;) {
                    if ((c & 1) != 0) {
                        c = polynomial ^ (c >>> 1);
                    } else {
                        c >>>= 1;
                    }
                }
                crcTable[i] = c;
            }
        }
        int crc = 0xFFFFFFFF;
        while (--len >= 0) {
            crc = crcTable[(crc ^ buf[off++]) & 0xFF] ^ (crc >>> 8);
        }
        return ((~crc) & 0xFFFFFFFFL);
    }

    /**
     * Returns a String array with the delimited String split into its
     * substrings. Two consecutive tokens provide a null String, as does a
     * leading or trailing token.
     *
     * @param input string to split
     * @param delim delimiter character
     * @return array of string tokens
     */
    public static String[] splitString(String input, char delim) {
        Vector tokens = new Vector();
        int start = 0;
        int end = input.indexOf(delim);
        while (end >= 0) {
            String result;
            result = input.substring(start, end);
            if (result.equals("")) {
                result = null;
            }
            tokens.addElement(result);
            start = end + 1;
            end = input.indexOf(delim, start);
        }
        String result;
        result = input.substring(start, input.length());
        if (result.equals("")) {
            result = null;
        }
        tokens.addElement(result);
        String[] parts = new String[tokens.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = (String) tokens.elementAt(i);
        }
        return parts;
    }
}
