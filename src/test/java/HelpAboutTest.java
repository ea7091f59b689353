/*
 * Opens Help and About by setting menuIndex and pressing FIRE, then compares what the screen draws
 * with texts from the bundle. assertShows demands the exact list of drawn strings in order, so one
 * extra or missing string fails it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 4: Help shows t.23 to t.30, About t.31 to t.38 with the suite's version; FIRE or t.11 goes back. */
public class HelpAboutTest {

    private static void assertShows(String... keys) {
        String[] texts = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            texts[i] = GameHost.text(keys[i]);
        }
        assertEquals(Arrays.asList(texts), GameHost.shown());
    }

    @Test
    public void helpAndAboutAndBack() throws Exception {
        GameHost.start();
        // Index 2 is Help and 3 is About, in the order MenuTest walks: t.15, t.16, t.19, t.20,
        // t.21.
        ShooterMidlet.menuIndex = 2;
        GameHost.press(GameHost.key(Canvas.FIRE));
        assertShows("t.23", "t.24", "t.25", "t.26", "t.27", "t.28", "t.29", "t.30");
        assertTrue(GameHost.hasCommand(ShooterMidlet.cmdMenu));
        GameHost.press(GameHost.key(Canvas.FIRE));
        assertEquals(2, ShooterMidlet.gameState);
        assertTrue("the menu's command is back", GameHost.hasCommand(ShooterMidlet.cmdSelect));

        ShooterMidlet.menuIndex = 3;
        GameHost.press(GameHost.key(Canvas.FIRE));
        // The version is read from the same manifest that GameHost.start hands the host as its jad
        // properties.
        String version = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF"))
                .getMainAttributes().getValue("MIDlet-Version");
        // t.33 holds the property name itself, so the second drawn line must be t.32 followed by
        // that property's value.
        assertEquals("MIDlet-Version", GameHost.text("t.33"));
        assertEquals(GameHost.text("t.32") + version, GameHost.shown().get(1));
        assertEquals(7, GameHost.shown().size());
        // Help went back with FIRE; About goes back through the t.11 command.
        GameHost.command(ShooterMidlet.cmdMenu);
        assertEquals(2, ShooterMidlet.gameState);
        assertTrue(GameHost.hasCommand(ShooterMidlet.cmdSelect));
    }
}
