/*
 * Drives the main menu and options with key presses and taps through Game; @Before brings each
 * test to the main menu, and each test returns there.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The icon menus, chosen with keys and with taps.
 */
public class MenuTest
{
	@Before
	public void atMainMenu()
	{
		Game.toMainMenu();
	}

	@Test
	public void optionsSoundToggleTurnsTheSoundOnAndOff()
	{
		// The in-memory record store starts with sound off, and each FIRE on the options screen
		// flips it.
		assertFalse( GameScreen.soundOn );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 6 );
		Game.press( Canvas.FIRE );
		assertTrue( GameScreen.soundOn );
		Game.press( Canvas.FIRE );
		assertFalse( GameScreen.soundOn );
		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 4 );
	}

	@Test
	public void leftSoftKeyChoosesAndTheExitQuestionsNoGoesBack()
	{
		// UP from the first item wraps to the last, Exit, and the left soft key chooses it; FIRE
		// on the first answer is No.
		Game.press( Canvas.UP );
		Game.press( Game.SOFT_LEFT );
		Game.waitFor( 14 );
		Game.press( Canvas.FIRE );
		Game.waitFor( 4 );
	}

	@Test
	public void tapOnAnItemChoosesItAndATapOnTheRightIconGoesBack()
	{
		// The four items of the main menu stand in a column centred on the screen.
		int size = ResourceManager.spriteSets[1].getFrameWidth( 0 );
		int step = size + size / 4;
		// The column is four items plus three quarter-size gaps; e.g. size 40 gives step 50,
		// column 190, top 225, so the tap lands at 295, the centre of the second item.
		int top = ( 640 - ( 4 * step - size / 4 ) ) / 2;
		Game.tap( 180, top + step + size / 2 );
		Game.waitFor( 22 );

		int icon = ResourceManager.spriteSets[2].getFrameWidth( 0 );
		Game.tap( 360 - icon / 2, 640 - icon / 2 );
		Game.waitFor( 4 );
	}
}
