package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An image of the "res" pack at a position
 */
public final class Sprite {

	/**
	 * Centre of the image on the screen
	 */
	public int x, y;

	/**
	 * Pack index of the frame shown
	 */
	public int frame;

	/**
	 * Which of the frame's images shows (0, the first)
	 */
	private int image;

	/**
	 * Pixels moved on each update
	 */
	private int velocityX, velocityY;

	/**
	 * Puts the sprite at the given position, showing the given image of the
	 * given frame
	 */
	public final void place( int x, int y, int frame, int image ) {
		this.x = x;
		this.y = y;
		this.frame = frame;
		this.image = image;
	}

	/**
	 * Shows another frame, from its first image
	 */
	public final void setFrame( int frame ) {
		this.frame = frame;
		image = 0;
	}

	public final void move( int dx, int dy ) {
		x += dx;
		y += dy;
	}

	public final void setVelocity( int vx, int vy ) {
		velocityX = vx;
		velocityY = vy;
	}

	/**
	 * Moves by the velocity once; a frame with two images shows the other one
	 */
	public final void update() {
		move( velocityX, velocityY );

		if ( ResourceManager.instance().frameCount( frame ) == 2 ) {
			image = 1 - image;
		}
	}

	/**
	 * Draws the image centred on the position
	 */
	public final void draw( Graphics g ) {
		g.drawImage( ResourceManager.instance().image( frame, image ), x, y, Graphics.HCENTER | Graphics.VCENTER );
	}
}
