import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Composite GUI element: an image, text, or both, with alignment.
public final class UiElement
{
	public static byte BUTTON_NONE = -1;
	public static byte BUTTON_SELECT = 0;
	public static byte BUTTON_BACK = 1;

	public byte type = BUTTON_NONE;
	public short posX, posY;       // drawn position
	public short width, height;    // size
	public String text = null;     // text, or null
	public int fontSize = 8;
	public short wrapWidth = 495;
	public byte lineGap = 3;
	public int textColor = 0xffffffff;
	public int bgColor = 0xff000000;
	public Image image = null;
	public byte transform = 0;     // sprite transform index
	public byte anchor = 3;

	// type = button kind (BUTTON_*); image may be null for text-only elements.
	public UiElement(int type, Image image)
	{
		this.type = (byte)type;
		this.image = image;
	}

	public final void setSize(int w, int h)
	{
		width = (short)w;
		height = (short)h;
	}

	// Position of this element within its parent area, by alignment.
	public final void layout(int parentX, int parentY, int parentWidth, int parentHeight, int align)
	{
		if ((align & 0x4) != 0)
		{
			posX = (short)(parentX);
		}
		else if ((align & 0x8) != 0)
		{
			posX = (short)(parentX + parentWidth - width);
		}
		else
		{
			posX = (short)(parentX + (parentWidth - width >> 1));
		}

		if ((align & 0x10) != 0)
		{
			posY = (short)(parentY);
		}
		else if ((align & 0x20) != 0)
		{
			posY = (short)(parentY + parentHeight - height);
		}
		else
		{
			posY = (short)(parentY + (parentHeight - height >> 1));
		}
	}

	public final void draw(Graphics g)
	{
		// Draw the sprite element by the cell
		if (image != null)
		{
			GameUtil.drawImageAligned(g, image, posX, posY, width, height, transform, anchor);
		}

		// Draw the text by the cell
		if (text != null)
		{
			int prevFontSize = GameUtil.font.getSize();
			if (fontSize != prevFontSize)
			{
				GameUtil.setFontSize(fontSize);
			}

			GameUtil.drawAlignedText(g, text, textColor, bgColor, posX, posY, width, height, wrapWidth, lineGap);

			if (fontSize != prevFontSize)
			{
				GameUtil.setFontSize(prevFontSize);
			}
		}
	}

	// Expand (or shrink when amount < 0) the array around index, opening a gap.
	public static final UiElement[] insertGap(UiElement[] array, int index, int amount)
	{
		UiElement[] newArray = new UiElement[array.length + amount];
		System.arraycopy(array, 0, newArray, 0, index);
		if (amount > 0)
		{
			System.arraycopy(array, index, newArray, index + amount, array.length - index);
		}
		else
		{
			System.arraycopy(array, index - amount, newArray, index, array.length + amount - index);
		}
		return newArray;
	}
}
