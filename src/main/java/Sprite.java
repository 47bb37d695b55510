/*
 * Animated multi-tile sprite decoded from a packed byte record: create picks its images out of a
 * shared image array, then decodes tile frames, frame sequences and hitbox groups, and builds
 * mirrored or swapped-axis variants of the tile offsets and hitboxes for each transform set
 * flagged in the data. A sequence index plus a frame index selects a frame, and updateFrame
 * resolves it to that frame's tiles and box group in the current transform set and recomputes the
 * union bounds. Position is kept in fixed point with pixel copies kept in step, and those pixel
 * values feed both paint and the BoxSet overlap tests. Copies share all decoded frame data and
 * duplicate only per-instance state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public ImageList atlas;            // tile/image source
    public byte spriteGroup;           // sprite group read from the data
    public byte boundLeft;             // bounding box from current frame
    public byte boundTop;
    public byte boundRight;
    public byte boundBottom;
    public byte originX;               // local origin/offset
    public byte originY;
    public short pixelX;               // integer position derived from the fixed-point position
    public short pixelY;
    public short pixelZ;
    /**
     * Starts at -1 so the first updateFrame call from parseData never takes its unchanged-frame
     * shortcut; after that it holds 0 or a set whose variants were built.
     */
    public byte setIndex;              // current boxset + transform layer
    public boolean visible;
    public byte groupIndex;            // TileMap sprite group, high nibble of the packed byte
    public byte drawLayer;             // MapView draw layer, low nibble of the packed byte
    public Sprite[] subSprites;        // child sprites (null = none)
    public Sprite parent;              // parent sprite (null = none)
    public BoxSet currentBoxes;        // active hitbox set
    private BoxSet[][] boxSets;        // [boxSetIndex][localBoxSetId] — decoded box data
    public byte[][] tileIndices;       // [localframeIndex][tileIndex] — per frame tile layout (base)
    private byte[] boxIndices;         // [localframeIndex] — which boxSet to use
    public byte[][][] offsetX;         // [boxSetIndex][localframeIndex][tileIndex] — tile X offsets
    public byte[][][] offsetY;         // [boxSetIndex][localframeIndex][tileIndex] — tile Y offsets
    public byte[][][] transformIds;    // [boxSetIndex][localframeIndex][tileIndex] — per-tile transform
    public byte[][] sequences;         // [localSeqIndex][frame] — frame indices for each sequence
    public byte sequenceIndex;         // current sequence number
    public byte frameIndex;            // current frame number
    public byte[] extraData;           // per-sprite runtime data (size read from the data)
    public short[] extraShorts;
    public int[] extraInts;
    public int velocityX;              // fixed-point velocity added on each applyVelocity call
    public int velocityY;
    public int velocityZ;
    /**
     * Only applyTransform with which equal to 2 changes it, by a half turn.
     */
    public short rotation;             // current rotation in eighth-turns (0-7), init 2
    public byte flags;                 // per-sprite flags (init 0)
    public int fixedX;        // fixed-point X position
    public int fixedY;        // fixed-point Y position
    public int fixedZ;        // fixed-point Z position

    // Transform table: [currentSet][desiredSet] -> actual set index
    // Sets 0-3 keep the tile axes, 4-7 swap width and height.
    public static final byte[][] transformTable = {
        //  next set:  0  1  2  3  4  5  6  7
        /* set 0 */ { 0, 1, 2, 3, 4, 5, 6, 7 },
        /* set 1 */ { 1, 0, 3, 2, 5, 4, 7, 6 },
        /* set 2 */ { 2, 3, 0, 1, 6, 7, 4, 5 },
        /* set 3 */ { 3, 2, 1, 0, 7, 6, 5, 4 },
        /* set 4 */ { 4, 6, 5, 7, 0, 2, 1, 3 },
        /* set 5 */ { 5, 7, 4, 6, 1, 3, 0, 2 },
        /* set 6 */ { 6, 4, 7, 5, 2, 0, 3, 1 },
        /* set 7 */ { 7, 5, 6, 4, 3, 1, 2, 0 }
    };

    /**
     * Bounds start inverted, with left 127 above right -128, so they cover no area until a frame
     * is applied. Each of the eight transform sets gets a row in boxSets, offsetX, offsetY and
     * transformIds; rows other than set 0 stay empty or null unless buildTransforms fills them.
     */
    public Sprite() {
        boundLeft = 127;
        boundTop = 127;
        boundRight = -128;
        boundBottom = -128;
        originX = 0;
        originY = 0;
        pixelX = 0;
        pixelY = 0;
        pixelZ = 0;
        setIndex = -1;
        visible = true;
        subSprites = null;
        parent = null;
        boxSets = new BoxSet[8][0];
        tileIndices = null;
        boxIndices = null;
        offsetX = new byte[8][][];
        offsetY = new byte[8][][];
        transformIds = new byte[8][][];
        sequences = new byte[0][];
        sequenceIndex = 0;
        frameIndex = 0;
        rotation = 2;
        flags = 0;
    }

    /**
     * Fills atlas in data order, so an image's atlas index is its position across all entries:
     * with data[0] = 5 and entries [0,2,3] and [1,0,2], atlas 0-2 come from groupOffsets[0]+2 to
     * +4 and atlas 3-4 from groupOffsets[1]+0 to +1. The entry counts must add up to data[0], or
     * the loop reads the following bytes as further entries.
     */
    private void readImages(byte[] data, Image[] allImages, short[] groupOffsets) {
        // data[0] = total number of images referenced
        // Entries of [group, startIndex, count] follow until that many images are read
        int pos = 1;
        int imageCount = data[0] & 0xFF;
        atlas = new ImageList();

        int count;
        // count is declared outside the loop so the update step subtracts the count that was just
        // read.
        for (; imageCount > 0; imageCount -= count) {
            int group = data[pos++] & 0xFF;
            int start = data[pos++] & 0xFF;
            count = data[pos++] & 0xFF;
            for (int j = 0; j < count; j++) {
                Image img = allImages[groupOffsets[group] + start + j];
                atlas.addImage(img);
            }
        }
    }

    /**
     * Reads the record with one cursor, so the section order below is the record format. It needs
     * atlas filled by readImages first, because buildTransforms and the first updateFrame call
     * take tile sizes from it.
     */
    private void parseData(byte[] data) {
        // Skip the image reference entries already read by readImages
        int pos = 1;
        int remaining = data[0] & 0xFF;
        while (remaining > 0) {
            pos += 2; // skip group and startIndex
            // Mirrors readImages: each entry takes three bytes and subtracts its count, leaving
            // pos just after the image list.
            remaining -= data[pos++] & 0xFF;
        }

        // Section 2: Tile frames [localframeIndex] -> [boxIndex, numSets, [tileIdx, offX, offY, transform]...]
        int numFrames = data[pos++] & 0xFF;
        // Only set 0 is filled here; tileIndices and boxIndices are shared by every transform set,
        // while offsets and transform ids get per-set variants later.
        tileIndices = new byte[numFrames][];
        boxIndices = new byte[numFrames];
        offsetX[0] = new byte[numFrames][];
        offsetY[0] = new byte[numFrames][];
        transformIds[0] = new byte[numFrames][];
        for (int i = 0; i < numFrames; i++) {
            boxIndices[i] = data[pos++];
            int numSets = data[pos++] & 0xFF;
            tileIndices[i] = new byte[numSets];
            offsetX[0][i] = new byte[numSets];
            offsetY[0][i] = new byte[numSets];
            transformIds[0][i] = new byte[numSets];
            for (int j = 0; j < numSets; j++) {
                tileIndices[i][j] = data[pos++];
                offsetX[0][i][j] = data[pos++];
                offsetY[0][i][j] = data[pos++];
                transformIds[0][i][j] = data[pos++];
            }
        }

        // Section 3: Sequences [localSeqIndex] -> byte array of frame indices
        int numSeqs = data[pos++] & 0xFF;
        sequences = new byte[numSeqs][];
        for (int i = 0; i < numSeqs; i++) {
            // The length is read as a signed byte, so usable sequence lengths are 0 to 127; each
            // entry is a frame number into the tile frames decoded above.
            byte seqLen = data[pos++];
            sequences[i] = new byte[seqLen];
            System.arraycopy(data, pos, sequences[i], 0, seqLen);
            pos += seqLen;
        }

        // Section 4: Hitbox data
        int numBoxGroups = data[pos++] & 0xFF;
        // Box groups are selected through boxIndices, so several frames may share one group.
        boxSets[0] = new BoxSet[numBoxGroups];
        for (int i = 0; i < numBoxGroups; i++) {
            int numBoxes = data[pos++] & 0xFF;
            boxSets[0][i] = new BoxSet();
            for (int j = 0; j < numBoxes; j++) {
                // Each box is a 4-byte mask followed by six bytes in the x, y, z, width, height,
                // depth order that BoxSet reads.
                int mask = GameUtil.readIntAt(data, pos); pos += 4;
                boxSets[0][i].addBox(mask, new byte[] {
                    data[pos++], data[pos++], data[pos++],
                    data[pos++], data[pos++], data[pos++]
                });
            }
        }

        // Header: transform availability bitmask (bits 1-7)
        byte transformFlags = data[pos++];

        // Build transform variants for each available flag
        for (int i = 1; i < 8; i++) {
            // Bit 0 is never tested because set 0 is the base data decoded above; a flags byte of
            // 0x12 has bits 1 and 4 set, so only sets 1 and 4 get built.
            if (GameUtil.hasFlag(transformFlags, 1 << i)) {
                buildTransforms(i);
            }
        }

        // Initialize hitbox at frame 0
        updateFrame(0, 0, 0);

        // Dimensions (both nibbles of one byte) and sprite group
        drawLayer = (byte) (data[pos] & 0xF);
        // The low nibble is the draw layer and the high nibble the group: 0x3A gives drawLayer 10
        // and groupIndex 3. Masking with 0xFF before the shift keeps a high bit from
        // sign-extending.
        groupIndex = (byte) ((data[pos++] & 0xFF) >>> 4);
        spriteGroup = (byte) (data[pos++] & 0xFF);

        // Allocate runtime data arrays
        extraData = new byte[data[pos++] & 0xFF];
        // These three counts only size the per-sprite arrays, which start zeroed.
        extraShorts = new short[data[pos++] & 0xFF];
        extraInts = new int[data[pos++] & 0xFF];
    }

    // Build transform copies of the base tile data for both tiles and hitboxes.
    private final void buildTransforms(int transformId) {
        // Frame and tile counts come from set 0, so every variant has the same shape and
        // tileIndices stays valid for each set.
        int numFrames = offsetX[0].length;
        offsetX[transformId] = new byte[numFrames][];
        offsetY[transformId] = new byte[numFrames][];
        transformIds[transformId] = new byte[numFrames][];
        for (int f = 0; f < numFrames; f++) {
            int numTiles = offsetX[0][f].length;
            offsetX[transformId][f] = new byte[numTiles];
            offsetY[transformId][f] = new byte[numTiles];
            transformIds[transformId][f] = new byte[numTiles];
            for (int j = 0; j < numTiles; j++) {
                // The tile's new transform composes its own transform with the requested set: base
                // 1 under set 2 gives transformTable[1][2] = 3.
                transformIds[transformId][f][j] = transformTable[transformIds[0][f][j]][transformId];
                int w, h;
                // Base transforms 4-7 swap axes, so before the new set is applied the tile's drawn
                // width is the image height.
                if (transformIds[0][f][j] < 4) {
                    w = atlas.getImageWidth(tileIndices[f][j]);
                    h = atlas.getImageHeight(tileIndices[f][j]);
                } else {
                    w = atlas.getImageHeight(tileIndices[f][j]);
                    h = atlas.getImageWidth(tileIndices[f][j]);
                }
                // Only the first two results are kept, as the new offsets; tile sizes are read
                // again from the atlas whenever bounds are computed.
                int[] t = GameUtil.transformRect(offsetX[0][f][j], offsetY[0][f][j], w, h, originX, originY, transformId, true);
                offsetX[transformId][f][j] = (byte) t[0];
                offsetY[transformId][f][j] = (byte) t[1];
            }
        }
        // Hitbox copies
        int numBoxSets = boxSets[0].length;
        boxSets[transformId] = new BoxSet[numBoxSets];
        for (int i = 0; i < numBoxSets; i++) {
            // Copied first because transformBoxes rewrites the box bytes in place and set 0 must
            // keep the untransformed values.
            boxSets[transformId][i] = boxSets[0][i].copy();
            boxSets[transformId][i].transformBoxes(transformId, originX, originY, true);
        }
    }

    public static final Sprite create(byte[] data, Image[] allImages, short[] groupOffsets) {
        Sprite spr = new Sprite();
        spr.readImages(data, allImages, groupOffsets);
        spr.parseData(data);
        return spr;
    }

    /**
     * Grows or shrinks an array around anchor: a positive slotCount opens that many null slots at
     * anchor, a negative one removes -slotCount elements starting there. With length 5 and anchor
     * 2, slotCount 2 gives length 7 with old elements 2-4 at 4-6, and slotCount -1 gives length 4
     * with old elements 3-4 moved to 2-3.
     */
    public static final Sprite[] resizeArray(Sprite[] sprites, int anchor, int slotCount) {
        int prevLen = sprites.length;
        Sprite[] newArr = new Sprite[prevLen + slotCount];
        System.arraycopy(sprites, 0, newArr, 0, anchor);
        if (slotCount > 0) {
            System.arraycopy(sprites, anchor, newArr, anchor + slotCount, prevLen - anchor);
        } else {
            System.arraycopy(sprites, anchor - slotCount, newArr, anchor, prevLen + slotCount - anchor);
        }
        return newArr;
    }

    public final void setSequence(int seqIndex) { applyFrame(seqIndex, 0); }

    public final void setSequenceFrame(int seqIndex, int frame) { applyFrame(seqIndex, frame); }

    /**
     * Returns true without moving when already on the sequence's last frame, and false after
     * stepping one frame on, so a caller can tell that a one-shot animation has ended.
     */
    public final boolean nextFrame() {
        if (frameIndex < sequences[sequenceIndex].length - 1) {
            applyFrame(sequenceIndex, frameIndex + 1);
            return false;
        }
        return true;
    }

    public final void loopFrame() { advanceFrame(0, Integer.MAX_VALUE); }

    /**
     * Wraps to firstFrame once the next frame passes lastFrame or the sequence end; loopFrame
     * passes Integer.MAX_VALUE so only the sequence length decides, and a 4-frame sequence goes
     * from frame 3 back to 0.
     */
    private void advanceFrame(int firstFrame, int lastFrame) {
        int next = frameIndex + 1;
        if (next > lastFrame || next >= sequences[sequenceIndex].length) {
            next = (byte) firstFrame;
        }
        applyFrame(sequenceIndex, next);
    }

    // Show the given frame using the current transform set
    private void applyFrame(int seqIndex, int frame) {
        updateFrame(seqIndex, frame, setIndex);
    }

    /**
     * Switches to one frame of a sequence under one transform set, then rebuilds currentBoxes and
     * the bounds from that frame's tiles. setIdx must be 0 or a set built by buildTransforms,
     * since other sets have no offset or box data.
     */
    private void updateFrame(int seqIndex, int frame, int setIdx) {
        // The frame number and set currently shown are read before the indices are overwritten,
        // for the shortcut below.
        int prevFrame = sequences[sequenceIndex][frameIndex] & 0xFF;
        int prevSet = setIndex;
        int newFrame = sequences[seqIndex][frame] & 0xFF;
        sequenceIndex = (byte) seqIndex;
        frameIndex = (byte) frame;
        setIndex = (byte) setIdx;
        // Compares frame numbers, not sequence positions, so a sequence change that lands on the
        // same frame in the same set keeps the existing boxes and bounds.
        if (newFrame == prevFrame && setIndex == prevSet) return;
        currentBoxes = boxSets[setIndex][boxIndices[newFrame]];

        // Merge: initialize bounds from first tile
        int tileId = tileIndices[newFrame][0] & 0xFF;
        // Tile 0 seeds the bounds, so every frame needs at least one tile.
        int tx = offsetX[setIndex][newFrame][0];
        int ty = offsetY[setIndex][newFrame][0];
        boundLeft = (byte) tx;
        boundTop = (byte) ty;
        // Transforms 4-7 draw the image with its axes swapped, so the horizontal extent is the
        // image height.
        if (transformIds[setIndex][newFrame][0] < 4) {
            boundRight = (byte) (tx + atlas.getImageWidth(tileId));
            boundBottom = (byte) (ty + atlas.getImageHeight(tileId));
        } else {
            boundRight = (byte) (tx + atlas.getImageHeight(tileId));
            boundBottom = (byte) (ty + atlas.getImageWidth(tileId));
        }
        // Expand bounds from remaining tiles
        for (int k = tileIndices[newFrame].length - 1; k > 0; k--) {
            // The loop stops before tile 0, which already set the bounds; tiles at x 0 with width
            // 16 and at x -4 with width 8 give left -4 and right 16.
            tileId = tileIndices[newFrame][k] & 0xFF;
            tx = offsetX[setIndex][newFrame][k];
            ty = offsetY[setIndex][newFrame][k];
            int rightBound, bottomBound;
            if (transformIds[setIndex][newFrame][k] < 4) {
                rightBound = (byte) (tx + atlas.getImageWidth(tileId));
                bottomBound = (byte) (ty + atlas.getImageHeight(tileId));
            } else {
                rightBound = (byte) (tx + atlas.getImageHeight(tileId));
                bottomBound = (byte) (ty + atlas.getImageWidth(tileId));
            }
            if (tx < boundLeft) boundLeft = (byte) tx;
            if (rightBound > boundRight) boundRight = (byte) rightBound;
            if (ty < boundTop) boundTop = (byte) ty;
            if (bottomBound > boundBottom) boundBottom = (byte) bottomBound;
        }
    }

    /**
     * Moves by fixed-point deltas and refreshes all three pixel fields, which paint and the
     * collision tests read instead of the fixed values.
     */
    public final void translate(int dx, int dy, int dz) {
        fixedX += dx;
        fixedY += dy;
        fixedZ += dz;
        pixelX = (short) MathUtil.fromFixed(fixedX);
        pixelY = (short) MathUtil.fromFixed(fixedY);
        pixelZ = (short) MathUtil.fromFixed(fixedZ);
    }

    /**
     * Velocities are in the same fixed-point units as the position, so one call moves the sprite
     * by one velocity step on each axis.
     */
    public final void applyVelocity() {
        fixedX += velocityX;
        fixedY += velocityY;
        pixelX = (short) MathUtil.fromFixed(fixedX);
        pixelY = (short) MathUtil.fromFixed(fixedY);
        fixedZ += velocityZ;
        pixelZ = (short) MathUtil.fromFixed(fixedZ);
    }

    /**
     * fixedZ and pixelZ are left unchanged.
     */
    public final void setPositionXY(int x, int y) {
        fixedX = x;
        fixedY = y;
        pixelX = (short) MathUtil.fromFixed(fixedX);
        pixelY = (short) MathUtil.fromFixed(fixedY);
    }

    public final void setPositionXYZ(int x, int y, int z) {
        fixedX = x;
        fixedY = y;
        fixedZ = z;
        pixelX = (short) MathUtil.fromFixed(fixedX);
        pixelY = (short) MathUtil.fromFixed(fixedY);
        pixelZ = (short) MathUtil.fromFixed(fixedZ);
    }

    /**
     * Both sizes come from the bounds that updateFrame last computed.
     */
    public final int getBoundsHeight() { return boundBottom - boundTop; }

    public final int getBoundsWidth() { return boundRight - boundLeft; }

    /**
     * The early return skips rebuilding when the requested set is already current.
     */
    private void changeTransformSet(int desiredSet) {
        if (desiredSet == setIndex) return;
        updateFrame(sequenceIndex, frameIndex, desiredSet);
    }

    // Apply a transform relative to the current set
    public final void applyTransform(int which) {
        // The request is relative to the current set: from set 1, which 1 returns to set 0 and
        // which 2 gives set 3.
        int nextSet = transformTable[this.setIndex][which];
        this.changeTransformSet(nextSet);
        // Only which 2 turns the rotation field, by four eighth-turns, so 2 becomes 6 and 6
        // becomes 2.
        if (which == 2) {
            rotation = (byte) ((rotation + 4) % 8);
        }
    }

    /**
     * Each tile of the current frame goes at pixel position plus tile offset plus view offset; z
     * is subtracted from y so a raised sprite is drawn further up.
     */
    public final void paint(Graphics g, int viewX, int viewY) {
        if (!visible) return;
        int numTiles, fi;
        // Tiles are walked from last to first, so tile 0 is drawn last.
        numTiles = tileIndices[fi = sequences[sequenceIndex][frameIndex] & 0xFF].length - 1;
        while (numTiles >= 0) {
            atlas.drawImageFlipped(g, tileIndices[fi][numTiles] & 0xFF,
                    pixelX + offsetX[setIndex][fi][numTiles] + viewX,
                    pixelY + offsetY[setIndex][fi][numTiles] + viewY - pixelZ,
                    transformIds[setIndex][fi][numTiles]);
            numTiles--;
        }
    }

    /**
     * groupA and groupB are box indices inside each sprite's current box set, and each sprite's
     * pixel position offsets its box.
     */
    public static final boolean collidesWith(Sprite a, int groupA, Sprite b, int groupB, boolean useMask) {
        return BoxSet.intersects(a.currentBoxes, groupA, a.pixelX, a.pixelY, a.pixelZ,
                b.currentBoxes, groupB, b.pixelX, b.pixelY, b.pixelZ, useMask);
    }

    /**
     * The given boxes sit at z 0, so only their own z range is compared in depth.
     */
    public static final boolean collidesWithBoxes(Sprite a, int groupA, BoxSet boxes, int groupB, int bx, int by, boolean useMask) {
        return BoxSet.intersects(a.currentBoxes, groupA, a.pixelX, a.pixelY, a.pixelZ,
                boxes, groupB, bx, by, 0, useMask);
    }

    // Create a copy of this sprite.
    // Frame, box and sequence data are shared by reference; position, bounds and
    // frame state are copied, and the extra data arrays get their own copies.
    public final Sprite copy() {
        // Velocities, subSprites and parent are not copied, so the copy starts with zero velocity
        // and no parent or children.
        Sprite copy = new Sprite();
        copy.atlas = atlas;
        copy.spriteGroup = spriteGroup;
        copy.groupIndex = groupIndex;
        copy.drawLayer = drawLayer;
        copy.pixelX = pixelX;
        copy.pixelY = pixelY;
        copy.pixelZ = pixelZ;
        copy.fixedX = fixedX;
        copy.fixedY = fixedY;
        copy.fixedZ = fixedZ;
        copy.boundLeft = boundLeft;
        copy.boundRight = boundRight;
        copy.boundTop = boundTop;
        copy.boundBottom = boundBottom;
        copy.setIndex = setIndex;
        copy.originX = originX;
        copy.originY = originY;
        copy.visible = visible;
        copy.boxSets = boxSets;
        copy.currentBoxes = currentBoxes;
        copy.tileIndices = tileIndices;
        copy.boxIndices = boxIndices;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        copy.transformIds = transformIds;
        copy.sequences = sequences;
        copy.sequenceIndex = sequenceIndex;
        copy.frameIndex = frameIndex;
        if (extraData != null) {
            copy.extraData = new byte[extraData.length];
            System.arraycopy(extraData, 0, copy.extraData, 0, extraData.length);
        }
        if (extraShorts != null) {
            copy.extraShorts = new short[extraShorts.length];
            System.arraycopy(extraShorts, 0, copy.extraShorts, 0, extraShorts.length);
        }
        if (extraInts != null) {
            copy.extraInts = new int[extraInts.length];
            System.arraycopy(extraInts, 0, copy.extraInts, 0, extraInts.length);
        }
        copy.rotation = rotation;
        copy.flags = flags;
        return copy;
    }
}
