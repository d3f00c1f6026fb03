import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite set: one image holding a row of equal square frames.
 */
public class Font
{
	/**
	 * The frames; each is as wide as the image is high.
	 */
	Image image = null;

	public Font()
	{
	}

	public int getFrameWidth( int id )
	{
		return image.getHeight();
	}

	public int getFrameHeight( int id )
	{
		return image.getHeight();
	}

	public void drawFrame( Graphics g, int id, int x, int y, int anchor )
	{
		drawFrame( g, id, 0, x, y, anchor );
	}

	/**
	 * Draws a frame with a Sprite transform.
	 */
	public void drawFrame( Graphics g, int id, int transform, int x, int y, int anchor )
	{
		int size = image.getHeight();
		g.drawRegion( image, id * size, 0, size, size, transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor );
	}

	/**
	 * Stores the x, y, width and height that a frame drawn at (x, y) with that anchor takes.
	 */
	public void getFrameBounds( int[] out, int id, int x, int y, int transform, int anchor )
	{
		int size = image.getHeight();
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= size / 2;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= size;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= size / 2;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= size;
		}
		out[0] = x;
		out[1] = y;
		out[2] = size;
		out[3] = size;
	}

	public void release()
	{
		image = null;
	}
}
