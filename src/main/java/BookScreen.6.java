public final class BookScreen implements Screen {
    private Game game;
    public static Assets assets;
    private static boolean showStoryText;
    private boolean flipped;
    private boolean dirty;
    private boolean confirmed;
    private boolean alarmSet;
    private boolean fireHeld;
    private boolean fall;
    private int messageTimer;
    private int cursorY2;
    private int idleTicks;
    private int tickCount;
    private byte pageMode;
    private byte[] actionCounters;
    private int lastHitTime;
    private int animStartTick;
    private int autoAdvanceTime;
    private static final int LIMIT;
    private String[] textLines;
    private String[] itemNames;
    private int lineOffset;
    private int lineOffset2;
    private boolean clickable;
    private int maxLinesPerPage;
    private static int lastLevel;
    private static int targetLevel;
    private boolean needsSaveHint;
    private int animFrame;
    private int eventType;
    private int blinkTime;
    private boolean endingShown;
    private boolean blocked;
    private static String elevatorMessage;
    private static int frameCount;
    private static byte[] labelGlyphs = null;
    private static int[] labelOffsets = null;
    private static boolean always;
    private static int targetCount;
    private static int[] heldIds = new int[3];
    private static int[] heldCounts = new int[3];
    private static int[] animFrame3 = new int[3];
    private static int musicOnTime;
    private static int MOVE_STEP = 5;
    private boolean facingRight;
    private int deadlineTick;
    private int targetX;
    private int posY;
    private int lastX;
    private int lastY;
    private byte levelIndex;
    private byte floor;
    private byte phase2;
    private int cursor;
    private static int[] buttonRect = new int[4];
    private static int bossX = -1;
    private static int bossY = -1;
    private static int bossTargetX;
    private static int bossTargetY;
    private int curX;
    private int curY;
    private int[] drawOrder;
    private static boolean firstVisit = true;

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
        if ((cursor = findHitIndex(levelIndex, floor << 1, buttonRect, false)) != -1) {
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
        if ((cursor = findHitIndex(levelIndex, floor << 1, buttonRect, false)) != -1) {
            posY = lastY;
        }
        // returnIndex true tests the object's second frame. This is its trigger area, as distinct
        // from the blocking area tested above.
        if ((cursor = findHitIndex(levelIndex, floor << 1, buttonRect, true)) != -1) {
            short v = MapData.objectIds[floor << 1][cursor];
            if (MapData.actionStart[v] < MapData.actionStart[v + 1]) {
                switch (MapData.actionTypes[MapData.actionStart[v]]) {
                    case 1:
                        // A door fires only when flag checked[first param] is set and the held
                        // direction matches the door shape: dirty with 29, confirmed with 4,
                        // fireHeld with 6, alarmSet with 5.
                        if (GameState.checked[MapData.actionParams[MapData.actionStart[v]]]
                                && (dirty && MapData.objectShapes[v] == 29 || confirmed && MapData.objectShapes[v] == 4
                                || fireHeld && MapData.objectShapes[v] == 6 || alarmSet && MapData.objectShapes[v] == 5)) {
                            blocked = false;
                            cursor = -1;
                            always = false;
                            Sound.stopAll();
                            clickable = false;
                            int du = 0;
                            byte sm = MapData.actionParams[MapData.actionStart[v] + 1];
                            // Stores the leave time of the room being left. The index still uses
                            // the old floor and levelIndex.
                            GameState.indexTable[levelIndex + GameState.shortBuffer[floor]] = tickCount;
                            // Only these four second params change floor. Any other value keeps
                            // the floor, and levelIndex is taken from levelBytes[sm] further down
                            // either way.
                            if (floor == 0 && sm == 25) {
                                phase2 = 0;
                                floor = 1;
                                levelIndex = 1;
                                nextStage(floor);
                            } else if (floor == 1 && sm == 24) {
                                phase2 = 1;
                                floor = 0;
                                levelIndex = 12;

                                nextStage(floor);
                            } else if (floor == 1 && sm == 57) {
                                phase2 = 1;
                                floor = 2;
                                levelIndex = 0;

                                nextStage(floor);
                            } else if (floor == 2 && sm == 56) {
                                levelIndex = 14;
                                phase2 = 2;
                                floor = 1;

                                nextStage(floor);
                            }
                            if (floor == 2) {
                                // Runs on every door use that ends on floor 2. It re-enables that
                                // floor's slot range from scratchBytes.
                                int slot = GameState.scratchBytes[floor];
                                int index = 0;
                                for (; slot < GameState.scratchBytes[floor + 1]; slot++, index++) {
                                    GameState.enabled[GameState.scratchBytes[floor] + index] = true;
                                    GameState.flagBytes[index] = 0;
                                }
                            }
                            if (floor == 0 && sm == 13 && GameState.flagBytes[GameState.extraBytes[7]] != 5) {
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
                                setState((byte) 12);
                                clickable = true;
                                firstVisit = false;
                            } else if (floor == 2 && sm == 67 && actionCounters[13] == -1) {
                                if (bossX == -1 || bossY == -1) {
                                    bossTargetX = bossX = GameState.shortTable[levelIndex] / 2;
                                    bossY = 81;
                                    bossTargetY = 81;
                                }
                                beginAction((byte) 13);
                                endingShown = true;
                                closePagePair(67);
                            }
                            // From here on, levelIndex and every room lookup refer to the room
                            // being entered.
                            levelIndex = GameState.levelBytes[sm];
                            targetCount = GameState.extraBytes[levelIndex + 1] - GameState.extraBytes[levelIndex];
                            // Six draw slots. The first targetCount + 3 keep their own index and
                            // the rest are -1. For example, targetCount 2 gives 0,1,2,3,4,-1.
                            for (int n = 0; n < 6; n++)
                                drawOrder[n] = n >= targetCount + 2 + 1 ? -1 : n;

                            // Ticks since the last visit to this room, or 0 if it was never
                            // entered.
                            du = GameState.indexTable[levelIndex + GameState.shortBuffer[floor]] != 0 ? tickCount
                                    - GameState.indexTable[levelIndex + GameState.shortBuffer[floor]]
                                    : 0;
                            // With du == 0 the range is 0..0, so nothing is restored on a first
                            // visit. Otherwise the room's limits and scores are reset from
                            // intCounts and intOffsets.
                            for (int slot = du != 0 ? GameState.extraBytes[levelIndex] : 0; slot < (du != 0
                                    ? GameState.extraBytes[levelIndex + 1]
                                    : 0); slot++) {
                                GameState.intLimits[slot] = GameState.intCounts[slot];
                                GameState.intScores[slot] = GameState.intOffsets[slot];
                            }

                            int idx = 0;
                            // heldIds, heldCounts and animFrame3 hold 3 entries. A room's
                            // extraBytes range must therefore not exceed 3 slots.
                            for (int k = GameState.extraBytes[levelIndex]; k < GameState.extraBytes[levelIndex + 1]; k++, idx++) {
                                // Slots with a state above 3 keep their state and held values.
                                if (GameState.flagBytes[k] > 3)
                                    continue;
                                GameState.flagBytes[k] = 0;
                                animFrame3[idx] = 0;
                                heldIds[idx] = GameState.intLimits[k];
                                heldCounts[idx] = GameState.intScores[k];
                            }

                            if (floor == 1)
                                resetPageStates();
                            targetX = GameState.slotCodes[sm];
                            posY = GameState.levels[sm];

                            // Room label is "R" plus floor*100 + room. For example, floor 1 and
                            // levelIndex 4 give "R205".
                            elevatorMessage = "R" + ((floor + 1) * 100 + levelIndex + 1);

                            // A zero entry time marks the first visit. Only then is the room label
                            // laid out and shown (eventType 1).
                            if (GameState.indexTable[levelIndex + GameState.shortBuffer[floor]] == 0) {
                                eventType = 1;
                                blinkTime = tickCount + 25;
                                int length = elevatorMessage.length();
                                // The glyph buffers are reused while the label length stays the
                                // same.
                                if (labelGlyphs == null || labelGlyphs.length != length) {
                                    labelGlyphs = new byte[length];
                                    labelOffsets = new int[length];
                                }
                                frameCount = MapData.layoutText(MapData.font, MapData.glyphs, elevatorMessage, labelGlyphs,
                                        labelOffsets);
                                // Room 105 is floor 0, levelIndex 4. Its first visit starts action
                                // 0 instead of the label blink.
                                if ((floor + 1) * 100 + levelIndex + 1 == 105) {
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
                            GameState.indexTable[levelIndex + GameState.shortBuffer[floor]] = tickCount;
                            clearTrap();
                            autoAdvanceTime = tickCount - 1;
                            deadlineTick = tickCount - 1;
                            updateCamera(true);
                            if (needsSaveHint) {
                                needsSaveHint = false;
                                messageTimer = 60;
                                setState((byte) 12);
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
        targetX = max(20 - offset, min(targetX, GameState.shortTable[levelIndex] - 20 + offset));
        // calculating offsets for game field
        setSlotBounds();
        MapData.redraw(31, false);
        //calculating draw positions
        computeDrawPosition();
    }

    /**
     * Scans all rows, but only columns within 2 of the player's column, for an object of tile type
     * 9 and kind 3. It returns the cell value, not the object id; callers map it through
     * objectIds[mode]. rect is x, y, width, height.
     */
    private final int findHitIndex(int level, int mode, int rect[], boolean returnIndex) {
        int startCol = max(targetX / MapData.tileWidths[floor] - 2, 0);
        int endCol = min(targetX / MapData.tileWidths[floor] + 2,
                GameState.shortTable[level] / MapData.tileWidths[floor]);
        for (int row = 0; row < MapData.rowCounts[floor]; row++) {
            for (int col = startCol; col < endCol; col++) {
                byte cellVal = 0;
                // -1 marks an empty cell.
                if ((cellVal = MapData.cellGrid[mode][col + GameState.levelColumnOffsets[level] + row * MapData.rowStrides[floor]]) == -1)
                    continue;
                byte tileType = MapData.tileTypes[mode][cellVal];
                short objId2 = MapData.objectIds[mode][cellVal];
                if (tileType != 9 || MapData.objectKinds[objId2] != 3)
                    continue;
                byte shapeType2 = MapData.objectShapes[objId2];
                int localY = row * MapData.tileHeights[floor] +
                        (MapData.objectOffsetsY[objId2]) - MapData.shapeAnchorsY[shapeType2];
                int localX = col * MapData.tileWidths[floor] +
                        (MapData.objectOffsetsX[objId2]) - MapData.shapeAnchorsX[shapeType2];
                // кадр, по которому проверяется попадание
                int frame = MapData.frameStart[MapData.shapeAnims[shapeType2]] + (returnIndex ? 1 : 0);
                // Once checked[18] is set, shape 9 is tested with the first frame of its third
                // animation.
                if (shapeType2 == 9 && GameState.checked[18]) {
                    frame = MapData.frameStart[MapData.shapeAnims[shapeType2] + 2];
                }

                // The frame must lie before the next shape's frames, so a shape with a single
                // frame never reports a trigger. Overlap uses >=, so touching edges count as a
                // hit.
                if (frame < MapData.frameStart[MapData.shapeAnims[shapeType2 + 1]]
                        && localX + MapData.frameX[frame] + MapData.frameWidths[frame] >= rect[0]
                        && rect[0] + rect[2] >= localX + MapData.frameX[frame]
                        && localY + MapData.frameY[frame] + MapData.frameHeights[frame] >= rect[1]
                        && rect[1] + rect[3] >= localY + MapData.frameY[frame]) {
                    // The cursor is set to the horizontal centre and top of the frame before the
                    // tested one. For example, frameX 4 and width 10 give localX + 9.
                    curX = localX + MapData.frameX[frame - 1] + (MapData.frameWidths[frame - 1] >> 1);
                    curY = localY + MapData.frameY[frame - 1];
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
            short objectId = MapData.objectIds[floor << 1][cursor];
            for (int n = MapData.actionStart[objectId]; n < MapData.actionStart[objectId + 1]; n++) {
                switch (MapData.actionTypes[n]) {
                    case 1:
                        byte index = GameState.levelBytes[MapData.actionParams[MapData.actionStart[objectId] + 1]];

                        if (objectId == 105 && !GameState.checked[20]) {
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
                                String str1 = "Дверь от Комнаты " + ((floor + 1) * 100 + index + 1);
                                loadPageText(str1);
                            }
                        }
                        idleMessage = true;
                        break;
                    case 4:
                        // Only the first action of the list reads the items. The loop walks every
                        // param of the object from the first one and stops at the first item
                        // handleFoundItem accepts. The do-while reads at least one param.
                        if (n == MapData.actionStart[objectId]) {
                            int offset = 0;
                            do {
                                byte itemId;
                                if ((itemId = MapData.actionParams[MapData.actionStart[objectId] + offset]) != -1
                                        && GameState.typeCodes[itemId] == 9) {
                                    messageTimer = 60;
                                    setState((byte) 12);
                                    showMessage("Анна, \"408-562?\"", 16, 0);
                                    idleMessage = true;
                                }
                                if (handleFoundItem(itemId)) {
                                    idleMessage = true;
                                    break;
                                }
                                offset++;
                            } while (MapData.actionStart[objectId] + offset < MapData.actionStart[objectId + 1]);
                        }
                        break;
                    case 6:
                        loadPageText(GameState.hints[MapData.actionParams[n]]);
                        // Once the matching flag is set, this line replaces the hint just loaded.
                        if (objectId == 8 && GameState.flags[1] || objectId == 16 && GameState.flags[2] || objectId == 18
                                && GameState.flags[3]) {
                            loadPageText("Анна, \"Теперь всё на своём месте.\"");
                        }
                        idleMessage = true;
                        break;
                    case 8:
                        idleMessage = true;
                        // The param is a flag index. Its action runs only while that flag is
                        // clear, and a set flag shows "nothing here".
                        if (!GameState.flags[MapData.actionParams[n]]) {
                            switch (MapData.actionParams[n]) {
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
                                    GameState.useCounts[11]++;
                                    GameState.flags[11] = true;
                                    break;
                                case 4: // '\004'
                                    lastHitTime = tickCount;
                                    if (!GameState.checked[18]) {
                                        messageTimer = 60;
                                        setState((byte) 12);
                                        showMessage("Анна, \"Чёрт возьми! Шкаф сдвигается!\"\nКомната 112 открыта!", 16, 0);

                                    }

                                    GameState.useCounts[MapData.actionParams[n]]++;
                                    // Records a tick 40 ahead of now.
                                    cursorY2 = 40;
                                    cursorY2 += tickCount;
                                    openPagePair(18);
                                    GameState.flags[4] = true;
                                    break;

                                // The use count gives the staged outcome: tries 1 and 2 show a
                                // retry text, try 3 gives item 22, and try 4 gives item 28 and
                                // sets the flag. The continue statements move on to the next
                                // action and skip the outer break, with idleMessage already true.
                                case 12:
                                    GameState.useCounts[MapData.actionParams[n]]++;
                                    if (GameState.useCounts[MapData.actionParams[n]] < 3) {
                                        loadPageText("Закрыто! Попытайтесь снова!");
                                        continue;
                                    }
                                    if (GameState.useCounts[MapData.actionParams[n]] == 3) {
                                        handleFoundItem((byte) 22);
                                        continue;
                                    }
                                    if (GameState.useCounts[MapData.actionParams[n]] == 4) {
                                        handleFoundItem((byte) 28);
                                        GameState.flags[12] = true;
                                    }
                                    continue;
                                // Tries 1 and 2 show a retry text, try 3 gives item 15, and the
                                // flag is set from try 4 on.
                                case 14:
                                    GameState.useCounts[MapData.actionParams[n]]++;
                                    if (GameState.useCounts[MapData.actionParams[n]] < 3) {
                                        loadPageText("Здесь, кажется, что-то есть! Попробуйте ещё раз!");
                                        continue;
                                    }
                                    if (GameState.useCounts[MapData.actionParams[n]] == 3) {
                                        handleFoundItem((byte) 15);
                                        continue;
                                    }
                                    GameState.flags[14] = true;
                                    continue;
                                case 0: // '\0'
                                    // Param 0 always ends with "nothing here".
                                    idleMessage = false;
                                    break;

                                case 15: // '\017'
                                    // The first use gives item 34 and the second gives item 32 and
                                    // sets the flag. Later uses do nothing more.
                                    GameState.useCounts[MapData.actionParams[n]]++;
                                    if (GameState.useCounts[MapData.actionParams[n]] == 1) {
                                        handleFoundItem((byte) 34);
                                        continue;
                                    }
                                    if (GameState.useCounts[MapData.actionParams[n]] == 2) {
                                        handleFoundItem((byte) 32);
                                        GameState.flags[15] = true;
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

}
