/*
 * Plays endless mode and checks the achievement rules on a game started through GameStartTest,
 * pressing keys through MenuTest and LevelTest and reading or writing GameScreen's static fields
 * by reflection. Tests a to d play through the menus and only work in name order, because each
 * expects the game where the one before left it: a, c and d end on the main menu, while b leaves
 * endless play running for c. Test e calls updateAchievements directly and puts back the option
 * bytes and level scores it changes. The helpers find visitors in the unit table, run their
 * patience out to end a game, and click through the end screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Endless mode and achievements, played by keys on one running game: the tests run in name order,
 * each starting and ending on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessTest {

    /**
     * Key codes handed to GameScreen.keyPressed, with the same values LevelTest uses for fire and
     * the two soft keys.
     */
    static final int FIRE = -5, LSOFT = -6, RSOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        // Launches the game and waits for the title screen, answering the sound prompt on the way.
        GameStartTest.startGame();
        // The left soft key leaves the title; the wait then requires the main menu with item 31
        // focused.
        MenuTest.press(LSOFT);
        assertTrue("the main menu", MenuTest.until(() -> !MenuTest.is("infoScreen") && MenuTest.is("menusReady")
                && MenuTest.menu() == 0 && MenuTest.focusedItem() == 31));
        // Gives the loop time to lay out the rows before the nodes are counted.
        Thread.sleep(500);
        // Nodes in use minus the row nodes; test d compares this count after a game to show that
        // the map's widgets were freed.
        mainMenuNodes = MenuTest.usedNodes() - MenuTest.rows().size();
    }

    /** The main menu's nodes besides its rows. */
    static int mainMenuNodes;

    static int num(String name) throws Exception {
        return LevelTest.num(name);
    }

    /**
     * GameStartTest.call looks the method up by its exact signature, so every argument is declared
     * as int and boxed; the result is cast to Integer, so the called method must return int.
     */
    static int call(String name, int... args) throws Exception {
        Class[] types = new Class[args.length];
        Object[] values = new Object[args.length];
        for (int n = 0; n < args.length; n++) {
            types[n] = int.class;
            values[n] = Integer.valueOf(args[n]);
        }
        return ((Integer) GameStartTest.call(name, types, values)).intValue();
    }

    static void set(String name, int value) throws Exception {
        GameStartTest.set(name, Integer.valueOf(value));
    }

    /** Starts endless play from the main menu (item 33). */
    static void startEndless() throws Exception {
        // State 5 is play; endlessMode must then be set.
        MenuTest.select(33);
        assertTrue("endless plays", LevelTest.waitUntil(LevelTest.inState(5), 15000));
        assertTrue(MenuTest.is("endlessMode"));
        // The worker is the unit whose attribute 0 is 1; workerUnit stays 0 until it exists.
        assertTrue("the worker is there (keys pressed in an earlier game do not keep it out)", LevelTest.waitUntil(
                () -> num("workerUnit") > 0 && LevelTest.unit(num("workerUnit"), 0) == 1, 5000));
    }

    /** The visitors in play (unit types 5..14) that are not leaving. */
    static int[] visitors() throws Exception {
        // Units are numbered 1..31, so 31 entries are enough; attribute 0 of 5 or more marks a
        // visitor and attribute 25 equal to 11 one that is leaving.
        int[] found = new int[31];
        int count = 0;
        for (int u = 1; u <= 31; u++) {
            if (LevelTest.unit(u, 0) >= 5 && LevelTest.unit(u, 25) != 11) {
                found[count++] = u;
            }
        }
        // Trims the array to the visitors found; the lowest unit number comes first.
        return java.util.Arrays.copyOf(found, count);
    }

    static int waitForVisitors(final int count) throws Exception {
        // Waits up to 30 s and returns the lowest-numbered visitor in play.
        assertTrue(count + " visitors in", LevelTest.waitUntil(() -> visitors().length >= count, 30000));
        return visitors()[0];
    }

    /** Runs the visitor's patience out; the ones still in leave too once the first has gone. */
    static void loseVisitorThenEmpty(final int visitor) throws Exception {
        // Attribute 13 is the visitor's patience; 100 leaves only a sliver of the last heart.
        LevelTest.setUnit(visitor, 13, 100);
        // endlessPhase moves to 2 once the first visitor is lost, and gravityStep then holds that
        // visitor's unit number.
        assertTrue("the first lost visitor is followed", LevelTest.waitUntil(() -> num("endlessPhase") == 2, 10000));
        assertEquals(visitor, num("gravityStep"));
        // Phase 3 is reached once it has left; the others still in are then drained the same way
        // so the game can end.
        assertTrue("it has left", LevelTest.waitUntil(() -> num("endlessPhase") == 3, 15000));
        for (int u : visitors()) {
            LevelTest.setUnit(u, 13, 100);
        }
    }

    /** Confirms the end screen until name entry opens or the main menu is back. */
    static void confirmEndScreens() throws Exception {
        // Presses the left soft key at most 10 times, 700 ms apart, and stops as soon as state 16
        // is left or name entry opens, so no press lands in the text entry.
        assertTrue("the end screen", LevelTest.waitUntil(LevelTest.inState(16), 20000));
        for (int n = 0; n < 10; n++) {
            Thread.sleep(700);
            if (LevelTest.state() != 16 || MenuTest.is("textEntryOpen")) {
                break;
            }
            LevelTest.press(LSOFT);
        }
    }

    static DataInputStream highScores() throws Exception {
        // The high-score table is record 4200, read in test a as 50 ints followed by 20 UTF names.
        return new DataInputStream(new ByteArrayInputStream(MenuTest.record("4200")));
    }

    @Test
    public void a_endlessPlaysUntilTheFirstLostVisitorAndTheNameGoesIntoTheHighScores() throws Exception {
        startEndless();
        // Endless mode uses a board 24 columns wide and 14 rows high.
        assertEquals("the big board", 24, num("mapColumns"));
        assertEquals(14, num("mapHeight"));
        final int visitor = waitForVisitors(1);
        assertEquals("visitors of the kinds the mask allows: kind 1 at first", 5, LevelTest.unit(visitor, 0));
        // Attribute 9 is the map slot the visitor stands on; the slot record gives its column in
        // field 3 and its row in field 2.
        final int seat = LevelTest.unit(visitor, 9);
        assertTrue(LevelTest.waitUntil(() -> !LevelTest.moving(visitor), 10000));
        // Camera x offset before the cursor moves, so that scrolling can be detected.
        final int view = ((int[]) GameStartTest.field("cameraOffset"))[0];
        LevelTest.cursorTo(LevelTest.slot(seat, 3), LevelTest.slot(seat, 2));
        assertTrue("the view follows the cursor to the seats at the right",
                LevelTest.waitUntil(() -> ((int[]) GameStartTest.field("cameraOffset"))[0] > view + 15, 3000));
        // Fire on the seat counts as done once the visitor is on another slot.
        LevelTest.fireUntil(() -> LevelTest.unit(visitor, 9) != seat);
        assertEquals("fire sends it to the station of its wish", 2, LevelTest.slot(LevelTest.unit(visitor, 9), 0));
        set("billTotal", 5500);
        loseVisitorThenEmpty(visitor);
        confirmEndScreens();
        assertTrue("5500 beats the table's last row: name entry", MenuTest.until(() -> MenuTest.is("textEntryOpen")));
        final String name = (String) GameStartTest.field("playerName");
        // Pressing key 2 twice in a row types B, appended to the default playerName.
        MenuTest.press('2', '2');
        // No assert here; the next line reports a timeout with its own message.
        MenuTest.until(() -> (name + "B").equals(GameStartTest.field("enteredText")));
        assertEquals("2 twice types B", name + "B", GameStartTest.field("enteredText"));
        // Fire confirms the name and the game returns to the main menu.
        MenuTest.press(FIRE);
        assertTrue("the main menu follows", MenuTest.until(() -> !MenuTest.is("textEntryOpen") && !MenuTest.is("inGame")
                && MenuTest.is("menusReady") && num("menuDepth") >= 0 && MenuTest.menu() == 0 && MenuTest.focusedItem() == 31));
        assertFalse("the mode ends with the game", MenuTest.is("endlessMode"));
        DataInputStream table = highScores();
        int[] scores = new int[50];
        // The table holds 50 ints before the names; only the first 20 of them pair with a name.
        for (int k = 0; k < 50; k++) {
            scores[k] = table.readInt();
        }
        String[] names = new String[20];
        for (int k = 0; k < 20; k++) {
            names[k] = table.readUTF();
        }
        // Index 5 is the sixth row: 5500 went in there and the old 5000 moved down to index 6.
        assertEquals("record 4200: sixth, below 6000", 5500, scores[5]);
        assertEquals(name + "B", names[5]);
        assertEquals(5000, scores[6]);
        // Opens the high-score page through menus 20 and 21 and reads its text from pageText.
        MenuTest.open(20, 8);
        MenuTest.open(21, 4);
        String page = (String) GameStartTest.field("pageText");
        assertTrue("the high-score page shows it: " + page, page.contains("\u00146 " + name + "B\u00155500\u00147 "));
        // Steps back to menu 8, then to the main menu, so test b starts there.
        MenuTest.back(8);
        MenuTest.back(0);
    }

    /** Lets the game run a few frames. */
    static void frames() throws Exception {
        // Waits until the level clock has gone more than 200 past its current value, up to 5 s of
        // real time, so the reward checks have run.
        final int age = num("levelTimeElapsed");
        assertTrue(LevelTest.waitUntil(() -> num("levelTimeElapsed") > age + 200, 5000));
    }

    @Test
    public void b_rewardsComeInTheirOrderEachOnceAsTheScoreAndTheServedCountReachTheirThresholds() throws Exception {
        startEndless();
        assertEquals("spawn period and visitor kinds at the start", 10000, num("visitorSpawnInterval"));
        assertEquals(1, num("visitorKindMask"));
        set("billTotal", 299);
        frames();
        assertEquals("below the first threshold nothing", 0, num("nextScoreReward"));
        set("billTotal", 300);
        frames();
        // nextScoreReward counts the rewards of table A given so far; one reward sets both the
        // spawn period and the visitor kind mask.
        assertEquals("table A's first reward: every 8 s, kinds 1 and 4", 1, num("nextScoreReward"));
        assertEquals(8000, num("visitorSpawnInterval"));
        assertEquals(9, num("visitorKindMask"));
        // Tile (2, 10) reads 23 while its station is shut and 3 once it opens.
        assertEquals("the unbought style station is still shut", 23, call("getTileType", 2, 10));
        set("billTotal", 1999);
        // 1999 passes 1000 but not 2000, so exactly one more reward is given.
        frames();
        assertEquals("past 1000 but not 2000: only the second", 2, num("nextScoreReward"));
        assertEquals("stations: the style station opens", 3, call("getTileType", 2, 10));
        assertEquals("wishes 2 and 3 and the checkout", 1038, num("levelWishFlags"));
        assertEquals(8000, num("visitorSpawnInterval"));
        set("tipTotal", 3001); // tips count too
        frames();
        assertEquals("the rest of table A, in order", 5, num("nextScoreReward"));
        assertEquals("the last period reward wins", 5000, num("visitorSpawnInterval"));
        assertEquals(537, num("visitorKindMask"));
        assertEquals("a heart less on arrival", 16384, num("menuFrameD"));
        assertEquals("table B waits for visitors served", 0, num("nextServedReward"));
        set("visitorsServed", 4);
        frames();
        assertEquals("table B by visitors served", 1, num("nextServedReward"));
        assertEquals("the second station 2 opens", 2, call("getTileType", 1, 6));
        byte[] selectable = (byte[]) GameStartTest.field("selectableTiles");
        // selectableTiles is indexed by column + row * 24 for the 24-column board; both bytes must
        // be 1 to add up to 2.
        assertEquals("it and the counter take the cursor (the play mask, not the shop's)", 2, selectable[1 + 6 * 24] + selectable[12 + 11 * 24]);
    }

    @Test
    public void c_theFirstLostVisitorEndsTheGameOnceTheOthersAreGoneAndALowScoreSkipsTheNameEntry() throws Exception {
        // a visitor served at a station goes to the counter; it runs out of patience while the
        // worker takes its bill
        final int first = waitForVisitors(2);
        final int worker = num("workerUnit");
        // Waits until the first visitor has stopped walking and stands on a slot.
        assertTrue(LevelTest.waitUntil(() -> !LevelTest.moving(first) && LevelTest.unit(first, 9) > 0, 10000));
        final int seat = LevelTest.unit(first, 9);
        LevelTest.cursorTo(LevelTest.slot(seat, 3), LevelTest.slot(seat, 2));
        LevelTest.fireUntil(() -> LevelTest.unit(first, 9) != seat);
        final int station = LevelTest.unit(first, 9);
        assertTrue(LevelTest.waitUntil(() -> !LevelTest.moving(first), 10000));
        LevelTest.cursorTo(LevelTest.slot(station, 3), LevelTest.slot(station, 2));
        // Worker attribute 1 is 2 while it is busy at a station.
        LevelTest.fireUntil(() -> LevelTest.unit(worker, 1) == 2);
        // Attribute 25 is the visitor's current wish; 10 is checkout, at a slot of kind 7.
        assertTrue("served, to the counter", LevelTest.waitUntil(() -> LevelTest.unit(first, 25) == 10
                && LevelTest.slot(LevelTest.unit(first, 9), 0) == 7 && !LevelTest.moving(first), 15000));
        final int counter = LevelTest.unit(first, 9);
        LevelTest.cursorTo(21, 10); // by the seats: the counter is the next tile left of the last
        LevelTest.cursorTo(LevelTest.slot(counter, 3), LevelTest.slot(counter, 2));
        // The high 16 bits of worker attribute 25 hold the slot it is headed for, so this waits
        // for the worker to take the counter job.
        LevelTest.fireUntil(() -> LevelTest.unit(worker, 1) == 2 && LevelTest.unit(worker, 25) >> 16 == counter);
        assertTrue("the worker walks to the counter", LevelTest.moving(worker));
        set("billTotal", 500);
        set("tipTotal", 0);
        // Setting attribute 11 to 25 below attribute 12 ends the last heart's time, and the
        // patience of 100 empties it.
        LevelTest.setUnit(first, 11, LevelTest.unit(first, 12) - 25); // the last heart's time is up
        LevelTest.setUnit(first, 13, 100);
        assertTrue(LevelTest.waitUntil(() -> num("endlessPhase") == 2, 10000));
        assertEquals("the camera follows the first lost visitor", first, num("gravityStep"));
        // Losing the visitor frees the worker from its bill.
        assertTrue("the worker leaves the bill of the one gone", LevelTest.waitUntil(() -> LevelTest.unit(worker, 1) != 2, 5000));
        assertTrue(LevelTest.waitUntil(() -> num("endlessPhase") == 3, 15000));
        assertEquals("no time is left", 0, call("getRemainingSeconds"));
        final int[] left = visitors();
        assertTrue("the others are still in", left.length > 0);
        // Six seconds is longer than the 5000 spawn period test b left, so a new arrival would
        // show up here.
        Thread.sleep(6000); // longer than the spawn period: no one comes in
        assertEquals("the game waits for them", 5, LevelTest.state());
        assertEquals("and no one new comes", left.length, visitors().length);
        // Empties the remaining visitors so the end screen can come.
        for (int u : left) {
            LevelTest.setUnit(u, 13, 100);
        }
        confirmEndScreens();
        assertTrue("500 is below the table: straight back to the main menu", MenuTest.until(() -> !MenuTest.is("inGame")
                && MenuTest.is("menusReady") && num("menuDepth") >= 0 && MenuTest.menu() == 0));
        DataInputStream table = highScores();
        // Checks the first 10 table scores; 500 must not be among them.
        for (int k = 0; k < 10; k++) {
            assertTrue(table.readInt() != 500);
        }
    }

    @Test
    public void d_anAchievementEarnedInALevelIsAnnouncedAndShownUnlocked() throws Exception {
        // Item 1 starts a new game, which opens with the story over the map.
        MenuTest.select(1);
        assertTrue("New game: the story over the map", LevelTest.waitUntil(LevelTest.inState(3), 10000));
        LevelTest.turnStoryPages();
        assertTrue("the map", LevelTest.waitUntil(LevelTest.inState(0), 5000));
        PlayTest.playTheSelectedLevel();
        PlayTest.levelRunsAgain();
        assertFalse(MenuTest.is("endlessMode"));
        // the level's info box has closed and the start notice shows (a later box would wait behind it)
        LevelTest.waitUntil(() -> num("dialogHead") == num("dialogTail") || LevelTest.messageShown(), 5000);
        // Option 10 is the total score gained; 2950 plus the 80 of this level gives 3030, past the
        // 3000 test e shows for the first achievement.
        GameStartTest.call("setOptionInt", new Class[] {int.class, int.class}, new Object[] {10, 2950}); // total score gained so far
        set("billTotal", 80); // the pass score: 50 more makes 3000
        // No more visitors come and the clock ends at once; the visitors still in are then
        // emptied.
        LevelTest.runOutTheClock();
        for (int u : visitors()) {
            LevelTest.setUnit(u, 13, 100);
        }
        assertTrue("the win screen", LevelTest.waitUntil(LevelTest.inState(16), 20000));
        assertEquals(3030, call("getOptionInt", 10));
        String shown = (String) GameStartTest.field("newAchievementsText");
        // The announcement string must end with the marker for text 78.
        assertTrue("the new achievement (text 78) is announced: " + shown, shown.endsWith("\u001c1:#78"));
        boolean announced = false;
        // Up to 10 fire presses, each sent once a box waits for input and is not a type 8 notice;
        // one of the boxes must be type 3 in state 18, the achievement screen.
        for (int n = 0; n < 10; n++) {
            Thread.sleep(700);
            if (LevelTest.state() == 0) {
                break;
            }
            // the win's event notices close by themselves before the box under them takes fire
            LevelTest.waitUntil(() -> LevelTest.messageShown() && !GameStartTest.call("getDialogType", new Class[0], new Object[0]).equals(8), 5000);
            announced |= LevelTest.state() == 18 && GameStartTest.call("getDialogType", new Class[0], new Object[0]).equals(3);
            LevelTest.press(FIRE);
        }
        assertTrue("on its own end screen", announced);
        assertTrue("the map", LevelTest.waitUntil(LevelTest.inState(0), 5000));
        // The right soft key leaves the zone, then the map, at most four presses.
        for (int n = 0; n < 4; n++) { // out of the zone, then off the map
            Thread.sleep(700);
            if (!MenuTest.is("inGame")) {
                break;
            }
            LevelTest.press(RSOFT);
        }
        assertTrue("back to the main menu", MenuTest.until(() -> !MenuTest.is("inGame") && num("menuDepth") >= 0 && MenuTest.menu() == 0));
        Thread.sleep(500);
        // Every node the game used is free again: the count matches the one taken before any game.
        assertEquals("the map's widgets have gone with the game", mainMenuNodes, MenuTest.usedNodes() - MenuTest.rows().size());
        MenuTest.open(20, 8);
        MenuTest.open(24, 16);
        // Menus 20 and 24 lead to the achievements screen; the first flag is the one just earned.
        assertTrue("unlocked on the achievements screen", ((boolean[]) GameStartTest.field("achievedFlags"))[0]);
        // An unlocked entry shows its own image id, a locked one image 26.
        assertEquals("its own picture", ((int[]) GameStartTest.field("achievementIds"))[0], call("getAchievementImage", 0));
        assertEquals("a locked one shows the lock", 26, call("getAchievementImage", 1));
        MenuTest.back(8);
        MenuTest.back(0);
    }

    /** Runs the achievement rules after a level with that many visitors served; the count new. */
    static int update(int served) throws Exception {
        // updateAchievements(served, false) returns how many achievements became new on this call.
        return ((Integer) GameStartTest.call("updateAchievements", new Class[] {int.class, boolean.class},
                new Object[] {Integer.valueOf(served), Boolean.FALSE})).intValue();
    }

    static boolean achieved(int served, int entry) throws Exception {
        update(served);
        // Reads the flag after the rules have run with that served count.
        return ((boolean[]) GameStartTest.field("achievedFlags"))[entry];
    }

    static void setOption(int index, int value) throws Exception {
        GameStartTest.call("setOptionInt", new Class[] {int.class, int.class}, new Object[] {Integer.valueOf(index), Integer.valueOf(value)});
    }

    @Test
    public void e_achievementConditionsMetAndNotMet() throws Exception {
        // Both arrays are the game's live ones: writes go straight into its state, so clones are
        // kept to restore them.
        byte[] options = (byte[]) GameStartTest.field("flagBytes");
        int[] scores = (int[]) GameStartTest.field("levelScores");
        byte[] keptOptions = options.clone();
        int[] keptScores = scores.clone();
        try {
            setOption(10, 2999);
            assertFalse("total score gained 2999: not yet", achieved(0, 0));
            setOption(10, 3000);
            // 2999 did not qualify, 3000 does; a second run counts nothing new because the flag is
            // already set.
            assertEquals("3000: one new", 1, update(0));
            assertEquals("and not new again", 0, update(0));
            // Option 155 holds the most served in a level so far; zero makes only the served
            // argument count.
            options[155] = 0; // the most served in a level so far
            assertFalse("9 visitors served in a level", achieved(9, 14));
            assertTrue("10", achieved(10, 14));
            // levelScores has three ints per level: the score at index (level - 1) * 3 and another
            // value at the next index, set to 0 here.
            for (int level = 1; level <= 75; level++) {
                // levelThreshold(level, 2) is the level's top score, so every level counts as
                // played at the top.
                scores[(level - 1) * 3] = call("levelThreshold", level, 2);
                scores[(level - 1) * 3 + 1] = 0;
            }
            assertTrue("every level at its top score", achieved(0, 18));
            assertTrue("level 75 played", achieved(0, 19));
            // Clearing level 40's score alone must break the every-level achievement.
            scores[(40 - 1) * 3] = 0;
            assertFalse("but one level not played", achieved(0, 18));
        } finally {
            // Copies the saved bytes and scores back into the live arrays, then runs the rules
            // once on the restored data.
            System.arraycopy(keptOptions, 0, options, 0, options.length);
            System.arraycopy(keptScores, 0, scores, 0, scores.length);
            update(0);
        }
    }
}
