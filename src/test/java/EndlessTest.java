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

    static final int FIRE = -5, LSOFT = -6, RSOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        GameStartTest.startGame();
        MenuTest.press(LSOFT);
        assertTrue("the main menu", MenuTest.until(() -> !MenuTest.is("infoScreen") && MenuTest.is("hasSelection")
                && MenuTest.menu() == 0 && MenuTest.focusedItem() == 3));
    }

    static int num(String name) throws Exception {
        return LevelTest.num(name);
    }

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
        MenuTest.select(33);
        assertTrue("endless plays", LevelTest.waitUntil(LevelTest.inState(5), 15000));
        assertTrue(MenuTest.is("compactLayout"));
    }

    /** The visitors in play (unit types 5..14) that are not leaving. */
    static int[] visitors() throws Exception {
        int[] found = new int[31];
        int count = 0;
        for (int u = 1; u <= 31; u++) {
            if (LevelTest.unit(u, 0) >= 5 && LevelTest.unit(u, 25) != 11) {
                found[count++] = u;
            }
        }
        return java.util.Arrays.copyOf(found, count);
    }

    static int waitForVisitors(final int count) throws Exception {
        assertTrue(count + " visitors in", LevelTest.waitUntil(() -> visitors().length >= count, 30000));
        return visitors()[0];
    }

    /** Runs the visitor's patience out; the ones still in leave too once the first has gone. */
    static void loseVisitorThenEmpty(final int visitor) throws Exception {
        LevelTest.setUnit(visitor, 13, 100);
        assertTrue("the first lost visitor is followed", LevelTest.waitUntil(() -> num("menuFrameB") == 2, 10000));
        assertEquals(visitor, num("gravityStep"));
        assertTrue("it has left", LevelTest.waitUntil(() -> num("menuFrameB") == 3, 15000));
        for (int u : visitors()) {
            LevelTest.setUnit(u, 13, 100);
        }
    }

    /** Confirms the end screen until name entry opens or the main menu is back. */
    static void confirmEndScreens() throws Exception {
        assertTrue("the end screen", LevelTest.waitUntil(LevelTest.inState(16), 20000));
        for (int n = 0; n < 10; n++) {
            Thread.sleep(700);
            if (LevelTest.state() != 16 || MenuTest.is("gameOver")) {
                break;
            }
            LevelTest.press(LSOFT);
        }
    }

    static DataInputStream highScores() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(MenuTest.record("4200")));
    }

    @Test
    public void a_endlessPlaysUntilTheFirstLostVisitorAndTheNameGoesIntoTheHighScores() throws Exception {
        startEndless();
        assertEquals("the big board", 24, num("mapWidth2"));
        assertEquals(14, num("mapHeight"));
        int visitor = waitForVisitors(1);
        assertEquals("visitors of the kinds the mask allows: kind 1 at first", 5, LevelTest.unit(visitor, 0));
        set("state184", 5500);
        loseVisitorThenEmpty(visitor);
        confirmEndScreens();
        assertTrue("5500 beats the table's last row: name entry", MenuTest.until(() -> MenuTest.is("gameOver")));
        final String name = (String) GameStartTest.field("defaultText");
        MenuTest.press('2', '2');
        MenuTest.until(() -> (name + "B").equals(GameStartTest.field("dialogTitle")));
        assertEquals("2 twice types B", name + "B", GameStartTest.field("dialogTitle"));
        MenuTest.press(FIRE);
        assertTrue("the main menu follows", MenuTest.until(() -> !MenuTest.is("gameOver") && !MenuTest.is("inGame")
                && MenuTest.is("hasSelection") && num("activeSlot") >= 0 && MenuTest.menu() == 0 && MenuTest.focusedItem() == 3));
        assertFalse("the mode ends with the game", MenuTest.is("compactLayout"));
        DataInputStream table = highScores();
        int[] scores = new int[50];
        for (int k = 0; k < 50; k++) {
            scores[k] = table.readInt();
        }
        String[] names = new String[20];
        for (int k = 0; k < 20; k++) {
            names[k] = table.readUTF();
        }
        assertEquals("record 4200: sixth, below 6000", 5500, scores[5]);
        assertEquals(name + "B", names[5]);
        assertEquals(5000, scores[6]);
        MenuTest.open(20, 8);
        MenuTest.open(21, 4);
        String page = (String) GameStartTest.field("statusText");
        assertTrue("the high-score page shows it: " + page, page.contains("\u00146 " + name + "B\u00155500\u00147 "));
        MenuTest.back(8);
        MenuTest.back(0);
    }
}
