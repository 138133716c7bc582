import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tutorial (item 28) played by keys on one running game: the tests run in name order and each
 * starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {
    static final int RIGHT = -4, FIRE = -5, LSOFT = -6, STAR = 42;

    @BeforeClass
    public static void startGame() throws Exception {
        GameStartTest.startGame();
    }

    static int num(String name) throws Exception {
        return LevelTest.num(name);
    }

    static int step() throws Exception {
        return num("tutorialStep");
    }

    static boolean tutorial() throws Exception {
        return Boolean.TRUE.equals(GameStartTest.field("tutorialMode"));
    }

    /** The message box in front, once it waits: its text, -1 while none waits. */
    static int shownText() throws Exception {
        return LevelTest.messageShown() ? ((DialogEntry[]) GameStartTest.field("dialogQueue"))[num("dialogHead")].textId : -1;
    }

    static int shownType() throws Exception {
        return ((DialogEntry[]) GameStartTest.field("dialogQueue"))[num("dialogHead")].type;
    }

    /** The cursor on the map record the unit is at (unit attribute 9). */
    static void cursorToUnitsSlot(int unit) throws Exception {
        int slot = LevelTest.unit(unit, 9);
        LevelTest.cursorTo(LevelTest.slot(slot, 3), LevelTest.slot(slot, 2));
    }

    /** The confirm key on the message with this text until it closes, as a press can be lost. */
    static void confirm(int text) throws Exception {
        for (int n = 0; n < 3 && shownText() == text; n++) {
            LevelTest.press(LSOFT);
            LevelTest.waitUntil(() -> shownText() != text, 1500);
        }
    }

    @Test
    public void a_aStepWaitsForItsConditionNotForAnotherKey() throws Exception {
        LevelTest.press(LSOFT);
        GameStartTest.waitFor("menusReady", Boolean.TRUE);
        MenuTest.select(28);
        assertTrue("level 1 plays with the tutorial", PlayTest.until(() -> LevelTest.state() == 7 && tutorial()));
        assertEquals(1, LevelTest.option(5));
        // step 1's message waits over the level for its confirm: another key leaves it
        assertTrue(PlayTest.until(() -> shownText() == 246));
        assertArrayEquals(new int[] {5, 7}, PlayTest.stack());
        LevelTest.press(RIGHT);
        Thread.sleep(500);
        assertEquals("step 1 waits", 1, step());
        confirm(246);
        assertTrue("step 2", PlayTest.until(() -> shownText() == 247));
        confirm(247);
        // step 2's confirm brings the first visitor; step 3 waits until it sits, then step 6 asks
        assertTrue("the visitor sits, step 6", PlayTest.until(() -> shownText() == 251));
        assertTrue(num("tutorialVisitor") > 0);
        confirm(251);
        // step 101 waits for fire on the visitor, which sends it to the station of its wish
        assertTrue(PlayTest.until(() -> step() == 101 && shownText() == 289));
        cursorToUnitsSlot(num("tutorialVisitor"));
        LevelTest.fireUntil(() -> step() == 12);
        // step 12 waits for fire on the visitor's station, where it holds the cursor: the confirm
        // key does nothing, nor fire on another tile
        assertTrue(PlayTest.until(() -> shownText() == 257));
        assertEquals("the cursor on the station", LevelTest.unit(num("tutorialVisitor"), 9),
                ((Integer) GameStartTest.call("findSlotAt", new Class[] {int.class, int.class},
                        new Object[] {GameStartTest.field("cursorCol"), GameStartTest.field("cursorRow")})).intValue());
        LevelTest.press(LSOFT);
        Thread.sleep(500);
        assertEquals(12, step());
        int col = num("cursorCol"), row = num("cursorRow");
        GameStartTest.set("cursorCol", Integer.valueOf(9));  // the seat the visitor has left
        LevelTest.press(FIRE);
        Thread.sleep(500);
        assertEquals("fire away from the station", 12, step());
        GameStartTest.set("cursorCol", Integer.valueOf(col));
        LevelTest.fireUntil(() -> step() == 13);
        assertArrayEquals("the worker goes, the level runs on", new int[] {5}, PlayTest.stack());
    }

    /** The texts of the tutorial's messages as they show, from step 14 on. */
    static final List<Integer> texts = new ArrayList<Integer>();

    /**
     * Gives each waiting step what it waits for until the condition holds: a confirm, fire on the
     * tile the tutorial put the cursor on, or in the style panel (from step 17) a choice and fire.
     */
    static void playUntil(LevelTest.Condition done) throws Exception {
        long end = System.currentTimeMillis() + 150000;
        int right = 0;
        long idle = System.currentTimeMillis();
        int last = -1;
        while (!done.holds() && System.currentTimeMillis() < end) {
            int text = shownText();
            if (text != last && text >= 246 && text <= 294) {
                texts.add(Integer.valueOf(text));
            }
            last = text;
            if (text != -1 && shownType() == 99) {
                Thread.sleep(200);
                LevelTest.press(LSOFT);
                LevelTest.waitUntil(() -> !LevelTest.messageShown(), 2000);
                idle = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - idle > 1500 && (LevelTest.state() != 8 || step() >= 17)) {
                int key = LevelTest.state() == 8 && right++ % 2 == 0 ? RIGHT : FIRE;
                LevelTest.press(key);
                idle = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void b_fireInTheStylePanelBeforeAChoiceLeavesItOpenForTheChoice() throws Exception {
        // the panel at step 17, past the time its keys only move the cursor
        playUntil(() -> LevelTest.state() == 8 && step() == 17 && !LevelTest.messageShown() && num("stateTime") >= 600);
        assertEquals(17, step());
        LevelTest.press(FIRE);
        Thread.sleep(1000);
        assertArrayEquals("the panel stays open", new int[] {5, 8}, PlayTest.stack());
        assertEquals("step 17 waits for the choice", 17, step());
    }

    @Test
    public void c_theStepsFollowEachOtherToTheEndThenTheLevelPlaysOn() throws Exception {
        playUntil(() -> !tutorial());
        assertFalse("the tutorial has ended: " + texts, tutorial());
        // step 14 (259) on: the visitor to the styling station (291), the style panel (261, and
        // 265 on a liked choice), the second visitor (286, 287), ..., the last steps 31..34
        assertEquals(259, texts.get(0).intValue());
        assertTrue(texts.toString(), texts.indexOf(Integer.valueOf(291)) < texts.indexOf(Integer.valueOf(261)));
        assertTrue(texts.toString(), texts.indexOf(Integer.valueOf(261)) < texts.indexOf(Integer.valueOf(265)));
        assertTrue(texts.toString(), texts.indexOf(Integer.valueOf(265)) < texts.indexOf(Integer.valueOf(287)));
        assertEquals(texts.toString(), java.util.Arrays.asList(276, 277, 278, 279), texts.subList(texts.size() - 4, texts.size()));
        // the level plays on from its start: the worker in, visitors come
        assertTrue("play", PlayTest.until(() -> LevelTest.state() == 5 && PlayTest.inGame()));
        assertTrue("the worker", PlayTest.until(() -> num("workerUnit") > 0 && LevelTest.unit(num("workerUnit"), 0) == 1));
        assertTrue("a visitor comes", LevelTest.waitUntil(() -> {
            for (int unit = 1; unit <= 31; unit++) {
                if (LevelTest.unit(unit, 0) >= 5) {
                    return true;
                }
            }
            return false;
        }, 20000));
        assertEquals(1, LevelTest.option(5));
    }
}
