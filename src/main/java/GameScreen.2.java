import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] crcTable;
   private static int pngCrc;
   private static int pngAdler;
   private static int cursorIndex;
   private static byte[] ihdrChunk = "IHDR".getBytes();
   private static byte[] plteChunk = "PLTE".getBytes();
   private static byte[] trnsChunk = "tRNS".getBytes();
   private static byte[] iendChunk = "IEND".getBytes();
   private static byte[] idatChunk = "IDAT".getBytes();
   private static short[][] paletteTables;
   private static boolean pngReady = false;
   private static byte[] inflateBuffer = new byte[4096];
   private static byte[] imageBuffer = new byte[199418];
   private static int pixelFormat;
   private static boolean compressed;
   private static int fontSize;
   private static int imph;
   private static byte[] backBuffer2 = new byte[199418];
   private static int backOffset;
   private static Image[] frameImages = new Image[1768];
   private static int[] frameOps = new int[1768];
   private static int copyLength;
   private static int frameIndex = 0;
   private static int frameCounter2 = 0;
   private static int phase = 0;
   private static boolean[] pressedFlags;
   private static int currentSound;
   private static byte[][] soundData;
   private static PlayerListener playerListener = new MediaListener();
   private static Player player;
   private static VolumeControl volumeControl;
   private static boolean paused2 = false;
   private static Font bolFont = Font.getFont(64, 1, 8);
   private static Font regFont = Font.getFont(64, 1, 0);
   private static Font smaFont = Font.getFont(64, 1, 16);
   private static Font smoFont = Font.getFont(0, 0, 8);
   private static int my_lastFSel = -1;
   private static int my_lastFFrame = -1;
   private static Graphics my_lastGraph = null;
   private static int my_clipX;
   private static int my_clipY;
   private static int my_clipWidth;
   private static int my_clipHeight;
   private static int frameCounter;
   private static int gameTime;
   private static int accumulatedTime;
   private static int deltaTime;
   private static boolean blinkOn;
   private static int lastBlinkTime;
   private static boolean timingFlag;
   private static int realTime;
   private static int lastGameTime;
   private static int historyCount;
   private static int averageFrameTime;
   private static int startTime;
   private static int[] timeHistory = new int[4];
   private static byte[] flagBytes;
   private static byte[] dataBlock;
   private static short[] shortTable;
   private static int[] intTable;
   private static boolean tickEnabled;
   private static boolean canSelect;
   private static boolean fireHeld;
   private static long lastTickMillis;
   private static DataInputStream dataStream;
   private static String[] labels = new String[429];
   private static int[] keyQueue = new int[20];
   private static boolean[] keyStates = new boolean[111];
   private static boolean[] keyQueuePressed = new boolean[20];
   private static int keyQueueLength = 0;
   private static boolean keyActivity;
   private static Graphics g;
   private static boolean timerRunning;
   public static boolean paused;
   private static boolean tickPending;
   private static boolean my_pauseMode = false;
   private static GameScreen instance;
   private static int lastKeyTime;
   private static Object lock = new Object();
   private static boolean gameOver2;
   private static boolean blink;
   private static int lastRenderTime;

   private static int loadFrame(int offset) {
      try {
         fontSize = dataStream.readUnsignedShort();

         imph = dataStream.readUnsignedShort();

         // 255 marks four bytes per pixel
         pixelFormat = dataStream.readUnsignedByte();

         // Pixel data size in bytes: width times four bytes per pixel when the format is 255, else
         // one byte per pixel, times height. For example, 10 by 4 in format 255 gives 160.
         int cho = (pixelFormat == 255 ? fontSize << 2 : fontSize) * imph;
         // The raw pixels go at the tail of imageBuffer so the PNG can be written from index 0
         // without overwriting input still to be read. For example, 160 bytes start at 199418 -
         // 160 - 1 = 199257.
         int dw = 199418 - cho - 1;
         readFully(dw, cho, imageBuffer);

         compressed = false;

         int _cho = cho;
         int _dw = dw;

         // backBuffer2 keeps an untouched copy of the pixels, because the transforms below change
         // imageBuffer in place.
         backOffset = dw;
         for (int i = 0; i < _cho; i++) {
            backBuffer2[i] = imageBuffer[(i + _dw)];
         }
         encodePng(dw);

         frameImages[offset] = decodeImage(imageBuffer, 0, cursorIndex);

         byte b1 = dataStream.readByte();
         // The low four bits give how many transformed copies follow, from 0 to 15.
         int cont = b1 & 15;

         if (cont > 0) {
            int[] isomorfica = new int[cont];

            for (b1 = 0; b1 < cont; b1 = (byte)(b1 + 1)) {
               isomorfica[b1] = dataStream.readByte();
            }

            // each extra frame is a transformed copy of the original pixels
            for (b1 = 0; b1 < cont; b1 = (byte)(b1 + 1)) {
               int operation = isomorfica[b1];

               // The original pixels must be restored before each transform, or each copy would be
               // built on the one before.
               for (int i = 0; i < copyLength; i++) {
                  imageBuffer[(i + backOffset)] = backBuffer2[i];
               }

               switch (operation) {
                  case 1:
                     rotateImage(true, false);
                     break;
                  case 2:
                     flipImage(true, true);
                     break;
                  case 3:
                     rotateImage(false, true);
                     break;
                  case 4:
                     flipImage(true, false);
                     break;
                  case 5:
                     flipImage(false, true);
                     break;
                  case 6:
                     rotateImage(false, false);
                     break;
                  case 7:
                     rotateImage(true, true);
               }

               encodePng(backOffset);

               // Each copy goes in the slot after the previous one. frameImages and frameOps share
               // the same indices.
               frameImages[(offset + 1)] = decodeImage(imageBuffer, 0, cursorIndex);

               // frameOps at a slot holds the transform used for the next slot. The final 15 ends
               // the chain.
               frameOps[offset] = isomorfica[b1];
               offset++;
            }

            frameOps[offset] = 15;
         }
      } catch (Exception e) {
      }

      // Returns the first free slot after this frame and its copies. This also happens when
      // reading fails partway.
      offset++;

      return offset;
   }

   /**
    * The anchor argument is not used. Anchor 20 yields no shift in alignX and alignY, so x and y
    * are the top-left corner.
    */
   private static void drawFrameClipped(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
      int left = x - alignX(20, width);
      int top = y - alignY(20, height);
      // Frames entirely off the 176 by 220 screen are skipped.
      if (left < 176 && top < 220 && left + width >= 0 && top + height >= 0) {
         int clipLeft = left;
         int clipTop = top;
         int clipRight = left + width;
         int clipBottom = top + height;
         if (clipLeft < my_clipX) {
            clipLeft = my_clipX;
         }
         if (clipTop < my_clipY) {
            clipTop = my_clipY;
         }
         if (clipRight > my_clipWidth + my_clipX) {
            clipRight = my_clipWidth + my_clipX;
         }
         if (clipBottom > my_clipHeight + my_clipY) {
            clipBottom = my_clipHeight + my_clipY;
         }
         // The clip is the sprite rectangle cut down to the stored clip rectangle. applyClip
         // restores the stored rectangle afterwards.
         g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
         drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
         applyClip();
      }
   }

   private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
      int width = getFrameWidth(frame);
      int height = getFrameHeight(frame);
      // these transforms swap width and height
      if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
         int swap = width;
         width = height;
         height = swap;
      }
      int left = x - alignX(anchor, width);
      int top = y - alignY(anchor, height);
      int image = getTransformedFrame(frame, transform);
      g.drawImage(frameImages[image], left, top, 0);
   }

   private static void setVolume(int vol) {
      if (player != null) {
         // Maps a level of 0 to 64 onto 0 to 100. For example, 48 gives 4800 >> 6 = 75, and 64
         // gives 100.
         vol = vol * 100 >> 6 << 8;

         if ((vol >>= 8) > 100) {
            vol = 100;
         } else if (vol < 0) {
            vol = 0;
         }
         volumeControl = (VolumeControl)(((Controllable)player).getControl("VolumeControl"));

         volumeControl.setLevel(vol);
      }
   }

   private static void loadSounds(int id) {
      // paused2 records that sound state has been set up. This block runs only once.
      if (!paused2) {
         player = null;

         currentSound = -1;

         pressedFlags = new boolean[3];
         soundData = new byte[5][];

         for (int i = 0; i < 3; i++) {
            pressedFlags[i] = false;
         }
         paused2 = true;
      }

      // Each of the three groups is read only once. A group whose load failed stays unmarked, so a
      // later call tries again.
      if (pressedFlags[id]) {
         return;
      }

      int i1 = shortTable[(2524 + id)];
      int count = shortTable[(2521 + id)];

      int sound_size = intTable[(i1 + 7)];

      try {
         openResource("s", sound_size);

         for (int j = i1; j < i1 + count; j++) {
            // Lets the screen keep updating during a long load.
            waitFrame(3, j);
            byte _type = dataBlock[(2422 + j)];
            int size = intTable[(201 + j)];
            switch (_type) {
               case 1:
               case 3:
               case 4:
               case 9:
               case 11:
                  int i = shortTable[(2527 + j)];
                  soundData[i] = new byte[size];
                  readFully(0, size, soundData[i]);
                  continue;
               default:
                  long skiped_bytes = size;
                  // skip may skip fewer bytes than asked, so it loops until the entry is passed
                  // over.
                  for (; skiped_bytes > 0L; skiped_bytes -= dataStream.skip(skiped_bytes)) {
                  }
                  continue;
            }
         }
         pressedFlags[id] = true;
      } catch (Exception e) {
         return;
      }
   }

   private static void stopIfPlaying(int id) {
      if (!paused2) {
         return;
      }

      if (pressedFlags[id]) {
         int i = shortTable[2524 + id];
         int count = shortTable[2521 + id];

         // Stops only when the sound now playing lies in this group's range of entries.
         if (i <= currentSound && i + count > currentSound) {
            stopSound();
         }
      }
   }

   private static void playSound(int id, String type, int reps) {
      stopSound();
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), type);

         player.prefetch();

         player.addPlayerListener(playerListener);
         int i = flagBytes[2];
         setVolume(i);

         // A reps of 1 keeps the default single play, and 0 means loop forever (-1).
         if (reps != 1) {
            if (reps == 0) {
               reps = -1;
            }
            player.setLoopCount(reps);
         }
         player.start();
      } catch (Exception e) {
         return;
      }
   }

   private static void stopSound() {
      frameIndex = frameCounter2 = phase = 0;
      // Does nothing when no sound is current.
      if (currentSound != -1 && paused2) {
         try {
            player.stop();
            player.close();
         } catch (Exception exception) {
         }
         player = null;
         currentSound = -1;
      }
   }

   private static int alignX(int anchor, int width) {
      // Bits follow the Graphics anchors: 1 centres horizontally and 8 right-aligns. Otherwise the
      // edge is left.
      if ((anchor & 0x1) != 0) {
         return width >> 1;
      }

      if ((anchor & 0x8) != 0) {
         return width;
      }

      return 0;
   }

   private static int alignY(int anchor, int height) {
      // Bit 2 centres vertically and bit 0x20 aligns to the bottom. Otherwise the edge is top.
      if ((anchor & 0x2) != 0) {
         return height >> 1;
      }

      if ((anchor & 0x20) != 0) {
         return height;
      }

      return 0;
   }

   private static void drawText(int ft, String text, int x, int y, int anchor) {
      if (text == null) {
         text = "";
      }
      // fonts from 3 up are bitmap fonts and are aligned here
      if ((ft & 0x7F) >= 3) {
         x -= alignX(anchor, measureText(ft, text));
         y -= alignY(anchor, getFontHeight(ft));
      }
      Graphics graphics = g;
      int type = ft & 0x7F;
      // setFont is called only when the Graphics, the frame or the font type changes.
      if (my_lastGraph != graphics || my_lastFFrame != frameCounter || my_lastFSel != type) {
         my_lastGraph = graphics;
         my_lastFFrame = frameCounter;
         my_lastFSel = type;
         graphics.setFont(getFont(type));
      }
      int color = g.getColor();
      g.setColor(0);
      // black outline around the text
      if ((ft & 0x400) != 0) {
         if ((ft & 0x7F) >= 3) {
            drawBitmapText(ft & 0x7F, text, x - 1, y);
         } else {
            g.drawString(text, x - 1, y, anchor);
         }
         if ((ft & 0x7F) >= 3) {
            drawBitmapText(ft & 0x7F, text, x, y - 1);
         } else {
            g.drawString(text, x, y - 1, anchor);
         }
         if ((ft & 0x7F) >= 3) {
            drawBitmapText(ft & 0x7F, text, x + 1, y);
         } else {
            g.drawString(text, x + 1, y, anchor);
         }
         if ((ft & 0x7F) >= 3) {
            drawBitmapText(ft & 0x7F, text, x, y + 1);
         } else {
            g.drawString(text, x, y + 1, anchor);
         }
      }
      g.setColor(color);
      if ((ft & 0x7F) >= 3) {
         drawBitmapText(ft & 0x7F, text, x, y);
         return;
      }
      g.drawString(text, x, y, anchor);
   }

   private static int measureText(int ft, String string) {
      if ((ft & 0x7F) >= 3) {
         String w2 = string;
         int fontSize = ft & 0x7F;
         int width = 0;
         for (int c2 = 0; c2 < w2.length(); c2++) {
            char b = w2.charAt(c2);
            int c = b;
            int ax = charIndexOf(fontSize, (char)c);
            // The width of each glyph comes from a per-font table in dataBlock, offset by the
            // glyph index.
            width += dataBlock[0 + (shortTable[37 + fontSize - 3] + ax)];
         }
         return width;
      }

      Font f = getFont(ft);
      return f.stringWidth(string);
   }

   private static Font getFont(int ft) {
      Font f = null;

      // Types other than 0, 1, 2 and 16 yield null.
      switch (ft & 0x7F) {
         case 0:
            f = bolFont;
            break;
         case 1:
            f = regFont;
            break;
         case 16:
            f = smoFont;
            break;
         case 2:
            f = smaFont;
      }

      return f;
   }

   private static int getFontHeight(int ft) {
      if ((ft & 0x7F) >= 3) {
         return dataBlock[2418 + (ft & 0x7F) - 3];
      }

      // Unknown built-in types give -1.
      int height = -1;
      switch (ft & 0x7F) {
         case 0:
            height = bolFont.getHeight();
            break;
         case 1:
            height = regFont.getHeight();
            break;
         case 16:
            height = smoFont.getHeight();
            break;
         case 2:
            height = smaFont.getHeight();
      }
      return height;
   }

   private static void setClipRect(int x, int y, int width, int height) {
      my_clipX = x;
      my_clipY = y;
      my_clipWidth = width;
      my_clipHeight = height;
      applyClip();
   }

   private static void applyClip() {
      g.setClip(my_clipX, my_clipY, my_clipWidth, my_clipHeight);
   }

   private static void drawHLine(int x1, int y, int x2) {
      // XOR swap so that x1 <= x2. The pixel at x2 is not filled, and equal ends draw nothing.
      if (x2 < x1) {
         x1 ^= x2;
         x2 ^= x1;
         x1 ^= x2;
      }
      g.fillRect(x1, y, x2 - x1, 1);
   }

   private static void resetTiming() {
      frameCounter = 0;
      historyCount = 0;
      deltaTime = 0;
      accumulatedTime = 0;
      timingFlag = false;
      gameTime = (int) System.currentTimeMillis() - startTime;
      for (int i = 0; i < 4; i++) {
         timeHistory[i] = 0;
      }
      blinkOn = true;
      lastBlinkTime = 0;
   }

   private static void updateTiming() {
      frameCounter++;
      lastGameTime = gameTime;
      realTime = (int) System.currentTimeMillis() - startTime;
      int step = realTime - lastGameTime;
      for (int i = 0; i < 3; i++) {
         timeHistory[i] = timeHistory[i + 1];
      }
      timeHistory[3] = realTime;
      if (historyCount < 4) {
         historyCount++;
      }
      // average frame time over the last frames
      if (historyCount > 1) {
         // Mean interval over up to three gaps between the last four samples. For example, with
         // samples 0, 30, 70 and 100 it is 100 / 3 = 33.
         averageFrameTime = (realTime - timeHistory[4 - historyCount]) / (historyCount - 1);
      } else {
         averageFrameTime = 0;
      }
      // advance by the average and pull a quarter of the way toward real time
      deltaTime = gameTime;
      gameTime += averageFrameTime;
      // With gameTime 90, average 33 and real time 100: 123 + ((100 - 123) >> 2) = 123 - 6 = 117.
      gameTime += realTime - gameTime >> 2;
      deltaTime = gameTime - deltaTime;
      // A clock jump of more than a second counts as a 10 ms step, so game time does not leap.
      if (step < -1000 || step > 1000) {
         deltaTime = 10;
      }
      if (deltaTime < 0) {
         deltaTime = 0;
      }
      if (timerRunning) {
         accumulatedTime += deltaTime;
      }
      // The blink state flips every 300 ms of game time.
      if (gameTime - lastBlinkTime > 300) {
         blinkOn = !blinkOn;
         lastBlinkTime = gameTime;
      }
   }

   private static void saveOptions() {
      writeRecord("ropt", flagBytes);
   }

   private static void setOptionInt(int index, int value) {
      // Stored big-endian. For example, 0x01020304 is written as 1, 2, 3, 4. getOptionInt reads it
      // back in the same order.
      flagBytes[index] = (byte) (value >> 24);
      flagBytes[index + 1] = (byte) (value >> 16);
      flagBytes[index + 2] = (byte) (value >> 8);
      flagBytes[index + 3] = (byte) value;
   }

   private static int getOptionInt(int index) {
      return (flagBytes[index] & 0xff) << 24 | (flagBytes[index + 1] & 0xff) << 16 | (flagBytes[index + 2] & 0xff) << 8 | flagBytes[index + 3] & 0xff;
   }

   private static void waitFrame(int stage, int value) {
      long elapsed = System.currentTimeMillis() - lastTickMillis;
      // Throttles to one tick per 50 ms. A negative elapsed time (the clock went backwards) is let
      // through.
      if (elapsed >= 0L && elapsed < 50L) {
         return;
      }
      if (!tickEnabled) {
         return;
      }
      updateTiming();
      // Renders at most about 30 times a second of game time.
      if (gameTime - lastRenderTime > 33) {
         lastRenderTime = gameTime;
         renderFrame();
      }
      tickPending = true;
      lastTickMillis = System.currentTimeMillis();
   }

   public final void hideNotify() {
      canSelect = true;
      paused = true;
   }

   public final void showNotify() {
      fireHeld = true;
      if (gameOver2 && !blink && !my_pauseMode) {
         // keyPressed adds 50 back, so the queue receives shortTable[19] itself.
         instance.keyPressed(shortTable[19] - 50);
      }

      paused = false;
   }

   /**
    * Returns null when the store or record 1 is missing. The store is closed either way.
    */
   private static byte[] readRecord(String f) {
      RecordStore rs = null;
      byte[] bloq = null;
      try {
         rs = RecordStore.openRecordStore(f, false);
         bloq = rs.getRecord(1);
      } catch (Exception e) {
      }
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception e) {
      }
      return bloq;
   }

   /**
    * Only record 1 is used: it is added on the first write and replaced after that. Returns false
    * on any failure.
    */
   private static boolean writeRecord(String f, byte[] bloq) {
      RecordStore rs = null;
      boolean done = true;

      try {
         rs = RecordStore.openRecordStore(f, true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();

         stream.write(bloq, 0, bloq.length);
         bloq = stream.toByteArray();

         if (rs.getNumRecords() == 0) {
            rs.addRecord(bloq, 0, bloq.length);
         } else {
            rs.setRecord(1, bloq, 0, bloq.length);
         }
      } catch (Exception e) {
         done = false;
      }
      try {
         if (rs != null) {
            rs.closeRecordStore();
         }
      } catch (Exception ex) {
      }

      return done;
   }

   private static void deleteRecord(String f) {
      try {
         RecordStore.deleteRecordStore(f);
      } catch (Exception e) {
      }
   }

   private static void closeDataStream() {
      if (dataStream != null) {
         try {
            dataStream.close();
         } catch (Exception exception) {
         }
         dataStream = null;
      }
   }

   private static void openResource(String resource, long offset) {
      try {
         waitFrame(4, (int) offset);

         closeDataStream();

         // On failure dataStream stays null, because the old stream was already closed.
         DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + resource));

         // skip may skip fewer bytes than asked, so it repeats until the offset is used up.
         for (; offset > 0L; offset -= dis.skip(offset)) {
         }
         dataStream = dis;
      } catch (Exception exception) {
      }
   }

   private static void readFully(int offset, int length, byte[] bytes) throws IOException {
      int c = 0;
      for (; length > 0; length -= c) {
         c = dataStream.read(bytes, offset, length);
         offset += c;
      }
   }

   private static byte[] readBlock(int resource, int offset, int length, byte[] temp) {
      byte[] bytes = new byte[length];
      try {
         openResource("b" + resource, offset);

         readFully(0, length, bytes);

         closeDataStream();
      } catch (Exception exception) {
      }
      return bytes;
   }

   private static int[] readIntArray(int resource, int offset, int size, int[] bytes) {
      // size is in bytes. The given array is reused when it holds size / 4 ints. For example, 16
      // bytes give 4 ints.
      if (bytes == null || bytes.length < size >> 2) {
         bytes = new int[size >> 2];
      }
      byte[] temp = readBlock(resource, offset, size, null);
      for (int i = 0; i < size; i += 4) {
         // Big-endian ints, as in getOptionInt.
         bytes[i >> 2] = ((int) temp[i] & 0xFF) << 24;
         bytes[i >> 2] += ((int) temp[i + 1] & 0xFF) << 16;
         bytes[i >> 2] += ((int) temp[i + 2] & 0xFF) << 8;
         bytes[i >> 2] += (int) temp[i + 3] & 0xFF;
      }
      return bytes;
   }

   private static short[] readShortArray(int resource, int offset, int size, short[] directory) {
      short[] shorts = new short[size >> 1];
      byte[] temp = readBlock(0, offset, size, null);
      for (int i = 0; i < size; i += 2) {
         // Big-endian shorts.
         shorts[i >> 1] = (short) (((int) temp[i] & 0xFF) << 8);
         shorts[i >> 1] += (short) ((int) temp[i + 1] & 0xFF);
      }
      return shorts;
   }

   private static void vibrate(int duration) {
      // Vibrates only when the option byte 1 is set. Any running vibration is stopped first.
      if (flagBytes[1] != 0) {
         try {
            DeviceControl.stopVibra();
            DeviceControl.startVibra(50, duration);
         } catch (Exception e) {
         }
      }
   }

   private static void loadStrings(int l) {
      // All 429 labels are read together, so one loaded entry means they are all loaded.
      if (labels[shortTable[863 + l]] != null) {
         return;
      }
      try {
         openResource("l", intTable[0]);

         for (int i = 0; i < 429; i++) {
            labels[i] = dataStream.readUTF();
         }

         closeDataStream();
      } catch (Exception exception) {
      }
   }

   private static String replacePlaceholder(String input, String replacement, int num) {
      String toReplace = "%" + num;
      // Only the first occurrence is replaced.
      int pos = input.indexOf(toReplace);
      if (pos == -1) {
         return input;
      }
      String result = input.substring(0, pos) + replacement + input.substring(pos + toReplace.length(), input.length());
      return result;
   }

   private static String replaceAllPlaceholders(String input, String[] replacements) {
      for (int i = 0; i < replacements.length; i++) {
         // %1 takes replacements[0], %2 takes replacements[1], and so on.
         input = replacePlaceholder(input, replacements[i], i + 1);
      }
      return input;
   }

   private static void clearKeyQueue() {
      keyQueueLength = 0;
      for (int i = 0; i < 111; i++) {
         keyStates[i] = false;
      }
   }

   public final void keyPressed(int keyCode) {
      lastKeyTime = (int) System.currentTimeMillis();
      boolean outOfRange;
      synchronized (lock) {
         // Wakes any thread waiting on lock for a key.
         lock.notifyAll();
         // Codes from -50 to 60 are accepted. With the +50 shift they fit keyStates' 111 entries.
         outOfRange = keyCode + 50 >= 111 || keyCode < -50;
      }
      if (outOfRange) {
         return;
      }
      keyActivity = true;
      // The queue holds at most 19 entries. When it is full, it and all key states are cleared
      // before adding.
      if (keyQueueLength >= 19) {
         clearKeyQueue();
      }
      // key codes are stored shifted by 50 so negative codes fit
      keyCode += 50;
      // For example, key code -6 is stored as 44.
      keyQueue[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = true;
      keyQueueLength++;
   }

   public final void keyReleased(int keyCode) {
      if (keyCode + 50 >= 111 || keyCode < -50) {
         return;
      }
      keyActivity = true;
      if (keyQueueLength >= 19) {
         clearKeyQueue();
      }
      keyCode += 50;
      keyQueue[keyQueueLength] = keyCode;
      keyQueuePressed[keyQueueLength] = false;
      keyQueueLength++;
   }
}
