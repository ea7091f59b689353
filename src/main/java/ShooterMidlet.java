/*
 * Runs a vertically scrolling shooter as a MIDP application. The MIDlet keeps all game state in
 * static fields, and its inner GameScreen canvas owns a thread that polls keys every 100 ms and
 * runs one frame chosen by gameState: either a menu or text screen drawn in paint, or a stage
 * update. A stage frame advances the spawner, player, wing escorts, player shots, enemies, enemy
 * shots, item, effects, island and carrier in that fixed order, then renders the scrolled
 * background, sprites, HUD and queued text. Entities live in fixed pools of parallel arrays (nine
 * enemies, nine player shots, nine enemy shots, six effects, two wings), and their active flags
 * must stay in step with counters such as activeEnemies, enemyShots and effectCount. Positions are
 * FixedPoint values holding pixels shifted left by 16, moved by steps taken from the 16-entry
 * directions table. The high score is kept in a record store, and sounds are started on
 * short-lived threads through one Player at a time.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Game state is held in static fields so that the canvas thread, the sound threads and the command
 * callbacks all read and write the same values; the MIDlet lifecycle methods only show the canvas,
 * redraw on resume and exit.
 */
public class ShooterMidlet extends MIDlet {
    /**
     * startSound appends "p" and the sound id, playerUpdate appends "u" and, at end of media, "e"
     * and the id; the string only grows.
     */
    public String log = "";

    /**
     * Every command label and text-screen line is looked up by a "t.N" key; the bundle is loaded
     * once in the GameScreen constructor.
     */
    public static TextBundle bundle;

    /**
     * Separates the first startApp call, which shows the canvas, from later resume calls.
     */
    private boolean started = false;
	public static int spareValue = 0;
	/**
	 * Main menu cursor in the range 0..4; drawFrame wraps it at both ends, handleMenuInput acts on
	 * it and paint picks its label.
	 */
	public static int menuIndex;
	public static int stateFlag;
	public static int spareState = 0;
    public static Display display;
    public static GameScreen screen;
    public static int width;
    public static int height;
	public static int baseWidth;
	public static int baseHeight;
	//Input
	public static int currentKeys;
	/**
	 * currentKeys and previousKeys are the last two polls. heldKeys and pressedKeys are what game
	 * logic reads this frame, taken from the accumulators filled during the previous tick. From
	 * their uses, bit 1 moves up, 2 down, 4 left, 8 right, 16 fires or selects, and 32 starts a
	 * loop.
	 */
	public static int previousKeys;
	public static int heldKeys;
	public static int heldAccum;
	public static int pressedKeys;
	public static int pressedAccum;
	/**
	 * Shared generator, also advanced once per frame. Callers use (nextInt() >>> 1) % n: the
	 * unsigned shift clears the sign bit, so the result always falls in 0..n-1.
	 */
	public static Random random;
	public static long lastFrameTime;
	/**
	 * Title images copied from the canvas's first two loaded images in drawFrame; paint draws them
	 * on the main menu.
	 */
	public static Image[] images = new Image[2];
	/**
	 * The menu's second entry toggles this between 0 and 1. At 1 playSound returns at once; at 0
	 * only sound ids 0, 1 and 2 get through.
	 */
	public static int gameMode;
	public static int soundCue = 0;
	/**
	 * Indices into textTables queued by drawHud and drained by drawScreenText during renderStage;
	 * drawHud adds at most one entry per call and drawScreenText resets the size to zero.
	 */
	public static int[] drawQueue = new int[3];
	public static int drawQueueSize = 0;
	public static Font font;
    
	//Game thread
	public boolean running;
	
	//Sound/music
	public Player player;
	/**
	 * Id of the last sound started, used by playerUpdate to decide whether the background track
	 * should follow and by loopsForever to read its loop count.
	 */
	public int currentSound;
	/**
	 * Resource names under /sound/, indexed by the sound id given to playSound; id 0 is the
	 * looping track restarted after other sounds end.
	 */
	public static final String[] soundFiles = {
		"19_01_bgm.mid",
		"19_02_start.mid",
		"19_03_over.mid",
		"19_se_01_shot.mid",
		"19_se_04_loop_the_loop.mid",
		"19_se_02_blow_up.mid",
		"19_se_03_shoot_down.mid",
		"19_se_05_Power_Up.mid"
	};
	/**
	 * Count of sound ids, one per entry in soundFiles.
	 */
	private static final int soundCount = soundFiles.length;
	/**
	 * Passed to Player.setLoopCount for the same sound id: -1 repeats id 0 until it is stopped,
	 * and 1 plays every other sound once.
	 */
	public static int[] soundLoops = {-1, 1, 1, 1, 1, 1, 1, 1};
    		
	//Menu
	public static int menuCooldown = 0;
	/**
	 * The four soft commands are swapped in and out as the screen changes: Select on menus, Pause
	 * during play, Resume and Menu while paused.
	 */
	public static Command cmdPause;
	public static Command cmdResume;
	public static Command cmdMenu;
	public static Command cmdSelect;
    /**
     * Per-slot arrays that changeState(0) resets; the play code writes only slot 0 of slotTargets
     * and slotStates.
     */
    private boolean[] flagsOn = new boolean[4];
    private int[] slotTimers = new int[4];
    private int[] slotValues = new int[4];
    private int[] slotTargets = new int[4];
    private int[] slotStates = new int[4];
    private int[] slotExtras = new int[4];
    private boolean stateChanged = false;
    /**
     * Checked when the game is over: while it is 0 (and sound is not muted), the game-over sound
     * plays and the wait runs 80 frames instead of 40.
     */
    private int menuStep = 0;

    /**
     * When set, renderStage redraws the background buffer and restarts scrollOffset at zero before
     * drawing.
     */
    public static int resetScroll;
    /**
     * Grows by scrollSpeed on every world update; renderStage only uses it modulo the 24-pixel
     * tile height.
     */
    public static int scrollOffset;
    /**
     * Pixels per frame. The item, island, timed effects and carrier also move by this amount, so
     * they stay fixed to the scrolling background.
     */
    public static int scrollSpeed = 2;
    public static String text;
    public static FixedPoint scratchPoint = new FixedPoint();
    /**
     * Incremented once per tick. Bit 0 drives blinking of flashing enemies and the respawning
     * player, and the low two bits time autofire; it is reset on life loss and when a game starts.
     */
    public static int frameCount;
	/**
	 * 1 is the first tick, 2 the main menu, 3 and 5 the two text screens, 4 a stage in progress.
	 */
	public static int gameState;
	public static int stateStep;
	/**
	 * Stage flow read by updateStageScreen: 0 starts a new game, 1 is the intro with the carrier,
	 * 2 is play, 3 is the stage-clear tally and landing, 4 is game over, and any higher value
	 * returns to the menu.
	 */
	public static int stagePhase;
	public static int stageStep;
	/**
	 * Selects the HUD overlay in drawHud: 0 and 2 show nothing extra, 1 queues text table 0 with
	 * the stage number, 3 queues table 1 with the tally, and anything else queues table 2.
	 */
	public static int stageKind;
	public static int stageTimer;
	/**
	 * spawnedCount and killCount count the enemies this stage; stage clear turns them into a kill
	 * percentage and then zeroes them.
	 */
	public static int spawnedCount;
	public static int killCount;
	/**
	 * Bit i is set when wing i flies off at the end of a stage; the wing is relaunched when play
	 * resumes after the tally.
	 */
	public static int departedWings;
	/**
	 * Number of score-based extra lives already granted, from 0 to 2.
	 */
	public static int bonusLevel;
	public static int bonusPoints;
	/**
	 * Stage number 0..7; it selects the row of 11 entries in patternTable and wraps from 7 back to
	 * 0 after each clear.
	 */
	public static int stage = 0;
	/**
	 * 0 during play, 1 during the stage intro, 2 once the spawner has finished and the field is
	 * empty, 3 once the last life is lost; only 0 allows firing and loops.
	 */
	public static int sceneMode = 0;
	/**
	 * Offset into the fire-chance band of timings, read as timings[32 + waveLevel].
	 */
	public static int waveLevel = 0;
	public static int highScore = 0;
	public static int score = 0;
	/**
	 * formationActive is 1 while a five-enemy formation is alive and blocks a new one;
	 * formationCount counts its living members, formationFlip mirrors its path and formationRow is
	 * the y at which side-entering members appear.
	 */
	public static int formationActive  = 0;
	public static int formationFlip  = 0;
	public static int formationRow  = 0;
	public static int formationCount  = 0;
	/**
	 * 0 lets the spawner run, 1 halts it while the boss is alive, and 2 is set while a boss
	 * command waits for the island to leave.
	 */
	public static int spawnHold  = 0;
	/**
	 * Must equal the number of enemy slots with nonzero state; every path that claims or frees a
	 * slot adjusts it, and the spawner's end test waits for it to reach zero.
	 */
	public static int activeEnemies  = 0;
	/**
	 * Count of active enemy shot slots; shooters check it against the nine slots before firing.
	 */
	public static int enemyShots  = 0;
	/**
	 * Count of active effect slots; ramming and item bonuses need three free slots before they add
	 * their three timed sprites.
	 */
	public static int effectCount  = 0;
	/**
	 * shotsInFlight counts active player shots (any sprite other than 42) and wingShotsInFlight
	 * counts wing shots (sprite 42); updateBullets uses the sprite number to decide which counter
	 * to decrement.
	 */
	public static int shotsInFlight  = 0;
	public static int wingShotsInFlight  = 0;
	/**
	 * Spawner state: 0 initialises, 1 reads the next pattern id, 2 reads the next command, 3
	 * spawns enemies, 4 waits for the field to clear, and 5 or more idles.
	 */
	public static int spawnStep  = 0;
	/**
	 * patternId selects a 7-entry group in patternCmds, patternCmd is the command being spawned,
	 * patternDelay and patternTimer count frames before the next pattern and command, and
	 * patternIndex and commandIndex are the read positions.
	 */
	public static int patternId  = 0;
	public static int patternCmd  = 0;
	public static int patternDelay  = 0;
	public static int patternTimer  = 0;
	public static int patternIndex  = 0;
	public static int commandIndex  = 0;
	public static int spawnCount  = 0;
	public static int spawnTimer  = 0;
	/**
	 * While nonzero, updateStageScreen only redraws and no game state advances.
	 */
	public static int showingPause  = 0;
	/**
	 * 1 means the player can be hit and can fire, -1 is the blinking respawn rise, 0 is out of
	 * lives (which also stops the spawner), and -2 is used during carrier scenes.
	 */
	public static int playerState  = 0;
	/**
	 * 0 is normal control, 1 respawn, 2 launch from the carrier, 3 landing on the carrier; any
	 * other value leaves the player unmoved.
	 */
	public static int playerMode  = 0;
	public static int playerStep  = 0;
	public static int playerTimer  = 0;
	public static int playerStepX  = 0;
	public static int playerStepY  = 0;
	/**
	 * Set by the first item kind; switches the main shot to the wider sprite 44 with a 13 by 7 hit
	 * box.
	 */
	public static int powerUp  = 0;
	/**
	 * Spare lives: a new game starts with 2, score bonuses and nothing else add to them, capped at
	 * 9.
	 */
	public static int lives  = 0;
	/**
	 * Stock of loop-the-loops: 3 after resetGameState, one more per stage clear up to 7, one spent
	 * per loop.
	 */
	public static int loops = 0;   
	/**
	 * While nonzero, every collision check skips the player and the player cannot fire.
	 */
	public static int looping = 0;
	public static int playerFrame = 0;
	/**
	 * During a loop the player moves loopSpeed / 2 pixels vertically per frame, and loopDir (+1 or
	 * -1) is added to loopSpeed.
	 */
	public static int loopSpeed = 0;
	public static int loopDir = 0;
	/**
	 * The code assigns pixel values shifted left by 16 to value, for example 100 << 16 for y =
	 * 100.
	 */
	public static FixedPoint playerX = new FixedPoint();                                                 
	public static FixedPoint playerY = new FixedPoint();
	/**
	 * Two escort slots, 0 to the player's left and 1 to the right; wingStep is 0 to place, 1
	 * homing in, 2 attached, 3 flying away.
	 */
	public static int[] wingActive = new int[2];
	public static int[] wingStep = new int[2];
	public static int[] wingFrame = new int[2];       
	/**
	 * Only attached wings fire, block shots and ram enemies.
	 */
	public static int[] wingAttached = new int[2];
	/**
	 * Shots in flight per wing, at most three each; the count drops when a wing shot hits or
	 * leaves the screen.
	 */
	public static int[] wingShots = new int[2];
	public static int[] wingStepX = new int[2];          
	public static int[] wingStepY = new int[2];
	/**
	 * Horizontal offset from the player's x when attached: -11 for wing 0 and 15 for wing 1.
	 */
	public static int[] wingOffsetX = new int[2];
	public static int[] wingSpare = new int[2];                
	public static FixedPoint[] wingX = new FixedPoint[2];
	public static FixedPoint[] wingY = new FixedPoint[2];
	/**
	 * Nine shot slots shared by the player and both wings; each slot has its own hit box.
	 */
	public static int[] bulletActive = new int[9];
	public static int[] bulletSprite = new int[9];
	public static int[] bulletSpare = new int[9];
	/**
	 * 0 for a player shot, otherwise the firing wing's index plus 1, so the hit or exit code can
	 * decrement that wing's wingShots.
	 */
	public static int[] bulletOwner = new int[9];
	public static int[] bulletHitW = new int[9];  
	public static int[] bulletHitH = new int[9];  
	public static FixedPoint[] bulletX = new FixedPoint[9];      
	public static FixedPoint[] bulletY = new FixedPoint[9];             
	/**
	 * 0 marks a free slot, 1 an active enemy, -1 an enemy flashing after a hit or a boss in its
	 * death sequence; -1 enemies cannot be hit by shots and are drawn every other frame.
	 */
	public static int[] enemyState = new int[9];
	/**
	 * Set from the spawn command: 0, 1 and 2 are small enemies with different movement, 3 a medium
	 * enemy, 4 the boss, 5 a formation member.
	 */
	public static int[] enemyType = new int[9];
	public static int[] enemySprite = new int[9];          
	public static int[] enemySpare = new int[9];
	public static int[] enemyVariant = new int[9];
	public static int[] enemyPhase = new int[9];                  
	public static int[] enemyWidth = new int[9];
	public static int[] enemyHeight = new int[9];
	/**
	 * Per-frame increments in the same shifted units as the positions; directions[d] times 80 is
	 * 4096 × 80 = 327680 = 5 << 16, that is 5 pixels per frame at full length.
	 */
	public static int[] enemyStepX = new int[9];
	public static int[] enemyStepY = new int[9];                  
	/**
	 * Meaning depends on type and phase: turns left, frames to the next leg, frames before a boss
	 * move ends, or a y offset for a dive trigger.
	 */
	public static int[] enemyTimer = new int[9];
	public static int[] enemyCounter = new int[9];        
	public static int[] enemyShootTimer = new int[9];
	public static int[] enemyFlash = new int[9];
	public static int[] enemyHits = new int[9];
	public static int[] enemyScore = new int[9];
	/**
	 * Direction index 0..15 into directions.
	 */
	public static int[] enemyAngle = new int[9];       
	public static FixedPoint[] enemyX = new FixedPoint[9];
	public static FixedPoint[] enemyY = new FixedPoint[9];                   
	/**
	 * Nine enemy shot slots, each moving by a fixed step chosen when spawned.
	 */
	public static int[] enemyShotActive = new int[9];                 
	public static int[] enemyShotStepX = new int[9];
	public static int[] enemyShotStepY = new int[9];
	public static FixedPoint[] enemyShotX = new FixedPoint[9];
	public static FixedPoint[] enemyShotY = new FixedPoint[9];
	/**
	 * Six effect slots: kind 0 is a two-frame explosion that stays in place, kind 1 a sprite that
	 * drifts with the background for a set number of frames.
	 */
	public static int[] effectActive = new int[6]; 
	public static int[] effectKind = new int[6];
	public static int[] effectSprite = new int[6];  
	public static int[] effectSpare = new int[6];
	public static int[] effectPhase = new int[6];  
	public static int[] effectX = new int[6];
	public static int[] effectY = new int[6];  
	public static int[] effectTimer = new int[6];
	/**
	 * At most one item exists at a time; itemKind 0..3 comes from the formation's variant, and
	 * itemSprite is 45 + kind × 2.
	 */
	public static int itemActive = 0;
	public static int itemX = 0;
	public static int itemY = 0;   
	public static int itemKind = 0;
	public static int itemSprite = 0;   
	/**
	 * The island reappears after random delays during play; spawner and stage conditions can
	 * switch it off while it waits.
	 */
	public static int islandActive = 0;                                 
	public static int islandFlag = 0;   
	public static int islandX = 0;   
	public static int islandY = 0;   
	public static int islandDelay = 0;   
	/**
	 * The carrier appears at stage start and stage clear; carrierPhase 0 places it, 1 parks it, 2
	 * scrolls it into place, and 3 or more scrolls it away.
	 */
	public static int carrierActive = 0;
	public static int carrierPhase = 0;
	public static int carrierTimer = 0;
	public static int carrierX = 0;        
	public static int carrierY = 0;
	public static int carrierSpare = 0;                              
	private static final short[][] spritePairs = {{0, 0}, {0, 0, 8, 0}, {0, 0, 8, 0, 0, 8, 8, 8},
        {0, 0, 8, 0, 16, 0, 0, 8, 8, 8, 16, 8}, {0, 0, 8, 0, 16, 0, 0, 8, 8, 8, 16, 8, 0, 16, 8, 16, 16, 16},
        {0, 0, 8, 0, 16, 0, 24, 0, 0, 8, 8, 8, 16, 8, 24, 8, 0, 16, 8, 16, 16, 16, 24, 16}, {0, 0, 8, 0, 16, 0, 
		24, 0, 0, 8, 8, 8, 16, 8, 24, 8, 0, 16, 8, 16, 16, 16, 24, 16, 0, 24, 8, 24, 16, 24, 24, 24},
		{16, 0, 24, 0, 32, 0, 40, 0, 48, 8, 0, 8, 8, 8, 16, 8, 24, 8, 32, 8, 40, 8, 48, 8, 56, 8, 64, 8, 0, 
		16, 8, 16, 16, 16, 24, 16, 32, 16, 40, 16, 48, 16, 56, 16, 64, 16, 24, 24, 32, 24, 40, 24, 24, 32, 32, 32, 40, 32,
		24, 40, 32, 40, 40, 40, 32, 48}};
	/**
	 * Groups of seven entries, read at patternId × 7 + commandIndex until -1. From the spawner's
	 * handling, values 0..2 spawn bursts of small enemies, 3 a medium enemy, 4 the boss, and 5..8
	 * a formation whose variant is the value minus 5.
	 */
	public static final int[] patternCmds = {0, 0, 0, -1, 0, 0, 0, 1, 1, 1, -1, 0, 0, 0, 2, 2, 2, -1, 0, 0, 0, 3, 3, 3, -1, 0, 0, 0, 3, 1, 3, 0, 3,
		1, -1, 5, 0, -1, 0, 0, 0, 0, 6, 1, -1, 0, 0, 0, 0, 2, 2, 2, 4, -1, 0, 0, 0, 1, 2, -1, 0, 0, 0, 3, 0, 0, 0, -1, 0, 0, 3, 1, 1, 1, -1, 0, 0, 3, 
		2, 2, 2, -1, 0, 0, 5, -1, 0, 0, 0, 0, 0, 6, -1, 0, 0, 0, 0, 0, 7, -1, 0, 0, 0, 0, 0, 5, 1, 1, 1, -1, 0, 0, 6, 1, 1, 1, -1, 0, 0, 7, 1, 1, 
		1, -1, 0, 0, 8, -1, 0, 0, 0, 0, 0, 8, 0, 0, -1, 0, 0, 0, 8, 0, -1, 0, 0, 0, 0};
	/**
	 * Eleven entries per stage, read at stage × 11 + patternIndex: -1 ends the stage's spawning,
	 * -2 stops the island from returning, and any other value is a pattern id into patternCmds.
	 */
	public static final int[] patternTable = {0, 0, 15, 1, -2, 2, -1, 0, 0, 0, 0, 0, 1, 16, 9, -2, 2, -1, 0, 0, 0, 0, 1, 4, 14, 4, 1, 
		-2, 7, -1, 0, 0, 0, 19, 15, 19, 16, 19, 19, -2, 2, -1, 0, 0, 1, 1, 14, 1, 1, 8, 8, 1, -2, 2, -1, 0, 3, 17, 4, 4, 5, 2, -2, 2, -1, 0, 18, 3, 14, 3, 18,
		3, 17, 3, -2, 2, -1, 4, 4, 1, 1, 3, 4, 2, -2, 7, -1, 0};
	/**
	 * Read in bands of eight: 0..7 give frames between patterns and commands, 8..15 frames between
	 * enemies in a burst, 16..23 burst sizes, 24..31 four (x, y) gun offsets for the boss, and
	 * 32..39 the fire chance out of 16 selected by waveLevel.
	 */
	public static final int[] timings = {32, 40, 40, 40, 40, 48, 48, 48, 5, 5, 7, 7, 7, 9, 9, 9, 3, 3, 4, 
		4, 4, 4, 5, 5, 18, 14, 34, 14, 51, 14, 34, 34, 0, 2, 5, 7, 9, 10, 12,
		14, 600, 2000, 3500, 5000, 7000, 8000, 9000, 0};
	/**
	 * Pairs of (direction, frames) for formation members, read from enemyVariant × 18 +
	 * enemyCounter × 2.
	 */
	public static final int[] movePath = {4, 15, 6, 3, 8, 3, 10, 3, 12, 3, 14, 3, 0, 3, 2, 3, 4, 45, 4, 22, 6, 
		1, 8, 1, 10, 1, 12, 18, 10, 1, 8, 1, 6, 1, 4, 55, 8, 9, 7, 7, 6, 5, 5, 3, 
		4, 2, 3, 3, 2, 5, 1, 7, 0, 20, 0, 23, 4, 20, 8, 16, 12, 15, 0, 10, 4, 10, 8, 
		7, 12, 5, 0, 30};
	/**
	 * Sixteen (dy, dx) vectors of length 4096, stepping clockwise in 22.5 degree steps from
	 * straight up: index 4 is right, 8 down, 12 left. Scaled by 80 they give 5 pixels per frame,
	 * by 48 3 pixels, shifted left 6 4 pixels, and shifted left 7 8 pixels.
	 */
	public static final int[][] directions = {{-4096, 0}, {-3784, 1568}, {-2896, 2896}, {-1568, 3784}, {0, 4096}, {1568, 3784}, {2896, 2896},
		{3784, 1568}, {4096, 0}, {3784, -1568}, {2896, -2896}, {1568, -3784}, {0, -4096}, {-1568, -3784}, {-2896, -2896}, {-3784, -1568}};
	/**
	 * Three text tables in the format that drawScreenText walks, queued by drawHud according to
	 * stageKind.
	 */
	private static final int[][] textTables = {{36, 40, 52, 22, 18, 13, 32, 10, 34, -2, 12, 60, 130, 21, 10, 28, 29, -3, -3, -3, 28, 29,
			10, 16, 14, -2, 40, 80, 91, 27, 14, 10, 13, 34, -1}, {8, 32, 91, 28, 17, 24, 24, 29, 18, 23, 16, -3, 13, 24, 32, 23, -2, 40, 56, 52, 11, 24, 23, 
		30, 28, -2, 64, 66, 91, 25, 29, 28, -2, 12, 80, 91, -3, 36, 1, 0, 0, 38, -2, 84, 80, 91, 25, 29, 28, -2, 12, 92, 91, -3, 36, 1, 0, 0, 38, -2, 
		84, 92, 91, 25, 29, 28, -1}, {24, 50, 91, 16, 10, 22, 14, -3, 24, 31, 14, 27, -1}};

	/**
	 * Building GameScreen already starts the game thread; the canvas only becomes visible on the
	 * first startApp.
	 */
	public ShooterMidlet() {
		screen = new GameScreen();
		display = Display.getDisplay(this);
	}

	/**
	 * The first call shows the canvas. A later call (a resume) while gameState is 4 or more sets
	 * resetScroll, so the background buffer is rebuilt before the stage is redrawn.
	 */
	public void startApp() {
		if (!started) {
			started = true;
			display.setCurrent(screen);
		} else if (gameState >= 4) {
			resetScroll = 1;
			screen.renderStage();
		}
	}

	/**
	 * Pausing during play is handled by the canvas's hideNotify instead.
	 */
	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Both the menu's exit entry and the platform's destroy request end up in notifyDestroyed.
		exitGame();
	}

	public void exitGame() {
		notifyDestroyed();
	}

    /**
     * The game canvas: it runs the frame loop on its own thread, handles soft commands, and
     * listens to the sound Player for restarts and the end of media.
     */
    public class GameScreen extends GameCanvas implements Runnable, CommandListener, PlayerListener {
        private final ShooterMidlet midlet;

        public GameScreen() {
            // Kept so that inner code can reach the per-instance fields such as running, player
            // and menuStep.
            midlet = ShooterMidlet.this;
            baseWidth = GameCanvas.refWidth;
            baseHeight = GameCanvas.refHeight;
            width = baseWidth;
            height = baseHeight;

            try {
                // An IOException is swallowed here, so the command labels below depend on the
                // bundle having loaded.
                bundle = new TextBundle(ShooterMidlet.this, "/data/bundle.txt");
            } catch (IOException e) {
            }

            cmdPause = new Command(bundle.getText("t.9"), Command.OK, 1);
            cmdResume = new Command(bundle.getText("t.10"), Command.BACK, 1);
            cmdMenu = new Command(bundle.getText("t.11"), Command.OK, 2);
            cmdSelect = new Command(bundle.getText("t.8"), Command.BACK, 2);

            setCommandListener(this);
            random = new Random();
            // gameState 1 makes the first frame copy the title images and move to the menu.
            gameState = 1;
            stateStep = 0;
            // Read once from the record store; the game-over phase writes it back only when
            // beaten.
            highScore = loadHighScore();
            activeEnemies = 0;

            int i;
            // Every pooled position gets its own FixedPoint before the thread starts, so later
            // code can assign .value on any slot; firing later replaces some bullet entries with
            // copies.
            for (i = 8; i >= 0; i--) {
                enemyState[i] = 0;
                enemyX[i] = new FixedPoint();
                enemyY[i] = new FixedPoint();
            }

            for (i = 1; i >= 0; i--) {
                wingActive[i] = 0;
                wingAttached[i] = 0;
                wingShots[i] = 0;
                wingX[i] = new FixedPoint();
                wingY[i] = new FixedPoint();
            }

            shotsInFlight = 0;
            wingShotsInFlight = 0;

            for (i = 8; i >= 0; i--) {
                bulletActive[i] = 0;
                bulletX[i] = new FixedPoint();
                bulletY[i] = new FixedPoint();
            }

            enemyShots = 0;

            for (i = 8; i >= 0; i--) {
                enemyShotActive[i] = 0;
                enemyShotX[i] = new FixedPoint();
                enemyShotY[i] = new FixedPoint();
            }

            // Two collection requests before starting the thread, as loadImages and sound playback
            // do around their allocations.
            System.gc();
            System.gc();
            // running must be true before the thread starts, or run's loop exits at once.
            midlet.running = true;
            (new Thread(this)).start();
        }

        // Polls input and advances the game by one frame every 100 ms
        public void run() {
            // Images are loaded with a progress bar before the first frame, because drawFrame's
            // first case copies images 0 and 1.
            loadImages();
            font = this.graphics.getFont();
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, GameCanvas.screenWidth, height);

            // Sleeps 1 ms per pass and runs a frame only once 100 ms have passed since the last
            // one, so frames run at about ten per second at most.
            while (midlet.running) {
                try {
                    Thread.sleep(1L);
                } catch (Exception e) {
                }

                if (System.currentTimeMillis() - lastFrameTime >= 100L) {
                    lastFrameTime = System.currentTimeMillis();
                    // The game reads last tick's accumulators, and the poll below feeds the next
                    // tick, so logic sees each key one frame after it is polled.
                    heldKeys = heldAccum;
                    heldAccum = 0;
                    pressedKeys = pressedAccum;
                    pressedAccum = 0;
                    previousKeys = currentKeys;
                    currentKeys = pollKeyState();
                    // Marks keys that are down now but were up at the previous poll. For example,
                    // previous 0b0100 and current 0b0110 give (0b0010) & 0b0110 = 0b0010, only the
                    // newly pressed key.
                    pressedAccum |= (currentKeys ^ previousKeys) & currentKeys;
                    heldAccum |= currentKeys;

                    // Ticks down the lockout that pause and resume set, so Resume and Pause are
                    // ignored for 5 frames after either.
                    if (menuCooldown != 0) {
                        --menuCooldown;
                    }
                    ++frameCount;
                    // Advances the shared generator every frame, so the random draws depend on how
                    // long earlier screens ran.
                    random.nextInt();
                    // Any exception thrown while running the frame is dropped, so one failing
                    // frame does not end the loop.
                    try {
                        drawFrame(this.graphics);
                    } catch (Exception ie) {
                    }
                    System.gc();
                }
            }
        }

        private void drawFrame(Graphics g) {
            // updateStageScreen and drawHud translate the shared Graphics, so each frame first
            // undoes any translation and restores the full-screen clip.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            switch (gameState) {
                // One-time setup: copies the title images, adds Select and falls into the menu on
                // the next frame.
                case 1:
                    ++gameState;
                    stateStep = 0;

                    try {
                        ShooterMidlet.images[0] = super.images[0];
                        ShooterMidlet.images[1] = super.images[1];
                    } catch (Exception ignored) {
                    }

                    setCommandListener(this);
                    addCommand(cmdSelect);
                    break;
                // Main menu with five entries: bit 4 moves back and bit 8 forward, wrapping 0 to 4
                // and 4 to 0; bit 16 activates the entry.
                case 2:
                    if ((pressedKeys & 4) != 0 && --menuIndex < 0) {
                        menuIndex = 4;
                    }

                    if ((pressedKeys & 8) != 0 && ++menuIndex > 4) {
                        menuIndex = 0;
                    }

                    if ((pressedKeys & 16) != 0) {
                        handleMenuInput();
                    }

                    drawMenuFrame();
                    break;
                // Text screen: any of bits 16, 64 or 128 (mask 0xd0) returns to the menu through
                // handleMenuInput.
                case 3:
                    if ((pressedKeys & 0xd0) != 0) {
                        handleMenuInput();
                    }
                    drawMenuFrame();
                    break;
                case 4:
                    updateStageScreen();
                    break;
                case 5:
                    if ((pressedKeys & 0xd0) != 0) {
                        handleMenuInput();
                    }

                    drawMenuFrame();
                    break;
                default:
                    break;
            }

        }

        private void updateStageScreen() {
            // Stage drawing works in reference coordinates, so the origin moves to the canvas
            // offsets and the clip is set to the reference size.
            this.graphics.translate(GameCanvas.offsetX, GameCanvas.offsetY);
            this.graphics.setClip(0, 0, GameCanvas.refWidth, GameCanvas.refHeight);

            // While paused the stage is only redrawn; no timers, input or positions advance.
            if (showingPause != 0) {
                renderStage();
            } else {
                switch (stagePhase) {
                    case 0:
                        // changeState(1) runs the full new-game reset (score, lives, pools) before
                        // the intro starts.
                        changeState(1);
                        ++stagePhase;
                        break;
                    case 1:
                        switch (stageStep) {
                            case 0:
                                // Intro setup: the carrier appears, playerMode 2 runs the launch,
                                // stageKind 1 shows the stage banner, and spawnStep 5 keeps the
                                // spawner idle during the intro.
                                ++stageStep;
                                stageKind = 1;
                                sceneMode = 1;
                                playerState = -2;
                                spawnStep = 5;
                                carrierActive = 1;
                                carrierPhase = 0;
                                playerMode = 2;
                                playerStep = 0;
                                scrollOffset = 0;
                                resetScroll = 1;
                                break;
                            case 1:
                                // The launch sets carrierPhase 3, which scrolls the carrier off;
                                // once it is gone, play starts two frames later.
                                if (carrierActive == 0) {
                                    ++stageStep;
                                    stageTimer = 2;
                                }
                                break;
                            default:
                                // The island starts at islandY = height with a delay of 1, so the
                                // second update sees it below the screen and parks it at -48 with
                                // a random delay before its first appearance.
                                if (--stageTimer == 0) {
                                    ++stagePhase;
                                    stageStep = 0;
                                    sceneMode = 0;
                                    playerState = 1;
                                    spawnStep = 0;
                                    islandActive = 1;
                                    islandFlag = 0;
                                    islandDelay = 1;
                                    islandY = height;
                                }
                                break;
                        }

                        updateWorld();
                        renderStage();
                        break;

                    case 2:
                        // The loop leaves waveLevel at 7 on every play frame, so fire chances read
                        // timings[39].
                        waveLevel = 0;

                        for (int i = 0; i < 7; i++) {
                            ++waveLevel;
                        }

                        // Exceptions from the world update are dropped here so that the frame is
                        // still rendered.
                        try {
                            updateWorld();
                        } catch (Exception ignored) {
                        }

                        renderStage();

                        // sceneMode 2 (spawner finished and field empty) leads to the stage-clear
                        // phase; sceneMode 3 (out of lives) skips over it to game over.
                        if (sceneMode == 2) {
                            ++stagePhase;
                            stageStep = 0;
                            playerState = -2;
                            break;
                        }
                        if (sceneMode == 3) {
                            stagePhase += 2;
                            stageStep = 0;
                        }
                        break;

                    case 3:
                        switch (stageStep) {
                            case 0: {
                                ++stageStep;
                                stageKind = 3;
                                stageTimer = 1;
                                // Kill percentage with integer division. For example, 18 kills of
                                // 20 spawned gives 90, which falls in the 1500-point band; the
                                // lives and loops bonuses follow at 100 points each.
                                int ratio = killCount * 100 / spawnedCount;
                                if (ratio >= 100) {
                                    bonusPoints = 5000;
                                } else if (ratio >= 95) {
                                    bonusPoints = 2000;
                                } else if (ratio >= 90) {
                                    bonusPoints = 1500;
                                } else if (ratio >= 80) {
                                    bonusPoints = 1000;
                                } else if (ratio >= 50) {
                                    bonusPoints = 500;
                                } else if (ratio >= 20) {
                                    bonusPoints = 300;
                                } else if (ratio >= 1) {
                                    bonusPoints = 100;
                                } else {
                                    bonusPoints = 0;
                                }
                                addScore(bonusPoints);
                                addScore(lives * 100);
                                addScore(loops * 100);
                                if (++stage > 7) {
                                    stage = 0;
                                }
                                break;
                            }
                            case 1:
                                // After one frame the carrier is brought back; because stagePhase
                                // is 3, updateCarrier's phase 0 starts it at y = -136 scrolling
                                // down.
                                if (--stageTimer == 0) {
                                    ++stageStep;
                                    carrierActive = 1;
                                    carrierPhase = 0;
                                }
                                break;
                            case 2:
                                if (carrierActive == 0) {
                                    ++stageStep;
                                    stageTimer = 2;
                                }
                                break;
                            default:
                                // Returns to play for the next stage: counters reset, one loop is
                                // added up to 7, wings that left are relaunched from their start
                                // step, and the island is re-armed as at the first stage.
                                if (--stageTimer == 0) {
                                    --stagePhase;
                                    stageStep = 0;
                                    sceneMode = 0;
                                    playerState = 1;
                                    looping = 0;
                                    playerFrame = 0;
                                    playerMode = 0;
                                    playerStep = 0;
                                    stageKind = 0;
                                    spawnStep = 0;
                                    spawnedCount = 0;
                                    killCount = 0;
                                    if (loops < 7) {
                                        ++loops;
                                    }

                                    if (departedWings != 0) {
                                        for (int wing = 1; wing >= 0; wing--) {
                                            if ((departedWings & 1 << wing) != 0) {
                                                wingActive[wing] = 1;
                                                wingStep[wing] = 0;
                                                wingFrame[wing] = 2;
                                                wingAttached[wing] = 0;
                                                wingY[wing].value = -12 << 16;
                                            }
                                        }

                                        departedWings = 0;
                                    }

                                    islandActive = 1;
                                    islandFlag = 0;
                                    islandDelay = 1;
                                    islandY = height;
                                }
                                break;
                        }

                        updateWorld();
                        renderStage();
                        break;
                    case 4:
                        switch (stageStep) {
                            // Game over: the high score is saved if beaten, then stageStep jumps
                            // by 3 straight to the countdown, which is 80 frames with the
                            // game-over sound or 40 frames without.
                            case 0:
                                stageKind = 4;
                                if (score > highScore) {
                                    highScore = score;
                                    saveHighScore(highScore);
                                }

                                if (gameMode != 1 && midlet.menuStep == 0) {
                                    playSound(2);
                                    stageStep += 3;
                                    stageTimer = 80;
                                    midlet.slotTargets[0] = 2;
                                    midlet.slotStates[0] = 0;
                                    break;
                                }
                                stageStep += 3;
                                stageTimer = 40;
                                break;
                            case 1:
                                // Holds here only while a Player exists, is not in the STARTED
                                // state, and sound 2 was the last started.
                                if (isMusicPlaying() && midlet.currentSound == 2) {
                                    break;
                                }

                                ++stageStep;
                                break;
                            case 2:
                                // gameMode 2 gives a 5-frame wait, any other mode 20 frames.
                                if (gameMode == 2) {
                                    stageTimer = 5;
                                } else {
                                    stageTimer = 20;
                                }

                                ++stageStep;
                                break;
                            default:
                                if (--stageTimer == 0) {
                                    ++stagePhase;
                                    stageStep = 0;
                                }
                                break;
                        }

                        updateWorld();
                        renderStage();
                        break;
                    default:
                        // Back to the menu: changeState(0) resets the game and stops the sound,
                        // and the soft commands are switched to Select.
                        changeState(0);
                        removeCommand(cmdPause);
                        removeCommand(cmdMenu);
                        addCommand(cmdSelect);
                        break;
                }
            }

        }

        public boolean isMusicPlaying() {
            // True when a Player exists and its state is anything other than STARTED.
            return midlet.player != null && midlet.player.getState() != Player.STARTED;
        }

        private void drawHud() {
            // The HUD text is laid out in a 120-pixel-wide strip centred in the reference width;
            // if refWidth were 176, the strip would start at x 28.
            this.graphics.translate((GameCanvas.refWidth - 120) / 2, 0);

            switch (stageKind) {
                case 0:
                case 2:
                    break;
                case 1:
                    drawQueue[drawQueueSize++] = 0;
                    // Stage banner digit: sprite 130 + (8 - stage), so stage 0 draws sprite 138
                    // and stage 7 draws sprite 131.
                    this.drawSprite(130 + (8 - stage), 52, 60);
                    break;
                case 3:
                    drawQueue[drawQueueSize++] = 1;
                    // Tally: the kill percentage is drawn in three cells from the hundreds place,
                    // then the bonus and the lives and loops scores with their icons.
                    this.drawNumberDirect(40, 42, 130, killCount * 100 / spawnedCount, 100, 1);
                    this.drawSprite(128, 64, 42);
                    this.drawNumberDirect(32, 66, 130, bonusPoints, 1000, 1);
                    this.drawSprite(50, 12, 80);
                    this.drawNumberDirect(52, 80, 130, lives * 100, 1000, 1);
                    this.drawSprite(49, 12, 92);
                    this.drawNumberDirect(52, 92, 130, loops * 100, 1000, 1);
                    break;
                default:
                    drawQueue[drawQueueSize++] = 2;
                    break;
            }

            // The score and icons use full reference coordinates, so the strip translation is
            // undone and the clip saved here is restored after drawing.
            this.graphics.translate(-(GameCanvas.refWidth - 120) / 2, 0);
            int clipX = this.graphics.getClipX();
            int clipY = this.graphics.getClipY();
            int clipWidth = this.graphics.getClipWidth();
            int clipHeight = this.graphics.getClipHeight();
            // Seven digit cells from the millions place with min 10, so the tens and ones digits
            // are always drawn; a score of 0 shows as two zeros in the last two cells.
            this.drawNumberDirect(width - 56, 4, 91, score, 1000000, 10);

            for (int i = 0; i < lives; ++i) {
                // Life icons run 8 pixels apart from the bottom-left corner; loop icons mirror
                // them from the bottom-right.
                this.drawSprite(50, 2 + i * 8, height - 8);
            }

            for (int i = 0; i < loops; ++i) {
                this.drawSprite(49, width - 8 - i * 8 - 2, height - 8);
            }

            this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        private void drawSprites() {
            // Drawing order sets the layering: island, carrier, item, effects, enemies, player
            // shots, player, wings, then enemy shots on top.
            int i;
            if (islandActive != 0 && islandY != -48) {
                drawIsland(islandX, islandY);
            }

            if (carrierActive != 0) {
                drawCarrier(carrierX, carrierY);
            }

            if (itemActive != 0) {
                this.drawSprite(itemSprite, itemX, itemY);
            }

            for (i = 5; i >= 0; --i) {
                if (effectActive[i] != 0) {
                    this.drawSprite(effectSprite[i], effectX[i], effectY[i]);
                }
            }

            for (i = 8; i >= 0; --i) {
                // Enemies in state -1 and the player in state -1 are drawn only on odd frames,
                // which makes them blink.
                if (enemyState[i] != 0 && (enemyState[i] != -1 || (frameCount & 1) != 0)) {
                    this.drawSprite(enemySprite[i], enemyX[i].getValue(), enemyY[i].getValue());
                }
            }

            for (i = 8; i >= 0; --i) {
                if (bulletActive[i] != 0) {
                    this.drawSprite(bulletSprite[i], bulletX[i].getValue(), bulletY[i].getValue());
                }
            }

            try {
                if (playerState != 0 && (playerState != -1 || (frameCount & 1) != 0)) {
                    this.drawSprite(35 + playerFrame, playerX.getValue(), playerY.getValue());
                }
            } catch (Exception ignored) {
            }

            for (i = 1; i >= 0; --i) {
                if (wingActive[i] != 0) {
                    this.drawSprite(wingFrame[i], wingX[i].getValue(), wingY[i].getValue());
                }
            }

            for (i = 8; i >= 0; --i) {
                if (enemyShotActive[i] != 0) {
                    this.drawSprite(26, enemyShotX[i].getValue(), enemyShotY[i].getValue());
                }
            }
        }

        // Draws val digit by digit, skipping leading zeros above the min place
        private void drawNumberDirect(int x, int y, int base, int val, int div, int min) {
            // i turns to 1 at the first nonzero digit; digits above the min place are skipped
            // until then. x advances even for skipped digits, so numbers stay right-aligned in
            // fixed 8-pixel cells.
            int i = 0;
            int k;

            do {
                // val must stay below 10 × div so that each k is a single digit. Tracing val 57,
                // div 100, min 1: k = 0 is skipped, then 5 and 7 are drawn in the second and third
                // cells.
                k = val / div;

                if (i == 0 && div > min) {
                    if (k != 0) {
                        i = 1;
                        this.drawSpriteDirect(k + base, x, y);
                    }
                } else {
                    this.drawSpriteDirect(k + base, x, y);
                }

                x += 8;
                val -= k * div;
                div /= 10;
            } while (div != 0);
        }

        // Each queued table holds lines of x, y, sprite base and glyphs; -2 ends a line, -1 the table, -3 is a gap
        private void drawScreenText() {
            // Glyphs are placed inside the same centred 120-pixel strip as the HUD.
            this.graphics.translate((GameCanvas.refWidth - 120) / 2, 0);

            for (int i = 0; i < drawQueueSize; ++i) {
                int j = drawQueue[i];
                int k = 0;
                lines:
                while (true) {
                    // Each line starts with three values, x, y and the sprite base added to each
                    // glyph; x moves 8 pixels per entry, including -3 gaps.
                    int bx = textTables[j][k++];
                    int by = textTables[j][k++];
                    int sprite = textTables[j][k++];

                    while (true) {
                        int glyph = textTables[j][k++];
                        if (glyph == -1) {
                            break lines;
                        }

                        if (glyph == -2) {
                            break;
                        }

                        if (glyph != -3) {
                            this.drawSpriteDirect(glyph + sprite, bx, by);
                        }

                        bx += 8;
                    }
                }
            }

            // The queue is emptied after drawing, so drawHud must queue the table again on every
            // frame it should show.
            drawQueueSize = 0;
            this.graphics.translate(-(GameCanvas.refWidth - 120) / 2, 0);
        }

        private void drawBackground() {
            // Fills the background buffer with two rows of 24-pixel tiles using sprite 51, with
            // width / 24 + 2 columns; a width of 128 gives 7 columns, 168 pixels, more than enough
            // for the scrolled copy.
            for (int row = 0; row < 2; row++) {
                for (int column = 0; column < width / 24 + 2; column++) {
                    this.drawSpriteToBuffer(51, column * 24, row * 24);
                }
            }
        }

        private void drawCarrier(int x, int y) {
            this.drawSprite(25, x, y);
        }

        private void drawIsland(int x, int y) {
            this.drawSprite(29, x, y);
        }

        public void handleMenuInput() {
            switch (gameState) {
                case 2:
                    // Start: gameState goes from 2 to 4 with stagePhase 0, so the next frame runs
                    // the new-game reset; Pause replaces Select and sound 1 plays.
                    if (menuIndex == 0) {
                        gameState += 2;
                        stateStep = 0;
                        stagePhase = 0;
                        stateFlag = 0;
                        drawMenuBackground(this.graphics);
                        removeCommand(cmdSelect);
                        addCommand(cmdPause);
                        menuCooldown = 0;
                        playSound(1);
                    }

                    if (menuIndex == 1) {
                        // Toggles gameMode: 1 becomes 0, and 0 wraps to 1 and stops any playing
                        // sound.
                        --gameMode;
                        if (gameMode < 0) {
                            gameMode = 1;
                            stopAll();
                        }
                    }

                    if (menuIndex == 2) {
                        // Entries 2 and 3 open the text screens for gameState 3 and 5, which paint
                        // draws; the Menu command then leads back.
                        ++gameState;
                        removeCommand(cmdSelect);
                        addCommand(cmdMenu);
                    }

                    if (menuIndex == 3) {
                        gameState = 5;
                        removeCommand(cmdSelect);
                        addCommand(cmdMenu);
                    }

                    if (menuIndex == 4) {
                        // Exit goes through destroyApp, which calls notifyDestroyed.
                        this.midlet.destroyApp(true);
                    }
                    break;
                case 3:
                    // From either text screen, input or Select returns to the main menu with
                    // Select restored.
                    --gameState;
                    removeCommand(cmdMenu);
                    addCommand(cmdSelect);
                    break;
                case 5:
                    gameState = 2;
                    removeCommand(cmdMenu);
                    addCommand(cmdSelect);
                    break;
                default:
                    break;
            }

        }

        private void updateWorld() {
            // Order matters: new enemies are spawned and the player moves before collisions, and
            // shots are tested against enemy positions from before the enemies move this frame.
            scrollOffset += scrollSpeed;
            updateSpawner();
            updatePlayer();
            updateWings();
            updateBullets();
            updateEnemies();
            updateEnemyBullets();
            updateItem();
            updateEffects();
            updateIsland();
            updateCarrier();
        }

        public void renderStage() {
            // A pending reset rebuilds the tile buffer and restarts the scroll at zero.
            if (resetScroll != 0) {
                scrollOffset = 0;
                this.drawBackground();
                resetScroll = 0;
            }

            // Offset into the repeating 24-pixel background in the range 1..24; for example,
            // scrollOffset 50 gives 50 % 24 = 2 and 24 - 2 = 22.
            int scrollBg = 24 - scrollOffset % 24;
            this.drawScrollTiles(0, scrollBg, width, height, 0, 0);
            this.drawSprites();
            this.drawHud();
            this.drawScreenText();
            this.repaint();
            this.serviceRepaints();
        }

        private void drawMenuFrame() {
            // Menu and text screens are drawn entirely in paint, so a frame only requests and
            // waits for a repaint.
            this.repaint();
            this.serviceRepaints();
        }

        private void drawMenuBackground(Graphics g) {
            // Clears the screen and draws canvas image 169 at the origin, just before the stage
            // starts.
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xffffff);
            g.drawImage(super.images[169], 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        private void clearScreen(Graphics g) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(0xFFFFFF);
        }

        public void paint(Graphics g) {
            // The canvas's own painting runs first; the menu and text screens are drawn over it,
            // and nothing is added once running is false.
            super.paint(g);

            if (!midlet.running) {
                return;
            }

            switch (gameState) {
                case 2: {
                    clearScreen(g);
                    g.setColor(0xFFFFFF);
                    text = bundle.getText("t.14");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 63, Graphics.LEFT | Graphics.TOP);
                    text = String.valueOf(highScore);
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 83, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(ShooterMidlet.images[0], (GameCanvas.screenWidth - ShooterMidlet.images[0].getWidth()) / 2, 20, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(ShooterMidlet.images[1], (GameCanvas.screenWidth - ShooterMidlet.images[1].getWidth()) / 2, GameCanvas.screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM);
                    // Highlight bar 20 pixels tall at y 128 behind the selected entry's label,
                    // with the text drawn in black at y 129.
                    int y = 130;
                    g.setColor(0xB4B414);
                    g.fillRect(0, y - 2, GameCanvas.screenWidth, 20);
                    g.setColor(0);
                    if (menuIndex == 0) {
                        text = bundle.getText("t.15");
                    }
                    if (menuIndex == 1) {
                        if (gameMode == 0) {
                            text = bundle.getText("t.16");
                        }
                        else {
                            text = bundle.getText("t.18");
                        }
                    }
                    if (menuIndex == 2) {
                        text = bundle.getText("t.19");
                    }
                    if (menuIndex == 3) {
                        text = bundle.getText("t.20");
                    }
                    if (menuIndex == 4) {
                        text = bundle.getText("t.21");
                    }
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, y - 1, Graphics.LEFT | Graphics.TOP);
                    // When the canvas's cheatCode flag is set, an extra line from key t.22 appears
                    // at the bottom-left.
                    if (super.cheatCode) {
                        g.setColor(0xFFFFFF);
                        g.drawString(bundle.getText("t.22"), 0, GameCanvas.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    break;
                }
                case 3:
                    clearScreen(g);
                    g.setColor(0xFF0000);
                    text = bundle.getText("t.23");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 10, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFF00);
                    text = bundle.getText("t.24");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 35, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    text = bundle.getText("t.25");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 54, Graphics.LEFT | Graphics.TOP);
                    text = bundle.getText("t.26");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 70, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFF00);
                    text = bundle.getText("t.27");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 90, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    text = bundle.getText("t.28");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 106, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFF00);
                    text = bundle.getText("t.29");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 126, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0xFFFFFF);
                    text = bundle.getText("t.30");
                    g.drawString(text, (GameCanvas.screenWidth - font.stringWidth(text)) / 2, 142, Graphics.LEFT | Graphics.TOP);
                    break;
                case 5:
                    clearScreen(g);
                    text = bundle.getText("t.31");
                    g.drawString(text, 0, 15, Graphics.LEFT | Graphics.TOP);
                    // The key t.33 names an application property whose value is appended to the
                    // t.32 text.
                    text = bundle.getText("t.32") + midlet.getAppProperty(bundle.getText("t.33"));
                    g.drawString(text, 0, 40, Graphics.LEFT | Graphics.TOP);
                    text = bundle.getText("t.34");
                    g.drawString(text, 0, 57, Graphics.LEFT | Graphics.TOP);
                    text = bundle.getText("t.35");
                    g.drawString(text, 0, 74, Graphics.LEFT | Graphics.TOP);
                    text = bundle.getText("t.36");
                    g.drawString(text, 0, 94, Graphics.LEFT | Graphics.TOP);
                    text = bundle.getText("t.37");
                    g.drawString(text, 0, 111, Graphics.LEFT | Graphics.TOP);
                    text = bundle.getText("t.38");
                    g.drawString(text, 0, 131, Graphics.LEFT | Graphics.TOP);
                    break;
                default:
                    break;
            }
        }

        // The high score lives in record 1 of the "data" record store
        private int loadHighScore() {
            RecordStore store = null;
            int result;
            try {
                // The store is created if missing; an empty store gives 0, otherwise the first
                // four bytes of record 1 are read as a big-endian int.
                store = RecordStore.openRecordStore("data", true);
                if (store.getNumRecords() == 0) {
                    result = 0;
                } else {
                    byte[] record = store.getRecord(1);
                    result = new DataInputStream(new ByteArrayInputStream(record)).readInt();
                }
                store.closeRecordStore();
            } catch (Exception e) {
                // Any failure yields 0 and still tries to close a store that was opened.
                result = 0;
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
            }

            return result;
        }

        private void saveHighScore(int value) {
            RecordStore store = null;

            try {
                // The score is written as a 4-byte big-endian int into record 1.
                store = RecordStore.openRecordStore("data", true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                new DataOutputStream(stream).writeInt(value);
                byte[] data = stream.toByteArray();

                try {
                    store.setRecord(1, data, 0, data.length);
                } catch (InvalidRecordIDException e) {
                    // If record 1 does not exist yet, it is added; in a store with no records, RMS
                    // gives the first added record ID 1, so loadHighScore finds it.
                    store.addRecord(data, 0, data.length);
                }

                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
            }
        }

        private void loadImages() {
            try {
                System.gc();
                // Resource layout: an int image count, then for each image an int byte length
                // followed by that many bytes of encoded image data.
                DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/img/images.i"));
                this.images = new Image[in.readInt()];

                for (int i = 0; i < this.images.length; ++i) {
                    // Progress is drawn only from index 2 on, because drawLoading draws images 0
                    // and 1, which must already be decoded.
                    if (i > 1) {
                        drawLoading(i, this.images.length);
                    }
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    this.images[i] = Image.createImage(data, 0, data.length);
                }

                in.close();
                System.gc();
            } catch (Exception ex) {
                // On failure the stack trace is printed, and images decoded before the failure
                // stay in the array.
                ex.printStackTrace();
            }
        }

        public void drawLoading(int done, int total) {
            // Resets translation and clip, since this runs before the frame loop has set up any
            // drawing state.
            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
            this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics.drawImage(this.images[0], (GameCanvas.screenWidth - this.images[0].getWidth()) / 2, 20, Graphics.LEFT | Graphics.TOP);
            this.graphics.drawImage(this.images[1], (GameCanvas.screenWidth - this.images[1].getWidth()) / 2, GameCanvas.screenHeight - 10, Graphics.LEFT | Graphics.BOTTOM);
            this.graphics.setColor(0xB4B414);
            // Bar width grows with the number of images done, for example 176 × 50 / 170 = 51
            // pixels after 50 of 170 images.
            this.graphics.fillRect(0, 128, GameCanvas.screenWidth * done / total, 20);
            this.graphics.setColor(0xffffff);
            String label = bundle.getText("t.39");
            this.graphics.drawString(label, (GameCanvas.screenWidth - this.graphics.getFont().stringWidth(label)) / 2, 126, Graphics.LEFT | Graphics.BOTTOM);
            this.repaint();
            this.serviceRepaints();
        }

        private void addScore(int points) {
            // Score is capped at 9999999, the largest value that fits the seven HUD cells.
            score += points;
            if (score > 9999999) {
                score = 9999999;
            }

            // Extra lives at 8000 and 20000 points
            if (bonusLevel < 2) {
                int threshold;
                if (bonusLevel == 0) {
                    threshold = 8000;
                } else {
                    threshold = 20000;
                }

                // At most one life is granted per call. If a single call lifts the score from 7900
                // to 25000, the 8000 bonus comes now and the 20000 bonus on the next call that
                // adds points.
                if (score > threshold) {
                    ++bonusLevel;
                    if (lives < 9) {
                        ++lives;
                    }
                }
            }

        }

        // Maps the vector from one point to another to one of 16 directions
        private int aimIndex(int fromX, int fromY, int toX, int toY) {
            // Works on a 256-step circle: 0 is up, 64 right, 128 down, 192 left. dy is measured
            // upward (fromY - toY), matching the directions table.
            int[] diagonals = new int[]{2, 6, 14, 10};
            int[] octantBase = new int[]{0, 129, 1, 128, 65, 64, 192, 193};
            int dx = toX - fromX;
            int dy = fromY - toY;
            // Straight horizontal targets give 4 (right) or 12; a target at the same point also
            // gives 12. Straight vertical targets give 0 (up) or 8 (down).
            if (dy == 0) {
                return dx > 0 ? 4 : 12;
            }

            int quadrant = dy >= 0 ? 0 : 8;
            if (dy < 0) {
                dy = -dy;
            }

            if (dx == 0) {
                return quadrant;
            }

            int octant = dx >= 0 ? quadrant >>> 1 : quadrant >>> 1 | 8;
            if (dx < 0) {
                dx = -dx;
            }

            // Exact diagonals use the table: up-right 2, down-right 6, up-left 14, down-left 10.
            if (dx == dy) {
                return diagonals[octant >>> 2];
            }

            int index;
            // The shorter component is divided by the longer, so the fraction stays below one
            // octant; index records which octant and whether it is steeper or shallower than 45
            // degrees.
            if (dx < dy) {
                index = octant >>> 1;
                int swap = dx;
                dx = dy;
                dy = swap;
            } else {
                index = octant >>> 1 | 8;
            }

            // fraction is about 32 × short / long in 0..31. ratio << 16 has zero low bits, so only
            // ratio >>> 16 contributes to the five masked bits.
            int ratio = (dy << 16) / dx << 5;
            int fraction = (ratio >>> 16 | ratio << 16) & 31;
            int angle = octantBase[index >>> 1];
            int result;
            // An odd octantBase entry means the angle is counted backward from the base. For
            // example, (0,0) to (20,10): dx 20, dy 10 downward, index 10, base 64, fraction 16,
            // result 80.
            if ((angle & 1) != 0) {
                --angle;
                result = angle - fraction;
            } else {
                result = angle + fraction;
            }

            // Adding 8 and dividing by 16 rounds to the nearest of 16 sectors: 80 becomes 88 >>> 4
            // = 5, the direction just below right.
            return (result + 8 & 255) >>> 4;
        }

        private void updatePlayer() {
            switch (playerMode) {
                case 0: { //normal mode
                    playerStepX = 0;
                    playerStepY = 0;
                    // Each held direction moves 3 pixels per frame; if opposite keys are held
                    // together, right wins over left and down over up.
                    if ((heldKeys & 4) != 0) {
                        playerStepX = -3 << 16;
                    }

                    if ((heldKeys & 8) != 0) {
                        playerStepX = 3 << 16;
                    }

                    if ((heldKeys & 1) != 0) {
                        playerStepY = -3 << 16;
                    }

                    if ((heldKeys & 2) != 0) {
                        playerStepY = 3 << 16;
                    }

                    playerX.add(playerStepX);
                    playerY.add(playerStepY);

                    // A newly pressed loop key starts a loop only during normal play, when one is
                    // in stock and none is running.
                    if (looping == 0 && loops != 0 && sceneMode == 0 && (pressedKeys & 32) != 0) {
                        looping = 1;
                        --loops;
                        playerFrame = 0;
                        loopSpeed = -6;
                        loopDir = 1;
                        playEffect(4);
                    }

                    if (looping != 0) {
                        // loopSpeed runs from -6 up to 6 in steps on even frames, then turns and
                        // runs back to -6, where the loop ends. Dividing by 2 truncates toward
                        // zero, so -5 moves 2 pixels up and -1 does not move.
                        playerY.add(loopSpeed / 2 << 16);
                        if ((frameCount & 1) == 0) {
                            loopSpeed += loopDir;
                        }

                        if (loopDir > 0) {
                            if (loopSpeed == -1) {
                                playerFrame = 1;
                            } else if (loopSpeed == 0) {
                                playerFrame = 2;
                            } else if (loopSpeed == 6) {
                                loopDir = -loopDir;
                            }
                        } else if (loopSpeed == 0) {
                            playerFrame = 0;
                        } else if (loopSpeed == -6) {
                            looping = 0;
                        }
                    }

                    int x = playerX.getValue();
                    int y = playerY.getValue();
                    // Keeps the 15-pixel-wide ship within x 5..width - 20 and y 30..height - 15;
                    // this runs after the loop offset.
                    if (x < 5) {
                        playerX.value = 5 << 16;
                    }

                    if (x + 15 > width - 5) {
                        playerX.value = width - 5 - 15 << 16;
                    }

                    if (y < 30) {
                        playerY.value = 30 << 16;
                    }

                    if (y + 15 > height) {
                        playerY.value = height - 15 << 16;
                    }

                    // Fires on any fresh fire press and, whatever the keys, on every fourth frame,
                    // but never while looping, hit or outside normal play.
                    if (looping == 0 && playerState == 1 && sceneMode == 0 && ((frameCount & 3) == 0 || (pressedKeys & 16) != 0 || ((heldKeys & 16) != 0 && (frameCount & 3) == 0))) {
                        int maxWingShots = 3;
                        // Wing shots are capped at 3 in flight, or 6 when both wings are active
                        // and attached.
                        if (wingActive[0] != 0 && wingAttached[0] != 0 && wingActive[1] != 0 && wingAttached[1] != 0) {
                            maxWingShots = 6;
                        }

                        // All shots share nine slots, with at most 6 player shots; the first free
                        // slot is searched from index 8 down.
                        if (9 - (shotsInFlight + wingShotsInFlight) > 0 && shotsInFlight < 6 && wingShotsInFlight < maxWingShots) {
                            int slot = 8;
                            while (slot >= 0 && bulletActive[slot] != 0) {
                                --slot;
                            }

                            if (slot >= 0) {
                                bulletActive[slot] = 1;
                                bulletOwner[slot] = 0;
                                if (powerUp == 0) {
                                    bulletSprite[slot] = 43;
                                } else {
                                    bulletSprite[slot] = 44;
                                }

                                bulletY[slot] = playerY.copy();
                                int shotX = playerX.getValue();
                                // Normal shots start 3 pixels right of the ship with an 8 by 6 hit
                                // box; powered shots start 2 pixels right with 13 by 7.
                                if (powerUp == 0) {
                                    bulletX[slot].value = shotX + 3 << 16;
                                    bulletHitW[slot] = 8;
                                    bulletHitH[slot] = 6;
                                } else {
                                    bulletX[slot].value = shotX + 2 << 16;
                                    bulletHitW[slot] = 13;
                                    bulletHitH[slot] = 7;
                                }

                                ++shotsInFlight;
                                playEffect(3);
                            }

                            // Each attached wing with fewer than three shots out adds a narrow 1
                            // by 6 shot from 5 pixels right of the wing at the player's y, using
                            // the next free slot.
                            for (int wing = 1; wing >= 0; --wing) {
                                if (wingActive[wing] != 0 && wingAttached[wing] != 0 && wingShots[wing] < 3) {
                                    for (int shot = 8; shot >= 0; --shot) {
                                        if (bulletActive[shot] == 0) {
                                            bulletActive[shot] = 1;
                                            bulletOwner[shot] = wing + 1;
                                            bulletSprite[shot] = 42;
                                            bulletHitW[shot] = 1;
                                            bulletHitH[shot] = 6;
                                            bulletX[shot] = wingX[wing].copy();
                                            bulletX[shot].add(5 << 16);
                                            bulletY[shot] = playerY.copy();
                                            ++wingShots[wing];
                                            ++wingShotsInFlight;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 1: //respawn
                    // Respawn: 15 frames of waiting, then sound 1 and a rise of 2 pixels per frame
                    // from the bottom until y is 105 or less, then 2 frames later changeState(2)
                    // starts the protective loop.
                    if (playerStep == 0) {
                        ++playerStep;
                        playerTimer = 15;
                    } else if (playerStep == 1) {
                        --playerTimer;
                        if (playerTimer == 0) {
                            ++playerStep;
                            this.playSound(1);
                            this.midlet.slotTargets[0] = 1;
                            this.midlet.slotStates[0] = 0;
                        }
                    } else if (playerStep == 2) {
                        playerY.subtract(2 << 16);
                        if (playerY.getValue() <= 105) {
                            ++playerStep;
                            playerTimer = 2;
                        }
                    } else {
                        --playerTimer;
                        if (playerTimer == 0) {
                            this.changeState(2);
                            this.midlet.slotTargets[0] = 0;
                            this.midlet.slotStates[0] = 1;
                        }
                    }
                    break;
                case 2: //stage start
                    // Launch from the carrier: the ship is placed at the centre of x and y 95,
                    // then after 5 frames the carrier is sent away and the ship rises.
                    switch (playerStep) {
                        case 0:
                            ++playerStep;
                            playerFrame = 6;
                            playerTimer = 5;
                            playerX.value = (width - 15) / 2 << 16;
                            playerY.value = 95 << 16;
                            break;
                        case 1:
                            --playerTimer;
                            if (playerTimer == 0) {
                                ++playerStep;
                                playerTimer = 12;
                                carrierPhase = 3;
                                carrierTimer = 0;
                            }
                            break;
                        case 2:
                            // Rises 4 pixels per frame for 12 frames, then steps the frame down
                            // every 2 frames from 6 to 3: 18 frames, 72 pixels, from y 95 to y 23,
                            // before the loop starts.
                            playerY.subtract(4 << 16);
                            --playerTimer;
                            if (playerTimer == 0) {
                                if (playerFrame == 3) {
                                    ++playerStep;
                                    playerFrame = 0;
                                    loopSpeed = -6;
                                    loopDir = 1;
                                } else {
                                    playerTimer = 2;
                                    --playerFrame;
                                }
                            }
                            break;
                        default:
                            // The launch loop changes loopSpeed every frame from -6 up to 14 and
                            // back; at -2 the loop sound plays, and at -6 on the way back control
                            // returns and the banner is cleared.
                            playerY.add(loopSpeed / 2 << 16);
                            loopSpeed += loopDir;
                            if (loopDir > 0) {
                                if (loopSpeed == -2) {
                                    playerFrame = 1;
                                    playEffect(4);
                                } else if (loopSpeed == 0) {
                                    playerFrame = 2;
                                } else if (loopSpeed == 14) {
                                    loopDir = -loopDir;
                                }
                            } else if (loopSpeed == 0) {
                                playerFrame = 0;
                            } else if (loopSpeed == -6) {
                                playerMode = 0;
                                playerStep = 0;
                                stageKind = 0;
                            }
                            break;
                    }
                    break;
                case 3: { //end stage
                    // Landing is steered from the ship's centre point (x + 7, y + 5) toward the
                    // fixed point (60, 100) at 4 pixels per frame.
                    int x = playerX.getValue();
                    int y = playerY.getValue();
                    int dir;
                    switch (playerStep) {
                        case 0:
                            ++playerStep;
                            looping = 0;
                            playerFrame = 0;
                            break;
                        case 1:
                            // Once the centre's y is within 97..103, only horizontal motion
                            // continues, using the x component of one last aim.
                            if (96 < y + 5 && y + 5 < 104) {
                                ++playerStep;
                                dir = this.aimIndex(x + 7, y + 5, 60, 100);
                                playerStepX = directions[dir][1] << 6;
                            } else {
                                dir = this.aimIndex(x + 7, y + 5, 60, 100);
                                playerStepY = directions[dir][0] << 6;
                                playerStepX = directions[dir][1] << 6;
                                playerX.add(playerStepX);
                                playerY.add(playerStepY);
                            }
                            break;
                        case 2:
                            // Once the centre's x is within 57..63, the ship snaps to the centre
                            // of x and y 95, sitting on the carrier.
                            if (56 < x + 7 && x + 7 < 64) {
                                ++playerStep;
                                playerTimer = 5;
                                playerX.value = (width - 15) / 2 << 16;
                                playerY.value = 95 << 16;
                            } else {
                                playerX.add(playerStepX);
                            }
                            break;
                        case 3:
                            // After 5 frames the frame steps up from 3 to 6 every 2 frames, and
                            // after a last 2 frames the carrier is sent away.
                            --playerTimer;
                            if (playerTimer == 0) {
                                ++playerStep;
                                playerTimer = 2;
                                playerFrame = 3;
                            }
                            break;
                        case 4:
                            --playerTimer;
                            if (playerTimer == 0) {
                                if (playerFrame == 6) {
                                    ++playerStep;
                                    playerTimer = 2;
                                } else {
                                    playerTimer = 2;
                                    ++playerFrame;
                                }
                            }
                            break;
                        case 5:
                            --playerTimer;
                            if (playerTimer == 0) {
                                ++playerStep;
                                playerTimer = 12;
                                carrierPhase = 3;
                                carrierTimer = 0;
                                stageKind = 0;
                            }
                            break;
                        case 6:
                            // Same rise and loop as the launch, except the loop shows the stage
                            // banner from loopSpeed -2 and clears it at 0 on the way back.
                            playerY.subtract(4 << 16);
                            --playerTimer;
                            if (playerTimer == 0) {
                                if (playerFrame == 3) {
                                    ++playerStep;
                                    playerFrame = 0;
                                    loopSpeed = -6;
                                    loopDir = 1;
                                } else {
                                    playerTimer = 2;
                                    --playerFrame;
                                }
                            }
                            break;
                        default:
                            playerY.add(loopSpeed / 2 << 16);
                            loopSpeed += loopDir;
                            if (loopDir > 0) {
                                if (loopSpeed == -2) {
                                    playerFrame = 1;
                                    stageKind = 1;
                                    playEffect(4);
                                } else if (loopSpeed == 0) {
                                    playerFrame = 2;
                                } else if (loopSpeed == 14) {
                                    loopDir = -loopDir;
                                }
                            } else if (loopSpeed == 0) {
                                playerFrame = 0;
                                stageKind = 0;
                            } else if (loopSpeed == -6) {
                                playerMode = 0;
                                playerStep = 0;
                            }
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

        }

        private void updateWings() {
            // Wing positions are taken from the player's position before this frame's wing update;
            // updatePlayer has already moved the player.
            int px = playerX.getValue();
            int py = playerY.getValue();
            for (int i = 1; i >= 0; --i) {
                if (wingActive[i] != 0) {
                    switch (wingStep[i]) {
                        case 0:
                            // Wing 0 enters from x 0 and wing 1 from x 115, both at y -12, and
                            // they start homing on the next frame.
                            if (i == 0) {
                                wingX[i].value = 0;
                                wingOffsetX[i] = -11;
                            } else {
                                wingX[i].value = 115 << 16;
                                wingOffsetX[i] = 15;
                            }

                            wingY[i].value = -12 << 16;
                            wingFrame[i] = 2;
                            ++wingStep[i];
                            continue;
                        case 1: {
                            int wx = wingX[i].getValue();
                            int wy = wingY[i].getValue();
                            // A wing that is still homing is destroyed with an explosion while the
                            // player is in the -1 respawn state.
                            if (playerState == -1) {
                                wingActive[i] = 0;
                                this.spawnExplosion(wx - 4, wy - 3, 0);
                                continue;
                            }
                            // A wing attaches once its position is within 5 pixels of its slot
                            // beside the player on both axes.
                            if (px + wingOffsetX[i] - 5 < wx && wx < px + wingOffsetX[i] + 5 && py - 5 < wy && wy < py + 5) {
                                ++wingStep[i];
                                wingFrame[i] = 2;
                                wingAttached[i] = 1;
                                break;
                            }
                            if ((frameCount & 1) == 0) {
                                ++wingFrame[i];
                                if (wingFrame[i] == 10) {
                                    wingFrame[i] = 2;
                                }
                            }
                            // Homing re-aims every frame toward the slot and moves 8 pixels per
                            // frame, cycling frames 2..9 every other frame.
                            int dir = this.aimIndex(wx, wy, px + wingOffsetX[i], py);
                            wingStepY[i] = directions[dir][0] << 7;
                            wingStepX[i] = directions[dir][1] << 7;
                            wingX[i].add(wingStepX[i]);
                            wingY[i].add(wingStepY[i]);
                            continue;
                        }
                        // Attached: breaks to the code after the switch, which pins the wing to
                        // the player.
                        case 2:
                            break;
                        default: {
                            int wx = wingX[i].getValue();
                            int wy = wingY[i].getValue();
                            // A leaving wing flies straight until it is outside -11..width by
                            // -11..height, and then its slot is freed.
                            if (wy >= -11 && wy <= height && wx >= -11 && wx <= width) {
                                if ((frameCount & 1) == 0) {
                                    ++wingFrame[i];
                                    if (wingFrame[i] == 10) {
                                        wingFrame[i] = 2;
                                    }
                                }

                                wingX[i].add(wingStepX[i]);
                                wingY[i].add(wingStepY[i]);
                                continue;
                            }
                            wingActive[i] = 0;
                            continue;
                        }
                    }

                    // Attached wing follows the player and flies off when the stage's spawning is done
                    wingX[i].value = px + wingOffsetX[i] << 16;
                    wingY[i].value = py << 16;
                    // Wings fly off once the spawner has finished the stage's table and no enemies
                    // remain; spawner step 4 then waits for both wings to be gone before the stage
                    // is cleared.
                    if (spawnStep >= 4 && activeEnemies == 0) {
                        ++wingStep[i];
                        wingAttached[i] = 0;
                        departedWings |= 1 << i;
                        int dir;
                        if (i == 0) {
                            // Direction 13 is mostly left and slightly up, and 3 is mostly right
                            // and slightly up, so each wing leaves toward its own side.
                            dir = 13;
                        } else {
                            dir = 3;
                        }

                        wingStepY[i] = directions[dir][0] << 7;
                        wingStepX[i] = directions[dir][1] << 7;
                    }
                }
            }
        }

        private void updateBullets() {
            for (int i = 8; i >= 0; --i) {
                if (bulletActive[i] != 0) {
                    // Each shot can hit at most one enemy per frame; only enemies in state 1 are
                    // tested, so a flashing enemy cannot be hit again.
                    for (int e = 8; e >= 0; --e) {
                        if (enemyState[e] != 1) {
                            continue;
                        }
                        int bx = bulletX[i].getValue();
                        int by = bulletY[i].getValue();
                        int ex = enemyX[e].getValue();
                        int ey = enemyY[e].getValue();
                        // Axis-aligned overlap test in pixels; touching edges count as a hit.
                        if (ey + enemyHeight[e] < by || ey > by + bulletHitH[i] || ex + enemyWidth[e] < bx || ex > bx + bulletHitW[i]) {
                            continue;
                        }

                        --enemyHits[e];
                        if (enemyHits[e] <= 0) {
                            enemyState[e] = 0;
                            --activeEnemies;
                            ++killCount;
                            this.addScore(enemyScore[e]);
                            // The boss is not freed when its hits run out: it stays counted in
                            // activeEnemies in state -1 with phase 4, which starts its explosion
                            // sequence, so the stage cannot end until that finishes.
                            if (enemyType[e] == 4) {
                                enemyState[e] = -1;
                                ++activeEnemies;
                                enemyFlash[e] = 0;
                                enemyPhase[e] = 4;
                            } else if (enemyType[e] == 5) {
                                this.spawnExplosion(ex + (enemyWidth[e] - 18) / 2, ey + (enemyHeight[e] - 18) / 2, 0);
                                // Destroying the last formation member drops the item at its
                                // position, with the formation's variant as the item kind.
                                if (--formationCount == 0) {
                                    formationActive = 0;
                                    itemActive = 1;
                                    itemX = enemyX[e].getValue();
                                    itemY = enemyY[e].getValue();
                                    itemKind = enemyVariant[e];
                                    itemSprite = 45 + itemKind * 2;
                                }
                            } else if (enemyType[e] != 3) {
                                this.spawnExplosion(ex + (enemyWidth[e] - 18) / 2, ey + (enemyHeight[e] - 18) / 2, 0);
                            } else {
                                this.spawnExplosion(ex + (enemyWidth[e] - 18) / 2, ey + (enemyHeight[e] - 18) / 2, 1);
                            }
                        } else {
                            // A surviving enemy flashes with enemyFlash 2: updateEnemies holds it
                            // still for one frame and puts it back in state 1 on the next.
                            enemyState[e] = -1;
                            enemyFlash[e] = 2;
                        }

                        bulletActive[i] = 0;
                        // Shot counters are adjusted both here and when a shot leaves the top, so
                        // shotsInFlight, wingShotsInFlight and wingShots stay equal to the live
                        // shots.
                        if (bulletOwner[i] != 0) {
                            --wingShots[bulletOwner[i] - 1];
                        }

                        if (bulletSprite[i] != 42) {
                            --shotsInFlight;
                        } else {
                            --wingShotsInFlight;
                        }
                        break;
                    }

                    if (bulletActive[i] != 0) {
                        // Shots move up 8 pixels per frame and are freed once their hit box is
                        // fully above the top edge.
                        bulletY[i].add(-8 << 16);
                        if (bulletY[i].getValue() + bulletHitH[i] < 0) {
                            bulletActive[i] = 0;
                            if (bulletOwner[i] != 0) {
                                --wingShots[bulletOwner[i] - 1];
                            }

                            if (bulletSprite[i] != 42) {
                                --shotsInFlight;
                            } else {
                                --wingShotsInFlight;
                            }
                        }
                    }
                }
            }

        }

        private void updateEnemies() {
            int px = playerX.getValue();
            int py = playerY.getValue();

            for (int i = 8; i >= 0; --i) {
                if (enemyState[i] != 0) {
                    if (enemyState[i] == 1) {
                        // Collisions with the player are checked only when it is vulnerable: not
                        // looping and playerState 1.
                        if (looping == 0 && playerState == 1) {
                            int ex = enemyX[i].getValue();
                            int ey = enemyY[i].getValue();
                            // The player's hurt box is inset inside the 15 by 11 ship: x from px +
                            // 3 to px + 12 and y from py + 2 to py + 9.
                            if (ey + enemyHeight[i] >= py + 2 && ey <= py + 11 - 2 && ex + enemyWidth[i] >= px + 3 && ex <= px + 15 - 3) {
                                // changeState(3) takes its default branch: the player explodes,
                                // and a life is spent or the game ends.
                                this.changeState(3);
                                if (enemyType[i] == 5 && --formationCount == 0) {
                                    formationActive = 0;
                                }

                                if (enemyType[i] != 4) {
                                    enemyState[i] = 0;
                                    --activeEnemies;
                                    ++killCount;
                                    this.addScore(enemyScore[i]);
                                    if (enemyType[i] != 3) {
                                        this.spawnExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 0);
                                    } else {
                                        this.spawnExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 1);
                                    }
                                }
                                continue;
                            }

                            // An enemy that touches an attached wing destroys it and, unless it is
                            // the boss, is destroyed as well for its score plus 500 and three
                            // timed sprites, if three effect slots are free.
                            for (int wing = 1; wing >= 0; --wing) {
                                if (wingActive[wing] != 0 && wingAttached[wing] != 0) {
                                    int wx = wingX[wing].getValue();
                                    int wy = wingY[wing].getValue();
                                    if (ey + enemyHeight[i] >= wy && ey <= wy + 10 && ex + enemyWidth[i] >= wx && ex <= wx + 11) {
                                        wingActive[wing] = 0;
                                        this.spawnExplosion(wx - 4, wy - 3, 0);
                                        if (enemyType[i] == 5 && --formationCount == 0) {
                                            formationActive = 0;
                                        }

                                        if (enemyType[i] != 4) {
                                            enemyState[i] = 0;
                                            --activeEnemies;
                                            ++killCount;
                                            this.addScore(enemyScore[i]);
                                            this.addScore(500);

                                            if (6 - effectCount >= 3) {
                                                this.spawnTimedEffect(wx - 4, wy, 96, 20);
                                                this.spawnTimedEffect(wx + 4, wy, 91, 19);
                                                this.spawnTimedEffect(wx + 12, wy, 91, 18);
                                            }

                                            if (enemyType[i] != 3) {
                                                this.spawnExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 0);
                                            } else {
                                                this.spawnExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else if (enemyFlash[i] != 0) {
                        // While enemyFlash counts down, the enemy skips its movement; at zero it
                        // returns to state 1. A dying boss has enemyFlash 0 and falls through to
                        // its sequence.
                        if (--enemyFlash[i] != 0) {
                            continue;
                        }
                        enemyState[i] = 1;
                    }

                    // Types 0 and 2 share the final branch; types 1, 3, 4 and 5 each have their
                    // own.
                    if (enemyType[i] != 0 && enemyType[i] != 2) {
                        if (enemyType[i] == 1) {
                            int ex = enemyX[i].getValue();
                            int ey = enemyY[i].getValue();

                            if (enemyPhase[i] == 0) {
                                ++enemyPhase[i];
                                // Type 1 enters from the left (variant 0) aimed in directions
                                // 3..5, or from the right aimed in 11..13, at a random y in
                                // 20..height / 2 - 1.
                                enemyVariant[i] = (random.nextInt() >>> 1) % 2;
                                if (enemyVariant[i] == 0) {
                                    enemyX[i].value = -enemyWidth[i] << 16;
                                    enemyAngle[i] = (random.nextInt() >>> 1) % 3 + 3;
                                } else {
                                    enemyX[i].value = width << 16;
                                    enemyAngle[i] = (random.nextInt() >>> 1) % 3 + 11;
                                }

                                enemyY[i].value = (random.nextInt() >>> 1) % (height / 2 - 20) + 20 << 16;
                                enemySprite[i] = 2 + (enemyAngle[i] >>> 1);
                                enemyStepY[i] = directions[enemyAngle[i]][0] * 80;
                                enemyStepX[i] = directions[enemyAngle[i]][1] * 80;
                                // enemyTimer is the number of turns left (8..31); enemyCounter is
                                // the frames until the next turn, 5..14 at first and 2..3 after
                                // each turn; one shot is tried after 10..34 frames.
                                enemyTimer[i] = (random.nextInt() >>> 1) % 24 + 8;
                                enemyCounter[i] = (random.nextInt() >>> 1) % 10 + 5;
                                enemyShootTimer[i] = (random.nextInt() >>> 1) % 25 + 10;
                            } else {
                                if (enemyShootTimer[i] != 0 && ey < height) {
                                    --enemyShootTimer[i];
                                    // Fires a single aimed shot at the player's centre with
                                    // probability timings[32 + waveLevel] out of 16, if a shot
                                    // slot is free.
                                    if (enemyShootTimer[i] == 0 && (random.nextInt() >>> 1) % 16 < timings[32 + waveLevel] && enemyShots < 9) {
                                        int sx = ex + (enemyWidth[i] - 3) / 2;
                                        int sy = ey + (enemyHeight[i] - 3) / 2;
                                        this.spawnEnemyShot(sx, sy, this.aimIndex(sx + 1, sy + 1, px + 7, py + 5));
                                    }
                                }

                                if (enemyTimer[i] != 0 && --enemyCounter[i] == 0) {
                                    --enemyTimer[i];
                                    enemyCounter[i] = (random.nextInt() >>> 1) % 2 + 2;
                                    // turn is the aimed direction minus the current one. Variant 0
                                    // steps counter-clockwise when it exceeds 8, otherwise
                                    // clockwise; variant 1 steps counter-clockwise when it exceeds
                                    // -8.
                                    int turn = this.aimIndex(ex + enemyWidth[i] / 2, ey + enemyHeight[i] / 2, px + 7, py + 5) - enemyAngle[i];
                                    if (enemyVariant[i] == 0) {
                                        if (turn > 8) {
                                            --enemyAngle[i];
                                        } else {
                                            ++enemyAngle[i];
                                        }
                                    } else if (turn > -8) {
                                        --enemyAngle[i];
                                    } else {
                                        ++enemyAngle[i];
                                    }

                                    // Masking keeps the direction in 0..15, so 15 + 1 wraps to 0
                                    // and 0 - 1 to 15.
                                    enemyAngle[i] &= 15;
                                    enemySprite[i] = 2 + (enemyAngle[i] >>> 1);
                                    enemyStepY[i] = directions[enemyAngle[i]][0] * 80;
                                    enemyStepX[i] = directions[enemyAngle[i]][1] * 80;
                                }

                                enemyX[i].add(enemyStepX[i]);
                                enemyY[i].add(enemyStepY[i]);
                                // The off-screen test uses the position from before this frame's
                                // move.
                                if (ey < -enemyHeight[i] || ey > height || ex < -enemyWidth[i] || ex > width) {
                                    enemyState[i] = 0;
                                    --activeEnemies;
                                }
                            }
                        } else if (enemyType[i] == 3) {
                            if (enemyPhase[i] == 0) {
                                ++enemyPhase[i];
                                // Type 3 rises from the bottom on the half away from the player:
                                // with the player left of centre, x is width / 2 + 15 plus up to
                                // width / 2 - 31.
                                if (px + 7 < width / 2) {
                                    enemyX[i].value = (random.nextInt() >>> 1) % (width / 2 - 30) + width / 2 + 15 << 16;
                                } else {
                                    enemyX[i].value = (random.nextInt() >>> 1) % (width / 2 - 30) + 15 << 16;
                                }

                                enemyY[i].value = height << 16;
                                enemyTimer[i] = (random.nextInt() >>> 1) % 24 + 32;
                            } else if (enemyState[i] == 1) {
                                // Rises 1 pixel per frame; the first spread comes after 32..55
                                // frames and each later one 36..59 frames apart.
                                enemyY[i].subtract(1 << 16);
                                int ex = enemyX[i].getValue();
                                int ey = enemyY[i].getValue();
                                if (--enemyTimer[i] == 0) {
                                    enemyTimer[i] = (random.nextInt() >>> 1) % 24 + 36;

                                    if (9 - enemyShots >= 3) {
                                        int sx = ex + (enemyWidth[i] - 3) / 2;
                                        int sy = ey + (enemyHeight[i] - 3) / 2;
                                        int aim = this.aimIndex(sx + 1, sy + 1, px + 7, py + 5);
                                        // Three shots at the aimed direction and two directions
                                        // (45 degrees) to either side, fired only when three shot
                                        // slots are free.
                                        this.spawnEnemyShot(sx, sy, aim + 2 & 15);
                                        this.spawnEnemyShot(sx, sy, aim);
                                        this.spawnEnemyShot(sx, sy, aim - 2 & 15);
                                    }
                                }

                                if (ey < -enemyHeight[i] || ey > height || ex < -enemyWidth[i] || ex > width) {
                                    enemyState[i] = 0;
                                    --activeEnemies;
                                }
                            }
                        } else if (enemyType[i] == 4) {
                            int ex = enemyX[i].getValue();
                            int ey = enemyY[i].getValue();
                            switch (enemyPhase[i]) {
                                // Boss entry: the boss is centred above the top edge and descends
                                // 1 pixel per frame for 49..88 frames, with its first volley 20
                                // frames in.
                                case 0:
                                    enemyPhase[i] = 3;
                                    enemyStepY[i] = 1 << 16;
                                    enemyTimer[i] = (random.nextInt() >>> 1) % 40 + 49;
                                    enemyCounter[i] = 20;
                                    enemyX[i].value = (width - enemyWidth[i]) / 2 + 1 << 16;
                                    enemyY[i].value = -(enemyHeight[i] + 4) << 16;
                                    soundCue = 203;
                                    break;
                                case 1:
                                    // Climbs back out: with ey + height + 4 frames at 1 pixel up,
                                    // it ends at y = -(height + 4), just above the screen.
                                    enemyPhase[i] = 3;
                                    enemyStepY[i] = -1 << 16;
                                    enemyTimer[i] = ey + (enemyHeight[i] + 4);
                                    break;
                                case 2:
                                    // Hovers for 30..59 frames.
                                    enemyPhase[i] = 3;
                                    enemyStepY[i] = 0;
                                    enemyTimer[i] = (random.nextInt() >>> 1) % 30 + 30;
                                    break;
                                case 3:
                                    enemyY[i].add(enemyStepY[i]);
                                    if (--enemyTimer[i] == 0) {
                                        // When a move ends: a moving boss hovers next, a hovering
                                        // boss above the screen re-enters, and a hovering boss on
                                        // screen climbs out, which repeats descend, hover, climb
                                        // and hover.
                                        if (enemyStepY[i] != 0) {
                                            enemyPhase[i] = 2;
                                        } else if (ey < 0) {
                                            enemyPhase[i] = 0;
                                        } else {
                                            enemyPhase[i] = 1;
                                        }
                                    }

                                    // Every 15..29 frames, up to two volleys of three shots one
                                    // direction apart, each from a different random gun and each
                                    // needing three free shot slots.
                                    if (--enemyCounter[i] == 0) {
                                        enemyCounter[i] = (random.nextInt() >>> 1) % 15 + 15;
                                        int lastGun = -1;

                                        for (int volley = 1; volley >= 0; --volley) {
                                            if (9 - enemyShots >= 3) {
                                                int gun;
                                                do {
                                                    gun = (random.nextInt() >>> 1) % 4;
                                                } while (lastGun == gun);

                                                lastGun = gun;
                                                // Gun positions are read as (x, y) pairs from
                                                // timings[24 + gun × 2].
                                                int gx = ex + timings[24 + gun * 2];
                                                int gy = ey + timings[24 + gun * 2 + 1];
                                                int aim = this.aimIndex(gx + 1, gy + 1, px + 7, py + 5);
                                                this.spawnEnemyShot(gx, gy, aim + 1 & 15);
                                                this.spawnEnemyShot(gx, gy, aim);
                                                this.spawnEnemyShot(gx, gy, aim - 1 & 15);
                                            }
                                        }
                                    }
                                    break;
                                case 4:
                                    // Death sequence: explosions at fixed offsets over phases 4 to
                                    // 6, 6 frames apart; an argument of -1 to spawnExplosion plays
                                    // no sound.
                                    ++enemyPhase[i];
                                    enemyTimer[i] = 6;
                                    this.spawnExplosion(ex + 2, ey + 5, -1);
                                    this.spawnExplosion(ex + 46, ey + 5, 0);
                                    break;
                                case 5:
                                    if (--enemyTimer[i] == 3) {
                                        this.spawnExplosion(ex + 24, ey + 5, -1);
                                        this.spawnExplosion(ex + 24, ey + 32, 1);
                                    } else if (enemyTimer[i] == 0) {
                                        ++enemyPhase[i];
                                        enemyTimer[i] = 6;
                                        this.spawnExplosion(ex + 12, ey + 5, -1);
                                        this.spawnExplosion(ex + 24, ey + 14, -1);
                                        this.spawnExplosion(ex + 36, ey + 5, 0);
                                    }
                                    break;
                                case 6:
                                    if (--enemyTimer[i] == 4) {
                                        this.spawnExplosion(ex + 2, ey + 5, -1);
                                        this.spawnExplosion(ex + 46, ey + 5, -1);
                                        this.spawnExplosion(ex + 24, ey + 32, 1);
                                    } else if (enemyTimer[i] == 0) {
                                        ++enemyPhase[i];
                                        enemyTimer[i] = 6;
                                        this.spawnExplosion(ex + 24, ey + 2, -1);
                                        this.spawnExplosion(ex + 24, ey + 17, 1);
                                    }
                                    break;
                                default:
                                    // Once the last 6 frames pass, the slot is freed and spawnHold
                                    // returns to 0, which lets the spawner resume.
                                    if (--enemyTimer[i] == 0) {
                                        enemyState[i] = 0;
                                        --activeEnemies;
                                        spawnHold = 0;
                                        soundCue = 203;
                                    }
                                    break;
                            }
                        } else if (enemyPhase[i] == 0) {
                            // Formation members wait 1, 4, 7, 10 or 13 frames, then appear:
                            // variants 0 and 1 at a side edge at formationRow, variant 2 above the
                            // top and variant 3 below the bottom, on the side chosen by
                            // formationFlip.
                            if (--enemyTimer[i] == 0) {
                                if (enemyVariant[i] < 2) {
                                    if (formationFlip == 0) {
                                        enemyX[i].value = -enemyWidth[i] << 16;
                                    } else {
                                        enemyX[i].value = width << 16;
                                    }

                                    enemyY[i].value = formationRow << 16;
                                } else if (enemyVariant[i] == 2) {
                                    if (formationFlip == 0) {
                                        enemyX[i].value = 6 << 16;
                                    } else {
                                        enemyX[i].value = width - enemyWidth[i] - 6 << 16;
                                    }

                                    enemyY[i].value = -enemyHeight[i] << 16;
                                } else {
                                    if (formationFlip == 0) {
                                        enemyX[i].value = 6 << 16;
                                    } else {
                                        enemyX[i].value = width - enemyWidth[i] - 6 << 16;
                                    }

                                    enemyY[i].value = height << 16;
                                }

                                // Timer 1 with counter -1 makes the next frame read the first
                                // (direction, frames) pair.
                                enemyTimer[i] = 1;
                                enemyCounter[i] = -1;
                                ++enemyPhase[i];
                            }
                        } else {
                            if (--enemyTimer[i] == 0) {
                                // Each leg sets direction and frame count from movePath; when the
                                // counter reaches 10, the member is freed and the formation count
                                // drops.
                                if (++enemyCounter[i] < 10) {
                                    enemyAngle[i] = movePath[enemyVariant[i] * 18 + enemyCounter[i] * 2];
                                    if (formationFlip != 0) {
                                        // Flipping mirrors the path left to right: direction 4
                                        // (right) becomes 16 - 4 = 12 (left), and 0 stays 0.
                                        enemyAngle[i] = 16 - enemyAngle[i] & 15;
                                    }

                                    enemySprite[i] = 15 + (enemyAngle[i] >>> 1);
                                    enemyTimer[i] = movePath[enemyVariant[i] * 18 + enemyCounter[i] * 2 + 1];
                                    enemyStepY[i] = directions[enemyAngle[i]][0] * 80;
                                    enemyStepX[i] = directions[enemyAngle[i]][1] * 80;
                                } else {
                                    enemyState[i] = 0;
                                    --activeEnemies;
                                    if (--formationCount == 0) {
                                        formationActive = 0;
                                    }
                                }
                            }

                            enemyX[i].add(enemyStepX[i]);
                            enemyY[i].add(enemyStepY[i]);
                            int ex = enemyX[i].getValue();
                            int ey = enemyY[i].getValue();
                            // Members that leave the screen are freed and also count down the
                            // formation.
                            if (ey < -enemyHeight[i] || ey > height || ex < -enemyWidth[i] || ex > width) {
                                enemyState[i] = 0;
                                --activeEnemies;
                                if (--formationCount == 0) {
                                    formationActive = 0;
                                }
                            }
                        }
                    } else if (enemyPhase[i] == 0) {
                        // Types 0 and 2 enter from above the top. side is 1 with a 1-in-10 chance
                        // and is flipped when the player is left of centre, so nine times in ten
                        // they enter on the half away from the player.
                        ++enemyPhase[i];
                        enemySprite[i] = 6;
                        enemyY[i].value = -enemyHeight[i] << 16;
                        int side = 0;
                        if ((random.nextInt() >>> 1) % 10 == 0) {
                            ++side;
                        }

                        if (px + 7 < width / 2) {
                            side ^= 1;
                        }

                        if (side == 0) {
                            // side 0 gives x from 5 up to width / 2 - 8, and side 1 gives x from
                            // width / 2 - 7 up to width - 20.
                            enemyX[i].value = (random.nextInt() >>> 1) % (width / 2 - 12) + 12 - 7 << 16;
                        } else {
                            enemyX[i].value = (random.nextInt() >>> 1) % (width / 2 - 12) + width / 2 - 7 << 16;
                        }

                        int ex = enemyX[i].getValue();
                        if (enemyType[i] == 0) {
                            // Type 0 heads in direction 7 (down, slightly right), or 6 one time in
                            // ten, mirrored to 9 or 10 when the player is left of its centre; its
                            // horizontal step is half speed.
                            enemyAngle[i] = 7;
                            if ((random.nextInt() >>> 1) % 10 == 0) {
                                --enemyAngle[i];
                            }

                            if (px + 7 < ex + enemyWidth[i] / 2) {
                                enemyAngle[i] = 8 + (8 - enemyAngle[i]);
                            }

                            enemyStepX[i] = directions[enemyAngle[i]][1] * 40;
                            // Dive trigger offset of -10, 0 or 10 pixels for type 0; type 2 heads
                            // straight down with an offset from -60 to 10.
                            enemyTimer[i] = ((random.nextInt() >>> 1) % 3 - 1) * 10;
                        } else {
                            enemyAngle[i] = 8;
                            enemyStepX[i] = directions[enemyAngle[i]][1] * 80;
                            enemyTimer[i] = ((random.nextInt() >>> 1) % 8 - 6) * 10;
                        }

                        enemyShootTimer[i] = (random.nextInt() >>> 1) % 10 + 10;
                        enemyStepY[i] = directions[enemyAngle[i]][0] * 80;
                    } else if (enemyPhase[i] == 1) {
                        enemyX[i].add(enemyStepX[i]);
                        enemyY[i].add(enemyStepY[i]);
                        int ex = enemyX[i].getValue();
                        int ey = enemyY[i].getValue();
                        if (enemyShootTimer[i] != 0) {
                            --enemyShootTimer[i];
                            if (enemyShootTimer[i] == 0 && (random.nextInt() >>> 1) % 16 < timings[32 + waveLevel] && enemyShots < 9) {
                                int sx = ex + (enemyWidth[i] - 3) / 2;
                                int sy = ey + (enemyHeight[i] - 3) / 2;
                                this.spawnEnemyShot(sx, sy, this.aimIndex(sx + 1, sy + 1, px + 7, py + 5));
                            }
                        }

                        // Triggers when the enemy's bottom edge passes the player's y plus the
                        // offset.
                        if (py + enemyTimer[i] < ey + enemyHeight[i]) {
                            if (enemyType[i] == 0) {
                                ++enemyPhase[i];
                                enemyTimer[i] = 2;
                                enemySprite[i] = 10;
                                if (enemyAngle[i] < 8) {
                                    // Type 0 reverses its vertical direction: 7 (down-right)
                                    // becomes (~7 & 7) + 1 = 1 (up-right), and 9 becomes 6 + 9 =
                                    // 15 (up-left).
                                    enemyAngle[i] = (~enemyAngle[i] & 7) + 1;
                                } else {
                                    enemyAngle[i] = (~enemyAngle[i] & 7) + 9;
                                }

                                enemyStepX[i] = directions[enemyAngle[i]][1] * 40;
                            } else {
                                // Type 2 sidesteps toward the player: direction 9 with sprite 13
                                // if the player is to its left, otherwise 7 with sprite 14, and
                                // turns once more after 4 frames.
                                enemyPhase[i] = 3;
                                enemyTimer[i] = 4;
                                if (px + 7 < ex + enemyWidth[i] / 2) {
                                    enemySprite[i] = 13;
                                    enemyAngle[i] = 9;
                                } else {
                                    enemySprite[i] = 14;
                                    enemyAngle[i] = 7;
                                }

                                enemyStepX[i] = directions[enemyAngle[i]][1] * 80;
                            }

                            enemyStepY[i] = directions[enemyAngle[i]][0] * 80;
                        }
                    } else if (enemyPhase[i] == 2) {
                        // Type 0 turns in place for three 2-frame steps; the comparison reads the
                        // sprite before the increment, so the phase changes when the sprite goes
                        // from 12 to 13.
                        if (--enemyTimer[i] == 0) {
                            enemyTimer[i] = 2;
                            if (enemySprite[i]++ == 12) {
                                ++enemyPhase[i];
                            }
                        }
                    } else {
                        // Type 0 is freed after leaving through the top, and type 2 after leaving
                        // through the bottom.
                        enemyX[i].add(enemyStepX[i]);
                        enemyY[i].add(enemyStepY[i]);
                        int ey = enemyY[i].getValue();
                        if (enemyType[i] == 0) {
                            if (ey < -enemyHeight[i]) {
                                enemyState[i] = 0;
                                --activeEnemies;
                            }
                        } else {
                            if (--enemyTimer[i] == 0) {
                                // Setting -1 stops further turns, because the timer counts down
                                // from there and does not reach zero again.
                                enemyTimer[i] = -1;
                                if (enemySprite[i] == 13) {
                                    ++enemyAngle[i];
                                } else {
                                    --enemyAngle[i];
                                }

                                enemyStepY[i] = directions[enemyAngle[i]][0] * 80;
                                enemyStepX[i] = directions[enemyAngle[i]][1] * 80;
                            }

                            if (ey > height) {
                                enemyState[i] = 0;
                                --activeEnemies;
                            }
                        }
                    }
                }
            }

        }

        private void updateEnemyBullets() {
            int px = playerX.getValue();
            int py = playerY.getValue();
            outer:
            for (int i = 8; i >= 0; --i) {
                if (enemyShotActive[i] != 0) {
                    enemyShotX[i].add(enemyShotStepX[i]);
                    enemyShotY[i].add(enemyShotStepY[i]);
                    int sx = enemyShotX[i].getValue();
                    int sy = enemyShotY[i].getValue();
                    if (looping == 0 && playerState == 1) {
                        // An enemy shot is a 3 by 3 box tested against the same inset hurt box as
                        // enemy bodies; only a vulnerable player is hit.
                        if (sy + 3 >= py + 2 && sy <= py + 11 - 2 && sx + 3 >= px + 3 && sx <= px + 15 - 3) {
                            this.changeState(3);
                            enemyShotActive[i] = 0;
                            --enemyShots;
                            continue outer;
                        }

                        for (int wing = 1; wing >= 0; --wing) {
                            int wx = wingX[wing].getValue();
                            int wy = wingY[wing].getValue();
                            // An attached wing absorbs a shot and is destroyed with it.
                            if (wingActive[wing] != 0 && wingAttached[wing] != 0 && sy + 3 >= wy && sy <= wy + 10 && sx + 3 >= wx && sx <= wx + 11) {
                                wingActive[wing] = 0;
                                enemyShotActive[i] = 0;
                                --enemyShots;
                                this.spawnExplosion(wx - 4, wy - 3, 0);
                                continue outer;
                            }
                        }
                    }

                    // Shots are freed once fully outside the screen.
                    if (sy + 3 < 0 || sy > height || sx + 3 < 0 || sx > width) {
                        enemyShotActive[i] = 0;
                        --enemyShots;
                    }
                }
            }

        }

        private void updateItem() {
            if (itemActive != 0) {
                int px = playerX.getValue();
                int py = playerY.getValue();
                // The item is a 12 by 10 box picked up with the player's inset hurt box, only
                // while the player is vulnerable.
                if (looping == 0 && playerState == 1 && itemY + 10 >= py + 2 && itemY <= py + 11 - 2 && itemX + 12 >= px + 3 && itemX <= px + 15 - 3) {
                    itemActive = 0;
                    this.playEffect(7);

                    if (itemKind == 0) {
                        powerUp = 1;
                    } else if (itemKind == 1) {
                        // The wing item relaunches every inactive wing slot from its start step.
                        for (int i = 1; i >= 0; --i) {
                            if (wingActive[i] == 0) {
                                wingActive[i] = 1;
                                wingStep[i] = 0;
                                wingFrame[i] = 2;
                                wingAttached[i] = 0;
                                wingY[i].value = -12 << 16;
                            }
                        }
                    } else if (itemKind == 2) {
                        // The bomb item destroys every enemy of types 0..3 for their score; the
                        // boss and formation members are left alone.
                        for (int i = 8; i >= 0; --i) {
                            if (enemyState[i] != 0 && enemyType[i] < 4) {
                                enemyState[i] = 0;
                                --activeEnemies;
                                ++killCount;
                                this.addScore(enemyScore[i]);
                                int ex = enemyX[i].getValue();
                                int ey = enemyY[i].getValue();
                                if (enemyType[i] != 3) {
                                    this.spawnExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 0);
                                } else {
                                    this.spawnExplosion(ex + (enemyWidth[i] - 18) / 2, ey + (enemyHeight[i] - 18) / 2, 1);
                                }
                            }
                        }
                    } else {
                        // Any other kind gives 500 points and three timed sprites, if three effect
                        // slots are free.
                        this.addScore(500);
                        if (6 - effectCount >= 3) {
                            this.spawnTimedEffect(itemX - 4, itemY, 96, 20);
                            this.spawnTimedEffect(itemX + 4, itemY, 91, 19);
                            this.spawnTimedEffect(itemX + 12, itemY, 91, 18);
                        }
                    }
                } else {
                    // An item left alone drifts with the background and is lost below the bottom
                    // edge.
                    itemY += scrollSpeed;
                    if (itemY > height) {
                        itemActive = 0;
                    }
                }
            }

        }

        private void updateEffects() {
            for (int i = 5; i >= 0; --i) {
                if (effectActive[i] != 0) {
                    // An explosion shows sprite 27, then sprite 28 for 2 frames, and is freed
                    // after 2 more, about five frames in all.
                    if (effectKind[i] == 0) {
                        if (effectPhase[i] == 0) {
                            ++effectPhase[i];
                            effectSprite[i] = 27;
                            effectTimer[i] = 2;
                        } else if (effectPhase[i] == 1) {
                            --effectTimer[i];
                            if (effectTimer[i] == 0) {
                                ++effectPhase[i];
                                effectSprite[i] = 28;
                                effectTimer[i] = 2;
                            }
                        } else {
                            --effectTimer[i];
                            if (effectTimer[i] == 0) {
                                effectActive[i] = 0;
                                --effectCount;
                            }
                        }
                    } else {
                        // A timed sprite drifts with the background and is freed when its duration
                        // reaches zero.
                        effectY[i] += scrollSpeed;
                        --effectTimer[i];
                        if (effectTimer[i] == 0) {
                            effectActive[i] = 0;
                            --effectCount;
                        }
                    }
                }
            }

        }

        // Walks the stage's pattern table and spawns the enemy waves it lists
        private void updateSpawner() {
            // Nothing is spawned when the player is out of lives or while the boss is alive.
            if (playerState != 0 && spawnHold != 1) {
                switch (spawnStep) {
                    case 0:
                        ++spawnStep;
                        patternIndex = 0;
                        commandIndex = 0;
                        // Spawning starts 8 frames after entering play.
                        patternDelay = 8;
                        break;
                    case 1:
                        if (--patternDelay == 0) {
                            // The next entry of this stage's row: -1 ends spawning, -2 stops the
                            // island and moves on a frame later, and anything else starts a
                            // pattern.
                            patternId = patternTable[stage * 11 + patternIndex];
                            if (patternId == -1) {
                                spawnStep = 4;
                            } else if (patternId == -2) {
                                ++patternIndex;
                                patternDelay = 1;
                                islandFlag = 1;
                            } else {
                                ++spawnStep;
                                ++patternIndex;
                                commandIndex = 0;
                                // The first command of a new pattern comes one frame later; the
                                // random 32..48 frame delay applies to the next pattern read after
                                // this one ends.
                                patternDelay = timings[(random.nextInt() >>> 1) % 8];
                                patternTimer = 1;
                            }
                        }
                        break;
                    case 2:
                        if (--patternTimer == 0) {
                            // A -1 command ends the pattern and the next pattern is read on the
                            // next frame.
                            patternCmd = patternCmds[patternId * 7 + commandIndex];
                            if (patternCmd == -1) {
                                --spawnStep;
                                patternDelay = 1;
                                break;
                            }

                            // A boss command waits while the island is active, retrying every 4
                            // frames with spawnHold at 2.
                            if (patternCmd == 4) {
                                if (islandActive != 0) {
                                    patternTimer = 4;
                                    spawnHold = 2;
                                    break;
                                }

                                spawnCount = 1;
                            } else if (patternCmd >= 3) {
                                spawnCount = 1;
                            } else {
                                // Small enemies come in bursts of 3..5; medium, boss and formation
                                // commands spawn one group.
                                spawnCount = timings[(random.nextInt() >>> 1) % 8 + 16];
                            }

                            ++spawnStep;
                            ++commandIndex;
                            // patternTimer only counts in step 2, so this 32..48 frame gap starts
                            // after the current burst has finished spawning.
                            patternTimer = timings[(random.nextInt() >>> 1) % 8];
                            spawnTimer = 1;
                        }
                        break;
                    case 3:
                        if (--spawnTimer == 0) {
                            spawnTimer = 2;
                            if (patternCmd >= 5) {
                                // A formation takes five free slots at once
                                if (formationActive == 0 && 9 - activeEnemies >= 5) {
                                    formationCount = 0;

                                    for (int i = 8; i >= 0; --i) {
                                        if (enemyState[i] == 0) {
                                            enemyType[i] = 5;
                                            enemyVariant[i] = patternCmd - 5;
                                            enemySprite[i] = 15;
                                            enemyWidth[i] = 11;
                                            enemyHeight[i] = 10;
                                            enemyHits[i] = 1;
                                            enemyScore[i] = 20;
                                            enemyState[i] = 1;
                                            enemyFlash[i] = 0;
                                            enemyY[i].value = -100 << 16;
                                            enemyPhase[i] = 0;
                                            // Members get staggered entry timers of 1, 4, 7, 10
                                            // and 13 frames in the order their slots are found.
                                            enemyTimer[i] = formationCount * 3 + 1;
                                            ++activeEnemies;
                                            ++spawnedCount;
                                            if (++formationCount > 4) {
                                                formationActive = 1;
                                                formationFlip = (random.nextInt() >>> 1) % 2;
                                                formationRow = (random.nextInt() >>> 1) % 25 + 10;
                                                --spawnStep;
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            }

                            // Small enemies are 11 by 10 with 1 hit for 10 points, medium ones 25
                            // by 19 with 8 hits for 100, and the boss 71 by 45 with 100 hits for
                            // 500, which also halts the spawner.
                            if (activeEnemies < 9) {
                                for (int i = 8; i >= 0; --i) {
                                    if (enemyState[i] == 0) {
                                        if (patternCmd < 3) {
                                            enemySprite[i] = 6;
                                            enemyWidth[i] = 11;
                                            enemyHeight[i] = 10;
                                            enemyHits[i] = 1;
                                            enemyScore[i] = 10;
                                        } else if (patternCmd == 3) {
                                            enemySprite[i] = 23;
                                            enemyWidth[i] = 25;
                                            enemyHeight[i] = 19;
                                            enemyHits[i] = 8;
                                            enemyScore[i] = 100;
                                        } else {
                                            enemySprite[i] = 24;
                                            enemyWidth[i] = 71;
                                            enemyHeight[i] = 45;
                                            enemyHits[i] = 100;
                                            enemyScore[i] = 500;
                                            spawnHold = 1;
                                        }

                                        enemyType[i] = patternCmd;
                                        enemyState[i] = 1;
                                        enemyFlash[i] = 0;
                                        enemyY[i].value = -100 << 16;
                                        enemyPhase[i] = 0;
                                        ++activeEnemies;
                                        ++spawnedCount;
                                        if (--spawnCount != 0) {
                                            // Enemies in a burst come 5..9 frames apart; after the
                                            // last one, the spawner returns to reading commands.
                                            spawnTimer = timings[(random.nextInt() >>> 1) % 8 + 8];
                                            break;
                                        }

                                        --spawnStep;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        // The stage ends only after every enemy, the island and both wings are
                        // gone.
                        if (activeEnemies == 0 && islandActive == 0 && wingActive[0] == 0 && wingActive[1] == 0) {
                            ++spawnStep;
                            sceneMode = 2;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        /**
         * Takes the highest free of the six effect slots; sound 0 plays effect 6, 1 plays effect
         * 5, and any other value is silent. When every slot is in use, nothing is shown.
         */
        private void spawnExplosion(int x, int y, int sound) {
            for (int i = 5; i >= 0; --i) {
                if (effectActive[i] == 0) {
                    effectActive[i] = 1;
                    effectKind[i] = 0;
                    effectSprite[i] = 27;
                    effectPhase[i] = 0;
                    effectX[i] = x;
                    effectY[i] = y;
                    ++effectCount;
                    if (sound == 0) {
                        this.playEffect(6);
                    }

                    if (sound == 1) {
                        this.playEffect(5);
                    }
                    break;
                }
            }
        }

        /**
         * Returns false without showing anything when all six effect slots are in use.
         */
        private boolean spawnTimedEffect(int x, int y, int sprite, int duration) {
            for (int i = 5; i >= 0; --i) {
                if (effectActive[i] == 0) {
                    effectActive[i] = 1;
                    effectKind[i] = 1;
                    effectSprite[i] = sprite;
                    effectPhase[i] = 0;
                    effectX[i] = x;
                    effectY[i] = y;
                    effectTimer[i] = duration;
                    ++effectCount;
                    return true;
                }
            }

            return false;
        }

        /**
         * Shots move 3 pixels per frame (4096 × 48 = 3 << 16) in the given direction; when all
         * nine slots are in use, nothing is fired.
         */
        private void spawnEnemyShot(int x, int y, int dir) {
            for (int i = 8; i >= 0; --i) {
                if (enemyShotActive[i] == 0) {
                    enemyShotActive[i] = 1;
                    enemyShotX[i].value = x << 16;
                    enemyShotY[i].value = y << 16;
                    enemyShotStepY[i] = directions[dir][0] * 48;
                    enemyShotStepX[i] = directions[dir][1] * 48;
                    ++enemyShots;
                    break;
                }
            }
        }

        private void updateIsland() {
            if (islandActive != 0) {
                // While waiting, the island is switched off if spawning has ended, play is not in
                // phase 2, a boss hold is set or the pattern table has stopped the island.
                if (islandDelay != 0) {
                    --islandDelay;
                    if (spawnStep >= 4 || stagePhase != 2 || spawnHold != 0 || islandFlag != 0) {
                        islandActive = 0;
                    }
                } else {
                    islandY += scrollSpeed;
                    if (islandY > height) {
                        // Below the screen it restarts at a random x from -24 to width - 25 and y
                        // -48, where drawSprites hides it, and waits height + 100 to height + 299
                        // frames before scrolling in.
                        islandX = (random.nextInt() >>> 1) % width - 24;
                        islandY = -48;
                        islandDelay = (random.nextInt() >>> 1) % 200 + height + 100;
                    }
                }
            }

        }

        private void updateCarrier() {
            if (carrierActive == 0) {
                return;
            }
            switch (carrierPhase) {
                // Phase 0 parks the carrier at y -22 during the intro, or starts it at y -136 to
                // scroll in after a stage clear.
                case 0:
                    if (stagePhase == 1) {
                        ++carrierPhase;
                        carrierY = -22;
                    } else {
                        carrierPhase = 2;
                        carrierY = -136;
                    }

                    carrierTimer = 0;
                    carrierX = (width - 48) / 2;
                    soundCue = 82;
                    break;
                case 1:
                    break;
                case 2:
                    // Scrolling at 2 pixels per frame from -136, it reaches exactly -22 after 57
                    // frames and then starts the landing.
                    if (carrierTimer == 0) {
                        carrierY += scrollSpeed;
                        if (carrierY == -22) {
                            ++carrierTimer;
                            playerMode = 3;
                            playerStep = 0;
                        }
                    }
                    break;
                default:
                    // Leaving: the carrier scrolls with the background until it is below the
                    // screen, then it is switched off, which the stage phases wait for.
                    carrierY += scrollSpeed;
                    if (carrierY >= height) {
                        soundCue = 82;
                        carrierActive = 0;
                    }
                    break;
            }
        }

        public void hideNotify() {
            // Losing visibility during play opens the pause state, and the held key state is
            // cleared either way.
            if (gameState == 4) {
                this.showPause();
            }

            this.clearKeyState();
        }

        private void changeState(int state) {
            switch (state) {
                case 0:
                    // Back to menu: the menu state and slot arrays are reset and sound stops; the
                    // break then runs the full new-game reset below, which state 1 also uses.
                    menuIndex = 0;
                    gameState = 2;
                    stateStep = 0;
                    this.midlet.menuStep = 0;
                    this.midlet.stateChanged = false;
                    for (int i = 0; i < 4; ++i) {
                        this.midlet.flagsOn[i] = false;
                        this.midlet.slotValues[i] = 0;
                        this.midlet.slotTargets[i] = -1;
                        this.midlet.slotStates[i] = 0;
                    }

                    this.stopAll();
                    break;
                case 1:
                    break;
                case 2:
                    // After a respawn the player is reset and started in an automatic loop, which
                    // keeps it out of collisions for the loop's length; loops are reset to 3.
                    frameCount = 0;
                    resetGameState();
                    playerState = 1;
                    looping = 1;
                    playerFrame = 0;
                    loopSpeed = -6;
                    loopDir = 1;
                    playEffect(4);
                    return;
                default:
                    // Player hit: an explosion and one life spent. With the canvas's cheatCode
                    // set, the decrement is skipped by short-circuit and a respawn always follows.
                    spawnExplosion(playerX.getValue() - 1, playerY.getValue() - 3, 1);
                    if (super.cheatCode || --lives >= 0) {
                        playerState = -1;
                        playerMode = 1;
                        playerStep = 0;
                        playerX.value = (width - 15) / 2 << 16;
                        playerY.value = height << 16;
                    } else {
                        // Out of lives: updateStageScreen sees sceneMode 3 and moves to game over.
                        playerState = 0;
                        playerMode = 4;
                        playerStep = 0;
                        sceneMode = 3;
                    }

                    frameCount = 0;
                    // Every shot and wing is cleared on a hit, so each counter is zeroed along
                    // with its flags.
                    clearEntities();
                    return;
            }

            // Shared reset for states 0 and 1: score, stage and counters are zeroed, the pools are
            // cleared and a new game starts with 2 spare lives.
            stageStep = 0;
            stageKind = 0;
            showingPause = 0;
            waveLevel = 0;
            frameCount = 0;
            score = 0;
            bonusLevel = 0;
            spawnStep = 0;
            stage = 0;
            sceneMode = 0;
            spawnedCount = 0;
            killCount = 0;
            departedWings = 0;
            spawnHold = 0;
            resetGameState();
            resetLevel();
            clearEntities();
            playerState = 1;
            lives = 2;
        }

        public void stopAll() {
            stopMusic();
        }

        public void playSound(final int soundId) {
            try {
                // Sound is skipped entirely when gameMode is 1; id 3 is always skipped, and with
                // gameMode 0 so is any id other than 0, 1 and 2.
                if (gameMode == 1) {
                    return;
                }

                if (soundId == 3 || gameMode == 0 && soundId != 0 && soundId != 2 && soundId != 1) {
                    return;
                }

                (new Thread(new Runnable() {
                    public void run() {
                        // Playback runs on its own thread so that loading and starting the Player
                        // does not hold up the frame loop.
                        screen.startSound(soundId);
                    }
                })).start();
            } catch (Exception ignored) {
            }

        }

        /**
         * Synchronized, so threads from overlapping playSound calls take turns; each call closes
         * the previous Player before creating the next.
         */
        public synchronized void startSound(int soundId) {
            try {
                this.stopMusic();
                InputStream stream = this.getClass().getResourceAsStream("/sound/" + soundFiles[soundId]);
                this.midlet.player = Manager.createPlayer(stream, "audio/midi");
                this.midlet.player.realize();
                this.midlet.player.prefetch();
                this.midlet.player.addPlayerListener(this);
                System.gc();
                // setLoopCount(-1) repeats the track until it is stopped; other sounds play once.
                this.midlet.player.setLoopCount(soundLoops[soundId]);
                this.midlet.player.start();
                this.midlet.currentSound = soundId;
                this.midlet.log = this.midlet.log + "p" + this.midlet.currentSound;
            } catch (Exception ignored) {
            }

        }

        public void playerUpdate(Player source, String event, Object data) {
            this.midlet.log = this.midlet.log + "u";

            // A looping track whose device becomes unavailable is restarted after a 1 second wait.
            if (event == PlayerListener.DEVICE_UNAVAILABLE && loopsForever()) {
                try {
                    Thread.sleep(1000L);
                    source.start();
                } catch (Exception ignored) {
                }
            } else if (event == PlayerListener.END_OF_MEDIA) {
                // When a one-shot sound ends during a stage, the background track is started
                // again.
                this.midlet.log = this.midlet.log + "e" + this.midlet.currentSound;
                if (this.midlet.currentSound != 0 && gameState == 4) {
                    this.playSound(0);
                }
            }

        }

        private boolean loopsForever() {
            try {
                // Any failure while reading the loop count is treated as not looping.
                return soundLoops[this.midlet.currentSound] == -1;
            } catch (Exception e) {
                return false;
            }
        }

        public void stopMusic() {
            try {
                // stop, deallocate and close release the Player, and the field is cleared so that
                // isMusicPlaying and startSound see no Player.
                if (this.midlet.player != null) {
                    this.midlet.player.stop();
                    this.midlet.player.deallocate();
                    this.midlet.player.close();
                    this.midlet.player = null;
                    System.gc();
                }
            } catch (Exception ignored) {
            }

        }

        private void resetGameState() {
            // Puts the player at the centre of x, y 100, in normal mode with 3 loops and no
            // power-up.
            playerMode = 0;
            playerStep = 0;
            looping = 0;
            loops = 3;
            playerX.value = (width - 15) / 2 << 16;
            playerY.value = 100 << 16;
            loopSpeed = 0;
            loopDir = 0;
            powerUp = 0;
            playerFrame = 0;
        }

        private void resetLevel() {
            // Clears the stage scenery and pools; an enemy of type 4 survives while spawnHold is
            // 1, and activeEnemies is then set to 1 to count it.
            formationCount = 0;
            formationActive = 0;
            itemActive = 0;
            islandActive = 0;
            islandFlag = 0;
            islandDelay = 1;
            islandY = height;
            carrierActive = 0;
            carrierPhase = 0;
            carrierTimer = 0;
            carrierX = 0;
            carrierY = 0;
            carrierSpare = 0;

            int i;
            for (i = 8; i >= 0; --i) {
                if (spawnHold != 1 || enemyType[i] != 4) {
                    enemyState[i] = 0;
                }
            }

            activeEnemies = 0;
            if (spawnHold == 1) {
                activeEnemies = 1;
            }

            effectCount = 0;

            for (i = 5; i >= 0; --i) {
                effectActive[i] = 0;
            }
        }

        private void clearEntities() {
            // Frees every wing and both shot pools and zeroes their counters together, keeping
            // flags and counts equal.
            for (int i = 1; i >= 0; --i) {
                wingActive[i] = 0;
                wingAttached[i] = 0;
                wingShots[i] = 0;
            }

            shotsInFlight = 0;
            wingShotsInFlight = 0;

            for (int i = 8; i >= 0; --i) {
                bulletActive[i] = 0;
            }

            enemyShots = 0;

            for (int i = 8; i >= 0; --i) {
                enemyShotActive[i] = 0;
            }
        }

        private void playEffect(int soundId) {
            // Goes through playSound, so effect ids are subject to the same gameMode filter.
            this.playSound(soundId);
        }

        public void showPause() {
            // Pausing only applies outside the menu and text screens; the 5-frame cooldown keeps a
            // quick second press from resuming at once.
            if (midlet.running && gameState != 2 && gameState != 3 && gameState != 5 && gameState != 1) {
                menuCooldown = 5;
                showingPause = 1;
                removeCommand(cmdPause);
                addCommand(cmdResume);
                addCommand(cmdMenu);
                needsRepaint = true;
            }

            // Sound is stopped on pause unless sound is off, in which case nothing is playing.
            if (gameMode != 1) {
                stopAll();
            }

        }

        public synchronized void commandAction(Command command, Displayable displayable) {
            // Pause and Resume are ignored while menuCooldown is nonzero, so a pause lasts at
            // least 5 frames.
            if (command == cmdPause && menuCooldown == 0) {
                this.showPause();
            }

            if (command == cmdResume && menuCooldown == 0) {
                menuCooldown = 5;
                showingPause = 0;
                removeCommand(cmdResume);
                addCommand(cmdPause);
                removeCommand(cmdMenu);
                needsRepaint = false;
                // Resuming restarts the background track when gameMode is 0.
                if (gameMode == 0) {
                    this.playSound(0);
                }
            }

            if (command == cmdMenu) {
                // Menu abandons the game through changeState(0) and leaves only Select.
                this.changeState(0);
                removeCommand(cmdMenu);
                removeCommand(cmdPause);
                removeCommand(cmdResume);
                needsRepaint = false;
                addCommand(cmdSelect);
                this.stopAll();
            }

            if (command == cmdSelect) {
                this.handleMenuInput();
            }

        }
    }
}
