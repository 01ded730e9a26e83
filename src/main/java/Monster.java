/**
 * Runs one game actor per slot on an 8 by 8 grid of 16-pixel tiles: slot 0 has a 200 health cap
 * and one key scheme, other slots have 120 and a different action numbering. update is the
 * per-call entry; it handles pause, death, healing and contact damage, then applies dx and dy in
 * 8.8 fixed point with tile blocking and edge clamps. It calls think for the actor named by
 * MainCanvas.activeFollower, or followPath for a follower in an escape. think first rebuilds
 * MainCanvas.climbDirs and exitDirs through updateTileState, then reads HudRenderer keys to drive
 * items, dialogs, block pushes, doors via MainCanvas.useDoor and the next action, ending in one
 * setAction call. All coordination runs through MainCanvas statics and the static attackPhase.
 */
public class Monster extends Actor
{
	/**
	 * While above 1, update only counts it down and skips everything else, including healing and
	 * damage; the countdown stops at 1, so 0 and 1 both let the update run.
	 */
	public byte pauseTimer = 0;
	/**
	 * Nonzero on a slot above 0 inside cell (1,11) makes update call followPath toward a fixed
	 * spot; think runs only while it is 0. It counts arrivals and is reset on reaching 10. On slot
	 * 0 the value 1 holds action 4.
	 */
	public byte escapeCount = 0;
	/**
	 * 0 for the player actor and above 0 for the others; MainCanvas.monsters keeps slot n at index
	 * n - 1, as the companion and active-follower lookups in think rely on.
	 */
	public byte slot = -1;
	/**
	 * Map cell the actor stands in; contact and tile damage apply only while it equals the shown
	 * MainCanvas.floorNum and roomNum.
	 */
	public byte cellRow = -1;
	public byte cellCol = -1;
	/**
	 * Shared by all Monster instances; 0 means no attack, and 1..4 count how long key 5 has been
	 * held.
	 */
	public static byte attackPhase = 0;
	/**
	 * Every heal in this class caps it at 200 for slot 0 and 120 for other slots; at 0 or below,
	 * update switches MainCanvas.gameState to 40.
	 */
	short health = 0;
	/**
	 * Set to 15 by contact and to 6 by damaging tiles, then lowered by one on each update that
	 * gets past the pause.
	 */
	byte hitTimer = 0;
	/**
	 * Above 0, slot 0 gets aiMode 9 from update, can spawn the key 5 guide sprite and can refill
	 * energy on item tile 30.
	 */
	byte charges = 0;
	/**
	 * Must be above 0, together with charges, for key 5 to spawn the guide sprite; tile 30 adds 4
	 * while it is below maxEnergy.
	 */
	short energy = 0;
	short maxEnergy = 0;
	/**
	 * Indexed like MainCanvas.applyItem ids. For slot 0, [0] lifts the tile-12 block and damage,
	 * [1] allows mode 1, [2] keeps climb bits and one down exit, and [3] allows mode 3. A follower
	 * hands every set entry to the player when it gives control back.
	 */
	boolean[ ] flags = new boolean[ 10 ];
	/**
	 * Slot 0 interaction mode. update keeps 0, 2 and 4..8 between calls and recomputes every other
	 * value each call, giving 9 when slot 0 has charges, 10 when no enemies remain and a follower
	 * is near, otherwise -1.
	 */
	byte aiMode = -1;
	
	/**
	 * Health starts at the slot's cap, 200 for slot 0 and 120 for others, and sprite data comes
	 * from MainCanvas.actorData by kind.
	 */
	Monster( final int kind, final int slot )
	{
		this.kind = kind;
		this.sheet = MainCanvas.actorData[ this.kind ];
		this.slot = ( byte )slot;
		if ( this.slot == 0 )
			health = 200;
		else
			health = 120;
	}
	
	public void setCell( final int row, final int col )
	{
		cellRow = ( byte )row;
		cellCol = ( byte )col;
	}
	
	public void update( )
	{
		// A pause of 5 skips four calls (5 to 2, then 2 to 1) and the fifth call runs normally.
		if ( pauseTimer > 1) { pauseTimer--; return; }
		// Any actor reaching 0 or less, not just the player, zeroes the player's health and sets
		// gameState 40; the update still continues below.
		if ( health <= 0 )
		{
			MainCanvas.player.health = 0;
			MainCanvas.gameState = 40;
			MainCanvas.frameCounter = 0;
		}
		// Cell (1,11) regenerates 3 per call up to the cap, so a follower at 118 ends at 120, not
		// 121.
		if ( cellRow == 1 && cellCol == 11 )
		{
			health += 3;
			if ( slot == 0)
			{ if ( health > 200) health = 200; }
			else if ( slot > 0 )
			{ if ( health > 120) health = 120; }
		}
		if ( hitTimer > 0) { hitTimer--; }
		// An actor with flips[2] set or a frameIndex of -1 stops here, after the heal and timer
		// steps, so it neither moves nor thinks nor takes contact damage.
		if ( this.flips[ 2 ] ) { return; }
		if ( frameIndex == -1) { return; }
		this.flips[ 4 ] = true;
		// Because every value other than 0, 2 and 4..8 is recomputed here, modes 1 and 3 must be
		// set and consumed within one think call.
		if ( MainCanvas.activeFollower == this.slot )
		{
			if (aiMode != 0 && aiMode != 2 && (aiMode < 4 || aiMode > 8))
			{
				if ( this.slot == 0 && charges > 0 )
					aiMode = 9;
				else
					aiMode = -1;
			}
			if ( !MainCanvas.enemiesAlive && MainCanvas.nearbyFollower > 0 )
				aiMode = 10;
		}
		// followPath and think need different escapeCount values, so one update never runs both
		// for the same actor.
		if ( this.slot > 0 && cellRow == 1 && cellCol == 11 && escapeCount > 0 )
			followPath( );
		if ( slot == MainCanvas.activeFollower && escapeCount == 0 )
			think( );
		// followPath sets player.escapeCount back to 0 when an escape ends, which releases this
		// hold.
		if ( slot == 0 && escapeCount == 1 )
			setAction( 4, true );
		// Counted only while roomTimer is at most 20 and only in the shown room: each touching
		// soldier adds 2 and each touching enemy 1.
		byte hitCount = 0;
		if ( MainCanvas.roomTimer <= 20 )
		{
			for ( int i = 0; i < MainCanvas.maxSoldiers; i++ )
			{
				if ( MainCanvas.soldiers[ i ] != null && attacks( MainCanvas.soldiers[ i ] )
						&& cellRow == MainCanvas.floorNum && cellCol == MainCanvas.roomNum )
					hitCount += 2;
			}
			for ( int j = 0; j < MainCanvas.maxEnemies; j++ )
			{
				if ( MainCanvas.enemies[ j ] != null && attacks( MainCanvas.enemies[ j ] )
						&& cellRow == MainCanvas.floorNum && cellCol == MainCanvas.roomNum )
					hitCount++;
			}
		}
		// Slots above 0 take contact damage only while companion is above 0.
		if ( hitCount > 0 && ( slot == 0 || MainCanvas.companion > 0 ) )
		{
			// Damage per call is hitCount capped at 3: one enemy costs 1, one soldier 2, and a
			// soldier with an enemy, two soldiers or four enemies all cost 3.
			this.hitTimer = 15;
			if ( hitCount > 3 )
				this.health -= 3;
			else
				this.health -= hitCount;
		}
		// The step is applied first so the tile test below sees the new position, and it is undone
		// there if that tile blocks.
		posX += dx;
		posY += dy;
		// Probe point: column (x - 17) / 16 and row (y + offset) / 16, with offset 13 for slot 0
		// and 5 for others. Example: pixel (70, 40) on slot 0 gives column 53 / 16 = 3 and row 53
		// / 16 = 3. Division truncates toward zero, so x from 2 to 16 still lands in column 0, and
		// a probe outside 0..7 skips the test so the move stands.
		int tileOffsetY = 5;
		if ( slot == 0 )
			tileOffsetY = 13;
		// positions are 8.8 fixed point; a blocking tile under the new position undoes the step
		if ( ( ( posY >> 8 ) + tileOffsetY ) / 16 >= 0 &&
				( ( posY >> 8 ) + tileOffsetY ) / 16 < 8 &&
				( ( posX >> 8 ) - 17 ) / 16 >= 0 &&
				( ( posX >> 8 ) - 17 ) / 16 < 8 &&
				( ( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] != 4 && MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] != 12 && MainCanvas.tileMap[ ( ( posY >> 8 ) +
				tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] != 21 ) ||  ( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] >= 0 && MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) /
				16 ][ 1 ] <= 3 ) ||  ( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] >= 6 && MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] <= 9 ) || MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 29 ||
				MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 31 || MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 23 ||
				MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 20 ||( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 12 && slot == 0 && !flags[ 0 ] ) ) )
		{
			// The block fires when the layer-0 tile is not 4, 12 or 21, when layer 1 holds 0..3,
			// 6..9, 20, 23, 29 or 31, or when slot 0 without flags[0] meets layer-0 tile 12. In
			// the shown room with roomTimer at most 20, layer-1 0..3 or 6..9 costs 5 and layer-0
			// 12 costs slot 0 another 5, so both together take 10.
			if ( MainCanvas.roomTimer <= 20 )
			{
				if (( ( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] >= 0 &&
					    MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] <= 3 ) ||
				  ( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] >= 6 &&
					    MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] <= 9 ) ) &&
					    cellRow == MainCanvas.floorNum && cellCol == MainCanvas.roomNum)
				{ this.hitTimer = 6; this.health -= 5; }
				if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 12 && slot == 0 && !flags[ 0 ] && cellRow == MainCanvas.floorNum && cellCol == MainCanvas.roomNum )
				{ this.hitTimer = 6; this.health -= 5; }
			}
			// Slot 0 is pushed back only while its action is below 8; followers are pushed back
			// unless they are in cell (0,4) with action 5, 15 or 16.
			if ( ( this.action < 8 && slot == 0) || ( slot > 0 && ( ( this.action != 5 && this.action != 15 && this.action != 16 ) || cellRow != 0 || cellCol != 4 ) ) )
			{
				// The if guards only posX += dx, so in cell (2,4) slot 0 keeps its x move while
				// posY -= dy runs in every case.
				posX -= dx; if ( slot == 0 && cellRow == 2 && cellCol == 4 )
				posX += dx; posY -= dy;
			}
		}
		// Slot 0 is clamped to pixels 28..136 across and 16..107 down; each stored value is the
		// pixel shifted left 8, e.g. 28 << 8 = 7168 and 107 << 8 = 27392.
		if ( slot == 0 )
		{
			if ( posX >> 8 < 28 )
				posX = 7168;
			else if ( posX >> 8 > 136 )
				posX = 34816;
			if ( posY >> 8 < 16 )
				posY = 4096;
			else if ( posY >> 8 > 107 )
				posY = 27392;
		}
		else if ( slot > 0 )
		{
			// A nearby follower not in control and in a plain action turns to the player: 9 when
			// the player is to the right, 10 left, 11 below, 8 above. These are the idles think's
			// follower cases fall back to on releasing keys 6, 4, 8 and 2. Equal distances pick
			// the horizontal side, whose tests come first.
			if ( MainCanvas.nearbyFollower == slot && MainCanvas.activeFollower != slot && action < 12 && action != 5 )
			{
				final int playerX = MainCanvas.player.posX >> 8;
				final int playerY = MainCanvas.player.posY >> 8;
				if ( playerX >= posX >> 8 && Math.abs( playerX - ( posX >> 8 ) ) >= Math.abs( playerY - ( posY >> 8 ) ) )
				{
					setAction( 9, true );
				}
				else if ( playerX <= posX >> 8 && Math.abs( playerX - ( posX >> 8 ) ) >= Math.abs( playerY - ( posY >> 8 ) ) )
				{
					setAction( 10, true );
				}
				else if ( playerY >= posY >> 8 && Math.abs( playerX - ( posX >> 8 ) ) <= Math.abs( playerY - ( posY >> 8 ) ) )
				{
					setAction( 11, true );
				}
				else if ( playerY <= posY >> 8 && Math.abs( playerX - ( posX >> 8 ) ) <= Math.abs( playerY - ( posY >> 8 ) ) )
				{
					setAction( 8, true );
				}
			}
			// Followers are clamped to x 20..140 (5120 to 35840 in fixed point); the y range
			// depends on action and cell below.
			if ( posX >> 8 < 20 )
				posX = 5120;
			else if ( posX >> 8 > 140 )
				posX = 35840;
			// In cells (1,12) and (2,10), walk actions 1, 3, 5, 6 and actions 12..15 stay within y
			// 84..117; every other follower case uses 8..115.
			if ( ( this.action == 1 || this.action == 3 || this.action == 5 || this.action == 6 || ( this.action >= 12 && this.action <= 15 ) )&& ( ( cellRow == 1 && cellCol == 12 ) || ( cellRow == 2 && cellCol == 10 ) ) )
			{
				if ( posY >> 8 < 84 )
					posY = 21504;
				else if ( posY >> 8 > 117 )
					posY = 29952;
			}
			else
			{
				if ( posY >> 8 < 8 )
					posY = 2048;
				else if ( posY >> 8 > 115 )
					posY = 29440;
			}
		}
	}
	
	/**
	 * Input handler for the controlled actor. Many branches return early when a popup, dialog,
	 * prompt or handover takes the key, and those skip the closing setAction. A nextAction of -1,
	 * set on a successful door or a cancelled move, also leaves the current action untouched.
	 */
	protected void think( )
	{
		// Equal to this.action for the whole call, since this actor's setAction runs only at the
		// end.
		final int action = this.action;
		int nextAction = -1;
		int offset = 0;
		if ( this.slot == MainCanvas.activeFollower )
		{
			// Both bit sets are zeroed here and rebuilt only by updateTileState, so they describe
			// only the active slot on the current call.
			MainCanvas.climbDirs = 0;
			MainCanvas.exitDirs = 0;
			updateTileState( );
			// The item probe sits 6 px below y for slot 0 and 2 px for followers, a row or so
			// above update's blocking probe.
			int tileOffsetY = 6;
			if ( slot > 0 )
				tileOffsetY = 2;
			final byte itemTile = MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ];
			// Tile 19 heals 60 up to the cap, clears itself from layer 2 and sets [5] = 0 on the
			// first objectStates entry among 0..17 that matches this cell, tile row and tile
			// column.
			if ( itemTile == 19 )
			{
				health += 60;
				if ( this.slot == 0 )
				{ if ( health > 200) health = 200; }
				else if ( this.slot > 0 )
				{if ( health > 120) health = 120; }
				MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] = -1;
				for ( int i = 0; i < 18; i++ )
				{
					if ( MainCanvas.objectStates[ i ][ 0 ] == cellRow && MainCanvas.objectStates[ i ][ 1 ] == cellCol
								&& MainCanvas.objectStates[ i ][ 2 ] == ( byte )( ( ( posY >> 8 ) + tileOffsetY )
										/ 16 ) && MainCanvas.objectStates[ i ][ 3 ] == ( byte )( ( ( posX >> 8 ) - 17 )
												/ 16 ) ) { MainCanvas.objectStates[ i ][ 5 ] = 0; break; }
				}
			}
			else if ( itemTile == 30 && slot == 0 && charges > 0 )
			{ if ( energy < maxEnergy ) energy += 4; }
			else if ( itemTile == 16 || itemTile == 17 || itemTile == 18 || itemTile == 22 || itemTile == 34 || itemTile == 35 )
			{
				// While enemies remain, the pickup stays on the map and dialog 45 is shown once
				// per setting of enemyWarningDue.
				if ( MainCanvas.enemiesAlive )
				{
					if ( MainCanvas.enemyWarningDue )
					{ MainCanvas.showDialog( MainCanvas.activeFollower, 45 ); MainCanvas.enemyWarningDue = false; }
				}
				else
				{
					// Tile-to-item ids are 16 to 0, 17 to 1, 18 to 2, 22 to 3 and 34 to 9; tile 35
					// gives 4..8 by cell, and in any other cell it is cleared with no item
					// applied.
					MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 )
											- 17 ) / 16 ][ 2 ] = -1;
					if ( itemTile == 16 ) MainCanvas.applyItem( 0, this );
					else if ( itemTile == 17 ) MainCanvas.applyItem( 1, this );
					else if ( itemTile == 18 ) MainCanvas.applyItem( 2, this );
					else if ( itemTile == 22 ) MainCanvas.applyItem( 3, this );
					else if ( itemTile == 34 ) MainCanvas.applyItem( 9, this );
					else if ( itemTile == 35 )
					{
						if ( cellRow == 2 && cellCol == 9 ) MainCanvas.applyItem( 4, this );
						else if ( cellRow == 2 && cellCol == 5 ) MainCanvas.applyItem( 5, this );
						else if ( cellRow == 2 && cellCol == 2 ) MainCanvas.applyItem( 6, this );
						else if ( cellRow == 3 && cellCol == 4 ) MainCanvas.applyItem( 7, this );
						else if ( cellRow == 1 && cellCol == 1 )MainCanvas.applyItem( 8, this );
					}
				}
			}
			// While itemPopup is 0 or more, think returns early on every call until key 5 reads
			// exactly 1. Items 4..8 show dialog 46..50 (item 6 gives 48), and only to slot 0.
			if ( MainCanvas.itemPopup >= 0 )
			{
				if ( HudRenderer.getKeyState( ( byte )5 ) == 1)
				{
					if ( ( MainCanvas.itemPopup == 0 || MainCanvas.itemPopup == 2 ) && slot == 0 )
					{ aiMode = MainCanvas.itemPopup; }
					if ( MainCanvas.itemPopup >= 4 && MainCanvas.itemPopup <= 8)
					{ if ( slot == 0) MainCanvas.showDialog( 0, 46 + MainCanvas.itemPopup - 4 ); }
					MainCanvas.itemPopup = -1;
				}
				return;
			}
			if ( slot == 0 )
			{
				if ( this.action < 8 )
				{
					// pushing a block (tile 23) one cell further in the pressed direction
					final int col = ( ( posX >> 8 ) - 17 ) / 16;
					// colRight and colLeft sample 10 px to each side, and the rows use y + offset
					// + 8, 10 px up or down. Example: pixel x 70 gives col 3, colRight 63 / 16 = 3
					// and colLeft 43 / 16 = 2, so a key 4 push checks a block in column 2 and
					// moves it to column 1.
					final int colRight = ( ( posX >> 8 ) - 17 + 10 ) / 16;
					final int colLeft = ( ( posX >> 8 ) - 17 - 10 ) / 16;
					final int row = ( ( posY >> 8 ) + tileOffsetY + 8 ) / 16;
					final int rowBelow = ( ( posY >> 8 ) + tileOffsetY + 8 + 10 ) / 16;
					final int rowAbove = ( ( posY >> 8 ) + tileOffsetY + 8 - 10 ) / 16;
					// Each push needs layer-1 value 23 in the adjacent tile and an empty layer-1
					// entry (-1) on floor 4 or 12 beyond it. The guards colRight >= 2, colLeft <=
					// 5, rowBelow >= 2 and rowAbove <= 5 keep both indices within 0..7.
					if ( HudRenderer.getKeyState( ( byte )4 ) >= 1 && colRight >= 2 && MainCanvas.tileMap[ row ][ colRight - 1 ][ 1 ] == 23 && MainCanvas.tileMap[ row ][ colRight - 2 ][ 1 ] == -1 &&
							( MainCanvas.tileMap[ row ][ colRight - 2 ][ 0 ] == 4 || MainCanvas.tileMap[ row ][ colRight - 2 ][ 0 ] == 12 ) )
					{
						MainCanvas.tileMap[ row ][ colRight - 1 ][ 1 ] = -1;
						MainCanvas.tileMap[ row ][ colRight - 2 ][ 1 ] = 23;
						// animState records the move: [0] = 1, [1] and [2] the new column and row,
						// and [3] and [4] a 12 px offset whose sign is opposite to the move, e.g.
						// +12 for this push to the left.
						MainCanvas.animState[ 0 ] = 1;
						MainCanvas.animState[ 1 ] = ( byte )( colRight - 2 );
						MainCanvas.animState[ 2 ] = ( byte )row;
						MainCanvas.animState[ 3 ] = 12;
						MainCanvas.animState[ 4 ] = 0;
						// Entries 27..33 of objectStates that match this cell and the block's old
						// tile get the new column, keeping them in step with tileMap.
						for ( int i = 27; i < 34; ++i )
							if ( MainCanvas.objectStates[ i ][ 0 ] == cellRow &&
								 MainCanvas.objectStates[ i ][ 1 ] == cellCol &&
								 MainCanvas.objectStates[ i ][ 2 ] == row &&
								 MainCanvas.objectStates[ i ][ 3 ] == colRight - 1 )
								MainCanvas.objectStates[ i ][ 3 ] = ( byte )( colRight - 2 );
					}
					if ( HudRenderer.getKeyState( ( byte )6 ) >= 1 && colLeft <= 5 && MainCanvas.tileMap[ row ][ colLeft + 1 ][ 1 ] == 23 && MainCanvas.tileMap[ row ][ colLeft + 2 ][ 1 ] == -1 &&
							( MainCanvas.tileMap[ row ][ colLeft + 2 ][ 0 ] == 4 || MainCanvas.tileMap[ row ][ colLeft + 2 ][ 0 ] == 12 ) )
					{
						MainCanvas.tileMap[ row ][ colLeft + 1 ][ 1 ] = -1;
						MainCanvas.tileMap[ row ][ colLeft + 2 ][ 1 ] = 23;
						for ( int i = 27; i < 34; ++i )
							if ( MainCanvas.objectStates[ i ][ 0 ] == cellRow &&
							     MainCanvas.objectStates[ i ][ 1 ] == cellCol &&
							     MainCanvas.objectStates[ i ][ 2 ] == row &&
							     MainCanvas.objectStates[ i ][ 3 ] == colLeft + 1 )
								MainCanvas.objectStates[ i ][ 3 ] = ( byte )( colLeft + 2 );
						MainCanvas.animState[ 0 ] = 1;
						MainCanvas.animState[ 1 ] = ( byte )( colLeft + 2 );
						MainCanvas.animState[ 2 ] = ( byte )row;
						MainCanvas.animState[ 3 ] = -12;
						MainCanvas.animState[ 4 ] = 0;
					}
					// Key 2 pushes upward: rowBelow - 1 is the block and rowBelow - 2 the target,
					// and the matching objectStates entries get the new row instead of a new
					// column.
					if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 && rowBelow >= 2 && MainCanvas.tileMap[ rowBelow - 1 ][ col ][ 1 ] == 23 && MainCanvas.tileMap[ rowBelow - 2 ][ col ][ 1 ] == -1 &&
							( MainCanvas.tileMap[ rowBelow - 2 ][ col ][ 0 ] == 4 || MainCanvas.tileMap[ rowBelow - 2 ][ col ][ 0 ] == 12 ) )
					{
						MainCanvas.tileMap[ rowBelow - 1 ][ col ][ 1 ] = -1;
						MainCanvas.tileMap[ rowBelow - 2 ][ col ][ 1 ] = 23;
						for ( int i = 27; i < 34; ++i )
							if ( MainCanvas.objectStates[ i ][ 0 ] == cellRow &&
								 MainCanvas.objectStates[ i ][ 1 ] == cellCol &&
								 MainCanvas.objectStates[ i ][ 2 ] == rowBelow - 1 &&
								 MainCanvas.objectStates[ i ][ 3 ] == col )
								MainCanvas.objectStates[ i ][ 2 ] = ( byte )( rowBelow - 2 );
						MainCanvas.animState[ 0 ] = 1;
						MainCanvas.animState[ 1 ] = ( byte )col;
						MainCanvas.animState[ 2 ] = ( byte )( rowBelow - 2 );
						MainCanvas.animState[ 3 ] = 0;
						MainCanvas.animState[ 4 ] = 12;
					}
					// Key 8 pushes downward the same way, with rowAbove + 1 as the block and
					// rowAbove + 2 as the target.
					if ( HudRenderer.getKeyState( ( byte )8 ) >= 1 && rowAbove <= 5 && MainCanvas.tileMap[ rowAbove + 1 ][ col ][ 1 ] == 23 && MainCanvas.tileMap[ rowAbove + 2 ][ col ][ 1 ] == -1 &&
							( MainCanvas.tileMap[ rowAbove + 2 ][ col ][ 0 ] == 4 || MainCanvas.tileMap[ rowAbove + 2 ][ col ][ 0 ] == 12 ) )
					{
						MainCanvas.tileMap[ rowAbove + 1 ][ col ][ 1 ] = -1;
						MainCanvas.tileMap[ rowAbove + 2 ][ col ][ 1 ] = 23;
						for ( int i = 27; i < 34; ++i )
							if ( MainCanvas.objectStates[ i ][ 0 ] == cellRow &&
								 MainCanvas.objectStates[ i ][ 1 ] == cellCol &&
								 MainCanvas.objectStates[ i ][ 2 ] == rowAbove + 1 &&
								 MainCanvas.objectStates[ i ][ 3 ] == col )
								MainCanvas.objectStates[ i ][ 2 ] = ( byte )( rowAbove + 2 );
						MainCanvas.animState[ 0 ] = 1;
						MainCanvas.animState[ 1 ] = ( byte )col;
						MainCanvas.animState[ 2 ] = ( byte )( rowAbove + 2 );
						MainCanvas.animState[ 3 ] = 0;
						MainCanvas.animState[ 4 ] = -12;
					}
				}
				// With no mode, key 5 shows dialog 29, and in mode 9 with no energy it shows
				// dialog 39; both return before any movement, and neither fires while a dialog is
				// open.
				if ( aiMode == -1 )
				{
					if ( HudRenderer.getKeyState( ( byte )5 ) >= 1 && !MainCanvas.dialogOpen )
					{ MainCanvas.showDialog( 0, 29 ); return; }
				}
				else if ( aiMode == 9 && energy <= 0)
				{
					if ( HudRenderer.getKeyState( ( byte )5 ) >= 1 && !MainCanvas.dialogOpen )
					{ MainCanvas.showDialog( 0, 39 ); return; }
				}
				if ( aiMode >= 4 && aiMode <= 8 )
				{
					// A direction key drops modes 4..8 to -1 first, but the key 5 test below
					// still runs in the same block. Pressing a direction and key 5 together
					// therefore still clears the door links.
					if ( HudRenderer.getKeyState( ( byte )4 ) >= 1 || HudRenderer.getKeyState( ( byte )6 ) >= 1 || HudRenderer.getKeyState( ( byte )2 ) >= 1 || HudRenderer.getKeyState( ( byte )8 ) >= 1 )
						aiMode = -1;
					if ( HudRenderer.getKeyState( ( byte )5 ) == 1 )
					{
						// Every door link with either end at this cell and at the current doorNum
						// gets [6] = 0.
						for ( int i = 0; i < MainCanvas.doorLinks.length; ++i )
							if ( ( MainCanvas.doorLinks[ i ][ 0 ] == cellRow && MainCanvas.doorLinks[ i ][ 1 ] == cellCol && MainCanvas.doorLinks[ i ][ 2 ] == MainCanvas.doorNum ) || ( MainCanvas.doorLinks[ i ][ 3 ] == cellRow && MainCanvas.doorLinks[ i ][ 4 ] == cellCol && MainCanvas.doorLinks[ i ][ 5 ] == MainCanvas.doorNum ) )
								MainCanvas.doorLinks[ i ][ 6 ] = 0;
						MainCanvas.showDialog( 0, 26 );
						aiMode = -1;
						return;
					}
				}
				// Mode 3 needs flags[3] and one of two spots whose endingUnlocked entry is still
				// false. update resets it each call, so the key 5 test below must see it in the
				// same call.
				if ( ( cellRow == 0 && cellCol == 7 && ( ( ( posX >> 8 ) - 17 ) / 16 == 0 || ( ( posX >> 8 ) - 17 ) / 16  == 1) && posY >> 8 <= 76 && !MainCanvas.endingUnlocked[ 0 ] )
					    || ( cellRow == 3 && cellCol == 1 && ( ( ( posX >> 8 ) - 17 ) / 16 == 4 || ( ( posX >> 8 ) - 17 ) / 16 == 5 ) && posY >> 8 <= 60 && !MainCanvas.endingUnlocked[ 1 ] ) )
				{ if ( flags[ 3 ] ) aiMode = 3; }
				// Key 5 in mode 3 sets gameState 4, phase 1, introTimer -15 and balance 0 together
				// and returns at once.
				if ( aiMode == 3 && HudRenderer.getKeyState( ( byte )5 ) == 1 )
				{
					MainCanvas.gameState = 4;
					MainCanvas.phase = 1;
					MainCanvas.introTimer = -15;
					MainCanvas.balance = 0;
					aiMode = -1;
					return;
				}
				// Without flags[1], key 2 on these tiles shows dialog 32 instead of setting mode
				// 1.
				if ( ( MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] == 32 || MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] == 33 ) && !MainCanvas.enemiesAlive )
				{ if ( flags[ 1 ] ) aiMode = 1; else if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 )MainCanvas.showDialog( 0, 32 ); }
				// In cell (2,4), column 1 with action 5 and layer-2 value 33 at tile (0,1) also
				// sets mode 1, given flags[1].
				if ( cellRow == 2 && cellCol == 4 && MainCanvas.tileMap[ 0 ][ 1 ][ 2 ] == 33 && ( ( posX >> 8 ) - 17 ) / 16 == 1 && flags[ 1 ] && this.action == 5 )
					aiMode = 1;
				if ( aiMode == 1 && HudRenderer.getKeyState( ( byte )5 ) == 1 )
				{
					// Key 5 becomes -1, a value that fails every == 1 and >= 1 test in this
					// class.
					HudRenderer.keyStates[ 5 ] = -1;
					// Entries 18..25 in this cell change: 24 clears [5] on itself and on 25, every
					// other one gets [4] = 99, 23 also sets 22's [4], and 20 sets 26's [5] to 1.
					// objectStates[24][5] == 0 is what the door tests in cell (3,5) require.
					for ( int i = 18; i < 26; ++i )
					{
						if ( MainCanvas.objectStates[ i ][ 0 ] == cellRow && MainCanvas.objectStates[ i ][ 1 ] == cellCol )
						{
							if ( i == 24 ) { MainCanvas.objectStates[ i ][ 5 ] = 0; MainCanvas.objectStates[ 25 ][ 5 ] = 0; }
							else { MainCanvas.objectStates[ i ][ 4 ] = 99; }
							if ( i == 23 ) { MainCanvas.objectStates[ 22 ][ 4 ] = 99; }
							if ( i == 20 ) { MainCanvas.objectStates[ 26 ][ 5 ] = 1; }
						}
					}
					// The opened spot goes into layer 2: tile (0,1) in cell (2,4); on row 3 the
					// current tile and the one above are cleared; otherwise the current tile
					// becomes 99, the value updateTileState and the follower door tests look for.
					if ( cellRow == 2 && cellCol == 4 ) { MainCanvas.tileMap[ 0 ][ 1 ][ 2 ] = 99; }
					else if ( cellRow == 3 )
					{
						MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] = -1;
						MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] = -1;
					}
					else { MainCanvas.tileMap[ ( ( posY >> 8 ) + tileOffsetY ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] = 99; }
					MainCanvas.showDialog( 0, 25 );
					aiMode = -1;
					return;
				}
				else if ( aiMode == 0 || aiMode == 2 )
				{
					if ( HudRenderer.getKeyState( ( byte )5 ) == 1 )
					{
						// Mode 0 shows dialog 23 and mode 2 shows 24. Every call returns while in
						// these modes, so movement input waits until key 5 dismisses them.
						MainCanvas.showDialog( 0, 23 + aiMode / 2 );
						aiMode = -1;
					}
					return;
				}
				else if ( HudRenderer.getKeyState( ( byte )11 ) == 1 && MainCanvas.companion != -1 )
				{
					MainCanvas.promptState = 2;
					return;
				}
				else if ( MainCanvas.companion > 0 && HudRenderer.getKeyState( ( byte )10 ) == 1 &&
						MainCanvas.player.action >= 4 && MainCanvas.player.action <= 8 &&!MainCanvas.dialogOpen )
				{
					MainCanvas.activeFollower = MainCanvas.companion;
					HudRenderer.keyStates[ 10 ] = 0;
					if ( cellRow != MainCanvas.monsters[ MainCanvas.companion - 1 ].cellRow
								|| cellCol != MainCanvas.monsters[ MainCanvas.companion - 1 ].cellCol )
					{
						MainCanvas.mapReload = true;
						MainCanvas.floorNum = MainCanvas.monsters[ MainCanvas.companion - 1 ].cellRow;
						MainCanvas.roomNum = MainCanvas.monsters[ MainCanvas.companion - 1 ].cellCol;
					}
					return;
				}
				else if ( MainCanvas.nearbyFollower > 0 )
				{
					if ( MainCanvas.dialogOpen )
					{
						if ( HudRenderer.getKeyState( ( byte )5 ) == 1 )
						{
							// Pages are 16 long. With dialogLength 40, dialogIndex goes 0, 16, 32;
							// at 32 only 8 remain, so the next key 5 ends the paging.
							if ( MainCanvas.dialogLength - MainCanvas.dialogIndex <= 16 )
							{
								// Row nearbyFollower - 1 of slotStates is a script: [0] is a cursor
								// and the next value sits at cursor + 1. A -1 steps past and may
								// open prompt 1, and -2 just closes. Any other value is a dialog
								// id; ids 1, 3, 5, 7, 13 and 15 are shown under index 0 instead of
								// the nearby slot.
								final byte slotState = MainCanvas.slotStates[
								             MainCanvas.nearbyFollower - 1 ][
								             MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ 0 ] + 1 ];
								byte nearbyIndex = MainCanvas.nearbyFollower;
								// Once ready is set, key 5 here shows dialog 42 when dialogLength
								// is 0 and otherwise closes the dialog, bypassing the script; cell
								// (1,11) does the same with dialog 19.
								if ( MainCanvas.ready )
								{
                                        if (MainCanvas.dialogLength == 0)
                                            MainCanvas.showDialog(nearbyIndex, 42);
                                        else
                                            MainCanvas.resetDialog();
									return;
								}
								if ( this.cellRow == 1 && this.cellCol == 11 )
								{
									if ( MainCanvas.dialogLength == 0 )
									{ MainCanvas.showDialog( nearbyIndex, 19 ); }
									else
									{ MainCanvas.resetDialog(); }
									return;
								}
								else if ( slotState == -1 )
								{ MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ 0 ]++;
								MainCanvas.resetDialog();
								if ( MainCanvas.companion < 0 )
								{ MainCanvas.promptState = 1; return; } }
								else if ( slotState == -2 ) { MainCanvas.resetDialog(); }
								else
								{
									if ( slotState == 1 || slotState == 3 || slotState == 5 ||slotState == 7 || slotState == 13 || slotState == 15 ) nearbyIndex = 0;
									MainCanvas.showDialog( nearbyIndex, slotState );
									MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ 0 ]++;
								}
							}
							else { MainCanvas.dialogIndex += 16; }
						}
						return;
					}
					else if ( HudRenderer.getKeyState( ( byte )5 ) == 1 )
					{
                            // With no dialog open, key 5 advances the script. Example row {0, 5,
                            // -1, -2}: a press shows dialog 5 under index 0, cursor 1; closing it
                            // reads -1, cursor 2, maybe prompt 1; the next press reads -2, steps
                            // back to 1 and shows random dialog 20..22; closing that reads the -1
                            // again.
                            byte slotState = MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ 0 ] + 1 ];
						byte nearbyIndex = MainCanvas.nearbyFollower;
						if ( MainCanvas.ready )
						{
                                if (MainCanvas.dialogLength == 0)
                                    MainCanvas.showDialog(nearbyIndex, 42);
                                else
                                    MainCanvas.resetDialog();
							return;
						}
						if ( this.cellRow == 1 && this.cellCol == 11 )
						{
							if ( MainCanvas.dialogLength == 0 )
							{ MainCanvas.showDialog( nearbyIndex, 19 ); }
							else
								MainCanvas.resetDialog();
							return;
						}
						else if ( slotState == -2 )
						{
                                MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ 0 ]--;
                                MainCanvas.showDialog( nearbyIndex, HudRenderer.randomInRange( 20, 22 ) ); } else { if ( slotState == 1 || slotState == 3 ||
                                slotState == 5 || slotState == 7 || slotState == 13 || slotState == 15 ) nearbyIndex = 0; MainCanvas.showDialog( nearbyIndex, slotState );
                                MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ 0 ]++; }
						return;
					}
					else if ( HudRenderer.getKeyState( ( byte )11 ) == 1 )
					{
						if ( ( cellRow != 1 || cellCol != 11 ) && ( MainCanvas.slotStates[
								   MainCanvas.nearbyFollower - 1 ][ MainCanvas.slotStates[ MainCanvas.nearbyFollower - 1 ][ 0 ] ] == -1 ) && MainCanvas.companion == -1 )
						{
							MainCanvas.promptState = 1;
							return;
						}
					}
				}
				else if ( MainCanvas.dialogOpen )
				{
					if ( HudRenderer.getKeyState( ( byte )5 ) == 1 )
					{
						if ( MainCanvas.dialogLength - MainCanvas.dialogIndex <= 16 )
						{
							MainCanvas.resetDialog();
						}
						else { MainCanvas.dialogIndex += 16; }
						HudRenderer.keyStates[ 5 ] = -1;
					}
					return;
				}
				switch ( this.action )
				{
					// For slot 0, actions 0..3 follow keys 8, 2, 6 and 4. When the key drops, 0
					// goes to 4, 1 to 5, 2 to 6 and 3 to 7. Door numbers here pair with edges: 1
					// at y <= 16, 2 at y >= 105, 3 at x <= 28 and 4 at x >= 134. When useDoor
					// succeeds, nextAction is set to -1 so the final setAction is skipped.
					case 0:
					{
						// When the animation finishes, the same action is issued again so the
						// cycle repeats; releasing the key below overrides that choice.
						if ( animDone )
						{
							nextAction = 0;
						}
						if ( HudRenderer.getKeyState( ( byte )8 ) < 1 )
						{
							nextAction = 4;
							break;
						}
						// exitDirs / 4 == 1 holds only for 4..7. When the 8 bit is also set
						// (12), these down-side tests fail. The slot > 0 branch tests % 8 / 4
						// instead, which accepts 12.
						if ( cellRow == 3 && MainCanvas.exitDirs / 4 == 1 && (cellCol == 5 && MainCanvas.useDoor( 6 )) )
						{
							nextAction = -1;
						}
						// The useDoor results for door 2 are ignored here, so nextAction stays 0
						// even when the door is taken.
						if ( cellRow == 3 && posY >> 8 >= 105 && MainCanvas.exitDirs / 4 == 1 )
						{
							MainCanvas.useDoor( 2 );
						}
						// Layer-1 value 58 on the row at y + 12, sampled at x - 20 and x - 15 to
						// cover the body width, opens door 2; updateTileState sets the down bit
						// for the same value.
						if ( posY >> 8 >= 105 && ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 12 ) / 16 ][ ( ( posX >> 8 ) - 20 ) / 16 ][ 1 ] == 58 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 12 ) / 16 ][ ( ( posX >> 8 ) - 15 ) / 16 ][ 1 ] == 58 ) )
						{
							MainCanvas.useDoor( 2 );
						}
						// Columns 3 and 4 of room 9 on floor 1 get door 2 at the bottom;
						// updateTileState adds the down bit in the same columns of cell (1,9).
						if ( posY >> 8 >= 105 && MainCanvas.floorNum == 1 && MainCanvas.roomNum == 9 && ( ( ( posX >> 8 ) - 17 ) / 16 == 3 || ( ( posX >> 8 ) - 17 ) / 16 == 4 ) )
						{
							MainCanvas.useDoor( 2 );
							break;
						}
						break;
					}
					case 1:
					{
						if ( animDone )
						{
							nextAction = 1;
						}
						if ( HudRenderer.getKeyState( ( byte )2 ) < 1)
						{
							nextAction = 5;
							break;
						}
						// In (3,5), column 3 also needs objectStates[24][5] == 0, which the mode 1
						// handler sets; (2,1), (2,2) and (2,4) pick door 5 or 6 by cell and
						// column. Only successful 5, 6 and 7 calls cancel the setAction; door 1
						// results are ignored.
						if ( cellRow == 3 && cellCol == 5 && MainCanvas.exitDirs / 8 == 1 && MainCanvas.objectStates[ 24 ][ 5 ] == 0 && ( ( posX >> 8 ) - 17 ) / 16 == 3 )
						{
							if ( MainCanvas.useDoor( 5 ) )
							{
								nextAction = -1;
							}
						}
						else if ( cellRow == 3 && posY >> 8 <= 16 && MainCanvas.exitDirs / 8 == 1)
						{
							MainCanvas.useDoor( 1 );
						}
						else if ( cellRow == 2 && cellCol == 1 && MainCanvas.exitDirs / 8 == 1)
						{
							if ( MainCanvas.useDoor( 5 ) )
							{
								nextAction = -1;
							}
						}
						else if ( cellRow == 2 && cellCol == 2 && MainCanvas.exitDirs / 8 == 1)
						{
							if ( MainCanvas.useDoor( 6 ) )
							{
								nextAction = -1;
							}
						}
						else if ( cellRow == 2 && cellCol == 4 && MainCanvas.exitDirs / 8 == 1)
						{
							if (((posX >> 8) - 17) / 16 == 1)
							{
								if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
								}
							}
							else if (((posX >> 8) - 17) / 16 == 6 && MainCanvas.useDoor( 6 ) )
							{
									nextAction = -1;
							}
						}
						// Layer-0 values on the row of y, sampled at x - 20 and x - 15: 17 opens
						// door 1, 19 a door chosen by floor and room, 8 door 6 and 9 door 7 or 5.
						// updateTileState gives the same values an up exit.
						if (MainCanvas.tileMap[(posY >> 8) / 16][(( posX >> 8 ) - 20) / 16][0] == 17 ||
								MainCanvas.tileMap[(posY >> 8) / 16][(( posX >> 8 ) - 15) / 16][0] == 17)
							MainCanvas.useDoor( 1 );
						// With the up climb bit, slot 0 mounts: action 8, y raised 22 px (34 in
						// cell (1,3)) and x set to column * 16 + 27. Example: x 70 is column 3, so
						// x becomes 75. Later door tests can still replace nextAction with -1.
						if ( MainCanvas.climbDirs / 8 == 1)
						{
							nextAction = 8;
							if ( cellRow == 1 && cellCol == 3 ) posY = ( ( posY >> 8 ) - 34 ) << 8;
							else posY = ( ( posY >> 8 ) - 22 ) << 8;
							posX = ( ( ( posX >> 8 ) - 17 ) / 16 * 16 + 9 + 18 ) << 8;
						}
						if (MainCanvas.tileMap[ (posY >> 8) / 16 ][(( posX >> 8 ) - 20) / 16][0] == 19 ||
								MainCanvas.tileMap[ (posY >> 8) / 16 ][(( posX >> 8 ) - 15) / 16][0] == 19)
							if (MainCanvas.floorNum == 0 || MainCanvas.floorNum == 2)
							{
								if (MainCanvas.useDoor( 5 ))
									nextAction = -1;
							}
							else if (MainCanvas.floorNum == 1 && MainCanvas.roomNum == 9)
							{
								MainCanvas.useDoor( 1 );
							}
							else if (MainCanvas.floorNum == 3)
							{
								if (MainCanvas.roomNum == 3)
								{
									MainCanvas.useDoor( 1 );
								}
								else if (MainCanvas.roomNum == 4 && MainCanvas.useDoor( 5 ))
								{
									nextAction = -1;
								}
							}
						if ((MainCanvas.tileMap[ (posY >> 8) / 16 ][(( posX >> 8 ) - 20) / 16][0] == 8 ||
								MainCanvas.tileMap[ (posY >> 8) / 16 ][(( posX >> 8) - 15) / 16][0] == 8) && MainCanvas.useDoor( 6 ))
						{
							nextAction = -1;
						}
						if (MainCanvas.tileMap[ (posY >> 8) / 16 ][(( posX >> 8 ) - 20) / 16][0] == 9 ||
								MainCanvas.tileMap[ (posY >> 8) / 16 ][(( posX >> 8 ) - 15) / 16][0] == 9)
						{
							if ( MainCanvas.floorNum == 1 )
							{
								if (MainCanvas.useDoor( 7 ))
								{
									nextAction = -1;
								}
							}
							else if ( MainCanvas.floorNum == 2 && MainCanvas.useDoor( 5 ) )
							{
								nextAction = -1;
							}
						}
						break;
					}
					case 2:
					{
						if ( animDone )
						{
							nextAction = 2;
						}
						if ( HudRenderer.getKeyState( ( byte )6 ) < 1 )
						{
							nextAction = 6;
							break;
						}
						if ( posX >> 8 >= 134 )
						{
							MainCanvas.useDoor( 4 );
							break;
						}
						break;
					}
					case 3:
					{
						if ( animDone )
						{
							nextAction = 3;
						}
						if ( HudRenderer.getKeyState( ( byte )4 ) < 1 )
						{
							nextAction = 7;
							break;
						}
						if ( posX >> 8 <= 28)
						{
							MainCanvas.useDoor( 3 );
						}
						// Spot x 115..119, y 52..56 in cell (1,3) swaps walking for climbing at
						// (107, 45); case 8's key 6 branch swaps back to action 5 at (117, 54),
						// and updateTileState marks both spots in exitDirs.
						if (cellRow == 1 && cellCol == 3 && posX >> 8 >= 115 &&
								posX >> 8 <= 119 && posY >> 8 >= 52 && posY >> 8 <= 56)
						{
							nextAction = 8;
							posX = 107 << 8;
							posY = 45 << 8;
							break;
						}
						break;
					}
					case 4:
					case 5:
					case 6:
					case 7:
					{
						// An idle slot 0 starts walking with key 6 first, then 4, 2 and 8, one per
						// call; each branch repeats the edge, climb and door tests of the matching
						// walk case, so the first press can already pass a door.
						if ( attackPhase == 0)
						{
							if ( HudRenderer.getKeyState( ( byte )6 ) >= 1 )
							{
								nextAction = 2;
								if ( posX >> 8 >= 134 )
								{
									MainCanvas.useDoor( 4 );
									break;
								}
								break;
							}
							else if ( HudRenderer.getKeyState( ( byte )4 ) >= 1 )
							{
								nextAction = 3;
								if ( posX >> 8 <= 28 )
								{
									MainCanvas.useDoor( 3 );
								}
								if ( cellRow == 1 && cellCol == 3 && posX >> 8 >= 115 && posX >> 8 <= 119 && posY >> 8 >= 52 && posY >> 8 <= 56 )
								{
									nextAction = 8;
									posX = 107 << 8;
									posY = 45 << 8;
									break;
								}
								break;
							}
							else if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 )
							{
								if ( MainCanvas.climbDirs / 8 == 1)
								{
									nextAction = 8;
									if (cellRow == 1 && cellCol == 3)
									{
										posY = ( ( posY >> 8 ) - 34 ) << 8;
									}
									else
									{
										posY = ( ( posY >> 8 ) - 22 ) << 8;
									}
									posX = ( ( ( posX >> 8 ) - 17 ) / 16 * 16 + 9 + 18 ) << 8;
									break;
								}
								else
								{
									nextAction = 1;
									if (cellRow == 3 && cellCol == 5 && MainCanvas.exitDirs / 8 == 1 &&
											MainCanvas.objectStates[24][5] == 0 && ((posX >> 8) - 17) / 16 == 3)
									{
										if (MainCanvas.useDoor( 5 ))
										{
											nextAction = -1;
										}
									}
									else if (cellRow == 2 && cellCol == 1 && MainCanvas.exitDirs / 8 == 1)
									{
										if (MainCanvas.useDoor( 5 ))
										{
											nextAction = -1;
										}
									}
									else if (cellRow == 2 && cellCol == 2 && MainCanvas.exitDirs / 8 == 1)
									{
										if (MainCanvas.useDoor( 6 ))
										{
											nextAction = -1;
										}
									}
									else if (cellRow == 2 && cellCol == 4 && MainCanvas.exitDirs / 8 == 1)
									{
										if (((posX >> 8) - 17) / 16 == 1)
										{
											if (MainCanvas.useDoor( 5 ))
											{
												nextAction = -1;
											}
										}
										else
										{
											if (((posX >> 8) - 17) / 16 == 6 && MainCanvas.useDoor( 6 ))
											{
												nextAction = -1;
											}
										}
									}
									else if (cellRow == 3 && posY >> 8 <= 16 && MainCanvas.exitDirs / 8 == 1)
									{
										MainCanvas.useDoor( 1 );
									}
									if (MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 20 ) / 16][0] == 17 ||
											MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 15 ) / 16][0] == 17)
									{
										MainCanvas.useDoor( 1 );
									}
									if (MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 20 ) / 16][0] == 19 ||
											MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 15 ) / 16][0] == 19)
									{
										if (MainCanvas.floorNum == 0 || MainCanvas.floorNum == 2)
										{
											if (MainCanvas.useDoor( 5 ))
											{
												nextAction = -1;
											}
										}
										else if (MainCanvas.floorNum == 1 && MainCanvas.roomNum == 9)
										{
											MainCanvas.useDoor( 1 );
										}
										else if (MainCanvas.floorNum == 3)
										{
											if (MainCanvas.roomNum == 3)
											{
												MainCanvas.useDoor( 1 );
											}
											else if (MainCanvas.roomNum == 4 && MainCanvas.useDoor( 5 ))
											{
												nextAction = -1;
											}
										}
									}
									if ((MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 20 ) / 16][0] == 8 ||
											MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 15 ) / 16][0] == 8) &&
											MainCanvas.useDoor( 6 ))
									{
										nextAction = -1;
									}
									if (MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 20 ) / 16][0] == 9 ||
											MainCanvas.tileMap[(posY >> 8) / 16][((posX >> 8) - 15 ) / 16][0] == 9)
									{
										if (MainCanvas.floorNum == 1)
										{
											if (MainCanvas.useDoor( 7 ))
											{
												nextAction = -1;
											}
										}
										else if (MainCanvas.floorNum == 2 && MainCanvas.useDoor( 5 ))
										{
											nextAction = -1;
										}
									}
								}
								break;
							}
							else if ( HudRenderer.getKeyState( ( byte )8 ) >= 1 )
							{
								nextAction = 0;
								if ( cellRow == 3 && MainCanvas.exitDirs / 4 == 1 && cellCol == 5  && MainCanvas.useDoor( 6 ) )
								{
									nextAction = -1;
								}
								if ( cellRow == 3 && posY >> 8 >= 105 && MainCanvas.exitDirs / 4 == 1)
								{
									MainCanvas.useDoor( 2 );
								}
								if ( posY >> 8 >= 105 && ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 12 ) / 16 ][ ( ( posX >> 8 ) - 20 ) / 16 ][ 1 ] == 58 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 12 ) / 16 ][ ( ( posX >> 8 ) - 15 ) / 16 ][ 1 ] == 58 ) )
								{
									MainCanvas.useDoor( 2 );
								}
								if ( posY >> 8 >= 105 && MainCanvas.floorNum == 1 && MainCanvas.roomNum == 9 && ( ( ( posX >> 8 ) - 17 ) / 16 == 3 || ( ( posX >> 8 ) - 17 ) / 16 == 4 ) )
								{
									MainCanvas.useDoor( 2 );
								}
								break;
							}
							else if ( HudRenderer.getKeyState( ( byte )5 ) >= 1 )
							{
								// Key 5 keeps the idle facing. With charges and energy above 0 it
								// spawns guideSprite as a new Actor of kind 1 on the facing side
								// and starts attackPhase at 1; without them nothing spawns and the
								// phase stays 0.
								nextAction = action;
								if ( charges > 0 && energy > 0)
								{
									MainCanvas.guideSprite = new Actor( 1 );
									// Facing 4 gives sprite action 4 at (x - 5, y + 31), 5 gives 5
									// at (x + 5, y - 36), 6 gives 0 at (x + 32, y) and 7 gives 1
									// at (x - 33, y); the +2 and -2 steps below assume these four
									// starting actions.
									switch ( this.action )
									{
										case 4:
										{
											MainCanvas.guideSprite.setAction( 4, true );
											MainCanvas.guideSprite.setPosition( ( posX >> 8 ) - 5, ( posY >> 8 ) + 31 );
											break;
										}
										case 5:
										{
											MainCanvas.guideSprite.setAction( 5, true );
											MainCanvas.guideSprite.setPosition( ( posX >> 8 ) + 5, ( posY >> 8 ) - 36 );
											break;
										}
										case 6:
										{
											MainCanvas.guideSprite.setAction( 0, true );
											MainCanvas.guideSprite.setPosition( ( posX >> 8 ) + 32, posY >> 8 );
											break;
										}
										case 7:
										{
											MainCanvas.guideSprite.setAction( 1, true );
											MainCanvas.guideSprite.setPosition( ( posX >> 8 ) - 33, posY >> 8 );
											break;
										}
									}
									Monster.attackPhase = 1;
								}
								break;
							}
							else
							{
								if ( animDone )
								{
									nextAction = action;
									break;
								}
								break;
							}
						}
						else
						{
							// attackPhase is shared by every Monster. While key 5 is held it
							// climbs to 4, where the guide sprite's action moves up by 2.
							// Otherwise it drops by one per call, reverting the sprite at 2 and
							// dropping it at 0, so a release from 4 takes four calls. Running out
							// of charges or energy counts down the same way but returns without
							// any setAction.
							if ( Monster.attackPhase <= 0)
							{
								break;
							}
							// attackPhase leaves 0 in this class only together with a new
							// guideSprite, which is what lets the sprite be read here and below
							// without a null test.
							if ( charges == 0 || energy <= 0)
							{
								Monster.attackPhase--;
								if ( Monster.attackPhase == 2 && ( MainCanvas.guideSprite.action == 2 || MainCanvas.guideSprite.action == 3 || MainCanvas.guideSprite.action == 6 || MainCanvas.guideSprite.action == 7 ) )
								{
									MainCanvas.guideSprite.setAction( MainCanvas.guideSprite.action - 2, true );
								}
								if ( Monster.attackPhase == 0)
								{
									MainCanvas.guideSprite = null;
								}
								return;
							}
							// Example: three held calls take the phase from 1 to 4, turning sprite
							// action 0 into 2; at 4 the sprite's action is already 2, 3, 6 or 7,
							// so holding longer changes nothing. Release then runs 3, 2 (back to
							// 0), 1 and 0 (sprite dropped).
							nextAction = action;
							if ( HudRenderer.getKeyState( ( byte )5 ) >= 1 )
							{
								if ( Monster.attackPhase <= 3)
								{
									Monster.attackPhase++;
								}
								if ( Monster.attackPhase == 4 )
								{
									if ( MainCanvas.guideSprite.action == 0 || MainCanvas.guideSprite.action == 1 || MainCanvas.guideSprite.action == 4 || MainCanvas.guideSprite.action == 5 )
									{
										MainCanvas.guideSprite.setAction( MainCanvas.guideSprite.action + 2, true );
									}
								}
							}
							if ( HudRenderer.getKeyState( ( byte )5 ) >= 1 )
							{
								break;
							}
							Monster.attackPhase--;
							if ( Monster.attackPhase == 2 && ( MainCanvas.guideSprite.action == 2 || MainCanvas.guideSprite.action == 3 || MainCanvas.guideSprite.action == 6 || MainCanvas.guideSprite.action == 7 ) )
							{
								MainCanvas.guideSprite.setAction( MainCanvas.guideSprite.action - 2, true );
							}
							if ( Monster.attackPhase == 0)
							{
								MainCanvas.guideSprite = null;
								break;
							}
							break;
						}
					}
					// Slot 0 on a ladder: 8 hangs still, and keys 4, 6, 2 and 8 pick 11, 12, 9 and
					// 10 when the matching climbDirs bit is set. Left and right set y to ((y - 8)
					// / 16) * 16 + 18, e.g. y 60 gives 3 * 16 + 18 = 66.
					case 8:
					{
						if ( HudRenderer.getKeyState( ( byte )4 ) >= 1 )
						{
							if ( MainCanvas.climbDirs % 4 / 2 == 1)
							{
								nextAction = 11;
								posY = ( ( ( posY >> 8 ) - 8 ) / 16 * 16 + 18 ) << 8;
							}
							// At the left edge (x at most 30, except in cell (3,2)), floors 1 and
							// 3 leave through door 5.
							if ( posX >> 8 <= 30 && ( cellRow != 3 || cellCol != 2 ) )
							{
								if ( MainCanvas.floorNum == 1 )
								{
									if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
									}
								}
								else if ( MainCanvas.floorNum == 3 )
								{
									if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
										break;
									}
									break;
								}
							}
						}
						else if ( HudRenderer.getKeyState( ( byte )6 ) >= 1 )
						{
							if ( cellRow == 1 && cellCol == 3 && posX >> 8 == 107 && posY >> 8 >= 43 && posY >> 8 <= 47 )
							{
								nextAction = 5;
								posX = 117 << 8;
								posY = 54 << 8;
							}
							if ( MainCanvas.climbDirs % 2 == 1)
							{
								nextAction = 12;
								posY = ( ( ( posY >> 8 ) - 8 ) / 16 * 16 + 18 ) << 8;
							}
							if ( posX >> 8 >= 134 )
							{
								if ( MainCanvas.floorNum == 1 )
								{
									if ( MainCanvas.useDoor( 6 ) )
									{
										nextAction = -1;
									}
								}
								else if ( MainCanvas.floorNum == 3 )
								{
									if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
										break;
									}
									break;
								}
							}
						}
						else if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 )
						{
							if ( MainCanvas.climbDirs / 8 == 1)
							{
								nextAction = 9;
								posX = ( ( ( posX >> 8 ) - 17 ) / 16 * 16 + 9 + 18 ) << 8;
							}
							// Leaving through the top edge (y at most 18) exists only in rooms 2
							// and 4 of floor 0 and rooms 3 and 9 of floor 1.
							if ( posY >> 8 <= 18 && ( MainCanvas.floorNum == 0 && MainCanvas.roomNum == 2 || MainCanvas.floorNum == 0 && MainCanvas.roomNum == 4 || MainCanvas.floorNum == 1 && MainCanvas.roomNum == 3 || MainCanvas.floorNum == 1 && MainCanvas.roomNum == 9 ) && MainCanvas.useDoor( 5 ) )
							{
								nextAction = -1;
								break;
							}
							break;
						}
						else if ( HudRenderer.getKeyState( ( byte )8 ) >= 1 )
						{
							// Climbing down through a door: cell (1,3) at y 47 or more takes door
							// 6, cell (2,4) at y 105 or more takes door 7.
							if ( MainCanvas.climbDirs % 8 / 4 == 1 && (( cellRow == 1 && cellCol == 3 &&
									posY >> 8 >= 47) || ( cellRow == 2 && cellCol == 4 &&
									posY >> 8 >= 105 )))
							{
								if ( cellRow == 1)
								{
									if ( MainCanvas.useDoor( 6 ) )
									{
										nextAction = -1;
									}
									break;
								}
								if ( cellRow == 2 && MainCanvas.useDoor( 7 ) )
								{
									nextAction = -1;
								}
								break;
							}
							if ( MainCanvas.climbDirs % 8 / 4 == 1)
							{
								nextAction = 10;
								posX = ( ( ( posX >> 8 ) - 17 ) / 16 * 16 + 9 + 18 ) << 8;
							}
							// If the tile one row below the feet is layer-0 4, 12 or 21, the
							// values update lets through, slot 0 steps off in action 5, 15 px
							// lower.
							if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 5 ) / 16 + 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 4 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 5 ) / 16 + 1 ][(( posX >> 8 ) - 17 ) / 16][ 0 ] == 12 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 5 ) / 16 + 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 21 )
							{
								nextAction = 5;
								posY = ( ( posY >> 8 ) + 15 ) << 8;
								break;
							}
							break;
						}
						else
						{
							break;
						}
						break;
					}
					// Climbing moves repeat only while the key is held and the climb bit remains;
					// otherwise they fall back to 8. Case 10 also lifts y by 2 px when the down
					// bit is gone.
					case 9:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 && MainCanvas.climbDirs / 8 != 0)
						{
							if ( posY >> 8 <= 18 && ( MainCanvas.floorNum == 0 && MainCanvas.roomNum == 2 || MainCanvas.floorNum == 0 && MainCanvas.roomNum == 4 || MainCanvas.floorNum == 1 && MainCanvas.roomNum == 3 || MainCanvas.floorNum == 1 && MainCanvas.roomNum == 9 ) && MainCanvas.useDoor( 5 ) )
							{
								nextAction = -1;
							}
							break;
						}
						nextAction = 8;
						break;
					}
					case 10:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )8 ) >= 1 && MainCanvas.climbDirs % 8 / 4 != 0)
						{
							if ( MainCanvas.climbDirs % 8 / 4 == 1 && ( ( cellRow == 1 && cellCol == 3 && posY >> 8 >= 47 ) || ( cellRow == 2 && cellCol == 4 && posY >> 8 >= 105 ) ) )
							{
								if ( cellRow == 1 )
								{
									if ( MainCanvas.useDoor( 6 ) )
									{
										nextAction = -1;
									}
								}
								else if ( cellRow == 2 && MainCanvas.useDoor( 7 ) )
								{
									nextAction = -1;
								}
							}
							break;
						}
						nextAction = 8;
						if ( MainCanvas.climbDirs % 8 / 4 == 0)
						{
							posY = ( ( posY >> 8 ) - 2 ) << 8;
							break;
						}
						break;
					}
					case 11:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )4 ) < 1 || MainCanvas.climbDirs % 4 / 2 == 0)
						{
							nextAction = 8;
						}
						// Climbing sideways into an edge uses the same doors as case 8: door 5 on
						// floors 1 and 3 at the left, door 6 on floor 1 or door 5 on floor 3 at
						// the right.
						if ( posX >> 8 <= 30 )
						{
							if ( MainCanvas.floorNum == 1 )
							{
								if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
								}
							}
							else if ( MainCanvas.floorNum == 3 )
							{
								if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
									break;
								}
								break;
							}
						}
						break;
					}
					case 12:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )6 ) < 1 || MainCanvas.climbDirs % 2 == 0)
						{
							nextAction = 8;
						}
						if ( posX >> 8 >= 134 )
						{
							if ( MainCanvas.floorNum == 1 )
							{
								if ( MainCanvas.useDoor( 6 ) )
								{
									nextAction = -1;
								}
							}
							else if ( MainCanvas.floorNum == 3 )
							{
								if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
									break;
								}
								break;
							}
						}
						break;
					}
					default:
					{
						break;
					}
				}
			}
			else if ( this.slot > 0 )
			{
				// A follower in control closes dialogs itself and returns, so it does not move
				// while one is open.
				if ( MainCanvas.dialogOpen )
				{
					if ( HudRenderer.getKeyState( ( byte )5 ) == 1 )
					{
						MainCanvas.resetDialog();
					}
					return;
				}
				else if ( MainCanvas.nearbyFollower == this.slot && ( HudRenderer.getKeyState( ( byte )5 ) == 1 || HudRenderer.getKeyState( ( byte )10 ) == 1 ) )
				{
					MainCanvas.activeFollower = 0;
					for ( int i = 0; i < 10; ++i )
					{
						if ( flags[ i ] )
						{
							MainCanvas.applyItem( i, MainCanvas.player );
							flags[ i ] = false;
						}
					}
					return;
				}
				else if ( HudRenderer.getKeyState( ( byte )10 ) == 1 )
				{
					// Key 10 alone returns control only while this slot's action is 8..15.
					if ( MainCanvas.monsters[ MainCanvas.activeFollower - 1 ].action >= 8 && MainCanvas.monsters[ MainCanvas.activeFollower - 1 ].action <= 15 )
					{
						MainCanvas.activeFollower = 0;
						HudRenderer.keyStates[ 10 ] = 0;
						if ( cellRow != MainCanvas.player.cellRow || cellCol != MainCanvas.player.cellCol )
						{
							MainCanvas.mapReload = true;
							MainCanvas.floorNum = MainCanvas.player.cellRow;
							MainCanvas.roomNum = MainCanvas.player.cellCol;
						}
						return;
					}
				}
				// Follower walks 0 up (key 2), 2 right (6), 4 down (8) and 7 left (4) fall back to
				// idles 8, 9, 11 and 10; walks 5, 1, 3 and 6 fall back to 15, 12, 14 and 13. Edge
				// doors are 1 near y 16, 2 near y 113, 3 at x 20 or less and 4 at x 138 or more.
				switch ( this.action )
				{
					case 0:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )2 ) < 1 )
						{
							nextAction = 8;
							break;
						}
						if ( cellRow == 3 && cellCol == 5 && MainCanvas.exitDirs / 8 == 1 && MainCanvas.objectStates[ 24 ][ 5 ] == 0 && ( ( posX >> 8 ) - 17 ) / 16 == 3 )
						{
							if ( MainCanvas.useDoor( 5 ) )
							{
								nextAction = -1;
								break;
							}
							break;
						}
						else if ( cellRow == 0 && cellCol == 4 && MainCanvas.exitDirs / 8 == 1)
						{
							nextAction = 15;
							posX = 43 << 8;
							posY = 73 << 8;
							break;
						}
						else if ( cellRow == 3 && posY >> 8 <= 16 && MainCanvas.exitDirs / 8 == 1)
						{
							MainCanvas.useDoor( 1 );
							break;
						}
						else
						{
							// Otherwise an up exit needs the up bit, and the tile one row above
							// the feet picks the door: layer 2 value 99 gives door 6 at two spots
							// and 5 elsewhere, layer 0 19 in listed cells gives 5, 8 gives 6, 9
							// gives 7 on row 1 and 5 elsewhere, and any other tile gives door 1.
							if ( MainCanvas.exitDirs / 8 != 1)
							{
								break;
							}
							if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] == 99 )
							{
								if ( ( cellRow == 1 && cellCol == 1 && ( ( posX >> 8 ) - 17 ) / 16 == 6 ) || ( cellRow == 2 && cellCol == 1 ) )
								{
									if ( MainCanvas.useDoor( 6 ) )
									{
										nextAction = -1;
									}
								}
								else if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
								}
							}
							else if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 19 && ( ( cellRow == 0 && ( cellCol == 3 || cellCol == 4 || cellCol == 5 ) ) || ( cellRow == 2 && cellCol == 5 ) || ( cellRow == 3 && cellCol == 4 ) ) )
							{
								if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
								}
							}
							else if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 8 )
							{
								if ( MainCanvas.useDoor( 6 ) )
								{
									nextAction = -1;
								}
							}
							else if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 9 )
							{
								if ( cellRow == 1 )
								{
									if ( MainCanvas.useDoor( 7 ) )
									{
										nextAction = -1;
									}
								}
								else if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
								}
							}
							else
							{
								MainCanvas.useDoor( 1 );
							}
							break;
						}
					}
					case 1:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )6 ) < 1 )
						{
							nextAction = 12;
							break;
						}
						break;
					}
					case 2:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )6 ) < 1)
						{
							nextAction = 9;
							break;
						}
						if ( posX >> 8 >= 138 )
						{
							MainCanvas.useDoor( 4 );
							break;
						}
						break;
					}
					case 3:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )8 ) < 1 )
						{
							nextAction = 14;
							break;
						}
						// Leaving downward at y 115 or more depends on row and column: row 1
						// columns 0, 2 and 7 use doors 5, 6 and 7; row 2 columns 1 and 5 use doors
						// 5 and 6.
						if ( posY >> 8 >= 115 )
						{
							if ( cellRow == 1 )
							{
								if ( ( ( posX >> 8 ) - 17 ) / 16 == 0 )
								{
									if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
										break;
									}
									break;
								}
								else if ( ( ( posX >> 8 ) - 17 ) / 16 == 2 )
								{
									if ( MainCanvas.useDoor( 6 ) )
									{
										nextAction = -1;
										break;
									}
									break;
								}
								else if ( ( ( posX >> 8 ) - 17 ) / 16 == 7 )
								{
									if ( MainCanvas.useDoor( 7 ) )
									{
										nextAction = -1;
										break;
									}
									break;
								}
								break;
							}
							else if ( cellRow == 2 )
							{
								if ( ( ( posX >> 8 ) - 17 ) / 16 == 1 )
								{
									if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
										break;
									}
									break;
								}
								else if ( ( ( posX >> 8 ) - 17 ) / 16 == 5 )
								{
									if ( MainCanvas.useDoor( 6 ) )
									{
										nextAction = -1;
										break;
									}
									break;
								}
								break;
							}
							else
							{
								break;
							}
						}
						break;
					}
					case 4:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )8 ) < 1 )
						{
							nextAction = 11;
							break;
						}
						// In (1,5), column 7 with the down bit uses door 8; updateTileState adds
						// that bit there once tile (7,7) holds 99 in layer 2.
						if ( cellRow == 1 && cellCol == 5 && MainCanvas.exitDirs % 8 / 4 == 1 && ( ( posX >> 8 ) - 17 ) / 16 == 7)
						{
							MainCanvas.useDoor( 8 );
							break;
						}
						else if ( cellRow == 3 && posY >> 8 >= 113 && MainCanvas.exitDirs % 8 / 4 == 1)
						{
							MainCanvas.useDoor( 2 );
							break;
						}
						else
						{
							if ( MainCanvas.exitDirs % 8 / 4 != 1)
							{
								break;
							}
							MainCanvas.useDoor( 2 );
							break;
						}
					}
					case 5:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )2 ) < 1 )
						{
							nextAction = 15;
							break;
						}
						if ( posY >> 8 <= 8 && cellRow == 0 && cellCol == 4)
						{
							if ( MainCanvas.useDoor( 5 ) )
							{
								nextAction = -1;
								break;
							}
							break;
						}
						break;
					}
					case 6:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )4 ) < 1 )
						{
							nextAction = 13;
							break;
						}
						break;
					}
					case 7:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )4 ) < 1 )
						{
							nextAction = 10;
							break;
						}
						if ( posX >> 8 <= 20 )
						{
							MainCanvas.useDoor( 3 );
							break;
						}
						break;
					}
					case 8:
					case 9:
					case 10:
					case 11:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						// Later key blocks overwrite nextAction, so key 6 beats 4, 4 beats 8 and
						// 8 beats 2. The door calls of the earlier blocks still run.
						if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 )
						{
							nextAction = 0;
							if ( cellRow == 3 && cellCol == 5 && MainCanvas.exitDirs / 8 == 1 && MainCanvas.objectStates[ 24 ][ 5 ] == 0 && ( ( posX >> 8 ) - 17 ) / 16 == 3 )
							{
								if ( MainCanvas.useDoor( 5 ) )
								{
									nextAction = -1;
								}
							}
							else if ( cellRow == 0 && cellCol == 4 && MainCanvas.exitDirs / 8 == 1 )
							{
								nextAction = 15;
								posX = 43 << 8;
								posY = 73 << 8;
							}
							else if ( cellRow == 3 && posY >> 8 <= 16 && MainCanvas.exitDirs / 8 == 1)
							{
								MainCanvas.useDoor( 1 );
							}
							else if ( MainCanvas.exitDirs / 8 == 1)
							{
								if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] == 99 )
								{
									if ( ( cellRow == 1 && cellCol == 1 && ( ( posX >> 8 ) - 17 ) / 16 == 6 ) || ( cellRow == 2 && cellCol == 1 ) )
									{
										if ( MainCanvas.useDoor( 6 ) )
										{
											nextAction = -1;
										}
									}
									else if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
									}
								}
								else if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 19 && ( ( cellRow == 0 && ( cellCol == 3 || cellCol == 4 || cellCol == 5 ) ) || ( cellRow == 2 && cellCol == 5 ) || ( cellRow == 3 && cellCol == 4 ) ) )
								{
									if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
									}
								}
								else if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 8 )
								{
									if ( MainCanvas.useDoor( 6 ) ) { nextAction = -1; }
								}
								else if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 9 )
								{
									if ( cellRow == 1)
									{
										if ( MainCanvas.useDoor( 7 ) )
										{ nextAction = -1; }
									}
									else if ( MainCanvas.useDoor( 5 ) )
									{
										nextAction = -1;
									}
								}
								else
								{
									MainCanvas.useDoor( 1 );
								}
							}
						}
						if ( HudRenderer.getKeyState( ( byte )8 ) >= 1 )
						{
							nextAction = 4;
							if ( cellRow == 1 && cellCol == 5 && MainCanvas.exitDirs % 8 / 4 == 1 && ( ( posX >> 8 ) - 17 ) / 16 == 7 )
							{
								MainCanvas.useDoor( 8 );
							}
							else if ( cellRow == 3 && posY >> 8 >= 113 && MainCanvas.exitDirs % 8 / 4 == 1)
							{
								MainCanvas.useDoor( 2 );
							}
							else if ( MainCanvas.exitDirs % 8 / 4 == 1)
							{
								MainCanvas.useDoor( 2 );
							}
						}
						if ( HudRenderer.getKeyState( ( byte )4 ) >= 1 )
						{
							nextAction = 7;
							if ( posX >> 8 <= 20 )
							{
								MainCanvas.useDoor( 3 );
							}
						}
						if ( HudRenderer.getKeyState( ( byte )6 ) >= 1 )
						{
							nextAction = 2;
							if ( posX >> 8 >= 138 )
							{
								MainCanvas.useDoor( 4 );
								break;
							}
							break;
						}
						else
						{
							break;
						}
					}
					case 12:
					case 13:
					case 14:
					case 15:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						// Here too the later block wins: key 6 gives 1, ahead of 4 giving 6, 8
						// giving 3 and 2 giving 5.
						if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 )
						{
							nextAction = 5;
							if ( posY >> 8 <= 8 && cellRow == 0 && cellCol == 4)
							{
								if ( MainCanvas.useDoor( 5 ) ) { nextAction = -1; }
							}
						}
						if ( HudRenderer.getKeyState( ( byte )8 ) >= 1 )
						{
							nextAction = 3;
							if ( posY >> 8 >= 115 )
							{
								if ( cellRow == 1 )
								{
									if ( ( ( posX >> 8 ) - 17 ) / 16 == 0)
									{
										if ( MainCanvas.useDoor( 5 ) )
										{
											nextAction = -1;
										}
									}
									else if ( ( ( posX >> 8 ) - 17 ) / 16 == 2)
									{
										if ( MainCanvas.useDoor( 6 ) )
										{
											nextAction = -1;
										}
									}
									else if ( ( ( posX >> 8 ) - 17 ) / 16 == 7)
									{
										if ( MainCanvas.useDoor( 7 ) )
										{
											nextAction = -1;
										}
									}
								}
								else if ( cellRow == 2)
								{
									if ( ( ( posX >> 8 ) - 17 ) / 16 == 1)
									{
										if ( MainCanvas.useDoor( 5 ) )
										{
											nextAction = -1;
										}
									}
									else if ( ( ( posX >> 8 ) - 17 ) / 16 == 5)
									{
										if ( MainCanvas.useDoor( 6 ) )
										{
											nextAction = -1;
										}
									}
								}
							}
							// In cell (0,4), key 8 gives action 16 instead; from y 70 down it
							// lands in action 8 at y 78, as case 16 does.
							if ( cellRow == 0 && cellCol == 4)
							{
								nextAction = 16;
								if ( posY >> 8 >= 70)
								{
									nextAction = 8;
									posY = 78 << 8;
								}
							}
						}
						if ( HudRenderer.getKeyState( ( byte )4 ) >= 1 )
						{
							nextAction = 6;
						}
						if ( HudRenderer.getKeyState( ( byte )6 ) >= 1 )
						{
							nextAction = 1;
						}
						break;
					}
					case 16:
					{
						if ( animDone )
						{
							nextAction = action;
						}
						if ( HudRenderer.getKeyState( ( byte )8 ) < 1 )
						{
							nextAction = 15;
							break;
						}
						if ( posY >> 8 >= 70)
						{
							nextAction = 8;
							posY = 78 << 8;
							break;
						}
						break;
					}
					default:
					{
						break;
					}
				}
				// In cells (1,12) and (2,10), vertical moves 3 and 5 are cancelled at y 96 or less
				// outside the door columns, and horizontal moves 1 and 6 are cancelled below y 96
				// inside them. A cancel skips setAction, so the current action carries on.
				if ( cellRow == 1 && cellCol == 12 )
				{
					if ( posY >> 8 <= 96 && ( ( ( posX >> 8 ) - 17 ) / 16 != 0 && ( ( posX >> 8 ) - 17 ) / 16 != 2 && ( ( posX >> 8 ) - 17 ) / 16 != 7 ) && ( nextAction == 3 || nextAction == 5 ) )
					{
						nextAction = -1;
					}
					if ( posY >> 8 > 96 && ( ( ( posX >> 8 ) - 17 ) / 16 == 0 || ( ( posX >> 8 ) - 17 ) / 16 == 2 || ( ( posX >> 8 ) - 17 ) / 16 == 7 ) &&  ( nextAction == 1 || nextAction == 6 ) )
					{
						nextAction = -1;
					}
				}
				if ( cellRow == 2 && cellCol == 10 )
				{
					if ( posY >> 8 <= 96 && ( ( ( posX >> 8 ) - 17 ) / 16 != 1 && ( ( posX >> 8 ) - 17 ) / 16 != 5 ) && ( nextAction == 3 || nextAction == 5 ) ) { nextAction = -1; }
					if ( posY >> 8 > 96 && ( ( ( posX >> 8 ) - 17 ) / 16 == 1 || ( ( posX >> 8 ) - 17 ) / 16 == 5 ) && ( nextAction == 1 || nextAction == 6 ) ) { nextAction = -1; }
				}
			}
		}
		// A changed action is set with true; a repeated one is passed again with false on every
		// call that reaches here.
		if ( nextAction != -1 ) { if ( action != nextAction ) setAction( nextAction, true ); else { setAction( action, false ); } }
	}
	
	/**
	 * Steers a follower one axis at a time toward a target spot, snapping onto it when close, then
	 * idles facing the same way as the player; during an escape it heads to a fixed spot per slot
	 * and counts arrivals.
	 */
	public void followPath( )
	{
		final int action = this.action;
		int nextAction = -1;
		int targetX = 0;
		int targetY = 0;
		// target spot next to the player, depending on which way the player faces
		if ( MainCanvas.player.action >= 8 )
		{
			// Player actions 8 and up put the spot 10 px below the player; otherwise it lies
			// behind the player's last walk: 14 px above for actions 0 and 4, 19 px below for 1
			// and 5, 15 px left for 2 and 6, and 15 px right for 3 and 7.
			targetX = MainCanvas.player.posX >> 8;
			targetY = ( MainCanvas.player.posY >> 8 ) + 10;
		}
		else if ( MainCanvas.player.action % 4 == 0)
		{
			targetX = MainCanvas.player.posX >> 8;
			targetY = ( MainCanvas.player.posY >> 8 ) - 14;
		}
		else if ( MainCanvas.player.action % 4 == 1)
		{
			targetX = MainCanvas.player.posX >> 8;
			targetY = ( MainCanvas.player.posY >> 8 ) + 19;
		}
		else if ( MainCanvas.player.action % 4 == 2)
		{
			targetX = ( MainCanvas.player.posX >> 8 ) - 15;
			targetY = ( MainCanvas.player.posY >> 8 ) + 8;
		}
		else if ( MainCanvas.player.action % 4 == 3)
		{
			targetX = ( MainCanvas.player.posX >> 8 ) + 15;
			targetY = ( MainCanvas.player.posY >> 8 ) + 8;
		}
		// An escape overrides the spot: slots 1..3 go to x 28, 44 and 60, slots 4..6 to 100, 116
		// and 132, slots 7 and up from x 32 in 16 px steps, at y 78 for slots up to 6 and 104
		// otherwise. Example: slot 9 goes to (64, 104).
		if ( escapeCount > 0)
		{
			if ( this.slot >= 1 && slot<= 3)
			{
				targetX = 28 + 16 * ( this.slot - 1 );
			}
			else if ( this.slot >= 4 && slot<= 6)
			{
				targetX = 100 + 16 * ( this.slot - 4 );
			}
			else if ( this.slot >= 7)
			{
				targetX = 32 + 16 * ( this.slot - 7 );
			}
			if ( this.slot <= 6) { targetY = 78; } else { targetY = 104; }
		}
		// The smaller gap closes first: x moves when it is off by less than y, or when y already
		// matches. Example: from (50, 60) toward (55, 90), x is 5 off and y 30, so action 2 walks
		// right until within 3 px, where x snaps to 55; then action 4 walks down, snapping within
		// 2 px.
		if ( cellRow != 0 || cellCol != 4 || ( this.action <= 11 && this.action != 5 ) )
		{
			if ( ( HudRenderer.abs( ( posX >> 8 ) - targetX ) < HudRenderer.abs( ( posY >> 8 ) - targetY ) && HudRenderer.abs( ( posX >> 8 ) - targetX ) > 0 ) || HudRenderer.abs( ( posY >> 8 ) - targetY ) == 0)
			{
				if ( posX >> 8 > targetX)
				{
					if ( posX >> 8 < targetX + 3 )
					{
						posX = targetX << 8;
					}
					else
					{
						nextAction = 7;
					}
				}
				else if ( posX >> 8 < targetX)
				{
					if ( posX >> 8 > targetX - 3)
					{
						posX = targetX << 8;
					}
					else
					{
						nextAction = 2;
					}
				}
			}
			else if ( posY >> 8 > targetY)
			{
				if ( posY >> 8 < targetY + 2)
				{
					posY = targetY << 8;
				}
				else
				{
					nextAction = 0;
				}
			}
			else if ( posY >> 8 < targetY)
			{
				if ( posY >> 8 > targetY - 2)
				{
					posY = targetY << 8;
				}
				else
				{
					nextAction = 4;
				}
			}
		}
		// In cell (0,4), a follower in action 5 or above 11 moves only vertically, with 5 and 16.
		// It drops back to action 8 at y 80 once y reaches 70 while the player's action is below
		// 8, and one in action 0 or 8 at y 75..76 re-enters at (43, 68) with action 15 when the
		// player's action is 8 or more.
		if ( cellRow == 0 && cellCol == 4)
		{
			if ( this.action > 11 || this.action == 5)
			{
				if ( posY >> 8 > targetY)
				{
					if ( posY >> 8 < targetY + 2)
					{
						posY = targetY << 8;
					}
					else
					{
						nextAction = 5;
					}
				}
				else if ( posY >> 8 <= targetY)
				{
					if ( posY >> 8 > targetY - 2)
					{
						posY = targetY << 8;
					}
					else
					{
						nextAction = 16;
					}
				}
			}
			if ( posY >> 8 >= 70 && this.action > 11 && MainCanvas.player.action < 8)
			{
				posY = 80 << 8;
				nextAction = 8;
			}
			if ( posY >> 8 <= 76 && posY >> 8 >= 75 && ( this.action == 0 || this.action == 8 ) && MainCanvas.player.action >= 8)
			{
				posY = 68 << 8;
				posX = 43 << 8;
				nextAction = 15;
			}
		}
		// On the spot it idles by the player's action % 4: 0, 1, 2 and 3 give 11, 8, 9 and 10; in
		// action 5 or above 11 it uses 15 instead.
		if ( posX >> 8 == targetX && posY >> 8 == targetY)
		{
			if ( this.action != 5 && this.action <= 11)
			{
				if ( MainCanvas.player.action % 4 == 0 )
				{
					nextAction = 11;
				}
				else if ( MainCanvas.player.action % 4 == 1 )
				{
					nextAction = 8;
				}
				else if ( MainCanvas.player.action % 4 == 2 )
				{
					nextAction = 9;
				}
				else if ( MainCanvas.player.action % 4 == 3 )
				{
					nextAction = 10;
				}
			}
			else
			{
				nextAction = 15;
			}
			// Each arrival during an escape adds one and faces 11 for slots up to 6, else 8.
			// Starting from 1, the tenth value comes after nine arrival calls and ends the escape,
			// clearing control and the companion and showing the player's cell again.
			if ( escapeCount > 0 )
			{
				++escapeCount;
				if ( slot <= 6 )
				{
					nextAction = 11;
				}
				else
				{
					nextAction = 8;
				}
				if ( escapeCount == 10 )
				{
					escapeCount = 0;
					MainCanvas.player.escapeCount = 0;
					MainCanvas.activeFollower = 0;
					MainCanvas.companion = -1;
					if ( cellRow != MainCanvas.player.cellRow || cellCol != MainCanvas.player.cellCol )
					{
						MainCanvas.mapReload = true;
						MainCanvas.floorNum = MainCanvas.player.cellRow;
						MainCanvas.roomNum = MainCanvas.player.cellCol;
					}
					// The first eleven entries of monsters must all stand in cell (1,11) to set
					// ready, clear [6] of door link 41 and show dialog 42; otherwise a random
					// dialog 36..38 is shown.
					boolean allGathered = true;
					for ( int i = 0; i < 11; ++i )
					{
						if ( MainCanvas.monsters[ i ].cellRow != 1 || MainCanvas.monsters[ i ].cellCol != 11 )
						{
							allGathered = false;
							break;
						}
					}
					if ( allGathered )
					{
						MainCanvas.ready = true;
						MainCanvas.doorLinks[ 41 ][ 6 ] = 0;
						MainCanvas.showDialog( this.slot, 42 );
					}
					else
					{
						MainCanvas.showDialog( this.slot, HudRenderer.randomInRange( 36, 38 ) );
					}
				}
			}
		}
		// A repeated action is passed again only after its animation is done, unlike think, which
		// passes it on every call.
		if ( nextAction != -1 )
		{
			if ( nextAction == action )
			{
				if ( animDone )
				{
					setAction( nextAction, false );
				}
			}
			else
			{
				setAction( nextAction, true );
			}
		}
	}
	
	/**
	 * Rebuilds climbDirs and exitDirs as bit sets from this actor's position. In climbDirs, 8
	 * goes with up (key 2), 4 with down (key 8), 2 with left (key 4) and 1 with right (key 6);
	 * case 8 of think tests them as / 8, % 8 / 4, % 4 / 2 and % 2. For example, 14 allows up, down
	 * and left but not right. Assignments with = discard bits set earlier in the method, while +=
	 * adds to them, so the order of these blocks decides the result.
	 */
	public void updateTileState( )
	{
		// For slot 0 the feet row is y + 15. Floor under the feet (layer 0 4, 12 or 21) with
		// layer-1 value 21, 26 or 27 one row up gives up only (8); standing on such a layer-1
		// value gives 12 and adds 1 or 2 when value 28 lies right or left on the row of y - 8.
		if ( this.slot == 0 )
		{
			if ( ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 4 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 12 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] == 21 ) && ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 21 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 26 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 27 ) )
			{
				MainCanvas.climbDirs = 8;
			}
			if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 21 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 26 || MainCanvas.tileMap[ ( ( posY >> 8 ) + 15 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 27 )
			{
				MainCanvas.climbDirs = 12;
				// The column bounds keep both neighbour lookups inside 0..7; with 28 on both sides
				// the result is 12 + 1 + 2 = 15.
				if ( ( ( posX >> 8 ) - 17 ) / 16 + 1 < 8 && MainCanvas.tileMap[ ( ( posY >> 8 ) - 8 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 + 1 ][ 1 ] == 28 )
				{
                    MainCanvas.climbDirs++;
                }
				if (((posX >> 8) - 17) / 16 - 1 >= 0 && MainCanvas.tileMap[(( posY >> 8 ) - 8 ) / 16][((posX >> 8) - 17) / 16 - 1][1] == 28)
                    MainCanvas.climbDirs += 2;
			}
			// Value 28 in the actor's own column on the y - 8 row replaces all bits with 3, left
			// and right only.
			if (MainCanvas.tileMap[( ( posY >> 8 ) - 8 ) / 16][(( posX >> 8 ) - 17) / 16][1] == 28 ) MainCanvas.climbDirs = 3;
			// Cell (1,3) column 5 above y 70 gets the up bit when nothing else was set, and cell
			// (2,4) at y 70..73 loses it.
			if ( cellRow == 1 && cellCol == 3 && ( ( posX >> 8 ) - 17 ) / 16 == 5 && posY >> 8 <= 70 && MainCanvas.climbDirs == 0)
				MainCanvas.climbDirs = 8;
			if ( cellRow == 2 && cellCol == 4 && posY >> 8 <= 73 && posY >> 8 >= 70 && MainCanvas.climbDirs / 8 == 1)
				MainCanvas.climbDirs -= 8;
			// Without flags[2], any climb bits are cleared outside cell (0,4). The return exits
			// only updateTileState, so think carries on with climbDirs at 0.
			if ( MainCanvas.climbDirs != 0 && !flags[ 2 ] && ( cellRow != 0 || cellCol != 4 ) )
			{
				MainCanvas.climbDirs = 0;
				if ( HudRenderer.getKeyState( ( byte )2 ) >= 1)
				{
					MainCanvas.showDialog( 0, 30 );
					return;
				}
			}
		}
		// think reads exit bit 8 as up and 4 as down, with the same weights as the climb bits.
		if ( this.slot == 0)
		{
			if ( cellRow == 1 && cellCol == 3)
			{
				// These two spots are the swap points between walking and climbing used in think's
				// cases 3 and 8; they add 2 and 1 onto whatever exit value is already there.
				if ( posX >> 8 >= 115 && posX >> 8 <= 120 && posY >> 8 >= 52 && posY >> 8 <= 56)
				{
					MainCanvas.exitDirs += 2;
				}
				if ( posX >> 8 == 107 && posY >> 8 >= 43 && posY >> 8 <= 47)
				{
					++MainCanvas.exitDirs;
				}
			}
			// The down exit at the bottom of column 5 in cell (3,5) needs flags[2].
			if ( cellRow == 3 && cellCol == 5 && ( ( posX >> 8 ) - 17 ) / 16 == 5 && posY >> 8 >= 94 && flags[ 2 ])
			{
				MainCanvas.exitDirs = 4;
			}
			// Opened spots, layer-2 value 99 at fixed tiles, give slot 0 an up exit in cells
			// (2,1), (2,2) and (2,4).
			if ( ( cellRow == 2 && cellCol == 1 && ( ( posX >> 8 ) - 17 ) / 16 == 2 && posY >> 8 <= 56 && MainCanvas.tileMap[ 3 ][ 2 ][ 2 ] == 99 ) || ( cellRow == 2 && cellCol == 2 && ( ( posX >> 8 ) - 17 ) / 16 == 6 && posY >> 8 <= 40 && MainCanvas.tileMap[ 2 ][ 6 ][ 2 ] == 99 ) || ( cellRow == 2 && cellCol == 4 && ( ( posX >> 8 ) - 17 ) / 16 == 1 && MainCanvas.tileMap[ 0 ][ 1 ][ 2 ] == 99 ) || ( cellRow == 2 && cellCol == 4 && ( ( posX >> 8 ) - 17 ) / 16 == 6 && MainCanvas.tileMap[ 0 ][ 6 ][ 2 ] == 99 ) )
			{
				MainCanvas.exitDirs = 8;
			}
		}
		// Row 3 cells use a top band (y 20 or less) for up and a bottom band for down, starting at
		// y 103 for slot 0 and 111 for followers, in column 5 or a column tied to the cell.
		if ( cellRow == 3)
		{
			if ( posY >> 8 <= 20 && ( ( ( posX >> 8 ) - 17 ) / 16 == 5 || ( ( ( posX >> 8 ) - 17 ) / 16 == 4 && cellCol == 6 ) || ( ( ( posX >> 8 ) - 17 ) / 16 == 6 && cellCol == 5 ) ) )
			{
				MainCanvas.exitDirs = 8;
			}
			if ( ( ( posY >> 8 >= 103 && this.slot == 0 ) || ( posY >> 8 >= 111 && this.slot > 0 ) ) && ( ( ( posX >> 8 ) - 17 ) / 16 == 5 || ( ( ( posX >> 8 ) - 17 ) / 16 == 6 && cellCol == 3 ) || ( ( ( posX >> 8 ) - 17 ) / 16 == 4 && cellCol == 4 ) ) )
			{
				MainCanvas.exitDirs = 4;
			}
		}
		// Layer-0 values 17, 19, 8, 9 and 10 on the row just above the feet set the up exit,
		// replacing any bits set before.
		if (MainCanvas.tileMap[( ( posY >> 8 ) + 18 ) / 16 - 1][((posX >> 8) - 17) / 16][0] == 17 ||
				MainCanvas.tileMap[( ( posY >> 8 ) + 18 ) / 16 - 1][((posX >> 8) - 17) / 16][0] == 19 ||
				MainCanvas.tileMap[( ( posY >> 8 ) + 18 ) / 16 - 1][((posX >> 8) - 17) / 16][0] == 8 ||
				MainCanvas.tileMap[( ( posY >> 8 ) + 18 ) / 16 - 1][((posX >> 8) - 17) / 16][0] == 9 ||
				MainCanvas.tileMap[( ( posY >> 8 ) + 18 ) / 16 - 1][((posX >> 8) - 17) / 16][0] == 10)
			MainCanvas.exitDirs = 8;
		// Layer-1 value 58 at y + 6 sets down, the same value think's key 8 cases test for door 2.
		if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 6 ) / 16 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 1 ] == 58 )
		{
			MainCanvas.exitDirs = 4;
		}
		// These replace the whole exit value, with 2 at a left link and 1 at a right one. For
		// slot 0 they apply only while its action is below 8.
		if (posX >> 8 <= 38 && MainCanvas.hasDoorLink(3) && (action < 8 || slot != 0))
			MainCanvas.exitDirs = 2;
		if (posX >> 8 >= 126 && MainCanvas.hasDoorLink(4) && (action < 8 || slot != 0))
			MainCanvas.exitDirs = 1;
		// This += keeps an earlier up bit, giving 8 + 4 = 12, which slot 0's down tests (exitDirs
		// / 4 == 1) reject.
		if ( cellRow == 1 && cellCol == 9 && ( ( ( posX >> 8 ) - 17 ) / 16 == 3 || ( ( posX >> 8 ) - 17 ) / 16 == 4 ) )
		{
			MainCanvas.exitDirs += 4;
		}
		// Layer-2 value 99 not on layer-0 tile 13 gives followers an up exit except in cell (1,5);
		// for slot 0 it only shows dialog 33 on key 2.
		if ( MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) / 16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 2 ] == 99 && MainCanvas.tileMap[ ( ( posY >> 8 ) + 18 ) /
				16 - 1 ][ ( ( posX >> 8 ) - 17 ) / 16 ][ 0 ] != 13 )
		{
			if (slot > 0 && (cellRow != 1 || cellCol != 5))
			{
				MainCanvas.exitDirs = 8;
			}
			else if ( HudRenderer.getKeyState( ( byte )2 ) >= 1 && this.slot == 0)
			{
				MainCanvas.showDialog( 0, 33 );
				// This return also skips every later exit write in this method, including the
				// zeroing for cell (1,10).
				return;
			}
		}
		// Once tile (7,7) holds 99 in layer 2, the bottom of column 7 in cell (1,5) adds the down
		// bit that the follower's door 8 test needs.
		if ( cellRow == 1 && cellCol == 5 && ( ( posX >> 8 ) - 17 ) / 16 == 7 && posY >> 8 >= 109 && MainCanvas.tileMap[ 7 ][ 7 ][ 2 ] == 99 )
		{
			MainCanvas.exitDirs += 4;
		}
		// Column 1 of cell (0,4) gives followers up at y 80 or less, and up plus down, 12, at y 70
		// or less.
		if ( this.slot > 0)
		{
			if ( cellRow == 0 && cellCol == 4 && ( ( posX >> 8 ) - 17 ) / 16 == 1 && posY >> 8 <= 80)
			{
				MainCanvas.exitDirs += 8;
			}
			if ( cellRow == 0 && cellCol == 4 && ( ( posX >> 8 ) - 17 ) / 16 == 1 && posY >> 8 <= 70)
			{
				MainCanvas.exitDirs += 4;
			}
		}
		// This comes after every other exit write, so cell (1,10) ends with exitDirs 0 unless
		// the earlier return was taken.
		if ( cellRow == 1 && cellCol == 10)
		{
			MainCanvas.exitDirs = 0;
		}
		// Near the top (y 18 or less) in cells (1,4), (1,5), (3,2) and (3,3), slot 0 loses the up
		// climb bit.
		if ( this.slot == 0 && ( ( cellRow == 1 && ( cellCol == 4 || cellCol == 5 ) ) || ( cellRow == 3 && ( cellCol == 2 || cellCol == 3 ) ) ) && posY >> 8 <= 18 && MainCanvas.climbDirs / 8 == 1)
		{
			MainCanvas.climbDirs -= 8;
		}
	}
}
