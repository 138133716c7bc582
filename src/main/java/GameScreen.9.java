import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int paletteSize;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] chunkIhdr = "IHDR".getBytes();
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static int inflateBits;
    private static int inflateBitCount;
    private static int inflatePos;
    private static byte[] resourceBuffer = new byte[199418];
    private static int resourceOffset = 0;
    private static int resourceLength = 0;
    private static int frameStep = 1;
    private static int gameState;
    private static byte[][] resourceChunks;
    private static Font mediumBoldFont = Font.getFont(64, 1, 0);
    private static Font largeBoldFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int focusedObject = -1;
    private static int pressedObject = -1;
    private static int pointerX;
    private static int pointerY;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int currentTime;
    private static int lastTime;
    private static int frameTime;
    private static boolean paused;
    private static int keyStates;
    private static boolean keyPressed;
    private static int[] clipRect = new int[4];
    private static byte[] settings;
    private static byte[] savedSettings;
    private static int[] tempValues;
    private static boolean needsRepaint;
    private static boolean loading;
    private static boolean running;
    private static byte language;
    private static boolean soundEnabled;
    private static int[] soundIds = new int[20];
    private static boolean[] eventFlags = new boolean[111];
    private static boolean[] soundLoaded = new boolean[20];
    private static boolean musicPlaying;
    private static boolean vibrationEnabled = false;
    private static ByteArrayOutputStream recordOut;
    private static DataOutputStream recordDataOut;
    private static ByteArrayInputStream recordIn;
    private static DataInputStream recordDataIn;
    private static boolean inMenu;
    private static boolean menuOpen;
    private static boolean menuClosing;
    private static boolean menuAnimating;
    private static boolean menuLocked;
    private static boolean inDialog;
    private static boolean hasPopup;
    private static int[] popupTypes = new int[5];
    private static int[] popupData = new int[5];
    private static int popupIndex;
    private static int levelId;
    private static int inputMode;
    private static boolean objectsReady;
    private static GameObject[] objects;
    private static int[] eventArgs;
    private static int currentObject;
    private static int objectCount;
    private static Trigger[] triggers;
    private static int triggerCount;
    private static int scrollOffset;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static int scoreTableId;
    private static int[] scoreValues;
    private static String[] scoreNames;
    private static int position;
    private static int startPosition;
    private static int timerDuration;
    private static int timerStart;
    private static int speed;
    private static int distance;
    private static short[] trackPoints = new short[300];
    private static int trackIndex;
    private static int trackLength;
    private static int sceneId;
    private static boolean touchInput;
    private static int[] levelData;
    private static Panel[] panels;
    private static int currentPanel;
    private static int previousPanel;
    private static int confirmTarget;
    private static int cancelTarget;
    private static int[] pathPoints;
    private static short[] animFrames;
    private static int[] spriteX;
    private static int[] spriteY;
    private static int[] spriteIds;
    private static int listScroller;
    private static int pageScroller;
    private static int elapsedTicks;
    private static boolean cancelPressed;
    private static int selectedButton;
    private static int[] levelButtons;
    private static int currentPage;
    private static int selectedLevel;
    private static int playButton;
    private static int[] levelInfo;
    private static boolean pageScrolling;
    private static boolean levelMenuVisible;
    private static int galleryIndex;

    /**
     * Does nothing before objects are ready or for id -1. An event the object does not accept
     * climbs parent by parent until one accepts it or the parent id is -1.
     */
    private static void fireEvent(int objectId, int event) {
        if (!objectsReady) {
            return;
        }
        if (objectId == -1) {
            return;
        }
        GameObject object = objects[objectIndex(objectId)];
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
                object.eventTimes[bit] = currentTime;
            }
            bits >>= 1;
        }
        // These compare for equality, so the world position is stored only when the event is
        // exactly that single bit.
        if (event == 128) {
            object.properties[30] = getWorldX(objectId);
        }
        if (event == 4096) {
            object.properties[31] = getWorldY(objectId);
        }
        if ((event == 4 || event == 16) && (object.flags & 0x800) != 0) {
            activateAttached(object.attachedId);
        }
        // Slots are shifted by copying fields, so each Trigger instance stays in its array slot.
        // The t-- rechecks the slot that just received the next trigger, so adjacent matches are
        // all removed. Slots at or past triggerCount keep leftover copies and must not be read.
        if (event == 131072) {
            // drop every trigger that targets this object
            for (int t = 0; t < triggerCount; t++) {
                if (triggers[t].targetId == objectId) {
                    int removed = t;
                    triggerCount--;
                    for (int k = removed; k < triggerCount; k++) {
                        int next = k + 1;
                        triggers[k].condition = triggers[next].condition;
                        triggers[k].targetId = triggers[next].targetId;
                        triggers[k].action = triggers[next].action;
                        triggers[k].startTime = triggers[next].startTime;
                    }
                    t--;
                }
            }
        }
        if (object.kind != 0) {
            switch (objects[objectIndex(objectId)].kind) {
                case 1:
                    {
                        int subtype = getSubtype(objectId);
                        // A negative param 0 means the object is bound to no setting. Setting 2
                        // also drives settings[0]: 0 when setting 2 is 0, otherwise 1.
                        if (event == 4194304) {
                            int setting = getParam(objectId, 0);
                            byte value = (byte) getTargetValue(objectId);
                            if (setting >= 0) {
                                settings[setting] = value;
                                if (setting == 2) {
                                    if (settings[2] == 0) {
                                        settings[0] = 0;
                                    } else {
                                        settings[0] = 1;
                                    }
                                    setVolume(settings[2]);
                                }
                                onSettingChanged(setting);
                            }
                        }
                        // For event 65536 the object is pressed unless its subtype is 3; for any
                        // other event it is pressed only on 256 or 8192.
                        if (event == 65536 ? subtype != 3 : event == 256 || event == 8192) {
                            pressObject(objectId);
                        }
                        // The dominant drag axis decides. A vertical control increases on an
                        // upward drag (dy < 0), a horizontal one on a rightward drag. Equal
                        // magnitudes change nothing. Example: dx 3, dy -10 on a vertical control
                        // adds one step (param 5).
                        if (event == 2097152) {
                            int dx = getInput(0);
                            int dy = getInput(1);
                            boolean vertical = getParam(objectId, 4) != 0;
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
                            int step = getParam(objectId, 5);
                            if (increase) {
                                setValue(objectId, getValue(objectId) + step);
                            }
                            if (decrease) {
                                setValue(objectId, getValue(objectId) - step);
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
            touchInput = getInputMode() == 1;
        }
        touchInput = true;
        getAttr(objectId, 0);
        if (event == 4194304) {
            setVolume(getTargetValue(objectId));
            return;
        }
        if (event == 64) {
            int command;
            // Commands 11/12 scroll the list and 14/15 the page by +220/-220, only when that
            // scroller exists.
            if ((command = params[0]) == 11 && listScroller > -1) {
                setPosition(listScroller, getX(listScroller), 220);
            } else if (command == 12 && listScroller > -1) {
                setPosition(listScroller, getX(listScroller), -220);
            } else if (command == 14 && pageScroller > -1) {
                setPosition(pageScroller, getX(pageScroller), 220);
            } else if (command == 15 && pageScroller > -1) {
                setPosition(pageScroller, getX(pageScroller), -220);
            } else {
                if (command == 7 || command == 8) {
                    // Command 7 on an open panel in touch mode confirms through confirmTarget
                    // before the dialog or menu handling below.
                    if (command == 7 && currentPanel != previousPanel && panels[currentPanel].state > 0 && confirmTarget != -1 && getInputMode() == 1) {
                        handleCommand(16640, confirmTarget);
                    }
                    if (inDialog) {
                        if (command == 7) {
                            postEvent(14, 1);
                        } else if (command == 8) {
                            postEvent(15, 1);
                        }
                    } else if ((!inMenu || !menuOpen && inMenu) && command == 8) {
                        if (!menuOpen && inMenu && (hasPopup && popupIndex >= 0 ? popupTypes[popupIndex] : 0) == 2) {
                            closePopup();
                        }
                        closeMenu();
                    }
                }
                if (command != 10) {
                    if (command != 6 && command != 5) {
                        if (command == 16640 || command == 16896) {
                            handleCommand(command, objectId);
                            return;
                        }
                        if (inMenu) {
                            int menuId = getMenuId();
                            // inMenu is already true here, so this runs for any command other than
                            // 7 and 8, or for any command while the menu is closed. Commands 7 and
                            // 8 with the menu open take the else branch.
                            if (command != 7 && command != 8 || !menuOpen && inMenu) {
                                switch (menuId) {
                                    case 0:
                                        {
                                            if (!menuOpen && inMenu) {
                                                break;
                                            }
                                            if (!pageScrolling && levelMenuVisible) {
                                                // page buttons
                                                if (command >= 100 && command < 110) {
                                                    // Page buttons 100 to 109 map to page command - 100.
                                                    // Pages beyond levelsUnlocked(settings[4]) are
                                                    // ignored, and tapping the current page does
                                                    // nothing.
                                                    if (command - 100 > levelsUnlocked(settings[4])) {
                                                        break;
                                                    }
                                                    if (currentPage != command - 100) {
                                                        selectPage(command);
                                                        refreshPage(currentPage);
                                                    }
                                                }
                                                // level items on the current page
                                                if (command > 20050 && command <= 20050 + pageSize(currentPage) && currentPage > -1) {
                                                    int item = pageItem(command - 20050 - 1);
                                                    int requiredLevel = getAttr(item, 0) - 10050;
                                                    if (getAttr(item, 0) == selectedLevel + 10050) {
                                                        startLevel();
                                                    } else if (requiredLevel <= settings[4]) {
                                                        if (item == -1) {
                                                            break;
                                                        }
                                                        int parent;
                                                        // Centres the tapped level in its parent's width.
                                                        // Example: parent 240 wide, item 40 wide at x 300:
                                                        // offset = -120 + 20 = -100, parent x = -300 + 100 =
                                                        // -200. The item centre (320) then lands at 120.
                                                        int offset = -(getWidth(parent = getParent(item)) >> 1) + (getWidth(item) >> 1);
                                                        setPosition(parent, -getX(item) - offset, 0);
                                                    }
                                                }
                                                if (objectId == playButton) {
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
                                if (currentPanel != previousPanel && panels[currentPanel].state > 0 && (currentPanel == previousPanel || panels[currentPanel].state <= 0 || panels[currentPanel].state != 2)) {
                                    return;
                                }
                                // In touch mode with a confirm or cancel target, command 7 with
                                // only a cancel target sends 16896 and sets cancelPressed; every
                                // other case sends 16640.
                                if (currentPanel != previousPanel && panels[currentPanel].state > 0 && (confirmTarget != -1 || cancelTarget != -1) && getInputMode() == 1) {
                                    int commandId = 16640;
                                    if (command == 7 && confirmTarget == -1 && cancelTarget != -1) {
                                        commandId = 16896;
                                        cancelPressed = true;
                                    }
                                    handleCommand(commandId, confirmTarget);
                                    return;
                                }
                                if (menuId != 12 || getInputMode() != 1) {
                                    navigate(command == 7);
                                    return;
                                }
                            }
                        }
                    } else {
                        // Command 5 is ignored until elapsedTicks reaches params[3] + 75.
                        if (command == 5) {
                            int delay = params[3];
                            if (elapsedTicks < delay + 75) {
                                return;
                            }
                        }
                        // Outside a dialog only subtypes 1 and 2 forward their attribute-1 key
                        // code as an event. It is dropped while busy when the popup type matches
                        // 44.
                        if (!inDialog) {
                            if (getSubtype(objectId) != 1 && getSubtype(objectId) != 2) {
                                return;
                            }
                            int keyCode = getAttr(objectId, 1);
                            if (isBusy() && matches(44, hasPopup && popupIndex >= 0 ? popupTypes[popupIndex] : 0)) {
                                return;
                            }
                            postEvent(keyCode, 1);
                            return;
                        }
                    }
                    return;
                }
                // Command 10 in touch mode on subtype 1 or 2 switches between 0 and 64: 64 when
                // settings[2] is 0, else 0.
                if (getInputMode() == 1 && (getSubtype(objectId) == 1 || getSubtype(objectId) == 2)) {
                    setEventFlag(objectId, 4194304, true);
                    int value = 0;
                    if (settings[2] == 0) {
                        value = 64;
                    }
                    setValue(objectId, value);
                }
            }
        } else {
            if (event == 1) {
                playClick(1);
                return;
            }
            if (event == 65536) {
                int target = objectId;
                if (!inMenu) {
                    if ((hasPopup && popupIndex >= 0 ? popupTypes[popupIndex] : 0) == 16) {
                        // Attribute 0 minus 1000 must fall in 0..21 to open a gallery entry.
                        // Example: attribute 1005 gives index 5 and view 108.
                        int index = getAttr(target = getInput(0), 0);
                        index -= 1000;
                        if (index >= 0 && index <= 21) {
                            galleryIndex = index;
                            setMode(3);
                            loadGallery();
                            openView(7, 103 + galleryIndex, -1, -1);
                        }
                    }
                    // With popup type 11 the event is redirected to the object under input 0.
                    if ((hasPopup && popupIndex >= 0 ? popupTypes[popupIndex] : 0) == 11) {
                        target = getInput(0);
                    }
                }
                if (inMenu) {
                    switch (getMenuId()) {
                        case 0:
                            {
                                if (!menuOpen && inMenu) {
                                    break;
                                }
                                int hovered;
                                int attr;
                                // Attributes 10050 to 10125 give selectedLevel 0 to 75, which is
                                // also stored in settings[5]. This applies only when the event
                                // targets the current page's level button.
                                if (target != selectedButton && (hovered = getInput(0)) >= -1 && isVisible(hovered) && currentPage >= 0 && (attr = getAttr(hovered, 0)) >= 10050
                                        && attr <= 10125 && target == levelButtons[currentPage]) {
                                    selectedLevel = attr - 10050;
                                    levelInfo[0] = getWorldX(levelButtons[currentPage]);
                                    settings[5] = (byte) selectedLevel;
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
     * Runs inside its own event context; eventArgs[0] holds the key code while handlers run. There
     * is a single return, so the push always gets its matching pop.
     */
    private static boolean handleKey(int keyCode, boolean pressed) {
        int previousObject = currentObject;
        int mode = inputMode;
        pushEventContext(1);
        eventArgs[0] = keyCode;
        fireEvent(currentObject, pressed ? 1 : 2);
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
                    for (int t = 0; t < triggerCount; t++) {
                        if (keyMatches(keyCode, triggers[t].condition) && isVisible(triggers[t].targetId) && currentTime > triggers[t].startTime) {
                            if (matchIndex == round) {
                                int target = triggers[t].targetId;
                                int action = triggers[t].action;
                                if (!isDisabled(target)) {
                                    switch (action) {
                                        case 0:
                                            if (inputMode == 1) {
                                                selectObject(target);
                                            }
                                            break;
                                        case 1:
                                            {
                                                int halfWidth = getWidth(target) >> 1;
                                                eventArgs[2] = halfWidth;
                                                int halfHeight = getHeight(target) >> 1;
                                                eventArgs[3] = halfHeight;
                                                fireEvent(target, 64);
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                }
                                found = triggers[t].targetId;
                            }
                            matchIndex++;
                        }
                    }
                    fired = found;
                    if (found != -1) {
                        triggered = true;
                        // The outcome follows the last matched trigger: 2 when its target is
                        // visible and lacks flag 0x400, 3 otherwise.
                        if (isVisible(fired) && (objects[objectIndex(fired)].flags & 0x400) == 0) {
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
                    int before = currentObject;
                    // Each key class maps to one focus step. 196616 activates the focused object
                    // without moving.
                    if (keyMatches(keyCode, 131074)) {
                        moveFocus(0, 1);
                        moved = true;
                    } else if (keyMatches(keyCode, 131072)) {
                        moveFocus(0, -1);
                        moved = true;
                    } else if (keyMatches(keyCode, 131076)) {
                        moveFocus(-1, 0);
                        moved = true;
                    } else if (keyMatches(keyCode, 131078)) {
                        moveFocus(1, 0);
                        moved = true;
                    } else if (keyMatches(keyCode, 196616)) {
                        fireEvent(currentObject, 64);
                    }
                    // Outcome 3 results only when focus moves between two objects that both carry
                    // flag 0x400. Any other real move gives 1.
                    if (moved && before != currentObject) {
                        boolean wasFlagged = (objects[objectIndex(before)].flags & 0x400) != 0;
                        boolean isFlagged = (objects[objectIndex(currentObject)].flags & 0x400) != 0;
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
            previousFlagged = (objects[objectIndex(previousObject)].flags & 0x400) != 0;
        }
        popEventContext();
        // The key counts as handled when focus moved (1). Otherwise it does not count when the
        // outcome is 3 or the focus at entry was visible and flagged 0x400.
        return result != 3 && !previousFlagged || result == 1;
    }

    /**
     * The first two bounds are never positive and the last two never negative. Example: width 200,
     * boundsRight 240 gives right -40; boundsLeft 10 gives left -10, clamped to 0.
     */
    private static void updateBounds(int objectId, int reason) {
        updateSize(objectId);
        int height = getHeight(objectId);
        int width = getWidth(objectId);
        int top = -boundsTop;
        int bottom = height - boundsBottom;
        int left = -boundsLeft;
        int right = width - boundsRight;
        setBounds(objectId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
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
        int child = objects[objectIndex(objectId)].childCount > 0 ? objects[objectIndex(objectId)].children[0] : -1;
        while (count < objects[objectIndex(objectId)].childCount) {
            int centerX = getX(child) + (getWidth(child) >> 1);
            int centerY = getY(child) + (getHeight(child) >> 1);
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
            int[] children = objects[objectIndex(objectId)].children;
            count++;
            // The modulo keeps the index in range on the final pass; that last fetch wraps to
            // children[0] and is not used.
            child = children[count % objects[objectIndex(objectId)].childCount];
        }
        int halfWidth = getWidth(objectId) >> 1;
        int halfHeight = getHeight(objectId) >> 1;
        int top = halfHeight - minY;
        int bottom = halfHeight - maxY;
        int left = halfWidth - minX;
        int right = halfWidth - maxX;
        setBounds(objectId, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
        setProperty(objectId, 21, 1);
        setProperty(objectId, 24, 3);
        setProperty(objectId, 25, getWidth(objectId) >> 1);
        setProperty(objectId, 26, getHeight(objectId) >> 1);
    }

    private static void alignTo(int objectId, int x, int y, int anchor) {
        GameObject object = objects[objectIndex(objectId)];
        int localX = toLocalX(objectId, getWorldX(object.parentId));
        int localY = toLocalY(objectId, getWorldY(object.parentId));
        int left = object.offsetX + localX;
        int top = object.offsetY + localY;
        int width = getWidth(objectId);
        int height = getHeight(objectId);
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
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = tableId;
        byte[] data;
        // The record name is "420" plus the table id. The layout of 50 ints then 20 UTF strings
        // must match saveScores exactly.
        if ((data = loadRecord(new StringBuffer().append("420").append(scoreTableId).toString())) != null) {
            try {
                recordIn = new ByteArrayInputStream(data);
                recordDataIn = new DataInputStream(recordIn);
                for (int k = 0; k < scoreValues.length; k++) {
                    scoreValues[k] = recordDataIn.readInt();
                }
                for (int k = 0; k < scoreNames.length; k++) {
                    scoreNames[k] = recordDataIn.readUTF();
                }
                recordIn = null;
                recordDataIn = null;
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
            recordOut = new ByteArrayOutputStream();
            recordDataOut = new DataOutputStream(recordOut);
            for (int k = 0; k < scoreValues.length; k++) {
                recordDataOut.writeInt(scoreValues[k]);
            }
            for (int k = 0; k < scoreNames.length; k++) {
                recordDataOut.writeUTF(scoreNames[k]);
            }
            byte[] data = recordOut.toByteArray();
            recordOut = null;
            recordDataOut = null;
            saved = saveRecord(new StringBuffer().append("420").append(scoreTableId).toString(), data);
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
        if (scoreValues == null) {
            scoreValues = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = tableId;
        for (int rank = 0; rank < 10; rank++) {
            scoreValues[rank + 10] = rank + 1;
            scoreValues[rank] = 10000 - rank * 1000;
            scoreValues[rank + 20] = 0;
            scoreNames[rank] = "Ace";
            scoreValues[rank + 40] = 0;
            scoreValues[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
            scoreNames[rank + 10] = "";
        }
        saveScores();
    }

    private static void freeScores() {
        if (scoreValues != null) {
            for (int k = 0; k < 20; k++) {
                scoreNames[k] = null;
            }
            scoreValues = null;
            scoreNames = null;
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
            buffer.append(scoreValues[rank + 10]);
            buffer.append(' ');
            buffer.append(scoreNames[rank]);
            buffer.append('\u0015');
            buffer.append(scoreValues[rank]);
        }
        return buffer.toString();
    }

    private static boolean isTimerRunning() {
        // A duration of 0 is never running; the timer ends once currentTime reaches timerStart +
        // timerDuration.
        if (timerStart + timerDuration > currentTime) {
            return true;
        }
        return false;
    }

    private static void startTimer(int duration, int newSpeed) {
        startPosition = position;
        timerStart = currentTime;
        speed = newSpeed;
        timerDuration = duration;
        distance = 0;
    }

    private static void addDistance(int amount) {
        distance += amount;
        // Adding distance always stops the timed speed.
        speed = 0;
    }

    private static void clampPosition() {
        if (position < 0) {
            position = 0;
            return;
        }
        // the last track point is stored without the 10-bit fraction
        if (trackLength > 0 && position > trackPoints[trackLength - 1] << 10) {
            position = trackPoints[trackLength - 1] << 10;
        }
    }
}
