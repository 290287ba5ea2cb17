/**
 * Screen that handles inventory item use against the object the player faces, the ghosts in the
 * current room, and readable pages.
 */
public final class BookScreen implements Screen
{
    private ScreenRouter host;
    public static BitmapFont font;
    private static final int LIMIT;
    private static int cooldownUntil;
    private static boolean flipped;
    private boolean actionPressed;
    private boolean dirty;
    private boolean alarmSet;
    private boolean fireHeld;
    private boolean lastDown;
    private int stateTimer;
    private int messageUntil;
    private int tickCount;
    private byte[] saveBuffer;
    private int doorTick;
    private int hintUntil;
    private static final int LINE_HEIGHT;
    private int pageId;
    private String pageTitle;
    private int cursorX;
    private int cursorY;
    private boolean waitForMessage;
    private int pageOffset;
    private boolean reloadTitle;
    private static int[] counters = new int[3];
    private static int ghostFreedTick;
    private int phase;
    private int energy;
    private int playerX;
    private int playerY;
    private byte roomIndex;
    private byte floor;
    private int targetIndex;
    /**
     * Item ids per inventory slot. Slots from slotCount upward hold -1.
     */
    private byte[] activeKeys;
    private int slotCount;
    private int planSize;
    private int actionIdx;
    private byte restoreCharges;

    // Uses the inventory item in the given slot; a consumed item is removed from the inventory.
    private void handleAction(int slotIndex)
    {
        // Item use is ignored once phase reaches 3.
        if (phase >= 3)
            return;

        boolean consumed = false;
        // Item action codes are stored negated, so the switch sees 1 to 26. Any code with no case
        // here, including a non-negative stored value, falls to default and does nothing.
        int action = -GameData.itemActions[activeKeys[slotIndex]];

        switch (action)
        {
            case 1:
            case 2:
            case 3:
                // keys: open the door the player is facing
                if (targetIndex != -1)
                {
                    // Objects are looked up in row floor * 2 (floor 0 uses row 0, floor 1 uses row
                    // 2). targetIndex -1 means nothing is faced, and every object branch checks
                    // for it first.
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    // An object whose offset equals the next object's offset has no parameters. It
                    // returns here so paramTypes is not read past that object's range.
                    if (MapData.objectOffsets[objectId + 1] == MapData.objectOffsets[objectId])
                        return;
                    // Parameter type 1 marks a door. Its value is the door id that the key's id
                    // must match.
                    if (MapData.paramTypes[paramIndex] == 1)
                    {
                        if (GameData.itemKeyIds[activeKeys[slotIndex]] == MapData.paramValues[paramIndex])
                        {
                            if (MapData.objectKinds[objectId] == 29)
                                doorTick = tickCount;
                            unlockDoor(MapData.paramValues[paramIndex]);
                            // The object's second parameter indexes roomNumbers. The displayed
                            // number is (floor + 1) * 100 + roomNumber + 1, so floor 1 with
                            // roomNumber 4 shows 205.
                            byte roomNumber = GameData.roomNumbers[MapData.paramValues[MapData.objectOffsets[objectId] + 1]];
                            showNotice(new StringBuffer().append("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 ")
                                    .append((floor + 1) * 100 + roomNumber + 1)
                                    .append(" \u043e\u0442\u043a\u0440\u044b\u0442\u0430.").toString());
                            consumed = true;
                            // Only a matching key is consumed. A wrong key, including the special
                            // key-34-on-door-31 case, stays in the inventory.
                            break;
                        }
                        if (GameData.itemKeyIds[activeKeys[slotIndex]] == 34 && MapData.paramValues[paramIndex] == 31)
                        {
                            showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u043b\u044e\u0447 \u043d\u0435 \u043f\u043e\u0434\u0445\u043e\u0434\u0438\u0442! \u0418\u043d\u0442\u0435\u0440\u0435\u0441\u043d\u043e, \u0435\u0441\u0442\u044c \u043b\u0438 \u0434\u0440\u0443\u0433\u0430\u044f \u0434\u0432\u0435\u0440\u044c \u0434\u043b\u044f \u041a\u043e\u043c\u043d\u0430\u0442\u044b 205?\"",
                                    16, 0);
                            stateTimer = 60;
                            setState((byte) 12);
                            break;
                        }
                        // The locked notice appears only while the door is still closed, so a
                        // wrong key on an open door is silent.
                        if (!GameData.doorOpen[MapData.paramValues[paramIndex]])
                            showNotice("\u0417\u0430\u043f\u0435\u0440\u0442\u043e.");
                    }
                }
                break;
            case 4:
                // readable pages
                hintUntil = -1;
                pageOffset = -1;
                switch (pageId)
                {
                    case 1:
                        pageTitle = "\u0418\u0421\u0422\u041e\u0420\u0418\u042f";
                        showPage("\u041e\u0441\u043e\u0431\u043d\u044f\u043a \u043f\u0440\u0438\u043d\u0430\u0434\u043b\u0435\u0436\u0438\u0442 \u0411\u0440\u0430\u0443\u043d\u0430\u043c \u0441 1850.\n \u0411\u0440\u0430\u0443\u043d\u044b \u0442\u0430\u043a\u0436\u0435 \u0432\u043b\u0430\u0434\u0435\u044e\u0442 \u0444\u0430\u0431\u0440\u0438\u043a\u043e\u0439. \u0416\u0435\u043d\u0449\u0438\u043d\u044b \u0432 \u0441\u0435\u043c\u044c\u0435 \u0411\u0440\u0430\u0443\u043d\u043e\u0432 \u0442\u0430\u043a\u0436\u0435 \u0440\u0430\u0431\u043e\u0442\u0430\u044e\u0442 \u043d\u0430 \u0444\u0430\u0431\u0440\u0438\u043a\u0435.\n\u0411\u0440\u0430\u0443\u043d\u044b \u043b\u044e\u0431\u044f\u0442 \u043f\u0443\u0442\u0435\u0448\u0435\u0441\u0442\u0432\u043e\u0432\u0430\u0442\u044c \u0432 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u043e.");
                        break;
                    case 2:
                        pageTitle = "\u0420\u0415\u0413\u0418\u0421\u0422\u0420. \u041a\u041d\u0418\u0413\u0410";
                        showPage("23 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0412\u0435\u0442\u0440\u0435\u043d\u043d\u0430\u044f/ 29} \n\u041d\u043e\u0447\u044c\u044e \u0441\u0438\u043b\u044c\u043d\u044b\u0439 \u044e\u0433\u043e-\u0437\u0430\u043f\u0430\u0434\u043d\u044b\u0439 \u0432\u0435\u0442\u0435\u0440. \u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0437\u044f\u0442\u044c \u044d\u0442\u043e \u0432\u043e \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0435, \u0432\u044b\u0431\u0438\u0440\u0430\u044f \u043c\u0435\u0441\u0442\u043e, \u0447\u0442\u043e\u0431\u044b \u0431\u0440\u043e\u0441\u0438\u0442\u044c \u044f\u043a\u043e\u0440\u044c.");
                        break;
                    case 3:
                        pageTitle = "\u0420\u0415\u0413\u0418\u0421\u0422\u0420. \u041a\u041d\u0418\u0413\u0410";
                        showPage("24 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0421\u0438\u043b\u044c\u043d\u0430\u044f \u043e\u0431\u043b\u0430\u0447\u043d\u043e\u0441\u0442\u044c/ 14} \n\u041a\u0430\u043d\u0443\u043d \u0440\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0430 \u0431\u044b\u043b \u0441\u0435\u0440\u044b\u0439 \u0438 \u043d\u0435\u044f\u0441\u043d\u044b\u0439. \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u0443\u0434\u043d\u0430 \u0441\u043d\u0438\u0437\u0438\u043b\u0430\u0441\u044c \u0434\u043e 4 \u0443\u0437\u043b\u043e\u0432 \u0438\u043b\u0438 \u0434\u0430\u0436\u0435 \u043d\u0438\u0436\u0435. \u041c\u043e\u0440\u0435 \u0432\u0441\u0451 \u0435\u0449\u0451 \u0431\u0443\u0448\u0443\u0435\u0442. \u041f\u043e\u0432\u0430\u0440 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u0438\u0439 \u043e\u0431\u0435\u0434 \u043c\u043d\u0435 \u0438 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u0430\u043c. ");
                        break;
                    case 4:
                        pageTitle = "\u0417\u0410\u0413\u0410\u0414\u041a\u0410 \u0421\u0423\u0414\u041d\u0410";
                        showPage("\u0417\u0410\u0413\u0410\u0414\u041a\u0410");
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 6:
            case 7:
                inspectItem(activeKeys[slotIndex]);
                break;
            case 8:
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    // This only fires for a type 8 parameter whose value is 0, so useCounts[0] is
                    // always the counter. Each use consumes the item, so the reward on the second
                    // use needs two such items.
                    if (MapData.paramTypes[paramIndex] == 8 && MapData.paramValues[paramIndex] == 0)
                    {
                        GameData.useCounts[MapData.paramValues[paramIndex]]++;
                        consumed = true;
                        if (GameData.useCounts[MapData.paramValues[paramIndex]] == 2)
                            addItem((byte) 2);
                    }
                }
                break;
            case 9:
                showNotice(GameData.itemTexts[31]);
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    // This tests the object id itself, not its kind, so only object 105 reacts.
                    if (objectId == 105)
                    {
                        consumed = true;
                        unlockDoor(MapData.paramValues[paramIndex]);
                        byte roomNumber = GameData.roomNumbers[MapData.paramValues[MapData.objectOffsets[objectId] + 1]];
                        showNotice(new StringBuffer().append("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 ")
                                .append((floor + 1) * 100 + roomNumber + 1).append(" \u043e\u0442\u043a\u0440\u044b\u0442\u0430.")
                                .toString());
                    }
                }
                break;
            case 10:
                setState((byte) 5);
                break;
            case 11:
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    if (objectId == 32)
                    {
                        consumed = true;
                        GameData.solved[MapData.paramValues[paramIndex]] = true;
                        addItem((byte) 9);
                    }
                }
                break;
            case 12:
                // saving
                if (floor == 2)
                {
                    showMessage("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c\u0441\u044f \u043d\u0430 3-\u043c \u042d\u0442\u0430\u0436\u0435.\n\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u043f\u0435\u0440\u0435\u0439\u0434\u0438\u0442\u0435 \u043d\u0430 2-\u043e\u0439 \u042d\u0442\u0430\u0436, \u0435\u0441\u043b\u0438 \u0432\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u0432\u043e\u0439 \u043f\u0440\u043e\u0433\u0440\u0435\u0441\u0441.",
                            40, 0);
                    messageUntil = tickCount + 40;
                    waitForMessage = true;
                    return;
                }
                showNotice("\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430");
                // The room's ghosts occupy the half-open range roomGhostStart[roomIndex] up to
                // roomGhostStart[roomIndex + 1]. States below 4 count as still present, because
                // freeing a ghost sets 4. The save runs only if every ghost in the room is at 4 or
                // above.
                for (int index = GameData.roomGhostStart[roomIndex]; index < GameData.roomGhostStart[roomIndex + 1]; index++)
                {
                    if (GameData.ghostStates[index] < 4)
                    {
                        showNotice("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0432 \u043a\u043e\u043c\u043d\u0430\u0442\u0435 \u043f\u0440\u0438\u0437\u0440\u0430\u043a\u0438.");
                        return;
                    }
                }
                saveGame();
                break;
            case 13:
                // restores energy; the item is used up when its charges run out
                if (energy < 100)
                {
                    // A charge is spent only when energy is below 100, so using the item at full
                    // energy changes nothing. Energy is capped at 100, for example 70 becomes 100
                    // rather than 120.
                    restoreCharges--;
                    showNotice("\u0421\u0438\u043b\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b");
                    energy = min(100, energy + 50);
                    // The item is removed only when the charge count lands exactly on 0.
                    if (restoreCharges == 0)
                        consumed = true;
                }
                break;
            case 15:
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    if (objectId == 37)
                    {
                        GameData.solved[MapData.paramValues[paramIndex]] = true;
                        GameData.useCounts[MapData.paramValues[paramIndex]]++;
                        consumed = true;
                        // The message and pause play only the first time door 27 opens. unlockDoor
                        // runs regardless.
                        if (!GameData.doorOpen[27])
                        {
                            showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u0430\u0436\u0435\u0442\u0441\u044f, \u043f\u043e\u0431\u043b\u0438\u0437\u043e\u0441\u0442\u0438 \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c \u0434\u0432\u0435\u0440\u044c.\"",
                                    16, 0);
                            stateTimer = 60;
                            setState((byte) 12);
                        }
                        unlockDoor(27);
                        showNotice("\u041a\u043e\u043c\u043d\u0430\u0442\u0430  201 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");
                    }
                }
                break;
            case 16:
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    if (objectId == 29)
                    {
                        GameData.solved[MapData.paramValues[paramIndex]] = true;
                        GameData.useCounts[MapData.paramValues[paramIndex]]++;
                        consumed = true;
                        addItem((byte) 41);
                        stateTimer = 60;
                        setState((byte) 12);
                        showMessage("\u0417\u043b\u0430\u044f \u043a\u0443\u043a\u043b\u0430, \"\u0421\u043c\u0435\u0440\u0442\u044c! \u0413\u043b\u0443\u043f\u0446\u044b \u043f\u0440\u043e\u0441\u044f\u0442 \u043f\u0440\u043e\u0449\u0435\u043d\u0438\u044f \u0437\u0430 \u0433\u0440\u0435\u0445\u0438. \u0423\u041c\u0420\u0418!\"",
                                28, 0);
                    }
                }
                break;
            case 17:
            case 18:
            case 19:
                // books that belong on the shelves
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    if (objectId == 8 || objectId == 16 || objectId == 18)
                    {
                        // Actions 17, 18 and 19 map to shelf values 1, 2 and 3. A book is accepted
                        // only by the shelf whose parameter equals its number.
                        if (MapData.paramValues[paramIndex] == action - 17 + 1)
                        {
                            GameData.useCounts[MapData.paramValues[paramIndex]]++;
                            consumed = true;
                            GameData.solved[MapData.paramValues[paramIndex]] = true;
                            showNotice("\u0410\u043d\u043d\u0430, \"\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0451 \u043d\u0430 \u0441\u0432\u043e\u0451\u043c \u043c\u0435\u0441\u0442\u0435.\"");
                        }
                        else if (GameData.solved[MapData.paramValues[paramIndex]])
                        {
                            showNotice("\u0410\u043d\u043d\u0430, \"\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0451 \u043d\u0430 \u0441\u0432\u043e\u0451\u043c \u043c\u0435\u0441\u0442\u0435.\"");
                        }
                        else
                        {
                            showNotice("\u0410\u043d\u043d\u0430, \"\u042d\u0442\u0430 \u043a\u043d\u0438\u0433\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u044c\u0441\u044f \u043d\u0435 \u0437\u0434\u0435\u0441\u044c.\"");
                        }
                    }
                    // This check runs whenever an object is faced, not only after a shelf use. It
                    // hands out the reward once all three shelf flags are set.
                    if (GameData.solved[1] && GameData.solved[2] && GameData.solved[3])
                    {
                        addItem((byte) 6);
                        addItem((byte) 7);
                        addItem((byte) 30);
                        showNotice("\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0435 \u043a\u043d\u0438\u0436\u043d\u044b\u0435 \u043f\u043e\u043b\u043a\u0438 \u0432 \u043f\u043e\u0440\u044f\u0434\u043a\u0435.\n\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u043a\u043b\u044e\u0447 108 \u0438 \u043a\u043b\u044e\u0447 113!\n\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u043d\u043e\u0436!");
                        hintUntil = tickCount + 120;
                    }
                }
                break;
            case 20:
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    if (objectId == 20)
                    {
                        GameData.solved[MapData.paramValues[paramIndex]] = true;
                        addItem((byte) 11);
                        addItem((byte) 12);
                        showNotice("\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u041a\u043b\u044e\u0447 204 \u0438 \u041a\u043b\u044e\u0447 205!");
                        // Leaving the switch here skips the object 44 test. Neither branch of this
                        // case consumes the item.
                        break;
                    }
                    if (objectId == 44)
                    {
                        GameData.solved[MapData.paramValues[paramIndex]] = true;
                        addItem((byte) 16);
                    }
                }
                break;
            case 21:
                showPage("26 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n500 \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u043f\u043e\u0433\u0438\u0431\u043b\u043e \u0432 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u043e\u043c \u041a\u043e\u0440\u0430\u0431\u043b\u0435\u043a\u0440\u0443\u0448\u0435\u043d\u0438\u0438.\n\n\u0421\u0443\u0434\u043d\u043e, \u043d\u0430\u0437\u0432\u0430\u043d\u043d\u043e\u0435 \u041d\u0430\u0434\u0435\u0436\u0434\u043e\u0439, \u0431\u044b\u0441\u0442\u0440\u043e \u0437\u0430\u043f\u043e\u043b\u043d\u0438\u043b\u043e\u0441\u044c \u0432\u043e\u0434\u043e\u0439.... \u041a\u0430\u043f\u0438\u0442\u0430\u043d \u0438 \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u044b \u043d\u0430\u0448\u043b\u0438 \u0443\u0431\u0435\u0436\u0438\u0449\u0435 \u0432 \u043d\u0435\u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0448\u043b\u044e\u043f\u043a\u0435... \u043d\u043e \u0438 \u043e\u043d\u0430 \u0443\u0442\u043e\u043d\u0443\u043b\u0430... 500 \u0447\u0435\u043b\u043e\u0432\u0435\u043a \u043f\u043e\u0433\u0438\u0431\u043b\u043e. \u0422\u043e\u043b\u044c\u043a\u043e 8-\u043b\u0435\u0442\u043d\u044f\u044f \u0434\u0435\u0432\u043e\u0447\u043a\u0430 \u043e\u0441\u0442\u0430\u043b\u0430\u0441\u044c \u0432 \u0436\u0438\u0432\u044b\u0445. ");
                pageTitle = "\u0413\u0430\u0437\u0435\u0442\u0430";
                break;
            case 22:
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    if (objectId == 40)
                    {
                        GameData.solved[MapData.paramValues[paramIndex]] = true;
                        GameData.useCounts[MapData.paramValues[paramIndex]]++;
                        consumed = true;
                        unlockDoor(44);
                        showNotice("\u041a\u043e\u043c\u043d\u0430\u0442\u0430  210 \u043e\u0442\u043a\u0440\u044b\u0442\u0430!");
                        stateTimer = 60;
                        setState((byte) 12);
                        showMessage("\u0410\u043d\u043d\u0430, \"\u041a\u0430\u0436\u0435\u0442\u0441\u044f \u044f \u0441\u043b\u044b\u0448\u0443, \u0447\u0442\u043e \u043f\u043e\u0431\u043b\u0438\u0437\u043e\u0441\u0442\u0438 \u043e\u0442\u043a\u0440\u044b\u043b\u0430\u0441\u044c \u0434\u0432\u0435\u0440\u044c.\"",
                                16, 0);
                        unlockDoor(44);
                    }
                }
                break;
            case 23:
                if (targetIndex != -1)
                {
                    short objectId = MapData.floorObjects[floor << 1][targetIndex];
                    short paramIndex = MapData.objectOffsets[objectId];
                    if (objectId == 53)
                    {
                        flashScreen(16777215);
                        showMessage("\u0421\u043e\u0431\u0440\u0430\u043d\u0438\u0435 \u043a\u0443\u043a\u043e\u043b \u043e\u043a\u043e\u043d\u0447\u0435\u043d\u043e. \u0412\u0441\u0451 \u0443\u0440\u0435\u0433\u0443\u043b\u0438\u0440\u043e\u0432\u0430\u043d\u043e.",
                                -1, -1);
                        stateTimer = 60;
                        setState((byte) 12);
                        GameData.solved[MapData.paramValues[paramIndex]] = true;
                        GameData.useCounts[MapData.paramValues[paramIndex]]++;
                        consumed = true;
                        addItem((byte) 55);
                        // The flag is printed before being cleared, so the log shows the value it
                        // had when the doll object was used.
                        System.out.println(new StringBuffer().append("reloadtitle ").append(reloadTitle).toString());
                        reloadTitle = false;
                    }
                }
                break;
            case 24:
                showPage("24 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0421\u0438\u043b\u044c\u043d\u0430\u044f \u043e\u0431\u043b\u0430\u0447\u043d\u043e\u0441\u0442\u044c/ 14} \n\u041a\u0430\u043d\u0443\u043d \u0440\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0430 \u0431\u044b\u043b \u0441\u0435\u0440\u044b\u0439 \u0438 \u043d\u0435\u044f\u0441\u043d\u044b\u0439. \u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u0443\u0434\u043d\u0430 \u0441\u043d\u0438\u0437\u0438\u043b\u0430\u0441\u044c \u0434\u043e 4 \u0443\u0437\u043b\u043e\u0432 \u0438\u043b\u0438 \u0434\u0430\u0436\u0435 \u043d\u0438\u0436\u0435. \u041c\u043e\u0440\u0435 \u0432\u0441\u0451 \u0435\u0449\u0451 \u0431\u0443\u0448\u0443\u0435\u0442. \u041f\u043e\u0432\u0430\u0440 \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u043b \u0431\u043e\u043b\u044c\u0448\u043e\u0439 \u0420\u043e\u0436\u0434\u0435\u0441\u0442\u0432\u0435\u043d\u0441\u043a\u0438\u0439 \u043e\u0431\u0435\u0434 \u043c\u043d\u0435 \u0438 \u0434\u0440\u0443\u0433\u0438\u043c \u043f\u0430\u0441\u0441\u0430\u0436\u0438\u0440\u0430\u043c. ");
                break;
            case 25:
                showPage("23 \u0434\u0435\u043a\u0430\u0431\u0440\u044f 1895\n\u041f\u043e\u0433\u043e\u0434\u0430: \u0412\u0435\u0442\u0440\u0435\u043d\u043d\u0430\u044f/ 29} \n\u041d\u043e\u0447\u044c\u044e \u0441\u0438\u043b\u044c\u043d\u044b\u0439 \u044e\u0433\u043e-\u0437\u0430\u043f\u0430\u0434\u043d\u044b\u0439 \u0432\u0435\u0442\u0435\u0440. \u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0437\u044f\u0442\u044c \u044d\u0442\u043e \u0432\u043e \u0432\u043d\u0438\u043c\u0430\u043d\u0438\u0435, \u0432\u044b\u0431\u0438\u0440\u0430\u044f \u043c\u0435\u0441\u0442\u043e, \u0447\u0442\u043e\u0431\u044b \u0431\u0440\u043e\u0441\u0438\u0442\u044c \u044f\u043a\u043e\u0440\u044c.");
                break;
            case 26:
                // frees a ghost standing close to the player
                for (int index = GameData.roomGhostStart[roomIndex]; index < GameData.roomGhostStart[roomIndex + 1]; index++)
                {
                    // Overlap test of a 40-wide player box against a 32-wide ghost box. It passes
                    // when the horizontal distance is under 36 and the vertical distance is under
                    // 5.
                    if (playerX - 20 < GameData.ghostX[index] + 16 && playerX + 20 > GameData.ghostX[index] - 16 && playerY < GameData.ghostY[index] + 5 && playerY > GameData.ghostY[index] - 5)
                    {
                        GameData.ghostStates[index] = 4;
                        // ghostFreedTick is set 10 ticks ahead of the current tick.
                        ghostFreedTick = tickCount + 10;
                        consumed = true;
                        addItem((byte) 8);
                        showMessage("\u041f\u0440\u0438\u0437\u0440\u0430\u043a, \"\u0421\u043f\u0430\u0441\u0438\u0431\u043e! \u042f \u043d\u0430\u0434\u0435\u044e\u0441\u044c, \u0447\u0442\u043e \u044f \u0432\u0441\u0442\u0440\u0435\u0447\u0443 \u043c\u0438\u0441\u0441 \u0411\u0440\u0430\u0443\u043d \u0432 \u0434\u0440\u0443\u0433\u043e\u043c \u043c\u0438\u0440\u0435.\"",
                                -1, -1);
                        stateTimer = 60;
                        setState((byte) 12);
                        waitForMessage = true;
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
                activeKeys[k] = activeKeys[k + 1];
            }
            // After the loop k equals slotCount - 1, the old last occupied slot. Marking it -1
            // keeps activeKeys free of duplicates.
            activeKeys[k] = -1;
            slotCount--;
            // planSize shrinks with the inventory but never goes below zero. actionIdx is rebuilt
            // as planSize times 32, for example planSize 3 gives 96.
            if (planSize > 0)
            {
                planSize--;
                actionIdx = planSize << 5;
            }
        }
    }
}
