import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int readPos = 0;
    private static int chunkLength = -1;
    private static int bitBuffer;
    private static int bitCount;
    private static int windowPos;
    private static int copyLength;
    private static int copyDistance;
    private static byte[] saveData;
    private static int outputPos;
    private static DataInputStream resourceStream;
    private static int streamOffset = 0;
    private static int loaderState;
    private static int rowIndex;
    private static int rowBytes;
    private static int filterType;
    private static int bytesPerPixel;
    private static int colorType;
    private static int bitDepth;
    private static int paletteSize;
    private static int transparentIndex;
    private static int scanlinePos;
    private static int pixelIndex;
    private static short[] huffmanTable = new short[1800];
    private static byte[] rawData;
    private static int[] codeLengths;
    private static int finishRound;
    private static int idleTicks;
    private static int[] cameraOffset;
    private static byte[] scanline;
    private static int[] bombTimers;
    private static int bitPos;
    private static int[] hashTable;
    private static byte[] goodsBuffer;
    private static int mapWidth2;
    private static int mapHeight;
    private static int[] tileGrid;
    private static int[] colorsB;
    private static int[] colorsC;
    private static byte[] inflateIn;
    private static int chargeCount;
    private static int flyOffset;
    private static int armorValue;
    private static int cooldownA;
    private static int ammoCount;
    private static int cooldownC;
    private static int cooldownD;
    private static int effectTimer;
    private static byte[] previousScanline;
    private static byte[] flagBytes;
    private static int bitStride;
    private static String resourceName;
    private static int cursorCol;
    private static int cursorRow;
    private static int blinkState;
    private static boolean tutorialMode;
    private static int actionState;
    private static short[] sinTable;
    private static short[] cosTable;
    private static int[] cardScores;
    private static short[] lookupTable;
    private static boolean challengeMode;
    private static int unlockFlags;
    private static int challengeWeapon;
    private static int challengeCharges;
    private static boolean[] visitedFlags;

    /**
     * Slots are 1-based with four ints each; (slot - 1 << 2) parses as (slot - 1) << 2, so slot 3,
     * field 2 lands at index 10.
     */
    private static void setSlotState(int slot, int field, int value) { bombTimers[(slot - 1 << 2) + field] = value; }
    private static int getTileOwner(int slot) { int type; return (type = getStat(slot, 0)) != 7 ? getStat(slot, 1) : goodsBuffer[0]; }
    // types 1..6 also match their variants 11..16
    private static boolean isCompatibleType(int typeA, int typeB) { if (typeA == typeB) { return true; } if (typeA >= 1 && typeA <= 6 && typeB == typeA - 1 + 11) { return true; } return typeB >= 1 && typeB <= 6 && typeA == typeB - 1 + 11; }

    /**
     * Searches slots 1..bitPos. A return of 0 means none found; a caller shifting 1 << 0 then
     * tests bit 0.
     */
    private static int findIdleSlot(int kind)
    {
        for (int i = 1; i <= bitPos; ++i) {
            if (isCompatibleType(kind, getStat(i, 0)) && getStat(i, 1) == 0) {
                return i;
            }
        }
        return 0;
    }

    private static int findCompatibleSlot(int kind)
    {
        for (int i = 1; i <= bitPos; ++i) {
            if (isCompatibleType(kind, getStat(i, 0))) {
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
        for (int i = 1; i <= bitPos; ++i) {
            if (isCompatibleType(kind, getStat(i, 0)) && getStat(i, 1) == 0) {
                int slotX = getStat(i, 3), slotY = getStat(i, 2), dist;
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
        for (int i = 1; i <= bitPos; ++i) { if (getStat(i, 3) == x && getStat(i, 2) == y) return i; }
        return 0;
    }

    private static int getSlotIndex(int slot) { return makeFixed(getStat(slot, 3), getStat(slot, 2)); }

    private static int countOccupiedSlots()
    {
    	int count = 0;
        for (int i = 0; i < 4; ++i) {
            if (goodsBuffer[i] != 0) ++count; 
        }
        return count;
    }

    private static int countActiveParty()
    {
        int count = 0;
        for (int i = 0; i < 4; ++i) {
        	byte unit;
            if ((unit = goodsBuffer[i]) != 0 && getSlotField(unit, 0) != 0 && (getSlotField(unit, 21) & 0x20) == 0) ++count;
        }
        return count;
    }

    /**
     * Returns -1 when absent. Passing 0 finds the first empty entry.
     */
    private static int indexOfUnit(int value)
    {
    	for (int i = 0; i < 4; ++i) { if (goodsBuffer[i] == value) return i; }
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
            boolean ready = isSpellReady(type);
            if (menuOpen || ready) {
                if (type == 27) {
                	sprite = ready ? 1449 : 836;
                } else {
                    sprite = ready ? 1454 : 837;
                }
                int timer;
                if ((timer = type == 27 ? cooldownA : ammoCount) > 0) {
                    // timer * 5 >> 14 steps through offsets 0..4 while timer is below 16384; timer
                    // 8192 gives 2.
                    sprite += timer * 5 >> 14;
                } else if ((armorValue & 1 << findIdleSlot(type)) != 0) {
                    sprite += 4;
                }

                drawFrame(sprite, x, y, 33, 0);
                if (timer > 0) {
                    y -= getFrameHeight(sprite);
                    // Cycles three frames, advancing every 300 finishRound units.
                    drawFrame(sprite = 1405 + finishRound / 300 % 3, x, y, 3, 0);
                }
            }

            if (menuOpen && scoreForCard(slot) > 0 && scoreForCard(slot) > readInt(isAltMode() ? 156 : 6)) {
                drawFrame(840, x, y - 5, 3, 0);
            }

            return;
        }

        if (type == 29 || type == 30) {
            boolean ready = isSpellReady(type);
            if (menuOpen || ready) {
                if (type == 29) {
                    sprite = ready ? 1449 : 836;
                } else {
                    sprite = ready ? 1454 : 837;
                }

                int timer = type == 29 ? cooldownC : cooldownD;
                if (timer > 0) {
                    sprite += timer * 5 >> 14;
                } else if ((armorValue & 1 << findIdleSlot(type)) != 0) {
                    sprite += 4;
                }

                drawFrame(sprite, x, y, 33, 0);
                if (timer > 0) {
                    y -= getFrameHeight(sprite);
                    drawFrame(sprite = 1405 + finishRound / 300 % 3, x, y, 3, 0);
                }
            }

            if (menuOpen && scoreForCard(slot) > 0 && scoreForCard(slot) > readInt(isAltMode() ? 156 : 6)) {
                drawFrame(840, x, y - 5, 3, 0);
            }

            return;
        }

        if (type == 31) {
            boolean ready = challengeMode ? (unlockFlags & Integer.MIN_VALUE) != 0 : (isAltMode() ? saveData[180] : saveData[151]) > 0;
            if (menuOpen || ready) {
                if (ready) {
                    sprite = 1459;
                    int phase;
                    // Only the last 5 of every 15 steps animate. Phases 0..4 fold to 0, 1, 2, 2,
                    // 1, giving sprites 1460..1462.
                    if (effectTimer > 0 && (phase = effectTimer / 36 % 15 - 10) >= 0) {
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

            if (menuOpen && scoreForCard(slot) > 0 && scoreForCard(slot) > readInt(isAltMode() ? 156 : 6)) {
                drawFrame(840, x, y - 5, 3, 0);
            }

            return;
        }

        if (!menuOpen && type == 8) {
            int i = challengeMode ? challengeWeapon : isAltMode() ? (int)saveData[162] : (int)saveData[16];
            if (i == 0) {
                return;
            }
        }

        if ((type >= 17 && type <= 20)) {
            if (menuOpen) {
                int icon;
                if (type == 17) {
                    sprite = (isAltMode() ? saveData[160] : saveData[14]);
                    icon = 746 + sprite * 18;
                    drawFrame(932, x, y + getStatValue(1, 10), 33, 0);
                    drawSymbol(icon, x, y - symbolWidth(icon), 0);
                    drawSymbol(818, x, y - symbolWidth(818), 0);
                } else {
                    sprite = type - 18;
                    icon = getStatValue(sprite + 2, 0);
                    if (!hasFlag(sprite)) {
                        --icon;
                    }
                    drawFrame(932, x, y + getStatValue(sprite + 2, 10), 33, 0);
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
            if (hashTable[index] > -1 && (hashTable[index] == type || hashTable[index] == type - 10)) {
                if (hashTable[index] == 2) {
                    sprite = 864;
                    upgraded = true;
                } else if (hashTable[index] == 3) {
                    sprite = 865;
                    upgraded = true;
                } else if (hashTable[index] == 4) {
                    sprite = 866;
                    upgraded = true;
                } else if (hashTable[index] == 5) {
                    sprite = 867;
                    upgraded = true;
                } else if (hashTable[index] == 6) {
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
                if ((challengeMode ? challengeWeapon : isAltMode() ? (int)saveData[162] : (int)saveData[16]) == 0) {
                    sprite = 880;
                } else {
                    // The shift binds after the subtraction: weapon 2 gives 881 + 2 = 883. Outside
                    // the menu, flyOffset > 0 selects the next frame.
                    sprite = 881 + ((challengeMode ? challengeWeapon : isAltMode() ? (int)saveData[162] : (int)saveData[16]) - 1 << 1);
                    if (!menuOpen && flyOffset > 0) {
                        ++sprite;
                    }
                }
            }

            getFrameWidth(sprite);
            frame = getFrameHeight(sprite);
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
                int i = menuOpen ? (challengeMode ? challengeCharges : isAltMode() ? (int)saveData[161] : (int)saveData[15]) : chargeCount;

                // One pip is held back while actionState's high half is 2 and its low short is 1.
                if (!menuOpen && actionState >> 16 == 2 && (short)actionState == 1) {
                    --i;
                }

                int pipY = y + 6;
                // Centres the pips, which are spaced 8 apart: i = 3 gives x - 34 / 4 = x - 8.
                int pipX = x - (i - 1) * 17 / 2 / 2;
                for (int j = 0; j < i; ++j) {
                    // the last pip blinks unless blinkState is set
                    if (j != i - 1 || blinkState != 0 || idleTicks % 1000 >= 500) {
                        drawFrame(1447, pipX, pipY, 3, 0);
                    }

                    pipX += 8;
                }
            }
        }

        if (menuOpen && scoreForCard(slot) > 0) {
            if (type >= 27 && type <= 31) {
                if (cardScores[slot] <= readInt(isAltMode() ? 156 : 6)) {
                    return;
                }

                drawFrame(840, x, y + frame / 2, 3, 0);
            } else if ((type == 8 && (challengeMode ? challengeWeapon : isAltMode() ? (int)saveData[162] : (int)saveData[16]) == 0)
                       || (type >= 21 && type <= 26)
                       || (type >= 18 && type <= 20)
                      ) {
                if (scoreForCard(slot) > readInt(isAltMode() ? 156 : 6)) {
                    drawFrame(840, x, y + frame / 4, 3, 0);
                }
            } else {
                int position = 0;
                int tileX, size = 0;
                // Counts marked, below-threshold cards column by column; position records this
                // slot's place in that order. unitIndex is 0 on empty tiles, so cardScores[0] is
                // read for them.
                for (int localX = 0; localX < mapWidth2; ++localX) {
                    for (int localY = 0; localY < mapHeight; ++localY) {
                        tileX = getTileType(localX, localY);
                        int unitIndex;
                        if ((unitIndex = findSlotAt(localX, localY)) == slot) {
                            position = size;
                        }

                        if (cardScores[unitIndex] > 0
                                && (tileX != 8 || (challengeMode ? challengeWeapon : isAltMode() ? (int)saveData[162] : (int)saveData[16]) != 0)
                                && tileX < 21 && (tileX < 18 || tileX > 20)
                                && scoreForCard(unitIndex) <= readInt(isAltMode() ? 156 : 6)) {
                            ++size;
                        }
                    }
                }

                int dy = 0;
                boolean ready = false;
                // The highlighted card rotates every 2048 idleTicks. With size 3 and idleTicks
                // 5000, the third card bobs.
                if (size > 0 && idleTicks / 2048 % size == position) {
                    ready = true;
                }
                
                // only one marked item at a time bobs up and down
                if (ready) {
                    // The index wraps at 512, so sinTable needs at least 512 entries.
                    dy = sinTable[idleTicks * 16 >> 5 & 511] * 2 >> 14;
                }

                if (scoreForCard(slot) <= readInt(isAltMode() ? 156 : 6)) {
                    drawFrame(839, x, y + frame / 2 + dy, 3, 0);
                } else {
                    drawFrame(840, x, y + frame / 2, 3, 0);
                }
            }
        }

    }
    
    /**
     * Scans bombTimers in the same four-int layout and returns the 1-based slot whose field 0 is
     * 7, or -1 when none exists.
     */
    private static int findCommandRow()
    {
        int row = -1;

        for (int idx = 0; idx < bombTimers.length; idx += 4) {
            if (bombTimers[idx] == 7) {
                row = idx / 4 + 1;
                break;
            }
        }

        return row;
    }

    /**
     * The tile type sits in bits 8..15 of tileGrid.
     */
    private static int getTileType(int x, int y) { return tileGrid[x + y * mapWidth2] >> 8 & 255; }
    /**
     * Other bits are kept. The type is not masked, so it must fit in 0..255.
     */
    private static void setTileType(int x, int y, int type) { int packed; tileGrid[x + y * mapWidth2] = (packed = tileGrid[x + y * mapWidth2]) & ~0xff00 | type << 8; }

    private static void drawUnitIcon(int iconIndex, int unitIndex, int slot)
    {
        int frame;
        if ((frame = colorsC[4] + iconIndex - 1) == 16738049) {
        }

        // Frames in colorsC[8]..colorsC[9] shift left by 8; frames above that, up to colorsC[10],
        // draw nothing.
        if (frame >= colorsC[8] && frame <= colorsC[9]) {
            unitIndex -= 8;
        } else if (frame > colorsC[9] && frame <= colorsC[10]) {
            return;
        }

        if (iconIndex > 0 && iconIndex <= colorsC[5]) {
            // This block of 33 frame values is never drawn directly; only one of them maps to
            // frame 1590.
            if (frame >= 16738049 && frame < 16738082) {
                if (frame == 16738053) {
                    drawFrame(1590, unitIndex, slot, 36, 0);
                }
            } else {
                drawFrame(frame, unitIndex, slot, 36, 0);
            }
        }
    }

    /**
     * Stages 1..10 each have their own frame, placed relative to the camera. Any other stage gets
     * a gradient 9 px per map column wide.
     */
    private static void drawSelectionFrame()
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
            fillGradientRect(rows + 1 - cameraOffset[0], -13 - cameraOffset[1] - 40, mapWidth2 * 9, 40, 0, 7892355, 8);
        }
    }

    /**
     * Every path also requires the slot's armorValue bit to be clear. Java masks shift counts to
     * five bits, so slots above 31 reuse low bits.
     */
    private static boolean isSlotUsable(int slot)
    {
        int type = getStat(slot, 0);
        if (challengeMode) {
            if ((unlockFlags & 1 << type) != 0 && (armorValue & 1 << slot) == 0) {
                return true;
            }
        } else if (type >= 27 && type <= 31) {
            if (isSpellReady(type) && (armorValue & 1 << slot) == 0) {
                return true;
            }
        } else if ((readInt(22 + ((challengeMode ? -1 : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6) - 1 << 2)
                              + ((challengeMode ? -1 : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6) > 5 ? 1 : 0)) & 1 << slot) != 0
                   && (armorValue & 1 << slot) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Writes 1 or 0 per tile into inflateIn. With forceAll, only types 10, 33, 7 and 32 are
     * cleared, and type 17 always passes.
     */
    private static void updateTileMask(boolean forceAll)
    {
        for (int y = 0; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth2; ++x) {
                boolean pass;
                int passOne = getTileType(x, y);
                int result = passOne;
                if (!forceAll || result != 17) {
                    int state = -1;
                    if (!forceAll) {
                        if (result > 0 && (result <= 31 || result == 1000)) {
                            int kind = result == 1000 ? 1000 : result;
                            // state 0 means the tile's spell, charge or weapon is currently
                            // available, which forces the tile through; -1 leaves it to the
                            // exclusion list below.
                            state = kind == 27 && (challengeMode ? (unlockFlags & 134217728) != 0 : (isAltMode() ? saveData[176] : saveData[147]) > 0)
                                     && cooldownA <= 0 ? 0
                                     : kind == 28 && (challengeMode ? (unlockFlags & 268435456) != 0 : (isAltMode() ? saveData[177] : saveData[148]) > 0)
                                     && ammoCount <= 0 ? 0
                                     : kind == 29 && (challengeMode ? (unlockFlags & 536870912) != 0 : (isAltMode() ? saveData[178] : saveData[149]) > 0)
                                     && cooldownC <= 0 ? 0
                                     : kind == 30 && (challengeMode ? (unlockFlags & 1073741824) != 0 : (isAltMode() ? saveData[179] : saveData[150]) > 0)
                                     && cooldownD <= 0 ? 0
                                     : kind == 31 && (challengeMode ? (unlockFlags & Integer.MIN_VALUE) != 0 : (isAltMode() ? saveData[180] : saveData[151]) > 0) ? 0
                                     : kind == 9 && chargeCount > 0 ? 0
                                     : kind != 8 && kind != 1000
                                     || (challengeMode ? challengeWeapon : isAltMode() ? (int)saveData[162] : (int)saveData[16]) <= 0 ? -1 : 0;
                        }
                    }

                    if (state > -1) {
                        pass = true;
                    } else if (result == 10 || result == 33 || (forceAll && result == 7) || result == 32
                               || (!forceAll && result == 8
                                   && ((challengeMode ? challengeWeapon : isAltMode() ? (int)saveData[162] : (int)saveData[16]) == 0 || tutorialMode))
                               || (!forceAll && result == 9
                                   && (challengeMode ? challengeCharges : isAltMode() ? (int)saveData[161] : (int)saveData[15]) == 0)
                               || (!forceAll && result >= 17 && result <= 20) || (!forceAll && result >= 27 && result <= 28)
                               || (!forceAll && result == 31) || (!forceAll && result >= 21 && result <= 26)) {
                        pass = false;
                    } else {
                        pass = true;
                    }
                } else {
                    pass = true;
                }

                if (!pass) {
                    passOne = 0;
                }

                inflateIn[x + y * mapWidth2] = passOne > 0 ? (byte)1 : (byte)0;
            }
        }

        // Must run after the loop, which would otherwise overwrite the party cells' 9 with 0 or 1.
        if (!forceAll) {
            markPartyTiles(true);
        }

    }

    /**
     * A negative linear index yields 0. Callers must keep the index below colorsB.length.
     */
    private static int getTileHeight(int x, int y)
    {
    	int local;
        if (x + y * mapWidth2 < 0) {
            local = 0;
        } else {
            local = makeFixed((colorsB[x + y * mapWidth2] >> 16) - 16, (short)colorsB[x + y * mapWidth2]);
        }
        
        return local;
    }

    private static int getSlotHeight(int slot) {
        return getTileHeight(getStat(slot, 3), getStat(slot, 2));
    }

    /**
     * In challenge mode, types 27..31 test unlockFlags bits 27..31 (134217728 is 1 << 27, up to
     * Integer.MIN_VALUE for bit 31). Otherwise they test save bytes 147..151, or 176..180 in alt
     * mode. Any other type returns false.
     */
    private static boolean isSpellReady(int type)
    {
        if (type == 27) {
            if (challengeMode) {
                if ((unlockFlags & 134217728) != 0) {
                    return true;
                }

                return false;
            }
            if ((isAltMode() ? saveData[176] : saveData[147]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 28) {
            if (challengeMode) {
                if ((unlockFlags & 268435456) != 0) {
                    return true;
                }

                return false;
            }
            if ((isAltMode() ? saveData[177] : saveData[148]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 29) {
            if (challengeMode) {
                if ((unlockFlags & 536870912) != 0) {
                    return true;
                }

                return false;
            }
            if ((isAltMode() ? saveData[178] : saveData[149]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 30) {
            if (challengeMode) {
                if ((unlockFlags & 1073741824) != 0) {
                    return true;
                }

                return false;
            }
            if ((isAltMode() ? saveData[179] : saveData[150]) > 0) {
                return true;
            }

            return false;
        }

        if (type == 31) {
            if (challengeMode) {
                if ((unlockFlags & Integer.MIN_VALUE) != 0) {
                    return true;
                }

                return false;
            }
            if ((isAltMode() ? saveData[180] : saveData[151]) > 0) {
                return true;
            }

            return false;
        }

        return false;
    }
    
    /**
     * Party entry i sits on a diagonal at (baseX - i, baseY - i), starting four rows above the
     * command slot. These cells must stay inside the map for every goodsBuffer entry.
     */
    private static void markPartyTiles(boolean allTiles)
    {
        int commandRow = findCommandRow();
        int baseX = getStat(commandRow, 3);
        int baseY = getStat(commandRow, 2) - 4;

        for (int slot = 0; slot < goodsBuffer.length; ++slot) {
            boolean flag = false;
            if (goodsBuffer[slot] > 0) {
                boolean alive = (getSlotField(goodsBuffer[slot], 21) & 0x20) == 0;
                boolean active = blinkState == 1;
                boolean isCursor = baseX - slot == cursorCol && baseY - slot == cursorRow;
                // Non-short-circuit & gives the same result here. A live unit is marked when
                // blinkState is 1 or the cursor is on its cell.
                flag = (alive & (active || isCursor));
            }

            if ((goodsBuffer[slot] != 0 && flag) || allTiles) {
                inflateIn[baseX - slot + (baseY - slot) * mapWidth2] = 9;
            } else {
                inflateIn[baseX - slot + (baseY - slot) * mapWidth2] = 0;
            }
        }
    }

    /**
     * The row comes only from y. The mark 9 left by markPartyTiles confines hits to the party
     * diagonal. Returns -1 off the grid, outside the active count, or on an empty entry.
     */
    private static int getPartyUnitAt(int x, int y)
    {
        if (x < 0 || y < 0) {
            return -1;
        }

        int commandRow = findCommandRow();
        int baseY = getStat(commandRow, 2) - 4;
        int row = baseY - y;
        if (row >= 0 && row < goodsBuffer.length) {
            if (inflateIn[x + y * mapWidth2] == 9 && row + 1 <= countActiveParty() && goodsBuffer[row] != 0) {
                return goodsBuffer[row];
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
    private static void markBlockedArea(int x, int y, int tileType, int height) {
        for (int idx1 = 0; idx1 < height; ++idx1) {
            for (int idx2 = 0; idx2 < tileType; ++idx2) {
                int bit = (y + idx1 + 2) * bitStride + (x + idx2) + 2;
                int value = flagBytes[bit >> 3] | 1 << (bit & 7);
                flagBytes[bit >> 3] = (byte)value;
            }
        }
    }
    
    /**
     * 14 versus 10 approximates a cost of 10 * sqrt(2) for a diagonal step. Any step with |dx| +
     * |dy| equal to 2 counts, including (2, 0).
     */
    private static int getMoveCost(int dx, int dy) {
        int sum;
        if ((sum = abs(dx) + abs(dy)) == 2) {
            return 14;
        } else {
            return 10;
        }
    }
}
