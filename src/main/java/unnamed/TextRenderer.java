package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text drawing, in white
 */
public final class TextRenderer {

	/**
	 * Font 101, the only one the game names: the small plain system font
	 */
	private final static Font SMALL = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

	private final static int WHITE = 0xffffff;

	public final static void drawText( Graphics g, String text, int x, int y, int anchor ) {
		drawText( g, text, x, y, anchor, 101 );
	}

	/**
	 * Draws the text; VCENTER in the anchor centres the text's height on y
	 */
	public final static void drawText( Graphics g, String text, int x, int y, int anchor, int font ) {
		if ( ( anchor & Graphics.VCENTER ) != 0 ) {
			anchor = ( anchor & ~Graphics.VCENTER ) | Graphics.TOP;
			y -= lineHeight( font ) / 2;
		}

		g.setFont( SMALL );
		g.setColor( WHITE );
		g.drawString( text, x, y, anchor );
	}

	/**
	 * Width of the text in pixels
	 */
	public final static int measure( String text, int font ) {
		return SMALL.stringWidth( text );
	}

	public final static int lineHeight( int font ) {
		return SMALL.getHeight();
	}

	/**
	 * Breaks the text at spaces into lines no wider than width pixels; a word
	 * wider than that stands on a line of its own
	 */
	public final static String[] wrap( String text, int width, int font ) {
		Vector lines = new Vector();
		String line = "";
		int start = 0;

		while ( start < text.length() ) {
			int end = text.indexOf( ' ', start );
			if ( end < 0 ) {
				end = text.length();
			}

			String word = text.substring( start, end );
			start = end + 1;

			if ( word.length() == 0 ) {
				continue;
			}

			String joined = ( line.length() == 0 ) ? word : line + " " + word;
			if ( line.length() > 0 && measure( joined, font ) > width ) {
				lines.addElement( line );
				joined = word;
			}
			line = joined;
		}

		if ( line.length() > 0 ) {
			lines.addElement( line );
		}

		String[] result = new String[ lines.size() ];
		lines.copyInto( result );
		return result;
	}
}
