package unnamed;

import game.NRKMidlet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends Thread {

	/**
	 * Random-number generator
	 */
	private static Random random = new Random( System.currentTimeMillis() );

	/**
	 * The last time the input was handled
	 */
	private long lastUpdateTime;

	/**
	 * Canvas that draws the game
	 */
	private static GameCanvas canvas = null;

	/**
	 * Stage# we're running
	 */
	private static int stage = 0;

	/**
	 * Determines if sound effects should be played; defaults to yes, but the
	 * user can change this
	 */
	public boolean soundOn = true;

	/**
	 * Host that owns this loop
	 */
	private GameHost host = null;

	/**
	 * Pointer back to the main MIDlet
	 */
	private NRKMidlet midlet = null;

	/**
	 * Instance of this object; used when repainting
	 * 
	 * @see repaintNow()
	 */
	private static GameLoop instance = null;

	/**
	 * Determines if the game is running or not (false if paused, etc.)
	 */
	private boolean running = true;

	/**
	 * Maximum number of bubbles that can be present at one time
	 */
	private static final int MAX_BUBBLES = 20;

	private final static int LEFT_CHARACTER_X = 60; // Left character x
	private final int LEFT_CHARACTER_Y = 80; // Left character y
	private final static int RIGHT_CHARACTER_X = 60; // Right character x
	private final int RIGHT_CHARACTER_Y = 80; // Right character y
	private final static int CANNON_X = 10; // Cannon, when present, x
	private final static int CANNON_Y = 87; // Cannon, when present, y
	private final static int POWER_INITIAL = 90; // Initial energy/power level
	private final static int POWER_DIFFERENTIAL = 30; // Power lost when the
														// cannon hits a bubble
	private final static int CANNON_FALL = 3; // Last launch argument for the cannon
	private final static int CANNON_DISTANCE = 120; // Launch distance of the cannon
	private final static int CANNON_FAST = 150; // Cannon slide speed
	private final static int LOSE_DELAY = 1000; // Msecs that the game sleeps
												// briefly between stages

	/**
	 * Game states
	 */
	private final static int DIALOG = 0;

	private final static int SETUP = 1;

	private final static int GAMEPLAY = 2;

	/**
	 * State that displays the won/lost message
	 */
	private final static int DIALOG_INFO = 3;

	/**
	 * Stages
	 */
	private final static int STAGE_TEMPTING = 0;

	// Stage 1 = select and alter
	private final static int STAGE_DICTIONARY1 = 1;

	/**
	 * Bubble-grab game
	 */
	private final static int STAGE_BUBBLEGRAB1 = 2;

	private final static int STAGE_MATH = 3;

	// Stage 4 = select and alter with other tiles
	private final static int STAGE_DICTIONARY2 = 4;

	private final static int STAGE_INCUBATOR = 5;

	private final static int STAGE_SYNONYMS = 6;

	/**
	 * Same as #2, but no bubble at start
	 */
	private final static int STAGE_BUBBLEGRAB2 = 7;

	private final static int STAGE_MAP = 8;

	private final static int SPEED_WALK = 4; // Walking speed

	public GameLoop( NRKMidlet midlet, GameHost host, GameCanvas canvas ) {
		this.host = host;
		this.midlet = midlet;
		this.canvas = canvas;

		// The loop idles until resume sets running.
		running = false;
		instance = this;
	}

	private boolean stageComplete; // Set to true when a stage is
									// over (win or lose)
	private static boolean failed; // Set to true if the player loses
	private int fps = 20; // Target FPS
	/**
	 * 1000 / 20 gives 50 ms per frame.
	 */
	private int frameDelayMs = 1000 / fps; // Target delay between frames

	private long lastTickTime; // Last timer update

	private static Sprite leftCharacter = new Sprite(); // Left character
	private static Sprite rightCharacter = new Sprite(); // Right character

	private static Sprite fallenBubbles[] = new Sprite[ MAX_BUBBLES ]; // Bubbles
																		// that fell
																		// to the
																		// bottom in
																		// the
																		// incubator
																		// stage
	private static Sprite bubbles[] = new Sprite[ MAX_BUBBLES ]; // Array of
																	// all falling
																	// bubbles
	private static Sprite cannon = new Sprite(); // Cannon, as in bubble-grab
													// game

	private boolean walkChanged;
	private boolean moving;
	private boolean movingRight;
	private static int power; // Current power/score

	private long nextSpawnTime; // Next time to spawn a bubble
	private static long timeLeft; // Time left for timed stages
	private int spawnBase;
	private int spawnCount;
	private int spawnStep;

	private static int bubbleCount; // Size of bubbles[]
	private static int fallenCount; // Size of fallenBubbles[]
	private static int mistakes;

	private static boolean blinkOn;
	private int movesLeft;
	private static int selectedIndex;
	private static int phase;

	private static final int PHASE_STEP = 1;
	private static final int PHASE_SHOOT = 2;

	private final static int MAP_CANNON_FALL = -3;

	private final static int CANNON_AIM_X = 90; // X coord of the menu target
	private static Sprite menuIcon = new Sprite();
	private static Sprite menuTarget = new Sprite();
	private static String lineBuffer[]; // Used for painting scrollable text
	private int lastKey = -1;

	private static int scrollTop; // Index of top visible line that will be
									// displayed
	private static int visibleLines; // Max number of lines to show at once
	private static int lineCount; // Actual number of lines to show
	private static boolean canScrollUp; // Set if the text can scroll up
	private static boolean canScrollDown; // Set if the text can scroll down
	private static boolean showHint; // Set to true if user can press fire
	private static boolean needsFullClear = true; // Determines if canvas should
													// be cleared completely

	/**
	 * Current state
	 */
	private static int state = DIALOG;

	/**
	 * Opens the given level for running
	 */
	private void setupStage( int which ) {
		// Init
		long now = System.currentTimeMillis();
		lastUpdateTime = now;

		mistakes = 0;
		dirty = true;
		correctCount = 0;
		power = 0;

		stageComplete = false;
		failed = false;
		walkChanged = false;
		moving = false;
		bubbleCount = 0;
		fallenCount = 0;
		lastKey = -1;

		state = GAMEPLAY;
		needsFullClear = true;
		spawnBase = ResourceManager.spawnBases[ stage ];
		spawnCount = ResourceManager.spawnCounts[ stage ];
		spawnStep = ResourceManager.spawnSteps[ stage ];

		Engine.instance().reset();

		switch ( which ) {
		// Falls through on purpose: this stage seeds the blink timestamp, then places the
		// characters the same way as STAGE_TEMPTING.
		case STAGE_SYNONYMS:
			timeLeft = now;
		case STAGE_TEMPTING:
			leftCharacter.place( LEFT_CHARACTER_X, LEFT_CHARACTER_Y, 22, 0 );
			rightCharacter.place( RIGHT_CHARACTER_X, RIGHT_CHARACTER_Y, 14, 0 );
			break;
		case STAGE_DICTIONARY1:
			layoutButtons( buttons, labels, 23 );
			shuffle( shuffleOrder, shuffleOrder.length );
			hintIcon = 22;
			break;
		case STAGE_BUBBLEGRAB1:
			leftCharacter.place( LEFT_CHARACTER_X, LEFT_CHARACTER_Y, 28, 0 );
			rightCharacter.place( RIGHT_CHARACTER_X, RIGHT_CHARACTER_Y, 14, 0 );

			spawnBubble( true );
			break;
		case STAGE_MATH:
			timeLeft = now;
			leftCharacter.place( LEFT_CHARACTER_X, LEFT_CHARACTER_Y, 24, 0 );
			rightCharacter.place( RIGHT_CHARACTER_X, RIGHT_CHARACTER_Y, 7, 0 );
			break;
		case STAGE_DICTIONARY2:
			layoutButtons( buttons, labels, 22 );
			shuffle( shuffleOrder, shuffleOrder.length );
			hintIcon = 28;
			break;
		case STAGE_INCUBATOR:
			cannon.place( CANNON_X, CANNON_Y, 67, 0 );
			leftCharacter.place( LEFT_CHARACTER_X, LEFT_CHARACTER_Y, 26, 0 );
			rightCharacter.place( RIGHT_CHARACTER_X, RIGHT_CHARACTER_Y, 7, 0 );
			power = POWER_INITIAL;
			timeLeft = 60000L; // 1 minute
			// Must be reset here, or the first tick of updateCannon would subtract all the time
			// since the previous stage from the one minute.
			lastTickTime = System.currentTimeMillis();
			break;
		case STAGE_BUBBLEGRAB2:
			leftCharacter.place( LEFT_CHARACTER_X, LEFT_CHARACTER_Y, 24, 0 );
			rightCharacter.place( RIGHT_CHARACTER_X, RIGHT_CHARACTER_Y, 7, 0 );
			break;
		case STAGE_MAP:
			leftCharacter.place( 15, 60, 24, 0 );
			rightCharacter.place( 53, 60, 27, 0 );
			cannon.place( 100, 60, 21, 0 );
			menuIcon.place( 0, 0, 0, 0 );

			selectedIndex = 0;
			movesLeft = 10;
			phase = 0;

			menuTarget.place( CANNON_AIM_X, 70, 75, 0 );
			break;
		default:
			System.out.println( "HYJ" );
			break;
		}

		canvas.consume();
	}

	/**
	 * The main loop; tries to use the given update-rate, but the actual
	 * frame-rate is probably lower
	 */
	public final void run() {
		try {
			Thread.yield();
			for ( ;; ) {
				Thread.yield();
				lastTickTime = System.currentTimeMillis();

				// The outer loop keeps the thread alive while paused; it spins with yield until
				// running is set again.
				while ( running ) {
					long timeTaken;
					long startTime = System.currentTimeMillis();

					if ( running ) {
						switch ( state ) {
						case DIALOG:
							runDialog( stage );
							break;

						case SETUP:
							setupStage( stage );
							break;

						case GAMEPLAY:
							updateState( stage );
							break;

						default:
							break;
						}

						timeTaken = System.currentTimeMillis() - startTime;

						// Sleeps only for the rest of the frame: at 50 ms, a 12 ms update sleeps
						// 38 ms; a slower update does not sleep.
						if ( timeTaken < frameDelayMs ) {
							try {
								sleep( frameDelayMs - timeTaken );
							} catch ( Exception ex ) {
								// Not serious
							}
						}

						Thread.yield();

						// Pauses the game when another screen covers the canvas.
						if ( !canvas.isShown() ) {
							midlet.pauseApp();
						}
					}
				}
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a value in [left, right], both ends included; randomInt(3, 4) gives 3 or 4.
	 */
	private int randomInt( int left, int right ) {
		if ( left == right ) {
			return left;
		}

		// Abs is needed since nextInt() may return negative values
		return ( Math.abs( random.nextInt() ) % ( ( right - left ) + 1 ) ) + left;
	}

	/**
	 * Updates game state for the bubble stages
	 * 
	 * @see GameLoop#run()
	 */
	private void updateGame() {
		long now = System.currentTimeMillis();

		// Move the bubbles and check them against the left character
		checkCollisions();

		if ( now >= nextSpawnTime ) {
			spawnBubble( true );
		}

		if ( ( canvas.key != lastKey ) || ( ( now - lastUpdateTime ) >= 0L ) ) {
			lastKey = canvas.key;

			handleInput();
			lastUpdateTime = now;
		}

		if ( walkChanged ) {
			Engine.instance().moveSprite( rightCharacter, movingRight );

			walkChanged = false;
		}

		// Move everyone that needs moving
		Engine.instance().update();

		if ( stage == STAGE_INCUBATOR ) {
			updateCannon();
		}

		repaintNow();

		if ( stageComplete ) {
			endStage();
		}

		if ( failed ) {
			endStage();
		}
	}

	/**
	 * Moves the cannon in the incubator stage, checks it against the fallen
	 * bubbles and counts down the timer
	 */
	private void updateCannon() {
		if ( fallenCount > 0 ) {
			if ( Engine.instance().isLanded() ) {
				Engine.instance().launch( cannon, CANNON_X, CANNON_Y, CANNON_DISTANCE, CANNON_FALL );
				Engine.instance().slideSprite( cannon, CANNON_FAST );
			}

			int hitIndex;
			// Repeats until nothing overlaps, because a removal moves another bubble into hitIndex
			// and the search must start over from 0.
			do {
				if ( ( hitIndex = findCollision( cannon.x, cannon.y, 30, fallenBubbles, fallenCount ) ) != -1 ) {
					if ( soundOn ) {
						ResourceManager.instance().playSound( 1 );
					}

					fallenCount = removeSprite( hitIndex, fallenBubbles, fallenCount );

					// Hit a bubble, deduct that much power
					power -= POWER_DIFFERENTIAL;
					// Power starts at 90 and each hit costs 30, so the third hit reaches 0 and
					// switches the cannon to frame 69 with 30 power; the next hit then fails the
					// stage.
					if ( power <= 0 ) {
						// The first time, the cannon switches to frame 69 and gets some power back
						if ( cannon.frame == 69 ) {
							failed = true;
						} else {
							cannon.setFrame( 69 );
							power = POWER_DIFFERENTIAL;
						}
					}
				}
			} while ( hitIndex != -1 );
		}

		long now = System.currentTimeMillis();
		// Counts down by real elapsed time, so a slow frame still costs its full duration.
		timeLeft -= now - lastTickTime;
		if ( timeLeft <= 0L ) {
			stageComplete = true;
		}
		lastTickTime = System.currentTimeMillis();
	}

	private void handleInput() {
		switch ( canvas.key ) {
		case 0:
			moveCharacter( SPEED_WALK );
			return;

		case 2:
			moveCharacter( -SPEED_WALK );
			return;

		case 12:
		case 14:
			midlet.pauseApp();
			return;

		default:
			stopMoving();
			canvas.consume();
			return;
		}
	}

	/**
	 * Stops the walk animation if the player was moving
	 * 
	 * @see moveCharacter( int )
	 */
	private void stopMoving() {
		if ( moving ) {
			Engine.instance().clear();

			moving = false;
		}
	}

	/**
	 * Move the left character a bit
	 */
	private void moveCharacter( int dir ) {
		// x stays strictly between 10 and 118; a step that would leave that range stops the walk.
		if ( leftCharacter.x + dir < 118 && leftCharacter.x + dir > 10 ) {
			int hitIndex;
			// Collisions are tested at the position before the move.
			int hitX = leftCharacter.x;
			int hitY = leftCharacter.y;
			int hitRadius = ( ResourceManager.instance().image( leftCharacter.frame, 0 ).getHeight() ) / 2;

			leftCharacter.move( dir, 0 );

			// The walk animation restarts only when walking starts or turns; updateGame picks it
			// up through walkChanged.
			if ( !moving || ( ( movingRight != ( dir > 0 ) ) && moving ) ) {
				moving = true;
				walkChanged = true;
				movingRight = ( dir > 0 );
			}

			do {
				if ( ( hitIndex = findCollision( hitX, hitY, hitRadius, bubbles, bubbleCount ) ) != -1 ) {
					hitBubble( hitIndex );
				}
			} while ( hitIndex != -1 );
			return;
		}

		stopMoving();
	}

	/**
	 * Moves the falling bubbles and checks them against the left character;
	 * bubbles that reach the bottom are dropped
	 */
	private void checkCollisions() {
		int item;
		int x = leftCharacter.x;
		int y = leftCharacter.y;
		int radius = ( ResourceManager.instance().image( leftCharacter.frame, 0 ).getHeight() ) / 2;

		// Run through each bubble and check for col detect
		for ( item = bubbleCount - 1; item >= 0; item-- ) {
			bubbles[ item ].update();
			if ( collidesWith( x, y, radius, bubbles[ item ] ) ) {
				hitBubble( item );
			} else if ( bubbles[ item ].y >= ( canvas.getHeight() - 20 ) ) {
				dropBubble( item );
			}
		}
	}

	/**
	 * Applies the action for what to do on a collision with a bubble
	 */
	private void hitBubble( int hitIndex ) {
		switch ( stage ) {
		case STAGE_MATH:
		case STAGE_SYNONYMS:
			// The bubble must match the next meter segment
			if ( 52 + ( power / 19 ) == bubbles[ hitIndex ].frame ) {
				if ( soundOn ) {
					ResourceManager.instance().playSound( 0 );
				}
				power += 19;
				break;
			}

			// Otherwise, the meter is reset
			if ( soundOn ) {
				ResourceManager.instance().playSound( 1 );
			}
			power = 0;
			break;

		case STAGE_INCUBATOR:
			if ( soundOn ) {
				ResourceManager.instance().playSound( 0 );
			}
			break;

		// Other bubbles:
		default:
			int toAdd = ResourceManager.instance().scoreFor( bubbles[ hitIndex ].frame );
			power += toAdd;

			if ( toAdd > 0 ) {
				// Good bubble
				if ( soundOn ) {
					ResourceManager.instance().playSound( 0 );
				}
			} else {
				// Bad bubble
				if ( soundOn ) {
					ResourceManager.instance().playSound( 1 );
				}
			}
			break;
		}

		// Only going above 100 completes the stage; exactly 100 does not.
		if ( power < 0 ) {
			power = 0;
		} else if ( power > 100 ) {
			power = 100;
			stageComplete = true;
		}

		// Delete the bubble we hit
		bubbleCount = removeSprite( hitIndex, bubbles, bubbleCount );
	}

	/**
	 * Removes a bubble that reached the bottom of the screen
	 */
	private void dropBubble( int hitIndex ) {
		// In the incubator stage, the bubble is kept in the fallen bubbles
		switch ( stage ) {
		case STAGE_INCUBATOR:
			fallenCount = addSprite( bubbles[ hitIndex ], fallenBubbles, fallenCount );
			break;

		default:
			break;
		}

		bubbleCount = removeSprite( hitIndex, bubbles, bubbleCount );
	}

	/**
	 * Spawns a new falling bubble at a random free spot
	 */
	private boolean spawnBubble( boolean forced ) {
		int speed;
		int delaySteps = 2;

		if ( power > 50 ) {
			speed = randomInt( 4, 5 );
			delaySteps = 1;
		} else {
			speed = randomInt( 3, 4 );
		}

		int minId = spawnBase;
		// With both spawnStep and spawnCount set, a coin flip picks one of two id ranges: base 40,
		// count 3, step 2 gives 40..42 or 43..44. Otherwise the whole range
		// base..base+count+step-1 is used.
		int maxId = spawnBase + spawnCount + spawnStep - 1;

		if ( spawnStep > 0 && spawnCount > 0 ) {
			if ( ( randomInt( 0, 10000 ) % 2 ) == 0 ) {
				minId = spawnBase + spawnCount;
			} else {
				maxId = minId + spawnCount - 1;
			}
		}

		// Delay until the next spawn
		nextSpawnTime = System.currentTimeMillis() + 1000L + ( delaySteps * 500 ) - randomInt( 0, ( delaySteps * 500 ) );

		int id = randomInt( minId, maxId );
		int size = Math.max( ResourceManager.instance().image( id, 0 ).getHeight(), ResourceManager.instance().image( id, 0 ).getWidth() );

		// Find a free x position
		int x;
		// x is drawn again until no existing bubble overlaps a circle of the new bubble's size at
		// the spawn height of 10.
		do {
			x = randomInt( 20, 110 );
		} while ( findCollision( x, 10, size, bubbles, bubbleCount ) != -1 );

		Sprite bubble = new Sprite();
		bubble.place( x, 10, id, 0 );
		bubble.setVelocity( 0, speed );

		bubbleCount = addSprite( bubble, bubbles, bubbleCount );

		return true;
	}

	/**
	 * Finds the bubble that collides with the given circle, or -1
	 */
	private int findCollision( int x, int y, int radius, Sprite bubbles[], int count ) {
		// Returns the first overlap in array order, or -1.
		for ( int item = 0; item < count; item++ ) {
			if ( collidesWith( x, y, radius, bubbles[ item ] ) ) {
				return item;
			}
		}

		return -1;
	}

	/**
	 * Returns true if the given circle collides with the sprite
	 */
	private boolean collidesWith( int x, int y, int radius, Sprite item ) {
		// The radius is half the image height, for the sprite and for the circle it is tested
		// against alike.
		int itemRadius = ( ResourceManager.instance().image( item.frame, 0 ).getHeight() ) / 2;

		return circleOverlap( x, y, radius, item.x, item.y, itemRadius );
	}

	/**
	 * Returns true if the two circles overlap
	 */
	private static boolean circleOverlap( int x, int y, int radius, int x2, int y2, int radius2 ) {
		int dx = x - x2;
		int dy = y - y2;
		int reach = radius + radius2;

		return ( dx * dx ) + ( dy * dy ) < reach * reach;
	}

	/**
	 * Adds the given sprite to the end of the given array if there is room
	 */
	private int addSprite( Sprite item, Sprite[] array, int count ) {
		// When the array already holds MAX_BUBBLES, the sprite is dropped and count comes back
		// unchanged.
		if ( count < MAX_BUBBLES ) {
			array[ count ] = item;
			count++;
		}

		return count;
	}

	/**
	 * Removes an item from the given array and adjusts count appropriately
	 */
	private int removeSprite( int index, Sprite[] array, int count ) {
		if ( index < count ) {
			// Swap-with-last removal: order is not kept, and an index at or past count changes
			// nothing. Slots at or past count are never read.
			array[ index ] = array[ count - 1 ];
			count--;
		}

		return count;
	}

	/**
	 * Draws the characters, the bubbles and the cannon
	 */
	private static void drawBubbleStage( Graphics graphics ) {
		drawSpriteImage( graphics, leftCharacter, rightCharacter.frame );

		graphics.drawImage( ResourceManager.instance().image( 5 ), 3, ( canvas.getHeight() - 16 ) + 3, Graphics.TOP | Graphics.LEFT );

		// Draw falling bubbles
		drawSprites( graphics, bubbles, bubbleCount );

		// Draw dropped bubbles
		drawSprites( graphics, fallenBubbles, fallenCount );

		if ( !Engine.instance().isLanded() ) {
			cannon.draw( graphics );
		}
	}

	/**
	 * Draws the given sprites
	 */
	private static void drawSprites( Graphics graphics, Sprite array[], int count ) {
		for ( int at = 0; at < count; at++ ) {
			array[ at ].draw( graphics );
		}
	}

	private static void drawBar( Graphics graphics, int x, int y, int width, int height, int percent, boolean horizontal ) {
		graphics.setColor( 0xffffff );
		graphics.drawRect( x - ( width / 2 ), y, width, height );

		graphics.setColor( 0x000000 );
		graphics.drawLine( ( ( x - ( width / 2 ) ) + 2 ), ( y + height + 1 ), ( ( x + ( width / 2 ) ) + 1 ), ( y + height + 1 ) );
		graphics.drawLine( ( x + ( width / 2 ) ) + 1, ( y + height + 1 ), ( x + ( width / 2 ) + 1 ), ( y + 1 ) );

		// Draw bar background
		graphics.setColor( 0x9b9b9b );
		graphics.fillRect( ( ( x - ( width / 2 ) ) + 1 ), ( y + 1 ), ( width - 1 ), ( height - 1 ) );

		graphics.setColor( 0xc60000 );

		if ( horizontal ) {
			// With horizontal set the fill grows along the width: width 50 at 40 percent fills (48 *
			// 40) / 100 = 19 pixels.
			int leftWidth = ( ( width - 2 ) * percent ) / 100;
			graphics.fillRect( ( ( x - ( width / 2 ) ) + 1 ), ( y + 1 ), ( leftWidth ), ( height - 1 ) );
		} else {
			int leftHeight = ( ( height - 2 ) * percent ) / 100;
			graphics.fillRect( ( ( x - ( width / 2 ) ) + 1 ), ( y + ( height - leftHeight ) ), ( width - 1 ), leftHeight );
		}
	}

	/**
	 * Draws the given image below the sprite, then the sprite itself
	 */
	private static void drawSpriteImage( Graphics graphics, Sprite sprite, int image ) {
		graphics.drawImage( ResourceManager.instance().image( image, 0 ), sprite.x, sprite.y + 20, Graphics.HCENTER | Graphics.VCENTER );
		sprite.draw( graphics );
	}

	private static String labels[] = new String[ 6 ];
	private static Sprite buttons[] = new Sprite[ 6 ];
	private static int shuffleOrder[] = new int[ 6 ];
	private static int correctCount;
	private boolean dirty;
	private static int mistakesUnused;
	private static int hintIcon;

	/**
	 * Draws the shuffled tiles and the buttons
	 */
	private static void drawTiles( Graphics graphics ) {
		drawBackground( graphics, ResourceManager.instance().background( 0 ), true );

		graphics.drawImage( ResourceManager.instance().image( 5 ), 3, ( canvas.getHeight() - 16 ) + 3, Graphics.TOP | Graphics.LEFT );

		for ( int i = 0; i < shuffleOrder.length; i++ ) {
			int x = buttons[ shuffleOrder[ i ] ].x;
			int y = buttons[ shuffleOrder[ i ] ].y;
			int image = ( i < correctCount ) ? 30 : 29;

			graphics.drawImage( ResourceManager.instance().image( image, 0 ), x - 8, y + 0, Graphics.HCENTER | Graphics.VCENTER );
			graphics.drawImage( ResourceManager.instance().image( 31, shuffleOrder[ i ] ), x - 14, y - 5, Graphics.HCENTER | Graphics.VCENTER );

			int offset = 38;
			if ( stage == STAGE_DICTIONARY2 ) {
				offset = 37;
			}
			graphics.drawImage( ResourceManager.instance().image( offset, shuffleOrder[ i ] ), x + 0, y + 17, Graphics.HCENTER | Graphics.VCENTER );
		}

		for ( int i = 0; i < buttons.length; i++ ) {
			buttons[ i ].draw( graphics );
		}
	}

	/**
	 * Rejection sampling: each slot gets an index not yet used, so the array ends up a permutation
	 * of 0 to size - 1.
	 */
	private void shuffle( int array[], int size ) {
		boolean isIn[] = new boolean[ size ];
		int i = 0;
		int randomIndex = 0;

		for ( i = 0; i < size; i++ ) {
			isIn[ i ] = false;
		}

		for ( i = 0; i < size; i++ ) {
			do {
				randomIndex = randomInt( 0, size - 1 );
			} while ( isIn[ randomIndex ] );

			array[ i ] = randomIndex;
			isIn[ randomIndex ] = true;
		}
	}

	private void layoutButtons( Sprite buttons[], String[] labels, int startFrame ) {
		int space = 40;
		int margin = 25;
		int btIdx = 0;
		int i = 0;
		int x = margin;
		int y = 19;

		// Top buttons
		for ( i = 0; i < 3; i++ ) {
			// Two rows of three: x 25, 65, 105 at y 19 and 62, frames startFrame to startFrame +
			// 5.
			this.buttons[ btIdx ] = new Sprite();
			this.buttons[ btIdx ].place( x, y, startFrame + btIdx, 0 );

			x += space;
			btIdx++;
		}

		// Bottom buttons
		x = margin;
		y = 62;
		for ( i = 0; i < 3; i++ ) {
			this.buttons[ btIdx ] = new Sprite();
			this.buttons[ btIdx ].place( x, y, startFrame + btIdx, 0 );

			x += space;
			btIdx++;
		}
	}

	/**
	 * Maps the pressed key to an answer
	 */
	private void handleTileInput() {
		switch ( canvas.key ) {
		case 0:
			recordAnswer( 5 );
			break;

		case 1:
			recordAnswer( 1 );
			break;

		case 2:
			recordAnswer( 3 );
			break;

		case 4:
			recordAnswer( 4 );
			break;

		case 10:
			recordAnswer( 0 );
			break;

		case 11:
			recordAnswer( 2 );
			break;

		case 12:
		case 14:
			midlet.pauseApp();
			break;

		default:
			break;
		}

		canvas.consume();
	}

	private void recordAnswer( int i ) {
		int correctIndex = 0;
		// Already answered; don't do anything
		for ( correctIndex = 0; correctIndex < correctCount; correctIndex++ ) {
			if ( shuffleOrder[ correctIndex ] == i ) {
				return;
			}
		}

		// Tiles must be picked in shuffleOrder sequence. After all six are correct, the loop above
		// returns for every index 0 to 5, so this read never goes past the end.
		if ( shuffleOrder[ correctCount ] == i ) {
			// The guess is correct, move along
			correctCount++;

			if ( correctCount == shuffleOrder.length ) {
				// Won!
				stageComplete = true;
			}

		} else {
			// Reset correct guesses and add to total mistake count
			correctCount = 0;
			mistakes++;
		}
		dirty = true;

	}

	/**
	 * Phases: 0 selects; 1 launches and waits in 5; 6 slides the characters; index 2 goes on
	 * through 2 and 3, the others count down moves in 7; 8 leaves for the next stage's dialog.
	 */
	private void updatePhase() {
		// Move everyone that needs moving
		Engine.instance().update();

		switch ( phase ) {
		case 0:
			updateMenuSelection();
			break;

		case PHASE_STEP:
			Engine.instance().moveSprite( menuIcon, false );
			Engine.instance().launch( cannon, cannon.x, cannon.y, ResourceManager.cannonDistances[ selectedIndex ], MAP_CANNON_FALL );

			phase = 5;
			break;

		case PHASE_SHOOT:
			Engine.instance().launch( menuTarget, menuTarget.x, menuTarget.y, 300, 3 );

			// Move the cannon off screen
			cannon.x = 1000;
			phase = 3;
			break;

		case 3:
			if ( Engine.instance().isLanded() ) {
				phase = 8;
			}
			break;

		case 5:
			if ( Engine.instance().isLanded() ) {
				phase = 6;
			}
			break;

		case 6:
			Engine.instance().clear();

			if ( ( selectedIndex == 1 ) || ( selectedIndex == 2 ) ) {
				leftCharacter.setFrame( 76 );
				Engine.instance().slideSprite( leftCharacter, 180 );
			}
			if ( ( selectedIndex == 0 ) || ( selectedIndex == 2 ) ) {
				rightCharacter.setFrame( 76 );
				Engine.instance().slideSprite( rightCharacter, 180 );
			}

			if ( selectedIndex == 2 ) {
				phase = PHASE_SHOOT;
				break;
			}

			phase = 7;
			break;

		case 7:
			if ( Engine.instance().isIdle() ) {
				movesLeft--;
				if ( movesLeft == 0 ) {
					phase = 8;
					break;
				}

				Engine.instance().aimAt( cannon.x - 10, cannon.y );
			}
			break;

		case 8:
			// Move to next stage
			stage++;
			state = DIALOG;
			return;

		default:
			break;
		}

		repaintNow();
	}

	private void updateMenuSelection() {
		switch ( canvas.key ) {
		case 0:
			selectedIndex = ( selectedIndex + 1 ) % 3;
			break;

		case 2:
			// Adding 3 before subtracting keeps the result non-negative: 0 steps back to 2.
			selectedIndex = ( 3 + selectedIndex - 1 ) % 3;
			break;

		case 4:
			phase = PHASE_STEP;
			break;

		default:
			break;
		}

		canvas.consume();
	}

	/**
	 * Updates the game state of the given stage
	 */
	private void updateState( int current ) {
		switch ( current ) {
		case STAGE_TEMPTING:
		case STAGE_BUBBLEGRAB1:
		case STAGE_INCUBATOR:
		case STAGE_BUBBLEGRAB2:
			break;

		case STAGE_DICTIONARY1:
		case STAGE_DICTIONARY2:
			handleTileInput();

			if ( dirty ) {
				repaintNow();

				dirty = false;
			}

			if ( stageComplete ) {
				endStage();
				return;
			}
			return;

		case STAGE_MATH:
		case STAGE_SYNONYMS:
			// In these stages timeLeft holds the time of the last blink toggle, not a countdown;
			// setupStage seeds it with now, so the meter blinks every 500 ms.
			if ( System.currentTimeMillis() - timeLeft >= 500L ) {
				blinkOn = !blinkOn;
				timeLeft = System.currentTimeMillis();
			}
			break;

		case STAGE_MAP:
			updatePhase();
			return;

		default:
			return;
		}

		updateGame();
	}

	private static void drawPlaying( Graphics graphics ) {
		drawBackground( graphics, ResourceManager.instance().background( 1 ), false );
		drawBubbleStage( graphics );

		switch ( stage ) {
		case STAGE_TEMPTING:
		case STAGE_BUBBLEGRAB2:
			drawBar( graphics, 30, 5, 50, 6, power, true );
			return;

		case STAGE_BUBBLEGRAB1:
			drawBar( graphics, 30, 5, 50, 6, power, true );
			return;

		case STAGE_MATH:
		case STAGE_SYNONYMS:
			drawPowerMeter( graphics );
			break;

		default:
			break;
		}
	}

	/**
	 * Draws the tiles, the progress bar, the mistake count and the hint icon
	 */
	private static void drawStageHud( Graphics graphics ) {
		String msg = ResourceManager.loadString( 17 ) + String.valueOf( mistakes );

		drawTiles( graphics );

		// Draw the progress bar...
		drawBar( graphics, canvas.getWidth() / 2, ( canvas.getHeight() - 25 ), 60, 6, ( ( correctCount * 100 ) / shuffleOrder.length ), true );
		TextRenderer.drawText( graphics, msg, ( canvas.getWidth() / 2 ), ( canvas.getHeight() - 25 ) - 10,
				Graphics.HCENTER | Graphics.VCENTER );

		graphics.drawImage( ResourceManager.instance().image( hintIcon, 0 ), 20, canvas.getHeight() - 30, Graphics.HCENTER | Graphics.VCENTER );
	}

	/**
	 * Draws the stage with the timer
	 */
	private static void drawTimedStage( Graphics graphics ) {
		drawBackground( graphics, ResourceManager.instance().background( 1 ), false );
		drawBubbleStage( graphics );

		// Draw timer
		TextRenderer.drawText( graphics, String.valueOf( timeLeft / 60000L ) + ":" + String.valueOf( ( timeLeft / 1000L ) % 60L ), 5, 5,
				Graphics.TOP | Graphics.LEFT );
	}

	private static void drawMap( Graphics graphics ) {
		drawBackground( graphics, null, false );
		graphics.setColor( 0x76d1ff );
		graphics.fillRect( 0, 0, 128, 70 );

		graphics.setColor( 0x245601 );
		graphics.fillRect( 0, 70, 128, 43 );

		graphics.drawImage( ResourceManager.instance().image( 71, 0 ), 40, 15, Graphics.HCENTER | Graphics.VCENTER );
		graphics.drawImage( ResourceManager.instance().image( 71, 0 ), 80, 35, Graphics.HCENTER | Graphics.VCENTER );
		graphics.drawImage( ResourceManager.instance().image( 72, 0 ), 100, 25, Graphics.HCENTER | Graphics.VCENTER );

		menuTarget.draw( graphics );
		if ( phase == 0 ) {
			int selectedX = 0;
			int selectedY = 0;

			switch ( selectedIndex ) {
			case 0:
				selectedX = 15;
				selectedY = 60;
				break;

			case 1:
				selectedX = 53;
				selectedY = 60;
				break;

			case 2:
				selectedX = 100;
				selectedY = 60;
				break;

			default:
				break;
			}

			// Mark the current selection
			graphics.drawImage( ResourceManager.instance().image( 74, 0 ), ( selectedX + 0 ), ( selectedY + 33 ),
					Graphics.HCENTER | Graphics.VCENTER );
			graphics.drawImage( ResourceManager.instance().image( 2 ), ( selectedX + 0 ), ( selectedY - 30 ),
					Graphics.HCENTER | Graphics.VCENTER );
		}

		drawSpriteImage( graphics, leftCharacter, 7 );

		drawSpriteImage( graphics, rightCharacter, 7 );

		drawSpriteImage( graphics, cannon, menuIcon.frame );

		if ( phase == 0 ) {
			graphics.drawImage( ResourceManager.instance().image( 39, 0 ), 15, 43, Graphics.HCENTER | Graphics.VCENTER );
			graphics.drawImage( ResourceManager.instance().image( 44, 0 ), 53, 43, Graphics.HCENTER | Graphics.VCENTER );
			graphics.drawImage( ResourceManager.instance().image( 73, 0 ), 100, 43, Graphics.HCENTER | Graphics.VCENTER );
		}

		// Draw everything else on top!
		Engine.instance().render( graphics );
	}

	/**
	 * Draws the segmented power meter; the segment at the current level blinks
	 */
	private static void drawPowerMeter( Graphics graphics ) {
		int x = 0, y = 0;

		int level = power / 19;

		// 100 / 19 is only 5, so the bump to 6 is what fills the top segment at full power.
		if ( power == 100 ) {
			level++;
		}

		int image;
		// Segment k is empty while level is below k, blinks while level equals k, and is full once
		// level passes k. Power 40 gives level 2: segments 0 and 1 full, 2 blinking, the rest
		// empty.
		if ( level <= 0 && ( level != 0 || !blinkOn ) ) {
			image = 58;
		} else {
			image = 52;
		}
		graphics.drawImage( ResourceManager.instance().image( image, 0 ), 10, 74, Graphics.HCENTER | Graphics.VCENTER );

		if ( level <= 1 && ( level != 1 || !blinkOn ) ) {
			image = 59;
		} else {
			image = 53;
		}
		graphics.drawImage( ResourceManager.instance().image( image, 0 ), 30, 74, Graphics.HCENTER | Graphics.VCENTER );

		x = 20;
		y = 74;

		y -= 3 + ResourceManager.instance().image( 52, 0 ).getHeight();
		for ( int i = 54; i <= 57; i++ ) {
			// Empty images are 6 frames after the full ones
			if ( level <= i - 52 && ( level != i - 52 || !blinkOn ) ) {
				image = 58 + i - 52;
			} else {
				image = i;
			}
			graphics.drawImage( ResourceManager.instance().image( image, 0 ), x, y, Graphics.HCENTER | Graphics.VCENTER );
			y -= ResourceManager.instance().image( image, 0 ).getHeight();
			y -= 3;
		}
	}

	/**
	 * Shows the scrollable intro text of the given level and loads its
	 * resources; waits for the fire key
	 */
	private void runDialog( int level )
	{
		ResourceManager.instance().loadStage( level );

		String firstText = ResourceManager.loadString( 30 + ( 2 * level ) );
		lineBuffer = TextRenderer.wrap( firstText, 85, 101 );

		// A level's text is two strings, 30 + 2 * level and the one after it; level 2 reads 34 and
		// 35.
		String secondText = ResourceManager.loadString( 30 + ( 2 * level ) + 1 );
		String[] secondLines = TextRenderer.wrap( secondText, 85, 101 );

		// Join both texts into the buffer
		String lines[] = new String[ secondLines.length + lineBuffer.length ];
		for ( int i = 0; i < lineBuffer.length; i++ ) {
			lines[ i ] = lineBuffer[ i ];
		}
		for ( int i = lineBuffer.length; i < lineBuffer.length
				+ secondLines.length; i++ ) {
			lines[ i ] = secondLines[ i - lineBuffer.length ];
		}
		lineBuffer = lines;

		// The scroll position.
		scrollTop = 0;
		// Max number of lines to show at once.
		visibleLines = 8;
		// Actual number of lines to show
		lineCount = lineBuffer.length;
		// Do not scroll up yet.
		canScrollUp = false;
		// Wait for loading.
		canScrollDown = false;
		// Do not show the hint yet.
		showHint = false;

		// Keys pressed before the dialog appears are cleared, so they do not act on it.
		GameCanvas.clearKeys();
		repaintNow();

		// Now, load the resources for the level
		if ( stage < 9 ) {
			// busy brackets the loading call.
			canvas.busy = true;
			ResourceManager.instance().loadLevel( level );
			canvas.busy = false;
		}

		showHint = true;
		// Scrolling down is offered only when more than the eight visible lines exist.
		if ( scrollTop + visibleLines < lineCount ) {
			canScrollDown = true;
		} else {
			canScrollDown = false;
		}
		repaintNow();
		canvas.consume();

		// Polls canvas.key until the fire key (4) leaves the dialog; the run loop does not tick
		// while this waits.
		while ( true ) {
			switch ( canvas.key ) {
			case 1:
				if ( canScrollUp ) {
					scrollTop--;

					if ( scrollTop == 0 ) {
						canScrollUp = false;
					}

					if ( scrollTop + visibleLines < lineCount ) {
						canScrollDown = true;
					}
				}
				canvas.consume();
				repaintNow();
				break;

			case 3:
				if ( canScrollDown ) {
					scrollTop++;

					if ( scrollTop > 0 ) {
						canScrollUp = true;
					}

					// The last position shows the final line at the bottom: 12 lines with 8
					// visible stop at scrollTop 4.
					if ( scrollTop + visibleLines == lineCount ) {
						canScrollDown = false;
					}
				}
				canvas.consume();
				repaintNow();
				break;

			case 4:
				System.out.println( "level=" + stage );

				// Levels 0 to 8 go to setup; any later stage ends the game and hands control back
				// to the host.
				if ( stage < 9 ) {
					state = SETUP;
					return;
				}

				host.setLevel( 0 );
				running = false;
				ResourceManager.instance().clearCache();
				System.gc();
				ResourceManager.instance().loadDialogs( true );
				canvas.busy = false;

				host.finish();
				return;

			default:
				break;
			}

			Thread.yield();
		}
	}

	/**
	 * Draws the background image and the bottom panel
	 */
	public static final void drawBackground( Graphics g, Image background, boolean gradBlue )
	{
		if ( background != null )
		{
			g.drawImage( background, 0, 0, Graphics.TOP | Graphics.LEFT );
		}

		if ( gradBlue )
		{
			g.drawImage( ResourceManager.instance().image( 1 ), 0, 113, Graphics.TOP | Graphics.LEFT );
			return;
		}

		g.setColor( 0xa7a7a7 );
		// The bottom panel covers y 113 to 127.
		g.fillRect( 0, 113, 128, 15 );
	}

	private static void drawDialog( Graphics g )
	{
		drawBackground( g, ResourceManager.instance().image( 6 ), true );

		// Draw the title
		TextRenderer.drawText( g, ResourceManager.loadString( 20 + stage ),
				canvas.getWidth() / 2, 6, Graphics.HCENTER | Graphics.VCENTER );

		// Draw the scroll arrows
		if ( canScrollUp )
		{
			g.drawImage( ResourceManager.instance().image( 3 ),
					canvas.getWidth() / 2 + 0, 16, Graphics.HCENTER | Graphics.VCENTER );
		}
		if ( canScrollDown )
		{
			g.drawImage( ResourceManager.instance().image( 2 ),
					canvas.getWidth() / 2 + 0, canvas.getHeight() - 30,
					Graphics.HCENTER | Graphics.VCENTER );
		}

		// Render the current scroll buffer
		for ( int line = scrollTop; line < scrollTop + visibleLines
				&& line < lineCount; line++ )
		{
			TextRenderer.drawText( g, lineBuffer[ line ],
					canvas.getWidth() / 2 + 10, 30 + ( line - scrollTop ) * 8,
					Graphics.HCENTER | Graphics.VCENTER );
		}

		g.drawImage( ResourceManager.instance().stageImage(), 15, 25, Graphics.HCENTER | Graphics.VCENTER );

		// Draw the continue hint, if applicable
		if ( showHint ) {
			TextRenderer.drawText( g, ResourceManager.loadString( 16 ),
					canvas.getWidth() / 2, canvas.getHeight() - 20, Graphics.HCENTER | Graphics.VCENTER,
					101 );
		}
	}

	public final static void paint( Graphics g )
	{
		try
		{
			// Clears the whole canvas once after setup or resume; later frames draw over the
			// previous one.
			if ( needsFullClear )
			{
				canvas.clear( g, 0x511f02 );

				needsFullClear = false;
			}

			// Draw the screen of the current state
			switch ( state )
			{
			case DIALOG:
				drawDialog( g );
				break;

			case GAMEPLAY:
				switch ( stage )
				{
				case STAGE_TEMPTING:
				case STAGE_BUBBLEGRAB1:
				case STAGE_MATH:
				case STAGE_SYNONYMS:
				case STAGE_BUBBLEGRAB2:
					drawPlaying( g );
					break;

				case STAGE_DICTIONARY1:
				case STAGE_DICTIONARY2:
					drawStageHud( g );
					break;

				case STAGE_INCUBATOR:
					drawTimedStage( g );
					break;

				case STAGE_MAP:
					drawMap( g );
					break;

				default:
					break;
				}
				break;

			case DIALOG_INFO: // won/lost before the next stage starts
				drawMessage( g );
				break;

			default:
				break;
			}
		} catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Draws a player "win" or "lose" message
	 */
	private static void drawMessage( Graphics g )
	{
		String msg = ( failed ) ? ResourceManager.loadString( 19 ) : ResourceManager.loadString( 18 );

		int width = TextRenderer.measure( msg, 101 );
		int height = TextRenderer.lineHeight( 101 );

		g.setColor( 0x092161 );
		// The box is the text width plus 2 pixels on each side, centered horizontally.
		g.fillRoundRect( ( canvas.getWidth() / 2 ) - ( width / 2 ) - 2,
				canvas.getHeight() / 2 - 30, width + 4, 30, 20, 20 );

		TextRenderer.drawText( g, msg, canvas.getWidth() / 2,
				canvas.getHeight() / 2 - 15, Graphics.HCENTER | Graphics.VCENTER );
	}

	/**
	 * Repaints the given canvas and waits for the painting to finish
	 */
	public final static void repaintCanvas( GameCanvas canvas, Thread thr )
	{
		// Paint the screen
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Repaints the game canvas
	 */
	public final static void repaintNow()
	{
		repaintCanvas( canvas, instance );
	}

	/**
	 * Draws one or more lines of text centered on the screen
	 */
	public final static void drawLines( Graphics g, String lines[] )
	{
		int lineHeight = TextRenderer.lineHeight( 101 );

		for ( int i = 0; i < lines.length; i++ )
		{
			// Centers the block on y 44: 3 lines of height 10 start at 39, then 50 and 61.
			TextRenderer.drawText( g, lines[ i ], 64,
					64 - ( ( lines.length / 2 ) * lineHeight ) + ( i * ( lineHeight + 1 ) ) + ( lineHeight / 2 ) - 20,
					Graphics.HCENTER | Graphics.VCENTER );
		}
	}

	public final void shutdown()
	{
		// Cleared first so the loop stops updating before resources are released.
		running = false;
		long time1 = System.currentTimeMillis();

		// Release the sounds and free the resources
		canvas.busy = true;
		if ( soundOn )
		{
			ResourceManager.instance().stopMusic();
		}
		ResourceManager.instance().clearCache();
		System.gc();
		ResourceManager.instance().loadDialogs( true );
		canvas.busy = false;

		// Keys pressed before the shutdown are cleared.
		GameCanvas.clearKeys();

		notifyPaused();
	}

	/**
	 * Shows the win/lose message, then goes on to the dialog of the next stage
	 * (or the same stage if the player lost)
	 */
	private void endStage()
	{
		// Set before repaintNow so paint draws the win/lose message for the delay below.
		state = DIALOG_INFO;
		stageComplete = false;

		if ( soundOn )
		{
			if ( failed )
			{
				ResourceManager.instance().playSound( 3 );
			}
			else
			{
				ResourceManager.instance().playSound( 2 );
			}
		}

		repaintNow();

		// Delay one second, to show the message
		try
		{
			sleep( LOSE_DELAY );
		}
		catch ( Exception ex )
		{
			// Not serious
		}
		canvas.consume();

		ResourceManager.instance().clearCache();

		// Winning the last stage (8) moves stage to 9, whose dialog skips level loading and ends
		// the game on fire. Stage 9 or above with a win leaves state at DIALOG_INFO.
		if ( stage < 9 || failed )
		{
			// Go to the next stage if we didn't lose
			if ( !failed )
			{
				stage++;
			}

			host.setLevel( stage );

			state = DIALOG;
		}
		// Cleared last because drawMessage and the stage decision above both read it.
		failed = false;
	}

	/**
	 * Notifies the host that the game was paused
	 */
	private void notifyPaused()
	{
		host.onPause();
	}

	/**
	 * Sets the level to be opened when the next run loop starts
	 */
	public final void setLevel( int level )
	{
		stage = level;
	}

	/**
	 * Draws the loading screen
	 */
	public final static void drawLoading( Graphics g, int progress, int total )
	{
		TextRenderer.drawText( g, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", canvas.getWidth() / 2,
				canvas.getHeight() - 10 - 6 - 4,
				Graphics.HCENTER | Graphics.VCENTER );

		// total must not be 0, or the integer division throws ArithmeticException.
		drawBar( g, canvas.getWidth() / 2, canvas.getHeight() - 10, 72,
				6, progress * 100 / total, true );
	}

	public final void resume()
	{
		canvas.setHost( null );
		needsFullClear = true;

		canvas.consume();

		// Start the thread if necessary
		if ( !isAlive() )
		{
			// The first resume starts the thread at the dialog; later ones only reload the current
			// level.
			state = DIALOG;
			start();
		}
		else
		{
			canvas.busy = true;
			ResourceManager.instance().loadLevel( stage );
			canvas.busy = false;

			repaintNow();
		}
		// Set last, so the loop resumes only after the level is reloaded.
		running = true;
	}
}
