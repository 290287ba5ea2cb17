/*
 * Runs every in-game mode as one screen: intro scroll, room play, floor-change ride, book,
 * minimap, cutscenes, pause, game over, ending and credits. update() advances one tick by
 * dispatching on state, and paint() draws that state. setState runs all exit and entry work and
 * records previousState, which MESSAGE returns to. Key handlers set flags that update consumes,
 * and the one-shot flags are cleared at the end of each tick; cutscene handlers clear and then
 * inject flags to steer the player. Each cutscene (subState) keeps a step counter in
 * actionCounters that advanceStep moves on, retiming stepStartTick. newGame or load must fill the
 * shared GameData arrays before play, and save writes them in the order load reads them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Apart from the min helper, the public methods newGame, load, show, hide, update, paint,
 * setState, keyPressed and keyReleased are the entry points from outside; everything else runs
 * inside the tick and draw cycle they drive.
 */
public final class BookScreen implements Screen {
    /**
     * Router that owns this screen. Every exit goes through it: setScreen with 3 for the main menu
     * and the end of the credits, and 5 for the settings entry, with switchMode set to 0 or 1
     * beforehand.
     */
    private ScreenRouter host;
    /**
     * State codes read by update, paint and setState. They are bytes so that state and
     * previousState share one type; no constant uses the value 2.
     */
    private static final byte INTRO = 0;
    private static final byte PLAY = 1;
    private static final byte FLOOR_CHANGE = 3;
    private static final byte BOOK_VIEW = 4;
    private static final byte MAP_VIEW = 5;
    private static final byte CUTSCENE = 6;
    private static final byte PAUSE = 7;
    private static final byte GUIDE = 8;
    private static final byte GAME_OVER = 9;
    private static final byte ENDING = 10;
    private static final byte CREDITS = 11;
    private static final byte MESSAGE = 12;

    /**
     * smallFont must be built before smallSpacing and VISIBLE_LINES below, because static fields are
     * set in the order they are written.
     */
    public  static BitmapFont bigFont   = new BitmapFont((short) 5, Sprites.bigFontAdvances  , (byte) 20, Sprites.bigFontChars );
    public  static BitmapFont smallFont = new BitmapFont((short) 2, Sprites.smallFontAdvances, (byte) 13, Sprites.smallFontChars);
    /**
     * Line height of the small font, copied once when the class is set up. Every text layout,
     * scroll step and box height below is built from it, so VISIBLE_LINES and all panel arithmetic
     * change with it.
     */
    private static final int smallSpacing = smallFont.spacing;
    private static int textWidth;
    private static int textHeight;
    private static boolean gameStarted;
    /**
     * Start x of the two background tile rows. updateCamera and smoothOffset recompute them from
     * cameraX, and drawBackground steps right from these values until x reaches 128.
     */
    private static int upperRowX;
    private static int lowerRowX;
    /**
     * Phase of the lower background row. drawBackground alternates each tile 1 px down or up
     * starting from this value; it is derived from cameraX, so the pattern moves with the scroll
     * instead of flickering.
     */
    private static boolean flipped;

    /**
     * Key flags. keyPressed sets them and keyReleased clears only the four arrows, so an arrow
     * stays set while its key is held. The others are one-shot and update clears them after each
     * tick. Cutscene handlers call clearKeyFlags and then set flags themselves to script the
     * player's movement.
     */
    private boolean leftSoftPressed;
    private boolean rightSoftPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    private boolean starPressed;
    private boolean poundPressed;
    private boolean zeroPressed;
    private static boolean resumed = false;
    /**
     * Ticks left in the MESSAGE state. update counts it down once per tick and returns to
     * previousState when it drops below 0, or when fire is pressed after it has fallen under 50.
     */
    private int messageTimer;
    /**
     * Tick at which PLAY hides the message box again. It is set 40 ticks ahead after the puzzle 4
     * message and after the refused save on floor 2.
     */
    private int messageEndTick;

    /**
     * Tick at which beginAction started the current cutscene. The first step of several cutscenes
     * times itself from here, and later steps use stepStartTick.
     */
    private int baseTick;
    /**
     * Shared timer. Cutscene steps time themselves as tickCount - stepStartTick. It also holds the
     * start of the floor change, the start of the ending, and the falling start used by drawMap.
     * In BOOK_VIEW it is a plain counter that paint turns into panelHalfHeight.
     */
    private int stepStartTick;
    /**
     * Tick of the last inventory move, or -1 when no description is pending. updateSelection shows
     * the item's description once more than 20 ticks have passed.
     */
    private int selectionTick;
    /**
     * Game clock. It advances in INTRO, PLAY, FLOOR_CHANGE, CUTSCENE, ENDING and CREDITS, but not
     * in MESSAGE, PAUSE, BOOK_VIEW, MAP_VIEW or GAME_OVER, so every deadline measured against it
     * stands still while those screens are up. save and load keep it.
     */
    private int tickCount;
    /**
     * setState copies state into previousState before it switches. MESSAGE and the pause menu's
     * resume entry go back to previousState when they end.
     */
    private byte state, previousState;
    private int textOffset;
    private int textLength;
    /**
     * Index of the running cutscene (0..14), or -1 when none is running. It selects the handler in
     * update's CUTSCENE case, the overlay drawn by paint and the entry used in actionCounters.
     */
    private byte subState;
    /**
     * Step counter for each cutscene. -1 means never started; beginAction sets it to 0 and
     * advanceStep counts up. Most triggers test for -1, so those cutscenes play once per game, and
     * the array is saved so this holds across loads.
     */
    private byte[] actionCounters;
    /**
     * Tick at which puzzle 4 was triggered. drawMap shows frame min(frameCounts[9] - 1, tickCount
     * - wardrobeMoveTick), so the object animates once and then stays on its last frame.
     */
    private int wardrobeMoveTick;
    /**
     * Start tick for the opening frames of a kind 29 door. While the door is open, drawMap shows
     * frame min(2, tickCount - animStartTick).
     */
    private int animStartTick;
    /**
     * The notice bar is drawn while noticeEndTick >= tickCount, and -1 hides it. 0xFFFFFFD6,
     * written elsewhere, is -42 as an int, which is below any tick.
     */
    private int noticeEndTick;

    private String caption;
    private int captionColor;
    /**
     * Fill of the caption bar, from 0 to 100. A value of 0 or less hides the bar and lets the
     * notice bar show in its place.
     */
    private int captionProgress;
    /**
     * Number of small-font lines that fit the 67 px text panel; a spacing of 11 would give 6. The
     * book, the message overlay and the scroll-arrow tests all use it as the page height.
     */
    private static final int VISIBLE_LINES = 67 / smallSpacing;

    /**
     * Set by the settings entry of the pause menu. On the next call, drawPauseMenu repaints the
     * scene under the menu once and then clears it.
     */
    private boolean exitRequested;
    private String[] noticeLines;
    private String[] messageLines;
    /**
     * Wrapped lines of whatever long text the current state shows: the intro, a book page, the
     * guide, the ending or the credits. firstLine and textLineCount index into it.
     */
    private String[] textLines;
    /**
     * Book page 1..4 shown by the readable item: 1 is the history page, 2 and 3 are the register
     * pages, 4 is the riddle. updateBook moves it across pages whose items are held, and
     * handleFoundItem sets it to the page just found.
     */
    private int chapter;
    /**
     * Title drawn above the book panel. It is set together with chapter.
     */
    private String statusText;
    private int noticeLineCount;
    private int messageLineCount;
    private int textLineCount;
    /**
     * Reset to 0 whenever a new message or notice is set.
     */
    private int charIndex;
    private int pageIndex;
    private int pageTotal;
    /**
     * Index into textLines of the top visible line.
     */
    private int firstLine;

    /**
     * Highlighted entry of the pause menu (0..2) or the game-over menu (0..1). setState resets it
     * to 0 on entry to either.
     */
    private int menuIndex;
    /**
     * Portrait for the message box. messageIcon is the image index, or -1 for none, and
     * messageIconSet picks which width and height tables describe it (0, 1 or 2).
     */
    private int messageIcon;
    private int messageIconSet;
    /**
     * Pending full-screen flash. queueFlash sets it, and the next drawScene fills the screen with
     * white (0xffffff) or red (1) instead of drawing the scene, then clears it.
     */
    private int flashColor;
    private boolean flashPending;
    /**
     * When set, drawPauseMenu labels only the first entry.
     */
    private boolean resumeDisabled;
    private int pageOffset;
    private boolean reloadTitle;
    /**
     * While this is set, paint draws the message box over the scene in PLAY, CUTSCENE and MESSAGE.
     */
    private boolean messageShown;
    /**
     * Pixel offset of scrolling text inside one line, kept between 0 and smallSpacing. Each time
     * it reaches 0 it wraps back to smallSpacing and firstLine moves on by one.
     */
    private int textScrollY;
    /**
     * Half height of the growing book panel, written by paint as stepStartTick * 20. updateBook
     * will not close the book until it is above 33.
     */
    private int panelHalfHeight;
    /**
     * Minimap scroll offsets in map pixels. They are static, so they keep their values between
     * visits to the map view.
     */
    private static int mapScrollX;   
    private static int mapScrollY;
    /**
     * True after newGame and false after load. In a new game the first door walked through clears
     * it and shows the save hint.
     */
    private boolean needsSaveHint;
    private int eventTimer;
    private boolean eventActive;
    /**
     * How the room label is shown while blinkTime lies ahead. 1 is the large animated label,
     * during which updateFrame drops input and holds units still; 2 is the plain label with the
     * header animation.
     */
    private int roomLabelStyle;
    /**
     * Last tick on which the room label is drawn, usually tickCount + 25. -1 hides the label, and
     * showNotice sets -1 so that a notice replaces it.
     */
    private int blinkTime;
    /**
     * Defers the room label. When it is set, the next setState(PLAY) starts the label with
     * blinkTime = tickCount + 25 and clears it, so cutscenes that set it get their label after
     * they end.
     */
    private boolean roomLabelPending;
    /**
     * Records that entering MESSAGE cancelled a pending notice; leaving MESSAGE then restarts that
     * notice for 40 ticks.
     */
    private boolean noticeInterrupted;
    /**
     * Room label text such as "R101", plus its glyph bytes, per-glyph offsets and glyph count from
     * Sprites.encodeText. drawScene passes all four to Sprites.drawClipped for the animated label;
     * the arrays are reallocated only when the label length changes.
     */
    private static String roomLabel;
    private static int frameCount;
    private static byte[] nameBytes  = null;
    private static int[] labelOffsets = null;
    /**
     * Units on floor 1 start hidden. unitAwake marks a unit that has woken, wakeFrames counts it
     * through the wake animation 35, and wakeModes records how it may wake, with mode 2 waking
     * when the player comes near. There are three slots, one per unit of the current room.
     */
    private static boolean[] unitAwake = new boolean[3];
    private static int[] wakeFrames = new int[3];
    private static byte[] wakeModes = new byte[3];
    /**
     * True until the first grab in floor 2 map 0 has shown the trap warning. It is saved with the
     * game.
     */
    private static boolean trapWarningPending;
    /**
     * Set by moveUnits once a wandering or chasing unit is within 80 px of the player. Door use,
     * newGame and load clear it.
     */
    private static boolean moveLocked;
    /**
     * Number of units in the current room, roomUnitStarts[mapIndex + 1] -
     * roomUnitStarts[mapIndex]. It is also the draw-order code of the player: roomUnitCount + 1 is
     * the trap and roomUnitCount + 2 the boss.
     */
    private static int roomUnitCount;
    /**
     * Point each room unit walks toward. moveUnits steps x and y toward it by at most the unit's
     * speed per tick.
     */
    private static int[] unitTargetX = new int[3];
    private static int[] unitTargetY = new int[3];
    /**
     * Facing of each unit, updated from the sign of its horizontal step. It drives the chase test,
     * the knockback direction and the sprite flip.
     */
    private static boolean[] facingLeft = new boolean[3];
    /**
     * Animation frame of each unit inside the animation that matches its state: 36 for walking, 34
     * for grabbing, 37 for knockback. moveUnits wraps it at that animation's length.
     */
    private static int[] unitFrames = new int[3];
    /**
     * Tick after which a freed unit (state 4) turns into state 5 and is disabled. Each hit sets it
     * 10 ticks ahead.
     */
    private static int cooldownUntil;
    /**
     * Player step in pixels per tick. It also sets cutscene camera moves and the floor-change
     * timing, where the ride lasts 128 / MOVE_STEP ticks: 25 at 5 and 21 at 6. It starts at 5,
     * setState(CUTSCENE) sets it to 6, and it is static.
     */
    private static int MOVE_STEP = 5;

    /**
     * Player condition: 0 idle, 1 walking, 2 setting a trap, 3 held by a unit and working free, 5
     * dying, 6 game over. setPlayerState changes it with side effects, while updateBoss and
     * newGame write it directly.
     */
    private int playerState;
    private boolean playerFacingLeft;
    /**
     * Health from 0 to 100. It is shown by the bar in drawScene and drained while the player is
     * held; at 0 or below updateFrame forces playerState 5.
     */
    private int energy;
    /**
     * Escape meter while held (playerState 3). It starts at 50, loses 2 per tick and gains 10 per
     * fire press; above 100 the player is released.
     */
    private int escapeProgress;
    /**
     * Until this tick, units cannot grab the player, units near the player keep 15 px away and the
     * player sprite blinks. -1 means no such period.
     */
    private int invulnerableUntil;
    /**
     * Player position in room pixels. updateWalk keeps playerY in 75..100.
     */
    private int playerX;
    /**
     * Position at the start of this frame's updateFrame. updateWalk puts the player back here on a
     * collision, and drawPlayerSprite compares lastX to choose the moving or still companion
     * frames.
     */
    private int lastX;
    private int lastY;
    private int motionState;
    private int playerY;
    private int targetY;
    private int speedX;
    private int speedY;
    private int stepTick;
    /**
     * Room index within the current floor; floor is 0..2. Per-room data is indexed by mapIndex +
     * floorRoomStarts[floor], and the room number shown is (floor + 1) * 100 + mapIndex + 1.
     */
    private byte mapIndex;
    private byte floor;
    private byte direction;
    /**
     * Floor left on the last stair change. Compared with floor, it sets the direction of the ride
     * in the floor-change transition.
     */
    private byte previousFloor;
    /**
     * Screen position of the player sprite during the floor-change ride. setState(FLOOR_CHANGE)
     * sets the start point and updateTransition moves it.
     */
    private int rideX;
    private int rideY;
    private int walkFrame;
    private int walkTick;
    /**
     * Frame clock for the companion sprite; drawPlayerSprite switches its frame every 6 counts.
     */
    private int animCounter;
    /**
     * Anchor point for the companion sprite, computed by computeDrawPosition from the current
     * player frame.
     */
    private int companionX;
    private int companionY;
    /**
     * Room x of the left screen edge; the screen is 128 px wide. Everything drawn in room
     * coordinates subtracts it.
     */
    private int cameraX;
    /**
     * Cell value of the object whose trigger area the player touches, or -1. runActions and
     * useItem map it through Sprites.tileIds[floor << 1] to an object id. It is saved.
     */
    private int touchedTile;
    /**
     * Room point where a found item appears. findHitIndex sets it to the touched object, cutscenes
     * set it to the girl's position, and handleFoundItem starts the flying item from there.
     */
    private int pickupX;
    private int pickupY;
    
    /**
     * Player collision box as x, y, width and height. It is static, so the static drawGirl can
     * size its shadow from it.
     */
    private static int[] playerBox = new int[4];

    /**
     * Boss and girl position. 0xFFFFFFFF is -1, meaning not placed, and updateBoss then puts it at
     * the room centre. During cutscenes bossX is a screen x that drawGirl draws as it is; in floor
     * 2 map 5 it is a room x that drawBoss turns into a screen x by subtracting cameraX.
     */
    private static int bossX = 0xFFFFFFFF;
    private static int bossY = 0xFFFFFFFF;
    private static int bossTargetX;
    private static int bossTargetY;
    private static boolean bossMovingLeft = false;
    /**
     * Hits the boss has left; updateBoss ends the fight at 0. It is not saved, and newGame and
     * load both set it to 3.
     */
    private static byte bossHealth;
    private static boolean bossHurt;
    private static int bossHurtUntil;

    /**
     * Inventory of item ids, packed from index 0 to slotCount - 1 with -1 after that.
     * handleFoundItem appends and useItem removes by shifting the tail down. The codes in
     * GameData.itemTypes for these ids are negative, which is why readers negate them.
     */
    private byte[] slots;
    private int slotCount;   
    /**
     * Selected inventory slot. stripTargetOffset is selectedSlot * 32, and stripOffset eases
     * toward it each tick so the strip scrolls.
     */
    private int selectedSlot;
    private int stripTargetOffset;
    private int stripOffset;
    /**
     * Number of elixirs held. Only the first one takes an inventory slot; later ones only raise
     * this count, and the slot is freed when the count falls to 0.
     */
    private byte elixirCount;
    private int itemCount;
    private int itemScroll;
    /**
     * Item id flying from the find point into the inventory, or -1. While it is set, drawInventory
     * leaves out the last slot so the item is not drawn twice.
     */
    private byte flyingItem;
    private int flyingItemX;
    private int flyingItemY;
    private int flyingItemImage;
    private int pageFrom;
    private int pageTo;
    private int pageTick;
    /**
     * -1 while the companion shows its idle frames. Otherwise it is the tick at which a random
     * extra animation (21 and 22) started, and it is cleared when that animation finishes.
     */
    private int dogBlinkStart;
    private boolean blinkOpen;
    private int idleFrameTicks;
    /**
     * Lightning flash. lightningTick is the tick it began, or -1, and lightningOn switches
     * drawScene to the tinted look without a background.
     */
    private int lightningTick;
    private boolean lightningOn;
    private int eventStart;
    /**
     * Trap placed by prepareTrap. trapType is the item's type code (5, 6 or 7) and trapSetupTicks
     * the set-up delay. activateTick ends the set-up, and trapSpringTick is when the trap
     * animation and hits begin; -1 there means no trap.
     */
    private int trapType;
    private int trapSetupTicks;
    private int trapSpringTick;
    /**
     * Whether the trap animation is running. Type 7 starts with it false, and only a unit or the
     * boss stepping onto the trap turns it on.
     */
    private boolean animating;
    private int activateTick;
    /**
     * Trap centre as a room x, its y (the player's y when placed), and its size, used for the
     * contact box and for the white circle drawn under it.
     */
    private int trapX;   
    private int trapWidth;
    private int trapY;
    private int trapHeight;
    /**
     * Horizontal hit band of the current trap frame, in room x; -1 when there is none. updateTrap
     * writes it, and moveUnits and updateBoss test against it.
     */
    private int hitLeft;
    private int hitRight;
    private int slotIndex;
    private int hitTop;
    private int hitBottom;
    /**
     * Draw order of the room's sprites, sorted by y over a few frames. Codes 0..roomUnitCount-1
     * are units, followed by the player, the trap and the boss, and -1 fills unused entries. With
     * six entries, a room can hold at most three units.
     */
    private int[] drawOrder;
    private int drawCount;

    /**
     * Five falling objects, in screen x and y, with -1 marking a free slot, plus a sideways jitter
     * and a fall speed for each. drawMap drives them in floor 2 map 4, and they are saved with the
     * game.
     */
    private static int[] dollX = new int[5];
    private static int[] dollY = new int[5];
    private static int[] dollJitter = new int[5];
    private static int[] fallSpeed = new int[5];
    /**
     * Set once any falling object comes within 5 px of playerY. From then on all of them chase the
     * player, energy drains and cutscene 12 can start. It is saved with the game.
     */
    private static boolean dollsAttacking;
    /**
     * Set by drawMap when the falling objects moved this frame; drawScene then draws them and
     * clears it.
     */
    private static boolean dollsMoved;
    /**
     * Next falling-object slot, cycled round-robin by drawMap.
     */
    private int dollIndex;
    /**
     * True until the first arrival through door 66 has shown its message. newGame and load set it
     * back to true.
     */
    private static boolean firstVisit = true;
    private boolean pausedOnHide;
    /**
     * Whether door 44 was open when the floor 1 map 8 lock closed it, so that clearing that room
     * can reopen it.
     */
    private boolean door44WasOpen;
    /**
     * Whether the riddle hint may still be shown when the book is closed on page 4. It is shown
     * once and then cleared.
     */
    private static boolean hintAvailable = true;
    /**
     * Sideways offsets per row of the animated room label, divided by 5 when drawn: 100 gives 20
     * px and -26 gives -5 px. Rows past its 13 entries are drawn centred.
     */
    private final int[] wobbleCurve = {100, 77, 22, -26, -40, -18, 15, 30, 17, -9, -25, -17, 5};

    /**
     * Sets only the defaults that do not depend on a game. newGame or load must run before the
     * first update, since both fill the rooms, items and units.
     */
    public BookScreen(ScreenRouter router) {
        this.state = PLAY;
        this.subState = -1;
        this.actionCounters = new byte[15];
        // -42, so the notice bar starts hidden.
        this.noticeEndTick = 0xFFFFFFD6;
        this.captionProgress = -1;
        this.messageIcon = -1;
        this.panelHalfHeight = 0;
        // Also -42, so no room label shows before a game starts.
        this.blinkTime = 0xFFFFFFD6;
        this.roomLabelPending = false;
        this.noticeInterrupted = false;
        this.slots = new byte[30];
        this.flyingItem = -1;
        this.trapSpringTick = -1;
        this.animating = true;
        this.drawOrder = new int[6];
        pausedOnHide = false;
        door44WasOpen = false;
        this.host = router;
        // GameData.reset and the Sprites calls act on static data that is shared with the rest of
        // the program, so constructing another screen resets that data again.
        GameData.reset();
        Sprites.prepare(-1, true);
        Sprites.resetAnimations();
    }
    
    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    private static int max(int a, int b) {
        return a < b ? b : a;
    }

    private static int abs(int a) {
        return a < 0 ? -a : a;
    }
    
    // Новая игра
    public final void newGame() {
        // Resets every part of a game to its start: the player at (30, 87) with full energy in
        // room 101 of floor 0, all doors shut except a fixed open set, every item uncollected and
        // every cutscene unstarted, then enters INTRO with the wrapped intro text. It writes
        // GameData directly, so puzzles, visit times and unit states shared with the rest of the
        // program are cleared too.
        tickCount = 0;
        playerX = 30;
        playerY = 87;
        // Only bossY is reset here; bossX keeps its value until a cutscene or updateBoss sets it.
        bossY = 81;
        playerFacingLeft = false;
        playerState = 0;
        floor = 0;
        mapIndex = 0;
        // -1 is below any tick, so the player can be grabbed at once.
        invulnerableUntil = -1;
        energy = 100;
        slotCount = 0;
        chapter = 1;
        statusText = "ИСТОРИЯ";
        // The floor's sprites and tiles are loaded before any room table is read or the camera is
        // placed.
        Sprites.loadFloor(floor);
        // roomUnitCount is the gap between two neighbouring roomUnitStarts entries, so roomUnitStarts needs an
        // entry at mapIndex + 1.
        roomUnitCount = GameData.roomUnitStarts[mapIndex + 1] - GameData.roomUnitStarts[mapIndex];
        // Entries up to roomUnitCount + 2 take their own index and the rest become -1. For example,
        // roomUnitCount 2 gives {0, 1, 2, 3, 4, -1}.
        for (int i = 0; i < 6; i++) {
            drawOrder[i] = i < roomUnitCount + 2 + 1 ? i : -1;
        }
        // Snaps the camera instead of easing it, so the first frame already shows the player's
        // part of the room.
        updateCamera(true);
        updatePlayerBox();
        computeDrawPosition();
        animCounter = 2;
        captionProgress = -1;
        trapSpringTick = -1;
        noticeEndTick = 0xFFFFFFD6;
        blinkTime = 0xFFFFFFD6;
        selectedSlot = 0;
        stripOffset = 0;
        stripTargetOffset = 0;
        dogBlinkStart = -1;
        lightningTick = -1;
        lightningOn = false;
        moveLocked = false;
        // Re-arms the one-time trap warning of floor 2 map 0.
        trapWarningPending = true;
        elixirCount = 0;
        bossHealth = 3;
        needsSaveHint = true;
        firstVisit = true;
        selectionTick = -1;
        // A -1 in every counter lets every cutscene trigger again.
        for (int i = 0; i < actionCounters.length; i++) {
            actionCounters[i] = -1;
        
        }for (int i = 0; i < GameData.puzzleSolved.length; i++) {
            GameData.puzzleSolved[i]       = false;
            GameData.puzzleCounters[i] = 0;
        }
        for (int i = 0; i < 30; i++) {
            slots[i] = -1;
        }
        // abs turns every item code positive. Positive means not yet collected, and
        // handleFoundItem negates a code when its item is taken, so this one pass marks everything
        // as uncollected.
        int len = GameData.itemTypes.length;
        for (int i = 0; i < len; i++) {
            GameData.itemTypes[i] = (byte) abs(GameData.itemTypes[i]);
        }
        // The game starts with codes 18 and 19 in the first two slots, each negated to mark it as
        // held. itemTypes therefore needs at least 20 entries.
        for (byte i = 0; i < 2; i += 1) {
            byte code = (byte) (i != 0 ? 19 : 18);
            slots[slotCount] = code;
            slotCount += 1;
            GameData.itemTypes[code] = (byte) (-GameData.itemTypes[code]);
        }
        for (int i = 0; i < GameData.doorOpen.length; i++) {
            // Nine entries start open: 39 to 43 and 46 to 49.
            if ((i >= 39 && i <= 43) || (i >= 46 && i <= 49))
                GameData.doorOpen[i] = true;
            else
                GameData.doorOpen[i] = false;
        }


        // 0 means never visited: the minimap draws only rooms with a non-zero time, and door use
        // shows the large label on a first visit.
        for (int i = 0; i < GameData.roomVisitTicks.length; i++) {
            GameData.roomVisitTicks[i] = 0;
        }

        // Only the first floorUnitCounts[floor] entries are reset. Limits and scores are copied from
        // unitStartX and unitStartY.
        for (int i = 0; i < GameData.floorUnitCounts[floor]; i++) {
            GameData.unitStates[i] = 0;
            GameData.unitX[i] = GameData.unitStartX[i];

            GameData.unitY[i] = GameData.unitStartY[i];
        }

  
        // unitAwake and wakeModes are cleared here; resetUnitWakeStates fills wakeModes when a
        // floor 1 room is entered.
        for (int i = 0; i < unitAwake.length; i++) {
            unitAwake[i] = false;
        }
        for (int i = 0; i < wakeModes.length; i++) {
            wakeModes[i] = 0;
        }

        // Every unit on every floor is enabled again; load and changeFloor turn a disabled entry
        // into unit state 5.
        for (int i = 0; i < GameData.unitEnabled.length; i++) {
            GameData.unitEnabled[i] = true;
        }

        // -1 marks each falling-object slot as free, so drawMap starts each one from its tile
        // again.
        for (int i= 0; i < dollX.length; i++) {
            dollX[i] = -1;
        }

        for (int i = 0; i < dollY.length; i++) {
            dollY[i] = -1;
        }

        for (int i = 0; i < dollJitter.length; i++) {
            dollJitter[i] = -1;
        }

        for (int i = 0; i < fallSpeed.length; i++) {
            fallSpeed[i] = -1;
        }

        dollsAttacking = false;
        dollsMoved = false;
        // Assigned directly rather than through setState, so no exit or entry code runs here.
        // Leaving INTRO later goes through setState, which marks the first room as visited and
        // stops the intro sound.
        state = INTRO;
        roomLabelStyle = 1;
        // Floor 0 and mapIndex 0 give "R101".
        roomLabel = new StringBuffer().append("R").append((floor + 1) * 100 + mapIndex + 1).toString();
        blinkTime = tickCount + 25;
        int length = roomLabel.length();
        // The buffers are reused when the label length is unchanged and reallocated otherwise.
        if (nameBytes == null || nameBytes.length != length) {
            nameBytes = new byte[length];
            labelOffsets = new int[length];
        }
        // frameCount holds the glyph count that Sprites.drawClipped needs when the label is drawn.
        frameCount = Sprites.encodeText(Sprites.bigFontAdvances, Sprites.bigFontChars, roomLabel, nameBytes, labelOffsets);
        SoundManager.play(1, false);
        firePressed = false;

        // The wrap width leaves room at the right of the 100 px intro panel for scroll image 6,
        // which paint draws at x 114 - width - 1.
        this.textLines = smallFont.wrapText("<\n>Человеческий разум неограничен. Вспоминать прошлое всегда трудно, пока в нём есть, что-то трагическое - готовое преследовать вас. Все ваши воспоминания из прошлого это то, чем вы являетесь сегодня, но вы редко замечаете это. 1910 год, Англия.... Случился кошмар. В одну из ночей Анна пробудилась и обнаружила, что находится в особняке с ужасными призраками и злыми  духами, которые преследуют её.".toCharArray(), 100 - Sprites.imageWidths[6] - 1);
        this.textLineCount = this.textLines.length;
        this.firstLine = 0;
        // Starting at smallSpacing draws the text one line low, so the first line scrolls up into
        // place.
        this.textScrollY = smallSpacing;
        this.touchedTile = -1;
        // Resets animation 39, used for the girl and the boss, to its first frame.
        Sprites.currentFrames[39] = 0;
        hintAvailable = true;
        roomLabelPending = false;
        noticeInterrupted = false;
        // Two ticks in the past, so drawMap's min(2, tickCount - animStartTick) already shows
        // frame 2 for an open kind 29 door.
        animStartTick = tickCount - 2;
        pausedOnHide = false;
        door44WasOpen = false;
    }
    // Сохранение
    private void save() {
        // Serialises the game into one byte array: player position, energy, room and floor,
        // facing, clock, touched object and flags, then itemTypes, slots, doorOpen,
        // actionCounters, roomVisitTicks, puzzleSolved, puzzleCounters, unitEnabled and the four
        // falling-object arrays. load reads the same fields in the same order and widths, so any
        // change must be made in both, and array lengths must match between them. Unit states,
        // unit positions and boss health are not stored.
        try {
            // The store is created on first use.
            if (!Prefs.exists("DT2_")) {
                Prefs.create("DT2_");
            }
            ByteArrayOutputStream bytes;
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(bytes = new ByteArrayOutputStream())).writeInt(playerX);
            dataOutputStream.writeInt(playerY);
            dataOutputStream.writeInt(energy);
            dataOutputStream.writeByte(mapIndex);
            dataOutputStream.writeByte(floor);
            dataOutputStream.writeBoolean(playerFacingLeft);
            dataOutputStream.writeInt(tickCount);
            dataOutputStream.writeInt(touchedTile);
            dataOutputStream.writeBoolean(trapWarningPending);
            dataOutputStream.writeByte(elixirCount);
            dataOutputStream.writeBoolean(door44WasOpen);
            for (int i = 0; i < GameData.itemTypes.length; i++) {
                dataOutputStream.writeByte(GameData.itemTypes[i]);
            }
            for (int i = 0; i < slots.length; i++)
                dataOutputStream.writeByte(slots[i]);
            for (int i = 0; i < GameData.doorOpen.length; i++) {
                dataOutputStream.writeBoolean(GameData.doorOpen[i]);
            }
            for (byte i = 0; i < actionCounters.length; i++) {
                dataOutputStream.writeByte(actionCounters[i]);
            }
            for (int i = 0; i < GameData.roomVisitTicks.length; i++) {
                dataOutputStream.writeInt(GameData.roomVisitTicks[i]);
            }
            for (int i = 0; i < GameData.puzzleSolved.length; i++) {
                dataOutputStream.writeBoolean(GameData.puzzleSolved[i]);
            }
            for (int i = 0; i < GameData.puzzleCounters.length; i++) {
                dataOutputStream.writeByte(GameData.puzzleCounters[i]);
            }
            for (int i = 0; i < GameData.unitEnabled.length; i++) {
                dataOutputStream.writeBoolean(GameData.unitEnabled[i]);
            }
            for (int i = 0; i < dollX.length; i++) {
                dataOutputStream.writeInt(dollX[i]);
            }
            for (int i = 0; i < dollY.length; i++) {
                dataOutputStream.writeInt(dollY[i]);
            }
            for (int i = 0; i < dollJitter.length; i++) {
                dataOutputStream.writeInt(dollJitter[i]);
            }
            for (int i = 0; i < fallSpeed.length; i++) {
                dataOutputStream.writeInt(fallSpeed[i]);
            }
            dataOutputStream.writeBoolean(dollsAttacking);
            dataOutputStream.writeBoolean(dollsMoved);

            // The first save adds record 1, and later saves overwrite record 1, which is the one
            // load reads.
            if (Prefs.recordCount("DT2_") == 0) {
                Prefs.add("DT2_", bytes.toByteArray());
            } else {
                Prefs.set("DT2_", 1, bytes.toByteArray());
            }
        } catch (IOException e) {
            return;
        }
    }
    // Загрузка
    public final void load() {
        // Restores a game from record 1 of "DT2_", reading fields in exactly the order save wrote
        // them, then rebuilds what is not stored: unit states from unitEnabled, wake modes on
        // floor 1, the room's unit count, draw order, camera, label and trap. slotCount starts at
        // 0 because it is rebuilt by counting filled slots.
        slotCount = 0;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(Prefs.get("DT2_", 1));
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            playerX = dataStream.readInt();
            playerY = dataStream.readInt();
            energy = dataStream.readInt();
            mapIndex = dataStream.readByte();
            floor = dataStream.readByte();
            playerFacingLeft = dataStream.readBoolean();
            tickCount = dataStream.readInt();
            touchedTile = dataStream.readInt();
            trapWarningPending = dataStream.readBoolean();
            elixirCount = dataStream.readByte();
            door44WasOpen = dataStream.readBoolean();
            // bossHealth is not part of the save, so every load starts it at 3.
            bossHealth = 3;
            for (int i = 0; i < GameData.itemTypes.length; i++) {
                GameData.itemTypes[i] = dataStream.readByte();
            }
            // Every slot that is not -1 counts, so three items and 27 empty slots give slotCount
            // 3.
            for (int i = 0; i < slots.length; i++) {
                slots[i] = dataStream.readByte();
                if (slots[i] != -1) {
                    slotCount++;
                }
            }
            for (int i = 0; i < GameData.doorOpen.length; i++) {
                GameData.doorOpen[i] = dataStream.readBoolean();
            }
            for (byte i = 0; i < actionCounters.length; i++) {
                actionCounters[i] = dataStream.readByte();
            }
            for (int i = 0; i < GameData.roomVisitTicks.length; i++) {
                GameData.roomVisitTicks[i] = dataStream.readInt();
            }
            for (int i = 0; i < GameData.puzzleSolved.length; i++) {
                GameData.puzzleSolved[i] = dataStream.readBoolean();
            }
            for (int i = 0; i < GameData.puzzleCounters.length; i++) {
                GameData.puzzleCounters[i] = dataStream.readByte();
            }
            for (int i = 0; i < GameData.unitEnabled.length; i++) {
                GameData.unitEnabled[i] = dataStream.readBoolean();
            }
            for (int i = 0; i < dollX.length; i++) {
                dollX[i] = dataStream.readInt();
            }
            for (int i = 0; i < dollY.length; i++) {
                dollY[i] = dataStream.readInt();
            }
            for (int i = 0; i < dollJitter.length; i++) {
                dollJitter[i] = dataStream.readInt();
            }
            for (int i = 0; i < fallSpeed.length; i++) {
                fallSpeed[i] = dataStream.readInt();
            }
            dollsAttacking = dataStream.readBoolean();
            dollsMoved = dataStream.readBoolean();
            // The first-arrival message of door 66 will show again after a load.
            firstVisit = true;
            // PLAY is entered before the remaining set-up, so setState's PLAY entry, which starts
            // a pending label and clears key flags, runs first.
            setState(PLAY);
        } catch (IOException e) {
            System.err.println("Load Game Exception");
            e.printStackTrace();
        }
        // Tiles are loaded for the floor just read, before any floor-indexed table is used.
        Sprites.loadFloor(floor);
        // i counts from 0 within the current floor's range from floorUnitStarts[floor] to floorUnitStarts[floor +
        // 1]. Disabled entries get flag value 5 and enabled ones get 0.
        for (int i = 0, index = GameData.floorUnitStarts[floor]; index < GameData.floorUnitStarts[floor + 1]; index++, i++) {
            if (GameData.unitEnabled[GameData.floorUnitStarts[floor] + i]) GameData.unitStates[i] = 0;
            else GameData.unitStates[i] = 5;
        }
        // All wake state is reset; on floor 1 resetUnitWakeStates then refills it for the current
        // room.
        for (int i = 0; i < 3; i++) {
            unitAwake[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            wakeModes[i] = 0;
        }
        if (floor == 1) {
            resetUnitWakeStates();
        }
       
        // With puzzle 4 done, the negative start tick makes drawMap's frame min(frameCounts[9] -
        // 1, tickCount - wardrobeMoveTick) reach the last frame at once for any tickCount of 0 or
        // more.
        if (GameData.puzzleCounters[4] == 1) {
            // For example, frameCounts[9] of 6 gives wardrobeMoveTick -5.
            wardrobeMoveTick = -((Sprites.frameCounts[9] - 1));
        }
        // Rebuilt from the loaded mapIndex, since the unit count and the draw order are not
        // stored.
        roomUnitCount = GameData.roomUnitStarts[mapIndex + 1] - GameData.roomUnitStarts[mapIndex];
        int i = 0;
        // As in newGame, the first roomUnitCount + 3 of the six entries keep their own index.
        for (; i < 6; i++) {
            drawOrder[i] = i < roomUnitCount + 2 + 1 ? i : -1;
        }
        // Snaps the camera to the loaded position.
        updateCamera(true);
        updatePlayerBox();
        computeDrawPosition();
        roomLabel = new StringBuffer().append("R").append((floor + 1) * 100 + mapIndex + 1).toString();
        // Style 2 shows the plain label rather than the animated first-visit one.
        roomLabelStyle = 2;
        blinkTime = tickCount + 25;
        // One tick in the past, so no notice is showing.
        noticeEndTick = tickCount - 1;

        messageShown = false;
        playerState = 0;
        invulnerableUntil = -1;
        escapeProgress = 100;
        captionProgress = -1;
        selectedSlot = 0;
        stripOffset = 0;
        stripTargetOffset = 0;
        activateTick = -1;
        trapSpringTick = -1;
        moveLocked = false;
        // bossY is placed, and bossX keeps its value.
        bossY = 81;
        // A loaded game never shows the save hint.
        needsSaveHint = false;
        selectionTick = -1;
        for (int counter = 0; counter < unitFrames.length; counter++) {
            unitFrames[counter] = 0;
        }
        chapter = 1;
        statusText = "ИСТОРИЯ";

        Sprites.currentFrames[39] = 0;
        // hintAvailable ends up true only when all five entries 56..60 are positive, that is, when
        // none of those five items has been taken.
        if (GameData.itemTypes[56] <= 0 || GameData.itemTypes[57] <= 0 || GameData.itemTypes[58] <= 0 || GameData.itemTypes[59] <= 0 ||GameData.itemTypes[60] <= 0) {
            hintAvailable = false;
        } else {
            hintAvailable = true;
        }
        // No cutscene is running after a load; actionCounters keeps the loaded progress.
        subState = -1;

        roomLabelPending = false;
        noticeInterrupted = false;
        // As in newGame, open kind 29 doors show frame 2 at once.
        animStartTick = tickCount - 2;
        pausedOnHide = false;
    }

    public final void show() {
        // Only switchMode 2 is acted on, by resetting it to 0; other values are left as they are.
        switch (this.host.switchMode) {
            case 2:
            
                this.host.switchMode = 0;
                break;
        }
    }
    public final void hide() {
        // Sound is stopped and pausedOnHide is set before the state change to 7.
        SoundManager.stopAll();
        pausedOnHide = true;
        setState(PAUSE);
    }


    /**
     * Runs one tick of the screen by dispatching on state. The one-shot input flags are cleared
     * only at the end, so every handler in the tick, including updateFrame, sees a press exactly
     * once. upPressed and downPressed are not cleared here; updatePauseMenu clears them itself.
     */
    public final void update() {
        switch (state) {
        case INTRO:
            // Intro scroll. upPressed scrolls back 4 per tick, downPressed scrolls forward 4, and
            // otherwise it advances 1 per tick. textScrollY runs between 0 and smallSpacing, and
            // each wrap moves firstLine by one within 0..textLineCount-1.
            tickCount++;
            // Scrolling back moves 4 px per tick and is ignored while the first line is at the
            // top.
            if (upPressed) {
                if (firstLine > 0) {
                    textScrollY += 4;
                }
                if (firstLine > 0 && textScrollY >= smallSpacing) {
                    textScrollY = 0;
                    firstLine--;
                }
            } else if (downPressed) {
                if (firstLine < textLineCount - 1) {
                    textScrollY -= 4;
                }
                if (textScrollY <= 0) {
                    textScrollY = smallSpacing;
                    firstLine++;
                }
            } else if (firstLine < textLineCount - 1) {
                textScrollY--;
                if (textScrollY <= 0) {
                    textScrollY = smallSpacing;
                    firstLine++;
                }
            }
            // The intro ends on fire, or once the last line has become the top line.
            if (firePressed || (firstLine == textLineCount - 1)) {
                blinkTime = tickCount + 25;
                // Going through PLAY first makes PLAY the previousState that MESSAGE returns to,
                // and runs INTRO's exit work, which marks the first room visited and stops the
                // sound.
                this.setState(PLAY);
                // 50 lets fire dismiss this first message at once, unlike the usual 60 (see the
                // MESSAGE case).
                messageTimer = 50;
                setState(MESSAGE);
                showMessage("Анна, \"Где я?\n Я должна выяснить это, для начала поищу какие-нибудь ключи от комнат и вещи.\"",
                            16, 0);
            }
            break;

        case PLAY:
            // Clock, camera easing, then the full frame update: movement, items, units and traps.
            tickCount++;
            updateCamera(false);
            updateFrame();

            // Hides a timed message once its end tick is reached.
            if (tickCount >= messageEndTick) {
                messageShown = false;
            }
            if (messageTimer > 0) {
                messageShown = true;
            }
            break;

        case FLOOR_CHANGE:
            tickCount++;
            updateTransition();
            break;

        case BOOK_VIEW:
            // BOOK_VIEW counts its own open ticks in stepStartTick and leaves tickCount alone, so
            // game deadlines pause while the book is open; paint turns the count into the growing
            // panel.
            stepStartTick++;
            updateCamera(false);
            updateBook();
            break;

        case MAP_VIEW:
            // The map view neither advances the clock nor runs updateFrame, so the room is frozen
            // behind it.
            updateCamera(false);
            updateMap();
            break;

        case CUTSCENE:
            // A cutscene tick: the clock advances, the handler for subState sets flags and
            // positions, and then updateFrame runs the normal frame with those flags.
            tickCount++;

            switch (subState) {
            case 0:
                // Tutorial cutscene. Every step first drops real input, then sets only the flags
                // it wants updateFrame to see this tick.
                clearKeyFlags();
                switch (actionCounters[subState]) {
                case 0:
                    // Simulates input during the first ticks after baseTick: upPressed and leftPressed
                    // for 3 ticks, then leftPressed alone until tick 10. After that the group's first
                    // object is set to state 1.
                    if (tickCount - baseTick < 3) {
                        upPressed = true;
                        leftPressed = true;
                    } else if (tickCount - baseTick < 10) {
                        leftPressed = true;
                    } else {
                        GameData.unitStates[GameData.roomUnitStarts[mapIndex]] = 1;
                        advanceStep();
                    }
                    break;
                case 1:
                    // The camera eases to 50 px left of the room's first unit, never below 0, and
                    // the step ends once that unit reaches state 2, the grab.
                    smoothOffset(max(GameData.unitX[GameData.roomUnitStarts[mapIndex]] - 50, 0));
                    if (GameData.unitStates[GameData.roomUnitStarts[mapIndex]] == 2) {
                        advanceStep();
                    }
                    break;
                case 2:
                    messageTimer = 60;
                    setState(MESSAGE);
                    showMessage("Анна, \"Ай!\"", 16, 0);
                    // Each message step shows its text, enters MESSAGE for 60 ticks and advances,
                    // so the next step runs once the message closes.
                    advanceStep();
                    break;
                case 3:
                    messageShown = false;
                    // Waits until tickCount is more than 10 past stepStartTick before moving on, so
                    // the cleared message stays hidden for that gap.
                    if (tickCount - stepStartTick > 10) {
                        advanceStep();
                    }
                    break;
                case 4:
                    messageTimer = 60;
                    setState(MESSAGE);
                    showMessage(
                            "Освободите себя от зла, используйте ловушку СЕЙЧАС или Вы умрёте!",
                            16, 0);
                    advanceStep();
                    break;
                case 5:
                    messageTimer = 60;
                    setState(MESSAGE);
                    showMessage("Нажмите 5, чтобы освободиться от врага.",
                            16, 0);
                    advanceStep();
                    break;
                case 6:
                    messageShown = false;
                    if (tickCount - stepStartTick > 10) {
                        advanceStep();
                    }
                    break;
                // While playerState is 3, this step injects a confirm press on every second tick. It
                // does so before updateFrame runs, so the frame sees it before the flag is cleared
                // at the end of update.
                case 7:
                    if (playerState == 3) {
                        if (tickCount % 2 == 0) {
                            firePressed = true;
                        }
                    } else {
                        advanceStep();
                    }
                    break;
                case 8:
                    messageTimer = 60;
                    setState(MESSAGE);
                    showMessage(
                            "Перемещайтесь по списку предметов с помощью * или #.",
                            -1, -1);
                    advanceStep();
                    break;
                case 9:
                    messageTimer = 60;
                    setState(MESSAGE);
                    showMessage("Нажмите 0, чтобы выбрать ловушку против зла.",
                            -1, -1);
                    tickCount++;
                    advanceStep();
                    break;
                case 10:
                    messageShown = false;
                    if (tickCount - stepStartTick > 10) {
                        advanceStep();
                    }
                    break;
                // Swaps only the first slot holding 23 for 25 and negates the sign of
                // itemTypes[25]. stripTargetOffset is the slot times 32, for example slot 2 gives 64.
                // If no slot matches, the step still advances.
                case 11:
                    for (int i = 0; i < slotCount; i++) {
                        if (slots[i] == 23) {
                            GameData.itemTypes[25] = (byte) (-GameData.itemTypes[25]);
                            slots[i] = 25;
                            selectedSlot = i;
                            stripTargetOffset = (selectedSlot << 5);
                            break;
                        }
                    }
                    advanceStep();
                    break;
                case 12:
                    // Waits until more than 9 ticks have passed since step 11 before the hint.
                    if (tickCount - stepStartTick > 9) {
                        messageTimer = 60;
                        setState(MESSAGE);
                        showMessage(
                                "Ловушка Падающие кольца упадёт с потолка, через некоторое время после установки.",
                                -1, -1);
                        advanceStep();
                    }
                    break;
                case 13:
                    messageShown = false;
                    // Walks right for 4 ticks, then in one tick turns left and presses 0, which
                    // makes updateSelection use the slot chosen in step 11 during this tick's
                    // updateFrame.
                    if (tickCount - stepStartTick < 4) {
                        rightPressed = true;
                    } else {
                        leftPressed = true;
                        zeroPressed = true;
                        advanceStep();
                    }
                    break;
                case 14:
                    if (tickCount - stepStartTick < 2) {
                        rightPressed = true;
                    }
                    // Ends once the room's first unit is in state 5, removed by the trap.
                    if (GameData.unitStates[GameData.roomUnitStarts[mapIndex]] == 5) {
                        advanceStep();
                    }
                    break;
                case 15:
                    // The camera eases back to the player while the step waits.
                    updateCamera(false);
                    if (tickCount - stepStartTick > 4) {
                        messageTimer = 60;
                        setState(MESSAGE);
                        showMessage(
                                "Вы можете использовать, только одну ловушку за раз.",
                                -1, -1);
                        advanceStep();
                    }
                    break;
                case 16:
                    messageShown = false;
                    // The counter stays at 16, so the tutorial does not run again; it is only
                    // begun on the first visit to room 105.
                    setState(PLAY);
                    break;
                default:
                    break;
                }
                break;

            case 1:
                // Cutscene 1, started by the marker tile in floor 0 map 11: the girl appears,
                // speaks and walks off.
                clearKeyFlags();
                switch (actionCounters[subState]) {
                case 0:
                    if (tickCount - baseTick < 2) {
                        rightPressed = true;
                        // The girl's screen x moves left by MOVE_STEP on each tick of the
                        // simulated walk.
                        bossX -= MOVE_STEP;
                    } else {
                        advanceStep();
                    }
                    break;

                case 1: {
                    int target = playerX - 30;
                    if (abs(target - cameraX) < 3) {
                        advanceStep();
                    }
                    // Subtracting the same third that smoothOffset is about to add to cameraX
                    // keeps the screen-space bossX on the same room x while the camera moves. The
                    // step ends once the camera is within 3 px, where (target - cameraX) / 3
                    // becomes 0.
                    bossX -= (target - cameraX) / 3;

                    smoothOffset(target);
                    break;
                }
                case 2:
                    messageTimer = 60;
                    setState(MESSAGE);
                    showMessage(
                            "Анна, \"Эй, девочка! Подскажи, как мне выбраться отсюда?\"",
                            16, 0);
                    advanceStep();
                    break;
                case 3:
                    messageShown = false;
                    if (tickCount - stepStartTick > 10) {
                        advanceStep();
                    }
                    break;
                // Moves 4 or 2 per tick depending on the parity of Sprites.currentFrames[38]. It
                // advances when bossX minus frameCounts[38] exceeds 128.
                case 4:
                    Sprites.updateAnimation(38, false);
                    bossX += (Sprites.currentFrames[38] % 2 == 0 ? 4 : 2);

                    if (bossX - Sprites.frameCounts[38] > 128) {
                        advanceStep();
                    }
                    break;
                case 5:
                    messageShown = false;
                    if (tickCount - stepStartTick > 20) {
                        // After 20 more ticks the girl is hidden (-1) and the cutscene ends with
                        // subState -1.
                        bossX = -1;
                        setState(PLAY);
                        subState = -1;
                    }
                    break;
                default:
                    // Any other step count leaves the cutscene.
                    setState(PLAY);
                    break;
                }
                break;

            case 2:
                updateWaitingTrap();
                break;
            case 3:
                updateDollsKeyScene();
                break;
            case 4:
                updateGirlDialogue();
                break;
            case 5:
                updateDeadlyTrap();
                break;
            case 6:
                updateMemoryDialogue();
                break;
            case 7:
                playKeyScene();
                break;

            case 8:
                // Cutscene 8, started once the boss room is cleared and the boss has reached its
                // centre: the camera goes to her, she speaks, then all of the room's units come
                // back.
                switch (actionCounters[subState]) {
                case 0: {
                    // bossX is a room x here, placed by updateBoss in floor 2 map 5.
                    int target = bossX - 64;
                    if (abs(target - cameraX) < 3) {
                        advanceStep();
                    }
                    smoothOffset(target);
                    break;
                }
                case 1:
                    messageTimer = 60;
                    setState(MESSAGE);
                    showMessage("Маленькая Анна, \"Зло, оживай!\"", 27, 1);
                    advanceStep();
                    break;
                case 2:
                    messageShown = false;
                    // Animation 39 plays while the step waits 20 ticks.
                    Sprites.updateAnimation(39, false);
                    if (tickCount - stepStartTick > 20) {
                        advanceStep();
                    }
                    break;
                case 3:
                    // restore every object of the current group to its starting state and position
                    for (byte b = 0; b < GameData.roomUnitStarts[mapIndex + 1] - GameData.roomUnitStarts[mapIndex]; b++) {
                        GameData.unitStates[GameData.roomUnitStarts[mapIndex] + b] = 1;
                        GameData.unitX[GameData.roomUnitStarts[mapIndex] + b] = GameData.unitStartX[GameData.roomUnitStarts[mapIndex] + b];
                    }
                    // unitFrames is static, so this reset is shared by every instance.
                    for (int i = 0; i < unitFrames.length; i++) {
                        unitFrames[i] = 0;
                    }
                    setState(PLAY);
                    break;
                default:
                    break;
                }
                break;

            case 9:
                playGhostScene();
                break;
            case 10:
            case 11:
                playLockedDoorsScene();
                break;
            case 12:
                playDollsScene();
                break;
            case 13:
                playLittleAnnaScene();
                break;
            case 14:
                playFarewellScene();
                break;
            default:
                // Any other subState, including -1: messageShown is restored from the timer and
                // play resumes.
                messageShown = (messageTimer > 0);
                setState(PLAY);
                break;
            }
            // Runs after the handler, so the flags it injected drive movement, traps and units in
            // this same tick.
            updateFrame();
            break;

        case PAUSE:
            updatePauseMenu();
            break;

        case GAME_OVER:
            updateGameOverMenu();
            break;
        case ENDING:
            scrollEnding();
            break;
        case CREDITS:
            scrollCredits();
            break;
        case MESSAGE:
            // Counts down once per tick while tickCount stands still.
            messageTimer--;
            // The message stays while the timer is not negative and either it is still 50 or more
            // or fire is not pressed. A 60 tick message therefore ignores fire for its first 10
            // ticks, while one started at 50 or less can be closed at once.
            if (messageTimer >= 0 && (messageTimer >= 50 || !firePressed)) {
                break;
            }
            messageTimer = 0;
            messageShown = false;
            // A pause during a message resumes the message with previousState PAUSE. The message
            // then returns to CUTSCENE, whose default case sends subState -1 back to PLAY.
            if (previousState == PAUSE) {
                previousState = CUTSCENE;
            }
            // setState runs MESSAGE's exit work, which restarts a notice that the message
            // cancelled.
            setState(previousState);
            break;
        default:
            break;
        }
        // Arrow flags are not cleared here; they stay set until keyReleased.
        poundPressed = false;
        starPressed = false;
        zeroPressed = false;
        firePressed = false;
        rightSoftPressed = false;
        leftSoftPressed = false;
    }


    /**
     * Two-entry menu with choice kept in 0..1. Entry 0 resumes with playerState 0, energy 100 and a
     * deadline 30 ticks ahead. Entry 1 starts a new game.
     */
    private void updateGameOverMenu() {
        if (upPressed && menuIndex > 0) {
            menuIndex--;
        }

        else if (downPressed && menuIndex < 1) {
            menuIndex++;
        }

        // Fire and the left soft key both confirm.
        if (leftSoftPressed || firePressed) {
            switch (menuIndex) {
            case 0:
                playerState = 0;
                // 30 ticks of grace so the player is not grabbed again at once.
                invulnerableUntil = tickCount + 30;
                energy = 100;
                setState(PLAY);
                break;

            case 1:
                // The game is reset before leaving for screen 3, so the next entry to this screen
                // starts a fresh game.
                host.switchMode = 0;
                newGame();
                exitToMenu();
                break;
            }
        }

        // The right soft key leaves for screen 3 without resetting the game.
        if (rightSoftPressed) {
            exitToMenu();
        }
    }


    /**
     * The sound is chosen exactly 15 ticks after stepStartTick. Track 4 plays if any of itemTypes
     * 56..60 is non-negative, otherwise track 1. The sign of these codes works as a flag, which
     * step 11 of the tutorial flips for code 25.
     */
    private void scrollEnding() {
        if (tickCount - stepStartTick == 15) {
            if (GameData.itemTypes[56] >= 0
                    || GameData.itemTypes[57] >= 0 || GameData.itemTypes[58] >= 0
                    || GameData.itemTypes[59] >= 0 || GameData.itemTypes[60] >= 0) {
                SoundManager.play(4, true);

            } else {
                SoundManager.play(1, true);
            }
        }
        tickCount++;
        if (firstLine < textLineCount - 1) {

            // scrolls on even ticks only
            if ((tickCount % 2) << 1 == 0) {
                textScrollY--;
            }
            if (textScrollY <= 0) {
                textScrollY = smallSpacing;
                firstLine++;
            }
        }
        // Reaching the last page hands over to scrollCredits in state 11.
        if (firstLine == textLineCount - 1) {
            setState(CREDITS);
        }
    }


    private void scrollCredits() {
        tickCount++;
        // Stops one row earlier than scrollEnding, at textLineCount - 2. Only confirm leaves this
        // state, switching to screen 3.
        if (firstLine < (textLineCount - 2)) {
            // One pixel per tick, with the same wrap as the intro.
            textScrollY--;
            if (textScrollY <= 0) {
                textScrollY = smallSpacing;
                firstLine++;
            }
        }

        if (firePressed) {
            // Stops the ending music before switching to screen 3.
            SoundManager.stopAll();
            host.switchMode = 0;
            host.setScreen((byte) 3);
        }
    }


    /**
     * Pause menu with choice kept in 0..2. Navigation is ignored while pausedOnHide. upPressed and
     * downPressed are cleared here, so holding a direction moves only one entry per press.
     */
    private void updatePauseMenu() {
        if (!pausedOnHide) {
            if (upPressed) {
                upPressed = false;
                if (menuIndex > 0) {
                    menuIndex--;
                }
            } else if (downPressed) {
                downPressed = false;
                if (menuIndex < 2) {
                    menuIndex++;
                }
            }
        }

        if (firePressed || leftSoftPressed) {
            // The first confirm after hide only clears pausedOnHide, and the chosen entry is still
            // acted on in the same call.
            if (pausedOnHide) {
                pausedOnHide = false;
            }

            // Clears the confirm keys so the state being resumed does not see the same press.
            leftSoftPressed = false;
            firePressed = false;
            rightSoftPressed = false;
            switch (menuIndex) {
            case 0:
                // previousState is PAUSE when hide pauses a screen that is already paused, so
                // resuming goes to PLAY instead.
                if (previousState == PAUSE) {
                    previousState = PLAY;
                }

                // scrollEnding picks its sound only on the exact tick 15 past stepStartTick. A resume
                // after that point would otherwise leave the credits silent, so the same sound
                // choice is repeated here.
                if (previousState == ENDING && tickCount - stepStartTick > 15) {
                    if (GameData.itemTypes[56] >= 0
                            || GameData.itemTypes[57] >= 0 || GameData.itemTypes[58] >= 0
                            || GameData.itemTypes[59] >= 0 || GameData.itemTypes[60] >= 0) {
                        SoundManager.play(4, true);
                    }
                    else {
                    SoundManager.play(1, true);
                    }
                }
                setState(previousState);
                return;
            // Settings: marks exitRequested so the scene is repainted under the menu on return,
            // stops sound and opens screen 5.
            case 1:
                exitRequested = true;
                SoundManager.stopAll();
                host.switchMode = 1;
                host.setScreen((byte) 5);
                return;
            case 2:
                // Main menu: the state is set to PLAY first, so it is PLAY when the screen is
                // left; sound 0 plays here and exitToMenu may play it again before switching to
                // screen 3.
                setState(PLAY);
                SoundManager.stopAll();
                if (SoundManager.isSoundEnabled()) {
                    SoundManager.play(0, false);
                }
                host.switchMode = 1;
                exitToMenu();
                break;
            }
        }
    }


    /**
     * Arrow input scrolls the text by one line per call. firstLine stays within 0..textLineCount -
     * VISIBLE_LINES, so a page with no more than VISIBLE_LINES lines never scrolls down.
     */
    private void updateBook() {
        if (upPressed) {
            if (firstLine > 0)
                firstLine--;
        } else if (downPressed) {
            if (firstLine < textLineCount - VISIBLE_LINES)
                firstLine++;
        }
        // Fire or 0 closes the book.
        if (firePressed || zeroPressed) {
            // Closing waits until panelHalfHeight passes 33, so a press carried over from opening
            // the screen does not close the book at once.
            if (panelHalfHeight > 33) {
                noticeEndTick = -1;
                // Closing on page 4 with item 20 selected shows the riddle hint once. It passes
                // through PLAY so that the message returns to PLAY.
                if (slots[selectedSlot] == 20 && chapter == 4 && hintAvailable) {
                    messageTimer = 60;
                    setState(PLAY);
                    setState(MESSAGE);
                    showMessage("Соберите 5 частей загадки, чтобы решить Загадку о Судне. Посмотрите Регистрационную Книгу, там все найденные вами части загадки.", -1, -1);
                    hintAvailable = false;
                } else {
                    setState(PLAY);
                }
            }
        }

        // Pages turn only while inventory item 20 is selected. A page shows only if its item is
        // held, that is, its code is negative: 43 for the first register page, 48 for the second
        // and any of 56..60 for the riddle. A missing page is skipped by moving chapter once more,
        // and if no later page is held, chapter is moved back so nothing changes.
        if (slots[selectedSlot] == 20) {
                if (rightPressed && chapter < 4) {
                        // Следующая страница книги
                        chapter++;

                        // Example from page 1: with item 43 held, page 2 shows. Without it but
                        // with 48, chapter goes on to 3 with that page's text. Without either but
                        // with a riddle part, chapter jumps to 4, and with none it returns to 1.
                        switch (chapter) {
                            case 2:
                                // From here on, a page is shown only while its itemTypes slot is
                                // negative.
                                if (GameData.itemTypes[43] < 0) { // дата 23 декабря 1895г слот 43
                                    statusText = "РЕГИСТР. КНИГА";
                                    noticeEndTick = -1;
                                    String s = "23 декабря 1895\n" +
                                            "Погода: Ветренная/ 29} \n" +
                                            "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                    // Pages wrap to 98 - imageWidths[6], leaving room at the right
                                    // for the scroll arrows.
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                } else if (GameData.itemTypes[48] < 0) { // дата 24 декабря 1895г слот 48
                                    statusText = "РЕГИСТР. КНИГА";
                                    noticeEndTick = -1;
                                    String s = "24 декабря 1895\n" +
                                            "Погода: Сильная облачность/ 14} \n" +
                                            "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                    chapter++;
                                } else if (GameData.itemTypes[56] >= 0 && GameData.itemTypes[57] >= 0
                                        && GameData.itemTypes[58] >= 0 && GameData.itemTypes[59] >= 0
                                        && GameData.itemTypes[60] >= 0) {
                                    chapter--;
                                } else {
                                    statusText = "ЗАГАДКА СУДНА";
                                    // The riddle page is drawn from the composite image rather
                                    // than textLines, so only the title changes.
                                    chapter += 2;
                                }
                                break;
                            case 3:
                                if (GameData.itemTypes[48] < 0) { // дата 24 декабря 1895г слот 48
                                    statusText = "РЕГИСТР. КНИГА";
                                    noticeEndTick = -1;
                                    String s = "24 декабря 1895\n" +
                                            "Погода: Сильная облачность/ 14} \n" +
                                            "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                } else if (GameData.itemTypes[56] >= 0 && GameData.itemTypes[57] >= 0 && GameData.itemTypes[58] >= 0 && GameData.itemTypes[59] >= 0 && GameData.itemTypes[60] >= 0) {
                                    chapter--;
                                } else {
                                    statusText = "ЗАГАДКА СУДНА";
                                    chapter++;
                                }
                                break;
                            case 4:
                                // Page 4 is kept only if at least one of entries 56..60 is
                                // negative, that is, held; otherwise chapter goes back to 3.
                                if (GameData.itemTypes[56] >= 0 && GameData.itemTypes[57] >= 0
                                        && GameData.itemTypes[58] >= 0 && GameData.itemTypes[59] >= 0
                                        && GameData.itemTypes[60] >= 0) {
                                    chapter--;
                                } else {
                                    statusText = "ЗАГАДКА СУДНА";
                                }
                                break;
                            default:
                                break;
                        }
                        textLineCount = textLines.length;
                        firstLine = 0;
                } else if (leftPressed && chapter > 1) {
                    // Предыдущая страница книги
                    chapter--;
                    // Going back mirrors going forward: page 1 needs item 20, page 2 item 43 and
                    // page 3 item 48. A missing page 2 falls to the history page, a missing page 3
                    // to the nearest earlier held page, and with none held chapter moves forward
                    // again.
                    switch (chapter) {
                        case 1:
                            if (GameData.itemTypes[20] < 0) {
                                statusText = "ИСТОРИЯ";
                                noticeEndTick = -1;
                                String s = "Особняк принадлежит Браунам с 1850.\n" +
                                        " Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\n" +
                                        "Брауны любят путешествовать в Рождество.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                            } else {
                                chapter++;
                            }
                            break;
                        case 2:
                            if (GameData.itemTypes[43] < 0) { // дата 23 декабря 1895г слот 43
                                statusText = "РЕГИСТР. КНИГА";
                                noticeEndTick = -1;
                                String s = "23 декабря 1895\n" +
                                        "Погода: Ветренная/ 29} \n" +
                                        "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                            } else {
                                statusText = "ИСТОРИЯ";
                                noticeEndTick = -1;
                                String s = "Особняк принадлежит Браунам с 1850.\n" +
                                        " Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\n" +
                                        "Брауны любят путешествовать в Рождество.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                chapter--;
                            }
                            break;
                        case 3:
                            if (GameData.itemTypes[48] < 0) { // дата 24 декабря 1895г слот 48
                                statusText = "РЕГИСТР. КНИГА";
                                noticeEndTick = -1;
                                String s = "24 декабря 1895\n" +
                                        "Погода: Сильная облачность/ 14} \n" +
                                        "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                            } else if (GameData.itemTypes[43] < 0) { // дата 23 декабря 1895г слот 43
                                statusText = "РЕГИСТР. КНИГА";
                                noticeEndTick = -1;
                                String s = "23 декабря 1895\n" +
                                        "Погода: Ветренная/ 29} \n" +
                                        "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                chapter--;
                            } else if (GameData.itemTypes[20] < 0) {
                                statusText = "ИСТОРИЯ";
                                noticeEndTick = -1;
                                String s = "Особняк принадлежит Браунам с 1850.\n" +
                                        " Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\n" +
                                        "Брауны любят путешествовать в Рождество.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                chapter -= 2;
                            } else {
                                chapter++;
                            }
                            break;
                        default:
                            break;
                    }
                    textLineCount = textLines.length;
                    firstLine = 0;
                }
        }
    }


    private void updateMap() {
        if (rightPressed) {
            // Each key moves the map by 3. The bound is checked before the move, so the map
            // can end up to 3 past it. For example, with the left sum at 4 it moves to 1.
            if (mapScrollX + GameData.roomPlanX[GameData.floorRoomStarts[floor] + GameData.leftmostRoom] / 20 > 3) {
                mapScrollX -= 3;
            }
        } else if (leftPressed && mapScrollX + (GameData.roomPlanX[GameData.floorRoomStarts[floor] + GameData.rightmostRoom] + GameData.roomWidths[GameData.rightmostRoom]) / 20 < 87) {
            mapScrollX += 3;
        }
        if (downPressed) {
            // Down scrolls up while the topmost room is below y 3; up scrolls down while the
            // bottom of the bottommost room (its y plus its 5 px height) is above 34. Plan y
            // values are not scaled.
            if (mapScrollY + GameData.roomPlanY[GameData.floorRoomStarts[floor] + GameData.topmostRoom] > 3) {
                mapScrollY -= 3;
            }
        } else if (upPressed && mapScrollY + GameData.roomPlanY[GameData.floorRoomStarts[floor] + GameData.bottommostRoom]
                + 5 < 34) {
            mapScrollY += 3;
        }
        // Fire recentres the map on the player.
        if (firePressed) {
            centerMap();
        }
        // 0 closes the map.
        if (zeroPressed) {
            setState(PLAY);
        }
    }


    private void centerMap() {
        // 45 and 18 sit midway between the map bounds: (3 + 87) / 2 = 45 and (3 + 34) / 2 = 18.
        // So the target at mapIndex/playerX is placed near the centre.
        mapScrollX = 45
                - (GameData.roomPlanX[GameData.floorRoomStarts[floor] + mapIndex] + playerX) / 20;
        mapScrollY = 18 - GameData.roomPlanY[GameData.floorRoomStarts[floor] + mapIndex];
    }


    // Плавно подводит смещение к цели и пересчитывает смещения и чётность фона
    private void smoothOffset(int cameraTarget) {
        // Moves a third of the way. Integer division makes the step 0 once the gap is under 3 px,
        // which is why callers finish when abs(target - cameraX) is below 3 or at most 3. A gap of
        // 30 closes in steps of 10, 6, 4, 3, 2, 1, 1 and 1 and stops 2 px short.
        cameraX += (cameraTarget - cameraX) / 3;
        // For a non-negative cameraX the result lies in (-2m, -m], with m = imageWidths[88]. The
        // tiles then start off-screen and wrap every m units.
        upperRowX = -cameraX % Sprites.imageWidths[88] - Sprites.imageWidths[88];
        lowerRowX = -cameraX % Sprites.imageWidths[14] - Sprites.imageWidths[14];
        // The parity flips every imageWidths[14] units of cameraX. These fields are static, so
        // every BookScreen shares them.
        flipped = cameraX / Sprites.imageWidths[14] % 2 == 0;
    }

  
  

    /**
     * Cutscene 2, started by picking up a type 6 item: hints about the inventory and trap keys,
     * then selects item 33 and uses it, and finally opens door 24 and announces the trap.
     */
    private void updateWaitingTrap()
    {
        // noticeInterrupted is cleared both before and after the step, so every exit from the switch leaves
        // it false.
        clearKeyFlags();
        noticeInterrupted = false;
        switch(actionCounters[subState]) {
        case 0:
          // The first hint waits on baseTick; the later steps wait on stepStartTick.
          if(tickCount - baseTick > 10) {
            messageTimer = 60;
            setState(MESSAGE);
            showMessage("Перемещайтесь по списку предметов с помощью * или #.", -1, -1);
            advanceStep();
          }
          break;
        
        case 1:
          if(tickCount - stepStartTick > 10) {
            messageTimer = 60;
            setState(MESSAGE);
            showMessage("Нажмите 0, чтобы выбрать ловушку против зла.", -1, -1);
            advanceStep();
          }
          break;
        
        case 2:
          if(tickCount - stepStartTick > 10) {
            messageTimer = 60;
            setState(MESSAGE);
            showMessage("Ловушка, \"Сила Колебания\", сработает через определенное время после установки.", -1, -1);
            advanceStep();
          }
          break;
        
        case 3:
          messageShown = false;
          // Only the first slot holding 33 is taken. If none does, selectedSlot and stripTargetOffset
          // keep their previous values, yet the step still completes.
          for(int v = 0; v < slotCount; v++) {
            if(slots[v] == 33) {
              selectedSlot = v;
              // Each slot is 32 units wide, so slot 3 gives stripTargetOffset 96.
              stripTargetOffset = selectedSlot << 5;
              break;
            }
          }
          // 0 is injected after the slot is chosen, so this tick's updateFrame uses item 33
          // through updateSelection.
          zeroPressed = true;
          advanceStep();
          break;
        
        case 4:
          if(tickCount - stepStartTick > 10) {
            messageTimer = 60;
            setState(MESSAGE);
            showMessage("Вы можете использовать, только одну ловушку за раз.", -1, -1);
            advanceStep();
          }
          break;
          
        case 5:
            // Opens door 24 and its pair, hides the girl and posts the notice before play resumes.
            openDoorPair(24);
            messageShown = false;
            bossX = -1;
            showNotice("Вы нашли ловушку, \"Сила Колебания\"!");
            // falls through to leave the sequence
        default:
            setState(PLAY);
            break;
        }
        noticeInterrupted = false;
    }

    
    /**
     * Cutscene 3, started by the marker tile in floor 1 map 0: a line from the player, a camera
     * pan, the girl drifting off under lightning, and item 14 dropped where she stood.
     */
    private void updateDollsKeyScene()
    {
      clearKeyFlags();
      switch(actionCounters[subState]) {
      case 0:
          showMessage("Анна, \"О боже! Здесь висит так много кукол!\"", 16, 0);
          messageTimer = 60;
          setState(MESSAGE);
        advanceStep();
        return;
      case 1:
        messageShown = false;
        // Camera target is 98 left of playerX, capped at the map's width minus 128. For example,
        // playerX 300 gives 202 unless the cap is lower.
        int target = min(playerX - 128 + 30, 
            GameData.roomWidths[mapIndex] - 128);
        // Same compensation as in cutscene 1: bossX shifts by the amount smoothOffset adds to
        // cameraX, so she stays on the same room x.
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);
        if(abs(target - cameraX) <= 3) {
          advanceStep();
          return;
        } 
        break;
      case 2: 
        // The camera itself backs off MOVE_STEP per tick, clamped at 0, and the background offsets
        // are recomputed exactly as smoothOffset does.
        cameraX -= MOVE_STEP;
        cameraX = max(cameraX, 0);
        upperRowX = -cameraX % Sprites.imageWidths[88] - Sprites.imageWidths[88];
        lowerRowX = -cameraX % Sprites.imageWidths[14] - Sprites.imageWidths[14];
        // The tile flips every imageWidths[14] pixels of scroll.
        flipped = cameraX / Sprites.imageWidths[14] % 2 == 0;
        
        Sprites.updateAnimation(38, false);
        // Moving the camera MOVE_STEP left pushes every screen x right by that much; adding
        // MOVE_STEP - 1 leaves the girl drifting 1 px left in the room each tick while the camera
        // is not clamped at 0.
        bossX = bossX - 1 + MOVE_STEP;
        // Holds left so updateFrame walks the player left along with the camera.
        leftPressed = true;
          
        // After more than 10 ticks of this, lightning starts and the next step begins.
        if(tickCount - stepStartTick > 10) {
          advanceStep();
          lightningOn = true;
          return;
        }
        break;
      case 3: 
        // Two ticks later the lightning is timed afresh from this tick.
        if(tickCount - stepStartTick > 2){
          advanceStep();
          lightningTick = tickCount;
          return;}
        
        break;
      case 4:
        // A second flash is raised on the single tick 4 ticks into the step.
        if (tickCount - stepStartTick == 4)
        {
          lightningTick = tickCount;
          lightningOn = true;
        }
         if (tickCount - stepStartTick > 10)
        {
          advanceStep();
          return;
        
        }
        break;
        
      // The player keeps walking left for 5 more ticks before the item drops.
      case 5:
        leftPressed = true;
          
        if(tickCount - stepStartTick > 5) {
          // bossX is a screen x, so cameraX is added to get the room x where item 14 appears.
          pickupX = bossX + cameraX;
          pickupY = bossY;
          bossX = -1;
          handleFoundItem((byte) 14);
          advanceStep();
          return;
        }
        break;
      case 6:
        // Waits 5 more ticks so the found-item notice can show before play resumes.
        if(tickCount - stepStartTick > 5) {
          // The room label is queued for after the cutscene, and subState -1 marks that no
          // cutscene is running.
          roomLabelPending = true;
          subState = -1;
          setState(PLAY);
          return;
        }
        break;
      default:
        setState(PLAY);
        break;
      }
    }


    /**
     * Dialogue with the girl. Even steps show a line and enter state 12 with a 60 tick timer. Odd
     * steps wait until more than 5 ticks have passed since stepStartTick.
     */
    private void updateGirlDialogue()  
    {
      int target;
      clearKeyFlags();
      switch(actionCounters[subState]) {
      case 0:
        // rightPressed is forced on for the first 5 ticks after baseTick.
        if(tickCount - baseTick < 5) {
          rightPressed = true;
          return;
        }
        
        advanceStep();
        break;
      case 1: 
        // The camera target keeps the player 30 px from the left edge, never below 0.
        target = max(0, playerX - 30);
        if(abs(target - cameraX) < 3)
          advanceStep();
        // Same compensation as the other pans, so the girl stays put in the room while the camera
        // moves.
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);       
        break;
      
      case 2: 
        messageTimer = 60;
        setState(MESSAGE);
        showMessage("Девочка, \"Почему ты всё ещё жива?\"", 27, 1);
        advanceStep();
        return;
      case 3:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        
        break;
        
      case 4:   
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Анна, \"Кто ты?\"", 16, 0);
        advanceStep();
        return;
      case 5:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
      case 6:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Девочка, \"Все они ужасно утонули.\"", 27, 1);
        advanceStep();
        return;
      case 7:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
      case 8:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Девочка, \"Почему ты всё ещё жива?\"", 27, 1);
        advanceStep();
        return;
      case 9:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
      case 10:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Девочка, \"Это несправедливо!\"", 27, 1);
        advanceStep();
        return;
      case 11:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
      case 12:
        messageShown = false;
        // The girl walks right 4 px per tick for 20 ticks; her animation advances only outside
        // MESSAGE.
        bossX += 4;
        if(state != MESSAGE) {
          Sprites.updateAnimation(38, false);
        }
        if(tickCount - stepStartTick > 20) {
          // She is hidden and a white flash is queued for the next paint.
          bossX = -1;
          advanceStep();
          queueFlash(0xffffff);
          return;
        }
        break;
      case 13:
        // Ends one tick later without advanceStep or clearing subState; roomLabelPending makes
        // setState(PLAY) start the label.
        if(tickCount - stepStartTick > 1) {
          bossX = -1;
          stepStartTick = tickCount;
          roomLabelPending = true;
          setState(PLAY);
          return;
        }
        break;
      default: 
        setState(PLAY);
        break;
      }
    }

    
    
    /**
     * Cutscene 5, started by picking up a type 7 item: explains the trap, selects item 45 and uses
     * it, forces it to spring, then opens door 56 and announces the trap.
     */
    private void updateDeadlyTrap() {
      clearKeyFlags();
      noticeInterrupted = false;
        switch(actionCounters[subState])
        {
        case 0:
          // The first hint waits 10 ticks from the cutscene start.
          if(tickCount - baseTick > 10)
          {
            messageTimer = 60;
            setState(MESSAGE);
            showMessage("Среди списка предметов, выберите ловушку против зла и нажмите 0, для использования.", -1, -1);
            advanceStep();
            return;
          }
          break;
        case 1:
          messageTimer = 60;
          setState(MESSAGE);
          showMessage("Смертельная Ловушка: ловушка будет инициирована, как только враг вступит в круг.", -1, -1);
          advanceStep();
          return;
        case 2:
          messageShown = false;
          // Selects the first slot holding item 45; if none does, the current selection is used.
          for(int v = 0; v < slotCount; v++) {
            if(slots[v] == 45) {
              selectedSlot = v;
              stripTargetOffset = selectedSlot << 5;
              break;
            }
          }
          stepStartTick = tickCount;
          // The injected 0 makes this tick's updateFrame place the trap through updateSelection
          // and useItem.
          zeroPressed = true;
          advanceStep();
          return;
        case 3: 
          if(tickCount - stepStartTick > 20){
            advanceStep();
            return;}
          break;
        case 4:
          if(tickCount - stepStartTick > 20) {
            advanceStep();
            // Sets the spring tick to now, so the trap starts its animation at once instead of
            // waiting for its own delay.
            trapSpringTick = tickCount;
            animating = true;
            return;
          }
          break;
        case 5:
          // updateTrap runs each tick until 20 ticks have passed since stepStartTick. Only then is the
          // closing hint shown.
          if(tickCount - stepStartTick < 20)
          {
            // This call runs on top of the one in updateFrame, so during this step the trap is
            // updated twice per tick.
            updateTrap();
            return;
          }
          messageTimer = 60;
            setState(MESSAGE);
          showMessage("По отдельности, вы можете использовать ловушки в любое время.", -1, -1);
          
          // Opens door 56 and its pair.
          openDoorPair(56);
          advanceStep();
          return;
        case 6:
          advanceStep();
          return;
        case 7:
          messageShown = false;
          showNotice("Вы нашли ловушку, \"Смертельная ловушка\"!");
          setState(PLAY);
          return;
        default: 
          setState(PLAY);
          break;
        }
      }

    
    /**
     * Cutscene 6, started by the marker tile in floor 2 map 1: a long exchange of lines, then the
     * girl walks off, two items are given and door 60 opens.
     */
    private void updateMemoryDialogue() {
      clearKeyFlags();
      switch(actionCounters[subState]) {
      case 0: 
        // Walks the player right for 10 ticks from the cutscene start.
        if(tickCount - baseTick < 10) {
          rightPressed = true;
          return;
        }
        advanceStep();
        break;
      case 1: 
        int target;
        if(abs((target = max(0, playerX - 30)) - cameraX) < 3) {
          // A 10-tick MESSAGE pause without new text once the camera has arrived.
          messageTimer = 10;
            setState(MESSAGE);
          advanceStep();
        }
        
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);         
        break;
      case 2: 
        messageTimer = 60;
          setState(MESSAGE);
         showMessage("Анна, \"15 лет тому назад, Я была одной из пассажиров на судне Надежда.\"", 16, 0);
        advanceStep();
        return;
      case 3:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 4:
        messageTimer = 60;
          setState(MESSAGE);
          showMessage("Кораблекрушение убило всех... кроме меня. Я была единственной уцелевшей.", 16, 0);
        advanceStep();
        return;
      case 5:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 6:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Я была виновата в этом.", 16, 0);
        advanceStep();
        return;
      case 7:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 8:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Это ввело меня в сильную депрессию и иногда я не могу поверить, что я всё ещё жива.", 16, 0);
        advanceStep();
        return;
      case 9:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 10:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Девочка, \"Я чувствовала себя испуганной и одинокой.\"", 27, 1);
        advanceStep();
        return;
      case 11:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;

      case 12:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Я замерзала в холодной морской воде, ища надежду.", 27, 1);
        advanceStep();
        return;
      case 13:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 14:
        messageTimer = 60;
          setState(MESSAGE);
         showMessage("Анна, \"Да..., я припоминаю, что находилась в холодной воде.... и чей-то слабый голос, поблизости, шептал...\"", 16, 0);
        advanceStep();
        return;
      case 15:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 16:
        messageTimer = 60;
          setState(MESSAGE);
        showMessage("Анна, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"", 16, 0);
        advanceStep();
        return;
      case 17:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 18:
        messageTimer = 60;
          setState(MESSAGE);
          showMessage("Девочка, \"Ты наконец вспомнила слова моей мамы?\"", 27, 1);
        advanceStep();
        return;
      case 19:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
        
      case 20:
        messageTimer = 60;
          setState(MESSAGE);
          showMessage("Будь оптимистична и дорожи своей бесценной жизнью. ", 27, 1);
        advanceStep();
        return;
      case 21:
        messageShown = false;
        if(tickCount - stepStartTick > 5) {
          advanceStep();
          return;}
        break;
      case 22:
        advanceStep();
        break;
      case 23:
        Sprites.updateAnimation(38, false);
        // Steps 4 px and 2 px on alternate frames of animation 38.
        if((Sprites.currentFrames[38] % 2) == 0)
          bossX += 4;
        else
          bossX += 2;
        if(tickCount - stepStartTick > 25) {
          messageShown = false;
          advanceStep();
          return;
        }
        break;
        
      case 24:
        if(tickCount - stepStartTick > 10) { 
          // Gives items 46 and 51 together with a single notice.
          handleFoundItem((byte) 46);
          handleFoundItem((byte) 51);
          showNotice("Вы нашли 2 эликсира.");
          advanceStep();
          return; 
        }
        break;
      case 25:
        if(tickCount - stepStartTick > 10) {
          // Opens door 60 and its pair.
          openDoorPair(60);
          showNotice("Комната 303 открыта!");
          bossX = -1;
          roomLabelPending = true;
          setState(PLAY);
          return;
        }
        break;
      default: 
        setState(PLAY);
        break;
      }
    }


    // Cutscene steps; each case runs until advanceStep() moves to the next one.
    private void playKeyScene() {
        // Cutscene 7, started once floor 2 map 2 is cleared: the girl walks in from the side the
        // player faces, speaks, lightning flashes, and she leaves item 47 behind.
        clearKeyFlags();
        switch (actionCounters[subState]) {
            case 0:
                // Quarters of the room width: with a width of 400, below 100 turns left and above
                // 300 turns right. In between, playerFacingLeft keeps its previous value.
                if (playerX < GameData.roomWidths[mapIndex] / 4) {
                    rightPressed = true;
                    playerFacingLeft = false;
                } else if (playerX > GameData.roomWidths[mapIndex] / 4 * 3) {
                    leftPressed = true;
                    playerFacingLeft = true;
                }
                if (tickCount - baseTick > 2) {
                    advanceStep();
                    return;
                }
                break;
            case 1:
                // Starts the girl just off screen. With playerFacingLeft she is past the left edge,
                // otherwise past the right edge at 128 plus the sprite offset.
                bossX = playerFacingLeft ? -Sprites.animAnchorX[38] : 128 + Sprites.animAnchorX[38];
                advanceStep();
                return;
            case 2:
                Sprites.updateAnimation(38, false);
                // She walks toward the player 4 px per tick and stops within 55 px; bossX is a
                // screen x, so cameraX is added for the comparison.
                bossX += playerFacingLeft ? 4 : -4;
                if (abs(playerX - (bossX + cameraX)) < 55) {
                    advanceStep();
                    return;
                }
                break;
            case 3:
                // Facing left, the camera places the player 30 px from the right edge, clamped at
                // 0; facing right, 30 px from the left edge, clamped at the room's right end.
                int target = playerFacingLeft ? max(playerX - 128 + 30, 0) : min(playerX - 30, GameData.roomWidths[mapIndex] - 128);
                if (abs(target - cameraX) < 3) {
                    messageTimer = 30;
                    setState(MESSAGE);
                    advanceStep();
                }
                // Same compensation as the other pans.
                bossX -= ((target - cameraX) / 3);
                smoothOffset(target);
                return;
            case 4:
                messageTimer = 60;
                setState(MESSAGE);
                showMessage("Девочка, \"Вот - твой ключ к будущему. Удачи!\"", 27, 1);
                advanceStep();
                return;
            case 5:
                messageShown = false;
                if (tickCount - stepStartTick > 2) {
                    lightningOn = true;
                    lightningTick = tickCount;
                    advanceStep();
                    return;
                }
                break;
            case 6:
                // Holds the facing direction so the player steps forward.
                if (playerFacingLeft) leftPressed = true; else rightPressed = true;
                if (tickCount - stepStartTick > 4) {
                    queueFlash(0xFFFFFF);
                    advanceStep();
                    lightningTick = tickCount;
                    return;
                }
                break;
            case 7:
                // Exact match, so lightningOn is raised on a single tick only.
                if (tickCount - stepStartTick == 4) {
                    lightningTick = tickCount;
                    lightningOn = true;
                }
                if (tickCount - stepStartTick > 20) {
                    queueFlash(0xFFFFFF);
                    pickupX = bossX + cameraX;
                    pickupY = 87;
                    bossX = -1;
                    handleFoundItem((byte) 47);
                    // stepStartTick is reset without advanceStep, so the counter stays at 7 when the
                    // scene is left.
                    setState(PLAY);
                    stepStartTick = tickCount;
                }
                break;
            default:
                break;
        }
    }


    private void playGhostScene() {
        // Cutscene 9, started on arrival through door 13 while floor 0 map 7's unit is still
        // present: a line from the player, the camera moves to the unit, the unit speaks, then
        // play resumes.
        switch (actionCounters[subState]) {
            case 0:
                showMessage("Анна, \"Ничего себе! Это же призрак! И он не нападает на меня!\"", 16, 0);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                break;
            case 1:
                messageShown = false;
                // The camera eases to 64 px left of the room's first unit, which puts the unit
                // mid-screen, never below 0.
                int target = max(0, GameData.unitX[GameData.roomUnitStarts[mapIndex]] - 64);
                smoothOffset(target);
                if (abs(target - cameraX) <= 3) {
                    advanceStep();
                }
                break;
            case 2:
                showMessage("Призрак, \"Привет! Меня зовут Дэниель. Я жду мисс Браун.\"", -1, -1);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                break;
            case 3:
                roomLabelPending = true;
                setState(PLAY);
                break;
        }
        // Key flags are cleared after the step, so neither real input nor anything set above
        // reaches this tick's updateFrame.
        clearKeyFlags();
    }


    private void playLockedDoorsScene() {
        // Cutscenes 10 and 11, started on arrival through doors 43 and 65: a line that the doors
        // are shut, the camera moves to the first unit, then a hint.
        switch (actionCounters[subState]) {
            case 0:
                showMessage("Анна, \"Похоже, все двери захлопнулись.\"", 16, 0);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 1:
                messageShown = false;
                int target = max(0, GameData.unitX[GameData.roomUnitStarts[mapIndex]] - 64);
                smoothOffset(target);
                if (abs(target - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 2:
                showMessage("Победите всех врагов, чтобы отпереть двери.", -1, -1);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 3:
                setState(PLAY);
                break;
        }
    }


    private void playDollsScene() {
        // Cutscene 12, started by drawEnemies when the falling objects first attack: two lines,
        // then play.
        switch (actionCounters[subState]) {
            case 0:
                // Opens with a pause of 5 ticks after the cutscene starts.
                if (tickCount - baseTick > 5) {
                    showMessage("Все куклы движутся к Анне! Уклонитесь от их нападения!", -1, -1);
                    messageTimer = 60;
                    setState(MESSAGE);
                    advanceStep();
                    return;
                }
                break;
            case 1:
                messageShown = false;
                if (tickCount - stepStartTick > 5) {
                    advanceStep();
                    return;
                }
                break;
            case 2:
                showMessage("Кукла тихо сидит на диване.", -1, -1);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 3:
                messageShown = false;
                if (tickCount - stepStartTick > 5) {
                    advanceStep();
                    return;
                }
                break;
            case 4:
                // Setting 0 rather than -1 keeps drawEnemies from starting this cutscene again,
                // since it only starts it while the counter is -1.
                actionCounters[subState] = 0;
                setState(PLAY);
                roomLabelPending = true;
                break;
        }
    }


    private void playLittleAnnaScene() {
        // Cutscene 13, started on arrival through door 67: an exchange in which the camera swings
        // between the girl and the player, then a closing hint.
        switch (actionCounters[subState]) {
            case 0:
                // The player turns right for the meeting.
                playerFacingLeft = false;
                showMessage("Анна, \"Кто ты?\"", 16, 0);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 1:
                messageShown = false;
                // The girl's position is used as a room x here, and the camera centres 64 px left
                // of it.
                int bossTarget = max(0, bossX - 64);
                smoothOffset(bossTarget);
                if (abs(bossTarget - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 2:
                showMessage("Девочка, \"Я - маленькая Анна. Я - твоё подобие, в детстве.\"", 27, 1);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 3:
                messageShown = false;
                // The camera returns to the player for the reply.
                int playerTarget = max(0, playerX - 64);
                smoothOffset(playerTarget);
                if (abs(playerTarget - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 4:
                showMessage("Анна, \"......\"", 16, 0);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 5:
                // bossTarget was declared in case 1. A switch body is one scope, so moving or renaming
                // that declaration breaks this assignment. The same holds for playerTarget in case 7.
                bossTarget = max(0, bossX - 64);
                smoothOffset(bossTarget);
                if (abs(bossTarget - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 6:
                showMessage("Девочка, \"Я пребываю в печали, которую ты оставила мне.\"", 27, 1);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 7:
                messageShown = false;
                playerTarget = max(0, playerX - 64);
                smoothOffset(playerTarget);
                if (abs(playerTarget - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 8:
                showMessage("Победите маленькую Анну и остальных противников.", -1, -1);
                messageTimer = 60;
                setState(MESSAGE);
                advanceStep();
                return;
            case 9:
                setState(PLAY);
                break;
        }
    }


    private void playFarewellScene() {
        // Cutscene 14, started by updateBoss when the boss loses her last hit: a pause, one line,
        // then play. updateBoss moves on to ENDING once this counter is past 2.
        switch (actionCounters[subState]) {
            case 0:
                // Waits 12 ticks from the cutscene start.
                if (tickCount - baseTick > 12) {
                    advanceStep();
                    // Clears the hurt flag so drawBoss stops blinking the sprite.
                    bossHurt = false;
                    return;
                }
                break;
            case 1:
                messageTimer = 60;
                setState(MESSAGE);
                showMessage("Девочка, \"Надейся на лучшее и береги свою жизнь.\"", 27, 1);
                advanceStep();
                return;
            case 2:
                // The counter becomes 3 before play resumes; the next updateBoss sees bossHealth
                // at 0 with the counter above 2 and calls setState(ENDING).
                advanceStep();
                setState(PLAY);
                break;
        }
    }


    private void advanceStep() {
        // Every step times itself as tickCount - stepStartTick, so stepStartTick is restarted here for the
        // next step.
        stepStartTick = tickCount;
        actionCounters[subState]++;
    }


    // icon is the portrait sprite (-1 for none), iconSet selects which sprite table gives its width.
    private void showMessage(String text, int icon, int iconSet) {
        messageIconSet = iconSet;
        messageShown = true;
        messageIcon = icon;
        // Text width is 128 minus a 4 px margin, less the icon width from the table that iconSet
        // names. An icon with an iconSet outside 0..2 leaves messageLines as it was.
        if (icon == -1) {
            messageLines = smallFont.wrapText(text.toCharArray(), 128 - 4);
        } else if (messageIconSet == 0) {
            messageLines = smallFont.wrapText(text.toCharArray(), 128 - Sprites.imageWidths[messageIcon] - 4);
        } else if (messageIconSet == 1) {
            messageLines = smallFont.wrapText(text.toCharArray(), 128 - Sprites.altIconWidth[messageIcon] - 4);
        } else if (messageIconSet == 2) {
            messageLines = smallFont.wrapText(text.toCharArray(), 128 - Sprites.extraIconWidth[messageIcon] - 4);
        }
        // messageLineCount holds the line count, and charIndex restarts the reveal at the first
        // character.
        messageLineCount = messageLines.length;
        charIndex = 0;
    }


    private void updateFrame() {
        // While roomLabelStyle is 1 and blinkTime lies ahead, input flags are cleared. The unit and
        // enemy update below is skipped for the same window.
        if (roomLabelStyle == 1 && blinkTime > tickCount) {
            clearKeyFlags();
        }
        // Animation 4 runs every frame; drawMap uses its current frame for open kind 4 doors.
        Sprites.updateAnimation(4, false);
        idleFrameTicks++;
        if (dogBlinkStart == -1) {
            // Idle frames alternate between 3 and 4 every 6 ticks.
            Sprites.currentFrames[21] = 3 + idleFrameTicks / 6 % 2;
            Sprites.currentFrames[22] = 3 + idleFrameTicks / 6 % 2;
            // About one frame in a hundred starts the extra animation; the tick's parity sets the
            // flag passed to updateAnimation.
            if (ScreenRouter.randomInt(100) < 1) {
                dogBlinkStart = tickCount;
                this.blinkOpen = tickCount % 2 == 0;
            }
        } else {
            // Each animation ends on its own; whichever finishes resets the idle state and
            // restarts its idle frame.
            if (Sprites.finished[21]) {
                this.dogBlinkStart = -1;
                Sprites.clearSprite(21);
                Sprites.currentFrames[21] = 3 + idleFrameTicks / 6 % 2;
            }
            if (Sprites.finished[22]) {
                this.dogBlinkStart = -1;
                Sprites.clearSprite(22);
                Sprites.currentFrames[22] = 3 + idleFrameTicks / 6 % 2;
            }

            Sprites.updateAnimation(21, this.blinkOpen);
            Sprites.updateAnimation(22, this.blinkOpen);
        }

        // Lightning has a rare random start. The flash then ends after more than 2 ticks, or may
        // switch off early with a 30 percent chance per tick, which also restarts its 2-tick
        // window.
        if (lightningTick == -1) {
            if (ScreenRouter.randomInt(200) < 1) {
                this.lightningTick = tickCount;
                lightningOn = true;
            }
        } else if (tickCount - lightningTick > 2) {
            lightningTick = -1;
            lightningOn = false;
        } else if (ScreenRouter.randomInt(100) < 30) {
            this.lightningTick = tickCount;
            lightningOn = false;
        }

        // Saved before any movement so a collision can undo it.
        lastX = playerX;
        lastY = playerY;
        switch (playerState) {
            case 0:
                // Any held arrow starts walking.
                if (isMoving()) {
                    setPlayerState(1);
                }
                break;
            case 1:
                if (isMoving()) {
                    updateWalk();
                } else {
                    setPlayerState(0);
                }
                break;
            case 2:
                // Once set-up is over the player is idle again; moving during set-up abandons the
                // trap.
                if (tickCount > activateTick) {
                    setPlayerState(0);
                } else if (isMoving()) {
                    clearTrap();
                    motionState = 0;
                    setPlayerState(1);
                }
                break;
            case 3:
                // Net effect of one touch is +8 this tick, since 2 is lost and 10 gained. Energy
                // drains on every other tick. Dropping to 0 or below clamps escapeProgress to 1. Rising
                // past 100 returns to playerState 0.
                this.escapeProgress -= 2;
                // Energy drops by 1 every other tick while held, so 50 held ticks cost 25.
                if (tickCount % 2 == 0) {
                    this.energy--;
                }
                // The press is consumed here so runActions below does not also see it.
                if (firePressed) {
                    firePressed = false;
                    this.escapeProgress += 10;
                    Sprites.updateAnimation(32, false);
                }

                // The caption bar shows the escape meter in blue (255) with no text.
                setCaption(escapeProgress, "", 255);

                if (escapeProgress <= 0) {
                    this.escapeProgress = 1;
                    this.motionState = 1;
                } else if (escapeProgress > 100) {
                    setPlayerState(0);
                    this.motionState = 0;
                }
                break;
            case 5:
                // Red flash on the first death frame; when the animation finishes, playerState 6
                // opens the game-over menu.
                if (Sprites.currentFrames[33] == 0) {
                    queueFlash(1);
                }
                if (Sprites.finished[33]) {
                    setPlayerState(6);
                    Sprites.finished[33] = false;
                }
                Sprites.updateAnimation(33, false);
                break;
        }

        // Checked after the playerState switch, so running out of energy overrides whatever playerState was
        // chosen above.
        if (energy <= 0) {
            setPlayerState(5);
            motionState = 0;
        }

        if (firePressed) {
            // Fire searches the touched object, except in floor 2 map 5, the boss room.
            if (floor != 2 || mapIndex != 5) {
                firePressed = false;
                runActions();
            }
        }

        if (flyingItem != -1) {
            // The flying item closes a quarter of its gap toward (84, 104), the strip's selected
            // slot; from x 20 the step is (84 - 20 + 2) / 4 = 16. It vanishes within 4 px of y 104
            // or when * or # is pressed.
            int step = (84 - flyingItemX + 2) / 4;
            flyingItemX += step;
            flyingItemY += (104 - flyingItemY) / 4;
            if (104 - flyingItemY < 4 || starPressed || poundPressed) {
                flyingItem = -1;
            }
        }

        // The left soft key leaves for the main menu; the right soft key pauses.
        if (leftSoftPressed) {
            SoundManager.stopAll();
            host.switchMode = 1;
            exitToMenu();
        }

        if (rightSoftPressed) {
            SoundManager.stopAll();
            this.setState(PAUSE);
        }

        animCounter++;

        // The trap is updated before the inventory, so a trap placed this tick by a 0 press starts
        // its countdown on the next tick.
        updateTrap();
        updateSelection();

        // Number of frames in the wake animation 35.
        int wakeFrameCount = Sprites.frameStarts[36] - Sprites.frameStarts[35];
        if (roomLabelStyle != 1 || blinkTime <= tickCount) {
            if (floor == 1) {
                if (state != CUTSCENE && state != MESSAGE || subState != 0
                        || (actionCounters[0] != 0 && actionCounters[0] != 9 && actionCounters[0] != 8) || state != CUTSCENE
                        || subState != 1 || state != CUTSCENE && state != MESSAGE || subState != 4
                        || state != CUTSCENE && state != MESSAGE || subState != 7
                        || state != CUTSCENE && state != MESSAGE || subState != 6
                        || state != CUTSCENE && state != MESSAGE || subState != 3
                        || state != CUTSCENE && state != MESSAGE || subState != 13
                        || state != CUTSCENE && state != MESSAGE || subState != 9
                        || state != CUTSCENE && state != MESSAGE || subState != 10
                        || state != CUTSCENE && state != MESSAGE || subState != 11
                        || state != CUTSCENE && state != MESSAGE || subState != 13) {
                    // Entry count is roomUnitStarts[mapIndex + 1] - roomUnitStarts[mapIndex]. unitAwake,
                    // wakeFrames and wakeModes hold 3 slots, so a room on floor 1 may list at most
                    // 3 entries.
                    for (int i = 0; i < GameData.roomUnitStarts[mapIndex + 1] - GameData.roomUnitStarts[mapIndex]; i++) {
                        if (GameData.unitStates[GameData.roomUnitStarts[mapIndex] + i] != 5) {
                            // The trigger window is asymmetric. With a limit of 200, playerX must
                            // fall in 141..254.
                            if (wakeModes[i] == 2 && playerX < GameData.unitX[GameData.roomUnitStarts[mapIndex] + i] + 55 && playerX > GameData.unitX[GameData.roomUnitStarts[mapIndex] + i] - 60) {
                                unitAwake[i] = true;
                            }
                            if (unitAwake[i] && GameData.unitStates[GameData.roomUnitStarts[mapIndex] + i] != 5) {
                                // Counts up to wakeFrameCount - 1 and then stops. From then on the
                                // check below calls moveUnits on every frame. With wakeFrameCount of
                                // 1 or less, counting is skipped and moveUnits only runs if the
                                // values are equal.
                                if (wakeFrames[i] < wakeFrameCount - 1) {
                                    motionState = -1;
                                    wakeFrames[i]++;

                                    GameData.unitStates[GameData.roomUnitStarts[mapIndex] + i] = 1;
                                }
                                if (wakeFrames[i] == wakeFrameCount - 1) {
                                    moveUnits();
                                }
                            }
                        }
                    }
                }
            } else {
                // On floors 0 and 2 every unit moves every frame once the large label is gone.
                moveUnits();
            }
        }

        // One bubble-sort pass over the draw order, keyed by vertical position.
        for (int orderIndex = 0; orderIndex < roomUnitCount + 1 + 1; orderIndex++) {
            // Only adjacent used entries are compared. One pass per frame moves a sprite one place
            // at most, so the order settles over a few frames as y values change.
            if (drawOrder[orderIndex] != -1 && drawOrder[orderIndex + 1] != -1) {
                if (getSpriteSortKey(drawOrder[orderIndex]) > getSpriteSortKey(drawOrder[orderIndex + 1])) {
                    int tempOrder = drawOrder[orderIndex];
                    drawOrder[orderIndex] = drawOrder[orderIndex + 1];
                    drawOrder[orderIndex + 1] = tempOrder;
                }
            }
        }

        // Rooms that lock while their units are present: door 5 in floor 0 map 2, door 30 in floor
        // 1 map 3, and doors 43 and 44 in floor 1 map 8. moveUnits reopens them once the room is
        // cleared.
        if (floor == 0 && mapIndex == 2 && GameData.doorOpen[5] && GameData.unitStates[GameData.roomUnitStarts[mapIndex]] != 5) {
            closeDoorPair(5);
        } else if (floor == 1 && mapIndex == 3 && GameData.doorOpen[30] && GameData.unitStates[GameData.roomUnitStarts[mapIndex]] != 5) {
            closeDoorPair(30);
        } else if (floor == 1 && mapIndex == 8 && GameData.doorOpen[42] && GameData.unitStates[GameData.roomUnitStarts[mapIndex]] != 5 && GameData.unitStates[GameData.roomUnitStarts[mapIndex] + 1] != 5) {
            // This room closes two doors. door44WasOpen is read before the second one closes.
            closeDoorPair(43);
            door44WasOpen = GameData.doorOpen[44];
            closeDoorPair(44);
        } else if (floor == 2 && mapIndex == 3 && GameData.doorOpen[62] && GameData.unitStates[GameData.roomUnitStarts[mapIndex]] != 5 && GameData.unitStates[GameData.roomUnitStarts[mapIndex] + 1] != 5) {
            // Nothing more to do in this room.
        } else if (floor == 2 && mapIndex == 5 && state != CUTSCENE && state != MESSAGE && (roomLabelStyle != 1 || tickCount >= blinkTime)) {
            // The boss moves only in its room, outside cutscenes and messages, and after the large
            // label has finished.
            updateBoss();
        }
    }


    private boolean isMoving() {
        if (!rightPressed && !leftPressed && !upPressed && !downPressed) {
            return false;
        }
        return true;
    }


    private void updateCamera(boolean immediate) {
        // Centres the player on the 128 px screen, clamped to the room. With a width of 400 and
        // playerX 380, the camera lands at 272. A room narrower than 128 gives a negative target.
        int target = min(GameData.roomWidths[mapIndex] - 128, max(playerX - 64, 0));

        // immediate snaps the camera for room entry and loads; otherwise it eases a third of the
        // way each tick.
        if (immediate)
            cameraX = target;
        else
            cameraX += (target - cameraX) / 3;

        // Background row offsets and parity follow the new cameraX, as in smoothOffset.
        upperRowX = (-cameraX % Sprites.imageWidths[88]) - Sprites.imageWidths[88];
        lowerRowX = (-cameraX % Sprites.imageWidths[14]) - Sprites.imageWidths[14];
        flipped = (cameraX / Sprites.imageWidths[14]) % 2 == 0;
    }


    /**
     * Indices below roomUnitCount are room entries keyed by unitY. roomUnitCount is the player (playerY),
     * roomUnitCount + 1 the item (trapY), and anything higher the boss (bossY).
     */
    private int getSpriteSortKey(int spriteIdx) {
        if (spriteIdx < roomUnitCount)
            return GameData.unitY[GameData.roomUnitStarts[mapIndex] + spriteIdx];
        else if (spriteIdx == roomUnitCount)
            return playerY;
        else if (spriteIdx == roomUnitCount + 1)
            return trapY;
        else
            return bossY;
    }


    private void updateWalk() {
        // Left wins when both horizontal arrows are held. Vertical movement is tested separately
        // below, so diagonal moves work, and each axis is undone on its own when it collides.
        if (leftPressed) {
            playerX -= MOVE_STEP;
            if (!playerFacingLeft)
                playerFacingLeft = true;
        } else if (rightPressed) {
            playerX += MOVE_STEP;
            if (playerFacingLeft)
                playerFacingLeft = false;
        }
        // установка отступов от игрового поля
        updatePlayerBox();
        // столкновение по горизонтали
        if ((touchedTile = findHitIndex(mapIndex, floor << 1, playerBox, false)) != -1) {
            // The test uses the first frame of the object (useTriggerFrame false). Any overlap puts x
            // back to lastX.
            playerX = lastX;
        }

        if (upPressed) {
            playerY -= MOVE_STEP;
            // расчёт отступов от игрового поля
            updatePlayerBox();
        } else if (downPressed) {
            playerY += MOVE_STEP;
            updatePlayerBox();
        }
        if ((touchedTile = findHitIndex(mapIndex, floor << 1, playerBox, false)) != -1) {
            playerY = lastY;
        }
        // useTriggerFrame true tests the object's second frame. This is its trigger area, as distinct
        // from the blocking area tested above.
        if ((touchedTile = findHitIndex(mapIndex, floor << 1, playerBox, true)) != -1) {
            // The touched object's id; its action list runs from actionStarts[id] up to
            // actionStarts[id + 1].
            short objectId = Sprites.tileIds[floor << 1][touchedTile];
            if (Sprites.actionStarts[objectId] < Sprites.actionStarts[objectId + 1]) {
                // Only the first action matters here, and type 1 is a door.
                switch (Sprites.actionTypes[Sprites.actionStarts[objectId]]) {
                    case 1:
                        // A door fires only when doorOpen[first param] is set and the held
                        // direction matches the door shape: upPressed with 29, downPressed with 4,
                        // rightPressed with 6, leftPressed with 5.
                        if (GameData.doorOpen[Sprites.actionParams[Sprites.actionStarts[objectId]]]
                                && (upPressed && Sprites.objectIds[objectId] == 29 || downPressed && Sprites.objectIds[objectId] == 4
                                || rightPressed && Sprites.objectIds[objectId] == 6 || leftPressed && Sprites.objectIds[objectId] == 5)) {
                            noticeInterrupted = false;
                            touchedTile = -1;
                            moveLocked = false;
                            // Using a door stops all sound and hides any message.
                            SoundManager.stopAll();
                            messageShown = false;
                            int ticksSinceVisit = 0;
                            // The door's second parameter is the arrival door: it picks the
                            // destination room through doorRooms and the entry point through
                            // doorEntryX and doorEntryY.
                            byte arrivalDoor = Sprites.actionParams[Sprites.actionStarts[objectId] + 1];
                            // Stores the leave time of the room being left. The index still uses
                            // the old floor and mapIndex.
                            GameData.roomVisitTicks[mapIndex + GameData.floorRoomStarts[floor]] = tickCount;
                            // Only these four second params change floor. Any other value keeps
                            // the floor, and mapIndex is taken from doorRooms[arrivalDoor] further down
                            // either way.
                            if (floor == 0 && arrivalDoor == 25) {
                                // Each stair records previousFloor and the arrival room, then
                                // changeFloor loads the floor and starts the ride.
                                previousFloor = 0;
                                floor = 1;
                                mapIndex = 1;
                                changeFloor(floor);
                            } else if (floor == 1 && arrivalDoor == 24) {
                                previousFloor = 1;
                                floor = 0;
                                mapIndex = 12;

                                changeFloor(floor);
                            } else if (floor == 1 && arrivalDoor == 57) {
                                previousFloor = 1;
                                floor = 2;
                                mapIndex = 0;

                                changeFloor(floor);
                            } else if (floor == 2 && arrivalDoor == 56) {
                                mapIndex = 14;
                                previousFloor = 2;
                                floor = 1;

                                changeFloor(floor);
                            }
                            if (floor == 2) {
                                // Runs on every door use that ends on floor 2. It re-enables that
                                // floor's slot range from floorUnitStarts.
                                int slot = GameData.floorUnitStarts[floor];
                                int index = 0;
                                for (; slot < GameData.floorUnitStarts[floor + 1]; slot++, index++) {
                                    GameData.unitEnabled[GameData.floorUnitStarts[floor] + index] = true;
                                    GameData.unitStates[index] = 0;
                                }
                            }
                            // Arrival triggers, keyed by the arrival door and the floor after any
                            // stair change: door 13 on floor 0 starts cutscene 9, 43 starts 10, 65
                            // shuts its door and starts 11, 66 shows the first-arrival message
                            // once, and 67 places the girl and starts 13. The entry code below
                            // still runs in this tick, so each cutscene sees the new room.
                            if (floor == 0 && arrivalDoor == 13 && GameData.unitStates[GameData.roomUnitStarts[7]] != 5) {
                                beginAction((byte) 9);
                                roomLabelPending = true;
                            } else if (floor == 1 && arrivalDoor == 43 && actionCounters[10] == -1) {
                                beginAction((byte) 10);
                                roomLabelPending = true;
                            } else if (floor == 2 && arrivalDoor == 65 && actionCounters[11] == -1) {
                                // Door 65 closes behind the player before cutscene 11 starts.
                                closeDoorPair(65);
                                beginAction((byte) 11);
                                roomLabelPending = true;
                            } else if (floor == 2 && arrivalDoor == 66 && firstVisit) {
                                showMessage("Анна, \"О боже! Здесь висит так много кукол!\"", 16, 0);
                                messageTimer = 60;
                                setState(MESSAGE);
                                messageShown = true;
                                firstVisit = false;
                            } else if (floor == 2 && arrivalDoor == 67 && actionCounters[13] == -1) {
                                if (bossX == -1 || bossY == -1) {
                                    bossTargetX = bossX = GameData.roomWidths[mapIndex] / 2;
                                    bossY = 81;
                                    bossTargetY = 81;
                                }
                                beginAction((byte) 13);
                                roomLabelPending = true;
                                closeDoorPair(67);
                            }
                            // From here on, mapIndex and every room lookup refer to the room
                            // being entered.
                            mapIndex = GameData.doorRooms[arrivalDoor];
                            // The unit count and the draw order follow the new room.
                            roomUnitCount = GameData.roomUnitStarts[mapIndex + 1] - GameData.roomUnitStarts[mapIndex];
                            // Six draw slots. The first roomUnitCount + 3 keep their own index and
                            // the rest are -1. For example, roomUnitCount 2 gives 0,1,2,3,4,-1.
                            for (int n = 0; n < 6; n++)
                                drawOrder[n] = n >= roomUnitCount + 2 + 1 ? -1 : n;

                            // 0 for a first visit; otherwise the ticks since the room was last
                            // left.
                            ticksSinceVisit = GameData.roomVisitTicks[mapIndex + GameData.floorRoomStarts[floor]] != 0 ? tickCount
                                    - GameData.roomVisitTicks[mapIndex + GameData.floorRoomStarts[floor]]
                                    : 0;
                            // With ticksSinceVisit == 0 the range is 0..0, so nothing is restored on a first
                            // visit. Otherwise the room's limits and scores are reset from
                            // unitStartX and unitStartY.
                            for (int slot = ticksSinceVisit != 0 ? GameData.roomUnitStarts[mapIndex] : 0; slot < (ticksSinceVisit != 0
                                    ? GameData.roomUnitStarts[mapIndex + 1]
                                    : 0); slot++) {
                                GameData.unitX[slot] = GameData.unitStartX[slot];
                                GameData.unitY[slot] = GameData.unitStartY[slot];
                            }

                            int idx = 0;
                            // unitTargetX, unitTargetY and unitFrames hold 3 entries. A room's
                            // roomUnitStarts range must therefore not exceed 3 slots.
                            for (int k = GameData.roomUnitStarts[mapIndex]; k < GameData.roomUnitStarts[mapIndex + 1]; k++, idx++) {
                                // Units in state 4 or 5 keep their state. The others restart
                                // wandering with their target at their own position, so they pick
                                // a new wander point on the next tick.
                                if (GameData.unitStates[k] > 3)
                                    continue;
                                GameData.unitStates[k] = 0;
                                unitFrames[idx] = 0;
                                unitTargetX[idx] = GameData.unitX[k];
                                unitTargetY[idx] = GameData.unitY[k];
                            }

                            if (floor == 1)
                                resetUnitWakeStates();
                            // Entry position for the arrival door.
                            playerX = GameData.doorEntryX[arrivalDoor];
                            playerY = GameData.doorEntryY[arrivalDoor];

                            // Room label is "R" plus floor*100 + room. For example, floor 1 and
                            // mapIndex 4 give "R205".
                            roomLabel = "R" + ((floor + 1) * 100 + mapIndex + 1);

                            // A zero entry time marks the first visit. Only then is the room label
                            // laid out and shown (roomLabelStyle 1).
                            if (GameData.roomVisitTicks[mapIndex + GameData.floorRoomStarts[floor]] == 0) {
                                roomLabelStyle = 1;
                                blinkTime = tickCount + 25;
                                int length = roomLabel.length();
                                if (nameBytes == null || nameBytes.length != length) {
                                    nameBytes = new byte[length];
                                    labelOffsets = new int[length];
                                }
                                frameCount = Sprites.encodeText(Sprites.bigFontAdvances, Sprites.bigFontChars, roomLabel, nameBytes,
                                        labelOffsets);
                                // Room 105 is floor 0, mapIndex 4. Its first visit starts action
                                // 0 instead of the label blink.
                                if ((floor + 1) * 100 + mapIndex + 1 == 105) {
                                    beginAction((byte) 0);
                                    roomLabelPending = true;
                                    blinkTime = -1;
                                }
                            } else {
                                roomLabelStyle = 2;
                                blinkTime = tickCount + 25;
                            }
                            // Records the entry time; the visit record also makes the minimap draw
                            // this room.
                            GameData.roomVisitTicks[mapIndex + GameData.floorRoomStarts[floor]] = tickCount;
                            // Any placed trap is removed.
                            clearTrap();
                            // Both set one tick back, so the notice bar hides and any grace period
                            // ends.
                            noticeEndTick = tickCount - 1;
                            invulnerableUntil = tickCount - 1;
                            // The camera snaps to the new room.
                            updateCamera(true);
                            if (needsSaveHint) {
                                needsSaveHint = false;
                                messageTimer = 60;
                                setState(MESSAGE);
                                showMessage("Для того, чтобы сохранить свой прогресс, выберите Книгу Сохранения и нажмите 0.", 40, 0);
                                blinkTime = messageEndTick + 25;
                                roomLabelPending = true;
                            }
                            // Drops any pending item description.
                            selectionTick = -1;
                            if (roomLabelPending)
                                blinkTime = -1;
                        }
                }
            }
        }
        // playerY stays in 75..100. The x limits widen by half the depth: at playerY 100 the offset is
        // 12, so x runs from 8 to width - 8.
        playerY = max(75, min(playerY, 100));
        int offset = playerY - 75 >> 1;
        playerX = max(20 - offset, min(playerX, GameData.roomWidths[mapIndex] - 20 + offset));
        // calculating offsets for game field
        updatePlayerBox();
        // Advances animation 31, the player sprite drawn by drawPlayerSprite.
        Sprites.updateAnimation(31, false);
        //calculating draw positions
        computeDrawPosition();
    }


    /**
     * Scans all rows, but only columns within 2 of the player's column, for an object of tile type
     * 9 and kind 3. It returns the cell value, not the object id; callers map it through
     * tileIds[layer]. rect is x, y, width, height.
     */
    private final int findHitIndex(int room, int layer, int rect[], boolean useTriggerFrame) {
        // Columns from two left to two right of the player's column, clamped to the room. With 16
        // px tiles and playerX 100 the column is 6, so columns 4 to 7 are tested because the end
        // is exclusive.
        int startCol = max(playerX / Sprites.tileWidths[floor] - 2, 0);
        int endCol = min(playerX / Sprites.tileWidths[floor] + 2,
                GameData.roomWidths[room] / Sprites.tileWidths[floor]);
        for (int row = 0; row < Sprites.rowCounts[floor]; row++) {
            for (int col = startCol; col < endCol; col++) {
                byte cellVal = 0;
                // Cell index: the room's column offset plus the column, plus row times the floor's
                // row stride; -1 marks an empty cell.
                if ((cellVal = Sprites.tileMaps[layer][col + GameData.levelColumnOffsets[room] + row * Sprites.rowStrides[floor]]) == -1)
                    continue;
                byte tileType = Sprites.tileTypes[layer][cellVal];
                short objectId = Sprites.tileIds[layer][cellVal];
                // Only cells of tile type 9 whose object type is 3 can collide.
                if (tileType != 9 || Sprites.objectTypes[objectId] != 3)
                    continue;
                byte shapeType = Sprites.objectIds[objectId];
                int localY = row * Sprites.tileHeights[floor] +
                        (Sprites.tileOffsetY[objectId]) - Sprites.animAnchorY[shapeType];
                int localX = col * Sprites.tileWidths[floor] +
                        (Sprites.tileOffsetX[objectId]) - Sprites.animAnchorX[shapeType];
                // кадр, по которому проверяется попадание
                int frame = Sprites.frameStarts[Sprites.shapeAnims[shapeType]] + (useTriggerFrame ? 1 : 0);
                // Once doorOpen[18] is set, shape 9 is tested with the first frame of its third
                // animation.
                if (shapeType == 9 && GameData.doorOpen[18]) {
                    frame = Sprites.frameStarts[Sprites.shapeAnims[shapeType] + 2];
                }

                // The frame must still belong to this shape's animation, below the next shape's
                // first frame. The box test is inclusive on all four sides, so touching edges
                // count as a hit.
                if (frame < Sprites.frameStarts[Sprites.shapeAnims[shapeType + 1]]
                        && localX + Sprites.frameX[frame] + Sprites.frameWidths[frame] >= rect[0]
                        && rect[0] + rect[2] >= localX + Sprites.frameX[frame]
                        && localY + Sprites.frameY[frame] + Sprites.frameHeights[frame] >= rect[1]
                        && rect[1] + rect[3] >= localY + Sprites.frameY[frame]) {
                    // The touchedTile point is set to the horizontal centre and top of the frame before the
                    // tested one. For example, frameX 4 and width 10 give localX + 9.
                    pickupX = localX + Sprites.frameX[frame - 1] + (Sprites.frameWidths[frame - 1] >> 1);
                    pickupY = localY + Sprites.frameY[frame - 1];
                    return cellVal;
                }

            }

        }

        return -1;
    }



    private void runActions() {
        // Records whether the search produced any feedback; if it did not, the nothing-here notice
        // is shown.
        boolean idleMessage = false;
        if (touchedTile != -1) {
            short objectId = Sprites.tileIds[floor << 1][touchedTile];
            for (int n = Sprites.actionStarts[objectId]; n < Sprites.actionStarts[objectId + 1]; n++) {
                // Every action of the touched object is handled in order, and a continue inside
                // the puzzle switch moves straight on to the next action.
                switch (Sprites.actionTypes[n]) {
                    case 1:
                        // The displayed room number comes from the door's second parameter through
                        // doorRooms.
                        byte roomNumber = GameData.doorRooms[Sprites.actionParams[Sprites.actionStarts[objectId] + 1]];

                        if (objectId == 105 && !GameData.doorOpen[20]) {
                            // Object 105 shows the lost password line until doorOpen[20] is set.
                            // Other doors show a fixed or computed room number; for example, floor
                            // 0 and room index 11 give 112.
                            String doorLabel = "Дверь от Комнаты " + ((floor + 1) * 100 + roomNumber + 1) + "\n";
                            doorLabel = doorLabel + "Пароль потерян.";

                            showNotice(doorLabel);
                        } else {
                            if (objectId == 109) {
                                showNotice("Дверь от Комнаты 202");
                            } else if (objectId == 110) {
                                showNotice("Дверь от Комнаты 113");
                            } else if (objectId == 141) {
                                showNotice("Дверь от Комнаты 301");
                            } else if (objectId == 142) {
                                showNotice("Дверь от Комнаты 215");
                            } else {
                                showNotice("Дверь от Комнаты " + ((floor + 1) * 100 + roomNumber + 1));
                            }
                        }
                        idleMessage = true;
                        break;
                    case 4:
                        // Items are handled only when the type 4 action is the object's first; its
                        // parameters from there to the next object's start are item ids tried in
                        // order.
                        if (n == Sprites.actionStarts[objectId]) {
                            int offset = 0;
                            do {
                                byte itemId;
                                // An item whose code is 9 also opens a dialogue line.
                                if ((itemId = Sprites.actionParams[Sprites.actionStarts[objectId] + offset]) != -1
                                        && GameData.itemTypes[itemId] == 9) {
                                    messageTimer = 60;
                                    setState(MESSAGE);
                                    showMessage("Анна, \"408-562?\"", 16, 0);
                                    idleMessage = true;
                                }
                                // Stops at the first item actually taken, so one search gives at
                                // most one item.
                                if (handleFoundItem(itemId)) {
                                    idleMessage = true;
                                    break;
                                }
                                offset++;
                            } while (Sprites.actionStarts[objectId] + offset < Sprites.actionStarts[objectId + 1]);
                        }
                        break;
                    case 6:
                        // Hint action: its parameter indexes GameData.hintTexts. For objects 8, 16
                        // and 18 a second notice replaces the hint once their puzzle (1, 2 or 3)
                        // is solved.
                        showNotice(GameData.hintTexts[Sprites.actionParams[n]]);
                        if (objectId == 8 && GameData.puzzleSolved[1] || objectId == 16 && GameData.puzzleSolved[2] || objectId == 18
                                && GameData.puzzleSolved[3]) {
                            showNotice("Анна, \"Теперь всё на своём месте.\"");
                        }
                        idleMessage = true;
                        break;
                    case 8:
                        idleMessage = true;
                        // Puzzle action: the parameter is the puzzle number. An unsolved puzzle
                        // gives its own response, and a solved one leaves idleMessage false so the
                        // nothing-here notice appears.
                        if (!GameData.puzzleSolved[Sprites.actionParams[n]]) {
                            switch (Sprites.actionParams[n]) {
                                default:
                                    break;

                                case 5:
                                    showNotice("Анна, \"Что-то запутанно в паутине... Попробую разрезать паутину.\"");
                                    break;
                                case 6:
                                    showNotice("Анна, \"Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это.\"");
                                    break;
                                case 7:
                                    showNotice("Вневременной Момент.\n Аналогия Времени.");
                                    break;
                                case 8:
                                    showNotice("Анна, \"На этой верёвке нет куклы.\"");
                                    break;
                                case 9:
                                    showNotice("Меч Воинов Веры , покрылся ржавчиной, без защиты щита.");
                                    break;
                                case 10:
                                    showNotice("Анна, \"Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это.\"");
                                    break;
                                case 11:
                                    handleFoundItem((byte) 40);
                                    GameData.puzzleCounters[11]++;
                                    GameData.puzzleSolved[11] = true;
                                    break;
                                case 4: // '\004'
                                    // Starts the object animation that drawMap times from
                                    // wardrobeMoveTick and opens door 18; the message shows only
                                    // while door 18 is still shut.
                                    wardrobeMoveTick = tickCount;
                                    if (!GameData.doorOpen[18]) {
                                        messageTimer = 60;
                                        setState(MESSAGE);
                                        showMessage("Анна, \"Чёрт возьми! Шкаф сдвигается!\"\nКомната 112 открыта!", 16, 0);

                                    }

                                    GameData.puzzleCounters[Sprites.actionParams[n]]++;
                                    // The message box hides 40 ticks from now.
                                    messageEndTick = 40;
                                    messageEndTick += tickCount;
                                    openDoorPair(18);
                                    GameData.puzzleSolved[4] = true;
                                    break;

                                case 12:
                                    // Each search counts: searches 1 and 2 give a notice, search 3
                                    // gives item 22, and search 4 gives item 28 and solves the
                                    // puzzle.
                                    GameData.puzzleCounters[Sprites.actionParams[n]]++;
                                    if (GameData.puzzleCounters[Sprites.actionParams[n]] < 3) {
                                        showNotice("Закрыто! Попытайтесь снова!");
                                        continue;
                                    }
                                    if (GameData.puzzleCounters[Sprites.actionParams[n]] == 3) {
                                        handleFoundItem((byte) 22);
                                        continue;
                                    }
                                    if (GameData.puzzleCounters[Sprites.actionParams[n]] == 4) {
                                        handleFoundItem((byte) 28);
                                        GameData.puzzleSolved[12] = true;
                                    }
                                    continue;
                                case 14:
                                    // Searches 1 and 2 give a notice, search 3 gives item 15, and
                                    // later searches mark the puzzle solved.
                                    GameData.puzzleCounters[Sprites.actionParams[n]]++;
                                    if (GameData.puzzleCounters[Sprites.actionParams[n]] < 3) {
                                        showNotice("Здесь, кажется, что-то есть! Попробуйте ещё раз!");
                                        continue;
                                    }
                                    if (GameData.puzzleCounters[Sprites.actionParams[n]] == 3) {
                                        handleFoundItem((byte) 15);
                                        continue;
                                    }
                                    GameData.puzzleSolved[14] = true;
                                    continue;
                                case 0: // '\0'
                                    idleMessage = false;
                                    break;

                                case 15: // '\017'
                                    // Search 1 gives item 34, and search 2 gives item 32 and
                                    // solves the puzzle.
                                    GameData.puzzleCounters[Sprites.actionParams[n]]++;
                                    if (GameData.puzzleCounters[Sprites.actionParams[n]] == 1) {
                                        handleFoundItem((byte) 34);
                                        continue;
                                    }
                                    if (GameData.puzzleCounters[Sprites.actionParams[n]] == 2) {
                                        handleFoundItem((byte) 32);
                                        GameData.puzzleSolved[15] = true;
                                    }
                                    continue;
                            }
                        } else {
                            idleMessage = false;
                        }
                        break;

                    default:
                        idleMessage = false;
                        break;
                }
            }
        }
        if (!idleMessage) {
            showNotice("Здесь ничего нет.");
        }
    }


    // A positive item type means the item is still uncollected; it is negated once picked up.
    private boolean handleFoundItem(byte item) {
        // Nothing happens for an item already taken (code 0 or less) or when all 30 slots are
        // full; the return value tells callers whether the item was taken.
        if (GameData.itemTypes[item] > 0 && slotCount < 30) {
            if (GameData.itemTypes[item] == 13) {
                // Counted before the branches below, so the first elixir sees a count of 1 and
                // takes a slot, while later ones see 2 or more and only raise the count.
                elixirCount++;
            }

            // Code 4, the readable item, also opens a line.
            if (GameData.itemTypes[item] == 4) {
                statusText = "ИСТОРИЯ";
                messageTimer = 60;
                setState(MESSAGE);
                showMessage("Анна, \"Некоторые страницы отсутствуют.\"", 16,
                        0);
            }

            // Register pages (24, 25) never take a slot: they set the book page, fly in as image
            // getSpriteId(26), select the slot holding a code 4 item and press 0, so
            // updateSelection opens the book on the new page later in the same tick.
            if (GameData.itemTypes[item] == 25 || GameData.itemTypes[item] == 24) {
                chapter = (GameData.itemTypes[item] == 25) ? 3 : 2;
                flyingItem = item;
                flyingItemImage = getSpriteId(26);
                flyingItemX = pickupX - cameraX;
                flyingItemY = pickupY;
                GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);

                // Slot items are already collected, so their types are negative and are negated
                // back for the test. The last match wins; with no match, selectedSlot keeps its
                // earlier value.
                for (int i = 0; i < slotCount; i++) {
                    if (-GameData.itemTypes[slots[i]] == 4) {
                        selectedSlot = i;
                    }
                }
                statusText = "РЕГИСТР. КНИГА";
                zeroPressed = true;
                stripTargetOffset = selectedSlot << 5;
            } else if ((GameData.itemTypes[item] == 27)) {
                chapter = 4;
                flyingItem = item;
                flyingItemImage = getSpriteId(26);
                flyingItemX = pickupX - cameraX;
                flyingItemY = pickupY;
                GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);

                for (int i = 0; i < slotCount; i++) {
                    if (-GameData.itemTypes[slots[i]] == 4) {
                        selectedSlot = i;
                    }
                }
                statusText = "ЗАГАДКА СУДНА";
                zeroPressed = true;
                stripTargetOffset = selectedSlot << 5;
            } else if ((GameData.itemTypes[item] == 13)) {
                // From the second elixir on, the slot of the first one is selected instead of a
                // new slot being added.
                if (elixirCount > 1) {
                    flyingItem = item;
                    flyingItemImage = getSpriteId(GameData.itemTypes[item]);
                    flyingItemX = pickupX - cameraX;
                    flyingItemY = pickupY;
                    GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);

                    for (int i = 0; i < slotCount; i++) {
                        if (-GameData.itemTypes[slots[i]] == 13) {
                            selectedSlot = i;
                        }
                    }
                    stripTargetOffset = selectedSlot << 5;
                } else {
                    // The previously flying item already stands in its slot, or took none (a
                    // register page, a riddle part or a later elixir), so nothing is written back.
                    flyingItem = item;
                    flyingItemImage = getSpriteId(GameData.itemTypes[item]);
                    flyingItemX = pickupX - cameraX;
                    flyingItemY = pickupY;

                    slots[slotCount] = item;
                    selectedSlot = slotCount;
                    stripTargetOffset = selectedSlot << 5;
                    slotCount++;

                    GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);
                }
            } else {
                // Every other item takes the next slot and becomes the selection.
                flyingItem = item;
                flyingItemImage = getSpriteId(GameData.itemTypes[item]);
                flyingItemX = pickupX - cameraX;
                flyingItemY = pickupY;

                slots[slotCount] = item;
                selectedSlot = slotCount;
                stripTargetOffset = selectedSlot << 5;
                slotCount++;

                GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);
            }

            // Feedback by the now negated code: types 6 and 7 start cutscenes 2 and 5 once, and
            // the rest show a notice naming the item.
            switch (-GameData.itemTypes[item]) {
            case 1:
            case 2:
            case 3:
                showNotice("Вы нашли " + GameData.itemNames[item] + "!");
                break;
            case 4:
                showNotice("Вы нашли " + GameData.itemNames[item] + "!");
                break;
            case 20:
                showNotice("Вы нашли кусок Проволоки!");
                break;
            case 21:
                showNotice("Вы нашли фрагмент Газеты!");
                break;
            case 5:
            case 14:
                showNotice("Вы нашли ловушку, " + GameData.itemDescriptions[item] + "!");
                break;
            case 6:
                if (actionCounters[2] == -1) {
                    beginAction((byte) 2);
                }
                break;
            case 7:
                if (actionCounters[5] == -1) {
                    beginAction((byte) 5);
                }
                break;
            case 24:
            case 25:
                showNotice(
                        "Вы нашли страницу Регистрационной Книги!");
                break;
            case 27:
                switch (item) {
                case 56:
                    showNotice(
                            "Вы нашли первую Часть Загадки Судна!");
                    break;
                case 57:
                    showNotice("Вы нашли вторую Часть Загадки Судна!");
                    break;
                case 58:
                    showNotice("Вы нашли третью Часть Загадки Судна!");
                    break;
                case 59:
                    showNotice("Вы нашли четвёртую Часть Загадки Судна!");
                    break;
                case 60:
                    showNotice("Вы нашли пятую Часть Загадки Судна!");
                    break;
                default:
                    showNotice("Вы нашли " + GameData.itemNames[item]
                            + " из Загадки Судна!");
                    break;
                }

                break;
            default:
                showNotice("Вы нашли " + GameData.itemNames[item]
                        + "!");
                break;
            }

            // Vibrates on each item taken when vibration is enabled.
            if (SoundManager.isVibrationEnabled()) {
                SoundManager.vibrate();
            }
            return true;
        }
        return false;
    }


    private void updatePlayerBox() {
        // A box 20 wide and 8 high, centred horizontally on playerX, starting 3 above playerY.
        playerBox[0] = (playerX - 10);
        playerBox[1] = (playerY - 3);
        playerBox[2] = 20;
        playerBox[3] = 8;
    }


    private void computeDrawPosition() {
        // Current frame of animation 31, looked up through frameIds.
        short frame = Sprites.frameIds[Sprites.frameStarts[31] + Sprites.currentFrames[31]];
        // The frame offset is mirrored about playerX when playerFacingLeft, so the point stays on the
        // same side of the sprite in both directions.
        companionX = playerX + (playerFacingLeft
                ? (Sprites.animAnchorX[31] - Sprites.frameX[frame])
                : (Sprites.frameX[frame] - Sprites.animAnchorX[31]));
        companionY = playerY + Sprites.frameY[frame]
                - Sprites.animAnchorY[31];
    }


    private static void openDoorPair(int doorId) {
        // Opening plays sound 2 and opens both sides, the door and its pairedIndex partner.
        SoundManager.play(2, false);
        GameData.doorOpen[doorId] = true;
        GameData.doorOpen[GameData.pairedIndex[doorId]] = true;
    }


    private static void closeDoorPair(int doorId) {
        // Closing is silent and also shuts both sides.
        GameData.doorOpen[doorId] = false;
        GameData.doorOpen[GameData.pairedIndex[doorId]] = false;
    }


    private void beginAction(byte newSubState) {
        // The counter is set to 0 after clearKeyFlags and before the state change, so it is no longer
        // -1 and the action cannot be started again.
        clearKeyFlags();

        subState = newSubState;
        actionCounters[subState] = 0;
        baseTick = tickCount;
        setState(CUTSCENE);
    }


    private void resetUnitWakeStates() {
        // The count is this map's unit range in roomUnitStarts; the hit arrays hold 3 entries, so
        // a map with more items would overrun them.
        for (int i = 0; i < GameData.roomUnitStarts[mapIndex + 1]
                - GameData.roomUnitStarts[mapIndex]; i++) {
            // Maps 3, 8 and 13 always wake by proximity; in other rooms each unit gets mode 1 or 2
            // at random.
            if (mapIndex == 3 || mapIndex == 8
                    || mapIndex == 13) {
                wakeModes[i] = 2;
                unitAwake[i] = false;
            } else {
                if (ScreenRouter.randomInt(2) == 0) {
                    wakeModes[i] = 1;
                    unitAwake[i] = false;
                } else {
                    wakeModes[i] = 2;
                    unitAwake[i] = false;
                }
            }
            wakeFrames[i] = 0;
        }
    }


    private void updateSelection() {
        if (zeroPressed) {
            // zeroPressed is set when a page is picked up; the offset snaps to the target with no
            // scroll, and an empty slot (-1) gets no action.
            zeroPressed = false;
            // 0 on an empty slot does nothing, but any lightning is switched off either way.
            if (slots[selectedSlot] != -1) {
                stripOffset = stripTargetOffset;
                useItem(selectedSlot);
            }
            lightningOn = false;
        }

        if (starPressed) {
            starPressed = false;
            // starPressed moves left and poundPressed moves right, clamped to 0 through slotCount - 1.
            // The name shows at once and the idle timer restarts.
            if (selectedSlot > 0) {
                selectedSlot--;
                stripTargetOffset = selectedSlot << 5;
            }

            if (slots[selectedSlot] != -1) {
                if (-GameData.itemTypes[slots[selectedSlot]] == 13
                        && elixirCount > 1) {
                    showNotice(GameData.itemNames[slots[selectedSlot]]
                            + " x " + elixirCount);
                } else {
                    showNotice(GameData.itemNames[slots[selectedSlot]]);
                }

                selectionTick = tickCount;
            }
        } else if (poundPressed) {
            poundPressed = false;
            if (selectedSlot < slotCount - 1) {
                selectedSlot++;
                stripTargetOffset = selectedSlot << 5;
            }

            if (slots[selectedSlot] != -1) {
                if (-GameData.itemTypes[slots[selectedSlot]] == 13
                        && elixirCount > 1) {
                    showNotice(GameData.itemNames[slots[selectedSlot]]
                            + " x " + elixirCount);
                } else {
                    showNotice(GameData.itemNames[slots[selectedSlot]]);
                }

                selectionTick = tickCount;
            }
        }

        // After a short pause on the selected item, show its description.
        if (selectionTick != -1
                && (tickCount - selectionTick) > 20) {
            showNotice(GameData.itemDescriptions[slots[selectedSlot]]);

            if ((tickCount - selectionTick) > 20) {
                selectionTick = -1;
            }
        }
        // Scroll the selection offset towards the target, moving at least one step.
        if (stripTargetOffset > stripOffset) {
            stripOffset += (max(
                    (stripTargetOffset - stripOffset) / 3, 1));
        } else if (stripTargetOffset < stripOffset) {
            stripOffset += (min(
                    (stripTargetOffset - stripOffset) / 3, -1));
        }
    }


    // Uses the inventory item in the given slot; a consumed item is removed from the inventory.
    private void useItem(int slotIndex)
    {
        // Item use is ignored once playerState reaches 3.
        if (playerState >= 3)
            return;

        // consumed marks a one-use item; its slot is then removed after the switch.
        boolean consumed = false;
        // Inventory items hold negative codes, so negating gives the action code.
        int action = -GameData.itemTypes[slots[slotIndex]];

        switch (action)
        {
            case 1:
            case 2:
            case 3:
                // keys: open the door the player is facing
                if (touchedTile != -1)
                {
                    // Objects are looked up in row floor * 2 (floor 0 uses row 0, floor 1 uses row
                    // 2). touchedTile -1 means nothing is faced, and every object branch checks
                    // for it first.
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // An object whose offset equals the next object's offset has no parameters. It
                    // returns here so actionTypes is not read past that object's range.
                    if (Sprites.actionStarts[objectId + 1] == Sprites.actionStarts[objectId])
                        return;
                    if (Sprites.actionTypes[paramIndex] == 1)
                    {
                        // A key opens the door when its itemValues entry equals the door's first
                        // parameter, which is also the door's index in doorOpen.
                        if (GameData.itemValues[slots[slotIndex]] == Sprites.actionParams[paramIndex])
                        {
                            if (Sprites.objectIds[objectId] == 29)
                                animStartTick = tickCount;
                            openDoorPair(Sprites.actionParams[paramIndex]);
                            // The object's second parameter indexes doorRooms. The displayed
                            // number is (floor + 1) * 100 + roomNumber + 1, so floor 1 with
                            // roomNumber 4 shows 205.
                            byte roomNumber = GameData.doorRooms[Sprites.actionParams[Sprites.actionStarts[objectId] + 1]];
                            showNotice(new StringBuffer().append("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 ")
                                    .append((floor + 1) * 100 + roomNumber + 1)
                                    .append(" \u043e\u0442\u043a\u0440\u044b\u0442\u0430.").toString());
                            // The key is used up.
                            consumed = true;
                            break;
                        }
                        // A value 34 key on door 31 gets a special line instead of the usual
                        // response.
                        if (GameData.itemValues[slots[slotIndex]] == 34 && Sprites.actionParams[paramIndex] == 31)
                        {
                            showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u043b\u044e\u0447 \u043d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442! \u0418\u043d\u0442\u0435\u0440\u0435\u0441\u043d\u043e, \u0435\u0441\u0442\u044c \u043b\u0438 \u0434\u0440\u0443\u0433\u0430\u044f \u0434\u0432\u0435\u0440\u044c \u0434\u043b\u044f \u041a\u043e\u043c\u043d\u0430\u0442\u044b 205?\"",
                                    16, 0);
                            messageTimer = 60;
                            setState(MESSAGE);
                            break;
                        }
                        // Otherwise a closed door shows a short notice, and an open one shows
                        // nothing.
                        if (!GameData.doorOpen[Sprites.actionParams[paramIndex]])
                            showNotice("\u0417\u0430\u043f\u0435\u0440\u0442\u043e.");
                    }
                }
                break;
            case 4:
                // readable pages
                noticeEndTick = -1;
                pageOffset = -1;
                // Opens the book at the current chapter with its title and text; loadText switches
                // to BOOK_VIEW.
                switch (chapter)
                {
                    case 1:
                        statusText = "\u0418\u0421\u0422\u041e\u0420\u0418\u042f";
                        loadText("\u041e\u0441\u043e\u0431\u043d\u044f\u043a \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u0411\u0440\u0430\u0443\u043d\u0430\u043c \u0441 1850.\n \u0411\u0440\u0430\u0443\u043d\u044b \u0442\u0430\u043a\u0436\u0435 \u0432\u043b\u0430\u0434\u0435\u044e\u0442 \u0444\u0430\u0431\u0440\u0438\u043a\u043e\u0439. \u0416\u0435\u043d\u0449\u0438\u043d\u044b \u0432 \u0441\u0435\u043c\u044c\u0435 \u0411\u0440\u0430\u0443\u043d\u043e\u0432 \u0442\u0430\u043a\u0436\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u043d\u0430 \u0444\u0430\u0431\u0440\u0438\u043a\u0435.\n\u0411\u0440\u0430\u0443\u043d\u044b \u043b\u044e\u0431\u044f\u0442 \u043f\u0443\u0442\u0435\u0448\u0435\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0432 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u043e.");
                        break;
                    case 2:
                        statusText = "\u0420\u0415\u0413\u0418\u0421\u0422\u0420. \u041a\u041d\u0418\u0413\u0410";
                        loadText("23 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0412\u0435\u0442\u0440\u0435\u043d\u043d\u0430\u044f/ 29} \n\u041d\u043e\u0447\u044c\u044e \u0441\u0438\u043b\u044c\u043d\u044b\u0439 \u044e\u0433\u043e-\u0437\u0430\u043f\u0430\u0434\u043d\u044b\u0439 \u0432\u0435\u0442\u0435\u0440. \u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0437\u044f\u0442\u044c \u044d\u0442\u043e \u0432\u043e \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0435, \u0432\u044b\u0431\u0438\u0440\u0430\u044f \u043c\u0435\u0441\u0442\u043e, \u0447\u0442\u043e\u0431\u044b \u0431\u0440\u043e\u0441\u0438\u0442\u044c \u044f\u043a\u043e\u0440\u044c.");
                        break;
                    case 3:
                        statusText = "\u0420\u0415\u0413\u0418\u0421\u0422\u0420. \u041a\u041d\u0418\u0413\u0410";
                        loadText("24 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0421\u0438\u043b\u044c\u043d\u0430\u044f \u043e\u0431\u043b\u0430\u0447\u043d\u043e\u0441\u0442\u044c/ 14} \n\u041a\u0430\u043d\u0443\u043d \u0440\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0430 \u0431\u044b\u043b \u0441\u0435\u0440\u044b\u0439 \u0438 \u043d\u0435\u044f\u0441\u043d\u044b\u0439. \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u0443\u0434\u043d\u0430 \u0441\u043d\u0438\u0437\u0438\u043b\u0430\u0441\u044c \u0434\u043e 4 \u0443\u0437\u043b\u043e\u0432 \u0438\u043b\u0438 \u0434\u0430\u0436\u0435 \u043d\u0438\u0436\u0435. \u041c\u043e\u0440\u0435 \u0432\u0441\u0451 \u0435\u0449\u0451 \u0431\u0443\u0448\u0443\u0435\u0442. \u041f\u043e\u0432\u0430\u0440 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u0438\u0439 \u043e\u0431\u0435\u0434 \u043c\u043d\u0435 \u0438 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u0430\u043c. ");
                        break;
                    case 4:
                        statusText = "\u0417\u0410\u0413\u0410\u0414\u041a\u0410 \u0421\u0423\u0414\u041d\u0410";
                        loadText("\u0417\u0410\u0413\u0410\u0414\u041a\u0410");
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
                // Trap items: prepareTrap takes the slot's item id, not the action code.
                prepareTrap(slots[slotIndex]);
                break;
            case 8:
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // This only fires for a type 8 parameter whose value is 0, so puzzleCounters[0] is
                    // always the counter. Each use consumes the item, so the reward on the second
                    // use needs two such items.
                    if (Sprites.actionTypes[paramIndex] == 8 && Sprites.actionParams[paramIndex] == 0)
                    {
                        GameData.puzzleCounters[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        if (GameData.puzzleCounters[Sprites.actionParams[paramIndex]] == 2)
                            handleFoundItem((byte) 2);
                    }
                }
                break;
            case 9:
                // Shows description 31, and at object 105 also opens its door and uses the item.
                showNotice(GameData.itemDescriptions[31]);
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 105)
                    {
                        consumed = true;
                        openDoorPair(Sprites.actionParams[paramIndex]);
                        byte roomNumber = GameData.doorRooms[Sprites.actionParams[Sprites.actionStarts[objectId] + 1]];
                        showNotice(new StringBuffer().append("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 ")
                                .append((floor + 1) * 100 + roomNumber + 1).append(" \u043e\u0442\u043a\u0440\u044b\u0442\u0430.")
                                .toString());
                    }
                }
                break;
            case 10:
                // Opens the minimap.
                setState(MAP_VIEW);
                break;
            case 11:
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // Only object 32 accepts it; it solves the object's puzzle and gives item 9.
                    if (objectId == 32)
                    {
                        consumed = true;
                        GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                        handleFoundItem((byte) 9);
                    }
                }
                break;
            case 12:
                // saving
                if (floor == 2)
                {
                    showMessage("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c\u0441\u044f \u043d\u0430 3-\u043c \u042d\u0442\u0430\u0436\u0435.\n\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0435\u0440\u0435\u0439\u0434\u0438\u0442\u0435 \u043d\u0430 2-\u043e\u0439 \u042d\u0442\u0430\u0436, \u0435\u0441\u043b\u0438 \u0432\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u0432\u043e\u0439 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441.",
                            40, 0);
                    // The message box hides 40 ticks from now.
                    messageEndTick = tickCount + 40;
                    messageShown = true;
                    return;
                }
                showNotice("\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430");
                // The room's ghosts occupy the half-open range roomUnitStarts[mapIndex] up to
                // roomUnitStarts[mapIndex + 1]. States below 4 count as still present, because
                // freeing a ghost sets 4. The save runs only if every ghost in the room is at 4 or
                // above.
                for (int index = GameData.roomUnitStarts[mapIndex]; index < GameData.roomUnitStarts[mapIndex + 1]; index++)
                {
                    if (GameData.unitStates[index] < 4)
                    {
                        showNotice("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0432 \u043a\u043e\u043c\u043d\u0430\u0442\u0435 \u043f\u0440\u0438\u0437\u0440\u0430\u043a\u0438.");
                        return;
                    }
                }
                // Reached only when no unit of the room is still present.
                save();
                break;
            case 13:
                // restores energy; the item is used up when its charges run out
                if (energy < 100)
                {
                    elixirCount--;
                    showNotice("\u0421\u0438\u043b\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b");
                    // Restores 50, capped at 100: 70 becomes 100 and 30 becomes 80. At full energy
                    // nothing happens and the elixir is kept.
                    energy = min(100, energy + 50);
                    if (elixirCount == 0)
                        consumed = true;
                }
                break;
            case 15:
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // Only object 37 takes it: it solves the object's puzzle, uses the item and
                    // opens door 27.
                    if (objectId == 37)
                    {
                        GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                        GameData.puzzleCounters[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        // The message and pause play only the first time door 27 opens. openDoorPair
                        // runs regardless.
                        if (!GameData.doorOpen[27])
                        {
                            showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u0430\u0436\u0435\u0442\u0441\u044f, \u043f\u043e\u0431\u043b\u0438\u0437\u043e\u0441\u0442\u0438 \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c \u0434\u0432\u0435\u0440\u044c.\"",
                                    16, 0);
                            messageTimer = 60;
                            setState(MESSAGE);
                        }
                        openDoorPair(27);
                        showNotice("\u041a\u043e\u043c\u043d\u0430\u0442\u0430  201 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");
                    }
                }
                break;
            case 16:
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // Only object 29 takes it: it solves the object's puzzle, gives item 41 and
                    // opens a line.
                    if (objectId == 29)
                    {
                        GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                        GameData.puzzleCounters[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        handleFoundItem((byte) 41);
                        messageTimer = 60;
                        setState(MESSAGE);
                        showMessage("\u0417\u043b\u0430\u044f \u043a\u0443\u043a\u043b\u0430, \"\u0421\u043c\u0435\u0440\u0442\u044c! \u0413\u043b\u0443\u043f\u0446\u044b \u043f\u0440\u043e\u0441\u044f\u0442 \u043f\u0440\u043e\u0449\u0435\u043d\u0438\u044f \u0437\u0430 \u0433\u0440\u0435\u0445\u0438. \u0423\u041c\u0420\u0418!\"",
                                28, 0);
                    }
                }
                break;
            case 17:
            case 18:
            case 19:
                // books that belong on the shelves
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // Objects 8, 16 and 18 are tested against action codes 17, 18 and 19: code 17
                    // fits parameter 1, 18 fits 2 and 19 fits 3.
                    if (objectId == 8 || objectId == 16 || objectId == 18)
                    {
                        if (Sprites.actionParams[paramIndex] == action - 17 + 1)
                        {
                            GameData.puzzleCounters[Sprites.actionParams[paramIndex]]++;
                            consumed = true;
                            GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                            showNotice("\u0410\u043d\u043d\u0430, \"\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0451 \u043d\u0430 \u0441\u0432\u043e\u0451\u043c \u043c\u0435\u0441\u0442\u0435.\"");
                        }
                        else if (GameData.puzzleSolved[Sprites.actionParams[paramIndex]])
                        {
                            showNotice("\u0410\u043d\u043d\u0430, \"\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0451 \u043d\u0430 \u0441\u0432\u043e\u0451\u043c \u043c\u0435\u0441\u0442\u0435.\"");
                        }
                        else
                        {
                            showNotice("\u0410\u043d\u043d\u0430, \"\u042d\u0442\u0430 \u043a\u043d\u0438\u0433\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u044c\u0441\u044f \u043d\u0435 \u0437\u0434\u0435\u0441\u044c.\"");
                        }
                    }
                    // Once all three are solved, items 6, 7 and 30 are given and the notice stays
                    // 120 ticks instead of 40.
                    if (GameData.puzzleSolved[1] && GameData.puzzleSolved[2] && GameData.puzzleSolved[3])
                    {
                        handleFoundItem((byte) 6);
                        handleFoundItem((byte) 7);
                        handleFoundItem((byte) 30);
                        showNotice("\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0435 \u043a\u043d\u0438\u0436\u043d\u044b\u0435 \u043f\u043e\u043b\u043a\u0438 \u0432 \u043f\u043e\u0440\u044f\u0434\u043a\u0435.\n\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u043a\u043b\u044e\u0447 108 \u0438 \u043a\u043b\u044e\u0447 113!\n\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u043d\u043e\u0436!");
                        noticeEndTick = tickCount + 120;
                    }
                }
                break;
            case 20:
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // Object 20 gives items 11 and 12, and object 44 gives item 16; neither uses
                    // up the item.
                    if (objectId == 20)
                    {
                        GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                        handleFoundItem((byte) 11);
                        handleFoundItem((byte) 12);
                        showNotice("\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u041a\u043b\u044e\u0447 204 \u0438 \u041a\u043b\u044e\u0447 205!");
                        break;
                    }
                    if (objectId == 44)
                    {
                        GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                        handleFoundItem((byte) 16);
                    }
                }
                break;
            case 21:
                // Shows its fixed text in the book view; the title is set after loadText has
                // switched state.
                loadText("26 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n500 \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u043f\u043e\u0433\u0438\u0431\u043b\u043e \u0432 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u043e\u043c \u041a\u043e\u0440\u0430\u0431\u043b\u0435\u043a\u0440\u0443\u0448\u0435\u043d\u0438\u0438.\n\n\u0421\u0443\u0434\u043d\u043e, \u043d\u0430\u0437\u0432\u0430\u043d\u043d\u043e\u0435 \u041d\u0430\u0434\u0435\u0436\u0434\u043e\u0439, \u0431\u044b\u0441\u0442\u0440\u043e \u0437\u0430\u043f\u043e\u043b\u043d\u0438\u043b\u043e\u0441\u044c \u0432\u043e\u0434\u043e\u0439.... \u041a\u0430\u043f\u0438\u0442\u0430\u043d \u0438 \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u044b \u043d\u0430\u0448\u043b\u0438 \u0443\u0431\u0435\u0436\u0438\u0449\u0435 \u0432 \u043d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0448\u043b\u044e\u043f\u043a\u0435... \u043d\u043e \u0438 \u043e\u043d\u0430 \u0443\u0442\u043e\u043d\u0443\u043b\u0430... 500 \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u043f\u043e\u0433\u0438\u0431\u043b\u043e. \u0422\u043e\u043b\u044c\u043a\u043e 8-\u043b\u0435\u0442\u043d\u044f\u044f \u0434\u0435\u0432\u043e\u0447\u043a\u0430 \u043e\u0441\u0442\u0430\u043b\u0430\u0441\u044c \u0432 \u0436\u0438\u0432\u044b\u0445. ");
                statusText = "\u0413\u0430\u0437\u0435\u0442\u0430";
                break;
            case 22:
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 40)
                    {
                        // Object 40 uses the item and opens door 44 with a notice and a line.
                        GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                        GameData.puzzleCounters[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        openDoorPair(44);
                        showNotice("\u041a\u043e\u043c\u043d\u0430\u0442\u0430  210 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");
                        messageTimer = 60;
                        setState(MESSAGE);
                        showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u0430\u0436\u0435\u0442\u0441\u044f \u044f \u0441\u043b\u044b\u0448\u0443, \u0447\u0442\u043e \u043f\u043e\u0431\u043b\u0438\u0437\u043e\u0441\u0442\u0438 \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c \u0434\u0432\u0435\u0440\u044c.\"",
                                16, 0);
                        openDoorPair(44);
                    }
                }
                break;
            case 23:
                if (touchedTile != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][touchedTile];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // Object 53 finishes its puzzle with a white flash (16777215 is 0xffffff) and
                    // gives item 55.
                    if (objectId == 53)
                    {
                        queueFlash(16777215);
                        showMessage("\u0421\u043e\u0431\u0440\u0430\u043d\u0438\u0435 \u043a\u0443\u043a\u043e\u043b \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u043e. \u0412\u0441\u0451 \u0443\u0440\u0435\u0433\u0443\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u043e.",
                                -1, -1);
                        messageTimer = 60;
                        setState(MESSAGE);
                        GameData.puzzleSolved[Sprites.actionParams[paramIndex]] = true;
                        GameData.puzzleCounters[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        handleFoundItem((byte) 55);
                        System.out.println(new StringBuffer().append("reloadtitle ").append(reloadTitle).toString());
                        reloadTitle = false;
                    }
                }
                break;
            case 24:
                // Codes 24 and 25 open their own fixed page text without changing chapter.
                loadText("24 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0421\u0438\u043b\u044c\u043d\u0430\u044f \u043e\u0431\u043b\u0430\u0447\u043d\u043e\u0441\u0442\u044c/ 14} \n\u041a\u0430\u043d\u0443\u043d \u0440\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0430 \u0431\u044b\u043b \u0441\u0435\u0440\u044b\u0439 \u0438 \u043d\u0435\u044f\u0441\u043d\u044b\u0439. \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u0443\u0434\u043d\u0430 \u0441\u043d\u0438\u0437\u0438\u043b\u0430\u0441\u044c \u0434\u043e 4 \u0443\u0437\u043b\u043e\u0432 \u0438\u043b\u0438 \u0434\u0430\u0436\u0435 \u043d\u0438\u0436\u0435. \u041c\u043e\u0440\u0435 \u0432\u0441\u0451 \u0435\u0449\u0451 \u0431\u0443\u0448\u0443\u0435\u0442. \u041f\u043e\u0432\u0430\u0440 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u0438\u0439 \u043e\u0431\u0435\u0434 \u043c\u043d\u0435 \u0438 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u0430\u043c. ");
                break;
            case 25:
                loadText("23 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0412\u0435\u0442\u0440\u0435\u043d\u043d\u0430\u044f/ 29} \n\u041d\u043e\u0447\u044c\u044e \u0441\u0438\u043b\u044c\u043d\u044b\u0439 \u044e\u0433\u043e-\u0437\u0430\u043f\u0430\u0434\u043d\u044b\u0439 \u0432\u0435\u0442\u0435\u0440. \u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0437\u044f\u0442\u044c \u044d\u0442\u043e \u0432\u043e \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0435, \u0432\u044b\u0431\u0438\u0440\u0430\u044f \u043c\u0435\u0441\u0442\u043e, \u0447\u0442\u043e\u0431\u044b \u0431\u0440\u043e\u0441\u0438\u0442\u044c \u044f\u043a\u043e\u0440\u044c.");
                break;
            case 26:
                // frees a ghost standing close to the player
                for (int index = GameData.roomUnitStarts[mapIndex]; index < GameData.roomUnitStarts[mapIndex + 1]; index++)
                {
                    // A unit counts as close when |playerX - unitX| < 36 and |playerY - unitY| <
                    // 5, so unitX 100 accepts playerX 65 to 135. Every close unit is freed, but
                    // the item is removed only once.
                    if (playerX - 20 < GameData.unitX[index] + 16 && playerX + 20 > GameData.unitX[index] - 16 && playerY < GameData.unitY[index] + 5 && playerY > GameData.unitY[index] - 5)
                    {
                        GameData.unitStates[index] = 4;
                        // cooldownUntil is set 10 ticks ahead of the current tick.
                        cooldownUntil = tickCount + 10;
                        consumed = true;
                        // Each freed unit tries to give item 8; only the first call succeeds,
                        // because the item's code is negated after that.
                        handleFoundItem((byte) 8);
                        showMessage("\u041f\u0440\u0438\u0437\u0440\u0430\u043a, \"\u0421\u043f\u0430\u0441\u0438\u0431\u043e! \u042f \u043d\u0430\u0434\u0435\u044e\u0441\u044c, \u0447\u0442\u043e \u044f \u0432\u0441\u0442\u0440\u0435\u0447\u0443 \u043c\u0438\u0441\u0441 \u0411\u0440\u0430\u0443\u043d \u0432 \u0434\u0440\u0443\u0433\u043e\u043c \u043c\u0438\u0440\u0435.\"",
                                -1, -1);
                        messageTimer = 60;
                        setState(MESSAGE);
                        messageShown = true;
                    }
                }
                break;
            default:
                break;
        }

        if (consumed)
        {
            int k;
            for (k = slotIndex; k < slotCount - 1; k++)
            {
                slots[k] = slots[k + 1];
            }
            // After the loop k equals slotCount - 1, the old last occupied slot. Marking it -1
            // keeps slots free of duplicates.
            slots[k] = -1;
            slotCount--;
            // selectedSlot shrinks with the inventory but never goes below zero. stripTargetOffset is rebuilt
            // as selectedSlot times 32, for example selectedSlot 3 gives 96.
            if (selectedSlot > 0)
            {
                selectedSlot--;
                stripTargetOffset = selectedSlot << 5;
            }
        }
    }


	private void prepareTrap(int item) 
	{
		// Any trap already placed is removed first, so at most one trap exists.
		clearTrap();
		trapType = -GameData.itemTypes[item];
		// low three digits: set-up delay, thousands: active duration
		int timing = GameData.itemValues[item];
		// For example, a value of 5020 gives a set-up delay of 20 ticks (trapSetupTicks = 20),
		// activates 20 ticks from now and ends 5 ticks after that.
		trapSetupTicks = timing % 1000;
		activateTick = tickCount + trapSetupTicks;
		trapSpringTick = activateTick + timing / 1000;
		animating = true;
		// Width comes from the trap's animation (0, 1 or 2) and height is fixed per type; type 7
		// waits for contact before it animates.
		switch (trapType) {
			case 5:
				trapWidth = Sprites.animWidths[0];
				trapHeight = 10;
				break;
			case 6:
				trapWidth = Sprites.animWidths[1];
				trapHeight = 14;
				break;
			case 7:
				trapWidth = Sprites.animWidths[2];
				trapHeight = 10;
				animating = false;
				break;
			default:
				break;
		}
		// Facing right puts the item half a width left of playerBox[0]; otherwise it goes half a
		// width past the right edge, playerBox[0] + playerBox[2].
		trapX = playerBox[0] + (playerFacingLeft ? -trapWidth / 2 : playerBox[2] + trapWidth / 2);
		trapY = playerY;
		// Option 2 only records playerState = 2.
		setPlayerState(2);
	}


	private void loadText(String text) {
		// Same wrap width as the pages in updateBook, leaving room for scroll image 6; reading
		// starts at the top.
		textLines = smallFont.wrapText(text.toCharArray(), 98 - Sprites.imageWidths[6]);
		textLineCount = textLines.length;
		firstLine = 0;
		setState(BOOK_VIEW);
	}


	private void showNotice(String text) {
		// Notices use the full 128 px width and stay 40 ticks. Setting blinkTime and selectionTick
		// to -1 stops the room label and any pending description from covering them.
		noticeLines = smallFont.wrapText(text.toCharArray(), 128);
		noticeLineCount = noticeLines.length;
		charIndex = 0;
		noticeEndTick = tickCount + 40;
		blinkTime = -1;
		selectionTick = -1;
	}


	private void setCaption(int progress, String caption, int color) {
		this.captionProgress = progress;
		this.caption = caption;
		this.captionColor = color;
	}


	private void clearKeyFlags() {
		// Drops every input flag, held arrows included; a held arrow then stays off until pressed
		// again, since keyReleased only clears.
		rightSoftPressed = false;
		leftSoftPressed = false;
		downPressed = false;
		upPressed = false;
		firePressed = false;
		rightPressed = false;
		leftPressed = false;
		zeroPressed = false;
		poundPressed = false;
		starPressed = false;
	}


	private void queueFlash(int color) {
		// drawScene reads and clears it on the next paint.
		flashColor = color;
		flashPending = true;
	}


	public final void setState(byte newState) {
		String guidePage;
		// leave the current state
		previousState = this.state;
		switch (previousState) {
			case INTRO:
				// Leaving INTRO marks the floor's first room visited with time 1, so the minimap
				// shows it and later entries count as returns.
				GameData.roomVisitTicks[GameData.floorRoomStarts[floor]] = 1;
				SoundManager.stopAll();
				break;
			case BOOK_VIEW:
				// Book text is dropped when the book closes, except for a pause.
				if (newState != PAUSE && newState != BOOK_VIEW) {
					textLines = null;
				}
				break;
			case MESSAGE:
				if (noticeInterrupted) {
					// This pairs with entering MESSAGE: a pending auto-advance cancelled there
					// restarts with a fresh 40 ticks here.
					noticeEndTick = tickCount + 40;
					noticeInterrupted = false;
				}
				break;
			default:
				break;
		}
		// enter the new state
		switch (newState) {
			case PLAY:
				// A deferred room label starts now and lasts 25 ticks.
				if (roomLabelPending) {
					blinkTime = tickCount + 25;
					roomLabelPending = false;
				}
				// Play starts without stale input.
				clearKeyFlags();
				break;
			case FLOOR_CHANGE:
				if (previousState == PAUSE) {
					// Returning from PAUSE backdates the start by 10 ticks instead of restarting
					// the timing.
					stepStartTick = tickCount - 10;
				} else {
					stepStartTick = tickCount;
				}
				// Ride start: going down a floor or staying on it begins at the right (128, 48);
				// going up begins at the left (0, 87).
				rideX = previousFloor >= floor ? 128 : 0;
				rideY = previousFloor >= floor ? 48 : 87;	
				lightningOn = false;
				break;
			case BOOK_VIEW:
				if (previousState == PAUSE) {
					// From pause, 20 makes paint compute panelHalfHeight 400, so the book reopens
					// fully at once; otherwise the panel grows 20 px per tick from 0.
					stepStartTick = 20;
				} else {
					panelHalfHeight = 0;
					stepStartTick = 0;
				}
				lightningOn = false;
				flashPending = false;
				break;
			case MAP_VIEW:
				lightningOn = false;
				flashPending = false;
				// The map opens centred on the player.
				centerMap();
				break;
			case CUTSCENE:
				// Outside cutscenes 0, 3, 6 and 7 the inventory strip snaps to its target.
				if (subState != 0 && subState != 3 && subState != 6 && subState != 7) {
					stripOffset = stripTargetOffset;
				}
				// Player and camera steps become 6 px.
				MOVE_STEP = 6;
				selectionTick = -1;
				noticeEndTick = -1;
				break;
			case PAUSE:
				// Menus open on their first entry.
				menuIndex = 0;
				break;
			case GUIDE:
				guidePage = "Выбирайтесь из особняка и боритесь со злом. Найдите все ключи и предметы, чтобы "
					+ " разобраться в чем дело, и вернуть Анне потерянную память.\n"
					+ "\n" + "2/Вверх: Двигаться вверх," + "\n" + "8/ Вниз: Двигаться вниз" + "\n"
					+ "4/Влево: Двигаться влево" + "\n" + "6/ Вправо: Двигаться вправо" + "\n"
					+ "5/Огонь: Освободиться от нападения / Поиск" + "\n" + "\n"
					+ "*: Предыдущий предмет" + "\n" + "#: Следующий предмет" + "\n"
					+ "0: Использовать предмет / Использовать ловушку" + "\n" + "\n"
					+ "Левая софт клавиша: Назад в главную меню" + "\n" + "Правая софт клавиша: Пауза";
				// Guide text wrapped to 98 px and shown from the top.
				textLines = smallFont.wrapText(guidePage.toCharArray(), 98);
				textLineCount = textLines.length;
				firstLine = 0;
				break;
			case GAME_OVER:
				menuIndex = 0;
				break;
			case ENDING:
				String endingPage;
				// The ending music is chosen by scrollEnding on the tick 15 after stepStartTick.
				if (previousState == PAUSE) {
					// Returning from PAUSE backdates the start by 30 ticks and keeps firstLine,
					// so the scroll position survives the menu.
					stepStartTick = tickCount - 30;
				} else {
					stepStartTick = tickCount;
					firstLine = 0;
				}
				endingPage = null;
				// good ending only when all five marked entries are negative
				if (GameData.itemTypes[56] < 0 && GameData.itemTypes[57] < 0
					&& GameData.itemTypes[58] < 0 && GameData.itemTypes[59] < 0
					&& GameData.itemTypes[60] < 0) 
				{
					endingPage = "\nАнна благополучно выбралась из особняка.\nЕё память освободилась от её трагического прошлого в кораблекрушении.\nОна не могла поверить, что она осталась в живых. Анна стала более общительной и старается " +
								 " не подвергать свою жизнь опасности.\nОна всё ещё не могла верить её нереальному приключению в особняке..., а особняк больше никто не видел!\n\n   Спасибо за Игру!";
				} else {
					endingPage = "\nАнна запуталась в своих мыслях о её прошлом, настоящем и будущем.\nОна теряет память утром и восстанавливает ночью.\nЕё страдание продолжается каждый день.\nАнна была заперта в особняке и не могла уйти....навсегда.\n\n   Спасибо за Игру!";
				}
				textScrollY = smallSpacing;
				// Wrapped to 118 px; drawEnding shows two lines at a time.
				textLines = smallFont.wrapText(endingPage.toCharArray(), 118);
				textLineCount = textLines.length;
				break;
			case CREDITS:
				firePressed = false;
				textScrollY = smallSpacing;
				String creditPage = "Авторы\n"
						+ "\n"
						+ "Перевод: Oleg Sidorov.\n"
						+ "Редактирование перевода, графика, шрифт: Pavel Orlov\n"
						+ "Отдельное спасибо за помощь Greyfox{у.\n"
						+ "Sample Loc Group\n"
						+ "\n"
						+ "Publisher & Developer:\n"
						+ "Acme Games\n"
						+ "\n"
						+ "Game Design:\n"
						+ "Alex Carter\n"
						+ "\n"
						+ "Game Development:\n"
						+ "Ben Harris\n"
						+ "Clara Miles\n"
						+ "Dan Reed\n"
						+ "\n"
						+ "Graphic Design:\n"
						+ "Alex Carter\n"
						+ "Eva Stone\n"
						+ "\n"
						+ "Music:\n"
						+ "Frank Hale\n"
						+ "\n"
						+ "Script:\n"
						+ "Grace Lowe\n"
						+ "\n"
						+ "\n"
						+ "Thank you for playing.\n"
						+ "Acme Games ( c ) 2007.";
				textLines = smallFont.wrapText(creditPage.toCharArray(), 98);
				textLineCount = textLines.length;
				// The credits restart from the top unless they are being resumed from a pause.
				if (previousState == PLAY || previousState == CUTSCENE
						|| previousState == ENDING) 
				{
					firstLine = 0;
				}
				break;
			case MESSAGE:
				lightningOn = false;
				selectionTick = -1;
				// The auto-advance is cancelled only if still in the future; noticeInterrupted makes leaving
				// MESSAGE restart it, except when it came from CUTSCENE.
				if (noticeEndTick - tickCount > 0) {
					noticeEndTick = -1;
					if (previousState != CUTSCENE) {
						noticeInterrupted = true;
					}
				}
				break;
			default:
				break;
		}
		// Assigned last, after both the exit and the entry work.
		this.state = newState;
	}


	private void setPlayerState(int newPlayerState) {
		switch (newPlayerState) {
			case 0:
				// playerState is updated after the switch, so this tests the previous one.
				if (playerState == 3) {
					// Leaving a hold resets the caption and grants 30 ticks of grace.
					captionProgress = 0;
					invulnerableUntil = tickCount + 30;
				}
				// Resets animation 31 to frame 3 and recomputes the companion point for it.
				Sprites.currentFrames[31] = 3;
				computeDrawPosition();
				break;
			case 1:
				Sprites.currentFrames[31] = 3;
				// Entering the walk state takes the first step at once.
				updateWalk();
				break;
			case 3:
				// A hold resets the escape meter to 50 and cancels a trap that is still being set
				// up.
				escapeProgress = 50;
				if (tickCount < activateTick) {
					clearTrap();
				}
				break;
			case 5:
				// Dying removes the trap.
				clearTrap();
				break;
			case 6:
				Sprites.currentFrames[33] = 0;
				// Game over goes to its menu.
				setState(GAME_OVER);
				break;
			default:
				break;
		}
		// Assigned last, so the cases above can read the previous playerState.
		playerState = newPlayerState;
	}


	private void updateTrap() {
		int progress;
		// trapSpringTick is -1 after clearTrap, which means there is no active trap.
		if (trapSpringTick == -1) {
			return;
		}
		// still setting up: show remaining set-up time as a percentage
		if (tickCount <= activateTick) {
			// Remaining set-up as a percentage: with 20 set-up ticks and 5 left, progress is 25,
			// so the yellow caption bar shrinks to 0 at activation.
			progress = (activateTick - tickCount) * 100 / trapSetupTicks;
			setCaption(progress, "Установка ловушки", 0x00ffff00);
			return;
		}
		// The animation runs from the spring tick until it finishes.
		if (tickCount >= trapSpringTick && animating) {
			int sprite = -1;
			switch (trapType) {
				case 5:
					sprite = 0;
					break;
				case 6:
					sprite = 1;
					break;
				case 7:
					sprite = 2;
					break;
				default:
					break;
			}
			if (tickCount == trapSpringTick) {
				// On the spring tick the animation restarts from its first frame.
				Sprites.clearSprite(sprite);
			} else if (Sprites.finished[sprite]) {
				// When it finishes, the trap is removed and its animation reset.
				clearTrap();
				Sprites.currentFrames[sprite] = 0;
				animating = false;
			} else {
				Sprites.updateAnimation(sprite, false);
			}
			short frame;
			// A frame has a hit box only when its frameIds range is non-empty, that is, when the
			// next entry is larger; the first entry of the range is used.
			if ((frame = Sprites.frameIds[Sprites.frameStarts[sprite]
					+ Sprites.currentFrames[sprite]]) < Sprites.frameIds[Sprites.frameStarts[sprite]
					+ Sprites.currentFrames[sprite] + 1]) {
				hitLeft = trapX - Sprites.animAnchorX[sprite] + Sprites.frameX[frame];
				hitRight = hitLeft + Sprites.frameWidths[frame];
			}
			// Frame 8 of the type 5 trap has no hit band.
			if (sprite == 0 && Sprites.currentFrames[sprite] == 8) {
				hitRight = -1;
				hitLeft = -1;
			}
		}
	}


	private void clearTrap() {
		// -1 is the "no trap" value that every field here shares, and updateTrap tests for it in
		// trapSpringTick.
		trapY = -1;
		trapX = trapY;
		trapSpringTick = trapY;
		hitRight = trapY;
		hitLeft = trapY;
	}


    private void moveUnits() {
        // Units stand still during tutorial steps 0, 8 and 9 and during the listed cutscenes,
        // including the message boxes those cutscenes open.
        if((state==CUTSCENE||state==MESSAGE)&&subState==0&&(actionCounters[0]==0||actionCounters[0]==9||actionCounters[0]==8)) {

        }else
            if((state==CUTSCENE||state==MESSAGE)&&(subState==9||subState==1||subState==3||subState==10||subState==4||subState==6||subState==7||subState==11||subState==12||subState==13)){

            }else{
                int unit=GameData.roomUnitStarts[mapIndex];
                // unitIdx indexes the three-slot per-unit arrays (unitAwake, unitTargetX, unitTargetY,
                // facingLeft, unitFrames), so one map's range in roomUnitStarts may hold at most three
                // units.
                int unitIdx=0;
                while(unit<GameData.roomUnitStarts[mapIndex+1]){
                    // On floor 1 a unit moves only once it is awake.
                    if(!(floor==1&&!unitAwake[unitIdx])){
                        // Units in floor 0 map 7 are held in wandering: they never chase, grab or
                        // take trap hits.
                        if(floor==0&&mapIndex==7&&(GameData.unitStates[unit]!=4&&GameData.unitStates[unit]!=5))
                            GameData.unitStates[unit]=0;
                        int speed=0;
                        switch(GameData.unitStates[unit]) {
                            // Wandering: a unit that sees the player within 64 px on the side it
                            // faces switches to chasing at speed 2 with the player as its target;
                            // otherwise it wanders at speed 1.
                            case 0:
                                if(playerState<=2&&!(floor==0&&mapIndex==7)){
                                    if((GameData.unitX[unit]>playerX&&facingLeft[unitIdx]&&GameData.unitX[unit]<playerX+64)||(GameData.unitX[unit]<playerX&&!facingLeft[unitIdx]&&GameData.unitX[unit]>playerX-64)){
                                        GameData.unitStates[unit]=1;
                                        // The chase target is the player's x, clamped to the room.
                                        unitTargetX[unitIdx]=playerFacingLeft?max(0,playerX):min(GameData.roomWidths[mapIndex],playerX);
                                        unitTargetY[unitIdx]=playerY;
                                        speed=2; break;
                                    }
                                }
                                if(GameData.unitX[unit]==unitTargetX[unitIdx]&&GameData.unitY[unit]==unitTargetY[unitIdx]){
                                    // This picks a new wander point. x is a
                                    // ScreenRouter.randomInt(42) offset from a window start clamped
                                    // to 0..roomWidths-42, so a unit at x 100 on a 300-wide map
                                    // gets 79 + random(42). y restarts at 75 + random(25).
                                    unitTargetX[unitIdx] =ScreenRouter.randomInt(42)+min(max(GameData.unitX[unit]-21,0),GameData.roomWidths[mapIndex]-42);
                                    unitTargetY[unitIdx]=75+ScreenRouter.randomInt(25);
                                }
                                speed= 1; break;
                            case 1:
                                // From playerState 3 on, a chasing unit drops back to wandering but
                                // still moves at speed 2 this tick.
                                if(playerState>=3)
                                    GameData.unitStates[unit]=0;
                                if(GameData.unitX[unit]==unitTargetX[unitIdx]&&GameData.unitY[unit]==unitTargetY[unitIdx]){
                                    unitTargetX[unitIdx] =playerFacingLeft?max(0,playerX):min(GameData.roomWidths[mapIndex]-16,playerX);
                                    unitTargetY[unitIdx]=playerY;
                                }
                                speed= 2; break;
                            case 2:
                                unitTargetX[unitIdx] =GameData.unitX[unit];
                                unitTargetY[unitIdx]=GameData.unitY[unit];
                                // A grabbing unit targets its own position, and it is released to
                                // knockback only while playerState is at most 2 or equal to 5.
                                if(playerState<=2){
                                    GameData.unitStates[unit]=3;
                                    unitFrames[unitIdx]=0;
                                }
                                if(playerState==5){
                                    GameData.unitStates[unit]=3;
                                    unitFrames[unitIdx]=0;
                                }break;
                            case 3:
                                GameData.unitX[unit]=(short)(facingLeft[unitIdx]?min(GameData.roomWidths[mapIndex],GameData.unitX[unit]+4):max(0,GameData.unitX[unit]-4));
                                break;
                            case 4: if(tickCount>cooldownUntil){
                                GameData.unitStates[unit]=5;
                                // Reaching state 5 also clears this unit's GameData.unitEnabled slot,
                                // which is offset by floorUnitStarts[floor].
                                GameData.unitEnabled[GameData.floorUnitStarts[floor]+unit]=false;
                            } break;
                        }
                        if(floor==2&&mapIndex==2)speed<<=1;
                        if(trapSpringTick!=-1&&GameData.unitStates[unit]<=3&&!(floor==0&&mapIndex==7)){
                            byte hitOffsetX=0;
                            switch(trapType){
                                // hitOffsetX is an x offset added to the unit before the hit test. Its
                                // size is 2, 5 or 12 px for actionTypes 5, 6 and 7, and its sign
                                // follows facing.
                                case 5:hitOffsetX=(byte)(facingLeft[unitIdx]?2:-2) ;break;
                                case 6:hitOffsetX=(byte)(facingLeft[unitIdx]?-5:5);break;
                                case 7:hitOffsetX=(byte)(facingLeft[unitIdx]?12:-12);  break;
                            }
                            // Once an trapType 7 has passed trapSpringTick without animating, units
                            // stop taking hits. Touching the item box instead starts the animation
                            // and moves trapSpringTick one tick ahead.
                            if(!(trapType==7&&tickCount>trapSpringTick&&!animating)){
                                // A hit needs x within hitLeft..hitRight widened by 10 px on each
                                // side (no margin for trapType 6) and y within half the item
                                // height. On floor 2 only trapType 7 hits.
                                if(tickCount>=trapSpringTick&&animating&&GameData.unitX[unit]+hitOffsetX+(trapType==6?0:10)>=hitLeft&&GameData.unitX[unit]+hitOffsetX-(trapType==6?0:10)<=hitRight&&abs(GameData.unitY[unit]-trapY)<trapHeight/2&&!(floor==2&&trapType!=7)){
                                    SoundManager.play(3,false);
                                    if(GameData.unitStates[unit]==2)
                                        setPlayerState(0);
                                    GameData.unitStates[unit]=4;
                                    cooldownUntil=tickCount+10;
                                }
                            }
                            else
                            if(abs(GameData.unitX[unit]+hitOffsetX-trapX)<trapWidth/2&&abs(GameData.unitY[unit]-trapY)<trapHeight/2){
                                animating= true;
                                trapSpringTick=tickCount+1;
                            }
                        }
                        switch(GameData.unitStates[unit]){
                            case 0:
                            case 1:
                                // This only ever sets moveLocked, once any wandering or chasing
                                // unit is within 80 px of playerX. Nothing here clears it.
                                moveLocked|=abs(GameData.unitX[unit]-playerX)<80&!moveLocked;
                                if(tickCount<=invulnerableUntil){ //отступ
                                    unitTargetX[unitIdx] =playerFacingLeft?max(0,playerX-15):min(GameData.roomWidths[mapIndex]-16,playerX+15);
                                    unitTargetY[unitIdx]=playerY;
                                }
                                // Each axis moves toward the held point by at most speed per tick.
                                // With held x 100 and speed 2, a unit at 95 gets stepX = 2 and a unit
                                // at 101 gets stepX = -1.
                                int stepX=unitTargetX[unitIdx] <=GameData.unitX[unit]? max(unitTargetX[unitIdx] -GameData.unitX[unit],-speed): min(unitTargetX[unitIdx] -GameData.unitX[unit],speed);
                                int stepY=unitTargetY[unitIdx]<=GameData.unitY[unit]? max(unitTargetY[unitIdx]-GameData.unitY[unit],-speed): min(unitTargetY[unitIdx]-GameData.unitY[unit],speed);
                                GameData.unitX[unit]+=stepX;
                                GameData.unitY[unit]= max(75,min(GameData.unitY[unit]+stepY,100))+ScreenRouter.randomInt(2)-1;

                                if(stepX!=0) facingLeft[unitIdx]=stepX<0;

                                // A grab needs the player within 16 px in x and 5 px in y, after
                                // invulnerableUntil, while playerState is at most 2.
                                if(playerState<=2&&tickCount>invulnerableUntil&&!(floor==0&&mapIndex==7)&& (playerX<GameData.unitX[unit]+16&&playerX>GameData.unitX[unit]-16&& playerY<GameData.unitY[unit]+5&& playerY>GameData.unitY[unit]-5)){ //cause damage
                                    GameData.unitStates[unit]=2;
                                    unitFrames[unitIdx] =0;
                                    // The unit snaps 25 px to the player's left if it was on the
                                    // left and playerX-10 is not negative, or if it was on the
                                    // right but playerX+10 is past the map width. Otherwise it
                                    // snaps 25 px to the right.
                                    if(GameData.unitX[unit]<playerX&&playerX-10>=0||GameData.unitX[unit]>=playerX&&playerX+10>GameData.roomWidths[mapIndex]){
                                        GameData.unitX[unit]=(short)(playerX-25);
                                        GameData.unitY[unit] = playerY-2;
                                        facingLeft[unitIdx]=false;
                                    }else{
                                        GameData.unitX[unit] =(short)(playerX+25);
                                        GameData.unitY[unit] = playerY-2;
                                        facingLeft[unitIdx]=true;
                                    }
                                    playerFacingLeft=!facingLeft[unitIdx];
                                    updatePlayerBox();
                                    computeDrawPosition();
                                    setPlayerState(3);
                                }

                                if(stepX!=0||stepY!=0){
                                    unitFrames[unitIdx]++;
                                    if(unitFrames[unitIdx]==Sprites.frameStarts[37]-Sprites.frameStarts[36]) unitFrames[unitIdx] =0;
                                }
                                break;
                            case 2:
                                unitFrames[unitIdx]++;
                                if(unitFrames[unitIdx]==Sprites.frameStarts[35]-Sprites.frameStarts[34])
                                    unitFrames[unitIdx] =0;
                                break;
                            case 3:
                                unitFrames[unitIdx]++;
                                if(unitFrames[unitIdx]==Sprites.frameStarts[38]-Sprites.frameStarts[37]){
                                    unitFrames[unitIdx] =0;
                                    GameData.unitStates[unit]=0;
                                }
                                break;
                        }

                        if(floor==0&&mapIndex==2&&isRoomCleared()&&GameData.itemTypes[4]>0){
                            handleFoundItem((byte) 4);
                            handleFoundItem((byte) 5);
                            openDoorPair(5);
                            showNotice("Вы нашли Ключ 106 и Ключ 107!");
                        } else
                        if(floor==1&&mapIndex==3&&isRoomCleared()&&!GameData.doorOpen[30]){
                            openDoorPair(32);
                            openDoorPair(36);
                        }else if(floor==1&&mapIndex==13&&isRoomCleared()&&!GameData.doorOpen[54]){
                            openDoorPair(54);
                            showNotice("Комната 215 открыта.");
                        }else if(floor==1&&mapIndex==8&&isRoomCleared()&&!GameData.doorOpen[42]){
                            openDoorPair(42);
                            if(door44WasOpen)
                                openDoorPair(44);
                        }else if(floor==2&&mapIndex==3&&isRoomCleared()&&!GameData.doorOpen[62]){
                            openDoorPair(62);
                            openDoorPair(63);
                        }else
                        if(floor==2&&mapIndex==0){
                            // The warning is shown only for the first grab while trapWarningPending is
                            // set.
                            if(GameData.unitStates[unit]==2&&trapWarningPending){
                                messageTimer=60;
                                setState(MESSAGE);
                                showMessage("Используйте \"Смертельную Западню\" против мощного зла!",39,0);
                                trapWarningPending=false;
                            }else
                            if(!GameData.doorOpen[58]&&isRoomCleared()){
                                openDoorPair(58);
                                showNotice("Комната 302 открыта!");
                            }
                        }else
                        if(floor==2&&mapIndex==2){
                            if(isRoomCleared()&&actionCounters[7]==-1)
                                beginAction((byte) 7);
                        } //end check for kill
                    }
                    // Both counters advance even for units skipped on floor 1, which keeps unitIdx
                    // equal to the unit's offset from roomUnitStarts[mapIndex].
                    unit++; unitIdx++;
                }
            }
    }


    private void updateBoss(){
        if(bossX==-1||bossY==-1){
            bossX=bossTargetX=GameData.roomWidths[mapIndex]/2;
            bossY=bossTargetY=81;
        }
        bossX+=bossMovingLeft?-4:4;
        bossY+=bossTargetY<=bossY?-1:1;
        if(abs(bossTargetY-bossY)<=1) bossTargetY=75+ScreenRouter.randomInt(25);
        if(abs(bossTargetX -bossX)<=4) bossMovingLeft =!bossMovingLeft;
        if(abs(bossTargetX -bossX)<=4) bossTargetX = max(0,min(bossX +(ScreenRouter.randomInt(200)*(bossMovingLeft ?-1:1)),GameData.roomWidths[mapIndex]));
        if(!isRoomCleared()){
            Sprites.updateAnimation(38,false);
        }
        else{
            bossMovingLeft =(bossTargetX =GameData.roomWidths[mapIndex]/2)<bossX;
            Sprites.updateAnimation(38,false);
            if(abs(bossTargetX -bossX)<=4)
                beginAction((byte) 8);
        }
        if(trapSpringTick!=-1){
            if(trapType==7&&tickCount>trapSpringTick&&!animating){
                if(abs(bossX-trapX)<trapWidth/2&&abs(bossY-trapY)<trapHeight/2){
                    animating= true;
                    trapSpringTick=tickCount+1;
                }
            }else
            if(animating&&bossX>=hitLeft&&bossX<=hitRight&&abs(bossY-trapY)<trapHeight/2&&!(floor==2&&trapType!=7)&&!bossHurt){
                SoundManager.play(3,false);
                bossHealth--;
                // Setting bossHurt blocks further hits. Only drawBoss clears it once tickCount passes
                // bossHurtUntil; drawScene draws the boss in its room, and paint in subState 8.
                bossHurt =true;
                bossHurtUntil=tickCount+10;
                cooldownUntil=tickCount+10;
            }
        }
        if(bossHealth<=0){
            byte count = (byte) (GameData.roomUnitStarts[mapIndex+1]-GameData.roomUnitStarts[mapIndex]);
            for(byte i=0;i<count;i++)
                if(GameData.unitStates[GameData.roomUnitStarts[mapIndex]+i]!=5){
                    GameData.unitStates[GameData.roomUnitStarts[mapIndex]+i]=4;
                }
            playerState=0;
            if(actionCounters[14]==-1) {
                beginAction((byte) 14);
                captionProgress=-1;
                return;
            }
            if(actionCounters[14]>2)
                setState(ENDING);
        }
    }


    // true when every unit of the current map is in state 5
    private boolean isRoomCleared(){
        boolean dead=true;
        byte count = (byte) (GameData.roomUnitStarts[mapIndex+1]-GameData.roomUnitStarts[mapIndex]);
        for(byte i=0;i<count;i++)
            if(GameData.unitStates[GameData.roomUnitStarts[mapIndex]+i]!=5)
                dead=false;
        return dead;
    }


    private void drawEnemies(ImageGraphics g){
        for(int i=0;i<dollX.length;i++){
            // An enemy hangs on a line from the top while playerY is at least 5 px below it. The
            // first enemy to get closer sets the static dollsAttacking flag for all enemies, and nothing
            // here clears it.
            if((playerY -dollY[i])>=5&&!dollsAttacking){
                g.setColorValue(0x6a5a39);
                g.drawLine(dollX[i],0,dollX[i],dollY[i]);
                Sprites.drawAnimation(g,18,dollX[i],dollY[i],0,false);
            }else{
                if(!dollsAttacking) queueFlash(0xffffff);
                dollsAttacking = true;
            }
            if(dollsAttacking){
                if(actionCounters[12]==-1&&tickCount>blinkTime)
                    beginAction((byte) 12);
                // dollX is compared with playerX-cameraX, so it is in screen space. The sprite
                // frame is chosen to face the player.
                if(dollX[i]<playerX -cameraX)
                    Sprites.drawAnimation(g,19,dollX[i],dollY[i]+ScreenRouter.randomInt(4)-2,0,false);
                else
                    Sprites.drawAnimation(g,19,dollX[i],dollY[i]+ScreenRouter.randomInt(4)-2,1,false);
            }
        }
    }


    private void drawBoss(ImageGraphics g){
        if(isRoomCleared()&&abs(bossTargetX - bossX)<=4){
            Sprites.drawAnimation(g,39,bossX -cameraX,bossY,0,false);
            return;
        }
        if(bossHurt){
            if(tickCount>bossHurtUntil)
                bossHurt =false;
            if(tickCount%2==0)
                Sprites.drawAnimation(g,38,bossX -cameraX,bossY, bossMovingLeft ?1:0,false);
        } else if(bossHealth>0)
            Sprites.drawAnimation(g,38,bossX -cameraX,bossY, bossMovingLeft ?1:0,false);
    }


    private void exitToMenu(){
        if(SoundManager.isSoundEnabled())
            SoundManager.play(0,false);
        host.setScreen((byte) 3);
    }


    public final void paint(ImageGraphics g){
        switch(state){
            case CUTSCENE:
            case MESSAGE:
                drawScene(g);
                g.setColorRgb(255,255,255);
                g.drawLine(10,12,10,17);
                g.drawLine(10,12,15,12);
                g.drawLine(118,12,113,12);
                g.drawLine(118,12,118,17);
                g.drawLine(10,88,15,88);
                g.drawLine(10,88,10,83);
                g.drawLine(118,88,118,83);
                g.drawLine(118,88,113,88);
                switch(subState){
                    case 1:
                        if(actionCounters[subState]<4)
                            drawGirl(g,39,0); else
                            drawGirl(g,38,0);
                        break;
                    case 3:
                        if(actionCounters[3]<2) drawGirl(g,39,1);
                        else if(actionCounters[3]<4) drawGirl(g,38,1);
                        else
                            g.drawImage(35,bossX, bossY -10);
                        break;
                    case 4:
                        if(actionCounters[4]<=11) drawGirl(g,39,0);
                        else
                        if(actionCounters[4]<=12) drawGirl(g,38,0);
                        break;
                    case 5:
                        if(actionCounters[5]==4||actionCounters[5]==5&&tickCount%2==0)
                            Sprites.drawAnimation(g,36,playerFacingLeft ?20:108,playerY,playerFacingLeft ?1:0,false);
                        break;
                    case 6:
                        if(actionCounters[subState]<=22) drawGirl(g,39,0);
                        else drawGirl(g,38,0);
                        if(actionCounters[subState]==17){
                            g.resetClip();
                            g.setColorValue(0);
                            String words="Девочка, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"";
                            String[] lines=BookScreen.smallFont.wrapText(words.toCharArray(),128-Sprites.imageWidths[27]-4);
                            int noticeLineCount =lines.length;
                            charIndex =0;
                            int boxHeight=max(noticeLineCount *smallSpacing,Sprites.imageHeights[27]+5);
                            g.setColorValue(0x090909);
                            g.fillRect(0,73,128,boxHeight+15);
                            g.setColorValue(0xffffff);
                            g.drawRect(0,73,127,boxHeight+15-1);
                            Sprites.drawIcon(g,1,27,128-Sprites.imageWidths[27]-5,77);
                            for(int l=0,i=0;i<noticeLineCount &&l<VISIBLE_LINES;i++,l++)
                                BookScreen.smallFont.drawAligned(g,4,77+l*smallSpacing,lines[i],(byte) 0);
                        }
                        break;
                    case 7:
                        if(actionCounters[7]>=3&&actionCounters[7]<=7)
                            drawGirl(g,39,playerFacingLeft?0:1);
                        else if(actionCounters[7]>7)
                            drawGirl(g,38,playerFacingLeft?0:1);
                        if(actionCounters[7]==5||actionCounters[7]==6)
                            g.drawImage(36,playerFacingLeft ?bossX+10:bossX -10,bossY -Sprites.animHeights[39]/2);
                        break;
                    case 8:
                        drawBoss(g);
                        break;
                    case 13:
                        g.setColorValue(0x000000);
                        g.fillCircle(bossX -cameraX-15,bossY-5,playerBox[2]-5,playerBox[3],0,360);
                        Sprites.drawAnimation(g,39,bossX -cameraX,bossY,0,false);
                        break;
                }if(messageShown) drawMessageBox(g);
                break;
            case INTRO:
                drawBackdrop(g);
                g.setColorValue(0x071511);
                g.fillRect(14, 10, 100, 67);
                g.setColorValue(0x6a5a39);
                g.drawRect(14, 10, 100, 67);
                g.setClip(14, 10, 100, 67);
                for(int i=firstLine,l=0;i<textLineCount &&l<VISIBLE_LINES-1;i++,l++) smallFont.drawString(g,16,11+l*smallSpacing+textScrollY,textLines[i]);
                g.drawImage(6,114-Sprites.imageWidths[6]-1,12);
                g.drawImageClipped(6,114-Sprites.imageWidths[6]-1,69-Sprites.imageHeights[6]-2,2);
                break;
            case FLOOR_CHANGE:
                drawTransition(g);
                break;
            case GAME_OVER:
                drawGameOverMenu(g);
                break;
            case PLAY:
                drawScene(g);
                if(messageShown) drawMessageBox(g);
                break;
            case CREDITS:
                drawCredits(g);
                break;
            case ENDING:
                drawScene(g);
                drawEnding(g);
                break;
            case MAP_VIEW:
                drawScene(g);
                drawFloorPlan(g);
                break;
            case PAUSE:
                drawScene(g);
                drawPauseMenu(g);
                break;
            case BOOK_VIEW:
                drawScene(g);
                // panelHalfHeight moves in steps of 20. At 0 and 20 the box grows around y 63 (20
                // gives a 40 px box at y 43). From 40 on, the contents are drawn instead.
                panelHalfHeight =stepStartTick *20;
                if(panelHalfHeight<=33){
                    g.setColorValue(0x071511);
                    g.fillRect(14, 63-panelHalfHeight,100,panelHalfHeight<<1);
                    g.setColorValue(0x6a5a39);
                    g.drawRect(14, 63-panelHalfHeight,100,panelHalfHeight<<1);
                } else{
                    drawPanel(g,true);
                    smallFont.drawAligned(g, 64, 30-smallSpacing-1,statusText, (byte) 1);
                    if(-GameData.itemTypes[slots[selectedSlot]]==4) {
                        if ((chapter == 2 && GameData.itemTypes[20] < 0)
                                || (chapter == 3 && (GameData.itemTypes[48] < 0 || GameData.itemTypes[20] < 0))
                                || (chapter == 4 && (GameData.itemTypes[43] < 0 || GameData.itemTypes[48] < 0 || GameData.itemTypes[20] < 0))) {
                            g.drawImage(19, 16, 30 - smallSpacing + 2);
                        }
                        if ((chapter == 1 && (GameData.itemTypes[43] < 0 || GameData.itemTypes[48] < 0 || GameData.itemTypes[56] < 0 || GameData.itemTypes[57] < 0 || GameData.itemTypes[58] < 0 || GameData.itemTypes[59] < 0 || GameData.itemTypes[60] < 0))
                                || (chapter == 2 && (GameData.itemTypes[48] < 0 || GameData.itemTypes[56] < 0 || GameData.itemTypes[57] < 0 || GameData.itemTypes[58] < 0 || GameData.itemTypes[59] < 0 || GameData.itemTypes[60] < 0))
                                || (chapter == 3 && (GameData.itemTypes[56] < 0 || GameData.itemTypes[57] < 0 || GameData.itemTypes[58] < 0 || GameData.itemTypes[59] < 0 || GameData.itemTypes[60] < 0)))
                            g.drawImageClipped(19, 112 - Sprites.imageWidths[19], 30 - smallSpacing + 2, 1);
                    }
                    if (-GameData.itemTypes[slots[selectedSlot]]== 4&&chapter==4){
                        int x=64-(Sprites.compositeWidths[0]>>1);
                        // Part j is drawn only when itemTypes[56+j] is negative, so parts map in
                        // order onto itemTypes from 56. x centres the composite on 64.
                        for(int i=Sprites.compositeStarts[0],j=0;i<Sprites.compositeStarts[1];i++,j++){
                            if(GameData.itemTypes[56+j]<0)
                                g.drawImage(Sprites.partImages[0+i],x+Sprites.partX[0+i],34+Sprites.partY[0+i]);
                        }
                    }else {
                        g.setClip(14, 30, 100, 67);
                        for(int i=firstLine,l=0;i<textLineCount&&l<VISIBLE_LINES;i++,l++) smallFont.drawString(g,16,30+l*smallSpacing+1,textLines[i]);}
                    if ((chapter != 4||-GameData.itemTypes[slots[selectedSlot]]==21)) {
                        // Scroll arrows appear when lines lie above firstLine, or when more than
                        // VISIBLE_LINES lines remain below it.
                        if (firstLine != 0)
                            g.drawImage(6, 112 - Sprites.imageWidths[6], 32);
                        if (firstLine < textLineCount - VISIBLE_LINES)
                            g.drawImageClipped(6, 112 - Sprites.imageWidths[6], 95 - Sprites.imageHeights[6], 2);
                    }
                }
                break;
        }
    }


    private void drawMessageBox(ImageGraphics gfx) {

        // Stays -1 if messageIconSet is not 0..2, which puts the icon x at 127.
        short iconWidth = -1;
        int boxHeight = smallSpacing * messageLineCount + 4;
        if (messageIcon != -1) {

            if (messageIconSet == 0) {

                iconWidth = Sprites.imageWidths[messageIcon];
                boxHeight = max(smallSpacing * messageLineCount + 4, Sprites.imageHeights[messageIcon] + 5);

            } else
                if (messageIconSet == 1) {

                iconWidth = Sprites.altIconWidth[messageIcon];
                boxHeight = max(smallSpacing * messageLineCount + 4, Sprites.altIconHeight[messageIcon] + 5);

            } else
                if (messageIconSet == 2) {

                iconWidth = Sprites.extraIconWidth[messageIcon];
                boxHeight = max(smallSpacing * messageLineCount + 4, Sprites.extraIconHeight[messageIcon] + 5);

            }
        }
        gfx.setColorValue(0x090909);
        gfx.fillRect(0, 18, 127, boxHeight);
        gfx.setColorValue(0xffffff);
        gfx.drawRect(0, 18, 127, boxHeight);

        if (messageIcon != -1) {
            Sprites.drawIcon(gfx, messageIconSet, messageIcon, 128 - iconWidth - 2, 20);
        }
        gfx.resetClip();

        int row = 0;
        // Stops after messageLineCount names; row counts lines and caps them at 127.
        for (int l = 0; (l < messageLineCount) && ((row < 127)); l++, row++) {
            smallFont.drawAligned(gfx, 4, 20 + row * smallSpacing, messageLines[l], (byte) 0);
        }
    }


    private static void drawPanel(ImageGraphics g, boolean withTitle) {

        g.setColorValue(0x071511);
        g.fillRect(14, 30, 100, 67);
        g.setColorValue(0x6a5a39);

        if (withTitle) {
            // withTitle adds a title strip of smallSpacing + 2 px directly above the panel.
            g.fillRect(14, 30 - smallSpacing - 2, 100, smallSpacing + 2);

            g.drawRect(14, 30 - smallSpacing - 2, 100, smallSpacing + 2);
        }
        g.drawRect(14, 30, 100, 67);
    }


    private void drawBackdrop(ImageGraphics gfx) {

        gfx.setColorValue(0x071511);
        gfx.fillRect(0, 0, 128, 128);

        gfx.drawImage(12, -Sprites.imageWidths[12] + 30, 128 - Sprites.imageHeights[12] - 4);

        gfx.drawImage(13, 98, 128 - Sprites.imageHeights[12] - 4);

        boolean shiftDown = true;
        for (int tileX = Sprites.floorMargin[floor]; tileX < 128 - Sprites.floorMargin[floor]; tileX += Sprites.imageWidths[14]) {

            gfx.drawImage(14, tileX, 128 - Sprites.imageHeights[12] + (shiftDown ? 1 : -1));

            shiftDown = shiftDown ? false : true;
        }

        Sprites.drawAnimation(gfx, 3, 64, 120, 0, false);

        gfx.resetClip();
    }


    private void drawPauseMenu(ImageGraphics gfx) {
        String[] options = {"", "", ""};
        if (!resumeDisabled) {
            options[0] = "Продолжить игру";
            options[1] = "Настройки";
            options[2] = "В главное меню";
        } else {
            options[0] = "Продолжить игру";
        }

        int highlightY = 35 + (smallSpacing - 1) * menuIndex + 2;
        // Repaints the scene once under the menu, then clears the request so later frames skip the
        // full updateAnimation.
        if (exitRequested) {

            exitRequested = false;
            drawScene(gfx);
        }
        gfx.setColorValue(0x071511);
        gfx.fillRect(14, 30, 100, 57);
        gfx.setColorValue(0x6a5a39);
        gfx.drawRect(14, 30, 100, 57);

        int rowColor = 0x6a5a39;
        for (int y = highlightY - 1; y < highlightY - 1 + smallSpacing - 1; y++) {
            gfx.setColorValue(rowColor);
            gfx.fillRect(15, y, 99, 1);
            rowColor += 0x060606;
        }

        for (int option = 0; option < options.length; option++) {
            smallFont.drawAligned(gfx, 64, 35 + (smallSpacing - 1) * option, options[option], (byte) 1);
        }

        String selectLabel = "Выбрать";
        smallFont.drawAligned(gfx, 16, 87 - smallSpacing, selectLabel, (byte) 0);
        gfx.drawImage(19, 18 + smallFont.measureChars(selectLabel.toCharArray()), 87 - Sprites.imageHeights[19] - 2);
    }


    private static void drawGirl(ImageGraphics gfx, int anim, int flip) {
        gfx.setColorValue(0);
        // Shadow sized by playerBox[2..3], drawn 10 px left of and 4 px above the boss point.
        gfx.fillCircle(bossX - 10, bossY - 4, playerBox[2], playerBox[3], 0, 360);
        Sprites.drawAnimation(gfx, anim, bossX, bossY, flip, false);
        gfx.resetClip();
    }


    private void drawFloorPlan(ImageGraphics gfx) {
        drawPanel(gfx, false);

        String floorName = "";
        switch (floor) {
            case 0:
                floorName = "1-ый Этаж";
                break;
            case 1:
                floorName = "2-ой Этаж";
                break;
            case 2:
                floorName = "3-ий Этаж";
                break;
        }

        String roomName = new StringBuffer().append("Комната ").append((floor + 1) * 100 + mapIndex + 1).toString();

        bigFont.drawString(gfx, 19, 33, "M");

        smallFont.drawString(gfx, 109 - smallFont.measureString(floorName), 30, floorName);
        smallFont.drawString(gfx, 109 - smallFont.measureString(roomName), 40, roomName);

        gfx.setColorValue(0xffffff);
        // Clips the minimap to its 90x37 panel so the mapScrollX/mapScrollY scroll cannot draw outside
        // it.
        gfx.setClip(19, 55, 90, 37);

        for (int room = 0; room < GameData.floorRoomCounts[floor]; room++) {
            if (GameData.roomVisitTicks[GameData.floorRoomStarts[floor] + room] != 0) {

                int roomX = mapScrollX + 19 + GameData.roomPlanX[GameData.floorRoomStarts[floor] + room] / 20;
                int roomY = mapScrollY + 55 + GameData.roomPlanY[GameData.floorRoomStarts[floor] + room];

                gfx.setColorValue(0xffffff);

                gfx.drawRect(roomX, roomY, GameData.roomWidths[room] / 20, 5);

                for (int l = GameData.roomDoorStarts[room]; l < GameData.roomDoorStarts[room + 1]; l++) {

                    byte doorId = Sprites.actionParams[Sprites.actionStarts[GameData.doorTiles[l]]];
                    short entryX = GameData.doorEntryX[doorId];

                    gfx.setColorValue(GameData.doorOpen[doorId] ? 0xff : 0xff0000);

                    switch (Sprites.objectIds[GameData.doorTiles[l]]) {
                        case 29: // '\035'
                            gfx.drawLine(roomX + entryX / 20 - 1, roomY, roomX + entryX / 20 + 1, roomY);
                            break;

                        case 4: // '\004'
                            gfx.drawLine(roomX + entryX / 20 - 1, roomY + 5, roomX + entryX / 20 + 1, roomY + 5);
                            break;

                        case 5: // '\005'
                            gfx.drawLine(roomX, roomY + 1, roomX, roomY + 4);
                            break;

                        case 6: // '\006'
                            gfx.drawLine(roomX + GameData.roomWidths[room] / 20, roomY + 1, roomX + GameData.roomWidths[room] / 20, roomY + 4);
                            break;
                    }
                }

            }
        }

        gfx.resetClip();
        gfx.setColorValue(0xffffff);
        gfx.drawRect(19, 55, 90, 37);

        gfx.setColorValue(0xffff00);
        // Player position, room x plus playerX, at the same 1:20 scale. It is shifted 2 px left to
        // centre the 3 px dot.
        gfx.fillCircle((19 + ((GameData.roomPlanX[GameData.floorRoomStarts[floor] + mapIndex]) + playerX) / 20) + mapScrollX - 2, 55 + GameData.roomPlanY[GameData.floorRoomStarts[floor] + mapIndex] + mapScrollY, 3, 3, 0, 360);
    }


    private void drawScene(ImageGraphics gfx) {

        if (flashPending) {
            flashPending = false;
            switch (flashColor) {
                case 0xffffff:
                    gfx.setColorRgb(255, 255, 255);
                    break;

                case 1: // '\001'
                    gfx.setColorRgb(255, 0, 0);
                    break;
            }
            gfx.fillRect(0, 0, 128, 128);
            return;
        }

        if (lightningOn) {
            // While lightningOn, the fill is tinted except on tick lightningTick. The background, shadows
            // and status area below y 100 are also left out.
            gfx.setColorValue(lightningTick != tickCount ? 0xe5e5ff : 0xffffff);
        } else {
            gfx.setColorValue(0x071511);
        }
        gfx.fillRect(0, 0, 128, 128);

        if (!lightningOn) {

            if (floor == 2) {
                drawBackground(gfx, (byte) 2);
            } else {
                drawBackground(gfx, (byte) 1);
            }
        }

        drawMap(gfx);

        if (!lightningOn) {

            gfx.resetClip();

            gfx.setColorRgb(0, 0, 0);

            if (playerState == 6 || playerState == 5) {
                gfx.fillCircle(playerBox[0] - cameraX + (playerFacingLeft ? -playerBox[2] : 0), playerBox[1], playerBox[2] << 1, playerBox[3], 0, 360);
            } else {
                gfx.fillCircle(playerBox[0] - cameraX, playerBox[1], playerBox[2], playerBox[3], 0, 360);
            }

            for (int i = 0; i < GameData.roomUnitStarts[mapIndex + 1] - GameData.roomUnitStarts[mapIndex]; i++) { // Рисуем эллипсы под объектами
                if (GameData.unitStates[GameData.roomUnitStarts[mapIndex] + i] == 5) {
                    continue;
                }

                if ((floor == 1) && (!unitAwake[i] || (unitAwake[i] && wakeFrames[i] == 0))) {
                    gfx.fillCircle((GameData.unitX[GameData.roomUnitStarts[mapIndex] + i] - Sprites.animWidths[36] / 2) - cameraX + (facingLeft[i] ? -18 : 5), GameData.unitY[GameData.roomUnitStarts[mapIndex] + i] - 4, 55, playerBox[3], 0, 360);
                } else {
                    gfx.fillCircle((GameData.unitX[GameData.roomUnitStarts[mapIndex] + i] - Sprites.animWidths[36] / 2) - cameraX + (facingLeft[i] ? 5 : 5), GameData.unitY[GameData.roomUnitStarts[mapIndex] + i] - 2, 35, playerBox[3], 0, 360);
                }
            }

            if ((floor == 2) && (mapIndex == 5) && bossHealth > 0) { // Черный круг под маркером в шестой комнате 3-го этажа
                gfx.fillCircle(bossX - 10 - cameraX, bossY - 4, playerBox[2], playerBox[3], 0, 360);
            }

            if (trapSpringTick != -1 && tickCount > activateTick) {
                gfx.resetClip();
                gfx.setColorValue(0xffffff);
                gfx.fillCircle(trapX - trapWidth / 2 - cameraX, trapY - trapHeight / 2, trapWidth, trapHeight, 0, 360);
            }
        }

        for (int j = 0; j < roomUnitCount + 2 + 1; j++) {

            if (drawOrder[j] < roomUnitCount) {
                if (drawOrder[j] == -1) {
                    break;
                }
                int roomUnit = drawOrder[j];

                int appearFrames = Sprites.frameStarts[36] - Sprites.frameStarts[35];

                if (floor == 1) {
                    if (unitAwake[roomUnit]) {
                        if (wakeFrames[roomUnit] == appearFrames - 1) {
                            drawUnit(gfx, drawOrder[j]);
                        } else if (GameData.unitStates[GameData.roomUnitStarts[mapIndex] + roomUnit] != 5 && GameData.unitStates[GameData.roomUnitStarts[mapIndex] + roomUnit] != 4) {
                            Sprites.drawAnimationFrame(gfx, 35, wakeFrames[roomUnit], GameData.unitX[GameData.roomUnitStarts[mapIndex] + roomUnit] - cameraX, GameData.unitY[GameData.roomUnitStarts[mapIndex] + roomUnit], facingLeft[roomUnit] ? 0 : 1, false);
                        }
                    } else if (GameData.unitStates[GameData.roomUnitStarts[mapIndex] + roomUnit] != 5 && GameData.unitStates[GameData.roomUnitStarts[mapIndex] + roomUnit] != 4) {
                        Sprites.drawAnimationFrame(gfx, 35, wakeFrames[roomUnit], GameData.unitX[GameData.roomUnitStarts[mapIndex] + roomUnit] - cameraX, GameData.unitY[GameData.roomUnitStarts[mapIndex] + roomUnit], facingLeft[roomUnit] ? 0 : 1, false);
                    }
                } else {
                    drawUnit(gfx, drawOrder[j]);
                }
            } else if (drawOrder[j] == roomUnitCount) {
                drawPlayerSprite(gfx, false);

                if (flyingItem != -1) {

                    gfx.resetClip();
                    gfx.drawImage(flyingItemImage, flyingItemX - Sprites.imageWidths[flyingItemImage] / 2, flyingItemY);
                }
            } else if (drawOrder[j] == roomUnitCount + 1) {

                if (trapSpringTick != -1) {
                    gfx.resetClip();
                    if (tickCount >= trapSpringTick && animating) {
                        switch (trapType) {
                            case 5: // '\005'
                                Sprites.drawAnimation(gfx, 0, trapX - cameraX, trapY, 0, false);
                                break;

                            case 6: // '\006'
                                Sprites.drawAnimation(gfx, 1, trapX - cameraX, trapY, 0, false);
                                break;

                            case 7: // '\007'
                                Sprites.clipRect[0] = (trapX - cameraX) - Sprites.animAnchorX[2];
                                Sprites.clipRect[1] = (trapY - Sprites.animAnchorY[2]) - 20;
                                Sprites.clipRect[2] = Sprites.animWidths[2];
                                Sprites.clipRect[3] = (Sprites.animHeights[2] / 4) + 20;
                                Sprites.drawAnimation(gfx, 2, trapX - cameraX, trapY, 0, true);
                                gfx.resetClip();

                                break;
                        }

                    }
                }
            } else {
                if ((floor == 2) && (mapIndex == 5) && (state != CUTSCENE || subState != 13) && (state != MESSAGE) && (state != ENDING)) { // 3-ий этаж, шестая комната
                    drawBoss(gfx);
                }
            }
        }

        // The text box is hidden while a caption bar is showing, after noticeEndTick has passed,
        // or in state 12.
        if (captionProgress <= 0 && noticeEndTick >= tickCount && state != MESSAGE) {

            gfx.resetClip();
            gfx.setColorValue(0x586059);

            gfx.fillRect(0, 0, 128, 2 + smallSpacing * noticeLineCount);

            for (int line = 0; line < noticeLineCount; line++) {

                smallFont.drawAligned(gfx, 64, 1 + line * smallSpacing, noticeLines[line], (byte) 1);
            }
        }

        if (blinkTime >= tickCount) {

            switch (roomLabelStyle) {
                case 1: // '\001'
                    Sprites.clipRect[0] = 0;
                    Sprites.clipRect[2] = 128;
                    Sprites.clipRect[3] = 1;

                    int elapsed = (25 - blinkTime) + tickCount;

                    for (int row = 0; row < elapsed; row++) {

                        Sprites.clipRect[1] = row + 44;
                        if (row + elapsed < wobbleCurve.length) {
                            Sprites.drawClipped(gfx, 5, 64 + wobbleCurve[row + elapsed] / 5, 44, (byte) 1, Sprites.clipRect, frameCount, labelOffsets, nameBytes);
                        } else {
                            Sprites.drawClipped(gfx, 5, 64, 44, (byte) 1, Sprites.clipRect, frameCount, labelOffsets, nameBytes);
                        }
                    }

                    if (blinkTime - tickCount < 25) {
                        Sprites.drawAnimation(gfx, 7, 64, 64, 0, false);
                    }
                    break;

                case 2: // '\002'
                    bigFont.drawAligned(gfx, 64, 12, roomLabel, (byte) 1);

                    Sprites.drawAnimation(gfx, 7, 64, 30, 0, false);
                    break;
            }
        }

        if (captionProgress > 0) {

            gfx.resetClip();

            gfx.setColorValue(0x6a5a39);
            gfx.fillRect(39, 5, 50, 5);

            gfx.setColorValue(captionColor);
            // captionProgress 0..100 maps onto the 50 px bar; for example captionProgress 60 fills 30 px.
            gfx.fillRect(39, 5, captionProgress >> 1, 5);

            smallFont.drawAligned(gfx, 64, 10, caption, (byte) 1);
        }

        if (dollsMoved) {

            drawEnemies(gfx);
            dollsMoved = false;
        }

        if (lightningOn) {
            gfx.resetClip();

            gfx.setColorValue(0x071511);
            gfx.fillRect(0, 100, 128, 128);
        }

        gfx.resetClip();

        if (energy > 65) {
            gfx.drawImage(16, 2, 128 - Sprites.imageHeights[16]);
        } else if (energy > 30) {
            gfx.drawImage(17, 2, 128 - Sprites.imageHeights[16]);
        } else {
            gfx.drawImage(18, 2, 128 - Sprites.imageHeights[16]);
        }

        gfx.drawImageTransformed(25,
                22,
                128 - Sprites.imageHeights[25] * energy / 100,
                Sprites.imageWidths[20],
                Sprites.imageHeights[25],
                0,
                -(Sprites.imageHeights[25] - Sprites.imageHeights[25] * energy / 100),
                0); // Полоса энергии
        drawInventory(gfx);
    }


    private void drawUnit(ImageGraphics gfx, int roomUnit) {
        int unit = GameData.roomUnitStarts[mapIndex] + roomUnit;

        switch (GameData.unitStates[unit]) {
            case 1: // '\001'
            case 0: // '\0'
                Sprites.drawAnimationFrame(gfx, 36, unitFrames[roomUnit], GameData.unitX[unit] - cameraX, GameData.unitY[unit], facingLeft[roomUnit] ? 0 : 1, false);
                return;

            case 2: // '\002'
                Sprites.drawAnimationFrame(gfx, 34, unitFrames[roomUnit], GameData.unitX[unit] - cameraX, GameData.unitY[unit], facingLeft[roomUnit] ? 0 : 1, false);
                return;

            case 3: // '\003'
                Sprites.drawAnimationFrame(gfx, 37, unitFrames[roomUnit], GameData.unitX[unit] - cameraX, GameData.unitY[unit], facingLeft[roomUnit] ? 0 : 1, false);
                return;

            case 4: // '\004'
                if (tickCount % 2 == 1) {
                    Sprites.drawAnimationFrame(gfx, 36, unitFrames[roomUnit], GameData.unitX[unit] - cameraX, GameData.unitY[unit], facingLeft[roomUnit] ? 0 : 1, false);
                }
                return;
        }
    }


    private void drawPlayerSprite(ImageGraphics gfx, boolean inMirror) {

        // inMirror draws a copy shifted 3 px right and 3 px up.
        int x = playerX - cameraX + (inMirror ? 3 : 0);
        int y = playerY - (inMirror ? 3 : 0);
        switch (playerState) {

            case 0:
            case 1:
            case 2:

                // Reduces to invulnerableUntil < tickCount or an even tick: before invulnerableUntil the
                // sprite blinks on alternate ticks.
                if (invulnerableUntil < tickCount || (invulnerableUntil < tickCount || tickCount % 2 == 0)) {

                    Sprites.drawAnimation(gfx, 31, x, y, playerFacingLeft ? 1 : 0, inMirror);

                    if (dogBlinkStart == -1) {
                        Sprites.drawAnimationFrame(gfx,
                                20,
                                abs(((lastX != playerX) ? 0 : 2) + (animCounter / 6) % 2),
                                companionX - cameraX + (inMirror ? 3 : 0),
                                companionY + (inMirror ? -3 : 0),
                                playerFacingLeft ? 1 : 0,
                                inMirror);
                    } else {
                        if (inMirror) {

                            Sprites.drawAnimationFrame(gfx, 21, abs((playerFacingLeft ? -7 : 0) + Sprites.currentFrames[21]), companionX - cameraX + (inMirror ? 3 : 0), companionY - 5, playerFacingLeft ? 1 : 0, inMirror);
                        } else {
                            Sprites.drawAnimationFrame(gfx, 21, abs((playerFacingLeft ? -7 : 0) + Sprites.currentFrames[21]), companionX - cameraX + (inMirror ? 3 : 0), companionY, playerFacingLeft ? 1 : 0, inMirror);
                        }
                    }
                }
                return;

            case 3:
            case 4:
                Sprites.drawAnimation(gfx, 32, x, y, playerFacingLeft ? 1 : 0, inMirror);
                return;

            case 5:
                Sprites.drawAnimation(gfx, 33, x, y, playerFacingLeft ? 1 : 0, inMirror);
                return;
        }
    }


    private void updateTransition() {
        int elapsed = tickCount - stepStartTick;

        blinkTime = -1;

        if (elapsed <= 10) {
            return;
        }

        if (elapsed <= 10 + 128 / MOVE_STEP) {

            Sprites.updateAnimation(31, false);

            rideX += (previousFloor < floor) ? MOVE_STEP : -MOVE_STEP;
            if (rideX > 65) {
                rideY += (previousFloor < floor) ? -3 : 3;

            }

            return;
        }
        // Fires once the bars have fully opened (elapsed > 45).
        if (elapsed > 10 + 128 / MOVE_STEP + 10) {

            // Starts the 25-tick arrival overlay that drawScene's roomLabelStyle switch reads.
            blinkTime = tickCount + 25;

            setState(PLAY);

            if (floor == 2) { // Прибытие на последний, 3-ий этаж

                messageTimer = 40;

                setState(MESSAGE);

                showMessage("Анна, \"Это - последний этаж. Я больше не могу тратить свое время впустую!\"", 16, 0);

                roomLabelPending = true;
            }
        }
    }


    /**
     * Screen-cover transition for the floor change, timed by ticks since stepStartTick. With MOVE_STEP
     * 5: ticks 0..10 close, ticks 11..35 run the ride (10 + 128/5 = 35), and ticks 36..45 open
     * onto the scene. updateTransition uses the same bounds, so both must change together.
     */
    private void drawTransition(ImageGraphics g) {
        g.setColorValue(0xff060d0f);

        int elapsed;
        // Thirteen bars, 10 px apart, each elapsed px tall; at elapsed = 10 they meet and cover all 128 rows.
        if ((elapsed = tickCount - stepStartTick) <= 10) {
            for (int bar = 0; bar < 13; bar++) {
                g.fillRect(0, bar * 10, 128, elapsed);
            }

            return;
        }
        if (elapsed <= 10 + 128 / MOVE_STEP) {
            g.fillRect(0, 0, 128, 128);

            if ((previousFloor == 0 && floor == 1) || (previousFloor == 1 && floor == 0)) {
                drawBackground(g, (byte) 1);
            } else {
                drawBackground(g, (byte) 2);
            }
            g.drawImage(74, 30, 25);
            g.drawImage(74, 98 - Sprites.imageWidths[74], 25);

            Sprites.drawAnimationFrame(g, 22, tickCount % 5 != 0 ? 4 : 3, 10, 10, 0, false);
            Sprites.drawAnimationFrame(g, 22, tickCount % 5 != 0 ? 4 : 3, 64, 10, 0, false);
            Sprites.drawAnimationFrame(g, 22, tickCount % 5 != 0 ? 4 : 3, 118, 10, 0, false);
            g.drawImage(75, 5, 40);

            // The facing flag and the ±12 offset of animation 20 both follow the ride direction
            // (previousFloor < floor means moving right), so they must change together.
            Sprites.drawAnimation(g, 31, rideX, rideY, previousFloor >= floor ? 1 : 0, false);
            Sprites.drawAnimation(g, 20, rideX + (previousFloor < floor ? 12 : -12), rideY - 28, previousFloor >= floor ? 1 : 0, false);

            int stepX = 60 + Sprites.animWidths[30];

            for (int stepY = 90; stepX < 128 + Sprites.animWidths[30]; stepY -= 16) {
                g.fillRect(stepX - Sprites.animWidths[30], stepY, Sprites.animWidths[30], 128 - stepY);

                Sprites.drawAnimation(g, 30, stepX, stepY, 1, false);
                stepX += Sprites.animWidths[30] - 2;
            }

            return;
        }
        drawScene(g);
        g.setColorValue(0x071511);
        for (int bar = 0; bar < 13; bar++) {
            // The bars shrink as elapsed grows: height 45 - elapsed, so 9 px at elapsed = 36 and 0 px at elapsed = 45,
            // when updateTransition ends the ride.
            g.fillRect(0, bar * 10, 128, 20 + 128 / MOVE_STEP - elapsed);
        }
    }


    /**
     * Fills the whole 128x128 screen, then draws the two menu entries with the selection markers
     * around entry menuIndex, which must be 0 or 1 because it indexes o.
     */
    private void drawGameOverMenu(ImageGraphics g) {
        g.setColorValue(464145);
        g.fillRect(0, 0, 128, 128);

        //Char
        bigFont.drawAligned(g, 64, 64 - Sprites.imageHeights[5] - 5, "G", (byte) 1);

        g.drawImage(20, 14, 64 - Sprites.imageHeights[20]);
        g.drawImageClipped(20, 114 - Sprites.imageWidths[20], 64 - Sprites.imageHeights[20], 1);
        g.drawImage(75, 27, 47);
        g.drawImage(75, 89, 27);

        String[] options = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
                "\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
        // Entries are spaced smallSpacing - 1 pixels apart, one pixel tighter than the text
        // pages.
        for (int i = 0; i < options.length; i++) {
            smallFont.drawAligned(g, 64, 70 + (smallSpacing - 1) * i, options[i], (byte) 1);
        }

        //Selected
        g.drawImage(19, 64 + smallFont.measureString(options[menuIndex]) / 2 + 5, 73 + menuIndex * (smallSpacing - 1));
        g.drawImageClipped(19, 64 - smallFont.measureString(options[menuIndex]) / 2 - 5 - Sprites.imageWidths[19], 73 + menuIndex * (smallSpacing - 1), 1);

        String back = "\u041d\u0430\u0437\u0430\u0434";
        String ok = "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c";
        smallFont.drawString(g, 2, 128 - smallFont.spacing - 1, ok);
        smallFont.drawAligned(g, 126, 128 - smallFont.spacing - 1, back, (byte) 2);
    }


    /**
     * Draws nothing until 20 ticks after stepStartTick, then 10 ticks of stripes, then the framed two-line
     * text. stepStartTick is also written by the moved code in drawMap, so both share this timer.
     */
    private void drawEnding(ImageGraphics g) {

        int flashDt = tickCount - stepStartTick;
        if (flashDt <= 20) return; //Wait 20 ticks, then draw the striped transition for 10 ticks

        if ((flashDt > 20) && (flashDt <= 30)) {
            g.setColorValue(0);
            for (int i = 0; i < 13; i++) {
                g.fillRect(0, i * 10, 128, flashDt - 20);
            }
            return;
        }

        int picture;
        g.setColorValue(464145);
        g.fillRect(0, 0, 128, 128);

        boolean goodEnding = (GameData.itemTypes[56] < 0)
                && (GameData.itemTypes[57] < 0)
                && (GameData.itemTypes[58] < 0)
                && (GameData.itemTypes[59] < 0)
                && (GameData.itemTypes[60] < 0);
        if (!goodEnding) {
            picture = 8;
            g.drawImage(picture, (128 - Sprites.imageWidths[picture]) / 2, 5);
        } else {
            picture = 7;
            g.drawImage(picture, (128 - Sprites.imageWidths[picture]) / 2, 5);
        }

        //Header
        Sprites.drawAnimation(g, 7, 64, 5 + Sprites.animHeights[7], 0, false);

        g.drawImage(22, (128 - Sprites.imageWidths[21]) / 2, 10);

        g.setClip(16, 31, 100, 67);

        // Shows at most two lines starting at firstLine, and fewer if textLineCount is reached first.
        // textScrollY scrolls them vertically.
        for (int i = firstLine, row = 0; i < textLineCount && row < 2; i++, row++) {
            smallFont.drawAligned(g, 64, 108 - (smallSpacing << 1) + 1 + row * smallSpacing + textScrollY, textLines[i], (byte) 1);
        }
    }


    /**
     * The backdrop is drawn first so the text box and frame cover it.
     */
    private void drawCredits(ImageGraphics g) {

        drawBackdrop(g);

        g.setColorValue(464145);
        g.fillRect(14, 30, 100, 40);

        //Header
        Sprites.drawAnimation(g, 7, 64, 5 + Sprites.animHeights[7], 0, false);

        g.drawImage(21, (128 - Sprites.imageWidths[21]) / 2, 10);

        g.setColorValue(6969913);
        g.drawRect(14, 30, 100, 40);

        g.setClip(14, 30, 100, 40);

        for (int i = firstLine, row = 0; i < textLineCount && row < 40 / smallFont.spacing - 1; i++, row++) {
            smallFont.drawString(g, 16, 31 + row * smallSpacing + textScrollY, textLines[i]);
        }
    }


    /**
     * Inventory strip: each slot is 32 px wide and stripOffset is the strip's scroll offset in
     * pixels.
     */
    private void drawInventory(ImageGraphics g) {
        int arrowY = 128 - (Sprites.imageHeights[25] + Sprites.imageHeights[19]) / 2;
        g.setClip(36, 100, 96, 30);

        // Starts one slot before the current one so a slot sliding in from the left is drawn. For
        // example, stripOffset 96 gives slot 3, so drawing starts at slot 2.
        int slot = (stripOffset / 32);
        if (slot != 0) slot--;

        int drawn = 0;
        // When flyingItem is not -1, the last slot is left out of the strip.
        int limit = (flyingItem == -1) ? slotCount : slotCount - 1;

        for (; slot < limit && drawn <= 3; slot++, drawn++) {
            if (slots[slot] >= 0) {
                // Item type codes are stored negated in itemTypes, so the sign is flipped before
                // lookup.
                int type = -GameData.itemTypes[slots[slot]];
                int sId = getSpriteId(type);
                // A slot is centred at 84 + 32*slot - stripOffset; with stripOffset 64, slot 2 is
                // centred at 84.
                g.drawImage(sId, 84 - Sprites.imageWidths[sId] / 2 + (slot << 5) - stripOffset, 104);
            }
        }

        g.resetClip();

        //arr
        g.drawImage(19, 65, arrowY);
        g.drawImageClipped(19, 95, arrowY, 1);
    }


    private static int getSpriteId(int type) {
        int sId = -1;
        switch (type) {
            case 1:
                sId = 34;
                break;
            case 2:
                sId = 35;
                break;
            case 3:
                sId = 36;
                break;
            case 4:
                sId = 33;
                break;
            case 5:
            case 14:
                sId = 37;
                break;
            case 6:
                sId = 38;
                break;
            case 7:
                sId = 39;
                break;
            case 8:
                sId = 49;
                break;
            case 9:
            case 26:
                sId = 41;
                break;
            case 10:
                sId = 42;
                break;
            case 11:
                sId = 45;
                break;
            case 12:
                sId = 40;
                break;
            case 13:
                sId = 46;
                break;
            case 15:
                sId = 47;
                break;
            case 16:
                sId = 28;
                break;
            case 17:
                sId = 26;
                break;
            case 18:
                sId = 31;
                break;
            case 19:
                sId = 29;
                break;
            case 20:
                sId = 44;
                break;
            case 21:
                sId = 41;
                break;
            case 22:
                sId = 48;
                break;
            case 23:
                sId = 43;
                break;
            case 24:
            case 25:
                sId = 40;
                break;
            default:
                break;
        }
        return sId;
    }


    public final void keyPressed(final int keyCode) {
        if (state == CUTSCENE && keyCode != -6 && keyCode != -7) {
            return;
        }
        switch (keyCode) {
            case -7:
                rightSoftPressed = true;
                return;
            case -6:
                leftSoftPressed = true;
                return;
            case -5:
            case 53:
                firePressed = true;
                return;
            case -4:
            case 54:
                rightPressed = true;
                return;
            case -3:
            case 52:
                leftPressed = true;
                return;
            case -2:
            case 56:
                downPressed = true;
                return;
            case -1:
            case 50:
                upPressed = true;
                return;
            case 35:
                poundPressed = true;
                return;
            case 42:
                starPressed = true;
                return;
            case 48:
                zeroPressed = true;
                break;
            default:
                break;
        }
    }


    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case -4:
            case 54:
                rightPressed = false;
                break;
            case -3:
            case 52:
                leftPressed = false;
                return;
            case -2:
            case 56:
                downPressed = false;
                return;
            case -1:
            case 50:
                upPressed = false;
                return;
            default:
                break;
        }
    }


    /**
     * Sprite 88 is tiled from upperRowX across the width; when backgroundId is 2, sprite 89 is drawn at
     * the same spacing, which uses the width of 88.
     */
    private void drawBackground(ImageGraphics g, byte backgroundId) {

        //Bg32
        for (int i = upperRowX; i < 128; i += Sprites.imageWidths[88]) {
            g.drawImage((backgroundId != 2) ? 88 : 89, i, 75 - Sprites.imageHeights[88]);
        }

        //Bg16
        final boolean savedFlipped = flipped;
        // The second row steps by the width of sprite 14 from lowerRowX. Its y alternates between 76
        // and 74 per tile. flipped is restored afterwards so every frame starts with the same phase.
        for (int i = lowerRowX; i < 128; i += Sprites.imageWidths[14]) {
            g.drawImage(14, i, 75 + ((flipped) ? 1 : -1));
            flipped = !flipped;
        }
        flipped = savedFlipped;
    }


    private void drawMap(ImageGraphics g) {

        int firstTile = Math.max(cameraX / Sprites.tileWidths[floor] - 2, 0);
        int maxTile = Math.min((cameraX + 128) / Sprites.tileWidths[floor] + 2, GameData.roomWidths[mapIndex] / Sprites.tileWidths[floor]);

        for (int y = 0; y < Sprites.rowCounts[floor]; y++) {
            for (int x = firstTile; x < maxTile; x++) {
                // Tile maps for floor sit at even indices. Each map is offset by
                // levelColumnOffsets[mapIndex] columns within a row of rowStrides entries. -1 marks an empty
                // cell.
                final byte index = Sprites.tileMaps[floor << 1][(x + GameData.levelColumnOffsets[mapIndex]) + (y * Sprites.rowStrides[floor])];
                if (index == -1) {
                    continue;
                }
                final byte tType = Sprites.tileTypes[floor << 1][index];
                final short tId = Sprites.tileIds[floor << 1][index];

                g.resetClip();

                if (tType == 9) {

                    if ((lightningOn) && !(lightningOn && Sprites.shownTiles[tId])) {
                        continue;
                    }

                    final byte action = (Sprites.actionStarts[tId] < Sprites.actionStarts[tId + 1]) ? Sprites.actionTypes[Sprites.actionStarts[tId]] : -1;

                    switch (action) {
                        case -1:
                        case 0:
                        case 4:
                            // Tiles 56 and 57 skip this block and reach the moved or swinging
                            // code below.
                            if ((tId != 56) && (tId != 57)) {
                                // Tile 84 is never drawn. It only queues one action per floor and
                                // mapIndex pair while the matching actionCounters entry is -1, setting
                                // bossX to its screen x and bossY to 81.
                                if (tId == 84) {
                                    if ((floor == 0) && (mapIndex == 11) && (actionCounters[1] == -1)) {
                                        bossX = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                        bossY = 81;
                                        beginAction((byte) 1);
                                        continue;
                                    }
                                    if ((floor == 1) && (mapIndex == 0) && (actionCounters[3] == -1)) {
                                        bossX = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                        bossY = 81;
                                        if (x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[Sprites.objectIds[tId]] / 2 > 0) {
                                            beginAction((byte) 3);
                                            blinkTime = -1;
                                            roomLabelPending = true;
                                        }
                                        continue;
                                    }
                                    if ((floor == 2) && (mapIndex == 1) && (actionCounters[6] == -1)) {
                                        bossX = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                        bossY = 81;
                                        beginAction((byte) 6);
                                        blinkTime = -1;
                                        roomLabelPending = true;
                                        continue;
                                    }
                                    if ((floor == 1) && (mapIndex == 13) && (actionCounters[4] == -1)) {
                                        bossX = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                        bossY = 81;
                                        Sprites.currentFrames[38] = 0;
                                        beginAction((byte) 4);
                                        blinkTime = -1;
                                        roomLabelPending = true;
                                    }
                                    continue;
                                }
                                if (Sprites.objectIds[tId] == 28) {
                                    Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.updateAnimation(28, false);
                                    continue;
                                }
                                Sprites.drawTile(g, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                continue;
                            }

                            //Stance
                            g.setColorValue(6969913);
                            // Stance objects apply only in floor 2, map 4, and only while
                            // roomLabelStyle is not 1 or tick is past blinkTime. Elsewhere tiles 56 and
                            // 57 swing.
                            if ((floor == 2) && (mapIndex == 4) && ((roomLabelStyle != 1) || (tickCount > blinkTime))) {
                                if (GameData.puzzleSolved[13]) {
                                    g.drawLine(x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    Sprites.drawTile(g, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    continue;
                                }
                                // While state is 1 and dollsAttacking is set, energy drops once every 10
                                // ticks.
                                if ((state == PLAY) && dollsAttacking && ((roomLabelStyle != 1) || (tickCount > blinkTime)) && (tickCount % 10 == 0)) {
                                    energy--;
                                }
                                // -1 marks a free slot. A new one starts at the tile's screen x
                                // with jitter ScreenRouter.randomInt(8) - 4. While close to playerY, it
                                // moves a fifth of the way toward playerX - cameraX each frame plus
                                // that jitter; at 20 with target 50 that is +6.
                                if (dollX[dollIndex] == -1) {
                                    dollX[dollIndex] = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                    dollJitter[dollIndex] = ScreenRouter.randomInt(8) - 4;
                                } else if (playerY - dollY[dollIndex] < 5) {
                                    //Speed
                                    dollX[dollIndex] += (playerX - cameraX - dollX[dollIndex]) / 5 + dollJitter[dollIndex];
                                    dollX[dollIndex] = max(0, dollX[dollIndex]);
                                }
                                // The fall start time goes into stepStartTick, the same field drawEnding
                                // times from.
                                if (dollY[dollIndex] == -1) {
                                    dollY[dollIndex] = y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId];
                                    fallSpeed[dollIndex] = 0;
                                    stepStartTick = tickCount;
                                }
                                if ((playerY - dollY[dollIndex] >= 5) && !dollsAttacking) {
                                    // Falls tick - stepStartTick pixels per frame, so the speed grows by one
                                    // each tick.
                                    dollY[dollIndex] += tickCount - stepStartTick;
                                    dollsMoved = true;
                                } else {
                                    if (!dollsAttacking) {
                                        setPlayerState(0);
                                    }
                                    // Once near playerY or attacked, it closes half the gap to playerY + 2
                                    // each frame.
                                    dollY[dollIndex] += ((playerY + 2 - dollY[dollIndex]) / 2) + fallSpeed[dollIndex];
                                }
                                if (dollsAttacking) {
                                    dollsMoved = true;
                                }
                                Sprites.updateAnimation(19, false);
                                // Slots are used round-robin over all five; each moved tile drawn
                                // takes the next slot, so slot order follows draw order.
                                dollIndex++;
                                if (dollIndex > (dollX.length - 1)) {
                                    dollIndex = 0;
                                }
                                continue;
                            }

                            // Hanging object swinging back and forth
                            g.setColorValue(6969913);
                            g.drawLine(
                                    x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX,
                                    0,
                                    x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20) - 5,
                                    y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                            Sprites.drawTile(g, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20) - 5, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                            continue;

                        case 1: {
                            final byte param = Sprites.actionParams[Sprites.actionStarts[tId]];
                            if (Sprites.objectIds[tId] == 29) {
                                // Checked objects of kind 29 cycle two frames timed from
                                // animStartTick; unchecked ones show frame 0.
                                Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], (GameData.doorOpen[param]) ? min(2, tickCount - animStartTick) : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                continue;
                            }
                            if (Sprites.objectIds[tId] == 4) {
                                Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], (GameData.doorOpen[param]) ? Sprites.currentFrames[4] : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                continue;
                            }
                            Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], (GameData.doorOpen[param]) ? 1 : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                            continue;
                        }

                        case 7:
                            Sprites.drawTile(g, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                            Sprites.clipRect[0] = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] + 4 - cameraX;
                            Sprites.clipRect[1] = y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] + 3;
                            Sprites.clipRect[2] = Sprites.imageWidths[59] - 8;
                            Sprites.clipRect[3] = Sprites.imageHeights[59] - 3;

                            // Only the horizontal band is tested, with the drag point taken 5 px
                            // right of playerX.
                            if ((playerX - cameraX + 5 > Sprites.clipRect[0]) && (playerX - cameraX + 5 < Sprites.clipRect[0] + Sprites.clipRect[2])) {
                                drawPlayerSprite(g, true);
                            }
                            g.resetClip();
                            continue;

                        case 8:
                            final byte fId = Sprites.actionParams[Sprites.actionStarts[tId]];
                            switch (fId) {
                                case 0:
                                    Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.updateAnimation(28, false);
                                    g.resetClip();
                                    // puzzleCounters[0] of 1 draws one marker at the left, 2 draws
                                    // one at each side, and any other value draws none.
                                    switch (GameData.puzzleCounters[fId]) {
                                        case 1:
                                            break;
                                        case 2:
                                            g.drawImage(67, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] - Sprites.imageWidths[67], y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[67] + 1);
                                            break;
                                        default:
                                            continue;
                                    }
                                    g.drawImage(67, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[67] + 1);
                                    continue;
                                case 1:
                                case 2:
                                case 3:
                                case 9:
                                case 11:
                                    Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], (GameData.puzzleSolved[fId]) ? 1 : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 4:
                                    Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], (GameData.puzzleCounters[fId] != 0) ? min(Sprites.frameCounts[9] - 1, tickCount - wardrobeMoveTick) : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 5:
                                    if (!GameData.puzzleSolved[5]) {
                                        break;
                                    }
                                    continue;
                                case 7:
                                    Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.updateAnimation(28, false);
                                    if (GameData.puzzleCounters[fId] == 1) {
                                        g.drawImage(47, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] / 2 - Sprites.imageWidths[47] / 2, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[47]);
                                    }
                                    continue;
                                case 8:
                                    g.setColorValue(6969913);
                                    g.drawLine(x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20), y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], GameData.puzzleCounters[fId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20), y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 13:
                                    g.setColorRgb(65, 65, 53);
                                    if (GameData.puzzleCounters[13] == 1) {
                                        g.drawLine(x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    }
                                    Sprites.drawAnimationFrame(g, Sprites.objectIds[tId], GameData.puzzleCounters[fId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 15:
                                    Sprites.drawTile(g, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    if (!GameData.puzzleSolved[15]) {
                                        g.drawImage(47, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] / 2 - Sprites.imageWidths[47] / 2, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[47]);
                                    }
                                    continue;
                                default:
                                    Sprites.drawTile(g, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    continue;
                            }
                            break;

                        default:
                            break;
                    }
                    Sprites.drawTile(g, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                } else {
                    Sprites.drawTile(g, tType, tId, x * Sprites.tileWidths[floor] - cameraX, y * Sprites.tileHeights[floor]);
                }
            }
        }
    }


    /**
     * Switch to next map
     *
     * @param newFloor floor to load
     */
    private void changeFloor(final int newFloor) {
        // The stage is loaded first. The flag range is then taken from floorUnitStarts at floor and floor
        // + 1, using floor's value after loading.
        Sprites.loadFloor(newFloor);
        // set flags for the new map
        int index = GameData.floorUnitStarts[floor];
        int slot = 0;
        while (index < GameData.floorUnitStarts[floor + 1]) {
            // Slot k mirrors unitEnabled[floorUnitStarts[floor] + k]: disabled entries get 5 and enabled ones
            // 0.
            if (!GameData.unitEnabled[GameData.floorUnitStarts[floor] + slot]) {
                GameData.unitStates[slot] = 5;
            } else {
                GameData.unitStates[slot] = 0;
            }
            index++;
            slot++;
        }
        clearKeyFlags();

        setState(FLOOR_CHANGE);
    }
}
