import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] imp;
    private static int tokenIndex;
    private static int charWidth;
    private static int savedLoop;
    private static boolean loopFlag;
    private static byte[] trnsType = "tRNS".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[199418];
    private static boolean compressed;
    private static int bitPos;
    private static int bitBuf;
    private static byte[] backBuffer2 = new byte[199418];
    private static int backOffset;
    private static int[] frameOps = new int[1768];
    private static int copyLength;
    private static int frameIndex = 0;
    private static int frameCounter2 = 0;
    private static int phase = 0;
    private static int speedLevel = 1;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new SoundListener();
    private static VolumeControl volumeControl;
    private static boolean paused2 = false;
    private static Font fontBold = Font.getFont(64, 1, 0);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int elapsed;
    private static int lastKey3 = -1;
    private static int clipX;
    private static int clipY;
    private static int clipW2;
    private static int cursorX2;
    private static int frameDelta2;
    private static boolean blink2;
    private static int cursorX3;
    private static int pageIndex;
    private static int statusCode;
    private static byte[] flagBytes;
    private static short[] shortTable;
    private static boolean canScroll;
    private static boolean canSelect;
    private static boolean fireHeld;
    private static boolean autoPlay;
    private static byte modeFlag;
    private static boolean finishing;
    private static String[] labels = new String[429];
    private static int[] cardOwners = new int[20];
    private static boolean[] keyDown = new boolean[111];
    private static Graphics backGraphics;
    private static ByteArrayOutputStream saveBuffer;
    private static DataInputStream inputStream;
    private static boolean showingMenu;
    private static boolean inGame;
    public static boolean paused;
    private static GameMidlet midlet;
    private static boolean needsRedraw;
    private static boolean gameOver2;
    private static boolean blink;
    private static boolean hasSelection;
    private static int buildCount;
    private static int[] slotValues = new int[5];
    private static int[] hiScores = new int[5];
    private static int[] itemCounts2 = new int[9];
    private static int activeSlot;
    private static int bestScore;
    private static int gaugeMax;
    private static int cameraX;
    private static int cameraY;
    private static int bulletCount;
    private static int coinCount;
    private static int listOffset;
    private static String statusText;
    private static int[] itemIds;
    private static Sequence[] nodes;
    private static int[] bulletX;
    private static int focusWidget;
    private static int bonusPoints;
    private static int ageCounter;
    private static int blinkTimer;
    private static int activeFlag;
    private static short[] spriteIndex = new short[300];
    private static int imageEntries;
    private static int comboCount2;
    private static int bestScore2;
    private static int boxX;
    private static int boxY;
    private static int barWidth;
    private static int boxHeight;
    private static String dialogTitle;
    private static byte[] saveData;
    private static boolean dealFinished;
    private static int animStart;
    private static int queueHead;
    private static int[] buildingCost;
    private static short[] buildQueue;
    private static byte[] goodsBuffer;
    private static int[] tileGrid;
    private static byte[] inflateIn;
    private static byte[] inflateOut;
    private static boolean bonusRound;
    private static boolean isEnabled;
    private static int blinkTimer2;
    private static int blinkPhase;
    private static String defaultText;
    private static boolean hasMessage;
    private static boolean cheatFlag;
    private static boolean endLevel;
    private static boolean bonusOffered;
    private static int difficulty;
    private static boolean compactLayout;
    private static int firstItemFrame;

    /**
     * Action and target come from the item record. Action 1 opens submenu target, 4 toggles
     * flagBytes[target], 5 adjusts volume, and 2 and 3 run item-specific steps only if
     * tryOpenDialog agrees.
     */
    private static void runMenuAction(int itemId, int param) {
        short action = shortTable[2732 + (itemId << 2)];
        short target = shortTable[2732 + ((itemId << 2) + 1)];
        if (1 == 1 && itemId == 16) {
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
            handleSoftKey(target);
        }

        if (action == 5) {
            // mode is fixed at 100, so only the first branch runs and volume flips between 0 and
            // 64. The ±8 branches would wrap within 0..64.
            int mode = 100;
            short key = target;

            if (key == 0) {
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

                // flagBytes[0] mirrors whether volume is nonzero, and handleSoftKey(2) runs only
                // when the volume crosses zero.
                if (flagBytes[2] == 0) {
                    flagBytes[0] = 0;
                } else {
                    flagBytes[0] = 1;
                }

                if (flagBytes[2] == 0 && oldVolume != 0 || flagBytes[2] != 0 && oldVolume == 0) {
                    handleSoftKey(2);
                }

                setVolume(flagBytes[2]);
            }

            if (key == 0 && flagBytes[key] == 0) {
                stopSound();
            }
            applySettings();
            handleSoftKey(key);
        }

        if (action == 2 && tryOpenDialog(itemId)) {
            int dialogId = itemId;
            if (itemId == 11) {
                needsRedraw = true;
            }

            if (dialogId == 5) {
                destroyMidlet();
            }

            if (dialogId == 13) {
                popMenu();
            }

            if (dialogId == 14) {
                if (buildCount != -1) {
                    // Re-runs the item stored in buildCount, where -1 means none.
                    runMenuAction(buildCount, 1);
                    blink = false;
                    setTargetLine(activeFlag, false);
                } else {
                    blink = false;
                }

                handleKeyAction(hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0, 3, buildCount);
            }

            if (dialogId == 15) {
                blink = false;
                if (buildCount != -1) {
                    setTargetLine(activeFlag, false);
                }

                handleKeyAction(hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0, 3, buildCount != 9 ? -1 : buildCount);
            }

            if (dialogId == 7) {
                resetScores();
            }

            if (dialogId == 9) {
                // Restores the volume kept in modeFlag, falling back to 64 when it is zero, and
                // turns sound on.
                flagBytes[2] = modeFlag;
                if (flagBytes[2] == 0) {
                    flagBytes[2] = 64;
                }
                flagBytes[0] = 1;
                setVolume(flagBytes[2]);
            }
        }

        if (action == 3 && tryOpenDialog(itemId)) {
            int dialogId = itemId;
            if (itemId == 1 || dialogId == 31) {
                bonusRound = dialogId == 31 && hasSavedGame();
                isEnabled = true;
                if (bonusRound) {
                    // difficulty reads flagBytes[5] before it is overwritten from saveData, so
                    // these lines cannot swap.
                    if (flagBytes[5] > 50) {
                        difficulty = 1;
                    }
                    flagBytes[5] = saveData[1];
                    compactLayout = saveData[2] > 0;
                }
                needsRedraw = true;
                resetQueue();
                queueHead = 0;
                hasMessage = true;
            } else if (dialogId == 33) {
                isEnabled = true;
                compactLayout = true;
                needsRedraw = true;
            } else if (dialogId == 28) {
                flagBytes[5] = 1;
                bonusRound = false;
                isEnabled = true;
                endLevel = true;
                bonusOffered = true;
                needsRedraw = true;
            } else if (dialogId == 35) {
                restartLevel();
                restoreState();
                needsRedraw = true;
                resetQueue();
                queueHead = 0;
            } else if (dialogId == 27) {
                restoreState();
                clearQueuedUnits();
            } else if (dialogId == 36) {
                needsRedraw = true;
                saveSettings();
                dealFinished = false;
                resetAll();
                resetQueue();
                queueHead = 0;
                shortTable[2874] = 2;
            } else if (dialogId == 12) {
                needsRedraw = true;
                cheatFlag = true;
                saveSettings();
                dealFinished = false;
            } else if (dialogId == 11) {
                restoreState();
            } else if (dialogId == 30) {
                resetScores();
                // Clears flag bytes 4 through 181 and keeps 0 to 3.
                int flagIndex;
                for (flagIndex = 4; flagIndex <= 180; ++flagIndex) {
                    flagBytes[flagIndex] = 0;
                }

                flagBytes[181] = 0;
                saveSettings();
                loadScores();
                applySettings();
                resetQueue();
                resetGameState();
            } else if (dialogId == 18) {
                defaultText = runDialog(labels[32], defaultText, 27, 8);
            }
        }

    }

    /**
     * Bit 15 is masked off (-32769 is ~0x8000), and isCurrentItemFlagged reads that bit on its
     * own.
     */
    private static int getItemKind(int menuId) {
        short offset = shortTable[menuId + 2714];
        return (short) (shortTable[2624 + offset] & -32769);
    }

    private static boolean isCurrentItemFlagged() {
        short offset = shortTable[2714 + (hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0)];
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
        int menuId = slotValues[activeSlot];
        short offset = shortTable[menuId + 2714];
        cameraX = (short) (shortTable[2624 + offset] & -32769);
        cameraY = shortTable[2624 + (offset + 1)];
        gaugeMax = 0;
        bulletCount = 0;
        setTargetLine(0, false);
        // Number of rows that fit the 164-pixel list area, for example 8 with 20-pixel rows.
        coinCount = 164 / getFontHeight(3);

        // Keeps the selected row visible by clamping the first shown row to bestScore - coinCount
        // + 1 .. bestScore. With 8 rows and selection 10 it becomes 3.
        if (bulletCount > bestScore) {
            bulletCount = bestScore;
        }

        if (bulletCount <= bestScore - coinCount) {
            bulletCount = bestScore - coinCount + 1;
        }

        if (cameraX == 0) {
            for (index = 3; index < shortTable[2624 + (offset + 2)] + 3; ++index) {
                short childId;
                if ((childId = shortTable[2624 + (offset + index)]) != -1 && shortTable[2732 + ((childId << 2) + 2)] != 2) {
                    itemCounts2[gaugeMax] = childId;
                    ++gaugeMax;
                }
            }
        } else if (cameraX == 1) {
            String text = "";
            short textKind = shortTable[2624 + (offset + 2)];
            short textId = shortTable[2624 + (offset + 3)];
            String built;
            switch (textKind) {
                case 1:
                    text = labels[textId];
                    if (menuId == 3) {
                        built = new StringBuffer().append(text).append("\n\n").append(labels[133]).toString();
                        text = built;
                    }
                    break;
                case 2:
                    if (textId < 256) {
                        built = loadText(textId);
                        text = built;
                    }
                    break;
                case 3:
                    if (textId < 256) {
                        short textCase;
                        if ((textCase = textId) == 1) {
                            loadSaveSlot(0);
                            String boardText = encodeBoard();
                            clearScores();
                            built = boardText;
                            text = built;
                        } else if (textCase == 2) {
                            StringBuffer buffer = new StringBuffer();
                            String[] args = new String[] {
                                    formatTime(getStat(103), false),
                                    formatCount(getStat(10)),
                                    (new StringBuffer()).append("").append(getStat(107)).toString(),
                                    (new StringBuffer()).append("").append(getStat(111)).toString()
                            };
                            buffer.append(replaceAllPlaceholders(labels[73], args));
                            args = new String[] {
                                    (new StringBuffer()).append("").append(getFirstProgress()).toString(), "75",
                                    (new StringBuffer()).append("").append(getSecondProgress()).toString(), "75",
                                    (new StringBuffer()).append("").append(getThirdProgress()).toString(), "75"};
                            buffer.append(replaceAllPlaceholders(labels[74], args));
                            args = new String[] {
                                    formatCount(getStat(115)),
                                    formatTime(getStat(119), getStat(119) < 3600)};

                            buffer.append(replaceAllPlaceholders(labels[75], args));
                            built = buffer.toString();
                            String result = built;
                            text = built;
                        } else {
                            built = "";
                            text = built;
                        }
                    }
            }

            statusText = text;
            // A text page counts as one entry.
            ++gaugeMax;
        }

        int current = menuId;
        int lineHeight;
        if (menuId == 0) {
            resetQueue();
            queueHead = 0;
            playSoundEffect(6, 0);
            if (isEnabled) {
                drawSlots(true, true);
                isEnabled = false;
            }
            blinkPhase = 0;
        }

        if (current == 11) {
            triggerEvent(29);
        }

        blinkTimer2 = 0;
        if (!gameOver2 && !blink) {
            handleKeyAction(current, 0, 0);
        }

        if (cameraX == 0) {
            lineHeight = getFontHeight(3);
            listOffset = 28 + (bestScore - bulletCount) * lineHeight;
            int totalHeight;
            // Short lists are centred: three 20-pixel rows (60) add (164 - 60) >> 1 = 52, because
            // the shift applies to the whole difference.
            if ((totalHeight = gaugeMax * lineHeight) < 164) {
                listOffset += 164 - totalHeight >> 1;
            }
        } else {
            listOffset = -1;
        }

        if (blink) {
            listOffset = -1;
        }

    }

    /**
     * A new level starts with row 0 selected.
     */
    private static void pushMenu(int menuId) {
        if (activeSlot >= 0) {
            handleKeyAction(hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0, 1, 0);
        }

        ++activeSlot;
        slotValues[activeSlot] = menuId;
        bestScore = 0;
        refreshMenu();
    }

    /**
     * The current screen gets the back key first when its record's bit 15 is set. At the root with
     * no menu showing, item 5 runs instead.
     */
    private static void handleBack() {
        if (isCurrentItemFlagged() && handleKey(39, hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0)) {
            return;
        }

        if (activeSlot > 0) {
            popMenu();
        } else if (!showingMenu) {
            runMenuAction(5, 1);
        } else {
            needsRedraw = true;
        }
    }

    /**
     * The leaving screen is notified with 1 before activeSlot drops, and the selection is then
     * restored from hiScores.
     */
    private static void popMenu() {
        handleKeyAction(hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0, 1, 0);
        --activeSlot;
        bestScore = hiScores[activeSlot];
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
    private static boolean handleKey(int key, int menuId) {
        if (menuId == 6) {
            int current = hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0;
            int pressed = key;
            if (matchesKey(key, 131089)) {
                // The limit is shifted left by 10 to match blinkTimer's scale.
                if (comboCount2 > 0 && blinkTimer < spriteIndex[comboCount2 - 1] << 10) {
                    scrollText(2);
                }
            } else if (matchesKey(pressed, 131087)) {
                if (blinkTimer > 0) {
                    scrollText(4);
                }
            } else if (matchesKey(pressed, 131094)) {
                popMenu();
            } else if (matchesKey(pressed, 196627)) {
                int screen;
                if ((screen = current) == 6) {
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
        boolean opened;
        // Exits only when opening the URL succeeds.
        if (opened = openUrl(((MIDlet) midlet).getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }

    }

    /**
     * -1 means no command, and both keys have none while autoPlay is false.
     */
    private static int getLeftCommandId() {
        return !autoPlay ? -1 : (gameOver2 ? 130 : (blink ? 2 : 5));
    }

    private static int getRightCommandId() {
        return !autoPlay ? -1 : (blink ? 3 : (activeSlot > 0 ? 6 : (showingMenu ? 9 : 8)));
    }

    private static void drawSoftKeys(boolean leftPressed, boolean rightPressed) {
        if (finishing) {
            return;
        }
        int drawX;
        int topY;
        int bottomY;
        if (showingMenu && (inGame || !showingMenu) || (hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 16) {
            drawX = boxX + barWidth / 2;
            bottomY = (topY = boxY) + boxHeight;
            if (!showingMenu || getLayoutMode() != 3) {
                topY += 6;
                bottomY -= 6;
            }
        } else {
            drawX = 88;
            topY = 28;
            bottomY = 192;
            if ((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 11) {
                bottomY -= 5;
                // On menu 11 the arrows shift from x = 88 by sumWidth. They are skipped once its
                // magnitude reaches 88, which would put them at or past x = 0 or 176.
                if (abs(sumWidth(firstItemFrame, 0)) >= 88) {
                    return;
                }
                drawX = 88 + sumWidth(firstItemFrame, 0);
            }
        }
        if (leftPressed) {
            drawFrame(4, drawX, topY, 33, 3);
        }

        if (rightPressed) {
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
     * Ids below 50 index itemIds directly, while larger ids fold into 1..49 (50 gives 2, 98 gives
     * 1). Slot 0 is reached only by id 0, and distinct large ids can share a slot.
     */
    private static void setNodeValue(int id, int value) {
        int slot = id;
        if (id >= 50) {
            slot = id % 49 + 1;
        }

        itemIds[slot] = value;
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

    private static void setSnapMode(int mode) {
        bonusPoints = mode;
    }

    /**
     * Clears state 1 from the old focus and its ancestors. The new node and its ancestors are
     * marked only if the node has flag 128 and is not a texture type, but focusWidget takes nodeId
     * either way, and -1 clears focus.
     */
    private static void selectNode(int nodeId) {
        Sequence node;
        if (hasNode(focusWidget) && focusWidget != -1) {
            int previous;
            setState(previous = focusWidget, 0);

            for (int ancestor = nodes[findNodeIndex(previous)].parent; ancestor != -1; ancestor = nodes[findNodeIndex(ancestor)].parent) {
                if (getState(ancestor) == 1) {
                    setState(ancestor, 0);
                }
            }
        }

        if (nodeId != -1 && ((node = nodes[findNodeIndex(nodeId)]).flags & 128) != 0 && !isTextureType(nodeId)) {
            int selected;
            setState(selected = nodeId, 1);

            for (int ancestor = nodes[findNodeIndex(selected)].parent; ancestor != -1; ancestor = nodes[findNodeIndex(ancestor)].parent) {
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
     * When bonusPoints is 0 the search climbs from startId through its ancestors. Each failed
     * level adds that node's x/y to the centre so it stays in the coordinates of the next parent
     * up. Returns -1 when nothing is found.
     */
    private static int resolveMovement(int startId, int dx, int dy, boolean wrap, int mask) {
        Sequence start;
        int centerX = (start = nodes[findNodeIndex(startId)]).width >> 1;
        int centerY = start.height >> 1;
        int nodeId = startId;
        int found = -1;

        int negX;
        int negY;
        Sequence root;
        if (bonusPoints == 0) {
            // walk up the parent chain, converting the centre to each parent's coordinates
            for (nodeId = startId; found == -1 && nodeId != -1; nodeId = nodes[findNodeIndex(nodeId)].parent) {
                found = findNeighbor(nodeId, centerX, centerY, dx, dy, mask, bonusPoints);
                centerX += nodes[findNodeIndex(nodeId)].x;
                centerY += nodes[findNodeIndex(nodeId)].y;
            }
        } else {
            found = findNeighbor(startId, centerX, centerY, dx, dy, mask, bonusPoints);
        }

        // Wrapping restarts the search from node 0 at the opposite edge, so moving right (dx > 0)
        // starts from root.x, the left edge.
        if (wrap && found == -1) {
            root = nodes[findNodeIndex(0)];
            negX = -dx;
            negY = -dy;
            int targetX = centerX;
            int targetY = centerY;
            if (bonusPoints == 0) {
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

            found = findNeighbor(0, targetX, targetY, dx, dy, mask, bonusPoints);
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

        Sequence node = nodes[findNodeIndex(focusWidget)];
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
        bulletX[0] = dirX;
        bulletX[1] = dirY;
        applySpriteFlags(node.id, 2097152);
        // getIdByParent is asked first, and Integer.MIN_VALUE from it is treated as no answer.
        // Only then does the geometric search with wrapping run.
        int target = getIdByParent(focusWidget, 2, new int[] {dirX, dirY});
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
        for (Sequence node = nodes[findNodeIndex(nodeId)]; node.parent != -1; node = nodes[findNodeIndex(nodeId)]) {
            Sequence parentNode;
            if ((parentNode = nodes[findNodeIndex(node.parent)]).scroll == null) {
                return;
            }

            int moveX = resolveMoveX(node.id, parentNode.scroll[0] >> 10);
            int moveY = resolveMoveY(node.id, parentNode.scroll[1] >> 10);
            if (node.x + moveX < 0) {
                setTarget(node.parent, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + moveX > parentNode.width) {
                setTarget(node.parent, parentNode.width - node.width - node.x, Integer.MIN_VALUE);
            }

            if (node.y + moveY < 0) {
                setTarget(node.parent, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + moveY > parentNode.height) {
                setTarget(node.parent, Integer.MIN_VALUE, parentNode.height - node.height - node.y);
            }

            // The loop update re-reads the node by nodeId, so this assignment is what moves the
            // walk up one level.
            nodeId = node.parent;
        }

    }
}
