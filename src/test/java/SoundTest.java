import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 3: the Sound item turns the music on and off; the music plays through the host's media Manager. */
public class SoundTest {

    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    @Before
    public void menuWithMusicOn() {
        GameHost.toMenu();
        // gameMode 0 means music on and 1 means off. Each test starts from on, at the Sound item.
        ShooterMidlet.gameMode = 0;
        ShooterMidlet.menuIndex = 1;
    }

    @Test
    public void soundItemFlipsAndTheMusicPlays() {
        // t.16 is shown while music is on, and t.18 while it is off.
        assertEquals(GameHost.text("t.16"), GameHost.shown().get(2));
        GameHost.press(GameHost.key(Canvas.FIRE));
        assertEquals(1, ShooterMidlet.gameMode);
        assertEquals(GameHost.text("t.18"), GameHost.shown().get(2));
        GameHost.press(GameHost.key(Canvas.FIRE));
        assertEquals(0, ShooterMidlet.gameMode);
        assertEquals(GameHost.text("t.16"), GameHost.shown().get(2));

        ShooterMidlet midlet = GameHost.midlet();
        // Cleared so the match starts at this game's first sound.
        midlet.log = "";
        GameHost.startGame();
        // the start jingle ends during play and the listener brings the background music back
        GameHost.waitFor("the background music", () -> midlet.log.startsWith("p1ue1p0"), 5000);
        // currentSound 0 and a STARTED player: the background music is playing.
        assertEquals(0, midlet.currentSound);
        assertEquals(Player.STARTED, midlet.player.getState());
    }

    @Test
    public void noSoundWhileMusicIsOff() {
        ShooterMidlet midlet = GameHost.midlet();
        midlet.log = "";
        GameHost.startGame();
        // the first player opens the host's synthesizer, which can outlast the take-off; once the
        // background music has started, no sound thread is left to start a player later
        GameHost.waitFor("the background music", () -> midlet.log.startsWith("p1ue1p0"), 20000);
        // A player must exist, so that turning the music off has one to stop.
        assertTrue(midlet.player != null);
        GameHost.toMenu();
        ShooterMidlet.menuIndex = 1;
        GameHost.press(GameHost.key(Canvas.FIRE));
        assertEquals(1, ShooterMidlet.gameMode);
        // Turning the music off drops the player, not just pauses it.
        assertNull("music stopped", midlet.player);

        midlet.log = "";
        GameHost.startGame();
        // 1.5 s of play including a loop, during which the log must stay empty.
        GameHost.press(Canvas.KEY_NUM0);
        GameHost.sleep(1500);
        assertEquals("", midlet.log);
        assertNull(midlet.player);
    }
}
