import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] colorTable;
   private static int paletteSlots;
   private static int frameCounter;
   private static byte[] iendType = "IEND".getBytes();
   private static byte[] idatChunkType = "IDAT".getBytes();
   private static byte[] compressionLevel = new byte[4096];
   private static byte[] inflateBuffer = new byte[199418];
   private static int fontSize;
   private static int lineHeight;
   private static byte[] imageBuffer = new byte[199418];
   private static int frameIndex = 0;
   private static int frameCounter2 = 0;
   private static int phase = 0;
   private static int frameCounter3 = 1;
   private static int speedLevel;
   private static int effectState;
   private static int currentSound = -1;
   private static int queuedSound;
   private static int lastKey;
   private static byte[] flagBytes;
   private static short[] shortTable;
   private static int selectedSlot;
   private static String[] labels = new String[429];
   private static int[] cardOwners = new int[20];
   private static DataOutputStream outputStream;
   private static DataInputStream inputStream;
   private static boolean paused3;
   private static boolean inGame;
   public static boolean paused;
   private static boolean paused4;
   private static boolean hintMode;
   private static boolean gameOver2;
   private static boolean promptMode;
   private static boolean canBack;
   private static int buildCount;
   private static int activeSlot;
   private static int bestScore;
   private static int gaugeMax;
   private static int cameraX;
   private static int cameraY;
   private static int hintCount;
   private static int bulletCount;
   private static int combo;
   private static UiNode[] nodes;
   private static int unitCount;
   private static int[] bulletX;
   private static int focusedMenuItem;
   private static int focusWidget;
   private static int elapsed;
   private static int anchorX;
   private static String playerName2;
   private static short[] spriteIndex = new short[300];
   private static short[] frameDelays = new short[80];
   private static int comboCount2;
   private static int boxX;
   private static int boxY;
   private static int barWidth;
   private static int boxHeight;
   private static int[] attrSlots;
   private static int[] colorTable2;
   private static int finishRound;
   private static int[] clipRect;
   private static int stackTop;
   private static int currentTime;
   private static int idleTicks;
   private static int clipH;
   private static DialogEntry[] sprites;
   private static int queueHead;
   private static int queueTail;
   private static int attackTarget;
   private static int bonus;
   private static int animSpeed;
   private static int animDir;
   private static boolean bitFlag;
   private static String statusText3;
   private static int[] cameraSize;
   private static int[] cameraOffset;
   private static int[] mapFlagsB;
   private static int[] boundsSize;
   private static int[] indexTable;
   private static int[] labelOffset;
   private static int savedScore;
   private static int savedCombo;
   private static boolean dialogOpen2;
   private static int[] cardWidth;
   private static int[] cardPosition;
   private static int[] cardType;
   private static short[] buildQueue;
   private static int[] bombTimers;
   private static byte[] adlerBuffer;
   private static short[] shortBuffer;
   private static byte[] commandData;
   private static int[] colorMap;
   private static int[] iconCoords;
   private static String statusText4;
   private static int cursorCol;
   private static int cursorRow;
   private static int bronzeThreshold;
   private static int extraLives;
   private static int baseScore;
   private static boolean endFlag;
   private static int bestCombo;
   private static boolean tutorialMode;
   private static int autoOpA;
   private static int autoOpB;
   private static String defaultText;
   private static String statusText5;
   private static String cityName;
   private static String detailText;
   private static boolean inputLocked;
   private static int menuHoldBase;
   private static boolean compactLayout;
   private static int[] effectParams;
   private static int displayMode;
   private static int effectIndex;
   private static int effectLevel;
   private static int effectStart;
   private static int effectDuration;
   private static boolean effectActive;

   private static void drawSprite(int slot, int kind, int duration) {
      // Slots of 0 or below, and kind 10, draw nothing.
      if (slot > 0 && kind != 10) {
         int unitType = getStat(slot, 0);
         int owner = getStat(slot, 3) / 1;
         int facing = getStat(slot, 2);
         // the slot position is packed: x in the high half, y in the low half
         int x = 4 + (getSlotHeight(slot) >> 16 << 8 >> 10);
         // The cast keeps the low half signed, and "<< 8 >> 10" then divides by four, rounding
         // down. For example, a packed value of 0x01900064 gives x = 4 + 400 / 4 = 104 and y = -48
         // + 100 / 4 = -23.
         int y = -48 + ((short)getSlotHeight(slot) << 8 >> 10);
         byte particle = 16;
         if (kind == 2) {
            particle = 15;
         }

         if (kind == 3) {
            particle = 28;
         } else if (kind == 8) {
            particle = 27;
         }

         int leftIcon = -1;
         int rightIcon = -1;
         if (kind == 3 || kind == 4 || kind == 6) {
            leftIcon = 17;
            if (kind == 6) {
               rightIcon = 19;
            } else if (kind == 4) {
               rightIcon = 20;
            } else {
               rightIcon = 18;
            }
         } else if (kind == 9) {
            leftIcon = 18;
            y += 20;
         } else if (kind == 8) {
            leftIcon = 22;
         } else if (kind == 7) {
            leftIcon = 21;
         }

         int delay = 0;
         byte spreadX = 6;
         byte spreadY = 4;
         // Kind -1 shifts the origin down and widens the spread according to the unit type.
         if (kind == -1) {
            if (unitType == 8) {
               y += 10;
            } else if (unitType == 9) {
               spreadY = 10;
               y += 20;
            } else {
               spreadX = 7;
               spreadY = 15;
               y += 20;
            }
         }

         // This adds 20 particles, started every 20 up to a delay of 380, each lasting 400.
         for(; delay < 400; delay += 20) {
            int sprite = addTimedSprite(particle, owner, facing, x + nextSignedRandom(spreadX), y + nextSignedRandom(spreadY), finishRound + delay, 400);
            setSpriteExtra(sprite, delay, duration, 0);
         }

         if (leftIcon != -1) {
            if (rightIcon != -1) {
               // The pair is placed around x at three quarters of spreadX. For example, a spreadX
               // of 6 gives offsets of ±4, and 7 gives ±5.
               addTimedSprite(leftIcon, owner, facing, x - spreadX * 3 / 4, y, -1, duration);
               addTimedSprite(rightIcon, owner, facing, x + spreadX * 3 / 4, y, -1, duration);
            } else {
               addTimedSprite(leftIcon, owner, facing, x, y, -1, duration);
            }
         }

      }
   }

   private static void drawSlots(boolean clearFirst, boolean reverse) {
      if (clearFirst) {
         clearSprites();
      }

      for(int count = 0; count < 20; ++count) {
         // The period is 26 times a value from 800 upward. For example, randomInt returning 200
         // gives 26000.
         int period = 26 * (800 + randomInt(400));
         int delay = 31 + randomInt(6);
         int duration = randomInt(176);
         int sprite;
         // A reverse call places start times before finishRound instead of after. A negative
         // result from addSprite skips the extra setup.
         if ((sprite = addSprite(1, 1, finishRound + (reverse ? -1 : 1) * randomInt(period), period)) >= 0) {
            setSpriteExtra(sprite, delay, duration, 0);
         }
      }

   }

   private static void drawTiles(int spriteType, int x, int y, int width, int height, int span, int lifetime, boolean moving) {
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;

      // The step is span / 20, so span must be 0 or at least 20, because a smaller positive span
      // gives a step of 0. For example, span 400 gives a step of 20 and 20 sprites at offsets 0 to
      // 380.
      for(int offset = 0; offset < span; offset += span / 20) {
         int sprite = addSprite(1, spriteType, finishRound + offset, span);
         int dx = nextSignedRandom(halfWidth);
         int dy = nextSignedRandom(halfHeight);
         // Moving sprites start at the centre and carry the random offset in their extra value.
         // Still sprites take the offset in their position.
         if (moving) {
            setSpriteExtra(sprite, offset, lifetime, makeFixed(nextSignedRandom(halfWidth), nextSignedRandom(halfHeight)));
            setSpritePosition(sprite, x, y);
         } else {
            setSpriteExtra(sprite, offset, lifetime, 0);
            setSpritePosition(sprite, x + dx, y + dy);
         }
      }

   }

   private static void drawTilesAt(int spriteType, int x, int y, int width, int height, int span, int lifetime, int step) {
      int halfWidth = width >> 1;
      int halfHeight = height >> 1;

      int sprite;
      // The step must be positive for this loop to advance. Here each sprite lives for lifetime,
      // not for span.
      for(int offset = 0; offset < span; offset += step) {
         sprite = addSprite(1, spriteType, finishRound + offset, lifetime);
         int dx = nextSignedRandom(halfWidth);
         int dy = nextSignedRandom(halfHeight);
         setSpriteExtra(sprite, offset, lifetime, 0);
         setSpritePosition(sprite, x + dx, y + dy);
      }

   }

   /**
    * This replaces the top entry and does not grow the stack, while still restamping idleTicks and
    * clearing clipH.
    */
   private static void popState(int state) {
      --stackTop;
      pushState(state);
   }

   private static void pushState(int state) {
      // This records when the state was entered, and syncMark later rewinds currentTime to this
      // value.
      idleTicks = currentTime;
      clipRect[stackTop] = state;
      ++stackTop;
      clipH = 0;
   }

   private static int popValue() {
      --stackTop;
      int state = peekState();
      clipH = 1;
      return state;
   }

   private static void syncMark() {
      currentTime = idleTicks;
   }

   private static int peekState() {
      // This returns -1 when paused3 is false or the stack is empty.
      return paused3 && stackTop > 0 ? clipRect[stackTop - 1] : -1;
   }

   private static boolean topIsMenu() {
      if (stackTop <= 0) {
         return false;
      } else {
         int state;
         // A top of 7 is looked through to the state below it, when one exists.
         if ((state = clipRect[stackTop - 1]) == 7 && stackTop >= 2) {
            state = clipRect[stackTop - 2];
         }

         return state >= 10 && state <= 14;
      }
   }

   private static boolean topIsPanel() {
      int state;
      // The stack must not be empty, and a top of 7 also needs an entry beneath it.
      if ((state = clipRect[stackTop - 1]) == 7) {
         state = clipRect[stackTop - 2];
      }

      return state == 8 || state == 9;
   }

   /**
    * The queue is a ring of animDir entries, and head == tail means empty. For example, head 5,
    * tail 2 and animDir 8 give -3 + 8 = 5 queued entries.
    */
   private static int queueLength() {
      int length;
      if ((length = queueTail - queueHead) < 0) {
         length += animDir;
      }

      return length;
   }

   private static void resetQueue() {
      // The front entry is finished first so its buttons and overlay are removed before the
      // indices are cleared.
      completeAction();
      queueHead = 0;
      queueTail = 0;
      attackTarget = -1;
      bonus = -1;
      animSpeed = -1;
      setTargetLine(0, true);
   }

   private static void copyAction(int from, int to) {
      // Copying an entry onto itself is skipped. Fields are copied one by one, so both slots keep
      // separate objects.
      if (to != from) {
         DialogEntry target = sprites[to];
         DialogEntry source = sprites[from];
         target.type = source.type;
         target.textId = source.textId;
         target.leftChoice = source.leftChoice;
         target.rightChoice = source.rightChoice;
         target.scrollOffset = source.scrollOffset;
         target.scrollLine = source.scrollLine;
         target.boxX = source.boxX;
         target.boxY = source.boxY;
         target.boxWidth = source.boxWidth;
         target.boxHeight = source.boxHeight;
         target.textAlign = source.textAlign;
         target.stage = source.stage;
         target.stageTime = source.stageTime;
         target.showDuration = source.showDuration;
         target.hideDuration = source.hideDuration;
         target.hasShowPhase = source.hasShowPhase;
         target.hasTransition = source.hasTransition;
         target.keepOpen = source.keepOpen;
         target.handled = source.handled;
      }

   }

   private static void enqueueAction(int type, int textId, int leftChoice, int rightChoice) {
      // Entries of type 10 or 8 at the front are finished at once so the new entry does not wait
      // behind them.
      if (queueHead != queueTail && (sprites[queueHead].type == 10 || sprites[queueHead].type == 8)) {
         completeAction();
      }

      // The length is read before the tail moves, so only an entry added to an empty queue starts
      // immediately.
      int length = queueLength();
      DialogEntry entry = sprites[queueTail];
      queueTail = (queueTail + 1) % animDir;
      entry.type = type;
      entry.textId = textId;
      entry.leftChoice = leftChoice;
      entry.rightChoice = rightChoice;
      entry.scrollOffset = 0;
      entry.scrollLine = 0;
      entry.textAlign = 15;
      entry.stage = 0;
      entry.stageTime = 0;
      entry.showDuration = 600;
      entry.hideDuration = 300;
      entry.handled = false;
      // Types 9 and 6 open and close without timing, so both hasShowPhase and hasTransition end up
      // false.
      if (type == 9 || type == 6) {
         entry.showDuration = 0;
         entry.hideDuration = 0;
      }

      entry.hasShowPhase = entry.showDuration > 0;
      entry.hasTransition = entry.showDuration > 0 || entry.hideDuration > 0;
      if (length == 0) {
         updateQueue(0);
      }

   }

   // stages: 1 opening, 2 waiting for input, 3 closing, 4 finished
   private static void updateQueue(int delta) {
      if (queueHead != queueTail) {
         DialogEntry entry = sprites[queueHead];
         entry.stageTime += delta;
         // Stage 0 advances at once, stage 1 after showDuration, stage 3 after hideDuration, and
         // stage 2 waits for input.
         if (entry.stage == 0 || entry.stage == 1 && entry.stageTime >= entry.showDuration || entry.stage == 3 && entry.stageTime >= entry.hideDuration) {
            int nextStage = entry.stage;
            advanceAction(++nextStage);
         } else {
            int duration = 0;
            if (displayMode == 1) {
               if (effectIndex == 0) {
                  duration = 800;
               }

               if (effectLevel >= 16384 && effectIndex < 6) {
                  duration = 800;
                  if (effectIndex == 2 || effectIndex == 3) {
                     duration = 400;
                  }
               }
            }

            // A negative effectIndex always advances once with a zero duration. After that, the
            // step length is picked from the index before it is incremented, and steps only start
            // once the previous one is full, up to index 6.
            if (duration > 0 || effectIndex < 0) {
               ++effectIndex;
               effectStart = currentTime;
               effectDuration = duration;
               effectActive = true;
            }

            int passed = currentTime - effectStart;
            if (effectDuration == 0) {
               effectLevel = 0;
            } else if (passed >= effectDuration) {
               effectLevel = 16384;
            } else {
               // effectLevel is a fraction of 16384. For example, 200 of 800 elapsed gives 4096, a
               // quarter.
               effectLevel = passed * 16384 / effectDuration;
            }
         }

         // A pending re-layout runs only on a timed update, not on the delta 0 calls.
         if (delta > 0 && bitFlag) {
            bitFlag = false;
            renderAction();
         }

         // A type 8 entry closes by itself after 2500 in the waiting stage.
         if (entry.type == 8 && entry.stage == 2 && entry.stageTime >= 2500) {
            ensureStage();
         }

      }
   }

   private static void advanceAction(int stage) {
      if (queueHead != queueTail) {
         DialogEntry entry = sprites[queueHead];
         entry.stage = stage;
         entry.stageTime = 0;
         if (stage == 4) {
            // The entry's buttons and overlay are removed before the next entry is started by
            // updateQueue(0).
            queueHead = (queueHead + 1) % animDir;
            setTargetLine(0, true);
            if (attackTarget > 0 && isValidNode(attackTarget)) {
               markRemoved(attackTarget);
            }

            if (bonus > 0 && isValidNode(bonus)) {
               markRemoved(bonus);
            }

            if (animSpeed > 0 && isValidNode(animSpeed)) {
               markRemoved(animSpeed);
            }

            int index = 0;

            // This visits each child of the root node once. The modulo keeps the read after the
            // last child in range: with 3 children it reads children[0], [1] and [2], then
            // children[0] once more, and the loop then ends.
            for(int child = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1; index < nodes[findNodeIndex(0)].childCount; child = nodes[findNodeIndex(0)].children[++index % nodes[findNodeIndex(0)].childCount]) {
               setHidden(child, true);
            }

            attackTarget = -1;
            bonus = -1;
            animSpeed = -1;
            updateQueue(0);
         } else {
            renderAction();
         }

      }
   }

   private static boolean ensureStage() {
      if (queueHead == queueTail) {
         return true;
      } else if (sprites[queueHead].stage >= 3) {
         return false;
      } else {
         advanceAction(3);
         return true;
      }
   }

   private static void completeAction() {
      if (queueHead != queueTail) {
         advanceAction(4);
      }
   }

   private static void renderAction() {
      if (queueHead != queueTail && sprites[queueHead].stage > 0) {
         DialogEntry entry = sprites[queueHead];
         int left;
         int right = left = max(8, 11);
         int top = 27;
         int bottom = max(27, 23);
         int align = entry.textAlign;
         switch(entry.type) {
            case 1:
               top = 21;
               left = 38;
               right = 38;
               break;
            case 7:
               top = 137;
               break;
            case 8:
               bottom = 110;
               break;
            case 9:
            case 11:
               int cardX = cardXPosition();
               int cardKind = cardTypeOf();
               int cardLimit = cardMaxWidth();
               top = (short)cardX;
               left = 0;
               right = 176 - menuHoldBase;
               bottom = 0;
               // For card types 1 and 3, the text is pulled up so the box fits above the card. For
               // example, cardX 100 and limit 60 give 120 > 60, so top becomes 60.
               if ((cardKind == 1 || cardKind == 3) && 220 - top > cardLimit) {
                  top = 220 - top - cardLimit;
               }

               align = 12;
               break;
            case 12:
               top = 28;
               bottom = 28;
               right = left = max(8, 11);
               break;
            case 20:
               top = 12;
               bottom = 23;
               left = 11;
               right = 11;
               break;
            default:
               break;
         }

         // While the intro plays, every text but 32769 is moved down to start at 110.
         if (entry.textId != 32769 && isPlayingIntro()) {
            top = 110;
            bottom = 0;
         }

         String text;
         switch(entry.textId) {
            case 32769:
               if (buildCount == 30) {
                  text = getHintLabel(buildCount);
               } else {
                  // shortTable holds four shorts per buildCount, and the fourth is used as a label
                  // index. For example, buildCount 2 reads shortTable[2743].
                  text = replacePlaceholder(labels[4], labels[shortTable[2732 + ((buildCount << 2) + 3)]], 1);
               }
               break;
            case 7697776:
               text = statusText3;
               break;
            case 7697777:
               text = encodeBoard();
               break;
            case 7697778:
               text = detailText;
               break;
            case 7697779:
               text = cityName;
               break;
            case 7697780:
               text = statusText5;
               break;
            case 7697781: {
               int score = scoreOfSelected();
               int labelIndex = iconForCard();
               int cellSlot = findSlotAt(cursorCol, cursorRow);
               int cellType = cellSlot > 0 ? getStat(cellSlot, 0) : 0;
               // Cell types 18 to 20 select the alternate prefix label.
               String prefix = cellType >= 18 && cellType <= 20 ? labels[179] : labels[178];
               // Placeholders 1 and 2 take a consecutive label pair, and placeholder 3 takes the
               // score.
               text = replacePlaceholder(replacePlaceholder(replacePlaceholder(prefix, labels[labelIndex], 1), labels[labelIndex + 1], 2), formatCount(score), 3);
               break;
            }
            case 7697782: {
               int score = scoreOfSelected();
               int labelIndex = iconForCard();
               int cellSlot = findSlotAt(cursorCol, cursorRow);
               int cellType = cellSlot > 0 ? getStat(cellSlot, 0) : 0;
               String prefix = cellType >= 18 && cellType <= 20 ? labels[344] : labels[343];
               text = replacePlaceholder(replacePlaceholder(replacePlaceholder(prefix, labels[labelIndex], 1), labels[labelIndex + 1], 2), formatCount(score), 3);
               break;
            }
            case 7697783:
               text = replacePlaceholder(labels[169], formatCount(getSlotTotal(compactLayout ? -1 : flagBytes[5])), 1);
               break;
            case 7697784: {
               int score = scoreOfSelected();
               text = replacePlaceholder(labels[345], formatCount(score), 1);
               break;
            }
            default:
               if (tutorialMode && entry.type == 99) {
                  String prefix = getStateItemId() > -1 ? labels[338] : labels[339];
                  text = replacePlaceholder(prefix, labels[entry.textId], 1);
               } else {
                  text = labels[entry.textId];
               }
         }

         for(int pass = 0; pass < 2; ++pass) {
            int inset = 0;

            for(int attempt = 0; attempt < 2; ++attempt) {
               // The second attempt shrinks the available height by twice the inset, that is 12.
               inset = attempt == 0 ? 0 : 6;
               displayMode = entry.type;

               // The parameters are reset on every attempt so nothing from the previous layout
               // carries over.
               for(int param = 0; param < 8; ++param) {
                  effectParams[param] = 0;
               }

               effectParams[6] = getFontHeight(5);
               if (displayMode == 1) {
                  int total = baseScore + bestCombo;
                  // extraLives is tested first, so it wins when both thresholds are met, and
                  // endFlag overrides both.
                  if (total >= extraLives) {
                     effectParams[4] = 834;
                  } else if (total >= bronzeThreshold) {
                     effectParams[4] = 833;
                  } else {
                     effectParams[4] = -1;
                  }

                  if (endFlag) {
                     effectParams[4] = 835;
                  }

                  int width = max(measureText(5, formatCount(baseScore)), measureText(5, formatCount(total)));
                  effectParams[5] = width;
               }

               effectParams[3] = -1;
               effectIndex = -1;
               effectLevel = 0;
               effectStart = currentTime;
               effectDuration = 0;
               if (entry.type != 9 && entry.type != 11) {
                  if (entry.type == 12) {
                     layoutText(3, text, max(8, 11), 28, 176 - max(8, 11) - max(8, 11), 164, 0, 0, 8, true);
                  } else {
                     layoutText(3, text, left, top + inset, 176 - left - right, 220 - top - bottom - (inset << 1), 0, 0, align, true);
                  }
               } else {
                  layoutText(3, text, left, top, 176 - left - right, 220 - top - bottom - (inset << 1), 0, 0, align, true);
               }

               // retry with a smaller box only while the text does not fit
               if (comboCount2 <= 0 || elapsed >= spriteIndex[comboCount2 - 1] << 10) {
                  break;
               }
            }

            entry.boxX = boxX;
            // The recorded box is grown back by the inset on each side. For example, an inset of 6
            // moves it up 6 and makes it 12 taller.
            entry.boxY = boxY - inset;
            entry.boxWidth = barWidth;
            entry.boxHeight = boxHeight + (inset << 1);
         }

         // The previous buttons and overlay are removed before new ones are made, so only one set
         // exists.
         setTargetLine(-1, true);
         if (queueHead != queueTail && sprites[queueHead].stage > 0) {
            DialogEntry current = sprites[queueHead];
            if (attackTarget > 0 && isValidNode(attackTarget)) {
               markRemoved(attackTarget);
            }

            if (bonus > 0 && isValidNode(bonus)) {
               markRemoved(bonus);
            }

            if (animSpeed > 0 && isValidNode(animSpeed)) {
               markRemoved(animSpeed);
            }

            if (current.type != 7 && current.type != 10 && current.type != 8 && current.type != 12) {
               int index = 0;

               for(int child = nodes[findNodeIndex(0)].childCount > 0 ? nodes[findNodeIndex(0)].children[0] : -1; index < nodes[findNodeIndex(0)].childCount; child = nodes[findNodeIndex(0)].children[++index % nodes[findNodeIndex(0)].childCount]) {
                  boolean active = false;
                  // Because && binds tighter than ||, autoOpB gets true for every entry type,
                  // while autoOpA gets true only for types 9 and 11.
                  if ((current.type == 9 || current.type == 11) && autoOpA == child || autoOpB == child) {
                     active = true;
                  }

                  setHidden(child, active);
               }
            }

            int overlay;
            // The full-area overlay sits just below the buttons, which get Integer.MAX_VALUE.
            setPriority(overlay = createNode(16384, 0, 0, 0, 176, 220, true), Integer.MAX_VALUE - 1);
            setHidden(overlay, false);
            animSpeed = overlay;
            attackTarget = -1;
            bonus = -1;
            // Buttons exist only while the entry waits for input, in stage 2.
            if (queueHead != queueTail && sprites[queueHead].stage > 0 && sprites[queueHead].stage == 2) {
               if (current.leftChoice != -1) {
                  // The left label is 28 when a right choice also exists, and 27 otherwise.
                  int labelIndex = current.rightChoice != -1 ? 28 : 27;
                  int icon = findLabelIcon(labelIndex);
                  int width = icon > -1 ? getFrameWidth(icon) : measureText(3, labels[labelIndex]);
                  int height = icon > -1 ? getFrameHeight(icon) : getFontHeight(3);
                  int button = createNamedNode(16640, 0, labels[labelIndex], 5, 217 - height, width, height);
                  setShortAttr(button, 1, icon);
                  setFlagBit(button, 128, false);
                  setHidden(button, true);
                  addHitPoint(button, 196627, 1);
                  setPriority(button, Integer.MAX_VALUE);
                  reorderSiblings(button);
                  attackTarget = button;
               }

               if (current.rightChoice != -1) {
                  int icon = findLabelIcon(29);
                  int width = icon > -1 ? getFrameWidth(icon) : measureText(3, labels[29]);
                  int height = icon > -1 ? getFrameHeight(icon) : getFontHeight(3);
                  // The right button is right-aligned at 171. For example, a width of 40 places it
                  // at x 131.
                  int button = createNamedNode(16896, 0, labels[29], 171 - width, 217 - height, width, height);
                  setShortAttr(button, 1, icon);
                  setFlagBit(button, 128, false);
                  setHidden(button, true);
                  addHitPoint(button, 131085, 1);
                  addHitPoint(button, 131094, 1);
                  setPriority(button, Integer.MAX_VALUE);
                  reorderSiblings(button);
                  bonus = button;
               }

            }
         }
      }
   }

   private static void handleClick(int buttonId, int node) {
      // Clicks count only in stage 2. The ids 16640 and 16896 match the left and right buttons
      // created in renderAction.
      if (queueHead != queueTail && sprites[queueHead].stage > 0 && sprites[queueHead].stage == 2) {
         DialogEntry entry = sprites[queueHead];
         if (buttonId == 16640 && entry.leftChoice != -1) {
            if (getShortAttr(node, 1) == 0) {
               applyAction(entry, peekState(), entry.leftChoice);
            } else {
               applyAction(entry, peekState(), entry.leftChoice);
            }
         } else if (buttonId == 16896 && entry.rightChoice != -1) {
            applyAction(entry, peekState(), entry.rightChoice);
         }

      }
   }

   private static void applyAction(DialogEntry entry, int state, int choice) {
      if (promptMode) {
         // Choice 1 runs menu action 14 and choice 2 runs action 15. Any other choice only closes
         // the entry.
         if (choice == 1) {
            runMenuAction(14, 1);
         } else if (choice == 2) {
            runMenuAction(15, 1);
            if (!inGame && paused3) {
               if (state != 1 && state != 0 && state != 2) {
                  resetScene();
               }

               buildScreenLayout(2);
            }
         }

         completeAction();
      } else if (paused3) {
         // These states and texts close the entry at once and release the input lock.
         if (peekState() == 11 || peekState() == 10 || entry.textId == 7697782 || entry.textId == 7697781 || entry.textId == 7697784) {
            completeAction();
            inputLocked = false;
         }

         if (peekState() != 16) {
            ensureStage();
         }

         // Type 8 entries never update the state. For others, choices 0 and 1 and texts 7697782
         // and 7697784 pass true.
         if (entry.type != 8) {
            updateState(choice == 1 || choice == 0 || entry.textId == 7697782 || entry.textId == 7697784);
         }

         setStateLabels(peekState());
      }
   }

   private static boolean isTextActive() {
      // This is true only in tutorial mode, with an entry queued whose type is not 10.
      return tutorialMode && queueHead != queueTail && sprites[queueHead].type != 10;
   }

   /**
    * The layout is 2 × 4 ints followed by 2 shorts, 36 bytes in all, and loadState must read them
    * in the same order. A failure partway leaves whatever was already written.
    */
   private static void saveState() {
      try {
         for(int index = 0; index < 2; ++index) {
            outputStream.writeInt(cameraSize[index]);
            outputStream.writeInt(cameraOffset[index]);
            outputStream.writeInt(indexTable[index]);
            outputStream.writeInt(labelOffset[index]);
         }

         // Only the low 16 bits are written, and readShort sign-extends them, so 40000 comes back
         // as -25536.
         outputStream.writeShort(savedScore);
         outputStream.writeShort(savedCombo);
      } catch (Exception ignored) {
      }

   }

   private static void loadState() {
      try {
         for(int index = 0; index < 2; ++index) {
            cameraSize[index] = inputStream.readInt();
            cameraOffset[index] = inputStream.readInt();
            indexTable[index] = inputStream.readInt();
            labelOffset[index] = inputStream.readInt();
         }

         savedScore = inputStream.readShort();
         savedCombo = inputStream.readShort();
         // This runs only when every read succeeded. A failure partway leaves the arrays partly
         // overwritten.
         computeLayout();
      } catch (Exception ignored) {
      }

   }

   private static void resetScore() {
      savedScore = 0;
      savedCombo = 0;
      dialogOpen2 = true;
   }

   private static void resetGame(boolean restart) {
      setStateRecursive(83);
      addSprite(3, 83, -1, 500);
      vibrate(100);
   }

}
