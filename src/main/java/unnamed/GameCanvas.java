package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas that the game and its host draw on; keeps the pressed key
 */
public final class GameCanvas extends Canvas {

	/**
	 * The canvas in use; clearKeys forgets its key
	 */
	private static GameCanvas current = null;

	/**
	 * The pressed key, -1 for none: 0 right, 1 up, 2 left, 3 down, 4 fire, 10
	 * keypad 1, 11 keypad 3, 12 the left soft key, 14 the right soft key
	 */
	public int key = -1;

	/**
	 * Set while resources load; paint then shows the loading screen
	 */
	public boolean busy = false;

	/**
	 * Host whose screen shows, or null for the game's
	 */
	private GameHost host = null;

	public GameCanvas() {
		setFullScreenMode( true );
		current = this;
	}

	/**
	 * Gives the screen and the keys to the host, or back to the game for null
	 */
	public final void setHost( GameHost host ) {
		this.host = host;
	}

	/**
	 * Forgets the pressed key
	 */
	public final void consume() {
		key = -1;
	}

	/**
	 * Forgets the pressed key of the canvas in use
	 */
	public static final void clearKeys() {
		if ( current != null ) {
			current.consume();
		}
	}

	/**
	 * Fills the whole canvas with the colour
	 */
	public final void clear( Graphics g, int colour ) {
		g.setColor( colour );
		g.fillRect( 0, 0, getWidth(), getHeight() );
	}

	protected final void paint( Graphics g ) {
		if ( busy ) {
			if ( ResourceManager.getLoadTotal() > 0 ) {
				GameLoop.drawLoading( g, ResourceManager.getLoadProgress(), ResourceManager.getLoadTotal() );
			}
		} else if ( host != null ) {
			host.paint( g );
		} else {
			GameLoop.paint( g );
		}
	}

	protected final void keyPressed( int keyCode ) {
		int pressed = toKey( keyCode );

		if ( host != null ) {
			host.keyPressed( pressed );
		} else {
			key = pressed;
		}
	}

	protected final void keyReleased( int keyCode ) {
		key = -1;
	}

	/**
	 * The key number of a key code: the keypad and the soft keys by their
	 * codes, the rest by game action
	 */
	private int toKey( int keyCode ) {
		switch ( keyCode ) {
		case KEY_NUM1:
			return 10;
		case KEY_NUM3:
			return 11;
		case KEY_NUM2:
			return 1;
		case KEY_NUM4:
			return 2;
		case KEY_NUM5:
			return 4;
		case KEY_NUM6:
			return 0;
		case KEY_NUM8:
			return 3;
		case -6:
			return 12;
		case -7:
			return 14;
		default:
			break;
		}

		switch ( getGameAction( keyCode ) ) {
		case RIGHT:
			return 0;
		case UP:
			return 1;
		case LEFT:
			return 2;
		case DOWN:
			return 3;
		case FIRE:
			return 4;
		default:
			return -1;
		}
	}
}
