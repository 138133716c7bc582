import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state lives in static fields. The tutorial runs through tutorialSteps on a clock that each
 * updateTutorial call advances by 20.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] tableValues;
    private static int frameCount;
    private static int frameTime;
    private static boolean soundEnabled;
    private static byte[] mainBuffer = new byte[199418];
    private static byte[] spareBuffer = new byte[199418];
    private static int bufferPos = 0;
    private static int bufferLength = 0;
    private static int speed = 1;
    private static int currentLevel;
    private static int nextLevel;
    private static int selection = -1;
    private static int gameMode;
    private static int difficulty;
    private static int turn;
    private static int player;
    private static byte[] statistics;
    private static String[] texts = new String[429];
    private static int[] slotValues = new int[20];
    private static Graphics graphics;
    private static DataOutputStream saveStream;
    private static ByteArrayInputStream loadBuffer;
    private static DataInputStream loadStream;
    public static boolean quitRequested;
    private static boolean soundPlaying;
    private static int keyState;
    private static int keysDown;
    private static int keysUp;
    private static int frameTick;
    private static UnitGroup[] groups;
    private static int groupCount;
    private static int activeGroup;
    private static int[] scoreTable;
    private static String[] scoreNames;
    private static int textScroll;
    private static String statusText;
    private static short[] lineEnds = new short[300];
    private static short[] lineStarts = new short[80];
    private static int lineCount;
    private static int textWidth;
    private static int textHeight;
    private static int textColor;
    private static int textSpacing;
    private static int textFont;
    private static int textSpeed;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int scrollX;
    private static int scrollY;
    private static int[] positions;
    private static int cursorCol;
    private static int cursorRow;
    private static int cursorFrame;
    private static int blinkTimer;
    private static int menuIndex;
    private static Popup[] popups;
    private static int popupHead;
    private static int popupTail;
    private static boolean unitsLocked;
    private static int[] unitIds;
    private static int[] unitX;
    private static int[] unitY;
    private static int[] unitHealth;
    private static int[] unitType;
    private static int[] unitOwner;
    private static int[] unitState;
    private static int[] unitTimer;
    private static short[] unitFlags;
    private static int[] unitTarget;
    private static int unitCount;
    private static int gridWidth;
    private static int gridHeight;
    private static int[] gridCells;
    private static int money;
    private static byte[] mapTiles;
    private static byte[] mapObjects;
    private static byte[] mapFog;
    private static int[] animations;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int bonusTime;
    private static int bonusLimit;
    private static boolean mapDirty;
    private static boolean fogDirty;
    private static int tutorialGroup;
    private static int[] effectImages;
    private static int effectIndex;
    private static int selectedUnit;
    private static boolean effectActive;
    private static byte[] tutorialData;
    // Steps as triples: action, mode, duration
    private static int[] tutorialSteps;
    private static int stepIndex;
    private static boolean waitingForKey;
    private static boolean stepsFinished;
    private static int tutorialTime;
    private static int waitTime;
    private static int wrapWidth;
    private static boolean tutorialLoaded;
    private static int tutorialType;
    private static int tutorialImage;
    private static int overlayImage;
    private static int backgroundImage;
    private static int tutorialText;
    private static int tutorialPage;
    // Rows of six values: x, y, palette, bubble type, width, maximum text height
    private static short[] tutorialLayout;
    private static int frameWidth;
    private static int frameHeight;
    private static boolean progressValid;
    private static int rewardFlags;
    private static int campaignScore;
    private static int campaignTurns;
    private static int bonusRatio;
    private static int bonusAmount;
    private static int rank;
    private static int levelBonus;
    private static int campaignKills;
    private static int campaignLosses;
    private static boolean rewardChanged;
    private static int[] rewardCodes;
    private static int[] rewardValues;
    private static int[] unitUnlockMasks;

    private static void nextStep() {
        int index = ++stepIndex * 3;
        // An action of −1 ends the list. Mode 0 holds the step until a key releases it.
        if (tutorialSteps[index] == -1) {
            finishSteps();
            stepsFinished = true;
        } else if (tutorialSteps[index + 1] == 0) {
            waitingForKey = true;
        }
        // waitTime restarts with every step.
        waitTime = 0;
    }

    // Progress of the step with the given action, 16384 meaning complete
    private static int stepProgress(int action) {
        if (!isTutorialActive()) {
            return -1;
        }
        int found = -1;
        // Only the first step with the given action counts.
        for (int k = 0; k < tutorialSteps.length; k += 3) {
            if (tutorialSteps[k] == action) {
                found = k;
                break;
            }
        }
        if (found == -1) {
            return -1;
        }
        int startTime = getStepStartTime();
        int duration = tutorialSteps[found + 2];
        if (tutorialSteps[found + 1] == 1) {
            // Linear and unclamped, so values below 0 or above 16384 come back before the step
            // starts or after it ends. In every mode the duration must not be zero.
            return 16384 * (tutorialTime - startTime) / duration;
        }
        if (tutorialSteps[found + 1] == 2) {
            int elapsed = tutorialTime - startTime;
            if (elapsed < 0) {
                return 0;
            }
            if (elapsed > duration) {
                return 16384;
            }
            int slope = (0 - 65536) / duration;
            // This is an integer form of the ease-out curve 2t − t². The slope is scaled by 65536,
            // and 131072 stands for 2.0. For duration 1000 and elapsed 500, the slope is −65,
            // eased is 752 and the result is 12320, about three quarters. The product fits an int
            // only while elapsed stays below 16384.
            int eased = elapsed * (slope * elapsed + 131072) >> 16;
            return 16384 * eased / duration;
        }
        if (tutorialSteps[found + 1] == 3) {
            int elapsed = tutorialTime - startTime;
            // This ease-in stays at zero for the first quarter. Eased is negative until elapsed
            // reaches duration / 4, and it equals duration at the end. For duration 1000 and
            // elapsed 500, (1000 − 500) / 3 = 166, which gives 2719.
            int eased = (elapsed * 4 * elapsed / duration - elapsed) / 3;
            if (eased < 0) {
                return 0;
            }
            if (eased > duration) {
                return 16384;
            }
            return 16384 * eased / duration;
        }
        return -1;
    }

    private static int currentStepAction() {
        // Before the first step, stepIndex is negative and both getters return −1.
        if (stepIndex < 0) {
            return -1;
        }
        int index = stepIndex * 3;
        return tutorialSteps[index];
    }

    private static int currentStepMode() {
        if (stepIndex < 0) {
            return -1;
        }
        int index = stepIndex * 3;
        return tutorialSteps[index + 1];
    }

    private static boolean isStepHeld() {
        // A step is held while waiting for a key or after the list has ended.
        if (!waitingForKey && !stepsFinished) {
            return false;
        }
        return true;
    }

    private static void startTutorial(int type) {
        if (tutorialLayout == null) {
            tutorialLayout = loadShortTable(0, 102, 228, (short[]) null);
        }
        if (type == 0 || type == 2) {
            playMusic(6);
            loadSoundBank(4);
        } else if (type == 1 || type == 3) {
            playMusic(7);
            loadSoundBank(5);
        }
        // Types 0 and 2 share music, sounds and counter 153. Types 1 and 3 share counter 154. Type
        // 4 gets none of these here and is counted in 181 when it ends. As bytes, these counters
        // wrap to −128 after 127.
        if (type != 0 && type != 2) {
            if (type == 1 || type == 3) {
                statistics[154]++;
            }
        } else {
            statistics[153]++;
        }
        tutorialLoaded = true;
    }

    private static void releaseTutorial() {
        if (tutorialLoaded) {
            tutorialLoaded = false;
        }
        // Dropping the layout makes the next startTutorial load it again.
        tutorialLayout = null;
    }

    private static void updateTutorial() {
        if (isTutorialActive()) {
            int index = stepIndex * 3;
            int duration = tutorialSteps[index + 2];
            // While a step is held, time goes to waitTime, so the tutorial clock stands still and
            // timed steps do not end.
            if (isStepHeld()) {
                waitTime += 20;
            } else {
                tutorialTime += 20;
                // A step ends once the clock reaches its start time plus its duration.
                if (duration + getStepStartTime() <= tutorialTime) {
                    nextStep();
                }
            }
        }
        int action = currentStepAction();
        if (isOverlayTutorial()) {
            // In the overlay tutorial, action 3 reopens the text popup whenever none is showing.
            if (action == 3 && (popupHead == popupTail || popups[popupHead].state <= 0)) {
                openPopup(11, tutorialText, -1, -1);
                advancePopups();
            }
        } else if (currentStepMode() == 0 && action != 9 && (popupHead == popupTail || popups[popupHead].state <= 0)) {
            if (getBubbleType() != 5) {
                // Text wraps at nine tenths of the bubble image width, capped at 176. A 200-wide
                // image gives 158.
                wrapWidth = min(imageWidth(getBubbleBottomImage()), 176) * 9 / 10;
            } else {
                int offset = layoutOffset();
                // A layout width of 200 becomes 50 here, so the frame is 90 wide and text wraps at
                // 81.
                frameWidth = (tutorialLayout[offset + 4] << 8 >> 10) + 40;
                wrapWidth = frameWidth * 9 / 10;
            }
            openPopup(11, tutorialText + tutorialPage, -1, -1);
            // The frame height follows the wrapped text height plus 5.
            frameHeight = textHeight + 5;
        }
        if (stepsFinished) {
            endTutorial();
        }
    }

    private static void paintTutorial() {
        int action = currentStepAction();
        if (isOverlayTutorial() && action > 0 && action <= 4 && tutorialImage > -1) {
            int offset = 0;
            int slideAction = currentStepAction();
            if (slideAction == 1) {
                // Action 1 slides the image up from 110 below the centre to the centre as progress
                // reaches 16384. At half progress it is drawn at y 165.
                offset = (16384 - clamp(stepProgress(1), 0, 16384)) * -110 >> 14;
            } else if (slideAction == 4) {
                // Action 4 moves the image up by as much as 220, which ends at y −110, above the
                // screen.
                offset = clamp(stepProgress(4), 0, 16384) * 220 >> 14;
            }
            imageWidth(tutorialImage);
            drawImage(tutorialImage, 88, 110 - offset, 3, 0);
        }
        if (isScreenTutorial()) {
            graphics.setColor(35715);
            graphics.fillRect(0, 0, 176, 220);
            if (tutorialImage > -1) {
                drawImage(backgroundImage, 88, 110, 3, 1);
                int backgroundWidth = imageWidth(backgroundImage);
                if (tutorialType == 1) {
                    int imageY = min(110 + backgroundWidth / 2, 220);
                    drawImage(tutorialImage, 88, imageY, 33, 0);
                } else if (tutorialType == 3) {
                    if (action < 8) {
                        int imageY = min(110 + imageHeight(backgroundImage) / 2, 220);
                        drawImage(tutorialImage, 88, imageY, 33, 0);
                    } else if (action == 8) {
                        drawImage(tutorialImage, 88, 220, 33, 0);
                        drawPointer(61, 55);
                        drawImage(overlayImage, 88, 110, 3, 0);
                    } else {
                        drawPointer(61, 55);
                        drawImage(overlayImage, 88, 110, 3, 0);
                    }
                } else {
                    drawImage(tutorialImage, 88, 110, 3, 0);
                }
            }
        }
        if (currentStepMode() == 0 && popupHead != popupTail && popups[popupHead].state > 0) {
            int position = getBubblePosition();
            // The packed position holds x in the upper 16 bits and y in the lower 16. The short
            // cast sign-extends y.
            int x = position >> 16;
            int y = (short) position;
            int type = getBubbleType();
            int originX = x;
            int originY = y;
            int topImage = getBubbleTopImage();
            int bottomImage = getBubbleBottomImage();
            int boxHeight;
            int boxWidth;
            if (type != 5) {
                boxHeight = bubbleHeight(textHeight);
                boxWidth = imageWidth(bottomImage);
                wrapWidth = min(imageWidth(bottomImage), 176) * 9 / 10;
                int maxHeight = getMaxTextHeight();
                if ((type == 3 || type == 1) && textHeight > maxHeight) {
                    // When the text is taller than the layout allows, bubble types 1 and 3 move up
                    // by the excess. The text position is raised by the same amount further down
                    // so both stay aligned.
                    y -= textHeight - maxHeight;
                }
                imageWidth(bottomImage);
                if (textWidth == wrapWidth) {
                    int top = y - imageHeight(topImage);
                    int height = textHeight;
                    int bubbleType = getBubbleType();
                    int bubbleTop = getBubbleTopImage();
                    int bubbleBottom = getBubbleBottomImage();
                    int middle = getBubbleMiddleImage();
                    int middleTop = middle - 1;
                    int middleBottom = middle + 1;
                    graphics.setColor(16777215);
                    // For types 1 and 2 the side pieces sit flush with the top image. Other types
                    // inset them by 2 on each side.
                    int margin = bubbleType != 1 && bubbleType != 2 ? 2 : 0;
                    int innerWidth = imageWidth(bubbleTop) - (margin << 1);
                    // This is the space between the two cap images, and only whole middle segments
                    // fill it.
                    int fill = bubbleHeight(height) - imageHeight(middleTop) - imageHeight(middleBottom);
                    int rows = fill / imageHeight(middle);
                    int topPalette;
                    drawImage(bubbleTop, x, top, 20,
                            isOverlayTutorial() ? 5 : (topPalette = getBubbleType()) == 1 ? getBubblePalette()
                                    : topPalette != 2 && topPalette != 4 ? topPalette == 3 ? 5 : 0 : getBubblePalette());
                    int sideX = x + margin;
                    int sideY = top + imageHeight(bubbleTop);
                    drawImage(middleTop, sideX, sideY, 24, 4);
                    drawImage(middleTop, sideX + innerWidth, sideY, 20, 0);
                    sideY += imageHeight(middleTop);
                    for (int row = 0; row < rows; row++) {
                        drawImage(middle, sideX, sideY, 24, 4);
                        drawImage(middle, sideX + innerWidth, sideY, 20, 0);
                        sideY += imageHeight(middle);
                    }
                    drawImage(middleBottom, sideX, sideY, 24, 4);
                    drawImage(middleBottom, sideX + innerWidth, sideY, 20, 0);
                    int bottomX = sideX - margin;
                    int bottomY = sideY + imageHeight(middleBottom);
                    int bottomPalette;
                    drawImage(bubbleBottom, bottomX, bottomY, 20, (bottomPalette = getBubbleType()) == 1 ? getBubblePalette()
                            : bottomPalette == 2 ? 5 : bottomPalette == 3 ? getBubblePalette() : 0);
                    int fillX = bottomX + margin;
                    int fillHeight = imageHeight(middle) * rows + imageHeight(middleTop) + imageHeight(middleBottom);
                    graphics.fillRect(fillX, bottomY - fillHeight, innerWidth, fillHeight);
                }
            } else {
                int shownWidth = frameWidth;
                int shownHeight = frameHeight;
                if (popupHead == popupTail || popups[popupHead].state <= 0) {
                    return;
                }
                Popup popup = popups[popupHead];
                int scale = 16384;
                if (popup.state == 1 && popup.openTime > 0) {
                    // Progress of opening or closing is a 14-bit fraction. While closing, it
                    // counts down from 16384 as the timer runs.
                    scale = (popup.timer << 14) / popup.openTime;
                } else if (popup.state == 3 && popup.closeTime > 0) {
                    scale = (popup.closeTime - popup.timer << 14) / popup.closeTime;
                }
                // Grow or shrink the frame around its centre while the popup opens or closes
                if (scale < 16384) {
                    int scaledWidth = shownWidth * easeScale(scale, 0) >> 14;
                    int scaledHeight = shownHeight * easeScale(scale, 1) >> 14;
                    // Shifting by half the lost size keeps the frame on its centre.
                    x += shownWidth - scaledWidth >> 1;
                    y += shownHeight - scaledHeight >> 1;
                    shownWidth = scaledWidth;
                    shownHeight = scaledHeight;
                }
                drawFrame(744, x, y, shownWidth, shownHeight, true, 11918570);
                wrapWidth = frameWidth * 9 / 10;
                boxWidth = frameWidth;
                boxHeight = frameHeight;
            }
            int offsetY = 0;
            int offsetX = 0;
            if (type != 5) {
                offsetX = boxWidth - textWidth >> 1;
                offsetY = boxHeight - textHeight >> 1;
            } else {
                if (textHeight < boxHeight) {
                    offsetY = (boxHeight - textHeight) / 2;
                }
                if (textWidth < boxWidth) {
                    offsetX = (boxWidth - textWidth) / 2;
                }
            }
            if (popupHead != popupTail && popups[popupHead].state > 0) {
                if (popupHead == popupTail || popups[popupHead].state <= 0) {
                    return;
                }
                Popup popup = popups[popupHead];
                // For type 5 the text is hidden while the popup opens or closes, so only the frame
                // animates.
                if (type != 5 || popup.state != 1 && popup.state != 3) {
                    int textY = originY + offsetY;
                    int textX = originX + offsetX;
                    int textType = getBubbleType();
                    int maxHeight = getMaxTextHeight();
                    if ((textType == 3 || textType == 1) && textHeight > maxHeight) {
                        textY -= textHeight - maxHeight;
                    }
                    setTextOrigin(textX, textY);
                    if (textWidth == wrapWidth) {
                        // textScroll carries 10 fraction bits. The lower scroll mark shows while
                        // it is below the last line end, compared in the same units.
                        drawText(textFont, textColor, textSpacing, textScroll >> 10);
                        drawScrollMarks(textScroll > 0, lineCount > 0 && textScroll < lineEnds[lineCount - 1] << 10);
                    }
                }
            }
        }
    }

    // Bubble height rounded up to whole middle segments
    private static int bubbleHeight(int contentHeight) {
        int middle = getBubbleMiddleImage();
        // The cap images are numbered one below and one above the middle segment image.
        int edges = imageHeight(middle - 1) + imageHeight(middle + 1);
        int rest = contentHeight - edges;
        // Content shorter than both caps gets only the caps.
        if (rest < 0) {
            return edges;
        }
        // One segment is always added beyond those that fit whole, so an exact multiple still gets
        // an extra one. With caps totalling 10, segment 6 and content 22, the height is 28.
        int rows = rest / imageHeight(middle) + 1;
        return imageHeight(middle) * rows + edges;
    }

    private static boolean isOverlayTutorial() {
        if (getGameState() == 3 && tutorialType == 4) {
            return true;
        }
        return false;
    }

    private static boolean isScreenTutorial() {
        if (getGameState() == 3 && tutorialType != 4) {
            return true;
        }
        return false;
    }

    private static void skipStep() {
        // Only a held step can be skipped. Screen tutorials turn to the next text page with each
        // skip.
        if (isStepHeld()) {
            waitingForKey = false;
            tutorialTime = getStepStartTime();
            nextStep();
            clearKeys();
            if (isScreenTutorial()) {
                tutorialPage++;
            }
        }
    }

    private static int getUnitKindIndex() {
        int kind = getUnitKind(selectedUnit);
        // Kinds 0 and 5 have no index.
        if (kind == 0) {
            return -1;
        }
        if (kind == 5) {
            return -1;
        }
        // Kinds above 5 shift down by one to close the gap left by kind 5, so kind 6 gives 5.
        if (kind > 5) {
            kind--;
        }
        return kind;
    }

    private static void resetTutorial() {
        tutorialType = -1;
        tutorialImage = -1;
        backgroundImage = -1;
        tutorialPage = 0;
        tutorialText = -1;
    }

    private static void endTutorial() {
        hidePopups();
        if (tutorialType == 1) {
            effectIndex = 5;
            showEffect(effectImages[effectIndex], 88, 110, 3);
            playSound(effectIndex + 100);
            effectActive = true;
        }
        if (tutorialType == 4) {
            statistics[181]++;
        }
        resetTutorial();
        finishSteps();
        resumeGame();
        if (hasGroup(tutorialGroup)) {
            int count = 0;
            // Every group member is activated once, starting from index 0. An empty group
            // activates none.
            int member = groups[groupIndex(tutorialGroup)].size > 0 ? groups[groupIndex(tutorialGroup)].members[0] : -1;
            while (true) {
                int current = member;
                if (count >= groups[groupIndex(tutorialGroup)].size) {
                    break;
                }
                activateUnit(current, true);
                int[] members = groups[groupIndex(tutorialGroup)].members;
                count++;
                member = members[count % groups[groupIndex(tutorialGroup)].size];
            }
        }
        releaseTutorial();
    }

    private static int layoutOffset() {
        // Each page is one six-value row. Types 1, 2 and 3 start at rows 5, 11 and 15, so type 0
        // has five pages, type 1 six and type 2 four before a page reads the next type's rows. Any
        // other type always reads row 0.
        int offset = tutorialPage * 6;
        if (tutorialType == 0) {
            return offset;
        }
        if (tutorialType == 1) {
            return offset + 30;
        }
        if (tutorialType == 2) {
            return offset + 66;
        }
        if (tutorialType == 3) {
            return offset + 90;
        }
        return 0;
    }

    private static int getMaxTextHeight() {
        int offset = layoutOffset();
        // Shifting a short left by 8 and then right by 10 divides it by 4, rounding down. 200
        // becomes 50, and −6 becomes −2.
        return tutorialLayout[offset + 5] << 8 >> 10;
    }

    private static int getBubblePosition() {
        // Action 10 and the overlay tutorial use fixed positions. Otherwise the layout gives
        // offsets from the screen centre at 88, 110, and type 5 moves 40 further left.
        if (currentStepAction() == 10) {
            return pack(68, 90);
        }
        if (isOverlayTutorial()) {
            return pack(-2, 132);
        }
        int offset = layoutOffset();
        int type = getBubbleType();
        int y = tutorialLayout[offset + 1] << 8 >> 10;
        int x = 88 + (tutorialLayout[offset] << 8 >> 10);
        if (type == 5) {
            x -= 40;
        }
        return pack(x, y + 110);
    }

    private static int getBubbleType() {
        if (isOverlayTutorial()) {
            return 4;
        }
        int offset = layoutOffset();
        return tutorialLayout[offset + 3];
    }

    private static int getBubbleTopImage() {
        int type = getBubbleType();
        if (isOverlayTutorial()) {
            return 735;
        }
        switch (type) {
            case 1:
                return 740;
            case 2:
                return 739;
            case 3:
                return 735;
            case 4:
                return 734;
            default:
                return 740;
        }
    }

    private static int getBubbleBottomImage() {
        if (isOverlayTutorial()) {
            return 735;
        }
        int top = getBubbleTopImage();
        int type;
        // The top and bottom images form a pair in either order: 734 and 735 for types 3 and 4,
        // 739 and 740 for types 1 and 2. Other types use the top image for both.
        if ((type = getBubbleType()) != 1 && type != 2) {
            if (type == 3 || type == 4) {
                if (top == 734) {
                    return 735;
                }
                if (top == 735) {
                    return 734;
                }
            }
        } else {
            if (top == 740) {
                return 739;
            }
            if (top == 739) {
                return 740;
            }
        }
        return top;
    }

    private static int getBubbleMiddleImage() {
        int type;
        if ((type = getBubbleType()) != 1 && type != 2) {
            // Types other than 1 to 4 have no middle segment.
            if (type != 4 && type != 3) {
                return -1;
            }
            return 737;
        }
        return 742;
    }

    private static int getBubblePalette() {
        if (isOverlayTutorial()) {
            // Overlay bubbles use palette 4 for unit kinds below 5 and palette 0 otherwise.
            if (getUnitKind(selectedUnit) < 5) {
                return 4;
            }
            return 0;
        }
        int offset = layoutOffset();
        return tutorialLayout[offset + 2];
    }

    private static void saveProgress() {
        try {
            if (progressValid) {
                // Nothing is written unless progressValid is set, and loadProgress reads only
                // under the same condition, so both sides must agree on it.
                saveStream.writeInt(campaignScore);
                saveStream.writeInt(campaignTurns);
                saveStream.writeInt(bonusRatio);
                saveStream.writeInt(bonusAmount);
                saveStream.writeInt(campaignKills);
                saveStream.writeInt(campaignLosses);
                saveStream.writeInt(rewardFlags);
                saveStream.writeInt(rank);
                saveStream.writeInt(levelBonus);
                saveStream.writeInt(bonusTime);
                saveStream.writeInt(bonusLimit);
                saveStream.writeInt(mapOffsetX);
                saveStream.writeInt(mapOffsetY);
                int cellCount = gridWidth * gridHeight;
                saveStream.writeInt(cellCount);
                for (int k = 0; k < cellCount; k++) {
                    saveStream.writeInt(gridCells[k]);
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void loadProgress() {
        try {
            if (progressValid) {
                // The field order must match saveProgress exactly. An exception ends loading and
                // keeps the fields read so far.
                campaignScore = loadStream.readInt();
                campaignTurns = loadStream.readInt();
                bonusRatio = loadStream.readInt();
                bonusAmount = loadStream.readInt();
                campaignKills = loadStream.readInt();
                campaignLosses = loadStream.readInt();
                rewardFlags = loadStream.readInt();
                rank = loadStream.readInt();
                levelBonus = loadStream.readInt();
                bonusTime = loadStream.readInt();
                bonusLimit = loadStream.readInt();
                mapOffsetX = loadStream.readInt();
                mapOffsetY = loadStream.readInt();
                int cellCount = loadStream.readInt();
                // At most gridCells.length values are read. Any further saved cells stay unread in
                // the stream.
                for (int k = 0; k < cellCount && k < gridCells.length; k++) {
                    gridCells[k] = loadStream.readInt();
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void clearRewardTables() {
        rewardCodes = null;
        rewardValues = null;
        unitUnlockMasks = null;
    }

    // The top byte selects the kind of reward, the lower bytes carry its value
    private static void applyReward(int reward) {
        switch (reward & ~0xffffff) {
            case 16777216:
                {
                    int mask = 1024;
                    int spawned = 0;
                    for (int kind = 1; kind <= 6; kind++) {
                        // Each unit kind from 1 to 6 gets three bits, holding a wanted count from
                        // 0 to 7. For a low value of 0x11, kind 1 wants one unit and kind 2 wants
                        // two.
                        int wanted = reward >> (kind - 1) * 3 & 7;
                        // Units already present count toward the wanted number. The loop spawns
                        // one unit at a time and recounts until that many of the kind exist.
                        while (true) {
                            int present = 0;
                            for (int unit = 1; unit <= unitCount; unit++) {
                                if (getUnitProperty(unit, 0) == kind) {
                                    present++;
                                }
                            }
                            if (present >= wanted) {
                                break;
                            }
                            int unit;
                            if ((unit = spawnUnit(kind + 21 - 1, false)) > 0) {
                                announce(unit, -1, 2500);
                                spawned++;
                            }
                        }
                        // Kind 5 unlocks only once the 0x20 flag is set by the 0x05 reward, so
                        // that reward must be applied first.
                        if (wanted > 0 && (kind != 5 || (rewardFlags & 0x20) != 0)) {
                            mask |= unitUnlockMasks[kind - 1];
                        }
                    }
                    setUnitMask(mask);
                    if (spawned > 0) {
                        showIcon(37);
                        openPopup(8, 160, -1, -1);
                        addNotice(1, 37, -1, 1200);
                        rewardChanged = true;
                        refreshHud(false);
                    }
                    return;
                }
            case 33554432:
                // Byte 2 holds seconds and is stored as milliseconds. The low 12 bits hold the
                // limit. A value of 0x021E0064 gives 30000 and 100.
                bonusTime = (reward >> 16 & 0xff) * 1000;
                bonusLimit = reward & 0xfff;
                return;
            case 50331648:
                // Converts a percentage to 14-bit fixed point, so 50 gives 8192.
                bonusRatio = 16384 * (reward & 0xffff) / 100;
                return;
            case 67108864:
                bonusAmount = reward & 0xffff;
                return;
            case 83886080:
                rewardFlags |= 0x20;
                return;
            case 100663296:
                rewardFlags |= 0x8000000;
                rewardChanged = true;
                announce(lookupText(27), -1, 2500);
                return;
            case 117440512:
                rewardFlags |= 0x10000000;
                rewardChanged = true;
                announce(lookupText(28), -1, 2500);
                return;
            case 134217728:
                rewardFlags |= 0x80000000;
                rewardChanged = true;
                announce(lookupText(31), -1, 2500);
                return;
            case 150994944:
                // When nothing is granted, rewardChanged stays unset.
                if (grantItems(2, 8, 0) > 0) {
                    rewardChanged = true;
                    return;
                }
                break;
            case 167772160:
                if (grantItems(3, 2, 0) > 0) {
                    rewardChanged = true;
                    return;
                }
                break;
            case 184549376:
                if (grantItems(4, 4, 0) > 0) {
                    rewardChanged = true;
                    return;
                }
                break;
            case 201326592:
                rank = reward & 0xffff;
                rewardChanged = true;
                announce(lookupText(8), -1, 2500);
                return;
            case 218103808:
                // Only the difference from the previous level bonus is added, so a new value
                // replaces the old one rather than stacking. Going from 100 to 150 adds 50.
                money += (reward & 0xffff) - levelBonus;
                levelBonus = reward & 0xffff;
                rewardChanged = true;
                announce(lookupText(9), -1, 2500);
                break;
            default:
                break;
        }
    }

    private static String buildScoreText() {
        StringBuffer buffer = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            // Each of the ten rows fills parameter 1 from scoreTable[k + 10], parameter 2 with the
            // name, and parameter 3 with the formatted score from scoreTable[k].
            buffer.append(replaceParam(replaceParam(replaceParam(texts[46],
                    new StringBuffer().append("").append(scoreTable[k + 10]).toString(), 1),
                    scoreNames[k], 2), formatScore(scoreTable[k]), 3));
        }
        return buffer.toString();
    }

    private static void openShadePopup() {
        openPopup(5, 7697777, 1, -1);
    }
}
