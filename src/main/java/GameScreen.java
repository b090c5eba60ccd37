/*
 * Runs a sliding-tile merge game on the four-by-four `game.tiles` grid owned by `GameCanvas`. It
 * also handles touches on the menu, play and end screens and draws the play board with its end
 * overlay. `handleTouch` maps each press, move and release to `game.cursor` and, on release,
 * changes the shared `Constants.STATES`. During play, a swipe sets `game.swipeDirection` and
 * zeroes `moveCount`. `paint` then calls `slideTiles` once per frame to shift, merge, spawn and
 * test for a win, until the state becomes 8 or 11. Positions use a unit space from -1 to 1 with y
 * pointing up, and `unitToPixelX`/`unitToPixelY` convert it to pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen 
{
	/**
	 * Canvas holding the board, images, scores, cursor and swipe state; every method here reads or
	 * writes its fields.
	 */
	GameCanvas game;
	
	/**
	 * `paint` reads this modulo 60 to slide the tutorial hand.
	 */
	int frame = 0;
	float titleOffset = -2;
	/**
	 * Main-menu button rows are hit-tested at y positions offset by this; each exit from a menu
	 * screen resets it to 2 and `titleOffset` to -2.
	 */
	float buttonOffset = 2;
	
	/**
	 * Move phase: 0 to 2 means slide passes remain, 3 triggers the merge scan or the settle step,
	 * and 4 means idle until the next swipe zeroes it; a merge sets it back to 0 for another three
	 * passes.
	 */
	int moveCount = 0;
	
	private int newRow = 0;
	private int newCol = 0;
    /**
     * Set to 0.1 on a spawn, then multiplied by 1.9 each frame while below 1: 0.1, 0.19, 0.361,
     * 0.686, 1.303, so four frames.
     */
    private float spawnAnim = 2.0f;
	/**
	 * Incremented whenever an empty cell is picked, even if nothing spawns; its parity chooses a 2
	 * or a 4.
	 */
	private int spawnCount;
	
	private float pulse = 5.0f;
	/**
	 * Stars shown on the end overlay are `bonusCount` + 1, capped at three.
	 */
	float bonusCount = 0;
	
	/**
	 * Press position in centred units, where -1..1 spans the screen and y points up; swipe checks
	 * measure from here.
	 */
	private float touchStartX;
	private float touchStartY;
	
	/**
	 * Cleared on each accepted swipe and set by any slide step or merge; a tile spawns only when
	 * it is true, so a swipe that changes nothing adds no tile.
	 */
	boolean dirty = false;

	GameScreen(GameCanvas game)
	{
		this.game = game;
	}
	
	private boolean checkPadTouch(int actionType, int pixelX, int pixelY)
	{
		isPointInRect(-0.7f, 0, 0.2f, 0.2f, pixelToCenteredX(pixelX), pixelToCenteredY(pixelY), 0.1f);
		isPointInRect(0.7f, 0, 0.2f, 0.2f, pixelToCenteredX(pixelX), pixelToCenteredY(pixelY), 0.1f);
		isPointInRect(-0.0f, -0.7f, 0.2f, 0.2f, pixelToCenteredX(pixelX), pixelToCenteredY(pixelY), 0.1f);
		isPointInRect(0.0f, 0.7f, 0.2f, 0.2f, pixelToCenteredX(pixelX), pixelToCenteredY(pixelY), 0.1f);
		return true;
	}
	
	private static float pixelToUnitX(int pixelWidth)
	{
		return pixelWidth / Constants.SCREEN_WIDTH * 2.0f;
	}
	

	/**
	 * Centres the image on a unit-space point, e.g. (0, 0) lands at the screen centre and (-1, 1)
	 * at the top-left pixel.
	 */
	final void drawImageAt(Graphics g, Image img, float x, float y)
	{
		g.drawImage(img, unitToPixelX(x), unitToPixelY(y), Graphics.HCENTER | Graphics.VCENTER);
	}


	// actionType: 0 = pressed, 1 = swipe check, 2 = released
	public final boolean handleTouch(int actionType, int pixelX, int pixelY)
	{
		// On every event each screen recomputes `game.cursor` from the current touch point, so the
		// button under the finger at release decides the action; the method always returns true.
		switch( Constants.STATES )
		{
		// Main menu
		case 1:
		{
			// The cursor is cleared first, and each later hit test that matches overwrites it, so
			// overlapping areas go to the last test.
			game.cursor = 0;

			for( int i = 0; i < 4; i ++ )
			{
				// Hit tests here run in pixels: the centre goes through `unitToPixelX`/`Y`, half
				// sizes come from the image, and a 5-pixel margin is added. With `buttonOffset` 0
				// the rows sit at y -0.1, -0.32, -0.54 and -0.76.
				if(isPointInRect(unitToPixelX(0.0f), unitToPixelY(buttonOffset - 0.1f - i * 0.22f ), game.playButton.getWidth() * 0.5f, game.playButton.getHeight() * 0.5f, pixelX, pixelY, 5.0f))
				{
					game.cursor = i + 1;
				}
			}
			if(isPointInRect(unitToPixelX(-0.78f), unitToPixelY(buttonOffset - 0.90f), game.controlIcon.getWidth() * 0.5f, game.controlIcon.getHeight() * 0.5f, pixelX, pixelY, 5.0f))
			{
				game.cursor = 7;
			}
			if(isPointInRect(unitToPixelX(0.78f), unitToPixelY(buttonOffset - 0.90f), game.controlIcon.getWidth() * 0.5f, game.controlIcon.getHeight() * 0.5f, pixelX, pixelY, 5.0f))
			{
				game.cursor = 8;
			}
			// Only a release acts; press and move merely update the highlighted cursor.
			if( actionType == 2 )
			{
				switch( game.cursor )
				{
				case 1:
					game.reloadGame();
					Constants.STATES = 3;
					break;
				case 2:
					Constants.STATES = 7;
					break;
				case 3:
					Constants.STATES = 16;
					break;
				case 4:
					game.exitApp();
					break;
				case 7:
					Constants.STATES = 4;
					break;
				case 8:
					// Clearing the cursor here makes the check below skip the offset reset, so
					// toggling sound keeps the menu where it is.
					Constants.SOUND = !Constants.SOUND;
					game.cursor = 0;
					break;
				}
				
				// Any action that leaves the menu resets the offsets to their start values and
				// clears the cursor.
				if(game.cursor != 0)
				{
					titleOffset = -2;
					buttonOffset = 2;
					game.cursor = 0;
				}
			}
			break;
		}
		//--------------------------------------------
		// Playing
		case 3:
		{
			// Clearing `swipeDirection` on press allows exactly one swipe per touch gesture.
			if( actionType == 0 )
			{
				touchStartX = pixelToCenteredX(pixelX);
				touchStartY = pixelToCenteredY(pixelY);

				game.swipeDirection = 0;
				// A press on menu or restart sets a nonzero cursor, which blocks swipe detection
				// until release clears it.
				if(isPointInRect(unitToPixelX(-0.72f), unitToPixelY(-0.9f), game.menuButton.getWidth()*0.4f,  game.menuButton.getHeight()*0.4f, pixelX, pixelY, 5.0f))
				{
					// Menu
					game.cursor = 1;
				}
				if(isPointInRect(unitToPixelX(0.72f), unitToPixelY(-0.9f), game.menuButton.getWidth()*0.4f,  game.menuButton.getHeight()*0.4f, pixelX, pixelY, 5.0f))
				{
					// Restart
					game.cursor = 2;
				}
			}
			// The difference is start minus end, so positive `diffX` means the finger moved left
			// (1), negative means right (2), positive `diffY` means down (3) and negative means up
			// (4). The 0.1 threshold is 5% of the screen size, e.g. 12 pixels on a 240-pixel
			// width.
			if(1 == actionType)
			{
				if(game.swipeDirection == 0 && game.cursor == 0)
				{
					float touchEndX = pixelToCenteredX(pixelX);
					float touchEndY = pixelToCenteredY(pixelY);
					
					float diffX = touchStartX - touchEndX;
					float diffY = touchStartY - touchEndY;
					
					if(Math.abs(diffX) > Math.abs(diffY))
					{
						if(Math.abs(diffX) > 0.1f)
						{
							if(diffX > 0.1f)
							{
								// Tutorial gating by swipeCount: the first swipe must be left
								// (count 0). The second must be up, since direction 4 needs a
								// count above 0 and directions 2 and 3 need above 1. After that
								// every direction is allowed.
								if(game.swipeCount == 0 || game.swipeCount > 1)
								{
									game.swipeDirection = 1;
									game.swipeCount++;
								}
							}
							else
							{
								if(game.swipeCount > 1)
								{
									game.swipeCount++;
									game.swipeDirection = 2;
								}
							}
						}
					}
					else
					{
						if(Math.abs(diffY) > 0.1f)
						{
							if(diffY > 0.1f && game.swipeCount > 1)
							{
								game.swipeCount++;
								game.swipeDirection = 3;
							}
							else if(diffY < -0.1f && game.swipeCount > 0)
							{
								game.swipeDirection = 4;
								game.swipeCount++;
							}
						}
					}
					// `hasMoves` inspects the board before sliding; with no move left the state
					// becomes 8 and `paint` stops calling `slideTiles`. Otherwise `moveCount` 0
					// starts three slide passes.
					if( game.swipeDirection != 0 )
					{
						dirty = false;
						if( hasMoves() == false )
						{
							Constants.STATES = 8;
							game.playSound(2);
							game.playSound(4);
							
						} else {
							game.playSound(1);
						}
						moveCount = 0;
					}
				}
			}
			// The action fires only if the release is still over the same button that was pressed.
			if(2 == actionType)
			{
				switch(game.cursor)
				{
				case 1:
					if(isPointInRect(unitToPixelX(-0.72f), unitToPixelY(-0.9f), game.menuButton.getWidth()*0.4f,  game.menuButton.getHeight()*0.4f, pixelX, pixelY, 5.0f))
					{
						// Menu
						Constants.STATES = 1;
					}
					break;
				case 2:
					if(isPointInRect(unitToPixelX(0.72f), unitToPixelY(-0.9f), game.menuButton.getWidth()*0.4f,  game.menuButton.getHeight()*0.4f, pixelX, pixelY, 5.0f))
					{
						// Restart
						game.reloadGame();
					}
					break;
				}
				game.cursor = 0;
			}
			break;
		}
		//--------------------------------------------
		case 4:
		// States 4 and 9 share the back button (cursor 11) and five icons (cursors 6 to 10); the
		// four item rows exist only in state 4 because of the loop condition.
		case 9:
		{
			game.cursor = 0;
			if(isPointInRect(unitToPixelX(0.779f), unitToPixelY(-0.929f), game.playButton.getWidth()*0.5f, game.playButton.getHeight()*0.5f, pixelX, pixelY, 5.0f))
			{
				game.cursor = 11;
			}
			for( int i = 0; i < 4 && Constants.STATES == 4; i ++ )
			{
				if( isPointInRect(unitToPixelX(0.0f), unitToPixelY( 0.51f - i * 0.18f ), game.playButton.getWidth()*0.6f, game.playButton.getHeight()*0.4f, pixelX, pixelY, 5.0f))
				{
					game.cursor = 2 + i;
				}
			}

			for( int i = 0; i < 5; i ++ )
			{
				if( isPointInRect( unitToPixelX(-0.67f + i * 0.35f ), unitToPixelY(-0.5f ), game.socialIcons[0].getWidth()*0.5f, game.socialIcons[0].getHeight()*0.5f, pixelX, pixelY, 5.0f))
				{
					game.cursor = 6 + i;
				}
			}
			if( 2 == actionType )
			{
				// Cursors 2 to 5 map to `selectedItem` 0 to 3; e.g. cursor 4 gives item 2, which
				// `slideTiles` ties to the 2048 target.
				switch(game.cursor)
				{
				case 2:
				case 3:
				case 4:
				case 5:
					game.selectedItem = game.cursor - 2;
					break;
				case 6:
					Constants.STATES = 9;
					break;
				case 7:
					Constants.STATES = 7;
					break;
				case 8:
					game.openStore();
					break;
				case 9:
					game.openFacebook();
					break;
				case 10:
					game.openGooglePlus();
					break;
				case 11:
					Constants.STATES = 1;
					titleOffset = -2;
					buttonOffset = 2;
					break;
				}
				
				game.cursor = 0;
			}
			break;
		}
		//---------------------------------------------
		case 7:
		case 16:
		{
			// States 7 and 16 have only the back button.
			game.cursor = 0;
			if(isPointInRect(unitToPixelX(0.779f), unitToPixelY(-0.929f), game.backButton.getWidth()*0.5f, game.backButton.getHeight()*0.5f, pixelX, pixelY, 5.0f))
			{
				game.cursor = 1;
			}
			if( 2 == actionType )
			{
				switch(game.cursor)
				{
				case 1:
					// Back
					Constants.STATES = 1;
					titleOffset = -2;
					buttonOffset = 2;
					break;
				}
				game.cursor = 0;
			}
			break;
		}
		//--------------------------------------------
		// Game over / win
		case 8:
		case 11:
		{
			// Release on the end screens is ignored until `overTimer` passes 40, the same frame
			// count after which `paint` highlights the buttons; the cursor is cleared either way.
			game.cursor = 0;
			if(isPointInRect(unitToPixelX(-0.72f), unitToPixelY(-0.9f), game.menuButton.getWidth()*0.5f,  game.menuButton.getHeight()*0.5f, pixelX, pixelY, 5.0f))
			{
				// Menu
				game.cursor = 1;
			}
			if(isPointInRect(unitToPixelX(0.72f), unitToPixelY(-0.9f), game.menuButton.getWidth()*0.5f,  game.menuButton.getHeight()*0.5f, pixelX, pixelY, 5.0f))
			{
				// Restart
				game.cursor = 2;
			}
			if( actionType == 2 )
			{
				if(game.overTimer > 40)
				{
					switch(game.cursor)
					{
					case 1:
						// Menu
						Constants.STATES = 1;
						break;
					case 2:
						// Restart
						game.reloadGame();
						Constants.STATES = 3;
						break;
					}
					
				}
				
				game.cursor = 0;
			}
			break;
		}
		//---------------------------------------------
		default:
			break;
		}
		
	
		// A press over any button plays the click sound.
		if(0 == actionType && game.cursor != 0)
		{
			game.playSound(0);
		}
		checkPadTouch(actionType, pixelX, pixelY);
		return true;
	}

	private void addScore()
	{
		// Each merge adds a flat 10 points whatever the tile value, and a new best is saved at
		// once through `saveScore(best, 0)`.
		game.score += 10;
		if( game.score > game.bestScore )
		{
			game.bestScore = game.score;
			game.saveData.saveScore( game.bestScore, 0 );
		}
		dirty = true;
	}
	
	// Shifts tiles one step per frame in the swipe direction; merges after the third step
	private void slideTiles()
	{
		// One left pass scans j upward, so a run of tiles moves one cell per pass, e.g. [0,2,2,2]
		// becomes [2,2,2,0]; three passes carry any tile across four columns. The merge scan then
		// doubles the tile nearer the edge and zeroes its partner, and the `moveCount` reset
		// reruns the passes, e.g. [2,2,4,4] becomes [4,0,8,0] and then [4,8,0,0]. The hard-coded 3
		// assumes four columns.
		if( game.swipeDirection == 1 && moveCount < 3 )
		{
			for( int i = 0; i < game.tiles.length; i ++ )
			{
				for( int j = 0; j < game.tiles[i].length - 1; j ++ )
				{
					if( game.tiles[i][j].value == 0 && game.tiles[i][j + 1].value != 0 )
					{
						game.tiles[i][j].value = game.tiles[i][j + 1].value;
						game.tiles[i][j + 1].value = 0;
						dirty = true;
					}
				}
			}
			
			
			moveCount ++;
			
			if( moveCount == 3 )
			{
				for( int i = 0; i < game.tiles.length; i ++ )
				{
					for( int j = 0; j < 3; j ++ )
					{
						if( game.tiles[i][j].value == game.tiles[i][j + 1].value && game.tiles[i][j].merged == false && game.tiles[i][j+1].merged == false )
						{
							// Two empty cells also pass the equality test; skipping them keeps
							// empty pairs from scoring or restarting the passes.
							if( game.tiles[i][j].value == 0 )
							{
								continue;
							}
							game.tiles[i][j].setValue( game.tiles[i][j].value << 1, true );
							game.tiles[i][j + 1].setValue(0, true);
							moveCount = 0;
							addScore();
						}
					}
				}
			}
		}
			
		// Every direction stops once moveCount passes 3; the final block below raises it to 4 so
		// they stop after one round.
		if( game.swipeDirection == 2 && moveCount < 3 )
		{
			for( int i = 0; i < game.tiles.length; i ++ )
			{
				// The right pass mirrors the left one, scanning j downward so tiles move toward
				// the last column.
				for( int j = game.tiles[i].length - 1; j > 0; j -- )
				{
					if( game.tiles[i][j].value == 0 && game.tiles[i][j - 1].value != 0 )
					{
						game.tiles[i][j].value = game.tiles[i][j - 1].value;
						game.tiles[i][j - 1].value = 0;
						dirty = true;
					}
				}
			}
			
			
			moveCount ++;
			
			if( moveCount == 3 )
			{
				for( int i = 0; i < game.tiles.length; i ++ )
				{
					for( int j = game.tiles[i].length - 1; j > 0; j -- )
					{
						if( game.tiles[i][j].value == game.tiles[i][j - 1].value  && game.tiles[i][j].merged == false && game.tiles[i][j - 1].merged == false )
						{
							if( game.tiles[i][j].value == 0 )
							{
								continue;
							}
							game.tiles[i][j].setValue( game.tiles[i][j].value << 1, true );
							game.tiles[i][j - 1].setValue( 0, true );
							moveCount = 0;
							addScore();
						}
					}
				}
			}
		}
			
		if( game.swipeDirection == 3 && moveCount < 3 )
		{
			// The down pass moves tiles toward the last row, which `paint` draws lowest, scanning
			// rows from the bottom up.
			for( int i = game.tiles.length - 1; i > 0; i -- )
			{
				for( int j = 0; j < game.tiles[i].length; j ++ )
				{
					if( game.tiles[i][j].value == 0 && game.tiles[i - 1][j].value != 0 )
					{
						game.tiles[i][j].value = game.tiles[i - 1][j].value;
						game.tiles[i - 1][j].value = 0;
						dirty = true;
					}
				}
			}

			moveCount ++;
			
			if( moveCount == 3 )
			{
				for( int i = game.tiles.length - 1; i > 0; i -- )
				{
					for( int j = 0; j < game.tiles[i].length; j ++ )
					{
						if( game.tiles[i][j].value == game.tiles[i - 1][j].value && game.tiles[i][j].merged == false && game.tiles[i - 1][j].merged == false )
						{
							if( game.tiles[i][j].value == 0 )
							{
								continue;
							}
							game.tiles[i][j].setValue( game.tiles[i][j].value << 1, true );
							game.tiles[i - 1][j].setValue( 0, true );
							moveCount = 0;
							addScore();
						}
					}
				}
			}
		}
		
	
		if( game.swipeDirection == 4 && moveCount < 3 )
		{
		
			// The up pass moves tiles toward row 0, the top row on screen.
			for( int i = 0; i < game.tiles.length - 1; i ++ )
			{
				for( int j = 0; j < game.tiles[i].length; j ++ )
				{
					if( game.tiles[i][j].value == 0 && game.tiles[i + 1][j].value != 0 )
					{
						game.tiles[i][j].value = game.tiles[i + 1][j].value;
						game.tiles[i + 1][j].value = 0;
						dirty = true;
					}
				}
			}		
			

			moveCount ++;
			
			if( moveCount == 3 )
			{
			
				for( int i = 0; i < game.tiles.length - 1; i ++ )
				{
					for( int j = 0; j < game.tiles[i].length; j ++ )
					{
						if( game.tiles[i][j].value == game.tiles[i + 1][j].value  && game.tiles[i][j].merged == false && game.tiles[i + 1][j].merged == false )
						{
							if( game.tiles[i][j].value == 0 )
							{
								continue;
							}
							game.tiles[i][j].setValue( game.tiles[i][j].value << 1, true );
							game.tiles[i + 1][j].setValue( 0, true );
							moveCount = 0;
							addScore();
						}
					}
				}
			}
		}
		
		// This is reached only when the last merge scan found nothing, since any merge would have
		// set `moveCount` to 0.
		if( moveCount == 3 )
		{
			
			moveCount ++;
			int zeroCount = 0;
			for( int i = 0; i < game.tiles.length; i ++ )
			{
				for( int j = 0; j < game.tiles[i].length; j ++ )
				{
					// maxTile keeps the largest tile value seen; it drives the progress bar, the
					// end-screen number and the win check.
					if( game.maxTile < game.tiles[i][j].value )
					{
						game.maxTile = game.tiles[i][j].value; 
					}
					game.tiles[i][j].merged = false;
					// count empty cells
					if( game.tiles[i][j].value == 0 ) zeroCount ++;
				}
			}
			if( zeroCount > 0 )
			{
				// The choice indexes the empty cells in row-major order; e.g. with five empty
				// cells, choice 2 picks the third.
				int choice = Constants.random.nextInt( zeroCount );

				int indexCount = 0;
				for( int i = 0; i < game.tiles.length; i ++ )
				{
					for( int j = 0; j < game.tiles[i].length; j ++ )
					{
						if( game.tiles[i][j].value == 0 )
						{
							if( choice == indexCount )
							{
								spawnCount ++; 
								if( dirty == true )
								{
									// After the first tutorial swipe, a fixed 4 is placed at row
									// 0, column 0 instead of in the chosen cell.
									if( game.swipeCount == 1)
									{
										newCol = 0;
										newRow = 0;
										game.tiles[newRow][newCol].value = 4;
										spawnAnim = 0.1f;
									} else {
										// An odd `spawnCount` gives a 4 and an even one gives a 2.
										game.tiles[i][j].value = (spawnCount % 2 == 0) ? 2 : 4;
										newRow = i;
										newCol = j;
										spawnAnim = 0.1f;
									}
								}
								// Setting i to 4 ends the outer loop as well, which assumes four
								// rows.
								i = 4;
								break;
							}
							indexCount ++;
						}
					}
				}
			}
			// A win needs an exact match with the target of the selected item; item 3 has no
			// target. State 11 also stops `paint` from calling `slideTiles`.
			if( (game.maxTile == 512 && game.selectedItem == 0 ) || ( game.maxTile == 1024 && game.selectedItem == 1) || (game.maxTile == 2048 && game.selectedItem == 2) )
			{
				Constants.STATES = 11;
				game.playSound(3);
			}
		}
						
		if( spawnAnim < 1.0f )
		{
			spawnAnim *= 1.9f;
		}
	}
	
	
	/**
	 * The board is drawn first, then either `slideTiles` advances the move (its changes show on
	 * the next frame) or the end overlay is drawn on top.
	 */
	final void paint( Graphics g )
	{
		drawImageAt(g, game.background, 0.0f, 0.0f);
		drawImageAt(g, game.scoreBox, -0.68f, 0.85f);
		drawImageAt(g, game.bestScoreBox, 0.68f, 0.85f);
		drawImageAt(g, game.targetBox, 0.0f, 0.85f);
		
		
		g.setColor(0, 255, 0);
			
		if(game.selectedItem <3)drawImageAt(g, game.topPattern, 0.0f, 0.49f);
		// `log2` returns the exponent minus one, and each factor makes the target's bar about 149
		// pixels wide: 512 gives 8*8*2.33=149, 1024 gives 8*9*2.07=149 and 2048 gives
		// 8*10*1.87=149.
		if(game.selectedItem == 0)
		{
			drawImageAt(g, game.scorePreview, -0.61f + log2(game.maxTile) * 2.33f * 0.066f, 0.569f );
			drawSmallNumber(g, game.maxTile, -0.69f + log2(game.maxTile) * 2.33f * 0.066f, 0.569f);
			drawImageAt( g, game.markImage, -0.61f + log2(game.maxTile) * 2.33f * 0.066f, 0.51000005f );
			// Bar length is 8 pixels per doubling times a per-target factor; for example maxTile 256
			// with item 0 gives (int)(8 * 8 * 2.33) = 149.
			g.fillRect(unitToPixelX(-0.61f), unitToPixelY(0.46000004f) - 4, (int)(8 * log2(game.maxTile) * 2.33f ), 6);
		}
		if(game.selectedItem == 1)
		{
			drawImageAt(g, game.scorePreview, -0.61f + log2(game.maxTile) * 2.07f * 0.066f, 0.569f );
			drawSmallNumber(g, game.maxTile, -0.69f + log2(game.maxTile) * 2.07f * 0.066f, 0.569f);
			drawImageAt( g, game.markImage, -0.61f + log2(game.maxTile) * 2.07f * 0.066f, 0.51000005f );
			g.fillRect(unitToPixelX(-0.61f), unitToPixelY(0.46000004f) - 4, (int)(8 * log2(game.maxTile) * 2.07f ), 8);
		}
		if(game.selectedItem == 2)
		{
			drawImageAt(g, game.scorePreview, -0.61f + log2(game.maxTile) * 1.87f * 0.066f, 0.569f );
			drawSmallNumber(g, game.maxTile, -0.69f + log2(game.maxTile) * 1.87f * 0.066f, 0.569f);
			drawImageAt( g, game.markImage, -0.61f + log2(game.maxTile) * 1.87f * 0.066f, 0.51000005f );
			g.fillRect(unitToPixelX(-0.61f), unitToPixelY(0.46000004f) - 4, (int)(8 * log2(game.maxTile) * 1.87f ), 8);
		}
		drawImageAt(g, game.gameBoard, 0.0f, -0.190f);

		
		if(Constants.STATES == 3)
		{
			drawImageAt(g, game.menuButton, -0.72f, -0.9f);
			drawImageAt(g, game.restartButton, 0.72f, -0.9f);
			switch(game.cursor)
			{
			case 1:
				drawImageAt(g, game.selectSmall, -0.72f, -0.9f);
				break;
			case 2:
				drawImageAt(g, game.selectSmall, 0.72f, -0.9f);
				break;
			}
		}
		
		drawNumber( g, game.score, -0.85f, 0.78f );
		drawNumber( g, game.bestScore, 0.49f , 0.78f );
		// Taking `selectedItem` modulo 4 keeps the index within 0 to 3.
		drawImageAt(g, game.targetImages[game.selectedItem % 4], 0, 0.78f);

		// Tiles
		for( int i = 0;i < game.tiles.length; i ++ )
		{
			for( int j = 0;j < game.tiles[i].length; j ++ )
			{
				// Column j is drawn at x = -0.57 + 0.38j (j=3 gives 0.57) and row i at y = 0.224 -
				// 0.279i (i=3 gives -0.613); a value of 2 uses `tileImages[0]` and 2048 uses
				// `tileImages[10]`.
				if( game.tiles[i][j].value > 0 )
				{
					drawImageAt(g, game.tileImages[log2(game.tiles[i][j].value)],  -0.57f + 0.38f * j, 0.22399999f - 0.279f * i );
				}
			}
		}
		
		if(game.swipeCount == 0)
		{
			// The hand's x runs from 0.42 down to -0.17 as frame%60 goes from 0 to 59, hinting a
			// left swipe; the second hint moves it up from -0.7 to -0.11.
			drawImageAt(g, game.helpHand, 0.42f - (frame%60)*0.01f, -0.4f);
			drawImageAt(g, game.helpArrow, 0.0f, -0.23f);
		}
		if(game.swipeCount == 1)
		{
			drawImageAt(g, game.helpHand, 0.30f, -0.7f + (frame%60)*0.01f);
			drawImageAt(g, game.helpArrow1, 0.0f, 0.0f);
			
		}
		
		if(Constants.STATES != 8 && Constants.STATES != 11)
		{
			// Because `paint` drives `slideTiles`, a move advances one pass per painted frame.
			slideTiles();
		}
		else
		{	
			// Counts painted frames of the end overlay; `handleTouch` gates the buttons on the
			// same value.
			game.overTimer ++;
			drawImageAt(g, game.backgroundRotated, 0.0f, 0.0f);
			drawImageAt(g, game.congratsPopup, 0.0f, 0.24f);
			if(Constants.STATES == 11)
				drawImageAt(g, game.congratulationFont, 0.0f, 0.714f);
			else
				drawImageAt(g, game.gameOverFont, 0.0f, 0.714f);
			drawImageAt(g, game.youHaveFont, 0.0f, 0.449f);
			drawNumber( g, game.maxTile,0.01f, 0.234f );
			// Star i is drawn while i <= `bonusCount`, so a count of 0 shows one star and 2 shows
			// three.
			for( int i = 0; i < 3 && i <= bonusCount; i ++ )
			{
				drawImageAt(g, game.star,  -0.43f + 0.43f * i , -0.115f );
			}
			
			// A star is added only after the previous pulse has decayed. From 5, multiplying by
			// 0.8 takes 8 frames to reach 0.839. The first extra star needs maxTile above 128, the
			// second above 256.
			if( pulse <= 1.0f )
			{
				if( game.maxTile > 0x80 && bonusCount == 0)
				{
					bonusCount += 1;
					pulse = 5;
					// play sound
					game.playSound(4);
				} else 
				if( game.maxTile > 0x100 && bonusCount == 1 )
				{
					bonusCount += 1;
					pulse = 5;
					// play sound
					game.playSound(4);
				}
			}
			if( pulse > 1.0f )
			{
				pulse *= 0.8f;
			}
			
			drawImageAt(g, game.scoreFont,  -0.279f, 0.1f);
			drawNumber( g, game.score,  0.029f, 0.085f );
			// Show menu after 40f
			if(game.overTimer > 40)
			{	
				drawImageAt(g, game.menuButton, -0.72f, -0.9f);
				drawImageAt(g, game.restartButton, 0.72f, -0.9f);
				switch(game.cursor)
				{
				case 1:
					drawImageAt(g, game.selectSmall, -0.72f, -0.9f);
					break;
				case 2:
					drawImageAt(g, game.selectSmall, 0.72f, -0.9f);
					break;
				}
			}
			else if(game.overTimer > 0)
			{
				// Frames 1 to 9 show only the menu button, and frames 10 to 40 show both buttons
				// without a highlight.
				if(game.overTimer > 9)
				{
					if(game.overTimer < 20)
					{
						drawImageAt(g, game.menuButton, -0.72f, -0.9f);
						drawImageAt(g, game.restartButton, 0.72f, -0.9f);
						
					} else {
						
						drawImageAt(g, game.menuButton, -0.72f, -0.9f);
						drawImageAt(g, game.restartButton, 0.72f, -0.9f);
					}
				} else {
					drawImageAt(g, game.menuButton, -0.72f, -0.9f);
					
				}
			}
		}
	}
	
	/**
	 * Returns true on any empty cell or any equal pair of horizontal or vertical neighbours that
	 * are both unmerged. The two horizontal scans together check every cell for emptiness, and `j
	 * < 3` assumes four columns.
	 */
	final boolean hasMoves()
	{
		for( int i = 0; i < game.tiles.length; i ++ )
		{
			for( int j = 0; j < 3; j ++ ) 
			{
				if(	(game.tiles[i][j].value == game.tiles[i][j+1].value && game.tiles[i][j].merged == false && game.tiles[i][j+1].merged == false)
					|| game.tiles[i][j].value == 0 )
				{
					return true;
				}
			}
		}
	
		for( int i = 0; i < game.tiles.length; i ++ )
		{
			for( int j = game.tiles[i].length - 1; j > 0; j -- )
			{
				if( (game.tiles[i][j].value == game.tiles[i][j - 1].value && game.tiles[i][j].merged == false && game.tiles[i][j-1].merged == false)
					|| game.tiles[i][j].value == 0 )
				{
					return true;
				}
			}
		}
		
		for( int i = game.tiles.length - 1; i > 0; i -- )
		{
			for( int j = 0; j < game.tiles[i].length; j ++ )
			{
				if( (game.tiles[i][j].value == game.tiles[i - 1][j].value && game.tiles[i][j].merged == false && game.tiles[i-1][j].merged == false) 
				|| game.tiles[i][j].value == 0 )
				{
					return true;
				}
			}
		}
		
		for( int i = 0; i < game.tiles.length - 1; i ++ )
		{
			for( int j = 0; j < game.tiles[i].length; j ++ )
			{
				if( (game.tiles[i][j].value == game.tiles[i + 1][j].value && game.tiles[i][j].merged == false && game.tiles[i+1][j].merged == false) 
					|| game.tiles[i][j].value == 0 )
				{
					return true;
				}
			}
		}	
		
		return false;
	}
	

	/**
	 * Returns n-1 for 2^n, e.g. 2 gives 0, 256 gives 7 and 2048 gives 10; 0, 1 and values that are
	 * not powers of two give -1.
	 */
	private static int log2(int value)
	{
		int power = 1;
		for( int i = 0; i < value; i ++ )
		{
			power <<= 1;
			if( value == power )
			{
				return i;
			}
		}
		return -1;
	}
	
	final void drawNumber( Graphics g, int number, float x, float y )
	{
		// Digits are left-aligned at x and spaced at 0.7 of a digit image's width.
		float digitOffset = pixelToUnitX(game.digitImages[0].getWidth()) * 0.7f;
		
		String str = number + "";
		
		int digit;
		
		for( int i = 0;i < str.length(); i ++ )
		{
			digit = str.charAt(i) - '0';
			
			// Characters that are not digits, such as the '-' of a negative number, give an
			// out-of-range index and are skipped.
			if( digit < 0 || digit >= game.digitImages.length )
			{
				continue;
			}
			drawImageAt(g, game.digitImages[digit], x + digitOffset * i , y);
		}
	}
	
	private void drawSmallNumber( Graphics g, int number, float x, float y )
	{
		// Works like `drawNumber` with the scaled digit images; the height is fixed at 0.569, the
		// value every caller passes.
		float digitOffset = pixelToUnitX(game.scaledDigitImages[0].getWidth()) * 0.7f;
		String str = number + "";
		int digit;
		for( int i = 0;i < str.length(); i ++ )
		{
			digit = str.charAt(i) - '0';
			if( digit < 0 || digit >= game.digitImages.length )
			{
				continue;
			}
			drawImageAt(g, game.scaledDigitImages[digit], x + digitOffset * i, 0.569f);
		}
	}
	
	/**
	 * The test is inclusive, and the margin widens both axes; units follow the caller, pixels
	 * here. E.g. centre 120, half width 40 and margin 5 accept x from 75 to 165.
	 */
	private static boolean isPointInRect(float centerX, float centerY, float halfWidth, float halfHeight, float pixelX, float pixelY, float margin)
	{
		if((Math.abs(pixelX - centerX) <= halfWidth + margin)
			&& (Math.abs(pixelY - centerY) <= halfHeight + margin))
			{
			return true;
		}
		return false;
	}
	static int unitToPixelX(float unitX)
	{
		// Maps -1 to pixel 0, 0 to the middle and 1 to `SCREEN_WIDTH`.
		return (int) ((unitX + 1) * Constants.SCREEN_WIDTH / 2);
	}

	static int unitToPixelY(float unitY)
	{
		// The y axis is flipped: 1 maps to the top row (0) and -1 to `SCREEN_HEIGHT`.
		return (int) ((1 - unitY) * Constants.SCREEN_HEIGHT / 2);
	}
	
	private static float pixelToCenteredX(float pixelX)
	{
		// Inverse of `unitToPixelX`: pixel 0 gives -1 and the full width gives 1; `pixelX` being a
		// float makes the division fractional.
		return (((pixelX / Constants.SCREEN_WIDTH) - 0.5f) * 2.0f);
	}

	private static float pixelToCenteredY(float pixelY)
	{
		// The sign flip makes y point up, so pixel 0 gives 1 and the full height gives -1.
		return (((pixelY / Constants.SCREEN_HEIGHT) - 0.5f) * -2.0f);
	}
}
