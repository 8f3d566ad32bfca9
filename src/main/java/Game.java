import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Game extends GameCanvas implements Runnable {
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
    static boolean soundOn = false;
    static long lastFrameTime = 0L;
    static int delayTicks = 0;
    static boolean gameRunning = true;
    static int volume = 0;
    static String[] highScoreNames = new String[5];
    static int[] scoreTable = {9700036, 131821, 701718, 13303808, 14907656};
    static int[] levelStarts = {19, 22, 31, 35, 39};
    static int[][] spotPositions = {{62, 31}, {14, 39}, {53, 66}, {0, 78}, {27, 112}, {82, 85}, {78, 122}, {92, 50}};
    static String[] messages;
    static FrameSet[] iconSprites;
    static FrameSet cursorSprite;
    static int stageIndex;
    static int seedValue;
    static FrameSet overlaySprite = null;
    static FrameSet levelSheet;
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
    static FrameSet logoSprite;
    static FrameSet[] extraSprites;
    static boolean[] tablesCompleted;
    static boolean[] lettersCollected;
    static FrameSet[] tableThumbnails;
    static FrameSet paddleSprite;
    static FrameSet blockSprite;
    static int helpPage;
    static GameLevel level;
    static int levelNumber;
    static int tableOffset = 0;
    static int tableIndex = 0;
    static boolean playing = false;
    static boolean bonusMode = false;
    static int shownTips = 0;
    static int lives;
    static long money = 100L;
    static Graphics screenGraphics;
    static int menuIndex;
    static int nextState = 5;
    static String[] dialogLines = new String[3];
    static int dialogLine;
    static Image backgroundImage;
    static FrameSet[] powerUpSprites;
    static boolean moneyDoubled = false;
    static FrameSet[] characters = null;
    static FrameSet bonusSprite = null;
    static String leftSoftKey = "";
    static String rightSoftKey = "";
    static boolean smallText = false;
    static int characterX = 0;
    static int dialogY = 0;
    static StringBuffer[] wrappedText = new StringBuffer[17];
    static boolean helpShown = false;
    int[] INITIAL_DELTA = {0, 25, 40, 57, 66};
    static boolean helpPageRendered = false;
    static int splashState = -1;
    static Image splashImage = null;
    Image helpBuffer = Image.createImage(128, 160);
    static int keys = 0;
    static int gameState = 10;
    static byte[] mapLoadBuffer;

    private final void drawBonusLetters() {
        FrameSet.graphics.drawImage(backgroundImage, 0, 0, 0);
        int separator = messages[106].indexOf("*");
        drawText(FrameSet.graphics, 1, 64, 20, messages[106].substring(0, separator), 2);
        // The second half skips the "*" and also drops the last character of the message.
        drawText(FrameSet.graphics, 1, 64, 30, messages[106].substring(separator + 1, messages[106].length() - 1), 2);
        drawText(FrameSet.graphics, 1, 64, 60, messages[107], 2);
        drawText(FrameSet.graphics, 0, 10, 85, "........... ...... ....... ... .....................", 0);
        // Counts down once per collected letter; exactly one missing uses the singular message
        // 110, and zero missing marks the bonus table as available.
        int missing = 5;
        for (int index = 0; index < 5; index++) {
            if (lettersCollected[index]) {
                // INITIAL_DELTA gives each letter's x offset from 10, so letter 2 is drawn at x
                // 50.
                drawText(FrameSet.graphics, 0, 10 + INITIAL_DELTA[index], 83, messages[76 + index], 0);
                missing--;
            }
        }
        if (missing != 0) {
            if (missing == 1) {
                drawText(FrameSet.graphics, 1, 64, 110, messages[110], 2);
            } else {
                drawText(FrameSet.graphics, 1, 64, 110,
                        new StringBuffer().append(messages[108]).append(" ").append(missing).append(" ")
                        .append(messages[109]).toString(), 2);
            }
        } else {
            drawText(FrameSet.graphics, 1, 64, 110, messages[111], 2);
            allLettersCollected = true;
        }
    }

    private final void drawHelpPages() {
        // The page is drawn once into helpBuffer by pointing FrameSet.graphics at the buffer, then
        // copied every frame; helpPageRendered must be cleared whenever helpPage changes or the
        // old page stays on screen.
        if (!helpPageRendered) {
            // render the current page once into the off-screen buffer
            Graphics bufferGraphics = helpBuffer.getGraphics();
            Graphics screen = FrameSet.graphics;
            FrameSet.graphics = bufferGraphics;
            // The font palette and the screen Graphics are both swapped for this pass and must be
            // restored before returning, or later text and drawing go to the wrong target or
            // colour.
            int savedPalette = fonts[0].palette;
            drawBackground();
            fonts[0].palette = 2;
            switch (helpPage) {
                case 0:
                    drawText(FrameSet.graphics, 1, 64, 40, messages[112], 2);
                    wrapText(messages[98], 32, 0);
                    drawWrappedText(new String(wrappedText[0]), 6, 64, 0, 0);
                    wrapText(messages[99], 32, 1);
                    drawWrappedText(new String(wrappedText[1]), 6, 108, 0, 0);
                    break;
                case 1:
                    wrapText(messages[100], 31, 2);
                    drawWrappedText(new String(wrappedText[2]), 6, 44, 0, 0);
                    wrapText(messages[101], 31, 3);
                    drawWrappedText(new String(wrappedText[3]), 6, 95, 0, 0);
                    helpShown = true;
                    break;
                default:
                    break;
            }
            fonts[0].palette = savedPalette;
            FrameSet.graphics = screen;
            helpPageRendered = true;
        }
        FrameSet.graphics.drawImage(helpBuffer, 0, 0, 0);
        if (keys != 0) {
            helpPageRendered = false;
            // Bit 0x100000 steps back a page and any other key steps forward, so one press moves
            // exactly one page; keys is cleared below so a held key does not skip pages.
            if ((keys & 0x100000) != 0) {
                helpPage--;
            } else {
                helpPage++;
            }
            // Only pages 0 and 1 exist: going past page 1 leaves for state 21, going before page 0
            // leaves for state 20, and both reset helpPage so the next visit starts on the first
            // page.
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

    private static final void drawHud() {
        hudSprite.draw(0, 1, 2, 0);
        // smallText is set only around the two HUD strings so other text keeps the normal size.
        smallText = true;
        drawText(FrameSet.graphics, 1, 11, 1, new StringBuffer().append("").append(lives).toString(), 0);
        drawText(FrameSet.graphics, 1, 64, 1, new StringBuffer().append("$").append(money).toString(), 2);
        smallText = false;
    }

    private final void drawDialog(Graphics graphics) {
        // slide the character in from the right
        if (characterX > 75) {
            characterX -= 10;
            if (characterX < 75) {
                characterX = 75;
            }
        }
        characters[tableIndex].draw(0, characterX, 80, 0);
        graphics.setColor(-13694362);
        graphics.fillRoundRect(2, dialogY, 123, 50, 20, 20);
        graphics.setColor(-13694362);
        graphics.drawRoundRect(2, dialogY, 123, 50, 20, 20);
        graphics.setColor(-1);
        graphics.drawRoundRect(3, dialogY + 1, 121, 48, 20, 20);
        graphics.setColor(-5281114);
        graphics.drawRoundRect(4, dialogY + 2, 119, 46, 19, 19);
        // Text is drawn only after the character has arrived, so it never overlaps the sliding
        // sprite.
        if (characterX <= 75) {
            // Dialog text uses wrappedText slot 4; the help pages use slots 0 to 3, so the two
            // never overwrite each other's wrapped lines.
            wrapText(dialogLines[dialogLine], 30, 4);
            drawWrappedText(new String(wrappedText[4]), 9, dialogY + 5, 0, 0);
        }
    }

    private static final void drawSplash() {
        // Only state 10 clears the screen and only state 19 draws the image; other splash states
        // leave the screen as it is.
        if (splashState == 10) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 128, 160);
        }
        if (splashState == 19 && splashImage != null) {
            screenGraphics.drawImage(splashImage, 0, 16, 20);
        }
    }

    private final void drawLoadingBar(Graphics graphics, int percent) {
        graphics.setColor(-2088896);
        graphics.drawString("loading...", 64, 139, 17);
        graphics.drawRect(20, 154, 88, 3);
        graphics.setColor(16777215);
        // Multiplying before dividing keeps integer precision: 50 percent fills 44 of the 88
        // pixels, 100 percent fills the whole bar.
        graphics.fillRect(21, 155, 88 * percent / 100, 2);
    }

    /**
     * Every FrameSet in a pack is created after loadPack and before mapLoadBuffer is cleared.
     */
    private final void loadPack1() {
        loadPack("/l1", 19517);
        menuSheet = new FrameSet(0);
        hudSprite = new FrameSet(198);
        arrowSprite = new FrameSet(279);
        fonts = new FrameSet[7];
        fonts[0] = new FrameSet(501);
        fonts[1] = new FrameSet(2247);
        characters = new FrameSet[5];
        characters[0] = new FrameSet(4461);
        characters[1] = new FrameSet(6390);
        characters[2] = new FrameSet(7537);
        characters[3] = new FrameSet(9394);
        characters[4] = new FrameSet(10735);
        tableThumbnails = new FrameSet[5];
        tableThumbnails[0] = new FrameSet(12146);
        tableThumbnails[1] = new FrameSet(13268);
        tableThumbnails[2] = new FrameSet(14285);
        tableThumbnails[3] = new FrameSet(15709);
        tableThumbnails[4] = new FrameSet(16942);
        logoSprite = new FrameSet(18213);
        // mapLoadBuffer is released after the last FrameSet of the pack is built, followed by a
        // collection to reclaim the memory before the next pack.
        mapLoadBuffer = null;
        System.gc();
    }

    private final void loadPack2() {
        loadPack("/l2", 32798);
        levelSheet = new FrameSet(0);
        paddleSprite = new FrameSet(22576);
        bonusSprite = new FrameSet(20826);
        powerUpSprites = new FrameSet[8];
        powerUpSprites[0] = new FrameSet(28535);
        powerUpSprites[1] = new FrameSet(31189);
        powerUpSprites[2] = new FrameSet(30072);
        powerUpSprites[3] = new FrameSet(31683);
        powerUpSprites[4] = new FrameSet(30577);
        powerUpSprites[5] = new FrameSet(29469);
        powerUpSprites[6] = new FrameSet(32332);
        powerUpSprites[7] = new FrameSet(29072);
        mapLoadBuffer = null;
        System.gc();
    }

    private final void loadPack3() {
        loadPack("/l3", 28375);
        backgrounds = new FrameSet[5];
        backgrounds[0] = new FrameSet(0);
        backgrounds[1] = new FrameSet(5393);
        backgrounds[2] = new FrameSet(11347);
        backgrounds[3] = new FrameSet(15163);
        backgrounds[4] = new FrameSet(19948);
        GameLevel.sprite = new FrameSet(24064);
        // The entity is built from GameLevel.sprite, so the sprite must be assigned on the line
        // before.
        GameLevel.entity = new Entity(GameLevel.sprite);
        blockSprite = new FrameSet(25623);
        BlockField.init();
        extraSprites = new FrameSet[1];
        extraSprites[0] = new FrameSet(27944);
        mapLoadBuffer = null;
        System.gc();
    }

    private final void loadPack4() {
        loadPack("/l4", 6101);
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
        mapLoadBuffer = null;
        System.gc();
    }

    private final void startCrossfade(Graphics graphics) {
        // The state is switched to 53 before the first crossfade step at 50, so following frames
        // continue the fade.
        gameState = 53;
        drawCrossfade(graphics, 50);
    }

    private final void updateResultStates(Graphics graphics) {
        switch (gameState) {
            case 27:
                leftSoftKey = "";
                rightSoftKey = messages[132];
                level.draw(graphics, true);
                if (tableIndex < 4) {
                    openDialog(1);
                    dialogLines[0] = messages[67 + tableIndex * 2];
                    nextState = 28;
                    dialogVisible = true;
                }
                // State 27 runs every frame, so moneyDoubled makes the doubling for table 4 happen
                // once, e.g. 150 becomes 300 and stays 300.
                if (tableIndex == 4 && !moneyDoubled) {
                    money *= 2L;
                    moneyDoubled = true;
                }
                drawText(graphics, 1, 64, 64, messages[194], 2);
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
                    if (tipBit == 4) {
                        shownTips |= 8;
                    }
                    // Each table has its own bit in shownTips, so its dialog shows once: table 2
                    // uses bit 5 (mask 32). Table 1's tip also sets bit 3 (mask 8).
                    if ((shownTips & 1 << tipBit) == 0) {
                        if (tableIndex < 4) {
                            openDialog(1);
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
                        GameLevel.active = false;
                        loadLevel(levelNumber + 1);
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
                    // Set to 0 as soon as any of the five tables is not completed.
                    int allCompleted = 1;
                    leftSoftKey = " ";
                    level.draw(graphics, true);
                    for (int index = 0; index < 5; index++) {
                        if (!tablesCompleted[index]) {
                            allCompleted = 0;
                        }
                    }
                    if (allCompleted != 0) {
                        drawMessageBox(graphics, 12, 45, 104, 68);
                        drawText(graphics, 1, 64, 50, "Congratulations!!!", 2);
                        drawText(graphics, 1, 64, 65, "You unlocked", 2);
                        drawText(graphics, 1, 64, 80, "our secret", 2);
                        drawText(graphics, 1, 64, 95, "Block Breaker table!", 2);
                    } else {
                        drawResultPanel(graphics, 10, 25, 108, 109);
                    }
                    // On confirm, record 5 is set and saved before the state changes. When every
                    // table is completed, level 5 is loaded next instead of returning to state 20.
                    if ((keys & 0x80810) != 0) {
                        setRecord(5, 1);
                        playing = false;
                        GameLevel.active = false;
                        saveRecords();
                        if (allCompleted != 0) {
                            loadLevel(5);
                            gameState = 5;
                        } else {
                            gameState = 20;
                        }
                        clearKeys();
                    }
                    break;
                }
            case 29:
                leftSoftKey = "";
                rightSoftKey = "";
                // State 29 passes straight on to state 8 with the menu reset to its first entry
                // and both soft keys blank.
                gameState = 8;
                menuIndex = 0;
                break;
            case 45:
                drawBonusLetters();
                leftSoftKey = messages[126];
                if (allLettersCollected) {
                    rightSoftKey = messages[132];
                } else {
                    rightSoftKey = "";
                }
                if ((keys & 0x100000) != 0) {
                    gameState = 21;
                    helpPage = 0;
                }
                // Starting the bonus table needs both the confirm mask and all five letters;
                // tableOffset is zeroed first, so tableIndex is always 5 here.
                if ((keys & 0x80810) != 0 && allLettersCollected) {
                    tableOffset = 0;
                    tableIndex = 5 + tableOffset;
                    playing = true;
                    GameLevel.active = false;
                    bonusMode = true;
                    gameState = 13;
                    allLettersCollected = true;
                }
                break;
            default:
                break;
        }
    }
}
