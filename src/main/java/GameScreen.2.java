import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

    static boolean firstLaunch = true;
    static boolean extraUnlocked = false;
    static String[] labels;
    static String[] captions;
    static boolean levelEnding = false;
    static int speedLevel = 0;
    static int backgroundColor = 0;
    static String[] messages;
    static FrameSet levelFrames;
    static FrameSet decorFrames = null;
    static int frameCount;
    static int cursorX;
    static int cursorY;
    static int scale = 1;
    static int timer;
    static int menuOffset;
    static boolean soundReady;
    static int lineCount;
    static FrameSet effectFrames = null;
    static FrameSet itemFrames = null;
    static FrameSet fontFrames = null;
    static FrameSet iconFrames = null;
    static FrameSet paddleFrames;
    static FrameSet borderFrames;
    static FrameSet[] backgroundFrames;

    int ballSpeedX = 20;
    int ballSpeedY = 15;

	static int currentTrack = -1;
	static boolean giftShown;

    static int[]              levelThresholds = { 19, 22, 31, 35, 39 };
    static int[]              backgroundColors = { 9700036, 131821, 701718, 13303808, 14907656 };

    static boolean bonusUnlocked = false;
    int pendingCode = 0;
    static int returnState = 0;
    static boolean tutorialDone;
    static boolean gameRunning;
    static int bestLevel = 0;
    static int hintLevel = 0;
    static boolean allCleared = false;
    static FrameSet[] screenPanels;
    static FrameSet menuPanel;
    static int ballSpeed;
    static FrameSet ballBlock;
    static Pickup[] triggers;
    static int bossHitCount = 0;
    static boolean[] levelCleared2;
    static Animator[] tileCache;
    static int enemyCount;
    static boolean[] bricksDestroyed;
    static boolean[] bankClaimed;
    static boolean[] lineCleared;
    static FrameSet currentPanel;
    static FrameSet[] borderBlocks;
    static int spawnX;
    static int exitTimer;
    static Random random = new Random();
    static int menuIndex;
    static int stepCounter;
    static GameLevel hud;
    static Vehicle leftPaddle;
    static Vehicle opponent;
    static int difficulty = 0;
    static int currentLevel = 0;
    static boolean inLevel = false;
    static int failCount = 0;
    static int hitCount = 0;
    static Body[] brickPool;
    static int enemyTotal;
    static int keyFlags = 0;
    Animator tileLayer;
    static int lives;
    static long money = 100L;
    static int saveSlot = 1;
    static boolean soundOn = true;
    static boolean musicOn = true;
    static int levelStep;
    static int dialogDone;
    static long bonusTime = 180000L;
    static boolean bonusApplied = false;
    static long lastEventTime;
    static int fastForward;
    static int spawnRow;
    static boolean cheatEnabled = false;
    static boolean freeUpgrade = false;
    static boolean menuConfirm = false;
    static int selectedItem = 0;
    static boolean pathFound;
    static boolean showHud = true;
    Image menuImage = Image.createImage(128, 160);
    static String pendingMessage = null;
    static int messageTimer = 0;
    static int messageColor;
    static int keysPrev = 0;
    static boolean levelReady = false;
    static boolean paused2 = false;

    /**
     * Drops level objects so System.gc() can reclaim them before the next level is built. Only the
     * first enemyCount cache slots are cleared.
     */
    private final void releaseLevel() {
        cheatEnabled = false;
        backBuffer     = null;
        hud     = null;
        opponent = null;
        if (tileCache != null) {
            for (int i = 0; i < enemyCount; ++i)
                tileCache[i] = null;
        }
        enemyCount = 0;
        tileLayer    = null;
        levelFrames   = null;
        decorFrames   = null;
        System.gc();
    }

    /**
     * Picks from the last 50 entries: index 0 gives messages[length - 50]. The text is also kept
     * in playerName, which updateExit shows when the exit is caught.
     */
    private final String selectMessage(int index) { return playerName = messages[messages.length - 50 + index]; }

    private static final void setPaused(boolean paused) {
        if (paused) {
            // Pausing records the current state and switches to state 7.
            prevState = gameState;
            gameState = 7;
            menuIndex       = 0;
            System.gc();
        } else {
            for (int i = 0; i < enemyTotal; ++i)
                brickPool[i].refresh();
            gameState =            prevState;
            // A saved state of 7 is turned into 5, so the next resume lands in state 5 rather than
            // back in the pause.
            if (prevState == 7)    prevState = 5;
        }
    }

    /**
     * Sound stops and progress is saved before any state changes.
     */
    protected final void hideNotify() {
		GameScreen.stopSound(currentTrack);
        saveProgress();
        prevState = gameState;
        paused2   = true;
        pressTicks  = 0;
        // States 23 and 24 keep their menu cursor across hide and show; all others reset it to 0.
        if (gameState != 24 && gameState != 23)
            menuIndex = 0;

        if (gameState != 32) {
            // States 38 and 40 resume into pendingCode and returnState. Only state 5 gets paused;
            // any other state is restored at once. State 32 skips all of this.
            if (prevState == 38) prevState = pendingCode;
            if (prevState == 40) prevState = returnState;
            if (prevState == 5) {
                setPaused(true);
            } else {
                if (gameState != 24 && gameState != 23)
                    menuIndex = 0;
                setPaused(false);
            }
        }

        // Key state is cleared so a key held when the screen was hidden has no effect after it
        // returns.
        keysPrev   = 0;
        pressedKeys      = 0;
        pressTicks = 0;
        keysDown        = 0;
        keysReleased    = 0;
    }

    protected final void showNotify() {
        paused2 = false;

        if (gameState != 24 && gameState != 23)
            menuIndex = 0;
    }

    protected final void startLevel (int levelNum) {
        firstLaunch            = false;
        showHud    = true;
        levelEnding   = false;
        giftShown = false;
        paused  = false;
        speedLevel = 0;
        cheatEnabled = false;
        pathFound = false;

        releaseLevel();

        // Only levels 0..6 count toward bestLevel, and a new best is saved at once.
        if (levelNum > bestLevel && levelNum < 7) {
            bestLevel = levelNum;
            saveProgress();
        }

        // levels from 7 on open only while inLevel is set, except numbers 60..70
        if (levelNum >= 7 && !inLevel && (levelNum < 60 || levelNum > 70)) return;

        // && binds before ||. State 5 is set when the tens group differs from a previous level
        // (levelNumber not -1), e.g. 3 to 13, or for any level 60..69.
        if (levelNumber != -1 && levelNumber / 10 != levelNum / 10 || levelNum >= 60 && levelNum < 70)
            gameState = 5;

        Image bg;
        dialogDone      = 0;
        Vehicle.paused = false;
        pendingMessage      = null;
        bossHitCount      = 0;
        enemyTotal        = 0;
        shakeActive   = false;
        bonusTime    = 180000L;  // 180 seconds in ms
        freeUpgrade    = false;
        hintLevel      = 0;
        menuConfirm   = false;
        selectedItem  = 0;
        System.gc();

        // levelNumber follows only levels 0..6 and 60..69. Other levels leave the previous value,
        // which still picks the border panel and caption.
        if (levelNum < 7 || levelNum >= 60 && levelNum < 70) levelNumber = levelNum;

        if (inLevel) {
			System.out.println ("BACKGROUND LOADED: " + (int)(levelNum - 7));
            // With ballSpeed 3 the level loaded is 12 + difficulty, e.g. difficulty 2 loads level
            // 14, and the background uses theme difficulty.
            if (ballSpeed == 3) {
                bg = buildBackground(difficulty, false);
                levelNum = 12 + difficulty;
            } else {
                bg = buildBackground(-1, false);
            }
            failCount   = 0;
            hitCount   = 0;
        } else {
			if (levelNum >= 60 && levelNum < 70) bg = buildBackground(0, true);
            else bg = buildBackground(levelNum / 7, true);
        }

        hud = new GameLevel();
        hud.load(levelNum);
        hud.background = bg;

        leftPaddle = new Vehicle();
        brickPool   = new Body[9];
        tileCache = new Animator[60];
        triggers     = new Pickup[20];

        // The paddle's carried body takes brickPool slot 0, so enemyTotal starts at 1 of 9.
        // Positions are in 1/256 pixel (>> 8 gives pixels), so y 32000 is 125 px.
        brickPool[enemyTotal++] = leftPaddle.carried = new Body (leftPaddle.posX,
		32000, baseSize()/3, baseSize());
		levelStep  = 0;
        stepCounter = 0;

        if (inLevel && opponent == null) {
            opponent = new Vehicle();
            // 4352 is y 17 px.
            opponent.posY = 4352;
            opponent.addFlag (1);
        }

        exitTimer       = -1;
        fastForward   = -1;
        spawnRow     = -1;
        lastEventTime       = -1;

		// Levels 60..69 use panel 0. Others use one panel per five levelNumber values: 0..4 give
		// 0, 5..6 give 1.
		if (levelNum >= 60 && levelNum < 70) currentPanel = borderBlocks[0];
        else                        currentPanel = borderBlocks[levelNumber / 5];

        if (levelNum < 7) selectMessage (levelNum);
        else            selectMessage (0);

        // Level 0 plays track 0, every other level track 3.
        if (levelNum == 0) playSound (0, 1);
        else if (levelNum > 0) playSound (3, 1);

        keysDown        = 0;
        pressedKeys      = 0;
        pressTicks = 0;
        levelReady  = false;
    }

    /**
     * Redraws the shared 128x160 menuImage and returns it, so each call overwrites the image
     * returned by the previous one.
     */
    private final Image buildBackground(int level, boolean h) {  //returns the background image with its border
        int theme = 0;  // every level is drawn with background theme 0
        if (level < 0 || level >= 5) theme = 0;
        Graphics g = menuImage.getGraphics();
		FrameSet.graphics = g;
        g.setClip(0, 0, 128, 160);
        backgroundColor = backgroundColors[theme];
        // setColor ignores the top byte, so only 0x630179 is drawn.
        g.setColor(0xFF630179);
        g.fillRect (0, 0, 128, 160);
        backgroundFrames[theme].drawFrame (0, 9, 15, 0);
        borderFrames.paletteIndex = 4;
        // Side columns at x 5 and 119: 30 tiles 4 px tall cover y 15..134.
        for (int i = 0; i < 30; i++) {
            borderFrames.drawFrame (3, 5, 15 + i*4, 0);
            borderFrames.drawFrame (4, 119, 15 + i*4, 0);
        }
        // Top and bottom rows at y 11 and 135: 22 tiles 5 px wide cover x 9..118. Corners are
        // drawn after.
        for (int i = 0; i < 22; i++) {
            borderFrames.drawFrame (1, 9 + i*5, 11, 0);
            borderFrames.drawFrame (6, 9 + i*5, 135, 0);
        }
        borderFrames.drawFrame (0, 5, 11, 0);
        borderFrames.drawFrame (2, 119, 11, 0);
        borderFrames.drawFrame (5, 5, 135, 0);
        borderFrames.drawFrame (7, 119, 135, 0);
        if (h) {  // title frame and level caption
            menuPanel.paletteIndex = 0;
            menuPanel.drawFrame (0, 1, 2, 0);

            if (!inLevel) {
                // The caption is centred at x 64. E.g. levelNumber 62 shows "Level 3". levelNumber
                // 5 shows "Secret table" unless the level is generated.
                if (GameLevel.generated)         drawText (g, 1, 64, 149, "Random Level", 2);
                else if (levelNumber == 5) drawText (g, 1, 64, 149, "Secret table", 2);
                else                       drawText (g, 1, 64, 149, "Level " + (levelNumber % 10 + 1), 2);
            }
        }
        return menuImage;
    }

    private final void nextLevel() {
        if (levelNumber < 60) {
            // inLevel is cleared only after startLevel(5), so that start still sees the old flag.
            // It is set before startLevel(6 + currentLevel) because startLevel refuses levels from
            // 7 on while it is false. Other numbers below 60 advance by one modulo 7; from 60 on
            // they just count up, e.g. 69 to 70.
            if (levelNumber == 6 + currentLevel) {
                this.startLevel (5);
                inLevel = false;
            } else if (levelNumber + 1 == 5) {
                inLevel = true;
                this.startLevel (6 + currentLevel);
            } else this.startLevel ((levelNumber + 1) % 7);

        } else this.startLevel (levelNumber + 1);

        saveProgress();
        gameState            = 5;

        System.gc();
    }

    private final static void drawText (Graphics g, int font, int x, int y, String v, int mode) {
        // Modes 0, 1 and 2 give left, right and horizontally centred anchors (Graphics values 4,
        // 8, 1); other modes stay left. Fonts 7 and up draw nothing.
        int anchor = 4;
        if (font >= 7) return;
        switch (mode) {
            case 0: anchor = 4; break;
            case 1: anchor = 8; break;
            case 2: anchor = 1; break;
            default: break;
        }
        screenPanels[font].drawString (FrameSet.graphics, v, x, y, anchor);
    }

    static final void addAnimation (Animator lf) {
        // At most 51 animations are held (indices 0..50 of 60 slots); further ones are dropped.
        if (enemyCount > 50) return;
        lf.hidden = true;
        tileCache[enemyCount++] = lf;
    }

    private final static void drawAnimations() {  //draws the animations, dropping finished ones
        // Finished animations are swapped with the last entry and i steps back so the moved entry
        // is checked too. Draw order is not kept.
        for (int i = 0; i < enemyCount; ++i)
            if (tileCache[i].finished) {
                if (--enemyCount <= 0) return;
                tileCache[i] = tileCache[enemyCount];
                tileCache[enemyCount] = null;
                --i;
            } else
                tileCache[i].draw (0, 0, 0, true, false);
    }

    static final void spawnPickup (int t, int xPos, int delay) {
        // Types 0, 21 and 30 up are ignored. x is clamped: below 3584 it becomes 2304 (9 px), from
        // 27904 on it becomes 27648 (108 px).
        if (t == 0 || t >= 30 || t == 21) return;
        if (xPos - 1280 < 2304) xPos = 2304;
        if (xPos + 2560 >= 30464) xPos = 27648;
        // Type 29 is the exit, not a pickup, and only one falls at a time. delay serves as its
        // start y.
        if (29 == t) {
            spawnX   = xPos;
            exitTimer    = delay;
            return;
        }
        final Pickup z = new Pickup (ballBlock);
        if (t != 20) z.kind = t - 1;
        else             z.kind = 1 + (random.nextInt() & 0xFFF) % 13;  // type 20 picks a random kind

        z.vehicle.addFlag(z.kind);
        z.x = xPos;
        z.y = delay;
        triggers[bossHitCount++] = z;
        // hintLevel counts uncollected pickups; collecting one takes it back down.
        ++hintLevel;
    }

    private final static void updateExit (Graphics g) {  // falling exit: collected on paddle contact, drawn while on screen
        if (exitTimer > -1) {
            // The exit falls 2 px per update. It is caught on overlap unless the paddle has flag
            // 0x2000, and ends once it passes the paddle bottom or reaches y 135 px, the bottom
            // border row.
            exitTimer += 512;
            if ((leftPaddle.flags & 0x2000) == 0 && exitTimer < leftPaddle.getBottom()) {
                currentPanel.frame = levelNumber % 5;
                int W = currentPanel.getWidth(),
                 H = currentPanel.getHeight();
                if (Pickup.overlaps (spawnX, exitTimer, W, H, leftPaddle)) {
                    playSound (14, 1);
                    if (levelNumber < 7) bricksDestroyed[levelNumber] = true;
                    exitTimer = -1;
                    pendingMessage = playerName;
                    messageColor    = 0x80A010A0;
                    messageTimer  = 50;
                    // Catching the exit pays 1500 per lifeStep; a pickup pays 300.
                    money += 1500 * lifeStep;
                }
            } else exitTimer = -1;
        }
        if (exitTimer > -1) {
            currentPanel.frame = levelNumber % 5;
            if ((exitTimer >> 8) + currentPanel.getHeight() < 135)
             currentPanel.drawFrame (levelNumber % 5, spawnX >> 8, exitTimer >> 8, 0);
            else exitTimer = -1;
        }
    }

    private final static void updatePickups (boolean bg) {
        for (int i = 0; i < bossHitCount; ++i)
            if (triggers[i].isDone()) {
                if (--bossHitCount <= 0) return;
                triggers[i] = triggers[bossHitCount];
                triggers[bossHitCount] = null;
                --i;

            } else if ((leftPaddle.flags & 0x2000) == 0 && triggers[i].touches (leftPaddle)) {
                // The pickup message shows only while levelCleared2 is false for that kind.
                if (!levelCleared2[triggers[i].kind]) {
                    pendingMessage   = messages[11 + triggers[i].kind];
                    messageColor      = 0x80000000;
                    messageTimer    = 50;
                }
                money += 300 * lifeStep;
                --hintLevel;
                int old = 0;
                // old marks kinds 1, 4 and 10, which play sound 15 instead of 9.
                switch (triggers[i].kind) {
                case 0:    if (lives < 99) ++lives;            break;
                case 1: old = 1;
                    for (int m = 0; m < enemyTotal; ++m) {
                        // 256 is one speed step. Kinds 1 and 2 move every body up or down one step
                        // and track the net change in speedLevel.
                        brickPool[m].state += 256;
                        brickPool[m].refresh();
                    }
                    ++speedLevel;
                break;
                case 2: for (int m = 0; m < enemyTotal; ++m) {
                        brickPool[m].state -= 256;
                        brickPool[m].refresh();
                    }
                    -- speedLevel;
                break;
                case 3: if ((leftPaddle.flags & 2) == 0) leftPaddle.flipRequested = true;
                    leftPaddle.addFlag(2);
                break;
                case 4: old = 1;
                    applyBallBonus (leftPaddle);
                break;
                case 5: if (leftPaddle.carried != null)
                        leftPaddle.dropTarget();
                    GameScreen.setSound(2, false);
                break;
                case 6:    applyPaddleBonus (leftPaddle);                      break;
                case 7: for (int m = 0; m < enemyTotal; ++m) {
                        brickPool[m].speed = 9 * 256;
                        brickPool[m].halfSpeed = 256 * 9 / 2;
                    }
                break;
                case 8:
                    leftPaddle.addFlag(16);
					Vehicle.paused = true;
                break;
                case 9:
                    shakeActive = true;
                break;
                case 10: leftPaddle.addFlag(16384);
                    old = 1;
                break;
                case 11: money += 500;
                break;
                case 12: for(int m = 0; m < enemyTotal; ++m) {
                        // Kind 12 differs from kind 7 only by the extra 1 in speed.
                        brickPool[m].speed = 9 * 256 + 1;
                        brickPool[m].halfSpeed = 256 * 9 / 2;
                    }
                break;
                case 13: if ((leftPaddle.flags & 8) == 0) {
					leftPaddle.hubFlipRequested = true;
					}
                    leftPaddle.addFlag(8);
                break;
                }
                if (old != 0) playSound (15, 1);
                else                playSound (9, 1);
                // The collected pickup is swapped with the last one, and i steps back so the moved
                // one is handled in this pass.
                if (bossHitCount > 0) {
                    triggers[i] = triggers[--bossHitCount];
                    triggers[bossHitCount] = null;
                    --i;
                }
            } else triggers[i].update (bg);
    }

    private final static void loadMessages(String path) {
        int i, j, numberMessages;
        byte[] lenBuffer, strBuffer;
        StringBuffer strBuf;
        try {
            // path.getClass() is String.class, so a path without a leading / is looked up in the
            // java.lang package.
            final InputStream input = path.getClass().getResourceAsStream (path);
            lenBuffer = new byte[2];
            // Format: a 2-byte count, then for each message a 2-byte length and that many bytes.
            input.read (lenBuffer);
            messages = new String[numberMessages = readCount (lenBuffer)];
            for (i = 0; i < numberMessages; ++i) {
                lenBuffer = new byte[2];
                input.read (lenBuffer);  //message length
                int size = readLength (lenBuffer, 0);
                strBuffer = new byte[size];
                input.read (strBuffer);
                strBuf = new StringBuffer();
                strBuf.setLength(size);
                for (j = 0; j < size; ++j)
                    strBuf.setCharAt (j, (char) strBuffer[j]);
                messages[i] = strBuf.toString();
            }
            input.close();
        } catch (Exception e) {}
        strBuffer = null;
        strBuf    = null;
    }
	
    private static final void insertHighScore() {
        // The table runs highest first. Money is placed only if it beats the lowest entry,
        // overwrites that entry, then bubbles up while it beats its neighbour. E.g. money 400 over
        // 500 at index 8 and 300 at index 9 lands at index 9 and stops.
        if (money <= bestTimes[9]) return;
        boolean bg = true;
        int cNum;
        for (bestTimes[cNum = 9] = money; bg && cNum > 0; --cNum) {
            bg = false;
            if (bestTimes[cNum - 1] < bestTimes[cNum]) {
                long swap           = bestTimes[cNum - 1];
                bestTimes[cNum - 1] = bestTimes[cNum];
                bestTimes[cNum]  = swap;
                bg = true;
            }
        }
        return;
    }

    private final static void loadProgress() {
        int i, j;
        int offset;
        byte data[] = new byte[500];
        RecordStore r;
        try {
            r = RecordStore.openRecordStore ("BlockBreaker", true);
            // Fields are read in exactly the order saveProgress writes them: 147 bytes in all,
            // well inside the 500-byte buffer.
            if (r.getNumRecords() > 0) { //load record #1
                r.getRecord (1, data, 0);
                offset = 0;
                // Only layout version 1 is accepted. The store is closed first because a record
                // store cannot be deleted while open.
                if (data[offset++] != 1) {
                    r.closeRecordStore();
                    resetProgress();
                    return;
                }
                levelNumber = data[offset++];
                saveSlot = data[offset++];

                soundOn  = data[offset++] != 0;
                musicOn = data[offset++] != 0;

                // Multi-byte fields are stored lowest byte first and ORed back in, so each must be
                // 0 before loading to come back exact. E.g. keyFlags 3 is stored as 03 00 00 00.
                for (i = 0; i < 4; ++i)
                    keyFlags |= (data[offset++] & 0xFF) << 8 * i;

                for (i = 0; i < 4; ++i)
                    money |= (long)((data[offset++] & 0xFF) << 8 * i);

                for (j = 0; j <= 13; ++j)
                    levelCleared2[j] = data[offset++] != 0;

                for (i = 0; i < 10; ++i) bestTimes[i] = 0;  //clear
                for (i = 0; i < 10; ++i)
                    for (j = 0; j < 4; ++j)
                        bestTimes[i] |= (long) (data[offset++] & 0xFF) << 8 * j;

                for (j = 0; j < 50; ++j)
                    bricksDestroyed[j] = data[offset++] != 0;

                bonusUnlocked = data[offset++] != 0;

                for (j = 0; j < 5; ++j) {
                    bankClaimed[j] = data[offset++] != 0;
                    lineCleared[j] = data[offset++] != 0;
                }
                allCleared = data[offset++] != 0;
                tutorialDone = data[offset++] != 0;
                gameRunning = data[offset++] != 0;
                for (j = 0; j < 4; ++j)
                    bestLevel |= (data[offset++] & 0xFF) << 8 * j;
                inLevel = data[offset++] != 0;

                bonusApplied = data[offset++] != 0;

                for (j = 0; j < 4; ++j)
                    lives |= (data[offset++] & 0xFF) << 8 * j;

                for (j = 0; j < 4; ++j)
                    currentLevel |= (data[offset++] & 0xFF) << 8 * j;
                firstLaunch     = data[offset++] == 1;
                extraUnlocked        = data[offset++] == 1;
            }
            r.closeRecordStore ();
        } catch(Exception ex) { }
    }

    private final static void saveProgress() {
        RecordStore        r;
        byte      data[] = new byte[500];
        int offset = 0;
        long words = money;
        int flags = keyFlags;
        int best = bestLevel;
        int i, j;
        // The version byte goes first and is checked by loadProgress. Any change to the field
        // order here must be made there too.
        data[offset++] = 1;
        try {
            r = RecordStore.openRecordStore ("BlockBreaker", true);
            // One signed byte holds the level, so values from -128 to 127 round-trip, including -1
            // and 60..69.
            data[offset++] = (byte) levelNumber;

            data[offset++] = (byte) saveSlot;

            data[offset++] = (byte) (soundOn ? 1 : 0);
            data[offset++] = (byte) (musicOn ? 1 : 0);

            for (i = 0; i < 4; ++i, flags >>= 8)
                data[offset++] = (byte) (flags & 0xFF);

            // Only the low 32 bits of money and of each best time are stored.
            for (i = 0; i < 4; ++i, words >>= 8)
                data[offset++] = (byte) (words & 0xFFL);

            for (i = 0; i <= 13; ++i)
                data[offset++] = (byte) (levelCleared2[i] ? 1 : 0);

            for (i = 0; i < 10; ++i) {
                words = bestTimes[i];
                for (j = 0; j < 4; ++j, words >>= 8)
                    data[offset++] = (byte) (words & 0xFFL);
            }

            for (i = 0; i < 50; ++i)
                data[offset++] = (byte) (bricksDestroyed[i] ? 1 : 0);

            data[offset++] = (byte) (bonusUnlocked ? 1 : 0);

            for (i = 0; i < 5; ++i) {
                data[offset++] = (byte) (bankClaimed[i] ? 1 : 0);
                data[offset++] = (byte) (lineCleared[i] ? 1 : 0);
            }
            data[offset++] = (byte) (allCleared ? 1 : 0);
            data[offset++] = (byte) (tutorialDone ? 1 : 0);
            data[offset++] = (byte) (gameRunning ? 1 : 0);
            for (i = 0; i < 4; ++i, best >>= 8)
                data[offset++] = (byte) (best & 0xFF);
            data[offset++] = (byte) (inLevel ? 1 : 0);
            data[offset++] = (byte) (bonusApplied ? 1 : 0);
            int livesLeft = lives;
            for (i = 0; i < 4; ++i, livesLeft >>= 8)
                data[offset++] = (byte) (livesLeft & 0xFF);
            for (i = 0, words = currentLevel; i < 4; ++i, words >>= 8)
                data[offset++] = (byte) (words & 0xFFL);
            data[offset++] = (byte) (firstLaunch     ? 1 : 0);
            data[offset++] = (byte) (extraUnlocked        ? 1 : 0);
            // The first record added to a fresh store gets id 1, the id loadProgress reads and
            // later saves replace.
            if (r.getNumRecords() == 0) r.addRecord (data, 0, offset);    //write record 1
            else                        r.setRecord (1, data, 0, offset);  //replace record #1
            r.closeRecordStore();
        } catch(Exception ex) { }
    }

    private final static void resetProgress() {
        try {int i;
        // One try covers the delete and the resets. If deleteRecordStore throws, for a missing or
        // still open store, none of the fields below are reset. Sound, music, best times and
        // firstLaunch are never touched here.
        RecordStore.deleteRecordStore ("BlockBreaker");
        levelNumber = 0;

        saveSlot   = 0;

        keyFlags = 0;
        // New progress starts with bits 0 and 1 of keyFlags set.
        keyFlags |= 0x1;
        keyFlags |= 0x2;

        money = 100;
        menuIndex = 0;

        inLevel = false;
        bonusApplied = false;
        lives = 10;
        currentLevel     = 0;

        for (i = 0; i <= 13; ++i)
            levelCleared2[i] = false;

        for (i = 0; i < 50; ++i)
            bricksDestroyed[i] = false;

        bonusUnlocked = false;

        for (i = 0; i < 5; ++i) {
            bankClaimed[i] = false;
            lineCleared[i] = false;
        }
        allCleared = false;
        tutorialDone = false;
        gameRunning = false;

        bestLevel  = 0;
        levelNumber  = 0;
        extraUnlocked      = false;

        } catch(Exception ex) { }
    }

    static boolean settingsChanged;
    static long[]      bestTimes;
    static boolean paused = false;

    static String playerName;
    static boolean shakeActive = false;
    static Image backBuffer;

    static int lifeStep = 1;
    static int keysDown = 0,
                       keysReleased = 0,
                       pressedKeys = 0,
                       pressTicks = 0;

    static int gameState = 10,
                      prevState = 0;       //state before a pause
    static int levelNumber;
}
