import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts ShooterMidlet in MicroEmulator's headless host, one MIDlet per JVM, and plays it as a player does. */
public class GameHost {

    /**
     * Set at start and restart. Tests press keys, send commands and paint through it.
     */
    public static ShooterMidlet.GameScreen screen;

    public static void start() {
        // The system class loader loads the game from the test classpath, so tests read and write
        // its statics directly. The manifest supplies the JAD properties.
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad",
                new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath(), "ShooterMidlet"});
        screen = ShooterMidlet.screen;
        waitForMenu(10000);
    }

    public static ShooterMidlet midlet() {
        return (ShooterMidlet) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet again through the host's own start path, with fresh statics as in a new VM. */
    public static void restart() throws Exception {
        // Common keeps its instance in a private field, so reflection is needed to call
        // initMIDlet.
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        // Zeroed so that any high score shown after the restart must come from the record store.
        ShooterMidlet.highScore = 0;
        ((Common) common.get(null)).initMIDlet(true);
        screen = ShooterMidlet.screen;
        waitForMenu(10000);
    }

    public static String text(String key) {
        return ShooterMidlet.bundle.getText(key);
    }

    public static int key(int gameAction) {
        // Key codes differ between devices, so game actions are mapped to codes through the
        // screen.
        return screen.getKeyCode(gameAction);
    }

    /** Holds the key for a few frames: the game polls the keys once a 100 ms frame. */
    public static void press(int keyCode) {
        hold(keyCode, 300);
        // The gap after release lets a frame see the key up, so two presses in a row don't merge
        // into one hold.
        sleep(200);
    }

    public static void hold(int keyCode, long millis) {
        screen.keyPressed(keyCode);
        sleep(millis);
        screen.keyReleased(keyCode);
    }

    public static void command(Command command) {
        // Calls the listener directly, with the screen as the source, as the host would.
        screen.commandAction(command, screen);
        sleep(200);
    }

    public static boolean hasCommand(Command command) {
        try {
            // getCommands is reached by reflection and lists the commands currently on the screen.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            return ((Vector) commands.invoke(screen)).contains(command);
        } catch (InvocationTargetException e) {
            // the game's thread changed the commands while the host listed them: list them again
            if (e.getCause() instanceof ArrayIndexOutOfBoundsException) {
                return hasCommand(command);
            }
            throw new RuntimeException(e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** The strings that the screen draws when the host paints it. */
    public static List<String> shown() {
        final List<String> strings = new ArrayList<String>();
        // Only drawString is recorded, in draw order. Images and fills are dropped, so the indexes
        // used in tests count strings only.
        screen.paint(new Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                strings.add(str);
            }

            public void drawImage(Image img, int x, int y, int anchor) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void setColor(int rgb) {
            }
        });
        return strings;
    }

    public static void toMenu() {
        // State 2 is the main menu. From any other state, the t.11 command goes back to it.
        if (ShooterMidlet.gameState != 2) {
            command(ShooterMidlet.cmdMenu);
        }
        waitForMenu(5000);
    }

    /** The main menu with its Select command, which the game's thread adds after it sets the state. */
    public static void waitForMenu(long millis) {
        waitFor("the main menu", () -> ShooterMidlet.gameState == 2 && hasCommand(ShooterMidlet.cmdSelect), millis);
    }

    /** Waits until the next frame begins: the step in progress has finished. */
    public static void nextFrame() {
        // lastFrameTime changes once per frame. A frame that takes longer than 1 s fails the wait.
        long frame = ShooterMidlet.lastFrameTime;
        waitFor("a frame", () -> ShooterMidlet.lastFrameTime != frame, 1000);
    }

    /** Runs the change right after a frame, well before the next one. */
    public static void betweenFrames(Runnable change) {
        nextFrame();
        // About 20 ms into a 100 ms frame, so the change is complete before the game's next step
        // reads it.
        sleep(20);
        change.run();
    }

    /** No more waves, no enemy and no enemy shot in the sky. */
    public static void calm() {
        betweenFrames(() -> {
            // Stops new waves. StageClearTest sets it back to 0 so the table can finish.
            ShooterMidlet.spawnHold = 1;
            // Slots 0 to 8: nine enemies and nine enemy shots.
            for (int i = 8; i >= 0; i--) {
                ShooterMidlet.enemyState[i] = 0;
                ShooterMidlet.enemyShotActive[i] = 0;
            }
            // The counters are cleared with the slots so they agree with the now empty arrays.
            ShooterMidlet.activeEnemies = 0;
            ShooterMidlet.enemyShots = 0;
        });
    }

    /** An enemy shot standing on the plane. */
    public static void shootPlayer() {
        // The shot is placed only once the plane is in play and not looping.
        waitFor("the plane", () -> ShooterMidlet.playerState == 1 && ShooterMidlet.looping == 0, 10000);
        betweenFrames(() -> {
            ShooterMidlet.enemyShotActive[0] = 1;
            // Zero steps keep the shot still, so it is still on the plane when the game checks for
            // hits.
            ShooterMidlet.enemyShotStepX[0] = 0;
            ShooterMidlet.enemyShotStepY[0] = 0;
            // 6 px right and 4 px down from the plane, in raw units: 6 << 16 = 393216.
            ShooterMidlet.enemyShotX[0].value = ShooterMidlet.playerX.value + (6 << 16);
            ShooterMidlet.enemyShotY[0].value = ShooterMidlet.playerY.value + (4 << 16);
            ShooterMidlet.enemyShots = 1;
        });
    }

    /** A still enemy of the type in slot i, placed dx, dy from the plane. */
    public static void placeEnemy(int i, int type, int phase, int dx, int dy) {
        // Writes the game's statics directly. Callers run it inside betweenFrames, so no frame
        // sees a half-built enemy.
        ShooterMidlet.enemyState[i] = 1;
        ShooterMidlet.enemyType[i] = type;
        ShooterMidlet.enemyPhase[i] = phase;
        // Sprite 6 with an 11 by 10 box and one hit. Callers override the size and hits for bigger
        // types.
        ShooterMidlet.enemySprite[i] = 6;
        ShooterMidlet.enemyWidth[i] = 11;
        ShooterMidlet.enemyHeight[i] = 10;
        ShooterMidlet.enemyHits[i] = 1;
        // Type 5 is worth 20 and other types 10. ItemsTest and PlayTest check their score sums
        // against these values.
        ShooterMidlet.enemyScore[i] = type == 5 ? 20 : 10;
        ShooterMidlet.enemyStepX[i] = 0;
        ShooterMidlet.enemyStepY[i] = 0;
        ShooterMidlet.enemyTimer[i] = 1000;
        ShooterMidlet.enemyShootTimer[i] = 0;
        ShooterMidlet.enemyX[i].value = ShooterMidlet.playerX.value + (dx << 16);
        ShooterMidlet.enemyY[i].value = ShooterMidlet.playerY.value + (dy << 16);
        // Counted as spawned as well as active, so the stage's kill ratio stays consistent with
        // the slot.
        ShooterMidlet.activeEnemies++;
        ShooterMidlet.spawnedCount++;
    }

    /** From the menu's Start item to the end of the take-off. */
    public static void startGame() {
        // Index 0 is Start.
        ShooterMidlet.menuIndex = 0;
        press(key(Canvas.FIRE));
        // Up to 30 s, because the take-off plays out in real time.
        waitFor("the take-off", () -> ShooterMidlet.stagePhase == 2 && ShooterMidlet.playerMode == 0, 30000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so a condition that is already true
            // passes even with millis 0.
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of silently cutting the wait short.
            throw new RuntimeException(e);
        }
    }
}
