/*
 * Watches the canvas buffer from a second thread while the host starts the MIDlet, then checks the
 * number of images and the first menu screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the host starts the MIDlet, the loading bar fills, then the main menu. */
public class StartTest {

    /**
     * The flag is volatile because the watcher thread writes it and the test thread reads it.
     */
    private volatile boolean barSeen;

    @Test
    public void loadingBarThenMainMenu() throws Exception {
        // The watcher polls pixel (1, 130) every millisecond until the menu's state 2, so a bar
        // drawn only briefly is still caught.
        Thread watcher = new Thread(() -> {
            int[] pixel = new int[1];
            while (ShooterMidlet.gameState != 2) {
                if (GameCanvas.buffer != null) {
                    GameCanvas.buffer.getRGB(pixel, 0, 1, 1, 130, 1, 1);
                    // getRGB gives ARGB, so alpha is masked off before comparing the colour.
                    barSeen |= (pixel[0] & 0xFFFFFF) == 0xB4B414;
                }
                GameHost.sleep(1);
            }
        });
        watcher.start();
        GameHost.start();
        watcher.join();
        assertTrue("the loading bar", barSeen);
        assertEquals(170, GameHost.screen.images.length);

        // The first menu draws t.14, a high score of 0 and the first item, t.15.
        assertEquals(GameHost.text("t.14") + ",0," + GameHost.text("t.15"), String.join(",", GameHost.shown()));
        assertTrue(GameHost.hasCommand(ShooterMidlet.cmdSelect));
        assertEquals(GameHost.text("t.8"), ShooterMidlet.cmdSelect.getLabel());
    }
}
