package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * The map, stage 8: a character is chosen and set off; then the closing
 * dialog, the menu, and play from stage 0
 */
public class MapTest {

	@Test
	public void choiceRunsToTheEndAndBack() throws Exception {
		play( 8 );

		key( RIGHT );
		key( RIGHT );
		key( LEFT );
		assertEquals( 1, number( "selectedIndex" ) );
		Sprite cannon = (Sprite)get( "cannon" );
		Sprite left = (Sprite)get( "leftCharacter" );
		key( FIRE );

		// The cannon flies 70 pixels, the chosen character slides off, then
		// nine steps of 10 pixels back
		waitFor( "phase", 7, 5000 );
		assertEquals( 170, cannon.x );
		assertEquals( 76, left.frame );
		waitFor( "stage", 9, 10000 );
		assertTrue( left.x > 128 );
		assertEquals( 80, cannon.x );

		// Fire on the closing dialog ends the game at the menu
		for ( int i = 0; i < 20 && ( (Boolean)get( "running" ) ).booleanValue(); i++ ) {
			key( FIRE );
		}
		assertEquals( false, get( "running" ) );
		key( FIRE );
		waitFor( "stage", 0, 3000 );
		waitFor( "showHint", true, 5000 );
		assertEquals( 0, number( "state" ) );
		assertFalse( printed(), printed().contains( "Exception" ) );
	}
}
