import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * Name input after a run that beats the hero's lowest stored entry, and the record it is stored in.
 */
public class NameTest
{
	@Test
	public void storedNameComesBackFromTheRecordAndShowsInTheHighScores()
	{
		fallWithScore( 5000 );
		typeName( "ANNA" );
		storeName();
		Game.waitFor( 4 );

		Arrays.fill( GameScreen.saveData, ( byte )0 );
		GameScreen.readOrWriteSaveFile( false );
		int slot = GameScreen.findSlotByScore( 0, true );
		assertEquals( "ANNA", GameScreen.readSaveName( 0, slot ).trim() );
		assertEquals( 5000, GameScreen.readSaveScore( 0, slot ) );

		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 22 );
		String chip = ( ( String[] )Game.field( "highScoreTexts" ) )[0];
		assertTrue( chip, chip.startsWith( "Chip:\n1-ANNA" ) );
		assertTrue( chip, chip.contains( " 5000\n" ) );
		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 4 );
	}

	@Test
	public void emptyNameIsNotStored()
	{
		fallWithScore( 3000 );
		byte[] before = GameScreen.saveData.clone();
		typeName( "" );
		storeName();
		assertEquals( 19, GameCanvas.currentState );
		assertTrue( Arrays.equals( before, GameScreen.saveData ) );

		typeName( "BO" );
		Game.press( Game.SOFT_RIGHT );
		assertEquals( "the right soft key deletes a letter", "B", GameScreen.playerNameText );
		storeName();
		Game.waitFor( 4 );
	}

	@Test
	public void resumeAfterATapOnTheCanvasOpensTheNameBoxAgain()
	{
		fallWithScore( 4000 );
		typeName( "CY" );
		Game.tap( 165, 211 );
		FrozenJump.midlet.pauseApp();
		FrozenJump.midlet.startApp();
		Game.sleep( 500 );
		assertEquals( 19, GameCanvas.currentState );
		Display display = Display.getDisplay( FrozenJump.midlet );
		assertTrue( display.getCurrent() instanceof AlertScreen );
		assertEquals( "CY", ( ( AlertScreen )display.getCurrent() ).getString() );
		// A key that reaches the hidden canvas dismisses the resume message; the game goes on.
		Game.press( Canvas.FIRE );
		assertEquals( 19, GameCanvas.currentState );
		typeName( "CY" );
		storeName();
		Game.waitFor( 4 );
	}

	/**
	 * Plays hero 0 with a score and walks off the first platform into name input.
	 */
	private static void fallWithScore( int score )
	{
		Game.play( 0 );
		ResourceManager.score = score;
		Game.press( Canvas.FIRE );
		Game.hold( Canvas.LEFT, 1500 );
		Game.waitFor( 19 );
		assertTrue( Display.getDisplay( FrozenJump.midlet ).getCurrent() instanceof AlertScreen );
	}

	/**
	 * Presses the left soft key, which holds the game for a second whether the name is stored or not.
	 */
	private static void storeName()
	{
		Game.press( Game.SOFT_LEFT );
		Game.sleep( 1200 );
	}

	/**
	 * Types a name in the text box and confirms it with OK.
	 */
	private static void typeName( String name )
	{
		Display display = Display.getDisplay( FrozenJump.midlet );
		if (display.getCurrent() instanceof AlertScreen)
		{
			AlertScreen alert = ( AlertScreen )display.getCurrent();
			alert.setString( name );
			alert.commandAction( null, alert );
		}
		else
		{
			GameScreen.playerNameText = name;
		}
		Game.sleep( 300 );
	}
}
