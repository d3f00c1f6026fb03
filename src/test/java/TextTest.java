/*
 * Checks language switching, help paging and the high score pages, reading private GameScreen
 * fields by reflection through Game.field. Each test starts at the main menu and goes back to it,
 * so the others find the same start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Languages, help pages and high score pages.
 */
public class TextTest
{
	@Before
	public void atMainMenu()
	{
		Game.toMainMenu();
	}

	@Test
	public void languageChosenInOptionsSwitchesTheTextsAndIsSaved() throws Exception
	{
		assertEquals( "Choose your language", Renderer.getText( 24 ) );
		toOptions();
		// The second options item opens the language menu, whose second entry switches the texts
		// to French.
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 1 );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 6 );

		assertEquals( "Choisissez votre langue", Renderer.getText( 24 ) );
		assertEquals( "Meilleur score", Renderer.getText( 39 ) );
		RecordStore store = RecordStore.openRecordStore( "/jumping_monkey.sav", false );
		// Byte 1 of the first record holds the chosen language's index, here 1 for the second
		// entry.
		assertEquals( 1, store.getRecord( 1 )[1] );
		store.closeRecordStore();

		// Back to English for the other tests.
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 1 );
		// FIRE without moving chooses the first entry, English.
		Game.press( Canvas.FIRE );
		Game.waitFor( 6 );
		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 4 );
	}

	@Test
	public void helpPagesGoAcrossTheFourTextsAndBack()
	{
		toOptions();
		Game.press( Canvas.DOWN );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 7 );

		assertEquals( 0, Game.field( "helpTextIndex" ) );
		Game.press( Canvas.DOWN );
		assertEquals( 1, Game.field( "helpTextIndex" ) );
		// A tap on the right half of the screen pages down too.
		Game.tap( 270, 300 );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.DOWN );
		assertEquals( "clamped at the last text", 3, Game.field( "helpTextIndex" ) );
		Game.press( Canvas.UP );
		Game.press( Canvas.UP );
		// After the two UPs reach 1, a tap on the left half pages up to 0 and the last UP is
		// clamped there.
		Game.tap( 90, 300 );
		Game.press( Canvas.UP );
		assertEquals( 0, Game.field( "helpTextIndex" ) );

		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 6 );
		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 4 );
	}

	@Test
	public void highScorePagesAreSortedAndClampedAtBothEnds()
	{
		// Hero 1's slots 0 and 3 get the lowest and highest scores, so the page must sort by score
		// rather than by slot; 1700 and 1500 come from entries already stored.
		GameScreen.writeSaveRecord( 1, 0, "LOW", 100 );
		GameScreen.writeSaveRecord( 1, 3, "TOP", 70000 );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 22 );

		String frost = ( ( String[] )Game.field( "highScoreTexts" ) )[1];
		assertTrue( frost, frost.matches( "Frost:\n1-TOP\\W* 70000\n2-\\w+\\W* 1700\n3-\\w+\\W* 1500\n4-LOW\\W* 100\n" ) );
		String chip = ( String )Game.field( "textLayout" );
		// No NUL padding from the stored names may reach the laid-out text.
		assertTrue( chip, chip.indexOf( '\0' ) < 0 && chip.contains( "\n1-CHIP 2300\n" ) );

		Game.press( Canvas.UP );
		// There are three pages, 0 to 2; UP on the first and DOWN past the last leave the page
		// unchanged.
		assertEquals( 0, Game.field( "highScorePage" ) );
		Game.press( Canvas.DOWN );
		assertEquals( 1, Game.field( "highScorePage" ) );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.DOWN );
		assertEquals( 2, Game.field( "highScorePage" ) );

		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 4 );
	}

	private static void toOptions()
	{
		Game.press( Canvas.DOWN );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 6 );
	}
}
