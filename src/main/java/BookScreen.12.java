/**
 * Game screen: pause menu, dialogue and text pages, inventory strip,
 * scrolling background and the tile map.
 */
public final class BookScreen implements Screen {

    private ScreenRouter midlet;

    public static BitmapFont font;
    public static BitmapFont smallFont;

    private static final int LINE_INTERVAL;
    private static int offsetX;
    private static int offsetY;
    private static boolean rye2;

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
    private static boolean reverse = false;
    private int tick;
    private byte state;
    private int s8;
    private byte[] triggerStates;
    private int toggleTick;
    private int pulseTick;
    private int position;
    private int oldP;
    private String[] ssa;
    private int arrLim;
    private int firstLine;
    private int d2;
    private int offsetYEnd;
    private int stageEvent;
    private int aCount;
    private boolean part3BossAlive;
    private static int frameId;
    private int energy;
    private int dragX;
    private int EY;
    private byte mapId;
    private byte palAn;
    private int cameraX;
    private static int s_AX = -1;
    private static int s_aY = -1;
    private byte[] actionTimes;
    private int cacheSize;
    private int currentAct;
    private byte ant;
    private boolean wLkr;
    private int eid;
    private static int[] eX = new int[5];
    private static int[] eY = new int[5];
    private static int[] eSX = new int[5];
    private static int[] eSY = new int[5];
    private static boolean atked;
    private static boolean stance;

    /**
     * Fills the whole 128x128 screen, then draws the two menu entries with the selection markers
     * around entry d2, which must be 0 or 1 because it indexes o.
     */
    private void drawPauseMenu(Renderer c) {
        c.setColor(464145);
        c.fillRect(0, 0, 128, 128);

        //Char
        font.drawStringAligned(c, 64, 64 - Sprites.heights[5] - 5, "G", (byte) 1);

        c.drawSprite(20, 14, 64 - Sprites.heights[20]);
        c.drawSpriteTransformed(20, 114 - Sprites.widths[20], 64 - Sprites.heights[20], 1);
        c.drawSprite(75, 27, 47);
        c.drawSprite(75, 89, 27);

        String[] o = {"\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c",
                "\u0412 \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
        // Entries are spaced LINE_INTERVAL - 1 pixels apart, one pixel tighter than the text
        // pages.
        for (int i = 0; i < o.length; i++) {
            smallFont.drawStringAligned(c, 64, 70 + (LINE_INTERVAL - 1) * i, o[i], (byte) 1);
        }

        //Selected
        c.drawSprite(19, 64 + smallFont.stringWidth(o[d2]) / 2 + 5, 73 + d2 * (LINE_INTERVAL - 1));
        // The markers sit 5 px outside each end of the selected string, so they move with the
        // string's width. The left one is also shifted by the sprite's own width.
        c.drawSpriteTransformed(19, 64 - smallFont.stringWidth(o[d2]) / 2 - 5 - Sprites.widths[19], 73 + d2 * (LINE_INTERVAL - 1), 1);

        String back = "\u041d\u0430\u0437\u0430\u0434";
        String ok = "\u041f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c";
        // Soft key labels sit one pixel above the bottom edge. The first is placed at x 2, the
        // second is drawn with alignment 2 at x 126.
        smallFont.drawString(c, 2, 128 - smallFont.spacing - 1, ok);
        smallFont.drawStringAligned(c, 126, 128 - smallFont.spacing - 1, back, (byte) 2);
    }

    /**
     * Draws nothing until 20 ticks after s8, then 10 ticks of stripes, then the framed two-line
     * text. s8 is also written by the stance code in drawMap, so both share this timer.
     */
    private void drawDialogue(Renderer c) {

        int flashDt = tick - s8;
        if (flashDt <= 20) return; //Wait 20 ticks, then draw the striped transition for 10 ticks

        if ((flashDt > 20) && (flashDt <= 30)) {
            c.setColor(0);
            // 13 bands start 10 px apart, and each is flashDt - 20 px tall. At flashDt 30 they are
            // 10 px each and cover 130 px, more than the full screen.
            for (int i = 0; i < 13; i++) {
                c.fillRect(0, i * 10, 128, flashDt - 20);
            }
            return;
        }

        int w;
        c.setColor(464145);
        c.fillRect(0, 0, 128, 128);

        // True only when all five codes 56 to 60 are negative; that selects sprite 7 instead of 8.
        boolean achievement = (GameData.typeCodes[56] < 0)
                && (GameData.typeCodes[57] < 0)
                && (GameData.typeCodes[58] < 0)
                && (GameData.typeCodes[59] < 0)
                && (GameData.typeCodes[60] < 0);
        if (!achievement) {
            w = 8;
            c.drawSprite(w, (128 - Sprites.widths[w]) / 2, 5);
        } else {
            w = 7;
            c.drawSprite(w, (128 - Sprites.widths[w]) / 2, 5);
        }

        //Header
        Sprites.drawFrame(c, 7, 64, 5 + Sprites.frameHeights[7], 0, false);

        c.drawSprite(22, (128 - Sprites.widths[21]) / 2, 10);

        // The clip stays set when this method returns.
        c.setClip(16, 31, 100, 67);

        // Shows at most two lines starting at firstLine, and fewer if arrLim is reached first.
        // offsetYEnd scrolls them vertically.
        for (int i = firstLine, h = 0; i < arrLim && h < 2; i++, h++) {
            smallFont.drawStringAligned(c, 64, 108 - (LINE_INTERVAL << 1) + 1 + h * LINE_INTERVAL + offsetYEnd, ssa[i], (byte) 1);
        }
    }

    /**
     * The shaft background is drawn first so the text box and frame cover it.
     */
    private void drawTextPage(Renderer c) {

        drawShaft(c);

        c.setColor(464145);
        c.fillRect(14, 30, 100, 40);

        //Header
        Sprites.drawFrame(c, 7, 64, 5 + Sprites.frameHeights[7], 0, false);

        c.drawSprite(21, (128 - Sprites.widths[21]) / 2, 10);

        c.setColor(6969913);
        c.drawRect(14, 30, 100, 40);

        c.setClip(14, 30, 100, 40);

        // Row count is 40 / spacing - 1; with spacing 8 that gives 4 rows inside the 40 px box.
        for (int i = firstLine, h = 0; i < arrLim && h < 40 / smallFont.spacing - 1; i++, h++) {
            smallFont.drawString(c, 16, 31 + h * LINE_INTERVAL + offsetYEnd, ssa[i]);
        }
    }

    /**
     * Inventory strip: each slot is 32 px wide and currentAct is the strip's scroll offset in
     * pixels.
     */
    private void mInv(Renderer c) {
        int base = 128 - (Sprites.heights[25] + Sprites.heights[19]) / 2;
        c.setClip(36, 100, 96, 30);

        // Starts one slot before the current one so a slot sliding in from the left is drawn. For
        // example, currentAct 96 gives slot 3, so drawing starts at slot 2.
        int i = (currentAct / 32);
        if (i != 0) i--;

        int j = 0;
        // When ant is not -1, the last cache entry is left out of the strip.
        int limit = (ant == -1) ? cacheSize : cacheSize - 1;

        // At most four slots are drawn per frame.
        for (; i < limit && j <= 3; i++, j++) {
            // Negative entries are empty slots and are not drawn.
            if (actionTimes[i] >= 0) {
                // Item type codes are stored negated in typeCodes, so the sign is flipped before
                // lookup.
                int type = -GameData.typeCodes[actionTimes[i]];
                int sId = getSpriteId(type);
                // Slot i is centred at 84 + 32*i - currentAct; with currentAct 64, slot 2 is
                // centred at 84.
                c.drawSprite(sId, 84 - Sprites.widths[sId] / 2 + (i << 5) - currentAct, 104);
            }
        }

        c.resetClip();

        //arr
        c.drawSprite(19, 65, base);
        c.drawSpriteTransformed(19, 95, base, 1);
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
        if (state == 6 && k != -6 && k != -7) {
            return;
        }
        switch (k) {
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

    /**
     * Clears only the four direction flags; fire, soft keys, star, pound and zero stay set as far
     * as this method goes.
     */
    public final void handleKey(final int k) {
        switch (k) {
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
     * Sprite 88 is tiled from offsetX across the width; when bg32Id is 2, sprite 89 is drawn at
     * the same spacing, which uses the width of 88.
     */
    private void drawBackground(Renderer c, byte bg32Id) {

        //Bg32
        for (int i = offsetX; i < 128; i += Sprites.widths[88]) {
            c.drawSprite((bg32Id != 2) ? 88 : 89, i, 75 - Sprites.heights[88]);
            byte palette = palAn;
        }

        //Bg16
        final boolean savRev = rye2;
        // The second row steps by the width of sprite 14 from offsetY. Its y alternates between 76
        // and 74 per tile. rye2 is restored afterwards so every frame starts with the same phase.
        for (int i = offsetY; i < 128; i += Sprites.widths[14]) {
            c.drawSprite(14, i, 75 + ((rye2) ? 1 : -1));
            rye2 = !rye2;
        }
        rye2 = savRev;
    }

    /**
     * Draws every visible tile column of the current map and runs the per-object triggers and
     * movement found among them, so drawing also changes game state.
     */
    private void drawMap(Renderer c) {

        // Visible columns get a 2-tile margin each side, clamped to 0 and to the map width. With
        // cameraX 100 and 16 px tiles, this covers columns 4 up to 16.
        int firstTile = Math.max(cameraX / Sprites.tileWidths[palAn] - 2, 0);
        int maxTile = Math.min((cameraX + 128) / Sprites.tileWidths[palAn] + 2, GameData.shortTable[mapId] / Sprites.tileWidths[palAn]);

        for (int y = 0; y < Sprites.rowCounts[palAn]; y++) {
            for (int x = firstTile; x < maxTile; x++) {
                // Tile maps for palAn sit at even indices. Each map is offset by
                // shortValues[mapId] columns within a row of rowStrides entries. -1 marks an empty
                // cell.
                final byte index = Sprites.tileMaps[palAn << 1][(x + GameData.shortValues[mapId]) + (y * Sprites.rowStrides[palAn])];
                if (index == -1) {
                    continue;
                }
                final byte tType = Sprites.tileTypes[palAn << 1][index];
                final short tId = Sprites.tileIds[palAn << 1][index];

                c.resetClip();

                // Type 9 cells are objects resolved through the action table; any other type is
                // drawn directly at its grid position with no tile offsets.
                if (tType == 9) {

                    if ((wLkr) && !(wLkr && Sprites.shownTiles[tId])) {
                        continue;
                    }

                    // A tile's actions run from actionStarts[tId] to actionStarts[tId + 1], so
                    // that array needs one entry past the last tile id. An empty range gives
                    // action -1.
                    final int delta = Sprites.actionStarts[tId];
                    final byte action = (delta < Sprites.actionStarts[tId + 1]) ? Sprites.actionTypes[Sprites.actionStarts[tId]] : -1;

                    switch (action) {
                        case -1:
                        case 0:
                        case 4:
                            // Tiles 56 and 57 skip this block and reach the stance or swinging
                            // code below.
                            if ((tId != 56) && (tId != 57)) {
                                // Tile 84 is never drawn. It only queues one action per palAn and
                                // mapId pair while the matching triggerStates entry is -1, setting
                                // s_AX to its screen x and s_aY to 81.
                                if (tId == 84) {
                                    if ((palAn == 0) && (mapId == 11) && (triggerStates[1] == -1)) {
                                        s_AX = x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX;
                                        s_aY = 81;
                                        queueAction((byte) 1);
                                        continue;
                                    }
                                    if ((palAn == 1) && (mapId == 0) && (triggerStates[3] == -1)) {
                                        s_AX = x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX;
                                        s_aY = 81;
                                        // Action 3 is queued only once the centre of the object's
                                        // animation has moved right of the screen's left edge.
                                        if (x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[Sprites.objectIds[tId]] / 2 > 0) {
                                            queueAction((byte) 3);
                                            aCount = -1;
                                            part3BossAlive = true;
                                        }
                                        continue;
                                    }
                                    if ((palAn == 2) && (mapId == 1) && (triggerStates[6] == -1)) {
                                        s_AX = x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX;
                                        s_aY = 81;
                                        queueAction((byte) 6);
                                        aCount = -1;
                                        part3BossAlive = true;
                                        continue;
                                    }
                                    if ((palAn == 1) && (mapId == 13) && (triggerStates[4] == -1)) {
                                        s_AX = x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX;
                                        s_aY = 81;
                                        Sprites.currentFrames[38] = 0;
                                        queueAction((byte) 4);
                                        aCount = -1;
                                        part3BossAlive = true;
                                    }
                                    continue;
                                }
                                if (Sprites.objectIds[tId] == 28) {
                                    Sprites.drawFrame(c, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.animate(28, false);
                                    continue;
                                }
                                Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                                continue;
                            }

                            //Stance
                            c.setColor(6969913);
                            // Stance objects apply only in palAn 2, map 4, and only while
                            // stageEvent is not 1 or tick is past aCount. Elsewhere tiles 56 and
                            // 57 swing.
                            if ((palAn == 2) && (mapId == 4) && ((stageEvent != 1) || (tick > aCount))) {
                                // With flag 13 set, the object hangs still on its line and takes
                                // no part in movement.
                                if (GameData.flags[13]) {
                                    c.drawLine(x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                                    continue;
                                }
                                // While state is 1 and atked is set, energy drops once every 10
                                // ticks.
                                if ((state == 1) && atked && ((stageEvent != 1) || (tick > aCount)) && (tick % 10 == 0)) {
                                    energy--;
                                }
                                // -1 marks a free slot. A new one starts at the tile's screen x
                                // with jitter ScreenRouter.random(8) - 4. While close to EY, it
                                // moves a fifth of the way toward dragX - cameraX each frame plus
                                // that jitter; at 20 with target 50 that is +6.
                                if (eX[eid] == -1) {
                                    eX[eid] = x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX;
                                    eSX[eid] = ScreenRouter.random(8) - 4;
                                } else if (EY - eY[eid] < 5) {
                                    //Speed
                                    eX[eid] += (dragX - cameraX - eX[eid]) / 5 + eSX[eid];
                                    eX[eid] = maxOf(0, eX[eid]);
                                }
                                // The fall start time goes into s8, the same field drawDialogue
                                // times from.
                                if (eY[eid] == -1) {
                                    eY[eid] = y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId];
                                    eSY[eid] = 0;
                                    s8 = tick;
                                }
                                if ((EY - eY[eid] >= 5) && !atked) {
                                    // Falls tick - s8 pixels per frame, so the speed grows by one
                                    // each tick.
                                    eY[eid] += tick - s8;
                                    stance = true;
                                } else {
                                    if (!atked) {
                                        triggerEvent(0);
                                    }
                                    // Once near EY or attacked, it closes half the gap to EY + 2
                                    // each frame.
                                    eY[eid] += ((EY + 2 - eY[eid]) / 2) + eSY[eid];
                                }
                                if (atked) {
                                    stance = true;
                                }
                                Sprites.animate(19, false);
                                // Slots are used round-robin over all five; each stance tile drawn
                                // takes the next slot, so slot order follows draw order.
                                eid++;
                                if (eid > (eX.length - 1)) {
                                    eid = 0;
                                }
                                continue;
                            }

                            // Hanging object swinging back and forth
                            c.setColor(6969913);
                            // tick % 20 folded at 10 gives a triangle wave 0..10..0; minus 5
                            // swings -5..5 over 20 ticks. At tick 13 the offset is 20 - 13 - 5 =
                            // 2.
                            c.drawLine(
                                    x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX,
                                    0,
                                    x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + ((tick % 20 < 10) ? tick % 20 : 20 - tick % 20) - 5,
                                    y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                            Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + ((tick % 20 < 10) ? tick % 20 : 20 - tick % 20) - 5, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                            continue;

                        case 1: {
                            final byte param = Sprites.actionParams[Sprites.actionStarts[tId]];
                            if (Sprites.objectIds[tId] == 29) {
                                // Checked objects of kind 29 cycle two frames timed from
                                // pulseTick; unchecked ones show frame 0.
                                Sprites.drawFrame(c, Sprites.objectIds[tId], (GameData.checked[param]) ? cycleFrame(2, tick - pulseTick) : 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                continue;
                            }
                            if (Sprites.objectIds[tId] == 4) {
                                Sprites.drawFrame(c, Sprites.objectIds[tId], (GameData.checked[param]) ? Sprites.currentFrames[4] : 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                continue;
                            }
                            Sprites.drawFrame(c, Sprites.objectIds[tId], (GameData.checked[param]) ? 1 : 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                            continue;
                        }

                        case 7:
                            Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                            // Hitbox is inset 4 px left and 3 px top; its size is sprite 59 minus
                            // 8 wide and minus 3 tall.
                            Sprites.hitBox[0] = x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] + 4 - cameraX;
                            Sprites.hitBox[1] = y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId] + 3;
                            Sprites.hitBox[2] = Sprites.widths[59] - 8;
                            Sprites.hitBox[3] = Sprites.heights[59] - 3;

                            // Only the horizontal band is tested, with the drag point taken 5 px
                            // right of dragX.
                            if ((dragX - cameraX + 5 > Sprites.hitBox[0]) && (dragX - cameraX + 5 < Sprites.hitBox[0] + Sprites.hitBox[2])) {
                                draw2(c, true);
                            }
                            c.resetClip();
                            continue;

                        case 8:
                            final byte fId = Sprites.actionParams[Sprites.actionStarts[tId]];
                            switch (fId) {
                                case 0:
                                    Sprites.drawFrame(c, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.animate(28, false);
                                    c.resetClip();
                                    // scratchBytes[0] of 1 draws one marker at the left, 2 draws
                                    // one at each side, and any other value draws none.
                                    switch (GameData.scratchBytes[fId]) {
                                        case 1:
                                            break;
                                        case 2:
                                            c.drawSprite(67, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] - Sprites.widths[67], y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId] - Sprites.heights[67] + 1);
                                            break;
                                        default:
                                            continue;
                                    }
                                    c.drawSprite(67, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId] - Sprites.heights[67] + 1);
                                    continue;
                                case 1:
                                case 2:
                                case 3:
                                case 9:
                                case 11:
                                    Sprites.drawFrame(c, Sprites.objectIds[tId], (GameData.flags[fId]) ? 1 : 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 4:
                                    Sprites.drawFrame(c, Sprites.objectIds[tId], (GameData.scratchBytes[fId] != 0) ? cycleFrame(Sprites.frameCounts[9] - 1, tick - toggleTick) : 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                // With flag 5 clear, this breaks out to the plain draw below; with
                                // it set, the tile is hidden.
                                case 5:
                                    if (!GameData.flags[5]) {
                                        break;
                                    }
                                    continue;
                                case 7:
                                    Sprites.drawFrame(c, Sprites.objectIds[tId], Sprites.currentFrames[28], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                    Sprites.animate(28, false);
                                    if (GameData.scratchBytes[fId] == 1) {
                                        c.drawSprite(47, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] / 2 - Sprites.widths[47] / 2, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId] - Sprites.heights[47]);
                                    }
                                    continue;
                                case 8:
                                    c.setColor(6969913);
                                    // This swing has no -5 shift, so it moves 0..10 px to the
                                    // right only.
                                    c.drawLine(x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + ((tick % 20 < 10) ? tick % 20 : 20 - tick % 20), y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                                    Sprites.drawFrame(c, Sprites.objectIds[tId], GameData.scratchBytes[fId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + ((tick % 20 < 10) ? tick % 20 : 20 - tick % 20), y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 13:
                                    c.setRgbColor(65, 65, 53);
                                    if (GameData.scratchBytes[13] == 1) {
                                        c.drawLine(x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, 0, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                                    }
                                    Sprites.drawFrame(c, Sprites.objectIds[tId], GameData.scratchBytes[fId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId], 0, false);
                                    continue;
                                case 15:
                                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                                    if (!GameData.flags[15]) {
                                        c.drawSprite(47, x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX + Sprites.animWidths[28] / 2 - Sprites.widths[47] / 2, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId] - Sprites.heights[47]);
                                    }
                                    continue;
                                default:
                                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                                    continue;
                            }
                            // Reached only from fId 5; every other fId case continues.
                            break;

                        default:
                            break;
                    }
                    Sprites.drawTile(c, Sprites.objectTypes[tId], Sprites.objectIds[tId], x * Sprites.tileWidths[palAn] + Sprites.tileOffsetX[tId] - cameraX, y * Sprites.tileHeights[palAn] + Sprites.tileOffsetY[tId]);
                } else {
                    Sprites.drawTile(c, tType, tId, x * Sprites.tileWidths[palAn] - cameraX, y * Sprites.tileHeights[palAn]);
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
        // The stage is loaded first. The flag range is then taken from results at palAn and palAn
        // + 1, using palAn's value after loading.
        Sprites.loadStage(stage);
        // set flags for the new map
        int index = GameData.results[palAn];
        int slot = 0;
        while (index < GameData.results[palAn + 1]) {
            // Slot k mirrors enabled[results[palAn] + k]: disabled entries get 5 and enabled ones
            // 0.
            if (!GameData.enabled[GameData.results[palAn] + slot]) {
                GameData.flagBytes[slot] = 5;
            } else {
                GameData.flagBytes[slot] = 0;
            }
            index++;
            slot++;
        }
        resetFlags();

        // State 3 is set last, after all flags are in place.
        setState((byte) 3);
    }

}
