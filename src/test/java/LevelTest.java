/*
 * Plays level 1 of a new game by key presses: a first run lost on time, a visitor served at two
 * stations who pays while another leaves unserved, a win that opens level 2, then the rank and
 * unlock rules. The tests run in name order, each going on from the state the previous one left.
 * The helpers press keys on the GameScreen instance, poll a Condition until it holds or time runs
 * out, read the state through peekState, index the unit table (35 ints per unit) and the map
 * object table (4 ints per slot), steer the cursor with the arrow keys and repeat fire until it
 * takes effect; EndlessTest and the other classes reuse them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game to a level's end, played by keys on one running game: the tests run in name order and
 * each starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /**
     * Key codes as handed to GameScreen.keyPressed.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        GameStartTest.startGame();
    }

    static void press(int key) throws Exception {
        GameScreen screen = (GameScreen) GameStartTest.field("instance");
        // Press and release go out back to back, as a single tap.
        screen.keyPressed(key);
        screen.keyReleased(key);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms; the condition is checked before the deadline, so one that already holds
     * returns true at once, even with 0 ms.
     */
    static boolean waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * The current game state: 0 map, 2 level info, 3 story, 5 play, 8 style panel, 15 loss screen,
     * 16 win or end screen, as these tests use them.
     */
    static int state() throws Exception {
        return ((Integer) GameStartTest.call("peekState", new Class[0], new Object[0])).intValue();
    }

    static Condition inState(final int state) {
        return new Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        };
    }

    static int num(String name) throws Exception {
        return ((Integer) GameStartTest.field(name)).intValue();
    }

    static byte option(int index) throws Exception {
        return ((byte[]) GameStartTest.field("flagBytes"))[index];
    }

    // unit attribute: units 1..31 with 35 ints each
    static int unit(int unit, int index) throws Exception {
        // Unit u's attributes start at (u - 1) * 35, so unit 1 uses entries 0..34.
        return ((int[]) GameStartTest.field("unitRecords"))[(unit - 1) * 35 + index];
    }

    static void setUnit(int unit, int index, int value) throws Exception {
        ((int[]) GameStartTest.field("unitRecords"))[(unit - 1) * 35 + index] = value;
    }

    // map object record: slots 1.. with kind, owner, row, column
    static int slot(int slot, int field) throws Exception {
        // Slot s starts at (s - 1) * 4; field 0 is the kind, 2 the row and 3 the column.
        return ((int[]) GameStartTest.field("mapObjects"))[(slot - 1) * 4 + field];
    }

    static int levelScore(int level) throws Exception {
        return ((Integer) GameStartTest.call("levelScore", new Class[] {int.class}, new Object[] {Integer.valueOf(level)})).intValue();
    }

    static boolean moving(int unit) throws Exception {
        return ((Boolean) GameStartTest.call("isMoving", new Class[] {int.class}, new Object[] {Integer.valueOf(unit)})).booleanValue();
    }

    // Ends the running level as soon as the worker has walked in: no visitor comes, time is up.
    static void runOutTheClock() throws Exception {
        // A very large spawn timer keeps visitors out and an elapsed time equal to the limit ends
        // the level on the next step.
        GameStartTest.set("visitorSpawnTimer", Integer.valueOf(1000000));
        GameStartTest.set("levelTimeElapsed", GameStartTest.field("levelTimeLimit"));
    }

    /** The message box in front waits for a key (stage 2). */
    static boolean messageShown() throws Exception {
        DialogEntry[] queue = (DialogEntry[]) GameStartTest.field("dialogQueue");
        // The queue is a ring: head equal to tail means no box is open.
        return num("dialogHead") != num("dialogTail") && queue[num("dialogHead")].stage == 2;
    }

    /** Turns the story's pages with the left soft key, each once it shows, until the story ends. */
    static void turnStoryPages() throws Exception {
        // Turns at most 20 pages, waiting for each page to show before the press and to go after
        // it.
        for (int n = 0; n < 20 && state() == 3; n++) {
            waitUntil(() -> state() != 3 || messageShown(), 3000);
            press(LSOFT);
            waitUntil(() -> state() != 3 || !messageShown(), 2000);
        }
    }

    /** Moves the cursor with the arrow keys onto the tile at (col, row). */
    static void cursorTo(int col, int row) throws Exception {
        boolean across = false;
        // At most 12 presses; the asserts after the loop fail if the cursor never reaches the
        // tile.
        for (int n = 0; n < 12 && (num("cursorCol") != col || num("cursorRow") != row); n++) {
            int dx = col - num("cursorCol");
            int dy = row - num("cursorRow");
            final int before = num("cursorCol") << 16 | num("cursorRow");
            // along the longer way first, the other way when a press finds no tile there
            boolean sideways = dy == 0 || dx != 0 && (Math.abs(dx) >= Math.abs(dy)) != across;
            press(sideways ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN));
            // across is set only when the press did not move the cursor and was not itself the
            // swapped try, so after one blocked swapped press the longer axis is tried again.
            across = !waitUntil(new Condition() {
                public boolean holds() throws Exception {
                    return (num("cursorCol") << 16 | num("cursorRow")) != before;
                }
            }, 700) && !across;
        }
        assertEquals("cursor column", col, num("cursorCol"));
        assertEquals("cursor row", row, num("cursorRow"));
    }

    /** Fire on the cursor's tile until the condition holds (a press right after a menu is eaten). */
    static void fireUntil(Condition condition) throws Exception {
        // At most three presses, each followed by up to 1.5 s of waiting; the assert then fails if
        // the condition still does not hold.
        for (int n = 0; n < 3 && !condition.holds(); n++) {
            press(FIRE);
            waitUntil(condition, 1500);
        }
        assertTrue("fire took effect", condition.holds());
    }

    @Test
    public void a_newGameGoesFromTheTitleToTheMapAndALevelRuns() throws Exception {
        // Leaves the title and waits for a focused menu row before choosing New game.
        press(LSOFT);
        GameStartTest.waitFor("menusReady", Boolean.TRUE);
        assertTrue(waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return num("focusWidget") != 0;
            }
        }, 10000));
        Thread.sleep(500);
        MenuTest.select(1); // New game
        // A first game's map opens with its story (state 3): the left soft key turns its pages.
        assertTrue("the story over the map", waitUntil(inState(3), 10000));
        turnStoryPages();
        assertTrue("the map after the story", waitUntil(inState(0), 5000));
        assertEquals("level 1 selected", 1, num("selectedLevel"));
        Thread.sleep(300);
        // Fire on the selected level opens its info, and fire again starts it.
        press(FIRE);
        assertTrue("the level's info", waitUntil(inState(2), 5000));
        Thread.sleep(700);
        press(FIRE);
        assertTrue("level 1 plays", waitUntil(inState(5), 15000));
        assertEquals(1, option(5));
        assertTrue("the worker is there", waitUntil(() -> num("workerUnit") > 0 && unit(num("workerUnit"), 0) == 1, 5000));
        // the level's info box has closed and the start notice shows (a later box would wait behind it)
        waitUntil(() -> num("dialogHead") == num("dialogTail") || messageShown(), 5000);
        runOutTheClock();
        // Time up with no score gives the loss screen, state 15, and nothing is stored for level
        // 1.
        assertTrue("time up with no score: the loss screen", waitUntil(inState(15), 10000));
        assertEquals("a loss keeps no score", 0, levelScore(1));
        Thread.sleep(700);
        press(RSOFT);
        assertTrue("the map returns", waitUntil(inState(0), 5000));
        assertEquals("zone 1 shown", 0, num("selectedZone"));
        assertEquals("level 1 selected", 1, num("selectedLevel"));
        // Option 4 holds the highest open level, still 1 after a loss; test c expects 2 after the
        // win.
        assertEquals("level 2 still locked", 1, option(4));
        Thread.sleep(300);
        press(FIRE);
        assertTrue("the level's info", waitUntil(inState(2), 5000));
        Thread.sleep(700);
        press(FIRE);
        assertTrue("level 1 plays again", waitUntil(inState(5), 15000));
        // Replays level 1 and checks its clock advances, leaving it running for test b.
        final int age = num("levelTimeElapsed");
        assertTrue("its clock runs", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return num("levelTimeElapsed") > age + 500;
            }
        }, 5000));
    }

    @Test
    public void b_aVisitorIsServedAtTwoStationsPaysAndAnotherLeavesUnserved() throws Exception {
        final int[] visitor = new int[1];
        assertTrue("a visitor sits down", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                for (int u = 1; u <= 31; u++) {
                    // A visitor is type 5 or more, with attribute 1 equal to 1, not moving and on
                    // a slot.
                    if (unit(u, 0) >= 5 && unit(u, 1) == 1 && !moving(u) && unit(u, 9) > 0) {
                        visitor[0] = u;
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
        final int v = visitor[0];
        final int worker = num("workerUnit");
        // fire on the seat sends the visitor to the station of its first wish (kind 2, station 2)
        int seat = unit(v, 9);
        cursorTo(slot(seat, 3), slot(seat, 2));
        fireUntil(new Condition() {
            public boolean holds() throws Exception {
                // Fire on the seat moves the visitor to the station of its first wish.
                return unit(v, 9) != seat;
            }
        });
        final int station = unit(v, 9);
        assertEquals("station for wish kind 2", 2, slot(station, 0));
        assertTrue(waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return !moving(v);
            }
        }, 10000));
        // fire on the station sends the worker, who serves for 4 s
        cursorTo(slot(station, 3), slot(station, 2));
        // A single press here, not fireUntil; the wait after it must see the worker at work.
        press(FIRE);
        assertTrue("the worker serves", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return unit(worker, 1) == 2;
            }
        }, 10000));
        assertTrue("served: the next wish is kind 3", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return unit(v, 25) == 3 && unit(v, 1) == 1;
            }
        }, 10000));
        // Attribute 20 is the visitor's bill.
        assertEquals("a service adds 40 to the bill", 40, unit(v, 20));
        // the second wish opens the style panel
        press(FIRE);
        assertTrue(waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return slot(unit(v, 9), 0) == 3 && !moving(v);
            }
        }, 10000));
        int styling = unit(v, 9);
        cursorTo(slot(styling, 3), slot(styling, 2));
        press(FIRE);
        assertTrue("style panel", waitUntil(inState(8), 10000));
        Thread.sleep(700);
        int row = num("styleRow");
        press(RIGHT);
        assertTrue("right picks another row", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return num("styleRow") != row;
            }
        }, 2000));
        // The style row's mark is read before fire confirms it; the bill check below depends on
        // it.
        int stance = ((Integer) GameStartTest.call("getChoiceMark", new Class[0], new Object[0])).intValue();
        press(FIRE);
        assertTrue("the panel closes", waitUntil(inState(5), 5000));
        assertTrue("checkout is next", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return unit(v, 25) == 10 && unit(v, 9) > 0 && slot(unit(v, 9), 0) == 7 && !moving(v);
            }
        }, 15000));
        // 85 is the 40 of the first service plus 45 for the style station, moved by 5 times the
        // mark.
        assertEquals("the style service (station type 3) adds 45, 5 more or less by the row's mark", 85 + 5 * stance, unit(v, 20));
        // fire on the counter: the worker takes the bill and the tip by hearts left
        int counter = unit(v, 9);
        cursorTo(slot(counter, 3), slot(counter, 2));
        // The bill, score and tips before payment, to check exactly what payment adds.
        int bill = unit(v, 20);
        int score = num("billTotal");
        int tips = num("tipTotal");
        press(FIRE);
        assertTrue("the worker takes the bill", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return unit(worker, 1) == 2;
            }
        }, 10000));
        // hearts stop draining while the worker serves
        int hearts = (unit(v, 13) - 1 >> 14) + 1;
        assertTrue("paid", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return num("billTotal") > score;
            }
        }, 10000));
        assertEquals("the bill goes to the score", score + bill, num("billTotal"));
        // The tip percent is indexed by hearts left minus one: a bill of 85 with 3 hearts adds 20
        // * 85 / 100 = 17 in integer division.
        int[] percent = {0, 10, 20, 30, 50};
        assertEquals("tip by hearts left", tips + percent[hearts - 1] * bill / 100, num("tipTotal"));
        // a visitor left waiting loses hearts and leaves
        final int[] waiting = new int[1];
        assertTrue(waitUntil(new Condition() {
            public boolean holds() throws Exception {
                for (int u = 1; u <= 31; u++) {
                    if (u != v && unit(u, 0) >= 5 && unit(u, 1) == 1 && !moving(u)) {
                        waiting[0] = u;
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
        final int w = waiting[0];
        // Patience at first sight, so draining shows as any lower value.
        final int full = unit(w, 13);
        assertTrue("hearts drain", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                return unit(w, 13) < full;
            }
        }, 10000));
        setUnit(w, 13, 100); // the last heart nearly gone
        assertTrue("out of hearts, the visitor leaves", waitUntil(new Condition() {
            public boolean holds() throws Exception {
                // Gone means type 0; leaving means wish 11.
                return unit(w, 0) == 0 || unit(w, 25) == 11;
            }
        }, 10000));
    }

    @Test
    public void c_aWinIsRecordedAndOpensLevel2OnTheMap() throws Exception {
        // levelThresholds[1] is level 1's pass score and [2] its top score, as test d's ranks
        // show.
        int pass = ((int[]) GameStartTest.field("levelThresholds"))[1];
        GameStartTest.set("billTotal", Integer.valueOf(pass));
        GameStartTest.set("tipTotal", Integer.valueOf(0));
        runOutTheClock();
        for (int u = 1; u <= 31; u++) {
            if (unit(u, 0) >= 5) {
                // Drains every visitor still in so the level can end.
                setUnit(u, 13, 100); // the visitors still in leave
            }
        }
        assertTrue("time up at the pass score: the win screens", waitUntil(inState(16), 20000));
        assertEquals("the result is kept", pass, levelScore(1));
        RecordStore rs = RecordStore.openRecordStore("salscores", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        // The record's first four bytes form a big-endian int equal to the kept score.
        assertEquals("in record salscores", pass, (record[0] & 0xff) << 24 | (record[1] & 0xff) << 16 | (record[2] & 0xff) << 8 | record[3] & 0xff);
        // At most four fire presses through the win screens, stopping once the map is back.
        for (int n = 0; n < 4 && state() != 0; n++) {
            Thread.sleep(700);
            press(FIRE);
        }
        assertTrue("the map returns", waitUntil(inState(0), 5000));
        // The win raised option 4 to 2 and selected level 2.
        assertEquals("level 2 is open", 2, option(4));
        assertEquals("and selected", 2, num("selectedLevel"));
    }

    @Test
    public void d_rankFollowsThePassAndTopScoresAndOnlyUnlockedLevelsStart() throws Exception {
        int[] scores = (int[]) GameStartTest.field("levelScores");
        int[] thresholds = (int[]) GameStartTest.field("levelThresholds");
        // scores[0] is level 1's score; it is put back in finally even when an assert fails.
        int saved = scores[0];
        Class[] level = new Class[] {int.class};
        try {
            // Values on both sides of each threshold: below the pass score rank 1, from the pass
            // score rank 2, from the top score rank 3.
            int[] cases = {0, thresholds[1] - 1, thresholds[1], thresholds[2] - 1, thresholds[2]};
            int[] ranks = {1, 1, 2, 2, 3};
            for (int n = 0; n < cases.length; n++) {
                scores[0] = cases[n];
                assertEquals("rank of level 1 at " + cases[n], ranks[n], ((Integer) GameStartTest.call("levelRank", level, new Object[] {Integer.valueOf(1)})).intValue());
            }
        } finally {
            scores[0] = saved;
        }
        // An open level with no score ranks 1, a locked one 0.
        assertEquals("level 2 open and unplayed", 1, ((Integer) GameStartTest.call("levelRank", level, new Object[] {Integer.valueOf(2)})).intValue());
        assertEquals("level 3 locked", 0, ((Integer) GameStartTest.call("levelRank", level, new Object[] {Integer.valueOf(3)})).intValue());
        // checkLevelRequirement returns 0 for an open level and a positive value for a locked one.
        assertEquals(0, ((Integer) GameStartTest.call("checkLevelRequirement", level, new Object[] {Integer.valueOf(2)})).intValue());
        assertTrue(((Integer) GameStartTest.call("checkLevelRequirement", level, new Object[] {Integer.valueOf(3)})).intValue() > 0);
    }
}
