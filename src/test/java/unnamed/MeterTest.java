package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Meter stage 3: only the bubble of the next segment fills the meter, a wrong
 * one empties it
 */
public class MeterTest {

	@Test
	public void nextSegmentFillsWrongOneEmpties() throws Exception {
		play( 3 );

		chase( frame -> frame == 52, () -> number( "power" ) > 0, 60000 );
		assertEquals( 19, number( "power" ) );
		// 56 and 57 are segments far above the next one
		chase( frame -> frame >= 56, () -> number( "power" ) == 0, 60000 );
		assertFalse( printed(), printed().contains( "Exception" ) );
	}
}
