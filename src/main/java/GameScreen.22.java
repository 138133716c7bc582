import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] colorTable;
    private static int pngOffset;
    private static int pngLength;
    private static boolean pngLoaded;
    private static byte[] chunkPlte = "PLTE".getBytes();
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static byte[] ioBuffer = new byte[4096];
    private static byte[] compressedData = new byte[199418];
    private static int compressedSize;
    private static int outputSize;
    private static byte[] outputData = new byte[199418];
    private static int inflatePos = 0;
    private static int inflateBits;
    private static int lastImageId = -1;
    private static int loadCounter;
    private static int loadTotal;
    private static int frameMillis;
    private static int keyState;
    private static int keyPressedMask;
    private static int keyRepeat;
    private static byte[] saveData;
    private static short[] stateData;
    private static int[] resourceTable;
    private static String[] texts = new String[429];
    private static int[] soundIds = new int[20];
    private static boolean[] soundLoaded = new boolean[20];
    private static int soundCount = 0;
    private static boolean introDone;
    private static boolean introSkipped;
    private static boolean needsPaint;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean paused;
    private static boolean focusLost;
    private static int[] menuStack = new int[5];
    private static int menuDepth;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTop;
    private static int menuTimer;
    private static int[] menuItems;
    private static Actor[] actors;
    private static int actorCount;
    private static int viewX;
    private static int viewY;
    private static int scoreSource;
    private static int[] highScores;
    private static String[] scoreNames;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static String inputText;
    private static short[] effectData = new short[300];
    private static short[] popupData = new short[80];
    private static int fontHeight;
    private static int lineHeight;
    private static int softkeyHeight;
    private static int headerHeight;
    private static int footerHeight;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private static int iconSize;
    private static int marginX;
    private static int marginY;
    private static int titleY;
    private static int messageY;
    private static int messageWidth;
    private static int scrollOffset;
    private static int scrollMax;
    private static int blinkTimer;
    private static byte[] replayData;
    private static boolean statsPending;
    private static int currentEvent;
    private static int menuIndex;
    private static int stateTime;
    private static int stateArg;
    private static int transitionPhase;
    private static int[] cellValues;
    private static int[] cellFlags;
    private static short[] eventTable;
    private static byte[] cellTypes;
    private static byte[] cellMarks;
    private static int gridColumns;
    private static int gridRows;
    private static int gridCells;
    private static int hoverColumn;
    private static int hoverRow;
    private static int[] tilePalette;
    private static int[] overlayPalette;
    private static int[] backgroundPalette;
    private static byte[] gridState;
    private static byte[] worldSizes;
    private static int moveCount;
    private static int timeLimit;
    private static int resultScroll;
    private static int resultLine;
    private static int playTime;
    private static int[] historyData;
    private static int boardWidth;
    private static int boardHeight;
    private static int cursorRow;
    private static int cursorColumn;
    private static int elapsedTime;
    private static int pieceMask;
    private static int passScore;
    private static int goalScore;
    private static int baseScore;
    private static boolean perfectClear;
    private static int bonusScore;
    private static int itemsCollected;
    private static int comboTotal;
    private static boolean resumed;
    private static int queuedEvent;
    private static boolean demoMode;
    private static int overlayId;
    private static int popupId;
    private static String playerName;
    private static boolean scoreSaved;
    private static boolean suspended;
    private static int tickTotal;
    private static int tickRemainder;
    private static int[] levelThresholds;
    private static int[] levelRecords;
    private static String resultText;
    private static String scoreText;
    private static String unlockText;
    private static int shownScore;
    private static int loadedBackground;
    private static boolean backgroundStale;
    private static int tileSetId;
    private static boolean boardImagesLoaded;
    private static boolean piecesLoaded;
    private static boolean retryOffered;
    private static boolean tutorialActive;
    private static boolean tutorialShown;
    private static boolean menuAssetsLoaded;
    private static int selectedItem;
    private static boolean promptActive;
    private static boolean altPrompt;
    private static boolean endlessMode;
    private static int endlessTimeLimit;
    private static boolean[] newUnlocks;

    // Enters a newly set state once, then runs its logic in fixed 25 ms steps.
    private static boolean updateState() {
        // While suspended, nothing updates and false is returned.
        if (suspended) {
            return false;
        }
        // A queued event becomes the current event once and is then cleared, so it is sent only on
        // this call.
        if (queuedEvent != 0) {
            currentEvent = queuedEvent;
            queuedEvent = 0;
            sendEvent(1);
        }
        int step = capStep(frameMillis, 1000);
        if (transitionPhase != 2) {
            int previousPhase = transitionPhase;
            transitionPhase = 2;
            int state = getState();
            // A phase of 1 before entry means the state is being resumed rather than entered
            // fresh, and several cases skip their setup in that case.
            boolean resuming = previousPhase == 1;
            stateTime = 0;
            promptActive = false;
            if (state == 8) {
                clearInput();
            }
            // States other than 0, 1, 2, 3 and 7 always leave the game state on entry. State 0
            // leaves it only when not resuming and when neither the tutorial nor endless mode is
            // active.
            if (state != 1 && state != 0 && state != 2 && state != 3 && state != 7) {
                leaveGameState();
            } else if (state == 0 && !resuming && !tutorialActive && !endlessMode) {
                leaveGameState();
            } else if (state == 0 && resuming && hasActor(0)) {
                // Makes every member of actor 0 visible again. The modulo wraps the lookahead read
                // back to member 0 after the last member, so it stays in bounds. With a count of
                // 0, member is -1 and the loop does not run.
                int index = 0;
                int member = actors[actorIndex(0)].count > 0 ? actors[actorIndex(0)].members[0] : -1;
                while (index < actors[actorIndex(0)].count) {
                    setActorVisible(member, true);
                    int[] members = actors[actorIndex(0)].members;
                    index++;
                    member = members[index % actors[actorIndex(0)].count];
                }
            }
            applySoftkeys(state);
            resetSoftkeys();
            switch (state) {
                case 0:
                    if (!resuming && !tutorialActive && !endlessMode) {
                        playMusic(7, 0);
                        stateData[2878] = 2;
                        stateData[2842] = 2;
                        resetLevel();
                        startTutorial();
                    }
                    break;
                case 2:
                    {
                        formatText(texts[169], formatNumber(levelScore(endlessMode ? -1 : (int) saveData[5])), 1);
                        showDialog(4, 7697783, 1, 2);
                        break;
                    }
                case 4:
                    if (!demoMode) {
                        storeRecords();
                    }
                    if (endlessMode) {
                        beginPlay();
                    } else if (getStat(isHardMode() ? 156 : 6) > 0 && !isLevelCleared() && !demoMode) {
                        changeState(11);
                    } else {
                        retryOffered = false;
                        beginPlay();
                    }
                    resetStateTimer();
                    break;
                case 5:
                    if (!resuming) {
                        int music = 9;
                        // Levels 1 to 50 come in worlds of ten and later levels in worlds of five.
                        // The trailing -1 makes the world zero-based: level 23 gives world 2 and
                        // level 58 gives world 6. Odd zero-based worlds get music 10 instead of 9.
                        if (!endlessMode && ((endlessMode ? -1
                                : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6) - 1)
                                % 2 > 0) {
                            music = 10;
                        }
                        playMusic(music, 0);
                        setBoardActive(false);
                        timeLimit = endlessMode ? endlessTimeLimit : isHardMode() ? (int) saveData[161] : (int) saveData[15];
                        resetBoard();
                        resetPieces();
                        if (!resumed) {
                            resetLevel();
                            // These are the baselines that commitStats subtracts, so they restart
                            // at zero for a fresh level. A resumed game keeps them.
                            setStat(123, 0);
                            setStat(127, 0);
                            setStat(131, 0);
                        }
                        // Stats are committed only for games that are not demos.
                        statsPending = !demoMode;
                        saveGame();
                        if (!demoMode && !endlessMode) {
                            showHint();
                        }
                        if (!endlessMode && shouldAnnounce()) {
                            sendEvent(31);
                        }
                    }
                    if (!resuming) {
                        resetStateTimer();
                    }
                    break;
                case 9:
                    if (!resuming) {
                        clearEffects();
                        spawnEffect(54, 88, 110 + boardHeight / 2, boardWidth / 2, boardHeight / 2, 400, 1000, true);
                        // A falling trend shows message 51 and stops there, a rising one shows
                        // message 52, and an unchanged one shows nothing. The message sits at the
                        // same point as the effect's centre.
                        if (scoreTrend() < 0) {
                            positionMessage(showMessage(1, 51, -1, 1000), 88, 110 + boardHeight / 2);
                            break;
                        }
                        if (scoreTrend() > 0) {
                            positionMessage(showMessage(1, 52, -1, 1000), 88, 110 + boardHeight / 2);
                        }
                    }
                    break;
                case 10:
                    if (!resuming) {
                        sendEvent(31);
                    }
                    setBoardActive(true);
                    showPauseMenu();
                    break;
                case 11:
                    if (!resuming) {
                        selectedItem = -1;
                        promptActive = false;
                        openItemMenu();
                        setMenuPage(3);
                        // The cursor starts on the cell of itemSlot(17). With no moves left, the
                        // state goes straight to 14 instead of showing the dialog.
                        int cell = cellIndex(itemSlot(17));
                        cursorRow = rowOf(cell);
                        cursorColumn = columnOf(cell);
                        if (!hasMoves()) {
                            changeState(14);
                        } else {
                            showDialog(99, 176, 1, -1);
                            showMessage(1, 31, -1, 3000);
                        }
                        if (!endlessMode && shouldAnnounce()) {
                            sendEvent(31);
                        }
                        stateData[2878] = 0;
                        playMusic(18, 0);
                    }
                    break;
                case 12:
                    if (!isGameOverShown()) {
                        setRunning(true);
                        endGame();
                    }
                    break;
                case 13:
                    // altPrompt selects the other dialog once and is then cleared, so the next
                    // entry shows the usual one.
                    if (altPrompt) {
                        altPrompt = false;
                        promptActive = false;
                        showDialog(99, 7697784, -1, 2);
                        break;
                    }
                    promptActive = false;
                    showDialog(99, 7697782, -1, 2);
                    break;
                case 14:
                    showDialog(99, 182, 1, -1);
                    break;
                case 15:
                    playMusic(8, 1);
                    showDialog(99, 170, 1, 2);
                    break;
                case 16:
                    sendEvent(95);
                    sendEvent(96);
                    showDialog(1, 7697780, 1, -1);
                    playMusic(11, 1);
                    break;
                case 17:
                    showDialog(2, 7697779, 1, -1);
                    break;
                case 18:
                    showDialog(3, 7697778, 1, -1);
                    break;
                case 19:
                    {
                        int score = totalScore();
                        if (scoreSource != 0 || highScores == null) {
                            loadScores(0);
                        }
                        int rank = -1;
                        for (int slot = 0; slot < 10; slot++) {
                            // The comparison is strictly greater. A score equal to an existing
                            // entry goes below it, and a score that does not beat row 9 gets no
                            // entry.
                            if (score > highScores[slot]) {
                                rank = slot;
                                break;
                            }
                        }
                        if (rank > -1) {
                            flushKeys();
                            showDialog(6, 48, -1, -1);
                            advance(1);
                            String name = playerName = editText(texts[32], playerName, 27, 8);
                            clearInput();
                            // The same reload check runs again after the name entry, and the slot
                            // is searched again against the table as it stands then.
                            if (scoreSource != 0 || highScores == null) {
                                loadScores(0);
                            }
                            int inserted = -1;
                            int slot = 0;
                            while (slot < 10) {
                                if (score <= highScores[slot]) {
                                    slot++;
                                    continue;
                                }
                                // Table rows are stored in columns of 10: score, rank, two spare values, time
                                for (int row = 8; row >= slot; row--) {
                                    for (int column = 0; column < 5; column++) {
                                        highScores[row + 1 + column * 10] = highScores[row + column * 10];
                                    }
                                    for (int column = 0; column < 2; column++) {
                                        scoreNames[row + 1 + column * 10] = scoreNames[row + column * 10];
                                    }
                                }
                                // Column 1 (slot + 10) gets a provisional rank that the pass below
                                // replaces. Column 3 gets the time in whole seconds. Columns 2 and
                                // 4 start at zero, so a new entry never shares a place.
                                highScores[slot] = score;
                                highScores[slot + 10] = slot;
                                highScores[slot + 20] = 0;
                                highScores[slot + 30] = (int) (System.currentTimeMillis() / 1000L);
                                highScores[slot + 40] = 0;
                                scoreNames[slot] = name;
                                scoreNames[slot + 10] = "";
                                inserted = slot;
                                break;
                            }
                            if (inserted >= 0) {
                                int place = 1;
                                int previousScore = -1;
                                // Ranks are 1-based. A row shares the place of the row above only
                                // when the scores match and its column 4 is nonzero. For 900, 800,
                                // 800 with the third row flagged this gives 1, 2, 2; without the
                                // flag it gives 1, 2, 3.
                                for (int row = 0; row < 10; row++) {
                                    if (highScores[row] == previousScore && highScores[row + 40] != 0) {
                                        highScores[row + 10] = place;
                                    } else {
                                        highScores[row + 10] = row + 1;
                                        place = row + 1;
                                        previousScore = highScores[row];
                                    }
                                }
                                storeScores();
                            }
                            exitState();
                        }
                        exitState();
                        break;
                    }
                default:
                    break;
            }
            // If an entry step above moved transitionPhase off 2, this frame ends here and no
            // ticks run. The next call then enters the newly requested state before any time is
            // counted against it.
            if (transitionPhase != 2) {
                return true;
            }
        }
        stateTime += step;
        tickRemainder -= step;
        // Runs the state logic in fixed 25 ms ticks and carries the leftover between frames. With
        // tickRemainder at 10 and a 40 ms step it drops to -30, so two ticks run and 20 ms is
        // carried over.
        while (tickRemainder < 0) {
            tickRemainder += 25;
            tickTotal += 25;
            // Play time advances in states 5 and 8, and in state 7 only during a demo.
            switch (getState()) {
                case 0:
                    animateTitle();
                    break;
                case 5:
                case 8:
                    playTime += 25;
                    break;
                case 7:
                    if (demoMode) {
                        playTime += 25;
                    }
                    break;
                default:
                    break;
            }
            // Every case that uses continue skips refreshTitle, so it runs only after ticks in
            // states 0 and 1.
            switch (getState()) {
                case 0:
                    if (!introSkipped && introDone) {
                        break;
                    }
                    advanceIntro(25);
                    break;
                case 1:
                    break;
                case 3:
                    updateLoading();
                    continue;
                case 5:
                    updatePlay(true);
                    continue;
                case 6:
                    updatePlay(true);
                    continue;
                case 7:
                    if (demoMode) {
                        if (anyKeyPressed()) {
                            stateTime = 0;
                        }
                        updatePlay(false);
                        // During a demo any key restarts the 3000 ms wait. The demo ends only
                        // after 3 s without input and once demoFinished returns true. A looping
                        // demo returns to the menu and starts the next one.
                        if (stateTime >= (demoMode ? 3000 : 1200) && demoFinished()) {
                            if (isDemoLoop()) {
                                backToMenu();
                                nextDemo();
                                continue;
                            }
                            endGame();
                        }
                    }
                    continue;
                case 8:
                    updatePlay(false);
                    waitTicks(600);
                    continue;
                case 9:
                    updatePlay(false);
                    // Returns to the menu after 3000 ms in a demo and after 1200 ms otherwise.
                    if (stateTime >= (demoMode ? 3000 : 1200)) {
                        backToMenu();
                    }
                    continue;
                case 10:
                    updatePlay(false);
                    if (!hasMoves()) {
                        changeState(14);
                    }
                    continue;
                case 11:
                    updatePlay(false);
                    continue;
                case 12:
                case 13:
                case 14:
                    updatePlay(false);
                    continue;
                case 16:
                case 17:
                case 18:
                    handleDialog(-1, -1);
                    continue;
                default:
                    continue;
            }
            refreshTitle();
        }
        advance(step);
        needsPaint = true;
        return true;
    }

    private static void finishLevel(boolean z1) {
        if (statsPending) {
            commitStats();
        }
        if (!demoMode) {
            storeRecords();
        }
        statsPending = false;
        shownScore = endlessMode ? 0 : levelScore(endlessMode ? -1 : (int) saveData[5]);
        int total = baseScore + bonusScore;
        // Only the amount above the level's stored best counts as gained, and it never goes below
        // 0. scoreText stays empty in endless mode, when the level had no earlier score, and when
        // the total is 0. Otherwise it shows the earlier best.
        int gained = endlessMode ? total : larger(0, total - levelScore(endlessMode ? -1 : (int) saveData[5]));
        if (gained != total) {
            scoreText = formatText(formatText(texts[167], texts[166], 1), formatNumber(shownScore), 2);
        } else {
            scoreText = "";
        }
        if (!endlessMode && total >= passScore) {
            byte level = endlessMode ? (byte) -1 : saveData[5];
            int base = baseScore;
            int bonus = bonusScore;
            // levelRecords keeps three ints per level, with levels counted from 1: base score,
            // bonus score, and a third value that countStarredLevels counts. Level 1 uses indices
            // 0 to 2.
            int record = (level - 1) * 3;
            int best = levelRecords[record] + levelRecords[record + 1];
            if (base + bonus > best) {
                // Only the improvement over the stored best is added to the totals, so replaying a
                // level never counts the same points twice. A best of 1200 beaten with 1500 adds
                // 300.
                int improvement = base + bonus - best;
                setStat(isHardMode() ? 156 : 6, getStat(isHardMode() ? 156 : 6) + improvement);
                setStat(10, getStat(10) + improvement);
                levelRecords[record] = base;
                levelRecords[record + 1] = bonus;
                storeLevelRecords();
            }
        }
        String result;
        if (perfectClear) {
            result = formatText(texts[346], texts[336], 1);
        } else if (total >= goalScore) {
            result = formatText(texts[346], texts[164], 1);
        } else {
            result = formatText(texts[346], texts[163], 1);
        }
        resultText = result;
        if (endlessMode) {
            unlockText = "";
        } else {
            int unlocked = unlockItems(itemsCollected, false);
            // saveData[155] keeps the most items ever collected in a single level.
            saveData[155] = (byte) larger(saveData[155], itemsCollected);
            if (unlocked == 0) {
                unlockText = "";
            } else {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(texts[145]);
                buffer.append(texts[146]);
                for (int item = 0; item < 21; item++) {
                    if (newUnlocks[item]) {
                        buffer.append('\u001c');
                        buffer.append(item + 1);
                        buffer.append(":");
                        buffer.append(texts[item + 78]);
                    }
                }
                unlockText = buffer.toString();
            }
        }
        // Demo and endless games always count as passed and go to state 16.
        boolean passed = true;
        if (!demoMode && !endlessMode) {
            passed = baseScore + bonusScore >= passScore;
            // Passing the highest unlocked level below 75 opens the next one
            if (passed && (endlessMode ? (byte) -1 : saveData[5]) == saveData[4]
                    && (endlessMode ? (byte) -1 : saveData[5]) < 75) {
                saveData[152] = 1;
            }
            saveGame();
        }
        flushKeys();
        changeState(passed ? 16 : 15);
        resultScroll = 0;
        resultLine = 0;
    }

    private static void commitStats() {
        // Adds only what changed since the last commit. Stats 123, 127 and 131 hold the values
        // already counted and are moved up afterwards, so repeated calls never count anything
        // twice. With 90 s elapsed and 60 s already counted, 30 s is added.
        setStat(103, getStat(103) + (elapsedTime / 1000 - getStat(123)));
        setStat(107, getStat(107) + (itemsCollected - getStat(127)));
        setStat(111, getStat(111) + (comboTotal - getStat(131)));
        setStat(123, elapsedTime / 1000);
        setStat(127, itemsCollected);
        setStat(131, comboTotal);
        // In endless mode stat 115 keeps the best total and stat 119 the longest run in seconds.
        if (endlessMode) {
            int total;
            if ((total = baseScore + bonusScore) > getStat(115)) {
                setStat(115, total);
            }
            int seconds;
            if ((seconds = elapsedTime / 1000) > getStat(119)) {
                setStat(119, seconds);
            }
        }
    }

    private static void applySoftkeys(int state) {
        // Any popup or overlay actor is removed first. A text index of -1 leaves that softkey
        // unset here.
        if (popupId > 0 && hasActor(popupId)) {
            removeActor(popupId);
        }
        if (overlayId > 0 && hasActor(overlayId)) {
            removeActor(overlayId);
        }
        int leftText = -1;
        int rightText = -1;
        switch (state) {
            case 0:
                leftText = 38;
                rightText = 6;
                break;
            case 1:
                leftText = 27;
                break;
            case 2:
                leftText = 28;
                rightText = 29;
                break;
            case 3:
                leftText = 31;
                rightText = 30;
                break;
            case 5:
                rightText = 33;
                break;
            case 6:
                leftText = 27;
                rightText = 6;
                break;
            case 7:
                rightText = 33;
                break;
            case 8:
                leftText = 27;
                rightText = 33;
                break;
            case 9:
                rightText = 33;
                break;
            case 10:
                leftText = 25;
                rightText = 33;
                break;
            case 11:
                leftText = 25;
                rightText = 33;
                break;
            case 12:
                leftText = 28;
                rightText = 29;
                break;
            case 13:
                leftText = 27;
                break;
            case 14:
                leftText = 27;
                break;
            case 15:
                leftText = 28;
                rightText = 29;
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                leftText = 27;
                rightText = 33;
                break;
            default:
                break;
        }
        if (leftText != -1) {
            setLeftSoftkey(texts[leftText], commandFor(leftText));
        }
        if (rightText != -1) {
            setRightSoftkey(texts[rightText], commandFor(rightText));
        }
    }

    private static int levelThreshold(int level, int index) {
        // levelThresholds holds six values per level, and level is 1-based.
        return levelThresholds[(level - 1) * 6 + index];
    }

    // 0 = locked, 1 = played, 2 and 3 = the two score thresholds reached
    private static int levelRank(int level) {
        // Levels above saveData[4] are locked. The higher threshold is checked first, and an
        // unlocked level with a score of 0 still ranks 1.
        if (level > saveData[4]) {
            return 0;
        }
        int score;
        if ((score = levelScore(level)) >= levelThreshold(level, 2)) {
            return 3;
        }
        if (score >= levelThreshold(level, 1)) {
            return 2;
        }
        return 1;
    }

    private static boolean isLevelCleared() {
        // A level counts as cleared once at least the first threshold is reached.
        if (levelRank(endlessMode ? -1 : (int) saveData[5]) >= 2) {
            return true;
        }
        return false;
    }

    private static int countPlayedLevels() {
        int count = 0;
        for (int level = 1; level <= saveData[4]; level++) {
            if (levelScore(level) > 0) {
                count++;
            }
        }
        return count;
    }

    private static int countMasteredLevels() {
        int count = 0;
        for (int level = 1; level <= saveData[4]; level++) {
            if (levelScore(level) >= levelThreshold(level, 2)) {
                count++;
            }
        }
        return count;
    }

    private static int countStarredLevels() {
        int count = 0;
        for (int level = 1; level <= saveData[4]; level++) {
            if (levelRecords[(level - 1) * 3 + 2] > 0) {
                count++;
            }
        }
        return count;
    }

    private static int levelScore(int level) {
        int record = (level - 1) * 3;
        return levelRecords[record] + levelRecords[record + 1];
    }

    private static void unloadLevelAssets() {
        statsPending = false;
        unloadBoardImages();
        piecesLoaded = false;
        releaseImages();
        freeBackground();
        freeTileLayer();
        // Menu assets are loaded only after the level's images, background and tile layer have
        // been freed.
        loadMenuAssets();
        menuIndex = 0;
        setMenuMode(0);
    }

    private static void loadLevelAssets() {
        unloadMenuAssets();
        // The tutorial is set up only on a fresh, non-endless start of level 1, and only while
        // that level is not cleared.
        if (!resumed && !endlessMode && !tutorialActive && (endlessMode ? (byte) -1 : saveData[5]) == 1) {
            tutorialActive = !isLevelCleared();
            tutorialShown = false;
        }
        loadBoardImages();
        loadBackground();
        preparePlayfield(false);
    }

    private static void loadMenuAssets() {
        loadImage(4);
        loadImageGroup(1);
        menuAssetsLoaded = true;
    }

    private static void unloadMenuAssets() {
        releaseImages();
        unloadImageGroup(1);
        menuAssetsLoaded = false;
    }

    private static void beginPlay() {
        releaseImages();
        loadPieceImages();
        // stateData[2878] is 0 only in non-endless play before the tutorial has been shown;
        // otherwise it is 2.
        stateData[2878] = (short) (!endlessMode && !tutorialShown ? 0 : 2);
        stateData[2842] = 0;
        moveCount = 0;
        changeState(5);
    }

    private static void loadBoardImages() {
        // The flag stops the board images from loading twice, and unloadBoardImages clears it.
        if (!boardImagesLoaded) {
            loadImage(5);
            loadImageGroup(2);
        }
        boardImagesLoaded = true;
    }

    private static void unloadBoardImages() {
        releaseImages();
        unloadImageGroup(2);
        boardImagesLoaded = false;
    }

    // Loads only the images needed by the piece kinds set in the mask
    private static void loadPieceImages() {
        // Endless mode always uses mask 537, which sets bits 0, 3, 4 and 9: kinds 1, 4, 5 and 10.
        int mask = pieceMask;
        if (endlessMode) {
            mask = 537;
        }
        // The mask is read only while no pieces are loaded. A later call with a different mask
        // loads no new images until piecesLoaded is cleared, as unloadLevelAssets does. Sprites
        // are rebuilt on every call.
        if (!piecesLoaded) {
            loadImage(8);
            int kind1 = (mask & 1) != 0 ? 1 : 0;
            int kind2 = (mask & 2) != 0 ? 1 : 0;
            int kind3 = (mask & 4) != 0 ? 1 : 0;
            int kind4 = (mask & 8) != 0 ? 1 : 0;
            int kind5 = (mask & 0x10) != 0 ? 1 : 0;
            int kind6 = (mask & 0x20) != 0 ? 1 : 0;
            int kind7 = (mask & 0x40) != 0 ? 1 : 0;
            int kind8 = (mask & 0x80) != 0 ? 1 : 0;
            int kind9 = (mask & 0x100) != 0 ? 1 : 0;
            int kind10 = (mask & 0x200) != 0 ? 1 : 0;
            int firstGroup = kind1 | kind3 | kind4 | kind6 | kind8 | kind9;
            int secondGroup = kind2 | kind5 | kind7 | kind10;
            if (firstGroup != 0) {
                loadImage(13);
            }
            if ((kind3 | kind4 | kind6 | kind8) != 0) {
                loadImage(14);
            }
            if ((kind9 | kind1) != 0) {
                loadImage(9);
            }
            if ((kind1 | kind6) != 0) {
                loadImage(15);
            }
            if ((kind1 | kind4) != 0) {
                loadImage(16);
            }
            if (secondGroup != 0) {
                loadImage(11);
            }
            if ((kind2 | kind5 | kind10) != 0) {
                loadImage(12);
            }
            if (kind7 != 0) {
                loadImage(10);
            }
            if (kind3 != 0) {
                loadImage(17);
            }
            if (kind10 != 0) {
                loadImage(18);
            }
        }
        piecesLoaded = true;
        buildSprites(6);
    }

    private static void loadBackground() {
        // This is the same level-to-world mapping as the music choice, zero-based, and endless
        // play always uses world 4. Each world picks background image world + 19, palettes world +
        // 16 and world + 26, and tile set world + 5.
        int world = (endlessMode ? -1
                : saveData[5] <= 50 ? (saveData[5] - 1) / 10 + 1 : (saveData[5] - 51) / 5 + 6) - 1;
        if (endlessMode) {
            world = 4;
        }
        int background = world + 19;
        int paletteIndex = world + 16;
        int tileSet = world + 5;
        if (backgroundStale || background != loadedBackground) {
            freeBackground();
            loadImage(background);
            // resourceTable holds three values per palette starting at index 298, so palette p
            // reads 298 + 3p and the two entries after it.
            decodePalette(resourceTable[298 + paletteIndex * 3], resourceTable[298 + (paletteIndex * 3 + 1)],
                    resourceTable[298 + (paletteIndex * 3 + 2)], backgroundPalette);
            loadedBackground = background;
            // In endless mode the background is marked stale, so the next call reloads it even if
            // the image id has not changed.
            backgroundStale = endlessMode;
            overlayPalette = decodePalette(resourceTable[298 + (world + 26) * 3],
                    resourceTable[298 + ((world + 26) * 3 + 1)], resourceTable[298 + ((world + 26) * 3 + 2)], null);
        }
        byte columns = -1;
        byte rows = -1;
        if (!endlessMode) {
            // worldSizes stores two bytes per world: columns, then rows.
            columns = worldSizes[world << 1];
            rows = worldSizes[(world << 1) + 1];
        }
        if (endlessMode) {
            tileSet = 36;
            columns = 24;
            rows = 14;
        }
        freeTileLayer();
        decodePalette(resourceTable[298 + tileSet * 3], resourceTable[298 + (tileSet * 3 + 1)],
                resourceTable[298 + (tileSet * 3 + 2)], tilePalette);
        gridColumns = columns;
        gridRows = rows;
        gridCells = gridColumns * gridRows;
        hoverColumn = -1;
        hoverRow = -1;
        // 336 cells is the 24 × 14 endless grid. The buffer is reallocated on every call, which
        // drops the previous grid state.
        gridState = new byte[336];
        tileSetId = tileSet;
    }
}
