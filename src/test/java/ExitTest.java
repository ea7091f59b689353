import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Job 5: the Exit item ends the MIDlet and the host goes back to its launcher. */
public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        GameHost.start();
        ShooterMidlet midlet = GameHost.midlet();
        // Index 4 is Exit, the fifth menu item (t.21).
        ShooterMidlet.menuIndex = 4;
        GameHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
        // A null context shows the host no longer holds this MIDlet.
        assertTrue(MIDletBridge.getMIDletContext(midlet) == null);
    }
}
