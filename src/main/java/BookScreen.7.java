public final class BookScreen implements Screen {
    private ScreenRouter host;
    private static int offsetX;
    private static boolean flipped;
    private boolean busy;
    private boolean dirty;
    private boolean alarmSet;
    private boolean buttonDown;
    private boolean hashKey;
    private boolean finished;
    private int messageTimer;
    private int idleTicks;
    private int tickCount;
    private byte state;
    private int baseTick;
    private byte subState;
    private byte[] actionCounters;
    private int chapter;
    private String statusText;
    private static int cursorY;
    private int animFrame;
    private int eventType;
    private int blinkTime;
    private static int frameCount;
    private static boolean[] hitFlags = new boolean[3];
    private static int[] hitCounters = new int[3];
    private static byte[] hitTypes = new byte[3];
    private boolean facingRight;
    private int targetX;
    private int posY;
    private byte mapIndex;
    private int doorX;
    private int doorY;
    private int cameraX;
    private static int[] buttonRect = new int[4];
    private byte[] slots;
    private int slotCount;
    private int matchIndex;
    private int currentIndex;
    private int currentOffset;
    private byte comboCount;
    private int bounceSpeed;
    private int bounceHeight;
    private byte bounceState;
    private int heldX;
    private int curX;
    private int curY;
    private boolean busy2;

    // A positive item type means the item is still uncollected; it is negated once picked up.
    private boolean handleFoundItem(byte item) {
        boolean found = false;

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
                setState((byte) 12);
                showMessage("Анна, \"Некоторые страницы отсутствуют.\"", 16,
                        0);
            }

            // Register pages do not take a slot. Type 25 sets chapter 3 and type 24 chapter 2,
            // then the selection jumps to the slot holding the type 4 item.
            if (GameData.itemTypes[item] == 25 || GameData.itemTypes[item] == 24) {
                chapter = (GameData.itemTypes[item] == 25) ? 3 : 2;
                bounceState = item;
                heldX = spriteForTile(26);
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
                heldX = spriteForTile(26);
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
                    heldX = spriteForTile(GameData.itemTypes[item]);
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
                    // one becomes the held item.
                    if (bounceState != -1) {
                        slots[slotCount - 1] = bounceState;
                    }

                    bounceState = item;
                    heldX = spriteForTile(GameData.itemTypes[item]);
                    bounceSpeed = curX - cameraX;
                    bounceHeight = curY;

                    slots[slotCount] = item;
                    matchIndex = slotCount;
                    currentIndex = matchIndex << 5;
                    slotCount++;

                    GameData.itemTypes[item] = (byte) (-GameData.itemTypes[item]);
                }
            } else {
                if (bounceState != -1) {
                    slots[slotCount - 1] = bounceState;
                }

                bounceState = item;
                heldX = spriteForTile(GameData.itemTypes[item]);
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
        return found;
    }

    private void setSlotBounds() {
        // A box 20 wide and 8 high, centred horizontally on targetX, starting 3 above posY.
        buttonRect[0] = (targetX - 10);
        buttonRect[1] = (posY - 3);
        buttonRect[2] = 20;
        buttonRect[3] = 8;
    }

    private void computeDrawPosition() {
        short frame = Sprites.frameIds[Sprites.animStarts[31] + Sprites.animFrames[31]];
        // The frame offset is mirrored about targetX when facingRight, so the point stays on the
        // same side of the sprite in both directions.
        doorX = targetX + (facingRight
                ? (Sprites.anchorX[31] - Sprites.frameOffsetX[frame])
                : (Sprites.frameOffsetX[frame] - Sprites.anchorX[31]));
        doorY = posY + Sprites.frameOffsetY[frame]
                - Sprites.anchorY[31];
    }

    private static void openPagePair(int i) {
        // Both pages of a pair always open and close together; only opening plays a sound.
        SoundManager.play(2, false);
        GameData.activeStates[i] = true;
        GameData.activeStates[GameData.pairedIndex[i]] = true;
    }

    private static void closePagePair(int i) {
        GameData.activeStates[i] = false;
        GameData.activeStates[GameData.pairedIndex[i]] = false;
    }

    private void beginAction(byte newSubState) {
        // The counter is set to 0 after resetFlags and before the state change, so it is no longer
        // -1 and the action cannot be started again.
        resetFlags();

        subState = newSubState;
        actionCounters[subState] = 0;
        baseTick = tickCount;
        setState((byte) 6);
    }

    private void resetPageStates() {
        // The count is this map's item range in mapItemOffsets; the hit arrays hold 3 entries, so
        // a map with more items would overrun them.
        for (int i = 0; i < GameData.mapItemOffsets[mapIndex + 1]
                - GameData.mapItemOffsets[mapIndex]; i++) {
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
}
