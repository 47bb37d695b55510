/*
 * Renders a scrolling tile map through a wrap-around off-screen buffer that holds enough cells to
 * cover the view plus one, or the whole map, and draws per-layer sprites over it. setViewSize must
 * run first: it sizes the buffer, the scroll limits and the centring margins, and fills the
 * buffer. Camera moves go from followTarget through smoothScrollTo to scrollTo, which shift
 * tileOffsetX/Y inside the buffer and redraw only the cells that scrolled in. Sprites are queued
 * with addSprite after clearLayers. paint then copies the buffer, draws the sprites and redraws
 * covering objects on top of them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView
{

    /**
     * Makes five empty layers indexed by Sprite.drawLayer; must run before addSprite, and reset
     * and setViewSize both call it.
     */
    public void clearLayers()
    {
        layers = new Sprite[5][0];
    }

    /**
     * Queues a sprite for paint unless isOutOfView culls it; layers other than 2 keep call order,
     * layer 2 is kept depth-sorted so paint draws it back to front.
     */
    public void addSprite(Sprite sprite)
    {
        if(isOutOfView(sprite))
            return;
        byte layer = sprite.drawLayer;
        int insertAt = layers[layer].length;
        // The sprite goes before the first one with a greater pixelY, or the first whose base
        // (pixelZ plus box z) lies above this sprite's top (pixelZ plus box z plus depth); e.g.
        // pixelY 40 lands before an existing 48, and after an existing 40 unless the z test hits.
        if(layer == 2)
        {
            for(int j = 0; j < layers[layer].length; j++)
            {
                if(sprite.pixelY < layers[layer][j].pixelY)
                {
                    insertAt = j;
                    break;
                }
                if((sprite.pixelZ + sprite.currentBoxes.getZ(0) + sprite.currentBoxes.getDepth(0)) < (layers[layer][j].pixelZ + layers[layer][j].currentBoxes.getZ(0)))
                {
                    insertAt = j;
                    break;
                }
            }

        }
        // insertAt stays at the array length when nothing sorts ahead, so the sprite is appended.
        layers[layer] = Sprite.resizeArray(layers[layer], insertAt, 1);
        layers[layer][insertAt] = sprite;
    }

    /**
     * Culled when invisible or when its bounds box, placed at pixelX+boundLeft and
     * pixelY-pixelZ+boundTop (height lifts a sprite up the screen), lies wholly outside the camera
     * rectangle; a box only touching an edge counts as outside.
     */
    private boolean isOutOfView(Sprite sprite)
    {
        return !sprite.visible || ((sprite.pixelX + sprite.boundLeft) >= (cameraX + visibleWidth)) || ((sprite.pixelX + sprite.boundLeft + sprite.getBoundsWidth()) <= cameraX) || ((sprite.pixelY - sprite.pixelZ + sprite.boundTop) >= (cameraY + visibleHeight)) || ((sprite.pixelY - sprite.pixelZ + sprite.boundTop + sprite.getBoundsHeight()) <= cameraY);
    }

    /**
     * Starts without a buffer; setViewSize must be called before scrolling or paint, which draw
     * through buffer and bufferGraphics.
     */
    public MapView(TileMap map)
    {
        showOverlay = true;
        this.map = map;
        reset();
    }
    private TileMap map;
    public boolean showOverlay;
    public short scrollX;
    public short scrollY;
    private Image buffer;
    private Graphics bufferGraphics;
    private short bufferWidth;
    private short bufferHeight;
    /**
     * Buffer size in cells; setViewSize makes bufferWidth/Height exactly these times the cell
     * size, which the wrap arithmetic depends on.
     */
    private byte bufferCols;
    private byte bufferRows;
    public short viewWidth;
    public short viewHeight;
    public short visibleWidth;
    public short visibleHeight;
    /**
     * Map pixel at the view's top-left corner, kept in 0..maxScrollX/Y by scrollTo.
     */
    public short cameraX;
    public short cameraY;
    public short marginX;
    public short marginY;
    public short screenX;
    public short screenY;
    public short maxScrollX;
    public short maxScrollY;
    /**
     * Map cell at the camera corner.
     */
    private short tileX;
    private short tileY;
    /**
     * Buffer pixel where the camera corner is drawn; tileShiftX/Y are the buffer cell holding map
     * cell tileX/tileY.
     */
    private short tileOffsetX;
    private short tileOffsetY;
    private byte tileShiftX;
    private byte tileShiftY;
    public Sprite layers[][];

    private void releaseBuffer()
    {
        bufferGraphics = null;
        buffer = null;
    }

    private void createBuffer(int width, int height)
    {
        buffer = GameUtil.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
        bufferWidth = (short)width;
        bufferHeight = (short)height;
    }

    /**
     * Drops the buffer and sprites and zeroes camera and sizing state; scrollX/Y and screenX/Y
     * keep their values.
     */
    public void reset()
    {
        releaseBuffer();
        clearLayers();
        viewHeight = viewWidth = tileY = tileX = maxScrollY = maxScrollX = cameraY = cameraX = bufferCols = bufferRows = 0;
        visibleHeight = visibleWidth = marginY = marginX = tileOffsetX = tileOffsetY = 0;
        tileShiftY = tileShiftX = 0;
    }

    /**
     * scrollX/Y place the view's top-left corner on screen; screenX/Y add the centring margins to
     * that.
     */
    public void setPosition(int x, int y)
    {
        scrollX = (short)x;
        scrollY = (short)y;
        updateScreenPos();
    }

    public void translate(int dx, int dy)
    {
        scrollX += (short)dx;
        scrollY += (short)dy;
        updateScreenPos();
    }

    private void updateScreenPos()
    {
        screenX = (short)(scrollX + marginX);
        screenY = (short)(scrollY + marginY);
    }

    /**
     * Map pixel to screen pixel: screenX 8, cameraX 100 and x 130 give 38.
     */
    public int toScreenX(int x)
    {
        return (screenX - cameraX) + x;
    }

    public int toScreenY(int y)
    {
        return (screenY - cameraY) + y;
    }

    public void setViewSize(int width, int height)
    {
        releaseBuffer();
        clearLayers();
        viewWidth = (short)width;
        viewHeight = (short)height;
        // Enough cells to cover the width at any sub-cell camera position: width 176 with 16-pixel
        // cells gives 11+1 = 12 columns (192 pixels); when the width is not below the map width
        // minus one cell, the buffer takes every map column.
        bufferCols = (byte)(width < map.pixelWidth - map.gridWidth ? (width + map.gridWidth - 1) / map.gridWidth + 1 : map.gridCountH);
        bufferRows = (byte)(height < map.pixelHeight - map.gridHeight ? (height + map.gridHeight - 1) / map.gridHeight + 1 : map.gridCountV);
        createBuffer(bufferCols * map.gridWidth, bufferRows * map.gridHeight);
        visibleWidth = (short)Math.min(viewWidth, map.pixelWidth);
        visibleHeight = (short)Math.min(viewHeight, map.pixelHeight);
        // A map narrower than the view cannot scroll and is centred: map 160 wide in a 176 view
        // gives -16, so marginX 8 and maxScrollX 0.
        maxScrollX = (short)(map.pixelWidth - width);
        if(maxScrollX < 0)
        {
            marginX = (short)(-maxScrollX >> 1);
            maxScrollX = 0;
        } else
        {
            marginX = 0;
        }
        maxScrollY = (short)(map.pixelHeight - height);
        if(maxScrollY < 0)
        {
            marginY = (short)(-maxScrollY >> 1);
            maxScrollY = 0;
        } else
        {
            marginY = 0;
        }
        updateScreenPos();
        // Fills the new buffer for the current camera.
        refreshTiles();
    }

    /**
     * Clamps the requested camera into 0..maxScroll; tileOffsetX/Y then move by the same delta and
     * tileShiftX/Y become their floor division by the cell size, and only buffer columns and rows
     * whose shift changed are redrawn.
     */
    private void scrollTo(int cameraX, int cameraY)
    {
        if (cameraX < 0)
            cameraX = 0;
        else if (cameraX > maxScrollX)
            cameraX = maxScrollX;
        if(cameraY < 0)
            cameraY = 0;
        else if(cameraY > maxScrollY)
            cameraY = maxScrollY;
        if(cameraX == this.cameraX && cameraY == this.cameraY)
            return;
        int dx = cameraX - this.cameraX;
        int dy = cameraY - this.cameraY;
        this.cameraX = (short) cameraX;
        this.cameraY = (short) cameraY;
        tileX = (short)(this.cameraX / map.gridWidth);
        tileY = (short)(this.cameraY / map.gridHeight);
        byte oldShiftX = tileShiftX;
        byte oldShiftY = tileShiftY;
        tileOffsetX += dx;
        // Floor division for negative offsets: offset -1 with 16-pixel cells gives 0/16-1 = -1 and
        // -17 gives -16/16-1 = -2, where plain division would round toward zero.
        tileShiftX = (byte)(tileOffsetX >= 0 ? tileOffsetX / map.gridWidth : (tileOffsetX + 1) / map.gridWidth - 1);
        tileOffsetY += dy;
        tileShiftY = (byte)(tileOffsetY >= 0 ? tileOffsetY / map.gridHeight : (tileOffsetY + 1) / map.gridHeight - 1);
        int shiftX = tileShiftX - oldShiftX;
        int shiftY = tileShiftY - oldShiftY;
        if(shiftX == 0 && shiftY == 0)
            return;
        // A move of a whole buffer or more leaves no reusable cell, so everything is redrawn from
        // the clamped camera.
        if(Math.abs(shiftX) >= bufferCols || Math.abs(shiftY) >= bufferRows)
        {
            refreshTiles();
            return;
        }
        // The buffer wraps around; only the columns and rows that scrolled in are redrawn.
        byte colStartA = -1;
        // colStart/End A and B are buffer columns redrawn at full height; spanStart/End A and B
        // are the other columns, which only need the new rows; -1 marks an unused range, and start
        // > end ranges are skipped by drawTileRange.
        int colEndA = -1;
        byte colStartB = -1;
        int colEndB = -1;
        byte spanStartB = -1;
        int spanEndB = -1;
        byte spanStartA;
        int spanEndA;

        // Moving right, buffer columns oldShiftX..tileShiftX-1 now hold the map columns entering
        // on the right; e.g. 16-pixel cells, shift 2 and dx 32 give shift 4, redrawing columns 2
        // and 3. Past the buffer end the offset wraps by bufferWidth and the range splits into
        // oldShiftX..end and 0..tileShiftX-1.
        if (shiftX > 0)
        {
            colStartA = oldShiftX;
            if (tileShiftX >= bufferCols)
            {
                tileOffsetX -= bufferWidth;
                tileShiftX -= bufferCols;
                colEndA = bufferCols - 1;
                colStartB = 0;
                colEndB = tileShiftX - 1;
                spanStartA = tileShiftX;
                spanEndA = oldShiftX - 1;
            } else
            {
                colEndA = tileShiftX - 1;
                spanStartA = 0;
                spanEndA = oldShiftX - 1;
                spanStartB = tileShiftX;
                spanEndB = bufferCols - 1;
            }
        } else
        if (shiftX < 0)
        {
            // Moving left mirrors this: columns tileShiftX..oldShiftX-1 get the map columns
            // entering on the left, split across column 0 when the shift went negative and
            // wrapped.
            colEndB = oldShiftX - 1;
            if (tileShiftX < 0)
            {
                tileOffsetX += bufferWidth;
                tileShiftX += bufferCols;
                colStartB = 0;
                colEndA = bufferCols - 1;
                colStartA = tileShiftX;
                spanStartA = oldShiftX;
                spanEndA = tileShiftX - 1;
            } else
            {
                colStartB = tileShiftX;
                spanStartA = 0;
                spanEndA = tileShiftX - 1;
                spanStartB = oldShiftX;
                spanEndB = bufferCols - 1;
            }
        } else
        {
            // No column shift, so every column only needs its new rows, split at tileShiftX.
            spanStartA = 0;
            spanEndA = tileShiftX - 1;
            spanStartB = tileShiftX;
            spanEndB = bufferCols - 1;
        }
        byte rowStartA = -1;
        int rowEndA = -1;
        byte rowStartB = -1;
        int rowEndB = -1;
        // Rows use the same scheme but are redrawn only within the span columns, since full-height
        // column ranges already include them.
        if(shiftY > 0)
        {
            rowStartA = oldShiftY;
            if(tileShiftY >= bufferRows)
            {
                tileOffsetY -= bufferHeight;
                tileShiftY -= bufferRows;
                rowEndA = bufferRows - 1;
                rowStartB = 0;
                rowEndB = tileShiftY - 1;
            } else
            {
                rowEndA = tileShiftY - 1;
            }
        } else
        if(shiftY < 0)
        {
            rowEndB = oldShiftY - 1;
            if(tileShiftY < 0)
            {
                tileOffsetY += bufferHeight;
                tileShiftY += bufferRows;
                rowStartB = 0;
                rowEndA = bufferRows - 1;
                rowStartA = tileShiftY;
            } else
            {
                rowStartB = tileShiftY;
            }
        }
        if(colStartA >= 0)
        {
            // Ranges are split at tileShiftY (spans at tileShiftX) because drawTileRange maps a
            // whole range with the wrap side of its start cell.
            drawTileRange(colStartA, 0, colEndA, tileShiftY - 1);
            drawTileRange(colStartA, tileShiftY, colEndA, bufferRows - 1);
        }
        if(colStartB >= 0)
        {
            drawTileRange(colStartB, 0, colEndB, tileShiftY - 1);
            drawTileRange(colStartB, tileShiftY, colEndB, bufferRows - 1);
        }
        if(rowStartA >= 0)
        {
            if(spanStartA >= 0)
                drawTileRange(spanStartA, rowStartA, spanEndA, rowEndA);
            if(spanStartB >= 0)
                drawTileRange(spanStartB, rowStartA, spanEndB, rowEndA);
        }
        if(rowStartB >= 0)
        {
            if(spanStartA >= 0)
                drawTileRange(spanStartA, rowStartB, spanEndA, rowEndB);
            if(spanStartB >= 0)
                drawTileRange(spanStartB, rowStartB, spanEndB, rowEndB);
        }
    }

    /**
     * Centres the camera on (x, y) gradually: the target is clamped so the view stays on the map,
     * then the camera moves percentX/percentY percent of the remaining distance but at least
     * minStep pixels; e.g. 50 pixels at 25% moves 12, while 3 pixels at 25% rounds to 0 and moves
     * minStep instead.
     */
    private void smoothScrollTo(int x, int y, int percentX, int percentY, int minStepX, int minStepY)
    {
        x -= visibleWidth >> 1;
        y -= visibleHeight >> 1;
        if(x < 0)
            x = 0;
        else
        if(x + visibleWidth > map.pixelWidth)
            x = map.pixelWidth - visibleWidth;
        if(y < 0)
            y = 0;
        else
        if(y + visibleHeight > map.pixelHeight)
            y = map.pixelHeight - visibleHeight;
        int stepX = 0;
        int stepY = 0;
        if(x != cameraX)
        {
            stepX = (x - cameraX) * percentX / 100;
            if(Math.abs(stepX) < minStepX)
                stepX = x < cameraX ? -minStepX : minStepX;
        }
        if(y != cameraY)
        {
            stepY = (y - cameraY) * percentY / 100;
            if(Math.abs(stepY) < minStepY)
                stepY = y < cameraY ? -minStepY : minStepY;
        }
        scrollTo(cameraX + stepX, cameraY + stepY);
    }

    /**
     * A minimum step of 1 makes each call move at least one pixel on any axis that is off its
     * target.
     */
    public void followTarget(int x, int y, int percentX, int percentY)
    {
        smoothScrollTo(x, y, percentX, percentY, 1, 1);
    }

    /**
     * Map pixel y at the middle of the visible area.
     */
    public int getCenterY()
    {
        return cameraY + (visibleHeight >> 1);
    }

    /**
     * Derives the window from the camera alone: cameraX 200 with a 192-pixel buffer and 16-pixel
     * cells gives offset 8 and shift 0. The four ranges are the quadrants around the wrap seam,
     * each on one side of it as drawTileRange requires.
     */
    private void refreshTiles()
    {
        tileOffsetX = (short)(cameraX % bufferWidth);
        tileOffsetY = (short)(cameraY % bufferHeight);
        tileShiftX = (byte)(tileOffsetX / map.gridWidth);
        tileShiftY = (byte)(tileOffsetY / map.gridHeight);
        drawTileRange(0, 0, tileShiftX - 1, tileShiftY - 1);
        drawTileRange(tileShiftX, 0, bufferCols - 1, tileShiftY - 1);
        drawTileRange(0, tileShiftY, tileShiftX - 1, bufferRows - 1);
        drawTileRange(tileShiftX, tileShiftY, bufferCols - 1, bufferRows - 1);
    }

    /**
     * Paints buffer cells tileStartX..tileEndX by tileStartY..tileEndY, inclusive; an empty range
     * does nothing. A cell at or past the shift holds map cell tile + (cell - shift), one before
     * it the same plus bufferCols, so the side is chosen from the start cell and a range must not
     * straddle the shift.
     */
    private void drawTileRange(int tileStartX, int tileStartY, int tileEndX, int tileEndY)
    {
        if (tileStartX > tileEndX || tileStartY > tileEndY)
            return;
        int offsetY = tileStartY * map.gridHeight;
        int actualStartTileY;
        int actualEndTileY;
        if (tileStartY >= tileShiftY)
        {
            actualStartTileY = (tileStartY + tileY) - tileShiftY;
            actualEndTileY = (tileEndY + tileY) - tileShiftY;
        } else
        {
            actualStartTileY = ((tileStartY + tileY) - tileShiftY) + bufferRows;
            actualEndTileY = ((tileEndY + tileY) - tileShiftY) + bufferRows;
        }
        // The window can reach past the map's last row, and cells beyond it are left undrawn.
        if(actualEndTileY >= map.gridCountV)
            actualEndTileY = map.gridCountV - 1;
        int offsetX = tileStartX * map.gridWidth;
        int actualStartTileX;
        int actualEndTileX;
        if (tileStartX >= tileShiftX)
        {
            actualStartTileX = (tileStartX + tileX) - tileShiftX;
            actualEndTileX = (tileEndX + tileX) - tileShiftX;
        } else
        {
            actualStartTileX = ((tileStartX + tileX) - tileShiftX) + bufferCols;
            actualEndTileX = ((tileEndX + tileX) - tileShiftX) + bufferCols;
        }
        if(actualEndTileX >= map.gridCountH)
            actualEndTileX = map.gridCountH - 1;
        int y = offsetY;
        for(int y1 = actualStartTileY; y1 <= actualEndTileY; y1++)
        {
            int x = offsetX;
            for(int x1 = actualStartTileX; x1 <= actualEndTileX; x1++)
            {
                map.baseImages.drawImageFlipped(bufferGraphics, map.getGroundImage(x1, y1), x, y, map.getGroundTransform(x1, y1));
                x += map.gridWidth;
            }

            y += map.gridHeight;
        }
        if (map.usedObjectLayers != null) {
            // Clip to the range's buffer pixels so objects anchored outside it only change this
            // range.
            bufferGraphics.setClip(offsetX, offsetY, (actualEndTileX - actualStartTileX + 1) * map.gridWidth, (actualEndTileY - actualStartTileY + 1) * map.gridHeight);
            // Objects anchored in neighbouring cells may reach into this range.
            int objStartY = actualStartTileY - map.objectMarginTop;
            int objDrawY = offsetY - map.objectMarginTop * map.gridHeight;
            // If the widened scan would start above row 0 it starts at row 0, and its draw
            // position moves down by the rows skipped.
            if (objStartY < 0) {
                objDrawY += -objStartY * map.gridHeight;
                objStartY = 0;
            }
            int objEndY = actualEndTileY + map.objectMarginBottom;
            if (objEndY >= map.gridCountV)
                objEndY = map.gridCountV - 1;
            int objStartX = actualStartTileX - map.objectMarginLeft;
            int objDrawX = offsetX - map.objectMarginLeft * map.gridWidth;
            if (objStartX < 0) {
                objDrawX += -objStartX * map.gridWidth;
                objStartX = 0;
            }
            int objEndX = actualEndTileX + map.objectMarginRight;
            if (objEndX >= map.gridCountH)
                objEndX = map.gridCountH - 1;
            // Object layers 0 to 2 are drawn in order, each rescanning the cells, so higher layers
            // paint over lower ones; an object belongs to the layer in its entry 5.
            for (int layer = 0; layer < 3; layer++) {
                if (!map.usedObjectLayers[layer])
                    continue;
                int drawY = objDrawY;
                for (int cellY = objStartY; cellY <= objEndY; cellY++) {
                    int drawX = objDrawX;
                    for (int cellX = objStartX; cellX <= objEndX; cellX++) {
                        if (map.hasObject(cellX, cellY)) {
                            int objIndex = map.getObjectIndex(cellX, cellY);
                            byte objData[] = map.objectEntries[objIndex];
                            // The footprint, columns cellX-objData[8] up to before
                            // cellX+objData[2]+objData[8] and rows cellY-objData[7] up to before
                            // cellY+objData[3], must overlap the range; the image is drawn
                            // bottom-centred in a box objData[2] cells wide and objData[3] cells
                            // minus objData[4] pixels tall at its anchor cell.
                            if (layer == objData[5]
                                    && (cellX - objData[8]) <= actualEndTileX
                                    && (cellX + objData[2] + objData[8]) > actualStartTileX
                                    && (cellY - objData[7]) <= actualEndTileY
                                    && (cellY + objData[3]) > actualStartTileY)
                                map.objectSprites.drawImageAligned(bufferGraphics, objIndex, drawX, drawY, map.gridWidth * objData[2], map.gridHeight * objData[3] - objData[4], map.getObjectTransform(cellX, cellY), Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        drawX += map.gridWidth;
                    }

                    drawY += map.gridHeight;
                }

            }

            // Restore the full-buffer clip for later drawing into the buffer.
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        }
    }

    /**
     * Redraws map cells startX..endX by startY..endY, inclusive, that fall in the buffer window.
     * They are made window-relative, clamped, then shifted into buffer cells with wrap; a range
     * crossing the seam ends with from > to and is split into two or four ranges, e.g. 12 columns,
     * shift 10 and relative 1..3 give buffer columns 11 and 0..1.
     */
    public void updateDirtyRegion(int startX, int startY, int endX, int endY)
    {
        startY -= tileY;
        startX -= tileX;
        endY -= tileY;
        endX -= tileX;
        if(startX < 0)
            startX = 0;
        if(endX >= bufferCols)
            endX = bufferCols - 1;
        if(startY < 0)
            startY = 0;
        if(endY >= bufferRows)
            endY = bufferRows - 1;
        if(startX > endX || startY > endY)
            return;
        int colFrom = startX + tileShiftX;
        int colTo;
        // colFrom only wraps when colTo does, since it is never the larger of the two.
        if((colTo = endX + tileShiftX) >= bufferCols) {
            colTo -= bufferCols;
            if(colFrom >= bufferCols)
                colFrom -= bufferCols;
        }
        int rowFrom = startY + tileShiftY;
        int rowTo;
        if((rowTo = endY + tileShiftY) >= bufferRows) {
            rowTo -= bufferRows;
            if(rowFrom >= bufferRows)
                rowFrom -= bufferRows;
        }
        if(colFrom > colTo)
            if(rowFrom > rowTo)
            {
                drawTileRange(0, 0, colTo, rowTo);
                drawTileRange(colFrom, 0, bufferCols - 1, rowTo);
                drawTileRange(0, rowFrom, colTo, bufferRows - 1);
                drawTileRange(colFrom, rowFrom, bufferCols - 1, bufferRows - 1);
            } else
            {
                drawTileRange(0, rowFrom, colTo, rowTo);
                drawTileRange(colFrom, rowFrom, bufferCols - 1, rowTo);
            }
        else
            if(rowFrom > rowTo)
            {
                drawTileRange(colFrom, 0, colTo, rowTo);
                drawTileRange(colFrom, rowFrom, colTo, bufferRows - 1);
            } else
            {
                drawTileRange(colFrom, rowFrom, colTo, rowTo);
            }
    }

    /**
     * Saves the caller's clip, limits drawing to the visible map area, copies the buffer, draws
     * sprites and object cover, then restores the clip and blacks out the margins.
     */
    public void paint(Graphics g)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(screenX, screenY, visibleWidth, visibleHeight);
        // With showOverlay off both the buffer copy and the object cover are skipped, leaving only
        // the sprites.
        if(showOverlay)
        {
            // The view starts at tileOffsetX/Y inside the buffer, so the buffer is copied in four
            // pieces: from the offset to the end at screenX/Y, then the wrapped parts below,
            // diagonal and to the right; e.g. offset 8 in a 192-pixel buffer puts buffer x 8..191
            // at screenX and 0..7 at screenX+184.
            GameUtil.drawImageRegion(g, buffer, tileOffsetX, tileOffsetY, bufferWidth - tileOffsetX, bufferHeight - tileOffsetY, screenX, screenY);
            GameUtil.drawImageRegion(g, buffer, tileOffsetX, 0, bufferWidth - tileOffsetX, tileOffsetY, screenX, screenY + bufferHeight - tileOffsetY);
            GameUtil.drawImageRegion(g, buffer, 0, 0, tileOffsetX, tileOffsetY, screenX + bufferWidth - tileOffsetX, screenY + bufferHeight - tileOffsetY);
            GameUtil.drawImageRegion(g, buffer, 0, tileOffsetY, tileOffsetX, bufferHeight - tileOffsetY, screenX + bufferWidth - tileOffsetX, screenY);
        }
        // Map-to-screen translation, as in toScreenX, passed to each sprite.
        int offsetX = screenX - cameraX;
        int offsetY = screenY - cameraY;
        // Only layers 1 to 3 are painted, in order, so later layers appear over earlier ones.
        for(int layer = 1; layer <= 3; layer++)
        {
            boolean flags[] = map.coverPasses[layer];
            // coverPasses[layer] entry 3 enables redrawing objects over this layer's sprites, and
            // entries 1 and 2 choose which object passes do so.
            boolean drawCover = flags[3] && showOverlay;
            Sprite sprites[] = layers[layer];
            for(int index = 0; index < sprites.length; index++)
            {
                Sprite sprite = sprites[index];
                sprite.paint(g, offsetX, offsetY);
                if(drawCover)
                {
                    int spriteClipX = g.getClipX();
                    int spriteClipY = g.getClipY();
                    int spriteClipWidth = g.getClipWidth();
                    int spriteClipHeight = g.getClipHeight();
                    // Clip to the sprite's screen box so redrawn objects cover only the sprite;
                    // the cell range uses the unlifted pixelY, the ground cells under the box.
                    g.clipRect((sprite.pixelX + sprite.boundLeft) + offsetX, ((sprite.pixelY + sprite.boundTop) + offsetY) - sprite.pixelZ, sprite.getBoundsWidth(), sprite.getBoundsHeight());
                    int startCol = (sprite.pixelX + sprite.boundLeft) / map.gridWidth;
                    int startRow = (sprite.pixelY + sprite.boundTop) / map.gridHeight;
                    int endCol = (sprite.pixelX + sprite.boundLeft + sprite.getBoundsWidth() - 1) / map.gridWidth;
                    int endRow = (sprite.pixelY + sprite.boundTop + sprite.getBoundsHeight() - 1) / map.gridHeight;
                    if(flags[1])
                    {
                        // For layer 2 pass 1 starts at pixelY rounded to the nearest row: 16-pixel
                        // rows and pixelY 40 give row 2 plus 1, since remainder 8 doubled is not
                        // below 16, so row 3; pixelY 36 gives row 2.
                        int coverRow = layer != 2 ? startRow : sprite.pixelY / map.gridHeight + ((sprite.pixelY % map.gridHeight << 1) < map.gridHeight ? 0 : 1);
                        drawOverlayTiles(g, offsetX, offsetY, startCol, coverRow, endCol, endRow, 1, sprite);
                    }
                    if(flags[2])
                        drawOverlayTiles(g, offsetX, offsetY, startCol, startRow, endCol, endRow, 2, sprite);
                    // Restore the clip before the next sprite.
                    g.setClip(spriteClipX, spriteClipY, spriteClipWidth, spriteClipHeight);
                }
            }

        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // When the map is smaller than the view, four black bars (colour 0) around the centred map
        // area fill the rest of the view.
        if(visibleWidth < viewWidth)
        {
            g.setColor(0);
            g.fillRect(scrollX, screenY, marginX, viewHeight - marginY);
            g.fillRect(screenX + visibleWidth, scrollY, (viewWidth - marginX) - visibleWidth, marginY + visibleHeight);
        }
        if(visibleHeight < viewHeight)
        {
            g.setColor(0);
            g.fillRect(scrollX, scrollY, marginX + visibleWidth, marginY);
            g.fillRect(screenX, screenY + visibleHeight, viewWidth - marginX, (viewHeight - marginY) - visibleHeight);
        }
    }

    /**
     * Draws straight to the screen the objects of one pass whose footprint overlaps the sprite's
     * cells firstCol..lastCol by firstRow..lastRow, scanning that range widened by the map's
     * object margins and clamped to the map; the clip set by paint keeps the drawing on the
     * sprite.
     */
    private void drawOverlayTiles(Graphics g, int originX, int originY, int startCol, int startRow, int endCol, int endRow, int pass, Sprite sprite)
    {
        int firstCol = startCol;
        int lastCol = endCol;
        int firstRow = startRow;
        int lastRow = endRow;
        // Each scan start is clamped before its draw position is taken, so drawY and rowDrawX
        // match the first scanned cell.
        if((startRow -= map.objectMarginTop) < 0)
            startRow = 0;
        int drawY = originY + startRow * map.gridHeight;
        if((endRow += map.objectMarginBottom) >= map.gridCountV)
            endRow = map.gridCountV - 1;
        if((startCol -= map.objectMarginLeft) < 0)
            startCol = 0;
        int rowDrawX = originX + startCol * map.gridWidth;
        if((endCol += map.objectMarginRight) >= map.gridCountH)
            endCol = map.gridCountH - 1;
        for(int cellY = startRow; cellY <= endRow; cellY++)
        {
            int drawX = rowDrawX;
            for(int cellX = startCol; cellX <= endCol; cellX++)
            {
                if(map.hasObject(cellX, cellY))
                {
                    int objIndex = map.getObjectIndex(cellX, cellY);
                    byte objData[] = map.objectEntries[objIndex];
                    // On pass 1 an object only covers sprites standing below its top.
                    if(pass == objData[5] && (cellX - objData[8]) <= lastCol && (cellX + objData[2] + objData[8]) > firstCol && (cellY - objData[7]) <= lastRow && (cellY + objData[3]) > firstRow && (pass != 1 || sprite.pixelZ < map.spriteSets[map.getObjectTransform(cellX, cellY)].getZ(objData[6]) + map.spriteSets[map.getObjectTransform(cellX, cellY)].getDepth(objData[6])))
                    {
                        map.objectSprites.drawImageAligned(g, objIndex, drawX, drawY, map.gridWidth * objData[2], map.gridHeight * objData[3] - objData[4], map.getObjectTransform(cellX, cellY), Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                drawX += map.gridWidth;
            }

            drawY += map.gridHeight;
        }

    }

}
