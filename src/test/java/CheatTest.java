/*
 * Tests the cheat code by typing it on the menu of one MIDlet started for the whole class. Each
 * test first returns to the menu through GameHost.toMenu, so the two tests share the game's static
 * state whatever order JUnit runs them in. The effect is checked three ways: the flag on the
 * screen, t.22 among the menu's drawn strings, and the lives after a hit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: * # 0 0 0 0 # toggles the mode in which no life is lost, shown on the menu as t.22. */
public class CheatTest {

    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    /**
     * GameHost.press holds each key 300 ms and then waits 200 ms, so every key spans several
     * frames and counts as one press.
     */
    private static void type(int... keys) {
        for (int key : keys) {
            GameHost.press(key);
        }
    }

    private static final int[] CODE = {Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0,
            Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND};

    @Test
    public void cheatCodeKeepsTheLives() {
        GameHost.toMenu();
        assertFalse(GameHost.shown().contains(GameHost.text("t.22")));
        // Typed with the flag off, the code turns it on.
        type(CODE);
        assertTrue(GameHost.screen.cheatCode);
        assertTrue(GameHost.shown().contains(GameHost.text("t.22")));

        GameHost.startGame();
        GameHost.calm();
        // After calm no enemy is left, so only the shot that shootPlayer stands on the plane can
        // hit it.
        GameHost.shootPlayer();
        GameHost.waitFor("the hit", () -> ShooterMidlet.playerMode == 1, 2000);
        // In PlayTest the same hit takes lives from 2 to 1, so 2 here means the hit cost nothing.
        assertEquals("no life lost", 2, ShooterMidlet.lives);
        GameHost.toMenu();
        // The same code typed again turns the mode off, so it toggles the flag rather than setting
        // it.
        type(CODE);
        assertFalse(GameHost.screen.cheatCode);
        assertFalse(GameHost.shown().contains(GameHost.text("t.22")));
    }

    @Test
    public void wrongKeyBreaksTheCode() {
        GameHost.toMenu();
        // The code with an extra 2 after the first 0 must not count, though all its own keys
        // appear in order.
        type(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM2, Canvas.KEY_NUM0,
                Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_POUND);
        assertFalse("a key out of the code", GameHost.screen.cheatCode);
        // Here a star comes where the closing pound is due, so the last two keys only begin the
        // code again.
        type(Canvas.KEY_STAR, Canvas.KEY_POUND, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0, Canvas.KEY_NUM0,
                Canvas.KEY_STAR, Canvas.KEY_POUND);
        assertFalse("a code key out of turn", GameHost.screen.cheatCode);
    }
}
