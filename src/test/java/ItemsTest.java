/*
 * Tests items by placing them on the plane or by shooting down the last plane of a formation, each
 * time in a fresh game with the sky cleared by calm. The game runs on its own thread, so every
 * change to its statics goes through betweenFrames. Results are awaited with waitFor, not asserted
 * at once. The waits tie kind 0 to the power shot, 1 to the wing planes, 2 to clearing every enemy
 * and 3 to points.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 7: a destroyed formation drops an item; extra lives at 8000 and 20000 points. */
public class ItemsTest {

    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    /**
     * Each test returns to the menu and starts a new game, so only the enemies it places itself
     * are in the sky.
     */
    @Before
    public void playInACalmSky() {
        GameHost.toMenu();
        GameHost.startGame();
        GameHost.calm();
    }

    /** The item of the kind, dropped onto the plane. */
    private static void pickUp(int kind) {
        // The item is set at the plane's whole-pixel position, 2 pixels right. itemActive goes
        // last, so the item turns on only after its kind and place are set.
        GameHost.betweenFrames(() -> {
            ShooterMidlet.itemKind = kind;
            ShooterMidlet.itemX = ShooterMidlet.playerX.getValue() + 2;
            ShooterMidlet.itemY = ShooterMidlet.playerY.getValue();
            ShooterMidlet.itemActive = 1;
        });
        GameHost.waitFor("the pick-up", () -> ShooterMidlet.itemActive == 0, 1000);
    }

    @Test
    public void formationDropsItsItem() {
        GameHost.betweenFrames(() -> {
            // A type-5 plane, worth 20 according to placeEnemy, 2 pixels right of the plane and 30
            // above, in the line of a straight shot.
            GameHost.placeEnemy(0, 5, 1, 2, -30);
            ShooterMidlet.enemyVariant[0] = 3;
            // formationCount 1 makes it the formation's last plane; variant 3 should give an item
            // of kind 3, as the next wait checks.
            ShooterMidlet.formationCount = 1;
            ShooterMidlet.formationActive = 1;
        });
        int score = ShooterMidlet.score;
        GameHost.press(GameHost.key(Canvas.FIRE));
        GameHost.waitFor("the last plane of the formation hit", () -> ShooterMidlet.enemyState[0] == 0, 2000);
        GameHost.waitFor("the item of the formation",
                () -> ShooterMidlet.itemActive == 1 && ShooterMidlet.itemKind == 3 && ShooterMidlet.formationActive == 0, 1000);
        // the item drifts down onto the plane: 500 points
        GameHost.waitFor("the pick-up", () -> ShooterMidlet.itemActive == 0, 3000);
        // The score must grow by 20 for the plane plus 500 for the item; from 0 it must reach
        // exactly 520.
        GameHost.waitFor("500 points", () -> ShooterMidlet.score == score + 20 + 500, 1000);
    }

    @Test
    public void powerShotWingsAndClearAll() {
        pickUp(0);
        GameHost.waitFor("the power-up", () -> ShooterMidlet.powerUp == 1, 1000);
        GameHost.waitFor("a power shot", () -> ShooterMidlet.bulletSprite[8] == 44, 2000);

        pickUp(1);
        GameHost.waitFor("both wing planes joined", () -> ShooterMidlet.wingAttached[0] == 1 && ShooterMidlet.wingAttached[1] == 1, 5000);
        GameHost.waitFor("a wing shot", () -> {
            for (int i = 8; i >= 0; i--) {
                if (ShooterMidlet.bulletActive[i] != 0 && ShooterMidlet.bulletSprite[i] == 42) {
                    return true;
                }
            }
            return false;
        }, 2000);

        int kills = ShooterMidlet.killCount;
        GameHost.betweenFrames(() -> {
            // Two small planes, 40 pixels to each side and 60 above. The kill count must rise by
            // exactly two when kind 2 is picked up.
            GameHost.placeEnemy(0, 0, 3, -40, -60);
            GameHost.placeEnemy(1, 0, 3, 40, -60);
        });
        pickUp(2);
        GameHost.waitFor("all enemies cleared",
                () -> ShooterMidlet.enemyState[0] + ShooterMidlet.enemyState[1] == 0 && ShooterMidlet.killCount == kills + 2, 1000);
    }

    @Test
    public void extraLivesAt8000And20000UpToNine() {
        // 7600 plus the item's 500 gives 8100, which crosses 8000.
        GameHost.betweenFrames(() -> ShooterMidlet.score = 7600);
        pickUp(3);
        GameHost.waitFor("a life at 8000", () -> ShooterMidlet.lives == 3, 1000);
        // A second pick-up at 8600 crosses nothing new, so lives stay at 3.
        pickUp(3);
        assertEquals("one life for 8000", 3, ShooterMidlet.lives);
        // 19600 + 500 = 20100 crosses 20000.
        GameHost.betweenFrames(() -> ShooterMidlet.score = 19600);
        pickUp(3);
        GameHost.waitFor("a life at 20000", () -> ShooterMidlet.lives == 4, 1000);
        // 39600 + 500 = 40100; no third threshold exists, so lives stay at 4.
        GameHost.betweenFrames(() -> ShooterMidlet.score = 39600);
        pickUp(3);
        assertEquals("no more after 20000", 4, ShooterMidlet.lives);

        // Crossing 8000 again with nine lives must not add a tenth life; bonusLevel going from 0
        // to 1 shows the crossing was still counted.
        GameHost.betweenFrames(() -> {
            ShooterMidlet.bonusLevel = 0;
            ShooterMidlet.lives = 9;
            ShooterMidlet.score = 7600;
        });
        pickUp(3);
        GameHost.waitFor("the bonus level", () -> ShooterMidlet.bonusLevel == 1, 1000);
        assertEquals(9, ShooterMidlet.lives);
    }
}
