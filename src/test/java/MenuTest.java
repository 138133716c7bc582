/*
 * Drives the game in the emulator's headless mode by key presses and checks its state and its
 * stored records. startGame launches the MIDlet once, in a daemon thread. The tests then press
 * keys on the GameScreen instance and read the game's fields by name through GameStartTest. The
 * helpers build up in layers. until polls a condition, and rows and focusedItem read the screen's
 * widget nodes. select, open, back, asked and answer combine those with press into menu moves.
 * record and writeRecord read and write record 1 of a record store. flags returns the game's own
 * array, so a test that writes into it changes the running game and puts the bytes back itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays the menus as a player does, from the first start on: keys in, state and records out. The
 * tests share one game and run in name order, each starting and ending on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Negative codes for the directions, fire, soft keys and clear; the name-entry test passes
     * character codes such as '2' directly as key codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSOFT = -6, RSOFT = -7, CLEAR = -8;

    /**
     * Both flags are read in startGame, before any key is pressed, so the first test can assert on
     * the state as it was at launch.
     */
    static boolean promptBeforeTitle;
    static boolean soundOffAtPrompt;

    @BeforeClass
    public static void startGame() throws Exception {
        start();
        // The prompt counts as coming first when dialog 9 is open over an info screen that cannot
        // yet be dismissed.
        promptBeforeTitle = is("blink") && number("confirmItemId") == 9 && is("infoScreen") && !is("infoDismissable");
        // Flag byte 0 is the sound switch and byte 2 the volume, as the first test's later
        // assertions show.
        soundOffAtPrompt = flags()[0] == 0 && flags()[2] == 0;
    }

    /** Starts the MIDlet as the emulator does and waits until the sound prompt shows its buttons. */
    static void start(String... options) throws Exception {
        // Extra options go before the MIDlet class, which Headless takes as its last argument; the
        // system class loader keeps the game's classes the same ones this test casts to.
        final List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system"));
        args.addAll(Arrays.asList(options));
        args.add("GameMidlet");
        // Headless.main keeps running the emulator, so it gets its own daemon thread that will not
        // hold the JVM open once the tests end.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])));
        host.setDaemon(true);
        host.start();
        // The result is not asserted: if the buttons never appear, start returns after 10 seconds
        // and the first test fails on promptBeforeTitle.
        until(() -> number("dialogLeftButton") > 0);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 10 seconds and checks once more at the end, so a condition that
     * turns true on the deadline still passes; callers assert the result.
     */
    static boolean until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return check.ok();
    }

    static Object field(String name) throws Exception {
        return GameStartTest.field(name);
    }

    static boolean is(String name) throws Exception {
        // A null or non-Boolean value reads as false.
        return Boolean.TRUE.equals(field(name));
    }

    static int number(String name) throws Exception {
        return ((Integer) field(name)).intValue();
    }

    static byte[] flags() throws Exception {
        // The game's live array, not a copy: writing into it changes the running game.
        return (byte[]) field("flagBytes");
    }

    /** Presses and releases each key, giving the loop time to take it (and to build a new screen). */
    static void press(int... keys) throws Exception {
        // Keys go straight to the screen's handlers, with 150 ms before each key and after the
        // last so the game loop can react.
        GameScreen screen = (GameScreen) field("instance");
        for (int key : keys) {
            Thread.sleep(150);
            screen.keyPressed(key);
            screen.keyReleased(key);
        }
        Thread.sleep(150);
    }

    static int menu() throws Exception {
        // The top of the menu stack sits at index menuDepth.
        return ((int[]) field("menuStack"))[number("menuDepth")];
    }

    static UiNode node(int id) throws Exception {
        // findNodeIndex turns a widget id into its slot in the nodes array.
        Object index = GameStartTest.call("findNodeIndex", new Class[] {int.class}, new Object[] {Integer.valueOf(id)});
        return ((UiNode[]) field("nodes"))[((Integer) index).intValue()];
    }

    /** The item of the focused row (a volume slider stands for its row). */
    static int focusedItem() throws Exception {
        UiNode row = node(number("focusWidget"));
        // A node of kind 10 is a volume slider, and its parent is the row that carries the item.
        if (row.params[0] == 10) {
            row = node(row.parentId);
        }
        // The item id is params[1]; a row with fewer than two params gives -1.
        return row.paramCount > 1 ? row.params[1] : -1;
    }

    /** The items of the screen's rows, top to bottom. */
    static List<Integer> rows() throws Exception {
        List<UiNode> found = new ArrayList<UiNode>();
        for (UiNode n : (UiNode[]) field("nodes")) {
            // Only used nodes of kinds 5, 6 and 9 count as rows.
            if (!n.unused && (n.params[0] == 5 || n.params[0] == 6 || n.params[0] == 9)) {
                int at = 0;
                // Insertion by y puts a node before any already found with the same y, so rows
                // that share a y come out in reverse array order.
                while (at < found.size() && found.get(at).y < n.y) {
                    at++;
                }
                found.add(at, n);
            }
        }
        List<Integer> items = new ArrayList<Integer>();
        for (UiNode n : found) {
            items.add(Integer.valueOf(n.params[1]));
        }
        return items;
    }

    static int usedNodes() throws Exception {
        int used = 0;
        for (UiNode n : (UiNode[]) field("nodes")) {
            used += n.unused ? 0 : 1;
        }
        return used;
    }

    /** Moves the focus up or down to the row of the item and fires it. */
    static void select(final int item) throws Exception {
        // At most 12 presses. The direction comes from comparing positions in rows(): an item not
        // on screen has index -1 and always moves the focus up, then fails the assertion below.
        for (int n = 0; n < 12 && focusedItem() != item; n++) {
            press(rows().indexOf(item) < rows().indexOf(focusedItem()) ? UP : DOWN);
        }
        assertEquals("focus on the row of item " + item, item, focusedItem());
        press(FIRE);
    }

    static void open(int item, final int menu) throws Exception {
        select(item);
        assertTrue("item " + item + " opens menu " + menu, until(() -> menu() == menu));
    }

    static void back(final int menu) throws Exception {
        press(RSOFT);
        // Also waits for blink to clear, so no dialog is still open over the menu.
        assertTrue("back to menu " + menu, until(() -> menu() == menu && !is("blink")));
    }

    /** Waits until the yes/no dialog of the item has opened and shows its buttons. */
    static void asked(final int item) throws Exception {
        // dialogLeftButton above 0 means the buttons are set and an answer key will be taken.
        assertTrue("item " + item + " asks first",
                until(() -> is("blink") && number("confirmItemId") == item && number("dialogLeftButton") > 0));
    }

    /** Answers the open dialog: LSOFT yes, RSOFT no. */
    static void answer(int key) throws Exception {
        press(key);
        assertTrue("the dialog closes", until(() -> !is("blink")));
    }

    static byte[] record(String name) throws Exception {
        // Any failure, including a missing store (opened without create), gives null, which the
        // tests read as a deleted record.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // A new store gets its first record added; an existing one has record 1 replaced.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    @Test
    public void a_firstStartAsksForSoundThenShowsTheTitle() throws Exception {
        assertTrue("the sound prompt (dialog 9) comes before the title's intro", promptBeforeTitle);
        assertTrue("sound is off until the prompt is answered", soundOffAtPrompt);
        // The left soft key answers yes.
        answer(LSOFT);
        assertTrue("the intro runs", until(() -> is("infoDismissable")));
        assertEquals("yes turns sound on", 1, flags()[0]);
        assertEquals("at the stored volume, 64 when none was stored", 64, flags()[2]);
        press(LSOFT);
        // The main menu opens with the focus on continue (31).
        assertTrue("the left soft key leaves the title for the main menu",
                until(() -> !is("infoScreen") && is("menusReady") && menu() == 0 && focusedItem() == 31));
    }

    @Test
    public void b_mainMenuRowsFocusAndSoftKeys() throws Exception {
        // continue (31) shows from the start, more games (16) only with X-Mrg-GMG-URL
        assertEquals(Arrays.asList(31, 3, 1, 28, 33, 20, 19, 5), rows());
        press(DOWN);
        assertTrue("down moves the focus", until(() -> focusedItem() == 3));
        press(UP);
        assertTrue("up moves it back", until(() -> focusedItem() == 31));
        press(DOWN);
        assertTrue(until(() -> focusedItem() == 3));
        // Focus is on options (3), so the left soft key opens menu 1.
        press(LSOFT);
        assertTrue("the left soft key runs the focused row", until(() -> menu() == 1));
        back(0);
        assertEquals(0, number("menuDepth"));
    }

    @Test
    public void c_optionsSwitchSoundVibrationAndVolumeAndKeepThem() throws Exception {
        open(3, 1);
        assertEquals(Arrays.asList(2, 4, 6, 18, 7, 30, 25), rows());
        final byte volume = flags()[2];
        select(6);
        // For example, a stored volume of 64 becomes 0, and 0 becomes 64.
        assertTrue("fire on the volume slider switches between 0 and 64", until(() -> flags()[2] == (volume == 0 ? 64 : 0)));
        final byte sound = flags()[0];
        select(2);
        assertTrue("the sound row switches sound", until(() -> flags()[0] == 1 - sound));
        // The emulator's DeviceControl keeps the last vibration frequency in a static field;
        // zeroing it shows whether switching off vibrates.
        Field buzz = com.nokia.mid.ui.DeviceControl.class.getDeclaredField("frequency");
        buzz.setAccessible(true);
        buzz.setInt(null, 0);
        select(4);
        assertTrue("the vibration row switches vibration off", until(() -> flags()[1] == 0));
        assertEquals("no buzz when switched off", 0, buzz.getInt(null));
        // The focus is still on the vibration row, so fire switches it back on.
        press(FIRE);
        assertTrue(until(() -> flags()[1] == 1));
        assertEquals("switching it on buzzes", 50, buzz.getInt(null));
        // The first three option bytes (sound, vibration, volume) must match the ropt record.
        assertArrayEquals("the options record holds the switches", Arrays.copyOf(flags(), 3), Arrays.copyOf(record("ropt"), 3));
        back(0);
    }

    @Test
    public void d_helpPagesAndTextPageReturnWhereTheyCameFrom() throws Exception {
        open(19, 11);
        assertEquals(0, number("helpPageIndex"));
        press(RIGHT);
        assertTrue("right turns the help page", until(() -> number("helpPageIndex") == 1));
        press(LEFT);
        assertTrue("left turns it back", until(() -> number("helpPageIndex") == 0));
        back(0);
        open(3, 1);
        open(25, 3);
        // The page text joins menu 3's text and texts[133] with a blank line.
        assertEquals("menu 3's text with texts[133] after it", "#210\n\n#133", field("pageText"));
        assertEquals("the page is laid out", field("pageText"), field("messageText"));
        back(1);
        // a tab between two words ends the first and is skipped (the layout stored no run for it
        // and read it again without end)
        String[] texts = (String[]) field("texts");
        // texts is the game's live array; the entry is put back below before leaving.
        texts[133] = "#1\t33";
        open(25, 3);
        // Each laid-out run takes six shorts, so three runs give 18.
        assertTrue("three runs: #210, #1 and 33", until(() -> number("textRunShorts") == 3 * 6));
        texts[133] = "#133";
        back(1);
        back(0);
    }

    @Test
    public void e_highScoresScoreBoardAndStatistics() throws Exception {
        open(20, 8);
        open(21, 4);
        String table = (String) field("pageText");
        assertTrue("ten ranks from the default table: " + table, table.startsWith("\u00141 Ace\u001510000\u00142 Ace\u00159000"));
        assertNotNull("record 4200 holds the table", record("4200"));
        back(8);
        open(22, 5);
        assertNotNull("the score board is built", field("pageText"));
        back(8);
        open(23, 7);
        assertEquals("statistics from texts 73-75", "#73#74#75", field("pageText"));
        back(8);
        open(21, 4);
        // The same string as before: the table is rebuilt after the score board.
        assertEquals("the table shows again after the score board freed it", table, field("pageText"));
        back(8);
        back(0);
    }

    /** The text of the message box in front of the queue, -1 with none. */
    static int shownText() throws Exception {
        int head = number("dialogHead");
        // head equal to tail means the queue is empty.
        return head == number("dialogTail") ? -1 : ((DialogEntry[]) field("dialogQueue"))[head].textId;
    }

    @Test
    public void f_achievementsShowEachEntryAndItsState() throws Exception {
        byte[] flags = flags();
        flags[12] = (byte) (3000 >> 8); // option int 10: total score 3000 unlocks the first entry
        flags[13] = (byte) (3000 & 0xff);
        open(20, 8);
        open(24, 16);
        assertEquals(0, number("selectedAchievement"));
        assertTrue("entry 0 is unlocked", ((boolean[]) field("achievedFlags"))[0]);
        press(RIGHT);
        assertTrue("right moves to the next entry", until(() -> number("selectedAchievement") == 1));
        assertFalse("entry 1 is locked", ((boolean[]) field("achievedFlags"))[1]);
        // The text id is 103 plus the entry number, here 103 + 1 = 104.
        assertTrue("its description (text 103 + entry) replaces the first one's", until(() -> shownText() == 104));
        press(LEFT);
        assertTrue("left moves back", until(() -> number("selectedAchievement") == 0));
        back(8);
        back(0);
        // Puts the score bytes back so that later tests start without it.
        flags[12] = 0;
        flags[13] = 0;
    }

    @Test
    public void g_confirmationNoReturnsToTheMenu() throws Exception {
        // The right soft key on the main menu asks about exit (item 5).
        press(RSOFT);
        asked(5);
        answer(RSOFT);
        assertTrue("still running", ((Thread) field("gameThread")).isAlive());
        assertEquals(0, menu());
        assertEquals("the menu is built again", Arrays.asList(31, 3, 1, 28, 33, 20, 19, 5), rows());
        select(5);
        asked(5);
        answer(RSOFT);
        assertEquals(0, menu());
    }

    static byte[] scoreTable(int top) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Writes 50 ints, only the first nonzero, then 20 UTF strings "x"; topScore reads the
        // first int back.
        for (int k = 0; k < 50; k++) {
            out.writeInt(k == 0 ? top : 0);
        }
        for (int k = 0; k < 20; k++) {
            out.writeUTF("x");
        }
        return bytes.toByteArray();
    }

    static int topScore() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(record("4200"))).readInt();
    }

    @Test
    public void h_resetScoresAndResetProgressAfterYes() throws Exception {
        // 12345 differs from the default top score of 10000, so each answer is visible.
        writeRecord("4200", scoreTable(12345));
        open(3, 1);
        select(7);
        asked(7);
        answer(RSOFT);
        assertEquals("no keeps the table", 12345, topScore());
        select(7);
        asked(7);
        answer(LSOFT);
        assertEquals("yes writes the default table", 10000, topScore());

        writeRecord("sal", new byte[] {1, 2, 3});
        writeRecord("salscores", new byte[900]);
        // Bytes 4 and 181 are set as progress to be cleared; bytes 0-3 are copied first to check
        // that they stay.
        flags()[4] = 5;
        flags()[181] = 1;
        byte[] kept = Arrays.copyOf(flags(), 4);
        select(30);
        asked(30);
        answer(LSOFT);
        assertNull("the saved game is gone", record("sal"));
        assertNull("the level scores are gone", record("salscores"));
        byte[] options = record("ropt");
        assertArrayEquals("option bytes 0-3 stay", kept, Arrays.copyOf(options, 4));
        assertEquals("progress bytes are cleared", 0, options[4]);
        assertEquals(0, options[181]);
        back(0);
    }

    static boolean typed(final String text) throws Exception {
        return until(() -> text.equals(field("enteredText")));
    }

    @Test
    public void i_nameEntryTypesDeletesAndKeepsTheName() throws Exception {
        open(3, 1);
        select(18);
        assertTrue("name entry opens", until(() -> is("textEntryOpen")));
        final String name = (String) field("playerName");
        assertEquals("it starts from the kept name", name, field("enteredText"));
        // Character codes act as keys: two presses of '2' give B and one of '3' gives D.
        press('2', '2', '3');
        assertTrue("2 twice types B, 3 types D", typed(name + "BD"));
        press(CLEAR);
        assertTrue("clear deletes", typed(name + "B"));
        press(FIRE);
        assertTrue(until(() -> !is("textEntryOpen")));
        assertEquals("the name is kept", name + "B", field("playerName"));
        assertEquals("the options menu is built again", Arrays.asList(2, 4, 6, 18, 7, 30, 25), rows());
        select(18);
        assertTrue(until(() -> is("textEntryOpen")));
        // One more clear than the name's length, which empties the field.
        for (int n = 0; n <= name.length(); n++) {
            press(CLEAR);
        }
        assertTrue(typed(""));
        press(FIRE);
        assertTrue(until(() -> !is("textEntryOpen")));
        assertEquals("an empty name is kept as it is", "", field("playerName"));
        back(0);
    }

    @Test
    public void j_screensLeftAreTornDown() throws Exception {
        // Counted on the main menu, before the screens below are opened and left.
        int used = usedNodes();
        open(20, 8);
        open(24, 16);
        back(8);
        back(0);
        open(19, 11);
        back(0);
        open(3, 1);
        back(0);
        open(20, 8);
        open(21, 4);
        back(8);
        back(0);
        assertEquals("only the main menu's nodes are in use", used, usedNodes());
        assertEquals(Arrays.asList(31, 3, 1, 28, 33, 20, 19, 5), rows());
    }

    @Test
    public void z_exitAsksThenEndsTheMidlet() throws Exception {
        press(RSOFT);
        asked(5);
        answer(LSOFT);
        // gameThread becomes null when the MIDlet ends; the z_ prefix keeps this test last under
        // name order.
        assertTrue("yes ends the MIDlet", until(() -> field("gameThread") == null));
    }
}
