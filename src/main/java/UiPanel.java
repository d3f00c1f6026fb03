import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound, and the frame of the text panel.
 */
public class UiPanel
{
	private static Player[] sounds = new Player[0];

	/**
	 * The playing sound, and the time it stops at (0: at its end).
	 */
	private static Player playing = null;
	private static long stopTime = 0L;

	public static void initSounds( int count )
	{
		sounds = new Player[count];
	}

	/**
	 * Loads the sound index of a pack into slot index.
	 */
	public static void loadSound( String pack, int index ) throws Exception
	{
		Player player = Manager.createPlayer( UiPanel.class.getResourceAsStream( pack + "/" + index + ".wav" ),
				"audio/x-wav" );
		player.realize();
		sounds[index] = player;
	}

	/**
	 * Plays a sound, stopping the one before, when sound is enabled.
	 *
	 * @param duration time in ms after which update stops it, 0 to play it to the end.
	 * @param volume level from 0 to 100.
	 * @param loops times to play it.
	 */
	public static void playSound( int channel, int sound, int duration, int volume, int loops )
	{
		if (!GameCanvas.soundEnabled || sound >= sounds.length || sounds[sound] == null)
		{
			return;
		}

		stopSound();

		try
		{
			Player player = sounds[sound];
			player.setMediaTime( 0 );
			player.setLoopCount( loops );
			VolumeControl control = ( VolumeControl )player.getControl( "VolumeControl" );
			if (control != null)
			{
				control.setLevel( volume );
			}
			player.start();
			playing = player;
			stopTime = duration > 0 ? System.currentTimeMillis() + duration : 0L;
		}
		catch (Exception e)
		{
			// No audio device: the game goes on silently.
		}
	}

	public static void stopSound()
	{
		if (playing != null)
		{
			try
			{
				playing.stop();
			}
			catch (Exception e)
			{
			}
			playing = null;
		}
	}

	/**
	 * Stops a sound whose duration has passed.
	 */
	public static void update()
	{
		if (playing != null && stopTime > 0L && System.currentTimeMillis() >= stopTime)
		{
			stopSound();
		}
	}

	/**
	 * Draws a box from frames of a sprite set, the fill frame tiled inside.
	 */
	public static void drawFrame( Graphics g, Font set, int x1, int y1, int x2, int y2, int fill, int topLeft,
			int top, int topRight, int left, int right, int bottomLeft, int bottom, int bottomRight )
	{
		int s = set.getFrameWidth( 0 );

		tile( g, set, fill, x1 + s, y1 + s, x2 - s, y2 - s );
		tile( g, set, top, x1 + s, y1, x2 - s, y1 + s );
		tile( g, set, bottom, x1 + s, y2 - s, x2 - s, y2 );
		tile( g, set, left, x1, y1 + s, x1 + s, y2 - s );
		tile( g, set, right, x2 - s, y1 + s, x2, y2 - s );

		set.drawFrame( g, topLeft, x1, y1, 0 );
		set.drawFrame( g, topRight, x2 - s, y1, 0 );
		set.drawFrame( g, bottomLeft, x1, y2 - s, 0 );
		set.drawFrame( g, bottomRight, x2 - s, y2 - s, 0 );
	}

	/**
	 * Tiles a frame over a rectangle, clipped to it.
	 */
	private static void tile( Graphics g, Font set, int frame, int x1, int y1, int x2, int y2 )
	{
		int s = set.getFrameWidth( frame );

		g.setClip( x1, y1, x2 - x1, y2 - y1 );
		for (int y = y1; y < y2; y += s)
		{
			for (int x = x1; x < x2; x += s)
			{
				set.drawFrame( g, frame, x, y, 0 );
			}
		}
		g.setClip( 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight );
	}
}
