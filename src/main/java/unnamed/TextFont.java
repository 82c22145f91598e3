/*
 * Wraps a system-face font with a color, caching its line height and space width, and draws single
 * strings or word arrays onto the shared GameCanvas.graphics, which must be set before drawing.
 * drawLines first shifts the start point for the anchor, then lays words left to right one space
 * width apart.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextFont
{

	public TextFont(int color, int size)
	{
		this(color, Font.STYLE_BOLD, size);
	}


	public TextFont(int color, int style, int size)
	{
		font       = Font.getFont(Font.FACE_SYSTEM, style, size);
		this.color = color;
		height     = font.getHeight();
		// Must follow the font assignment, since charWidth reads font.
		spaceWidth = charWidth(' ');
	}

	public final int charWidth(char c)
	{
		return font.charWidth(c);
	}

	public final int stringWidth(String s)
	{
		return font.stringWidth(s);
	}

	public final void drawText(String str, int x, int y, int anchor)
	{
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.setFont(font);
		GameCanvas.graphics.drawString(str, x, y, anchor);
	}
	
	// Draw seperate words
	public final void drawLines(String[] s, int x, int y, int anchor)
	{
		// Justify
		if ((anchor & (Graphics.RIGHT|Graphics.HCENTER)) != 0)
		{
			int width = 0, len = s.length - 1;
			// Sums every word plus one space between each; widths 10 and 20 with space 4 give 34,
			// so HCENTER shifts x left by 17.
			for (int i = len; --i >= 0;)
				width += stringWidth(s[i]) + spaceWidth;
			width += stringWidth(s[len]);
			x -= ((anchor & Graphics.HCENTER) != 0) ? (width >> 1) : width;
		}
		// VCENTER lifts y by half the height, BOTTOM by all of it, because each word is then drawn
		// from TOP|LEFT.
		y -= ((anchor & (Graphics.BOTTOM|Graphics.VCENTER)) != 0) ? ((anchor & Graphics.VCENTER) != 0 ? (height >> 1) : height) : 0;
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.setFont(font);
		String str;
		for (int i = 0; i < s.length; i++)
		{
			// Empty words draw nothing and add no space.
			if (!(str = s[i]).equals(""))
			{
				GameCanvas.graphics.drawString(str, x, y, Graphics.TOP|Graphics.LEFT);
				x += stringWidth(str) + spaceWidth;
			}
		}
	}

	// Instance globals
	private Font font;
	int color;
	public int height;
	private int spaceWidth;
}
