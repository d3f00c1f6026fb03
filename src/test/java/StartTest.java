/*
 * Checks the MIDlet's first start and its exit; NAME_ASCENDING runs the first-run test before the
 * exit test, because the MIDlet starts only once per JVM and the exit ends it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start of the MIDlet, its first run and its exit.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest
{
	@Test
	public void firstRunGoesThroughTheLoadingBarToTheLanguageMenu()
	{
		Game.start();
		assertEquals( 0, GameCanvas.currentState );
		Game.waitFor( 9 );
		Game.waitFor( 1 );
		// -1 means no language chosen yet.
		assertEquals( -1, GameScreen.selectedLanguage );
	}

	@Test
	public void mainMenuExitConfirmedEndsTheLoop()
	{
		Game.toMainMenu();
		Game.press( Canvas.UP );
		Game.press( Canvas.FIRE );
		Game.waitFor( 14 );
		// DOWN picks the second answer, which confirms the exit.
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( -1 );
		Game.sleep( 300 );
		assertFalse( "frame loop running", isLoopRunning() );
	}

	private static boolean isLoopRunning()
	{
		// The frame loop counts as running while any thread has GameCanvas.run on its stack.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				if (frame.getClassName().equals( "GameCanvas" ) && frame.getMethodName().equals( "run" ))
				{
					return true;
				}
			}
		}
		return false;
	}
}
