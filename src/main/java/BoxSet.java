public final class BoxSet {
    public int[] masks;  // collision masks, one per box
    public int count;
    public byte[][] boxes;  // [x, y, z, width, height, depth] per hitbox

    public BoxSet() {
        this.masks = new int[0];
        this.count = 0;
        this.boxes = new byte[0][];
    }

    // Add a hitbox with given mask and dimensions
    public final void addBox(int mask, byte[] boxData) {
        this.masks = GameUtil.insertGap(this.masks, this.count, 1);
        byte[][] newBoxes = new byte[this.count + 1][];
        System.arraycopy(this.boxes, 0, newBoxes, 0, this.count);
        this.boxes = newBoxes;
        this.masks[this.count] = mask;
        this.boxes[this.count] = boxData;
        this.count++;
    }

    public final int getX(int boxIndex) {
        return this.boxes[boxIndex][0];
    }

    public final int getY(int boxIndex) {
        return this.boxes[boxIndex][1];
    }

    public final int getZ(int boxIndex) {
        return this.boxes[boxIndex][2];
    }

    public final int getWidth(int boxIndex) {
        return this.boxes[boxIndex][3] & 0xFF;
    }

    public final int getHeight(int boxIndex) {
        return this.boxes[boxIndex][4] & 0xFF;
    }

    public final int getDepth(int boxIndex) {
        return this.boxes[boxIndex][5] & 0xFF;
    }

    // Create a deep copy of this BoxSet
    public final BoxSet copy() {
        BoxSet newSet = new BoxSet();
        newSet.masks = new int[this.count];
        System.arraycopy(this.masks, 0, newSet.masks, 0, this.count);
        newSet.boxes = new byte[this.count][];
        for (int i = this.count - 1; i >= 0; i--) {
            newSet.boxes[i] = new byte[this.boxes[i].length];
            System.arraycopy(this.boxes[i], 0, newSet.boxes[i], 0, this.boxes[i].length);
        }
        newSet.count = this.count;
        return newSet;
    }

    // Transform hitbox coordinates
    // @param flipMode transform set index passed to transformRect
    // @param originX  sprite origin X offset
    // @param originY  sprite origin Y offset
    // @param updateVisuals  passed through to transformRect
    public final void transformBoxes(int flipMode, int originX, int originY, boolean updateVisuals) {
        for (int i = 0; i < this.count; i++) {
            int[] transformed = GameUtil.transformRect(
                this.boxes[i][0],
                this.boxes[i][1],
                this.boxes[i][3] & 0xFF,
                this.boxes[i][4] & 0xFF,
                originX >> 6,
                originY >> 6,
                flipMode,
                updateVisuals
            );
            this.boxes[i][0] = (byte) transformed[0];
            this.boxes[i][1] = (byte) transformed[1];
            this.boxes[i][3] = (byte) transformed[2];
            this.boxes[i][4] = (byte) transformed[3];
        }
    }

    // Test if two hitboxes intersect with optional mask filtering.
    // useMask determines whether to check (mask1 & mask2) == 0.
    public static final boolean intersects(BoxSet set1, int index1, int ix1, int iy1, int iz1, BoxSet set2, int index2, int ix2, int iy2, int iz2, boolean useMask) {
        if (useMask && (set1.masks[index1] & set2.masks[index2]) == 0) {
            return false;
        }
        return intersectsAt(set1, index1, ix1, iy1, iz1, set2, index2, ix2, iy2, iz2);
    }

    // Test if two boxes at given positions overlap in 3D
    private static boolean intersectsAt(BoxSet set1, int index1, int ix1, int iy1, int iz1, BoxSet set2, int index2, int ix2, int iy2, int iz2) {
        return rectsOverlapAt(
            set1.boxes[index1][0] + ix1, // x1 + offsetX1
            set1.boxes[index1][1] + iy1, // y1 + offsetY1
            set1.boxes[index1][2] + iz1, // z1 + offsetZ1 (starting Z)
            set1.boxes[index1][3] & 0xFF, // width1
            set1.boxes[index1][4] & 0xFF, // height1
            set1.boxes[index1][5] & 0xFF, // depth1
            set2.boxes[index2][0] + ix2, // x2 + offsetX2
            set2.boxes[index2][1] + iy2, // y2 + offsetY2
            set2.boxes[index2][2] + iz2, // z2 + offsetZ2 (starting Z)
            set2.boxes[index2][3] & 0xFF, // width2
            set2.boxes[index2][4] & 0xFF, // height2
            set2.boxes[index2][5] & 0xFF // depth2
        );
    }

    // 2D rectangle overlap test.
    private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (w1 > 0
            && h1 > 0
            && w2 > 0
            && h2 > 0
            && x1 < x2 + w2
            && x2 < x1 + w1
            && y1 < y2 + h2
            && y2 < y1 + h1);
    }

    // 3D box Z-range + XY rectangle overlap.
    private static boolean rectsOverlapAt(int x1, int y1, int z1, int w1, int h1, int d1, int x2, int y2, int z2, int w2, int h2, int d2) {
        return (d1 > 0
            && d2 > 0
            && z1 < z2 + d2 // box1z < box2z + depth2
            && z2 < z1 + d1 // box2z < box1z + depth1
            && rectsOverlap(x1, y1, w1, h1, x2, y2, w2, h2)); // 2D rectangle overlap test
    }
}
