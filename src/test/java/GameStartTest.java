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
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(field("canBack")) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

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

    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void loopReachesTheTitle() throws Exception {
        assertTrue("loop thread runs", ((Thread) field("gameThread")).isAlive());
        assertEquals(Boolean.TRUE, field("gameOver2"));
        assertEquals("title set up by the loop", Boolean.TRUE, field("canBack"));
    }

    @Test
    public void startWritesDefaultOptions() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("ropt", false);
        byte[] options = rs.getRecord(1);
        rs.closeRecordStore();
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
    public void listenerStopsOnlyTheCurrentSound() throws Exception {
        InvocationHandler none = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return null;
            }
        };
        Player current = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, none);
        Player old = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, none);
        Object loaded = field("paused2");
        Object sound = field("currentSound");
        try {
            set("paused2", Boolean.TRUE);
            set("currentSound", Integer.valueOf(5));
            GameScreen.player = current;
            MediaListener listener = new MediaListener();
            listener.playerUpdate(old, PlayerListener.END_OF_MEDIA, null);
            assertSame("an old player's end is ignored", current, GameScreen.player);
            listener.playerUpdate(current, PlayerListener.STARTED, null);
            assertSame(current, GameScreen.player);
            listener.playerUpdate(current, PlayerListener.END_OF_MEDIA, null);
            assertNull(GameScreen.player);
            assertEquals(Integer.valueOf(-1), field("currentSound"));
        } finally {
            set("paused2", loaded);
            set("currentSound", sound);
            GameScreen.player = null;
        }
    }
}
