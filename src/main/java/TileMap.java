/*
 * Builds a grid map from packed resources and answers collision queries against it for sprites.
 * The constructor reads /gameconfig into a base box set, pak section offsets and per-pak tile
 * bases. loadMapSection must run before any grid query: it decodes one config section into
 * per-cell bit fields, object entries, cached tile images and a sprite list. placeObject marks an
 * object's footprint in the cell bits and asks the attached MapView, if any, to repaint.
 * moveSprite moves sprites in 1/64-pixel units, splitting moves into sub-steps and using
 * findCellsHit and the sprite groups to decide which axes are blocked.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Start index of each image pak inside tileImages, built as running sums of the per-pak tile
	 * counts; static, so every constructor call rewrites it.
	 */
	private static short[] tileBaseIndex;
	/**
	 * Pak indexes read from /gameconfig: element 1 is where layouts start, element 2 where texture
	 * tables start, element 3 where the sections behind animations and sprite data start.
	 */
	private short[] sectionOffsets;
	/**
	 * Ids of the layout and texture table currently decoded; a different id in the next section
	 * drops and re-decodes that part.
	 */
	private byte loadedLayoutId = -1;
	private byte loadedTextureId = -1;
	/**
	 * Tile image cache kept across loads; entries the next section does not reference are nulled,
	 * and the rest are reused without reloading.
	 */
	private Image[] tileImages;
	
	/**
	 * Index 0 is the base set read from /gameconfig; indexes 1-3 are transformed copies made by
	 * updateSpriteSets and chosen per cell by its variant bits.
	 */
	public BoxSet[] spriteSets;
	/**
	 * Output of sortSpritesByAxis, consumed from the front by drainSpritesInRect.
	 */
	private short[][] sortedSprites;
	public MapView renderer = null;

	/**
	 * Four nibbles taken from section bytes 12 and 13; clearGrid zeroes them.
	 */
	public byte objectMarginTop;
	public byte objectMarginBottom;
	public byte objectMarginLeft;
	public byte objectMarginRight;
	// bits: ground image 0-6, ground transform 7-8, kind 9-12, variant 13-14, blocking 15
	private short[][] cellFlags;
	// bits: object 0-4, object transform 5-6, has object 7
	private byte[][] cellAttributes;
	public ImageList baseImages;
	/**
	 * For each layout image, the kind value a cell gets when it shows that ground image; used on
	 * load and again when an object is removed.
	 */
	private byte[] cellPaletteIndex;

	/**
	 * Grid size in cells and cell size in pixels; allocateGrid sets them with pixelWidth and
	 * pixelHeight as their products, and clearGrid zeroes them all.
	 */
	public short gridCountH;
	public short gridCountV;
	public byte gridWidth;
	public byte gridHeight;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * One flag per object layer, created on the first placement; layer values must be 0-2.
	 */
	public boolean[] usedObjectLayers = null;
	public boolean[][] coverPasses = null;
	public ImageList objectSprites;
	/**
	 * Nine bytes per object: [0] pak, [1] tile in pak, [2] and [3] footprint width and height in
	 * cells, [4] pixel lift, [5] layer, [6] kind, [7] and [8] nibbles from the section's D table.
	 */
	public byte[][] objectEntries;
	/**
	 * Indexed by section number counted from sectionOffsets[3], so section list entries address it
	 * directly.
	 */
	public Sprite[] animations;
	/**
	 * Ten groups (see initSpriteGroups), each grown or shrunk one slot at a time.
	 */
	public Sprite[][] spriteGroups;
	/**
	 * Single-box sprite moved around by moveSprite to test single points for slope handling.
	 */
	private Sprite probeSprite;
	
	/**
	 * Rebuilds the map from entry sectionIndex of /config.pak with sectionData appended to it, and
	 * returns the sprite list read at offset C. When progressTo exceeds progressFrom, loadTarget
	 * rises in shares of the span: for 0 to 100 it becomes 5, 15, 65, 85, then 100.
	 */
	public final short[][] loadMapSection(int sectionIndex, byte[] sectionData, int progressFrom, int progressTo) {
		int progressDelta = progressTo - progressFrom;
		int showProgress = progressDelta > 0 ? 1 : 0;
		if (showProgress != 0) {
			if (progressFrom == 0) Game.startLoading();
			GameUtil.loadTarget += 5 * progressDelta / 100;
		}
		// Drops the renderer, the sprite groups, the grid and the animations before loading, so
		// callers must call createRenderer again afterwards.
		releaseRenderer();
		initSpriteGroups();
		clearGrid();
		animations = null;
		if (showProgress != 0) {
			GameUtil.loadTarget += 10 * progressDelta / 100;
		}
		byte[][] configPak = GameUtil.loadPak("/config.pak");
		GameUtil.unloadPak();
		// Every pak entry from sectionOffsets[3] onward backs one animation slot.
		int configSectionCount = configPak.length - sectionOffsets[3];
		animations = new Sprite[configSectionCount];
		
		byte[] section = configPak[sectionIndex];
		// The header holds five unsigned 16-bit offsets into the section: A a cell-bit list, B
		// object placements, C the sprite list, D per-object nibbles, and E the section list.
		int offsetA = GameUtil.readShortAt(section, 0) & 0xffff;
		int offsetB = GameUtil.readShortAt(section, 2) & 0xffff;
		int offsetC = GameUtil.readShortAt(section, 4) & 0xffff;
		int offsetD = GameUtil.readShortAt(section, 6) & 0xffff;
		int offsetE = GameUtil.readShortAt(section, 8) & 0xffff;
		int sectionSize = section.length;
		
		// The count byte at offsetE grows by the appended length, and sectionData lands after the
		// original end, so its bytes become extra list entries; this only works when the list at
		// offsetE ends the section.
		section[offsetE] += sectionData.length;
		byte[] merged = GameUtil.insertGap(section, sectionSize, sectionData.length);
		System.arraycopy(sectionData, 0, merged, sectionSize, sectionData.length);
		section = merged;
		
		// The low 5 bits of byte 10 pick the layout, and its high bits later select the sprite
		// sets.
		byte layoutId = (byte)(section[10] & 0x1f);
		if (loadedLayoutId != layoutId) releaseTileImages();
		byte[] layoutData = configPak[sectionOffsets[1] + layoutId];

		// Byte 11 picks the object texture table; -1 means the section has none.
		byte textureId = section[11];
		if (loadedTextureId != textureId) clearObjects();
		byte[] textureData = null;
		if (textureId != -1) textureData = configPak[sectionOffsets[2] + textureId];
		
		// Keeps only the animation and sprite sections, then nulls configPak's entries.
		byte[][] configSections = new byte[configPak.length - sectionOffsets[3]][];
		System.arraycopy(configPak, sectionOffsets[3], configSections, 0, configSections.length);
		for (int ci = configPak.length - 1; ci >= 0; ci--) configPak[ci] = null;
		
		if (showProgress != 0) {
			GameUtil.loadTarget += 50 * progressDelta / 100;
		}
		// Marking pass: each tile referenced by the layout, the texture table or the listed
		// sections is flagged so that only those images are kept or loaded.
		boolean[] referenced = new boolean[tileImages.length];
		
		int layoutEntryCount = layoutData[0] & 0xff;
		int layoutPos = 1;
		// Layout data is triplets of pak, first tile and run length; entry counts tiles, not
		// triplets. Example: (2, 5, 3) flags tileBaseIndex[2]+5 to +7 and adds 3 to entry.
		for (int entry = 0, index = layoutPos; entry < layoutEntryCount; index += 3) {
			for (int row = 0; row < (layoutData[index + 2] & 0xff); row++) {
				referenced[tileBaseIndex[layoutData[index]] + (layoutData[index + 1] & 0xff) + row] = true;
				entry++;
			}
		}
		if (textureData != null) {
			int textureCount = textureData[0] & 0xff;
			int texturePos = 1;
			for (int ti = 0; ti < textureCount; ti++) {
				int textureValue = GameUtil.readIntAt(textureData, texturePos);
				// Each texture int carries the pak in bits 27-30 and the tile within it in bits
				// 19-26.
				referenced[tileBaseIndex[(textureValue & 0x78000000) >>> 27] + ((textureValue & 0x7f80000) >>> 19)] = true;
				texturePos += 4;
			}
		}
		
		int listPos = offsetE;
		int sectionCount = section[listPos++] & 0xff;
		for (int si = 0; si < sectionCount; si++) {
			// Each listed section starts with a total tile count followed by triplets like the
			// layout's, read until that count is used up.
			byte[] spriteData = configSections[section[listPos++] & 0xff];
			int spritePos = 0;
			spritePos++;
			int boxCount = spriteData[0] & 0xff;
			while (boxCount > 0) {
				int tileA = spriteData[spritePos++] & 0xff;
				int tileB = spriteData[spritePos++] & 0xff;
				int tileCount = spriteData[spritePos++] & 0xff;
				for (int ti = 0; ti < tileCount; ti++) {
					referenced[tileBaseIndex[tileA] + tileB + ti] = true;
				}
				boxCount -= tileCount;
			}
		}
		
		int deleteCount;
		// Unreferenced cached images are released before new ones are loaded.
		for (deleteCount = 0; deleteCount < tileImages.length; deleteCount++) {
			if (tileImages[deleteCount] != null && !referenced[deleteCount]) {
				tileImages[deleteCount] = null;
			}
		}
		
		// Opens each image pak in turn and decodes only referenced tiles that are not already
		// cached; pak entries are nulled as they are visited.
		for (deleteCount = 0; deleteCount < tileBaseIndex.length; deleteCount++) {
			GameUtil.loadPak(new StringBuffer("/img").append(deleteCount).append(".pak").toString());
			for (int i = 0; i < GameUtil.pakEntries.length; i++) {
				int tileIndex = i + tileBaseIndex[deleteCount];
				if (referenced[tileIndex] && tileImages[tileIndex] == null) {
					tileImages[tileIndex] = GameUtil.getPakImage(i);
				}
				GameUtil.pakEntries[i] = null;
			}
			GameUtil.unloadPak();
		}
		
		int innerPos = offsetE;
		int animationCount = section[innerPos++] & 0xff;
		for (int ai = 0; ai < animationCount; ai++) {
			int animIndex = section[innerPos++] & 0xff;
			// The same section slice that was scanned for tiles builds the animation.
			animations[animIndex] = Sprite.create(configSections[animIndex], tileImages, tileBaseIndex);
		}
		
		// Base images are added in the same order as the marking pass, so a cell's ground image n
		// addresses entry n of baseImages and of cellPaletteIndex.
		if (loadedLayoutId != layoutId) {
			int layoutSize = layoutData[0] & 0xff;
			int index = 1;
			baseImages = new ImageList();
			for (int en = 0; en < layoutSize; index += 3) {
				for (int row = 0; row < (layoutData[index + 2] & 0xff); row++) {
					baseImages.addImage(tileImages[tileBaseIndex[layoutData[index] & 0xff] + (layoutData[index + 1] & 0xff) + row]);
					en++;
				}
			}
			// two 4-bit palette entries per byte, following the layout entries
			cellPaletteIndex = new byte[layoutSize];
			for (int paletteIndex = 0; paletteIndex < layoutSize; paletteIndex++) {
				try {
					// Even indexes take the high nibble and odd indexes take the low one before
					// advancing; byte 0x3A gives 3 and then 10. A read past the data is swallowed
					// and leaves 0.
					cellPaletteIndex[paletteIndex] = (byte)(((paletteIndex & 1) == 0) ? (layoutData[index] & 0xff) >>> 4 : layoutData[index++] & 0xf);
				} catch (Exception e) {}
			}
			loadedLayoutId = layoutId;
		}
		
		// Decodes the texture table only when its id changed; textureCount is read as a signed
		// byte here.
		if (textureData != null && loadedTextureId != textureId) {
			byte textureCount = textureData[0];
			allocateObjects(textureCount);
			objectSprites = new ImageList();
			int texturePos = 1;
			for (int ti = 0; ti < textureCount; ti++) {
				int textureValue = GameUtil.readIntAt(textureData, texturePos);
				byte[] objectEntry = objectEntries[ti];
				objectEntry[0] = (byte)((textureValue & 0x78000000) >>> 27);
				objectEntry[1] = (byte)((textureValue & 0x7f80000) >>> 19);
				objectEntry[2] = (byte)((textureValue & 0x70000) >>> 16);
				objectEntry[3] = (byte)((textureValue & 0xe000) >>> 13);
				objectEntry[4] = (byte)((textureValue & 0x1f80) >>> 7);
				objectEntry[5] = (byte)((textureValue & 0x60) >>> 5);
				objectEntry[6] = (byte)((textureValue & 0x1f) >>> 0);
				// Image i in objectSprites belongs to object i, matching the ids placeObject uses.
				objectSprites.addImage(tileImages[tileBaseIndex[objectEntries[ti][0]] + objectEntries[ti][1]]);
				texturePos += 4;
			}
		}
		
		// Recorded even when there is no table, so a later section without one skips clearObjects.
		loadedTextureId = textureId;
		objectMarginTop = (byte)((section[12] & 0xf0) >>> 4);
		objectMarginBottom = (byte)((section[12] & 0xf) >>> 0);
		objectMarginLeft = (byte)((section[13] & 0xf0) >>> 4);
		objectMarginRight = (byte)((section[13] & 0xf) >>> 0);
		// Bytes 16 and 17 are cell counts and bytes 18 and 19 are cell sizes in pixels.
		allocateGrid(section[16] & 0xff, section[17] & 0xff, section[18], section[19]);
		// After the shift, bits 5-7 of byte 10 sit at bits 1-3 and enable spriteSets 1-3.
		updateSpriteSets(section[10] >> 4);
		if (showProgress != 0) {
			GameUtil.loadTarget += 20 * progressDelta / 100;
		}
		// Reset before the placements below update it.
		initCoverPasses();
		// One byte per cell from offset 20, filled from the last row and column back to (0,0). The
		// low 7 bits are the ground image.
		for (int row = gridCountV - 1, rowOffset = 20; row >= 0; --row)
			for (int col = gridCountH - 1; col >= 0; --col) {
				setGroundImage(col, row, section[rowOffset] & 0x7f);
				if ((section[rowOffset++] & 0x80) != 0)
					cellFlags[col][row] |= 0x4100;
				setCellKind(col, row, cellPaletteIndex[getGroundImage(col, row)]);
			}
		int offset = offsetA;
		short blockCount = GameUtil.readShortAt(section, offset);
		offset += 2;
		for (int b = 0; b < blockCount; b++) { 
			// Sets bit 7 and bit 13, giving value 1 in both ground transform and variant; on top
			// of 0x4100 both become 3.
			cellFlags[section[offset] & 0xff][section[offset + 1] & 0xff] |= 0x2080; 
			offset += 2; 
		}
		offset = offsetB;
		short stairCount = GameUtil.readShortAt(section, offset);
		offset += 2;
		int pos = 0;
		while (pos < stairCount) {
			// Header byte: bit 7 means a count byte follows, bits 5-6 are the transform, bits 0-4
			// the object index, then count column/row pairs. Example: 0xA3 reads a count and
			// places object 3 with transform 1.
			int entryHeader = section[offset++];
			int count = ((entryHeader & 0x80) == 0) ? 1 : section[offset++] & 0xff;
			int flags = entryHeader >> 5 & 0x3;
			for (int k = 0; k < count; k++) {
				placeObject(section[offset] & 0xff, section[offset + 1] & 0xff, entryHeader & 0x1f, flags);
				offset += 2;
			}
			// Counts placements rather than headers, matching the total read at offsetB.
			pos += count;
		}
		short[][] result = readSpriteList(section, offsetC);
		if (objectEntries != null) {
			int pi = offsetD;
			for (int i = 0; i < objectEntries.length; i++) {
				// One byte per object entry, high nibble to [7] and low nibble to [8].
				objectEntries[i][7] = (byte)((section[pi] >> 4) & 0xf);
				objectEntries[i][8] = (byte)(section[pi] & 0xf);
				pi++;
			}
		}
		if (showProgress != 0) {
			GameUtil.loadTarget = progressTo;
		}
		return result;
	}
	
	/**
	 * For k = 1 to 3, keeps spriteSets[k] only when bit k of flags is set. An existing copy is
	 * reused; a new one is copied from set 0 and transformed around half a cell in 1/64 units
	 * (gridWidth 16 gives 512).
	 */
	private void updateSpriteSets(int flags) {
		for (int k = 1; k < 4; k++) {
			if ((flags & 1 << k) != 0) {
				if (spriteSets[k] == null) {
					spriteSets[k] = spriteSets[0].copy();
					spriteSets[k].transformBoxes(k, gridWidth << 6 >> 1, gridHeight << 6 >> 1, false);
				}
			} else {
				spriteSets[k] = null;
			}
		}
	}
	
	/**
	 * The leading short is the total item count. Groups follow: a byte whose low 6 bits go to [0]
	 * and top 2 bits to [3], a sub-count, then three bytes per item for [1], [2] (unsigned) and
	 * [4] (signed). Header 0x45 gives [0]=5 and [3]=1.
	 */
	private static short[][] readSpriteList(byte[] data, int offset) {
		int pos = 0;
		int count = GameUtil.readShortAt(data, offset);
		offset += 2;
		short[][] result = new short[count][5];
		while (count > 0) {
			short row = (short)(data[offset] & 0x3f);
			short col = (short)(data[offset] >> 6 & 0x3);
			offset++;
			int subCount = data[offset++] & 0xff;
			for (int i = 0; i < subCount; i++) {
				result[pos][0] = row;
				result[pos][3] = col;
				result[pos][1] = (short)(data[offset++] & 0xff);
				result[pos][2] = (short)(data[offset++] & 0xff);
				result[pos][4] = data[offset++];
				pos++;
			}
			count -= subCount;
		}
		return result;
	}

	/**
	 * Insertion sort into a fresh array: axis 2 is ascending by [1], 0 descending by [2], 4
	 * ascending by [2], 6 descending by [1]. A row goes before existing equal rows, and other axis
	 * values keep input order. The bound pos < idx holds because idx rows are already inserted.
	 */
	public final void sortSpritesByAxis(short[][] sprites, int axis) {
		sortedSprites = new short[0][];
		for (int idx = 0; idx < sprites.length; idx++) {
			short[] spriteRow = sprites[idx];
			int pos = 0;
			while (pos < idx) {
				if (axis == 2 && spriteRow[1] <= sortedSprites[pos][1] 
						|| axis == 0 && spriteRow[2] >= sortedSprites[pos][2] 
						|| axis == 4 && spriteRow[2] <= sortedSprites[pos][2] 
						|| axis == 6 && spriteRow[1] >= sortedSprites[pos][1]) break;
				pos++;
			}
			sortedSprites = GameUtil.insertGap(sortedSprites, pos, 1);
			sortedSprites[pos] = spriteRow;
		}
	}

	/**
	 * Converts the pixel rectangle to an inclusive cell range (gridWidth 16, x 32, w 48 gives
	 * columns 2 to 4) and counts the rows whose [1],[2] fall in it. It then removes that many rows
	 * from the front of sortedSprites, so sortSpritesByAxis must have run first.
	 */
	public final short[][] drainSpritesInRect(int x, int y, int w, int h) {
		int left0 = x / gridWidth;
		int top0 = y / gridHeight;
		int left1 = (x + w - 1) / gridWidth;
		int top1 = (y + h - 1) / gridHeight;
		int drainCount = 0;
		for (int i = 0; i < sortedSprites.length; i++) {
			short[] spriteRow = sortedSprites[i];
			if (GameUtil.pointInRect(spriteRow[1], spriteRow[2], left0, top0, left1, top1)) {
				drainCount++;
			}
		}
		short[][] drained = new short[drainCount][];
		if (drainCount > 0) {
			System.arraycopy(sortedSprites, 0, drained, 0, drainCount);
			sortedSprites = GameUtil.insertGap(sortedSprites, 0, -drainCount);
		}
		return drained;
	}

	public final MapView createRenderer() {
		renderer = new MapView(this);
		return renderer;
	}

	private void releaseRenderer() {
		if (renderer != null) {
			renderer.reset();
			renderer = null;
		}
	}

	/**
	 * Draws nothing without a renderer; every sprite of every group is re-added after clearLayers
	 * each call, group 0 first.
	 */
	public final void paint(Graphics g) {
		if (renderer != null) {
			renderer.clearLayers();
			for (int groupIdx = 0; groupIdx < spriteGroups.length; groupIdx++) {
				Sprite[] group = spriteGroups[groupIdx];
				for (int spriteIdx = 0; spriteIdx < group.length; spriteIdx++) {
					Sprite sprite = group[spriteIdx];
					renderer.addSprite(sprite);
				}
			}
			renderer.paint(g);
		}
	}
	
	private void setHasObject(int col, int row, boolean flag) {
		// Bit 7 of the attribute byte.
		cellAttributes[col][row] = (byte)GameUtil.setFlag(cellAttributes[col][row], flag, 128);
	}
	
	public final int getObjectTransform(int col, int row) {
		return (cellAttributes[col][row] & 0x60) >>> 5;
	}
	
	private void setObjectTransform(int col, int row, int value) {
		// Mask 96 is bits 5-6.
		cellAttributes[col][row] = (byte)GameUtil.replaceBits(cellAttributes[col][row], value, 96, 5);
	}
	
	public final int getObjectIndex(int col, int row) {
		return (cellAttributes[col][row] & 0x1f) >>> 0;
	}
	
	private void setObjectIndex(int col, int row, int value) {
		// Mask 31 is bits 0-4, so object indexes range 0-31.
		cellAttributes[col][row] = (byte)GameUtil.replaceBits(cellAttributes[col][row], value, 31, 0);
	}
	
	private void setCellBlocking(int col, int row, boolean flag) {
		// Bit 15 of the cell flags.
		cellFlags[col][row] = (short)GameUtil.setFlag(cellFlags[col][row], flag, 32768);
	}
	
	public final int getCellVariant(int col, int row) {
		return (cellFlags[col][row] & 0x6000) >>> 13;
	}
	
	private void setCellVariant(int col, int row, int value) {
		// Mask 24576 is bits 13-14.
		cellFlags[col][row] = (short)GameUtil.replaceBits(cellFlags[col][row], value, 24576, 13);
	}
	
	public final int getCellKind(int col, int row) {
		return (cellFlags[col][row] & 0x1e00) >>> 9;
	}
	
	private void setCellKind(int col, int row, int value) {
		// Mask 7680 is bits 9-12, giving kinds 0-15.
		cellFlags[col][row] = (short)GameUtil.replaceBits(cellFlags[col][row], value, 7680, 9);
	}
	
	public final int getGroundTransform(int col, int row) {
		return (cellFlags[col][row] & 0x180) >>> 7;
	}
	
	public final int getGroundImage(int col, int row) {
		return (cellFlags[col][row] & 0x7f) >>> 0;
	}
	
	private void setGroundImage(int col, int row, int value) {
		// Mask 127 is bits 0-6.
		cellFlags[col][row] = (short)GameUtil.replaceBits(cellFlags[col][row], value, 127, 0);
	}
	
	private void releaseTileImages() {
		// Called only on a layout change; the tile image cache itself stays.
		baseImages = null;
		cellPaletteIndex = null;
	}
	
	private void clearGrid() {
		cellFlags = null;
		cellAttributes = null;
		objectMarginTop = 0;
		objectMarginBottom = 0;
		objectMarginLeft = 0;
		objectMarginRight = 0;
		usedObjectLayers = null;
		coverPasses = null;
		gridCountH = 0;
		gridCountV = 0;
		gridWidth = 0;
		gridHeight = 0;
		pixelWidth = 0;
		pixelHeight = 0;
	}
	
	/**
	 * Arrays are indexed [col][row], matching every accessor.
	 */
	private void allocateGrid(int width, int height, int wStep, int hStep) {
		gridCountH = (short)width;
		gridCountV = (short)height;
		gridWidth = (byte)wStep;
		gridHeight = (byte)hStep;
		pixelWidth = gridCountH * gridWidth;
		pixelHeight = gridCountV * gridHeight;
		cellFlags = new short[gridCountH][gridCountV];
		cellAttributes = new byte[gridCountH][gridCountV];
		new StringBuffer(" map_GridCountH:").append(gridCountH).append(" map_GridCountV:").append(gridCountV).append(" map_GridWidth:").append(gridWidth).append(" map_GridHeight:").append(gridHeight).toString();
	}
	
	private void markObjectLayerUsed(int layer) {
		if (usedObjectLayers == null) usedObjectLayers = new boolean[3];
		usedObjectLayers[layer] = true;
	}
	
	/**
	 * Rows 0 and 4 are null; rows 1-3 have four columns, and column 3 acts as a summary updated by
	 * updateCoverPasses.
	 */
	private void initCoverPasses() {
		coverPasses = new boolean[][] { null, { false, true, true, false }, { false, true, true, false }, { false, false, true, false }, null };
	}
	
	private void updateCoverPasses(int layer) {
		// In each of rows 1-3, column 3 becomes true once the placed layer's column is true there;
		// layer 1 sets it in rows 1 and 2 but not row 3.
		for (int j = 1; j <= 3; j++) {
			boolean[] curRow = coverPasses[j];
			curRow[layer] &= true;
			curRow[3] |= curRow[layer];
		}
	}
	
	public final boolean hasObject(int col, int row) {
		return (cellAttributes[col][row] & 0x80) != 0;
	}
	
	/**
	 * Reads the same bits as getCellVariant; they pick which spriteSets entry tests the cell.
	 */
	private int getCellAnimGroup(int col, int row) {
		return (cellFlags[col][row] & 0x6000) >>> 13;
	}
	
	public final int getCellTypeId(int col, int row) {
		return (cellFlags[col][row] & 0x1e00) >>> 9;
	}
	
	/**
	 * Places object value at (col,row) with the given transform, or removes the cell's object when
	 * value is negative, then repaints the cells its image covers.
	 */
	public final void placeObject(int col, int row, int value, int transform) {
		byte[] obj = null;
		int id;
		if (value >= 0) {
			setHasObject(col, row, true);
			setObjectIndex(col, row, value);
			setObjectTransform(col, row, transform);
			obj = objectEntries[value];
			int category = obj[6];
			// Only kinds with a nonzero mask in the base set change the footprint, which is
			// clipped at the grid edges.
			if (spriteSets[0].masks[category] != 0) {
				int cellW = obj[2];
				int cellH = obj[3];
				int x2 = Math.min(col + cellW, gridCountH) - 1;
				int y2 = Math.min(row + cellH, gridCountV) - 1;
				for (int y = row; y <= y2; y++)
					for (int x = col; x <= x2; x++) {
						setCellBlocking(x, y, true);
						setCellVariant(x, y, transform);
						setCellKind(x, y, category);
					}
			}
			markObjectLayerUsed(obj[5]);
			updateCoverPasses(obj[5]);
			id = value;
		} else {
			// The index is read from the cell before its flag is cleared; the index bits
			// themselves stay.
			id = getObjectIndex(col, row);
			setHasObject(col, row, false);
			obj = objectEntries[id];
			int category = obj[6];
			if (spriteSets[0].masks[category] != 0) {
				int cellW = obj[2];
				int cellH = obj[3];
				int x2 = Math.min(col + cellW, gridCountH) - 1;
				int y2 = Math.min(row + cellH, gridCountV) - 1;
				for (int y = row; y <= y2; y++)
					for (int x = col; x <= x2; x++) {
						setCellBlocking(x, y, false);
						// Restores the cell's own variant from its ground transform and its kind
						// from the palette.
						setCellVariant(x, y, getGroundTransform(x, y));
						setCellKind(x, y, cellPaletteIndex[getGroundImage(x, y)]);
					}
			}
		}
		int w = objectSprites.getImageWidth(id);
		int h = objectSprites.getImageHeight(id);
		// The image is centred on the footprint and bottom-aligned, raised by obj[4]. Example:
		// cells 16x16, col 3, row 5, footprint 2x1, image 24x40, lift 4 gives dx 52 and dy 52, so
		// cells 3-4 by 3-5 are repainted.
		int dx = col * gridWidth + (obj[2] * gridWidth - w >> 1);
		int dy = (row + obj[3]) * gridHeight - h - obj[4];
		repaintRegion(Math.max(dx / gridWidth, 0), 
				      Math.max(dy / gridHeight, 0), 
				      Math.min((dx + w - 1) / gridWidth, gridCountH - 1), 
				      Math.min((dy + h - 1) / gridHeight, gridCountV - 1));
	}
	
	private void repaintRegion(int left, int top, int right, int bottom) {
		// A no-op without a renderer.
		if (renderer != null) renderer.updateDirtyRegion(left, top, right, bottom);
	}
	
	private void clearObjects() {
		objectSprites = null;
		objectEntries = null;
	}
	
	private void allocateObjects(int count) {
		objectEntries = new byte[count][9];
	}
	
	public final void addSprite(int groupIdx, Sprite sprite) {
		int idx = spriteGroups[groupIdx].length;
		// Appends one slot at the end of the group.
		spriteGroups[groupIdx] = Sprite.resizeArray(spriteGroups[groupIdx], idx, 1);
		spriteGroups[groupIdx][idx] = sprite;
	}
	
	public final void removeSprite(int groupIdx, int spriteIdx) {
		spriteGroups[groupIdx] = Sprite.resizeArray(spriteGroups[groupIdx], spriteIdx, -1);
	}
	
	private void initSpriteGroups() {
		spriteGroups = new Sprite[10][0];
	}
	
	/**
	 * Tests only cell layer mask 1, never sprite groups.
	 */
	private boolean probeCollision() {
		return overlapsLayer(probeSprite, 0, 1, true);
	}
	
	// result bits: 1/2 x blocked, 4/8 y blocked, 16/32 z blocked, 64 hit a sprite
	public final int moveSprite(Sprite target, int[] groupIndices, boolean pushMode) {
		// Moves target by its velocity against cell layer 1 and the sprites in groupIndices, and
		// returns the bits listed above. Velocities are overwritten on the way.
		int result = 0;
		// If no pixel coordinate would change, applyVelocity moves the sprite without any
		// collision test and the result is 0.
		if (MathUtil.toCell(target.fixedX + target.velocityX) == target.pixelX 
				&& MathUtil.toCell(target.fixedY + target.velocityY) == target.pixelY 
				&& MathUtil.toCell(target.fixedZ + target.velocityZ) == target.pixelZ) {
			target.applyVelocity();
			return result;
		}
		int slopeAxis = -1;
		int slopeBits = 0;
		// Slope assist: outside pushMode, with at most one of the x and y velocities nonzero, the
		// two corners just past the leading edge of box 0 are probed.
		if (!pushMode && (target.velocityX == 0 || target.velocityY == 0)) {
			probeSprite.currentBoxes.masks = target.currentBoxes.masks;
			probeSprite.currentBoxes.boxes[0][5] = target.currentBoxes.boxes[0][5];
			if (target.velocityX != 0) {
				probeSprite.velocityX = 0;
				int cx = target.pixelX + target.currentBoxes.getX(0);
				int sy0 = target.fixedY + (target.currentBoxes.getY(0) << 6);
				int sy1 = target.fixedY + (target.currentBoxes.getY(0) + target.currentBoxes.getHeight(0) - 1 << 6);
				// Column just beyond the leading edge, in sub-units; the addition happens before
				// the shift.
				int ex = cx + (target.velocityX > 0 ? target.currentBoxes.getWidth(0) : -1) << 6;
				probeSprite.setPositionXYZ(ex, sy0, target.fixedZ);
				boolean hitTop = probeCollision();
				probeSprite.setPositionXYZ(ex, sy1, target.fixedZ);
				boolean hitBot = probeCollision();
				// Top corner blocked and bottom free: x motion becomes downward y motion of
				// |vx|*gridHeight/gridWidth, so vx 128 on 16x8 cells gives 64.
				if (hitTop && !hitBot) {
					slopeBits |= target.velocityX > 0 ? 1 : 2;
					slopeAxis = 1;
					int offset = Math.abs(target.velocityX) * gridHeight / gridWidth;
					target.velocityX = 0;
					probeSprite.setPositionXYZ(ex, sy0 + (target.velocityY = offset), target.fixedZ);
					// If the shifted point is free, the probe walks up a pixel at a time and stops
					// no later than the row of sy0, which was already found blocked; velocityY
					// then puts the top edge one pixel below it.
					if (!probeCollision()) {
						while (true) {
							probeSprite.pixelY--;
							if (probeCollision()) break;
						}
						target.velocityY = (probeSprite.pixelY + 1 << 6) - sy0;
					}
				} else if (!hitTop && hitBot) {
					slopeBits |= target.velocityX > 0 ? 1 : 2;
					slopeAxis = 3;
					int offset = -Math.abs(target.velocityX) * gridHeight / gridWidth;
					target.velocityX = 0;
					probeSprite.setPositionXYZ(ex, sy1 + (target.velocityY = offset), target.fixedZ);
					if (!probeCollision()) {
						while (true) {
							probeSprite.pixelY++;
							if (probeCollision()) break;
						}
						target.velocityY = (probeSprite.pixelY - 1 << 6) - sy1;
					}
				}
			} else {
				// Moving along y: the same test on the left and right corners turns y motion into
				// x motion.
				probeSprite.velocityY = 0;
				int cy = target.pixelY + target.currentBoxes.getY(0);
				int sx0 = target.fixedX + (target.currentBoxes.getX(0) << 6);
				int sx1 = target.fixedX + (target.currentBoxes.getX(0) + target.currentBoxes.getWidth(0) - 1 << 6);
				int ey = cy + (target.velocityY > 0 ? target.currentBoxes.getHeight(0) : -1) << 6;
				probeSprite.setPositionXYZ(sx0, ey, target.fixedZ);
				boolean hitLeft = probeCollision();
				probeSprite.setPositionXYZ(sx1, ey, target.fixedZ);
				boolean hitRight = probeCollision();
				if (hitLeft && !hitRight) {
					slopeBits |= target.velocityY > 0 ? 4 : 8;
					slopeAxis = 0;
					int offset = Math.abs(target.velocityY) * gridWidth / gridHeight;
					target.velocityY = 0;
					probeSprite.setPositionXYZ(sx0 + (target.velocityX = offset), ey, target.fixedZ);
					if (!probeCollision()) {
						while (true) {
							probeSprite.pixelX--;
							if (probeCollision()) break;
						}
						target.velocityX = (probeSprite.pixelX + 1 << 6) - sx0;
					}
				} else if (!hitLeft && hitRight) {
					slopeBits |= target.velocityY > 0 ? 4 : 8;
					slopeAxis = 2;
					int offset = -Math.abs(target.velocityY) * gridWidth / gridHeight;
					target.velocityY = 0;
					probeSprite.setPositionXYZ(sx1 + (target.velocityX = offset), ey, target.fixedZ);
					if (!probeCollision()) {
						while (true) {
							probeSprite.pixelX++;
							if (probeCollision()) break;
						}
						target.velocityX = (probeSprite.pixelX - 1 << 6) - sx1;
					}
				}
			}
		}
		int startX = target.fixedX;
		int startY = target.fixedY;
		int startZ = target.fixedZ;
		int origDx = target.velocityX;
		int origDy = target.velocityY;
		int origDz = target.velocityZ;
		int absDx = Math.abs(origDx);
		int absDy = Math.abs(origDy);
		int absDz = Math.abs(origDz);
		int maxMove = Math.max(Math.max(absDx, absDy), absDz);
		int incX = MathUtil.stepFraction(origDx, maxMove);
		int incY = MathUtil.stepFraction(origDy, maxMove);
		int incZ = MathUtil.stepFraction(origDz, maxMove);
		int stepCount = 1;
		int stepDx = origDx;
		int stepDy = origDy;
		int stepDz = origDz;
		// Moves longer than box 0 in any axis are split. Example: width 8 px (512) and dx 1300
		// give stepCount 3 and steps of 433, and 1300 % 3 = 1 is applied in the extra final pass.
		if (absDx > target.currentBoxes.getWidth(0) << 6 || absDy > target.currentBoxes.getHeight(0) << 6 || absDz > target.currentBoxes.getDepth(0) << 6) {
			stepCount += Math.max(Math.max(absDx / (target.currentBoxes.getWidth(0) << 6), absDy / (target.currentBoxes.getHeight(0) << 6)), absDz / (target.currentBoxes.getDepth(0) << 6));
			stepDx = origDx / stepCount;
			stepDy = origDy / stepCount;
			stepDz = origDz / stepCount;
		}
		// The extra pass moves only the division remainders; it stops at once when they are all
		// zero, as with an unsplit move.
		for (int step = 0; step <= stepCount; step++) {
			if (step == stepCount) {
				stepDx = origDx % stepCount;
				stepDy = origDy % stepCount;
				stepDz = origDz % stepCount;
				if (stepDx == 0 && stepDy == 0 && stepDz == 0) break;
			}
			int newX = startX + stepDx;
			int newY = startY + stepDy;
			int newZ = startZ + stepDz;
			int incXClone = incX;
			int incYClone = incY;
			int incZClone = incZ;
			// Number of whole-pixel increments in this step.
			int fineStepCount = Math.max(Math.max(Math.abs(stepDx), Math.abs(stepDy)), Math.abs(stepDz)) >> 6;
			boolean blocked = false;
			target.setPositionXYZ(newX, newY, newZ);
			// Tries the full step first; only on overlap does it return to the start and advance
			// in fine increments.
			if (overlapsLayer(target, 0, 1, true) 
					|| overlapsAny(target, 0, groupIndices, 0, true)) {
				target.setPositionXYZ(startX, startY, startZ);
				for (int fine = 0; fine <= fineStepCount; fine++) {
					if (fine == fineStepCount) {
						// The last fine increment applies what remains of the step.
						if (incXClone != 0) incXClone = stepDx % incX;
						if (incYClone != 0) incYClone = stepDy % incY;
						if (incZClone != 0) incZClone = stepDz % incZ;
					}
					if (incXClone == 0 && incYClone == 0 && incZClone == 0) break;
					short oldX = target.pixelX;
					short oldY = target.pixelY;
					short oldZ = target.pixelZ;
					target.translate(incXClone, incYClone, incZClone);
					int changedX = target.pixelX != oldX ? 1 : 0;
					int changedY = target.pixelY != oldY ? 1 : 0;
					int changedZ = target.pixelZ != oldZ ? 1 : 0;
					if (changedX != 0 || changedY != 0 || changedZ != 0) {
						// An axis whose pixel changed loses any earlier blocked flag: -4 clears
						// 1|2, -13 clears 4|8 and -49 clears 16|32.
						if (changedX != 0) result &= -4;
						if (changedY != 0) result &= -13;
						if (changedZ != 0) result &= -49;
						boolean hitSprite = overlapsAny(target, 0, groupIndices, 0, true);
						if (hitSprite) result |= 64;
						if (hitSprite 
								|| overlapsLayer(target, 0, 1, true)) {
							int contactMask = 0;
							// Each check undoes the other axes' increments; if the sprite is still
							// blocked, this axis caused the hit. Blocked axes are undone and
							// zeroed below.
							if (changedZ != 0) contactMask |= tryMove(target, groupIndices, -incXClone, -incYClone, 0, 2);
							if (changedY != 0) contactMask |= tryMove(target, groupIndices, -incXClone, 0, -incZClone, 1);
							if (changedX != 0) contactMask |= tryMove(target, groupIndices, 0, -incYClone, -incZClone, 0);
							if ((contactMask & 0x3) != 0) {
								result |= origDx > 0 ? 1 : 2;
								target.translate(-incXClone, 0, 0);
								incXClone = 0;
								stepDx = 0;
							}
							if ((contactMask & 0xc) != 0) {
								result |= origDy > 0 ? 4 : 8;
								target.translate(0, -incYClone, 0);
								incYClone = 0;
								stepDy = 0;
							}
							if ((contactMask & 0x30) != 0) {
								result |= origDz > 0 ? 16 : 32;
								target.translate(0, 0, -incZClone);
								incZClone = 0;
								stepDz = 0;
							}
							blocked = true;
						}
					}
					target.velocityX = (result & 0x3) != 0 ? 0 : origDx;
					target.velocityY = (result & 0xc) != 0 ? 0 : origDy;
					target.velocityZ = (result & 0x30) != 0 ? 0 : origDz;
					if ((target.velocityX == 0 && target.velocityY == 0 && target.velocityZ == 0) 
							|| (pushMode && blocked)) {
						break;
					}
				}
			}
			// In pushMode the first blocked sub-step ends the whole move.
			if (pushMode && blocked) break;
			startX = target.fixedX;
			startY = target.fixedY;
			startZ = target.fixedZ;
		}
		// A slope conversion always ends with x and y velocity cleared and its direction bits
		// added.
		if (slopeAxis >= 0) {
			target.velocityX = 0;
			target.velocityY = 0;
			result |= slopeBits;
		}
		return result;
	}
	
	/**
	 * Always undoes the trial move; returns 3, 12 or 48 for mask 0, 1 or 2 when the moved sprite
	 * overlaps something, else 0.
	 */
	private final int tryMove(Sprite sprite, int[] groupIndices, int dx, int dy, int dz, int mask) {
		sprite.translate(dx, dy, dz);
		if (isBlocked(sprite, groupIndices)) {
			sprite.translate(-dx, -dy, -dz);
			switch (mask) {
				case 0: return 3;
				case 1: return 12;
				case 2: return 48;
				default: break;
			}
		}
		sprite.translate(-dx, -dy, -dz);
		return 0;
	}
	
	private final boolean isBlocked(Sprite sprite, int[] groupIndices) {
		if (!overlapsLayer(sprite, 0, 1, true) && !overlapsAny(sprite, 0, groupIndices, 0, true)) return false;
		return true;
	}
	
	/**
	 * moveSprite zeroes blocked velocities; the flagged axes get their earlier values back
	 * afterwards.
	 */
	private int moveSpriteRestoring(Sprite sprite, int[] groupIndices, boolean excludeSelf, boolean zeroedX, boolean zeroedY, boolean zeroedZ) {
		int saveX = sprite.velocityX;
		int saveY = sprite.velocityY;
		int saveZ = sprite.velocityZ;
		int status = moveSprite(sprite, groupIndices, excludeSelf);
		if (zeroedX) sprite.velocityX = saveX;
		if (zeroedY) sprite.velocityY = saveY;
		if (zeroedZ) sprite.velocityZ = saveZ;
		return status;
	}
	
	/**
	 * Restores only the x velocity, and only when preserveDx is set.
	 */
	public final int moveSpriteSimple(Sprite sprite, int[] groupIndices, boolean excludeSelf, boolean preserveDx) {
		return moveSpriteRestoring(sprite, groupIndices, excludeSelf, preserveDx, false, false);
	}
	
	/**
	 * A box index the sprite lacks means no overlap.
	 */
	public static boolean overlaps(Sprite spriteA, int ca, Sprite spriteB, int cb, boolean checkBoxes) {
		if (ca >= spriteA.currentBoxes.count || cb >= spriteB.currentBoxes.count) return false;
		return Sprite.collidesWith(spriteA, ca, spriteB, cb, checkBoxes);
	}
	
	/**
	 * Scans candidates from last to first, skipping target itself, and prepends each hit, so
	 * indexes come out ascending. With stopAtFirst only the highest matching index is returned.
	 */
	private byte[] findOverlaps(Sprite target, int targetBoxSet, Sprite[] candidates, int candidateBoxSet, boolean checkBoxes, boolean stopAtFirst) {
		byte[] overlaps = new byte[0];
		if (targetBoxSet >= target.currentBoxes.count) return overlaps;
		byte idx = (byte)candidates.length;
		do {
			idx--;
			if (idx < 0) break;
			if (target != candidates[idx] 
					&& TileMap.overlaps(target, targetBoxSet, candidates[idx], candidateBoxSet, checkBoxes)) {
				overlaps = GameUtil.insertGap(overlaps, 0, 1);
				overlaps[0] = idx;
				if (stopAtFirst) break;
			}
		} while (true);
		return overlaps;
	}

	/**
	 * Groups are scanned last to first, and the first hit returns; a null array means no overlap.
	 */
	private boolean overlapsAny(Sprite target, int targetBoxSet, int[] groupIndices, int candidateBoxSet, boolean checkBoxes) {
		if (groupIndices != null) {
			for (int i = groupIndices.length - 1; i >= 0; i--) {
				if (findOverlaps(target, targetBoxSet, spriteGroups[groupIndices[i]], candidateBoxSet, checkBoxes, true).length > 0) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns {col,row} pairs for the cells whose boxes the sprite's box set touches; the box's
	 * pixel rectangle is converted to a cell range clipped to the grid.
	 */
	public final short[][] findCellsHit(Sprite sprite, int boxSet, int layerMask, boolean checkBoxes, boolean stopAtFirst) {
		short[][] cells = new short[0][];
		if (boxSet >= sprite.currentBoxes.count || sprite.currentBoxes.masks[boxSet] == 0) return cells;
		int spriteX = sprite.pixelX + sprite.currentBoxes.getX(boxSet);
		int spriteY = sprite.pixelY + sprite.currentBoxes.getY(boxSet);
		int cellX0 = spriteX / gridWidth;
		int cellY0 = spriteY / gridHeight;
		int cellX1 = (spriteX + sprite.currentBoxes.getWidth(boxSet) - 1) / gridWidth;
		int cellY1 = (spriteY + sprite.currentBoxes.getHeight(boxSet) - 1) / gridHeight;
		if (cellX0 < 0) cellX0 = 0;
		if (cellX1 >= gridCountH) cellX1 = gridCountH - 1;
		if (cellY0 < 0) cellY0 = 0;
		if (cellY1 >= gridCountV) cellY1 = gridCountV - 1;
		int cellTopY = cellY0 * gridHeight;
		for (int cy = cellY0; cy <= cellY1; cy++) {
			int cellLeftX = cellX0 * gridWidth;
			for (int cx = cellX0; cx <= cellX1; cx++) {
				int tileIndex = getCellTypeId(cx, cy);
				// A cell is tested only when its kind's mask in the base set shares a bit with
				// layerMask.
				if ((spriteSets[0].masks[tileIndex] & layerMask) != 0) {
					// The cell's variant bits pick which spriteSets entry tests it.
					BoxSet set = spriteSets[getCellAnimGroup(cx, cy)];
					if (Sprite.collidesWithBoxes(sprite, boxSet, set, tileIndex, cellLeftX, cellTopY, checkBoxes)) {
						// Prepended, so results come in reverse scan order.
						cells = GameUtil.insertGap(cells, 0, 1);
						cells[0] = new short[2];
						cells[0][0] = (short)cx;
						cells[0][1] = (short)cy;
						if (stopAtFirst) return cells;
					}
				}
				cellLeftX += gridWidth;
			}
			cellTopY += gridHeight;
		}
		return cells;
	}
	
	public final boolean overlapsLayer(Sprite sprite, int boxSet, int layerMask, boolean checkBoxes) {
		short[][] cells = findCellsHit(sprite, boxSet, layerMask, checkBoxes, true);
		if (cells.length > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reads /gameconfig into the base box set, section offsets and tile bases, then sizes the
	 * image cache and builds the probe sprite.
	 */
	public TileMap() {
		byte[] configData = GameUtil.readResource("/gameconfig");
		int pos = 0;
		
		int mapBoxCount = configData[pos++] & 0xff;
		spriteSets = new BoxSet[4];
		spriteSets[0] = new BoxSet();
		for (int index = 0; index < mapBoxCount; index++) {
			// Each box record is 10 bytes: a 4-byte int followed by six bytes.
			spriteSets[0].addBox(GameUtil.readIntAt(configData, pos), 
					new byte[] { configData[pos + 4], configData[pos + 5], configData[pos + 6], configData[pos + 7], configData[pos + 8], configData[pos + 9] });
			pos += 10;
		}
		
		int sectionOffsetCount = configData[pos++] & 0xff;
		sectionOffsets = new short[sectionOffsetCount];
		for (int index = 0; index < sectionOffsetCount; index++) {
			sectionOffsets[index] = (short)(configData[pos++] & 0xff);
		}
		
		int pakCount = configData[pos++] & 0xff;
		tileBaseIndex = new short[pakCount];
		int totalTiles = 0;
		// Running sums of per-pak tile counts: counts 10, 20 and 5 give bases 0, 10 and 30 and 35
		// tiles in all.
		for (int index = 0; index < pakCount; index++) {
			tileBaseIndex[index] = (short)totalTiles;
			totalTiles += configData[pos++] & 0xff;
		}
		
		tileImages = new Image[totalTiles];
		GameUtil.unloadPak();
		initSpriteGroups();
		// The probe gets one box whose bytes 3-5 are 1 and the rest 0; moveSprite copies the
		// target's masks and byte 5 of its first box into it before probing.
		probeSprite = new Sprite();
		probeSprite.currentBoxes = new BoxSet();
		BoxSet probeBoxSet = probeSprite.currentBoxes;
		byte[] probeBoxData = new byte[6];
		probeBoxData[3] = 1;
		probeBoxData[4] = 1;
		probeBoxData[5] = 1;
		probeBoxSet.addBox(0, probeBoxData);
	}
}
