package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Dictionary stage 1: keypad 1 to 6 press the tiles in the hidden order
 */
public class DictionaryTest {

	@Test
	public void wrongTileCountsThenSixRightWin() throws Exception {
		play( 1 );
		int[] order = (int[])get( "shuffleOrder" );

		// A right tile, then a wrong one: back to none right, one mistake
		key( keypad( order[ 0 ] + 1 ) );
		assertEquals( 1, number( "correctCount" ) );
		key( keypad( order[ 2 ] + 1 ) );
		assertEquals( 0, number( "correctCount" ) );
		assertEquals( 1, number( "mistakes" ) );

		for ( int i = 0; i < 6; i++ ) {
			key( keypad( order[ i ] + 1 ) );
		}
		waitFor( "stage", 2, 3000 );
		assertEquals( 0, number( "state" ) );
		assertTrue( printed().contains( "play /musicMMF/winlevel.mmf" ) );
		assertFalse( printed(), printed().contains( "Exception" ) );
	}
}
