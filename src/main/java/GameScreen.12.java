import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] valueTable;
	private static int currentValue;
	private static int previousValue;
	private static byte[] workBuffer = new byte[4096];
	private static byte[] imageBuffer = new byte[199418];
	private static int bufferPosition = 0;
	private static int stepCount;
	private static int phaseCount;
	private static int delayCount;
	private static byte[] flagBytes;
	private static int eventCount;
	private static String[] labels = new String[429];
	private static int loadProgress = 0;
	private static Graphics screenGraphics;
	private static ByteArrayOutputStream saveBuffer;
	private static DataOutputStream outputStream;
	private static ByteArrayInputStream saveIn;
	private static DataInputStream inputStream;
	private static int selectionIndex;
	private static boolean redrawNeeded;
	private static int menuIndex;
	private static int menuOffset;
	private static int itemIndex;
	private static int itemOffset;
	private static int listTop;
	private static int listSize;
	private static int pageIndex;
	private static int pageCount;
	private static int scrollOffset;
	private static int timerValue;
	private static int waitTicks;
	private static String messageText;
	private static short[] shortBuffer = new short[80];
	private static int tickIndex;
	private static int tickLimit;
	private static String titleText;
	private static int[] offsetTable;
	private static byte[] saveData;
	private static byte[] maskBuffer;
	private static boolean savingEnabled;
	private static boolean gameLoaded;
	private static int[] colorTable2;
	private static boolean alertShown;
	private static int gameTime;
	private static int streakCount;
	private static int streakOffset;
	private static int lastTime;
	private static int[] clipRect;
	private static int stackTop;
	private static int idleTicks;
	private static int clipH;
	private static String infoText;
	private static int[] positionTable;
	private static int[] cameraOffset;
	private static int[] cardPosition;
	private static short[] frameIndices;
	private static int mapHeight;
	private static int bossHealth;
	private static int bossPhase;
	private static int blockType;
	private static int blockFinal;
	private static int startX;
	private static int startY;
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
	private static String statusText;
	private static int cursorCol;
	private static int cursorRow;
	private static int ageTicks;
	private static int baseScore;
	private static int bestCombo;
	private static int coinCount2;
	private static int bestScore3;
	private static int flagAccum;
	private static int scrollStep;
	private static int musicTrack;
	private static int scrollLimit;
	private static int blinkPhase;
	private static int frameDelta;
	private static int accumulator;
	private static int[] statTable;
	private static int[] bestScores;
	private static short[] sinTable;
	private static int[] bonusValues;
	private static boolean compactLayout;

	private static void loadHighScores() {
		int index;
		for (index = 0; index < statTable.length; index++) {
			statTable[index] = 0;
			bestScores[index] = 0;
		}
		// This loop runs only for index 0, so only statTable is filled from the record and
		// bestScores stays zeroed.
		for (index = 0; index < 1; index++) {
			maskBuffer = null;
			try {
				maskBuffer = readRecord("salscores");
				if (maskBuffer != null) {
					int offset = 0;
					// The record must hold at least 900 bytes (225 ints of 4 bytes each). A
					// shorter record throws, the exception is swallowed, and the entries read so
					// far are kept.
					for (int entry = 0; entry < 225; entry++) {
						// big-endian int
						int value = (maskBuffer[offset] << 24) & 0xff000000
								| (maskBuffer[offset + 1] << 16) & 0xff0000 | (maskBuffer[offset + 2] << 8) & 0xff00
								| maskBuffer[offset + 3] & 0xff;
						if (index == 0) {
							statTable[entry] = value;
						} else {
							bestScores[entry] = value;
						}
						offset += 4;
					}

				}
			} catch (Exception ignored) {
			}
			if (maskBuffer != null) {
				maskBuffer = null;
				maskBuffer = null;
			}
		}

	}

	private static void saveGame() {
		if (!savingEnabled) {
			resetGameState();
			return;
		}
		recordTimes();
		if (saveData != null) {
			saveData = null;
			saveData = null;
		}
		loadOptions();
		if (topIsMenu())
			return;
		try {
			saveBuffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(saveBuffer);
			// The first byte is the stack depth, and hasSavedGame treats a positive first byte as
			// a saved game. Every write below must keep the exact order and width that loadGame
			// reads back.
			outputStream.writeByte(stackTop);
			if (stackTop > 0) {
				outputStream.writeByte(flagBytes[1 + 4]);
				outputStream.writeByte(compactLayout ? 1 : 0);
				for (int index = 0; index < stackTop; index++)
					outputStream.writeInt(clipRect[index]);

				outputStream.writeInt(idleTicks);
				outputStream.writeInt(frameDelta);
				outputStream.writeInt(accumulator);
				outputStream.writeInt(blinkPhase);
				outputStream.writeInt(cooldown);
				// writeByte keeps only the low 8 bits and readByte sign-extends them, so byte
				// fields survive the round trip only within -128..127. Short fields survive only
				// within -32768..32767.
				outputStream.writeByte(activeTeam);
				outputStream.writeByte(activePos);
				outputStream.writeByte(clipLimit);
				outputStream.writeByte(barracksCount);
				outputStream.writeByte(clipFlag);
				outputStream.writeByte(cursorCol);
				outputStream.writeByte(cursorRow);
				outputStream.writeInt(ageTicks);
				outputStream.writeShort(baseScore);
				outputStream.writeShort(bestCombo);
				outputStream.writeByte(coinCount2);
				outputStream.writeByte(bestScore3);
				outputStream.writeByte(flagAccum);
				outputStream.writeByte(scrollStep);
				outputStream.writeByte(musicTrack);
				outputStream.writeByte(scrollLimit);
				// A failure in this block is swallowed and writing carries on with the sections
				// below. loadGame wraps the same fields in a matching try.
				try {
					outputStream.writeInt(bossHealth);
					outputStream.writeInt(bossPhase);
					outputStream.writeInt(blockType);
					outputStream.writeByte(blockFinal);
					outputStream.writeByte(bonusLeft);
					outputStream.writeByte(bonusCount2);
					outputStream.writeInt(bonusTimer);
					outputStream.writeInt(cooldownA);
					outputStream.writeInt(ammoCount);
					outputStream.writeInt(alertLevel);
					outputStream.writeInt(cooldownD);
					outputStream.writeInt(cooldownE);
					outputStream.writeInt(armorValue);
					outputStream.writeByte(startX);
					outputStream.writeByte(startY);
				} catch (Exception ignored) {
				}
				saveSlots();
				saveState2();
				saveState3();
				saveState();
				saveSprites();
				saveState4();
				// bonusValues and cardPosition must have the same lengths on load as on save.
				outputStream.writeInt(bonusValues[0]);
				outputStream.writeInt(bonusValues[1]);
				for (int index = 0; index < cardPosition.length; index++)
					outputStream.writeInt(cardPosition[index]);

			}
			saveData = saveBuffer.toByteArray();
			saveBuffer = null;
			outputStream = null;
			writeRecord("sal", saveData);
		} catch (Exception exception) {
		}
		resetGameState();
		return;
	}

	private static boolean hasSavedGame() {
		if (saveData != null && saveData[0] > 0)
			return true;
		else
			return false;
	}

	private static boolean loadGame() {
		if (saveData == null)
			return false;
		// The stack is rebuilt from zero as the saved entries are read back.
		stackTop = 0;
		try {
			saveIn = new ByteArrayInputStream(saveData);
			inputStream = new DataInputStream(saveIn);
			int count;
			if ((count = inputStream.readByte()) > 0) {
				flagBytes[1 + 4] = inputStream.readByte();
				compactLayout = inputStream.readByte() > 0;
				// An entry is popped again right after being pushed whenever peekState() then
				// reports 7.
				while (count-- > 0) {
					clipRect[stackTop] = inputStream.readInt();
					stackTop++;
					if (peekState() == 7)
						popValue();
				}
				idleTicks = inputStream.readInt();
				frameDelta = inputStream.readInt();
				accumulator = inputStream.readInt();
				blinkPhase = inputStream.readInt();
				cooldown = inputStream.readInt();
				activeTeam = inputStream.readByte();
				activePos = inputStream.readByte();
				clipLimit = inputStream.readByte();
				barracksCount = inputStream.readByte();
				clipFlag = inputStream.readByte();
				cursorCol = inputStream.readByte();
				cursorRow = inputStream.readByte();
				ageTicks = inputStream.readInt();
				baseScore = inputStream.readShort();
				bestCombo = inputStream.readShort();
				coinCount2 = inputStream.readByte();
				bestScore3 = inputStream.readByte();
				flagAccum = inputStream.readByte();
				scrollStep = inputStream.readByte();
				musicTrack = inputStream.readByte();
				scrollLimit = inputStream.readByte();
				try {
					bossHealth = inputStream.readInt();
					bossPhase = inputStream.readInt();
					blockType = inputStream.readInt();
					blockFinal = inputStream.readByte();
					bonusLeft = inputStream.readByte();
					bonusCount2 = inputStream.readByte();
					// The loaded bonus count is clamped to 0..4, and a negative timer becomes 0.
					if (bonusCount2 < 0 || bonusCount2 > 4)
						bonusCount2 = 0;
					bonusTimer = inputStream.readInt();
					if (bonusTimer < 0)
						bonusTimer = 0;
					cooldownA = inputStream.readInt();
					ammoCount = inputStream.readInt();
					alertLevel = inputStream.readInt();
					cooldownD = inputStream.readInt();
					cooldownE = inputStream.readInt();
					armorValue = inputStream.readInt();
					startX = inputStream.readByte();
					startY = inputStream.readByte();
				} catch (Exception ignored) {
				}
				loadSlots();
				loadState2();
				loadState3();
				loadState();
				loadSprites();
				loadState4();
				bonusValues[0] = inputStream.readInt();
				bonusValues[1] = inputStream.readInt();
				for (int index = 0; index < cardPosition.length; index++)
					cardPosition[index] = inputStream.readInt();

			}
			saveIn = null;
			inputStream = null;
			clipH = 0;
			gameLoaded = true;
		} catch (Exception ignored) {
			// State assigned before the failure stays overwritten, and gameLoaded is set only
			// after a complete read.
			return false;
		}
		return true;
	}

	private static void saveSprites() {
		try {
			outputStream.writeBoolean(alertShown);
			outputStream.writeInt(gameTime);
			outputStream.writeInt(streakCount);
			outputStream.writeInt(streakOffset);
			outputStream.writeInt(lastTime);
			// only active entries outside types 31..96 (type 37 excepted) are stored
			for (int slot = 0; slot < 400; slot++) {
				int base = slot * 10;
				int kind = colorTable2[base];
				int type = colorTable2[base + 3];
				int active = kind;
				if (active != 0 && (type < 31 || type > 96) && type != 37) {
					outputStream.writeByte(slot);
					for (int field = 0; field < 10; field++)
						outputStream.writeInt(colorTable2[base + field]);

				}
			}

			outputStream.writeByte(255);
		} catch (Exception ignored) {
		}
	}

	private static void loadSprites() {
		try {
			alertShown = inputStream.readBoolean();
			gameTime = inputStream.readInt();
			streakCount = inputStream.readInt();
			streakOffset = inputStream.readInt();
			lastTime = inputStream.readInt();
			clearSprites();
			byte slot;
			// The terminator 255 comes back from readByte as -1.
			while ((slot = inputStream.readByte()) != -1) {
				int base = slot * 10;
				for (int field = 0; field < 10; field++)
					colorTable2[base + field] = inputStream.readInt();

			}
		} catch (Exception ignored) {
		}
	}

	private static void clearSprites() {
		if (colorTable2 != null) {
			for (int index = 0; index < colorTable2.length; index++)
				colorTable2[index] = 0;

		}
		// The clock starts at 10000. A lastTime of -1 means no type-12 label has been shown yet.
		gameTime = 10000;
		streakCount = 0;
		streakOffset = 0;
		lastTime = -1;
	}

	/**
	 * Each slot is 10 ints: 0 kind (0 means free), 1 x, 2 y, 3 type, 5 start time, 6 duration,
	 * 7..9 extra. A negative startTime means now. Returns -1 when all 400 slots are taken, and the
	 * setters below ignore -1.
	 */
	private static int addSprite(int kind, int type, int startTime, int duration) {
		if (startTime < 0)
			startTime = gameTime;
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (colorTable2[base] == 0) {
				// Reused slots keep old values, because removal clears only the kind field.
				for (int field = 0; field < 10; field++)
					colorTable2[base + field] = 0;

				colorTable2[base] = kind;
				colorTable2[base + 3] = type;
				colorTable2[base + 5] = startTime;
				colorTable2[base + 6] = duration;
				alertShown = true;
				return slot;
			}
			base += 10;
		}

		return -1;
	}

	private static void setSpriteExtra(int slot, int first, int second, int third) {
		if (slot == -1)
			return;
		colorTable2[slot * 10 + 7] = first;
		colorTable2[slot * 10 + 8] = second;
		colorTable2[slot * 10 + 9] = third;
	}

	private static void setSpritePosition(int slot, int x, int y) {
		if (slot == -1) {
			return;
		} else {
			colorTable2[slot * 10 + 1] = x;
			colorTable2[slot * 10 + 2] = y;
			return;
		}
	}

	/**
	 * Only the kind field is cleared, which is enough to free the slot.
	 */
	private static void removeSpritesOfType(int type) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (colorTable2[base] != 0) {
				if (colorTable2[base + 3] == type)
					colorTable2[base] = 0;
			}
			base += 10;
		}

	}

	/**
	 * Returns the first live slot of type 53, or -1 if there is none.
	 */
	private static int findSpriteOfType53(int value) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (colorTable2[base] != 0) {
				if (colorTable2[base + 3] == 53)
					return slot;
			}
			base += 10;
		}

		return -1;
	}

	private static void updateSprites(int minType, int maxType) {
		int base = 0;
		alertShown = false;
		// Each call advances the shared clock by 25. alertShown ends true only if some sprite in
		// range is still alive.
		gameTime += 25;
		for (int slot = 0; slot < 400; slot++) {
			if (colorTable2[base] != 0) {
				int type = colorTable2[base + 3];
				if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
					if (gameTime >= colorTable2[base + 5] + colorTable2[base + 6]) {
						int slotIndex = slot;
						int offset = slot * 10;
						// An expired sprite's start moves on by one duration, so a sprite that is
						// kept starts its next period.
						colorTable2[offset + 5] += colorTable2[offset + 6];
						boolean keep = false;
						switch (colorTable2[offset + 3]) {
							case 1:
							case 36:
							case 41:
							case 42:
							case 43:
							case 82:
								keep = true;
								break;

							case 61:
							case 54:
							case 28:
							case 27:
							case 16:
							case 15:
								// Field 7 accumulates elapsed periods and field 8 is the limit.
								// For example, with duration 100 and limit 350, field 7 goes 0 to
								// 100 to 200, then 200+200 is not below 350, so the sprite is
								// removed after three periods.
								if (colorTable2[offset + 7] + 2 * colorTable2[offset + 6] < colorTable2[offset + 8]) {
									colorTable2[offset + 7] += colorTable2[offset + 6];
									keep = true;
								}
								break;
							// The speed update runs once, and then the sprite is removed.
							case 13:
								updateAllSpeeds();
								break;
						}
						if (!keep)
							colorTable2[base] = 0;
						else
							alertShown = true;
					} else {
						alertShown = true;
					}
				}
			}
			base += 10;
		}

	}

	private static void drawSprites(int minType, int maxType) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			draw: {
				int kind;
				// Kind 3 is never drawn, and kind 1 is in screen coordinates without the camera
				// offset.
				if ((kind = colorTable2[base]) != 0 && kind != 3) {
					int type = colorTable2[base + 3];
					if ((minType == -1 || type >= minType) && (maxType == -1 || type <= maxType)) {
						int start;
						// A zero duration makes the time window empty, so the division below never
						// sees a zero divisor.
						int end = (start = colorTable2[base + 5]) + colorTable2[base + 6];
						if (gameTime >= start && gameTime < end) {
							int elapsed = gameTime - start;
							// progress is 14-bit fixed point, running from 0 up to just below
							// 0x4000 over the lifetime. For example, elapsed 325 of 650 gives
							// 8192.
							int progress = elapsed * 0x4000 / (end - start);
							int x = colorTable2[base + 1];
							int y = colorTable2[base + 2];
							if (kind == 4) {
								int unit = colorTable2[base + 7];
								// Kind 4 is anchored to the unit in field 7 using 14-bit fixed
								// point, where 0x4000 is one unit and 0xc000 is three. The result
								// is shifted back to whole pixels.
								int unitX = (mapHeight << 14) - 0x4000 - getSlotField(unit, 3)
										+ ((fixedMul(getSlotField(unit, 2), getSlotField(unit, 3)) / 12)
												+ 9 * getSlotField(unit, 2));
								unitX >>= 14;
								int unitY = 10 * getSlotField(unit, 3) - 0xc000;
								unitY >>= 14;
								x = unitX + colorTable2[base + 1];
								y = unitY + colorTable2[base + 2];
							}
							int drawX = x;
							int drawY = y;
							if (kind != 1) {
								drawX -= cameraOffset[0];
								drawY -= cameraOffset[1];
							}
							switch (type) {
								case 1: {
									// Indexing by progress/16 wraps the 512-entry table twice,
									// giving two sway cycles of up to 11 pixels over the lifetime.
									int frameX = colorTable2[base + 8]
											+ (11 * sinTable[progress << 1 >> 5 & 0x1ff] >> 14);
									drawFrame(colorTable2[base + 7], frameX + 0,
											((0x4000 - progress) * 257 >> 14) - 18, 3, 0);
									break draw;
								}

								case 52:
								case 25:
									drawFrame(1425, drawX, drawY - (5 * progress >> 14), 3, 0);
									break draw;

								case 11:
									drawLabel(3, x, y, colorTable2[base + 7], 0, progress);
									break draw;

								case 12:
									drawLabel(3, x, y, colorTable2[base + 7], colorTable2[base + 8], progress);
									break draw;

								case 15:
									drawFrame(1383 + (3 * progress >> 14), drawX, drawY, 3, 0);
									break draw;

								case 16:
									drawFrame(1386 + (5 * progress >> 14), drawX, drawY, 3, 0);
									break draw;

								case 17:
									drawFrame(1391,
											drawX + (3 * sinTable[(elapsed << 3 >> 5) + 128 & 0x1ff] >> 14),
											drawY + (5 * sinTable[elapsed << 4 >> 5 & 0x1ff] >> 14), 3, 0);
									break draw;

								case 19:
									drawFrame(1392,
											drawX + (sinTable[elapsed << 2 >> 5 & 0x1ff] << 3 >> 14),
											drawY + (sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] << 3 >> 14), 3, 0);
									break draw;

								case 18: {
									int frameY = drawY + (sinTable[elapsed << 3 >> 5 & 0x1ff] << 3 >> 14);
									int frameX = drawX + (3 * sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] >> 14);
									drawFrame(1393 + (elapsed / 200) % 3, frameX, frameY, 3, 0);
									break draw;
								}

								case 20: {
									int frameY = drawY + (sinTable[elapsed << 3 >> 5 & 0x1ff] << 3 >> 14);
									int frameX = drawX + (3 * sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] >> 14);
									drawFrame(1396 + (elapsed / 100) % 3, frameX, frameY, 3, 0);
									break draw;
								}

								case 22: {
									int frameY = drawY + (sinTable[elapsed << 3 >> 5 & 0x1ff] << 3 >> 14);
									int frameX = drawX + (3 * sinTable[(elapsed << 2 >> 5) + 128 & 0x1ff] >> 14);
									drawFrame(1399 + (elapsed / 200) % 3, frameX, frameY, 3, 0);
									break draw;
								}

								case 21: {
									int phase = progress;
									// Each half of the lifetime replays the same sequence. Frames
									// 1402..1404 show during the first 6553 of each 8192 half, and
									// nothing shows for the rest.
									if (progress >= 8192)
										phase -= 8192;
									int frame = 0xffffffff;
									if (phase >= 0 && phase < 6553)
										frame = 1402 + ((phase * 3) / 6553);
									if (frame != -1)
										drawFrame(frame, drawX, drawY, 3, 0);
									break draw;
								}

								case 24:
									drawFrame(1417 + (progress << 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 26:
									drawFrame(1466 + (progress * 3 >> 14), drawX, drawY - (progress * 25 >> 14), 3, 0);
									break draw;

								case 27:
									drawFrame(1469 + (progress * 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 28:
									drawFrame(1472 + (progress * 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 51:
									drawFrame(1417 + (progress << 3 >> 14), drawX, drawY, 3, 0);
									break draw;

								case 54:
								case 61: {
									int delta;
									// Field 9 packs a signed x drift in its high 16 bits and a
									// signed y drift in its low 16 bits, and the full drift is
									// reached at the end of the lifetime.
									if ((delta = colorTable2[base + 9]) != 0) {
										int deltaCopy = delta;
										drawX += ((progress * (delta >> 16)) >> 14);
										int deltaLow = delta;
										drawY += (progress * (short) delta >> 14);
									}
									drawFrame(825 + (progress << 2 >> 14), drawX, drawY, 3, 0);
									break draw;
								}

								case 55:
								case 82:
									drawFrame(821 + (progress << 2 >> 14), drawX, drawY, 3, 0);
									break draw;

								// Types 41..43 leave the switch to draw the glow below, and 43 is
								// shifted to its own anchor.
								case 41:
								case 42:
									break;

								case 43:
									drawX += 3;
									drawY -= 12;
									break;

								case 13:
									// Drawn at a fixed screen position, independent of the
									// sprite's coordinates.
									drawFrame(1449 + (progress * 5 >> 14), 0, 36, 20, 0);
									break draw;

								case 14:
									drawFrame(1454 + (progress * 5 >> 14), 0, 36, 20, 0);
									break draw;

								default:
									break draw;
							}
							// types 41..43: pulsing highlight that grows then shrinks
							if (progress >= 8192)
								progress = 0x4000 - progress;
							// progress has been folded to 0..8192..0, so the glow grows to 5
							// pixels at mid-life and shrinks back.
							int glow = progress * 10 >> 14;
							drawFrame(841, drawX - glow, drawY - glow, 3, 0);
						}
					}
				}
			}
			base += 10;
		}

	}

	/**
	 * Returns the progress (0..0x3fff) of the first live sprite of the type. Types 84 and 24 must
	 * also match field 7. Returns -1 when nothing matches.
	 */
	private static int getSpriteProgress(int type, int match) {
		int base = 0;
		for (int slot = 0; slot < 400; slot++) {
			if (colorTable2[base] != 0) {
				if (type == colorTable2[base + 3]) {
					int start = colorTable2[base + 5];
					int end;
					if (gameTime >= start && gameTime < (end = start + colorTable2[base + 6])) {
						int progress = 0x4000 * (gameTime - start) / (end - start);
						switch (type) {
							case 84:
							case 24:
								if (match == colorTable2[base + 7])
									return progress;
								break;
							default:
								return progress;
						}
					}
				}
			}
			base += 10;
		}

		return -1;
	}

	private static void drawLabel(int style, int x, int y, int amount, int secondAmount, int progress) {
		// labels[161] takes one amount and labels[162] takes two, filling placeholders 1 and 2.
		String s = secondAmount == 0 ? labels[161] : labels[162];
		s = replacePlaceholder(s, "" + amount, 1);
		if (secondAmount != 0)
			s = replacePlaceholder(s, "" + secondAmount, 2);
		measureText(3, s);
		int textY = y - cameraOffset[1];
		// The text rises 5 pixels over the sprite's lifetime.
		int rise = 5 * progress >> 14;
		textY -= rise;
		screenGraphics.setColor(16186108);
		drawText(3, s, x - cameraOffset[0], textY, 17);
	}

	private static int addTimedSprite(int type, int gridX, int gridY, int offsetX, int offsetY, int startTime,
			int duration) {
		int slot;
		if ((slot = addSprite(2, type, startTime, duration)) != -1) {
			// Grid to pixel placement. For example, mapHeight 100, gridX 2 and gridY 6 give x =
			// 100-1-6+1+18 = 112 and y = 57.
			gridX = mapHeight - 1 - gridY + (gridX * gridY) / 12 + gridX * 9;
			gridY *= 10;
			gridY -= 3;
			if (type == 12) {
				// labels shown in quick succession stack upwards
				if (lastTime >= 0 && gameTime < lastTime + duration) {
					streakCount++;
					streakOffset -= 10;
				} else {
					streakCount = 0;
					streakOffset = 0;
				}
				lastTime = gameTime;
				offsetX += streakCount;
				offsetY += streakOffset - 20;
			}
			setSpritePosition(slot, gridX + offsetX, gridY + offsetY);
		}
		return slot;
	}

	private static void spawnUnit(int type, int unit, int amount, int secondAmount) {
		// Non-positive unit ids are ignored.
		if (unit <= 0)
			return;
		int slot, gridX = getStat(unit, 3);
		int gridY = getStat(unit, 2);
		int offsetX = 4;
		int offsetY = -40;
		int duration = 650;
		if (secondAmount != 0)
			duration = 1300;
		// The type-specific durations replace the doubled 1300 used for two amounts.
		switch (type) {
			case 41:
				duration = 1000;
				offsetX = -4;
				offsetY = -30;
				break;
			case 24:
			case 25:
				duration = 1000;
				offsetY = -50;
				break;

			default:
				break;
		}
		// The amounts go to fields 7 and 8, where drawLabel reads them for types 11 and 12, and
		// field 9 is zeroed.
		setSpriteExtra(slot = addTimedSprite(type, gridX, gridY, offsetX, offsetY, -1, duration), amount,
				secondAmount, 0);
	}

}
