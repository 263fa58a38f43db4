package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * The incubator, stage 5: fallen bubbles stay, the cannon rolls over them and
 * loses power; the fourth hit loses the stage, which starts again clear
 */
public class IncubatorTest {

	@Test
	public void cannonHitsFallenBubblesUntilLost() throws Exception {
		play( 5 );
		Sprite cannon = (Sprite)get( "cannon" );

		// The player stands aside; bubbles fall and the timer runs
		press( LEFT );
		Thread.sleep( 1500 );
		release( LEFT );
		assertTrue( ( (Long)get( "timeLeft" ) ).longValue() < 59000 );

		// Fallen bubbles lie there until the cannon rolls over them; the third
		// hit turns it into the hurt cannon, the fourth loses
		boolean fallen = false;
		long end = System.currentTimeMillis() + 60000;
		while ( !( (Boolean)get( "failed" ) ).booleanValue() ) {
			assertTrue( "lost in time", System.currentTimeMillis() < end );
			fallen |= number( "fallenCount" ) > 0;
			Thread.sleep( 5 );
		}
		assertTrue( fallen );
		assertEquals( 69, cannon.frame );
		waitFor( "state", 0, 3000 );
		assertEquals( 5, number( "stage" ) );
		assertTrue( printed().contains( "play /musicMMF/jertva.mmf" ) );
		assertFalse( printed(), printed().contains( "Exception" ) );

		// The retried stage starts with no fallen bubbles
		Thread.sleep( 500 );
		waitFor( "showHint", true, 5000 );
		key( FIRE );
		waitFor( "state", 2, 2000 );
		assertEquals( 0, number( "fallenCount" ) );
	}
}
