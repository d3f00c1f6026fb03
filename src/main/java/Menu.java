import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The icon menus: items are frames of sprite set 1 in a column, or in a row.
 */
public class Menu
{
	/**
	 * Sprite set of the icons.
	 */
	private static final int ICON_SET = 1;

	public static int selectedIndex = 0;

	/**
	 * Set when the menu must be painted again in full.
	 */
	public static boolean redraw = false;

	/**
	 * Set by the left soft key to choose the selected item.
	 */
	public static boolean selectPressed = false;

	private static int[] icons = null;
	private static boolean horizontal = false;
	private static Image background = null;

	/**
	 * Position of the first item and the distance between two items.
	 */
	private static int firstX = 0;
	private static int firstY = 0;
	private static int step = 0;
	private static int size = 0;

	/**
	 * Opens a menu centred in the rectangle.
	 */
	public static void open( int x, int y, int w, int h, int[] items, boolean row, boolean withBackground )
	{
		ResourceManager.loadSpriteSet( ICON_SET );

		icons = items;
		horizontal = row;
		background = withBackground ? Renderer.loadImage( "/3", 5 ) : null;
		selectedIndex = 0;
		redraw = true;
		selectPressed = false;

		size = ResourceManager.spriteSets[ICON_SET].getFrameWidth( 0 );
		step = size + size / 4;
		int length = items.length * step - size / 4;

		if (horizontal)
		{
			firstX = x + ( w - length ) / 2;
			firstY = y + ( h - size ) / 2;
		}
		else
		{
			firstX = x + ( w - size ) / 2;
			firstY = y + ( h - length ) / 2;
		}
	}

	public static void close()
	{
		icons = null;
		background = null;
	}

	private static int itemX( int item )
	{
		return horizontal ? firstX + item * step : firstX;
	}

	private static int itemY( int item )
	{
		return horizontal ? firstY : firstY + item * step;
	}

	/**
	 * Moves the selection, and chooses an item with fire, the left soft key or a tap.
	 */
	public static void update()
	{
		if (icons == null)
		{
			return;
		}

		int count = icons.length;
		if (horizontal ? GameCanvas.isLeftPressed() : GameCanvas.isUpPressed())
		{
			selectedIndex = ( selectedIndex + count - 1 ) % count;
		}
		else if (horizontal ? GameCanvas.isRightPressed() : GameCanvas.isDownPressed())
		{
			selectedIndex = ( selectedIndex + 1 ) % count;
		}

		boolean chosen = GameCanvas.isFirePressed() || selectPressed;
		for (int i = 0; i < count; i++)
		{
			if (GameCanvas.isPointerReleasedIn( itemX( i ), itemY( i ), size, size ))
			{
				selectedIndex = i;
				chosen = true;
				GameCanvas.resetPointer();
			}
		}

		if (chosen)
		{
			selectPressed = false;
			choose();
		}
	}

	/**
	 * Calls the callback of the current state.
	 */
	private static void choose()
	{
		switch (GameCanvas.currentState)
		{
			case 1 :
				GameScreen.onLanguageSelected();
				break;
			case 2 :
				GameScreen.onSoundMenu();
				break;
			case 4 :
				GameScreen.onMainMenuSelected();
				break;
			case 6 :
				GameScreen.onOptionsSelected();
				break;
			case 8 :
				GameScreen.onPauseMenuSelected();
				break;
			case 14 :
				GameScreen.onExitMenuSelected();
				break;
			case 18 :
				GameScreen.onRestartMenuSelected();
				break;
			case 20 :
				GameScreen.onQuitMenuSelected();
				break;
		}
	}

	/**
	 * Draws the background while redraw is set, and the items, the selected one framed.
	 */
	public static void draw( Graphics g )
	{
		if (icons == null)
		{
			return;
		}

		if (redraw && background != null)
		{
			g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
		}
		redraw = false;

		Font set = ResourceManager.spriteSets[ICON_SET];
		for (int i = 0; i < icons.length; i++)
		{
			int x = itemX( i );
			int y = itemY( i );

			// The cell is filled first, so the frame of an earlier selection goes away.
			g.setColor( 0x203050 );
			g.fillRect( x - 3, y - 3, size + 6, size + 6 );
			set.drawFrame( g, icons[i], x, y, 0 );

			if (i == selectedIndex)
			{
				g.setColor( 0xffffff );
				g.drawRect( x - 3, y - 3, size + 5, size + 5 );
				g.drawRect( x - 2, y - 2, size + 3, size + 3 );
			}
		}
	}
}
