import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pngPalette;
    private static int pngWidth;
    private static int pngHeight;
    private static boolean pngHasAlpha;
    private static byte[] plteChunkTag = "PLTE".getBytes();
    private static byte[] idatChunkTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] resourceData = new byte[199418];
    private static int resourceLength;
    private static byte[] resourceScratch = new byte[199418];
    private static int loadProgress = 0;
    private static int currentResource = -1;
    private static int resourceOffset;
    private static int frameStart;
    private static int gameTime;
    private static int frameDelta;
    private static int pauseStart;
    private static int keyState;
    private static int keyPressed;
    private static int lastKey;
    private static byte[] saveData;
    private static short[] dataTable;
    private static boolean soundEnabled;
    private static long lastTime;
    private static boolean paused;
    private static int menuIndex;
    private static String[] texts = new String[429];
    private static Graphics graphics;
    private static boolean messageActive;
    private static boolean messageFinished;
    private static boolean gameInitialized;
    private static int animFrame;
    private static boolean keyRepeat;
    private static boolean canvasShown;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static int selectedItem;
    private static int[] keyTimes;
    private static int viewOffset;
    private static int viewTarget;
    private static int cursorX;
    private static int cursorY;
    private static short[] particleData = new short[80];
    private static int stateTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTime;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int transitionTime;
    private static int nextState;
    private static int pendingState;
    private static int returnState;
    private static int menuScroll;
    private static int menuTarget;
    private static int popupTimer;
    private static boolean autoSave;
    private static int[] levelIndex;
    private static int[] frontTiles;
    private static int[] backTiles;
    private static int[] objectTable;
    private static int effectClock;
    private static int[] effectSlots;
    private static int effectCount;
    private static int effectHead;
    private static int comboCount;
    private static int comboTimer;
    private static int comboBonus;
    private static int[] playerState;
    private static int[] playerPos;
    private static int[] playerVel;
    private static int[] playerTarget;
    private static int[] enemyState;
    private static int[] enemyPos;
    private static int[] enemyVel;
    private static int[] enemyTarget;
    private static int[] cameraBounds;
    private static int[] viewBounds;
    private static int[] pathNodes;
    private static int[] cellFlags;
    private static int[] cellOwners;
    private static int[] spriteFrames;
    private static int[] spriteParts;
    private static byte[] spriteBytes;
    private static int[] animTable;
    private static byte[] animLengths;
    private static byte[] nameChars;
    private static int[] nameSpans;
    private static short[] cellShapes;
    private static int[] animOffsets;
    private static byte[] colorIndices;
    private static int[] rowBuffer;
    private static int[] touchPoint;
    private static byte[] inputBytes;
    private static int scoreValue;
    private static int displayedScore;
    private static int bonusScore;
    private static int[] tileStates;
    private static int[] tileQueue;
    private static byte[] boardSizes;
    private static byte[] visitedBits;
    private static byte[] markedBits;
    private static short[] cellVertices;
    private static byte[] shopData;
    private static int[] shopOffsets;
    private static byte[] itemData;
    private static int[] itemOffsets;
    private static byte[] slotTypes;
    private static byte[] slotCounts;
    private static int[] slotValues;
    private static boolean animating;
    private static int shopCursorX;
    private static int shopCursorY;
    private static int highlightedItem;
    private static int[] popupArgs;
    private static int popupTime;
    private static int popupItem;
    private static boolean popupOpen;
    private static boolean popupClosing;
    private static boolean loadedFromSave;
    private static int particleTimer;
    private static boolean tutorialActive;
    private static int bannerValue;
    private static boolean finished;
    private static int dragX;
    private static int dragY;
    private static int[] hintTable;
    private static String titleText;
    private static String endingText;
    private static String bonusText;
    private static int[] savedOrder;
    private static int dragItem;
    private static boolean dragging;
    private static int hoverItem;
    private static boolean hovering;
    private static boolean dropped;
    private static short[] sineTable;
    private static boolean freshStart;
    private static boolean saveRequested;
    private static int[] rawCurve;
    private static short[] curve;
    private static int[] sparkY;
    private static int activeTip;
    private static int pendingTip;
    private static int[] sparkX;
    private static int[] scrollPair;
    private static int[] sparkTime;
    private static int[] sparkType;
    private static int[] sparkArg;
    private static boolean tipLocked;
    private static int[] questFlags;
    private static int unlockedMask;
    private static int[] itemPrices;
    private static boolean purchasePending;
    private static int[] bonusSlots;
    private static boolean bonusShown;
    private static byte[] bonusBytes;
    private static int[] unlockQueue;
    private static boolean challengeMode;
    private static int challengeFlags;
    private static int challengeCapacity;
    private static int challengePower;
    private static int[] bonusTable;
    private static int[] rewardTable;
    private static int[] rewardSlots;
    private static int endingStep;
    private static int endingProgress;

    private static void drawMenuItem(int itemId, int x, int y, int width, int height, boolean reveal, int revealTime) {
        int kind = getItemKind(itemId);
        int option = getItemValue(itemId, 1);
        // Options form four-short rows from 2732. Field 0 equal to 4 marks an on/off option, and
        // field 1 gives the saveData index of its value.
        int isToggle = dataTable[2732 + (option << 2)] == 4 ? 1 : 0;
        String label;
        if ((label = getItemLabel(itemId)) != null && label.length() > 0) {
            stringWidth(6, label);
            if (isToggle != 0) {
                if (option == 17) {
                    stringWidth(6, texts[44]);
                    stringWidth(6, texts[45]);
                } else {
                    stringWidth(6, texts[10]);
                    stringWidth(6, texts[11]);
                }
            }
            int showArrows = kind != 2 && kind != 1 ? 0 : 1;
            if (reveal) {
                if (revealTime < 500) {
                    // characters appear one after another over 500 ms
                    int textY = y + (height - fontHeight(6) >> 1);
                    int duration = 500;
                    int elapsed = revealTime;
                    int charY = textY;
                    int charX = x;
                    int font = 6;
                    String text = label;
                    int length = label.length();
                    // label is non-empty here, so the divisor is never zero, and labels over 500
                    // characters give step 0 and appear at once. A 5-character label shows one
                    // more character every 100 ms.
                    int step = 500 / length;
                    for (int index = 0; index < length; index++) {
                        // The test can only turn false as index grows, so the drawn characters
                        // always form a prefix and charX advances only across them.
                        if (elapsed >= index * step) {
                            String character = text.substring(index, index + 1);
                            int charWidth = stringWidth(6, character);
                            drawString(6, character, charX, charY, 20);
                            charX += charWidth;
                        }
                    }
                } else {
                    if (showArrows != 0) {
                        // The table index is gameTime / 2 masked to 512 entries, so the bounce
                        // repeats every 1024 units of gameTime. The two arrows move apart and
                        // together as mirror images.
                        int bounce = fixedToInt(sineTable[gameTime << 4 >> 5 & 0x1ff] * 3 >> 14);
                        bounce--;
                        drawSprite(28, x - bounce, y + (fontHeight(6) >> 1) + 3, 10, 0);
                        drawSprite(28, x + width + bounce, y + (fontHeight(6) >> 1) + 3, 6, 4);
                    }
                    drawString(6, label, x, y + (height - fontHeight(6) >> 1), 20);
                }
            } else {
                if (showArrows != 0) {
                    int bounce = fixedToInt(sineTable[gameTime << 4 >> 5 & 0x1ff] * 3 >> 14);
                    bounce--;
                    drawSprite(28, x - bounce, y + (fontHeight(6) >> 1) + 3, 10, 0);
                    drawSprite(28, x + width + bounce, y + (fontHeight(6) >> 1) + 3, 6, 4);
                }
                drawString(6, label, x, y + (height - fontHeight(6) >> 1), 20);
            }
            // Also drawn while the label is still being revealed. A stored value of 1 shows
            // texts[10], anything else texts[11], placed 5 pixels after the label.
            if (isToggle != 0) {
                int valueX = x + (stringWidth(6, label) + 5);
                drawString(6, saveData[dataTable[2732 + ((option << 2) + 1)]] == 1 ? texts[10] : texts[11], valueX, y + (height - fontHeight(6) >> 1), 20);
            }
        }
    }

    private static void drawBackdrop(int x, int y, int width, int height) {
        drawSprite(732, x + (width >> 1), y + (height >> 2), 3, 0);
        particleTimer -= frameDelta;
        // One spawn per 25 units of elapsed time, catching up after a long frame. A timer at 10
        // with frameDelta 60 drops to -50, spawns twice and ends at 0.
        while (particleTimer < 0) {
            particleTimer += 25;
            spawnParticles(1, 1);
        }
        updateParticles(1, 1);
        int scroll;
        // The scroll moves 176/16384 of a pixel per gameTime unit. The product leaves int range
        // once gameTime passes 12,201,611, and after that the remainder can be negative.
        int cloudOffset = (scroll = 176 * gameTime >> 14) % 256;
        // Starting one tile left of x covers the gap that opens on the left as cloudOffset grows
        // towards 256.
        for (int offset = -256; offset < width; offset += 256) {
            drawSprite(730, x + cloudOffset + offset, y + (height >> 1) + 25, 36, 0);
        }
        for (int offset = 0; offset < width; offset += 256) {
            drawSprite(729, x + offset, y + (height >> 1) + 12, 36, 0);
        }
        graphics.setColor(10055834);
        graphics.fillRect(0, y + (height >> 1) + 12, width, height >> 1);
        graphics.setColor(7156591);
        for (int offset = 0; offset < width; offset += 256) {
            drawSprite(728, x + offset, y + height, 36, 0);
        }
        for (int offset = 0; offset < width; offset += 256) {
            drawSprite(731, x + offset, y + height, 36, 0);
        }
        graphics.setColor(16777215);
        // two nested one-pixel white frames
        int frameX = x + 1;
        int frameWidth = width - 2;
        int frameY = y + 1;
        int frameHeight = height - 2;
        // Sides run full height, while top and bottom skip the corner pixels already drawn. Each
        // ring sits 2 pixels inside the last, leaving a one-pixel gap, so at width 240 the rings
        // are 238 and 234 wide.
        for (int ring = 0; ring < 2; ring++) {
            graphics.fillRect(frameX, frameY, 1, frameHeight);
            graphics.fillRect(frameX + frameWidth - 1, frameY, 1, frameHeight);
            graphics.fillRect(frameX + 1, frameY, frameWidth - 2, 1);
            graphics.fillRect(frameX + 1, frameY + frameHeight - 1, frameWidth - 2, 1);
            frameX += 2;
            frameWidth -= 4;
            frameY += 2;
            frameHeight -= 4;
        }
        // Kept at least 153 pixels below y even when the backdrop is shorter.
        drawSprite(30, x - 12, max(y + height + 5, y + 153), 36, 0);
        int bannerY = y + 3;
        int value;
        drawCounter(value = bannerValue, 0);
        drawSprite(29, 88, bannerY, 17, 0);
    }

    private static void initGame() {
        rawCurve = new int[50];
        unlockQueue = new int[30];
        resetLevelData();
        // Each index is field 2 of a four-short row in the option table at 2732 that drawMenuItem
        // reads, here for options 36, 27, 30, 7, 28 and 34.
        dataTable[2878] = 2;
        dataTable[2842] = 2;
        dataTable[2854] = 2;
        dataTable[2762] = 2;
        dataTable[2846] = 2;
        dataTable[2870] = 2;
        tileStates = new int[336];
        tileQueue = new int[25];
        loadStage(3);
        prepareStage(3);
        dragX = 0;
        dragY = 0;
        dragItem = -1;
        dragging = false;
        hoverItem = -1;
        hovering = false;
        dropped = false;
        finished = false;
        curve = readShortArray(0, 62, 40, (short[]) null);
        for (int index = 0; index < curve.length; index++) {
            rawCurve[index] = curve[index];
            // rawCurve keeps the values as read, while curve gets each value divided by 4 and
            // floored by the shift pair, so 100 becomes 25 and -5 becomes -2. rawCurve holds 50
            // entries, so the read curve must not be longer.
            curve[index] = (short) (rawCurve[index] << 8 >> 10);
        }
        sparkX = new int[10];
        sparkY = new int[10];
        sparkTime = new int[10];
        sparkArg = new int[10];
        sparkType = new int[10];
        // All ten spark slots start with type -1, the same value used here for no drag, hover or
        // popup item.
        for (int index = 0; index < sparkType.length; index++) {
            sparkType[index] = -1;
        }
        questFlags = new int[15];
        (scrollPair = new int[2])[0] = 0;
        scrollPair[1] = 0;
        levelIndex = readIntArray(0, 44682, 192, (int[]) null);
        frontTiles = readIntArray(0, 44874, 336, (int[]) null);
        backTiles = readIntArray(0, 45210, 336, (int[]) null);
        objectTable = readIntArray(0, 45546, 3084, (int[]) null);
        effectCount = 0;
        effectHead = 0;
        comboTimer = 0;
        effectSlots = new int[16];
        playerTarget = new int[2];
        enemyState = new int[4];
        playerState = new int[4];
        playerPos = new int[2];
        enemyPos = new int[2];
        playerVel = new int[2];
        enemyVel = new int[2];
        enemyTarget = new int[2];
        cameraBounds = new int[4];
        viewBounds = new int[4];
        pathNodes = new int[90];
        initPaths();
        colorIndices = readByteArray(0, 31975, 11, (byte[]) null);
        rowBuffer = new int[128];
        inputBytes = new byte[4];
        touchPoint = new int[2];
        boardSizes = readByteArray(0, 16170, 20, (byte[]) null);
        scoreValue = 0;
        displayedScore = 0;
        bonusScore = 0;
        cellFlags = new int[1085];
        cellShapes = new short[1860];
        cellOwners = new int[1085];
        initCells();
        spriteFrames = readIntArray(0, 31986, 640, (int[]) null);
        spriteParts = readIntArray(0, 32626, 728, (int[]) null);
        spriteBytes = readByteArray(0, 33374, 5462, (byte[]) null);
        animTable = readIntArray(0, 38836, 328, (int[]) null);
        animLengths = readByteArray(0, 33354, 20, (byte[]) null);
        nameChars = readByteArray(0, 31854, 121, (byte[]) null);
        animOffsets = readIntArray(0, 48630, 80, (int[]) null);
        nameSpans = new int[20];
        // split the zero-separated name table into (start, length) pairs
        int start = 0;
        int nameCount = 0;
        int length = nameChars.length;
        // Each zero byte ends one name, and bytes after the last zero form no span. Consecutive
        // zeros give a zero-length span, and nameSpans has room for ten names.
        for (int index = 0; index < length; index++) {
            if (nameChars[index] == 0) {
                nameSpans[nameCount << 1] = start;
                nameSpans[(nameCount << 1) + 1] = index - start;
                nameCount++;
                start = index + 1;
            }
        }
        initShop();
        initItems();
        shopData = readByteArray(0, 39164, 4602, (byte[]) null);
        shopOffsets = readIntArray(0, 43766, 112, (int[]) null);
        itemData = readByteArray(0, 43878, 472, (byte[]) null);
        itemOffsets = readIntArray(0, 44350, 12, (int[]) null);
        slotTypes = new byte[6];
        slotCounts = new byte[6];
        slotValues = new int[6];
        shopCursorX = 0;
        shopCursorY = 0;
        popupArgs = new int[4];
        popupItem = -1;
        highlightedItem = -1;
        popupOpen = false;
        popupClosing = false;
        popupTime = 0;
        // largest board area, with a border, across the five boards
        int maxCells = 0;
        // Only the first ten bytes of boardSizes are read, as five (width, height) pairs; the area
        // adds 4 columns and 2 rows.
        for (int board = 0; board < 5; board++) {
            int sizeIndex = board << 1;
            maxCells = max(maxCells, (boardSizes[sizeIndex] + 4) * (boardSizes[sizeIndex + 1] + 2));
        }
        int bitBytes;
        // Each bit set holds one bit per cell rounded up to whole bytes. An 8 by 10 board gives 12
        // * 12 = 144 cells and 18 bytes.
        visitedBits = new byte[bitBytes = maxCells + 7 >> 3];
        markedBits = new byte[bitBytes];
        cellVertices = new short[maxCells * 6];
        itemPrices = new int[33];
        bonusSlots = new int[4];
        bonusBytes = new byte[12];
        bonusShown = false;
        bonusTable = readIntArray(0, 31534, 168, (int[]) null);
        rewardTable = readIntArray(0, 31702, 152, (int[]) null);
        rewardSlots = new int[6];
        hintTable = readIntArray(0, 44362, 124, (int[]) null);
        finished = false;
        // Set before initInput() and the intro or level start, so those calls already see the game
        // as initialized.
        gameInitialized = true;
        initInput();
        // A saved game starts its level directly. Otherwise the intro and music 0 start first, and
        // the level starts at once only for a fresh start or challenge mode.
        if (!loadedFromSave) {
            startIntro();
            playMusic(0);
            if (freshStart || challengeMode) {
                startLevel();
            }
        } else {
            startLevel();
        }
        fillArray(savedOrder, -1);
    }

    private static void finish() {
        finished = true;
    }

    private static void handleSoftKey(boolean confirm) {
        // Every call is exactly one of Confirm or Back.
        int back = !confirm ? 1 : 0;
        switch (getState()) {
            case 0:
                // Because messageActive is required, the inner test reduces to messageFinished:
                // only a fully shown message is closed.
                if (confirm && activeTip != -1 && !tipLocked && messageActive && (messageFinished || !messageActive)) {
                    closeMessage();
                }
                if (back != 0) {
                    // Back with no tip open saves and finishes; with a tip open it only hides the
                    // tip.
                    if (activeTip == -1) {
                        saveProgress();
                        finish();
                        return;
                    }
                    hideTip();
                    return;
                }
                if (confirm && activeTip == -1) {
                    // The pending tip becomes the active one, and tip messages are shown with ids
                    // offset by 100.
                    showTip((activeTip = pendingTip) + 100);
                }
                return;
            case 1:
                if (confirm && timerPassed(500)) {
                    playSelectSound();
                }
                return;
            case 2:
                if (timerPassed(500)) {
                    playSelectSound();
                    if (confirm) {
                        startLevel();
                    }
                }
                return;
            case 3:
                if (messageFinished || !messageActive) {
                    if (confirm) {
                        confirmPopup();
                        return;
                    }
                    if (back != 0) {
                        cancelPopup();
                    }
                }
                return;
            case 6:
                if (back != 0) {
                    playSelectSound();
                    return;
                }
                break;
            case 7:
                if (confirm) {
                    playSelectSound();
                    resetInput();
                    if (isLevelComplete()) {
                        finishLevel();
                        break;
                    }
                    if (tutorialActive) {
                        advanceTutorial();
                    }
                }
                break;
            case 8:
                if (confirm && timerPassed(600) && !animating && (!tutorialActive || tutorialAllowsContinue())) {
                    setState(9);
                }
                break;
            case 9:
                if (confirm) {
                    beginPlay();
                }
                break;
            case 10:
                // Once a save has been requested, further confirms here do nothing.
                if (confirm && !saveRequested) {
                    saveProgress();
                    openMenu();
                    if (autoSave) {
                        saveRequested = true;
                    }
                    clearKeys();
                    return;
                }
                break;
            case 11:
                if (confirm) {
                    setState(10);
                    if (autoSave) {
                        saveRequested = true;
                    }
                    return;
                }
                break;
            case 12:
                {
                    // Both keys play the select sound here and this case always returns, so Back
                    // in this state never reaches goBack() below.
                    playSelectSound();
                    if (confirm) {
                        purchase: {
                            int item;
                            // Item 0 means nothing under the cursor. Item n needs bit n-1 of
                            // unlockedMask, so item 3 needs bit 2, and a price equal to the money
                            // is accepted.
                            if ((item = itemAt(shopCursorX, shopCursorY)) != 0 && (unlockedMask & 1 << item - 1) != 0 && itemPrices[item] <= getSaveInt(isSecondSlot() ? 156 : 6)) {
                                int type;
                                int newType = type = getItemAttr(item, 0);
                                // Types 1-6 add to per-type counters at 141 (170 for the second
                                // slot) and become 11-16; types 21-26 add to counters at 135 (164)
                                // and become 1-6. For example, type 3 becomes 13 and type 23
                                // becomes 3.
                                if (type >= 1 && type <= 6) {
                                    saveData[(isSecondSlot() ? 170 : 141) + (type - 1)] = (byte) (saveData[(isSecondSlot() ? 170 : 141) + (type - 1)]
                                            + 1);
                                    newType += 10;
                                } else if (type >= 21 && type <= 26) {
                                    saveData[(isSecondSlot() ? 164 : 135) + (type - 21)] = (byte) (saveData[(isSecondSlot() ? 164 : 135) + (type - 21)]
                                            + 1);
                                    newType -= 20;
                                } else if (type == 8 && (challengeMode ? challengeCapacity : isSecondSlot() ? (int) saveData[162] : (int) saveData[16]) < 4) {
                                    if (isSecondSlot()) {
                                        saveData[162] = (byte) ((challengeMode ? challengeCapacity : isSecondSlot() ? (int) saveData[162] : (int) saveData[16]) + 1);
                                    } else {
                                        saveData[16] = (byte) ((challengeMode ? challengeCapacity : isSecondSlot() ? (int) saveData[162] : (int) saveData[16]) + 1);
                                    }
                                } else if (type == 9 && (challengeMode ? challengePower : isSecondSlot() ? (int) saveData[161] : (int) saveData[15]) < 4) {
                                    if (isSecondSlot()) {
                                        saveData[161] = (byte) ((challengeMode ? challengePower : isSecondSlot() ? (int) saveData[161] : (int) saveData[15]) + 1);
                                    } else {
                                        saveData[15] = (byte) ((challengeMode ? challengePower : isSecondSlot() ? (int) saveData[161] : (int) saveData[15]) + 1);
                                    }
                                } else if (type == 17 && (isSecondSlot() ? saveData[160] : saveData[14]) < 3) {
                                    if (isSecondSlot()) {
                                        saveData[160] = (byte) ((isSecondSlot() ? saveData[160] : saveData[14]) + 1);
                                    } else {
                                        saveData[14] = (byte) ((isSecondSlot() ? saveData[160] : saveData[14]) + 1);
                                    }
                                } else if (type >= 18 && type <= 20) {
                                    int powerUp;
                                    if (hasPowerUp(powerUp = type - 18)) {
                                        break purchase;
                                    }
                                    int powerBit = powerUp;
                                    if (!isSecondSlot()) {
                                        saveData[17] |= 1 << powerBit;
                                    } else {
                                        saveData[163] |= 1 << powerBit;
                                    }
                                } else if (type >= 27 && type <= 30) {
                                    if (isItemMaxed(type)) {
                                        break purchase;
                                    }
                                    saveData[(isSecondSlot() ? 176 : 147) + (type - 27)] = (byte) (saveData[(isSecondSlot() ? 176 : 147) + (type - 27)]
                                            + 1);
                                } else {
                                    // This branch also catches a type 8, 9 or 17 item already at
                                    // its cap and any type not matched above. All of these leave
                                    // through break purchase, so nothing is charged, no tile
                                    // changes and purchasePending keeps its value.
                                    if (type != 31 || (challengeMode ? (challengeFlags & 0x80000000) != 0 : (isSecondSlot() ? saveData[180] : saveData[151]) > 0)) {
                                        break purchase;
                                    }
                                    if (!isSecondSlot()) {
                                        saveData[151] = 1;
                                    } else {
                                        saveData[180] = 1;
                                    }
                                }
                                if (newType != type) {
                                    int upgradedType = newType;
                                    int upgradedItem = item;
                                    setItemAttr(item, 0, upgradedType);
                                    placeTile(getItemAttr(upgradedItem, 3), getItemAttr(upgradedItem, 2), upgradedType);
                                    // Stage number comes from the level in saveData[5]. Levels 1
                                    // to 50 map ten per stage to 1..5, and later levels map five
                                    // per stage from 6, so level 23 gives 3 and level 57 gives 7;
                                    // challenge mode uses -1.
                                    int stage = challengeMode ? -1 : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6;
                                    int bitIndex = upgradedItem;
                                    int stageNumber = stage;
                                    int currentType;
                                    int flagSlot;
                                    int baseSlot;
                                    int slotOffset;
                                    // Only types 1-6 and 21-26 change type here, to 11-16 and 1-6
                                    // respectively. The re-read type therefore picks the stage
                                    // word at 63 for the 11-16 family and at 22 otherwise, four
                                    // slots per stage; from stage 6 on, the word at 22 is shifted
                                    // by one more slot.
                                    if ((currentType = getItemAttr(bitIndex, 0)) >= 11 && currentType <= 16) {
                                        flagSlot = 63 + (stageNumber - 1 << 2);
                                        baseSlot = 63;
                                        slotOffset = stageNumber - 1 << 2;
                                    } else {
                                        flagSlot = 22 + (stageNumber - 1 << 2) + (stageNumber > 5 ? 1 : 0);
                                        baseSlot = 22 + (stageNumber - 1 << 2);
                                        slotOffset = stageNumber > 5 ? 1 : 0;
                                    }
                                    // Reads and writes the same save word, setting the bit
                                    // numbered by the item index; for example item 5 on stage 2 in
                                    // the 11-16 family sets bit 5 of slot 67.
                                    setSaveInt(flagSlot, getSaveInt(baseSlot + slotOffset) | 1 << bitIndex);
                                }
                                // Price is taken only after every early exit has been passed, from
                                // the money word of the active slot (156 for the second slot, 6
                                // otherwise).
                                setSaveInt(isSecondSlot() ? 156 : 6, getSaveInt(isSecondSlot() ? 156 : 6) - itemPrices[item]);
                                purchasePending = false;
                                refreshShop();
                                int boughtItem = item;
                                int column = getItemAttr(item, 3);
                                int row = getItemAttr(boughtItem, 2);
                                int tile;
                                int effectLeft = tileScreenX(tile = tileIndex(column, row));
                                int effectBottom = tileScreenY(tile);
                                int boughtType = getItemAttr(boughtItem, 0);
                                int spreadX = 20;
                                int spreadY = 35;
                                int density = 4;
                                effectLeft += 5;
                                // effectLeft already carries a 5 pixel nudge; types 1 and 11 add 7
                                // more and widen the spread to 25.
                                switch (boughtType) {
                                    case 1:
                                    case 11:
                                        effectLeft += 7;
                                        spreadX = 25;
                                        break;
                                    case 8:
                                        spreadX = 10;
                                        spreadY = 25;
                                        density = 6;
                                        break;
                                    case 9:
                                        spreadY = 25;
                                        density = 5;
                                        break;
                                    case 17:
                                    // Types 17-19 move the burst 17 up and 7 right, then fall
                                    // through to share the 20 by 45 spread of type 20.
                                    case 18:
                                    case 19:
                                        effectBottom -= 17;
                                        effectLeft += 7;
                                    case 20:
                                        spreadX = 20;
                                        spreadY = 45;
                                        break;
                                    case 27:
                                    case 28:
                                    case 29:
                                    case 30:
                                    case 31:
                                        spreadX = 7;
                                        spreadY = 7;
                                        density = 10;
                                        break;
                                    default:
                                        break;
                                }
                                // sparkle burst over the bought item
                                int step = density << 1;
                                int duration = 400;
                                int burstLength = 400;
                                int rangeY = spreadY;
                                int rangeX = spreadX;
                                int top = effectBottom - (spreadY >> 1);
                                int left = effectLeft + (spreadX >> 1);
                                int effectRow = row;
                                int effectColumn = column;
                                int effectKind = 16;
                                int halfX = rangeX >> 1;
                                int halfY = rangeY >> 1;
                                // One effect every 2 * density time units across 400, each lasting
                                // 400. Density 4 spawns 50 effects, density 5 spawns 40, density 6
                                // spawns 34 and density 10 spawns 20. Each is placed at (left,
                                // top) plus randomRange of half the spread on each axis.
                                for (int delay = 0; delay < 400; delay += step) {
                                    spawnEffect(16, effectColumn, effectRow, left + randomRange(halfX), top + randomRange(halfY), effectClock + delay, 400);
                                }
                            }
                        }
                        // Set on any confirm while autoSave is on, whether or not the purchase
                        // went through.
                        if (autoSave) {
                            saveRequested = true;
                        }
                    }
                    refreshSelection();
                    return;
                }
            case 13:
                if (confirm) {
                    playSelectSound();
                    refreshSelection();
                }
                return;
            case 14:
                if (confirm) {
                    openMenu();
                    if (autoSave) {
                        saveRequested = true;
                    }
                    return;
                }
                break;
            case 15:
                // Before 500 ms have passed, either key breaks out of the switch, so Back still
                // reaches goBack() at the end.
                if (timerPassed(500)) {
                    if (confirm) {
                        setPaused(false);
                        break;
                    }
                    if (back != 0) {
                        showNextEndScreen();
                        return;
                    }
                }
                break;
            case 16:
                // Confirm jumps to ending step 7 while endingStep is below 6, or is 6 with
                // endingProgress under 16384. Otherwise it falls through to the next-screen
                // handling shared with states 17-19.
                if (confirm && (endingStep <= 6 && (endingStep != 6 || endingProgress < 16384) ? 0 : 1) == 0) {
                    endingStep = 7;
                    break;
                }
            case 17:
            case 18:
            case 19:
                if (confirm && timerPassed(500)) {
                    showNextEndScreen();
                }
                break;
            default:
                break;
        }
        // Only cases that break rather than return get here. Back in states 1, 2, 3, 12 and 13 is
        // handled or ignored inside its own case and never goes back.
        if (back != 0) {
            goBack();
            playBackSound();
        }
    }

    /**
     * Outside challenge mode the order is 16, then 17 if endingText is non-empty, then 18 if
     * bonusText is non-empty, then credits, and an empty text skips its screen. Challenge mode
     * always moves to 19 and finishes from there.
     */
    private static void showNextEndScreen() {
        // Rebuilt on every call, before the length checks that read these texts.
        buildEndTexts();
        int state = getState();
        if (!challengeMode && state == 16 && endingText.length() > 0) {
            setState(17);
            return;
        }
        if (!challengeMode && state != 18 && bonusText.length() > 0) {
            setState(18);
            return;
        }
        if (challengeMode && state != 19) {
            setState(19);
            return;
        }
        if (challengeMode) {
            finished = true;
            return;
        }
        showCredits();
    }
}
