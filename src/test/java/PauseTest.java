/*
 * Pauses a running stage, first by command and then by the host showing another screen. It checks
 * that nothing moves while paused, then resumes and quits to the menu. assertStandsStill starts on
 * a frame boundary and samples the scroll and enemy slot 8. Half a second later, about five 100 ms
 * frames, both must be unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: t.9 pauses, t.10 resumes, t.11 quits; the host's hiding pauses, its start redraws the stage. */
public class PauseTest {

    private static void assertStandsStill() {
        GameHost.nextFrame();
        int scroll = ShooterMidlet.scrollOffset;
        // Slot 8 is where PlayTest finds the first wave's plane.
        int enemyY = ShooterMidlet.enemyY[8].value;
        GameHost.sleep(500);
        assertEquals(scroll, ShooterMidlet.scrollOffset);
        assertEquals(enemyY, ShooterMidlet.enemyY[8].value);
    }

    @Test
    public void pauseResumeQuitAndTheHost() throws Exception {
        GameHost.start();
        GameHost.startGame();
        // The test waits for a wave so that a moving enemy exists and standing still means
        // something.
        GameHost.waitFor("the first wave", () -> ShooterMidlet.activeEnemies > 0, 10000);
        assertEquals(GameHost.text("t.9"), ShooterMidlet.cmdPause.getLabel());
        GameHost.command(ShooterMidlet.cmdPause);
        assertStandsStill();
        assertTrue(GameHost.hasCommand(ShooterMidlet.cmdResume) && GameHost.hasCommand(ShooterMidlet.cmdMenu));
        assertEquals(GameHost.text("t.10"), ShooterMidlet.cmdResume.getLabel());

        // Resume is sent only after the pause's cool-down has run out.
        GameHost.waitFor("the pause's cool-down", () -> ShooterMidlet.menuCooldown == 0, 2000);
        GameHost.command(ShooterMidlet.cmdResume);
        int scroll = ShooterMidlet.scrollOffset;
        // 300 ms is about three frames, enough for the scroll to advance.
        GameHost.sleep(300);
        assertTrue("moves again", ShooterMidlet.scrollOffset > scroll);
        assertTrue(GameHost.hasCommand(ShooterMidlet.cmdPause));

        // the host shows another screen, then starts the MIDlet again
        ShooterMidlet.display.setCurrent(new Form(""));
        // Making a Form current hides the canvas, and showingPause must turn to 1 as a result.
        GameHost.waitFor("the pause", () -> ShooterMidlet.showingPause == 1, 2000);
        assertStandsStill();
        // Calls startApp as the host does when it starts the MIDlet again; the stage must be
        // redrawn from scroll offset 0.
        MIDletBridge.getMIDletAccess(GameHost.midlet()).startApp();
        assertEquals("the stage redrawn from the top", 0, ShooterMidlet.scrollOffset);
        // The canvas is made current again before quitting through t.11.
        ShooterMidlet.display.setCurrent(GameHost.screen);

        assertEquals(GameHost.text("t.11"), ShooterMidlet.cmdMenu.getLabel());
        GameHost.command(ShooterMidlet.cmdMenu);
        assertEquals(2, ShooterMidlet.gameState);
        assertTrue(GameHost.hasCommand(ShooterMidlet.cmdSelect));
    }
}
