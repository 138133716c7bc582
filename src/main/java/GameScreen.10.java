import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas. This section lays out rich text into lines, scrolls through it and draws the visible page,
// including the inline icons and score values that the text refers to.
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int frameCounter;
    private static int cursorIndex;
    private static byte[] iendType = "IEND".getBytes();
    private static int alignment;
    private static int stepIndex = 0;
    private static int stepCount = 0;
    private static int screenState;

    // current clip rectangle
    private static int clipX;
    private static int clipY;
    private static int clipW2;
    private static int clipH2;

    private static int currentTime;
    private static int frameDelta2;
    private static int lastFrameTime;
    private static int frameCount;
    private static byte[] flagBytes;
    private static int[] valueTable;
    private static boolean finishing;
    private static Graphics screenGraphics;
    private static boolean inGame;
    private static boolean paused3;
    private static int[] slotValues = new int[9];
    private static int itemTotal;
    private static int itemLimit;
    private static int scoreValue;

    private static int blinkTimer;// current scroll position (fixed point, 10 fraction bits)
    private static int animPhase2;// scroll position at the start of the current scroll
    private static int scrollDuration;
    private static int scrollStartTime;
    private static int incomeRate;// distance of the current scroll
    private static int anchorX;// scroll speed
    private static int anchorY;// time not yet spent on the scroll speed

    private static int animPhase3;
    private static int archiveIndex;

    private static String playerName2;// text being laid out and drawn

    // Text runs, 6 shorts each: start, length, x, y, width, font height.
    // Negative entries switch the font (-(n + 1)) or the color (-(n + 1 + 16383)).
    private static short[] itemCounts = new short[1800];
    private static short[] spriteIndex = new short[300];// top y of each laid-out line
    // Inline frames, 4 shorts each: id, x, y, height.
    private static short[] frameDelays = new short[80];
    private static int mapWidth;// count of text run shorts used
    private static int imageEntries;// count of frame shorts used
    private static int comboCount2;// count of lines that can be scrolled to
    private static int animPhase4;// count of lines

    private static int camY;// height of the text area
    private static int hintCount;// total pixel height of the text
    private static int shakeTicks;
    private static int bestScore2;
    private static int cursor;
    private static int maxLines;
    private static int colSpan;// number of pages
    private static int discardCount;// last line that can be scrolled to

    private static int elapsed;
    private static int hitCount;
    private static int lastKey;
    private static String statusText2;
    private static boolean isWaiting;

    private static int comboLength;
    private static int cachedLevel;
    private static int cachedTileSet;
    private static int difficultyLevel;
    private static int bestTime;
    private static int marketCount;

    private static int boxX;
    private static int boxY;
    private static int barWidth;
    private static int boxHeight;
    private static int barValue;
    private static int barY;
    private static int textWidth;// widest laid-out line
    private static int textState;
    private static int accuracy;// current line index
    private static boolean dirty;// true once the text has been laid out

    private static int[] bombTimers;
    private static int baseScore;
    private static int bestCombo;
    private static int coinCount2;
    private static int bestScore3;

    private static int[] statTable;
    private static int[] bonusTable;

    private static int displayedValue;
    private static boolean compactLayout;

    private static int[] effectParams;

    private static int displayMode;
    private static int effectIndex;
    private static int effectLevel;
    private static boolean effectActive;

    private static void advanceScroll() {
        if (playerName2 == null) {
            return;
        }
        // A zero duration means no timed scroll; the check also keeps the divisions below from
        // dividing by zero.
        if (scrollStartTime + scrollDuration > currentTime && scrollDuration != 0) {
            // eased scroll: slow at both ends of the animation
            int elapsedTime = currentTime - scrollStartTime;
            // Quadratic ease in and out over the whole duration. With duration 200 (half 100):
            // elapsed 20 gives position 4, elapsed 100 gives 100, elapsed 180 gives 196, so
            // position runs 0..duration.
            int offset = elapsedTime - (scrollDuration >> 1);
            int distance = offset < 0 ? -offset : offset;
            int remaining = (scrollDuration >> 1) - distance;
            int eased = remaining * remaining / (scrollDuration >> 1);
            int progress = (scrollDuration >> 1) - eased;
            if (offset < 0) {
                progress = -progress;
            }
            int position = progress + (scrollDuration >> 1);
            // position * incomeRate must fit in an int: at duration 250 the distance may be at
            // most about 8.5 million fixed units (about 8300 pixels).
            blinkTimer = animPhase2 + position * incomeRate / scrollDuration;
            return;
        }

        // Momentum: one step per 10 time units of accumulated frame time, any remainder kept in
        // anchorY. Each step scales speed by 920/1024 (1000 becomes 898) and stops it once its
        // size is below 10.
        if (anchorX != 0) {
            anchorY += frameDelta2;
            while (anchorY > 10) {
                // The start position moves with the current one during momentum.
                animPhase2 = blinkTimer += anchorX;
                if ((anchorX = anchorX * 920 >> 10) > -10 && anchorX < 10) {
                    anchorX = 0;
                }
                // Clamp after every step so momentum never accumulates beyond the ends.
                clampScroll();
                anchorY -= 10;
            }
        } else {
            blinkTimer = animPhase2 + incomeRate;
        }

        clampScroll();

        // blinkTimer >> 10 is the position in pixels; the current line is the one whose top is at
        // or above it and whose next line's top is below it. Only scrollable lines are checked;
        // otherwise accuracy keeps its value.
        for (int i = 0; i < comboCount2; i++) {
            if (spriteIndex[i] <= blinkTimer >> 10 && spriteIndex[i + 1] > blinkTimer >> 10) {
                accuracy = i;
                return;
            }
        }
    }

    private static void setTargetLine(int targetLine, boolean update) {
        if (update) archiveIndex = targetLine;
        animPhase3 = targetLine;
    }

    /**
     * Lays inStr out into text runs, inline frames and line tops within width maxW. Capacity is
     * 300 runs (minus font and color entries), 20 frames and 300 line tops; more throws
     * ArrayIndexOutOfBoundsException. Coordinates are stored as shorts, so they must stay below
     * 32768. With flag set the arguments are kept for reuse. isState starts centered.
     */
    private static void loadText(int s, int type, String inStr, int maxW, int maxH, boolean flag, boolean isState) {
        accuracy = 0;
        animPhase4 = 0;
        blinkTimer = 0;
        startTimer(0, 0);

        // Truncating to int is harmless: the int cast of the difference below keeps only the low
        // 32 bits, which is the elapsed time.
        int lastTime = (int) System.currentTimeMillis();

        // paintPage draws nothing while this is false, so a frame flushed during layout never
        // reads half-built arrays.
        dirty = false;

        if (flag) {
            bestScore2 = s;
            elapsed = type;
            hitCount = maxW;
            lastKey = maxH;
            statusText2 = inStr;
            isWaiting = isState;
        }
        shakeTicks = s;
        playerName2 = null;
        playerName2 = inStr;
        camY = maxH;

        mapWidth = 0;
        comboCount2 = 0;
        textWidth = 0;
        cursor = -1;

        int colorCount = 0;
        int i = 0;
        int startX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(type);
        int space = measureText(type, " ");
        int lineHeight = 0;
        int mode = isState ? 2 : 0;
        spriteIndex[0] = 0;
        int lineCount2 = 1;
        int x = 0;
        int lim = maxW;
        int frameItemCount = 0;
        int wrapLeft = 0;
        int wrapRight = maxW;
        int wrapBottom = -1;// bottom of a floating frame that text wraps around
        int vFrameStart = 0;
        int hFrameStart = 0;
        int wordWidth = 0;
        int vItemStart = 0;
        int alignChanged = 0;
        int hItemStart = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextMode = mode;
        int len = inStr.length();

        while (i < len) {
            // A long layout still updates the screen every 250 ms, except while a game is paused.
            if ((!inGame || !paused3 && inGame) && (int) (System.currentTimeMillis() - lastTime) > 250) {
                finishing = true;
                flushFrame();
                lastTime = (int) System.currentTimeMillis();
            }

            char ch = inStr.charAt(i);
            i++;
            int lineBreak = 0;
            int newLine = 0;
            switch (ch) {
                case '\n':
                    // An explicit newline ends the wrap: after lineHeight is added, the next line
                    // starts at the float's bottom at full width.
                    if (lineY < wrapBottom - lineHeight) {
                        lineY = wrapBottom - lineHeight;
                    }
                    wrapBottom = -1;
                    lineBreak = 1;
                    newLine = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // tag with a decimal argument ending in ':'
                    int tagStart = i - 1;
                    int tagValue = 0;
                    // Only digits are expected before ':'; a tag with no ':' before the end of the
                    // text throws StringIndexOutOfBoundsException.
                    for (; inStr.charAt(i) != ':'; i++) {
                        tagValue = tagValue * 10 + (inStr.charAt(i) - 48);
                    }
                    i++;

                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // The + 1 keeps code 0 negative; a zero or positive entry would be
                            // read as the start of a text run.
                            itemCounts[colorCount++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        itemCounts[colorCount++] = (short) -(tagValue + 1);
                        type = toPaletteIndex(tagValue);
                        space = measureText(type, " ");
                        fontHeight = getFontHeight(type);
                        // A font change before anything is placed sets the line height; after that
                        // only placed items can raise it.
                        if (x == lineStartX) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }

                    // Width comes from the high 16 bits, height from the low 16.
                    int info = encodeItemInfo(s, tagValue);
                    int imageWidth = info >> 16 & 0xffff;
                    int imageHeight = info & 0xffff;

                    if (ch == '\u0019') { // inline frame
                        startX = x;
                        // An inline frame that does not fit is moved to the next line by
                        // re-reading its tag there, unless it is wider than a whole line, in which
                        // case it is placed and overflows.
                        if ((x += imageWidth) > lim && maxW >= imageWidth) {
                            i = tagStart;
                            lineBreak = 1;
                            x -= imageWidth;
                            break;
                        }
                        frameDelays[frameItemCount++] = (short) tagValue;
                        frameDelays[frameItemCount++] = (short) startX;
                        frameDelays[frameItemCount++] = (short) lineY;
                        frameDelays[frameItemCount++] = (short) imageHeight;
                        if (lineHeight < imageHeight) {
                            lineHeight = imageHeight;
                        }
                        lineEndX = x;
                        if (i == len) {
                            lineBreak = 1;
                        }
                        break;
                    }

                    // floating frame, only at the start of a line
                    if (x == 0) {
                        switch (mode) {
                            case 0: // left
                                startX = 0;
                                wrapLeft = imageWidth;
                                x = imageWidth;
                                break;
                            case 1: { // right
                                int rightX = maxW - imageWidth;
                                startX = rightX;
                                wrapRight = rightX;
                                lim = rightX;
                                break;
                            }
                            case 2: // center
                                startX = (maxW - imageWidth) / 2;
                                lineHeight = imageHeight;
                                lineBreak = 1;
                                newLine = 1;
                                // A centered float fills its own lines; extra line tops every
                                // fontHeight let line scrolling pass through it. fontHeight 12 and
                                // height 40 add tops at +12, +24 and +36; the line break then adds
                                // +40.
                                for (int adv = fontHeight; adv < imageHeight; adv += fontHeight) {
                                    spriteIndex[lineCount2] = (short) (lineY + adv);
                                    lineCount2++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = x;
                        // Text wraps beside the float until a line starts more than 2 pixels below
                        // its bottom.
                        wrapBottom = lineY + imageHeight + 2;
                        frameDelays[frameItemCount++] = (short) tagValue;
                        frameDelays[frameItemCount++] = (short) startX;
                        frameDelays[frameItemCount++] = (short) lineY;
                        frameDelays[frameItemCount++] = (short) imageHeight;
                        // The float is placed before these markers, so neither vertical centering
                        // nor horizontal alignment moves it.
                        vFrameStart = frameItemCount;
                        hFrameStart = frameItemCount;
                        break;
                    }

                    lineBreak = 1;
                    newLine = 1;
                    i = tagStart;
                    break;
                }
                case '\u0014': // LEFT
                case '\u0015': // RIGHT
                case '\u0016': // CENTER
                    alignChanged = 1;
                    nextMode = ch - 20;
                    // Changing alignment mid-line closes the line when leaving center, or in state
                    // text when going from right to left.
                    if (isState && mode == 1 && nextMode == 0 && x > lineStartX) lineBreak = 1;
                    if (mode == 2 && nextMode != 2 && x > lineStartX) lineBreak = 1;
                    break;
                case ' ':
                    // Spaces count only after something is placed, and a run of spaces collapses
                    // into one.
                    if (x > lineStartX) x += space;
                    while (i < len && inStr.charAt(i) == ' ') i++;
                    break;
                default: {
                    i--;
                    int wordStart = i;
                    int lastBreak = -1;
                    int avail = lim - x;
                    int breakAfter = 0;
                    int wrapWidth = wrapRight - wrapLeft;

                    // Scans to the next break character (space, newline, tab, tags 19..28 or end).
                    // A run may hold several space-separated words while they fit; a break other
                    // than a space ends it with its trailing spaces trimmed.
                    for (; i <= len; i++) {
                        int c = i == len ? -1 : (int) inStr.charAt(i);
                        if (c == 32 || c == 10 || c == 9 || c >= 19 && c <= 28 || c == -1) {
                            int w = measureText(type, inStr.substring(wordStart, i));
                            if (w > avail) {
                                if (lastBreak >= 0) {
                                    i = lastBreak;
                                    // Break the line after this run when the rest of the word
                                    // would fit on a fresh line.
                                    if (c == 32 && w - wordWidth < wrapWidth) {
                                        breakAfter = 1;
                                    }
                                    break;
                                }
                                // A word that would fit on a full line but not in the rest of this
                                // one goes to the next line.
                                if (avail < wrapWidth && w < wrapWidth) {
                                    i = wordStart;
                                    lineBreak = 1;
                                    break;
                                }
                                // the word is wider than a whole line: split it
                                i = wordStart + 1;
                                int partWidth = measureText(type, inStr.substring(wordStart, i));
                                int prevWidth = partWidth;
                                for (; partWidth < avail; partWidth = measureText(type, inStr.substring(wordStart, i))) {
                                    i++;
                                    prevWidth = partWidth;
                                }
                                wordWidth = prevWidth;
                                // Not even one character fits: break the line if it would fit on a
                                // fresh one, otherwise place one character anyway so the loop
                                // always advances.
                                if (wordStart == --i) {
                                    if (partWidth < wrapWidth) {
                                        lineBreak = 1;
                                        break;
                                    }
                                    i++;
                                    wordWidth = measureText(type, inStr.substring(wordStart, i));
                                }
                                break;
                            }
                            lastBreak = i;
                            wordWidth = w;
                            if (c != 32) {
                                while (inStr.charAt(i - 1) == ' ') i--;
                                wordWidth = i > wordStart ? measureText(type, inStr.substring(wordStart, i)) : 0;
                                break;
                            }
                        }
                    }

                    if (lineBreak == 0) {
                        startX = x;
                        lineEndX = x += wordWidth;
                        itemCounts[colorCount++] = (short) wordStart;
                        itemCounts[colorCount++] = (short) (i - wordStart);
                        itemCounts[colorCount++] = (short) startX;
                        itemCounts[colorCount++] = (short) lineY;
                        itemCounts[colorCount++] = (short) wordWidth;
                        itemCounts[colorCount++] = (short) fontHeight;
                        if (breakAfter != 0) {
                            lineBreak = 1;
                        }
                        if (lineHeight < fontHeight) {
                            lineHeight = fontHeight;
                        }
                    }
                    break;
                }
            }

            if (i == len) {
                lineBreak = 1;
            }

            // horizontal alignment of the finished part of the line
            if (alignChanged != 0 || lineBreak != 0) {
                if (textWidth < x) textWidth = x;

                if (mode != 0) {
                    // Right and center alignment shift the finished part of the line; center
                    // rounds up, so lim 170 and lineEndX 101 shift by 35. Font and color entries
                    // are one short, hence the different steps.
                    int shift = lim - lineEndX;
                    if (mode == 2) shift = (shift + 1) / 2;
                    while (hItemStart < colorCount) {
                        if (itemCounts[hItemStart] >= 0) {
                            itemCounts[hItemStart + 2] += shift;
                            hItemStart += 6;
                            continue;
                        }
                        hItemStart++;
                    }
                    for (; hFrameStart < frameItemCount; hFrameStart += 4) {
                        frameDelays[hFrameStart + 1] += shift;
                    }

                    // This x and lim matter only when the alignment changes without a line break;
                    // a break resets both below.
                    if (mode == 1) {
                        textWidth = lim;
                        x = lineStartX;
                        lim = lineStartX + shift;
                    } else if (nextMode == 1) {
                        x = lineEndX;
                    } else {
                        x = lineStartX;
                        lim -= lineEndX;
                    }
                } else {
                    hItemStart = colorCount;
                    hFrameStart = frameItemCount;
                }
                lineStartX = x;
                alignChanged = 0;
                mode = nextMode;
            }

            // vertical centering within the line and start of the next line
            if (lineBreak != 0) {
                while (vItemStart < colorCount) {
                    if (itemCounts[vItemStart] >= 0) {
                        // Vertically center each item in the line: line height 20 and font height
                        // 12 move the item down 4.
                        itemCounts[vItemStart + 3] += (lineHeight - itemCounts[vItemStart + 5]) / 2;
                        vItemStart += 6;
                        continue;
                    }
                    vItemStart++;
                }
                for (; vFrameStart < frameItemCount; vFrameStart += 4) {
                    frameDelays[vFrameStart + 2] += (lineHeight - frameDelays[vFrameStart + 3]) / 2;
                }

                lineY += lineHeight;
                lineHeight = fontHeight;

                // Once below the float, the line gets the full width again; otherwise the wrap
                // margins stay.
                if (lineY > wrapBottom) {
                    x = 0;
                    lim = maxW;
                    wrapLeft = 0;
                    wrapRight = maxW;
                } else {
                    x = wrapLeft;
                    lim = wrapRight;
                }
                lineStartX = x;
                lineEndX = x;

                // A top is also recorded after the last line, so the last entry is the total
                // height.
                spriteIndex[lineCount2] = (short) lineY;
                lineCount2++;
            }
        }

        // Extend the text so a float hanging below the last line is fully inside it.
        while (lineY <= wrapBottom) {
            lineY += fontHeight;
            spriteIndex[lineCount2] = (short) lineY;
            lineCount2++;
        }

        hintCount = lineY;

        mapWidth = colorCount;
        imageEntries = frameItemCount;
        animPhase4 = lineCount2;

        // Walk back from the last line top to find the first line from which the rest of the text
        // fits in maxH; lines after it are never scrolled to. With tops 0,12,24,36,48 and maxH 30
        // the walk stops at line 1 (48 - 12 = 36 > 30), so get becomes 3 and line 2 is the last
        // reachable. If everything fits, get ends at 1.
        int get = lineCount2;
        while (get > 1) {
            get--;
            if (spriteIndex[animPhase4 - 1] - spriteIndex[get - 1] > maxH) {
                get++;
                break;
            }
        }

        comboCount2 = get;

        dirty = true;
        finishing = false;
    }

    /**
     * Draws the laid-out runs and frames at ox, oy, scrolled by scroll pixels. Clip and color are
     * restored at the end.
     */
    private static void paintPage(int font, int ox, int oy, int scroll) {
        if (!dirty) {
            return;
        }

        int origColor = screenGraphics.getColor();
        int baseFont = font;
        int i = 0;

        int cx1 = clipX;
        int cy1 = clipY;
        int cx2 = clipW2;
        int cy2 = clipH2;

        int right = cx1 + cx2;
        int bottom = cy1 + cy2;
        int top = oy - 1;
        // Bottom of the clip is the box height minus twice the vertical text offset. With oy 50,
        // boxHeight 100 and offset 10: top 49, bottom 131.
        int textBottom = top + boxHeight - (barY - boxY << 1) + 2;
        int x1 = cx1 < 0 ? 0 : cx1;
        int y1 = top > cy1 ? top : cy1;

        setClipRect(x1, y1, (176 < right ? 176 : right) - x1, (textBottom < bottom ? textBottom : bottom) - y1);

        int delta2 = scroll;
        int limit = cursor >= 0 ? (int) spriteIndex[cursor] : camY + 1;
        int maxScroll;
        // The scroll is capped only when the text is taller than the area.
        if ((maxScroll = hintCount - camY) > 0 && scroll > maxScroll) {
            delta2 = maxScroll;
        }

        while (i < mapWidth) {
            if (itemCounts[i] < 0) {
                int code = -itemCounts[i] - 1;
                if (code < 16383) {
                    // Font code 0 returns to the font passed in; color code 0 to the color in use
                    // on entry.
                    font = code == 0 ? baseFont : toPaletteIndex(code);
                } else {
                    code -= 16383;
                    int col;
                    if (code == 0) {
                        col = origColor;
                    } else {
                        switch (code) {
                            case 1:
                                col = 16777215;
                                break;
                            case 2:
                                col = 16365546;
                                break;
                            case 3:
                                col = 16274126;
                                break;
                            default:
                                col = 0;
                                break;
                        }
                    }
                    screenGraphics.setColor(col);
                }
                i++;
                continue;
            }

            int sy2;
            // Runs are stored line by line, so the first one at or below the limit ends the loop.
            if ((sy2 = itemCounts[i + 3] - delta2) >= limit) {
                break;
            }

            // Runs partly above the area are drawn; a non-visible run at or below the top is below
            // the area, so later ones are too.
            if (sy2 > -itemCounts[i + 5] && sy2 <= camY) {
                int y = sy2 + oy;
                int x = ox + itemCounts[i + 2];
                short st = itemCounts[i];
                drawText(font, playerName2.substring(st, st + itemCounts[i + 1]), x, y, 20);
            } else if (sy2 >= 0) {
                break;
            }
            i += 6;
        }

        int sy2;
        for (int f = 0; f < imageEntries && (sy2 = frameDelays[f + 2] - delta2) < limit; f += 4) {
            if (sy2 >= -frameDelays[f + 3] && sy2 < camY) {
                int x = ox + frameDelays[f + 1];
                short id = frameDelays[f];
                int y = sy2 + oy;

                int state;
                if ((state = displayMode) == 1) {
                    // Half the height difference between fonts 3 and 5, so the font-5 value sits
                    // centered in a font-3 line.
                    int dh = (getFontHeight(3) - getFontHeight(5)) / 2;
                    switch (id) {
                        case 1:
                            // This widened clip stays in effect for the rest of this call.
                            setClipRect(0, 0, 176, 220);
                            y -= 23;
                            drawFrame(897, x, y, 17, 0);
                            if (effectIndex >= 6) {
                                y += 20;
                                drawFrame(effectParams[4], x, y, 3, 0);
                                if (effectActive) {
                                    effectActive = false;
                                    drawTiles(61, x, y, getFrameWidth(effectParams[4]) << 1, getFrameHeight(effectParams[4]) << 1, 400, 1000, true);
                                }
                            }
                            break;
                        case 3:
                            if (effectIndex >= 1) {
                                // effectLevel is a fraction with 14 bits (16384 is whole): while
                                // effectIndex is at this item's stage the value counts up,
                                // afterwards it shows in full. 8192 on 300 gives 150. The product
                                // overflows for values above 131071.
                                drawText(5, formatCount((effectIndex == 1 ? effectLevel : 16384) * baseScore >> 14), x, y + dh, 20);
                            }
                            break;
                        case 4:
                            if (effectIndex >= 2) {
                                drawText(5, formatCount((effectIndex == 2 ? effectLevel : 16384) * bestCombo >> 14), x, y + dh, 20);
                            }
                            break;
                        case 5:
                            drawProgressBar(y);
                            break;
                        case 6:
                            if (effectIndex >= 3) {
                                drawText(5, formatCount(baseScore + bestCombo), x, y + dh, 20);
                            }
                            break;
                        case 8:
                            drawFrame(1443, x, y, 20, 0);
                            break;
                        case 9:
                            if (effectIndex >= 4) {
                                drawText(3, "" + bestScore3, x, y, 20);
                            }
                            break;
                        case 10:
                            drawFrame(1444, x, y, 20, 0);
                            break;
                        case 11:
                            if (effectIndex >= 5) {
                                int level = effectIndex == 5 ? effectLevel : 16384;
                                drawText(3, "" + (level * coinCount2 >> 14), x, y, 20);
                            }
                            break;
                        case 19:
                            if (!compactLayout && effectIndex >= 6) {
                                drawPanel(effectIndex == 6 ? effectLevel : 16384, x, y);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (state == 2) {
                    int bestScore = baseScore + bestCombo;
                    switch (id) {
                        case 1:
                            drawText(5, formatCount(bestScore), x, y, 17);
                            break;
                        case 2:
                            // The remaining amount never shows below zero.
                            drawText(5, formatCount(max(0, bestScore - displayedValue)), x, y, 17);
                            break;
                        default:
                            break;
                    }
                } else if (state == 3 && id >= 1 && id <= 21) {
                    int iid;
                    drawFrame(iid = getSlotTileId(id - 1), x, y, 20, 0);
                    if (effectActive) {
                        // Cleared here, so the burst is drawn only once per activation.
                        effectActive = false;
                        drawTiles(61, x + getFrameWidth(iid) / 2, y + getFrameHeight(iid) / 2, getFrameWidth(iid), getFrameHeight(iid), 400, 1000, true);
                        getFrameHeight(iid);
                        drawTilesAt(62, 88, y + getFrameHeight(iid) / 2, 50, 50, 2000, 500, 20);
                    }
                }

                if (id >= 31 && id <= 42 && (!paused3 && inGame || !inGame)) {
                    // Ids 31..42 map one to one onto frames 1607..1618.
                    drawFrame(id + 1607 - 31, x, y, 20, 0);
                }

                switch (id) {
                    case 20: {
                        int stId;
                        if ((stId = getStateItemId()) > -1) {
                            if (stId == 893) {
                                drawFrame(stId, x, y + 12, 20, 0);
                                drawSlotIcon(1366, x + 4, y + 3 + 5, 1);
                                for (int j = 4; j >= 0; j--) {
                                    drawFrame(j < 1 ? 1408 : 1412, x + 4 + (j * 3 - 5), y + 5, 17, 0);
                                }
                                break;
                            }
                            drawFrame(stId, x, y, 20, 0);
                        }
                        break;
                    }
                    case 43:
                        if (statTable[((compactLayout ? (byte) -1 : flagBytes[5]) - 1) * 3 + 2] > 0) {
                            drawFrame(835, x, y, 20, 0);
                            break;
                        }
                        if (getSlotTotal(compactLayout ? -1 : (int) flagBytes[5]) >= getThreshold(compactLayout ? -1 : (int) flagBytes[5], 2)) {
                            drawFrame(834, x, y, 20, 0);
                            break;
                        }
                        if (getSlotTotal(compactLayout ? -1 : (int) flagBytes[5]) > 0) {
                            drawFrame(833, x, y, 20, 0);
                        }
                        break;
                    case 44:
                        drawFrame(846, x, y, 20, 0);
                        break;
                    case 45:
                        drawFrame(848, x, y, 20, 0);
                        break;
                    case 46:
                        drawFrame(1438, x, y, 20, 0);
                        break;
                    case 47:
                        drawFrame(1441, x, y, 20, 0);
                        break;
                    case 99:
                        drawProgressBar(y);
                        break;
                    case 103:
                        drawFrame(851, x, y, 20, 0);
                        break;
                    case 105:
                        drawFrame(851, x, y, 20, 0);
                        break;
                    case 107:
                        drawFrame(853, x, y, 20, 0);
                        break;
                    case 108:
                        drawFrame(853, x, y, 20, 0);
                        break;
                    case 109:
                        drawFrame(854, x, y, 20, 0);
                        break;
                    case 120:
                        drawFrame(881, x, y, 20, 0);
                        break;
                    default:
                        break;
                }
            } else if (sy2 >= 0) {
                break;
            }
        }

        setClipRect(cx1, cy1, cx2, cy2);
        screenGraphics.setColor(origColor);
    }

    /**
     * Lays the text out in font 3, 2 pixels narrower than the box, then counts pages and places
     * the box. maxLines is at least 1.
     */
    private static void layoutText(int s, String inStr, int left, int top, int width, int height, int ox, int oy, int align, boolean isBack) {
        boolean store = true;
        int font = 3;
        loadText(-1, font, inStr, width - 2, height, store, true);
        if ((maxLines = height / getFontHeight(font)) < 1) {
            maxLines = 1;
        }

        colSpan = 1;
        // A line whose top is camY or more below the page start begins the next page with the line
        // before it, the one cut off at the bottom. With camY 30 and tops 0,12,24,36,48 there are
        // 2 pages, the second starting at line 2. accuracy is only a scratch value here.
        for (int i = 1; i < animPhase4; i++) {
            if (spriteIndex[i] - spriteIndex[accuracy] >= camY) {
                accuracy = i - 1;
                colSpan++;
            }
        }

        discardCount = comboCount2 - 1;

        boxX = left;
        boxY = top;
        barWidth = width;
        boxHeight = height;
        barValue = boxX;
        barY = boxY;

        int textHeight;
        if ((textHeight = hintCount) < boxHeight) {
            // Text shorter than the box is centered in it: box 100 and text 60 move it down 20.
            barY += boxHeight - textHeight >> 1;
        }

        // align flags: 1 and 2 horizontal, 4 and 8 vertical (single page only)
        if (align != 0) {
            if (colSpan == 1) {
                int spare = height - textHeight;
                // With both flags the box shrinks to the text around its center; a negative spare
                // grows it.
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += spare >> 1;
                    boxHeight -= spare;
                } else if ((align & 4) != 0) {
                    boxY = barY = boxY + boxHeight - textHeight;
                    boxHeight = textHeight;
                } else if ((align & 8) != 0) {
                    barY = boxY;
                    boxHeight = textHeight;
                }
            }
            int spareWidth = width - textWidth;
            // With width 170 and textWidth 110: both flags center a 110-wide box at +30; 1 alone
            // moves right 30 and narrows by 30; 2 alone only narrows by 30.
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += spareWidth >> 1;
                barWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                boxX += spareWidth >> 1;
                barWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                barWidth -= spareWidth >> 1;
            }
        }

        boxX = boxX;
        boxY = boxY;
        barWidth = barWidth;
        boxHeight = boxHeight;
        textState = 3;
        accuracy = 0;

        comboLength = boxX;
        cachedLevel = boxY;
        cachedTileSet = barWidth;
        difficultyLevel = boxHeight;
        bestTime = barValue;
        marketCount = barY;
    }

    private static boolean handleKey(int key) {
        // snap back to the current line when stopped between two lines
        if (key == 4 && (blinkTimer & 0x3ff) != 0 && !isTimerElapsed()) {
            startTimer(250, -(blinkTimer - (spriteIndex[accuracy] << 10)));
            return true;
        }

        // Key 2 moves to the next line, key 4 to the previous; at either end nothing starts and
        // false is returned.
        if (key == 2 && ++accuracy > discardCount) {
            accuracy = discardCount;
            return false;
        }
        if (key == 4 && --accuracy < 0) {
            accuracy = 0;
            return false;
        }

        // Distance in fixed point: line top 24 from 12 pixels is 24576 - 12288 = 12288.
        startTimer(250, (spriteIndex[accuracy] << 10) - blinkTimer);
        return true;
    }
}
