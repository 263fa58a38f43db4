/*
 * Stand-in for Samsung's device sound API (com.samsung.util.AudioClip), which
 * no package registry serves. It plays nothing: it opens the named resource, so
 * that a missing file fails as on the phone, and prints one line for each play
 * and stop, so that a player sees which sound fired.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

	private String path;

	public AudioClip( int type, String path ) throws IOException {
		InputStream stream = AudioClip.class.getResourceAsStream( path );
		if ( stream == null ) {
			throw new IOException( path + " not found" );
		}
		stream.close();
		this.path = path;
	}

	public static boolean isSupported() {
		return true;
	}

	public void play( int loop, int volume ) {
		System.out.println( "AudioClip play " + path );
	}

	public void stop() {
		System.out.println( "AudioClip stop " + path );
	}
}
