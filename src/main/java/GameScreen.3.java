import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] intTable;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int chunkLength;
    private static byte[] resourceData = new byte[199418];
    private static int resourceOffset = 0;
    private static int resourceIndex = 0;
    private static int resourceMark = 0;
    private static int resourceStep = 1;
    private static boolean[] loadedFlags;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new SoundListener();
    /**
     * Proportional face, bold style, small size.
     */
    private static Font textFont = Font.getFont(64, 1, 8);
    private static int drawCounter;
    private static int paintMarker = -1;
    private static int currentTime;
    private static boolean showCursor;
    private static int modeValue;
    private static short[] keyGroups;
    private static byte byteSetting;
    private static boolean loadingPending;
    private static int loadingTicks;
    private static String[] texts = new String[429];
    /**
     * The queue holds at most 20 events between calls to processKeys.
     */
    private static int[] keyQueue = new int[20];
    /**
     * Key codes index this table directly, so keys must stay below 111.
     */
    private static boolean[] keyDown = new boolean[111];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static Image buffer;
    private static Graphics g;
    private static Graphics g2;
    private static boolean repaintPending = false;
    private static boolean canDraw;
    private static boolean inGame;
    private static boolean loadingScreen;
    private static boolean refreshRequested;
    private static boolean fullRedraw;
    private static MidletHost midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean menuActive;
    private static boolean inputLocked;
    private static boolean infoScreen;
    private static boolean popupScreen;
    private static boolean infoDismissable;
    private static boolean menuSelectionActive;
    private static int[] menuItems = new int[5];
    private static int[] menuHistory = new int[9];
    private static int menuIndex;
    private static int menuMode;
    private static int selectionValue;
    private static int[] stateTimes;
    private static int[] stateDurations;
    private static int dialogValue;
    private static int dialogChoice;
    private static int dialogResult;
    private static int dialogFlags;
    private static String messageText;
    private static int inputBoxHeight;
    private static int inputBoxTop;
    private static String inputText;
    private static int leftSoftLabel;
    private static boolean textInputMode;
    private static int inputMaxLength;
    private static int lastDigitKey;
    private static int lastKeyTime;
    private static int charCycleIndex;
    private static byte[] keyCharOffsets;
    private static byte[] keyChars;
    private static boolean inputConfirmed;
    private static boolean inputReceived;
    private static int[] objectData;
    private static int phaseTime;
    private static int objectCount;
    private static Unit[] units;
    private static int selectedIndex;
    private static int currentIndex;
    private static boolean moveLocked;
    private static short[] mapData;
    private static int[] layerData;
    private static byte[] costTable;
    private static int optionId;
    private static int option4Value;
    private static int option3Value;
    private static int option8Value;
    private static int option7Value;
    private static int option5Value;
    private static int option9Value;
    private static int optionRange;
    private static int optionValue;
    private static boolean optionSaved;
    private static int panelWidth;
    private static int panelHeight;
    private static boolean tutorialMode;
    private static boolean pendingFlag;
    private static boolean actionConsumed;
    private static boolean cursorStill;
    private static boolean altAction;
    private static int[] layoutOffsets;
    private static int tutorialStep;

    /**
     * Drains every queued key event in arrival order, then empties the queue. Presses set keyDown
     * and are dispatched. Releases clear keyDown and go to handleGlobalKey only outside text
     * entry.
     */
    private static void processKeys() {
        for (int n = 0; n < keyQueueSize; n++) {
            int key = keyQueue[n];
            if (keyQueuePressed[n]) {
                keyDown[key] = true;
                if (textInputMode) {
                    if (!handleGlobalKey(key, true)) {
                        // Clearing lastDigitKey makes the next press of the same digit start a new
                        // character instead of cycling.
                        if (keyMatches(key, 46)) {
                            lastDigitKey = -1;
                        } else {
                            // Keys 98 to 107 are the digits 0 to 9. For example, key 103 gives
                            // digit 5, and any other key gives -1.
                            int offset = key - 98;
                            int digit = offset >= 0 && offset <= 9 ? offset : -1;
                            if (digit != -1) {
                                // multi-tap entry: the same digit pressed again within a second cycles its characters
                                if (lastDigitKey == digit && currentTime - lastKeyTime < 1000) {
                                    // The cycle wraps after the last character mapped to this
                                    // digit, so keyCharOffsets needs an entry at digit + 1. For
                                    // example, offsets 3 and 7 give four characters, indexes 0 to
                                    // 3.
                                    if (++charCycleIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
                                        charCycleIndex = 0;
                                    }
                                    // A repeated tap replaces the last character with the next one
                                    // in the cycle instead of appending.
                                    if (inputText.length() > 0) {
                                        inputText = inputText.substring(0, inputText.length() - 1);
                                    }
                                    inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                                } else if (lastDigitKey != digit || currentTime - lastKeyTime >= 1000) {
                                    charCycleIndex = 0;
                                    if (inputText.length() == inputMaxLength) {
                                        inputText = inputText.substring(0, inputText.length() - 1);
                                    }
                                    inputText = new StringBuffer().append(inputText).append((char) keyChars[keyCharOffsets[digit] + charCycleIndex]).toString();
                                }
                                lastKeyTime = currentTime;
                                lastDigitKey = digit;
                            } else if (keyMatches(key, 196627)) {
                                inputConfirmed = true;
                            } else if (keyMatches(key, 131107)) {
                                // Deleting also resets the multi-tap state, so the next digit
                                // appends rather than replacing.
                                if (inputText.length() > 0) {
                                    inputText = inputText.substring(0, inputText.length() - 1);
                                    charCycleIndex = 0;
                                    showCursor = true;
                                }
                                lastKeyTime = currentTime;
                                lastDigitKey = -1;
                            }
                        }
                    }
                } else {
                    if (dialogFlags != 0) {
                        if (dialogFlags == 0) {
                            continue;
                        }
                        boolean handled;
                        // Only when bit 1 of dialogFlags is set do these keys answer the dialog.
                        // An answered key is consumed and not passed to any other handler.
                        if ((dialogFlags & 1) == 1) {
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
                    if (!handleGlobalKey(key, true)) {
                        if (!inGame) {
                            if (!inputLocked && !popupScreen) {
                                if (infoScreen) {
                                    if (infoDismissable && keyMatches(key, 262171)) {
                                        infoScreen = false;
                                        leaveInfoScreen();
                                        updateMenu();
                                    }
                                } else {
                                    switch (menuMode) {
                                        case 1:
                                            handleMenuKey(key, menuSelectionActive && menuIndex >= 0 ? menuItems[menuIndex] : 0);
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
                            if (gameState() != 5 && gameState() != 7) {
                                if (gameState() == 8) {
                                    if (tutorialMode && fire) {
                                        advanceTutorial();
                                    }
                                    // Early in the phase the keys only move the cursor. Options
                                    // react only once hasElapsed(600) holds.
                                    if (phaseTime < 450) {
                                        moveCursor(fire, dx, dy);
                                        continue;
                                    }
                                    if (hasElapsed(600)) {
                                        boolean confirm = fire || keyMatches(key, 44);
                                        int step = dx;
                                        if (gameState() != 8 && !isOptionScreen()) {
                                            continue;
                                        }
                                        if (optionId == 9) {
                                            // Option 9 runs in the opposite horizontal direction.
                                            step = -step;
                                        }
                                        if (step != 0) {
                                            optionSaved = false;
                                            optionValue = wrapIndex(optionValue + step, optionRange);
                                            if (optionId == 4) {
                                                option4Value = optionValue;
                                            } else if (optionId == 3) {
                                                option3Value = optionValue;
                                            } else if (optionId == 8) {
                                                option8Value = optionValue;
                                            } else if (optionId == 7) {
                                                option7Value = optionValue;
                                            } else if (optionId == 9) {
                                                option9Value = optionValue;
                                            } else if (optionId == 5) {
                                                option5Value = optionValue;
                                            }
                                            // optionId is kept here because the effect size below
                                            // depends on which option was changed.
                                            int changedOption = optionId;
                                            removeObjects(53);
                                            int slot = spawnObject(3, 53, -1, 400);
                                            // Slots in objectData are 10 ints wide, and field 7
                                            // keeps the sign of the step.
                                            objectData[slot * 10 + 7] = step;
                                            removeObjects(55);
                                            int effectWidth = panelWidth / 2;
                                            int effectHeight = panelHeight / 2;
                                            int effectY = 110;
                                            // The effect box is scaled from the panel size. For
                                            // example, with panelHeight 100, option 9 gives y 135
                                            // and height 40, option 7 gives y 105 and height 16,
                                            // and option 5 gives y 85 and height 20.
                                            if (changedOption == 9) {
                                                effectY = 110 + panelHeight / 4;
                                                effectHeight = (panelHeight << 2) / 10;
                                                effectWidth = (panelWidth << 2) / 5;
                                            } else if (changedOption == 7) {
                                                effectY = 110 - panelHeight / 20;
                                                effectHeight = panelHeight / 6;
                                            } else if (changedOption == 5) {
                                                effectY = 110 - panelHeight / 4;
                                                effectHeight = panelHeight / 5;
                                                effectWidth = (panelWidth << 2) / 5;
                                            }
                                            spawnEffect(55, 88, effectY, effectWidth, effectHeight, 200, 400, false);
                                            if (tutorialMode) {
                                                if (tutorialStep != 20 && tutorialStep != 21) {
                                                    showTutorialStep(pendingCount() > 0 ? 19 : 17);
                                                }
                                                updateTutorial();
                                            }
                                            applyOptions();
                                            continue;
                                        }
                                        if (confirm) {
                                            confirmOption(true);
                                        }
                                    }
                                    continue;
                                }
                                if (gameState() != 10) {
                                    continue;
                                }
                                if (dx == 0 && dy == 0) {
                                    if (!keyMatches(key, 44)) {
                                        if (!keyMatches(key, 131083)) {
                                            continue;
                                        }
                                        // Fire acts only if no action is pending and the selected
                                        // unit is the current one or has no amount left.
                                        if (!actionConsumed && (selectedIndex == currentIndex || units[selectedIndex].amount <= 0)) {
                                            if (countOf(isAltSide() ? 156 : 6) >= requiredCount() && !hasSpecialUnit()) {
                                                setGameState(12);
                                            } else if (hasSpecialUnit() && countOf(isAltSide() ? 156 : 6) >= requiredCount()) {
                                                altAction = true;
                                                setGameState(13);
                                            } else if (requiredCount() > 0) {
                                                setGameState(13);
                                            }
                                        }
                                    }
                                } else {
                                    moveSelection(directionOf(dx, dy));
                                    cursorStill = false;
                                }
                            } else {
                                if (keyMatches(key, 92)) {
                                    openMenu();
                                    continue;
                                }
                                if (fire || dx != 0 || dy != 0) {
                                    inputReceived = true;
                                }
                                // When an action is already consumed, a confirm or fire press
                                // skips cursor movement and falls through to clear actionConsumed.
                                // It therefore swallows exactly one press.
                                if (!fire && !keyMatches(key, 44) || !actionConsumed) {
                                    moveCursor(fire || keyMatches(key, 44), dx, dy);
                                    if (tutorialMode && fire) {
                                        advanceTutorial();
                                    }
                                    continue;
                                }
                            }
                            actionConsumed = false;
                        }
                    }
                }
            } else if (keyDown[key]) {
                keyDown[key] = false;
                if (!textInputMode) {
                    handleGlobalKey(key, false);
                }
            }
        }
        // Events are processed once, and new ones fill the queue from index 0 again.
        keyQueueSize = 0;
    }

    // Codes of 65536 and above name a group: the high half is its size, the low half its start in keyGroups.
    private static boolean isKeyDown(int key) {
        if (key < 65536) {
            if (key < 111) {
                return keyDown[key];
            }
        } else {
            for (int n = 0; n < key >> 16; n++) {
                short code;
                if ((code = keyGroups[(key & 0xffff) + n]) < 111 && keyDown[code]) {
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
            if (keyGroups[(code & 0xffff) + n] == key) {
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
        if (buffer == null || g == null) {
            g = (buffer = Image.createImage(176, 220)).getGraphics();
        }
        // canDraw stays false until paint has copied the buffer to the screen.
        canDraw = false;
        repaintPending = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        paintMarker = -1;
        // System repaints that were not requested through requestRepaint leave the screen and
        // canDraw untouched.
        if (!repaintPending) {
            return;
        }
        repaintPending = false;
        DirectUtils.getDirectGraphics(g);
        g2 = g;
        if (loadingScreen) {
            if (loadingPending) {
                String message = texts[19];
                // One to three dots, cycling with each paint. For example, tick 0 gives one dot
                // and tick 2 gives three.
                for (int n = 0; n < 1 + loadingTicks % 3; n++) {
                    message = new StringBuffer().append(message).append(".").toString();
                }
                loadingTicks++;
                int textW;
                // The box is sized from the longest text plus a quarter of its width. For example,
                // a text width of 80 gives a box width of 100.
                int boxW = (textW = textWidth(0, new StringBuffer().append(texts[19]).append("...").toString())) + (textW >> 2);
                int height = textFont.getHeight();
                int boxY = 110 - (height >> 1) - height;
                g2.setColor(0);
                // A black copy offset 1 left and 2 down is drawn first as a shadow under the
                // filled box.
                g2.fillRect(88 - (boxW >> 1) - 1, boxY + 2, boxW, height << 1);
                g2.setColor(1223646);
                g2.fillRect(88 - (boxW >> 1), boxY, boxW, height << 1);
                g2.setColor(16777215);
                g2.drawRect(88 - (boxW >> 1), boxY, boxW, height << 1);
                // The x position uses the three-dot width, so the text does not shift as the dot
                // count changes. Anchor 36 is BOTTOM|LEFT.
                drawText(0, message, 88 - (textWidth(0, new StringBuffer().append(texts[19]).append("...").toString()) >> 1), 110, 36);
                // The dotted box is drawn once per request. Later loading paints show progress
                // instead.
                loadingPending = false;
            } else {
                drawProgress();
            }
        } else if (textInputMode) {
            // The background is redrawn only after refreshScreen has drawn over it.
            if (fullRedraw) {
                drawMap();
                drawPanel();
                drawOverlay();
            }
            String text = inputText;
            // The width includes the cursor, so text and cursor are centered together. The cursor
            // is anchored BOTTOM|RIGHT at the right end.
            int textW = textWidth(3, text) + textWidth(3, "_");
            int textY = 110 + inputBoxHeight / 2 - layoutOffsets[1];
            g2.setColor(16739830);
            drawText(3, text, 88 - textW / 2, textY, 36);
            if (showCursor) {
                g2.setColor(16777215);
                drawText(3, "_", 88 + textW / 2, textY, 40);
            }
            int label = leftSoftLabel;
            if (!loadingPending) {
                drawCounter = 0;
                g2.setColor(16777215);
                if (label != -1) {
                    // Soft-key labels sit in the bottom corners, one font height above the last
                    // row.
                    drawText(3, texts[label], 2, 219 - fontHeight(3), 20);
                }
                drawText(3, texts[34], 174, 219 - fontHeight(3), 24);
            }
        } else if (!inGame) {
            clearRect(0, 0, 176, 220);
            if (popupScreen) {
                drawMenu(menuSelectionActive && menuIndex >= 0 ? menuItems[menuIndex] : 0);
            } else if (infoScreen) {
                drawInfoScreen();
            } else {
                menuActive = true;
                drawMenu(menuSelectionActive && menuIndex >= 0 ? menuItems[menuIndex] : 0);
            }
        } else {
            clearRect(0, 0, 176, 220);
            switch (gameState()) {
                case 1:
                    drawPanel();
                    break;
                case 2:
                    drawPanel();
                    hasElapsed(500);
                    break;
                case 3:
                    drawTitle();
                    break;
                case 4:
                    drawProgress();
                    break;
                case 5:
                    drawMap();
                    break;
                case 6:
                    drawMap();
                    break;
                case 7:
                    drawMap();
                    if (!tutorialMode) {
                        drawPanel();
                    }
                    break;
                case 8:
                    drawMap();
                    break;
                case 9:
                    drawMap();
                    break;
                case 10:
                    drawMap();
                    break;
                case 11:
                    drawMap();
                    break;
                case 12:
                    drawMap();
                    drawPanel();
                    hasElapsed(500);
                    break;
                case 13:
                    drawMap();
                    drawPanel();
                    hasElapsed(500);
                    break;
                case 14:
                    drawMap();
                    drawPanel();
                    hasElapsed(500);
                    break;
                case 15:
                    drawMap();
                    drawPanel();
                    hasElapsed(500);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    drawMap();
                    drawPanel();
                    // State 18 draws its overlay here. For that reason it is excluded from the
                    // common overlay below, which state 4 also skips.
                    if (gameState() == 18) {
                        drawOverlay();
                    }
                    break;
                default:
                    break;
            }
            if (gameState() != 18 && gameState() != 4) {
                drawOverlay();
            }
            // Only the in-game branch clears fullRedraw.
            fullRedraw = false;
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
        refreshRequested = false;
        loadingScreen = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception e) {}
        } while (!canDraw);
        loadingScreen = false;
        // The next text-input paint must redraw the map, panel and overlay under the loading box.
        fullRedraw = true;
    }

    public GameScreen() {
        super(false);
    }

    /**
     * Stores the host and this screen in static fields for the static helpers. The thread is
     * created here but not started.
     */
    public GameScreen(MidletHost host) {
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
                exitApp();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
