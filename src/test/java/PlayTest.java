/*
 * Plays stage 1 from take-off through the first wave, the controls, a kill, a loop and a lost
 * life, then checks a large plane entering from the bottom. Both tests share one MIDlet and each
 * starts from the menu. Positions are read in whole pixels through FixedPoint.getValue, which
 * drops the 16 fraction bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: take-off, the stage's waves, moving, firing, looping, and a life lost to an enemy shot. */
public class PlayTest {

    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    private static int x() {
        return ShooterMidlet.playerX.getValue();
    }

    private static int y() {
        return ShooterMidlet.playerY.getValue();
    }

    @Test
    public void playAStage() {
        GameHost.toMenu();
        ShooterMidlet.menuIndex = 0;
        GameHost.press(GameHost.key(Canvas.FIRE));
        // playerMode 2 at step 2 is the take-off under way; the plane's y is recorded there.
        GameHost.waitFor("the take-off", () -> ShooterMidlet.playerMode == 2 && ShooterMidlet.playerStep == 2, 10000);
        int carrierY = y();
        GameHost.waitFor("the lift-off", () -> ShooterMidlet.playerStep == 3, 10000);
        // Screen y grows downward, so a climb lowers y by more than 40 pixels.
        assertTrue("climbs the carrier", y() < carrierY - 40);
        GameHost.waitFor("the waves", () -> ShooterMidlet.stagePhase == 2, 20000);
        assertEquals(0, ShooterMidlet.playerMode);
        // stage 1 opens with a wave of small planes
        GameHost.waitFor("the first wave", () -> ShooterMidlet.activeEnemies > 0, 10000);
        // Slot 8 holding type 0 shows the stage opens with small planes.
        assertEquals(0, ShooterMidlet.enemyType[8]);
        GameHost.calm();

        int x = x();
        // RIGHT goes through its game action; 2 moves up and 7 moves down-left, so y falls for 2
        // and grows for 7.
        GameHost.hold(GameHost.key(Canvas.RIGHT), 500);
        assertTrue(x() > x);
        int y = y();
        GameHost.hold(Canvas.KEY_NUM2, 500);
        assertTrue(y() < y);
        x = x();
        y = y();
        GameHost.hold(Canvas.KEY_NUM7, 500);
        assertTrue(x() < x && y() > y);

        int score = ShooterMidlet.score;
        // A type-0 plane worth 10, 2 pixels right of the plane and 40 above it, for the shot fired
        // with 5.
        GameHost.betweenFrames(() -> GameHost.placeEnemy(0, 0, 3, 2, -40));
        GameHost.press(Canvas.KEY_NUM5);
        GameHost.waitFor("the hit", () -> ShooterMidlet.enemyState[0] == 0, 2000);
        GameHost.waitFor("the points", () -> ShooterMidlet.score == score + 10, 1000);

        // Key 0 spends one loop, leaving 2, and sets looping.
        GameHost.press(Canvas.KEY_NUM0);
        assertEquals("a loop spent", 2, ShooterMidlet.loops);
        assertEquals(1, ShooterMidlet.looping);

        // shootPlayer first waits for looping to return to 0, so the shot lands after the loop
        // ends.
        GameHost.shootPlayer();
        GameHost.waitFor("the life lost", () -> ShooterMidlet.lives == 1, 2000);
        // The plane reenters from y equal to the screen height, just past the bottom edge, and
        // flies up to a y between 101 and 105.
        GameHost.waitFor("flies in from the bottom", () -> ShooterMidlet.playerMode == 1 && y() == ShooterMidlet.height, 1000);
        GameHost.waitFor("the fly-in", () -> ShooterMidlet.playerStep == 3, 10000);
        assertTrue(y() <= 105 && y() > 100);
        GameHost.waitFor("the plane back in play", () -> ShooterMidlet.playerMode == 0, 2000);
    }

    @Test
    public void largePlaneRisesFromBelow() {
        GameHost.toMenu();
        GameHost.startGame();
        GameHost.calm();
        GameHost.betweenFrames(() -> {
            // A type-3 plane, made 25 by 19 with 8 hits. A second later it must still be alive and
            // above height - 5, and half a second after that higher still.
            GameHost.placeEnemy(0, 3, 0, 0, -100);
            ShooterMidlet.enemyWidth[0] = 25;
            ShooterMidlet.enemyHeight[0] = 19;
            ShooterMidlet.enemyHits[0] = 8;
        });
        GameHost.sleep(1000);
        assertEquals(1, ShooterMidlet.enemyState[0]);
        int y = ShooterMidlet.enemyY[0].getValue();
        assertTrue(y < ShooterMidlet.height - 5);
        GameHost.sleep(500);
        assertTrue(ShooterMidlet.enemyY[0].getValue() < y);
    }
}
