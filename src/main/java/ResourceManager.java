import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game itself: the hero climbs a column of platforms over the level's background. Each new
 * platform reached scores, falling off the bottom of the screen ends the run, and reaching the top
 * finishes the level.
 */
public class ResourceManager
{
	/**
	 * Sprite sets of the hero (frame 0 standing, 1 in the air) and of a platform tile.
	 */
	private static final int HERO_SET = 10;
	private static final int PLATFORM_SET = 11;

	/**
	 * Tiles of a platform, the height between two platforms and the most a platform is shifted
	 * sideways from the one below.
	 */
	private static final int PLATFORM_TILES = 3;
	private static final int PLATFORM_SPACING = 100;
	private static final int PLATFORM_SHIFT = 110;

	/**
	 * Y of the lowest platform, and the highest the hero goes on screen before the view follows.
	 */
	private static final int GROUND_Y = 600;
	private static final int VIEW_TOP = 240;

	private static final int GRAVITY = 1;
	private static final int POINTS_PER_PLATFORM = 100;

	/**
	 * Frames the finished level stays on screen before the next one.
	 */
	private static final int FINISH_FRAMES = 20;

	/**
	 * Jump and walking speed of each hero, in pixels per frame.
	 */
	private static final int[] JUMP_SPEED = { 18, 16, 20 };
	private static final int[] WALK_SPEED = { 6, 9, 4 };

	public static Font[] spriteSets = new Font[16];

	/**
	 * The last frame of the game.
	 */
	public static Image screenBuffer = Image.createImage( 360, 640 );
	private static Graphics bufferGraphics = screenBuffer.getGraphics();

	public static int currentHero = 0;
	public static int currentLevel = 0;

	/**
	 * The level to load, -1 once loaded.
	 */
	public static int pendingLevel = -1;
	public static int score = 0;

	/**
	 * Image index in pack "/3" of each level's background.
	 */
	public static int[] levelBackgrounds = { 2, 3, 4, 9 };

	/**
	 * Score when the level began, given back when it is played again.
	 */
	private static int levelStartScore = 0;

	private static Image background = null;

	/**
	 * Top left corner of each platform, in level coordinates (y grows downwards).
	 */
	static int[] platformX = null;
	static int[] platformY = null;

	/**
	 * Top left corner of the hero, its vertical speed and the platform it stands on (-1: in the air).
	 */
	static int heroX = 0;
	static int heroY = 0;
	static int heroSpeedY = 0;
	static int standingOn = -1;

	/**
	 * Highest platform reached, and the level y shown at the top of the screen.
	 */
	private static int highestPlatform = 0;
	private static int viewY = 0;

	private static boolean paused = false;
	private static boolean finished = false;
	private static boolean gameOver = false;
	private static int finishTimer = 0;

	/**
	 * Stored scores of the current hero.
	 */
	private static int[] highScores = new int[4];

	// ---------------------------------------------------------------------
	// Sprite sets.
	// ---------------------------------------------------------------------

	/**
	 * Reads a sprite set of the current pack.
	 */
	static Font readSpriteSet( int id )
	{
		Font set = new Font();
		try
		{
			set.image = Image.createImage( GameCanvas.resourcePack + "/" + id + ".png" );
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return set;
	}

	public static void loadSpriteSet( int id )
	{
		if (spriteSets[id] == null)
		{
			spriteSets[id] = readSpriteSet( id );
		}
	}

	public static void freeSpriteSet( int id )
	{
		spriteSets[id] = null;
	}

	// ---------------------------------------------------------------------
	// Runs and levels.
	// ---------------------------------------------------------------------

	/**
	 * Starts a new run of a hero at a level.
	 */
	public static void selectLevel( int hero, int level )
	{
		currentHero = hero;
		pendingLevel = level;
		score = 0;
	}

	/**
	 * Loads a part of the pending level.
	 */
	public static void loadStep( int step )
	{
		switch (step)
		{
			case 0 :
			{
				currentLevel = pendingLevel;
				pendingLevel = -1;
				levelStartScore = score;
				paused = false;
				finished = false;
				gameOver = false;
				break;
			}
			case 1 :
			{
				loadSpriteSet( HERO_SET );
				break;
			}
			case 2 :
			{
				loadSpriteSet( PLATFORM_SET );
				break;
			}
			case 3 :
			{
				background = Renderer.loadImage( "/3", levelBackgrounds[currentLevel] );
				break;
			}
			case 4 :
			{
				buildPlatforms();
				placeHero( 0 );
				break;
			}
		}
	}

	/**
	 * Lays out the column of platforms; higher levels are taller.
	 */
	private static void buildPlatforms()
	{
		Random random = new Random( currentLevel );
		int count = 12 + 4 * currentLevel;
		int width = platformWidth();

		platformX = new int[count];
		platformY = new int[count];

		int x = ( 360 - width ) / 2;
		for (int i = 0; i < count; i++)
		{
			platformX[i] = x;
			platformY[i] = GROUND_Y - i * PLATFORM_SPACING;

			x += random.nextInt( 2 * PLATFORM_SHIFT + 1 ) - PLATFORM_SHIFT;
			x = Math.max( 0, Math.min( 360 - width, x ) );
		}
	}

	/**
	 * Puts the hero on a platform, with the view at the bottom of the level.
	 */
	private static void placeHero( int platform )
	{
		int size = spriteSets[HERO_SET].getFrameWidth( 0 );

		heroX = platformX[platform] + ( platformWidth() - size ) / 2;
		heroY = platformY[platform] - size;
		heroSpeedY = 0;
		standingOn = platform;
		highestPlatform = platform;
		viewY = Math.min( 0, heroY - VIEW_TOP );
	}

	/**
	 * Puts the hero on a platform and starts the play.
	 */
	public static void startPlay( int platform )
	{
		placeHero( platform );
		paused = false;
	}

	/**
	 * Pauses with the controls shown.
	 */
	public static void showIntro()
	{
		paused = true;
	}

	/**
	 * State 10 is entered: play goes on.
	 */
	public static void enterGame()
	{
		paused = false;
	}

	public static void pauseGame()
	{
		paused = true;
	}

	public static boolean isPaused()
	{
		return paused;
	}

	public static void unpause()
	{
		paused = false;
	}

	public static boolean isLevelFinished()
	{
		return finished;
	}

	public static boolean isGameOver()
	{
		return gameOver;
	}

	/**
	 * Sets up the pending level again: the next one after a finished level, the same one otherwise.
	 */
	public static void nextLevel()
	{
		if (!finished)
		{
			pendingLevel = currentLevel;
			score = levelStartScore;
		}

		for (int step = 0; step <= 4; step++)
		{
			loadStep( step );
		}
	}

	public static void unloadGame()
	{
		freeSpriteSet( HERO_SET );
		freeSpriteSet( PLATFORM_SET );
		platformX = null;
		platformY = null;
		background = null;
	}

	/**
	 * The sound of the level's music.
	 */
	public static int getMusicTrack()
	{
		return 2 + currentLevel;
	}

	/**
	 * Stores one of the four stored scores of the current hero.
	 */
	public static void setHighScore( int index, int value, String name )
	{
		highScores[index] = value;
	}

	// ---------------------------------------------------------------------
	// Play.
	// ---------------------------------------------------------------------

	/**
	 * One frame of play.
	 */
	public static void update()
	{
		if (paused || gameOver)
		{
			return;
		}

		if (finished)
		{
			// After a short pause the next level is set up; past the last one the run ends.
			if (--finishTimer == 0)
			{
				pendingLevel = currentLevel + 1;
				if (pendingLevel >= levelBackgrounds.length)
				{
					gameOver = true;
				}
				else
				{
					GameScreen.setState( 16 );
				}
			}
			return;
		}

		int size = spriteSets[HERO_SET].getFrameWidth( 0 );

		if (GameCanvas.isKeyHeld( 3 ))
		{
			heroX -= WALK_SPEED[currentHero];
		}
		if (GameCanvas.isKeyHeld( 4 ))
		{
			heroX += WALK_SPEED[currentHero];
		}
		heroX = Math.max( 0, Math.min( 360 - size, heroX ) );

		if (standingOn >= 0 && ( GameCanvas.isKeyHeld( 5 ) || GameCanvas.isKeyPressed( 5 )
				|| GameCanvas.isKeyHeld( 11 ) || GameCanvas.isKeyPressed( 11 ) ))
		{
			heroSpeedY = -JUMP_SPEED[currentHero];
			standingOn = -1;
			GameScreen.playSound( 0, 0 );
		}

		// Walked off the edge.
		if (standingOn >= 0 && !isAbove( standingOn, size ))
		{
			standingOn = -1;
		}

		if (standingOn < 0)
		{
			int feet = heroY + size;
			heroSpeedY += GRAVITY;
			heroY += heroSpeedY;

			for (int i = 0; heroSpeedY > 0 && i < platformY.length; i++)
			{
				if (isAbove( i, size ) && feet <= platformY[i] && heroY + size >= platformY[i])
				{
					land( i, size );
				}
			}
		}

		// The view follows the hero upwards only.
		if (heroY - viewY < VIEW_TOP)
		{
			viewY = heroY - VIEW_TOP;
		}

		if (heroY - viewY > 640)
		{
			gameOver = true;
		}
	}

	private static int platformWidth()
	{
		return PLATFORM_TILES * spriteSets[PLATFORM_SET].getFrameWidth( 0 );
	}

	/**
	 * Tells if the hero overlaps a platform horizontally.
	 */
	private static boolean isAbove( int platform, int size )
	{
		return heroX + size > platformX[platform] && heroX < platformX[platform] + platformWidth();
	}

	/**
	 * The hero lands on a platform; a new one scores, and the top one finishes the level.
	 */
	private static void land( int platform, int size )
	{
		heroY = platformY[platform] - size;
		heroSpeedY = 0;
		standingOn = platform;

		if (platform > highestPlatform)
		{
			score += POINTS_PER_PLATFORM * ( platform - highestPlatform );
			highestPlatform = platform;

			if (platform == platformY.length - 1)
			{
				finished = true;
				finishTimer = FINISH_FRAMES;
			}
		}
	}

	/**
	 * Draws the frame into the screen buffer, then the buffer onto g.
	 *
	 * @param hud true to draw the score, the best stored score and, while paused, the controls.
	 */
	public static void render( Graphics g, boolean hud )
	{
		Graphics b = bufferGraphics;
		Font platform = spriteSets[PLATFORM_SET];
		int tile = platform.getFrameWidth( 0 );

		b.setClip( 0, 0, 360, 640 );
		b.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );

		for (int i = 0; i < platformY.length; i++)
		{
			int y = platformY[i] - viewY;
			if (y > -tile && y < 640)
			{
				for (int t = 0; t < PLATFORM_TILES; t++)
				{
					platform.drawFrame( b, 0, platformX[i] + t * tile, y, 0 );
				}
			}
		}

		spriteSets[HERO_SET].drawFrame( b, standingOn >= 0 ? 0 : 1, heroX, heroY - viewY, 0 );

		if (hud)
		{
			int best = 0;
			for (int i = 0; i < highScores.length; i++)
			{
				best = Math.max( best, highScores[i] );
			}

			Renderer.drawText( "" + score, b, 170, 8, 8, Graphics.TOP | Graphics.LEFT );
			Renderer.drawText( Renderer.getText( 39 ) + ": " + best, b, 180, 352, 8, Graphics.TOP | Graphics.RIGHT );

			if (paused)
			{
				Renderer.drawBalloon( b, Renderer.getText( GameScreen.usesPointerEvents() ? 44 : 43 ), "", 24, 160,
						312, 280, 24 );
			}
		}

		g.drawImage( screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
	}
}
