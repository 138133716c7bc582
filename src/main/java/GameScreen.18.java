import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] indexTable;
    private static int attackBonus;
    private static byte[] imageBuffer = new byte[199418];
    private static int clipW2;
    private static byte[] backBuffer2 = new byte[199418];
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int clipH2 = 0;
    private static int speed = 1;
    private static int gaugeMax;
    private static int comboCount;
    private static int startTime;
    private static int ageTicks;
    private static int blinkTimer;
    private static int actionCount;
    private static byte[] flagBytes;
    private static String[] labels = new String[429];
    private static DataOutputStream outputStream;
    private static DataInputStream inputStream;
    private static boolean hasSelection;
    private static boolean paused5;
    private static boolean graphicsReady2;
    private static int gameOver2;
    private static int bestScore;
    private static int incomeRate;
    private static int frameIndex;
    private static int animFrame2;
    private static int menuFrameB;
    private static int menuFrameC;
    private static int ageCounter;
    private static int incomeTimer;
    private static int extraLives;
    private static int level;
    private static int frameCounter2;
    private static int markerSide2;
    private static int pauseTicks;
    private static int renderState;
    private static int menuIndex;
    private static int menuScroll;
    private static int selectedItem;
    private static int itemCount;
    private static String messageText;
    private static short[] cardData = new short[80];
    private static boolean redrawPending;
    private static byte[] tileBytes;
    private static boolean menuVisible;
    private static boolean flipY;
    private static int[] colorTable2;
    private static boolean gameActive;
    private static int idleTicks;
    private static boolean keyLocked;
    private static int[] colorTable;
    private static int[] labelOffset;
    private static int[] mapAnimB;
    private static int[] spriteTable;
    private static int[] cardWidth;
    private static int[] cardPosition;
    private static byte[] literalBuffer;
    private static byte[] distanceBuffer;
    private static int[] cardSlot;
    private static short[] sinTable;
    private static byte[] bitBuffer;
    private static int bitCount2;
    private static byte[] goodsBuffer;
    private static int bonusCount2;
    private static int bonusTimer;
    private static int armorValue;
    private static int cooldownA;
    private static int ammoCount;
    private static int cooldownD;
    private static int cooldownE;
    private static int lootCounter;
    private static int cooldown;
    private static int activeTeam;
    private static int clipLimit;
    private static int barracksCount;
    private static int clipFlag;
    private static int incomeA;
    private static int incomeB;
    private static int incomeC;
    private static int currentStage;
    private static int fontWidth;
    private static int fontHeight;
    private static int cardType2;
    private static int cardLevel;
    private static int cardColor2;
    private static int paletteIndex;
    private static int cardBonus;
    private static int orderA;
    private static int bottomMarker;
    private static int markerSide;
    private static int orderD;
    private static byte[] rowLengths;
    private static byte[] actionType;
    private static int[] cursorX;
    private static boolean hasTitle;
    private static int lineCount;
    private static int lineHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int layoutW;
    private static String statusText4;
    private static int titleWidth;
    private static int cursorCol;
    private static int cursorRow;
    private static int reachedCount;
    private static int caretY;
    private static int techMask;
    private static int requiredCount;
    private static int spawnTypeMask;
    private static int lowerThreshold;
    private static int upperThreshold;
    private static int baseScore;
    private static boolean canContinue;
    private static boolean endFlag;
    private static int bestCombo;
    private static int coinCount2;
    private static int flagAccum;
    private static boolean isDragging;
    private static boolean bonusRound;
    private static boolean tutorialMode;
    private static short[] cosTable;
    private static int[] statTable;
    private static String statusLabel;
    private static short[] effectTable;
    private static short[] pathTable;
    private static short[] costTable;
    private static boolean compactLayout;
    private static int menuFrameD;
    private static boolean[] slotFlags;

    private static void runUnitTurn(int slot, int mode) {
        int state = getSlotField(slot, 1);
        int head = getQueueHead(slot);
        int target = head >> 16;
        int kind = target > 0 ? getStat(target, 0) : 0;
        int owner = target > 0 ? getTileOwner(target) : 0;
        if (state == 3 && head > 0 && peekState() != 6) {
            placeUnit(slot, target, 0);
            if (kind == 8 || owner > 0 && !isMoving(owner)) {
                setSlotField(slot, 1, 2);
                // Work time by target kind: 8 takes 0, 7 takes 500, 2 and 4 take 4000, and every
                // other kind takes 2000. After one setup tick it counts down 25 per tick, so 500
                // takes the setup tick, nineteen steps down to 24, then the finishing tick.
                int duration = kind == 8 ? 0 : kind == 7 ? 500 : kind != 12 && kind != 14 ? kind != 2 && kind != 4 ? 2000 : 4000 : 2000;
                setSlotField(slot, 20, duration);
                setSlotField(slot, 13, duration);
                if (owner > 0) {
                    dropLootOf(owner);
                }
                return;
            }
        } else {
            if (state == 2) {
                int remaining = getSlotField(slot, 13);
                int total = getSlotField(slot, 20);
                // On the first tick of state 2 the remaining time still equals the total, so the
                // setup below runs once. Lowering it by 1 afterwards makes the two differ, so
                // later ticks skip the setup. A zero total (kind 8) becomes -1 and finishes on the
                // next tick.
                if (remaining == total) {
                    if (kind == 8) {
                        bonusTimer = 30000;
                    }
                    if (owner > 0) {
                        int ownerKind = getQueueHead(owner);
                        setSize(owner, 0);
                        boolean selectionOpened = false;
                        if (mode == 1 && peekState() != 6) {
                            resetSelectionState();
                            // kinds 2, 6 and 10 do not open the selection panel
                            if ((1 << ownerKind & 0x444) == 0) {
                                fontWidth = ownerKind;
                                fontHeight = owner;
                                lineCount = 0;
                                lineHeight = 0;
                                cardType2 = getSlotField(owner, 0);
                                cardLevel = getSlotField(owner, 17);
                                cardColor2 = getSlotField(owner, 16);
                                paletteIndex = getSlotField(owner, 18);
                                cardBonus = getSlotField(owner, 19);
                                bottomMarker = -1;
                                orderA = -1;
                                int labelBase = -1;
                                if (fontWidth == 4) {
                                    markerSide = 5;
                                    orderD = cardLevel;
                                    labelBase = 359;
                                } else if (fontWidth == 3) {
                                    markerSide = 9;
                                    orderD = cardColor2;
                                    labelBase = 394;
                                } else if (fontWidth == 8) {
                                    markerSide = 5;
                                    orderD = paletteIndex;
                                    labelBase = 402;
                                } else if (fontWidth == 7) {
                                    markerSide = 5;
                                    orderD = cardBonus;
                                    labelBase = 386;
                                } else if (fontWidth == 9) {
                                    markerSide = 5;
                                    bottomMarker = 5;
                                    orderD = markerSide;
                                    labelBase = 408;
                                } else if (fontWidth == 5) {
                                    markerSide = 5;
                                    orderD = 5;
                                    orderA = markerSide;
                                    labelBase = 414;
                                } else {
                                    markerSide = 5;
                                    orderD = 0;
                                }
                                // rowLengths and cursorX hold six rows, so no more than six may be
                                // used.
                                markerSide = min(markerSide, 6);
                                hasTitle = true;
                                // The width covers every title updateTitle can show for this
                                // panel, so the panel keeps its size when the verdict replaces the
                                // title.
                                int textWidth = max(max(max(116, measureText(4, labels[420])), measureText(4, labels[428])), measureText(4, labels[427]));
                                if (fontWidth >= 3 && fontWidth <= 5) {
                                    textWidth = max(textWidth, measureText(4, labels[421 + (fontWidth - 3)]));
                                }
                                if (fontWidth >= 7 && fontWidth <= 9) {
                                    textWidth = max(textWidth, measureText(4, labels[424 + (fontWidth - 7)]));
                                }
                                for (int row = 0; row < 6; row++) {
                                    rowLengths[row] = 0;
                                    cursorX[row] = labelBase != -1 ? labelBase + row : -1;
                                    if (fontWidth == 4) {
                                        cursorX[row] = labelBase + getSpriteEntry(cardType2, row + 4);
                                    }
                                    textWidth = max(textWidth, measureText(3, labels[cursorX[row]]));
                                }
                                // mark one good and two bad rows at random
                                for (int pick = 0; pick < 3; pick++) {
                                    // Needs at least three rows still at zero, or this loop never
                                    // ends. markerSide is at least 5 here and the rows were
                                    // cleared just above. Pick 0 marks +1 and the other two mark
                                    // -1, and getStance returns that mark for the chosen row.
                                    int row;
                                    do {
                                        row = nextRandom(markerSide);
                                    } while (rowLengths[row] != 0);
                                    rowLengths[row] = (byte) (pick < 1 ? 1 : -1);
                                }
                                // Width is the text plus one and a half spaces plus 13, kept
                                // within 116..138. Height is three lines of the taller font, but
                                // at least 132.
                                halfWidth = textWidth + measureText(3, " ") * 3 / 2 + 13;
                                halfHeight = 3 * max(getFontHeight(3), getFontHeight(4));
                                int maxWidth = min(174, 138);
                                halfWidth = clamp(halfWidth, 116, maxWidth);
                                halfHeight = max(halfHeight, 132);
                                // With a line height of 16 this gives 16*15/10-21 = 3; smaller
                                // fonts floor at 0.
                                layoutW = max(0, getFontHeight(3) * 15 / 10 - 21);
                                updateTitle();
                                pushState(8);
                                // The sprite for this delivery is drawn later. endSelectionState
                                // draws it from lineCount, fontWidth and lineHeight, which hold
                                // target, ownerKind and total here, and only when the total is
                                // above zero.
                                lineCount = target;
                                lineHeight = total;
                                selectionOpened = true;
                            }
                        }
                        if (!selectionOpened) {
                            drawSprite(target, ownerKind, total);
                        }
                    }
                    setSlotField(slot, 13, remaining - 1);
                    return;
                }
                if (remaining <= 25) {
                    remaining = 0;
                    int unit;
                    if ((unit = getTileOwner(target)) > 0) {
                        int unitKind = getQueueHead(unit);
                        // Writes the choices made in the selection panel back to the owner slot
                        // kept in fontHeight. Clearing it afterwards means they are applied only
                        // once.
                        if (slot == activeTeam && fontHeight > 0) {
                            setSize(fontHeight, getStance());
                            setSlotField(fontHeight, 17, cardLevel);
                            setSlotField(fontHeight, 16, cardColor2);
                            setSlotField(fontHeight, 18, paletteIndex);
                            setSlotField(fontHeight, 19, cardBonus);
                            fontHeight = 0;
                        }
                        boolean advanceQueue = false;
                        // While more than one party member is active, a kind-10 unit keeps this
                        // slot in state 2 and restarts its timer instead of popping it.
                        if (unitKind == 10 && countActiveParty() > 1) {
                            remaining = total;
                            advanceQueue = true;
                        } else {
                            setSlotField(slot, 1, 3);
                            popFirst(slot);
                        }
                        if (unitKind == 10 && countOccupiedSlots() >= 1) {
                            advanceQueue = true;
                        }
                        popFirst(unit);
                        if (unitKind < 10) {
                            int stance = getStance();
                            // Gain is 40, or 45 at rank 3, plus 5 for a good stance or minus 5 for
                            // a bad one. Rank 3 with a good stance gives 50.
                            int gain = 40;
                            if (getRank(unitKind) == 3) {
                                gain = 45;
                            }
                            if (stance > 0) {
                                gain += 5;
                            } else if (stance < 0) {
                                gain -= 5;
                            }
                            setSlotField(unit, 20, getSlotField(unit, 20) + gain);
                            spawnUnit(11, target, gain, 0);
                        } else if (unitKind == 10) {
                            int gained = getSlotField(unit, 20);
                            int tier = getSpriteEntry(getSlotField(unit, 0), 2);
                            // literalBuffer holds five percentages per tier, one for each segment
                            // count from 1 to 5. Tier 2 with 3 segments reads index 7, and an
                            // entry of 20 applied to a field-20 value of 150 gives 30. The tier
                            // must be at least 1 and the segment count at most 5.
                            int bonus = literalBuffer[(tier - 1) * 5 + max(0, getSegmentCount(unit) - 1)] * getSlotField(unit, 20) / 100;
                            // keep a copy of the unit's card row for the summary
                            if (!compactLayout && coinCount2 < 30) {
                                int entry = coinCount2;
                                for (int n = 0; n < 35; n++) {
                                    cardPosition[entry * 35 + n] = cardWidth[(unit - 1) * 35 + n];
                                }
                            }
                            boolean complete = getSegmentCount(unit) == 5;
                            // A threshold fires only on the delivery that crosses it: the score
                            // before must be below it and the score after at or above it.
                            int scoreBefore = baseScore + bestCombo;
                            baseScore += gained;
                            bestCombo += bonus;
                            coinCount2++;
                            if (!complete) {
                                canContinue = false;
                            } else {
                                flagAccum++;
                            }
                            if (!compactLayout) {
                                int scoreAfter = baseScore + bestCombo;
                                if (canContinue && requiredCount - reachedCount <= 0 && statTable[(flagBytes[5] - 1) * 3 + 2] <= 0 && scoreAfter >= upperThreshold
                                        && (countActive() == countActiveBuilt() || countActive() == 0)) {
                                    // flagAccum equals coinCount2 only when every delivery so far
                                    // had all five segments.
                                    if (flagAccum == coinCount2) {
                                        completeAction();
                                        removeSpritesOfType(96);
                                        removeSpritesOfType(91);
                                        addSprite(1, 91, -1, 3000);
                                        drawTilesAt(55, 107, getCenterX(), 25, 25, 2000, 200, 10);
                                        drawTilesAt(93, 107, getCenterX(), 25, 25, 2500, 1000, 100);
                                        enqueueAction(8, 337, -1, -1);
                                        drawTilesAt(94, 107, getCenterX(), 25, 25, 2500, 1000, 100);
                                        // statTable holds three ints per 1-based entry of
                                        // flagBytes[5]. Setting the third to 1 stops this
                                        // completion from firing again.
                                        statTable[(flagBytes[5] - 1) * 3 + 2] = 1;
                                        endFlag = true;
                                    }
                                } else if (scoreAfter >= upperThreshold && scoreBefore < upperThreshold) {
                                    enqueueAction(8, 173, -1, -1);
                                    drawTilesAt(55, 107, getCenterX(), 25, 25, 1500, 200, 15);
                                    addSprite(1, 91, -1, 2500);
                                    drawTilesAt(96, 107, getCenterX(), 25, 25, 2000, 1000, 75);
                                } else if (scoreAfter >= lowerThreshold && scoreBefore < lowerThreshold) {
                                    enqueueAction(8, 172, -1, -1);
                                    drawTilesAt(55, 107, getCenterX(), 25, 25, 1000, 200, 20);
                                    drawTilesAt(95, 107, getCenterX(), 25, 25, 1500, 1000, 150);
                                }
                            }
                            spawnUnit(12, target, gained, bonus);
                            int sprite = addSprite(3, 81, -1, 1000);
                            // colorTable2 holds ten ints per sprite; field 7 carries the value the
                            // sprite shows.
                            colorTable2[sprite * 10 + 7] = gained + bonus;
                            if (getSegmentCount(unit) == 5) {
                                setSlotField(unit, 21, getSlotField(unit, 21) | 2);
                            }
                            setSlotLevel(unit, 100);
                        }
                        int nextKind;
                        if ((nextKind = getQueueHead(unit)) != 0 && nextKind != 10) {
                            int nextState = 1;
                            int targetType = getStat(target, 0);
                            if (isCompatibleType(getRank(nextKind), targetType)) {
                                nextState = 2;
                            }
                            setSlotField(unit, 1, nextState);
                        } else {
                            trySpawn(unit);
                        }
                        if (advanceQueue) {
                            moveUnitSlots();
                            dropLootOf(goodsBuffer[0]);
                        }
                    } else {
                        setSlotField(slot, 1, 3);
                        popFirst(slot);
                    }
                } else {
                    remaining -= 25;
                }
                setSlotField(slot, 13, remaining);
                return;
            }
            if (state == 1) {
                // While waiting in state 1, field 14 grows by 25 each tick.
                setSlotField(slot, 14, 25 + getSlotField(slot, 14));
            }
        }
    }

    private static void clearQueuedUnitsTotal() {
        int keep = 0;
        // When the team is busy, its first queue entry is the one in progress and is kept. keep
        // goes from 1 to 0 on the first pass, so only later entries are cleared. Units on cleared
        // targets are set to state 2.
        if (getSlotField(activeTeam, 1) == 2) {
            keep++;
        }
        // A team's queue is ints 25..34 of its 35-int row, and each entry holds a target in its
        // upper 16 bits.
        int index = (activeTeam - 1) * 35 + 25;
        for (int n = 0; n < 10; n++) {
            if (--keep < 0) {
                int target;
                int unit;
                if ((target = cardWidth[index] >> 16) > 0 && (unit = getStat(target, 1)) > 0) {
                    setSlotField(unit, 1, 2);
                }
                cardWidth[index] = 0;
            }
            index++;
        }
        int owner;
        if ((owner = getTileOwner(findTile(7))) > 0) {
            setSlotField(owner, 1, 2);
        }
    }

    private static void tryRetreat(int slot, int target, int type, boolean stayPut) {
        if (isCompatibleType(2, type) && barracksCount > 0) {
            // Queue entries pack kind 0x10 in the low bits and the target tile in the upper 16
            // bits, which is the head >> 16 that runUnitTurn reads. Team 3 takes type-2 targets
            // and team 4 takes type-4 targets whenever those squads have a slot.
            addQueued(barracksCount, 0x10 | target << 16);
            setSlotField(slot, 1, 3);
            return;
        }
        if (isCompatibleType(4, type) && clipFlag > 0) {
            addQueued(clipFlag, 0x10 | target << 16);
            setSlotField(slot, 1, 3);
            return;
        }
        // stayPut skips both the active-team fallback and the reset.
        if (!stayPut) {
            // Otherwise the active team takes the target when findFreeSlot reports below 5; if
            // not, the game resets.
            if (findFreeSlot(activeTeam) < 5) {
                addQueued(activeTeam, 0x10 | target << 16);
                setSlotField(slot, 1, 3);
                return;
            }
            resetGame(true);
        }
    }

    private static int spawnUnitRandom() {
        if (findIdleSlot(1) > 0) {
            int type;
            do {
                // spawnTypeMask must have a bit set among 0..9, or this loop never ends. The
                // resulting kind is 5..14.
                type = nextRandom(10);
            } while ((spawnTypeMask & 1 << type) == 0);
            int kind = type + 5;
            int slot = allocSlot(kind);
            int position = getSlotIndex(findTile(10));
            setTarget2(slot, position >> 16, (short) position);
            int techFlags = caretY;
            // cardSlot holds a start and a count per kind, so the entry is picked from that kind's
            // range of distanceBuffer.
            int tableIndex = (getSlotField(slot, 0) - 5) << 1;
            int entry = cardSlot[tableIndex] + nextRandom(cardSlot[tableIndex + 1]);
            int flags;
            // Shifting by 2 places the table bits at 2..9, and adding 1024 always sets bit 10. If
            // the entry has bit 3 but not bit 2, and the tech flags lack bit 3, bit 3 is swapped
            // for bit 2.
            if (((flags = ((distanceBuffer[entry] & 0xff) << 2) + 1024) & 4) == 0 && (flags & 8) != 0 && (techFlags & 8) == 0) {
                flags = flags & ~8 | 4;
            }
            int allowed = flags & techFlags;
            clearQueue(slot);
            // An allowed kind bit is queued only if bitCount2 has the bit that bitBuffer maps it
            // to.
            for (int bit = 2; bit <= 10; bit++) {
                if ((allowed & 1 << bit) != 0 && (bitCount2 & 1 << bitBuffer[bit - 1]) != 0) {
                    addQueued(slot, bit);
                }
            }
            setSlotField(slot, 13, getSpriteEntry(kind, 0) - menuFrameD);
            activateSlot(slot, 1);
            return slot;
        }
        return 0;
    }

    private static int createSquad(int team, int tileType, int delay) {
        int tile;
        if ((tile = findTile(tileType)) > 0) {
            int slot;
            setSlotField(slot = allocSlot(team), 1, 3);
            // Team 1 is stored in activeTeam, 2 in clipLimit, 3 in barracksCount, and any other
            // team in clipFlag.
            if (team == 1) {
                activeTeam = slot;
            } else if (team == 2) {
                clipLimit = slot;
            } else if (team == 3) {
                barracksCount = slot;
            } else {
                clipFlag = slot;
            }
            // Positions pack one coordinate in the upper 16 bits and the other, signed, in the
            // lower 16 bits.
            int position = getSlotIndex(findTile(10));
            if (isDragging) {
                int altPosition = getSlotIndex(findTile(7));
                // The cast applies before the +2, so 2 is added to the signed lower half.
                setTarget2(slot, altPosition >> 16, (short) altPosition + 2);
            } else {
                setTarget2(slot, position >> 16, (short) position);
            }
            placeUnit(slot, tile, delay);
            return slot;
        }
        return 0;
    }

    private static boolean rewardKillOf(int slot) {
        int segments = getSegmentCount(slot);
        // Only partly built units, with 1 to 4 segments, use up a bonus.
        if (bonusCount2 > 0 && segments > 0 && segments < 5) {
            bonusCount2--;
            setSize(slot, 0);
            setSize(slot, 1);
            int sprite;
            // The type-25 sprite is offset 40 upward, and its field 7 records the slot it belongs
            // to.
            setSpritePosition(sprite = addSprite(4, 25, -1, 1000), 0, -40);
            colorTable2[sprite * 10 + 7] = slot;
            return true;
        }
        return false;
    }

    private static void boostDefense(int side) {
        int slot;
        if ((slot = side == 0 ? findIdleSlot(27) : findIdleSlot(29)) > 0 && isSlotUsable(slot)) {
            // armorValue is an int bitmask, so the slot must stay below 32.
            armorValue |= 1 << slot;
            if (side == 0) {
                cooldownA = 16383;
            } else {
                cooldownD = 16383;
            }
            addSprite(3, 13, -1, 30000);
            updateAllSpeeds();
        }
    }

    private static void boostAttack(int side) {
        int slot;
        if ((slot = side == 0 ? findIdleSlot(28) : findIdleSlot(30)) > 0 && isSlotUsable(slot)) {
            armorValue |= 1 << slot;
            if (side == 0) {
                ammoCount = 16383;
            } else {
                cooldownE = 16383;
            }
            addSprite(3, 14, -1, 30000);
            // Existing type-25 sprites are removed first, because every unit slot from 1 to 31
            // with segments gets a new one below.
            removeSpritesOfType(25);
            for (int unit = 1; unit <= 31; unit++) {
                if (getSlotField(unit, 0) >= 5 && getSegmentCount(unit) > 0) {
                    setSize(unit, 0);
                    setSize(unit, 1);
                    int sprite;
                    setSpritePosition(sprite = addSprite(4, 25, -1, 1000), 0, -40);
                    colorTable2[sprite * 10 + 7] = unit;
                }
            }
        }
    }

    private static void dropLootOf(int slot) {
        // A negative lootCounter disables drops, and only slots whose field 25 equals 10 drop.
        if (slot > 0 && lootCounter >= 0) {
            if (getSlotField(slot, 25) == 10) {
                setSize(slot, 0);
                setSize(slot, 1);
                int sprite;
                setSpritePosition(sprite = addSprite(4, 25, -1, 1000), 0, -40);
                colorTable2[sprite * 10 + 7] = slot;
            }
        }
    }

    /**
     * Field order and widths must match loadState3 exactly. Any exception ends the write silently.
     */
    private static void saveState3() {
        try {
            outputStream.writeByte(fontWidth);
            outputStream.writeByte(fontHeight);
            outputStream.writeByte(cardType2);
            outputStream.writeByte(cardLevel);
            outputStream.writeInt(cardColor2);
            outputStream.writeInt(paletteIndex);
            outputStream.writeByte(cardBonus);
            outputStream.writeByte(markerSide);
            outputStream.writeByte(orderD);
            for (int i = 0; i < 6; i++) {
                outputStream.writeByte(rowLengths[i]);
                outputStream.writeByte(actionType[i]);
                outputStream.writeInt(cursorX[i]);
            }
            outputStream.writeBoolean(hasTitle);
            outputStream.writeByte(lineCount);
            outputStream.writeInt(lineHeight);
            outputStream.writeInt(halfWidth);
            outputStream.writeInt(halfHeight);
            outputStream.writeUTF(statusText4);
            outputStream.writeInt(titleWidth);
        } catch (Exception exception) {
        }
    }

    private static void loadState3() {
        try {
            // readByte sign-extends, so byte fields above 127 come back negative. A failed read
            // leaves the remaining fields at their old values.
            fontWidth = inputStream.readByte();
            fontHeight = inputStream.readByte();
            cardType2 = inputStream.readByte();
            cardLevel = inputStream.readByte();
            cardColor2 = inputStream.readInt();
            paletteIndex = inputStream.readInt();
            cardBonus = inputStream.readByte();
            markerSide = inputStream.readByte();
            orderD = inputStream.readByte();
            for (int i = 0; i < 6; i++) {
                rowLengths[i] = inputStream.readByte();
                actionType[i] = inputStream.readByte();
                cursorX[i] = inputStream.readInt();
            }
            hasTitle = inputStream.readBoolean();
            lineCount = inputStream.readByte();
            lineHeight = inputStream.readInt();
            halfWidth = inputStream.readInt();
            halfHeight = inputStream.readInt();
            statusText4 = inputStream.readUTF();
            titleWidth = inputStream.readInt();
        } catch (Exception exception) {
        }
    }

    private static void resetSelectionState() {
        cardLevel = 0;
        cardColor2 = 0;
        paletteIndex = 0;
        cardBonus = 0;
        bottomMarker = -1;
        orderA = -1;
        fontHeight = 0;
        lineCount = 0;
        lineHeight = 0;
        // orderD of -1 makes getStance return 0 until a row is chosen.
        fontWidth = 4;
        cardType2 = 5;
        markerSide = 0;
        orderD = -1;
        statusText4 = "";
        titleWidth = 0;
    }

    private static void endSelectionState() {
        if (getStance() < 0) {
            spawnUnit(24, lineCount, 0, 0);
        } else if (getStance() > 0) {
            spawnUnit(25, lineCount, 0, 0);
        }
        if (lineHeight > 0) {
            drawSprite(lineCount, fontWidth, lineHeight);
            lineHeight = 0;
            lineCount = 0;
        }
        fontWidth = 0;
        removeSpritesOfType(51);
        removeSpritesOfType(52);
        removeSpritesOfType(54);
        // Pairs with the pushState(8) that opened the panel in runUnitTurn.
        popValue();
    }

    private static int getStance() {
        if (orderD < 0) {
            return 0;
        }
        // Returns +1, -1 or 0: the mark placed on the chosen row.
        return rowLengths[orderD];
    }

    private static void updateTitle() {
        int labelIndex = -1;
        // The title takes priority, then the verdict in state 9, then the chosen row's label.
        if (hasTitle) {
            labelIndex = 420;
        } else if (peekState() == 9) {
            int verdict = -1;
            int stance;
            if ((stance = getStance()) < 0) {
                verdict = 428;
            } else if (stance == 0) {
                verdict = 427;
            } else if (fontWidth >= 3 && fontWidth <= 5) {
                verdict = 421 + (fontWidth - 3);
            } else if (fontWidth >= 7 && fontWidth <= 9) {
                verdict = 424 + (fontWidth - 7);
            }
            labelIndex = verdict;
        } else if (orderD != -1 && cursorX[orderD] != -1) {
            labelIndex = cursorX[orderD];
        }
        if (labelIndex != -1) {
            statusText4 = labels[labelIndex];
        } else {
            statusText4 = "";
        }
        titleWidth = measureText(4, statusText4);
    }

    private static void drawPanel2(int top, int font, int width) {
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
            if ((phase = idleTicks % (period * 2)) > period) {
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
        drawText(font, statusText4, 88 - width / 2 + offset, top, 20);
        setClipRect(0, 0, 176, 220);
    }

    private static void setTechFlags(int flags) {
        caretY = flags;
        // techMask always keeps bits 1 and 7. Each set flag bit from 1 to 10 adds the bit that
        // bitBuffer maps it to.
        techMask = 130;
        for (int bit = 1; bit <= 10; bit++) {
            if ((caretY & 1 << bit) != 0) {
                techMask |= 1 << bitBuffer[bit - 1];
            }
        }
    }

    private static void updateIncome() {
        currentStage = 0;
        incomeA = 0;
        incomeB = 0;
        incomeC = 0;
        if (!bonusRound && !flipY) {
            createSquad(1, 7, 0);
            int delay = 1000;
            if (!tutorialMode && !compactLayout) {
                // Helper squads start 1000 apart, in this order. With all three created, incomeA,
                // incomeB and incomeC end at 1000, 2000 and 3000, and cooldown grows by 4000.
                if (hasFlag(0) && findIdleSlot(18) > 0 && createSquad(2, 8, 1000) > 0) {
                    delay += 1000;
                    incomeA = 1000;
                    incomeB = 1000;
                    incomeC = 1000;
                }
                if (hasFlag(1) && findIdleSlot(19) > 0 && createSquad(3, 2, delay) > 0) {
                    delay += 1000;
                    incomeB += 1000;
                    incomeC += 1000;
                }
                if (hasFlag(2) && findIdleSlot(20) > 0 && createSquad(4, 4, delay) > 0) {
                    delay += 1000;
                    incomeC += 1000;
                }
            }
            cooldown += delay;
        }
        if (!bonusRound && !flipY) {
            int position = getSlotIndex(findIdleSlot(7));
            cursorCol = position >> 16;
            cursorRow = (short) position;
        }
        // flipY skips squad creation for this one call only.
        flipY = false;
    }
}
