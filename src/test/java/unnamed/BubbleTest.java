/*
 * Plays stage 7 by steering the player under chosen falling bubbles: one good catch, then bad ones
 * until power is back to zero, then good ones until stage 8 begins.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Bubble stage 7: good bubbles (78) add to the bar, bad ones (79) take away;
 * above 100 wins
 */
public class BubbleTest {

	@Test
	public void catchingGoodBubblesWins() throws Exception {
		play( 7 );

		chase( frame -> frame == 78, () -> number( "power" ) > 0, 30000 );
		// One good bubble adds 10 to the power.
		assertEquals( 10, number( "power" ) );
		chase( frame -> frame == 79, () -> number( "power" ) == 0, 30000 );

		chase( frame -> frame == 78, () -> number( "stage" ) == 8, 120000 );
		assertEquals( 0, number( "state" ) );
		assertTrue( printed().contains( "play /musicMMF/good.mmf" ) );
		assertTrue( printed().contains( "play /musicMMF/bad.mmf" ) );
		assertTrue( printed().contains( "play /musicMMF/winlevel.mmf" ) );
		assertFalse( printed(), printed().contains( "Exception" ) );
	}
}
