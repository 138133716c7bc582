import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to the sound player: when the current sound reaches its end or fails, it is stopped the
 * way GameScreen stops a sound, so the player is closed and no sound stays marked as playing.
 * Events of a player that was already replaced are ignored.
 */
final class MediaListener implements PlayerListener {
    public void playerUpdate(Player p, String event, Object data) {
        if ((END_OF_MEDIA.equals(event) || ERROR.equals(event)) && p == GameScreen.player) {
            GameScreen.stopSound();
        }
    }
}
