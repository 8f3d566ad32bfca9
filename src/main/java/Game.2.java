import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// Key handling, level data loading, sound playback, menu and message drawing,
// and the main loop of the game canvas.
public final class Game extends GameCanvas implements Runnable {
    /**
     * These are byte offsets into s.dat. Track t spans offsets[t] up to offsets[t+1]. The last
     * entry is the total size, so valid tracks are 0 to 16. Track 10 has length 0.
     */
    static final short[] levelOffsets = new short[]{0, (short) 1470, (short) 2100, (short) 2207, (short) 2902, (short) 5970, (short) 6089, (short) 7423, (short) 7591, (short) 7719, (short) 7839, (short) 7839, (short) 8028, (short) 8256, (short) 8377, (short) 8499, (short) 8607, (short) 8762};
    static boolean ready = true;
    static boolean recordAdded = false;
    static long markMillis = -1;
    static int closeCount = 0;
    static int closeState = 0;
    static String[] labels;
    static String[] titles = null;
    static String[] captions = null;
    static String[] notes = null;
    static String[] banners = null;
    static boolean drawEnabled = true;

    // Integer square root.
    static final int isqrt(int j) {
        if (j == 0) {
            return 0;
        }
        // Uses isqrt(j) = 2*isqrt(j/4) or that plus 1. For j=10: isqrt(2)=1, i=3, 10<9 is false,
        // so it returns 3. Recursion ends only at 0, so j must be non-negative.
        int i = (isqrt(j >> 2) << 1) + 1;
        return j < i * i ? i - 1 : i;
    }

    Game() {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    static int deleteIndex = 0;
    static int destroyCount = 0;
    static int imageState = 0;
    static String[] dialogLines = new String[5];
    static int[] rowYs = new int[]{19, 22, 31, 35, 39};
    static int[][] buttonPositions = {{62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}};
    static String[] messages;
    static FrameSet[] panelSets;
    static FrameSet recordFrame;
    static FrameSet frameA = null;
    static int originX;
    static int originY;
    static int nextStep;
    static int openStep;
    static FrameSet frameB = null;
    static FrameSet frameC = null;
    static FrameSet frameD = null;
    static FrameSet frameE = null;
    static FrameSet frameF = null;
    static FrameSet frameG = null;
    static int lengthCount;
    static int levelSetting;
    static int[] recordIds;
    static FrameSet frameH;
    static FrameSet frameI;
    static FrameSet frameJ;
    static FrameSet[] spriteSets;
    static boolean hintOn = true;
    static boolean vibrateOn = true;
    FrameSet frameSet;
    int ballSpeedX = 20;
    int ballSpeedY = 15;
    static int currentTrack = -1;
    private static Player[] players = new Player[20];
    private static VolumeControl[] volumeControls = new VolumeControl[20];
    static FrameSet[] screenPanels;
    static int levelSelect;
    static FrameSet statusSprite;
    static FrameSet[] bonusBlocks;
    static FrameSet ballFrame;
    static Animator[] ballPool = new Animator[5];
    static boolean[] bricksDestroyed;
    static FrameSet shopBlock;
    static Random random = new Random();
    static int phaseTimer;
    static int stepCounter;
    static int stageKind;
    static Vehicle leftPaddle;
    static Vehicle rightPaddle;
    static int bonusOutcome = 0;
    static boolean showBonus = false;
    static int outcome = 0;
    static boolean finished = false;
    static boolean bonusActive = false;
    static Body[] brickPool;
    static int enemyTotal;
    static int keyFlags = 0;
    static boolean leftAhead;
    static long money = 100L;
    static boolean soundOn = true;
    static boolean musicOn = true;
    static int levelCount;
    static int[] levelStarts;
    static int[] levelInfo;
    static int[][] levelRows;
    static int cornerIcon;
    static int dialogIndex;
    static int dialogLength;
    static FrameSet[] fieldBlocks;
    static boolean autoSave = true;
    static long bonusTime = 180000L;
    static int highScore = 0;
    static int panelY = 0;
    static int nextPhase = 0;

    protected final void keyPressed(int keyCode) {
        // Input is ignored while paused, so no key state changes until resume.
        if (paused) {
            return;
        }
        lastKey = keyCode;
        keysDown |= keyMask(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        if (paused) {
            return;
        }
        keysDown |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (paused) {
            return;
        }
        Vehicle.muted = false;
        // A key already seen by a frame is cleared at once. A key pressed and released between two
        // paints is only queued in keysReleased, so the next paint still sees it as pressed before
        // clearReleased drops it.
        if ((keysPrev & keyMask(keyCode)) != 0) {
            keysDown &= ~keyMask(keyCode);
        } else {
            keysReleased |= keyMask(keyCode);
        }
    }

    /**
     * Maps key codes to single bits so several keys can be held at once. Digits '0'-'9', '*' and
     * '#' arrive as their character codes. Unknown codes give 0 and are ignored.
     */
    private int keyMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 4;
            case -4:
                return 8;
            case -5:
                return 16;
            case -6:
                return 1048576;
            case -7:
                return 524288;
            case -10:
                return 32;
            case -11:
                return 64;
            case 48:
                return 65536;
            case 49:
                return 128;
            case 50:
                return 256;
            case 51:
                return 512;
            case 52:
                return 1024;
            case 53:
                return 2048;
            case 54:
                return 4096;
            case 55:
                return 8192;
            case 56:
                return 16384;
            case 57:
                return 32768;
            case 35:
                return 262144;
            case 42:
                return 131072;
            default:
                return 0;
        }
    }

    private void updateKeyEdges() {
        pressedKeys = (~keysPrev & keysDown);
        keysJustReleased = (keysPrev & ~keysDown);
        keysPrev = keysDown;
    }

    private void clearReleased() {
        keysDown &= ~keysReleased;
        keysReleased = 0;
    }

    public final void loadLevels() {
        try {
            levelInfo = new int[3];
            levelRows = new int[3][];
            InputStream stream = getClass().getResourceAsStream("levels.dat");
            byte[] header = new byte[2];
            // The header is a 2-byte level count, followed by one 4-byte start per level.
            // Exceptions are swallowed, which can leave levelStarts partly filled.
            stream.read(header);
            levelCount = readShort(header);
            levelStarts = new int[levelCount];
            byte[] bytes = new byte[4];
            for (int i = 0; i < levelCount; i++) {
                stream.read(bytes);
                levelStarts[i] = readInt(bytes);
            }
            stream.close();
            stream = null;
        } catch (Exception e) {
        }
    }

    public final void resume() {
        if (paused) {
            // The display is set again only when leaving a pause. repaint runs every time.
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    public final void pause() {
        paused = true;
    }

    private final boolean withinRadius(int x, int y, int cx, int cy, int radius) {
        int dx = x - cx;
        int dy = y - cy;
        // Squared distances avoid a square root. A point on the circle counts as inside.
        return dx * dx + dy * dy <= radius * radius;
    }

    private final void drawButtons(Graphics graphics, int tick) {
        graphics.setColor(-15958595);
        graphics.fillRect(0, 20, 128, 130);
        graphics.setColor(-13358494);
        graphics.fillRect(0, 0, 128, 20);
        graphics.fillRect(0, 150, 128, 10);
        shopBlock.drawFrame(0, 0, 20, 0);
        highScore = 0;
        for (int i = 0; i < 8; i++) {
            boolean visible = true;
            boolean highlighted = false;
            // Bit i of keyFlags marks button i as unlocked. Palette 0 is used for unlocked buttons
            // and 2 for locked ones.
            if ((keyFlags & 1 << i) != 0) {
                fieldBlocks[i].paletteIndex = 0;
            } else {
                fieldBlocks[i].paletteIndex = 2;
            }
            int buttonX = buttonPositions[i][0];
            int buttonY = buttonPositions[i][1];
            // The selected button blinks on an 8-tick cycle. A locked one hides for 4 ticks. An
            // unlocked one swaps palette, and its marker bobs between 1 and 3 px above it, with 2
            // px more for button 1.
            if (i == levelSelect) {
                if ((keyFlags & 1 << i) != 0) {
                    highlighted = true;
                    if (tick % 8 < 4) {
                        fieldBlocks[i].paletteIndex = 0;
                    } else {
                        fieldBlocks[i].paletteIndex = 1;
                    }
                } else if (tick % 8 < 4) {
                    visible = true;
                } else {
                    visible = false;
                }
            }
            if (visible) {
                fieldBlocks[i].drawFrame(0, buttonX, buttonY, 0);
            }
            if (highlighted) {
                if (tick % 8 < 4) {
                    drawPanel(graphics, buttonPositions[i][0] + fieldBlocks[i].getWidth() / 2, buttonPositions[i][1] - 1 - (i == 1 ? 2 : 0), 2, '\uff00');
                } else {
                    drawPanel(graphics, buttonPositions[i][0] + fieldBlocks[i].getWidth() / 2, buttonPositions[i][1] - 3 - (i == 1 ? 2 : 0), 2, '\uff00');
                }
            }
        }
    }

    static int keysPrev = 0;
    static int pressedKeys = 0;
    static int keysJustReleased = 0;
    static int keysDown = 0;
    static int keysReleased = 0;
    static int gameState = 10;
    static boolean paused = false;

    public final void stopGame() {
        resetFrames();
    }

    static byte[] soundData;
    static int lastKey = 0;
    static byte[] resourceBytes;

    public final void run() {
        while (gameState != -1) {
            long frameStart = System.currentTimeMillis();
            // sleep is recorded here but the loop itself never waits on it.
            sleep = gameState == 5 && lastState == gameState ? 1000 : 5000;
            lastState = gameState;
            java.lang.Thread.yield();
            frameMillis = frameStart;
            frameTickMillis = 0;
            // Each time autoSave is set, bonusTime is charged once with this frame's elapsed time,
            // clamped at 0, and the flag is cleared. On the first frame lastFrameMillis is 0, so
            // nothing is charged.
            if (autoSave) {
                int delta = (int) (frameStart - lastFrameMillis);
                if (lastFrameMillis == 0) {
                    delta = 0;
                    lastFrameMillis = System.currentTimeMillis();
                }
                bonusTime -= delta;
                if (bonusTime < 0) {
                    bonusTime = 0L;
                }
                autoSave = false;
            }
            lastFrameMillis = frameStart;
            repaint();
            serviceRepaints();
            long frameDuration = System.currentTimeMillis() - frameStart;
            // Yields until at least 16 ms have passed since the frame started, which caps the rate
            // near 60 frames per second.
            for (; frameDuration < 16; frameDuration = System.currentTimeMillis() - frameStart) {
                java.lang.Thread.yield();
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    static long sleep = 5000;

    public final void paint(Graphics graphics) {
        painting = true;
        // Edges must be taken before any drawing reads pressedKeys, and clearReleased must run
        // last, or a tap shorter than one frame would be lost.
        updateKeyEdges();
        FrameSet.graphics = graphics;
        drawHud(graphics);
        if (cornerIcon >= 1 && gameState == 5) {
            drawPanel(graphics, 118, 153, 2, 0);
        }
        if (gameState != 5) {
            drawBackdrop(graphics);
        }
        clearReleased();
        painting = false;
    }

    static long lastFrameMillis = 0;
    static long frameTickMillis = -1;
    static long frameMillis;
    static long lastState = -1;
    static boolean painting = false;
    static long trackStartMillis = 0;
    static long trackDuration = 0;

    static final void playSound(int id, int loops) {
        if (id < 20) {
            if (id == -1) {
                return;
            }
            // Track 6 blocks every other sound for 13.2 s after it starts.
            if (currentTrack == 6 && System.currentTimeMillis() - trackStartMillis < 13200L) {
                return;
            }
            if (soundOn) {
                startSound(id);
            }
        } else if (musicOn) {
            Display.getDisplay(cMIDlet.instance).vibrate(500);
        }
    }

    private static final boolean startSound(int track) {
        if (soundData == null) {
            try {
                InputStream s = "".getClass().getResourceAsStream("/s.dat");
                // Loaded once and kept. The buffer is sized to the last offset.
                soundData = new byte[levelOffsets[levelOffsets.length - 1]];
                s.read(soundData);
                s.close();
            } catch (Exception e) {
                return false;
            }
        }
        // Starts less than 100 ms apart are dropped.
        if (System.currentTimeMillis() - trackStartMillis < 100L) {
            return false;
        }
        if (track < 20) {
            try {
                // Only one player is kept live. The current one is released before a new one is
                // built.
                stopSound(currentTrack);
                synchronized (players) {
                    // Track 4 is stored as WAV and all the others as MIDI.
                    if (track == 4) {
                        players[track] = Manager.createPlayer(new ByteArrayInputStream(soundData, levelOffsets[track], levelOffsets[track + 1] - levelOffsets[track]), "audio/x-wav");
                    } else {
                        players[track] = Manager.createPlayer(new ByteArrayInputStream(soundData, levelOffsets[track], levelOffsets[track + 1] - levelOffsets[track]), "audio/midi");
                    }
                    players[track].realize();
                    currentTrack = track;
                    players[track].prefetch();
                    volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
                    volumeControls[track].setLevel(100);
                    players[track].start();
                    currentTrack = track;
                    trackDuration = players[track].getDuration();
                    trackStartMillis = System.currentTimeMillis();
                }
            } catch (IOException e) {
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static final void stopSound(int track) {
        try {
            // With currentTrack at -1 the index throws. The catch absorbs it, and currentTrack
            // still ends as -1.
            players[track].stop();
            players[track].deallocate();
            players[track].close();
            players[track] = null;
        } catch (Exception e) {
        }
        currentTrack = -1;
    }

    private final void startDialog(int timer) {
        stepCounter = 0;
        dialogIndex = 0;
        dialogLength = timer;
        panelY = 99;
        nextPhase = 15;
        gameState = 33;
    }

    private final int mapIndex(int index) {
        switch (index) {
            case 0:
                return 0;
            case 4:
                return 6;
            case 2:
                return 4;
            case 3:
                return 5;
            case 1:
                return 2;
            default:
                return 0;
        }
    }

    private final void drawStripes(Graphics graphics, int startX, int startY, int endX, int endY, int offsetX) {
        for (int i = 0; i < 4; i++) {
            // Each pass draws two lines one pixel apart, moved down 1 and right offsetX, so four
            // passes cover a band 5 pixels tall.
            graphics.drawLine((originX >> 8) + startX + i * offsetX, (originY >> 8) + startY + i, (originX >> 8) + endX + i * offsetX, (originY >> 8) + endY + i);
            graphics.drawLine((originX >> 8) + startX + i * offsetX, (originY >> 8) + startY + i + 1, (originX >> 8) + endX + i * offsetX, (originY >> 8) + endY + i + 1);
        }
    }

    private final void resetBalls() {
        clearBallPool();
        ballFrame = bonusBlocks[0];
        for (int i = 0; i < 5; i++) {
            ballPool[i] = new Animator(ballFrame);
        }
    }

    private final void spawnBall(int index, int x, int y) {
        // nextInt() % 15 is in -14..14, so the sprite is jittered up to 14 px each way from (x,
        // y).
        int velX = x - (random.nextInt() % 15 << 8);
        int velY = y - (random.nextInt() % 15 << 8);
        ballPool[index].frameIndex = 0;
        ballPool[index].setSequence(0);
        ballPool[index].setAnchor(velX, velY);
        placeSprite(ballPool[index]);
    }

    private final void clearFrames() {
        recordFrame = null;
        frameA = null;
        frameB = null;
        frameC = null;
        frameD = null;
        frameE = null;
        frameG = null;
    }

    private final void clearBallPool() {
        ballFrame = null;
        if (ballPool != null) {
            for (int i = 0; i < 5; i++) {
                ballPool[i] = null;
            }
        }
    }

    private final int remapRow(int index) {
        switch (index) {
            case 0:
                return 0;
            case 1:
                return 5;
            case 2:
                return 1;
            case 3:
                return 6;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 7;
            default:
                // Indexes outside 0..7 fall back to row 5.
                return 5;
        }
    }

    private final void drawLevelInfo(Graphics graphics) {
        if ((keyFlags & 1 << levelSelect) != 0) {
            // Buttons 1, 3 and 7 show money or fixed messages instead of a brick count.
            if (levelSelect != 1 && levelSelect != 3 && levelSelect != 7) {
                int startSlot = 0;
                int count = remapRow(levelSelect);
                for (int i = 0; i < 10; i++) {
                    // Counts destroyed bricks in the block of 10 that belongs to this button's
                    // remapped row, e.g. row 5 covers entries 50..59.
                    startSlot += bricksDestroyed[i + count * 10] ? 1 : 0;
                }
                drawText(graphics, 0, 61, 11, new StringBuffer().append(messages[202]).append(startSlot).toString(), 2);
            }
            if (levelSelect == 1) {
                drawText(graphics, 0, 61, 11, new StringBuffer().append("$").append(money).append(" ").toString(), 2);
            }
            if (levelSelect == 3) {
                drawText(graphics, 0, 64, 11, messages[241], 2);
            }
            if (levelSelect == 7) {
                drawText(graphics, 0, 64, 11, messages[240], 2);
            }
            drawText(graphics, 1, 64, 1, messages[25 + levelSelect], 2);
        } else {
            drawText(graphics, 1, 64, 1, messages[204], 2);
            if (levelSelect != 7 && levelSelect != 3) {
                drawText(graphics, 0, 64, 11, messages[34], 2);
            } else if (levelSelect == 7) {
                drawText(graphics, 0, 64, 11, messages[243], 2);
            } else {
                drawText(graphics, 0, 64, 11, messages[244], 2);
            }
        }
    }

    private final void spawnRow(int kind) {
        // Offsets in 1/256 px. The three enemies sit at (-20, 31), (0, 23) and (15, 38) pixels
        // from the origin.
        spawnEnemy(kind, originX + -5120, originY + 5888 + 2048);
        spawnEnemy(kind, originX, originY + 5888);
        spawnEnemy(kind, originX + 3840, originY + 5888 + 3840);
    }

    private final void checkHit() {
        int top = originY + 5120;
        int paddleY = leftPaddle.posY;
        int centerX = originX;
        // Positions are fixed point with 8 fraction bits, so 6656 is 26 px and 5120 is 20 px. The
        // side lines shift one unit per unit of height: if paddleY is 256 above top, leftX moves
        // 256 left and rightX 256 right.
        int leftX = centerX - 6656 + top - paddleY;
        int rightX = paddleY - top + (centerX + 6656);
        if (leftPaddle.getRight() >= centerX && leftPaddle.getLeft() <= centerX || leftPaddle.getRight() >= leftX && leftPaddle.getLeft() <= leftX || leftPaddle.getRight() >= rightX && leftPaddle.getLeft() <= rightX) {
            leftPaddle.addFlag(8192);
            enemyTotal = 0;
            openStep = 0;
            nextStep = 3;
        }
    }

    static final void spawnBricks(int count, boolean flipped) {
        // The pool holds at most 9 bodies, so fewer than count may be added.
        for (int i = 0; i < count && enemyTotal < 9; i++) {
            brickPool[enemyTotal] = new Body(brickPool[0]);
            // The base brick is picked from the enemyTotal - i entries that existed before this
            // call, so no new brick copies another new one. Callers need enemyTotal >= 1, or the
            // modulo divides by zero.
            brickPool[enemyTotal].velX = brickPool[(random.nextInt() & 0xFFF) % (enemyTotal - i)].velX + (randomSpan() - (random.nextInt() & 0xFFF) % (randomSpan() * 2));
            // New bricks always start moving upward, whatever the sign of the template's velY.
            brickPool[enemyTotal].velY = -Math.abs(brickPool[0].velY);
            brickPool[enemyTotal].step();
            brickPool[enemyTotal].flipped = flipped;
            enemyTotal++;
        }
    }

    private static final void stepUp(Vehicle vehicle) {
        // tier stays within 0 to 4. The flag for the current tier is added even when tier is
        // already at the limit.
        if (vehicle.tier < 4) {
            vehicle.tier++;
        }
        switch (vehicle.tier) {
            case 1:
                vehicle.addFlag(4096);
                break;
            case 2:
                vehicle.addFlag(128);
                break;
            case 3:
                vehicle.addFlag(1024);
                break;
            case 4:
                vehicle.addFlag(512);
                break;
            default:
                break;
        }
    }

    private static final void stepDown(Vehicle vehicle) {
        if (vehicle.tier > 0) {
            vehicle.tier--;
        }
        switch (vehicle.tier) {
            case 0:
                vehicle.addFlag(32);
                break;
            case 1:
                vehicle.addFlag(64);
                break;
            case 2:
                vehicle.addFlag(2048);
                break;
            case 3:
                vehicle.addFlag(256);
                break;
            default:
                break;
        }
    }

    static final void shiftTiers() {
        if (leftAhead) {
            stepUp(leftPaddle);
            stepDown(rightPaddle);
        } else {
            stepUp(rightPaddle);
            stepDown(leftPaddle);
        }
    }

    private static final void finishLevel() {
        Stage.running = false;
        bonusActive = false;
        if (outcome > 4) {
            // Outcomes 5 and above are bonus results. bonusOutcome holds outcome - 5, so outcome 7
            // gives 2.
            bonusOutcome = outcome - 5;
            finished = true;
            bonusActive = true;
            showBonus = true;
            levelSelect = 3;
        }
        if (stageKind == 6) {
            levelSelect = 0;
            finished = true;
        }
        // Order matters here. State 13 is the default, and it is replaced by 21 when outcome is 4
        // and no record was added yet. stageKind 6 overrides the levelSelect of 3 set for a bonus
        // outcome.
        gameState = 13;
        statusSprite.frame = 0;
        if (stageKind == 6) {
            finished = true;
        }
        if (outcome == 4 && !recordAdded) {
            gameState = 21;
            levelSelect = 6;
        } else {
            phaseTimer = 0;
        }
    }

    // Draws a message whose lines are separated by '*'.
    private static final void drawWrappedMessage(Graphics graphics, int index, int y, int lineHeight) {
        int start = -1;
        int end;
        // "A*B*C" draws A at y, B at y+lineHeight and C at y+2*lineHeight. A trailing '*' draws an
        // empty last line.
        while ((end = messages[index].indexOf("*", start + 1)) != -1) {
            drawText(graphics, 0, 64, y, messages[index].substring(start + 1, end), 2);
            start = end;
            y += lineHeight;
        }
        drawText(graphics, 0, 64, y, messages[index].substring(start + 1, messages[index].length()), 2);
    }

    private static final void drawFrameBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(-10288775);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(-13694362);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(-1);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(-5281114);
        graphics.drawRect(x, y, width, height);
    }

    private static final void drawAd(Graphics graphics, int x, int y, int width, int height) {
        int line = 0;
        int pos = 0;
        int count = 0;
        int yLast = 0;
        int yy = y;
        int sfh = screenPanels[1].getWidth();
        drawFrameBox(graphics, x, y - 5, width, height);
        setTextColor(1, -3836673, -1);
        String s = "Like*Valentine's*BlockBreaker?*Buy*BlockBreaker Deluxe*with more than*50 levels of action*packed fun from*the Cingular Media Mall!* ";
        for (count = 0; count < s.length(); count++) {
            // Text goes out only when a '*' is reached, so the part after the last '*' is never
            // drawn.
            if (pos == 5) {
                setTextColor(1, -2088896, -1);
            } else {
                setTextColor(1, -3836673, -1);
            }
            if (s.charAt(count) == '*') {
                String text = s.substring(line, count);
                line = count + 1;
                // Row 7 is left blank here, and its y is saved for the two-colour line drawn after
                // the loop.
                if (pos == 7) {
                    yLast = yy + pos * (sfh + 4);
                    text = "";
                }
                drawText(graphics, 1, 64, yy + pos * (sfh + 4), text, 2);
                // After row 2 the counter skips to 4, leaving one empty row.
                pos += pos == 2 ? 2 : 1;
            }
        }
        String s2 = "50 levels";
        String s3 = " of action";
        // The two parts are 9 and 10 characters long. xOf is minus one panel width, so the pair
        // shifts left by half a width.
        int xOf = (s2.length() - s3.length()) * sfh;
        setTextColor(1, -2088896, -1);
        drawText(graphics, 1, 64 + xOf / 2, yLast, s2, 1);
        setTextColor(1, -3836673, -1);
        drawText(graphics, 1, 64 + xOf / 2, yLast, s3, 0);
        setTextColor(1, -2088896, -1);
    }

    private final void loadResource(String filename, int size) {
        resourceBytes = new byte[size];
        try {
            InputStream stream = filename.getClass().getResourceAsStream(filename);
            stream.read(resourceBytes);
            stream.close();
            stream = null;
            System.gc();
        } catch (Exception e) {
        }
        // The buffer is published even when the read throws, so FrameSet always gets a size-byte
        // array.
        FrameSet.resourceData = resourceBytes;
    }
}
