public final class BookScreen implements Screen {

    private ScreenRouter host;
    public static BitmapFont bigFont;
    public static BitmapFont smallFont;
    private static final int lineHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean flipped;
    private boolean actionPressed;
    private boolean busy;
    private boolean dirty;
    private boolean confirmed;
    private boolean alarmSet;
    private boolean fireHeld;
    private boolean touchHeld;
    private boolean buttonDown;
    private boolean hashKey;
    private boolean softKey;
    private int messageTimer;
    private int tickCount;
    private byte state;
    private int baseTick;
    private int cursorPos;
    private byte subState;
    private byte[] actionCounters;
    private int motionState;
    private String[] itemNames;
    private int checkpoint;
    private int firstLine;
    private int lineTimer;
    private int charIndex;
    private int textLeft;
    private int textTop;
    private int scrollX;
    private int scrollY;
    private boolean clickable;
    private int pageIndex;
    private int pageCount;
    private static int globalCounter;
    private int eventType;
    private int blinkTime;
    private boolean endingShown;
    private static int savedLevel;
    private static boolean[] hitFlags = new boolean[3];
    private static int[] hitCounters = new int[3];
    private static byte[] hitTypes = new byte[3];
    private static int lastLevel;
    private static int[] heldCounts = new int[3];
    private static int stageCount;
    private static int MOVE_STEP = 5;
    private int phase;
    private boolean facingRight;
    private int energy;
    private int baseX;
    private int targetX;
    private int posY;
    private int lastX;
    private int lastY;
    private byte mapIndex;
    private byte floor;
    private byte nextRoom;
    private int animCounter;
    private int cameraX;
    /**
     * -1 means no boss position. The key scene sets bossX back to -1 once the girl leaves.
     */
    private static int bossX = -1;
    private static int bossY = -1;
    private static boolean alive;
    private int bounceSpeed;
    private int bounceHeight;
    private byte bounceState;
    private int curX;
    private int curY;
    private int dogBlinkStart;
    private boolean blinkOpen;
    private int dogBlinkOpen;
    private int eventTick;
    private boolean busy2;
    private int activateTick;
    private int itemY;
    private int[] drawOrder;
    private boolean guideVisible;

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
                bossX = facingRight ? -Sprites.spriteOffsets[38] : 128 + Sprites.spriteOffsets[38];
                advanceStep();
                return;
            case 2:
                Sprites.setSpriteActive(38, false);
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
                    setState((byte) 12);
                    advanceStep();
                }
                // bossX is screen-relative, so it is shifted against the camera's movement to keep
                // the girl fixed in the world.
                bossX -= ((target - cameraX) / 3);
                smoothOffset(target);
                return;
            case 4:
                messageTimer = 60;
                setState((byte) 12);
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
                    setState((byte) 1);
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
                setState((byte) 12);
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
                setState((byte) 12);
                advanceStep();
                break;
            case 3:
                endingShown = true;
                setState((byte) 1);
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
                setState((byte) 12);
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
                setState((byte) 12);
                advanceStep();
                return;
            case 3:
                setState((byte) 1);
                break;
        }
    }

    private void playDollsScene() {
        switch (actionCounters[subState]) {
            case 0:
                if (tickCount - baseTick > 5) {
                    showMessage("Все куклы движутся к Анне! Уклонитесь от их нападения!", -1, -1);
                    messageTimer = 60;
                    setState((byte) 12);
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
                setState((byte) 12);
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
                setState((byte) 1);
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
                setState((byte) 12);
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
                setState((byte) 12);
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
                setState((byte) 12);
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
                setState((byte) 12);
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
                setState((byte) 12);
                advanceStep();
                return;
            case 9:
                setState((byte) 1);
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
                setState((byte) 12);
                showMessage("Девочка, \"Надейся на лучшее и береги свою жизнь.\"", 27, 1);
                advanceStep();
                return;
            case 2:
                // Leaves the counter at 3, which matches no case, so re-entering this scene does
                // nothing.
                advanceStep();
                setState((byte) 1);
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
            itemNames = smallFont.wrapText(s.toCharArray(), 128 - Sprites.spriteWidths[scrollX] - 4);
        } else if (scrollY == 1) {
            itemNames = smallFont.wrapText(s.toCharArray(), 128 - Sprites.spriteHeights[scrollX] - 4);
        } else if (scrollY == 2) {
            itemNames = smallFont.wrapText(s.toCharArray(), 128 - Sprites.spriteAnchors[scrollX] - 4);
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
        Sprites.setSpriteActive(4, false);
        dogBlinkOpen++;
        if (dogBlinkStart == -1) {
            // Idle frames alternate between 3 and 4 every 6 ticks. A blink starts with a 1 in 100
            // chance per tick.
            Sprites.spriteFrames[21] = 3 + dogBlinkOpen / 6 % 2;
            Sprites.spriteFrames[22] = 3 + dogBlinkOpen / 6 % 2;
            if (ScreenRouter.randomInt(100) < 1) {
                dogBlinkStart = tickCount;
                this.blinkOpen = tickCount % 2 == 0;
            }
        } else {
            if (Sprites.spriteDone[21]) {
                this.dogBlinkStart = -1;
                Sprites.clearSprite(21);
                Sprites.spriteFrames[21] = 3 + dogBlinkOpen / 6 % 2;
            }
            if (Sprites.spriteDone[22]) {
                this.dogBlinkStart = -1;
                Sprites.clearSprite(22);
                Sprites.spriteFrames[22] = 3 + dogBlinkOpen / 6 % 2;
            }

            Sprites.setSpriteActive(21, this.blinkOpen);
            Sprites.setSpriteActive(22, this.blinkOpen);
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
                if (touchHeld) {
                    touchHeld = false;
                    this.baseX += 10;
                    Sprites.setSpriteActive(32, false);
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
                if (Sprites.spriteFrames[33] == 0) {
                    queueAction(1);
                }
                if (Sprites.spriteDone[33]) {
                    selectOption(6);
                    Sprites.spriteDone[33] = false;
                }
                Sprites.setSpriteActive(33, false);
                break;
        }

        // Checked after the phase switch, so running out of energy overrides whatever phase was
        // chosen above.
        if (energy <= 0) {
            selectOption(5);
            motionState = 0;
        }

        if (touchHeld) {
            if (floor != 2 || mapIndex != 5) {
                touchHeld = false;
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
            host.state2 = 1;
            stopSounds();
        }

        if (busy) {
            SoundManager.stopAll();
            this.setState((byte) 7);
        }

        animCounter++;

        updateTrap();
        updateSelection();

        int boosterData = Sprites.spriteTimes[36] - Sprites.spriteTimes[35];
        if (eventType != 1 || blinkTime <= tickCount) {
            if (floor == 1) {
                if (state != 6 && state != 12 || subState != 0
                        || (actionCounters[0] != 0 && actionCounters[0] != 9 && actionCounters[0] != 8) || state != 6
                        || subState != 1 || state != 6 && state != 12 || subState != 4
                        || state != 6 && state != 12 || subState != 7
                        || state != 6 && state != 12 || subState != 6
                        || state != 6 && state != 12 || subState != 3
                        || state != 6 && state != 12 || subState != 13
                        || state != 6 && state != 12 || subState != 9
                        || state != 6 && state != 12 || subState != 10
                        || state != 6 && state != 12 || subState != 11
                        || state != 6 && state != 12 || subState != 13) {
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
            updateBoss(5);
        } else if (floor == 1 && mapIndex == 3 && GameData.checked[30] && GameData.flagBytes[GameData.extraBytes[mapIndex]] != 5) {
            updateBoss(30);
        } else if (floor == 1 && mapIndex == 8 && GameData.checked[42] && GameData.flagBytes[GameData.extraBytes[mapIndex]] != 5 && GameData.flagBytes[GameData.extraBytes[mapIndex] + 1] != 5) {
            // This room updates two bosses. guideVisible is read before the second update.
            updateBoss(43);
            guideVisible = GameData.checked[44];
            updateBoss(44);
        } else if (floor == 2 && mapIndex == 3 && GameData.checked[62] && GameData.flagBytes[GameData.extraBytes[mapIndex]] != 5 && GameData.flagBytes[GameData.extraBytes[mapIndex] + 1] != 5) {
            // Nothing more to do in this room.
        } else if (floor == 2 && mapIndex == 5 && state != 6 && state != 12 && (eventType != 1 || tickCount >= blinkTime)) {
            updateFinalBoss();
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
        offsetX = (-cameraX % Sprites.spriteWidths[88]) - Sprites.spriteWidths[88];
        offsetY = (-cameraX % Sprites.spriteWidths[14]) - Sprites.spriteWidths[14];
        flipped = (cameraX / Sprites.spriteWidths[14]) % 2 == 0;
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
}
