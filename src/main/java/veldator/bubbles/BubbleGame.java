package veldator.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import veldator.j2me.graphics.BitmapFont;

final class BubbleGame {

	static int levelNumber, lives, levelLength;
	Vector bubbles = new Vector();
	static long shakeUntil, tornadoUntil, readyStart;
	static int[] trackPoints;
	static boolean levelPending, bonusFlag, cinematic, replayMusic;
	static int letterboxTop, letterboxBottom;
	static Bubble bubbleHead, lastBubble;
	long lastSpawnTime, trackBonusUntil;
	long coinExpiry[];

	static long scoreGoal;
	static boolean paused;

	static int backgroundIndex;

	static int timeLimit;

	static long startTime;

	static int levelType;

	int inputState, scrollStep;

	int scrollX, scrollVelocity, scrollDelta;

	int maxBubbles, colorMask, currentColor, nextColor, cursorX, cursorY;

	int cursorVelX, cursorVelY, cursorFriction, pathLength;

	int introCount, scoreTarget, spawnLimit, trackBonus;

	int messageX, messageY, messageTimer, bonusX, bonusY, bonusTimer, chainLevel;

	static int targetColor, targetCount, matchedCount;

	int furthestPos, hitColor, coinCount;

	int coinPositions[], markerPositions[] = new int[5];

	int messageWidth;

	public static int score;

	int popupX[] = new int[5], popupY[] = new int[5], popupTimers[] = new int[5];

	StringBuffer[] popupTexts = new StringBuffer[5];

	StringBuffer bonusText = new StringBuffer();

	String messageText;

	// Particle slots: [slot][particle][x, y, dx, dy, life]
	int[][][] particleSystems = new int[3][100][5];

	// Effect kind per particle slot, -1 when the slot is free
	int[] particleTypes = new int[3];

	public static long pauseTime;

	static {
		bonusFlag = false;
		cinematic = false;
		replayMusic = false;
		letterboxTop = 0;
		letterboxBottom = 297;
		lastBubble = null;
	}

	BubbleGame() {
		initialize();
	}

	private void initialize() {

		resetLevel();

		BubbleCanvas.resetEffects();

		BubbleCanvas.requestedState = 1;

		Bubble.liveCount = 0; Bubble.spawnCount = 0;

		for (int i = 0; i < 5; i++) popupTexts[i] = new StringBuffer();

	}

	//Lerp
	static final int interpolate(int start, int end, long startTime, long endTime, long coordinate)
		{
		if (coordinate >= endTime) return end;
		return (int) shiftSigned((start << 10) + (end - start) * (((coordinate - startTime) << 10) / (endTime - startTime)), 10);
		}

	// Square Root
	static final int sqrt(long origin) {
		long op = origin;
		long res = 0;
		long one = 1 << 15;
		long shift = 15;

		do {
			long step = ((res << 1) + one) << (int) shift--;
			if (op >= step) {
				res += one;
				op -= step;
			}
		} while ((one >>= 1) > 0);

		return (int) res;
	}

	private static int wrapValue(int frames, int headCount) {

		if (frames < 0) return -((-frames) & (headCount - 1));

		return frames & (headCount - 1);

		}

	static final long shiftSigned(long source, int bits) {
		if (source < 0) {
		return -((-source) >> bits);
		}
		return source >> bits;
		}

	private static long distanceSquared(int startX, int startY, int endX, int endY) {
		return ((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY));
			}

	final static void resetScores() {
		levelNumber = -1;
		lives = 3;
		score = 0;
	}

	public static void loadProgress() {
	       try {
	    	   DataInputStream is;
	    	   if ((is = Mid.loadRecord("gd")) != null) {
	    	    levelNumber = is.readInt();
	    	    lives = is.readInt();
	    	    score = is.readInt();
	    	   } else {
	    	   levelNumber = -1;
	   		   lives = 3;
	   		   score = 0;
	   		saveProgress();
	    	   }
	       } catch (Exception e) {
	 	   levelNumber = -1;
		   lives = 3;
		   score = 0;
		   saveProgress();
	       }
	}

	final static void saveProgress() {
		try {
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(baos);
	    	dos.writeInt(levelNumber);
	        dos.writeInt(lives);
	        dos.writeInt(score);
	        Mid.saveRecord("gd", baos);
	        dos.close();
	        baos.close();
	      } catch (Exception e) {
	         e.printStackTrace();
	      }

	}

	private void loadLevel(int level) {

		BubbleCanvas.loading = true;
		BubbleCanvas.progressMax = 5;
		BubbleCanvas.progress = 0;
		Mid.instance.refresh();

		BubbleCanvas.levelGoal = null;
		introCount = 20; scoreTarget = 0; spawnLimit = -1;
		try {
		ByteArrayInputStream bais = new ByteArrayInputStream(BubbleCanvas.loadBytes("level" + level + ".dat"));
		DataInputStream is = new DataInputStream(bais);

		// Read Level Information
		backgroundIndex = is.readByte(); levelType = is.readByte();
		BubbleCanvas.levelTitle = (BubbleCanvas.strings[41]) + " " + (level + 1);
		Mid.instance.refresh();

		switch (levelType) {

		case 0:
		//	Color and count
		targetColor = is.readByte(); targetCount = is.readInt();
		BubbleCanvas.levelGoal = BubbleCanvas.formatString(51, targetCount, BubbleCanvas.strings[60 + targetColor]);
		BubbleCanvas.panelFrame = 9;
		break;
		case 1:
		// Time

		int qTime = is.readInt();
		timeLimit = qTime << 10;

		BubbleCanvas.levelGoal = BubbleCanvas.formatString(49, qTime, null);
		BubbleCanvas.panelFrame = 11;
		break;
		case 2:
		// Fire

		if (introCount > (spawnLimit = is.readInt())) introCount = spawnLimit;
		BubbleCanvas.levelGoal = BubbleCanvas.strings[50];
		BubbleCanvas.panelFrame = 10;
		break;
		case 3:
		// Score
		BubbleCanvas.levelGoal = BubbleCanvas.formatString(52, scoreTarget = is.readInt(), null);
		BubbleCanvas.panelFrame = 9;
		break;

		}
			// Track
			pathLength = is.readShort();
			trackPoints = new int[pathLength << 1];
			for (int i = 0; i < trackPoints.length; i += 2) {
				trackPoints[i] = (is.readShort()) * 240 / 176;
				trackPoints[i + 1] = ((is.readShort()) - 24) * 273 / 184 + 24;
			}

			Mid.instance.refresh();

			coinCount = is.readShort(); coinPositions = new int[coinCount << 1]; coinExpiry = new long[coinCount];

			int i2 = 0, i3 = 0;

			while (i2 < coinCount)
			{
			coinPositions[i3] = (is.readShort()) * 240 / 176;
			coinPositions[1 + i3] = (is.readShort()) * 297 / 208;
			i2++; i3 += 2;}

			is.close(); bais.close();
			} catch (IOException e) {e.printStackTrace();}

		levelLength = (pathLength - 1) * 14;
		maxBubbles = ((levelLength / (19)) + 2);
		scrollStep = (10 + (level >> 3)) * 30;
		BubbleCanvas.progress = BubbleCanvas.progressMax;

		Mid.instance.refresh();
		BubbleCanvas.loading = false;

		}

	private void resetLevel() {

		for (int x = 0; x < bubbles.size(); x++) ((Bubble) bubbles.elementAt(x)).recycle();

		if (levelPending) {
			BubbleCanvas.levelGoal = ""; BubbleCanvas.levelTitle = ""; levelNumber++;

			saveProgress();

			loadLevel(levelNumber);

			levelPending = false;

			if (bubbles.capacity() < maxBubbles) {
				int missing = maxBubbles - bubbles.size();
				for (int i = 0; i < missing; i++) {
				bubbles.insertElementAt(new Bubble(6, 0, 0, cursorX, cursorY, -1), 0);}
			}
		 }

		for (int i = 0; i < coinCount; i++) coinExpiry[i] = 0;

		scoreGoal = score + scoreTarget;

		matchedCount = 0;

		scrollX = -(scrollStep << 5);
		scrollVelocity = 0;
		 Bubble.spawnCount = 0; Bubble.liveCount = 0;
		cursorFriction = 900;

		computeTargets();

		bubbleHead = null;

		trackBonus = -1;
		chainLevel = 1;
		messageY = 0;
		messageTimer = 0;
		bonusY = 0;
		bonusTimer = 0;

		for (int i = 0; i < popupY.length; i++) {popupY[i] = 0; popupTimers[i] = 0;}

		messageWidth = 0;

		//Reset Grid Memory
		for (int g = 0; g < 3; g++) particleTypes[g] = -1;

		BubbleCanvas.backgroundImage = null;

		BubbleCanvas.backgroundName = (new StringBuffer("")).append(backgroundIndex + 1).append(".png");

		BubbleCanvas.backgroundImage = BubbleCanvas.loadImage(BubbleCanvas.backgroundName.toString());

		BubbleCanvas.resetEffects();

		BubbleCanvas.gameState = 6;

		BubbleCanvas.requestedState = 6;

		readyStart = BubbleCanvas.now;

		letterboxTop = 0;
		letterboxBottom = 297;

	}

	private void spawnCoin() {
		if (coinCount <= 0) return;
		int enemyIndex;

		if ((BubbleCanvas.random.nextInt() % 1000 >= 999) && (coinExpiry[enemyIndex = Math.abs((BubbleCanvas.random.nextInt() % coinCount))] < (BubbleCanvas.now))) coinExpiry[enemyIndex] = BubbleCanvas.now + 30000;

	}

	private void spawnEffect(int x, int y, int kind) {

		int life;

	for (int i = 0; i < particleSystems.length; i++) if (particleTypes[i] == -1) {

		int[][] particles = particleSystems[i];

		switch (kind) {
		case 0:
			life = 1000;
			break;
		default:
			life = 500;
		}

		for (int j = 0; j < particles.length; j++) {

		particles[j][0] = x << 10; particles[j][1] = y << 10;
		particles[j][2] = (int) shiftSigned((BubbleCanvas.random.nextInt() % 1024) * 1000 * 30, 10);
		particles[j][3] = (int) shiftSigned((BubbleCanvas.random.nextInt() % 1024) * 1000 * 30, 10);
		particles[j][4] = life;
		}

		particleTypes[i] = kind; break;

		}

	}

	private void updateParticles() {

		for (int i = 0; i < particleSystems.length; i++) {

		int kind;
		if ((kind = particleTypes[i]) == -1) continue; // not in use

		int[][] particles = particleSystems[i];
		boolean done = true;

		for (int j = 0; j < particles.length; j++) if (particles[j][4] > 0) {
			particles[j][4] -= 30; if (particles[j][4] <= 0) continue; else done = false;

		switch (kind) {
		case 0:

		break;
		default:
		particles[j][0] += particles[j][2]; particles[j][1] += particles[j][3];
		}
		}
		if (done) particleTypes[i] = -1;
			}
		}

	private void computeTargets() {

		cursorY = 10;
		cursorX = 119;

		computeColorMask();

		currentColor = (isColorAllowed(nextColor)) ? nextColor : pickColor();

		nextColor = pickColor();

	}

	private static boolean checkBounds(Bubble bubble, int pathPos) {
		if (pathPos < 0) { bubble.recycle(); return false;}

		if (pathPos >= levelLength) {

				if (!BubbleCanvas.invincible) {
					BubbleCanvas.requestedState = 4;
					BubbleCanvas.keypad.clear();
					BubbleCanvas.setCharacterAnim(5);
					} else bubble.recycle();
				return false;
		}
		return true;
	}

	private static void linkBubbles(Bubble bubble, Bubble neighbor) {

		if (bubble.state == 5 || bubble.nextState == 5 || bubble.state == 6 || bubble.nextState == 6) return;

		if (neighbor == null
				|| (neighbor.color != bubble.color && neighbor.color != -1 && bubble.color != -1)
				|| (neighbor.prev != null && (neighbor.prev.state == 5 || neighbor.prev.nextState == 5))) {

		bubble.nextState = 2; return;
		}

		// Match neighbor state
		bubble.nextState = 3;

		// Cascade joined state to all neighbors
		int prevHeadFrames = bubble.pathPos;

		while ((bubble = bubble.next) != null && !(bubble.state == 5 || bubble.nextState == 5) && (Math.abs(bubble.pathPos - prevHeadFrames) <= 28)) {
			bubble.nextState = 4;
			prevHeadFrames = bubble.pathPos;
		}
}

	private int burstBubble(Bubble b, boolean applyBonus) {

		int bonus = -1;

		b.nextState = 5;

		if (!applyBonus) {
		} else if (b.bonus != -1) {

				switch (bonus = b.bonus) {
				case 0:
					// Clock: stop the track for a while
					trackBonus = bonus;
					trackBonusUntil = BubbleCanvas.now + 10000;
					messageText = BubbleCanvas.strings[54];
					messageX = computeTextX(messageText, b.x, true);
					messageY = b.y;
				break;
				case 1:
					// Heart: extra life
				 	messageText = BubbleCanvas.strings[55];
				 	messageX = computeTextX(messageText, b.x, true);
				 	messageY = b.y;
			 		if (lives < 9) lives++;
					break;

				case 2:
					// Track runs backwards for a while
					trackBonus = bonus;

					trackBonusUntil = BubbleCanvas.now + 10000;

				 	messageText = BubbleCanvas.strings[56];

				 	messageX = computeTextX(messageText, b.x, true);

				 	messageY = b.y;

				break;
				case 3:

					currentColor = -1;

				break;
				case 4:
					if (chainLevel < 2) chainLevel = 2;
				break;
				case 5:
					if (chainLevel < 3) chainLevel = 3;
				break;
				case 6:
					if (chainLevel < 4) chainLevel = 4;
				break;
				case 7:

				 	messageText = BubbleCanvas.strings[57];

				 	messageX = computeTextX(messageText, b.x, true);

				 	messageY = b.y;

					currentColor = -2;

				break;
				case 8:

				 	messageText = BubbleCanvas.strings[58];

				 	messageX = computeTextX(messageText, b.x, true);

				 	messageY = b.y;

					currentColor = -3;

				break;

				}
		}

		if (b.color == targetColor) matchedCount++;
		return bonus;
	}

	private int computeTextX(String text, int centerX, boolean wrapped) {

		/****Calculate Width****/
		if (wrapped)
		{
		short[][] lines = BubbleCanvas.font.wrapLines(text.toCharArray(), 240);
		short width = lines[0][BitmapFont.widthIndex];

		for (int i = 1; i < lines.length; i++) // for each line
			{
			short lineWidth = lines[i][BitmapFont.widthIndex];
			if (lineWidth > width)
				width = lineWidth;
			}

		messageWidth = width;

		int marginX = (centerX - (width >> 1));

		if (marginX < 0) {
			return 0;
		} else if (width > 239 - marginX) {
				return 239 - width;
				}
		return marginX;
			}
		else {

		short width = BubbleCanvas.font.wrapLines(text.toCharArray(), Integer.MAX_VALUE)[0][BitmapFont.widthIndex];
		int half = width >> 1;

			if (centerX - half < 0) {
				return half;
			} else if (half > 239 - centerX) {
					return 239 - half;
					}
			return (centerX);

			}

	}

	private int findFreePopup() {
		int result = 0, value = popupY[result];

		for (int i = 1; i < 5; i++) {

			// Stop at the first free lane
			if (value <= 0) break;

			if (popupY[i] < value) {value = popupY[result = i];}
			}
		return result;
	}

	private static int shiftValue(int i) {
		return i < 3 ? 1 : 1 << (i - 2);
	}

	private static void addScore(int points) {
		score += points;
		if (score > 999999) score = 999999;
	}

	private void processChain(Bubble b, boolean chained) {
			// Start with the current bubble then continue in both directions to find neighbors
			Bubble firstBackward = b, firstForward = b;

			int totalScore = 0, caseOffset = 0, target = b.color;

			chainLevel = chained ? chainLevel + 1 : 1;
			bonusFlag = chained;

			// Start with the first neighbor backward
			while ((firstBackward = firstBackward.next) != null && (firstBackward.color == target || firstBackward.color == -1)) {
				burstBubble(firstBackward, true);
				totalScore += shiftValue(caseOffset++);
			}

			// Then continue forward
			while ((firstForward = firstForward.prev) != null && (firstForward.color == target || firstForward.color == -1)) {
				burstBubble(firstForward, true);
				totalScore += shiftValue(caseOffset++);
			}

			// Finally center bubble
			burstBubble(b, true);
			totalScore += shiftValue(caseOffset);

			totalScore *= chainLevel;

			addScore(totalScore);

			int index = findFreePopup();
			StringBuffer sb = popupTexts[index];

			sb.delete(0, sb.length()); sb.append(totalScore);
			popupX[index] = computeTextX(sb.toString(), b.x, false);
			popupY[index] = b.y;

			if (chainLevel > 1) {

				bonusText.delete(0, bonusText.length());

				bonusText.append("x").append(chainLevel);
				bonusX = popupX[index];	bonusY = popupY[index];
				spawnEffect(bonusX, bonusY, 1);
				}

				if (bonusFlag) {
				BubbleCanvas.setCharacterAnim(6);
				bonusFlag = false;
				}

		}

	private void handleBubbleType(Bubble b, boolean chained) {

		switch (b.color) {
		case -3:
			// Removes every bubble of the aimed color
			Bubble firstBackward = bubbleHead;

			while (firstBackward != null) {

				if ((firstBackward == b || firstBackward.color == hitColor)
						&& (firstBackward.state != 5 && firstBackward.nextState != 5)) {
					this.burstBubble(firstBackward, false);
				}
				firstBackward = firstBackward.next;

			}

			shakeUntil = BubbleCanvas.now + 1000; tornadoUntil = BubbleCanvas.now + 750; BubbleCanvas.initTornado();

			break;
		case -2:
			// Removes every bubble around the hit point
			firstBackward = bubbleHead;

			while (firstBackward != null) {
				if ((distanceSquared(b.x, b.y, firstBackward.x, firstBackward.y) < 1600) && (firstBackward.state != 5 && firstBackward.nextState != 5)) {
					burstBubble(firstBackward, false);
				}

				firstBackward = firstBackward.next;
			}

			shakeUntil = BubbleCanvas.now + 1000;
			spawnEffect(b.x, b.y, 0);

			// Display exploded state through Font
			bonusText.delete(0, bonusText.length()); bonusText.append(BubbleCanvas.strings[59]); bonusX = computeTextX(bonusText.toString(), b.x, false); bonusY = b.y;
		break;

		case -1:
			// Wildcard takes the color of a neighbor that completes a chain
			Bubble prevBubble;

			if ((prevBubble = b.next) != null) {
				b.color = prevBubble.color;
				if (checkCluster(b, chained)) break;
			}

			Bubble nextBubble;
			if ((nextBubble = b.prev) != null) {
				b.color = nextBubble.color;
				if (checkCluster(b, chained)) break;
			}
			b.color = -1;
		break;
		default:

			checkCluster(b, chained);
			}

	}

	private boolean checkCluster(Bubble bubble, boolean chained) {

		int neighborCount = 1, neighbourColour = bubble.color, headProximity = bubble.pathPos;

		Bubble neighbourBubble = bubble;

		while (((neighbourBubble = neighbourBubble.next) != null)
				&& ((neighbourBubble.color == neighbourColour
						|| neighbourBubble.color == -1))
						&& (neighbourBubble.pathPos - headProximity <= 28)
						&& (neighborCount < 3)) {
			neighborCount++;
			headProximity = neighbourBubble.pathPos;
		}

		headProximity = bubble.pathPos; neighbourBubble = bubble;

		while (((neighbourBubble = neighbourBubble.prev) != null)
				&& (neighbourBubble.color == neighbourColour
						|| neighbourBubble.color == -1)
						&& (headProximity - neighbourBubble.pathPos <= 28)
									&& (neighborCount < 3)) {
			neighborCount++;
			headProximity = neighbourBubble.pathPos;
		}

		if (neighborCount >= 3)	{

			processChain(bubble, chained);

			return true;
		}
		return false;
	}

	private int findFreeBubble() {
		for (int q = 0; q < bubbles.size(); q++) if (((Bubble) bubbles.elementAt(q)).state == 6) return q;
		return -1;
	}

	private void spawnBubble(int color, int pathPos) {
		int bubbleIndex;
		Bubble newBubble;
		if (Bubble.liveCount < maxBubbles) {
			if ((bubbleIndex = findFreeBubble()) == -1) {
				newBubble = new Bubble(1, color, pathPos, cursorX, cursorY, -1);
				bubbles.insertElementAt(newBubble, 0);
			} else {newBubble = (Bubble) bubbles.elementAt(bubbleIndex);
				newBubble.reset(1, color, pathPos, cursorX, cursorY, -1);
			}

			// Insert new bubble in correct insertion
			Bubble previousBubble;
			if ((previousBubble = bubbleHead) == null) {
				bubbleHead = newBubble;
			} else if (previousBubble.pathPos >= pathPos) {
				newBubble.next = previousBubble;
				previousBubble.prev = newBubble;

				bubbleHead = newBubble;
			} else {
				while (previousBubble.next != null
						&& previousBubble.next.pathPos < pathPos) {
					previousBubble = previousBubble.next;
				}

				newBubble.next = previousBubble.next;
				if (previousBubble.next != null) previousBubble.next.prev = newBubble;

				newBubble.prev = previousBubble;

				previousBubble.next = newBubble;
			}
		}
	}

	private void spawnRandomBubble() {

		int colorA = -1;

		if (bubbleHead != null && BubbleCanvas.random.nextInt() % (levelNumber + 3) == 0) colorA = bubbleHead.color;
		else	{

		colorA = BubbleCanvas.paletteCount - 1;
		if (levelNumber <= 2) colorA -= 2;
		else if (levelNumber <= 5) colorA -= 1;

		colorA = Math.abs(BubbleCanvas.random.nextInt() % colorA);

		}

		spawnBubbleOfType(colorA);
	}

	private void spawnBubbleOfType(int colorA) {
		if (Bubble.liveCount < maxBubbles - 1 && (spawnLimit == -1 || Bubble.spawnCount < spawnLimit)) {

			int x = -1;

			// Rarely carries a bonus
			if ((Math.abs(BubbleCanvas.random.nextInt() % 100)) <= 5) {

			int roll = Math.abs(BubbleCanvas.random.nextInt() % 100);
			x = roll < 17 ? 2
					: roll < 34 ? 0
					: roll < 40 ? 1 : roll < 53 ? 4 : roll < 60 ? 5 : roll < 65 ? 6 : roll < 80 ? 3 : roll < 82 ? 7 : 8;

			}

			Bubble bubble;
			int bubbleIndex;
			if ((bubbleIndex = findFreeBubble()) == -1) {
				bubble = new Bubble(0, colorA, 0, 0, 0, x);
				bubbles.insertElementAt(bubble, 0);
			} else {bubble = (Bubble) bubbles.elementAt(bubbleIndex);
				bubble.reset(0, colorA, 0, 0, 0, x);
			}
			if (bubbleHead != null) {
				bubbleHead.prev = bubble;
				bubble.next = bubbleHead;
			}
			bubbleHead = bubble;

			lastSpawnTime = BubbleCanvas.now;
		}
	}

	static void pauseGame() {

		if (BubbleCanvas.screenState == 2 && !(paused)) {

		pauseTime = BubbleCanvas.now;

		if (BubbleCanvas.screenState != 1) {BubbleCanvas.screenState = 1; Mid.instance.showMenu((byte) 7, (byte) 1);}

			paused = true;
		}

	}
	final static void resumeGame() {

		if (paused) {
			paused = false;
			BubbleCanvas.now = pauseTime;

			BubbleCanvas.screenState = 2;

			BubbleCanvas.gameState = 2;

			BubbleCanvas.requestedState = 2;
		}

	}

	final void processInput() {

		// Only handles the first 3 keys
		int k = 0; while (BubbleCanvas.keypad.hasEvents) {	if (++k > 3) { BubbleCanvas.keypad.clear(); break; }

		char kd = BubbleCanvas.keypad.nextKey();

		switch (BubbleCanvas.keypad.eventType) {
		case 0:
		{

			if (BubbleCanvas.gameState == 3) {
				if (kd != '\u0002' && kd != '5') continue;

				while (bubbleHead != null) bubbleHead.recycle();

				// Points for the rest of the track
				int curve = markerPositions[(markerPositions.length - 1)];

				while (curve < levelLength) {
					if (curve >= furthestPos + 38) {
						furthestPos = curve; addScore(10);
						}
					curve = curve + 1;

					}

				int nextScreen;
				if (levelNumber >= 39) nextScreen = 5;
				else if (levelNumber != 9 && levelNumber != 19 && levelNumber != 29) { levelPending = true; nextScreen = 1; }
				else { levelPending = true; nextScreen = 7; }

				BubbleCanvas.requestedState = (byte) nextScreen;
				continue;
			}
			if (BubbleCanvas.gameState == 4) {
				if (kd != '\u0002' && kd != '5') continue;

				while (bubbleHead != null) bubbleHead.recycle();
				continue;
			}
			if (BubbleCanvas.gameState == 6) {
				if ((kd != '\u0002' && kd != '5') || !cinematic) continue;

				BubbleCanvas.requestedState = 1; BubbleCanvas.gameState = 1; cinematic = false; replayMusic = true;
				continue;
			}
			if (BubbleCanvas.gameState == 5) {
				if (kd != '\u0002' && kd != '5') continue;

				BubbleCanvas.unloadCharWin(); Mid.instance.restart(); levelNumber = -1; levelPending = true; resetLevel();
				continue;
			}
			if (BubbleCanvas.gameState == 7) {
				if (kd != '\u0002' && kd != '5') continue;

				BubbleCanvas.unloadWinSprite();
				Mid.instance.restart();
				levelPending = true; resetLevel();
				continue;
			}

			// Held keys: 1 up, 2 right, 4 down, 8 left, 0x10 fire
			switch (kd) {

			case '\u0001':
				inputState &= ~1;
				inputState &= ~2;
				inputState &= ~4;
				inputState &= ~8;
				inputState &= ~0x10;
				inputState &= ~0x20;
				inputState &= ~0x400;
				inputState &= ~0x800;

				pauseGame();
				continue;

			case '\u0002':
			case '5':
				inputState |= 0x10;
				inputState &= ~4;
				inputState &= ~8;
				inputState &= ~2;
				inputState &= ~1;
				continue;

			case '\u0003':
			case '4':
				inputState |= 8;
				inputState &= ~2;
				inputState &= ~4;
				continue;

			case '\u0004':
			case '6':
				inputState |= 2;
				inputState &= ~8;
				inputState &= ~4;
				continue;

			case '\u0005':
			case '2':
				inputState |= 1;
				inputState &= ~4;
				continue;

			case '\u0006':
			case '8':
				inputState |= 4;
				inputState &= ~1;
				continue;

			case '#':
				inputState |= 0x400;
				if (BubbleCanvas.cheatUnlocked) {currentColor = pickColor(); nextColor = pickColor();}
				continue;

			case '*':
				inputState |= 0x800;
				if (BubbleCanvas.cheatUnlocked) BubbleCanvas.invincible = true;
				continue;

			case '0':
				inputState |= 0x20;
				continue;

			case '1':
				inputState |= 1;
				inputState |= 8;
				inputState &= ~4;
				inputState &= ~2;
				if (BubbleCanvas.cheatUnlocked) scrollStep--;
				continue;

			case '3':
				inputState |= 1;
				inputState |= 2;
				inputState &= ~4;
				inputState &= ~8;
				if (BubbleCanvas.cheatUnlocked) scrollStep++;
				continue;

			case '7':
				inputState |= 4;
				inputState |= 8;
				inputState &= ~1;
				inputState &= ~2;
				if (BubbleCanvas.cheatUnlocked) BubbleCanvas.requestedState = 3;
				continue;

			case '9':
				inputState |= 4;
				inputState |= 2;
				inputState &= ~1;
				inputState &= ~8;
				if (BubbleCanvas.cheatUnlocked)
					{
					BubbleCanvas.requestedState = 4;
					BubbleCanvas.setCharacterAnim(5);
					}
				continue;

			default:
				continue;
			}
		}

		case 1:
		{
		switch (kd) {
		case '\u0002':
		case '5':
			inputState &= ~0x10;
			break;
		case '\u0003':
		case '4':
			inputState &= ~8;
			break;
		case '\u0004':
		case '6':
			inputState &= ~2;
			break;
		case '\u0005':
		case '2':
			inputState &= ~1;
			break;
		case '\u0006':
		case '8':
			inputState &= ~4;
			break;
		case '#':
			inputState &= ~0x400;
			break;
		case '*':
			inputState &= ~0x800;
			break;
		case '0':
			inputState &= ~0x20;
			break;
		case '1':
			inputState &= ~1;
			inputState &= ~8;
			break;
		case '3':
			inputState &= ~1;
			inputState &= ~2;
			break;
		case '7':
			inputState &= ~4;
			inputState &= ~8;
			break;
		case '9':
			inputState &= ~4;
			inputState &= ~2;
			break;
		default:
			continue;
		}
		continue;
		}

		default:
			continue;
		}
		}

		// Init key action pointer
		int move = 1;

			while (move <= 0x800) {

				if ((inputState & move) != 0) switch (move) {

				case 2:
					cursorVelX = 6000;
				break;

				case 4:
					cursorVelY = 9000;
				break;

				case 8:
					cursorVelX = (-6000);
				break;
				}
				move = move << 1;
			}

}

	private void computeColorMask() {
		colorMask = 0;
		for (Bubble b = bubbleHead; b != null && colorMask != 63; b = b.next) colorMask |= (1 << b.color);
	}

	private boolean isColorAllowed(int colorA) {

		if (colorA != -3 && colorA != -2 && colorA != -1 && ((1 << colorA) & colorMask) == 0) {
			return false;
		}

		return true;
	}

	private int pickColor() {
		int maxColorBounds = BubbleCanvas.paletteCount - 1;

		if (levelNumber <= 2) maxColorBounds -= 2;
		else if (levelNumber <= 5) maxColorBounds -= 1;

		int tries = 0;
		int color;
		do {
			color = Math.abs(BubbleCanvas.random.nextInt() % maxColorBounds);
			tries++;
		} while (!isColorAllowed(color) && tries < 10);
		return color;
	}

	private void checkHit() {

		// Find the nearest bubble that the shot touches
		long dist = Long.MAX_VALUE;
		Bubble h = null;

		for (Bubble b = bubbleHead; b != null; b = b.next) {
			if (b.state != 5 && b.nextState != 5) {
				long current = distanceSquared(cursorX, cursorY, b.x, b.y);
				if (current < 361 && dist > current) { h = b; dist = current; }
			}
		}

		if (h != null) {
			hitColor = h.color;

			// Insert in front of or behind the hit bubble, whichever is nearer
			int r0 = h.pathPos + 9;
			int r1 = h.pathPos - 9;

			if (r0 < levelLength) {

				if (r1 > 0) {

					int q = (r0 % 14 << 10) / 14;
					int index = ((r0 / 14) << 1);

					int xr0 = interpolate(trackPoints[index], trackPoints[2 + index], 0, 1024, q);
					int yr0 = interpolate(trackPoints[1 + index], trackPoints[1 + index + 2], 0, 1024, q);
					q = (r1 % 14 << 10) / 14;
					index = ((r1 / 14) << 1);

					int xr1 = interpolate(trackPoints[index], trackPoints[2 + index], 0, 1024, q);
					int yr1 = interpolate(trackPoints[1 + index], trackPoints[1 + index + 2], 0, 1024, q);

					// Simple distance
					if (distanceSquared(cursorX, cursorY, xr0, yr0) > distanceSquared(cursorX, cursorY, xr1, yr1)) {
						r0 = r1;
					}
				}
			} else {
				r0 = r1;
			}

			spawnBubble(currentColor, r0); computeTargets();
		}

	for (int i = 0; i < coinCount; i++) {

	if (coinExpiry[i] >= BubbleCanvas.now && (distanceSquared(cursorX, cursorY, coinPositions[(i << 1)], coinPositions[1 + (i << 1)])) < 484) {	coinExpiry[i] = 0; addScore(25);
	int index = findFreePopup();
		StringBuffer sb = popupTexts[index];
		sb.delete(0, sb.length()); sb.append(25); popupX[index] = computeTextX(sb.toString(), coinPositions[i << 1], false); popupY[index] = coinPositions[1 + (i << 1)];
		spawnEffect(coinPositions[i << 1], coinPositions[1 + (i << 1)], 1);
	}
	}

	}

	private void moveCursor() {

		int xInc = (int) shiftSigned(cursorVelX, 10);
		int yInc = (int) shiftSigned(cursorVelY, 10);
		cursorVelY += cursorFriction;

		if (xInc != 0) {
			// Wrap value
			cursorVelX = cursorVelX % 1024;

			cursorX += xInc;

			if (cursorX < 9) {cursorX = 9; cursorVelX = 0;}
			else if (cursorX >= 230)
			{cursorX = 230;
			cursorVelX = 0;	}
		}

		if (yInc != 0) {

			// Overflow / Underflow
			cursorVelY = wrapValue(cursorVelY, 1024);

			cursorY += yInc;

			if (cursorY >= 296) computeTargets();
		}

		checkHit();

}

	private int moveBubble(Bubble b, int prevHeadFrames) {
		int pastX = b.x;
		int pastY = b.y;

		int targetFrames = prevHeadFrames + 19;
		Bubble neighbor = b.prev;

		if (checkBounds(b, targetFrames)) {

			int index = ((targetFrames / 14) << 1), q = (targetFrames % 14 << 10) / 14;
			int targetX = interpolate(trackPoints[index], trackPoints[(index) + 2], 0, 1024, q);
			int targetY = interpolate(trackPoints[(index) + 1], trackPoints[(index) + 3], 0, 1024, q);

			int shiftX = targetX - pastX, shiftY = targetY - pastY;

			b.pathPos = targetFrames;

			// Velocity clamp
			if (b.settleTime > lastSpawnTime && (Math.abs(shiftX) > 19 / 2
					|| Math.abs(shiftY) > 19 / 2)) {

				if (shiftX > 3) {
					shiftX = 3;
				} else if (shiftX < -3) {
					shiftX = -3;
				}
				if (shiftY > 3) {
					shiftY = 3;
				} else if (shiftY < -3) {
					shiftY = -3;
				}
				b.x += shiftX;
				b.y += shiftY;

				// Snap to up neighbor while continuously resnap to
				// screen-line.
				if (neighbor != null && Math.abs(targetFrames - neighbor.pathPos) <= 28) {
					neighbor.refresh();
					shiftX = b.x - neighbor.x;
					shiftY = b.y - neighbor.y;

					long currentDistance = distanceSquared(b.x, b.y, neighbor.x, neighbor.y);
					int moveX = 0, moveY = 0;

					// If closer than one bubble
					if (currentDistance < 19 * 19) {
						int radius = 0;
						if ((radius = sqrt(shiftX * shiftX + shiftY * shiftY)) == 0) {
							radius = 1; //	Prevent exceptions
						}

						moveX = neighbor.x + 19 * shiftX / radius;
						moveY = neighbor.y + 19 * shiftY / radius;
						shiftX = moveX - neighbor.x;
						shiftY = moveY - neighbor.y;
					}

					// Find the corresponding and continuous frame offset
					int deltaIndex = index + 2;
					int targetHeadPixel = (
							shiftX * (trackPoints[deltaIndex] - trackPoints[index]) + shiftY * (trackPoints[index + 3] - trackPoints[index + 1])) / sqrt((trackPoints[deltaIndex] - trackPoints[index]) * (trackPoints[deltaIndex] - trackPoints[index]) + (trackPoints[(index) + 3] - trackPoints[(index) + 1]) * (trackPoints[(index) + 3] - trackPoints[(index) + 1]));

					if (currentDistance < 19 * 19 && targetHeadPixel > 0) {
						b.x = moveX; b.y = moveY;
						targetFrames = prevHeadFrames + targetHeadPixel; b.pathPos = targetFrames;
					}
				}

				// Snap to last and all down neighbors while continuously resnap to
				// screen-line.
				if ((neighbor = b.next) != null) {
					neighbor.refresh();

					if (distanceSquared
							(b.x, b.y, neighbor.x, neighbor.y) < 19 * 19) {
						// Push the next bubble out of the way
						if (neighbor.pathPos < b.pathPos) {
							neighbor.pathPos = b.pathPos - 1;
						}

						// Fast forward to next pixel head
						do {
							neighbor.pathPos++; if (neighbor.pathPos >= levelLength) break;
							neighbor.refresh();
						} while (distanceSquared
								(b.x, b.y, neighbor.x, neighbor.y) < 19 * 19);

						// Correct offset
						neighbor.pathPos--;
						return neighbor.pathPos - 19;
					}
				}
			} else {

					if (neighbor != null && Math.abs(targetFrames - neighbor.pathPos) <= 28) b.nextState = 0;
					else b.nextState = 2;

				handleBubbleType(b, false);
			}

			return b.pathPos;
		}

	return targetFrames;
	}

	private void updateTrack() {

	Bubble currentBubble;
		if ((currentBubble = bubbleHead) != null) {
		if (currentBubble.pathPos >= 19) {
			spawnRandomBubble();
			currentBubble = bubbleHead;
		}

	int xInc = (int) shiftSigned(scrollVelocity + scrollX, 10);

	if (trackBonus == 2) scrollVelocity -= scrollStep;
	else if (trackBonus != 0) scrollVelocity += scrollStep;

		// Scale velocity
		scrollDelta = (int) shiftSigned(scrollVelocity, 10);

		if (scrollDelta != 0) {
			// Overflow / Underflow
			scrollVelocity = wrapValue(scrollVelocity, 1024);

			currentBubble.pathPos += scrollDelta;

			if (currentBubble.state == 1) {

				currentBubble.settleTime = BubbleCanvas.now + 120;

				// Last joined bubble already moved by scrollDelta
				moveBubble(currentBubble, currentBubble.pathPos - 19);
			}

			// Delete off screen bubbles
			while (!checkBounds(currentBubble, currentBubble.pathPos)) {

				if ((currentBubble = bubbleHead) == null) {
					spawnRandomBubble();
					moveCursor();
					return;
				} else {
					currentBubble.pathPos += scrollDelta;
				}
			}

		}

		// Base to update trailing bubbles
		furthestPos = (currentBubble.pathPos);
		int prevHeadFrames = currentBubble.pathPos;

		// Update trailing bubble
		while ((currentBubble = currentBubble.next) != null) {
			int currentHeadFrames = currentBubble.pathPos;

			// Find maximum bubble extend
			if (currentBubble.pathPos > furthestPos) {
				furthestPos = (currentBubble.pathPos);
			}

			// Determine new offset positions
			if (Math.abs(currentHeadFrames - prevHeadFrames) > 28) {
				// Gap in front of this bubble
				switch (currentBubble.state) {
				case 0:
				case 2:
					linkBubbles(currentBubble, currentBubble.prev);
					currentHeadFrames = currentBubble.pathPos;
					break;
				case 1: {
					int start = prevHeadFrames;
					Bubble following;
					if ((following = currentBubble.next) != null) start = following.pathPos - 38;
					currentBubble.settleTime = BubbleCanvas.now + 120;
					currentHeadFrames = moveBubble(currentBubble, start);
					break;
				}
				case 3:
					currentBubble.pathPos += xInc;
					if (currentBubble.pathPos < prevHeadFrames + 19) currentBubble.pathPos = prevHeadFrames + 19;
					currentHeadFrames = currentBubble.pathPos;
					break;
				case 4:
					currentBubble.pathPos = prevHeadFrames + 19;
					currentHeadFrames = currentBubble.pathPos;
					break;
				default:
					currentHeadFrames = currentBubble.pathPos;
					break;
				}
			} else {
				switch (currentBubble.state) {
				case 1:
					currentBubble.settleTime = BubbleCanvas.now + 60;
					currentHeadFrames = moveBubble(currentBubble, prevHeadFrames);
					break;
				case 3: {
					// Closing a gap: the joined bubbles settle again
					Bubble joined = currentBubble;
					while (joined != null && (joined.state == 4 || joined.state == 3) && joined.nextState != 5 && joined.nextState != 6) {
						joined.nextState = 0;
						joined = joined.next;
					}
					Bubble previous = currentBubble.prev;
					if (previous.nextState != 5 && previous.state != 5) handleBubbleType(currentBubble, true);
					currentBubble.pathPos = prevHeadFrames + 19;
					currentHeadFrames = currentBubble.pathPos;
					break;
				}
				default:
					currentBubble.pathPos = prevHeadFrames + 19;
					currentHeadFrames = currentBubble.pathPos;
					break;
				}
			}
			prevHeadFrames = currentHeadFrames;

			checkBounds(currentBubble, currentBubble.pathPos);
		}
	} else {spawnRandomBubble(); furthestPos = 0;}

moveCursor();

}

	private static void animateAll() {
		for (Bubble b = bubbleHead; b != null; b = b.next) b.animate();
	}

	private void updateCombo() {

		if (messageY > 0) {	messageTimer += 650;

		if (messageTimer > 1024) {
		//Wrap value
		messageTimer = wrapValue(messageTimer, 1024);	messageY--;}

		}

		for (int i = 0; i < 5; i++) if (popupY[i] > 0) {	popupTimers[i] += 1905;
		 if (popupTimers[i] > 1024) {popupTimers[i] = wrapValue(popupTimers[i], 1024);	popupY[i]--;}
		}

		if (bonusY > 0) {bonusTimer += 800; 	 if (bonusTimer > 1024) { bonusTimer = wrapValue(bonusTimer, 1024); --bonusY;	}}

	}

	private static void loseLife() {

		if (!BubbleCanvas.cheatUnlocked) lives--;
		if (lives <= 0) {
			if (levelNumber != 0) { levelPending = true; }
			resetScores(); saveProgress(); BubbleCanvas.screenState = 1; Mid.instance.stopMusic(); Mid.instance.release(); Mid.instance.showMenu((byte) 0, (byte) 1);
			} else { if (levelType == 1) { startTime = BubbleCanvas.now; } BubbleCanvas.requestedState = 1; }

		BubbleCanvas.resetEffects();

	}

	final void update() {

	if (paused) return;

	frame: {
	switch (BubbleCanvas.gameState) {

	case 1: {
	// Filling the track
	if (levelType == 1) startTime = BubbleCanvas.now;

	if (Bubble.spawnCount < introCount) {
	if (lastSpawnTime <= BubbleCanvas.now) spawnRandomBubble();

	} else {

		BubbleCanvas.requestedState = 2;
		BubbleCanvas.gameState = 2;
		}
	}
	break;
	case 3:
	// Level won
	BubbleCanvas.setCharacterAnim(4);
	if (bubbleHead != null) {
		Bubble b = bubbleHead;

	 	while (b != null && (b.nextState != 6)) b = b.next;
		if (b == null && bubbleHead.nextState != 5) bubbleHead.nextState = 5;

		animateAll();
	} else {
		int length = markerPositions.length;

		for (int i = 0; i < markerPositions.length; i++) {
			if (markerPositions[i] < levelLength) markerPositions[i] += length;
			length--;
		}

		int last = markerPositions[markerPositions.length - 1];

		if (last >= levelLength) {
			int lane = 0;

			for (int j = 1; j < popupY.length; j++)
				if (popupY[j] > popupY[j - 1]) { lane = j; }

			if (lane <= 0)
				{
				if (levelNumber >= 39) BubbleCanvas.requestedState = 5;
				else if (levelNumber != 9 && levelNumber != 19 && levelNumber != 29) { levelPending = true; BubbleCanvas.requestedState = 1; }
				else { levelPending = true; BubbleCanvas.requestedState = 7; }
				}
		} else if (last >= furthestPos + 38) {
			furthestPos = last;
			addScore(10);

			int q = (last % 14 << 10) / 14;
			int index = last / 14 << 1;
			int x = interpolate(trackPoints[index], trackPoints[index + 2], 0, 1024, q);
			int y = interpolate(trackPoints[index + 1], trackPoints[index + 3], 0, 1024, q);

			int lane = findFreePopup();
			StringBuffer sb = popupTexts[lane];
			sb.delete(0, sb.length()); sb.append("10");
			popupX[lane] = computeTextX(sb.toString(), x, false);
			popupY[lane] = y;
		}
	}
		updateCombo();
		break frame;

	case 4:
		// Level lost
		if (bubbleHead != null) {

		Bubble b = bubbleHead;

	 	while (b != null && b.color == BubbleCanvas.paletteCount - 1) b = b.next;

	 if (b != null) {
		b.color = BubbleCanvas.paletteCount - 1;
		break frame;
	 }

			int dx = 10;

			Bubble ab = bubbleHead;

		while (ab != null && dx > 0) { ab.y += dx; if (ab.y >= 315) ab.recycle(); --dx; ab = ab.next;}

	if (bubbleHead == null)	shakeUntil = BubbleCanvas.now + 2000;

		break frame;
		}

		if (shakeUntil <= BubbleCanvas.now) {

			loseLife();
		}

		break frame;
	case 5:
	case 7:

		BubbleCanvas.rotation += 3;

		break frame;
	case 6:
	// Get ready
	if ((readyStart + 2000) < BubbleCanvas.now) {
	cinematic = true;
	if (letterboxTop < 49) letterboxTop += 2;
	if (letterboxBottom > 248) letterboxBottom -= 2;
	}
		if ((readyStart + 5000) < BubbleCanvas.now) {cinematic = false; replayMusic = true;	  BubbleCanvas.requestedState = 1; BubbleCanvas.gameState = 1;  	}
		break frame;
	default:
		break;

	}
	if (trackBonus != -1 && (trackBonusUntil < BubbleCanvas.now || Bubble.liveCount <= 1)) trackBonus = -1;
	updateCombo();
	updateTrack();
	animateAll();
	updateParticles();
	spawnCoin();

	if (levelNumber >= 0 && BubbleCanvas.gameState == 2) {

		switch (levelType) {
		case 1:
		if ((startTime + timeLimit) <= (BubbleCanvas.now)) {
				BubbleCanvas.requestedState = 3;
				}
		break;
		case 2:

			if (Bubble.spawnCount == spawnLimit && Bubble.liveCount <= 0) {BubbleCanvas.requestedState = 3;
			}

		break;
		case 0:
		if (matchedCount >= targetCount) {

			BubbleCanvas.requestedState = 3;
			}

		break;
		case 3:

			if ((score
					) >= scoreGoal) {
					BubbleCanvas.requestedState = 3;
			}
		break;
		}

		}
	}

	updateCharacter();

	applyState();

	}

	static void updateCharacter() {

		if (BubbleCanvas.characterAnim != 5 && BubbleCanvas.gameState != 3 && BubbleCanvas.characterAnim != 6) {

		if (bubbleHead != null) {

		Bubble b = bubbleHead;
	 	while (b.next != null) b = b.next;
	 	lastBubble = b;
		int value = (lastBubble.pathPos + 1) * 100 / levelLength, anim;

		if (value <= 100 && value > 90) anim = 7; else
			if (value <= 90 && value > 80) anim = 3; else
				if (value <= 80 && value > 70) anim = 2; else
					if (value <= 70 && value > 50) anim = 1; else
						if (value <= 50) anim = 0;	else return;

		BubbleCanvas.setCharacterAnim(anim);

		} else {BubbleCanvas.setCharacterAnim(0);}
		} else if (BubbleCanvas.characterAnim == 6
					&& BubbleCanvas.animStart + 500 < BubbleCanvas.now
				 ) {BubbleCanvas.characterAnim = 0; BubbleCanvas.idleFirst = true;

		} else 	if (BubbleCanvas.characterAnim == 5 && BubbleCanvas.hitTime + 390 < BubbleCanvas.now) {
			BubbleCanvas.partOffsetLeft += 280 * BubbleCanvas.frameAccumulator;
			BubbleCanvas.partOffsetMiddle += 340 * BubbleCanvas.frameAccumulator;
			BubbleCanvas.partOffsetRight += 220 * BubbleCanvas.frameAccumulator;
		if ((BubbleCanvas.partOffsetRight >> 10) > 296) {BubbleCanvas.bodyOffset += 200 * BubbleCanvas.frameAccumulator;

		}

						}

	}

	private void applyState() {

		if (BubbleCanvas.gameState != BubbleCanvas.requestedState) {

		BubbleCanvas.keypad.clear();
			BubbleCanvas.gameState = BubbleCanvas.requestedState;
			switch (BubbleCanvas.gameState) {
		case 1:
			resetLevel();
			break;
		case 3:
			messageY = 0;
			bonusY = 0; for (int i = 0; i < markerPositions.length; i++) markerPositions[i] = furthestPos;
		break;
		case 5:
			Mid.instance.stopMusic(); Mid.instance.showEnding();

			break;
		case 7:

			Mid.instance.showChapter(levelNumber / 10);

			break;
			default:

		break;

			}

		}

	}

}
