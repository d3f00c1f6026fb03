/*
 * Plays runs with chosen heroes and checks hero, level, score and state through the pause menu,
 * level end and falling. Tests set ResourceManager fields directly to place the hero or pick the
 * level, and @After quits any run still in play so the next test starts from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * A run: character select, play, the pause menu, level end and falling.
 */
public class PlayTest
{
	@After
	public void backToMainMenu()
	{
		if (GameCanvas.currentState == 10)
		{
			Game.quitToMainMenu();
		}
	}

	@Test
	public void levelStartedFromCharacterSelectIsPlayedWithThatHero()
	{
		Game.play( 1 );
		assertEquals( 1, ResourceManager.currentHero );
		assertEquals( 0, ResourceManager.currentLevel );
		assertTrue( "controls shown", ResourceManager.isPaused() );
		// The controls screen holds play paused until FIRE dismisses it.
		Game.press( Canvas.FIRE );
		assertFalse( ResourceManager.isPaused() );
	}

	@Test
	public void resumeWhilePlayingOpensThePauseMenuAndItsHelpComesBack()
	{
		Game.play( 2 );
		assertFalse( "no controls for the third hero", ResourceManager.isPaused() );
		// Pausing and resuming the MIDlet during play lands in the pause menu, not back in play.
		FrozenJump.midlet.pauseApp();
		FrozenJump.midlet.startApp();
		Game.waitFor( 8 );

		// Help opened from the pause menu goes back to it.
		Game.press( Canvas.RIGHT );
		Game.press( Canvas.RIGHT );
		Game.press( Canvas.FIRE );
		Game.waitFor( 7 );
		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 8 );
		Game.press( Canvas.FIRE );
		Game.waitFor( 10 );
	}

	@Test
	public void pauseMenuRestartKeepsTheLevel()
	{
		Game.play( 0 );
		// FIRE dismisses the controls first, or the held RIGHT would not move the hero.
		Game.press( Canvas.FIRE );
		int startX = ResourceManager.heroX;
		Game.hold( Canvas.RIGHT, 150 );
		assertNotEquals( startX, ResourceManager.heroX );

		Game.press( Game.SOFT_LEFT );
		Game.waitFor( 8 );
		// The second pause item asks a question; DOWN picks its second answer to confirm, and play
		// comes back through state 16.
		Game.press( Canvas.RIGHT );
		Game.press( Canvas.FIRE );
		Game.waitFor( 18 );
		Game.press( Canvas.DOWN );
		Game.press( Canvas.FIRE );
		Game.waitFor( 16 );
		Game.waitFor( 10 );
		assertEquals( 0, ResourceManager.currentLevel );
		// Restart puts the hero back at its start position on platform 0.
		assertEquals( startX, ResourceManager.heroX );
		assertEquals( 0, ResourceManager.standingOn );
	}

	@Test
	public void pauseMenuQuitUnloadsTheGame()
	{
		Game.play( 0 );
		Game.quitToMainMenu();
		assertNull( ResourceManager.platformX );
		assertNull( ResourceManager.spriteSets[10] );
	}

	@Test
	public void finishedLevelLeadsToTheNextLevel()
	{
		Game.play( 0 );
		int last = dropOnTopPlatform();
		Game.waitFor( 16 );
		Game.waitFor( 10 );
		assertEquals( 1, ResourceManager.currentLevel );
		// Landing on the top platform scores 100 per platform index; with eight platforms last is
		// 7 and the score 700.
		assertEquals( 100 * last, ResourceManager.score );
	}

	@Test
	public void finishingTheLastLevelEndsTheRun()
	{
		Game.play( 0 );
		// At the last level the level end goes to state 17 rather than on to the next level.
		ResourceManager.currentLevel = ResourceManager.levelBackgrounds.length - 1;
		dropOnTopPlatform();
		Game.waitFor( 16 );
		Game.waitFor( 17 );
		Game.press( Game.SOFT_LEFT );
		Game.waitFor( 4 );
	}

	@Test
	public void fallingWithALowScoreEndsOnTheInfoScreen()
	{
		Game.play( 0 );
		Game.press( Canvas.FIRE );
		// LEFT stays down with no timed release until the hero has walked off and the fall has
		// begun.
		FrozenJump.canvas.keyPressed( FrozenJump.canvas.getKeyCode( Canvas.LEFT ) );
		Game.waitFor( 16 );
		FrozenJump.canvas.keyReleased( FrozenJump.canvas.getKeyCode( Canvas.LEFT ) );
		assertTrue( ResourceManager.isGameOver() );
		Game.waitFor( 17 );

		// The right soft key plays level 0 again.
		Game.press( Game.SOFT_RIGHT );
		Game.waitFor( 10 );
		assertEquals( 0, ResourceManager.currentLevel );
		assertEquals( 0, ResourceManager.score );
	}

	/**
	 * Puts the paused hero above the top platform, then unpauses.
	 *
	 * @return the index of the top platform.
	 */
	private static int dropOnTopPlatform()
	{
		// The hero is still paused on its controls, so these moves take effect only once FIRE
		// unpauses; standingOn -1 lets it drop the 100 units onto the top platform.
		int last = ResourceManager.platformY.length - 1;
		ResourceManager.heroX = ResourceManager.platformX[last];
		ResourceManager.heroY = ResourceManager.platformY[last] - 100;
		ResourceManager.standingOn = -1;
		Game.press( Canvas.FIRE );
		return last;
	}
}
