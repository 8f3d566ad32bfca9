import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen
        extends GameCanvas implements Runnable {

    static final short[] resourceOffsets = {0, 1470, 2100, 2207, 2902, 5970, 6089, 7423, 7591, 7719, 7839, 7839, 8028,
            8256, 8377, 8499, 8607, 8762};
    static boolean firstRun = true;
    static boolean recordLoaded = false;
    static long lastSaveTime = -1L;
    static boolean saveDirty = false;
    static int saveSlot = 0;
    static int recordCount;
    static String[] levelNames;
    static String[] menuItems;
    static String[] optionItems;
    static String[] helpLines;
    static String[] aboutLines;
    static boolean soundEnabled = true;
    static int selectedLevel = 0;
    static int speedStep = 0;
    static int lastSpeed = 0;
    static int rampSpeed = 0;
    static int highScore = 0;
    static boolean rampActive = false;
    static boolean speedClamped = false;
    static long speedTimestamp = 0L;
    static int speedBonus = 0;
    static boolean musicEnabled = true;
    static int frameCounter = 0;
    static int animationTick = 0;
    static String[] rankNames = new String[5];
    static int[] themeColors = {9700036, 131821, 701718, 13303808, 14907656};
    static int[] stageThresholds = {19, 22, 31, 35, 39};
    static int[][] starPositions = {{62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}};
    static String[] messages;
    static SpriteSheet[] backgroundSprites;
    static SpriteSheet titleSprite;
    static SpriteSheet logoSprite = null;
    static int pauseReason;
    static int cursorX;
    static int cursorY;
    static int currentLevel = 1;
    static int levelCount;
    static int unlockedLevels;
    static boolean paused;
    static boolean musicPrefetched;
    static boolean gameOver = false;
    static int lineCount;
    static SpriteSheet buttonSprite = null;
    static SpriteSheet cursorSprite = null;
    static SpriteSheet iconSprite = null;
    static SpriteSheet frameSprite = null;
    static SpriteSheet panelSprite = null;
    static SpriteSheet menuSprite = null;
    static int inputCursor;
    static int volumeLevel;
    static int[] recordData;
    static SpriteSheet effectSprite;
    static SpriteSheet arrowSprite;
    static SpriteSheet markerSprite;
    static SpriteSheet[] digitSprites;
    static boolean showTutorial = true;
    static boolean vibrationEnabled = true;
    SpriteSheet overlaySprite;
    int barWidth = 95;
    int barHeight = 10;
    int marginX = 20;
    int marginY = 15;
    int[] selection = new int[3];
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static boolean needsRepaint = true;
    static boolean transitioning = false;
    int fadeStep = 0;
    static int subState = 0;
    int pendingKey = -1;
    String pendingMessage = null;
    static long stateStartTime = 0L;
    static boolean running = true;
    static int menuScroll = 0;
    static int menuCount = 0;
    static String[] creditLines;
    static int creditScroll = 0;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean firePressed;
    static int comboCount = 0;
    static int bonusCount = 0;
    static boolean bonusActive = false;
    static int bonusTimer = 0;
    static boolean softKeyPressed = false;
    static int loadingStyle = -1;
    static String[] tipLines;
    static int tipIndex;
    static int tipCount;
    static int flashTimer = 0;
    static boolean flashOn = false;
    static int shakeX = 0;
    static int shakeY = 0;
    static int currentTrack = -1;
    private static Player[] players = new Player[20];
    private static VolumeControl[] volumeControls = new VolumeControl[20];
    static boolean audioAvailable = true;
    static SpriteSheet[] fonts;
    static SpriteSheet lifeIcon;
    static int viewX;
    static int viewY;
    static SpriteSheet cursorIcon;
    static Piece[] pieces;
    static int pieceCount = 0;
    static boolean[] pieceActive;
    static SpriteSheet[] pieceSprites;
    static Actor[] actors;
    static int actorCount;
    static SpriteSheet playerSprite;
    static SpriteSheet enemySprite;
    static Actor[] opponents = new Actor[5];
    static boolean[] opponentActive;
    static boolean[] opponentVisible;
    static boolean[] opponentFinished;
    static SpriteSheet shadowSprite;
    static SpriteSheet[] trackSprites;
    static int trackLength;
    static int trackPosition;
    static SpriteSheet finishSprite;
    static SpriteSheet startSprite;
    static Random random = new Random();
    static int raceTime = 0;
    static int raceLap;
    static int menuIndex;
    static int menuTop;
    static Gauge gauge;
    static int difficulty;
    static boolean boostReady = false;
    static Unit playerUnit;
    static Unit rivalUnit;
    static int[] baseSpeeds = {768, 768, 768, 768, 1024};
    static int[] turnRates = {8, 7, 7, 6, 6};
    static int[] maxSpeeds = {512, 768, 1024, 1280, 1536};
    static int boostCount = 0;
    static boolean boostUsed = false;
    static int checkpoint = 0;
    static int gameMode = 0;
    static boolean firstRace = true;
    static boolean matchMode = false;
    static int matchRound = 0;
    static boolean freePlay = false;
    static int rightScore = 0;
    static int leftScore = 0;
    static boolean matchOver = false;
    static int winner = 0;
    static Item[] items;
    static int itemCount;
    static int collected = 0;
    static boolean itemTaken;
    Actor focusActor;
    int cameraX = 0;
    int cameraY = 0;
    int cameraZ;
    int targetX = 0;
    int targetY = 0;
    int targetZ = 0;
    static int lives;
    static int lastKey = -1;
    static long lastKeyTime = -1L;
    static long money = 100L;
    static boolean keyRepeat;
    static long[] bestTimes;
    static int speedMultiplier = 1;
    static boolean showHud = true;
    static boolean showMap = true;
    static Graphics offscreenGraphics;
    static int mapScale;
    static int[] mapX;
    static int[] mapY;
    static int[][] mapPoints;
    static boolean mapLoaded = false;
    static boolean mapVisible = false;
    static int mapSize;
    static int maxLives = 5;
    static boolean exitRequested = false;
    static boolean restartRequested = false;
    static String[] scoreTexts = new String[3];
    static int scoreX;
    static int scoreY;
    static boolean newRecord = false;
    static boolean recordSaved = false;
    static boolean recordShown = false;
    static int countdown = 0;
    static long countdownStart = 0L;
    static int resultX;
    static int resultY;
    static String resultText;
    static boolean resultReady = false;
    static Image backBuffer;
    static SpriteSheet[] explosionSprites;
    static boolean backgroundDirty = true;
    static boolean hudHidden = false;
    /**
     * 180000 ms is three minutes.
     */
    static long timeLeft = 180000L;
    static long timerStart;
    boolean firstPaint = true;
    static boolean canPause = true;
    static boolean timeExpired = false;
    static SpriteSheet[] boardSprites = null;
    static SpriteSheet paperSprite = null;
    static String leftSoftLabel = "";
    static String rightSoftLabel = "";
    static long shownMoney;
    static int shownSecond;
    static int shownLeftScore;
    static int shownRightScore;
    static int shownLives;
    static long lastHudDraw = 0L;
    static boolean hudChanged = false;
    static boolean hudInitialized = false;
    static boolean scoreShown = false;
    static boolean hudDirty = false;
    static boolean compactText = false;
    static int messageTimer = 0;
    static int messageX = 0;
    static int messageY = 0;
    static int messageType = 0;
    static int messageFont = 1;
    static String messageText = "";
    static boolean messageVisible = false;
    static boolean forceHudRefresh = false;
    static int dialogIndex = 0;
    static int dialogPage = 1;
    static int dialogCount = 0;
    static int dialogResult = 0;
    static int optionIndex = 0;
    static int optionCount = 0;
    static int optionValue = 0;
    static boolean optionsChanged = true;
    static int[][] gradientColors = {{3182832, 53488, 15790320, 53488, 3182832},
            {61552, 11595824, 15790288, 11595824, 61552},
            {12644352, 15790112, 15790288, 15790112, 12644352}, {61552, 11595824, 15790288, 11595824, 61552}};
    int gradientStep;
    int gradientOffset;
    static StringBuffer[] wrappedLines = new StringBuffer[17];
    static boolean textWrapped = false;
    static long popupCount = 0L;
    int[] columnOffsets = {0, 25, 40, 57, 66};
    static boolean fadeActive = false;
    static int fadeTarget = -1;
    static int[] fireColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] lineBuffer = new int[320];
    static long lastFrameTime = 0L;
    static long frameDuration = 0L;
    static boolean limitFrameRate = true;
    static Image splashImage = null;
    static int splashState = -1;
    static boolean splashDone;
    static boolean showSplash = true;
    /**
     * This matches the 128x160 area that every clip and fill here assumes.
     */
    Image screenImage = Image.createImage(128, 160);
    static String hintText = null;
    static int hintTimer = 0;
    static int hintIndex;
    static int keyPressedState = 0;
    static int keyState = 0;
    static int keyReleasedState = 0;
    static int keyHeldTime = 0;
    static int lastKeyState = 0;
    static int gameState = 10;
    static int nextState = 0;
    static boolean stateChanged = false;
    static int stateTimer = 0;
    static boolean loadingDone = false;
    static boolean loadingStarted = false;
    static boolean loadingFailed = false;
    static long loadStartTime = 0L;
    static long pauseStart = -1L;
    static long pauseDuration;
    static long idleTimeout = 5000L;
    static long idleStart = -1L;
    static int idleCount = 0;
    static int demoIndex = 0;
    static long demoTime = 0L;
    static int demoStep = 0;
    long lastTick = 0L;
    static boolean slowDevice = false;
    static long totalTime = 0L;
    static long bestTime = 0L;
    static long lapTime = 0L;
    static long bestLap = 0L;
    static byte[] saveData;
    int inputPosition = 0;
    int inputLength = 0;
    public String[] inputLines = null;
    public int inputLineCount = 0;
    static int codeIndex = 0;
    static byte[] codeData;
    String inputText = "";
    /**
     * 64 characters, so an index from 0 to 63 picks exactly one.
     */
    private static String codeAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    private static final void setFontColors(int font, int foreground, int background) {
        // Palette entries 1 and 2 of the font's current frame are changed, so select the frame
        // first.
        fonts[font].colors[fonts[font].frame][1] = foreground;
        fonts[font].colors[fonts[font].frame][2] = background;
    }

    // Speed value between the level minimum and 1408, driven by the gauge fill or a timed ramp.
    static final int computeSpeed() {
        int result = 0;
        // The slowest speed rises by 5 per difficulty step: difficulty 0 gives 832, difficulty 4
        // gives 852. The fastest is always 1408.
        int minSpeed = 832 + 5 * difficulty;
        if (!matchMode && !freePlay && !Gauge.frozen) {
            int level = Gauge.value;
            if (level != Gauge.maximum) {
                // Below a full gauge, the level drops by four fifths of the missing part. With
                // maximum 100 and value 50, the level is 50 - 40 = 10. Under about 55% it goes
                // negative, and the speed is then clamped at 1408.
                level = Gauge.value - (Gauge.maximum - Gauge.value) * 4 / 5;
            }
            // A lower level means a higher speed. At difficulty 0 and level 10 of 100: 1408 -
            // 576*10/100 = 1351. Gauge.maximum must be nonzero or this division throws.
            int speed = 1408 - (1408 - minSpeed) * level / Gauge.maximum;
            if (speed > 1408) {
                speed = 1408;
            }
            // Outside a ramp, speed may grow by at most one gauge unit's worth per call: 576/100 =
            // 5 at difficulty 0. Decreases are not limited.
            if (speed - lastSpeed > (1408 - minSpeed) / Gauge.maximum && !rampActive) {
                speed = lastSpeed + (1408 - minSpeed) / Gauge.maximum;
                speedClamped = true;
            }
            // This subtracts 832 and adds 5*difficulty, unlike minSpeed. At difficulty 0, a speed
            // of 1351 gives (1351-832)/15 = 34 per second of ramp.
            speedStep = (speed - 832 + 5 * difficulty) / 15;
            if (!rampActive) {
                // Within 200 ms of the last sample, the cached speed is returned, raised to at
                // least minSpeed. The timestamp is not advanced.
                if (System.currentTimeMillis() - speedTimestamp <= 200L && speedTimestamp != 0L) {
                    if (lastSpeed < minSpeed) {
                        lastSpeed = minSpeed;
                    }
                    return lastSpeed;
                }
                speedTimestamp = System.currentTimeMillis();
                if (speedBonus != 0) {
                    // Each bonus point adds 256. The result is clamped back into minSpeed..1408.
                    speed += speedBonus * 256;
                    if (speed < minSpeed) {
                        speed = minSpeed;
                    }
                    if (speed > 1408) {
                        speed = 1408;
                    }
                }
                lastSpeed = speed;
                return speed;
            }
            // A ramp that starts before any sample was taken stays at minSpeed.
            if (speedTimestamp == 0L) {
                return minSpeed;
            }
            int elapsedSeconds = 1;
            if (speedTimestamp != 0L) {
                elapsedSeconds = (int) ((System.currentTimeMillis() - speedTimestamp) / 1000L);
            }
            // The ramp climbs speedStep per whole second for 15 seconds. After that it ends and
            // restarts the sampling window, returning the last ramp value once more.
            if (elapsedSeconds <= 15) {
                rampSpeed = speedStep * elapsedSeconds + 832 + 5 * difficulty;
                lastSpeed = rampSpeed;
            } else {
                rampActive = false;
                speedTimestamp = System.currentTimeMillis();
            }
            return rampSpeed;
        }
        // Match, free play or a frozen gauge use a fixed base of 1280, adjusted only by the bonus.
        int speed = 1280;
        if (speedBonus != 0) {
            speed += speedBonus * 256;
            if (speed < minSpeed) {
                speed = minSpeed;
            }
            if (speed > 1408) {
                speed = 1408;
            }
        }
        return speed;
    }

    public static final int sign(int value) {
        // Zero counts as positive.
        return value >= 0 ? 1 : -1;
    }

    // Little-endian 16-bit value at the start of the array.
    public static final int readShort(byte[] data) {
        // The & 0xff masks stop Java's signed bytes from sign-extending. {0x34, 0x12} gives
        // 0x1234, always in 0..65535.
        return data[0] & 0xff | (data[1] & 0xff) << 8;
    }

    public static final int readShortAt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    // Little-endian 32-bit value at the start of the array.
    public static final int readInt(byte[] data) {
        // Byte 3 lands in the sign bit, so values from 0x80 upward in that byte give a negative
        // int.
        return data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
    }

    private static final boolean updateMenuSelection(int count) {
        if ((keyState & 0x505) != 0) {
            menuIndex--;
        }
        if ((keyState & 0x500a) != 0) {
            menuIndex++;
        }
        // This wraps -1 to count-1 and count to 0. count must be positive. Up and down in the same
        // frame cancel out.
        menuIndex = (menuIndex + count) % count;
        boolean selected = (keyState & 0x80810) != 0;
        softKeyPressed = false;
        // This bit selects just as the other select bits do, but it also records that the soft key
        // caused it.
        if ((keyState & 0x100000) != 0) {
            selected = true;
            softKeyPressed = true;
        }
        // The first two entries select without the sound.
        if (selected && menuIndex != 0 && menuIndex != 1) {
            playSound(5, 1);
        }
        return selected;
    }

    private static final void drawSoftKeys(Graphics graphics) {
        if (leftSoftLabel.compareTo("") == 0 && rightSoftLabel.compareTo("") == 0) {
            return;
        }
        setFontColors(0, -11270772, -1);
        SpriteSheet.graphics = graphics;
        // With gameState fixed at 40, the first alternative in the parentheses (gameState >= 42)
        // cannot hold. The bar is painted only in state 40 when subState is not 20, 47 or 49.
        if (gameState == 40 && subState != 20 && subState != 49 && (gameState >= 42 && gameState != 43
                && gameState != 47 && gameState != 45 && gameState != 21 && gameState != 50
                && gameState != 49 && gameState != 60 || gameState == 40 && subState != 47)) {
            if (gameState == 40 && subState == 39) {
                graphics.setColor(themeColors[0]);
            } else if (gameMode >= 0 && gameMode < 5) {
                graphics.setColor(-10288775);
            } else {
                graphics.setColor(themeColors[0]);
            }
            // This covers the bottom-left corner under the left label, 35 px wide and 8 px high.
            graphics.fillRect(0, 152, 35, 8);
        }
        if (leftSoftLabel.compareTo("") != 0) {
            drawText(graphics, 0, 1, 152, leftSoftLabel, 0);
        }
        if (rightSoftLabel.compareTo("") != 0) {
            drawText(graphics, 0, 127, 152, rightSoftLabel, 1);
        }
    }

    private static final void drawLoadingBar(Graphics graphics, int percent) {
        rightSoftLabel = "";
        leftSoftLabel = "";
        int offsetY = 0;
        int offsetX = 0;
        // Style -1 clears the whole 128x160 screen and shows a caption. Any other style draws a
        // small bar at an offset of (70, 104).
        if (loadingStyle == -1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(-10288775);
            graphics.fillRect(0, 0, 128, 160);
            drawText(graphics, 1, 64, 78, messages[95], 2);
        } else {
            offsetY = 104;
            offsetX = 70;
            messages[95].indexOf(".");
        }
        if (loadingStyle != -1) {
            graphics.setColor(-16777216);
            graphics.drawRect(offsetX - 1, 95 + offsetY - 1, 37, 4);
            graphics.setColor(16730112);
            graphics.drawRect(offsetX, 95 + offsetY, 35, 2);
            graphics.setColor(65535);
            // The fill is 35 px at 100% and 17 px at 50%. At 0% the width is -1 and nothing is
            // filled.
            graphics.fillRect(1 + offsetX, 96 + offsetY, percent * 35 / 100 - 1, 1);
        } else {
            graphics.setColor(7995628);
            graphics.drawRect(40, 98 + offsetY, 48, 7);
            graphics.setColor(3724031);
            graphics.drawRect(39, 97 + offsetY, 50, 9);
            graphics.setColor(2765820);
            graphics.drawRect(38, 96 + offsetY, 52, 11);
            graphics.setColor(65535);
            // The fill spans up to 47 px: 50% gives 22 px, and low percentages give a width of
            // zero or less, which draws nothing.
            graphics.fillRect(41, 101 + offsetY, percent * 50 / 100 - 3, 2);
            graphics.setColor(-2088896);
            graphics.drawLine(41, 100 + offsetY, 40 + percent * 50 / 100 - 3, 100 + offsetY);
            graphics.drawLine(41, 103 + offsetY, 40 + percent * 50 / 100 - 3, 103 + offsetY);
            graphics.setColor(-2088896);
            graphics.drawLine(41, 99 + offsetY, 40 + percent * 50 / 100 - 3, 99 + offsetY);
            graphics.drawLine(41, 104 + offsetY, 40 + percent * 50 / 100 - 3, 104 + offsetY);
        }
    }

    // Tells whether any value shown in the HUD changed since it was last drawn.
    private static final boolean hudNeedsRedraw() {
        // Only the units digit of the remaining seconds is compared, so a new second always counts
        // as a change. The cast applies to timeLeft before the division.
        int secondUnits = (int) timeLeft / 1000 % 10;
        if (!matchMode) {
            if (shownSecond == secondUnits && shownMoney == money && shownLives == lives && !forceHudRefresh
                    && !hudDirty) {
                return false;
            }
        } else if (shownLeftScore == leftScore && shownRightScore == rightScore) {
            // In match mode, unchanged scores still report one redraw the first time through. This
            // path leaves hudChanged untouched.
            if (!scoreShown) {
                scoreShown = true;
                return true;
            }
            return false;
        }
        hudChanged = true;
        return true;
    }

    public static final void drawArrow(Graphics graphics, int x, int y, int direction, int color) {
        graphics.setColor(color != 16711935 ? -16777216 : -1);
        switch (direction) {
            case 1:
                arrowSprite.drawFrame(2, x, y, 0);
                break;
            case 2:
                arrowSprite.drawFrame(1, x, y, 0);
                break;
            case 3:
                arrowSprite.drawFrame(3, x, y, 0);
                break;
            case 4:
                arrowSprite.drawFrame(0, x, y, 0);
                break;
            default:
                break;
        }
    }

    private static final void drawHud(Graphics graphics, boolean large) {
        graphics.setClip(0, 0, 128, 160);
        fonts[1].frame = 1;
        fonts[0].frame = 3;
        if (hintTimer != 0 && hintText != null && !matchMode) {
            drawText(graphics, 0, 64, 141, hintText, 2);
        }
        // 125000 ms gives 125 s, which is 2 min 5 s and prints "2:05". The minute digits are added
        // as numbers, not joined.
        int totalSeconds = (int) timeLeft / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int minuteTens = minutes / 10 % 10;
        int minuteUnits = minutes % 10;
        int secondTens = seconds / 10 % 10;
        int secondUnits = seconds % 10;
        String clock = new StringBuffer().append(minuteTens + minuteUnits).append(":").append(secondTens)
                .append(secondUnits).toString();
        if (!matchMode) {
            if (large) {
                compactText = false;
                drawText(graphics, 0, 64, 30, new StringBuffer().append(messages[96]).append(clock).toString(), 2);
                drawText(graphics, 1, 64, 55, new StringBuffer().append(messages[97]).append(money).toString(), 2);
            } else {
                compactText = true;
                drawText(graphics, 1, 111, 1, clock, 2);
                drawText(graphics, 1, 62, 1, new StringBuffer().append("$").append(money).toString(), 2);
            }
            drawText(graphics, 1, 11, 1, new StringBuffer().append("").append(lives).toString(), 0);
            compactText = false;
            // These record what was drawn, so hudNeedsRedraw compares against the screen and not
            // against the last values it was given.
            shownSecond = secondUnits;
            shownMoney = money;
            shownLives = lives;
        } else if (gameMode != 2) {
            compactText = true;
            if (gameMode != 4 && gameMode < 5) {
                lifeIcon.frame = 0;
                // One icon for each point short of 6, centered on the 128 px width. A leftScore of
                // 6 or more draws none.
                int startX = (128 - (6 - leftScore) * lifeIcon.frameWidth()) / 2;
                for (int icon = 0; icon < 6 - leftScore; icon++) {
                    lifeIcon.drawFrame(0, startX + lifeIcon.frameWidth() * icon, 2, 0);
                }
                lifeIcon.frame = 0;
            } else {
                drawText(graphics, 1, 64, 0,
                        new StringBuffer().append("").append(leftScore).append(":").append(rightScore).toString(), 2);
                compactText = false;
            }
            compactText = false;
            shownLeftScore = leftScore;
            shownRightScore = rightScore;
        }
    }

    // Replaces spaces with '\\' line-break markers so that no line is wider than width characters.
    private static final void wrapText(String text, int width, int slot) {
        int position = 0;
        int textLength = text.length();
        wrappedLines[slot] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            for (int offset = 0; offset < width; offset++) {
                // A '\\' already present inside the next window moves the line start past it.
                if (position + offset < textLength && wrappedLines[slot].charAt(position + offset) == '\\') {
                    position += offset + 1;
                }
            }
            position += width;
            if (position >= textLength) {
                // The last character is always overwritten with a marker, so the text should end
                // in a space or filler. An empty text throws here.
                wrappedLines[slot].setCharAt(textLength - 1, '\\');
                done = 1;
            }
            if (done == 0) {
                if (wrappedLines[slot].charAt(position) == ' ') {
                    wrappedLines[slot].setCharAt(position, '\\');
                    continue;
                }
                // This steps back to the nearest space. It relies on a space lying inside the
                // window, or it reaches earlier text or index -1.
                for (; wrappedLines[slot].charAt(position) != ' '; position--) {}
                wrappedLines[slot].setCharAt(position, '\\');
            }
        }
    }

    // Draws text split at '\\' markers, one line per marker.
    private static final void drawWrappedText(String text, int x, int y, int anchor, int font) {
        int lineStart = 0;
        int line = 0;
        int lineHeight = 8;
        if (font == 1) {
            lineHeight = 11;
        }
        // Only text ending at a marker is drawn, so anything after the last '\\' is dropped.
        // wrapText always ends the text with one.
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\\') {
                String lineText = text.substring(lineStart, pos);
                lineStart = pos + 1;
                // This draws into SpriteSheet.graphics, which must already be set.
                drawText(SpriteSheet.graphics, font, x, y + line * lineHeight, lineText, anchor);
                line++;
            }
        }
    }

    // A '*' in the message splits it into two lines.
    private final void drawPopup(String message) {
        int extraHeight = 0;
        // 42 is '*'. The box width then comes from the first part only, so the second part should
        // not be longer.
        int starIndex = message.indexOf(42);
        // Allows 4 px per character plus 10: "OK" gives 18 px, placed at x = 55 to center on 64.
        int boxWidth = message.length() * 4 + 10;
        if (starIndex != -1) {
            extraHeight = 10;
            boxWidth = starIndex * 4 + 10;
        }
        popupCount += 1L;
        drawPanel(SpriteSheet.graphics, 64 - boxWidth / 2, 90, boxWidth, 15 + extraHeight);
        if (extraHeight == 0) {
            drawText(SpriteSheet.graphics, 0, 64, 95, message, 2);
        } else {
            drawText(SpriteSheet.graphics, 0, 64, 95, message.substring(0, starIndex), 2);
            drawText(SpriteSheet.graphics, 0, 64, 105, message.substring(starIndex + 1), 2);
        }
    }

    private final void drawPaperBackground() {
        Graphics graphics = SpriteSheet.graphics;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16775314);
        graphics.fillRect(0, 0, 128, 160);
        paperSprite.drawFrame(0, 0, 0, 0);
        paperSprite.drawFrame(1, 64, 0, 0);
        // 38 strips 3 px apart run from y = 37 down to y = 148, on both the left and the right
        // edge.
        for (int row = 0; row < 38; row++) {
            paperSprite.drawFrame(2, 0, 37 + row * 3, 0);
            paperSprite.drawFrame(2, 125, 37 + row * 3, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.drawLine(1, 158, 126, 158);
    }

    private final void drawSummaryPage() {
        drawPaperBackground();
        drawText(SpriteSheet.graphics, 1, 64, 42, messages[102], 2);
        // The text is wrapped only once. The amount shown stays at its value from the first draw
        // until textWrapped is cleared.
        if (!textWrapped) {
            wrapText(new StringBuffer().append(messages[103]).append("$").append(money).append(". ").toString(), 30,
                    6);
        }
        drawWrappedText(new String(wrappedLines[6]), 6, 58, 0, 0);
        // Slot 6 is kept for this page and slot 5 for the reward page, but both pages share this
        // flag.
        textWrapped = true;
    }

    private final void drawRewardPage() {
        setFontColors(1, -2088896, -1);
        drawPaperBackground();
        drawText(SpriteSheet.graphics, 1, 64, 42, messages[104], 2);
        drawText(SpriteSheet.graphics, 1, 64, 52, messages[205], 2);
        if (!textWrapped) {
            wrapText(messages[105], 30, 5);
        }
        drawText(SpriteSheet.graphics, 1, 64, 130, new StringBuffer().append("$").append(money).toString(), 2);
        drawWrappedText(new String(wrappedLines[5]), 8, 75, 0, 0);
        textWrapped = true;
    }
}
