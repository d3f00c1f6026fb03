import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas
{
	static
	{
		// The screen is fixed at 360 x 640 before any instance exists. The literals 360, 640 and
		// their halves 180 and 320 used throughout assume this size.
		GameCanvas.setScreenWidth( 360 );
		GameCanvas.setScreenHeight( 640 );
	}

	/**
	 * Raw key codes of the soft keys.
	 */
	private static final int KEY_SOFT_LEFT = -6;
	private static final int KEY_SOFT_RIGHT = -7;

	/**
	 * Transition value that asks the current state to initialize again.
	 */
	private static final int INIT_TRANSITION = 512;

	/**
	 * Transition value set once the current state has been initialized.
	 */
	private static final int STATE_TRANSITION_DONE = 513;

	private static boolean usesPointer = false;

	public static int idleFrames = 0;
	public static int lastKeyCode = -99;

	public static boolean defaultOn = true;
	public static boolean unusedFlagB = false;
	public static int unusedC = -1;

	/**
	 * Boolean to mark if it should repaint the canvas on resume or not.
	 */
	private static boolean redrawPending = false;

	/**
	 * Flags that tell which screens are currently initialized.
	 */
	public static int stateFlags = 0;

	public static int FLAG_SPLASH = 1;
	public static int FLAG_ABOUT = 2;
	public static int FLAG_GAME = 4;
	public static int FLAG_LOADING_BAR = 8;
	public static int FLAG_TITLE = 16;
	public static int FLAG_HELP = 32;
	public static int FLAG_64 = 64;
	public static int FLAG_128 = 128;
	public static int FLAG_256 = 256;
	public static int FLAG_HIGH_SCORES = 512;

	/**
	 * Flags that tell which parts of the screen need to be repainted.
	 */
	public static int repaintFlags = 0;

	/**
	 * Reference to the background that is going to be used on certain cases.
	 */
	public static Image backgroundImage = null;

	private static int previousState = 0;

	/**
	 * Counter for the sequence transition actions within the states.
	 */
	private static int stateSubTick = 0;

	private static int transitionPhase = 0;

	private static long stateStartTime = 0L;

	private static Image loadingImage = null;

	// ---------------------------------------------------------------------
	// Loading bar.
	// ---------------------------------------------------------------------

	private static Sprite[] loadingSprites = new Sprite[1];

	/**
	 * Style of the loading bar.
	 */
	private static int defaultMode = 0;

	/**
	 * Current style of the loading bar.
	 */
	private static int savedMode = defaultMode;

	/**
	 * Current loading progress.
	 */
	private static int loadFrame = 0;

	/**
	 * State to go to once the loading is finished.
	 */
	private static int loadNextState = 0;

	/**
	 * Loading text for each language.
	 */
	private static String[] loadingTexts = { "LOADING", "CHARGEMENT", "CARGANDO", "L\u00e4dt", "Carregando" };

	private static Image titleImage = null;

	public static int unusedP = 0;

	private static final int[] languageIconIds = { 4, 5, 8, 3, 7 };
	private static final int[] soundIconIds = { 20, 19 };
	public static final int[] mainMenuIconIds = { 14, 39, 17, 0 };
	public static int[] optionsIconIds = { 11, 2, 1, 22 };
	public static final int[] yesNoIconIds = { 19, 20 };
	public static final int[] pauseMenuIconIds = { 21, 30, 1, 9 };
	private static final int[] noYesIconIds = { 20, 19 };

	public static boolean soundOn = false;
	public static int selectedLanguage = 0;

	// ---------------------------------------------------------------------
	// Soft key panel.
	// ---------------------------------------------------------------------

	public static int softKeyWidth = 0;
	public static int softKeyHeight = 0;
	private static int rightSoftKeyX = 360 - softKeyWidth;
	public static int softKeyY = 640 - softKeyHeight;
	public static boolean needsRedraw = true;
	private static boolean panelVisible = false;
	private static int leftChoice = -1;
	private static int rightChoice = -1;
	private static boolean leftPressed = false;
	private static boolean rightPressed = false;
	private static Font panelFont = null;
	private static boolean unusedFlagP = false;
	private static boolean unusedFlagQ = false;
	private static String unusedText = null;

	// ---------------------------------------------------------------------
	// Text list.
	// ---------------------------------------------------------------------

	/**
	 * Title of the text list.
	 */
	private static String listTitle = null;

	/**
	 * Identifiers of the texts for each page.
	 */
	private static final int[] keyHelpTextIds = { 43, 47, 45, 46 };

	private static final int[] touchHelpTextIds = { 44, 48, 45, 46 };

	/**
	 * Icons shown on each page.
	 */
	private static final int[][] helpIconGroups = { new int[0], new int[0], { 0 }, { 1 } };

	/**
	 * Active text identifiers, depending on the input method.
	 */
	private static int[] helpTextIds;

	/**
	 * Current page of the text list.
	 */
	private static int helpTextIndex;

	private static int listHeight = 320;
	private static int listX = 36;
	private static int listY = 0;
	private static int titleY = 0;

	/**
	 * Amount of lines that fit on a page.
	 */
	private static int linesPerPage;

	/**
	 * Amount of pages of the text.
	 */
	private static int pageCount;

	private static int listW = 240;
	private static int listH = 426;

	/**
	 * Border size of the text panel.
	 */
	private static int panelBorder = 1;

	/**
	 * Currently shown page.
	 */
	private static int pageIndex;

	/**
	 * Wrapped text.
	 */
	private static String textLayout;

	/**
	 * Bottom of the touch area used for scrolling.
	 */
	private static int clipBottom = 426;

	/**
	 * Left edge of the touch area used for scrolling.
	 */
	private static int scrollStart = 0;

	private static int itemsX;
	private static int itemsY;

	/**
	 * Width and height of the icons, and bounds of a single frame.
	 */
	private static int[] sizeInfo;
	private static int[] rowMetrics;

	/**
	 * Icons to draw above the text.
	 */
	private static int[] itemIds;

	/**
	 * Sprite set of the icons.
	 */
	private static Font listFont;

	private static int textAreaHeight;
	private static int textX;
	private static int textY;
	private static int alignFlags;

	/**
	 * Positions of the scroll arrows.
	 */
	private static int panelCenterX;
	private static int leftIconX;
	private static int rightIconX;
	private static int bounceRange;

	/**
	 * Values to do a ping-pong effect on the arrows.
	 */
	private static int scrollOffset = 0;
	private static boolean scrollDirection;

	/**
	 * Text of the about screen.
	 */
	private static String aboutText;

	// ---------------------------------------------------------------------
	// Transitions.
	// ---------------------------------------------------------------------

	private static int openingWidth;
	private static int openingHeight;
	private static int openingFrames;

	/**
	 * Width of the painted stripes.
	 */
	private static int stripeOffset;

	public static Sprite[] menus;

	public static boolean pressedA = false;
	public static boolean pressedB = false;

	public static int unusedU = 0;
	public static int unusedV = -1;
	public static int unusedW = 0;

	/**
	 * Size of the info balloon.
	 */
	public static int infoWidth = 0;
	public static int infoHeight = 0;

	private static Image infoBackground;

	/**
	 * Text of the info screen.
	 */
	private static String infoText;

	/**
	 * Time at which the game screen was entered.
	 */
	static long lastTime = 0L;

	private static int unusedAu = 0;
	private static int unusedAv = 35;
	private static boolean unusedFlagS = false;

	// ---------------------------------------------------------------------
	// Save game.
	// ---------------------------------------------------------------------

	static byte[] saveData = new byte[290];

	/**
	 * Scores used when the save file is created.
	 */
	private static final int[][] defaultScores = {
		{ 1600, 1800, 2000, 2300 },
		{ 1200, 1500, 1700, 2000 },
		{ 1000, 1300, 1500, 1600 },
		{ 500, 600, 800, 900 },
		{ 300, 400, 500, 600 }
	};

	public static String playerNameText = "Player";

	static int letterKey = 0;
	static int letterIndex = 0;
	static int lastLetterKey = -1;

	/**
	 * Letters reachable through each number key.
	 */
	static final String[][] keypadLetters =
		{
			{ ".", "!", "?", "@", "1" },
			{ "a", "b", "c", "2" },
			{ "d", "e", "f", "3" },
			{ "g", "h", "i", "4" },
			{ "j", "k", "l", "5" },
			{ "m", "n", "o", "6" },
			{ "p", "q", "r", "s", "7" },
			{ "t", "u", "v", "8" },
			{ "w", "x", "y", "z", "9" },
		};

	private static AlertScreen alertScreen = null;

	private static Image nameBackground = null;

	// ---------------------------------------------------------------------
	// Character select.
	// ---------------------------------------------------------------------

	/**
	 * Sprite set of the arrows.
	 */
	private static Font arrowFont = null;

	private static Image[] characterFrames = null;

	/**
	 * Best score of each character.
	 */
	private static int[] characterBestScores = null;

	private static Image characterBackground = null;

	private static int selectedCharacter = 0;
	private static int targetCharacter = 0;
	private static int slideDirection = 0;

	private static int characterWidth = 0;
	private static int characterHeight = 0;
	private static int characterCenterX = 0;
	private static int characterY = 0;
	private static int slideX = 0;

	private static int arrowLeftX = 0;
	private static int arrowRightX = 0;
	private static int arrowY = 0;
	private static int arrowWidth = 0;
	private static int arrowHeight = 0;

	private static int slideSpeed = 36;

	/**
	 * Text ids of the character names.
	 */
	private static final int[] characterNames = { 40, 41, 42 };

	private static String bestScoreText = null;

	// ---------------------------------------------------------------------
	// High score screen.
	// ---------------------------------------------------------------------

	private static String highScoreTitle = null;
	private static String[] highScoreTexts = null;
	private static int highScorePage;
	private static int highScoreHeight = 320;
	private static int highScoreX = 36;
	private static int highScoreY = 0;
	private static int highScoreTitleY = 0;

	public void onStart()
	{
		super.onStart();

		// Ids registered here are the ones read elsewhere: 1 to 4 are the arrows, 5 is fire, and 7
		// to 15 are keys 1 to 9. 16 is *, 17 is #, and 18 and 19 are the left and right soft keys.
		// Key 0 is not registered.
		initInput();

		// Numbers.
		registerKey( false, KEY_NUM1, 7 );
		registerKey( false, KEY_NUM2, 8 );
		registerKey( false, KEY_NUM3, 9 );
		registerKey( false, KEY_NUM4, 10 );
		registerKey( false, KEY_NUM5, 11 );
		registerKey( false, KEY_NUM6, 12 );
		registerKey( false, KEY_NUM7, 13 );
		registerKey( false, KEY_NUM8, 14 );
		registerKey( false, KEY_NUM9, 15 );
		// # and *.
		registerKey( false, KEY_POUND, 17 );
		registerKey( false, KEY_STAR, 16 );
		// Arrows.
		registerKey( false, UP, 1 );
		registerKey( false, DOWN, 2 );
		registerKey( false, LEFT, 3 );
		registerKey( false, RIGHT, 4 );
		// Fire key (Action key).
		registerKey( false, FIRE, 5 );
		// Soft keys.
		registerKey( false, KEY_SOFT_LEFT, 18 );
		registerKey( false, KEY_SOFT_RIGHT, 19 );

		GameCanvas.setVirtualKeyPadSize( 15 );
		GameCanvas.setVirtualKeyBorderSize( 1000 );
	}

	/**
	 * Maps real keys to game actions.
	 *
	 * @param keyCode
	 *            the pressed key.
	 * @param softLeft
	 *            left soft key.
	 * @param softRight
	 *            right soft key.
	 *
	 * @return the mapped key code.
	 */
	private final int mapKeyCode( int keyCode, int softLeft, int softRight )
	{
		// Soft keys are passed through.
		if (keyCode == softLeft)
		{
			return softLeft;
		}
		else if (keyCode == softRight)
		{
			return softRight;
		}
		else
		{
			// getGameAction throws IllegalArgumentException for codes the device does not know.
			// The raw code is passed on in that case.
			try
			{
				// For numbers, # and * it is the same.
				switch (keyCode)
				{
					case KEY_NUM0:
					case KEY_NUM1:
					case KEY_NUM2:
					case KEY_NUM3:
					case KEY_NUM4:
					case KEY_NUM5:
					case KEY_NUM6:
					case KEY_NUM7:
					case KEY_NUM8:
					case KEY_NUM9:
					case KEY_STAR:
					case KEY_POUND:
					{
						return keyCode;
					}
				}

				int gameAction = getGameAction( keyCode );
				if (gameAction == LEFT || gameAction == RIGHT)
				{
					return gameAction;
				}
				else if (gameAction == UP || gameAction == DOWN
						|| gameAction == FIRE)
				{
					return gameAction;
				} else
				{
					return keyCode;
				}
			} catch (Exception e)
			{
				return keyCode;
			}
		}
	}

	/**
	 * Creates the game canvas.
	 */
	public GameScreen( Object midlet, Object display )
	{
		// Creates the canvas.
		super( midlet, display );

		// Tells if the devices has pointer events.
		usesPointer = hasPointerEvents();
	}

	public void onResume()
	{
		super.onResume();

		GameCanvas.resetKeys();
	}

	public void onUpdate()
	{
		super.onUpdate();

		// Any value at or above INIT_TRANSITION, including STATE_TRANSITION_DONE, is lowered to
		// INIT_TRANSITION. The current state then runs its init branch again on the next update,
		// after the screen is cleared to black.
		if (transitionPhase >= INIT_TRANSITION)
		{
			Renderer.drawBackground( screenGraphics, 0, 0, 360, 640 );
			screenGraphics.setColor( 0 );
			screenGraphics.fillRect( 0, 0, 360, 640 );
			transitionPhase = INIT_TRANSITION;
		}

		GameCanvas.resetKeys();

		// Leave the game screen for the pause menu.
		if (currentState == 10)
		{
			setState( 8 );
			ResourceManager.pauseGame();
		}
		switch (currentState)
		{
			// Falls through: state 3 also asks for its image repaint and then plays the tone.
			case 3 :
			{
				repaintFlags |= FLAG_TITLE;
			}
			case 4 :
			case 6 :
			case 7 :
			case 11 :
			{
				playSound( 1, 0 );
				break;
			}
			case 10 :
			{
				setState( 8 );
				ResourceManager.pauseGame();
				break;
			}
		}

		// update idle time.
		idleFrames = 5;
	}

	public void keyPressed( int keyCode )
	{
		// set this key as last pressed key
		lastKeyCode = keyCode;

		super.keyPressed( mapKeyCode( keyCode, KEY_SOFT_LEFT, KEY_SOFT_RIGHT ) );
	}

	public void keyRepeated( int keyCode )
	{
		super.keyRepeated( mapKeyCode( keyCode, KEY_SOFT_LEFT, KEY_SOFT_RIGHT ) );
	}

	public void keyReleased( int keyCode )
	{
		super.keyReleased( mapKeyCode( keyCode, KEY_SOFT_LEFT, KEY_SOFT_RIGHT ) );
	}

	public void onRender()
	{
		// The canvas is hidden: show the resume message until the user reacts.
		if (currentState != -1 && !Renderer.isCanvasShown( canvasInstance ))
		{
			// set this flag to repaint on resume
			redrawPending = true;

			// clear with black
			screenGraphics.setClip( 0, 0, getWidth(), getHeight() );
			screenGraphics.setColor( 0 );
			screenGraphics.fillRect( 0, 0, getWidth(), getHeight() );

			if (!Renderer.isLanguageLoaded())
			{
				// This can run before the loading bar loaded anything, so language 0 and font 0
				// are loaded here when missing.
				Renderer.loadLanguage( 0 );
			}

			if (!Renderer.isFontLoaded( 0 ))
			{
				Renderer.loadFont( 0 );
			}

			Renderer.selectFont( 0 );

			int textID = 26;

			if (usesPointer)
			{
				textID = 27;
			}

			Renderer.drawText( Renderer.getText( textID ), screenGraphics, getWidth(), getWidth() / 2,
					getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );

			// Stays on this message, with sound stopped, until a tap anywhere or a key press.
			if (!isPointerReleasedIn( 0, 0, getWidth(), getHeight() ) && !isAnyKeyPressed())
			{
				UiPanel.stopSound();

				return;
			}
		}

		if (redrawPending)
		{
			// Cleared first so showNotify and the music restart run once per resume.
			redrawPending = false;

			showNotify();

			// Resume the music of the current screen.
			switch (currentState)
			{
				case 1 :
				case 3 :
				case 4 :
				case 6 :
				case 7 :
				case 11 :
				{
					playSound( 1, 0 );
					break;
				}
				case 10 :
				{
					playSound( ResourceManager.getMusicTrack(), 0 );
					break;
				}
			}
		}

		updateState();

		if (transitionPhase >= INIT_TRANSITION)
		{
			drawState( screenGraphics );
		}
	}

	/**
	 * Draws the current game state.
	 * @param g the graphics context.
	 */
	static final void drawState( Graphics g )
	{
		switch (currentState)
		{
			case 0 :
				drawLoadingSplash( g );
				break;
			case 1 :
				Menu.draw( g );
				Renderer.selectFont( 0 );
				Renderer.drawBackground( g, 0, 0, 360, Renderer.getLineHeight() * 2 );
				Renderer.drawText( Renderer.getText( 24 ), g, 360, 180, 5, Graphics.TOP | Graphics.HCENTER );
				// State 1 shows a right icon only when entered from state 6, the one case where
				// its right key goes back.
				if (previousState == 6)
				{
					drawChoices( g, 0, 1 );
					break;
				}
				drawChoices( g, 0, -1 );
				break;
			case 2 :
				Menu.draw( g );
				Renderer.selectFont( 0 );
				Renderer.drawBackground( g, 0, 0, 360, Renderer.getLineHeight() * 2 );
				Renderer.drawText( Renderer.getText( 25 ), g, 360, 180, Renderer.getLineHeight(),
						Graphics.HCENTER | Graphics.VCENTER );
				drawChoices( g, 0, -1 );
				break;
			case 3 :
				drawTitleScreen( g );
				break;
			case 4 :
				Menu.draw( g );
				drawChoices( g, 0, -1 );
				break;
			case 6 :
				Menu.draw( g );
				drawChoices( g, 0, 1 );
				break;
			case 7 :
				drawTextList( g );
				break;
			case 8 :
				g.drawImage( ResourceManager.screenBuffer, 0, 0, 0 );
				Menu.draw( g );
				drawChoices( g, 0, -1 );
				break;
			case 9 :
				drawLoadBar( g );
				drawChoices( g, -1, -1 );
				break;
			case 10 :
				drawGame( g );
				// Show the commands for the current state of the game.
				if (!ResourceManager.isLevelFinished())
				{
					if (!ResourceManager.isPaused())
					{
						// While running, icon 2 sits on the left key, which opens the pause menu.
						// While paused, icon 0 is moved to the left key, which unpauses. No icons
						// show once the level is finished.
						drawChoices( g, 2, -1 );
						break;
					}
					drawChoices( g, -1, 0 );
				}
				break;
			case 11 :
				drawAbout( g );
				break;
			case 13 :
				drawMenus( g );
				drawChoices( g, -1, 3 );
				break;
			case 14 :
				Menu.draw( g );
				Renderer.selectFont( 0 );
				Renderer.drawBackground( g, 0, 0, 360, 640 );
				Renderer.drawText( Renderer.getText( 28 ), g, 360, 180,
						Renderer.getLineHeight(), Graphics.TOP | Graphics.HCENTER );
				drawChoices( g, 0, 1 );
				break;
			case 15 :
				drawOpening( g );
				break;
			case 16 :
				drawStripes( g );
				break;
			case 17 :
				drawInfoScreen( g );
				drawChoices( g, 0, 4 );
				break;
			case 18 :
			case 20 :
			{
				if (backgroundImage != null)
				{
					g.drawImage( backgroundImage, 0, 0, 0 );
				}
				else
				{
					g.setColor( 0 );
					g.fillRect( 0, 0, 360, 640 );
				}

				Menu.draw( g );
				Renderer.selectFont( 0 );
				Renderer.drawBackground( g, 0, 0, 360, 640 );
				Renderer.drawText( Renderer.getText( 31 ), g, 360, 180,
						Renderer.getLineHeight(), Graphics.TOP | Graphics.HCENTER );

				drawChoices( g, 0, 1 );
				break;
			}
			case 19 :
				drawNameInput( g );
				break;
			case 21 :
				drawCharacterSelect( g );
				break;
			case 22 :
				drawHighScores( g );
				break;
		}
	}

	/**
	 * Updates the current game state.
	 */
	static final void updateState()
	{
		// Handle the idle time.
		if (idleFrames > 0)
		{
			// onUpdate sets idleFrames to 5, so input is cleared for the next five updates.
			GameCanvas.resetKeys();
			--idleFrames;
		}

		switch (currentState)
		{
			case 0 :
			{
				if (transitionPhase == 0)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					enterLoadingState();
				}

				updateLoadingSplash();
				break;
			}
			case 1 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					leaveLoadingState();
					Menu.open( 0, 0, 360, 640, languageIconIds, false, true );
					initPanelLayout();
				}
				Menu.update();
				handleInput();
				break;
			}
			case 2 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					Menu.open( 0, 0, 360, 640, soundIconIds, false, true );
					initPanelLayout();
				}
				Menu.update();
				handleInput();
				break;
			}
			case 3 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					showTitleScreen();
					transitionPhase = STATE_TRANSITION_DONE;
				}
				updateTitleScreen();
				break;
			}
			case 4 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					Menu.open( 0, 0, 360, 640, mainMenuIconIds, false, true );
					initPanelLayout();
				}
				Menu.update();
				handleInput();
				break;
			}
			case 5 :
			{
				currentState = -1;
				break;
			}
			case 6 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					Menu.open( 0, 0, 360, 640, optionsIconIds, false, false );
					initPanelLayout();
				}
				Menu.update();
				handleInput();
				break;
			}
			case 7 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					// Re-entry with INIT_TRANSITION only asks for a repaint. The list is opened
					// only on a fresh entry, when transitionPhase is 0.
					repaintFlags |= FLAG_HELP;
					if (transitionPhase == 0)
					{
						openTextList();
					}

					transitionPhase = STATE_TRANSITION_DONE;
				}
				updateTextList();
				break;
			}
			case 8 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					Menu.open( 0, 0, 360, 640, pauseMenuIconIds, true, false );
				}
				handleInput();
				Menu.update();
				break;
			}
			case 9 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
				}
				updateLoadBar();
				break;
			}
			case 10 :
			{
				// 0 is a fresh entry into the game. INIT_TRANSITION is the return from the pause
				// menu through onPauseMenuSelected. Both set the running flag and restart lastTime.
				if (transitionPhase == 0)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					openGame();
					initPanelLayout();
					lastTime = System.currentTimeMillis();
				}
				else if (transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					stateFlags |= FLAG_GAME;
					reopenGame();
					initPanelLayout();
					lastTime = System.currentTimeMillis();
				}

				handleInput();

				updateGame();

				if (ResourceManager.isGameOver())
				{
					setState( 16 );
				}

				break;
			}
			case 11 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					repaintFlags |= FLAG_ABOUT;
					if (transitionPhase == 0)
					{
						openAbout();
					}

					transitionPhase = STATE_TRANSITION_DONE;
				}
				updateAbout();
				break;
			}
			case 13 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					loadMenuImages();
				}

				updateMenus();
				handleInput();
				break;
			}
			case 14 :
			case 18 :
			case 20 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					Menu.open( 0, 0, 360, 640, noYesIconIds, false, false );
					initPanelLayout();
				}
				Menu.update();
				handleInput();
				break;
			}
			case 15 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					beginOpening();
				}
				updateOpening();
				break;
			}
			case 16 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					beginStripes();
				}
				updateStripes();
				break;
			}
			case 17 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					loadInfoScreen();
					transitionPhase = STATE_TRANSITION_DONE;
				}
				handleInput();
				break;
			}
			case 19 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					openAlert();
				}
				updateNameInput();
				handleInput();
				break;
			}
			case 21 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					transitionPhase = STATE_TRANSITION_DONE;
					initCharacterSelect();
				}
				updateCharacterSelect();
				handleInput();
				break;
			}
			case 22 :
			{
				if (transitionPhase == 0 || transitionPhase == INIT_TRANSITION)
				{
					repaintFlags |= FLAG_HIGH_SCORES;

					if (transitionPhase == 0)
					{
						initHighScores();
					}

					transitionPhase = STATE_TRANSITION_DONE;
				}
				updateHighScores();
				break;
			}
		}

		UiPanel.update();
	}

	// ---------------------------------------------------------------------
	// Game methods.
	// ---------------------------------------------------------------------
	/**
	 * Sets the current game state.
	 *
	 * @param state the id of the game state to set.
	 */
	public static final void setState( int state )
	{
		// Input is reset before the change so the press that caused it is not read again by the
		// new state.
		GameCanvas.resetKeys();

		GameCanvas.resetPointer();

		// Activate exit state event for the current state.
		exitState( state );

		// Mark the start of a transition.
		transitionPhase = 0;
		// exitState above still sees the old state in currentState, so it must run before these
		// assignments.
		previousState = currentState;
		currentState = state;

		stateSubTick = 0;

		// Activate enter state event.
		switch (currentState)
		{
			case 4 :
			{
				playSound( 1, 0 );
				break;
			}
			case 8 :
			{
				UiPanel.stopSound();
				break;
			}
			case 9 :
			{
				UiPanel.stopSound();
				break;
			}
			case 10 :
			{
				playSound( ResourceManager.getMusicTrack(), 0 );
				ResourceManager.enterGame();
				break;
			}
		}
	}

	private static final void goBack()
	{
		// Overrides previousState for states 6, 7 and 8, then re-enters it. Afterwards
		// previousState holds the state just left, so with no override a second goBack returns
		// here.
		if (currentState == 6)
		{
			previousState = 4;
		}
		if (currentState == 7 && (stateFlags & FLAG_GAME) != 0)
		{
			previousState = 8;
		}
		if (currentState == 8 && (stateFlags & FLAG_GAME) != 0)
		{
			previousState = 10;
		}
		setState( previousState );
		// Set after setState, which reset it to 0. States 7, 11 and 22 then skip their open step,
		// and state 10 takes its resume branch.
		transitionPhase = INIT_TRANSITION;
	}

	/**
	 * Exit from a state.
	 *
	 * @param nextState the state that is going to be entered.
	 */
	private static final void exitState( int nextState )
	{
		switch (currentState)
		{
			case 0 :
			{
				leaveLoadingState();
				// beginLoad here prepares state 9, which the splash enters through setState(9).
				// The load then ends in state 1 when no save exists and in state 2 otherwise.
				int index = 2;

				readOrWriteSaveFile( false );

				// No save file yet: ask for the language first.
				if (selectedLanguage == -1)
				{
					index = 1;
				}

				beginLoad( index, 1 );
				break;
			}
			case 2 :
			{
				Menu.close();
				break;
			}
			case 3 :
			{
				hideTitleScreen();
				break;
			}
			case 4 :
			{
				// The menu stays open except when going to character select.
				if (nextState == 21)
				{
					Menu.close();
				}
				break;
			}
			case 7 :
			{
				closeTextList();
				break;
			}
			case 8 :
			case 13 :
			case 20 :
			{
				titleImage = null;
				backgroundImage = null;

				// From these screens only a return to options unloads the game.
				if (nextState == 4)
				{
					ResourceManager.unloadGame();
					closeGame();
					releasePanel();
				}
				break;
			}
			case 10 :
			{
				// The game stays loaded when going to the pause menu (8) or the closing stripes
				// (16).
				if (nextState != 8 && nextState != 16)
				{
					ResourceManager.unloadGame();
					closeGame();
					releasePanel();
				}
				break;
			}
			case 11 :
			{
				closeAbout();
				break;
			}
			case 15 :
			{
				collectGarbage();
				break;
			}
			case 16 :
			{
				onDestroy();

				// Going on to the next level (15) keeps the game loaded. Options, the info screen
				// and name input unload it.
				if (nextState == 4 || nextState == 17 || nextState == 19)
				{
					ResourceManager.unloadGame();
					closeGame();
					releasePanel();
				}
				break;
			}
			case 17 :
			{
				ResourceManager.freeSpriteSet( 9 );
				ResourceManager.freeSpriteSet( 8 );

				infoBackground = null;
				infoText = null;
				break;
			}
			case 19 :
			{
				nameBackground = null;
				break;
			}
			case 21 :
			{
				freeCharacterSelect();
				break;
			}
			case 22 :
			{
				freeHighScores();
				break;
			}
		}

		// Activate enter state event for next state.
		switch (nextState)
		{
			// Entering the loading bar (9) frees the soft key icons.
			case 9 :
			{
				releasePanel();
				break;
			}
			case 10 :
			case 15 :
			{
				Menu.close();
				break;
			}
		}
	}

	// ---------------------------------------------------------------------
	// Loading splash.
	// ---------------------------------------------------------------------
	/**
	 * Enters the loading splash state.
	 */
	private static final void enterLoadingState()
	{
		stateStartTime = System.currentTimeMillis();
		loadingImage = Renderer.loadImage( "/3", 0 );
		stateFlags |= FLAG_SPLASH;
	}

	/**
	 * Exits the loading splash state.
	 */
	private static final void leaveLoadingState()
	{
		stateFlags &= ~FLAG_SPLASH;
		loadingImage = null;
		Renderer.releaseCache();
	}

	/**
	 * Draws the loading splash.
	 */
	private static final void drawLoadingSplash( Graphics g )
	{
		if ((stateFlags & FLAG_SPLASH) == 0)
		{
			return;
		}
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, 360, 640 );
		g.drawImage( loadingImage, (360 - loadingImage.getWidth()) / 2, (640 - loadingImage.getHeight()) / 2, 0 );
	}

	/**
	 * Updates the loading splash.
	 */
	private static final void updateLoadingSplash()
	{
		if ((stateFlags & FLAG_SPLASH) == 0)
		{
			return;
		}

		// Duration of the splash in milliseconds.
		final long TIME_INTRO_LOADING_SPLASH = 3000L;

		// Leaves the splash 3000 ms after enterLoadingState, measured on the wall clock.
		if (System.currentTimeMillis() >= stateStartTime + TIME_INTRO_LOADING_SPLASH)
		{
			setState( 9 );
		}
	}

	// ---------------------------------------------------------------------
	// Loading bar.
	// ---------------------------------------------------------------------

	/**
	 * Begins the loading bar.
	 *
	 * @param nextState the state to go to once loaded.
	 * @param style specifies what loading sequence to perform.
	 */
	private static final void beginLoad( int nextState, int style )
	{
		// Must run before setState(9). State 9 only marks itself done, and updateLoadBar does
		// nothing without FLAG_LOADING_BAR.
		loadNextState = nextState;
		initLoadSprite();
		savedMode = style;
		loadFrame = 0;

		stateFlags |= FLAG_LOADING_BAR;

		repaintFlags |= FLAG_LOADING_BAR;
	}

	/**
	 * Ends the loading bar.
	 */
	private static final void endLoad()
	{
		stateFlags &= ~FLAG_LOADING_BAR;

		// Reset the default style.
		savedMode = defaultMode;

		for (int i = 0; i < loadingSprites.length; i++)
		{
			loadingSprites[i].frames.release();
			loadingSprites[i] = null;
		}

		backgroundImage = null;

		Renderer.releaseCache();
	}

	/**
	 * Initializes the loading bar sprite.
	 */
	private static final void initLoadSprite()
	{
		if (loadingSprites[0] == null)
		{
			short[] params = { 7, 0, 0 };

			loadingSprites[0] = new Sprite( params );
		}

		loadingSprites[0].setAnimation( 0 );

		loadingSprites[0].setFrame( 0, -1 );

		// Center the sprite on the screen.
		loadingSprites[0].x = ( short )( 180 - loadingSprites[0].frames.getFrameWidth( 0 ) / 2 );
		loadingSprites[0].y = ( short )( ( 640 - loadingSprites[0].frames.getFrameHeight( 0 ) ) / 2 );

		loadingSprites[0].baseX = loadingSprites[0].x;
		loadingSprites[0].baseY = loadingSprites[0].y;

		// Load the background image if it is null.
		if (backgroundImage == null)
		{
			backgroundImage = Renderer.loadImage( "/3", 5 );
		}
	}

	/**
	 * Draws the loading bar.
	 */
	private static final void drawLoadBar( Graphics g )
	{
		if ((stateFlags & FLAG_LOADING_BAR) == 0)
		{
			return;
		}

		// Draw the background.
		if (backgroundImage != null)
		{
			g.drawImage( backgroundImage, 0, 0, 0 );
		}

		for (int i = 0; i < loadingSprites.length; i++)
		{
			if (loadingSprites[i] != null)
			{
				loadingSprites[i].paint( g, 0, 0 );
			}
		}

		// The text is drawn only on frames after beginLoad or a loading step set bit 8.
		if ((repaintFlags & FLAG_LOADING_BAR) != 0)
		{
			String text = "Loading";
			Renderer.selectFont( 0 );
			if (selectedLanguage != -1)
			{
				Renderer.selectFont( 0 );
				// selectedLanguage indexes loadingTexts, so it must stay in 0..4. -1 keeps the plain
				// "Loading".
				text = loadingTexts[selectedLanguage];
			}

			Renderer.drawText( text, g, 360, 180, 106, Graphics.TOP | Graphics.HCENTER );

			repaintFlags &= ~FLAG_LOADING_BAR;
		}
	}

	/**
	 * Performs the next loading step.
	 */
	private static final void updateLoadBar()
	{
		if ((stateFlags & FLAG_LOADING_BAR) == 0)
		{
			return;
		}

		switch (savedMode)
		{
			case 1 :
				// Style 1 takes four updates: 0 to 20 loads the font, 20 to 30 the language, and
				// 30 to 50 the sounds. 50 to 70 to 100 happen in one update. Sound errors are
				// printed and the bar still advances.
				if (0 <= loadFrame && loadFrame < 20)
				{
					if (!Renderer.isFontLoaded( 0 ))
					{
						Renderer.loadFont( 0 );
					}
					loadFrame += 20;
					break;
				}
				if (20 <= loadFrame && loadFrame < 30)
				{
					if (selectedLanguage != -1)
					{
						Renderer.loadLanguage( selectedLanguage );
					}
					else
					{
						Renderer.loadLanguage( 0 );
					}
					loadFrame += 10;
					break;
				}
				if (30 <= loadFrame && loadFrame < 40)
				{
					try
					{
						GameCanvas.enableSound( true );
						loadResourcePack( "/0" );
						UiPanel.initSounds( 6 );
						UiPanel.loadSound( "/5", 0 );
						UiPanel.loadSound( "/5", 1 );
						UiPanel.loadSound( "/5", 2 );
						UiPanel.loadSound( "/5", 3 );
						UiPanel.loadSound( "/5", 4 );
						UiPanel.loadSound( "/5", 5 );
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					loadFrame += 20;
					break;
				}
				if (40 <= loadFrame && loadFrame < 60)
				{
					loadFrame += 20;
				}
				if (60 <= loadFrame && loadFrame < 100)
				{
					loadFrame = 100;
				}
				break;
			case 4 :
				// Style 4 moves 10 per update, ten updates in all. Frames 0 to 60 run steps 0 to
				// 6, 80 runs step 8, and 70 and 90 run nothing. Steps 7 and 9 run after the bar
				// ends, only when it leads to state 15.
				if (loadFrame == 0)
				{
					ResourceManager.loadStep( 0 );
				}
				else if (loadFrame >= 10 && loadFrame < 20)
				{
					ResourceManager.loadStep( 1 );
				}
				else if (loadFrame >= 20 && loadFrame < 30)
				{
					ResourceManager.loadStep( 2 );
				}
				else if (loadFrame >= 30 && loadFrame < 40)
				{
					ResourceManager.loadStep( 3 );
				}
				else if (loadFrame >= 40 && loadFrame < 50)
				{
					ResourceManager.loadStep( 4 );
				}
				else if (loadFrame >= 50 && loadFrame < 60)
				{
					ResourceManager.loadStep( 5 );
				}
				else if (loadFrame >= 60 && loadFrame < 70)
				{
					ResourceManager.loadStep( 6 );
				}
				else if (loadFrame < 70 || loadFrame >= 80)
				{
					if (loadFrame >= 80 && loadFrame < 90)
					{
						ResourceManager.loadStep( 8 );
					}
					else if (loadFrame >= 90 && loadFrame < 100)
					{
					}
				}
				loadFrame += 10;
				break;
		}

		// endLoad nulls the sprite, so this runs once. The state switches before endLoad clears
		// the cache, and steps 7 and 9 run after that clearing. Styles other than 1 and 4 never
		// move loadFrame.
		if (loadFrame >= 100 && loadingSprites[0] != null)
		{
			setState( loadNextState );
			endLoad();
			if (loadNextState == 15)
			{
				ResourceManager.loadStep( 7 );
				ResourceManager.loadStep( 9 );
			}
			return;
		}

		for (int i = 0; i < loadingSprites.length; i++)
		{
			if (loadingSprites[i] != null)
			{
				loadingSprites[i].update();
			}
		}

		repaintFlags |= FLAG_LOADING_BAR;
	}

	// ---------------------------------------------------------------------
	// Title screen.
	// ---------------------------------------------------------------------
	/**
	 * Starts the title screen.
	 */
	private static final void showTitleScreen()
	{
		titleImage = Renderer.loadImage( "/3", 1 );
		Renderer.prepareBackground( 10, 0, 0 );
		stateFlags |= FLAG_TITLE;

		repaintFlags |= FLAG_TITLE;
	}

	/**
	 * Ends the title screen.
	 */
	private static final void hideTitleScreen()
	{
		stateFlags &= ~FLAG_TITLE;

		titleImage = null;

		Renderer.releaseCache();
	}

	/**
	 * Draws the title screen.
	 * @param g the graphics context.
	 */
	private static final void drawTitleScreen( Graphics g )
	{
		if ((stateFlags & FLAG_TITLE) == 0)
		{
			return;
		}

		Renderer.drawBackground( g, 0, 0, 360, 640 );

		// Draw the static image.
		if ((repaintFlags & FLAG_TITLE) != 0)
		{
			// The image is drawn only while bit 0x10 is set: on entry and each time the prompt
			// blinks.
			g.drawImage( titleImage, 180, 320, Graphics.HCENTER | Graphics.VCENTER );
		}

		repaintFlags &= ~FLAG_TITLE;

		String text = Renderer.texts[15];

		if (usesPointer)
		{
			text = Renderer.texts[16];
		}

		boolean before = Renderer.blinkState;
		Renderer.drawBlinkingText( g, text, 360, 180, 640 - Renderer.getFontHeight( 0 ) / 8,
				Graphics.HCENTER | Graphics.BOTTOM );

		if (before != Renderer.blinkState)
		{
			// Repaint the image when the text blinks.
			repaintFlags |= FLAG_TITLE;
		}
	}

	/**
	 * Updates the title screen.
	 */
	private static final void updateTitleScreen()
	{
		if ((stateFlags & FLAG_TITLE) == 0)
		{
			return;
		}

		if (isAnyKeyPressed() || isPointerTapped())
		{
			setState( 4 );
			resetKeys();
			resetPointer();
		}
	}

	//---------------------------------------------------------------------
	// Menu callbacks.
	// ---------------------------------------------------------------------

	public static final void onMainMenuSelected()
	{
		switch (Menu.selectedIndex)
		{
			case 0 :
			{
				setState( 21 );
				UiPanel.stopSound();
				break;
			}
			case 1 :
			{
				setState( 22 );
				break;
			}
			case 2 :
			{
				setState( 6 );
				break;
			}
			case 3 :
			{
				setState( 14 );
				break;
			}
		}
	}

	public static final void playSound( int sound, int duration )
	{
		if (soundOn)
		{
			UiPanel.playSound( 0, sound, duration, 100, 1 );
		}
	}

	public static final void onSoundMenu()
	{
		switch (Menu.selectedIndex)
		{
			case 0 :
			{
				soundOn = false;
				setState( 3 );
				break;
			}
			case 1 :
			{
				soundOn = true;
				setState( 3 );
				playSound( 1, 0 );
				break;
			}
		}
	}

	public static final void onOptionsSelected()
	{
		switch (Menu.selectedIndex)
		{
			case 0 :
			{
				soundOn = !soundOn;
				if (soundOn)
				{
					playSound( 1, 0 );
				}
				else
				{
					UiPanel.stopSound();
				}
				Menu.redraw = true;
				break;
			}
			case 1 :
			{
				setState( 1 );
				break;
			}
			case 2 :
			{
				setState( 7 );
				break;
			}
			case 3 :
			{
				setState( 11 );
				break;
			}
		}
	}

	public static final void onLanguageSelected()
	{
		// The choice is written to the record at once.
		selectedLanguage = Menu.selectedIndex;
		readOrWriteSaveFile( true );
		Renderer.loadLanguage( selectedLanguage );
		if (previousState == 6)
		{
			setState( 6 );
		}
		else
		{
			setState( 2 );
		}
	}

	public static final void onPauseMenuSelected()
	{
		switch (Menu.selectedIndex)
		{
			case 0 :
			{
				stateFlags &= ~FLAG_GAME;
				setState( 10 );
				// Set after setState so state 10 resumes instead of starting fresh.
				transitionPhase = INIT_TRANSITION;
				break;
			}
			case 1 :
			{
				setState( 18 );
				// Set after setState, because exitState(8) clears backgroundImage. The frozen game
				// frame stays behind the next screen.
				backgroundImage = ResourceManager.screenBuffer;
				break;
			}
			case 2 :
			{
				setState( 7 );
				backgroundImage = ResourceManager.screenBuffer;
				break;
			}
			case 3 :
			{
				setState( 20 );
				backgroundImage = ResourceManager.screenBuffer;
				break;
			}
		}
	}

	public static final void startLevel( int heroType, int levelID )
	{
		ResourceManager.selectLevel( heroType, levelID );
		readOrWriteSaveFile( false );
		// The bar is prepared before setState(9) and ends in state 15, the opening window.
		beginLoad( 15, 4 );

		setState( 9 );
	}

	public static final void onExitMenuSelected()
	{
		switch (Menu.selectedIndex)
		{
			case 0 :
			{
				goBack();
				break;
			}
			case 1 :
			{
				// State 5 only sets currentState to -1 on its next update.
				setState( 5 );
				break;
			}
		}
	}

	public static final void onQuitMenuSelected()
	{
		switch (Menu.selectedIndex)
		{
			case 0 :
			{
				goBack();
				break;
			}
			case 1 :
			{
				setState( 4 );
				break;
			}
		}
	}

	public static final void onRestartMenuSelected()
	{
		switch (Menu.selectedIndex)
		{
			case 0 :
			{
				goBack();
				break;
			}
			case 1 :
			{
				setState( 16 );
				break;
			}
		}
	}

	public static final void onBackPressed()
	{
	}

	// ---------------------------------------------------------------------
	// Soft key panel.
	// ---------------------------------------------------------------------

	/**
	 * Loads the soft key icons and computes the panel layout.
	 */
	private static final void initPanelLayout()
	{
		// The icons are loaded once and reused until releasePanel clears panelFont.
		if (panelFont == null)
		{
			openResourcePack( "/1" );
			ResourceManager.loadSpriteSet( 2 );
			panelFont = ResourceManager.spriteSets[2];
			closeResourcePack();
		}

		// The right icon sits at (rightSoftKeyX, softKeyY). A 48 x 40 frame 8 gives
		// rightSoftKeyX 312 and softKeyY 600.
		softKeyWidth = panelFont.getFrameWidth( 8 );
		softKeyHeight = panelFont.getFrameHeight( 8 );

		rightSoftKeyX = 360 - softKeyWidth;
		softKeyY = 640 - softKeyHeight;
		needsRedraw = true;
		panelVisible = true;
	}

	/**
	 * Frees the soft key icons.
	 */
	private static final void releasePanel()
	{
		panelVisible = false;
		panelFont = null;

		ResourceManager.freeSpriteSet( 2 );

		Renderer.releaseCache();
	}

	/**
	 * Returns the frame of the icon to show for a soft key.
	 */
	private static final int pickChoiceIcon( boolean left, boolean pressed )
	{
		if (left)
		{
			switch (leftChoice)
			{
				case 0 :
				{
					return pressed ? 3 : 2;
				}
				case 1 :
				{
					return 9;
				}
				case 2 :
				{
					return pressed ? 1 : 0;
				}
				case 3 :
				{
					return pressed ? 9 : 8;
				}
				case 4 :
				{
					return pressed ? 5 : 4;
				}
				default :
				{
					break;
				}
			}
		}
		else
		{
			switch (rightChoice)
			{
				case 0 :
				{
					return pressed ? 3 : 2;
				}
				case 1 :
				{
					return pressed ? 9 : 8;
				}
				case 2 :
				{
					return pressed ? 1 : 0;
				}
				case 3 :
				{
					return pressed ? 7 : 6;
				}
				case 4 :
				{
					return pressed ? 5 : 4;
				}
				default :
					break;
			}
		}

		return 0;
	}

	/**
	 * Draws the soft key icons.
	 *
	 * @param g graphics context.
	 * @param left icon for the left soft key, -1 for none.
	 * @param right icon for the right soft key, -1 for none.
	 */
	private static final void drawChoices( Graphics g, int left, int right )
	{
		// Some icon pairs are swapped between the two keys.
		if ((left != 1 && left != -1 && left != 2 || right != 0 && right != -1 && right != 2)
				&& (left != 0 && left != -1 && left != 2 || right != 1 && right != -1 && right != 2))
		{
			// Pairs drawn from {-1, 0, 1, 2} may swap keys: (1, -1) becomes (-1, 1) and (-1, 0)
			// becomes (0, -1), while (0, 1), (2, -1) and (0, -1) stay. Icon 1 in the text screens
			// thus sits on the right key, which handleInput handles there, and icon 0 while paused
			// sits on the left key, which unpauses.
			leftChoice = left;
			rightChoice = right;
		}
		else if (left != 1 && right != 2 && right != 0)
		{
			leftChoice = left;
			rightChoice = right;
		}
		else
		{
			leftChoice = right;
			rightChoice = left;
		}

		// The choice is stored on every call, but pixels are drawn only once after needsRedraw is
		// set, and only while the panel is loaded.
		if (!needsRedraw || !panelVisible)
		{
			return;
		}

		needsRedraw = false;

		Renderer.selectFont( 0 );

		if (leftChoice != -1)
		{
			Renderer.drawBackground( g, 0, softKeyY, softKeyWidth, softKeyHeight );

			int id = pickChoiceIcon( true, leftPressed );
			int w = panelFont.getFrameWidth( id );

			panelFont.drawFrame( g, id, 0 + ( softKeyWidth - w ) / 2, softKeyY, 0 );
		}

		if (rightChoice != -1)
		{
			Renderer.drawBackground( g, rightSoftKeyX, softKeyY, softKeyWidth, softKeyHeight );

			int id = pickChoiceIcon( false, rightPressed );

			int w = panelFont.getFrameWidth( id );

			panelFont.drawFrame( g, id, rightSoftKeyX + ( softKeyWidth - w ) / 2, softKeyY, 0 );
		}
	}

	/**
	 * Handles the soft keys of the current state.
	 */
	private static final void handleInput()
	{
		if (!panelVisible)
		{
			return;
		}

		handleTouchChoices();

		// Right soft key.
		if (isKeyPressed( 19 ))
		{
			switch (currentState)
			{
				case 1 :
				{
					// The right key in state 1 goes back only when entered from state 6, the same
					// case drawState gives an icon.
					if (previousState == 6)
					{
						goBack();
					}
					break;
				}
				case 6 :
				{
					goBack();
					break;
				}
				case 7 :
				case 18 :
				case 20 :
				case 22 :
				{
					goBack();
					break;
				}
				case 11 :
				{
					goBack();
					break;
				}
				case 13 :
				{
					setState( 4 );
					break;
				}
				case 14 :
				{
					setState( 4 );
					break;
				}
				case 17 :
				{
					// The right key restarts the current hero at level 0. The left key goes to
					// options.
					startLevel( ResourceManager.currentHero, 0 );
					break;
				}
				case 19 :
				{
					// Delete the last letter of the name.
					try
					{
						// On an empty name, substring(0, -1) throws and the name stays empty.
						playerNameText = playerNameText.substring( 0, playerNameText.length() - 1 );
					}
					catch (Exception e)
					{
					}
					break;
				}
				case 21 :
				{
					setState( 4 );
					break;
				}
			}

			resetKeys();
		}
		// Left soft key.
		else if (isKeyPressed( 18 ))
		{
			switch (currentState)
			{
				case 1 :
				case 2 :
				case 4 :
				case 6 :
				case 8 :
				case 14 :
				case 18 :
				case 20 :
				{
					Menu.selectPressed = true;
					break;
				}
				case 10 :
				{
					if (!ResourceManager.isLevelFinished())
					{
						if (!ResourceManager.isPaused())
						{
							setState( 8 );
							break;
						}
						ResourceManager.unpause();
					}
					break;
				}
				case 13 :
				{
					if (ResourceManager.isGameOver())
					{
						setState( 4 );
						break;
					}
					if (ResourceManager.isLevelFinished() && ResourceManager.pendingLevel >= 0)
					{
						// A finished level with a pending one reloads through the bar into state
						// 10.
						ResourceManager.selectLevel( 0, 0 );
						readOrWriteSaveFile( true );
						beginLoad( 10, 4 );
						setState( 9 );
					}
					break;
				}
				case 17 :
				{
					goToMenu();
					break;
				}
				case 19 :
				{
					// Store the name with the new high score.
					if (playerNameText.trim().length() > 0)
					{
						// Replaces the lowest entry of the current hero, then writes the record.
						writeSaveRecord( ResourceManager.currentHero, findSlotByScore( ResourceManager.currentHero, false ),
								playerNameText, ResourceManager.score );
						readOrWriteSaveFile( true );
						setState( 4 );
					}

					try
					{
						// Blocks the calling thread for one second whether or not the name was
						// stored.
						Thread.sleep( 1000L );
					}
					catch (Exception e)
					{
					}
					break;
				}
				case 21 :
				{
					startLevel( selectedCharacter, 0 );
					break;
				}
			}

			resetKeys();
		}
	}

	/**
	 * Handle input taps on the soft key icons.
	 */
	private static final void handleTouchChoices()
	{
		if (leftChoice != -1)
		{
			// The key is pressed.
			if (isPointerPressedIn( 0, softKeyY, softKeyWidth, softKeyHeight ))
			{
				leftPressed = true;
				rightPressed = false;
				needsRedraw = true;
				return;
			}

			// While a left choice is shown, needsRedraw is set on every call, so the icons repaint
			// every frame.
			leftPressed = false;
			rightPressed = false;
			needsRedraw = true;

			// The key is released.
			if (isPointerReleasedIn( 0, softKeyY, softKeyWidth, softKeyHeight ))
			{
				leftPressed = false;
				rightPressed = false;
				needsRedraw = true;
				// A tap lifted on an icon goes through keyReleased, the same mapping a real soft
				// key uses.
				canvasInstance.keyReleased( KEY_SOFT_LEFT );

				resetPointer();
				return;
			}
		}

		if (rightChoice != -1)
		{
			// The key is pressed.
			if (isPointerPressedIn( rightSoftKeyX, softKeyY, softKeyWidth, softKeyHeight ))
			{
				leftPressed = false;
				rightPressed = true;
				needsRedraw = true;
			}
			else
			{
				leftPressed = false;
				rightPressed = false;
				needsRedraw = true;
			}

			// The key is released.
			if (isPointerReleasedIn( rightSoftKeyX, softKeyY, softKeyWidth, softKeyHeight ))
			{
				leftPressed = false;
				rightPressed = false;
				needsRedraw = true;
				canvasInstance.keyReleased( KEY_SOFT_RIGHT );

				resetPointer();
				return;
			}
		}
	}

	private static Font getHelpIconFont()
	{
		return ResourceManager.spriteSets[4];
	}

	// ---------------------------------------------------------------------
	// Text list.
	// ---------------------------------------------------------------------

	private static void openTextList()
	{
		stateFlags |= FLAG_HELP;

		listTitle = Renderer.getText( 1 );

		// Touch devices get the texts 44 and 48 for the first two pages.
		helpTextIds = usesPointer ? touchHelpTextIds : keyHelpTextIds;

		linesPerPage = 0;
		helpTextIndex = 0;

		initPanelLayout();
		ResourceManager.loadSpriteSet( 4 );

		Renderer.loadFont( 0 );

		int top = 5;
		titleY = 5;

		int minY = top + ( Renderer.getLineHeight() + 1 );

		// Center the list between the title and the soft keys.
		listY = ( 640 - listHeight - softKeyHeight ) / 2 - 2 * softKeyHeight;

		// With softKeyHeight 40: (640 - 320 - 40) / 2 - 80 = 60.
		if (listY < minY)
		{
			listY = minY;
		}

		if (listY + listHeight + 2 * softKeyHeight > softKeyY)
		{
			// listHeight is static, so the shrunk height is kept for later openings.
			listHeight = softKeyY - listY - 2 * softKeyHeight;

			listY = ( 640 - listHeight ) / 2 - 2 * softKeyHeight;
		}

		layoutText( Renderer.getText( helpTextIds[helpTextIndex] ), 288, listHeight, true, helpIconGroups[0],
				ResourceManager.spriteSets[4], Graphics.HCENTER );

		listX = ( 360 - Renderer.measureText( true, 288 ) ) / 2;
	}

	private static final void closeTextList()
	{
		stateFlags &= ~FLAG_HELP;

		ResourceManager.freeSpriteSet( 4 );

		clearTextLayout();
	}

	private static final void drawTextList( Graphics g )
	{
		if ((stateFlags & FLAG_HELP) == 0)
		{
			return;
		}

		// Draw the background.
		if (backgroundImage != null)
		{
			g.drawImage( backgroundImage, 0, 0, 0 );
		}

		Renderer.selectFont( 0 );

		Renderer.drawText( listTitle, g, 360, 180, titleY, Graphics.TOP | Graphics.HCENTER );

		drawTextBlock( g, listX, listY );

		drawChoices( g, 1, -1 );
	}

	private static final void updateTextList()
	{
		if ((stateFlags & FLAG_HELP) == 0)
		{
			return;
		}

		handleInput();

		// handleInput may have left the state and closed the list, so nothing more may run then.
		if (currentState != 7)
		{
			return;
		}

		int dir = readScrollDirection();

		if (dir > 0 && helpTextIndex + 1 < helpTextIds.length)
		{
			// Move to the next text.
			++helpTextIndex;
			layoutText( Renderer.getText( helpTextIds[helpTextIndex] ), 288, listHeight, true, helpIconGroups[helpTextIndex],
					getHelpIconFont(), Graphics.HCENTER );
		}
		else if (dir < 0 && helpTextIndex > 0)
		{
			// Move to the previous text, showing its last page.
			--helpTextIndex;
			layoutText( Renderer.getText( helpTextIds[helpTextIndex] ), 288, listHeight, false, helpIconGroups[helpTextIndex],
					getHelpIconFont(), Graphics.HCENTER );
		}
	}

	/**
	 * Wraps the text and computes the layout of the text panel.
	 *
	 * @param text the text to show.
	 * @param lineLength width of the panel.
	 * @param height height of the panel.
	 * @param fromStart true to show the first page, false to show the last one.
	 * @param items icons drawn above the text, or null.
	 * @param font sprite set of the icons.
	 * @param alignment alignment of the text.
	 */
	private static final void layoutText( String text, int lineLength, int height, boolean fromStart, int[] items,
			Font font, int alignment )
	{
		ResourceManager.loadSpriteSet( 9 );

		// The border is the frame 0 width of sprite set 9 plus one. The text wraps to lineLength
		// minus two borders.
		int border = ResourceManager.spriteSets[9].getFrameWidth( 0 ) + 1;

		textLayout = Renderer.wrapText( text, lineLength - 2 * border );

		textAreaHeight = Renderer.measureText( false, height );

		itemIds = items;
		listFont = font;

		// Make room for the icons.
		if (itemIds != null)
		{
			if (sizeInfo == null)
			{
				sizeInfo = new int[2];
				rowMetrics = new int[4];
			}

			measureItems( sizeInfo );

			if (sizeInfo[0] > 0)
			{
				// Icons are centered in a fixed 288 wide area whatever lineLength is.
				itemsX = ( 288 - sizeInfo[0] ) / 2;
				itemsY = border;

				// At most 128 pixels are taken for the icon row.
				textAreaHeight -= Math.min( 128, sizeInfo[1] );
			}
		}

		int rowHeight = Renderer.getLineSpacing( 0 );

		// At least one line must fit, because pageCount divides by this.
		int lines = ( textAreaHeight - 3 * border ) / rowHeight;

		listW = lineLength;
		listH = height;
		panelBorder = border;
		linesPerPage = lines;

		// calculate number of pages
		int rowCount = Renderer.getLineCount();

		// Rounds up: 11 lines at 5 per page give 3 pages.
		pageCount = rowCount / lines + ( rowCount % lines > 0 ? 1 : 0 );

		if (fromStart)
		{
			pageIndex = 0;
		}
		else
		{
			pageIndex = pageCount - 1;
		}

		// Position the scroll arrows.
		Font arrows = ResourceManager.spriteSets[2];
		// With arrowSize 30: arrowGap is 10, panelCenterX 175, the left arrow sits at 135 and the right at 195,
		// and the bounce range is min(7, 134) = 7.
		int arrowSize = arrows.getFrameWidth( 6 );
		int arrowGap = arrowSize / 3;

		scrollOffset = 0;
		scrollDirection = true;

		panelCenterX = ( 360 - arrowGap ) / 2;
		leftIconX = panelCenterX - arrowSize - arrowGap;
		rightIconX = panelCenterX + arrowGap * 2;
		bounceRange = Math.min( arrowSize / 4, leftIconX - 1 );

		scrollStart = 0;

		// Scroll taps count anywhere above the soft keys when the panel is shown, and over the
		// whole height otherwise.
		clipBottom = 640;

		if (panelVisible)
		{
			clipBottom = softKeyY;
		}

		alignFlags = alignment;

		textX = panelBorder;
		textY = panelBorder;

		// Horizontal alignment.
		if ((alignment & Graphics.HCENTER) != 0)
		{
			// Alignment 1 is Graphics.HCENTER for the text list. 3 adds VCENTER for the score
			// pages, giving textX = listW / 2 and textY = border + listH / 2.
			textX = listW / 2;
		}
		else if ((alignment & Graphics.RIGHT) != 0)
		{
			textX = listW - panelBorder;
		}

		// Vertical alignment.
		if ((alignment & Graphics.VCENTER) != 0)
		{
			textY += listH / 2;
		}
		else if ((alignment & Graphics.BOTTOM) != 0)
		{
			textY = listH - panelBorder;
		}

		if (itemIds != null && itemIds.length > 0)
		{
			// The text starts below the icon row. An empty icon list adds nothing.
			textY += sizeInfo[1] + panelBorder;
		}
	}

	/**
	 * Free the layout's data.
	 */
	private static final void clearTextLayout()
	{
		textLayout = null;
		sizeInfo = null;
		rowMetrics = null;
		listFont = null;

		ResourceManager.freeSpriteSet( 9 );
	}

	/**
	 * Draws the text panel with the current page of the text.
	 */
	private static final void drawTextBlock( Graphics g, int x, int y )
	{
		if (textLayout != null && pageIndex < pageCount)
		{
			drawTextPanel( g, textLayout, x, y );

			// Draw the items.
			if (itemIds != null && itemIds.length > 0)
			{
				drawItems( g, x + itemsX, y + itemsY );
			}

			int firstLine = pageIndex * linesPerPage;

			Renderer.drawTextLines( textLayout, g, listW - 2 * panelBorder, x + textX, y + textY, firstLine,
					linesPerPage, alignFlags );
		}
	}

	/**
	 * Draws the frame of the text panel and the bouncing scroll arrows.
	 */
	public static final void drawTextPanel( Graphics g, String text, int x, int y )
	{
		UiPanel.drawFrame( g, ResourceManager.spriteSets[9], x, y, x + listW, y + listH, 8, 0, 1, 3, 2, 4, 5, 6, 7 );

		int arrowY = y + listH + panelBorder * 3;
		Font arrows = ResourceManager.spriteSets[2];
		arrows.drawFrame( g, 8, leftIconX + scrollOffset, arrowY, 0 );
		arrows.drawFrame( g, 6, rightIconX - scrollOffset, arrowY, 0 );

		// Update the offset according to the current animation step.
		if (scrollDirection)
		{
			// Moves one pixel per draw and reverses after passing bounceRange, so it swings
			// between -(bounceRange + 1) and bounceRange + 1. The two arrows move as mirror
			// images.
			--scrollOffset;

			if (scrollOffset < -bounceRange)
			{
				scrollDirection = false;
			}
		}
		else
		{
			++scrollOffset;

			if (scrollOffset > bounceRange)
			{
				scrollDirection = true;
			}
		}
	}

	/**
	 * Scrolls the text by one page.
	 *
	 * @return -1 or 1 when trying to scroll past the first or the last page, 0 otherwise.
	 */
	private static final int readScrollDirection()
	{
		int output = 0;

		int clkUp = 0;
		int clkDown = 0;

		// With scrollStart 0 each half is 180 wide.
		int w = 180 - scrollStart;

		// Left half of the screen scrolls up, right half scrolls down.
		if (isPointerReleasedIn( scrollStart, 0, w, clipBottom ))
		{
			clkUp = 1;

			resetPointer();
		}
		else if (isPointerReleasedIn( 180, 0, w, clipBottom ))
		{
			clkDown = 1;

			resetPointer();
		}

		if (isUpPressed())
		{
			clkUp = 1;
		}
		else if (isDownPressed())
		{
			clkDown = 1;
		}

		// A tap and a key in the same frame both apply. Of the keys, up wins.
		if (clkUp != 0)
		{
			if (pageIndex > 0)
			{
				--pageIndex;
			}
			else
			{
				// -1 and 1 tell the caller an edge was passed, so it can switch to the previous or
				// next text.
				output = -1;
			}
		}

		if (clkDown != 0)
		{
			if (pageIndex + 1 < pageCount)
			{
				++pageIndex;
			}
			else
			{
				output = 1;
			}
		}

		return output;
	}

	/**
	 * Stores the total width and the maximum height of the icons.
	 */
	private static void measureItems( int[] metrics )
	{
		if (itemIds != null)
		{
			// Starts at -7, so n icons give their widths plus 7 * (n - 1): icons 20 and 30 wide
			// give 57. An empty list leaves -7, and layoutText reserves no room.
			int width = -7;
			int height = 0;

			for (int i = 0; i < itemIds.length; i++)
			{
				listFont.getFrameBounds( rowMetrics, itemIds[i], 0, 0, 0, 0 );

				// Spacing of 7 between each item.
				width += rowMetrics[2] + 7;

				if (rowMetrics[3] > height)
				{
					height = rowMetrics[3];
				}
			}

			metrics[0] = width;
			metrics[1] = height;
		}
	}

	/**
	 * Draws the icons in a row.
	 */
	private static void drawItems( Graphics g, int x, int y )
	{
		if (itemIds != null)
		{
			int cx = x;

			for (int i = 0; i < itemIds.length; i++)
			{
				int id = itemIds[i];

				listFont.getFrameBounds( rowMetrics, id, 0, 0, 0, 0 );

				listFont.drawFrame( g, id, 0, cx, y, 0 );

				cx += rowMetrics[2] + 7;
			}
		}
	}

	//---------------------------------------------------------------------
	// About screen.
	//---------------------------------------------------------------------

	private static void openAbout()
	{
		stateFlags |= FLAG_ABOUT;

		initPanelLayout();

		aboutText = Renderer.formatText( Renderer.getText( 23 ) );

		String title = Renderer.getText( 51 ) + "\n\n";
		aboutText = title + aboutText;

		Renderer.paginate( aboutText, 426 );
	}

	private static void closeAbout()
	{
		stateFlags &= ~FLAG_ABOUT;

		Renderer.clearPages();
	}

	/**
	 * Draws the 'About' screen.
	 * @param g graphics context.
	 */
	private static void drawAbout( Graphics g )
	{
		if ((stateFlags & FLAG_ABOUT) == 0)
		{
			return;
		}

		if (Renderer.hasPageChanged())
		{
			if (backgroundImage != null)
			{
				g.drawImage( backgroundImage, 0, 0, 0 );
			}
			Renderer.drawPage( aboutText, g, null, 0 );
		}

		drawChoices( g, 1, -1 );
	}

	private static void updateAbout()
	{
		if ((stateFlags & FLAG_ABOUT) == 0)
		{
			return;
		}

		handleInput();
	}

	// ---------------------------------------------------------------------
	// Opening effect.
	// ---------------------------------------------------------------------

	/**
	 * Begins the opening transition into the game.
	 */
	public static void beginOpening()
	{
		needsRedraw = true;
		// The opening window starts as a centered 90 x 90 square.
		openingWidth = 90;
		openingHeight = openingWidth;

		ResourceManager.render( screenGraphics, false );

		// Black frame around the opening window.
		screenGraphics.setClip( 0, 0, 360, 640 );
		screenGraphics.setColor( 0 );
		screenGraphics.fillRect( 0, 0, 360, ( 640 - openingHeight ) / 2 );
		screenGraphics.fillRect( 0, ( 640 + openingHeight ) / 2, 360, ( 640 - openingHeight ) / 2 );
		screenGraphics.fillRect( 0, 0, ( 360 - openingWidth ) / 2, 640 );
		screenGraphics.fillRect( ( 360 + openingWidth ) / 2, 0, ( 360 - openingWidth ) / 2, 640 );

		openingFrames = 0;
	}

	/**
	 * Grows the opening window and starts the game once it covers the screen.
	 */
	public static void updateOpening()
	{
		// The window grows only after drawOpening has counted 41 frames.
		if (openingFrames <= 40)
		{
			return;
		}

		// 36 and 64 are a tenth of 360 and 640. From 90 the width passes 360 after 8 steps (378),
		// when the game starts. fillRect draws nothing for the negative side widths.
		openingWidth += 36;
		openingHeight += 64;

		if (openingWidth >= 360)
		{
			setState( 10 );
			ResourceManager.startPlay( 0 );
			if (ResourceManager.currentHero != 2)
			{
				ResourceManager.showIntro();
			}
		}
	}

	public static void drawOpening( Graphics g )
	{
		if (openingFrames <= 40)
		{
			++openingFrames;
			return;
		}

		ResourceManager.render( screenGraphics, false );

		screenGraphics.setClip( 0, 0, 360, 640 );
		screenGraphics.setColor( 0 );
		screenGraphics.fillRect( 0, 0, 360, ( 640 - openingHeight ) / 2 );
		screenGraphics.fillRect( 0, ( 640 + openingHeight ) / 2, 360, ( 640 - openingHeight ) / 2 );
		screenGraphics.fillRect( 0, 0, ( 360 - openingWidth ) / 2, 640 );
		screenGraphics.fillRect( ( 360 + openingWidth ) / 2, 0, ( 360 - openingWidth ) / 2, 640 );
	}

	/**
	 * Calls the virtual machine's garbage collector.
	 */
	public static void collectGarbage()
	{
		System.gc();
	}

	// ---------------------------------------------------------------------
	// Stripes effect.
	// ---------------------------------------------------------------------

	/**
	 * Begins a stripes transition.
	 */
	public static void beginStripes()
	{
		needsRedraw = true;

		stripeOffset = 0;

		ResourceManager.render( screenGraphics, true );
	}

	/**
	 * Once the stripes cover the screen, goes to the next level or to the high score screens.
	 */
	public static void updateStripes()
	{
		needsRedraw = true;

		// The move on happens once stripeOffset reaches 38, after 19 draws.
		if (stripeOffset > 36)
		{
			if (!ResourceManager.isGameOver())
			{
				readOrWriteSaveFile( false );
				ResourceManager.nextLevel();
				setState( 15 );
			}
			else
			{
				// Compare with the lowest stored score.
				int score = readSaveScore( ResourceManager.currentHero, findSlotByScore( ResourceManager.currentHero, false ) );
				// The compared score is the hero's lowest stored entry. Beating it leads to name
				// input (19), otherwise to the info screen (17).
				if (ResourceManager.score > score)
				{
					setState( 19 );
				}
				else
				{
					setState( 17 );
				}
			}
		}
	}

	public static void drawStripes( Graphics g )
	{
		int stripeWidth = 36;
		g.setColor( 0 );
		for (int t = 0; t < 10; t++)
		{
			// Ten stripes 36 apart, each growing 2 per draw. They cover the width once
			// stripeOffset reaches 36.
			g.fillRect( t * stripeWidth, 0, stripeOffset, 640 );
		}

		stripeOffset += 2;
	}

	public static void onDestroy()
	{
	}

	//---------------------------------------------------------------------
	// Sprite menu.
	//---------------------------------------------------------------------

	public static void loadMenuImages()
	{
		menus = new Sprite[1];
		backgroundImage = Renderer.loadImage( "/3", 5 );
	}

	public static void updateMenus()
	{
		for (int i = 0; i < menus.length; i++)
		{
			if (menus[i] != null)
			{
				menus[i].update();
			}
		}
	}

	public static void drawMenus( Graphics g )
	{
		if (backgroundImage != null)
		{
			g.drawImage( backgroundImage, 0, 0, 0 );
		}
		for (int i = 0; i < menus.length; i++)
		{
			if (menus[i] != null)
			{
				menus[i].paint( g, 0, 0 );
			}
		}
	}

	// ---------------------------------------------------------------------
	// Game screen.
	// ---------------------------------------------------------------------

	private static final void openGame()
	{
		stateFlags |= FLAG_GAME;
	}

	private static final void closeGame()
	{
		stateFlags &= ~FLAG_GAME;
		Renderer.releaseCache();
	}

	private static final void reopenGame()
	{
		stateFlags |= FLAG_GAME;
	}

	private static final void drawGame( Graphics g )
	{
		if ((stateFlags & FLAG_GAME) == 0)
		{
			return;
		}

		ResourceManager.render( g, true );
	}

	// ---------------------------------------------------------------------
	// Info screen.
	// ---------------------------------------------------------------------

	private static final void loadInfoScreen()
	{
		if (ResourceManager.spriteSets[9] == null)
		{
			ResourceManager.loadSpriteSet( 9 );
			// The balloon size is assigned only when set 9 is loaded here. Otherwise the earlier
			// values stay.
			infoWidth = 288;
			infoHeight = 320;
		}

		if (ResourceManager.spriteSets[8] == null)
		{
			ResourceManager.loadSpriteSet( 8 );
		}

		infoBackground = Renderer.loadImage( "/3", ResourceManager.levelBackgrounds[ResourceManager.currentLevel] );

		infoText = Renderer.getText( 37 );

		infoText = infoText + "\n" + Renderer.getText( 39 );

		int hero = ResourceManager.currentHero;
		int lowestSlot = findSlotByScore( hero, false );
		// Shows the hero's lowest entry, the one a new score has to beat.
		infoText = infoText + "\n" + readSaveName( hero, lowestSlot ) + " - " + readSaveScore( hero, lowestSlot );

		initPanelLayout();
	}

	/**
	 * Draws the info screen.
	 */
	private static final void drawInfoScreen( Graphics g )
	{
		int x = 24;
		int y = 128;
		Renderer.selectFont( 0 );
		g.drawImage( infoBackground, 0, 0, 0 );
		Renderer.drawBalloon( g, infoText, "", x, y, infoWidth, infoHeight, infoWidth / 10 );

		// With 288 x 320 at (24, 128), the frame lands at (264, 256).
		ResourceManager.spriteSets[8].drawFrame( g, 0, x + infoWidth * 5 / 6, y + infoHeight * 2 / 5, 0 );
	}

	private static void goToMenu()
	{
		setState( 4 );
	}

	/**
	 * Updates the running game.
	 */
	private static final void updateGame()
	{
		if ((stateFlags & FLAG_GAME) == 0)
		{
			return;
		}

		handleTouchInput();

		ResourceManager.update();

		// Ids 5 and 11 are fire and the 5 key, as registered in onStart.
		if (ResourceManager.isPaused() && ( GameCanvas.isKeyPressed( 5 ) || GameCanvas.isKeyPressed( 11 ) ))
		{
			ResourceManager.unpause();
		}
	}

	// ---------------------------------------------------------------------
	// Save game.
	// ---------------------------------------------------------------------

	/**
	 * Writes a name and a score to a high score slot.
	 */
	public static final void writeSaveRecord( int profile, int slot, String name, int value )
	{
		// Record layout: byte 0 holds the sound flag and byte 1 the language. Then come 3
		// profiles of 4 entries, each 24 bytes, so 2 + 12 * 24 = 290. For profile 1, slot 2, the
		// entry starts at 2 + (2 + 4) * 24 = 146: the name fills 146 to 165 and the score 166 to
		// 169.
		byte[] nameBytes = name.getBytes();
		// Each entry takes 20 bytes of name and 4 bytes of score after a 2 byte header.
		int start = 2 + ( slot + profile * 4 ) * 24;

		// Names longer than 20 bytes are cut. Shorter ones are padded with zero bytes, which
		// trim() removes on reading.
		for (int iName = start; iName < start + 20; iName++)
		{
			if (iName - start < nameBytes.length)
			{
				saveData[iName] = nameBytes[iName - start];
			}
			else
			{
				saveData[iName] = 0;
			}
		}

		start += 20;

		for (int iScore = start; iScore < start + 4; iScore++)
		{
			if (iScore - start < 4)
			{
				// Big-endian. << binds tighter than &, so each step masks one byte and shifts it
				// down. 2300 (0x08FC) is stored as 0, 0, 8, 0xFC.
				saveData[iScore] = ( byte )( ( value & 255 << 8 * ( 3 - ( iScore - start ) ) ) >> 8 * ( 3 - ( iScore - start ) ) );
			}
		}
	}

	/**
	 * Return the name from the slot.
	 */
	public static final String readSaveName( int profile, int slot )
	{
		byte[] nameBytes = new byte[20];
		int start = 2 + ( slot + profile * 4 ) * 24;
		for (int iName = start; iName < start + 20; iName++)
		{
			if (iName - start < nameBytes.length)
			{
				nameBytes[iName - start] = saveData[iName];
			}
		}
		return new String( nameBytes );
	}

	/**
	 * Return the score from the slot.
	 */
	public static final int readSaveScore( int profile, int slot )
	{
		int start = 2 + ( slot + profile * 4 ) * 24 + 20;
		int value = 0;

		for (int iScore = start; iScore < start + 4; iScore++)
		{
			if (iScore - start < 4)
			{
				int num = saveData[iScore];
				if (num < 0)
				{
					// Java bytes are signed. Masking with 0xFF restores 0..255, so 0xFC reads back
					// as 252, not -4, and 0, 0, 8, 0xFC gives 2300 again.
					num = num & 0xFF | 0x80;
				}
				value |= num << 8 * ( 3 - ( iScore - start ) );
			}
		}
		return value;
	}

	/**
	 * Returns the slot with the highest or the lowest score of a profile.
	 */
	public static int findSlotByScore( int profile, boolean highest )
	{
		// With highest false this returns the slot with the lowest score, the entry a new score
		// replaces. Only a strictly better score moves the choice, so ties keep the earlier slot
		// and four equal scores give slot 0.
		int score = highest ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		int slot = 0;
		for (int i = 0; i < 4; i++)
		{
			int newScore = readSaveScore( profile, i );
			if (!highest && newScore < score || highest && newScore > score)
			{
				slot = i;
				score = newScore;
			}
		}
		return slot;
	}

	/**
	 * Writes or reads the save file.
	 *
	 * @param save true to write the data, false to read it.
	 */
	public static void readOrWriteSaveFile( boolean save )
	{
		if (save)
		{
			// The header bytes are refreshed before any write, so a stored record always carries
			// the current sound setting and language.
			putByte( saveData, 0, ( byte )( soundOn ? 1 : 0 ) );
			putByte( saveData, 1, ( byte )selectedLanguage );
		}

		try
		{
			RecordStore store = RecordStore.openRecordStore( "/jumping_monkey.sav", true );

			// First run: create the record with the default scores.
			if (store.getNumRecords() <= 0)
			{
				// Reading with no record leaves saveData untouched and sets selectedLanguage to -1.
				// The loading splash then goes to state 1 instead of 2.
				if (!save)
				{
					store.closeRecordStore();
					selectedLanguage = -1;
					return;
				}

				// The defaults replace all 12 entries in saveData. Only the two header bytes
				// written above survive into the first record.
				for (int profile = 0; profile < 3; profile++)
				{
					for (int slot = 0; slot < 4; slot++)
					{
						writeSaveRecord( profile, slot, "CHIP", defaultScores[profile][slot] );
					}
				}
				// The first record added to a new store gets id 1, which setRecord and getRecord
				// below rely on.
				store.addRecord( saveData, 0, 290 );
			}
			else if (save)
			{
				store.setRecord( 1, saveData, 0, 290 );
			}
			else
			{
				store.getRecord( 1, saveData, 0 );
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}

		// Record store errors are ignored. After a read the language comes from byte 1 of whatever
		// saveData holds.
		if (!save)
		{
			selectedLanguage = getByte( saveData, 1 );

			for (int i = 0; i < 4; i++)
			{
				// Fills the in-game table with the four entries of the current hero, names trimmed
				// of their zero padding.
				ResourceManager.setHighScore( i, readSaveScore( ResourceManager.currentHero, i ),
						readSaveName( ResourceManager.currentHero, i ).trim() );
			}
		}
	}

	/**
	 * Releases all the direction keys.
	 */
	private static final void releaseKeys()
	{
		FrozenJump.canvas.keyReleased( LEFT );
		FrozenJump.canvas.keyReleased( RIGHT );
		FrozenJump.canvas.keyReleased( UP );
		FrozenJump.canvas.keyReleased( DOWN );
	}

	/**
	 * Turns taps on the left, middle and right of the screen into key events.
	 */
	public static void handleTouchInput()
	{
		if (GameCanvas.pointerY >= 0 && GameCanvas.pointerX >= 0)
		{
			int key;

			// Screen thirds: x below 120 is LEFT, 120 to 239 is FIRE, and 240 and up is RIGHT.
			if (GameCanvas.pointerX < 120)
			{
				key = LEFT;
			}
			else if (GameCanvas.pointerX < 240)
			{
				key = FIRE;
			}
			else
			{
				key = RIGHT;
			}

			if (key != -99)
			{
				// The other directions are released first, so only the tapped one is held.
				releaseKeys();

				FrozenJump.canvas.keyPressed( key );
			}
			else
			{
				GameCanvas.resetKeys();
			}

			if (GameCanvas.pointerReleased)
			{
				GameCanvas.resetPointer();
				// On lift FIRE gets a release event, while directions are cleared through
				// resetKeys.
				if (key == FIRE)
				{
					FrozenJump.canvas.keyReleased( key );
				}
				else
				{
					GameCanvas.resetKeys();
				}
			}
		}
	}

	public static final void onIdle()
	{
	}

	// ---------------------------------------------------------------------
	// Name input.
	// ---------------------------------------------------------------------

	private static final void openAlert()
	{
		nameBackground = Renderer.loadImage( "/3", 5 );

		alertScreen = new AlertScreen( Renderer.getText( 38 ) );
		Display.getDisplay( FrozenJump.midlet ).setCurrent( alertScreen );

		FrozenJump.canvas.hideNotify();

		// Leaving state 16 released the soft keys, which store the name and delete a letter here.
		initPanelLayout();
	}

	private static final void drawNameInput( Graphics g )
	{
		// The right icon shows only while the name has letters, since the right key deletes one.
		if (playerNameText.length() > 0)
		{
			drawChoices( g, 0, 1 );
		}
		else
		{
			drawChoices( g, 0, -1 );
		}
	}

	private static final void updateNameInput()
	{
		onIdle();
	}

	// ---------------------------------------------------------------------
	// Character select.
	// ---------------------------------------------------------------------

	/**
	 * Initializes the character selection screen.
	 */
	private static void initCharacterSelect()
	{
		ResourceManager.loadSpriteSet( 15 );
		arrowFont = ResourceManager.spriteSets[15];

		characterFrames = new Image[3];
		characterBestScores = new int[3];

		for (int iCh = 0; iCh < 3; iCh++)
		{
			characterFrames[iCh] = Renderer.loadImage( "/3", 6 + iCh );

			// Each character shows its highest stored score.
			int slot = findSlotByScore( iCh, true );
			characterBestScores[iCh] = readSaveScore( iCh, slot );
		}

		characterBackground = Renderer.loadImage( "/3", 5 );

		selectedCharacter = 0;
		targetCharacter = 0;

		characterWidth = characterFrames[0].getWidth();
		characterHeight = characterFrames[0].getHeight();

		// Centered.
		characterCenterX = ( 360 - characterWidth ) / 2;
		characterY = ( 640 - characterHeight ) / 2;
		slideX = characterCenterX;

		arrowWidth = arrowFont.getFrameWidth( 3 );
		arrowHeight = arrowFont.getFrameHeight( 3 );

		// Arrows centered on the side areas.
		arrowLeftX = ( characterCenterX - arrowWidth ) / 2;
		// The right arrow mirrors the left one. Its touch zone, touchWidth wide, ends exactly at
		// 360.
		arrowRightX = 360 - arrowLeftX - arrowWidth;
		arrowY = ( 640 - arrowHeight ) / 2;

		bestScoreText = Renderer.getText( 39 ) + ": " + characterBestScores[selectedCharacter];
	}

	/**
	 * Updates the character select screen.
	 */
	private static void updateCharacterSelect()
	{
		if (selectedCharacter == targetCharacter)
		{
			int touchWidth = arrowLeftX + arrowWidth;
			// Left is checked first, so it wins when both sides are pressed. Selection wraps:
			// after 2 comes 0, and before 0 comes 2.
			if (!GameCanvas.isPointerPressedIn( 0, 0, touchWidth, softKeyY ) && !GameCanvas.isLeftPressed())
			{
				if (GameCanvas.isPointerPressedIn( arrowRightX, 0, touchWidth, softKeyY ) || GameCanvas.isRightPressed())
				{
					// Select the next character.
					targetCharacter = selectedCharacter + 1;
					targetCharacter %= 3;
					slideDirection = -1;
				}
			}
			else
			{
				// Select the previous character.
				targetCharacter = selectedCharacter - 1;
				if (targetCharacter < 0)
				{
					targetCharacter = 2;
				}
				slideDirection = 1;
			}
		}
		else
		{
			// With a 120 wide image centered at 120 and speed 36, a slide to the left stops after
			// 10 frames at -240.
			slideX += slideDirection * slideSpeed;

			// Stop once the character left the screen.
			if (slideDirection > 0 && slideX >= 360 + characterCenterX
					|| slideDirection < 0 && slideX <= -characterCenterX - characterWidth)
			{
				slideX = characterCenterX;
				slideDirection = 0;
				selectedCharacter = targetCharacter;

				bestScoreText = Renderer.getText( 39 ) + ": " + characterBestScores[selectedCharacter];
			}
		}
	}

	/**
	 * Draws the character select screen.
	 */
	private static void drawCharacterSelect( Graphics g )
	{
		g.drawImage( characterBackground, 0, 0, 0 );

		g.drawImage( characterFrames[selectedCharacter], slideX, characterY, 0 );

		if (targetCharacter != selectedCharacter)
		{
			// Draw the next character sliding in.
			int offset = -( 2 * characterCenterX + characterWidth );

			if (slideDirection < 0)
			{
				offset *= -1;
			}

			g.drawImage( characterFrames[targetCharacter], slideX + offset, characterY, 0 );
		}
		else
		{
			int gap = characterHeight / 20;
			Renderer.drawText( Renderer.getText( characterNames[selectedCharacter] ), g, 340, 180, characterY - gap,
					Graphics.HCENTER | Graphics.BOTTOM );

			Renderer.drawText( bestScoreText, g, 340, 180, characterY + characterHeight + gap, Graphics.HCENTER );
		}

		int touchWidth = arrowLeftX + arrowWidth;

		// Left arrow, pressed or not.
		if (!GameCanvas.isPointerPressedIn( 0, 0, touchWidth, softKeyY ) && !GameCanvas.isLeftPressed())
		{
			arrowFont.drawFrame( g, 2, arrowLeftX, arrowY, 0 );
		}
		else
		{
			arrowFont.drawFrame( g, 3, arrowLeftX, arrowY, 0 );
		}

		// Right arrow, pressed or not.
		if (!GameCanvas.isPointerPressedIn( arrowRightX, 0, touchWidth, softKeyY ) && !GameCanvas.isRightPressed())
		{
			arrowFont.drawFrame( g, 0, arrowRightX, arrowY, 0 );
		}
		else
		{
			arrowFont.drawFrame( g, 1, arrowRightX, arrowY, 0 );
		}

		// Tapping the character or pressing fire starts the game.
		if (GameCanvas.isPointerReleasedIn( characterCenterX, 0, characterWidth, softKeyY )
				|| GameCanvas.isFirePressed()
				|| GameCanvas.isKeyHeld( 11 ))
		{
			// The level is started from drawing: on a tap lifted over the character column, on
			// fire, or while key 11 is held.
			startLevel( selectedCharacter, 0 );
		}

		drawChoices( g, 0, 1 );
	}

	/**
	 * Frees the character select screen.
	 */
	private static void freeCharacterSelect()
	{
		arrowFont = null;
		characterFrames = null;
		characterBackground = null;
		characterBestScores = null;
		bestScoreText = null;
	}

	public static boolean usesPointerEvents()
	{
		return usesPointer;
	}

	// ---------------------------------------------------------------------
	// High score screen.
	// ---------------------------------------------------------------------

	/**
	 * Builds the sorted high score pages of every character.
	 */
	private static void initHighScores()
	{
		stateFlags |= FLAG_HIGH_SCORES;
		highScoreTitle = Renderer.getText( 39 );

		linesPerPage = 0;
		initPanelLayout();

		Renderer.loadFont( 0 );

		int minY = 5 + ( Renderer.getLineHeight() + 1 );

		highScoreY = ( 640 - highScoreHeight ) / 2 - 2 * softKeyHeight;

		if (highScoreY < minY)
		{
			highScoreY = minY;
		}

		if (highScoreY + highScoreHeight + 2 * softKeyHeight > softKeyY)
		{
			highScoreHeight = softKeyY - highScoreY - 2 * softKeyHeight;

			highScoreY = ( 640 - highScoreHeight ) / 2 - 2 * softKeyHeight;
		}

		highScoreTexts = new String[3];

		for (int iHero = 0; iHero < 3; iHero++)
		{
			int[] scores = new int[4];
			String[] names = new String[4];

			for (int iSlot = 0; iSlot < 4; iSlot++)
			{
				scores[iSlot] = readSaveScore( iHero, iSlot );
				names[iSlot] = readSaveName( iHero, iSlot );
			}
			// Each profile's four entries are sorted highest first before its page is built.
			sortByScore( scores, names );

			highScoreTexts[iHero] = Renderer.getText( characterNames[iHero] ) + ":\n";

			for (int iSlot = 0; iSlot < 4; iSlot++)
			{
				highScoreTexts[iHero] += "" + ( iSlot + 1 ) + "-" + names[iSlot] + " " + scores[iSlot] + "\n";
			}
		}

		// There is one text per profile. The first is laid out now, the others on paging.
		layoutText( highScoreTexts[0], 324, highScoreHeight, true, null, null,
				Graphics.HCENTER | Graphics.VCENTER );

		highScoreX = ( 360 - Renderer.measureText( true, 324 ) ) / 2;

		highScorePage = 0;
	}

	/**
	 * Ends the high score screen.
	 */
	private static final void freeHighScores()
	{
		stateFlags &= ~FLAG_HIGH_SCORES;

		highScoreTitle = null;
		highScoreTexts = null;

		ResourceManager.freeSpriteSet( 4 );

		clearTextLayout();
	}

	/**
	 * Draws the high score screen.
	 */
	private static final void drawHighScores( Graphics g )
	{
		if ((stateFlags & FLAG_HIGH_SCORES) == 0)
		{
			return;
		}

		if (backgroundImage != null)
		{
			g.drawImage( backgroundImage, 0, 0, 0 );
		}

		Renderer.selectFont( 0 );

		Renderer.drawText( highScoreTitle, g, 360, 180, highScoreTitleY, Graphics.TOP | Graphics.HCENTER );

		drawTextBlock( g, highScoreX, highScoreY );

		drawChoices( g, 1, -1 );
	}

	/**
	 * Updates the high score screen.
	 */
	private static final void updateHighScores()
	{
		if ((stateFlags & FLAG_HIGH_SCORES) == 0)
		{
			return;
		}

		handleInput();

		if (currentState != 22)
		{
			return;
		}

		int dir = readScrollDirection();

		if (dir > 0)
		{
			// Paging past a profile's last page moves to the next profile's first page, and past
			// its first page to the previous profile's last. The ends clamp at 0 and 2.
			++highScorePage;
			if (highScorePage < highScoreTexts.length)
			{
				layoutText( highScoreTexts[highScorePage], 324, highScoreHeight, true, null, null,
						Graphics.HCENTER | Graphics.VCENTER );
			}
			else
			{
				highScorePage = highScoreTexts.length - 1;
			}
		}
		else if (dir < 0)
		{
			--highScorePage;
			if (highScorePage >= 0)
			{
				layoutText( highScoreTexts[highScorePage], 324, highScoreHeight, false, null, null,
						Graphics.HCENTER | Graphics.VCENTER );
			}
			else
			{
				highScorePage = 0;
			}
		}
	}

	/**
	 * Sorts the scores from largest to smallest, keeping the names in step.
	 */
	public static void sortByScore( int[] scores, String[] names )
	{
		int count = scores.length;

		for (int i = 0; i < count; i++)
		{
			for (int j = i + 1; j < count; j++)
			{
				int first = scores[i];
				int second = scores[j];

				// Only strictly higher scores swap, and names move with them so each pair stays
				// matched.
				if (second > first)
				{
					scores[i] = second;
					scores[j] = first;

					String tempName = names[i];
					names[i] = names[j];
					names[j] = tempName;
				}
			}
		}
	}
}
