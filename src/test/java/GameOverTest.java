/*
 * Plays games to their end and checks the high score in the record store "data" and on the menu.
 * gameOver and storedHighScore also serve HighScoreTest. The main test leaves through menu item 4
 * and comes back through GameHost.restart. That reset sets highScore to 0, so the score shown
 * after the restart can only come from the store.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Job 9: the game ends with no life left; a new high score is stored and shown, also after a new start, which draws its stage. */
public class GameOverTest {

    /**
     * openRecordStore with false needs the store to exist already. Record 1 is read back as one
     * big-endian int.
     */
    public static int storedHighScore() throws Exception {
        RecordStore store = RecordStore.openRecordStore("data", false);
        int value = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return value;
    }

    /** A game that ends with the score. */
    public static void gameOver(int score) {
        GameHost.startGame();
        GameHost.calm();
        // Zero lives and the score are set between frames, so the hit from shootPlayer ends the
        // game with exactly that score.
        GameHost.betweenFrames(() -> {
            ShooterMidlet.lives = 0;
            ShooterMidlet.score = score;
        });
        GameHost.shootPlayer();
        GameHost.waitFor("the game over", () -> ShooterMidlet.stagePhase == 4, 2000);
        // The game returns to the menu by itself after the game over; the long wait covers that.
        GameHost.waitForMenu(15000);
    }

    @Test
    public void newHighScoreIsStoredAndShown() throws Exception {
        GameHost.start();
        ShooterMidlet midlet = GameHost.midlet();
        midlet.log = "";
        gameOver(1234);
        GameHost.waitFor("the game-over tune", () -> midlet.log.contains("p2"), 20000);
        assertEquals(1234, storedHighScore());
        // On the menu the drawn strings are t.14, the high score, then the item, as StartTest
        // shows with 0; index 1 is the score.
        assertEquals("1234", GameHost.shown().get(1));

        ShooterMidlet.menuIndex = 4;
        GameHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
        GameHost.restart();
        assertEquals("1234", GameHost.shown().get(1));
        GameHost.startGame();
        // After the restart, a started stage must have resetScroll back at 0.
        assertEquals("the stage's background is drawn", 0, ShooterMidlet.resetScroll);
    }
}
