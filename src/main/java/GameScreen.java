import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int crc;
    private static int pngLength;
    private static int pngEnd;
    private static boolean hasAlpha;
    /** PNG chunk type: IHDR. */
    private static byte[] ihdrType = "IHDR".getBytes();
    /**
         * This is the PNG palette chunk tag.
         */
    private static byte[] plteType = "PLTE".getBytes();
    /** PNG chunk type: tRNS (transparency). */
    private static byte[] trnsType = "tRNS".getBytes();
    /** PNG chunk type: IEND (end). */
    private static byte[] iendType = "IEND".getBytes();
    /** PNG chunk type: IDAT. */
    private static byte[] idatType = "IDAT".getBytes();
    private static short[][] colorPalettes;
    private static boolean palettesRead = false;
    /**
     * Holds one chunk payload. The largest payload, a stored block, is at most 4084 bytes.
     */
    private static byte[] chunkBuffer = new byte[4096];
    /**
     * Holds both the source pixels and the encoded PNG, which buildPng writes from index 0.
     */
    private static byte[] imageBuffer = new byte[199418];
    private static int pixelFormat;
    private static boolean transposed;
    private static int rawWidth;
    private static int rawHeight;
    private static byte[] pixelCopy = new byte[199418];
    private static int pixelStart;
    /**
     * frameImages and frameOps are parallel arrays indexed by image number.
     */
    private static Image[] frameImages = new Image[1768];
    private static int[] frameOps = new int[1768];
    private static int copyLength;
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundDuration = 0;
    private static int soundLoops = 1;
    private static boolean[] soundGroupLoaded;
    private static int currentSound;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new MediaListener();
    static Player player;
    private static VolumeControl volumeControl;
    private static boolean soundInitialized = false;
    /**
         * Proportional face, bold style, small size.
         */
    private static Font fontBoldSmall = Font.getFont(64, 1, 8);
    private static Font fontBoldMedium = Font.getFont(64, 1, 0);
    private static Font fontBoldLarge = Font.getFont(64, 1, 16);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int elapsed;
    private static int lastFontType = -1;
    private static int lastFontFrame = -1;
    private static Graphics lastFontGraphics = null;
    // current clip rectangle
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameNumber;
    /** Game clock in ms: advanced by the average frame time and pulled toward real time (updateTiming). */
    private static int gameClock;
    private static int pendingFrameTime;
    /** 上一帧经过的毫秒数 */
    private static int frameTime;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean keyPressed;
    private static int realClock;
    private static int prevGameClock;
    private static int frameSampleCount;
    private static int averageFrameTime;
    private static int startTime;
    private static int[] frameStamps = new int[4];
    /** Option values, written by checkboxes. */
    private static byte[] flagBytes;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean dataLoaded;
    private static boolean hidePending;
    private static boolean showPending;
    private static boolean startupDone;
    private static long lastTickMillis;
    private static byte savedVolume;
    private static boolean finishing;
    private static int loadingDotTick;
    private static DataInputStream dataStream;
    private static String[] texts = new String[429];
    /**
         * The queue holds at most 20 events between calls to processKeys.
         */
    private static int[] keyQueueCodes = new int[20];
    /**
         * Key codes index this table directly, so keys must stay below 111.
         */
    private static boolean[] keyDown = new boolean[111];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean keyEventArrived;
    private static Image buffer;
    /** Graphics context used for painting widgets. */
    private static Graphics screenGraphics;
    private static Graphics g2;
    private static boolean frameReady = false;
    private static boolean canDraw;
    private static ByteArrayOutputStream saveBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream saveIn;
    private static DataInputStream inputStream;
    private static boolean gameInProgress;
    private static boolean inGame;
    private static boolean loadingScreen;
    public static boolean paused;
    private static boolean drawn;
    private static boolean fullRedrawNeeded;
    private static boolean busy = false;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastKeyTime;
    private static Object lock = new Object();
    private static boolean menuPainted;
    private static boolean leaveMenuPending;
    private static boolean infoScreen;
    private static boolean blink;
    private static boolean infoDismissable;
    private static boolean menusReady;
    private static int confirmItemId;
    private static String confirmText;
    private static int[] menuStack = new int[5];
    private static int[] savedSelections = new int[5];
    private static int[] menuRowItems = new int[9];
    private static int menuDepth;
    private static int selectedRow;
    private static int menuRowCount;
    private static int menuKind;
    private static int menuTitleText;
    private static int pendingStartMenu;
    private static int pendingGameMenu;
    private static int firstShownRow;
    private static int visibleRowCount;
    private static int frameSkip;
    private static String pageText;
    private static int inputMode;
    private static int lastLoadPaintTime;
    private static boolean eventsEnabled;
    private static int[] nodeSlots;
    /** Widget node pool. */
    private static UiNode[] nodes;
    /** Number of nodes in use. */
    private static int nodeCount;
    /** Arguments of the last widget event. */
    private static int[] eventParams;
    /** Next id handed out to a new node. */
    private static int nextNodeId;
    /** Indices of free slots in the node pool. */
    private static int[] freeSlots;
    /** Number of free slots in the node pool. */
    private static int bonus;
    private static int animPhase;
    /** Id of the focused widget. */
    private static int focusWidget;
    private static int neighborSearchMode;
    /** Result of the last neighbour search. */
    private static int foundNeighbor;
    private static Trigger[] effects;
    private static int keyTriggerCount;
    private static int hoveredNode;
    private static int childMinX;
    private static int childMinY;
    private static int childMaxRight;
    private static int childMaxBottom;
    private static int scoreTableId = -1;
    private static int[] highScores;
    private static String[] scoreNames;
    // current scroll position (fixed point, 10 fraction bits)
    private static int textScrollPos;
    // scroll position at the start of the current scroll
    private static int scrollStartPos;
    private static int scrollDuration;
    private static int timerStart;
    // distance of the current scroll
    private static int scrollDistance;
    // scroll speed
    private static int scrollSpeed;
    // time not yet spent on the scroll speed
    private static int scrollMomentumTime;
    private static int textScrollMode;
    private static int savedTextScrollMode;
    private static int scrollModeBeforeDialog;
    // text being laid out and drawn
    private static String messageText;
    // Text runs, 6 shorts each: start, length, x, y, width, font height.
    // Negative entries switch the font (-(n + 1)) or the color (-(n + 1 + 16383)).
    private static short[] textRuns = new short[1800];
    // top y of each laid-out line
    private static short[] lineTops = new short[300];
    // Inline frames, 4 shorts each: id, x, y, height.
    private static short[] textFrames = new short[80];
    // count of text run shorts used
    private static int textRunShorts;
    // count of frame shorts used
    private static int textFrameShorts;
    // count of lines that can be scrolled to
    private static int scrollLineCount;
    // count of lines
    private static int lineTopCount;
    // height of the text area
    private static int textAreaHeight;
    // total pixel height of the text
    private static int textTotalHeight;
    private static int textSlot;
    private static int savedTextSlot;
    private static int cursor;
    private static int linesPerPage;
    // number of pages
    private static int pageCount;
    // last line that can be scrolled to
    private static int lastScrollLine;
    private static int savedTextFont;
    private static int savedTextWidth;
    private static int savedTextHeight;
    private static String savedText;
    private static boolean savedTextCentered;
    private static int savedBoxX;
    private static int savedBoxY;
    private static int savedBoxWidth;
    private static int savedBoxHeight;
    private static int savedTextOriginX;
    private static int savedTextOriginY;
    private static int boxX;
    private static int boxY;
    private static int textBoxWidth;
    private static int boxHeight;
    private static int textOriginX;
    private static int textOriginY;
    // widest laid-out line
    private static int widestLine;
    private static int textFont;
    // current line index
    private static int currentTextLine;
    // true once the text has been laid out
    private static boolean textLaidOut;
    private static String enteredText;
    private static int entryLeftLabel;
    private static boolean textEntryOpen;
    private static int maxTextLength;
    private static int lastTapDigit;
    private static int lastTapTime;
    private static int tapCharIndex;
    private static byte[] multiTapOffsets;
    private static byte[] multiTapChars;
    private static boolean graphicsReady;
    private static Random random;
    private static boolean playerActed;
    private static int noticeTextId;
    private static int[] panelFrameOffsets;
    private static int[] iconFrameOffsets;
    private static int[] portraitFrames;
    private static int[] symbolMetrics;
    private static byte[] saveData;
    private static byte[] levelScoresRecord;
    private static boolean saveAllowed;
    private static boolean gameLoaded;
    private static int[] spriteTable;
    private static boolean spritesActive;
    private static int spriteClock;
    private static int labelStackCount;
    private static int labelStackShiftY;
    private static int lastTime;
    private static int[] stateStack;
    private static int stackTop;
    private static int stateTime;
    private static int stateTimeAtPush;
    private static int stateEntryPhase;
    private static DialogEntry[] dialogQueue;
    private static int dialogHead;
    private static int dialogTail;
    private static int dialogLeftButton;
    private static int dialogRightButton;
    private static int dialogOverlay;
    private static int dialogRingSize;
    private static int parkedDialogHistory;
    private static boolean dialogRelayoutPending;
    private static int parkedDialogCount;
    private static String statusText3;
    private static int[] cameraTargetRect;
    /** 摄像机位置，14 位定点数 */
    private static int[] cameraPosFixed;
    private static int[] cameraOffset;
    private static int[] viewMaxSize;
    private static int[] mapViewRect;
    private static int[] unusedPair;
    /** 光标位置，14 位定点数 */
    private static int[] cursorPosFixed;
    private static int[] cursorTarget;
    private static int[] labelRect;
    private static int[] otherLabelRect;
    private static int savedScore;
    private static int savedCombo;
    private static boolean cameraFollowsCursor;
    /** 标签槽位，每个占 3 个元素：精灵、打包坐标、标志 */
    private static int[] labelSlots;
    // Unit records of 35 ints each; the command queue occupies offsets 25..34.
    private static int[] unitRecords;
    private static int[] servedVisitors;
    private static int[] visitorStats;
    private static int[] unitLooks;
    private static byte[] colorMasks;
    private static int[] colorMaskOffsets;
    private static byte[] tipPercents;
    private static byte[] wishLists;
    private static int[] wishListRanges;
    // Per unit 20 keyframes of (arrival time, x, y); a time of -1 ends the list and marks a free slot.
    private static short[] unitKeyframes;
    private static int[] colorPalette;
    private static int[] cursorUnits;
    private static byte[] wishStationKinds;
    // Map object records of 4 ints each.
    private static int[] mapObjects;
    private static int stationCount;
    private static int stationKindMask;
    private static int[] spriteY;
    // Entities waiting in line, in order; 0 marks a free slot.
    private static byte[] counterQueue;
    private static int mapColumns;
    private static int mapHeight;
    private static int searchNodeCapacity;
    private static int station5Pos;
    private static int counterPos;
    private static int[] tileGrid;
    private static int[] tileHeights;
    private static int[] worldDrawParams;
    private static byte[] selectableTiles;
    private static byte[] worldMapSizes;
    private static int levelPhase;
    private static int endBlend;
    private static int endBlendTarget;
    private static int endBlendStarted;
    private static int entranceCol;
    private static int entranceRow;
    private static int patienceSlowsLeft;
    private static int heartGiftsLeft;
    private static int heartGiftRefillTimer;
    private static int usedPowerSlots;
    private static int power27Timer;
    private static int power28Timer;
    private static int power29Timer;
    private static int power30Timer;
    private static int power31Timer;
    private static byte[] openedCells;
    /**
         * One bit per cell, with the same offset of 2 columns and 2 rows as openedCells.
         */
    private static byte[] blockedBits;
    // Search nodes, 6 shorts each: cost, estimated total, x, y, parent, next in list.
    private static short[] searchNodes;
    private static int freeNodeHead;
    private static int openListHead;
    private static int goalX;
    private static int goalY;
    private static int pathStartTime;
    private static int nodesOpened;
    private static int nodesExpanded;
    private static int nodesImproved;
    private static int bitStride;
    private static int visitorSpawnTimer;
    private static int workerUnit;
    private static int helper2Unit;
    private static int helper3Unit;
    private static int helper4Unit;
    private static int state151;
    private static int helper2ShowTime;
    private static int helper3ShowTime;
    private static int helper4ShowTime;
    private static int playClock;
    private static byte[] styleMasks;
    private static int[] styleMaskOffsets;
    private static byte[] wish9Masks;
    private static int[] wish9MaskOffsets;
    private static int styleWishKind;
    private static int styleVisitor;
    private static int styleVisitorKind;
    private static int wish4Style;
    private static int wish3Style;
    private static int wish8Style;
    private static int wish7Style;
    private static int wish5Style;
    private static int wish9Style;
    private static int styleChoiceCount;
    private static int styleRow;
    private static byte[] styleMarks;
    private static byte[] cursorX;
    private static int[] styleLabelIds;
    private static boolean styleTitleShown;
    private static int styleStation;
    private static int styleWorkTime;
    private static int stylePanelWidth;
    private static int stylePanelHeight;
    private static int styleTitleExtraHeight;
    private static String styleTitleText = "";
    private static int titleWidth;
    private static int cursorCol;
    private static int cursorRow;
    private static int pendingTargetMode;
    private static int[] boardViewBounds;
    private static int levelTimeElapsed;
    private static int levelWishFlags;
    private static int levelStationMask;
    private static int levelTimeLimit;
    private static int visitorSpawnInterval;
    private static int visitorKindMask;
    private static int levelPassScore;
    private static int levelTopScore;
    private static int billTotal;
    private static boolean allFullHearts;
    private static boolean levelStarEarned;
    private static int tipTotal;
    private static int visitorsServed;
    private static int visitorsLost;
    private static int fullHeartsServed;
    private static int scrollStep;
    private static boolean levelRestarted;
    private static boolean timeUpReached;
    private static int pendingNoticeId;
    private static int scrollLimit;
    private static int menuSpriteTimer;
    private static boolean resumeSavedGame;
    private static boolean tutorialMode;
    private static int pausedClock;
    private static int autoOpB;
    private static boolean menuSpritesStale;
    private static int screenRootNode;
    private static int rightSoftKeyId;
    private static int leftSoftKeyId;
    private static int listPanelNode;
    private static int mainMenuPanelNode;
    private static int menuRowsHeight;
    private static int listRowsWidth;
    private static short[] softKeyIcons;
    private static int mainMenuTime;
    private static String playerName;
    private static boolean ignoreNextFire;
    private static boolean quitGameRequested;
    private static boolean flag46;
    private static int tickClock;
    private static int accumulator;
    private static int[] levelThresholds;
    private static int[] levelScores;
    private static int[] itemPriceTable;
    private static int[] bestScores;
    private static String endResultText;
    private static String previousBestText;
    private static String newAchievementsText;
    private static int previousLevelScore;
    private static int loadedBackground;
    private static int[] overlaySprites;
    private static int dragItem;
    private static boolean backgroundStale;
    private static int currentTileSet;
    private static boolean boardImagesLoaded;
    private static boolean visitorImagesLoaded;
    /** 512 项正弦表，幅度 16384 */
    private static short[] sinTable;
    private static boolean tutorialPending;
    private static boolean isMenuAnimating;
    private static boolean inputBlocked;
    private static boolean fireBlocked;
    private static boolean flag54;
    private static boolean flag55;
    private static int[] rawZonePositions;
    private static int mapRoot;
    private static short[] zonePositions;
    private static int[] zoneNodes;
    private static int selectedZone;
    private static int focusedZone;
    private static int selectedLevel;
    private static int[] zoneZooms;
    private static int selectionBox;
    private static int[] savedZoneScroll;
    private static boolean levelAdvanced;
    private static int focusProgress;
    private static int[] levelButtons;
    private static int[] levelIcons;
    private static int[] menuWidths;
    private static int menuFlags;
    private static int cloudSpeed;
    private static boolean isMenuScrolling;
    private static boolean bonusActive;
    private static int launchTimer;
    private static boolean launchPending;
    private static int zoneTier;
    private static int[] clouds;
    private static int onSaleMask;
    private static int[] itemPrices;
    private static boolean purchasePending;
    private static int state220;
    private static int[] bonusSlots;
    private static boolean bonusShown;
    private static byte[] slotTypeCounts;
    private static int activeSound;
    private static int requestedLoops;
    private static int lastSoundRequest;
    private static int introTime;
    private static int introPage;
    private static int introX;
    private static boolean introPaused;
    // Steps as triples: action, mode, duration
    private static int[] scriptSteps;
    private static int scriptStepIndex;
    private static boolean waitingForKey;
    private static boolean scriptEnded;
    private static int scriptStepCount;
    private static int scriptClock;
    private static int stepWaitTime;
    private static int popupTextWidth;
    private static boolean tutorialStarting;
    private static int tutorialType;
    private static int tutorialImage;
    private static int tutorialSecondImage;
    private static int backgroundImage;
    private static int tutorialTextBase;
    private static int tutorialPage;
    // Rows of six values: x, y, palette, bubble type, width, maximum text height
    private static short[] tutorialLayout;
    private static int frameWidth;
    private static int frameHeight;
    private static boolean endlessMode;
    private static int endlessUnlocks;
    private static int endlessPhase;
    private static int gravityStep;
    private static int menuFrameD;
    private static int bonusAmount;
    private static int coinReserve;
    private static int levelBonus;
    private static int nextScoreReward;
    private static int nextServedReward;
    private static boolean rewardGranted;
    private static int[] scoreRewards;
    private static int[] servedRewards;
    private static int[] rewardKindMasks;
    private static int[] dialogLayoutParams;
    private static int dialogLayoutType;
    private static int countUpStep;
    private static int countUpProgress;
    private static int countUpStart;
    private static int countUpDuration;
    private static boolean burstPending;
    private static int currentHelpPage;
    private static int previousHelpPage;
    private static int state256;
    private static int helpPageIndex;
    private static int[] helpPageNodes;
    private static int tutorialStep;
    private static int tutorialStepTime;
    private static int tutorialTargetStep;
    private static int tutorialVisitor;
    private static int tutorialSecondVisitor;
    private static int tutorialStation;
    private static int tutorialStyleChoices;
    private static boolean[] achievedFlags;
    private static boolean[] newAchievements;
    private static int[] achievementIds;
    private static int selectedAchievement;
    private static int carouselId;


    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {
        // 0xedb88320 is the reflected CRC-32 polynomial used by PNG.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // The caller must set crc beforehand. It accumulates across calls, so the type and
            // data form one CRC.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int offset, int value) {
        // PNG integers are big-endian.
        chunkBuffer[offset] = (byte) (value >> 24);
        chunkBuffer[offset + 1] = (byte) (value >>> 16);
        chunkBuffer[offset + 2] = (byte) (value >>> 8);
        chunkBuffer[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte data[], int length) {
        for (int n = 0; n < length; n++) {
            imageBuffer[pngLength++] = data[n];
        }

    }

    private static void writeInt(int value) {
        imageBuffer[pngLength++] = (byte) (value >> 24);
        imageBuffer[pngLength++] = (byte) (value >>> 16);
        imageBuffer[pngLength++] = (byte) (value >>> 8);
        imageBuffer[pngLength++] = (byte) value;
    }

    // writes one PNG chunk: length, type, chunkBuffer, CRC
    private static void writeChunk(byte type[], int length) {
        // The start value of -1 and the final complement give standard CRC-32. The CRC covers the
        // type and the data but not the length.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkBuffer, length);
        updateCrc(type, 4);
        updateCrc(chunkBuffer, length);
        writeInt(~crc);
    }

    // encodes the pixels at offset as a PNG with stored (uncompressed) deflate blocks
    private static int buildPng(int offset) {
        // Pixels are read from imageBuffer at offset while the PNG is written into the same array from
        // index 0. So offset must lie far enough ahead that writing never overtakes reading. The
        // result is imageBuffer[0..pngLength), and the return value is the offset just past the consumed
        // pixels.
        pngLength = 0;
        byte signature[];
        writeBytes(signature = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // After transposePixels the stored pixels are rawHeight wide, so the header dimensions
        // swap.
        int width = transposed ? rawHeight : rawWidth;
        int height = transposed ? rawWidth : rawHeight;
        int palette = pixelFormat;
        putInt(0, width);
        putInt(4, height);
        chunkBuffer[8] = 8;
        // Palette index 255 means true-colour RGBA (colour type 6). Any other value selects that
        // palette with 8-bit indexed colour (type 3).
        if (hasAlpha = palette == 255) {
            chunkBuffer[9] = 6;
        } else {
            chunkBuffer[9] = 3;
        }
        chunkBuffer[10] = 0;
        chunkBuffer[11] = 0;
        chunkBuffer[12] = 0;
        writeChunk(ihdrType, 13);
        if (palette != 255) {
            // Entry 0 is not filled from the palette. It is the transparent index set by tRNS.
            for (int entry = 1; entry < colorPalettes[palette].length; entry++) {
                short color;
                // This expands RGB565 to 8 bits per channel by repeating the top bits, so full
                // scale maps to 255. Red 31 becomes 248 + 7 = 255, green 63 becomes 252 + 3 = 255,
                // and red 16 becomes 128 + 4 = 132.
                int red = (color = colorPalettes[palette][entry]) >> 11 & 0x1f;
                chunkBuffer[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = (color >> 5) & 0x3f;
                chunkBuffer[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunkBuffer[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }

            writeChunk(plteType, colorPalettes[palette].length * 3 + 3);
            // tRNS has one byte, chunkBuffer[0], which still holds the top byte of width from the
            // IHDR putInt. That byte is 0 for any width below 16777216, so palette index 0 gets
            // alpha 0 and all other indices stay opaque.
            writeChunk(trnsType, 1);
        }
        // This records where the pixels sat relative to pixelStart. flipPixels and transposePixels
        // read pixelCopy at copyLength and rewrite the pixels at this same place in imageBuffer.
        copyLength = offset - pixelStart;
        // This is the zlib header. 0x78DA = 30938 = 31 × 998, so it passes the zlib header check.
        // It goes alone in the first IDAT, and the deflate blocks follow in later IDAT chunks,
        // which decoders join.
        chunkBuffer[0] = 120;
        chunkBuffer[1] = -38;
        writeChunk(idatType, 2);
        // Adler-32 sums of the raw scanline data
        int adlerA = 1;
        int adlerB = 0;
        // Each row is one filter byte plus width pixel units. Example: 10×4 gives 44 units, which
        // is 44 bytes indexed or 4 + 160 = 164 bytes RGBA.
        int remaining = (width + 1) * height;
        int rawIndex = 0;
        do {
            int blockSize = remaining;
            // This limit counts units, not bytes. In RGBA mode each pixel unit becomes 4 bytes, so
            // 1015 units give at most 4060 bytes. With the 5-byte block header that is 4065, which
            // fits in the 4096-byte chunkBuffer. Indexed mode writes 1 byte per unit, so 4079 + 5 =
            // 4084 fits.
            if (palette == 255 && blockSize > 0x3f7) {
                blockSize = 0x3f7;
            } else if (blockSize > 0xfef) {
                blockSize = 0xfef;
            }
            remaining -= blockSize;
            if (palette == 255) {
                int outIndex = 0;
                for (int count = 0; count < blockSize;) {
                    int value = 0;
                    // Position 0 of each (width + 1)-unit row is the filter byte. It stays 0
                    // (filter type None) and consumes no source pixel.
                    if (rawIndex % (width + 1) != 0) {
                        // Source pixels are stored as B, G, R, A, but PNG needs R, G, B, A.
                        int blue = imageBuffer[offset];
                        offset++;
                        int green = imageBuffer[offset];
                        offset++;
                        int red = imageBuffer[offset];
                        offset++;
                        int alpha = imageBuffer[offset];
                        offset++;
                        // The bytes are signed, and the Adler sums need values in 0..255.
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        chunkBuffer[outIndex + 5] = (byte) red;
                        // Adler-32 is reduced mod 65521 after every byte, so the sums stay small
                        // and never overflow.
                        int sumA = adlerA + red;
                        int sumB = adlerB + sumA;
                        int modA = sumA % 0xfff1;
                        int modB = sumB % 0xfff1;
                        outIndex++;
                        chunkBuffer[outIndex + 5] = (byte) green;
                        sumA = modA + green;
                        sumB = modB + sumA;
                        modA = sumA % 0xfff1;
                        modB = sumB % 0xfff1;
                        outIndex++;
                        chunkBuffer[outIndex + 5] = (byte) blue;
                        sumA = modA + blue;
                        sumB = modB + sumA;
                        adlerA = sumA % 0xfff1;
                        adlerB = sumB % 0xfff1;
                        outIndex++;
                        value = alpha;
                    }
                    rawIndex++;
                    chunkBuffer[outIndex + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 0xfff1;
                    adlerB = sumB % 0xfff1;
                    count++;
                    outIndex++;
                }

                // The stored-block length must be the number of bytes actually written. In RGBA
                // mode that is more than the number of units consumed.
                blockSize = outIndex;
            } else {
                for (int outIndex = 0; outIndex < blockSize; outIndex++) {
                    int value = 0;
                    if (rawIndex % (width + 1) != 0) {
                        value = imageBuffer[offset];
                        offset++;
                    }
                    rawIndex++;
                    chunkBuffer[outIndex + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 0xfff1;
                    adlerB = sumB % 0xfff1;
                }

            }
            // Each IDAT after the first carries one stored deflate block. It starts with a header
            // byte whose low bit marks the final block (type bits 00 mean stored), followed by LEN
            // and its ones' complement NLEN, both little-endian. Example: 4079 gives LEN bytes EF
            // 0F and NLEN bytes 10 F0.
            if (remaining == 0) {
                chunkBuffer[0] = 1;
            } else {
                chunkBuffer[0] = 0;
            }
            chunkBuffer[1] = (byte) blockSize;
            chunkBuffer[2] = (byte) (blockSize >>> 8);
            chunkBuffer[3] = (byte) (65535 - blockSize);
            chunkBuffer[4] = (byte) ((65535 - blockSize) >>> 8);
            writeChunk(idatType, blockSize + 5);
        } while (remaining > 0);
        // This is the Adler-32 trailer of the zlib stream, big-endian B then A, in its own IDAT
        // after the final block.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatType, 4);
        writeChunk(iendType, 0);
        pngEnd = pngLength;
        return offset;
    }

    private static Image createImage(byte data[], int start, int length) {
        return Image.createImage(data, 0, length);
    }

    // copies pixelCopy back into imageBuffer mirrored horizontally and/or vertically
    private static void flipPixels(boolean mirrorX, boolean mirrorY) {
        // buildPng reads this flag to pick the unswapped width and height. hasAlpha is the value
        // left by the last buildPng.
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int dest = pixelStart + copyLength;
        int src = copyLength;
        if (mirrorX) {
            step = -1;
            // Mirroring columns starts each row at its last pixel and walks back. After a row,
            // dest is width pixels behind that row's start, so a rowSkip of 2·width lands at the
            // end of the next row. Example with width 3: 2, 1, 0, then -1 + 6 = 5.
            dest += hasAlpha ? ((rawWidth - 1) << 2) : (rawWidth - 1);
            if (!mirrorY) {
                rowSkip = rawWidth << 1;
            }
        }
        if (mirrorY) {
            dest += hasAlpha ? (rawWidth * (rawHeight - 1) << 2) : (rawWidth * (rawHeight - 1));
            if (!mirrorX) {
                // Mirroring rows alone starts on the last row and walks forward. The -2·width skip
                // returns from the end of one row to the start of the previous row. With both
                // flips, dest simply runs backward from the last pixel and rowSkip stays 0.
                rowSkip = -rawWidth << 1;
            }
        }
        for (int row = 0; row < rawHeight; row++) {
            for (int column = 0; column < rawWidth; column++) {
                imageBuffer[dest] = pixelCopy[src];
                if (hasAlpha) {
                    imageBuffer[dest + 1] = pixelCopy[src + 1];
                    imageBuffer[dest + 2] = pixelCopy[src + 2];
                    imageBuffer[dest + 3] = pixelCopy[src + 3];
                    dest += step << 2;
                    src += 4;
                } else {
                    dest += step;
                    src++;
                }
            }

            // Steps and skips are counted in pixels. RGBA pixels are 4 bytes, hence the shift.
            dest += hasAlpha ? (rowSkip << 2) : rowSkip;
        }

    }

    // copies pixelCopy back into imageBuffer with rows and columns swapped
    private static void transposePixels(boolean mirrorX, boolean mirrorY) {
        transposed = true;
        int step = rawHeight;
        // Source row r, column c lands at destination column r, row c of an image rawHeight
        // wide. Stepping by rawHeight moves down one row. After rawWidth steps, rowStep goes
        // back to the top and one column right. Example 3×2: 0, 2, 4, then 6 - 6 + 1 = 1, then 1,
        // 3, 5.
        int rowStep = -rawWidth * rawHeight + 1;
        int dest = pixelStart + copyLength;
        int src = copyLength;
        if (mirrorX && mirrorY) {
            step = -rawHeight;
            rowStep = rawHeight * rawWidth - 1;
            // This runs the same pattern backward from the last pixel. Example 3×2: 5, 3, 1, then
            // -1 + 6 - 1 = 4, then 4, 2, 0.
            dest += hasAlpha ? ((rawWidth * rawHeight - 1) << 2) : (rawWidth * rawHeight - 1);
        } else if (mirrorX) {
            rowStep = -rawHeight * rawWidth - 1;
            // This starts at the rightmost destination column and moves one column left per source
            // row.
            dest += hasAlpha ? (rawHeight - 1) << 2 : (rawHeight - 1);
        } else if (mirrorY) {
            rowStep = rawHeight * rawWidth + 1;
            step = -rawHeight;
            // This starts at the bottom destination row, walks up, and moves one column right per
            // source row.
            dest += hasAlpha ? (rawHeight * (rawWidth - 1)) << 2 : rawHeight * (rawWidth - 1);
        }
        for (int row = 0; row < rawHeight; row++) {
            for (int column = 0; column < rawWidth; column++) {
                imageBuffer[dest] = pixelCopy[src];
                if (hasAlpha) {
                    imageBuffer[dest + 1] = pixelCopy[src + 1];
                    imageBuffer[dest + 2] = pixelCopy[src + 2];
                    imageBuffer[dest + 3] = pixelCopy[src + 3];
                    dest += step << 2;
                    src += 4;
                } else {
                    dest += step;
                    src++;
                }
            }

            dest += hasAlpha ? (rowStep << 2) : rowStep;
        }

    }

    // first image of the group, or the one after the entry tagged with transform (15 ends the list)
    private static int findImage(int group, int transform) {
        // From index 902, shortTable holds each group's first image index. If no entry matches,
        // the scan stops on the 15 entry and returns its index.
        int index = shortTable[group + 902];
        if (transform != 0) {
            int tag;
            while ((tag = frameOps[index]) != 15) {
                index++;
                if (tag == transform) {
                    break;
                }
            }
        }
        return index;
    }

    private static int getImageHeight(int group) {
        group = findImage(group, 0);
        // The group's first image must already be loaded, because its slot stays null until
        // loadImageGroup has run.
        return frameImages[group].getHeight();
    }

    private static int getImageWidth(int group) {
        group = findImage(group, 0);
        return frameImages[group].getWidth();
    }

    private static void loadImageGroup(int group) {
        // From index 871, shortTable holds each group's first image index, and the next group's
        // entry is the exclusive end.
        int index = shortTable[group + 871];
        if (!palettesRead) {
            // Palettes are read only once. The format is a count byte, then for each palette a
            // length byte and length - 1 shorts. Entry 0 is never read and stays 0. If reading
            // fails, palettesRead stays false and the next call tries again.
            try {
                openResource("p", 0L);
                colorPalettes = new short[dataStream.readUnsignedByte()][];
                for (int n = 0; n < colorPalettes.length; n++) {
                    short colors[] = new short[dataStream.readUnsignedByte()];
                    colorPalettes[n] = colors;
                    for (int entry = 1; entry < colors.length; entry++) {
                        colors[entry] = dataStream.readShort();
                    }

                }

                palettesRead = true;
            } catch (Exception ex) {
            }
        }
        // A loaded first image is taken to mean the whole group is loaded.
        if (frameImages[index] != null) {
            return;
        }
        try {
            openResource((new StringBuffer()).append("g").append(String.valueOf(group)).toString(), 0L);
            for (; index < shortTable[871 + (group + 1)]; index = nextImageIndex(index)) {
                loadImage(2, index);
            }

            closeDataStream();
        } catch (Exception ex) {
        }
    }

   private static int loadFrame(int imageSlot) {
      try {
         rawWidth = dataStream.readUnsignedShort();

         rawHeight = dataStream.readUnsignedShort();

         // 255 marks four bytes per pixel
         pixelFormat = dataStream.readUnsignedByte();

         // Pixel data size in bytes: width times four bytes per pixel when the format is 255, else
         // one byte per pixel, times height. For example, 10 by 4 in format 255 gives 160.
         int pixelBytes = (pixelFormat == 255 ? rawWidth << 2 : rawWidth) * rawHeight;
         // The raw pixels go at the tail of imageBuffer so the PNG can be written from index 0
         // without overwriting input still to be read. For example, 160 bytes start at 199418 -
         // 160 - 1 = 199257.
         int rawStart = 199418 - pixelBytes - 1;
         readFully(rawStart, pixelBytes, imageBuffer);

         transposed = false;


         // pixelCopy keeps an untouched copy of the pixels, because the transforms below change
         // imageBuffer in place.
         pixelStart = rawStart;
         for (int i = 0; i < pixelBytes; i++) {
            pixelCopy[i] = imageBuffer[(i + rawStart)];
         }
         buildPng(rawStart);

         frameImages[imageSlot] = createImage(imageBuffer, 0, pngEnd);

         byte b1 = dataStream.readByte();
         // The low four bits give how many transformed copies follow, from 0 to 15.
         int copyCount = b1 & 15;

         if (copyCount > 0) {
            int[] copyTransforms = new int[copyCount];

            for (b1 = 0; b1 < copyCount; b1 = (byte)(b1 + 1)) {
               copyTransforms[b1] = dataStream.readByte();
            }

            // each extra frame is a transformed copy of the original pixels
            for (b1 = 0; b1 < copyCount; b1 = (byte)(b1 + 1)) {
               int operation = copyTransforms[b1];

               // The original pixels must be restored before each transform, or each copy would be
               // built on the one before.
               for (int i = 0; i < copyLength; i++) {
                  imageBuffer[(i + pixelStart)] = pixelCopy[i];
               }

               switch (operation) {
                  case 1:
                     transposePixels(true, false);
                     break;
                  case 2:
                     flipPixels(true, true);
                     break;
                  case 3:
                     transposePixels(false, true);
                     break;
                  case 4:
                     flipPixels(true, false);
                     break;
                  case 5:
                     flipPixels(false, true);
                     break;
                  case 6:
                     transposePixels(false, false);
                     break;
                  case 7:
                     transposePixels(true, true);
               }

               buildPng(pixelStart);

               // Each copy goes in the slot after the previous one. frameImages and frameOps share
               // the same indices.
               frameImages[(imageSlot + 1)] = createImage(imageBuffer, 0, pngEnd);

               // frameOps at a slot holds the transform used for the next slot. The final 15 ends
               // the chain.
               frameOps[imageSlot] = copyTransforms[b1];
               imageSlot++;
            }

            frameOps[imageSlot] = 15;
         }
      } catch (Exception e) {
      }

      // Returns the first free slot after this frame and its copies. This also happens when
      // reading fails partway.
      imageSlot++;

      return imageSlot;
   }

   /**
    * The anchor argument is not used. Anchor 20 yields no shift in alignX and alignY, so x and y
    * are the top-left corner.
    */
   private static void drawFrameClipped(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
      int left = x - alignX(20, width);
      int top = y - alignY(20, height);
      // Frames entirely off the 176 by 220 screen are skipped.
      if (left < 176 && top < 220 && left + width >= 0 && top + height >= 0) {
         int clipLeft = left;
         int clipTop = top;
         int clipRight = left + width;
         int clipBottom = top + height;
         if (clipLeft < clipX) {
            clipLeft = clipX;
         }
         if (clipTop < clipY) {
            clipTop = clipY;
         }
         if (clipRight > clipWidth + clipX) {
            clipRight = clipWidth + clipX;
         }
         if (clipBottom > clipHeight + clipY) {
            clipBottom = clipHeight + clipY;
         }
         // The clip is the sprite rectangle cut down to the stored clip rectangle. applyClip
         // restores the stored rectangle afterwards.
         screenGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
         drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
         applyClip();
      }
   }

   private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
      int width = getImageWidth(frame);
      int height = getImageHeight(frame);
      // these transforms swap width and height
      if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
         int swap = width;
         width = height;
         height = swap;
      }
      int left = x - alignX(anchor, width);
      int top = y - alignY(anchor, height);
      int image = findImage(frame, transform);
      screenGraphics.drawImage(frameImages[image], left, top, 0);
   }

   private static void setVolume(int vol) {
      if (player != null) {
         // Maps a level of 0 to 64 onto 0 to 100. For example, 48 gives 4800 >> 6 = 75, and 64
         // gives 100.
         vol = vol * 100 >> 6 << 8;

         if ((vol >>= 8) > 100) {
            vol = 100;
         } else if (vol < 0) {
            vol = 0;
         }
         volumeControl = (VolumeControl)(player.getControl("VolumeControl"));

         volumeControl.setLevel(vol);
      }
   }

   private static void loadSounds(int id) {
      // soundInitialized records that sound state has been set up. This block runs only once.
      if (!soundInitialized) {
         player = null;

         currentSound = -1;

         soundGroupLoaded = new boolean[3];
         soundData = new byte[5][];

         for (int i = 0; i < 3; i++) {
            soundGroupLoaded[i] = false;
         }
         soundInitialized = true;
      }

      // Each of the three groups is read only once. A group whose load failed stays unmarked, so a
      // later call tries again.
      if (soundGroupLoaded[id]) {
         return;
      }

      int firstSound = shortTable[(2524 + id)];
      int count = shortTable[(2521 + id)];

      int soundOffset = intTable[(firstSound + 7)];

      try {
         openResource("s", soundOffset);

         for (int j = firstSound; j < firstSound + count; j++) {
            // Lets the screen keep updating during a long load.
            waitFrame(3, j);
            byte format = byteTable[(2422 + j)];
            int size = intTable[(201 + j)];
            switch (format) {
               case 1:
               case 3:
               case 4:
               case 9:
               case 11:
                  int i = shortTable[(2527 + j)];
                  soundData[i] = new byte[size];
                  readFully(0, size, soundData[i]);
                  continue;
               default:
                  long toSkip = size;
                  // skip may skip fewer bytes than asked, so it loops until the entry is passed
                  // over.
                  for (; toSkip > 0L; toSkip -= dataStream.skip(toSkip)) {
                  }
                  continue;
            }
         }
         soundGroupLoaded[id] = true;
      } catch (Exception e) {
         return;
      }
   }

   private static void stopIfPlaying(int id) {
      if (!soundInitialized) {
         return;
      }

      if (soundGroupLoaded[id]) {
         int firstSound = shortTable[2524 + id];
         int count = shortTable[2521 + id];

         // Stops only when the sound now playing lies in this group's range of entries.
         if (firstSound <= currentSound && firstSound + count > currentSound) {
            stopSound();
         }
      }
   }

   private static void playSound(int id, String type, int reps) {
      stopSound();
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), type);

         player.prefetch();

         player.addPlayerListener(playerListener);
         setVolume(flagBytes[2]);

         // A reps of 1 keeps the default single play, and 0 means loop forever (-1).
         if (reps != 1) {
            if (reps == 0) {
               reps = -1;
            }
            player.setLoopCount(reps);
         }
         player.start();
      } catch (Exception e) {
         return;
      }
   }

   static void stopSound() {
      soundStartTime = soundPriority = soundDuration = 0;
      // Does nothing when no sound is current.
      if (currentSound != -1 && soundInitialized) {
         try {
            player.stop();
            player.close();
         } catch (Exception exception) {
         }
         player = null;
         currentSound = -1;
      }
   }

   private static int alignX(int anchor, int width) {
      // Bits follow the Graphics anchors: 1 centres horizontally and 8 right-aligns. Otherwise the
      // edge is left.
      if ((anchor & 0x1) != 0) {
         return width >> 1;
      }

      if ((anchor & 0x8) != 0) {
         return width;
      }

      return 0;
   }

   private static int alignY(int anchor, int height) {
      // Bit 2 centres vertically and bit 0x20 aligns to the bottom. Otherwise the edge is top.
      if ((anchor & 0x2) != 0) {
         return height >> 1;
      }

      if ((anchor & 0x20) != 0) {
         return height;
      }

      return 0;
   }

   private static void drawText(int ft, String text, int x, int y, int anchor) {
      if (text == null) {
         text = "";
      }
      // fonts from 3 up are bitmap fonts and are aligned here
      if ((ft & 0x7F) >= 3) {
         x -= alignX(anchor, measureText(ft, text));
         y -= alignY(anchor, getFontHeight(ft));
      }
      Graphics graphics = screenGraphics;
      int type = ft & 0x7F;
      // setFont is called only when the Graphics, the frame or the font type changes.
      if (GameScreen.lastFontGraphics != graphics || lastFontFrame != frameNumber || lastFontType != type) {
         GameScreen.lastFontGraphics = graphics;
         lastFontFrame = frameNumber;
         lastFontType = type;
         Font font = getFont(type);
         // bitmap fonts have no system font: MIDP would take null as the default font
         if (font != null) {
            graphics.setFont(font);
         }
      }
      int color = screenGraphics.getColor();
      screenGraphics.setColor(0);
      // black outline around the text
      if ((ft & 0x400) != 0) {
         if ((ft & 0x7F) >= 3) {
            drawText(ft & 0x7F, text, x - 1, y);
         } else {
            screenGraphics.drawString(text, x - 1, y, anchor);
         }
         if ((ft & 0x7F) >= 3) {
            drawText(ft & 0x7F, text, x, y - 1);
         } else {
            screenGraphics.drawString(text, x, y - 1, anchor);
         }
         if ((ft & 0x7F) >= 3) {
            drawText(ft & 0x7F, text, x + 1, y);
         } else {
            screenGraphics.drawString(text, x + 1, y, anchor);
         }
         if ((ft & 0x7F) >= 3) {
            drawText(ft & 0x7F, text, x, y + 1);
         } else {
            screenGraphics.drawString(text, x, y + 1, anchor);
         }
      }
      screenGraphics.setColor(color);
      if ((ft & 0x7F) >= 3) {
         drawText(ft & 0x7F, text, x, y);
         return;
      }
      screenGraphics.drawString(text, x, y, anchor);
   }

   private static int measureText(int ft, String string) {
      if ((ft & 0x7F) >= 3) {
         int fontType = ft & 0x7F;
         int width = 0;
         for (int pos = 0; pos < string.length(); pos++) {
            int glyphIndex = charIndexOf(fontType, string.charAt(pos));
            // The width of each glyph comes from a per-font table in byteTable, offset by the
            // glyph index.
            width += byteTable[0 + (shortTable[37 + fontType - 3] + glyphIndex)];
         }
         return width;
      }

      Font f = getFont(ft);
      return f.stringWidth(string);
   }

   private static Font getFont(int ft) {
      Font f = null;

      // Types other than 0, 1, 2 and 16 yield null.
      switch (ft & 0x7F) {
         case 0:
            f = fontBoldSmall;
            break;
         case 1:
            f = fontBoldMedium;
            break;
         case 16:
            f = fontSmall;
            break;
         case 2:
            f = fontBoldLarge;
      }

      return f;
   }

   private static int getFontHeight(int ft) {
      if ((ft & 0x7F) >= 3) {
         return byteTable[2418 + (ft & 0x7F) - 3];
      }

      // Unknown built-in types give -1.
      int height = -1;
      switch (ft & 0x7F) {
         case 0:
            height = fontBoldSmall.getHeight();
            break;
         case 1:
            height = fontBoldMedium.getHeight();
            break;
         case 16:
            height = fontSmall.getHeight();
            break;
         case 2:
            height = fontBoldLarge.getHeight();
      }
      return height;
   }

   private static void setClipRect(int x, int y, int width, int height) {
      clipX = x;
      clipY = y;
      clipWidth = width;
      clipHeight = height;
      applyClip();
   }

   private static void applyClip() {
      screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private static void drawHLine(int x1, int y, int x2) {
      // XOR swap so that x1 <= x2. The pixel at x2 is not filled, and equal ends draw nothing.
      if (x2 < x1) {
         x1 ^= x2;
         x2 ^= x1;
         x1 ^= x2;
      }
      screenGraphics.fillRect(x1, y, x2 - x1, 1);
   }

   private static void resetTiming() {
      frameNumber = 0;
      frameSampleCount = 0;
      frameTime = 0;
      pendingFrameTime = 0;
      keyPressed = false;
      gameClock = (int) System.currentTimeMillis() - startTime;
      for (int i = 0; i < 4; i++) {
         frameStamps[i] = 0;
      }
      blinkOn = true;
      blinkTime = 0;
   }

   private static void updateTiming() {
      frameNumber++;
      prevGameClock = gameClock;
      realClock = (int) System.currentTimeMillis() - startTime;
      int step = realClock - prevGameClock;
      for (int i = 0; i < 3; i++) {
         frameStamps[i] = frameStamps[i + 1];
      }
      frameStamps[3] = realClock;
      if (frameSampleCount < 4) {
         frameSampleCount++;
      }
      // average frame time over the last frames
      if (frameSampleCount > 1) {
         // Mean interval over up to three gaps between the last four samples. For example, with
         // samples 0, 30, 70 and 100 it is 100 / 3 = 33.
         averageFrameTime = (realClock - frameStamps[4 - frameSampleCount]) / (frameSampleCount - 1);
      } else {
         averageFrameTime = 0;
      }
      // advance by the average and pull a quarter of the way toward real time
      frameTime = gameClock;
      gameClock += averageFrameTime;
      // With gameClock 90, average 33 and real time 100: 123 + ((100 - 123) >> 2) = 123 - 6 = 117.
      gameClock += realClock - gameClock >> 2;
      frameTime = gameClock - frameTime;
      // A clock jump of more than a second counts as a 10 ms step, so game time does not leap.
      if (step < -1000 || step > 1000) {
         frameTime = 10;
      }
      if (frameTime < 0) {
         frameTime = 0;
      }
      if (frameReady) {
         pendingFrameTime += frameTime;
      }
      // The blink state flips every 300 ms of game time.
      if (gameClock - blinkTime > 300) {
         blinkOn = !blinkOn;
         blinkTime = gameClock;
      }
   }

   private static void saveOptions() {
      writeRecord("ropt", flagBytes);
   }

   private static void setOptionInt(int index, int value) {
      // Stored big-endian. For example, 0x01020304 is written as 1, 2, 3, 4. getOptionInt reads it
      // back in the same order.
      flagBytes[index] = (byte) (value >> 24);
      flagBytes[index + 1] = (byte) (value >> 16);
      flagBytes[index + 2] = (byte) (value >> 8);
      flagBytes[index + 3] = (byte) value;
   }

   private static int getOptionInt(int index) {
      return (flagBytes[index] & 0xff) << 24 | (flagBytes[index + 1] & 0xff) << 16 | (flagBytes[index + 2] & 0xff) << 8 | flagBytes[index + 3] & 0xff;
   }

   private static void waitFrame(int stage, int value) {
      long elapsed = System.currentTimeMillis() - lastTickMillis;
      // Throttles to one tick per 50 ms. A negative elapsed time (the clock went backwards) is let
      // through.
      if (elapsed >= 0L && elapsed < 50L) {
         return;
      }
      if (!dataLoaded) {
         return;
      }
      updateTiming();
      // Renders at most about 30 times a second of game time.
      if (gameClock - lastLoadPaintTime > 33) {
         lastLoadPaintTime = gameClock;
         refreshScreen();
      }
      drawn = true;
      lastTickMillis = System.currentTimeMillis();
   }

   public final void hideNotify() {
      hidePending = true;
      paused = true;
   }

   public final void showNotify() {
      showPending = true;
      if (infoScreen && !blink && !fullRedrawNeeded) {
         // keyPressed adds 50 back, so the queue receives shortTable[19] itself.
         instance.keyPressed(shortTable[19] - 50);
      }

      paused = false;
   }

   /**
    * Returns null when the store or record 1 is missing. The store is closed either way.
    */
   private static byte[] readRecord(String storeName) {
      RecordStore rs = null;
      byte[] data = null;
      try {
         rs = RecordStore.openRecordStore(storeName, false);
         data = rs.getRecord(1);
      } catch (Exception e) {
      }
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
      return data;
   }

   /**
    * Only record 1 is used: it is added on the first write and replaced after that. Returns false
    * on any failure.
    */
   private static boolean writeRecord(String storeName, byte[] data) {
      RecordStore rs = null;
      boolean done = true;

      try {
         rs = RecordStore.openRecordStore(storeName, true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();

         stream.write(data, 0, data.length);
         data = stream.toByteArray();

         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         done = false;
      }
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception ex) {
      }

      return done;
   }

   private static void deleteRecord(String storeName) {
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
      }
   }

   private static void closeDataStream() {
      if (dataStream != null) {
         try {
            dataStream.close();
         } catch (Exception exception) {
         }
         dataStream = null;
      }
   }

   private static void openResource(String resource, long offset) {
      try {
         waitFrame(4, (int) offset);

         closeDataStream();

         // On failure dataStream stays null, because the old stream was already closed.
         DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + resource));

         // skip may skip fewer bytes than asked, so it repeats until the offset is used up.
         for (; offset > 0L; offset -= dis.skip(offset)) {
         }
         dataStream = dis;
      } catch (Exception exception) {
      }
   }

   private static void readFully(int offset, int length, byte[] bytes) throws IOException {
      int c = 0;
      for (; length > 0; length -= c) {
         c = dataStream.read(bytes, offset, length);
         offset += c;
      }
   }

   private static byte[] readBlock(int resource, int offset, int length, byte[] temp) {
      byte[] bytes = new byte[length];
      try {
         openResource("b" + resource, offset);

         readFully(0, length, bytes);

         closeDataStream();
      } catch (Exception exception) {
      }
      return bytes;
   }

   private static int[] readIntArray(int resource, int offset, int size, int[] bytes) {
      // size is in bytes. The given array is reused when it holds size / 4 ints. For example, 16
      // bytes give 4 ints.
      if (bytes == null || bytes.length < size >> 2) {
         bytes = new int[size >> 2];
      }
      byte[] temp = readBlock(resource, offset, size, null);
      for (int i = 0; i < size; i += 4) {
         // Big-endian ints, as in getOptionInt.
         bytes[i >> 2] = (temp[i] & 0xFF) << 24;
         bytes[i >> 2] += (temp[i + 1] & 0xFF) << 16;
         bytes[i >> 2] += (temp[i + 2] & 0xFF) << 8;
         bytes[i >> 2] += temp[i + 3] & 0xFF;
      }
      return bytes;
   }

   private static short[] readShortArray(int resource, int offset, int size, short[] directory) {
      short[] shorts = new short[size >> 1];
      byte[] temp = readBlock(0, offset, size, null);
      for (int i = 0; i < size; i += 2) {
         // Big-endian shorts.
         shorts[i >> 1] = (short) ((temp[i] & 0xFF) << 8);
         shorts[i >> 1] += (short) (temp[i + 1] & 0xFF);
      }
      return shorts;
   }

   private static void vibrate(int duration) {
      // Vibrates only when the option byte 1 is set. Any running vibration is stopped first.
      if (flagBytes[1] != 0) {
         try {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
         } catch (Exception e) {
         }
      }
   }

   private static void loadStrings(int l) {
      // All 429 labels are read together, so one loaded entry means they are all loaded.
      if (texts[shortTable[863 + l]] != null) {
         return;
      }
      try {
         openResource("l", intTable[0]);

         for (int i = 0; i < 429; i++) {
            texts[i] = dataStream.readUTF();
         }

         closeDataStream();
      } catch (Exception exception) {
      }
   }

   private static String replacePlaceholder(String input, String replacement, int num) {
      String toReplace = "%" + num;
      // Only the first occurrence is replaced.
      int pos = input.indexOf(toReplace);
      if (pos == -1) {
         return input;
      }
      return input.substring(0, pos) + replacement + input.substring(pos + toReplace.length(), input.length());
   }

   private static String replaceAllPlaceholders(String input, String[] replacements) {
      for (int i = 0; i < replacements.length; i++) {
         // %1 takes replacements[0], %2 takes replacements[1], and so on.
         input = replacePlaceholder(input, replacements[i], i + 1);
      }
      return input;
   }

   private static void clearKeyQueue() {
      keyQueueLength = 0;
      for (int i = 0; i < 111; i++) {
         keyDown[i] = false;
      }
   }

   public final void keyPressed(int keyCode) {
      lastKeyTime = (int) System.currentTimeMillis();
      boolean outOfRange;
      synchronized (lock) {
         // Wakes any thread waiting on lock for a key.
         lock.notifyAll();
         // Codes from -50 to 60 are accepted. With the +50 shift they fit keyDown's 111 entries.
         outOfRange = keyCode + 50 >= 111 || keyCode < -50;
      }
      if (outOfRange) {
         return;
      }
      keyEventArrived = true;
      // The queue holds at most 19 entries. When it is full, it and all key states are cleared
      // before adding.
      if (keyQueueLength >= 19) {
         clearKeyQueue();
      }
      // key codes are stored shifted by 50 so negative codes fit
      keyCode += 50;
      // For example, key code -6 is stored as 44.
      keyQueueCodes[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = true;
      keyQueueLength++;
   }

   public final void keyReleased(int keyCode) {
      if (keyCode + 50 >= 111 || keyCode < -50) {
         return;
      }
      keyEventArrived = true;
      if (keyQueueLength >= 19) {
         clearKeyQueue();
      }
      keyCode += 50;
      keyQueueCodes[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = false;
      keyQueueLength++;
   }

    /**
     * Drains every queued key event in arrival order, then empties the queue. Presses set keyDown
     * and are dispatched. Releases clear keyDown and go to handleKey only outside text
     * entry.
     */
    private static void processKeys() {
        for (int n = 0; n < keyQueueLength; n++) {
            int key = keyQueueCodes[n];
            if (keyQueuePressed[n]) {
                keyDown[key] = true;
                if (textEntryOpen) {
                    if (!handleKey(key, true)) {
                        // Clearing lastTapDigit makes the next press of the same digit start a new
                        // character instead of cycling.
                        if (keyMatches(key, 46)) {
                            lastTapDigit = -1;
                        } else {
                            // Keys 98 to 107 are the digits 0 to 9. For example, key 103 gives
                            // digit 5, and any other key gives -1.
                            int offset = key - 98;
                            int digit = offset >= 0 && offset <= 9 ? offset : -1;
                            if (digit != -1) {
                                // multi-tap entry: the same digit pressed again within a second cycles its characters
                                if (lastTapDigit == digit && gameClock - lastTapTime < 1000) {
                                    // The cycle wraps after the last character mapped to this
                                    // digit, so multiTapOffsets needs an entry at digit + 1. For
                                    // example, offsets 3 and 7 give four characters, indexes 0 to
                                    // 3.
                                    if (++tapCharIndex == multiTapOffsets[digit + 1] - multiTapOffsets[digit]) {
                                        tapCharIndex = 0;
                                    }
                                    // A repeated tap replaces the last character with the next one
                                    // in the cycle instead of appending.
                                    if (enteredText.length() > 0) {
                                        enteredText = enteredText.substring(0, enteredText.length() - 1);
                                    }
                                    enteredText = new StringBuffer().append(enteredText).append((char) multiTapChars[multiTapOffsets[digit] + tapCharIndex]).toString();
                                } else if (lastTapDigit != digit || gameClock - lastTapTime >= 1000) {
                                    tapCharIndex = 0;
                                    if (enteredText.length() == maxTextLength) {
                                        enteredText = enteredText.substring(0, enteredText.length() - 1);
                                    }
                                    enteredText = new StringBuffer().append(enteredText).append((char) multiTapChars[multiTapOffsets[digit] + tapCharIndex]).toString();
                                }
                                lastTapTime = gameClock;
                                lastTapDigit = digit;
                            } else if (keyMatches(key, 196627)) {
                                graphicsReady = true;
                            } else if (keyMatches(key, 131107)) {
                                // Deleting also resets the multi-tap state, so the next digit
                                // appends rather than replacing.
                                if (enteredText.length() > 0) {
                                    enteredText = enteredText.substring(0, enteredText.length() - 1);
                                    tapCharIndex = 0;
                                    blinkOn = true;
                                }
                                lastTapTime = gameClock;
                                lastTapDigit = -1;
                            }
                        }
                    }
                } else {
                    if (scrollMomentumTime != 0) {
                        if (scrollMomentumTime == 0) {
                            continue;
                        }
                        boolean handled;
                        // Only when bit 1 of scrollMomentumTime is set do these keys answer the dialog.
                        // An answered key is consumed and not passed to any other handler.
                        if ((scrollMomentumTime & 1) == 1) {
                            if (keyMatches(key, 131087)) {
                                answerDialog(4);
                                handled = true;
                            } else if (keyMatches(key, 131089)) {
                                answerDialog(2);
                                handled = true;
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                        if (handled) {
                            continue;
                        }
                    }
                    if (!handleKey(key, true)) {
                        if (!inGame) {
                            if (!leaveMenuPending && !blink) {
                                if (infoScreen) {
                                    if (infoDismissable && keyMatches(key, 262171)) {
                                        infoScreen = false;
                                        leaveInfoScreen();
                                        initMenu();
                                    }
                                } else {
                                    switch (inputMode) {
                                        case 1:
                                            handleMenuKey(key, menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else if (!isBusy()) {
                            boolean fire = keyMatches(key, 131083);
                            int dx = keyMatches(key, 131076) ? -1 : keyMatches(key, 131078) ? 1 : 0;
                            int dy = keyMatches(key, 131072) ? -1 : keyMatches(key, 131074) ? 1 : 0;
                            // States 5 and 7 take the cursor branch below, where key 92 opens the
                            // menu. State 8 handles options, state 10 handles unit selection, and
                            // any other state drops the key.
                            if (peekState() != 5 && peekState() != 7) {
                                if (peekState() == 8) {
                                    if (tutorialMode && fire) {
                                        handleTutorialFire();
                                    }
                                    // Early in the phase the keys only move the cursor. Options
                                    // react only once hasReached(600) holds.
                                    if (stateTime < 450) {
                                        handleInput(fire, dx, dy);
                                        continue;
                                    }
                                    if (hasReached(600)) {
                                        boolean confirm = fire || keyMatches(key, 44);
                                        int step = dx;
                                        if (peekState() != 8 && !isStylePanelOpen()) {
                                            continue;
                                        }
                                        if (styleWishKind == 9) {
                                            // Option 9 runs in the opposite horizontal direction.
                                            step = -step;
                                        }
                                        if (step != 0) {
                                            styleTitleShown = false;
                                            styleRow = positiveMod(styleRow + step, styleChoiceCount);
                                            if (styleWishKind == 4) {
                                                wish4Style = styleRow;
                                            } else if (styleWishKind == 3) {
                                                wish3Style = styleRow;
                                            } else if (styleWishKind == 8) {
                                                wish8Style = styleRow;
                                            } else if (styleWishKind == 7) {
                                                wish7Style = styleRow;
                                            } else if (styleWishKind == 9) {
                                                wish9Style = styleRow;
                                            } else if (styleWishKind == 5) {
                                                wish5Style = styleRow;
                                            }
                                            // styleWishKind is kept in changedOption because the
                                            // effect size below depends on which option was
                                            // changed.
                                            int changedOption = styleWishKind;
                                            removeSpritesOfType(53);
                                            int slot = addSprite(3, 53, -1, 400);
                                            // Slots in spriteTable are 10 ints wide, and field 7
                                            // keeps the sign of the step.
                                            spriteTable[slot * 10 + 7] = step;
                                            removeSpritesOfType(55);
                                            int effectWidth = stylePanelWidth / 2;
                                            int effectHeight = stylePanelHeight / 2;
                                            int effectY = 110;
                                            // The effect box is scaled from the panel size. For
                                            // example, with stylePanelHeight 100, option 9 gives y 135
                                            // and height 40, option 7 gives y 105 and height 16,
                                            // and option 5 gives y 85 and height 20.
                                            if (changedOption == 9) {
                                                effectY = 110 + stylePanelHeight / 4;
                                                effectHeight = (stylePanelHeight << 2) / 10;
                                                effectWidth = (stylePanelWidth << 2) / 5;
                                            } else if (changedOption == 7) {
                                                effectY = 110 - stylePanelHeight / 20;
                                                effectHeight = stylePanelHeight / 6;
                                            } else if (changedOption == 5) {
                                                effectY = 110 - stylePanelHeight / 4;
                                                effectHeight = stylePanelHeight / 5;
                                                effectWidth = (stylePanelWidth << 2) / 5;
                                            }
                                            addSpriteBurst(55, 88, effectY, effectWidth, effectHeight, 200, 400, false);
                                            if (tutorialMode) {
                                                if (tutorialStep != 20 && tutorialStep != 21) {
                                                    setPhase(dialogCount() > 0 ? 19 : 17);
                                                }
                                                advanceTutorialStep();
                                            }
                                            applySettings();
                                            continue;
                                        }
                                        if (confirm && (!tutorialMode || isPhaseTwenty())) {
                                            confirmOption(true);
                                        }
                                    }
                                    continue;
                                }
                                if (peekState() != 10) {
                                    continue;
                                }
                                if (dx == 0 && dy == 0) {
                                    if (!keyMatches(key, 44)) {
                                        if (!keyMatches(key, 131083)) {
                                            continue;
                                        }
                                        // Fire acts only if no action is pending and the selected
                                        // unit is the current one or has no amount left.
                                        if (!ignoreNextFire && (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0)) {
                                            // The purchase question and the not-enough-money
                                            // notice open over the shop, which their keys return to.
                                            if (getOptionInt(isUpperTier() ? 156 : 6) >= getSelectedPrice() && !hasSpecialUnit()) {
                                                pushState(12);
                                            } else if (hasSpecialUnit() && getOptionInt(isUpperTier() ? 156 : 6) >= getSelectedPrice()) {
                                                flag55 = true;
                                                pushState(13);
                                            } else if (getSelectedPrice() > 0) {
                                                pushState(13);
                                            }
                                        }
                                    }
                                } else {
                                    moveCursor(packPair(dx, dy));
                                    flag54 = false;
                                }
                            } else {
                                if (keyMatches(key, 92)) {
                                    openInGameMenu();
                                    continue;
                                }
                                if (fire || dx != 0 || dy != 0) {
                                    playerActed = true;
                                }
                                // When an action is already consumed, a confirm or fire press
                                // skips cursor movement and falls through to clear ignoreNextFire.
                                // It therefore swallows exactly one press.
                                if (!fire && !keyMatches(key, 44) || !ignoreNextFire) {
                                    handleInput(fire || keyMatches(key, 44), dx, dy);
                                    if (tutorialMode && fire) {
                                        handleTutorialFire();
                                    }
                                    continue;
                                }
                            }
                            ignoreNextFire = false;
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!textEntryOpen) {
                    handleKey(key, false);
                }
            }
        }
        // Events are processed once, and new ones fill the queue from index 0 again.
        keyQueueLength = 0;
    }

    // Codes of 65536 and above name a group: the high half is its size, the low half its start in
    // shortTable.
    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            if (key < 111) {
                return keyDown[key];
            }
        } else {
            for (int n = 0; n < key >> 16; n++) {
                short code;
                if ((code = shortTable[(key & 0xffff) + n]) < 111 && keyDown[code]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A plain code must equal the key. A group code matches any of its members.
     */
    private static boolean keyMatches(int key, int code) {
        if (code < 65536) {
            if (key == code) {
                return true;
            }
            return false;
        }
        for (int n = 0; n < code >> 16; n++) {
            if (shortTable[(code & 0xffff) + n] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws into a 176 by 220 offscreen image, created lazily. The screen center (88, 110) is used
     * throughout. serviceRepaints blocks until paint has run.
     */
    private void requestRepaint() {
        if (buffer == null || screenGraphics == null) {
            screenGraphics = (buffer = Image.createImage(176, 220)).getGraphics();
            // the stored clip rectangle, which drawing restores after each clipped part, starts as the whole screen
            setClipRect(0, 0, 176, 220);
        }
        // canDraw stays false until paint has copied the buffer to the screen.
        canDraw = false;
        frameReady = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        lastFontType = -1;
        // System repaints that were not requested through requestRepaint leave the screen and
        // canDraw untouched.
        if (!frameReady) {
            return;
        }
        frameReady = false;
        DirectUtils.getDirectGraphics(screenGraphics);
        g2 = screenGraphics;
        if (loadingScreen) {
            if (finishing) {
                String message = texts[19];
                // One to three dots, cycling with each paint. For example, tick 0 gives one dot
                // and tick 2 gives three.
                for (int n = 0; n < 1 + loadingDotTick % 3; n++) {
                    message = new StringBuffer().append(message).append(".").toString();
                }
                loadingDotTick++;
                int textW;
                // The box is sized from the longest text plus a quarter of its width. For example,
                // a text width of 80 gives a box width of 100.
                int boxW = (textW = measureText(0, new StringBuffer().append(texts[19]).append("...").toString())) + (textW >> 2);
                int height = fontBoldSmall.getHeight();
                int boxTop = 110 - (height >> 1) - height;
                g2.setColor(0);
                // A black copy offset 1 left and 2 down is drawn first as a shadow under the
                // filled box.
                g2.fillRect(88 - (boxW >> 1) - 1, boxTop + 2, boxW, height << 1);
                g2.setColor(1223646);
                g2.fillRect(88 - (boxW >> 1), boxTop, boxW, height << 1);
                g2.setColor(16777215);
                g2.drawRect(88 - (boxW >> 1), boxTop, boxW, height << 1);
                // The x position uses the three-dot width, so the text does not shift as the dot
                // count changes. Anchor 36 is BOTTOM|LEFT.
                drawText(0, message, 88 - (measureText(0, new StringBuffer().append(texts[19]).append("...").toString()) >> 1), 110, 36);
                // The dotted box is drawn once per request. Later loading paints show progress
                // instead.
                finishing = false;
            } else {
                drawProgressBar();
            }
        } else if (textEntryOpen) {
            // Outside a game the menu screen lies under the text; in a game the background is
            // redrawn only after refreshScreen has drawn over it.
            if (!gameInProgress) {
                paintScreen(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0);
            } else if (fullRedrawNeeded) {
                drawScene();
                drawPanel();
                drawOverlay();
            }
            String text = enteredText;
            // The width includes the cursor, so text and cursor are centered together. The cursor
            // is anchored BOTTOM|RIGHT at the right end.
            int textW = measureText(3, text) + measureText(3, "_");
            int textY = 110 + textRunShorts / 2 - dialogLayoutParams[1];
            g2.setColor(16739830);
            drawText(3, text, 88 - textW / 2, textY, 36);
            if (blinkOn) {
                g2.setColor(16777215);
                drawText(3, "_", 88 + textW / 2, textY, 40);
            }
            int label = entryLeftLabel;
            if (!finishing) {
                elapsed = 0;
                g2.setColor(16777215);
                if (label != -1) {
                    // Soft-key labels sit in the bottom corners, one font height above the last
                    // row.
                    drawText(3, texts[label], 2, 219 - getFontHeight(3), 20);
                }
                drawText(3, texts[34], 174, 219 - getFontHeight(3), 24);
            }
        } else if (!inGame) {
            clearRect(0, 0, 176, 220);
            if (blink) {
                paintScreen(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0);
            } else if (infoScreen) {
                drawInfoScreen();
            } else {
                menuPainted = true;
                paintScreen(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0);
            }
        } else {
            clearRect(0, 0, 176, 220);
            switch (peekState()) {
                case 1:
                    drawPanel();
                    break;
                case 2:
                    drawPanel();
                    hasReached(500);
                    break;
                case 3:
                    drawTitle();
                    break;
                case 4:
                    drawProgressBar();
                    break;
                case 5:
                    drawScene();
                    break;
                case 6:
                    drawScene();
                    break;
                case 7:
                    drawScene();
                    if (!tutorialMode) {
                        drawPanel();
                    }
                    break;
                case 8:
                    drawScene();
                    break;
                case 9:
                    drawScene();
                    break;
                case 10:
                    drawScene();
                    break;
                case 11:
                    drawScene();
                    break;
                case 12:
                    drawScene();
                    drawPanel();
                    hasReached(500);
                    break;
                case 13:
                    drawScene();
                    drawPanel();
                    hasReached(500);
                    break;
                case 14:
                    drawScene();
                    drawPanel();
                    hasReached(500);
                    break;
                case 15:
                    drawScene();
                    drawPanel();
                    hasReached(500);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    drawScene();
                    drawPanel();
                    // State 18 draws its overlay here. For that reason it is excluded from the
                    // common overlay below, which state 4 also skips.
                    if (peekState() == 18) {
                        drawOverlay();
                    }
                    break;
                default:
                    break;
            }
            if (peekState() != 18 && peekState() != 4) {
                drawOverlay();
            }
            // Only the in-game branch clears fullRedrawNeeded.
            fullRedrawNeeded = false;
        }
        graphics.drawImage(buffer, 0, 0, 20);
        // Setting canDraw releases the wait loop in refreshScreen.
        canDraw = true;
    }

    /**
     * Returns at once while a paint is still pending. Otherwise it draws the loading screen and
     * yields until paint has finished. Relies on instance, which only the host constructor sets.
     */
    private static void refreshScreen() {
        if (!canDraw) {
            return;
        }
        drawn = false;
        loadingScreen = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!canDraw);
        loadingScreen = false;
        // The next text-input paint must redraw the map, panel and overlay under the loading box.
        fullRedrawNeeded = true;
    }

    public GameScreen() {
        super(false);
    }

    /**
     * Stores the host and this screen in static fields for the static helpers. The thread is
     * created here but not started.
     */
    public GameScreen(GameMidlet host) {
        super(false);
        midlet = host;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }

    /**
     * Returns true whenever platformRequest does not throw, even when it returns false. The app
     * exits only when the platform reports that it must exit for the request to proceed.
     */
    private static boolean openUrl(String url) {
        try {
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        hidePending = false;
        showPending = false;
        dataLoaded = false;
        hoveredNode = -1;
        canDraw = true;
        textScrollMode = 0;
        startTimer(0, 0);
        textScrollPos = 0;
        scrollMomentumTime = 0;
        scrollSpeed = 0;
        messageText = null;
        try {
            // The reads must follow the resource's layout: 2519 bytes, then 3691 shorts, then 478
            // ints. An exception anywhere skips the rest without being reported.
            openResource("i", 0L);
            byteTable = new byte[2519];
            readFully(0, 2519, byteTable);
            shortTable = new short[3691];
            for (int i = 0; i < 3691; i++) {
                shortTable[i] = dataStream.readShort();
            }
            intTable = new int[478];
            for (int intIndex = 0; intIndex < 478; intIndex++) {
                intTable[intIndex] = dataStream.readInt();
            }
            closeDataStream();
        } catch (Exception exc) {
        }
        gameInProgress = false;
        inGame = false;
        loadingScreen = false;
        drawn = false;
        fullRedrawNeeded = true;
        if (!dataLoaded) {
            startTime = (int) System.currentTimeMillis();
            gameClock = 0;
            realClock = 0;
            prevGameClock = 0;
            resetTiming();
            flagBytes = readRecord("ropt");
            // A stored options record is used only if it is exactly 183 bytes. Anything else is
            // replaced by defaults.
            if (flagBytes == null || flagBytes.length != 183) {
                if (flagBytes != null) {
                    flagBytes = null;
                }
                flagBytes = new byte[183];
                for (int optionIndex = 0; optionIndex < 183; optionIndex++) {
                    flagBytes[optionIndex] = 0;
                }
                flagBytes[0] = 1;
                flagBytes[1] = 1;
                flagBytes[2] = 0;
                flagBytes[182] = 1;
                saveOptions();
            }
            // These run on every start, so flag byte 0 never stays set. Byte 2 is handed over
            // through savedVolume only once.
            flagBytes[0] = 0;
            savedVolume = flagBytes[2];
            flagBytes[2] = 0;
            eventsEnabled = true;
            nodes = new UiNode[50];
            for (int nodeIndex = 0; nodeIndex < 50; nodeIndex++) {
                nodes[nodeIndex] = new UiNode();
            }

            nodeSlots = new int[50];
            for (int itemIndex = 0; itemIndex < 50; itemIndex++) {
                nodeSlots[itemIndex] = -1;
            }

            freeSlots = new int[50];
            bonus = 0;
            eventParams = new int[4];
            effects = new Trigger[25];
            for (int triggerIndex = 0; triggerIndex < 25; triggerIndex++) {
                effects[triggerIndex] = new Trigger();
            }

            keyTriggerCount = 0;
            nextNodeId = 1;
            resetScene();
            infoScreen = true;
            pendingStartMenu = -1;
            infoDismissable = false;
            menusReady = false;
            menuTitleText = -1;
            pendingGameMenu = -1;
            visibleRowCount = -1;
            blink = false;
            flag46 = false;
            isMenuAnimating = false;
            inputBlocked = false;
            tutorialPending = false;
            loadedBackground = -1;
            dragItem = -1;
            endResultText = "";
            previousBestText = "";
            newAchievementsText = "";
            // Fill a 512-entry fixed-point sine table (16384 = 1.0) by recurrence, then mirror it.
            short[] sine = new short[512];
            // Each new value is 2*cos(step)*previous - the one before, kept at 2^30 scale.
            // 2147321946 / 2^30 is about 1.99985, which is 2*cos(2*pi/512), so one index step is
            // 1/512 of a turn. The two seeds at indices 128 and 129 are why the loop starts at 2.
            long prevSample = 1073741824L;
            long sample = 1073660973L;
            sine[128] = 16384;
            sine[129] = 16382;
            for (int recurStep = 2; recurStep < 128; recurStep++) {
                long nextSample = (sample * 2147321946L >> 30) - prevSample;
                // Shifting right by 16 takes the 2^30 scale down to 16384 = 1.0. The & 511 keeps
                // every index inside the 512-entry table.
                sine[((recurStep + 128) & 511)] = (short) (nextSample >> 16);
                prevSample = sample;
                sample = nextSample;
            }

            // This uses sin(270deg - x) = -cos(x) to fill 257..384 from 128..255, and it writes
            // sine[384] = -16384. Index 256 is never written and keeps its default 0, which is
            // sin(180deg).
            for (int mirrorStep = 127; mirrorStep >= 0; mirrorStep--) {
                sine[((384 - mirrorStep) & 511)] = (short) (-sine[((mirrorStep + 128) & 511)]);
            }

            // This fills 385..511 and, by wrapping, 0..127 as the negation of the value half a
            // turn away. It only reads 129..383, which are already filled, so the loop order does
            // not matter.
            for (int negateStep = 255; negateStep > 0; negateStep--) {
                sine[((negateStep + 384) & 511)] = (short) (-sine[((negateStep + 128) & 511)]);
            }

            sinTable = sine;
            noticeTextId = gameClock;
            saveData = null;
            gameLoaded = false;
            menuRowsHeight = 0;
            flag54 = false;
            menuRowsHeight = -1;
            flag55 = false;
            spriteTable = new int[4000];
            clearSprites();
            resetTeamState();
            flag54 = false;
            dialogQueue = new DialogEntry[6];
            for (int entryIndex = 0; entryIndex < 6; entryIndex++) {
                dialogQueue[entryIndex] = new DialogEntry();
            }

            resetDialogs();
            dialogRingSize = 6;
            parkedDialogHistory = 0;
            dialogRelayoutPending = false;
            parkedDialogCount = 0;
            statusText3 = "";
            mainMenuTime = 0;
            playerName = "";
            dialogLayoutParams = new int[8];
            previousLevelScore = -1;
            overlaySprites = new int[220];
            zonePositions = null;
            zoneNodes = null;
            selectedZone = 0;
            focusedZone = 0;
            zoneZooms = null;
            selectionBox = -1; // no map selection box yet: fire in play (on node 0) is not a level pick
            levelAdvanced = false;
            focusProgress = 0;
            levelButtons = null;
            levelIcons = null;
            menuWidths = null;
            clouds = null;
            menuRowsHeight = 0;
            launchTimer = 1001;
            launchPending = false;
            isMenuScrolling = true;
            bonusActive = false;
            cursorUnits = new int[2];
            resetMenuState();
            rawZonePositions = null;
            popupTextWidth = 0;
            heartGiftsLeft = 0;
            heartGiftRefillTimer = 0;
            fireBlocked = false;
            graphicsReady = true;
            helpPageNodes = new int[6];
            multiTapChars = readBlock(0, 0, 51, null);
            multiTapOffsets = readBlock(0, 51, 11, null);
            loadStrings(0);
            dataLoaded = true;
            loadImageGroup(0);
            startupDone = true;
        }
        // These flags are reset on every entry to run(), whether or not the one-time setup above
        // ran.
        gameInProgress = false;
        inGame = false;
        loadingScreen = false;
        drawn = false;
        fullRedrawNeeded = true;
        textEntryOpen = false;
        finishing = false;
        paused = false;
        initMenu();
        clearKeyQueue();
        // The loop runs until shutdown() clears gameThread. gameThread is checked again after
        // every step that can block or take a long time.
        while (gameThread != null) {
            if (hidePending) {
                hidePending = false;
                if (inGame) {
                    openInGameMenu();
                }
            }
            menuPainted = false;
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
            if (showPending) {
                showPending = false;
                clearKeyQueue();
                fullRedrawNeeded = true;
                drawn = true;
            }
            updateTiming();
            processKeys();
            if (gameThread == null) {
                return;
            }
            // Both keys act only while textScrollMode is odd. Each frame moves the timer by
            // frameTime*48, for example 960 when frameTime is 20.
            if (textScrollMode != 0 && (textScrollMode & 1) != 0) {
                if (isKeyDown(131087) && !isTimerRunning() && textScrollPos > 0) {
                    addDistance(-frameTime * 48);
                }
                // The timer moves forward only while it is below the last lineTops entry times
                // 1024. For example, an entry of 5 caps it at 5120.
                if (isKeyDown(131089) && !isTimerRunning() && scrollLineCount > 0 && textScrollPos < (lineTops[scrollLineCount - 1] << 10)) {
                    addDistance(frameTime * 48);
                }
            }
            // After game over, animation is frozen but the screen is still redrawn.
            if (textEntryOpen) {
                fullRedrawNeeded = false;
                drawn = true;
            } else {
                int frameStepTime = frameTime;
                // Game time is advanced in fixed steps of 16 and the remainder is carried over. A
                // frame delta of 40 gives two steps and leaves 8 for the next frame.
                animPhase += frameTime;
                while (animPhase >= 16) {
                    // In inputMode 1 the focus falls back to widget 0 whenever it is not valid,
                    // checked before each fixed step.
                    if (inputMode == 1 && !isValidNode(focusWidget)) {
                        focusWidget = 0;
                    }
                    updatePhysics(nodes[0]);
                    updateMovingFlags(nodes[0]);
                    animPhase -= 16;
                }
                // The refresh runs once per frame, after all fixed steps, even when no step ran.
                refreshNode(nodes[0]);
                frameSkip = frameStepTime;
            }
            if (inGame) {
                // A false return from updateState() ends the level. Everything below runs before the menu
                // is shown again.
                if (!updateState()) {
                    // busy stays true for the whole teardown and is cleared only at its end. A
                    // shutdown seen here leaves it set.
                    busy = true;
                    if (gameThread == null) {
                        return;
                    }
                    rawZonePositions = null;
                    saveGame();
                    saveAllowed = false;
                    panelFrameOffsets = null;
                    iconFrameOffsets = null;
                    portraitFrames = null;
                    symbolMetrics = null;
                    stateStack = null;
                    viewMaxSize = null;
                    mapViewRect = null;
                    cameraTargetRect = null;
                    cameraPosFixed = null;
                    unusedPair = null;
                    cameraOffset = null;
                    cursorPosFixed = null;
                    cursorTarget = null;
                    labelRect = null;
                    otherLabelRect = null;
                    labelSlots = null;
                    worldMapSizes = null;
                    unitRecords = null;
                    servedVisitors = null;
                    visitorStats = null;
                    unitLooks = null;
                    colorMasks = null;
                    colorMaskOffsets = null;
                    tipPercents = null;
                    wishLists = null;
                    wishListRanges = null;
                    unitKeyframes = null;
                    colorPalette = null;
                    wishStationKinds = null;
                    mapObjects = null;
                    counterQueue = null;
                    spriteY = null;
                    zonePositions = null;
                    zoneZooms = null;
                    zoneNodes = null;
                    levelIcons = null;
                    menuWidths = null;
                    clouds = null;
                    levelButtons = null;
                    savedZoneScroll = null;
                    styleMasks = null;
                    styleMaskOffsets = null;
                    wish9Masks = null;
                    wish9MaskOffsets = null;
                    styleMarks = null;
                    cursorX = null;
                    styleLabelIds = null;
                    boardViewBounds = null;
                    openedCells = null;
                    blockedBits = null;
                    searchNodes = null;
                    clearCaches();
                    releaseImages();
                    clearRawCards();
                    itemPriceTable = null;
                    tileGrid = null;
                    tileHeights = null;
                    releaseShop();
                    clearLevelItemList();
                    backgroundStale = false;
                    endlessMode = false; // the endless mode ends with its game
                    stopSound();
                    clearBackgroundCache();
                    clearTileCache();
                    shortTable[2854] = 0;
                    shortTable[2762] = 0;
                    shortTable[2846] = 0;
                    shortTable[2874] = 0;
                    shortTable[2870] = 0;
                    clearSprites();
                    resetTiming();
                    gameInProgress = false;
                    inGame = false;
                    fullRedrawNeeded = true;
                    drawn = false;
                    // The game's widgets (a map left by its back key has no menu screen over them)
                    // go before the main menu is built, as initInput clears them for a game.
                    resetScene();
                    initMenu();
                    clearKeyQueue();
                    busy = false;
                }
            } else if (!updateTitleOrMenu()) {
                busy = true;
                if (gameThread == null) {
                    return;
                }
                drawn = false;
                fullRedrawNeeded = true;
                inGame = true;
                if (!gameInProgress) {
                    resetLevel();
                    resetTiming();
                    gameInProgress = true;
                    initGame();
                } else if (savedText != null) {
                    loadText(savedTextSlot, savedTextFont, savedText, savedTextWidth, savedTextHeight, false, savedTextCentered);
                    boxX = savedBoxX;
                    boxY = savedBoxY;
                    textBoxWidth = savedBoxWidth;
                    boxHeight = savedBoxHeight;
                    textOriginX = savedTextOriginX;
                    textOriginY = savedTextOriginY;
                    textScrollMode = savedTextScrollMode;
                }
                clearKeyQueue();
                busy = false;
            }
            if (gameThread == null) {
                return;
            }
            advanceScroll();
            if (drawn) {
                instance.requestRepaint();
                // keyEventArrived is cleared before each yield. The loop therefore repeats while another
                // thread sets keyEventArrived again during the yield, or while canDraw is false.
                while (true) {
                    keyEventArrived = false;
                    try {
                        Thread.yield();
                    } catch (Exception exc3) {
                    }
                    if (canDraw && !keyEventArrived) {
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
            // outside a game, menuPainted was set during this pass (it is cleared at the top of every
            // pass), and more than 10000 ms have passed since lastKeyTime. The wait ends on a notify
            // on lock or after 10 s.
            if (!inGame & menuPainted & lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                synchronized (lock) {
                    try {
                        lock.wait(10000L);
                    } catch (Exception exc5) {
                        // lastKeyTime is updated only when the wait throws, not when it times out.
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    public static void shutdown() {
        // gameThread is cleared first so that the loop leaves at its next check.
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    /**
     * Opens the in-game menu (menu 2) over the running game, whose clock and music are held
     * (pauseGame) until an item resumes it (resumeGame).
     */
    private static void openInGameMenu() {
        pauseGame();
        stopSound();
        inGame = false;
        fullRedrawNeeded = true;
        initMenu();
    }

    private static void initMenu() {
        // While the title is up (infoScreen), the menu opens only dialog 9, the sound prompt, and
        // skips everything below.
        if (infoScreen) {
            loadImageGroup(1);
            loadStrings(1);
            flagBytes[0] = 0;
            proceedOrAsk(9);
            return;
        }
        leaveMenuPending = false;
        menuDepth = -1;
        // On return from a running game, a pending pendingGameMenu is applied once and then cleared.
        // Otherwise 2 is applied.
        if (gameInProgress) {
            if (pendingGameMenu != -1) {
                pushMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadImageGroup(2);
        loadStrings(2);
        loadSounds(0);
        // Everything up to the end of this block runs only once, because menusReady is set at
        // its end.
        if (!menusReady) {
            try {
                String appProperty = midlet.getAppProperty("X-Mrg-GMG-URL");
                // A missing or empty property, or a failure while reading it, all set entry 2798
                // to 2.
                if (appProperty == null || appProperty.equals("")) {
                    shortTable[2798] = 2;
                }
            } catch (Exception exc) {
                shortTable[2798] = 2;
            }
            int childIndex = indexOfChild(0, 3);
            short listBase = shortTable[2714];
            short itemAfter = shortTable[2624 + (listBase + 4 + childIndex)];
            int insertAt = indexOfChild(0, itemAfter);
            int value = 16;
            short base = shortTable[0 + 2714];
            // Shift the entries above the insert position up by one to make room for the value.
            for (int slot = shortTable[2624 + (base + 2)] - 1; slot > insertAt; slot--) {
                shortTable[2624 + (base + slot + 3)] = shortTable[2624 + (base + slot + 2)];
            }
            shortTable[2624 + (base + insertAt + 3)] = (short) value;
            if (!menusReady) {
                levelScores = new int[225];
                bestScores = new int[225];
                for (int statIndex = 0; statIndex < levelScores.length; statIndex++) {
                    levelScores[statIndex] = 0;
                    bestScores[statIndex] = 0;
                }
                levelThresholds = readIntArray(0, 330, 2400, null);
                readShortArray(0, 48790, 24, null);
                if (saveData == null) {
                    saveData = readRecord("sal");
                }
                loadLevelRecords();
                playerName = texts[35];
                achievementIds = readIntArray(0, 44486, 96, null);
                achievedFlags = new boolean[21];
                newAchievements = new boolean[21];
                resetTiming();
                menuSpritesStale = false;
                loadedBackground = -1;
                ignoreNextFire = false;
                flag46 = true;
                menusReady = true;
            }
        }
        pushMenu(0);
        // A pending menu (pendingStartMenu) is pushed once and then cleared.
        if (pendingStartMenu != -1) {
            pushMenu(pendingStartMenu);
            pendingStartMenu = -1;
        }
    }

    private static void resetLevel() {
        clearStage(0);
        confirmText = null;
    }

    /**
     * Returns true to stay on the title or menu, and false to leave it. The title itself is set up
     * only on its first pass.
     */
    private static boolean updateTitleOrMenu() {
        if (blink) {
            updateDialog(frameTime);
        }
        if (infoScreen) {
            if (!infoDismissable && !blink) {
                introPage = 0;
                introTime = 0;
                introX = 176 + (introImageWidth(1) / 2);
                introPaused = false;
                addBackgroundFloaters(true, false);
                menuSpritesStale = false;
                infoDismissable = true;
            }
            drawn = true;
            return true;
        }
        // A pending request to leave the menu (leaveMenuPending) leaves it at once.
        if (leaveMenuPending) {
            handleScreenEvent(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 1);
            return false;
        }
        // The same guarded lookup is used wherever the active slot is read. It gives 0 when there
        // is no selection or no active slot.
        int menuId = menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0;
        if (menuId == 16 || menuId == 11) {
            updateDialog(frameTime);
            if (menuId == 11) {
                int shownNode = -1;
                // This picks the first of the six item frames whose width sum falls in -88..87, a
                // window 176 wide around zero.
                for (int page = 0; page < 6; page++) {
                    int pageNode = helpPageNodes[page];
                    int pageX = sumX(pageNode, 0);
                    if (pageX >= -88 && pageX < 88) {
                        shownNode = helpPageNodes[page];
                        break;
                    }
                }
                // This acts only when a different frame enters the window, and it keeps the
                // previous frame in previousHelpPage.
                if (shownNode > -1 && shownNode != currentHelpPage) {
                    previousHelpPage = currentHelpPage;
                    currentHelpPage = shownNode;
                    finishDialog();
                    helpPageIndex = getNodeParam(shownNode, 0) - 73729;
                    // Index 1 maps to action argument 69. Every other index maps to 58 + 2*index,
                    // for example 62 for index 2.
                    if (helpPageIndex == 1) {
                        enqueueDialog(12, 69, -1, -1);
                    } else {
                        enqueueDialog(12, 58 + (helpPageIndex * 2), -1, -1);
                    }
                }
            }
        }
        // mainMenuTime counts time only while menu 0 (or no menu) is current.
        if (menuId == 0) {
            mainMenuTime += frameTime;
        }
        drawn = true;
        return true;
    }

    /**
     * kind chooses the branch: 0 builds the screen for menuId, 1 tears the screen down, 2 resets and
     * queues action 0, and 3 and 4 reset the scene. confirmItemId 9 skips the layout rebuild.
     */
    private static void handleScreenEvent(int menuId, int kind, int extra) {
        if (kind == 0) {
            if (menuId == 2 && ignoreNextFire) {
                int queuedBit = dialogHead == dialogTail ? 0 : 1;
                parkedDialogCount = 0;
                if (queuedBit != 0) {
                    // Queued actions are copied into slots downward from dialogRingSize, and parkedDialogCount
                    // counts them. Starting at 6 with three queued actions fills slots 5, 4 and 3.
                    while (dialogCount() > 0) {
                        dialogRingSize--;
                        copyDialog(dialogHead, dialogRingSize);
                        dialogHead++;
                        parkedDialogCount++;
                    }
                }
                // parkedDialogHistory keeps a history of drains, one bit per drain, newest in bit 0. Bit 1
                // means the queue was not empty. For example, 0b101 followed by a non-empty drain
                // becomes 0b1011.
                parkedDialogHistory = (queuedBit | (parkedDialogHistory << 1));
                dialogHead = 0;
                dialogTail = 0;
                ignoreNextFire = false;
                fillMinusOne(overlaySprites, -1);
            }
            buildScreen(menuId);
            return;
        } else if (kind == 1) {
            resetScene();
            setTextScrollMode(0, true);
            return;
        } else if (kind == 2) {
            if (flag46) {
                clearKeyQueue();
            }
            resetDialogs();
            if (confirmItemId == 9) {
                resetScene();
            } else {
                resetScene();
                buildScreen(menuId);
            }
            enqueueDialog(0, 32769, 1, 2);
            return;
        } else if (kind == 3) {
            // When confirmItemId is not 9, the scene is rebuilt only while no game is paused in the
            // background.
            if (confirmItemId != 9) {
                if (!gameInProgress) {
                    resetScene();
                    buildScreen(menuId);
                }
                return;
            }
            resetScene();
        } else if (kind == 4) {
            resetScene();
            buildScreen(menuId);
        }
    }

    private static boolean proceedOrAsk(int itemId) {
        boolean opened = false;
        // Each dialog has four shorts starting at 2732. Word 1 must equal 1 for the dialog to
        // open, and word 3 is the label index used for the fallback name. For dialog 9 those are
        // entries 2769 and 2771.
        short target = shortTable[2732 + ((itemId << 2) + 1)];
        if (!blink && target == 1) {
            // blink works as a latch: once set here, no other dialog can open until blink is
            // cleared.
            blink = true;
            confirmItemId = itemId;
            scrollModeBeforeDialog = textScrollMode;
            confirmText = getScreenHint(itemId);
            if (confirmText == null) {
                confirmText = replacePlaceholder(texts[4], texts[shortTable[2732 + ((itemId << 2) + 3)]], 1);
            }
            handleScreenEvent(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0, 2, itemId);
            opened = true;
        }
        // The result is inverted: true means no dialog was opened. A dialog opens only when its
        // entry is enabled and blink is clear.
        return !opened;
    }

    /**
     * Action and target come from the item record. Action 1 opens submenu target, 4 toggles
     * flagBytes[target], 5 adjusts volume, and 2 and 3 run item-specific steps only if
     * proceedOrAsk agrees.
     */
    private static void runMenuAction(int itemId, int param) {
        short action = shortTable[2732 + (itemId << 2)];
        short target = shortTable[2732 + ((itemId << 2) + 1)];
        if (itemId == 16) {
            openMoreGames();
        }

        if (action == 1) {
            pushMenu(target);
        }

        if (action == 4) {
            // The toggle assumes the byte holds 0 or 1.
            flagBytes[target] = (byte) (1 - flagBytes[target]);
            applySettings();
            if (target == 0) {
                stopSound();
            }
            if (target == 1 && flagBytes[1] != 0) {
                vibrate(200);
            }
            onOptionSelected(target);
        }

        if (action == 5) {
            // mode is fixed at 100, so only the first branch runs and volume flips between 0 and
            // 64. The ±8 branches would wrap within 0..64.
            int mode = 100;

            if (target == 0) {
                byte oldVolume = flagBytes[2];
                if (mode == 100) {
                    if (flagBytes[2] > 0) {
                        flagBytes[2] = 0;
                    } else {
                        flagBytes[2] = 64;
                    }
                } else if (mode > 0) {
                    flagBytes[2] += 8;
                    if (flagBytes[2] > 64) {
                        flagBytes[2] = 0;
                    }
                } else {
                    flagBytes[2] -= 8;
                    if (flagBytes[2] < 0) {
                        flagBytes[2] = 64;
                    }
                }

                // flagBytes[0] mirrors whether volume is nonzero, and onOptionSelected(2) runs only
                // when the volume crosses zero.
                if (flagBytes[2] == 0) {
                    flagBytes[0] = 0;
                } else {
                    flagBytes[0] = 1;
                }

                if (flagBytes[2] == 0 && oldVolume != 0 || flagBytes[2] != 0 && oldVolume == 0) {
                    onOptionSelected(2);
                }

                setVolume(flagBytes[2]);
            }

            if (target == 0 && flagBytes[target] == 0) {
                stopSound();
            }
            applySettings();
            onOptionSelected(target);
        }

        if (action == 2 && proceedOrAsk(itemId)) {
            if (itemId == 11) {
                leaveMenuPending = true;
            }

            if (itemId == 5) {
                destroyMidlet();
            }

            if (itemId == 13) {
                popMenu();
            }

            if (itemId == 14) {
                if (confirmItemId != -1) {
                    // Re-runs the item stored in confirmItemId, where -1 means none.
                    runMenuAction(confirmItemId, 1);
                    blink = false;
                    setTextScrollMode(scrollModeBeforeDialog, false);
                } else {
                    blink = false;
                }

                handleScreenEvent(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, confirmItemId);
            }

            if (itemId == 15) {
                blink = false;
                if (confirmItemId != -1) {
                    setTextScrollMode(scrollModeBeforeDialog, false);
                }

                handleScreenEvent(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0, 3, confirmItemId != 9 ? -1 : confirmItemId);
            }

            if (itemId == 7) {
                resetScores();
            }

            if (itemId == 9) {
                // Restores the volume kept in savedVolume, falling back to 64 when it is zero, and
                // turns sound on.
                flagBytes[2] = savedVolume;
                if (flagBytes[2] == 0) {
                    flagBytes[2] = 64;
                }
                flagBytes[0] = 1;
                setVolume(flagBytes[2]);
            }
        }

        if (action == 3 && proceedOrAsk(itemId)) {
            if (itemId == 1 || itemId == 31) {
                resumeSavedGame = itemId == 31 && hasSavedGame();
                menuSpritesStale = true;
                if (resumeSavedGame) {
                    // zoneTier reads flagBytes[5] before it is overwritten from saveData, so
                    // these lines cannot swap.
                    if (flagBytes[5] > 50) {
                        zoneTier = 1;
                    }
                    flagBytes[5] = saveData[1];
                    endlessMode = saveData[2] > 0;
                }
                leaveMenuPending = true;
                resetDialogs();
                dialogHead = 0;
                ignoreNextFire = true;
            } else if (itemId == 33) {
                menuSpritesStale = true;
                endlessMode = true;
                leaveMenuPending = true;
            } else if (itemId == 28) {
                flagBytes[5] = 1;
                resumeSavedGame = false;
                menuSpritesStale = true;
                backgroundStale = true;
                tutorialPending = true;
                leaveMenuPending = true;
            } else if (itemId == 35) {
                restartLevel();
                resumeGame();
                leaveMenuPending = true;
                resetDialogs();
                dialogHead = 0;
            } else if (itemId == 27) {
                resumeGame();
                cancelWorkerOrders();
                leaveMenuPending = true;
            } else if (itemId == 36) {
                leaveMenuPending = true;
                deleteSavedGame();
                saveAllowed = false;
                resetAll();
                resetDialogs();
                dialogHead = 0;
                shortTable[2874] = 2;
            } else if (itemId == 12) {
                leaveMenuPending = true;
                quitGameRequested = true;
                deleteSavedGame();
                saveAllowed = false;
                // The level's images make way for the menus' (the main menu draws group 1's banner),
                // and the level-1 flag that loadLevelAssets set ends with the level, as after its
                // end screens, so the next game's state 0 builds the map.
                isMenuAnimating = false;
                unloadLevelAssets();
            } else if (itemId == 11) {
                resumeGame();
                leaveMenuPending = true;
            } else if (itemId == 30) {
                resetScores();
                // Clears flag bytes 4 through 181 and keeps 0 to 3.
                int flagIndex;
                for (flagIndex = 4; flagIndex <= 180; ++flagIndex) {
                    flagBytes[flagIndex] = 0;
                }

                flagBytes[181] = 0;
                deleteSavedGame();
                clearLevelScores();
                applySettings();
                resetDialogs();
                resetTiming();
            } else if (itemId == 18) {
                resetScene();
                playerName = runTextEntry(texts[32], playerName, 27, 8);
                handleScreenEvent(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0, 4, 0);
            }
        }

    }

    /**
     * Bit 15 is masked off (-32769 is ~0x8000), and menuHandlesBack reads that bit on its
     * own.
     */
    private static int getMenuKind(int menuId) {
        short offset = shortTable[menuId + 2714];
        return (short) (shortTable[2624 + offset] & -32769);
    }

    private static boolean menuHandlesBack() {
        short offset = shortTable[2714 + (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0)];
        if ((shortTable[2624 + offset] & 32768) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Only kinds 0 and 5 have countable children, and hidden items and -1 slots are skipped,
     * matching getChildAt.
     */
    private static int countChildren(int menuId) {
        short offset = shortTable[menuId + 2714];
        short kind;
        if ((kind = shortTable[2624 + offset]) == 5 || kind == 0) {
            int count = 0;

            for (int i = 3; i < shortTable[2624 + (offset + 2)] + 3; ++i) {
                short childId;
                if ((childId = shortTable[2624 + (offset + i)]) != -1 && shortTable[2732 + ((childId << 2) + 2)] != 2) {
                    ++count;
                }
            }

            return count;
        } else {
            return 0;
        }
    }

    private static int getChildAt(int menuId, int position) {
        short offset = shortTable[menuId + 2714];
        int count = 0;

        for (int i = 3; i < shortTable[2624 + (offset + 2)] + 3; ++i) {
            short childId;
            if ((childId = shortTable[2624 + (offset + i)]) != -1 && shortTable[2732 + ((childId << 2) + 2)] != 2) {
                if (count == position) {
                    return childId;
                }
                ++count;
            }
        }

        return -1;
    }

    /**
     * shortTable[2714 + menuId] is an offset into a record block at 2624. Each record holds the
     * kind (bit 15 is a separate flag), a second field, the child count, then child ids. Item
     * records sit at 2732 + id * 4 as action, target, then a field where 2 hides the item, and
     * child ids of -1 are skipped.
     */
    private static void refreshMenu() {
        int index = 0;
        int menuId = menuStack[menuDepth];
        short offset = shortTable[menuId + 2714];
        menuKind = (short) (shortTable[2624 + offset] & -32769);
        menuTitleText = shortTable[2624 + (offset + 1)];
        menuRowCount = 0;
        firstShownRow = 0;
        setTextScrollMode(0, false);
        // Number of rows that fit the 164-pixel list area, for example 8 with 20-pixel rows.
        visibleRowCount = 164 / getFontHeight(3);

        // Keeps the selected row visible by clamping the first shown row to selectedRow - visibleRowCount
        // + 1 .. selectedRow. With 8 rows and selection 10 it becomes 3.
        if (firstShownRow > selectedRow) {
            firstShownRow = selectedRow;
        }

        if (firstShownRow <= selectedRow - visibleRowCount) {
            firstShownRow = selectedRow - visibleRowCount + 1;
        }

        if (menuKind == 0) {
            for (index = 3; index < shortTable[2624 + (offset + 2)] + 3; ++index) {
                short childId;
                if ((childId = shortTable[2624 + (offset + index)]) != -1 && shortTable[2732 + ((childId << 2) + 2)] != 2) {
                    menuRowItems[menuRowCount] = childId;
                    ++menuRowCount;
                }
            }
        } else if (menuKind == 1) {
            String text = "";
            short textKind = shortTable[2624 + (offset + 2)];
            short textId = shortTable[2624 + (offset + 3)];
            switch (textKind) {
                case 1:
                    text = texts[textId];
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[133]).toString();
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        text = formatScores(textId);
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        if (textId == 1) {
                            loadScores(0);
                            String boardText = buildScoreText();
                            freeScores();
                            text = boardText;
                        } else if (textId == 2) {
                            StringBuffer buffer = new StringBuffer();
                            String[] args = new String[] {
                                    formatTime(getOptionInt(103), false),
                                    formatNumberLabel(getOptionInt(10)),
                                    (new StringBuffer()).append("").append(getOptionInt(107)).toString(),
                                    (new StringBuffer()).append("").append(getOptionInt(111)).toString()
                            };
                            buffer.append(replaceAllPlaceholders(texts[73], args));
                            args = new String[] {
                                    (new StringBuffer()).append("").append(countPlayedLevels()).toString(), "75",
                                    (new StringBuffer()).append("").append(countMasteredLevels()).toString(), "75",
                                    (new StringBuffer()).append("").append(countStarredLevels()).toString(), "75"};
                            buffer.append(replaceAllPlaceholders(texts[74], args));
                            args = new String[] {
                                    formatNumberLabel(getOptionInt(115)),
                                    formatTime(getOptionInt(119), getOptionInt(119) < 3600)};

                            buffer.append(replaceAllPlaceholders(texts[75], args));
                            text = buffer.toString();
                        } else {
                            text = "";
                        }
                    }
            }

            pageText = text;
            // A text page counts as one entry.
            ++menuRowCount;
        }

        int lineHeight;
        if (menuId == 0) {
            resetDialogs();
            dialogHead = 0;
            playSound(6, 0);
            if (menuSpritesStale) {
                addBackgroundFloaters(true, true);
                menuSpritesStale = false;
            }
            mainMenuTime = 0;
        }

        if (menuId == 11) {
            triggerEvent(29);
        }

        listRowsWidth = 0;
        if (!infoScreen && !blink) {
            handleScreenEvent(menuId, 0, 0);
        }

        if (menuKind == 0) {
            lineHeight = getFontHeight(3);
            frameSkip = 28 + (selectedRow - firstShownRow) * lineHeight;
            int totalHeight;
            // Short lists are centred: three 20-pixel rows (60) add (164 - 60) >> 1 = 52, because
            // the shift applies to the whole difference.
            if ((totalHeight = menuRowCount * lineHeight) < 164) {
                frameSkip += 164 - totalHeight >> 1;
            }
        } else {
            frameSkip = -1;
        }

        if (blink) {
            frameSkip = -1;
        }

    }

    /**
     * A pushed menu starts with row 0 selected.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            savedSelections[menuDepth] = selectedRow;
            handleScreenEvent(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        }

        ++menuDepth;
        menuStack[menuDepth] = menuId;
        selectedRow = 0;
        refreshMenu();
    }

    /**
     * The current screen gets the back key first when its record's bit 15 is set. At the root with
     * no menu showing, item 5 runs instead.
     */
    private static void handleBack() {
        if (menuHandlesBack() && handleMenuKey(39, menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
            return;
        }

        if (menuDepth > 0) {
            popMenu();
        } else if (!gameInProgress) {
            runMenuAction(5, 1);
        } else {
            // Back on the in-game menu resumes the game, as its resume item does.
            resumeGame();
            leaveMenuPending = true;
        }
    }

    /**
     * The leaving screen is notified with 1 before menuDepth drops, and the selection is then
     * restored from savedSelections.
     */
    private static void popMenu() {
        handleScreenEvent(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0, 1, 0);
        --menuDepth;
        selectedRow = savedSelections[menuDepth];
        refreshMenu();

    }

    /**
     * Unlike getChildAt, this returns the raw slot position, which counts -1 and hidden entries.
     */
    private static int indexOfChild(int menuId, int childId) {
        short offset = shortTable[menuId + 2714];

        for (int i = 0; i < shortTable[2624 + (offset + 2)]; ++i) {
            if (shortTable[2624 + (offset + 3 + i)] == childId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Only menu 6 consumes keys, and there every key returns true, matched or not.
     */
    private static boolean handleMenuKey(int key, int menuId) {
        if (menuId == 6) {
            int current = menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0;
            if (keyMatches(key, 131089)) {
                // The limit is shifted left by 10 to match textScrollPos's scale (the text page's
                // scroll position).
                if (scrollLineCount > 0 && textScrollPos < lineTops[scrollLineCount - 1] << 10) {
                    scrollTextLine(2);
                }
            } else if (keyMatches(key, 131087)) {
                if (textScrollPos > 0) {
                    scrollTextLine(4);
                }
            } else if (keyMatches(key, 131094)) {
                popMenu();
            } else if (keyMatches(key, 196627)) {
                if (current == 6) {
                    openMoreGames();
                } else {
                    destroyMidlet();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private static void openMoreGames() {
        // Exits only when opening the URL succeeds.
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }

    }

    /**
     * -1 means no command, and both keys have none while startupDone is false.
     */
    private static int getLeftCommandId() {
        return !startupDone ? -1 : (infoScreen ? 130 : (blink ? 2 : 5));
    }

    private static int getRightCommandId() {
        return !startupDone ? -1 : (blink ? 3 : (menuDepth > 0 ? 6 : (gameInProgress ? 9 : 8)));
    }

    private static void drawScrollArrows(boolean showUpArrow, boolean showDownArrow) {
        if (finishing) {
            return;
        }
        int drawX;
        int topY;
        int bottomY;
        if (gameInProgress && (inGame || !gameInProgress) || (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 16) {
            drawX = boxX + textBoxWidth / 2;
            bottomY = (topY = boxY) + boxHeight;
            if (!gameInProgress || getDialogType() != 3) {
                topY += 6;
                bottomY -= 6;
            }
        } else {
            drawX = 88;
            topY = 28;
            bottomY = 192;
            if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 11) {
                bottomY -= 5;
                // On menu 11 the arrows shift from x = 88 by sumX. They are skipped once its
                // magnitude reaches 88, which would put them at or past x = 0 or 176.
                if (abs(sumX(currentHelpPage, 0)) >= 88) {
                    return;
                }
                drawX = 88 + sumX(currentHelpPage, 0);
            }
        }
        if (showUpArrow) {
            drawFrame(4, drawX, topY, 33, 3);
        }

        if (showDownArrow) {
            drawFrame(4, drawX, bottomY, 17, 1);
        }

    }

    /**
     * Doubles capacity and copies the old entries, with null starting at 8. An empty array stays
     * empty, since 0 << 1 is 0.
     */
    private static int[] growArray(int[] source) {
        int[] grown;
        if (source != null) {
            grown = new int[source.length << 1];

            for (int i = 0; i < source.length; ++i) {
                grown[i] = source[i];
            }
        } else {
            grown = new int[8];
        }

        return grown;
    }

    /**
     * Rounds value to the nearest multiple of step, with ties going up, and step must be positive.
     * For negative values the remainder is a floor modulo, so it always lies in 0..step-1. For
     * example, value -3 with step 5 gives remainder 2 and result -5, value 7 gives 5, and value 8
     * gives 10.
     */
    private static int roundToMultiple(int value, int step) {
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        return 2 * remainder < step ? value - remainder : value - remainder + step;
    }

    /**
     * Ids below 50 index nodeSlots directly, while larger ids fold into 1..49 (50 gives 2, 98 gives
     * 1). Slot 0 is reached only by id 0, and distinct large ids can share a slot.
     */
    private static void setNodeSlot(int id, int poolIndex) {
        int slot = id;
        if (id >= 50) {
            slot = id % 49 + 1;
        }

        nodeSlots[slot] = poolIndex;
    }

    /**
     * Ids hash to slot id % 50. The search runs from that slot downward, then upward, and returns
     * -1 when the id is absent. Ids must be non-negative.
     */
    private static int findNodeIndex(int id) {
        int start = id % 50;

        int i;
        // search down from the hashed slot first, then up
        for (i = start; i >= 0; --i) {
            if (!nodes[i].unused && nodes[i].id == id) {
                return i;
            }
        }

        for (i = start + 1; i < 50; ++i) {
            if (!nodes[i].unused && nodes[i].id == id) {
                return i;
            }
        }

        return -1;
    }

    private static void setNeighborSearchMode(int mode) {
        neighborSearchMode = mode;
    }

    /**
     * Clears state 1 from the old focus and its ancestors. The new node and its ancestors are
     * marked only if the node has flag 128 and is not a texture type, but focusWidget takes nodeId
     * either way, and -1 clears focus.
     */
    private static void selectNode(int nodeId) {
        UiNode node;
        if (isValidNode(focusWidget) && focusWidget != -1) {
            int previous;
            setState(previous = focusWidget, 0);

            for (int ancestor = nodes[findNodeIndex(previous)].parentId; ancestor != -1; ancestor = nodes[findNodeIndex(ancestor)].parentId) {
                if (getState(ancestor) == 1) {
                    setState(ancestor, 0);
                }
            }
        }

        if (nodeId != -1 && ((node = nodes[findNodeIndex(nodeId)]).flags & 128) != 0 && !isDisabledOrRemoved(nodeId)) {
            int selected;
            setState(selected = nodeId, 1);

            for (int ancestor = nodes[findNodeIndex(selected)].parentId; ancestor != -1; ancestor = nodes[findNodeIndex(ancestor)].parentId) {
                if (getState(ancestor) == 0) {
                    setState(ancestor, 1);
                }
            }
        }

        focusWidget = nodeId;
        if (nodeId != -1) {
            clampNodeToParent(focusWidget);
        }
    }

    /**
     * When neighborSearchMode is 0 the search climbs from startId through its ancestors. Each failed
     * level adds that node's x/y to the centre so it stays in the coordinates of the next parent
     * up. Returns -1 when nothing is found.
     */
    private static int resolveMovement(int startId, int dx, int dy, boolean wrap, int mask) {
        UiNode start;
        int centerX = (start = nodes[findNodeIndex(startId)]).width >> 1;
        int centerY = start.height >> 1;
        int nodeId = startId;
        int found = -1;

        int negX;
        int negY;
        UiNode root;
        if (neighborSearchMode == 0) {
            // walk up the parent chain, converting the centre to each parent's coordinates
            for (nodeId = startId; found == -1 && nodeId != -1; nodeId = nodes[findNodeIndex(nodeId)].parentId) {
                found = findNeighbor(nodeId, centerX, centerY, dx, dy, mask, neighborSearchMode);
                centerX += nodes[findNodeIndex(nodeId)].x;
                centerY += nodes[findNodeIndex(nodeId)].y;
            }
        } else {
            found = findNeighbor(startId, centerX, centerY, dx, dy, mask, neighborSearchMode);
        }

        // Wrapping restarts the search from node 0 at the opposite edge, so moving right (dx > 0)
        // starts from root.x, the left edge.
        if (wrap && found == -1) {
            root = nodes[findNodeIndex(0)];
            negX = -dx;
            negY = -dy;
            int targetX = centerX;
            int targetY = centerY;
            if (neighborSearchMode == 0) {
                if (negX < 0) {
                    targetX = root.x;
                }

                if (negX > 0) {
                    targetX = root.x + root.width;
                }

                if (negY < 0) {
                    targetY = root.y;
                }

                if (negY > 0) {
                    targetY = root.y + root.height;
                }

                // Projects the start point along the direction onto the opposite edge: x = centerX
                // + dx * (targetY - centerY) / dy. When dx is also nonzero, targetY is then
                // recomputed from this x, so the point ends on the top or bottom edge rather than
                // the left or right one.
                if (dy != 0) {
                    targetX = (dx * (targetY - centerY) + centerX * dy) / dy;
                }

                if (dx != 0) {
                    targetY = (dy * (targetX - centerX) + centerY * dx) / dx;
                }
            } else {
                // In the other snap mode the start point is placed far outside, on the side
                // opposite the movement.
                if (dy < 0) {
                    targetY = 102400000;
                }

                if (dy > 0) {
                    targetY = -102400000;
                }

                if (dx < 0) {
                    targetX = 102400000;
                }

                if (dx > 0) {
                    targetX = -102400000;
                }
            }

            found = findNeighbor(0, targetX, targetY, dx, dy, mask, neighborSearchMode);
        }

        return found;
    }

    /**
     * Moves focus in the direction (dx, dy), which must be nonzero, since a zero length leaves
     * root at 0 and the division below throws. dirX/dirY is the unit direction with 1024 as 1.0:
     * (3, 4) has length 5 and gives (614, 819).
     */
    private static void moveSelectionBy(int dx, int dy) {
        if (focusWidget == -1) {
            return;
        }

        UiNode node = nodes[findNodeIndex(focusWidget)];
        int lengthSquared = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;

        // scale down so the bitwise integer square root stays within 15 bits
        while (lengthSquared >= 32768) {
            // Each step divides the square by 4, so the root below is halved once per shift and
            // doubled back afterwards. The dropped low bits make the length approximate for large
            // vectors.
            lengthSquared >>= 2;
            ++shift;
        }

        // Bit-by-bit integer square root: a bit is kept only if the candidate squared still fits
        // under lengthSquared. The largest candidate, 32768, squares to 2^30 and stays within int.
        for (int bit = 15; bit >= 0; --bit) {
            int candidate;
            if ((candidate = root | 1 << bit) * candidate <= lengthSquared) {
                root |= candidate;
            }
        }

        root <<= shift;
        int dirX = (dx << 10) / root;
        int dirY = (dy << 10) / root;
        eventParams[0] = dirX;
        eventParams[1] = dirY;
        fireEvent(node.id, 2097152);
        // findNeighbor(focusWidget, 2, ...) is asked first, and Integer.MIN_VALUE from it is
        // treated as no answer. Only then does the geometric search with wrapping run.
        int target = findNeighbor(focusWidget, 2, new int[] {dirX, dirY});
        if (target != Integer.MIN_VALUE) {
            if (target != focusWidget) {
                selectNode(target);
            }

        } else if ((target = resolveMovement(focusWidget, dirX, dirY, true, 128)) != -1) {
            selectNode(target);
        }

    }

    /**
     * Walks from the node toward the root, moving each scrolling ancestor's target so the child's
     * box lies inside the parent. Scroll values carry 10 fraction bits, hence the >> 10.
     * Integer.MIN_VALUE is passed for the axis not being adjusted, and the walk stops at the first
     * ancestor without a scroll array.
     */
    private static void clampNodeToParent(int nodeId) {
        for (UiNode node = nodes[findNodeIndex(nodeId)]; node.parentId != -1; node = nodes[findNodeIndex(nodeId)]) {
            UiNode parentNode;
            if ((parentNode = nodes[findNodeIndex(node.parentId)]).motion == null) {
                return;
            }

            int moveX = resolveMoveX(node.id, parentNode.motion[0] >> 10);
            int moveY = resolveMoveY(node.id, parentNode.motion[1] >> 10);
            if (node.x + moveX < 0) {
                setTarget(node.parentId, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + moveX > parentNode.width) {
                setTarget(node.parentId, parentNode.width - node.width - node.x, Integer.MIN_VALUE);
            }

            if (node.y + moveY < 0) {
                setTarget(node.parentId, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + moveY > parentNode.height) {
                setTarget(node.parentId, Integer.MIN_VALUE, parentNode.height - node.height - node.y);
            }

            // The loop update re-reads the node by nodeId, so this assignment is what moves the
            // walk up one level.
            nodeId = node.parentId;
        }

    }

    /**
     * Finds the widget next to the given point in the given direction.
     * Mode 0 searches the children of the node, mode 1 scans the whole node pool.
     */
    private static int findNeighbor(int nodeId, int offX, int offY, int dirX, int dirY, int flagMask, int mode) {
        foundNeighbor = -1;
        switch (mode) {
            case 0:
                // Starting at Integer.MIN_VALUE lets any non-negative score win. foundNeighbor stays
                // -1 when nothing qualifies.
                searchChildren(nodeId, offX, offY, dirX, dirY, flagMask, Integer.MIN_VALUE);
                break;
            case 1: {
                // nearest live node whose centre lies on the requested side along the main axis
                int bestDist = Integer.MAX_VALUE;
                int best = -1;
                int originX = sumX(nodeId, 0) + offX;
                int originY = sumY(nodeId, 0) + offY;
                // The main axis is the larger direction component. A tie counts as vertical, the
                // opposite of the child search.
                boolean byX = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
                int n = 0;
                // Slots 0 to 49 are visited. The id is read one step ahead, and n % 50 keeps the
                // final read-ahead at slot 0 so it stays in range. Only slots with unused false
                // count, which createWidget clears when it takes a slot.
                int id = nodes[0].id;
                while (n < 50) {
                    if (!nodes[n].unused && id != nodeId && (nodes[findNodeIndex(id)].flags & flagMask) == flagMask) {
                        if (byX) {
                            int center = sumX(id, 0) + (getWidthOf(id) >> 1);
                            // A zero direction component accepts both sides. A centre exactly on
                            // the origin is never taken, and on equal distances the first slot
                            // found is kept.
                            if ((dirX <= 0 || center > originX) && (dirX >= 0 || center < originX)
                                    && (originX - center < 0 ? -(originX - center) : originX - center) < bestDist) {
                                bestDist = originX - center < 0 ? -(originX - center) : originX - center;
                                best = id;
                            }
                        } else {
                            int center = sumY(id, 0) + (getHeightOf(id) >> 1);
                            if ((dirY <= 0 || center > originY) && (dirY >= 0 || center < originY)
                                    && (originY - center < 0 ? -(originY - center) : originY - center) < bestDist) {
                                bestDist = originY - center < 0 ? -(originY - center) : originY - center;
                                best = id;
                            }
                        }
                    }
                    n++;
                    id = nodes[n % 50].id;
                }
                foundNeighbor = best;
                break;
            }
            default:
                break;
        }
        return foundNeighbor;
    }

    /**
     * Searches the children of a node for the best widget in the given direction.
     *
     * @return the best score found so far; the best node is stored in {@code foundNeighbor}
     */
    private static int searchChildren(int nodeId, int offX, int offY, int dirX, int dirY, int flagMask, int bestAngle) {
        UiNode node = nodes[findNodeIndex(nodeId)];

        if (node.motion != null) {
            resolveMoveX(nodeId, node.motion[0] >> 10);
            resolveMoveY(nodeId, node.motion[1] >> 10);
        }

        for (int i = 0; i < node.childCount; i++) {
            final UiNode childNode = nodes[findNodeIndex(node.children[i])];
            // The focused widget is skipped so the search never returns the current focus.
            if ((childNode.id == focusWidget)
                    || (isDisabledOrRemoved(childNode.id))) {
                continue;
            }

            final int x = childNode.x;
            final int y = childNode.y;
            final int width = childNode.width;
            final int height = childNode.height;
            final int dright = x + width;
            final int dtop = y;
            final int dmiddleX = x + (width >> 1);
            final int dmiddleY = y + (height >> 1);

            // A child without all of the flagMask bits is searched recursively. The point is moved
            // into the child's coordinates and shifted by the margin for the main direction:
            // childMinY for down, childMaxBottom for up, childMinX for right, childMaxRight for left. A
            // tie between the axes counts as horizontal.
            if ((childNode.flags & flagMask) != flagMask) {
                // descend into the child, shifting the point by the configured margins
                computeBounds(childNode.id);
                int marginX = 0, marginY = 0;
                if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                    marginY = (dirY > 0) ? childMinY : childMaxBottom;
                } else {
                    marginX = (dirX > 0) ? childMinX : childMaxRight;
                }
                bestAngle = searchChildren(childNode.id, offX - x + marginX, offY - y + marginY, dirX, dirY, flagMask,
                        bestAngle);
            } else {
                // vector from the child's centre to the point
                int dx = offX - dmiddleX;
                int dy = offY - dmiddleY;

                if ((dx != 0) || (dy != 0)) {
                    // which quadrant (split by the child's diagonals) the point lies in
                    boolean diffSignRight = (dright - dmiddleX) * dy < (dtop - dmiddleY) * dx;
                    boolean diffSignLeft = (dright - dmiddleX) * dy < -(dtop - dmiddleY) * dx;
                    if ((diffSignLeft && diffSignRight) ? dirY > 0
                            : ((!diffSignLeft && !diffSignRight) ? dirY < 0
                            : ((diffSignRight && !diffSignLeft) ? dirX > 0 : dirX < 0))) {
                        final int vx = -dx;
                        final int vy = -dy;
                        int dist2;
                        int angle;
                        if ((dist2 = vx * vx + vy * vy) != 0
                                && (angle = ((vx * dirX + vy * dirY) << 10) / dist2) >= 0 && angle > bestAngle) {
                            bestAngle = angle;
                            foundNeighbor = childNode.id;
                        }
                    }
                }
            }
        }
        return bestAngle;
    }

    /**
     * The caller must keep keyTriggerCount below effects.length. nodeId is stored as the target id and
     * keyCode as the key condition; the trigger clicks the node (action 1).
     */
    private static void addClickTrigger(int nodeId, int keyCode, int stratum) {
        effects[keyTriggerCount].condition = keyCode;
        effects[keyTriggerCount].targetId = nodeId;
        effects[keyTriggerCount].action = 1;
        effects[keyTriggerCount].startTime = gameClock;
        ++keyTriggerCount;
    }

    /**
     * Paints a widget, using the default look when no command handles it.
     */
    private static void paintWidget(final int id, final int pass, final int x, final int y, final int w, final int h) {
        if (!paintByCommand(id, nodes[findNodeIndex(id)].params, pass, x, y, w, h)) {
            // use the default painting
            final UiNode node = nodes[findNodeIndex(id)];
            switch (node.kind) {
                case 1:
                    screenGraphics.setColor(0xAAAAAA);
                    screenGraphics.fillRect(x, y, w, h);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(x, y, getProgressValue(id, 0), h);
                    break;

                case 2:
                    if (pass == 0) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Text is drawn only when pass
                        // is 0.
                        drawText(getIntAttr(id, 0), getNodeName(id), x, y, 20);
                    }
                    break;

                case 3:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(x, y, w, h);
                    screenGraphics.setColor(0xFFFFFF);
                    // In MIDP, drawRect covers w + 1 by h + 1 pixels, so the outline reaches the
                    // ends of the cross lines.
                    screenGraphics.drawRect(x, y, w, h);

                    if (isChecked(id)) {
                        screenGraphics.drawLine(x, y, x + w, y + h);
                        screenGraphics.drawLine(x + w, y, x, y + h);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the filled length of a progress widget, 0 for other kinds.
     */
    private static int getProgressValue(final int id, int img) {
        int value = 0;
        final UiNode node = nodes[findNodeIndex(id)];
        switch (node.kind) {
            case 1: {
                // knob position along the widget's axis, clamped to its size
                final boolean vertical = getIntAttr(id, 4) != 0;
                // The knob position is clamped to 0..size, so with width 80 a position of 95 gives
                // 80 and -3 gives 0.
                value = !vertical ? (getScreenX(id) < 0 ? 0
                        : (getScreenX(id) > nodes[findNodeIndex(id)].width ? nodes[findNodeIndex(id)].width
                        : getScreenX(id)))
                        : (getScreenY(id) < 0 ? 0
                        : (getScreenY(id) > nodes[findNodeIndex(id)].height ? nodes[findNodeIndex(id)].height
                        : getScreenY(id)));
                break;
            }
            case 2:
                value = 0;
                break;
            case 3:
                value = 0;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns the current value of the widget.
     */
    private static int getCurrentValue(final int id) {
        return getIntAttr(id, 3);
    }

    /**
     * Computes the slider value from the knob position, clamped to the min and max values.
     */
    private static int computeSliderValue(final int id) {
        final UiNode node = nodes[findNodeIndex(id)];
        final int minValue = getIntAttr(id, 1);
        final int maxValue = getIntAttr(id, 2);
        // Without motion tracks the position is 0, which any divisor turns into 0.
        final int stepSize = node.motion == null ? 1 : node.motion[24];

        int valueSteps;
        final boolean vertical = getIntAttr(id, 4) != 0;
        if (vertical) {
            int position;
            if (node.motion == null) {
                position = 0;
            } else {
                // animPhase in the range 0..16 blends motion[1] with motion[3] in 1/1024 steps. For
                // example, step 8 gives factor 512, so positions 2048 and 0 blend to 1024.
                long factor = ((long) animPhase << 10) / 16L;
                position = (int) (node.motion[1] * factor + node.motion[3] * (1024L - factor) >> 10);
            }
            // Half the divisor is added so the division rounds to nearest, for example (25 + 5) /
            // 10 = 3. motion[24] must be non-zero.
            valueSteps = (position + (stepSize >> 1)) / stepSize;
        } else {
            int position;
            if (node.motion == null) {
                position = 0;
            } else {
                long factor = ((long) animPhase << 10) / 16L;
                position = (int) (node.motion[0] * factor + node.motion[2] * (1024L - factor) >> 10);
            }
            valueSteps = (position + (stepSize >> 1)) / stepSize;
        }
        // The result is clamped to minValue..maxValue with the lower bound tested first. If maxValue
        // is below minValue, maxValue wins.
        return (valueSteps + minValue < minValue) ? minValue : (valueSteps + minValue > maxValue) ? maxValue : valueSteps + minValue;
    }

    /**
     * Updates the stored value from the knob position and reports a change.
     */
    private static void refreshValue(final int id) {
        final int oldValue = getIntAttr(id, 3);
        final int newValue = computeSliderValue(id);

        if (oldValue != newValue) {
            setIntAttr(id, 3, newValue);
            // The new value is already stored. The event receives the previous one in eventParams[0].
            eventParams[0] = oldValue;
            fireEvent(id, 4194304);
        }
    }

    /**
     * Moves the slider knob to the position of the given value.
     */
    private static void setSliderValue(final int id, final int value) {
        // The value is taken relative to the minimum in attribute 1 and scaled by motion[24] in
        // 1/1024 units. The other axis keeps its current screen position.
        int stepsFromMin = value - getIntAttr(id, 1);
        final boolean vertical = getIntAttr(id, 4) != 0;

        final UiNode node = nodes[findNodeIndex(id)];
        final int stepSize = node.motion[24];
        if (vertical) {
            setPosition(id, getScreenX(id), (stepsFromMin * stepSize) >> 10);
        } else {
            setPosition(id, (stepsFromMin * stepSize) >> 10, getScreenY(id));
        }
    }

    /**
     * Check mark
     */
    private static boolean isChecked(final int id) {
        return getIntAttr(id, 1) != 0;
    }

    /**
     * Sets the check state and stores it in the linked option.
     */
    private static void setChecked(final int id, final boolean checked) {
        final int sel = (checked) ? 1 : 0;
        // Nothing happens unless the state changes, so no duplicate events or option writes occur.
        if (sel != getIntAttr(id, 1)) {
            setIntAttr(id, 1, sel);
            fireEvent(id, 4194304);
            final int optionIndex;
            // A negative attribute 0 means the checkbox has no linked option byte.
            if ((optionIndex = getIntAttr(id, 0)) >= 0) {
                flagBytes[optionIndex] = (byte) sel;

                if ((optionIndex == 1) && (sel > 0)) {
                    vibrate(100);
                }

                // Both calls run after flagBytes is written, so they see the new value.
                onOptionSelected(optionIndex);
                saveOptions();
            }
        }
    }

    /**
     * Sets flags
     */
    private static void setFlagBit(final int id, final int flags, final boolean enable) {
        if (enable) {
            addFlag(id, flags);
        } else {
            removeFlag(id, flags);
        }
    }

    /**
     * Adds a widget flag
     */
    private static void addFlag(final int id, final int flags) {
        final UiNode node = nodes[findNodeIndex(id)];
        node.flags |= flags;
    }

    /**
     * Removes a flag
     */
    private static void removeFlag(final int id, final int flags) {
        final UiNode node = nodes[findNodeIndex(id)];
        node.flags &= ~flags;
    }

    /**
     * Adds a mask to the node only; the last argument is ignored.
     */
    private static void applyMask(final int id, final int mask, final boolean childToo) {
        addMask(id, mask);
    }

    /**
     * Clears mask bits
     */
    private static void removeMask(final int id, final int mask) {
        final UiNode node = nodes[findNodeIndex(id)];
        node.eventMask &= ~mask;
    }

    /**
     * Sets mask bits, creating the animation tracks when an animated bit is set.
     */
    private static void addMask(final int id, final int mask) {
        final UiNode node = nodes[findNodeIndex(id)];

        // Tracks are created before the bits are set, so code that tests these bits finds motion
        // non-null.
        if ((mask & 0x7380) != 0) {
            initAnimTracks(node);
        }

        node.eventMask |= mask;
    }

    /**
     * Deletes a widget and its children and returns their slots to the pool.
     */
    private static void removeWidget(final int id, final boolean parentRemoved) {
        // The removal event is sent first, while the node and its children are still linked.
        fireEvent(id, 131072);

        final UiNode widget = nodes[findNodeIndex(id)];
        // Children are removed with parentRemoved true so they do not unlink themselves from this node
        // while this loop walks its children array; shifting that array mid-loop would skip
        // entries.
        for (int i = 0; i < widget.childCount; i++) {
            removeWidget(widget.children[i], true);
        }

        // move the focus to the nearest focusable ancestor
        if (focusWidget == id) {
            int newFocus;
            // This walks up parentId until it reaches the root id 0 or an ancestor with flag 0x80.
            // The loop body is empty on purpose.
            if ((newFocus = focusWidget) != 0) {
                while ((newFocus = nodes[findNodeIndex(newFocus)].parentId) != 0
                        && (nodes[findNodeIndex(newFocus)].flags & 0x80) == 0) {
                }
            }
            selectNode(newFocus);
        }

        // unlink from the parent unless the parent is being removed too
        final UiNode parent = nodes[findNodeIndex(widget.parentId)];
        if ((widget.parentId != -1) && (!parentRemoved)) {
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == id) {
                    for (int j = i; j < parent.childCount - 1; j++) {
                        parent.children[j] = parent.children[j + 1];
                    }
                    --parent.childCount;
                    break;
                }
            }
        }

        // The slot index is pushed onto the free stack before setNodeSlot(id, -1), because
        // findNodeIndex(id) still needs the id-to-slot mapping here.
        freeSlots[bonus] = findNodeIndex(id);
        bonus++;
        setNodeSlot(id, -1);

        freeNode(widget);
        // The count drops once for every node removed, children included.
        nodeCount--;
    }

    /**
     * Returns the pool index of the child at the given position.
     */
    private static int getChildSlot(final UiNode parent, final int index) {
        return findNodeIndex(parent.children[index]);
    }

    /**
     * Sets the priority; a raised priority moves the node forward among its siblings.
     */
    private static void setPriority(final int id, final int priority) {
        final UiNode node = nodes[findNodeIndex(id)];
        // Only a raised priority reorders; lowering leaves the sibling order unchanged.
        final boolean priorityRaised = (priority > node.priority);

        node.priority = priority;

        if (priorityRaised) {
            reorderSiblings(id);
        }
    }

    /**
     * Moves the node in front of its siblings with a lower or equal priority,
     * then does the same for each ancestor.
     */
    private static void reorderSiblings(final int id) {
        int nodeId = id;

        while (true) {
            final UiNode widget = nodes[findNodeIndex(nodeId)];
            if (widget.parentId == -1) {
                return;
            }
            final UiNode parent = nodes[findNodeIndex(widget.parentId)];

            // The node must be among its parent's children. Otherwise position stays -1 and the
            // write to children[insertAt] fails.
            int position = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == widget.id) {
                    position = i;
                    break;
                }
            }

            int insertAt = -1;
            // This scans back to the first sibling with a strictly higher priority and places the
            // node just after it, ahead of equal priorities. For example, priorities [5, 3, 3, 4]
            // with the node last become [5, 4, 3, 3].
            for (int i = position; i >= 0; i--) {
                if ((i == 0)
                        || (nodes[findNodeIndex(parent.children[i - 1])].priority > widget.priority)) {
                    insertAt = i;
                    break;
                }
            }

            for (int i = position; i > insertAt; i--) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[insertAt] = widget.id;

            if (widget.parentId == -1) {
                break;
            }
            nodeId = widget.parentId;
        }
    }

    /**
     * Creates the animation tracks with their default values if they are missing.
     */
    private static void initAnimTracks(UiNode node) {
        if (node.motion == null) {
            // There are 37 entries, and 1024 is 1.0 in the 10-bit fixed point read elsewhere with
            // >> 10. Entries 8 to 11 and 28 to 29 start at the int extremes.
            node.motion = new int[37];
            node.motion[0] = node.motion[1] = 0;
            node.motion[2] = node.motion[3] = 0;
            node.motion[4] = node.motion[5] = 0;
            node.motion[6] = node.motion[7] = 0;
            node.motion[11] = node.motion[9] = Integer.MIN_VALUE;
            node.motion[10] = node.motion[8] = Integer.MAX_VALUE;
            node.motion[28] = node.motion[29] = Integer.MIN_VALUE;
            node.motion[12] = 1024;
            node.motion[13] = 1024;
            node.motion[32] = 0;
            node.motion[33] = 0;
            node.motion[14] = 256;
            node.motion[15] = 256;
            node.motion[16] = 256;
            node.motion[17] = 256;
            node.motion[18] = 256;
            node.motion[19] = 1024;
            node.motion[20] = 1024;
            node.motion[21] = 0;
            node.motion[22] = 256;
            node.motion[23] = 256;
        }
    }

    /**
     * Sets the state of a widget and all its children recursively
     */
    private static void setStateRecursive(final int nodeId, final int state) {
        // The node changes before its children, so its events come first.
        final UiNode widget = nodes[findNodeIndex(nodeId)];
        setState(nodeId, state);
        for (int i = 0; i < widget.childCount; i++) {
            setStateRecursive(widget.children[i], state);
        }
    }

    /**
     * Puts a widget and its subtree into the removed state.
     */
    private static void markRemoved(final int id) {
        final UiNode widget = nodes[findNodeIndex(id)];
        // The release timer (delay and lastTime -2: release at once) is set before state 4, because
        // after it setState ignores the node.
        widget.delay = -2;
        widget.lastTime = -2;
        setStateRecursive(id, 4);
    }

    /**
     * Disables or re-enables a widget and its subtree.
     */
    private static void setSubtreeEnabled(final int id, final boolean enabled) {
        if (!enabled) {
            setStateRecursive(id, 5);
            return;
        }
        // Re-enabling only affects a subtree that is in state 5.
        if (getState(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    /**
     * Takes a node from the pool, resets it and attaches it to the parent.
     *
     * @param parentId parent id, or -1 for the root
     * @return the new node
     */
    private static UiNode createWidget(final int type, final int parentId) {
        final boolean isRoot = (parentId == -1);

        // This pops the last free slot. bonus must be above 0, or the index becomes -1.
        final int poolIndex = freeSlots[bonus - 1];
        bonus--;
        // Clearing unused marks the slot as in use.
        nodes[poolIndex].unused = false;

        final UiNode widget = nodes[poolIndex];
        if (isRoot) {
            // the root always gets id 0
            widget.id = 0;
        } else {
            widget.id = nextNodeId++;
        }
        // The id-to-slot mapping must exist before any findNodeIndex(widget.id) below.
        setNodeSlot(widget.id, poolIndex);
        widget.parentId = parentId;
        widget.params = null;
        widget.paramCount = 0;
        widget.attrs = null;
        widget.attrCount = 0;

        // params was just set to null, so this always allocates. The type becomes the first params
        // entry.
        if ((widget.params == null)
                || (widget.paramCount >= widget.params.length)) {
            widget.params = growArray(widget.params);
        }
        widget.params[widget.paramCount] = type;
        widget.paramCount++;

        widget.kind = 0;
        widget.transform = null;

        widget.priority = 0;
        widget.height = 0;
        widget.width = 0;
        widget.y = 0;
        widget.x = 0;

        widget.delay = 0;
        widget.nodeName = null;

        widget.flags = 831;
        widget.eventMask = 12520575;

        widget.lastTime = -1;
        widget.motion = null;

        widget.motionFlags = 0;
        widget.children = null;
        widget.childCount = 0;

        widget.eventTimes = new int[24];

        ++nodeCount;

        // Presetting state to -1 makes setState(..., 0) see a change and send its events. A preset
        // of 4 would make it ignore the call.
        widget.state = -1;
        setState(widget.id, 0);

        if (!isRoot) {
            final UiNode parentNode = nodes[findNodeIndex(parentId)];
            final UiNode newNode = nodes[findNodeIndex(widget.id)];

            newNode.parentId = parentNode.id;
            if ((parentNode.children == null)
                    || (parentNode.childCount >= parentNode.children.length)) {
                parentNode.children = growArray(parentNode.children);
            }
            parentNode.children[parentNode.childCount] = newNode.id;
            ++parentNode.childCount;
        }

        // The creation event is sent only after the node is linked to its parent.
        fireEvent(widget.id, 1024);

        return widget;
    }

    /**
     * Finds the child whose anchor point is closest to the given point.
     * The flags choose the anchor: 1 centre x, 8 right, 2 centre y, 0x20 bottom.
     *
     * @return the child's id, or -1 if there are no children
     */
    private static int findChildNear(int nodeId, int x, int y, final int flags) {
        final UiNode node = nodes[findNodeIndex(nodeId)];

        // motion must already exist here. Positions are in 1/1024 units.
        final int scrollX = node.motion[0] >> 10;
        final int scrollY = node.motion[1] >> 10;
        // Squares are computed in long to avoid int overflow. On equal distances the earliest
        // child is kept.
        long minDist = 2147483647L, dist;
        int retval = -1;
        for (int i = 0; i < node.childCount; i++) {
            int pointX, pointY;
            final UiNode childNode = nodes[findNodeIndex(node.children[i])];
            pointX = childNode.x + resolveMoveX(childNode.id, scrollX);
            pointY = childNode.y + resolveMoveY(childNode.id, scrollY);

            if ((flags & 1) != 0) {
                pointX += childNode.width >> 1;
            }
            if ((flags & 8) != 0) {
                pointX += childNode.width;
            }
            if ((flags & 2) != 0) {
                pointY += childNode.height >> 1;
            }
            if ((flags & 0x20) != 0) {
                pointY += childNode.height;
            }

            long dx = pointX - x;
            long dy = pointY - y;
            if ((dist = dx * dx + dy * dy) < minDist) {
                minDist = dist;
                retval = childNode.id;
            }
        }
        return retval;
    }

    /**
     * Changes the state of a widget and sends the matching events.
     */
    private static void setState(final int nodeId, final int state) {
        if (nodeId == -1) {
            return;
        }

        final UiNode widget = nodes[findNodeIndex(nodeId)];
        // State 4 is final; later calls leave it unchanged.
        if (widget.state == 4) {
            // removed widgets keep their state
            return;
        }

        if (widget.state != state) {
            final int oldState = widget.state;

            if (state == 4) {
                fireEvent(nodeId, 2048);
            }

            if (state == 5) {
                fireEvent(nodeId, 524288);
            } else if (widget.state == 5) {
                fireEvent(nodeId, 262144);
            }

            // Entering state 3 snapshots the frame value into motion[36] when property 21 is set.
            // motion must exist in that case.
            if (state == 3) {
                if (getNodeProperty(widget.id, 21) != 0) {
                    widget.motion[36] = getFrameValue(widget.id);
                }
            } else if (widget.state != 3) {
                if (widget.state == 2) {
                    if ((state != 1)
                            && (state == 0)) {
                        fireEvent(nodeId, 32);
                    }
                } else if (widget.state == 0) {
                    if (state == 1) {
                        fireEvent(nodeId, 4);
                    } else if (state == 2) {
                        fireEvent(nodeId, 16);
                    }
                } else if (widget.state == 1) {
                    if (state == 0) {
                        fireEvent(nodeId, 8);
                    } else if (state == 2) {
                        fireEvent(nodeId, 16);
                    }
                }
            }

            // Entering state 2 moves the node ahead of equal or lower priority siblings, and its
            // ancestors likewise.
            if (state == 2) {
                reorderSiblings(widget.id);
            }
            // The state is stored before the change event. The event gets the old state in
            // eventParams[0] and the new one in eventParams[1].
            widget.state = state;

            if (isValidNode(nodeId)) {
                eventParams[0] = oldState;
                eventParams[1] = state;

                fireEvent(nodeId, 1048576);
            }
        }
    }

    /**
     * see {setState}
     */
    private static int getState(final int nodeId) {
        // A -1 id gives state -1, while the getters below give 0.
        if (nodeId == -1) {
            return -1;
        }
        final UiNode node = nodes[findNodeIndex(nodeId)];

        return node.state;
    }

    private static int getParent(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final UiNode node;

        node = nodes[findNodeIndex(nodeId)];
        return node.parentId;
    }

    private static int getX(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final UiNode node;

        node = nodes[findNodeIndex(nodeId)];
        return node.x;
    }

    private static int getY(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final UiNode node;

        node = nodes[findNodeIndex(nodeId)];
        return node.y;
    }

    private static int getWidthOf(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final UiNode node;

        node = nodes[findNodeIndex(nodeId)];
        return node.width;
    }

    private static int getHeightOf(int nodeId) {
        if (nodeId == -1) {
            return 0;
        }
        final UiNode node;

        node = nodes[findNodeIndex(nodeId)];
        return node.height;
    }

    /**
     * Sets position and size of a widget.
     */
    private static void setBounds(final int nodeId, final int x, final int y,
                                  final int width, final int height) {
        final UiNode node = nodes[findNodeIndex(nodeId)];
        node.x = x;
        node.y = y;
        node.width = width;
        node.height = height;
    }

    /**
     * Returns Integer.MIN_VALUE when no node claims the move, and nodeId when this node consumes
     * it. vec is only read when direction is 2, so other directions accept null. For directions
     * other than 2, every path yields Integer.MIN_VALUE.
     */
    private static int findNeighbor(int nodeId, int direction, int[] vec) {
        if (nodeId == -1) return -1;
        int result = Integer.MIN_VALUE;
        switch (nodes[findNodeIndex(nodeId)].kind) {
            case 1: {
                int horizontal = getIntAttr(nodeId, 4) != 0 ? 1 : 0;
                int found;
                if (direction == 2) {
                    int dx = vec[0];
                    int dy = vec[1];
                    if (horizontal != 0) {
                        // With attr 4 set, the node keeps moves that are mostly vertical;
                        // otherwise it keeps mostly horizontal ones. Equal magnitudes are kept by
                        // neither.
                        found = (dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy) ? nodeId : Integer.MIN_VALUE;
                    } else {
                        found = (dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy) ? nodeId : Integer.MIN_VALUE;
                    }
                } else {
                    found = Integer.MIN_VALUE;
                }
                result = found;
                break;
            }
            case 2:
                result = Integer.MIN_VALUE;
                break;
            case 3:
                result = Integer.MIN_VALUE;
                break;
            default:
                break;
        }
        if (result == Integer.MIN_VALUE) {
            int[] nodeParams = nodes[findNodeIndex(nodeId)].params;
            int found;
            search:
            {
                if (direction != 2) {
                    found = Integer.MIN_VALUE;
                    break search;
                }
                int dir = 0;
                int dy = vec[1];
                if (vec[0] > 0) {
                    dir = 1;
                } else if (vec[0] < 0) {
                    dir = -1;
                }
                if (!gameInProgress) {
                    int menuId = menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0;
                    if (dir != 0 && menuId != 16 && menuId != 11) {
                        found = nodeId;
                        break search;
                    }
                    if (dy != 0) {
                        int stepY = 0;
                        if (vec[1] > 0) {
                            stepY = 1;
                        } else if (vec[1] < 0) {
                            stepY = -1;
                        }
                        if (nodeParams[0] == 5) {
                            int count = countChildren(menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0);
                            // Adding count before the modulo keeps the index non-negative when
                            // stepping back from 0. For example, with count 5, nodeParams[4] 0 and stepY
                            // -1 this gives 4. count must be above 0 or the modulo throws.
                            int target = (nodeParams[4] + stepY + count) % count;
                            int hit = -1;
                            boolean matched = false;
                            // look among the dialog's children first, then among the cursor's children of kind 16
                            int cur = nodes[findNodeIndex(mainMenuPanelNode)].childCount > 0 ? nodes[findNodeIndex(mainMenuPanelNode)].children[0] : -1;
                            for (int i = 0; i < nodes[findNodeIndex(mainMenuPanelNode)].childCount; ++i) {
                                if (getNodeParam(cur, 4) == target) {
                                    hit = cur;
                                    matched = true;
                                    break;
                                }
                                // The modulo only keeps the final lookahead in bounds. That
                                // wrapped value is never compared, because the loop ends first.
                                cur = nodes[findNodeIndex(mainMenuPanelNode)].children[(i + 1) % nodes[findNodeIndex(mainMenuPanelNode)].childCount];
                            }
                            if (!matched) {
                                int cur2 = nodes[findNodeIndex(screenRootNode)].childCount > 0 ? nodes[findNodeIndex(screenRootNode)].children[0] : -1;
                                for (int i = 0; i < nodes[findNodeIndex(screenRootNode)].childCount; ++i) {
                                    if (getNodeParam(cur2, 1) == 16 && getNodeParam(cur2, 4) == target) {
                                        hit = cur2;
                                        break;
                                    }
                                    cur2 = nodes[findNodeIndex(screenRootNode)].children[(i + 1) % nodes[findNodeIndex(screenRootNode)].childCount];
                                }
                            }
                            if (hit != -1) {
                                found = hit;
                                break search;
                            }
                        }
                    }
                }
                // Reached only while gameInProgress and inGame are both set and peekState() is 0.
                if (gameInProgress && (inGame || !gameInProgress) && peekState() == 0) {
                    if (dir == 0) {
                        found = nodeId;
                        break search;
                    }
                    // With no valid card at selectedZone, focusedZone steps by dir within
                    // 0..zoneOfLevel(flagBytes[4]).
                    if (selectedZone == -1 || !isValidNode(zoneNodes[selectedZone])) {
                        focusedZone += dir;
                        focusedZone = clamp(focusedZone, 0, zoneOfLevel(flagBytes[4]));
                        focusZone(focusedZone);
                        found = zoneNodes[focusedZone];
                        break search;
                    }
                    // lo and hi bound the current page. For example, offset 9 and zoneLevelCount 10 give
                    // lo 10 and hi 19.
                    int lo = zoneFirstLevel(selectedZone) + 1;
                    int hi = lo + zoneLevelCount(selectedZone) - 1;
                    if (selectedLevel <= lo && dir < 0 || selectedLevel >= hi && dir > 0) {
                        if (dir < 0 && selectedLevel == 1) {
                            found = nodeId;
                            break search;
                        }
                        // Level 75 and the highest unlocked level stop a forward move, as within a
                        // page below.
                        if (dir > 0 && (selectedLevel == 75 || selectedLevel == flagBytes[4])) {
                            found = nodeId;
                            break search;
                        }
                        // Card indices run 0..10, so no step is taken past either end.
                        if (selectedZone == 0 && dir < 0 || selectedZone == 10 && dir > 0) {
                            found = nodeId;
                            break search;
                        }
                        int nextZone = selectedZone + dir;
                        focusZone(nextZone);
                        int kind = getNodeParam(zoneNodes[nextZone], 0);
                        // Kinds 100..109 name card index kind-100. Selection moves only within the
                        // unlocked level and only to a different card.
                        if (kind >= 100 && kind < 110 && kind - 100 <= zoneOfLevel(flagBytes[4]) && selectedZone != kind - 100) {
                            selectZone(kind);
                        }
                        found = zoneNodes[nextZone];
                        break search;
                    }
                    if (dir != 0) {
                        if (dir < 0 && selectedLevel == 1) {
                            found = zoneNodes[selectedZone];
                            break search;
                        }
                        if (dir > 0 && (selectedLevel == 75 || selectedLevel == flagBytes[4])) {
                            found = zoneNodes[selectedZone];
                            break search;
                        }
                        if (hasMotion(zoneNodes[selectedZone])) {
                            // Each step slides the card 25 pixels against the direction of travel.
                            setTarget(zoneNodes[selectedZone], getScreenX(zoneNodes[selectedZone]) - dir * 25, 0);
                        }
                        found = zoneNodes[selectedZone];
                        break search;
                    }
                }
                if (!gameInProgress && (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 16) {
                    int frame = carouselId;
                    int moveX = vec[0];
                    int moveY = vec[1];
                    switch (getNodeProperty(frame, 21)) {
                        case 2:
                            if (moveX > 0) {
                                // 32792 is 0x8000 plus 24, so this reads params[24] in whole
                                // units. A positive moveX shifts the frame left by that step, and
                                // a negative one shifts it right.
                                setTarget(frame, getScreenX(frame) - getNodeProperty(frame, 32792), getScreenY(frame));
                            } else if (moveX < 0) {
                                setTarget(frame, getScreenX(frame) + getNodeProperty(frame, 32792), getScreenY(frame));
                            }
                            break;
                        case 3:
                            if (moveY > 0) {
                                setTarget(frame, getScreenX(frame), getScreenY(frame) - getNodeProperty(frame, 32792));
                            } else if (moveY < 0) {
                                setTarget(frame, getScreenX(frame), getScreenY(frame) + getNodeProperty(frame, 32792));
                            }
                            break;
                        default: {
                            int frameValue = getFrameValue(frame);
                            int moved = resolveMovement(frameValue, moveX, moveY, false, 0);
                            if (moved != -1) {
                                boolean isChild = false;
                                int cur3 = nodes[findNodeIndex(frame)].childCount > 0 ? nodes[findNodeIndex(frame)].children[0] : -1;
                                for (int i = 0; i < nodes[findNodeIndex(frame)].childCount; ++i) {
                                    if (cur3 == moved) {
                                        isChild = true;
                                        break;
                                    }
                                    cur3 = nodes[findNodeIndex(frame)].children[(i + 1) % nodes[findNodeIndex(frame)].childCount];
                                }
                                // Only a direct child of the frame is aligned.
                                if (isChild) {
                                    alignTo(moved, getNodeProperty(frame, 25), getNodeProperty(frame, 26), getNodeProperty(frame, 24));
                                }
                            }
                            break;
                        }
                    }
                    found = nodeId;
                } else {
                    found = Integer.MIN_VALUE;
                }
            }
            result = found;
        }
        return result;
    }

    private static int resolveMoveX(int nodeId, int current) {
        int result = findNeighbor(nodeId, 0, (int[]) null);
        return result != Integer.MIN_VALUE ? result : current;
    }

    private static int resolveMoveY(int nodeId, int current) {
        int result = findNeighbor(nodeId, 1, (int[]) null);
        return result != Integer.MIN_VALUE ? result : current;
    }

    private static int getScreenX(int nodeId) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        if (node.motion == null) return 0;
        long t = ((long) animPhase << 10) / 16L;
        // animPhase 0..16 maps t onto 0..1024, blending motion[2] into motion[0]. Both are stored
        // shifted by 10, so the product is shifted back by 20. For example, animPhase 8, motion[0]
        // 10240 and motion[2] 20480 give (10240*512 + 20480*512) >> 20 = 15.
        return (int) ((node.motion[0] * t + node.motion[2] * (1024L - t)) >> 20);
    }

    private static int getScreenY(int nodeId) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        if (node.motion == null) return 0;
        long t = ((long) animPhase << 10) / 16L;
        return (int) ((node.motion[1] * t + node.motion[3] * (1024L - t)) >> 20);
    }

    private static int getAbsoluteX(int nodeId) {
        return sumX(nodeId, 0);
    }

    private static int sumX(int nodeId, int total) {
        while (nodeId != -1) {
            UiNode node = nodes[findNodeIndex(nodeId)];
            // The root has no parent offset. Because findNeighbor never claims direction 0 or 1,
            // the offset is the parent's animated screen position.
            int offset = node.parentId == -1 ? 0 : resolveMoveX(node.id, getScreenX(node.parentId));
            total = total + node.x + offset;
            nodeId = node.parentId;
        }
        return total;
    }

    private static int getAbsoluteY(int nodeId) {
        return sumY(nodeId, 0);
    }

    private static int sumY(int nodeId, int total) {
        while (nodeId != -1) {
            UiNode node = nodes[findNodeIndex(nodeId)];
            int offset = node.parentId == -1 ? 0 : resolveMoveY(node.id, getScreenY(node.parentId));
            total = total + node.y + offset;
            nodeId = node.parentId;
        }
        return total;
    }

    /**
     * Drops all arrays and counts and marks the node done. The UiNode object stays in nodes.
     */
    private static void freeNode(UiNode n) {
        if (n.children != null) n.children = null;
        if (n.params != null) {
            n.params = null;
            n.paramCount = 0;
        }
        if (n.attrs != null) {
            n.attrs = null;
            n.attrCount = 0;
        }
        if (n.transform != null) n.transform = null;
        if (n.motion != null) n.motion = null;
        if (n.nodeName != null) n.nodeName = null;
        n.unused = true;
    }

    private static void setHoverNode(int hovered) {
        hoveredNode = hovered;
        if (inputMode == 1 && hoveredNode != -1) {
            // In inputMode 1 hovering selects the node, unless a focus widget exists and has flag
            // 128.
            if (focusWidget == -1 || (nodes[findNodeIndex(focusWidget)].flags & 128) == 0) {
                selectNode(hoveredNode);
            }
        }
    }

    private static void resetScene() {
        for (int i = 0; i < 50; ++i) freeNode(nodes[i]);
        bonus = 0;
        // freeSlots is filled with 49 down to 0, leaving bonus at 50.
        for (int i = 49; i >= 0; --i) freeSlots[bonus++] = i;
        selectedRow = nodeCount = 0;
        for (int i = 0; i < 50; ++i) nodeSlots[i] = -1;
        animPhase = 0;
        UiNode root = createWidget(0, -1);
        root.id = 0;
        root.y = 0;
        root.x = 0;
        // The root covers a fixed 176 by 220 area.
        root.width = 176;
        root.height = 220;
        setFlagBit(0, 1024, true);
        setNodeName(0, "ROOT");
        inputMode = 1;
        // With -1 this only sets hoveredNode to -1, and inputMode then ends at 0.
        setHoverNode(-1);
        inputMode = 0;
        focusWidget = -1;
        selectNode(0);
        enterInputMode(1);
        keyTriggerCount = 0;
        hoveredNode = -1;
        neighborSearchMode = 0;
    }

    private static void setNodeName(int nodeId, String name) {
        // Concatenation turns a null name into the string "null".
        nodes[findNodeIndex(nodeId)].nodeName = "" + name;
    }

    private static String getNodeName(int nodeId) {
        return nodes[findNodeIndex(nodeId)].nodeName;
    }

    /**
     * Grows attrs with zero-filled entries until idx exists, then stores val.
     */
    private static void setIntAttr(int nodeId, int idx, int val) {
        int a = 0;
        if (nodes[findNodeIndex(nodeId)].attrCount <= idx)
            while (a <= idx) {
                if (nodes[findNodeIndex(nodeId)].attrs == null
                        || nodes[findNodeIndex(nodeId)].attrCount >= nodes[findNodeIndex(nodeId)].attrs.length)
                    nodes[findNodeIndex(nodeId)].attrs = growArray(nodes[findNodeIndex(nodeId)].attrs);
                nodes[findNodeIndex(nodeId)].attrs[nodes[findNodeIndex(nodeId)].attrCount++] = 0;
                a++;
            }
        nodes[findNodeIndex(nodeId)].attrs[idx] = val;
    }

    private static int getIntAttr(int nodeId, int idx) {
        // There is no bounds check here, so idx must already exist.
        return nodes[findNodeIndex(nodeId)].attrs[idx];
    }

    private static void setNodeParam(int nodeId, int idx, int val) {
        int a = 0;
        if (nodes[findNodeIndex(nodeId)].paramCount <= idx)
            while (a <= idx) {
                if (nodes[findNodeIndex(nodeId)].params == null
                        || nodes[findNodeIndex(nodeId)].paramCount >= nodes[findNodeIndex(nodeId)].params.length)
                    nodes[findNodeIndex(nodeId)].params = growArray(nodes[findNodeIndex(nodeId)].params);
                nodes[findNodeIndex(nodeId)].params[nodes[findNodeIndex(nodeId)].paramCount++] = 0;
                a++;
            }
        nodes[findNodeIndex(nodeId)].params[idx] = val;
    }

    private static int getNodeParam(int nodeId, int idx) {
        // Returns 0 when params is absent or too short, so unset attributes read as 0.
        return nodes[findNodeIndex(nodeId)].params != null && nodes[findNodeIndex(nodeId)].paramCount > idx
                ? nodes[findNodeIndex(nodeId)].params[idx] : 0;
    }

    private static void paintNode(UiNode node) {
        // Nodes without flag 1 are skipped together with their whole subtree.
        if ((node.flags & 1) == 0) return;
        int savedX = clipX, savedY = clipY, savedW = clipWidth, savedH = clipHeight;
        // absX and absY are absolute positions accumulated up the parent chain.
        int absX = sumX(node.id, 0), absY = sumY(node.id, 0);
        // Flag 64 adds a pass 0 before the children and a pass 1 after them.
        if ((node.flags & 64) != 0) {
            if (node.kind != 0) {
                paintWidget(node.id, 0, absX, absY, node.width, node.height);
            } else {
                paintByCommand(node.id, node.params, 0, absX, absY, node.width, node.height);
            }
        }
        // The clip is the node rectangle, one pixel larger on the right and bottom, intersected
        // with the current clip. With no overlap the width or height passed on is zero or
        // negative.
        int w1 = node.width + 1, h1 = node.height + 1;
        int cx1 = clipX, cy1 = clipY, cx2 = clipX + clipWidth, cy2 = clipY + clipHeight;
        int left = absX, top = absY, right = absX + w1, bottom = absY + h1;
        if (absX < cx1) left = cx1;
        if (right > cx2) right = cx2;
        if (absY < cy1) top = cy1;
        if (bottom > cy2) bottom = cy2;
        setClipRect(left, top, right - left, bottom - top);
        // Children are painted from the last index down to 0.
        for (int i = node.childCount - 1; i >= 0; --i)
            paintNode(nodes[getChildSlot(node, i)]);
        // The clip is restored before pass 1, so the after-children pass is limited only by the
        // parent clip.
        setClipRect(savedX, savedY, savedW, savedH);
        if ((node.flags & 64) != 0) {
            if (node.kind != 0) {
                paintWidget(node.id, 1, absX, absY, node.width, node.height);
            } else {
                paintByCommand(node.id, node.params, 1, absX, absY, node.width, node.height);
            }
        }
    }

    private static void tryReleaseNode() {
        for (int i = 0; i < 50; ++i) {
            UiNode n = nodes[i];
            if (n.unused || n.lastTime == -1) continue;
            // lastTime -1 means no timer and -2 means release at once. Otherwise the node is
            // released once gameClock has advanced by delay.
            if (gameClock - n.lastTime >= n.delay || n.lastTime == -2) {
                removeWidget(n.id, false);
                // At most one node is released per call.
                return;
            }
        }
    }

    private static void updateMovingFlags(UiNode node) {
        int cur = nodes[findNodeIndex(node.id)].childCount > 0 ? nodes[findNodeIndex(node.id)].children[0] : -1;
        for (int i = 0; i < nodes[findNodeIndex(node.id)].childCount; ++i) {
            updateMovingFlags(nodes[findNodeIndex(cur)]);
            cur = nodes[findNodeIndex(node.id)].children[(i + 1) % nodes[findNodeIndex(node.id)].childCount];
        }
        if (node.motion != null) {
            // An offset of 512 is half a unit in the 10-bit fixed point. State 3 counts as moving
            // regardless of offset.
            int movingX = !((getOffsetX(node.id) < 0 ? -getOffsetX(node.id) : getOffsetX(node.id)) >= 512 ||
                    getState(node.id) == 3) ? 0 : 1;
            int movingY =
                    !((getOffsetY(node.id) < 0 ? -getOffsetY(node.id) : getOffsetY(node.id)) >= 512 ||
                            getState(node.id) == 3) ? 0 : 1;
            int moving = (movingX != 0 || movingY != 0) ? 1 : 0;
            int wasMoving = (node.motionFlags & 1) != 0 ? 1 : 0;
            // Event 8388608 is fired once, on the step where movement stops. motionFlags bit 0 holds the
            // previous step's state.
            if (moving == 0 && wasMoving != 0) {
                fireEvent(node.id, 8388608);
            }
            node.motionFlags &= 0xFFFFFFFE;
            if (moving != 0) node.motionFlags |= 1;
        }
    }

    private static void refreshNode(UiNode node) {
        // A release here may remove this node, so unused is checked right after.
        tryReleaseNode();
        if (node.unused) return;
        int id = node.id;
        switch (nodes[findNodeIndex(id)].kind) {
            case 1:
                refreshValue(id);
                break;
            case 3:
                int optionIndex = getIntAttr(id, 0);
                // attr 0 is an index into flagBytes, and -1 leaves the check state untouched.
                if (optionIndex != -1) setChecked(id, flagBytes[optionIndex] != 0);
                break;
            default:
                break;
        }
        for (int i = 0; i < node.childCount; ++i)
            refreshNode(nodes[getChildSlot(node, i)]);
        tryReleaseNode();
    }

    private static void computeBounds(int nodeId) {
        // Results are parent-relative: childMinX is min x, childMinY is min y, childMaxRight is max
        // right and childMaxBottom is max bottom. A node with no children leaves the MAX/MIN starting
        // values.
        childMinX = Integer.MAX_VALUE;
        childMinY = Integer.MAX_VALUE;
        childMaxRight = Integer.MIN_VALUE;
        childMaxBottom = Integer.MIN_VALUE;
        UiNode node = nodes[findNodeIndex(nodeId)];
        for (int i = 0; i < node.childCount; ++i) {
            UiNode child = nodes[findNodeIndex(node.children[i])];
            if (childMinX > child.x) childMinX = child.x;
            if (childMinY > child.y) childMinY = child.y;
            if (childMaxRight < child.x + child.width) childMaxRight = child.x + child.width;
            if (childMaxBottom < child.y + child.height) childMaxBottom = child.y + child.height;
        }
    }

    private static void paintScene() {
        paintNode(nodes[0]);
    }

    private static int createNode(int nodeType, int parent, int x, int y, int w, int h, boolean painted) {
        UiNode node = createWidget(nodeType, parent);
        node.x = x;
        node.y = y;
        node.width = w;
        node.height = h;
        if (painted) node.flags |= 64;
        return node.id;
    }

    private static int createNamedNode(int nodeType, int parent, String name, int x, int y, int w, int h) {
        int id = createNode(nodeType, parent, x, y, w, h, true);
        setNodeName(id, name);
        addFlag(id, 128);
        addFlag(id, 2048);
        addFlag(id, 4096);
        return id;
    }

    private static boolean isDisabledOrRemoved(int nodeId) {
        int state = getState(nodeId);
        // Only states 4 and 5 count.
        return state == 5 || state == 4;
    }

    /**
     * Bounds are in whole units and land in motion 8 to 11 in the order maxX, minX, maxY, minY (as
     * clampX, clampY and setPosition read them).
     * Integer.MIN_VALUE or Integer.MAX_VALUE disables a side.
     */
    private static void setScrollLimits(int nodeId, int lowX, int lowY, int highX, int highY) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        initAnimTracks(node);
        node.motion[8] = highX;
        node.motion[10] = highY;
        node.motion[9] = lowX;
        node.motion[11] = lowY;
    }

    private static boolean isValidNode(int nodeId) {
        return findNodeIndex(nodeId) != -1;
    }

    private static int getState() {
        return inputMode;
    }

    private static void setNodeProperty(int nodeId, int index, int value) {
        // the 0x8000 bit marks a value given in whole units, stored shifted by 10
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            value <<= 10;
        }
        UiNode node = nodes[findNodeIndex(nodeId)];
        initAnimTracks(node);
        node.motion[index] = value;
    }

    private static int getNodeProperty(int nodeId, int index) {
        UiNode node = nodes[findNodeIndex(nodeId)];
        initAnimTracks(node);
        if ((index & 0x8000) != 0) {
            // The arithmetic shift rounds down, so 1500 reads as 1 and -1 reads as -1.
            return node.motion[index & ~0x8000] >> 10;
        }
        return node.motion[index];
    }

    /**
     * Returns the fixed-point push that brings x back inside the bounds, or 0 when it is already
     * inside. For example, minX 5 is 5120, so x 4000 gives 1120. Bounds must stay within about
     * ±2097151 so the shift by 10 does not overflow.
     */
    private static int clampX(UiNode node, int x) {
        int forceX = 0;
        if (node.motion != null) {
            int minX = node.motion[9];
            int maxX = node.motion[8];
            if (x < (minX << 10) && minX != Integer.MIN_VALUE) {
                forceX = (minX << 10) - x;
            }
            // When both checks hit, the max bound wins.
            if (x > (maxX << 10) && maxX != Integer.MAX_VALUE) {
                forceX = (maxX << 10) - x;
            }
        }
        return forceX;
    }

    /**
     * Same rule as clampX, using motion[11] and motion[10].
     */
    private static int clampY(UiNode node, int y) {
        int forceY = 0;
        if (node.motion != null) {
            int minY = node.motion[11];
            int maxY = node.motion[10];
            if (y < (minY << 10) && minY != Integer.MIN_VALUE) {
                forceY = (minY << 10) - y;
            }
            if (y > (maxY << 10) && maxY != Integer.MAX_VALUE) {
                forceY = (maxY << 10) - y;
            }
        }
        return forceY;
    }

	private static void setPosition(int nodeId, int x, int y)
	{
		UiNode node = nodes[findNodeIndex(nodeId)];
		if (x != Integer.MIN_VALUE)
		{
			if  (x < node.motion[9])
			{
				x = node.motion[9];
			}
			if  (x > node.motion[8])
			{
				x = node.motion[8];
			}
			// Setting the previous position equal to the new one zeroes the speed, and any pending
			// X target is cancelled.
			node.motion[2] = (node.motion[0] = x << 10);
			node.motion[28] = Integer.MIN_VALUE;
		}
		if (y != Integer.MIN_VALUE)
		{
			if (y < node.motion[11])
			{
				y = node.motion[11];
			}
			if (y > node.motion[10])
			{
				y = node.motion[10];
			}
			// Same as X: zero Y speed and drop the pending Y target.
			node.motion[3] = (node.motion[1] = y << 10);
			node.motion[29] = Integer.MIN_VALUE;
		}
	}

	private static void setTarget(int nodeId, int targetX, int targetY)
	{
		UiNode node = nodes[findNodeIndex(nodeId)];
		if (targetX != Integer.MIN_VALUE)
		{
			if (targetX < node.motion[9])
			{
				targetX = node.motion[9];
			}
			if (targetX > node.motion[8])
			{
				targetX = node.motion[8];
			}
			// The target is clamped to the bounds and stored in fixed point, so 12 becomes 12288.
			node.motion[28] = (targetX << 10);
		}
		if (targetY != Integer.MIN_VALUE)
		{
			if (targetY < node.motion[11])
			{
				targetY = node.motion[11];
			}
			if (targetY > node.motion[10])
			{
				targetY = node.motion[10];
			}
			node.motion[29] = (targetY << 10);
		}
	}

	private static int getFrameValue(int nodeId)
	{
		UiNode node = nodes[findNodeIndex(nodeId)];
		int val = node.motion[27];
		switch (node.motion[21])
		{
			case 1: 
				return val;
			case 2: 
			case 3: 
				// In modes 2 and 3 the frame is a pixel coordinate; this returns it as fixed-point
				// steps of motion[24], so 48 with a step of 16 gives 3072 (3.0).
				return (val << 10) / node.motion[24];
		}
		return 0;
	}

	// Positions and speeds are fixed point with 10 fractional bits.
	private static void updatePhysics(UiNode node)
	{
		if (node.motion != null)
		{
			int posX = node.motion[0];
			int posY = node.motion[1];
			int homeX = node.motion[6];
			int homeY = node.motion[7];
			int goalX = node.motion[4];
			int goalY = node.motion[5];
			int minX = node.motion[9];
			int maxX = node.motion[8];
			int minY = node.motion[11];
			int maxY = node.motion[10];
			int prevX = node.motion[2];
			int prevY = node.motion[3];
			int targetX = node.motion[28];
			int targetY = node.motion[29];
			int homeGainX = node.motion[12];
			int homeGainY = node.motion[13];
			int boundsGainX = node.motion[14];
			int boundsGainY = node.motion[15];
			int brakeX = node.motion[16];
			int brakeY = node.motion[17];
			int friction = node.motion[18];
			int maxVelX = node.motion[22];
			int maxVelY = node.motion[23];
			int frame = node.motion[27];
			int anchorX = node.motion[30] << 10;
			int anchorY = node.motion[31] << 10;
			// Flag 0x200 enables the Y link term and 0x100 the X one; a disabled axis gets no link
			// force.
			boolean linkYOn = (node.flags & 0x200) != 0;
			boolean linkXOn = (node.flags & 0x100) != 0;
			int homeOffsetX = homeX - goalX;
			int homeOffsetY = homeY - goalY;
			int linkX = clampX(node, posX);
			int linkY = clampY(node, posY);
			if (!linkYOn) {
				linkY = 0;
			}
			if (!linkXOn) {
				linkX = 0;
			}
			int speedX = posX - prevX;
			int speedY = posY - prevY;
			long linkForceY = boundsGainY * linkY;
			long homeForceY = homeGainY * homeOffsetY;
			long linkForceX = boundsGainX * linkX;
			long homeForceX = homeGainX * homeOffsetX;
			int snapMode = node.motion[21];
			int velX = 0;
			int velY = 0;
			if (snapMode != 0) {
				int relY = node.motion[26];
				int relX = node.motion[25];
				int signX = speedX == 0 ? 0 : speedX < 0 ? -1 : 1;
				int signY = speedY == 0 ? 0 : speedY < 0 ? -1 : 1;
				long overX = speedX - (long) signX * brakeX;
				long overY = speedY - (long) signY * brakeY;
				long stopDistX = signX * (overX * overX / brakeX) >> 1;
				long stopDistY = signY * (overY * overY / brakeY) >> 1;
				int extraVelX = 0;
				int extraVelY = 0;
				// The anchor pull is a constant motion[32] or motion[33] pixels per tick toward
				// the anchor, or zero when exactly on it.
				if (posX - anchorX > 0) {
					extraVelX = -node.motion[32] << 10;
				}
				if (posX - anchorX < 0) {
					extraVelX = node.motion[32] << 10;
				}
				if (posY - anchorY > 0) {
					extraVelY = -node.motion[33] << 10;
				}
				if (posY - anchorY < 0) {
					extraVelY = node.motion[33] << 10;
				}
				if (snapMode == 1)
				{
					int landX = (relX << 10) - (int) stopDistX;
					int landY = (relY << 10) - (int) stopDistY;

					int index = node.motion[24];
					// Shift binds looser than addition, so the sum is taken before converting to
					// pixels.
					int stopChild = findChildNear(node.id, extraVelX + landX >> 10, extraVelY + landY >> 10, index);
					int currentChild = findChildNear(node.id, (extraVelX >> 10) + relX, (extraVelY >> 10) + relY, index);
					if ((stopChild != -1) && (currentChild != -1))
					{
						if (stopChild == currentChild)
						{
							UiNode snapChild = nodes[findNodeIndex(stopChild)];
							if (frame != currentChild)
							{
								setEventParam(0, stopChild);
								node.motion[27] = stopChild;

								fireEvent(node.id, 65536);
								frame = currentChild;
							}
							if ((node.state == 0) || (node.state == 1))
							{
								int locX = (posX >> 10) + snapChild.x;
								int locY = (posY >> 10) + snapChild.y;
								// Bits of motion[24] move the reference point: 0x1 to horizontal
								// centre, 0x8 to right edge, 0x2 to vertical centre, 0x20 to
								// bottom.
								if ((index & 0x1) != 0) {
									locX += (snapChild.width >> 1);
								}
								if ((index & 0x8) != 0) {
									locX += snapChild.width;
								}
								if ((index & 0x2) != 0) {
									locY += (snapChild.height >> 1);
								}
								if ((index & 0x20) != 0) {
									locY += snapChild.height;
								}
								// Parsed as (relX - locX) << 10: the pixel gap becomes a
								// fixed-point pull.
								velX = relX - locX << 10;
								velY = relY - locY << 10;
							}
						}
					}
				}
				if ((snapMode == 2) || (snapMode == 3))
				{
					int index = node.motion[24];
					if (snapMode == 2)
					{
						int tempX = roundToMultiple(extraVelX + posX + (int) stopDistX, index);
						int resultX = roundToMultiple(extraVelX + posX, index);
						if (tempX >> 10 < minX) {
							tempX = minX << 10;
						}
						if (resultX >> 10 < minX) {
							resultX = minX << 10;
						}
						if (tempX >> 10 > maxX) {
							tempX = maxX << 10;
						}
						if (resultX >> 10 > maxX) {
							resultX = maxX << 10;
						}
						// Adding 512 (half of 1024) rounds to the nearest pixel, so 5720 gives 6.
						if (frame != tempX + 512 >> 10)
						{
							// Adding index / 2 before dividing rounds to the nearest multiple of
							// index.
							setEventParam(0, (tempX + index / 2) / index);

							fireEvent(node.id, 65536);
							frame = tempX + 512 >> 10;
						}
						if ((tempX == resultX) && ((node.state == 0) || (node.state == 1)))
						{
							velX = tempX - posX;
						}
					}
					if (snapMode == 3)
					{
						int tempY = roundToMultiple(extraVelY + posY + (int) stopDistY, index);
						int resultY = roundToMultiple(extraVelY + posY, index);
						if (tempY >> 10 < minY) {
							tempY = minY << 10;
						}
						if (resultY >> 10 < minY) {
							resultY = minY << 10;
						}
						if (tempY >> 10 > maxY) {
							tempY = maxY << 10;
						}
						if (resultY >> 10 > maxY) {
							resultY = maxY << 10;
						}
						if (frame != tempY >> 10)
						{
							setEventParam(0, tempY / index);
							fireEvent(node.id, 65536);
							frame = tempY >> 10;
						}
						if ((tempY == resultY) && ((node.state == 0) || (node.state == 1)))
						{
							velY = tempY - posY;
						}
					}
				}
			}
			int distX = 0;
			int distY = 0;
			if (targetX != Integer.MIN_VALUE)
			{
				distX = targetX - posX;
				// Arithmetic shift makes this true only for 0 <= distX < 1024, so the target
				// clears once reached from below within one pixel.
				if (distX >> 10 == 0) {
					node.motion[28] = Integer.MIN_VALUE;
				}
			}
			if (targetY != Integer.MIN_VALUE)
			{
				distY = targetY - posY;
				if (distY >> 10 == 0) {
					node.motion[29] = Integer.MIN_VALUE;
				}
			}
			// While a target is pending, it replaces the snap pull on that axis.
			if (distX != 0) {
				velX = 0;
			}
			if (distY != 0) {
				velY = 0;
			}
			long snapForceX = maxVelX * velX;
			long snapForceY = maxVelY * velY;
			long targetForceX = maxVelX * distX;
			long targetForceY = maxVelY * distY;
			int forceX = (int) (homeForceX + linkForceX + snapForceX + targetForceX >> 10);

			int forceY = (int) (homeForceY + linkForceY + snapForceY + targetForceY >> 10);

			// Forces are capped at 35 times motion[19] or motion[20] per tick.
			int forceCapX = 35 * node.motion[19];
			int forceCapY = 35 * node.motion[20];
			if (forceX < -forceCapX) {
				forceX = -forceCapX;
			} else if (forceX > forceCapX) {
				forceX = forceCapX;
			}
			if (forceY < -forceCapY) {
				forceY = -forceCapY;
			} else if (forceY > forceCapY) {
				forceY = forceCapY;
			}
			int nextSpeedX = forceX + speedX;
			int nextSpeedY = forceY + speedY;

			int brakeAmountX = brakeX;
			int brakeAmountY = brakeY;
			if ((linkX != 0) || (homeOffsetX != 0)) {
				brakeAmountX = brakeX * friction;
			}
			if ((linkY != 0) || (homeOffsetY != 0)) {
				brakeAmountY = brakeY * friction;
			}
			// brake towards zero, never past it
			int brakeStepX = brakeAmountX * -(nextSpeedX == 0 ? 0 : nextSpeedX < 0 ? -1 : 1);

			int brakeStepY = brakeAmountY * -(nextSpeedY == 0 ? 0 : nextSpeedY < 0 ? -1 : 1);
			if ((brakeStepX < 0 ? -brakeStepX : brakeStepX) > (nextSpeedX < 0 ? -nextSpeedX : nextSpeedX)) {
				brakeStepX = -nextSpeedX;
			}
			if ((brakeStepY < 0 ? -brakeStepY : brakeStepY) > (nextSpeedY < 0 ? -nextSpeedY : nextSpeedY)) {
				brakeStepY = -nextSpeedY;
			}
			nextSpeedX += brakeStepX;
			nextSpeedY += brakeStepY;

			// This is the force sum divided by the sum of the active coefficients, an estimate of
			// the remaining distance.
			int remainingY = (int) ((targetForceY + snapForceY + linkForceY + homeForceY)
					/ ((linkY != 0 ? boundsGainY : 0) + homeGainY + (velY != 0 ? maxVelY : 0) + (distY != 0 ? maxVelY : 0)));
			int pendingY = nextSpeedY + (forceY >> 1);
			int absPendingY;
			// When the step heads the same way as that estimate but is larger, both terms are
			// scaled by |estimate| / |step| and halved.
			if (forceY != 0
					&& (pendingY == 0 ? 0 : pendingY < 0 ? -1 : 1) == (remainingY == 0 ? 0 : remainingY < 0 ? -1 : 1)
					&& (remainingY < 0 ? -remainingY : remainingY) < (pendingY < 0 ? -pendingY : pendingY)
					&& (absPendingY = pendingY < 0 ? -pendingY : pendingY) > 0)
			{
				int absRemainingY = remainingY < 0 ? -remainingY : remainingY;
				forceY = (int) (((long) (int) ((long) absRemainingY * forceY >> 10) << 10) / absPendingY) >> 1;
				nextSpeedY = (int) (((long) (int) ((long) absRemainingY * nextSpeedY >> 10) << 10) / absPendingY) >> 1;
			}
			int remainingX = (int) ((targetForceX + snapForceX + linkForceX + homeForceX)
					/ ((linkX != 0 ? boundsGainX : 0) + homeGainX + (velX != 0 ? maxVelX : 0) + (distX != 0 ? maxVelX : 0)));
			int pendingX = nextSpeedX + (forceX >> 1);
			int absPendingX;
			if (forceX != 0
					&& (pendingX == 0 ? 0 : pendingX < 0 ? -1 : 1) == (remainingX == 0 ? 0 : remainingX < 0 ? -1 : 1)
					&& (remainingX < 0 ? -remainingX : remainingX) < (pendingX < 0 ? -pendingX : pendingX)
					&& (absPendingX = pendingX < 0 ? -pendingX : pendingX) > 0)
			{
				int absRemainingX = remainingX < 0 ? -remainingX : remainingX;
				forceX = (int) (((long) (int) ((long) absRemainingX * forceX >> 10) << 10) / absPendingX) >> 1;
				nextSpeedX = (int) (((long) (int) ((long) absRemainingX * nextSpeedX >> 10) << 10) / absPendingX) >> 1;
			}
			if (nextSpeedX < -forceCapX) {
				nextSpeedX = -forceCapX;
			} else if (nextSpeedX > forceCapX) {
				nextSpeedX = forceCapX;
			}
			if (nextSpeedY < -forceCapY) {
				nextSpeedY = -forceCapY;
			} else if (nextSpeedY > forceCapY) {
				nextSpeedY = forceCapY;
			}
			// The step is the braked speed plus half of this tick's force.
			int xSpd = nextSpeedX + (forceX >> 1);
			int ySpd = nextSpeedY + (forceY >> 1);

			node.motion[34] = xSpd;
			node.motion[35] = ySpd;
			int newX = posX + xSpd;
			int newY = posY + ySpd;

			// The old position must become the previous one before the new one is written, or next
			// tick's speed would be lost.
			node.motion[2] = posX;
			node.motion[3] = posY;
			node.motion[6] = homeX;
			node.motion[7] = homeY;
			node.motion[0] = newX;
			node.motion[1] = newY;
			node.motion[27] = frame;
		}
		// Children are updated after their parent, even when the parent itself has no motion.
		for (int i = 0; i < node.childCount; i++) {
			updatePhysics(nodes[findNodeIndex(node.children[i])]);
		}
	}

	private static int getOffsetX(int nodeId) {
		// The last per-tick step in fixed point, set by updatePhysics.
		return nodes[findNodeIndex(nodeId)].motion[34];
	}

	private static int getOffsetY(int nodeId) {
		return nodes[findNodeIndex(nodeId)].motion[35];
	}

	/**
	 * The argument is unused; the state always becomes 1. The call does nothing if already in
	 * state 1, and otherwise selects the hovered node, or node 0 if none is hovered.
	 */
	private static void enterInputMode(int aState)
	{
		if (1 != inputMode)
		{
			int lastState = inputMode;
			inputMode = 1;
			if (hoveredNode != -1) {
				selectNode(hoveredNode);
			} else {
				selectNode(0);
			}
			if (lastState == 1) {
				selectNode(-1);
			}
		}
	}

	private static void setEventParam(int index, int value) {
		eventParams[index] = value;
	}

	private static boolean hasMotion(int nodeId) {
		// Only nodes with a motion array take part in updatePhysics.
		if (nodes[findNodeIndex(nodeId)].motion != null) {
			return true;
		}
		return false;
	}

	private static int getEventArg(int index) {
		return eventParams[index];
	}

    /**
     * Does nothing before objects are ready or for id -1. An event the object does not accept
     * climbs parent by parent until one accepts it or the parent id is -1.
     */
    private static void fireEvent(int objectId, int event) {
        if (!eventsEnabled) {
            return;
        }
        if (objectId == -1) {
            return;
        }
        UiNode object = nodes[findNodeIndex(objectId)];
        // events the object does not listen to bubble up to its parent
        if ((event & object.eventMask) == 0) {
            fireEvent(object.parentId, event);
            return;
        }
        // remember when each event bit was last seen
        int bits = event;
        // Only the low 24 bits are recorded; an event carrying several bits stamps each of them.
        for (int bit = 0; bit < 24; bit++) {
            if ((bits & 1) == 1) {
                object.eventTimes[bit] = gameClock;
            }
            bits >>= 1;
        }
        // These compare for equality, so the world position is stored only when the event is
        // exactly that single bit.
        if (event == 128) {
            object.motion[30] = getScreenX(objectId);
        }
        if (event == 4096) {
            object.motion[31] = getScreenY(objectId);
        }
        if ((event == 4 || event == 16) && (object.flags & 0x800) != 0) {
            activateAttached(object.attachedId);
        }
        // Slots are shifted by copying fields, so each Trigger instance stays in its array slot.
        // The t-- rechecks the slot that just received the next trigger, so adjacent matches are
        // all removed. Slots at or past keyTriggerCount keep leftover copies and must not be read.
        if (event == 131072) {
            // drop every trigger that targets this object
            for (int t = 0; t < keyTriggerCount; t++) {
                if (effects[t].targetId == objectId) {
                    keyTriggerCount--;
                    for (int k = t; k < keyTriggerCount; k++) {
                        int next = k + 1;
                        effects[k].condition = effects[next].condition;
                        effects[k].targetId = effects[next].targetId;
                        effects[k].action = effects[next].action;
                        effects[k].startTime = effects[next].startTime;
                    }
                    t--;
                }
            }
        }
        if (object.kind != 0) {
            switch (nodes[findNodeIndex(objectId)].kind) {
                case 1:
                    {
                        int subtype = getState(objectId);
                        // A negative param 0 means the object is bound to no setting. Setting 2
                        // also drives flagBytes[0]: 0 when setting 2 is 0, otherwise 1.
                        if (event == 4194304) {
                            int setting = getIntAttr(objectId, 0);
                            byte value = (byte) getCurrentValue(objectId);
                            if (setting >= 0) {
                                flagBytes[setting] = value;
                                if (setting == 2) {
                                    if (flagBytes[2] == 0) {
                                        flagBytes[0] = 0;
                                    } else {
                                        flagBytes[0] = 1;
                                    }
                                    setVolume(flagBytes[2]);
                                }
                                onOptionSelected(setting);
                            }
                        }
                        // For event 65536 the object is pressed unless its subtype is 3; for any
                        // other event it is pressed only on 256 or 8192.
                        if (event == 65536 ? subtype != 3 : event == 256 || event == 8192) {
                            refreshValue(objectId);
                        }
                        // The dominant drag axis decides. A vertical control increases on an
                        // upward drag (dy < 0), a horizontal one on a rightward drag. Equal
                        // magnitudes change nothing. Example: dx 3, dy -10 on a vertical control
                        // adds one step (param 5).
                        if (event == 2097152) {
                            int dx = getEventArg(0);
                            int dy = getEventArg(1);
                            boolean vertical = getIntAttr(objectId, 4) != 0;
                            boolean increase = false;
                            boolean decrease = false;
                            if (vertical) {
                                if ((dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy)) {
                                    if (dy < 0) {
                                        increase = true;
                                    }
                                    if (dy > 0) {
                                        decrease = true;
                                    }
                                }
                            } else if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                                if (dx > 0) {
                                    increase = true;
                                }
                                if (dx < 0) {
                                    decrease = true;
                                }
                            }
                            int step = getIntAttr(objectId, 5);
                            if (increase) {
                                setSliderValue(objectId, getCurrentValue(objectId) + step);
                            }
                            if (decrease) {
                                setSliderValue(objectId, getCurrentValue(objectId) - step);
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        if (event == 64) {
                            setChecked(objectId, !isChecked(objectId));
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        int[] params = object.params;
        if (event == 64) {
            savedTextCentered = getState() == 1;
        }
        savedTextCentered = true;
        getNodeParam(objectId, 0);
        if (event == 4194304) {
            setVolume(getCurrentValue(objectId));
            return;
        }
        if (event == 64) {
            int command;
            // Commands 11/12 scroll the list and 14/15 the page by +220/-220, only when that
            // scroller exists.
            if ((command = params[0]) == 11 && listPanelNode > -1) {
                setPosition(listPanelNode, getX(listPanelNode), 220);
            } else if (command == 12 && listPanelNode > -1) {
                setPosition(listPanelNode, getX(listPanelNode), -220);
            } else if (command == 14 && mainMenuPanelNode > -1) {
                setPosition(mainMenuPanelNode, getX(mainMenuPanelNode), 220);
            } else if (command == 15 && mainMenuPanelNode > -1) {
                setPosition(mainMenuPanelNode, getX(mainMenuPanelNode), -220);
            } else {
                if (command == 7 || command == 8) {
                    // Command 7 on an open panel in touch mode confirms through dialogLeftButton
                    // before the dialog or menu handling below.
                    if (command == 7 && dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0 && dialogLeftButton != -1 && getState() == 1) {
                        clickDialogButton(16640, dialogLeftButton);
                    }
                    if (blink) {
                        if (command == 7) {
                            runMenuAction(14, 1);
                        } else if (command == 8) {
                            runMenuAction(15, 1);
                        }
                    } else if ((!gameInProgress || !inGame && gameInProgress) && command == 8) {
                        if (!inGame && gameInProgress && (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 2) {
                            closePopup();
                        }
                        handleBack();
                    }
                }
                if (command != 10) {
                    if (command != 6 && command != 5) {
                        if (command == 16640 || command == 16896) {
                            clickDialogButton(command, objectId);
                            return;
                        }
                        if (gameInProgress) {
                            int menuId = getMenuId();
                            // gameInProgress is already true here, so this runs for any command
                            // other than 7 and 8, or for any command while the menu is closed.
                            // Commands 7 and 8 with the menu open take the else branch.
                            if (command != 7 && command != 8 || !inGame && gameInProgress) {
                                switch (menuId) {
                                    case 0:
                                        {
                                            if (!inGame && gameInProgress) {
                                                break;
                                            }
                                            if (!levelAdvanced && isMenuScrolling) {
                                                // page buttons
                                                if (command >= 100 && command < 110) {
                                                    // Page buttons 100 to 109 map to page command - 100.
                                                    // Pages beyond zoneOfLevel(flagBytes[4]) are
                                                    // ignored, and tapping the current page does
                                                    // nothing.
                                                    if (command - 100 > zoneOfLevel(flagBytes[4])) {
                                                        break;
                                                    }
                                                    if (selectedZone != command - 100) {
                                                        selectZone(command);
                                                        refreshPage(selectedZone);
                                                    }
                                                }
                                                // level items on the current page
                                                if (command > 20050 && command <= 20050 + zoneLevelCount(selectedZone) && selectedZone > -1) {
                                                    int item = getLevelNode(command - 20050 - 1);
                                                    int requiredLevel = getNodeParam(item, 0) - 10050;
                                                    if (getNodeParam(item, 0) == selectedLevel + 10050) {
                                                        startLevel();
                                                    } else if (requiredLevel <= flagBytes[4]) {
                                                        if (item == -1) {
                                                            break;
                                                        }
                                                        int parent;
                                                        // Centres the tapped level in its parent's width.
                                                        // Example: parent 240 wide, item 40 wide at x 300:
                                                        // offset = -120 + 20 = -100, parent x = -300 + 100 =
                                                        // -200. The item centre (320) then lands at 120.
                                                        int offset = -(getWidthOf(parent = getParent(item)) >> 1) + (getWidthOf(item) >> 1);
                                                        setPosition(parent, -getX(item) - offset, 0);
                                                    }
                                                }
                                                if (objectId == selectionBox) {
                                                    startLevel();
                                                }
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                            } else {
                                // Given that a panel other than the previous one is open with
                                // state > 0, the inner test reduces to state != 2. Only a panel in
                                // state 2 lets commands 7 and 8 through.
                                if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0 && (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0 || dialogQueue[dialogHead].stage != 2)) {
                                    return;
                                }
                                // In touch mode with a confirm or cancel target, command 7 with
                                // only a cancel target sends 16896 and sets ignoreNextFire; every
                                // other case sends 16640.
                                if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0 && (dialogLeftButton != -1 || dialogRightButton != -1) && getState() == 1) {
                                    int commandId = 16640;
                                    if (command == 7 && dialogLeftButton == -1 && dialogRightButton != -1) {
                                        commandId = 16896;
                                        ignoreNextFire = true;
                                    }
                                    clickDialogButton(commandId, dialogLeftButton);
                                    return;
                                }
                                if (menuId != 12 || getState() != 1) {
                                    handleSoftKey(command == 7);
                                    return;
                                }
                            }
                        }
                    } else {
                        // Command 5 is ignored until mainMenuTime reaches params[3] + 75.
                        if (command == 5) {
                            int delay = params[3];
                            if (mainMenuTime < delay + 75) {
                                return;
                            }
                        }
                        // Outside a dialog only subtypes 1 and 2 forward their attribute-1 key
                        // code as an event. It is dropped while busy when the popup type matches
                        // 44.
                        if (!blink) {
                            if (getState(objectId) != 1 && getState(objectId) != 2) {
                                return;
                            }
                            int keyCode = getNodeParam(objectId, 1);
                            if (isBusy() && keyMatches(44, menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0)) {
                                return;
                            }
                            runMenuAction(keyCode, 1);
                            return;
                        }
                    }
                    return;
                }
                // Command 10 in touch mode on subtype 1 or 2 switches between 0 and 64: 64 when
                // flagBytes[2] is 0, else 0.
                if (getState() == 1 && (getState(objectId) == 1 || getState(objectId) == 2)) {
                    applyMask(objectId, 4194304, true);
                    int value = 0;
                    if (flagBytes[2] == 0) {
                        value = 64;
                    }
                    setSliderValue(objectId, value);
                }
            }
        } else {
            if (event == 1) {
                playClick(1);
                return;
            }
            if (event == 65536) {
                int target = objectId;
                if (!gameInProgress) {
                    if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 16) {
                        // Attribute 0 minus 1000 must fall in 0..21 to open a gallery entry.
                        // Example: attribute 1005 gives index 5 and view 108.
                        int index = getNodeParam(target = getEventArg(0), 0);
                        index -= 1000;
                        if (index >= 0 && index <= 21) {
                            selectedAchievement = index;
                            setDialogStage(3);
                            loadGallery();
                            enqueueDialog(7, 103 + selectedAchievement, -1, -1);
                        }
                    }
                    // With popup type 11 the event is redirected to the object under input 0.
                    if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 11) {
                        target = getEventArg(0);
                    }
                }
                if (gameInProgress) {
                    switch (getMenuId()) {
                        case 0:
                            {
                                if (!inGame && gameInProgress) {
                                    break;
                                }
                                int hovered;
                                int attr;
                                // Attributes 10050 to 10125 give selectedLevel 0 to 75, which is
                                // also stored in flagBytes[5]. This applies only when the event
                                // targets the current page's level button.
                                if (target != tickClock && (hovered = getEventArg(0)) >= -1 && isVisible(hovered) && selectedZone >= 0 && (attr = getNodeParam(hovered, 0)) >= 10050
                                        && attr <= 10125 && target == zoneNodes[selectedZone]) {
                                    selectedLevel = attr - 10050;
                                    savedZoneScroll[0] = getScreenX(zoneNodes[selectedZone]);
                                    flagBytes[5] = (byte) selectedLevel;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs inside its own event context; eventParams[0] holds the key code while handlers run. There
     * is a single return, so the push always gets its matching pop.
     */
    private static boolean handleKey(int keyCode, boolean pressed) {
        int previousObject = focusWidget;
        int mode = inputMode;
        pushEventContext(1);
        eventParams[0] = keyCode;
        fireEvent(focusWidget, pressed ? 1 : 2);
        int result = 0;
        // Triggers and focus moves are handled only in input mode 1 or for keys matching 42.
        if (mode == 1 || keyMatches(keyCode, 42)) {
            int outcome = 0;
            if (pressed) {
                boolean triggered = false;
                int round = 0;
                int fired;
                // Each round rescans the whole list and runs only the round-th match, because a
                // fired action can change the trigger list. The loop ends at the first round that
                // finds no match. A match with a disabled target still counts and sets the
                // outcome, but its action is skipped.
                do {
                    // run the round-th trigger that matches this key
                    int found = -1;
                    int matchIndex = 0;
                    for (int t = 0; t < keyTriggerCount; t++) {
                        if (keyMatches(keyCode, effects[t].condition) && isVisible(effects[t].targetId) && gameClock > effects[t].startTime) {
                            if (matchIndex == round) {
                                int target = effects[t].targetId;
                                int action = effects[t].action;
                                if (!isDisabledOrRemoved(target)) {
                                    switch (action) {
                                        case 0:
                                            if (inputMode == 1) {
                                                selectNode(target);
                                            }
                                            break;
                                        case 1:
                                            {
                                                int halfWidth = getWidthOf(target) >> 1;
                                                eventParams[2] = halfWidth;
                                                int halfHeight = getHeightOf(target) >> 1;
                                                eventParams[3] = halfHeight;
                                                fireEvent(target, 64);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                found = effects[t].targetId;
                            }
                            matchIndex++;
                        }
                    }
                    fired = found;
                    if (found != -1) {
                        triggered = true;
                        // The outcome follows the last matched trigger: 2 when its target is
                        // visible and lacks flag 0x400, 3 otherwise.
                        if (isVisible(fired) && (nodes[findNodeIndex(fired)].flags & 0x400) == 0) {
                            outcome = 2;
                        } else {
                            outcome = 3;
                        }
                    }
                    round++;
                } while (fired != -1);
                if (!triggered) {
                    // no trigger took the key: use it to move the focus
                    boolean moved = false;
                    int before = focusWidget;
                    // Each key class maps to one focus step. 196616 activates the focused object
                    // without moving.
                    if (keyMatches(keyCode, 131074)) {
                        moveSelectionBy(0, 1);
                        moved = true;
                    } else if (keyMatches(keyCode, 131072)) {
                        moveSelectionBy(0, -1);
                        moved = true;
                    } else if (keyMatches(keyCode, 131076)) {
                        moveSelectionBy(-1, 0);
                        moved = true;
                    } else if (keyMatches(keyCode, 131078)) {
                        moveSelectionBy(1, 0);
                        moved = true;
                    } else if (keyMatches(keyCode, 196616)) {
                        fireEvent(focusWidget, 64);
                    }
                    // Outcome 3 results only when focus moves between two objects that both carry
                    // flag 0x400. Any other real move gives 1.
                    if (moved && before != focusWidget) {
                        boolean wasFlagged = (nodes[findNodeIndex(before)].flags & 0x400) != 0;
                        boolean isFlagged = (nodes[findNodeIndex(focusWidget)].flags & 0x400) != 0;
                        if (wasFlagged && isFlagged) {
                            outcome = 3;
                        } else {
                            outcome = 1;
                        }
                    }
                }
            }
            result = outcome;
        }
        boolean previousFlagged = false;
        if (previousObject != -1 && isVisible(previousObject)) {
            previousFlagged = (nodes[findNodeIndex(previousObject)].flags & 0x400) != 0;
        }
        popEventContext();
        // The key counts as handled when focus moved (1). Otherwise it does not count when the
        // outcome is 3 or the focus at entry was visible and flagged 0x400.
        return result != 3 && !previousFlagged || result == 1;
    }

    /**
     * The first two bounds are never positive and the last two never negative. Example: width 200,
     * childMaxRight 240 gives right -40; childMinX 10 gives left -10, clamped to 0.
     */
    private static void updateBounds(int objectId, int reason) {
        updateSize(objectId);
        int height = getHeightOf(objectId);
        int width = getWidthOf(objectId);
        int top = -childMinY;
        int bottom = height - childMaxBottom;
        int left = -childMinX;
        int right = width - childMaxRight;
        setScrollLimits(objectId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
    }

    /**
     * Bounds come from the spread of the child centres. Example: width 100 and child centres at x
     * 20..150 give left 50 - 20 = 30 and right 50 - 150 = -100.
     */
    private static void fitToChildren(int objectId) {
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int count = 0;
        int child = nodes[findNodeIndex(objectId)].childCount > 0 ? nodes[findNodeIndex(objectId)].children[0] : -1;
        while (count < nodes[findNodeIndex(objectId)].childCount) {
            int centerX = getX(child) + (getWidthOf(child) >> 1);
            int centerY = getY(child) + (getHeightOf(child) >> 1);
            if (centerX < minX) {
                minX = centerX;
            }
            if (centerX > maxX) {
                maxX = centerX;
            }
            if (centerY < minY) {
                minY = centerY;
            }
            if (centerY > maxY) {
                maxY = centerY;
            }
            int[] children = nodes[findNodeIndex(objectId)].children;
            count++;
            // The modulo keeps the index in range on the final pass; that last fetch wraps to
            // children[0] and is not used.
            child = children[count % nodes[findNodeIndex(objectId)].childCount];
        }
        int halfWidth = getWidthOf(objectId) >> 1;
        int halfHeight = getHeightOf(objectId) >> 1;
        int top = halfHeight - minY;
        int bottom = halfHeight - maxY;
        int left = halfWidth - minX;
        int right = halfWidth - maxX;
        setScrollLimits(objectId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
        setNodeProperty(objectId, 21, 1);
        setNodeProperty(objectId, 24, 3);
        setNodeProperty(objectId, 25, getWidthOf(objectId) >> 1);
        setNodeProperty(objectId, 26, getHeightOf(objectId) >> 1);
    }

    private static void alignTo(int objectId, int x, int y, int anchor) {
        UiNode object = nodes[findNodeIndex(objectId)];
        int localX = resolveMoveX(objectId, getScreenX(object.parentId));
        int localY = resolveMoveY(objectId, getScreenY(object.parentId));
        int left = object.x + localX;
        int top = object.y + localY;
        int width = getWidthOf(objectId);
        int height = getHeightOf(objectId);
        // Anchor bits match the LCDUI Graphics constants. In 0xd, 1 centres and 8 takes the right
        // edge; in 0x32, 2 centres and 32 takes the bottom. Anything else uses the left or top
        // edge.
        if ((anchor & 0xd) == 1) {
            left += width >> 1;
        }
        if ((anchor & 0xd) == 8) {
            left += width;
        }
        if ((anchor & 0x32) == 2) {
            top += height >> 1;
        }
        if ((anchor & 0x32) == 32) {
            top += height;
        }
        // move the parent so that the anchor point lands on (x, y)
        setPosition(object.parentId, localX + (x - left), localY + (y - top));
    }

    private static boolean loadScores(int tableId) {
        if (highScores == null) {
            highScores = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = tableId;
        byte[] data;
        // The record name is "420" plus the table id. The layout of 50 ints then 20 UTF strings
        // must match saveScores exactly.
        if ((data = readRecord(new StringBuffer().append("420").append(scoreTableId).toString())) != null) {
            try {
                saveIn = new ByteArrayInputStream(data);
                inputStream = new DataInputStream(saveIn);
                for (int k = 0; k < highScores.length; k++) {
                    highScores[k] = inputStream.readInt();
                }
                for (int k = 0; k < scoreNames.length; k++) {
                    scoreNames[k] = inputStream.readUTF();
                }
                saveIn = null;
                inputStream = null;
            } catch (Exception ex) {}
            // Returns true whenever a record existed; false means defaults were created and saved.
            return true;
        }
        initScores(tableId);
        return false;
    }

    private static boolean saveScores() {
        if (scoreTableId < 0) {
            return false;
        }
        boolean saved = false;
        try {
            saveBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(saveBuffer);
            for (int k = 0; k < highScores.length; k++) {
                dataOut.writeInt(highScores[k]);
            }
            for (int k = 0; k < scoreNames.length; k++) {
                dataOut.writeUTF(scoreNames[k]);
            }
            byte[] data = saveBuffer.toByteArray();
            saveBuffer = null;
            dataOut = null;
            saved = writeRecord(new StringBuffer().append("420").append(scoreTableId).toString(), data);
        } catch (Exception ex) {}
        return saved;
    }

    /**
     * Overwrites table 0 with defaults, then restores scoreTableId to the table that was current
     * before.
     */
    private static void resetScores() {
        int tableId = scoreTableId;
        for (int k = 0; k < 1; k++) {
            initScores(0);
        }
        scoreTableId = tableId;
    }

    /**
     * Layout: [0..9] scores 10000 down to 1000, [10..19] ranks 1..10, [20..29] and [40..49] zero,
     * [30..39] creation time in seconds. Names [0..9] get the default name and [10..19] are empty.
     */
    private static void initScores(int tableId) {
        if (highScores == null) {
            highScores = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = tableId;
        for (int rank = 0; rank < 10; rank++) {
            highScores[rank + 10] = rank + 1;
            highScores[rank] = 10000 - rank * 1000;
            highScores[rank + 20] = 0;
            scoreNames[rank] = "Ace";
            highScores[rank + 40] = 0;
            highScores[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[rank + 10] = "";
        }
        saveScores();
    }

    private static void freeScores() {
        if (highScores != null) {
            for (int k = 0; k < 20; k++) {
                scoreNames[k] = null;
            }
            highScores = null;
            scoreNames = null;
            scoreTableId = -1;
        }
    }

    private static String formatScores(int tableId) {
        // Reloads only when the table changes; otherwise the arrays in memory are used as they
        // are.
        if (scoreTableId != tableId) {
            loadScores(tableId);
        }
        StringBuffer buffer = new StringBuffer();
        for (int rank = 0; rank < 10; rank++) {
            buffer.append('\u0014');
            buffer.append(highScores[rank + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[rank]);
            buffer.append('\u0015');
            buffer.append(highScores[rank]);
        }
        return buffer.toString();
    }

    private static boolean isTimerRunning() {
        // A duration of 0 is never running; the timer ends once gameClock reaches timerStart +
        // scrollDuration.
        if (timerStart + scrollDuration > gameClock) {
            return true;
        }
        return false;
    }

    private static void startTimer(int duration, int scrollAmount) {
        scrollStartPos = textScrollPos;
        timerStart = gameClock;
        scrollDistance = scrollAmount;
        scrollDuration = duration;
        scrollSpeed = 0;
    }

    private static void addDistance(int amount) {
        scrollSpeed += amount;
        // Adding speed always stops the timed speed.
        scrollDistance = 0;
    }

    private static void clampPosition() {
        if (textScrollPos < 0) {
            textScrollPos = 0;
            return;
        }
        // the last line top is stored without the 10-bit fraction
        if (scrollLineCount > 0 && textScrollPos > lineTops[scrollLineCount - 1] << 10) {
            textScrollPos = lineTops[scrollLineCount - 1] << 10;
        }
    }

    private static void advanceScroll() {
        if (messageText == null) {
            return;
        }
        // A zero duration means no timed scroll; the check also keeps the divisions below from
        // dividing by zero.
        if (timerStart + scrollDuration > gameClock && scrollDuration != 0) {
            // eased scroll: slow at both ends of the animation
            int elapsedTime = gameClock - timerStart;
            // Quadratic ease in and out over the whole duration. With duration 200 (half 100):
            // elapsed 20 gives position 4, elapsed 100 gives 100, elapsed 180 gives 196, so
            // position runs 0..duration.
            int offset = elapsedTime - (scrollDuration >> 1);
            int distance = offset < 0 ? -offset : offset;
            int remaining = (scrollDuration >> 1) - distance;
            int eased = remaining * remaining / (scrollDuration >> 1);
            int progress = (scrollDuration >> 1) - eased;
            if (offset < 0) {
                progress = -progress;
            }
            int position = progress + (scrollDuration >> 1);
            // position * scrollDistance must fit in an int: at duration 250 the distance may be at
            // most about 8.5 million fixed units (about 8300 pixels).
            textScrollPos = scrollStartPos + position * scrollDistance / scrollDuration;
            return;
        }

        // Momentum: one step per 10 time units of accumulated frame time, any remainder kept in
        // scrollMomentumTime. Each step scales speed by 920/1024 (1000 becomes 898) and stops it once its
        // size is below 10.
        if (scrollSpeed != 0) {
            scrollMomentumTime += frameTime;
            while (scrollMomentumTime > 10) {
                // The start position moves with the current one during momentum.
                scrollStartPos = textScrollPos += scrollSpeed;
                if ((scrollSpeed = scrollSpeed * 920 >> 10) > -10 && scrollSpeed < 10) {
                    scrollSpeed = 0;
                }
                // Clamp after every step so momentum never accumulates beyond the ends.
                clampPosition();
                scrollMomentumTime -= 10;
            }
        } else {
            textScrollPos = scrollStartPos + scrollDistance;
        }

        clampPosition();

        // textScrollPos >> 10 is the position in pixels; the current line is the one whose top is at
        // or above it and whose next line's top is below it. Only scrollable lines are checked;
        // otherwise currentTextLine keeps its value.
        for (int i = 0; i < scrollLineCount; i++) {
            if (lineTops[i] <= textScrollPos >> 10 && lineTops[i + 1] > textScrollPos >> 10) {
                currentTextLine = i;
                return;
            }
        }
    }

    private static void setTextScrollMode(int scrollMode, boolean remember) {
        if (remember) savedTextScrollMode = scrollMode;
        textScrollMode = scrollMode;
    }

    /**
     * Lays inStr out into text runs, inline frames and line tops within width maxW. Capacity is
     * 300 runs (minus font and color entries), 20 frames and 300 line tops; more throws
     * ArrayIndexOutOfBoundsException. Coordinates are stored as shorts, so they must stay below
     * 32768. With keep set the arguments are kept for reuse. startCentered starts centered.
     */
    private static void loadText(int s, int fontId, String inStr, int maxW, int maxH, boolean keep, boolean startCentered) {
        currentTextLine = 0;
        lineTopCount = 0;
        textScrollPos = 0;
        startTimer(0, 0);

        // Truncating to int is harmless: the int cast of the difference below keeps only the low
        // 32 bits, which is the elapsed time.
        int lastTime = (int) System.currentTimeMillis();

        // paintPage draws nothing while this is false, so a frame flushed during layout never
        // reads half-built arrays.
        textLaidOut = false;

        if (keep) {
            savedTextSlot = s;
            savedTextFont = fontId;
            savedTextWidth = maxW;
            savedTextHeight = maxH;
            savedText = inStr;
            savedTextCentered = startCentered;
        }
        textSlot = s;
        messageText = inStr;
        textAreaHeight = maxH;

        textRunShorts = 0;
        scrollLineCount = 0;
        widestLine = 0;
        cursor = -1;

        int runShorts = 0;
        int i = 0;
        int startX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(fontId);
        int space = measureText(fontId, " ");
        int lineHeight = 0;
        int mode = startCentered ? 2 : 0;
        lineTops[0] = 0;
        int topCount = 1;
        int x = 0;
        int lim = maxW;
        int frameItemCount = 0;
        int wrapLeft = 0;
        int wrapRight = maxW;
        int wrapBottom = -1;// bottom of a floating frame that text wraps around
        int vFrameStart = 0;
        int hFrameStart = 0;
        int wordWidth = 0;
        int vItemStart = 0;
        int alignChanged = 0;
        int hItemStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextMode = mode;
        int len = inStr.length();

        while (i < len) {
            // A long layout still updates the screen every 250 ms, except while a game is paused.
            if ((!inGame || !paused && inGame) && (int) (System.currentTimeMillis() - lastTime) > 250) {
                finishing = true;
                refreshScreen();
                lastTime = (int) System.currentTimeMillis();
            }

            char ch = inStr.charAt(i);
            i++;
            int lineBreak = 0;
            int newLine = 0;
            switch (ch) {
                case '\n':
                    // An explicit newline ends the wrap: after lineHeight is added, the next line
                    // starts at the float's bottom at full width.
                    if (lineY < wrapBottom - lineHeight) {
                        lineY = wrapBottom - lineHeight;
                    }
                    wrapBottom = -1;
                    lineBreak = 1;
                    newLine = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // tag with a decimal argument ending in ':'
                    int tagStart = i - 1;
                    int tagValue = 0;
                    // Only digits are expected before ':'; a tag with no ':' before the end of the
                    // text throws StringIndexOutOfBoundsException.
                    for (; inStr.charAt(i) != ':'; i++) {
                        tagValue = tagValue * 10 + (inStr.charAt(i) - 48);
                    }
                    i++;

                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // The + 1 keeps code 0 negative; a zero or positive entry would be
                            // read as the start of a text run.
                            textRuns[runShorts++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        textRuns[runShorts++] = (short) -(tagValue + 1);
                        fontId = fontForCode(tagValue);
                        space = measureText(fontId, " ");
                        fontHeight = getFontHeight(fontId);
                        // A font change before anything is placed sets the line height; after that
                        // only placed items can raise it.
                        if (x == lineStartX) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }

                    // Width comes from the high 16 bits, height from the low 16.
                    int info = elementSize(s, tagValue);
                    int imageWidth = info >> 16 & 0xffff;
                    int imageHeight = info & 0xffff;

                    if (ch == '\u0019') { // inline frame
                        startX = x;
                        // An inline frame that does not fit is moved to the next line by
                        // re-reading its tag there, unless it is wider than a whole line, in which
                        // case it is placed and overflows.
                        if ((x += imageWidth) > lim && maxW >= imageWidth) {
                            i = tagStart;
                            lineBreak = 1;
                            x -= imageWidth;
                            break;
                        }
                        textFrames[frameItemCount++] = (short) tagValue;
                        textFrames[frameItemCount++] = (short) startX;
                        textFrames[frameItemCount++] = (short) lineY;
                        textFrames[frameItemCount++] = (short) imageHeight;
                        if (lineHeight < imageHeight) {
                            lineHeight = imageHeight;
                        }
                        lineEndX = x;
                        if (i == len) {
                            lineBreak = 1;
                        }
                        break;
                    }

                    // floating frame, only at the start of a line
                    if (x == 0) {
                        switch (mode) {
                            case 0: // left
                                startX = 0;
                                wrapLeft = imageWidth;
                                x = imageWidth;
                                break;
                            case 1: { // right
                                int rightX = maxW - imageWidth;
                                startX = rightX;
                                wrapRight = rightX;
                                lim = rightX;
                                break;
                            }
                            case 2: // center
                                startX = (maxW - imageWidth) / 2;
                                lineHeight = imageHeight;
                                lineBreak = 1;
                                newLine = 1;
                                // A centered float fills its own lines; extra line tops every
                                // fontHeight let line scrolling pass through it. fontHeight 12 and
                                // height 40 add tops at +12, +24 and +36; the line break then adds
                                // +40.
                                for (int adv = fontHeight; adv < imageHeight; adv += fontHeight) {
                                    lineTops[topCount] = (short) (lineY + adv);
                                    topCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = x;
                        // Text wraps beside the float until a line starts more than 2 pixels below
                        // its bottom.
                        wrapBottom = lineY + imageHeight + 2;
                        textFrames[frameItemCount++] = (short) tagValue;
                        textFrames[frameItemCount++] = (short) startX;
                        textFrames[frameItemCount++] = (short) lineY;
                        textFrames[frameItemCount++] = (short) imageHeight;
                        // The float is placed before these markers, so neither vertical centering
                        // nor horizontal alignment moves it.
                        vFrameStart = frameItemCount;
                        hFrameStart = frameItemCount;
                        break;
                    }

                    lineBreak = 1;
                    newLine = 1;
                    i = tagStart;
                    break;
                }
                case '\u0014': // LEFT
                case '\u0015': // RIGHT
                case '\u0016': // CENTER
                    alignChanged = 1;
                    nextMode = ch - 20;
                    // Changing alignment mid-line closes the line when leaving center, or in state
                    // text when going from right to left.
                    if (startCentered && mode == 1 && nextMode == 0 && x > lineStartX) lineBreak = 1;
                    if (mode == 2 && nextMode != 2 && x > lineStartX) lineBreak = 1;
                    break;
                case ' ':
                    // Spaces count only after something is placed, and a run of spaces collapses
                    // into one.
                    if (x > lineStartX) x += space;
                    while (i < len && inStr.charAt(i) == ' ') i++;
                    break;
                default: {
                    // A break character that no case above handles (tab, 23, 24, 26) is skipped;
                    // a run starting on it would hold nothing and never advance.
                    if (ch == 9 || ch >= 19 && ch <= 28) break;
                    i--;
                    int wordStart = i;
                    int lastBreak = -1;
                    int avail = lim - x;
                    int breakAfter = 0;
                    int wrapWidth = wrapRight - wrapLeft;

                    // Scans to the next break character (space, newline, tab, tags 19..28 or end).
                    // A run may hold several space-separated words while they fit; a break other
                    // than a space ends it with its trailing spaces trimmed.
                    for (; i <= len; i++) {
                        int c = i == len ? -1 : inStr.charAt(i);
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                            int w = measureText(fontId, inStr.substring(wordStart, i));
                            if (w > avail) {
                                if (lastBreak >= 0) {
                                    i = lastBreak;
                                    // Break the line after this run when the rest of the word
                                    // would fit on a fresh line.
                                    if (c == 32 && w - wordWidth < wrapWidth) {
                                        breakAfter = 1;
                                    }
                                    break;
                                }
                                // A word that would fit on a full line but not in the rest of this
                                // one goes to the next line.
                                if (avail < wrapWidth && w < wrapWidth) {
                                    i = wordStart;
                                    lineBreak = 1;
                                    break;
                                }
                                // the word is wider than a whole line: split it
                                i = wordStart + 1;
                                int partWidth = measureText(fontId, inStr.substring(wordStart, i));
                                int prevWidth = partWidth;
                                for (; partWidth < avail; partWidth = measureText(fontId, inStr.substring(wordStart, i))) {
                                    i++;
                                    prevWidth = partWidth;
                                }
                                wordWidth = prevWidth;
                                // Not even one character fits: break the line if it would fit on a
                                // fresh one, otherwise place one character anyway so the loop
                                // always advances.
                                if (wordStart == --i) {
                                    if (partWidth < wrapWidth) {
                                        lineBreak = 1;
                                        break;
                                    }
                                    i++;
                                    wordWidth = measureText(fontId, inStr.substring(wordStart, i));
                                }
                                break;
                            }
                            lastBreak = i;
                            wordWidth = w;
                            if (c != 32) {
                                while (inStr.charAt(i - 1) == ' ') i--;
                                wordWidth = i > wordStart ? measureText(fontId, inStr.substring(wordStart, i)) : 0;
                                break;
                            }
                        }
                    }

                    if (lineBreak == 0) {
                        startX = x;
                        lineEndX = x += wordWidth;
                        textRuns[runShorts++] = (short) wordStart;
                        textRuns[runShorts++] = (short) (i - wordStart);
                        textRuns[runShorts++] = (short) startX;
                        textRuns[runShorts++] = (short) lineY;
                        textRuns[runShorts++] = (short) wordWidth;
                        textRuns[runShorts++] = (short) fontHeight;
                        if (breakAfter != 0) {
                            lineBreak = 1;
                        }
                        if (lineHeight < fontHeight) {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }

            if (i == len) {
                lineBreak = 1;
            }

            // horizontal alignment of the finished part of the line
            if (alignChanged != 0 || lineBreak != 0) {
                if (widestLine < x) widestLine = x;

                if (mode != 0) {
                    // Right and center alignment shift the finished part of the line; center
                    // rounds up, so lim 170 and lineEndX 101 shift by 35. Font and color entries
                    // are one short, hence the different steps.
                    int shift = lim - lineEndX;
                    if (mode == 2) shift = (shift + 1) / 2;
                    while (hItemStart < runShorts) {
                        if (textRuns[hItemStart] >= 0) {
                            textRuns[hItemStart + 2] += shift;
                            hItemStart += 6;
                            continue;
                        }
                        hItemStart++;
                    }
                    for (; hFrameStart < frameItemCount; hFrameStart += 4) {
                        textFrames[hFrameStart + 1] += shift;
                    }

                    // This x and lim matter only when the alignment changes without a line break;
                    // a break resets both below.
                    if (mode == 1) {
                        if (widestLine < lim) widestLine = lim;
                        x = lineStartX;
                        lim = lineStartX + shift;
                    } else if (nextMode == 1) {
                        x = lineEndX;
                    } else {
                        x = lineStartX;
                        lim -= lineEndX;
                    }
                } else {
                    hItemStart = runShorts;
                    hFrameStart = frameItemCount;
                }
                lineStartX = x;
                alignChanged = 0;
                mode = nextMode;
            }

            // vertical centering within the line and start of the next line
            if (lineBreak != 0) {
                while (vItemStart < runShorts) {
                    if (textRuns[vItemStart] >= 0) {
                        // Vertically center each item in the line: line height 20 and font height
                        // 12 move the item down 4.
                        textRuns[vItemStart + 3] += (lineHeight - textRuns[vItemStart + 5]) / 2;
                        vItemStart += 6;
                        continue;
                    }
                    vItemStart++;
                }
                for (; vFrameStart < frameItemCount; vFrameStart += 4) {
                    textFrames[vFrameStart + 2] += (lineHeight - textFrames[vFrameStart + 3]) / 2;
                }

                lineY += lineHeight;
                lineHeight = fontHeight;

                // Once below the float, the line gets the full width again; otherwise the wrap
                // margins stay.
                if (lineY > wrapBottom) {
                    x = 0;
                    lim = maxW;
                    wrapLeft = 0;
                    wrapRight = maxW;
                } else {
                    x = wrapLeft;
                    lim = wrapRight;
                }
                lineStartX = x;
                lineEndX = x;

                // A top is also recorded after the last line, so the last entry is the total
                // height.
                lineTops[topCount] = (short) lineY;
                topCount++;
            }
        }

        // Extend the text so a float hanging below the last line is fully inside it.
        while (lineY <= wrapBottom) {
            lineY += fontHeight;
            lineTops[topCount] = (short) lineY;
            topCount++;
        }

        textTotalHeight = lineY;

        textRunShorts = runShorts;
        textFrameShorts = frameItemCount;
        lineTopCount = topCount;

        // Walk back from the last line top to find the first line from which the rest of the text
        // fits in maxH; lines after it are never scrolled to. With tops 0,12,24,36,48 and maxH 30
        // the walk stops at line 1 (48 - 12 = 36 > 30), so scrollLines becomes 3 and line 2 is the last
        // reachable. If everything fits, scrollLines ends at 1.
        int scrollLines = topCount;
        while (scrollLines > 1) {
            scrollLines--;
            if (lineTops[lineTopCount - 1] - lineTops[scrollLines - 1] > maxH) {
                scrollLines++;
                break;
            }
        }

        scrollLineCount = scrollLines;

        textLaidOut = true;
        finishing = false;
    }

    /**
     * Draws the laid-out runs and frames at ox, oy, scrolled by scroll pixels. Clip and color are
     * restored at the end.
     */
    private static void paintPage(int font, int ox, int oy, int scroll) {
        if (!textLaidOut) {
            return;
        }

        int origColor = screenGraphics.getColor();
        int baseFont = font;
        int i = 0;

        int oldClipX = clipX;
        int oldClipY = clipY;
        int oldClipW = clipWidth;
        int oldClipH = clipHeight;

        int right = oldClipX + oldClipW;
        int bottom = oldClipY + oldClipH;
        int top = oy - 1;
        // Bottom of the clip is the box height minus twice the vertical text offset. With oy 50,
        // boxHeight 100 and offset 10: top 49, bottom 131.
        int textBottom = top + boxHeight - (textOriginY - boxY << 1) + 2;
        int x1 = oldClipX < 0 ? 0 : oldClipX;
        int y1 = top > oldClipY ? top : oldClipY;

        setClipRect(x1, y1, (176 < right ? 176 : right) - x1, (textBottom < bottom ? textBottom : bottom) - y1);

        int scrollPx = scroll;
        int limit = cursor >= 0 ? lineTops[cursor] : textAreaHeight + 1;
        int maxScroll;
        // The scroll is capped only when the text is taller than the area.
        if ((maxScroll = textTotalHeight - textAreaHeight) > 0 && scroll > maxScroll) {
            scrollPx = maxScroll;
        }

        while (i < textRunShorts) {
            if (textRuns[i] < 0) {
                int code = -textRuns[i] - 1;
                if (code < 16383) {
                    // Font code 0 returns to the font passed in; color code 0 to the color in use
                    // on entry.
                    font = code == 0 ? baseFont : fontForCode(code);
                } else {
                    code -= 16383;
                    int col;
                    if (code == 0) {
                        col = origColor;
                    } else {
                        switch (code) {
                            case 1:
                                col = 16777215;
                                break;
                            case 2:
                                col = 16365546;
                                break;
                            case 3:
                                col = 16274126;
                                break;
                            default:
                                col = 0;
                                break;
                        }
                    }
                    screenGraphics.setColor(col);
                }
                i++;
                continue;
            }

            int relY;
            // Runs are stored line by line, so the first one at or below the limit ends the loop.
            if ((relY = textRuns[i + 3] - scrollPx) >= limit) {
                break;
            }

            // Runs partly above the area are drawn; a non-visible run at or below the top is below
            // the area, so later ones are too.
            if (relY > -textRuns[i + 5] && relY <= textAreaHeight) {
                int y = relY + oy;
                int x = ox + textRuns[i + 2];
                short runStart = textRuns[i];
                drawText(font, messageText.substring(runStart, runStart + textRuns[i + 1]), x, y, 20);
            } else if (relY >= 0) {
                break;
            }
            i += 6;
        }

        int relY;
        for (int f = 0; f < textFrameShorts && (relY = textFrames[f + 2] - scrollPx) < limit; f += 4) {
            if (relY >= -textFrames[f + 3] && relY < textAreaHeight) {
                int x = ox + textFrames[f + 1];
                short id = textFrames[f];
                int y = relY + oy;

                int state;
                if ((state = dialogLayoutType) == 1) {
                    // Half the height difference between fonts 3 and 5, so the font-5 value sits
                    // centered in a font-3 line.
                    int dh = (getFontHeight(3) - getFontHeight(5)) / 2;
                    switch (id) {
                        case 1:
                            // This widened clip stays in effect for the rest of this call.
                            setClipRect(0, 0, 176, 220);
                            y -= 23;
                            drawFrame(897, x, y, 17, 0);
                            if (countUpStep >= 6) {
                                y += 20;
                                drawFrame(dialogLayoutParams[4], x, y, 3, 0);
                                if (burstPending) {
                                    burstPending = false;
                                    addSpriteBurst(61, x, y, getImageWidth(dialogLayoutParams[4]) << 1, getImageHeight(dialogLayoutParams[4]) << 1, 400, 1000, true);
                                }
                            }
                            break;
                        case 3:
                            if (countUpStep >= 1) {
                                // countUpProgress is a fraction with 14 bits (16384 is whole): while
                                // countUpStep is at this item's stage the value counts up,
                                // afterwards it shows in full. 8192 on 300 gives 150. The product
                                // overflows for values above 131071.
                                drawText(5, formatNumberLabel((countUpStep == 1 ? countUpProgress : 16384) * billTotal >> 14), x, y + dh, 20);
                            }
                            break;
                        case 4:
                            if (countUpStep >= 2) {
                                drawText(5, formatNumberLabel((countUpStep == 2 ? countUpProgress : 16384) * tipTotal >> 14), x, y + dh, 20);
                            }
                            break;
                        case 5:
                            drawProgressBar(y);
                            break;
                        case 6:
                            if (countUpStep >= 3) {
                                drawText(5, formatNumberLabel(billTotal + tipTotal), x, y + dh, 20);
                            }
                            break;
                        case 8:
                            drawFrame(1443, x, y, 20, 0);
                            break;
                        case 9:
                            if (countUpStep >= 4) {
                                drawText(3, "" + visitorsLost, x, y, 20);
                            }
                            break;
                        case 10:
                            drawFrame(1444, x, y, 20, 0);
                            break;
                        case 11:
                            if (countUpStep >= 5) {
                                int level = countUpStep == 5 ? countUpProgress : 16384;
                                drawText(3, "" + (level * visitorsServed >> 14), x, y, 20);
                            }
                            break;
                        case 19:
                            if (!endlessMode && countUpStep >= 6) {
                                drawPanel(countUpStep == 6 ? countUpProgress : 16384, x, y);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (state == 2) {
                    int total = billTotal + tipTotal;
                    switch (id) {
                        case 1:
                            drawText(5, formatNumberLabel(total), x, y, 17);
                            break;
                        case 2:
                            // The remaining amount never shows below zero.
                            drawText(5, formatNumberLabel(max(0, total - previousLevelScore)), x, y, 17);
                            break;
                        default:
                            break;
                    }
                } else if (state == 3 && id >= 1 && id <= 21) {
                    int slotTile;
                    drawFrame(slotTile = getAchievementImage(id - 1), x, y, 20, 0);
                    if (burstPending) {
                        // Cleared here, so the burst is drawn only once per activation.
                        burstPending = false;
                        addSpriteBurst(61, x + getImageWidth(slotTile) / 2, y + getImageHeight(slotTile) / 2, getImageWidth(slotTile), getImageHeight(slotTile), 400, 1000, true);
                        getImageHeight(slotTile);
                        addSpriteSeries(62, 88, y + getImageHeight(slotTile) / 2, 50, 50, 2000, 500, 20);
                    }
                }

                if (id >= 31 && id <= 42 && (!paused && inGame || !inGame)) {
                    // Ids 31..42 map one to one onto frames 1607..1618.
                    drawFrame(id + 1607 - 31, x, y, 20, 0);
                }

                switch (id) {
                    case 20: {
                        int stId;
                        if ((stId = tutorialStepImage()) > -1) {
                            if (stId == 893) {
                                drawFrame(stId, x, y + 12, 20, 0);
                                drawSymbol(1366, x + 4, y + 3 + 5, 1);
                                for (int j = 4; j >= 0; j--) {
                                    drawFrame(j < 1 ? 1408 : 1412, x + 4 + (j * 3 - 5), y + 5, 17, 0);
                                }
                                break;
                            }
                            drawFrame(stId, x, y, 20, 0);
                        }
                        break;
                    }
                    case 43:
                        // An endless game has no level and so no medal.
                        if (endlessMode) {
                            break;
                        }
                        if (levelScores[((endlessMode ? (byte) -1 : flagBytes[5]) - 1) * 3 + 2] > 0) {
                            drawFrame(835, x, y, 20, 0);
                            break;
                        }
                        if (levelScore(endlessMode ? -1 : (int) flagBytes[5]) >= levelThreshold(endlessMode ? -1 : (int) flagBytes[5], 2)) {
                            drawFrame(834, x, y, 20, 0);
                            break;
                        }
                        if (levelScore(endlessMode ? -1 : (int) flagBytes[5]) > 0) {
                            drawFrame(833, x, y, 20, 0);
                        }
                        break;
                    case 44:
                        drawFrame(846, x, y, 20, 0);
                        break;
                    case 45:
                        drawFrame(848, x, y, 20, 0);
                        break;
                    case 46:
                        drawFrame(1438, x, y, 20, 0);
                        break;
                    case 47:
                        drawFrame(1441, x, y, 20, 0);
                        break;
                    case 99:
                        drawProgressBar(y);
                        break;
                    case 103:
                        drawFrame(851, x, y, 20, 0);
                        break;
                    case 105:
                        drawFrame(851, x, y, 20, 0);
                        break;
                    case 107:
                        drawFrame(853, x, y, 20, 0);
                        break;
                    case 108:
                        drawFrame(853, x, y, 20, 0);
                        break;
                    case 109:
                        drawFrame(854, x, y, 20, 0);
                        break;
                    case 120:
                        drawFrame(881, x, y, 20, 0);
                        break;
                    default:
                        break;
                }
            } else if (relY >= 0) {
                break;
            }
        }

        setClipRect(oldClipX, oldClipY, oldClipW, oldClipH);
        screenGraphics.setColor(origColor);
    }

    /**
     * Lays the text out in font 3, 2 pixels narrower than the box, then counts pages and places
     * the box. linesPerPage is at least 1.
     */
    private static void layoutText(int s, String inStr, int left, int top, int width, int height, int ox, int oy, int align, boolean isBack) {
        boolean store = true;
        int font = 3;
        loadText(-1, font, inStr, width - 2, height, store, true);
        if ((linesPerPage = height / getFontHeight(font)) < 1) {
            linesPerPage = 1;
        }

        pageCount = 1;
        // A line whose top is textAreaHeight or more below the page start begins the next page with
        // the line before it, the one cut off at the bottom. With textAreaHeight 30 and tops
        // 0,12,24,36,48 there are 2 pages, the second starting at line 2. currentTextLine is only a
        // scratch value here.
        for (int i = 1; i < lineTopCount; i++) {
            if (lineTops[i] - lineTops[currentTextLine] >= textAreaHeight) {
                currentTextLine = i - 1;
                pageCount++;
            }
        }

        lastScrollLine = scrollLineCount - 1;

        boxX = left;
        boxY = top;
        textBoxWidth = width;
        boxHeight = height;
        textOriginX = boxX;
        textOriginY = boxY;

        int textHeight;
        if ((textHeight = textTotalHeight) < boxHeight) {
            // Text shorter than the box is centered in it: box 100 and text 60 move it down 20.
            textOriginY += boxHeight - textHeight >> 1;
        }

        // align flags: 1 and 2 horizontal, 4 and 8 vertical (single page only)
        if (align != 0) {
            if (pageCount == 1) {
                int spare = height - textHeight;
                // With both flags the box shrinks to the text around its center; a negative spare
                // grows it.
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((align & 4) != 0) {
                    boxY = textOriginY = boxY + boxHeight - textHeight;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    textOriginY = boxY;
                    boxHeight = textHeight;
                }
            }
            int spareWidth = width - widestLine;
            // With width 170 and textWidth 110: both flags center a 110-wide box at +30; 1 alone
            // moves right 30 and narrows by 30; 2 alone only narrows by 30.
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                textBoxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                textBoxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                textBoxWidth -= spareWidth >> 1;
            }
        }

        textFont = 3;
        currentTextLine = 0;

        savedBoxX = boxX;
        savedBoxY = boxY;
        savedBoxWidth = textBoxWidth;
        savedBoxHeight = boxHeight;
        savedTextOriginX = textOriginX;
        savedTextOriginY = textOriginY;
    }

    private static boolean scrollTextLine(int key) {
        // snap back to the current line when stopped between two lines
        if (key == 4 && (textScrollPos & 0x3ff) != 0 && !isTimerRunning()) {
            startTimer(250, -(textScrollPos - (lineTops[currentTextLine] << 10)));
            return true;
        }

        // Key 2 moves to the next line, key 4 to the previous; at either end nothing starts and
        // false is returned.
        if (key == 2 && ++currentTextLine > lastScrollLine) {
            currentTextLine = lastScrollLine;
            return false;
        }
        if (key == 4 && --currentTextLine < 0) {
            currentTextLine = 0;
            return false;
        }

        // Distance in fixed point: line top 24 from 12 pixels is 24576 - 12288 = 12288.
        startTimer(250, (lineTops[currentTextLine] << 10) - textScrollPos);
        return true;
    }

  private static void moveTextOrigin(int newX, int newY) {
    final int dx = newX - textOriginX;
    final int dy = newY - textOriginY;
    textOriginX = newX;
    textOriginY = newY;
    // The box moves by the change in target, so it keeps the same offset from it.
    boxX += dx;
    boxY += dy;
  }

  private static String runTextEntry(final String prompt, final String initialText, final int leftLabel, final int maxLength) {
    entryLeftLabel = 27;
    maxTextLength = 8;
    if (initialText == null) {
      enteredText = "";
    } else {
      enteredText = initialText;
    }
    tapCharIndex = 0;
    textEntryOpen = true;
    graphicsReady = false;
    lastTapDigit = -1;
    lastTapTime = gameClock;
    final boolean savedInGame = inGame;
    inGame = false;
    clearKeyQueue();
    drawn = true;
    fullRedrawNeeded = true;
    // Blocks the calling thread until graphicsReady is set or gameThread is cleared; inGame is saved
    // above and restored afterwards.
    while (!graphicsReady && gameThread != null) {
      // While paused, polls every 100 ms and leaves once the thread is gone.
      while (paused) {
        try {
          Thread.sleep(100L);
        } catch (Exception ex) {
        }
        if (gameThread == null) {
          break;
        }
      }
      updateTiming();
      processKeys();
      if (gameThread == null) {
        break;
      }
      // Repeats repaint requests until canDraw is set and keyEventArrived stays false across a yield.
      do {
        instance.requestRepaint();
        keyEventArrived = false;
        try {
          Thread.yield();
        } catch (Exception ex) {
        }
      } while (!canDraw || keyEventArrived);
      drawn = false;
    }
    textEntryOpen = false;
    inGame = savedInGame;
    // A null initialText comes back as "".
    return enteredText;
  }

  private static int charIndexOf(final int fontId, final char c) {
    // A font's characters span shortTable from its start offset up to the next font's start
    // offset; fontId counts from 3.
    for (int i = 0; i < shortTable[52 + (fontId + 1 - 3)] - shortTable[52 + (fontId - 3)]; i++) {
      if (shortTable[57 + (shortTable[52 + (fontId - 3)] + i)] == c) {
        return i;
      }
    }
    // A character missing from the font falls back to glyph 0.
    return 0;
  }

  private static void drawText(final int fontId, final String text, final int x, final int y) {
    int penX;
    int idx = 0;
    for (penX = x; idx < text.length(); ++idx) {
      final int ch = charIndexOf(fontId, text.charAt(idx));
      short spriteId;
      // Sprite ids are stored plus one, so 0 means the glyph has no image; the pen still advances
      // by its width.
      if ((spriteId = shortTable[2885 + (shortTable[2880 + (fontId - 3)] + ch)]) > 0) {
        drawFrame(spriteId - 1, penX + byteTable[806 + (shortTable[42 + (fontId - 3)] + ch)], y + byteTable[1612 + (shortTable[47 + (fontId - 3)] + ch)], 20, 0);
      }
      penX += byteTable[0 + (shortTable[37 + (fontId - 3)] + ch)];
    }
  }

  private static int abs(final int v) {
    if (v < 0) {
      return -v;
    }
    return v;
  }

  private static void fillGradientRect(final int x, final int y, final int w, final int h, final int colorStart, final int colorEnd, final int steps) {
    // Skips rectangles wholly outside the 176 × 220 screen or with a negative size.
    if (x >= 176 || x + w < 0 || y >= 220 || y + h < 0 || w < 0 || h < 0) {
      return;
    }
    int stepSize;
    // stepSize is the band spacing in 8.8 fixed point. Each band is one pixel taller than its
    // whole spacing so truncation leaves no gaps. h 10 over 4 steps gives 640 (2.5 px), with 3 px
    // bands at y, y+2, y+5 and y+7. steps must not be zero.
    final int bandHeight = ((stepSize = (h << 8) / steps) >> 8) + 1;
    final int startR = colorStart >> 16 & 0xFF;
    final int startG = colorStart >> 8 & 0xFF;
    final int startB = colorStart & 0xFF;
    final int deltaR = ((colorEnd >> 16 & 0xFF) - startR << 8) / steps;
    final int deltaG = ((colorEnd >> 8 & 0xFF) - startG << 8) / steps;
    final int deltaB = ((colorEnd & 0xFF) - startB << 8) / steps;
    int curR = startR << 8;
    int curG = startG << 8;
    int curB = startB << 8;
    for (int py = y << 8; py < y + h << 8; py += stepSize) {
      // Every later band would be below the screen.
      if (py >> 8 >= 220) {
        return;
      }
      // Channels are 8.8 fixed point; shifting red up 8 puts its whole part in bits 16 to 23.
      screenGraphics.setColor(curR << 8 & 0xFF0000 | (curG & 0xFF00) | curB >> 8 & 0xFF);
      screenGraphics.fillRect(x, py >> 8, w, bandHeight);
      curR += deltaR;
      curG += deltaG;
      curB += deltaB;
    }
  }

  private static String groupDigits(final String text, final String separator) {
    int length;
    final StringBuffer buffer = new StringBuffer();
    // The first group takes length mod 3 characters, so groups count from the right: "1234567"
    // with "," gives "1,234,567", and "123456" gives "123,456".
    int start = (length = text.length()) % 3;
    buffer.append(text.substring(0, start));
    for (; start < length; start += 3) {
      if (start > 0) {
        buffer.append(separator);
      }
      buffer.append(text.substring(start, start + 3));
    }
    return buffer.toString();
  }

  // Multiplies two values with 14 fractional bits.
  private static int fixedMul(final int a, final int b) {
    // Each operand drops its 7 low bits before the multiply so the product fits in an int, at the
    // cost of 7 bits of precision: 1.0 × 1.0 is 128 × 128 = 16384.
    return (a >> 7) * (b >> 7);
  }

  // Divides a by b, giving a result with 14 fractional bits.
  private static int fixedDiv(final int a, final int b) {
    // a is shifted up only 7 bits to limit overflow: 0.5 / 1.0 is (8192 << 7) / 16384 = 64, then
    // 64 << 7 = 8192. A zero b throws ArithmeticException.
    return (a << 7) / b << 7;
  }

  // Packs two 16-bit words into one int.
  private static int packPair(final int hi, final int lo) {
    // lo is masked so a negative low word does not fill the high word with ones: hi 2 and lo -1
    // give 0x0002FFFF.
    return hi << 16 & 0xFFFF0000 | lo & 0xFFFF;
  }

  private static int highWord(final int v) {
    return v >> 16;
  }

  private static int lowWordSigned(final int v) {
    // The cast sign-extends, so 0x0002FFFF yields -1.
    return (short) v;
  }

  private static int addPairs(final int a, final int b) {
    // The two 16-bit halves are added separately and a carry out of the low half is dropped:
    // 0x0001FFFF plus 0x00010001 gives 0x00020000.
    return (a & 0xFFFF0000) + (b & 0xFFFF0000) & 0xFFFF0000 | (a & 0xFFFF) + (b & 0xFFFF) & 0xFFFF;
  }

  private static int scalePair(final int a, final int b) {
    // Each half is scaled separately; overflow of the low half is masked off rather than carried
    // into the high half.
    return (a & 0xFFFF0000) * b & 0xFFFF0000 | (a & 0xFFFF) * b & 0xFFFF;
  }

  private static boolean isPairWithin(final int a, final int b) {
    // True only when both halves of a are non-negative as 16-bit values and each is strictly below
    // the matching half of b. High halves compare as signed ints, low halves as unsigned.
    if (a >= 0 && a << 16 >= 0 && (a & 0xFFFF0000) < (b & 0xFFFF0000) && (a & 0xFFFF) < (b & 0xFFFF)) {
      return true;
    }
    return false;
  }

  private static int max(final int a, final int b) {
    if (a > b) {
      return a;
    }
    return b;
  }

  private static int min(final int a, final int b) {
    if (a < b) {
      return a;
    }
    return b;
  }

  private static int clamp(final int value, final int low, final int high) {
    // low is tested first, so it wins when low exceeds high.
    if (value <= low) {
      return low;
    }
    if (value >= high) {
      return high;
    }
    return value;
  }

  private static int sign(final int v) {
    if (v < 0) {
      return -1;
    }
    if (v > 0) {
      return 1;
    }
    return 0;
  }

  private static int positiveMod(final int a, final int b) {
    int r;
    // a -1 with b 5 gives 4 rather than -1; b must not be zero.
    if ((r = a % b) < 0) {
      return r + b;
    }
    return r;
  }

  private static int moveToward(final int from, final int to, final int rate, final int maxStep) {
    int delta;
    int move;
    // step is delta times a 14-bit fixed-point rate, using the same shift-by-7 product as
    // fixedMul; maxStep is then added in the direction of travel. From 0 to 16384 at rate 8192
    // with maxStep 0 gives 128 × 64 = 8192, half the gap.
    final int step = ((delta = to - from) >> 7) * (rate >> 7);
    if (delta < 0) {
      // Any move that would pass the target returns the target itself.
      if ((move = step - maxStep) < delta) {
        return to;
      }
    } else if ((move = step + maxStep) > delta) {
      return to;
    }
    return from + move;
  }

  private static void steerPoint(final int[] pos, final int targetX, final int targetY, final int speed, final int maxStep) {
    // pos holds 14-bit fixed-point coordinates, while the targets are whole pixels.
    final int targetFx = targetX << 14;
    final int targetFy = targetY << 14;
    final int dx = targetFx - pos[0];
    final int dy = targetFy - pos[1];
    final int absDx = abs(dx);
    final int absDy = abs(dy);
    final int dist;
    // Being exactly on target skips the division, which would otherwise divide by zero. dist is
    // the fraction of the remaining gap to cover, in 14-bit fixed point: speed plus maxStep over
    // the longer axis distance. At 16384, the whole gap, or more, the point snaps to the target.
    if (absDx <= 0 && absDy <= 0 || (dist = speed + fixedDiv(maxStep, (absDx > absDy) ? absDx : absDy)) >= 16384) {
      pos[0] = targetFx;
      pos[1] = targetFy;
      return;
    }
    pos[0] += fixedMul(dist, dx);
    pos[1] += fixedMul(dist, dy);
  }

  private static int nextRandom(final int bound) {
    // A zero bound returns 0 instead of dividing by zero. The mask keeps the dividend
    // non-negative, so a positive bound gives 0 to bound minus 1.
    if (bound == 0) return 0;
    if (random == null) {
      random = new Random();
    }
    return ((random.nextInt() & Integer.MAX_VALUE) & Integer.MAX_VALUE) % bound;
  }

  private static int nextSignedRandom(final int range) {
    // range 3 draws from 0 to 6, shifted to -3 to 3 inclusive.
    return nextRandom(range * 2 + 1) - range;
  }

  private static void fillMinusOne(final int[] arr, final int v) {
    for (int i = 0; i < arr.length; ++i) {
      arr[i] = -1;
    }
  }

  private static void fitShapeBounds(final int shape) {
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    int index = 0;
    int next = nodes[findNodeIndex(shape)].childCount > 0 ? nodes[findNodeIndex(shape)].children[0] : -1;
    // Collect the extent of the centres of all member nodes.
    while (true) {
      final int current = next;
      if (index >= nodes[findNodeIndex(shape)].childCount) {
        break;
      }
      final int cx = getX(current) + (getWidthOf(current) >> 1);
      final int cy = getY(current) + (getHeightOf(current) >> 1);
      if (cx < minX) {
        minX = cx;
      }
      if (cx > maxX) {
        maxX = cx;
      }
      if (cy < minY) {
        minY = cy;
      }
      if (cy > maxY) {
        maxY = cy;
      }
      final int[] ids = nodes[findNodeIndex(shape)].children;
      index++;
      // Member ids are read in order from index 0, and the loop stops after count entries.
      next = ids[index % nodes[findNodeIndex(shape)].childCount];
    }
    final int halfW = getWidthOf(shape) >> 1;
    final int halfH;
    final int bottomGap = (halfH = getHeightOf(shape) >> 1) - minY;
    final int topGap = halfH - maxY;
    final int leftGap = halfW - minX;
    final int rightGap = halfW - maxX;
    // Each gap is clipped to one sign, so only centres lying past the shape's half-size widen the
    // bounds.
    setScrollLimits(shape, (rightGap < 0 ? rightGap : 0) - 1, (topGap < 0 ? topGap : 0) - 1, (leftGap > 0 ? leftGap : 0) + 2, (bottomGap > 0 ? bottomGap : 0) + 2);
    setNodeProperty(shape, 21, 1);
    setNodeProperty(shape, 24, 3);
    setNodeProperty(shape, 25, getWidthOf(shape) >> 1);
    setNodeProperty(shape, 26, getHeightOf(shape) >> 1);
  }

  private static boolean hasReached(final int ticks) {
    // In tutorial mode outside phase fifteen, the tick count is ignored.
    if (tutorialMode && !isPhaseFifteen()) {
      return true;
    }
    if (stateTime >= ticks) {
      return true;
    }
    return false;
  }

  private static boolean paintByCommand(final int id, final int[] command, final int pass, final int x, final int y, final int w, final int h) {
    final int cmd = command[0];
    if (pass == 1) {
      if (cmd == 7 || cmd == 8) {
        if (dialogHead == dialogTail || (dialogQueue[dialogHead].leftChoice < 0 && dialogQueue[dialogHead].rightChoice < 0 && dialogQueue[dialogHead].type != 6)) {
          int offset;
          int curX = x;
          int spriteId;
          if ((spriteId = getNodeParam(id, 1)) != -1) {
            if (gameInProgress && peekState() == 10 && spriteId == 42 && (offset = gameClock % 5000) < 1024) {
              // In the first 1024 of every 5000 animation units, sprite 42 shifts sideways. offset
              // / 2, masked to 0..511, indexes sinTable, and the value times 3 shifted down 14
              // bits is the pixel offset.
              curX += abs(sinTable[(offset << 4) >> 5 & 0x1FF] * 3 >> 14);
            }
            drawFrame(spriteId, curX, y, 20, 0);
          } else {
            drawText(3, getNodeName(id), getAbsoluteX(id), getAbsoluteY(id), 20);
          }
        }
        return true;
      }
      if (cmd == 16640 || cmd == 16896) {
        if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0 && dialogQueue[dialogHead].stage == 2) {
          int spriteId;
          if ((spriteId = getNodeParam(id, 1)) != -1) {
            drawFrame(spriteId, getAbsoluteX(id), getAbsoluteY(id), 20, 0);
          } else {
            drawText(3, getNodeName(id), getAbsoluteX(id), getAbsoluteY(id), 20);
          }
        }
      }
      if (cmd == 5) {
        drawMenuItem(id, x, y, w, h, true, 76800);
      }
      if (cmd == 6) {
        final int sx = clipX;
        final int sy = clipY;
        final int sw = clipWidth;
        final int sh = clipHeight;
        // This is the active slot's value, or 0 with no selection; the same expression recurs
        // below.
        if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0) {
          // For slot value 0, the clip is widened 3 px upward and restored after drawing.
          setClipRect(sx, sy - 3, sw, sh + 3);
        }
        drawMenuItem(id, x, y, w, h, false, 75);
        setClipRect(sx, sy, sw, sh);
      }
      DialogEntry lb;
      if (cmd == 16384 && (!gameInProgress || (!inGame && gameInProgress) || peekState() != 3) && dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0 && (lb = dialogQueue[dialogHead]).type != 9) {
        int pad = 7;
        if (lb.type == 1) {
          pad = 15;
        }
        int bx = lb.boxX - pad;
        int by = lb.boxY - 7;
        int bw = lb.boxWidth + (pad << 1);
        int bh = lb.boxHeight + 14;
        if (lb.type == 12) {
          if (lb.stage == 3) {
            moveTextOrigin(lb.boxX + getAbsoluteX(previousHelpPage), boxY);
            bx += getAbsoluteX(previousHelpPage);
          } else {
            moveTextOrigin(lb.boxX + getAbsoluteX(currentHelpPage), boxY);
            bx += getAbsoluteX(currentHelpPage);
          }
        }
        if (bw > 0 && bh > 0) {
          int w2;
          int h2;
          if (blink) {
            dimScreen();
          }
          int scale = 16384;
          if (lb.stage == 1 && lb.showDuration > 0) {
            // scale is a 14-bit fraction of full size. Stage 1 grows with stageTime over
            // showDuration; stage 3 shrinks as stageTime nears hideDuration. stageTime 1 of
            // showDuration 4 gives 4096, a quarter. The zero checks prevent division by zero.
            scale = (lb.stageTime << 14) / lb.showDuration;
          } else if (lb.stage == 3 && lb.hideDuration > 0) {
            scale = ((lb.hideDuration - lb.stageTime) << 14) / lb.hideDuration;
          }
          if (scale < 16384) {
            w2 = (bw * bounceScale(scale, 0) >> 14);
            h2 = (bh * bounceScale(scale, 1) >> 14);
            // The shrunken box stays centred on the full one.
            bx += (bw - w2 >> 1);
            by += (bh - h2 >> 1);
            bw = w2;
            bh = h2;
          }
          switch (lb.type) {
            case 9: 
            case 11: {
              break;
            }
            default: {
              if (lb.leftChoice != -1) {
                by--;
                bh += 4;
                bh--;
                if (lb.rightChoice != -1) {
                  bw = max(bw, 100);
                  // At least 100 px wide, and no further right than the x that centres that width:
                  // width 100 gives 38.
                  bx = min(bx, 176 - bw >> 1);
                }
              }
              final int frameKind = ((lb.type == 1) ? 7 : 2);
              // Type 12 gets no frame.
              if (lb.type != 12) {
                drawBox(bx, by, bw, bh, frameKind);
              }
              break;
            }
          }
          if (lb.stage == 2) {
            screenGraphics.setColor(16777215);
            paintPage(textFont, textOriginX, textOriginY, textScrollPos >> 10);
            drawSprites(60, 90);
            drawScrollArrows(textScrollPos > 0, scrollLineCount > 0 && textScrollPos < lineTops[scrollLineCount - 1] << 10);
          }
        }
      }
      if (cmd == 9) {
        drawMenuItem(id, x, y, w, h, false, 75);
      }
      if (cmd == 10) {
        screenGraphics.setColor(13290666);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, y, getProgressValue(id, 0), h);
        return true;
      }
    } else {
      if (cmd == 7427352) {
        drawBox(x, y - 5, w, h + 10, 2);
        return true;
      }
      if (cmd == 7427351) {
        // 176 minus 11 on each side gives 154 px; the panel is at least this wide and centred.
        final int maxW = 176 - max(8, 11) - max(8, 11);
        if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0) {
          final int drawW = max(listRowsWidth, maxW);
          final int drawX = 176 - drawW >> 1;
          getFontHeight(6);
          final int drawY = y - 11;
          final int drawH = min(menuRowsHeight, h) + 18;
          drawBox(drawX, drawY, drawW, drawH, 2);
        } else {
          final int drawW = max(listRowsWidth, maxW);
          final int drawX = 176 - drawW >> 1;
          final int drawY = y - 7;
          // Height is 1.5 font heights per child, capped at h.
          int listHeight = min(countChildren((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0)) * (3 * getFontHeight(6) >> 1), h);
          final int drawH = listHeight + 15;
          drawBox(drawX, drawY, drawW, drawH, 2);
        }
        return true;
      }
    }
    if (!gameInProgress) {
      if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 16) {
        int spriteNum;
        // Sprite numbers 1000 to 1021 select slot tiles 0 to 21, drawn at the cell centre.
        if (pass == 0 && (spriteNum = getNodeParam(id, 0)) >= 1000 && spriteNum <= 1021) {
          spriteNum -= 1000;
          drawFrame(getAchievementImage(spriteNum), x + (w >> 1), y + (h >> 1), 3, 0);
        }
      }
      if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0 && cmd == 1 && pass == 0) {
        drawBackdrop(x, y, w, h);
      }
    }
    if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 11 && pass == 0) {
      drawOverlay(x, y, w, h, cmd);
      drawMenuItem(id);
    }
    if (pass == 0) {
      if (listPanelNode > -1) {
        if (cmd == 11) {
          int side;
          // Indicator frame 5 instead of 4 when getState is 1 or 2.
          final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
          if (getScreenY(listPanelNode) < -1) {
            drawFrame(4 + icon, x + (w >> 1), y + h, 33, 3);
          }
        } else if (cmd == 12) {
          int side;
          final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
          if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0) {
            if (getHeightOf(listPanelNode) - getScreenY(listPanelNode) < menuRowsHeight) {
              drawFrame(4 + icon, x + (w >> 1), y, 17, 1);
            }
          } else if (getScreenY(listPanelNode) > 164 - menuRowsHeight) {
            drawFrame(4 + icon, x + (w >> 1), y, 17, 1);
          }
        }
      }
    }
    if (pass == 0 && mainMenuPanelNode > -1) {
      if (cmd == 14) {
        int side;
        final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
        if (getScreenY(mainMenuPanelNode) < -1) {
          drawFrame(4 + icon, x + (w >> 1), y + h, 33, 3);
        }
      } else if (cmd == 15) {
        int side;
        final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
        if (menuRowsHeight + getScreenY(mainMenuPanelNode) > getHeightOf(mainMenuPanelNode)) {
          drawFrame(4 + icon, x + (w >> 1), y, 17, 1);
        }
      }
    }
    if (gameInProgress) {
      int state;
      switch (state = peekState()) {
        case 0:
        case 1:
        case 2:
        case 3: {
          if ((!inGame && gameInProgress) || state != 3 || isOverlayTutorialType()) {
            // gameInProgress is already true here, so this reduces to inGame.
            if (gameInProgress && (inGame || !gameInProgress)) {
              paintObject(id, command, pass, x, y, w, h);
            }
            break;
          }
          // False only for state 3, in game, on a screen that is not special.
          return false;
        }
        default:
          break;
      }
    }
    return true;
  }

  private static void drawProgressBar() {
    final int offset = gameClock >> 3;
    if (startupDone) {
      drawTiledBackground();
      screenGraphics.setColor(16777215);
      drawNinePatch(3, 36, 102, 104, 18, false, 0);
    } else {
      drawTiledBackground();
      screenGraphics.setColor(16777215);
      screenGraphics.setColor(12116724);
      screenGraphics.fillRect(40, 102, 96, 16);
      screenGraphics.setColor(16777215);
      screenGraphics.drawRect(40, 102, 96, 16);
    }
    for (int i = 0; i < 3; ++i) {
      // Three 2 px ticks, 4 px apart, move one pixel per 8 animation units and wrap across 88 px.
      screenGraphics.fillRect(44 + (offset + (i << 2)) % 88, 106, 2, 8);
    }
  }

  private static void drawIcon(final int statId, final int row, final int col, final int size) {
    final int group = (unitBaseStat(statId, 9) + row - 1517) / 4;
    int index = (group << 2) + row;
    if (row == -1) {
      // Rows -1 and -2 pick fixed entries 41 and 40 whatever the stat.
      index = 41;
    }
    if (row == -2) {
      index = 40;
    }
    // iconFrameOffsets holds an x, y pair per entry.
    drawFrame(index + 1517, 37 + iconFrameOffsets[index << 1] - 7, 49 + iconFrameOffsets[(index << 1) + 1] - 6, 20, 0);
  }

  private static void drawSymbol(final int symbol, final int x, final int y, final int alpha) {
    int idx;
    if (symbol >= 746 && symbol <= 820) {
      // symbolMetrics holds three ints per symbol: x offset, y offset and width. Symbols 746 to 820 map
      // to entries 0 to 74; symbol 933 onward maps to entry 75 onward.
      idx = (symbol - 746) * 3;
    } else {
      idx = (symbol - 933 + 75) * 3;
    }
    drawFrame(symbol, x + symbolMetrics[idx], y + symbolMetrics[idx + 1], 17, alpha);
  }

  private static int symbolWidth(final int symbol) {
    int idx;
    if (symbol >= 746 && symbol <= 820) {
      idx = (symbol - 746) * 3;
    } else {
      idx = (symbol - 933 + 75) * 3;
    }
    return symbolMetrics[idx + 2];
  }

  private static void deleteSavedGame() {
    try {
      // A failed delete is ignored.
      deleteRecord("sal");
    } catch (Exception ex) {
    }
    saveData = null;
  }

  private static void clearLevelScores() {
    // bestScores must be at least as long as levelScores.
    for (int i = 0; i < levelScores.length; ++i) {
      levelScores[i] = 0;
      bestScores[i] = 0;
    }
    for (int i = 0; i < 21; ++i) {
      achievedFlags[i] = false;
    }
    try {
      deleteRecord("salscores");
    } catch (Exception ex2) {
    }
  }

  private static void storeLevelRecords() {
    int i = 0;
    // 225 scores at 4 bytes each; levelScores must hold at least 225 entries.
    levelScoresRecord = new byte[900];
    try {
      // Runs once.
      while (i < 1) {
        // Store each score as four big-endian bytes.
        for (int offset = 0, j = 0; j < 225; ++j, offset += 4) {
          levelScoresRecord[offset] = (byte) (levelScores[j] >>> 24);
          levelScoresRecord[offset + 1] = (byte) (levelScores[j] >> 16);
          levelScoresRecord[offset + 2] = (byte) (levelScores[j] >> 8);
          levelScoresRecord[offset + 3] = (byte) levelScores[j];
        }
        writeRecord("salscores", levelScoresRecord);
        ++i;
      }
    } catch (Exception ex2) {
    }
    // Dropped even when the write failed.
    levelScoresRecord = null;
  }

  static {
    // PNG chunk type names as bytes.
    iendType = "IEND".getBytes();
    idatType = "IDAT".getBytes();
    chunkBuffer = new byte[4096];
    imageBuffer = new byte[199418];
    pixelCopy = new byte[199418];
    frameImages = new Image[1768];
    soundStartTime = 0;
    soundPriority = 0;
    soundDuration = 0;
    soundLoops = 1;
    lastFontType = -1;
    lastFontFrame = -1;
    texts = new String[429];
    keyQueueLength = 0;
    frameReady = false;
    busy = false;
    // menuDepth must stay below 5, since reads only check that it is non-negative.
    menuStack = new int[5];
    lineTops = new short[300];
  }

	private static void loadLevelRecords() {
		int index;
		for (index = 0; index < levelScores.length; index++) {
			levelScores[index] = 0;
			bestScores[index] = 0;
		}
		// This loop runs only for index 0, so only levelScores is filled from the record and
		// bestScores stays zeroed.
		for (index = 0; index < 1; index++) {
			levelScoresRecord = null;
			try {
				levelScoresRecord = readRecord("salscores");
				if (levelScoresRecord != null) {
					int offset = 0;
					// The record must hold at least 900 bytes (225 ints of 4 bytes each). A
					// shorter record throws, the exception is swallowed, and the entries read so
					// far are kept.
					for (int entry = 0; entry < 225; entry++) {
						// big-endian int
						int value = (levelScoresRecord[offset] << 24) & 0xff000000
								| (levelScoresRecord[offset + 1] << 16) & 0xff0000 | (levelScoresRecord[offset + 2] << 8) & 0xff00
								| levelScoresRecord[offset + 3] & 0xff;
						if (index == 0) {
							levelScores[entry] = value;
						} else {
							bestScores[entry] = value;
						}
						offset += 4;
					}

				}
			} catch (Exception ignored) {
			}
			if (levelScoresRecord != null) {
				levelScoresRecord = null;
			}
		}

	}

	private static void saveGame() {
		if (!saveAllowed) {
			resetTiming();
			return;
		}
		recordTimes();
		if (saveData != null) {
			saveData = null;
		}
		saveOptions();
		if (topIsMenu())
			return;
		try {
			saveBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(saveBuffer);
			// The first byte is the stack depth, and hasSavedGame treats a positive first byte as
			// a saved game. Every write below must keep the exact order and width that loadGame
			// reads back.
			dataOut.writeByte(stackTop);
			if (stackTop > 0) {
				dataOut.writeByte(flagBytes[1 + 4]);
				dataOut.writeByte(endlessMode ? 1 : 0);
				for (int index = 0; index < stackTop; index++)
					dataOut.writeInt(stateStack[index]);

				dataOut.writeInt(stateTime);
				dataOut.writeInt(tickClock);
				dataOut.writeInt(accumulator);
				dataOut.writeInt(mainMenuTime);
				dataOut.writeInt(visitorSpawnTimer);
				// writeByte keeps only the low 8 bits and readByte sign-extends them, so byte
				// fields survive the round trip only within -128..127. Short fields survive only
				// within -32768..32767.
				dataOut.writeByte(workerUnit);
				dataOut.writeByte(state151);
				dataOut.writeByte(helper2Unit);
				dataOut.writeByte(helper3Unit);
				dataOut.writeByte(helper4Unit);
				dataOut.writeByte(cursorCol);
				dataOut.writeByte(cursorRow);
				dataOut.writeInt(levelTimeElapsed);
				dataOut.writeShort(billTotal);
				dataOut.writeShort(tipTotal);
				dataOut.writeByte(visitorsServed);
				dataOut.writeByte(visitorsLost);
				dataOut.writeByte(fullHeartsServed);
				dataOut.writeByte(scrollStep);
				dataOut.writeByte(pendingNoticeId);
				dataOut.writeByte(scrollLimit);
				// A failure in this block is swallowed and writing carries on with the sections
				// below. loadGame wraps the same fields in a matching try.
				try {
					dataOut.writeInt(levelPhase);
					dataOut.writeInt(endBlend);
					dataOut.writeInt(endBlendTarget);
					dataOut.writeByte(endBlendStarted);
					dataOut.writeByte(patienceSlowsLeft);
					dataOut.writeByte(heartGiftsLeft);
					dataOut.writeInt(heartGiftRefillTimer);
					dataOut.writeInt(power27Timer);
					dataOut.writeInt(power28Timer);
					dataOut.writeInt(power29Timer);
					dataOut.writeInt(power30Timer);
					dataOut.writeInt(power31Timer);
					dataOut.writeInt(usedPowerSlots);
					dataOut.writeByte(entranceCol);
					dataOut.writeByte(entranceRow);
				} catch (Exception ignored) {
				}
				saveUnits();
				saveStationState();
				saveStylePanel();
				saveCamera();
				saveSprites();
				saveProgress();
				// savedZoneScroll and servedVisitors must have the same lengths on load as on save.
				dataOut.writeInt(savedZoneScroll[0]);
				dataOut.writeInt(savedZoneScroll[1]);
				for (int index = 0; index < servedVisitors.length; index++)
					dataOut.writeInt(servedVisitors[index]);

			}
			saveData = saveBuffer.toByteArray();
			saveBuffer = null;
			dataOut = null;
			writeRecord("sal", saveData);
		} catch (Exception exception) {
		}
		resetTiming();
		return;
	}

	private static boolean hasSavedGame() {
		if (saveData != null && saveData[0] > 0)
			return true;
		else
			return false;
	}

	private static boolean loadGame() {
		if (saveData == null)
			return false;
		// The stack is rebuilt from zero as the saved entries are read back.
		stackTop = 0;
		try {
			saveIn = new ByteArrayInputStream(saveData);
			inputStream = new DataInputStream(saveIn);
			int count;
			if ((count = inputStream.readByte()) > 0) {
				flagBytes[1 + 4] = inputStream.readByte();
				endlessMode = inputStream.readByte() > 0;
				// An entry is popped again right after being pushed whenever peekState() then
				// reports 7.
				while (count-- > 0) {
					stateStack[stackTop] = inputStream.readInt();
					stackTop++;
					if (peekState() == 7)
						popTopState();
				}
				stateTime = inputStream.readInt();
				tickClock = inputStream.readInt();
				accumulator = inputStream.readInt();
				mainMenuTime = inputStream.readInt();
				visitorSpawnTimer = inputStream.readInt();
				workerUnit = inputStream.readByte();
				state151 = inputStream.readByte();
				helper2Unit = inputStream.readByte();
				helper3Unit = inputStream.readByte();
				helper4Unit = inputStream.readByte();
				cursorCol = inputStream.readByte();
				cursorRow = inputStream.readByte();
				levelTimeElapsed = inputStream.readInt();
				billTotal = inputStream.readShort();
				tipTotal = inputStream.readShort();
				visitorsServed = inputStream.readByte();
				visitorsLost = inputStream.readByte();
				fullHeartsServed = inputStream.readByte();
				scrollStep = inputStream.readByte();
				pendingNoticeId = inputStream.readByte();
				scrollLimit = inputStream.readByte();
				try {
					levelPhase = inputStream.readInt();
					endBlend = inputStream.readInt();
					endBlendTarget = inputStream.readInt();
					endBlendStarted = inputStream.readByte();
					patienceSlowsLeft = inputStream.readByte();
					heartGiftsLeft = inputStream.readByte();
					// The loaded bonus count is clamped to 0..4, and a negative timer becomes 0.
					if (heartGiftsLeft < 0 || heartGiftsLeft > 4)
						heartGiftsLeft = 0;
					heartGiftRefillTimer = inputStream.readInt();
					if (heartGiftRefillTimer < 0)
						heartGiftRefillTimer = 0;
					power27Timer = inputStream.readInt();
					power28Timer = inputStream.readInt();
					power29Timer = inputStream.readInt();
					power30Timer = inputStream.readInt();
					power31Timer = inputStream.readInt();
					usedPowerSlots = inputStream.readInt();
					entranceCol = inputStream.readByte();
					entranceRow = inputStream.readByte();
				} catch (Exception ignored) {
				}
				loadUnits();
				loadStationState();
				loadStylePanel();
				loadCamera();
				loadSprites();
				loadProgress();
				savedZoneScroll[0] = inputStream.readInt();
				savedZoneScroll[1] = inputStream.readInt();
				for (int index = 0; index < servedVisitors.length; index++)
					servedVisitors[index] = inputStream.readInt();

			}
			saveIn = null;
			inputStream = null;
			stateEntryPhase = 0;
			gameLoaded = true;
		} catch (Exception ignored) {
			// State assigned before the failure stays overwritten, and gameLoaded is set only
			// after a complete read.
			return false;
		}
		return true;
	}

	private static void saveSprites() {
		try {
			dataOut.writeBoolean(spritesActive);
			dataOut.writeInt(spriteClock);
			dataOut.writeInt(labelStackCount);
			dataOut.writeInt(labelStackShiftY);
			dataOut.writeInt(lastTime);
			// only active entries outside types 31..96 (type 37 excepted) are stored
			for (int slot = 0; slot < 400; slot++) {
				int base = slot * 10;
				int kind = spriteTable[base];
				int type = spriteTable[base + 3];
				if (kind != 0 && (type < 31 || type > 96) && type != 37) {
					dataOut.writeShort(slot);
					for (int field = 0; field < 10; field++)
						dataOut.writeInt(spriteTable[base + field]);

				}
			}

			dataOut.writeShort(-1);
		} catch (Exception ignored) {
		}
	}

	private static void loadSprites() throws IOException {
		spritesActive = inputStream.readBoolean();
		spriteClock = inputStream.readInt();
		labelStackCount = inputStream.readInt();
		labelStackShiftY = inputStream.readInt();
		lastTime = inputStream.readInt();
		clearSprites();
		short slot;
		// Slots 0..399 are written as shorts and -1 ends the list.
		while ((slot = inputStream.readShort()) != -1) {
			int base = slot * 10;
			for (int field = 0; field < 10; field++)
				spriteTable[base + field] = inputStream.readInt();

		}
	}

	private static void clearSprites() {
		if (spriteTable != null) {
			for (int index = 0; index < spriteTable.length; index++)
				spriteTable[index] = 0;

		}
		// The clock starts at 10000. A lastTime of -1 means no type-12 label has been shown yet.
		spriteClock = 10000;
		labelStackCount = 0;
		labelStackShiftY = 0;
		lastTime = -1;
	}

	/**
	 * Each slot is 10 ints: 0 kind (0 means free), 1 x, 2 y, 3 type, 5 start time, 6 duration,
	 * 7..9 extra. A negative startTime means now. Returns -1 when all 400 slots are taken, and the
	 * setters below ignore -1.
	 */
	private static int addSprite(int kind, int type, int startTime, int duration) {
		if (startTime < 0)
			startTime = spriteClock;
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (spriteTable[base] == 0) {
				// Reused slots keep old values, because removal clears only the kind field.
				for (int field = 0; field < 10; field++)
					spriteTable[base + field] = 0;

				spriteTable[base] = kind;
				spriteTable[base + 3] = type;
				spriteTable[base + 5] = startTime;
				spriteTable[base + 6] = duration;
				spritesActive = true;
				return slot;
			}
			base += 10;
		}

		return -1;
	}

	private static void setSpriteExtra(int slot, int first, int second, int third) {
		if (slot == -1)
			return;
		spriteTable[slot * 10 + 7] = first;
		spriteTable[slot * 10 + 8] = second;
		spriteTable[slot * 10 + 9] = third;
	}

	private static void setSpritePosition(int slot, int x, int y) {
		if (slot == -1) {
			return;
		} else {
			spriteTable[slot * 10 + 1] = x;
			spriteTable[slot * 10 + 2] = y;
			return;
		}
	}

	/**
	 * Only the kind field is cleared, which is enough to free the slot.
	 */
	private static void removeSpritesOfType(int type) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (spriteTable[base] != 0) {
				if (spriteTable[base + 3] == type)
					spriteTable[base] = 0;
			}
			base += 10;
		}

	}

	/**
	 * Returns the first live slot of type 53, or -1 if there is none.
	 */
	private static int findStyleChangeSprite(int value) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (spriteTable[base] != 0) {
				if (spriteTable[base + 3] == 53)
					return slot;
			}
			base += 10;
		}

		return -1;
	}

	private static void updateSprites(int minType, int maxType) {
		int base = 0;
		spritesActive = false;
		// Each call advances the shared clock by 25. spritesActive ends true only if some sprite in
		// range is still alive.
		spriteClock += 25;
		for (int slot = 0; slot < 400; slot++) {
			if (spriteTable[base] != 0) {
				int type = spriteTable[base + 3];
				if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
					if (spriteClock >= spriteTable[base + 5] + spriteTable[base + 6]) {
						int offset = slot * 10;
						// An expired sprite's start moves on by one duration, so a sprite that is
						// kept starts its next period.
						spriteTable[offset + 5] += spriteTable[offset + 6];
						boolean keep = false;
						switch (spriteTable[offset + 3]) {
							case 1:
							case 36:
							case 41:
							case 42:
							case 43:
							case 82:
								keep = true;
								break;

							case 61:
							case 54:
							case 28:
							case 27:
							case 16:
							case 15:
								// Field 7 accumulates elapsed periods and field 8 is the limit.
								// For example, with duration 100 and limit 350, field 7 goes 0 to
								// 100 to 200, then 200+200 is not below 350, so the sprite is
								// removed after three periods.
								if (spriteTable[offset + 7] + 2 * spriteTable[offset + 6] < spriteTable[offset + 8]) {
									spriteTable[offset + 7] += spriteTable[offset + 6];
									keep = true;
								}
								break;
							// The speed update runs once, and then the sprite is removed.
							case 13:
								updateAllSpeeds();
								break;
						}
						if (!keep)
							spriteTable[base] = 0;
						else
							spritesActive = true;
					} else {
						spritesActive = true;
					}
				}
			}
			base += 10;
		}

	}

	private static void drawSprites(int minType, int maxType) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			draw: {
				int kind;
				// Kind 3 is never drawn, and kind 1 is in screen coordinates without the camera
				// offset.
				if ((kind = spriteTable[base]) != 0 && kind != 3) {
					int type = spriteTable[base + 3];
					if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
						int start;
						// A zero duration makes the time window empty, so the division below never
						// sees a zero divisor.
						int end = (start = spriteTable[base + 5]) + spriteTable[base + 6];
						if (spriteClock >= start && spriteClock < end) {
							int elapsed = spriteClock - start;
							// progress is 14-bit fixed point, running from 0 up to just below
							// 0x4000 over the lifetime. For example, elapsed 325 of 650 gives
							// 8192.
							int progress = elapsed * 0x4000 / (end - start);
							int x = spriteTable[base + 1];
							int y = spriteTable[base + 2];
							if (kind == 4) {
								int unit = spriteTable[base + 7];
								// Kind 4 is anchored to the unit in field 7 using 14-bit fixed
								// point, where 0x4000 is one unit and 0xc000 is three. The result
								// is shifted back to whole pixels.
								int unitX = (mapHeight << 14) - 0x4000 - getUnitAttribute(unit, 3)
										+ ((fixedMul(getUnitAttribute(unit, 2), getUnitAttribute(unit, 3)) / 12)
												+ 9 * getUnitAttribute(unit, 2));
								unitX >>= 14;
								int unitY = 10 * getUnitAttribute(unit, 3) - 0xc000;
								unitY >>= 14;
								x = unitX + spriteTable[base + 1];
								y = unitY + spriteTable[base + 2];
							}
							int drawX = x;
							int drawY = y;
							if (kind != 1) {
								drawX -= cameraOffset[0];
								drawY -= cameraOffset[1];
							}
							switch (type) {
								case 1: {
									// Indexing by progress/16 wraps the 512-entry table twice,
									// giving two sway cycles of up to 11 pixels over the lifetime.
									int frameX = spriteTable[base + 8]
											+ (11 * sinTable[progress << 1 >> 5 & 0x1ff] >> 14);
									drawFrame(spriteTable[base + 7], frameX,
											((0x4000 - progress) * 257 >> 14) - 18, 3, 0);
									break draw;
								}

								case 52:
								case 25:
									drawFrame(1425, drawX, drawY - (5 * progress >> 14), 3, 0);
									break draw;

								case 11:
									drawLabel(3, x, y, spriteTable[base + 7], 0, progress);
									break draw;

								case 12:
									drawLabel(3, x, y, spriteTable[base + 7], spriteTable[base + 8], progress);
									break draw;

								case 15:
									drawFrame(1383 + (3 * progress >> 14), drawX, drawY, 3, 0);
									break draw;

								case 16:
									drawFrame(1386 + (5 * progress >> 14), drawX, drawY, 3, 0);
									break draw;

								case 17:
									drawFrame(1391,
											drawX + (3 * sinTable[(elapsed << 3 >> 5) + 128 & 0x1ff] >> 14),
											drawY + (5 * sinTable[elapsed << 4 >> 5 & 0x1ff] >> 14), 3, 0);
									break draw;

								case 19:
									drawFrame(1392,
											drawX + (sinTable[elapsed << 2 >> 5 & 0x1ff] << 3 >> 14),
											drawY + (sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] << 3 >> 14), 3, 0);
									break draw;

								case 18: {
									int frameY = drawY + (sinTable[elapsed << 3 >> 5 & 0x1ff] << 3 >> 14);
									int frameX = drawX + (3 * sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] >> 14);
									drawFrame(1393 + (elapsed / 200) % 3, frameX, frameY, 3, 0);
									break draw;
								}

								case 20: {
									int frameY = drawY + (sinTable[elapsed << 3 >> 5 & 0x1ff] << 3 >> 14);
									int frameX = drawX + (3 * sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] >> 14);
									drawFrame(1396 + (elapsed / 100) % 3, frameX, frameY, 3, 0);
									break draw;
								}

								case 22: {
									int frameY = drawY + (sinTable[elapsed << 3 >> 5 & 0x1ff] << 3 >> 14);
									int frameX = drawX + (3 * sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] >> 14);
									drawFrame(1399 + (elapsed / 200) % 3, frameX, frameY, 3, 0);
									break draw;
								}

								case 21: {
									int phase = progress;
									// Each half of the lifetime replays the same sequence. Frames
									// 1402..1404 show during the first 6553 of each 8192 half, and
									// nothing shows for the rest.
									if (progress >= 8192)
										phase -= 8192;
									int frame = -1;
									if (phase >= 0 && phase < 6553)
										frame = 1402 + ((phase * 3) / 6553);
									if (frame != -1)
										drawFrame(frame, drawX, drawY, 3, 0);
									break draw;
								}

								case 24:
									drawFrame(1417 + (progress << 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 26:
									drawFrame(1466 + (progress * 3 >> 14), drawX, drawY - (progress * 25 >> 14), 3, 0);
									break draw;

								case 27:
									drawFrame(1469 + (progress * 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 28:
									drawFrame(1472 + (progress * 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 51:
									drawFrame(1417 + (progress << 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 54:
								case 61: {
									int delta;
									// Field 9 packs a signed x drift in its high 16 bits and a
									// signed y drift in its low 16 bits, and the full drift is
									// reached at the end of the lifetime.
									if ((delta = spriteTable[base + 9]) != 0) {
										drawX += ((progress * (delta >> 16)) >> 14);
										drawY += (progress * (short) delta >> 14);
									}
									drawFrame(825 + (progress << 2 >> 14), drawX, drawY, 3, 0);
									break draw;
								}

								case 55:
								case 82:
									drawFrame(821 + (progress << 2 >> 14), drawX, drawY, 3, 0);
									break draw;

								// Types 41..43 leave the switch to draw the glow below, and 43 is
								// shifted to its own anchor.
								case 41:
								case 42:
									break;

								case 43:
									drawX += 3;
									drawY -= 12;
									break;

								case 13:
									// Drawn at a fixed screen position, independent of the
									// sprite's coordinates.
									drawFrame(1449 + (progress * 5 >> 14), 0, 36, 20, 0);
									break draw;

								case 14:
									drawFrame(1454 + (progress * 5 >> 14), 0, 36, 20, 0);
									break draw;

								default:
									break draw;
							}
							// types 41..43: pulsing highlight that grows then shrinks
							if (progress >= 8192)
								progress = 0x4000 - progress;
							// progress has been folded to 0..8192..0, so the glow grows to 5
							// pixels at mid-life and shrinks back.
							int glow = progress * 10 >> 14;
							drawFrame(841, drawX - glow, drawY - glow, 3, 0);
						}
					}
				}
			}
			base += 10;
		}

	}

	/**
	 * Returns the progress (0..0x3fff) of the first live sprite of the type. Types 84 and 24 must
	 * also match field 7. Returns -1 when nothing matches.
	 */
	private static int getSpriteProgress(int type, int match) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (spriteTable[base] != 0) {
				if (type == spriteTable[base + 3]) {
					int start = spriteTable[base + 5];
					int end;
					if (spriteClock >= start && spriteClock < (end = start + spriteTable[base + 6])) {
						int progress = 0x4000 * (spriteClock - start) / (end - start);
						switch (type) {
							case 84:
							case 24:
								if (match == spriteTable[base + 7])
									return progress;
								break;
							default:
								return progress;
						}
					}
				}
			}
			base += 10;
		}

		return -1;
	}

	private static void drawLabel(int style, int x, int y, int amount, int secondAmount, int progress) {
		// texts[161] takes one amount and texts[162] takes two, filling placeholders 1 and 2.
		String s = secondAmount == 0 ? texts[161] : texts[162];
		s = replacePlaceholder(s, "" + amount, 1);
		if (secondAmount != 0)
			s = replacePlaceholder(s, "" + secondAmount, 2);
		measureText(3, s);
		int textY = y - cameraOffset[1];
		// The text rises 5 pixels over the sprite's lifetime.
		int rise = 5 * progress >> 14;
		textY -= rise;
		screenGraphics.setColor(16186108);
		drawText(3, s, x - cameraOffset[0], textY, 17);
	}

	private static int addTimedSprite(int type, int gridX, int gridY, int offsetX, int offsetY, int startTime,
			int duration) {
		int slot;
		if ((slot = addSprite(2, type, startTime, duration)) != -1) {
			// Grid to pixel placement. For example, mapHeight 100, gridX 2 and gridY 6 give x =
			// 100-1-6+1+18 = 112 and y = 57.
			gridX = mapHeight - 1 - gridY + (gridX * gridY) / 12 + gridX * 9;
			gridY *= 10;
			gridY -= 3;
			if (type == 12) {
				// labels shown in quick succession stack upwards
				if (lastTime >= 0 && spriteClock < lastTime + duration) {
					labelStackCount++;
					labelStackShiftY -= 10;
				} else {
					labelStackCount = 0;
					labelStackShiftY = 0;
				}
				lastTime = spriteClock;
				offsetX += labelStackCount;
				offsetY += labelStackShiftY - 20;
			}
			setSpritePosition(slot, gridX + offsetX, gridY + offsetY);
		}
		return slot;
	}

	private static void addObjectSprite(int type, int objectSlot, int amount, int secondAmount) {
		// Non-positive object slots are ignored.
		if (objectSlot <= 0)
			return;
		int gridX = getStationField(objectSlot, 3);
		int gridY = getStationField(objectSlot, 2);
		int offsetX = 4;
		int offsetY = -40;
		int duration = 650;
		if (secondAmount != 0)
			duration = 1300;
		// The type-specific durations replace the doubled 1300 used for two amounts.
		switch (type) {
			case 41:
				duration = 1000;
				offsetX = -4;
				offsetY = -30;
				break;
			case 24:
			case 25:
				duration = 1000;
				offsetY = -50;
				break;

			default:
				break;
		}
		// The amounts go to fields 7 and 8, where drawLabel reads them for types 11 and 12, and
		// field 9 is zeroed.
		setSpriteExtra(addTimedSprite(type, gridX, gridY, offsetX, offsetY, -1, duration), amount,
				secondAmount, 0);
	}

   private static void addServiceEffect(int slot, int kind, int duration) {
      // Slots of 0 or below, and kind 10, draw nothing.
      if (slot > 0 && kind != 10) {
         int objectKind = getStationField(slot, 0);
         int column = getStationField(slot, 3);
         int row = getStationField(slot, 2);
         // the slot position is packed: x in the high half, y in the low half
         int x = 4 + (getSlotHeight(slot) >> 16 << 8 >> 10);
         // The cast keeps the low half signed, and "<< 8 >> 10" then divides by four, rounding
         // down. For example, a packed value of 0x01900064 gives x = 4 + 400 / 4 = 104 and y = -48
         // + 100 / 4 = -23.
         int y = -48 + ((short)getSlotHeight(slot) << 8 >> 10);
         byte particle = 16;
         if (kind == 2) {
            particle = 15;
         }

         if (kind == 3) {
            particle = 28;
         } else if (kind == 8) {
            particle = 27;
         }

         int leftIcon = -1;
         int rightIcon = -1;
         if (kind == 3 || kind == 4 || kind == 6) {
            leftIcon = 17;
            if (kind == 6) {
               rightIcon = 19;
            } else if (kind == 4) {
               rightIcon = 20;
            } else {
               rightIcon = 18;
            }
         } else if (kind == 9) {
            leftIcon = 18;
            y += 20;
         } else if (kind == 8) {
            leftIcon = 22;
         } else if (kind == 7) {
            leftIcon = 21;
         }

         int delay = 0;
         byte spreadX = 6;
         byte spreadY = 4;
         // Kind -1 shifts the origin down and widens the spread according to the unit type.
         if (kind == -1) {
            if (objectKind == 8) {
               y += 10;
            } else if (objectKind == 9) {
               spreadY = 10;
               y += 20;
            } else {
               spreadX = 7;
               spreadY = 15;
               y += 20;
            }
         }

         // This adds 20 particles, started every 20 up to a delay of 380, each lasting 400.
         for(; delay < 400; delay += 20) {
            int sprite = addTimedSprite(particle, column, row, x + nextSignedRandom(spreadX), y + nextSignedRandom(spreadY), spriteClock + delay, 400);
            setSpriteExtra(sprite, delay, duration, 0);
         }

         if (leftIcon != -1) {
            if (rightIcon != -1) {
               // The pair is placed around x at three quarters of spreadX. For example, a spreadX
               // of 6 gives offsets of ±4, and 7 gives ±5.
               addTimedSprite(leftIcon, column, row, x - spreadX * 3 / 4, y, -1, duration);
               addTimedSprite(rightIcon, column, row, x + spreadX * 3 / 4, y, -1, duration);
            } else {
               addTimedSprite(leftIcon, column, row, x, y, -1, duration);
            }
         }

      }
   }

   private static void addBackgroundFloaters(boolean clearFirst, boolean reverse) {
      if (clearFirst) {
         clearSprites();
      }

      for(int count = 0; count < 20; ++count) {
         // The period is 26 times a value from 800 upward. For example, nextRandom returning 200
         // gives 26000.
         int period = 26 * (800 + nextRandom(400));
         int frame = 31 + nextRandom(6);
         int screenX = nextRandom(176);
         int sprite;
         // A reverse call places start times before spriteClock instead of after. A negative
         // result from addSprite skips the extra setup.
         if ((sprite = addSprite(1, 1, spriteClock + (reverse ? -1 : 1) * nextRandom(period), period)) >= 0) {
            setSpriteExtra(sprite, frame, screenX, 0);
         }
      }

   }

   private static void addSpriteBurst(int spriteType, int x, int y, int width, int height, int span, int lifetime, boolean moving) {
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;

      // The step is span / 20, so span must be 0 or at least 20, because a smaller positive span
      // gives a step of 0. For example, span 400 gives a step of 20 and 20 sprites at offsets 0 to
      // 380.
      for(int offset = 0; offset < span; offset += span / 20) {
         int sprite = addSprite(1, spriteType, spriteClock + offset, span);
         int dx = nextSignedRandom(halfWidth);
         int dy = nextSignedRandom(halfHeight);
         // Moving sprites start at the centre and carry the random offset in their extra value.
         // Still sprites take the offset in their position.
         if (moving) {
            setSpriteExtra(sprite, offset, lifetime, packPair(nextSignedRandom(halfWidth), nextSignedRandom(halfHeight)));
            setSpritePosition(sprite, x, y);
         } else {
            setSpriteExtra(sprite, offset, lifetime, 0);
            setSpritePosition(sprite, x + dx, y + dy);
         }
      }

   }

   private static void addSpriteSeries(int spriteType, int x, int y, int width, int height, int span, int lifetime, int step) {
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;

      int sprite;
      // The step must be positive for this loop to advance. Here each sprite lives for lifetime,
      // not for span.
      for(int offset = 0; offset < span; offset += step) {
         sprite = addSprite(1, spriteType, spriteClock + offset, lifetime);
         int dx = nextSignedRandom(halfWidth);
         int dy = nextSignedRandom(halfHeight);
         setSpriteExtra(sprite, offset, lifetime, 0);
         setSpritePosition(sprite, x + dx, y + dy);
      }

   }

   /**
    * This replaces the top entry and does not grow the stack, while still restamping stateTimeAtPush and
    * clearing stateEntryPhase.
    */
   private static void replaceState(int state) {
      --stackTop;
      pushState(state);
   }

   private static void pushState(int state) {
      // This records when the state was entered, and restoreStateTime later rewinds stateTime to this
      // value.
      stateTimeAtPush = stateTime;
      stateStack[stackTop] = state;
      ++stackTop;
      stateEntryPhase = 0;
   }

   private static int popTopState() {
      --stackTop;
      int state = peekState();
      stateEntryPhase = 1;
      return state;
   }

   private static void restoreStateTime() {
      stateTime = stateTimeAtPush;
   }

   private static int peekState() {
      // This returns -1 when gameInProgress is false or the stack is empty.
      return gameInProgress && stackTop > 0 ? stateStack[stackTop - 1] : -1;
   }

   private static boolean topIsMenu() {
      if (stackTop <= 0) {
         return false;
      } else {
         int state;
         // A top of 7 is looked through to the state below it, when one exists.
         if ((state = stateStack[stackTop - 1]) == 7 && stackTop >= 2) {
            state = stateStack[stackTop - 2];
         }

         return state >= 10 && state <= 14;
      }
   }

   private static boolean topIsPanel() {
      int state;
      // The stack must not be empty, and a top of 7 also needs an entry beneath it.
      if ((state = stateStack[stackTop - 1]) == 7) {
         state = stateStack[stackTop - 2];
      }

      return state == 8 || state == 9;
   }

   /**
    * The queue is a ring of dialogRingSize entries, and head == tail means empty. For example, head 5,
    * tail 2 and dialogRingSize 8 give -3 + 8 = 5 queued entries.
    */
   private static int dialogCount() {
      int length;
      if ((length = dialogTail - dialogHead) < 0) {
         length += dialogRingSize;
      }

      return length;
   }

   private static void resetDialogs() {
      // The front entry is finished first so its buttons and overlay are removed before the
      // indices are cleared.
      finishDialog();
      dialogHead = 0;
      dialogTail = 0;
      dialogLeftButton = -1;
      dialogRightButton = -1;
      dialogOverlay = -1;
      setTextScrollMode(0, true);
   }

   private static void copyDialog(int from, int to) {
      // Copying an entry onto itself is skipped. Fields are copied one by one, so both slots keep
      // separate objects.
      if (to != from) {
         DialogEntry target = dialogQueue[to];
         DialogEntry source = dialogQueue[from];
         target.type = source.type;
         target.textId = source.textId;
         target.leftChoice = source.leftChoice;
         target.rightChoice = source.rightChoice;
         target.scrollOffset = source.scrollOffset;
         target.scrollLine = source.scrollLine;
         target.boxX = source.boxX;
         target.boxY = source.boxY;
         target.boxWidth = source.boxWidth;
         target.boxHeight = source.boxHeight;
         target.textAlign = source.textAlign;
         target.stage = source.stage;
         target.stageTime = source.stageTime;
         target.showDuration = source.showDuration;
         target.hideDuration = source.hideDuration;
         target.hasShowPhase = source.hasShowPhase;
         target.hasTransition = source.hasTransition;
         target.keepOpen = source.keepOpen;
         target.handled = source.handled;
      }

   }

   private static void enqueueDialog(int type, int textId, int leftChoice, int rightChoice) {
      // Entries of type 10 or 8 at the front are finished at once so the new entry does not wait
      // behind them.
      if (dialogHead != dialogTail && (dialogQueue[dialogHead].type == 10 || dialogQueue[dialogHead].type == 8)) {
         finishDialog();
      }

      // The length is read before the tail moves, so only an entry added to an empty queue starts
      // immediately.
      int length = dialogCount();
      DialogEntry entry = dialogQueue[dialogTail];
      dialogTail = (dialogTail + 1) % dialogRingSize;
      entry.type = type;
      entry.textId = textId;
      entry.leftChoice = leftChoice;
      entry.rightChoice = rightChoice;
      entry.scrollOffset = 0;
      entry.scrollLine = 0;
      entry.textAlign = 15;
      entry.stage = 0;
      entry.stageTime = 0;
      entry.showDuration = 600;
      entry.hideDuration = 300;
      entry.handled = false;
      // Types 9 and 6 open and close without timing, so both hasShowPhase and hasTransition end up
      // false.
      if (type == 9 || type == 6) {
         entry.showDuration = 0;
         entry.hideDuration = 0;
      }

      entry.hasShowPhase = entry.showDuration > 0;
      entry.hasTransition = entry.showDuration > 0 || entry.hideDuration > 0;
      if (length == 0) {
         updateDialog(0);
      }

   }

   // stages: 1 opening, 2 waiting for input, 3 closing, 4 finished
   private static void updateDialog(int delta) {
      if (dialogHead != dialogTail) {
         DialogEntry entry = dialogQueue[dialogHead];
         entry.stageTime += delta;
         // Stage 0 advances at once, stage 1 after showDuration, stage 3 after hideDuration, and
         // stage 2 waits for input.
         if (entry.stage == 0 || entry.stage == 1 && entry.stageTime >= entry.showDuration || entry.stage == 3 && entry.stageTime >= entry.hideDuration) {
            setDialogStage(entry.stage + 1);
         } else {
            int duration = 0;
            if (dialogLayoutType == 1) {
               if (countUpStep == 0) {
                  duration = 800;
               }

               if (countUpProgress >= 16384 && countUpStep < 6) {
                  duration = 800;
                  if (countUpStep == 2 || countUpStep == 3) {
                     duration = 400;
                  }
               }
            }

            // A negative countUpStep always advances once with a zero duration. After that, the
            // step length is picked from the index before it is incremented, and steps only start
            // once the previous one is full, up to index 6.
            if (duration > 0 || countUpStep < 0) {
               ++countUpStep;
               countUpStart = stateTime;
               countUpDuration = duration;
               burstPending = true;
            }

            int passed = stateTime - countUpStart;
            if (countUpDuration == 0) {
               countUpProgress = 0;
            } else if (passed >= countUpDuration) {
               countUpProgress = 16384;
            } else {
               // countUpProgress is a fraction of 16384. For example, 200 of 800 elapsed gives 4096, a
               // quarter.
               countUpProgress = passed * 16384 / countUpDuration;
            }
         }

         // A pending re-layout runs only on a timed update, not on the delta 0 calls.
         if (delta > 0 && dialogRelayoutPending) {
            dialogRelayoutPending = false;
            layoutDialog();
         }

         // A type 8 entry closes by itself after 2500 in the waiting stage.
         if (entry.type == 8 && entry.stage == 2 && entry.stageTime >= 2500) {
            closeDialog();
         }

      }
   }

   private static void setDialogStage(int stage) {
      if (dialogHead != dialogTail) {
         DialogEntry entry = dialogQueue[dialogHead];
         entry.stage = stage;
         entry.stageTime = 0;
         if (stage == 4) {
            // The entry's buttons and overlay are removed before the next entry is started by
            // updateDialog(0).
            dialogHead = (dialogHead + 1) % dialogRingSize;
            setTextScrollMode(0, true);
            if (dialogLeftButton > 0 && isValidNode(dialogLeftButton)) {
               markRemoved(dialogLeftButton);
            }

            if (dialogRightButton > 0 && isValidNode(dialogRightButton)) {
               markRemoved(dialogRightButton);
            }

            if (dialogOverlay > 0 && isValidNode(dialogOverlay)) {
               markRemoved(dialogOverlay);
            }

            int index = 0;

            // This visits each child of the root node once. The modulo keeps the read after the
            // last child in range: with 3 children it reads children[0], [1] and [2], then
            // children[0] once more, and the loop then ends.
            for(int child = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1; index < nodes[findNodeIndex(0)].childCount; child = nodes[findNodeIndex(0)].children[++index % nodes[findNodeIndex(0)].childCount]) {
               setSubtreeEnabled(child, true);
            }

            dialogLeftButton = -1;
            dialogRightButton = -1;
            dialogOverlay = -1;
            updateDialog(0);
         } else {
            layoutDialog();
         }

      }
   }

   private static boolean closeDialog() {
      if (dialogHead == dialogTail) {
         return true;
      } else if (dialogQueue[dialogHead].stage >= 3) {
         return false;
      } else {
         setDialogStage(3);
         return true;
      }
   }

   private static void finishDialog() {
      if (dialogHead != dialogTail) {
         setDialogStage(4);
      }
   }

   private static void layoutDialog() {
      if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0) {
         DialogEntry entry = dialogQueue[dialogHead];
         int left;
         int right = left = max(8, 11);
         int top = 27;
         int bottom = max(27, 23);
         int align = entry.textAlign;
         switch(entry.type) {
            case 1:
               top = 21;
               left = 38;
               right = 38;
               break;
            case 7:
               top = 137;
               break;
            case 8:
               bottom = 110;
               break;
            case 9:
            case 11:
               int bubblePos = getBubblePosition();
               int bubbleType = getBubbleType();
               int maxTextHeight = getMaxTextHeight();
               top = (short)bubblePos;
               left = 0;
               right = 176 - popupTextWidth;
               bottom = 0;
               // For card types 1 and 3, the text is pulled up so the box fits above the card. For
               // example, bubblePos 100 and limit 60 give 120 > 60, so top becomes 60.
               if ((bubbleType == 1 || bubbleType == 3) && 220 - top > maxTextHeight) {
                  top = 220 - top - maxTextHeight;
               }

               align = 12;
               break;
            case 12:
               top = 28;
               bottom = 28;
               right = left = max(8, 11);
               break;
            case 20:
               top = 12;
               bottom = 23;
               left = 11;
               right = 11;
               break;
            default:
               break;
         }

         // While the intro plays, every text but 32769 is moved down to start at 110.
         if (entry.textId != 32769 && isPlayingIntro()) {
            top = 110;
            bottom = 0;
         }

         String text;
         switch(entry.textId) {
            case 32769:
               if (confirmItemId == 30) {
                  text = getScreenHint(confirmItemId);
               } else {
                  // shortTable holds four shorts per confirmItemId, and the fourth is used as a label
                  // index. For example, confirmItemId 2 reads shortTable[2743].
                  text = replacePlaceholder(texts[4], texts[shortTable[2732 + ((confirmItemId << 2) + 3)]], 1);
               }
               break;
            case 7697776:
               text = statusText3;
               break;
            case 7697777:
               text = buildScoreText();
               break;
            case 7697778:
               text = newAchievementsText;
               break;
            case 7697779:
               text = previousBestText;
               break;
            case 7697780:
               text = endResultText;
               break;
            case 7697781: {
               int score = getSelectedPrice();
               int labelIndex = getItemTextIndex();
               int cellSlot = findSlotAt(cursorCol, cursorRow);
               int cellType = cellSlot > 0 ? getStationField(cellSlot, 0) : 0;
               // Cell types 18 to 20 select the alternate prefix label.
               String prefix = cellType >= 18 && cellType <= 20 ? texts[179] : texts[178];
               // Placeholders 1 and 2 take a consecutive label pair, and placeholder 3 takes the
               // score.
               text = replacePlaceholder(replacePlaceholder(replacePlaceholder(prefix, texts[labelIndex], 1), texts[labelIndex + 1], 2), formatNumberLabel(score), 3);
               break;
            }
            case 7697782: {
               int score = getSelectedPrice();
               int labelIndex = getItemTextIndex();
               int cellSlot = findSlotAt(cursorCol, cursorRow);
               int cellType = cellSlot > 0 ? getStationField(cellSlot, 0) : 0;
               String prefix = cellType >= 18 && cellType <= 20 ? texts[344] : texts[343];
               text = replacePlaceholder(replacePlaceholder(replacePlaceholder(prefix, texts[labelIndex], 1), texts[labelIndex + 1], 2), formatNumberLabel(score), 3);
               break;
            }
            case 7697783:
               text = replacePlaceholder(texts[169], formatNumberLabel(levelScore(endlessMode ? -1 : flagBytes[5])), 1);
               break;
            case 7697784: {
               int score = getSelectedPrice();
               text = replacePlaceholder(texts[345], formatNumberLabel(score), 1);
               break;
            }
            default:
               if (tutorialMode && entry.type == 99) {
                  String prefix = tutorialStepImage() > -1 ? texts[338] : texts[339];
                  text = replacePlaceholder(prefix, texts[entry.textId], 1);
               } else {
                  text = texts[entry.textId];
               }
         }

         for(int pass = 0; pass < 2; ++pass) {
            int inset = 0;

            for(int attempt = 0; attempt < 2; ++attempt) {
               // The second attempt shrinks the available height by twice the inset, that is 12.
               inset = attempt == 0 ? 0 : 6;
               dialogLayoutType = entry.type;

               // The parameters are reset on every attempt so nothing from the previous layout
               // carries over.
               for(int param = 0; param < 8; ++param) {
                  dialogLayoutParams[param] = 0;
               }

               dialogLayoutParams[6] = getFontHeight(5);
               if (dialogLayoutType == 1) {
                  int total = billTotal + tipTotal;
                  // levelTopScore is tested first, so it wins when both thresholds are met, and
                  // levelStarEarned overrides both.
                  if (total >= levelTopScore) {
                     dialogLayoutParams[4] = 834;
                  } else if (total >= levelPassScore) {
                     dialogLayoutParams[4] = 833;
                  } else {
                     dialogLayoutParams[4] = -1;
                  }

                  if (levelStarEarned) {
                     dialogLayoutParams[4] = 835;
                  }

                  int width = max(measureText(5, formatNumberLabel(billTotal)), measureText(5, formatNumberLabel(total)));
                  dialogLayoutParams[5] = width;
               }

               dialogLayoutParams[3] = -1;
               countUpStep = -1;
               countUpProgress = 0;
               countUpStart = stateTime;
               countUpDuration = 0;
               if (entry.type != 9 && entry.type != 11) {
                  if (entry.type == 12) {
                     layoutText(3, text, max(8, 11), 28, 176 - max(8, 11) - max(8, 11), 164, 0, 0, 8, true);
                  } else {
                     layoutText(3, text, left, top + inset, 176 - left - right, 220 - top - bottom - (inset << 1), 0, 0, align, true);
                  }
               } else {
                  layoutText(3, text, left, top, 176 - left - right, 220 - top - bottom - (inset << 1), 0, 0, align, true);
               }

               // retry with a smaller box only while the text does not fit
               if (scrollLineCount <= 0 || textScrollPos >= lineTops[scrollLineCount - 1] << 10) {
                  break;
               }
            }

            entry.boxX = boxX;
            // The recorded box is grown back by the inset on each side. For example, an inset of 6
            // moves it up 6 and makes it 12 taller.
            entry.boxY = boxY - inset;
            entry.boxWidth = textBoxWidth;
            entry.boxHeight = boxHeight + (inset << 1);
         }

         // The previous buttons and overlay are removed before new ones are made, so only one set
         // exists.
         setTextScrollMode(-1, true);
         if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0) {
            DialogEntry current = dialogQueue[dialogHead];
            if (dialogLeftButton > 0 && isValidNode(dialogLeftButton)) {
               markRemoved(dialogLeftButton);
            }

            if (dialogRightButton > 0 && isValidNode(dialogRightButton)) {
               markRemoved(dialogRightButton);
            }

            if (dialogOverlay > 0 && isValidNode(dialogOverlay)) {
               markRemoved(dialogOverlay);
            }

            if (current.type != 7 && current.type != 10 && current.type != 8 && current.type != 12) {
               int index = 0;

               for(int child = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1; index < nodes[findNodeIndex(0)].childCount; child = nodes[findNodeIndex(0)].children[++index % nodes[findNodeIndex(0)].childCount]) {
                  boolean active = false;
                  // Because && binds tighter than ||, autoOpB gets true for every entry type,
                  // while the left soft key stays usable only for types 9 and 11 (the story's
                  // pages, which it turns).
                  if ((current.type == 9 || current.type == 11) && leftSoftKeyId == child || autoOpB == child) {
                     active = true;
                  }

                  setSubtreeEnabled(child, active);
               }
            }

            int overlay;
            // The full-area overlay sits just below the buttons, which get Integer.MAX_VALUE.
            setPriority(overlay = createNode(16384, 0, 0, 0, 176, 220, true), Integer.MAX_VALUE - 1);
            setSubtreeEnabled(overlay, false);
            dialogOverlay = overlay;
            dialogLeftButton = -1;
            dialogRightButton = -1;
            // Buttons exist only while the entry waits for input, in stage 2.
            if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0 && dialogQueue[dialogHead].stage == 2) {
               if (current.leftChoice != -1) {
                  // The left label is 28 when a right choice also exists, and 27 otherwise.
                  int labelIndex = current.rightChoice != -1 ? 28 : 27;
                  int icon = findSoftKeyIcon(labelIndex);
                  int width = icon > -1 ? getImageWidth(icon) : measureText(3, texts[labelIndex]);
                  int height = icon > -1 ? getImageHeight(icon) : getFontHeight(3);
                  int button = createNamedNode(16640, 0, texts[labelIndex], 5, 217 - height, width, height);
                  setNodeParam(button, 1, icon);
                  setFlagBit(button, 128, false);
                  setSubtreeEnabled(button, true);
                  addClickTrigger(button, 196627, 1);
                  setPriority(button, Integer.MAX_VALUE);
                  reorderSiblings(button);
                  dialogLeftButton = button;
               }

               if (current.rightChoice != -1) {
                  int icon = findSoftKeyIcon(29);
                  int width = icon > -1 ? getImageWidth(icon) : measureText(3, texts[29]);
                  int height = icon > -1 ? getImageHeight(icon) : getFontHeight(3);
                  // The right button is right-aligned at 171. For example, a width of 40 places it
                  // at x 131.
                  int button = createNamedNode(16896, 0, texts[29], 171 - width, 217 - height, width, height);
                  setNodeParam(button, 1, icon);
                  setFlagBit(button, 128, false);
                  setSubtreeEnabled(button, true);
                  addClickTrigger(button, 131085, 1);
                  addClickTrigger(button, 131094, 1);
                  setPriority(button, Integer.MAX_VALUE);
                  reorderSiblings(button);
                  dialogRightButton = button;
               }

            }
         }
      }
   }

   private static void clickDialogButton(int buttonId, int node) {
      // Clicks count only in stage 2. The ids 16640 and 16896 match the left and right buttons
      // created in layoutDialog.
      if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0 && dialogQueue[dialogHead].stage == 2) {
         DialogEntry entry = dialogQueue[dialogHead];
         if (buttonId == 16640 && entry.leftChoice != -1) {
            if (getNodeParam(node, 1) == 0) {
               applyDialogChoice(entry, peekState(), entry.leftChoice);
            } else {
               applyDialogChoice(entry, peekState(), entry.leftChoice);
            }
         } else if (buttonId == 16896 && entry.rightChoice != -1) {
            applyDialogChoice(entry, peekState(), entry.rightChoice);
         }

      }
   }

   private static void applyDialogChoice(DialogEntry entry, int state, int choice) {
      if (blink) {
         // Choice 1 runs menu action 14 and choice 2 runs action 15. Any other choice only closes
         // the entry.
         if (choice == 1) {
            runMenuAction(14, 1);
         } else if (choice == 2) {
            runMenuAction(15, 1);
            if (!inGame && gameInProgress) {
               if (state != 1 && state != 0 && state != 2) {
                  resetScene();
               }

               buildScreen(2);
            }
         }

         finishDialog();
      } else if (gameInProgress) {
         // These states and texts close the entry at once and release the input lock.
         if (peekState() == 11 || peekState() == 10 || entry.textId == 7697782 || entry.textId == 7697781 || entry.textId == 7697784) {
            finishDialog();
            purchasePending = false;
         }

         if (peekState() != 16) {
            closeDialog();
         }

         // Type 8 entries never update the state. For others, choices 0 and 1 and texts 7697782
         // and 7697784 pass true.
         if (entry.type != 8) {
            handleSoftKey(choice == 1 || choice == 0 || entry.textId == 7697782 || entry.textId == 7697784);
         }

         applySoftkeys(peekState());
      }
   }

   private static boolean tutorialDialogShown() {
      // This is true only in tutorial mode, with an entry queued whose type is not 10.
      return tutorialMode && dialogHead != dialogTail && dialogQueue[dialogHead].type != 10;
   }

   /**
    * The layout is 2 × 4 ints followed by 2 shorts, 36 bytes in all, and loadCamera must read them
    * in the same order. A failure partway leaves whatever was already written.
    */
   private static void saveCamera() {
      try {
         for(int index = 0; index < 2; ++index) {
            dataOut.writeInt(cameraPosFixed[index]);
            dataOut.writeInt(cameraOffset[index]);
            dataOut.writeInt(cursorPosFixed[index]);
            dataOut.writeInt(cursorTarget[index]);
         }

         // Only the low 16 bits are written, and readShort sign-extends them, so 40000 comes back
         // as -25536.
         dataOut.writeShort(savedScore);
         dataOut.writeShort(savedCombo);
      } catch (Exception ignored) {
      }

   }

   private static void loadCamera() throws IOException {
      for(int index = 0; index < 2; ++index) {
         cameraPosFixed[index] = inputStream.readInt();
         cameraOffset[index] = inputStream.readInt();
         cursorPosFixed[index] = inputStream.readInt();
         cursorTarget[index] = inputStream.readInt();
      }

      savedScore = inputStream.readShort();
      savedCombo = inputStream.readShort();
      // This runs only when every read succeeded. A failure partway leaves the arrays partly
      // overwritten.
      computeLayout();
   }

   private static void resetCameraFollow() {
      savedScore = 0;
      savedCombo = 0;
      cameraFollowsCursor = true;
   }

   private static void shakeCursor(boolean restart) {
      removeSpritesOfType(83);
      addSprite(3, 83, -1, 500);
      vibrate(100);
   }

    private static void drawCursor() {
        int tileX = cursorCol;
        int tileY = cursorRow;
        if (peekState() == 5 || peekState() == 6 || peekState() == 10 || peekState() == 8 || peekState() == 7) {
            int x = (cursorPosFixed[0] >> 14) - cameraOffset[0];
            int y = (cursorPosFixed[1] >> 14) - cameraOffset[1];
            // On tile type 9 the cursor is drawn shifted 7 right and 18 up.
            if (selectableTiles[tileX + tileY * mapColumns] == 9) {
                x += 7;
                y -= 18;
            }
            int timer;
            // While timer 83 runs, the cursor bobs sideways by up to 6 pixels.
            if ((timer = getSpriteProgress(83, 0)) > 0) {
                drawFrame(1427, x + (sinTable[timer * 2 >> 5 & 0x1ff] * 6 >> 14), y, 6, 0);
                return;
            }
            drawFrame(1426, x, y, 6, 0);
        }
    }

    private static void snapCursor() {
        cursorPosFixed[0] = cursorTarget[0] << 14;
        cursorPosFixed[1] = cursorTarget[1] << 14;
    }

    private static boolean isCursorMoving() {
        // Positions are 14-bit fixed point, so targets are shifted before comparing.
        if (cursorPosFixed[0] == cursorTarget[0] << 14 && cursorPosFixed[1] == cursorTarget[1] << 14) {
            return false;
        }
        return true;
    }

    private static void resetCamera() {
        if (gameInProgress) {
            // The target is updated before snapping, and the view origin before the camera
            // position, which subtracts mapViewRect[1].
            computeTextOffset();
            snapCursor();
            computeLayout();
            cameraPosFixed[0] = cameraTargetRect[0] << 14;
            cameraPosFixed[1] = cameraTargetRect[1] << 14;
            cameraOffset[0] = cameraTargetRect[0];
            cameraOffset[1] = cameraTargetRect[1] - mapViewRect[1];
        }
    }

    // 调整矩形使其包含 bounds（加上边距），但尺寸不超过 maxSize
    private static void adjustViewRect(int[] rect, int[] bounds, int[] maxSize, int margin) {
        for (int axis = 0; axis < 2; axis++) {
            if (bounds == null) {
                // With no bounds, the rect is resized to maxSize around its old center. Example:
                // position 10, size 20, max 40 gives position 0 and size 40.
                rect[axis] += rect[axis + 2] - maxSize[axis] >> 1;
                rect[axis + 2] = maxSize[axis];
            } else {
                // A zero-size rect starts at the center of bounds. A rect already at maxSize on
                // this axis is left as is.
                if (rect[axis + 2] == 0) {
                    rect[axis] = bounds[axis] + (bounds[axis + 2] >> 1);
                } else if (rect[axis + 2] >= maxSize[axis]) {
                    continue;
                }
                // The rect grows to the union of itself and bounds widened by margin. If that
                // exceeds maxSize, it keeps maxSize and is shifted so the low edge is covered
                // first. Example: rect 10 size 20, bounds 50 size 10, margin 5, max 40: union
                // 10..65 is too wide, so the rect becomes 10 size 40.
                int low = min(rect[axis], bounds[axis] - margin);
                int high;
                int size;
                if ((size = (high = max(rect[axis] + rect[axis + 2], bounds[axis] + bounds[axis + 2] + margin)) - low) > maxSize[axis]) {
                    rect[axis] += rect[axis + 2] - maxSize[axis] >> 1;
                    rect[axis + 2] = maxSize[axis];
                    if (low > rect[axis]) {
                        rect[axis] = low;
                    } else if (high < rect[axis] + rect[axis + 2]) {
                        rect[axis] = high - rect[axis + 2];
                    }
                } else {
                    rect[axis] = low;
                    rect[axis + 2] = size;
                }
            }
        }
    }

    // 将矩形限制在屏幕内；未被移动时返回 true
    private static boolean clampRectToScreen(int[] rect, int mode) {
        int width = rect[2];
        int height = rect[3];
        boolean insideX = false;
        boolean insideY = false;
        // The screen is 176 by 220. Rects stay 1 pixel inside the sides, and their bottom may
        // reach 3 pixels below the screen edge.
        if (rect[0] < 1) {
            rect[0] = 1;
        } else if (rect[0] > 176 - width - 1) {
            rect[0] = 176 - width - 1;
        } else {
            insideX = true;
        }
        if (rect[1] < mapViewRect[1] - 3) {
            rect[1] = mapViewRect[1] - 3;
        } else if (rect[1] > 220 - height - -3) {
            rect[1] = 220 - height - -3;
        } else {
            insideY = true;
        }
        int barHeight = getFontHeight(3);
        // A rect reaching into the bottom-right area at or right of x 118 and down into the bar is
        // moved to sit just above the bar against the right edge, and counts as moved.
        if (rect[1] + rect[3] >= 220 - barHeight && rect[0] + rect[2] >= 118) {
            rect[1] = 220 - barHeight - rect[3];
            rect[0] = 176 - rect[2];
            insideY = false;
            insideX = false;
        }
        return insideX & insideY;
    }

    // 按游程编码数据绘制横线，跳过与绘制的长度交替出现
    private static void drawRunLengthMask(byte[] data, int start, int end, int x, int y, int width, boolean mirrored) {
        int skipping = 1;
        int pos = start;
        int column = 0;
        while (pos < end) {
            // Runs alternate skip and draw, starting with skip. A byte of 255 means the length
            // follows as two big-endian bytes. Columns wrap into following rows every width
            // pixels.
            int run = data[pos] & 0xff;
            pos++;
            if (run == 255) {
                run = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
                pos += 2;
            }
            if (skipping == 0) {
                int length = run;
                // Mirrored spans are measured from the right edge of the area.
                if (mirrored) {
                    drawHLine(x + width - column - length, y, x + width - column);
                } else {
                    drawHLine(x + column, y, x + column + length);
                }
            }
            column += run;
            skipping = skipping == 0 ? 1 : 0;
            while (column >= width) {
                column -= width;
                y++;
            }
        }
    }

    private static String formatNumberLabel(int value) {
        String number = new StringBuffer().append("").append(value).toString();
        return new StringBuffer().append(texts[41]).append(groupDigits(number, texts[42])).toString();
    }

    private static String formatTime(int seconds, boolean alternate) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        int secs = seconds % 60;
        String hourPad = "";
        // Each field is padded to two digits; hours over 99 show every digit. The template gets
        // pad and value pairs in order.
        if (hours < 10) {
            hourPad = "0";
        }
        String minutePad = "";
        if (minutes < 10) {
            minutePad = "0";
        }
        String secondPad = "";
        if (secs < 10) {
            secondPad = "0";
        }
        String[] parts = {hourPad, new StringBuffer().append("").append(hours).toString(), minutePad,
                new StringBuffer().append("").append(minutes).toString(), secondPad,
                new StringBuffer().append("").append(secs).toString()};
        return replaceAllPlaceholders(alternate ? texts[77] : texts[76], parts);
    }

    private static void drawPanelRegion(int kind, int x, int y, int srcX, int srcY, int width, int height) {
        drawFrameClipped(1483, x, y, 20, width, height, srcX, srcY);
    }

    private static void drawBackgroundGradient() {
        int endColor = 15648761;
        int startColor = 8404891;
        fillGradientRect(0, 0, 176, 220, startColor, endColor, 27);
    }

    private static void drawSceneBackground() {
        drawBackgroundGradient();
        if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0 && inGame) {
            return;
        }
        if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 0) {
            return;
        }
        // 每 25 毫秒推进一步
        menuSpriteTimer -= frameTime;
        while (menuSpriteTimer < 0) {
            menuSpriteTimer += 25;
            updateSprites(1, 1);
        }
        drawSprites(1, 1);
        if ((menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 16 || (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 15
                || (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 17 || (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) == 5) {
            // Offset starts at 0 and steps 256, so each loop draws once on the 176-wide screen.
            for (int offset = 0; offset < 176; offset += 256) {
                drawFrame(729, 0, 182, 36, 0);
            }
            for (int offset = 0; offset < 176; offset += 256) {
                drawFrame(731, 0, 220, 36, 0);
            }
            drawFrame(733, 88, 220, 33, 0);
        }
    }

    private static void setSpriteRect(int[] rect, int sprite, int centerX, int centerY) {
        int frame;
        // Only the low 12 bits of the sprite pick the frame. Halves are rounded down, so odd sizes
        // sit one pixel lower and right.
        int width = getImageWidth(frame = sprite & 0xfff);
        int height = getImageHeight(frame);
        rect[0] = centerX - width / 2;
        rect[1] = centerY - height / 2;
        rect[2] = width;
        rect[3] = height;
    }

    private static void drawLabel(int sprite, int x, int y, int flags) {
        int timer;
        int phase;
        // Bit 0x10 enables a horizontal shake keyed by flags >> 5. Only the first third of each
        // 1500-step cycle moves, and labels near the left edge shake right and others left.
        if ((flags & 0x10) != 0 && (timer = getSpriteProgress(84, flags >> 5)) >= 0 && (phase = (timer * 6 & 0x3fff) * 1500 >> 14) < 500) {
            int shake = (17 * sinTable[phase * 16384 / 500 >> 5 & 0x1ff] >> 14) * 75 / 100;
            if (x < 17) {
                x += max(0, shake);
            } else {
                x -= max(0, shake);
            }
        }
        drawFrame(sprite, x, y - 1, 3, 0);
        if ((flags & 1) != 0) {
            if (sprite >= 1347 && sprite <= 1355) {
                drawFrame(sprite + 1, x + 2, y + 7, 3, 0);
                return;
            }
            if (sprite >= 1357 && sprite <= 1367) {
                drawFrame(1368, x + 2, y + 7, 3, 0);
                return;
            }
        } else {
            if ((flags & 8) != 0) {
                int icon;
                // Bits 5..9 of flags select one of 32 icons starting at sprite 1413.
                if ((icon = 1413 + (flags >> 5 & 0x1f)) >= 0) {
                    drawFrame(icon, x, y - 1, 3, 0);
                }
                return;
            }
            if ((flags & 2) != 0) {
                if ((flags & 4) != 0) {
                    drawFrame(1410, x, y - 1, 3, 0);
                    return;
                }
                drawFrame(1408, x, y - 1, 3, 0);
            }
        }
    }

    /**
     * Returns the array offset of the slot (index * 3), not the slot index, or -1 when all 30 are
     * taken. A slot is free when its sprite entry is -1.
     */
    private static int addLabel(int sprite, int x, int y, int flags) {
        int slot = 0;
        for (int n = 0; n < 30; n++) {
            if (labelSlots[slot] == -1) {
                setSpriteRect(labelRect, sprite, x, y);
                // Flag bit 1 marks a label that needed no moving to stay on screen; drawLabel then
                // draws its companion sprite.
                if (clampRectToScreen(labelRect, 1)) {
                    flags |= 1;
                }
                int centerX = labelRect[0] + labelRect[2] / 2;
                int centerY = labelRect[1] + labelRect[3] / 2;
                labelSlots[slot] = sprite;
                // The center is packed with x in the high 16 bits and y in the low 16, which
                // readers sign-extend through a short cast.
                labelSlots[slot + 1] = packPair(centerX, centerY);
                labelSlots[slot + 2] = flags;
                return slot;
            }
            slot += 3;
        }
        return -1;
    }

    // 绘制所有标签，相互重叠的标签合并成一组竖直排列
    private static void drawLabels() {
        int drawnMask = 0;
        int usedMask = 0;
        int lastIndex = 0;
        // Slots are tracked as bits of an int, so the 30 slots must stay below 32.
        for (int index = 0; index < 30; index++) {
            if (labelSlots[index * 3] != -1) {
                usedMask |= 1 << index;
                lastIndex = index;
            }
        }
        while (drawnMask != usedMask) {
            for (int index = 0; index <= lastIndex; index++) {
                int base = index * 3;
                if ((usedMask & 1 << index) != 0 && (drawnMask & 1 << index) == 0) {
                    int groupSize = 1;
                    int groupMask = 1 << index;
                    drawnMask |= 1 << index;
                    int packed = labelSlots[base + 1];
                    setSpriteRect(labelRect, labelSlots[base], packed >> 16, (short) packed);
                    int merged;
                    do {
                        merged = 0;
                        for (int other = index + 1; other <= lastIndex; other++) {
                            if ((usedMask & 1 << other) != 0 && (drawnMask & 1 << other) == 0) {
                                int otherBase = other * 3;
                                int otherPacked = labelSlots[otherBase + 1];
                                setSpriteRect(otherLabelRect, labelSlots[otherBase], otherPacked >> 16, (short) otherPacked);
                                // A label with sprite 1365 never absorbs others, though it can
                                // still join a group started by another label.
                                if (labelSlots[base] != 1365) {
                                    int[] group = labelRect;
                                    int[] candidate = otherLabelRect;
                                    int left1 = group[0];
                                    int left2 = candidate[0];
                                    int right1 = left1 + group[2] - 1;
                                    int right2 = left2 + candidate[2] - 1;
                                    int top1 = group[1];
                                    int top2 = candidate[1];
                                    int bottom1 = top1 + group[3] - 1;
                                    int bottom2 = top2 + candidate[3] - 1;
                                    int overlapping;
                                    if (bottom1 >= top2 && top1 <= bottom2 && right1 >= left2 && left1 <= right2) {
                                        group[0] = min(left1, left2);
                                        group[1] = min(top1, top2);
                                        group[2] = max(right1, right2) - group[0] + 1;
                                        group[3] = max(bottom1, bottom2) - group[1] + 1;
                                        overlapping = 1;
                                    } else {
                                        overlapping = 0;
                                    }
                                    if (overlapping != 0) {
                                        groupMask |= 1 << other;
                                        drawnMask |= 1 << other;
                                        merged++;
                                        groupSize++;
                                    }
                                }
                            }
                        }
                        if (merged > 0) {
                            // A merged group is at least 17 wide and 15 + (n-1)*15/2 high; for 3
                            // labels that is 30. Growing the rect can make earlier-skipped labels
                            // overlap, so the scan repeats until nothing merges.
                            int groupHeight = 15 + (groupSize - 1) * 15 / 2;
                            if (17 > labelRect[2] || groupHeight > labelRect[3]) {
                                labelRect[0] -= (17 - labelRect[2]) / 2;
                                labelRect[1] -= (groupHeight - labelRect[3]) / 2;
                                labelRect[2] = 17;
                                labelRect[3] = groupHeight;
                                clampRectToScreen(labelRect, 1);
                            }
                        }
                    } while (merged > 0);
                    if (groupSize == 1) {
                        int slot = index * 3;
                        int slotPacked = labelSlots[slot + 1];
                        drawLabel(labelSlots[slot], slotPacked >> 16, (short) slotPacked, labelSlots[slot + 2]);
                    } else {
                        // Group members are stacked 7 pixels apart, the first at 14 below the
                        // group top, in slot order.
                        int labelX = labelRect[0] + 8;
                        int labelY = labelRect[1] + 7;
                        for (int member = index; member <= lastIndex; member++) {
                            if ((groupMask & 1 << member) != 0) {
                                labelY += 7;
                                int memberBase = member * 3;
                                drawLabel(labelSlots[memberBase], labelX, labelY, labelSlots[memberBase + 2]);
                            }
                        }
                    }
                }
            }
        }
    }

    // 弹出动画的缩放比例，结果为 14 位定点数
    private static int bounceScale(int progress, int useCosine) {
        int angle = 0;
        int percent = 100;
        int amplitude;
        // Progress is 14-bit fixed point. The first half scales linearly to 100 percent; the
        // second wobbles by a sine over a full turn, decaying from 20 percent to 0. Example:
        // progress 4096 gives 50 percent, returned as 8192.
        if (progress >= 8192) {
            int step = 50 * ((progress - 8192) * 100 / 50) >> 14;
            angle = step * 32768 / 50 / 2;
            amplitude = 20 * (50 - step) / 50;
        } else {
            percent = 100 * (progress * 100 / 50) >> 14;
            amplitude = 0;
        }
        int scale = percent;
        if (amplitude > 0) {
            // Adding 128 entries to the index is a quarter turn, giving cosine instead of sine.
            scale = 100 + (amplitude * (useCosine == 0 ? sinTable[angle >> 5 & 0x1ff] : sinTable[(angle >> 5) + 128 & 0x1ff]) >> 14);
        }
        return scale * 16384 / 100;
    }

    private static void drawTiledBackground() {
        for (int x = 0; x <= 176; x += 22) {
            for (int y = 0; y <= 220; y += 22) {
                drawFrame(27, x, y, 20, 0);
            }
        }
    }

    private static void drawBox(int x, int y, int width, int height, int style) {
        if (style == 1) {
            drawNinePatch(2, x, y, width, height, true, 16251903);
            return;
        }
        if (style == 2) {
            drawNinePatch(3, x, y, width, height, false, 0);
            return;
        }
        if (style == 6) {
            drawNinePatch(1483, x, y, width, height, true, 16251903);
            return;
        }
        if (style == 7) {
            drawNinePatch(896, x, y, width, height, false, 0);
        }
    }

    // 九宫格绘制：四角直接绘制，边和中间平铺，中间也可用纯色填充
    private static void drawNinePatch(int sprite, int x, int y, int width, int height, boolean fillSolid, int fillColor) {
        int imageWidth = getImageWidth(sprite);
        int imageHeight = getImageHeight(sprite);
        // Each frame is cut in thirds; the right and bottom parts take any remainder. Example:
        // width 20 gives 6, 8 and 6.
        int left = imageWidth / 3;
        int right = imageWidth - left * 2;
        int top = imageHeight / 3;
        int bottom = imageHeight - top * 2;
        int minWidth = left + right;
        int minHeight = top + bottom;
        int innerWidth = width - minWidth;
        int innerHeight = height - minHeight;
        // A box smaller than its corners is drawn at the minimum size, centered on the requested
        // box.
        if (innerWidth < 0) {
            x += innerWidth >> 1;
            innerWidth = 0;
            width = minWidth;
        }
        if (innerHeight < 0) {
            y += innerHeight >> 1;
            innerHeight = 0;
            height = minHeight;
        }
        drawFrameClipped(sprite, x, y, 20, left, top, 0, 0);
        drawFrameClipped(sprite, x + width - right, y, 20, right, top, imageWidth - right, 0);
        drawFrameClipped(sprite, x, y + height - bottom, 20, left, bottom, 0, imageHeight - bottom);
        drawFrameClipped(sprite, x + width - right, y + height - bottom, 20, right, bottom, imageWidth - right, imageHeight - bottom);
        tileRegion(sprite, x + left, y, innerWidth, top, left, top, left, 0);
        tileRegion(sprite, x, y + top, left, innerHeight, left, top, 0, top);
        tileRegion(sprite, x + width - right, y + top, right, innerHeight, right, top, imageWidth - right, top);
        tileRegion(sprite, x + left, y + height - bottom, innerWidth, bottom, left, bottom, left, imageHeight - bottom);
        if (!fillSolid) {
            tileRegion(sprite, x + left, y + top, innerWidth, innerHeight, left, top, left, top);
            return;
        }
        g2.setColor(fillColor);
        g2.fillRect(x + left, y + top, innerWidth, innerHeight);
    }

    private static void tileRegion(int sprite, int x, int y, int width, int height, int tileWidth, int tileHeight, int srcX, int srcY) {
        // Tile width and height must be positive when the region is not empty, or these loops
        // never end. Last tiles are cut to fit.
        for (int offsetY = 0; offsetY < height; offsetY += tileHeight) {
            for (int offsetX = 0; offsetX < width; offsetX += tileWidth) {
                drawFrameClipped(sprite, x + offsetX, y + offsetY, 20, min(tileWidth, width - offsetX), min(tileHeight, height - offsetY), srcX, srcY);
            }
        }
    }

    private static void drawStrip(int kind, int x, int y, int height, int transform) {
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        setClipRect(x, y, 256, savedClipHeight);
        int stepWidth = getImageWidth(895);
        for (int drawX = x; drawX < x + 256; drawX += stepWidth) {
            drawFrame(895, drawX, y, 20, transform);
        }
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // 在居中区域内绘制文字，过宽时周期性滚动
    private static void drawScrollingText(String text, int font, int y, int width) {
        int textWidth = measureText(font, text);
        int x = 88 - width / 2;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        // The clip is restored on both return paths so callers keep their own clip.
        setClipRect(x, y, width, getFontHeight(font) << 1);
        if (textWidth < width) {
            drawText(font, text, x, y, 20);
            setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            return;
        }
        int loopWidth = 0;
        int phase;
        // Text wider than the area holds still for 3 seconds, then scrolls by its width plus an
        // 11-pixel gap over 4 seconds; a second copy fills the gap behind it.
        if ((phase = spriteClock % 7000) >= 3000) {
            int scrollTime = phase - 3000;
            loopWidth = textWidth + 11;
            x -= loopWidth * (scrollTime % 4000) / 4000;
        }
        drawText(font, text, x, y, 20);
        int nextX;
        if (loopWidth > 0 && (nextX = x + loopWidth) < 176) {
            drawText(font, text, nextX, y, 20);
        }
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void saveUnits() {
        try {
            for (int unit = 1; unit <= 31; unit++) {
                if (getUnitAttribute(unit, 0) != 0) {
                    dataOut.writeByte(unit);
                    for (int index = 0; index < 35; index++) {
                        dataOut.writeInt(getUnitAttribute(unit, index));
                    }
                    // Each unit record is its id byte, 35 ints, then up to 20 orders of three
                    // shorts; a negative first short ends the list early and only that short is
                    // written. A list using all 20 orders has no terminator, and loadUnits reads
                    // the same way. A byte of -1 ends the whole save.
                    int offset = (unit - 1) * 3 * 20;
                    for (int order = 0; order < 20; order++) {
                        short value = unitKeyframes[offset];
                        dataOut.writeShort(value);
                        if (value < 0) {
                            break;
                        }
                        dataOut.writeShort(unitKeyframes[offset + 1]);
                        dataOut.writeShort(unitKeyframes[offset + 2]);
                        offset += 3;
                    }
                }
            }
            dataOut.writeByte(-1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadUnits() throws IOException {
        clearUnits();
        byte unit;
        // Units are cleared before reading, so an exception partway leaves only the units read
        // so far; the error ends loadGame's read and the rest stay empty.
        while ((unit = inputStream.readByte()) != -1) {
            for (int index = 0; index < 35; index++) {
                setUnitAttribute(unit, index, inputStream.readInt());
            }
            int offset = (unit - 1) * 3 * 20;
            for (int order = 0; order < 20; order++) {
                short value = inputStream.readShort();
                unitKeyframes[offset] = value;
                if (value < 0) {
                    break;
                }
                unitKeyframes[offset + 1] = inputStream.readShort();
                unitKeyframes[offset + 2] = inputStream.readShort();
                offset += 3;
            }
        }
    }

    private static void clearUnits() {
        // servedVisitors is cleared with the same index range, so it must be at least as long as
        // unitRecords. Keyframes are reset to -1, the empty marker saveUnits stops on.
        for (int index = 0; index < unitRecords.length; index++) {
            unitRecords[index] = 0;
            servedVisitors[index] = 0;
        }
        int length = unitKeyframes.length;
        for (int index = 0; index < length; index++) {
            unitKeyframes[index] = -1;
        }
    }

    private static int visitorStat(int type, int index) {
        // Enemy stats hold 16 entries per type, starting at type 5. Example: type 7, index 3 reads
        // entry 35.
        return visitorStats[(type - 5 << 4) + index];
    }

    private static int unitBaseStat(int type, int index) {
        int bonus = 0;
        // Type 1 gains save level * 18 on indices 0, 2, 4 and 6; level 2 adds 36.
        if ((index == 0 || index == 2 || index == 4 || index == 6) && type == 1) {
            bonus = (isUpperTier() ? flagBytes[160] : flagBytes[14]) * 18;
        }
        // Base stats hold 13 entries per type, starting at type 1.
        return unitLooks[(type - 1) * 13 + index] + bonus;
    }

    private static int getUnitAttribute(int unit, int index) {
        // Units are numbered 1..31 with 35 attributes each; unit 0 would index before the array.
        return unitRecords[(unit - 1) * 35 + index];
    }

    private static void setUnitAttribute(int unit, int index, int value) {
        unitRecords[(unit - 1) * 35 + index] = value;
    }

    // 占用第一个空闲单位槽位，返回单位编号（1..31），没有空位时返回 -1
    private static int createUnit(int type) {
        for (int unit = 1; unit <= 31; unit++) {
            // Attribute 0 holds the type, and a zero type marks a free slot, so a type of 0 would
            // leave the slot looking empty.
            if (getUnitAttribute(unit, 0) == 0) {
                for (int index = 0; index < 35; index++) {
                    unitRecords[(unit - 1) * 35 + index] = 0;
                }
                setUnitAttribute(unit, 0, type);
                // No keyframes yet: a unit placed without a walk (the worker on a restart) stands.
                setUnitAttribute(unit, 15, -1);
                int walkSpeed = 100;
                if (type >= 5) {
                    setUnitAttribute(unit, 17, 5);
                    setUnitAttribute(unit, 19, 5);
                    setUnitAttribute(unit, 18, 5);
                    setUnitAttribute(unit, 16, -1);
                    walkSpeed = visitorStat(type, 3);
                    int stat = visitorStat(type, 1);
                    if (endlessMode) {
                        // When reduction is on, the stat never drops below 10.
                        stat = max(10, stat - bonusAmount);
                    }
                    // Attribute 12 scales with the stat and shrinks 10 per step of flagBytes[5].
                    // Example: flagBytes[5] = 20 and stat 30 give 800 * 30 = 24000.
                    setUnitAttribute(unit, 12, (1000 - flagBytes[5] * 10) * stat);
                } else if (type == 1) {
                    // Type 1 walk speed grows 20 per level, from 100 at level 0 to 160 at level 3.
                    if ((isUpperTier() ? flagBytes[160] : flagBytes[14]) == 1) {
                        walkSpeed = 120;
                    } else if ((isUpperTier() ? flagBytes[160] : flagBytes[14]) == 2) {
                        walkSpeed = 140;
                    } else if ((isUpperTier() ? flagBytes[160] : flagBytes[14]) == 3) {
                        walkSpeed = 160;
                    }
                }
                setUnitAttribute(unit, 8, walkSpeed);
                return unit;
            }
        }
        return -1;
    }

    private static void setUnitWalkSpeed(int unit, int walkSpeed) {
        setUnitAttribute(unit, 8, walkSpeed);
    }

    private static void placeUnitAt(int unitSlot, int cellColumn, int cellRow) {
        // Tile coordinates become 18.14 fixed point; adding 8192 (half of 16384) puts the unit at
        // the cell centre.
        setUnitAttribute(unitSlot, 4, (cellColumn << 14) + 8192);
        setUnitAttribute(unitSlot, 5, (cellRow << 14) + 8192);
        // The current position is set equal to the target, so the unit is placed without any
        // movement.
        setUnitAttribute(unitSlot, 2, getUnitAttribute(unitSlot, 4));
        setUnitAttribute(unitSlot, 3, getUnitAttribute(unitSlot, 5));
        // Field 10 holds the tile row, which drawUnitsInRow uses for drawing order.
        setUnitAttribute(unitSlot, 10, cellRow);
    }

    private static void setUnitTarget(int unit, int x, int y) {
        setUnitAttribute(unit, 4, x);
        setUnitAttribute(unit, 5, y);
    }

    private static int getDirection(int unit) {
        int diffX;
        int diffY;
        // During keyframe playback (field 15 >= 0), direction comes from the last position (fields
        // 6, 7). Otherwise it comes from the remaining distance to the target (fields 4, 5).
        if (getUnitAttribute(unit, 15) >= 0) {
            diffX = getUnitAttribute(unit, 2) - getUnitAttribute(unit, 6);
            diffY = getUnitAttribute(unit, 3) - getUnitAttribute(unit, 7);
        } else {
            diffX = getUnitAttribute(unit, 4) - getUnitAttribute(unit, 2);
            diffY = getUnitAttribute(unit, 5) - getUnitAttribute(unit, 3);
        }

        int absDiffX = abs(diffX);
        int absDiffY = abs(diffY);
        // Horizontal wins unless the vertical distance is at least 1.5 times the horizontal, in
        // integer math. For example, dx = 2, dy = 3 gives 3 > 3, which is false, so the result is
        // vertical.
        if (absDiffX * 3 / 2 > absDiffY) {
            if (diffX > 0) {
                return 3;
            } else {
                return 2;
            }
        } else if (absDiffY != 0) {
            if (diffY > 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    private static boolean isMoving(int unit) {
        if (getDirection(unit) != -1 || getUnitAttribute(unit, 15) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isHeartBlinkOn(int unit) {
        int waited = getUnitAttribute(unit, 11);
        int timeLeft = getUnitAttribute(unit, 12) - waited;
        int blinkPeriod = 3200;
        if (timeLeft <= 15000) {
            blinkPeriod = 1600;
        }

        if (timeLeft <= 10000) {
            blinkPeriod = 800;
        }

        if (timeLeft <= 5000) {
            blinkPeriod = 400;
        }

        if (timeLeft <= 2000) {
            blinkPeriod = 200;
        }

        // Returns true for the first 100 ticks of each period. The period shrinks from 3200 to 200
        // as the remaining time falls, so the blink speeds up near the end. For example, 4000
        // remaining gives a period of 400.
        if (waited % blinkPeriod < 100) {
            return true;
        } else {
            return false;
        }
    }

    private static int getHeartCount(int unit) {
        // Rounds up to whole units of 16384: 16384 gives 1, 16385 gives 2. A size of 0 gives 0
        // because -1 >> 14 stays -1.
        return (getUnitAttribute(unit, 13) - 1 >> 14) + 1;
    }

    private static void addHearts(int unitSlot, int heartDelta) {
        int hearts = getUnitAttribute(unitSlot, 13);
        if (heartDelta != 0) {
            // Adds whole units to the truncated size, keeping the result in 0..5.
            setUnitAttribute(unitSlot, 13, clamp((hearts >> 14) + heartDelta, 0, 5) << 14);
        } else {
            // A delta of 0 rounds the size up to the next whole unit, capped at 5. For example,
            // 20000 becomes 32768.
            setUnitAttribute(unitSlot, 13, min(hearts + 16384 - 1 >> 14, 5) << 14);
        }

        // Resetting elapsed time before updateSpeed means the rescale there has nothing to carry
        // over.
        setUnitAttribute(unitSlot, 11, 0);
        updateSpeed(unitSlot);
    }

    private static void addQueued(int unitSlot, int order) {
        // Units are 1-based. The 10-int queue starts at offset 25 of the unit's 35-int record.
        int base = (unitSlot - 1) * 35 + 25;
        int index = 0;

        // A command already queued is not added twice.
        while (index < 10) {
            if (unitRecords[base + index] == order) {
                return;
            }

            ++index;
        }

        index = 0;

        // Zero marks a free entry. A command is dropped without notice when all 10 entries are
        // full.
        while (index < 10) {
            if (unitRecords[base + index] == 0) {
                unitRecords[base + index] = order;
                return;
            }

            ++index;
        }
    }

    private static int queuedCount(int unit) {
        int base = (unit - 1) * 35 + 25;
        int index = 0;

        while (index < 10) {
            if (unitRecords[base + index] == 0) {
                return index;
            }

            ++index;
        }

        // A result of 10 means the queue is full.
        return 10;
    }

    private static int popQueued(int unit) {
        // On an empty queue this returns 0, which is also the empty marker.
        int first = getUnitAttribute(unit, 25);
        int pos = (unit - 1) * 35 + 25;
        int index = 1;

        while (index < 10) {
            // Shifts entries 1..9 down by one and zeroes the last, keeping the queue packed from
            // the front.
            unitRecords[pos] = unitRecords[pos + 1];
            ++pos;
            ++index;
        }

        unitRecords[pos] = 0;
        return first;
    }

    private static void clearQueue(int unit) {
        int pos = (unit - 1) * 35 + 25;

        int index;
        for (index = 0; index < 10; ++index) {
            unitRecords[pos] = 0;
            ++pos;
        }

    }

    private static int getQueueHead(int unit) {
        return getUnitAttribute(unit, 25);
    }

    private static int countVisitors() {
        int count = 0;

        for (int unitSlot = 1; unitSlot <= 31; ++unitSlot) {
            int type;
            // Counts units of kind 5 or higher among slots 1..31.
            if ((type = getUnitAttribute(unitSlot, 0)) != 0 && type >= 5) {
                ++count;
            }
        }

        return count;
    }

    private static int countVisitorsDone() {
        int count = 0;

        for (int unitSlot = 1; unitSlot <= 31; ++unitSlot) {
            int type;
            // A unit counts when its queue is empty, or when it is still moving with command 11 at
            // the head.
            if ((type = getUnitAttribute(unitSlot, 0)) != 0 && type >= 5 && (getUnitAttribute(unitSlot, 25) == 0 || getUnitAttribute(unitSlot, 25) == 11 && isMoving(unitSlot))) {
                ++count;
            }
        }

        return count;
    }

    private static int findUnitJobIndex(int unit, int var1) {
        if (getUnitAttribute(unit, 1) == 3) {
            return findJobIndex(getUnitAttribute(unit, 9));
        } else {
            return -1;
        }
    }

    private static int findJobIndex(int objectSlot) {
        if (objectSlot > 0) {
            int worker = workerUnit;
            int base = (worker - 1) * 35 + 25;

            int order;
            // Scans the active team's queue up to the first empty entry. Each entry keeps an
            // object kind in its upper 16 bits.
            for (int index = 0; index < 10 && (order = unitRecords[base + index]) != 0; ++index) {
                if (order >> 16 == objectSlot) {
                    return index;
                }
            }
        }

        return -1;
    }

    private static void drawUnitsInRow(int drawRow) {
        for (int unitSlot = 1; unitSlot <= 31; ++unitSlot) {
            int unitType = getUnitAttribute(unitSlot, 0);
            // Only units on the given row are drawn, so calling this row by row layers nearer
            // units over farther ones. The unit in cursorUnits[0] is skipped here.
            if (unitSlot != cursorUnits[0] && unitType != 0 && getUnitAttribute(unitSlot, 10) == drawRow) {
                int posX = getUnitAttribute(unitSlot, 2);
                int posY = getUnitAttribute(unitSlot, 3);
                // The clip is saved before the per-state narrowing below and restored after each
                // unit, so scenery can hide parts of a unit.
                if (peekState() != 3 && peekState() != 4 || posX < mapColumns << 14) {
                    int savedClipX = clipX;
                    int savedClipY = clipY;
                    int savedClipWidth = clipWidth;
                    int savedClipHeight = clipHeight;
                    if (peekState() == 7 && posX >= entranceCol - 1 << 14 && posY < 65536 - 5734) {
                        int edgeX = (mapHeight << 14) - 16384 - 49152 + fixedMul(entranceCol - 1 << 14, 49152) / 12 + (entranceCol - 1 << 14) * 9 >> 14;
                        int clipTop = 27 - cameraOffset[1];
                        clipTop -= 48;
                        int visibleWidth = edgeX - cameraOffset[0];
                        visibleWidth += 12;
                        setClipRect(0, clipTop, visibleWidth, 220);
                    }

                    if (peekState() == 5 && posX >= entranceCol - 2 << 14 && posX <= entranceCol + 2 << 14 && posY < 16384) {
                        int lowerClipTop = -3 - cameraOffset[1];
                        lowerClipTop -= 42;
                        lowerClipTop -= 3;
                        setClipRect(0, lowerClipTop, 176, 220 - lowerClipTop);
                    }

                    if ((peekState() == 4 || peekState() == 5) && posX >= 245760 && posY < 147456) {
                        int visibleHeight = 77 - cameraOffset[1];
                        visibleHeight -= 4;
                        setClipRect(0, 0, 176, visibleHeight);
                    }

                    drawUnit(unitSlot, false, 0);
                    setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                }
            }
        }

    }

    private static int getColor(int unitSlot, int colorIndex) {
        // A colour index of -1 means the unit type's own colour, from stat 12.
        if (colorIndex == -1) {
            return unitBaseStat(getUnitAttribute(unitSlot, 0), 12);
        } else {
            return colorPalette[colorIndex];
        }
    }

    private static boolean isWaitingInLine(int unit) {
        boolean found = false;

        // Reports whether any byte of counterQueue equals the value. The whole buffer is scanned.
        for (int index = 0; index < counterQueue.length; ++index) {
            if (counterQueue[index] == unit) {
                found = true;
            }
        }

        return found;
    }

    private static void drawPanel(int shownFraction, int left, int top) {
        // The first argument is a 1/16384 fraction of visitorsServed, capped at 31 visitors. For example,
        // 8192 of 10 visitors gives 5.
        int figureCount = min(shownFraction * visitorsServed >> 14, 31);
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        int maxHeight;
        // Nothing is drawn when the clip bottom is at or above y = 0.
        if ((maxHeight = min(30, savedClipY + savedClipHeight)) <= 0) {
            return;
        }

        setClipRect(left, top, 100, min(savedClipHeight - (top - savedClipY), maxHeight));
        left += 15;
        int stepX = 0;
        if (figureCount > 1) {
            // Visitors are spread across 70 pixels. With visitorsServed 8, for example, the step is
            // 70 / 7 = 10.
            stepX = 70 / min(visitorsServed - 1, 30);
        }

        for (int entry = 0; entry < figureCount; ++entry) {
            int figureY = top + 2;
            int figureX = left;
            int visitorType;
            // Card records use the 35-int unit layout: kind at 0, size at 13, colour at 16,
            // variant at 17. An empty record still takes up its spacing.
            if ((visitorType = servedVisitors[entry * 35]) != 0) {
                int bodyGroup = unitBaseStat(visitorType, 11);
                int hearts = (servedVisitors[entry * 35 + 13] - 1 >> 14) + 1;
                int variantIndex = min(26, visitorStat(visitorType, 4 + servedVisitors[entry * 35 + 17]));
                int variantFrame = 1265 + variantIndex * 3;
                int bodyFrame = 1115 + bodyGroup * 15 + max(0, hearts - 1);
                drawFrame(898, figureX, figureY, 17, 0);
                drawFrame(bodyFrame, figureX, figureY, 17, 0);
                int colorIndex = servedVisitors[entry * 35 + 16];
                screenGraphics.setColor(colorIndex == -1 ? unitBaseStat(visitorType, 12) : colorPalette[colorIndex]);
                int maskIndex = variantIndex * 3;
                drawRunLengthMask(colorMasks, colorMaskOffsets[maskIndex], colorMaskOffsets[maskIndex + 1], figureX - 17, figureY, 34, false);
                drawFrame(variantFrame, figureX, figureY, 17, 0);
            }

            left += stepX;
        }

        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // Draws one unit with its shadow, body, level bar and status icon.
    private static void drawUnit(int unitSlot, boolean noCamera, int yOffset) {
        boolean inPlayState = peekState() == 5 || peekState() == 6;
        int posX = getUnitAttribute(unitSlot, 2);
        int posY = getUnitAttribute(unitSlot, 3);
        // Projects fixed-point map x, y to screen x. The >> 14 at the end drops the fraction.
        int screenX = (mapHeight << 14) - 16384 - posY + fixedMul(posX, posY) / 12 + posX * 9 >> 14;
        // Screen y is 10 pixels per tile row, raised by 3 rows. A cell-centre y of 8192 gives
        // (81920 - 49152) >> 14 = 2.
        int screenY = posY * 10 - 49152 >> 14;
        if (!noCamera) {
            screenY += yOffset;
        }

        int animStep = 0;
        int unitType = getUnitAttribute(unitSlot, 0);
        int heading = getDirection(unitSlot);
        int frameTransform = 0;
        boolean isWorker = unitType == 1;
        boolean isHelper = unitType < 5 && !isWorker;
        // Units of kinds 2, 3 and 4 stay hidden until playClock reaches helper2ShowTime,
        // helper3ShowTime and helper4ShowTime respectively.
        if (unitType == 2 && playClock < helper2ShowTime || unitType == 3 && playClock < helper3ShowTime || unitType == 4 && playClock < helper4ShowTime) {
            return;
        }

        boolean walking = heading != -1;
        boolean onKeyframes = getUnitAttribute(unitSlot, 15) >= 0;
        if ((isWorker || isHelper) && !walking) {
            heading = 0;
            int targetOrder;
            int targetKind;
            if ((targetOrder = getQueueHead(unitSlot)) > 0 && ((targetKind = getStationField(targetOrder >> 16, 0)) == 4 || targetKind == 14 || targetKind == 5 || targetKind == 15 || targetKind == 6 || targetKind == 16 || targetKind == 7)) {
                heading = 1;
            }
        }

        if (onKeyframes) {
            // The animation frame advances once per 100 time units.
            animStep = getUnitAttribute(unitSlot, 15) / 100;
        } else if (walking) {
            animStep = getUnitAttribute(unitSlot, 14) / 100;
        }

        int bodySymbol;
        if (heading == 1) {
            bodySymbol = unitBaseStat(unitType, 4) + animStep % unitBaseStat(unitType, 5);
        } else if (heading == 0) {
            bodySymbol = unitBaseStat(unitType, 2) + animStep % unitBaseStat(unitType, 3);
            if (isWorker && !walking) {
                bodySymbol = unitBaseStat(unitType, 0);
            }

            int spriteProgress;
            if (isWorker && (spriteProgress = getSpriteProgress(35, 0)) >= 0) {
                int frameStep;
                if ((frameStep = spriteProgress * 7 >> 14) >= 4) {
                    frameStep = 6 - frameStep;
                }

                bodySymbol = frameStep + unitBaseStat(unitType, 2) + unitBaseStat(unitType, 3);
            }
        } else if (heading != 2 && heading != 3) {
            if (!isWorker && !isHelper && queueIndexOf(unitSlot) < 0) {
                bodySymbol = unitBaseStat(unitType, 1);
            } else {
                bodySymbol = unitBaseStat(unitType, 0);
            }

            heading = 0;
        } else {
            bodySymbol = unitBaseStat(unitType, 6) + animStep % unitBaseStat(unitType, 7);
            // Facing right reuses the left-facing frames with transform 4.
            if (heading == 3) {
                heading = 2;
                frameTransform = 4;
            }
        }

        boolean inMotion = walking | onKeyframes;
        if (!noCamera) {
            screenX -= cameraOffset[0];
            screenY -= cameraOffset[1];
            int anchorSlot;
            if (!inMotion && (anchorSlot = getUnitAttribute(unitSlot, 9)) > 0) {
                // Shifting << 8 >> 10 keeps the low 24 bits as a signed value divided by 4, so 40
                // becomes 10.
                screenX += highWord(getAnchorOffset(anchorSlot)) << 8 >> 10;
                screenY += lowWordSigned(getAnchorOffset(anchorSlot)) << 8 >> 10;
                if (!isWorker && !isHelper) {
                    int anchorKind;
                    if ((anchorKind = getStationField(anchorSlot, 0)) == 2 || anchorKind == 5) {
                        ++screenY;
                    }

                    if (anchorKind <= 16 && anchorKind != 7 && anchorKind != 8 && anchorKind != 9 && anchorKind != 10) {
                        --screenY;
                    }
                }
            }
        }

        if (isWorker) {
            screenY -= 5;
        }

        if (isWorker || isHelper || inMotion || queueIndexOf(unitSlot) >= 0 && !noCamera) {
            drawFrame(932, screenX, screenY + unitBaseStat(unitType, 10), 33, 0);
        }

        int symbolSize = symbolWidth(bodySymbol);
        int hearts = getHeartCount(unitSlot);
        int baseY = screenY;
        int topY = screenY - symbolSize;
        // Facing away (direction 1), the symbol is drawn before the body so the body covers it.
        // Other directions draw it afterwards.
        if (heading == 1) {
            drawSymbol(bodySymbol, screenX, topY, frameTransform);
        }

        if (isWorker) {
            if (heading == 0) {
                drawFrame(818, screenX, topY, 17, 0);
            } else if (heading == 1) {
                drawFrame(819, screenX, topY, 17, 0);
            } else {
                drawFrame(820, screenX, topY, 17, frameTransform);
            }
        } else if (!isHelper) {
            int bodyGroup = unitBaseStat(unitType, 11);
            int variantIndex = min(26, visitorStat(unitType, 4 + getUnitAttribute(unitSlot, 17)));
            int bodyFrame = 1115 + bodyGroup * 15 + heading * 5 + max(0, hearts - 1);
            int variantFrame = 1265 + variantIndex * 3 + heading;
            if (bodyFrame > 0) {
                drawFrame(bodyFrame, screenX, topY, 17, frameTransform);
            }

            screenGraphics.setColor(getColor(unitSlot, getUnitAttribute(unitSlot, 16)));
            int maskIndex = variantIndex * 3 + heading;
            drawRunLengthMask(colorMasks, colorMaskOffsets[maskIndex], colorMaskOffsets[maskIndex + 1], screenX - 17, topY, 34, frameTransform != 0);
            if (variantFrame > 0) {
                drawFrame(variantFrame, screenX, topY, 17, frameTransform);
            }
        }

        if (heading != 1) {
            drawSymbol(bodySymbol, screenX, topY, frameTransform);
        }

        if (unitType == 10) {
            if (inMotion && heading != 0) {
                if (heading == 2 || heading == 3) {
                    drawSymbol(1114, screenX, topY, frameTransform);
                }
            } else {
                drawSymbol(1113, screenX, topY, 0);
            }
        }

        if (!isWorker && !isHelper) {
            if (!inMotion && isPatienceSlowed(unitSlot) && !noCamera) {
                if (isWaitingInLine(unitSlot)) {
                    drawFrame(1448, screenX, baseY - 16 - 7, 3, 0);
                } else {
                    drawFrame(1448, screenX, baseY - 16, 3, 0);
                }
            }

            boolean powerItemOwned = hasPowerItem(unitSlot);
            int progressStage = -1;
            boolean pipBlinking = false;
            int objectSlot;
            int objectKind = (objectSlot = getUnitAttribute(unitSlot, 9)) > 0 ? getStationField(objectSlot, 0) : 0;
            int pipY = !inMotion && objectKind != 7 ? baseY - 52 : topY - 3;
            if (!powerItemOwned && inPlayState && (getUnitAttribute(unitSlot, 21) & 4) == 0 && (getUnitAttribute(unitSlot, 21) & 2) == 0) {
                if (hearts <= 1) {
                    int hintFrame;
                    // The hint frame varies only for 200 of every 1000 idle ticks.
                    if ((hintFrame = stateTime / 100 % 10) != 1 && hintFrame != 2) {
                        hintFrame = 0;
                    }

                    drawFrame(hintFrame + 1463, screenX, pipY, 17, 0);
                }

                int altPips = heartGiftsLeft <= 0 && !isPatienceSlowed(unitSlot) && power29Timer <= 0 && (inMotion || objectKind < 11 || objectKind > 16) ? 0 : 1;
                int filledPip = altPips != 0 ? 1410 : 1408;
                int stageProgress;
                if ((stageProgress = getSpriteProgress(24, unitSlot)) != -1) {
                    // Sprite progress 0..16383 is reduced to a stage 0..3. For example, 8192 gives
                    // 2.
                    progressStage = stageProgress << 2 >> 14;
                }

                // Five pips are drawn at x offsets -5 to 7. Pips below the unit's size use the
                // filled frame; the rest use the empty frame 1412.
                for (int pipIndex = 4; pipIndex >= 0; --pipIndex) {
                    int pipFrame = pipIndex < hearts ? filledPip : 1412;
                    int pipX = pipIndex * 3 - 5;
                    // Only the topmost filled pip blinks, and only when no progress stage is being
                    // shown.
                    if (!tutorialMode && !inMotion && pipIndex == hearts - 1 && isHeartBlinkOn(unitSlot) && progressStage == -1) {
                        ++pipFrame;
                        pipBlinking = true;
                    }

                    drawFrame(pipFrame, screenX + pipX, pipY, 3, 0);
                    // The progress stage goes on the first empty pip.
                    if (pipIndex == hearts && progressStage != -1) {
                        drawFrame(progressStage + 1413, screenX + pipX, pipY, 3, 0);
                    }
                }
            }

            int markerY = pipY - 10;
            int markerSprite = -1;
            int firstOrder = getQueueHead(unitSlot);
            if ((getUnitAttribute(unitSlot, 21) & 4) != 0) {
                drawLabel(1366, screenX, markerY + 6, 1);
            } else if ((getUnitAttribute(unitSlot, 21) & 2) != 0) {
                drawLabel(1367, screenX, markerY + 6, 1);
            } else if (firstOrder > 0) {
                if (firstOrder == 10) {
                    if (!inMotion) {
                        markerSprite = 1365;
                    }
                } else {
                    int unitState;
                    if ((unitState = getUnitAttribute(unitSlot, 1)) == 1) {
                        int stationKind;
                        if ((stationKind = getWishStation(firstOrder)) >= 2 && stationKind <= 6 && !inMotion) {
                            // Ranks 2..6 map to every second frame from 1347.
                            markerSprite = (stationKind - 2 << 1) + 1347;
                        }
                    } else if (unitState == 2) {
                        if (firstOrder >= 2 && firstOrder <= 10 && !inMotion) {
                            markerSprite = firstOrder - 2 + 1357;
                        }
                    } else {
                        int jobIndex;
                        if (unitState == 3 && (jobIndex = findUnitJobIndex(unitSlot, 0)) >= 0) {
                            markerSprite = jobIndex + 1369;
                            // For a moving unit, the marker is moved above its target map object
                            // instead of the unit.
                            if (inMotion) {
                                int targetSlot;
                                if ((targetSlot = getUnitAttribute(unitSlot, 9)) > 0) {
                                    int targetColumn = getStationField(targetSlot, 3);
                                    int targetRow = getStationField(targetSlot, 2);
                                    int targetX = mapHeight - 1 - targetRow + targetColumn * targetRow / 12 + targetColumn * 9 + 5;
                                    int targetY = targetRow * 10 - 5 - 3;
                                    screenX = targetX - cameraOffset[0];
                                    markerY = targetY - (cameraOffset[1] + 35);
                                } else {
                                    markerSprite = -1;
                                }
                            }
                        }
                    }
                }
            }

            if (markerSprite >= 0) {
                int markerFlags = 0;
                // The marker flags are: 16 with the unit index in bits 5 and up, 8 with the
                // progress stage, or 2 while blinking with under 5000 time left.
                if ((getUnitAttribute(unitSlot, 21) & 16) != 0) {
                    markerFlags = unitSlot << 5 | 16;
                } else if (hearts > 0 && progressStage != -1) {
                    markerFlags = progressStage << 5 | 8;
                } else if (pipBlinking && getUnitAttribute(unitSlot, 12) - getUnitAttribute(unitSlot, 11) < 5000) {
                    markerFlags = 2;
                }

                addLabel(markerSprite, screenX, markerY, markerFlags);
            }
        }

    }

    private static void clearKeyframes(int unit) {
        int pos = (unit - 1) * 3 * 20;

        for (int index = 0; index < 20; ++index) {
            unitKeyframes[pos] = -1;
            pos += 3;
        }

        // Field 15 = -1 marks keyframe playback as off for getDirection and drawUnit.
        setUnitAttribute(unit, 15, -1);
    }

    // Moves the unit to its keyframe position at the given time, interpolating between keyframes.
    private static boolean applyKeyframe(int unitSlot, int atTime) {
        boolean ended = false;
        int pos = (unitSlot - 1) * 3 * 20;
        int index = 0;

        while (index < 20) {
            short keyTime;
            // A time of -1 ends the list. Step back to the last real keyframe and report playback
            // as finished, which leaves the unit parked there.
            if ((keyTime = unitKeyframes[pos]) == -1) {
                ended = true;
                pos -= 3;
                break;
            }

            if (keyTime <= atTime) {
                pos += 3;
                ++index;
                continue;
            }

            // A time before the first keyframe is raised to that keyframe's time, so the unit
            // holds at the first position.
            if (index == 0) {
                atTime = keyTime;
            }
            break;
        }

        short nextTime = unitKeyframes[pos];
        int nextX = (unitKeyframes[pos + 1] << 14) + 8192;
        int nextY = (unitKeyframes[pos + 2] << 14) + 8192;
        if (atTime != nextTime && !ended) {
            pos -= 3;
            short prevTime = unitKeyframes[pos];
            int prevX = (unitKeyframes[pos + 1] << 14) + 8192;
            int prevY = (unitKeyframes[pos + 2] << 14) + 8192;
            if (atTime == prevTime) {
                setUnitTarget(unitSlot, prevX, prevY);
            } else {
                // Linear interpolation between the two keyframes, in 1/16384 tile units. For
                // example, keyframes (0, 2, 0) and (100, 4, 0) at time 50 give x = 40960 + 32768 *
                // 50 / 100 = 57344, which is tile 3.5.
                setUnitTarget(unitSlot, prevX + (nextX - prevX) * (atTime - prevTime) / (nextTime - prevTime), prevY + (nextY - prevY) * (atTime - prevTime) / (nextTime - prevTime));
            }
        } else {
            setUnitTarget(unitSlot, nextX, nextY);
        }

        return ended;
    }

    private static boolean isPatienceSlowed(int unit) {
        // Bit 0 of field 21 is the lock flag, which doubles the timer length in updateSpeed.
        if ((getUnitAttribute(unit, 21) & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateSpeed(int unitId) {
        // Unit 1 keeps its timer length unchanged.
        if (unitId != 1) {
            int station;
            int stationKind = (station = getUnitAttribute(unitId, 9)) > 0 ? getStationField(station, 0) : 0;
            int factor = 1;
            if (stationKind >= 11 && stationKind <= 16 && stationKind != 12 && stationKind != 14) {
                factor = 2;
            }

            if (isPatienceSlowed(unitId)) {
                factor <<= 1;
            }

            if (heartGiftsLeft > 0) {
                factor <<= 1;
            }

            // The multiplier is 1, doubled for some object kinds, when locked and during slowdown,
            // and capped at 4. The result becomes the unit's full timer length in field 12.
            int period = visitorStat(getUnitAttribute(unitId, 0), 1) * min(factor, 4) * 1000;
            int oldPeriod = getUnitAttribute(unitId, 12);
            if (period != oldPeriod) {
                setUnitAttribute(unitId, 12, period);
                // Rescales elapsed time so the fraction done stays about the same. Both values are
                // shifted down by 10 to keep the product inside int range, at some cost in
                // accuracy. For example, 8000 becoming 16000 with 2000 elapsed gives 2000 * 15 / 7
                // = 4285.
                setUnitAttribute(unitId, 11, getUnitAttribute(unitId, 11) * (period >> 10) / (oldPeriod >> 10));
            }

        }
    }

    private static void updateAllSpeeds() {
        for (int unit = 1; unit <= 31; ++unit) {
            if (getUnitAttribute(unit, 0) >= 5) {
                updateSpeed(unit);
            }
        }

    }

    private static void saveStationState() {
        // Layout: 4 bytes of counterQueue, then stationKindMask as an int, then the record count as
        // a byte, then 4 ints per map object record. loadStationState must read the same order.
        try {
            for (int i = 0; i < 4; ++i) {
                dataOut.writeByte(counterQueue[i]);
            }

            dataOut.writeInt(stationKindMask);
            dataOut.writeByte(stationCount);

            for (int station = 1; station <= stationCount; ++station) {
                for (int field = 0; field < 4; ++field) {
                    dataOut.writeInt(getStationField(station, field));
                }
            }
        } catch (Exception ignored) {
        }

    }

    /**
     * A short stream leaves the fields read so far in place; the error ends loadGame's read.
     */
    private static void loadStationState() throws IOException {
        for (int i = 0; i < 4; ++i) {
            counterQueue[i] = inputStream.readByte();
        }

        stationKindMask = inputStream.readInt();
        stationCount = inputStream.readByte();

        for (int station = 1; station <= stationCount; ++station) {
            for (int field = 0; field < 4; ++field) {
                setStationField(station, field, inputStream.readInt());
            }
        }
    }

    private static int getWishStation(int wish) {
        // Rank ids are 1-based.
        return wishStationKinds[wish - 1];
    }

    private static void addStation(int col, int row, int stationKind) {
        // Appends a map object record: field 0 is the kind, 3 is x and 2 is y, as drawUnit reads
        // them.
        setStationField(++stationCount, 0, stationKind);
        setStationField(stationCount, 3, col);
        setStationField(stationCount, 2, row);
    }

    private static int getStationField(int station, int field) {
        // Map object records are 1-based, 4 ints each.
        return mapObjects[(station - 1 << 2) + field];
    }

    /**
     * Slots are 1-based with four ints each; (slot - 1 << 2) parses as (slot - 1) << 2, so slot 3,
     * field 2 lands at index 10.
     */
    private static void setStationField(int slot, int field, int value) { mapObjects[(slot - 1 << 2) + field] = value; }
    private static int getStationUnit(int slot) { return getStationField(slot, 0) != 7 ? getStationField(slot, 1) : counterQueue[0]; }
    // types 1..6 also match their variants 11..16
    private static boolean isCompatibleType(int typeA, int typeB) { if (typeA == typeB) { return true; } if (typeA >= 1 && typeA <= 6 && typeB == typeA - 1 + 11) { return true; } return typeB >= 1 && typeB <= 6 && typeA == typeB - 1 + 11; }

    /**
     * Searches slots 1..stationCount. A return of 0 means none found; a caller shifting 1 << 0 then
     * tests bit 0.
     */
    private static int findIdleSlot(int kind)
    {
        for (int i = 1; i <= stationCount; ++i) {
            if (isCompatibleType(kind, getStationField(i, 0)) && getStationField(i, 1) == 0) {
                return i;
            }
        }
        return 0;
    }

    private static int findCompatibleSlot(int kind)
    {
        for (int i = 1; i <= stationCount; ++i) {
            if (isCompatibleType(kind, getStationField(i, 0))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Compares squared distances, so no square root is needed. The strict < keeps the lowest slot
     * on ties. Slots at squared distance 100000 or more are never chosen.
     */
    private static int findNearestIdleSlot(int kind, int px, int py)
    {
    	int best = 100000, bestSlot = 0;
        for (int i = 1; i <= stationCount; ++i) {
            if (isCompatibleType(kind, getStationField(i, 0)) && getStationField(i, 1) == 0) {
                int slotX = getStationField(i, 3), slotY = getStationField(i, 2), dist;
                if ((dist = (slotX - px) * (slotX - px) + (slotY - py) * (slotY - py)) < best) {
                    best = dist;
                    bestSlot = i;
                }
            }
        }
        return bestSlot;
    }

    private static int findSlotAt(int x, int y)
    {
        for (int i = 1; i <= stationCount; ++i) { if (getStationField(i, 3) == x && getStationField(i, 2) == y) return i; }
        return 0;
    }

    private static int getSlotIndex(int slot) { return packPair(getStationField(slot, 3), getStationField(slot, 2)); }

    private static int countCounterQueue()
    {
    	int count = 0;
        for (int i = 0; i < 4; ++i) {
            if (counterQueue[i] != 0) ++count; 
        }
        return count;
    }

    private static int countArrivedInQueue()
    {
        int count = 0;
        for (int i = 0; i < 4; ++i) {
        	byte unit;
            if ((unit = counterQueue[i]) != 0 && getUnitAttribute(unit, 0) != 0 && (getUnitAttribute(unit, 21) & 0x20) == 0) ++count;
        }
        return count;
    }

    /**
     * Returns -1 when absent. Passing 0 finds the first empty entry.
     */
    private static int queueIndexOf(int value)
    {
    	for (int i = 0; i < 4; ++i) { if (counterQueue[i] == value) return i; }
        return -1;
    }

    private static void drawMenuItem(int slot, int type, int x, int y, int index)
    {
        boolean menuOpen = topIsMenu(), upgraded = false;
        int frame = 0;
        if (type == 10) return;
        if (type == 32) return;
        int sprite;
        if (type == 27 || type == 28) {
            boolean ready = hasPowerItem(type);
            if (menuOpen || ready) {
                if (type == 27) {
                	sprite = ready ? 1449 : 836;
                } else {
                    sprite = ready ? 1454 : 837;
                }
                int timer;
                if ((timer = type == 27 ? power27Timer : power28Timer) > 0) {
                    // timer * 5 >> 14 steps through offsets 0..4 while timer is below 16384; timer
                    // 8192 gives 2.
                    sprite += timer * 5 >> 14;
                } else if ((usedPowerSlots & 1 << findIdleSlot(type)) != 0) {
                    sprite += 4;
                }

                drawFrame(sprite, x, y, 33, 0);
                if (timer > 0) {
                    y -= getImageHeight(sprite);
                    // Cycles three frames, advancing every 300 spriteClock units.
                    drawFrame(1405 + spriteClock / 300 % 3, x, y, 3, 0);
                }
            }

            if (menuOpen && getItemPrice(slot) > 0 && getItemPrice(slot) > getOptionInt(isUpperTier() ? 156 : 6)) {
                drawFrame(840, x, y - 5, 3, 0);
            }

            return;
        }

        if (type == 29 || type == 30) {
            boolean ready = hasPowerItem(type);
            if (menuOpen || ready) {
                if (type == 29) {
                    sprite = ready ? 1449 : 836;
                } else {
                    sprite = ready ? 1454 : 837;
                }

                int timer = type == 29 ? power29Timer : power30Timer;
                if (timer > 0) {
                    sprite += timer * 5 >> 14;
                } else if ((usedPowerSlots & 1 << findIdleSlot(type)) != 0) {
                    sprite += 4;
                }

                drawFrame(sprite, x, y, 33, 0);
                if (timer > 0) {
                    y -= getImageHeight(sprite);
                    drawFrame(1405 + spriteClock / 300 % 3, x, y, 3, 0);
                }
            }

            if (menuOpen && getItemPrice(slot) > 0 && getItemPrice(slot) > getOptionInt(isUpperTier() ? 156 : 6)) {
                drawFrame(840, x, y - 5, 3, 0);
            }

            return;
        }

        if (type == 31) {
            boolean ready = endlessMode ? (endlessUnlocks & Integer.MIN_VALUE) != 0 : (isUpperTier() ? flagBytes[180] : flagBytes[151]) > 0;
            if (menuOpen || ready) {
                if (ready) {
                    sprite = 1459;
                    int phase;
                    // Only the last 5 of every 15 steps animate. Phases 0..4 fold to 0, 1, 2, 2,
                    // 1, giving sprites 1460..1462.
                    if (power31Timer > 0 && (phase = power31Timer / 36 % 15 - 10) >= 0) {
                        if (phase >= 3) {
                            phase = 5 - phase;
                        }
                        sprite = phase + 1460;
                    }
                    drawFrame(sprite, x, y, 33, 0);
                } else {
                    drawFrame(838, x, y, 33, 0);
                }
            }

            if (menuOpen && getItemPrice(slot) > 0 && getItemPrice(slot) > getOptionInt(isUpperTier() ? 156 : 6)) {
                drawFrame(840, x, y - 5, 3, 0);
            }

            return;
        }

        if (!menuOpen && type == 8) {
            int i = endlessMode ? coinReserve : isUpperTier() ? (int)flagBytes[162] : (int)flagBytes[16];
            if (i == 0) {
                return;
            }
        }

        if ((type >= 17 && type <= 20)) {
            if (menuOpen) {
                int icon;
                if (type == 17) {
                    sprite = (isUpperTier() ? flagBytes[160] : flagBytes[14]);
                    icon = 746 + sprite * 18;
                    drawFrame(932, x, y + unitBaseStat(1, 10), 33, 0);
                    drawSymbol(icon, x, y - symbolWidth(icon), 0);
                    drawSymbol(818, x, y - symbolWidth(818), 0);
                } else {
                    sprite = type - 18;
                    icon = unitBaseStat(sprite + 2, 0);
                    if (!hasHelper(sprite)) {
                        --icon;
                    }
                    drawFrame(932, x, y + unitBaseStat(sprite + 2, 10), 33, 0);
                    drawFrame(icon, x, y, 33, 0);
                }

                // The fixed height 37 stands in for the sprite height that the badge placement
                // below uses.
                frame = 37;
                y -= frame;
            }
        } else {
            sprite = 849 + type - 1;
            // Upgrade levels 2..6 map to 864..868, and six later for types 12 and up.
            if (spriteY[index] > -1 && (spriteY[index] == type || spriteY[index] == type - 10)) {
                if (spriteY[index] == 2) {
                    sprite = 864;
                    upgraded = true;
                } else if (spriteY[index] == 3) {
                    sprite = 865;
                    upgraded = true;
                } else if (spriteY[index] == 4) {
                    sprite = 866;
                    upgraded = true;
                } else if (spriteY[index] == 5) {
                    sprite = 867;
                    upgraded = true;
                } else if (spriteY[index] == 6) {
                    sprite = 868;
                    upgraded = true;
                }

                if (upgraded && type >= 12) {
                    sprite += 6;
                }
            }

            if (type > 10) {
                --sprite;
            }

            if (type > 16) {
                sprite -= 4;
            }

            if (type >= 21 && type <= 26) {
                sprite = 874 + (type - 21);
            }

            if (type == 8) {
                if ((endlessMode ? coinReserve : isUpperTier() ? (int)flagBytes[162] : (int)flagBytes[16]) == 0) {
                    sprite = 880;
                } else {
                    // The shift binds after the subtraction: a count of 2 gives 881 + 2 = 883. Outside
                    // the menu, heartGiftsLeft > 0 selects the next frame.
                    sprite = 881 + ((endlessMode ? coinReserve : isUpperTier() ? (int)flagBytes[162] : (int)flagBytes[16]) - 1 << 1);
                    if (!menuOpen && heartGiftsLeft > 0) {
                        ++sprite;
                    }
                }
            }

            getImageWidth(sprite);
            frame = getImageHeight(sprite);
            y += 5 - frame;
            drawFrame(sprite, x, y, 17, 0);
            if (type == 3) {
                drawFrame(889, x - 15, y - 12, 24, 0);
            } else if (type == 23) {
                drawFrame(891, x - 15, y - 12, 24, 0);
            } else if (type == 13) {
                drawFrame(890, x - 15, y - 12, 24, 0);
            }

            if (type == 9) {
                int i = menuOpen ? (endlessMode ? levelBonus : isUpperTier() ? (int)flagBytes[161] : (int)flagBytes[15]) : patienceSlowsLeft;

                // One pip is held back while pausedClock's high half is 2 and its low short is 1.
                if (!menuOpen && pausedClock >> 16 == 2 && (short)pausedClock == 1) {
                    --i;
                }

                int pipY = y + 6;
                // Centres the pips, which are spaced 8 apart: i = 3 gives x - 34 / 4 = x - 8.
                int pipX = x - (i - 1) * 17 / 2 / 2;
                for (int j = 0; j < i; ++j) {
                    // the last pip blinks while pendingTargetMode is 0
                    if (j != i - 1 || pendingTargetMode != 0 || stateTime % 1000 >= 500) {
                        drawFrame(1447, pipX, pipY, 3, 0);
                    }

                    pipX += 8;
                }
            }
        }

        if (menuOpen && getItemPrice(slot) > 0) {
            if (type >= 27 && type <= 31) {
                if (itemPrices[slot] <= getOptionInt(isUpperTier() ? 156 : 6)) {
                    return;
                }

                drawFrame(840, x, y + frame / 2, 3, 0);
            } else if ((type == 8 && (endlessMode ? coinReserve : isUpperTier() ? (int)flagBytes[162] : (int)flagBytes[16]) == 0)
                       || (type >= 21 && type <= 26)
                       || (type >= 18 && type <= 20)
                      ) {
                if (getItemPrice(slot) > getOptionInt(isUpperTier() ? 156 : 6)) {
                    drawFrame(840, x, y + frame / 4, 3, 0);
                }
            } else {
                int position = 0;
                int tileType, markedCount = 0;
                // Counts marked, affordable items column by column; position records this
                // slot's place in that order. station is 0 on empty tiles, so itemPrices[0] is
                // read for them.
                for (int localX = 0; localX < mapColumns; ++localX) {
                    for (int localY = 0; localY < mapHeight; ++localY) {
                        tileType = getTileType(localX, localY);
                        int station;
                        if ((station = findSlotAt(localX, localY)) == slot) {
                            position = markedCount;
                        }

                        if (itemPrices[station] > 0
                                && (tileType != 8 || (endlessMode ? coinReserve : isUpperTier() ? (int)flagBytes[162] : (int)flagBytes[16]) != 0)
                                && tileType < 21 && (tileType < 18 || tileType > 20)
                                && getItemPrice(station) <= getOptionInt(isUpperTier() ? 156 : 6)) {
                            ++markedCount;
                        }
                    }
                }

                int dy = 0;
                boolean ready = false;
                // The highlighted item rotates every 2048 ms of stateTime. With markedCount 3 and
                // stateTime 5000, the third item bobs.
                if (markedCount > 0 && stateTime / 2048 % markedCount == position) {
                    ready = true;
                }
                
                // only one marked item at a time bobs up and down
                if (ready) {
                    // The index wraps at 512, so sinTable needs at least 512 entries.
                    dy = sinTable[stateTime * 16 >> 5 & 511] * 2 >> 14;
                }

                if (getItemPrice(slot) <= getOptionInt(isUpperTier() ? 156 : 6)) {
                    drawFrame(839, x, y + frame / 2 + dy, 3, 0);
                } else {
                    drawFrame(840, x, y + frame / 2, 3, 0);
                }
            }
        }

    }
    
    /**
     * Scans mapObjects in the same four-int layout and returns the 1-based slot whose field 0 is
     * 7, or -1 when none exists.
     */
    private static int findCounterStation()
    {
        int row = -1;

        for (int idx = 0; idx < mapObjects.length; idx += 4) {
            if (mapObjects[idx] == 7) {
                row = idx / 4 + 1;
                break;
            }
        }

        return row;
    }

    /**
     * The tile type sits in bits 8..15 of tileGrid.
     */
    private static int getTileType(int x, int y) { return tileGrid[x + y * mapColumns] >> 8 & 255; }
    /**
     * Other bits are kept. The type is not masked, so it must fit in 0..255.
     */
    private static void setTileType(int x, int y, int type) { tileGrid[x + y * mapColumns] = tileGrid[x + y * mapColumns] & ~0xff00 | type << 8; }

    private static void drawTileObject(int objectIndex, int x, int y)
    {
        int frame = worldDrawParams[4] + objectIndex - 1;

        // Frames in worldDrawParams[8]..worldDrawParams[9] shift left by 8; frames above that, up
        // to worldDrawParams[10], draw nothing.
        if (frame >= worldDrawParams[8] && frame <= worldDrawParams[9]) {
            x -= 8;
        } else if (frame > worldDrawParams[9] && frame <= worldDrawParams[10]) {
            return;
        }

        if (objectIndex > 0 && objectIndex <= worldDrawParams[5]) {
            // This block of 33 frame values is never drawn directly; only one of them maps to
            // frame 1590.
            if (frame >= 16738049 && frame < 16738082) {
                if (frame == 16738053) {
                    drawFrame(1590, x, y, 36, 0);
                }
            } else {
                drawFrame(frame, x, y, 36, 0);
            }
        }
    }

    /**
     * Stages 1..10 each have their own frame, placed relative to the camera. Any other stage gets
     * a gradient 9 px per map column wide.
     */
    private static void drawWorldBackdrop()
    {
        if (getStageIndex() == 1) {
            drawFrame(1587, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 2) {
            drawFrame(1589, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 3) {
            drawFrame(1592, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 4) {
            drawFrame(1594, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 5) {
            drawFrame(1596, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 6) {
            drawFrame(1598, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 7) {
            drawFrame(1600, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 8) {
            drawFrame(1602, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 9) {
            drawFrame(1604, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else if (getStageIndex() == 10) {
            drawFrame(1606, -cameraOffset[0] - 10, -cameraOffset[1] - 64, 20, 0);
        } else {
            int rows = mapHeight - 1;
            fillGradientRect(rows + 1 - cameraOffset[0], -13 - cameraOffset[1] - 40, mapColumns * 9, 40, 0, 7892355, 8);
        }
    }

    /**
     * Every path also requires the slot's usedPowerSlots bit to be clear. Java masks shift counts to
     * five bits, so slots above 31 reuse low bits.
     */
    private static boolean isSlotUsable(int slot)
    {
        int type = getStationField(slot, 0);
        if (endlessMode) {
            if ((endlessUnlocks & 1 << type) != 0 && (usedPowerSlots & 1 << slot) == 0) {
                return true;
            }
        } else if (type >= 27 && type <= 31) {
            if (hasPowerItem(type) && (usedPowerSlots & 1 << slot) == 0) {
                return true;
            }
        } else if ((getOptionInt(22 + ((endlessMode ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) - 1 << 2)
                              + ((endlessMode ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) > 5 ? 1 : 0)) & 1 << slot) != 0
                   && (usedPowerSlots & 1 << slot) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Writes 1 or 0 per tile into selectableTiles. With forceAll, only types 10, 33, 7 and 32 are
     * cleared, and type 17 always passes.
     */
    private static void updateTileMask(boolean forceAll)
    {
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapColumns; ++x) {
                boolean pass;
                int tileType = getTileType(x, y);
                int type = tileType;
                if (!forceAll || type != 17) {
                    int state = -1;
                    if (!forceAll) {
                        if (type > 0 && (type <= 31 || type == 1000)) {
                            int kind = type == 1000 ? 1000 : type;
                            // state 0 means the tile's spell, charge or weapon is currently
                            // available, which forces the tile through; -1 leaves it to the
                            // exclusion list below.
                            state = kind == 27 && (endlessMode ? (endlessUnlocks & 134217728) != 0 : (isUpperTier() ? flagBytes[176] : flagBytes[147]) > 0)
                                     && power27Timer <= 0 ? 0
                                     : kind == 28 && (endlessMode ? (endlessUnlocks & 268435456) != 0 : (isUpperTier() ? flagBytes[177] : flagBytes[148]) > 0)
                                     && power28Timer <= 0 ? 0
                                     : kind == 29 && (endlessMode ? (endlessUnlocks & 536870912) != 0 : (isUpperTier() ? flagBytes[178] : flagBytes[149]) > 0)
                                     && power29Timer <= 0 ? 0
                                     : kind == 30 && (endlessMode ? (endlessUnlocks & 1073741824) != 0 : (isUpperTier() ? flagBytes[179] : flagBytes[150]) > 0)
                                     && power30Timer <= 0 ? 0
                                     : kind == 31 && (endlessMode ? (endlessUnlocks & Integer.MIN_VALUE) != 0 : (isUpperTier() ? flagBytes[180] : flagBytes[151]) > 0) ? 0
                                     : kind == 9 && patienceSlowsLeft > 0 ? 0
                                     : kind != 8 && kind != 1000
                                     || (endlessMode ? coinReserve : isUpperTier() ? (int)flagBytes[162] : (int)flagBytes[16]) <= 0 ? -1 : 0;
                        }
                    }

                    if (state > -1) {
                        pass = true;
                    } else if (type == 10 || type == 33 || (forceAll && type == 7) || type == 32
                               || (!forceAll && type == 8
                                   && ((endlessMode ? coinReserve : isUpperTier() ? (int)flagBytes[162] : (int)flagBytes[16]) == 0 || tutorialMode))
                               || (!forceAll && type == 9
                                   && (endlessMode ? levelBonus : isUpperTier() ? (int)flagBytes[161] : (int)flagBytes[15]) == 0)
                               || (!forceAll && type >= 17 && type <= 20) || (!forceAll && type >= 27 && type <= 30)
                               || (!forceAll && type == 31) || (!forceAll && type >= 21 && type <= 26)) {
                        pass = false;
                    } else {
                        pass = true;
                    }
                } else {
                    pass = true;
                }

                if (!pass) {
                    tileType = 0;
                }

                selectableTiles[x + y * mapColumns] = tileType > 0 ? (byte)1 : (byte)0;
            }
        }

        // Must run after the loop, which would otherwise overwrite the party cells' 9 with 0 or 1.
        if (!forceAll) {
            markQueueTiles(true);
        }

    }

    /**
     * A negative linear index yields 0. Callers must keep the index below tileHeights.length.
     */
    private static int getTileHeight(int x, int y)
    {
    	int height;
        if (x + y * mapColumns < 0) {
            height = 0;
        } else {
            height = packPair((tileHeights[x + y * mapColumns] >> 16) - 16, (short)tileHeights[x + y * mapColumns]);
        }
        
        return height;
    }

    private static int getSlotHeight(int slot) {
        return getTileHeight(getStationField(slot, 3), getStationField(slot, 2));
    }

    /**
     * In endless mode, types 27..31 test endlessUnlocks bits 27..31 (134217728 is 1 << 27, up to
     * Integer.MIN_VALUE for bit 31). Otherwise they test save bytes 147..151, or 176..180 in alt
     * mode. Any other type returns false.
     */
    private static boolean hasPowerItem(int type)
    {
        if (type == 27) {
            if (endlessMode) {
                if ((endlessUnlocks & 134217728) != 0) {
                    return true;
                }

                return false;
            }
            if ((isUpperTier() ? flagBytes[176] : flagBytes[147]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 28) {
            if (endlessMode) {
                if ((endlessUnlocks & 268435456) != 0) {
                    return true;
                }

                return false;
            }
            if ((isUpperTier() ? flagBytes[177] : flagBytes[148]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 29) {
            if (endlessMode) {
                if ((endlessUnlocks & 536870912) != 0) {
                    return true;
                }

                return false;
            }
            if ((isUpperTier() ? flagBytes[178] : flagBytes[149]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 30) {
            if (endlessMode) {
                if ((endlessUnlocks & 1073741824) != 0) {
                    return true;
                }

                return false;
            }
            if ((isUpperTier() ? flagBytes[179] : flagBytes[150]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 31) {
            if (endlessMode) {
                if ((endlessUnlocks & Integer.MIN_VALUE) != 0) {
                    return true;
                }

                return false;
            }
            if ((isUpperTier() ? flagBytes[180] : flagBytes[151]) > 0) {
                return true;
            }

            return false;
        }

        return false;
    }
    
    /**
     * Party entry i sits on a diagonal at (baseX - i, baseY - i), starting four rows above the
     * command slot. These cells must stay inside the map for every counterQueue entry.
     */
    private static void markQueueTiles(boolean allTiles)
    {
        int counter = findCounterStation();
        int baseX = getStationField(counter, 3);
        int baseY = getStationField(counter, 2) - 4;

        for (int slot = 0; slot < counterQueue.length; ++slot) {
            boolean flag = false;
            if (counterQueue[slot] > 0) {
                boolean arrived = (getUnitAttribute(counterQueue[slot], 21) & 0x20) == 0;
                boolean active = pendingTargetMode == 1;
                boolean isCursor = baseX - slot == cursorCol && baseY - slot == cursorRow;
                // Non-short-circuit & gives the same result here. A live unit is marked when
                // pendingTargetMode is 1 or the cursor is on its cell.
                flag = (arrived & (active || isCursor));
            }

            if ((counterQueue[slot] != 0 && flag) || allTiles) {
                selectableTiles[baseX - slot + (baseY - slot) * mapColumns] = 9;
            } else {
                selectableTiles[baseX - slot + (baseY - slot) * mapColumns] = 0;
            }
        }
    }

    /**
     * The row comes only from y. The mark 9 left by markQueueTiles confines hits to the party
     * diagonal. Returns -1 off the grid, outside the active count, or on an empty entry.
     */
    private static int getQueuedVisitorAt(int x, int y)
    {
        if (x < 0 || y < 0) {
            return -1;
        }

        int counter = findCounterStation();
        int baseY = getStationField(counter, 2) - 4;
        int row = baseY - y;
        if (row >= 0 && row < counterQueue.length) {
            if (selectableTiles[x + y * mapColumns] == 9 && row + 1 <= countArrivedInQueue() && counterQueue[row] != 0) {
                return counterQueue[row];
            }

            return -1;
        }

        return -1;
    }

    /**
     * The bit grid has a two-cell border on each side, so (x, y) maps to bit (y + 2) * bitStride +
     * x + 2. With x = y = 0 and bitStride 20, that is bit 42, which is byte 5, bit 2. Bits are
     * only set, never cleared.
     */
    private static void markBlockedArea(int x, int y, int width, int height) {
        for (int row = 0; row < height; ++row) {
            for (int col = 0; col < width; ++col) {
                int bit = (y + row + 2) * bitStride + (x + col) + 2;
                blockedBits[bit >> 3] = (byte)(blockedBits[bit >> 3] | 1 << (bit & 7));
            }
        }
    }
    
    /**
     * 14 versus 10 approximates a cost of 10 * sqrt(2) for a diagonal step. Any step with |dx| +
     * |dy| equal to 2 counts, including (2, 0).
     */
    private static int getMoveCost(int dx, int dy) {
        if (abs(dx) + abs(dy) == 2) {
            return 14;
        } else {
            return 10;
        }
    }

    /**
     * Manhattan distance times 10. For example, the goal (5,3) seen from (2,1) gives (3 + 2) * 10
     * = 50.
     */
    private static int heuristic(int x, int y) {
        return (abs(goalX - x) + abs(goalY - y)) * 10;
    }

    private static void findPath(int entity, int fromX, int fromY, int toX, int toY, int startTime) {
        int isGuest = getUnitAttribute(entity, 0) >= 5 ? 1 : 0;
        int length = blockedBits.length;
        for (int i = 0; i < length; i++) {
            blockedBits[i] = 0;
        }
        // Block the row above the map except the exit column.
        for (int row = -1; row <= -1; row++) {
            for (int col = 0; col < mapColumns; col++) {
                if (col != entranceCol) {
                    markBlockedArea(col, row, 1, 1);
                }
            }
        }
        for (int row = -1; row < mapHeight; row++) {
            // The column just right of the map stays blocked except at entranceRow, and only on level
            // types 3 and 4.
            if (row != entranceRow || getLevelZone() != 3 && getLevelZone() != 4) {
                markBlockedArea(mapColumns, row, 1, 1);
            }
        }
        if (getLevelZone() == 7) {
            markBlockedArea(entranceCol - 2, 0, 2, 4);
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapColumns; col++) {
                int tile;
                int floor;
                // Tile bits 8..15 hold the floor code and bits 16..23 hold the object index. Floor
                // codes 1..6 and 11..16 block a three-cell row around the tile, and up to two
                // cells at a map edge.
                if ((floor = (tile = tileGrid[col + row * mapColumns]) >> 8 & 0xff) > 0 && floor <= 32) {
                    if (floor >= 1 && floor <= 6 || floor >= 11 && floor <= 16) {
                        markBlockedArea(col - 1, row, 3, 1);
                        if (col <= 2) {
                            markBlockedArea(0, row, 2, 1);
                        }
                        if (col >= mapColumns - 2) {
                            markBlockedArea(mapColumns - 2, row, 2, 1);
                        }
                    } else if (floor == 9) {
                        markBlockedArea(col - 1, row, 3, 1);
                    }
                }
                int object;
                // Each listed object id blocks a fixed footprint anchored to its tile. Most
                // footprints reach upward into lower row numbers.
                if ((object = tile >> 16 & 0xff) > 0 && object <= worldDrawParams[5]) {
                    int objectId;
                    if ((objectId = object + worldDrawParams[4] - 1) == 16738050) {
                        markBlockedArea(col - 1, row - 6, 6, 8);
                    } else if (objectId == 16738049) {
                        markBlockedArea(col - 1, row - 2, 10, 1);
                        markBlockedArea(col + 1, row - 1, 8, 1);
                    } else if (objectId == 16738052) {
                        markBlockedArea(col - 1, row - 2, 12, 1);
                        markBlockedArea(col + 1, row - 1, 4, 1);
                    } else if (objectId == 16738053) {
                        markBlockedArea(col, row - 1, 8, 1);
                    } else if (objectId == 16738054) {
                        markBlockedArea(col - 1, row - 2, 10, 1);
                    } else if (objectId == 16738055) {
                        markBlockedArea(col - 1, row - 5, 3, 7);
                    } else if (objectId == 16738056) {
                        markBlockedArea(col - 1, row - 3, 11, 1);
                    } else if (objectId == 16738057) {
                        markBlockedArea(col - 1, row - 7, 3, 8);
                    } else if (objectId == 16738064) {
                        markBlockedArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738065) {
                        markBlockedArea(col - 1, row - 7, 3, 8);
                    } else if (objectId == 16738066) {
                        markBlockedArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738067) {
                        markBlockedArea(col, row - 6, 2, 7);
                    } else if (objectId == 16738068) {
                        markBlockedArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738069) {
                        markBlockedArea(col - 1, row - 5, 3, 6);
                    } else if (objectId == 16738070) {
                        markBlockedArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738071) {
                        markBlockedArea(col - 1, row - 4, 3, 5);
                    } else if (objectId == 16738072) {
                        markBlockedArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738073) {
                        markBlockedArea(col - 1, row - 6, 3, 7);
                    } else if (objectId == 16738080) {
                        markBlockedArea(col - 1, row - 4, 12, 2);
                    } else if (objectId == 16738081) {
                        markBlockedArea(col, row - 6, 2, 7);
                    }
                }
            }
        }
        blockOtherEntities(entity);
        // Blocking is rebuilt even when start equals goal, but no search runs and no waypoint is
        // written.
        if (fromX == toX && fromY == toY) {
            return;
        }
        int openedLength = openedCells.length;
        for (int i = 0; i < openedLength; i++) {
            openedCells[i] = 0;
        }
        // Chain all nodes into the free list.
        int capacity = searchNodeCapacity;
        for (int i = 0; i < capacity; i++) {
            searchNodes[i * 6 + 5] = (short) (i == capacity - 1 ? -1 : i + 1);
        }
        freeNodeHead = 0;
        openListHead = -1;
        goalX = toX;
        goalY = toY;
        pathStartTime = startTime;
        nodesOpened = 0;
        nodesExpanded = 0;
        nodesImproved = 0;
        openNode(fromX, fromY, -1, 0);
        while (openListHead != -1) {
            int current = openListHead;
            if (openListHead != -1) {
                openListHead = searchNodes[openListHead * 6 + 5];
            }
            nodesExpanded++;
            short cost = searchNodes[current * 6];
            short x = searchNodes[current * 6 + 2];
            short y = searchNodes[current * 6 + 3];
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nextX = x + dx;
                    int nextY = y + dy;
                    // The search area is columns 0 to mapColumns inclusive and rows -2 to mapHeight
                    // - 1. The extra column and rows outside the map are reachable only where they
                    // were left unblocked above.
                    if (nextX >= 0 && nextX < mapColumns + 1 && nextY >= -2 && nextY < mapHeight) {
                        // Bit index is (y + 2) * bitStride + x + 2, so rows down to -2 and the
                        // column at mapColumns stay non-negative. For example, (0, -2) maps to bit
                        // 2. bitStride must cover mapColumns plus the offset.
                        int blockedBit = (nextY + 2) * bitStride + nextX + 2;
                        if ((blockedBits[blockedBit >> 3] & 1 << (blockedBit & 7)) == 0) {
                            int openedBit = (nextY + 2) * bitStride + nextX + 2;
                            if ((openedCells[openedBit >> 3] & 1 << (openedBit & 7)) == 0) {
                                int node = openNode(nextX, nextY, current, cost + getMoveCost(dx, dy));
                                nodesOpened++;
                                // The search stops as soon as the goal cell is opened, not when it
                                // is expanded. The route is therefore the first one reached, not
                                // one proven cheapest.
                                if (nextX == toX && nextY == toY) {
                                    // Reverse the parent links so they lead from the start to the goal.
                                    int following = -1;
                                    short parent;
                                    for (int n = node; n >= 0; n = parent) {
                                        parent = searchNodes[n * 6 + 4];
                                        searchNodes[n * 6 + 4] = (short) following;
                                        following = n;
                                    }
                                    // Waypoints are walked from node 0 because the start node is
                                    // always the first one taken from a freshly chained free list.
                                    // After the reversal, parent links point forward, so the walk
                                    // runs from start to goal.
                                    short step = 0;
                                    int time = pathStartTime;
                                    short lastX = -100;
                                    short lastY = -100;
                                    do {
                                        short stepX = searchNodes[step * 6 + 2];
                                        short stepY = searchNodes[step * 6 + 3];
                                        if (lastX != -100 && lastY != -100) {
                                            // A diagonal step (one column and one row) costs 210
                                            // time units and a straight step costs 150. The start
                                            // waypoint gets pathStartTime unchanged.
                                            if (abs(stepX - lastX) + abs(stepY - lastY) == 2) {
                                                time += 210;
                                            } else {
                                                time += 150;
                                            }
                                        }
                                        lastX = stepX;
                                        lastY = stepY;
                                        // Time is scaled by 100 over entity value 8, which must
                                        // not be zero. For example, 360 units with a value of 120
                                        // gives an arrival of 300.
                                        int arrival = time * 100 / getUnitAttribute(entity, 8);
                                        int slot = (entity - 1) * 3 * 20;
                                        short prevX = -1;
                                        short prevY = -1;
                                        int prevDx = 0;
                                        int prevDy = 0;
                                        int index = 0;
                                        // New waypoints are appended after any existing ones, and
                                        // findPath never clears them. When all 20 slots of this
                                        // entity are taken, the waypoint is dropped.
                                        while (index < 20) {
                                            boolean free = unitKeyframes[slot] == -1;
                                            short pointX = free ? stepX : unitKeyframes[slot + 1];
                                            short pointY = free ? stepY : unitKeyframes[slot + 2];
                                            int segmentDx = index > 0 ? pointX - prevX : 0;
                                            int segmentDy = index > 0 ? pointY - prevY : 0;
                                            if (!free) {
                                                prevX = pointX;
                                                prevY = pointY;
                                                prevDx = segmentDx;
                                                prevDy = segmentDy;
                                                slot += 3;
                                                index++;
                                                continue;
                                            }
                                            // Same direction as the last segment: extend it instead of adding a waypoint.
                                            if (index > 0 && sign(prevDx) == sign(segmentDx) && sign(prevDy) == sign(segmentDy)) {
                                                slot -= 3;
                                            }
                                            unitKeyframes[slot] = (short) arrival;
                                            unitKeyframes[slot + 1] = stepX;
                                            unitKeyframes[slot + 2] = stepY;
                                            break;
                                        }
                                    } while ((step = searchNodes[step * 6 + 4]) != -1);
                                    if (unitKeyframes[(entity - 1) * 3 * 20] >= 0) {
                                        setUnitAttribute(entity, 15, 0);
                                    }
                                    return;
                                }
                            } else {
                                // The cell was opened before. Only nodes still in the open list
                                // can be improved; expanded nodes are no longer in it and keep
                                // their first cost.
                                int newCost = cost + getMoveCost(dx, dy);
                                int prev = -1;
                                int candidate = openListHead;
                                int estimate = newCost + heuristic(nextX, nextY);
                                short next;
                                for (; candidate != -1; candidate = next) {
                                    next = searchNodes[candidate * 6 + 5];
                                    if (searchNodes[candidate * 6 + 2] == nextX && searchNodes[candidate * 6 + 3] == nextY && estimate < searchNodes[candidate * 6 + 1]) {
                                        searchNodes[candidate * 6] = (short) newCost;
                                        searchNodes[candidate * 6 + 1] = (short) estimate;
                                        searchNodes[candidate * 6 + 4] = (short) current;
                                        searchNodes[candidate * 6 + 5] = -1;
                                        if (prev == -1) {
                                            openListHead = next;
                                        } else {
                                            searchNodes[prev * 6 + 5] = next;
                                        }
                                        // The node is unlinked and reinserted so the open list
                                        // stays sorted after its estimate drops.
                                        insertOpenNode(candidate);
                                        nodesImproved++;
                                    }
                                    prev = candidate;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the head of the free list, which must not be empty. It also marks the cell as opened
     * so later visits go through the improvement path.
     */
    private static int openNode(int x, int y, int parent, int cost) {
        int node = freeNodeHead;
        freeNodeHead = searchNodes[freeNodeHead * 6 + 5];
        int estimate = cost + heuristic(x, y);
        searchNodes[node * 6] = (short) cost;
        searchNodes[node * 6 + 1] = (short) estimate;
        searchNodes[node * 6 + 2] = (short) x;
        searchNodes[node * 6 + 3] = (short) y;
        searchNodes[node * 6 + 4] = (short) parent;
        searchNodes[node * 6 + 5] = -1;
        insertOpenNode(node);
        int bit = (y + 2) * bitStride + x + 2;
        openedCells[bit >> 3] |= 1 << (bit & 7);
        return node;
    }

    // Inserts a node into the open list, which is kept sorted by estimated total cost.
    private static void insertOpenNode(int node) {
        if (openListHead == -1) {
            openListHead = node;
            return;
        }
        short estimate = searchNodes[node * 6 + 1];
        int prev = openListHead;
        // A node whose estimate equals the head's goes in front of it. Further down, it goes after
        // nodes with an equal estimate.
        if (estimate <= searchNodes[prev * 6 + 1]) {
            searchNodes[node * 6 + 5] = (short) openListHead;
            openListHead = node;
            return;
        }
        short next = searchNodes[prev * 6 + 5];
        while (next != -1 && searchNodes[next * 6 + 1] <= estimate) {
            prev = next;
            next = searchNodes[prev * 6 + 5];
        }
        searchNodes[prev * 6 + 5] = (short) node;
        searchNodes[node * 6 + 5] = next;
    }

    /**
     * Zero means no entity in every selection field.
     */
    private static void resetTeamState() {
        visitorSpawnTimer = 0;
        workerUnit = 0;
        helper2Unit = 0;
        helper3Unit = 0;
        helper4Unit = 0;
        state151 = 0;
        helper2ShowTime = 0;
        helper3ShowTime = 0;
        helper4ShowTime = 0;
        playClock = 0;
    }

    private static boolean assignTarget(int entity, int type) {
        int current;
        // If the current object's type already belongs to the requested type's group, nothing
        // changes and the call fails.
        if ((current = getUnitAttribute(entity, 9)) > 0 && isCompatibleType(type, getStationField(current, 0))) {
            return false;
        }
        int mode = 0;
        int target;
        if (type == 10) {
            target = findIdleSlot(10);
            mode = 4;
        } else {
            int found;
            pick: {
                if (type == 7) {
                    // The queue holds at most 4 entities. When it is full, the request fails
                    // without reserving anything.
                    if (getQueueLength() != 4) {
                        for (int slot = 0; slot < 4; slot++) {
                            if (counterQueue[slot] == 0) {
                                counterQueue[slot] = (byte) entity;
                                found = findCompatibleSlot(7);
                                break pick;
                            }
                        }
                        found = 0;
                    } else {
                        found = 0;
                    }
                } else {
                    int nearest;
                    if (type == 1) {
                        nearest = findNearestIdleSlot(type, 0, 0);
                    } else {
                        // Entity values 2 and 3 keep 14 fractional bits, so shifting by 14 gives
                        // the tile. Type 1 is searched from the origin instead.
                        nearest = findNearestIdleSlot(type, getUnitAttribute(entity, 2) >> 14, getUnitAttribute(entity, 3) >> 14);
                    }
                    if (nearest > 0) {
                        // Object value 1 records which entity has reserved the object.
                        setStationField(nearest, 1, entity);
                    }
                    found = nearest;
                }
            }
            target = found;
            if (found > 0) {
                setUnitAttribute(entity, 9, target);
                setUnitAttribute(entity, 21, getUnitAttribute(entity, 21) & ~0x10);
                if (isCompatibleType(1, type)) {
                    mode = 1;
                } else {
                    mode = 2;
                }
            }
        }
        if (target > 0) {
            setEntityWait(entity, 0);
            if (isPatienceSlowed(entity)) {
                if (isPatienceSlowed(entity)) {
                    setUnitAttribute(entity, 21, getUnitAttribute(entity, 21) & ~1);
                    updateSpeed(entity);
                }
                power28Timer++;
            }
            // Release the previously assigned object.
            if (current > 0) {
                if (getStationField(current, 0) == 7) {
                    for (int slot = 0; slot < 4; slot++) {
                        if (counterQueue[slot] == entity) {
                            for (; slot + 1 < 4; slot++) {
                                counterQueue[slot] = counterQueue[slot + 1];
                            }
                            counterQueue[slot] = 0;
                            break;
                        }
                    }
                } else {
                    setStationField(current, 1, 0);
                }
            }
            // A unit joining the counter queue re-plans the whole line, unless it is the worker
            // (workerUnit, state151); every other move is routed directly.
            if (type == 7 && entity != workerUnit && entity != state151) {
                lineUpQueue();
                if ((getUnitAttribute(entity, 21) & 0x40) == 0) {
                    setUnitAttribute(entity, 21, getUnitAttribute(entity, 21) | 0x20);
                }
            } else {
                // Object positions pack x in the high 16 bits and a signed y in the low 16 bits.
                // For example, 0x0005FFFE is x 5, y -2.
                int position = getSlotIndex(target);
                planRoute(entity, type, position >> 16, (short) position, 0);
            }
            setUnitAttribute(entity, 1, mode);
            setUnitAttribute(entity, 14, 0);
            return true;
        }
        return false;
    }

    private static void planRoute(int entity, int type, int x, int y, int startTime) {
        // Units other than the worker and the helpers stop one row below the target, except at the queue
        // and type 10 objects. The worker and helpers instead go two rows lower for types 7 and 8.
        if (entity != workerUnit && entity != helper3Unit && entity != helper4Unit && entity != helper2Unit && entity != state151) {
            if (type != 7 && type != 10) {
                y++;
            }
        } else {
            if (type == 7) {
                y += 2;
            }
            if (type == 8) {
                y += 2;
            }
        }
        findPath(entity, getUnitAttribute(entity, 2) >> 14, getUnitAttribute(entity, 3) >> 14, x, y, startTime);
    }

    private static void moveToAssignedObject(int entity) {
        int object;
        if ((object = getUnitAttribute(entity, 9)) == 0) {
            return;
        }
        int type;
        // Queue and type 10 objects are left to routing. Other assigned objects place the entity
        // directly unless it is the worker (workerUnit, state151).
        if ((type = getStationField(object, 0)) != 10 && type != 7) {
            int position = getSlotIndex(object);
            int x = position >> 16;
            int y = (short) position;
            if (entity != workerUnit && entity != state151 && type == 7) {
                y = y - 2 - getQueueOffset(entity) * 3 - 2;
                x -= getQueueOffset(entity);
            }
            if (entity != workerUnit && entity != state151) {
                placeUnitAt(entity, x, y);
            }
        }
    }

    // Sends every queued entity to its place in the line.
    private static void lineUpQueue() {
        int position = getSlotIndex(findCompatibleSlot(7));
        for (int slot = 0; slot < 4; slot++) {
            if (counterQueue[slot] != 0) {
                byte queued = counterQueue[slot];
                // Slot i stands i columns left of the queue object and 2 + i rows above it. For
                // example, with the object at (10,8), slot 2 goes to (8,4).
                planRoute(queued, 7, (position >> 16) - slot, (short) position - 2 - slot, 0);
            }
        }
    }

    private static void sendToObject(int entity, int object, int startTime) {
        int type = getStationField(object, 0);
        int position = getSlotIndex(object);
        int x = position >> 16;
        int y = (short) position;
        // The approach cell depends on the object's group: one row up, up and right, down and
        // right, or two columns left for type 8.
        if (isCompatibleType(2, type)) {
            y--;
        } else if (isCompatibleType(3, type)) {
            x++;
            y--;
        } else if (!isCompatibleType(4, type) && !isCompatibleType(5, type) && !isCompatibleType(6, type)) {
            if (type == 8) {
                x -= 2;
            }
        } else {
            y++;
            x++;
        }
        // Mode 3 marks an entity walking to an object for use, unlike modes 1 and 2 set on
        // assignment and mode 4 for type 10.
        setUnitAttribute(entity, 1, 3);
        setUnitAttribute(entity, 14, 0);
        planRoute(entity, type, x, y, startTime);
    }

    /**
     * Task 10 joins the queue. Tasks 0 and 11 look for a free type 10 object, and any other task
     * is ignored.
     */
    private static void assignNextTask(int entity) {
        int task;
        if ((task = getUnitAttribute(entity, 25)) == 10) {
            assignTarget(entity, 7);
            return;
        }
        if (task == 0 || task == 11) {
            assignTarget(entity, 10);
        }
    }

    /**
     * Work is pending while some entity of kind 5 or above has no assignment, or while one has
     * task 11.
     */
    private static boolean hasPendingWork() {
        int unassigned = 0;
        for (int entity = 1; entity <= 31; entity++) {
            int kind;
            if ((kind = getUnitAttribute(entity, 0)) != 0 && kind >= 5 && getEntityAssignment(entity) == 0) {
                unassigned++;
            }
        }
        if (unassigned <= 0) {
            int waiting = 0;
            for (int entity = 1; entity < 31; entity++) {
                int kind;
                if ((kind = getUnitAttribute(entity, 0)) != 0 && kind >= 5) {
                    if (getUnitAttribute(entity, 25) == 11) {
                        waiting++;
                    }
                }
            }
            if (waiting <= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCategoryActive(int category) {
        // Only the worker (workerUnit, state151) and the helpers in helper3Unit and helper4Unit count
        // toward an active category.
        if (getTaskCategory(workerUnit) != category && getTaskCategory(state151) != category && getTaskCategory(helper3Unit) != category && getTaskCategory(helper4Unit) != category) {
            return false;
        }
        return true;
    }

    /**
     * The category comes from the high 16 bits of task value 25. An entity of 0 or with no task
     * gives category 0.
     */
    private static int getTaskCategory(int entity) {
        if (entity > 0) {
            int task;
            if ((task = getUnitAttribute(entity, 25)) > 0) {
                return getCategoryOf(task >> 16);
            }
        }
        return 0;
    }

    private static void runUnitTurn(int slot, int mode) {
        int state = getUnitAttribute(slot, 1);
        int head = getQueueHead(slot);
        int target = head >> 16;
        int kind = target > 0 ? getStationField(target, 0) : 0;
        int owner = target > 0 ? getStationUnit(target) : 0;
        if (state == 3 && head > 0 && peekState() != 6) {
            sendToObject(slot, target, 0);
            if (kind == 8 || owner > 0 && !isMoving(owner)) {
                setUnitAttribute(slot, 1, 2);
                // Work time by target kind: 8 takes 0, 7 takes 500, 2 and 4 take 4000, and every
                // other kind takes 2000. After one setup tick it counts down 25 per tick, so 500
                // takes the setup tick, nineteen steps down to 24, then the finishing tick.
                int duration = kind == 8 ? 0 : kind == 7 ? 500 : kind != 12 && kind != 14 ? kind != 2 && kind != 4 ? 2000 : 4000 : 2000;
                setUnitAttribute(slot, 20, duration);
                setUnitAttribute(slot, 13, duration);
                if (owner > 0) {
                    giveCheckoutHeart(owner);
                }
                return;
            }
        } else {
            if (state == 2) {
                int remaining = getUnitAttribute(slot, 13);
                int total = getUnitAttribute(slot, 20);
                // On the first tick of state 2 the remaining time still equals the total, so the
                // setup below runs once. Lowering it by 1 afterwards makes the two differ, so
                // later ticks skip the setup. A zero total (kind 8) becomes -1 and finishes on the
                // next tick.
                if (remaining == total) {
                    if (kind == 8) {
                        heartGiftRefillTimer = 30000;
                    }
                    if (owner > 0) {
                        int ownerWish = getQueueHead(owner);
                        addHearts(owner, 0);
                        boolean selectionOpened = false;
                        if (mode == 1 && peekState() != 6) {
                            resetSelectionState();
                            // kinds 2, 6 and 10 do not open the selection panel
                            if ((1 << ownerWish & 0x444) == 0) {
                                styleWishKind = ownerWish;
                                styleVisitor = owner;
                                styleStation = 0;
                                styleWorkTime = 0;
                                styleVisitorKind = getUnitAttribute(owner, 0);
                                wish4Style = getUnitAttribute(owner, 17);
                                wish3Style = getUnitAttribute(owner, 16);
                                wish8Style = getUnitAttribute(owner, 18);
                                wish7Style = getUnitAttribute(owner, 19);
                                wish9Style = -1;
                                wish5Style = -1;
                                int labelBase = -1;
                                if (styleWishKind == 4) {
                                    styleChoiceCount = 5;
                                    styleRow = wish4Style;
                                    labelBase = 359;
                                } else if (styleWishKind == 3) {
                                    styleChoiceCount = 9;
                                    styleRow = wish3Style;
                                    labelBase = 394;
                                } else if (styleWishKind == 8) {
                                    styleChoiceCount = 5;
                                    styleRow = wish8Style;
                                    labelBase = 402;
                                } else if (styleWishKind == 7) {
                                    styleChoiceCount = 5;
                                    styleRow = wish7Style;
                                    labelBase = 386;
                                } else if (styleWishKind == 9) {
                                    styleChoiceCount = 5;
                                    wish9Style = 5;
                                    styleRow = styleChoiceCount;
                                    labelBase = 408;
                                } else if (styleWishKind == 5) {
                                    styleChoiceCount = 5;
                                    styleRow = 5;
                                    wish5Style = styleChoiceCount;
                                    labelBase = 414;
                                } else {
                                    styleChoiceCount = 5;
                                    styleRow = 0;
                                }
                                // styleMarks, cursorX and styleLabelIds hold six rows, so no more
                                // than six may be used.
                                styleChoiceCount = min(styleChoiceCount, 6);
                                styleTitleShown = true;
                                // The width covers every title updateTitle can show for this
                                // panel, so the panel keeps its size when the verdict replaces the
                                // title.
                                int textWidth = max(max(max(116, measureText(4, texts[420])), measureText(4, texts[428])), measureText(4, texts[427]));
                                if (styleWishKind >= 3 && styleWishKind <= 5) {
                                    textWidth = max(textWidth, measureText(4, texts[421 + (styleWishKind - 3)]));
                                }
                                if (styleWishKind >= 7 && styleWishKind <= 9) {
                                    textWidth = max(textWidth, measureText(4, texts[424 + (styleWishKind - 7)]));
                                }
                                for (int row = 0; row < 6; row++) {
                                    styleMarks[row] = 0;
                                    styleLabelIds[row] = labelBase != -1 ? labelBase + row : -1;
                                    if (styleWishKind == 4) {
                                        styleLabelIds[row] = labelBase + visitorStat(styleVisitorKind, row + 4);
                                    }
                                    if (styleLabelIds[row] != -1) {
                                        textWidth = max(textWidth, measureText(3, texts[styleLabelIds[row]]));
                                    }
                                }
                                // mark one good and two bad rows at random
                                for (int pick = 0; pick < 3; pick++) {
                                    // Needs at least three rows still at zero, or this loop never
                                    // ends. styleChoiceCount is at least 5 here and the rows were
                                    // cleared just above. Pick 0 marks +1 and the other two mark
                                    // -1, and getChoiceMark returns that mark for the chosen row.
                                    int row;
                                    do {
                                        row = nextRandom(styleChoiceCount);
                                    } while (styleMarks[row] != 0);
                                    styleMarks[row] = (byte) (pick < 1 ? 1 : -1);
                                }
                                // Width is the text plus one and a half spaces plus 13, kept
                                // within 116..138. Height is three lines of the taller font, but
                                // at least 132.
                                stylePanelWidth = textWidth + measureText(3, " ") * 3 / 2 + 13;
                                stylePanelHeight = 3 * max(getFontHeight(3), getFontHeight(4));
                                int maxWidth = min(174, 138);
                                stylePanelWidth = clamp(stylePanelWidth, 116, maxWidth);
                                stylePanelHeight = max(stylePanelHeight, 132);
                                // With a line height of 16 this gives 16*15/10-21 = 3; smaller
                                // fonts floor at 0.
                                styleTitleExtraHeight = max(0, getFontHeight(3) * 15 / 10 - 21);
                                updateTitle();
                                pushState(8);
                                // The sprite for this delivery is drawn later. endSelectionState
                                // draws it from styleStation, styleWishKind and styleWorkTime, which hold
                                // target, ownerWish and total here, and only when the total is
                                // above zero.
                                styleStation = target;
                                styleWorkTime = total;
                                selectionOpened = true;
                            }
                        }
                        if (!selectionOpened) {
                            addServiceEffect(target, ownerWish, total);
                        }
                    }
                    setUnitAttribute(slot, 13, remaining - 1);
                    return;
                }
                if (remaining <= 25) {
                    remaining = 0;
                    int unit;
                    // owner is 0 when the job's entry went with a visitor who ran out of patience
                    if ((unit = owner) > 0) {
                        int unitWish = getQueueHead(unit);
                        // Writes the choices made in the selection panel back to the owner slot
                        // kept in styleVisitor. Clearing it afterwards means they are applied only
                        // once.
                        if (slot == workerUnit && styleVisitor > 0) {
                            addHearts(styleVisitor, getChoiceMark());
                            setUnitAttribute(styleVisitor, 17, wish4Style);
                            setUnitAttribute(styleVisitor, 16, wish3Style);
                            setUnitAttribute(styleVisitor, 18, wish8Style);
                            setUnitAttribute(styleVisitor, 19, wish7Style);
                            styleVisitor = 0;
                        }
                        boolean advanceQueue = false;
                        // While more than one visitor has arrived in the counter queue, a wish 10
                        // (checkout) keeps this slot in state 2 and restarts its timer instead of
                        // popping it.
                        if (unitWish == 10 && countArrivedInQueue() > 1) {
                            remaining = total;
                            advanceQueue = true;
                        } else {
                            setUnitAttribute(slot, 1, 3);
                            popQueued(slot);
                        }
                        if (unitWish == 10 && countCounterQueue() >= 1) {
                            advanceQueue = true;
                        }
                        popQueued(unit);
                        if (unitWish < 10) {
                            int stance = getChoiceMark();
                            // Gain is 40, or 45 at rank 3, plus 5 for a good stance or minus 5 for
                            // a bad one. Rank 3 with a good stance gives 50.
                            int gain = 40;
                            if (getWishStation(unitWish) == 3) {
                                gain = 45;
                            }
                            if (stance > 0) {
                                gain += 5;
                            } else if (stance < 0) {
                                gain -= 5;
                            }
                            setUnitAttribute(unit, 20, getUnitAttribute(unit, 20) + gain);
                            addObjectSprite(11, target, gain, 0);
                        } else if (unitWish == 10) {
                            int gained = getUnitAttribute(unit, 20);
                            int tier = visitorStat(getUnitAttribute(unit, 0), 2);
                            // tipPercents holds five percentages per tier, one for each segment
                            // count from 1 to 5. Tier 2 with 3 segments reads index 7, and an
                            // entry of 20 applied to a field-20 value of 150 gives 30. The tier
                            // must be at least 1 and the segment count at most 5.
                            int bonus = tipPercents[(tier - 1) * 5 + max(0, getHeartCount(unit) - 1)] * getUnitAttribute(unit, 20) / 100;
                            // keep a copy of the unit's card row for the summary
                            if (!endlessMode && visitorsServed < 30) {
                                int entry = visitorsServed;
                                for (int n = 0; n < 35; n++) {
                                    servedVisitors[entry * 35 + n] = unitRecords[(unit - 1) * 35 + n];
                                }
                            }
                            boolean complete = getHeartCount(unit) == 5;
                            // A threshold fires only on the delivery that crosses it: the score
                            // before must be below it and the score after at or above it.
                            int scoreBefore = billTotal + tipTotal;
                            billTotal += gained;
                            tipTotal += bonus;
                            visitorsServed++;
                            if (!complete) {
                                allFullHearts = false;
                            } else {
                                fullHeartsServed++;
                            }
                            if (!endlessMode) {
                                int scoreAfter = billTotal + tipTotal;
                                if (allFullHearts && levelTimeLimit - levelTimeElapsed <= 0 && levelScores[(flagBytes[5] - 1) * 3 + 2] <= 0 && scoreAfter >= levelTopScore
                                        && (countVisitors() == countVisitorsDone() || countVisitors() == 0)) {
                                    // fullHeartsServed equals visitorsServed only when every delivery so far
                                    // had all five segments.
                                    if (fullHeartsServed == visitorsServed) {
                                        finishDialog();
                                        removeSpritesOfType(96);
                                        removeSpritesOfType(91);
                                        addSprite(1, 91, -1, 3000);
                                        addSpriteSeries(55, 107, getHudMiddleY(), 25, 25, 2000, 200, 10);
                                        addSpriteSeries(93, 107, getHudMiddleY(), 25, 25, 2500, 1000, 100);
                                        enqueueDialog(8, 337, -1, -1);
                                        addSpriteSeries(94, 107, getHudMiddleY(), 25, 25, 2500, 1000, 100);
                                        // levelScores holds three ints per 1-based entry of
                                        // flagBytes[5]. Setting the third to 1 stops this
                                        // completion from firing again.
                                        levelScores[(flagBytes[5] - 1) * 3 + 2] = 1;
                                        levelStarEarned = true;
                                    }
                                } else if (scoreAfter >= levelTopScore && scoreBefore < levelTopScore) {
                                    enqueueDialog(8, 173, -1, -1);
                                    addSpriteSeries(55, 107, getHudMiddleY(), 25, 25, 1500, 200, 15);
                                    addSprite(1, 91, -1, 2500);
                                    addSpriteSeries(96, 107, getHudMiddleY(), 25, 25, 2000, 1000, 75);
                                } else if (scoreAfter >= levelPassScore && scoreBefore < levelPassScore) {
                                    enqueueDialog(8, 172, -1, -1);
                                    addSpriteSeries(55, 107, getHudMiddleY(), 25, 25, 1000, 200, 20);
                                    addSpriteSeries(95, 107, getHudMiddleY(), 25, 25, 1500, 1000, 150);
                                }
                            }
                            addObjectSprite(12, target, gained, bonus);
                            int sprite = addSprite(3, 81, -1, 1000);
                            // spriteTable holds ten ints per sprite; field 7 carries the value the
                            // sprite shows.
                            spriteTable[sprite * 10 + 7] = gained + bonus;
                            if (getHeartCount(unit) == 5) {
                                setUnitAttribute(unit, 21, getUnitAttribute(unit, 21) | 2);
                            }
                            setUnitWalkSpeed(unit, 100);
                        }
                        int nextWish;
                        if ((nextWish = getQueueHead(unit)) != 0 && nextWish != 10) {
                            int nextState = 1;
                            int targetType = getStationField(target, 0);
                            if (isCompatibleType(getWishStation(nextWish), targetType)) {
                                nextState = 2;
                            }
                            setUnitAttribute(unit, 1, nextState);
                        } else {
                            assignNextTask(unit);
                        }
                        if (advanceQueue) {
                            moveUnitSlots();
                            giveCheckoutHeart(counterQueue[0]);
                        }
                    } else {
                        setUnitAttribute(slot, 1, 3);
                        popQueued(slot);
                    }
                } else {
                    remaining -= 25;
                }
                setUnitAttribute(slot, 13, remaining);
                return;
            }
            if (state == 1) {
                // While waiting in state 1, field 14 grows by 25 each tick.
                setUnitAttribute(slot, 14, 25 + getUnitAttribute(slot, 14));
            }
        }
    }

    private static void cancelWorkerOrders() {
        int keep = 0;
        // When the team is busy, its first queue entry is the one in progress and is kept. keep
        // goes from 1 to 0 on the first pass, so only later entries are cleared. Units on cleared
        // targets are set to state 2.
        if (getUnitAttribute(workerUnit, 1) == 2) {
            keep++;
        }
        // A team's queue is ints 25..34 of its 35-int row, and each entry holds a target in its
        // upper 16 bits.
        int index = (workerUnit - 1) * 35 + 25;
        for (int n = 0; n < 10; n++) {
            if (--keep < 0) {
                int target;
                int unit;
                if ((target = unitRecords[index] >> 16) > 0 && (unit = getStationField(target, 1)) > 0) {
                    setUnitAttribute(unit, 1, 2);
                }
                unitRecords[index] = 0;
            }
            index++;
        }
        int owner;
        if ((owner = getStationUnit(findCompatibleSlot(7))) > 0) {
            setUnitAttribute(owner, 1, 2);
        }
    }

    private static void orderService(int slot, int target, int type, boolean helpersOnly) {
        if (isCompatibleType(2, type) && helper3Unit > 0) {
            // Queue entries pack kind 0x10 in the low bits and the target tile in the upper 16
            // bits, which is the head >> 16 that runUnitTurn reads. Team 3 takes type-2 targets
            // and team 4 takes type-4 targets whenever those squads have a slot.
            addQueued(helper3Unit, 0x10 | target << 16);
            setUnitAttribute(slot, 1, 3);
            return;
        }
        if (isCompatibleType(4, type) && helper4Unit > 0) {
            addQueued(helper4Unit, 0x10 | target << 16);
            setUnitAttribute(slot, 1, 3);
            return;
        }
        // helpersOnly skips both the active-team fallback and the refusal signal.
        if (!helpersOnly) {
            // Otherwise the active team takes the target when queuedCount reports below 5; if
            // not, shakeCursor(true) signals the refusal (cursor shake and vibration).
            if (queuedCount(workerUnit) < 5) {
                addQueued(workerUnit, 0x10 | target << 16);
                setUnitAttribute(slot, 1, 3);
                return;
            }
            shakeCursor(true);
        }
    }

    private static int spawnUnitRandom() {
        if (findIdleSlot(1) > 0) {
            int type;
            do {
                // visitorKindMask must have a bit set among 0..9, or this loop never ends. The
                // resulting kind is 5..14.
                type = nextRandom(10);
            } while ((visitorKindMask & 1 << type) == 0);
            int kind = type + 5;
            int slot = createUnit(kind);
            int position = getSlotIndex(findCompatibleSlot(10));
            placeUnitAt(slot, position >> 16, (short) position);
            int techFlags = levelWishFlags;
            // wishListRanges holds a start and a count per kind, so the entry is picked from that kind's
            // range of wishLists.
            int tableIndex = (getUnitAttribute(slot, 0) - 5) << 1;
            int entry = wishListRanges[tableIndex] + nextRandom(wishListRanges[tableIndex + 1]);
            int flags;
            // Shifting by 2 places the table bits at 2..9, and adding 1024 always sets bit 10. If
            // the entry has bit 3 but not bit 2, and the tech flags lack bit 3, bit 3 is swapped
            // for bit 2.
            if (((flags = ((wishLists[entry] & 0xff) << 2) + 1024) & 4) == 0 && (flags & 8) != 0 && (techFlags & 8) == 0) {
                flags = flags & ~8 | 4;
            }
            int allowed = flags & techFlags;
            clearQueue(slot);
            // An allowed kind bit is queued only if stationKindMask has the bit that wishStationKinds maps it
            // to.
            for (int bit = 2; bit <= 10; bit++) {
                if ((allowed & 1 << bit) != 0 && (stationKindMask & 1 << wishStationKinds[bit - 1]) != 0) {
                    addQueued(slot, bit);
                }
            }
            setUnitAttribute(slot, 13, visitorStat(kind, 0) - menuFrameD);
            assignTarget(slot, 1);
            return slot;
        }
        return 0;
    }

    private static int createTeamUnit(int team, int stationKind, int delay) {
        int station;
        if ((station = findCompatibleSlot(stationKind)) > 0) {
            int slot;
            setUnitAttribute(slot = createUnit(team), 1, 3);
            // Team 1 is stored in workerUnit, 2 in helper2Unit, 3 in helper3Unit, and any other
            // team in helper4Unit.
            if (team == 1) {
                workerUnit = slot;
            } else if (team == 2) {
                helper2Unit = slot;
            } else if (team == 3) {
                helper3Unit = slot;
            } else {
                helper4Unit = slot;
            }
            // Positions pack one coordinate in the upper 16 bits and the other, signed, in the
            // lower 16 bits.
            int position = getSlotIndex(findCompatibleSlot(10));
            if (levelRestarted) {
                int altPosition = getSlotIndex(findCompatibleSlot(7));
                // The cast applies before the +2, so 2 is added to the signed lower half.
                placeUnitAt(slot, altPosition >> 16, (short) altPosition + 2);
            } else {
                placeUnitAt(slot, position >> 16, (short) position);
            }
            sendToObject(slot, station, delay);
            return slot;
        }
        return 0;
    }

    private static boolean giveHeartGift(int slot) {
        int segments = getHeartCount(slot);
        // Only partly built units, with 1 to 4 segments, use up a bonus.
        if (heartGiftsLeft > 0 && segments > 0 && segments < 5) {
            heartGiftsLeft--;
            addHearts(slot, 0);
            addHearts(slot, 1);
            int sprite;
            // The type-25 sprite is offset 40 upward, and its field 7 records the slot it belongs
            // to.
            setSpritePosition(sprite = addSprite(4, 25, -1, 1000), 0, -40);
            spriteTable[sprite * 10 + 7] = slot;
            return true;
        }
        return false;
    }

    private static void useSlowdownPower(int side) {
        int slot;
        if ((slot = side == 0 ? findIdleSlot(27) : findIdleSlot(29)) > 0 && isSlotUsable(slot)) {
            // usedPowerSlots is an int bitmask, so the slot must stay below 32.
            usedPowerSlots |= 1 << slot;
            if (side == 0) {
                power27Timer = 16383;
            } else {
                power29Timer = 16383;
            }
            addSprite(3, 13, -1, 30000);
            updateAllSpeeds();
        }
    }

    private static void useHeartPower(int side) {
        int slot;
        if ((slot = side == 0 ? findIdleSlot(28) : findIdleSlot(30)) > 0 && isSlotUsable(slot)) {
            usedPowerSlots |= 1 << slot;
            if (side == 0) {
                power28Timer = 16383;
            } else {
                power30Timer = 16383;
            }
            addSprite(3, 14, -1, 30000);
            // Existing type-25 sprites are removed first, because every unit slot from 1 to 31
            // with segments gets a new one below.
            removeSpritesOfType(25);
            for (int unit = 1; unit <= 31; unit++) {
                if (getUnitAttribute(unit, 0) >= 5 && getHeartCount(unit) > 0) {
                    addHearts(unit, 0);
                    addHearts(unit, 1);
                    int sprite;
                    setSpritePosition(sprite = addSprite(4, 25, -1, 1000), 0, -40);
                    spriteTable[sprite * 10 + 7] = unit;
                }
            }
        }
    }

    private static void giveCheckoutHeart(int slot) {
        // A negative power31Timer disables drops, and only slots whose field 25 equals 10 drop.
        if (slot > 0 && power31Timer >= 0) {
            if (getUnitAttribute(slot, 25) == 10) {
                addHearts(slot, 0);
                addHearts(slot, 1);
                int sprite;
                setSpritePosition(sprite = addSprite(4, 25, -1, 1000), 0, -40);
                spriteTable[sprite * 10 + 7] = slot;
            }
        }
    }

    /**
     * Field order and widths must match loadStylePanel exactly. Any exception ends the write silently.
     */
    private static void saveStylePanel() {
        try {
            dataOut.writeByte(styleWishKind);
            dataOut.writeByte(styleVisitor);
            dataOut.writeByte(styleVisitorKind);
            dataOut.writeByte(wish4Style);
            dataOut.writeInt(wish3Style);
            dataOut.writeInt(wish8Style);
            dataOut.writeByte(wish7Style);
            dataOut.writeByte(styleChoiceCount);
            dataOut.writeByte(styleRow);
            for (int i = 0; i < 6; i++) {
                dataOut.writeByte(styleMarks[i]);
                dataOut.writeByte(cursorX[i]);
                dataOut.writeInt(styleLabelIds[i]);
            }
            dataOut.writeBoolean(styleTitleShown);
            dataOut.writeByte(styleStation);
            dataOut.writeInt(styleWorkTime);
            dataOut.writeInt(stylePanelWidth);
            dataOut.writeInt(stylePanelHeight);
            dataOut.writeUTF(styleTitleText);
            dataOut.writeInt(titleWidth);
        } catch (Exception exception) {
        }
    }

    private static void loadStylePanel() throws IOException {
        // readByte sign-extends, so byte fields above 127 come back negative. A failed read
        // leaves the remaining fields at their old values.
        styleWishKind = inputStream.readByte();
        styleVisitor = inputStream.readByte();
        styleVisitorKind = inputStream.readByte();
        wish4Style = inputStream.readByte();
        wish3Style = inputStream.readInt();
        wish8Style = inputStream.readInt();
        wish7Style = inputStream.readByte();
        styleChoiceCount = inputStream.readByte();
        styleRow = inputStream.readByte();
        for (int i = 0; i < 6; i++) {
            styleMarks[i] = inputStream.readByte();
            cursorX[i] = inputStream.readByte();
            styleLabelIds[i] = inputStream.readInt();
        }
        styleTitleShown = inputStream.readBoolean();
        styleStation = inputStream.readByte();
        styleWorkTime = inputStream.readInt();
        stylePanelWidth = inputStream.readInt();
        stylePanelHeight = inputStream.readInt();
        styleTitleText = inputStream.readUTF();
        titleWidth = inputStream.readInt();
    }

    private static void resetSelectionState() {
        wish4Style = 0;
        wish3Style = 0;
        wish8Style = 0;
        wish7Style = 0;
        wish9Style = -1;
        wish5Style = -1;
        styleVisitor = 0;
        styleStation = 0;
        styleWorkTime = 0;
        // styleRow of -1 makes getChoiceMark return 0 until a row is chosen.
        styleWishKind = 4;
        styleVisitorKind = 5;
        styleChoiceCount = 0;
        styleRow = -1;
        styleTitleText = "";
        titleWidth = 0;
    }

    private static void endSelectionState() {
        if (getChoiceMark() < 0) {
            addObjectSprite(24, styleStation, 0, 0);
        } else if (getChoiceMark() > 0) {
            addObjectSprite(25, styleStation, 0, 0);
        }
        if (styleWorkTime > 0) {
            addServiceEffect(styleStation, styleWishKind, styleWorkTime);
            styleWorkTime = 0;
            styleStation = 0;
        }
        styleWishKind = 0;
        removeSpritesOfType(51);
        removeSpritesOfType(52);
        removeSpritesOfType(54);
        // Pairs with the pushState(8) that opened the panel in runUnitTurn.
        popTopState();
    }

    private static int getChoiceMark() {
        if (styleRow < 0) {
            return 0;
        }
        // Returns +1, -1 or 0: the mark placed on the chosen row.
        return styleMarks[styleRow];
    }

    private static void updateTitle() {
        int labelIndex = -1;
        // The title takes priority, then the verdict in state 9, then the chosen row's label.
        if (styleTitleShown) {
            labelIndex = 420;
        } else if (peekState() == 9) {
            int verdict = -1;
            int stance;
            if ((stance = getChoiceMark()) < 0) {
                verdict = 428;
            } else if (stance == 0) {
                verdict = 427;
            } else if (styleWishKind >= 3 && styleWishKind <= 5) {
                verdict = 421 + (styleWishKind - 3);
            } else if (styleWishKind >= 7 && styleWishKind <= 9) {
                verdict = 424 + (styleWishKind - 7);
            }
            labelIndex = verdict;
        } else if (styleRow != -1 && styleLabelIds[styleRow] != -1) {
            labelIndex = styleLabelIds[styleRow];
        }
        if (labelIndex != -1) {
            styleTitleText = texts[labelIndex];
        } else {
            styleTitleText = "";
        }
        titleWidth = measureText(4, styleTitleText);
    }

    private static void drawPanelTitle(int top, int font, int width) {
        // Text is centred on x = 88 of the 176-wide screen, and the clip is reset to the full
        // 176x220 afterwards.
        setClipRect(88 - width / 2, 0, width, 220);
        int offset;
        if (titleWidth <= width) {
            offset = (width - titleWidth) / 2;
        } else {
            // scroll a too-long title back and forth, pausing at both ends
            int overflow = titleWidth - width;
            // With width 100 and a title of 150, overflow is 50 and the period is 1750. The text
            // rests for 250 at each end, and phase 1000 shifts it by -50*750/1250 = -30.
            int period = overflow * 2500 / width + 500;
            int phase;
            if ((phase = stateTime % (period * 2)) > period) {
                phase = period * 2 - phase;
            }
            offset = 0;
            if (phase >= 250) {
                if (phase <= period - 250) {
                    offset = -overflow * (phase - 250) / (period - 500);
                } else {
                    offset = -overflow;
                }
            }
        }
        drawText(font, styleTitleText, 88 - width / 2 + offset, top, 20);
        setClipRect(0, 0, 176, 220);
    }

    private static void setServiceFlags(int flags) {
        levelWishFlags = flags;
        // levelStationMask always keeps bits 1 and 7. Each set flag bit from 1 to 10 adds the bit that
        // wishStationKinds maps it to.
        levelStationMask = 130;
        for (int bit = 1; bit <= 10; bit++) {
            if ((levelWishFlags & 1 << bit) != 0) {
                levelStationMask |= 1 << wishStationKinds[bit - 1];
            }
        }
    }

    private static void createTeam() {
        playClock = 0;
        helper2ShowTime = 0;
        helper3ShowTime = 0;
        helper4ShowTime = 0;
        // A continued game (gameLoaded) keeps its loaded units and cursor.
        if (!resumeSavedGame && !gameLoaded) {
            createTeamUnit(1, 7, 0);
            int delay = 1000;
            if (!tutorialMode && !endlessMode) {
                // Helpers start 1000 apart, in this order. With all three created, helper2ShowTime,
                // helper3ShowTime and helper4ShowTime end at 1000, 2000 and 3000, and
                // visitorSpawnTimer grows by 4000.
                if (hasHelper(0) && findIdleSlot(18) > 0 && createTeamUnit(2, 8, 1000) > 0) {
                    delay += 1000;
                    helper2ShowTime = 1000;
                    helper3ShowTime = 1000;
                    helper4ShowTime = 1000;
                }
                if (hasHelper(1) && findIdleSlot(19) > 0 && createTeamUnit(3, 2, delay) > 0) {
                    delay += 1000;
                    helper3ShowTime += 1000;
                    helper4ShowTime += 1000;
                }
                if (hasHelper(2) && findIdleSlot(20) > 0 && createTeamUnit(4, 4, delay) > 0) {
                    delay += 1000;
                    helper4ShowTime += 1000;
                }
            }
            visitorSpawnTimer += delay;
        }
        if (!resumeSavedGame && !gameLoaded) {
            int position = getSlotIndex(findIdleSlot(7));
            cursorCol = position >> 16;
            cursorRow = (short) position;
        }
        playerActed = false;
    }

    private static void handleInput(boolean pressed, int dx, int dy) {
        removeSpritesOfType(83);
        removeSpritesOfType(32);
        if (levelPhase == 1) {
            if (!pressed) {
                return;
            }
            for (int slot = 1; slot <= 31; slot++) {
                if (getUnitAttribute(slot, 0) != 0) {
                    // Each slot owns 20 entries of 3 shorts in unitKeyframes, so slot 1 starts at 0
                    // and slot 2 at 60.
                    int chainIndex = (slot - 1) * 3 * 20;
                    // walk to the last entry queued for this slot
                    while (unitKeyframes[chainIndex + 3] > 0) {
                        chainIndex += 3;
                    }
                    short firstItem = unitKeyframes[chainIndex];
                    if (firstItem > 0) {
                        applyKeyframe(slot, firstItem);
                    }
                    clearKeyframes(slot);
                    // The unit is placed on its target cell (fields 4 and 5, which applyKeyframe
                    // just set to the last keyframe's cell, with 14 fraction bits dropped). This
                    // runs after the queue is cleared, so the unit stands at the end of its walk.
                    placeUnitAt(slot, getUnitAttribute(slot, 4) >> 14, getUnitAttribute(slot, 5) >> 14);
                    refreshUnit(slot);
                }
            }
            // This arms the visitor spawn timer for 1000 after the stop. Handling does not return
            // here, so the same press continues below.
            visitorSpawnTimer = 1000;
        }
        if (inputBlocked) {
            return;
        }
        // An arrow key counts as a direction only when some coordinate is nonzero. (0, 0) falls through
        // to the press handling instead.
        if (dx != 0 || dy != 0) {
            if (!tutorialMode) {
                int touchPos = packPair(dx, dy);
                moveCursor(touchPos);
                return;
            }
            return;
        }
        if (!fireBlocked && pressed && pressed) {
            int hitSlot = findSlotAt(cursorCol, cursorRow);
            boolean done = false;
            // pendingTargetMode -1 means no pending mode. Mode 0 spends one patienceSlowsLeft to
            // set bit 0 of the owner's field 21. Mode 1 calls giveHeartGift. Either mode drops back
            // to -1 once used.
            if (pendingTargetMode > -1) {
                if (hitSlot > 0 && hitSlot < stationCount) {
                    int owner = getStationUnit(hitSlot);
                    int kind = getStationField(hitSlot, 0);
                    if (owner > 0 && kind != 7) {
                        if (pendingTargetMode == 0) {
                            int unitId = owner;
                            if (patienceSlowsLeft > 0) {
                                if (!isPatienceSlowed(unitId)) {
                                    int target = unitId;
                                    if (!isPatienceSlowed(unitId)) {
                                        setUnitAttribute(target, 21, getUnitAttribute(target, 21) | 1);
                                        updateSpeed(target);
                                    }
                                    patienceSlowsLeft--;
                                }
                            }
                        } else if (pendingTargetMode == 1) {
                            giveHeartGift(owner);
                        }
                        pendingTargetMode = -1;
                        done = true;
                    }
                }
                int pickedUnit;
                if (!done && pendingTargetMode == 1 && (pickedUnit = getQueuedVisitorAt(cursorCol, cursorRow)) > 0) {
                    giveHeartGift(pickedUnit);
                    pendingTargetMode = -1;
                    done = true;
                }
            }
            if (!done) {
                if (hitSlot > 0 && hitSlot < 31) {
                    int kind;
                    int action = -1;
                    int idx = hitSlot;
                    if (hitSlot > 0 && idx <= 31) {
                        // This reads as (idx - 1) << 2, since subtraction binds tighter than the
                        // shift, giving four ints per slot in mapObjects.
                        kind = mapObjects[idx - 1 << 2];
                        // Kind k (27 to 31) unlocks from bit k of endlessUnlocks, e.g. 0x8000000 is 1
                        // << 27. Otherwise it unlocks from a flagBytes entry that depends on
                        // isUpperTier. Kinds 27 to 30 also need their own timer at or below
                        // zero. Kind 31 has no timer check.
                        action = kind == 27
                                && (endlessMode ? (endlessUnlocks & 0x8000000) != 0 : (isUpperTier() ? flagBytes[176] : flagBytes[147]) > 0) && power27Timer <= 0
                                ? 27
                                : kind == 28 && (endlessMode ? (endlessUnlocks & 0x10000000) != 0 : (isUpperTier() ? flagBytes[177] : flagBytes[148]) > 0)
                                && power28Timer <= 0 ? 28
                                : kind == 29 && (endlessMode ? (endlessUnlocks & 0x20000000) != 0 : (isUpperTier() ? flagBytes[178] : flagBytes[149]) > 0)
                                && power29Timer <= 0 ? 29
                                : kind == 30 && (endlessMode ? (endlessUnlocks & 0x40000000) != 0 : (isUpperTier() ? flagBytes[179] : flagBytes[150]) > 0)
                                && power30Timer <= 0 ? 30
                                : kind == 31 && (endlessMode ? (endlessUnlocks & 0x80000000) != 0 : (isUpperTier() ? flagBytes[180] : flagBytes[151]) > 0)
                                ? 31 : -1;
                    }
                    int actionCopy = action;
                    if (action == 27) {
                        useSlowdownPower(0);
                        done = true;
                    } else if (actionCopy == 28) {
                        useHeartPower(0);
                        done = true;
                    } else if (actionCopy == 29) {
                        useSlowdownPower(1);
                        done = true;
                    } else if (actionCopy == 30) {
                        useHeartPower(1);
                        done = true;
                    } else if (actionCopy == 31) {
                        int idle;
                        if ((idle = findIdleSlot(31)) > 0 && isSlotUsable(idle)) {
                            // Java masks the shift to 5 bits, so idle is taken modulo 32 here.
                            usedPowerSlots |= 1 << (idle);
                            power31Timer = 16383;
                            addSprite(3, 23, -1, 60000);
                        }
                        done = true;
                    } else if ((kind = getStationField(hitSlot, 0)) == 9 && patienceSlowsLeft > 0) {
                        if (pendingTargetMode == -1) {
                            pendingTargetMode = 0;
                        } else {
                            pendingTargetMode = -1;
                        }
                        done = true;
                    } else if (8 == kind && heartGiftsLeft > 0) {
                        if (pendingTargetMode == -1) {
                            pendingTargetMode = 1;
                        } else {
                            pendingTargetMode = -1;
                        }
                        done = true;
                    }
                } else if (hitSlot > 0 && hitSlot == 1000) {
                    if (pendingTargetMode == -1) {
                        pendingTargetMode = 1;
                    } else {
                        pendingTargetMode = -1;
                    }
                    done = true;
                }
            }
            if (!done) {
                int station;
                int tileKind;
                int col = cursorCol;
                int row = cursorRow;
                // This is skipped only for a kind-7 tile in tutorial mode, and only when
                // tutorialStep lies outside 27 to 34.
                if ((tileKind = (station = findSlotAt(col, row)) > 0 ? getStationField(station, 0) : 0) != 7 || !(tutorialMode && (tutorialStep < 27 || tutorialStep > 34))) {
                    if (station <= 0 || tileKind == 17) {
                        if (getQueuedVisitorAt(col, row) > 0) {
                            return;
                        }
                    } else {
                        int visitor;
                        if ((visitor = getStationUnit(station)) > 0) {
                            int unitMode = getUnitAttribute(visitor, 1);
                            int wish = getUnitAttribute(visitor, 25);
                            if (unitMode == 1 && !isMoving(visitor)) {
                                // Field 25 is used here as a 1-based index into wishStationKinds, so it
                                // must be at least 1 for a unit in mode 1.
                                byte stationKind = wishStationKinds[wish - 1];
                                if (findIdleSlot(stationKind) <= 0) {
                                    shakeCursor(true);
                                    return;
                                }
                                assignTarget(visitor, stationKind);
                                addHearts(visitor, 0);
                                return;
                            } else if (unitMode == 2) {
                                orderService(visitor, station, tileKind, false);
                                return;
                            } else if (!tutorialMode) {
                                shakeCursor(true);
                                return;
                            } else {
                                return;
                            }
                        } else if (tileKind == 8) {
                            if ((endlessMode ? coinReserve : (isUpperTier() ? flagBytes[162] : flagBytes[16])) > 0 && helper2Unit == 0 && heartGiftsLeft == 0 && heartGiftRefillTimer == 0) {
                                if (queuedCount(workerUnit) >= 5) {
                                    return;
                                }
                                // Queue entries pack the tile slot in the high half and 16 in the
                                // low half. The same form is removed in updateFrame, and its high
                                // half is read back from field 25.
                                addQueued(workerUnit, 16 | (station << 16));
                                return;
                            } else {
                                shakeCursor(true);
                                return;
                            }
                        } else if (tileKind == 32) {
                            shakeCursor(true);
                            return;
                        } else if (station > 0 && queuedCount(workerUnit) == 0) {
                            int targetKind = getStationField(station, 0);
                            if (isCompatibleType(1, targetKind) || targetKind == 9) {
                                if (!tutorialMode) {
                                    shakeCursor(true);
                                    return;
                                }
                                return;
                            } else if (isCompatibleType(2, targetKind) && helper3Unit > 0) {
                                shakeCursor(true);
                                return;
                            } else if (isCompatibleType(4, targetKind) && helper4Unit > 0) {
                                shakeCursor(true);
                                return;
                            } else {
                                sendToObject(workerUnit, station, 0);
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Points pack the column in the high 16 bits and the signed row in the low 16 bits, as the
     * unpacking at the end shows.
     */
    private static void moveCursor(int direction) {
        if (direction != 0) {
            int mapSize = packPair(mapColumns, mapHeight);
            int cursor = packPair(cursorCol, cursorRow);
            int destination;
            search: {
                if (!topIsMenu() && station5Pos > 0) {
                    // stepping right from station5Pos jumps the cursor to counterPos (the counter),
                    // and left from counterPos back
                    boolean atEntrance = cursor == station5Pos && direction >> 16 > 0 && (short) direction == 0;
                    if (atEntrance) {
                        if (findCompatibleSlot(7) > 0) {
                            destination = counterPos;
                            break search;
                        }
                    } else if ((endlessMode ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) != 3
                            && cursor == counterPos && direction >> 16 < 0 && (short) direction == 0) {
                        destination = station5Pos;
                        break search;
                    }
                }
                if (!topIsMenu()) {
                    markQueueTiles(false);
                }
                int best = -1;
                int bestDist = 30000;
                // This swaps the halves: (dx, dy) becomes (dy, dx).
                int swapped = direction << 16 | direction >> 16 & 0xffff;
                // Negating the new high half gives the perpendicular (-dy, dx). For example,
                // direction (0, 1) gives side (-1, 0).
                int side = -(swapped >> 16) << 16 & ~0xffff | swapped & 0xffff;
                // scan lines ahead of the cursor, alternating sides, for the nearest walkable tile
                for (int pass = 1; best < 0 || pass < 6; pass++) {
                    int sign = ((pass & 1) << 1) - 1;
                    int reach = pass >> 1;
                    int start;
                    // With reach 0 the start would be the cursor itself, so it is moved one step
                    // ahead.
                    if ((start = addPairs(cursor, scalePair(direction, reach))) == cursor) {
                        start = addPairs(start, direction);
                    }
                    if (!isPairWithin(start, mapSize)) {
                        break;
                    }
                    int probe = addPairs(start, scalePair(side, sign * reach));
                    int along = reach;
                    while (isPairWithin(probe, mapSize)) {
                        // selectableTiles is row-major: row times map width plus column. Bit 0 marks a
                        // candidate tile.
                        if ((selectableTiles[(short) probe * (mapSize >> 16) + (probe >> 16)] & 1) != 0) {
                            // This is a squared distance. Anything at 30000 or more can never be
                            // picked.
                            int dist = along * along + reach * reach;
                            if (bestDist > dist) {
                                bestDist = dist;
                                best = probe;
                            }
                        }
                        probe = addPairs(probe, direction);
                        along++;
                    }
                }
                destination = best;
            }
            // -1 means no tile was found, and the cursor stays put.
            if (destination >= 0) {
                cursorCol = destination >> 16;
                cursorRow = (short) destination;
            }
        }
        // This runs even for a zero direction, so labels and the cursor's unit info are always
        // refreshed.
        applySoftkeys(peekState());
        cursorUnits[0] = getQueuedVisitorAt(cursorCol, cursorRow);
    }

    private static void updateFrame(boolean allowAct) {
        if (tutorialMode) {
            advanceTutorialStep();
        }
        computeLayout();
        steerPoint(cameraPosFixed, cameraTargetRect[0], cameraTargetRect[1], 4096, 2816);
        // Camera values carry 14 fraction bits, so this shift yields whole units.
        cameraOffset[0] = cameraPosFixed[0] >> 14;
        cameraOffset[1] = cameraPosFixed[1] >> 14;
        // The view is lifted by the bound height plus 8.
        cameraOffset[1] -= mapViewRect[1] + 8;
        computeTextOffset();
        steerPoint(cursorPosFixed, cursorTarget[0], cursorTarget[1], 2048, 90112);
        updateSprites(-1, -1);

        frame: {
            // With a menu on top the simulation is frozen, but the end-phase and endBlend easing
            // below still run.
            if (topIsMenu()) {
                break frame;
            }
            if (endlessMode) {
                rewardGranted = false;
                if (countCounterQueue() == 0) {
                    // The array holds (threshold, id) pairs. Every pair whose threshold has been
                    // reached is applied once, in order, because the index only grows. This
                    // happens only while no slot is occupied.
                    while (nextScoreReward << 1 < scoreRewards.length && billTotal + tipTotal >= scoreRewards[(nextScoreReward) << 1]) {
                        applyReward(scoreRewards[((nextScoreReward) << 1) + 1]);
                        nextScoreReward++;
                    }
                    while (nextServedReward << 1 < servedRewards.length && visitorsServed >= servedRewards[(nextServedReward) << 1]) {
                        applyReward(servedRewards[((nextServedReward) << 1) + 1]);
                        nextServedReward++;
                    }
                }
                // endlessPhase 2 keeps the cursor on the tracked unit. This ends (state 3) when that
                // slot empties or its row goes negative.
                if (endlessPhase == 2) {
                    int col = getUnitAttribute(gravityStep, 2) >> 14;
                    int row = getUnitAttribute(gravityStep, 3) >> 14;
                    if (getUnitAttribute(gravityStep, 0) == 0 || row < 0) {
                        endlessPhase = 3;
                        refreshHud(true);
                    } else {
                        cursorCol = col;
                        cursorRow = row;
                    }
                }
            }
            if (!tutorialMode) {
                if (levelPhase == 1) {
                    boolean anyMoving = false;
                    for (int i = 1; i <= 31; i++) {
                        if (getUnitAttribute(i, 0) != 0 && isMoving(i)) {
                            anyMoving = true;
                            break;
                        }
                    }
                    // Once no occupied slot is moving, stage 1 advances to 2 and this block does
                    // not repeat.
                    if (!anyMoving) {
                        levelPhase = 2;
                        addSprite(3, 35, -1, 1000);
                        enqueueDialog(8, endlessMode ? 159 : 157, -1, -1);
                        addSprite(1, 32, -1, 3000);
                    }
                } else {
                    // Time advances by 25 per frame, the same unit as cooldowns, timers and sprite
                    // durations.
                    levelTimeElapsed += 25;
                    if ((endlessMode ? coinReserve : (isUpperTier() ? flagBytes[162] : flagBytes[16])) > 0 && heartGiftRefillTimer > 0) {
                        heartGiftRefillTimer = max(heartGiftRefillTimer - 25, 0);
                        if (heartGiftRefillTimer == 0) {
                            // When the bonus timer runs out, heartGiftsLeft is refilled from the same
                            // reserve that gates it.
                            heartGiftsLeft = (endlessMode ? coinReserve : (isUpperTier() ? flagBytes[162] : flagBytes[16]));
                        }
                    }
                    if (levelPhase == 2 && getRemainingSeconds() < 20) {
                        levelPhase = 3;
                        addSprite(3, 36, -1, 2000);
                    }
                    if (getRemainingSeconds() > 0) {
                        visitorSpawnTimer -= 25;
                        if (visitorSpawnTimer < 0) {
                            // Adding the period keeps the overshoot: visitorSpawnTimer -10 with
                            // visitorSpawnInterval 3000 becomes 2990. At most one visitor spawns
                            // per frame.
                            visitorSpawnTimer += visitorSpawnInterval;
                            spawnUnitRandom();
                        }
                    } else {
                        if (!timeUpReached) {
                            timeUpReached = true;
                        }
                        // This counts 1 plus each of the four nonzero values. The level ends
                        // when the occupied slot count matches it exactly.
                        int active = 1;
                        if (helper2Unit > 0) {
                            active++;
                        }
                        if (helper3Unit > 0) {
                            active++;
                        }
                        if (helper4Unit > 0) {
                            active++;
                        }
                        if (state151 > 0) {
                            active++;
                        }
                        int count = 0;
                        for (int i = 1; i <= 31; i++) {
                            if (getUnitAttribute(i, 0) != 0) {
                                count++;
                            }
                        }
                        if (count == active) {
                            finishLevel(true);
                        }
                    }
                }
            }
            // A value that has gone negative is no longer refreshed here.
            if (power27Timer >= 0) {
                power27Timer = getSpriteProgress(13, 0);
            }
            if (power28Timer >= 0) {
                power28Timer = getSpriteProgress(14, 0);
            }
            if (power29Timer >= 0) {
                power29Timer = getSpriteProgress(13, 0);
            }
            if (power30Timer >= 0) {
                power30Timer = getSpriteProgress(14, 0);
            }
            if (power31Timer >= 0) {
                power31Timer = getSpriteProgress(23, 0);
            }

            int refillStation;
            // This queues for the helper2Unit slot on its own only while the bonus is idle and a
            // reserve remains.
            if (heartGiftsLeft == 0 && heartGiftRefillTimer == 0 && (endlessMode ? coinReserve : (isUpperTier() ? flagBytes[162] : flagBytes[16])) > 0 && helper2Unit > 0 && queuedCount(helper2Unit) == 0 && (refillStation = findIdleSlot(8)) > 0) {
                addQueued(helper2Unit, 16 | (refillStation << 16));
                setUnitAttribute(helper2Unit, 1, 3);
            }
            for (int slot = 1; slot <= 31; slot++) {
                int state;
                if ((state = getUnitAttribute(slot, 0)) != 0) {
                    int timer;
                    if ((timer = getUnitAttribute(slot, 15)) >= 0) {
                        timer += 25;
                        if (applyKeyframe(slot, timer)) {
                            timer = -1;
                            refreshUnit(slot);
                        }
                        setUnitAttribute(slot, 15, timer);
                    }
                    // The old position is copied into fields 6 and 7 before this frame's move, so
                    // it must stay ahead of the movement step.
                    setUnitAttribute(slot, 6, getUnitAttribute(slot, 2));
                    setUnitAttribute(slot, 7, getUnitAttribute(slot, 3));
                    if ((getUnitAttribute(slot, 21) & 16) != 0) {
                        if (getSpriteProgress(84, slot) < 0) {
                            // -17 clears only bit 16, once the slot's sprite 84 is gone.
                            setUnitAttribute(slot, 21, getUnitAttribute(slot, 21) & -17);
                        }
                    } else if ((getUnitAttribute(slot, 21) & 32) != 0 && !isMoving(slot)) {
                        // Bit 32 turns into bit 64 once the unit has stopped.
                        setUnitAttribute(slot, 21, getUnitAttribute(slot, 21) & -33);
                        setUnitAttribute(slot, 21, getUnitAttribute(slot, 21) | 64);
                    }
                    if (isMoving(slot)) {
                        // unitRecords holds 35 ints per slot. Offsets 2 and 3 are the position, and 4
                        // and 5 are the target.
                        int offset = (slot - 1) * 35;
                        int[] unitArray = unitRecords;
                        int idx = offset + 4;
                        int posIdx = offset + 2;
                        int dx = unitArray[idx] - unitArray[posIdx];
                        int dy = unitArray[idx + 1] - unitArray[posIdx + 1];
                        int absDx = abs(dx);
                        int absDy = abs(dy);
                        int stepFraction;
                        // A zero offset short-circuits before fixedDiv is reached. When the step
                        // fraction reaches 16384 or more, the unit snaps onto its target instead
                        // of overshooting.
                        if (absDx <= 0 && absDy <= 0 || (stepFraction = 1638 + fixedDiv(4096, absDx > absDy ? absDx : absDy)) >= 16384) {
                            unitArray[posIdx] = unitArray[idx];
                            unitArray[posIdx + 1] = unitArray[idx + 1];
                        } else {
                            unitArray[posIdx] += fixedMul(stepFraction, dx);
                            unitArray[posIdx + 1] += fixedMul(stepFraction, dy);
                        }
                        setUnitAttribute(slot, 10, getUnitAttribute(slot, 3) >> 14);
                        setUnitAttribute(slot, 14, 25 + getUnitAttribute(slot, 14));
                        // Bit 8 lets sprite 84 be created only once per unit. Bit 16 tracks that
                        // the sprite is still alive.
                        if ((getUnitAttribute(slot, 21) & 8) == 0 && getUnitAttribute(slot, 10) >= 0) {
                            setUnitAttribute(slot, 21, getUnitAttribute(slot, 21) | 24);
                            int newSprite = addSprite(3, 84, -1, 9000);
                            // Sprites take 10 ints each in spriteTable, and entry 7 ties the
                            // sprite to its slot.
                            spriteTable[newSprite * 10 + 7] = slot;
                        }
                    } else if (state == 1) {
                        if (peekState() == 5) {
                            runUnitTurn(slot, state);
                        }
                    } else if (state < 5) {
                        if (peekState() == 5 || peekState() == 6) {
                            runUnitTurn(slot, state);
                        }
                    } else {
                        int unitMode;
                        if ((unitMode = getUnitAttribute(slot, 1)) == 4) {
                            setUnitAttribute(slot, 0, 0);
                            // This leaves the whole frame block. Later slots and the team check
                            // are skipped this frame, while the end-phase code still runs.
                            break frame;
                        }
                        int assignedStation;
                        if (unitMode == 2 && (assignedStation = slot > 0 ? getUnitAttribute(slot, 9) : 0) > 0) {
                            orderService(slot, assignedStation, getStationField(assignedStation, 0), true);
                        }
                        if (allowAct) {
                            int unitSlot = slot;
                            boolean losingPatience = (peekState() == 5 && !isMoving(unitSlot) && !isAnyNear(unitSlot) && !tutorialMode);
                            if (losingPatience) {
                                int heartCount = getHeartCount(slot);
                                int hearts = getUnitAttribute(slot, 13);
                                int heartPeriod = getUnitAttribute(slot, 12);
                                int heartElapsed = getUnitAttribute(slot, 11);
                                // In field 13 (hearts), a positive value means patience is draining, 0
                                // sends the visitor away, and a negative value means done.
                                if (hearts > 0) {
                                    int heartValue = heartCount - 1 << 14;
                                    heartElapsed = min(heartPeriod, heartElapsed + 25);
                                    if (heartElapsed < heartPeriod) {
                                        // The shift binds looser than the subtraction. For
                                        // example, heartPeriod 4096 and heartElapsed 1024 give 3 of 4
                                        // parts, adding 12288.
                                        heartValue += 16384 * (heartPeriod - heartElapsed >> 10) / (heartPeriod >> 10);
                                    }
                                    hearts = heartValue;
                                } else if (hearts == 0) {
                                    int lostVisitor = slot;
                                    int station;
                                    if ((station = getUnitAttribute(slot, 9)) > 0) {
                                        // drop the matching entries from the active team's queue
                                        int activeSlot = workerUnit;
                                        int key = 16 | (station << 16);
                                        // The queue starts at offset 25 of the active team's
                                        // record. Nine entries are scanned.
                                        int queueStart = (activeSlot - 1) * 35 + 25;
                                        int writeIdx = queueStart;
                                        int readIdx = queueStart;
                                        for (int step = 1; step < 10; step++) {
                                            // Matching entries are dropped, the rest are shifted
                                            // down in order, and the freed tail is zeroed.
                                            if (unitRecords[readIdx] == key) {
                                                readIdx++;
                                            } else {
                                                if (writeIdx != readIdx) {
                                                    unitRecords[writeIdx] = unitRecords[readIdx];
                                                }
                                                writeIdx++;
                                                readIdx++;
                                            }
                                        }
                                        for (; writeIdx < readIdx; writeIdx++) {
                                            unitRecords[writeIdx] = 0;
                                        }
                                    }
                                    clearQueue(lostVisitor);
                                    addQueued(lostVisitor, 11);
                                    setUnitAttribute(lostVisitor, 21, getUnitAttribute(lostVisitor, 21) | 4);
                                    setUnitAttribute(lostVisitor, 8, 100);
                                    visitorsLost++;
                                    if (endlessMode && endlessPhase == 1) {
                                        gravityStep = lostVisitor;
                                        endlessPhase = 2;
                                        inputBlocked = true;
                                        backgroundStale = true;
                                    }
                                    // This moves to the done state so the visitor is sent away only once.
                                    hearts = -1;
                                }
                                setUnitAttribute(slot, 13, hearts);
                                // A change in segment count restarts the distance and attaches
                                // sprite 24 to the slot.
                                if (getHeartCount(slot) != heartCount) {
                                    heartElapsed = 0;
                                    setSpriteExtra(addSprite(3, 24, -1, 1000), slot, 0, 0);
                                }
                                setUnitAttribute(slot, 11, heartElapsed);
                            }
                        }
                        assignNextTask(slot);
                    }
                }
            }
            int slotRef;
            // The high half of the first queue entry holds the tile slot, as written by addQueued.
            if (workerUnit > 0 && (slotRef = getUnitAttribute(workerUnit, 25) >> 16) > 0 && getStationField(slotRef, 0) == 7 && countCounterQueue() == 0) {
                setUnitAttribute(workerUnit, 1, 3);
                popQueued(workerUnit);
            }
        }
        // endBlendStarted 0 changes to 1 only once, when time runs out. After that the target colour
        // follows hasVisitorOnBoard.
        if (endBlendStarted == 0 && getRemainingSeconds() <= 0) {
            endBlendStarted = 1;
            endBlendTarget = worldDrawParams[16];
            levelPhase = 4;
            removeSpritesOfType(36);
        } else if (endBlendStarted == 1) {
            if (hasVisitorOnBoard()) {
                endBlendTarget = worldDrawParams[17];
            } else {
                endBlendTarget = worldDrawParams[16];
            }
        }
        if (endBlendTarget != endBlend) {
            // endBlend is moved toward endBlendTarget with moveToward and the step 256 rather than
            // being set in one jump.
            endBlend = moveToward(endBlend, endBlendTarget, 0, 256);
        }
    }

  private static void drawHud() {
    // Only a negative value triggers measurement. It uses 9999 so the padding stays fixed as the
    // score changes.
    if (menuSpriteTimer < 0) {
      menuSpriteTimer = measureText(5, formatNumberLabel(9999));
    }
    int iconY = getHudLineHeight() / 2;
    int numberY = max(0, iconY - getFontHeight(3) / 2);
    int labelY = max(0, iconY - getFontHeight(3) / 2);
    int state;
    // Outside endless mode the HUD is drawn only in states 5 to 9 and 15 to 17. In endless
    // mode the first branch always runs.
    if ((state = peekState()) != 5 && state != 8 && state != 9 && state != 6 && state != 15 && state != 16 && state != 17
        && state != 7 || isEndlessMode()) {
      if (isEndlessMode()) {
        drawHudBand(176);
        String label = replacePlaceholder(texts[174], "", 1);
        String value = formatNumberLabel(getOptionInt(isUpperTier() ? 156 : 6));
        int labelWidth = measureText(3, label);
        int startX = 88 - (labelWidth + measureText(5, value)) / 2;
        drawText(3, label, startX, labelY, 20);
        drawText(5, value, startX + labelWidth, numberY, 20);
        String goal = replacePlaceholder(texts[342], isUpperTier() ? texts[341] : texts[340], 1);
        // Goal text wider than 122 px is wrapped and ends the HUD, so nothing below it is drawn.
        if (measureText(4, goal) > 122) {
          drawScrollingText(goal, 4, getHudLineHeight() + 21 - 7 - 10, 122);
          return;
        }
        drawText(4, goal, 88, getHudLineHeight() + 21 - 7 - 10, 17);
      }
    } else {
      drawHudBand(176);
      int total = billTotal + tipTotal;
      int penalty = 0;
      int offset = 0;
      // active type-81 effects take away points that fade out over their duration
      for (int n = 0; n < 400; n++) {
        if (spriteTable[offset] != 0 && spriteTable[offset + 3] == 81) {
          int start;
          int end = (start = spriteTable[offset + 5]) + spriteTable[offset + 6];
          // A zero or negative duration never passes this window test, so the division by end -
          // start below is never reached with a zero divisor.
          if (spriteClock >= start && spriteClock < end) {
            // Each term is the amount in effects[offset + 7] scaled by the unexpired fraction, in
            // 14-bit fixed point where 16384 is 1.0. For example, 250 ms into a 1000 ms effect of
            // 100 gives (16384 - 4096) * 100 >> 14 = 75.
            penalty += (16384 - 16384 * (spriteClock - start) / (end - start)) * spriteTable[offset + 7] >> 14;
          }
        }
        offset += 10;
      }
      int shownScore = total - penalty;
      if (!endlessMode) {
        int remaining;
        int clockIcon;
        // With no whole seconds left, the final clock frame 1437 is shown.
        if ((remaining = getRemainingSeconds()) == 0) {
          clockIcon = 1437;
        } else {
          // Picks one of eight frames, 1429 to 1436, by elapsed fraction: 30000 of 60000 gives
          // 1433. A non-zero remaining time means levelTimeElapsed is below levelTimeLimit, so the offset
          // stays within 0 to 7.
          clockIcon = 1429 + 8 * levelTimeElapsed / levelTimeLimit;
          if (workerUnit == 3 && getStationField(36, 0) < 4096 && clockIcon == 1436) {
            clockIcon = 1428;
          }
        }
        int clockWidth = getImageWidth(1429);
        int overtime = 0;
        if (levelTimeElapsed - levelTimeLimit < 2000 && levelTimeElapsed > levelTimeLimit) {
          // Ramps 0 to 16384 over the first 2000 ms past the limit. Image 892 then slides from y
          // -28 to 0: 500 ms over gives 4096 and y = -21.
          overtime = 16384 * (levelTimeElapsed - levelTimeLimit) / 2000;
        } else if (levelTimeElapsed - levelTimeLimit >= 2000) {
          overtime = 16384;
        }
        int warningY = -28 + (overtime * 28 >> 14);
        drawFrame(clockIcon, 0, 0, 20, 0);
        drawFrame(892, 0, warningY, 20, 0);
        int medalIcon = 1438;
        // The bonus tier outranks the target tier, and an earned medal overrides both.
        if (shownScore >= levelTopScore) {
          medalIcon = 1440;
        } else if (shownScore >= levelPassScore) {
          medalIcon = 1439;
        }
        if (allFullHearts) {
          medalIcon = 844;
        }
        int halfMedal = getImageWidth(medalIcon) / 2;
        iconY += 2;
        int padding = clamp((107 - clockWidth - menuSpriteTimer) / 2, 0, 2);
        g2.setColor(14284031);
        iconY -= 3;
        drawSprites(90, -1);
        drawFrame(medalIcon, 107, iconY, 3, 0);
        iconY += 2;
        // The goal switches to the bonus score using the unpenalized total, so a fading penalty
        // never switches it back.
        drawText(5, formatNumberLabel(billTotal + tipTotal >= levelPassScore ? levelTopScore : levelPassScore), halfMedal + 107 + padding, numberY, 20);
        drawFrame(848, 39, iconY + 1, 3, 0);
        drawText(5, formatNumberLabel(shownScore), halfMedal + 39 + padding, numberY, 20);
        int rowIconY = iconY + getFontHeight(5);
        int rowTextY = numberY + getFontHeight(5);
        int counterIcon = 0;
        // Counter icons 845 to 847 step up once for collecting everything and once for the medal.
        if (visitorsLost == visitorsServed) {
          counterIcon++;
        }
        if (allFullHearts) {
          counterIcon++;
        }
        drawFrame(counterIcon + 845, 70, rowIconY, 3, 0);
        drawText(5, replacePlaceholder(replacePlaceholder(texts[347], new StringBuffer().append("").append(visitorsLost).toString(), 1),
            new StringBuffer().append("").append(visitorsServed).toString(), 2), halfMedal + 70 + padding, rowTextY, 20);
        return;
      }
      // In endless mode only the score would show, centred; isEndlessMode() takes the branch above
      // first.
      g2.setColor(14284031);
      drawFrame(848, 86, iconY + 2, 10, 0);
      drawText(5, formatNumberLabel(shownScore), 90, numberY, 20);
    }
  }

  private static int getRemainingSeconds() {
    if (endlessMode) {
      if (endlessPhase == 1) {
        return 1;
      }
      return 0;
    }
    // Truncated to whole seconds and never negative: 1500 ms left gives 1.
    return max(0, (levelTimeLimit - levelTimeElapsed) / 1000);
  }

  private static int getTotalScore() {
    return billTotal + tipTotal;
  }

  private static void onOptionSelected(int option) {
    if (option == 2) {
      // flagBytes[2] holds the volume (the slider's value). With it at 0 the setting is applied and
      // nothing else changes.
      if (flagBytes[2] == 0) {
        applySoundSetting();
        return;
      }
      if (!gameInProgress && (inGame || !gameInProgress)) {
        playSound(6, 0);
        return;
      }
      applySoundSetting();
      // The last requested music (lastSoundRequest) wins. Only when none is set is the music chosen
      // from the current state.
      if ((activeSound = lastSoundRequest) == -1) {
        if (peekState() == 4 || peekState() == 5 || peekState() == 8 || peekState() == 9) {
          activeSound = 9;
          if (!endlessMode
              && ((endlessMode ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) - 1) % 2 > 0) {
            activeSound = 10;
          }
          requestedLoops = 0;
          return;
        }
        if (isEndlessMode()) {
          activeSound = 18;
          requestedLoops = 0;
        }
      }
    }
  }

  private static void pauseGame() {
    clearKeyQueue();
    // The time is captured before the timers stop, for resumeGame to restore.
    pausedClock = spriteClock;
    updateTimers(false, true);
    stopCurrentSound();
  }

  private static void resumeGame() {
    drawn = true;
    dialogHead = 0;
    dialogTail = 0;
    // Bit 0 of parkedDialogHistory is consumed once per resume, and the next bit moves down for the
    // following resume.
    int flushQueue = parkedDialogHistory & 1;
    parkedDialogHistory >>= 1;
    if (flushQueue != 0) {
      // Queued input is replayed oldest first, each call getting its queue index and the count
      // still left.
      while (parkedDialogCount > 0) {
        replayInput(dialogRingSize++, --parkedDialogCount);
        dialogTail++;
      }
      dialogRelayoutPending = true;
    }
    clearKeyQueue();
    restoreState(peekState());
    // Restored after restoreState so the clock resumes from the moment of pausing and paused time
    // isn't counted.
    spriteClock = pausedClock;
    // The pending music (activeSound) plays only once its loop count is 0. It is also recorded in
    // lastSoundRequest, which onOptionSelected reads back.
    if (activeSound >= 0 && requestedLoops == 0) {
      int music = activeSound;
      lastSoundRequest = activeSound;
      activeSound = -1;
      playSound(music, 0);
    }
    if (peekState() == 0 || peekState() == 3 || peekState() == 2 || peekState() == 1) {
      resumeMusic();
    }
    isMenuScrolling = true;
  }

  private static void resetLevelState() {
    // shortTable[2858] keeps its value only when audio is available and a endless run is being
    // reset.
    if (!gameInProgress || !endlessMode) {
      shortTable[2858] = (short) (isTutorialDone() ? 0 : 2);
    }
    endlessMode = false;
    menuSpritesStale = false;
    endlessUnlocks = 0;
    resumeSavedGame = false;
    bonusActive = false;
    resetLevel();
  }

  private static void buildExtraWidgets(int screen) {
    if (screen == 16) {
      selectedAchievement = 0;
      updateAchievements(0, true);
      setTextScrollMode(0, true);
      carouselId = createNode(1, screenRootNode, 0, 43, 176, 46, false);
      for (int n = 0; n < 21; n++) {
        // Carousel cells are 45 px wide at a 55 px pitch starting at x 65, with ids 1000 + n for
        // the 21 entries that texts[78 + n] names.
        setFlagBit(createNamedNode(n + 1000, carouselId, "", 65 + n * 55, 0, 45, 46), 128, false);
      }
      addMask(carouselId, 896);
      setNodeProperty(carouselId, 16, 64);
      setNodeProperty(carouselId, 12, 1536);
      fitToChildren(carouselId);
      setFlagBit(carouselId, 128, false);
      setFlagBit(0, 128, false);
      return;
    }
    if (screen == 11) {
      preparePages();
      currentHelpPage = -1;
      previousHelpPage = -1;
      helpPageIndex = 0;
      setFlagBit(gravityStep = createNode(73728, screenRootNode, 0, 0, 176, 220, true), 128, false);
      int pageX = 0;
      // Six full-screen pages are laid side by side 176 px apart, so helpPageNodes needs room for 6.
      for (int page = 0; page < 6; page++) {
        int itemId = createNamedNode(page + 73729, gravityStep, "", pageX, 0, 176, 220);
        if (page == 0) {
          currentHelpPage = itemId;
        }
        pageX += 176;
        setFlagBit(itemId, 128, true);
        helpPageNodes[page] = itemId;
      }
      previousHelpPage = currentHelpPage;
      addMask(gravityStep, 896);
      setNodeProperty(gravityStep, 16, 128);
      setNodeProperty(gravityStep, 12, 1536);
      fitToChildren(gravityStep);
      setFlagBit(gravityStep, 128, false);
      setFlagBit(0, 128, false);
      enqueueDialog(12, 58 + helpPageIndex, -1, -1);
    }
  }

  private static String getScreenHint(int screen) {
    if (screen == 30) {
      return texts[141];
    }
    return null;
  }

  private static void paintScreen(int screen) {
    if (dataLoaded) {
      drawSceneBackground();
    } else {
      drawTiledBackground();
    }
    if (screen == 16) {
      getFontHeight(3);
      g2.setColor(achievedFlags[selectedAchievement] ? 16739830 : 8421504);
      drawText(3, texts[78 + selectedAchievement], 88, 110, 17);
    }
    paintScene();
    // With a popup open, the title and scroll bar are not drawn.
    if (blink) {
      drawPopup(frameTime);
      return;
    }
    if (screen != 0 && screen != 11) {
      String title = texts[menuTitleText];
      measureText(6, title);
      getFontHeight(6);
      drawText(6, title, 88, 6, 17);
    }
    if (getMenuKind(screen) == 1 || getMenuKind(screen) == 4) {
      drawBox(boxX - 6, boxY - 6, textBoxWidth + 12, boxHeight + 12, 2);
      // textScrollPos carries 10 fractional bits, which is why line offsets are shifted up by 10 to
      // compare.
      paintPage(textFont, textOriginX, textOriginY, textScrollPos >> 10);
      // The down arrow shows while the position is above the last line's offset. With no lines it
      // is hidden.
      drawScrollArrows(textScrollPos > 0, scrollLineCount > 0 && textScrollPos < lineTops[scrollLineCount - 1] << 10);
    }
  }

  private static void buildScreen(int screen) {
    // Ids are reset to -1 first so nothing below sees a widget from the previous screen.
    screenRootNode = -1;
    rightSoftKeyId = -1;
    leftSoftKeyId = -1;
    listPanelNode = -1;
    mainMenuPanelNode = -1;
    menuRowsHeight = -1;
    listRowsWidth = 0;
    menuFlags = 0;
    clearKeyQueue();
    screenRootNode = createNode(1, 0, 0, 0, 176, 220, true);
    int hideLeftKey = 0;
    if (getMenuKind(screen) != 0 && getMenuKind(screen) != 5) {
      if (getMenuKind(screen) != 1 && getMenuKind(screen) != 4) {
        hideLeftKey = screen != 16 && screen != 11 ? 0 : 1;
      } else {
        int left = max(8, 11);
        int right = 176 - max(8, 11);
        layoutText(3, pageText, left, 28, right - left, 164, 0, 0, 8, true);
        setTextScrollMode(-1, true);
        int answerType;
        // The left soft key is kept only when the active slot holds -1. With no selection the
        // value is 0, so the key is hidden.
        switch (menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0) {
          case -1:
            answerType = 1;
            break;
          default:
            answerType = 0;
            break;
        }
        hideLeftKey = answerType == 0 ? 1 : 0;
      }
    } else {
      int itemCount = countChildren(screen);
      if (screen == 0) {
        int maxWidth = 0;
        int totalHeight = 0;
        // The row is one and a half font heights plus 2 px, so a 14 px font gives 23.
        int rowHeight = (3 * getFontHeight(6) >> 1) + 2;
        for (int n = 0; n < itemCount; n++) {
          int itemId = getChildAt(screen, n);
          short labelId = shortTable[2732 + ((itemId << 2) + 3)];
          int width;
          if ((width = measureText(6, texts[labelId])) > maxWidth) {
            maxWidth = width;
          }
          totalHeight += rowHeight;
        }
        int menuY = 68;
        if (totalHeight < 124) {
          // A short menu is centred vertically in the 124 px band that starts at y 68.
          menuY = 68 + (124 - totalHeight >> 1);
        }
        int menuWidth;
        int menuX;
        // The placement rules are applied in order and later ones override. The default is
        // right-aligned with a 5 px margin. Widths of 151 or more are centred. Widths under a
        // third of the screen are centred in x 58..175. Widths under a quarter are centred on the
        // screen. For example, width 40 ends at x 68.
        if ((menuWidth = maxWidth + 15) < 176) {
          menuX = 171 - menuWidth;
          if (menuWidth >= 151) {
            menuX = 176 - menuWidth >> 1;
          }
          if (176 > menuWidth * 3) {
            menuX = 58 + (117 - menuWidth >> 1);
          }
          if (176 > menuWidth << 2) {
            menuX = 176 - menuWidth >> 1;
          }
        } else {
          menuWidth = 176;
          menuX = 0;
        }
        int panelId;
        // Height is capped so the menu never extends past y 192.
        mainMenuPanelNode = panelId = createNode(7427352, screenRootNode, menuX, menuY, menuWidth, min(totalHeight, 192 - menuY), true);
        int rowY = 0;
        int added = 0;
        // item 16 is held back and placed right after item 1
        int deferredId = -1;
        for (int n = 0; n < itemCount; n++) {
          int itemId = getChildAt(screen, n);
          short labelId = shortTable[2732 + ((itemId << 2) + 3)];
          String label = texts[labelId];
          if (itemId == 16) {
            deferredId = itemId;
          } else {
            int width = min(menuWidth, measureText(6, label));
            int entryId;
            setNodeParam(entryId = createNamedNode(5, panelId, label, menuWidth - width >> 1, rowY, width, rowHeight), 1, itemId);
            setNodeParam(entryId, 2, -1);
            addTrigger(entryId, 196627, 1);
            setFlagBit(entryId, 128, true);
            if (added == 0) {
              selectNode(entryId);
            }
            added++;
            rowY += rowHeight;
            menuRowsHeight += rowHeight;
            if (itemId == 1 && deferredId > -1) {
              short deferredLabelId = shortTable[2732 + ((deferredId << 2) + 3)];
              String deferredLabel = texts[deferredLabelId];
              int deferredWidth = measureText(6, deferredLabel);
              setNodeParam(entryId = createNamedNode(5, panelId, deferredLabel, menuWidth - deferredWidth >> 1, rowY, deferredWidth, rowHeight), 1, deferredId);
              setNodeParam(entryId, 2, -1);
              addTrigger(entryId, 196627, 1);
              setFlagBit(entryId, 128, true);
              added++;
              rowY += rowHeight;
              menuRowsHeight += rowHeight;
            }
            // This marks the last row created in this pass, which is the deferred row when one was
            // just inserted.
            setNodeParam(entryId, 3, 0);
          }
        }
        if (rowY > getHeightOf(panelId)) {
          int arrowX = 171 - (menuWidth >> 1);
          updateBounds(panelId, 0);
          int styleBits = 28672;
          addMask(panelId, styleBits);
          // The first arrow (anchor 33) sits just above the panel. The second (anchor 17) sits 3
          // px below its bottom.
          int arrowY = sumY(panelId, 0) - 3;
          int anchor = 33;
          for (int n = 0; n < 2; n++) {
            int arrowId;
            removeFlag(arrowId = createNamedNode(n + 14, 0, "", (anchor & 1) != 0 ? arrowX - 5 : (anchor & 8) != 0 ? arrowX - 11 : arrowX,
                (anchor & 2) != 0 ? arrowY - 6 : (anchor & 0x20) != 0 ? arrowY - 13 : arrowY, 11, 13), 128);
            setPriority(arrowId, 2);
            anchor = 17;
            arrowY += getHeightOf(panelId) + 3;
          }
        }
      } else {
        int panelId;
        listPanelNode = panelId = createNode(7427351, screenRootNode, 0, 28, 176, 164, true);
        int rowY = 0;
        for (int n = 0; n < itemCount; n++) {
          int itemId = getChildAt(screen, n);
          short labelId = shortTable[2732 + ((itemId << 2) + 3)];
          String label = texts[labelId];
          int labelWidth = measureText(6, label);
          listRowsWidth = max(listRowsWidth, labelWidth + 10);
          int width = min(176, labelWidth);
          int rowHeight = 3 * getFontHeight(6) >> 1;
          int entryId;
          if (shortTable[2732 + (itemId << 2)] == 5) {
            // row with a slider bound to flagBytes[2] (the volume)
            int rowWidth = width + 50 + 5;
            setFlagBit(entryId = createNamedNode(9, panelId, label, 176 - rowWidth >> 1, rowY, rowWidth, rowHeight), 128, false);
            byte volume = flagBytes[2];
            int sliderY = rowHeight - getFontHeight(3) >> 1;
            int sliderHeight = getFontHeight(3);
            int sliderX = width + 5;
            int sliderId = createNode(10, entryId, sliderX, sliderY, 50, sliderHeight, true);
            nodes[findNodeIndex(sliderId)].kind = 1;
            // Attributes 0 to 5: step 2, minimum 0, maximum 64, the saved
            // value, start 0 and 8 steps.
            setIntAttr(sliderId, 0, 2);
            setIntAttr(sliderId, 1, 0);
            setIntAttr(sliderId, 2, 64);
            setIntAttr(sliderId, 3, volume);
            setIntAttr(sliderId, 4, 0);
            setIntAttr(sliderId, 5, 8);
            setNodeProperty(sliderId, 21, 2);
            setNodeProperty(sliderId, 24, 800);
            int frameFlags = 896;
            addMask(sliderId, frameFlags);
            setScrollLimits(sliderId, 0, 0, 50, 0);
            int valueFlags = 4194304;
            addMask(sliderId, valueFlags);
            setSliderValue(sliderId, flagBytes[2]);
            int focusId = sliderId;
            setPriority(sliderId, 2);
            setFlagBit(focusId, 128, true);
            setNodeParam(entryId, 1, itemId);
            setNodeParam(entryId, 2, -1);
            // A slider row takes focus wherever it sits. Later rows can't take it back, because
            // only row 0 calls focus, and row 0 skips that when it is a slider.
            selectNode(focusId);
            addTrigger(focusId, 196627, 1);
          } else {
            if (shortTable[2732 + (itemId << 2)] == 4) {
              // A toggle row is widened by the wider of its two option labels, so either choice
              // fits without resizing.
              width += itemId == 17 ? 5 + max(measureText(6, texts[44]), measureText(6, texts[45]))
                  : 5 + max(measureText(6, texts[10]), measureText(6, texts[11]));
            }
            setNodeParam(entryId = createNamedNode(6, panelId, label, 176 - width >> 1, rowY, width, rowHeight), 1, itemId);
            setNodeParam(entryId, 2, -1);
            addTrigger(entryId, 196627, 1);
            setFlagBit(entryId, 128, true);
          }
          if (n == 0 && shortTable[2732 + (itemId << 2)] != 5) {
            selectNode(entryId);
          }
          rowY += rowHeight;
          menuRowsHeight += rowHeight;
        }
        if (rowY > getHeightOf(panelId)) {
          updateBounds(panelId, 0);
          int styleBits = 28672;
          addMask(panelId, styleBits);
          int arrowY = sumY(panelId, 0);
          int anchor = 33;
          for (int n = 0; n < 2; n++) {
            int arrowId;
            removeFlag(arrowId = createNamedNode(n + 11, 0, "", (anchor & 1) != 0 ? 83 : (anchor & 8) != 0 ? 77 : 88,
                (anchor & 2) != 0 ? arrowY - 6 : (anchor & 0x20) != 0 ? arrowY - 13 : arrowY, 11, 13), 128);
            setPriority(arrowId, 2);
            anchor = 17;
            arrowY += getHeightOf(panelId);
          }
        }
      }
      updateBounds(screenRootNode, 0);
      listRowsWidth = min(176, listRowsWidth);
    }
    if (getRightCommandId() != -1) {
      createRightSoftKey(texts[getRightCommandId()], findSoftKeyIcon(getRightCommandId()));
    } else {
      rightSoftKeyId = -1;
    }
    if (getLeftCommandId() != -1) {
      if (hideLeftKey == 0) {
        createLeftSoftKey(texts[getLeftCommandId()], findSoftKeyIcon(getLeftCommandId()));
      } else {
        leftSoftKeyId = -1;
      }
    } else {
      leftSoftKeyId = -1;
    }
    buildExtraWidgets(screen);
  }

  // icon table holds pairs of (string id, icon id)
  private static int findSoftKeyIcon(int textId) {
    // Loaded on first use and kept afterwards.
    if (softKeyIcons == null) {
      softKeyIcons = readShortArray(0, 48710, 80, (short[]) null);
    }
    for (int n = 0; n < softKeyIcons.length; n += 2) {
      if (softKeyIcons[n] == textId) {
        return softKeyIcons[n + 1];
      }
    }
    // -1 tells the soft key builders to size the key from its text.
    return -1;
  }

  private static int createLeftSoftKey(String label, int iconId) {
    int width;
    int height;
    if (iconId != -1) {
      width = getImageWidth(iconId);
      height = getImageHeight(iconId);
    } else {
      width = measureText(3, label);
      height = getFontHeight(3);
    }
    int keyId;
    // Anchored 2 px from the left edge, with its bottom at y 218.
    setNodeParam(keyId = createNamedNode(7, 0, label, 2, 218 - height, width, height), 1, iconId);
    setFlagBit(keyId, 128, false);
    // In states 10 and 11 with audio available, the left key answers to a different key set.
    if (gameInProgress && (inGame || !gameInProgress) && (peekState() == 10 || peekState() == 11)) {
      addTrigger(keyId, 44, 1);
    } else {
      addTrigger(keyId, 196627, 1);
    }
    setPriority(keyId, 7427351);
    leftSoftKeyId = keyId;
    return keyId;
  }

  private static int createRightSoftKey(String label, int iconId) {
    int width;
    int height;
    if (iconId != -1) {
      width = getImageWidth(iconId);
      height = getImageHeight(iconId);
    } else {
      width = measureText(3, label);
      height = getFontHeight(3);
    }
    int keyId;
    // Right-aligned 2 px from the edge, with its bottom at y 218.
    setNodeParam(keyId = createNamedNode(8, 0, label, 174 - width, 218 - height, width, height), 1, iconId);
    setFlagBit(keyId, 128, false);
    addTrigger(keyId, 131094, 1);
    setPriority(keyId, 7427351);
    rightSoftKeyId = keyId;
    return keyId;
  }

    private static void drawMenuItem(int itemId, int x, int y, int width, int height, boolean reveal, int revealTime) {
        int kind = getState(itemId);
        int option = getNodeParam(itemId, 1);
        // Options form four-short rows from 2732. Field 0 equal to 4 marks an on/off option, and
        // field 1 gives the flagBytes index of its value.
        int isToggle = shortTable[2732 + (option << 2)] == 4 ? 1 : 0;
        String label;
        if ((label = getNodeName(itemId)) != null && label.length() > 0) {
            measureText(6, label);
            if (isToggle != 0) {
                if (option == 17) {
                    measureText(6, texts[44]);
                    measureText(6, texts[45]);
                } else {
                    measureText(6, texts[10]);
                    measureText(6, texts[11]);
                }
            }
            int showArrows = kind != 2 && kind != 1 ? 0 : 1;
            if (reveal) {
                if (revealTime < 500) {
                    // characters appear one after another over 500 ms
                    int textY = y + (height - getFontHeight(6) >> 1);
                    int charX = x;
                    int length = label.length();
                    // label is non-empty here, so the divisor is never zero, and labels over 500
                    // characters give step 0 and appear at once. A 5-character label shows one
                    // more character every 100 ms.
                    int step = 500 / length;
                    for (int index = 0; index < length; index++) {
                        // The test can only turn false as index grows, so the drawn characters
                        // always form a prefix and charX advances only across them.
                        if (revealTime >= index * step) {
                            String character = label.substring(index, index + 1);
                            int charWidth = measureText(6, character);
                            drawText(6, character, charX, textY, 20);
                            charX += charWidth;
                        }
                    }
                } else {
                    if (showArrows != 0) {
                        // The table index is gameClock / 2 masked to 512 entries, so the bounce
                        // repeats every 1024 units of gameClock. The two arrows move apart and
                        // together as mirror images.
                        int bounce = abs(sinTable[gameClock << 4 >> 5 & 0x1ff] * 3 >> 14);
                        bounce--;
                        drawFrame(28, x - bounce, y + (getFontHeight(6) >> 1) + 3, 10, 0);
                        drawFrame(28, x + width + bounce, y + (getFontHeight(6) >> 1) + 3, 6, 4);
                    }
                    drawText(6, label, x, y + (height - getFontHeight(6) >> 1), 20);
                }
            } else {
                if (showArrows != 0) {
                    int bounce = abs(sinTable[gameClock << 4 >> 5 & 0x1ff] * 3 >> 14);
                    bounce--;
                    drawFrame(28, x - bounce, y + (getFontHeight(6) >> 1) + 3, 10, 0);
                    drawFrame(28, x + width + bounce, y + (getFontHeight(6) >> 1) + 3, 6, 4);
                }
                drawText(6, label, x, y + (height - getFontHeight(6) >> 1), 20);
            }
            // Also drawn while the label is still being revealed. A stored value of 1 shows
            // texts[10], anything else texts[11], placed 5 pixels after the label.
            if (isToggle != 0) {
                int valueX = x + (measureText(6, label) + 5);
                drawText(6, flagBytes[shortTable[2732 + ((option << 2) + 1)]] == 1 ? texts[10] : texts[11], valueX, y + (height - getFontHeight(6) >> 1), 20);
            }
        }
    }

    private static void drawBackdrop(int x, int y, int width, int height) {
        drawFrame(732, x + (width >> 1), y + (height >> 2), 3, 0);
        menuSpriteTimer -= frameTime;
        // One spawn per 25 units of elapsed time, catching up after a long frame. A timer at 10
        // with frameTime 60 drops to -50, spawns twice and ends at 0.
        while (menuSpriteTimer < 0) {
            menuSpriteTimer += 25;
            updateSprites(1, 1);
        }
        drawSprites(1, 1);
        int scroll;
        // The scroll moves 176/16384 of a pixel per gameClock unit. The product leaves int range
        // once gameClock passes 12,201,611, and after that the remainder can be negative.
        int cloudOffset = (scroll = 176 * gameClock >> 14) % 256;
        // Starting one tile left of x covers the gap that opens on the left as cloudOffset grows
        // towards 256.
        for (int offset = -256; offset < width; offset += 256) {
            drawFrame(730, x + cloudOffset + offset, y + (height >> 1) + 25, 36, 0);
        }
        for (int offset = 0; offset < width; offset += 256) {
            drawFrame(729, x + offset, y + (height >> 1) + 12, 36, 0);
        }
        g2.setColor(10055834);
        g2.fillRect(0, y + (height >> 1) + 12, width, height >> 1);
        g2.setColor(7156591);
        for (int offset = 0; offset < width; offset += 256) {
            drawFrame(728, x + offset, y + height, 36, 0);
        }
        for (int offset = 0; offset < width; offset += 256) {
            drawFrame(731, x + offset, y + height, 36, 0);
        }
        g2.setColor(16777215);
        // two nested one-pixel white frames
        int frameX = x + 1;
        int frameWidth = width - 2;
        int frameY = y + 1;
        int frameHeight = height - 2;
        // Sides run full height, while top and bottom skip the corner pixels already drawn. Each
        // ring sits 2 pixels inside the last, leaving a one-pixel gap, so at width 240 the rings
        // are 238 and 234 wide.
        for (int ring = 0; ring < 2; ring++) {
            g2.fillRect(frameX, frameY, 1, frameHeight);
            g2.fillRect(frameX + frameWidth - 1, frameY, 1, frameHeight);
            g2.fillRect(frameX + 1, frameY, frameWidth - 2, 1);
            g2.fillRect(frameX + 1, frameY + frameHeight - 1, frameWidth - 2, 1);
            frameX += 2;
            frameWidth -= 4;
            frameY += 2;
            frameHeight -= 4;
        }
        // Kept at least 153 pixels below y even when the backdrop is shorter.
        drawFrame(30, x - 12, max(y + height + 5, y + 153), 36, 0);
        int bannerY = y + 3;
        drawCounter(pausedClock, 0);
        drawFrame(29, 88, bannerY, 17, 0);
    }

    private static void initGame() {
        rawZonePositions = new int[50];
        scriptSteps = new int[30];
        // The mode that the menu item chose (endless, continue) outlives the reset of the last game's state.
        boolean endless = endlessMode, resume = resumeSavedGame;
        resetLevelState();
        endlessMode = endless;
        resumeSavedGame = resume;
        // Each index is field 2 of a four-short row in the option table at 2732 that drawMenuItem
        // reads, here for options 36, 27, 30, 7, 28 and 34.
        shortTable[2878] = 2;
        shortTable[2842] = 2;
        shortTable[2854] = 2;
        shortTable[2762] = 2;
        shortTable[2846] = 2;
        shortTable[2870] = 2;
        tileGrid = new int[336];
        worldDrawParams = new int[25];
        loadImageGroup(3);
        loadStrings(3);
        tickClock = 0;
        accumulator = 0;
        dragItem = -1;
        backgroundStale = false;
        currentTileSet = -1;
        boardImagesLoaded = false;
        visitorImagesLoaded = false;
        quitGameRequested = false;
        zonePositions = readShortArray(0, 62, 40, (short[]) null);
        for (int index = 0; index < zonePositions.length; index++) {
            rawZonePositions[index] = zonePositions[index];
            // rawZonePositions keeps the values as read, while curve gets each value divided by 4 and
            // floored by the shift pair, so 100 becomes 25 and -5 becomes -2. rawZonePositions holds 50
            // entries, so the read curve must not be longer.
            zonePositions[index] = (short) (rawZonePositions[index] << 8 >> 10);
        }
        zoneZooms = new int[10];
        zoneNodes = new int[10];
        levelButtons = new int[10];
        menuWidths = new int[10];
        levelIcons = new int[10];
        // All ten spark slots start with type -1, the same value used here for no drag, hover or
        // popup item.
        for (int index = 0; index < levelIcons.length; index++) {
            levelIcons[index] = -1;
        }
        clouds = new int[15];
        (savedZoneScroll = new int[2])[0] = 0;
        savedZoneScroll[1] = 0;
        panelFrameOffsets = readIntArray(0, 44682, 192, (int[]) null);
        iconFrameOffsets = readIntArray(0, 44874, 336, (int[]) null);
        portraitFrames = readIntArray(0, 45210, 336, (int[]) null);
        symbolMetrics = readIntArray(0, 45546, 3084, (int[]) null);
        stackTop = 0;
        stateTime = 0;
        stateEntryPhase = 0;
        stateStack = new int[16];
        viewMaxSize = new int[2];
        mapViewRect = new int[4];
        cameraTargetRect = new int[4];
        cameraPosFixed = new int[2];
        unusedPair = new int[2];
        cameraOffset = new int[2];
        cursorPosFixed = new int[2];
        cursorTarget = new int[2];
        labelRect = new int[4];
        otherLabelRect = new int[4];
        labelSlots = new int[90];
        initPaths();
        wishStationKinds = readBlock(0, 31975, 11, (byte[]) null);
        mapObjects = new int[128];
        counterQueue = new byte[4];
        spriteY = new int[2];
        worldMapSizes = readBlock(0, 16170, 20, (byte[]) null);
        mapColumns = 0;
        mapHeight = 0;
        searchNodeCapacity = 0;
        unitRecords = new int[1085];
        unitKeyframes = new short[1860];
        servedVisitors = new int[1085];
        initCells();
        visitorStats = readIntArray(0, 31986, 640, (int[]) null);
        unitLooks = readIntArray(0, 32626, 728, (int[]) null);
        colorMasks = readBlock(0, 33374, 5462, (byte[]) null);
        colorMaskOffsets = readIntArray(0, 38836, 328, (int[]) null);
        tipPercents = readBlock(0, 33354, 20, (byte[]) null);
        wishLists = readBlock(0, 31854, 121, (byte[]) null);
        colorPalette = readIntArray(0, 48630, 80, (int[]) null);
        wishListRanges = new int[20];
        // split the zero-separated name table into (start, length) pairs
        int start = 0;
        int nameCount = 0;
        int length = wishLists.length;
        // Each zero byte ends one name, and bytes after the last zero form no span. Consecutive
        // zeros give a zero-length span, and wishListRanges has room for ten names.
        for (int index = 0; index < length; index++) {
            if (wishLists[index] == 0) {
                wishListRanges[nameCount << 1] = start;
                wishListRanges[(nameCount << 1) + 1] = index - start;
                nameCount++;
                start = index + 1;
            }
        }
        initShop();
        styleMasks = readBlock(0, 39164, 4602, (byte[]) null);
        styleMaskOffsets = readIntArray(0, 43766, 112, (int[]) null);
        wish9Masks = readBlock(0, 43878, 472, (byte[]) null);
        wish9MaskOffsets = readIntArray(0, 44350, 12, (int[]) null);
        styleMarks = new byte[6];
        cursorX = new byte[6];
        styleLabelIds = new int[6];
        cursorCol = 0;
        cursorRow = 0;
        boardViewBounds = new int[4];
        levelPassScore = -1;
        pendingTargetMode = -1;
        allFullHearts = false;
        levelStarEarned = false;
        levelTimeElapsed = 0;
        // largest board area, with a border, across the five boards
        int maxCells = 0;
        // Only the first ten bytes of worldMapSizes are read, as five (width, height) pairs; the area
        // adds 4 columns and 2 rows.
        for (int board = 0; board < 5; board++) {
            int sizeIndex = board << 1;
            maxCells = max(maxCells, (worldMapSizes[sizeIndex] + 4) * (worldMapSizes[sizeIndex + 1] + 2));
        }
        int bitBytes;
        // Each bit set holds one bit per cell rounded up to whole bytes. An 8 by 10 board gives 12
        // * 12 = 144 cells and 18 bytes.
        openedCells = new byte[bitBytes = maxCells + 7 >> 3];
        blockedBits = new byte[bitBytes];
        searchNodes = new short[maxCells * 6];
        itemPrices = new int[33];
        bonusSlots = new int[4];
        slotTypeCounts = new byte[12];
        bonusShown = false;
        scoreRewards = readIntArray(0, 31534, 168, (int[]) null);
        servedRewards = readIntArray(0, 31702, 152, (int[]) null);
        rewardKindMasks = new int[6];
        itemPriceTable = readIntArray(0, 44362, 124, (int[]) null);
        quitGameRequested = false;
        // Set before initInput() and the intro or level start, so those calls already see the game
        // as initialized.
        busy = true;
        initInput();
        // A saved game (continue: resumeSavedGame) starts its level directly. Otherwise the intro and
        // music 0 start first, and the level starts at once only for a fresh start or endless mode.
        if (!resumeSavedGame) {
            startIntro();
            playMusic(0);
            if (tutorialPending || endlessMode) {
                startLevel();
            }
        } else {
            startLevel();
        }
        fillMinusOne(overlaySprites, -1);
    }

    private static void finish() {
        quitGameRequested = true;
    }

    private static void handleSoftKey(boolean confirm) {
        // Every call is exactly one of Confirm or Back.
        int back = !confirm ? 1 : 0;
        switch (peekState()) {
            case 0:
                // Because gameInProgress is required, the inner test reduces to inGame:
                // a level is confirmed only in play, not from the in-game menu.
                if (confirm && selectedZone != -1 && !bonusActive && gameInProgress && (inGame || !gameInProgress)) {
                    confirmLevelSelection();
                }
                if (back != 0) {
                    // Back with no tip open saves and finishes; with a tip open it only hides the
                    // tip.
                    if (selectedZone == -1) {
                        saveProgress();
                        finish();
                        return;
                    }
                    leaveMap();
                    return;
                }
                if (confirm && selectedZone == -1) {
                    // The pending tip becomes the active one, and tip messages are shown with ids
                    // offset by 100.
                    selectZone((selectedZone = focusedZone) + 100);
                }
                return;
            case 1:
                if (confirm && hasReached(500)) {
                    popTopState();
                }
                return;
            case 2:
                if (hasReached(500)) {
                    popTopState();
                    if (confirm) {
                        startLevel();
                    }
                }
                return;
            case 3:
                if (inGame || !gameInProgress) {
                    // Confirm closes the shown page and turns to the next; back skips the story.
                    if (confirm) {
                        confirmPopup();
                        skipStep();
                        return;
                    }
                    if (back != 0) {
                        endTutorial();
                    }
                }
                return;
            case 6:
                if (back != 0) {
                    popTopState();
                    return;
                }
                break;
            case 7:
                if (confirm) {
                    popTopState();
                    clearKeyQueue();
                    if (isLevelCleared()) {
                        endGame();
                        break;
                    }
                    if (tutorialMode) {
                        handleTutorialConfirm();
                    }
                }
                break;
            case 8:
                if (confirm && hasReached(600) && !styleTitleShown && (!tutorialMode || isPhaseTwenty())) {
                    setGameState(9);
                }
                break;
            case 9:
                if (confirm) {
                    endSelectionState();
                }
                break;
            case 10:
                // Once a save has been requested, further confirms here do nothing. Done: play
                // starts, as state 4 starts it when there is no shop.
                if (confirm && !isMenuAnimating) {
                    saveProgress();
                    beginPlay();
                    // The press that leaves the shop is not also a press in play (as New game's).
                    ignoreNextFire = true;
                    if (graphicsReady) {
                        isMenuAnimating = true;
                    }
                    clearKeyQueue();
                    return;
                }
                break;
            case 11:
                if (confirm) {
                    setGameState(10);
                    if (graphicsReady) {
                        isMenuAnimating = true;
                    }
                    return;
                }
                break;
            case 12:
                {
                    // Both keys close this state (back to the shop under it) and this case always
                    // returns, so Back in this state never reaches the back handling below.
                    popTopState();
                    if (confirm) {
                        purchase: {
                            int item;
                            // Item 0 means nothing under the cursor. Item n needs bit n-1 of
                            // onSaleMask, so item 3 needs bit 2, and a price equal to the money
                            // is accepted.
                            if ((item = findSlotAt(cursorCol, cursorRow)) != 0 && (onSaleMask & 1 << item - 1) != 0 && itemPrices[item] <= getOptionInt(isUpperTier() ? 156 : 6)) {
                                int type;
                                int newType = type = getStationField(item, 0);
                                // Types 1-6 add to per-type counters at 141 (170 for the second
                                // slot) and become 11-16; types 21-26 add to counters at 135 (164)
                                // and become 1-6. For example, type 3 becomes 13 and type 23
                                // becomes 3.
                                if (type >= 1 && type <= 6) {
                                    flagBytes[(isUpperTier() ? 170 : 141) + (type - 1)] = (byte) (flagBytes[(isUpperTier() ? 170 : 141) + (type - 1)]
                                            + 1);
                                    newType += 10;
                                } else if (type >= 21 && type <= 26) {
                                    flagBytes[(isUpperTier() ? 164 : 135) + (type - 21)] = (byte) (flagBytes[(isUpperTier() ? 164 : 135) + (type - 21)]
                                            + 1);
                                    newType -= 20;
                                } else if (type == 8 && (endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) < 4) {
                                    if (isUpperTier()) {
                                        flagBytes[162] = (byte) ((endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) + 1);
                                    } else {
                                        flagBytes[16] = (byte) ((endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) + 1);
                                    }
                                } else if (type == 9 && (endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15]) < 4) {
                                    if (isUpperTier()) {
                                        flagBytes[161] = (byte) ((endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15]) + 1);
                                    } else {
                                        flagBytes[15] = (byte) ((endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15]) + 1);
                                    }
                                } else if (type == 17 && (isUpperTier() ? flagBytes[160] : flagBytes[14]) < 3) {
                                    if (isUpperTier()) {
                                        flagBytes[160] = (byte) ((isUpperTier() ? flagBytes[160] : flagBytes[14]) + 1);
                                    } else {
                                        flagBytes[14] = (byte) ((isUpperTier() ? flagBytes[160] : flagBytes[14]) + 1);
                                    }
                                } else if (type >= 18 && type <= 20) {
                                    int powerUp;
                                    if (hasHelper(powerUp = type - 18)) {
                                        break purchase;
                                    }
                                    if (!isUpperTier()) {
                                        flagBytes[17] |= 1 << powerUp;
                                    } else {
                                        flagBytes[163] |= 1 << powerUp;
                                    }
                                } else if (type >= 27 && type <= 30) {
                                    if (isItemOwned(type)) {
                                        break purchase;
                                    }
                                    flagBytes[(isUpperTier() ? 176 : 147) + (type - 27)] = (byte) (flagBytes[(isUpperTier() ? 176 : 147) + (type - 27)]
                                            + 1);
                                } else {
                                    // This branch also catches a type 8, 9 or 17 item already at
                                    // its cap and any type not matched above. All of these leave
                                    // through break purchase, so nothing is charged, no tile
                                    // changes and purchasePending keeps its value.
                                    if (type != 31 || (endlessMode ? (endlessUnlocks & 0x80000000) != 0 : (isUpperTier() ? flagBytes[180] : flagBytes[151]) > 0)) {
                                        break purchase;
                                    }
                                    if (!isUpperTier()) {
                                        flagBytes[151] = 1;
                                    } else {
                                        flagBytes[180] = 1;
                                    }
                                }
                                if (newType != type) {
                                    setStationField(item, 0, newType);
                                    setTileType(getStationField(item, 3), getStationField(item, 2), newType);
                                    // Stage number comes from the level in flagBytes[5]. Levels 1
                                    // to 50 map ten per stage to 1..5, and later levels map five
                                    // per stage from 6, so level 23 gives 3 and level 57 gives 7;
                                    // endless mode uses -1.
                                    int stage = endlessMode ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6;
                                    int currentType;
                                    int flagSlot;
                                    int baseSlot;
                                    int slotOffset;
                                    // Only types 1-6 and 21-26 change type here, to 11-16 and 1-6
                                    // respectively. The re-read type therefore picks the stage
                                    // word at 63 for the 11-16 family and at 22 otherwise, four
                                    // slots per stage; from stage 6 on, the word at 22 is shifted
                                    // by one more slot.
                                    if ((currentType = getStationField(item, 0)) >= 11 && currentType <= 16) {
                                        flagSlot = 63 + (stage - 1 << 2);
                                        baseSlot = 63;
                                        slotOffset = stage - 1 << 2;
                                    } else {
                                        flagSlot = 22 + (stage - 1 << 2) + (stage > 5 ? 1 : 0);
                                        baseSlot = 22 + (stage - 1 << 2);
                                        slotOffset = stage > 5 ? 1 : 0;
                                    }
                                    // Reads and writes the same save word, setting the bit
                                    // numbered by the item index; for example item 5 on stage 2 in
                                    // the 11-16 family sets bit 5 of slot 67.
                                    setOptionInt(flagSlot, getOptionInt(baseSlot + slotOffset) | 1 << item);
                                }
                                // Price is taken only after every early exit has been passed, from
                                // the money word of the active slot (156 for the second slot, 6
                                // otherwise).
                                setOptionInt(isUpperTier() ? 156 : 6, getOptionInt(isUpperTier() ? 156 : 6) - itemPrices[item]);
                                purchasePending = false;
                                refreshPrices();
                                int column = getStationField(item, 3);
                                int row = getStationField(item, 2);
                                int tile;
                                int effectLeft = tileScreenX(tile = tileIndex(column, row));
                                int effectBottom = tileScreenY(tile);
                                int boughtType = getStationField(item, 0);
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
                                int top = effectBottom - (spreadY >> 1);
                                int left = effectLeft + (spreadX >> 1);
                                int halfX = spreadX >> 1;
                                int halfY = spreadY >> 1;
                                // One effect every 2 * density time units across 400, each lasting
                                // 400. Density 4 spawns 50 effects, density 5 spawns 40, density 6
                                // spawns 34 and density 10 spawns 20. Each is placed at (left,
                                // top) plus nextSignedRandom of half the spread on each axis.
                                for (int delay = 0; delay < 400; delay += step) {
                                    addTimedSprite(16, column, row, left + nextSignedRandom(halfX), top + nextSignedRandom(halfY), spriteClock + delay, 400);
                                }
                            }
                        }
                        // Set on any confirm while graphicsReady is on, whether or not the purchase
                        // went through.
                        if (graphicsReady) {
                            isMenuAnimating = true;
                        }
                    }
                    refreshSelection();
                    return;
                }
            case 13:
                if (confirm) {
                    popTopState();
                    refreshSelection();
                }
                return;
            case 14:
                if (confirm) {
                    beginPlay();
                    ignoreNextFire = true;
                    if (graphicsReady) {
                        isMenuAnimating = true;
                    }
                    return;
                }
                break;
            case 15:
                // Before 500 ms have passed, either key breaks out of the switch, so Back still
                // reaches the back handling at the end.
                if (hasReached(500)) {
                    if (confirm) {
                        // Retry: the level starts again from its beginning.
                        restartLevel(false);
                        break;
                    }
                    if (back != 0) {
                        showNextEndScreen();
                        return;
                    }
                }
                break;
            case 16:
                // Confirm jumps to ending step 7 while countUpStep is below 6, or is 6 with
                // countUpProgress under 16384. Otherwise it falls through to the next-screen
                // handling shared with states 17-19.
                if (confirm && (countUpStep <= 6 && (countUpStep != 6 || countUpProgress < 16384) ? 0 : 1) == 0) {
                    countUpStep = 7;
                    break;
                }
            case 17:
            case 18:
            case 19:
                if (confirm && hasReached(500)) {
                    showNextEndScreen();
                }
                break;
            default:
                break;
        }
        // Only cases that break rather than return get here. Back in states 1, 2, 3, 12 and 13 is
        // handled or ignored inside its own case and never goes back. Back (the right soft key,
        // text 33, in play, the shop and the end screens) opens the in-game menu.
        if (back != 0) {
            openInGameMenu();
            playBackSound();
        }
    }

    /**
     * Outside endless mode the order is 16, then 17 if previousBestText is non-empty, then 18 if
     * newAchievementsText is non-empty, then the map, and an empty text skips its screen. Endless mode
     * always moves to 19 and finishes from there.
     */
    private static void showNextEndScreen() {
        // The screen's box closes (a confirm leaves state 16's open), so the next screen's shows.
        closeDialog();
        // Rebuilt on every call, before the length checks that read these texts.
        buildEndTexts();
        int state = peekState();
        if (!endlessMode && state == 16 && previousBestText.length() > 0) {
            setGameState(17);
            return;
        }
        if (!endlessMode && state != 18 && newAchievementsText.length() > 0) {
            setGameState(18);
            return;
        }
        if (endlessMode && state != 19) {
            setGameState(19);
            return;
        }
        if (endlessMode) {
            quitGameRequested = true;
            return;
        }
        // Back to the map: the level-1 tutorial flag that loadLevelAssets set ends with the
        // level, so state 0 builds the map again (enterMap opens the next level); the end
        // screens' boxes, which state 16 keeps open, go with the level.
        isMenuAnimating = false;
        resetDialogs();
        unloadLevelAssets();
        pushState(0);
    }

    // Enters a newly set state once, then runs its logic in fixed 25 ms steps.
    private static boolean updateState() {
        // While suspended, nothing updates and false is returned.
        if (quitGameRequested) {
            return false;
        }
        // A queued event becomes the current event once and is then cleared, so it is sent only on
        // this call.
        if (pendingNoticeId != 0) {
            noticeTextId = pendingNoticeId;
            pendingNoticeId = 0;
            sendEvent(1);
        }
        int step = min(frameTime, 1000);
        if (stateEntryPhase != 2) {
            int previousPhase = stateEntryPhase;
            stateEntryPhase = 2;
            int state = peekState();
            // A phase of 1 before entry means the state is being resumed rather than entered
            // fresh, and several cases skip their setup in that case.
            boolean resuming = previousPhase == 1;
            stateTime = 0;
            purchasePending = false;
            if (state == 8) {
                clearKeyQueue();
            }
            // States other than 0, 1, 2, 3 and 7 always leave the game state on entry. State 0
            // leaves it only when not resuming and when neither the tutorial nor endless mode is
            // active.
            if (state != 1 && state != 0 && state != 2 && state != 3 && state != 7) {
                leaveGameState();
            } else if (state == 0 && !resuming && !isMenuAnimating && !endlessMode) {
                leaveGameState();
            } else if (state == 0 && resuming && isValidNode(0)) {
                // Makes every member of actor 0 visible again. The modulo wraps the lookahead read
                // back to member 0 after the last member, so it stays in bounds. With a count of
                // 0, member is -1 and the loop does not run.
                int index = 0;
                int member = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1;
                while (index < nodes[findNodeIndex(0)].childCount) {
                    setActorVisible(member, true);
                    int[] members = nodes[findNodeIndex(0)].children;
                    index++;
                    member = members[index % nodes[findNodeIndex(0)].childCount];
                }
            }
            applySoftkeys(state);
            resetSoftkeys();
            switch (state) {
                case 0:
                    if (!resuming && !isMenuAnimating && !endlessMode) {
                        playSound(7, 0);
                        shortTable[2878] = 2;
                        shortTable[2842] = 2;
                        resetLevel();
                        enterMap();
                    }
                    break;
                case 2:
                    {
                        replacePlaceholder(texts[169], formatNumberLabel(levelScore(endlessMode ? -1 : (int) flagBytes[5])), 1);
                        enqueueDialog(4, 7697783, 1, 2);
                        break;
                    }
                case 4:
                    if (!resumeSavedGame) {
                        storeRecords();
                    }
                    if (endlessMode) {
                        beginPlay();
                    } else if (getOptionInt(isUpperTier() ? 156 : 6) > 0 && !isLevelCleared() && !resumeSavedGame) {
                        replaceState(11);
                    } else {
                        tutorialPending = false;
                        beginPlay();
                    }
                    resetStateTimer();
                    break;
                case 5:
                    if (!resuming) {
                        int music = 9;
                        // Levels 1 to 50 come in worlds of ten and later levels in worlds of five.
                        // The trailing -1 makes the world zero-based: level 23 gives world 2 and
                        // level 58 gives world 6. Odd zero-based worlds get music 10 instead of 9.
                        if (!endlessMode && ((endlessMode ? -1
                                : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) - 1)
                                % 2 > 0) {
                            music = 10;
                        }
                        playSound(music, 0);
                        setBoardActive(false);
                        patienceSlowsLeft = endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15];
                        resetBoard();
                        createTeam();
                        if (!levelRestarted && !gameLoaded) {
                            resetLevel();
                            // These are the baselines that commitStats subtracts, so they restart
                            // at zero for a fresh level. A restarted or continued game keeps them,
                            // and a continued one its score.
                            setOptionInt(123, 0);
                            setOptionInt(127, 0);
                            setOptionInt(131, 0);
                        }
                        // Stats are committed only for games that are not demos.
                        graphicsReady = !resumeSavedGame;
                        saveGame();
                        if (!resumeSavedGame && !endlessMode) {
                            showUnlockDialog();
                        }
                        if (!endlessMode && shouldAnnounce()) {
                            sendEvent(31);
                        }
                    }
                    if (!resuming) {
                        resetStateTimer();
                    }
                    break;
                case 9:
                    if (!resuming) {
                        clearEffects();
                        addSpriteBurst(54, 88, 110 + styleWorkTime / 2, styleStation / 2, styleWorkTime / 2, 400, 1000, true);
                        // A row marked bad shows message 51 and stops there, a good one shows
                        // message 52, and an unmarked one shows nothing. The message sits at the
                        // same point as the effect's centre.
                        if (getChoiceMark() < 0) {
                            setSpritePosition(addSprite(1, 51, -1, 1000), 88, 110 + styleWorkTime / 2);
                            break;
                        }
                        if (getChoiceMark() > 0) {
                            setSpritePosition(addSprite(1, 52, -1, 1000), 88, 110 + styleWorkTime / 2);
                        }
                    }
                    break;
                case 10:
                    if (!resuming) {
                        sendEvent(31);
                    }
                    setBoardActive(true);
                    showPauseMenu();
                    break;
                case 11:
                    if (!resuming) {
                        focusProgress = -1;
                        purchasePending = false;
                        openItemMenu();
                        setMenuPage(3);
                        // The cursor starts on the cell of itemSlot(17). With no moves left, the
                        // state goes straight to 14 instead of showing the dialog.
                        int cell = cellIndex(itemSlot(17));
                        cursorRow = rowOf(cell);
                        cursorCol = columnOf(cell);
                        if (!hasBuyableItem()) {
                            replaceState(14);
                        } else {
                            enqueueDialog(99, 176, 1, -1);
                            addSprite(1, 31, -1, 3000);
                        }
                        if (!endlessMode && shouldAnnounce()) {
                            sendEvent(31);
                        }
                        shortTable[2878] = 0;
                        playSound(18, 0);
                    }
                    break;
                case 12:
                    if (!isTextEntryOpen()) {
                        setRunning(true);
                        // The purchase question: the item's name, description and price.
                        showItemInfo();
                    }
                    break;
                case 13:
                    // bonusShown selects the other dialog once and is then cleared, so the next
                    // entry shows the usual one.
                    if (bonusShown) {
                        bonusShown = false;
                        purchasePending = false;
                        enqueueDialog(99, 7697784, -1, 2);
                        break;
                    }
                    purchasePending = false;
                    enqueueDialog(99, 7697782, -1, 2);
                    break;
                case 14:
                    enqueueDialog(99, 182, 1, -1);
                    break;
                case 15:
                    playSound(8, 1);
                    enqueueDialog(99, 170, 1, 2);
                    break;
                case 16:
                    sendEvent(95);
                    sendEvent(96);
                    enqueueDialog(1, 7697780, 1, -1);
                    playSound(11, 1);
                    break;
                case 17:
                    enqueueDialog(2, 7697779, 1, -1);
                    break;
                case 18:
                    enqueueDialog(3, 7697778, 1, -1);
                    break;
                case 19:
                    {
                        int score = getTotalScore();
                        if (scoreTableId != 0 || highScores == null) {
                            loadScores(0);
                        }
                        int rank = -1;
                        for (int slot = 0; slot < 10; slot++) {
                            // The comparison is strictly greater. A score equal to an existing
                            // entry goes below it, and a score that does not beat row 9 gets no
                            // entry.
                            if (score > highScores[slot]) {
                                rank = slot;
                                break;
                            }
                        }
                        if (rank > -1) {
                            clearKeyQueue();
                            enqueueDialog(6, 48, -1, -1);
                            advance(1);
                            String name = playerName = runTextEntry(texts[32], playerName, 27, 8);
                            clearKeyQueue();
                            // The same reload check runs again after the name entry, and the slot
                            // is searched again against the table as it stands then.
                            if (scoreTableId != 0 || highScores == null) {
                                loadScores(0);
                            }
                            int inserted = -1;
                            int slot = 0;
                            while (slot < 10) {
                                if (score <= highScores[slot]) {
                                    slot++;
                                    continue;
                                }
                                // Table rows are stored in columns of 10: score, rank, two spare values, time
                                for (int row = 8; row >= slot; row--) {
                                    for (int column = 0; column < 5; column++) {
                                        highScores[row + 1 + column * 10] = highScores[row + column * 10];
                                    }
                                    for (int column = 0; column < 2; column++) {
                                        scoreNames[row + 1 + column * 10] = scoreNames[row + column * 10];
                                    }
                                }
                                // Column 1 (slot + 10) gets a provisional rank that the pass below
                                // replaces. Column 3 gets the time in whole seconds. Columns 2 and
                                // 4 start at zero, so a new entry never shares a place.
                                highScores[slot] = score;
                                highScores[slot + 10] = slot;
                                highScores[slot + 20] = 0;
                                highScores[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
                                highScores[slot + 40] = 0;
                                scoreNames[slot] = name;
                                scoreNames[slot + 10] = "";
                                inserted = slot;
                                break;
                            }
                            if (inserted >= 0) {
                                int place = 1;
                                int previousScore = -1;
                                // Ranks are 1-based. A row shares the place of the row above only
                                // when the scores match and its column 4 is nonzero. For 900, 800,
                                // 800 with the third row flagged this gives 1, 2, 2; without the
                                // flag it gives 1, 2, 3.
                                for (int row = 0; row < 10; row++) {
                                    if (highScores[row] == previousScore && highScores[row + 40] != 0) {
                                        highScores[row + 10] = place;
                                    } else {
                                        highScores[row + 10] = row + 1;
                                        place = row + 1;
                                        previousScore = highScores[row];
                                    }
                                }
                                saveScores();
                            }
                            exitState();
                        }
                        exitState();
                        break;
                    }
                default:
                    break;
            }
            // If an entry step above moved stateEntryPhase off 2, this frame ends here and no
            // ticks run. The next call then enters the newly requested state before any time is
            // counted against it.
            if (stateEntryPhase != 2) {
                return true;
            }
        }
        stateTime += step;
        accumulator -= step;
        // Runs the state logic in fixed 25 ms ticks and carries the leftover between frames. With
        // accumulator at 10 and a 40 ms step it drops to -30, so two ticks run and 20 ms is
        // carried over.
        while (accumulator < 0) {
            accumulator += 25;
            tickClock += 25;
            // Play time advances in states 5 and 8, and in state 7 only during a demo.
            switch (peekState()) {
                case 0:
                    animateTitle();
                    break;
                case 5:
                case 8:
                    playClock += 25;
                    break;
                case 7:
                    if (resumeSavedGame) {
                        playClock += 25;
                    }
                    break;
                default:
                    break;
            }
            // Every case that uses continue skips updateMap, so it runs only after ticks in
            // states 0 and 1.
            switch (peekState()) {
                case 0:
                    if (!frameReady && keyEventArrived) {
                        break;
                    }
                    advanceIntro(25);
                    break;
                case 1:
                    break;
                case 3:
                    updateStory();
                    continue;
                case 5:
                    updateFrame(true);
                    continue;
                case 6:
                    updateFrame(true);
                    continue;
                case 7:
                    if (tutorialMode) {
                        if (anyKeyPressed()) {
                            stateTime = 0;
                        }
                        updateFrame(false);
                        // The tutorial's level plays on under its messages. Any key restarts the
                        // 3000 ms wait; its level ends only after 3 s without input once its time
                        // is up. A looping demo returns to the menu and starts the next one.
                        if (stateTime >= (tutorialMode ? 3000 : 1200) && isTimeUp()) {
                            if (isDemoLoop()) {
                                openInGameMenu();
                                nextDemo();
                                continue;
                            }
                            endGame();
                        }
                    }
                    continue;
                case 8:
                    updateFrame(false);
                    waitTicks(600);
                    continue;
                case 9:
                    updateFrame(false);
                    // The verdict closes the style panel after 3000 ms in a demo and after 1200
                    // ms otherwise.
                    if (stateTime >= (resumeSavedGame ? 3000 : 1200)) {
                        endSelectionState();
                    }
                    continue;
                case 10:
                    updateFrame(false);
                    if (!hasBuyableItem()) {
                        replaceState(14);
                    }
                    continue;
                case 11:
                    updateFrame(false);
                    continue;
                case 12:
                case 13:
                case 14:
                    updateFrame(false);
                    continue;
                case 16:
                case 17:
                case 18:
                    handleDialog(-1, -1);
                    continue;
                default:
                    continue;
            }
            updateMap();
        }
        advance(step);
        drawn = true;
        return true;
    }

    private static void finishLevel(boolean timedOut) {
        if (graphicsReady) {
            commitStats();
        }
        if (!resumeSavedGame) {
            storeRecords();
        }
        graphicsReady = false;
        previousLevelScore = endlessMode ? 0 : levelScore(endlessMode ? -1 : (int) flagBytes[5]);
        int total = billTotal + tipTotal;
        // Only the amount above the level's stored best counts as gained, and it never goes below
        // 0. previousBestText stays empty in endless mode, when the level had no earlier score, and when
        // the total is 0. Otherwise it shows the earlier best.
        int gained = endlessMode ? total : max(0, total - levelScore(endlessMode ? -1 : (int) flagBytes[5]));
        if (gained != total) {
            previousBestText = replacePlaceholder(replacePlaceholder(texts[167], texts[166], 1), formatNumberLabel(previousLevelScore), 2);
        } else {
            previousBestText = "";
        }
        if (!endlessMode && total >= levelPassScore) {
            byte level = endlessMode ? (byte) -1 : flagBytes[5];
            int base = billTotal;
            int bonus = tipTotal;
            // levelScores keeps three ints per level, with levels counted from 1: base score,
            // bonus score, and a third value that countStarredLevels counts. Level 1 uses indices
            // 0 to 2.
            int record = (level - 1) * 3;
            int best = levelScores[record] + levelScores[record + 1];
            if (base + bonus > best) {
                // Only the improvement over the stored best is added to the totals, so replaying a
                // level never counts the same points twice. A best of 1200 beaten with 1500 adds
                // 300.
                int improvement = base + bonus - best;
                setOptionInt(isUpperTier() ? 156 : 6, getOptionInt(isUpperTier() ? 156 : 6) + improvement);
                setOptionInt(10, getOptionInt(10) + improvement);
                levelScores[record] = base;
                levelScores[record + 1] = bonus;
                storeLevelRecords();
            }
        }
        String result;
        if (allFullHearts) {
            result = replacePlaceholder(texts[346], texts[336], 1);
        } else if (total >= levelTopScore) {
            result = replacePlaceholder(texts[346], texts[164], 1);
        } else {
            result = replacePlaceholder(texts[346], texts[163], 1);
        }
        endResultText = result;
        if (endlessMode) {
            newAchievementsText = "";
        } else {
            int unlocked = updateAchievements(visitorsServed, false);
            // flagBytes[155] keeps the most visitors ever served in a single level.
            flagBytes[155] = (byte) max(flagBytes[155], visitorsServed);
            if (unlocked == 0) {
                newAchievementsText = "";
            } else {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(texts[145]);
                buffer.append(texts[146]);
                for (int item = 0; item < 21; item++) {
                    if (achievedFlags[item]) {
                        buffer.append('\u001c');
                        buffer.append(item + 1);
                        buffer.append(":");
                        buffer.append(texts[item + 78]);
                    }
                }
                newAchievementsText = buffer.toString();
            }
        }
        // Demo and endless games always count as passed and go to state 16.
        boolean passed = true;
        if (!resumeSavedGame && !endlessMode) {
            passed = billTotal + tipTotal >= levelPassScore;
            // Passing the highest unlocked level below 75 opens the next one
            if (passed && (endlessMode ? (byte) -1 : flagBytes[5]) == flagBytes[4]
                    && (endlessMode ? (byte) -1 : flagBytes[5]) < 75) {
                flagBytes[152] = 1;
            }
            saveGame();
        }
        clearKeyQueue();
        replaceState(passed ? 16 : 15);
        styleVisitorKind = 0;
        wish4Style = 0;
    }

    private static void commitStats() {
        // Adds only what changed since the last commit. Stats 123, 127 and 131 hold the values
        // already counted and are moved up afterwards, so repeated calls never count anything
        // twice. With 90 s elapsed and 60 s already counted, 30 s is added.
        setOptionInt(103, getOptionInt(103) + (levelTimeElapsed / 1000 - getOptionInt(123)));
        setOptionInt(107, getOptionInt(107) + (visitorsServed - getOptionInt(127)));
        setOptionInt(111, getOptionInt(111) + (visitorsLost - getOptionInt(131)));
        setOptionInt(123, levelTimeElapsed / 1000);
        setOptionInt(127, visitorsServed);
        setOptionInt(131, visitorsLost);
        // In endless mode stat 115 keeps the best total and stat 119 the longest run in seconds.
        if (endlessMode) {
            int total;
            if ((total = billTotal + tipTotal) > getOptionInt(115)) {
                setOptionInt(115, total);
            }
            int seconds;
            if ((seconds = levelTimeElapsed / 1000) > getOptionInt(119)) {
                setOptionInt(119, seconds);
            }
        }
    }

    private static void applySoftkeys(int state) {
        // Any popup or overlay actor is removed first. A text index of -1 leaves that softkey
        // unset here.
        if (leftSoftKeyId > 0 && isValidNode(leftSoftKeyId)) {
            markRemoved(leftSoftKeyId);
        }
        if (rightSoftKeyId > 0 && isValidNode(rightSoftKeyId)) {
            markRemoved(rightSoftKeyId);
        }
        int leftText = -1;
        int rightText = -1;
        switch (state) {
            case 0:
                leftText = 38;
                rightText = 6;
                break;
            case 1:
                leftText = 27;
                break;
            case 2:
                leftText = 28;
                rightText = 29;
                break;
            case 3:
                leftText = 31;
                rightText = 30;
                break;
            case 5:
                rightText = 33;
                break;
            case 6:
                leftText = 27;
                rightText = 6;
                break;
            case 7:
                rightText = 33;
                break;
            case 8:
                leftText = 27;
                rightText = 33;
                break;
            case 9:
                rightText = 33;
                break;
            case 10:
                leftText = 25;
                rightText = 33;
                break;
            case 11:
                leftText = 25;
                rightText = 33;
                break;
            case 12:
                leftText = 28;
                rightText = 29;
                break;
            case 13:
                leftText = 27;
                break;
            case 14:
                leftText = 27;
                break;
            case 15:
                leftText = 28;
                rightText = 29;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                leftText = 27;
                rightText = 33;
                break;
            default:
                break;
        }
        if (leftText != -1) {
            createLeftSoftKey(texts[leftText], findSoftKeyIcon(leftText));
        }
        if (rightText != -1) {
            createRightSoftKey(texts[rightText], findSoftKeyIcon(rightText));
        }
    }

    private static int levelThreshold(int level, int index) {
        // levelThresholds holds six values per level, and level is 1-based.
        return levelThresholds[(level - 1) * 6 + index];
    }

    // 0 = locked, 1 = played, 2 and 3 = the two score thresholds reached
    private static int levelRank(int level) {
        // Levels above flagBytes[4] are locked. The higher threshold is checked first, and an
        // unlocked level with a score of 0 still ranks 1.
        if (level > flagBytes[4]) {
            return 0;
        }
        int score;
        if ((score = levelScore(level)) >= levelThreshold(level, 2)) {
            return 3;
        }
        if (score >= levelThreshold(level, 1)) {
            return 2;
        }
        return 1;
    }

    private static boolean isLevelCleared() {
        // A level counts as cleared once at least the first threshold is reached.
        if (levelRank(endlessMode ? -1 : (int) flagBytes[5]) >= 2) {
            return true;
        }
        return false;
    }

    private static int countPlayedLevels() {
        int count = 0;
        for (int level = 1; level <= flagBytes[4]; level++) {
            if (levelScore(level) > 0) {
                count++;
            }
        }
        return count;
    }

    private static int countMasteredLevels() {
        int count = 0;
        for (int level = 1; level <= flagBytes[4]; level++) {
            if (levelScore(level) >= levelThreshold(level, 2)) {
                count++;
            }
        }
        return count;
    }

    private static int countStarredLevels() {
        int count = 0;
        for (int level = 1; level <= flagBytes[4]; level++) {
            if (levelScores[(level - 1) * 3 + 2] > 0) {
                count++;
            }
        }
        return count;
    }

    private static int levelScore(int level) {
        int record = (level - 1) * 3;
        return levelScores[record] + levelScores[record + 1];
    }

    private static void unloadLevelAssets() {
        graphicsReady = false;
        unloadBoardImages();
        visitorImagesLoaded = false;
        releaseImages();
        freeBackground();
        freeTileLayer();
        // Menu assets are loaded only after the level's images, background and tile layer have
        // been freed.
        loadMenuAssets();
        stackTop = 0;
        setMenuMode(0);
    }

    private static void loadLevelAssets() {
        unloadMenuAssets();
        // The tutorial is set up only on a fresh, non-endless start of level 1, and only while
        // that level is not cleared.
        if (!levelRestarted && !endlessMode && !isMenuAnimating && (endlessMode ? (byte) -1 : flagBytes[5]) == 1) {
            isMenuAnimating = !isLevelCleared();
            inputBlocked = false;
        }
        loadBoardImages();
        loadBackground();
        restartLevel(false);
    }

    private static void loadMenuAssets() {
        loadImageGroup(4);
        loadImageGroup(1);
        fireBlocked = true;
    }

    private static void unloadMenuAssets() {
        releaseImages();
        unloadImageGroup(1);
        fireBlocked = false;
    }

    private static void beginPlay() {
        releaseImages();
        loadVisitorImages();
        // shortTable[2878] is 0 only in non-endless play before the tutorial has been shown;
        // otherwise it is 2.
        shortTable[2878] = (short) (!endlessMode && !inputBlocked ? 0 : 2);
        shortTable[2842] = 0;
        endBlendStarted = 0;
        replaceState(5);
    }

    private static void loadBoardImages() {
        // The flag stops the board images from loading twice, and unloadBoardImages clears it.
        if (!boardImagesLoaded) {
            loadImageGroup(5);
            loadImageGroup(2);
        }
        boardImagesLoaded = true;
    }

    private static void unloadBoardImages() {
        releaseImages();
        unloadImageGroup(2);
        boardImagesLoaded = false;
    }

    // Loads only the images needed by the piece kinds set in the mask
    private static void loadVisitorImages() {
        // Endless mode always uses mask 537, which sets bits 0, 3, 4 and 9: kinds 1, 4, 5 and 10.
        int mask = visitorKindMask;
        if (endlessMode) {
            mask = 537;
        }
        // The mask is read only while no pieces are loaded. A later call with a different mask
        // loads no new images until visitorImagesLoaded is cleared, as unloadLevelAssets does. Sprites
        // are rebuilt on every call.
        if (!visitorImagesLoaded) {
            loadImageGroup(8);
            int kind1 = (mask & 1) != 0 ? 1 : 0;
            int kind2 = (mask & 2) != 0 ? 1 : 0;
            int kind3 = (mask & 4) != 0 ? 1 : 0;
            int kind4 = (mask & 8) != 0 ? 1 : 0;
            int kind5 = (mask & 0x10) != 0 ? 1 : 0;
            int kind6 = (mask & 0x20) != 0 ? 1 : 0;
            int kind7 = (mask & 0x40) != 0 ? 1 : 0;
            int kind8 = (mask & 0x80) != 0 ? 1 : 0;
            int kind9 = (mask & 0x100) != 0 ? 1 : 0;
            int kind10 = (mask & 0x200) != 0 ? 1 : 0;
            int firstGroup = kind1 | kind3 | kind4 | kind6 | kind8 | kind9;
            int secondGroup = kind2 | kind5 | kind7 | kind10;
            if (firstGroup != 0) {
                loadImageGroup(13);
            }
            if ((kind3 | kind4 | kind6 | kind8) != 0) {
                loadImageGroup(14);
            }
            if ((kind9 | kind1) != 0) {
                loadImageGroup(9);
            }
            if ((kind1 | kind6) != 0) {
                loadImageGroup(15);
            }
            if ((kind1 | kind4) != 0) {
                loadImageGroup(16);
            }
            if (secondGroup != 0) {
                loadImageGroup(11);
            }
            if ((kind2 | kind5 | kind10) != 0) {
                loadImageGroup(12);
            }
            if (kind7 != 0) {
                loadImageGroup(10);
            }
            if (kind3 != 0) {
                loadImageGroup(17);
            }
            if (kind10 != 0) {
                loadImageGroup(18);
            }
        }
        visitorImagesLoaded = true;
        loadImageGroup(6);
    }

    private static void loadBackground() {
        // This is the same level-to-world mapping as the music choice, zero-based, and endless
        // play always uses world 4. Each world picks background image world + 19, palettes world +
        // 16 and world + 26, and tile set world + 5.
        int world = (endlessMode ? -1
                : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) - 1;
        if (endlessMode) {
            world = 4;
        }
        int background = world + 19;
        int paletteIndex = world + 16;
        int tileSet = world + 5;
        if (backgroundStale || background != loadedBackground) {
            freeBackground();
            loadImageGroup(background);
            // intTable holds three values per palette starting at index 298, so palette p
            // reads 298 + 3p and the two entries after it.
            readIntArray(intTable[298 + paletteIndex * 3], intTable[298 + (paletteIndex * 3 + 1)],
                    intTable[298 + (paletteIndex * 3 + 2)], worldDrawParams);
            loadedBackground = background;
            // In endless mode the background is marked stale, so the next call reloads it even if
            // the image id has not changed.
            backgroundStale = endlessMode;
            tileHeights = readIntArray(intTable[298 + (world + 26) * 3],
                    intTable[298 + ((world + 26) * 3 + 1)], intTable[298 + ((world + 26) * 3 + 2)], null);
        }
        byte columns = -1;
        byte rows = -1;
        if (!endlessMode) {
            // worldMapSizes stores two bytes per world: columns, then rows.
            columns = worldMapSizes[world << 1];
            rows = worldMapSizes[(world << 1) + 1];
        }
        if (endlessMode) {
            tileSet = 36;
            columns = 24;
            rows = 14;
        }
        freeTileLayer();
        readIntArray(intTable[298 + tileSet * 3], intTable[298 + (tileSet * 3 + 1)],
                intTable[298 + (tileSet * 3 + 2)], tileGrid);
        mapColumns = columns;
        mapHeight = rows;
        searchNodeCapacity = (mapColumns + 1) * (mapHeight + 2);
        station5Pos = -1;
        counterPos = -1;
        // 336 cells is the 24 × 14 endless grid. The buffer is reallocated on every call, which
        // drops the previous grid state.
        selectableTiles = new byte[336];
        currentTileSet = tileSet;
    }

    /**
     * A loadedBackground of -1 means no background is cached; tileHeights is dropped only when one was.
     */
    private static void clearBackgroundCache() {
        if (loadedBackground != -1) {
            tileHeights = null;
        }
        loadedBackground = -1;
    }

    /**
     * The same rule applies to the tile set and selectableTiles.
     */
    private static void clearTileCache() {
        if (currentTileSet != -1) {
            selectableTiles = null;
        }
        currentTileSet = -1;
    }

    /**
     * Stage ids 19 to 28 map onto indexes 1 to 10, so 23 gives 5. Any other id gives 0.
     */
    private static int getStageIndex() {
        if (loadedBackground == 19) {
            return 1;
        }
        if (loadedBackground == 20) {
            return 2;
        }
        if (loadedBackground == 21) {
            return 3;
        }
        if (loadedBackground == 22) {
            return 4;
        }
        if (loadedBackground == 23) {
            return 5;
        }
        if (loadedBackground == 24) {
            return 6;
        }
        if (loadedBackground == 25) {
            return 7;
        }
        if (loadedBackground == 26) {
            return 8;
        }
        if (loadedBackground == 27) {
            return 9;
        }
        if (loadedBackground == 28) {
            return 10;
        }
        return 0;
    }

    private static void initLevel(boolean restart) {
        inputBlocked = false;
        fireBlocked = false;
        flag54 = false;
        levelRestarted = restart;
        tutorialMode = false;
        shortTable[2874] = 2;
        shortTable[2878] = (short) (endlessMode ? 2 : 0);
        // The tutorial starts only outside endless mode and continued games, on stage 1, and while
        // tutorialPending is set. Clearing tutorialPending below makes it start once.
        if (!endlessMode && !resumeSavedGame && tutorialPending && (endlessMode ? (byte) -1 : flagBytes[5]) == 1) {
            tutorialMode = true;
            tutorialStep = 0;
            tutorialStepTime = 0;
            tutorialTargetStep = 0;
            inputBlocked = true;
            fireBlocked = true;
            tutorialVisitor = 0;
            tutorialSecondVisitor = 0;
            tutorialStyleChoices = 0;
            if (!isMenuAnimating) {
                shortTable[2874] = 0;
            }
            shortTable[2878] = 2;
            tutorialPending = false;
        }
        // In endless mode -1 is used instead of flagBytes[5], here and in the later checks.
        byte stageByte = endlessMode ? (byte) -1 : flagBytes[5];
        endlessPhase = 1;
        menuFrameD = 0;
        bonusAmount = 0;
        nextScoreReward = 0;
        nextServedReward = 0;
        gravityStep = 0;
        rewardKindMasks[0] = 0;
        rewardKindMasks[1] = 1;
        rewardKindMasks[2] = 14;
        rewardKindMasks[3] = 16;
        rewardKindMasks[4] = 96;
        rewardKindMasks[5] = 128;
        endlessUnlocks = 0;
        coinReserve = 0;
        levelBonus = 0;
        levelPhase = 1;
        // Each row is four cells wider than the map.
        bitStride = mapColumns + 4;
        endBlend = 16384;
        endBlendTarget = 16384;
        endBlendStarted = 0;
        heartGiftRefillTimer = 0;
        power27Timer = -1;
        power28Timer = -1;
        power29Timer = -1;
        power30Timer = -1;
        power31Timer = -1;
        usedPowerSlots = 0;
        if (endlessMode) {
            levelTimeLimit = 2;
            visitorSpawnInterval = 10000;
            levelPassScore = -1;
            levelTopScore = -1;
            allFullHearts = true;
            levelStarEarned = false;
            setServiceFlags(1045);
            visitorKindMask = 1;
        } else {
            allFullHearts = true;
            levelStarEarned = false;
            // The threshold is scaled by 1000, so 3 becomes 3000.
            levelTimeLimit = levelThreshold(stageByte, 0) * 1000;
            visitorSpawnInterval = levelThreshold(stageByte, 4);
            levelPassScore = levelThreshold(stageByte, 1);
            levelTopScore = levelThreshold(stageByte, 2);
            // The threshold moves up two bits and bit 10 is always set: 3 gives 12 | 1024 = 1036.
            setServiceFlags(levelThreshold(stageByte, 3) << 2 | 1024);
            visitorKindMask = levelThreshold(stageByte, 5);
        }
        billTotal = 0;
        tipTotal = 0;
        levelTimeElapsed = 0;
        visitorsServed = 0;
        visitorsLost = 0;
        for (int index = 0; index < mapObjects.length; index++) {
            mapObjects[index] = 0;
        }
        station5Pos = -1;
        counterPos = -1;
        stationKindMask = 0;
        stationCount = 0;
        // Scan the map and register every tile type from 1 to 32; type 10 marks the start tile.
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapColumns; col++) {
                for (int value = 1; value <= 32; value++) {
                    if (getTileType(col, row) == value) {
                        int hit;
                        // Tile 10 is rewritten to 33 and registered as 33, not 10. Setting value
                        // to 33 also ends the inner loop for this cell.
                        if ((hit = value == 10 ? 1 : 0) != 0) {
                            value = 33;
                            setTileType(col, row, 33);
                        }
                        addStation(col, row, value);
                        stationKindMask |= 1 << value;
                        // Types 11 to 16 also set bits 1 to 6, so type 13 sets both bit 13 and bit
                        // 3.
                        if (value >= 11 && value <= 16) {
                            stationKindMask |= 1 << value - 10;
                        }
                        // When several tiles match, the last one in row-major order wins. station5Pos
                        // and counterPos stay -1 when no such tile exists.
                        switch (value) {
                            case 5:
                            case 15:
                                station5Pos = packPair(col, row);
                                break;
                            case 7:
                                counterPos = packPair(col, row);
                                break;
                            default:
                                break;
                        }
                        if (hit != 0) {
                            entranceCol = col;
                            entranceRow = row;
                            setStationField(stationCount, 2, row - 2);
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
                    addStation(entranceCol + 2 - 1, entranceRow, 10);
                } else {
                    addStation(entranceCol, -1, 10);
                }
            } else {
                addStation(mapColumns - 1, -2, 10);
            }
        }
        for (int index = 0; index < 4; index++) {
            counterQueue[index] = 0;
        }
        pendingTargetMode = -1;
        boardViewBounds[0] = 0;
        boardViewBounds[1] = -40;
        boardViewBounds[2] = 236;
        // This uses the same four-cell margin as bitStride; a map 12 high gives 10 * 15 = 150.
        boardViewBounds[3] = 10 * (mapHeight + 4 - 1);
        clearSlots();
        resetCounters();
        clearSprites();
        resetTeamState();
        timeUpReached = false;
        fullHeartsServed = 0;
        // stageByte is -1 in endless mode, so restoring saved cards never runs there. A tutorial
        // start also skips it.
        if (stageByte > 0 && !tutorialMode) {
            int index = 0;
            for (int i = 0; i < slotTypeCounts.length; i++) {
                slotTypeCounts[i] = 0;
            }
            // Stages 1 to 50 form tiers of ten and later stages form tiers of five: stage 37 gives
            // tier 4, stage 51 gives 6, stage 58 gives 7.
            int tier = endlessMode ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6;
            for (int slot = 1; slot <= stationCount; slot++) {
                // Each tier owns four entries starting at 22, shifted by one more for tiers above
                // 5: tier 2 reads 26 and tier 6 reads 43. The second table starts at 63, so tier 6
                // reads 83 there. Bit n selects slot n.
                if ((getOptionInt(22 + (tier - 1 << 2) + (tier > 5 ? 1 : 0)) & 1 << slot) != 0) {
                    collectSlot(slot, false, slotTypeCounts);
                }
                if ((getOptionInt(63 + (tier - 1 << 2)) & 1 << slot) != 0) {
                    collectSlot(slot, false, slotTypeCounts);
                }
            }
            for (int slot = 1; slot <= 6; slot++) {
                int i = slot - 1;
                // Counting starts from what collectSlot already put in slotTypeCounts, so only the
                // shortfall up to the stored target is dealt. The first group uses ids 21 to 26
                // and the second uses 1 to 6. Alt mode reads its targets from a separate block.
                for (int count = slotTypeCounts[i + 0]; count < flagBytes[(isUpperTier() ? 164 : 135) + i]; count++) {
                    collectFirstOfType(slot + 21 - 1, false);
                }
                for (int count = slotTypeCounts[i + 6]; count < flagBytes[(isUpperTier() ? 170 : 141) + i]; count++) {
                    collectFirstOfType(slot, false);
                }
            }
            // For every slot type whose collected bit is clear, compatible nodes are disabled and
            // their tile is cleared. Stat 3 is passed as the column and stat 2 as the row.
            if (!endlessMode) {
                for (int slot = 1; slot <= 6; slot++) {
                    if ((levelStationMask & 1 << slot) == 0) {
                        for (int node = 1; node <= stationCount; node++) {
                            if (isCompatibleType(slot, getStationField(node, 0))) {
                                setStationField(node, 0, 0);
                                setTileType(getStationField(node, 3), getStationField(node, 2), 0);
                            }
                        }
                    }
                }
            }
        }
        stopSoundTimer();
        updateAchievements(0, true);
        // The resume path (continue) sets up its own state and returns, skipping replaceState(4) and so
        // beginPlay: it loads the units' images itself. Clearing resumeSavedGame makes the next call
        // take the normal path. updateTileMask runs both before and
        // after loadGame, and saveAllowed is false during loadGame only in the tutorial.
        if (resumeSavedGame) {
            loadVisitorImages();
            resetPlayer();
            patienceSlowsLeft = endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15];
            heartGiftsLeft = 0;
            heartGiftRefillTimer = 0;
            updateTileMask(false);
            createTeam();
            resetCameraFollow();
            clearSprites();
            saveAllowed = !tutorialMode;
            loadGame();
            updateTileMask(false);
            updateAllSpeeds();
            saveAllowed = true;
            resumeSavedGame = false;
            return;
        }
        gameLoaded = false;
        replaceState(4);
    }

    private static void restartLevel(boolean restart) {
        // The palette is set up before the level state is reset.
        reloadLevelMap();
        initLevel(restart);
    }

    private static boolean showUnlockDialog() {
        // Only the first eligible dialog is shown per call. Its bit in word 18 is set before the
        // state is pushed, so each dialog appears at most once. Only index 1 (with a menu on top)
        // and index 3 (with a positive count) can qualify, and index 3 uses text 297.
        for (int menuIndex = 1; menuIndex <= 8; menuIndex++) {
            int flags;
            if ((menuIndex == 1 && topIsMenu() || menuIndex == 3 && (endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) > 0)
                    && ((flags = getOptionInt(18)) & 1 << menuIndex) == 0) {
                setOptionInt(18, flags | 1 << menuIndex);
                pushState(7);
                if (menuIndex == 2) {
                    enqueueDialog(99, menuIndex + 303 - 1, 1, -1);
                } else {
                    enqueueDialog(99, menuIndex + 295 - 1, 1, -1);
                }
                return true;
            }
        }
        return false;
    }

    private static boolean isUpperTier() {
        if (zoneTier == 1) {
            return true;
        }
        return false;
    }

    private static boolean hasHelper(int bit) {
        if (!isUpperTier()) {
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
     * Zones 0 to 4 (levels 1-50) are tier 0 and zones 5 to 9 are tier 1. zoneTier is set from this,
     * so isUpperTier holds exactly for zones above 4.
     */
    private static int tierOf(int zone) {
        if (zone > 4) {
            return 1;
        }
        return 0;
    }

    /**
     * Zones up to 4 hold ten levels each and later zones hold five, matching the ten-then-five
     * stage tiers in initLevel.
     */
    private static int zoneLevelCount(int zone) {
        if (zone > 4) {
            return 5;
        }
        return 10;
    }

    private static void enterMap() {
        deleteSavedGame();
        saveAllowed = false;
        launchTimer = 1001;
        launchPending = false;
        int pending = -1;
        levelAdvanced = false;
        // In endless mode the stage test reads -1, which counts as set. Only a pending advance
        // (flagBytes[152] > 0) moves both counters on, never past 75. It also sets levelAdvanced so
        // buildMap plays the advance.
        if (flagBytes[4] != 0 && (endlessMode ? (byte) -1 : flagBytes[5]) != 0) {
            if (flagBytes[152] > 0) {
                levelAdvanced = true;
                if (flagBytes[4] < 75) {
                    flagBytes[4]++;
                    flagBytes[5]++;
                }
                flagBytes[152] = 0;
                saveOptions();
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
            enqueueDialog(99, 241, 1, -1);
        }
        zoneTier = tierOf(selectedZone = zoneOfLevel(selectedLevel = flagBytes[5]));
        buildMap();
        for (int index = 0; index < clouds.length; index += 3) {
            // Each cloud is a triple. x (0 to 511) and y (0 to 191) are shifted to 14 fractional
            // bits, matching the 512 by 192 root node, followed by a kind from 1 to 4, with
            // nextRandom(n) below n.
            clouds[index] = nextRandom(512) << 14;
            clouds[index + 1] = nextRandom(192) << 14;
            clouds[index + 2] = nextRandom(4) + 1;
        }
        menuFlags = 0;
        // With nextRandom(2) giving 0 or 1, the rate is 8192, 16384 or 32768, that is 0.5, 1 or 2
        // in 14-bit fixed point.
        cloudSpeed = (nextRandom(2) + 1 << 14) / (nextRandom(2) + 1);
        startDueStory();
        bonusActive = false;
    }

    private static void startDueStory() {
        // The checks run in priority order, and the first match pushes state 3 and queues its
        // event script. If none match, nothing is queued.
        if (flagBytes[153] <= 0 && countCounterQueue() == 0 && !endlessMode) {
            setSubtreeEnabled(mapRoot, false);
            pushState(3);
            tutorialType = 0;
            startTutorial(0);
            tutorialTextBase = 348;
            tutorialImage = 1475;
            backgroundImage = 745;
            resetScript();
            scriptStepCount = 0;
            addRecord(0, 1, 1000);
            addRecord(1, 0, 40);
            addRecord(2, 0, 40);
            addRecord(3, 0, 40);
            addRecord(4, 0, 40);
            addRecord(5, 0, 40);
            addRecord(7, 1, 1000);
            tutorialStarting = false;
            return;
        }
        if (flagBytes[154] <= 0 && levelScore(50) > 0 && !endlessMode) {
            setSubtreeEnabled(mapRoot, false);
            pushState(3);
            tutorialType = 1;
            startTutorial(1);
            tutorialTextBase = 353;
            tutorialImage = 1477;
            backgroundImage = 745;
            resetScript();
            scriptStepCount = 0;
            addRecord(0, 1, 1000);
            addRecord(1, 0, 40);
            addRecord(2, 0, 40);
            addRecord(3, 0, 40);
            addRecord(4, 0, 40);
            addRecord(5, 0, 40);
            addRecord(6, 0, 40);
            addRecord(7, 1, 1000);
            tutorialStarting = false;
            return;
        }
        if (flagBytes[154] > 0 && flagBytes[153] <= 1 && levelScore(50) > 0 && !endlessMode && selectedLevel >= 51 && zoneZooms[5] == 16384 && focusProgress >= 65536) {
            setSubtreeEnabled(mapRoot, false);
            pushState(3);
            tutorialType = 2;
            startTutorial(2);
            tutorialTextBase = 328;
            tutorialImage = 1476;
            backgroundImage = 745;
            resetScript();
            scriptStepCount = 0;
            addRecord(0, 1, 1000);
            addRecord(1, 0, 40);
            addRecord(2, 0, 40);
            addRecord(3, 0, 40);
            addRecord(4, 0, 40);
            addRecord(7, 1, 1000);
            tutorialStarting = false;
            bonusActive = false;
            return;
        }
        if (flagBytes[154] <= 1 && levelScore(75) > 0 && !endlessMode) {
            setSubtreeEnabled(mapRoot, false);
            pushState(3);
            tutorialType = 3;
            startTutorial(3);
            tutorialTextBase = 332;
            tutorialImage = 30;
            tutorialSecondImage = 1478;
            backgroundImage = 745;
            resetScript();
            scriptStepCount = 0;
            addRecord(0, 1, 1000);
            addRecord(1, 0, 40);
            addRecord(2, 0, 40);
            addRecord(3, 0, 40);
            addRecord(10, 0, 40);
            addRecord(9, 0, 40);
            addRecord(11, 1, 1000);
            tutorialStarting = false;
            return;
        }
        if ((peekState() == 0 && rankFromPlayer() > -1 && rankFromPlayer() > flagBytes[181] ? 1 : 0) != 0 && isValidNode(mapRoot)) {
            setSubtreeEnabled(mapRoot, false);
            tutorialType = 4;
            startTutorial(4);
            // The icon ids follow the rank: rank 2 gives 317 and 924.
            tutorialTextBase = 316 + rankFromPlayer() - 1;
            tutorialImage = 923 + rankFromPlayer() - 1;
            resetScript();
            scriptStepCount = 0;
            addRecord(0, 1, 500);
            addRecord(1, 2, 500);
            addRecord(2, 1, 500);
            addRecord(3, 0, 40);
            addRecord(4, 3, 500);
            addRecord(5, 1, 500);
            tutorialStarting = false;
            pushState(3);
            return;
        }
    }

    private static void buildMap() {
        // The map built on an earlier visit goes first: the widget pool holds one map.
        if (isValidNode(mapRoot) && mapRoot > 0) {
            removeWidget(mapRoot, false);
            removeWidget(selectionBox, false);
        }
        selectedLevel = flagBytes[5];
        mapRoot = createNode(1, 0, 0, 30, 512, 192, true);
        for (int i = 0; i < 10; i++) {
            short left = zonePositions[i << 1];
            short top = zonePositions[(i << 1) + 1];
            int node;
            // Each 62 by 62 card is centred on the point from zonePositions entries 2i and 2i+1. Only
            // the current zone's card gets its item list.
            setFlagBit(node = createNamedNode(i + 100, mapRoot, "", left - 31, top - 31, 62, 62), 128, false);
            zoneNodes[i] = node;
            if (i == selectedZone) {
                buildLevelIcons(node, 0, 62, i);
            }
        }
        addMask(mapRoot, 896);
        addMask(mapRoot, 28672);
        setScrollLimits(mapRoot, -336, 0, 0, 0);
        setNodeProperty(mapRoot, 16, 100);
        setNodeProperty(mapRoot, 12, 200);
        setNodeProperty(mapRoot, 14, 65536);
        setNodeProperty(mapRoot, 15, 262144);
        setFlagBit(mapRoot, 128, false);
        setFlagBit(0, 128, false);
        boolean advanced = levelAdvanced;
        if (isValidNode(mapRoot)) {
            if (advanced) {
                int zone = zoneOfLevel(flagBytes[5]);
                // The left side is the stage's zero-based position in its zone. When an advance
                // lands on the first stage of a zone in tier 2 or above, the card is picked
                // without being moved.
                if (flagBytes[5] - 1 - zoneFirstLevel(zone) == 0
                        && (endlessMode ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) >= 2) {
                    focusZone(selectedZone);
                } else {
                    zoneTier = tierOf(selectedZone = zoneOfLevel(selectedLevel));
                    focusZone(selectedZone);
                    setPosition(zoneNodes[selectedZone], savedZoneScroll[0] - 25, 0);
                }
            } else {
                zoneTier = tierOf(selectedZone = zoneOfLevel(selectedLevel = flagBytes[5]));
                int offset = zoneFirstLevel(selectedZone);
                focusZone(selectedZone);
                int index;
                // This scrolls the card so the current stage's item is centred: the card's
                // half-width is subtracted and the item's half-width is added.
                if ((index = selectedLevel - offset - 1) >= 0 && hasMotion(zoneNodes[selectedZone])) {
                    int shift = -(getWidthOf(zoneNodes[selectedZone]) >> 1) + (getWidthOf(levelIcons[index]) >> 1);
                    setPosition(zoneNodes[selectedZone], -getX(levelIcons[index]) - shift, 0);
                }
            }
        }
        if (levelAdvanced) {
            levelAdvanced = false;
        }
        // selectionBox is the selection box. layoutLevelButtons either sizes it or parks it at (-1, -1)
        // with size 1.
        setPriority(selectionBox = createNode(1, 0, -1, -1, 1, 1, true), 2);
        layoutLevelButtons(true);
    }

    private static void buildLevelIcons(int parent, int unused, int x, int zone) {
        // Items from an earlier list are removed first, so only one zone's items exist at a time.
        // levelIcons must hold at least ten entries.
        for (int index = 0; index < levelIcons.length; index++) {
            if (levelIcons[index] > 0 && isValidNode(levelIcons[index])) {
                markRemoved(levelIcons[index]);
                levelIcons[index] = -1;
            }
        }
        int found = 0;
        // Items sit 25 apart starting at 25 * zoneLevelCount: ten items run from 250 to 475, five from
        // 125 to 225.
        int left = 25 * zoneLevelCount(zone);
        int unlockedZone = zoneOfLevel(flagBytes[4]);
        // This is the position of stage flagBytes[4] within its page; stage 37 with ten per page
        // gives 6.
        int slotOffset = (flagBytes[4] - 1) % zoneLevelCount(zone);
        int counter = 0;
        int baseOffset = zoneFirstLevel(zone);
        for (int slot = 1; slot <= zoneLevelCount(zone); slot++) {
            baseOffset++;
            // Ids are 10050 plus the stage number, since baseOffset is incremented before use.
            int node = createNamedNode(baseOffset + 10050, parent, "", left, 62, 25, 0);
            left += 25;
            levelIcons[slot - 1] = node;
            if (zone == unlockedZone) {
                if (counter == slotOffset) {
                    fitToChildren(parent);
                    found = 1;
                    addMask(parent, 896);
                }
                counter++;
            }
            setFlagBit(node, 128, false);
        }
        setNodeProperty(parent, 16, 256);
        setNodeProperty(parent, 12, 320);
        // fitToChildren runs exactly once per list. It runs at the item for flagBytes[4], adding
        // mask 896, or here when that stage lies on another zone.
        if (found == 0) {
            fitToChildren(parent);
        }
    }

    private static void layoutLevelButtons(boolean createButtons) {
        if (createButtons) {
            // Marker ids start at 20051.
            for (int index = 1; index <= levelButtons.length; index++) {
                levelButtons[index - 1] = createNamedNode(index + 20050, mapRoot, "", 0, 0, 1, 1);
                setFlagBit(levelButtons[index - 1], 128, false);
            }
            return;
        }
        if (selectedZone > -1) {
            int node = zoneNodes[selectedZone];
            for (int index = 0; index < levelButtons.length; index++) {
                int nodeX = getX(node);
                int nodeY = getY(node);
                int nodeW = getWidthOf(node);
                int nodeH = getHeightOf(node);
                int cx = nodeX + (nodeW >> 1);
                int cy = nodeY + (nodeH >> 1);
                // Packed point: x in the high 16 bits, y in the low 16 bits.
                int scaled = orbitPosition(levelIcons[index], 25 * zoneZooms[selectedZone] >> 14);
                // The radius is 25 scaled by zoneZooms in 14-bit fixed point: 16384 gives 25 and
                // 8192 gives 12.
                int px = (scaled >> 16) + cx;
                // Casting to short sign-extends the low 16 bits, so negative y offsets survive the
                // packing.
                int py = (short) scaled + cy;
                if (selectedZone == 9) {
                    px -= 20;
                }
                if (selectedZone == 8) {
                    py += 10;
                }
                // Markers beyond the page size are parked at (-1, -1).
                if (index >= zoneLevelCount(selectedZone)) {
                    setBounds(levelButtons[index], -1, -1, 1, 1);
                } else {
                    setBounds(levelButtons[index], px - 10, py - 6, 20, 13);
                    setPriority(levelButtons[index], 50);
                }
            }
            int widthNode = getWidthOf(node);
            int widthNode2 = getWidthOf(node);
            int sumW = sumX(node, 0);
            int sumH = sumY(node, 0);
            int ox = sumW + (widthNode >> 1);
            int oy = sumH + (widthNode2 >> 1);
            if (selectedZone == 9) {
                ox -= 20;
            }
            if (selectedZone == 8) {
                oy += 10;
            }
            // The 35 by 20 box is centred on (ox, oy).
            setBounds(selectionBox, ox - 17, oy - 10, 35, 20);
            return;
        }
        setBounds(selectionBox, -1, -1, 1, 1);
    }

    private static int getLevelNode(int index) {
        return levelIcons[index];
    }

    // Rotates the point (x, x) by angle; (angle >> 5) + 128 selects the cosine entry of the table.
    private static int rotatePoint(int angle, int x) {
        // The table has 512 entries, so angle >> 5 makes 16384 a full turn and the +128 offset a
        // quarter turn. The & 0x1ff mask wraps negative and oversized angles into range. With an
        // amplitude of 1 << 14, as the >> 14 implies, angle 0 returns (x, x) unchanged.
        return packPair(x * sinTable[(angle >> 5) + 128 & 0x1ff] - x * sinTable[angle >> 5 & 0x1ff] >> 14,
                x * sinTable[angle >> 5 & 0x1ff] + x * sinTable[(angle >> 5) + 128 & 0x1ff] >> 14);
    }

    private static int orbitPosition(int node, int radius) {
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
            int parentOffset = sumX(parent, 0) + (getWidthOf(parent) >> 1);
            // This is the distance from the parent's horizontal centre to the node's centre. It is
            // 0 when the node is not valid.
            result = sumX(nodeCopy, 0) + getWidthOf(nodeCopy) / 2 - parentOffset;
        }
        // Every 275 units of horizontal offset make one full turn of 16384, and an offset of 0
        // gives 4096, a quarter turn. Example: offset 25 gives 4096 - 409600 / 275 = 4096 - 1489 =
        // 2607. Division truncates toward zero for negative offsets.
        int angleFixed = 4096 - (result << 14) / 275;
        return rotatePoint(angleFixed, radius);
    }

    private static void paintObject(int object, int[] data, int pass, int x, int y, int width, int height) {
        if (!isValidNode(mapRoot)) {
            return;
        }
        if (!isMenuScrolling) {
            return;
        }
        int type = getNodeParam(object, 0);
        if (pass == 0) {
            if (object == mapRoot) {
                g2.setColor(13141716);
                g2.fillRect(0, 0, 176, 220);
                int mapX = 0;
                int mapY = 0;
                if (isValidNode(mapRoot)) {
                    mapX = getScreenX(mapRoot);
                    mapY = getScreenY(mapRoot);
                }
                int top = mapY + sumY(mapRoot, 0);
                int scroll = 0;
                if (isValidNode(mapRoot)) {
                    scroll = getAbsoluteX(mapRoot);
                }
                drawFrame(899, mapX + scroll, top, 20, 0);
                // The map background is two sprites placed side by side, 256 pixels apart.
                drawFrame(900, mapX + 256 + scroll, top, 20, 0);
                return;
            }
            if (type >= 100 && type < 110) {
                type -= 100;
                if (isValidNode(object) && isValidNode(mapRoot)) {
                    int shiftedX = x + getAbsoluteX(mapRoot);
                    int marker = type;
                    int scroll = 0;
                    // zonePositions holds an x,y pair of shorts for each marker 0-9, which come
                    // from types 100-109.
                    short markerX = zonePositions[marker << 1];
                    short markerY = zonePositions[(marker << 1) + 1];
                    if (isValidNode(mapRoot)) {
                        scroll = getAbsoluteX(mapRoot);
                    }
                    int top = markerY + sumY(mapRoot, 0);
                    drawFrame(marker + 903, markerX + getScreenX(mapRoot) + scroll, top + getScreenY(mapRoot), 3, 0);
                    return;
                }
            }
        } else if (pass == 1) {
            if (type >= 10050 && type <= 10125) {
                type -= 10050;
                setClipRect(0, 0, 176, 220);
                int level = type;
                if (isValidNode(mapRoot) && peekState() != 3 && object > -1) {
                    int zone = -1;
                    if (selectedZone > -1) {
                        zone = selectedZone;
                    } else if (focusedZone > -1) {
                        zone = focusedZone;
                    }
                    int zoneObject = zoneNodes[zone];
                    if (zoneZooms[zone] != 0) {
                        int centerX = sumX(zoneObject, 0) + (getWidthOf(zoneObject) >> 1);
                        int centerY = sumY(zoneObject, 0) + (getHeightOf(zoneObject) >> 1);
                        // packed offset: x in the high half, y in the low half
                        int offset = 0;
                        if (zone >= 0 && zone < 10) {
                            // zoneZooms[zone] moves between 0 and 16384, so the orbit radius grows from 0
                            // to 25 pixels as a zone zooms in. At half zoom, 25*8192>>14 = 12.
                            offset = orbitPosition(object, 25 * zoneZooms[zone] >> 14);
                        }
                        int levelIconX = centerX + (offset >> 16);
                        // The cast takes the low 16 bits as a signed value, so negative y offsets
                        // survive.
                        int levelIconY = centerY + (short) offset;
                        if (selectedZone == 9) {
                            levelIconX -= 20;
                        }
                        if (selectedZone == 8) {
                            levelIconY += 10;
                        }
                        int levelState = levelRank(level);
                        // levelScores holds three ints per level, starting at level 1. The checks
                        // run in order and the first match picks the icon, so the levelScores flag
                        // wins over level states 2 and 3. Levels above flagBytes[4] come next.
                        if (levelScores[(level - 1) * 3 + 2] > 0) {
                            drawFrame(916, levelIconX, levelIconY, 3, 0);
                            return;
                        }
                        if (levelState == 2) {
                            drawFrame(917, levelIconX, levelIconY, 3, 0);
                            return;
                        }
                        if (levelState == 3) {
                            drawFrame(915, levelIconX, levelIconY, 3, 0);
                            return;
                        }
                        if (level > flagBytes[4]) {
                            drawFrame(918, levelIconX, levelIconY, 3, 0);
                            return;
                        }
                        drawFrame(914, levelIconX, levelIconY, 3, 0);
                    }
                }
                return;
            }
            if (object == mapRoot) {
                if (selectedZone > -1 || focusedZone > -1) {
                    int zone = -1;
                    if (selectedZone > -1) {
                        zone = selectedZone;
                    } else if (focusedZone > -1) {
                        zone = focusedZone;
                    }
                    int zoneObject = zoneNodes[zone];
                    int anchorX = sumX(zoneObject, 0);
                    int anchorY = sumY(zoneObject, 0);
                    int sizeX = getHeightOf(zoneObject);
                    int sizeY = getHeightOf(zoneObject);
                    int pinX = anchorX + (sizeX >> 1) + (rotatePoint(8192, 25) >> 16);
                    int pinY = anchorY + (sizeY >> 1) + (short) rotatePoint(8192, 25);
                    if (zone == 9) {
                        pinX -= 20;
                    }
                    if (zone == 8) {
                        pinY += 10;
                    }
                    int pinTop = pinY - 10;
                    int phase = spriteClock / 10 % 100;
                    int frame = unitBaseStat(1, 0);
                    int angle;
                    // short bounce every fifth second
                    if ((angle = phase * 16384 / 100) >= 0 && spriteClock / 1000 % 5 == 0) {
                        int bounce;
                        // bounce = angle*7>>14 runs from 0 to 6, and values of 4 and up fold back
                        // as 6-bounce. Over one phase the offset runs 0,1,2,3,2,1,0.
                        if ((bounce = angle * 7 >> 14) >= 4) {
                            bounce = 6 - bounce;
                        }
                        frame = bounce + unitBaseStat(1, 2) + unitBaseStat(1, 3);
                    }
                    drawFrame(818, pinX, pinTop, 17, 0);
                    drawSymbol(frame, pinX, pinTop, 0);
                }
                if (isValidNode(mapRoot) && mapRoot != -1) {
                    for (int n = 0; n < clouds.length; n += 3) {
                        // Cloud coordinates are stored scaled by 16384. Each cloud takes three
                        // ints: x, y and a 1-based kind.
                        int cloudX = clouds[n] / 16384;
                        int cloudY = clouds[n + 1] / 16384;
                        drawFrame(clouds[n + 2] - 1 + 919, cloudX + getScreenX(mapRoot), cloudY + getScreenY(mapRoot), 3, 0);
                    }
                }
                drawHudBand(178);
                String template = texts[154];
                // Centres font 3 vertically in a 16-pixel band.
                int textY = (16 - getFontHeight(3)) / 2;
                int spaceWidth = measureText(3, " ");
                int zone = -1;
                if (selectedZone > -1) {
                    zone = selectedZone;
                } else if (focusedZone > -1) {
                    zone = focusedZone;
                }
                if (zone > -1) {
                    String zoneName = texts[zone + 306];
                    if (selectedLevel > -1 && selectedZone > -1) {
                        // The shown number is 1-based within the zone; for example, level 31 in
                        // zone 3 shows 1.
                        String levelText = replacePlaceholder(template, "" + (selectedLevel - zoneFirstLevel(selectedZone)), 1);
                        String fullText = zoneName + levelText;
                        int fullWidth;
                        // 156 leaves a 10-pixel margin on each side of the 176-pixel width. Wider
                        // text goes to drawScrollingText.
                        if ((fullWidth = measureText(4, fullText)) < 156) {
                            drawText(3, zoneName, 88 - fullWidth / 2, textY, 20);
                            drawText(4, levelText, spaceWidth + 88 - fullWidth / 2 + measureText(4, zoneName), textY, 20);
                        } else {
                            drawScrollingText(fullText, 3, textY, 156);
                        }
                    } else {
                        drawText(3, zoneName, 88 - measureText(4, zoneName) / 2, textY, 20);
                    }
                }
                String totalLabel = texts[304];
                int totalWidth = measureText(4, totalLabel + formatNumberLabel(getOptionInt(isUpperTier() ? 156 : 6)));
                drawText(3, totalLabel, 88 - totalWidth / 2, textY + getFontHeight(4), 20);
                drawText(4, formatNumberLabel(getOptionInt(isUpperTier() ? 156 : 6)), 88 - totalWidth / 2 + measureText(4, totalLabel), textY + getFontHeight(4), 20);
                if (peekState() == 3 && isHintPending()) {
                    paintTutorial();
                }
            }
        }
    }

    private static void confirmLevelSelection() {
        if (selectedZone > -1 && selectedLevel > -1) {
            heartGiftsLeft = 0;
            heartGiftRefillTimer = 0;
            savedZoneScroll[0] = getScreenX(zoneNodes[selectedZone]);
            // The stored level is kept within 1..flagBytes[4]. In endless mode the requirement
            // check gets -1 instead of the level.
            flagBytes[5] = (byte) clamp(selectedLevel, 1, flagBytes[4]);
            if (checkLevelRequirement(endlessMode ? -1 : (int) flagBytes[5]) > 0) {
                openDialog(2);
                return;
            }
            launchTimer = 0;
            launchPending = true;
        }
    }

    private static void focusZone(int zone) {
        if (!isValidNode(mapRoot)) {
            return;
        }
        // (88, 110) is the centre of the 176x220 screen. Resetting focusProgress restarts its climb
        // to 65536.
        alignTo(zoneNodes[zone], 88, 110, 3);
        focusProgress = 0;
    }

    private static void selectZone(int id) {
        int previousZone = selectedZone;
        zoneTier = tierOf(selectedZone = id - 100);
        buildLevelIcons(zoneNodes[selectedZone], 0, 62, selectedZone);
        // Coming back from a higher zone starts on this zone's far end, and coming from a lower
        // zone starts at its near end. Reselecting the same zone leaves selectedLevel alone.
        if (previousZone > selectedZone) {
            selectedLevel = zoneFirstLevel(selectedZone) + zoneLevelCount(selectedZone) - 1;
            setPosition(zoneNodes[selectedZone], -2500, 0);
            return;
        }
        if (previousZone < selectedZone) {
            selectedLevel = zoneFirstLevel(selectedZone);
            // The offset shrinks with the level count; for example, 10 levels give -25*10+37 =
            // -213.
            setPosition(zoneNodes[selectedZone], -25 * zoneLevelCount(selectedZone) + 37, 0);
        }
    }

    private static void leaveMap() {
        clearLayerFlags(mapRoot, 896);
        for (int n = 0; n < 10; n++) {
            removeMask(zoneNodes[n], 896);
            removeMask(zoneNodes[n], 28672);
        }
        // focusedZone keeps the map's label and pin on the zone just left while nothing is selected.
        focusedZone = selectedZone;
        selectedZone = -1;
    }

    private static void updateMap() {
        if (!isValidNode(mapRoot)) {
            return;
        }
        int zone = -1;
        if (selectedZone > -1) {
            zone = selectedZone;
        } else if (focusedZone > -1) {
            zone = focusedZone;
        }
        // Recentres once the zone's anchor comes within 25 pixels of the 176-wide view, using the
        // same 25..151 window on both axes.
        if (textLaidOut && (sumX(zoneNodes[zone], 0) < 25 || sumX(zoneNodes[zone], 0) > 151
                || sumY(zoneNodes[zone], 0) < 25 || sumY(zoneNodes[zone], 0) > 151)) {
            alignTo(zoneNodes[zone], 88, 110, 3);
        }
        for (int n = 0; n < 10; n++) {
            if (n == selectedZone) {
                // Only the selected zone zooms toward 16384, and every other zone shrinks back to
                // 0.
                zoneZooms[n] = moveToward(zoneZooms[n], 16384, 64, 1024);
            } else {
                zoneZooms[n] = moveToward(zoneZooms[n], 0, 64, 1024);
            }
        }
        if (focusProgress < 65536) {
            focusProgress = moveToward(focusProgress, 65536, 64, 1024);
        }
        if (selectedZone > -1) {
            updateCamera(false);
        }
    }

    private static void updateClouds(int step) {
        if (!isValidNode(mapRoot)) {
            return;
        }
        int stepX = fixedMul(sinTable[128], cloudSpeed);
        int stepY = fixedMul(sinTable[0], cloudSpeed);
        for (int n = 0; n < clouds.length; n += 3) {
            int kind = clouds[n + 2] - 1;
            int speed = 16384;
            // Kinds 0 and 1 drift at half speed, 8192 against the full 16384.
            if (kind < 2) {
                speed = 8192;
            }
            clouds[n] += fixedMul(stepX, speed);
            clouds[n + 1] += fixedMul(stepY, speed);
            // wrap around to the left edge
            if (clouds[n] > 9617408) {
                clouds[n] = -1228800;
            }
        }
        // At 25 per call the launch waits 40 calls. launchPending is cleared before the level info
        // (state 2) opens, so it opens only once.
        if (launchTimer < 1000) {
            launchTimer += 25;
            return;
        }
        if (launchPending) {
            launchPending = false;
            saveAllowed = true;
            pushState(2);
        }
    }

    private static int zoneOfLevel(int level) {
        int zone;
        if (level > 50) {
            // Levels 1-50 fill zones 0-4 ten at a time, and later levels fill zones of five. For
            // example, level 37 gives zone 3 and level 58 gives 5 + 7/5 = zone 6.
            zone = 5 + (level - 51) / 5;
        } else {
            zone = (level - 1) / 10;
        }
        return zone;
    }

    /**
     * Returns one below the first level that zoneOfLevel puts in the zone: zone 3 gives 30 (level
     * 31 is its first) and zone 6 gives 55. Subtracting it from a level gives a 1-based number
     * within the zone.
     */
    private static int zoneFirstLevel(int zone) {
        int level;
        if (zone < 5) {
            level = zone * 10;
        } else {
            level = 50 + (zone - 5) * 5;
        }
        return level;
    }

    private static void releaseShop() {
        // After release, refreshPrices, getSelectedPrice and getItemPrice's callers need these
        // arrays allocated again.
        itemPrices = null;
        bonusSlots = null;
        slotTypeCounts = null;
    }

    private static int getItemTextIndex() {
        int slot;
        if ((slot = findSlotAt(cursorCol, cursorRow)) == 0) {
            return -1;
        }
        int type;
        if ((type = getStationField(slot, 0)) >= 1 && type <= 6) {
            // Each pair of text entries holds a name and then a description, which showItemInfo
            // reads as textIndex and textIndex+1. Types 21-26 and 1-6 interleave in steps of four:
            // type 21 uses 183/184, type 1 uses 185/186, and type 22 uses 187/188.
            return 185 + ((type - 1) << 2);
        }
        if (type >= 21 && type <= 26) {
            return 183 + ((type - 21) << 2);
        }
        // These conditions mirror getItemPrice, so any slot with a price also gets a text. Change
        // both together. Upgrade levels 0-3 map to texts 207, 209, 211 and 213.
        if (type == 8 && (endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) < 4) {
            return 207 + ((endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) << 1);
        }
        if (type == 9 && (endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15]) < 4) {
            return 215 + ((endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15]) << 1);
        }
        if (type == 17 && (isUpperTier() ? flagBytes[160] : flagBytes[14]) < 3) {
            return 223 + ((isUpperTier() ? flagBytes[160] : flagBytes[14]) << 1);
        }
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!hasHelper(upgrade = type - 18)) {
                return 229 + (upgrade << 1);
            }
        } else {
            if (type >= 27 && type <= 30 && !isItemOwned(type)) {
                // Types 27 and 29 share texts 235/236, and types 28 and 30 share 237/238.
                return 235 + ((type - 27) % 2 << 1);
            }
            // In endless mode, the top bit of endlessUnlocks stands in for the saved ownership
            // byte.
            if (type == 31 && (endlessMode ? (endlessUnlocks & 0x80000000) == 0 : (isUpperTier() ? flagBytes[180] : flagBytes[151]) <= 0)) {
                return 239;
            }
        }
        return -1;
    }

    private static void refreshPrices() {
        // Index 0 is the "no slot" result of findSlotAt, so an empty cursor reads -1. itemPrices
        // must hold stationCount+1 entries.
        itemPrices[0] = -1;
        for (int slot = 1; slot <= stationCount; slot++) {
            itemPrices[slot] = getItemPrice(slot);
        }
        refreshShop(true);
    }

    private static boolean hasBuyableItem() {
        for (int slot = 1; slot <= stationCount; slot++) {
            // Reads prices live instead of the itemPrices cache, so it works before refreshPrices.
            if (getItemPrice(slot) > 0) {
                return true;
            }
        }
        return false;
    }

    private static int getSelectedPrice() {
        int slot = findSlotAt(cursorCol, cursorRow);
        return itemPrices[slot];
    }

    private static int getItemPrice(int slot) {
        if (slot == 0) {
            return -1;
        }
        // Slot n is on sale only if bit n-1 of onSaleMask is set; for example, slot 1 tests bit 0. A
        // price of -1 means nothing to buy.
        if ((onSaleMask & (1 << (slot - 1))) == 0) {
            return -1;
        }
        int type;
        if ((type = getStationField(slot, 0)) >= 1 && type <= 6) {
            return itemPriceTable[((type - 1) << 1) + 1];
        }
        if (type >= 21 && type <= 26) {
            return itemPriceTable[(type - 21) << 1];
        }
        if (type == 8 && (endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) < 4) {
            // itemPriceTable layout: types 21-26 use even indices 0-10 and types 1-6 the odd indices
            // 1-11 beside them; type 8 levels use 12-15, type 9 levels 16-19, type 17 levels
            // 20-22, types 18-20 use 23-25, types 27-30 use 26-29 and type 31 uses 30.
            return itemPriceTable[12 + (endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16])];
        }
        if (type == 9 && (endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15]) < 4) {
            return itemPriceTable[16 + (endlessMode ? levelBonus : isUpperTier() ? (int) flagBytes[161] : (int) flagBytes[15])];
        }
        if (type == 17 && (isUpperTier() ? flagBytes[160] : flagBytes[14]) < 3) {
            return itemPriceTable[20 + (isUpperTier() ? flagBytes[160] : flagBytes[14])];
        }
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!hasHelper(upgrade = type - 18)) {
                return itemPriceTable[upgrade + 23];
            }
        } else {
            if (type >= 27 && type <= 30 && !isItemOwned(type)) {
                return itemPriceTable[type + 26 - 27];
            }
            if (type == 31 && (endlessMode ? (endlessUnlocks & 0x80000000) == 0 : (isUpperTier() ? flagBytes[180] : flagBytes[151]) <= 0)) {
                return itemPriceTable[30];
            }
        }
        return -1;
    }

    private static void closeShop() {
        purchasePending = false;
    }

    private static boolean isSelectionBlocked() {
        int slot;
        int type;
        // Type 18 cannot be picked while upgrade A is still at level 0.
        if ((type = (slot = findSlotAt(cursorCol, cursorRow)) > 0 ? getStationField(slot, 0) : 0) == 18
                && (endlessMode ? coinReserve : isUpperTier() ? (int) flagBytes[162] : (int) flagBytes[16]) == 0) {
            return true;
        }
        return false;
    }

    private static boolean showItemInfo() {
        int price = getSelectedPrice();
        int textIndex = getItemTextIndex();
        int slot;
        int type = (slot = findSlotAt(cursorCol, cursorRow)) > 0 ? getStationField(slot, 0) : 0;
        if (textIndex >= 0) {
            // Types 18-20 use texts[179] as their template; all others use texts[178].
            // Placeholders 1-3 take name, description and price.
            String template = type >= 18 && type <= 20 ? texts[179] : texts[178];
            String withName = replacePlaceholder(template, texts[textIndex], 1);
            String withDescription = replacePlaceholder(withName, texts[textIndex + 1], 2);
            replacePlaceholder(withDescription, formatNumberLabel(price), 3);
            purchasePending = false;
            enqueueDialog(99, 7697781, 1, 2);
            return true;
        }
        return false;
    }

    private static void collectSlot(int slot, boolean keepSlot, byte[] counts) {
        if (slot > 0) {
            int type = getStationField(slot, 0);
            int tileX = getStationField(slot, 3);
            int tileY = getStationField(slot, 2);
            // Negative tile coordinates leave both the slot and the map unchanged.
            if (tileX >= 0 && tileY >= 0) {
                if (type >= 21 && type <= 26) {
                    // counts gets 0-5 for types 21-26 and 6-11 for types 1-6, so it needs at least
                    // 12 entries.
                    if (counts != null) {
                        counts[type - 21]++;
                    }
                    // Types 21-26 become 1-6 and types 1-6 become 11-16. With keepSlot the tile
                    // still changes, but the slot keeps its old type.
                    type -= 20;
                } else if (type >= 1 && type <= 6) {
                    if (counts != null) {
                        counts[6 + (type - 1)]++;
                    }
                    type += 10;
                }
                if (!keepSlot) {
                    setStationField(slot, 0, type);
                }
                setTileType(tileX, tileY, type);
            }
        }
    }

    private static int collectFirstOfType(int type, boolean keepSlot) {
        for (int slot = 1; slot <= stationCount; slot++) {
            if (getStationField(slot, 0) == type) {
                collectSlot(slot, keepSlot, null);
                return slot;
            }
        }
        // Slots are 1-based, so 0 means no slot of that type.
        return 0;
    }

    private static void stopCurrentSound() {
        stopSound();
        if (activeSound > -1 && activeSound == currentSound) {
            stopSound();
        }
        // Clearing activeSound lets the next playSound with the same id start again.
        activeSound = -1;
    }

    private static void playSound(int soundId, int loops) {
        // While flagBytes[2] is 0, the request is only remembered. activeSound stays -1, so the
        // same id plays once this check passes.
        if (flagBytes[2] == 0) {
            activeSound = -1;
            lastSoundRequest = soundId;
            return;
        }
        // Asking again for the sound already marked active does not restart it.
        if (activeSound != soundId) {
            activeSound = soundId;
            lastSoundRequest = soundId;
            requestedLoops = loops;
            stopSound();
            int loopCount = requestedLoops;
            byte format = byteTable[soundId + 2422];
            // activeSound is already set here, so an unplayable format also suppresses repeats of
            // the same id.
            if (flagBytes[0] == 0 || format == 0) {
                return;
            }
            // a higher priority sound is still playing
            if (200 < soundPriority && (soundLoops <= 0 || gameClock < soundStartTime + soundLoops * soundDuration)) {
                return;
            }
            stopSound();
            short resource = shortTable[soundId + 2527];
            switch (format) {
                case 1:
                    playSound(resource, "audio/midi", loopCount);
                    break;
                case 3:
                    playSound(resource, "audio/x-wav", loopCount);
                    break;
                case 4:
                    playSound(resource, "audio/amr", loopCount);
                    break;
                case 9:
                    playSound(resource, "audio/mpeg", loopCount);
                    break;
                case 11:
                    // A tone sequence runs on the device tone player. Any failure is dropped, but
                    // the bookkeeping below is still updated.
                    stopSound();
                    try {
                        (player = Manager.createPlayer("device://tone")).realize();
                        ToneControl control = (ToneControl) player.getControl("ToneControl");
                        control.setSequence(soundData[resource]);
                        setVolume(flagBytes[2]);
                        player.start();
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
            }
            currentSound = soundId;
            soundStartTime = gameClock;
            soundPriority = 200;
            soundDuration = intTable[soundId + 104];
            soundLoops = loopCount;
        }
    }

    private static int introImage(int page) {
        switch (page) {
            case 1:
                return 727;
            case 2:
                return 29;
            default:
                return -1;
        }
    }

    private static int introImageWidth(int page) {
        int image;
        if ((image = introImage(page)) < 0) {
            return -1;
        }
        return getImageWidth(image);
    }

    private static void updateIntro() {
        updateTiming();
        introTime += frameTime;
        if (introPage == 0) {
            // Page 0 is a delay of 25 time units before the first image.
            if (introTime < 25) {
                return;
            }
            introPage++;
            introTime -= 25;
        }
        int image;
        if ((image = introImage(introPage)) < 0) {
            if (introTime >= 25) {
                // Past the last image, a synthetic key press ends the intro.
                instance.keyPressed(shortTable[19] - 50);
            }
            return;
        }
        int imageWidth = introImageWidth(introPage);
        // The image moves one pixel left per 11 time units. Leftover time carries over, so slow
        // frames catch up with several steps.
        while (!introPaused && introTime > 11) {
            if (--introX < -imageWidth) {
                introPage++;
                // The next page starts to the right of the screen, offset by half its width. image
                // = -1 keeps the finished page from drawing this frame.
                introX = 176 + introImageWidth(introPage) / 2;
                image = -1;
            }
            // pause once the image reaches the screen centre
            if (introX == 88) {
                introPaused = true;
            }
            introTime -= 11;
        }
        // The centre pause lasts 750 time units.
        if (introPaused && introTime > 750) {
            introPaused = false;
            introTime -= 750;
        }
        if (image > 0) {
            drawFrame(image, introX, 110, 3, 0);
        }
    }

    private static void resetScript() {
        scriptStepIndex = -1;
        waitingForKey = true;
        scriptEnded = false;
        scriptStepCount = 0;
        scriptClock = 0;
        stepWaitTime = 0;
        fillMinusOne(scriptSteps, -1);
    }

    private static void addRecord(int action, int mode, int duration) {
        // Each record takes three ints. No bound is checked, so scriptSteps must hold
        // 3*(scriptStepCount+1) entries.
        int offset = scriptStepCount * 3;
        scriptSteps[offset] = action;
        scriptSteps[offset + 1] = mode;
        scriptSteps[offset + 2] = duration;
        scriptStepCount++;
    }

    private static boolean hasScriptSteps() {
        // resetScript fills scriptSteps with -1, so a first field above -1 means at least one record
        // was added.
        if (scriptSteps[0] > -1) {
            return true;
        }
        return false;
    }

    private static int stepStartTime() {
        int total = 0;
        // Sums only the first scriptStepIndex records, not scriptStepCount. After resetScript the limit
        // is -1 and the sum is 0.
        for (int n = 0; n < scriptStepIndex * 3; n += 3) {
            total += scriptSteps[n + 2];
        }
        return total;
    }

    private static void nextStep() {
        int index = ++scriptStepIndex * 3;
        // An action of −1 ends the list. Mode 0 holds the step until a key releases it.
        if (scriptSteps[index] == -1) {
            finishSteps();
            scriptEnded = true;
        } else if (scriptSteps[index + 1] == 0) {
            waitingForKey = true;
        }
        // stepWaitTime (the wait time) restarts with every step.
        stepWaitTime = 0;
    }

    // Progress of the step with the given action, 16384 meaning complete
    private static int stepProgress(int action) {
        if (!isTutorialActive()) {
            return -1;
        }
        int found = -1;
        // Only the first step with the given action counts.
        for (int k = 0; k < scriptSteps.length; k += 3) {
            if (scriptSteps[k] == action) {
                found = k;
                break;
            }
        }
        if (found == -1) {
            return -1;
        }
        int startTime = stepStartTime();
        int duration = scriptSteps[found + 2];
        if (scriptSteps[found + 1] == 1) {
            // Linear and unclamped, so values below 0 or above 16384 come back before the step
            // starts or after it ends. In every mode the duration must not be zero.
            return 16384 * (scriptClock - startTime) / duration;
        }
        if (scriptSteps[found + 1] == 2) {
            int elapsed = scriptClock - startTime;
            if (elapsed < 0) {
                return 0;
            }
            if (elapsed > duration) {
                return 16384;
            }
            int slope = (0 - 65536) / duration;
            // This is an integer form of the ease-out curve 2t − t². The slope is scaled by 65536,
            // and 131072 stands for 2.0. For duration 1000 and elapsed 500, the slope is −65,
            // eased is 752 and the result is 12320, about three quarters. The product fits an int
            // only while elapsed stays below 16384.
            int eased = elapsed * (slope * elapsed + 131072) >> 16;
            return 16384 * eased / duration;
        }
        if (scriptSteps[found + 1] == 3) {
            int elapsed = scriptClock - startTime;
            // This ease-in stays at zero for the first quarter. Eased is negative until elapsed
            // reaches duration / 4, and it equals duration at the end. For duration 1000 and
            // elapsed 500, (1000 − 500) / 3 = 166, which gives 2719.
            int eased = (elapsed * 4 * elapsed / duration - elapsed) / 3;
            if (eased < 0) {
                return 0;
            }
            if (eased > duration) {
                return 16384;
            }
            return 16384 * eased / duration;
        }
        return -1;
    }

    private static int currentStepAction() {
        // Before the first step, scriptStepIndex is negative and both getters return −1.
        if (scriptStepIndex < 0) {
            return -1;
        }
        int index = scriptStepIndex * 3;
        return scriptSteps[index];
    }

    private static int currentStepMode() {
        if (scriptStepIndex < 0) {
            return -1;
        }
        int index = scriptStepIndex * 3;
        return scriptSteps[index + 1];
    }

    private static boolean isStepHeld() {
        // A step is held while waiting for a key or after the list has ended.
        if (!waitingForKey && !scriptEnded) {
            return false;
        }
        return true;
    }

    private static void startTutorial(int type) {
        if (tutorialLayout == null) {
            tutorialLayout = readShortArray(0, 102, 228, (short[]) null);
        }
        if (type == 0 || type == 2) {
            playMusic(6);
            loadImageGroup(4);
        } else if (type == 1 || type == 3) {
            playMusic(7);
            loadImageGroup(5);
        }
        // Types 0 and 2 share music, sounds and counter 153. Types 1 and 3 share counter 154. Type
        // 4 gets none of these here and is counted in 181 when it ends. As bytes, these counters
        // wrap to −128 after 127.
        if (type != 0 && type != 2) {
            if (type == 1 || type == 3) {
                flagBytes[154]++;
            }
        } else {
            flagBytes[153]++;
        }
        tutorialStarting = true;
    }

    private static void releaseTutorial() {
        if (tutorialStarting) {
            tutorialStarting = false;
        }
        // Dropping the layout makes the next startTutorial load it again.
        tutorialLayout = null;
    }

    private static void updateTutorial() {
        if (isTutorialActive()) {
            int index = scriptStepIndex * 3;
            int duration = scriptSteps[index + 2];
            // While a step is held, time goes to stepWaitTime, so the tutorial clock stands still and
            // timed steps do not end.
            if (isStepHeld()) {
                stepWaitTime += 20;
            } else {
                scriptClock += 20;
                // A step ends once the clock reaches its start time plus its duration.
                if (duration + stepStartTime() <= scriptClock) {
                    nextStep();
                }
            }
        }
        int action = currentStepAction();
        if (isOverlayTutorial()) {
            // In the overlay tutorial, action 3 reopens the text popup whenever none is showing.
            if (action == 3 && (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0)) {
                enqueueDialog(11, tutorialTextBase, -1, -1);
                advancePopups();
            }
        } else if (currentStepMode() == 0 && action != 9 && (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0)) {
            if (getBubbleType() != 5) {
                // Text wraps at nine tenths of the bubble image width, capped at 176. A 200-wide
                // image gives 158.
                popupTextWidth = min(getImageWidth(getBubbleBottomImage()), 176) * 9 / 10;
            } else {
                int offset = layoutOffset();
                // A layout width of 200 becomes 50 here, so the frame is 90 wide and text wraps at
                // 81.
                frameWidth = (tutorialLayout[offset + 4] << 8 >> 10) + 40;
                popupTextWidth = frameWidth * 9 / 10;
            }
            enqueueDialog(11, tutorialTextBase + tutorialPage, -1, -1);
            // The frame height follows the wrapped text height plus 5.
            frameHeight = boxHeight + 5;
        }
        if (scriptEnded) {
            endTutorial();
        }
    }

    private static void paintTutorial() {
        int action = currentStepAction();
        if (isOverlayTutorial() && action > 0 && action <= 4 && tutorialImage > -1) {
            int offset = 0;
            int slideAction = currentStepAction();
            if (slideAction == 1) {
                // Action 1 slides the image up from 110 below the centre to the centre as progress
                // reaches 16384. At half progress it is drawn at y 165.
                offset = (16384 - clamp(stepProgress(1), 0, 16384)) * -110 >> 14;
            } else if (slideAction == 4) {
                // Action 4 moves the image up by as much as 220, which ends at y −110, above the
                // screen.
                offset = clamp(stepProgress(4), 0, 16384) * 220 >> 14;
            }
            getImageWidth(tutorialImage);
            drawFrame(tutorialImage, 88, 110 - offset, 3, 0);
        }
        if (isScreenTutorial()) {
            g2.setColor(35715);
            g2.fillRect(0, 0, 176, 220);
            if (tutorialImage > -1) {
                drawFrame(backgroundImage, 88, 110, 3, 1);
                int backgroundWidth = getImageWidth(backgroundImage);
                if (tutorialType == 1) {
                    int imageY = min(110 + backgroundWidth / 2, 220);
                    drawFrame(tutorialImage, 88, imageY, 33, 0);
                } else if (tutorialType == 3) {
                    if (action < 8) {
                        int imageY = min(110 + getImageHeight(backgroundImage) / 2, 220);
                        drawFrame(tutorialImage, 88, imageY, 33, 0);
                    } else if (action == 8) {
                        drawFrame(tutorialImage, 88, 220, 33, 0);
                        drawPointer(61, 55);
                        drawFrame(tutorialSecondImage, 88, 110, 3, 0);
                    } else {
                        drawPointer(61, 55);
                        drawFrame(tutorialSecondImage, 88, 110, 3, 0);
                    }
                } else {
                    drawFrame(tutorialImage, 88, 110, 3, 0);
                }
            }
        }
        if (currentStepMode() == 0 && dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0) {
            int position = getBubblePosition();
            // The packed position holds x in the upper 16 bits and y in the lower 16. The short
            // cast sign-extends y.
            int x = position >> 16;
            int y = (short) position;
            int type = getBubbleType();
            int originX = x;
            int originY = y;
            int topImage = getBubbleTopImage();
            int bottomImage = getBubbleBottomImage();
            int boxHeight;
            int boxWidth;
            if (type != 5) {
                boxHeight = bubbleHeight(GameScreen.boxHeight);
                boxWidth = getImageWidth(bottomImage);
                popupTextWidth = min(getImageWidth(bottomImage), 176) * 9 / 10;
                int maxHeight = getMaxTextHeight();
                if ((type == 3 || type == 1) && GameScreen.boxHeight > maxHeight) {
                    // When the text is taller than the layout allows, bubble types 1 and 3 move up
                    // by the excess. The text position is raised by the same amount further down
                    // so both stay aligned.
                    y -= GameScreen.boxHeight - maxHeight;
                }
                getImageWidth(bottomImage);
                if (textBoxWidth == popupTextWidth) {
                    int top = y - getImageHeight(topImage);
                    int height = GameScreen.boxHeight;
                    int bubbleType = getBubbleType();
                    int bubbleTop = getBubbleTopImage();
                    int bubbleBottom = getBubbleBottomImage();
                    int middle = getBubbleMiddleImage();
                    int middleTop = middle - 1;
                    int middleBottom = middle + 1;
                    g2.setColor(16777215);
                    // For types 1 and 2 the side pieces sit flush with the top image. Other types
                    // inset them by 2 on each side.
                    int margin = bubbleType != 1 && bubbleType != 2 ? 2 : 0;
                    int innerWidth = getImageWidth(bubbleTop) - (margin << 1);
                    // This is the space between the two cap images, and only whole middle segments
                    // fill it.
                    int fill = bubbleHeight(height) - getImageHeight(middleTop) - getImageHeight(middleBottom);
                    int rows = fill / getImageHeight(middle);
                    int topType;
                    drawFrame(bubbleTop, x, top, 20,
                            isOverlayTutorial() ? 5 : (topType = getBubbleType()) == 1 ? getBubblePalette()
                                    : topType != 2 && topType != 4 ? topType == 3 ? 5 : 0 : getBubblePalette());
                    int sideX = x + margin;
                    int sideY = top + getImageHeight(bubbleTop);
                    drawFrame(middleTop, sideX, sideY, 24, 4);
                    drawFrame(middleTop, sideX + innerWidth, sideY, 20, 0);
                    sideY += getImageHeight(middleTop);
                    for (int row = 0; row < rows; row++) {
                        drawFrame(middle, sideX, sideY, 24, 4);
                        drawFrame(middle, sideX + innerWidth, sideY, 20, 0);
                        sideY += getImageHeight(middle);
                    }
                    drawFrame(middleBottom, sideX, sideY, 24, 4);
                    drawFrame(middleBottom, sideX + innerWidth, sideY, 20, 0);
                    int bottomX = sideX - margin;
                    int bottomY = sideY + getImageHeight(middleBottom);
                    int bottomType;
                    drawFrame(bubbleBottom, bottomX, bottomY, 20, (bottomType = getBubbleType()) == 1 ? getBubblePalette()
                            : bottomType == 2 ? 5 : bottomType == 3 ? getBubblePalette() : 0);
                    int fillX = bottomX + margin;
                    int fillHeight = getImageHeight(middle) * rows + getImageHeight(middleTop) + getImageHeight(middleBottom);
                    g2.fillRect(fillX, bottomY - fillHeight, innerWidth, fillHeight);
                }
            } else {
                int shownWidth = frameWidth;
                int shownHeight = frameHeight;
                if (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0) {
                    return;
                }
                DialogEntry popup = dialogQueue[dialogHead];
                int scale = 16384;
                if (popup.stage == 1 && popup.showDuration > 0) {
                    // Progress of opening or closing is a 14-bit fraction. While closing, it
                    // counts down from 16384 as the timer runs.
                    scale = (popup.stageTime << 14) / popup.showDuration;
                } else if (popup.stage == 3 && popup.hideDuration > 0) {
                    scale = (popup.hideDuration - popup.stageTime << 14) / popup.hideDuration;
                }
                // Grow or shrink the frame around its centre while the popup opens or closes
                if (scale < 16384) {
                    int scaledWidth = shownWidth * bounceScale(scale, 0) >> 14;
                    int scaledHeight = shownHeight * bounceScale(scale, 1) >> 14;
                    // Shifting by half the lost size keeps the frame on its centre.
                    x += shownWidth - scaledWidth >> 1;
                    y += shownHeight - scaledHeight >> 1;
                    shownWidth = scaledWidth;
                    shownHeight = scaledHeight;
                }
                drawNinePatch(744, x, y, shownWidth, shownHeight, true, 11918570);
                popupTextWidth = frameWidth * 9 / 10;
                boxWidth = frameWidth;
                boxHeight = frameHeight;
            }
            int offsetY = 0;
            int offsetX = 0;
            if (type != 5) {
                offsetX = boxWidth - textBoxWidth >> 1;
                offsetY = boxHeight - GameScreen.boxHeight >> 1;
            } else {
                if (GameScreen.boxHeight < boxHeight) {
                    offsetY = (boxHeight - GameScreen.boxHeight) / 2;
                }
                if (textBoxWidth < boxWidth) {
                    offsetX = (boxWidth - textBoxWidth) / 2;
                }
            }
            if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0) {
                if (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0) {
                    return;
                }
                DialogEntry popup = dialogQueue[dialogHead];
                // For type 5 the text is hidden while the popup opens or closes, so only the frame
                // animates.
                if (type != 5 || popup.stage != 1 && popup.stage != 3) {
                    int textY = originY + offsetY;
                    int textX = originX + offsetX;
                    int textType = getBubbleType();
                    int maxHeight = getMaxTextHeight();
                    if ((textType == 3 || textType == 1) && GameScreen.boxHeight > maxHeight) {
                        textY -= GameScreen.boxHeight - maxHeight;
                    }
                    moveTextOrigin(textX, textY);
                    if (textBoxWidth == popupTextWidth) {
                        // textScrollPos (the text scroll) carries 10 fraction bits. The lower
                        // scroll mark shows while it is below the last line end, compared in the
                        // same units.
                        drawText(textFont, textOriginX, textOriginY, textScrollPos >> 10);
                        drawScrollArrows(textScrollPos > 0, scrollLineCount > 0 && textScrollPos < lineTops[scrollLineCount - 1] << 10);
                    }
                }
            }
        }
    }

    // Bubble height rounded up to whole middle segments
    private static int bubbleHeight(int contentHeight) {
        int middle = getBubbleMiddleImage();
        // The cap images are numbered one below and one above the middle segment image.
        int edges = getImageHeight(middle - 1) + getImageHeight(middle + 1);
        int rest = contentHeight - edges;
        // Content shorter than both caps gets only the caps.
        if (rest < 0) {
            return edges;
        }
        // One segment is always added beyond those that fit whole, so an exact multiple still gets
        // an extra one. With caps totalling 10, segment 6 and content 22, the height is 28.
        int rows = rest / getImageHeight(middle) + 1;
        return getImageHeight(middle) * rows + edges;
    }

    private static boolean isOverlayTutorial() {
        if (peekState() == 3 && tutorialType == 4) {
            return true;
        }
        return false;
    }

    private static boolean isScreenTutorial() {
        if (peekState() == 3 && tutorialType != 4) {
            return true;
        }
        return false;
    }

    private static void skipStep() {
        // Only a held step can be skipped. Screen tutorials turn to the next text page with each
        // skip.
        if (isStepHeld()) {
            waitingForKey = false;
            scriptClock = stepStartTime();
            nextStep();
            clearKeyQueue();
            if (isScreenTutorial()) {
                tutorialPage++;
            }
        }
    }

    private static int getUnitKindIndex() {
        int kind = getUnitKind(focusedZone);
        // Kinds 0 and 5 have no index.
        if (kind == 0) {
            return -1;
        }
        if (kind == 5) {
            return -1;
        }
        // Kinds above 5 shift down by one to close the gap left by kind 5, so kind 6 gives 5.
        if (kind > 5) {
            kind--;
        }
        return kind;
    }

    private static void resetTutorial() {
        tutorialType = -1;
        tutorialImage = -1;
        backgroundImage = -1;
        tutorialPage = 0;
        tutorialTextBase = -1;
    }

    private static void endTutorial() {
        hidePopups();
        if (tutorialType == 1) {
            selectedZone = 5;
            showEffect(zoneNodes[selectedZone], 88, 110, 3);
            playSound(selectedZone + 100);
            bonusActive = true;
        }
        if (tutorialType == 4) {
            flagBytes[181]++;
        }
        resetTutorial();
        finishSteps();
        // The story screen closes: the map under it resumes.
        popTopState();
        if (isValidNode(mapRoot)) {
            int count = 0;
            // Every group member is activated once, starting from index 0. An empty group
            // activates none.
            int member = nodes[findNodeIndex(mapRoot)].childCount > 0 ? nodes[findNodeIndex(mapRoot)].children[0] : -1;
            while (true) {
                int current = member;
                if (count >= nodes[findNodeIndex(mapRoot)].childCount) {
                    break;
                }
                setNodeEnabled(current, true);
                int[] members = nodes[findNodeIndex(mapRoot)].children;
                count++;
                member = members[count % nodes[findNodeIndex(mapRoot)].childCount];
            }
        }
        releaseTutorial();
    }

    private static int layoutOffset() {
        // Each page is one six-value row. Types 1, 2 and 3 start at rows 5, 11 and 15, so type 0
        // has five pages, type 1 six and type 2 four before a page reads the next type's rows. Any
        // other type always reads row 0.
        int offset = tutorialPage * 6;
        if (tutorialType == 0) {
            return offset;
        }
        if (tutorialType == 1) {
            return offset + 30;
        }
        if (tutorialType == 2) {
            return offset + 66;
        }
        if (tutorialType == 3) {
            return offset + 90;
        }
        return 0;
    }

    private static int getMaxTextHeight() {
        int offset = layoutOffset();
        // Shifting a short left by 8 and then right by 10 divides it by 4, rounding down. 200
        // becomes 50, and −6 becomes −2.
        return tutorialLayout[offset + 5] << 8 >> 10;
    }

    private static int getBubblePosition() {
        // Action 10 and the overlay tutorial use fixed positions. Otherwise the layout gives
        // offsets from the screen centre at 88, 110, and type 5 moves 40 further left.
        if (currentStepAction() == 10) {
            return packPair(68, 90);
        }
        if (isOverlayTutorial()) {
            return packPair(-2, 132);
        }
        int offset = layoutOffset();
        int type = getBubbleType();
        int y = tutorialLayout[offset + 1] << 8 >> 10;
        int x = 88 + (tutorialLayout[offset] << 8 >> 10);
        if (type == 5) {
            x -= 40;
        }
        return packPair(x, y + 110);
    }

    private static int getBubbleType() {
        if (isOverlayTutorial()) {
            return 4;
        }
        int offset = layoutOffset();
        return tutorialLayout[offset + 3];
    }

    private static int getBubbleTopImage() {
        int type = getBubbleType();
        if (isOverlayTutorial()) {
            return 735;
        }
        switch (type) {
            case 1:
                return 740;
            case 2:
                return 739;
            case 3:
                return 735;
            case 4:
                return 734;
            default:
                return 740;
        }
    }

    private static int getBubbleBottomImage() {
        if (isOverlayTutorial()) {
            return 735;
        }
        int top = getBubbleTopImage();
        int type;
        // The top and bottom images form a pair in either order: 734 and 735 for types 3 and 4,
        // 739 and 740 for types 1 and 2. Other types use the top image for both.
        if ((type = getBubbleType()) != 1 && type != 2) {
            if (type == 3 || type == 4) {
                if (top == 734) {
                    return 735;
                }
                if (top == 735) {
                    return 734;
                }
            }
        } else {
            if (top == 740) {
                return 739;
            }
            if (top == 739) {
                return 740;
            }
        }
        return top;
    }

    private static int getBubbleMiddleImage() {
        int type;
        if ((type = getBubbleType()) != 1 && type != 2) {
            // Types other than 1 to 4 have no middle segment.
            if (type != 4 && type != 3) {
                return -1;
            }
            return 737;
        }
        return 742;
    }

    private static int getBubblePalette() {
        if (isOverlayTutorial()) {
            // Overlay bubbles use palette 4 for unit kinds below 5 and palette 0 otherwise.
            if (getUnitKind(focusedZone) < 5) {
                return 4;
            }
            return 0;
        }
        int offset = layoutOffset();
        return tutorialLayout[offset + 2];
    }

    private static void saveProgress() {
        try {
            if (endlessMode) {
                // Nothing is written unless endlessMode is set, and loadProgress reads only
                // under the same condition, so both sides must agree on it.
                dataOut.writeInt(endlessPhase);
                dataOut.writeInt(gravityStep);
                dataOut.writeInt(menuFrameD);
                dataOut.writeInt(bonusAmount);
                dataOut.writeInt(nextScoreReward);
                dataOut.writeInt(nextServedReward);
                dataOut.writeInt(endlessUnlocks);
                dataOut.writeInt(coinReserve);
                dataOut.writeInt(levelBonus);
                dataOut.writeInt(visitorSpawnInterval);
                dataOut.writeInt(visitorKindMask);
                dataOut.writeInt(levelStationMask);
                dataOut.writeInt(levelTimeLimit);
                int cellCount = mapColumns * mapHeight;
                dataOut.writeInt(cellCount);
                for (int k = 0; k < cellCount; k++) {
                    dataOut.writeInt(tileGrid[k]);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadProgress() throws IOException {
        if (endlessMode) {
            // The field order must match saveProgress exactly. An exception ends loading and
            // keeps the fields read so far.
            endlessPhase = inputStream.readInt();
            gravityStep = inputStream.readInt();
            menuFrameD = inputStream.readInt();
            bonusAmount = inputStream.readInt();
            nextScoreReward = inputStream.readInt();
            nextServedReward = inputStream.readInt();
            endlessUnlocks = inputStream.readInt();
            coinReserve = inputStream.readInt();
            levelBonus = inputStream.readInt();
            visitorSpawnInterval = inputStream.readInt();
            visitorKindMask = inputStream.readInt();
            levelStationMask = inputStream.readInt();
            levelTimeLimit = inputStream.readInt();
            int cellCount = inputStream.readInt();
            // At most tileGrid.length values are read. Any further saved cells stay unread in
            // the stream.
            for (int k = 0; k < cellCount && k < tileGrid.length; k++) {
                tileGrid[k] = inputStream.readInt();
            }
        }
    }

    private static void clearRewardTables() {
        scoreRewards = null;
        servedRewards = null;
        rewardKindMasks = null;
    }

    // The top byte selects the kind of reward, the lower bytes carry its value
    private static void applyReward(int reward) {
        switch (reward & ~0xffffff) {
            case 16777216:
                {
                    int mask = 1024;
                    int spawned = 0;
                    for (int kind = 1; kind <= 6; kind++) {
                        // Each unit kind from 1 to 6 gets three bits, holding a wanted count from
                        // 0 to 7. For a low value of 0x11, kind 1 wants one unit and kind 2 wants
                        // two.
                        int wanted = reward >> (kind - 1) * 3 & 7;
                        // Units already present count toward the wanted number. The loop spawns
                        // one unit at a time and recounts until that many of the kind exist.
                        while (true) {
                            int present = 0;
                            for (int unit = 1; unit <= stationCount; unit++) {
                                if (getStationField(unit, 0) == kind) {
                                    present++;
                                }
                            }
                            if (present >= wanted) {
                                break;
                            }
                            int unit;
                            if ((unit = collectFirstOfType(kind + 21 - 1, false)) > 0) {
                                announce(unit, -1, 2500);
                                spawned++;
                            }
                        }
                        // Kind 5 unlocks only once the 0x20 flag is set by the 0x05 reward, so
                        // that reward must be applied first.
                        if (wanted > 0 && (kind != 5 || (endlessUnlocks & 0x20) != 0)) {
                            mask |= rewardKindMasks[kind - 1];
                        }
                    }
                    setServiceFlags(mask);
                    if (spawned > 0) {
                        removeSpritesOfType(37);
                        enqueueDialog(8, 160, -1, -1);
                        addNotice(1, 37, -1, 1200);
                        rewardGranted = true;
                        refreshHud(false);
                    }
                    return;
                }
            case 33554432:
                // Byte 2 holds seconds and is stored as milliseconds. The low 12 bits hold the
                // limit. A value of 0x021E0064 gives 30000 and 100.
                visitorSpawnInterval = (reward >> 16 & 0xff) * 1000;
                visitorKindMask = reward & 0xfff;
                return;
            case 50331648:
                // Converts a percentage to 14-bit fixed point, so 50 gives 8192.
                menuFrameD = 16384 * (reward & 0xffff) / 100;
                return;
            case 67108864:
                bonusAmount = reward & 0xffff;
                return;
            case 83886080:
                endlessUnlocks |= 0x20;
                return;
            case 100663296:
                endlessUnlocks |= 0x8000000;
                rewardGranted = true;
                announce(lookupText(27), -1, 2500);
                return;
            case 117440512:
                endlessUnlocks |= 0x10000000;
                rewardGranted = true;
                announce(lookupText(28), -1, 2500);
                return;
            case 134217728:
                endlessUnlocks |= 0x80000000;
                rewardGranted = true;
                announce(lookupText(31), -1, 2500);
                return;
            case 150994944:
                // When nothing is granted, rewardGranted stays unset.
                if (grantItems(2, 8, 0) > 0) {
                    rewardGranted = true;
                    return;
                }
                break;
            case 167772160:
                if (grantItems(3, 2, 0) > 0) {
                    rewardGranted = true;
                    return;
                }
                break;
            case 184549376:
                if (grantItems(4, 4, 0) > 0) {
                    rewardGranted = true;
                    return;
                }
                break;
            case 201326592:
                coinReserve = reward & 0xffff;
                rewardGranted = true;
                announce(lookupText(8), -1, 2500);
                return;
            case 218103808:
                // Only the difference from the previous level bonus is added, so a new value
                // replaces the old one rather than stacking. Going from 100 to 150 adds 50.
                patienceSlowsLeft += (reward & 0xffff) - levelBonus;
                levelBonus = reward & 0xffff;
                rewardGranted = true;
                announce(lookupText(9), -1, 2500);
                break;
            default:
                break;
        }
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            // Each of the ten rows fills parameter 1 from highScores[k + 10], parameter 2 with the
            // name, and parameter 3 with the formatted score from highScores[k].
            buffer.append(replacePlaceholder(replacePlaceholder(replacePlaceholder(texts[46],
                    new StringBuffer().append("").append(highScores[k + 10]).toString(), 1),
                    scoreNames[k], 2), formatNumberLabel(highScores[k]), 3));
        }
        return buffer.toString();
    }

    private static void openScoreTablePopup() {
        enqueueDialog(5, 7697777, 1, -1);
    }

    // Returns the size of an element packed as (width << 16) | height.
    private static int elementSize(int slot, int code) {
        int mode;
        if ((mode = dialogLayoutType) == 1) {
            switch (code) {
                case 1:
                    return (1 << 16) | 20;
                case 3: // fall through
                case 4: // fall through
                case 6:
                    return dialogLayoutParams[5] << 16 | dialogLayoutParams[6];
                case 5:
                    return getPanelCode();
                case 8:
                    return (16 << 16) | 15;
                case 9:
                    return measureText(3, "" + visitorsLost) << 16 | getFontHeight(3);
                case 10:
                    return (16 << 16) | 15;
                case 11:
                    return measureText(3, "" + visitorsServed) << 16 | getFontHeight(3);
                case 18:
                    return 65537;
                case 19:
                    if (endlessMode) {
                        return 65537;
                    }
                    return (100 << 16) | 30;
                default:
                    break;
            }
        } else if (mode == 2) {
            switch (code) {
                case 1:
                case 2:
                    return 0x10000 | dialogLayoutParams[6];
                default:
                    break;
            }
        } else if (mode == 3 && code >= 1 && code <= 21) {
            int idx;
            return getImageWidth(idx = getAchievementImage(code - 1)) << 16 | getImageHeight(idx);
        }

        // Codes 31..42 map to frames 1607..1618. The size shrinks to 1x1 only while gameInProgress and
        // inGame are both set.
        if (code >= 31 && code <= 42) {
            return (((!inGame && gameInProgress) || !gameInProgress) ? getImageWidth(code + 1607 - 31) << 16
                    | getImageHeight(code + 1607 - 31) : 65537);
        }

        switch (code) {
            case 20: {
                int itemId;
                if ((itemId = tutorialStepImage()) > -1) {
                    // Item 893 is given 12 extra pixels of height.
                    if (itemId == 893) {
                        return getImageWidth(itemId) << 16 | (getImageHeight(itemId) + 12);
                    }
                    return getImageWidth(itemId) << 16 | getImageHeight(itemId);
                }
                return 0;
            }

            case 43:
                return (25 << 16) | 25;

            case 44:
                return (12 << 16) | 9;

            case 45:
                return (14 << 16) | 12;

            case 46:
                return (12 << 16) | 12;

            case 47:
                return (57 << 16) | 17;

            case 99:
                return getPanelCode();

            case 103:
                return (32 << 16) | 38;

            case 105:
                return (32 << 16) | 38;

            case 107:
                return (20 << 16) | 31;

            case 108:
                return (20 << 16) | 31;

            case 109:
                return (26 << 16) | 40;

            case 120:
                return (25 << 16) | 46;

            default:
                return 0;
        }
    }

    /**
     * Maps 3 to 4, 2 to 5 and 4 to 6; every other value gives 3.
     */
    private static int fontForCode(int code) {
        if (code == 3) {
            return 4;
        } else if (code == 2) {
            return 5;
        } else if (code == 4) {
            return 6;
        }
        return 3;
    }

    private static int getPanelCode() {
        // Width 1; height 0 in state 16, otherwise 16, giving 65552.
        return 0x10000 | 4 * (GameScreen.peekState() == 16 ? 0 : 4);
    }

    private static void drawProgressBar(int y) {
        // px is y - 2 in state 16 and y + 6 otherwise. The bar takes 100% or 80% of textBoxWidth and
        // is centred on x = 88. For example, textBoxWidth 120 outside state 16 gives 96 px starting at
        // x = 40.
        int px = y + 4 * (GameScreen.peekState() == 16 ? 0 : 4) / 2 - 2;
        int barW = textBoxWidth * (GameScreen.peekState() == 16 ? 100 : 80) / 100;
        int barX = 88 - barW / 2;
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipWidth;
        int savedH = clipHeight;
        setClipRect(barX, max(px, savedY), barW,
                min(getPanelCode(), savedH + savedY - px));
        // Tiles sit 25 px apart, and the clip hides whatever the last tile overhangs. The caller's
        // clip is restored afterwards.
        for (; barW > 0; barW -= 25) {
            drawFrame(5, barX, px, 20, 0);
            barX += 25;
        }
        setClipRect(savedX, savedY, savedW, savedH);
    }

    private static void drawOverlay(int x, int y, int w, int hgt, int kind) {
        // Only kinds 73729..73734 with x inside ±176 draw. Because max(8, 11) is 11, the box sits
        // 6 px right and 23 px below, w - 12 wide and hgt - 46 high. For example, 100x80 gives
        // 88x34.
        if (kind >= 73729 && kind < 73735 && x > -176 && x < 176) {
            drawBox(x + max(8, 11) - 5, y + 28 - 5, w - (max(8, 11) << 1) + 10,
                    hgt - 28 - 28 + 10, 2);
        }
    }

    private static void drawMenuItem(int phase) {
        // Draws only in the matching phase. Titles sit at every second label from 57, and row
        // helpPageIndex of the six drawn rows gets frame 0.
        if (phase == currentHelpPage) {
            String title = texts[57 + 2 * helpPageIndex];
            measureText(4, title);
            getFontHeight(4);
            drawText(4, title, 88, 6, 17);
            int sel = helpPageIndex;
            int rows = 6;
            int rowY = 206;
            int rowX = 67;
            for (int row = 0; row < rows; row++) {
                drawFrame(row == sel ? 0 : 1, rowX, rowY, 20, 0);
                rowX += 8;
            }
        }
    }

    /**
     * Moves the tutorial forward when the current step's condition holds. While state 7 is on top,
     * only the pop checks in the lower branch run. tutorialStepTime grows by 25 per call and restarts
     * at 0 on every step.
     */
    private static void advanceTutorialStep() {
        tutorialStepTime += 25;
        if (GameScreen.peekState() != 7) {
            if ((tutorialStep == 9 || tutorialStep == 10) && !GameScreen.isMoving(tutorialVisitor)) {
                removeSpritesOfType(42);
            }
            if (tutorialStep == 32) {
                levelTimeLimit = levelTimeElapsed;
            }
            isMenuAnimating = false;
            // Each clause is the wait condition of one step; when it holds, the target rises by
            // one. Steps 11 and 24 wait for field 13 of workerUnit to become positive. Steps 13,
            // 25 and 31..33 wait for it to return to 0.
            if ((tutorialStep < 2 && !GameScreen.isMoving(workerUnit))
                    || (tutorialStep == 2 && GameScreen.getUnitAttribute(
                    tutorialVisitor, 2) >= 0)
                    || (tutorialStep == 11 && GameScreen.getUnitAttribute(
                    workerUnit, 13) > 0)
                    || (tutorialStep == 13 && GameScreen.getUnitAttribute(
                    workerUnit, 13) == 0)
                    || (tutorialStep == 15 && GameScreen.peekState() == 8
                    && GameScreen.hasReached(600))
                    || (tutorialStep == 21 && !GameScreen.topIsPanel()
                    && GameScreen.getUnitAttribute(workerUnit, 13) == 0 && tutorialStyleChoices >= 2)
                    || (tutorialStep == 24 && GameScreen.getUnitAttribute(
                    workerUnit, 13) > 0)
                    || (tutorialStep == 25 && GameScreen.getUnitAttribute(
                    workerUnit, 13) == 0)
                    || (tutorialStep == 26 && !GameScreen.isMoving(tutorialSecondVisitor))
                    || (tutorialStep > 30 && tutorialStep < 34 && GameScreen
                    .getUnitAttribute(workerUnit, 13) == 0)) {
                tutorialTargetStep++;
                if (tutorialStep == 26) {
                    int found = GameScreen.getUnitAttribute(tutorialVisitor, 9);
                    tutorialStation = found;
                    moveCursorToSlot(found, true);
                }
            } else if (tutorialStep == 3) {
                tutorialTargetStep += 3;
                tutorialStep += 2;
            } else if ((tutorialStep == 6)
                    && !GameScreen.isMoving(tutorialVisitor)) {
                tutorialStep = 99;
                tutorialTargetStep = 100;
            } else if (tutorialStep == 14) {
                tutorialStep = 101;
                tutorialTargetStep = 102;
            } else if (tutorialStep == 100 || tutorialStep == 102
                    || tutorialStep == 302 || tutorialStep == 304) {
                tutorialTargetStep++;
            } else if (tutorialStep == 101) {
                if (GameScreen.isMoving(tutorialVisitor)) {
                    if (dialogHead != dialogTail
                            && dialogQueue[dialogHead].stage < 3) {
                        closeDialog();
                    }
                } else {
                    int slot;
                    if (getStationField(slot = getUnitAttribute(tutorialVisitor, 9), 0) == 2) {
                        tutorialStep = 11;
                        tutorialTargetStep = 12;
                        tutorialStation = slot;
                        moveCursorToSlot(slot, true);
                    }
                }
            } else if (tutorialStep == 103) {
                if (GameScreen.isMoving(tutorialVisitor)) {
                    closeDialog();
                } else {
                    int slot;
                    if (getStationField(slot = getUnitAttribute(tutorialVisitor, 9), 0) == 3) {
                        tutorialStep = 14;
                        tutorialTargetStep = 15;
                        tutorialStation = slot;
                        moveCursorToSlot(slot, true);
                    }
                }
            } else if ((tutorialStep == 21) && !GameScreen.topIsPanel()) {
                if (tutorialStyleChoices == 1) {
                    tutorialStep = 199;
                    tutorialTargetStep = 200;
                }
            } else if (tutorialStep == 200
                    && !GameScreen.isMoving(tutorialSecondVisitor)) {
                tutorialStep = 200;
                tutorialTargetStep = 201;
            } else if (tutorialStep == 201) {
                tutorialStep = 301;
                tutorialTargetStep = 302;
            } else if (tutorialStep == 303) {
                if (GameScreen.isMoving(tutorialSecondVisitor)) {
                    closeDialog();
                } else {
                    int slot;
                    if (getStationField(slot = getUnitAttribute(tutorialSecondVisitor, 9), 0) == 3) {
                        tutorialStep = 14;
                        tutorialTargetStep = 15;
                        tutorialStation = slot;
                        moveCursorToSlot(slot, true);
                    }
                }
            } else if (tutorialStep == 22) {
                tutorialStep = 303;
                tutorialTargetStep = 304;
            } else if (tutorialStep == 305) {
                if (GameScreen.isMoving(tutorialSecondVisitor)) {
                    closeDialog();
                } else {
                    int slot;
                    if (getStationField(slot = getUnitAttribute(tutorialSecondVisitor, 9), 0) == 4) {
                        tutorialStep = 23;
                        tutorialTargetStep = 24;
                        tutorialStation = slot;
                        moveCursorToSlot(slot, true);
                    }
                }
            } else if (tutorialStep == 27) {
                if (getUnitAttribute(workerUnit, 13) > 0) {
                    tutorialStep += 3;
                    tutorialTargetStep += 4;
                }
            }

            // A step runs only when the target in tutorialTargetStep is past the current step in
            // tutorialStep. Each call moves tutorialStep by one, so a target several steps ahead
            // takes one call per step.
            if (tutorialTargetStep > tutorialStep) {
                tutorialStepTime = 0;

                // Steps 99..102 use their own label run: becoming step 100 shows 289, and becoming
                // 103 shows 292. Steps 301..304 show 291..294 and steps 199..201 show 286..288.
                if (tutorialStep >= 99 && tutorialStep < 103) {
                    tutorialStep++;
                    GameScreen.pushState(7);
                    enqueueDialog(10, 289 + tutorialStep - 100, -1,
                            -1);
                    inputBlocked = false;
                } else if (tutorialStep >= 301 && tutorialStep < 305) {
                    tutorialStep++;
                    GameScreen.pushState(7);
                    enqueueDialog(10, 289 + tutorialStep - 300, -1,
                            -1);
                    inputBlocked = false;
                } else if (tutorialStep >= 199 && tutorialStep < 202) {
                    tutorialStep++;
                    GameScreen.pushState(7);
                    int messageType = 10;
                    int leftChoice = -1;
                    if (tutorialStep == 201) {
                        messageType = 99;
                        leftChoice = 0;
                    }
                    enqueueDialog(messageType, 286 + tutorialStep - 200, leftChoice,
                            -1);
                } else {
                    // The label is read before the increment, so step n shows labels[246 + n]. For
                    // example, step 12 shows labels[258] while becoming step 13. A null or empty
                    // label advances the step without pushing state 7.
                    String label = texts[246 + (tutorialStep + 1) - 1];
                    tutorialStep++;
                    if (label != null && label.length() > 0) {
                        GameScreen.pushState(7);
                        int messageType = 10;
                        int leftChoice = -1;
                        if (tutorialStep <= 2 || tutorialStep == 6
                                || tutorialStep == 14 || tutorialStep == 22
                                || tutorialStep >= 30
                                || tutorialStep == 201 || tutorialStep == 16) {
                            messageType = 99;
                            leftChoice = 0;
                        }
                        enqueueDialog(messageType, 246 + tutorialStep - 1, leftChoice,
                                -1);
                    }
                }

                int spriteId;
                if (tutorialStep == 3) {
                    setSpritePosition(spriteId = addSprite(4, 42,
                            -1, 1000), -13, -35);
                    // spriteTable holds 10 ints per sprite; field 7 ties this marker to the unit
                    // slot it follows.
                    spriteTable[spriteId * 10 + 7] = tutorialVisitor;
                } else if (tutorialStep == 6) {
                    inputBlocked = true;
                    fireBlocked = false;
                } else if (tutorialStep == 7) {
                    isMenuAnimating = true;
                    moveCursorToSlot(tutorialStation = findCompatibleSlot(2), false);
                    addObjectSprite(41, tutorialStation, 0, 0);
                } else if (tutorialStep == 8) {
                    moveCursorToSlot(getUnitAttribute(tutorialVisitor, 9), false);
                } else if (tutorialStep == 10) {
                    inputBlocked = true;
                } else if (tutorialStep == 11) {
                    // nothing to do for this step
                } else if (tutorialStep == 12) {
                    inputBlocked = false;
                    fireBlocked = false;
                    setClockPercent(10);
                } else if (tutorialStep == 13) {
                    inputBlocked = true;
                    removeSpritesOfType(41);
                } else if (tutorialStep == 14) {
                    markNearestStation(3);
                } else if (tutorialStep == 15) {
                    inputBlocked = false;
                    removeSpritesOfType(41);
                    setClockPercent(20);
                    styleTitleShown = true;
                } else if (tutorialStep == 16) {
                    removeSpritesOfType(41);
                } else if (tutorialStep == 22) {
                    markNearestStation(4);
                } else if (tutorialStep == 24) {
                    removeSpritesOfType(41);
                    setClockPercent(30);
                } else if (tutorialStep == 25) {
                    removeSpritesOfType(41);
                } else if (tutorialStep == 27) {
                    markNearestStation(7);
                    removeSpritesOfType(42);
                    setClockPercent(40);
                } else if (tutorialStep == 28) {
                    removeSpritesOfType(42);
                } else if (tutorialStep == 29) {
                    removeSpritesOfType(41);
                } else if (tutorialStep == 31) {
                    removeSpritesOfType(41);
                } else if (tutorialStep == 33 || tutorialStep == 32) {
                    removeSpritesOfType(41);
                } else if (tutorialStep == 200) {
                    removeSpritesOfType(42);
                    removeSpritesOfType(41);
                    setSpritePosition(spriteId = addSprite(4, 42,
                            -1, 1000), -13, -35);
                    spriteTable[spriteId * 10 + 7] = tutorialSecondVisitor;
                } else if (tutorialStep >= 30 && tutorialStep <= 34) {
                    removeSpritesOfType(41);
                }
            }

        } else if (tutorialStep == 3
                && !GameScreen.isMoving(tutorialVisitor)) {
            GameScreen.popTopState();
        } else if (tutorialStep == 100 || tutorialStep == 102
                || tutorialStep == 302 || tutorialStep == 304) {
            // While their message shows, these steps advance directly without queuing another
            // label.
            tutorialStep++;
        } else if (tutorialStep == 101
                || tutorialStep == 103) {
            // The message closes only after the unit has both left the sprite list and stopped
            // moving.
            if (!GameScreen.hasOverlaySprite(tutorialVisitor)
                    && !GameScreen.isMoving(tutorialVisitor)) {
                GameScreen.popTopState();
            }
        } else if (tutorialStep == 200) {
            GameScreen.popTopState();
        } else if (tutorialStep == 303 || tutorialStep == 305) {
            if (!GameScreen.hasOverlaySprite(tutorialSecondVisitor)
                    && !GameScreen.isMoving(tutorialSecondVisitor)) {
                GameScreen.popTopState();
            }
        } else if (tutorialStep == 28 || tutorialStep == 29) {
            GameScreen.popTopState();
        }

        // levelTimeElapsed keeps growing here; setClockPercent later rescales it from the value
        // captured at step 32.
        if (tutorialStep > 31) {
            levelTimeElapsed += 25;
        }
    }

    private static boolean tryNextStep() {
        // A positive stance forces phase 20 unless phase 20 or 21 is already running; only that
        // jump returns true.
        if (GameScreen.getChoiceMark() > 0 && tutorialStep != 20
                && tutorialStep != 21) {
            setPhase(20);
            return true;
        } else if (tutorialStep == 20
                || tutorialStep == 21) {
            if (GameScreen.peekState() == 8) {
                GameScreen.popTopState();
            }
            closeDialog();
        } else if (tutorialStep != 18
                || !graphicsReady) {
            setPhase(18);
        }
        return false;
    }

    private static boolean isPhaseFifteen() {
        if (tutorialStep == 15) {
            return true;
        }
        return false;
    }

    private static boolean isPhaseTwenty() {
        if (tutorialStep == 20) {
            return true;
        }
        return false;
    }

    /**
     * Jumps to a phase: the step becomes phase - 1 with target phase, so the next advance runs it.
     * Phases 16, 17 and 21 queue no label and restore the stage instead. Phases 18 and 19 also
     * restart stateTime.
     */
    private static void setPhase(int phase) {
        tutorialTargetStep = phase;
        tutorialStep = phase - 1;
        if ((phase == 21)) {
            GameScreen.popTopState();
            closeDialog();
        } else {
            if (phase == 17 || phase == 21 || phase == 16) {
                if (GameScreen.peekState() == 7) {
                    GameScreen.popTopState();
                }
                closeDialog();
            } else {
                enqueueDialog(10, 246 + tutorialStep, -1,
                        -1);
                if (phase == 18 || phase == 19) {
                    stateTime = 0;
                }
            }
        }
        if ((phase == 20)) {
            if (GameScreen.peekState() == 7) {
                GameScreen.popTopState();
            }
        }
    }

    /**
     * Sets levelTimeElapsed to a fraction of the value captured at step 32. For example, levelTimeLimit 800
     * and pct 30 give 240.
     */
    private static void setClockPercent(int pct) {
        levelTimeElapsed = levelTimeLimit * pct / 100;
    }

    private static void handleTutorialConfirm() {
        // Step 2 picks the next unit into tutorialVisitor and replaces its queue with commands 2, 4,
        // 10 and 11.
        if (tutorialStep == 2) {
            levelPhase = 2;
            moveCursorToSlot(
                    getUnitAttribute(tutorialVisitor = spawnUnitRandom(), 9), false);
            clearQueue(tutorialVisitor);
            addQueued(tutorialVisitor, 2);
            addQueued(tutorialVisitor, 4);
            addQueued(tutorialVisitor, 10);
            addQueued(tutorialVisitor, 11);
        } else if (tutorialStep == 16 || tutorialStep == 19) {
            setPhase(17);
        } else if (tutorialStep == 20) {
            setPhase(21);
            // Only the first encounter picks a second unit into tutorialSecondVisitor, with
            // commands 4, 6, 10 and 11. tutorialStyleChoices still counts every pass.
            if (tutorialStyleChoices == 0) {
                moveCursorToSlot(
                        getUnitAttribute(tutorialSecondVisitor = spawnUnitRandom(), 9),
                        false);
                clearQueue(tutorialSecondVisitor);
                addQueued(tutorialSecondVisitor, 4);
                addQueued(tutorialSecondVisitor, 6);
                addQueued(tutorialSecondVisitor, 10);
                addQueued(tutorialSecondVisitor, 11);
            }
            tutorialStyleChoices++;
        } else if (tutorialStep == 30) {
            // Step 30 sets the target to 34, so the following calls walk through steps 31..34 one
            // at a time.
            tutorialTargetStep = 34;
        } else if (tutorialStep == 34) {
            restartLevel();
        }
    }

    private static void handleTutorialFire() {
        if (tutorialStep == 20) {
            endSelectionState();
            tutorialStep++;
            if (tutorialStyleChoices == 0) {
                moveCursorToSlot(
                        getUnitAttribute(tutorialSecondVisitor = spawnUnitRandom(), 9),
                        false);
                clearQueue(tutorialSecondVisitor);
                addQueued(tutorialSecondVisitor, 4);
                addQueued(tutorialSecondVisitor, 6);
                addQueued(tutorialSecondVisitor, 10);
                addQueued(tutorialSecondVisitor, 11);
            }
            tutorialStyleChoices++;
            // Every stacked panel is popped, not just the top one.
            while (GameScreen.topIsPanel()) {
                GameScreen.popTopState();
            }
            return;
        }

        int slot = findSlotAt(cursorCol, cursorRow);

        // Steps 12, 24 and 27 accept only a cursor on the highlighted unit's slot. Step 12 alone
        // keeps the existing queue and raises the target.
        if (tutorialStep == 12) {
            if ((tutorialVisitor > 0)
                    && (slot == getUnitAttribute(tutorialVisitor, 9))) {
                stateTime = stateTimeAtPush;
                GameScreen.popTopState();
                tutorialTargetStep++;
                fireBlocked = false;
                closeDialog();
                // The command carries the slot in the upper 16 bits and 0x10 below it; slot 5
                // gives 0x50010.
                addQueued(workerUnit, 0x10 | slot << 16);
            }
        }
        // Either highlighted unit is accepted here, but only while state 7 is on top.
        if (tutorialStep == 15) {
            if ((((tutorialVisitor > 0) && (slot == getUnitAttribute(
                    tutorialVisitor, 9)))
                    || ((tutorialSecondVisitor > 0) && (slot == getUnitAttribute(
                    tutorialSecondVisitor, 9))))
                    && GameScreen.peekState() == 7) {
                stateTime = stateTimeAtPush;
                GameScreen.popTopState();
                fireBlocked = false;
                closeDialog();
                clearQueue(workerUnit);
                addQueued(workerUnit, 0x10 | slot << 16);
            }
        }
        if (tutorialStep == 24) {
            if ((tutorialSecondVisitor > 0)
                    && (slot == getUnitAttribute(tutorialSecondVisitor, 9))) {
                stateTime = stateTimeAtPush;
                GameScreen.popTopState();
                fireBlocked = false;
                closeDialog();
                clearQueue(workerUnit);
                addQueued(workerUnit, 0x10 | slot << 16);
            }
        }
        if (tutorialStep == 27) {
            if ((tutorialSecondVisitor > 0)
                    && (slot == getUnitAttribute(tutorialSecondVisitor, 9))) {
                stateTime = stateTimeAtPush;
                GameScreen.popTopState();
                fireBlocked = false;
                closeDialog();
                clearQueue(workerUnit);
                addQueued(workerUnit, 0x10 | slot << 16);
            }
        }

        if (GameScreen.topIsPanel()
                && !styleTitleShown) {
            tryNextStep();
        }
    }

    private static void restartLevel() {
        // This is set before the bonus check, so both paths mark it.
        flagBytes[26] = 1;
        // A pending bonus is used up in place of the restart, and quitGameRequested records that.
        if (tutorialPending) {
            tutorialPending = false;
            quitGameRequested = true;
            return;
        }
        // Empties the clip stack and then pushes a single 0 entry.
        stackTop = 0;
        stateTime = 0;
        stateStack[stackTop] = 0;
        stackTop++;
        stateEntryPhase = 0;
        // The level starts again without the units of the run it ends.
        clearUnits();
        reloadLevelMap();
        initLevel(true);
    }

    /**
     * Returns -1 when the step shows no item, which makes code 20 measure 0.
     */
    private static int tutorialStepImage() {
        if (tutorialStep == 6) {
            return 1347;
        }
        if (tutorialStep == 14
                || tutorialStep == 201) {
            return 1349;
        }
        if (tutorialStep == 22) {
            return 1351;
        }
        if (tutorialStep == 31) {
            return 893;
        }
        if (tutorialStep == 33) {
            return 892;
        }
        if (tutorialStep == 34) {
            return 894;
        }
        return -1;
    }

    /**
     * Only slots above 0 move the cursor. The column comes from stat 3 and the row from stat 2.
     */
    private static void moveCursorToSlot(int slot, boolean focus) {
        if (slot > 0) {
            cursorCol = getStationField(slot, 3);
            cursorRow = getStationField(slot, 2);
            if (focus) {
                resetCamera();
            }
        }
    }

    /**
     * Marks, with type 41, the nearest idle slot of this kind around the station of the tutorial
     * visitor (tutorialVisitor).
     */
    private static void markNearestStation(int kind) {
        int slot = getUnitAttribute(tutorialVisitor, 9);
        tutorialStation = findNearestIdleSlot(kind,
                getStationField(slot, 3), getStationField(slot, 2));
        addObjectSprite(41, tutorialStation, 0, 0);
    }

    /**
     * True only in tutorial mode during steps 18..20.
     */
    private static boolean isPlayingIntro() {
        if ((tutorialMode) &&
                (tutorialStep == 19 || tutorialStep == 20
                        || tutorialStep == 18)) {
            return true;
        }
        return false;
    }

    // Recomputes the achievement flags and returns how many became newly unlocked.
    private static int updateAchievements(int served, boolean fresh) {
        int bestServed = max(served, flagBytes[155]);

        for (int i = 0; i < 21; i++) {
            newAchievements[i] = achievedFlags[i];
        }

        int score = getOptionInt(10);
        achievedFlags[0] = score >= 3000;
        achievedFlags[1] = score >= 10000;
        achievedFlags[2] = score >= 25000;
        achievedFlags[3] = score >= 50000;
        achievedFlags[4] = score >= 100000;
        // Flags 14..16 are recomputed on each call and can clear; flags 5..13 are only OR'd, so
        // once set they stay set.
        achievedFlags[14] = achievedFlags[15] = achievedFlags[16] =
        false;
        if (bestServed >= 20) {
            achievedFlags[16] = true;
        }
        if (bestServed >= 15) {
            achievedFlags[15] = true;
        }
        if (bestServed >= 10) {
            achievedFlags[14] = true;
        }

        for (int pass = 0;
             pass < (fresh ? 2 : 1); pass++)
        {
            if (pass == 0) {
                for (int j = 0; j < 9; j++) {
                    int base;
                    if (j < 5) {
                        // Pages start at 0, 10, 20, 30, 40, then 50, 55, 60, 65. Flag j + 5 is set
                        // when the total at base + zoneLevelCount(j) is positive.
                        base = j * 10;
                    } else {
                        base = 50 + (j - 5) * 5;
                    }
                    int limit = base + zoneLevelCount(j);
                    achievedFlags[j + 5] |= levelScore(limit) > 0;
                }
            }

            if (pass == 0) {
                achievedFlags[19] = levelScore(75) > 0;
                // Flags 17, 18 and 20 start equal to flag 19. Flag 18 then also needs every slot
                // 1..75 at its threshold, and flag 20 needs field 2 of each slot's 3-int levelScores
                // record to be positive.
                achievedFlags[17] =
                        achievedFlags[18] =
                                achievedFlags[20] = achievedFlags[19];
                for (int j = 1; j <= 75; j++) {
                    achievedFlags[18] &= levelScore(j) >= levelThreshold(j, 2);
                }
                for (int j = 1; j <= 75; j++) {
                    achievedFlags[20] &= (levelScores[(j - 1) * 3 + 2] > 0);
                }
            }
        }

        int count = 0;
        for (int i = 0; i < 21; i++) {
            newAchievements[i] = achievedFlags[i] &&
                    !newAchievements[i];
            if (newAchievements[i]) {
                count++;
            }
        }

        return count;
    }

    private static int getAchievementImage(int idx) {
        if (achievedFlags[idx]) {
            return achievementIds[idx];
        }

        return 26;
    }

    private static void clearOverlaySprites() {
        // Sets every field to -1, which marks each record empty.
        fillMinusOne(overlaySprites, -1);
    }

    private static void drawSprites() {
        int code;

        // Records hold 11 ints: 1 is x, 2 is y, 7 is the code (-1 means empty) and 10 is passed to
        // drawUnit. A code with high half 1 draws the unit in its low 16 bits. Otherwise low
        // halves 1 and 2 select frames 1447 and 1446, and anything else draws nothing.
        for (int offset = 0; offset < overlaySprites.length; offset += 11) {
            int x = overlaySprites[offset + 1];
            int y = overlaySprites[offset + 2];

            if ((code = overlaySprites[offset + 7]) > -1) {
                if ((code >> 16) == 1) {
                    drawUnit((short) code, true, overlaySprites[offset + 10]);
                } else {
                    short s;
                    if ((s = (short) code) == 1) {
                        drawFrame(1447, x, y, 3, 0);
                    } else if (s == 2) {
                        drawFrame(1446, x, y, 3, 0);
                    }
                }
            }
        }
    }

    private static boolean hasOverlaySprite(int id) {
        int code;
        int target = id;

        for (int offset = 0; offset < overlaySprites.length; offset += 11) {
            if ((code = overlaySprites[offset + 7]) > -1) {
                if ((code >> 16) == 1) {
                    // The low half is compared as a signed short, so ids above 32767 never match.
                    if ((short) code == target) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

	private static void computeLayout()
	{
		mapViewRect[0]=0;
		if(topIsMenu()&&peekState()!=7)
		{
			mapViewRect[1]=getHudLineHeight()+7;
		}
		else
		{
			mapViewRect[1]=getHudHeight()+7;
		}
		mapViewRect[2]=176;
		// The map area is whatever the 176x220 screen leaves below the top band. For example, a
		// band width of 13 gives mapViewRect[1]=20 and a map height of 200.
		mapViewRect[3]=220-mapViewRect[1];
		
		viewMaxSize[0]=mapViewRect[2];
		viewMaxSize[1]=mapViewRect[3];
		
		if(peekState()==5&&levelPhase==1&&workerUnit>0)
		{
			int objX=getUnitAttribute(workerUnit,2);
			int objY=getUnitAttribute(workerUnit,3);
			// Fixed-point (14 fractional bits) form of the cell projection used throughout: screen
			// x = (mapHeight-1-y) + x*y/12 + x*9 and screen y = y*10-3. The shift by 14 turns the
			// result back into whole pixels.
			cameraTargetRect[0]=(((mapHeight<<14)-(1<<14)-objY)+(fixedMul(objX,objY)/12)+(objX*9)) >> 14;
			cameraTargetRect[1]=(objY*10-(3<<14)) >> 14;
			cameraTargetRect[2]=0;
			cameraTargetRect[3]=2;
			
			cameraTargetRect[0]+=(cameraTargetRect[2]*9+(1<<0)-1)>>1;
			cameraTargetRect[1]-=(cameraTargetRect[3]*10)>>1;
		}
		else
		{
			if(cameraFollowsCursor)
			{
				int curX=cursorCol;
				int curY=cursorRow;
				// Clamped so the camera target is always a real cell, even when the cursor is off
				// the map.
				int clampX=clamp(curX,0,mapColumns-1);
				int clampY=clamp(curY,0,(mapHeight-1));
				// Example with mapHeight 10 and cell (2,3): (9-3) + 6/12 + 18 = 24 across, and
				// 3*10-3 = 27 down.
				cameraTargetRect[0]=(((mapHeight-1)-clampY)+(clampX*clampY)/12)+(clampX*9);
				cameraTargetRect[1]=clampY*10-3;
				
				// Moves the target about half a cell step (9 across, 10 down) toward the middle of
				// the cell.
				cameraTargetRect[0]+=4;
				cameraTargetRect[1]-=5;
				
				cameraTargetRect[2]=1;
				cameraTargetRect[3]=1;
			}
		}
		adjustViewRect(cameraTargetRect,boardViewBounds,viewMaxSize,1);
		adjustViewRect(cameraTargetRect,null,viewMaxSize,0);
	}
	
	private static void computeTextOffset()
	{
		int offX=((mapHeight-1)-cursorRow+(cursorCol*cursorRow)/12+(cursorCol*9)+5);
		int offY=cursorRow*10-5-3;
		
		int slot;
		int kind;
		if((slot=findSlotAt(cursorCol,cursorRow))>0)
		{
			// Only kinds 27 to 30 get the shift, and the outer tests never exclude them, so the
			// label moves one row (10) lower.
			if((((kind=getStationField(slot,0))!=7)&&(kind!=8))&&(((kind<17)||(kind>20))))
			{
				if(((kind>=27)&&(kind<=30)))
				{
					offY+=10;
				}
			}
		}
		cursorTarget[0]=offX;
		cursorTarget[1]=offY;
	}
	private static void drawScene() {
		for (int pass = 0; pass < 1; pass++) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			// Marks every third labelSlots entry free (indices 0 to 87), so the array needs at
			// least 88 entries.
			for (int ii = 0, x = 0; ii < 30; ii++, x += 3) {
				labelSlots[x] = -1;
			}

			drawWorldBackdrop();
			
			if(!((getStageIndex()==2)||(getStageIndex()==3)||(getStageIndex()==4)))
			{
				for(int i=-2;i<0;i++)
				{
					drawUnitsInRow(i);
				}
			}
			
			// This icon kind is held back from layer 0 and drawn in layer 2 instead, so it lands
			// above the layer-2 frames.
			int heldBackIcon = worldDrawParams[11] - worldDrawParams[4] + 1;

			boolean inMenu=topIsMenu();
			if(getStageIndex() ==1)
			{
				drawFrame(797 + 789, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==2)
			{
				drawFrame(797 + 791, -(cameraOffset[0]) - 10, - (cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==3)
			{
				drawFrame(797 + 794, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==4)
			{
				drawFrame(797 + 796, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==5)
			{
				drawFrame(797 + 798, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==6)
			{
				drawFrame(797 + 800, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==7)
			{
				drawFrame(797 + 802, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==8)
			{
				drawFrame(797 + 804, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==9)
			{
				drawFrame(797 + 806, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==10)
			{
				drawFrame(797 + 808, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			if(getStageIndex() ==2)
			{
				// Units on draw row 0 (field 10) are drawn before those on row 1, so row-1 units overlap row-0 units.
				for(int drawRow=0;drawRow<2;drawRow++)
				{
					for(int i=1;i<=31;i++)
					{
						int kind;
						if(((kind=getUnitAttribute(i,0))!=0)&&(getUnitAttribute(i,10)==drawRow))
						{
							int unitX;
							// Field 2 is the unit's x position in 14-bit fixed point, and 278528 is 17.0. For example,
							// unitX 24.0 gives (114688*50/7)>>14 = 50, and 31.0 gives 100.
							// Anything at or below 17.0 gives 0.
							int dropY=(((unitX=getUnitAttribute(i,2))-278528)>0)?((((unitX-278528)*50)/7)>>14):0;
							
							// Units are clipped to the rows above 7-cameraOffset[1]. The
							// full-screen clip is restored after every unit so later drawing is
							// not cut.
							setClipRect(0, 0, 176, 7 - (cameraOffset[1]));
							drawUnit(i,false,dropY);
							setClipRect(0, 0, 176, 220);
						}
					}
				}
			}
			int layer=-1;
			// Layer order sets overlap: 0 draws icons in worldDrawParams[6..7]; 1 draws nothing; 2 draws
			// tile frames plus the held-back icon; 3 draws the other icons, then items and markers
			// row by row.
			for(layer=0;layer<4;layer++)
			{
				int posY=-(cameraOffset[1]);
				for(int y=0;y<mapHeight;y++,posY+=10)
				{
					int rowPasses;
					
					// the last layer runs two passes per row: terrain, then items
					rowPasses=(layer<(4-1))?1:2;
					
					for(int rowPass=0;rowPass<rowPasses;rowPass++)
					{
						int rowStartX = -(cameraOffset[0]) + (((mapHeight - 1) - y));
						for (int x = 0; x < mapColumns; x++) {
							int cellX = rowStartX;
							cellX = cellX + (x * y / 12 + x * 9);

							// Tile packing: bits 24-31 hold a frame number (0 means none), bits
							// 16-23 an icon kind, and bits 8-15 an item kind.
							int tile = (tileGrid[x + y * mapColumns]);
							if (layer == 0) {

								if ((tile >> 16 & 0xff) >= worldDrawParams[6] && (tile >> 16 & 0xff) <= worldDrawParams[7] && (tile >> 16 & 0xff) != heldBackIcon) {

									// The <<8>>10 sign-extends the low 24 bits and then divides by
									// 4, rounding down. For example, 40 becomes 10 and -8 becomes
									// -2.
									drawTileObject((tile >> 16 & 0xff), cellX + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10));

								}
							} else if (layer == 1) {
								
							} else if (layer == 2) {
								if ((tile >>> 24) > 0) {
									drawFrame(worldDrawParams[2] + (tile >>> 24) - 1, cellX, posY, 36, 0);
								}
								if ((tile >> 16 & 0xff) == heldBackIcon) {
									drawTileObject((tile >> 16 & 0xff), cellX + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10));
								}

							} else if (layer == 3) {
								boolean flag = false;
								if (rowPass == 0) {
									if ((tile >> 16 & 0xff) >= worldDrawParams[6] && (tile >> 16 & 0xff) <= worldDrawParams[7]) {
										flag = true;
									}

									if (((tile >> 16 & 0xff)) > 0 && ((tile >> 16 & 0xff)) <= worldDrawParams[5]) {

										if (!flag) {
											drawTileObject((tile >> 16 & 0xff), cellX + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10));

										}
									}
								} else {

									if (((tile >> 8 & 0xff)) > 0 && ((tile >> 8 & 0xff)) <= 31) {
										if (!inMenu) {
											// Outside the menu, item kinds 17 to 26 are skipped;
											// continue leaves the rest of this cell undrawn.
											if (!(((tile >> 8 & 0xff)) <= 16 || ((tile >> 8 & 0xff)) >= 27 && ((tile >> 8 & 0xff)) <= 31)) {
												continue;
											}
										}

										int tileSlot = 0;

										if (inMenu) {
											tileSlot = findSlotAt(x, y);
										}

										drawMenuItem(tileSlot, ((tile >> 8 & 0xff)), cellX + 5 + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + -5 + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10), 0);

										if (!inMenu && ((tile >> 8 & 0xff)) == 8) {
											if (heartGiftRefillTimer > 0) {
												// Counts down from 30000 to 1 across nine icons:
												// 30000 gives 1374 and 1 gives 29999*9/30001 = 8, so
												// 1382.
												int timerIconId = 1374 + ((30000 - heartGiftRefillTimer) * 9 / 30001);
												addLabel(timerIconId, cellX, posY - 30, 0);

											} else {
												int itemInSlot = findSlotAt(x, y);
												int kindIndex;
												if (itemInSlot > 0 && (kindIndex = findJobIndex(itemInSlot)) >= 0) {
													addLabel(1369 + kindIndex, cellX, posY - 30, 0);

												}
											}

										} else if (!inMenu && ((tile >> 8 & 0xff)) == 7) {

											if (countCounterQueue() > 0) {
												int itemInSlot = findSlotAt(x, y);
												int kindIndex;
												if (itemInSlot > 0 && (kindIndex = findJobIndex(itemInSlot)) >= 0) {
													addLabel(1369 + kindIndex, cellX - 7, posY - 30 - 5, 0);

												}
											}
										}

									}
								}

							}
						}
						if (layer == 3 && rowPass == 1) {
							// On stage 2 the markers for rows 0 and 1 are not drawn.
							if((getStageIndex() !=2) ||(y >=(2)))
							drawUnitsInRow(y);
						}

					}					
				}
			}
			if(!inMenu)
			{
				int start_num=(endlessMode)?coinReserve:(isUpperTier())?(flagBytes[162]):(flagBytes[16]);
				if(start_num>0)
				{
					if(heartGiftsLeft>0)
					{
						// While scriptClock packs (2,2), one fewer pip is shown. The count is
						// restored at the end of this block, so the two steps must stay paired.
						if(((highWord(scriptClock)==2)&&(lowWordSigned(scriptClock)==2)))
						{
							heartGiftsLeft--;
						}
						int pos=getSlotIndex(findIdleSlot(8));
						// Same cell projection, with the packed position holding x in the high
						// word and y in the low word.
						int addrX=((((mapHeight-1)-lowWordSigned(pos))+(highWord(pos)*lowWordSigned(pos)/12))+(highWord(pos)*9));
						int addrY=(lowWordSigned(pos)*10-3);
						int pixX=addrX-(cameraOffset[0]);
						int pixY=addrY-(cameraOffset[1]);
						int addCenterX=highWord(getSlotHeight(findIdleSlot(8)))<<8>>10;
						int addCenterY=lowWordSigned(getSlotHeight(findIdleSlot(8)))<<8>>10;
						pixX+=addCenterX;
						pixY+=addCenterY;
						pixX+=16;
						pixY-=11;
						for(int i=0;i<heartGiftsLeft;i++)
						{
							pixY+=5;
							// When pendingTargetMode is 1, the last pip is visible for the first 500 of
							// every 1000 idle ticks.
							if((i!=(heartGiftsLeft-1))||(pendingTargetMode!=1)||((stateTime%1000)<500))
							{
								drawFrame(797+648,pixX,pixY,3,0);
							}
						}	
						if(((highWord(scriptClock)==2)&&(lowWordSigned(scriptClock)==2)))
						{
							heartGiftsLeft++;
						}
					}
				}
				
			}
			
			drawLabels();
			
			if (cursorUnits[0] > 0)
			{
				drawUnit(cursorUnits[0], false, 0);
			}

			drawSprites();
			if (pass == 0)
			{
				screenGraphics.setColor(0);
				// The frame strips are drawn only when the band leaves more than 192 rows for the
				// map.
				if ((220) > (192 + (getHudHeight())))
				{
					screenGraphics.fillRect(-(cameraOffset[0]) - 10, -(cameraOffset[1]) - 125, 256, 62);
					drawStrip(895, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 256, 2);
					drawStrip(895, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64 + 192 - 19, 256, 0);
				}
			}
			boolean drawCursor = true;
			if (peekState() == 5 && levelPhase == 1)
				drawCursor = false;
			if (peekState() == 8)
			{
				if (hasReached(450))
					drawCursor = false;
			}
			if (drawCursor &&!tutorialStarting)
				drawCursor();

			// Sprite groups -1..50 go under the score screen and 80..90 above it. The clip is
			// reset before the panel, and group 50..60 follows the panel.
			drawSprites(-1, 50);

			drawHud();

			drawSprites(80, 90);
			setClipRect(0, 0, 176, 220);
			drawPanel();

		}
	}
	private static void drawPanel() {
		if (topIsPanel()) {

			dimScreen();

			if (peekState() == 8) {
				if (stateTime < 600) {
					int targetSlot = getUnitAttribute(styleVisitor,9);
					int x1;
					int y1;
					x1 = getStationField(targetSlot, 3);
					y1 = getStationField(targetSlot, 2);

					x1 = -(cameraOffset[0]) + (((mapHeight - 1) - y1)) + (x1 * 9) + (5);
					y1 = -(cameraOffset[1]) + (y1 - 2) * 10 - 5 + 5;

					int x2, y2;
					x2 = 88;
					y2 = 110;

					y1-=17;

					// Moves from the unit's cell to the screen center (88,110) over 300 ticks. For
					// example, at tick 150 the position is halfway.
					int moveTicks = min(stateTime, 300);
					if (tutorialMode && !isPhaseFifteen()) {
						moveTicks = 300;
					}
					y1 = y1 + ((y2 - y1) * moveTicks) / (300);
					x1 = x1 + ((x2 - x1) * moveTicks) / (300);
					
					int startX3;
					if (stateTime >= 600) {
						startX3 = 16384;
					} else {
						// 16384 stands for full size. For example, tick 300 gives 8192, which is
						// half.
						startX3 = 16384 * stateTime / 600;
					}
					
					if (tutorialMode && !isPhaseFifteen()) {
						startX3 = 16384;
					}

					int w, h;
					w = stylePanelWidth;
					h = stylePanelHeight;
					w = (w * bounceScale(startX3, 0)) >> 14;
					h = (h * bounceScale(startX3, 1)) >> 14;
					x2 = x1 - w / 2;
					y2 = y1 - h / 2;

					drawBox(x2, y2, w, h, 1);

				}
			}
			if (!(((peekState() == 8) && (!hasReached(600))))) {
				if (!((stateEntryPhase == (0)) && (peekState() == 8))) {
					int panelWidth = stylePanelWidth;
					int panelHeight = stylePanelHeight;
					int w = panelWidth;
					int h = panelHeight;
					w = w + 8;
					h = h + 5;

					int portraitIndex = visitorStat(styleVisitorKind, 4 + wish4Style);
					int top_bottom = visitorStat(styleVisitorKind, 10 + wish7Style);
					int faceColor = getColor(styleVisitor, wish3Style);
					int maskColor = colorPalette[8 + wish8Style];
					int transform = getChoiceMark();
					drawBox(88 - w / 2, 110 - h / 2 - styleTitleExtraHeight, w, h + styleTitleExtraHeight, 1);
					screenGraphics.setColor(faceColor);
					// The card face is 102x121 at (37,49). It ends at x 139 and y 170, and its
					// center is at about (88,110).
					screenGraphics.fillRect(37, 49, 102, 121);
					if(styleVisitorKind==14)
					{
						maskColor=12820351;
					}
					screenGraphics.setColor(maskColor);
					drawRunLengthMask(styleMasks, styleMaskOffsets[portraitIndex], styleMaskOffsets[portraitIndex + 1], 30, 44, 116, false);

					int extraHeight = styleTitleExtraHeight;
					int sideSpace = panelWidth - 116;

					// portrait frame: image id and its left/top insets, three values per entry
					int frameBase = (portraitIndex + 1) * 3;
					int frameId = portraitFrames[frameBase];
					int left = portraitFrames[frameBase + 1];
					// The right and bottom margins are the space the portrait leaves inside the
					// 102x121 face.
					int right = 102 - left - getImageWidth(frameId);
					int top = portraitFrames[frameBase + 2];
					int bottom = 121 - top - getImageHeight(frameId);
					left -= 7;
					right += 7;
					top -= 6;
					bottom += 5;
					drawFrame(frameId, left + 37, top + 49 + 1, 20, 0);
					// Four strips of frame 1483 cover the left, right, top and bottom margins
					// around the portrait.
					drawPanelRegion(1483, 37, 49, 0, 0, left, 121);
					drawPanelRegion(1483, 139 - right, 49, 102 - right, 0, right, 121);
					drawPanelRegion(1483, left + 37, 49, left, 0, 102 - left - right, top + 1);
					drawPanelRegion(1483, left + 37, 170 - bottom - 1, left, 121 - bottom - 1, 102 - left - right, bottom + 1);

					// Each side is widened by half the extra panel width, in columns of at most 7.
					// For example, 20 extra becomes 10, drawn as 7 then 3. With extra height there
					// is always at least one column.
					int sideRemaining = sideSpace / 2;
					if (extraHeight > 0) {
						sideRemaining = max(1, sideRemaining);
					}

					int sideTop = 49 - extraHeight;
					int sideOffset = 0;
					while (sideRemaining > 0) {
						int step = min(sideRemaining, 7);
						sideOffset += step;
						sideRemaining -= step;

						drawFrame(1479, 37 - sideOffset, sideTop, 20, 0);
						drawFrame(1479, sideOffset + 139, sideTop, 24, 4);

						int heightRemaining = extraHeight + 9;
						int tileY = sideTop + 6;
						// Fills extraHeight+9 in 6-pixel tiles. For example, height 0 needs 2
						// tiles.
						while (heightRemaining > 0) {
							drawFrame(1480, 37 - sideOffset, tileY, 20, 0);
							drawFrame(1480, sideOffset + 139, tileY, 24, 4);
							heightRemaining -= 6;
							tileY += 6;
						}

						drawFrame(1481, 37 - sideOffset, 70, 36, 0);
						drawFrame(1481, sideOffset + 139, 70, 40, 4);
					}
					if (extraHeight > 0) {
						int stripX = 37 - sideOffset + 7;
						int lb = 102 + sideOffset * 2 - 15;
						int stripHeight = extraHeight + 3;

						screenGraphics.setColor(14742264);
						screenGraphics.fillRect(stripX, sideTop, lb, stripHeight);
						// When the last tile is narrower than 15 it is moved left so it ends
						// flush. For example, 5 remaining moves it back by 10.
						for (; lb > 0; lb = lb - 15) {
							if (lb < 15) {
								stripX = stripX - (15 - lb);
							}
							drawFrame(1482, stripX, sideTop, 20, 0);
							stripX = stripX + 15;
						}
					}

					if (styleVisitorKind == 10) {
						drawIcon(styleVisitorKind, -1, 37, 49);
					}
					drawIcon(styleVisitorKind, transform + 2, 37, 49);

					int index = 1485 + top_bottom * 3 + transform;
					// index-1484 equals top_bottom*3+transform+1, and it is doubled because
					// panelFrameOffsets stores x,y pairs. For example, 0 and 0 give index 1485 and slot 2.
					int slot = (index - 1484) << 1;
					drawFrame(index, 37 + panelFrameOffsets[slot] - 7, 49 + panelFrameOffsets[slot + 1] - 6, 20, 0);
					if (styleVisitorKind == 14) {
						drawIcon(styleVisitorKind, -2, 37, 49);
					}

					drawIcon(styleVisitorKind, 0, 37, 49);

					if (wish5Style != -1) {
						drawFrame(1508 + wish5Style, 88, 79, 3, 0);
					}
					if (wish9Style != -1) {
						screenGraphics.setColor(maskColor);
						drawRunLengthMask(wish9Masks, wish9MaskOffsets[0], wish9MaskOffsets[1], 30, 43, 116, false);
						screenGraphics.setColor(colorPalette[14 + wish9Style]);
						drawRunLengthMask(wish9Masks, wish9MaskOffsets[1], wish9MaskOffsets[2], 30, 43, 116, false);
						drawFrame(1514, 30, 43, 20, 0);
						if (!styleTitleShown) {
							int ti2 = 0;
							int spriteSlot;
							if ((spriteSlot = findStyleChangeSprite(53)) >= 0) {
								ti2 = spriteTable[spriteSlot * 10 + 7];
							}
							int progress = getSpriteProgress(53, 0);
							int spriteIndex = findStyleChangeSprite(53);
							// Offsets are in units of 16384 per marker, starting two markers to
							// the left. A marker is drawn within 1.5 units (24576) and drawn large
							// within 1/3 unit (5461). It is placed 13 pixels per unit from x 88.
							int startX3 = (progress >= 0 && spriteIndex >= 0
									? (spriteTable[spriteIndex * 10 + 7] > 0 ? -progress : progress) : 0) - 32768;
							// five color markers around the current one; only those near the center are drawn
							for (int i = -2; i <= 2; i++) {
								if (startX3 >= -24576 && startX3 <= 24576) {
									int markerSize = (startX3 >= -5461 && startX3 <= 5461) ? 2 : 1;
									// positiveMod keeps the ring index inside 0..styleChoiceCount-1
									// for negative steps.
									int color = colorPalette[14 + positiveMod(wish9Style + i - ti2, styleChoiceCount)];
									int markX = 88 + (startX3 * 13 >> 14);
									if (markerSize == 2) {
										markX -= 4;
										screenGraphics.setColor(color);
										screenGraphics.fillRect(markX + 1, 149, 7, 11);
										drawFrame(1515, markX, 161, 36, 0);
									} else if (markerSize == 1) {
										markX -= 3;
										screenGraphics.setColor(color);
										screenGraphics.fillRect(markX + 1, 149, 5, 8);
										drawFrame(1516, markX, 158, 36, 0);
									}
								}
								startX3 += 16384;
							}
						}

					}

					if (peekState() == 8 || peekState() == 7) {
						drawFrame(797 + 549, 88 - panelWidth / 2, 110, 3, 0);
						drawFrame(797 + 549, 88 + panelWidth / 2, 110, 3, 4);
					}

					int textY = 59 - styleTitleExtraHeight / 2 - getFontHeight(4) / 2;
					if (styleTitleText != null) {
						int lb = 102 + (panelWidth - 116) - 7;
						if (!styleTitleShown && peekState() != 9) {
							screenGraphics.setColor(16777215);
							drawPanelTitle(textY, 3, lb);
						} else {
							screenGraphics.setColor(16739830);
							drawPanelTitle(textY, 4, lb);
						}
					}
				}
			}
		}
		drawSprites(50, 60);
	}

	private static int getHudMiddleY() {
		return getHudLineHeight() / 2;
	}

	private static int getHudLineHeight() {
		int f = max(getFontHeight(3), getFontHeight(5));

		// Never below 13, whatever the font heights.
		return max(f - 3, 13);
	}

	private static int getHudHeight() {
		int height = getHudLineHeight();
		// The band is the title width plus a second font line when not compact, plus 3.
		if (!endlessMode) {
			height += getFontHeight(5);
		}
		height += 3;
		return height;
	}

	private static void drawHudBand(int width) {
		getHudLineHeight();
		int visibleRows = 1;

		if (peekState() == 0 || peekState() == 2 || peekState() == 1 || peekState() == 3) {
			visibleRows = 16;
		} else {
			if (peekState() == 4 || peekState() == 5 || peekState() == 8 || peekState() == 9) {
				if (!endlessMode) {
					visibleRows += getFontHeight(5);
					visibleRows += 3;
				}
			} else if (tutorialMode) {
				if (!endlessMode) {
					visibleRows += getFontHeight(5);
					visibleRows += 3;
				}
			} else if(peekState()==15||peekState()==17||peekState()==16)
			{
				if (!endlessMode) {
					visibleRows += getFontHeight(5);
					visibleRows += 3;
				}
			}
		}
		// The band is centered on 88 and spans width-76. For example, width 176 gives 38 to 138.
		int xStart = (176 / 2) - ((width - 76) >> 1);
		int xEnd = (176 / 2) + ((width - 76) >> 1);

		// Two rows per pass, so 16 rows give 8 strips at y 0 to 14.
		for (int i = 0, y = 0; i < visibleRows; i += 2, y = y + (1 << 1)) {
			setClipRect(xStart, (clipY), (xEnd - xStart), (clipHeight));
			// Tiles are 46 apart and clipped to the band so the last one does not spill past xEnd.
			for (int x = xStart; x < xEnd; x += 2*23) {
				drawFrame(751 + 92, x, y, 20, 0);
			}
			setClipRect(0, 0, 176, 220);
			
			drawFrame(751 + 91, xStart, y, 20 + 4, 0);
			drawFrame(751 + 91, xEnd, y, 20, 4);
		}
	}

    /**
     * The id of the menu screen now showing (the top of the menu stack), or 0 when no menu
     * screen is selected.
     */
    private static int getMenuId() {
        return menusReady && menuDepth >= 0 ? menuStack[menuDepth] : 0;
    }

    /**
     * The map object an entity is assigned to (unit attribute 9), 0 when it has none.
     */
    private static int getEntityAssignment(int entity) {
        if (entity <= 0) {
            return 0;
        }
        return getUnitAttribute(entity, 9);
    }

    /**
     * Task category of the map object in the given slot: the type group 1..6 its type belongs to
     * (isCompatibleType: a type and its 11..16 variant share a group), otherwise the type itself. 0 for no slot.
     */
    private static int getCategoryOf(int slot) {
        if (slot <= 0 || slot > stationCount) {
            return 0;
        }
        int type = getStationField(slot, 0);
        for (int group = 1; group <= 6; group++) {
            if (isCompatibleType(group, type)) {
                return group;
            }
        }
        return type;
    }

    /**
     * Type of the current level: the zone of the level in settings[5] (levels 1..50 in zones of
     * ten, later levels in zones of five from zone 6), -1 in endless mode.
     */
    private static int getLevelZone() {
        if (endlessMode) {
            return -1;
        }
        int level = flagBytes[5];
        return level <= 50 ? (level - 1) / 10 + 1 : (level - 51) / 5 + 6;
    }

    /**
     * Where a unit standing on its approach cell is drawn relative to that cell, to sit against
     * the map object in the given slot. Packed as packPair(dx, dy) in quarter pixels (drawUnit
     * takes << 8 >> 10 of each half). The approach cell follows sendToObject: one row up, up and
     * right, down and right, or two columns left for type 8; the unit is moved half a cell back
     * toward the object, using the map projection of drawUnit (9 px per column, 10 per row, and
     * one pixel left per row).
     */
    private static int getAnchorOffset(int slot) {
        if (slot <= 0 || slot > stationCount) {
            return 0;
        }
        int type = getStationField(slot, 0);
        // cell offset from the object to the approach cell
        int cellX = 0;
        int cellY = 0;
        if (isCompatibleType(2, type)) {
            cellY = -1;
        } else if (isCompatibleType(3, type)) {
            cellX = 1;
            cellY = -1;
        } else if (isCompatibleType(4, type) || isCompatibleType(5, type) || isCompatibleType(6, type)) {
            cellX = 1;
            cellY = 1;
        } else if (type == 8) {
            cellX = -2;
        }
        // half a cell back toward the object, in screen pixels
        int dx = (-cellX * 9 + cellY) / 2;
        int dy = -cellY * 10 / 2;
        return packPair(dx << 2, dy << 2);
    }

    /**
     * Dims the whole screen behind a panel or message box: without alpha blending, every second
     * pixel row is blacked out.
     */
    private static void dimScreen() {
        int color = screenGraphics.getColor();
        screenGraphics.setColor(0);
        for (int y = 0; y < 220; y += 2) {
            drawHLine(0, y, 176);
        }
        screenGraphics.setColor(color);
    }

    /**
     * Releases the level background loaded by loadBackground: every image of the group in
     * loadedBackground is dropped, so the next loadBackground reads it again.
     */
    private static void freeBackground() {
        if (loadedBackground > 0) {
            // shortTable[871 + group] is the group's first image, the next entry its end
            int end = shortTable[871 + (loadedBackground + 1)];
            for (int index = shortTable[871 + loadedBackground]; index < end; index++) {
                frameImages[index] = null;
            }
        }
        loadedBackground = -1;
    }

    /**
     * Releases the tile layer of the level: the cells are cleared (the array itself is refilled
     * in place by loadBackground) and the per-cell state buffer is dropped.
     */
    private static void freeTileLayer() {
        if (tileGrid != null) {
            for (int i = 0; i < tileGrid.length; i++) {
                tileGrid[i] = 0;
            }
        }
        selectableTiles = null;
        station5Pos = -1;
        counterPos = -1;
    }

    /**
     * Ends the running game: the results are worked out and the game moves on to the passed or
     * failed screen.
     */
    private static void endGame() {
        finishLevel(false);
    }

    /**
     * Leaves the current game state: the level's assets go and the run loop's teardown takes the
     * game back to the main menu. A call once the game has been left does nothing.
     */
    private static void exitState() {
        if (!inGame) {
            return;
        }
        unloadLevelAssets();
        finish();
    }

    /**
     * A demo run has ended once its play time is used up.
     */
    private static boolean isTimeUp() {
        return getRemainingSeconds() <= 0;
    }



    /**
     * Layout of the message box now showing: its entry type (12 full screen, 9 and 11 card
     * boxes, ...), or -1 when no box is open.
     */
    private static int getDialogType() {
        if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0) {
            return dialogQueue[dialogHead].type;
        }
        return -1;
    }

    /**
     * Runs the tutorial step list to its end: the step index moves to the -1 end marker and the
     * tutorial clock (scriptClock) to the sum of all step durations, no step is held any more and the
     * wait time (stepWaitTime) starts again.
     */
    private static void finishSteps() {
        if (scriptSteps == null) {
            return;
        }
        if (scriptStepIndex < 0) {
            scriptStepIndex = 0;
        }
        while (scriptStepIndex * 3 + 2 < scriptSteps.length && scriptSteps[scriptStepIndex * 3] != -1) {
            scriptStepIndex++;
        }
        scriptClock = stepStartTime();
        waitingForKey = false;
        stepWaitTime = 0;
    }

    /**
     * Tutorial pointer (the cursor image) at x, y, nudging sideways by up to 4 pixels so it
     * catches the eye (driven by the game clock gameClock).
     */
    private static void drawPointer(int x, int y) {
        int nudge = abs(sinTable[gameClock << 3 >> 5 & 0x1ff] * 4 >> 14);
        drawFrame(1426, x + nudge, y, 6, 0);
    }

    /**
     * Number banner: the value centred at the top of the screen, y pixels down, in the number
     * font.
     */
    private static void drawCounter(int value, int y) {
        drawText(5, formatNumberLabel(value), 88, y + 3, 17);
    }

    /**
     * The title page: the intro image of the current page where updateIntro has moved it, on
     * black.
     */
    private static void drawTitle() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, 220);
        int image = introImage(introPage);
        if (image > 0) {
            drawFrame(image, introX, 110, 3, 0);
        }
    }

    /**
     * The title: the menu background with the intro pictures that updateIntro slides across.
     */
    private static void drawInfoScreen() {
        if (dataLoaded) {
            drawSceneBackground();
        } else {
            drawTiledBackground();
        }
        updateIntro();
    }

    /**
     * The message box at the head of the queue drawn over a menu screen: the screen is dimmed,
     * the box grows in while opening and shrinks while closing (same timing as the box command
     * of paintByCommand), and once waiting for input its text page and scroll arrows are drawn.
     * elapsed is the frame time; the box stages themselves are advanced elsewhere. The page is
     * drawn the way paintByCommand draws it: font textFont, text scroll position textScrollPos.
     */
    private static void drawPopup(int elapsed) {
        if (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0) {
            return;
        }
        DialogEntry entry = dialogQueue[dialogHead];
        int pad = entry.type == 1 ? 15 : 7;
        int bx = entry.boxX - pad;
        int by = entry.boxY - 7;
        int bw = entry.boxWidth + (pad << 1);
        int bh = entry.boxHeight + 14;
        if (bw <= 0 || bh <= 0) {
            return;
        }
        dimScreen();
        int scale = 16384;
        if (entry.stage == 1 && entry.showDuration > 0) {
            scale = (min(entry.stageTime + elapsed, entry.showDuration) << 14) / entry.showDuration;
        } else if (entry.stage == 3 && entry.hideDuration > 0) {
            scale = (max(entry.hideDuration - entry.stageTime - elapsed, 0) << 14) / entry.hideDuration;
        }
        if (scale < 16384) {
            int w = bw * bounceScale(scale, 0) >> 14;
            int h = bh * bounceScale(scale, 1) >> 14;
            // keep the shrunken box centred on the full one
            bx += bw - w >> 1;
            by += bh - h >> 1;
            bw = w;
            bh = h;
        }
        if (entry.type != 12 && entry.type != 9 && entry.type != 11) {
            drawBox(bx, by, bw, bh, entry.type == 1 ? 7 : 2);
        }
        if (entry.stage == 2) {
            screenGraphics.setColor(16777215);
            paintPage(textFont, textOriginX, textOriginY, textScrollPos >> 10);
            drawScrollArrows(textScrollPos > 0, scrollLineCount > 0 && textScrollPos < lineTops[scrollLineCount - 1] << 10);
        }
    }

    // Number of entities standing in the 4-place queue (counterQueue[0..3], as assignTarget fills it).
    private static int getQueueLength() {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (counterQueue[slot] != 0) {
                count++;
            }
        }
        return count;
    }

    // Place of the entity in the queue (0 = front); 0 when it is not queued.
    private static int getQueueOffset(int entity) {
        for (int slot = 0; slot < 4; slot++) {
            if (counterQueue[slot] == entity) {
                return slot;
            }
        }
        return 0;
    }

    /**
     * True when another live unit stands on the unit's tile or a tile next to it. Positions are in
     * fields 2 and 3 with 14 fractional bits.
     */
    private static boolean isAnyNear(int unit) {
        int tileX = getUnitAttribute(unit, 2) >> 14;
        int tileY = getUnitAttribute(unit, 3) >> 14;
        for (int other = 1; other <= 31; other++) {
            if (other == unit || getUnitAttribute(other, 0) == 0) {
                continue;
            }
            // units that are leaving (bit 0x20 of field 21) no longer count
            if ((getUnitAttribute(other, 21) & 0x20) != 0) {
                continue;
            }
            if (abs((getUnitAttribute(other, 2) >> 14) - tileX) <= 1
                    && abs((getUnitAttribute(other, 3) >> 14) - tileY) <= 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * After time runs out: true while some visiting unit (kind 5 and up) is still on the board and
     * not on its way out (field 1 mode 4 removes it).
     */
    private static boolean hasVisitorOnBoard() {
        for (int unit = 1; unit <= 31; unit++) {
            int kind = getUnitAttribute(unit, 0);
            if (kind >= 5 && getUnitAttribute(unit, 1) != 4) {
                return true;
            }
        }
        return false;
    }

    // Kind (field 0) of a unit; 0 when there is no unit.
    private static int getUnitKind(int unit) {
        if (unit <= 0 || unit > 31) {
            return 0;
        }
        return getUnitAttribute(unit, 0);
    }

    /**
     * A tutorial script runs while a step is current (scriptStepIndex >= 0), the list
     * has not reached its -1 end marker and has not been flagged finished.
     */
    private static boolean isTutorialActive() {
        if (scriptSteps == null || scriptStepIndex < 0 || scriptEnded) {
            return false;
        }
        int index = scriptStepIndex * 3;
        return index < scriptSteps.length && scriptSteps[index] != -1;
    }

    /**
     * Drops the tutorial text popups (type 11) from the message ring: queued ones are removed and
     * the others close up behind the front entry; a tutorial popup at the front is finished at
     * once, which also starts the next entry.
     */
    private static void hidePopups() {
        if (dialogHead == dialogTail) {
            return;
        }
        int write = (dialogHead + 1) % dialogRingSize;
        int read = write;
        while (read != dialogTail) {
            if (dialogQueue[read].type != 11) {
                copyDialog(read, write);
                write = (write + 1) % dialogRingSize;
            }
            read = (read + 1) % dialogRingSize;
        }
        dialogTail = write;
        if (dialogQueue[dialogHead].type == 11) {
            finishDialog();
        }
    }

    /**
     * Input is held back while a message box stands in front: the front ring entry is showing
     * (stage 1..3). Short notices (types 8 and 10) and tutorial bubbles (type 11) do not block.
     */
    private static boolean isBusy() {
        if (dialogHead == dialogTail) {
            return false;
        }
        DialogEntry entry = dialogQueue[dialogHead];
        if (entry.stage <= 0 || entry.stage >= 4) {
            return false;
        }
        return entry.type != 8 && entry.type != 10 && entry.type != 11;
    }

    // Endless play: started by menu item 33, plays level -1 with endlessUnlocks instead of saves.
    private static boolean isEndlessMode() {
        return endlessMode;
    }

    /**
     * Demo play keeps cycling through demos while the demo flag stays set; the flag is cleared
     * when a real game is started, and then the demo ends the game instead.
     */
    private static boolean isDemoLoop() {
        return resumeSavedGame;
    }

    // The modal text-entry screen (runTextEntry) is up; it sets textEntryOpen for as long as it runs.
    private static boolean isTextEntryOpen() {
        return textEntryOpen;
    }

    /**
     * Ownership of the one-off items 27..30 (and 31): in endless play bit `type` of endlessUnlocks,
     * otherwise the purchase counter at flagBytes[147 + type - 27] (176 + ... in the alternate mode).
     */
    private static boolean isItemOwned(int type) {
        if (endlessMode) {
            return (endlessUnlocks & 1 << type) != 0;
        }
        return flagBytes[(isUpperTier() ? 176 : 147) + (type - 27)] > 0;
    }

    // A tutorial page waits to be drawn over the map: a step is running and no message box covers it.
    private static boolean isHintPending() {
        if (!isTutorialActive() || tutorialTextBase < 0) {
            return false;
        }
        return dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0;
    }

    /**
     * Grants up to count placed items of a kind (1..6) for free: map records still of the
     * unbought type kind + 20 become kind, on the record and on the tile, as a purchase would.
     * Records before firstSlot are left alone (0 = from the start). Returns how many were granted.
     */
    private static int grantItems(int kind, int count, int firstSlot) {
        int granted = 0;
        for (int slot = max(1, firstSlot); slot <= stationCount && granted < count; slot++) {
            if (getStationField(slot, 0) == kind + 20) {
                setStationField(slot, 0, kind);
                setTileType(getStationField(slot, 3), getStationField(slot, 2), kind);
                granted++;
            }
        }
        if (granted > 0) {
            // the board's pass mask follows the changed records (in play, as the station reward's
            // refreshHud does; the shop's price mask would leave the cursor no tile to go to)
            refreshHud(false);
        }
        return granted;
    }

    /**
     * The one-off item 31 is owned: bit 31 of endlessUnlocks in endless play, otherwise the saved
     * ownership byte (flagBytes[151], 180 in the alternate mode), as the purchase code sets it.
     */
    private static boolean hasSpecialUnit() {
        if (endlessMode) {
            return (endlessUnlocks & 0x80000000) != 0;
        }
        return (isUpperTier() ? flagBytes[180] : flagBytes[151]) > 0;
    }

    /**
     * The options panel is on top of the state stack (states 8 and 9; a top of 7 is looked
     * through). Unlike topIsPanel this is safe on an empty stack.
     */
    private static boolean isStylePanelOpen() {
        if (stateStack == null || stackTop <= 0) {
            return false;
        }
        int state = stateStack[stackTop - 1];
        if (state == 7 && stackTop >= 2) {
            state = stateStack[stackTop - 2];
        }
        return state == 8 || state == 9;
    }

    // The overlay tutorial (type 4) is drawn over the live map, so the map still has to be painted.
    private static boolean isOverlayTutorialType() {
        return tutorialType == 4;
    }

    /**
     * Path-finding work area: one bit per cell of the largest grid (the 24 x 14 endless map) with
     * the two extra rows above and two columns each side that findPath addresses. The node free
     * list starts at node 0 and the open list is empty (-1), as findPath sets them per search.
     */
    private static void initPaths() {
        blockedBits = new byte[(24 + 4) * (14 + 2) + 7 >> 3];
        freeNodeHead = 0;
        openListHead = -1;
    }

    /**
     * Empties the map cells and the waypoint table: 31 units x 20 waypoints of (arrival, x, y);
     * an arrival of -1 marks a free waypoint, as findPath and applyKeyframe expect.
     */
    private static void initCells() {
        for (int i = 0; i < tileGrid.length; i++) {
            tileGrid[i] = 0;
        }
        // (the unit records are not loaded yet here, so only the waypoint words are touched)
        for (int i = 0; i < unitKeyframes.length; i += 3) {
            unitKeyframes[i] = -1;
        }
    }

    // Shop state: nothing offered and no purchase pending until a level sets its slots.
    private static void initShop() {
        onSaleMask = 0;
        purchasePending = false;
        stationCount = 0;
        for (int i = 0; i < mapObjects.length; i++) {
            mapObjects[i] = 0;
        }
        for (int i = 0; i < counterQueue.length; i++) {
            counterQueue[i] = 0;
        }
    }


    // Input starts clean: no queued keys, no unit held or dragged, cursor at the map origin.
    private static void initInput() {
        // The menu's widgets go: the game builds its own on a fresh root, which takes the focus.
        resetScene();
        clearKeyQueue();
        resetTeamState();
        cursorCol = 0;
        cursorRow = 0;
    }

    /**
     * Runs the result message box of the end states for one 25 ms step: its open/close timing
     * advances, and a pointer tap at (touchX, touchY) on its confirm or cancel button answers it
     * like the soft key would. Pass -1, -1 when there is no tap.
     */
    private static void handleDialog(int touchX, int touchY) {
        if (dialogHead == dialogTail) {
            return;
        }
        if (touchX >= 0 && touchY >= 0 && dialogQueue[dialogHead].stage == 2) {
            if (dialogLeftButton > 0 && isValidNode(dialogLeftButton) && isInsideNode(dialogLeftButton, touchX, touchY)) {
                clickDialogButton(16640, dialogLeftButton);
                return;
            }
            if (dialogRightButton > 0 && isValidNode(dialogRightButton) && isInsideNode(dialogRightButton, touchX, touchY)) {
                clickDialogButton(16896, dialogRightButton);
                return;
            }
        }
        updateDialog(25);
    }

    // Screen point inside a node's laid-out rectangle (helper of handleDialog).
    private static boolean isInsideNode(int nodeId, int x, int y) {
        int left = sumX(nodeId, 0);
        int top = sumY(nodeId, 0);
        return x >= left && x < left + getWidthOf(nodeId) && y >= top && y < top + getHeightOf(nodeId);
    }

    // Saved event contexts for pushEventContext/popEventContext: five ints per level
    // (the kind, then the four event arguments of eventParams).
    private static int[] eventContextStack = new int[5 * 8];
    private static int eventContextDepth;
    /** Kind of the current event context (1 = key event, 0 = none). */
    private static int eventContextKind;

    /**
     * Saves the current event arguments and kind and starts a fresh context of the given kind.
     * Nested deeper than the stack holds, the oldest data is simply not saved.
     */
    private static void pushEventContext(int kind) {
        if (eventContextDepth < eventContextStack.length / 5) {
            int base = eventContextDepth * 5;
            eventContextStack[base] = eventContextKind;
            for (int i = 0; i < 4; i++) {
                eventContextStack[base + 1 + i] = eventParams[i];
            }
        }
        eventContextDepth++;
        eventContextKind = kind;
        for (int i = 0; i < 4; i++) {
            eventParams[i] = 0;
        }
    }

    private static void popEventContext() {
        if (eventContextDepth <= 0) {
            return;
        }
        eventContextDepth--;
        if (eventContextDepth < eventContextStack.length / 5) {
            int base = eventContextDepth * 5;
            eventContextKind = eventContextStack[base];
            for (int i = 0; i < 4; i++) {
                eventParams[i] = eventContextStack[base + 1 + i];
            }
        }
    }

    /**
     * True when the node exists and it and all its ancestors carry flag 1, the flag paintNode
     * needs to draw a node and its subtree.
     */
    private static boolean isVisible(int objectId) {
        if (objectId < 0) {
            return false;
        }
        int id = objectId;
        while (id != -1) {
            int index = findNodeIndex(id);
            if (index == -1) {
                return false;
            }
            UiNode node = nodes[index];
            if ((node.flags & 1) == 0) {
                return false;
            }
            id = node.parentId;
        }
        return true;
    }

    /**
     * The title is left: its intro is set up again the next time the title shows.
     */
    private static void leaveInfoScreen() {
        infoDismissable = false;
    }

    /**
     * The waiting line holds up to four units in counterQueue, front first. The front unit has
     * been served: everyone moves up one place and the last place is freed.
     */
    private static void moveUnitSlots() {
        int last = counterQueue.length - 1;
        for (int i = 0; i < last; i++) {
            counterQueue[i] = counterQueue[i + 1];
        }
        counterQueue[last] = 0;
    }

    /**
     * Hides every member of actor 0 (clears flag 1, which paintNode needs), the reverse of what
     * updateState does when state 0 is resumed.
     */
    private static void leaveGameState() {
        if (!isValidNode(0)) {
            return;
        }
        int index = 0;
        int member = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1;
        while (index < nodes[findNodeIndex(0)].childCount) {
            setFlagBit(member, 1, false);
            int[] members = nodes[findNodeIndex(0)].children;
            index++;
            member = members[index % nodes[findNodeIndex(0)].childCount];
        }
    }

    // Slot following the last image read by loadImage, and which index that was.
    private static int lastImageRead = -1;
    private static int nextImageSlot;

    /**
     * Reads one image of the open group resource into frameImages[index] (plus its transformed
     * copies). Source 2 is the open data stream, the only source used.
     */
    private static void loadImage(int source, int index) {
        if (source != 2 || dataStream == null) {
            return;
        }
        lastImageRead = index;
        nextImageSlot = loadFrame(index);
    }

    /**
     * Index of the next image to read after the one at index: one past its transformed copies.
     * loadFrame stores a transform code (1..7) in frameOps for each copy that follows.
     */
    private static int nextImageIndex(int index) {
        if (index == lastImageRead) {
            return nextImageSlot;
        }
        int next = index;
        while (frameOps[next] >= 1 && frameOps[next] <= 7) {
            next++;
        }
        return next + 1;
    }

    // Music: loops until stopped (playSound loop 0 = forever).
    private static void playMusic(int track) {
        playSound(track, 0);
    }

    // UI sound effects, played once. Ids 1..3 are the short effects left between the music
    // tracks (0, 6, 7, 9, 10, 18) and jingles (8, 11) the code plays.
    private static final int SOUND_CLICK = 1;
    private static final int SOUND_BACK = 3;

    private static void playClick(int variant) {
        playSound(SOUND_CLICK + variant - 1, 1);
    }

    private static void playBackSound() {
        playSound(SOUND_BACK, 1);
    }

    // Text of the label table by index; the table is loaded on first use.
    private static String lookupText(int index) {
        if (texts[index] == null) {
            loadStrings(0);
        }
        return texts[index] == null ? "" : texts[index];
    }


    // Adds the play time and counters of this game to the stats; skipped for demo games.
    private static void recordTimes() {
        if (graphicsReady) {
            commitStats();
        }
    }

    /**
     * The tutorial runs on level 1 only while that level is not cleared (loadLevelAssets), so it
     * counts as done once level 1 reached its first score threshold.
     */
    private static boolean isTutorialDone() {
        return levelRank(1) >= 2;
    }

    // First map object (1-based slot) holding the given item type, 0 if there is none.
    private static int itemSlot(int type) {
        for (int slot = 1; slot <= stationCount; slot++) {
            if (getStationField(slot, 0) == type) {
                return slot;
            }
        }
        return 0;
    }

    /**
     * Opens the item shop on the map: every map object may be on sale (getItemPrice filters by
     * type and upgrade level), prices are computed and no purchase is pending.
     */
    private static void openItemMenu() {
        if (itemPrices == null) {
            itemPrices = new int[33];
            bonusSlots = new int[4];
            slotTypeCounts = new byte[12];
        }
        onSaleMask = 0;
        for (int slot = 1; slot <= stationCount && slot <= 31; slot++) {
            onSaleMask |= 1 << (slot - 1);
        }
        purchasePending = false;
        refreshPrices();
    }

    /**
     * After the prices changed: the pass mask (selectableTiles) lets the cursor stop on every item that
     * still has a price and blocks the ones that are sold out or maxed. full first rebuilds the
     * whole mask.
     */
    private static void refreshShop(boolean full) {
        if (selectableTiles == null) {
            return;
        }
        if (full) {
            updateTileMask(true);
        }
        for (int slot = 1; slot <= stationCount && slot < itemPrices.length; slot++) {
            int type = getStationField(slot, 0);
            int x = getStationField(slot, 3);
            int y = getStationField(slot, 2);
            if (x < 0 || y < 0 || x >= mapColumns || y >= mapHeight) {
                continue;
            }
            // Only saleable kinds are touched: 1-6, 21-26, 8, 9 and 17-31.
            if (type >= 1 && type <= 6 || type >= 21 && type <= 26 || type == 8 || type == 9 || type >= 17 && type <= 31) {
                selectableTiles[x + y * mapColumns] = (byte) (itemPrices[slot] > 0 ? 1 : 0);
            }
        }
    }

    /**
     * After a purchase or a cursor move in the shop: a purchase stays pending only while the item
     * under the cursor still has a price the money covers.
     */
    private static void refreshSelection() {
        if (itemPrices == null) {
            purchasePending = false;
            return;
        }
        int slot = findSlotAt(cursorCol, cursorRow);
        int price = slot > 0 && slot < itemPrices.length ? itemPrices[slot] : -1;
        if (price <= 0 || price > getOptionInt(isUpperTier() ? 156 : 6)) {
            purchasePending = false;
        }
    }

    /**
     * Level requirement notices use the one-time dialog texts of showUnlockDialog: index 2 reads
     * text 304, the others 295 + index - 1. State 7 is pushed under the dialog as there.
     */
    private static void openDialog(int index) {
        pushState(7);
        if (index == 2) {
            enqueueDialog(99, index + 303 - 1, 1, -1);
        } else {
            enqueueDialog(99, index + 295 - 1, 1, -1);
        }
    }

    /**
     * A demo replays the saved game: the level is set up again along initLevel's demo path
     * (resumeSavedGame), which loads the saved run, and play starts.
     */
    private static void nextDemo() {
        resumeSavedGame = true;
        restartLevel(false);
        beginPlay();
    }

    /**
     * Rebuilds the level items of page (zone) n, as buildMap does for the current card, and
     * moves the selection markers onto it.
     */
    private static void refreshPage(int page) {
        if (page < 0 || page >= zoneNodes.length || !isValidNode(zoneNodes[page])) {
            return;
        }
        buildLevelIcons(zoneNodes[page], 0, 62, page);
        layoutLevelButtons(false);
    }

    /**
     * The paged screen is rebuilt from scratch: the frame of an earlier build is removed first
     * and the page ids (helpPageNodes) are cleared.
     */
    private static void preparePages() {
        if (gravityStep > 0 && isValidNode(gravityStep)) {
            markRemoved(gravityStep);
        }
        gravityStep = -1;
        for (int page = 0; page < 6; page++) {
            helpPageNodes[page] = -1;
        }
    }

    /**
     * Rank 1..n of the player: one per ten levels mastered (both thresholds reached), -1 before
     * the first. Icons 316 + rank - 1 and 923 + rank - 1 show it.
     */
    private static int rankFromPlayer() {
        int rank = countMasteredLevels() / 10;
        return rank > 0 ? rank : -1;
    }

    /**
     * The party changed: the pass mask is marked again (party tiles, kind 8 tiles depend on
     * endlessPhase) and, for a full refresh, the title label too.
     */
    private static void refreshHud(boolean full) {
        if (selectableTiles != null && tileGrid != null) {
            updateTileMask(false);
        }
        if (full) {
            updateTitle();
        }
    }

    /**
     * Makes sure the gallery pictures (image group 3, which no other screen loads) are in memory
     * before view 7 shows entry 103 + index; loadImageGroup skips a group already loaded.
     */
    private static void loadGallery() {
        loadImageGroup(3);
    }

    // Recomputes a unit's derived state after its target or keyframe track changed or ended: the
    // walked track is dropped (findPath appends the next route after what is left), the tile row
    // used for draw order (field 10), the previous position (fields 6, 7) so getDirection does not
    // report a stale step, and the walk animation counter (field 14).
    private static void refreshUnit(int slot) {
        if (slot <= 0 || getUnitAttribute(slot, 0) == 0) {
            return;
        }
        clearKeyframes(slot);
        setUnitAttribute(slot, 10, getUnitAttribute(slot, 3) >> 14);
        setUnitAttribute(slot, 6, getUnitAttribute(slot, 2));
        setUnitAttribute(slot, 7, getUnitAttribute(slot, 3));
        setUnitAttribute(slot, 14, 0);
    }

    // Frees the piece image groups (8 to 18, see loadVisitorImages) once the pieces are no longer
    // marked as loaded; while visitorImagesLoaded is set they are kept for reuse by the next round.
    private static void releaseImages() {
        if (!visitorImagesLoaded) {
            // Same index ranges as loadImageGroup: group g covers shortTable[871 + g] up to
            // shortTable[872 + g], exclusive.
            for (int group = 8; group <= 18; group++) {
                for (int index = shortTable[871 + group]; index < shortTable[871 + (group + 1)]; index++) {
                    frameImages[index] = null;
                }
            }
        }
        System.gc();
    }

    // Queues again the dialog entry that handleScreenEvent parked in slot index when the game was
    // paused. remaining is the number of parked entries still to come after this one; the last
    // one (remaining 0) is the one that is shown first again.
    private static void replayInput(int from, int to) {
        copyDialog(from, to);
    }

    // Switches the game to state n. Phase 0 makes updateState run the state's entry code on the
    // next tick (phase 1 would mean resuming, 2 running).
    private static void setGameState(int state) {
        replaceState(state);
        stateTime = 0;
    }

    // Per-level counters stored by saveGame that initLevel does not set itself.
    private static void resetCounters() {
        tickClock = 0;
        visitorSpawnTimer = 0;
        workerUnit = 0;
        state151 = 0;
        helper2Unit = 0;
        helper3Unit = 0;
        helper4Unit = 0;
        scrollStep = 0;
        scrollLimit = 0;
    }

    // Puts the menu stack back at its root: no menu pushed, first row selected.
    private static void resetMenuState() {
        menuDepth = -1;
        selectedRow = 0;
        menuRowCount = 0;
        firstShownRow = 0;
        for (int i = 0; i < menuStack.length; i++) {
            menuStack[i] = 0;
            savedSelections[i] = 0;
        }
        for (int i = 0; i < menuRowItems.length; i++) {
            menuRowItems[i] = 0;
        }
    }

    // stateTime counts the milliseconds spent in the current state (updateState adds each step).
    private static void resetStateTimer() {
        stateTime = 0;
    }

    // Board cells are numbered x + y * mapColumns, the layout getTileType reads.
    private static int rowOf(int cell) {
        return cell / mapColumns;
    }

    // Prepares the map for a new level: recomputes the walkable-tile mask, drops the unit
    // shown under the cursor and lets the view follow the cursor (resetCameraFollow).
    private static void resetBoard() {
        updateTileMask(false);
        cursorUnits[0] = 0;
        resetCameraFollow();
    }

    /** False while the level intro runs: board input is ignored. */
    private static boolean boardActive;

    private static void setBoardActive(boolean active) {
        if (boardActive != active) {
            // Keys pressed while the board was locked are not carried over.
            clearKeyQueue();
        }
        boardActive = active;
    }

    // inGame marks that the run loop is inside a game (openInGameMenu clears it).
    private static void setRunning(boolean running) {
        inGame = running;
    }

    // Re-enters state n after a pause: phase 1 makes updateState run the state's entry code in
    // its resuming form (softkeys and widgets are rebuilt, one-time setup is skipped).
    private static void restoreState(int state) {
        stateStack[stackTop - 1] = state;
        stateEntryPhase = 1;
    }

    // Restarts the music that pauseGame stopped. stopCurrentSound cleared activeSound, so
    // playSound accepts the last request again, with the loop count it was given.
    private static void resumeMusic() {
        if (activeSound == -1 && lastSoundRequest >= 0) {
            playSound(lastSoundRequest, requestedLoops);
        }
    }

    // Game events are announced as short notices through the dialog queue: type 8 entries give
    // way at once to whatever is queued after them and close by themselves (as addNotice's), so
    // one never holds up the shop's fire or a later box. Event 1 replays the pending notice that
    // updateState has just moved into noticeTextId (restored from a save).
    private static void sendEvent(int id) {
        int textId = id == 1 ? noticeTextId : id;
        if (textId <= 0 || textId >= texts.length || texts[textId] == null) {
            return;
        }
        enqueueDialog(8, textId, -1, -1);
    }

    // Flag 1 is the draw flag: paintNode skips a node without it, subtree included.
    private static void setActorVisible(int id, boolean visible) {
        if (id < 0 || !isValidNode(id)) {
            return;
        }
        setFlagBit(id, 1, visible);
    }

    // Field 11 is the unit's elapsed waiting time, measured against the patience length in
    // field 12 (see isHeartBlinkOn and updateSpeed); 0 restarts the wait.
    private static void setEntityWait(int entity, int elapsed) {
        setUnitAttribute(entity, 11, elapsed);
    }

    // Takes the softkeys that applySoftkeys just created out of any pressed/focused state.
    private static void resetSoftkeys() {
        if (leftSoftKeyId > 0 && isValidNode(leftSoftKeyId)) {
            setState(leftSoftKeyId, 0);
        }
        if (rightSoftKeyId > 0 && isValidNode(rightSoftKeyId)) {
            setState(rightSoftKeyId, 0);
        }
    }

    // Bonus round: no unit picked, no pending cursor mode, cursor back on the start tile.
    private static void resetPlayer() {
        tutorialVisitor = 0;
        tutorialSecondVisitor = 0;
        cursorUnits[0] = 0;
        pendingTargetMode = -1;
        cursorCol = entranceCol;
        cursorRow = entranceRow;
    }

    // Leaves the running level for the map: sprites, units, score and selection go back to their
    // defaults, the level's images make way for the map's and state 0 builds the map again (as
    // after a level's end screens). Settings were saved by the caller.
    private static void resetAll() {
        stackTop = 0;
        stateTime = 0;
        stateEntryPhase = 0;
        clearSprites();
        if (unitRecords != null) {
            for (int unit = 1; unit <= 31; unit++) {
                if (getUnitAttribute(unit, 0) != 0) {
                    for (int index = 0; index < 35; index++) {
                        setUnitAttribute(unit, index, 0);
                    }
                }
            }
        }
        resetCameraFollow();
        resetTeamState();
        resumeSavedGame = false;
        bonusActive = false;
        tutorialMode = false;
        gameLoaded = false;
        isMenuAnimating = false;
        unloadLevelAssets();
        pushState(0);
    }

    // Puts the menu stack on menu n alone (0 = main menu); refreshMenu shows it when the menu
    // is drawn again.
    private static void setMenuMode(int menuId) {
        menuDepth = 0;
        menuStack[0] = menuId;
        savedSelections[0] = 0;
        selectedRow = 0;
        menuRowCount = 0;
        firstShownRow = 0;
    }

    // Pages are laid side by side 176 px apart inside gravityStep (see buildExtraWidgets(11));
    // helpPageIndex is the page index and previousHelpPage the page node.
    private static void setMenuPage(int page) {
        helpPageIndex = page;
        if (helpPageNodes != null && page >= 0 && page < helpPageNodes.length && isValidNode(helpPageNodes[page])) {
            previousHelpPage = helpPageNodes[page];
        }
        if (gravityStep > 0 && isValidNode(gravityStep)) {
            setPosition(gravityStep, -176 * page, 0);
        }
    }

    // Inverse of loadImageGroup: drops every image of the group (same index range,
    // shortTable[871 + group] up to the next group's first index), so a later
    // loadImageGroup reads it again.
    private static void unloadImageGroup(int group) {
        int end = shortTable[871 + (group + 1)];
        for (int index = shortTable[group + 871]; index < end; index++) {
            frameImages[index] = null;
        }
    }

    // Child extents that updateBounds turns into the scroll bounds: childMinX/childMinY are
    // the smallest child x/y, childMaxRight/childMaxBottom the largest right/bottom edge. With no
    // children the node's own box is used, so the bounds come out as zero.
    private static void updateSize(int objectId) {
        UiNode node = nodes[findNodeIndex(objectId)];
        if (node.childCount == 0) {
            childMinX = 0;
            childMinY = 0;
            childMaxRight = node.width;
            childMaxBottom = node.height;
            return;
        }
        childMinX = Integer.MAX_VALUE;
        childMinY = Integer.MAX_VALUE;
        childMaxRight = Integer.MIN_VALUE;
        childMaxBottom = Integer.MIN_VALUE;
        for (int i = 0; i < node.childCount; i++) {
            UiNode child = nodes[findNodeIndex(node.children[i])];
            if (childMinX > child.x) {
                childMinX = child.x;
            }
            if (childMinY > child.y) {
                childMinY = child.y;
            }
            if (childMaxRight < child.x + child.width) {
                childMaxRight = child.x + child.width;
            }
            if (childMaxBottom < child.y + child.height) {
                childMaxBottom = child.y + child.height;
            }
        }
    }

    // Map cells are stored row by row, mapColumns to a row (as in setTileType).
    private static int tileIndex(int column, int row) {
        return column + row * mapColumns;
    }

    // Screen x of the cell's left edge, with the same projection as computeLayout:
    // (mapHeight - 1 - row) + column * row / 12 + column * 9, less the camera offset.
    private static int tileScreenX(int tile) {
        int column = tile % mapColumns;
        int row = tile / mapColumns;
        return (mapHeight - 1 - row) + column * row / 12 + column * 9 - cameraOffset[0];
    }

    // Screen y of the cell's bottom edge: row * 10 - 3 (computeLayout moves 5 up from there to
    // reach the middle), less the camera offset.
    private static int tileScreenY(int tile) {
        int row = tile / mapColumns;
        return row * 10 - 3 - cameraOffset[1];
    }

    // Writes the options (which hold the stats commitStats updates) and the per-level score
    // table to the record store.
    private static void storeRecords() {
        saveOptions();
        storeLevelRecords();
    }

    // Ends the priority window of the last jingle: playSound(int, int) refuses new sounds while
    // soundPriority is above 200 and gameClock is still inside soundStartTime + soundLoops * soundDuration.
    private static void stopSoundTimer() {
        soundPriority = 0;
        soundDuration = 0;
        soundStartTime = gameClock;
    }

    // Stopping drops the frame time gathered so far (pendingFrameTime), so no time passes while stopped;
    // the sprite timers (kind 3, read through spriteClock) are kept unless keep is false.
    // Starting again restarts the frame-time average from now.
    private static void updateTimers(boolean running, boolean keep) {
        pendingFrameTime = 0;
        if (!keep) {
            for (int base = 0; base < 4000; base += 10) {
                if (spriteTable[base] == 3) {
                    spriteTable[base] = 0;
                }
            }
        }
        if (running) {
            resetTiming();
        }
    }

    // Game/UI event n goes through the same event dispatch as updateState's sendEvent calls.
    private static void triggerEvent(int event) {
        sendEvent(event);
    }

    // Begins the selected level: level images, background and tiles and a fresh level state
    // (loadLevelAssets), whose initLevel goes on to state 4 (a saved game instead restores its
    // own stack).
    private static void startLevel() {
        stopCurrentSound();
        loadLevelAssets();
    }

    // One tick of the story screen (state 3) that startDueStory pushes over the map: its script
    // starts with its first step and runs on the tutorial clock (updateTutorial).
    private static void updateStory() {
        if (scriptStepIndex < 0) {
            waitingForKey = false;
            nextStep();
        }
        updateTutorial();
    }

    // Starts the intro pages that updateIntro scrolls: page 0 is the short delay, then page 1
    // enters from the right, half its width past the screen edge.
    private static void startIntro() {
        introPage = 0;
        introTime = 0;
        introPaused = false;
        introX = 176 + introImageWidth(1) / 2;
        pushState(0);
    }

    // State 8 waits for a confirm once ms have passed (handleSoftKey). A demo has no player, so
    // there the state moves on by itself once the time is up and the script lets it go on.
    private static void waitTicks(int ms) {
        if (resumeSavedGame && stateTime >= ms && isStepHeld()) {
            replaceState(9);
        }
    }

    // Places the node card at (x, y) with the given anchor (alignTo); it draws nothing itself.
    private static void showEffect(int card, int x, int y, int anchor) {
        if (!isValidNode(card)) {
            return;
        }
        alignTo(card, x, y, anchor);
    }

    // Brings the selected zone's card to the screen centre (88, 110): at once when snap is set
    // (as alignTo does), otherwise by giving the card's parent a motion target to glide to.
    private static void updateCamera(boolean snap) {
        int card = zoneNodes[selectedZone];
        if (snap) {
            alignTo(card, 88, 110, 3);
            return;
        }
        UiNode object = nodes[findNodeIndex(card)];
        int dx = 88 - (sumX(card, 0) + (object.width >> 1));
        int dy = 110 - (sumY(card, 0) + (object.height >> 1));
        setTarget(object.parentId, getScreenX(object.parentId) + dx, getScreenY(object.parentId) + dy);
    }

    /**
     * A node with flag 0x800 passes its highlight on to the node attached to it: the attached node
     * (never the root, never one that is removed or disabled) is raised to state 1 when it sits in
     * state 0.
     */
    private static void activateAttached(int id) {
        if (id <= 0 || !isValidNode(id) || isDisabledOrRemoved(id)) {
            return;
        }
        if (getState(id) == 0) {
            setState(id, 1);
        }
    }

    /**
     * Enables (state 0) or disables (state 5) a member node. Removed nodes (state 4) stay as they
     * are; setState ignores them.
     */
    private static void setNodeEnabled(int id, boolean active) {
        if (id == -1 || !isValidNode(id)) {
            return;
        }
        if (active) {
            if (getState(id) == 5) {
                setState(id, 0);
            }
        } else {
            setState(id, 5);
        }
    }

    /** Keys 196627 and 44 style group codes are matched by keyMatches; startTime keeps a trigger
     * from firing on the press that created it. The list holds 25 triggers; extra ones are
     * dropped. */
    private static void addTrigger(int id, int condition, int action) {
        if (keyTriggerCount >= effects.length) {
            return;
        }
        Trigger trigger = effects[keyTriggerCount];
        trigger.condition = condition;
        trigger.targetId = id;
        trigger.action = action;
        trigger.startTime = gameClock;
        keyTriggerCount++;
    }

    /** True while any key is held down. */
    private static boolean anyKeyPressed() {
        for (int i = 0; i < 111; i++) {
            if (keyDown[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers the message box at the front of the queue with the given choice, but only once it
     * waits for input (stage 2).
     */
    private static void answerDialog(int choice) {
        if (dialogHead != dialogTail && dialogQueue[dialogHead].stage == 2) {
            applyDialogChoice(dialogQueue[dialogHead], peekState(), choice);
        }
    }

    /**
     * Brings a just opened popup straight past its start stage, so it shows (and its buttons
     * exist) in the same tick instead of waiting for the next queue update.
     */
    private static void advancePopups() {
        if (dialogHead != dialogTail && dialogQueue[dialogHead].stage == 0) {
            updateDialog(0);
        }
    }

    /** Runs the timed parts that follow the fixed ticks: the message box queue moves by step ms. */
    private static void advance(int step) {
        if (step < 0) {
            step = 0;
        }
        updateDialog(step);
    }

    /** Starts closing the popup in front of the queue; nothing happens when none is showing. */
    private static void closePopup() {
        if (dialogHead != dialogTail && dialogQueue[dialogHead].stage > 0) {
            closeDialog();
        }
    }

    /**
     * Accepts the popup: the left (16640) choice when it has one, otherwise it is only closed.
     */
    private static void confirmPopup() {
        if (dialogHead == dialogTail || dialogQueue[dialogHead].stage <= 0) {
            return;
        }
        if (dialogQueue[dialogHead].stage == 2 && dialogQueue[dialogHead].leftChoice != -1) {
            clickDialogButton(16640, dialogLeftButton);
        } else {
            closePopup();
        }
    }

    /** One 25 ms tick of the title map: clouds drift and the zones zoom toward their goal. */
    private static void animateTitle() {
        updateClouds(25);
        updateMap();
    }

    /**
     * Moves the intro pictures on by amount ms, with the same timing as updateIntro (25 ms lead-in,
     * one pixel per 11 ms, a 750 ms pause at the centre) but without drawing.
     */
    private static void advanceIntro(int amount) {
        introTime += amount;
        if (introPage == 0) {
            if (introTime < 25) {
                return;
            }
            introPage++;
            introTime -= 25;
            introX = 176 + introImageWidth(introPage) / 2;
        }
        if (introImage(introPage) < 0) {
            return;
        }
        int imageWidth = introImageWidth(introPage);
        while (!introPaused && introTime > 11) {
            if (--introX < -imageWidth) {
                introPage++;
                if (introImage(introPage) < 0) {
                    return;
                }
                imageWidth = introImageWidth(introPage);
                introX = 176 + imageWidth / 2;
            }
            if (introX == 88) {
                introPaused = true;
            }
            introTime -= 11;
        }
        if (introPaused && introTime > 750) {
            introPaused = false;
            introTime -= 750;
        }
    }

    /**
     * Queues a notice box for text textId. Type 8 entries need no answer and close by themselves
     * once they have waited in stage 2 (updateDialog). A front notice that is still showing is
     * finished by enqueueDialog so the new one does not wait behind it.
     */
    private static void addNotice(int kind, int textId, int start, int duration) {
        if (textId < 0) {
            return;
        }
        enqueueDialog(8, textId, -1, -1);
    }

    /**
     * Marks a map object that was just woken: a type-25 timed sprite 50 px above the record's
     * tile for duration ms, starting at start, or now when start is negative.
     */
    private static void announce(int slot, int start, int duration) {
        if (slot <= 0 || slot > stationCount) {
            return;
        }
        addTimedSprite(25, getStationField(slot, 3), getStationField(slot, 2), 4, -50, start, duration);
    }

    /**
     * Shows text in the scrolling title line of the panel (drawn by drawPanelTitle). The start and
     * duration follow the announce(int,...) form; the line stays until updateTitle replaces it.
     */
    private static void announce(String text, int start, int duration) {
        if (text == null) {
            text = "";
        }
        styleTitleText = text;
        titleWidth = measureText(4, styleTitleText);
    }

    /**
     * Applies the sound options: flag 0 switches sound, flag 2 is the volume 0..64. The options
     * record is written back.
     */
    private static void applySettings() {
        if (flagBytes[0] == 0) {
            stopSound();
        } else {
            setVolume(flagBytes[2]);
        }
        saveOptions();
    }

    /** The volume slider (flag 2) also drives the sound switch (flag 0); a zero volume stops play. */
    private static void applySoundSetting() {
        if (flagBytes[2] == 0) {
            flagBytes[0] = 0;
            stopSound();
        } else {
            flagBytes[0] = 1;
            setVolume(flagBytes[2]);
        }
    }

    /** Drops the per-zone card values of the level map (zoom per zone and card positions). */
    private static void clearRawCards() {
        zoneZooms = null;
        levelButtons = null;
    }

    /** Drops the level item list of the map card (item node ids and their spark arguments). */
    private static void clearLevelItemList() {
        levelIcons = null;
        menuWidths = null;
    }

    /** Drops the per-game caches: the saved map scroll values and the decoded tile data. */
    private static void clearCaches() {
        savedZoneScroll = null;
        selectableTiles = null;
    }

    /**
     * Frees every visible effect sprite. Kind 3 entries are invisible timers and stay, and the
     * sprite clock keeps running (clearSprites would restart it).
     */
    private static void clearEffects() {
        if (spriteTable == null) {
            return;
        }
        for (int base = 0; base < spriteTable.length; base += 10) {
            if (spriteTable[base] != 0 && spriteTable[base] != 3) {
                spriteTable[base] = 0;
            }
        }
        labelStackCount = 0;
        labelStackShiftY = 0;
        lastTime = -1;
    }

    /**
     * Empties the map object slots (field 1 is the occupant, 0 when free) and the unit table
     * (attribute 0 is the type, 0 when free) before a level is set up.
     */
    private static void clearSlots() {
        for (int slot = 1; slot <= stationCount; slot++) {
            setStationField(slot, 1, 0);
        }
        if (unitRecords != null) {
            for (int unit = 1; unit <= 31 && unit * 35 <= unitRecords.length; unit++) {
                setUnitAttribute(unit, 0, 0);
            }
        }
    }

    /**
     * Resets the score and progress counters of the stage being started; stage 0 (a fresh start)
     * also clears the collected flags.
     */
    private static void clearStage(int stage) {
        billTotal = 0;
        tipTotal = 0;
        visitorsServed = 0;
        visitorsLost = 0;
        if (stage == 0) {
            fullHeartsServed = 0;
        }
    }

    /**
     * How many conditions stand between the player and the level; 0 means it may start. Levels
     * above the unlocked one (flagBytes[4]) count one each, and the first level of a zone also
     * needs every level of the zone before it played. Level -1 (endless mode) has none.
     */
    private static int checkLevelRequirement(int level) {
        if (level < 1) {
            return 0;
        }
        int missing = 0;
        if (level > flagBytes[4]) {
            missing += level - flagBytes[4];
        }
        int zone = zoneOfLevel(level);
        if (zone > 0 && level - zoneFirstLevel(zone) == 1) {
            for (int previous = zoneFirstLevel(zone - 1) + 1; previous < level; previous++) {
                if (levelScore(previous) <= 0) {
                    missing++;
                }
            }
        }
        return missing;
    }

    /** Clears the mask bits on the node and on its whole subtree. */
    private static void clearLayerFlags(int id, int mask) {
        if (id == -1 || !isValidNode(id)) {
            return;
        }
        removeMask(id, mask);
        UiNode node = nodes[findNodeIndex(id)];
        for (int i = 0; i < node.childCount; i++) {
            clearLayerFlags(node.children[i], mask);
        }
    }

    /** Fills the rectangle with the black background; the colour in use is kept. */
    private static void clearRect(int x, int y, int width, int height) {
        if (screenGraphics == null) {
            return;
        }
        int color = screenGraphics.getColor();
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, y, width, height);
        screenGraphics.setColor(color);
    }

    /** Column of a board cell index; cells are numbered row by row over the map width. */
    private static int columnOf(int cell) {
        if (mapColumns <= 0 || cell < 0) {
            return -1;
        }
        return cell % mapColumns;
    }

    /**
     * Marks the cells of every other unit that stands still as blocked in the path grid
     * (markBlockedArea). Positions are 18.14 fixed point (attributes 2 and 3); moving units and
     * units on the entity's own cell are left out so the search can still leave its start.
     */
    private static void blockOtherEntities(int entity) {
        int ownX = -1;
        int ownY = -1;
        if (entity > 0 && entity <= 31) {
            ownX = getUnitAttribute(entity, 2) >> 14;
            ownY = getUnitAttribute(entity, 3) >> 14;
        }
        for (int unit = 1; unit <= 31; unit++) {
            if (unit == entity || getUnitAttribute(unit, 0) == 0 || isMoving(unit)) {
                continue;
            }
            int x = getUnitAttribute(unit, 2) >> 14;
            int y = getUnitAttribute(unit, 3) >> 14;
            if (x == ownX && y == ownY) {
                continue;
            }
            if (x < -2 || y < -2 || x >= bitStride - 2) {
                continue;
            }
            markBlockedArea(x, y, 1, 1);
        }
    }

    /**
     * Closes the option panel (state 8) opened in runUnitTurn. Confirming keeps the chosen row so
     * endSelectionState applies its stance; declining clears the row first (stance 0).
     */
    private static void confirmOption(boolean confirm) {
        if (peekState() != 8) {
            return;
        }
        if (!confirm) {
            styleRow = -1;
        }
        endSelectionState();
    }

    /**
     * Rebuilds the result line of the end screens (passed with continue, bonus reached, or not)
     * and makes sure the optional texts exist, so showNextEndScreen can test their lengths.
     */
    private static void buildEndTexts() {
        int total = billTotal + tipTotal;
        if (allFullHearts) {
            endResultText = replacePlaceholder(texts[346], texts[336], 1);
        } else if (total >= levelTopScore) {
            endResultText = replacePlaceholder(texts[346], texts[164], 1);
        } else {
            endResultText = replacePlaceholder(texts[346], texts[163], 1);
        }
        if (previousBestText == null) {
            previousBestText = "";
        }
        if (newAchievementsText == null) {
            newAchievementsText = "";
        }
    }

    /**
     * Board cell of a map object: cells are numbered x + y * mapColumns (the layout rowOf and
     * columnOf take apart), with the column in stat 3 and the row in stat 2. Slot 0 (no object)
     * gives the cell under the cursor, so the cursor stays where it is.
     */
    private static int cellIndex(int slot) {
        if (slot <= 0 || slot > stationCount) {
            return cursorCol + cursorRow * mapColumns;
        }
        return getStationField(slot, 3) + getStationField(slot, 2) * mapColumns;
    }

    /**
     * Puts the level's map back as stored before initLevel scans it. initLevel rewrites the tile
     * types (start tile 10 becomes 33, unbought or locked items are cleared) and play changes them
     * further, so a restart must read the untouched map again. The tile set is picked the same
     * way loadBackground picks it: world + 5, or set 36 in endless play.
     */
    private static void reloadLevelMap() {
        if (tileGrid == null) {
            return;
        }
        int world = (endlessMode ? -1
                : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) - 1;
        int tileSet = endlessMode ? 36 : world + 5;
        for (int i = 0; i < tileGrid.length; i++) {
            tileGrid[i] = 0;
        }
        readIntArray(intTable[298 + tileSet * 3], intTable[298 + (tileSet * 3 + 1)],
                intTable[298 + (tileSet * 3 + 2)], tileGrid);
        // initLevel finds these again while it scans the map.
        station5Pos = -1;
        counterPos = -1;
    }

    /**
     * Whether entering play (state 5) or the shop (state 11) sends notice 31 as well. The notice
     * is held back while the first-level tutorial runs (tutorialMode, set by initLevel) or a
     * tutorial step list is active, since those show their own texts; state 10 sends it without
     * this check.
     */
    private static boolean shouldAnnounce() {
        return !tutorialMode && !isTutorialActive();
    }

    /**
     * Entered with state 10, where the board cursor browses the shop items (drawCursor draws it in
     * state 10, fire buys the item under it). Prices are computed again, which also rebuilds the
     * pass mask so the cursor stops only on items still for sale, and a pending purchase is
     * dropped when the item under the cursor can no longer be paid for. A return from a purchase
     * enters here again and so sees the new prices.
     */
    private static void showPauseMenu() {
        if (itemPrices == null) {
            openItemMenu();
        } else {
            refreshPrices();
        }
        refreshSelection();
    }

    // Top layer of the in-game frame, drawn over the scene and the panel: the widget tree (map
    // cards, message boxes, soft keys; paintByCommand skips the box of a tutorial message, which
    // the tutorial draws itself) and the tutorial script loaded by startTutorial (tutorialLayout) with
    // its steps (scriptSteps). A full-screen tutorial page goes under the widgets so the soft keys
    // stay visible; the overlay tutorial and its text bubble go over them.
    private static void drawOverlay() {
        boolean tutorial = tutorialLayout != null && scriptSteps != null;
        if (tutorial && isScreenTutorial()) {
            paintTutorial();
            tutorial = false;
        }
        if (nodes != null && nodes[0] != null) {
            paintScene();
        }
        if (tutorial) {
            paintTutorial();
        }
    }

    // Plays sound id once (loop count 1), with the same on/off, repeat and priority rules as
    // playSound(id, loops). Only ids inside the sound table exist: the three sound groups that
    // loadSounds reads start at shortTable[2524 + g] with shortTable[2521 + g] entries, and the
    // per-sound tables (formats at byteTable[2422 + id]) end there. Any other id has no sound
    // and is ignored instead of reading past those tables.
    private static void playSound(int soundId) {
        int count = 0;
        for (int group = 0; group < 3; group++) {
            count = max(count, shortTable[2524 + group] + shortTable[2521 + group]);
        }
        if (soundId < 0 || soundId >= count || soundId + 2422 >= byteTable.length) {
            return;
        }
        playSound(soundId, 1);
    }

    // Draws the text page of the tutorial bubble laid out by loadText: the given colour is the
    // colour in use when the page starts (its own colour codes still switch it), and the page
    // goes at the text origin that moveTextOrigin has just moved (textOriginX, textOriginY),
    // scrolled up by scroll pixels. The line positions were fixed by the layout, so spacing
    // needs no handling here.
    private static void drawText(int font, int x, int y, int scroll) {
        paintPage(font, x, y, scroll);
    }

}
