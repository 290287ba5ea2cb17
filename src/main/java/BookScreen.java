import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BookScreen implements Screen {
    private ScreenRouter host;
    private static final byte TITLE = 0;
    private static final byte INTRO = 1;
    private static final byte INTRO_FIRST_AID = 3;
    private static final byte INTRO_PERSON = 4;
    private static final byte INTRO_ANIM = 5;
    private static final byte INTRO_TEXTS = 6;
    private static final byte OPTION = 7;
    private static final byte GUIDE = 8;
    private static final byte SETTINGS = 9;
    private static final byte ENDING = 10;
    private static final byte CREDITS = 11;
    private static final byte CONFIRM = 12;

    /**
     * smallFont must be built before smallSpacing and LIMIT below, because static fields are set
     * in the order they are written.
     */
    public  static BitmapFont bigFont   = new BitmapFont((short) 5, Sprites.bigFontData  , (byte) 20, Sprites.bigFontMetrics );
    public  static BitmapFont smallFont = new BitmapFont((short) 2, Sprites.smallFontData, (byte) 13, Sprites.smallFontMetrics);
    private static final int smallSpacing = smallFont.spacing;
    private static int textWidth;
    private static int textHeight;
    private static boolean gameStarted;
    private static int offsetX;
    private static int offsetY;
    private static boolean flipped;

    private boolean actionPressed;
    private boolean busy;
    private boolean dirty;
    private boolean confirmed;
    private boolean alarmSet;
    private boolean fireHeld;
    private boolean confirmPressed;
    private boolean buttonDown;
    private boolean hashKey;
    private boolean finished;
    private static boolean resumed = false;
    private int messageTimer;
    private int cursorY2;

    private int baseTick;
    private int cursorPos;
    private int idleTicks;
    private int tickCount;
    private byte state, nextState;
    private int textOffset;
    private int textLength;
    private byte subState;
    private byte[] actionCounters;
    private int lastHitTime;
    private int animStartTick;
    private int autoAdvanceTime;

    private String caption;
    private int captionColor;
    private int captionX;
    /**
     * Integer division, so any remainder is dropped: a spacing of 5 gives 67 / 5 = 13.
     */
    private static final int LIMIT = 67 / smallSpacing;

    private boolean exitRequested;
    private String[] choices;
    private String[] itemNames;
    private String[] textLines;
    private int chapter;
    private String statusText;
    private int lineCount;
    private int checkpoint;
    private int lineCount2;
    private int charIndex;
    private int pageIndex;
    private int pageTotal;
    private int firstLine;

    private int menuIndex;
    private int scrollX;
    private int scrollY;
    private int animFrame;
    private boolean actionPending;
    private boolean resumeDisabled;
    private int pageOffset;
    private boolean reloadTitle;
    private boolean clickable;
    private int cameraOffset;
    private int actionCounter;
    private static int cursorX;   
    private static int cursorY;
    private boolean needsSaveHint;
    private int eventTimer;
    private boolean eventActive;
    private int eventType;
    private int blinkTime;
    private boolean endingShown;
    private boolean blocked;
    private static String elevatorMessage;
    private static int frameCount;
    private static byte[] nameBytes  = null;
    private static int[] labelOffsets = null;
    private static boolean[] hitFlags = new boolean[3];
    private static int[] hitCounters = new int[3];
    private static byte[] hitTypes = new byte[3];
    private static boolean bossWarned;
    private static boolean moveLocked;
    private static int lastLevel;
    private static int[] heldIds = new int[3];
    private static int[] heldCounts = new int[3];
    private static boolean[] facingLeft = new boolean[3];
    private static int[] tickCounters = new int[3];
    private static int cooldownUntil;
    private static int MOVE_STEP = 5;

    private int phase;
    private boolean facingRight;
    private int energy;
    private int baseX;
    private int pendingIndex;
    private int targetX;
    private int lastX;
    private int lastY;
    private int motionState;
    private int posY;
    private int targetY;
    private int speedX;
    private int speedY;
    private int stepTick;
    private byte mapIndex;
    private byte floor;
    private byte direction;
    private byte phase2;
    private int digitBase;
    private int letterBase;
    private int walkFrame;
    private int walkTick;
    private int animCounter;
    private int doorX;
    private int doorY;
    private int cameraX;
    private int cursor;
    private int curX;
    private int curY;
    
    private static int[] buttonRect = new int[4];

    /**
     * 0xFFFFFFFF is -1 as an int.
     */
    private static int bossX = 0xFFFFFFFF;
    private static int bossY = 0xFFFFFFFF;
    private static int bossTargetX;
    private static int bossTargetY;
    private static boolean bossMovingLeft = false;
    private static byte alarmLevel;
    private static boolean alive;
    private static int shootCooldown;

    private byte[] slots;
    private int slotCount;   
    private int matchIndex;
    private int currentIndex;
    private int currentOffset;
    private byte comboCount;
    private int itemCount;
    private int itemScroll;
    private byte bounceState;
    private int bounceSpeed;
    private int bounceHeight;
    private int heldX;
    private int pageFrom;
    private int pageTo;
    private int pageTick;
    private int dogBlinkStart;
    private boolean blinkOpen;
    private int dogBlinkOpen;
    private int eventTick;
    private boolean busy2;
    private int eventStart;
    private int actionType;
    private int durationTicks;
    private int endTime;
    private boolean animating;
    private int activateTick;
    private int itemX;   
    private int itemWidth;
    private int itemY;
    private int itemHeight;
    private int hitLeft;
    private int hitRight;
    private int slotIndex;
    private int hitTop;
    private int hitBottom;
    private int[] drawOrder;
    private int drawCount;

    private static int[] enemyX = new int[5];
    private static int[] enemyY = new int[5];
    private static int[] enemyJitter = new int[5];
    private static int[] fallSpeed = new int[5];
    private static boolean dropping;
    private static boolean moved;
    private int eid;
    private static boolean firstVisit = true;
    private boolean holding;
    private boolean guideVisible;
    private static boolean hintAvailable = true;
    private final int[] wobbleCurve = {100, 77, 22, -26, -40, -18, 15, 30, 17, -9, -25, -17, 5};

    public BookScreen(ScreenRouter router) {
        this.state = INTRO;
        this.subState = -1;
        this.actionCounters = new byte[15];
        // 0xFFFFFFD6 is -42 as an int, so this time starts well before tick 0.
        this.autoAdvanceTime = 0xFFFFFFD6;
        this.captionX = -1;
        this.scrollX = -1;
        this.actionCounter = 0;
        this.blinkTime = 0xFFFFFFD6;
        this.endingShown = false;
        this.blocked = false;
        this.slots = new byte[30];
        this.bounceState = -1;
        this.endTime = -1;
        this.animating = true;
        this.drawOrder = new int[6];
        holding = false;
        guideVisible = false;
        this.host = router;
        GameData.reset();
        Sprites.prepare(-1, true);
        Sprites.load();
    }
    
    public static int min(int a, int b) {
        return a > b ? b : a;
    }

    private static int max(int a, int b) {
        return a < b ? b : a;
    }

    /**
     * abs(Integer.MIN_VALUE) stays negative, because its negation overflows back to itself.
     */
    private static int abs(int a) {
        return a < 0 ? -a : a;
    }
    
    // Новая игра
    public final void newGame() {
        tickCount = 0;
        targetX = 30;
        posY = 87;
        bossY = 81;
        facingRight = false;
        phase = 0;
        floor = 0;
        mapIndex = 0;
        pendingIndex = -1;
        energy = 100;
        slotCount = 0;
        chapter = 1;
        statusText = "ИСТОРИЯ";
        Sprites.loadFloor(floor);
        // lastLevel is the gap between two neighbouring extraBytes entries, so extraBytes needs an
        // entry at mapIndex + 1.
        lastLevel = GameData.extraBytes[mapIndex + 1] - GameData.extraBytes[mapIndex];
        // Entries up to lastLevel + 2 take their own index and the rest become -1. For example,
        // lastLevel 2 gives {0, 1, 2, 3, 4, -1}.
        for (int i = 0; i < 6; i++) {
            drawOrder[i] = i < lastLevel + 2 + 1 ? i : -1;
        }
        updateCamera(true);
        setSlotBounds();
        computeDrawPosition();
        animCounter = 2;
        captionX = -1;
        endTime = -1;
        autoAdvanceTime = 0xFFFFFFD6;
        blinkTime = 0xFFFFFFD6;
        matchIndex = 0;
        currentOffset = 0;
        currentIndex = 0;
        dogBlinkStart = -1;
        eventTick = -1;
        busy2 = false;
        moveLocked = false;
        bossWarned = true;
        comboCount = 0;
        alarmLevel = 3;
        needsSaveHint = true;
        firstVisit = true;
        idleTicks = -1;
        for (int i = 0; i < actionCounters.length; i++) {
            actionCounters[i] = -1;
        
        }for (int i = 0; i < GameData.flags.length; i++) {
            GameData.flags[i]       = false;
            GameData.scratchBytes[i] = 0;
        }
        for (int i = 0; i < 30; i++) {
            slots[i] = -1;
        }
        int len = GameData.itemTypes.length;
        // Every type code is made non-negative here, because a negative code marks an item held in
        // slots. A byte of -128 stays -128 after abs and the cast back.
        for (int i = 0; i < len; i++) {
            GameData.itemTypes[i] = (byte) abs(GameData.itemTypes[i]);
        }
        // The game starts with codes 18 and 19 in the first two slots, each negated to mark it as
        // held. typeCodes therefore needs at least 20 entries.
        for (byte i = 0; i < 2; i += 1) {
            byte code = (byte) (i != 0 ? 19 : 18);
            slots[slotCount] = code;
            slotCount += 1;
            GameData.itemTypes[code] = (byte) (-GameData.itemTypes[code]);
        }
        for (int i = 0; i < GameData.checked.length; i++) {
            // Nine entries start checked: 39 to 43 and 46 to 49.
            if ((i >= 39 && i <= 43) || (i >= 46 && i <= 49))
                GameData.checked[i] = true;
            else
                GameData.checked[i] = false;
        }


        for (int i = 0; i < GameData.indexTable.length; i++) {
            GameData.indexTable[i] = 0;
        }

        // Only the first bufferC[floor] entries are reset. Limits and scores are copied from
        // intCounts and intOffsets.
        for (int i = 0; i < GameData.bufferC[floor]; i++) {
            GameData.flagBytes[i] = 0;
            GameData.intLimits[i] = GameData.intCounts[i];

            GameData.intScores[i] = GameData.intOffsets[i];
        }

  
        for (int i = 0; i < hitFlags.length; i++) {
            hitFlags[i] = false;
        }
        for (int i = 0; i < hitTypes.length; i++) {
            hitTypes[i] = 0;
        }

        for (int i = 0; i < GameData.enabled.length; i++) {
            GameData.enabled[i] = true;
        }

        for (int i= 0; i < enemyX.length; i++) {
            enemyX[i] = -1;
        }

        for (int i = 0; i < enemyY.length; i++) {
            enemyY[i] = -1;
        }

        for (int i = 0; i < enemyJitter.length; i++) {
            enemyJitter[i] = -1;
        }

        for (int i = 0; i < fallSpeed.length; i++) {
            fallSpeed[i] = -1;
        }

        dropping = false;
        moved = false;
        state = TITLE;
        eventType = 1;
        // For example, floor 0 and mapIndex 0 give "R101", and floor 1 and mapIndex 2 give "R203".
        elevatorMessage = new StringBuffer().append("R").append((floor + 1) * 100 + mapIndex + 1).toString();
        blinkTime = tickCount + 25;
        int length = elevatorMessage.length();
        // The buffers are reused while the label length stays the same and are reallocated only
        // when it changes.
        if (nameBytes == null || nameBytes.length != length) {
            nameBytes = new byte[length];
            labelOffsets = new int[length];
        }
        frameCount = Sprites.encodeText(Sprites.bigFontData, Sprites.bigFontMetrics, elevatorMessage, nameBytes, labelOffsets);
        SoundManager.play(1, false);
        confirmPressed = false;

        // The wrap width is what remains of 100 after frame 6's width and one more pixel.
        this.textLines = smallFont.wrapText("<\n>Человеческий разум неограничен. Вспоминать прошлое всегда трудно, пока в нём есть, что-то трагическое - готовое преследовать вас. Все ваши воспоминания из прошлого это то, чем вы являетесь сегодня, но вы редко замечаете это. 1910 год, Англия.... Случился кошмар. В одну из ночей Анна пробудилась и обнаружила, что находится в особняке с ужасными призраками и злыми  духами, которые преследуют её.".toCharArray(), 100 - Sprites.imageWidths[6] - 1);
        this.lineCount2 = this.textLines.length;
        this.firstLine = 0;
        this.cameraOffset = smallSpacing;
        this.cursor = -1;
        Sprites.currentFrames[39] = 0;
        hintAvailable = true;
        endingShown = false;
        blocked = false;
        // Starting two ticks back makes the animation look as if it began two ticks earlier.
        animStartTick = tickCount - 2;
        holding = false;
        guideVisible = false;
    }
    // Сохранение
    private void save() {
        try {
            // The store is created on first use, so the add or set below has somewhere to go.
            if (!Prefs.exists("DT2_")) {
                Prefs.create("DT2_");
            }
            ByteArrayOutputStream bytes;
            DataOutputStream dataOutputStream;
            (dataOutputStream = new DataOutputStream(bytes = new ByteArrayOutputStream())).writeInt(targetX);
            dataOutputStream.writeInt(posY);
            dataOutputStream.writeInt(energy);
            dataOutputStream.writeByte(mapIndex);
            dataOutputStream.writeByte(floor);
            dataOutputStream.writeBoolean(facingRight);
            dataOutputStream.writeInt(tickCount);
            dataOutputStream.writeInt(cursor);
            dataOutputStream.writeBoolean(bossWarned);
            dataOutputStream.writeByte(comboCount);
            dataOutputStream.writeBoolean(guideVisible);
            for (int i = 0; i < GameData.itemTypes.length; i++) {
                dataOutputStream.writeByte(GameData.itemTypes[i]);
            }
            for (int i = 0; i < slots.length; i++)
                dataOutputStream.writeByte(slots[i]);
            for (int i = 0; i < GameData.checked.length; i++) {
                dataOutputStream.writeBoolean(GameData.checked[i]);
            }
            // The byte counter wraps past 127, so this only works while actionCounters has no more
            // than 127 entries.
            for (byte i = 0; i < actionCounters.length; i++) {
                dataOutputStream.writeByte(actionCounters[i]);
            }
            for (int i = 0; i < GameData.indexTable.length; i++) {
                dataOutputStream.writeInt(GameData.indexTable[i]);
            }
            for (int i = 0; i < GameData.flags.length; i++) {
                dataOutputStream.writeBoolean(GameData.flags[i]);
            }
            for (int i = 0; i < GameData.scratchBytes.length; i++) {
                dataOutputStream.writeByte(GameData.scratchBytes[i]);
            }
            for (int i = 0; i < GameData.enabled.length; i++) {
                dataOutputStream.writeBoolean(GameData.enabled[i]);
            }
            for (int i = 0; i < enemyX.length; i++) {
                dataOutputStream.writeInt(enemyX[i]);
            }
            for (int i = 0; i < enemyY.length; i++) {
                dataOutputStream.writeInt(enemyY[i]);
            }
            for (int i = 0; i < enemyJitter.length; i++) {
                dataOutputStream.writeInt(enemyJitter[i]);
            }
            for (int i = 0; i < fallSpeed.length; i++) {
                dataOutputStream.writeInt(fallSpeed[i]);
            }
            dataOutputStream.writeBoolean(dropping);
            dataOutputStream.writeBoolean(moved);

            // The save lives in record 1. It is added when the store is empty and overwritten
            // afterwards.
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
        // slotCount is not stored; it is rebuilt below by counting slots that are not -1.
        slotCount = 0;
        ByteArrayInputStream byteStream = new ByteArrayInputStream(Prefs.get("DT2_", 1));
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            targetX = dataStream.readInt();
            posY = dataStream.readInt();
            energy = dataStream.readInt();
            mapIndex = dataStream.readByte();
            floor = dataStream.readByte();
            facingRight = dataStream.readBoolean();
            tickCount = dataStream.readInt();
            cursor = dataStream.readInt();
            bossWarned = dataStream.readBoolean();
            comboCount = dataStream.readByte();
            guideVisible = dataStream.readBoolean();
            // alarmLevel is not part of the save, so every load starts it at 3.
            alarmLevel = 3;
            for (int i = 0; i < GameData.itemTypes.length; i++) {
                GameData.itemTypes[i] = dataStream.readByte();
            }
            for (int i = 0; i < slots.length; i++) {
                slots[i] = dataStream.readByte();
                if (slots[i] != -1) {
                    slotCount++;
                }
            }
            for (int i = 0; i < GameData.checked.length; i++) {
                GameData.checked[i] = dataStream.readBoolean();
            }
            for (byte i = 0; i < actionCounters.length; i++) {
                actionCounters[i] = dataStream.readByte();
            }
            for (int i = 0; i < GameData.indexTable.length; i++) {
                GameData.indexTable[i] = dataStream.readInt();
            }
            for (int i = 0; i < GameData.flags.length; i++) {
                GameData.flags[i] = dataStream.readBoolean();
            }
            for (int i = 0; i < GameData.scratchBytes.length; i++) {
                GameData.scratchBytes[i] = dataStream.readByte();
            }
            for (int i = 0; i < GameData.enabled.length; i++) {
                GameData.enabled[i] = dataStream.readBoolean();
            }
            for (int i = 0; i < enemyX.length; i++) {
                enemyX[i] = dataStream.readInt();
            }
            for (int i = 0; i < enemyY.length; i++) {
                enemyY[i] = dataStream.readInt();
            }
            for (int i = 0; i < enemyJitter.length; i++) {
                enemyJitter[i] = dataStream.readInt();
            }
            for (int i = 0; i < fallSpeed.length; i++) {
                fallSpeed[i] = dataStream.readInt();
            }
            dropping = dataStream.readBoolean();
            moved = dataStream.readBoolean();
            firstVisit = true;
            // setState only runs when every field was read; after a read failure the setup below
            // still runs.
            setState(INTRO);
        } catch (IOException e) {
            System.err.println("Load Game Exception");
            e.printStackTrace();
        }
        Sprites.loadFloor(floor);
        // i counts from 0 within the current floor's range from results[floor] to results[floor +
        // 1]. Disabled entries get flag value 5 and enabled ones get 0.
        for (int i = 0, index = GameData.results[floor]; index < GameData.results[floor + 1]; index++, i++) {
            if (GameData.enabled[GameData.results[floor] + i]) GameData.flagBytes[i] = 0;
            else GameData.flagBytes[i] = 5;
        }
        for (int i = 0; i < 3; i++) {
            hitFlags[i] = false;
        }
        for (int i = 0; i < 3; i++) {
            hitTypes[i] = 0;
        }
        if (floor == 1) {
            resetPageStates();
        }
       
        if (GameData.scratchBytes[4] == 1) {
            // For example, frameCounts[9] of 6 gives lastHitTime -5.
            lastHitTime = -((Sprites.frameCounts[9] - 1));
        }
        lastLevel = GameData.extraBytes[mapIndex + 1] - GameData.extraBytes[mapIndex];
        int i = 0;
        // As in newGame, the first lastLevel + 3 of the six entries keep their own index.
        for (; i < 6; i++) {
            drawOrder[i] = i < lastLevel + 2 + 1 ? i : -1;
        }
        updateCamera(true);
        setSlotBounds();
        computeDrawPosition();
        elevatorMessage = new StringBuffer().append("R").append((floor + 1) * 100 + mapIndex + 1).toString();
        eventType = 2;
        blinkTime = tickCount + 25;
        // This time is set one tick in the past, so it is already due on the next check.
        autoAdvanceTime = tickCount - 1;

        clickable = false;
        phase = 0;
        pendingIndex = -1;
        baseX = 100;
        captionX = -1;
        matchIndex = 0;
        currentOffset = 0;
        currentIndex = 0;
        activateTick = -1;
        endTime = -1;
        moveLocked = false;
        bossY = 81;
        needsSaveHint = false;
        idleTicks = -1;
        for (int counter = 0; counter < tickCounters.length; counter++) {
            tickCounters[counter] = 0;
        }
        chapter = 1;
        statusText = "ИСТОРИЯ";

        Sprites.currentFrames[39] = 0;
        // The hint is offered only when type codes 56 to 60 are all positive, meaning none of them
        // is marked as held.
        if (GameData.itemTypes[56] <= 0 || GameData.itemTypes[57] <= 0 || GameData.itemTypes[58] <= 0 || GameData.itemTypes[59] <= 0 ||GameData.itemTypes[60] <= 0) {
            hintAvailable = false;
        } else {
            hintAvailable = true;
        }
        subState = -1;

        endingShown = false;
        blocked = false;
        animStartTick = tickCount - 2;
        holding = false;
    }

    public final void show() {
        // Router state 2 is consumed here by resetting it to 0; other states are left unchanged.
        switch (this.host.switchMode) {
            case 2:
            
                this.host.switchMode = 0;
                break;
        }
    }
    public final void hide() {
        // Sound is stopped and holding is set before the state change to 7.
        SoundManager.stopAll();
        holding = true;
        setState(OPTION);
    }


    /**
     * Runs one tick of the screen by dispatching on state. The one-shot input flags are cleared
     * only at the end, so every handler in the tick, including updateFrame, sees a press exactly
     * once. dirty and confirmed are not cleared here; handleInput clears them itself.
     */
    public final void update() {
        switch (state) {
        case TITLE:
            // Intro scroll. dirty scrolls back 4 per tick, confirmed scrolls forward 4, and
            // otherwise it advances 1 per tick. cameraOffset runs between 0 and smallSpacing, and
            // each wrap moves firstLine by one within 0..lineCount2-1.
            tickCount++;
            if (dirty) {
                if (firstLine > 0) {
                    cameraOffset += 4;
                }
                if (firstLine > 0 && cameraOffset >= smallSpacing) {
                    cameraOffset = 0;
                    firstLine--;
                }
            } else if (confirmed) {
                if (firstLine < lineCount2 - 1) {
                    cameraOffset -= 4;
                }
                if (cameraOffset <= 0) {
                    cameraOffset = smallSpacing;
                    firstLine++;
                }
            } else if (firstLine < lineCount2 - 1) {
                cameraOffset--;
                if (cameraOffset <= 0) {
                    cameraOffset = smallSpacing;
                    firstLine++;
                }
            }
            // Ends the intro on confirm or on reaching the last page. The opening message is then
            // shown for 50 ticks in state 12.
            if (confirmPressed || (firstLine == lineCount2 - 1)) {
                blinkTime = tickCount + 25;
                this.setState(INTRO);
                messageTimer = 50;
                setState(CONFIRM);
                showMessage("Анна, \"Где я?\n Я должна выяснить это, для начала поищу какие-нибудь ключи от комнат и вещи.\"",
                            16, 0);
            }
            break;

        case INTRO:
            tickCount++;
            updateCamera(false);
            updateFrame();

            if (tickCount >= cursorY2) {
                clickable = false;
            }
            if (messageTimer > 0) {
                clickable = true;
            }
            break;

        case INTRO_FIRST_AID:
            tickCount++;
            updateArrival();
            break;

        case INTRO_PERSON:
            cursorPos++;
            updateCamera(false);
            updateStage();
            break;

        case INTRO_ANIM:
            updateCamera(false);
            adjustCursor();
            break;

        case INTRO_TEXTS:
            tickCount++;

            switch (subState) {
            case 0:
                resetFlags();
                switch (actionCounters[subState]) {
                case 0:
                    // Simulates input during the first ticks after baseTick: dirty and alarmSet
                    // for 3 ticks, then alarmSet alone until tick 10. After that the group's first
                    // object is set to state 1.
                    if (tickCount - baseTick < 3) {
                        dirty = true;
                        alarmSet = true;
                    } else if (tickCount - baseTick < 10) {
                        alarmSet = true;
                    } else {
                        GameData.flagBytes[GameData.extraBytes[mapIndex]] = 1;
                        advanceStep();
                    }
                    break;
                case 1:
                    smoothOffset(max(GameData.intLimits[GameData.extraBytes[mapIndex]] - 50, 0));
                    if (GameData.flagBytes[GameData.extraBytes[mapIndex]] == 2) {
                        advanceStep();
                    }
                    break;
                case 2:
                    messageTimer = 60;
                    setState(CONFIRM);
                    showMessage("Анна, \"Ай!\"", 16, 0);
                    advanceStep();
                    break;
                case 3:
                    clickable = false;
                    // Waits until tickCount is more than 10 past cursorPos before moving on, so
                    // the cleared message stays hidden for that gap.
                    if (tickCount - cursorPos > 10) {
                        advanceStep();
                    }
                    break;
                case 4:
                    messageTimer = 60;
                    setState(CONFIRM);
                    showMessage(
                            "Освободите себя от зла, используйте ловушку СЕЙЧАС или Вы умрёте!",
                            16, 0);
                    advanceStep();
                    break;
                case 5:
                    messageTimer = 60;
                    setState(CONFIRM);
                    showMessage("Нажмите 5, чтобы освободиться от врага.",
                            16, 0);
                    advanceStep();
                    break;
                case 6:
                    clickable = false;
                    if (tickCount - cursorPos > 10) {
                        advanceStep();
                    }
                    break;
                // While phase is 3, this step injects a confirm press on every second tick. It
                // does so before updateFrame runs, so the frame sees it before the flag is cleared
                // at the end of update.
                case 7:
                    if (phase == 3) {
                        if (tickCount % 2 == 0) {
                            confirmPressed = true;
                        }
                    } else {
                        advanceStep();
                    }
                    break;
                case 8:
                    messageTimer = 60;
                    setState(CONFIRM);
                    showMessage(
                            "Перемещайтесь по списку предметов с помощью * или #.",
                            -1, -1);
                    advanceStep();
                    break;
                case 9:
                    messageTimer = 60;
                    setState(CONFIRM);
                    showMessage("Нажмите 0, чтобы выбрать ловушку против зла.",
                            -1, -1);
                    tickCount++;
                    advanceStep();
                    break;
                case 10:
                    clickable = false;
                    if (tickCount - cursorPos > 10) {
                        advanceStep();
                    }
                    break;
                // Swaps only the first slot holding 23 for 25 and negates the sign of
                // typeCodes[25]. currentIndex is the slot times 32, for example slot 2 gives 64.
                // If no slot matches, the step still advances.
                case 11:
                    for (int i = 0; i < slotCount; i++) {
                        if (slots[i] == 23) {
                            GameData.itemTypes[25] = (byte) (-GameData.itemTypes[25]);
                            slots[i] = 25;
                            matchIndex = i;
                            currentIndex = (matchIndex << 5);
                            break;
                        }
                    }
                    advanceStep();
                    break;
                case 12:
                    if (tickCount - cursorPos > 9) {
                        messageTimer = 60;
                        setState(CONFIRM);
                        showMessage(
                                "Ловушка Падающие кольца упадёт с потолка, через некоторое время после установки.",
                                -1, -1);
                        advanceStep();
                    }
                    break;
                case 13:
                    clickable = false;
                    if (tickCount - cursorPos < 4) {
                        fireHeld = true;
                    } else {
                        alarmSet = true;
                        finished = true;
                        advanceStep();
                    }
                    break;
                case 14:
                    if (tickCount - cursorPos < 2) {
                        fireHeld = true;
                    }
                    if (GameData.flagBytes[GameData.extraBytes[mapIndex]] == 5) {
                        advanceStep();
                    }
                    break;
                case 15:
                    updateCamera(false);
                    if (tickCount - cursorPos > 4) {
                        messageTimer = 60;
                        setState(CONFIRM);
                        showMessage(
                                "Вы можете использовать, только одну ловушку за раз.",
                                -1, -1);
                        advanceStep();
                    }
                    break;
                case 16:
                    clickable = false;
                    setState(INTRO);
                    break;
                default:
                    break;
                }
                break;

            case 1:
                resetFlags();
                switch (actionCounters[subState]) {
                case 0:
                    if (tickCount - baseTick < 2) {
                        fireHeld = true;
                        bossX -= MOVE_STEP;
                    } else {
                        advanceStep();
                    }
                    break;

                // Integer division truncates toward zero, so bossX stops moving once the gap is
                // within ±2. For example, a gap of 9 moves it by 3. The step advances once the gap
                // is under 3.
                case 1: {
                    int dx = targetX - 30;
                    if (abs(dx - cameraX) < 3) {
                        advanceStep();
                    }
                    bossX -= (dx - cameraX) / 3;

                    smoothOffset(dx);
                    break;
                }
                case 2:
                    messageTimer = 60;
                    setState(CONFIRM);
                    showMessage(
                            "Анна, \"Эй, девочка! Подскажи, как мне выбраться отсюда?\"",
                            16, 0);
                    advanceStep();
                    break;
                case 3:
                    clickable = false;
                    if (tickCount - cursorPos > 10) {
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
                    clickable = false;
                    if (tickCount - cursorPos > 20) {
                        bossX = -1;
                        setState(INTRO);
                        subState = -1;
                    }
                    break;
                default:
                    setState(INTRO);
                    break;
                }
                break;

            case 2:
                updateWaitingTrap();
                break;
            case 3:
                updateTrapSetting();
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
                switch (actionCounters[subState]) {
                case 0: {
                    int dx = bossX - 64;
                    if (abs(dx - cameraX) < 3) {
                        advanceStep();
                    }
                    smoothOffset(dx);
                    break;
                }
                case 1:
                    messageTimer = 60;
                    setState(CONFIRM);
                    showMessage("Маленькая Анна, \"Зло, оживай!\"", 27, 1);
                    advanceStep();
                    break;
                case 2:
                    clickable = false;
                    Sprites.updateAnimation(39, false);
                    if (tickCount - cursorPos > 20) {
                        advanceStep();
                    }
                    break;
                case 3:
                    // restore every object of the current group to its starting state and position
                    for (byte b = 0; b < GameData.extraBytes[mapIndex + 1] - GameData.extraBytes[mapIndex]; b++) {
                        GameData.flagBytes[GameData.extraBytes[mapIndex] + b] = 1;
                        GameData.intLimits[GameData.extraBytes[mapIndex] + b] = GameData.intCounts[GameData.extraBytes[mapIndex] + b];
                    }
                    // tickCounters is static, so this reset is shared by every instance.
                    for (int i = 0; i < tickCounters.length; i++) {
                        tickCounters[i] = 0;
                    }
                    setState(INTRO);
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
            // Unknown sub-states fall back to state 1. clickable is kept true only while a
            // message timer is still running.
            default:
                clickable = (messageTimer > 0);
                setState(INTRO);
                break;
            }
            updateFrame();
            break;

        case OPTION:
            handleInput();
            break;

        case SETTINGS:
            updateMenu();
            break;
        case ENDING:
            scrollRows();
            break;
        case CREDITS:
            holdRows();
            break;
        case CONFIRM:
            messageTimer--;
            // Holds the message while the timer is still non-negative and either at least 50 or
            // confirm is not pressed. Starting from 60, confirm can close it only after 11 ticks
            // (timer 49), and it closes on its own after 61 ticks. Starting from 50, confirm works
            // from the first tick.
            if (messageTimer >= 0 && (messageTimer >= 50 || !confirmPressed)) {
                break;
            }
            messageTimer = 0;
            clickable = false;
            // Returning to state 7 would reopen the pause input handler, so the message hands over
            // to the cutscene state 6 instead.
            if (nextState == OPTION) {
                nextState = INTRO_TEXTS;
            }
            setState(nextState);
            break;
        default:
            break;
        }
        // Must stay after the switch. Moving it earlier would hide presses from the handlers, and
        // removing it would make a single press repeat every tick.
        hashKey = false;
        buttonDown = false;
        finished = false;
        confirmPressed = false;
        busy = false;
        actionPressed = false;
    }


    /**
     * Two-entry menu with choice kept in 0..1. Entry 0 resumes with phase 0, energy 100 and a
     * deadline 30 ticks ahead. Entry 1 starts a new game.
     */
    private void updateMenu() {
        if (dirty && menuIndex > 0) {
            menuIndex--;
        }

        else if (confirmed && menuIndex < 1) {
            menuIndex++;
        }

        if (actionPressed || confirmPressed) {
            switch (menuIndex) {
            case 0:
                phase = 0;
                pendingIndex = tickCount + 30;
                energy = 100;
                setState(INTRO);
                break;

            case 1:
                host.switchMode = 0;
                newGame();
                stopSounds();
                break;
            }
        }

        if (busy) {
            stopSounds();
        }
    }


    /**
     * The sound is chosen exactly 15 ticks after cursorPos. Track 4 plays if any of typeCodes
     * 56..60 is non-negative, otherwise track 1. The sign of these codes works as a flag, which
     * step 11 of the tutorial flips for code 25.
     */
    private void scrollRows() {
        if (tickCount - cursorPos == 15) {
            if (GameData.itemTypes[56] >= 0
                    || GameData.itemTypes[57] >= 0 || GameData.itemTypes[58] >= 0
                    || GameData.itemTypes[59] >= 0 || GameData.itemTypes[60] >= 0) {
                SoundManager.play(4, true);

            } else {
                SoundManager.play(1, true);
            }
        }
        tickCount++;
        if (firstLine < lineCount2 - 1) {

            // scrolls on even ticks only
            if ((tickCount % 2) << 1 == 0) {
                cameraOffset--;
            }
            if (cameraOffset <= 0) {
                cameraOffset = smallSpacing;
                firstLine++;
            }
        }
        // Reaching the last page hands over to holdRows in state 11.
        if (firstLine == lineCount2 - 1) {
            setState(CREDITS);
        }
    }


    private void holdRows() {
        tickCount++;
        // Stops one row earlier than scrollRows, at lineCount2 - 2. Only confirm leaves this
        // state, switching to screen 3.
        if (firstLine < (lineCount2 - 2)) {
            cameraOffset--;
            if (cameraOffset <= 0) {
                cameraOffset = smallSpacing;
                firstLine++;
            }
        }

        if (confirmPressed) {
            SoundManager.stopAll();
            host.switchMode = 0;
            host.setScreen((byte) 3);
        }
    }


    /**
     * Pause menu with choice kept in 0..2. Navigation is ignored while holding. dirty and
     * confirmed are cleared here, so holding a direction moves only one entry per press.
     */
    private void handleInput() {
        if (!holding) {
            if (dirty) {
                dirty = false;
                if (menuIndex > 0) {
                    menuIndex--;
                }
            } else if (confirmed) {
                confirmed = false;
                if (menuIndex < 2) {
                    menuIndex++;
                }
            }
        }

        if (confirmPressed || actionPressed) {
            if (holding) {
                holding = false;
            }

            actionPressed = false;
            confirmPressed = false;
            busy = false;
            switch (menuIndex) {
            case 0:
                // Resuming into state 7 would reopen this same menu, so state 1 is used instead.
                if (nextState == OPTION) {
                    nextState = INTRO;
                }

                // scrollRows picks its sound only on the exact tick 15 past cursorPos. A resume
                // after that point would otherwise leave the credits silent, so the same sound
                // choice is repeated here.
                if (nextState == ENDING && tickCount - cursorPos > 15) {
                    if (GameData.itemTypes[56] >= 0
                            || GameData.itemTypes[57] >= 0 || GameData.itemTypes[58] >= 0
                            || GameData.itemTypes[59] >= 0 || GameData.itemTypes[60] >= 0) {
                        SoundManager.play(4, true);
                    }
                    else {
                    SoundManager.play(1, true);
                    }
                }
                setState(nextState);
                return;
            case 1:
                exitRequested = true;
                SoundManager.stopAll();
                host.switchMode = 1;
                host.setScreen((byte) 5);
                return;
            // Unlike the other entries this one breaks instead of returning, but nothing follows
            // the switch, so the effect is the same.
            case 2:
                setState(INTRO);
                SoundManager.stopAll();
                if (SoundManager.isSoundEnabled()) {
                    SoundManager.play(0, false);
                }
                host.switchMode = 1;
                stopSounds();
                break;
            }
        }
    }


    /**
     * Arrow input scrolls the text by one line per call. firstLine stays within 0..lineCount2 -
     * LIMIT, so a page with no more than LIMIT lines never scrolls down.
     */
    private void updateStage() {
        if (dirty) {
            if (firstLine > 0)
                firstLine--;
        } else if (confirmed) {
            if (firstLine < lineCount2 - LIMIT)
                firstLine++;
        }
        if (confirmPressed || finished) {
            // Closing waits until actionCounter passes 33, so a press carried over from opening
            // the screen does not close the book at once.
            if (actionCounter > 33) {
                autoAdvanceTime = -1;
                // hintAvailable is static, so this message appears at most once per run of the
                // program, not once per opening of the book.
                if (slots[matchIndex] == 20 && chapter == 4 && hintAvailable) {
                    messageTimer = 60;
                    setState(INTRO);
                    setState(CONFIRM);
                    showMessage("Соберите 5 частей загадки, чтобы решить Загадку о Судне. Посмотрите Регистрационную Книгу, там все найденные вами части загадки.", -1, -1);
                    hintAvailable = false;
                } else {
                    setState(INTRO);
                }
            }
        }

        if (slots[matchIndex] == 20) {
                if (fireHeld && chapter < 4) {
                        // Следующая страница книги
                        chapter++;

                        switch (chapter) {
                            case 2:
                                // From here on, a page is shown only while its typeCodes slot is
                                // negative.
                                if (GameData.itemTypes[43] < 0) { // дата 23 декабря 1895г слот 43
                                    statusText = "РЕГИСТР. КНИГА";
                                    autoAdvanceTime = -1;
                                    String s = "23 декабря 1895\n" +
                                            "Погода: Ветренная/ 29} \n" +
                                            "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                } else if (GameData.itemTypes[48] < 0) { // дата 24 декабря 1895г слот 48
                                    statusText = "РЕГИСТР. КНИГА";
                                    autoAdvanceTime = -1;
                                    String s = "24 декабря 1895\n" +
                                            "Погода: Сильная облачность/ 14} \n" +
                                            "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                    textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                    chapter++;
                                } else if (GameData.itemTypes[56] >= 0 && GameData.itemTypes[57] >= 0
                                        && GameData.itemTypes[58] >= 0 && GameData.itemTypes[59] >= 0
                                        && GameData.itemTypes[60] >= 0) {
                                    // No page ahead can be shown, so chapter returns to 1 and
                                    // textLines keeps the current page.
                                    chapter--;
                                } else {
                                    statusText = "ЗАГАДКА СУДНА";
                                    chapter += 2;
                                }
                                break;
                            case 3:
                                if (GameData.itemTypes[48] < 0) { // дата 24 декабря 1895г слот 48
                                    statusText = "РЕГИСТР. КНИГА";
                                    autoAdvanceTime = -1;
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
                        // This runs even when the page did not change, so a blocked flip still
                        // scrolls back to the top.
                        lineCount2 = textLines.length;
                        firstLine = 0;
                } else if (alarmSet && chapter > 1) {
                    // Предыдущая страница книги
                    chapter--;
                    switch (chapter) {
                        case 1:
                            if (GameData.itemTypes[20] < 0) {
                                statusText = "ИСТОРИЯ";
                                autoAdvanceTime = -1;
                                String s = "Особняк принадлежит Браунам с 1850.\n" +
                                        " Брауны также владеют фабрикой. Женщины в семье Браунов также работают на фабрике.\n" +
                                        "Брауны любят путешествовать в Рождество.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                            } else {
                                // The history page is hidden, so chapter returns to 2.
                                chapter++;
                            }
                            break;
                        case 2:
                            if (GameData.itemTypes[43] < 0) { // дата 23 декабря 1895г слот 43
                                statusText = "РЕГИСТР. КНИГА";
                                autoAdvanceTime = -1;
                                String s = "23 декабря 1895\n" +
                                        "Погода: Ветренная/ 29} \n" +
                                        "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                            } else {
                                // Falls back to the history page and chapter 1 without checking
                                // slot 20.
                                statusText = "ИСТОРИЯ";
                                autoAdvanceTime = -1;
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
                                autoAdvanceTime = -1;
                                String s = "24 декабря 1895\n" +
                                        "Погода: Сильная облачность/ 14} \n" +
                                        "Канун рождества был серый и неясный. Скорость судна снизилась до 4 узлов или даже ниже. Море всё ещё бушует. Повар подготовил большой Рождественский обед мне и другим пассажирам. ";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                            } else if (GameData.itemTypes[43] < 0) { // дата 23 декабря 1895г слот 43
                                statusText = "РЕГИСТР. КНИГА";
                                autoAdvanceTime = -1;
                                String s = "23 декабря 1895\n" +
                                        "Погода: Ветренная/ 29} \n" +
                                        "Ночью сильный юго-западный ветер. Необходимо взять это во внимание, выбирая место, чтобы бросить якорь.";
                                textLines = smallFont.wrapText(s.toCharArray(), 98 - Sprites.imageWidths[6]);
                                chapter--;
                            } else if (GameData.itemTypes[20] < 0) {
                                statusText = "ИСТОРИЯ";
                                autoAdvanceTime = -1;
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
                    lineCount2 = textLines.length;
                    firstLine = 0;
                }
        }
    }


    private void adjustCursor() {
        if (fireHeld) {
            // Each key moves the cursor by 3. The bound is checked before the move, so the cursor
            // can end up to 3 past it. For example, with the left sum at 4 it moves to 1.
            if (cursorX + GameData.lookupShorts[GameData.shortBuffer[floor] + GameData.byteA] / 20 > 3) {
                cursorX -= 3;
            }
        } else if (alarmSet && cursorX + (GameData.lookupShorts[GameData.shortBuffer[floor] + GameData.byteB] + GameData.shortTable[GameData.byteB]) / 20 < 87) {
            cursorX += 3;
        }
        if (confirmed) {
            if (cursorY + GameData.altShorts[GameData.shortBuffer[floor] + GameData.byteC] > 3) {
                cursorY -= 3;
            }
        } else if (dirty && cursorY + GameData.altShorts[GameData.shortBuffer[floor] + GameData.byteD]
                + 5 < 34) {
            cursorY += 3;
        }
        if (confirmPressed) {
            recalcCursor();
        }
        if (finished) {
            setState(INTRO);
        }
    }


    private void recalcCursor() {
        // 45 and 18 sit midway between the cursor bounds: (3 + 87) / 2 = 45 and (3 + 34) / 2 = 18.
        // So the target at mapIndex/targetX is placed near the centre.
        cursorX = 45
                - (GameData.lookupShorts[GameData.shortBuffer[floor] + mapIndex] + targetX) / 20;
        cursorY = 18 - GameData.altShorts[GameData.shortBuffer[floor] + mapIndex];
    }


    // Плавно подводит смещение к цели и пересчитывает смещения и чётность фона
    private void smoothOffset(int frameCounter) {
        // Each call closes a third of the gap, using integer division. From 0 towards 30 it goes
        // 10, 16, 20, 23, 25, 26, then stops once the gap is below 3.
        cameraX += (frameCounter - cameraX) / 3;
        // For a non-negative textOffset the result lies in (-2m, -m], with m = metrics[88]. The
        // tiles then start off-screen and wrap every m units.
        offsetX = -cameraX % Sprites.imageWidths[88] - Sprites.imageWidths[88];
        offsetY = -cameraX % Sprites.imageWidths[14] - Sprites.imageWidths[14];
        // The parity flips every metrics[14] units of textOffset. These fields are static, so
        // every BookScreen shares them.
        flipped = cameraX / Sprites.imageWidths[14] % 2 == 0;
    }

  
  

    /**
     * Trap tutorial: hints are shown in order, the trap in slot value 33 is preselected, then the
     * page pair is opened and control returns to state 1.
     */
    private void updateWaitingTrap()
    {
        // blocked is cleared both before and after the step, so every exit from the switch leaves
        // it false.
        resetFlags();
        blocked = false;
        switch(actionCounters[subState]) {
        case 0:
          // The first hint waits on baseTick; the later steps wait on cursorPos.
          if(tickCount - baseTick > 10) {
            messageTimer = 60;
            setState(CONFIRM);
            showMessage("Перемещайтесь по списку предметов с помощью * или #.", -1, -1);
            advanceStep();
          }
          break;
        
        case 1:
          if(tickCount - cursorPos > 10) {
            messageTimer = 60;
            setState(CONFIRM);
            showMessage("Нажмите 0, чтобы выбрать ловушку против зла.", -1, -1);
            advanceStep();
          }
          break;
        
        case 2:
          if(tickCount - cursorPos > 10) {
            messageTimer = 60;
            setState(CONFIRM);
            showMessage("Ловушка, \"Сила Колебания\", сработает через определенное время после установки.", -1, -1);
            advanceStep();
          }
          break;
        
        case 3:
          clickable = false;
          // Only the first slot holding 33 is taken. If none does, matchIndex and currentIndex
          // keep their previous values, yet the step still completes.
          for(int v = 0; v < slotCount; v++) {
            if(slots[v] == 33) {
              matchIndex = v;
              // Each slot is 32 units wide, so slot 3 gives currentIndex 96.
              currentIndex = matchIndex << 5;
              break;
            }
          }
          finished = true;
          advanceStep();
          break;
        
        case 4:
          if(tickCount - cursorPos > 10) {
            messageTimer = 60;
            setState(CONFIRM);
            showMessage("Вы можете использовать, только одну ловушку за раз.", -1, -1);
            advanceStep();
          }
          break;
          
        // No break here, so after the page text loads this step also runs the default and returns
        // to state 1.
        case 5:
            openPagePair(24);
            clickable = false;
            bossX = -1;
            loadPageText("Вы нашли ловушку, \"Сила Колебания\"!");
            // falls through to leave the sequence
        default:
            setState(INTRO);
            break;
        }
        blocked = false;
    }

    
    /**
     * Cutscene where the camera pans to the dolls, the boss drifts and an item is handed over.
     */
    private void updateTrapSetting()
    {
      resetFlags();
      switch(actionCounters[subState]) {
      case 0:
          showMessage("Анна, \"О боже! Здесь висит так много кукол!\"", 16, 0);
          messageTimer = 60;
          setState(CONFIRM);
        advanceStep();
        return;
      case 1:
        clickable = false;
        // Camera target is 98 left of targetX, capped at the map's width minus 128. For example,
        // targetX 300 gives 202 unless the cap is lower.
        int target = min(targetX - 128 + 30, 
            GameData.shortTable[mapIndex] - 128);
        // bossX moves by a third of the remaining pan so that it shifts together with the camera.
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);
        // The pan counts as finished once it is within 3 pixels, so exact convergence is not
        // needed.
        if(abs(target - cameraX) <= 3) {
          advanceStep();
          return;
        } 
        break;
      case 2: 
        cameraX -= MOVE_STEP;
        // Scrolling stops at the left map edge.
        cameraX = max(cameraX, 0);
        // The parallax offset stays in (-2w, -w]. With w = 64 and cameraX = 70 it is -6 - 64 =
        // -70.
        offsetX = -cameraX % Sprites.imageWidths[88] - Sprites.imageWidths[88];
        offsetY = -cameraX % Sprites.imageWidths[14] - Sprites.imageWidths[14];
        // The tile flips every imageWidths[14] pixels of scroll.
        flipped = cameraX / Sprites.imageWidths[14] % 2 == 0;
        
        Sprites.updateAnimation(38, false);
        // This cancels the camera step less one pixel, so the boss still drifts 1 pixel per tick.
        bossX = bossX - 1 + MOVE_STEP;
        alarmSet = true;
          
        if(tickCount - cursorPos > 10) {
          advanceStep();
          busy2 = true;
          return;
        }
        break;
      case 3: 
        if(tickCount - cursorPos > 2){
          advanceStep();
          eventTick = tickCount;
          return;}
        
        break;
      case 4:
        // The test is for equality, so this event fires on exactly one tick of the step.
        if (tickCount - cursorPos == 4)
        {
          eventTick = tickCount;
          busy2 = true;
        }
         if (tickCount - cursorPos > 10)
        {
          advanceStep();
          return;
        
        }
        break;
        
      case 5:
        alarmSet = true;
          
        if(tickCount - cursorPos > 5) {
          // Adding cameraX turns the boss's screen x into a world x before bossX goes back to -1,
          // its initial value.
          curX = bossX + cameraX;
          curY = bossY;
          bossX = -1;
          handleFoundItem((byte) 14);
          advanceStep();
          return;
        }
        break;
      case 6:
        if(tickCount - cursorPos > 5) {
          endingShown = true;
          // subState is left at -1, not at a valid index, when the sequence ends.
          subState = -1;
          setState(INTRO);
          return;
        }
        break;
      default:
        setState(INTRO);
        break;
      }
    }


    /**
     * Dialogue with the girl. Even steps show a line and enter state 12 with a 60 tick timer. Odd
     * steps wait until more than 5 ticks have passed since cursorPos.
     */
    private void updateGirlDialogue()  
    {
      int target;
      resetFlags();
      switch(actionCounters[subState]) {
      case 0:
        // fireHeld is forced on for the first 5 ticks after baseTick.
        if(tickCount - baseTick < 5) {
          fireHeld = true;
          return;
        }
        
        advanceStep();
        break;
      case 1: 
        target = max(0, targetX - 30);
        // Here the step advances without returning, so the camera still smooths once more on the
        // same tick.
        if(abs(target - cameraX) < 3)
          advanceStep();
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);       
        break;
      
      case 2: 
        messageTimer = 60;
        setState(CONFIRM);
        // Each speaker always uses the same argument pair: 27,1 for the girl, 16,0 for Anna and
        // -1,-1 for hints.
        showMessage("Девочка, \"Почему ты всё ещё жива?\"", 27, 1);
        advanceStep();
        return;
      case 3:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        
        break;
        
      case 4:   
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Анна, \"Кто ты?\"", 16, 0);
        advanceStep();
        return;
      case 5:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 6:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Девочка, \"Все они ужасно утонули.\"", 27, 1);
        advanceStep();
        return;
      case 7:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 8:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Девочка, \"Почему ты всё ещё жива?\"", 27, 1);
        advanceStep();
        return;
      case 9:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 10:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Девочка, \"Это несправедливо!\"", 27, 1);
        advanceStep();
        return;
      case 11:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 12:
        clickable = false;
        // The boss walks 4 pixels per tick, about 84 pixels over the 20 tick wait. It animates
        // only while no message (state 12) is up.
        bossX += 4;
        if(state != CONFIRM) {
          Sprites.updateAnimation(38, false);
        }
        if(tickCount - cursorPos > 20) {
          bossX = -1;
          advanceStep();
          queueAction(0xffffff);
          return;
        }
        break;
      case 13:
        if(tickCount - cursorPos > 1) {
          bossX = -1;
          // The wait restarts here, just before leaving the sequence.
          cursorPos = tickCount;
          endingShown = true;
          setState(INTRO);
          return;
        }
        break;
      default: 
        setState(INTRO);
        break;
      }
    }

    
    
    /**
     * Second trap tutorial, which preselects the slot holding 45.
     */
    private void updateDeadlyTrap() {
      resetFlags();
      blocked = false;
        switch(actionCounters[subState])
        {
        case 0:
          if(tickCount - baseTick > 10)
          {
            messageTimer = 60;
            setState(CONFIRM);
            showMessage("Среди списка предметов, выберите ловушку против зла и нажмите 0, для использования.", -1, -1);
            advanceStep();
            return;
          }
          break;
        case 1:
          messageTimer = 60;
          setState(CONFIRM);
          showMessage("Смертельная Ловушка: ловушка будет инициирована, как только враг вступит в круг.", -1, -1);
          advanceStep();
          return;
        case 2:
          clickable = false;
          for(int v = 0; v < slotCount; v++) {
            if(slots[v] == 45) {
              matchIndex = v;
              currentIndex = matchIndex << 5;
              break;
            }
          }
          // Restarting the wait makes steps 3 and 4 count from this selection.
          cursorPos = tickCount;
          finished = true;
          advanceStep();
          return;
        case 3: 
          if(tickCount - cursorPos > 20){
            advanceStep();
            return;}
          break;
        case 4:
          if(tickCount - cursorPos > 20) {
            advanceStep();
            endTime = tickCount;
            animating = true;
            return;
          }
          break;
        case 5:
          // updateTrap runs each tick until 20 ticks have passed since cursorPos. Only then is the
          // closing hint shown.
          if(tickCount - cursorPos < 20)
          {
            updateTrap();
            return;
          }
          messageTimer = 60;
            setState(CONFIRM);
          showMessage("По отдельности, вы можете использовать ловушки в любое время.", -1, -1);
          
          openPagePair(56);
          advanceStep();
          return;
        case 6:
          advanceStep();
          return;
        case 7:
          clickable = false;
          loadPageText("Вы нашли ловушку, \"Смертельная ловушка\"!");
          setState(INTRO);
          return;
        default: 
          setState(INTRO);
          break;
        }
      }

    
    /**
     * Anna's memory dialogue. It follows the same show/wait pattern as updateGirlDialogue.
     */
    private void updateMemoryDialogue() {
      resetFlags();
      switch(actionCounters[subState]) {
      case 0: 
        if(tickCount - baseTick < 10) {
          fireHeld = true;
          return;
        }
        advanceStep();
        break;
      case 1: 
        int target;
        if(abs((target = max(0, targetX - 30)) - cameraX) < 3) {
          // Only a 10 tick timer is set here, and no text, so there is a short pause once the
          // camera arrives.
          messageTimer = 10;
            setState(CONFIRM);
          advanceStep();
        }
        
        bossX -= (target - cameraX) / 3;
        smoothOffset(target);         
        break;
      case 2: 
        messageTimer = 60;
          setState(CONFIRM);
         showMessage("Анна, \"15 лет тому назад, Я была одной из пассажиров на судне Надежда.\"", 16, 0);
        advanceStep();
        return;
      case 3:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 4:
        messageTimer = 60;
          setState(CONFIRM);
          showMessage("Кораблекрушение убило всех... кроме меня. Я была единственной уцелевшей.", 16, 0);
        advanceStep();
        return;
      case 5:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 6:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Я была виновата в этом.", 16, 0);
        advanceStep();
        return;
      case 7:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 8:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Это ввело меня в сильную депрессию и иногда я не могу поверить, что я всё ещё жива.", 16, 0);
        advanceStep();
        return;
      case 9:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 10:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Девочка, \"Я чувствовала себя испуганной и одинокой.\"", 27, 1);
        advanceStep();
        return;
      case 11:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;

      case 12:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Я замерзала в холодной морской воде, ища надежду.", 27, 1);
        advanceStep();
        return;
      case 13:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 14:
        messageTimer = 60;
          setState(CONFIRM);
         showMessage("Анна, \"Да..., я припоминаю, что находилась в холодной воде.... и чей-то слабый голос, поблизости, шептал...\"", 16, 0);
        advanceStep();
        return;
      case 15:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 16:
        messageTimer = 60;
          setState(CONFIRM);
        showMessage("Анна, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"", 16, 0);
        advanceStep();
        return;
      case 17:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 18:
        messageTimer = 60;
          setState(CONFIRM);
          showMessage("Девочка, \"Ты наконец вспомнила слова моей мамы?\"", 27, 1);
        advanceStep();
        return;
      case 19:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
        
      case 20:
        messageTimer = 60;
          setState(CONFIRM);
          showMessage("Будь оптимистична и дорожи своей бесценной жизнью. ", 27, 1);
        advanceStep();
        return;
      case 21:
        clickable = false;
        if(tickCount - cursorPos > 5) {
          advanceStep();
          return;}
        break;
      case 22:
        advanceStep();
        break;
      case 23:
        Sprites.updateAnimation(38, false);
        // The boss alternates between 4 and 2 pixels per frame, about 3 per tick, or roughly 78
        // pixels over the 25 tick wait.
        if((Sprites.currentFrames[38] % 2) == 0)
          bossX += 4;
        else
          bossX += 2;
        if(tickCount - cursorPos > 25) {
          clickable = false;
          advanceStep();
          return;
        }
        break;
        
      case 24:
        if(tickCount - cursorPos > 10) { 
          // Both items are added before the single message reports them together.
          handleFoundItem((byte) 46);
          handleFoundItem((byte) 51);
          loadPageText("Вы нашли 2 эликсира.");
          advanceStep();
          return; 
        }
        break;
      case 25:
        if(tickCount - cursorPos > 10) {
          openPagePair(60);
          loadPageText("Комната 303 открыта!");
          bossX = -1;
          endingShown = true;
          setState(INTRO);
          return;
        }
        break;
      default: 
        setState(INTRO);
        break;
      }
    }


    // Cutscene steps; each case runs until advanceStep() moves to the next one.
    private void playKeyScene() {
        resetFlags();
        switch (actionCounters[subState]) {
            case 0:
                // Quarters of the room width: with a width of 400, below 100 turns left and above
                // 300 turns right. In between, facingRight keeps its previous value.
                if (targetX < GameData.shortTable[mapIndex] / 4) {
                    fireHeld = true;
                    facingRight = false;
                } else if (targetX > GameData.shortTable[mapIndex] / 4 * 3) {
                    alarmSet = true;
                    facingRight = true;
                }
                if (tickCount - baseTick > 2) {
                    advanceStep();
                    return;
                }
                break;
            case 1:
                // Starts the girl just off screen. With facingRight she is past the left edge,
                // otherwise past the right edge at 128 plus the sprite offset.
                bossX = facingRight ? -Sprites.animAnchorX[38] : 128 + Sprites.animAnchorX[38];
                advanceStep();
                return;
            case 2:
                Sprites.updateAnimation(38, false);
                bossX += facingRight ? 4 : -4;
                // World distance uses bossX + cameraX, because bossX is screen-relative.
                if (abs(targetX - (bossX + cameraX)) < 55) {
                    advanceStep();
                    return;
                }
                break;
            case 3:
                // Frames the player 30 px from the screen edge on the side the girl came from. The
                // result is clamped to 0 and to the room width minus the 128 px screen.
                int target = facingRight ? max(targetX - 128 + 30, 0) : min(targetX - 30, GameData.shortTable[mapIndex] - 128);
                if (abs(target - cameraX) < 3) {
                    messageTimer = 30;
                    setState(CONFIRM);
                    advanceStep();
                }
                // bossX is screen-relative, so it is shifted against the camera's movement to keep
                // the girl fixed in the world.
                bossX -= ((target - cameraX) / 3);
                smoothOffset(target);
                return;
            case 4:
                messageTimer = 60;
                setState(CONFIRM);
                showMessage("Девочка, \"Вот - твой ключ к будущему. Удачи!\"", 27, 1);
                advanceStep();
                return;
            case 5:
                clickable = false;
                if (tickCount - cursorPos > 2) {
                    busy2 = true;
                    eventTick = tickCount;
                    advanceStep();
                    return;
                }
                break;
            case 6:
                if (facingRight) alarmSet = true; else fireHeld = true;
                if (tickCount - cursorPos > 4) {
                    queueAction(0xFFFFFF);
                    advanceStep();
                    eventTick = tickCount;
                    return;
                }
                break;
            case 7:
                // Exact match, so busy2 is raised on a single tick only.
                if (tickCount - cursorPos == 4) {
                    eventTick = tickCount;
                    busy2 = true;
                }
                if (tickCount - cursorPos > 20) {
                    queueAction(0xFFFFFF);
                    // Converts the girl's screen x to world x so the key appears where she stood.
                    // bossX = -1 then hides her.
                    curX = bossX + cameraX;
                    curY = 87;
                    bossX = -1;
                    handleFoundItem((byte) 47);
                    // cursorPos is reset without advanceStep, so the counter stays at 7 when the
                    // scene is left.
                    setState(INTRO);
                    cursorPos = tickCount;
                }
                break;
            default:
                break;
        }
    }


    private void playGhostScene() {
        switch (actionCounters[subState]) {
            case 0:
                showMessage("Анна, \"Ничего себе! Это же призрак! И он не нападает на меня!\"", 16, 0);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                break;
            case 1:
                clickable = false;
                int max = max(0, GameData.intLimits[GameData.extraBytes[mapIndex]] - 64);
                smoothOffset(max);
                if (abs(max - cameraX) <= 3) {
                    advanceStep();
                }
                break;
            case 2:
                showMessage("Призрак, \"Привет! Меня зовут Дэниель. Я жду мисс Браун.\"", -1, -1);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                break;
            case 3:
                endingShown = true;
                setState(INTRO);
                break;
        }
        // Runs after every step, including the final one.
        resetFlags();
    }


    private void playLockedDoorsScene() {
        switch (actionCounters[subState]) {
            case 0:
                showMessage("Анна, \"Похоже, все двери захлопнулись.\"", 16, 0);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 1:
                clickable = false;
                int max = max(0, GameData.intLimits[GameData.extraBytes[mapIndex]] - 64);
                smoothOffset(max);
                if (abs(max - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 2:
                showMessage("Победите всех врагов, чтобы отпереть двери.", -1, -1);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 3:
                setState(INTRO);
                break;
        }
    }


    private void playDollsScene() {
        switch (actionCounters[subState]) {
            case 0:
                if (tickCount - baseTick > 5) {
                    showMessage("Все куклы движутся к Анне! Уклонитесь от их нападения!", -1, -1);
                    messageTimer = 60;
                    setState(CONFIRM);
                    advanceStep();
                    return;
                }
                break;
            case 1:
                clickable = false;
                if (tickCount - cursorPos > 5) {
                    advanceStep();
                    return;
                }
                break;
            case 2:
                showMessage("Кукла тихо сидит на диване.", -1, -1);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 3:
                clickable = false;
                if (tickCount - cursorPos > 5) {
                    advanceStep();
                    return;
                }
                break;
            case 4:
                // The counter goes back to 0, so this scene replays from the start on re-entry.
                // The other scenes leave their counter at the last step.
                actionCounters[subState] = 0;
                setState(INTRO);
                endingShown = true;
                break;
        }
    }


    private void playLittleAnnaScene() {
        switch (actionCounters[subState]) {
            case 0:
                facingRight = false;
                showMessage("Анна, \"Кто ты?\"", 16, 0);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 1:
                clickable = false;
                int max = max(0, bossX - 64);
                smoothOffset(max);
                if (abs(max - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 2:
                showMessage("Девочка, \"Я - маленькая Анна. Я - твоё подобие, в детстве.\"", 27, 1);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 3:
                clickable = false;
                int max2 = max(0, targetX - 64);
                smoothOffset(max2);
                if (abs(max2 - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 4:
                showMessage("Анна, \"......\"", 16, 0);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 5:
                // max was declared in case 1. A switch body is one scope, so moving or renaming
                // that declaration breaks this assignment. The same holds for max2 in case 7.
                max = max(0, bossX - 64);
                smoothOffset(max);
                if (abs(max - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 6:
                showMessage("Девочка, \"Я пребываю в печали, которую ты оставила мне.\"", 27, 1);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 7:
                clickable = false;
                max2 = max(0, targetX - 64);
                smoothOffset(max2);
                if (abs(max2 - cameraX) <= 3) {
                    advanceStep();
                    return;
                }
                break;
            case 8:
                showMessage("Победите маленькую Анну и остальных противников.", -1, -1);
                messageTimer = 60;
                setState(CONFIRM);
                advanceStep();
                return;
            case 9:
                setState(INTRO);
                break;
        }
    }


    private void playFarewellScene() {
        switch (actionCounters[subState]) {
            case 0:
                if (tickCount - baseTick > 12) {
                    advanceStep();
                    alive = false;
                    return;
                }
                break;
            case 1:
                messageTimer = 60;
                setState(CONFIRM);
                showMessage("Девочка, \"Надейся на лучшее и береги свою жизнь.\"", 27, 1);
                advanceStep();
                return;
            case 2:
                // Leaves the counter at 3, which matches no case, so re-entering this scene does
                // nothing.
                advanceStep();
                setState(INTRO);
                break;
        }
    }


    private void advanceStep() {
        // Every step times itself as tickCount - cursorPos, so cursorPos is restarted here for the
        // next step.
        cursorPos = tickCount;
        actionCounters[subState]++;
    }


    // x is the portrait sprite (-1 for none), y selects which sprite table gives its width.
    private void showMessage(String s, int x, int y) {
        scrollY = y;
        clickable = true;
        scrollX = x;
        if (x == -1) {
            itemNames = smallFont.wrapText(s.toCharArray(), 128 - 4);
        } else if (scrollY == 0) {
            itemNames = smallFont.wrapText(s.toCharArray(), 128 - Sprites.imageWidths[scrollX] - 4);
        } else if (scrollY == 1) {
            itemNames = smallFont.wrapText(s.toCharArray(), 128 - Sprites.altIconWidth[scrollX] - 4);
        } else if (scrollY == 2) {
            itemNames = smallFont.wrapText(s.toCharArray(), 128 - Sprites.extraIconWidth[scrollX] - 4);
        }
        // checkpoint holds the line count, and charIndex restarts the reveal at the first
        // character.
        checkpoint = itemNames.length;
        charIndex = 0;
    }


    private void updateFrame() {
        // While eventType is 1 and blinkTime lies ahead, input flags are cleared. The unit and
        // enemy update below is skipped for the same window.
        if (eventType == 1 && blinkTime > tickCount) {
            resetFlags();
        }
        Sprites.updateAnimation(4, false);
        dogBlinkOpen++;
        if (dogBlinkStart == -1) {
            // Idle frames alternate between 3 and 4 every 6 ticks. A blink starts with a 1 in 100
            // chance per tick.
            Sprites.currentFrames[21] = 3 + dogBlinkOpen / 6 % 2;
            Sprites.currentFrames[22] = 3 + dogBlinkOpen / 6 % 2;
            if (ScreenRouter.randomInt(100) < 1) {
                dogBlinkStart = tickCount;
                this.blinkOpen = tickCount % 2 == 0;
            }
        } else {
            if (Sprites.finished[21]) {
                this.dogBlinkStart = -1;
                Sprites.clearSprite(21);
                Sprites.currentFrames[21] = 3 + dogBlinkOpen / 6 % 2;
            }
            if (Sprites.finished[22]) {
                this.dogBlinkStart = -1;
                Sprites.clearSprite(22);
                Sprites.currentFrames[22] = 3 + dogBlinkOpen / 6 % 2;
            }

            Sprites.updateAnimation(21, this.blinkOpen);
            Sprites.updateAnimation(22, this.blinkOpen);
        }

        // A 1 in 200 chance per tick starts the event. It ends after more than 2 ticks, unless a
        // 30 in 100 roll restarts its timing first.
        if (eventTick == -1) {
            if (ScreenRouter.randomInt(200) < 1) {
                this.eventTick = tickCount;
                busy2 = true;
            }
        } else if (tickCount - eventTick > 2) {
            eventTick = -1;
            busy2 = false;
        } else if (ScreenRouter.randomInt(100) < 30) {
            this.eventTick = tickCount;
            busy2 = false;
        }

        // Positions from before this frame's movement.
        lastX = targetX;
        lastY = posY;
        switch (phase) {
            case 0:
                if (isMoving()) {
                    selectOption(1);
                }
                break;
            case 1:
                if (isMoving()) {
                    update2();
                } else {
                    selectOption(0);
                }
                break;
            case 2:
                if (tickCount > activateTick) {
                    selectOption(0);
                } else if (isMoving()) {
                    clearTrap();
                    motionState = 0;
                    selectOption(1);
                }
                break;
            case 3:
                // Net effect of one touch is +8 this tick, since 2 is lost and 10 gained. Energy
                // drains on every other tick. Dropping to 0 or below clamps baseX to 1. Rising
                // past 100 returns to phase 0.
                this.baseX -= 2;
                if (tickCount % 2 == 0) {
                    this.energy--;
                }
                if (confirmPressed) {
                    confirmPressed = false;
                    this.baseX += 10;
                    Sprites.updateAnimation(32, false);
                }

                setCaption(baseX, "", 255);

                if (baseX <= 0) {
                    this.baseX = 1;
                    this.motionState = 1;
                } else if (baseX > 100) {
                    selectOption(0);
                    this.motionState = 0;
                }
                break;
            case 5:
                if (Sprites.currentFrames[33] == 0) {
                    queueAction(1);
                }
                if (Sprites.finished[33]) {
                    selectOption(6);
                    Sprites.finished[33] = false;
                }
                Sprites.updateAnimation(33, false);
                break;
        }

        // Checked after the phase switch, so running out of energy overrides whatever phase was
        // chosen above.
        if (energy <= 0) {
            selectOption(5);
            motionState = 0;
        }

        if (confirmPressed) {
            if (floor != 2 || mapIndex != 5) {
                confirmPressed = false;
                runActions();
            }
        }

        if (bounceState != -1) {
            // Both values close a quarter of the gap per tick: speed toward 86, height toward 104.
            // Starting the height at 0 gives 26, 45, 59 and so on. The animation ends within 4 px,
            // or at once on a skip key.
            int step = (84 - bounceSpeed + 2) / 4;
            bounceSpeed += step;
            bounceHeight += (104 - bounceHeight) / 4;
            if (104 - bounceHeight < 4 || buttonDown || hashKey) {
                bounceState = -1;
            }
        }

        if (actionPressed) {
            SoundManager.stopAll();
            host.switchMode = 1;
            stopSounds();
        }

        if (busy) {
            SoundManager.stopAll();
            this.setState(OPTION);
        }

        animCounter++;

        updateTrap();
        updateSelection();

        int boosterData = Sprites.frameStarts[36] - Sprites.frameStarts[35];
        if (eventType != 1 || blinkTime <= tickCount) {
            if (floor == 1) {
                if (state != INTRO_TEXTS && state != CONFIRM || subState != 0
                        || (actionCounters[0] != 0 && actionCounters[0] != 9 && actionCounters[0] != 8) || state != INTRO_TEXTS
                        || subState != 1 || state != INTRO_TEXTS && state != CONFIRM || subState != 4
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 7
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 6
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 3
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 13
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 9
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 10
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 11
                        || state != INTRO_TEXTS && state != CONFIRM || subState != 13) {
                    // Entry count is extraBytes[mapIndex + 1] - extraBytes[mapIndex]. hitFlags,
                    // hitCounters and hitTypes hold 3 slots, so a room on floor 1 may list at most
                    // 3 entries.
                    for (int i = 0; i < GameData.extraBytes[mapIndex + 1] - GameData.extraBytes[mapIndex]; i++) {
                        if (GameData.flagBytes[GameData.extraBytes[mapIndex] + i] != 5) {
                            // The trigger window is asymmetric. With a limit of 200, targetX must
                            // fall in 141..254.
                            if (hitTypes[i] == 2 && targetX < GameData.intLimits[GameData.extraBytes[mapIndex] + i] + 55 && targetX > GameData.intLimits[GameData.extraBytes[mapIndex] + i] - 60) {
                                hitFlags[i] = true;
                            }
                            if (hitFlags[i] && GameData.flagBytes[GameData.extraBytes[mapIndex] + i] != 5) {
                                // Counts up to boosterData - 1 and then stops. From then on the
                                // check below calls moveUnits on every frame. With boosterData of
                                // 1 or less, counting is skipped and moveUnits only runs if the
                                // values are equal.
                                if (hitCounters[i] < boosterData - 1) {
                                    motionState = -1;
                                    hitCounters[i]++;

                                    GameData.flagBytes[GameData.extraBytes[mapIndex] + i] = 1;
                                }
                                if (hitCounters[i] == boosterData - 1) {
                                    moveUnits();
                                }
                            }
                        }
                    }
                }
            } else {
                moveUnits();
            }
        }

        // One bubble-sort pass over the draw order, keyed by vertical position.
        for (int orderIndex = 0; orderIndex < lastLevel + 1 + 1; orderIndex++) {
            if (drawOrder[orderIndex] != -1 && drawOrder[orderIndex + 1] != -1) {
                if (getSpriteSortKey(drawOrder[orderIndex]) > getSpriteSortKey(drawOrder[orderIndex + 1])) {
                    int tempOrder = drawOrder[orderIndex];
                    drawOrder[orderIndex] = drawOrder[orderIndex + 1];
                    drawOrder[orderIndex + 1] = tempOrder;
                }
            }
        }

        if (floor == 0 && mapIndex == 2 && GameData.checked[5] && GameData.flagBytes[GameData.extraBytes[mapIndex]] != 5) {
            closePagePair(5);
        } else if (floor == 1 && mapIndex == 3 && GameData.checked[30] && GameData.flagBytes[GameData.extraBytes[mapIndex]] != 5) {
            closePagePair(30);
        } else if (floor == 1 && mapIndex == 8 && GameData.checked[42] && GameData.flagBytes[GameData.extraBytes[mapIndex]] != 5 && GameData.flagBytes[GameData.extraBytes[mapIndex] + 1] != 5) {
            // This room closes two doors. guideVisible is read before the second one closes.
            closePagePair(43);
            guideVisible = GameData.checked[44];
            closePagePair(44);
        } else if (floor == 2 && mapIndex == 3 && GameData.checked[62] && GameData.flagBytes[GameData.extraBytes[mapIndex]] != 5 && GameData.flagBytes[GameData.extraBytes[mapIndex] + 1] != 5) {
            // Nothing more to do in this room.
        } else if (floor == 2 && mapIndex == 5 && state != INTRO_TEXTS && state != CONFIRM && (eventType != 1 || tickCount >= blinkTime)) {
            updateBoss();
        }
    }


    private boolean isMoving() {
        // True while any of the four scripted or held direction flags is set.
        if (!fireHeld && !alarmSet && !dirty && !confirmed) {
            return false;
        }
        return true;
    }


    private void updateCamera(boolean immediate) {
        // Centres the player on the 128 px screen, clamped to the room. With a width of 400 and
        // targetX 380, the camera lands at 272. A room narrower than 128 gives a negative target.
        int target = min(GameData.shortTable[mapIndex] - 128, max(targetX - 64, 0));

        if (immediate)
            cameraX = target;
        else
            cameraX += (target - cameraX) / 3;

        // For cameraX of 0 or more, the tile offset lies in (-2w, -w]. With w = 32 and cameraX =
        // 70 it is -38. flipped alternates with each tile width of sprite 14 scrolled.
        offsetX = (-cameraX % Sprites.imageWidths[88]) - Sprites.imageWidths[88];
        offsetY = (-cameraX % Sprites.imageWidths[14]) - Sprites.imageWidths[14];
        flipped = (cameraX / Sprites.imageWidths[14]) % 2 == 0;
    }


    /**
     * Indices below lastLevel are room entries keyed by intScores. lastLevel is the player (posY),
     * lastLevel + 1 the item (itemY), and anything higher the boss (bossY).
     */
    private int getSpriteSortKey(int spriteIdx) {
        if (spriteIdx < lastLevel)
            return GameData.intScores[GameData.extraBytes[mapIndex] + spriteIdx];
        else if (spriteIdx == lastLevel)
            return posY;
        else if (spriteIdx == lastLevel + 1)
            return itemY;
        else
            return bossY;
    }


    private void update2() {
        if (alarmSet) {
            targetX -= MOVE_STEP;
            if (!facingRight)
                facingRight = true;
        } else if (fireHeld) {
            targetX += MOVE_STEP;
            if (facingRight)
                facingRight = false;
        }
        // установка отступов от игрового поля
        setSlotBounds();
        // столкновение по горизонтали
        if ((cursor = findHitIndex(mapIndex, floor << 1, buttonRect, false)) != -1) {
            // The test uses the first frame of the object (returnIndex false). Any overlap puts x
            // back to lastX.
            targetX = lastX;
        }

        if (dirty) {
            posY -= MOVE_STEP;
            // расчёт отступов от игрового поля
            setSlotBounds();
        } else if (confirmed) {
            posY += MOVE_STEP;
            setSlotBounds();
        }
        // Vertical blocking uses the same first-frame test as horizontal, so y goes back to lastY
        // on any overlap.
        if ((cursor = findHitIndex(mapIndex, floor << 1, buttonRect, false)) != -1) {
            posY = lastY;
        }
        // returnIndex true tests the object's second frame. This is its trigger area, as distinct
        // from the blocking area tested above.
        if ((cursor = findHitIndex(mapIndex, floor << 1, buttonRect, true)) != -1) {
            short v = Sprites.tileIds[floor << 1][cursor];
            if (Sprites.actionStarts[v] < Sprites.actionStarts[v + 1]) {
                switch (Sprites.actionTypes[Sprites.actionStarts[v]]) {
                    case 1:
                        // A door fires only when flag checked[first param] is set and the held
                        // direction matches the door shape: dirty with 29, confirmed with 4,
                        // fireHeld with 6, alarmSet with 5.
                        if (GameData.checked[Sprites.actionParams[Sprites.actionStarts[v]]]
                                && (dirty && Sprites.objectIds[v] == 29 || confirmed && Sprites.objectIds[v] == 4
                                || fireHeld && Sprites.objectIds[v] == 6 || alarmSet && Sprites.objectIds[v] == 5)) {
                            blocked = false;
                            cursor = -1;
                            moveLocked = false;
                            SoundManager.stopAll();
                            clickable = false;
                            int du = 0;
                            byte sm = Sprites.actionParams[Sprites.actionStarts[v] + 1];
                            // Stores the leave time of the room being left. The index still uses
                            // the old floor and mapIndex.
                            GameData.indexTable[mapIndex + GameData.shortBuffer[floor]] = tickCount;
                            // Only these four second params change floor. Any other value keeps
                            // the floor, and mapIndex is taken from levelBytes[sm] further down
                            // either way.
                            if (floor == 0 && sm == 25) {
                                phase2 = 0;
                                floor = 1;
                                mapIndex = 1;
                                nextStage(floor);
                            } else if (floor == 1 && sm == 24) {
                                phase2 = 1;
                                floor = 0;
                                mapIndex = 12;

                                nextStage(floor);
                            } else if (floor == 1 && sm == 57) {
                                phase2 = 1;
                                floor = 2;
                                mapIndex = 0;

                                nextStage(floor);
                            } else if (floor == 2 && sm == 56) {
                                mapIndex = 14;
                                phase2 = 2;
                                floor = 1;

                                nextStage(floor);
                            }
                            if (floor == 2) {
                                // Runs on every door use that ends on floor 2. It re-enables that
                                // floor's slot range from scratchBytes.
                                int slot = GameData.results[floor];
                                int index = 0;
                                for (; slot < GameData.results[floor + 1]; slot++, index++) {
                                    GameData.enabled[GameData.results[floor] + index] = true;
                                    GameData.flagBytes[index] = 0;
                                }
                            }
                            if (floor == 0 && sm == 13 && GameData.flagBytes[GameData.extraBytes[7]] != 5) {
                                beginAction((byte) 9);
                                endingShown = true;
                            } else if (floor == 1 && sm == 43 && actionCounters[10] == -1) {
                                beginAction((byte) 10);
                                endingShown = true;
                            } else if (floor == 2 && sm == 65 && actionCounters[11] == -1) {
                                closePagePair(65);
                                beginAction((byte) 11);
                                endingShown = true;
                            } else if (floor == 2 && sm == 66 && firstVisit) {
                                showMessage("Анна, \"О боже! Здесь висит так много кукол!\"", 16, 0);
                                messageTimer = 60;
                                setState(CONFIRM);
                                clickable = true;
                                firstVisit = false;
                            } else if (floor == 2 && sm == 67 && actionCounters[13] == -1) {
                                if (bossX == -1 || bossY == -1) {
                                    bossTargetX = bossX = GameData.shortTable[mapIndex] / 2;
                                    bossY = 81;
                                    bossTargetY = 81;
                                }
                                beginAction((byte) 13);
                                endingShown = true;
                                closePagePair(67);
                            }
                            // From here on, mapIndex and every room lookup refer to the room
                            // being entered.
                            mapIndex = GameData.levelBytes[sm];
                            lastLevel = GameData.extraBytes[mapIndex + 1] - GameData.extraBytes[mapIndex];
                            // Six draw slots. The first lastLevel + 3 keep their own index and
                            // the rest are -1. For example, lastLevel 2 gives 0,1,2,3,4,-1.
                            for (int n = 0; n < 6; n++)
                                drawOrder[n] = n >= lastLevel + 2 + 1 ? -1 : n;

                            // Ticks since the last visit to this room, or 0 if it was never
                            // entered.
                            du = GameData.indexTable[mapIndex + GameData.shortBuffer[floor]] != 0 ? tickCount
                                    - GameData.indexTable[mapIndex + GameData.shortBuffer[floor]]
                                    : 0;
                            // With du == 0 the range is 0..0, so nothing is restored on a first
                            // visit. Otherwise the room's limits and scores are reset from
                            // intCounts and intOffsets.
                            for (int slot = du != 0 ? GameData.extraBytes[mapIndex] : 0; slot < (du != 0
                                    ? GameData.extraBytes[mapIndex + 1]
                                    : 0); slot++) {
                                GameData.intLimits[slot] = GameData.intCounts[slot];
                                GameData.intScores[slot] = GameData.intOffsets[slot];
                            }

                            int idx = 0;
                            // heldIds, heldCounts and tickCounters hold 3 entries. A room's
                            // extraBytes range must therefore not exceed 3 slots.
                            for (int k = GameData.extraBytes[mapIndex]; k < GameData.extraBytes[mapIndex + 1]; k++, idx++) {
                                // Slots with a state above 3 keep their state and held values.
                                if (GameData.flagBytes[k] > 3)
                                    continue;
                                GameData.flagBytes[k] = 0;
                                tickCounters[idx] = 0;
                                heldIds[idx] = GameData.intLimits[k];
                                heldCounts[idx] = GameData.intScores[k];
                            }

                            if (floor == 1)
                                resetPageStates();
                            targetX = GameData.doorEntryX[sm];
                            posY = GameData.levels[sm];

                            // Room label is "R" plus floor*100 + room. For example, floor 1 and
                            // mapIndex 4 give "R205".
                            elevatorMessage = "R" + ((floor + 1) * 100 + mapIndex + 1);

                            // A zero entry time marks the first visit. Only then is the room label
                            // laid out and shown (eventType 1).
                            if (GameData.indexTable[mapIndex + GameData.shortBuffer[floor]] == 0) {
                                eventType = 1;
                                blinkTime = tickCount + 25;
                                int length = elevatorMessage.length();
                                // The glyph buffers are reused while the label length stays the
                                // same.
                                if (nameBytes == null || nameBytes.length != length) {
                                    nameBytes = new byte[length];
                                    labelOffsets = new int[length];
                                }
                                frameCount = Sprites.encodeText(Sprites.bigFontData, Sprites.bigFontMetrics, elevatorMessage, nameBytes,
                                        labelOffsets);
                                // Room 105 is floor 0, mapIndex 4. Its first visit starts action
                                // 0 instead of the label blink.
                                if ((floor + 1) * 100 + mapIndex + 1 == 105) {
                                    beginAction((byte) 0);
                                    endingShown = true;
                                    blinkTime = -1;
                                }
                            } else {
                                eventType = 2;
                                blinkTime = tickCount + 25;
                            }
                            // The entry time is stored after the first-visit check, so the check
                            // above sees the value from before this entry.
                            GameData.indexTable[mapIndex + GameData.shortBuffer[floor]] = tickCount;
                            clearTrap();
                            autoAdvanceTime = tickCount - 1;
                            pendingIndex = tickCount - 1;
                            updateCamera(true);
                            if (needsSaveHint) {
                                needsSaveHint = false;
                                messageTimer = 60;
                                setState(CONFIRM);
                                showMessage("Для того, чтобы сохранить свой прогресс, выберите Книгу Сохранения и нажмите 0.", 40, 0);
                                blinkTime = cursorY2 + 25;
                                endingShown = true;
                            }
                            idleTicks = -1;
                            // Any started action or message suppresses the room label blink.
                            if (endingShown)
                                blinkTime = -1;
                        }
                }
            }
        }
        // posY stays in 75..100. The x limits widen by half the depth: at posY 100 the offset is
        // 12, so x runs from 8 to width - 8.
        posY = max(75, min(posY, 100));
        int offset = posY - 75 >> 1;
        targetX = max(20 - offset, min(targetX, GameData.shortTable[mapIndex] - 20 + offset));
        // calculating offsets for game field
        setSlotBounds();
        Sprites.updateAnimation(31, false);
        //calculating draw positions
        computeDrawPosition();
    }


    /**
     * Scans all rows, but only columns within 2 of the player's column, for an object of tile type
     * 9 and kind 3. It returns the cell value, not the object id; callers map it through
     * objectIds[mode]. rect is x, y, width, height.
     */
    private final int findHitIndex(int level, int mode, int rect[], boolean returnIndex) {
        int startCol = max(targetX / Sprites.tileWidths[floor] - 2, 0);
        int endCol = min(targetX / Sprites.tileWidths[floor] + 2,
                GameData.shortTable[level] / Sprites.tileWidths[floor]);
        for (int row = 0; row < Sprites.rowCounts[floor]; row++) {
            for (int col = startCol; col < endCol; col++) {
                byte cellVal = 0;
                // -1 marks an empty cell.
                if ((cellVal = Sprites.tileMaps[mode][col + GameData.levelColumnOffsets[level] + row * Sprites.rowStrides[floor]]) == -1)
                    continue;
                byte tileType = Sprites.tileTypes[mode][cellVal];
                short objId2 = Sprites.tileIds[mode][cellVal];
                if (tileType != 9 || Sprites.objectTypes[objId2] != 3)
                    continue;
                byte shapeType2 = Sprites.objectIds[objId2];
                int localY = row * Sprites.tileHeights[floor] +
                        (Sprites.tileOffsetY[objId2]) - Sprites.animAnchorY[shapeType2];
                int localX = col * Sprites.tileWidths[floor] +
                        (Sprites.tileOffsetX[objId2]) - Sprites.animAnchorX[shapeType2];
                // кадр, по которому проверяется попадание
                int frame = Sprites.frameStarts[Sprites.shapeAnims[shapeType2]] + (returnIndex ? 1 : 0);
                // Once checked[18] is set, shape 9 is tested with the first frame of its third
                // animation.
                if (shapeType2 == 9 && GameData.checked[18]) {
                    frame = Sprites.frameStarts[Sprites.shapeAnims[shapeType2] + 2];
                }

                // The frame must lie before the next shape's frames, so a shape with a single
                // frame never reports a trigger. Overlap uses >=, so touching edges count as a
                // hit.
                if (frame < Sprites.frameStarts[Sprites.shapeAnims[shapeType2 + 1]]
                        && localX + Sprites.frameX[frame] + Sprites.frameWidths[frame] >= rect[0]
                        && rect[0] + rect[2] >= localX + Sprites.frameX[frame]
                        && localY + Sprites.frameY[frame] + Sprites.frameHeights[frame] >= rect[1]
                        && rect[1] + rect[3] >= localY + Sprites.frameY[frame]) {
                    // The cursor is set to the horizontal centre and top of the frame before the
                    // tested one. For example, frameX 4 and width 10 give localX + 9.
                    curX = localX + Sprites.frameX[frame - 1] + (Sprites.frameWidths[frame - 1] >> 1);
                    curY = localY + Sprites.frameY[frame - 1];
                    return cellVal;
                }

            }

        }

        return -1;
    }



    /**
     * Applies every action of the object under the cursor. An action type not handled here clears
     * idleMessage, so a later action can undo an earlier success. "Nothing here" is shown only
     * when the last result is false.
     */
    private void runActions() {
        boolean idleMessage = false;
        if (cursor != -1) {
            short objectId = Sprites.tileIds[floor << 1][cursor];
            for (int n = Sprites.actionStarts[objectId]; n < Sprites.actionStarts[objectId + 1]; n++) {
                switch (Sprites.actionTypes[n]) {
                    case 1:
                        byte index = GameData.levelBytes[Sprites.actionParams[Sprites.actionStarts[objectId] + 1]];

                        if (objectId == 105 && !GameData.checked[20]) {
                            // Object 105 shows the lost password line until checked[20] is set.
                            // Other doors show a fixed or computed room number; for example, floor
                            // 0 and room index 11 give 112.
                            String str1 = "Дверь от Комнаты " + ((floor + 1) * 100 + index + 1) + "\n";
                            str1 = str1 + "Пароль потерян.";

                            loadPageText(str1);
                        } else {
                            if (objectId == 109) {
                                loadPageText("Дверь от Комнаты 202");
                            } else if (objectId == 110) {
                                loadPageText("Дверь от Комнаты 113");
                            } else if (objectId == 141) {
                                loadPageText("Дверь от Комнаты 301");
                            } else if (objectId == 142) {
                                loadPageText("Дверь от Комнаты 215");
                            } else {
                                loadPageText("Дверь от Комнаты " + ((floor + 1) * 100 + index + 1));
                            }
                        }
                        idleMessage = true;
                        break;
                    case 4:
                        // Only the first action of the list reads the items. The loop walks every
                        // param of the object from the first one and stops at the first item
                        // handleFoundItem accepts. The do-while reads at least one param.
                        if (n == Sprites.actionStarts[objectId]) {
                            int offset = 0;
                            do {
                                byte itemId;
                                if ((itemId = Sprites.actionParams[Sprites.actionStarts[objectId] + offset]) != -1
                                        && GameData.itemTypes[itemId] == 9) {
                                    messageTimer = 60;
                                    setState(CONFIRM);
                                    showMessage("Анна, \"408-562?\"", 16, 0);
                                    idleMessage = true;
                                }
                                if (handleFoundItem(itemId)) {
                                    idleMessage = true;
                                    break;
                                }
                                offset++;
                            } while (Sprites.actionStarts[objectId] + offset < Sprites.actionStarts[objectId + 1]);
                        }
                        break;
                    case 6:
                        loadPageText(GameData.hintTexts[Sprites.actionParams[n]]);
                        // Once the matching flag is set, this line replaces the hint just loaded.
                        if (objectId == 8 && GameData.flags[1] || objectId == 16 && GameData.flags[2] || objectId == 18
                                && GameData.flags[3]) {
                            loadPageText("Анна, \"Теперь всё на своём месте.\"");
                        }
                        idleMessage = true;
                        break;
                    case 8:
                        idleMessage = true;
                        // The param is a flag index. Its action runs only while that flag is
                        // clear, and a set flag shows "nothing here".
                        if (!GameData.flags[Sprites.actionParams[n]]) {
                            switch (Sprites.actionParams[n]) {
                                default:
                                    break;

                                case 5:
                                    loadPageText("Анна, \"Что-то запутанно в паутине... Попробую разрезать паутину.\"");
                                    break;
                                case 6:
                                    loadPageText("Анна, \"Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это.\"");
                                    break;
                                case 7:
                                    loadPageText("Вневременной Момент.\n Аналогия Времени.");
                                    break;
                                case 8:
                                    loadPageText("Анна, \"На этой верёвке нет куклы.\"");
                                    break;
                                case 9:
                                    loadPageText("Меч Воинов Веры , покрылся ржавчиной, без защиты щита.");
                                    break;
                                case 10:
                                    loadPageText("Анна, \"Слишком сложно открыть. Я должна использовать что-нибудь, чтобы открыть это.\"");
                                    break;
                                case 11:
                                    handleFoundItem((byte) 40);
                                    GameData.scratchBytes[11]++;
                                    GameData.flags[11] = true;
                                    break;
                                case 4: // '\004'
                                    lastHitTime = tickCount;
                                    if (!GameData.checked[18]) {
                                        messageTimer = 60;
                                        setState(CONFIRM);
                                        showMessage("Анна, \"Чёрт возьми! Шкаф сдвигается!\"\nКомната 112 открыта!", 16, 0);

                                    }

                                    GameData.scratchBytes[Sprites.actionParams[n]]++;
                                    // Records a tick 40 ahead of now.
                                    cursorY2 = 40;
                                    cursorY2 += tickCount;
                                    openPagePair(18);
                                    GameData.flags[4] = true;
                                    break;

                                // The use count gives the staged outcome: tries 1 and 2 show a
                                // retry text, try 3 gives item 22, and try 4 gives item 28 and
                                // sets the flag. The continue statements move on to the next
                                // action and skip the outer break, with idleMessage already true.
                                case 12:
                                    GameData.scratchBytes[Sprites.actionParams[n]]++;
                                    if (GameData.scratchBytes[Sprites.actionParams[n]] < 3) {
                                        loadPageText("Закрыто! Попытайтесь снова!");
                                        continue;
                                    }
                                    if (GameData.scratchBytes[Sprites.actionParams[n]] == 3) {
                                        handleFoundItem((byte) 22);
                                        continue;
                                    }
                                    if (GameData.scratchBytes[Sprites.actionParams[n]] == 4) {
                                        handleFoundItem((byte) 28);
                                        GameData.flags[12] = true;
                                    }
                                    continue;
                                // Tries 1 and 2 show a retry text, try 3 gives item 15, and the
                                // flag is set from try 4 on.
                                case 14:
                                    GameData.scratchBytes[Sprites.actionParams[n]]++;
                                    if (GameData.scratchBytes[Sprites.actionParams[n]] < 3) {
                                        loadPageText("Здесь, кажется, что-то есть! Попробуйте ещё раз!");
                                        continue;
                                    }
                                    if (GameData.scratchBytes[Sprites.actionParams[n]] == 3) {
                                        handleFoundItem((byte) 15);
                                        continue;
                                    }
                                    GameData.flags[14] = true;
                                    continue;
                                case 0: // '\0'
                                    // Param 0 always ends with "nothing here".
                                    idleMessage = false;
                                    break;

                                case 15: // '\017'
                                    // The first use gives item 34 and the second gives item 32 and
                                    // sets the flag. Later uses do nothing more.
                                    GameData.scratchBytes[Sprites.actionParams[n]]++;
                                    if (GameData.scratchBytes[Sprites.actionParams[n]] == 1) {
                                        handleFoundItem((byte) 34);
                                        continue;
                                    }
                                    if (GameData.scratchBytes[Sprites.actionParams[n]] == 2) {
                                        handleFoundItem((byte) 32);
                                        GameData.flags[15] = true;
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
            loadPageText("Здесь ничего нет.");
        }
    }


    // A positive item type means the item is still uncollected; it is negated once picked up.
    private boolean handleFoundItem(byte item) {
        // Only uncollected items are taken, and only while fewer than 30 slots are filled;
        // otherwise nothing changes and false is returned.
        if (GameData.itemTypes[item] > 0 && slotCount < 30) {
            if (GameData.itemTypes[item] == 13) {
                // Counted before the type is negated below, so the check at 101 already includes
                // this pick-up.
                comboCount++;
            }

            if (GameData.itemTypes[item] == 4) {
                statusText = "ИСТОРИЯ";
                messageTimer = 60;
                setState(CONFIRM);
                showMessage("Анна, \"Некоторые страницы отсутствуют.\"", 16,
                        0);
            }

            // Register pages do not take a slot. Type 25 sets chapter 3 and type 24 chapter 2,
            // then the selection jumps to the slot holding the type 4 item.
            if (GameData.itemTypes[item] == 25 || GameData.itemTypes[item] == 24) {
                chapter = (GameData.itemTypes[item] == 25) ? 3 : 2;
                bounceState = item;
                heldX = getSpriteId(26);
                bounceSpeed = curX - cameraX;
                bounceHeight = curY;
                GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);

                // Slot items are already collected, so their types are negative and are negated
                // back for the test. The last match wins; with no match, matchIndex keeps its
                // earlier value.
                for (int i = 0; i < slotCount; i++) {
                    if (-GameData.itemTypes[slots[i]] == 4) {
                        matchIndex = i;
                    }
                }
                statusText = "РЕГИСТР. КНИГА";
                finished = true;
                // Each slot is 32 units wide in the scroll position, so slot 3 gives 96.
                currentIndex = matchIndex << 5;
            } else if ((GameData.itemTypes[item] == 27)) {
                chapter = 4;
                bounceState = item;
                heldX = getSpriteId(26);
                bounceSpeed = curX - cameraX;
                bounceHeight = curY;
                GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);

                for (int i = 0; i < slotCount; i++) {
                    if (-GameData.itemTypes[slots[i]] == 4) {
                        matchIndex = i;
                    }
                }
                statusText = "ЗАГАДКА СУДНА";
                finished = true;
                currentIndex = matchIndex << 5;
            } else if ((GameData.itemTypes[item] == 13)) {
                // Only the first type 13 item gets a slot; later ones just select that slot and
                // raise the count shown as " x N".
                if (comboCount > 1) {
                    bounceState = item;
                    heldX = getSpriteId(GameData.itemTypes[item]);
                    bounceSpeed = curX - cameraX;
                    bounceHeight = curY;
                    GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);

                    for (int i = 0; i < slotCount; i++) {
                        if (-GameData.itemTypes[slots[i]] == 13) {
                            matchIndex = i;
                        }
                    }
                    currentIndex = matchIndex << 5;
                } else {
                    // The previously held item is written into the last filled slot before the new
                    // one becomes the held item, unless it took no slot (a register page, a riddle
                    // part or a later elixir) and that slot holds another item.
                    if (bounceState != -1 && slots[slotCount - 1] == bounceState) {
                        slots[slotCount - 1] = bounceState;
                    }

                    bounceState = item;
                    heldX = getSpriteId(GameData.itemTypes[item]);
                    bounceSpeed = curX - cameraX;
                    bounceHeight = curY;

                    slots[slotCount] = item;
                    matchIndex = slotCount;
                    currentIndex = matchIndex << 5;
                    slotCount++;

                    GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);
                }
            } else {
                if (bounceState != -1 && slots[slotCount - 1] == bounceState) {
                    slots[slotCount - 1] = bounceState;
                }

                bounceState = item;
                heldX = getSpriteId(GameData.itemTypes[item]);
                bounceSpeed = curX - cameraX;
                bounceHeight = curY;

                slots[slotCount] = item;
                matchIndex = slotCount;
                currentIndex = matchIndex << 5;
                slotCount++;

                GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);
            }

            // Every branch above has negated the type by now, so the switch negates it back to the
            // original value.
            switch (-GameData.itemTypes[item]) {
            case 1:
            case 2:
            case 3:
                loadPageText("Вы нашли " + GameData.itemNames[item] + "!");
                break;
            case 4:
                loadPageText("Вы нашли " + GameData.itemNames[item] + "!");
                break;
            case 20:
                loadPageText("Вы нашли кусок Проволоки!");
                break;
            case 21:
                loadPageText("Вы нашли фрагмент Газеты!");
                break;
            case 5:
            case 14:
                loadPageText("Вы нашли ловушку, " + GameData.itemDescriptions[item] + "!");
                break;
            case 6:
                // A counter of -1 means the action has not started; beginAction sets it to 0, so
                // each action starts once.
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
                loadPageText(
                        "Вы нашли страницу Регистрационной Книги!");
                break;
            case 27:
                // The five puzzle parts are told apart by item index, not by type.
                switch (item) {
                case 56:
                    loadPageText(
                            "Вы нашли первую Часть Загадки Судна!");
                    break;
                case 57:
                    loadPageText("Вы нашли вторую Часть Загадки Судна!");
                    break;
                case 58:
                    loadPageText("Вы нашли третью Часть Загадки Судна!");
                    break;
                case 59:
                    loadPageText("Вы нашли четвёртую Часть Загадки Судна!");
                    break;
                case 60:
                    loadPageText("Вы нашли пятую Часть Загадки Судна!");
                    break;
                default:
                    loadPageText("Вы нашли " + GameData.itemNames[item]
                            + " из Загадки Судна!");
                    break;
                }

                break;
            default:
                loadPageText("Вы нашли " + GameData.itemNames[item]
                        + "!");
                break;
            }

            if (SoundManager.isVibrationEnabled()) {
                SoundManager.vibrate();
            }
            return true;
        }
        return false;
    }


    private void setSlotBounds() {
        // A box 20 wide and 8 high, centred horizontally on targetX, starting 3 above posY.
        buttonRect[0] = (targetX - 10);
        buttonRect[1] = (posY - 3);
        buttonRect[2] = 20;
        buttonRect[3] = 8;
    }


    private void computeDrawPosition() {
        short frame = Sprites.frameIds[Sprites.frameStarts[31] + Sprites.currentFrames[31]];
        // The frame offset is mirrored about targetX when facingRight, so the point stays on the
        // same side of the sprite in both directions.
        doorX = targetX + (facingRight
                ? (Sprites.animAnchorX[31] - Sprites.frameX[frame])
                : (Sprites.frameX[frame] - Sprites.animAnchorX[31]));
        doorY = posY + Sprites.frameY[frame]
                - Sprites.animAnchorY[31];
    }


    private static void openPagePair(int i) {
        // Both pages of a pair always open and close together; only opening plays a sound.
        SoundManager.play(2, false);
        GameData.checked[i] = true;
        GameData.checked[GameData.pairedIndex[i]] = true;
    }


    private static void closePagePair(int i) {
        GameData.checked[i] = false;
        GameData.checked[GameData.pairedIndex[i]] = false;
    }


    private void beginAction(byte newSubState) {
        // The counter is set to 0 after resetFlags and before the state change, so it is no longer
        // -1 and the action cannot be started again.
        resetFlags();

        subState = newSubState;
        actionCounters[subState] = 0;
        baseTick = tickCount;
        setState(INTRO_TEXTS);
    }


    private void resetPageStates() {
        // The count is this map's item range in extraBytes; the hit arrays hold 3 entries, so
        // a map with more items would overrun them.
        for (int i = 0; i < GameData.extraBytes[mapIndex + 1]
                - GameData.extraBytes[mapIndex]; i++) {
            // Maps 3, 8 and 13 always use type 2; other maps pick type 1 or 2 from randomInt.
            if (mapIndex == 3 || mapIndex == 8
                    || mapIndex == 13) {
                hitTypes[i] = 2;
                hitFlags[i] = false;
            } else {
                if (ScreenRouter.randomInt(2) == 0) {
                    hitTypes[i] = 1;
                    hitFlags[i] = false;
                } else {
                    hitTypes[i] = 2;
                    hitFlags[i] = false;
                }
            }
            hitCounters[i] = 0;
        }
    }


    private void updateSelection() {
        if (finished) {
            // finished is set when a page is picked up; the offset snaps to the target with no
            // scroll, and an empty slot (-1) gets no action.
            finished = false;
            if (slots[matchIndex] != -1) {
                currentOffset = currentIndex;
                handleAction(matchIndex);
            }
            busy2 = false;
        }

        if (buttonDown) {
            buttonDown = false;
            // buttonDown moves left and hashKey moves right, clamped to 0 through slotCount - 1.
            // The name shows at once and the idle timer restarts.
            if (matchIndex > 0) {
                matchIndex--;
                currentIndex = matchIndex << 5;
            }

            if (slots[matchIndex] != -1) {
                if (-GameData.itemTypes[slots[matchIndex]] == 13
                        && comboCount > 1) {
                    loadPageText(GameData.itemNames[slots[matchIndex]]
                            + " x " + comboCount);
                } else {
                    loadPageText(GameData.itemNames[slots[matchIndex]]);
                }

                idleTicks = tickCount;
            }
        } else if (hashKey) {
            hashKey = false;
            if (matchIndex < slotCount - 1) {
                matchIndex++;
                currentIndex = matchIndex << 5;
            }

            if (slots[matchIndex] != -1) {
                if (-GameData.itemTypes[slots[matchIndex]] == 13
                        && comboCount > 1) {
                    loadPageText(GameData.itemNames[slots[matchIndex]]
                            + " x " + comboCount);
                } else {
                    loadPageText(GameData.itemNames[slots[matchIndex]]);
                }

                idleTicks = tickCount;
            }
        }

        // After a short pause on the selected item, show its description.
        if (idleTicks != -1
                && (tickCount - idleTicks) > 20) {
            loadPageText(GameData.itemDescriptions[slots[matchIndex]]);

            if ((tickCount - idleTicks) > 20) {
                // -1 stops the description repeating until the selection moves again.
                idleTicks = -1;
            }
        }
        // Scroll the selection offset towards the target, moving at least one step.
        if (currentIndex > currentOffset) {
            // A third of the gap, at least 1, so it never overshoots: from 0 to 96 it moves to 32,
            // then 53, then 67.
            currentOffset += (max(
                    (currentIndex - currentOffset) / 3, 1));
        } else if (currentIndex < currentOffset) {
            currentOffset += (min(
                    (currentIndex - currentOffset) / 3, -1));
        }
    }


    // Uses the inventory item in the given slot; a consumed item is removed from the inventory.
    private void handleAction(int slotIndex)
    {
        // Item use is ignored once phase reaches 3.
        if (phase >= 3)
            return;

        boolean consumed = false;
        // Item action codes are stored negated, so the switch sees 1 to 26. Any code with no case
        // here, including a non-negative stored value, falls to default and does nothing.
        int action = -GameData.itemTypes[slots[slotIndex]];

        switch (action)
        {
            case 1:
            case 2:
            case 3:
                // keys: open the door the player is facing
                if (cursor != -1)
                {
                    // Objects are looked up in row floor * 2 (floor 0 uses row 0, floor 1 uses row
                    // 2). cursor -1 means nothing is faced, and every object branch checks
                    // for it first.
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // An object whose offset equals the next object's offset has no parameters. It
                    // returns here so actionTypes is not read past that object's range.
                    if (Sprites.actionStarts[objectId + 1] == Sprites.actionStarts[objectId])
                        return;
                    // Parameter type 1 marks a door. Its value is the door id that the key's id
                    // must match.
                    if (Sprites.actionTypes[paramIndex] == 1)
                    {
                        if (GameData.itemValues[slots[slotIndex]] == Sprites.actionParams[paramIndex])
                        {
                            if (Sprites.objectIds[objectId] == 29)
                                animStartTick = tickCount;
                            openPagePair(Sprites.actionParams[paramIndex]);
                            // The object's second parameter indexes levelBytes. The displayed
                            // number is (floor + 1) * 100 + roomNumber + 1, so floor 1 with
                            // roomNumber 4 shows 205.
                            byte roomNumber = GameData.levelBytes[Sprites.actionParams[Sprites.actionStarts[objectId] + 1]];
                            loadPageText(new StringBuffer().append("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 ")
                                    .append((floor + 1) * 100 + roomNumber + 1)
                                    .append(" \u043e\u0442\u043a\u0440\u044b\u0442\u0430.").toString());
                            consumed = true;
                            // Only a matching key is consumed. A wrong key, including the special
                            // key-34-on-door-31 case, stays in the inventory.
                            break;
                        }
                        if (GameData.itemValues[slots[slotIndex]] == 34 && Sprites.actionParams[paramIndex] == 31)
                        {
                            showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u043b\u044e\u0447 \u043d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442! \u0418\u043d\u0442\u0435\u0440\u0435\u0441\u043d\u043e, \u0435\u0441\u0442\u044c \u043b\u0438 \u0434\u0440\u0443\u0433\u0430\u044f \u0434\u0432\u0435\u0440\u044c \u0434\u043b\u044f \u041a\u043e\u043c\u043d\u0430\u0442\u044b 205?\"",
                                    16, 0);
                            messageTimer = 60;
                            setState(CONFIRM);
                            break;
                        }
                        // The locked notice appears only while the door is still closed, so a
                        // wrong key on an open door is silent.
                        if (!GameData.checked[Sprites.actionParams[paramIndex]])
                            loadPageText("\u0417\u0430\u043f\u0435\u0440\u0442\u043e.");
                    }
                }
                break;
            case 4:
                // readable pages
                autoAdvanceTime = -1;
                pageOffset = -1;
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
                prepareTrap(slots[slotIndex]);
                break;
            case 8:
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // This only fires for a type 8 parameter whose value is 0, so scratchBytes[0] is
                    // always the counter. Each use consumes the item, so the reward on the second
                    // use needs two such items.
                    if (Sprites.actionTypes[paramIndex] == 8 && Sprites.actionParams[paramIndex] == 0)
                    {
                        GameData.scratchBytes[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        if (GameData.scratchBytes[Sprites.actionParams[paramIndex]] == 2)
                            handleFoundItem((byte) 2);
                    }
                }
                break;
            case 9:
                loadPageText(GameData.itemDescriptions[31]);
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    // This tests the object id itself, not its kind, so only object 105 reacts.
                    if (objectId == 105)
                    {
                        consumed = true;
                        openPagePair(Sprites.actionParams[paramIndex]);
                        byte roomNumber = GameData.levelBytes[Sprites.actionParams[Sprites.actionStarts[objectId] + 1]];
                        loadPageText(new StringBuffer().append("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 ")
                                .append((floor + 1) * 100 + roomNumber + 1).append(" \u043e\u0442\u043a\u0440\u044b\u0442\u0430.")
                                .toString());
                    }
                }
                break;
            case 10:
                setState(INTRO_ANIM);
                break;
            case 11:
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 32)
                    {
                        consumed = true;
                        GameData.flags[Sprites.actionParams[paramIndex]] = true;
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
                    cursorY2 = tickCount + 40;
                    clickable = true;
                    return;
                }
                loadPageText("\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430");
                // The room's ghosts occupy the half-open range extraBytes[mapIndex] up to
                // extraBytes[mapIndex + 1]. States below 4 count as still present, because
                // freeing a ghost sets 4. The save runs only if every ghost in the room is at 4 or
                // above.
                for (int index = GameData.extraBytes[mapIndex]; index < GameData.extraBytes[mapIndex + 1]; index++)
                {
                    if (GameData.flagBytes[index] < 4)
                    {
                        loadPageText("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0432 \u043a\u043e\u043c\u043d\u0430\u0442\u0435 \u043f\u0440\u0438\u0437\u0440\u0430\u043a\u0438.");
                        return;
                    }
                }
                save();
                break;
            case 13:
                // restores energy; the item is used up when its charges run out
                if (energy < 100)
                {
                    // A charge is spent only when energy is below 100, so using the item at full
                    // energy changes nothing. Energy is capped at 100, for example 70 becomes 100
                    // rather than 120.
                    comboCount--;
                    loadPageText("\u0421\u0438\u043b\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b");
                    energy = min(100, energy + 50);
                    // The item is removed only when the charge count lands exactly on 0.
                    if (comboCount == 0)
                        consumed = true;
                }
                break;
            case 15:
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 37)
                    {
                        GameData.flags[Sprites.actionParams[paramIndex]] = true;
                        GameData.scratchBytes[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        // The message and pause play only the first time door 27 opens. openPagePair
                        // runs regardless.
                        if (!GameData.checked[27])
                        {
                            showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u0430\u0436\u0435\u0442\u0441\u044f, \u043f\u043e\u0431\u043b\u0438\u0437\u043e\u0441\u0442\u0438 \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c \u0434\u0432\u0435\u0440\u044c.\"",
                                    16, 0);
                            messageTimer = 60;
                            setState(CONFIRM);
                        }
                        openPagePair(27);
                        loadPageText("\u041a\u043e\u043c\u043d\u0430\u0442\u0430  201 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");
                    }
                }
                break;
            case 16:
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 29)
                    {
                        GameData.flags[Sprites.actionParams[paramIndex]] = true;
                        GameData.scratchBytes[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        handleFoundItem((byte) 41);
                        messageTimer = 60;
                        setState(CONFIRM);
                        showMessage("\u0417\u043b\u0430\u044f \u043a\u0443\u043a\u043b\u0430, \"\u0421\u043c\u0435\u0440\u0442\u044c! \u0413\u043b\u0443\u043f\u0446\u044b \u043f\u0440\u043e\u0441\u044f\u0442 \u043f\u0440\u043e\u0449\u0435\u043d\u0438\u044f \u0437\u0430 \u0433\u0440\u0435\u0445\u0438. \u0423\u041c\u0420\u0418!\"",
                                28, 0);
                    }
                }
                break;
            case 17:
            case 18:
            case 19:
                // books that belong on the shelves
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 8 || objectId == 16 || objectId == 18)
                    {
                        // Actions 17, 18 and 19 map to shelf values 1, 2 and 3. A book is accepted
                        // only by the shelf whose parameter equals its number.
                        if (Sprites.actionParams[paramIndex] == action - 17 + 1)
                        {
                            GameData.scratchBytes[Sprites.actionParams[paramIndex]]++;
                            consumed = true;
                            GameData.flags[Sprites.actionParams[paramIndex]] = true;
                            loadPageText("\u0410\u043d\u043d\u0430, \"\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0451 \u043d\u0430 \u0441\u0432\u043e\u0451\u043c \u043c\u0435\u0441\u0442\u0435.\"");
                        }
                        else if (GameData.flags[Sprites.actionParams[paramIndex]])
                        {
                            loadPageText("\u0410\u043d\u043d\u0430, \"\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0451 \u043d\u0430 \u0441\u0432\u043e\u0451\u043c \u043c\u0435\u0441\u0442\u0435.\"");
                        }
                        else
                        {
                            loadPageText("\u0410\u043d\u043d\u0430, \"\u042d\u0442\u0430 \u043a\u043d\u0438\u0433\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u044c\u0441\u044f \u043d\u0435 \u0437\u0434\u0435\u0441\u044c.\"");
                        }
                    }
                    // This check runs whenever an object is faced, not only after a shelf use. It
                    // hands out the reward once all three shelf flags are set.
                    if (GameData.flags[1] && GameData.flags[2] && GameData.flags[3])
                    {
                        handleFoundItem((byte) 6);
                        handleFoundItem((byte) 7);
                        handleFoundItem((byte) 30);
                        loadPageText("\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0435 \u043a\u043d\u0438\u0436\u043d\u044b\u0435 \u043f\u043e\u043b\u043a\u0438 \u0432 \u043f\u043e\u0440\u044f\u0434\u043a\u0435.\n\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u043a\u043b\u044e\u0447 108 \u0438 \u043a\u043b\u044e\u0447 113!\n\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u043d\u043e\u0436!");
                        autoAdvanceTime = tickCount + 120;
                    }
                }
                break;
            case 20:
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 20)
                    {
                        GameData.flags[Sprites.actionParams[paramIndex]] = true;
                        handleFoundItem((byte) 11);
                        handleFoundItem((byte) 12);
                        loadPageText("\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u041a\u043b\u044e\u0447 204 \u0438 \u041a\u043b\u044e\u0447 205!");
                        // Leaving the switch here skips the object 44 test. Neither branch of this
                        // case consumes the item.
                        break;
                    }
                    if (objectId == 44)
                    {
                        GameData.flags[Sprites.actionParams[paramIndex]] = true;
                        handleFoundItem((byte) 16);
                    }
                }
                break;
            case 21:
                loadText("26 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n500 \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u043f\u043e\u0433\u0438\u0431\u043b\u043e \u0432 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u043e\u043c \u041a\u043e\u0440\u0430\u0431\u043b\u0435\u043a\u0440\u0443\u0448\u0435\u043d\u0438\u0438.\n\n\u0421\u0443\u0434\u043d\u043e, \u043d\u0430\u0437\u0432\u0430\u043d\u043d\u043e\u0435 \u041d\u0430\u0434\u0435\u0436\u0434\u043e\u0439, \u0431\u044b\u0441\u0442\u0440\u043e \u0437\u0430\u043f\u043e\u043b\u043d\u0438\u043b\u043e\u0441\u044c \u0432\u043e\u0434\u043e\u0439.... \u041a\u0430\u043f\u0438\u0442\u0430\u043d \u0438 \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u044b \u043d\u0430\u0448\u043b\u0438 \u0443\u0431\u0435\u0436\u0438\u0449\u0435 \u0432 \u043d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0448\u043b\u044e\u043f\u043a\u0435... \u043d\u043e \u0438 \u043e\u043d\u0430 \u0443\u0442\u043e\u043d\u0443\u043b\u0430... 500 \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u043f\u043e\u0433\u0438\u0431\u043b\u043e. \u0422\u043e\u043b\u044c\u043a\u043e 8-\u043b\u0435\u0442\u043d\u044f\u044f \u0434\u0435\u0432\u043e\u0447\u043a\u0430 \u043e\u0441\u0442\u0430\u043b\u0430\u0441\u044c \u0432 \u0436\u0438\u0432\u044b\u0445. ");
                statusText = "\u0413\u0430\u0437\u0435\u0442\u0430";
                break;
            case 22:
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 40)
                    {
                        GameData.flags[Sprites.actionParams[paramIndex]] = true;
                        GameData.scratchBytes[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        openPagePair(44);
                        loadPageText("\u041a\u043e\u043c\u043d\u0430\u0442\u0430  210 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");
                        messageTimer = 60;
                        setState(CONFIRM);
                        showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u0430\u0436\u0435\u0442\u0441\u044f \u044f \u0441\u043b\u044b\u0448\u0443, \u0447\u0442\u043e \u043f\u043e\u0431\u043b\u0438\u0437\u043e\u0441\u0442\u0438 \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c \u0434\u0432\u0435\u0440\u044c.\"",
                                16, 0);
                        openPagePair(44);
                    }
                }
                break;
            case 23:
                if (cursor != -1)
                {
                    short objectId = Sprites.tileIds[floor << 1][cursor];
                    short paramIndex = Sprites.actionStarts[objectId];
                    if (objectId == 53)
                    {
                        queueAction(16777215);
                        showMessage("\u0421\u043e\u0431\u0440\u0430\u043d\u0438\u0435 \u043a\u0443\u043a\u043e\u043b \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u043e. \u0412\u0441\u0451 \u0443\u0440\u0435\u0433\u0443\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u043e.",
                                -1, -1);
                        messageTimer = 60;
                        setState(CONFIRM);
                        GameData.flags[Sprites.actionParams[paramIndex]] = true;
                        GameData.scratchBytes[Sprites.actionParams[paramIndex]]++;
                        consumed = true;
                        handleFoundItem((byte) 55);
                        // The flag is printed before being cleared, so the log shows the value it
                        // had when the doll object was used.
                        System.out.println(new StringBuffer().append("reloadtitle ").append(reloadTitle).toString());
                        reloadTitle = false;
                    }
                }
                break;
            case 24:
                loadText("24 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0421\u0438\u043b\u044c\u043d\u0430\u044f \u043e\u0431\u043b\u0430\u0447\u043d\u043e\u0441\u0442\u044c/ 14} \n\u041a\u0430\u043d\u0443\u043d \u0440\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0430 \u0431\u044b\u043b \u0441\u0435\u0440\u044b\u0439 \u0438 \u043d\u0435\u044f\u0441\u043d\u044b\u0439. \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u0443\u0434\u043d\u0430 \u0441\u043d\u0438\u0437\u0438\u043b\u0430\u0441\u044c \u0434\u043e 4 \u0443\u0437\u043b\u043e\u0432 \u0438\u043b\u0438 \u0434\u0430\u0436\u0435 \u043d\u0438\u0436\u0435. \u041c\u043e\u0440\u0435 \u0432\u0441\u0451 \u0435\u0449\u0451 \u0431\u0443\u0448\u0443\u0435\u0442. \u041f\u043e\u0432\u0430\u0440 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u0438\u0439 \u043e\u0431\u0435\u0434 \u043c\u043d\u0435 \u0438 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u0430\u043c. ");
                break;
            case 25:
                loadText("23 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0412\u0435\u0442\u0440\u0435\u043d\u043d\u0430\u044f/ 29} \n\u041d\u043e\u0447\u044c\u044e \u0441\u0438\u043b\u044c\u043d\u044b\u0439 \u044e\u0433\u043e-\u0437\u0430\u043f\u0430\u0434\u043d\u044b\u0439 \u0432\u0435\u0442\u0435\u0440. \u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0437\u044f\u0442\u044c \u044d\u0442\u043e \u0432\u043e \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0435, \u0432\u044b\u0431\u0438\u0440\u0430\u044f \u043c\u0435\u0441\u0442\u043e, \u0447\u0442\u043e\u0431\u044b \u0431\u0440\u043e\u0441\u0438\u0442\u044c \u044f\u043a\u043e\u0440\u044c.");
                break;
            case 26:
                // frees a ghost standing close to the player
                for (int index = GameData.extraBytes[mapIndex]; index < GameData.extraBytes[mapIndex + 1]; index++)
                {
                    // Overlap test of a 40-wide player box against a 32-wide ghost box. It passes
                    // when the horizontal distance is under 36 and the vertical distance is under
                    // 5.
                    if (targetX - 20 < GameData.intLimits[index] + 16 && targetX + 20 > GameData.intLimits[index] - 16 && posY < GameData.intScores[index] + 5 && posY > GameData.intScores[index] - 5)
                    {
                        GameData.flagBytes[index] = 4;
                        // cooldownUntil is set 10 ticks ahead of the current tick.
                        cooldownUntil = tickCount + 10;
                        consumed = true;
                        handleFoundItem((byte) 8);
                        showMessage("\u041f\u0440\u0438\u0437\u0440\u0430\u043a, \"\u0421\u043f\u0430\u0441\u0438\u0431\u043e! \u042f \u043d\u0430\u0434\u0435\u044e\u0441\u044c, \u0447\u0442\u043e \u044f \u0432\u0441\u0442\u0440\u0435\u0447\u0443 \u043c\u0438\u0441\u0441 \u0411\u0440\u0430\u0443\u043d \u0432 \u0434\u0440\u0443\u0433\u043e\u043c \u043c\u0438\u0440\u0435.\"",
                                -1, -1);
                        messageTimer = 60;
                        setState(CONFIRM);
                        clickable = true;
                    }
                }
                break;
            default:
                break;
        }

        // Only branches that set consumed reach this removal. The early returns (empty door
        // parameters, save refused on floor 2 or with ghosts in the room) leave the inventory
        // unchanged.
        if (consumed)
        {
            int k;
            // Shifts every later slot one place left to close the gap. For example, slots [a, b,
            // c] with slotCount 3, using slot 0, become [b, c, -1]. This needs slotIndex below
            // slotCount, or the last live slot is overwritten.
            for (k = slotIndex; k < slotCount - 1; k++)
            {
                slots[k] = slots[k + 1];
            }
            // After the loop k equals slotCount - 1, the old last occupied slot. Marking it -1
            // keeps slots free of duplicates.
            slots[k] = -1;
            slotCount--;
            // matchIndex shrinks with the inventory but never goes below zero. currentIndex is rebuilt
            // as matchIndex times 32, for example matchIndex 3 gives 96.
            if (matchIndex > 0)
            {
                matchIndex--;
                currentIndex = matchIndex << 5;
            }
        }
    }


	private void prepareTrap(int index) 
	{
		clearTrap();
		actionType = -GameData.itemTypes[index];
		// low three digits: set-up delay, thousands: active duration
		int mode = GameData.itemValues[index];
		// For example, a value of 5020 gives a set-up delay of 20 ticks (durationTicks = 20),
		// activates 20 ticks from now and ends 5 ticks after that.
		durationTicks = mode % 1000;
		activateTick = tickCount + durationTicks;
		endTime = activateTick + mode / 1000;
		animating = true;
		switch (actionType) {
			case 5:
				itemWidth = Sprites.animWidths[0];
				itemHeight = 10;
				break;
			case 6:
				itemWidth = Sprites.animWidths[1];
				itemHeight = 14;
				break;
			case 7:
				itemWidth = Sprites.animWidths[2];
				itemHeight = 10;
				// With animating false, updateTrap skips the end animation for this type, so the
				// item stays until clearTrap is called elsewhere.
				animating = false;
				break;
			default:
				break;
		}
		// Facing right puts the item half a width left of buttonRect[0]; otherwise it goes half a
		// width past the right edge, buttonRect[0] + buttonRect[2].
		itemX = buttonRect[0] + (facingRight ? -itemWidth / 2 : buttonRect[2] + itemWidth / 2);
		itemY = posY;
		// Option 2 only records phase = 2.
		selectOption(2);
	}


	private void loadText(String text) {
		textLines = smallFont.wrapText(text.toCharArray(), 98 - Sprites.imageWidths[6]);
		lineCount2 = textLines.length;
		firstLine = 0;
		setState(INTRO_PERSON);
	}


	private void loadPageText(String text) {
		choices = smallFont.wrapText(text.toCharArray(), 128);
		lineCount = choices.length;
		charIndex = 0;
		// -1 marks a timer as inactive; the page auto-advances 40 ticks from now.
		autoAdvanceTime = tickCount + 40;
		blinkTime = -1;
		idleTicks = -1;
	}


	private void setCaption(int x, String caption, int color) {
		this.captionX = x;
		this.caption = caption;
		this.captionColor = color;
	}


	private void resetFlags() {
		busy = false;
		actionPressed = false;
		confirmed = false;
		dirty = false;
		confirmPressed = false;
		fireHeld = false;
		alarmSet = false;
		finished = false;
		hashKey = false;
		buttonDown = false;
	}


	private void queueAction(int action) {
		animFrame = action;
		actionPending = true;
	}


	public final void setState(byte newState) {
		String introPage;
		// leave the current state
		nextState = this.state;
		switch (nextState) {
			case TITLE:
				GameData.indexTable[GameData.shortBuffer[floor]] = 1;
				SoundManager.stopAll();
				break;
			case INTRO_PERSON:
				if (newState != OPTION && newState != INTRO_PERSON) {
					textLines = null;
				}
				break;
			case CONFIRM:
				if (blocked) {
					// This pairs with entering CONFIRM: a pending auto-advance cancelled there
					// restarts with a fresh 40 ticks here.
					autoAdvanceTime = tickCount + 40;
					blocked = false;
				}
				break;
			default:
				break;
		}
		// enter the new state
		switch (newState) {
			case INTRO:
				if (endingShown) {
					blinkTime = tickCount + 25;
					endingShown = false;
				}
				resetFlags();
				break;
			case INTRO_FIRST_AID:
				if (nextState == OPTION) {
					// Returning from OPTION backdates the start by 10 ticks instead of restarting
					// the timing.
					cursorPos = tickCount - 10;
				} else {
					cursorPos = tickCount;
				}
				digitBase = phase2 >= floor ? 128 : 0;
				letterBase = phase2 >= floor ? 48 : 87;	
				busy2 = false;
				break;
			case INTRO_PERSON:
				if (nextState == OPTION) {
					cursorPos = 20;
				} else {
					actionCounter = 0;
					cursorPos = 0;
				}
				busy2 = false;
				actionPending = false;
				break;
			case INTRO_ANIM:
				busy2 = false;
				actionPending = false;
				recalcCursor();
				break;
			case INTRO_TEXTS:
				// The offset is kept for sub-states 0, 3, 6 and 7 only.
				if (subState != 0 && subState != 3 && subState != 6 && subState != 7) {
					currentOffset = currentIndex;
				}
				// MOVE_STEP is static, so this step size applies to every instance from now on.
				MOVE_STEP = 6;
				idleTicks = -1;
				autoAdvanceTime = -1;
				break;
			case OPTION:
				menuIndex = 0;
				break;
			case GUIDE:
				introPage = "Выбирайтесь из особняка и боритесь со злом. Найдите все ключи и предметы, чтобы "
					+ " разобраться в чем дело, и вернуть Анне потерянную память.\n"
					+ "\n" + "2/Вверх: Двигаться вверх," + "\n" + "8/ Вниз: Двигаться вниз" + "\n"
					+ "4/Влево: Двигаться влево" + "\n" + "6/ Вправо: Двигаться вправо" + "\n"
					+ "5/Огонь: Освободиться от нападения / Поиск" + "\n" + "\n"
					+ "*: Предыдущий предмет" + "\n" + "#: Следующий предмет" + "\n"
					+ "0: Использовать предмет / Использовать ловушку" + "\n" + "\n"
					+ "Левая софт клавиша: Назад в главную меню" + "\n" + "Правая софт клавиша: Пауза";
				textLines = smallFont.wrapText(introPage.toCharArray(), 98);
				lineCount2 = textLines.length;
				firstLine = 0;
				break;
			case SETTINGS:
				menuIndex = 0;
				break;
			case ENDING:
				String endingPage;
				if (nextState == OPTION) {
					// Returning from OPTION backdates the start by 30 ticks and keeps firstLine,
					// so the scroll position survives the menu.
					cursorPos = tickCount - 30;
				} else {
					cursorPos = tickCount;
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
				cameraOffset = smallSpacing;
				textLines = smallFont.wrapText(endingPage.toCharArray(), 118);
				lineCount2 = textLines.length;
				break;
			case CREDITS:
				confirmPressed = false;
				cameraOffset = smallSpacing;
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
				lineCount2 = textLines.length;
				if (nextState == INTRO || nextState == INTRO_TEXTS
						|| nextState == ENDING) 
				{
					// The scroll resets only when coming from these states; from any other state
					// firstLine is kept.
					firstLine = 0;
				}
				break;
			case CONFIRM:
				busy2 = false;
				idleTicks = -1;
				// The auto-advance is cancelled only if still in the future; blocked makes leaving
				// CONFIRM restart it, except when it came from INTRO_TEXTS.
				if (autoAdvanceTime - tickCount > 0) {
					autoAdvanceTime = -1;
					if (nextState != INTRO_TEXTS) {
						blocked = true;
					}
				}
				break;
			default:
				break;
		}
		this.state = newState;
	}


	private void selectOption(int option) {
		switch (option) {
			case 0:
				// phase is updated after the switch, so this tests the previous option.
				if (phase == 3) {
					captionX = 0;
					pendingIndex = tickCount + 30;
				}
				Sprites.currentFrames[31] = 3;
				computeDrawPosition();
				break;
			case 1:
				Sprites.currentFrames[31] = 3;
				update2();
				break;
			case 3:
				baseX = 50;
				// The trap is removed only while it is still being set up.
				if (tickCount < activateTick) {
					clearTrap();
				}
				break;
			case 5:
				clearTrap();
				break;
			case 6:
				Sprites.currentFrames[33] = 0;
				setState(SETTINGS);
				break;
			default:
				break;
		}
		// Assigned last, so the cases above can read the previous phase.
		phase = option;
	}


	private void updateTrap() {
		int progress;
		// endTime is -1 after clearTrap, which means there is no active trap.
		if (endTime == -1) {
			return;
		}
		// still setting up: show remaining set-up time as a percentage
		if (tickCount <= activateTick) {
			// Counts down from 100 to 0. For example, 15 ticks left of a 20-tick delay gives 75.
			progress = (activateTick - tickCount) * 100 / durationTicks;
			setCaption(progress, "Установка ловушки", 0x00ffff00);
			return;
		}
		if (tickCount >= endTime && animating) {
			int sprite = -1;
			switch (actionType) {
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
			// The finishing animation starts on the exact end tick and is stepped each later tick
			// until Sprites reports it finished.
			if (tickCount == endTime) {
				Sprites.clearSprite(sprite);
			} else if (Sprites.finished[sprite]) {
				clearTrap();
				Sprites.currentFrames[sprite] = 0;
				animating = false;
			} else {
				Sprites.updateAnimation(sprite, false);
			}
			short shortIndex;
			// A frame has a hit box only when its frameIds range is non-empty, that is, when the
			// next entry is larger; the first entry of the range is used.
			if ((shortIndex = Sprites.frameIds[Sprites.frameStarts[sprite]
					+ Sprites.currentFrames[sprite]]) < Sprites.frameIds[Sprites.frameStarts[sprite]
					+ Sprites.currentFrames[sprite] + 1]) {
				hitLeft = itemX - Sprites.animAnchorX[sprite] + Sprites.frameX[shortIndex];
				hitRight = hitLeft + Sprites.frameWidths[shortIndex];
			}
			// Frame 8 of sprite 0 has no hit area, so -1 disables the hit box.
			if (sprite == 0 && Sprites.currentFrames[sprite] == 8) {
				hitRight = -1;
				hitLeft = -1;
			}
		}
	}


	private void clearTrap() {
		// -1 is the "no trap" value that every field here shares, and updateTrap tests for it in
		// endTime.
		itemY = -1;
		itemX = itemY;
		endTime = itemY;
		hitRight = itemY;
		hitLeft = itemY;
	}


    private void moveUnits() {
        // No unit moves while state 6 or 12 is in subState 0 with actionCounters[0] at 0, 8 or 9,
        // or in any of the listed subStates.
        if((state==INTRO_TEXTS||state==CONFIRM)&&subState==0&&(actionCounters[0]==0||actionCounters[0]==9||actionCounters[0]==8)) {

        }else
            if((state==INTRO_TEXTS||state==CONFIRM)&&(subState==9||subState==1||subState==3||subState==10||subState==4||subState==6||subState==7||subState==11||subState==12||subState==13)){

            }else{
                int j=GameData.extraBytes[mapIndex];
                // unitIdx indexes the three-slot per-unit arrays (hitFlags, heldIds, heldCounts,
                // facingLeft, tickCounters), so one map's range in extraBytes may hold at most three
                // units.
                int unitIdx=0;
                while(j<GameData.extraBytes[mapIndex+1]){
                    if(!(floor==1&&!hitFlags[unitIdx])){
                        // On floor 0 map 7 every unit not in state 4 or 5 is forced back to 0 each
                        // tick. The chase, hit and grab checks all exclude this map, so these
                        // units only wander.
                        if(floor==0&&mapIndex==7&&(GameData.flagBytes[j]!=4&&GameData.flagBytes[j]!=5))
                            GameData.flagBytes[j]=0;
                        int speed=0;
                        switch(GameData.flagBytes[j]) {
                            case 0:
                                if(phase<=2&&!(floor==0&&mapIndex==7)){
                                    if((GameData.intLimits[j]>targetX&&facingLeft[unitIdx]&&GameData.intLimits[j]<targetX+64)||(GameData.intLimits[j]<targetX&&!facingLeft[unitIdx]&&GameData.intLimits[j]>targetX-64)){
                                        GameData.flagBytes[j]=1;
                                        heldIds[unitIdx]=facingRight?max(0,targetX):min(GameData.shortTable[mapIndex],targetX);
                                        heldCounts[unitIdx]=posY;
                                        speed=2; break;
                                    }
                                }
                                if(GameData.intLimits[j]==heldIds[unitIdx]&&GameData.intScores[j]==heldCounts[unitIdx]){
                                    // This picks a new wander point. x is a
                                    // ScreenRouter.randomInt(42) offset from a window start clamped
                                    // to 0..shortTable-42, so a unit at x 100 on a 300-wide map
                                    // gets 79 + random(42). y restarts at 75 + random(25).
                                    heldIds[unitIdx] =ScreenRouter.randomInt(42)+min(max(GameData.intLimits[j]-21,0),GameData.shortTable[mapIndex]-42);
                                    heldCounts[unitIdx]=75+ScreenRouter.randomInt(25);
                                }
                                speed= 1; break;
                            case 1:
                                // From phase 3 on, a chasing unit drops back to wandering but
                                // still moves at speed 2 this tick.
                                if(phase>=3)
                                    GameData.flagBytes[j]=0;
                                if(GameData.intLimits[j]==heldIds[unitIdx]&&GameData.intScores[j]==heldCounts[unitIdx]){
                                    heldIds[unitIdx] =facingRight?max(0,targetX):min(GameData.shortTable[mapIndex]-16,targetX);
                                    heldCounts[unitIdx]=posY;
                                }
                                speed= 2; break;
                            case 2:
                                heldIds[unitIdx] =GameData.intLimits[j];
                                heldCounts[unitIdx]=GameData.intScores[j];
                                // A grabbing unit targets its own position, and it is released to
                                // knockback only while phase is at most 2 or equal to 5.
                                if(phase<=2){
                                    GameData.flagBytes[j]=3;
                                    tickCounters[unitIdx]=0;
                                }
                                if(phase==5){
                                    GameData.flagBytes[j]=3;
                                    tickCounters[unitIdx]=0;
                                }break;
                            case 3:
                                // Knockback moves the unit 4 px per tick toward the side it is not
                                // facing. It ends after one play of the frames between
                                // frameStarts[37] and frameStarts[38].
                                GameData.intLimits[j]=(short)(facingLeft[unitIdx]?min(GameData.shortTable[mapIndex],GameData.intLimits[j]+4):max(0,GameData.intLimits[j]-4));
                                break;
                            case 4: if(tickCount>cooldownUntil){
                                GameData.flagBytes[j]=5;
                                // Reaching state 5 also clears this unit's GameData.enabled slot,
                                // which is offset by results[floor].
                                GameData.enabled[GameData.results[floor]+j]=false;
                            } break;
                        }
                        // Floor 2 map 2 doubles speed, so wandering moves 2 px and chasing 4 px
                        // per tick.
                        if(floor==2&&mapIndex==2)speed<<=1;
                        // Units in states 4 and 5 skip the hit test, so a unit that has been hit
                        // cannot be hit again. Floor 0 map 7 units are never hit.
                        if(endTime!=-1&&GameData.flagBytes[j]<=3&&!(floor==0&&mapIndex==7)){
                            byte damage=0;
                            switch(actionType){
                                // damage is an x offset added to the unit before the hit test. Its
                                // size is 2, 5 or 12 px for actionTypes 5, 6 and 7, and its sign
                                // follows facing.
                                case 5:damage=(byte)(facingLeft[unitIdx]?2:-2) ;break;
                                case 6:damage=(byte)(facingLeft[unitIdx]?-5:5);break;
                                case 7:damage=(byte)(facingLeft[unitIdx]?12:-12);  break;
                            }
                            // Once an actionType 7 has passed endTime without animating, units
                            // stop taking hits. Touching the item box instead starts the animation
                            // and moves endTime one tick ahead.
                            if(!(actionType==7&&tickCount>endTime&&!animating)){
                                // A hit needs x within hitLeft..hitRight widened by 10 px on each
                                // side (no margin for actionType 6) and y within half the item
                                // height. On floor 2 only actionType 7 hits.
                                if(tickCount>=endTime&&animating&&GameData.intLimits[j]+damage+(actionType==6?0:10)>=hitLeft&&GameData.intLimits[j]+damage-(actionType==6?0:10)<=hitRight&&abs(GameData.intScores[j]-itemY)<itemHeight/2&&!(floor==2&&actionType!=7)){
                                    SoundManager.play(3,false);
                                    if(GameData.flagBytes[j]==2)
                                        selectOption(0);
                                    GameData.flagBytes[j]=4;
                                    // cooldownUntil is one static value shared by all units, so a
                                    // later hit also delays the change from state 4 to 5 for every
                                    // unit still in state 4.
                                    cooldownUntil=tickCount+10;
                                }
                            }
                            else
                            if(abs(GameData.intLimits[j]+damage-itemX)<itemWidth/2&&abs(GameData.intScores[j]-itemY)<itemHeight/2){
                                animating= true;
                                endTime=tickCount+1;
                            }
                        }
                        switch(GameData.flagBytes[j]){
                            case 0:
                            case 1:
                                // This only ever sets moveLocked, once any wandering or chasing
                                // unit is within 80 px of targetX. Nothing here clears it.
                                moveLocked|=abs(GameData.intLimits[j]-targetX)<80&!moveLocked;
                                if(tickCount<=pendingIndex){ //отступ
                                    heldIds[unitIdx] =facingRight?max(0,targetX-15):min(GameData.shortTable[mapIndex]-16,targetX+15);
                                    heldCounts[unitIdx]=posY;
                                }
                                // Each axis moves toward the held point by at most speed per tick.
                                // With held x 100 and speed 2, a unit at 95 gets s1 = 2 and a unit
                                // at 101 gets s1 = -1.
                                int s1=heldIds[unitIdx] <=GameData.intLimits[j]? max(heldIds[unitIdx] -GameData.intLimits[j],-speed): min(heldIds[unitIdx] -GameData.intLimits[j],speed);
                                int s2=heldCounts[unitIdx]<=GameData.intScores[j]? max(heldCounts[unitIdx]-GameData.intScores[j],-speed): min(heldCounts[unitIdx]-GameData.intScores[j],speed);
                                GameData.intLimits[j]+=s1;
                                // y is clamped to 75..100 before the random(2)-1 jitter is added,
                                // so the stored y is not held to that band.
                                GameData.intScores[j]= max(75,min(GameData.intScores[j]+s2,100))+ScreenRouter.randomInt(2)-1;

                                // Facing changes only on horizontal movement, so it is kept while
                                // the unit moves only vertically or stands still.
                                if(s1!=0) facingLeft[unitIdx]=s1<0;

                                // A grab needs the player within 16 px in x and 5 px in y, after
                                // pendingIndex, while phase is at most 2.
                                if(phase<=2&&tickCount>pendingIndex&&!(floor==0&&mapIndex==7)&& (targetX<GameData.intLimits[j]+16&&targetX>GameData.intLimits[j]-16&& posY<GameData.intScores[j]+5&& posY>GameData.intScores[j]-5)){ //cause damage
                                    GameData.flagBytes[j]=2;
                                    tickCounters[unitIdx] =0;
                                    // The unit snaps 25 px to the player's left if it was on the
                                    // left and targetX-10 is not negative, or if it was on the
                                    // right but targetX+10 is past the map width. Otherwise it
                                    // snaps 25 px to the right.
                                    if(GameData.intLimits[j]<targetX&&targetX-10>=0||GameData.intLimits[j]>=targetX&&targetX+10>GameData.shortTable[mapIndex]){
                                        GameData.intLimits[j]=(short)(targetX-25);
                                        GameData.intScores[j] = posY-2;
                                        facingLeft[unitIdx]=false;
                                    }else{
                                        GameData.intLimits[j] =(short)(targetX+25);
                                        GameData.intScores[j] = posY-2;
                                        facingLeft[unitIdx]=true;
                                    }
                                    // This turns the player to face the grabbing unit.
                                    facingRight=!facingLeft[unitIdx];
                                    setSlotBounds();
                                    computeDrawPosition();
                                    selectOption(3);
                                }

                                // Walk frames advance only while the unit moves, and they wrap at
                                // the frame count of sprite 36.
                                if(s1!=0||s2!=0){
                                    tickCounters[unitIdx]++;
                                    if(tickCounters[unitIdx]==Sprites.frameStarts[37]-Sprites.frameStarts[36]) tickCounters[unitIdx] =0;
                                }
                                break;
                            case 2:
                                tickCounters[unitIdx]++;
                                if(tickCounters[unitIdx]==Sprites.frameStarts[35]-Sprites.frameStarts[34])
                                    tickCounters[unitIdx] =0;
                                break;
                            case 3:
                                tickCounters[unitIdx]++;
                                if(tickCounters[unitIdx]==Sprites.frameStarts[38]-Sprites.frameStarts[37]){
                                    tickCounters[unitIdx] =0;
                                    GameData.flagBytes[j]=0;
                                }
                                break;
                        }

                        // These checks sit inside the unit loop, so a branch can fire once per
                        // unit in the same tick while its guard still holds.
                        if(floor==0&&mapIndex==2&&isDead()&&GameData.itemTypes[4]>0){
                            handleFoundItem((byte) 4);
                            handleFoundItem((byte) 5);
                            openPagePair(5);
                            loadPageText("Вы нашли Ключ 106 и Ключ 107!");
                        } else
                        if(floor==1&&mapIndex==3&&isDead()&&!GameData.checked[30]){
                            openPagePair(32);
                            openPagePair(36);
                        }else if(floor==1&&mapIndex==13&&isDead()&&!GameData.checked[54]){
                            openPagePair(54);
                            loadPageText("Комната 215 открыта.");
                        }else if(floor==1&&mapIndex==8&&isDead()&&!GameData.checked[42]){
                            openPagePair(42);
                            if(guideVisible)
                                openPagePair(44);
                        }else if(floor==2&&mapIndex==3&&isDead()&&!GameData.checked[62]){
                            openPagePair(62);
                            openPagePair(63);
                        }else
                        if(floor==2&&mapIndex==0){
                            // The warning is shown only for the first grab while bossWarned is
                            // set.
                            if(GameData.flagBytes[j]==2&&bossWarned){
                                messageTimer=60;
                                setState(CONFIRM);
                                showMessage("Используйте \"Смертельную Западню\" против мощного зла!",39,0);
                                bossWarned=false;
                            }else
                            if(!GameData.checked[58]&&isDead()){
                                openPagePair(58);
                                loadPageText("Комната 302 открыта!");
                            }
                        }else
                        if(floor==2&&mapIndex==2){
                            if(isDead()&&actionCounters[7]==-1)
                                beginAction((byte) 7);
                        } //end check for kill
                    }
                    // Both counters advance even for units skipped on floor 1, which keeps unitIdx
                    // equal to the unit's offset from extraBytes[mapIndex].
                    j++; unitIdx++;
                }
            }
    }


    private void updateBoss(){
        // -1 marks an unplaced boss, which starts at the map's horizontal centre with y 81. These
        // fields are static, so the position is shared by all instances.
        if(bossX==-1||bossY==-1){
            bossX=bossTargetX=GameData.shortTable[mapIndex]/2;
            bossY=bossTargetY=81;
        }
        bossX+=bossMovingLeft?-4:4;
        bossY+=bossTargetY<=bossY?-1:1;
        if(abs(bossTargetY-bossY)<=1) bossTargetY=75+ScreenRouter.randomInt(25);
        // Within 4 px of the x target the boss reverses, then picks a target up to random(200) px
        // away in the new direction, clamped to 0..map width.
        if(abs(bossTargetX -bossX)<=4) bossMovingLeft =!bossMovingLeft;
        if(abs(bossTargetX -bossX)<=4) bossTargetX = max(0,min(bossX +(ScreenRouter.randomInt(200)*(bossMovingLeft ?-1:1)),GameData.shortTable[mapIndex]));
        if(!isDead()){
            Sprites.updateAnimation(38,false);
        }
        else{
            // Once every unit is dead, the boss heads for the centre and starts action 8 when it
            // gets within 4 px. drawBoss uses the same test to choose the still sprite.
            bossMovingLeft =(bossTargetX =GameData.shortTable[mapIndex]/2)<bossX;
            Sprites.updateAnimation(38,false);
            if(abs(bossTargetX -bossX)<=4)
                beginAction((byte) 8);
        }
        if(endTime!=-1){
            if(actionType==7&&tickCount>endTime&&!animating){
                if(abs(bossX-itemX)<itemWidth/2&&abs(bossY-itemY)<itemHeight/2){
                    animating= true;
                    endTime=tickCount+1;
                }
            }else
            if(animating&&bossX>=hitLeft&&bossX<=hitRight&&abs(bossY-itemY)<itemHeight/2&&!(floor==2&&actionType!=7)&&!alive){
                SoundManager.play(3,false);
                alarmLevel--;
                // Setting alive blocks further hits. Only drawBoss clears it once tickCount passes
                // shootCooldown; drawScene draws the boss in its room, and handleEvent in subState 8.
                alive =true;
                shootCooldown=tickCount+10;
                cooldownUntil=tickCount+10;
            }
        }
        if(alarmLevel<=0){
            // When the alarm runs out, every unit not yet in state 5 is set to 4, so each reaches
            // 5 after cooldownUntil.
            byte count = (byte) (GameData.extraBytes[mapIndex+1]-GameData.extraBytes[mapIndex]);
            for(byte i=0;i<count;i++)
                if(GameData.flagBytes[GameData.extraBytes[mapIndex]+i]!=5){
                    GameData.flagBytes[GameData.extraBytes[mapIndex]+i]=4;
                }
            phase=0;
            // Action 14 is started once and this tick ends. State 10 follows once its counter
            // passes 2.
            if(actionCounters[14]==-1) {
                beginAction((byte) 14);
                captionX=-1;
                return;
            }
            if(actionCounters[14]>2)
                setState(ENDING);
        }
    }


    // true when every unit of the current map is in state 5
    private boolean isDead(){
        boolean dead=true;
        // An empty unit range gives count 0, so the method returns true and a map with no units
        // counts as dead.
        byte count = (byte) (GameData.extraBytes[mapIndex+1]-GameData.extraBytes[mapIndex]);
        for(byte i=0;i<count;i++)
            if(GameData.flagBytes[GameData.extraBytes[mapIndex]+i]!=5)
                dead=false;
        return dead;
    }


    private void drawEnemies(ImageGraphics g){
        for(int i=0;i<enemyX.length;i++){
            // An enemy hangs on a line from the top while posY is at least 5 px below it. The
            // first enemy to get closer sets the static dropping flag for all enemies, and nothing
            // here clears it.
            if((posY -enemyY[i])>=5&&!dropping){
                g.setColorValue(0x6a5a39);
                g.drawLine(enemyX[i],0,enemyX[i],enemyY[i]);
                Sprites.drawAnimation(g,18,enemyX[i],enemyY[i],0,false);
            }else{
                if(!dropping) queueAction(0xffffff);
                dropping = true;
            }
            if(dropping){
                if(actionCounters[12]==-1&&tickCount>blinkTime)
                    beginAction((byte) 12);
                // enemyX is compared with targetX-cameraX, so it is in screen space. The sprite
                // frame is chosen to face the player.
                if(enemyX[i]<targetX -cameraX)
                    Sprites.drawAnimation(g,19,enemyX[i],enemyY[i]+ScreenRouter.randomInt(4)-2,0,false);
                else
                    Sprites.drawAnimation(g,19,enemyX[i],enemyY[i]+ScreenRouter.randomInt(4)-2,1,false);
            }
        }
    }


    private void drawBoss(ImageGraphics g){
        if(isDead()&&abs(bossTargetX - bossX)<=4){
            Sprites.drawAnimation(g,39,bossX -cameraX,bossY,0,false);
            return;
        }
        if(alive){
            if(tickCount>shootCooldown)
                alive =false;
            if(tickCount%2==0)
                Sprites.drawAnimation(g,38,bossX -cameraX,bossY, bossMovingLeft ?1:0,false);
        } else if(alarmLevel>0)
            Sprites.drawAnimation(g,38,bossX -cameraX,bossY, bossMovingLeft ?1:0,false);
    }


    private void stopSounds(){
        if(SoundManager.isSoundEnabled())
            SoundManager.play(0,false);
        host.setScreen((byte) 3);
    }


    public final void handleEvent(ImageGraphics g){
        switch(state){
            case INTRO_TEXTS:
            case CONFIRM:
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
                            drawMarker(g,39,0); else
                            drawMarker(g,38,0);
                        break;
                    case 3:
                        if(actionCounters[3]<2) drawMarker(g,39,1);
                        else if(actionCounters[3]<4) drawMarker(g,38,1);
                        else
                            g.drawImage(35,bossX, bossY -10);
                        break;
                    case 4:
                        if(actionCounters[4]<=11) drawMarker(g,39,0);
                        else
                        if(actionCounters[4]<=12) drawMarker(g,38,0);
                        break;
                    case 5:
                        if(actionCounters[5]==4||actionCounters[5]==5&&tickCount%2==0)
                            Sprites.drawAnimation(g,36,facingRight ?20:108,posY,facingRight ?1:0,false);
                        break;
                    case 6:
                        if(actionCounters[subState]<=22) drawMarker(g,39,0);
                        else drawMarker(g,38,0);
                        if(actionCounters[subState]==17){
                            g.resetClip();
                            g.setColorValue(0);
                            String words="Девочка, \"Выживи! Моя девочка! Не теряй надежду, ты всё ещё жива!\"";
                            String[] lines=BookScreen.smallFont.wrapText(words.toCharArray(),128-Sprites.imageWidths[27]-4);
                            int lineCount =lines.length;
                            charIndex =0;
                            // The box is at least the icon height plus 5 px, and the wrap width
                            // leaves room for sprite 27 at the right edge.
                            int h=max(lineCount *smallSpacing,Sprites.imageHeights[27]+5);
                            g.setColorValue(0x090909);
                            g.fillRect(0,73,128,h+15);
                            g.setColorValue(0xffffff);
                            g.drawRect(0,73,127,h+15-1);
                            Sprites.drawIcon(g,1,27,128-Sprites.imageWidths[27]-5,77);
                            for(int l=0,i=0;i<lineCount &&l<LIMIT;i++,l++)
                                BookScreen.smallFont.drawAligned(g,4,77+l*smallSpacing,lines[i],(byte) 0);
                        }
                        break;
                    case 7:
                        if(actionCounters[7]>=3&&actionCounters[7]<=7)
                            drawMarker(g,39,facingRight?0:1);
                        else if(actionCounters[7]>7)
                            drawMarker(g,38,facingRight?0:1);
                        if(actionCounters[7]==5||actionCounters[7]==6)
                            g.drawImage(36,facingRight ?bossX+10:bossX -10,bossY -Sprites.animHeights[39]/2);
                        break;
                    case 8:
                        drawBoss(g);
                        break;
                    case 13:
                        g.setColorValue(0x000000);
                        g.fillCircle(bossX -cameraX-15,bossY-5,buttonRect[2]-5,buttonRect[3],0,360);
                        Sprites.drawAnimation(g,39,bossX -cameraX,bossY,0,false);
                        break;
                }if(clickable) drawItemList(g);
                break;
            case TITLE:
                drawShaft(g);
                g.setColorValue(0x071511);
                g.fillRect(14, 10, 100, 67);
                g.setColorValue(0x6a5a39);
                g.drawRect(14, 10, 100, 67);
                g.setClip(14, 10, 100, 67);
                for(int i=firstLine,l=0;i<lineCount2 &&l<LIMIT-1;i++,l++) smallFont.drawString(g,16,11+l*smallSpacing+cameraOffset,textLines[i]);
                g.drawImage(6,114-Sprites.imageWidths[6]-1,12);
                g.drawImageClipped(6,114-Sprites.imageWidths[6]-1,69-Sprites.imageHeights[6]-2,2);
                break;
            case INTRO_FIRST_AID:
                drawTransition(g);
                break;
            case SETTINGS:
                drawPauseMenu(g);
                break;
            case INTRO:
                drawScene(g);
                if(clickable) drawItemList(g);
                break;
            case CREDITS:
                drawTextPage(g);
                break;
            case ENDING:
                drawScene(g);
                drawDialogue(g);
                break;
            case INTRO_ANIM:
                drawScene(g);
                drawRoomStatus(g);
                break;
            case OPTION:
                drawScene(g);
                drawMainMenu(g);
                break;
            case INTRO_PERSON:
                drawScene(g);
                // actionCounter moves in steps of 20. At 0 and 20 the box grows around y 63 (20
                // gives a 40 px box at y 43). From 40 on, the contents are drawn instead.
                actionCounter =cursorPos *20;
                if(actionCounter<=33){
                    g.setColorValue(0x071511);
                    g.fillRect(14, 63-actionCounter,100,actionCounter<<1);
                    g.setColorValue(0x6a5a39);
                    g.drawRect(14, 63-actionCounter,100,actionCounter<<1);
                } else{
                    drawCursor(g,true);
                    smallFont.drawAligned(g, 64, 30-smallSpacing-1,statusText, (byte) 1);
                    if(-GameData.itemTypes[slots[matchIndex]]==4) {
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
                    if (-GameData.itemTypes[slots[matchIndex]]== 4&&chapter==4){
                        int x=64-(Sprites.compositeWidths[0]>>1);
                        // Part j is drawn only when itemTypes[56+j] is negative, so parts map in
                        // order onto itemTypes from 56. x centres the composite on 64.
                        for(int i=Sprites.compositeStarts[0],j=0;i<Sprites.compositeStarts[1];i++,j++){
                            if(GameData.itemTypes[56+j]<0)
                                g.drawImage(Sprites.partImages[0+i],x+Sprites.partX[0+i],34+Sprites.partY[0+i]);
                        }
                    }else {
                        g.setClip(14, 30, 100, 67);
                        for(int i=firstLine,l=0;i<lineCount2&&l<LIMIT;i++,l++) smallFont.drawString(g,16,30+l*smallSpacing+1,textLines[i]);}
                    if ((chapter != 4||-GameData.itemTypes[slots[matchIndex]]==21)) {
                        // Scroll arrows appear when lines lie above firstLine, or when more than
                        // LIMIT lines remain below it.
                        if (firstLine != 0)
                            g.drawImage(6, 112 - Sprites.imageWidths[6], 32);
                        if (firstLine < lineCount2 - LIMIT)
                            g.drawImageClipped(6, 112 - Sprites.imageWidths[6], 95 - Sprites.imageHeights[6], 2);
                    }
                }
                break;
        }
    }


    /**
     * Panel height is checkpoint text lines, grown to fit the chosen icon plus 5 px.
     */
    private void drawItemList(ImageGraphics gfx) {

        // Stays -1 if scrollY is not 0..2, which puts the icon x at 127.
        short i = -1;
        int i1 = smallSpacing * checkpoint + 4;
        if (scrollX != -1) {

            if (scrollY == 0) {

                i = Sprites.imageWidths[scrollX];
                i1 = max(smallSpacing * checkpoint + 4, Sprites.imageHeights[scrollX] + 5);

            } else
                if (scrollY == 1) {

                i = Sprites.altIconWidth[scrollX];
                i1 = max(smallSpacing * checkpoint + 4, Sprites.altIconHeight[scrollX] + 5);

            } else
                if (scrollY == 2) {

                i = Sprites.extraIconWidth[scrollX];
                i1 = max(smallSpacing * checkpoint + 4, Sprites.extraIconHeight[scrollX] + 5);

            }
        }
        gfx.setColorValue(0x090909);
        gfx.fillRect(0, 18, 127, i1);
        gfx.setColorValue(0xffffff);
        gfx.drawRect(0, 18, 127, i1);

        if (scrollX != -1) {
            // Right-aligned, leaving a 2 px margin inside the 128 px width.
            Sprites.drawIcon(gfx, scrollY, scrollX, 128 - i - 2, 20);
        }
        gfx.resetClip();

        int j1 = 0;
        // Stops after checkpoint names; j1 counts lines and caps them at 127.
        for (int l = 0; (l < checkpoint) && ((j1 < 127)); l++, j1++) {
            smallFont.drawAligned(gfx, 4, 20 + j1 * smallSpacing, itemNames[l], (byte) 0);
        }
    }


    private static void drawCursor(ImageGraphics g, boolean flag) {

        g.setColorValue(0x071511);
        g.fillRect(14, 30, 100, 67);
        g.setColorValue(0x6a5a39);

        if (flag) {
            // flag adds a title strip of smallSpacing + 2 px directly above the panel.
            g.fillRect(14, 30 - smallSpacing - 2, 100, smallSpacing + 2);

            g.drawRect(14, 30 - smallSpacing - 2, 100, smallSpacing + 2);
        }
        g.drawRect(14, 30, 100, 67);
    }


    private void drawShaft(ImageGraphics gfx) {

        gfx.setColorValue(0x071511);
        gfx.fillRect(0, 0, 128, 128);

        gfx.drawImage(12, -Sprites.imageWidths[12] + 30, 128 - Sprites.imageHeights[12] - 4);

        gfx.drawImage(13, 98, 128 - Sprites.imageHeights[12] - 4);

        boolean flag = true;
        // Tiles run from floorMargin to 128 minus it. Every other tile is shifted 1 px down and
        // the rest 1 px up.
        for (int k = Sprites.floorMargin[floor]; k < 128 - Sprites.floorMargin[floor]; k += Sprites.imageWidths[14]) {

            gfx.drawImage(14, k, 128 - Sprites.imageHeights[12] + (flag ? 1 : -1));

            flag = flag ? false : true;
        }

        Sprites.drawAnimation(gfx, 3, 64, 120, 0, false);

        gfx.resetClip();
    }


    private void drawMainMenu(ImageGraphics gfx) {
        // Always three slots, so the menu loop count and panel size stay fixed whether or not
        // resumeDisabled is set.
        String[] options = {"", "", ""};
        if (!resumeDisabled) {
            options[0] = "Продолжить игру";
            options[1] = "Настройки";
            options[2] = "В главное меню";
        } else {
            options[0] = "Продолжить игру";
        }

        int j1 = 35 + (smallSpacing - 1) * menuIndex + 2;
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

        // Gradient highlight: each row adds 6 to every channel. The second row is 0x706040.
        int l = 0x6a5a39;
        for (int y = j1 - 1; y < j1 - 1 + smallSpacing - 1; y++) {
            gfx.setColorValue(l);
            gfx.fillRect(15, y, 99, 1);
            l += 0x060606;
        }

        for (int i1 = 0; i1 < options.length; i1++) {
            smallFont.drawAligned(gfx, 64, 35 + (smallSpacing - 1) * i1, options[i1], (byte) 1);
        }

        String s = "Выбрать";
        smallFont.drawAligned(gfx, 16, 87 - smallSpacing, s, (byte) 0);
        gfx.drawImage(19, 18 + smallFont.measureChars(s.toCharArray()), 87 - Sprites.imageHeights[19] - 2);
    }


    private static void drawMarker(ImageGraphics gfx, int i, int j) {
        gfx.setColorValue(0);
        // Shadow sized by buttonRect[2..3], drawn 10 px left of and 4 px above the boss point.
        gfx.fillCircle(bossX - 10, bossY - 4, buttonRect[2], buttonRect[3], 0, 360);
        Sprites.drawAnimation(gfx, i, bossX, bossY, j, false);
        gfx.resetClip();
    }


    private void drawRoomStatus(ImageGraphics gfx) {
        drawCursor(gfx, false);

        String s = "";
        switch (floor) {
            case 0:
                s = "1-ый Этаж";
                break;
            case 1:
                s = "2-ой Этаж";
                break;
            case 2:
                s = "3-ий Этаж";
                break;
        }

        // For example floor 1 and mapIndex 4 give "Комната 205".
        String s1 = new StringBuffer().append("Комната ").append((floor + 1) * 100 + mapIndex + 1).toString();

        bigFont.drawString(gfx, 19, 33, "M");

        smallFont.drawString(gfx, 109 - smallFont.measureString(s), 30, s);
        smallFont.drawString(gfx, 109 - smallFont.measureString(s1), 40, s1);

        gfx.setColorValue(0xffffff);
        // Clips the minimap to its 90x37 panel so the cursorX/cursorY scroll cannot draw outside
        // it.
        gfx.setClip(19, 55, 90, 37);

        for (int i = 0; i < GameData.bufferA[floor]; i++) {
            if (GameData.indexTable[GameData.shortBuffer[floor] + i] != 0) {

                // Room coordinates are shrunk 20:1 for the minimap; x 400 becomes 20 px.
                int j = cursorX + 19 + GameData.lookupShorts[GameData.shortBuffer[floor] + i] / 20;
                int k = cursorY + 55 + GameData.altShorts[GameData.shortBuffer[floor] + i];

                gfx.setColorValue(0xffffff);

                gfx.drawRect(j, k, GameData.shortTable[i] / 20, 5);

                for (int l = GameData.byteTable[i]; l < GameData.byteTable[i + 1]; l++) {

                    byte byte0 = Sprites.actionParams[Sprites.actionStarts[GameData.shortCodes[l]]];
                    short word0 = GameData.doorEntryX[byte0];

                    // Marks whose slot is checked are drawn blue, the rest red.
                    gfx.setColorValue(GameData.checked[byte0] ? 0xff : 0xff0000);

                    switch (Sprites.objectIds[GameData.shortCodes[l]]) {
                        // Kinds 29, 4, 5 and 6 mark the top edge, bottom edge, left edge and right
                        // edge of the room box.
                        case 29: // '\035'
                            gfx.drawLine(j + word0 / 20 - 1, k, j + word0 / 20 + 1, k);
                            break;

                        case 4: // '\004'
                            gfx.drawLine(j + word0 / 20 - 1, k + 5, j + word0 / 20 + 1, k + 5);
                            break;

                        case 5: // '\005'
                            gfx.drawLine(j, k + 1, j, k + 4);
                            break;

                        case 6: // '\006'
                            gfx.drawLine(j + GameData.shortTable[i] / 20, k + 1, j + GameData.shortTable[i] / 20, k + 4);
                            break;
                    }
                }

            }
        }

        gfx.resetClip();
        gfx.setColorValue(0xffffff);
        gfx.drawRect(19, 55, 90, 37);

        gfx.setColorValue(0xffff00);
        // Player position, room x plus targetX, at the same 1:20 scale. It is shifted 2 px left to
        // centre the 3 px dot.
        gfx.fillCircle((19 + ((GameData.lookupShorts[GameData.shortBuffer[floor] + mapIndex]) + targetX) / 20) + cursorX - 2, 55 + GameData.altShorts[GameData.shortBuffer[floor] + mapIndex] + cursorY, 3, 3, 0, 360);
    }


    private void drawScene(ImageGraphics gfx) {

        // One-frame full-screen flash: white for 0xffffff, red for 1. It returns early, so nothing
        // else is drawn this frame.
        if (actionPending) {
            actionPending = false;
            switch (animFrame) {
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

        if (busy2) {
            // While busy2, the fill is tinted except on tick eventTick. The background, shadows
            // and status area below y 100 are also left out.
            gfx.setColorValue(eventTick != tickCount ? 0xe5e5ff : 0xffffff);
        } else {
            gfx.setColorValue(0x071511);
        }
        gfx.fillRect(0, 0, 128, 128);

        if (!busy2) {

            if (floor == 2) {
                drawBackground(gfx, (byte) 2);
            } else {
                drawBackground(gfx, (byte) 1);
            }
        }

        drawMap(gfx);

        if (!busy2) {

            gfx.resetClip();

            gfx.setColorRgb(0, 0, 0);

            if (phase == 6 || phase == 5) {
                gfx.fillCircle(buttonRect[0] - cameraX + (facingRight ? -buttonRect[2] : 0), buttonRect[1], buttonRect[2] << 1, buttonRect[3], 0, 360);
            } else {
                gfx.fillCircle(buttonRect[0] - cameraX, buttonRect[1], buttonRect[2], buttonRect[3], 0, 360);
            }

            for (int i = 0; i < GameData.extraBytes[mapIndex + 1] - GameData.extraBytes[mapIndex]; i++) { // Рисуем эллипсы под объектами
                if (GameData.flagBytes[GameData.extraBytes[mapIndex] + i] == 5) {
                    continue;
                }

                // On floor 1, objects not yet hit, or hit with a counter of 0, get a wider shadow
                // that moves with facing.
                if ((floor == 1) && (!hitFlags[i] || (hitFlags[i] && hitCounters[i] == 0))) {
                    gfx.fillCircle((GameData.intLimits[GameData.extraBytes[mapIndex] + i] - Sprites.animWidths[36] / 2) - cameraX + (facingLeft[i] ? -18 : 5), GameData.intScores[GameData.extraBytes[mapIndex] + i] - 4, 55, buttonRect[3], 0, 360);
                } else {
                    gfx.fillCircle((GameData.intLimits[GameData.extraBytes[mapIndex] + i] - Sprites.animWidths[36] / 2) - cameraX + (facingLeft[i] ? 5 : 5), GameData.intScores[GameData.extraBytes[mapIndex] + i] - 2, 35, buttonRect[3], 0, 360);
                }
            }

            if ((floor == 2) && (mapIndex == 5) && alarmLevel > 0) { // Черный круг под маркером в шестой комнате 3-го этажа
                gfx.fillCircle(bossX - 10 - cameraX, bossY - 4, buttonRect[2], buttonRect[3], 0, 360);
            }

            if (endTime != -1 && tickCount > activateTick) {
                gfx.resetClip();
                gfx.setColorValue(0xffffff);
                gfx.fillCircle(itemX - itemWidth / 2 - cameraX, itemY - itemHeight / 2, itemWidth, itemHeight, 0, 360);
            }
        }

        for (int j = 0; j < lastLevel + 2 + 1; j++) {

            if (drawOrder[j] < lastLevel) {
                if (drawOrder[j] == -1) {
                    break;
                }
                int k = drawOrder[j];

                // Frame count of animation 35. Once a hit object's counter reaches the last frame,
                // it is drawn normally again.
                int l = Sprites.frameStarts[36] - Sprites.frameStarts[35];

                if (floor == 1) {
                    if (hitFlags[k]) {
                        if (hitCounters[k] == l - 1) {
                            drawRoomObject(gfx, drawOrder[j]);
                        } else if (GameData.flagBytes[GameData.extraBytes[mapIndex] + k] != 5 && GameData.flagBytes[GameData.extraBytes[mapIndex] + k] != 4) {
                            Sprites.drawAnimationFrame(gfx, 35, hitCounters[k], GameData.intLimits[GameData.extraBytes[mapIndex] + k] - cameraX, GameData.intScores[GameData.extraBytes[mapIndex] + k], facingLeft[k] ? 0 : 1, false);
                        }
                    } else if (GameData.flagBytes[GameData.extraBytes[mapIndex] + k] != 5 && GameData.flagBytes[GameData.extraBytes[mapIndex] + k] != 4) {
                        Sprites.drawAnimationFrame(gfx, 35, hitCounters[k], GameData.intLimits[GameData.extraBytes[mapIndex] + k] - cameraX, GameData.intScores[GameData.extraBytes[mapIndex] + k], facingLeft[k] ? 0 : 1, false);
                    }
                } else {
                    drawRoomObject(gfx, drawOrder[j]);
                }
            } else if (drawOrder[j] == lastLevel) {
                drawPlayerSprite(gfx, false);

                if (bounceState != -1) {

                    gfx.resetClip();
                    gfx.drawImage(heldX, bounceSpeed - Sprites.imageWidths[heldX] / 2, bounceHeight);
                }
            } else if (drawOrder[j] == lastLevel + 1) {

                if (endTime != -1) {
                    gfx.resetClip();
                    if (tickCount >= endTime && animating) {
                        switch (actionType) {
                            case 5: // '\005'
                                Sprites.drawAnimation(gfx, 0, itemX - cameraX, itemY, 0, false);
                                break;

                            case 6: // '\006'
                                Sprites.drawAnimation(gfx, 1, itemX - cameraX, itemY, 0, false);
                                break;

                            case 7: // '\007'
                                Sprites.clipRect[0] = (itemX - cameraX) - Sprites.animAnchorX[2];
                                Sprites.clipRect[1] = (itemY - Sprites.animAnchorY[2]) - 20;
                                Sprites.clipRect[2] = Sprites.animWidths[2];
                                Sprites.clipRect[3] = (Sprites.animHeights[2] / 4) + 20;
                                Sprites.drawAnimation(gfx, 2, itemX - cameraX, itemY, 0, true);
                                gfx.resetClip();

                                break;
                        }

                    }
                }
            } else {
                if ((floor == 2) && (mapIndex == 5) && (state != INTRO_TEXTS || subState != 13) && (state != CONFIRM) && (state != ENDING)) { // 3-ий этаж, шестая комната
                    drawBoss(gfx);
                }
            }
        }

        // The text box is hidden while a caption bar is showing, after autoAdvanceTime has passed,
        // or in state 12.
        if (captionX <= 0 && autoAdvanceTime >= tickCount && state != CONFIRM) {

            gfx.resetClip();
            gfx.setColorValue(0x586059);

            gfx.fillRect(0, 0, 128, 2 + smallSpacing * lineCount);

            for (int i1 = 0; i1 < lineCount; i1++) {

                smallFont.drawAligned(gfx, 64, 1 + i1 * smallSpacing, choices[i1], (byte) 1);
            }
        }

        if (blinkTime >= tickCount) {

            switch (eventType) {
                case 1: // '\001'
                    Sprites.clipRect[0] = 0;
                    Sprites.clipRect[2] = 128;
                    Sprites.clipRect[3] = 1;

                    // Ticks elapsed since blinkTime was set to tickCount + 25: 0 on the first
                    // tick, one more reveal row each tick.
                    int j1 = (25 - blinkTime) + tickCount;

                    for (int l1 = 0; l1 < j1; l1++) {

                        Sprites.clipRect[1] = l1 + 44;
                        if (l1 + j1 < wobbleCurve.length) {
                            Sprites.drawClipped(gfx, 5, 64 + wobbleCurve[l1 + j1] / 5, 44, (byte) 1, Sprites.clipRect, frameCount, labelOffsets, nameBytes);
                        } else {
                            Sprites.drawClipped(gfx, 5, 64, 44, (byte) 1, Sprites.clipRect, frameCount, labelOffsets, nameBytes);
                        }
                    }

                    // Skipped only on the first tick, when the difference is still 25.
                    if (blinkTime - tickCount < 25) {
                        Sprites.drawAnimation(gfx, 7, 64, 64, 0, false);
                    }
                    break;

                case 2: // '\002'
                    bigFont.drawAligned(gfx, 64, 12, elevatorMessage, (byte) 1);

                    Sprites.drawAnimation(gfx, 7, 64, 30, 0, false);
                    break;
            }
        }

        if (captionX > 0) {

            gfx.resetClip();

            gfx.setColorValue(0x6a5a39);
            gfx.fillRect(39, 5, 50, 5);

            gfx.setColorValue(captionColor);
            // captionX 0..100 maps onto the 50 px bar; for example captionX 60 fills 30 px.
            gfx.fillRect(39, 5, captionX >> 1, 5);

            smallFont.drawAligned(gfx, 64, 10, caption, (byte) 1);
        }

        // Consumed here, so enemies are drawn only on the frame after it is set.
        if (moved) {

            drawEnemies(gfx);
            moved = false;
        }

        if (busy2) {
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

        // Shows the bottom energy% of the bar. With a 40 px image and energy 50, it draws from y
        // 108 with a source shift of -20. The multiply comes before the divide so small energies
        // still round to whole pixels.
        gfx.drawImageTransformed(25,
                22,
                128 - Sprites.imageHeights[25] * energy / 100,
                Sprites.imageWidths[20],
                Sprites.imageHeights[25],
                0,
                -(Sprites.imageHeights[25] - Sprites.imageHeights[25] * energy / 100),
                0); // Полоса энергии
        mInv(gfx);
    }


    private void drawRoomObject(ImageGraphics gfx, int i) {
        int j = GameData.extraBytes[mapIndex] + i;

        switch (GameData.flagBytes[j]) {
            case 1: // '\001'
            case 0: // '\0'
                Sprites.drawAnimationFrame(gfx, 36, tickCounters[i], GameData.intLimits[j] - cameraX, GameData.intScores[j], facingLeft[i] ? 0 : 1, false);
                return;

            case 2: // '\002'
                Sprites.drawAnimationFrame(gfx, 34, tickCounters[i], GameData.intLimits[j] - cameraX, GameData.intScores[j], facingLeft[i] ? 0 : 1, false);
                return;

            case 3: // '\003'
                Sprites.drawAnimationFrame(gfx, 37, tickCounters[i], GameData.intLimits[j] - cameraX, GameData.intScores[j], facingLeft[i] ? 0 : 1, false);
                return;

            case 4: // '\004'
                // Type 4 objects are drawn only on odd ticks, so they flicker at half the frame
                // rate.
                if (tickCount % 2 == 1) {
                    Sprites.drawAnimationFrame(gfx, 36, tickCounters[i], GameData.intLimits[j] - cameraX, GameData.intScores[j], facingLeft[i] ? 0 : 1, false);
                }
                return;
        }
    }


    private void drawPlayerSprite(ImageGraphics gfx, boolean flag) {

        // flag draws a copy shifted 3 px right and 3 px up.
        int i = targetX - cameraX + (flag ? 3 : 0);
        int j = posY - (flag ? 3 : 0);
        switch (phase) {

            case 0:
            case 1:
            case 2:

                // Reduces to pendingIndex < tickCount or an even tick: before pendingIndex the
                // sprite blinks on alternate ticks.
                if (pendingIndex < tickCount || (pendingIndex < tickCount || tickCount % 2 == 0)) {

                    Sprites.drawAnimation(gfx, 31, i, j, facingRight ? 1 : 0, flag);

                    if (dogBlinkStart == -1) {
                        Sprites.drawAnimationFrame(gfx,
                                20,
                                abs(((lastX != targetX) ? 0 : 2) + (animCounter / 6) % 2),
                                doorX - cameraX + (flag ? 3 : 0),
                                doorY + (flag ? -3 : 0),
                                facingRight ? 1 : 0,
                                flag);
                    } else {
                        if (flag) {

                            Sprites.drawAnimationFrame(gfx, 21, abs((facingRight ? -7 : 0) + Sprites.currentFrames[21]), doorX - cameraX + (flag ? 3 : 0), doorY - 5, facingRight ? 1 : 0, flag);
                        } else {
                            Sprites.drawAnimationFrame(gfx, 21, abs((facingRight ? -7 : 0) + Sprites.currentFrames[21]), doorX - cameraX + (flag ? 3 : 0), doorY, facingRight ? 1 : 0, flag);
                        }
                    }
                }
                return;

            case 3:
            case 4:
                Sprites.drawAnimation(gfx, 32, i, j, facingRight ? 1 : 0, flag);
                return;

            case 5:
                Sprites.drawAnimation(gfx, 33, i, j, facingRight ? 1 : 0, flag);
                return;
        }
    }


    /**
     * Per-tick logic for the ride drawn by drawTransition; it shares its 10 / 128 / MOVE_STEP / 10
     * tick bounds.
     */
    private void updateArrival() {
        int i = tickCount - cursorPos;

        // -1 keeps the overlay test blinkTime >= tickCount false for any non-negative tick, so no
        // overlay shows during the ride.
        blinkTime = -1;

        if (i <= 10) {
            return;
        }

        if (i <= 10 + 128 / MOVE_STEP) {

            Sprites.updateAnimation(31, false);

            // 25 ride ticks of 5 px move the figure 125 px across the screen.
            digitBase += (phase2 < floor) ? MOVE_STEP : -MOVE_STEP;
            if (digitBase > 65) {
                letterBase += (phase2 < floor) ? -3 : 3;

            }

            return;
        }
        // Fires once the bars have fully opened (i > 45).
        if (i > 10 + 128 / MOVE_STEP + 10) {

            // Starts the 25-tick arrival overlay that drawScene's eventType switch reads.
            blinkTime = tickCount + 25;

            // On floor 2 this state is replaced by 12 right below. State 12 hides the text box and
            // the boss in drawScene.
            setState(INTRO);

            if (floor == 2) { // Прибытие на последний, 3-ий этаж

                messageTimer = 40;

                setState(CONFIRM);

                showMessage("Анна, \"Это - последний этаж. Я больше не могу тратить свое время впустую!\"", 16, 0);

                endingShown = true;
            }
        }
    }


    /**
     * Screen-cover transition for the floor change, timed by ticks since cursorPos. With MOVE_STEP
     * 5: ticks 0..10 close, ticks 11..35 run the ride (10 + 128/5 = 35), and ticks 36..45 open
     * onto the scene. updateArrival uses the same bounds, so both must change together.
     */
    private void drawTransition(ImageGraphics g) {
        g.setColorValue(0xff060d0f);

        int i;
        // Thirteen bars, 10 px apart, each i px tall; at i = 10 they meet and cover all 128 rows.
        if ((i = tickCount - cursorPos) <= 10) {
            for (int j = 0; j < 13; j++) {
                g.fillRect(0, j * 10, 128, i);
            }

            return;
        }
        if (i <= 10 + 128 / MOVE_STEP) {
            g.fillRect(0, 0, 128, 128);

            // Rides between floors 0 and 1 use background 1; any ride touching floor 2 uses
            // background 2, as drawScene does.
            if ((phase2 == 0 && floor == 1) || (phase2 == 1 && floor == 0)) {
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
            // (phase2 < floor means moving right), so they must change together.
            Sprites.drawAnimation(g, 31, digitBase, letterBase, phase2 >= floor ? 1 : 0, false);
            Sprites.drawAnimation(g, 20, digitBase + (phase2 < floor ? 12 : -12), letterBase - 28, phase2 >= floor ? 1 : 0, false);

            int k = 60 + Sprites.animWidths[30];

            // Steps rise 16 px per column and overlap by 2 px. The fill under each one covers the
            // background down to the bottom edge.
            for (int l = 90; k < 128 + Sprites.animWidths[30]; l -= 16) {
                g.fillRect(k - Sprites.animWidths[30], l, Sprites.animWidths[30], 128 - l);

                Sprites.drawAnimation(g, 30, k, l, 1, false);
                k += Sprites.animWidths[30] - 2;
            }

            return;
        }
        drawScene(g);
        g.setColorValue(0x071511);
        for (int i1 = 0; i1 < 13; i1++) {
            // The bars shrink as i grows: height 45 - i, so 9 px at i = 36 and 0 px at i = 45,
            // when updateArrival ends the ride.
            g.fillRect(0, i1 * 10, 128, 20 + 128 / MOVE_STEP - i);
        }
    }


    /**
     * Fills the whole 128x128 screen, then draws the two menu entries with the selection markers
     * around entry menuIndex, which must be 0 or 1 because it indexes o.
     */
    private void drawPauseMenu(ImageGraphics c) {
        c.setColorValue(464145);
        c.fillRect(0, 0, 128, 128);

        //Char
        bigFont.drawAligned(c, 64, 64 - Sprites.imageHeights[5] - 5, "G", (byte) 1);

        c.drawImage(20, 14, 64 - Sprites.imageHeights[20]);
        c.drawImageClipped(20, 114 - Sprites.imageWidths[20], 64 - Sprites.imageHeights[20], 1);
        c.drawImage(75, 27, 47);
        c.drawImage(75, 89, 27);

        String[] o = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
                "\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
        // Entries are spaced smallSpacing - 1 pixels apart, one pixel tighter than the text
        // pages.
        for (int i = 0; i < o.length; i++) {
            smallFont.drawAligned(c, 64, 70 + (smallSpacing - 1) * i, o[i], (byte) 1);
        }

        //Selected
        c.drawImage(19, 64 + smallFont.measureString(o[menuIndex]) / 2 + 5, 73 + menuIndex * (smallSpacing - 1));
        // The markers sit 5 px outside each end of the selected string, so they move with the
        // string's width. The left one is also shifted by the sprite's own width.
        c.drawImageClipped(19, 64 - smallFont.measureString(o[menuIndex]) / 2 - 5 - Sprites.imageWidths[19], 73 + menuIndex * (smallSpacing - 1), 1);

        String back = "\u041d\u0430\u0437\u0430\u0434";
        String ok = "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c";
        // Soft key labels sit one pixel above the bottom edge. The first is placed at x 2, the
        // second is drawn with alignment 2 at x 126.
        smallFont.drawString(c, 2, 128 - smallFont.spacing - 1, ok);
        smallFont.drawAligned(c, 126, 128 - smallFont.spacing - 1, back, (byte) 2);
    }


    /**
     * Draws nothing until 20 ticks after cursorPos, then 10 ticks of stripes, then the framed two-line
     * text. cursorPos is also written by the moved code in drawMap, so both share this timer.
     */
    private void drawDialogue(ImageGraphics c) {

        int flashDt = tickCount - cursorPos;
        if (flashDt <= 20) return; //Wait 20 ticks, then draw the striped transition for 10 ticks

        if ((flashDt > 20) && (flashDt <= 30)) {
            c.setColorValue(0);
            // 13 bands start 10 px apart, and each is flashDt - 20 px tall. At flashDt 30 they are
            // 10 px each and cover 130 px, more than the full screen.
            for (int i = 0; i < 13; i++) {
                c.fillRect(0, i * 10, 128, flashDt - 20);
            }
            return;
        }

        int w;
        c.setColorValue(464145);
        c.fillRect(0, 0, 128, 128);

        // True only when all five codes 56 to 60 are negative; that selects sprite 7 instead of 8.
        boolean achievement = (GameData.itemTypes[56] < 0)
                && (GameData.itemTypes[57] < 0)
                && (GameData.itemTypes[58] < 0)
                && (GameData.itemTypes[59] < 0)
                && (GameData.itemTypes[60] < 0);
        if (!achievement) {
            w = 8;
            c.drawImage(w, (128 - Sprites.imageWidths[w]) / 2, 5);
        } else {
            w = 7;
            c.drawImage(w, (128 - Sprites.imageWidths[w]) / 2, 5);
        }

        //Header
        Sprites.drawAnimation(c, 7, 64, 5 + Sprites.animHeights[7], 0, false);

        c.drawImage(22, (128 - Sprites.imageWidths[21]) / 2, 10);

        // The clip stays set when this method returns.
        c.setClip(16, 31, 100, 67);

        // Shows at most two lines starting at firstLine, and fewer if lineCount2 is reached first.
        // cameraOffset scrolls them vertically.
        for (int i = firstLine, h = 0; i < lineCount2 && h < 2; i++, h++) {
            smallFont.drawAligned(c, 64, 108 - (smallSpacing << 1) + 1 + h * smallSpacing + cameraOffset, textLines[i], (byte) 1);
        }
    }


    /**
     * The shaft background is drawn first so the text box and frame cover it.
     */
    private void drawTextPage(ImageGraphics c) {

        drawShaft(c);

        c.setColorValue(464145);
        c.fillRect(14, 30, 100, 40);

        //Header
        Sprites.drawAnimation(c, 7, 64, 5 + Sprites.animHeights[7], 0, false);

        c.drawImage(21, (128 - Sprites.imageWidths[21]) / 2, 10);

        c.setColorValue(6969913);
        c.drawRect(14, 30, 100, 40);

        c.setClip(14, 30, 100, 40);

        // Row count is 40 / spacing - 1; with spacing 8 that gives 4 rows inside the 40 px box.
        for (int i = firstLine, h = 0; i < lineCount2 && h < 40 / smallFont.spacing - 1; i++, h++) {
            smallFont.drawString(c, 16, 31 + h * smallSpacing + cameraOffset, textLines[i]);
        }
    }


    /**
     * Inventory strip: each slot is 32 px wide and currentOffset is the strip's scroll offset in
     * pixels.
     */
    private void mInv(ImageGraphics c) {
        int base = 128 - (Sprites.imageHeights[25] + Sprites.imageHeights[19]) / 2;
        c.setClip(36, 100, 96, 30);

        // Starts one slot before the current one so a slot sliding in from the left is drawn. For
        // example, currentOffset 96 gives slot 3, so drawing starts at slot 2.
        int i = (currentOffset / 32);
        if (i != 0) i--;

        int j = 0;
        // When bounceState is not -1, the last slot is left out of the strip.
        int limit = (bounceState == -1) ? slotCount : slotCount - 1;

        // At most four slots are drawn per frame.
        for (; i < limit && j <= 3; i++, j++) {
            // Negative entries are empty slots and are not drawn.
            if (slots[i] >= 0) {
                // Item type codes are stored negated in itemTypes, so the sign is flipped before
                // lookup.
                int type = -GameData.itemTypes[slots[i]];
                int sId = getSpriteId(type);
                // Slot i is centred at 84 + 32*i - currentOffset; with currentOffset 64, slot 2 is
                // centred at 84.
                c.drawImage(sId, 84 - Sprites.imageWidths[sId] / 2 + (i << 5) - currentOffset, 104);
            }
        }

        c.resetClip();

        //arr
        c.drawImage(19, 65, base);
        c.drawImageClipped(19, 95, base, 1);
    }


    /**
     * Maps an item type to its sprite id. Types 5 and 14 share sprite 37; 9, 21 and 26 share 41;
     * 12, 24 and 25 share 40. Any other type gives -1.
     */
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


    /**
     * Sets a press flag from a key code; digit codes 50, 52, 53, 54, 56 act like up, left, fire,
     * right, down.
     */
    public final void handlePointer(final int k) {
        // While state is 6, only the two soft keys (-6 and -7) are accepted.
        if (state == INTRO_TEXTS && k != -6 && k != -7) {
            return;
        }
        switch (k) {
            case -7:
                busy = true;
                return;
            case -6:
                actionPressed = true;
                return;
            case -5:
            case 53:
                confirmPressed = true;
                return;
            case -4:
            case 54:
                fireHeld = true;
                return;
            case -3:
            case 52:
                alarmSet = true;
                return;
            case -2:
            case 56:
                confirmed = true;
                return;
            case -1:
            case 50:
                dirty = true;
                return;
            case 35:
                hashKey = true;
                return;
            case 42:
                buttonDown = true;
                return;
            case 48:
                finished = true;
                break;
            default:
                break;
        }
    }


    /**
     * Clears only the four direction flags; fire, soft keys, star, pound and zero stay set as far
     * as this method goes.
     */
    public final void handleKey(final int k) {
        switch (k) {
            case -4:
            case 54:
                fireHeld = false;
                break;
            case -3:
            case 52:
                alarmSet = false;
                return;
            case -2:
            case 56:
                confirmed = false;
                return;
            case -1:
            case 50:
                dirty = false;
                return;
            default:
                break;
        }
    }


    /**
     * Sprite 88 is tiled from offsetX across the width; when bg32Id is 2, sprite 89 is drawn at
     * the same spacing, which uses the width of 88.
     */
    private void drawBackground(ImageGraphics c, byte bg32Id) {

        //Bg32
        for (int i = offsetX; i < 128; i += Sprites.imageWidths[88]) {
            c.drawImage((bg32Id != 2) ? 88 : 89, i, 75 - Sprites.imageHeights[88]);
        }

        //Bg16
        final boolean savRev = flipped;
        // The second row steps by the width of sprite 14 from offsetY. Its y alternates between 76
        // and 74 per tile. flipped is restored afterwards so every frame starts with the same phase.
        for (int i = offsetY; i < 128; i += Sprites.imageWidths[14]) {
            c.drawImage(14, i, 75 + ((flipped) ? 1 : -1));
            flipped = !flipped;
        }
        flipped = savRev;
    }


    /**
     * Draws every visible tile column of the current map and runs the per-object triggers and
     * movement found among them, so drawing also changes game state.
     */
    private void drawMap(ImageGraphics c) {

        // Visible columns get a 2-tile margin each side, clamped to 0 and to the map width. With
        // cameraX 100 and 16 px tiles, this covers columns 4 up to 16.
        int firstTile = Math.max(cameraX / Sprites.tileWidths[floor] - 2, 0);
        int maxTile = Math.min((cameraX + 128) / Sprites.tileWidths[floor] + 2, GameData.shortTable[mapIndex] / Sprites.tileWidths[floor]);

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

                c.resetClip();

                // Type 9 cells are objects resolved through the action table; any other type is
                // drawn directly at its grid position with no tile offsets.
                if (tType == 9) {

                    if ((busy2) && !(busy2 && Sprites.shownTiles[tId])) {
                        continue;
                    }

                    // A tile's actions run from actionStarts[tId] to actionStarts[tId + 1], so
                    // that array needs one entry past the last tile id. An empty range gives
                    // action -1.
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
                                        // Action 3 is queued only once the centre of the object's
                                        // animation has moved right of the screen's left edge.
                                        if (x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[Sprites.objectIds[tId]] / 2 > 0) {
                                            beginAction((byte) 3);
                                            blinkTime = -1;
                                            endingShown = true;
                                        }
                                        continue;
                                    }
                                    if ((floor == 2) && (mapIndex == 1) && (actionCounters[6] == -1)) {
                                        bossX = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                        bossY = 81;
                                        beginAction((byte) 6);
                                        blinkTime = -1;
                                        endingShown = true;
                                        continue;
                                    }
                                    if ((floor == 1) && (mapIndex == 13) && (actionCounters[4] == -1)) {
                                        bossX = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                        bossY = 81;
                                        Sprites.currentFrames[38] = 0;
                                        beginAction((byte) 4);
                                        blinkTime = -1;
                                        endingShown = true;
                                    }
                                    continue;
                                }
                                if (Sprites.objectIds[tId] == 28) {
                                    Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.updateAnimation(28, false);
                                    continue;
                                }
                                Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                continue;
                            }

                            //Stance
                            c.setColorValue(6969913);
                            // Stance objects apply only in floor 2, map 4, and only while
                            // eventType is not 1 or tick is past blinkTime. Elsewhere tiles 56 and
                            // 57 swing.
                            if ((floor == 2) && (mapIndex == 4) && ((eventType != 1) || (tickCount > blinkTime))) {
                                // With flag 13 set, the object hangs still on its line and takes
                                // no part in movement.
                                if (GameData.flags[13]) {
                                    c.drawLine(x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    continue;
                                }
                                // While state is 1 and dropping is set, energy drops once every 10
                                // ticks.
                                if ((state == INTRO) && dropping && ((eventType != 1) || (tickCount > blinkTime)) && (tickCount % 10 == 0)) {
                                    energy--;
                                }
                                // -1 marks a free slot. A new one starts at the tile's screen x
                                // with jitter ScreenRouter.randomInt(8) - 4. While close to posY, it
                                // moves a fifth of the way toward targetX - cameraX each frame plus
                                // that jitter; at 20 with target 50 that is +6.
                                if (enemyX[eid] == -1) {
                                    enemyX[eid] = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX;
                                    enemyJitter[eid] = ScreenRouter.randomInt(8) - 4;
                                } else if (posY - enemyY[eid] < 5) {
                                    //Speed
                                    enemyX[eid] += (targetX - cameraX - enemyX[eid]) / 5 + enemyJitter[eid];
                                    enemyX[eid] = max(0, enemyX[eid]);
                                }
                                // The fall start time goes into cursorPos, the same field drawDialogue
                                // times from.
                                if (enemyY[eid] == -1) {
                                    enemyY[eid] = y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId];
                                    fallSpeed[eid] = 0;
                                    cursorPos = tickCount;
                                }
                                if ((posY - enemyY[eid] >= 5) && !dropping) {
                                    // Falls tick - cursorPos pixels per frame, so the speed grows by one
                                    // each tick.
                                    enemyY[eid] += tickCount - cursorPos;
                                    moved = true;
                                } else {
                                    if (!dropping) {
                                        selectOption(0);
                                    }
                                    // Once near posY or attacked, it closes half the gap to posY + 2
                                    // each frame.
                                    enemyY[eid] += ((posY + 2 - enemyY[eid]) / 2) + fallSpeed[eid];
                                }
                                if (dropping) {
                                    moved = true;
                                }
                                Sprites.updateAnimation(19, false);
                                // Slots are used round-robin over all five; each moved tile drawn
                                // takes the next slot, so slot order follows draw order.
                                eid++;
                                if (eid > (enemyX.length - 1)) {
                                    eid = 0;
                                }
                                continue;
                            }

                            // Hanging object swinging back and forth
                            c.setColorValue(6969913);
                            // tick % 20 folded at 10 gives a triangle wave 0..10..0; minus 5
                            // swings -5..5 over 20 ticks. At tick 13 the offset is 20 - 13 - 5 =
                            // 2.
                            c.drawLine(
                                    x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX,
                                    0,
                                    x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20) - 5,
                                    y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                            Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20) - 5, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                            continue;

                        case 1: {
                            final byte param = Sprites.actionParams[Sprites.actionStarts[tId]];
                            if (Sprites.objectIds[tId] == 29) {
                                // Checked objects of kind 29 cycle two frames timed from
                                // animStartTick; unchecked ones show frame 0.
                                Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], (GameData.checked[param]) ? min(2, tickCount - animStartTick) : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                continue;
                            }
                            if (Sprites.objectIds[tId] == 4) {
                                Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], (GameData.checked[param]) ? Sprites.currentFrames[4] : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                continue;
                            }
                            Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], (GameData.checked[param]) ? 1 : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                            continue;
                        }

                        case 7:
                            Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                            // Hitbox is inset 4 px left and 3 px top; its size is sprite 59 minus
                            // 8 wide and minus 3 tall.
                            Sprites.clipRect[0] = x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] + 4 - cameraX;
                            Sprites.clipRect[1] = y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] + 3;
                            Sprites.clipRect[2] = Sprites.imageWidths[59] - 8;
                            Sprites.clipRect[3] = Sprites.imageHeights[59] - 3;

                            // Only the horizontal band is tested, with the drag point taken 5 px
                            // right of targetX.
                            if ((targetX - cameraX + 5 > Sprites.clipRect[0]) && (targetX - cameraX + 5 < Sprites.clipRect[0] + Sprites.clipRect[2])) {
                                drawPlayerSprite(c, true);
                            }
                            c.resetClip();
                            continue;

                        case 8:
                            final byte fId = Sprites.actionParams[Sprites.actionStarts[tId]];
                            switch (fId) {
                                case 0:
                                    Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.updateAnimation(28, false);
                                    c.resetClip();
                                    // scratchBytes[0] of 1 draws one marker at the left, 2 draws
                                    // one at each side, and any other value draws none.
                                    switch (GameData.scratchBytes[fId]) {
                                        case 1:
                                            break;
                                        case 2:
                                            c.drawImage(67, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] - Sprites.imageWidths[67], y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[67] + 1);
                                            break;
                                        default:
                                            continue;
                                    }
                                    c.drawImage(67, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[67] + 1);
                                    continue;
                                case 1:
                                case 2:
                                case 3:
                                case 9:
                                case 11:
                                    Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], (GameData.flags[fId]) ? 1 : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 4:
                                    Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], (GameData.scratchBytes[fId] != 0) ? min(Sprites.frameCounts[9] - 1, tickCount - lastHitTime) : 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                // With flag 5 clear, this breaks out to the plain draw below; with
                                // it set, the tile is hidden.
                                case 5:
                                    if (!GameData.flags[5]) {
                                        break;
                                    }
                                    continue;
                                case 7:
                                    Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.updateAnimation(28, false);
                                    if (GameData.scratchBytes[fId] == 1) {
                                        c.drawImage(47, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] / 2 - Sprites.imageWidths[47] / 2, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[47]);
                                    }
                                    continue;
                                case 8:
                                    c.setColorValue(6969913);
                                    // This swing has no -5 shift, so it moves 0..10 px to the
                                    // right only.
                                    c.drawLine(x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20), y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], GameData.scratchBytes[fId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + ((tickCount % 20 < 10) ? tickCount % 20 : 20 - tickCount % 20), y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 13:
                                    c.setColorRgb(65, 65, 53);
                                    if (GameData.scratchBytes[13] == 1) {
                                        c.drawLine(x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    }
                                    Sprites.drawAnimationFrame(c, Sprites.objectIds[tId], GameData.scratchBytes[fId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 15:
                                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    if (!GameData.flags[15]) {
                                        c.drawImage(47, x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] / 2 - Sprites.imageWidths[47] / 2, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId] - Sprites.imageHeights[47]);
                                    }
                                    continue;
                                default:
                                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                                    continue;
                            }
                            // Reached only from fId 5; every other fId case continues.
                            break;

                        default:
                            break;
                    }
                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[floor] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[floor] + Sprites.tileOffsetY[tId]);
                } else {
                    Sprites.drawTile(c, tType, tId, x * Sprites.tileWidths[floor] - cameraX, y * Sprites.tileHeights[floor]);
                }
            }
        }
    }


    /**
     * Switch to next map
     *
     * @param stage stage to load
     */
    private void nextStage(final int stage) {
        // The stage is loaded first. The flag range is then taken from results at floor and floor
        // + 1, using floor's value after loading.
        Sprites.loadFloor(stage);
        // set flags for the new map
        int index = GameData.results[floor];
        int slot = 0;
        while (index < GameData.results[floor + 1]) {
            // Slot k mirrors enabled[results[floor] + k]: disabled entries get 5 and enabled ones
            // 0.
            if (!GameData.enabled[GameData.results[floor] + slot]) {
                GameData.flagBytes[slot] = 5;
            } else {
                GameData.flagBytes[slot] = 0;
            }
            index++;
            slot++;
        }
        resetFlags();

        // State 3 is set last, after all flags are in place.
        setState(INTRO_FIRST_AID);
    }
}
