package unnamed;

import game.NRKMidlet;

import javax.microedition.lcdui.Graphics;

/**
 * Host of the game loop: the splash screens and the menu
 */
public final class GameHost {

	private final static int SPLASH_SCREENS = 3; // Menu images shown at start
	private final static int MENU = SPLASH_SCREENS; // Screen of the menu

	/**
	 * Menu lines
	 */
	private final static int PLAY = 0;
	private final static int SOUND = 1;
	private final static int EXIT = 2;

	/**
	 * Texts of the menu: play, sound on, sound off, exit
	 */
	private final static int MENU_TEXT = 0;
	private final static int MENU_TEXTS = 4;

	/**
	 * The game loop this host owns
	 */
	public final GameLoop loop;

	private NRKMidlet midlet = null;
	private GameCanvas canvas = null;

	/**
	 * The splash screen showing, or MENU
	 */
	private int screen = 0;

	/**
	 * The chosen menu line
	 */
	private int selected = PLAY;

	/**
	 * Stage that play starts at
	 */
	private int level = 0;

	public GameHost( NRKMidlet midlet, GameCanvas canvas ) {
		this.midlet = midlet;
		this.canvas = canvas;
		loop = new GameLoop( midlet, this, canvas );
	}

	/**
	 * Shows the first splash screen
	 */
	public final void start() {
		ResourceManager.instance().loadMenu();
		screen = 0;
		canvas.setHost( this );
		canvas.repaint();
	}

	/**
	 * Remembers the stage that play starts at
	 */
	public final void setLevel( int stage ) {
		level = stage;
	}

	/**
	 * The game was paused: shows the menu
	 */
	public final void onPause() {
		showMenu();
	}

	/**
	 * The game is over: shows the menu
	 */
	public final void finish() {
		showMenu();
	}

	private void showMenu() {
		screen = MENU;
		ResourceManager.instance().loadDialogs( false );
		if ( loop.soundOn ) {
			ResourceManager.instance().playMusic();
		}
		canvas.setHost( this );
		canvas.repaint();
	}

	public final void paint( Graphics g ) {
		ResourceManager resources = ResourceManager.instance();

		if ( screen < MENU ) {
			g.drawImage( resources.getMenuImage( screen ), 0, 0, Graphics.TOP | Graphics.LEFT );
			return;
		}

		String[] texts = ResourceManager.getTexts( MENU_TEXT, MENU_TEXTS );
		String[] lines = { texts[ 0 ], texts[ loop.soundOn ? 1 : 2 ], texts[ 3 ] };
		int lineHeight = TextRenderer.lineHeight( 101 );

		GameLoop.drawBackground( g, resources.background( 0 ), false );
		GameLoop.drawLines( g, lines );

		// The marker stands left of the chosen line, placed as drawLines places it
		g.drawImage( resources.getDialogImage( 3 ), 20,
				64 - ( ( lines.length / 2 ) * lineHeight ) + ( selected * ( lineHeight + 1 ) ) + ( lineHeight / 2 ) - 20,
				Graphics.HCENTER | Graphics.VCENTER );
		g.drawImage( resources.getDialogImage( 1 ), 2, 120, Graphics.LEFT | Graphics.VCENTER );
		g.drawImage( resources.getDialogImage( 2 ), 126, 120, Graphics.RIGHT | Graphics.VCENTER );
	}

	/**
	 * Any key leaves a splash screen; in the menu up and down choose and fire
	 * takes the chosen line
	 */
	public final void keyPressed( int key ) {
		if ( screen < MENU ) {
			screen++;
			if ( screen == MENU ) {
				ResourceManager.instance().releaseMenu();
				showMenu();
			} else {
				canvas.repaint();
			}
			return;
		}

		switch ( key ) {
		case 1:
			selected = ( selected + EXIT ) % ( EXIT + 1 );
			break;

		case 3:
			selected = ( selected + 1 ) % ( EXIT + 1 );
			break;

		case 4:
			choose();
			return;

		default:
			break;
		}
		canvas.repaint();
	}

	private void choose() {
		switch ( selected ) {
		case PLAY:
			ResourceManager.instance().stopMusic();
			ResourceManager.instance().releaseDialogs();
			loop.setLevel( level );
			loop.resume();
			break;

		case SOUND:
			loop.soundOn = !loop.soundOn;
			if ( loop.soundOn ) {
				ResourceManager.instance().playMusic();
			} else {
				ResourceManager.instance().stopMusic();
			}
			canvas.repaint();
			break;

		case EXIT:
			midlet.destroyApp( true );
			midlet.notifyDestroyed();
			break;

		default:
			break;
		}
	}
}
