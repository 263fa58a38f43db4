package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the menu, pause and exit, as a player runs them
 */
public class StartTest {

	@Test
	public void splashMenuPauseSoundAndExit() throws Exception {
		start();
		assertTrue( "the menu plays its music", printed().contains( "play /musicMMF/music.mmf" ) );

		// Sound off, then play: stage 0's dialog, fire starts it
		key( DOWN );
		key( FIRE );
		assertFalse( loop().soundOn );
		assertTrue( printed().contains( "stop /musicMMF/music.mmf" ) );
		key( UP );
		key( FIRE );
		waitFor( "state", 0, 5000 );
		waitFor( "showHint", true, 5000 );
		assertEquals( 0, number( "stage" ) );
		key( FIRE );
		waitFor( "state", 2, 2000 );

		// The player walks; bubbles fall, and with sound off no clip plays
		int mark = printed().length();
		press( RIGHT );
		Thread.sleep( 300 );
		release( RIGHT );
		Sprite player = (Sprite)get( "leftCharacter" );
		assertTrue( player.x > 60 );
		Thread.sleep( 4000 );
		assertFalse( printed().substring( mark ).contains( "AudioClip play" ) );

		// The left soft key pauses to the menu; play goes on with the same stage
		int x = player.x;
		key( SOFT_LEFT );
		waitFor( "running", false, 2000 );
		key( FIRE );
		waitFor( "running", true, 5000 );
		assertEquals( 2, number( "state" ) );
		assertEquals( 0, number( "stage" ) );
		assertEquals( x, player.x );

		// Pause again, then exit from the menu ends the MIDlet
		key( SOFT_LEFT );
		waitFor( "running", false, 2000 );
		key( DOWN );
		key( DOWN );
		key( FIRE );
		assertNotSame( midlet, MIDletBridge.getCurrentMIDlet() );
	}
}
