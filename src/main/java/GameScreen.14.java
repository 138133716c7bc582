import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 游戏主画布类，负责游戏的渲染和交互
 * 这是个非常大的类
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] pixelBuffer;
    private static int pixelWidth;
    private static int pixelHeight;
    private static byte[] iendChunk = "IEND".getBytes();
    private static byte[] idatChunk = "IDAT".getBytes();
    private static int chunkLength;
    private static int chunkOffset = 0;
    private static int chunkCrc = 0;
    /** 当前裁剪区域 */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int screenWidth;
    private static int screenHeight;
    /** 上一帧经过的毫秒数 */
    private static int frameDelta;
    private static int frameTime;
    private static int lastFrameTime;
    private static int frameCount;
    private static byte[] saveData;
    private static DataInputStream resourceStream;
    private static String[] texts = new String[429];
    private static Image bufferImage;
    private static Graphics graphics;
    private static ByteArrayOutputStream recordBuffer;
    private static DataOutputStream recordOut;
    private static DataInputStream recordIn;
    private static boolean levelLoaded;
    private static boolean backgroundStatic;
    private static boolean screenStackActive;
    private static int keyState;
    private static int[] screenStack = new int[5];
    private static int screenStackTop;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int keyPressed;
    private static int keyReleased;
    private static int keyRepeat;
    private static int dialogState;
    private static int dialogTimer;
    private static int scrollOffset;
    private static int scrollTarget;
    private static String[] menuItems;
    private static int pointerX;
    private static int pointerY;
    private static short[] tileCache = new short[300];
    private static String statusText;
    private static byte[] resourceData;
    private static int[] packedPositions;
    private static int elapsedMillis;
    private static int[] cameraTarget;
    /** 摄像机位置，14 位定点数 */
    private static int[] cameraFixed;
    private static int[] cameraPosition;
    private static int[] viewOrigin;
    private static int[] pathBuffer;
    /** 光标位置，14 位定点数 */
    private static int[] cursorFixed;
    private static int[] cursorTarget;
    private static int[] rectA;
    private static int[] rectB;
    /** 标签槽位，每个占 3 个元素：精灵、打包坐标、标志 */
    private static int[] labelSlots;
    /** 单位属性，每个单位 35 个 */
    private static int[] unitAttributes;
    private static int[] unitFlags;
    private static int[] enemyStats;
    private static int[] unitBaseStats;
    /** 单位指令，每个单位 20 条，每条 3 个 short */
    private static short[] unitOrders;
    private static int mapWidth;
    private static byte[] mapTiles;
    private static int cursorTileX;
    private static int cursorTileY;
    private static int backgroundTimer;
    /** 512 项正弦表，幅度 16384 */
    private static short[] sineTable;
    private static boolean reducedEnemyStats;
    private static int enemyStatReduction;

    private static void drawCursor() {
        int tileX = cursorTileX;
        int tileY = cursorTileY;
        if (gameMode() == 5 || gameMode() == 6 || gameMode() == 10 || gameMode() == 8 || gameMode() == 7) {
            int x = (cursorFixed[0] >> 14) - cameraPosition[0];
            int y = (cursorFixed[1] >> 14) - cameraPosition[1];
            // On tile type 9 the cursor is drawn shifted 7 right and 18 up.
            if (mapTiles[tileX + tileY * mapWidth] == 9) {
                x += 7;
                y -= 18;
            }
            int timer;
            // While timer 83 runs, the cursor bobs sideways by up to 6 pixels.
            if ((timer = getTimer(83, 0)) > 0) {
                drawSprite(1427, x + (sineTable[timer * 2 >> 5 & 0x1ff] * 6 >> 14), y, 6, 0);
                return;
            }
            drawSprite(1426, x, y, 6, 0);
        }
    }

    private static void snapCursor() {
        cursorFixed[0] = cursorTarget[0] << 14;
        cursorFixed[1] = cursorTarget[1] << 14;
    }

    private static boolean isCursorMoving() {
        // Positions are 14-bit fixed point, so targets are shifted before comparing.
        if (cursorFixed[0] == cursorTarget[0] << 14 && cursorFixed[1] == cursorTarget[1] << 14) {
            return false;
        }
        return true;
    }

    private static void resetCamera() {
        if (levelLoaded) {
            // The target is updated before snapping, and the view origin before the camera
            // position, which subtracts viewOrigin[1].
            updateCameraTarget();
            snapCursor();
            updateViewOrigin();
            cameraFixed[0] = cameraTarget[0] << 14;
            cameraFixed[1] = cameraTarget[1] << 14;
            cameraPosition[0] = cameraTarget[0];
            cameraPosition[1] = cameraTarget[1] - viewOrigin[1];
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
        if (rect[1] < viewOrigin[1] - 3) {
            rect[1] = viewOrigin[1] - 3;
        } else if (rect[1] > 220 - height - -3) {
            rect[1] = 220 - height - -3;
        } else {
            insideY = true;
        }
        int barHeight = fontHeight(3);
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
                    drawSpan(x + width - column - length, y, x + width - column);
                } else {
                    drawSpan(x + column, y, x + column + length);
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
        return new StringBuffer().append(texts[41]).append(fillTemplate(number, texts[42])).toString();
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
        return formatText(alternate ? texts[77] : texts[76], parts);
    }

    private static void drawPanelRegion(int kind, int x, int y, int srcX, int srcY, int width, int height) {
        drawRegion(1483, x, y, 20, width, height, srcX, srcY);
    }

    private static void drawBackgroundGradient() {
        int steps = 27;
        int endColor = 15648761;
        int startColor = 8404891;
        int height = 220;
        int width = 176;
        int x = 0;
        int y = 0;
        fillGradient(0, 0, 176, 220, startColor, endColor, 27);
    }

    private static void drawSceneBackground() {
        drawBackgroundGradient();
        if ((screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 0 && backgroundStatic) {
            return;
        }
        if ((screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 0) {
            return;
        }
        // 每 25 毫秒推进一步
        backgroundTimer -= frameDelta;
        while (backgroundTimer < 0) {
            backgroundTimer += 25;
            stepBackground(1, 1);
        }
        updateBackground(1, 1);
        if ((screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 16 || (screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 15
                || (screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 17 || (screenStackActive && screenStackTop >= 0 ? screenStack[screenStackTop] : 0) == 5) {
            // Offset starts at 0 and steps 256, so each loop draws once on the 176-wide screen.
            for (int offset = 0; offset < 176; offset += 256) {
                drawSprite(729, 0, 182, 36, 0);
            }
            for (int offset = 0; offset < 176; offset += 256) {
                drawSprite(731, 0, 220, 36, 0);
            }
            drawSprite(733, 88, 220, 33, 0);
        }
    }

    private static void setSpriteRect(int[] rect, int sprite, int centerX, int centerY) {
        int frame;
        // Only the low 12 bits of the sprite pick the frame. Halves are rounded down, so odd sizes
        // sit one pixel lower and right.
        int width = frameWidth(frame = sprite & 0xfff);
        int height = frameHeight(frame);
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
        if ((flags & 0x10) != 0 && (timer = getTimer(84, flags >> 5)) >= 0 && (phase = (timer * 6 & 0x3fff) * 1500 >> 14) < 500) {
            int shake = (17 * sineTable[phase * 16384 / 500 >> 5 & 0x1ff] >> 14) * 75 / 100;
            if (x < 17) {
                x += max(0, shake);
            } else {
                x -= max(0, shake);
            }
        }
        drawSprite(sprite, x, y - 1, 3, 0);
        if ((flags & 1) != 0) {
            if (sprite >= 1347 && sprite <= 1355) {
                drawSprite(sprite + 1, x + 2, y + 7, 3, 0);
                return;
            }
            if (sprite >= 1357 && sprite <= 1367) {
                drawSprite(1368, x + 2, y + 7, 3, 0);
                return;
            }
        } else {
            if ((flags & 8) != 0) {
                int icon;
                // Bits 5..9 of flags select one of 32 icons starting at sprite 1413.
                if ((icon = 1413 + (flags >> 5 & 0x1f)) >= 0) {
                    drawSprite(icon, x, y - 1, 3, 0);
                }
                return;
            }
            if ((flags & 2) != 0) {
                if ((flags & 4) != 0) {
                    drawSprite(1410, x, y - 1, 3, 0);
                    return;
                }
                drawSprite(1408, x, y - 1, 3, 0);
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
                setSpriteRect(rectA, sprite, x, y);
                // Flag bit 1 marks a label that needed no moving to stay on screen; drawLabel then
                // draws its companion sprite.
                if (clampRectToScreen(rectA, 1)) {
                    flags |= 1;
                }
                int centerX = rectA[0] + rectA[2] / 2;
                int centerY = rectA[1] + rectA[3] / 2;
                labelSlots[slot] = sprite;
                // The center is packed with x in the high 16 bits and y in the low 16, which
                // readers sign-extend through a short cast.
                labelSlots[slot + 1] = packPoint(centerX, centerY);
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
                    setSpriteRect(rectA, labelSlots[base], packed >> 16, (short) packed);
                    int merged;
                    do {
                        merged = 0;
                        for (int other = index + 1; other <= lastIndex; other++) {
                            if ((usedMask & 1 << other) != 0 && (drawnMask & 1 << other) == 0) {
                                int otherBase = other * 3;
                                int otherPacked = labelSlots[otherBase + 1];
                                setSpriteRect(rectB, labelSlots[otherBase], otherPacked >> 16, (short) otherPacked);
                                // A label with sprite 1365 never absorbs others, though it can
                                // still join a group started by another label.
                                if (labelSlots[base] != 1365) {
                                    int[] group = rectA;
                                    int[] candidate = rectB;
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
                            if (17 > rectA[2] || groupHeight > rectA[3]) {
                                rectA[0] -= (17 - rectA[2]) / 2;
                                rectA[1] -= (groupHeight - rectA[3]) / 2;
                                rectA[2] = 17;
                                rectA[3] = groupHeight;
                                clampRectToScreen(rectA, 1);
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
                        int labelX = rectA[0] + 8;
                        int labelY = rectA[1] + 7;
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
            scale = 100 + (amplitude * (useCosine == 0 ? sineTable[angle >> 5 & 0x1ff] : sineTable[(angle >> 5) + 128 & 0x1ff]) >> 14);
        }
        return scale * 16384 / 100;
    }

    private static void drawTiledBackground() {
        for (int x = 0; x <= 176; x += 22) {
            for (int y = 0; y <= 220; y += 22) {
                drawSprite(27, x, y, 20, 0);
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
        int imageWidth = frameWidth(sprite);
        int imageHeight = frameHeight(sprite);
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
        drawRegion(sprite, x, y, 20, left, top, 0, 0);
        drawRegion(sprite, x + width - right, y, 20, right, top, imageWidth - right, 0);
        drawRegion(sprite, x, y + height - bottom, 20, left, bottom, 0, imageHeight - bottom);
        drawRegion(sprite, x + width - right, y + height - bottom, 20, right, bottom, imageWidth - right, imageHeight - bottom);
        tileRegion(sprite, x + left, y, innerWidth, top, left, top, left, 0);
        tileRegion(sprite, x, y + top, left, innerHeight, left, top, 0, top);
        tileRegion(sprite, x + width - right, y + top, right, innerHeight, right, top, imageWidth - right, top);
        tileRegion(sprite, x + left, y + height - bottom, innerWidth, bottom, left, bottom, left, imageHeight - bottom);
        if (!fillSolid) {
            tileRegion(sprite, x + left, y + top, innerWidth, innerHeight, left, top, left, top);
            return;
        }
        graphics.setColor(fillColor);
        graphics.fillRect(x + left, y + top, innerWidth, innerHeight);
    }

    private static void tileRegion(int sprite, int x, int y, int width, int height, int tileWidth, int tileHeight, int srcX, int srcY) {
        // Tile width and height must be positive when the region is not empty, or these loops
        // never end. Last tiles are cut to fit.
        for (int offsetY = 0; offsetY < height; offsetY += tileHeight) {
            for (int offsetX = 0; offsetX < width; offsetX += tileWidth) {
                drawRegion(sprite, x + offsetX, y + offsetY, 20, min(tileWidth, width - offsetX), min(tileHeight, height - offsetY), srcX, srcY);
            }
        }
    }

    private static void drawStrip(int kind, int x, int y, int height, int transform) {
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        setClip(x, y, 256, savedClipHeight);
        int stepWidth = frameWidth(895);
        for (int drawX = x; drawX < x + 256; drawX += stepWidth) {
            drawSprite(895, drawX, y, 20, transform);
        }
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    // 在居中区域内绘制文字，过宽时周期性滚动
    private static void drawScrollingText(String text, int font, int y, int width) {
        int textWidth = stringWidth(font, text);
        int x = 88 - width / 2;
        int savedClipX = clipX;
        int savedClipY = clipY;
        int savedClipWidth = clipWidth;
        int savedClipHeight = clipHeight;
        // The clip is restored on both return paths so callers keep their own clip.
        setClip(x, y, width, fontHeight(font) << 1);
        if (textWidth < width) {
            drawString(font, text, x, y, 20);
            setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            return;
        }
        int loopWidth = 0;
        int phase;
        // Text wider than the area holds still for 3 seconds, then scrolls by its width plus an
        // 11-pixel gap over 4 seconds; a second copy fills the gap behind it.
        if ((phase = elapsedMillis % 7000) >= 3000) {
            int scrollTime = phase - 3000;
            loopWidth = textWidth + 11;
            x -= loopWidth * (scrollTime % 4000) / 4000;
        }
        drawString(font, text, x, y, 20);
        int nextX;
        if (loopWidth > 0 && (nextX = x + loopWidth) < 176) {
            drawString(font, text, nextX, y, 20);
        }
        setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void saveUnits() {
        try {
            for (int unit = 1; unit <= 31; unit++) {
                if (getUnitAttribute(unit, 0) != 0) {
                    recordOut.writeByte(unit);
                    for (int index = 0; index < 35; index++) {
                        recordOut.writeInt(getUnitAttribute(unit, index));
                    }
                    // Each unit record is its id byte, 35 ints, then up to 20 orders of three
                    // shorts; a negative first short ends the list early and only that short is
                    // written. A list using all 20 orders has no terminator, and loadUnits reads
                    // the same way. A byte of -1 ends the whole save.
                    int offset = (unit - 1) * 3 * 20;
                    for (int order = 0; order < 20; order++) {
                        short value = unitOrders[offset];
                        recordOut.writeShort(value);
                        if (value < 0) {
                            break;
                        }
                        recordOut.writeShort(unitOrders[offset + 1]);
                        recordOut.writeShort(unitOrders[offset + 2]);
                        offset += 3;
                    }
                }
            }
            recordOut.writeByte(-1);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadUnits() {
        try {
            clearUnits();
            byte unit;
            // Units are cleared before reading, so an exception partway leaves only the units read
            // so far; the error is swallowed and the rest stay empty.
            while ((unit = recordIn.readByte()) != -1) {
                for (int index = 0; index < 35; index++) {
                    setUnitAttribute(unit, index, recordIn.readInt());
                }
                int offset = (unit - 1) * 3 * 20;
                for (int order = 0; order < 20; order++) {
                    short value = recordIn.readShort();
                    unitOrders[offset] = value;
                    if (value < 0) {
                        break;
                    }
                    unitOrders[offset + 1] = recordIn.readShort();
                    unitOrders[offset + 2] = recordIn.readShort();
                    offset += 3;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void clearUnits() {
        // unitFlags is cleared with the same index range, so it must be at least as long as
        // unitAttributes. Orders are reset to -1, the empty marker saveUnits stops on.
        for (int index = 0; index < unitAttributes.length; index++) {
            unitAttributes[index] = 0;
            unitFlags[index] = 0;
        }
        int length = unitOrders.length;
        for (int index = 0; index < length; index++) {
            unitOrders[index] = -1;
        }
    }

    private static int enemyStat(int type, int index) {
        // Enemy stats hold 16 entries per type, starting at type 5. Example: type 7, index 3 reads
        // entry 35.
        return enemyStats[(type - 5 << 4) + index];
    }

    private static int unitBaseStat(int type, int index) {
        int bonus = 0;
        // Type 1 gains save level * 18 on indices 0, 2, 4 and 6; level 2 adds 36.
        if ((index == 0 || index == 2 || index == 4 || index == 6) && type == 1) {
            bonus = (useSecondSlot() ? saveData[160] : saveData[14]) * 18;
        }
        // Base stats hold 13 entries per type, starting at type 1.
        return unitBaseStats[(type - 1) * 13 + index] + bonus;
    }

    private static int getUnitAttribute(int unit, int index) {
        // Units are numbered 1..31 with 35 attributes each; unit 0 would index before the array.
        return unitAttributes[(unit - 1) * 35 + index];
    }

    private static void setUnitAttribute(int unit, int index, int value) {
        unitAttributes[(unit - 1) * 35 + index] = value;
    }

    // 占用第一个空闲单位槽位，返回单位编号（1..31），没有空位时返回 -1
    private static int createUnit(int type) {
        for (int unit = 1; unit <= 31; unit++) {
            // Attribute 0 holds the type, and a zero type marks a free slot, so a type of 0 would
            // leave the slot looking empty.
            if (getUnitAttribute(unit, 0) == 0) {
                for (int index = 0; index < 35; index++) {
                    unitAttributes[(unit - 1) * 35 + index] = 0;
                }
                setUnitAttribute(unit, 0, type);
                int hitPoints = 100;
                if (type >= 5) {
                    setUnitAttribute(unit, 17, 5);
                    setUnitAttribute(unit, 19, 5);
                    setUnitAttribute(unit, 18, 5);
                    setUnitAttribute(unit, 16, -1);
                    setUnitAttribute(unit, 15, -1);
                    hitPoints = enemyStat(type, 3);
                    int stat = enemyStat(type, 1);
                    if (reducedEnemyStats) {
                        // When reduction is on, the stat never drops below 10.
                        stat = max(10, stat - enemyStatReduction);
                    }
                    // Attribute 12 scales with the stat and shrinks 10 per step of saveData[5].
                    // Example: saveData[5] = 20 and stat 30 give 800 * 30 = 24000.
                    setUnitAttribute(unit, 12, (1000 - saveData[5] * 10) * stat);
                } else if (type == 1) {
                    // Type 1 hit points grow 20 per level, from 100 at level 0 to 160 at level 3.
                    if ((useSecondSlot() ? saveData[160] : saveData[14]) == 1) {
                        hitPoints = 120;
                    } else if ((useSecondSlot() ? saveData[160] : saveData[14]) == 2) {
                        hitPoints = 140;
                    } else if ((useSecondSlot() ? saveData[160] : saveData[14]) == 3) {
                        hitPoints = 160;
                    }
                }
                int initialHitPoints = hitPoints;
                int createdUnit = unit;
                setUnitAttribute(unit, 8, initialHitPoints);
                return unit;
            }
        }
        return -1;
    }

    private static void setUnitHitPoints(int unit, int hitPoints) {
        setUnitAttribute(unit, 8, hitPoints);
    }
}
