public final class BookScreen implements Screen {
    private ScreenRouter host;
    public static BitmapFont bigFont;
    private static final int LINE_HEIGHT;
    private static int sharedCount;
    private static boolean globalFlag;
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
    private static boolean sharedFlag = false;
    private int messageTimer;
    private int cursorY2;
    private int tickCount;
    private byte state;
    private byte nextState;
    private int startTick;
    private int cursorPos;
    private byte subState;
    private byte[] actionCounters;
    private int auxValue;
    private static final int CONFIG_VALUE;
    private boolean exitRequested;
    private String[] itemNames;
    private int chapter;
    private int lineCount;
    private int checkpoint;
    private int lineCount2;
    private int leftBoundary;
    private int scrollX;
    private int page;
    private int choice;
    private int scrollY;
    private int cameraMode;
    private boolean messageShown;
    private int offsetSpeed;
    private int dialogTimer;
    private static int sharedTimer;
    private static int[] heldCounts = new int[3];
    private static int[] animFrame3 = new int[3];
    private static int MOVE_STEP = 5;
    private int phase;
    private int energy;
    private int auxCounter;
    private int deadlineTick;
    private int baseX;
    private byte mapIndex;
    private int cameraX;
    private static int bossX = -1;
    private byte[] slots;
    private int slotCount;
    private int matchIndex;
    private int currentIndex;
    private boolean holding;

    /**
     * Runs one tick of the screen by dispatching on state. The one-shot input flags are cleared
     * only at the end, so every handler in the tick, including updateFrame, sees a press exactly
     * once. dirty and confirmed are not cleared here; handleInput clears them itself.
     */
    public final void update() {
        switch (state) {
        case 0:
            // Intro scroll. dirty scrolls back 4 per tick, confirmed scrolls forward 4, and
            // otherwise it advances 1 per tick. offsetSpeed runs between 0 and LINE_HEIGHT, and
            // each wrap moves page by one within 0..lineCount2-1.
            tickCount++;
            if (dirty) {
                if (page > 0) {
                    offsetSpeed += 4;
                }
                if (offsetSpeed >= LINE_HEIGHT) {
                    offsetSpeed = 0;
                    page--;
                }
            } else if (confirmed) {
                if (page < lineCount2 - 1) {
                    offsetSpeed -= 4;
                }
                if (offsetSpeed <= 0) {
                    offsetSpeed = LINE_HEIGHT;
                    page++;
                }
            } else if (page < lineCount2 - 1) {
                offsetSpeed--;
                if (offsetSpeed <= 0) {
                    offsetSpeed = LINE_HEIGHT;
                    page++;
                }
            }
            // Ends the intro on confirm or on reaching the last page. The opening message is then
            // shown for 50 ticks in state 12.
            if (confirmPressed || (page == lineCount2 - 1)) {
                dialogTimer = tickCount + 25;
                this.setState((byte) 1);
                messageTimer = 50;
                setState((byte) 12);
                showMessage("Анна, \"Где я?\n Я должна выяснить это, для начала поищу какие-нибудь ключи от комнат и вещи.\"",
                            16, 0);
            }
            break;

        case 1:
            tickCount++;
            updateCamera(false);
            updateFrame();

            if (tickCount >= cursorY2) {
                messageShown = false;
            }
            if (messageTimer > 0) {
                messageShown = true;
            }
            break;

        case 3:
            tickCount++;
            updateArrival();
            break;

        case 4:
            cursorPos++;
            updateCamera(false);
            updateStage();
            break;

        case 5:
            updateCamera(false);
            adjustCursor();
            break;

        case 6:
            tickCount++;

            switch (subState) {
            case 0:
                resetFlags();
                switch (actionCounters[subState]) {
                case 0:
                    // Simulates input during the first ticks after startTick: dirty and alarmSet
                    // for 3 ticks, then alarmSet alone until tick 10. After that the group's first
                    // object is set to state 1.
                    if (tickCount - startTick < 3) {
                        dirty = true;
                        alarmSet = true;
                    } else if (tickCount - startTick < 10) {
                        alarmSet = true;
                    } else {
                        LevelData.objectStates[LevelData.groupStart[mapIndex]] = 1;
                        advanceStep();
                    }
                    break;
                case 1:
                    smoothOffset(max(LevelData.objectPos[LevelData.groupStart[mapIndex]] - 50, 0));
                    if (LevelData.objectStates[LevelData.groupStart[mapIndex]] == 2) {
                        advanceStep();
                    }
                    break;
                case 2:
                    messageTimer = 60;
                    setState((byte) 12);
                    showMessage("Анна, \"Ай!\"", 16, 0);
                    advanceStep();
                    break;
                case 3:
                    messageShown = false;
                    // Waits until tickCount is more than 10 past cursorPos before moving on, so
                    // the cleared message stays hidden for that gap.
                    if (tickCount - cursorPos > 10) {
                        advanceStep();
                    }
                    break;
                case 4:
                    messageTimer = 60;
                    setState((byte) 12);
                    showMessage(
                            "Освободите себя от зла, используйте ловушку СЕЙЧАС или Вы умрёте!",
                            16, 0);
                    advanceStep();
                    break;
                case 5:
                    messageTimer = 60;
                    setState((byte) 12);
                    showMessage("Нажмите 5, чтобы освободиться от врага.",
                            16, 0);
                    advanceStep();
                    break;
                case 6:
                    messageShown = false;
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
                    setState((byte) 12);
                    showMessage(
                            "Перемещайтесь по списку предметов с помощью * или #.",
                            -1, -1);
                    advanceStep();
                    break;
                case 9:
                    messageTimer = 60;
                    setState((byte) 12);
                    showMessage("Нажмите 0, чтобы выбрать ловушку против зла.",
                            -1, -1);
                    tickCount++;
                    advanceStep();
                    break;
                case 10:
                    messageShown = false;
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
                            LevelData.typeCodes[25] = (byte) (-LevelData.typeCodes[25]);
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
                        setState((byte) 12);
                        showMessage(
                                "Ловушка Падающие кольца упадёт с потолка, через некоторое время после установки.",
                                -1, -1);
                        advanceStep();
                    }
                    break;
                case 13:
                    messageShown = false;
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
                    if (LevelData.objectStates[LevelData.groupStart[mapIndex]] == 5) {
                        advanceStep();
                    }
                    break;
                case 15:
                    updateCamera(false);
                    if (tickCount - cursorPos > 4) {
                        messageTimer = 60;
                        setState((byte) 12);
                        showMessage(
                                "Вы можете использовать, только одну ловушку за раз.",
                                -1, -1);
                        advanceStep();
                    }
                    break;
                case 16:
                    messageShown = false;
                    setState((byte) 1);
                    break;
                default:
                    break;
                }
                break;

            case 1:
                resetFlags();
                switch (actionCounters[subState]) {
                case 0:
                    if (tickCount - startTick < 2) {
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
                    int dx = baseX - 30;
                    if (abs(dx - cameraX) < 3) {
                        advanceStep();
                    }
                    bossX -= (dx - cameraX) / 3;

                    smoothOffset(dx);
                    break;
                }
                case 2:
                    messageTimer = 60;
                    setState((byte) 12);
                    showMessage(
                            "Анна, \"Эй, девочка! Подскажи, как мне выбраться отсюда?\"",
                            16, 0);
                    advanceStep();
                    break;
                case 3:
                    messageShown = false;
                    if (tickCount - cursorPos > 10) {
                        advanceStep();
                    }
                    break;
                // Moves 4 or 2 per tick depending on the parity of Sprites.offsets[38]. It
                // advances when bossX minus frameCounts[38] exceeds 128.
                case 4:
                    Sprites.activate(38, false);
                    bossX += (Sprites.offsets[38] % 2 == 0 ? 4 : 2);

                    if (bossX - Sprites.frameCounts[38] > 128) {
                        advanceStep();
                    }
                    break;
                case 5:
                    messageShown = false;
                    if (tickCount - cursorPos > 20) {
                        bossX = -1;
                        setState((byte) 1);
                        subState = -1;
                    }
                    break;
                default:
                    setState((byte) 1);
                    break;
                }
                break;

            case 2:
                runCutscene2();
                break;
            case 3:
                runCutscene3();
                break;
            case 4:
                runGhostDialogue();
                break;
            case 5:
                runCutscene5();
                break;
            case 6:
                runCrowdDialogue();
                break;
            case 7:
                runAnnaDialogue();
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
                    setState((byte) 12);
                    showMessage("Маленькая Анна, \"Зло, оживай!\"", 27, 1);
                    advanceStep();
                    break;
                case 2:
                    messageShown = false;
                    Sprites.activate(39, false);
                    if (tickCount - cursorPos > 20) {
                        advanceStep();
                    }
                    break;
                case 3:
                    // restore every object of the current group to its starting state and position
                    for (byte b = 0; b < LevelData.groupStart[mapIndex + 1] - LevelData.groupStart[mapIndex]; b++) {
                        LevelData.objectStates[LevelData.groupStart[mapIndex] + b] = 1;
                        LevelData.objectPos[LevelData.groupStart[mapIndex] + b] = LevelData.objectStartPos[LevelData.groupStart[mapIndex] + b];
                    }
                    // animFrame3 is static, so this reset is shared by every instance.
                    for (int i = 0; i < animFrame3.length; i++) {
                        animFrame3[i] = 0;
                    }
                    setState((byte) 1);
                    break;
                default:
                    break;
                }
                break;

            case 9:
                runCutscene9();
                break;
            case 10:
            case 11:
                runDoorDialogue();
                break;
            case 12:
                runCutscene12();
                break;
            case 13:
                runFinalDialogue();
                break;
            case 14:
                runCutscene14();
                break;
            // Unknown sub-states fall back to state 1. messageShown is kept true only while a
            // message timer is still running.
            default:
                messageShown = (messageTimer > 0);
                setState((byte) 1);
                break;
            }
            updateFrame();
            break;

        case 7:
            handleInput();
            break;

        case 9:
            updateMenu();
            break;
        case 10:
            scrollRows();
            break;
        case 11:
            holdRows();
            break;
        case 12:
            messageTimer--;
            // Holds the message while the timer is still non-negative and either at least 50 or
            // confirm is not pressed. Starting from 60, confirm can close it only after 11 ticks
            // (timer 49), and it closes on its own after 61 ticks. Starting from 50, confirm works
            // from the first tick.
            if (messageTimer >= 0 && (messageTimer >= 50 || !confirmPressed)) {
                break;
            }
            messageTimer = 0;
            messageShown = false;
            // Returning to state 7 would reopen the pause input handler, so the message hands over
            // to the cutscene state 6 instead.
            if (nextState == 7) {
                nextState = 6;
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
        if (dirty && choice > 0) {
            choice--;
        }

        else if (confirmed && choice < 1) {
            choice++;
        }

        if (actionPressed || confirmPressed) {
            switch (choice) {
            case 0:
                phase = 0;
                deadlineTick = tickCount + 30;
                energy = 100;
                setState((byte) 1);
                break;

            case 1:
                host.state2 = 0;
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
            if (LevelData.typeCodes[56] >= 0
                    || LevelData.typeCodes[57] >= 0 || LevelData.typeCodes[58] >= 0
                    || LevelData.typeCodes[59] >= 0 || LevelData.typeCodes[60] >= 0) {
                SoundManager.play(4, true);

            } else {
                SoundManager.play(1, true);
            }
        }
        tickCount++;
        if (page < lineCount2 - 1) {

            // scrolls on even ticks only
            if ((tickCount % 2) << 1 == 0) {
                offsetSpeed--;
            }
            if (offsetSpeed <= 0) {
                offsetSpeed = LINE_HEIGHT;
                page++;
            }
        }
        // Reaching the last page hands over to holdRows in state 11.
        if (page == lineCount2 - 1) {
            setState((byte) 11);
        }
    }

    private void holdRows() {
        tickCount++;
        // Stops one row earlier than scrollRows, at lineCount2 - 2. Only confirm leaves this
        // state, switching to screen 3.
        if (page < (lineCount2 - 2)) {
            offsetSpeed--;
            if (offsetSpeed <= 0) {
                offsetSpeed = LINE_HEIGHT;
                page++;
            }
        }

        if (confirmPressed) {
            SoundManager.stopAll();
            host.state2 = 0;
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
                if (choice > 0) {
                    choice--;
                }
            } else if (confirmed) {
                confirmed = false;
                if (choice < 2) {
                    choice++;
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
            switch (choice) {
            case 0:
                // Resuming into state 7 would reopen this same menu, so state 1 is used instead.
                if (nextState == 7) {
                    nextState = 1;
                }

                // scrollRows picks its sound only on the exact tick 15 past cursorPos. A resume
                // after that point would otherwise leave the credits silent, so the same sound
                // choice is repeated here.
                if (nextState == 10 && cursorPos > 15) {
                    if (LevelData.typeCodes[56] >= 0
                            || LevelData.typeCodes[57] >= 0 || LevelData.typeCodes[58] >= 0
                            || LevelData.typeCodes[59] >= 0 || LevelData.typeCodes[60] >= 0) {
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
                host.state2 = 1;
                host.setScreen((byte) 5);
                return;
            // Unlike the other entries this one breaks instead of returning, but nothing follows
            // the switch, so the effect is the same.
            case 2:
                setState((byte) 1);
                SoundManager.stopAll();
                if (SoundManager.isEnabled()) {
                    SoundManager.play(0, false);
                }
                host.state2 = 1;
                stopSounds();
                break;
            }
        }
    }
}
