/*
 * Walks the menu with RIGHT, LEFT and keys 4 and 6, reading the current item from the third drawn
 * string. It then picks Help with FIRE and About with the Select command.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 2: LEFT/RIGHT (or 4/6) move through the items, wrapping at both ends; FIRE or t.8 picks. */
public class MenuTest {

    private static String item() {
        return GameHost.shown().get(2);
    }

    @Test
    public void movesWrapsAndPicks() {
        GameHost.start();
        // Starting on t.15, the i-th RIGHT shows items[i % 5], so the fifth press (5 % 5 = 0) is
        // back on t.15.
        String[] items = {"t.15", "t.16", "t.19", "t.20", "t.21"};
        for (int i = 1; i <= 5; i++) {
            GameHost.press(GameHost.key(Canvas.RIGHT));
            assertEquals(GameHost.text(items[i % 5]), item());
        }
        GameHost.press(GameHost.key(Canvas.LEFT));
        assertEquals("wraps at the first item", GameHost.text("t.21"), item());
        GameHost.press(Canvas.KEY_NUM6);
        assertEquals("wraps at the last item", GameHost.text("t.15"), item());
        // From t.15, two presses of 6 reach t.19 and one 4 returns to t.16.
        GameHost.press(Canvas.KEY_NUM6);
        GameHost.press(Canvas.KEY_NUM6);
        GameHost.press(Canvas.KEY_NUM4);
        assertEquals(GameHost.text("t.16"), item());

        GameHost.press(Canvas.KEY_NUM6);
        GameHost.press(GameHost.key(Canvas.FIRE));
        assertEquals("FIRE picks Help", 3, ShooterMidlet.gameState);
        // Here 5 leaves Help back to the menu, still on Help, so a single 6 reaches About.
        GameHost.press(Canvas.KEY_NUM5);
        GameHost.press(Canvas.KEY_NUM6);
        GameHost.command(ShooterMidlet.cmdSelect);
        // The extra wait gives the game's thread time to change state after the command.
        GameHost.sleep(200);
        assertEquals("t.8 picks About", 5, ShooterMidlet.gameState);
    }
}
