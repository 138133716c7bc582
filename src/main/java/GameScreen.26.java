import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rowData;
    private static int rowCount;
    private static int rowIndex;
    /**
     * PNG chunk type tags.
     */
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[199418];
    private static int imageLength;
    private static byte[] backBuffer2 = new byte[199418];
    private static int frameIndex = 0;
    private static int clipX;
    private static int clipY;
    private static int clipW2;
    private static int clipH2;
    private static int speed;
    private static int animTick;
    private static int startTime;
    private static byte[] flagBytes;
    private static int flagOffset;
    private static String[] labels = new String[429];
    private static boolean paused3;
    private static boolean inGame;
    private static boolean paused4;
    private static boolean damaged;
    private static boolean gameOver2;
    private static int items3;
    private static int gaugeMax;
    private static int bulletCount;
    private static int coinCount;
    private static int[] itemIds;
    private static int focusWidget;
    private static int attackBonus;
    private static int animPhase2;
    private static int comboCount;
    private static String playerName2;
    private static short[] itemCounts = new short[1800];
    private static short[] frameDelays = new short[80];
    private static int comboLength;
    private static int barWidth;
    private static boolean graphicsReady;
    private static int[] colorTable2;
    private static int[] clipRect;
    private static int stackTop;
    private static int idleTicks;
    private static int clipW;
    private static int clipH;
    private static Action[] sprites;
    private static int queueHead;
    private static int queueTail;
    private static int attackTarget;
    private static int[] queueSlots;
    private static short[] buildQueue;
    private static int[] huffSymbols;
    private static int[] bombTimers;
    private static int bossHealth;
    private static int activeTeam;
    private static boolean hasTitle;
    private static int cursorCol;
    private static int cursorRow;
    private static int ageTicks;
    private static int caretBlink;
    private static int coinCount2;
    private static int bestScore3;
    private static boolean tutorialMode;
    private static String defaultText;
    private static boolean cheatFlag;
    private static int[] statTable;
    private static int[] bonusTable;
    private static String statusText5;
    private static String cityName;
    private static int[] highlightIds;
    private static boolean flagsDirty;
    private static boolean flagAA;
    private static boolean endLevel;
    private static boolean bonusOffered;
    private static boolean isMenuAnimating;
    private static boolean isConfirming;
    private static boolean actionLocked;
    private static boolean compactLayout;
    private static int[] effectParams;
    private static int displayMode;
    private static int introPhase;
    private static int introIndex;
    private static int lastTileType;
    private static int menuRowTint;
    private static int menuRowSpeed;
    private static int menuRowPhase;
    private static int menuRowDelay;
    private static int chosenItem;
    private static int encounterCount;
    private static boolean[] achievedFlags;
    private static boolean[] allowedMoves;
    private static int[] achievementIds;

    // Returns the size of an element packed as (width << 16) | height.
    private static int encodeItemInfo(int slot, int code) {
        int mode;
        if ((mode = displayMode) == 1) {
            switch (code) {
                case 1:
                    return (1 << 16) | 20;
                case 3: // fall through
                case 4: // fall through
                case 6:
                    return effectParams[5] << 16 | effectParams[6];
                case 5:
                    return getPanelCode();
                case 8:
                    return (16 << 16) | 15;
                case 9:
                    return measureText(3, "" + bestScore3) << 16 | getFontHeight(3);
                case 10:
                    return (16 << 16) | 15;
                case 11:
                    return measureText(3, "" + coinCount2) << 16 | getFontHeight(3);
                case 18:
                    return 65537;
                case 19:
                    if (compactLayout) {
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
                    return 0x10000 | effectParams[6];
                default:
                    break;
            }
        } else if (mode == 3 && code >= 1 && code <= 21) {
            int idx;
            return getFrameWidth(idx = getSlotTileId(code - 1)) << 16 | getFrameHeight(idx);
        }

        // Codes 31..42 map to frames 1607..1618. The size shrinks to 1x1 only while paused3 and
        // inGame are both set.
        if (code >= 31 && code <= 42) {
            return (((!inGame && paused3) || !paused3) ? getFrameWidth(code + 1607 - 31) << 16
                    | getFrameHeight(code + 1607 - 31) : 65537);
        }

        switch (code) {
            case 20: {
                int itemId;
                if ((itemId = getStateItemId()) > -1) {
                    // Item 893 is given 12 extra pixels of height.
                    if (itemId == 893) {
                        return getFrameWidth(itemId) << 16 | (getFrameHeight(itemId) + 12);
                    }
                    return getFrameWidth(itemId) << 16 | getFrameHeight(itemId);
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
    private static int toPaletteIndex(int swap) {
        if (swap == 3) {
            return 4;
        } else if (swap == 2) {
            return 5;
        } else if (swap == 4) {
            return 6;
        }
        return 3;
    }

    private static int getPanelCode() {
        // Width 1; height 0 in state 16, otherwise 16, giving 65552.
        return 0x10000 | 4 * (GameScreen.peekState() == 16 ? 0 : 4);
    }

    private static void drawProgressBar(int y) {
        // px is y - 2 in state 16 and y + 6 otherwise. The bar takes 100% or 80% of barWidth and
        // is centred on x = 88. For example, barWidth 120 outside state 16 gives 96 px starting at
        // x = 40.
        int px = y + 4 * (GameScreen.peekState() == 16 ? 0 : 4) / 2 - 2;
        int barW = barWidth * (GameScreen.peekState() == 16 ? 100 : 80) / 100;
        int barX = 88 - barW / 2;
        int savedX = clipX;
        int savedY = clipY;
        int savedW = clipW2;
        int savedH = clipH2;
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
        // introIndex of the six drawn rows gets frame 0.
        if (phase == introPhase) {
            String title = labels[57 + 2 * introIndex];
            measureText(4, title);
            getFontHeight(4);
            drawText(4, title, 88, 6, 17);
            int sel = introIndex;
            int rows = 6;
            int width = 206;
            int y = 67;
            for (int row = 0; row < rows; row++) {
                drawFrame(row == sel ? 0 : 1, y, width, 20, 0);
                y += 8;
            }
        }
    }

    /**
     * Moves the tutorial forward when the current step's condition holds. While state 7 is on top,
     * only the pop checks in the lower branch run. menuRowTint grows by 25 per call and restarts
     * at 0 on every step.
     */
    private static void advanceState() {
        menuRowTint += 25;
        if (GameScreen.peekState() != 7) {
            if ((lastTileType == 9 || lastTileType == 10) && !GameScreen.isMoving(menuRowPhase)) {
                removeSpritesOfType(42);
            }
            if (lastTileType == 32) {
                caretBlink = ageTicks;
            }
            isMenuAnimating = false;
            // Each clause is the wait condition of one step; when it holds, the target rises by
            // one. Steps 11 and 24 wait for field 13 of activeTeam to become positive. Steps 13,
            // 25 and 31..33 wait for it to return to 0.
            if ((lastTileType < 2 && !GameScreen.isMoving(activeTeam))
                    || (lastTileType == 2 && GameScreen.getSlotField(
                    menuRowPhase, 2) >= 0)
                    || (lastTileType == 11 && GameScreen.getSlotField(
                    activeTeam, 13) > 0)
                    || (lastTileType == 13 && GameScreen.getSlotField(
                    activeTeam, 13) == 0)
                    || (lastTileType == 15 && GameScreen.peekState() == 8
                    && GameScreen.hasReached(600))
                    || (lastTileType == 21 && !GameScreen.topIsPanel()
                    && GameScreen.getSlotField(activeTeam, 13) == 0 && encounterCount >= 2)
                    || (lastTileType == 24 && GameScreen.getSlotField(
                    activeTeam, 13) > 0)
                    || (lastTileType == 25 && GameScreen.getSlotField(
                    activeTeam, 13) == 0)
                    || (lastTileType == 26 && !GameScreen.isMoving(menuRowDelay))
                    || (lastTileType > 30 && lastTileType < 34 && GameScreen
                    .getSlotField(activeTeam, 13) == 0)) {
                menuRowSpeed++;
                if (lastTileType == 26) {
                    int found = GameScreen.getSlotField(menuRowPhase, 9);
                    chosenItem = found;
                    selectItem(found, true);
                }
            } else if (lastTileType == 3) {
                menuRowSpeed += 3;
                lastTileType += 2;
            } else if ((lastTileType == 6)
                    && !GameScreen.isMoving(menuRowPhase)) {
                lastTileType = 99;
                menuRowSpeed = 100;
            } else if (lastTileType == 14) {
                lastTileType = 101;
                menuRowSpeed = 102;
            } else if (lastTileType == 100 || lastTileType == 102
                    || lastTileType == 302 || lastTileType == 304) {
                menuRowSpeed++;
            } else if (lastTileType == 101) {
                if (GameScreen.isMoving(menuRowPhase)) {
                    if (queueHead != queueTail
                            && sprites[queueHead].level < 3) {
                        ensureStage();
                    }
                } else {
                    int slot;
                    if (getStat(slot = getSlotField(menuRowPhase, 9), 0) == 2) {
                        lastTileType = 11;
                        menuRowSpeed = 12;
                        chosenItem = slot;
                        selectItem(slot, true);
                    }
                }
            } else if (lastTileType == 103) {
                if (GameScreen.isMoving(menuRowPhase)) {
                    ensureStage();
                } else {
                    int slot;
                    if (getStat(slot = getSlotField(menuRowPhase, 9), 0) == 3) {
                        lastTileType = 14;
                        menuRowSpeed = 15;
                        chosenItem = slot;
                        selectItem(slot, true);
                    }
                }
            } else if ((lastTileType == 21) && !GameScreen.topIsPanel()) {
                if (encounterCount == 1) {
                    lastTileType = 199;
                    menuRowSpeed = 200;
                }
            } else if (lastTileType == 200
                    && !GameScreen.isMoving(menuRowDelay)) {
                lastTileType = 200;
                menuRowSpeed = 201;
            } else if (lastTileType == 201) {
                lastTileType = 301;
                menuRowSpeed = 302;
            } else if (lastTileType == 303) {
                if (GameScreen.isMoving(menuRowDelay)) {
                    ensureStage();
                } else {
                    int slot;
                    if (getStat(slot = getSlotField(menuRowDelay, 9), 0) == 3) {
                        lastTileType = 14;
                        menuRowSpeed = 15;
                        chosenItem = slot;
                        selectItem(slot, true);
                    }
                }
            } else if (lastTileType == 22) {
                lastTileType = 303;
                menuRowSpeed = 304;
            } else if (lastTileType == 305) {
                if (GameScreen.isMoving(menuRowDelay)) {
                    ensureStage();
                } else {
                    int slot;
                    if (getStat(slot = getSlotField(menuRowDelay, 9), 0) == 4) {
                        lastTileType = 23;
                        menuRowSpeed = 24;
                        chosenItem = slot;
                        selectItem(slot, true);
                    }
                }
            } else if (lastTileType == 27) {
                if (getSlotField(activeTeam, 13) > 0) {
                    lastTileType += 3;
                    menuRowSpeed += 4;
                }
            }

            // A step runs only when the target in menuRowSpeed is past the current step in
            // lastTileType. Each call moves lastTileType by one, so a target several steps ahead
            // takes one call per step.
            if (menuRowSpeed > lastTileType) {
                menuRowTint = 0;

                // Steps 99..102 use their own label run: becoming step 100 shows 289, and becoming
                // 103 shows 292. Steps 301..304 show 291..294 and steps 199..201 show 286..288.
                if (lastTileType >= 99 && lastTileType < 103) {
                    lastTileType++;
                    GameScreen.pushState(7);
                    enqueueAction(10, 289 + lastTileType - 100, -1,
                            -1);
                    isConfirming = false;
                } else if (lastTileType >= 301 && lastTileType < 305) {
                    lastTileType++;
                    GameScreen.pushState(7);
                    enqueueAction(10, 289 + lastTileType - 300, -1,
                            -1);
                    isConfirming = false;
                } else if (lastTileType >= 199 && lastTileType < 202) {
                    lastTileType++;
                    GameScreen.pushState(7);
                    int x = 10;
                    int y = -1;
                    if (lastTileType == 201) {
                        x = 99;
                        y = 0;
                    }
                    enqueueAction(x, 286 + lastTileType - 200, y,
                            -1);
                } else {
                    // The label is read before the increment, so step n shows labels[246 + n]. For
                    // example, step 12 shows labels[258] while becoming step 13. A null or empty
                    // label advances the step without pushing state 7.
                    String label = labels[246 + (lastTileType + 1) - 1];
                    lastTileType++;
                    if (label != null && label.length() > 0) {
                        GameScreen.pushState(7);
                        int x = 10;
                        int y = -1;
                        if (lastTileType <= 2 || lastTileType == 6
                                || lastTileType == 14 || lastTileType == 22
                                || lastTileType >= 30
                                || lastTileType == 201 || lastTileType == 16) {
                            x = 99;
                            y = 0;
                        }
                        enqueueAction(x, 246 + lastTileType - 1, y,
                                -1);
                    }
                }

                int spriteId;
                if (lastTileType == 3) {
                    setSpritePosition(spriteId = addSprite(4, 42,
                            -1, 1000), -13, -35);
                    // colorTable2 holds 10 ints per sprite; field 7 ties this marker to the unit
                    // slot it follows.
                    colorTable2[spriteId * 10 + 7] = menuRowPhase;
                } else if (lastTileType == 6) {
                    isConfirming = true;
                    actionLocked = false;
                } else if (lastTileType == 7) {
                    isMenuAnimating = true;
                    selectItem(chosenItem = findUnitOfType(2), false);
                    spawnUnit(41, chosenItem, 0, 0);
                } else if (lastTileType == 8) {
                    selectItem(getSlotField(menuRowPhase, 9), false);
                } else if (lastTileType == 10) {
                    isConfirming = true;
                } else if (lastTileType == 11) {
                    // nothing to do for this step
                } else if (lastTileType == 12) {
                    isConfirming = false;
                    actionLocked = false;
                    setScrollByPercent(10);
                } else if (lastTileType == 13) {
                    isConfirming = true;
                    removeSpritesOfType(41);
                } else if (lastTileType == 14) {
                    useSkill(3);
                } else if (lastTileType == 15) {
                    isConfirming = false;
                    removeSpritesOfType(41);
                    setScrollByPercent(20);
                    hasTitle = true;
                } else if (lastTileType == 16) {
                    removeSpritesOfType(41);
                } else if (lastTileType == 22) {
                    useSkill(4);
                } else if (lastTileType == 24) {
                    removeSpritesOfType(41);
                    setScrollByPercent(30);
                } else if (lastTileType == 25) {
                    removeSpritesOfType(41);
                } else if (lastTileType == 27) {
                    useSkill(7);
                    removeSpritesOfType(42);
                    setScrollByPercent(40);
                } else if (lastTileType == 28) {
                    removeSpritesOfType(42);
                } else if (lastTileType == 29) {
                    removeSpritesOfType(41);
                } else if (lastTileType == 31) {
                    removeSpritesOfType(41);
                } else if (lastTileType == 33 || lastTileType == 32) {
                    removeSpritesOfType(41);
                } else if (lastTileType == 200) {
                    removeSpritesOfType(42);
                    removeSpritesOfType(41);
                    setSpritePosition(spriteId = addSprite(4, 42,
                            -1, 1000), -13, -35);
                    colorTable2[spriteId * 10 + 7] = menuRowDelay;
                } else if (lastTileType >= 30 && lastTileType <= 34) {
                    removeSpritesOfType(41);
                }
            }

        } else if (lastTileType == 3
                && !GameScreen.isMoving(menuRowPhase)) {
            GameScreen.popValue();
        } else if (lastTileType == 100 || lastTileType == 102
                || lastTileType == 302 || lastTileType == 304) {
            // While their message shows, these steps advance directly without queuing another
            // label.
            lastTileType++;
        } else if (lastTileType == 101
                || lastTileType == 103) {
            // The message closes only after the unit has both left the sprite list and stopped
            // moving.
            if (!GameScreen.containsSprite(menuRowPhase)
                    && !GameScreen.isMoving(menuRowPhase)) {
                GameScreen.popValue();
            }
        } else if (lastTileType == 200) {
            GameScreen.popValue();
        } else if (lastTileType == 303 || lastTileType == 305) {
            if (!GameScreen.containsSprite(menuRowDelay)
                    && !GameScreen.isMoving(menuRowDelay)) {
                GameScreen.popValue();
            }
        } else if (lastTileType == 28 || lastTileType == 29) {
            GameScreen.popValue();
        }

        // ageTicks keeps growing here; setScrollByPercent later rescales it from the value
        // captured at step 32.
        if (lastTileType > 31) {
            ageTicks += 25;
        }
    }

    private static boolean tryNextStep() {
        // A positive stance forces phase 20 unless phase 20 or 21 is already running; only that
        // jump returns true.
        if (GameScreen.getStance() > 0 && lastTileType != 20
                && lastTileType != 21) {
            setPhase(20);
            return true;
        } else if (lastTileType == 20
                || lastTileType == 21) {
            if (GameScreen.peekState() == 8) {
                GameScreen.popValue();
            }
            ensureStage();
        } else if (lastTileType != 18
                || !graphicsReady) {
            setPhase(18);
        }
        return false;
    }

    private static boolean isPhaseFifteen() {
        if (lastTileType == 15) {
            return true;
        }
        return false;
    }

    private static boolean isPhaseTwenty() {
        if (lastTileType == 20) {
            return true;
        }
        return false;
    }

    /**
     * Jumps to a phase: the step becomes phase - 1 with target phase, so the next advance runs it.
     * Phases 16, 17 and 21 queue no label and restore the stage instead. Phases 18 and 19 also
     * restart idleTicks.
     */
    private static void setPhase(int phase) {
        menuRowSpeed = phase;
        lastTileType = phase - 1;
        if ((phase == 21)) {
            GameScreen.popValue();
            ensureStage();
        } else {
            if (phase == 17 || phase == 21 || phase == 16) {
                if (GameScreen.peekState() == 7) {
                    GameScreen.popValue();
                }
                ensureStage();
            } else {
                enqueueAction(10, 246 + lastTileType, -1,
                        -1);
                if (phase == 18 || phase == 19) {
                    idleTicks = 0;
                }
            }
        }
        if ((phase == 20)) {
            if (GameScreen.peekState() == 7) {
                GameScreen.popValue();
            }
        }
    }

    /**
     * Sets ageTicks to a fraction of the value captured at step 32. For example, caretBlink 800
     * and pct 30 give 240.
     */
    private static void setScrollByPercent(int pct) {
        ageTicks = caretBlink * pct / 100;
    }

    private static void handleConfirm() {
        // Step 2 picks the next unit into menuRowPhase and replaces its queue with commands 2, 4,
        // 10 and 11.
        if (lastTileType == 2) {
            bossHealth = 2;
            selectItem(
                    getSlotField(menuRowPhase = nextUnitSlot(), 9), false);
            clearQueue(menuRowPhase);
            addQueued(menuRowPhase, 2);
            addQueued(menuRowPhase, 4);
            addQueued(menuRowPhase, 10);
            addQueued(menuRowPhase, 11);
        } else if (lastTileType == 16 || lastTileType == 19) {
            setPhase(17);
        } else if (lastTileType == 20) {
            setPhase(21);
            // Only the first encounter picks a second unit into menuRowDelay, with commands 4, 6,
            // 10 and 11. encounterCount still counts every pass.
            if (encounterCount == 0) {
                selectItem(
                        getSlotField(menuRowDelay = nextUnitSlot(), 9),
                        false);
                clearQueue(menuRowDelay);
                addQueued(menuRowDelay, 4);
                addQueued(menuRowDelay, 6);
                addQueued(menuRowDelay, 10);
                addQueued(menuRowDelay, 11);
            }
            encounterCount++;
        } else if (lastTileType == 30) {
            // Step 30 sets the target to 34, so the following calls walk through steps 31..34 one
            // at a time.
            menuRowSpeed = 34;
        } else if (lastTileType == 34) {
            restartLevel();
        }
    }

    private static void updateInput() {
        if (lastTileType == 20) {
            endSelection();
            lastTileType++;
            if (encounterCount == 0) {
                selectItem(
                        getSlotField(menuRowDelay = nextUnitSlot(), 9),
                        false);
                clearQueue(menuRowDelay);
                addQueued(menuRowDelay, 4);
                addQueued(menuRowDelay, 6);
                addQueued(menuRowDelay, 10);
                addQueued(menuRowDelay, 11);
            }
            encounterCount++;
            // Every stacked panel is popped, not just the top one.
            while (GameScreen.topIsPanel()) {
                GameScreen.popValue();
            }
            return;
        }

        int slot = findSlotAt(cursorCol, cursorRow);

        // Steps 12, 24 and 27 accept only a cursor on the highlighted unit's slot. Step 12 alone
        // keeps the existing queue and raises the target.
        if (lastTileType == 12) {
            if ((menuRowPhase > 0)
                    && (slot == getSlotField(menuRowPhase, 9))) {
                idleTicks = clipW;
                GameScreen.popValue();
                menuRowSpeed++;
                actionLocked = false;
                ensureStage();
                // The command carries the slot in the upper 16 bits and 0x10 below it; slot 5
                // gives 0x50010.
                addQueued(activeTeam, 0x10 | slot << 16);
            }
        }
        // Either highlighted unit is accepted here, but only while state 7 is on top.
        if (lastTileType == 15) {
            if ((((menuRowPhase > 0) && (slot == getSlotField(
                    menuRowPhase, 9)))
                    || ((menuRowDelay > 0) && (slot == getSlotField(
                    menuRowDelay, 9))))
                    && GameScreen.peekState() == 7) {
                idleTicks = clipW;
                GameScreen.popValue();
                actionLocked = false;
                ensureStage();
                clearQueue(activeTeam);
                addQueued(activeTeam, 0x10 | slot << 16);
            }
        }
        if (lastTileType == 24) {
            if ((menuRowDelay > 0)
                    && (slot == getSlotField(menuRowDelay, 9))) {
                idleTicks = clipW;
                GameScreen.popValue();
                actionLocked = false;
                ensureStage();
                clearQueue(activeTeam);
                addQueued(activeTeam, 0x10 | slot << 16);
            }
        }
        if (lastTileType == 27) {
            if ((menuRowDelay > 0)
                    && (slot == getSlotField(menuRowDelay, 9))) {
                idleTicks = clipW;
                GameScreen.popValue();
                actionLocked = false;
                ensureStage();
                clearQueue(activeTeam);
                addQueued(activeTeam, 0x10 | slot << 16);
            }
        }

        if (GameScreen.topIsPanel()
                && !hasTitle) {
            tryNextStep();
        }
    }

    private static void restartLevel() {
        // This is set before the bonus check, so both paths mark it.
        flagBytes[26] = 1;
        // A pending bonus is used up in place of the restart, and cheatFlag records that.
        if (bonusOffered) {
            bonusOffered = false;
            cheatFlag = true;
            return;
        }
        // Empties the clip stack and then pushes a single 0 entry.
        stackTop = 0;
        idleTicks = 0;
        clipRect[stackTop] = 0;
        stackTop++;
        clipH = 0;
        boolean reset = true;
        setupPalette();
        initLevel(reset);
    }

    /**
     * Returns -1 when the step shows no item, which makes code 20 measure 0.
     */
    private static int getStateItemId() {
        if (lastTileType == 6) {
            return 1347;
        }
        if (lastTileType == 14
                || lastTileType == 201) {
            return 1349;
        }
        if (lastTileType == 22) {
            return 1351;
        }
        if (lastTileType == 31) {
            return 893;
        }
        if (lastTileType == 33) {
            return 892;
        }
        if (lastTileType == 34) {
            return 894;
        }
        return -1;
    }

    /**
     * Only slots above 0 move the cursor. The column comes from stat 3 and the row from stat 2.
     */
    private static void selectItem(int slot, boolean focus) {
        if (slot > 0) {
            cursorCol = getStat(slot, 3);
            cursorRow = getStat(slot, 2);
            if (focus) {
                refreshCursor();
            }
        }
    }

    /**
     * Marks, with type 41, the nearest idle slot of this skill around the unit in menuRowPhase.
     */
    private static void useSkill(int skill) {
        int slot = getSlotField(menuRowPhase, 9);
        chosenItem = findNearestIdleSlot(skill,
                getStat(slot, 3), getStat(slot, 2));
        spawnUnit(41, chosenItem, 0, 0);
    }

    /**
     * True only in tutorial mode during steps 18..20.
     */
    private static boolean isPlayingIntro() {
        if ((tutorialMode) &&
                (lastTileType == 19 || lastTileType == 20
                        || lastTileType == 18)) {
            return true;
        }
        return false;
    }

    // Recomputes the achievement flags and returns how many became newly unlocked.
    private static int updateAchievements(int level, boolean fresh) {
        int hp = max(level, flagBytes[155]);

        for (int i = 0; i < 21; i++) {
            allowedMoves[i] = achievedFlags[i];
        }

        int score = readInt(10);
        achievedFlags[0] = score >= 3000;
        achievedFlags[1] = score >= 10000;
        achievedFlags[2] = score >= 25000;
        achievedFlags[3] = score >= 50000;
        achievedFlags[4] = score >= 100000;
        // Flags 14..16 are recomputed on each call and can clear; flags 5..13 are only OR'd, so
        // once set they stay set.
        achievedFlags[14] = achievedFlags[15] = achievedFlags[16] =
        false;
        if (hp >= 20) {
            achievedFlags[16] = true;
        }
        if (hp >= 15) {
            achievedFlags[15] = true;
        }
        if (hp >= 10) {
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
                        // when the total at base + pageSize(j) is positive.
                        base = j * 10;
                    } else {
                        base = 50 + (j - 5) * 5;
                    }
                    int limit = base + pageSize(j);
                    achievedFlags[j + 5] |= getSlotTotal(limit) > 0;
                }
            }

            if (pass == 0) {
                achievedFlags[19] = getSlotTotal(75) > 0;
                // Flags 17, 18 and 20 start equal to flag 19. Flag 18 then also needs every slot
                // 1..75 at its threshold, and flag 20 needs field 2 of each slot's 3-int statTable
                // record to be positive.
                achievedFlags[17] =
                        achievedFlags[18] =
                                achievedFlags[20] = achievedFlags[19];
                for (int j = 1; j <= 75; j++) {
                    achievedFlags[18] &= getSlotTotal(j) >= getThreshold(j, 2);
                }
                for (int j = 1; j <= 75; j++) {
                    achievedFlags[20] &= (statTable[(j - 1) * 3 + 2] > 0);
                }
            }
        }

        int count = 0;
        for (int i = 0; i < 21; i++) {
            allowedMoves[i] = achievedFlags[i] &&
                    !allowedMoves[i];
            if (allowedMoves[i]) {
                count++;
            }
        }

        return count;
    }

    private static int getSlotTileId(int idx) {
        if (achievedFlags[idx]) {
            return achievementIds[idx];
        }

        return 26;
    }

    private static void drawSpriteList() {
        // Sets every field to -1, which marks each record empty.
        fillMinusOne(highlightIds, -1);
    }

    private static void drawSprites() {
        int code;

        // Records hold 11 ints: 1 is x, 2 is y, 7 is the code (-1 means empty) and 10 is passed to
        // drawUnit. A code with high half 1 draws the unit in its low 16 bits. Otherwise low
        // halves 1 and 2 select frames 1447 and 1446, and anything else draws nothing.
        for (int i1 = 0; i1 < highlightIds.length; i1 += 11) {
            int x = highlightIds[i1 + 1];
            int y = highlightIds[i1 + 2];

            if ((code = highlightIds[i1 + 7]) > -1) {
                if ((code >> 16) == 1) {
                    drawUnit((short) code, true, highlightIds[i1 + 10]);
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

    private static boolean containsSprite(int id) {
        int code;
        int target = id;

        for (int i3 = 0; i3 < highlightIds.length; i3 += 11) {
            if ((code = highlightIds[i3 + 7]) > -1) {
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

}
