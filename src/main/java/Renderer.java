import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Texts, the font, wrapped text, pages and images.
 */
public class Renderer
{
	/**
	 * Margin of the about pages.
	 */
	private static final int PAGE_MARGIN = 8;

	/**
	 * Texts of the loaded language, by id.
	 */
	public static String[] texts = null;

	/**
	 * The system font, loaded as font 0.
	 */
	private static javax.microedition.lcdui.Font systemFont = null;

	/**
	 * Colour of the drawn text.
	 */
	private static int textColor = 0xffffff;

	/**
	 * Line count of the last wrapped text.
	 */
	private static int lineCount = 0;

	/**
	 * On while blinking text is shown, and the time of its last flip.
	 */
	public static boolean blinkState = true;
	private static long blinkTime = 0L;

	/**
	 * Pages of the about screen.
	 */
	private static String[] pages = null;

	/**
	 * Loaded images, by path.
	 */
	private static Hashtable cache = new Hashtable();

	/**
	 * The prepared background and its position.
	 */
	private static Image background = null;
	private static int backgroundX = 0;
	private static int backgroundY = 0;

	// ---------------------------------------------------------------------
	// Language.
	// ---------------------------------------------------------------------

	/**
	 * Reads the texts of a language, one text id a line.
	 */
	public static void loadLanguage( int language )
	{
		try
		{
			InputStream in = Renderer.class.getResourceAsStream( "/2/" + language + ".txt" );
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) >= 0)
			{
				data.write( b );
			}
			in.close();

			String[] lines = new String( data.toByteArray(), "UTF-8" ).split( "\n", -1 );

			for (int i = 0; i < lines.length; i++)
			{
				lines[i] = lines[i].replace( "\\n", "\n" );
			}
			texts = lines;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isLanguageLoaded()
	{
		return texts != null;
	}

	public static String getText( int id )
	{
		return texts[id];
	}

	// ---------------------------------------------------------------------
	// Font.
	// ---------------------------------------------------------------------

	public static void loadFont( int font )
	{
		systemFont = javax.microedition.lcdui.Font.getFont( javax.microedition.lcdui.Font.FACE_SYSTEM,
				javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM );
	}

	public static boolean isFontLoaded( int font )
	{
		return systemFont != null;
	}

	/**
	 * There is one font, so the selection changes nothing.
	 */
	public static void selectFont( int font )
	{
	}

	public static int getFontHeight( int font )
	{
		return systemFont.getHeight();
	}

	/**
	 * Distance between two lines of text.
	 */
	public static int getLineSpacing( int font )
	{
		return systemFont.getHeight() + 2;
	}

	public static int getLineHeight()
	{
		return systemFont.getHeight();
	}

	// ---------------------------------------------------------------------
	// Text.
	// ---------------------------------------------------------------------

	/**
	 * Breaks a text into lines of at most width pixels.
	 *
	 * @return the lines, separated by '\n'.
	 */
	public static String wrapText( String text, int width )
	{
		StringBuffer out = new StringBuffer();
		String[] paragraphs = text.replace( "\0", "" ).split( "\n", -1 );
		lineCount = 0;

		for (int p = 0; p < paragraphs.length; p++)
		{
			String line = "";
			String[] words = paragraphs[p].split( " ", -1 );

			for (int w = 0; w < words.length; w++)
			{
				String word = words[w];
				String joined = line.length() == 0 ? word : line + " " + word;

				if (systemFont.stringWidth( joined ) <= width)
				{
					line = joined;
					continue;
				}

				if (line.length() > 0)
				{
					out.append( line ).append( '\n' );
					++lineCount;
				}

				// A word wider than the line is broken where it no longer fits.
				while (word.length() > 1 && systemFont.stringWidth( word ) > width)
				{
					int end = word.length() - 1;
					while (end > 1 && systemFont.stringWidth( word.substring( 0, end ) ) > width)
					{
						--end;
					}
					out.append( word.substring( 0, end ) ).append( '\n' );
					++lineCount;
					word = word.substring( end );
				}
				line = word;
			}

			out.append( line );
			++lineCount;
			if (p + 1 < paragraphs.length)
			{
				out.append( '\n' );
			}
		}
		return out.toString();
	}

	/**
	 * Line count of the last wrapped text.
	 */
	public static int getLineCount()
	{
		return lineCount;
	}

	/**
	 * Draws lines of a wrapped text.
	 *
	 * @param first the first line to draw.
	 * @param count how many lines to draw.
	 * @param align Graphics anchor flags of the block of lines.
	 */
	public static void drawTextLines( String wrapped, Graphics g, int width, int x, int y, int first, int count,
			int align )
	{
		String[] lines = wrapped.split( "\n", -1 );
		int last = Math.min( lines.length, first + count );
		int spacing = getLineSpacing( 0 );
		int height = ( last - first ) * spacing;

		// drawString refuses VCENTER, so the block is placed here and each line drawn from its top.
		if ((align & Graphics.VCENTER) != 0)
		{
			y -= height / 2;
		}
		else if ((align & Graphics.BOTTOM) != 0)
		{
			y -= height;
		}

		int anchor = Graphics.TOP | Graphics.LEFT;
		if ((align & Graphics.HCENTER) != 0)
		{
			anchor = Graphics.TOP | Graphics.HCENTER;
		}
		else if ((align & Graphics.RIGHT) != 0)
		{
			anchor = Graphics.TOP | Graphics.RIGHT;
		}

		g.setFont( systemFont );
		g.setColor( textColor );
		for (int i = first; i < last; i++)
		{
			g.drawString( lines[i], x, y + ( i - first ) * spacing, anchor );
		}
	}

	/**
	 * Wraps a text and draws it all.
	 */
	public static void drawText( String text, Graphics g, int width, int x, int y, int anchor )
	{
		String wrapped = wrapText( text, width );
		drawTextLines( wrapped, g, width, x, y, 0, lineCount, anchor );
	}

	/**
	 * Draws a text while blinkState is on, flipping it every half second.
	 */
	public static void drawBlinkingText( Graphics g, String text, int width, int x, int y, int anchor )
	{
		long now = System.currentTimeMillis();
		if (now - blinkTime >= 500)
		{
			blinkTime = now;
			blinkState = !blinkState;
		}

		if (blinkState)
		{
			drawText( text, g, width, x, y, anchor );
		}
	}

	/**
	 * The room a panel of that size takes on screen.
	 */
	public static int measureText( boolean horizontal, int size )
	{
		return Math.min( size, horizontal ? GameCanvas.screenWidth : GameCanvas.screenHeight );
	}

	// ---------------------------------------------------------------------
	// About pages.
	// ---------------------------------------------------------------------

	/**
	 * Wraps a text to the screen width.
	 */
	public static String formatText( String text )
	{
		return wrapText( text, GameCanvas.screenWidth - 2 * PAGE_MARGIN );
	}

	/**
	 * Splits a wrapped text into pages of that height.
	 */
	public static void paginate( String text, int height )
	{
		String[] lines = text.split( "\n", -1 );
		int perPage = Math.max( 1, height / getLineSpacing( 0 ) );
		pages = new String[( lines.length + perPage - 1 ) / perPage];

		for (int i = 0; i < lines.length; i++)
		{
			int page = i / perPage;
			pages[page] = i % perPage == 0 ? lines[i] : pages[page] + "\n" + lines[i];
		}
	}

	/**
	 * Draws the background, when not null, and a page of the paginated text.
	 */
	public static void drawPage( String text, Graphics g, Image background, int page )
	{
		if (background != null)
		{
			g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
		}

		drawTextLines( pages[page], g, GameCanvas.screenWidth, PAGE_MARGIN, PAGE_MARGIN, 0,
				pages[page].split( "\n", -1 ).length, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * True once each time bit 2 of the repaint flags is set; clears the bit.
	 */
	public static boolean hasPageChanged()
	{
		if ((GameScreen.repaintFlags & GameScreen.FLAG_ABOUT) != 0)
		{
			GameScreen.repaintFlags &= ~GameScreen.FLAG_ABOUT;
			return true;
		}
		return false;
	}

	public static void clearPages()
	{
		pages = null;
	}

	/**
	 * Draws a white rounded box with a black border and the text wrapped inside.
	 */
	public static void drawBalloon( Graphics g, String text, String title, int x, int y, int w, int h, int radius )
	{
		g.setColor( 0xffffff );
		g.fillRoundRect( x, y, w, h, radius, radius );
		g.setColor( 0 );
		g.drawRoundRect( x, y, w, h, radius, radius );

		if (title.length() > 0)
		{
			text = title + "\n" + text;
		}

		textColor = 0;
		drawText( text, g, w - radius, x + radius / 2, y + radius / 2, Graphics.TOP | Graphics.LEFT );
		textColor = 0xffffff;
	}

	// ---------------------------------------------------------------------
	// Images.
	// ---------------------------------------------------------------------

	/**
	 * Reads image index of a pack, kept in the cache until releaseCache.
	 */
	public static Image loadImage( String pack, int index )
	{
		String path = pack + "/" + index + ".png";
		Image image = ( Image )cache.get( path );
		if (image == null)
		{
			try
			{
				image = Image.createImage( path );
				cache.put( path, image );
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return image;
	}

	/**
	 * Sets an image of pack "/3" as the background at (x, y).
	 */
	public static void prepareBackground( int index, int x, int y )
	{
		background = loadImage( "/3", index );
		backgroundX = x;
		backgroundY = y;
	}

	/**
	 * Draws the prepared background clipped to the rectangle.
	 */
	public static void drawBackground( Graphics g, int x, int y, int w, int h )
	{
		if (background == null)
		{
			return;
		}

		g.setClip( x, y, w, h );
		g.drawImage( background, backgroundX, backgroundY, Graphics.TOP | Graphics.LEFT );
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
	}

	public static void releaseCache()
	{
		cache.clear();
		background = null;
	}

	public static boolean isCanvasShown( Canvas canvas )
	{
		return canvas.isShown();
	}
}
