import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The frame loop and the input of the game: a full screen canvas drawn from a screen buffer.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Milliseconds a frame of the loop takes at least.
	 */
	private static final int FRAME_TIME = 50;

	/**
	 * Size of the screen buffer.
	 */
	static int screenWidth = 360;
	static int screenHeight = 640;

	private static int virtualKeyPadSize = 0;
	private static int virtualKeyBorderSize = 0;

	/**
	 * The current state of the game; -1 ends the loop.
	 */
	public static int currentState = 0;

	/**
	 * The screen buffer and its graphics.
	 */
	private static Image screenImage = null;
	public static Graphics screenGraphics = null;

	public static GameCanvas canvasInstance = null;

	/**
	 * Switch that the sounds obey.
	 */
	static boolean soundEnabled = false;

	/**
	 * Pack that sprite sets are read from, and the pack saved by openResourcePack.
	 */
	static String resourcePack = "/0";
	private static String savedPack = "/0";

	/**
	 * Registered keys: key codes, ids and whether a repeat counts as a press.
	 */
	private static int[] keyCodes = new int[32];
	private static int[] keyIds = new int[32];
	private static boolean[] keyRepeats = new boolean[32];
	private static int keyCount = 0;

	/**
	 * Key ids as bits: held now, pressed in this frame, and pressed for the next frame.
	 */
	private static int keysHeld = 0;
	private static int keysPressed = 0;
	private static int keysPending = 0;
	private static final Object keyLock = new Object();

	/**
	 * Pointer position and state.
	 */
	public static int pointerX = -1;
	public static int pointerY = -1;
	public static boolean pointerReleased = false;
	private static boolean pointerDown = false;

	private final MIDlet midlet;
	private final Display display;

	public GameCanvas( Object midlet, Object display )
	{
		this.midlet = ( MIDlet )midlet;
		this.display = ( Display )display;

		setFullScreenMode( true );

		screenImage = Image.createImage( screenWidth, screenHeight );
		screenGraphics = screenImage.getGraphics();

		canvasInstance = this;
	}

	public static void setScreenWidth( int width )
	{
		screenWidth = width;
	}

	public static void setScreenHeight( int height )
	{
		screenHeight = height;
	}

	public static void setVirtualKeyPadSize( int size )
	{
		virtualKeyPadSize = size;
	}

	public static void setVirtualKeyBorderSize( int size )
	{
		virtualKeyBorderSize = size;
	}

	/**
	 * The frame loop: runs until the state is -1, then destroys the MIDlet.
	 */
	public void run()
	{
		onStart();

		display.setCurrent( this );

		int lastState = -2;

		while (currentState != -1)
		{
			long start = System.currentTimeMillis();

			latchKeys();

			// Several states paint only parts of the screen, so a new state starts on black.
			if (currentState != lastState)
			{
				lastState = currentState;
				screenGraphics.setClip( 0, 0, screenWidth, screenHeight );
				screenGraphics.setColor( 0 );
				screenGraphics.fillRect( 0, 0, screenWidth, screenHeight );
			}

			onRender();

			repaint();
			serviceRepaints();

			long left = FRAME_TIME - ( System.currentTimeMillis() - start );
			try
			{
				Thread.sleep( Math.max( 1, left ) );
			}
			catch (InterruptedException e)
			{
			}
		}

		midlet.notifyDestroyed();
	}

	protected void paint( Graphics g )
	{
		g.drawImage( screenImage, 0, 0, Graphics.TOP | Graphics.LEFT );
	}

	public void onStart()
	{
	}

	/**
	 * A resume drops the pointer state of before the pause, so an old release is not read as a tap.
	 */
	public void onResume()
	{
		resetPointer();
	}

	public void onUpdate()
	{
	}

	public void onRender()
	{
	}

	// ---------------------------------------------------------------------
	// Keys.
	// ---------------------------------------------------------------------

	/**
	 * Empties the key table.
	 */
	public static void initInput()
	{
		keyCount = 0;
		resetKeys();
	}

	/**
	 * Maps a key code to an id.
	 *
	 * @param repeat true when a repeat of the key counts as a press.
	 */
	public static void registerKey( boolean repeat, int keyCode, int id )
	{
		keyCodes[keyCount] = keyCode;
		keyIds[keyCount] = id;
		keyRepeats[keyCount] = repeat;
		++keyCount;
	}

	/**
	 * Returns the index of a key code in the table, or -1.
	 */
	private static int findKey( int keyCode )
	{
		for (int i = 0; i < keyCount; i++)
		{
			if (keyCodes[i] == keyCode)
			{
				return i;
			}
		}
		return -1;
	}

	public void keyPressed( int keyCode )
	{
		int key = findKey( keyCode );
		if (key >= 0)
		{
			synchronized (keyLock)
			{
				keysHeld |= 1 << keyIds[key];
			}
		}
	}

	/**
	 * A press is complete when the key comes up: it counts for the next frame.
	 */
	public void keyReleased( int keyCode )
	{
		int key = findKey( keyCode );
		if (key >= 0)
		{
			synchronized (keyLock)
			{
				keysHeld &= ~( 1 << keyIds[key] );
				keysPending |= 1 << keyIds[key];
			}
		}
	}

	public void keyRepeated( int keyCode )
	{
		int key = findKey( keyCode );
		if (key >= 0 && keyRepeats[key])
		{
			synchronized (keyLock)
			{
				keysPending |= 1 << keyIds[key];
			}
		}
	}

	/**
	 * Makes the presses since the last frame the presses of this frame.
	 */
	private static void latchKeys()
	{
		synchronized (keyLock)
		{
			keysPressed = keysPending;
			keysPending = 0;
		}
	}

	public static boolean isKeyPressed( int id )
	{
		return ( keysPressed & 1 << id ) != 0;
	}

	public static boolean isKeyHeld( int id )
	{
		return ( keysHeld & 1 << id ) != 0;
	}

	public static boolean isAnyKeyPressed()
	{
		return keysPressed != 0;
	}

	public static boolean isUpPressed()
	{
		return isKeyPressed( 1 );
	}

	public static boolean isDownPressed()
	{
		return isKeyPressed( 2 );
	}

	public static boolean isLeftPressed()
	{
		return isKeyPressed( 3 );
	}

	public static boolean isRightPressed()
	{
		return isKeyPressed( 4 );
	}

	public static boolean isFirePressed()
	{
		return isKeyPressed( 5 );
	}

	/**
	 * Clears the pressed and held keys.
	 */
	public static void resetKeys()
	{
		synchronized (keyLock)
		{
			keysHeld = 0;
			keysPressed = 0;
			keysPending = 0;
		}
	}

	// ---------------------------------------------------------------------
	// Pointer.
	// ---------------------------------------------------------------------

	protected void pointerPressed( int x, int y )
	{
		pointerX = x;
		pointerY = y;
		pointerDown = true;
		pointerReleased = false;
	}

	protected void pointerDragged( int x, int y )
	{
		pointerX = x;
		pointerY = y;
	}

	protected void pointerReleased( int x, int y )
	{
		pointerX = x;
		pointerY = y;
		pointerDown = false;
		pointerReleased = true;
	}

	private static boolean isPointerIn( int x, int y, int w, int h )
	{
		return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
	}

	/**
	 * Tells if the pointer is down inside the rectangle.
	 */
	public static boolean isPointerPressedIn( int x, int y, int w, int h )
	{
		return pointerDown && isPointerIn( x, y, w, h );
	}

	/**
	 * Tells if the pointer was released inside the rectangle.
	 */
	public static boolean isPointerReleasedIn( int x, int y, int w, int h )
	{
		return pointerReleased && isPointerIn( x, y, w, h );
	}

	public static boolean isPointerTapped()
	{
		return pointerReleased;
	}

	public static void resetPointer()
	{
		pointerDown = false;
		pointerReleased = false;
		pointerX = -1;
		pointerY = -1;
	}

	// ---------------------------------------------------------------------
	// Sound, resources and the save record.
	// ---------------------------------------------------------------------

	public static void enableSound( boolean enable )
	{
		soundEnabled = enable;
	}

	/**
	 * Sets the pack that sprite sets are read from.
	 */
	public static void loadResourcePack( String name )
	{
		resourcePack = name;
	}

	/**
	 * Switches to another pack until closeResourcePack.
	 */
	public static void openResourcePack( String name )
	{
		savedPack = resourcePack;
		resourcePack = name;
	}

	public static void closeResourcePack()
	{
		resourcePack = savedPack;
	}

	public static void putByte( byte[] data, int index, byte value )
	{
		data[index] = value;
	}

	public static byte getByte( byte[] data, int index )
	{
		return data[index];
	}
}
