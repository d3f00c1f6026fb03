import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen and starts its frame loop.
 */
public class FrozenJump extends MIDlet
{
	/**
	 * The running MIDlet.
	 */
	public static FrozenJump midlet = null;

	/**
	 * The game screen.
	 */
	public static GameScreen canvas = null;

	/**
	 * Starts the game the first time, and resumes it after a pause.
	 */
	protected void startApp()
	{
		if (canvas == null)
		{
			midlet = this;
			canvas = new GameScreen( this, Display.getDisplay( this ) );
			new Thread( canvas ).start();
		}
		else
		{
			canvas.onResume();
			canvas.onUpdate();
		}
	}

	/**
	 * Stops the sound while the MIDlet is paused.
	 */
	protected void pauseApp()
	{
		UiPanel.stopSound();
	}

	protected void destroyApp( boolean unconditional )
	{
	}
}
