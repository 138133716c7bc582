import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game screen canvas: input handling, path finding toward a tapped direction, and the
// per-frame update of units, sprites, camera and the build queue.
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int frameCounter;
    private static byte[] pngEndChunk = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] resourceData = new byte[199418];
    private static int resourceOffset = 0;
    private static int resourceStep = 1;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int keyState;
    private static int lastKey;
    private static int keyRepeat;
    private static byte[] flagBytes;
    private static int stageIndex;
    private static Graphics graphics;
    private static boolean paintPending;
    private static boolean isPaused;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static String messageText;
    private static int textX;
    private static int textY;
    private static String titleText;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean musicPlaying;
    private static boolean needsRepaint;
    private static int[] rowOffsets;
    private static int[] columnOffsets;
    private static byte[] saveData;
    private static byte[] levelData;
    private static boolean keyLocked;
    private static boolean touchActive;
    private static int[] colorTable2;
    private static int[] effectData;
    private static int effectCount;
    private static int[] cameraPos;
    private static int[] cameraSize;
    private static int[] cameraOffset;
    private static int[] boundsSize;
    private static int[] indexTable;
    private static int[] labelOffset;
    private static int[] scrollTarget;
    private static boolean dragging;
    private static int[] unitData;
    private static byte[] mapLayer;
    private static byte[] objectLayer;
    private static short[] buildQueue;
    private static int[] cursorUnitInfo;
    private static byte[] bitBuffer;
    private static int[] bombTimers;
    private static int slotLimit;
    private static int mapWidth;
    private static int mapHeight;
    private static int doorPosA;
    private static int doorPosB;
    private static int[] colorsC;
    private static byte[] tileFlags;
    private static int bossHealth;
    private static int bossPhase;
    private static int blockType;
    private static int endPhase;
    private static int bonusLeft;
    private static int bonusCount2;
    private static int bonusTimer;
    private static int armorValue;
    private static int cooldownA;
    private static int ammoCount;
    private static int alertLevel;
    private static int cooldownD;
    private static int cooldownE;
    private static int cooldown;
    private static int activeTeam;
    private static int clipLimit;
    private static int barracksCount;
    private static int clipFlag;
    private static int activePos;
    private static int[] labelIds;
    private static String statusText;
    private static int cursorCol;
    private static int cursorRow;
    private static int blinkState;
    private static int ageTicks;
    private static int bonusTime;
    private static int baseScore;
    private static int bestCombo;
    private static int coinCount2;
    private static int bestScore3;
    private static boolean bossActive;
    private static boolean tutorialMode;
    private static boolean cheatFlag;
    private static String inputText;
    private static boolean trackingUnit;
    private static boolean hasSelection;
    private static boolean isWaiting;
    private static short[] pathBuffer;
    private static boolean compactLayout;
    private static int unlockFlags;
    private static int menuFrameB;
    private static int gravityStep;
    private static int coinReserve;
    private static int bombPower;
    private static int blastRange;
    private static boolean dirtyFlag;
    private static int[] loadedImagesA;
    private static int[] loadedImagesB;
    private static int lastTileType;
    private static boolean[] unlockedItems;
    private static boolean[] completedLevels;

    private static void handleInput(boolean pressed, int touchX, int touchY) {
        removeSpritesOfType(83);
        removeSpritesOfType(32);
        if (bossHealth == 1) {
            if (!pressed) {
                return;
            }
            for (int slot = 1; slot <= 31; slot++) {
                if (getSlotField(slot, 0) != 0) {
                    // Each slot owns 20 entries of 3 shorts in buildQueue, so slot 1 starts at 0
                    // and slot 2 at 60.
                    int chainIndex = (slot - 1) * 3 * 20;
                    // walk to the last entry queued for this slot
                    while (buildQueue[chainIndex + 3] > 0) {
                        chainIndex += 3;
                    }
                    short firstItem = buildQueue[chainIndex];
                    if (firstItem > 0) {
                        applyKeyframe(slot, firstItem);
                    }
                    clearKeyframes(slot);
                    // The slot's target is reset to its current cell (fields 4 and 5, with 14
                    // fraction bits dropped). This runs after the keyframe is applied and the
                    // queue cleared, so the unit stops where it stands.
                    setTarget2(slot, getSlotField(slot, 4) >> 14, getSlotField(slot, 5) >> 14);
                    refreshUnit(slot);
                }
            }
            // This arms the wave timer for 1000 after the stop. Handling does not return here, so
            // the same press continues below.
            cooldown = 1000;
        }
        if (hasSelection) {
            return;
        }
        // A touch counts as a direction only when some coordinate is nonzero. (0, 0) falls through
        // to the press handling instead.
        if (touchX != 0 || touchY != 0) {
            if (!tutorialMode) {
                int makeFixed = makeFixed(touchX, touchY);
                findPathTo(makeFixed);
                return;
            }
            return;
        }
        if (!isWaiting && pressed && pressed) {
            int hitSlot = findSlotAt(cursorCol, cursorRow);
            boolean done = false;
            // blinkState -1 means no pending mode. Mode 0 spends one bonusLeft to set bit 1 of the
            // owner's field 21. Mode 1 calls rewardKill. Either mode drops back to -1 once used.
            if (blinkState > -1) {
                if (hitSlot > 0 && hitSlot < slotLimit) {
                    int owner = getTileOwner(hitSlot);
                    int kind = getStat(hitSlot, 0);
                    if (owner > 0 && kind != 7) {
                        if (blinkState == 0) {
                            int unitId = owner;
                            if (bonusLeft > 0) {
                                if (!isLocked(unitId)) {
                                    int target = unitId;
                                    if (!isLocked(unitId)) {
                                        setSlotField(target, 21, getSlotField(target, 21) | 1);
                                        updateSpeed(target);
                                    }
                                    bonusLeft--;
                                }
                            }
                        } else if (blinkState == 1) {
                            rewardKill(owner);
                        }
                        blinkState = -1;
                        done = true;
                    }
                }
                int pickedUnit;
                if (!done && blinkState == 1 && (pickedUnit = getPartyUnitAt(cursorCol, cursorRow)) > 0) {
                    rewardKill(pickedUnit);
                    blinkState = -1;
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
                        // shift, giving four ints per slot in bombTimers.
                        kind = bombTimers[idx - 1 << 2];
                        // Kind k (27 to 31) unlocks from bit k of unlockFlags, e.g. 0x8000000 is 1
                        // << 27. Otherwise it unlocks from a flagBytes entry that depends on
                        // isAltMode. Kinds 27 to 30 also need their cooldown value at or below
                        // zero. Kind 31 has no cooldown check.
                        action = kind == 27
                                && (compactLayout ? (unlockFlags & 0x8000000) != 0 : (isAltMode() ? flagBytes[176] : flagBytes[147]) > 0) && cooldownA <= 0
                                ? 27
                                : kind == 28 && (compactLayout ? (unlockFlags & 0x10000000) != 0 : (isAltMode() ? flagBytes[177] : flagBytes[148]) > 0)
                                && ammoCount <= 0 ? 28
                                : kind == 29 && (compactLayout ? (unlockFlags & 0x20000000) != 0 : (isAltMode() ? flagBytes[178] : flagBytes[149]) > 0)
                                && alertLevel <= 0 ? 29
                                : kind == 30 && (compactLayout ? (unlockFlags & 0x40000000) != 0 : (isAltMode() ? flagBytes[179] : flagBytes[150]) > 0)
                                && cooldownD <= 0 ? 30
                                : kind == 31 && (compactLayout ? (unlockFlags & 0x80000000) != 0 : (isAltMode() ? flagBytes[180] : flagBytes[151]) > 0)
                                ? 31 : -1;
                    }
                    int actionCopy = action;
                    if (action == 27) {
                        boostDefense(0);
                        done = true;
                    } else if (actionCopy == 28) {
                        boostAttack(0);
                        done = true;
                    } else if (actionCopy == 29) {
                        boostDefense(1);
                        done = true;
                    } else if (actionCopy == 30) {
                        boostAttack(1);
                        done = true;
                    } else if (actionCopy == 31) {
                        int idle;
                        if ((idle = findIdleSlot(31)) > 0 && isSlotUsable(idle)) {
                            // Java masks the shift to 5 bits, so idle is taken modulo 32 here.
                            armorValue |= 1 << (idle);
                            cooldownE = 16383;
                            addSprite(3, 23, -1, 60000);
                        }
                        done = true;
                    } else if ((kind = getStat(hitSlot, 0)) == 9 && bonusLeft > 0) {
                        if (blinkState == -1) {
                            blinkState = 0;
                        } else {
                            blinkState = -1;
                        }
                        done = true;
                    } else if (8 == kind && bonusCount2 > 0) {
                        if (blinkState == -1) {
                            blinkState = 1;
                        } else {
                            blinkState = -1;
                        }
                        done = true;
                    }
                } else if (hitSlot > 0 && hitSlot == 1000) {
                    if (blinkState == -1) {
                        blinkState = 1;
                    } else {
                        blinkState = -1;
                    }
                    done = true;
                }
            }
            if (!done) {
                int tileOwner;
                int tileKind;
                int col = cursorCol;
                int row = cursorRow;
                // This is skipped only for a kind-7 tile in tutorial mode, and only when
                // lastTileType lies outside 27 to 34.
                if ((tileKind = (tileOwner = findSlotAt(col, row)) > 0 ? getStat(tileOwner, 0) : 0) != 7 || !(tutorialMode && (lastTileType < 27 || lastTileType > 34))) {
                    if (tileOwner <= 0 || tileKind == 17) {
                        if (getPartyUnitAt(col, row) > 0) {
                            return;
                        }
                    } else {
                        int unitSlot;
                        if ((unitSlot = getTileOwner(tileOwner)) > 0) {
                            int unitType = getSlotField(unitSlot, 1);
                            int queueIndex = getSlotField(unitSlot, 25);
                            if (unitType == 1 && !isMoving(unitSlot)) {
                                // Field 25 is used here as a 1-based index into bitBuffer, so it
                                // must be at least 1 for unit type 1.
                                byte itemType = bitBuffer[queueIndex - 1];
                                if (findIdleSlot(itemType) <= 0) {
                                    resetGame(true);
                                    return;
                                }
                                spawnUnit(unitSlot, itemType);
                                setSize(unitSlot, 0);
                                return;
                            } else if (unitType == 2) {
                                tryRetreat(unitSlot, tileOwner, tileKind, false);
                                return;
                            } else if (!tutorialMode) {
                                resetGame(true);
                                return;
                            } else {
                                return;
                            }
                        } else if (tileKind == 8) {
                            if ((compactLayout ? coinReserve : (isAltMode() ? flagBytes[162] : flagBytes[16])) > 0 && clipLimit == 0 && bonusCount2 == 0 && bonusTimer == 0) {
                                if (findFreeSlot(activeTeam) >= 5) {
                                    return;
                                }
                                // Queue entries pack the tile slot in the high half and 16 in the
                                // low half. The same form is removed in updateFrame, and its high
                                // half is read back from field 25.
                                addQueued(activeTeam, 16 | (tileOwner << 16));
                                return;
                            } else {
                                resetGame(true);
                                return;
                            }
                        } else if (tileKind == 32) {
                            resetGame(true);
                            return;
                        } else if (tileOwner > 0 && findFreeSlot(activeTeam) == 0) {
                            int kind3 = getStat(tileOwner, 0);
                            if (isCompatibleType(1, kind3) || kind3 == 9) {
                                if (!tutorialMode) {
                                    resetGame(true);
                                    return;
                                }
                                return;
                            } else if (isCompatibleType(2, kind3) && barracksCount > 0) {
                                resetGame(true);
                                return;
                            } else if (isCompatibleType(4, kind3) && clipFlag > 0) {
                                resetGame(true);
                                return;
                            } else {
                                placeUnit(activeTeam, tileOwner, 0);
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
    private static void findPathTo(int direction) {
        if (direction != 0) {
            int mapSize = makeFixed(mapWidth, mapHeight);
            int cursor = makeFixed(cursorCol, cursorRow);
            int destination;
            search: {
                if (!topIsMenu() && doorPosA > 0) {
                    // stepping through one door moves the cursor to the other one
                    boolean atEntrance = cursor == doorPosA && direction >> 16 > 0 && (short) direction == 0;
                    if (atEntrance) {
                        if (findTileOfKind(7) > 0) {
                            destination = doorPosB;
                            break search;
                        }
                    } else if ((compactLayout ? -1 : flagBytes[5] <= 50 ? (flagBytes[5] - 1) / 10 + 1 : (flagBytes[5] - 51) / 5 + 6) != 3
                            && cursor == doorPosB && direction >> 16 < 0 && (short) direction == 0) {
                        destination = doorPosA;
                        break search;
                    }
                }
                if (!topIsMenu()) {
                    markPartyTiles(false);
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
                    if ((start = addPoint(cursor, scalePoint(direction, reach))) == cursor) {
                        start = addPoint(start, direction);
                    }
                    if (!isInside(start, mapSize)) {
                        break;
                    }
                    int probe = addPoint(start, scalePoint(side, sign * reach));
                    int along = reach;
                    while (isInside(probe, mapSize)) {
                        // tileFlags is row-major: row times map width plus column. Bit 0 marks a
                        // candidate tile.
                        if ((tileFlags[(short) probe * (mapSize >> 16) + (probe >> 16)] & 1) != 0) {
                            // This is a squared distance. Anything at 30000 or more can never be
                            // picked.
                            int dist = along * along + reach * reach;
                            if (bestDist > dist) {
                                bestDist = dist;
                                best = probe;
                            }
                        }
                        probe = addPoint(probe, direction);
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
        setStateLabels(peekState());
        cursorUnitInfo[0] = getPartyUnitAt(cursorCol, cursorRow);
    }

    private static void updateFrame(boolean allowAct) {
        if (tutorialMode) {
            advanceState();
        }
        computeLayout();
        steerPoint(cameraSize, cameraPos[0], cameraPos[1], 4096, 2816);
        // Camera values carry 14 fraction bits, so this shift yields whole units.
        cameraOffset[0] = cameraSize[0] >> 14;
        cameraOffset[1] = cameraSize[1] >> 14;
        // The view is lifted by the bound height plus 8.
        cameraOffset[1] -= boundsSize[1] + 8;
        computeTextOffset();
        steerPoint(indexTable, labelOffset[0], labelOffset[1], 2048, 90112);
        updateSprites(-1, -1);

        frame: {
            // With a menu on top the simulation is frozen, but the end-phase and bossPhase easing
            // below still run.
            if (topIsMenu()) {
                break frame;
            }
            if (compactLayout) {
                dirtyFlag = false;
                if (countOccupiedSlots() == 0) {
                    // The array holds (threshold, id) pairs. Every pair whose threshold has been
                    // reached is applied once, in order, because the index only grows. This
                    // happens only while no slot is occupied.
                    while (bombPower << 1 < loadedImagesA.length && baseScore + bestCombo >= loadedImagesA[(bombPower) << 1]) {
                        applyCheat(loadedImagesA[((bombPower) << 1) + 1]);
                        bombPower++;
                    }
                    while (blastRange << 1 < loadedImagesB.length && coinCount2 >= loadedImagesB[(blastRange) << 1]) {
                        applyCheat(loadedImagesB[((blastRange) << 1) + 1]);
                        blastRange++;
                    }
                }
                // menuFrameB 2 keeps the cursor on the tracked unit. This ends (state 3) when that
                // slot empties or its row goes negative.
                if (menuFrameB == 2) {
                    int col = getSlotField(gravityStep, 2) >> 14;
                    int row = getSlotField(gravityStep, 3) >> 14;
                    if (getSlotField(gravityStep, 0) == 0 || row < 0) {
                        menuFrameB = 3;
                        refreshHud(true);
                    } else {
                        cursorCol = col;
                        cursorRow = row;
                    }
                }
            }
            if (!tutorialMode) {
                if (bossHealth == 1) {
                    boolean hasUnit = false;
                    for (int i = 1; i <= 31; i++) {
                        if (getSlotField(i, 0) != 0 && isMoving(i)) {
                            hasUnit = true;
                            break;
                        }
                    }
                    // Once no occupied slot is moving, stage 1 advances to 2 and this block does
                    // not repeat.
                    if (!hasUnit) {
                        bossHealth = 2;
                        addSprite(3, 35, -1, 1000);
                        enqueueAction(8, compactLayout ? 159 : 157, -1, -1);
                        addSprite(1, 32, -1, 3000);
                    }
                } else {
                    // Time advances by 25 per frame, the same unit as cooldowns, timers and sprite
                    // durations.
                    ageTicks += 25;
                    if ((compactLayout ? coinReserve : (isAltMode() ? flagBytes[162] : flagBytes[16])) > 0 && bonusTimer > 0) {
                        bonusTimer = max(bonusTimer - 25, 0);
                        if (bonusTimer == 0) {
                            // When the bonus timer runs out, bonusCount2 is refilled from the same
                            // reserve that gates it.
                            bonusCount2 = (compactLayout ? coinReserve : (isAltMode() ? flagBytes[162] : flagBytes[16]));
                        }
                    }
                    if (bossHealth == 2 && getTimeStatus() < 20) {
                        bossHealth = 3;
                        addSprite(3, 36, -1, 2000);
                    }
                    if (getTimeStatus() > 0) {
                        cooldown -= 25;
                        if (cooldown < 0) {
                            // Adding the period keeps the overshoot: cooldown -10 with bonusTime
                            // 3000 becomes 2990. At most one wave spawns per frame.
                            cooldown += bonusTime;
                            spawnWave();
                        }
                    } else {
                        if (!bossActive) {
                            bossActive = true;
                        }
                        // This counts 1 plus each of the four nonzero values. refreshHud fires
                        // when the occupied slot count matches it exactly.
                        int active = 1;
                        if (clipLimit > 0) {
                            active++;
                        }
                        if (barracksCount > 0) {
                            active++;
                        }
                        if (clipFlag > 0) {
                            active++;
                        }
                        if (activePos > 0) {
                            active++;
                        }
                        int count = 0;
                        for (int i = 1; i <= 31; i++) {
                            if (getSlotField(i, 0) != 0) {
                                count++;
                            }
                        }
                        if (count == active) {
                            refreshHud(true);
                        }
                    }
                }
            }
            // A value that has gone negative is no longer refreshed here.
            if (cooldownA >= 0) {
                cooldownA = getSpriteProgress(13, 0);
            }
            if (ammoCount >= 0) {
                ammoCount = getSpriteProgress(14, 0);
            }
            if (alertLevel >= 0) {
                alertLevel = getSpriteProgress(13, 0);
            }
            if (cooldownD >= 0) {
                cooldownD = getSpriteProgress(14, 0);
            }
            if (cooldownE >= 0) {
                cooldownE = getSpriteProgress(23, 0);
            }

            int spawnType;
            // This queues for the clipLimit slot on its own only while the bonus is idle and a
            // reserve remains.
            if (bonusCount2 == 0 && bonusTimer == 0 && (compactLayout ? coinReserve : (isAltMode() ? flagBytes[162] : flagBytes[16])) > 0 && clipLimit > 0 && findFreeSlot(clipLimit) == 0 && (spawnType = findIdleSlot(8)) > 0) {
                addQueued(clipLimit, 16 | (spawnType << 16));
                setSlotField(clipLimit, 1, 3);
            }
            for (int slot = 1; slot <= 31; slot++) {
                int state;
                if ((state = getSlotField(slot, 0)) != 0) {
                    int timer;
                    if ((timer = getSlotField(slot, 15)) >= 0) {
                        timer += 25;
                        if (applyKeyframe(slot, timer)) {
                            timer = -1;
                            refreshUnit(slot);
                        }
                        setSlotField(slot, 15, timer);
                    }
                    // The old position is copied into fields 6 and 7 before this frame's move, so
                    // it must stay ahead of the movement step.
                    setSlotField(slot, 6, getSlotField(slot, 2));
                    setSlotField(slot, 7, getSlotField(slot, 3));
                    if ((getSlotField(slot, 21) & 16) != 0) {
                        if (getSpriteProgress(84, slot) < 0) {
                            // -17 clears only bit 16, once the slot's sprite 84 is gone.
                            setSlotField(slot, 21, getSlotField(slot, 21) & -17);
                        }
                    } else if ((getSlotField(slot, 21) & 32) != 0 && !isMoving(slot)) {
                        // Bit 32 turns into bit 64 once the unit has stopped.
                        setSlotField(slot, 21, getSlotField(slot, 21) & -33);
                        setSlotField(slot, 21, getSlotField(slot, 21) | 64);
                    }
                    if (isMoving(slot)) {
                        // unitData holds 35 ints per slot. Offsets 2 and 3 are the position, and 4
                        // and 5 are the target.
                        int offset = (slot - 1) * 35;
                        int[] unitArray = unitData;
                        int idx = offset + 4;
                        int posIdx = offset + 2;
                        int dx = unitArray[idx] - unitArray[posIdx];
                        int dy = unitArray[idx + 1] - unitArray[posIdx + 1];
                        int absDx = abs(dx);
                        int absDy = abs(dy);
                        int velX;
                        // A zero offset short-circuits before fixedDiv is reached. When the step
                        // fraction reaches 16384 or more, the unit snaps onto its target instead
                        // of overshooting.
                        if (absDx <= 0 && absDy <= 0 || (velX = 1638 + fixedDiv(4096, absDx > absDy ? absDx : absDy)) >= 16384) {
                            unitArray[posIdx] = unitArray[idx];
                            unitArray[posIdx + 1] = unitArray[idx + 1];
                        } else {
                            unitArray[posIdx] += fixedMul(velX, dx);
                            unitArray[posIdx + 1] += fixedMul(velX, dy);
                        }
                        setSlotField(slot, 10, getSlotField(slot, 3) >> 14);
                        setSlotField(slot, 14, 25 + getSlotField(slot, 14));
                        // Bit 8 lets sprite 84 be created only once per unit. Bit 16 tracks that
                        // the sprite is still alive.
                        if ((getSlotField(slot, 21) & 8) == 0 && getSlotField(slot, 10) >= 0) {
                            setSlotField(slot, 21, getSlotField(slot, 21) | 24);
                            int slotVal = addSprite(3, 84, -1, 9000);
                            // Sprites take 10 ints each in colorTable2, and entry 7 ties the
                            // sprite to its slot.
                            colorTable2[slotVal * 10 + 7] = slot;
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
                        int unitType;
                        if ((unitType = getSlotField(slot, 1)) == 4) {
                            setSlotField(slot, 0, 0);
                            // This leaves the whole frame block. Later slots and the team check
                            // are skipped this frame, while the end-phase code still runs.
                            break frame;
                        }
                        int targetType;
                        if (unitType == 2 && (targetType = slot > 0 ? getSlotField(slot, 9) : 0) > 0) {
                            tryRetreat(slot, targetType, getStat(targetType, 0), true);
                        }
                        if (allowAct) {
                            int unitSlot = slot;
                            boolean gather = (peekState() == 5 && !isMoving(unitSlot) && !isAnyNear(unitSlot) && !tutorialMode);
                            if (gather) {
                                int segCount = getSegmentCount(slot);
                                int dirVal = getSlotField(slot, 13);
                                int maxDist = getSlotField(slot, 12);
                                int curDist = getSlotField(slot, 11);
                                // In field 13, a positive value means progress is under way, 0
                                // triggers the capture, and a negative value means done.
                                if (dirVal > 0) {
                                    int firstVal = segCount - 1 << 14;
                                    curDist = min(maxDist, curDist + 25);
                                    if (curDist < maxDist) {
                                        // The shift binds looser than the subtraction. For
                                        // example, maxDist 4096 and curDist 1024 give 3 of 4
                                        // parts, adding 12288.
                                        firstVal += 16384 * (maxDist - curDist >> 10) / (maxDist >> 10);
                                    }
                                    dirVal = firstVal;
                                } else if (dirVal == 0) {
                                    int victim = slot;
                                    int spawnId;
                                    if ((spawnId = getSlotField(slot, 9)) > 0) {
                                        // drop the matching entries from the active team's queue
                                        int activeSlot = activeTeam;
                                        int key = 16 | (spawnId << 16);
                                        // The queue starts at offset 25 of the active team's
                                        // record. Nine entries are scanned.
                                        int insertLimit = (activeSlot - 1) * 35 + 25;
                                        int writeIdx = insertLimit;
                                        int readIdx = insertLimit;
                                        for (int step = 1; step < 10; step++) {
                                            // Matching entries are dropped, the rest are shifted
                                            // down in order, and the freed tail is zeroed.
                                            if (unitData[readIdx] == key) {
                                                readIdx++;
                                            } else {
                                                if (writeIdx != readIdx) {
                                                    unitData[writeIdx] = unitData[readIdx];
                                                }
                                                writeIdx++;
                                                readIdx++;
                                            }
                                        }
                                        for (; writeIdx < readIdx; writeIdx++) {
                                            unitData[writeIdx] = 0;
                                        }
                                    }
                                    clearQueue(victim);
                                    addQueued(victim, 11);
                                    setSlotField(victim, 21, getSlotField(victim, 21) | 4);
                                    setSlotField(victim, 8, 100);
                                    bestScore3++;
                                    if (compactLayout && menuFrameB == 1) {
                                        gravityStep = victim;
                                        menuFrameB = 2;
                                        hasSelection = true;
                                        trackingUnit = true;
                                    }
                                    // This moves to the done state so the capture runs only once.
                                    dirVal = -1;
                                }
                                setSlotField(slot, 13, dirVal);
                                // A change in segment count restarts the distance and attaches
                                // sprite 24 to the slot.
                                if (getSegmentCount(slot) != segCount) {
                                    curDist = 0;
                                    int spriteId;
                                    setSpriteExtra(spriteId = addSprite(3, 24, -1, 1000), slot, 0, 0);
                                }
                                setSlotField(slot, 11, curDist);
                            }
                        }
                        trySpawn(slot);
                    }
                }
            }
            int slotRef;
            int slotKind;
            // The high half of the first queue entry holds the tile slot, as written by addQueued.
            if (activeTeam > 0 && (slotRef = getSlotField(activeTeam, 25) >> 16) > 0 && (slotKind = getStat(slotRef, 0)) == 7 && countOccupiedSlots() == 0) {
                setSlotField(activeTeam, 1, 3);
                popFirst(activeTeam);
            }
        }
        // endPhase 0 changes to 1 only once, when time runs out. After that the target colour
        // follows hasAvailableUnit.
        if (endPhase == 0 && getTimeStatus() <= 0) {
            endPhase = 1;
            blockType = colorsC[16];
            bossHealth = 4;
            removeSpritesOfType(36);
        } else if (endPhase == 1) {
            if (hasAvailableUnit()) {
                blockType = colorsC[17];
            } else {
                blockType = colorsC[16];
            }
        }
        if (blockType != bossPhase) {
            // bossPhase is moved toward blockType with moveToward and the step 256 rather than
            // being set in one jump.
            bossPhase = moveToward(bossPhase, blockType, 0, 256);
        }
    }
}
