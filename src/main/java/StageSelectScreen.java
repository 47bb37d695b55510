/**
 * Draws and runs a selection screen in one of two layouts, chosen by the static gameMode. One is a
 * carousel of six choices (Level.stage 0 to 5) with stat bars, where choice 5 starts a random
 * roll. The other is a 4 by 3 grid of numbered slots 1 to 12 plus a random cell, each slot showing
 * a time taken from Game.getMenuInt. enter copies gameMode into screenKind, loads that layout's
 * images and pre-renders the static parts into an off-screen background, so paint only adds the
 * moving pieces on top. Each update reads input, advances any random roll, then animates the
 * arrows or the blinking selector. Confirming a carousel choice requests scene 10; confirming an
 * unlocked grid slot stores it in pickedSlot and requests scene 6.
 */
public final class StageSelectScreen implements Scene {

    /**
     * Layout selector that resetSelection copies into screenKind and the constructor hands to
     * Game.pendingScene; a carousel confirm sets it to 1 and the grid's back key sets it to 0.
     */
    public static byte gameMode;
    /**
     * Slot number from 1 to 12 in row-major grid order, set by a grid confirm or on each tick of a
     * grid roll; being static, it keeps its value after the screen ends.
     */
    public static int pickedSlot;

    private byte screenKind;//0=six choices with stat bars, otherwise the numbered grid
    /**
     * While true, handleKeys ignores all input and tickRandomRoll re-rolls on each update until
     * elapsedTicks reaches rollTicks.
     */
    private boolean randomRolling;
    private int rollTicks;
    private int elapsedTicks;
    /**
     * Five rows, one per carousel choice 0 to 4, by seven bar lengths counted in barImage copies;
     * choice 5 has no row, which is why paint skips bars for it.
     */
    private int[][] barHeights;
    /**
     * Horizontal shift of the two arrows, swinging between -3 and 3 under bobArrows.
     */
    private int bobOffset;
    private boolean bobbingOut;
    /**
     * Static, so the grid cursor survives leaving and re-entering the screen; 0 means never set. X
     * sits 2 pixels left of a cell, from gridMinX to gridMaxX in steps of 50, or at randomCellX -
     * 2 on the random cell.
     */
    private static int cursorX;
    /**
     * Y is 50, 110 or 170 for the three grid rows and 230 for the random cell; handleKeys and
     * isGridTouched both rely on these exact values.
     */
    private static int cursorY;
    /**
     * Index into selectorImages, flipped every second frame in the grid layout so the selector
     * blinks.
     */
    private int spriteIndex;
    /**
     * Set just before requesting scene 6, so later paints draw only black.
     */
    private boolean finished;
  
    private javax.microedition.lcdui.Image background;
    private javax.microedition.lcdui.Image barImage;
    private javax.microedition.lcdui.Image arrowImage;
    private javax.microedition.lcdui.Image placeholderImage;
    private javax.microedition.lcdui.Image cellImage;
    private javax.microedition.lcdui.Image[] cursorImages;
    private javax.microedition.lcdui.Image[] selectorImages;
    private javax.microedition.lcdui.Image[] levelImages;
    private ImageList digitFont;
    private ImageList menuIcons;

    /**
     * Per-choice pixel nudge (x, y) of levelImages relative to centerX and y 26, one pair for each
     * of the six carousel choices.
     */
    private static final int[][] selectorOffsets;
    private static final int centerX;
    private static final int arrowLeftX;
    private static final int arrowRightX;
    private static final int gridX;
    private static final int randomCellX;
    private static final int gridMinX;
    private static final int gridMaxX;
    private static final int panelOneX;
    private static final int panelTwoX;
    private static final int barX;
    private static final int barStartX;


    static {
        selectorOffsets = new int[][]{
            {10, 0}, {13, -4}, {7, -12}, {4, -23}, {14, 0}, {25, 20}
        };
        // Centers the 91-pixel-wide choice area; for a 240-pixel view, (240 - 91) >> 1 = 74.
        centerX = (Game.viewWidth - 91) >> 1;
        // Centers a 39-pixel arrow in the left margin: (74 - 39) >> 1 = 17 in the same example.
        // The right arrow starts that many pixels past the choice area's right edge, 74 + 91 + 17
        // = 182.
        arrowLeftX = ((centerX - 39) >> 1);
        arrowRightX = (centerX + 91) + arrowLeftX;
        // Reduces to (viewWidth - 180) >> 1, the left edge of the first grid column, which is 30
        // for a 240-pixel view; columns are 50 pixels apart.
        gridX = (((Game.viewWidth - 60) - 140) + 20) >> 1;
        randomCellX = (Game.viewWidth - 30) >> 1;
        // Cursor positions sit 2 pixels left of and above each cell, so the leftmost cursor X is
        // gridX - 2 and the rightmost is three columns further over.
        gridMinX = gridX - 2;
        gridMaxX = gridMinX + 50 * 3;
        // Two rectangles, 133 by 107 and 107 by 133, are both centered; the 26-pixel size
        // difference gives the 13-pixel offset. Their vertical ranges (169 plus 107, 156 plus 133)
        // also share a center, so together they form a cross.
        panelOneX = ((Game.viewWidth - 133) >> 1);
        panelTwoX = panelOneX + 13;
        // Stat icons are drawn at barX, and the bars start 30 pixels to their right.
        barX = panelTwoX + 3;
        barStartX = (barX + 25) + 5;
    }

    public StageSelectScreen() {      
        // Hands the current layout to Game before the screen is built.
        Game.pendingScene = gameMode;
        enter();
        Game.loadMenu(0, GameUtil.loadTarget, 100);
    }

    /**
     * Scales each stat to a bar length: the five choices' values are shifted by their minimum,
     * divided by an eighth of their range (at least 1), then 1 is added. Example: values from 10
     * to 50 give divisor 5, so 50 becomes 9 and 10 becomes 1. A range under 8 keeps divisor 1, so
     * the length is the raw difference plus 1.
     */
    private void buildHeights() {
        barHeights = new int[5][7];

        byte i = 0;
        while (i < Level.unitStats[0].length) {
            int maxVal = 0;
            int minVal = Integer.MAX_VALUE;
            byte ch = 0;
            while (ch < 5) {
                if (Level.unitStats[ch][i] > maxVal) {
                    maxVal = Level.unitStats[ch][i];
                }
                if (Level.unitStats[ch][i] < minVal) {
                    minVal = Level.unitStats[ch][i];
                }
                ch++;
            }
            int divisor = (maxVal - minVal) / 8;
            if (divisor == 0) {
                divisor = 1;
            }
            byte ch2 = 0;
            while (ch2 < 5) {
                barHeights[ch2][i] = ((Level.unitStats[ch2][i] - minVal) / divisor) + 1;
                ch2++;
            }
            i++;
        }

        // The remaining columns up to seven come from Level.unitLimits, scaled the same way and
        // written after an offset of Level.unitStats.length.
        byte k = 0;
        while (k < 7 - Level.unitStats[0].length) {
            int maxVal = 0;
            int minVal = Integer.MAX_VALUE;
            byte ch = 0;
            while (ch < 5) {
                if (Level.unitLimits[ch][k] > maxVal) {
                    maxVal = Level.unitLimits[ch][k];
                }
                if (Level.unitLimits[ch][k] < minVal) {
                    minVal = Level.unitLimits[ch][k];
                }
                ch++;
            }
            int divisor = (maxVal - minVal) / 8;
            if (divisor == 0) {
                divisor = 1;
            }
            byte ch2 = 0;
            while (ch2 < 5) {
                barHeights[ch2][k + Level.unitStats.length] = ((Level.unitLimits[ch2][k] - minVal) / divisor) + 1;
                ch2++;
            }
            k++;
        }

    }

    /**
     * Order matters: resetSelection sets screenKind, which decides whether heights are built and
     * which images load, and buildBackground draws with the cellImage and digitFont that
     * loadImages provides.
     */
    public final void enter() {
        resetSelection();
        if (screenKind == 0) {
            buildHeights();
        }
        loadImages();
        buildBackground();
    }

    private void resetSelection() {
        if (screenKind != gameMode) {
            screenKind = gameMode;
        }
        bobbingOut = true;
        bobOffset = 0;
        // Zero marks an unset cursor, so the first visit starts on slot 1 while later visits keep
        // the old position.
        if (cursorX == 0) {
            cursorX = gridMinX;
        }
        if (cursorY == 0) {
            cursorY = 50;
        }
        randomRolling = false;
        // Number of updates that a random roll lasts.
        rollTicks = GameUtil.randomInt(10, 20);
        elapsedTicks = 0;
    }

    /**
     * Each layout loads only its own images from the pak, which is closed again before returning;
     * the grid layout gets ten digit images, drawn with '0' as their base character.
     */
    private void loadImages() {
        GameUtil.loadPak("/select.pak");
        if (screenKind != 0) {
            selectorImages = new javax.microedition.lcdui.Image[2];
            digitFont = new ImageList();
            cellImage = GameUtil.getPakImage(33);
            selectorImages[0] = GameUtil.getPakImage(35);
            selectorImages[1] = GameUtil.getPakImage(36);
            placeholderImage = GameUtil.getPakImage(37);
            int i = 0;
            while (i <= 9) {
                digitFont.addImage(GameUtil.getPakImage(i));
                i++;
            }
        } else {
            levelImages = new javax.microedition.lcdui.Image[6];
            cursorImages = new javax.microedition.lcdui.Image[5];
            barImage = GameUtil.getPakImage(14);
            arrowImage = GameUtil.getPakImage(18);
            levelImages[0] = GameUtil.getPakImage(21);
            levelImages[1] = GameUtil.getPakImage(29);
            levelImages[2] = GameUtil.getPakImage(30);
            levelImages[3] = GameUtil.getPakImage(31);
            levelImages[4] = GameUtil.getPakImage(22);
            levelImages[5] = GameUtil.getPakImage(23);
            cursorImages[0] = GameUtil.getPakImage(24);
            cursorImages[1] = GameUtil.getPakImage(26);
            cursorImages[2] = GameUtil.getPakImage(27);
            cursorImages[3] = GameUtil.getPakImage(28);
            cursorImages[4] = GameUtil.getPakImage(25);
        }
        GameUtil.unloadPak();
    }

    /**
     * Renders everything that does not move into one view-sized image, so paint can draw it with a
     * single call.
     */
    private void buildBackground() {
        background = GameUtil.createImage(Game.viewWidth, Game.viewHeight);
        javax.microedition.lcdui.Graphics g = background.getGraphics();
        g.setColor(0);
        GameUtil.loadPak("/select.pak");
        if (screenKind == 0) {
            javax.microedition.lcdui.Image bgTile = GameUtil.getPakImage(19);
            javax.microedition.lcdui.Image logo = GameUtil.getPakImage(20);
            javax.microedition.lcdui.Image[] miniCursors = new javax.microedition.lcdui.Image[7];
            miniCursors[0] = GameUtil.getPakImage(15);
            miniCursors[1] = GameUtil.getPakImage(10);
            miniCursors[2] = GameUtil.getPakImage(16);
            miniCursors[3] = GameUtil.getPakImage(13);
            miniCursors[4] = GameUtil.getPakImage(17);
            // The last two icons are placed after an offset of Level.unitStats.length, matching
            // how buildHeights places the limit columns.
            miniCursors[0 + Level.unitStats.length] = GameUtil.getPakImage(12);
            miniCursors[1 + Level.unitStats.length] = GameUtil.getPakImage(11);
            GameUtil.tileImage(g, bgTile, 0, 0, Game.viewWidth, Game.viewHeight, 0);
            g.drawImage(logo, centerX, 26, 20);
            g.setColor(0xFFFFFF);
            g.drawRect(panelOneX, 169, 133, 107);
            g.drawRect(panelTwoX, 156, 107, 133);
            g.setColor(0xD9D9D9);
            g.fillRect(panelOneX + 1, 170, 132, 106);
            g.fillRect(panelTwoX + 1, 157, 106, 132);
            int i = 0;
            // Seven icons are drawn 16 pixels apart from y 169, one beside each bar row that paint
            // draws from y 174.
            while (i < 7) {
                g.drawImage(miniCursors[i], barX, 169 + (i * 16), 20);
                i++;
            }
        } else {
            javax.microedition.lcdui.Image bgTile = GameUtil.getPakImage(32);
            javax.microedition.lcdui.Image logo = GameUtil.getPakImage(38);
            GameUtil.tileImage(g, bgTile, 0, 0, Game.viewWidth, Game.viewHeight, 0);
            g.drawImage(logo, Game.viewWidth - logo.getWidth() >> 1, 0, 20);
            byte ch = 0;
            while (ch < 4) {
                byte j = 0;
                while (j < 3) {
                    // Slots are numbered row by row: column ch in row j gives j * 4 + ch + 1, so
                    // column 1 of row 2 is slot 10.
                    byte i = (byte) (j * 4 + ch + 1);
                    g.drawImage(cellImage, gridX + (ch * 50), 52 + (j * 60), 20);
                    // The number is centered in its cell using one digit width for slots 1 to 9
                    // and two for slots 10 to 12.
                    GameUtil.drawSpriteText(g, digitFont, '0', 0, new StringBuffer().append(i).toString(),
                            gridX + (ch * 50)
                            + (cellImage.getWidth() - (digitFont.getImageWidth(0) * (i > 9 ? 2 : 1)) >> 1),
                            (52 + (j * 60))
                            + (cellImage.getHeight() - digitFont.getImageHeight(0) >> 1));
                    j++;
                }
                ch++;
            }
            g.drawImage(cellImage, randomCellX, 232, 20);
            g.setColor(0xFF720D);
            g.fillRect(randomCellX + 3, 235, 24, 24);
            // The select pak is closed here so the times can be drawn from a second pak; the
            // unloadPak after the branch then closes that one.
            GameUtil.unloadPak();

            GameUtil.loadPak("/else.pak");
            ImageList digits = new ImageList();
            // Eleven images, one more than the ten digits; ':' is the character code right after
            // '9', and the time text contains it.
            byte j = 32;
            while (j <= 42) {
                digits.addImage(GameUtil.getPakImage(j));
                j++;
            }
            byte i = 0;
            while (i < 4) {
                byte h = 0;
                while (h < 3) {
                    byte playerId = (byte) (h * 4 + i + 1);
                    ImageList digitSet;
                    int px, py;
                    String text;
                    // Values above 59000 show as the cap "59:99". Positive values split into value
                    // / 1000 and the hundreds and tens of value % 1000, each padded to two digits,
                    // so 5070 shows "05:07" and 12345 shows "12:34". A zero value, which
                    // handleKeys treats as locked, draws nothing.
                    if (Game.getMenuInt((int) playerId) > 59000) {
                        digitSet = digits;
                        px = gridX + (i * 50);
                        py = 91 + (h * 60);
                        text = "59:99";
                        GameUtil.drawSpriteText(g, digitSet, '0', 1, text, px, py);
                    } else if (Game.getMenuInt((int) playerId) > 0) {
                        digitSet = digits;
                        px = gridX + (i * 50);
                        py = 91 + (h * 60);
                        int sec = Game.getMenuInt((int) playerId) % 1000 / 10;
                        int min = Game.getMenuInt((int) playerId) / 1000;
                        text = (min > 9 ? new StringBuffer() : new StringBuffer("0")).append(min)
                                .toString()
                                + ":"
                                + (sec > 9 ? new StringBuffer() : new StringBuffer("0")).append(sec)
                                .toString();
                        GameUtil.drawSpriteText(g, digitSet, '0', 1, text, px, py);
                    }
                    h++;
                }
                i++;
            }
        }
        GameUtil.unloadPak();

        // Both layouts get the select and back buttons, whose presses handleKeys checks through
        // Game.isButtonTypePressed.
        GameUtil.loadPak("/menu.pak");
        menuIcons = new ImageList();
        menuIcons.addImage(GameUtil.getPakImage(15));
        menuIcons.addImage(GameUtil.getPakImage(16));
        drawMenuButtons(true, true);
        GameUtil.unloadPak();
    }

    /**
     * Input is read before the roll advances, so a confirm that starts a roll is already counted
     * on the same update.
     */
    public final void update() {
        handleKeys();
        tickRandomRoll();
        if (screenKind == 0) {
            bobArrows();
        } else if (GameUtil.frameCounter % 2 == 0) {
            spriteIndex = (spriteIndex == 0) ? 1 : 0;
        }
    }

    public final void paint(javax.microedition.lcdui.Graphics g) {
        // After a grid choice, the screen paints only black from then on.
        if (finished) {
            Game.clearView(g, 0xFF000000);
            return;
        }

        g.drawImage(background, Game.viewX, Game.viewY, 20);

        if (screenKind == 0) {
            // bobOffset moves the two arrows in opposite directions, so they spread apart and draw
            // together symmetrically.
            GameUtil.drawImageFlipped(g, arrowImage,
                    Game.viewX + arrowLeftX - bobOffset, 39 + Game.viewY, 0);
            GameUtil.drawImageFlipped(g, arrowImage,
                    Game.viewX + arrowRightX + bobOffset, 39 + Game.viewY, 2);

            g.drawImage(levelImages[Level.stage],
                    Game.viewX + centerX + selectorOffsets[Level.stage][0],
                    Game.viewY + 26 + selectorOffsets[Level.stage][1], 20);

            // Choice 5 is the random choice; cursorImages and barHeights hold only five entries,
            // so it gets no cursor image and no bars.
            if (Level.stage != 5) {
                g.drawImage(cursorImages[Level.stage],
                        Game.viewX + (Game.viewWidth - cursorImages[Level.stage].getWidth() >> 1),
                        Game.viewY + 130, 20);

                byte stat = 0;
                while (stat < 7) {
                    byte dot = 0;
                    // Each bar is barHeights copies of barImage placed 9 pixels apart, with one
                    // row per stat, 16 pixels apart.
                    while (dot < barHeights[Level.stage][stat]) {
                        g.drawImage(barImage,
                                Game.viewX + barStartX + (dot * 9),
                                Game.viewY + 174 + (stat * 16), 20);
                        dot++;
                    }
                    stat++;
                }
            }
        } else {
            g.drawImage(selectorImages[spriteIndex],
                    Game.viewX + cursorX, Game.viewY + cursorY, 20);

            // While a roll runs, the random cell shows the slot currently rolled instead of its
            // placeholder.
            if (randomRolling) {
                GameUtil.drawSpriteText(g, digitFont, '0', 0,
                        new StringBuffer().append(pickedSlot).toString(),
                        Game.viewX + randomCellX + (cellImage.getWidth()
                        - (digitFont.getImageWidth(0) * (pickedSlot > 9 ? 2 : 1)) >> 1),
                        Game.viewY + 232 + (cellImage.getHeight() - digitFont.getImageHeight(0) >> 1));
            } else {
                g.drawImage(placeholderImage,
                        Game.viewX + randomCellX + (30 - placeholderImage.getWidth() >> 1),
                        Game.viewY + 232 + (30 - placeholderImage.getHeight() >> 1), 20);
            }
        }
    }

    /**
     * Steps one pixel per update: 0, 1, 2, 3, then down to -3 and back up again, a cycle of 12
     * updates.
     */
    private void bobArrows() {
        if (bobbingOut) {
            bobOffset++;
            if (bobOffset >= 3) {
                bobbingOut = false;
            }
        } else {
            bobOffset--;
            if (bobOffset <= -3) {
                bobbingOut = true;
            }
        }
    }

    /**
     * Counts updates until rollTicks, then finishes with whatever choice or slot the last tick
     * picked.
     */
    private void tickRandomRoll() {
        if (!randomRolling) {
            return;
        }

        byte lastUnlocked = -1;

        if (screenKind == 0) {
            elapsedTicks++;
            if (elapsedTicks >= rollTicks) {
                Game.requestScene(10);
                return;
            }
            // Each tick picks from choices 0 to 3, and swaps in choice 4 when Level.chance(3)
            // passes and menu value 12 is nonzero, the same condition that makes choice 4
            // reachable by keys.
            Level.stage = (byte) GameUtil.randomInt(0, 3);
            if (Level.chance(3) && Game.getMenuInt(12) != 0) {
                Level.stage = 4;
            }
        } else {
            // When menu value 0 is zero, the tick returns before counting, so the roll does not
            // advance on that update.
            if (Game.getMenuInt(0) == 0) {
                return;
            }
            // Scans down from slot 12 for the highest nonzero menu value; since value 0 was
            // already found nonzero, the scan stops at 0 at the latest. Example: slots 1 to 5 set
            // and 6 to 12 zero gives lastUnlocked 5, so rolls pick from 1 to 5.
            byte ci = 12;
            while (ci >= 0) {
                if (Game.getMenuInt(ci) != 0) {
                    lastUnlocked = ci;
                    break;
                }
                ci--;
            }
            elapsedTicks++;
            if (elapsedTicks >= rollTicks) {
                // Ends the same way as a direct grid confirm in handleKeys, with pickedSlot
                // holding the last rolled value.
                finished = true;
                Game.requestScene(6);
                Game.unloadMenu();
            } else {
                pickedSlot = GameUtil.randomInt(1, lastUnlocked);
            }
        }
    }

    /**
     * The whole method is skipped during a roll, so no key or touch can cancel it.
     */
    private void handleKeys() {
        if (randomRolling) {
            return;
        }

        if (screenKind == 0) {
            // Left (key or left-arrow touch) steps back and right steps forward, wrapping over 0
            // to 5. When menu value 12 is zero, choice 4 is skipped both ways: right from 3 lands
            // on 5, and left from 5 lands on 3.
            if (!Game.isPressed(16400) && !isTouchArea((byte) 0)) {
                if (Game.isPressed(32832) || isTouchArea((byte) 1)) {
                    Level.stage++;
                    if (Level.stage > 5) {
                        Level.stage = 0;
                    } else if (Game.getMenuInt(12) == 0 && Level.stage == 4) {
                        Level.stage = 5;
                    }
                }
            } else {
                Level.stage--;
                if (Level.stage < 0) {
                    Level.stage = 5;
                } else if (Game.getMenuInt(12) == 0 && Level.stage == 4) {
                    Level.stage = 3;
                }
            }

            // Confirm comes by key, center-area touch or the select button. Choice 5 starts a roll
            // instead of leaving at once, and gameMode becomes 1 either way, so the next enter
            // shows the grid.
            if (Game.isPressed(262176) || Game.isPressed(65536) || isTouchArea((byte) 2) || Game.isButtonTypePressed(UiElement.BUTTON_SELECT)) {
                if (Level.stage == 5) {
                    randomRolling = true;
                }
                gameMode = 1;
                if (!randomRolling) {
                    Game.requestScene(10);
                }
            } else if (Game.isPressed(131072) || Game.isButtonTypePressed(UiElement.BUTTON_BACK)) {
                Game.requestScene(2);
            }
        } else {
            if (Game.isPressed(262176) || Game.isPressed(65536) || Game.isButtonTypePressed(UiElement.BUTTON_SELECT) || isGridTouched()) {
                // The random cell starts a roll; any other position is turned back into a slot
                // number. Example: cursorX = gridMinX + 100 and cursorY = 110 give row 1, column
                // 2, so slot 1 * 4 + 2 + 1 = 7.
                if (cursorY == 230) {
                    randomRolling = true;
                } else {
                    pickedSlot = (((cursorY - 50) / 60) * 4) + ((cursorX - gridMinX) / 50) + 1;
                    // Slots with a zero menu value stay locked, and confirming one does nothing.
                    if (Game.getMenuInt(pickedSlot) != 0) {
                        finished = true;
                        Game.requestScene(6);
                        Game.unloadMenu();
                    }
                }
            } else if (Game.isPressed(131072) || Game.isButtonTypePressed(UiElement.BUTTON_BACK)) {
                gameMode = 0;
                Game.requestScene(10);
            }

            // Horizontal moves step 50 pixels and wrap between the first and fourth columns; they
            // are ignored on the random cell, which has no neighbours.
            if (Game.isPressed(16400)) {
                if (cursorY != 230) {
                    cursorX -= 50;
                    if (cursorX < gridMinX) {
                        cursorX = gridMaxX;
                    }
                }
            } else if (Game.isPressed(32832)) {
                if (cursorY != 230) {
                    cursorX += 50;
                    if (cursorX > gridMaxX) {
                        cursorX = gridMinX;
                    }
                }
            } else if (Game.isPressed(4100)) {
                if (cursorY == 230) {
                    cursorX = gridMinX + 50;
                }
                cursorY -= 60;
                if (cursorY < 50) {
                    cursorY = 170;
                }
            } else if (Game.isPressed(8448)) {
                if (cursorY < 230) {
                    cursorY += 60;
                }
                if (cursorY == 230) {
                    cursorX = randomCellX - 2;
                    cursorY = 230;
                }
            }
        }
    }

    /**
     * Tests a pointer press within y 26 to 117 against one region picked by ch: 0 is the left
     * arrow, 1 the right arrow and 2 the 91-pixel center area.
     */
    private static boolean isTouchArea(byte ch) {
        return Game.isPressed(134217728)
                && Game.getPointerLocalY() >= 26 && Game.getPointerLocalY() <= 117
                && ((Game.getPointerLocalX() >= arrowLeftX && Game.getPointerLocalX() <= arrowLeftX + 39 && ch == 0)
                || (Game.getPointerLocalX() >= arrowRightX && Game.getPointerLocalX() <= arrowRightX + 39 && ch == 1)
                || (Game.getPointerLocalX() >= centerX && Game.getPointerLocalX() <= centerX + 91 && ch == 2));
    }

    /**
     * Taps work in two steps: a tap on a cell other than the cursor's moves the cursor and returns
     * false, and a second tap on the same cell returns true, which handleKeys treats as a confirm.
     */
    private static boolean isGridTouched() {
        if (Game.isPressed(134217728)) {
            int newX = 0;
            int newY = 0;
            if (Game.getPointerLocalX() > gridX && Game.getPointerLocalX() < gridX + 200 && Game.getPointerLocalY() > 52 && Game.getPointerLocalY() < 232) {
                int relX = Game.getPointerLocalX() - gridX;
                int relY = Game.getPointerLocalY() - 52;
                // Only offsets 0 to 30 within each 50-pixel column and 60-pixel row count as a
                // hit, so taps in the gaps between cells are ignored. Example: relX 62 and relY 10
                // hit column 1, row 0.
                if ((relX + 50) % 50 <= 30 && (relY + 60) % 60 <= 30) {
                    // Subtracting 2 gives the same coordinates handleKeys uses for cursorX and
                    // cursorY, so the equality test below can match; the example gives gridMinX +
                    // 50 and y 50.
                    newX = gridX + (relX / 50) * 50 - 2;
                    newY = 52 + (relY / 60) * 60 - 2;
                }
            } else if (Game.getPointerLocalX() >= randomCellX - 2 && Game.getPointerLocalX() <= (randomCellX - 2) + 30 && Game.getPointerLocalY() >= 230 && Game.getPointerLocalY() <= 260) {
                newX = randomCellX - 2;
                newY = 230;
            }
            if (newX == cursorX && newY == cursorY) {
                return true;
            }
            // A tap outside every cell leaves newX at 0, so the cursor does not move.
            if (newX != 0) {
                cursorX = newX;
                cursorY = newY;
            }
        }
        return false;
    }

    /**
     * Places the select icon at the bottom left and the back icon at the bottom right of the view,
     * inset by 1 pixel; both use the size of the first icon.
     */
    private final void drawMenuButtons(boolean showSelect, boolean showBack) {
        GameUtil.setFontSize(8);
        int iconW = menuIcons.getImageWidth(0);
        int iconH = menuIcons.getImageHeight(0);
        int margin = 1;
        int bx = Game.viewX + margin;
        int by = Game.viewY + margin;
        int bw = Game.viewWidth - margin * 2;
        int bh = Game.viewHeight - margin * 2;
        if (showSelect) {
            Game.placeButton(new UiElement(UiElement.BUTTON_SELECT, menuIcons.images[0]), iconW, iconH, bx, by, bw, bh, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
        }
        if (showBack) {
            Game.placeButton(new UiElement(UiElement.BUTTON_BACK, menuIcons.images[1]), iconW, iconH, bx, by, bw, bh, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.RIGHT);
        }
    }
}
