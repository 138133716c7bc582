/*
 * Boots GameMidlet in MicroEmulator's headless host on a daemon thread, with record stores in
 * memory and classes from the system class loader, and waits until the title can be dismissed. The
 * other test classes call startGame and reuse the helpers field, set and call, which reach
 * GameScreen's static fields and methods by reflection, private ones included. The tests here
 * check that the loop reaches the title, that arrow and fire keys move and run menu rows, that row
 * labels are drawn, that default options are written, that strings and images load with their
 * turned copies, and that MediaListener stops only the current sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Starts GameMidlet the way MicroEmulator does and checks what the start sets up. */
public class GameStartTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // The host runs the MIDlet on its own thread; this thread only polls GameScreen's fields.
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        boolean answered = false;
        // Polls every 50 ms for up to 30 s until infoDismissable is set; on timeout the loop just
        // ends and loopReachesTheTitle fails.
        while (!Boolean.TRUE.equals(field("infoDismissable")) && System.currentTimeMillis() < end) {
            // the sound prompt comes first: its yes button answers it
            if (!answered && ((Integer) field("dialogLeftButton")).intValue() > 0) {
                GameScreen screen = (GameScreen) field("instance");
                screen.keyPressed(-6);
                screen.keyReleased(-6);
                answered = true;
            }
            Thread.sleep(50);
        }
        // Read after the wait so the title tests see what the start reached.
        titleShown = Boolean.TRUE.equals(field("infoScreen"));
        titleSetUp = Boolean.TRUE.equals(field("infoDismissable"));
        // Record 1 of store ropt is read right after the start, before any test changes an option.
        RecordStore rs = RecordStore.openRecordStore("ropt", false);
        startOptions = rs.getRecord(1);
        rs.closeRecordStore();
    }

    static byte[] startOptions;

    static boolean titleShown;
    static boolean titleSetUp;

    /**
     * Polls every 20 ms for up to 10 s and returns quietly on timeout, so callers assert
     * afterwards; value must not be null.
     */
    static void waitFor(String name, Object value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!value.equals(field(name)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /**
     * get(null) only works on static fields; setAccessible opens private ones.
     */
    static Object field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * The types must match the declared parameters exactly, and invoke with null requires a static
     * method; primitive results come back boxed.
     */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void loopReachesTheTitle() throws Exception {
        assertTrue("title showing", titleShown);
        assertTrue("title set up by the loop", titleSetUp);
    }

    @Test
    public void keysLeaveTheTitleMoveThroughTheFirstMenuAndRunARow() throws Exception {
        GameScreen screen = (GameScreen) field("instance");
        screen.keyPressed(-6); // left soft key
        screen.keyReleased(-6);
        waitFor("infoScreen", Boolean.FALSE);
        waitFor("menusReady", Boolean.TRUE);
        long end = System.currentTimeMillis() + 10000;
        // focusWidget stays 0 until a row takes the focus.
        while (((Integer) field("focusWidget")).intValue() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int first = ((Integer) field("focusWidget")).intValue();
        assertTrue("the first row is focused", first > 0);
        // The row positions are set by the next loop steps; a key sent earlier can move the focus
        // wrongly.
        Thread.sleep(500); // the rows are laid out by the loop's next steps
        screen.keyPressed(-2); // down
        screen.keyReleased(-2);
        end = System.currentTimeMillis() + 10000;
        while (((Integer) field("focusWidget")).intValue() == first && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int second = ((Integer) field("focusWidget")).intValue();
        assertTrue("down moves the focus to another row", second != first);
        // Up is key code -1 and down -2.
        screen.keyPressed(-1); // up
        screen.keyReleased(-1);
        waitFor("focusWidget", Integer.valueOf(first));
        assertEquals("up moves it back", first, ((Integer) field("focusWidget")).intValue());
        // the second row is item 3 (continue comes first): action 1 opens menu 1
        Thread.sleep(100);
        screen.keyPressed(-2); // down
        screen.keyReleased(-2);
        waitFor("focusWidget", Integer.valueOf(second));
        Thread.sleep(100);
        screen.keyPressed(-5); // fire
        screen.keyReleased(-5);
        // Running the row pushes menu 1 onto menuStack at depth 1.
        waitFor("menuDepth", Integer.valueOf(1));
        assertEquals("fire runs the row's item", 1, ((int[]) field("menuStack"))[1]);
        assertTrue("loop thread still runs", ((Thread) field("gameThread")).isAlive());
    }

    @Test
    public void menuRowLabelsAreDrawnOnTheScreen() throws Exception {
        GameScreen screen = (GameScreen) field("instance");
        if (Boolean.TRUE.equals(field("infoScreen"))) {
            screen.keyPressed(-6); // left soft key leaves the title
            screen.keyReleased(-6);
        }
        waitFor("menusReady", Boolean.TRUE);
        // font 6 draws the row labels: its glyph box is image 1720
        javax.microedition.lcdui.Image[] frames = (javax.microedition.lcdui.Image[]) field("frameImages");
        // findImage(id, 0) gives the index of the plain image in frameImages.
        int glyph = ((Integer) call("findImage", new Class[] {int.class, int.class}, new Object[] {Integer.valueOf(1720), Integer.valueOf(0)})).intValue();
        int[] box = new int[1];
        // Reads the single pixel at (2, 2) of the glyph image as the colour to look for.
        frames[glyph].getRGB(box, 0, 1, 2, 2, 1, 1);
        // Reads the whole 176 x 220 buffer each round for up to 10 s; any pixel of the glyph
        // colour counts as shown.
        int[] pixels = new int[176 * 220];
        long end = System.currentTimeMillis() + 10000;
        boolean shown = false;
        while (!shown && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ((javax.microedition.lcdui.Image) field("buffer")).getRGB(pixels, 0, 176, 0, 0, 176, 220);
            for (int i = 0; i < pixels.length && !shown; i++) {
                shown = pixels[i] == box[0];
            }
        }
        assertTrue("the menu's row labels show on the screen", shown);
    }

    @Test
    public void startWritesDefaultOptions() throws Exception {
        byte[] options = startOptions;
        // The default options record is 183 bytes long.
        assertEquals(183, options.length);
        assertEquals(1, options[1]);
        assertEquals(1, options[182]);
    }

    @Test
    public void stringsAndImagesAreLoaded() throws Exception {
        String[] texts = (String[]) field("texts");
        assertEquals("#0", texts[0]);
        assertEquals("#428", texts[428]);
        // image 1 of group 0 is 176 x 60: its pixels went through the PNG encoder
        assertEquals(176, call("getImageWidth", new Class[] {int.class}, new Object[] {Integer.valueOf(1)}));
        assertEquals(60, call("getImageHeight", new Class[] {int.class}, new Object[] {Integer.valueOf(1)}));
    }

    @Test
    public void transformedCopiesAreBuiltBesideTheirImage() throws Exception {
        javax.microedition.lcdui.Image[] frames = (javax.microedition.lcdui.Image[]) field("frameImages");
        Class[] types = new Class[] {int.class, int.class};
        // image 4 is 11 x 13 with a rotated-by-270 copy (code 3) and a rotated-by-90 copy (code 1)
        int plain = ((Integer) call("findImage", types, new Object[] {Integer.valueOf(4), Integer.valueOf(0)})).intValue();
        int turned = ((Integer) call("findImage", types, new Object[] {Integer.valueOf(4), Integer.valueOf(3)})).intValue();
        int turnedBack = ((Integer) call("findImage", types, new Object[] {Integer.valueOf(4), Integer.valueOf(1)})).intValue();
        // The turned copies sit right after the plain image in frameImages, in the order checked
        // here.
        assertEquals(plain + 1, turned);
        assertEquals(plain + 2, turnedBack);
        assertEquals(11, frames[plain].getWidth());
        // A quarter turn swaps the sides: 11 x 13 becomes 13 x 11.
        assertEquals(13, frames[turned].getWidth());
        assertEquals(11, frames[turned].getHeight());
        assertEquals(13, frames[turnedBack].getWidth());
        // image 28's mirrored copy (code 4) keeps its size
        int mirrored = ((Integer) call("findImage", types, new Object[] {Integer.valueOf(28), Integer.valueOf(4)})).intValue();
        assertEquals(8, frames[mirrored].getWidth());
    }

    @Test
    public void listenerStopsOnlyTheCurrentSound() throws Exception {
        // Every call on the proxies does nothing and returns null, so only their identity matters.
        InvocationHandler none = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        };
        Player current = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, none);
        Player old = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, none);
        // The sound fields are saved here and put back in finally, together with a null player.
        Object loaded = field("soundInitialized");
        Object sound = field("currentSound");
        try {
            set("soundInitialized", Boolean.TRUE);
            set("currentSound", Integer.valueOf(5));
            GameScreen.player = current;
            MediaListener listener = new MediaListener();
            // END_OF_MEDIA from a player other than GameScreen.player leaves it in place.
            listener.playerUpdate(old, PlayerListener.END_OF_MEDIA, null);
            assertSame("an old player's end is ignored", current, GameScreen.player);
            // Events other than end and error are ignored even for the current player.
            listener.playerUpdate(current, PlayerListener.STARTED, null);
            assertSame(current, GameScreen.player);
            // The current player's end clears GameScreen.player and resets currentSound to -1.
            listener.playerUpdate(current, PlayerListener.END_OF_MEDIA, null);
            assertNull(GameScreen.player);
            assertEquals(Integer.valueOf(-1), field("currentSound"));
        } finally {
            set("soundInitialized", loaded);
            set("currentSound", sound);
            GameScreen.player = null;
        }
    }
}
