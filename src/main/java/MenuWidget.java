/*
 * Keeps a page of text as lines already wrapped to the widget's width, plus the index of the first
 * line shown. setText splits and wraps the text and resets that index to 0, so it can be called
 * again at any time. update moves the index by one line per call, and paint draws from that index
 * as many lines as fit the height, clipped to the widget's rectangle.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Text page of the menu: wraps its text to the width in GameUtil.font and
// scrolls the lines that do not fit with up and down.
public final class MenuWidget
{
	public int mode;            // text alignment, as in GameUtil.drawAlignedText
	private int width, height;
	private int textColor, borderColor, offsets;
	private String[] lines = new String[0];
	private int firstLine;

	public MenuWidget(int type, int width, int height, int textColor, int borderColor, int offsets, int mode)
	{
		this.width = width;
		this.height = height;
		this.textColor = textColor;
		this.borderColor = borderColor;
		this.offsets = offsets;
		this.mode = mode;
	}

	public final void setText(String text)
	{
		Vector wrapped = new Vector();
		int start = 0;
		// The test is <= rather than <, so a trailing newline yields a last empty line: "a\nb\n"
		// wraps to "a", "b" and "". Empty text gives one empty line.
		while (start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if (end < 0)
			{
				end = text.length();
			}
			String line = "";
			int i = start;
			while (i < end)
			{
				int next = text.indexOf(' ', i);
				if (next < 0 || next > end)
				{
					next = end;
				}
				String word = text.substring(i, next);
				// A single word wider than the widget still goes on a line of its own, unsplit.
				if (line.length() > 0 && GameUtil.textWidth(line + " " + word) > width)
				{
					wrapped.addElement(line);
					line = word;
				}
				else
				{
					line = (line.length() > 0) ? line + " " + word : word;
				}
				i = next + 1;
			}
			wrapped.addElement(line);
			start = end + 1;
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		firstLine = 0;
	}

	private int visibleLines()
	{
		return Math.max(1, height / GameUtil.fontHeight);
	}

	public final void update()
	{
		// Moves at most one step per call. The upper bound is lines.length minus the visible
		// count, so text that fits within the height does not scroll.
		if (Game.isPressed(0x1004) && firstLine > 0)
		{
			firstLine--;
		}
		else if (Game.isPressed(0x2100) && firstLine < lines.length - visibleLines())
		{
			firstLine++;
		}
	}

	public final void paint(Graphics g, int x, int y)
	{
		// The clip is saved here and restored after drawing, so later painting on the same
		// Graphics is not confined to this widget.
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(x, y, width, height);
		for (int i = firstLine; i < lines.length && i < firstLine + visibleLines(); i++)
		{
			GameUtil.drawAlignedText(g, lines[i], textColor, borderColor, x, y + (i - firstLine) * GameUtil.fontHeight, width, GameUtil.fontHeight, offsets, mode);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
