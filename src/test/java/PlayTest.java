import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game-state machine played by keys on one running game: New game's story and map, the loss
 * screen's retry, the in-game menu, the shop, save and continue, the tutorial. The tests run in
 * name order and each starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7, STAR = 42;

    @BeforeClass
    public static void startGame() throws Exception {
        GameStartTest.startGame();
    }

    static void press(int key) throws Exception {
        LevelTest.press(key);
    }

    static int num(String name) throws Exception {
        return LevelTest.num(name);
    }

    static int state() throws Exception {
        return LevelTest.state();
    }

    static boolean until(LevelTest.Condition condition) throws Exception {
        return LevelTest.waitUntil(condition, 10000);
    }

    /** The game-state stack, bottom first. */
    static int[] stack() throws Exception {
        int[] states = new int[num("stackTop")];
        System.arraycopy((int[]) GameStartTest.field("stateStack"), 0, states, 0, states.length);
        return states;
    }

    static boolean inGame() throws Exception {
        return Boolean.TRUE.equals(GameStartTest.field("inGame"));
    }

    /** From the main menu: New game, through the map's story and the level's info into level 1. */
    @Test
    public void a_newGameShowsTheStoryThenTheMapAndLevel1Plays() throws Exception {
        press(LSOFT);
        GameStartTest.waitFor("menusReady", Boolean.TRUE);
        MenuTest.select(1);
        assertTrue("the story over the map", until(() -> state() == 3));
        assertArrayEquals(new int[] {0, 3}, stack());
        // each page shows once its step is reached and waits for the left soft key
        for (int page = 0; page < 5; page++) {
            assertTrue("page " + page + " shows", until(LevelTest::messageShown));
            DialogEntry[] queue = (DialogEntry[]) GameStartTest.field("dialogQueue");
            assertEquals("its text", 348 + page, queue[num("dialogHead")].textId);
            press(LSOFT);
            final int turned = page + 1;
            assertTrue(until(() -> num("tutorialPage") == turned || state() != 3));
        }
        assertTrue("the map after the story", until(() -> state() == 0));
        assertArrayEquals(new int[] {0}, stack());
        assertEquals("zone 1", 0, num("selectedZone"));
        assertEquals("level 1 selected", 1, num("selectedLevel"));
        // the level's info opens over the map: back closes it, fire on it plays
        Thread.sleep(300);
        press(FIRE);
        assertTrue("the level's info", until(() -> state() == 2));
        assertArrayEquals(new int[] {0, 2}, stack());
        Thread.sleep(700);
        press(RSOFT);
        assertTrue("back to the map", until(() -> state() == 0));
        assertArrayEquals(new int[] {0}, stack());
        playTheSelectedLevel();
        assertTrue("level 1 plays", until(() -> state() == 5));
        assertArrayEquals(new int[] {5}, stack());
        assertTrue("the worker comes", until(() -> num("workerUnit") > 0));
    }

    /** From level 1 (state 5) into the level again, its worker in. */
    static void levelRunsAgain() throws Exception {
        assertTrue("play", until(() -> state() == 5 && inGame()));
        assertTrue("the worker comes", until(() -> num("workerUnit") > 0 && LevelTest.unit(num("workerUnit"), 0) == 1));
    }

    /** Opens the in-game menu with the key (a key while a message box closes is dropped). */
    static void openMenu(int key) throws Exception {
        for (int n = 0; n < 3 && inGame(); n++) {
            press(key);
            LevelTest.waitUntil(() -> !inGame(), 2000);
        }
        assertTrue("the in-game menu", until(() -> !inGame() && menu() == 2));
    }

    /** On the map: fire opens the selected level's info (once the map takes keys), fire on it starts the level. */
    static void playTheSelectedLevel() throws Exception {
        for (int n = 0; n < 5 && state() == 0; n++) {
            Thread.sleep(300);
            press(FIRE);
            LevelTest.waitUntil(() -> state() == 2, 1500);
        }
        assertTrue("the level's info", until(() -> state() == 2));
        Thread.sleep(700);
        press(FIRE);
    }

    /** The menu on top of the menu stack, -1 while none is. */
    static int menu() throws Exception {
        int slot = num("menuDepth");
        return slot < 0 ? -1 : ((int[]) GameStartTest.field("menuStack"))[slot];
    }

    /** The message box with the text waits for a key. */
    static boolean shown(int text) throws Exception {
        return LevelTest.messageShown() && ((DialogEntry[]) GameStartTest.field("dialogQueue"))[num("dialogHead")].textId == text;
    }

    static GameScreen screen() throws Exception {
        return (GameScreen) GameStartTest.field("instance");
    }

    @Test
    public void b_theLossScreensRetryStartsTheLevelAgain() throws Exception {
        // the level's info box has closed and the start notice shows (a later box would wait behind it)
        until(() -> num("dialogHead") == num("dialogTail") || LevelTest.messageShown());
        LevelTest.runOutTheClock();
        assertTrue("the loss screen", until(() -> state() == 15));
        Thread.sleep(700);
        press(LSOFT);
        assertTrue("the level starts again", until(() -> state() == 5 && num("levelTimeElapsed") < 1000));
        assertEquals("its score from 0", 0, num("billTotal"));
        assertEquals("the same level", 1, LevelTest.option(5));
        levelRunsAgain();
    }

    @Test
    public void c_theInGameMenuHoldsTheClockAndResumesAtTheSameMoment() throws Exception {
        assertTrue(until(() -> num("levelTimeElapsed") > 1000));
        // '*' opens menu 2 with resume, back to the map, quit and cancel orders (restart is hidden in play)
        openMenu(STAR);
        assertEquals(java.util.Arrays.asList(11, 36, 12, 27), MenuTest.rows());
        int held = num("levelTimeElapsed");
        Thread.sleep(1000);
        assertEquals("the clock is held", held, num("levelTimeElapsed"));
        assertArrayEquals(new int[] {5}, stack());
        MenuTest.select(11);
        assertTrue("resume returns to play", until(() -> inGame() && num("levelTimeElapsed") > held));
        assertTrue("from the same moment", num("levelTimeElapsed") < held + 1000);
        assertTrue("its soft key is back", until(() -> num("rightSoftKeyId") > 0));
        // the right soft key (33) in play opens the menu too, and back on the menu resumes
        openMenu(RSOFT);
        final int heldAgain = num("levelTimeElapsed");
        Thread.sleep(300);
        press(RSOFT);
        assertTrue("back resumes", until(() -> inGame() && num("levelTimeElapsed") > heldAgain));
        assertTrue(until(() -> num("rightSoftKeyId") > 0));
        // hiding the app opens the menu as well
        screen().hideNotify();
        assertTrue("hidden: the menu", until(() -> !inGame() && menu() == 2));
        screen().showNotify();
        MenuTest.select(11);
        assertTrue(until(() -> inGame() && state() == 5));
    }

    @Test
    public void d_cancelOrdersClearsTheWorkersQueue() throws Exception {
        final int worker = num("workerUnit");
        int station = ((Integer) GameStartTest.call("itemSlot", new Class[] {int.class}, new Object[] {Integer.valueOf(2)})).intValue();
        Class[] queue = new Class[] {int.class, int.class};
        GameStartTest.call("addQueued", queue, new Object[] {Integer.valueOf(worker), Integer.valueOf(0x10 | station << 16)});
        GameStartTest.call("addQueued", queue, new Object[] {Integer.valueOf(worker), Integer.valueOf(0x10 | (station + 1) << 16)});
        openMenu(STAR);
        MenuTest.select(27);
        assertTrue("back in play", until(() -> inGame() && state() == 5));
        for (int n = 0; n < 10; n++) {
            assertEquals("order " + n + " cleared", 0, LevelTest.unit(worker, 25 + n));
        }
    }

    /** The play mask (updateTileMask) leaves out power items 29 and 30 while not owned, as 27, 28 and 31. */
    @Test
    public void d_lockedPowerItemsAreNotInThePlayMask() throws Exception {
        Class[] at = new Class[] {int.class, int.class, int.class};
        int type = tileType(0, 0);
        byte[] mask = (byte[]) GameStartTest.field("selectableTiles");
        for (int item = 29; item <= 30; item++) {
            GameStartTest.call("setTileType", at, new Object[] {Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(item)});
            GameStartTest.call("updateTileMask", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
            assertEquals("item " + item + " not owned", 0, mask[0]);
        }
        GameStartTest.call("setTileType", at, new Object[] {Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(type)});
        GameStartTest.call("updateTileMask", new Class[] {boolean.class}, new Object[] {Boolean.FALSE});
    }

    @Test
    public void e_backToTheMapAsksThenShowsTheMap() throws Exception {
        openMenu(STAR);
        MenuTest.select(36);
        MenuTest.asked(36);
        MenuTest.answer(LSOFT);
        assertTrue("the map", until(() -> inGame() && state() == 0));
        assertArrayEquals(new int[] {0}, stack());
        assertTrue("level 1 selected", until(() -> num("selectedLevel") == 1 && num("selectedZone") == 0));
        assertNull("leaving drops the saved game", MenuTest.record("sal"));
        playTheSelectedLevel();
        levelRunsAgain();
    }

    @Test
    public void f_quitAsksThenShowsTheMainMenu() throws Exception {
        // the play state's entry writes the save just after it creates the worker
        assertTrue("a level in play keeps a saved game", until(() -> MenuTest.record("sal") != null));
        openMenu(STAR);
        MenuTest.select(12);
        MenuTest.asked(12);
        MenuTest.answer(LSOFT);
        assertTrue("the main menu", until(() -> !inGame() && !Boolean.TRUE.equals(GameStartTest.field("gameInProgress")) && menu() == 0));
        assertNull("quitting drops the saved game", MenuTest.record("sal"));
    }

    static int money() throws Exception {
        return ((Integer) GameStartTest.call("getOptionInt", new Class[] {int.class}, new Object[] {Integer.valueOf(6)})).intValue();
    }

    static void setMoney(int money) throws Exception {
        GameStartTest.call("setOptionInt", new Class[] {int.class, int.class}, new Object[] {Integer.valueOf(6), Integer.valueOf(money)});
    }

    static int tileType(int col, int row) throws Exception {
        return ((Integer) GameStartTest.call("getTileType", new Class[] {int.class, int.class}, new Object[] {Integer.valueOf(col), Integer.valueOf(row)})).intValue();
    }

    /** In the shop (state 10): moves the cursor onto the item and fires; the state pushed over the shop. */
    static int fireOnItem(int col, int row) throws Exception {
        LevelTest.cursorTo(col, row);
        // fire buys only while no box stands in front (the shop's notice closes by itself)
        assertTrue(until(() -> num("dialogHead") == num("dialogTail")));
        press(FIRE);
        assertTrue("a box over the shop", until(() -> stack().length == 2 && LevelTest.messageShown()));
        return state();
    }

    /** Answers the box over the shop with the key and waits for the shop again. */
    static void answerShop(int key) throws Exception {
        Thread.sleep(300);
        press(key);
        assertTrue("back in the shop", until(() -> java.util.Arrays.equals(stack(), new int[] {10})));
    }

    @Test
    public void g_aWinGivesMoneyAndTheShopOpensBeforeLevel2ThenLevel2Plays() throws Exception {
        MenuTest.select(1);
        assertTrue("the map", until(() -> state() == 0 && inGame()));
        playTheSelectedLevel();
        levelRunsAgain();
        GameStartTest.set("billTotal", Integer.valueOf(200));
        LevelTest.runOutTheClock();
        assertTrue("the win", until(() -> state() == 16));
        for (int n = 0; n < 6 && state() != 0; n++) {
            Thread.sleep(700);
            press(FIRE);
        }
        assertTrue("the map", until(() -> state() == 0 && num("selectedLevel") == 2));
        assertEquals("the score above the best is money", 200, money());
        playTheSelectedLevel();
        assertTrue("level 2 is not cleared and there is money: the shop", until(() -> state() == 11));
        assertTrue("its greeting", until(() -> shown(176)));
        press(LSOFT);
        assertTrue("its items", until(() -> state() == 10));
        // the upgrade of the station for wish kind 2 (type 2, price 40)
        assertEquals(12, fireOnItem(1, 2));
        answerShop(LSOFT);
        assertEquals("paid", 160, money());
        assertEquals("upgraded", 12, tileType(1, 2));
        // a helper (type 19, price 80)
        assertEquals(12, fireOnItem(3, 0));
        answerShop(RSOFT);
        assertEquals("no: nothing paid", 160, money());
        assertEquals(12, fireOnItem(3, 0));
        answerShop(LSOFT);
        assertEquals(80, money());
        assertEquals("the helper's flag", 2, LevelTest.option(17) & 2);
        // the worker's next level (type 9, price 50); then 30 is not enough for the station (60)
        assertEquals(12, fireOnItem(5, 0));
        answerShop(LSOFT);
        assertEquals(30, money());
        assertEquals("the worker's level", 1, LevelTest.option(15));
        assertEquals("not enough money", 13, fireOnItem(1, 4));
        answerShop(RSOFT);
        assertEquals(30, money());
        assertEquals("the station is still for sale", 22, tileType(1, 4));
        // done: level 2 plays with the bought helper and upgrade
        Thread.sleep(300);
        press(LSOFT);
        levelRunsAgain();
        assertEquals(2, LevelTest.option(5));
        assertTrue("the helper is there", until(() -> num("helper3Unit") > 0 && LevelTest.unit(num("helper3Unit"), 0) == 3));
        assertEquals("the upgrade stays", 12, tileType(1, 2));
        assertEquals("the worker's level", 1, num("patienceSlowsLeft"));
    }

    @Test
    public void h_aPriceEqualToTheMoneyBuysAndOneAboveItDoesNot() throws Exception {
        // back into level 2's shop: restart from the in-game menu is hidden, so leave for the map
        openMenu(STAR);
        MenuTest.select(36);
        MenuTest.asked(36);
        MenuTest.answer(LSOFT);
        assertTrue(until(() -> state() == 0 && inGame()));
        playTheSelectedLevel();
        assertTrue(until(() -> state() == 11 && shown(176)));
        press(LSOFT);
        assertTrue(until(() -> state() == 10));
        setMoney(59);
        assertEquals("59 for 60", 13, fireOnItem(1, 4));
        answerShop(RSOFT);
        assertEquals(59, money());
        setMoney(60);
        assertEquals("60 for 60", 12, fireOnItem(1, 4));
        answerShop(LSOFT);
        assertEquals(0, money());
        assertEquals("bought: a station for wish kind 2", 2, tileType(1, 4));
    }

    /** The kind of every unit, slots 1 to 31 (0: none). */
    static int[] units() throws Exception {
        int[] kinds = new int[31];
        for (int u = 1; u <= 31; u++) {
            kinds[u - 1] = LevelTest.unit(u, 0);
        }
        return kinds;
    }

    /**
     * Quits the level (in-game menu, yes: the main menu) and puts back the record that quitting
     * drops, read as the start reads it (initMenu): a phone switched off in play keeps it. The
     * continue row is shown as a game's start shows it once level 1 is passed (resetLevelState).
     */
    static void quitKeepingTheSave(byte[] record) throws Exception {
        ((short[]) GameStartTest.field("shortTable"))[2858] = 0; // the continue row, as a start with level 1 passed shows it
        openMenu(STAR);
        MenuTest.select(12);
        MenuTest.asked(12);
        MenuTest.answer(LSOFT);
        assertTrue("the main menu", until(() -> !inGame() && menu() == 0));
        MenuTest.writeRecord("sal", record);
        GameStartTest.set("saveData", GameStartTest.call("readRecord", new Class[] {String.class}, new Object[] {"sal"}));
        Thread.sleep(500);
    }

    /**
     * Save and continue: the game in play is saved (saveGame: at the start of play, at a level's
     * end, in the run loop's teardown) in "sal", which outlasts the app; the main menu's continue
     * goes back into the level where it was saved. A New game's map removes it.
     */
    @Test
    public void i_continueGoesBackIntoTheSavedLevelAndANewGameRemovesTheSave() throws Exception {
        Thread.sleep(300);
        press(LSOFT);
        levelRunsAgain();
        assertTrue("the start of play wrote it", until(() -> MenuTest.record("sal") != null));
        assertArrayEquals("depth 1, level 2, not endless", new byte[] {1, 2, 0}, java.util.Arrays.copyOf(MenuTest.record("sal"), 3));
        assertTrue("a visitor comes", until(() -> num("levelTimeElapsed") > 3000 && LevelTest.unit(3, 0) >= 5));
        GameStartTest.set("billTotal", Integer.valueOf(77));
        // a sprite in slot 300 (kind 3, never drawn; type 1, kept): slots above 127 did not fit
        // the byte the save wrote them in
        int[] sprites = (int[]) GameStartTest.field("spriteTable");
        int[] sprite = {3, 0, 0, 1, 0, num("spriteClock"), 1000000, 0, 0, 0};
        System.arraycopy(sprite, 0, sprites, 3000, 10);
        GameStartTest.call("saveGame", new Class[0], new Object[0]);
        final int age = num("levelTimeElapsed");
        int[] units = units();
        byte[] saved = MenuTest.record("sal");
        assertArrayEquals("the record is the save", saved, (byte[]) GameStartTest.field("saveData"));
        quitKeepingTheSave(saved);
        MenuTest.select(31);
        assertTrue("back in the level", until(() -> inGame() && state() == 5 && num("stateEntryPhase") == 2));
        assertArrayEquals(new int[] {5}, stack());
        assertEquals("level 2", 2, LevelTest.option(5));
        assertEquals("its score", 77, num("billTotal"));
        assertTrue("its clock", num("levelTimeElapsed") >= age && num("levelTimeElapsed") < age + 1000);
        assertArrayEquals("its worker, helper and visitor", units, units());
        sprites = (int[]) GameStartTest.field("spriteTable");
        assertArrayEquals("its sprite in slot 300", new int[] {3, 1}, new int[] {sprites[3000], sprites[3003]});
        // starting over: New game's map removes the save
        quitKeepingTheSave(saved);
        MenuTest.select(1);
        assertTrue("the map", until(() -> inGame() && state() == 0));
        assertNull(MenuTest.record("sal"));
        assertNull(GameStartTest.field("saveData"));
    }
}
