import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    private static int chunkOffset;
    private static byte[] chunkTrns = "tRNS".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] decodeBuffer = new byte[4096];
    private static byte[] resourceData = new byte[199418];
    private static int resourceLength;
    private static byte[] imageData = new byte[199418];
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundDuration = 0;
    private static int soundLoops = 1;
    private static int currentSound;
    private static byte[][] toneSequences;
    private static Player player;
    private static int nextScreen = -1;
    private static int screen;
    private static int screenTimer;
    private static int menuIndex;
    private static int menuCount;
    private static int currentTime;
    private static int frameDelta;
    private static int lastTime;
    private static int frameCount;
    private static byte[] saveData;
    private static byte[] resourceBytes;
    private static short[] resourceShorts;
    private static int[] resourceInts;
    private static boolean running;
    private static int keyState;
    private static String[] texts = new String[429];
    private static int[] keyQueue = new int[20];
    private static Graphics graphics;
    private static boolean paused = false;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataIn;
    private static GameScreen instance;
    private static boolean repaintNeeded;
    private static int pressedKey;
    private static int heldKeys;
    private static String message;
    private static int messageTimer;
    private static int[] messageLines;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int selectionIndex;
    private static int scrollOffset;
    private static int itemCount;
    private static int visibleCount;
    private static int listTop;
    private static short[] objectData = new short[300];
    private static int objectCount;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int worldWidth;
    private static int worldHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int scrollSpeed;
    private static int hintIndex;
    private static boolean autoCenter;
    private static int[] animFrames;
    private static int[] animTimers;
    private static boolean levelStarting;
    private static int tickCounter;
    private static int[] layerOrder;
    private static byte[] tileMap;
    private static short[] tileData;
    private static int slotCount;
    private static int[] slotPositions;
    private static int runScore;
    private static int runTime;
    private static byte[] gridTypes;
    private static byte[] gridFlags;
    private static byte[] gridStates;
    private static int[] gridLinks;
    private static int cursorX;
    private static int cursorY;
    private static int[] levelScores;
    private static boolean gridChanged;
    private static int[] stageInfo;
    private static int[] itemPrices;
    private static short[] trigTable;
    private static int mapObject;
    private static short[] markerPositions;
    private static int[] zoneObjects;
    private static int selectedZone;
    private static int lastZone;
    private static int selectedLevel;
    private static int[] zoneZoom;
    private static int[] savedPosition;
    private static int fadeProgress;
    private static int driftSpeed;
    private static boolean mapVisible;
    private static int launchTimer;
    private static boolean launching;
    private static int zoneInfo;
    private static int[] clouds;
    private static int slotMask;
    private static int[] slotValues;
    private static boolean shopActive;
    private static int[] shopItems;
    private static byte[] shopFlags;
    private static int activeSound;
    private static int requestedLoops;
    private static int lastSoundRequest;
    private static int introTime;
    private static int introPage;
    private static int introX;
    private static boolean introPaused;
    private static int[] records;
    private static int recordLimit;
    private static boolean recordsOpen;
    private static boolean recordsDirty;
    private static int recordCount;
    private static int recordScroll;
    private static int recordSelection;
    private static boolean overrideMode;
    private static int overrideFlags;
    private static int overrideUpgradeA;
    private static int overrideUpgradeB;

    private static void paintObject(int object, int[] data, int pass, int x, int y, int width, int height) {
        if (!isObjectValid(mapObject)) {
            return;
        }
        if (!mapVisible) {
            return;
        }
        int type = getObjectType(object, 0);
        if (pass == 0) {
            if (object == mapObject) {
                graphics.setColor(13141716);
                graphics.fillRect(0, 0, 176, 220);
                int mapX = 0;
                int mapY = 0;
                if (isObjectValid(mapObject)) {
                    mapX = getScreenX(mapObject);
                    mapY = getScreenY(mapObject);
                }
                int top = mapY + getAnchorY(mapObject, 0);
                int scroll = 0;
                if (isObjectValid(mapObject)) {
                    scroll = getScrollOffset(mapObject);
                }
                drawSprite(899, mapX + scroll, top, 20, 0);
                // The map background is two sprites placed side by side, 256 pixels apart.
                drawSprite(900, mapX + 256 + scroll, top, 20, 0);
                return;
            }
            if (type >= 100 && type < 110) {
                type -= 100;
                if (isObjectValid(object) && isObjectValid(mapObject)) {
                    int shiftedX = x + getScrollOffset(mapObject);
                    int marker = type;
                    int scroll = 0;
                    // markerPositions holds an x,y pair of shorts for each marker 0-9, which come
                    // from types 100-109.
                    short markerX = markerPositions[marker << 1];
                    short markerY = markerPositions[(marker << 1) + 1];
                    if (isObjectValid(mapObject)) {
                        scroll = getScrollOffset(mapObject);
                    }
                    int top = markerY + getAnchorY(mapObject, 0);
                    drawSprite(marker + 903, markerX + getScreenX(mapObject) + scroll, top + getScreenY(mapObject), 3, 0);
                    return;
                }
            }
        } else if (pass == 1) {
            if (type >= 10050 && type <= 10125) {
                type -= 10050;
                setClip(0, 0, 176, 220);
                int level = type;
                if (isObjectValid(mapObject) && getState() != 3 && object > -1) {
                    int zone = -1;
                    if (selectedZone > -1) {
                        zone = selectedZone;
                    } else if (lastZone > -1) {
                        zone = lastZone;
                    }
                    int zoneObject = zoneObjects[zone];
                    if (zoneZoom[zone] != 0) {
                        int centerX = getAnchorX(zoneObject, 0) + (getObjectWidth(zoneObject) >> 1);
                        int centerY = getAnchorY(zoneObject, 0) + (getObjectHeight(zoneObject) >> 1);
                        // packed offset: x in the high half, y in the low half
                        int offset = 0;
                        if (zone >= 0 && zone < 10) {
                            // zoneZoom moves between 0 and 16384, so the orbit radius grows from 0
                            // to 25 pixels as a zone zooms in. At half zoom, 25*8192>>14 = 12.
                            offset = orbitOffset(object, 25 * zoneZoom[zone] >> 14);
                        }
                        int iconX = centerX + (offset >> 16);
                        // The cast takes the low 16 bits as a signed value, so negative y offsets
                        // survive.
                        int iconY = centerY + (short) offset;
                        if (selectedZone == 9) {
                            iconX -= 20;
                        }
                        if (selectedZone == 8) {
                            iconY += 10;
                        }
                        int levelState = getLevelState(level);
                        // stageInfo holds three ints per level, starting at level 1. The checks
                        // run in order and the first match picks the icon, so the stageInfo flag
                        // wins over level states 2 and 3. Levels above saveData[4] come next.
                        if (stageInfo[(level - 1) * 3 + 2] > 0) {
                            drawSprite(916, iconX, iconY, 3, 0);
                            return;
                        }
                        if (levelState == 2) {
                            drawSprite(917, iconX, iconY, 3, 0);
                            return;
                        }
                        if (levelState == 3) {
                            drawSprite(915, iconX, iconY, 3, 0);
                            return;
                        }
                        if (level > saveData[4]) {
                            drawSprite(918, iconX, iconY, 3, 0);
                            return;
                        }
                        drawSprite(914, iconX, iconY, 3, 0);
                    }
                }
                return;
            }
            if (object == mapObject) {
                if (selectedZone > -1 || lastZone > -1) {
                    int zone = -1;
                    if (selectedZone > -1) {
                        zone = selectedZone;
                    } else if (lastZone > -1) {
                        zone = lastZone;
                    }
                    int zoneObject = zoneObjects[zone];
                    int anchorX = getAnchorX(zoneObject, 0);
                    int anchorY = getAnchorY(zoneObject, 0);
                    int sizeX = getObjectHeight(zoneObject);
                    int sizeY = getObjectHeight(zoneObject);
                    int pinX = anchorX + (sizeX >> 1) + (polarOffset(8192, 25) >> 16);
                    int pinY = anchorY + (sizeY >> 1) + (short) polarOffset(8192, 25);
                    if (zone == 9) {
                        pinX -= 20;
                    }
                    if (zone == 8) {
                        pinY += 10;
                    }
                    int pinTop = pinY - 10;
                    int phase = tickCounter / 10 % 100;
                    int frame = getAnimValue(1, 0);
                    int angle;
                    // short bounce every fifth second
                    if ((angle = phase * 16384 / 100) >= 0 && tickCounter / 1000 % 5 == 0) {
                        int bounce;
                        // bounce = angle*7>>14 runs from 0 to 6, and values of 4 and up fold back
                        // as 6-bounce. Over one phase the offset runs 0,1,2,3,2,1,0.
                        if ((bounce = angle * 7 >> 14) >= 4) {
                            bounce = 6 - bounce;
                        }
                        frame = bounce + getAnimValue(1, 2) + getAnimValue(1, 3);
                    }
                    drawSprite(818, pinX, pinTop, 17, 0);
                    drawAnimFrame(frame, pinX, pinTop, 0);
                }
                if (isObjectValid(mapObject) && mapObject != -1) {
                    for (int n = 0; n < clouds.length; n += 3) {
                        // Cloud coordinates are stored scaled by 16384. Each cloud takes three
                        // ints: x, y and a 1-based kind.
                        int cloudX = clouds[n] / 16384;
                        int cloudY = clouds[n + 1] / 16384;
                        drawSprite(clouds[n + 2] - 1 + 919, cloudX + getScreenX(mapObject), cloudY + getScreenY(mapObject), 3, 0);
                    }
                }
                drawPanel(178);
                String template = texts[154];
                // Centres font 3 vertically in a 16-pixel band.
                int textY = (16 - getFontHeight(3)) / 2;
                int spaceWidth = stringWidth(3, " ");
                int zone = -1;
                if (selectedZone > -1) {
                    zone = selectedZone;
                } else if (lastZone > -1) {
                    zone = lastZone;
                }
                if (zone > -1) {
                    String zoneName = texts[zone + 306];
                    if (selectedLevel > -1 && selectedZone > -1) {
                        // The shown number is 1-based within the zone; for example, level 31 in
                        // zone 3 shows 1.
                        String levelText = formatMessage(template, "" + (selectedLevel - zoneFirstLevel(selectedZone)), 1);
                        String fullText = zoneName + levelText;
                        int fullWidth;
                        // 156 leaves a 10-pixel margin on each side of the 176-pixel width. Wider
                        // text goes to drawTextFitted.
                        if ((fullWidth = stringWidth(4, fullText)) < 156) {
                            drawString(3, zoneName, 88 - fullWidth / 2, textY, 20);
                            drawString(4, levelText, spaceWidth + 88 - fullWidth / 2 + stringWidth(4, zoneName), textY, 20);
                        } else {
                            drawTextFitted(fullText, 3, textY, 156);
                        }
                    } else {
                        drawString(3, zoneName, 88 - stringWidth(4, zoneName) / 2, textY, 20);
                    }
                }
                String totalLabel = texts[304];
                int totalWidth = stringWidth(4, totalLabel + formatNumber(readSaveInt(isAltSlot() ? 156 : 6)));
                drawString(3, totalLabel, 88 - totalWidth / 2, textY + getFontHeight(4), 20);
                drawString(4, formatNumber(readSaveInt(isAltSlot() ? 156 : 6)), 88 - totalWidth / 2 + stringWidth(4, totalLabel), textY + getFontHeight(4), 20);
                if (getState() == 3 && isHintPending()) {
                    drawHint();
                }
            }
        }
    }

    private static void confirmLevelSelection() {
        if (selectedZone > -1 && selectedLevel > -1) {
            runScore = 0;
            runTime = 0;
            savedPosition[0] = getScreenX(zoneObjects[selectedZone]);
            // The stored level is kept within 1..saveData[4]. In override mode the requirement
            // check gets -1 instead of the level.
            saveData[5] = (byte) clamp(selectedLevel, 1, saveData[4]);
            if (checkLevelRequirement(overrideMode ? -1 : (int) saveData[5]) > 0) {
                openDialog(2);
                return;
            }
            launchTimer = 0;
            launching = true;
        }
    }

    private static void focusZone(int zone) {
        if (!isObjectValid(mapObject)) {
            return;
        }
        // (88, 110) is the centre of the 176x220 screen. Resetting fadeProgress restarts its climb
        // to 65536.
        centerObject(zoneObjects[zone], 88, 110, 3);
        fadeProgress = 0;
    }

    private static void selectZone(int id) {
        int previousZone = selectedZone;
        zoneInfo = getZoneInfo(selectedZone = id - 100);
        setObjectAnimation(zoneObjects[selectedZone], 0, 62, selectedZone);
        // Coming back from a higher zone starts on this zone's far end, and coming from a lower
        // zone starts at its near end. Reselecting the same zone leaves selectedLevel alone.
        if (previousZone > selectedZone) {
            selectedLevel = zoneFirstLevel(selectedZone) + zoneLevelCount(selectedZone) - 1;
            setObjectOffset(zoneObjects[selectedZone], -2500, 0);
            return;
        }
        if (previousZone < selectedZone) {
            selectedLevel = zoneFirstLevel(selectedZone);
            // The offset shrinks with the level count; for example, 10 levels give -25*10+37 =
            // -213.
            setObjectOffset(zoneObjects[selectedZone], -25 * zoneLevelCount(selectedZone) + 37, 0);
        }
    }

    private static void leaveMap() {
        clearLayerFlags(mapObject, 896);
        for (int n = 0; n < 10; n++) {
            clearObjectFlags(zoneObjects[n], 896);
            clearObjectFlags(zoneObjects[n], 28672);
        }
        // lastZone keeps the map's label and pin on the zone just left while nothing is selected.
        lastZone = selectedZone;
        selectedZone = -1;
    }

    private static void updateMap() {
        if (!isObjectValid(mapObject)) {
            return;
        }
        int zone = -1;
        if (selectedZone > -1) {
            zone = selectedZone;
        } else if (lastZone > -1) {
            zone = lastZone;
        }
        // Recentres once the zone's anchor comes within 25 pixels of the 176-wide view, using the
        // same 25..151 window on both axes.
        if (autoCenter && (getAnchorX(zoneObjects[zone], 0) < 25 || getAnchorX(zoneObjects[zone], 0) > 151
                || getAnchorY(zoneObjects[zone], 0) < 25 || getAnchorY(zoneObjects[zone], 0) > 151)) {
            centerObject(zoneObjects[zone], 88, 110, 3);
        }
        for (int n = 0; n < 10; n++) {
            if (n == selectedZone) {
                // Only the selected zone zooms toward 16384, and every other zone shrinks back to
                // 0.
                zoneZoom[n] = approach(zoneZoom[n], 16384, 64, 1024);
            } else {
                zoneZoom[n] = approach(zoneZoom[n], 0, 64, 1024);
            }
        }
        if (fadeProgress < 65536) {
            fadeProgress = approach(fadeProgress, 65536, 64, 1024);
        }
        if (selectedZone > -1) {
            updateCamera(false);
        }
    }

    private static void updateClouds(int step) {
        if (!isObjectValid(mapObject)) {
            return;
        }
        int stepX = fixedMul(trigTable[128], driftSpeed);
        int stepY = fixedMul(trigTable[0], driftSpeed);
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
        // At 25 per call the launch waits 40 calls. launching is cleared before startLevel, so the
        // level starts only once.
        if (launchTimer < 1000) {
            launchTimer += 25;
            return;
        }
        if (launching) {
            launching = false;
            levelStarting = true;
            startLevel();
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
        slotValues = null;
        shopItems = null;
        shopFlags = null;
    }

    private static int getItemTextIndex() {
        int slot;
        if ((slot = getSlotAt(cursorX, cursorY)) == 0) {
            return -1;
        }
        int type;
        if ((type = getSlotProperty(slot, 0)) >= 1 && type <= 6) {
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
        if (type == 8 && (overrideMode ? overrideUpgradeA : isAltSlot() ? (int) saveData[162] : (int) saveData[16]) < 4) {
            return 207 + ((overrideMode ? overrideUpgradeA : isAltSlot() ? (int) saveData[162] : (int) saveData[16]) << 1);
        }
        if (type == 9 && (overrideMode ? overrideUpgradeB : isAltSlot() ? (int) saveData[161] : (int) saveData[15]) < 4) {
            return 215 + ((overrideMode ? overrideUpgradeB : isAltSlot() ? (int) saveData[161] : (int) saveData[15]) << 1);
        }
        if (type == 17 && (isAltSlot() ? saveData[160] : saveData[14]) < 3) {
            return 223 + ((isAltSlot() ? saveData[160] : saveData[14]) << 1);
        }
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!isUpgradeOwned(upgrade = type - 18)) {
                return 229 + (upgrade << 1);
            }
        } else {
            if (type >= 27 && type <= 30 && !isItemOwned(type)) {
                // Types 27 and 29 share texts 235/236, and types 28 and 30 share 237/238.
                return 235 + ((type - 27) % 2 << 1);
            }
            // In override mode, the top bit of overrideFlags stands in for the saved ownership
            // byte.
            if (type == 31 && (overrideMode ? (overrideFlags & 0x80000000) == 0 : (isAltSlot() ? saveData[180] : saveData[151]) <= 0)) {
                return 239;
            }
        }
        return -1;
    }

    private static void refreshPrices() {
        // Index 0 is the "no slot" result of getSlotAt, so an empty cursor reads -1. slotValues
        // must hold slotCount+1 entries.
        slotValues[0] = -1;
        for (int slot = 1; slot <= slotCount; slot++) {
            slotValues[slot] = getItemPrice(slot);
        }
        refreshShop(true);
    }

    private static boolean hasBuyableItem() {
        for (int slot = 1; slot <= slotCount; slot++) {
            // Reads prices live instead of the slotValues cache, so it works before refreshPrices.
            if (getItemPrice(slot) > 0) {
                return true;
            }
        }
        return false;
    }

    private static int getSelectedPrice() {
        int slot = getSlotAt(cursorX, cursorY);
        return slotValues[slot];
    }

    private static int getItemPrice(int slot) {
        if (slot == 0) {
            return -1;
        }
        // Slot n is on sale only if bit n-1 of slotMask is set; for example, slot 1 tests bit 0. A
        // price of -1 means nothing to buy.
        if ((slotMask & (1 << (slot - 1))) == 0) {
            return -1;
        }
        int type;
        if ((type = getSlotProperty(slot, 0)) >= 1 && type <= 6) {
            return itemPrices[((type - 1) << 1) + 1];
        }
        if (type >= 21 && type <= 26) {
            return itemPrices[(type - 21) << 1];
        }
        if (type == 8 && (overrideMode ? overrideUpgradeA : isAltSlot() ? (int) saveData[162] : (int) saveData[16]) < 4) {
            // itemPrices layout: types 21-26 use even indices 0-10 and types 1-6 the odd indices
            // 1-11 beside them; type 8 levels use 12-15, type 9 levels 16-19, type 17 levels
            // 20-22, types 18-20 use 23-25, types 27-30 use 26-29 and type 31 uses 30.
            return itemPrices[12 + (overrideMode ? overrideUpgradeA : isAltSlot() ? (int) saveData[162] : (int) saveData[16])];
        }
        if (type == 9 && (overrideMode ? overrideUpgradeB : isAltSlot() ? (int) saveData[161] : (int) saveData[15]) < 4) {
            return itemPrices[16 + (overrideMode ? overrideUpgradeB : isAltSlot() ? (int) saveData[161] : (int) saveData[15])];
        }
        if (type == 17 && (isAltSlot() ? saveData[160] : saveData[14]) < 3) {
            return itemPrices[20 + (isAltSlot() ? saveData[160] : saveData[14])];
        }
        if (type >= 18 && type <= 20) {
            int upgrade;
            if (!isUpgradeOwned(upgrade = type - 18)) {
                return itemPrices[upgrade + 23];
            }
        } else {
            if (type >= 27 && type <= 30 && !isItemOwned(type)) {
                return itemPrices[type + 26 - 27];
            }
            if (type == 31 && (overrideMode ? (overrideFlags & 0x80000000) == 0 : (isAltSlot() ? saveData[180] : saveData[151]) <= 0)) {
                return itemPrices[30];
            }
        }
        return -1;
    }

    private static void closeShop() {
        shopActive = false;
    }

    private static boolean isSelectionBlocked() {
        int slot;
        int type;
        // Type 18 cannot be picked while upgrade A is still at level 0.
        if ((type = (slot = getSlotAt(cursorX, cursorY)) > 0 ? getSlotProperty(slot, 0) : 0) == 18
                && (overrideMode ? overrideUpgradeA : isAltSlot() ? (int) saveData[162] : (int) saveData[16]) == 0) {
            return true;
        }
        return false;
    }

    private static boolean showItemInfo() {
        int price = getSelectedPrice();
        int textIndex = getItemTextIndex();
        int slot;
        int type = (slot = getSlotAt(cursorX, cursorY)) > 0 ? getSlotProperty(slot, 0) : 0;
        if (textIndex >= 0) {
            // Types 18-20 use texts[179] as their template; all others use texts[178].
            // Placeholders 1-3 take name, description and price.
            String template = type >= 18 && type <= 20 ? texts[179] : texts[178];
            String withName = formatMessage(template, texts[textIndex], 1);
            String withDescription = formatMessage(withName, texts[textIndex + 1], 2);
            formatMessage(withDescription, formatNumber(price), 3);
            shopActive = false;
            showPopup(99, 7697781, 1, 2);
            return true;
        }
        return false;
    }

    private static void collectSlot(int slot, boolean keepSlot, byte[] counts) {
        if (slot > 0) {
            int type = getSlotProperty(slot, 0);
            int tileX = getSlotProperty(slot, 3);
            int tileY = getSlotProperty(slot, 2);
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
                    setSlotProperty(slot, 0, type);
                }
                setTile(tileX, tileY, type);
            }
        }
    }

    private static int collectFirstOfType(int type, boolean keepSlot) {
        for (int slot = 1; slot <= slotCount; slot++) {
            if (getSlotProperty(slot, 0) == type) {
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
        // While saveData[2] is 0, the request is only remembered. activeSound stays -1, so the
        // same id plays once this check passes.
        if (saveData[2] == 0) {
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
            byte format = resourceBytes[soundId + 2422];
            // activeSound is already set here, so an unplayable format also suppresses repeats of
            // the same id.
            if (saveData[0] == 0 || format == 0) {
                return;
            }
            // a higher priority sound is still playing
            if (200 < soundPriority && (soundLoops <= 0 || currentTime < soundStartTime + soundLoops * soundDuration)) {
                return;
            }
            stopSound();
            short resource = resourceShorts[soundId + 2527];
            switch (format) {
                case 1:
                    playMedia(resource, "audio/midi", loopCount);
                    break;
                case 3:
                    playMedia(resource, "audio/x-wav", loopCount);
                    break;
                case 4:
                    playMedia(resource, "audio/amr", loopCount);
                    break;
                case 9:
                    playMedia(resource, "audio/mpeg", loopCount);
                    break;
                case 11:
                    // A tone sequence runs on the device tone player. Any failure is dropped, but
                    // the bookkeeping below is still updated.
                    stopSound();
                    try {
                        (player = Manager.createPlayer("device://tone")).realize();
                        ToneControl control = (ToneControl) player.getControl("ToneControl");
                        control.setSequence(toneSequences[resource]);
                        setVolume(saveData[2]);
                        player.start();
                    } catch (Exception ignored) {
                    }
                    break;
                default:
                    break;
            }
            currentSound = soundId;
            soundStartTime = currentTime;
            soundPriority = 200;
            soundDuration = resourceInts[soundId + 104];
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
        return getSpriteWidth(image);
    }

    private static void updateIntro() {
        updateTime();
        introTime += frameDelta;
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
                instance.keyPressed(resourceShorts[19] - 50);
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
            drawSprite(image, introX, 110, 3, 0);
        }
    }

    private static void resetRecords() {
        recordLimit = -1;
        recordsOpen = true;
        recordsDirty = false;
        recordCount = 0;
        recordScroll = 0;
        recordSelection = 0;
        fillArray(records, -1);
    }

    private static void addRecord(int first, int second, int value) {
        // Each record takes three ints. No bound is checked, so records must hold
        // 3*(recordCount+1) entries.
        int offset = recordCount * 3;
        records[offset] = first;
        records[offset + 1] = second;
        records[offset + 2] = value;
        recordCount++;
    }

    private static boolean hasRecords() {
        // resetRecords fills records with -1, so a first field above -1 means at least one record
        // was added.
        if (records[0] > -1) {
            return true;
        }
        return false;
    }

    private static int sumRecords() {
        int total = 0;
        // Sums only the first recordLimit records, not recordCount. After resetRecords the limit
        // is -1 and the sum is 0.
        for (int n = 0; n < recordLimit * 3; n += 3) {
            total += records[n + 2];
        }
        return total;
    }
}
