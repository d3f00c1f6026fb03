import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet headless in the test's JVM and drives its canvas like a player.
 */
final class Game
{
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	private Game()
	{
	}

	/**
	 * Starts the MIDlet once per JVM, with an empty record store.
	 */
	static synchronized void start()
	{
		if (FrozenJump.canvas == null)
		{
			Headless.main( new String[] { "--resizableDevice", "360", "640", "--rms", "memory", "--appclassloader",
					"system", "FrozenJump" } );
		}
	}

	/**
	 * Starts the MIDlet and goes through the first run's questions to the main menu.
	 */
	static void toMainMenu()
	{
		start();
		if (GameCanvas.currentState != 4)
		{
			waitFor( 1 );
			press( Canvas.FIRE );
			waitFor( 2 );
			press( Canvas.FIRE );
			waitFor( 3 );
			press( Canvas.FIRE );
			waitFor( 4 );
		}
	}

	/**
	 * Goes from the main menu through character select into play with a hero.
	 */
	static void play( int hero )
	{
		toMainMenu();
		press( Canvas.FIRE );
		waitFor( 21 );
		for (int i = 0; i < hero; i++)
		{
			press( Canvas.RIGHT );
			sleep( 600 );
		}
		press( Canvas.FIRE );
		waitFor( 10 );
	}

	/**
	 * Leaves play through the pause menu's quit, confirmed.
	 */
	static void quitToMainMenu()
	{
		if (ResourceManager.isPaused())
		{
			press( SOFT_LEFT );
		}
		press( SOFT_LEFT );
		waitFor( 8 );
		press( Canvas.RIGHT );
		press( Canvas.RIGHT );
		press( Canvas.RIGHT );
		press( Canvas.FIRE );
		waitFor( 20 );
		press( Canvas.DOWN );
		press( Canvas.FIRE );
		waitFor( 4 );
	}

	/**
	 * Reads a private static field of GameScreen.
	 */
	static Object field( String name )
	{
		try
		{
			Field field = GameScreen.class.getDeclaredField( name );
			field.setAccessible( true );
			return field.get( null );
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * Presses and releases a game action (Canvas.UP ...) or a raw key code (soft keys, digits).
	 */
	static void press( int key )
	{
		hold( key, 60 );
	}

	/**
	 * Holds a key down for a time, then releases it.
	 */
	static void hold( int key, long ms )
	{
		int code = key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT
				|| key == Canvas.FIRE ? FrozenJump.canvas.getKeyCode( key ) : key;
		FrozenJump.canvas.keyPressed( code );
		sleep( ms );
		FrozenJump.canvas.keyReleased( code );
		sleep( 200 );
	}

	/**
	 * Taps the screen at a point.
	 */
	static void tap( int x, int y )
	{
		GameCanvas.canvasInstance.pointerPressed( x, y );
		sleep( 60 );
		GameCanvas.canvasInstance.pointerReleased( x, y );
		sleep( 200 );
	}

	/**
	 * Waits until the game is in a state, and fails when it does not get there.
	 */
	static void waitFor( int state )
	{
		for (int i = 0; i < 300 && GameCanvas.currentState != state; i++)
		{
			sleep( 50 );
		}
		assertEquals( "state", state, GameCanvas.currentState );
		sleep( 200 );
	}

	static void sleep( long ms )
	{
		try
		{
			Thread.sleep( ms );
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException( e );
		}
	}
}
