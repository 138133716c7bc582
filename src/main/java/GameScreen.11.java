import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is held in static fields and shared by every instance; instance is the one repaint
 * requests go through.
 */
public final class GameScreen extends GameCanvas implements Runnable {

  private static int[] colorTable;

  private static int frameCounter;

  private static int cursorIndex;

  private static byte[] iendType;

  private static byte[] idatChunkType;

  private static byte[] inflateBuffer;

  private static byte[] imageBuffer;

  private static int fontSize;

  private static byte[] backBuffer2;

  private static Image[] frameImages;

  private static int frameIndex;

  private static int frameCounter2;

  private static int phase;

  private static int speedLevel;

  private static int currentSound;

  private static int elapsed;

  private static int lastKey2;

  private static int lastKey3;

  private static int clipX;

  private static int clipY;

  private static int clipW2;

  private static int clipH2;

  private static int speed;

  private static int animPhase4;

  private static int frameDelta2;

  private static int cursorX3;

  private static int animTick;

  private static int backgroundId;

  private static int cellCount;

  private static int startTime;

  private static byte[] dataBlock;

  private static short[] shortTable;

  private static boolean autoPlay;

  private static long lastTickMillis;

  private static boolean finishing;

  private static int selectedSlot;

  private static DataInputStream dataStream;

  private static String[] labels;

  private static int bonusCount;

  private static boolean flashing;

  private static Graphics screenGraphics;

  private static boolean frameReady;

  private static boolean canDraw;

  private static DataOutputStream outputStream;

  private static boolean paused3;

  private static boolean inGame;

  public static boolean paused;

  private static boolean drawn;

  private static boolean isEndingTurn;

  private static boolean busy;

  public static Thread gameThread;

  private static GameScreen instance;

  private static boolean blink;

  private static boolean hasSelection;

  private static int[] slotValues;

  private static int activeSlot;

  private static String statusText;

  private static int chapter;

  private static int[] itemIds;

  private static Sequence[] nodes;

  private static int bonus;

  private static int blinkTimer;

  private static int comboCount;

  private static short[] spriteIndex;

  private static int comboCount2;

  private static int boxX;

  private static int boxY;

  private static int attackPower;

  private static int barY;

  private static int barColor;

  private static String dialogTitle;

  private static int advanceTimeline;

  private static boolean gameOver;

  private static int maxTextLength;

  private static int laneCount;

  private static int animFrame;

  private static int charCycle;

  private static boolean hasInput;

  private static Random random;

  private static int[] attrSlots;

  private static int[] layerB;

  private static int[] cosTable2;

  private static int[] layerD;

  private static byte[] saveData;

  private static byte[] maskBuffer;

  private static int[] colorTable2;

  private static int[] clipRect;

  private static int idleTicks;

  private static Action[] sprites;

  private static int queueHead;

  private static int queueTail;

  private static int[] cameraPos;

  private static int[] cameraOffset;

  private static short[] buildQueue;

  private static boolean tutorialMode;

  private static int layoutH;

  private static int dialogIndex;

  private static int gridCols;

  private static int maxWidth;

  private static int[] statTable;

  private static int[] bestScores;

  private static int[] highlightIds;

  private static short[] sinTable;

  private static int firstItemFrame;

  private static int menuRowHeight;

  private static boolean[] achievedFlags;

  private static void updateScrollDelta(int targetR, int targetS) {
    final int dr = targetR - attackPower;
    final int ds = targetS - barY;
    attackPower = targetR;
    barY = targetS;
    // The box moves by the change in target, so it keeps the same offset from it.
    boxX += dr;
    boxY += ds;
  }

  private static String runDialog(final String text, final String title, final int x, final int y) {
    advanceTimeline = 27;
    maxTextLength = 8;
    if (title == null) {
      dialogTitle = "";
    } else {
      dialogTitle = title;
    }
    charCycle = 0;
    gameOver = true;
    hasInput = false;
    laneCount = -1;
    animFrame = animPhase4;
    final boolean savedInGame = inGame;
    inGame = false;
    resetKeys();
    drawn = true;
    isEndingTurn = true;
    // Blocks the calling thread until hasInput is set or gameThread is cleared; inGame is saved
    // above and restored afterwards.
    while (!hasInput && gameThread != null) {
      // While paused, polls every 100 ms and leaves once the thread is gone.
      while (paused) {
        try {
          Thread.sleep(100L);
        } catch (Exception ex) {
        }
        if (gameThread == null) {
          break;
        }
      }
      updateTiming();
      processKeys();
      if (gameThread == null) {
        break;
      }
      // Repeats repaint requests until canDraw is set and flashing stays false across a yield.
      do {
        instance.requestRepaint();
        flashing = false;
        try {
          Thread.yield();
        } catch (Exception ex) {
        }
      } while (!canDraw || flashing);
      drawn = false;
    }
    gameOver = false;
    inGame = savedInGame;
    // A null title comes back as "".
    return dialogTitle;
  }

  private static int charIndexOf(final int fontId, final char c) {
    // A font's characters span shortTable from its start offset up to the next font's start
    // offset; fontId counts from 3.
    for (int i = 0; i < shortTable[52 + (fontId + 1 - 3)] - shortTable[52 + (fontId - 3)]; i++) {
      if (shortTable[57 + (shortTable[52 + (fontId - 3)] + i)] == c) {
        return i;
      }
    }
    // A character missing from the font falls back to glyph 0.
    return 0;
  }

  private static void drawText(final int fontId, final String text, final int x, final int y) {
    int x2;
    int idx = 0;
    for (x2 = x; idx < text.length(); ++idx) {
      final int ch = charIndexOf(fontId, text.charAt(idx));
      short spriteId;
      // Sprite ids are stored plus one, so 0 means the glyph has no image; the pen still advances
      // by its width.
      if ((spriteId = shortTable[2885 + (shortTable[2880 + (fontId - 3)] + ch)]) > 0) {
        drawFrame(spriteId - 1, x2 + dataBlock[806 + (shortTable[42 + (fontId - 3)] + ch)], y + dataBlock[1612 + (shortTable[47 + (fontId - 3)] + ch)], 20, 0);
      }
      x2 += dataBlock[0 + (shortTable[37 + (fontId - 3)] + ch)];
    }
  }

  private static int abs(final int v) {
    if (v < 0) {
      return -v;
    }
    return v;
  }

  private static void fillGradientRect(final int x, final int y, final int w, final int h, final int colorStart, final int colorEnd, final int steps) {
    // Skips rectangles wholly outside the 176 × 220 screen or with a negative size.
    if (x >= 176 || x + w < 0 || y >= 220 || y + h < 0 || w < 0 || h < 0) {
      return;
    }
    int stepSize;
    // stepSize is the band spacing in 8.8 fixed point. Each band is one pixel taller than its
    // whole spacing so truncation leaves no gaps. h 10 over 4 steps gives 640 (2.5 px), with 3 px
    // bands at y, y+2, y+5 and y+7. steps must not be zero.
    final int bandHeight = ((stepSize = (h << 8) / steps) >> 8) + 1;
    final int startR = colorStart >> 16 & 0xFF;
    final int startG = colorStart >> 8 & 0xFF;
    final int startB = colorStart & 0xFF;
    final int deltaR = ((colorEnd >> 16 & 0xFF) - startR << 8) / steps;
    final int deltaG = ((colorEnd >> 8 & 0xFF) - startG << 8) / steps;
    final int deltaB = ((colorEnd & 0xFF) - startB << 8) / steps;
    int curR = startR << 8;
    int curG = startG << 8;
    int curB = startB << 8;
    for (int py = y << 8; py < y + h << 8; py += stepSize) {
      // Every later band would be below the screen.
      if (py >> 8 >= 220) {
        return;
      }
      // Channels are 8.8 fixed point; shifting red up 8 puts its whole part in bits 16 to 23.
      screenGraphics.setColor(curR << 8 & 0xFF0000 | (curG & 0xFF00) | curB >> 8 & 0xFF);
      screenGraphics.fillRect(x, py >> 8, w, bandHeight);
      curR += deltaR;
      curG += deltaG;
      curB += deltaB;
    }
  }

  private static String joinEvery3(final String text, final String separator) {
    int length;
    final StringBuffer buffer = new StringBuffer();
    // The first group takes length mod 3 characters, so groups count from the right: "1234567"
    // with "," gives "1,234,567", and "123456" gives "123,456".
    int start = (length = text.length()) % 3;
    buffer.append(text.substring(0, start));
    for (; start < length; start += 3) {
      if (start > 0) {
        buffer.append(separator);
      }
      buffer.append(text.substring(start, start + 3));
    }
    final String result;
    return result = buffer.toString();
  }

  // Multiplies two values with 14 fractional bits.
  private static int fixedMul(final int a, final int b) {
    // Each operand drops its 7 low bits before the multiply so the product fits in an int, at the
    // cost of 7 bits of precision: 1.0 × 1.0 is 128 × 128 = 16384.
    return (a >> 7) * (b >> 7);
  }

  // Divides a by b, giving a result with 14 fractional bits.
  private static int fixedDiv(final int a, final int b) {
    // a is shifted up only 7 bits to limit overflow: 0.5 / 1.0 is (8192 << 7) / 16384 = 64, then
    // 64 << 7 = 8192. A zero b throws ArithmeticException.
    return (a << 7) / b << 7;
  }

  // Packs two 16-bit words into one int.
  private static int makeFixed(final int hi, final int lo) {
    // lo is masked so a negative low word does not fill the high word with ones: hi 2 and lo -1
    // give 0x0002FFFF.
    return hi << 16 & 0xFFFF0000 | lo & 0xFFFF;
  }

  private static int highWord(final int v) {
    return v >> 16;
  }

  private static int lowWordSigned(final int v) {
    // The cast sign-extends, so 0x0002FFFF yields -1.
    return (short) v;
  }

  private static int fixedAdd(final int a, final int b) {
    // The two 16-bit halves are added separately and a carry out of the low half is dropped:
    // 0x0001FFFF plus 0x00010001 gives 0x00020000.
    return (a & 0xFFFF0000) + (b & 0xFFFF0000) & 0xFFFF0000 | (a & 0xFFFF) + (b & 0xFFFF) & 0xFFFF;
  }

  private static int fixedMulScalar(final int a, final int b) {
    // Each half is scaled separately; overflow of the low half is masked off rather than carried
    // into the high half.
    return (a & 0xFFFF0000) * b & 0xFFFF0000 | (a & 0xFFFF) * b & 0xFFFF;
  }

  private static boolean isFixedLess(final int a, final int b) {
    // True only when both halves of a are non-negative as 16-bit values and each is strictly below
    // the matching half of b. High halves compare as signed ints, low halves as unsigned.
    if (a >= 0 && a << 16 >= 0 && (a & 0xFFFF0000) < (b & 0xFFFF0000) && (a & 0xFFFF) < (b & 0xFFFF)) {
      return true;
    }
    return false;
  }

  private static int max(final int a, final int b) {
    if (a > b) {
      return a;
    }
    return b;
  }

  private static int min(final int a, final int b) {
    if (a < b) {
      return a;
    }
    return b;
  }

  private static int clamp(final int value, final int low, final int high) {
    // low is tested first, so it wins when low exceeds high.
    if (value <= low) {
      return low;
    }
    if (value >= high) {
      return high;
    }
    return value;
  }

  private static int sign(final int v) {
    if (v < 0) {
      return -1;
    }
    if (v > 0) {
      return 1;
    }
    return 0;
  }

  private static int positiveMod(final int a, final int b) {
    int r;
    // a -1 with b 5 gives 4 rather than -1; b must not be zero.
    if ((r = a % b) < 0) {
      return r + b;
    }
    return r;
  }

  private static int moveToward(final int from, final int to, final int rate, final int maxStep) {
    int delta;
    int move;
    // step is delta times a 14-bit fixed-point rate, using the same shift-by-7 product as
    // fixedMul; maxStep is then added in the direction of travel. From 0 to 16384 at rate 8192
    // with maxStep 0 gives 128 × 64 = 8192, half the gap.
    final int step = ((delta = to - from) >> 7) * (rate >> 7);
    if (delta < 0) {
      // Any move that would pass the target returns the target itself.
      if ((move = step - maxStep) < delta) {
        return to;
      }
    } else if ((move = step + maxStep) > delta) {
      return to;
    }
    return from + move;
  }

  private static void steerPoint(final int[] pos, final int targetX, final int targetY, final int speed, final int maxStep) {
    // pos holds 14-bit fixed-point coordinates, while the targets are whole pixels.
    final int targetFx = targetX << 14;
    final int targetFy = targetY << 14;
    final int dx = targetFx - pos[0];
    final int dy = targetFy - pos[1];
    final int absDx = abs(dx);
    final int absDy = abs(dy);
    final int dist;
    // Being exactly on target skips the division, which would otherwise divide by zero. dist is
    // the fraction of the remaining gap to cover, in 14-bit fixed point: speed plus maxStep over
    // the longer axis distance. At 16384, the whole gap, or more, the point snaps to the target.
    if (absDx <= 0 && absDy <= 0 || (dist = speed + fixedDiv(maxStep, (absDx > absDy) ? absDx : absDy)) >= 16384) {
      pos[0] = targetFx;
      pos[1] = targetFy;
      return;
    }
    pos[0] += fixedMul(dist, dx);
    pos[1] += fixedMul(dist, dy);
  }

  private static int nextRandom(final int bound) {
    // A zero bound returns 0 instead of dividing by zero. The mask keeps the dividend
    // non-negative, so a positive bound gives 0 to bound minus 1.
    if (bound == 0) return 0;
    if (random == null) {
      random = new Random();
    }
    return ((random.nextInt() & Integer.MAX_VALUE) & Integer.MAX_VALUE) % bound;
  }

  private static int nextSignedRandom(final int range) {
    // range 3 draws from 0 to 6, shifted to -3 to 3 inclusive.
    return nextRandom(range * 2 + 1) - range;
  }

  private static void fillMinusOne(final int[] arr, final int v) {
    for (int i = 0; i < arr.length; ++i) {
      arr[i] = -1;
    }
  }

  private static void fitShapeBounds(final int shape) {
    int minX = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE;
    int maxY = Integer.MIN_VALUE;
    int index = 0;
    int next = nodes[findNodeIndex(shape)].count > 0 ? nodes[findNodeIndex(shape)].ids[0] : -1;
    // Collect the extent of the centres of all member nodes.
    while (true) {
      final int current = next;
      if (index >= nodes[findNodeIndex(shape)].count) {
        break;
      }
      final int cx = getX(current) + (getWidthOf(current) >> 1);
      final int cy = getY(current) + (getHeightOf(current) >> 1);
      if (cx < minX) {
        minX = cx;
      }
      if (cx > maxX) {
        maxX = cx;
      }
      if (cy < minY) {
        minY = cy;
      }
      if (cy > maxY) {
        maxY = cy;
      }
      final int[] ids = nodes[findNodeIndex(shape)].ids;
      index++;
      // Member ids are read in order from index 0, and the loop stops after count entries.
      next = ids[index % nodes[findNodeIndex(shape)].count];
    }
    final int halfW = getWidthOf(shape) >> 1;
    final int halfH;
    final int bottomGap = (halfH = getHeightOf(shape) >> 1) - minY;
    final int topGap = halfH - maxY;
    final int leftGap = halfW - minX;
    final int rightGap = halfW - maxX;
    // Each gap is clipped to one sign, so only centres lying past the shape's half-size widen the
    // bounds.
    setBounds2(shape, (rightGap < 0 ? rightGap : 0) - 1, (topGap < 0 ? topGap : 0) - 1, (leftGap > 0 ? leftGap : 0) + 2, (bottomGap > 0 ? bottomGap : 0) + 2);
    setNodeProperty(shape, 21, 1);
    setNodeProperty(shape, 24, 3);
    setNodeProperty(shape, 25, getWidthOf(shape) >> 1);
    setNodeProperty(shape, 26, getHeightOf(shape) >> 1);
  }

  private static boolean hasReached(final int ticks) {
    // In tutorial mode outside phase fifteen, the tick count is ignored.
    if (tutorialMode && !isPhaseFifteen()) {
      return true;
    }
    if (idleTicks >= ticks) {
      return true;
    }
    return false;
  }

  private static boolean processCommand(final int id, final int[] command, final int pass, final int x, final int y, final int w, final int h) {
    final int cmd = command[0];
    if (pass == 1) {
      if (cmd == 7 || cmd == 8) {
        if (queueHead == queueTail || (sprites[queueHead].groupA < 0 && sprites[queueHead].groupB < 0 && sprites[queueHead].type != 6)) {
          int offset;
          final int curY = y;
          int curX = x;
          final int curId = id;
          int spriteId;
          if ((spriteId = getShortAttr(id, 1)) != -1) {
            if (paused3 && peekState() == 10 && spriteId == 42 && (offset = animPhase4 % 5000) < 1024) {
              // In the first 1024 of every 5000 animation units, sprite 42 shifts sideways. offset
              // / 2, masked to 0..511, indexes sinTable, and the value times 3 shifted down 14
              // bits is the pixel offset.
              curX += abs(sinTable[(offset << 4) >> 5 & 0x1FF] * 3 >> 14);
            }
            drawFrame(spriteId, curX, curY, 20, 0);
          } else {
            drawFrame(3, getNodeName(curId), getWidth2(curId), getHeight2(curId), 20);
          }
        }
        return true;
      }
      if (cmd == 16640 || cmd == 16896) {
        final int curId = id;
        if (queueHead != queueTail && sprites[queueHead].mode > 0 && sprites[queueHead].mode == 2) {
          int spriteId;
          if ((spriteId = getShortAttr(curId, 1)) != -1) {
            drawFrame(spriteId, getWidth2(curId), getHeight2(curId), 20, 0);
          } else {
            drawFrame(3, getNodeName(curId), getWidth2(curId), getHeight2(curId), 20);
          }
        }
      }
      if (cmd == 5) {
        drawTextWithIcons(id, x, y, w, h, true, 76800);
      }
      if (cmd == 6) {
        final int sx = clipX;
        final int sy = clipY;
        final int sw = clipW2;
        final int sh = clipH2;
        // This is the active slot's value, or 0 with no selection; the same expression recurs
        // below.
        if ((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 0) {
          // For slot value 0, the clip is widened 3 px upward and restored after drawing.
          setClipRect(sx, sy - 3, sw, sh + 3);
        }
        drawTextWithIcons(id, x, y, w, h, false, 75);
        setClipRect(sx, sy, sw, sh);
      }
      Action lb;
      if (cmd == 16384 && (!paused3 || (!inGame && paused3) || peekState() != 3) && queueHead != queueTail && sprites[queueHead].mode > 0 && (lb = sprites[queueHead]).type != 9) {
        int pad = 7;
        if (lb.type == 1) {
          pad = 15;
        }
        final int lbX = lb.x;
        final int lbW = lb.width;
        int bx = lbX - pad;
        int by = lb.y - 7;
        int bw = lbW + (pad << 1);
        int bh = lb.height + 14;
        if (lb.type == 12) {
          if (lb.mode == 3) {
            updateScrollDelta(lb.x + getWidth2(menuRowHeight), boxY);
            bx += getWidth2(menuRowHeight);
          } else {
            updateScrollDelta(lb.x + getWidth2(firstItemFrame), boxY);
            bx += getWidth2(firstItemFrame);
          }
        }
        if (bw > 0 && bh > 0) {
          int w2;
          int h2;
          if (blink) {
            drawGrid();
          }
          int scale = 16384;
          if (lb.mode == 1 && lb.total > 0) {
            // scale is a 14-bit fraction of full size. Mode 1 grows with progress over total; mode
            // 3 shrinks as progress nears limit. Progress 1 of total 4 gives 4096, a quarter. The
            // zero checks prevent division by zero.
            scale = (lb.progress << 14) / lb.total;
          } else if (lb.mode == 3 && lb.limit > 0) {
            scale = ((lb.limit - lb.progress) << 14) / lb.limit;
          }
          if (scale < 16384) {
            w2 = (bw * scaleFor(scale, 0) >> 14);
            h2 = (bh * scaleFor(scale, 1) >> 14);
            // The shrunken box stays centred on the full one.
            bx += (bw - w2 >> 1);
            by += (bh - h2 >> 1);
            bw = w2;
            bh = h2;
          }
          switch (lb.type) {
            case 9: 
            case 11: {
              break;
            }
            default: {
              if (lb.groupA != -1) {
                by--;
                bh += 4;
                bh--;
                if (lb.groupB != -1) {
                  bw = max(bw, 100);
                  // At least 100 px wide, and no further right than the x that centres that width:
                  // width 100 gives 38.
                  bx = min(bx, 176 - bw >> 1);
                }
              }
              final int frameKind = ((lb.type == 1) ? 7 : 2);
              // Type 12 gets no frame.
              if (lb.type != 12) {
                drawIconByType(bx, by, bw, bh, frameKind);
              }
              break;
            }
          }
          if (lb.mode == 2) {
            screenGraphics.setColor(16777215);
            paintPage(barColor, attackPower, barY, blinkTimer >> 10);
            drawSprites(60, 90);
            drawSoftKeys(blinkTimer > 0, comboCount2 > 0 && blinkTimer < spriteIndex[comboCount2 - 1] << 10);
          }
        }
      }
      if (cmd == 9) {
        drawTextWithIcons(id, x, y, w, h, false, 75);
      }
      if (cmd == 10) {
        screenGraphics.setColor(13290666);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(x, y, getProgressValue(id, 0), h);
        return true;
      }
    } else {
      if (cmd == 7427352) {
        final int n7 = x;
        final int n8 = y - 5;
        final int n9 = w;
        final int n10 = h + 10;
        final int n11 = 2;
        drawIconByType(n7, n8, n9, n10, n11);
        return true;
      }
      if (cmd == 7427351) {
        // 176 minus 11 on each side gives 154 px; the panel is at least this wide and centred.
        final int maxW = 176 - max(8, 11) - max(8, 11);
        if ((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 0) {
          final int drawW = max(maxWidth, maxW);
          final int drawX = 176 - drawW >> 1;
          getFontHeight(6);
          final int drawY = y - 11;
          int n12 = min(gridCols, h);
          final int drawH = n12 + 18;
          drawIconByType(drawX, drawY, drawW, drawH, 2);
        } else {
          final int drawW = max(maxWidth, maxW);
          final int drawX = 176 - drawW >> 1;
          final int drawY = y - 7;
          // Height is 1.5 font heights per child, capped at h.
          int n12 = min(countChildren((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0)) * (3 * getFontHeight(6) >> 1), h);
          final int drawH = n12 + 15;
          drawIconByType(drawX, drawY, drawW, drawH, 2);
        }
        return true;
      }
    }
    if (!paused3) {
      if ((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 16) {
        final int hh = h;
        final int ww = w;
        final int yy = y;
        final int xx = x;
        int spriteNum;
        // Sprite numbers 1000 to 1021 select slot tiles 0 to 21, drawn at the cell centre.
        if (pass == 0 && (spriteNum = getShortAttr(id, 0)) >= 1000 && spriteNum <= 1021) {
          spriteNum -= 1000;
          drawFrame(getSlotTileId(spriteNum), xx + (ww >> 1), yy + (hh >> 1), 3, 0);
        }
      }
      if ((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 0 && cmd == 1 && pass == 0) {
        drawBackdrop(x, y, w, h);
      }
    }
    if ((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 11 && pass == 0) {
      drawOverlay(x, y, w, h, cmd);
      drawMenuItem(id);
    }
    if (pass == 0) {
      if (layoutH > -1) {
        if (cmd == 11) {
          int side;
          // Indicator frame 5 instead of 4 when getState is 1 or 2.
          final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
          if (getScreenY(layoutH) < -1) {
            drawFrame(4 + icon, x + (w >> 1), y + h, 33, 3);
          }
        } else if (cmd == 12) {
          int side;
          final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
          if ((hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 0) {
            if (getHeightOf(layoutH) - getScreenY(layoutH) < gridCols) {
              drawFrame(4 + icon, x + (w >> 1), y, 17, 1);
            }
          } else if (getScreenY(layoutH) > 164 - gridCols) {
            drawFrame(4 + icon, x + (w >> 1), y, 17, 1);
          }
        }
      }
    }
    if (pass == 0 && dialogIndex > -1) {
      if (cmd == 14) {
        int side;
        final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
        if (getScreenY(dialogIndex) < -1) {
          drawFrame(4 + icon, x + (w >> 1), y + h, 33, 3);
        }
      } else if (cmd == 15) {
        int side;
        final int icon = ((side = getState(id)) == 1 || side == 2) ? 1 : 0;
        if (gridCols + getScreenY(dialogIndex) > getHeightOf(dialogIndex)) {
          drawFrame(4 + icon, x + (w >> 1), y, 17, 1);
        }
      }
    }
    if (paused3) {
      int state;
      switch (state = peekState()) {
        case 0:
        case 1:
        case 2:
        case 3: {
          if ((!inGame && paused3) || state != 3 || isSpecialScreen()) {
            // paused3 is already true here, so this reduces to inGame.
            if (paused3 && (inGame || !paused3)) {
              paintCardLayer(id, command, pass, x, y, w, h);
            }
            break;
          }
          // False only for state 3, in game, on a screen that is not special.
          return false;
        }
        default:
          break;
      }
    }
    return true;
  }

  private static void drawProgressBar() {
    final int offset = animPhase4 >> 3;
    if (autoPlay) {
      drawBackground();
      screenGraphics.setColor(16777215);
      drawPanel(3, 36, 102, 104, 18, false, 0);
    } else {
      drawBackground();
      screenGraphics.setColor(16777215);
      screenGraphics.setColor(12116724);
      screenGraphics.fillRect(40, 102, 96, 16);
      screenGraphics.setColor(16777215);
      screenGraphics.drawRect(40, 102, 96, 16);
    }
    for (int i = 0; i < 3; ++i) {
      // Three 2 px ticks, 4 px apart, move one pixel per 8 animation units and wrap across 88 px.
      screenGraphics.fillRect(44 + (offset + (i << 2)) % 88, 106, 2, 8);
    }
  }

  private static void drawIcon(final int statId, final int row, final int col, final int size) {
    final int group = (getStatValue(statId, 9) + row - 1517) / 4;
    int index = (group << 2) + row;
    if (row == -1) {
      // Rows -1 and -2 pick fixed entries 41 and 40 whatever the stat.
      index = 41;
    }
    if (row == -2) {
      index = 40;
    }
    // layerB holds an x, y pair per entry.
    drawFrame(index + 1517, 37 + layerB[index << 1] - 7, 49 + layerB[(index << 1) + 1] - 6, 20, 0);
  }

  private static void drawSymbol(final int symbol, final int x, final int y, final int alpha) {
    int idx;
    if (symbol >= 746 && symbol <= 820) {
      // layerD holds three ints per symbol: x offset, y offset and width. Symbols 746 to 820 map
      // to entries 0 to 74; symbol 933 onward maps to entry 75 onward.
      idx = (symbol - 746) * 3;
    } else {
      idx = (symbol - 933 + 75) * 3;
    }
    drawFrame(symbol, x + layerD[idx], y + layerD[idx + 1], 17, alpha);
  }

  private static int symbolWidth(final int symbol) {
    int idx;
    if (symbol >= 746 && symbol <= 820) {
      idx = (symbol - 746) * 3;
    } else {
      idx = (symbol - 933 + 75) * 3;
    }
    return layerD[idx + 2];
  }

  private static void saveSettings() {
    try {
      // A failed delete is ignored.
      deleteRecord("sal");
    } catch (Exception ex) {
    }
    saveData = null;
    saveData = null;
  }

  private static void loadScores() {
    // bestScores must be at least as long as statTable.
    for (int i = 0; i < statTable.length; ++i) {
      statTable[i] = 0;
      bestScores[i] = 0;
    }
    for (int i = 0; i < 21; ++i) {
      achievedFlags[i] = false;
    }
    try {
      deleteRecord("salscores");
    } catch (Exception ex2) {
    }
  }

  private static void saveScores() {
    int i = 0;
    // 225 scores at 4 bytes each; statTable must hold at least 225 entries.
    maskBuffer = new byte[900];
    try {
      // Runs once.
      while (i < 1) {
        // Store each score as four big-endian bytes.
        for (int offset = 0, j = 0; j < 225; ++j, offset += 4) {
          maskBuffer[offset] = (byte) (statTable[j] >>> 24);
          maskBuffer[offset + 1] = (byte) (statTable[j] >> 16);
          maskBuffer[offset + 2] = (byte) (statTable[j] >> 8);
          maskBuffer[offset + 3] = (byte) statTable[j];
        }
        writeRecord("salscores", maskBuffer);
        ++i;
      }
    } catch (Exception ex2) {
    }
    // Dropped even when the write failed.
    maskBuffer = null;
  }

  static {
    // PNG chunk type names as bytes.
    iendType = "IEND".getBytes();
    idatChunkType = "IDAT".getBytes();
    inflateBuffer = new byte[4096];
    imageBuffer = new byte[199418];
    backBuffer2 = new byte[199418];
    frameImages = new Image[1768];
    frameIndex = 0;
    frameCounter2 = 0;
    phase = 0;
    speedLevel = 1;
    lastKey2 = -1;
    lastKey3 = -1;
    labels = new String[429];
    bonusCount = 0;
    frameReady = false;
    busy = false;
    // activeSlot must stay below 5, since reads only check that it is non-negative.
    slotValues = new int[5];
    spriteIndex = new short[300];
  }
}
