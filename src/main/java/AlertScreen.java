import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The name input: a text box whose OK command hands the name back to the game screen.
 */
public class AlertScreen extends TextBox implements CommandListener
{
	/**
	 * Size of the name field in the save record.
	 */
	private static final int NAME_LENGTH = 20;

	public AlertScreen( String title )
	{
		super( title, GameScreen.playerNameText, NAME_LENGTH, TextField.ANY );

		addCommand( new Command( "OK", Command.OK, 1 ) );
		setCommandListener( this );
	}

	/**
	 * Puts the typed name into the game screen and shows the game again.
	 */
	public void commandAction( Command command, Displayable displayable )
	{
		GameScreen.playerNameText = getString();
		Display.getDisplay( FrozenJump.midlet ).setCurrent( FrozenJump.canvas );
	}
}
