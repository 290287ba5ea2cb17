public final class BookScreen implements Screen {

    private ScreenRouter host;
    public static BitmapFont bigFont;
    public static BitmapFont smallFont;
    private static int lineHeight;
    private static int offsetX;
    private static int offsetY;
    private static boolean flipped;

    private boolean actionPressed;

    private boolean dirty;

    private boolean alarmSet;

    private boolean fireHeld;

    private boolean confirmPressed;

    private boolean finished;

    private static boolean paused = false;

    private int messageTimer;

    private int cursorY2;

    private int tickCount;

    private byte state;

    private byte nextState;

    private int cursorPos;

    private byte subState;

    private int autoAdvanceTime;

    private String caption;
    private int captionColor;

    private int captionX;

    private boolean exitRequested;
    private static byte[] labelGlyphs = null;
    private static int[] labelOffsets = null;

    private String[] choices;
    private String[] itemNames;
    private int lineCount;

    private int checkpoint;

    private int menuIndex;

    private int scrollX;

    private int scrollY;

    private static int cursorX;

    private static int cursorY;

    private int animFrame;

    private boolean actionPending;

    private int eventType;

    private int blinkTime;

    private boolean endingShown;

    private static String elevatorMessage;

    private static int frameCount;

    /**
     * Indexed by object slot within the room; drawScene indexes these with every object of the
     * room, so a room must hold at most 3 objects.
     */
    private static boolean[] hitFlags = new boolean[3];

    private static int[] hitCounters = new int[3];

    private static int lastLevel;

    private static int[] heldCounts = new int[3];

    private static boolean[] facingLeft = new boolean[3];

    private static int[] animFrame3 = new int[3];

    /**
     * Not final; it sets both the ride speed and the ride length (128 / MOVE_STEP ticks) in
     * drawTransition and updateArrival.
     */
    private static int MOVE_STEP = 5;

    private int phase;

    private boolean facingRight;

    private int energy;

    private int baseX;

    private int deadlineTick;

    private int targetX;

    private int posY;

    private int lastX;

    private int digitBase;

    private int letterBase;

    private byte mapIndex;

    private byte floor;

    private byte phase2;

    private int doorX;
    private int doorY;

    private int animCounter;

    private int cameraX;

    private static int[] buttonRect = new int[4];

    private static int bossX = -1;
    private static int bossY = -1;

    private static byte alarmLevel;

    private int bounceSpeed;
    private int bounceHeight;

    private byte bounceState;

    private int heldX;

    private int dogBlinkStart;

    private int eventTick;
    private boolean busy2;

    private int actionType;

    private int endTime;

    private boolean animating;

    private int activateTick;

    private int itemX;

    private int itemY;

    private int itemWidth;

    private int itemHeight;

    /**
     * Entries below lastLevel are object slots; lastLevel is the player, lastLevel + 1 is the item
     * effect, any other value is the boss, and -1 ends the list early.
     */
    private int[] drawOrder;
    private static boolean pendingBottom;
    private boolean resumeDisabled;
    /**
     * Horizontal offsets for the reveal rows of overlay 1, divided by 5 when drawn: 100 gives 20
     * px. Rows past the last entry are drawn unshifted.
     */
    private final int[] wobbleTable = {100, 77, 22, -26, -40, -18, 15, 30, 17, -9, -25, -17, 5};

    /**
     * Panel height is checkpoint text lines, grown to fit the chosen icon plus 5 px.
     */
    private void drawItemList(ImageGraphics gfx) {

        // Stays -1 if scrollY is not 0..2, which puts the icon x at 127.
        short i = -1;
        int i1 = lineHeight * checkpoint + 4;
        if (scrollX != -1) {

            if (scrollY == 0) {

                i = Sprites.imageWidth[scrollX];
                i1 = max(lineHeight * checkpoint + 4, Sprites.imageHeight[scrollX] + 5);

            } else
                if (scrollY == 1) {

                i = (short) Sprites.altIconWidth[scrollX];
                i1 = max(lineHeight * checkpoint + 4, Sprites.altIconHeight[scrollX] + 5);

            } else
                if (scrollY == 2) {

                i = Sprites.extraIconWidth[scrollX];
                i1 = max(lineHeight * checkpoint + 4, Sprites.extraIconHeight[scrollX] + 5);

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
            smallFont.drawAligned(gfx, 4, 20 + j1 * lineHeight, itemNames[l], (byte) 0);
        }
    }

    private static void drawCursor(ImageGraphics g, boolean flag) {

        g.setColorValue(0x071511);
        g.fillRect(14, 30, 100, 67);
        g.setColorValue(0x6a5a39);

        if (flag) {
            // flag adds a title strip of lineHeight + 2 px directly above the panel.
            g.fillRect(14, 30 - lineHeight - 2, 100, lineHeight + 2);

            g.drawRect(14, 30 - lineHeight - 2, 100, lineHeight + 2);
        }
        g.drawRect(14, 30, 100, 67);
    }

    private void drawShaft(ImageGraphics gfx) {

        gfx.setColorValue(0x071511);
        gfx.fillRect(0, 0, 128, 128);

        gfx.drawImage(12, -Sprites.imageWidth[12] + 30, 128 - Sprites.imageHeight[12] - 4);

        gfx.drawImage(13, 98, 128 - Sprites.imageHeight[12] - 4);

        boolean flag = true;
        // Tiles run from floorMargin to 128 minus it. Every other tile is shifted 1 px down and
        // the rest 1 px up.
        for (int k = Sprites.floorMargin[floor]; k < 128 - Sprites.floorMargin[floor]; k += Sprites.imageWidth[14]) {

            gfx.drawImage(14, k, 128 - Sprites.imageHeight[12] + (flag ? 1 : -1));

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

        int i = options.length;

        int j1 = 35 + (lineHeight - 1) * menuIndex + 2;
        // Repaints the scene once under the menu, then clears the request so later frames skip the
        // full redraw.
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
        for (int y = j1 - 1; y < j1 - 1 + lineHeight - 1; y++) {
            gfx.setColorValue(l);
            gfx.fillRect(15, y, 99, 1);
            l += 0x060606;
        }

        for (int i1 = 0; i1 < i; i1++) {
            smallFont.drawAligned(gfx, 64, 35 + (lineHeight - 1) * i1, options[i1], (byte) 1);
        }

        String s = "Выбрать";
        smallFont.drawAligned(gfx, 16, 87 - lineHeight, s, (byte) 0);
        gfx.drawImage(19, 18 + smallFont.measureChars(s.toCharArray()), 87 - Sprites.imageHeight[19] - 2);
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

        for (int i = 0; i < RoomData.bufferA[floor]; i++) {
            if (RoomData.indexTable[RoomData.shortBuffer[floor] + i] != 0) {

                // Room coordinates are shrunk 20:1 for the minimap; x 400 becomes 20 px.
                int j = cursorX + 19 + RoomData.lookupShorts[RoomData.shortBuffer[floor] + i] / 20;
                int k = cursorY + 55 + RoomData.altShorts[RoomData.shortBuffer[floor] + i];

                gfx.setColorValue(0xffffff);

                gfx.drawRect(j, k, RoomData.shortTable[i] / 20, 5);

                for (int l = RoomData.byteTable[i]; l < RoomData.byteTable[i + 1]; l++) {

                    byte byte0 = Sprites.itemSlot[Sprites.objectItem[RoomData.shortCodes[l]]];
                    short word0 = RoomData.slotCodes[byte0];

                    // Marks whose slot is checked are drawn blue, the rest red.
                    gfx.setColorValue(RoomData.checked[byte0] ? 0xff : 0xff0000);

                    switch (Sprites.objectKind[RoomData.shortCodes[l]]) {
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
                            gfx.drawLine(j + RoomData.shortTable[i] / 20, k + 1, j + RoomData.shortTable[i] / 20, k + 4);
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
        gfx.fillCircle((19 + ((RoomData.lookupShorts[RoomData.shortBuffer[floor] + mapIndex]) + targetX) / 20) + cursorX - 2, 55 + RoomData.altShorts[RoomData.shortBuffer[floor] + mapIndex] + cursorY, 3, 3, 0, 360);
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

            for (int i = 0; i < RoomData.objectStart[mapIndex + 1] - RoomData.objectStart[mapIndex]; i++) { // Рисуем эллипсы под объектами
                if (RoomData.objectType[RoomData.objectStart[mapIndex] + i] == 5) {
                    continue;
                }

                // On floor 1, objects not yet hit, or hit with a counter of 0, get a wider shadow
                // that moves with facing.
                if ((floor == 1) && (!hitFlags[i] || (hitFlags[i] && hitCounters[i] == 0))) {
                    gfx.fillCircle((RoomData.intLimits[RoomData.objectStart[mapIndex] + i] - Sprites.animWidth[36] / 2) - cameraX + (facingLeft[i] ? -18 : 5), RoomData.intScores[RoomData.objectStart[mapIndex] + i] - 4, 55, buttonRect[3], 0, 360);
                } else {
                    gfx.fillCircle((RoomData.intLimits[RoomData.objectStart[mapIndex] + i] - Sprites.animWidth[36] / 2) - cameraX + (facingLeft[i] ? 5 : 5), RoomData.intScores[RoomData.objectStart[mapIndex] + i] - 2, 35, buttonRect[3], 0, 360);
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
                int l = Sprites.animFrameStart[36] - Sprites.animFrameStart[35];

                if (floor == 1) {
                    if (hitFlags[k]) {
                        if (hitCounters[k] == l - 1) {
                            drawRoomObject(gfx, drawOrder[j]);
                        } else if (RoomData.objectType[RoomData.objectStart[mapIndex] + k] != 5 && RoomData.objectType[RoomData.objectStart[mapIndex] + k] != 4) {
                            Sprites.drawAnimationFrame(gfx, 35, hitCounters[k], RoomData.intLimits[RoomData.objectStart[mapIndex] + k] - cameraX, RoomData.intScores[RoomData.objectStart[mapIndex] + k], facingLeft[k] ? 0 : 1, false);
                        }
                    } else if (RoomData.objectType[RoomData.objectStart[mapIndex] + k] != 5 && RoomData.objectType[RoomData.objectStart[mapIndex] + k] != 4) {
                        Sprites.drawAnimationFrame(gfx, 35, hitCounters[k], RoomData.intLimits[RoomData.objectStart[mapIndex] + k] - cameraX, RoomData.intScores[RoomData.objectStart[mapIndex] + k], facingLeft[k] ? 0 : 1, false);
                    }
                } else {
                    drawRoomObject(gfx, drawOrder[j]);
                }
            } else if (drawOrder[j] == lastLevel) {
                drawPlayerSprite(gfx, false);

                if (bounceState != -1) {

                    gfx.resetClip();
                    gfx.drawImage(heldX, bounceSpeed - Sprites.imageWidth[heldX] / 2, bounceHeight);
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
                                Sprites.clipRect[2] = Sprites.animWidth[2];
                                Sprites.clipRect[3] = (Sprites.animHeight[2] / 4) + 20;
                                Sprites.drawAnimation(gfx, 2, itemX - cameraX, itemY, 0, true);
                                gfx.resetClip();

                                break;
                        }

                    }
                }
            } else {
                if ((floor == 2) && (mapIndex == 5) && (state != 6 || subState != 13) && (state != 12) && (state != 10)) { // 3-ий этаж, шестая комната
                    drawBoss(gfx);
                }
            }
        }

        // The text box is hidden while a caption bar is showing, after autoAdvanceTime has passed,
        // or in state 12.
        if (captionX <= 0 && autoAdvanceTime >= tickCount && state != 12) {

            gfx.resetClip();
            gfx.setColorValue(0x586059);

            gfx.fillRect(0, 0, 128, 2 + lineHeight * lineCount);

            for (int i1 = 0; i1 < lineCount; i1++) {

                smallFont.drawAligned(gfx, 64, 1 + i1 * lineHeight, choices[i1], (byte) 1);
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
                        if (l1 + j1 < wobbleTable.length) {
                            Sprites.drawClipped(gfx, 5, 64 + wobbleTable[l1 + j1] / 5, 44, (byte) 1, Sprites.clipRect, frameCount, labelOffsets, labelGlyphs);
                        } else {
                            Sprites.drawClipped(gfx, 5, 64, 44, (byte) 1, Sprites.clipRect, frameCount, labelOffsets, labelGlyphs);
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
        if (pendingBottom) {

            drawEnemies(gfx);
            pendingBottom = false;
        }

        if (busy2) {
            gfx.resetClip();

            gfx.setColorValue(0x071511);
            gfx.fillRect(0, 100, 128, 128);
        }

        gfx.resetClip();

        if (energy > 65) {
            gfx.drawImage(16, 2, 128 - Sprites.imageHeight[16]);
        } else if (energy > 30) {
            gfx.drawImage(17, 2, 128 - Sprites.imageHeight[16]);
        } else {
            gfx.drawImage(18, 2, 128 - Sprites.imageHeight[16]);
        }

        // Shows the bottom energy% of the bar. With a 40 px image and energy 50, it draws from y
        // 108 with a source shift of -20. The multiply comes before the divide so small energies
        // still round to whole pixels.
        gfx.drawImageTransformed(25,
                22,
                128 - Sprites.imageHeight[25] * energy / 100,
                Sprites.imageWidth[20],
                Sprites.imageHeight[25],
                0,
                -(Sprites.imageHeight[25] - Sprites.imageHeight[25] * energy / 100),
                0); // Полоса энергии
        drawInventory(gfx);
    }

    private void drawRoomObject(ImageGraphics gfx, int i) {
        int j = RoomData.objectStart[mapIndex] + i;

        switch (RoomData.objectType[j]) {
            case 1: // '\001'
            case 0: // '\0'
                Sprites.drawAnimationFrame(gfx, 36, animFrame3[i], RoomData.intLimits[j] - cameraX, RoomData.intScores[j], facingLeft[i] ? 0 : 1, false);
                return;

            case 2: // '\002'
                Sprites.drawAnimationFrame(gfx, 34, animFrame3[i], RoomData.intLimits[j] - cameraX, RoomData.intScores[j], facingLeft[i] ? 0 : 1, false);
                return;

            case 3: // '\003'
                Sprites.drawAnimationFrame(gfx, 37, animFrame3[i], RoomData.intLimits[j] - cameraX, RoomData.intScores[j], facingLeft[i] ? 0 : 1, false);
                return;

            case 4: // '\004'
                // Type 4 objects are drawn only on odd ticks, so they flicker at half the frame
                // rate.
                if (tickCount % 2 == 1) {
                    Sprites.drawAnimationFrame(gfx, 36, animFrame3[i], RoomData.intLimits[j] - cameraX, RoomData.intScores[j], facingLeft[i] ? 0 : 1, false);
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

                // Reduces to deadlineTick < tickCount or an even tick: before deadlineTick the
                // sprite blinks on alternate ticks.
                if (deadlineTick < tickCount || (deadlineTick < tickCount || tickCount % 2 == 0)) {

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

                            Sprites.drawAnimationFrame(gfx, 21, abs((facingRight ? -7 : 0) + Sprites.currentFrame[21]), doorX - cameraX + (flag ? 3 : 0), doorY - 5, facingRight ? 1 : 0, flag);
                        } else {
                            Sprites.drawAnimationFrame(gfx, 21, abs((facingRight ? -7 : 0) + Sprites.currentFrame[21]), doorX - cameraX + (flag ? 3 : 0), doorY, facingRight ? 1 : 0, flag);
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
            setState((byte) 1);

            if (floor == 2) { // Прибытие на последний, 3-ий этаж

                messageTimer = 40;

                setState((byte) 12);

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
            g.drawImage(74, 98 - Sprites.imageWidth[74], 25);

            Sprites.drawAnimationFrame(g, 22, tickCount % 5 != 0 ? 4 : 3, 10, 10, 0, false);
            Sprites.drawAnimationFrame(g, 22, tickCount % 5 != 0 ? 4 : 3, 64, 10, 0, false);
            Sprites.drawAnimationFrame(g, 22, tickCount % 5 != 0 ? 4 : 3, 118, 10, 0, false);
            g.drawImage(75, 5, 40);

            int k = 0;
            // The facing flag and the ±12 offset of animation 20 both follow the ride direction
            // (phase2 < floor means moving right), so they must change together.
            Sprites.drawAnimation(g, 31, digitBase, letterBase, phase2 >= floor ? 1 : 0, false);
            Sprites.drawAnimation(g, 20, digitBase + (phase2 < floor ? 12 : -12), letterBase - 28, phase2 >= floor ? 1 : 0, false);

            k = 60 + Sprites.animWidth[30];

            // Steps rise 16 px per column and overlap by 2 px. The fill under each one covers the
            // background down to the bottom edge.
            for (int l = 90; k < 128 + Sprites.animWidth[30]; l -= 16) {
                g.fillRect(k - Sprites.animWidth[30], l, Sprites.animWidth[30], 128 - l);

                Sprites.drawAnimation(g, 30, k, l, 1, false);
                k += Sprites.animWidth[30] - 2;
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
}
