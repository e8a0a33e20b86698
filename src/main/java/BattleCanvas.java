/*
 * Runs a turn-based tactics game on a fixed 176 by 220 MIDP canvas. A game thread calls
 * updateState and then repaints about every 100 ms, and renderState draws whatever the integer
 * state field selects. Key presses are stored by keyPressed and turned into action groups once per
 * frame. Player turns move a cursor, pick a unit, a destination and an action, while runEnemyTurn
 * drives enemy turns; either side can enter the shared combat sequence that ends in resolveStrike
 * and endCombat. Trigger scripts are checked at the start of each frame and can spawn units, show
 * messages, move units, start fights or end the mission, parking the state machine in waiting
 * states that resume through returnState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

//游戏主程序框架 

public final class BattleCanvas extends Canvas implements Runnable {
    /**
     * Set when the player leaves a stage through the end-turn menu's Main Menu item, so the
     * title's Continue resumes the game still held in memory instead of reloading the save. A
     * failed mission clears it, so Continue then falls back to the saved record.
     */
    public boolean continueAvailable;
    public Image indicatorImage;// 选择指示器图像

    public MainMIDlet midlet;

    public Thread gameThread;
    public Display display;
    public boolean running = true;
    /**
     * Copied from isDoubleBuffered in the constructor. When false, every frame is drawn into
     * backBuffer through backGraphics and then copied to the screen in paint.
     */
    public boolean doubleBuffered;

    public Image backBuffer;
    public Graphics backGraphics;

    /**
     * Fixed at 176 by 220 in the constructor rather than read from the canvas, and every layout
     * position below is derived from these two values.
     */
    public static int screenWidth, screenHeight;

    /**
     * Written by keyPressed and keyReleased on the event thread and read by pollKey on the game
     * thread. If a press and its release both fall between two polls, keyHeld is already false and
     * pollKey reports no key.
     */
    public int lastKey = 0;
    public boolean keyHeld = false;
    /**
     * Milliseconds the last update and repaint took, clamped to at least 1; run sleeps for the
     * rest of a 100 ms frame.
     */
    public int frameTime = 0;

    public static ResourceLoader resources, sprites;

    public SpriteSet tileRenderer;
    public Viewport viewport;
    public TileMap level;

    /**
     * Mode code that selects both the input handling in updateState and the drawing in
     * renderState. Codes handled include 1 player cursor, 3 pick destination, 4 unit moving, 5
     * action menu, 6 pick target, 20 enemy turn, 21 enemy moving, 40 end-turn menu, 60 combat, 61
     * unit info, 80 and 81 message boxes, 82 scripted move, 83 zone highlight, and 90 to 96 for
     * the logo, title, save, help and settings screens.
     */
    public int state = -1;  
    /**
     * State to resume when a message box, scripted move, zone highlight or scripted fight ends.
     * The script action that enters one of those states saves the current state here first.
     */
    public int returnState = -1;
    /**
     * -1 means no result is pending. Script action 7 sets 1 for victory or 0 for defeat, and the
     * next updateState shows the matching message and resets it to -1.
     */
    public int missionResult = -1;

    /**
     * Starts at 1 on each stage load and grows after each enemy phase; trigger condition kind 3
     * compares against it.
     */
    public int turnCount = 1;
    /**
     * Stage number used to build the map path "/m_<stage>.map"; advanceStage and saveGame both cap
     * it at 5.
     */
    public int stage = 1;
    /**
     * Tracks whether the save store holds a record; loadGame and saveGame set it and showTitleMenu
     * reads it.
     */
    public boolean hasSaveRecord = false;
    public boolean exitRequested = false;

    /**
     * The unit currently acting: the player's picked unit, the enemy chosen by runEnemyTurn, or
     * the unit a script moves or sends into a fight.
     */
    public Unit activeUnit;
    public Unit targetUnit;

    /**
     * Tile a moving unit must reach; states 4, 21 and 82 compare the unit's tile with it each
     * frame to detect arrival.
     */
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Tile the player's unit stood on before moving, restored by undoMove when the action menu is
     * backed out of.
     */
    public int selectedX = 0;
    public int selectedY = 0;
    /**
     * Position in playerOnMap after which the next-ready-unit scans in selectNextReadyUnit and
     * focusNextUnit begin.
     */
    public int unitIndex = 0;

    /**
     * Cursor tile; it changes only when a slide in moveCursor completes, not when the slide
     * starts.
     */
    public int cursorX, cursorY;

    /**
     * How close, in tiles, the cursor may get to a visible edge before the viewport is moved along
     * with it; also passed to Unit.initialize.
     */
    public int scrollMargin = 3;

    public int cursorStyle = 1;
    public Animation cursorSprite;

    /**
     * Pixel offset of the cursor while it slides toward the next tile, added to its tile position
     * in drawCursor and reset to 0 when the slide completes.
     */
    public int scrollOffsetX, scrollOffsetY;
    public int scrollSpeed = 8;
    /**
     * Direction, -1, 0 or 1, of the slide in progress on each axis; scrolling stays true until
     * both are back to 0.
     */
    public int scrollDirX, scrollDirY;
    public boolean scrolling = false;

    public Vector rosterPlayers;
    public Vector rosterEnemies;
    public Vector playerOnMap;
    public Vector enemyOnMap;
    public Vector moveTiles;
    public Vector attackRange;

    /**
     * Shared by the move-tile, target-marker and zone blinking. With blinkInterval 1, blinkOn
     * flips on every second tick.
     */
    public int blinkTimer;
    public int blinkInterval = 1;
    public boolean blinkOn;

    /**
     * Sprite and frame indices passed to tileRenderer.drawFrame for reachable tiles and for target
     * markers.
     */
    public int moveTileSprite = 1, moveTileFrame = 8;
    public int markerSprite = 1, markerFrame = 9;

    /**
     * Tile rectangle highlighted by script action 9, the sprite frame drawn on it, and how many
     * frames the highlight lasts.
     */
    public int zoneX, zoneY, zoneWidth, zoneHeight;
    public int zoneSprite, zoneFrame;
    public int zoneDuration, zoneTimer;

    public OptionList actionMenu;
    public OptionList endTurnMenu;
    public TextBox missionMessage;
    public TextBox statusMessage;

    /**
     * Combat step: 0 first strike, 1 counter strike, 2 extra strike for the faster unit, 3 pause
     * after a death, 4 level-up panel, 5 pause before leaving a fight in which nobody was removed.
     */
    public int combatPhase;
    /**
     * Opposing units the acting unit can hit from its tile, rebuilt by loadTargetList and drawn as
     * blinking markers in state 6.
     */
    public Vector inRangeUnits = new Vector();
    public Unit attacker;
    public Unit defender;
    public int targetIndex;
    /**
     * Side that started the fight: 1 puts activeUnit in attacker, 2 puts activeUnit in defender
     * and lets it strike first.
     */
    public int attackerSide = 1;
    /**
     * Side whose animation is playing and whose strike lands when it ends: 1 for attacker, 2 for
     * defender.
     */
    public int activeSide = 1;
    public Animation attackerSprite;
    public Animation defenderSprite;
    public Animation attackerPortrait;
    public Animation defenderPortrait;

    public int attackerX, attackerY, defenderX, defenderY;
    /**
     * Phase 3 lasts phaseDelay+1 frames, six with the default of 5; the level-up panel holds for
     * up to levelUpHoldMax+1 frames.
     */
    public int phaseDelay = 5;
    public int phaseTimer = 0;
    public int levelUpHoldMax = 20;
    public int levelUpHoldTimer = 0;
    /**
     * criticalHit and attackHit are rolled by the striking unit before its animation starts and
     * applied when it ends. counterAttack is fixed once per fight in beginCombat.
     */
    public boolean criticalHit;
    public boolean attackHit;
    public boolean counterAttack;
    /**
     * Damage each side dealt in the current fight, summed over all its strikes and passed to
     * gainExperience in resolveStrike.
     */
    public int attackerDamage;
    public int defenderDamage;

    /**
     * Combat screen layout, computed once in the constructor from the screen size.
     */
    public int menuX, menuY;
    public FramePanel attackerMenuBar;
    public FramePanel defenderMenuBar;
    public int attackerBarX, attackerBarY;
    public int defenderBarX, defenderBarY;

    public int barWidth, barHeight;

    public int attackerNameX, attackerNameY;
    public int defenderNameX, defenderNameY;
    public int attackerImpactDelay, defenderImpactDelay;
    /**
     * Frames since the current strike animation started; compared with the striker's impact delay
     * and reset to 0 when the strike is applied.
     */
    public int attackFrame;
    
    /**
     * Four gains shown on the level-up panel, in the order labelled Atk, Dex, HP and MP.
     */
    public int levelUpBonuses[];
    public FramePanel levelUpBar;

    /**
     * shakeOffset flips sign on each impact frame to jitter a hit portrait sideways; shakeY grows
     * while below shakeMax to drop a missed portrait downward. shakeX is only ever set to 0 in
     * this class.
     */
    public int shakeOffset = 2;
    public int shakeMax = 5;
    public int shakeX, shakeY;
    public int hitEffectId = 50;
    public Animation hitEffect;
    /**
     * True during the impact frames of a strike that hits; drawCombatScreen then draws the impact
     * effect and starts a sound.
     */
    public boolean hitShown = false;

    /**
     * Phase 5 lasts victoryHoldMax+1 frames, eleven with the default of 10.
     */
    public int victoryHoldMax = 10;
    public int victoryHoldTimer = 0;

    /**
     * Unit shown by the info screen in state 61, picked with the pound key in state 1.
     */
    public Unit inspectUnit;
    public FramePanel inspectPanel;
    public int panelX, panelY;
 
    /**
     * Scripts still waiting for their conditions. A slot is set to null when its script starts, so
     * each script fires at most once per load.
     */
    public TriggerScript[] triggerScripts;
    /**
     * currentScript is the script being executed. runScripts executes actions only while
     * scriptReady is true, and waiting states set it back when they end. pendingReturn makes
     * endCombat return to returnState after a scripted fight.
     */
    public TriggerScript currentScript;
    public boolean scriptReady = true;
    public boolean pendingReturn = false;

    /**
     * Filled by loadTriggerTable: each triggerTable row holds a message group id and its own row
     * index, triggerMessageIds maps that row to indices in messages.
     */
    public short[][] triggerTable;
    public short[][] triggerMessageIds;
    public char[][] messages;

    /**
     * One row of 17 integers per unit class from "/unitInfo.unt"; terrainTable holds six values
     * per terrain from "/floor.fld".
     */
    public int unitTypeCount;
    public int unitStatCount = 17;
    public int[][] unitStats;
    public int nameCount;
    public String[] unitNames;
    public int terrainCount;
    public int terrainStatCount = 6;
    public int[][] terrainTable;

    
    /**
     * The row a key code appears in is the action number used throughout: 0 up, 1 down, 2 left, 3
     * right, 4 confirm, 5 back, 7 star, 8 pound, 9 zero. Rows holding only 0 never match, because
     * keyToGroup returns -1 for code 0 before scanning.
     */
    public int keyGroups[][] = {
        {-1, KEY_NUM2},
        {-2, KEY_NUM8},
        {-3, KEY_NUM4},
        {-4, KEY_NUM6},
        {KEY_NUM1, -6, KEY_NUM5, -5},
        {KEY_NUM3, -7},
        new int[1],
        {KEY_STAR},
        {KEY_POUND},
        {KEY_NUM0},
        new int[1], new int[1]
    };

    /**
     * Splash images shown in turn by state 90; set to null once they have all been shown so their
     * memory can be reclaimed.
     */
    public Image[] logoImages = new Image[1];
    public Image brainmeltLogo;

    // 每张logo显示的帧数
    public int logoFrameDuration = 30;
    /**
     * Frames the current splash image has been shown, and which image is showing.
     */
    public int logoTimer = 0;
    public int logoIndex = 0;
    public OptionList titleMenu;
    public Image gameLogo;
    public OptionList helpMenu;
    
    /**
     * Selected settings row, 0 for music and 1 for sound effects, wrapped by keyPressed. Static,
     * so it keeps its value across instances.
     */
    public static int optionsCursor = 0;
    public static int optionsY = 20;
    public static int optionsLineHeight;

    public OptionList optionsMenu;
    /**
     * Loaded from and saved to the "Setting" store as two booleans. Sound effects play only while
     * music is off.
     */
    public boolean musicOn = false;
    public boolean soundEffectsOn = true;
    /**
     * Levels passed to VolumeControl.setLevel, which uses a 0 to 100 scale.
     */
    public int musicVolume = 99;
    public int sfxVolume = 70;
    public Player musicPlayer;
    public Player moveSound;
    public Player deathSound;
    public Player upgradeSound;
    public Player victorySound;
    public Player loseSound;
    public Player attackSound;
    public Player bombSound;
    public TextBox helpMessage;
    /**
     * Four help pages read from "/help.txt" when Help is chosen; New Game and Continue set it to
     * null to free the memory.
     */
    public char[][] helpPages = new char[4][];

    public OptionList saveMenu;

    public static Random random = new Random(System.currentTimeMillis());
    public static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Edge detector used by updateState: true means the next qualifying key is let through once.
     */
    public boolean keyPulse = true;
    public RecordStore settingsStore;
    /**
     * Set when a player unit finishes; the next state-1 frame then picks another ready unit or
     * opens the end-turn menu.
     */
    public boolean needsNextUnit = false;

    /**
     * Eight {sprite, frame} pairs handed to every frame panel, menu and text box built in the
     * constructor.
     */
    public static final int[][] frameTiles;

    static {
        // Row spacing of the settings screen: the default font height plus 10 pixels.
        optionsLineHeight = Font.getDefaultFont().getHeight() + 10;
        frameTiles = new int[][] {
            {1, 0}, {1, 2}, {1, 5}, {1, 7}, {1, 1}, {1, 3}, {1, 6}, {1, 4}
        };
    }

    /**
     * Starts a sound effect only while music is off and effects are on, so music and effects never
     * play together. A null player is skipped and any exception from start is swallowed.
     */
    private void playIfEnabled(Player player) {
    	 if (!musicOn && soundEffectsOn && player != null) {
             try {
                 player.start();
             } catch (Exception e) {
             }
         }
    }

    
    /**
     * Starts the music only when asked to and musicOn is set; every other call stops it. It does
     * nothing until the music player exists, which is from the end of the logo sequence on.
     */
    private void setMusicPlaying(boolean active) {
        if (this.musicPlayer != null) {
            try {
                if (active && this.musicOn) {
                    this.musicPlayer.start();
                } else {
                    this.musicPlayer.stop();
                }
            } catch (MediaException e) {
            }
        }

    }

    /**
     * Builds every resource up front and then starts at logo state 90. The sound players,
     * indicatorImage and settings load share one try block, so an exception there skips everything
     * after it in that block; the data files share a second block, so one bad file skips the files
     * after it.
     */
    public BattleCanvas(MainMIDlet m, Display d) {
        super();
        setFullScreenMode(true);

        try {
            this.loseSound = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_lose.wav"), "audio/X-wav");
            this.victorySound = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_victory.wav"), "audio/X-wav");
            this.upgradeSound = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_upgrade.wav"), "audio/X-wav");
            this.deathSound = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_death.wav"), "audio/X-wav");
            this.moveSound = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_mov.wav"), "audio/X-wav");
            this.attackSound = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_attack.wav"), "audio/X-wav");
            this.bombSound = Manager.createPlayer(this.getClass().getResourceAsStream("/sound_bomb.wav"), "audio/X-wav");
            // Realizing and prefetching each player now means later start calls do not have to
            // load the audio first.
            this.loseSound.realize();
            this.victorySound.realize();
            this.upgradeSound.realize();
            this.deathSound.realize();
            this.moveSound.realize();
            this.attackSound.realize();
            this.bombSound.realize();
            this.loseSound.prefetch();
            this.victorySound.prefetch();
            this.upgradeSound.prefetch();
            this.deathSound.prefetch();
            this.moveSound.prefetch();
            this.attackSound.prefetch();
            this.bombSound.prefetch();
            ((VolumeControl)this.loseSound.getControl("VolumeControl")).setLevel(this.sfxVolume);
            ((VolumeControl)this.victorySound.getControl("VolumeControl")).setLevel(this.sfxVolume);
            ((VolumeControl)this.upgradeSound.getControl("VolumeControl")).setLevel(this.sfxVolume);
            ((VolumeControl)this.deathSound.getControl("VolumeControl")).setLevel(this.sfxVolume);
            ((VolumeControl)this.moveSound.getControl("VolumeControl")).setLevel(this.sfxVolume);
            ((VolumeControl)this.attackSound.getControl("VolumeControl")).setLevel(this.sfxVolume);
            ((VolumeControl)this.bombSound.getControl("VolumeControl")).setLevel(this.sfxVolume);
            this.indicatorImage = Image.createImage("/indicator.png");
            // Record 1 holds the music flag and then the effects flag, in the order the Exit menu
            // item writes them.
            this.settingsStore = RecordStore.openRecordStore("Setting", true);
            if (this.settingsStore.getNumRecords() != 0) {
                byte[] record = this.settingsStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                this.musicOn = dis.readBoolean();
                this.soundEffectsOn = dis.readBoolean();
            }
        } catch (IOException e) {
        } catch (MediaException e) {
        } catch (RecordStoreException e) {
        }

        this.midlet = m;
        this.display = d;
        this.doubleBuffered = this.isDoubleBuffered();
        resources = new ResourceLoader();
        resources.mode = 1;
        sprites = new ResourceLoader();
        sprites.mode = 1;
        // Set explicitly instead of from getWidth and getHeight, so layout assumes this size on
        // every device.
        screenWidth = 176;
        screenHeight = 220;
        if (!this.doubleBuffered) {
            // Own off-screen buffer, needed only when the platform does not double-buffer the
            // canvas.
            this.backBuffer = Image.createImage(screenWidth, screenHeight);
            this.backGraphics = this.backBuffer.getGraphics();
        }

        this.tileRenderer = new SpriteSet(sprites);

        try {
            // Tile images, animations and then the text tables are loaded in order; unit creation
            // later needs unitStats and unitNames from these files.
            this.tileRenderer.load("/A.bid", true);
            this.tileRenderer.loadImages(new int[] {1});
            this.tileRenderer.loadAnimations("/amt.amt");
            this.loadTriggerTable("/scripts.txt");
            this.loadUnitStats("/unitInfo.unt");
            this.loadNames("/name.nam");
            this.loadTerrain("/floor.fld");
        } catch (IOException e) {
        }

        this.cursorSprite = new Animation(this.cursorStyle, this.tileRenderer);
        this.rosterPlayers = new Vector();
        this.rosterEnemies = new Vector();
        this.playerOnMap = new Vector();
        this.enemyOnMap = new Vector();
        this.moveTiles = new Vector();
        this.attackRange = new Vector();
        // Action and end-turn menus sit a fifth of the way into the screen on each axis.
        this.actionMenu = new OptionList(this.tileRenderer, frameTiles, screenWidth / 5, screenHeight / 5, 14664865, 3, 0, 4);
        this.actionMenu.listener = this;
        this.endTurnMenu = new OptionList(this.tileRenderer, frameTiles, screenWidth / 5, screenHeight / 5, 14664865, 3, 0, 4);
        this.endTurnMenu.listener = this;
        this.endTurnMenu.addItem("End Turn", new Integer(1));
        this.endTurnMenu.addItem("Main Menu", new Integer(2));
        this.missionMessage = new TextBox(this.tileRenderer, frameTiles, 0, screenHeight / 2 - 16, screenWidth, 32, 14664865, 2, 0, 2, 20);
        // On 176 by 220 this puts the attacker sprite at x 33 and the defender at x 119, both at y
        // 94. The info panels start at y 130, the HP bars sit at y 154 and are 68 px wide, and the
        // names are centred at x 44 and 132.
        this.attackerX = screenWidth / 2 - 43 - 12;
        this.attackerY = screenHeight / 2 - 16;
        this.defenderX = screenWidth / 2 + 43 - 12;
        this.defenderY = this.attackerY;
        this.menuX = 0;
        this.menuY = screenHeight / 2 + 20;
        this.attackerMenuBar = new FramePanel(frameTiles, this.menuX, this.menuY, screenWidth / 2, 34, 14664865);
        this.defenderMenuBar = new FramePanel(frameTiles, this.menuX + screenWidth / 2, this.menuY, screenWidth / 2, 34, 14664865);
        this.attackerBarX = this.menuX + 10;
        this.attackerBarY = this.menuY + 24;
        this.defenderBarX = screenWidth / 2 + 10;
        this.defenderBarY = this.attackerBarY;
        this.barWidth = screenWidth / 2 - 20;
        this.barHeight = 4;
        this.attackerNameX = screenWidth / 4;
        this.attackerNameY = this.menuY + 3;
        this.defenderNameX = screenWidth - this.attackerNameX;
        this.defenderNameY = this.attackerNameY;
        this.levelUpBar = new FramePanel(frameTiles, 0, screenHeight / 2 - 32, screenWidth, 64, 14664865);
        this.hitEffect = new Animation(this.hitEffectId, this.tileRenderer);
        this.inspectPanel = new FramePanel(frameTiles, 0, 0, screenWidth, screenHeight, 14664865);
        // Centres a 128 by 116 area for the unit info screen, giving its corner at (24, 52).
        this.panelX = (screenWidth - 128) / 2;
        this.panelY = (screenHeight - 116) / 2;

        try {
            this.logoImages[0] = sprites.loadImage("/logo_gts.png");
            this.brainmeltLogo = sprites.loadImage("/brainmeltLogo_whBg_40.png");
        } catch (IOException e) {
        }

        // The title values are 1 New Game, 2 Continue, 3 Help, 5 Setting and 4 Exit. Continue is
        // item index 1, which showTitleMenu enables or disables.
        this.titleMenu = new OptionList(this.tileRenderer, frameTiles, 0, 0, screenWidth, screenHeight, 14664865, 3, 0, 16711935, 5);
        this.titleMenu.addItem("New Game", new Integer(1));
        this.titleMenu.addItem("Continue", new Integer(2));
        this.titleMenu.addItem("Help", new Integer(3));
        this.titleMenu.addItem("Setting", new Integer(5));
        this.titleMenu.addItem("Exit", new Integer(4));
        this.titleMenu.listener = this;
        this.helpMenu = new OptionList(this.tileRenderer, frameTiles, 0, 0, screenWidth, screenHeight, 14664865, 3, 0, 16711935, 4);
        this.helpMenu.addItem("Game Briefing", new Integer(1));
        this.helpMenu.addItem("Operation", new Integer(2));
        this.helpMenu.addItem("Game Guidance", new Integer(3));
        this.helpMenu.addItem("About", new Integer(4));
        this.helpMenu.listener = this;
        this.optionsMenu = new OptionList(this.tileRenderer, frameTiles, 0, 0, screenWidth, screenHeight, 14664865, 3, 0, 16711935, 1);
        this.helpMessage = new TextBox(this.tileRenderer, frameTiles, 0, 0, screenWidth, screenHeight, 14664865, 2, 0, 1, 20);
        this.saveMenu = new OptionList(this.tileRenderer, frameTiles, 0, 0, screenWidth, screenHeight, 14664865, 3, 0, 16711935, 4);
        this.saveMenu.listener = this;
        this.saveMenu.addItem("SAVE", new Integer(1));
        this.saveMenu.addItem("SKIP", new Integer(2));
        // Script message box covers the lower half of the screen.
        this.statusMessage = new TextBox(this.tileRenderer, frameTiles, 0, screenHeight / 2, screenWidth, screenHeight / 2, 14664865, 2, 0, 1, 20);

        try {
            // Reading the save here fills rosterPlayers and hasSaveRecord before the title menu
            // first appears, so Continue is enabled correctly; with no record loadGame only clears
            // hasSaveRecord.
            this.loadGame();
        } catch (IOException e) {
        }

        this.returnState = 90;
        this.state = 90;
    }

    /**
     * Starts a game thread only when none exists or the previous one has ended, so repeated calls
     * never run two loops. It always makes this canvas the current screen.
     */
    public final void startGame() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        } else if (!this.gameThread.isAlive()) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
        }

        this.display.setCurrent(this);
    }

    /**
     * One frame per pass: update with the action read from the keys, repaint synchronously, then
     * sleep out the rest of roughly 100 ms. For example a 30 ms frame sleeps 100 - 30 + 1 = 71 ms,
     * and a frame of 100 ms or more does not sleep.
     */
    public final void run() {
        long startTime = 0L;

        while(this.running) {
            startTime = System.currentTimeMillis();
            this.updateState(this.getCurrentAction());
            this.repaintNow();
            this.frameTime = (int)(System.currentTimeMillis() - startTime);
            if (this.frameTime < 1) {
                this.frameTime = 1;
            }

            if (this.frameTime < 100) {
                try {
                    Thread.sleep(100 - this.frameTime + 1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // requestExit clears running and sets exitRequested together, so leaving through the Exit
        // item ends the loop and destroys the MIDlet.
        if (this.exitRequested) {
            this.midlet.notifyDestroyed();
        }
    }

    // 按当前状态处理输入：1 玩家回合，20 敌方回合，60 战斗，92 标题菜单
    private void updateState(int key)
    {
        // Scripts run before input, so a script action can switch the state before this frame's
        // key is handled.
        this.runScripts();
        // Outside menu and message states, confirm, back, star and pound fire once per press while
        // direction keys repeat every frame. Holding confirm passes 4 on the first frame and
        // clears keyPulse, turns it into -1 on later frames, and any frame with another action or
        // no key sets keyPulse again.
        if(this.state != 5 && this.state != 40 && this.state != 92 && this.state != 93 && this.state != 94 && this.state != 6 && this.state != 95 && this.state != 80 && this.state != 81) {
            if(key != 4 && key != 5 && key != 7 && key != 8) {
                this.keyPulse = true;
            } else if(this.keyPulse) {
                this.keyPulse = false;
            } else {
                key = -1;
            }
        } else if(key != -1) {
            if(this.keyPulse) {
                this.keyPulse = false;
            } else {
                key = -1;
            }
        } else {
            this.keyPulse = true;
        }

        //如果战局结束
        if(this.missionResult != -1) {
            // Victory queues the save menu (93) after the message, and defeat queues the title
            // menu and drops the in-memory game. Either way state 81 shows missionMessage first,
            // and scripts are held back until it is dismissed.
            if(this.missionResult == 1) {
                if(this.stage == 5) {
                    this.missionMessage.setText("Mission Completed".toCharArray());
                } else {
                    this.missionMessage.setText("Mission Completed".toCharArray());
                }

                this.returnState = 93;
                this.playIfEnabled(this.victorySound);
            } else if(this.missionResult == 0) {
                this.missionMessage.setText("Mission Failed".toCharArray());
                // Sets Continue's enabled flag and the menu selection; the state it sets is
                // replaced by 81 below and reached later through returnState.
                this.showTitleMenu();
                this.returnState = 92;
                this.continueAvailable = false;
                this.playIfEnabled(this.loseSound);
            }

            this.scriptReady = false;
            this.state = 81;
            this.missionResult = -1;
            return;
        }

        switch(this.state) {
        case -2:
            this.runUpdates(key, 15);
            return;
        // Player cursor. Confirm on a ready unit computes its reachable tiles and moves to picking
        // a destination. When getEntityIfMatch returns no unit the end-turn menu opens, and an
        // exhausted unit makes the press do nothing. Star jumps to the next ready unit and pound
        // opens the info screen for any unit under the cursor.
        case 1:
            this.runUpdates(key, 15);
            if(key == 4) {
                this.activeUnit = this.level.getEntityIfMatch(this.cursorX, this.cursorY, 1);
                if(this.activeUnit != null) {
                    if(!this.activeUnit.isExhausted()) {
                        this.moveTiles = this.activeUnit.getMoveRange();
                        this.state = 3;
                    }
                } else {
                    this.endTurnMenu.selectFirst();
                    this.state = 40;
                }
            } else if(key == 7) {
                this.focusNextUnit();
            } else if(key == 8) {
                this.inspectUnit = this.level.getEntity(this.cursorX, this.cursorY);
                if(this.inspectUnit != null) {
                    this.state = 61;
                }
            }

            // Checked after input so a unit that just finished gets a frame back in state 1 before
            // the next ready unit is looked for.
            if(this.needsNextUnit) {
                this.selectNextReadyUnit();
                this.needsNextUnit = false;
                return;
            }
            break;
        // Choosing a reachable tile starts the walk. Choosing the unit's own tile also enters
        // state 4, which finds the unit already there on the next frame and opens the action menu
        // without playing the move sound.
        case 3:
            this.runUpdates(key, 31);
            if(key == 4) {
                if(this.isMoveTile(this.cursorX, this.cursorY)) {
                    this.targetX = this.cursorX;
                    this.targetY = this.cursorY;
                    this.selectedX = this.activeUnit.tileX;
                    this.selectedY = this.activeUnit.tileY;
                    this.viewport.centerOnTile(this.activeUnit.tileX, this.activeUnit.tileY);
                    this.activeUnit.setPath(this.targetX, this.targetY);
                    this.state = 4;
                    if(this.activeUnit.tileX != this.targetX || this.activeUnit.tileY != this.targetY) {
                        this.playIfEnabled(this.moveSound);
                        return;
                    }
                }
            } else if(key == 5) {
                this.state = 1;
                return;
            }
            break;
        // runUpdates with 13 moves units along their paths; on arrival the enemies in reach (mode
        // 1) fill inRangeUnits, and the action menu offers Attack only if that list is not empty.
        case 4:
            this.runUpdates(key, 13);
            if(this.activeUnit.tileX == this.targetX && this.activeUnit.tileY == this.targetY) {
                this.loadTargetList(this.activeUnit, 1);
                this.showActionMenu();
                this.state = 5;
                return;
            }
            break;
        case 5:
            this.runUpdates(key, 12);
            this.actionMenu.onKey(key);
            // Back undoes the move: undoMove puts the unit on its start tile and returns to
            // picking a destination.
            if(key == 5) {
                this.undoMove();
                return;
            }
            break;
        // Right (3) steps backward through the targets and left (2) forward. Confirm starts a
        // fight with the player's unit as attacker, and back returns to the action menu with the
        // unit still on its new tile.
        case 6:
            this.runUpdates(key, 45);
            if(key == 3) {
                this.cycleTarget(1, true);
                return;
            }

            if(key == 2) {
                this.cycleTarget(0, true);
                return;
            }

            if(key == 4) {
                this.attackerSide = 1;
                this.beginCombat();
                this.state = 60;
                return;
            }

            if(key == 5) {
                this.cancelTargeting();
                return;
            }
            break;
        // runEnemyTurn handles one enemy per call and blocks this thread for 800 ms while the
        // camera rests on that enemy.
        case 20:
            this.runUpdates(key, 13);

            try {
                this.runEnemyTurn();
            } catch (InterruptedException ex) {
            }
            return;
        // When the enemy arrives it is registered, the map is rebuilt, and it attacks from the new
        // tile if a player unit is in reach; otherwise its action is spent and state 20 picks the
        // next enemy.
        case 21:
            this.runUpdates(key, 13);
            if(this.activeUnit.tileX == this.targetX && this.activeUnit.tileY == this.targetY) {
                this.activeUnit.registerOnMap();
                this.refreshMapOccupancy();
                this.targetUnit = this.findCounterTarget();
                if(this.targetUnit != null) {
                    this.attackerSide = 2;
                    this.beginCombat();
                    this.state = 60;
                    return;
                }

                this.activeUnit.consumeAction();
                this.state = 20;
                return;
            }
            break;
        case 40:
            this.runUpdates(key, 13);
            this.endTurnMenu.onKey(key);
            if(key == 5) {
                this.state = 1;
                return;
            }
            break;
        case 60:
            this.updateCombat(key);
            return;
        case 61:
            this.onBackKey(key);
            return;
        case 80:
            // Message boxes stay until their text box reports finished. clearKeys stops the key
            // that closed the box from also acting in the resumed state.
            this.runUpdates(key, 12);
            this.statusMessage.handleKey(key);
            if(this.statusMessage.finished) {
                this.clearKeys();
                this.scriptReady = true;
                this.state = this.returnState;
                return;
            }
            break;
        case 81:
            this.runUpdates(key, 4);
            this.missionMessage.handleKey(key);
            if(this.missionMessage.finished) {
                this.clearKeys();
                this.scriptReady = true;
                this.state = this.returnState;
                return;
            }
            break;
        // Scripted move: updateMovement is called on activeUnit directly, so the unit advances
        // whether or not it is in an on-map list. Arrival re-centres on the cursor and lets
        // scripts continue.
        case 82:
            this.runUpdates(key, 13);
            this.activeUnit.updateMovement(this.viewport);
            if(this.activeUnit.tileX == this.targetX && this.activeUnit.tileY == this.targetY) {
                this.viewport.centerOnTile(this.cursorX, this.cursorY);
                this.activeUnit.registerOnMap();
                this.refreshMapOccupancy();
                this.state = this.returnState;
                this.scriptReady = true;
                return;
            }
            break;
        case 83:
            this.runUpdates(key, 13);
            // The highlight lasts zoneDuration+1 frames and blinks on its own timer, independent
            // of runUpdates.
            ++this.zoneTimer;
            if(this.zoneTimer > this.zoneDuration) {
                this.blinkTimer = 0;
                this.zoneTimer = 0;
                this.viewport.centerOnTile(this.cursorX, this.cursorY);
                this.scriptReady = true;
                this.state = this.returnState;
            }

            ++this.blinkTimer;
            if(this.blinkTimer > this.blinkInterval) {
                this.blinkTimer = 0;
                this.blinkOn = !this.blinkOn;
            }
            break;
        case 90:
            // Each splash image shows for logoFrameDuration+1, so 31 frames. After the last one
            // the splash images are released, the title logo loads, state 91 begins and a MIDI
            // player is built that loops without end (loop count -1) and starts only if musicOn.
            ++this.logoTimer;
            if(this.logoTimer > this.logoFrameDuration) {
                this.logoTimer = 0;
                ++this.logoIndex;
                if(this.logoIndex >= this.logoImages.length) {
                    this.logoIndex = 0;
                    this.logoImages = null;
                    this.brainmeltLogo = null;
                    System.gc();

                    try {
                        this.gameLogo = sprites.loadImage("/logo_game.png");
                        sprites.loadImage("/greatelsoft.png");
                    } catch (IOException e) {
                    }

                    this.state = 91;

                    try {
                        this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music.mid"), "audio/midi");
                        this.musicPlayer.realize();
                        this.musicPlayer.prefetch();
                        ((VolumeControl)this.musicPlayer.getControl("VolumeControl")).setLevel(this.musicVolume);
                        this.musicPlayer.setLoopCount(-1);
                        this.setMusicPlaying(this.musicOn);
                        return;
                    } catch (IOException e) {
                        return;
                    } catch (MediaException e) {
                        return;
                    }
                }
            }
            break;
        case 91:
            // Any key leaves the title logo; all tile images load here, after the logo is
            // released, and the title menu opens.
            if(key != -1) {
                this.gameLogo = null;
                System.gc();

                try {
                    this.tileRenderer.loadAllImages();
                } catch (IOException e) {
                }
                this.showTitleMenu();
                return;
            }
            break;
        // The title and save menus handle their own keys; back in the help menu, help text and
        // settings screens returns one level up.
        case 92:
            this.titleMenu.onKey(key);
            return;
        case 93:
            this.saveMenu.onKey(key);
            return;
        case 94:
            this.helpMenu.onKey(key);
            if(key == 5) {
                this.state = 92;
                return;
            }
            break;
        case 95:
            this.helpMessage.handleKey(key);
            if(key == 5) {
                this.state = 94;
                return;
            }
            break;
        case 96:
            if(key == 5) {
                this.state = 92;
                return;
            }
            break;
        default:
            break;
        }

    }

    //渲染层 只管渲染
    private void renderState(Graphics graphics)
    {
        SpriteSet.fillRect(graphics, 0, 0, screenWidth, screenHeight, 16777215);//16777215-0XFFFFFF-白色
        switch(this.state) {
        case -2:
            // Flags 14 draw the map (4), units (8) and cursor (2).
            this.renderLayers(graphics, 14);
            break;
        case 1:
            this.renderLayers(graphics, 14);
            break;
        case 3:
            // Flags 30 add the blinking reachable tiles (16) to the map, units and cursor.
            this.renderLayers(graphics, 30);
            break;
        case 4:
            // Flags 12 draw only the map and units, hiding the cursor while a unit moves.
            this.renderLayers(graphics, 12);
            break;
        case 5:
            this.renderLayers(graphics, 12);
            this.actionMenu.paintItems(graphics, this.tileRenderer);
            break;
        case 6:
            // Flags 46 add the blinking target markers (32) to the map, units and cursor.
            this.renderLayers(graphics, 46);
            break;
        case 20:
            this.renderLayers(graphics, 14);
            break;
        case 21:
            this.renderLayers(graphics, 12);
            break;
        case 40:
            this.renderLayers(graphics, 14);
            this.endTurnMenu.paintItems(graphics, this.tileRenderer);
            break;
        case 60:
            this.drawCombatScreen(graphics);
            break;
        case 61:
            this.drawInspectPanel(graphics);
            break;
        case 80:
            this.renderLayers(graphics, 12);
            this.statusMessage.paintText(graphics, this.tileRenderer);
            break;
        case 81:
            this.renderLayers(graphics, 12);
            this.missionMessage.paintText(graphics, this.tileRenderer);
            break;
        case 82:
            this.renderLayers(graphics, 12);
            break;
        case 83:
            this.renderLayers(graphics, 12);
            // Walks the zone row by row on blink-on frames, drawing the zone frame only on tiles
            // inside the viewport.
            if(this.blinkOn) {
                int col = this.zoneX;
                int row = this.zoneY;

                for(int i = 0; i < this.zoneHeight; ++i) {
                    for(int j = 0; j < this.zoneWidth; ++j) {
                        if(this.viewport.isTileVisible(col, row)) {
                            this.tileRenderer.drawFrame(this.zoneSprite, this.zoneFrame, graphics, this.viewport.colToScreenX(col), this.viewport.rowToScreenY(row));
                        }
                        ++col;
                    }
                    col = this.zoneX;
                    ++row;
                }
            }
            break;
        case 90:
            // The logo is centred on the screen; the one below has its bottom edge 10 px above the
            // screen bottom.
            graphics.drawImage(this.logoImages[this.logoIndex], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if(this.logoIndex == 0) {
                graphics.drawImage(this.brainmeltLogo, screenWidth / 2, screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;
        case 91:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(this.gameLogo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawString("Press any key to start", screenWidth / 2, screenHeight / 2 + 25, Graphics.TOP | Graphics.HCENTER);
            break;
        case 92:
            this.titleMenu.paintItems(graphics, this.tileRenderer);
            break;
        case 93:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            this.saveMenu.paintItems(graphics, this.tileRenderer);
            break;
        case 94:
            this.helpMenu.paintItems(graphics, this.tileRenderer);
            break;
        case 95:
            this.helpMessage.paintText(graphics, this.tileRenderer);
            break;
        case 96: {
            this.optionsMenu.paintAligned(graphics, this.tileRenderer);
            Font font = Font.getDefaultFont();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Labels are right-aligned and values left-aligned around screen centre + 20. This gives
            // label ends at 103 and values from 113 on a 176 px screen.
            int labelX = (screenWidth >> 1) + 20;
            int labelRight = labelX - 5;
            int valueX = labelX + 5;
            graphics.setColor(0);
            graphics.drawString("Music", labelRight, optionsY, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString("/", valueX + font.stringWidth("ON "), optionsY, Graphics.TOP | Graphics.LEFT);
            int onColor;
            int offColor;
            // The current choice is drawn in color 0 and the other choice in the second color.
            if(this.musicOn) {
                onColor = 0;
                offColor = 11053224;
            } else {
                onColor = 11053224;
                offColor = 0;
            }

            graphics.setColor(onColor);
            graphics.drawString("ON", valueX, optionsY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(offColor);
            graphics.drawString("OFF", valueX + font.stringWidth("ON / "), optionsY, Graphics.TOP | Graphics.LEFT);
            // While music is on the whole sound-effects row is drawn in the second color, and
            // keyPressed ignores changes to it, matching playIfEnabled, which plays effects only
            // with music off.
            if(this.musicOn) {
                graphics.setColor(11053224);
                graphics.drawString("Sound Effects", labelRight, optionsY + optionsLineHeight, Graphics.TOP | Graphics.RIGHT);
                graphics.drawString("ON / OFF", valueX, optionsY + optionsLineHeight, Graphics.TOP | Graphics.LEFT);
                break;
            }

            graphics.setColor(0);
            graphics.drawString("Sound Effects", labelRight, optionsY + optionsLineHeight, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString("/", valueX + font.stringWidth("ON "), optionsY + optionsLineHeight, Graphics.TOP | Graphics.LEFT);
            int sfxOnColor;
            int sfxOffColor;
            if(this.soundEffectsOn) {
                sfxOnColor = 0;
                sfxOffColor = 11053224;
            } else {
                sfxOnColor = 11053224;
                sfxOffColor = 0;
            }

            graphics.setColor(sfxOnColor);
            graphics.drawString("ON", valueX, optionsY + optionsLineHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(sfxOffColor);
            graphics.drawString("OFF", valueX + font.stringWidth("ON / "), optionsY + optionsLineHeight, Graphics.TOP | Graphics.LEFT);
            break;
        }
        default:
            break;
        }

        // Drawn last so the key hints sit on top of every screen.
        this.drawCornerIcons(graphics);
    }

    /**
     * Flag bits: 1 viewport, 2 cursor, 8 unit movement, 16 and 32 blinking; bit 4 is not read
     * here. For example 15 = 1+2+4+8 runs the viewport, cursor and units, 13 drops the cursor, 12
     * runs only the units and 4 runs nothing. viewport.update runs last, after any startMove
     * issued by moveCursor in the same call.
     */
    private void runUpdates(int key, int flags) {
        if((flags & 2) != 0) {
            this.moveCursor(key);
        }

        if((flags & 8) != 0) {
            this.updateUnitPositions();
        }

        if((flags & 16) != 0) {
            this.tickBlink();
        }

        if((flags & 32) != 0) {
            this.tickBlinkCounter();
        }

        if((flags & 1) != 0) {
            this.viewport.update();
        }

    }
    //光标移动
    private void moveCursor(int key) {
        // The cursor animation advances on every call, with or without a key.
        this.cursorSprite.advance();
        int offsetX = 0;
        int offsetY = 0;
        // A new step starts only when no slide is in progress, so holding a direction moves
        // exactly one tile per completed slide. Moves off the map edge are ignored.
        if(!this.scrolling) {
            this.scrolling = true;
            if(key == 2 && this.cursorX > 0) {
                this.scrollDirX = -1;
                // The viewport moves with the cursor when the cursor is within scrollMargin of the
                // visible edge. For example with firstCol 5 and cursorX 7, 7 - 5 = 2 is below 3,
                // so the viewport shifts one column left as the cursor starts moving.
                if(this.cursorX > this.viewport.firstCol && this.cursorX - this.viewport.firstCol < this.scrollMargin) {
                    offsetX = -1;
                }
            } else if(key == 3 && this.cursorX < this.level.width - 1) {
                this.scrollDirX = 1;
                if(this.cursorX < this.viewport.lastCol && this.viewport.lastCol - this.cursorX < this.scrollMargin) {
                    offsetX = 1;
                }
            }

            if(key == 0 && this.cursorY > 0) {
                this.scrollDirY = -1;
                if(this.cursorY > this.viewport.firstRow && this.cursorY - this.viewport.firstRow < this.scrollMargin) {
                    offsetY = -1;
                }
            } else if(key == 1 && this.cursorY < this.level.height - 1) {
                this.scrollDirY = 1;
                if(this.cursorY < this.viewport.lastRow && this.viewport.lastRow - this.cursorY < this.scrollMargin) {
                    offsetY = 1;
                }
            }

            if(offsetX != 0 || offsetY != 0) {
                this.viewport.startMove(offsetX, offsetY);
            }
        }

        // Slides scrollSpeed pixels per call until a whole tile is covered, then commits the step.
        // With 16-pixel tiles the offset goes 8, then 16, which reaches the tile width, so cursorX
        // changes on the second frame and the offset returns to 0.
        if(this.scrolling) {
            if(this.scrollDirX < 0) {
                this.scrollOffsetX -= this.scrollSpeed;
                if(this.scrollOffsetX <= this.scrollDirX * this.level.tileWidth) {
                    this.scrollOffsetX = 0;
                    this.cursorX += this.scrollDirX;
                    this.scrollDirX = 0;
                }
            } else if(this.scrollDirX > 0) {
                this.scrollOffsetX += this.scrollSpeed;
                if(this.scrollOffsetX >= this.scrollDirX * this.level.tileWidth) {
                    this.scrollOffsetX = 0;
                    this.cursorX += this.scrollDirX;
                    this.scrollDirX = 0;
                }
            }

            if(this.scrollDirY < 0) {
                this.scrollOffsetY -= this.scrollSpeed;
                if(this.scrollOffsetY <= this.scrollDirY * this.level.tileHeight) {
                    this.scrollOffsetY = 0;
                    this.cursorY += this.scrollDirY;
                    this.scrollDirY = 0;
                }
            } else if(this.scrollDirY > 0) {
                this.scrollOffsetY += this.scrollSpeed;
                if(this.scrollOffsetY >= this.scrollDirY * this.level.tileHeight) {
                    this.scrollOffsetY = 0;
                    this.cursorY += this.scrollDirY;
                    this.scrollDirY = 0;
                }
            }

            // A non-direction key sets scrolling and then clears it in the same call, because
            // neither direction was set.
            if(this.scrollDirX == 0 && this.scrollDirY == 0) {
                this.scrolling = false;
            }
        }

    }

    /**
     * With blinkInterval 1 the timer goes 1, 2, and on 2 it exceeds the interval, resets and flips
     * blinkOn, so blinkOn changes every second call.
     */
    private void tickBlink() {
        ++this.blinkTimer;
        if(this.blinkTimer > this.blinkInterval) {
            this.blinkTimer = 0;
            this.blinkOn = !this.blinkOn;
        }

    }

    /**
     * Identical to tickBlink and shares its timer, so running both in one frame would double the
     * blink rate.
     */
    private void tickBlinkCounter() {
        ++this.blinkTimer;
        if(this.blinkTimer > this.blinkInterval) {
            this.blinkTimer = 0;
            this.blinkOn = !this.blinkOn;
        }

    }

    /**
     * Advances the movement of every on-map unit each frame, players first and then enemies.
     */
    private void updateUnitPositions() {
        int i;
        for(i = 0; i < this.playerOnMap.size(); ++i) {
            ((Unit)this.playerOnMap.elementAt(i)).updateMovement(this.viewport);
        }

        for(i = 0; i < this.enemyOnMap.size(); ++i) {
            ((Unit)this.enemyOnMap.elementAt(i)).updateMovement(this.viewport);
        }

    }
    //战斗动画更新
    private void updateCombat(int key) {
        // hit becomes true on the frame the active side's attack animation finishes; the phase
        // switch below applies the strike only on that frame.
        boolean hit = false;
        int impactDelay;
        //攻击阶段：推进攻击动画
        if(this.combatPhase == 0 || this.combatPhase == 1 || this.combatPhase == 2) {
            impactDelay = 0;
            ++this.attackFrame;
            if(this.activeSide == 1) {
                impactDelay = this.attackerImpactDelay;
                this.attackerSprite.advance();
                if(this.attackerSprite.finished) {
                    hit = true;
                    this.attackerSprite.reset();
                }
            } else if(this.activeSide == 2) {
                impactDelay = this.defenderImpactDelay;
                this.defenderSprite.advance();
                if(this.defenderSprite.finished) {
                    hit = true;
                    this.defenderSprite.reset();
                }
            }

            // From frame impactDelay on, each frame advances the impact effect and flips
            // shakeOffset between +2 and -2. It also lets shakeY grow 0, 2, 4, 6 and then stop,
            // since it grows only while below shakeMax 5.
            if(this.attackFrame >= impactDelay) {
                this.hitEffect.advance();
                if(this.attackHit) {
                    this.hitShown = true;
                } else {
                    this.hitShown = false;
                }

                if(this.shakeOffset == 0) {
                    this.shakeOffset = 2;
                }

                this.shakeOffset = -this.shakeOffset;
                if(this.shakeY < this.shakeMax) {
                    this.shakeY += 2;
                }
            }
        }

        switch(this.combatPhase) {
        case 0://第一阶段，战员攻击
            // Phase 0 is the opening strike by the side in activeSide. A kill leads to the death
            // pause; otherwise the other side rolls and counters in phase 1 if it can reach, or
            // nextStrike decides whether anyone gets an extra blow.
            if(hit) {
                this.attackFrame = 0;
                this.hitShown = false;
                this.shakeOffset = 0;
                this.shakeX = 0;
                this.shakeY = 0;
                if(this.activeSide == 1) {
                    if(this.attackHit) {
                        this.attackerDamage += this.attacker.strike(this.defender, this.attackHit, this.criticalHit);
                    }

                    if(this.defender.isDead()) {
                        this.phaseTimer = 0;
                        this.combatPhase = 3;
                        this.playIfEnabled(this.deathSound);
                        return;
                    }

                    this.criticalHit = this.defender.rollCritical();
                    this.attackHit = this.defender.rollHit(this.attacker);
                    this.activeSide = 2;
                    if(this.counterAttack) {
                        this.combatPhase = 1;
                        return;
                    }

                    this.nextStrike();
                    return;
                }

                // Same as above with roles swapped; this branch runs when attackerSide 2 made the
                // defender strike first.
                if(this.activeSide == 2) {
                    if(this.attackHit) {
                        this.defenderDamage += this.defender.strike(this.attacker, this.attackHit, this.criticalHit);
                    }

                    if(this.attacker.isDead()) {
                        this.phaseTimer = 0;
                        this.combatPhase = 3;
                        this.playIfEnabled(this.deathSound);
                        return;
                    }

                    this.criticalHit = this.attacker.rollCritical();
                    this.attackHit = this.attacker.rollHit(this.defender);
                    this.activeSide = 1;
                    if(this.counterAttack) {
                        this.combatPhase = 1;
                        return;
                    }
                    this.nextStrike();
                    return;
                }
            }
            break;
        case 1:
            // A single counter strike. If it does not kill, nextStrike decides whether the faster
            // unit strikes once more.
            if(hit) {
                this.attackFrame = 0;
                this.hitShown = false;
                this.shakeOffset = 0;
                this.shakeX = 0;
                this.shakeY = 0;
                boolean finished = false;
                if(this.activeSide == 1) {
                    if(this.attackHit) {
                        this.attackerDamage += this.attacker.strike(this.defender, this.attackHit, this.criticalHit);
                    }

                    if(this.defender.isDead()) {
                        this.phaseTimer = 0;
                        finished = true;
                        this.combatPhase = 3;
                        this.playIfEnabled(this.deathSound);
                    }
                } else if(this.activeSide == 2) {
                    if(this.attackHit) {
                        this.defenderDamage += this.defender.strike(this.attacker, true, this.criticalHit);
                    }

                    if(this.attacker.isDead()) {
                        finished = true;
                        this.phaseTimer = 0;
                        this.combatPhase = 3;
                        this.playIfEnabled(this.deathSound);
                    }
                }

                if(!finished) {
                    this.nextStrike();
                    return;
                }
            }
            break;
        case 2:
            // The faster unit's extra strike. After it the fight always goes on to resolveStrike,
            // directly or through the death pause.
            if(hit) {
                this.shakeOffset = 0;
                this.shakeX = 0;
                this.shakeY = 0;
                this.attackFrame = 0;
                this.hitShown = false;
                if(this.activeSide == 1) {
                    if(this.attackHit) {
                        this.attackerDamage += this.attacker.strike(this.defender, this.attackHit, this.criticalHit);
                    }

                    if(this.defender.isDead()) {
                        this.phaseTimer = 0;
                        this.combatPhase = 3;
                        this.playIfEnabled(this.deathSound);
                        return;
                    }

                    this.resolveStrike();
                    return;
                }

                if(this.activeSide == 2) {
                    if(this.attackHit) {
                        this.defenderDamage += this.defender.strike(this.attacker, this.attackHit, this.criticalHit);
                    }

                    if(this.attacker.isDead()) {
                        this.phaseTimer = 0;
                        this.combatPhase = 3;
                        this.playIfEnabled(this.deathSound);
                        return;
                    }

                    this.resolveStrike();
                    return;
                }
            }
            break;
        case 3:
            // Holds the striker alone on screen for phaseDelay+1 frames before experience and
            // removal are handled.
            ++this.phaseTimer;
            if(this.phaseTimer > this.phaseDelay) {
                this.phaseTimer = 0;
                this.resolveStrike();
                return;
            }
            break;
        case 4:
            // The level-up panel closes on any key or after levelUpHoldMax+1 frames.
            if(key != -1) {
                this.endCombat();
                return;
            }

            ++this.levelUpHoldTimer;
            if(this.levelUpHoldTimer > this.levelUpHoldMax) {
                this.levelUpHoldTimer = 0;
                this.endCombat();
                return;
            }
            break;
        case 5:
            // Hold both portraits for victoryHoldMax+1 frames before leaving a fight in which
            // nobody died.
            ++this.victoryHoldTimer;
            if(this.victoryHoldTimer > this.victoryHoldMax) {
                this.victoryHoldTimer = 0;
                this.endCombat();
            }
            break;
        default:
            break;
        }

    }

    /**
     * The info screen is opened only from state 1, so back always returns there.
     */
    private void onBackKey(int key) {
        if(key == 5) {
            this.state = 1;
        }

    }

    /**
     * Markers blink with blinkOn and skip units outside the viewport.
     */
    private void drawTargetMarkers(Graphics graphics) {
        if(this.blinkOn && this.inRangeUnits != null) {
            for(int i = 0; i < this.inRangeUnits.size(); ++i) {
                Unit u = (Unit)this.inRangeUnits.elementAt(i);
                if(!this.viewport.isTileVisible(u.tileX, u.tileY)) {
                    continue;
                }

                this.tileRenderer.drawFrame(this.markerSprite, this.markerFrame, graphics, this.viewport.colToScreenX(u.tileX), this.viewport.rowToScreenY(u.tileY));
            }
        }

    }

    private void drawUnits(Graphics graphics) {
        int i;
        for(i = 0; i < this.playerOnMap.size(); ++i) {
            ((Unit)this.playerOnMap.elementAt(i)).draw(graphics, this.tileRenderer, this.viewport);
        }

        for(i = 0; i < this.enemyOnMap.size(); ++i) {
            ((Unit)this.enemyOnMap.elementAt(i)).draw(graphics, this.tileRenderer, this.viewport);
        }

    }
    //渲染层级
    private void renderLayers(Graphics graphics, int flags)
    {
        // Layers are drawn map, reachable tiles, target markers, units and cursor, so each later
        // layer is on top of the earlier ones.
        if((flags & 4) != 0) {
            this.level.draw(graphics, this.tileRenderer, this.viewport);
        }

        if((flags & 16) != 0) {
            this.drawMoveTiles(graphics);
        }

        if((flags & 32) != 0) {
            this.drawTargetMarkers(graphics);
        }

        if((flags & 8) != 0) {
            this.drawUnits(graphics);
        }

        if((flags & 2) != 0) {
            this.drawCursor(graphics);
        }

    }

    private void drawCursor(Graphics graphics) {
        // The scroll offsets place the cursor between tiles while it slides.
        this.cursorSprite.paint(this.tileRenderer, graphics, this.viewport.colToScreenX(this.cursorX) + this.scrollOffsetX, this.viewport.rowToScreenY(this.cursorY) + this.scrollOffsetY);
    }

    /**
     * Each entry of moveTiles is an int pair {column, row}; the highlight blinks with blinkOn and
     * skips tiles outside the viewport.
     */
    private void drawMoveTiles(Graphics graphics) {
        if(this.blinkOn && this.moveTiles != null) {
            for(int i = 0; i < this.moveTiles.size(); ++i) {
                int[] tile = (int[])this.moveTiles.elementAt(i);
                if(!this.viewport.isTileVisible(tile[0], tile[1])) {
                    continue;
                }

                this.tileRenderer.drawFrame(this.moveTileSprite, this.moveTileFrame, graphics, this.viewport.colToScreenX(tile[0]), this.viewport.rowToScreenY(tile[1]));
            }
        }

    }

    private void drawCombatScreen(Graphics graphics) {
        // Black background with both info panels, HP bars and names on every combat frame, then
        // the phase-specific part.
        SpriteSet.fillRect(graphics, 0, 0, screenWidth, screenHeight, 0);
        this.attackerMenuBar.paint(graphics, this.tileRenderer);
        this.drawHpBar(graphics, this.attackerBarX, this.attackerBarY, this.attacker);
        drawUnitName(graphics, this.attackerNameX, this.attackerNameY, this.attacker);
        this.defenderMenuBar.paint(graphics, this.tileRenderer);
        this.drawHpBar(graphics, this.defenderBarX, this.defenderBarY, this.defender);
        drawUnitName(graphics, this.defenderNameX, this.defenderNameY, this.defender);
        switch(this.combatPhase) {
        case 0:
        case 1:
        case 2:
            // The struck portrait jitters sideways by shakeOffset, ±2, when the strike hits, or
            // drops by shakeY, up to 6 px, when it misses. The striker's attack animation plays on
            // its own side.
            if(this.activeSide == 1) {
                if(this.attackHit) {
                    this.defenderPortrait.paintFirstFrame(this.tileRenderer, graphics, this.defenderX + this.shakeOffset, this.defenderY);
                } else {
                    this.defenderPortrait.paintFirstFrame(this.tileRenderer, graphics, this.defenderX + this.shakeX, this.defenderY + this.shakeY);
                }

                this.attackerSprite.paint(this.tileRenderer, graphics, this.attackerX, this.attackerY);
                // Units of class 3 start the bomb sound and draw no impact effect; others start
                // the attack sound and draw the effect on the struck side. The sound call repeats
                // on every frame hitShown holds.
                if(this.hitShown && this.attacker.unitClass != 3) {
                    this.playIfEnabled(this.attackSound);
                    this.hitEffect.paint(this.tileRenderer, graphics, this.defenderX, this.defenderY);
                } else if(this.hitShown && this.attacker.unitClass == 3) {
                    this.playIfEnabled(this.bombSound);
                }
            } else if(this.activeSide == 2) {
                if(this.attackHit) {
                    this.attackerPortrait.paintFirstFrame(this.tileRenderer, graphics, this.attackerX - this.shakeOffset, this.attackerY);
                } else {
                    this.attackerPortrait.paintFirstFrame(this.tileRenderer, graphics, this.attackerX - this.shakeX, this.attackerY + this.shakeY);
                }

                this.defenderSprite.paint(this.tileRenderer, graphics, this.defenderX, this.defenderY);
                if(this.hitShown && this.defender.unitClass != 3) {
                    this.playIfEnabled(this.attackSound);
                    this.hitEffect.paint(this.tileRenderer, graphics, this.attackerX, this.attackerY);
                } else if(this.hitShown && this.defender.unitClass == 3) {
                    this.playIfEnabled(this.bombSound);
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            // "Miss" is drawn in color 16777215 at screen centre; the return skips the rest of the
            // method.
            if(!this.attackHit) {
                graphics.drawString("Miss", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                return;
            }
            break;
        case 3:
            // During the death pause only the striker, who is the survivor, is shown.
            if(this.activeSide == 1) {
                this.attackerPortrait.paintFirstFrame(this.tileRenderer, graphics, this.attackerX, this.attackerY);
                return;
            }

            if(this.activeSide == 2) {
                this.defenderPortrait.paintFirstFrame(this.tileRenderer, graphics, this.defenderX, this.defenderY);
                return;
            }
            break;
        case 4:
            this.levelUpBar.paint(graphics, this.tileRenderer);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0);
            graphics.drawString(new StringBuffer("Lv Up:Lv").append(this.attacker.level).toString(), screenWidth / 2, screenHeight / 2 - 32 + 5, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(new StringBuffer("Atk+").append(this.levelUpBonuses[0]).append(" Dex+").append(this.levelUpBonuses[1]).toString(), screenWidth / 2, screenHeight / 2 - 32 + 23, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(new StringBuffer(" HP+").append(this.levelUpBonuses[2]).append(" MP+").append(this.levelUpBonuses[3]).toString(), screenWidth / 2, screenHeight / 2 - 32 + 42, Graphics.TOP | Graphics.HCENTER);
            return;
        case 5:
            this.attackerPortrait.paintFirstFrame(this.tileRenderer, graphics, this.attackerX, this.attackerY);
            this.defenderPortrait.paintFirstFrame(this.tileRenderer, graphics, this.defenderX, this.defenderY);
            break;
        default:
            break;
        }
    }

    /**
     * Fill width is barWidth * currentHp / maxHp, multiplied before dividing so integer math keeps
     * precision. For example with barWidth 68 and 15 of 30 HP the red part is 34 px wide inside
     * the 68 px outline.
     */
    private void drawHpBar(Graphics graphics, int x, int y, Unit unit) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16711680);
        graphics.fillRect(x, y, this.barWidth * unit.currentHp / unit.maxHp, this.barHeight);
        graphics.setColor(0);
        graphics.drawRect(x, y, this.barWidth, this.barHeight);
    }

    private static void drawUnitName(Graphics graphics, int x, int y, Unit unit) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawString(unit.name, x, y, Graphics.TOP | Graphics.HCENTER);
    }
 //绘制 信息界面
    private void drawInspectPanel(Graphics graphics) {
        SpriteSet.fillRect(graphics, 0, 0, screenWidth, screenHeight, 16777215);
        this.inspectPanel.paint(graphics, this.tileRenderer);
        if(this.inspectUnit != null) {
            this.inspectUnit.sprite.paintFirstFrame(this.tileRenderer, graphics, this.panelX + 6, this.panelY + 6);
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(menuFont);
            // Name and level sit to the right of the unit's first sprite frame.
            graphics.drawString(new StringBuffer(String.valueOf(this.inspectUnit.name)).append("  ").append(this.inspectUnit.level).append("Lv").toString(), this.panelX + 33, this.panelY + 6, Graphics.TOP | Graphics.LEFT);
            // Stat lines start 30 px into the panel and are 17 px apart; the second column starts
            // 71 px in.
            byte lineY = 30;
            graphics.drawString(new StringBuffer("HP:").append(this.inspectUnit.currentHp).append("/").append(this.inspectUnit.maxHp).toString(), this.panelX + 5, this.panelY + lineY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("EXP:").append(this.inspectUnit.experience).append("/").append(this.inspectUnit.experienceToNext).toString(), this.panelX + 5, this.panelY + lineY + 17, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("Atk:").append(this.inspectUnit.attack).toString(), this.panelX + 5, this.panelY + lineY + 34, Graphics.TOP | Graphics.LEFT);
            int secondColX = this.panelX + 66 + 5;
            // The line labelled MP shows the defense field and the one labelled Luck shows rank.
            graphics.drawString(new StringBuffer("MP:").append(this.inspectUnit.defense).toString(), secondColX, this.panelY + lineY + 34, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("Dex:").append(this.inspectUnit.accuracy).toString(), this.panelX + 5, this.panelY + lineY + 51, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("Luck:").append(this.inspectUnit.rank).toString(), secondColX, this.panelY + lineY + 51, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(new StringBuffer("Mov:").append(this.inspectUnit.moveRange).toString(), this.panelX + 5, this.panelY + lineY + 68, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * The renderer either draws straight to the platform's buffered Graphics or fills backBuffer
     * and blits it in one drawImage.
     */
    public final void paint(Graphics g) {
        if(this.doubleBuffered) {
            this.renderState(g);
        } else {
            this.renderState(this.backGraphics);//渲染路由
            g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Bottom-corner key hints taken from indicatorImage: the 8 by 8 cell at (0, 0) goes
     * bottom-left at (5, 207) and the cell at (8, 0) bottom-right at (163, 207). States 1, 80, 92
     * and 93 show the left hint, states 3, 5, 6, 40 and 94 show both, and states 61, 95 and 96
     * show the right one.
     */
    private void drawCornerIcons(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch(this.state) {
        case 1:
        case 80:
        case 92:
        case 93:
             drawImageClipped(graphics, this.indicatorImage, 5, screenHeight - 8 - 5, 0, 0, 8, 8);
            return;
        case 3:
        case 5:
        case 6:
        case 40:
        case 94:
            drawImageClipped(graphics, this.indicatorImage, 5, screenHeight - 8 - 5, 0, 0, 8, 8);
            drawImageClipped(graphics, this.indicatorImage, screenWidth - 8 - 5, screenHeight - 8 - 5, 8, 0, 8, 8);
            break;
        case 61:
        case 95:
        case 96:
            drawImageClipped(graphics, this.indicatorImage, screenWidth - 8 - 5, screenHeight - 8 - 5, 8, 0, 8, 8);
            return;
        case 90:
        case 91:
            return;
        default:
            break;
        }

    }

    /**
     * Shows one w by h cell of an image by clipping to the target rectangle and shifting the whole
     * image by (u, v). For example u 8 draws the image 8 px left of x, so its second 8-pixel cell
     * lands in the clip. The clip stays set, so later drawing must reset it.
     */
    private static void drawImageClipped(Graphics g, Image img, int x, int y, int u, int v, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - u, y - v, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * serviceRepaints blocks until paint has run, so run's frame timing includes drawing.
     */
    private void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * The settings screen is handled here on the event thread instead of in updateState. -7
     * returns to the title; -7 is also in the back group, so updateState's case 96 sees back as
     * well. LEFT turns the selected setting on and RIGHT turns it off, and the effects row changes
     * only while music is off.
     */
    public final void keyPressed(int keyCode) {
        if(this.state == 96) {
            if(keyCode == -7) {
                this.state = 92;
            } else if(this.getGameAction(keyCode) == Canvas.LEFT) {
                if(optionsCursor == 0) {
                    if(!this.musicOn) {
                        this.musicOn = true;
                        this.setMusicPlaying(this.musicOn);
                    }
                } else if(optionsCursor == 1 && !this.musicOn && !this.soundEffectsOn) {
                    this.soundEffectsOn = true;
                }
            } else if(this.getGameAction(keyCode) == Canvas.RIGHT) {
                if(optionsCursor == 0) {
                    if(this.musicOn) {
                        this.musicOn = false;
                        this.setMusicPlaying(this.musicOn);
                    }
                } else if(optionsCursor == 1 && !this.musicOn && this.soundEffectsOn) {
                    this.soundEffectsOn = false;
                }
            } else if(this.getGameAction(keyCode) == Canvas.UP) {
                --optionsCursor;
                if(optionsCursor < 0) {
                    optionsCursor = 1;
                }
            } else if(this.getGameAction(keyCode) == Canvas.DOWN) {
                optionsCursor = (optionsCursor + 1) % 2;
            }
        }

        // Every press is stored for pollKey, including presses already handled by the settings
        // screen above.
        this.lastKey = keyCode;
        this.keyHeld = true;
    }

    public final void keyReleased(int code) {
        this.keyHeld = false;
    }

    /**
     * Reports the stored key only while it is held; once released the next poll clears it to 0.
     */
    private int pollKey() {
        if(!this.keyHeld) {
            this.lastKey = 0;
        }

        return this.lastKey;
    }

    /**
     * Returns the keyGroups row for the polled key, or -1 when no key is held or the code is not
     * listed.
     */
    private int getCurrentAction() {
        return this.keyToGroup(this.pollKey());
    }

    private void clearKeys() {
        this.lastKey = 0;
        this.keyHeld = false;
    }

    /**
     * Clearing keys stops a key held across the interruption from firing on return; music resumes
     * unless the logo sequence is still running.
     */
    public final void showNotify() {
        this.clearKeys();
        if(this.state != 90) {
            this.setMusicPlaying(true);
        }

    }

    public final void hideNotify() {
        this.clearKeys();
        this.setMusicPlaying(false);
    }

    private void requestExit() {
        // Stops the game loop after its current frame; run then destroys the MIDlet because
        // exitRequested is set.
        this.running = false;
        this.exitRequested = true;
    }

    /**
     * Linear scan of the reachable tiles, each an int pair {column, row}.
     */
    private boolean isMoveTile(int x, int y) {
        for(int i = 0; i < this.moveTiles.size(); ++i) {
            int[] tile = (int[])this.moveTiles.elementAt(i);
            if(tile[0] == x && tile[1] == y) {
                return true;
            }
        }

        return false;
    }

    public final void onMenuSelect(OptionList menu)
    {
        // Each menu is told apart by identity, and its chosen value, not its position, selects the
        // branch.
        if(menu == this.titleMenu) {
            int choice = ((Integer)menu.getSelectedValue()).intValue();
            // New Game empties the roster, then loadTriggers loads and runs the "/initTrg.trg"
            // scripts before loadStage replaces triggerScripts with the stage's own list, so any
            // of those scripts still waiting at that point are dropped.
            if(choice == 1) {
                this.stage = 1;
                this.helpMessage.text = null;
                this.helpPages = null;
                this.rosterPlayers.removeAllElements();
                this.scriptReady = true;

                try {
                    this.loadTriggers();
                    this.loadStage(this.stage);
                } catch (IOException e) {
                }

                this.state = 1;
                return;
            }

            // Continue resumes the in-memory game when one exists; otherwise it reloads the saved
            // roster and stage and starts that stage fresh.
            if(choice == 2) {
                if(this.continueAvailable) {
                    this.state = 1;
                    return;
                }

                this.helpMessage.text = null;
                this.helpPages = null;
                this.scriptReady = true;

                try {
                    this.loadGame();
                    this.loadStage(this.stage);
                } catch (IOException e) {
                }

                this.state = 1;
                return;
            }

            // Reads exactly four lines, one per help page, in the order the help menu values 1 to
            // 4 use.
            if(choice == 3) {
                try {
                    LeDataReader reader = new LeDataReader(resources.openStream("/help.txt"));
                    this.helpPages = new char[4][];

                    for(int i = 0; i < 4; ++i) {
                        this.helpPages[i] = reader.readTextLine().toCharArray();
                    }

                    reader.close();
                } catch (IOException e) {
                }

                this.state = 94;
                return;
            }

            if(choice == 5) {
                this.state = 96;
                return;
            }

            // Exit writes the two sound flags as record 1 of the settings store, adding it on
            // first use, before stopping the loop.
            if(choice == 4) {
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    dos.writeBoolean(this.musicOn);
                    dos.writeBoolean(this.soundEffectsOn);
                    byte[] data = baos.toByteArray();
                    // A failed sound setup in the constructor leaves the store unopened.
                    if(this.settingsStore == null) {
                        this.settingsStore = RecordStore.openRecordStore("Setting", true);
                    }

                    if(this.settingsStore.getNumRecords() == 0) {
                        this.settingsStore.addRecord(data, 0, data.length);
                    } else {
                        this.settingsStore.setRecord(1, data, 0, data.length);
                    }
                } catch (RecordStoreException e) {
                } catch (IOException e) {
                }

                this.requestExit();
                return;
            }
        } else {
            // Help value n shows page n - 1.
            if(menu == this.helpMenu) {
                int choice = ((Integer)menu.getSelectedValue()).intValue();
                if(choice == 1) {
                    this.helpMessage.setText(this.helpPages[0]);
                } else if(choice == 2) {
                    this.helpMessage.setText(this.helpPages[1]);
                } else if(choice == 3) {
                    this.helpMessage.setText(this.helpPages[2]);
                } else if(choice == 4) {
                    this.helpMessage.setText(this.helpPages[3]);
                }

                this.state = 95;
                return;
            }

            // Attack (1) starts picking a target and Wait (4) ends the unit's action where it
            // stands.
            if(menu == this.actionMenu) {
                int choice = ((Integer)menu.getSelectedValue()).intValue();
                if(choice == 1) {
                    this.startTargeting();
                    return;
                }

                if(choice == 4) {
                    this.finishUnitAction();
                    return;
                }
            } else if(menu == this.endTurnMenu) {
                int choice = ((Integer)menu.getSelectedValue()).intValue();
                if(choice == 1) {
                    this.onTurnEnd(1);
                    return;
                }

                if(choice == 2) {
                    this.continueAvailable = true;
                    this.showTitleMenu();
                    return;
                }

                if(choice == 3) {
                    try {
                        this.saveGame();
                    } catch (IOException e) {
                    }

                    this.state = 1;
                    return;
                }

                if(choice == 4) {
                    try {
                        this.advanceStage();
                        return;
                    } catch (IOException e) {
                        return;
                    }
                }
            } else if(menu == this.saveMenu) {
                // After a victory the save is optional. Stage 5 then returns to the title, and any
                // other stage loads the next one.
                int choice = ((Integer)menu.getSelectedValue()).intValue();

                try {
                    if(choice == 1) {
                        this.saveGame();
                    }

                    if(this.stage == 5) {
                        this.showTitleMenu();
                        return;
                    }

                    this.advanceStage();
                    return;
                } catch (IOException e) {
                }
            }

        }
    }

    /**
     * Rebuilds the map's entity grid from both on-map lists. Called after moves, placements and
     * fights so tile lookups such as getEntity and getEntityIfMatch see current positions and
     * removals.
     */
    private void refreshMapOccupancy() {
        if(this.level != null) {
            this.level.clearEntities();

            int i;
            Unit u;
            for(i = 0; i < this.playerOnMap.size(); ++i) {
                u = (Unit)this.playerOnMap.elementAt(i);
                this.level.setEntity(u.tileX, u.tileY, u);
            }

            for(i = 0; i < this.enemyOnMap.size(); ++i) {
                u = (Unit)this.enemyOnMap.elementAt(i);
                this.level.setEntity(u.tileX, u.tileY, u);
            }

        }
    }

    /**
     * Ends the player's unit action: registerOnMap and consumeAction on the unit, grid rebuilt,
     * back to the cursor with needsNextUnit set.
     */
    private void finishUnitAction() {
        this.activeUnit.registerOnMap();
        this.activeUnit.consumeAction();
        this.refreshMapOccupancy();
        this.state = 1;
        this.needsNextUnit = true;
    }

    /**
     * Scans from unitIndex + 1 and wraps, checking each unit once with the current one last. For
     * example with three units and unitIndex 1 it checks 2, 0 and 1. The cursor does not move; the
     * end-turn menu opens only if no unit is ready.
     */
    private void selectNextReadyUnit() {
        if(!this.playerOnMap.isEmpty()) {
            if(this.unitIndex < 0 || this.unitIndex >= this.playerOnMap.size()) {
                this.unitIndex = 0;
            }

            Unit ready = null;
            int scan = this.unitIndex;

            for(int i = 0; i < this.playerOnMap.size(); ++i) {
                ++scan;
                if(scan >= this.playerOnMap.size()) {
                    scan = 0;
                }

                Unit candidate = (Unit)this.playerOnMap.elementAt(scan);
                if(!candidate.isExhausted()) {
                    this.unitIndex = scan;
                    ready = candidate;
                    break;
                }
            }

            if(ready == null) {
                this.endTurnMenu.selectFirst();
                this.state = 40;
            }

        }
    }

    /**
     * Restores the tile saved before the move and returns to picking a destination, reusing the
     * moveTiles computed before the move. The byte casts mean tile coordinates must fit -128 to
     * 127.
     */
    private void undoMove() {
        this.activeUnit.tileX = (byte)this.selectedX;
        this.activeUnit.tileY = (byte)this.selectedY;
        this.state = 3;
    }

    private void startTargeting() {
        // targetUnit was preselected by loadTargetList, so targeting opens on that unit.
        this.focusUnit(this.targetUnit);
        this.state = 6;
    }

    private void cancelTargeting() {
        this.state = 5;
    }

    /**
     * Same wrapping scan as selectNextReadyUnit, but it moves the cursor and viewport to the ready
     * unit found and does nothing when none is ready.
     */
    private void focusNextUnit() {
        if(!this.playerOnMap.isEmpty()) {
            if(this.unitIndex < 0 || this.unitIndex >= this.playerOnMap.size()) {
                this.unitIndex = 0;
            }

            Unit ready = null;
            int scan = this.unitIndex;

            for(int i = 0; i < this.playerOnMap.size(); ++i) {
                ++scan;
                if(scan >= this.playerOnMap.size()) {
                    scan = 0;
                }

                Unit candidate = (Unit)this.playerOnMap.elementAt(scan);
                if(!candidate.isExhausted()) {
                    this.unitIndex = scan;
                    ready = candidate;
                    break;
                }
            }

            if(ready != null) {
                this.focusUnit(ready);
            }

        }
    }

    private void focusUnit(Unit unit) {
        this.viewport.centerOnTile(unit.tileX, unit.tileY);
        this.cursorX = unit.tileX;
        this.cursorY = unit.tileY;
    }

    /**
     * Mode 1 collects enemies whose tile is in the unit's attack area, for a player unit; any
     * other mode collects player units, for an enemy. In mode 1 the first target is preselected
     * with cycleTarget(0, false), which steps from index 0 to 1, so with three targets the second
     * one is chosen first and with one target it wraps back to 0.
     */
    private void loadTargetList(Unit unit, int mode) {
        this.inRangeUnits.removeAllElements();
        this.attackRange = unit.getAttackArea();
        if(this.attackRange != null) {
            int[] pos = new int[2];
            Vector check = null;
            if(mode == 1) {
                check = this.enemyOnMap;
            } else {
                check = this.playerOnMap;
            }

            for(int i = 0; i < check.size(); ++i) {
                Unit t = (Unit)check.elementAt(i);
                pos[0] = t.tileX;
                pos[1] = t.tileY;

                for(int j = 0; j < this.attackRange.size(); ++j) {
                    int[] area = (int[])this.attackRange.elementAt(j);
                    if(area[0] == pos[0] && area[1] == pos[1]) {
                        this.inRangeUnits.addElement(t);
                    }
                }
            }
        }

        if(mode == 1 && this.hasTargets()) {
            this.targetIndex = 0;
            this.cycleTarget(0, false);
        }

    }

    /**
     * Direction 0 steps forward, 1 steps back and any other value keeps the index, and both ends
     * wrap. For example with three targets, index 2 stepping forward becomes 3 and wraps to 0.
     * Callers must ensure inRangeUnits is not empty, since elementAt is called unconditionally.
     */
    private void cycleTarget(int direction, boolean focus) {
        if(this.targetIndex < 0 || this.targetIndex >= this.inRangeUnits.size()) {
            this.targetIndex = 0;
        }

        if(direction == 0) {
            ++this.targetIndex;
        } else if(direction == 1) {
            --this.targetIndex;
        }

        if(this.targetIndex >= this.inRangeUnits.size()) {
            this.targetIndex = 0;
        } else if(this.targetIndex < 0) {
            this.targetIndex = this.inRangeUnits.size() - 1;
        }

        this.targetUnit = (Unit)this.inRangeUnits.elementAt(this.targetIndex);
        if(focus) {
            this.focusUnit(this.targetUnit);
        }

    }

    private boolean hasTargets() {
        return this.inRangeUnits == null?false:!this.inRangeUnits.isEmpty();
    }

    private void showActionMenu() {
        // The menu is rebuilt on every arrival, so Attack appears only when a target is in reach.
        this.actionMenu.clear();
        if(this.hasTargets()) {
            this.actionMenu.addItem("Attack", new Integer(1));
        }

        this.actionMenu.addItem("Wait", new Integer(4));
    }

    /**
     * True when b is within its own attack range of a, meaning b can hit back.
     */
    private static boolean canCounter(Unit a, Unit b) {
        if(b.distanceTo(a) <= b.attackRange) {
            return true;
        }
        return false;
    }

    private void beginCombat() {
        // Starts a fight with the side in attackerSide striking first. Side 1 makes activeUnit
        // attack targetUnit. Side 2 puts targetUnit in attacker and activeUnit in defender, and
        // since activeSide starts at 2, the defender's animation plays first. resolveStrike drops
        // a dead attacker from playerOnMap and a dead defender from enemyOnMap, so on an enemy
        // turn activeUnit is the enemy and targetUnit the player unit. The striking unit always
        // makes the critical and hit rolls. Clearing scriptReady holds scripts back until endCombat.
        this.combatPhase = 0;
        this.scriptReady = false;
        this.activeSide = this.attackerSide;
        this.attackerDamage = 0;
        this.defenderDamage = 0;
        this.counterAttack = false;
        this.attackFrame = 0;
        this.hitShown = false;
        this.shakeOffset = 0;
        this.shakeX = 0;
        this.shakeY = 0;
        if(this.attackerSide == 1) {
            this.attacker = this.activeUnit;
            this.defender = this.targetUnit;
            this.criticalHit = this.attacker.rollCritical();
            this.attackHit = this.attacker.rollHit(this.defender);
            if(canCounter(this.attacker, this.defender)) {
                this.counterAttack = true;
            }
        } else if(this.attackerSide == 2) {
            this.attacker = this.targetUnit;
            this.defender = this.activeUnit;
            this.criticalHit = this.defender.rollCritical();
            this.attackHit = this.defender.rollHit(this.attacker);
            if(canCounter(this.defender, this.attacker)) {
                this.counterAttack = true;
            }
        }

        // impactDelay is the frame count before the impact effect and shake start in
        // updateCombat.
        this.attackerImpactDelay = getImpactDelay(this.attacker);
        this.defenderImpactDelay = getImpactDelay(this.defender);
        // Fresh attack animations are built for each fight, while the portraits reuse each unit's
        // own sprite.
        this.attackerSprite = new Animation(this.attacker.attackAnim, this.tileRenderer, 2);
        this.defenderSprite = new Animation(this.defender.attackAnim, this.tileRenderer, 2);
        this.attackerPortrait = this.attacker.sprite;
        this.defenderPortrait = this.defender.sprite;
    }

    private static int getImpactDelay(Unit u) {
        return u.impactDelay;
    }

    /**
     * The target's class weight is column 16 of unitStats, used only in scoreTarget.
     */
    private int getTargetWeight(Unit u) {
        return this.unitStats[u.unitClass][16];
    }

    private void resolveStrike() {
        boolean leveledUp = false;
        boolean removed = false;
        // Each side gains experience from the total damage it dealt in this fight.
        this.attacker.gainExperience(this.attackerDamage, this.defender);
        this.defender.gainExperience(this.defenderDamage, this.attacker);
        if(!this.attacker.isDead()) {
            // Only a surviving attacker gets the level-up panel; the defender's checkLevelUp runs
            // silently and its result is not shown.
            if(this.attacker.canLevelUp()) {
                leveledUp = true;
                this.levelUpBonuses = this.attacker.checkLevelUp();
                this.combatPhase = 4;
                this.playIfEnabled(this.upgradeSound);
            }
        } else {
            this.attacker.currentHp = this.attacker.maxHp;
            removed = true;
            this.playerOnMap.removeElement(this.attacker);
        }

        if(!this.defender.isDead()) {
            this.defender.checkLevelUp();
        } else {
            this.defender.currentHp = this.defender.maxHp;
            removed = true;
            this.enemyOnMap.removeElement(this.defender);
        }

        // With no level-up, a fight that removed a unit ends at once, and one that removed nobody
        // holds for phase 5 first.
        if(!leveledUp) {
            if(removed) {
                this.endCombat();
            } else {
                this.victoryHoldTimer = 0;
                this.combatPhase = 5;
            }

        }
    }

    /**
     * A scripted fight (pendingReturn) only returns to the saved state. Otherwise both units get
     * unitType 0, which findTargetFor treats as chasing any player unit; the side that started
     * spends its action; and play returns to the cursor or the enemy phase. Scripts resume in both
     * cases.
     */
    private void endCombat() {
    	this.refreshMapOccupancy();
        if(this.pendingReturn) {
            this.pendingReturn = false;
            this.state = this.returnState;
        } else {
            this.attacker.unitType = 0;
            this.defender.unitType = 0;
            if(this.attackerSide == 1) {
                this.attacker.consumeAction();
                this.state = 1;
                this.needsNextUnit = true;
            } else if(this.attackerSide == 2) {
                this.defender.consumeAction();
                this.state = 20;
            }
        }

        this.scriptReady = true;
    }

    private void nextStrike() {
        // getAdvantage picks who strikes once more: 0 means nobody and the fight resolves. The
        // faster side rolls again, but a side that could not reach, because counterAttack is
        // false, gets no extra strike either.
        this.activeSide = getAdvantage(this.attacker, this.defender);
        if(this.activeSide == 0) {
            this.resolveStrike();
        } else {
            if(this.activeSide == 1) {
                this.criticalHit = this.attacker.rollCritical();
                this.attackHit = this.attacker.rollHit(this.defender);
            } else if(this.activeSide == 2) {
                this.criticalHit = this.defender.rollCritical();
                this.attackHit = this.defender.rollHit(this.attacker);
            }

            if(this.attackerSide == 1 && !this.counterAttack && this.activeSide == 2) {
                this.resolveStrike();
            } else if(this.attackerSide == 2 && !this.counterAttack && this.activeSide == 1) {
                this.resolveStrike();
            } else {
                this.combatPhase = 2;
            }
        }
    }

    /**
     * Compares accuracy shares: 1 when a has at least 60 percent of the combined accuracy, 2 when
     * it has at most 40, otherwise 0. For example 12 vs 6 gives 1200 / 18 = 66 so a wins; 6 vs 12
     * gives 33 so b wins; 10 vs 10 gives 50 so neither.
     */
    private static int getAdvantage(Unit a, Unit b) {
        int balance = 0;
        int result = a.accuracy * 100 / (a.accuracy + b.accuracy);
        if(result >= 60) {
            balance = 1;
        } else if(result <= 40) {
            balance = 2;
        }

        return balance;
    }

    /**
     * Handles one enemy per call: the first one still able to act. It attacks from where it stands
     * if a player unit is in reach; otherwise it walks toward the best target and state 21 checks
     * for an attack after arrival. An enemy with no target or no path spends its action in place,
     * and when none can act the player turn begins.
     */
    private void runEnemyTurn() throws InterruptedException {
        this.activeUnit = this.findNextEnemy();
        if(this.activeUnit == null) {
            this.enemyPhaseEnd();
        } else {
            this.focusUnit(this.activeUnit);
            this.repaintNow();
            Thread.sleep(800L);
            this.targetUnit = this.findCounterTarget();
            if(this.targetUnit != null) {
                this.attackerSide = 2;
                this.beginCombat();
                this.state = 60;
            } else {
                Unit target = this.findTargetFor(this.activeUnit);
                if(target != null) {
                    this.activeUnit.moveTo(target.tileX, target.tileY);
                    int[] destination = this.activeUnit.getPathEnd();
                    if(destination != null) {
                        this.targetX = destination[0];
                        this.targetY = destination[1];
                        this.state = 21;
                        this.playIfEnabled(this.moveSound);
                    } else {
                        this.activeUnit.consumeAction();
                    }
                } else {
                    this.activeUnit.consumeAction();
                }

            }
        }
    }

    /**
     * Enemies act in enemyOnMap order.
     */
    private Unit findNextEnemy() {
        for(int i = 0; i < this.enemyOnMap.size(); ++i) {
            Unit candidate = (Unit)this.enemyOnMap.elementAt(i);
            if(!candidate.isExhausted()) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Mode 2 fills inRangeUnits with the player units the acting unit can reach from its tile.
     */
    private Unit findCounterTarget() {
        this.loadTargetList(this.activeUnit, 2);
        return this.inRangeUnits.isEmpty()?null:this.pickBestTarget(this.activeUnit, this.inRangeUnits);
    }

    /**
     * unitType 0 considers every player unit on the map, 1 only those within the unit's move
     * range, and any other type none, which leaves it without a target.
     */
    private Unit findTargetFor(Unit u) {
        Vector candidates = new Vector();
        int i;
        if(u.unitType == 0) {
            for(i = 0; i < this.playerOnMap.size(); ++i) {
                candidates.addElement(this.playerOnMap.elementAt(i));
            }
        } else if(u.unitType == 1) {
            for(i = 0; i < this.playerOnMap.size(); ++i) {
                Unit candidate = (Unit)this.playerOnMap.elementAt(i);
                if(u.distanceTo(candidate) <= u.moveRange) {
                    candidates.addElement(candidate);
                }
            }
        }

        return this.pickBestTarget(u, candidates);
    }

    private void enemyPhaseEnd() {
        this.onTurnEnd(2);
    }

    /**
     * Predicted damage times the target's class weight, doubled when the blow would kill, divided
     * by the target's max HP. For example damage 8 on a unit with 6 HP left, weight 10 and max HP
     * 20 scores 8 * 10 * 2 / 20 = 8.
     */
    private int scoreTarget(Unit a, Unit b) {
        int predicted = a.computeDamage(b, false);
        int bonus = 1;
        if(b.currentHp - predicted <= 0) {
            bonus = 2;
        }

        predicted *= this.getTargetWeight(b) * bonus;
        predicted /= b.maxHp;
        return predicted;
    }

    /**
     * Keeps the highest score with >=, so ties and an all-zero list pick the later candidate. An
     * empty list returns null.
     */
    private Unit pickBestTarget(Unit u, Vector v) {
        if(v == null) {
            return null;
        } else {
            Unit pick = null;
            int bestDamage = 0;

            for(int i = 0; i < v.size(); ++i) {
                Unit candidate = (Unit)v.elementAt(i);
                int dmg;
                if((dmg = this.scoreTarget(u, candidate)) >= bestDamage) {
                    bestDamage = dmg;
                    pick = candidate;
                }
            }

            return pick;
        }
    }

    /**
     * Ending the player side refreshes the enemies and starts their phase. Ending the enemy side
     * counts a new turn, refreshes the players and moves the cursor to a ready unit.
     */
    private void onTurnEnd(int side) {
        if(side == 1) {
            this.refreshUnits(2);
            this.state = 20;
        } else if(side == 2) {
            ++this.turnCount;
            this.refreshUnits(1);
            this.focusNextUnit();
            this.state = 1;
        }
    }

    /**
     * Each unit of the given side regains its actions and heals.
     */
    private void refreshUnits(int side) {
        int i;
        Unit u;
        if(side == 1) {
            for(i = 0; i < this.playerOnMap.size(); ++i) {
                u = (Unit)this.playerOnMap.elementAt(i);
                u.resetActions();
                // The healing amount comes from the terrain under each unit.
                u.heal(this.level.getHealPercent(u.tileX, u.tileY));
            }
        }

        if(side == 2) {
            for(i = 0; i < this.enemyOnMap.size(); ++i) {
                u = (Unit)this.enemyOnMap.elementAt(i);
                u.resetActions();
                u.heal(this.level.getHealPercent(u.tileX, u.tileY));
            }
        }

    }

    /**
     * Condition kinds: 1 always true; 2 mission result equals data[0]; 3 turn count at least
     * data[0]; 4 no living on-map unit has id data[0], which also holds for a unit never placed; 5
     * a unit's previous tile lies inside the rectangle x data[1], y data[2], width data[3], height
     * data[4]; 6 unit data[0] has max HP at most data[1]. Unknown kinds are false.
     */
    private boolean checkTriggerCondition(byte kind, byte[] data) {
        int i;
        Unit u;
        switch(kind) {
        case 1:
            return true;
        case 2:
            if(this.missionResult == data[0]) {
                return true;
            }

            return false;
        case 3:
            if(this.turnCount >= data[0]) {
                return true;
            }

            return false;
        case 4:
            for(i = 0; i < this.playerOnMap.size(); ++i) {
                u = (Unit)this.playerOnMap.elementAt(i);
                if(u.unitId == data[0] && !u.isDead()) {
                    return false;
                }
            }

            for(i = 0; i < this.enemyOnMap.size(); ++i) {
                u = (Unit)this.enemyOnMap.elementAt(i);
                if(u.unitId == data[0] && !u.isDead()) {
                    return false;
                }
            }

            return true;
        case 5:
            // Id -1 matches any player unit. For example a rectangle at (4, 2) of size 3 by 2
            // covers columns 4 to 6 and rows 2 and 3.
            if(data[0] == -1) {
                for(i = 0; i < this.playerOnMap.size(); ++i) {
                    u = (Unit)this.playerOnMap.elementAt(i);
                    if(u.prevTileX >= data[1] && u.prevTileY >= data[2] && u.prevTileX < data[1] + data[3] && u.prevTileY < data[2] + data[4]) {
                        return true;
                    }
                }

                return false;
            }

            // With a specific id only the first unit found with that id, players before enemies,
            // decides the result.
            for(i = 0; i < this.playerOnMap.size(); ++i) {
                u = (Unit)this.playerOnMap.elementAt(i);
                if(u.unitId == data[0]) {
                    if(u.prevTileX >= data[1] && u.prevTileY >= data[2] && u.prevTileX < data[1] + data[3] && u.prevTileY < data[2] + data[4]) {
                        return true;
                    }

                    return false;
                }
            }

            for(i = 0; i < this.enemyOnMap.size(); ++i) {
                u = (Unit)this.enemyOnMap.elementAt(i);
                if(u.unitId == data[0]) {
                    if(u.prevTileX >= data[1] && u.prevTileY >= data[2] && u.prevTileX < data[1] + data[3] && u.prevTileY < data[2] + data[4]) {
                        return true;
                    }

                    return false;
                }
            }

            return false;
        case 6:
            for(i = 0; i < this.playerOnMap.size(); ++i) {
                u = (Unit)this.playerOnMap.elementAt(i);
                if(u.unitId == data[0]) {
                    if(u.maxHp <= data[1]) {
                        return true;
                    }

                    return false;
                }
            }

            for(i = 0; i < this.enemyOnMap.size(); ++i) {
                u = (Unit)this.enemyOnMap.elementAt(i);
                if(u.unitId == data[0]) {
                    if(u.maxHp <= data[1]) {
                        return true;
                    }

                    return false;
                }
            }

            return false;
        default:
            return false;
        }
    }

    /**
     * All first-condition pairs must hold; a script with no conditions passes, and a null slot
     * fails.
     */
    private boolean checkScript(TriggerScript input) {
        if(input == null) {
            return false;
        } else {
            for(int i = 0; i < input.firstKinds.length; ++i) {
                if(!this.checkTriggerCondition(input.firstKinds[i], input.firstData[i])) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * With no script running, the first script whose conditions hold is taken and started at once
     * through the recursive call. While one runs, its actions execute one after another, each
     * marked -1 once used. Actions that wait for something clear scriptReady and end the loop
     * until the waiting state sets it again, and a finished script is dropped so the next call can
     * pick another.
     */
    private void runScripts() {
        if(this.triggerScripts != null) {
            if(this.currentScript == null) {
                for(int i = 0; i < this.triggerScripts.length; ++i) {
                    if(this.checkScript(this.triggerScripts[i])) {
                        this.currentScript = this.triggerScripts[i];
                        this.triggerScripts[i] = null;
                        this.runScripts();
                        return;
                    }
                }

            } else {
                while(this.scriptReady) {
                    if(this.currentScript.isFinished()) {
                        this.currentScript = null;
                        return;
                    }

                    for(int i = 0; i < this.currentScript.secondKinds.length; ++i) {
                        if(this.currentScript.secondKinds[i] != -1) {
                            this.executeScriptAction(this.currentScript.secondKinds[i], this.currentScript.secondData[i]);
                            this.currentScript.secondKinds[i] = -1;
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Kinds: 1 create a roster unit, 2 place a roster unit, 3 show a message, 4 change a unit's AI
     * type, 5 boost a unit's stats, 6 start a fight, 7 set the mission result, 8 walk a unit, 9
     * highlight a zone. Kinds 3, 5, 6, 8 and 9 switch to a waiting state and resume at
     * returnState.
     */
    private void executeScriptAction(byte kind, byte[] data) {
        switch(kind) {
        case -2:
            System.out.println(data[0]);
            this.scriptReady = true;
            break;
        case 1:
            // data[9] is the impact delay, the seventh parameter. data[6] to data[8] follow it as
            // unit type, max level and side.
            this.spawnUnit(data[0], data[1], data[2], data[3], data[4], data[5], data[9], data[6], data[7], data[8], this.tileRenderer);
            return;
        case 2:
            // Rebuilding the grid right away lets a later placement in the same script see this
            // unit's tile as taken.
            this.placeUnit(data[0], data[1], data[2], data[3]);
            this.refreshMapOccupancy();
            return;
        case 3: {
            // data[0] is the message group id and data[1] the line within it, both resolved by
            // getScriptMessage.
            char[] text = this.getScriptMessage(data[0], data[1]);
            this.statusMessage.setText(text);
            this.scriptReady = false;
            this.returnState = this.state;
            this.state = 80;
            return;
        }
        case 4: {
            Unit found;
            if((found = this.findUnit(data[0])) != null) {
                found.unitType = data[1];
                return;
            }
            break;
        }
        case 5: {
            Unit u = this.findUnit(data[0]);
            // Adds each boost to the roster unit with id data[0], raising current HP with max HP,
            // then announces it through the mission message box with a fixed suffix after the
            // unit's name. data[8] of 1 or 0 sets ignoresTerrain, and any other value leaves it.
            u.maxLevel += data[1];
            u.rank += data[2];
            u.maxHp += data[3];
            u.currentHp += data[3];
            u.attack += data[4];
            u.defense += data[5];
            u.accuracy += data[6];
            u.experience += data[7];
            if(data[8] == 1) {
                u.ignoresTerrain = true;
            } else if(data[8] == 0) {
                u.ignoresTerrain = false;
            }

            u.growToLevel(false);
            this.missionMessage.setText(new StringBuffer(String.valueOf(u.name)).append("\u80fd\u529b\u589e\u52a0").toString().toCharArray());
            this.scriptReady = false;
            this.returnState = this.state;
            this.state = 81;
            return;
        }
        case 6: {
            // Fight between units data[0] and data[1]; the first unit's side decides whether it
            // attacks as side 1 or strikes first as side 2, and pendingReturn brings play back to
            // the saved state afterward.
            this.returnState = this.state;
            this.state = 60;
            this.pendingReturn = true;
            Unit first;
            if((first = this.findUnit(data[0])).side == 1) {
                this.attackerSide = 1;
                this.activeUnit = first;
                this.targetUnit = this.findUnit(data[1]);
            } else if(first.side == 2) {
                this.attackerSide = 2;
                this.activeUnit = first;
                this.targetUnit = this.findUnit(data[1]);
            }

            this.beginCombat();
            return;
        }
        case 7:
            // Only sets the field; the next updateState shows the result message.
            if(data[0] == 1) {
                this.missionResult = 1;
                return;
            }

            if(data[0] == 0) {
                this.missionResult = 0;
                return;
            }
            break;
        case 8:
            this.activeUnit = this.findUnit(data[0]);
            this.focusUnit(this.activeUnit);
            this.targetX = data[1];
            this.targetY = data[2];
            // A very large move budget lets the path reach any tile before setPath walks the unit
            // to (data[1], data[2]).
            this.activeUnit.computeMoveArea(1000, false);
            this.activeUnit.setPath(this.targetX, this.targetY);
            this.scriptReady = false;
            this.returnState = this.state;
            this.state = 82;
            return;
        case 9:
            this.zoneX = data[0];
            this.zoneY = data[1];
            this.zoneWidth = data[2];
            this.zoneHeight = data[3];
            // data[4] is scaled by 10 into frames: 5 gives 50 frames, about five seconds at 100 ms
            // per frame. The view centres on the middle tile, for example x 4 with width 3 gives
            // column 5.
            this.zoneDuration = data[4] * 1000 / 100;
            this.zoneSprite = data[5];
            this.zoneFrame = data[6];
            this.viewport.centerOnTile(this.zoneX + this.zoneWidth / 2, this.zoneY + this.zoneHeight / 2);
            this.blinkOn = true;
            this.zoneTimer = 0;
            this.blinkTimer = 0;
            this.scriptReady = false;
            this.returnState = this.state;
            this.state = 83;
            return;
        default:
            break;
        }

    }

    private void loadTriggers() throws IOException {
        // Drops any running script so the newly loaded list starts from its first entry.
        this.currentScript = null;
        this.triggerScripts = TriggerScript.load("/initTrg.trg");
        this.runScripts();
    }

    /**
     * Format: a message count line, an entry count line, then per entry an "id,count" line
     * followed by count message lines. For example entries "10,2" and "11,1" store messages 0 and
     * 1 under id 10 and message 2 under id 11. The message count must cover all message lines.
     */
    private void loadTriggerTable(String path) throws IOException {
        InputStream in = resources.openStream(path);
        LeDataReader reader = new LeDataReader(in);
        int messageCount = Integer.parseInt(reader.readTextLine());
        int entryCount = Integer.parseInt(reader.readTextLine());
        this.triggerTable = new short[entryCount][];
        this.triggerMessageIds = new short[entryCount][];
        this.messages = new char[messageCount][];
        int messageIndex = 0;

        for(int i = 0; i < entryCount; ++i) {
            String line = reader.readTextLine();
            String[] header = LeDataReader.split(line, ',');
            int id = Integer.parseInt(header[0]);
            int count = Integer.parseInt(header[1]);
            this.triggerTable[i] = new short[2];
            this.triggerTable[i][0] = (short)id;
            this.triggerTable[i][1] = (short)i;
            this.triggerMessageIds[i] = new short[count];

            for(int j = 0; j < count; ++j) {
                this.triggerMessageIds[i][j] = (short)messageIndex;
                this.messages[messageIndex] = reader.readTextLine().toCharArray();
                ++messageIndex;
            }
        }

        reader.close();
    }

    /**
     * Adds the new unit to the player or enemy roster by side; it stays off the map until script
     * action 2 places it.
     */
    private void spawnUnit(int id, int nameId, int classId, int rank, int spriteIndex, int attackAnim, int impactDelay, int unitType, int maxLevel, int side, SpriteSet spriteSet) {
        Unit unit;
        if((unit = this.createUnit(id, nameId, classId, rank, spriteIndex, attackAnim, impactDelay, unitType, maxLevel, side, spriteSet, true)).side == 1) {
            this.rosterPlayers.addElement(unit);
            return;
        }
        if(unit.side == 2) {
            this.rosterEnemies.addElement(unit);
        }

    }

    /**
     * Puts a roster unit on (x, y) with the given action points and full HP. It joins an on-map
     * list only when the tile is empty; otherwise only its coordinates change. Placing unit id 1
     * also centres the view on it.
     */
    private void placeUnit(int id, int x, int y, int actions) {
    	  Unit u;
          if((u = this.findRosterUnit(id)) != null) {
              u.tileX = (byte)x;
              u.tileY = (byte)y;
              u.prevTileX = u.tileX;
              u.prevTileY = u.tileY;
              u.maxActionPoints = actions;
              u.actionPoints = actions;
              u.currentHp = u.maxHp;
            if(this.level.getEntity(u.tileX, u.tileY) == null) {
                if(u.side == 1) {
                    this.playerOnMap.addElement(u);
                } else if(u.side == 2) {
                    this.enemyOnMap.addElement(u);
                }

                if(u.unitId == 1) {
                    this.focusUnit(u);
                }
            }
        }

    }

    /**
     * Searches the player roster first, then enemies, returning the first id match or null.
     * Rosters include units no longer on the map.
     */
    private Unit findRosterUnit(int id) {
        int i;
        Unit unit;
        for(i = 0; i < this.rosterPlayers.size(); ++i) {
            if((unit = (Unit)this.rosterPlayers.elementAt(i)).unitId == id) {
                return unit;
            }
        }

        for(i = 0; i < this.rosterEnemies.size(); ++i) {
            if((unit = (Unit)this.rosterEnemies.elementAt(i)).unitId == id) {
                return unit;
            }
        }

        return null;
    }

    /**
     * Same search as findRosterUnit; the script actions use this one.
     */
    private Unit findUnit(int id) {
        int i;
        Unit unit;
        for(i = 0; i < this.rosterPlayers.size(); ++i) {
            if((unit = (Unit)this.rosterPlayers.elementAt(i)).unitId == id) {
                return unit;
            }
        }

        for(i = 0; i < this.rosterEnemies.size(); ++i) {
            if((unit = (Unit)this.rosterEnemies.elementAt(i)).unitId == id) {
                return unit;
            }
        }

        return null;
    }

    private void loadUnitStats(String path) throws IOException {
        InputStream in = resources.openStream(path);
        LeDataReader rd = new LeDataReader(in);
        // The first line is the class count. Each following line needs at least 17 comma-separated
        // integers. Columns 0 to 15 feed the Unit constructor, and column 16 is read by
        // getTargetWeight.
        this.unitTypeCount = Integer.parseInt(rd.readTextLine());
        this.unitStats = new int[this.unitTypeCount][];

        for(int i = 0; i < this.unitTypeCount; ++i) {
            String line = rd.readTextLine();
            String[] parts = LeDataReader.split(line, ',');
            this.unitStats[i] = new int[this.unitStatCount];

            for(int j = 0; j < this.unitStatCount; ++j) {
                this.unitStats[i][j] = Integer.parseInt(parts[j]);
            }
        }

        rd.close();
    }

    /**
     * First line is the name count, then one name per line; createUnitFull looks names up by
     * nameId.
     */
    private void loadNames(String path) throws IOException {
        InputStream in = resources.openStream(path);
        LeDataReader rd = new LeDataReader(in);
        this.nameCount = Integer.parseInt(rd.readTextLine());
        this.unitNames = new String[this.nameCount];

        for(int i = 0; i < this.nameCount; ++i) {
            this.unitNames[i] = rd.readTextLine();
        }

        rd.close();
    }

    /**
     * Column 0 of each line is skipped; columns 1 to 6 are stored.
     */
    private void loadTerrain(String path) throws IOException {
        InputStream in = resources.openStream(path);
        LeDataReader rd = new LeDataReader(in);
        this.terrainCount = Integer.parseInt(rd.readTextLine());
        this.terrainTable = new int[this.terrainCount][];

        for(int i = 0; i < this.terrainCount; ++i) {
            String line = rd.readTextLine();
            String[] parts = LeDataReader.split(line, ',');
            this.terrainTable[i] = new int[this.terrainStatCount];

            for(int j = 0; j < this.terrainStatCount; ++j) {
                this.terrainTable[i][j] = Integer.parseInt(parts[j + 1]);
            }
        }

        rd.close();
    }

    /**
     * Units created here start at tile (0, 0) until placeUnit moves them.
     */
    private Unit createUnit(int id, int nameId, int classId, int rank, int spriteIndex, int attackAnim, int impactDelay, int unitType, int maxLevel, int side, SpriteSet spriteSet, boolean growToMax) {
        return this.createUnitFull(id, nameId, classId, rank, spriteIndex, attackAnim, impactDelay, unitType, maxLevel, side, spriteSet, 0, 0, growToMax);
    }

    /**
     * Columns 0 to 15 of the class row feed the Unit constructor in order; classId and nameId must
     * be valid row and name indices.
     */
    private Unit createUnitFull(int id, int nameId, int classId, int rank, int spriteIndex, int attackAnim, int impactDelay, int unitType, int maxLevel, int side, SpriteSet spriteSet, int tileX, int tileY, boolean growToMax) {
        return new Unit(id, nameId, this.unitNames[nameId], classId, rank, spriteIndex, attackAnim, unitType, maxLevel, side, spriteSet, this.unitStats[classId][0], this.unitStats[classId][1], this.unitStats[classId][2], this.unitStats[classId][3], this.unitStats[classId][4], this.unitStats[classId][5], this.unitStats[classId][6], this.unitStats[classId][7], this.unitStats[classId][8], this.unitStats[classId][9], this.unitStats[classId][10], this.unitStats[classId][11], this.unitStats[classId][12], this.unitStats[classId][13], this.unitStats[classId][14], this.unitStats[classId][15], tileX, tileY, impactDelay, growToMax);
    }

    /**
     * Rebuilds a saved unit as a player-side unit of AI type 0 at the saved level, without growing
     * it, then overwrites its stats with the saved ones and recomputes experience.
     */
    private Unit createScaledUnit(int id, int nameId, int classId, int rank, int spriteIndex, int attackAnim, int impactDelay, int level, SpriteSet spriteSet, int attack, int accuracy, int hp, int defense, int experience) {
        Unit unit = this.createUnit(id, nameId, classId, rank, spriteIndex, attackAnim, impactDelay, 0, level, 1, spriteSet, false);
        unit.attack = (short)attack;
        unit.accuracy = (short)accuracy;
        unit.maxHp = (short)hp;
        unit.currentHp = (short)hp;
        unit.defense = (short)defense;
        unit.maxLevel = (byte)level;
        unit.level = (byte)level;
        unit.experience = (short)experience;
        unit.recalcExperience();
        return unit;
    }

    /**
     * Finds the group by id and returns its line at index; null when no group has that id.
     */
    private char[] getScriptMessage(int id, int index) {
        for(int i = 0; i < this.triggerTable.length; ++i) {
            if(this.triggerTable[i][0] == id) {
                return this.messages[this.triggerMessageIds[this.triggerTable[i][1]][index]];
            }
        }

        return null;
    }

    /**
     * Code 0 means no key and returns -1 before the table is scanned.
     */
    private int keyToGroup(int keyCode) {
        if(keyCode == 0) {
            return -1;
        } else {
            for(int group = 0; group < this.keyGroups.length; ++group) {
                for(int j = 0; j < this.keyGroups[group].length; ++j) {
                    if(this.keyGroups[group][j] == keyCode) {
                        return group;
                    }
                }
            }

            return -1;
        }
    }

    /**
     * Writes 18 bytes per unit: eight byte fields then five shorts, in the order readUnit reads
     * them back. Each byte field must stay in -128 to 127 to read back unchanged.
     */
    private static void writeUnit(Unit u, DataOutputStream out) throws IOException {
        out.writeByte(u.unitId);
        out.writeByte(u.nameId);
        out.writeByte(u.unitClass);
        out.writeByte(u.rank);
        out.writeByte(u.spriteIndex);
        out.writeByte(u.attackAnim);
        out.writeByte(u.impactDelay);
        out.writeByte(u.level);
        out.writeShort(u.attack);
        out.writeShort(u.accuracy);
        out.writeShort(u.maxHp);
        out.writeShort(u.defense);
        out.writeShort(u.experience);
    }

    private Unit readUnit(DataInputStream in) throws IOException {
        // The second byte, written from nameId, becomes the name index when the unit is rebuilt.
        int[] values = new int[13];
        int index = 0;

        int i;
        for(i = 0; i < 8; ++i) {
            values[index++] = in.readByte();
        }

        for(i = 0; i < 5; ++i) {
            values[index++] = in.readShort();
        }

        return this.createScaledUnit(values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7], this.tileRenderer, values[8], values[9], values[10], values[11], values[12]);
    }

    /**
     * The record holds the stage to play next, one above the current one and capped at 5, the
     * roster size, then each player unit. The stream's initial capacity is only a hint and it
     * grows as needed. Any store error is printed and otherwise ignored.
     */
    private void saveGame() throws IOException {
        this.hasSaveRecord = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(2 + this.rosterPlayers.size() * 16);
        DataOutputStream dos = new DataOutputStream(baos);
        int nextStage = this.stage + 1;
        if(nextStage > 5) {
            nextStage = 5;
        }

        dos.writeByte(nextStage);
        dos.writeByte(this.rosterPlayers.size());

        for(int i = 0; i < this.rosterPlayers.size(); ++i) {
            writeUnit((Unit)this.rosterPlayers.elementAt(i), dos);
        }

        dos.close();
        byte[] data = baos.toByteArray();

        try {
            RecordStore store;
            // Record 1 is added on the first save and overwritten afterward.
            if((store = RecordStore.openRecordStore("author_s", true)).getNumRecords() < 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            store.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * An empty store clears hasSaveRecord and leaves the roster untouched. Otherwise stage and the
     * player roster are replaced by the saved ones.
     */
    private void loadGame() throws IOException {
        byte[] data = null;

        try {
            RecordStore store;
            if((store = RecordStore.openRecordStore("author_s", true)).getNumRecords() < 1) {
                this.hasSaveRecord = false;
                store.closeRecordStore();
                return;
            }

            this.hasSaveRecord = true;
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch(Exception e) {
            e.printStackTrace();
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        this.stage = dis.readByte();
        byte count = dis.readByte();
        this.rosterPlayers.removeAllElements();

        for(int i = 0; i < count; ++i) {
            this.rosterPlayers.addElement(this.readUnit(dis));
        }

        dis.close();
    }
   // 每次加载关卡时调用
    private void loadStage(int stageNumber) throws IOException {
        // Player units stay in the roster across stages; only the map lists, the enemy roster and
        // any running script are cleared.
        this.playerOnMap.removeAllElements();
        this.rosterEnemies.removeAllElements();
        this.enemyOnMap.removeAllElements();
        this.currentScript = null;
        this.state = 1;
        this.returnState = 1;
        // Stage 3, for example, loads "/m_3.map".
        String path = new StringBuffer("/m_").append(stageNumber).append(".map").toString();
        this.missionResult = -1;
        this.turnCount = 1;
        this.level = new TileMap(resources, this);
        this.level.load(path);
        this.level.initEntities();
        // The map's triggers become the live script list and the map drops its reference.
        this.triggerScripts = this.level.triggers;
        this.level.triggers = null;
        Unit.initialize(this.level, this.scrollMargin, 8);
        this.refreshMapOccupancy();
        // The viewport covers the whole 176 by 220 screen, and the cursor starts at the top-left
        // tile.
        this.viewport = new Viewport(this.level.width, this.level.height, this.level.tileWidth, this.level.tileHeight, 0, 0, screenWidth, screenHeight, 8);
        this.cursorX = 0;
        this.cursorY = 0;
    }

    private void advanceStage() throws IOException {
        // Past stage 5 the last stage is loaded again.
        ++this.stage;
        if(this.stage > 5) {
            this.stage = 5;
        }

        this.loadStage(this.stage);
        this.state = 1;
        this.returnState = 1;
    }

    private void showTitleMenu() {
        // Continue is enabled when a game is still in memory or a save exists, and the selection
        // goes back to the first item.
        if(this.continueAvailable) {
            this.titleMenu.setFlag(1, true);
        } else if(this.hasSaveRecord) {
            this.titleMenu.setFlag(1, true);
        } else {
            this.titleMenu.setFlag(1, false);
        }

        this.titleMenu.selectFirst();
        this.state = 92;
    }
}
