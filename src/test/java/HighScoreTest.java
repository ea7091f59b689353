/*
 * Stores 1234, then plays a game that ends at 1000, and demands that neither the static nor the
 * stored high score moved.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9's rule: the stored high score is kept unless a game beats it. */
public class HighScoreTest {

    @Test
    public void keptWhenNotBeaten() throws Exception {
        GameHost.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(1234);
        // With true the store is created if missing. On a new store the first added record gets id
        // 1, which storedHighScore reads.
        RecordStore store = RecordStore.openRecordStore("data", true);
        store.addRecord(bytes.toByteArray(), 0, 4);
        store.closeRecordStore();
        // The static is set to the same value so both sides agree before the game.
        ShooterMidlet.highScore = 1234;

        GameOverTest.gameOver(1000);
        assertEquals(1234, ShooterMidlet.highScore);
        assertEquals(1234, GameOverTest.storedHighScore());
    }
}
