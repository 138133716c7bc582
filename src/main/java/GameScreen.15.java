import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static int frameIndex = 0;
    private static int phase = 0;
    private static int speedLevel = 1;
    private static int currentSound;
    private static int elapsed;
    private static int lastKey2 = -1;
    private static int lastKey3 = -1;
    private static int clipX;
    private static int clipY;
    private static int clipW2;
    private static int clipH2;
    private static int speed;
    private static int terrainX;
    private static int terrainY;
    private static int terrainW;
    private static int terrainH;
    private static int cursorX2;
    private static int animStep;
    private static int cursorX3;
    private static String[] labels = new String[429];
    private static int labelIndex = 0;
    private static Graphics screenGraphics;
    private static DataOutputStream outputStream;
    private static DataInputStream inputStream;
    private static boolean midiPlaying;
    private static int unitMax;
    private static int activeSlot;
    private static int bestScore;
    private static int menuIndex;
    private static int menuTop;
    private static int scrollOffset;
    private static int scrollLimit;
    private static int pendingAction;
    private static boolean hasSelection;
    private static int dialogState;
    private static int dialogTimer;
    private static int messageTimer;
    private static int messageIndex;
    private static String statusMessage;
    private static boolean redrawPending;
    private static boolean inputLocked;
    private static byte[] saveData;
    private static int[] scratchInts;
    private static byte[] resourceBytes;
    private static int idleTicks;
    private static int[] cameraOffset;
    private static int[] slotOrder;
    private static int[] slotBackup;
    // Unit records of 35 ints each; the command queue occupies offsets 25..34.
    private static int[] slotFields;
    private static int[] cardPosition;
    private static byte[] iconData;
    private static int[] cardFace;
    private static byte[] spriteBytes;
    // Per unit 20 keyframes of (time, x, y); a time of -1 ends the list.
    private static short[] buildQueue;
    private static int[] colorTable;
    private static int[] focusSlots;
    private static byte[] rankTable;
    // Map object records of 4 ints each.
    private static int[] bombTimers;
    private static int bitPos;
    private static int bitCount2;
    private static byte[] bitBuffer;
    private static int mapWidth2;
    private static int mapHeight;
    private static int startX;
    private static int slowdownTicks;
    private static int alertLevel;
    private static byte[] levelBytes;
    private static int activeTeam;
    private static int incomeA;
    private static int incomeB;
    private static int incomeC;
    private static int currentStage;
    private static int cellCount;
    private static boolean tutorialMode;
    private static short[] pathBuffer;
    private static String titleText;
    private static String subtitleText;
    private static short[] pathBackup;
    private static boolean[] slotVisible;

    private static void setTarget2(int var0, int var1, int var2) {
        // Tile coordinates become 18.14 fixed point; adding 8192 (half of 16384) puts the unit at
        // the cell centre.
        setSlotField(var0, 4, (var1 << 14) + 8192);
        setSlotField(var0, 5, (var2 << 14) + 8192);
        // The current position is set equal to the target, so the unit is placed without any
        // movement.
        setSlotField(var0, 2, getSlotField(var0, 4));
        setSlotField(var0, 3, getSlotField(var0, 5));
        // Field 10 holds the tile row, which drawMarkers uses for drawing order.
        setSlotField(var0, 10, var2);
    }

    private static void setPosition2(int var0, int var1, int var2) {
        setSlotField(var0, 4, var1);
        setSlotField(var0, 5, var2);
    }

    private static int getDirection(int var0) {
        int var1;
        int var2;
        // During keyframe playback (field 15 >= 0), direction comes from the last position (fields
        // 6, 7). Otherwise it comes from the remaining distance to the target (fields 4, 5).
        if (getSlotField(var0, 15) >= 0) {
            var1 = getSlotField(var0, 2) - getSlotField(var0, 6);
            var2 = getSlotField(var0, 3) - getSlotField(var0, 7);
        } else {
            var1 = getSlotField(var0, 4) - getSlotField(var0, 2);
            var2 = getSlotField(var0, 5) - getSlotField(var0, 3);
        }

        int var3 = abs(var1);
        int var4 = abs(var2);
        // Horizontal wins unless the vertical distance is at least 1.5 times the horizontal, in
        // integer math. For example, dx = 2, dy = 3 gives 3 > 3, which is false, so the result is
        // vertical.
        if (var3 * 3 / 2 > var4) {
            if (var1 > 0) {
                return 3;
            } else {
                return 2;
            }
        } else if (var4 != 0) {
            if (var2 > 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    private static boolean isMoving(int var0) {
        if (getDirection(var0) != -1 || getSlotField(var0, 15) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean shouldAnimate(int var0) {
        int var1 = getSlotField(var0, 11);
        int var2 = getSlotField(var0, 12) - var1;
        int var3 = 3200;
        if (var2 <= 15000) {
            var3 = 1600;
        }

        if (var2 <= 10000) {
            var3 = 800;
        }

        if (var2 <= 5000) {
            var3 = 400;
        }

        if (var2 <= 2000) {
            var3 = 200;
        }

        // Returns true for the first 100 ticks of each period. The period shrinks from 3200 to 200
        // as the remaining time falls, so the blink speeds up near the end. For example, 4000
        // remaining gives a period of 400.
        if (var1 % var3 < 100) {
            return true;
        } else {
            return false;
        }
    }

    private static int getSegmentCount(int var0) {
        // Rounds up to whole units of 16384: 16384 gives 1, 16385 gives 2. A size of 0 gives 0
        // because -1 >> 14 stays -1.
        return (getSlotField(var0, 13) - 1 >> 14) + 1;
    }

    private static void setSize(int var0, int var1) {
        int var2 = getSlotField(var0, 13);
        if (var1 != 0) {
            // Adds whole units to the truncated size, keeping the result in 0..5.
            setSlotField(var0, 13, clamp((var2 >> 14) + var1, 0, 5) << 14);
        } else {
            // A delta of 0 rounds the size up to the next whole unit, capped at 5. For example,
            // 20000 becomes 32768.
            setSlotField(var0, 13, min(var2 + 16384 - 1 >> 14, 5) << 14);
        }

        // Resetting elapsed time before updateSpeed means the rescale there has nothing to carry
        // over.
        setSlotField(var0, 11, 0);
        updateSpeed(var0);
    }

    private static void addQueued(int var0, int var1) {
        // Units are 1-based. The 10-int queue starts at offset 25 of the unit's 35-int record.
        int var2 = (var0 - 1) * 35 + 25;
        int var3 = 0;

        // A command already queued is not added twice.
        while (var3 < 10) {
            if (slotFields[var2 + var3] == var1) {
                return;
            }

            ++var3;
        }

        var3 = 0;

        // Zero marks a free entry. A command is dropped without notice when all 10 entries are
        // full.
        while (var3 < 10) {
            if (slotFields[var2 + var3] == 0) {
                slotFields[var2 + var3] = var1;
                return;
            }

            ++var3;
        }
    }

    private static int findFreeSlot(int var0) {
        int var1 = (var0 - 1) * 35 + 25;
        int var2 = 0;

        while (var2 < 10) {
            if (slotFields[var1 + var2] == 0) {
                return var2;
            }

            ++var2;
        }

        // A result of 10 means the queue is full.
        return 10;
    }

    private static int popFirst(int var0) {
        // On an empty queue this returns 0, which is also the empty marker.
        int var1 = getSlotField(var0, 25);
        int var2 = (var0 - 1) * 35 + 25;
        int var3 = 1;

        while (var3 < 10) {
            // Shifts entries 1..9 down by one and zeroes the last, keeping the queue packed from
            // the front.
            slotFields[var2] = slotFields[var2 + 1];
            ++var2;
            ++var3;
        }

        slotFields[var2] = 0;
        return var1;
    }

    private static void clearQueue(int var0) {
        int var1 = (var0 - 1) * 35 + 25;

        int var2;
        for (var2 = 0; var2 < 10; ++var2) {
            slotFields[var1] = 0;
            ++var1;
        }

    }

    private static int getQueueHead(int var0) {
        return getSlotField(var0, 25);
    }

    private static int countActive() {
        int var0 = 0;

        for (int var1 = 1; var1 <= 31; ++var1) {
            int var2;
            // Counts units of kind 5 or higher among slots 1..31.
            if ((var2 = getSlotField(var1, 0)) != 0 && var2 >= 5) {
                ++var0;
            }
        }

        return var0;
    }

    private static int countActiveBuilt() {
        int var0 = 0;

        for (int var1 = 1; var1 < 31; ++var1) {
            int var2;
            // A unit counts when its queue is empty, or when it is still moving with command 11 at
            // the head.
            if ((var2 = getSlotField(var1, 0)) != 0 && var2 >= 5 && (getSlotField(var1, 25) == 0 || getSlotField(var1, 25) == 11 && isMoving(var1))) {
                ++var0;
            }
        }

        return var0;
    }

    private static int findSubIndex(int var0, int var1) {
        if (getSlotField(var0, 1) == 3) {
            return findSlotByKind(getSlotField(var0, 9));
        } else {
            return -1;
        }
    }

    private static int findSlotByKind(int var0) {
        if (var0 > 0) {
            int var4 = activeTeam;
            int var5 = (var4 - 1) * 35 + 25;

            int var6;
            // Scans the active team's queue up to the first empty entry. Each entry keeps an
            // object kind in its upper 16 bits.
            for (int var7 = 0; var7 < 10 && (var6 = slotFields[var5 + var7]) != 0; ++var7) {
                if (var6 >> 16 == var0) {
                    return var7;
                }
            }
        }

        return -1;
    }

    private static void drawMarkers(int var0) {
        for (int var1 = 1; var1 <= 31; ++var1) {
            int var2 = getSlotField(var1, 0);
            // Only units on the given row are drawn, so calling this row by row layers nearer
            // units over farther ones. The unit in focusSlots[0] is skipped here.
            if (var1 != focusSlots[0] && var2 != 0 && getSlotField(var1, 10) == var0) {
                int var3 = getSlotField(var1, 2);
                int var4 = getSlotField(var1, 3);
                // The clip is saved before the per-state narrowing below and restored after each
                // unit, so scenery can hide parts of a unit.
                if (peekState() != 3 && peekState() != 4 || var3 < mapWidth2 << 14) {
                    int var5 = clipX;
                    int var6 = clipY;
                    int var7 = clipW2;
                    int var8 = clipH2;
                    if (peekState() == 7 && var3 >= startX - 1 << 14 && var4 < 65536 - 5734) {
                        int var9 = (mapHeight << 14) - 16384 - 49152 + fixedMul(startX - 1 << 14, 49152) / 12 + (startX - 1 << 14) * 9 >> 14;
                        int var10 = 27 - cameraOffset[1];
                        var10 -= 48;
                        int var11 = var9 - cameraOffset[0];
                        var11 += 12;
                        setClipRect(0, var10, var11, 220);
                    }

                    if (peekState() == 5 && var3 >= startX - 2 << 14 && var3 <= startX + 2 << 14 && var4 < 16384) {
                        int var12 = -3 - cameraOffset[1];
                        var12 -= 42;
                        var12 -= 3;
                        setClipRect(0, var12, 176, 220 - var12);
                    }

                    if ((peekState() == 4 || peekState() == 5) && var3 >= 245760 && var4 < 147456) {
                        int var13 = 77 - cameraOffset[1];
                        var13 -= 4;
                        setClipRect(0, 0, 176, var13);
                    }

                    drawUnit(var1, false, 0);
                    setClipRect(var5, var6, var7, var8);
                }
            }
        }

    }

    private static int getColor(int var0, int var1) {
        // A colour index of -1 means the unit type's own colour, from stat 12.
        if (var1 == -1) {
            return getStatValue(getSlotField(var0, 0), 12);
        } else {
            return colorTable[var1];
        }
    }

    private static boolean containsValue(int var0) {
        boolean var1 = false;

        // Reports whether any byte of bitBuffer equals the value. The whole buffer is scanned.
        for (int var2 = 0; var2 < bitBuffer.length; ++var2) {
            if (bitBuffer[var2] == var0) {
                var1 = true;
            }
        }

        return var1;
    }

    private static void drawPanel(int var0, int var1, int var2) {
        // The first argument is a 1/16384 fraction of cellCount, capped at 31 cards. For example,
        // 8192 of 10 cells gives 5 cards.
        int var3 = min(var0 * cellCount >> 14, 31);
        int var4 = clipX;
        int var5 = clipY;
        int var6 = clipW2;
        int var7 = clipH2;
        int var8;
        // Nothing is drawn when the clip bottom is at or above y = 0.
        if ((var8 = min(30, var5 + var7)) <= 0) {
            return;
        }

        setClipRect(var1, var2, 100, min(var7 - (var2 - var5), var8));
        var1 += 15;
        int var9 = 0;
        if (var3 > 1) {
            // Cards are spread across 70 pixels. With cellCount 8, for example, the step is 70 / 7
            // = 10.
            var9 = 70 / min(cellCount - 1, 30);
        }

        for (int var10 = 0; var10 < var3; ++var10) {
            int var11 = var2 + 2;
            int var12 = var1;
            int var13;
            // Card records use the 35-int unit layout: kind at 0, size at 13, colour at 16,
            // variant at 17. An empty record still takes up its spacing.
            if ((var13 = cardPosition[var10 * 35]) != 0) {
                int var14 = getStatValue(var13, 11);
                int var15 = (cardPosition[var10 * 35 + 13] - 1 >> 14) + 1;
                int var16 = min(26, getTypeStat(var13, 4 + cardPosition[var10 * 35 + 17]));
                int var17 = 1265 + var16 * 3;
                int var18 = 1115 + var14 * 15 + max(0, var15 - 1);
                drawFrame(898, var12, var11, 17, 0);
                drawFrame(var18, var12, var11, 17, 0);
                int var19 = cardPosition[var10 * 35 + 16];
                screenGraphics.setColor(var19 == -1 ? getStatValue(var13, 12) : colorTable[var19]);
                int var20 = var16 * 3;
                decodeRunLength(iconData, cardFace[var20], cardFace[var20 + 1], var12 - 17, var11, 34, false);
                drawFrame(var17, var12, var11, 17, 0);
            }

            var1 += var9;
        }

        setClipRect(var4, var5, var6, var7);
    }

    // Draws one unit with its shadow, body, level bar and status icon.
    private static void drawUnit(int var0, boolean var1, int var2) {
        boolean var3 = getScreenMode() == 5 || getScreenMode() == 6;
        int var4 = getSlotField(var0, 2);
        int var5 = getSlotField(var0, 3);
        // Projects fixed-point map x, y to screen x. The >> 14 at the end drops the fraction.
        int var6 = (mapHeight << 14) - 16384 - var5 + fixedMul(var4, var5) / 12 + var4 * 9 >> 14;
        // Screen y is 10 pixels per tile row, raised by 3 rows. A cell-centre y of 8192 gives
        // (81920 - 49152) >> 14 = 2.
        int var7 = var5 * 10 - 49152 >> 14;
        if (!var1) {
            var7 += var2;
        }

        int var8 = 0;
        int var9 = getSlotField(var0, 0);
        int var10 = getDirection(var0);
        int var11 = 0;
        boolean var12 = var9 == 1;
        boolean var13 = var9 < 5 && !var12;
        // Units of kinds 2, 3 and 4 stay hidden until currentStage reaches incomeA, incomeB and
        // incomeC respectively.
        if (var9 == 2 && currentStage < incomeA || var9 == 3 && currentStage < incomeB || var9 == 4 && currentStage < incomeC) {
            return;
        }

        boolean var14 = var10 != -1;
        boolean var15 = getSlotField(var0, 15) >= 0;
        if ((var12 || var13) && !var14) {
            var10 = 0;
            int var16;
            int var17;
            if ((var16 = getQueueHead(var0)) > 0 && ((var17 = getStat(var16 >> 16, 0)) == 4 || var17 == 14 || var17 == 5 || var17 == 15 || var17 == 6 || var17 == 16 || var17 == 7)) {
                var10 = 1;
            }
        }

        if (var15) {
            // The animation frame advances once per 100 time units.
            var8 = getSlotField(var0, 15) / 100;
        } else if (var14) {
            var8 = getSlotField(var0, 14) / 100;
        }

        int var18;
        if (var10 == 1) {
            var18 = getStatValue(var9, 4) + var8 % getStatValue(var9, 5);
        } else if (var10 == 0) {
            var18 = getStatValue(var9, 2) + var8 % getStatValue(var9, 3);
            if (var12 && !var14) {
                var18 = getStatValue(var9, 0);
            }

            int var19;
            if (var12 && (var19 = getSpriteProgress(35, 0)) >= 0) {
                int var20;
                if ((var20 = var19 * 7 >> 14) >= 4) {
                    var20 = 6 - var20;
                }

                var18 = var20 + getStatValue(var9, 2) + getStatValue(var9, 3);
            }
        } else if (var10 != 2 && var10 != 3) {
            if (!var12 && !var13 && indexOfUnit(var0) < 0) {
                var18 = getStatValue(var9, 1);
            } else {
                var18 = getStatValue(var9, 0);
            }

            var10 = 0;
        } else {
            var18 = getStatValue(var9, 6) + var8 % getStatValue(var9, 7);
            // Facing right reuses the left-facing frames with transform 4.
            if (var10 == 3) {
                var10 = 2;
                var11 = 4;
            }
        }

        boolean var21 = var14 | var15;
        if (!var1) {
            var6 -= cameraOffset[0];
            var7 -= cameraOffset[1];
            int var22;
            if (!var21 && (var22 = getSlotField(var0, 9)) > 0) {
                // Shifting << 8 >> 10 keeps the low 24 bits as a signed value divided by 4, so 40
                // becomes 10.
                var6 += highWord(getAnchorOffset(var22)) << 8 >> 10;
                var7 += lowWordSigned(getAnchorOffset(var22)) << 8 >> 10;
                if (!var12 && !var13) {
                    int var23;
                    if ((var23 = getStat(var22, 0)) == 2 || var23 == 5) {
                        ++var7;
                    }

                    if (var23 <= 16 && var23 != 7 && var23 != 8 && var23 != 9 && var23 != 10) {
                        --var7;
                    }
                }
            }
        }

        if (var12) {
            var7 -= 5;
        }

        if (var12 || var13 || var21 || indexOfUnit(var0) >= 0 && !var1) {
            drawFrame(932, var6, var7 + getStatValue(var9, 10), 33, 0);
        }

        int var24 = symbolWidth(var18);
        int var25 = getSegmentCount(var0);
        int var26 = var7;
        int var27 = var7 - var24;
        // Facing away (direction 1), the symbol is drawn before the body so the body covers it.
        // Other directions draw it afterwards.
        if (var10 == 1) {
            drawSymbol(var18, var6, var27, var11);
        }

        if (var12) {
            if (var10 == 0) {
                drawFrame(818, var6, var27, 17, 0);
            } else if (var10 == 1) {
                drawFrame(819, var6, var27, 17, 0);
            } else {
                drawFrame(820, var6, var27, 17, var11);
            }
        } else if (!var13) {
            int var28 = getStatValue(var9, 11);
            int var29 = min(26, getTypeStat(var9, 4 + getSlotField(var0, 17)));
            int var30 = 1115 + var28 * 15 + var10 * 5 + max(0, var25 - 1);
            int var31 = 1265 + var29 * 3 + var10;
            if (var30 > 0) {
                drawFrame(var30, var6, var27, 17, var11);
            }

            screenGraphics.setColor(getColor(var0, getSlotField(var0, 16)));
            int var32 = var29 * 3 + var10;
            decodeRunLength(iconData, cardFace[var32], cardFace[var32 + 1], var6 - 17, var27, 34, var11 != 0);
            if (var31 > 0) {
                drawFrame(var31, var6, var27, 17, var11);
            }
        }

        if (var10 != 1) {
            drawSymbol(var18, var6, var27, var11);
        }

        if (var9 == 10) {
            if (var21 && var10 != 0) {
                if (var10 == 2 || var10 == 3) {
                    drawSymbol(1114, var6, var27, var11);
                }
            } else {
                drawSymbol(1113, var6, var27, 0);
            }
        }

        if (!var12 && !var13) {
            if (!var21 && isLocked(var0) && !var1) {
                if (containsValue(var0)) {
                    drawFrame(1448, var6, var26 - 16 - 7, 3, 0);
                } else {
                    drawFrame(1448, var6, var26 - 16, 3, 0);
                }
            }

            boolean var33 = isSpellReady(var0);
            int var34 = -1;
            boolean var35 = false;
            int var36;
            int var37 = (var36 = getSlotField(var0, 9)) > 0 ? getStat(var36, 0) : 0;
            int var38 = !var21 && var37 != 7 ? var26 - 52 : var27 - 3;
            if (!var33 && var3 && (getSlotField(var0, 21) & 4) == 0 && (getSlotField(var0, 21) & 2) == 0) {
                if (var25 <= 1) {
                    int var39;
                    // The hint frame varies only for 200 of every 1000 idle ticks.
                    if ((var39 = idleTicks / 100 % 10) != 1 && var39 != 2) {
                        var39 = 0;
                    }

                    drawFrame(var39 + 1463, var6, var38, 17, 0);
                }

                int var40 = slowdownTicks <= 0 && !isLocked(var0) && alertLevel <= 0 && (var21 || var37 < 11 || var37 > 16) ? 0 : 1;
                int var41 = var40 != 0 ? 1410 : 1408;
                int var42;
                if ((var42 = getSpriteProgress(24, var0)) != -1) {
                    // Sprite progress 0..16383 is reduced to a stage 0..3. For example, 8192 gives
                    // 2.
                    var34 = var42 << 2 >> 14;
                }

                // Five pips are drawn at x offsets -5 to 7. Pips below the unit's size use the
                // filled frame; the rest use the empty frame 1412.
                for (int var43 = 4; var43 >= 0; --var43) {
                    int var44 = var43 < var25 ? var41 : 1412;
                    int var45 = var43 * 3 - 5;
                    // Only the topmost filled pip blinks, and only when no progress stage is being
                    // shown.
                    if (!tutorialMode && !var21 && var43 == var25 - 1 && shouldAnimate(var0) && var34 == -1) {
                        ++var44;
                        var35 = true;
                    }

                    drawFrame(var44, var6 + var45, var38, 3, 0);
                    // The progress stage goes on the first empty pip.
                    if (var43 == var25 && var34 != -1) {
                        drawFrame(var34 + 1413, var6 + var45, var38, 3, 0);
                    }
                }
            }

            int var46 = var38 - 10;
            int var47 = -1;
            int var48 = getQueueHead(var0);
            if ((getSlotField(var0, 21) & 4) != 0) {
                drawOverlay(1366, var6, var46 + 6, 1);
            } else if ((getSlotField(var0, 21) & 2) != 0) {
                drawOverlay(1367, var6, var46 + 6, 1);
            } else if (var48 > 0) {
                if (var48 == 10) {
                    if (!var21) {
                        var47 = 1365;
                    }
                } else {
                    int var49;
                    if ((var49 = getSlotField(var0, 1)) == 1) {
                        int var50;
                        if ((var50 = getRank(var48)) >= 2 && var50 <= 6 && !var21) {
                            // Ranks 2..6 map to every second frame from 1347.
                            var47 = (var50 - 2 << 1) + 1347;
                        }
                    } else if (var49 == 2) {
                        if (var48 >= 2 && var48 <= 10 && !var21) {
                            var47 = var48 - 2 + 1357;
                        }
                    } else {
                        int var51;
                        if (var49 == 3 && (var51 = findSubIndex(var0, 0)) >= 0) {
                            var47 = var51 + 1369;
                            // For a moving unit, the marker is moved above its target map object
                            // instead of the unit.
                            if (var21) {
                                int var52;
                                if ((var52 = getSlotField(var0, 9)) > 0) {
                                    int var53 = getStat(var52, 3);
                                    int var54 = getStat(var52, 2);
                                    int var55 = mapHeight - 1 - var54 + var53 * var54 / 12 + var53 * 9 + 5;
                                    int var56 = var54 * 10 - 5 - 3;
                                    var6 = var55 - cameraOffset[0];
                                    var46 = var56 - (cameraOffset[1] + 35);
                                } else {
                                    var47 = -1;
                                }
                            }
                        }
                    }
                }
            }

            if (var47 >= 0) {
                int var57 = 0;
                // The marker flags are: 16 with the unit index in bits 5 and up, 8 with the
                // progress stage, or 2 while blinking with under 5000 time left.
                if ((getSlotField(var0, 21) & 16) != 0) {
                    var57 = var0 << 5 | 16;
                } else if (var25 > 0 && var34 != -1) {
                    var57 = var34 << 5 | 8;
                } else if (var35 && getSlotField(var0, 12) - getSlotField(var0, 11) < 5000) {
                    var57 = 2;
                }

                addMarker(var47, var6, var46, var57);
            }
        }

    }

    private static void clearKeyframes(int var0) {
        int var1 = (var0 - 1) * 3 * 20;

        for (int var2 = 0; var2 < 20; ++var2) {
            buildQueue[var1] = -1;
            var1 += 3;
        }

        // Field 15 = -1 marks keyframe playback as off for getDirection and drawUnit.
        setSlotField(var0, 15, -1);
    }

    // Moves the unit to its keyframe position at the given time, interpolating between keyframes.
    private static boolean applyKeyframe(int var0, int var1) {
        boolean var2 = false;
        int var3 = (var0 - 1) * 3 * 20;
        int var4 = 0;

        while (var4 < 20) {
            short var5;
            // A time of -1 ends the list. Step back to the last real keyframe and report playback
            // as finished, which leaves the unit parked there.
            if ((var5 = buildQueue[var3]) == -1) {
                var2 = true;
                var3 -= 3;
                break;
            }

            if (var5 <= var1) {
                var3 += 3;
                ++var4;
                continue;
            }

            // A time before the first keyframe is raised to that keyframe's time, so the unit
            // holds at the first position.
            if (var4 == 0) {
                var1 = var5;
            }
            break;
        }

        short var6 = buildQueue[var3];
        int var7 = (buildQueue[var3 + 1] << 14) + 8192;
        int var8 = (buildQueue[var3 + 2] << 14) + 8192;
        if (var1 != var6 && !var2) {
            var3 -= 3;
            short var9 = buildQueue[var3];
            int var10 = (buildQueue[var3 + 1] << 14) + 8192;
            int var11 = (buildQueue[var3 + 2] << 14) + 8192;
            if (var1 == var9) {
                setPosition2(var0, var10, var11);
            } else {
                // Linear interpolation between the two keyframes, in 1/16384 tile units. For
                // example, keyframes (0, 2, 0) and (100, 4, 0) at time 50 give x = 40960 + 32768 *
                // 50 / 100 = 57344, which is tile 3.5.
                setPosition2(var0, var10 + (var7 - var10) * (var1 - var9) / (var6 - var9), var11 + (var8 - var11) * (var1 - var9) / (var6 - var9));
            }
        } else {
            setPosition2(var0, var7, var8);
        }

        return var2;
    }

    private static boolean isLocked(int var0) {
        // Bit 0 of field 21 is the lock flag, which doubles the timer length in updateSpeed.
        if ((getSlotField(var0, 21) & 1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void updateSpeed(int var0) {
        // Unit 1 keeps its timer length unchanged.
        if (var0 != 1) {
            int var1;
            int var2 = (var1 = getSlotField(var0, 9)) > 0 ? getStat(var1, 0) : 0;
            int var3 = 1;
            if (var2 >= 11 && var2 <= 16 && var2 != 12 && var2 != 14) {
                var3 = 2;
            }

            if (isLocked(var0)) {
                var3 <<= 1;
            }

            if (slowdownTicks > 0) {
                var3 <<= 1;
            }

            // The multiplier is 1, doubled for some object kinds, when locked and during slowdown,
            // and capped at 4. The result becomes the unit's full timer length in field 12.
            int var4 = getTypeStat(getSlotField(var0, 0), 1) * min(var3, 4) * 1000;
            int var5 = getSlotField(var0, 12);
            if (var4 != var5) {
                setSlotField(var0, 12, var4);
                // Rescales elapsed time so the fraction done stays about the same. Both values are
                // shifted down by 10 to keep the product inside int range, at some cost in
                // accuracy. For example, 8000 becoming 16000 with 2000 elapsed gives 2000 * 15 / 7
                // = 4285.
                setSlotField(var0, 11, getSlotField(var0, 11) * (var4 >> 10) / (var5 >> 10));
            }

        }
    }

    private static void updateAllSpeeds() {
        for (int var0 = 1; var0 <= 31; ++var0) {
            if (getSlotField(var0, 0) >= 5) {
                updateSpeed(var0);
            }
        }

    }

    private static void saveState2() {
        // Layout: 4 bytes of bitBuffer, then bitCount2 as an int, then the record count as a byte,
        // then 4 ints per map object record. loadState2 must read the same order.
        try {
            for (int var1 = 0; var1 < 4; ++var1) {
                outputStream.writeByte(bitBuffer[var1]);
            }

            outputStream.writeInt(bitCount2);
            outputStream.writeByte(bitPos);

            for (int var5 = 1; var5 <= bitPos; ++var5) {
                for (int var2 = 0; var2 < 4; ++var2) {
                    outputStream.writeInt(getStat(var5, var2));
                }
            }
        } catch (Exception var4) {
        }

    }

    /**
     * Errors are swallowed, so a short stream leaves the fields read so far in place.
     */
    private static void loadState2() {
        try {
            for (int var2 = 0; var2 < 4; ++var2) {
                bitBuffer[var2] = inputStream.readByte();
            }

            bitCount2 = inputStream.readInt();
            bitPos = inputStream.readByte();

            for (int var5 = 1; var5 <= bitPos; ++var5) {
                for (int var3 = 0; var3 < 4; ++var3) {
                    addEntryAt(var5, var3, inputStream.readInt());
                }
            }
        } catch (Exception var4) {
        }

    }

    private static int getRank(int var0) {
        // Rank ids are 1-based.
        return rankTable[var0 - 1];
    }

    private static void addEntry(int var0, int var1, int var2) {
        // Appends a map object record: field 0 is the kind, 3 is x and 2 is y, as drawUnit reads
        // them.
        addEntryAt(++bitPos, 0, var2);
        addEntryAt(bitPos, 3, var0);
        addEntryAt(bitPos, 2, var1);
    }

    private static int getStat(int var0, int var1) {
        // Map object records are 1-based, 4 ints each.
        return bombTimers[(var0 - 1 << 2) + var1];
    }

}
