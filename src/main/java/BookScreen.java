import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class BookScreen implements Screen {
    private ScreenRouter host;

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

    private boolean upWasDown;
    private boolean downWasDown;
    private boolean backWasDown;
    private boolean leftWasDown;
    private boolean fireWasDown;
    private boolean rightWasDown;
    private boolean confirmPressed;
    private boolean leftMoveWasDown;
    private boolean hashWasDown;
    private boolean finished;
    private static boolean resumed = false;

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
    private int pageIndex;
    private int pageTotal;
    private int firstLine;

    private int menuIndex;
    private int scrollX;
    private int scrollY;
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
    private static int[] hitTimes = new int[3];
    private static byte[] hitTypes = new byte[3];
    private static boolean bossWarned;
    private static boolean moveLocked;
    private static int lastLevel;
    private static int[] hitX = new int[3];
    private static int[] hitY = new int[3];
    private static boolean[] hitVisible = new boolean[3];
    private static int[] tickCounters = new int[3];
    private static int hitCount;
    private static int hitDelay = 5;

    private int phase;
    private boolean facingRight;
    private int energy;
    private int baseX;
    private int pendingIndex;
    private int targetX;
    private int posY;
    private int targetY;
    private int speedX;
    private int speedY;
    private int stepTick;
    private byte mapIndex;
    private byte floor;
    private byte direction;
    private int walkFrame;
    private int walkTick;
    private int animCounter;
    private int idleFrame;
    private int cursor;
    
    private static int[] stepCounts = new int[4];

    /**
     * 0xFFFFFFFF is -1 as an int.
     */
    private static int bossX = 0xFFFFFFFF;
    private static int bossY = 0xFFFFFFFF;
    private static int bossFrame;
    private static int bossTick;
    private static boolean bossActive = false;
    private static byte alarmLevel;
    private static boolean alive;
    private static int alarmTick;

    private byte[] slots;
    private int slotCount;   
    private int matchIndex;
    private int currentIndex;
    private int currentOffset;
    private byte comboCount;
    private int itemCount;
    private int itemScroll;
    private byte bounceState;
    private int pageFrom;
    private int pageTo;
    private int pageTick;
    private int dogBlinkStart;
    private boolean blinkOpen;
    private int animFrame2;
    private int eventTick;
    private boolean busy2;
    private int eventStart;
    private int endTime;
    private boolean animating;
    private int activateTick;
    private int itemX;   
    private int itemWidth;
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
    private static boolean firstVisit = true;
    private boolean holding;
    private boolean guideVisible;
    private static boolean hintAvailable = true;
    private final int[] wobbleCurve = {100, 77, 22, -26, -40, -18, 15, 30, 17, -9, -25, -17, 5};

    public BookScreen(ScreenRouter router) {
        this.state = 1;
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
        int len = GameData.typeCodes.length;
        // Every type code is made non-negative here, because a negative code marks an item held in
        // slots. A byte of -128 stays -128 after abs and the cast back.
        for (int i = 0; i < len; i++) {
            GameData.typeCodes[i] = (byte) abs(GameData.typeCodes[i]);
        }
        // The game starts with codes 18 and 19 in the first two slots, each negated to mark it as
        // held. typeCodes therefore needs at least 20 entries.
        for (byte i = 0; i < 2; i += 1) {
            byte code = (byte) (i != 0 ? 19 : 18);
            slots[slotCount] = code;
            slotCount += 1;
            GameData.typeCodes[code] = (byte) (-GameData.typeCodes[code]);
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
        state = 0;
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
        this.textLines = smallFont.wrapText("<\n>Человеческий разум неограничен. Вспоминать прошлое всегда трудно, пока в нём есть, что-то трагическое - готовое преследовать вас. Все ваши воспоминания из прошлого это то, чем вы являетесь сегодня, но вы редко замечаете это. 1910 год, Англия.... Случился кошмар. В одну из ночей Анна пробудилась и обнаружила, что находится в особняке с ужасными призраками и злыми  духами, которые преследуют её.".toCharArray(), 100 - Sprites.frameWidths[6] - 1);
        this.lineCount2 = this.textLines.length;
        this.firstLine = 0;
        this.cameraOffset = smallSpacing;
        this.cursor = -1;
        Sprites.frameIndices[39] = 0;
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
            for (int i = 0; i < GameData.typeCodes.length; i++) {
                dataOutputStream.writeByte(GameData.typeCodes[i]);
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
            for (int i = 0; i < GameData.typeCodes.length; i++) {
                GameData.typeCodes[i] = dataStream.readByte();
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
            setState((byte) 1);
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
        // This loop sets only the first five entries, so drawOrder[5] keeps its previous value.
        for (; i < 5; i++) {
            drawOrder[i] = i < lastLevel + 2 ? i : -1;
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

        Sprites.frameIndices[39] = 0;
        // The hint is offered only when type codes 56 to 60 are all positive, meaning none of them
        // is marked as held.
        if (GameData.typeCodes[56] <= 0 || GameData.typeCodes[57] <= 0 || GameData.typeCodes[58] <= 0 || GameData.typeCodes[59] <= 0 ||GameData.typeCodes[60] <= 0) {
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
        switch (this.host.state2) {
            case 2:
            
                this.host.state2 = 0;
                break;
        }
    }
    public final void hide() {
        // Sound is stopped and holding is set before the state change to 7.
        SoundManager.stopAll();
        holding = true;
        setState((byte) 7);
    }
}
