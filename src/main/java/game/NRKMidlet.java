package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameHost;
import unnamed.ResourceManager;

/**
 * The MIDlet that the phone starts
 */
public class NRKMidlet extends MIDlet {

	/**
	 * Host of the game, made on the first start
	 */
	private GameHost host = null;

	/**
	 * Shows the canvas and starts the host the first time; later starts change
	 * nothing
	 */
	protected void startApp() {
		if ( host == null ) {
			GameCanvas canvas = new GameCanvas();
			host = new GameHost( this, canvas );
			host.start();
			Display.getDisplay( this ).setCurrent( canvas );
		}
	}

	/**
	 * Shuts the game loop down, which hands on to the host's menu
	 */
	public void pauseApp() {
		host.loop.shutdown();
	}

	/**
	 * Stops the music
	 */
	public void destroyApp( boolean unconditional ) {
		ResourceManager.instance().stopMusic();
	}
}
