package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.function.IntPredicate;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet in MicroEmulator headless inside this JVM (one JVM
 * a test class), its keys pressed through the canvas and GameLoop's state read
 * by reflection
 */
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

	static MIDlet midlet;
	static GameCanvas canvas;

	/**
	 * What the program printed since start: the sound stand-in's lines, and
	 * the traces of exceptions that paint and the loop catch
	 */
	static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/**
	 * Starts the MIDlet and passes the three splash screens to the menu
	 */
	static void start() throws Exception {
		System.setOut( new PrintStream( out, true ) );
		System.setErr( System.out );
		Headless.main( new String[] { "--resizableDevice", "128", "128", "--appclassloader", "system", "game.NRKMidlet" } );
		midlet = MIDletBridge.getCurrentMIDlet();
		while ( canvas == null ) {
			Thread.sleep( 50 );
			canvas = (GameCanvas)Display.getDisplay( midlet ).getCurrent();
		}
		for ( int i = 0; i < 3; i++ ) {
			key( FIRE );
		}
	}

	/**
	 * Starts the game at the given stage's dialog: the menu's play after the
	 * host was told the stage
	 */
	static void startAt( int stage ) throws Exception {
		start();
		( (GameHost)get( "host" ) ).setLevel( stage );
		key( FIRE );
		waitFor( "state", 0, 5000 );
		waitFor( "showHint", true, 5000 );
	}

	/**
	 * Starts the given stage, past its dialog
	 */
	static void play( int stage ) throws Exception {
		startAt( stage );
		key( FIRE );
		waitFor( "state", 2, 2000 );
	}

	/**
	 * Presses and releases the key, held long enough for a game frame
	 */
	static void key( int keyCode ) throws Exception {
		press( keyCode );
		release( keyCode );
	}

	static void press( int keyCode ) throws Exception {
		canvas.keyPressed( keyCode );
		Thread.sleep( 120 );
	}

	static void release( int keyCode ) throws Exception {
		canvas.keyReleased( keyCode );
		Thread.sleep( 60 );
	}

	static int keypad( int n ) {
		return Canvas.KEY_NUM0 + n;
	}

	/**
	 * A field of GameLoop, static or of the running loop
	 */
	static Object get( String name ) throws Exception {
		Field field = GameLoop.class.getDeclaredField( name );
		field.setAccessible( true );
		return field.get( loop() );
	}

	static GameLoop loop() throws Exception {
		Field field = GameLoop.class.getDeclaredField( "instance" );
		field.setAccessible( true );
		return (GameLoop)field.get( null );
	}

	static int number( String name ) throws Exception {
		return ( (Number)get( name ) ).intValue();
	}

	/**
	 * Waits until the field holds the value; fails after ms milliseconds
	 */
	static void waitFor( String name, Object value, long ms ) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while ( !value.equals( get( name ) ) ) {
			if ( System.currentTimeMillis() > end ) {
				throw new AssertionError( name + " is " + get( name ) + ", not " + value );
			}
			Thread.sleep( 20 );
		}
	}

	/**
	 * Walks the player under the lowest falling bubble whose frame is wanted
	 * until done; fails after ms milliseconds
	 */
	static void chase( IntPredicate wanted, Callable<Boolean> done, long ms ) throws Exception {
		long end = System.currentTimeMillis() + ms;
		int held = 0;

		while ( !done.call() ) {
			assertTrue( "done in time", System.currentTimeMillis() < end );
			Sprite[] bubbles = (Sprite[])get( "bubbles" );
			Sprite player = (Sprite)get( "leftCharacter" );
			int target = -1, lowest = -1;
			for ( int i = 0; i < number( "bubbleCount" ); i++ ) {
				if ( wanted.test( bubbles[ i ].frame ) && bubbles[ i ].y > lowest && bubbles[ i ].y < player.y ) {
					lowest = bubbles[ i ].y;
					target = bubbles[ i ].x;
				}
			}

			int want = ( target < 0 || Math.abs( target - player.x ) < 4 ) ? 0 : ( target > player.x ) ? RIGHT : LEFT;
			if ( want != held ) {
				if ( held != 0 ) {
					canvas.keyReleased( held );
				}
				if ( want != 0 ) {
					canvas.keyPressed( want );
				}
				held = want;
			}
			Thread.sleep( 20 );
		}
		if ( held != 0 ) {
			canvas.keyReleased( held );
		}
	}

	static String printed() {
		return out.toString();
	}
}
