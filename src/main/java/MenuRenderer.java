import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the current menu screen: its title, its picture, its rows and its text. The highlighted row
 * is SettingsStore.selection. The screen is drawn again only when SettingsStore.redrawMenu asks.
 */
public final class MenuRenderer
{
	private static Image		picture;
	private static int			titleId = -1;
	private static boolean		opaque;
	private static int			left;
	private static int			top;
	private static int			width;
	private static int			height;
	private static String[]		rows = new String[0];
	private static String		text;

	private static Font			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font			titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * The renderer draws from what the screens hand it, so it keeps no reference to the model.
	 */
	public static void setRoot(MenuModel model)
	{
	}

	/**
	 * A screen of rows. fill 1 paints the screen's own background, else the game has drawn one;
	 * a width or height of -1 is the screen's.
	 */
	public static void setListLayout(int rowCount, Image image, int title, int fill, int x, int y,
			int w, int h)
	{
		setLayout(image, title, fill, x, y, w, h);
		rows = new String[rowCount];
	}

	public static void setLayout(Image image, int title, int fill, int x, int y, int w, int h)
	{
		clear();
		picture = image;
		titleId = title;
		opaque = (fill == 1);
		left = x;
		top = y;
		width = (w == -1) ? GameMIDlet.screenWidth : w;
		height = (h == -1) ? GameMIDlet.screenHeight : h;
		// A new screen wants the background under it drawn again
		SettingsStore.redrawBackground = true;
		SettingsStore.redrawMenu = true;
	}

	public static void setItem(int index, Image icon, String label, int flags)
	{
		rows[index] = label;
		SettingsStore.redrawMenu = true;
	}

	public static void setTitle(String value)
	{
		text = value;
		SettingsStore.redrawMenu = true;
	}

	public static void clear()
	{
		picture = null;
		titleId = -1;
		rows = new String[0];
		text = null;
	}

	/**
	 * The caller has already moved SettingsStore.selection; this only asks for the screen again.
	 */
	public static void moveSelection(int delta)
	{
		SettingsStore.redrawMenu = true;
	}

	public static void drawMenu(Graphics g)
	{
		if (!SettingsStore.redrawMenu)
			return;
		SettingsStore.redrawMenu = false;
		g.setClip(left, top, width, height);
		if (opaque)
		{
			g.setColor(0x000000);
			g.fillRect(left, top, width, height);
		}
		int centre = left + width / 2;
		if (titleId != -1)
		{
			g.setFont(titleFont);
			g.setColor(0xffffff);
			g.drawString(ResourceLoader.getString(titleId), left + 12, top + 34, Graphics.LEFT | Graphics.TOP);
		}
		int y = top + 56;
		if (picture != null)
		{
			g.drawImage(picture, centre, y, Graphics.HCENTER | Graphics.TOP);
			y += picture.getHeight() + 4;
		}
		g.setFont(font);
		for (int i = 0; i < rows.length; i++, y += 15)
		{
			// Rows are drawn opaque, so a moved highlight leaves nothing behind
			boolean selected = (i == SettingsStore.selection);
			g.setColor(selected ? 0xffff00 : 0x000000);
			g.fillRect(left + 1, y, width - 2, 15);
			g.setColor(selected ? 0x000000 : 0xffffff);
			if (rows[i] != null)
				g.drawString(rows[i], centre, y, Graphics.HCENTER | Graphics.TOP);
		}
		if (text != null)
		{
			// The text stands above the soft key bar
			String[] lines = wrapText(text, width - 24, font);
			y = top + height - 24 - 15 * lines.length;
			g.setColor(0xffffff);
			for (int i = 0; i < lines.length; i++)
				g.drawString(lines[i], left + 12, y + 15 * i, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Breaks a text into lines no wider than width. The two characters \n break a line.
	 */
	public static String[] wrapText(String value, int maxWidth, Font lineFont)
	{
		Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start <= value.length())
		{
			int space = value.indexOf(' ', start);
			int newline = value.indexOf("\\n", start);
			int end = value.length();
			if (space != -1)
				end = space;
			if (newline != -1 && newline < end)
				end = newline;
			String word = value.substring(start, end);
			String joined = (line.length() == 0) ? word : line + " " + word;
			if (line.length() > 0 && lineFont.stringWidth(joined) > maxWidth)
			{
				lines.addElement(line);
				joined = word;
			}
			line = joined;
			if (end == newline)
			{
				lines.addElement(line);
				line = "";
				start = end + 2;
			}
			else
				start = end + 1;
		}
		if (line.length() > 0)
			lines.addElement(line);
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
