package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Animates sprites: the walk of one sprite, and the sprites that fly or
 * slide; updated once a game frame
 */
public final class Engine {

	private final static int FPS = 20; // Updates a second, as GameLoop runs
	private final static int FLIGHT_SPEED = 100; // Pixels a second of a flight
	private final static int SCREEN_WIDTH = 128; // Where a slide leaves the screen
	private final static int STRIP = 7; // Images in a walk strip

	private static Engine instance = null;

	/**
	 * The walking sprite, or null
	 */
	private Sprite walker = null;
	private boolean walkForward;

	/**
	 * Every flight and slide under way
	 */
	private Vector motions = new Vector();

	/**
	 * The last launched sprite, which aimAt flies
	 */
	private Sprite launched = null;

	/**
	 * A sprite moving along a line at a speed; a flight also changes its y by
	 * fall pixels each update
	 */
	private final static class Motion {
		Sprite sprite;
		boolean flight; // Launched, rather than slid
		int fromX, fromY, toX, toY; // The line
		int fall;
		int fallen; // What fall has added to y so far
		int speed; // Pixels a second along the line
		int ticks; // Updates since the line started

		/**
		 * Moves the sprite one update on; false once the line is covered
		 */
		boolean step() {
			ticks++;
			fallen += fall;

			int length = Math.max( Math.abs( toX - fromX ), Math.abs( toY - fromY ) );
			int covered = Math.min( ( speed * ticks ) / FPS, length );

			if ( length > 0 ) {
				sprite.x = fromX + ( ( toX - fromX ) * covered ) / length;
				sprite.y = fromY + ( ( toY - fromY ) * covered ) / length + fallen;
			}
			sprite.update();

			return covered < length;
		}
	}

	public final static Engine instance() {
		if ( instance == null ) {
			instance = new Engine();
		}
		return instance;
	}

	/**
	 * Walks the sprite through its seven-image strip, backwards when forward is
	 * false; the walking sprite is only turned
	 */
	public final void moveSprite( Sprite sprite, boolean forward ) {
		walker = sprite;
		walkForward = forward;
	}

	/**
	 * Stops the walk and puts the walker back on its strip's first image
	 */
	public final void clear() {
		if ( walker != null ) {
			walker.setFrame( ( walker.frame / STRIP ) * STRIP );
			walker = null;
		}
	}

	/**
	 * Puts the sprite at (x, y) and flies it distance pixels to the right (left
	 * when negative), its y changing by fall pixels each update
	 */
	public final void launch( Sprite sprite, int x, int y, int distance, int fall ) {
		sprite.x = x;
		sprite.y = y;
		fly( sprite, x + distance, y, fall );
		launched = sprite;
	}

	/**
	 * Flies the last launched sprite in a straight line to (x, y)
	 */
	public final void aimAt( int x, int y ) {
		fly( launched, x, y, 0 );
	}

	/**
	 * A sprite in flight flies on at the speed, in pixels a second; any other
	 * sprite slides right at that speed until it has left the screen
	 */
	public final void slideSprite( Sprite sprite, int speed ) {
		Motion motion = find( sprite );

		if ( motion != null && motion.flight ) {
			motion.fromX = sprite.x;
			motion.fromY = sprite.y - motion.fallen;
			motion.ticks = 0;
		} else {
			motion = start( sprite, SCREEN_WIDTH + ( ResourceManager.instance().image( sprite.frame, 0 ).getWidth() / 2 ), sprite.y );
		}
		motion.speed = speed;
	}

	/**
	 * Advances the walker and every sprite that flies or slides
	 */
	public final void update() {
		if ( walker != null ) {
			int first = ( walker.frame / STRIP ) * STRIP;

			walker.setFrame( first + ( walker.frame - first + ( walkForward ? 1 : STRIP - 1 ) ) % STRIP );
		}

		for ( int i = motions.size() - 1; i >= 0; i-- ) {
			if ( !( (Motion)motions.elementAt( i ) ).step() ) {
				motions.removeElementAt( i );
			}
		}
	}

	/**
	 * True when no launched sprite is flying
	 */
	public final boolean isLanded() {
		for ( int i = 0; i < motions.size(); i++ ) {
			if ( ( (Motion)motions.elementAt( i ) ).flight ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when nothing flies or slides
	 */
	public final boolean isIdle() {
		return motions.isEmpty();
	}

	public final void reset() {
		walker = null;
		launched = null;
		motions.removeAllElements();
	}

	/**
	 * Draws every sprite that flies or slides
	 */
	public final void render( Graphics g ) {
		for ( int i = 0; i < motions.size(); i++ ) {
			( (Motion)motions.elementAt( i ) ).sprite.draw( g );
		}
	}

	/**
	 * Flies the sprite from where it is to (x, y) at the flight speed
	 */
	private void fly( Sprite sprite, int x, int y, int fall ) {
		Motion motion = start( sprite, x, y );

		motion.flight = true;
		motion.fall = fall;
		motion.speed = FLIGHT_SPEED;
	}

	/**
	 * Starts a motion of the sprite from where it is to (x, y), in place of any
	 * it had
	 */
	private Motion start( Sprite sprite, int x, int y ) {
		Motion motion = find( sprite );

		if ( motion == null ) {
			motion = new Motion();
			motion.sprite = sprite;
			motions.addElement( motion );
		}
		motion.flight = false;
		motion.fall = 0;
		motion.fallen = 0;
		motion.ticks = 0;
		motion.fromX = sprite.x;
		motion.fromY = sprite.y;
		motion.toX = x;
		motion.toY = y;
		return motion;
	}

	private Motion find( Sprite sprite ) {
		for ( int i = 0; i < motions.size(); i++ ) {
			if ( ( (Motion)motions.elementAt( i ) ).sprite == sprite ) {
				return (Motion)motions.elementAt( i );
			}
		}
		return null;
	}
}
