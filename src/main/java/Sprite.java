import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite, with its own copy of a sprite set of the current pack.
 */
public class Sprite
{
	public Font frames;

	public short x = 0;
	public short y = 0;
	public short baseX = 0;
	public short baseY = 0;

	private int frame = 0;

	/**
	 * Updates a frame is shown for; -1 moves on each update.
	 */
	private int delay = -1;
	private int ticks = 0;

	/**
	 * @param params sprite set id, animation and frame.
	 */
	public Sprite( short[] params )
	{
		frames = ResourceManager.readSpriteSet( params[0] );
		setAnimation( params[1] );
		frame = params[2];
	}

	/**
	 * Restarts an animation; a set holds one, its frames in order.
	 */
	public void setAnimation( int animation )
	{
		frame = 0;
		ticks = 0;
	}

	public void setFrame( int frame, int delay )
	{
		this.frame = frame;
		this.delay = delay;
		ticks = 0;
	}

	/**
	 * Moves to the next frame, wrapping, once the delay has passed.
	 */
	public void update()
	{
		if (delay < 0 || ++ticks >= delay)
		{
			ticks = 0;
			frame = ( frame + 1 ) % ( frames.image.getWidth() / frames.image.getHeight() );
		}
	}

	public void paint( Graphics g, int offsetX, int offsetY )
	{
		frames.drawFrame( g, frame, x + offsetX, y + offsetY, 0 );
	}
}
