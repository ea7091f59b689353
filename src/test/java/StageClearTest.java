/*
 * Ends a stage on purpose by letting the spawner run at spawnStep 4 with the sky empty. It then
 * checks the bonus, the landing and the move to the next stage, and also the bonus for several
 * kill ratios. clearStage sets the counts the bonus is computed from; killRatioBonus triggers the
 * bonus again by setting stageStep back to 0.
 */
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 8: when the pattern table is done and the sky is empty, the bonus, the landing and the next stage. */
public class StageClearTest {

    @BeforeClass
    public static void start() {
        GameHost.start();
    }

    /** The pattern table done with kills of spawned, the sky empty. */
    private static void clearStage(int kills, int spawned) {
        GameHost.toMenu();
        GameHost.startGame();
        GameHost.calm();
        GameHost.betweenFrames(() -> {
            // spawnHold 0 undoes calm's hold so the spawner runs again. The score is zeroed so the
            // bonus can be read straight off it.
            ShooterMidlet.spawnHold = 0;
            ShooterMidlet.spawnStep = 4;
            ShooterMidlet.islandActive = 0;
            ShooterMidlet.killCount = kills;
            ShooterMidlet.spawnedCount = spawned;
            ShooterMidlet.score = 0;
        });
        GameHost.waitFor("the stage clear", () -> ShooterMidlet.stagePhase == 3 && ShooterMidlet.stageStep > 0, 2000);
    }

    @Test
    public void bonusLandingAndNextStage() {
        clearStage(10, 10);
        // 10 kills of 10 give 5000. The score must reach 5000 + 2 × 100 + 3 × 100 = 5500 from 0.
        GameHost.waitFor("the bonus", () -> ShooterMidlet.bonusPoints == 5000 && ShooterMidlet.score == 5000 + 2 * 100 + 3 * 100, 1000);
        GameHost.waitFor("the next stage's table", () -> ShooterMidlet.stage == 1, 1000);
        GameHost.waitFor("the landing", () -> ShooterMidlet.playerMode == 3 && ShooterMidlet.playerStep == 4, 20000);
        GameHost.waitFor("the next stage", () -> ShooterMidlet.stagePhase == 2, 30000);
        GameHost.waitFor("one loop more", () -> ShooterMidlet.loops == 4, 1000);
        GameHost.waitFor("the next stage's waves", () -> ShooterMidlet.activeEnemies > 0, 20000);
    }

    @Test
    public void killRatioBonus() {
        // Each case is kills, spawned, expected bonus: 19 of 20 gives 2000, 9 of 10 gives 1500, 1
        // of 2 gives 500, 0 of 3 gives 0.
        int[][] cases = {{19, 20, 2000}, {9, 10, 1500}, {1, 2, 500}, {0, 3, 0}};
        clearStage(cases[0][0], cases[0][1]);
        for (int[] c : cases) {
            GameHost.betweenFrames(() -> {
                // stageStep 0 makes the bonus run again with the new counts; stageStep > 0 marks
                // it done.
                ShooterMidlet.stageStep = 0;
                ShooterMidlet.killCount = c[0];
                ShooterMidlet.spawnedCount = c[1];
            });
            GameHost.waitFor("the bonus for " + c[0] + " of " + c[1], () -> ShooterMidlet.stageStep > 0 && ShooterMidlet.bonusPoints == c[2], 1000);
        }
    }
}
