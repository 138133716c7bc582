import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelData;
    private static int pixelCount;
    private static boolean pngReady;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] compressedData = new byte[199418];
    private static byte[] decompressedData = new byte[199418];
    private static int readPos = 0;
    private static int writePos = 0;
    private static boolean[] keyFlags;
    private static int lastEvent;
    private static Player player;
    private static int trackIndex;
    private static int currentTrack = -1;
    private static int volume;
    private static int loopCount;
    private static int animPhase4;
    private static int frameDelta2;
    private static int cursorX3;
    private static int animTick;
    private static int startTime;
    private static byte[] flagBytes;
    private static byte[] dataBlock;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean initialized;
    private static boolean restartPending;
    private static boolean keyResetRequested;
    private static boolean autoPlay;
    private static byte modeFlag;
    private static boolean finishing;
    private static DataInputStream dataStream;
    private static int[] keyQueue = new int[20];
    private static int keyQueueSize = 0;
    private static boolean flashing;
    private static boolean canDraw;
    private static boolean paused3;
    private static boolean inGame;
    private static boolean startPressed;
    public static boolean paused;
    private static boolean drawn;
    private static boolean isEndingTurn;
    private static boolean busy = false;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int gameMode;
    private static Object lock = new Object();
    private static boolean paused4;
    private static boolean gameOver2;
    private static boolean blink;
    private static boolean titleShown;
    private static boolean hasSelection;
    private static int activeSlot;
    private static int menuLevel;
    private static int cameraY;
    private static int combo;
    private static int actionCount;
    private static int pendingTarget;
    private static int frameSkip;
    private static int chapter;
    private static boolean dialogOpen;
    private static int[] itemIds;
    private static Sequence[] nodes;
    private static int[] bulletX;
    private static int visibleCount;
    private static int[] bulletY;
    private static int bonus;
    private static int animPhase;
    private static int focusWidget;
    private static HitPoint[] effects;
    private static int bombCount;
    private static int selectedIndex;
    private static int blinkTimer;
    private static int scrollY;
    private static int scrollX;
    private static int scrollTarget;
    private static int animPhase3;
    private static int archiveIndex;
    private static String messageText;
    private static short[] spriteIndex = new short[300];
    private static int comboCount2;
    private static int frameCount;
    private static int bestScore2;
    private static int textWidth;
    private static int hitCooldown;
    private static int hitCount;
    private static int lastKey;
    private static String statusText2;
    private static boolean isWaiting;
    private static int comboLength;
    private static int cachedLevel;
    private static int cachedTileSet;
    private static int difficultyLevel;
    private static int bestTime;
    private static int marketCount;
    private static int boxX;
    private static int boxY;
    private static int barWidth;
    private static int boxHeight;
    private static int attackPower;
    private static int barY;
    private static boolean gameOver;
    private static int textHeight;
    private static byte[] charOffsets;
    private static byte[] charTable;
    private static boolean graphicsReady;
    private static int clearMenuState;
    private static int[] attrSlots;
    private static int[] layerB;
    private static int[] cosTable2;
    private static int[] layerD;
    private static byte[] saveData;
    private static boolean assetsReady;
    private static boolean overlayOpen;
    private static int[] colorTable2;
    private static int bonusLevel;
    private static int[] clipRect;
    private static Action[] sprites;
    private static int animDir;
    private static int animStart;
    private static boolean bitFlag;
    private static int bitCount;
    private static String statusText3;
    private static int[] cameraPos;
    private static int[] cameraSize;
    private static int[] cameraOffset;
    private static int[] mapFlagsB;
    private static int[] boundsSize;
    private static int[] mapAnimB;
    private static int[] indexTable;
    private static int[] labelOffset;
    private static int[] buildingHp;
    private static int[] buildingCost;
    private static int[] cardOffset;
    private static int[] cardWidth;
    private static int[] cardPosition;
    private static int[] cardType;
    private static int[] cardStyle;
    private static byte[] iconData;
    private static int[] cardFace;
    private static byte[] literalBuffer;
    private static byte[] distanceBuffer;
    private static int[] cardSlot;
    private static short[] buildQueue;
    private static int[] cardColor;
    private static int[] huffSymbols;
    private static byte[] bombTimers;
    private static int[] goodsBuffer;
    private static int[] tileFlags;
    private static byte[] hashTable;
    private static int[] colorsC;
    private static int[] tileColors;
    private static byte[] inflateOut;
    private static int bonusCount2;
    private static int bonusTimer;
    private static byte[] adlerBuffer;
    private static byte[] shortBuffer;
    private static short[] bonusTable;
    private static byte[] commandData;
    private static int[] colorMap;
    private static byte[] elapsedTime;
    private static int[] iconCoords;
    private static byte[] actionType;
    private static byte[] cursorX;
    private static int[] cardValues;
    private static int[] armorSprites;
    private static int contentHeight;
    private static String defaultText;
    private static boolean isGridVisible;
    private static int[] tileGrid;
    private static String statusText5;
    private static String cityName;
    private static String detailText;
    private static int highlightIndex;
    private static int[] highlightIds;
    private static boolean flagsDirty;
    private static short[] sinTable;
    private static boolean auxFlag;
    private static boolean endLevel;
    private static boolean bonusOffered;
    private static boolean actionLocked;
    private static int[] cardValues2;
    private static short[] cosTable;
    private static int[] cardHandles;
    private static int menuCounter;
    private static int rowCounter;
    private static int[] menuRows;
    private static int scrollCounter;
    private static int[] bonusValues;
    private static boolean menuFlag;
    private static int pageCounter;
    private static int[] menuXs;
    private static int[] itemHandles;
    private static int[] menuWidths;

    public final void run() {
        restartPending = false;
        keyResetRequested = false;
        initialized = false;
        selectedIndex = -1;
        canDraw = true;
        animPhase3 = 0;
        startTimer(0, 0);
        blinkTimer = 0;
        scrollTarget = 0;
        scrollX = 0;
        messageText = null;
        try {
            // The reads must follow the resource's layout: 2519 bytes, then 3691 shorts, then 478
            // ints. An exception anywhere skips the rest without being reported.
            openResource("i", 0L);
            dataBlock = new byte[2519];
            readFully(0, 2519, dataBlock);
            shortTable = new short[3691];
            for (int i = 0; i < 3691; i++) {
                shortTable[i] = dataStream.readShort();
            }
            intTable = new int[478];
            for (int i2 = 0; i2 < 478; i2++) {
                intTable[i2] = dataStream.readInt();
            }
            closeDataStream();
        } catch (Exception exc) {
        }
        paused3 = false;
        inGame = false;
        startPressed = false;
        drawn = false;
        isEndingTurn = true;
        if (!initialized) {
            startTime = (int) System.currentTimeMillis();
            animPhase4 = 0;
            cursorX3 = 0;
            animTick = 0;
            initTiming();
            flagBytes = readRecord("ropt");
            // A stored options record is used only if it is exactly 183 bytes. Anything else is
            // replaced by defaults.
            if (flagBytes == null || flagBytes.length != 183) {
                if (flagBytes != null) {
                    flagBytes = null;
                }
                flagBytes = new byte[183];
                for (int i3 = 0; i3 < 183; i3++) {
                    flagBytes[i3] = 0;
                }
                flagBytes[0] = 1;
                flagBytes[1] = 1;
                flagBytes[2] = 0;
                flagBytes[182] = 1;
                loadOptions();
            }
            // These run on every start, so flag byte 0 never stays set. Byte 2 is handed over
            // through modeFlag only once.
            flagBytes[0] = 0;
            modeFlag = flagBytes[2];
            flagBytes[2] = 0;
            dialogOpen = true;
            nodes = new Sequence[50];
            for (int i5 = 0; i5 < 50; i5++) {
                nodes[i5] = new Sequence();
            }

            itemIds = new int[50];
            for (int i7 = 0; i7 < 50; i7++) {
                itemIds[i7] = -1;
            }

            bulletY = new int[50];
            bonus = 0;
            bulletX = new int[4];
            effects = new HitPoint[25];
            for (int i6 = 0; i6 < 25; i6++) {
                effects[i6] = new HitPoint();
            }

            bombCount = 0;
            visibleCount = 1;
            resetScene();
            gameOver2 = true;
            combo = -1;
            titleShown = false;
            hasSelection = false;
            cameraY = -1;
            actionCount = -1;
            pendingTarget = -1;
            blink = false;
            isGridVisible = false;
            endLevel = false;
            bonusOffered = false;
            auxFlag = false;
            lastCard = -1;
            lastScreen = -1;
            statusText5 = "";
            cityName = "";
            detailText = "";
            int i8 = 1;
            int i9 = 14;
            // Fill a 512-entry fixed-point sine table (16384 = 1.0) by recurrence, then mirror it.
            short[] sine = new short[512];
            // Each new value is 2*cos(step)*previous - the one before, kept at 2^30 scale.
            // 2147321946 / 2^30 is about 1.99985, which is 2*cos(2*pi/512), so one index step is
            // 1/512 of a turn. The two seeds at indices 128 and 129 are why the loop starts at 2.
            long j = 1073741824L;
            long j2 = 1073660973L;
            sine[128] = 16384;
            sine[129] = 16382;
            for (int i11 = 2; i11 < 128; i11++) {
                long j3 = (j2 * 2147321946L >> 30) - j;
                // Shifting right by 16 takes the 2^30 scale down to 16384 = 1.0. The & 511 keeps
                // every index inside the 512-entry table.
                sine[((i11 + 128) & 511)] = (short) (j3 >> 16);
                j = j2;
                j2 = j3;
            }

            // This uses sin(270deg - x) = -cos(x) to fill 257..384 from 128..255, and it writes
            // sine[384] = -16384. Index 256 is never written and keeps its default 0, which is
            // sin(180deg).
            for (int i12 = 127; i12 >= 0; i12--) {
                sine[((384 - i12) & 511)] = (short) (-sine[((i12 + 128) & 511)]);
            }

            // This fills 385..511 and, by wrapping, 0..127 as the negation of the value half a
            // turn away. It only reads 129..383, which are already filled, so the loop order does
            // not matter.
            for (int i13 = 255; i13 > 0; i13--) {
                sine[((i13 + 384) & 511)] = (short) (-sine[((i13 + 128) & 511)]);
            }

            sinTable = sine;
            clearMenuState = animPhase4;
            saveData = null;
            overlayOpen = false;
            flagBits = 0;
            inputLocked = false;
            menuSelection = -1;
            isMenuOpening = false;
            colorTable2 = new int[4000];
            clearSprites();
            resetSelection();
            isMenuHeld = false;
            sprites = new Action[6];
            for (int i4 = 0; i4 < 6; i4++) {
                sprites[i4] = new Action();
            }

            resetQueue();
            animDir = 6;
            animStart = 0;
            bitFlag = false;
            bitCount = 0;
            statusText3 = "";
            contentHeight = 0;
            defaultText = "";
            effectParams = new int[8];
            highlightIndex = -1;
            highlightIds = new int[220];
            cosTable = null;
            cardHandles = null;
            menuCounter = 0;
            rowCounter = 0;
            menuRows = null;
            scrollCounter = 0;
            menuFlag = false;
            pageCounter = 0;
            menuXs = null;
            itemHandles = null;
            menuWidths = null;
            flyingCards = null;
            melodyIndex = 0;
            melodyPos = 0;
            melodyTimer = 0;
            idCounter = 1001;
            bossSpawned = false;
            isMenuScrolling = true;
            isMenuExpanded = false;
            huffSymbols = new int[2];
            resetMenuState();
            armyCount = null;
            menuHoldBase = 0;
            bonusCount2 = 0;
            bonusTimer = 0;
            actionLocked = false;
            graphicsReady = false;
            graphicsReady = true;
            itemFrames = new int[6];
            charTable = readBlock(0, 0, 51, (byte[]) null);
            charOffsets = readBlock(0, 51, 11, (byte[]) null);
            loadStrings(0);
            initialized = true;
            loadGroup(0);
            autoPlay = true;
        }
        // These flags are reset on every entry to run(), whether or not the one-time setup above
        // ran.
        paused3 = false;
        inGame = false;
        startPressed = false;
        drawn = false;
        isEndingTurn = true;
        gameOver = false;
        finishing = false;
        paused = false;
        initMenu();
        resetKeys();
        // The loop runs until shutdown() clears gameThread. gameThread is checked again after
        // every step that can block or take a long time.
        while (gameThread != null) {
            if (restartPending) {
                restartPending = false;
                if (inGame) {
                    resumeGame();
                }
            }
            paused4 = false;
            // While paused, the thread polls every 100 ms and leaves run() if it is shut down
            // meanwhile.
            while (paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exc2) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            // A key reset also forces a full redraw on this pass.
            if (keyResetRequested) {
                keyResetRequested = false;
                resetKeys();
                isEndingTurn = true;
                drawn = true;
            }
            updateTiming();
            processKeys();
            if (gameThread == null) {
                return;
            }
            // Both keys act only while animPhase3 is odd. Each frame moves the timer by
            // frameDelta2*48, for example 960 when frameDelta2 is 20.
            if (animPhase3 != 0 && (animPhase3 & 1) != 0) {
                if (isKeyDown(131087) && !isTimerElapsed() && blinkTimer > 0) {
                    advanceTimer(-frameDelta2 * 48);
                }
                // The timer moves forward only while it is below the last spriteIndex entry times
                // 1024. For example, an entry of 5 caps it at 5120.
                if (isKeyDown(131089) && !isTimerElapsed() && comboCount2 > 0 && blinkTimer < (spriteIndex[comboCount2 - 1] << 10)) {
                    advanceTimer(frameDelta2 * 48);
                }
            }
            // After game over, animation is frozen but the screen is still redrawn.
            if (gameOver) {
                isEndingTurn = false;
                drawn = true;
            } else {
                int i18 = frameDelta2;
                // Game time is advanced in fixed steps of 16 and the remainder is carried over. A
                // frame delta of 40 gives two steps and leaves 8 for the next frame.
                animPhase += frameDelta2;
                while (animPhase >= 16) {
                    // In chapter 1 the focus falls back to widget 0 whenever it is not valid,
                    // checked before each fixed step.
                    if (chapter == 1 && !isValidNode(focusWidget)) {
                        focusWidget = 0;
                    }
                    advanceNode(nodes[0]);
                    updateNodeLayout(nodes[0]);
                    animPhase -= 16;
                }
                // The refresh runs once per frame, after all fixed steps, even when no step ran.
                refreshNode(nodes[0]);
                frameSkip = i18;
            }
            if (inGame) {
                // A false return from tick() ends the level. Everything below runs before the menu
                // is shown again.
                if (!tick()) {
                    // busy stays true for the whole teardown and is cleared only at its end. A
                    // shutdown seen here leaves it set.
                    busy = true;
                    if (gameThread == null) {
                        return;
                    }
                    cardValues2 = null;
                    armyCount = null;
                    saveGame();
                    assetsReady = false;
                    attrSlots = null;
                    layerB = null;
                    cosTable2 = null;
                    layerD = null;
                    clipRect = null;
                    mapFlagsB = null;
                    boundsSize = null;
                    cameraPos = null;
                    cameraSize = null;
                    mapAnimB = null;
                    cameraOffset = null;
                    indexTable = null;
                    labelOffset = null;
                    buildingHp = null;
                    buildingCost = null;
                    cardOffset = null;
                    inflateOut = null;
                    cardWidth = null;
                    cardPosition = null;
                    cardType = null;
                    cardStyle = null;
                    iconData = null;
                    cardFace = null;
                    literalBuffer = null;
                    distanceBuffer = null;
                    cardSlot = null;
                    buildQueue = null;
                    cardColor = null;
                    bombTimers = null;
                    goodsBuffer = null;
                    hashTable = null;
                    tileFlags = null;
                    cosTable = null;
                    menuRows = null;
                    cardHandles = null;
                    itemHandles = null;
                    menuWidths = null;
                    flyingCards = null;
                    menuXs = null;
                    bonusValues = null;
                    commandData = null;
                    colorMap = null;
                    elapsedTime = null;
                    iconCoords = null;
                    actionType = null;
                    cursorX = null;
                    cardValues = null;
                    armorSprites = null;
                    adlerBuffer = null;
                    shortBuffer = null;
                    bonusTable = null;
                    clearCaches();
                    releaseImages();
                    clearRawCards();
                    tileGrid = null;
                    colorsC = null;
                    tileColors = null;
                    clearUpgradeItems();
                    clearBuildingItems();
                    flagsDirty = false;
                    stopSound();
                    clearLevelCache();
                    clearTileCache();
                    shortTable[2854] = 0;
                    shortTable[2762] = 0;
                    shortTable[2846] = 0;
                    shortTable[2874] = 0;
                    shortTable[2870] = 0;
                    clearSprites();
                    initTiming();
                    paused3 = false;
                    inGame = false;
                    isEndingTurn = true;
                    drawn = false;
                    initMenu();
                    resetKeys();
                    busy = false;
                }
            } else if (!handleTitleInput()) {
                busy = true;
                if (gameThread == null) {
                    return;
                }
                drawn = false;
                isEndingTurn = true;
                inGame = true;
                if (!paused3) {
                    resetLevel();
                    initTiming();
                    paused3 = true;
                    initGame();
                } else if (statusText2 != null) {
                    loadText(bestScore2, hitCooldown, statusText2, hitCount, lastKey, false, isWaiting);
                    boxX = comboLength;
                    boxY = cachedLevel;
                    barWidth = cachedTileSet;
                    boxHeight = difficultyLevel;
                    attackPower = bestTime;
                    barY = marketCount;
                    animPhase3 = archiveIndex;
                }
                resetKeys();
                busy = false;
            }
            if (gameThread == null) {
                return;
            }
            advanceScroll();
            if (drawn) {
                instance.requestRepaint();
                // flashing is cleared before each yield. The loop therefore repeats while another
                // thread sets flashing again during the yield, or while canDraw is false.
                while (true) {
                    flashing = false;
                    try {
                        Thread.yield();
                    } catch (Exception exc3) {
                    }
                    if (canDraw && !flashing) {
                        break;
                    }
                }
                drawn = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception exc4) {
                }
            }
            // The non-short-circuit & evaluates all three terms. The thread waits only when it is
            // outside a game, paused4 was set during this pass (it is cleared at the top of every
            // pass), and more than 10000 ms have passed since gameMode. The wait ends on a notify
            // on lock or after 10 s.
            if (!inGame & paused4 & gameMode + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception exc5) {
                        // gameMode is updated only when the wait throws, not when it times out.
                        gameMode = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // gameThread is cleared first so that the loop leaves at its next check.
        gameThread = null;
        stopSound();
        loadOptions();
    }

    private static void destroyMidlet() {
        MidletHost midletRef = midlet;
        midletRef.destroyApp(false);
    }

    /**
     * A restart while in a game goes back to the menu rather than restarting the level.
     */
    private static void resumeGame() {
        int i = 1;
        stopSound();
        inGame = false;
        isEndingTurn = true;
        initMenu();
    }

    private static void initMenu() {
        // After game over, the menu shows only dialog 9 and skips everything below.
        if (gameOver2) {
            loadGroup(1);
            loadStrings(1);
            flagBytes[0] = 0;
            tryOpenDialog(9);
            return;
        }
        needsRedraw = false;
        activeSlot = -1;
        // On return from a running game, a pending actionCount is applied once and then cleared.
        // Otherwise 2 is applied.
        if (paused3) {
            if (actionCount != -1) {
                boostDefense(actionCount);
                actionCount = -1;
            } else {
                boostDefense(2);
            }
            stopSound();
            return;
        }
        loadGroup(2);
        loadStrings(2);
        loadSounds(0);
        // Everything up to the end of this block runs only once, because hasSelection is set at
        // its end.
        if (!hasSelection) {
            try {
                String appProperty = ((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL");
                // A missing or empty property, or a failure while reading it, all set entry 2798
                // to 2.
                if (appProperty == null || appProperty.equals("")) {
                    shortTable[2798] = 2;
                }
            } catch (Exception exc) {
                shortTable[2798] = 2;
            }
            int i = 3;
            int i2 = 16;
            int i3 = 0;
            int childIndex = indexOfChild(0, 3);
            short listBase = shortTable[2714];
            short count = shortTable[2624 + (listBase + 4 + childIndex)];
            int i4 = 16;
            int insertAt = indexOfChild(0, count);
            int value = i4;
            short base = shortTable[0 + 2714];
            // Shift the entries above the insert position up by one to make room for the value.
            for (int i6 = shortTable[2624 + (base + 2)] - 1; i6 > insertAt; i6--) {
                shortTable[2624 + (base + i6 + 3)] = shortTable[2624 + (base + i6 + 2)];
            }
            shortTable[2624 + (base + insertAt + 3)] = (short) value;
            if (!hasSelection) {
                statTable = new int[225];
                bestScores = new int[225];
                for (int i5 = 0; i5 < statTable.length; i5++) {
                    statTable[i5] = 0;
                    bestScores[i5] = 0;
                }
                gridCellsA = readIntArray(0, 330, 2400, (int[]) null);
                readShortArray(0, 48790, 24, (short[]) null);
                if (saveData == null) {
                    saveData = readRecord("sal");
                }
                loadHighScores();
                defaultText = labels[35];
                achievementIds = readIntArray(0, 44486, 96, (int[]) null);
                achievedFlags = new boolean[21];
                allowedMoves = new boolean[21];
                resetGameState();
                isEnabled = false;
                lastCard = -1;
                hasMessage = false;
                isGridVisible = true;
                hasSelection = true;
            }
        }
        boostDefense(0);
        // A pending combo is applied once and then cleared.
        if (combo != -1) {
            boostDefense(combo);
            combo = -1;
        }
    }

    private static void resetLevel() {
        clearStage(0);
        playerName = null;
    }

    /**
     * Returns true to stay on the title or menu, and false to leave it. The title itself is set up
     * only on the first pass after game over.
     */
    private static boolean handleTitleInput() {
        if (gameOver2) {
            if (!titleShown && !blink) {
                menuAnchorY = 0;
                menuScroll = 0;
                menuCenterX = 176 + (soundLengthFor(1) / 2);
                isMenuTransition = false;
                drawSlots(true, false);
                isEnabled = false;
                titleShown = true;
            }
            drawn = true;
            return true;
        }
        // A pending redraw request leaves the menu at once.
        if (needsRedraw) {
            handleKeyAction(hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0, 1, 1);
            return false;
        }
        // The same guarded lookup is used wherever the active slot is read. It gives 0 when there
        // is no selection or no active slot.
        int hintLabel = hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0;
        if (hintLabel == 16 || hintLabel == 11) {
            updateQueue(frameDelta2);
            if (hintLabel == 11) {
                int i = -1;
                // This picks the first of the six item frames whose width sum falls in -88..87, a
                // window 176 wide around zero.
                for (int i2 = 0; i2 < 6; i2++) {
                    int i3 = itemFrames[i2];
                    int sumWidth = sumWidth(i3, 0);
                    if (sumWidth >= -88 && sumWidth < 88) {
                        i = itemFrames[i2];
                        break;
                    }
                }
                // This acts only when a different frame enters the window, and it keeps the
                // previous frame in menuRowHeight.
                if (i > -1 && i != firstItemFrame) {
                    menuRowHeight = firstItemFrame;
                    firstItemFrame = i;
                    completeAction();
                    introIndex = getShortAttr(i, 0) - 73729;
                    // Index 1 maps to action argument 69. Every other index maps to 58 + 2*index,
                    // for example 62 for index 2.
                    if (introIndex == 1) {
                        enqueueAction(12, 69, -1, -1);
                    } else {
                        enqueueAction(12, 58 + (introIndex * 2), -1, -1);
                    }
                }
            }
        }
        // contentHeight counts time only while no slot is active.
        if (hintLabel == 0) {
            contentHeight += frameDelta2;
        }
        drawn = true;
        return true;
    }

    /**
     * kind chooses the branch: 0 builds the screen for key, 1 sets the target line, 2 resets and
     * queues action 0, and 3 and 4 reset the scene. buildCount 9 skips the layout rebuild.
     */
    private static void handleKeyAction(int key, int kind, int extra) {
        int i = kind;
        int i2 = key;
        if (i == 0) {
            if (i2 == 2 && hasMessage) {
                int i3 = queueHead == queueTail ? 0 : 1;
                bitCount = 0;
                if (i3 != 0) {
                    // Queued actions are copied into slots downward from animDir, and bitCount
                    // counts them. Starting at 6 with three queued actions fills slots 5, 4 and 3.
                    while (queueLength() > 0) {
                        animDir--;
                        copyAction(queueHead, animDir);
                        queueHead++;
                        bitCount++;
                    }
                }
                // animStart keeps a history of drains, one bit per drain, newest in bit 0. Bit 1
                // means the queue was not empty. For example, 0b101 followed by a non-empty drain
                // becomes 0b1011.
                animStart = (i3 | (animStart << 1));
                queueHead = 0;
                queueTail = 0;
                hasMessage = false;
                fillMinusOne(highlightIds, -1);
            }
            buildScreenLayout(i2);
            return;
        } else if (i == 1) {
            setTargetLine(0, true);
            return;
        } else if (i == 2) {
            if (isGridVisible) {
                resetKeys();
            }
            resetQueue();
            if (buildCount == 9) {
                resetScene();
            } else {
                resetScene();
                buildScreenLayout(i2);
            }
            enqueueAction(0, 32769, 1, 2);
            return;
        } else if (i == 3) {
            // When buildCount is not 9, the scene is rebuilt only while no game is paused in the
            // background.
            if (buildCount != 9) {
                if (!paused3) {
                    resetScene();
                    buildScreenLayout(i2);
                }
                return;
            }
            resetScene();
        } else if (i == 4) {
            resetScene();
            buildScreenLayout(i2);
        }
    }

    private static boolean tryOpenDialog(int dialogId) {
        int i = dialogId;
        short[] sArr = shortTable;
        boolean opened = false;
        // Each dialog has four shorts starting at 2732. Word 1 must equal 1 for the dialog to
        // open, and word 3 is the label index used for the fallback name. For dialog 9 those are
        // entries 2769 and 2771.
        short s = sArr[2732 + ((i << 2) + 1)];
        if (!blink && s == 1) {
            // blink works as a latch: once set here, no other dialog can open until blink is
            // cleared.
            blink = true;
            buildCount = i;
            activeFlag = animPhase3;
            playerName = getHintLabel(i);
            if (playerName == null) {
                playerName = replacePlaceholder(labels[4], labels[shortTable[2732 + ((i << 2) + 3)]], 1);
            }
            handleKeyAction(hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0, 2, i);
            opened = true;
        }
        // The result is inverted: true means no dialog was opened. A dialog opens only when its
        // entry is enabled and blink is clear.
        return !opened;
    }
}
