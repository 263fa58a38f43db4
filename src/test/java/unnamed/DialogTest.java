package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The loading bar; a stage's dialog scrolls and starts the stage; the player walks on
 * stepping legs and stops when the key is let go
 */
public class DialogTest {

	@Test
	public void dialogScrollsThenPlayerWalks() throws Exception {
		startAt( 0 );

		// While busy the canvas shows the loading bar: full, once loading ended
		Image screen = Image.createImage( 128, 128 );
		canvas.busy = true;
		canvas.paint( screen.getGraphics() );
		canvas.busy = false;
		int[] pixel = new int[ 1 ];
		screen.getRGB( pixel, 0, 1, 64, 121, 1, 1 );
		assertEquals( 0xc60000, pixel[ 0 ] & 0xffffff );

		String[] lines = (String[])get( "lineBuffer" );
		assertTrue( "the intro needs scrolling", lines.length > 8 );
		for ( int i = 0; i < lines.length; i++ ) {
			assertTrue( lines[ i ], TextRenderer.measure( lines[ i ], 101 ) <= 85 );
		}

		assertEquals( false, get( "canScrollUp" ) );
		key( DOWN );
		assertEquals( 1, number( "scrollTop" ) );
		assertEquals( true, get( "canScrollUp" ) );
		for ( int i = 1; i < lines.length - 8; i++ ) {
			key( keypad( 8 ) );
		}
		assertEquals( lines.length - 8, number( "scrollTop" ) );
		assertEquals( false, get( "canScrollDown" ) );
		key( keypad( 2 ) );
		assertEquals( lines.length - 9, number( "scrollTop" ) );

		key( keypad( 5 ) );
		waitFor( "state", 2, 2000 );

		// Walking left steps the legs (frames 14 to 20) backwards; letting go
		// puts them back on 14
		Sprite player = (Sprite)get( "leftCharacter" );
		Sprite legs = (Sprite)get( "rightCharacter" );
		press( LEFT );
		assertTrue( player.x < 60 );
		assertTrue( legs.frame >= 14 && legs.frame <= 20 && legs.frame != 14 );
		release( LEFT );
		Thread.sleep( 100 );
		int x = player.x;
		assertEquals( 14, legs.frame );
		Thread.sleep( 200 );
		assertEquals( x, player.x );
		assertFalse( printed(), printed().contains( "Exception" ) );
	}
}
