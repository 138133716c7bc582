import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the game with GameMidlet.jad's properties, as the README's start with --propertiesjad
 * does (a start of its own: the property is read once, on the way to the first menu).
 */
public class MoreGamesTest {
    static final StringBuffer messages = new StringBuffer();

    @BeforeClass
    public static void startGame() throws Exception {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.append(title).append(' ').append(text).append('\n');
            }
        });
        MenuTest.start("--propertiesjad", "GameMidlet.jad");
        MenuTest.answer(MenuTest.LSOFT);
        MenuTest.until(() -> MenuTest.is("infoDismissable"));
        MenuTest.press(MenuTest.LSOFT);
        MenuTest.until(() -> MenuTest.is("menusReady") && MenuTest.menu() == 0);
    }

    @Test
    public void moreGamesRowShowsAndOpensTheJadsUrl() throws Exception {
        assertEquals("the more-games row follows new game", Arrays.asList(31, 3, 1, 16, 28, 33, 20, 19, 5), MenuTest.rows());
        MenuTest.select(16);
        assertTrue("the MIDlet asks the phone to open the URL",
                MenuTest.until(() -> messages.indexOf("http://localhost/more-games") >= 0));
        assertTrue("and ends", MenuTest.until(() -> MenuTest.field("gameThread") == null));
    }
}
