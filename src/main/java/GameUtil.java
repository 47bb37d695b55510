import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// Engine-layer library: rendering, text, resource-pak loading, persistence
// and small geometry/bitfield helpers. All methods/fields are static.
public final class GameUtil
{
	public static int frameCounter = 0;
	public static MIDlet midlet = null;
	public static int framePeriod = 1000 / 15;
	public static boolean quitRequested = false;
	public static boolean paused = false;
	public static int loadTarget = 0;

	// Current font and its line height.
	public static Font font = Font.getDefaultFont();
	public static int fontHeight;

	// Entries of the loaded pak.
	public static byte[][] pakEntries;

	public static Random random;

	// Name of the record store used for saving.
	private static final String SAVE_FILE = "StodoRunning";

	static
	{
		// Built but never used.
		short[] transformCodes = new short[] { 0, 16384, 8192, 180, 16474, 270, 90, 8282 };

		// If there is no default font, fall back to a small system font.
		if (font == null)
		{
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		fontHeight = font.getHeight();
		new Hashtable();
		new Hashtable();
		new Vector();
		random = new Random();
		buildCrcTable();
	}

	// Fill a rectangle with a (possibly translucent) 32-bit 0xAARRGGBB colour.
	public static final void fillRectColor(Graphics g, int x, int y, int w, int h, int color)
	{
		if ((color & 0xff000000) == 0xff000000)
		{
			// Opaque: direct colour fill.
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
		else if ((color & 0xff000000) != 0x00000000)
		{
			// Translucent: build one row and repeat it for every line (scan length 0).
			int[] buffer = new int[w];
			buffer[0] = color;

			for (int i = 1; i < buffer.length; i += i)
			{
				System.arraycopy(buffer, 0, buffer, i, i + i > buffer.length ? buffer.length - i : i);
			}

			g.drawRGB(buffer, 0, 0, x, y, w, h, true);
		}
	}

	public static final void drawBorder(Graphics g, int x, int y, int w, int h, int thickness, int color)
	{
		fillRectColor(g, x, y, w - thickness, thickness, color);
		fillRectColor(g, x + w - thickness, y, thickness, h - thickness, color);
		fillRectColor(g, x + thickness, y + h - thickness, w - thickness, thickness, color);
		fillRectColor(g, x, y + thickness, thickness, h - thickness, color);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color)
	{
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	// Blit a sub-rectangle (rx, ry, rw, rh) of an image at (x, y).
	public static final void drawImageRegion(Graphics g, Image image, int rx, int ry, int rw, int rh, int x, int y)
	{
		// Prevent errors.
		try
		{
			g.drawRegion(image, rx, ry, rw, rh, 0, x, y, 20);
		}
		catch (IllegalArgumentException ex)
		{
			// Silently ignore invalid regions.
		}
	}

	// Blit an image, mirrored/rotated by the transform code.
	public static final void drawImageFlipped(Graphics g, Image image, int x, int y, int flip)
	{
		if (flip != 0)
		{
			// Sprite is transformed using drawRegion.
			g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip, x, y, 20);
		}
		else
		{
			g.drawImage(image, x, y, 20);
		}
	}

	// Draw an image aligned (with a sprite transform) into a box of width by height.
	public static final void drawImageAligned(Graphics g, Image image, int boxX, int boxY, int boxWidth, int boxHeight, int flip, int align)
	{
		// Transforms 4 and above swap width and height.
		int width = (flip < 4) ? image.getWidth() : image.getHeight();
		int height = (flip < 4) ? image.getHeight() : image.getWidth();

		// Align the image vertically and horizontally.
		if ((align & 0x4) != 0)
		{
			// Left-aligned: boxX stays.
		}
		else if ((align & 0x8) != 0)
		{
			boxX = boxX + boxWidth - width;
		}
		else
		{
			boxX = boxX + (boxWidth - width >> 1);
		}

		if ((align & 0x10) != 0)
		{
			// Top-aligned: boxY stays.
		}
		else if ((align & 0x20) != 0)
		{
			boxY = boxY + boxHeight - height;
		}
		else
		{
			boxY = boxY + (boxHeight - height >> 1);
		}
		drawImageFlipped(g, image, boxX, boxY, flip);
	}

	public static final void tileImage(Graphics g, Image image, int x, int y, int w, int h, int flip)
	{
		// Transforms 4 and above swap width and height.
		int width = (flip < 4) ? image.getWidth() : image.getHeight();
		int height = (flip < 4) ? image.getHeight() : image.getWidth();

		// Compute the columns and rows.
		int columns = (w + width - 1) / width;
		int rows = (h + height - 1) / height;

		// Save current clip bounds.
		int prevClipX = g.getClipX(),
			prevClipY = g.getClipY(),
			prevClipW = g.getClipWidth(),
			prevClipH = g.getClipHeight();

		// Clip to the tiled area.
		g.clipRect(x, y, w, h);

		for (int row = 0, posY = y; row < rows; row++, posY += height)
		{
			for (int column = 0, offsetX = x; column < columns; column++, offsetX += width)
			{
				drawImageFlipped(g, image, offsetX, posY, flip);
			}
		}

		// Restore clip.
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}

	public static final void setFontSize(int size)
	{
		if (font.getSize() != size)
		{
			font = Font.getFont(font.getFace(), font.getStyle(), size);
			fontHeight = font.getHeight();
		}
	}

	// Width of text (a single line) in the current font.
	public static final int textWidth(String text)
	{
		return font.stringWidth(text);
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int fontColor, int borderColor, int offsets)
	{
		g.setFont(font);

		// Draw the edge text according to the given bit offsets.
		if (offsets != 0)
		{
			g.setColor(borderColor);
			for (int j = y - 1; j <= y + 1; j++)
			{
				for (int i = x - 1; i <= x + 1; i++)
				{
					if ((offsets & 0x1) != 0)
					{
						g.drawString(text, i, j, 20 | 4);
					}
					offsets >>= 1;
				}
			}
		}

		g.setColor(fontColor);
		g.drawString(text, x, y, 20 | 4);
	}

	// Draw aligned text using an outlined font.
	// align: 0x4 = left, 0x8 = right, 0x10 = top, 0x20 = bottom.
	public static final void drawAlignedText(Graphics g, String text, int fontColor, int borderColor, int boxX, int boxY, int boxWidth, int boxHeight, int offsets, int align)
	{
		int textWidth = textWidth(text);

		// Align text vertically and horizontally.
		if ((align & 0x4) != 0)
		{
			// Left-aligned: boxX stays.
		}
		else if ((align & 0x8) != 0)
		{
			boxX = boxX + boxWidth - textWidth;
		}
		else
		{
			boxX = boxX + (boxWidth - textWidth >> 1);
		}

		if ((align & 0x10) != 0)
		{
			// Top-aligned: boxY stays.
		}
		else if ((align & 0x20) != 0)
		{
			boxY = boxY + boxHeight - fontHeight;
		}
		else
		{
			boxY = boxY + (boxHeight - fontHeight >> 1);
		}
		drawOutlinedText(g, text, boxX, boxY, fontColor, borderColor, offsets);
	}

	// Draw a string using a font sprite whose first glyph is firstChar.
	public static final void drawSpriteText(Graphics g, ImageList image, char firstChar, int spacing, String text, int x, int y)
	{
		for (int i = 0, posX = x, index = 0; i < text.length(); i++)
		{
			index = text.charAt(i) - firstChar;
			image.drawImage(g, index, posX, y);
			posX += image.getImageWidth(index) + spacing;
		}
	}

	// Decode a UTF-8 byte sequence into a String (1–3 byte sequences).
	public static final String decodeUtf8(byte[] data)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0, c; i < data.length;)
		{
			if ((c = data[i++] & 0xff) < 0x80)
			{
				sb.append((char)c);
			}
			else if (c > 0xbf && c < 0xe0)
			{
				sb.append((char)(((c & 0x1f) << 6) | (data[i++] & 0x3f)));
			}
			else
			{
				sb.append((char)(((c & 0x0f) << 12) | ((data[i++] & 0x3f) << 6) | (data[i++] & 0x3f)));
			}
		}
		return sb.toString();
	}

	public static final Image createImage(int width, int height)
	{
		return Image.createImage(width, height);
	}

	// Load a .pak resource: 16-bit count, then per resource a 16-bit length
	// followed by length bytes. Bytes are stored with a +(count*2+1) bias,
	// which is subtracted back out.
	public static final byte[][] loadPak(String source)
	{
		try
		{
			pakEntries = null;


			// Initialize the input stream of the resource file.
			InputStream input = midlet.getClass().getResourceAsStream(source);
			DataInputStream in = new DataInputStream(input);

			// Read every entry.
			byte[][] resources = pakEntries = new byte[in.readShort()][];
			for (int i = 0, length = (resources.length * 2) + 1; i < resources.length; i++)
			{
				resources[i] = new byte[in.readShort()];
				in.readFully(resources[i]);

				for (int j = resources[i].length - 1; j >= 0; j--)
				{
					resources[i][j] -= length;
				}
			}

			input.close();
		}
		catch (IOException ex)
		{
			// Silently ignore unreadable resources.
		}
		return pakEntries;
	}

	public static final void unloadPak()
	{
		pakEntries = null;
	}

	public static final Image getPakImage(int index)
	{
		return imageFromBytes(pakEntries[index]);
	}

	private static Image imageFromBytes(byte[] data)
	{
		return Image.createImage(data, 0, data.length);
	}

	// Read a whole resource file into a byte array.
	public static final byte[] readResource(String file)
	{
		byte[] buffer = null;
		try
		{
			// Count the bytes of the resource file to know how much memory is required
			int fileLength = 0;
			InputStream input = midlet.getClass().getResourceAsStream(file);
			while (input.read() != -1)
			{
				fileLength++;
			}
			input.close();

			// Read the resource file
			buffer = new byte[fileLength];
			input = midlet.getClass().getResourceAsStream(file);
			new DataInputStream(input).readFully(buffer);
			input.close();
		}
		catch (Exception ex)
		{
			// Silently ignore unreadable resources.
		}
		return buffer;
	}

	// Return an entry of the loaded pak.
	public static final byte[] getPakEntry(int index)
	{
		return pakEntries[index];
	}

	// Skim a single resource entry by index from a resource pak.
	public static final byte[] readPakEntry(String source, int index)
	{
		byte[] buffer = null;
		try
		{
			// Initialize the input stream of the resource file.
			InputStream input = midlet.getClass().getResourceAsStream(source);
			DataInputStream in = new DataInputStream(input);

			// Skip the entries before the wanted one.
			short entryCount = in.readShort();
			for (int i = 0; i < index && i < entryCount; i++)
			{
				in.skipBytes(in.readShort());
			}

			// Read the entry and undo the +(count*2+1) byte bias.
			buffer = new byte[in.readShort()];
			in.readFully(buffer);

			for (int j = (entryCount * 2) + 1, i = buffer.length - 1; i >= 0; i--)
			{
				buffer[i] -= j;
			}

			input.close();
		}
		catch (Exception ex)
		{
			// Silently ignore unreadable resources.
		}
		return buffer;
	}

	// Return a record of the record store.
	public static final byte[] loadRecord(int recordID)
	{
		byte[] data = null;
		try
		{
			RecordStore store = RecordStore.openRecordStore(SAVE_FILE, true);

			// Record ids in the store start at 1.
			if (store.getNumRecords() > recordID)
			{
				data = store.getRecord(recordID + 1);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			// Silently ignore storage errors.
		}

		return data;
	}

	// Write the records in the record store.
	public static final void saveRecord(int recordID, byte[] data)
	{
		try
		{
			// Read the previous records.
			RecordStore store = RecordStore.openRecordStore(SAVE_FILE, true);
			byte[][] records = new byte[Math.max(recordID + 1, store.getNumRecords())][0];
			for (int i = store.getNumRecords(); i > 0; i--)
			{
				records[i - 1] = store.getRecord(i);
			}
			records[recordID] = data;

			// Save the records in place, adding those the store does not hold yet.
			for (int i = 0; i < records.length; i++)
			{
				if (i < store.getNumRecords())
					store.setRecord(i + 1, records[i], 0, records[i].length);
				else
					store.addRecord(records[i], 0, records[i].length);
			}
			store.closeRecordStore();
		}
		catch (Exception ex)
		{
			// Silently ignore storage errors.
		}
	}

	public static final int clamp(int n, int min, int max)
	{
		return (n < min) ? min : ((n > max) ? max : n);
	}

	public static final boolean pointInRect(int x, int y, int x1, int y1, int x2, int y2)
	{
		return x >= x1 && x <= x2 && y >= y1 && y <= y2;
	}

	public static final boolean pointInSizedRect(int x, int y, int x1, int y1, int w, int h)
	{
		return pointInRect(x, y, x1, y1, x1 + w - 1, y1 + h - 1);
	}

	// Transform a rectangle by a sprite transform code around (cx, cy).
	// centered: true mirrors the box edges around the pixel (cx, cy), false
	// moves the box centre around the point (cx, cy).
	// Returns {x1, y1, width, height} after the transform.
	public static final int[] transformRect(int x, int y, int width, int height, int cx, int cy, int transform, boolean centered)
	{
		int x1 = x, y1 = y;
		int w = width, h = height;
		int d = 0;
		int d2 = 0;

		if (centered)
		{
			// Transforms 4 and above swap width and height.
			if (transform >= 4)
			{
				w = height;
				h = width;
			}

			switch (transform)
			{
			case 1:
				y1 = (cy << 1) + 1 - y - h;
				break;

			case 2:
				x1 = (cx << 1) + 1 - x - w;
				break;

			case 3:
				x1 = (cx << 1) + 1 - x - w;
				y1 = (cy << 1) + 1 - y - h;
				break;

			case 4:
				x1 = y - cy + cx;
				y1 = x - cx + cy;
				break;

			case 5:
				x1 = cx + cy + 1 - y - w;
				y1 = x - cx + cy;
				break;

			case 6:
				x1 = y - cy + cx;
				y1 = cy + cx + 1 - x - h;
				break;

			case 7:
				x1 = cx + cy + 1 - y - w;
				y1 = cy + cx + 1 - x - h;
				break;
			}
		}
		else
		{
			// Offset of the box centre from (cx, cy).
			d = x + (width >> 1) - cx;
			d2 = y + (height >> 1) - cy;

			// Transforms 4 and above swap width and height.
			if (transform >= 4)
			{
				w = height;
				h = width;
			}

			switch (transform)
			{
			case 1:
				y1 = cy - d2 - (h >> 1);
				break;

			case 2:
				x1 = cx - d - (w >> 1);
				break;

			case 3:
				x1 = cx - d - (w >> 1);
				y1 = cy - d2 - (h >> 1);
				break;

			case 4:
				x1 = cx + d2 - (w >> 1);
				y1 = cy + d - (h >> 1);
				break;

			case 5:
				x1 = cx - d2 - (w >> 1);
				y1 = cy + d - (h >> 1);
				break;

			case 6:
				x1 = cx + d2 - (w >> 1);
				y1 = cy - d - (h >> 1);
				break;

			case 7:
				x1 = cx - d2 - (w >> 1);
				y1 = cy - d - (h >> 1);
				break;
			}
		}
		return new int[] { x1, y1, w, h };
	}

	// Expand (or shrink when amount < 0) the array around index, opening a gap.
	public static final byte[] insertGap(byte[] a, int i, int newGap)
	{
		byte[] b = new byte[a.length + newGap];
		System.arraycopy(a, 0, b, 0, i);
		if (newGap > 0)
		{
			System.arraycopy(a, i, b, i + newGap, a.length - i);
		}
		else
		{
			System.arraycopy(a, i - newGap, b, i, a.length + newGap - i);
		}
		return b;
	}

	public static final int[] insertGap(int[] a, int i, int newGap)
	{
		int[] b = new int[a.length + newGap];
		System.arraycopy(a, 0, b, 0, i);
		if (newGap > 0)
		{
			System.arraycopy(a, i, b, i + newGap, a.length - i);
		}
		else
		{
			System.arraycopy(a, i - newGap, b, i, a.length + newGap - i);
		}
		return b;
	}

	public static final int[][] insertGap(int[][] a, int i, int newGap)
	{
		int[][] b = new int[a.length + newGap][];
		System.arraycopy(a, 0, b, 0, i);
		if (newGap > 0)
		{
			System.arraycopy(a, i, b, i + newGap, a.length - i);
		}
		else
		{
			System.arraycopy(a, i - newGap, b, i, a.length + newGap - i);
		}
		return b;
	}

	public static final short[][] insertGap(short[][] a, int i, int newGap)
	{
		short[][] b = new short[a.length + newGap][];
		System.arraycopy(a, 0, b, 0, i);
		if (newGap > 0)
		{
			System.arraycopy(a, i, b, i + newGap, a.length - i);
		}
		else
		{
			System.arraycopy(a, i - newGap, b, i, a.length + newGap - i);
		}
		return b;
	}

	public static final short readShortAt(byte[] data, int address)
	{
		return (short)((data[address] << 8 & 0xff00) | (data[address + 1] & 0xff));
	}

	public static final int readIntAt(byte[] data, int address)
	{
		return (data[address] << 24 & 0xff000000) | (data[address + 1] << 16 & 0xff0000) | (data[address + 2] << 8 & 0xff00) | (data[address + 3] & 0xff);
	}

	public static final boolean hasFlag(int value, int flag)
	{
		return (value & flag) != 0;
	}

	public static final int setFlag(int value, boolean enable, int flag)
	{
		return (enable) ? value | flag : value & ~flag;
	}

	public static final int replaceBits(int x, int n, int mask, int shift)
	{
		return (x & ~mask) | ((n << shift) & mask);
	}

	public static final int randomInt(int min, int max)
	{
		return ((random.nextInt() >>> 1) % (max - min + 1)) + min;
	}

	// Build the CRC-32 table (IEEE polynomial 0xEDB88320).
	private static final int[] buildCrcTable()
	{
		int[] table = new int[256];
		for (int n = 0; n < 256; n++)
		{
			int c = n;
			for (int k = 0; k < 8; k++)
			{
				c = ((c & 1) != 0) ? 0xEDB88320 ^ (c >>> 1) : (c >>> 1);
			}
			table[n] = c;
		}
		return table;
	}
}
