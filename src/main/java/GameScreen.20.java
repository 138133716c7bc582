import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable
{
  private static int[] palette;
  private static int pngWidth;
  private static int pngHeight;
  private static byte[] iendType = "IEND".getBytes();
  private static byte[] idatType = "IDAT".getBytes();
  private static byte[] inflateBuffer = new byte[4096];
  private static boolean compressed;
  private static int dataOffset;
  private static byte[] resourceData = new byte[199418];
  private static int resourceOffset;
  private static int frameCounter = 0;
  private static int tickCount = 0;
  private static int speedLevel = 1;
  private static int currentSound;
  private static VolumeControl volumeControl;
  private static int soundState;
  private static int soundPosition;
  private static int soundLength;
  private static int volumeLevel;
  private static int lastKey;
  private static int popupId;
  private static boolean soundLoaded;
  private static byte[] saveData;
  private static short[] gameData;
  private static boolean altBackground;
  private static String[] strings = new String[429];
  private static Graphics bufferGraphics;
  private static Graphics graphics;
  private static boolean initialized;
  private static boolean audioAvailable;
  private static boolean audioActive;
  private static boolean paused = false;
  private static boolean stateReady;
  private static boolean popupVisible;
  private static boolean hasSelection;
  private static int[] slotValues = new int[5];
  private static int activeSlot;
  private static int menuLevel;
  private static int titleId;
  private static String messageText;
  private static int messageScroll;
  private static UiElement[] elements;
  private static int elementCount;
  private static int[] elementIds;
  private static int focusIndex;
  private static int scrollPos;
  private static int scrollTarget;
  private static short[] lineOffsets = new short[300];
  private static int scrollSpeed;
  private static int scrollStep;
  private static int lineCount;
  private static int textBoxColor;
  private static int textBoxX;
  private static int textBoxY;
  private static int textBoxWidth;
  private static int textBoxHeight;
  private static int scrollBarY;
  private static int scrollBarHeight;
  private static int scrollBarWidth;
  private static int scrollBarX;
  private static String inputText;
  private static int[] effects;
  private static int gameTime;
  private static int frameTicks;
  private static int replayCount;
  private static int queueHead;
  private static int pendingFlags;
  private static boolean queueFlushed;
  private static int queueCount;
  private static int[] objectX;
  private static int[] objectY;
  private static int[] objectState;
  private static short[] levelData;
  private static byte[] mapData;
  private static int[] spriteX;
  private static int[] spriteY;
  private static int[] spriteFrame;
  private static int[] spriteFlags;
  private static int characterType;
  private static int[] tileX;
  private static int[] tileY;
  private static String playerName;
  private static int elapsedTime;
  private static int timeLimit;
  private static int targetScore;
  private static int bonusScore;
  private static int baseScore;
  private static boolean medalEarned;
  private static int bonusPoints;
  private static int collectTotal;
  private static int collected;
  private static int digitsWidth;
  private static boolean levelFailed;
  private static int savedTime;
  private static boolean levelComplete;
  private static int rootId;
  private static int rightSoftKeyId;
  private static int leftSoftKeyId;
  private static int listId;
  private static int menuId;
  private static int contentHeight;
  private static int contentWidth;
  private static short[] iconLookup;
  private static int menuFlags;
  private static boolean resumeRequested;
  private static boolean bonusActive;
  private static int pendingState;
  private static int pendingParam;
  private static int returnState;
  private static boolean trainingMode;
  private static int trainingStep;
  private static int trainingResult;
  private static int pagerId;
  private static int firstPageId;
  private static int currentPageId;
  private static int pageIndex;
  private static int[] pageIds;
  private static boolean[] itemUnlocked;
  private static int selectedItem;
  private static int carouselId;

  private static void drawHud() {
    // Only a negative value triggers measurement. It uses 9999 so the padding stays fixed as the
    // score changes.
    if (digitsWidth < 0) {
      digitsWidth = stringWidth(5, formatNumber(9999));
    }
    int iconY = getHudHeight() / 2;
    int numberY = max(0, iconY - fontHeight(3) / 2);
    int labelY = max(0, iconY - fontHeight(3) / 2);
    int state;
    // Outside challenge mode the HUD is drawn only in states 5 to 9 and 15 to 17. In challenge
    // mode the first branch always runs.
    if ((state = getState()) != 5 && state != 8 && state != 9 && state != 6 && state != 15 && state != 16 && state != 17
        && state != 7 || isChallengeMode()) {
      if (isChallengeMode()) {
        drawHudBar(176);
        String template;
        String label = insertArg(template = strings[174], "", 1);
        String value = formatNumber(getRecord(isTimeChallenge() ? 156 : 6));
        int labelWidth = stringWidth(3, label);
        int startX = 88 - (labelWidth + stringWidth(5, value)) / 2;
        drawString(3, label, startX, labelY, 20);
        drawString(5, value, startX + labelWidth, numberY, 20);
        String goal = insertArg(strings[342], isTimeChallenge() ? strings[341] : strings[340], 1);
        // Goal text wider than 122 px is wrapped and ends the HUD, so nothing below it is drawn.
        if (stringWidth(4, goal) > 122) {
          drawWrappedString(goal, 4, getHudHeight() + 21 - 7 - 10, 122);
          return;
        }
        drawString(4, goal, 88, getHudHeight() + 21 - 7 - 10, 17);
      }
    } else {
      drawHudBar(176);
      int total = baseScore + bonusPoints;
      int penalty = 0;
      int offset = 0;
      // active type-81 effects take away points that fade out over their duration
      for (int n = 0; n < 400; n++) {
        if (effects[offset] != 0 && effects[offset + 3] == 81) {
          int start;
          int end = (start = effects[offset + 5]) + effects[offset + 6];
          // A zero or negative duration never passes this window test, so the division by end -
          // start below is never reached with a zero divisor.
          if (gameTime >= start && gameTime < end) {
            // Each term is the amount in effects[offset + 7] scaled by the unexpired fraction, in
            // 14-bit fixed point where 16384 is 1.0. For example, 250 ms into a 1000 ms effect of
            // 100 gives (16384 - 4096) * 100 >> 14 = 75.
            penalty += (16384 - 16384 * (gameTime - start) / (end - start)) * effects[offset + 7] >> 14;
          }
        }
        offset += 10;
      }
      int shownScore = total - penalty;
      if (!trainingMode) {
        int remaining;
        int clockIcon;
        // With no whole seconds left, the final clock frame 1437 is shown.
        if ((remaining = getRemainingSeconds()) == 0) {
          clockIcon = 1437;
        } else {
          // Picks one of eight frames, 1429 to 1436, by elapsed fraction: 30000 of 60000 gives
          // 1433. A non-zero remaining time means elapsedTime is below timeLimit, so the offset
          // stays within 0 to 7.
          clockIcon = 1429 + 8 * elapsedTime / timeLimit;
          if (characterType == 3 && getStat(36, 0) < 4096 && clockIcon == 1436) {
            clockIcon = 1428;
          }
        }
        int clockWidth = getImageWidth(1429);
        int overtime = 0;
        if (elapsedTime - timeLimit < 2000 && elapsedTime > timeLimit) {
          // Ramps 0 to 16384 over the first 2000 ms past the limit. Image 892 then slides from y
          // -28 to 0: 500 ms over gives 4096 and y = -21.
          overtime = 16384 * (elapsedTime - timeLimit) / 2000;
        } else if (elapsedTime - timeLimit >= 2000) {
          overtime = 16384;
        }
        int warningY = -28 + (overtime * 28 >> 14);
        drawImage(clockIcon, 0, 0, 20, 0);
        drawImage(892, 0, warningY, 20, 0);
        int medalIcon = 1438;
        // The bonus tier outranks the target tier, and an earned medal overrides both.
        if (shownScore >= bonusScore) {
          medalIcon = 1440;
        } else if (shownScore >= targetScore) {
          medalIcon = 1439;
        }
        if (medalEarned) {
          medalIcon = 844;
        }
        int halfMedal = getImageWidth(medalIcon) / 2;
        iconY += 2;
        int padding = clamp((107 - clockWidth - digitsWidth) / 2, 0, 2);
        graphics.setColor(14284031);
        iconY -= 3;
        setTextEffect(90, -1);
        drawImage(medalIcon, 107, iconY, 3, 0);
        iconY += 2;
        // The goal switches to the bonus score using the unpenalized total, so a fading penalty
        // never switches it back.
        drawString(5, formatNumber(baseScore + bonusPoints >= targetScore ? bonusScore : targetScore), halfMedal + 107 + padding, numberY, 20);
        drawImage(848, 39, iconY + 1, 3, 0);
        drawString(5, formatNumber(shownScore), halfMedal + 39 + padding, numberY, 20);
        int rowIconY = iconY + fontHeight(5);
        int rowTextY = numberY + fontHeight(5);
        int counterIcon = 0;
        // Counter icons 845 to 847 step up once for collecting everything and once for the medal.
        if (collected == collectTotal) {
          counterIcon++;
        }
        if (medalEarned) {
          counterIcon++;
        }
        drawImage(counterIcon + 845, 70, rowIconY, 3, 0);
        String template;
        String partial;
        drawString(5, insertArg(partial = insertArg(template = strings[347], new StringBuffer().append("").append(collected).toString(), 1),
            new StringBuffer().append("").append(collectTotal).toString(), 2), halfMedal + 70 + padding, rowTextY, 20);
        return;
      }
      // Training mode shows only the score, centred.
      graphics.setColor(14284031);
      drawImage(848, 86, iconY + 2, 10, 0);
      drawString(5, formatNumber(shownScore), 90, numberY, 20);
    }
  }

  private static int getRemainingSeconds() {
    if (trainingMode) {
      if (trainingResult == 1) {
        return 1;
      }
      return 0;
    }
    // Truncated to whole seconds and never negative: 1500 ms left gives 1.
    return max(0, (timeLimit - elapsedTime) / 1000);
  }

  private static int getTotalScore() {
    return baseScore + bonusPoints;
  }

  private static void onOptionSelected(int option) {
    if (option == 2) {
      // saveData[2] holds the slider value. With it at 0 the setting is applied and nothing else
      // changes.
      if (saveData[2] == 0) {
        applySoundSetting();
        return;
      }
      if (!audioAvailable && (audioActive || !audioAvailable)) {
        setState(6, 0);
        return;
      }
      applySoundSetting();
      // An explicit return state wins. Only when none is set is the next state chosen from the
      // current one.
      if ((pendingState = returnState) == -1) {
        if (getState() == 4 || getState() == 5 || getState() == 8 || getState() == 9) {
          pendingState = 9;
          if (!trainingMode
              && ((trainingMode ? -1 : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6) - 1) % 2 > 0) {
            pendingState = 10;
          }
          pendingParam = 0;
          return;
        }
        if (isChallengeMode()) {
          pendingState = 18;
          pendingParam = 0;
        }
      }
    }
  }

  private static void pauseGame() {
    resetInput();
    // The time is captured before the timers stop, for resumeGame to restore.
    savedTime = gameTime;
    updateTimers(false, true);
    pauseMusic();
  }

  private static void resumeGame() {
    stateReady = true;
    frameTicks = 0;
    replayCount = 0;
    // Bit 0 of pendingFlags is consumed once per resume, and the next bit moves down for the
    // following resume.
    int flushQueue = pendingFlags & 1;
    pendingFlags >>= 1;
    if (flushQueue != 0) {
      // Queued input is replayed oldest first, each call getting its queue index and the count
      // still left.
      while (queueCount > 0) {
        replayInput(queueHead++, --queueCount);
        replayCount++;
      }
      queueFlushed = true;
    }
    resetInput();
    restoreState(getState());
    // Restored after restoreState so the clock resumes from the moment of pausing and paused time
    // isn't counted.
    gameTime = savedTime;
    // A pending state only takes effect once its parameter is 0. It is also recorded in
    // returnState, which onOptionSelected reads back.
    if (pendingState >= 0 && pendingParam == 0) {
      int nextState = pendingState;
      returnState = pendingState;
      pendingState = -1;
      setState(nextState, 0);
    }
    if (getState() == 0 || getState() == 3 || getState() == 2 || getState() == 1) {
      resumeMusic();
    }
    resumeRequested = true;
  }

  private static void resetLevelState() {
    // gameData[2858] keeps its value only when audio is available and a training run is being
    // reset.
    if (!audioAvailable || !trainingMode) {
      gameData[2858] = (short) (isTutorialDone() ? 0 : 2);
    }
    trainingMode = false;
    levelComplete = false;
    trainingStep = 0;
    levelFailed = false;
    bonusActive = false;
    resetLevel();
  }

  private static void buildExtraWidgets(int screen) {
    if (screen == 16) {
      selectedItem = 0;
      setSelection(0, true);
      carouselId = createPanel(1, rootId, 0, 43, 176, 46, false);
      for (int n = 0; n < 21; n++) {
        int itemId;
        // Carousel cells are 45 px wide at a 55 px pitch starting at x 65, with ids 1000 + n for
        // the 21 entries that strings[78 + n] names.
        setFlag(itemId = createItem(n + 1000, carouselId, "", 65 + n * 55, 0, 45, 46), 128, false);
      }
      setStyleFlags(carouselId, 896);
      setProperty(carouselId, 16, 64);
      setProperty(carouselId, 12, 1536);
      layout(carouselId);
      setFlag(carouselId, 128, false);
      setFlag(0, 128, false);
      return;
    }
    if (screen == 11) {
      preparePages();
      firstPageId = -1;
      currentPageId = -1;
      pageIndex = 0;
      setFlag(pagerId = createPanel(73728, rootId, 0, 0, 176, 220, true), 128, false);
      int pageX = 0;
      // Six full-screen pages are laid side by side 176 px apart, so pageIds needs room for 6.
      for (int page = 0; page < 6; page++) {
        int itemId = createItem(page + 73729, pagerId, "", pageX, 0, 176, 220);
        if (page == 0) {
          firstPageId = itemId;
        }
        pageX += 176;
        setFlag(itemId, 128, true);
        pageIds[page] = itemId;
      }
      currentPageId = firstPageId;
      setStyleFlags(pagerId, 896);
      setProperty(pagerId, 16, 128);
      setProperty(pagerId, 12, 1536);
      layout(pagerId);
      setFlag(pagerId, 128, false);
      setFlag(0, 128, false);
      showIndicator(12, 58 + pageIndex, -1, -1);
    }
  }

  private static String getScreenHint(int screen) {
    if (screen == 30) {
      return strings[141];
    }
    return null;
  }

  private static void paintScreen(int screen) {
    if (altBackground) {
      drawAltBackground();
    } else {
      drawBackground();
    }
    int screenId = screen;
    if (screen == 16) {
      fontHeight(3);
      graphics.setColor(itemUnlocked[selectedItem] ? 16739830 : 8421504);
      drawString(3, strings[78 + selectedItem], 88, 110, 17);
    }
    drawWidgets();
    // With a popup open, the title and scroll bar are not drawn.
    if (popupVisible) {
      drawPopup(popupId);
      return;
    }
    if (screen != 0 && screen != 11) {
      String title = strings[titleId];
      stringWidth(6, title);
      fontHeight(6);
      drawString(6, title, 88, 6, 17);
    }
    if (getScreenType(screen) == 1 || getScreenType(screen) == 4) {
      drawFrame(textBoxX - 6, textBoxY - 6, textBoxWidth + 12, textBoxHeight + 12, 2);
      // scrollPos carries 10 fractional bits, which is why line offsets are shifted up by 10 to
      // compare.
      drawScrollBar(scrollBarX, scrollBarY, scrollBarHeight, scrollPos >> 10);
      // The down arrow shows while the position is above the last line's offset. With no lines it
      // is hidden.
      drawScrollArrows(scrollPos > 0, lineCount > 0 && scrollPos < lineOffsets[lineCount - 1] << 10);
    }
  }

  private static void buildScreen(int screen) {
    // Ids are reset to -1 first so nothing below sees a widget from the previous screen.
    rootId = -1;
    rightSoftKeyId = -1;
    leftSoftKeyId = -1;
    listId = -1;
    menuId = -1;
    contentHeight = -1;
    contentWidth = 0;
    menuFlags = 0;
    resetInput();
    rootId = createPanel(1, 0, 0, 0, 176, 220, true);
    int hideLeftKey = 0;
    if (getScreenType(screen) != 0 && getScreenType(screen) != 5) {
      if (getScreenType(screen) != 1 && getScreenType(screen) != 4) {
        hideLeftKey = screen != 16 && screen != 11 ? 0 : 1;
      } else {
        int left = max(8, 11);
        int right = 176 - max(8, 11);
        layoutText(3, messageText, left, 28, right - left, 164, 0, 0, 8, true);
        scrollText(-1, true);
        int slotValue;
        int answerType;
        // The left soft key is kept only when the active slot holds -1. With no selection the
        // value is 0, so the key is hidden.
        switch (slotValue = hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) {
          case -1:
            answerType = 1;
            break;
          default:
            answerType = 0;
            break;
        }
        hideLeftKey = answerType == 0 ? 1 : 0;
      }
    } else {
      int itemCount = getItemCount(screen);
      if (screen == 0) {
        int maxWidth = 0;
        int totalHeight = 0;
        // The row is one and a half font heights plus 2 px, so a 14 px font gives 23.
        int rowHeight = (3 * fontHeight(6) >> 1) + 2;
        for (int n = 0; n < itemCount; n++) {
          int itemId = getItemId(screen, n);
          short labelId = gameData[2732 + ((itemId << 2) + 3)];
          int width;
          if ((width = stringWidth(6, strings[labelId])) > maxWidth) {
            maxWidth = width;
          }
          totalHeight += rowHeight;
        }
        int menuY = 68;
        if (totalHeight < 124) {
          // A short menu is centred vertically in the 124 px band that starts at y 68.
          menuY = 68 + (124 - totalHeight >> 1);
        }
        int menuWidth;
        int menuX;
        // The placement rules are applied in order and later ones override. The default is
        // right-aligned with a 5 px margin. Widths of 151 or more are centred. Widths under a
        // third of the screen are centred in x 58..175. Widths under a quarter are centred on the
        // screen. For example, width 40 ends at x 68.
        if ((menuWidth = maxWidth + 15) < 176) {
          menuX = 171 - menuWidth;
          if (menuWidth >= 151) {
            menuX = 176 - menuWidth >> 1;
          }
          if (176 > menuWidth * 3) {
            menuX = 58 + (117 - menuWidth >> 1);
          }
          if (176 > menuWidth << 2) {
            menuX = 176 - menuWidth >> 1;
          }
        } else {
          menuWidth = 176;
          menuX = 0;
        }
        int panelId;
        // Height is capped so the menu never extends past y 192.
        menuId = panelId = createPanel(7427352, rootId, menuX, menuY, menuWidth, min(totalHeight, 192 - menuY), true);
        int rowY = 0;
        int added = 0;
        // item 16 is held back and placed right after item 1
        int deferredId = -1;
        for (int n = 0; n < itemCount; n++) {
          int itemId = getItemId(screen, n);
          short labelId = gameData[2732 + ((itemId << 2) + 3)];
          String label = strings[labelId];
          if (itemId == 16) {
            deferredId = itemId;
          } else {
            int width = min(menuWidth, stringWidth(6, label));
            int entryId;
            setUserData(entryId = createItem(5, panelId, label, menuWidth - width >> 1, rowY, width, rowHeight), 1, itemId);
            setUserData(entryId, 2, -1);
            bindKeys(entryId, 196627, 1);
            setFlag(entryId, 128, true);
            if (added == 0) {
              focus(entryId);
            }
            added++;
            rowY += rowHeight;
            contentHeight += rowHeight;
            if (itemId == 1 && deferredId > -1) {
              short deferredLabelId = gameData[2732 + ((deferredId << 2) + 3)];
              String deferredLabel = strings[deferredLabelId];
              int deferredWidth = stringWidth(6, deferredLabel);
              setUserData(entryId = createItem(5, panelId, deferredLabel, menuWidth - deferredWidth >> 1, rowY, deferredWidth, rowHeight), 1, deferredId);
              setUserData(entryId, 2, -1);
              bindKeys(entryId, 196627, 1);
              setFlag(entryId, 128, true);
              added++;
              rowY += rowHeight;
              contentHeight += rowHeight;
            }
            // This marks the last row created in this pass, which is the deferred row when one was
            // just inserted.
            setUserData(entryId, 3, 0);
          }
        }
        if (rowY > getPanelHeight(panelId)) {
          int arrowX = 171 - (menuWidth >> 1);
          setScrollOffset(panelId, 0);
          int styleCount = 1;
          int styleBits = 28672;
          int styledPanel = panelId;
          setStyleFlags(panelId, styleBits);
          int arrowPanel = panelId;
          // The first arrow (anchor 33) sits just above the panel. The second (anchor 17) sits 3
          // px below its bottom.
          int arrowY = getPosition(panelId, 0) - 3;
          int anchor = 33;
          for (int n = 0; n < 2; n++) {
            int arrowId;
            applyFlags(arrowId = createItem(n + 14, 0, "", (anchor & 1) != 0 ? arrowX - 5 : (anchor & 8) != 0 ? arrowX - 11 : arrowX,
                (anchor & 2) != 0 ? arrowY - 6 : (anchor & 0x20) != 0 ? arrowY - 13 : arrowY, 11, 13), 128);
            setOwner(arrowId, 2);
            anchor = 17;
            arrowY += getPanelHeight(panelId) + 3;
          }
        }
      } else {
        int panelId;
        listId = panelId = createPanel(7427351, rootId, 0, 28, 176, 164, true);
        int rowY = 0;
        for (int n = 0; n < itemCount; n++) {
          int itemId = getItemId(screen, n);
          short labelId = gameData[2732 + ((itemId << 2) + 3)];
          String label = strings[labelId];
          int labelWidth = stringWidth(6, label);
          contentWidth = max(contentWidth, labelWidth + 10);
          int width = min(176, labelWidth);
          int rowHeight = 3 * fontHeight(6) >> 1;
          int entryId;
          if (gameData[2732 + (itemId << 2)] == 5) {
            // row with a slider bound to saveData[2]
            int rowWidth = width + 50 + 5;
            setFlag(entryId = createItem(9, panelId, label, 176 - rowWidth >> 1, rowY, rowWidth, rowHeight), 128, false);
            byte volume = saveData[2];
            int sliderY = rowHeight - fontHeight(3) >> 1;
            int sliderHeight = fontHeight(3);
            int sliderWidth = 50;
            int sliderTop = sliderY;
            int sliderX = width + 5;
            int minValue = 0;
            int stepValue = 2;
            int stepCount = 8;
            byte sliderValue = volume;
            int maxValue = 64;
            int startValue = 0;
            int sliderParent = entryId;
            int sliderType = 10;
            int sliderId = createPanel(10, sliderParent, sliderX, sliderTop, 50, sliderHeight, true);
            UiElement slider;
            (slider = elements[indexOf(sliderId)]).mode = 1;
            // These parameters follow the locals above: step 2, minimum 0, maximum 64, the saved
            // value, start 0 and 8 steps.
            setSliderParam(sliderId, 0, 2);
            setSliderParam(sliderId, 1, 0);
            setSliderParam(sliderId, 2, 64);
            setSliderParam(sliderId, 3, sliderValue);
            setSliderParam(sliderId, 4, 0);
            setSliderParam(sliderId, 5, 8);
            setProperty(sliderId, 21, 2);
            setProperty(sliderId, 24, 800);
            int frameFlagCount = 1;
            int frameFlags = 896;
            int framedId = sliderId;
            setStyleFlags(sliderId, frameFlags);
            setRange(sliderId, 0, 0, 50, 0);
            int valueFlagCount = 1;
            int valueFlags = 4194304;
            int valuedId = sliderId;
            setStyleFlags(sliderId, valueFlags);
            setSliderValue(sliderId, saveData[2]);
            int focusId = sliderId;
            setOwner(sliderId, 2);
            setFlag(focusId, 128, true);
            setUserData(entryId, 1, itemId);
            setUserData(entryId, 2, -1);
            // A slider row takes focus wherever it sits. Later rows can't take it back, because
            // only row 0 calls focus, and row 0 skips that when it is a slider.
            focus(focusId);
            bindKeys(focusId, 196627, 1);
          } else {
            if (gameData[2732 + (itemId << 2)] == 4) {
              // A toggle row is widened by the wider of its two option labels, so either choice
              // fits without resizing.
              width += itemId == 17 ? 5 + max(stringWidth(6, strings[44]), stringWidth(6, strings[45]))
                  : 5 + max(stringWidth(6, strings[10]), stringWidth(6, strings[11]));
            }
            setUserData(entryId = createItem(6, panelId, label, 176 - width >> 1, rowY, width, rowHeight), 1, itemId);
            setUserData(entryId, 2, -1);
            bindKeys(entryId, 196627, 1);
            setFlag(entryId, 128, true);
          }
          if (n == 0 && gameData[2732 + (itemId << 2)] != 5) {
            focus(entryId);
          }
          rowY += rowHeight;
          contentHeight += rowHeight;
        }
        if (rowY > getPanelHeight(panelId)) {
          setScrollOffset(panelId, 0);
          int styleCount = 1;
          int styleBits = 28672;
          int styledPanel = panelId;
          setStyleFlags(panelId, styleBits);
          int arrowPanel = panelId;
          int arrowY = getPosition(panelId, 0);
          int anchor = 33;
          for (int n = 0; n < 2; n++) {
            int arrowId;
            applyFlags(arrowId = createItem(n + 11, 0, "", (anchor & 1) != 0 ? 83 : (anchor & 8) != 0 ? 77 : 88,
                (anchor & 2) != 0 ? arrowY - 6 : (anchor & 0x20) != 0 ? arrowY - 13 : arrowY, 11, 13), 128);
            setOwner(arrowId, 2);
            anchor = 17;
            arrowY += getPanelHeight(panelId);
          }
        }
      }
      setScrollOffset(rootId, 0);
      contentWidth = min(176, contentWidth);
    }
    if (getRightSoftKey() != -1) {
      createRightSoftKey(strings[getRightSoftKey()], findSoftKeyIcon(getRightSoftKey()));
    } else {
      rightSoftKeyId = -1;
    }
    if (getLeftSoftKey() != -1) {
      if (hideLeftKey == 0) {
        createLeftSoftKey(strings[getLeftSoftKey()], findSoftKeyIcon(getLeftSoftKey()));
      } else {
        leftSoftKeyId = -1;
      }
    } else {
      leftSoftKeyId = -1;
    }
    buildExtraWidgets(screen);
  }

  // icon table holds pairs of (string id, icon id)
  private static int findSoftKeyIcon(int textId) {
    // Loaded on first use and kept afterwards.
    if (iconLookup == null) {
      iconLookup = loadShorts(0, 48710, 80, (short[]) null);
    }
    for (int n = 0; n < iconLookup.length; n += 2) {
      if (iconLookup[n] == textId) {
        return iconLookup[n + 1];
      }
    }
    // -1 tells the soft key builders to size the key from its text.
    return -1;
  }

  private static int createLeftSoftKey(String label, int iconId) {
    int width;
    int height;
    if (iconId != -1) {
      width = getImageWidth(iconId);
      height = getImageHeight(iconId);
    } else {
      width = stringWidth(3, label);
      height = fontHeight(3);
    }
    int keyId;
    // Anchored 2 px from the left edge, with its bottom at y 218.
    setUserData(keyId = createItem(7, 0, label, 2, 218 - height, width, height), 1, iconId);
    setFlag(keyId, 128, false);
    // In states 10 and 11 with audio available, the left key answers to a different key set.
    if (audioAvailable && (audioActive || !audioAvailable) && (getState() == 10 || getState() == 11)) {
      bindKeys(keyId, 44, 1);
    } else {
      bindKeys(keyId, 196627, 1);
    }
    setOwner(keyId, 7427351);
    leftSoftKeyId = keyId;
    return keyId;
  }

  private static int createRightSoftKey(String label, int iconId) {
    int width;
    int height;
    if (iconId != -1) {
      width = getImageWidth(iconId);
      height = getImageHeight(iconId);
    } else {
      width = stringWidth(3, label);
      height = fontHeight(3);
    }
    int keyId;
    // Right-aligned 2 px from the edge, with its bottom at y 218.
    setUserData(keyId = createItem(8, 0, label, 174 - width, 218 - height, width, height), 1, iconId);
    setFlag(keyId, 128, false);
    bindKeys(keyId, 131094, 1);
    setOwner(keyId, 7427351);
    rightSoftKeyId = keyId;
    return keyId;
  }
}
