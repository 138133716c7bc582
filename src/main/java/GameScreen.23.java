import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int tickBase;
    private static int currentStage_ms;
    /**
     * This is the PNG palette chunk tag.
     */
    private static byte[] paletteChunk = "PLTE".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[199418];
    private static byte[] backBuffer2 = new byte[199418];
    private static int frameIndex = 0;
    private static int frameCounter2 = 0;
    private static int st_indexOf = 0;
    private static int speedLevel = 1;
    private static int elapsed;
    private static int lastKey2 = -1;
    private static int lastKey3 = -1;
    private static int clipX;
    private static int speed;
    private static int backgroundId;
    private static int startTime;
    private static byte[] flagBytes;
    private static short[] shortTable;
    private static boolean fireHeld;
    private static int[] cardOwners = new int[20];
    private static int bonusCount = 0;
    private static boolean flashing;
    private static boolean frameReady = false;
    private static ByteArrayInputStream saveIn;
    private static boolean isAttackMode;
    private static boolean needsRedraw;
    private static boolean gameOver2;
    private static int[] slotValues = new int[5];
    private static int activeSlot;
    private static int defaultTileType;
    private static int gaugeMax;
    private static int cameraX;
    private static int cameraY;
    private static int actionCount;
    private static int[] bulletY;
    private static int focusWidget;
    private static int bonusPoints;
    private static int attackBonus;
    private static int bombCount;
    private static int actionCount2;
    private static int adCounter;
    private static int attackTimer;
    private static int animPhase2;
    private static int incomeRate;
    private static int hitCooldown;
    private static int lastKey;
    private static int comboLength;
    private static int cachedLevel;
    private static int cachedTileSet;
    private static int bulletX;
    private static int bulletSpeed;
    private static int difficultyLevel;
    private static int bestTime;
    private static int marketCount;
    private static boolean dealFinished;
    private static boolean flipY;
    private static int[] colorTable2;
    private static boolean bitFlag;
    private static String statusText3;
    private static short[] buildQueue;
    private static int[] bombTimers;
    private static int bitPos;
    private static int bitCount2;
    private static byte[] goodsBuffer;
    private static int mapWidth2;
    private static int mapHeight;
    private static int doorX;
    private static int doorY;
    private static int[] colorsB;
    private static byte[] inflateIn;
    private static int bossPhase;
    private static int bossHealth;
    private static int blockType;
    private static int blockFinal;
    private static int startX;
    private static int startY;
    private static int bonusLeft;
    private static int bonusCount2;
    private static int bonusTimer;
    private static int armorValue;
    private static int cooldownA;
    private static int ammoCount;
    private static int alertLevel;
    private static int cooldownD;
    private static int cooldownE;
    private static byte[] armorSprites;
    private static int bitStride;
    private static int[] cursorX;
    private static String statusText4;
    private static int blinkState;
    private static int[] cardValues;
    private static int ageTicks;
    private static int collectedFlags;
    private static int caretBlink;
    private static int bonusTime;
    private static int caretY;
    private static int bronzeThreshold;
    private static int extraLives;
    private static int baseScore;
    private static boolean canContinue;
    private static boolean endFlag;
    private static int bestCombo;
    private static int coinCount2;
    private static int bestScore3;
    private static int flagAccum;
    private static boolean isDragging;
    private static boolean bossActive;
    private static boolean bonusRound;
    private static boolean tutorialMode;
    private static boolean isGridVisible;
    private static int frameDelta;
    private static int currentStage2;
    private static int currentTileSet;
    private static short[] sinTable;
    private static boolean bonusOffered;
    private static boolean isMenuAnimating;
    private static boolean isConfirming;
    private static boolean actionLocked;
    private static boolean endLevel;
    private static int activeCard;
    private static short[] cosTable;
    private static int[] cardHandles;
    private static int counterL;
    private static int counterN;
    private static int[] menuRows;
    private static int counterDo;
    private static int[] bonusValues;
    private static boolean flagAG;
    private static int counterP;
    private static int[] menuXs;
    private static int[] itemHandles;
    private static int animSpeed2;
    private static int animRate;
    private static boolean isMenuScrolling;
    private static int animTimer;
    private static boolean bossSpawned;
    private static int difficulty;
    private static int[] flyingCards;
    private static byte[] cardTypeBytes;
    private static int eventCount;
    private static boolean eventActive;
    private static int menuBgX;
    private static int iconX;
    private static int iconY;
    private static int focusItem;
    private static int iconHeight;
    private static boolean compactLayout;
    private static int unlockFlags;
    private static int menuFrameB;
    private static int gravityStep;
    private static int menuFrameD;
    private static int bonusBase;
    private static int coinReserve;
    private static int attackBonus2;
    private static int bombPower;
    private static int blastRange;
    private static int[] levelThresholds;
    private static int lastTileType;
    private static int menuRowTint;
    private static int menuRowSpeed;
    private static int menuRowPhase;
    private static int menuRowDelay;
    private static int encounterCount;
    private static boolean[] allowedMoves;

    /**
     * A currentStage2 of -1 means no stage is cached; colorsB is dropped only when one was.
     */
    private static void clearLevelCache() {
        if (currentStage2 != -1) {
            colorsB = null;
        }
        currentStage2 = -1;
    }

    /**
     * The same rule applies to the tile set and inflateIn.
     */
    private static void clearTileCache() {
        if (currentTileSet != -1) {
            inflateIn = null;
        }
        currentTileSet = -1;
    }

    /**
     * Stage ids 19 to 28 map onto indexes 1 to 10, so 23 gives 5. Any other id gives 0.
     */
    private static int getStageIndex() {
        if (currentStage2 == 19) {
            return 1;
        }
        if (currentStage2 == 20) {
            return 2;
        }
        if (currentStage2 == 21) {
            return 3;
        }
        if (currentStage2 == 22) {
            return 4;
        }
        if (currentStage2 == 23) {
            return 5;
        }
        if (currentStage2 == 24) {
            return 6;
        }
        if (currentStage2 == 25) {
            return 7;
        }
        if (currentStage2 == 26) {
            return 8;
        }
        if (currentStage2 == 27) {
            return 9;
        }
        if (currentStage2 == 28) {
            return 10;
        }
        return 0;
    }

    private static void initLevel(boolean restart) {
        isConfirming = false;
        actionLocked = false;
        endLevel = false;
        isDragging = restart;
        tutorialMode = false;
        shortTable[2874] = 2;
        shortTable[2878] = (short) (compactLayout ? 2 : 0);
        int tutorialFlag;
        // The tutorial starts only outside compact layout and bonus rounds, on stage 1, and while
        // bonusOffered is set. Clearing bonusOffered below makes it start once.
        if ((tutorialFlag = !compactLayout && !bonusRound ? 1 : 0) != 0 && bonusOffered && (compactLayout ? (byte) -1 : flagBytes[5]) == 1) {
            tutorialMode = true;
            lastTileType = 0;
            menuRowTint = 0;
            menuRowSpeed = 0;
            isConfirming = true;
            actionLocked = true;
            menuRowPhase = 0;
            menuRowDelay = 0;
            encounterCount = 0;
            if (!isMenuAnimating) {
                shortTable[2874] = 0;
            }
            shortTable[2878] = 2;
            bonusOffered = false;
        }
        // In compact layout -1 is used instead of flagBytes[5], here and in the later checks.
        byte stageByte = compactLayout ? (byte) -1 : flagBytes[5];
        menuFrameB = 1;
        menuFrameD = 0;
        bonusBase = 0;
        bombPower = 0;
        blastRange = 0;
        gravityStep = 0;
        levelThresholds[0] = 0;
        levelThresholds[1] = 1;
        levelThresholds[2] = 14;
        levelThresholds[3] = 16;
        levelThresholds[4] = 96;
        levelThresholds[5] = 128;
        unlockFlags = 0;
        coinReserve = 0;
        attackBonus2 = 0;
        byte stage = stageByte;
        bossPhase = 1;
        // Each row is four cells wider than the map.
        bitStride = mapWidth2 + 4;
        bossHealth = 16384;
        blockType = 16384;
        blockFinal = 0;
        bonusTimer = 0;
        cooldownA = -1;
        ammoCount = -1;
        alertLevel = -1;
        cooldownD = -1;
        cooldownE = -1;
        armorValue = 0;
        byte levelData = stageByte;
        if (compactLayout) {
            caretBlink = 2;
            bonusTime = 10000;
            bronzeThreshold = -1;
            extraLives = -1;
            canContinue = true;
            endFlag = false;
            setTechFlags(1045);
            caretY = 1;
        } else {
            canContinue = true;
            endFlag = false;
            // The threshold is scaled by 1000, so 3 becomes 3000.
            caretBlink = getThreshold(levelData, 0) * 1000;
            bonusTime = getThreshold(levelData, 4);
            bronzeThreshold = getThreshold(levelData, 1);
            extraLives = getThreshold(levelData, 2);
            // The threshold moves up two bits and bit 10 is always set: 3 gives 12 | 1024 = 1036.
            setTechFlags(getThreshold(levelData, 3) << 2 | 1024);
            caretY = getThreshold(levelData, 5);
        }
        baseScore = 0;
        bestCombo = 0;
        ageTicks = 0;
        coinCount2 = 0;
        bestScore3 = 0;
        for (int index = 0; index < bombTimers.length; index++) {
            bombTimers[index] = 0;
        }
        doorX = -1;
        doorY = -1;
        bitCount2 = 0;
        bitPos = 0;
        // Scan the map and register every tile type from 1 to 32; type 10 marks the start tile.
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth2; col++) {
                for (int value = 1; value <= 32; value++) {
                    if (getTileType(col, row) == value) {
                        int hit;
                        // Tile 10 is rewritten to 33 and registered as 33, not 10. Setting value
                        // to 33 also ends the inner loop for this cell.
                        if ((hit = value == 10 ? 1 : 0) != 0) {
                            value = 33;
                            setTileType(col, row, 33);
                        }
                        addEntry(col, row, value);
                        bitCount2 |= 1 << value;
                        // Types 11 to 16 also set bits 1 to 6, so type 13 sets both bit 13 and bit
                        // 3.
                        if (value >= 11 && value <= 16) {
                            bitCount2 |= 1 << value - 10;
                        }
                        // When several tiles match, the last one in row-major order wins. doorX
                        // and doorY stay -1 when no such tile exists.
                        switch (value) {
                            case 5:
                            case 15:
                                doorX = makeFixed(col, row);
                                break;
                            case 7:
                                doorY = makeFixed(col, row);
                                break;
                            default:
                                break;
                        }
                        if (hit != 0) {
                            startX = col;
                            startY = row;
                            setSlotState(bitPos, 2, row - 2);
                        }
                    }
                }
            }
        }
        // The two passes add two identical type-10 entries. Stage indexes 3 and 4 place them one
        // column right of the start tile, index 2 at the start column on row -1, and all others at
        // the last column on row -2.
        for (int pass = 0; pass < 2; pass++) {
            if (getStageIndex() == 2 || getStageIndex() == 3 || getStageIndex() == 4) {
                if (getStageIndex() == 3 || getStageIndex() == 4) {
                    addEntry(startX + 2 - 1, startY, 10);
                } else {
                    addEntry(startX, -1, 10);
                }
            } else {
                addEntry(mapWidth2 - 1, -2, 10);
            }
        }
        for (int index = 0; index < 4; index++) {
            goodsBuffer[index] = 0;
        }
        blinkState = -1;
        cardValues[0] = 0;
        cardValues[1] = -40;
        cardValues[2] = 236;
        // This uses the same four-cell margin as bitStride; a map 12 high gives 10 * 15 = 150.
        cardValues[3] = 10 * (mapHeight + 4 - 1);
        clearSlots();
        resetCounters();
        clearSprites();
        resetSelection();
        bossActive = false;
        flagAccum = 0;
        // stageByte is -1 in compact layout, so restoring saved cards never runs there. A tutorial
        // start also skips it.
        if (stageByte > 0 && !tutorialMode) {
            int index = 0;
            for (int i = 0; i < cardTypeBytes.length; i++) {
                cardTypeBytes[i] = 0;
            }
            // Stages 1 to 50 form tiers of ten and later stages form tiers of five: stage 37 gives
            // tier 4, stage 51 gives 6, stage 58 gives 7.
            int tier = compactLayout ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6;
            for (int slot = 1; slot <= bitPos; slot++) {
                // Each tier owns four entries starting at 22, shifted by one more for tiers above
                // 5: tier 2 reads 26 and tier 6 reads 43. The second table starts at 63, so tier 6
                // reads 83 there. Bit n selects slot n.
                if ((readInt(22 + (tier - 1 << 2) + (tier > 5 ? 1 : 0)) & 1 << slot) != 0) {
                    playCard(slot, false, cardTypeBytes);
                }
                if ((readInt(63 + (tier - 1 << 2)) & 1 << slot) != 0) {
                    playCard(slot, false, cardTypeBytes);
                }
            }
            for (int slot = 1; slot <= 6; slot++) {
                int i = slot - 1;
                // Counting starts from what playCard already put in cardTypeBytes, so only the
                // shortfall up to the stored target is dealt. The first group uses ids 21 to 26
                // and the second uses 1 to 6. Alt mode reads its targets from a separate block.
                for (int count = cardTypeBytes[i + 0]; count < flagBytes[(isAltMode() ? 164 : 135) + i]; count++) {
                    findCardSlot(slot + 21 - 1, false);
                }
                for (int count = cardTypeBytes[i + 6]; count < flagBytes[(isAltMode() ? 170 : 141) + i]; count++) {
                    findCardSlot(slot, false);
                }
            }
            // For every slot type whose collected bit is clear, compatible nodes are disabled and
            // their tile is cleared. Stat 3 is passed as the column and stat 2 as the row.
            if (!compactLayout) {
                for (int slot = 1; slot <= 6; slot++) {
                    if ((collectedFlags & 1 << slot) == 0) {
                        for (int node = 1; node <= bitPos; node++) {
                            if (isCompatibleType(slot, getStat(node, 0))) {
                                setSlotState(node, 0, 0);
                                setTileType(getStat(node, 3), getStat(node, 2), 0);
                            }
                        }
                    }
                }
            }
        }
        stopSoundTimer();
        updateAchievements(0, true);
        // The bonus path sets up its own state and returns, skipping popState(4). Clearing
        // bonusRound makes the next call take the normal path. updateTileMask runs both before and
        // after loadGame, and dealFinished is false during loadGame only in the tutorial.
        if (bonusRound) {
            loadLayers();
            resetPlayer();
            bonusLeft = compactLayout ? attackBonus2 : isAltMode() ? (int) flagBytes[161] : (int) flagBytes[15];
            bonusCount2 = 0;
            bonusTimer = 0;
            updateTileMask(false);
            updateIncome();
            resetScore();
            clearSprites();
            dealFinished = !tutorialMode;
            loadGame();
            updateTileMask(false);
            applyFlags();
            dealFinished = true;
            bonusRound = false;
            return;
        }
        flipY = false;
        popState(4);
    }

    private static void restartLevel(boolean restart) {
        // The palette is set up before the level state is reset.
        setupPalette();
        initLevel(restart);
    }

    private static boolean showUnlockDialog() {
        // Only the first eligible dialog is shown per call. Its bit in word 18 is set before the
        // state is pushed, so each dialog appears at most once. Only index 1 (with a menu on top)
        // and index 3 (with a positive count) can qualify, and index 3 uses text 297.
        for (int menuIndex = 1; menuIndex <= 8; menuIndex++) {
            int flags;
            if ((menuIndex == 1 && topIsMenu() || menuIndex == 3 && (compactLayout ? coinReserve : isAltMode() ? (int) flagBytes[162] : (int) flagBytes[16]) > 0)
                    && ((flags = readInt(18)) & 1 << menuIndex) == 0) {
                writeInt(18, flags | 1 << menuIndex);
                pushState(7);
                if (menuIndex == 2) {
                    enqueueAction(99, menuIndex + 303 - 1, 1, -1);
                } else {
                    enqueueAction(99, menuIndex + 295 - 1, 1, -1);
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isAltMode() {
        if (difficulty == 1) {
            return true;
        }
        return false;
    }

    private static boolean hasFlag(int bit) {
        if (!isAltMode()) {
            if ((flagBytes[17] & 1 << bit) != 0) {
                return true;
            }
            return false;
        }
        if ((flagBytes[163] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Levels 0 to 4 are tier 0 and the rest are tier 1. difficulty is set from this, so isAltMode
     * holds exactly for levels above 4.
     */
    private static int tierOf(int level) {
        if (level > 4) {
            return 1;
        }
        return 0;
    }

    /**
     * Levels up to 4 hold ten stages each and later levels hold five, matching the ten-then-five
     * stage tiers in initLevel.
     */
    private static int pageSize(int level) {
        if (level > 4) {
            return 5;
        }
        return 10;
    }

    private static void startRound() {
        saveSettings();
        dealFinished = false;
        animTimer = 1001;
        bossSpawned = false;
        int pending = -1;
        flagAG = false;
        // In compact layout the stage test reads -1, which counts as set. Only a pending advance
        // (flagBytes[152] > 0) moves both counters on, never past 75. It also sets flagAG so
        // buildMenu plays the advance.
        if (flagBytes[4] != 0 && (compactLayout ? (byte) -1 : flagBytes[5]) != 0) {
            if (flagBytes[152] > 0) {
                flagAG = true;
                if (flagBytes[4] < 75) {
                    flagBytes[4]++;
                    flagBytes[5]++;
                }
                flagBytes[152] = 0;
                loadOptions();
            }
        } else {
            // A fresh save starts both counters at 1. Dialog 241 is queued only when
            // flagBytes[153] is positive.
            flagBytes[5] = 1;
            flagBytes[4] = 1;
            pending = 241;
        }
        if (pending != -1 && flagBytes[153] > 0) {
            pushState(1);
            enqueueAction(99, 241, 1, -1);
        }
        difficulty = tierOf(counterL = levelForScore(counterN = flagBytes[5]));
        buildMenu();
        for (int index = 0; index < flyingCards.length; index += 3) {
            // Each card is a triple. x (0 to 511) and y (0 to 191) are shifted to 14 fractional
            // bits, matching the 512 by 192 root node, followed by a value from 1 to 4, with
            // randomInt(n) below n.
            flyingCards[index] = randomInt(512) << 14;
            flyingCards[index + 1] = randomInt(192) << 14;
            flyingCards[index + 2] = randomInt(4) + 1;
        }
        animSpeed2 = 0;
        // With randomInt(2) giving 0 or 1, the rate is 8192, 16384 or 32768, that is 0.5, 1 or 2
        // in 14-bit fixed point.
        animRate = (randomInt(2) + 1 << 14) / (randomInt(2) + 1);
        chooseMenuEvent();
        isMenuScrolling = false;
    }

    private static void chooseMenuEvent() {
        // The checks run in priority order, and the first match pushes state 3 and queues its
        // event script. If none match, nothing is queued.
        if (flagBytes[153] <= 0 && countNonEmptySlots() == 0 && !compactLayout) {
            setHidden(activeCard, false);
            pushState(3);
            menuBgX = 0;
            applyUpgrade(0);
            iconHeight = 348;
            iconX = 1475;
            focusItem = 745;
            int deCopy = frameDelta;
            resetEvents();
            eventCount = 0;
            enqueueEvent(0, 1, 1000);
            enqueueEvent(1, 0, 40);
            enqueueEvent(2, 0, 40);
            enqueueEvent(3, 0, 40);
            enqueueEvent(4, 0, 40);
            enqueueEvent(5, 0, 40);
            enqueueEvent(7, 1, 1000);
            eventActive = false;
            return;
        }
        if (flagBytes[154] <= 0 && getSlotTotal(50) > 0 && !compactLayout) {
            setHidden(activeCard, false);
            pushState(3);
            menuBgX = 1;
            applyUpgrade(1);
            iconHeight = 353;
            iconX = 1477;
            focusItem = 745;
            int deCopy = frameDelta;
            resetEvents();
            eventCount = 0;
            enqueueEvent(0, 1, 1000);
            enqueueEvent(1, 0, 40);
            enqueueEvent(2, 0, 40);
            enqueueEvent(3, 0, 40);
            enqueueEvent(4, 0, 40);
            enqueueEvent(5, 0, 40);
            enqueueEvent(6, 0, 40);
            enqueueEvent(7, 1, 1000);
            eventActive = false;
            return;
        }
        if (flagBytes[154] > 0 && flagBytes[153] <= 1 && getSlotTotal(50) > 0 && !compactLayout && counterN >= 51 && menuRows[5] == 16384 && counterP >= 65536) {
            setHidden(activeCard, false);
            pushState(3);
            menuBgX = 2;
            applyUpgrade(2);
            iconHeight = 328;
            iconX = 1476;
            focusItem = 745;
            int deCopy = frameDelta;
            resetEvents();
            eventCount = 0;
            enqueueEvent(0, 1, 1000);
            enqueueEvent(1, 0, 40);
            enqueueEvent(2, 0, 40);
            enqueueEvent(3, 0, 40);
            enqueueEvent(4, 0, 40);
            enqueueEvent(7, 1, 1000);
            eventActive = false;
            isMenuScrolling = false;
            return;
        }
        if (flagBytes[154] <= 1 && getSlotTotal(75) > 0 && !compactLayout) {
            setHidden(activeCard, false);
            pushState(3);
            menuBgX = 3;
            applyUpgrade(3);
            iconHeight = 332;
            iconX = 30;
            iconY = 1478;
            focusItem = 745;
            int deCopy = frameDelta;
            resetEvents();
            eventCount = 0;
            enqueueEvent(0, 1, 1000);
            enqueueEvent(1, 0, 40);
            enqueueEvent(2, 0, 40);
            enqueueEvent(3, 0, 40);
            enqueueEvent(10, 0, 40);
            enqueueEvent(9, 0, 40);
            enqueueEvent(11, 1, 1000);
            eventActive = false;
            return;
        }
        if ((peekState() == 0 && rankFromPlayer() > -1 && rankFromPlayer() > flagBytes[181] ? 1 : 0) != 0 && isValidNode(activeCard)) {
            setHidden(activeCard, false);
            menuBgX = 4;
            applyUpgrade(4);
            // The icon ids follow the rank: rank 2 gives 317 and 924.
            iconHeight = 316 + rankFromPlayer() - 1;
            iconX = 923 + rankFromPlayer() - 1;
            int deCopy = frameDelta;
            resetEvents();
            eventCount = 0;
            enqueueEvent(0, 1, 500);
            enqueueEvent(1, 2, 500);
            enqueueEvent(2, 1, 500);
            enqueueEvent(3, 0, 40);
            enqueueEvent(4, 3, 500);
            enqueueEvent(5, 1, 500);
            eventActive = false;
            pushState(3);
            return;
        }
    }

    private static void buildMenu() {
        counterN = flagBytes[5];
        activeCard = createNode(1, 0, 0, 30, 512, 192, true);
        for (int i = 0; i < 10; i++) {
            short left = cosTable[i << 1];
            short top = cosTable[(i << 1) + 1];
            int node;
            // Each 62 by 62 card is centred on the point from cosTable entries 2i and 2i+1. Only
            // the current level's card gets its item list.
            setFlagBit(node = createNamedNode(i + 100, activeCard, "", left - 31, top - 31, 62, 62), 128, false);
            cardHandles[i] = node;
            if (i == counterL) {
                buildItemList(node, 0, 62, i);
            }
        }
        setLayer(activeCard, 896);
        addMask(activeCard, 28672);
        setBounds2(activeCard, -336, 0, 0, 0);
        setNodeProperty(activeCard, 16, 100);
        setNodeProperty(activeCard, 12, 200);
        setNodeProperty(activeCard, 14, 65536);
        setNodeProperty(activeCard, 15, 262144);
        setFlagBit(activeCard, 128, false);
        setFlagBit(0, 128, false);
        boolean wasAnimating = flagAG;
        if (isValidNode(activeCard)) {
            if (wasAnimating) {
                int level = levelForScore(flagBytes[5]);
                // The left side is the stage's zero-based position in its level. When an advance
                // lands on the first stage of a level in tier 2 or above, the card is picked
                // without being moved.
                if (flagBytes[5] - 1 - offsetForIndex(level) == 0
                        && (compactLayout ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) >= 2) {
                    pickCard(counterL);
                } else {
                    difficulty = tierOf(counterL = levelForScore(counterN));
                    pickCard(counterL);
                    setPosition(cardHandles[counterL], bonusValues[0] - 25, 0);
                }
            } else {
                difficulty = tierOf(counterL = levelForScore(counterN = flagBytes[5]));
                int offset = offsetForIndex(counterL);
                pickCard(counterL);
                int index;
                // This scrolls the card so the current stage's item is centred: the card's
                // half-width is subtracted and the item's half-width is added.
                if ((index = counterN - offset - 1) >= 0 && isActive(cardHandles[counterL])) {
                    int shift = -(getWidthOf(cardHandles[counterL]) >> 1) + (getWidthOf(itemHandles[index]) >> 1);
                    setPosition(cardHandles[counterL], -getX(itemHandles[index]) - shift, 0);
                }
            }
        }
        if (flagAG) {
            flagAG = false;
        }
        // counterDo is the selection box. drawSelection either sizes it or parks it at (-1, -1)
        // with size 1.
        setPriority(counterDo = createNode(1, 0, -1, -1, 1, 1, true), 2);
        drawSelection(true);
    }

    private static void buildItemList(int parent, int unused, int x, int level) {
        // Items from an earlier list are removed first, so only one level's items exist at a time.
        // itemHandles must hold at least ten entries.
        for (int index = 0; index < itemHandles.length; index++) {
            if (itemHandles[index] > 0 && isValidNode(itemHandles[index])) {
                markRemoved(itemHandles[index]);
                itemHandles[index] = -1;
            }
        }
        int found = 0;
        // Items sit 25 apart starting at 25 * pageSize: ten items run from 250 to 475, five from
        // 125 to 225.
        int left = 25 * pageSize(level);
        int currentLevel = levelForScore(flagBytes[4]);
        // This is the position of stage flagBytes[4] within its page; stage 37 with ten per page
        // gives 6.
        int slotOffset = (flagBytes[4] - 1) % pageSize(level);
        int counter = 0;
        int baseOffset = offsetForIndex(level);
        for (int slot = 1; slot <= pageSize(level); slot++) {
            baseOffset++;
            // Ids are 10050 plus the stage number, since baseOffset is incremented before use.
            int node = createNamedNode(baseOffset + 10050, parent, "", left, 62, 25, 0);
            left += 25;
            itemHandles[slot - 1] = node;
            if (level == currentLevel) {
                if (counter == slotOffset) {
                    markBlockedArea(parent);
                    found = 1;
                    addMask(parent, 896);
                }
                counter++;
            }
            setFlagBit(node, 128, false);
        }
        setNodeProperty(parent, 16, 256);
        setNodeProperty(parent, 12, 320);
        // markBlockedArea runs exactly once per list. It runs at the item for flagBytes[4], adding
        // mask 896, or here when that stage lies on another level.
        if (found == 0) {
            markBlockedArea(parent);
        }
    }

    private static void drawSelection(boolean all) {
        if (all) {
            // Marker ids start at 20051.
            for (int index = 1; index <= menuXs.length; index++) {
                menuXs[index - 1] = createNamedNode(index + 20050, activeCard, "", 0, 0, 1, 1);
                setFlagBit(menuXs[index - 1], 128, false);
            }
            return;
        }
        if (counterL > -1) {
            int node = cardHandles[counterL];
            for (int index = 0; index < menuXs.length; index++) {
                int nodeX = getX(node);
                int nodeY = getY(node);
                int nodeW = getWidthOf(node);
                int nodeH = getHeightOf(node);
                int cx = nodeX + (nodeW >> 1);
                int cy = nodeY + (nodeH >> 1);
                // Packed point: x in the high 16 bits, y in the low 16 bits.
                int scaled = scaleAngle(itemHandles[index], 25 * menuRows[counterL] >> 14);
                // The radius is 25 scaled by menuRows in 14-bit fixed point: 16384 gives 25 and
                // 8192 gives 12.
                int scaledA = scaled;
                int scaledB = scaled;
                int px = (scaled >> 16) + cx;
                int scaledC = scaledA;
                // Casting to short sign-extends the low 16 bits, so negative y offsets survive the
                // packing.
                int py = (short) scaledA + cy;
                if (counterL == 9) {
                    px -= 20;
                }
                if (counterL == 8) {
                    py += 10;
                }
                // Markers beyond the page size are parked at (-1, -1).
                if (index > pageSize(counterL)) {
                    setBounds(menuXs[index], -1, -1, 1, 1);
                } else {
                    setBounds(menuXs[index], px - 10, py - 6, 20, 13);
                    setPriority(menuXs[index], 50);
                }
            }
            int widthNode = getWidthOf(node);
            int widthNode2 = getWidthOf(node);
            int nodeIdx = node;
            int sumW = sumWidth(node, 0);
            int heightNode = node;
            int sumH = sumHeight(node, 0);
            int ox = sumW + (widthNode >> 1);
            int oy = sumH + (widthNode2 >> 1);
            if (counterL == 9) {
                ox -= 20;
            }
            if (counterL == 8) {
                oy += 10;
            }
            // The 35 by 20 box is centred on (ox, oy).
            setBounds(counterDo, ox - 17, oy - 10, 35, 20);
            return;
        }
        setBounds(counterDo, -1, -1, 1, 1);
    }

    private static int getItemId(int index) {
        return itemHandles[index];
    }

    // Rotates the point (x, x) by angle; (angle >> 5) + 128 selects the cosine entry of the table.
    private static int rotatePoint(int angle, int x) {
        int xCopy = x;
        // The table has 512 entries, so angle >> 5 makes 16384 a full turn and the +128 offset a
        // quarter turn. The & 0x1ff mask wraps negative and oversized angles into range. With an
        // amplitude of 1 << 14, as the >> 14 implies, angle 0 returns (x, x) unchanged.
        return makeFixed(x * sinTable[(angle >> 5) + 128 & 0x1ff] - xCopy * sinTable[angle >> 5 & 0x1ff] >> 14,
                x * sinTable[angle >> 5 & 0x1ff] + xCopy * sinTable[(angle >> 5) + 128 & 0x1ff] >> 14);
    }

    private static int scaleAngle(int node, int scale) {
        // A -1 node returns -1 without rotating, so callers get -1 rather than a packed point.
        if (node == -1) {
            return -1;
        }
        int nodeCopy = node;
        int result;
        if (node == -1) {
            result = 0;
        } else if (!isValidNode(nodeCopy)) {
            result = 0;
        } else {
            int parent = getParent(nodeCopy);
            int parentA = parent;
            int parentB = parent;
            int parentOffset = sumWidth(parent, 0) + (getWidthOf(parentA) >> 1);
            int nodeB = nodeCopy;
            // This is the distance from the parent's horizontal centre to the node's centre. It is
            // 0 when the node is not valid.
            result = sumWidth(nodeCopy, 0) + getWidthOf(nodeCopy) / 2 - parentOffset;
            int resultB = result;
        }
        int offset = result;
        int offsetA = result;
        // Every 275 units of horizontal offset make one full turn of 16384, and an offset of 0
        // gives 4096, a quarter turn. Example: offset 25 gives 4096 - 409600 / 275 = 4096 - 1489 =
        // 2607. Division truncates toward zero for negative offsets.
        int angleFixed = 4096 - (offsetA << 14) / 275;
        int angleCopy = angleFixed;
        int angleCopy2 = angleFixed;
        return rotatePoint(angleFixed, scale);
    }
}
