import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] crcTable;
    private static int crc;
    private static int pngLength;
    private static int pngSize;
    private static boolean hasAlpha;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] plteTag = "PLTE".getBytes();
    private static byte[] trnsTag = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    /**
     * Holds one chunk payload. The largest payload, a stored block, is at most 4084 bytes.
     */
    private static byte[] chunkData = new byte[4096];
    /**
     * Holds both the source pixels and the encoded PNG, which buildPng writes from index 0.
     */
    private static byte[] pngData = new byte[199418];
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    private static byte[] pixelData = new byte[199418];
    private static int pixelBase;
    /**
     * images and imageKeys are parallel arrays indexed by image number.
     */
    private static Image[] images = new Image[1768];
    private static int[] imageKeys = new int[1768];
    private static int pixelOffset;
    private static int state1 = 0;
    private static int state2 = 0;
    private static int state3 = 0;
    private static int state4 = 1;
    private static boolean[] flags1;
    private static int state5;
    private static byte[][] byteTables;
    private static PlayerListener player_listener = new MediaListener();
    private static Player playa;
    private static VolumeControl vc;
    private static boolean flag1 = false;
    private static Font my_font_bold20 = Font.getFont(64, 1, 8);
    private static Font my_font_bold16 = Font.getFont(64, 1, 0);
    private static Font my_font_bold12 = Font.getFont(64, 1, 16);
    private static Font my_font_normal12 = Font.getFont(0, 0, 8);
    private static int state6;
    private static int last_xd = -1;
    private static int last_yd = -1;
    private static Graphics graphics = null;
    private static int state7;
    private static int state8;
    private static int state9;
    private static int state10;
    private static int state11;
    private static int state12;
    private static int state13;
    private static int state14;
    private static boolean flag2;
    private static int state15;
    private static boolean flag3;
    private static int state16;
    private static int state17;
    private static int state18;
    private static int state19;
    private static int state20;
    private static int[] table1 = new int[4];
    private static byte[] bytes1;
    private static byte[] bytes2;
    private static short[] indexTable;
    private static int[] table2;
    private static boolean flag4;
    private static boolean flag5;
    private static boolean flag6;
    private static boolean flag7;
    private static long longState;
    private static byte byteState;
    private static boolean flag8;
    private static int state21;
    private static DataInputStream resourceIn;
    private static String[] texts = new String[429];
    private static int[] table3 = new int[20];
    private static boolean[] flags2 = new boolean[111];
    private static boolean[] flags3 = new boolean[20];
    private static int state22 = 0;
    private static boolean flag9;
    private static Image image;
    private static Graphics graphics2;
    private static Graphics graphics3;
    private static boolean flag10 = false;
    private static boolean flag11;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean flag12;
    private static boolean flag13;
    private static boolean flag14;
    public static boolean flag15;
    private static boolean flag16;
    private static boolean flag17;
    private static boolean flag18 = false;
    private static MidletHost jam;
    public static Thread thread;
    private static GameScreen me;
    private static int state23;
    private static Object lock = new Object();
    private static boolean flag19;
    private static boolean flag20;
    private static boolean flag21;
    private static boolean flag22;
    private static boolean flag23;
    private static boolean flag24;
    private static int state24;
    private static String text1;
    private static int[] table4 = new int[5];
    private static int[] table5 = new int[5];
    private static int[] table6 = new int[9];
    private static int state25;
    private static int state26;
    private static int state27;
    private static int state28;
    private static int state29;
    private static int state30;
    private static int state31;
    private static int state32;
    private static int state33;
    private static int state34;
    private static String text2;
    private static int state35;
    private static int state36;
    private static boolean flag25;
    private static int[] table7;
    private static Sequence[] sequences;
    private static int state37;
    private static int[] table8;
    private static int state38;
    private static int[] table9;
    private static int state39;
    private static int state40;
    private static int state41;
    private static int state42;
    private static int state43;
    private static HitPoint[] hps;
    private static int state44;
    private static int state45;
    private static int state46;
    private static int state47;
    private static int state48;
    private static int state49;
    private static int state50;
    private static int[] table10;
    private static String[] textList;
    private static int state51;
    private static int state52;
    private static int state53;
    private static int state54;
    private static int state55;
    private static int state56;
    private static int state57;
    private static int state58;
    private static int state59;
    private static int state60;
    private static String text3;
    private static short[] shorts1 = new short[1800];
    private static short[] shorts2 = new short[300];
    private static short[] shorts3 = new short[80];
    private static int state61;
    private static int state62;
    private static int state63;
    private static int state64;
    private static int state65;
    private static int state66;
    private static int state67;
    private static int state68;
    private static int state69;
    private static int state70;
    private static int state71;
    private static int state72;
    private static int state73;
    private static int state74;
    private static int state75;
    private static String text4;
    private static boolean flag26;
    private static int state76;
    private static int state77;
    private static int state78;
    private static int state79;
    private static int state80;
    private static int state81;
    private static int state82;
    private static int state83;
    private static int state84;
    private static int state85;
    private static int state86;
    private static int state87;
    private static int state88;
    private static int state89;
    private static int state90;
    private static boolean flag27;
    private static String text5;
    private static int state91;
    private static boolean flag28;
    private static int state92;
    private static int state93;
    private static int state94;
    private static int state95;
    private static byte[] bytes3;
    private static byte[] bytes4;
    private static boolean flag29;
    private static Random random;
    private static boolean flag30;
    private static int state96;
    private static int[] table11;
    private static int[] table12;
    private static int[] table13;
    private static int[] table14;
    private static byte[] bytes5;
    private static byte[] bytes6;
    private static boolean flag31;
    private static boolean flag32;
    private static int[] table15;
    private static boolean flag33;
    private static int state97;
    private static int state98;
    private static int state99;
    private static int state100;
    private static int[] table16;
    private static int state101;
    private static int state102;
    private static int state103;
    private static int state104;
    private static GameObject[] gameObjects;
    private static int state105;
    private static int state106;
    private static int state107;
    private static int state108;
    private static int state109;
    private static int state110;
    private static int state111;
    private static boolean flag34;
    private static int state112;
    private static String text6;
    private static int[] table17;
    private static int[] table18;
    private static int[] table19;
    private static int[] table20;
    private static int[] table21;
    private static int[] table22;
    private static int[] table23;
    private static int[] table24;
    private static int[] table25;
    private static int[] table26;
    private static int state113;
    private static int state114;
    private static boolean flag35;
    private static int[] table27;
    private static int[] table28;
    private static int[] table29;
    private static int[] table30;
    private static int[] table31;
    private static byte[] bytes7;
    private static int[] table32;
    private static byte[] bytes8;
    private static byte[] bytes9;
    private static int[] table33;
    private static short[] shorts4;
    private static int[] table34;
    private static int[] table35;
    private static byte[] bytes10;
    private static int[] table36;
    private static int state115;
    private static int state116;
    private static int[] table37;
    private static byte[] bytes11;
    private static int state117;
    private static int state118;
    private static int state119;
    private static int state120;
    private static int state121;
    private static int[] table38;
    private static int[] table39;
    private static int[] table40;
    private static byte[] bytes12;
    private static byte[] bytes13;
    private static int state122;
    private static int state123;
    private static int state124;
    private static int state125;
    private static int state126;
    private static int state127;
    private static int state128;
    private static int state129;
    private static int state130;
    private static int state131;
    private static int state132;
    private static int state133;
    private static int state134;
    private static int state135;
    private static int state136;
    private static byte[] bytes14;
    private static byte[] bytes15;
    private static short[] shorts5;
    private static int state137;
    private static int state138;
    private static int state139;
    private static int state140;
    private static int state141;
    private static int state142;
    private static int state143;
    private static int state144;
    private static int state145;
    private static int state146;
    private static int state147;
    private static int state148;
    private static int state149;
    private static int state150;
    private static int state151;
    private static int state152;
    private static int state153;
    private static int state154;
    private static int state155;
    private static byte[] bytes16;
    private static int[] table41;
    private static byte[] bytes17;
    private static int[] table42;
    private static int state156;
    private static int state157;
    private static int state158;
    private static int state159;
    private static int state160;
    private static int state161;
    private static int state162;
    private static int state163;
    private static int state164;
    private static int state165;
    private static int state166;
    private static byte[] bytes18;
    private static byte[] bytes19;
    private static int[] table43;
    private static boolean flag36;
    private static int state167;
    private static int state168;
    private static int state169;
    private static int state170;
    private static int state171;
    private static String text7;
    private static int state172;
    private static int state173;
    private static int state174;
    private static int state175;
    private static int[] table44;
    private static int state176;
    private static int state177;
    private static int state178;
    private static int state179;
    private static int state180;
    private static int state181;
    private static int state182;
    private static int state183;
    private static int state184;
    private static boolean flag37;
    private static boolean flag38;
    private static int state185;
    private static int state186;
    private static int state187;
    private static int state188;
    private static int state189;
    private static boolean flag39;
    private static boolean flag40;
    private static int state190;
    private static int state191;
    private static int state192;
    private static boolean flag41;
    private static boolean flag42;
    private static int state193;
    private static int state194;
    private static boolean flag43;
    private static int state195;
    private static int state196;
    private static int state197;
    private static int state198;
    private static int state199;
    private static int state200;
    private static int state201;
    private static short[] shorts6;
    private static int state202;
    private static String text8;
    private static boolean flag44;
    private static boolean flag45;
    private static boolean flag46;
    private static int state203;
    private static int state204;
    private static int[] table45;
    private static int[] table46;
    private static int[] table47;
    private static int[] table48;
    private static String text9;
    private static String text10;
    private static String text11;
    private static int state205;
    private static int state206;
    private static int[] table49;
    private static int state207;
    private static boolean flag47;
    private static int state208;
    private static boolean flag48;
    private static boolean flag49;
    private static short[] shorts7;
    private static boolean flag50;
    private static boolean flag51;
    private static boolean flag52;
    private static boolean flag53;
    private static boolean flag54;
    private static boolean flag55;
    private static int[] table50;
    private static int state209;
    private static short[] shorts8;
    private static int[] table51;
    private static int state210;
    private static int state211;
    private static int state212;
    private static int[] table52;
    private static int state213;
    private static int[] table53;
    private static boolean flag56;
    private static int state214;
    private static int[] table54;
    private static int[] table55;
    private static int[] table56;
    private static int state215;
    private static int state216;
    private static boolean flag57;
    private static boolean flag58;
    private static int state217;
    private static boolean flag59;
    private static int state218;
    private static int[] table57;
    private static int state219;
    private static int[] table58;
    private static boolean flag60;
    private static int state220;
    private static int[] table59;
    private static boolean flag61;
    private static byte[] bytes20;
    private static int state221;
    private static int state222;
    private static int state223;
    private static int state224;
    private static int state225;
    private static int state226;
    private static boolean flag62;
    private static int[] table60;
    private static int state227;
    private static boolean flag63;
    private static boolean flag64;
    private static int state228;
    private static int state229;
    private static int state230;
    private static int state231;
    private static boolean flag65;
    private static int state232;
    private static int state233;
    private static int state234;
    private static int state235;
    private static int state236;
    private static int state237;
    private static short[] shorts9;
    private static int state238;
    private static int state239;
    private static boolean flag66;
    private static int state240;
    private static int state241;
    private static int state242;
    private static int state243;
    private static int state244;
    private static int state245;
    private static int state246;
    private static int state247;
    private static int state248;
    private static boolean flag67;
    private static int[] table61;
    private static int[] table62;
    private static int[] table63;
    private static int[] table64;
    private static int state249;
    private static int state250;
    private static int state251;
    private static int state252;
    private static int state253;
    private static boolean flag68;
    private static int state254;
    private static int state255;
    private static int state256;
    private static int state257;
    private static int[] table65;
    private static int state258;
    private static int state259;
    private static int state260;
    private static int state261;
    private static int state262;
    private static int state263;
    private static int state264;
    private static boolean[] flags4;
    private static boolean[] flags5;
    private static int[] table66;
    private static int state265;
    private static int state266;

    // CRC-32 over the given bytes, table built on first use
    private static void updateCrc(byte[] data, int length) {
        // 0xedb88320 is the reflected CRC-32 polynomial used by PNG.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int value = n;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[n] = value;
            }
        }
        for (int n = 0; n < length; n++) {
            // The caller must set crc beforehand. It accumulates across calls, so the type and
            // data form one CRC.
            crc = crcTable[(crc ^ data[n]) & 0xff] ^ crc >>> 8;
        }
    }

    private static void putInt(int offset, int value) {
        // PNG integers are big-endian.
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte data[], int length) {
        for (int n = 0; n < length; n++) {
            pngData[pngLength++] = data[n];
        }

    }

    private static void writeInt(int value) {
        pngData[pngLength++] = (byte) (value >> 24);
        pngData[pngLength++] = (byte) (value >>> 16);
        pngData[pngLength++] = (byte) (value >>> 8);
        pngData[pngLength++] = (byte) value;
    }

    // writes one PNG chunk: length, type, chunkData, CRC
    private static void writeChunk(byte type[], int length) {
        // The start value of -1 and the final complement give standard CRC-32. The CRC covers the
        // type and the data but not the length.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        writeInt(~crc);
    }

    // encodes the pixels at offset as a PNG with stored (uncompressed) deflate blocks
    private static int buildPng(int offset) {
        // Pixels are read from pngData at offset while the PNG is written into the same array from
        // index 0. So offset must lie far enough ahead that writing never overtakes reading. The
        // result is pngData[0..pngSize), and the return value is the offset just past the consumed
        // pixels.
        pngLength = 0;
        byte signature[];
        writeBytes(signature = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // After transposePixels the stored pixels are imageHeight wide, so the header dimensions
        // swap.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int palette = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        chunkData[8] = 8;
        // Palette index 255 means true-colour RGBA (colour type 6). Any other value selects that
        // palette with 8-bit indexed colour (type 3).
        if (hasAlpha = palette == 255) {
            chunkData[9] = 6;
        } else {
            chunkData[9] = 3;
        }
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(ihdrTag, 13);
        if (palette != 255) {
            // Entry 0 is not filled from the palette. It is the transparent index set by tRNS.
            for (int entry = 1; entry < palettes[palette].length; entry++) {
                short color;
                // This expands RGB565 to 8 bits per channel by repeating the top bits, so full
                // scale maps to 255. Red 31 becomes 248 + 7 = 255, green 63 becomes 252 + 3 = 255,
                // and red 16 becomes 128 + 4 = 132.
                int red = (color = palettes[palette][entry]) >> 11 & 0x1f;
                chunkData[entry * 3] = (byte) ((red << 3) + (red >> 2));
                int green = (color >> 5) & 0x3f;
                chunkData[entry * 3 + 1] = (byte) ((green << 2) + (green >> 4));
                int blue = color & 0x1f;
                chunkData[entry * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
            }

            writeChunk(plteTag, palettes[palette].length * 3 + 3);
            // tRNS has one byte, chunkData[0], which still holds the top byte of width from the
            // IHDR putInt. That byte is 0 for any width below 16777216, so palette index 0 gets
            // alpha 0 and all other indices stay opaque.
            writeChunk(trnsTag, 1);
        }
        int rawSize;
        // This records where the pixels sat relative to pixelBase. flipPixels and transposePixels
        // read pixelData at pixelOffset and rewrite the pixels at this same place in pngData.
        pixelOffset = offset - pixelBase;
        // This is the zlib header. 0x78DA = 30938 = 31 × 998, so it passes the zlib header check.
        // It goes alone in the first IDAT, and the deflate blocks follow in later IDAT chunks,
        // which decoders join.
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatTag, 2);
        // Adler-32 sums of the raw scanline data
        int adlerA = 1;
        int adlerB = 0;
        // Each row is one filter byte plus width pixel units. Example: 10×4 gives 44 units, which
        // is 44 bytes indexed or 4 + 160 = 164 bytes RGBA.
        int remaining = rawSize = (width + 1) * height;
        int rawIndex = 0;
        do {
            int blockSize = remaining;
            // This limit counts units, not bytes. In RGBA mode each pixel unit becomes 4 bytes, so
            // 1015 units give at most 4060 bytes. With the 5-byte block header that is 4065, which
            // fits in the 4096-byte chunkData. Indexed mode writes 1 byte per unit, so 4079 + 5 =
            // 4084 fits.
            if (palette == 255 && blockSize > 0x3f7) {
                blockSize = 0x3f7;
            } else if (blockSize > 0xfef) {
                blockSize = 0xfef;
            }
            remaining -= blockSize;
            if (palette == 255) {
                int outIndex = 0;
                for (int count = 0; count < blockSize;) {
                    int value = 0;
                    // Position 0 of each (width + 1)-unit row is the filter byte. It stays 0
                    // (filter type None) and consumes no source pixel.
                    if (rawIndex % (width + 1) != 0) {
                        // Source pixels are stored as B, G, R, A, but PNG needs R, G, B, A.
                        int blue = pngData[offset];
                        offset++;
                        int green = pngData[offset];
                        offset++;
                        int red = pngData[offset];
                        offset++;
                        int alpha = pngData[offset];
                        offset++;
                        // The bytes are signed, and the Adler sums need values in 0..255.
                        if (alpha < 0) {
                            alpha += 256;
                        }
                        if (red < 0) {
                            red += 256;
                        }
                        if (green < 0) {
                            green += 256;
                        }
                        if (blue < 0) {
                            blue += 256;
                        }
                        chunkData[outIndex + 5] = (byte) red;
                        // Adler-32 is reduced mod 65521 after every byte, so the sums stay small
                        // and never overflow.
                        int sumA = adlerA + red;
                        int sumB = adlerB + sumA;
                        int modA = sumA % 0xfff1;
                        int modB = sumB % 0xfff1;
                        outIndex++;
                        chunkData[outIndex + 5] = (byte) green;
                        sumA = modA + green;
                        sumB = modB + sumA;
                        modA = sumA % 0xfff1;
                        modB = sumB % 0xfff1;
                        outIndex++;
                        chunkData[outIndex + 5] = (byte) blue;
                        sumA = modA + blue;
                        sumB = modB + sumA;
                        adlerA = sumA % 0xfff1;
                        adlerB = sumB % 0xfff1;
                        outIndex++;
                        value = alpha;
                    }
                    rawIndex++;
                    chunkData[outIndex + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 0xfff1;
                    adlerB = sumB % 0xfff1;
                    count++;
                    outIndex++;
                }

                // The stored-block length must be the number of bytes actually written. In RGBA
                // mode that is more than the number of units consumed.
                blockSize = outIndex;
            } else {
                for (int outIndex = 0; outIndex < blockSize; outIndex++) {
                    int value = 0;
                    if (rawIndex % (width + 1) != 0) {
                        value = pngData[offset];
                        offset++;
                    }
                    rawIndex++;
                    chunkData[outIndex + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    int sumA = adlerA + value;
                    int sumB = adlerB + sumA;
                    adlerA = sumA % 0xfff1;
                    adlerB = sumB % 0xfff1;
                }

            }
            // Each IDAT after the first carries one stored deflate block. It starts with a header
            // byte whose low bit marks the final block (type bits 00 mean stored), followed by LEN
            // and its ones' complement NLEN, both little-endian. Example: 4079 gives LEN bytes EF
            // 0F and NLEN bytes 10 F0.
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            chunkData[1] = (byte) blockSize;
            chunkData[2] = (byte) (blockSize >>> 8);
            chunkData[3] = (byte) (65535 - blockSize);
            chunkData[4] = (byte) ((65535 - blockSize) >>> 8);
            writeChunk(idatTag, blockSize + 5);
        } while (remaining > 0);
        // This is the Adler-32 trailer of the zlib stream, big-endian B then A, in its own IDAT
        // after the final block.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        pngSize = pngLength;
        return offset;
    }

    private static Image createImage(byte data[], int start, int length) {
        Image image;
        return image = Image.createImage(data, 0, length);
    }

    // copies pixelData back into pngData mirrored horizontally and/or vertically
    private static void flipPixels(boolean flipX, boolean flipY) {
        // buildPng reads this flag to pick the unswapped width and height. hasAlpha is the value
        // left by the last buildPng.
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        int dest = pixelBase + pixelOffset;
        int src = pixelOffset;
        if (flipX) {
            step = -1;
            // Mirroring columns starts each row at its last pixel and walks back. After a row,
            // dest is width pixels behind that row's start, so a rowSkip of 2·width lands at the
            // end of the next row. Example with width 3: 2, 1, 0, then -1 + 6 = 5.
            dest += hasAlpha ? ((imageWidth - 1) << 2) : (imageWidth - 1);
            if (!flipY) {
                rowSkip = imageWidth << 1;
            }
        }
        if (flipY) {
            dest += hasAlpha ? (imageWidth * (imageHeight - 1) << 2) : (imageWidth * (imageHeight - 1));
            if (!flipX) {
                // Mirroring rows alone starts on the last row and walks forward. The -2·width skip
                // returns from the end of one row to the start of the previous row. With both
                // flips, dest simply runs backward from the last pixel and rowSkip stays 0.
                rowSkip = -imageWidth << 1;
            }
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngData[dest] = pixelData[src];
                if (hasAlpha) {
                    pngData[dest + 1] = pixelData[src + 1];
                    pngData[dest + 2] = pixelData[src + 2];
                    pngData[dest + 3] = pixelData[src + 3];
                    dest += step << 2;
                    src += 4;
                } else {
                    dest += step;
                    src++;
                }
            }

            // Steps and skips are counted in pixels. RGBA pixels are 4 bytes, hence the shift.
            dest += hasAlpha ? (rowSkip << 2) : rowSkip;
        }

    }

    // copies pixelData back into pngData with rows and columns swapped
    private static void transposePixels(boolean flipX, boolean flipY) {
        transposed = true;
        int step = imageHeight;
        // Source row r, column c lands at destination column r, row c of an image imageHeight
        // wide. Stepping by imageHeight moves down one row. After imageWidth steps, rowStep goes
        // back to the top and one column right. Example 3×2: 0, 2, 4, then 6 - 6 + 1 = 1, then 1,
        // 3, 5.
        int rowStep = -imageWidth * imageHeight + 1;
        int dest = pixelBase + pixelOffset;
        int src = pixelOffset;
        if (flipX && flipY) {
            step = -imageHeight;
            rowStep = imageHeight * imageWidth - 1;
            // This runs the same pattern backward from the last pixel. Example 3×2: 5, 3, 1, then
            // -1 + 6 - 1 = 4, then 4, 2, 0.
            dest += hasAlpha ? ((imageWidth * imageHeight - 1) << 2) : (imageWidth * imageHeight - 1);
        } else if (flipX) {
            rowStep = -imageHeight * imageWidth - 1;
            // This starts at the rightmost destination column and moves one column left per source
            // row.
            dest += hasAlpha ? (imageHeight - 1) << 2 : (imageHeight - 1);
        } else if (flipY) {
            rowStep = imageHeight * imageWidth + 1;
            step = -imageHeight;
            // This starts at the bottom destination row, walks up, and moves one column right per
            // source row.
            dest += hasAlpha ? (imageHeight * (imageWidth - 1)) << 2 : imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pngData[dest] = pixelData[src];
                if (hasAlpha) {
                    pngData[dest + 1] = pixelData[src + 1];
                    pngData[dest + 2] = pixelData[src + 2];
                    pngData[dest + 3] = pixelData[src + 3];
                    dest += step << 2;
                    src += 4;
                } else {
                    dest += step;
                    src++;
                }
            }

            dest += hasAlpha ? (rowStep << 2) : rowStep;
        }

    }

    // first image of the group, or the one after the entry tagged with key (15 ends the list)
    private static int findImage(int group, int key) {
        // From index 902, indexTable holds each group's first image index. If no entry matches,
        // the scan stops on the 15 entry and returns its index.
        int index = indexTable[group + 902];
        if (key != 0) {
            int tag;
            while ((tag = imageKeys[index]) != 15) {
                index++;
                if (tag == key) {
                    break;
                }
            }
        }
        return index;
    }

    private static int getImageHeight(int group) {
        group = findImage(group, 0);
        // The group's first image must already be loaded, because its slot stays null until
        // loadImageGroup has run.
        return images[group].getHeight();
    }

    private static int getImageWidth(int group) {
        group = findImage(group, 0);
        return images[group].getWidth();
    }

    private static void loadImageGroup(int group) {
        // From index 871, indexTable holds each group's first image index, and the next group's
        // entry is the exclusive end.
        int index = indexTable[group + 871];
        if (!palettesLoaded) {
            // Palettes are read only once. The format is a count byte, then for each palette a
            // length byte and length - 1 shorts. Entry 0 is never read and stays 0. If reading
            // fails, palettesLoaded stays false and the next call tries again.
            try {
                openResource("p", 0L);
                palettes = new short[resourceIn.readUnsignedByte()][];
                for (int n = 0; n < palettes.length; n++) {
                    short colors[] = new short[resourceIn.readUnsignedByte()];
                    palettes[n] = colors;
                    for (int entry = 1; entry < colors.length; entry++) {
                        colors[entry] = resourceIn.readShort();
                    }

                }

                palettesLoaded = true;
            } catch (Exception ex) {
            }
        }
        // A loaded first image is taken to mean the whole group is loaded.
        if (images[index] != null) {
            return;
        }
        try {
            openResource((new StringBuffer()).append("g").append(String.valueOf(group)).toString(), 0L);
            for (; index < indexTable[871 + (group + 1)]; index = nextImageIndex(index)) {
                loadImage(2, index);
            }

            closeResource();
        } catch (Exception ex) {
        }
    }

}
