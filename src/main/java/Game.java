/*
 * Runs a block-breaking game on a 128x160 MIDP game canvas, covering asset loading, menus, a map
 * of tables, play and the result screens. The constructor starts a thread whose run loop charges
 * the level clock, forces a synchronous repaint and waits out at least 16 ms per frame. paint
 * turns raw key bits into per-frame edges and hands control to updateState, a state machine on
 * gameState that passes the result screens on to updateResultStates. Nearly all data is static and
 * shared: key callbacks write bitmasks that paint consumes, drawing helpers go through
 * FrameSet.graphics, and the loaders pass pack bytes through resourceBytes and FrameSet.data.
 * Progress lives in one fixed-layout record that saveProgress writes and loadProgress reads back
 * field by field in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Every screen is drawn from paint. Because the game state sits in static fields, a second
 * instance would share all of it with the first.
 */
public final class Game extends GameCanvas implements Runnable {
    /**
     * Stored in the last byte of the progress record. While it is false, confirming on the cleared
     * screen of table 3 returns to the map and advances levelNumber instead of starting the next
     * level.
     */
    static boolean extraUnlocked = false;
    static int savedValue;
    static String[] menuItems;
    static String[] optionItems;
    static int frameCounter = 0;
    static int tickCount = 0;
    static int menuCursor = 0;
    static int scrollOffset = 0;
    static int selection = 0;
    static boolean paused = false;
    static long lastFrameTime = 0L;
    static int delayTicks = 0;
    static int volume = 0;
    static String[] highScoreNames = new String[5];
    static int[] scoreTable = {9700036, 131821, 701718, 13303808, 14907656};
    static int[] paddleWidths = {19, 22, 31, 35, 39};
    static int[][] spotPositions = {{62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}};
    static String[] messages;
    static FrameSet[] iconSprites;
    static FrameSet cursorSprite;
    static int stageIndex;
    static int seedValue;
    static FrameSet overlaySprite = null;
    static FrameSet borderFrames;
    static FrameSet menuSheet;
    static FrameSet arrowSprite;
    static FrameSet[] backgrounds;
    int spacing = 20;
    int lineHeight = 15;
    static boolean inGame;
    static boolean dialogVisible = false;
    static boolean allLettersCollected = false;
    static FrameSet[] fonts;
    static FrameSet hudSprite;
    static int menuFocus;
    static FrameSet pickupFrames;
    static FrameSet[] debrisSprites;
    /**
     * One flag per table, set when a table's bricks are all gone and saved with the progress
     * record. State 28 starts the secret table once all five are set.
     */
    static boolean[] tablesCompleted;
    /**
     * Fifty letter flags, allocated in state 10 and saved in the progress record. updateExit sets
     * entry levelNumber for levels below 7, drawBonusLetters reads entries 0 to 4, and
     * drawLevelInfo counts them in blocks of ten.
     */
    static boolean[] lettersCollected;
    static FrameSet[] letterSprites;
    static FrameSet mapSprite;
    static FrameSet ballSprite;
    static int helpPage;
    /**
     * The level being played. startLevel drops it through releaseLevel and builds a new one each
     * time.
     */
    static GameLevel level;
    static int levelNumber;
    static int tableOffset = 0;
    static int tableIndex = 0;
    static boolean playing = false;
    static boolean bonusMode = false;
    /**
     * Bit set of tips already shown: bits 2, 4, 5 and 6 belong to tables 0 to 3, and bit 3 is set
     * together with bit 4.
     */
    static int shownTips = 0;
    /**
     * Counts down when the last ball is lost. loadProgress ORs four saved bytes into it, so it
     * must be 0 before loading.
     */
    static int lives;
    /**
     * Earned from pickups and exits, and also the score that insertHighScore ranks. Only its low
     * 32 bits survive a save.
     */
    static long money = 100L;
    static Graphics screenGraphics;
    static int menuIndex;
    /**
     * State that state 33 moves to once the dialog ends. startDialog resets it to 15, so a caller
     * that wants another follow-up, as state 27 does with 28, sets it after calling startDialog.
     */
    static int nextState = 5;
    /**
     * drawDialog shows dialogLines[dialogIndex]. With a dialog length of 1, only entry 0 is read.
     */
    static String[] dialogLines = new String[3];
    static int dialogLine;
    static Image backgroundImage;
    static FrameSet[] buttonSprites;
    static boolean moneyDoubled = false;
    static FrameSet[] characters = null;
    static FrameSet paperSprite = null;
    static String leftSoftKey = "";
    static String rightSoftKey = "";
    static int characterX = 0;
    static int dialogY = 0;
    /**
     * Wrapped copies built by wrapText, one per slot: 0 to 3 for the help pages, 4 for the dialog,
     * 5 for the reward page and 6 for the summary page.
     */
    static StringBuffer[] wrappedLines = new StringBuffer[17];
    static boolean helpShown = false;
    /**
     * x offsets from 10 for the five letters on the bonus letters screen.
     */
    int[] columnOffsets = {0, 25, 40, 57, 66};
    /**
     * Set once the current help page has been drawn into helpBuffer. Clearing it makes
     * drawHelpPages rebuild the page on the next frame.
     */
    static boolean helpPageRendered = false;
    static int splashState = -1;
    static Image splashImage = null;
    /**
     * Off-screen copy of the current help page, so the page's text is wrapped and drawn once
     * instead of on every frame.
     */
    Image helpBuffer = Image.createImage(128, 160);
    /**
     * This frame's newly pressed key bits, copied from pressedKeys at the top of updateState. In
     * keyMask's bits, 0x80810 is 0x80000 (code -7), 0x800 (key 5) and 0x10 (code -5), the confirm
     * test most screens use. 0x100000 (code -6) is the back or pause key.
     */
    static int keys = 0;

    /**
     * Draws the bonus letters screen over the pre-rendered paper in backgroundImage: a two-line
     * heading from messages[106] split at '*', each collected letter of the first five, and a line
     * saying how many remain. It sets allLettersCollected, which state 45 needs before the right
     * key starts the bonus table, and never clears it.
     */
    private final void drawBonusLetters() {
        FrameSet.graphics.drawImage(backgroundImage, 0, 0, 0);
        int separator = messages[106].indexOf("*");
        drawText(FrameSet.graphics, 1, 64, 20, messages[106].substring(0, separator), 2);
        // The second heading line starts after the '*' and stops one character short of the end,
        // so the message's last character is not shown.
        drawText(FrameSet.graphics, 1, 64, 30, messages[106].substring(separator + 1, messages[106].length() - 1), 2);
        drawText(FrameSet.graphics, 1, 64, 60, messages[107], 2);
        drawText(FrameSet.graphics, 0, 10, 85, "........... ...... ....... ... .....................", 0);
        // Counts down from 5 for each collected letter. For example, with letters 0 and 3
        // collected it ends at 3, which selects the plural line with the number placed between
        // messages 108 and 109.
        int missing = 5;
        for (int index = 0; index < 5; index++) {
            if (lettersCollected[index]) {
                // columnOffsets gives each letter's x offset from 10, so letter 2 is drawn at x
                // 50.
                drawText(FrameSet.graphics, 0, 10 + columnOffsets[index], 83, messages[76 + index], 0);
                missing--;
            }
        }
        // Exactly one missing letter uses messages[110]. None missing uses messages[111].
        if (missing != 0) {
            if (missing == 1) {
                drawText(FrameSet.graphics, 1, 64, 110, messages[110], 2);
            } else {
                drawText(FrameSet.graphics, 1, 64, 110, messages[108] + " " + missing + " " + messages[109], 2);
            }
        } else {
            drawText(FrameSet.graphics, 1, 64, 110, messages[111], 2);
            allLettersCollected = true;
        }
    }

    /**
     * Shows the two help pages. Page text goes through drawText and drawWrappedText, which draw
     * into FrameSet.graphics, so the method points that field at helpBuffer while the page is
     * built and restores the screen graphics and font 0's palette afterward. Any new key press
     * turns the page: the back key goes back and any other key goes forward. Going past page 1
     * opens the map in state 21. Going back from page 0 enters state 20, which first moves the map
     * cursor to the current table.
     */
    private final void drawHelpPages() {
        if (!helpPageRendered) {
            // render the current page once into the off-screen buffer
            Graphics bufferGraphics = helpBuffer.getGraphics();
            Graphics screen = FrameSet.graphics;
            FrameSet.graphics = bufferGraphics;
            int savedPalette = fonts[0].paletteIndex;
            drawPaperBackground();
            fonts[0].paletteIndex = 2;
            switch (helpPage) {
                case 0:
                    drawText(FrameSet.graphics, 1, 64, 40, messages[112], 2);
                    wrapText(messages[98], 32, 0);
                    drawWrappedText(new String(wrappedLines[0]), 6, 64, 0, 0);
                    wrapText(messages[99], 32, 1);
                    drawWrappedText(new String(wrappedLines[1]), 6, 108, 0, 0);
                    break;
                case 1:
                    wrapText(messages[100], 31, 2);
                    drawWrappedText(new String(wrappedLines[2]), 6, 44, 0, 0);
                    wrapText(messages[101], 31, 3);
                    drawWrappedText(new String(wrappedLines[3]), 6, 95, 0, 0);
                    // Once page 1 has been seen, the first item of the main menu skips the help
                    // and goes straight to the map.
                    helpShown = true;
                    break;
                default:
                    break;
            }
            fonts[0].paletteIndex = savedPalette;
            FrameSet.graphics = screen;
            helpPageRendered = true;
        }
        // The buffered page is copied to the screen on every frame, whether or not it was rebuilt
        // this frame.
        FrameSet.graphics.drawImage(helpBuffer, 0, 0, 0);
        // keys holds only this frame's new presses, so a held key turns just one page.
        if (keys != 0) {
            helpPageRendered = false;
            if ((keys & 0x100000) != 0) {
                helpPage--;
            } else {
                helpPage++;
            }
            if (helpPage == 2) {
                helpPage = 0;
                gameState = 21;
            } else if (helpPage == -1) {
                helpPage = 0;
                gameState = 20;
            }
            keys = 0;
        }
    }

    /**
     * Compact HUD for the pause menu: the HUD frame at (1, 2), then lives left-anchored at x 11
     * and money centred.
     */
    private static final void drawHud() {
        hudSprite.paintFrame(0, 1, 2, 0);
        // compactText is set only around the two HUD strings so other text keeps the normal size.
        compactText = true;
        drawText(FrameSet.graphics, 1, 11, 1, "" + lives, 0);
        drawText(FrameSet.graphics, 1, 64, 1, "$" + money, 2);
        compactText = false;
    }

    /**
     * Draws one frame of the table character's dialog. The character slides left 10 px a frame and
     * stops at x 75; a 40-px-wide character, for example, is drawn at 88, then 78, then 75. The
     * text appears only once it has arrived. The panel at panelY is a filled rounded box with
     * three outlines, each 1 px further in.
     */
    private final void drawDialog(Graphics graphics) {
        // slide the character in from the right
        if (characterX > 75) {
            characterX -= 10;
            if (characterX < 75) {
                characterX = 75;
            }
        }
        characters[tableIndex].paintFrame(0, characterX, 80, 0);
        graphics.setColor(-13694362);
        graphics.fillRoundRect(2, panelY, 123, 50, 20, 20);
        graphics.setColor(-13694362);
        graphics.drawRoundRect(2, panelY, 123, 50, 20, 20);
        graphics.setColor(-1);
        graphics.drawRoundRect(3, panelY + 1, 121, 48, 20, 20);
        graphics.setColor(-5281114);
        graphics.drawRoundRect(4, panelY + 2, 119, 46, 19, 19);
        // State 33 also waits for characterX to reach 75 before a confirm press counts, so a line
        // cannot be skipped before it is drawn.
        if (characterX <= 75) {
            // Dialog text uses wrappedLines slot 4; the help pages use slots 0 to 3, so the two
            // never overwrite each other's wrapped lines.
            wrapText(dialogLines[dialogIndex], 30, 4);
            drawWrappedText(new String(wrappedLines[4]), 9, panelY + 5, 0, 0);
        }
    }

    /**
     * State 10 clears the screen to black. State 19 draws splashImage at y 16 when one is set and
     * leaves the rest of the screen as it was.
     */
    private static final void drawSplash() {
        if (splashState == 10) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
        if (splashState == 19 && splashImage != null) {
            screenGraphics.drawImage(splashImage, 0, 16, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loading bar below the splash: an 88-px frame at y 154 with a fill of 88 * percent / 100 px.
     * State 19 passes loadStep * 100 / 6, so step 3 gives 50 percent and a 44-px fill.
     */
    private final void drawLoadingBar(Graphics graphics, int percent) {
        graphics.setColor(-2088896);
        graphics.drawString("loading...", 64, 139, Graphics.TOP | Graphics.HCENTER);
        graphics.drawRect(20, 154, 88, 3);
        graphics.setColor(16777215);
        graphics.fillRect(21, 155, 88 * percent / 100, 2);
    }

    /**
     * Every FrameSet in a pack is created after loadResource and before resourceBytes is cleared.
     */
    private final void loadPack1() {
        // First pack: menu and HUD frames, the arrows, fonts 0 and 1, the five table characters,
        // the five letter sprites and the pickup frames. The size argument is the number of bytes
        // read into the buffer.
        loadResource("/l1", 19517);
        menuSheet = new FrameSet(0);
        hudSprite = new FrameSet(198);
        arrowSprite = new FrameSet(279);
        // Seven font slots exist, but only 0 and 1 are filled here. drawText draws nothing for
        // fonts 7 and up.
        fonts = new FrameSet[7];
        fonts[0] = new FrameSet(501);
        fonts[1] = new FrameSet(2247);
        characters = new FrameSet[5];
        characters[0] = new FrameSet(4461);
        characters[1] = new FrameSet(6390);
        characters[2] = new FrameSet(7537);
        characters[3] = new FrameSet(9394);
        characters[4] = new FrameSet(10735);
        letterSprites = new FrameSet[5];
        letterSprites[0] = new FrameSet(12146);
        letterSprites[1] = new FrameSet(13268);
        letterSprites[2] = new FrameSet(14285);
        letterSprites[3] = new FrameSet(15709);
        letterSprites[4] = new FrameSet(16942);
        pickupFrames = new FrameSet(18213);
        // lifeIcon is the same FrameSet as hudSprite, so a palette change made through one is seen
        // through the other.
        lifeIcon = hudSprite;
        // resourceBytes is released after the last FrameSet of the pack is built, followed by a
        // collection to reclaim the memory before the next pack.
        resourceBytes = null;
        System.gc();
    }

    private final void loadPack2() {
        // Second pack: map border pieces, the map image, the paper frames and the eight map button
        // sprites, indexed by button number as drawButtons expects.
        loadResource("/l2", 32798);
        borderFrames = new FrameSet(0);
        mapSprite = new FrameSet(22576);
        paperSprite = new FrameSet(20826);
        buttonSprites = new FrameSet[8];
        buttonSprites[0] = new FrameSet(28535);
        buttonSprites[1] = new FrameSet(31189);
        buttonSprites[2] = new FrameSet(30072);
        buttonSprites[3] = new FrameSet(31683);
        buttonSprites[4] = new FrameSet(30577);
        buttonSprites[5] = new FrameSet(29469);
        buttonSprites[6] = new FrameSet(32332);
        buttonSprites[7] = new FrameSet(29072);
        resourceBytes = null;
        System.gc();
    }

    private final void loadPack3() {
        // Third pack: the five table backgrounds, the tile sheet and its animator, the ball frames
        // and the spark frames. Vehicle.loadSprites is called while this pack's bytes are still in
        // FrameSet.data.
        loadResource("/l3", 28375);
        backgrounds = new FrameSet[5];
        backgrounds[0] = new FrameSet(0);
        backgrounds[1] = new FrameSet(5393);
        backgrounds[2] = new FrameSet(11347);
        backgrounds[3] = new FrameSet(15163);
        backgrounds[4] = new FrameSet(19948);
        GameLevel.spriteSheet = new FrameSet(24064);
        // The tile animator is built from GameLevel.spriteSheet, so the sheet must be assigned on the line
        // before.
        GameLevel.tileAnimator = new Animator(GameLevel.spriteSheet);
        ballSprite = new FrameSet(25623);
        Vehicle.loadSprites();
        debrisSprites = new FrameSet[1];
        debrisSprites[0] = new FrameSet(27944);
        resourceBytes = null;
        System.gc();
    }

    private final void loadPack4() {
        // Fourth and smallest pack, holding nine icon sprites.
        loadResource("/l4", 6101);
        iconSprites = new FrameSet[9];
        iconSprites[0] = new FrameSet(4676);
        iconSprites[1] = new FrameSet(5930);
        iconSprites[2] = new FrameSet(2881);
        iconSprites[3] = new FrameSet(3434);
        iconSprites[4] = new FrameSet(3715);
        iconSprites[5] = new FrameSet(3858);
        iconSprites[6] = new FrameSet(4391);
        iconSprites[7] = new FrameSet(4253);
        iconSprites[8] = new FrameSet(0);
        resourceBytes = null;
        System.gc();
    }

    private final void startLoading(Graphics graphics) {
        // The state is switched to 53 before the loading screen is drawn at 50 percent, so the next
        // frame builds the table behind it.
        gameState = 53;
        drawLoadingScreen(graphics, 50);
    }

    /**
     * Handles the states that updateState's switch has no case for: 27 (a table cleared), 28
     * (after the table), 29 (back to the main menu) and 45 (bonus letters). Any other state draws
     * nothing here.
     */
    private final void updateResultStates(Graphics graphics) {
        switch (gameState) {
            case 27:
                leftSoftLabel = "";
                rightSoftLabel = messages[132];
                // The cleared table stays drawn under the message on each frame.
                level.render(graphics, true);
                // A table's tip opens at once only while its bit in shownTips (2, 4, 5, 6 for
                // tables 0 to 3) is clear, and sets it, so it shows once.
                int tipMask = 1 << (tableIndex == 0 ? 2 : tableIndex + 3);
                if (tableIndex < 4 && (shownTips & tipMask) == 0) {
                    startDialog(1);
                    dialogLines[0] = messages[67 + tableIndex * 2];
                    nextState = 28;
                    dialogVisible = true;
                    shownTips |= tipMask;
                }
                // Clearing table 4 doubles the money once per run of the program, because
                // moneyDoubled is not part of the saved record and nothing here clears it.
                if (tableIndex == 4 && !moneyDoubled) {
                    money *= 2L;
                    moneyDoubled = true;
                }
                drawText(graphics, 1, 64, 64, messages[194], 2);
                // On confirm, tipBit repeats tipMask's bit layout and adds bit 7 for table 4.
                // Tables 0 to 3 have already set their bit on entry above, so they fall to the
                // later branches. Table 4 never gets bit 7 here, so it always goes to the results
                // pages in state 44.
                if ((keys & 0x80810) != 0) {
                    int tipBit = 2;
                    switch (tableIndex) {
                        case 0:
                            tipBit = 2;
                            break;
                        case 1:
                            tipBit = 4;
                            break;
                        case 2:
                            tipBit = 5;
                            break;
                        case 3:
                            tipBit = 6;
                            break;
                        case 4:
                            tipBit = 7;
                            break;
                        default:
                            break;
                    }
                    // Confirming table 1 also sets bit 3 each time.
                    if (tipBit == 4) {
                        shownTips |= 8;
                    }
                    if ((shownTips & 1 << tipBit) == 0) {
                        if (tableIndex < 4) {
                            startDialog(1);
                            dialogLines[0] = messages[67 + tableIndex * 2];
                            nextState = 28;
                            dialogVisible = true;
                            shownTips |= 1 << tipBit;
                        } else {
                            helpShown = false;
                            inGame = false;
                            gameState = 44;
                        }
                    } else if (tableIndex == 3 && !extraUnlocked) {
                        gameState = 21;
                        levelNumber++;
                        menuFocus = 6;
                    } else if (tableIndex < 4) {
                        playing = false;
                        GameLevel.generated = false;
                        startLevel(levelNumber + 1);
                        gameState = 5;
                    } else {
                        helpShown = false;
                        gameState = 44;
                    }
                    clearKeys();
                }
                break;
            case 28:
                {
                    System.gc();
                    int allCompleted = 1;
                    leftSoftLabel = " ";
                    level.render(graphics, true);
                    // allCompleted stays 1 only if all five tables are done. For example, with
                    // tables 0 to 3 done but not 4, the ad is shown and then the map.
                    for (int index = 0; index < 5; index++) {
                        if (!tablesCompleted[index]) {
                            allCompleted = 0;
                        }
                    }
                    if (allCompleted != 0) {
                        drawFrameBox(graphics, 12, 45, 104, 68);
                        drawText(graphics, 1, 64, 50, "Congratulations!!!", 2);
                        drawText(graphics, 1, 64, 65, "You unlocked", 2);
                        drawText(graphics, 1, 64, 80, "our secret", 2);
                        drawText(graphics, 1, 64, 95, "Block Breaker table!", 2);
                    } else {
                        drawAd(graphics, 10, 25, 108, 109);
                    }
                    if ((keys & 0x80810) != 0) {
                        playSound(5, 1);
                        playing = false;
                        GameLevel.generated = false;
                        // Progress is saved here, after state 5 has set the table's cleared flag
                        // and the unlocked buttons.
                        saveProgress();
                        // With every table done, level 5, the secret table, starts at once.
                        // Otherwise state 20 returns to the map with the cursor on the current
                        // table.
                        if (allCompleted != 0) {
                            startLevel(5);
                            gameState = 5;
                        } else {
                            gameState = 20;
                        }
                        clearKeys();
                    }
                    break;
                }
            // Reset point for the main menu: clears the soft key labels and puts the cursor on the
            // first item. Loading, the map's back key, the pause menu, the game over popup and the
            // results pages all come here.
            case 29:
                leftSoftLabel = "";
                rightSoftLabel = "";
                gameState = 8;
                menuIndex = 0;
                break;
            // Bonus letters screen, opened from map button 3. The back key returns to the map. The
            // confirm key works only once all five letters are held, and then starts the bonus
            // table by way of state 13 with bonusMode set.
            case 45:
                drawBonusLetters();
                leftSoftLabel = messages[126];
                if (allLettersCollected) {
                    rightSoftLabel = messages[132];
                } else {
                    rightSoftLabel = "";
                }
                if ((keys & 0x100000) != 0) {
                    gameState = 21;
                    helpPage = 0;
                }
                if ((keys & 0x80810) != 0 && allLettersCollected) {
                    tableOffset = 0;
                    // tableIndex 5 is past the five characters, so state 13 shows no dialog for
                    // the bonus table.
                    tableIndex = 5 + tableOffset;
                    playing = true;
                    GameLevel.generated = false;
                    bonusMode = true;
                    gameState = 13;
                    allLettersCollected = true;
                }
                break;
            default:
                break;
        }
    }
    // Key handling, level data loading, sound playback, menu and message drawing,
    // and the main loop of the game canvas.
    static final short[] trackOffsets = new short[]{0, 1470, 2100, 2207, 2902, 5970, 6089, 7423, 7591, 7719, 7839, 7839, 8028, 8256, 8377, 8499, 8607, 8762};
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
        // Builds the root from the root of j / 4: twice that root plus one is tried, and taken
        // back by one when its square is too big. For j = 10, isqrt(2) is 1, i is 3, 10 < 9 fails,
        // and the result is 3; j = 8 gives 8 < 9, so 2. j must not be negative, since shifting a
        // negative value right never reaches 0.
        int i = (isqrt(j >> 2) << 1) + 1;
        return j < i * i ? i - 1 : i;
    }

    /**
     * Makes the canvas current and starts the frame thread at once; the thread begins in gameState
     * 10, which allocates the saved arrays and draws the splash. super(false) keeps key events
     * flowing to keyPressed and keyReleased.
     */
    Game() {
        super(false);
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
        setFullScreenMode(true);
    }

    static int deleteIndex = 0;
    static int destroyCount = 0;
    static int imageState = 0;
    static int[] rowYs = new int[]{19, 22, 31, 35, 39};
    /**
     * Top-left pixel of each of the eight map buttons, indexed by button number. drawButtons also
     * centres the arrow over each button from these.
     */
    static int[][] buttonPositions = {{62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}};
    static FrameSet[] panelSets;
    static FrameSet recordFrame;
    static FrameSet frameA = null;
    static int originX;
    static int originY;
    static int nextStep;
    static int beamTimer;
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
    /**
     * One player slot per sound id. startSound stops the current track before filling a slot, so
     * normally only the latest track plays.
     */
    private static Player[] players = new Player[20];
    private static VolumeControl[] volumeControls = new VolumeControl[20];
    static int levelSelect;
    static FrameSet sparkFrames;
    /**
     * Five spark animators, rebuilt by resetSparks each time the hazard opens.
     */
    static Animator[] sparks = new Animator[5];
    static Random random = new Random();
    static int phaseTimer;
    static int stepCounter;
    static int stageKind;
    static Vehicle paddle;
    static int bonusOutcome = 0;
    static boolean showBonus = false;
    static int outcome = 0;
    static boolean finished = false;
    static boolean bonusActive = false;
    static Body[] balls;
    static int ballCount;
    /**
     * Bit i unlocks map button i. resetProgress starts with buttons 0 and 1. Clearing a table sets
     * bit 3, the letters screen, and the bit of the next table's button.
     */
    static int unlockedSpots = 0;
    /**
     * Chooses which paddle grows in shiftTiers: true grows the paddle and shrinks the opponent,
     * false does the reverse.
     */
    static boolean leftAhead;
    static boolean soundOn = true;
    static int levelCount;
    static int[] levelStarts;
    static int[] levelInfo;
    static int[][] levelRows;
    static int cornerIcon;
    static int dialogIndex;
    static int dialogLength;
    /**
     * Set on every play frame. run charges that frame's elapsed time to timeLeft and clears the
     * flag, so the clock runs only while state 5 is drawn.
     */
    static boolean clockRunning = true;
    static int highScore = 0;
    /**
     * Top of the dialog panel. startDialog puts it at 99, so the 50-px panel ends at 149, above
     * the soft key row at 152.
     */
    static int panelY = 0;
    static int nextPhase = 0;

    /**
     * Presses are ORed into keysDown, and paint turns the change into pressedKeys. While paused is
     * set, all key input is dropped.
     */
    protected final void keyPressed(int keyCode) {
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

    /**
     * A key that was already seen down at the last paint is cleared now. A key pressed and
     * released between two paints would vanish before paint saw it, so its release is parked in
     * keysReleased and applied by clearReleased after the next paint. This lets a quick tap still
     * count as one press.
     */
    protected final void keyReleased(int keyCode) {
        if (paused) {
            return;
        }
        // Any key release clears Vehicle.spareFlag.
        Vehicle.spareFlag = false;
        if ((keysPrev & keyMask(keyCode)) != 0) {
            keysDown &= ~keyMask(keyCode);
        } else {
            keysReleased |= keyMask(keyCode);
        }
    }

    /**
     * Maps a key code to one bit of the key masks, or to 0 for any other key. Screens combine the
     * bits: 0x505 (codes -1 and -3, keys 2 and 4) moves a menu up, 0x500a (codes -2 and -4, keys 6
     * and 8) moves it down, and in play 0x404 and 0x1008 steer the paddle.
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
            case KEY_NUM0:
                return 65536;
            case KEY_NUM1:
                return 128;
            case KEY_NUM2:
                return 256;
            case KEY_NUM3:
                return 512;
            case KEY_NUM4:
                return 1024;
            case KEY_NUM5:
                return 2048;
            case KEY_NUM6:
                return 4096;
            case KEY_NUM7:
                return 8192;
            case KEY_NUM8:
                return 16384;
            case KEY_NUM9:
                return 32768;
            case KEY_POUND:
                return 262144;
            case KEY_STAR:
                return 131072;
            default:
                return 0;
        }
    }

    /**
     * Edge detection, once per paint. Bits down now but not last time become pressedKeys, and bits
     * down last time but not now become keysJustReleased. If fire is held across two paints, the
     * first gives pressedKeys 16 and the second 0, so a held key acts once.
     */
    private void updateKeyEdges() {
        pressedKeys = (~keysPrev & keysDown);
        keysJustReleased = (keysPrev & ~keysDown);
        keysPrev = keysDown;
    }

    /**
     * Applies the releases parked by keyReleased, after the frame has seen their press.
     */
    private void clearReleased() {
        keysDown &= ~keysReleased;
        keysReleased = 0;
    }

    /**
     * Reads the level index from levels.dat, a resource looked up beside this class: a
     * little-endian 16-bit count, then one little-endian 32-bit start value per level into
     * levelStarts. Any exception is swallowed, leaving whatever was read so far.
     */
    public final void loadLevels() {
        try {
            levelInfo = new int[3];
            levelRows = new int[3][];
            InputStream stream = getClass().getResourceAsStream("levels.dat");
            byte[] header = new byte[2];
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

    /**
     * Clears paused, so key input flows again, makes this canvas current again and asks for a
     * repaint. The pause menu that state 5 opened stays up until the player leaves it.
     */
    public final void resume() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * While paused is set, key callbacks ignore input, and the next play frame opens the pause
     * menu.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Compares squared distances, so no root is needed, and a point on the circle counts as
     * inside: (3, 4) from the centre with radius 5 gives 25 <= 25.
     */
    private final boolean withinRadius(int x, int y, int cx, int cy, int radius) {
        int dx = x - cx;
        int dy = y - cy;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Draws the map: background bands, the map image at y 20 and the eight buttons, unlocked ones
     * in palette 0 and locked ones in palette 2. tick comes from stepCounter, so the selected
     * button changes every 4 frames. An unlocked selected button swaps palettes 0 and 1 and gets a
     * bobbing arrow; a locked one blinks in and out.
     */
    private final void drawButtons(Graphics graphics, int tick) {
        graphics.setColor(-15958595);
        graphics.fillRect(0, 20, 128, 130);
        graphics.setColor(-13358494);
        graphics.fillRect(0, 0, 128, 20);
        graphics.fillRect(0, 150, 128, 10);
        mapSprite.paintFrame(0, 0, 20, 0);
        // highScore is zeroed each time the map is drawn.
        highScore = 0;
        for (int i = 0; i < 8; i++) {
            boolean visible = true;
            boolean highlighted = false;
            // Bit i of unlockedSpots marks button i as unlocked. Palette 0 is used for unlocked
            // buttons and 2 for locked ones.
            if ((unlockedSpots & 1 << i) != 0) {
                buttonSprites[i].paletteIndex = 0;
            } else {
                buttonSprites[i].paletteIndex = 2;
            }
            int buttonX = buttonPositions[i][0];
            int buttonY = buttonPositions[i][1];
            if (i == levelSelect) {
                if ((unlockedSpots & 1 << i) != 0) {
                    highlighted = true;
                    if (tick % 8 < 4) {
                        buttonSprites[i].paletteIndex = 0;
                    } else {
                        buttonSprites[i].paletteIndex = 1;
                    }
                } else if (tick % 8 < 4) {
                    visible = true;
                } else {
                    visible = false;
                }
            }
            if (visible) {
                buttonSprites[i].paintFrame(0, buttonX, buttonY, 0);
            }
            if (highlighted) {
                if (tick % 8 < 4) {
                    // The arrow sits 1 px above the button in the first four ticks and 3 px above
                    // it in the next four. Button 1's arrow is 2 px higher again.
                    drawArrow(graphics, buttonPositions[i][0] + buttonSprites[i].frameWidth() / 2, buttonPositions[i][1] - 1 - (i == 1 ? 2 : 0), 2, 0xff00);
                } else {
                    drawArrow(graphics, buttonPositions[i][0] + buttonSprites[i].frameWidth() / 2, buttonPositions[i][1] - 3 - (i == 1 ? 2 : 0), 2, 0xff00);
                }
            }
        }
    }

    static int keysPrev = 0;
    static int keysJustReleased = 0;

    /**
     * Stops the playing track and drops the FrameSet references that clearFrames lists.
     */
    public final void stopGame() {
        stopSound(currentTrack);
        clearFrames();
    }

    /**
     * The whole sound bank, read on the first startSound call and kept for later tracks.
     */
    static byte[] soundData;
    static int lastKey = 0;
    /**
     * Bytes of the pack being loaded. loadResource fills it, and each loadPack method nulls it
     * once its frames are built.
     */
    static byte[] resourceBytes;

    /**
     * Frame loop on its own thread. It runs until gameState is -1, which the last main menu item
     * sets, and then destroys the MIDlet. repaint followed by serviceRepaints makes paint, and so
     * updateState, run to completion inside each pass.
     */
    public final void run() {
        while (gameState != -1) {
            long frameStart = System.currentTimeMillis();
            // sleep is 1000 when the last two frames were both play frames, and 5000 otherwise.
            sleep = gameState == 5 && lastState == gameState ? 1000 : 5000;
            lastState = gameState;
            Thread.yield();
            frameMillis = frameStart;
            frameTickMillis = 0;
            // Each time clockRunning is set, timeLeft is charged once with this frame's elapsed
            // time, clamped at 0, and the flag is cleared. On the first frame lastFrameMillis is 0,
            // so nothing is charged.
            if (clockRunning) {
                int delta = (int) (frameStart - lastFrameMillis);
                if (lastFrameMillis == 0) {
                    delta = 0;
                    lastFrameMillis = System.currentTimeMillis();
                }
                timeLeft -= delta;
                if (timeLeft < 0) {
                    timeLeft = 0L;
                }
                clockRunning = false;
            }
            // lastFrameMillis moves on every frame. The clock is therefore charged only for the
            // single frame before each play frame, and time spent in menus or pauses is never
            // charged later.
            lastFrameMillis = frameStart;
            repaint();
            serviceRepaints();
            long frameDuration = System.currentTimeMillis() - frameStart;
            // Yields until at least 16 ms have passed since the frame began, which caps the loop
            // near 62 frames per second. A slower frame goes on at once.
            for (; frameDuration < 16; frameDuration = System.currentTimeMillis() - frameStart) {
                Thread.yield();
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    static long sleep = 5000;

    /**
     * Edges are computed before the state runs so that it sees this frame's presses.
     * FrameSet.graphics is set here because drawText and the sprites draw through it. Soft key
     * labels are drawn on every screen except play, and parked releases are applied last.
     */
    public final void paint(Graphics graphics) {
        painting = true;
        updateKeyEdges();
        FrameSet.graphics = graphics;
        updateState(graphics);
        if (cornerIcon >= 1 && gameState == 5) {
            drawArrow(graphics, 118, 153, 2, 0);
        }
        if (gameState != 5) {
            drawSoftKeys(graphics);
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

    /**
     * Plays sound ids 0 to 19 as tracks when sound is on, and vibrates for 500 ms for ids from 20
     * when vibration is on. While track 6 has been playing for less than 13.2 s, any other track
     * is refused, because starting one would stop track 6.
     */
    static final void playSound(int id, int loops) {
        if (id < 20) {
            if (id == -1) {
                return;
            }
            if (currentTrack == 6 && System.currentTimeMillis() - trackStartMillis < 13200L) {
                return;
            }
            if (soundOn) {
                startSound(id);
            }
        } else if (vibrateOn) {
            Display.getDisplay(cMIDlet.instance).vibrate(500);
        }
    }

    /**
     * Plays one track from the sound bank. Track t is the bytes from trackOffsets[t] to
     * trackOffsets[t + 1]; track 1, for example, is 630 bytes from 1470. With 18 offsets, t must
     * be at most 16. Track 4 is played as WAV and the rest as MIDI. Calls within 100 ms of the
     * last start are refused, and media errors are swallowed while the method still returns true.
     */
    private static final boolean startSound(int track) {
        if (soundData == null) {
            try {
                InputStream s = "".getClass().getResourceAsStream("/s.dat");
                // The bank's size is the last offset, which is the end of the last track.
                soundData = new byte[trackOffsets[trackOffsets.length - 1]];
                s.read(soundData);
                s.close();
            } catch (Exception e) {
                return false;
            }
        }
        if (System.currentTimeMillis() - trackStartMillis < 100L) {
            return false;
        }
        if (track < 20) {
            try {
                // The current track is stopped and closed before the new player is made.
                stopSound(currentTrack);
                synchronized (players) {
                    if (track == 4) {
                        players[track] = Manager.createPlayer(new ByteArrayInputStream(soundData, trackOffsets[track], trackOffsets[track + 1] - trackOffsets[track]), "audio/x-wav");
                    } else {
                        players[track] = Manager.createPlayer(new ByteArrayInputStream(soundData, trackOffsets[track], trackOffsets[track + 1] - trackOffsets[track]), "audio/midi");
                    }
                    players[track].realize();
                    currentTrack = track;
                    players[track].prefetch();
                    volumeControls[track] = (VolumeControl) players[track].getControl("VolumeControl");
                    volumeControls[track].setLevel(100);
                    players[track].start();
                    currentTrack = track;
                    // The start time is kept so that playSound can protect track 6 and the 100 ms
                    // gap can be checked.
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

    /**
     * Stops, frees and closes the player for the track and empties its slot. For -1 or an empty
     * slot the first call throws and the exception is ignored. currentTrack becomes -1 either way.
     */
    public static final void stopSound(int track) {
        try {
            players[track].stop();
            players[track].deallocate();
            players[track].close();
            players[track] = null;
        } catch (Exception e) {
        }
        currentTrack = -1;
    }

    /**
     * Opens a dialog of length lines in state 33, with the panel at y 99 and state 15 to follow.
     */
    private final void startDialog(int length) {
        stepCounter = 0;
        dialogIndex = 0;
        dialogLength = length;
        panelY = 99;
        nextState = 15;
        gameState = 33;
    }

    /**
     * Maps a table number to its map button: tables 0, 1, 2, 3 and 4 become buttons 0, 2, 4, 5 and
     * 6, and anything else gives 0. For example, clearing table 1 unlocks button mapIndex(2),
     * which is 4.
     */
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

    /**
     * Draws four line pairs relative to the hazard origin in pixels. Pair i is shifted i * offsetX
     * px across and i px down, and its second line is 1 px lower still. updateHazard passes a
     * vertical line from the origin down to the paddle with offsetX 1, which gives a beam 4 px
     * wide.
     */
    private final void drawStripes(Graphics graphics, int startX, int startY, int endX, int endY, int offsetX) {
        for (int i = 0; i < 4; i++) {
            graphics.drawLine((originX >> 8) + startX + i * offsetX, (originY >> 8) + startY + i, (originX >> 8) + endX + i * offsetX, (originY >> 8) + endY + i);
            graphics.drawLine((originX >> 8) + startX + i * offsetX, (originY >> 8) + startY + i + 1, (originX >> 8) + endX + i * offsetX, (originY >> 8) + endY + i + 1);
        }
    }

    /**
     * Replaces the five spark animators with fresh ones on the debris frames, dropping the old
     * ones first.
     */
    private final void resetSparks() {
        clearSparks();
        sparkFrames = debrisSprites[0];
        for (int i = 0; i < 5; i++) {
            sparks[i] = new Animator(sparkFrames);
        }
    }

    /**
     * Restarts spark index near (x, y). random.nextInt() % 15 lies between -14 and 14 and is
     * shifted into 1/256 px, so a spark lands up to 14 px from the point on each axis. It goes
     * into the shared animation list, which stops it when its sequence ends.
     */
    private final void spawnSpark(int index, int x, int y) {
        int sparkX = x - (random.nextInt() % 15 << 8);
        int sparkY = y - (random.nextInt() % 15 << 8);
        sparks[index].frameIndex = 0;
        sparks[index].setSequence(0);
        sparks[index].setAnchor(sparkX, sparkY);
        addAnimation(sparks[index]);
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

    private final void clearSparks() {
        sparkFrames = null;
        if (sparks != null) {
            for (int i = 0; i < 5; i++) {
                sparks[i] = null;
            }
        }
    }

    /**
     * Maps a map button to the block of ten lettersCollected entries counted for it. Buttons 0, 2,
     * 4, 5 and 6 give rows 0 to 4, so button 2, for instance, counts entries 10 to 19. Buttons 1,
     * 3 and 7 give rows 5, 6 and 7, which drawLevelInfo never counts.
     */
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
                return 5;
        }
    }

    /**
     * Header text over the map for the selected button. An unlocked button shows its name plus a
     * letter count, the money or a fixed line; a locked one shows the locked title and a hint.
     */
    private final void drawLevelInfo(Graphics graphics) {
        if ((unlockedSpots & 1 << levelSelect) != 0) {
            // Buttons 1, 3 and 7 show money or fixed messages instead of a letter count.
            if (levelSelect != 1 && levelSelect != 3 && levelSelect != 7) {
                int letters = 0;
                int row = remapRow(levelSelect);
                for (int i = 0; i < 10; i++) {
                    // Counts collected letters in the block of 10 that belongs to this button's
                    // remapped row, e.g. row 5 covers entries 50..59.
                    letters += lettersCollected[i + row * 10] ? 1 : 0;
                }
                drawText(graphics, 0, 61, 11, messages[202] + letters, 2);
            }
            if (levelSelect == 1) {
                drawText(graphics, 0, 61, 11, "$" + money + " ", 2);
            }
            if (levelSelect == 3) {
                drawText(graphics, 0, 64, 11, messages[241], 2);
            }
            if (levelSelect == 7) {
                drawText(graphics, 0, 64, 11, messages[240], 2);
            }
            drawText(graphics, 1, 64, 1, messages[25 + levelSelect], 2);
        } else {
            // Locked buttons 3 and 7 each have their own hint. All other buttons share
            // messages[34].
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
        // Offsets in 1/256 px. The three pickups fall from (-20, 31), (0, 23) and (15, 38) pixels
        // from the origin.
        spawnPickup(kind, originX - 5120, originY + 5888 + 2048);
        spawnPickup(kind, originX, originY + 5888);
        spawnPickup(kind, originX + 3840, originY + 5888 + 3840);
    }

    /**
     * Tests whether the paddle is under the hazard beam. The beam starts 20 px below the origin
     * and is checked at its centre x and at two points 26 px to either side, which spread a
     * further pixel for each pixel of drop; a paddle 40 px below the start gives points 66 px
     * either side. A hit gives the paddle power-up 8192 and removes all balls, which the end of
     * the same play frame counts as a lost life.
     */
    private final void checkHit() {
        int top = originY + 5120;
        int paddleY = paddle.y;
        int centerX = originX;
        int leftX = centerX - 6656 + top - paddleY;
        int rightX = paddleY - top + (centerX + 6656);
        if (paddle.getRight() >= centerX && paddle.getLeft() <= centerX || paddle.getRight() >= leftX && paddle.getLeft() <= leftX || paddle.getRight() >= rightX && paddle.getLeft() <= rightX) {
            paddle.addPowerUp(8192);
            ballCount = 0;
            beamTimer = 0;
            nextStep = 3;
        }
    }

    /**
     * Adds up to count copies of ball 0, never past nine balls in all. Each copy takes the x speed
     * of a random existing ball plus an offset between computeSpeed() and one more than its
     * negative; a speed of 1280 gives offsets from 1280 down to -1279.
     */
    static final void spawnBalls(int count, boolean fromTile) {
        for (int i = 0; i < count && ballCount < 9; i++) {
            balls[ballCount] = new Body(balls[0]);
            // The base ball is picked from the ballCount - i entries that existed before this
            // call, so no new ball copies another new one. Callers need ballCount >= 1, or the
            // modulo divides by zero.
            balls[ballCount].velX = balls[(random.nextInt() & 0xFFF) % (ballCount - i)].velX + (computeSpeed() - (random.nextInt() & 0xFFF) % (computeSpeed() * 2));
            // New balls always start moving upward, whatever the sign of the template's velY.
            balls[ballCount].velY = -Math.abs(balls[0].velY);
            balls[ballCount].refresh();
            balls[ballCount].fromTile = fromTile;
            ballCount++;
        }
    }

    /**
     * Grows the vehicle one tier, up to tier 4, and adds the power-up bit of the tier reached:
     * tiers 1 to 4 give 4096, 128, 1024 and 512. At tier 4 the bit for tier 4 is added again.
     */
    private static final void stepUp(Vehicle vehicle) {
        if (vehicle.sizeIndex < 4) {
            vehicle.sizeIndex++;
        }
        switch (vehicle.sizeIndex) {
            case 1:
                vehicle.addPowerUp(4096);
                break;
            case 2:
                vehicle.addPowerUp(128);
                break;
            case 3:
                vehicle.addPowerUp(1024);
                break;
            case 4:
                vehicle.addPowerUp(512);
                break;
            default:
                break;
        }
    }

    /**
     * Shrinks the vehicle one tier, down to 0, and adds the bit of the tier reached: tiers 0 to 3
     * give 32, 64, 2048 and 256. Shrinking to a tier therefore adds a different bit than growing
     * to that tier.
     */
    private static final void stepDown(Vehicle vehicle) {
        if (vehicle.sizeIndex > 0) {
            vehicle.sizeIndex--;
        }
        switch (vehicle.sizeIndex) {
            case 0:
                vehicle.addPowerUp(32);
                break;
            case 1:
                vehicle.addPowerUp(64);
                break;
            case 2:
                vehicle.addPowerUp(2048);
                break;
            case 3:
                vehicle.addPowerUp(256);
                break;
            default:
                break;
        }
    }

    static final void shiftTiers() {
        if (leftAhead) {
            stepUp(paddle);
            stepDown(opponent);
        } else {
            stepUp(opponent);
            stepDown(paddle);
        }
    }

    /**
     * Ends a stage: clears the generated and bonus flags and goes to state 13. An outcome above 4
     * records bonusOutcome as outcome minus 5 and selects map button 3. stageKind 6 selects button
     * 0. Outcome 4 without recordAdded goes to the map with button 6 selected instead.
     */
    static final void finishLevel() {
        GameLevel.generated = false;
        bonusActive = false;
        if (outcome > 4) {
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
        gameState = 13;
        pickupFrames.currentFrame = 0;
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
        // start sits on the last '*' found, so each line runs from just after it to the next '*',
        // centred at x 64 and lineHeight lower each time. "A*B" draws A at y and B at y +
        // lineHeight.
        int start = -1;
        int end;
        while ((end = messages[index].indexOf("*", start + 1)) != -1) {
            drawText(graphics, 0, 64, y, messages[index].substring(start + 1, end), 2);
            start = end;
            y += lineHeight;
        }
        drawText(graphics, 0, 64, y, messages[index].substring(start + 1, messages[index].length()), 2);
    }

    /**
     * Fills the box, then draws three outlines 2, 1 and 0 px outside it, so the frame covers width
     * + 5 by height + 5 px from (x - 2, y - 2).
     */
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

    /**
     * Draws an advert in a frame box, one line for each '*'-ended piece of s, centred at x 64 and
     * spaced by font 1's frame width plus 4. Row numbers run 0, 1, 2, 4, 5 and onward because the
     * row after 2 is skipped, and row 5 is drawn in the highlight colour. Row 7 is drawn empty and
     * its y kept in yLast, so the two-colour line can be drawn there after the loop. The text
     * after the last '*' is never drawn.
     */
    private static final void drawAd(Graphics graphics, int x, int y, int width, int height) {
        int line = 0;
        int pos = 0;
        int count = 0;
        int yLast = 0;
        int fontWidth = fonts[1].frameWidth();
        drawFrameBox(graphics, x, y - 5, width, height);
        setFontColors(1, -3836673, -1);
        String s = "Like*Valentine's*BlockBreaker?*Buy*BlockBreaker Deluxe*with more than*50 levels of action*packed fun from*the Cingular Media Mall!* ";
        for (count = 0; count < s.length(); count++) {
            // The colour is chosen on every character from the current row number, so it is
            // already set when the row's '*' is reached and the row is drawn.
            if (pos == 5) {
                setFontColors(1, -2088896, -1);
            } else {
                setFontColors(1, -3836673, -1);
            }
            if (s.charAt(count) == '*') {
                String text = s.substring(line, count);
                line = count + 1;
                if (pos == 7) {
                    yLast = y + pos * (fontWidth + 4);
                    text = "";
                }
                drawText(graphics, 1, 64, y + pos * (fontWidth + 4), text, 2);
                pos += pos == 2 ? 2 : 1;
            }
        }
        String s2 = "50 levels";
        String s3 = " of action";
        // The two parts are 9 and 10 characters long. shift is minus one font width, so the pair
        // shifts left by half a width.
        int shift = (s2.length() - s3.length()) * fontWidth;
        setFontColors(1, -2088896, -1);
        // s2 is right-anchored and s3 left-anchored at the same x, so they meet at 64 + shift / 2,
        // each in its own colour.
        drawText(graphics, 1, 64 + shift / 2, yLast, s2, 1);
        setFontColors(1, -3836673, -1);
        drawText(graphics, 1, 64 + shift / 2, yLast, s3, 0);
        setFontColors(1, -2088896, -1);
    }

    /**
     * Reads size bytes of the named resource into a new resourceBytes and hands that array to
     * FrameSet.data. Any read error is swallowed, and FrameSet.data still gets the new array.
     */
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
        FrameSet.data = resourceBytes;
    }

    static final short[] resourceOffsets = {0, 1470, 2100, 2207, 2902, 5970, 6089, 7423, 7591, 7719, 7839, 7839, 8028,
            8256, 8377, 8499, 8607, 8762};
    static boolean firstRun = true;
    static boolean recordLoaded = false;
    static long lastSaveTime = -1L;
    static boolean saveDirty = false;
    static int recordCount;
    static String[] levelNames;
    static String[] helpLines;
    static String[] aboutLines;
    static boolean soundEnabled = true;
    static int selectedLevel = 0;
    static int speedStep = 0;
    static int lastSpeed = 0;
    static int rampSpeed = 0;
    static boolean rampActive = false;
    static boolean speedClamped = false;
    static long speedTimestamp = 0L;
    static int speedBonus = 0;
    static boolean musicEnabled = true;
    static int animationTick = 0;
    static String[] rankNames = new String[5];
    static int[] themeColors = {9700036, 131821, 701718, 13303808, 14907656};
    static int[] stageThresholds = {19, 22, 31, 35, 39};
    static int[][] starPositions = {{62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}};
    static FrameSet[] backgroundSprites;
    static FrameSet titleSprite;
    static int pauseReason;
    static int cursorX;
    static int cursorY;
    static int unlockedLevels;
    static boolean musicPrefetched;
    static boolean gameOver = false;
    static int lineCount;
    static FrameSet buttonSprite = null;
    static FrameSet iconSprite = null;
    static FrameSet frameSprite = null;
    static FrameSet panelSprite = null;
    static FrameSet menuSprite = null;
    static int inputCursor;
    static int volumeLevel;
    static int[] recordData;
    static FrameSet effectSprite;
    static FrameSet markerSprite;
    static FrameSet[] digitSprites;
    static boolean showTutorial = true;
    static boolean vibrationEnabled = true;
    int barWidth = 95;
    int barHeight = 10;
    int marginX = 20;
    int marginY = 15;
    int[] menuSelection = new int[3];
    static int scrollTarget = 0;
    static boolean needsRepaint = true;
    static boolean transitioning = false;
    int fadeStep = 0;
    static int subState = 0;
    int pendingKey = -1;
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
    static boolean audioAvailable = true;
    static FrameSet lifeIcon;
    static int viewX;
    static int viewY;
    static FrameSet cursorIcon;
    static Pickup[] pieces;
    static int pieceCount = 0;
    static boolean[] pieceActive;
    static FrameSet[] pieceSprites;
    static Animator[] actors;
    static int actorCount;
    static FrameSet playerSprite;
    static FrameSet enemySprite;
    static Animator[] opponents = new Animator[5];
    static boolean[] opponentActive;
    static boolean[] opponentVisible;
    static boolean[] opponentFinished;
    static FrameSet shadowSprite;
    static FrameSet[] trackSprites;
    static int trackLength;
    static int trackPosition;
    static FrameSet finishSprite;
    static FrameSet startSprite;
    static int raceTime = 0;
    static int raceLap;
    static int menuTop;
    static GameLevel gauge;
    static int difficulty;
    static boolean boostReady = false;
    static Vehicle playerUnit;
    static Vehicle rivalUnit;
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
    static Body[] items;
    static int itemCount;
    static int collected = 0;
    static boolean itemTaken;
    Animator focusActor;
    int cameraX = 0;
    int cameraY = 0;
    int cameraZ;
    int targetX = 0;
    int targetY = 0;
    int targetZ = 0;
    static long lastKeyTime = -1L;
    static boolean keyRepeat;
    static long[] highScores;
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
    static FrameSet[] explosionSprites;
    static boolean backgroundDirty = true;
    static boolean hudHidden = false;
    /**
     * Level clock in milliseconds. startLevel resets it to 180000, run clamps it at 0, and at 0
     * the play frame ends the game.
     */
    static long timeLeft = 180000L;
    static long timerStart;
    boolean firstPaint = true;
    static boolean canPause = true;
    static boolean timeExpired = false;
    static FrameSet[] boardSprites = null;
    static String leftSoftLabel = "";
    static String rightSoftLabel = "";
    /**
     * Values last drawn by drawHud, which hudNeedsRedraw compares against the current ones.
     */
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
    /**
     * Set around HUD text drawn in the compact style and cleared right after.
     */
    static boolean compactText = false;
    static int messageX = 0;
    static int messageY = 0;
    static int messageType = 0;
    static int messageFont = 1;
    static String messageText = "";
    static boolean messageVisible = false;
    static boolean forceHudRefresh = false;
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
    static boolean textWrapped = false;
    static long popupCount = 0L;
    static boolean fadeActive = false;
    static int fadeTarget = -1;
    static int[] fireColors = {3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
    static int[] lineBuffer = new int[320];
    static long frameDuration = 0L;
    static boolean limitFrameRate = true;
    static boolean splashDone;
    static boolean showSplash = true;
    Image screenImage = Image.createImage(128, 160);
    static String hintText = null;
    static int hintTimer = 0;
    static int hintIndex;
    static int keyPressedState = 0;
    static int keyState = 0;
    static int keyReleasedState = 0;
    static int keyHeldTime = 0;
    static int lastKeyState = 0;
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
    private static String codeAlphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    /**
     * Writes the foreground and background entries, 1 and 2, of the font's currently selected
     * palette. Selecting another palette afterward does not carry these colours over, and they
     * stay for every later draw with this palette until set again.
     */
    private static final void setFontColors(int font, int foreground, int background) {
        fonts[font].palettes[fonts[font].paletteIndex][1] = foreground;
        fonts[font].palettes[fonts[font].paletteIndex][2] = background;
    }

    // Speed value between the level minimum and 1408, driven by the gauge fill or a timed ramp.
    static final int computeSpeed() {
        // The floor rises 5 per difficulty step from 832. The ceiling is 1408.
        int minSpeed = 832 + 5 * difficulty;
        if (!matchMode && !freePlay && !GameLevel.generated) {
            // While bricks remain, each cleared tile takes 4/5 off the count. For example, 100
            // tiles with 60 left gives 60 - 32 = 28 and a speed of 1408 - 576 * 28 / 100 = 1247 at
            // difficulty 0. A negative count gives more than 1408, which the clamp below catches.
            int gaugeLevel = GameLevel.nonEmptyCount;
            if (gaugeLevel != GameLevel.tileTotal) {
                gaugeLevel = GameLevel.nonEmptyCount - (GameLevel.tileTotal - GameLevel.nonEmptyCount) * 4 / 5;
            }
            // A lower level means a higher speed. At difficulty 0 and level 10 of 100: 1408 -
            // 576*10/100 = 1351. GameLevel.tileTotal must be nonzero or this division throws.
            int speed = 1408 - (1408 - minSpeed) * gaugeLevel / GameLevel.tileTotal;
            if (speed > 1408) {
                speed = 1408;
            }
            // Outside a ramp, the speed may rise above lastSpeed by at most one tile's share per
            // call, which is 5 for 100 tiles at difficulty 0. Falls are not limited.
            if (speed - lastSpeed > (1408 - minSpeed) / GameLevel.tileTotal && !rampActive) {
                speed = lastSpeed + (1408 - minSpeed) / GameLevel.tileTotal;
                speedClamped = true;
            }
            speedStep = (speed - 832 + 5 * difficulty) / 15;
            if (!rampActive) {
                // A value computed less than 200 ms ago is reused, raised to the floor if needed.
                if (System.currentTimeMillis() - speedTimestamp <= 200L && speedTimestamp != 0L) {
                    if (lastSpeed < minSpeed) {
                        lastSpeed = minSpeed;
                    }
                    return lastSpeed;
                }
                speedTimestamp = System.currentTimeMillis();
                // Each speedBonus step adds 256, and the result is clamped between floor and
                // ceiling.
                if (speedBonus != 0) {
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
            // During a ramp the speed climbs by speedStep per whole second from the floor. After
            // 15 s the ramp ends and the timestamp restarts.
            if (speedTimestamp == 0L) {
                return minSpeed;
            }
            int elapsedSeconds = 1;
            if (speedTimestamp != 0L) {
                elapsedSeconds = (int) ((System.currentTimeMillis() - speedTimestamp) / 1000L);
            }
            if (elapsedSeconds <= 15) {
                rampSpeed = speedStep * elapsedSeconds + 832 + 5 * difficulty;
                lastSpeed = rampSpeed;
            } else {
                rampActive = false;
                speedTimestamp = System.currentTimeMillis();
            }
            return rampSpeed;
        }
        // Match mode, free play and generated levels use a fixed 1280 plus the bonus.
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

    /**
     * Zero counts as positive. The opponent paddle steps toward the ball by this times 256, one
     * pixel a frame.
     */
    public static final int sign(int value) {
        return value >= 0 ? 1 : -1;
    }

    // Little-endian 16-bit value at the start of the array.
    public static final int readShort(byte[] data) {
        return data[0] & 0xff | (data[1] & 0xff) << 8;
    }

    /**
     * The same little-endian read at an offset: bytes 0x34 and 0x12 give 0x1234. The & 0xff keeps
     * a byte of 0x80 or more from being sign-extended.
     */
    public static final int readShortAt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    // Little-endian 32-bit value at the start of the array.
    public static final int readInt(byte[] data) {
        return data[0] & 0xff | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | (data[3] & 0xff) << 24;
    }

    /**
     * Shared menu driver. It moves menuIndex on this frame's up and down presses and wraps it into
     * 0 to count - 1, so up from 0 with count 5 gives 4. It returns true on confirm or on the back
     * key; the back key also sets softKeyPressed so the caller can treat the press as a step back.
     * Selecting any item other than 0 or 1 plays sound 5.
     */
    private static final boolean updateMenuSelection(int count) {
        if ((keyState & 0x505) != 0) {
            menuIndex--;
        }
        if ((keyState & 0x500a) != 0) {
            menuIndex++;
        }
        // Adding count before the modulo keeps -1 from giving a negative index. menuIndex must not
        // fall below -count.
        menuIndex = (menuIndex + count) % count;
        boolean selected = (keyState & 0x80810) != 0;
        softKeyPressed = false;
        if ((keyState & 0x100000) != 0) {
            selected = true;
            softKeyPressed = true;
        }
        if (selected && menuIndex != 0 && menuIndex != 1) {
            playSound(5, 1);
        }
        return selected;
    }

    /**
     * Draws the soft key labels at y 152, left-anchored at x 1 and right-anchored at x 127, and
     * nothing when both are empty. A bar behind the left label can be drawn only in gameState 40:
     * the condition reduces to that state with subState not 20, 47 or 49.
     */
    private static final void drawSoftKeys(Graphics graphics) {
        if (leftSoftLabel.compareTo("") == 0 && rightSoftLabel.compareTo("") == 0) {
            return;
        }
        setFontColors(0, -11270772, -1);
        FrameSet.graphics = graphics;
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
            graphics.fillRect(0, 152, 35, 8);
        }
        if (leftSoftLabel.compareTo("") != 0) {
            drawText(graphics, 0, 1, 152, leftSoftLabel, 0);
        }
        if (rightSoftLabel.compareTo("") != 0) {
            drawText(graphics, 0, 127, 152, rightSoftLabel, 1);
        }
    }

    /**
     * Loading screen; both soft key labels are cleared. With loadingStyle -1 it clears the screen,
     * shows messages[95] and draws a three-outline bar 50 px wide whose fill is percent * 50 / 100
     * - 3 px, which is 22 px at 50 percent. Any other style draws only a small 35-px bar.
     */
    private static final void drawLoadingScreen(Graphics graphics, int percent) {
        rightSoftLabel = "";
        leftSoftLabel = "";
        int offsetY = 0;
        int offsetX = 0;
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
            graphics.fillRect(1 + offsetX, 96 + offsetY, percent * 35 / 100 - 1, 1);
        } else {
            graphics.setColor(7995628);
            graphics.drawRect(40, 98 + offsetY, 48, 7);
            graphics.setColor(3724031);
            graphics.drawRect(39, 97 + offsetY, 50, 9);
            graphics.setColor(2765820);
            graphics.drawRect(38, 96 + offsetY, 52, 11);
            graphics.setColor(65535);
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
        // Only the units digit of the seconds is compared, which is enough to notice each change
        // of second.
        int secondUnits = (int) timeLeft / 1000 % 10;
        if (!matchMode) {
            if (shownSecond == secondUnits && shownMoney == money && shownLives == lives && !forceHudRefresh
                    && !hudDirty) {
                return false;
            }
        } else if (shownLeftScore == leftScore && shownRightScore == rightScore) {
            if (!scoreShown) {
                scoreShown = true;
                return true;
            }
            return false;
        }
        hudChanged = true;
        return true;
    }

    /**
     * Directions 1, 2, 3 and 4 paint arrow frames 2, 1, 3 and 0. The map uses direction 2 and the
     * menus use 4. Other directions draw nothing.
     */
    public static final void drawArrow(Graphics graphics, int x, int y, int direction, int color) {
        graphics.setColor(color != 16711935 ? -16777216 : -1);
        switch (direction) {
            case 1:
                arrowSprite.paintFrame(2, x, y, 0);
                break;
            case 2:
                arrowSprite.paintFrame(1, x, y, 0);
                break;
            case 3:
                arrowSprite.paintFrame(3, x, y, 0);
                break;
            case 4:
                arrowSprite.paintFrame(0, x, y, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the HUD. Outside match mode it shows a pending pickup message at y 141, then the clock
     * from timeLeft (125000 ms gives 2 minutes and 5 seconds, "2:05"), the money and the lives.
     * These are drawn either large in the middle for the ready screen or compact on the top row,
     * and the values drawn are recorded for hudNeedsRedraw. In match mode it draws one icon per
     * remaining point or the two scores.
     */
    private static final void drawHud(Graphics graphics, boolean large) {
        graphics.setClip(0, 0, 128, 160);
        fonts[1].paletteIndex = 1;
        fonts[0].paletteIndex = 3;
        if (messageTimer != 0 && pendingMessage != null && !matchMode) {
            drawText(graphics, 0, 64, 141, pendingMessage, 2);
        }
        int totalSeconds = (int) timeLeft / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int minuteTens = minutes / 10 % 10;
        int minuteUnits = minutes % 10;
        int secondTens = seconds / 10 % 10;
        int secondUnits = seconds % 10;
        String clock = (minuteTens + minuteUnits) + ":" + secondTens + secondUnits;
        if (!matchMode) {
            if (large) {
                compactText = false;
                drawText(graphics, 0, 64, 30, messages[96] + clock, 2);
                drawText(graphics, 1, 64, 55, messages[97] + money, 2);
            } else {
                compactText = true;
                drawText(graphics, 1, 111, 1, clock, 2);
                drawText(graphics, 1, 62, 1, "$" + money, 2);
            }
            drawText(graphics, 1, 11, 1, "" + lives, 0);
            compactText = false;
            shownSecond = secondUnits;
            shownMoney = money;
            shownLives = lives;
        } else if (gameMode != 2) {
            compactText = true;
            if (gameMode != 4 && gameMode < 5) {
                lifeIcon.paletteIndex = 0;
                // The icons are centred: with leftScore 2 and 8-px icons, the 4 icons start at
                // (128 - 32) / 2 = 48.
                int startX = (128 - (6 - leftScore) * lifeIcon.frameWidth()) / 2;
                for (int icon = 0; icon < 6 - leftScore; icon++) {
                    lifeIcon.paintFrame(0, startX + lifeIcon.frameWidth() * icon, 2, 0);
                }
                lifeIcon.paletteIndex = 0;
            } else {
                drawText(graphics, 1, 64, 0, "" + leftScore + ":" + rightScore, 2);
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
        // Works on a copy held in the given slot. Each pass first steps past a marker already
        // within the next width characters. It then jumps a line ahead and turns the space there,
        // or the nearest space before it, into a marker.
        wrappedLines[slot] = new StringBuffer(text);
        int done = 0;
        while (done == 0) {
            for (int offset = 0; offset < width; offset++) {
                if (position + offset < textLength && wrappedLines[slot].charAt(position + offset) == '\\') {
                    position += offset + 1;
                }
            }
            position += width;
            // At the end the last character is replaced by a marker so the final line is drawn
            // too. That character is lost, which is why drawSummaryPage appends ". " to its text.
            if (position >= textLength) {
                wrappedLines[slot].setCharAt(textLength - 1, '\\');
                done = 1;
            }
            if (done == 0) {
                if (wrappedLines[slot].charAt(position) == ' ') {
                    wrappedLines[slot].setCharAt(position, '\\');
                    continue;
                }
                // Walks back to the previous space, so every line of width characters needs a
                // space somewhere in it.
                for (; wrappedLines[slot].charAt(position) != ' '; position--) {}
                wrappedLines[slot].setCharAt(position, '\\');
            }
        }
    }

    // Draws text split at '\\' markers, one line per marker.
    private static final void drawWrappedText(String text, int x, int y, int anchor, int font) {
        int lineStart = 0;
        int line = 0;
        // Line height is 8 px for font 0 and 11 px for font 1, so the third line of font 0 text is
        // 16 px below y. Text after the last marker is not drawn.
        int lineHeight = 8;
        if (font == 1) {
            lineHeight = 11;
        }
        for (int pos = 0; pos < text.length(); pos++) {
            if (text.charAt(pos) == '\\') {
                String lineText = text.substring(lineStart, pos);
                lineStart = pos + 1;
                // This draws into FrameSet.graphics, which must already be set.
                drawText(FrameSet.graphics, font, x, y + line * lineHeight, lineText, anchor);
                line++;
            }
        }
    }

    // A '*' in the message splits it into two lines.
    private final void drawPopup(String message) {
        int extraHeight = 0;
        // The box width then comes from the first part only, so the second part should not be
        // longer.
        int starIndex = message.indexOf('*');
        // The box is 4 px per character plus 10, so a 9-character message gives a 46-px box
        // starting at x 41. popupCount rises by one on every frame the popup is drawn.
        int boxWidth = message.length() * 4 + 10;
        if (starIndex != -1) {
            extraHeight = 10;
            boxWidth = starIndex * 4 + 10;
        }
        popupCount += 1L;
        drawFrameBox(FrameSet.graphics, 64 - boxWidth / 2, 90, boxWidth, 15 + extraHeight);
        if (extraHeight == 0) {
            drawText(FrameSet.graphics, 0, 64, 95, message, 2);
        } else {
            drawText(FrameSet.graphics, 0, 64, 95, message.substring(0, starIndex), 2);
            drawText(FrameSet.graphics, 0, 64, 105, message.substring(starIndex + 1), 2);
        }
    }

    /**
     * Paper screen behind the menus and pages: a plain fill, two top frames at x 0 and 64, and
     * side strips every 3 px from y 37 down to y 148. It draws through FrameSet.graphics, so a
     * caller can point that field at an image, as state 19 does to keep a copy in backgroundImage.
     */
    private final void drawPaperBackground() {
        Graphics graphics = FrameSet.graphics;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16775314);
        graphics.fillRect(0, 0, 128, 160);
        paperSprite.paintFrame(0, 0, 0, 0);
        paperSprite.paintFrame(1, 64, 0, 0);
        for (int row = 0; row < 38; row++) {
            paperSprite.paintFrame(2, 0, 37 + row * 3, 0);
            paperSprite.paintFrame(2, 125, 37 + row * 3, 0);
        }
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.drawLine(1, 158, 126, 158);
    }

    /**
     * Results summary page. The money is put into the wrapped text only on the page's first frame,
     * while textWrapped is false, so the number shown stays as it was at that moment.
     */
    private final void drawSummaryPage() {
        drawPaperBackground();
        drawText(FrameSet.graphics, 1, 64, 42, messages[102], 2);
        if (!textWrapped) {
            wrapText(messages[103] + "$" + money + ". ", 30, 6);
        }
        drawWrappedText(new String(wrappedLines[6]), 6, 58, 0, 0);
        textWrapped = true;
    }

    /**
     * Reward page. The wrapped text of messages[105] is built once in slot 5, while the money line
     * at y 130 is drawn fresh on each frame.
     */
    private final void drawRewardPage() {
        setFontColors(1, -2088896, -1);
        drawPaperBackground();
        drawText(FrameSet.graphics, 1, 64, 42, messages[104], 2);
        drawText(FrameSet.graphics, 1, 64, 52, messages[205], 2);
        if (!textWrapped) {
            wrapText(messages[105], 30, 5);
        }
        drawText(FrameSet.graphics, 1, 64, 130, "$" + money, 2);
        drawWrappedText(new String(wrappedLines[5]), 8, 75, 0, 0);
        textWrapped = true;
    }

    static boolean firstLaunch = true;
    static boolean levelEnding = false;
    static int backgroundColor = 0;
    static FrameSet levelFrames;
    static FrameSet decorFrames = null;
    static int frameCount;
    static int scale = 1;
    static int timer;
    static int menuOffset;
    static boolean soundReady;
    static FrameSet effectFrames = null;
    static FrameSet itemFrames = null;
    static FrameSet fontFrames = null;
    static FrameSet iconFrames = null;
    static FrameSet paddleFrames;


	static boolean giftShown;

    static int[]              levelThresholds = { 19, 22, 31, 35, 39 };
    static int[]              backgroundColors = { 9700036, 131821, 701718, 13303808, 14907656 };

    static boolean bonusUnlocked = false;
    /**
     * State that the popup of state 38 moves to on confirm. gameOver sets it to 29, and hideNotify
     * uses it as the state to resume.
     */
    int pendingCode = 0;
    static int returnState = 0;
    static boolean tutorialDone;
    static boolean gameRunning;
    static int bestLevel = 0;
    static int pickupsLeft = 0;
    static boolean allCleared = false;
    static int ballSpeed;
    static Pickup[] pickups;
    static int pickupCount = 0;
    static boolean[] pickupNameHidden;
    static Animator[] animations;
    static int animationCount;
    static boolean[] lineCleared;
    static FrameSet exitSprite;
    static int exitX;
    static int exitY;
    static GameLevel hud;
    /**
     * Second paddle near the top of the field, created by startLevel only for bonus levels, when
     * inLevel is set. updateBalls bounces balls off it and state 5 steers it.
     */
    static Vehicle opponent;
    static int currentLevel = 0;
    /**
     * True while the bonus table is loaded, and saved in the record. startLevel refuses levels
     * from 7 up without it, except 60 to 70.
     */
    static boolean inLevel = false;
    static int failCount = 0;
    static int hitCount = 0;
    Animator tileLayer;
    static int saveSlot = 1;
    static int levelStep;
    static int dialogDone;
    static boolean bonusApplied = false;
    static long lastEventTime;
    static int fastForward;
    static int hazardTicks;
    static boolean cheatEnabled = false;
    static boolean freeUpgrade = false;
    static boolean menuConfirm = false;
    static int selectedItem = 0;
    static boolean pathFound;
    Image menuImage = Image.createImage(128, 160);
    /**
     * Text shown at the bottom of the HUD for messageTimer frames, 50 for a pickup or for the
     * exit.
     */
    static String pendingMessage = null;
    static int messageTimer = 0;
    static int messageColor;
    static boolean levelReady = false;
    static boolean hidden = false;

    /**
     * Drops level objects so System.gc() can reclaim them before the next level is built. Only the
     * first animationCount animation slots are cleared.
     */
    private final void releaseLevel() {
        cheatEnabled = false;
        backBuffer     = null;
        level     = null;
        opponent = null;
        if (animations != null) {
            for (int i = 0; i < animationCount; ++i)
                animations[i] = null;
        }
        animationCount = 0;
        tileLayer    = null;
        levelFrames   = null;
        decorFrames   = null;
        System.gc();
    }

    /**
     * Picks from the last 50 entries: index 0 gives messages[length - 50]. The text is also kept
     * in exitMessage, which updateExit shows when the exit is caught.
     */
    private final String selectMessage(int index) { return exitMessage = messages[messages.length - 50 + index]; }

    /**
     * Pausing saves the state in prevState and opens the pause menu. Resuming calls refresh on
     * every ball and returns to prevState. If prevState was the pause menu itself, that menu is
     * shown and prevState becomes 5, so the next resume goes to play.
     */
    private static final void setPaused(boolean paused) {
        if (paused) {
            prevState = gameState;
            gameState = 7;
            menuIndex       = 0;
            System.gc();
        } else {
            for (int i = 0; i < ballCount; ++i)
                balls[i].refresh();
            gameState =            prevState;
            if (prevState == 7)    prevState = 5;
        }
    }

    /**
     * Runs when the canvas is hidden: it stops the music, saves progress and moves play into the
     * pause menu. A popup (state 38) or state 40 is replaced by its follow-up state, and for
     * states other than play setPaused(false) switches to that state; hiding during the game over
     * popup, for example, lands in state 29. State 32 keeps its state. All key state is cleared,
     * so no key seems held on return.
     */
    protected final void hideNotify() {
		stopSound(currentTrack);
        saveProgress();
        prevState = gameState;
        hidden   = true;
        pressTicks  = 0;
        if (gameState != 24 && gameState != 23)
            menuIndex = 0;

        if (gameState != 32) {
            if (prevState == 38) prevState = pendingCode;
            if (prevState == 40) prevState = returnState;
            if (prevState == 5) {
                setPaused(true);
                // setPaused recorded gameState, which may be 38 or 40; resume goes on in state 5.
                prevState = 5;
            } else {
                if (gameState != 24 && gameState != 23)
                    menuIndex = 0;
                setPaused(false);
            }
        }

        keysPrev   = 0;
        pressedKeys      = 0;
        pressTicks = 0;
        keysDown        = 0;
        keysReleased    = 0;
    }

    /**
     * Clears hidden and, outside the two settings screens, puts the menu cursor back on the first
     * item.
     */
    protected final void showNotify() {
        hidden = false;

        if (gameState != 24 && gameState != 23)
            menuIndex = 0;
    }

    /**
     * Builds level levelNum. It resets the per-level flags, the clock, the balls, the pickups and
     * the animations, picks the background, loads the level and places a new paddle holding a
     * ball. Reaching a level below 7 that is beyond bestLevel saves progress.
     */
    protected final void startLevel (int levelNum) {
        firstLaunch            = false;
        showHud    = true;
        levelEnding   = false;
        giftShown = false;
        paused  = false;
        speedBonus = 0;
        cheatEnabled = false;
        pathFound = false;

        releaseLevel();

        if (levelNum > bestLevel && levelNum < 7) {
            bestLevel = levelNum;
            saveProgress();
        }

        // levels from 7 on open only while inLevel is set, except numbers 60..70
        if (levelNum >= 7 && !inLevel && (levelNum < 60 || levelNum > 70)) return;

        // A level in another group of ten, or in 60 to 69, switches to play at once. Going from
        // level 4 to level 5, for example, keeps the current state.
        if (levelNumber != -1 && levelNumber / 10 != levelNum / 10 || levelNum >= 60 && levelNum < 70)
            gameState = 5;

        Image bg;
        dialogDone      = 0;
        Vehicle.spareMode = false;
        pendingMessage      = null;
        pickupCount      = 0;
        ballCount        = 0;
        shakeActive   = false;
        timeLeft    = 180000L;  // 180 seconds in ms
        freeUpgrade    = false;
        pickupsLeft      = 0;
        menuConfirm   = false;
        selectedItem  = 0;
        System.gc();

        // levelNumber follows levels 0..6, the level past the tables (6 + currentLevel), whose end
        // nextLevel tells by it, and 60..69. Other levels leave the previous value, which still
        // picks the border panel and caption.
        if (levelNum <= 6 + currentLevel || levelNum >= 60 && levelNum < 70) levelNumber = levelNum;

        if (inLevel) {
			System.out.println ("BACKGROUND LOADED: " + (int)(levelNum - 7));
            // With ballSpeed 3, the level loaded is 12 + difficulty, whatever levelNum was.
            if (ballSpeed == 3) {
                bg = buildBackground(difficulty, false);
                levelNum = 12 + difficulty;
            } else {
                bg = buildBackground(-1, false);
            }
            failCount   = 0;
            hitCount   = 0;
        } else {
			// Levels 0 to 6 give levelNum / 7 = 0, and buildBackground draws theme 0 in every
			// case.
			if (levelNum >= 60 && levelNum < 70) bg = buildBackground(0, true);
            else bg = buildBackground(levelNum / 7, true);
        }

        // The background set here is menuImage, which every level shares, so building another
        // background redraws it.
        level = new GameLevel();
        level.loadLevel(levelNum);
        level.background = bg;

        // Each level gets a new paddle, which starts from its constructor's state.
        paddle = new Vehicle();
        balls   = new Body[9];
        animations = new Animator[60];
        pickups     = new Pickup[20];

        // The paddle's carried ball takes slot 0, so ballCount starts at 1 of 9.
        // Positions are in 1/256 pixel (>> 8 gives pixels), so y 32000 is 125 px.
        balls[ballCount++] = paddle.heldBall = new Body (paddle.x,
		32000, computeSpeed()/3, computeSpeed());
		levelStep  = 0;
        stepCounter = 0;

        // releaseLevel nulled the opponent, so every bonus level gets a fresh one 17 px from the
        // top.
        if (inLevel && opponent == null) {
            opponent = new Vehicle();
            opponent.y = 4352;
            opponent.addPowerUp(1);
        }

        exitY       = -1;
        fastForward   = -1;
        hazardTicks     = -1;
        lastEventTime       = -1;

		// The exit uses letter sprite levelNumber / 5, so levels 0 to 4 use the first sprite.
		// Levels 60 to 69 always use it.
		if (levelNum >= 60 && levelNum < 70) exitSprite = letterSprites[0];
        else                        exitSprite = letterSprites[levelNumber / 5];

        if (levelNum < 7) selectMessage (levelNum);
        else            selectMessage (0);

        // Level 0 plays track 0 and later levels play track 3.
        if (levelNum == 0) playSound (0, 1);
        else if (levelNum > 0) playSound (3, 1);

        // Keys are cleared so that the press which started the level does not also launch the
        // ball.
        keysDown        = 0;
        pressedKeys      = 0;
        pressTicks = 0;
        levelReady  = false;
    }

    /**
     * Draws a level background into menuImage and returns that image. It paints a fill, the theme
     * 0 background at (9, 15), side border pieces every 4 px from y 15, top and bottom pieces
     * every 5 px from x 9, and four corners. With withTitle it adds the HUD frame and, outside the
     * bonus table, a caption at y 149, such as "Level 4" for levelNumber 3. FrameSet.graphics is
     * left pointing at menuImage until paint sets it again.
     */
    private final Image buildBackground(int level, boolean withTitle) {  //returns the background image with its border
        int theme = 0;  // every level is drawn with background theme 0
        if (level < 0 || level >= 5) theme = 0;
        Graphics g = menuImage.getGraphics();
		FrameSet.graphics = g;
        g.setClip(0, 0, 128, 160);
        backgroundColor = backgroundColors[theme];
        g.setColor(0xFF630179);
        g.fillRect (0, 0, 128, 160);
        backgrounds[theme].paintFrame(0, 9, 15, 0);
        borderFrames.paletteIndex = 4;
        for (int i = 0; i < 30; i++) {
            borderFrames.paintFrame(3, 5, 15 + i*4, 0);
            borderFrames.paintFrame(4, 119, 15 + i*4, 0);
        }
        for (int i = 0; i < 22; i++) {
            borderFrames.paintFrame(1, 9 + i*5, 11, 0);
            borderFrames.paintFrame(6, 9 + i*5, 135, 0);
        }
        borderFrames.paintFrame(0, 5, 11, 0);
        borderFrames.paintFrame(2, 119, 11, 0);
        borderFrames.paintFrame(5, 5, 135, 0);
        borderFrames.paintFrame(7, 119, 135, 0);
        if (withTitle) {  // title frame and level caption
            hudSprite.paletteIndex = 0;
            hudSprite.paintFrame(0, 1, 2, 0);

            if (!inLevel) {
                if (GameLevel.generated)         drawText (g, 1, 64, 149, "Random Level", 2);
                else if (levelNumber == 5) drawText (g, 1, 64, 149, "Secret table", 2);
                else                       drawText (g, 1, 64, 149, "Level " + (levelNumber % 10 + 1), 2);
            }
        }
        return menuImage;
    }

    /**
     * Chooses what follows a cleared level, then saves. Below 60, the bonus level 6 + currentLevel
     * leads to the secret table 5, level 4 leads to the bonus level, and other levels step on
     * modulo 7, so 6 goes to 0. From 60 up, the next number follows.
     */
    private final void nextLevel() {
        if (levelNumber < 60) {
            if (levelNumber == 6 + currentLevel) {
                this.startLevel (5);
                inLevel = false;
            } else if (levelNumber + 1 == 5) {
                // inLevel must be set before startLevel, which refuses levels from 7 up without
                // it. On the way back it is cleared only after startLevel(5) has run, so that call
                // still sees it set.
                inLevel = true;
                this.startLevel (6 + currentLevel);
            } else this.startLevel ((levelNumber + 1) % 7);

        } else this.startLevel (levelNumber + 1);

        saveProgress();
        gameState            = 5;

        System.gc();
    }

    private final static void drawText (Graphics g, int font, int x, int y, String text, int mode) {
        // Modes 0, 1 and 2 give left, right and horizontally centred anchors; other modes stay
        // left. Fonts 7 and up draw nothing.
        int anchor = Graphics.LEFT;
        if (font >= 7) return;
        switch (mode) {
            case 0: anchor = Graphics.LEFT; break;
            case 1: anchor = Graphics.RIGHT; break;
            case 2: anchor = Graphics.HCENTER; break;
            default: break;
        }
        // Text goes into FrameSet.graphics and g is not used for drawing, so a caller drawing into
        // an image must point FrameSet.graphics at that image first.
        fonts[font].drawString (FrameSet.graphics, text, x, y, anchor);
    }

    /**
     * Queues an animation to be drawn, and dropped when it finishes. Once 51 are queued, further
     * ones are ignored, leaving spare slots among the 60.
     */
    static final void addAnimation (Animator anim) {
        if (animationCount > 50) return;
        anim.stopWhenFinished = true;
        animations[animationCount++] = anim;
    }

    /**
     * Paints each queued animation. A finished one is replaced by the last entry and the index
     * stepped back, so the moved entry is handled in the same pass. The list's order is not kept.
     */
    private final static void drawAnimations() {  //draws the animations, dropping finished ones
        for (int i = 0; i < animationCount; ++i)
            if (animations[i].finished) {
                if (--animationCount <= 0) return;
                animations[i] = animations[animationCount];
                animations[animationCount] = null;
                --i;
            } else
                animations[i].paint (0, 0, 0, true, false);
    }

    /**
     * Drops a pickup of the given type at (xPos, yPos) in 1/256 px. Types 0, 21 and 30 up make
     * nothing. x is pulled inside the walls: below 14 px it becomes 9 px, and from 109 px it
     * becomes 108 px.
     */
    static final void spawnPickup (int type, int xPos, int yPos) {
        if (type == 0 || type >= 30 || type == 21) return;
        if (xPos - 1280 < 2304) xPos = 2304;
        if (xPos + 2560 >= 30464) xPos = 27648;
        // Type 29 is the exit, not a pickup, and only one falls at a time.
        if (29 == type) {
            exitX   = xPos;
            exitY    = yPos;
            return;
        }
        final Pickup pickup = new Pickup (pickupFrames);
        // The kind is the type minus 1; type 6, for example, is kind 5, the one that adds two
        // balls.
        if (type != 20) pickup.kind = type - 1;
        else             pickup.kind = 1 + (random.nextInt() & 0xFFF) % 13;  // type 20 picks a random kind

        pickup.anim.setSequence(pickup.kind);
        pickup.x = xPos;
        pickup.y = yPos;
        pickups[pickupCount++] = pickup;
        // pickupsLeft counts uncollected pickups; collecting one takes it back down.
        ++pickupsLeft;
    }

    private final static void updateExit (Graphics g) {  // falling exit: collected on paddle contact, drawn while on screen
        if (exitY > -1) {
            // The exit falls 2 px a frame. It is caught when it overlaps the paddle while the
            // paddle lacks flag 0x2000 and the exit is still above the paddle's bottom; otherwise
            // it is dropped.
            exitY += 512;
            if ((paddle.activeFlags & 0x2000) == 0 && exitY < paddle.getBottom()) {
                exitSprite.currentFrame = levelNumber % 5;
                int exitWidth = exitSprite.frameWidth(),
                 exitHeight = exitSprite.frameHeight();
                if (Pickup.overlaps (exitX, exitY, exitWidth, exitHeight, paddle)) {
                    playSound (14, 1);
                    if (levelNumber < 7) lettersCollected[levelNumber] = true;
                    exitY = -1;
                    pendingMessage = exitMessage;
                    messageColor    = 0x80A010A0;
                    messageTimer  = 50;
                    // Catching the exit pays 1500 times moneyMultiplier; a pickup pays 300 times it.
                    money += 1500 * moneyMultiplier;
                }
            } else exitY = -1;
        }
        if (exitY > -1) {
            exitSprite.currentFrame = levelNumber % 5;
            // Drawn only while its bottom is above y 135, the bottom of the field.
            if ((exitY >> 8) + exitSprite.frameHeight() < 135)
             exitSprite.paintFrame(levelNumber % 5, exitX >> 8, exitY >> 8, 0);
            else exitY = -1;
        }
    }

    /**
     * Moves and collects the falling pickups. Finished ones are swapped out for the last entry.
     * One touching the paddle pays 300 times moneyMultiplier, shows its name unless that name is
     * hidden, applies its kind, plays sound 9 or 15, and is swapped out the same way.
     */
    private final static void updatePickups (boolean advance) {
        for (int i = 0; i < pickupCount; ++i)
            if (pickups[i].isDone()) {
                if (--pickupCount <= 0) return;
                pickups[i] = pickups[pickupCount];
                pickups[pickupCount] = null;
                --i;

            } else if ((paddle.activeFlags & 0x2000) == 0 && pickups[i].touches (paddle)) {
                // The pickup message shows only while pickupNameHidden is false for that kind.
                if (!pickupNameHidden[pickups[i].kind]) {
                    pendingMessage   = messages[11 + pickups[i].kind];
                    messageColor      = 0x80000000;
                    messageTimer    = 50;
                }
                money += 300 * moneyMultiplier;
                --pickupsLeft;
                int bad = 0;
                // bad marks kinds 1, 4 and 10, which play sound 15 instead of 9.
                switch (pickups[i].kind) {
                // Kind 0 adds a life, up to 99.
                case 0:    if (lives < 99) ++lives;            break;
                case 1: bad = 1;
                    for (int m = 0; m < ballCount; ++m) {
                        // 256 is one speed step. Kinds 1 and 2 move every body up or down one step
                        // and track the net change in speedBonus.
                        balls[m].speed += 256;
                        balls[m].refresh();
                    }
                    ++speedBonus;
                break;
                case 2: for (int m = 0; m < ballCount; ++m) {
                        balls[m].speed -= 256;
                        balls[m].refresh();
                    }
                    -- speedBonus;
                break;
                // Kind 3 gives the magnet flag 2 that updateBalls checks. Its flash shows only if
                // the magnet was not already on.
                case 3: if ((paddle.activeFlags & 2) == 0) paddle.magnetFlash = true;
                    paddle.addPowerUp(2);
                break;
                case 4: bad = 1;
                    stepDown (paddle);
                break;
                // Kind 5 lets go of a held ball first, then adds two balls copied from ball 0.
                case 5: if (paddle.heldBall != null)
                        paddle.releaseBall();
                    spawnBalls(2, false);
                break;
                case 6:    stepUp (paddle);                      break;
                case 7: for (int m = 0; m < ballCount; ++m) {
                        balls[m].size = 9 * 256;
                        balls[m].originOffset = 256 * 9 / 2;
                    }
                break;
                // Kind 8 sets paddle flag 16 and Vehicle.spareMode, kind 9 turns on the shake,
                // kind 10 sets flag 16384 and counts as bad, and kind 11 adds 500 money.
                case 8:
                    paddle.addPowerUp(16);
					Vehicle.spareMode = true;
                break;
                case 9:
                    shakeActive = true;
                break;
                case 10: paddle.addPowerUp(16384);
                    bad = 1;
                break;
                case 11: money += 500;
                break;
                case 12: for(int m = 0; m < ballCount; ++m) {
                        // Kind 12 differs from kind 7 only by the extra 1 in size.
                        balls[m].size = 9 * 256 + 1;
                        balls[m].originOffset = 256 * 9 / 2;
                    }
                break;
                // Kind 13 sets flag 8, with the laser flash only when the flag was not already
                // set.
                case 13: if ((paddle.activeFlags & 8) == 0) {
					paddle.laserFlash = true;
					}
                    paddle.addPowerUp(8);
                break;
                }
                if (bad != 0) playSound (15, 1);
                else                playSound (9, 1);
                // The collected pickup is removed by swapping in the last entry, as for finished
                // pickups above.
                if (pickupCount > 0) {
                    pickups[i] = pickups[--pickupCount];
                    pickups[pickupCount] = null;
                    --i;
                }
            } else pickups[i].update (advance);
    }

    /**
     * Reads the text table: a little-endian 16-bit count, then, for each message, a 16-bit length
     * and that many bytes. Each byte becomes one char as a signed value, so bytes from 0x80 up
     * give chars from 0xFF80. Errors leave the table partly filled.
     */
    private final static void loadMessages(String path) {
        int i, j, numberMessages;
        byte[] lenBuffer, strBuffer;
        StringBuffer strBuf;
        try {
            final InputStream input = path.getClass().getResourceAsStream (path);
            lenBuffer = new byte[2];
            input.read (lenBuffer);
            messages = new String[numberMessages = readShort (lenBuffer)];
            for (i = 0; i < numberMessages; ++i) {
                lenBuffer = new byte[2];
                input.read (lenBuffer);  //message length
                int size = readShortAt (lenBuffer, 0);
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
	
    /**
     * Keeps the ten high scores in falling order. money must beat the last entry; it replaces that
     * entry and bubbles up while it is larger than the one above. If the top three are 900, 500
     * and 400, a money of 600 ends second.
     */
    private static final void insertHighScore() {
        if (money <= highScores[9]) return;
        boolean swapped = true;
        int index;
        for (highScores[index = 9] = money; swapped && index > 0; --index) {
            swapped = false;
            if (highScores[index - 1] < highScores[index]) {
                long swap           = highScores[index - 1];
                highScores[index - 1] = highScores[index];
                highScores[index]  = swap;
                swapped = true;
            }
        }
        return;
    }

    /**
     * Loads record 1 of the progress store. The layout, in order, is: version byte 1, levelNumber,
     * saveSlot, the sound and vibration flags, unlockedSpots and money in four bytes each, 14
     * pickup name flags, ten four-byte high scores, 50 letter flags, bonusUnlocked, five pairs of
     * table and line flags, three more flags, bestLevel, inLevel, bonusApplied, lives and
     * currentLevel in four bytes each, then firstLaunch and extraUnlocked, 147 bytes in all. A
     * different first byte resets progress instead.
     */
    private final static void loadProgress() {
        int i, j;
        int offset;
        byte data[] = new byte[500];
        RecordStore r;
        try {
            r = RecordStore.openRecordStore ("BlockBreaker", true);
            if (r.getNumRecords() > 0) { //load record #1
                r.getRecord (1, data, 0);
                offset = 0;
                if (data[offset++] != 1) {
                    r.closeRecordStore();
                    resetProgress();
                    return;
                }
                levelNumber = data[offset++];
                saveSlot = data[offset++];

                soundOn  = data[offset++] != 0;
                vibrateOn = data[offset++] != 0;

                // Multi-byte fields are stored lowest byte first and ORed back in, so each must be
                // 0 before loading to come back exact. E.g. unlockedSpots 3 is stored as
                // 03 00 00 00.
                for (i = 0; i < 4; ++i)
                    unlockedSpots |= (data[offset++] & 0xFF) << 8 * i;

                for (i = 0; i < 4; ++i)
                    money |= (long) (data[offset++] & 0xFF) << 8 * i;

                for (j = 0; j <= 13; ++j)
                    pickupNameHidden[j] = data[offset++] != 0;

                // Scores are zeroed first because the bytes are ORed in. money and the other
                // four-byte fields rely on starting at 0 in the same way, which is why state 19
                // zeroes money before loading.
                for (i = 0; i < 10; ++i) highScores[i] = 0;  //clear
                for (i = 0; i < 10; ++i)
                    for (j = 0; j < 4; ++j)
                        highScores[i] |= (long) (data[offset++] & 0xFF) << 8 * j;

                for (j = 0; j < 50; ++j)
                    lettersCollected[j] = data[offset++] != 0;

                bonusUnlocked = data[offset++] != 0;

                for (j = 0; j < 5; ++j) {
                    tablesCompleted[j] = data[offset++] != 0;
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

    /**
     * Writes the layout that loadProgress reads, in the same order. It adds record 1 if the store
     * is empty and replaces it otherwise. A change to one side must be matched on the other.
     */
    private final static void saveProgress() {
        RecordStore        r = null;
        byte      data[] = new byte[500];
        int offset = 0;
        long words = money;
        int flags = unlockedSpots;
        int best = bestLevel;
        int i, j;
        // Version byte, checked by loadProgress.
        data[offset++] = 1;
        try {
            r = RecordStore.openRecordStore ("BlockBreaker", true);
            data[offset++] = (byte) levelNumber;

            data[offset++] = (byte) saveSlot;

            data[offset++] = (byte) (soundOn ? 1 : 0);
            data[offset++] = (byte) (vibrateOn ? 1 : 0);

            for (i = 0; i < 4; ++i, flags >>= 8)
                data[offset++] = (byte) (flags & 0xFF);

            // Only the low 32 bits of money and of each high score are stored.
            for (i = 0; i < 4; ++i, words >>= 8)
                data[offset++] = (byte) (words & 0xFFL);

            for (i = 0; i <= 13; ++i)
                data[offset++] = (byte) (pickupNameHidden[i] ? 1 : 0);

            for (i = 0; i < 10; ++i) {
                words = highScores[i];
                for (j = 0; j < 4; ++j, words >>= 8)
                    data[offset++] = (byte) (words & 0xFFL);
            }

            for (i = 0; i < 50; ++i)
                data[offset++] = (byte) (lettersCollected[i] ? 1 : 0);

            data[offset++] = (byte) (bonusUnlocked ? 1 : 0);

            for (i = 0; i < 5; ++i) {
                data[offset++] = (byte) (tablesCompleted[i] ? 1 : 0);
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
            if (r.getNumRecords() == 0) r.addRecord (data, 0, offset);    //write record 1
            else                        r.setRecord (1, data, 0, offset);  //replace record #1
            r.closeRecordStore();
        } catch(Exception ex) {
            // A store left open could not be deleted by resetProgress.
            try { if (r != null) r.closeRecordStore(); } catch (Exception closing) { }
        }
    }

    private final static void resetProgress() {
        try {int i;
        // One try covers the delete and the resets. If deleteRecordStore throws, for a missing or
        // still open store, none of the fields below are reset. Sound, vibration, high scores and
        // firstLaunch are never touched here.
        RecordStore.deleteRecordStore ("BlockBreaker");
        levelNumber = 0;

        saveSlot   = 0;

        unlockedSpots = 0;
        // New progress starts with bits 0 and 1 of unlockedSpots set.
        unlockedSpots |= 0x1;
        unlockedSpots |= 0x2;

        // Fresh progress starts with 100 money and, below, 10 lives.
        money = 100;
        menuIndex = 0;

        inLevel = false;
        bonusApplied = false;
        lives = 10;
        currentLevel     = 0;

        for (i = 0; i <= 13; ++i)
            pickupNameHidden[i] = false;

        for (i = 0; i < 50; ++i)
            lettersCollected[i] = false;

        bonusUnlocked = false;

        for (i = 0; i < 5; ++i) {
            tablesCompleted[i] = false;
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

    static String exitMessage;
    static boolean shakeActive = false;

    static int moneyMultiplier = 1;
    /**
     * keysDown holds the keys currently down, keysReleased holds parked releases, and pressedKeys
     * holds this frame's new presses. pressTicks is cleared together with them.
     */
    static int keysDown = 0,
                       keysReleased = 0,
                       pressedKeys = 0,
                       pressTicks = 0;

    /**
     * Starts at 10, the first loading state. -1 ends the run loop.
     */
    static int gameState = 10,
                      prevState = 0;       //state before a pause

    /**
     * updateHazard opens the hazard when its tick count is a multiple of this value, so it must be
     * nonzero for any level that has the special brick.
     */
    static int hazardPeriod;
    static boolean fixedWalls;
    /**
     * Loading step of state 19, advanced once per frame from 0.
     */
    static int loadStep;

    // Forgets the keys pressed this frame, so that one press is handled once.
    private static final void clearKeys() {
        // Menus read keyState and other screens read keys, so both are zeroed together with
        // pressedKeys.
        keys = keyState = pressedKeys = 0;
    }

    // Draws a menu's entries from the text table, with the arrow at the cursor.
    private final void drawMenu(Graphics graphics, int[] entries) {
        // Entries are 16 px apart from y 60, with the arrow at x 14 on row menuIndex.
        drawPaperBackground();
        for (int i = 0; i < entries.length; i++) {
            drawText(graphics, 1, 64, 60 + i * 16, messages[entries[i]], 2);
        }
        drawArrow(graphics, 14, 60 + menuIndex * 16, 4, 0);
    }

    // Ends the game with a popup, then the menu; the next game starts with the first lives again.
    private final void gameOver() {
        // The popup of state 38 shows messages[35] and then moves to state 29.
        lives = 10;
        pendingCode = 29;
        gameState = 38;
    }

    // Moves every ball, bounces it off the walls, the bricks and the paddle, and drops a lost one.
    private static final void updateBalls() {
        // The speed is computed once per frame and given to every free ball, so pickup kinds 1 and
        // 2 take effect through speedBonus rather than through the 256 they add to each ball.
        int speed = computeSpeed();
        for (int i = 0; i < ballCount; i++) {
            Body ball = balls[i];
            // A ball held by the paddle is not moved here, only drawn.
            if (ball != paddle.heldBall) {
                ball.speed = speed;
                ball.refresh();
                ball.posX += ball.velX;
                ball.posY += ball.velY;
                // The walls are at 9 and 119 px and the ceiling at 15 px, all in 1/256 px,
                // matching the border that buildBackground draws. The ball's edge is kept inside
                // and its direction turned away from the wall.
                if (ball.posX - ball.originOffset < 2304) {
                    ball.posX = 2304 + ball.originOffset;
                    ball.velX = Math.abs(ball.velX);
                }
                if (ball.posX + ball.originOffset > 30464) {
                    ball.posX = 30464 - ball.originOffset;
                    ball.velX = -Math.abs(ball.velX);
                }
                if (ball.posY - ball.originOffset < 3840) {
                    ball.posY = 3840 + ball.originOffset;
                    ball.velY = Math.abs(ball.velY);
                }
                ball.hits = 0;
                level.moveSprite(ball);
                // Only a ball moving down can hit the paddle, so it cannot be caught again on its
                // way up.
                if (ball.velY > 0 && ball.touches(paddle)) {
                    // The magnet keeps the ball where it landed; otherwise it leaves as a released ball does.
                    Body held = paddle.heldBall;
                    ball.posY = paddle.getTop() - ball.originOffset;
                    paddle.heldBall = ball;
                    if ((paddle.activeFlags & 2) != 0 && held == null) {
                        // With the magnet on and no ball held, the ball stays held, and velX keeps
                        // its offset from the paddle centre.
                        ball.velX = ball.posX - paddle.x;
                    } else {
                        paddle.releaseBall();
                        paddle.heldBall = held;
                    }
                }
                // The second paddle at the top sends the ball back down.
                if (opponent != null && ball.velY < 0 && ball.touches(opponent)) {
                    // The x speed grows with the distance from the opponent's centre; at half the
                    // opponent's width from the centre it equals the ball's speed.
                    ball.launch((ball.posX - opponent.x) * 2 * ball.speed / opponent.width, 0, false);
                }
                // A ball below 135 px is lost: the last ball takes its slot and the loop steps
                // back to handle it.
                if (ball.posY >> 8 > 135) {
                    balls[i--] = balls[--ballCount];
                    balls[ballCount] = null;
                    continue;
                }
            }
            // Size 2304 (kind 7) uses sequence 2 and size 2305 (kind 12) uses sequence 6.
            ball.anim.setSequence(ball.size == 2304 ? 2 : ball.size == 2305 ? 6 : 0);
            ball.anim.setAnchor(ball.posX, ball.posY);
            ball.anim.paint(0, 0, 0, true, false);
        }
    }

    // The hazard at a level's special brick (overlay 0x15): every hazardPeriod frames it opens,
    // drops three pickups and sparks, and while open its beam down to the paddle costs the paddle.
    private final void updateHazard(Graphics graphics) {
        // While no hazard is active, finds the overlay 0x15 cell; a later match replaces an
        // earlier one. Its centre in 1/256 px uses 10-px columns and 5-px rows from (9, 15), so
        // column 3 with no offset gives 3 * 2560 + 3584 = 11264, or 44 px.
        for (int x = 0; hazardTicks < 0 && GameLevel.hasSpecialTile && x < GameLevel.width; x++) {
            for (int y = 0; y < GameLevel.height; y++) {
                if (level.overlays[x][y] == 0x15) {
                    originX = (x + GameLevel.offsetX) * 2560 + 2304 + 1280;
                    originY = (y + GameLevel.offsetY) * 1280 + 3840 + 640;
                    hazardTicks = 0;
                }
            }
        }
        if (hazardTicks < 0) {
            return;
        }
        // Every hazardPeriod frames, the beam turns on for 20 frames, three random pickups drop
        // and five sparks burst.
        if (++hazardTicks % hazardPeriod == 0) {
            beamTimer = 20;
            spawnRow(20);
            resetSparks();
            for (int i = 0; i < 5; i++) {
                spawnSpark(i, originX, originY);
            }
        }
        graphics.setColor(0xff4000);
        // Once found, the hazard is marked with a 5-px square on every frame.
        graphics.fillRect((originX >> 8) - 2, (originY >> 8) - 2, 5, 5);
        if (beamTimer > 0) {
            beamTimer--;
            drawStripes(graphics, -2, 0, -2, (paddle.y - originY) >> 8, 1);
            checkHit();
        }
    }

    // The per-frame state machine that paint runs: each state updates and draws its screen.
    private final void updateState(Graphics graphics) {
        // keys and keyState both hold this frame's new presses. clearKeys empties them once a
        // press has been used.
        keys = keyState = pressedKeys;
        switch (gameState) {
            case 10:
                // Allocates the arrays that loadProgress fills, before any loading is done.
                highScores = new long[10];
                pickupNameHidden = new boolean[14];
                lettersCollected = new boolean[50];
                tablesCompleted = new boolean[5];
                lineCleared = new boolean[5];
                Vehicle.leftShotX = new int[4];
                Vehicle.leftShotY = new int[4];
                Vehicle.rightShotX = new int[4];
                Vehicle.rightShotY = new int[4];
                backgroundImage = Image.createImage(128, 160);
                screenGraphics = graphics;
                splashState = 10;
                drawSplash();
                gameState = 19;
                break;
            case 19:
                screenGraphics = graphics;
                splashState = 19;
                drawSplash();
                drawLoadingBar(graphics, loadStep * 100 / 6);
                // One loading step runs per frame, so the bar is redrawn between steps: the
                // messages, the four packs, the level index, then the saved progress.
                switch (loadStep++) {
                    case 0:
                        loadMessages("/messages.dat");
                        break;
                    case 1:
                        loadPack1();
                        break;
                    case 2:
                        loadPack2();
                        break;
                    case 3:
                        loadPack3();
                        break;
                    case 4:
                        loadPack4();
                        break;
                    case 5:
                        loadLevels();
                        break;
                    default:
                        // loadProgress ORs saved bytes into money, so it is zeroed first.
                        money = 0L;
                        loadProgress();
                        // Nothing was loaded on a first start.
                        if (unlockedSpots == 0) {
                            resetProgress();
                        }
                        // The paper is drawn once into backgroundImage, which drawBonusLetters
                        // copies.
                        FrameSet.graphics = backgroundImage.getGraphics();
                        drawPaperBackground();
                        FrameSet.graphics = graphics;
                        gameState = 29;
                        break;
                }
                break;
            case 8:
                // Main menu with items from messages 0, 36, 1, 2 and 3. Item 4 quits, 3 opens the
                // settings, 1 starts a random level, 2 shows the help, and 0 shows the help or the
                // map.
                drawMenu(graphics, new int[]{0, 36, 1, 2, 3});
                leftSoftLabel = "";
                rightSoftLabel = messages[132];
                if (updateMenuSelection(5)) {
                    if (menuIndex == 4) {
                        // -1 ends the run loop, which then destroys the MIDlet.
                        gameState = -1;
                    } else if (menuIndex == 3) {
                        gameState = 23;
                    } else if (menuIndex == 1) {
                        // A random level has no table, so no character either.
                        GameLevel.generated = true;
                        inLevel = false;
                        tableIndex = 5;
                        startLoading(graphics);
                    } else if (menuIndex == 2 || !helpShown) {
                        helpPageRendered = false;
                        gameState = 12;
                    } else {
                        gameState = 20;
                    }
                    menuIndex = 0;
                    clearKeys();
                }
                break;
            case 12:
                leftSoftLabel = messages[126];
                rightSoftLabel = messages[132];
                drawHelpPages();
                break;
            // Settings screens: 23 is reached from the main menu and 24 from the pause menu, and
            // the back key returns to whichever it came from. Each entry shows on or off text by
            // swapping messages 4 and 5 or 6 and 7.
            case 23:
            case 24:
                drawMenu(graphics, new int[]{soundOn ? 4 : 5, vibrateOn ? 6 : 7});
                leftSoftLabel = messages[126];
                rightSoftLabel = messages[132];
                if (updateMenuSelection(2)) {
                    if (softKeyPressed) {
                        gameState = gameState == 23 ? 8 : 7;
                        menuIndex = 0;
                    } else if (menuIndex == 0) {
                        soundOn = !soundOn;
                    } else if (menuIndex == 1) {
                        vibrateOn = !vibrateOn;
                    }
                    clearKeys();
                }
                break;
            case 20:
                // Puts the map cursor on the current table's button.
                levelSelect = mapIndex(levelNumber);
                gameState = 21;
                break;
            case 21:
                drawButtons(graphics, stepCounter++);
                drawLevelInfo(graphics);
                leftSoftLabel = messages[126];
                rightSoftLabel = messages[132];
                // menuIndex is loaded from levelSelect so that the shared menu driver moves the
                // map cursor over the eight buttons, and the result is stored back afterward.
                menuIndex = levelSelect;
                if (updateMenuSelection(8)) {
                    if (softKeyPressed) {
                        gameState = 29;
                    } else if ((unlockedSpots & 1 << menuIndex) != 0 && menuIndex == 3) {
                        gameState = 45;
                    } else if ((unlockedSpots & 1 << menuIndex) != 0) {
                        // Buttons 1 and 7 match no table, so selecting them does nothing. A locked
                        // button does nothing either.
                        for (int table = 0; table < 5; table++) {
                            if (mapIndex(table) == menuIndex) {
                                GameLevel.generated = inLevel = false;
                                tableIndex = table;
                                startLoading(graphics);
                            }
                        }
                    }
                    clearKeys();
                }
                levelSelect = menuIndex;
                break;
            case 53:
                // Runs one frame after startLoading drew the loading screen.
                startLevel(tableIndex);
                gameState = 13;
                break;
            case 13:
                // The bonus table is the level past the tables, with the second paddle.
                if (bonusMode) {
                    bonusMode = false;
                    inLevel = true;
                    startLevel(6 + currentLevel);
                }
                gameState = 15;
                // The bonus table has no character of its own.
                if (tableIndex < 5) {
                    dialogLines[0] = messages[40 + tableIndex];
                    // The character slides in from the right edge, whole on the screen.
                    characterX = 128 - characters[tableIndex].frameWidth();
                    startDialog(1);
                }
                break;
            case 33:
                level.render(graphics, true);
                drawDialog(graphics);
                leftSoftLabel = "";
                rightSoftLabel = messages[132];
                // A confirm counts only once the character has arrived. Each confirm advances one
                // line, and the last one sends control to nextState.
                if ((keys & 0x80810) != 0 && characterX <= 75 && ++dialogIndex >= dialogLength) {
                    gameState = nextState;
                    clearKeys();
                }
                break;
            // Ready screen: the level, the paddle and the held ball with the large HUD. Confirm
            // starts play.
            case 15:
                level.render(graphics, true);
                paddle.update();
                paddle.paint(graphics, false);
                updateBalls();
                drawHud(graphics, true);
                leftSoftLabel = "";
                rightSoftLabel = messages[132];
                if ((keys & 0x80810) != 0) {
                    gameState = 5;
                    clearKeys();
                }
                break;
            case 5:
                // The left soft key, or the phone pausing the MIDlet, opens the pause menu.
                if ((keys & 0x100000) != 0 || paused) {
                    setPaused(true);
                    clearKeys();
                    break;
                }
                // Steering reads keysDown, so holding a direction keeps the paddle moving.
                if ((keysDown & 0x404) != 0) {
                    paddle.accelerate(false);
                }
                if ((keysDown & 0x1008) != 0) {
                    paddle.accelerate(true);
                }
                // Confirm launches a held ball, or fires when no ball is held.
                if ((keys & 0x80810) != 0 && paddle.heldBall != null) {
                    paddle.releaseBall();
                } else if ((keys & 0x80810) != 0) {
                    paddle.fire();
                }
                clockRunning = true;
                level.render(graphics, false);
                // The chain queue is walked only while it holds entries.
                if (GameLevel.queueHead != GameLevel.queueTail) {
                    level.processQueue();
                }
                level.explode();
                if (GameLevel.pendingSpawn) {
                    level.updateSpawns();
                }
                level.updateAnimations();
                paddle.update();
                updateBalls();
                paddle.paint(graphics, false);
                if (opponent != null && ballCount > 0) {
                    // The opponent follows ball 0 by one pixel a frame.
                    opponent.x += sign(balls[0].posX - opponent.x) * 256;
                    // Between the walls, as Vehicle.update keeps the player's paddle.
                    opponent.x = Math.max(opponent.width / 2 + 2048, Math.min(opponent.x, 30976 - opponent.width / 2));
                    opponent.paint(graphics, true);
                }
                updateHazard(graphics);
                updatePickups(true);
                updateExit(graphics);
                drawAnimations();
                if (messageTimer > 0) {
                    messageTimer--;
                }
                hudNeedsRedraw();
                drawHud(graphics, false);
                // --lives runs only when no ball is left. A clock at 0 ends the game whether or
                // not a ball is left.
                if (ballCount == 0 && --lives <= 0 || timeLeft == 0) {
                    gameOver();
                } else if (ballCount == 0) {
                    // The replacement ball is held by the paddle, as at the start of the level.
                    balls[ballCount++] = paddle.heldBall = new Body(paddle.x, 32000, computeSpeed() / 3, computeSpeed());
                } else if (GameLevel.nonEmptyCount == 0 && levelNumber < 5 && !GameLevel.generated && !inLevel) {
                    // A cleared table opens the next table's spot and the bonus letters.
                    tablesCompleted[tableIndex] = true;
                    // Clearing table 1, for example, sets 8 | 1 << 4, which opens buttons 3 and 4.
                    unlockedSpots |= 8 | 1 << mapIndex(tableIndex + 1);
                    gameState = 27;
                } else if (GameLevel.nonEmptyCount == 0) {
                    nextLevel();
                }
                break;
            case 7:
                // Pause menu: item 0 or the back key resumes, item 1 opens the settings in state
                // 24, and item 2 goes back to the main menu.
                drawMenu(graphics, new int[]{9, 2, 10});
                drawHud();
                leftSoftLabel = "";
                rightSoftLabel = messages[132];
                if (updateMenuSelection(3)) {
                    if (softKeyPressed || menuIndex == 0) {
                        hudChanged = true;
                        setPaused(false);
                    } else if (menuIndex == 1) {
                        gameState = 24;
                        menuIndex = 0;
                    } else {
                        gameState = 29;
                    }
                    clearKeys();
                }
                break;
            case 38:
                // Game over popup. Confirm moves to pendingCode.
                drawPopup(messages[35]);
                if ((keys & 0x80810) != 0) {
                    gameState = pendingCode;
                    clearKeys();
                }
                break;
            case 44:
                // Results pages. On entry the score is ranked once and the reward page is shown.
                // Confirm moves to the summary page, and a second confirm returns to the main menu
                // with helpPage back at 0.
                if (helpPage == 0) {
                    insertHighScore();
                    textWrapped = false;
                    helpPage = 1;
                }
                if (helpPage == 1) {
                    drawRewardPage();
                } else {
                    drawSummaryPage();
                }
                leftSoftLabel = "";
                rightSoftLabel = messages[132];
                if ((keys & 0x80810) != 0) {
                    textWrapped = false;
                    helpPage = helpPage == 1 ? 2 : 0;
                    gameState = helpPage == 0 ? 29 : 44;
                    clearKeys();
                }
                break;
            default:
                // All other states, the result screens, are handled in updateResultStates.
                updateResultStates(graphics);
                break;
        }
    }
}
