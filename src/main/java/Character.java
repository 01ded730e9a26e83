/**
 * Per-frame behaviour of one party member on an 8×8 grid of 22-pixel tiles, with positions held as
 * fixed-point values whose pixel part is x >> 8 and y >> 8. update runs timers and energy, works
 * out GameCanvas.target, calls followTarget or interact, then applies dx and dy, undoes steps into
 * blocking tiles and clamps to per-slot bounds. interact, run for the selected character, clears
 * GameCanvas.swing and zoneFlags and rebuilds them through updateZoneFlags. It then reads them
 * with GraphicsUtil state bytes to choose pickups, block pushes, dialogue steps, actions and the
 * next animation state. Shared state lives in GameCanvas statics and fields inherited from Sprite.
 */
public class Character extends Sprite
{
	/**
	 * While above 1, update spends the whole frame counting this down and returns early; at 1 or 0
	 * the frame runs normally.
	 */
	public byte   cooldown   = 0;
	/**
	 * Nonzero keeps update from calling interact and, for kind 1 variant 11 outside slot 0, makes
	 * it call followTarget, which adds one per frame on the post and clears it, with the active
	 * character's, at 10. Slot 0 at exactly 1 is forced into state 4 each frame.
	 */
	public byte   holdTimer  = 0;
    /**
     * Slot 0 gets the 200 energy cap, the input branch of interact and the 28..184 by 16..155
     * bounds; other slots cap at 120, and their number is the value GameCanvas.target and
     * GameCanvas.selected are compared against.
     */
    public byte   slot       = -1;
    /**
     * kind and variant together select the per-character rules below; both must match
     * GameCanvas.hoverKind and hoverVariant before contact or hazard tiles cost energy. Both stay
     * -1 until setKind runs.
     */
    public byte   kind       = -1;
    public byte   variant    = -1;
	
	/**
	 * 0 when no charge is running; interact counts it up to 4 while state byte 5 is held in states
	 * 4 to 7 and down when released. Reaching 4 raises the effect sprite's state by 2, falling
	 * back to 2 lowers it by 2, and 0 drops the effect.
	 */
	public byte   chargeState  = 0;
	
	/**
	 * Starts at the slot's cap; any value at or below 0 makes update switch GameCanvas to phase
	 * 40.
	 */
	short energy = 0;
	
	/**
	 * Set to 15 by enemy or item contact and to 6 by hazard tiles, then counted down once per
	 * frame in update.
	 */
	byte           hitTimer=0;
	/**
	 * charges above 0 let slot 0 take mode 9, gain meter on tile 30 and start the charged effect;
	 * meter must also be above 0 for the effect, and it grows by 4 while below meterMax.
	 */
	byte     charges  = 0;
	short    meter    = 0;
	short    meterMax = 0;
	
	/**
	 * Index 0 lets slot 0 stand on base tile 12 unharmed, 1 allows mode 1 at tiles 32 and 33, 2
	 * keeps swing from being cleared, 3 allows mode 3. A non-zero slot hands every set entry to
	 * the active character through setAction when dismissed, clearing it.
	 */
	boolean[] unlocked = new boolean[10];
	
	/**
	 * Pending interaction: -1 none, 9 when slot 0 has charges, 10 when a target is in reach.
	 * update keeps 0, 2 and 4 to 8 between frames but resets 1 and 3, so interact must set those
	 * again on each frame they apply.
	 */
	byte     mode=-1;
	
	/**
	 * frames is taken from GameCanvas.frameTable at the sprite type index, so that table has to be
	 * filled before a Character is built. energy starts at the slot's cap: 200 for slot 0, 120
	 * otherwise.
	 */
	Character(int spriteTypeIdx, int slot0to10) 
	{
		spriteType = spriteTypeIdx;
		frames     = GameCanvas.frameTable[spriteType];
		
		slot = (byte) slot0to10;
		if      (slot == 0) energy = 200;
		else                energy = 120;
	}
	
	/**
	 * Both values are narrowed to byte, so arguments outside -128..127 wrap.
	 */
	public void setKind(int k, int v) 
	{
		kind    = (byte) k;
		variant = (byte) v;
	}
	
	/**
	 * Order matters: timers and energy first, then the flags[2] and pendingState gates, target and
	 * mode, followTarget or interact, contact damage, and only then the move, collision undo and
	 * clamps, so interact always sees the position from the previous frame plus any teleport it
	 * makes itself.
	 */
	public void update ()
	{
		if     ( cooldown > 1 ) { cooldown--; return; }
		
		// There is no return here, so the rest of the frame still runs; the zeroed energy belongs
		// to GameCanvas.activeChar, whichever character this is.
		if     ( energy <= 0   ) 
		{ 
			GameCanvas.activeChar.energy = 0;
			GameCanvas.phase    = 40;
			GameCanvas.subPhase = 0;
		}
		
		// kind 1 variant 11 regains 3 per frame up to its slot cap; for example slot 3 at 119 goes
		// to 122 and is cut back to 120.
		if     ( kind == 1 && variant == 11 )
		{
			energy += 3;
			
			if     ( slot == 0 )
			{
				if ( energy > 200 ) energy = 200;
			}
			else if ( slot > 0 )
			{
				if ( energy > 120 ) energy = 120;
			}
		}
		
		// Counted down before the gates below, so hitTimer keeps falling even on frames that stop
		// at flags[2] or a pendingState of -1.
		if     ( hitTimer > 0 ) hitTimer--;
		if     ( flags[2]     ) return;
		if     ( pendingState == -1  ) return;
		
		flags[4] = true;
		
		// Only the selected character resets target, and the search below fills it again when a
		// match is found; with no match it stays -1.
		if     ( slot == GameCanvas.selected ) GameCanvas.target = -1;
		
		// Slot 0 looks for the first party index whose sprite isAt the same place with the same
		// kind and variant and stores index + 1, the same numbering as slots; a match at party[2]
		// gives target 3. Pausing or a grabbed character skips the search.
		if     ( slot == 0 && ! GameCanvas.paused && GameCanvas.grabbed == -1 )
		{
			for ( int i = 0; i < 11; i++ )
			{
				if     ( isAt( GameCanvas.party[i] ) && GameCanvas.party[i].kind == kind && GameCanvas.party[i].variant == variant )
				{
					GameCanvas.target = (byte) ( i + 1 );
					break;
				}
			}
		}
		else if ( slot > 0 && isAt( GameCanvas.activeChar ) && GameCanvas.activeChar.kind == kind && GameCanvas.activeChar.variant == variant )
		{
			GameCanvas.target = slot;
		}

		if     ( GameCanvas.selected == slot )
		{
			// Modes 0, 2 and 4 to 8 survive; any other value becomes 9 for slot 0 with charges
			// left, else -1, and an unpaused target then overrides it to 10.
			if     ( mode != 0 && mode != 2 && ( mode < 4 || mode > 8 ) ) 
			{
				if     ( slot == 0 && charges > 0 ) mode = 9;
				else                                mode = -1;
			}
			
			if     ( ! GameCanvas.paused && GameCanvas.target > 0 ) mode = 10; 
		}
		
		// update calls followTarget only from here, so it runs with holdTimer above 0.
		if     ( slot > 0 && kind == 1 && variant == 11 && holdTimer > 0 )
		{
			followTarget();
		}
		
		// holdTimer must be 0 for interact to run, so a character walking to its post ignores
		// state bytes until the hold ends.
		if     ( slot == GameCanvas.selected && holdTimer == 0 ) interact();
		if     ( slot == 0 && holdTimer == 1 ) setState ( 4, true );
		
		byte damage = ( byte ) 0;
		
		// Contact damage applies only while GameCanvas.moves is 20 or less and only to the
		// character whose pair matches the hover pair; each touching enemy adds 2 and each
		// touching item adds 1.
		if     ( GameCanvas.moves <= 20 )
		{
			for ( int e = 0; e < GameCanvas.enemyCount; e++ )
			{
				if     ( GameCanvas.enemies[e] != null && isTouching ( GameCanvas.enemies[e] ) && kind == GameCanvas.hoverKind && variant == GameCanvas.hoverVariant )
				{
					damage += ( byte ) 2;
				}
			}
			
			for ( int e = 0; e < GameCanvas.itemCount; e++ )
			{
				if     ( GameCanvas.items[e] != null && isTouching ( GameCanvas.items[e] ) && kind == GameCanvas.hoverKind && variant == GameCanvas.hoverVariant )
				{
					damage += ( byte ) 1;
				}
			}
		}
		
		// Loss is capped at 5 per frame: two enemies and one item cost 5, three enemies (6) also
		// cost 5.
		if     ( damage > 0 )
		{
			hitTimer = ( byte ) 15;
			if     ( damage > 5 ) energy -= 5;
			else                 energy -= damage;
		}
		
		// dx and dy are applied before the tile test so the test probes the candidate position and
		// can take the step back.
		x += dx;
		y += dy;

		// Take the step back when the tile at the feet blocks it
		int footY = 5;
		// The probe sits footY pixels below y: 13 for slot 0, 5 for the others.
		if     ( slot == 0 ) footY = 13;

		// Row is (pixel y + footY) / 22 and column (pixel x - 18) / 22, both kept within 0..7; for
		// x 62 and y 40 on slot 0 that is column 2, row 2. Java division truncates toward zero, so
		// 1 to 21 pixels left of 18 still give column 0. A cell blocks unless its base layer is 4,
		// 12 or 21, or when layer 1 holds 0–3, 6–9, 20, 23, 29 or 31, or base 12 while slot 0
		// lacks unlocked[0].
		if (
			( ( y >> 8 ) + footY ) / 22 >= 0 && ( ( y >> 8 ) + footY ) / 22 < 8 &&
			( ( x >> 8 ) - 18 ) / 22 >= 0 && ( ( x >> 8 ) - 18 ) / 22 < 8 &&
			( 
			  ( GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][0] != 4 && 
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][0] != 12 && 
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][0] != 21 ) ||
			  ( GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] >= 0 && 
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] <= 3 ) ||
			  ( GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] >= 6 && 
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] <= 9 ) ||
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] == 29 || 
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] == 31 ||
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] == 23 || 
			    GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] == 20 || 
			  ( GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][0] == 12 && slot == 0 && ! unlocked[0] )
			)
		   )
		{
    		// Hazard damage only hits the hover-matching character while moves is 20 or less:
    		// layer 1 values 0–3 and 6–9 cost 5 and set hitTimer to 6.
    		if     ( GameCanvas.moves <= 20 )
    		{
				if     ( ( GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] >= 0 && GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] <= 3 ||
					       GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] >= 6 && GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][1] <= 9 ) && 
				           kind == GameCanvas.hoverKind && variant == GameCanvas.hoverVariant 
				   )
				{
    					hitTimer = ( byte ) 6;
						energy -= 5;
				}

				// Base tile 12 costs slot 0 the same 5 until unlocked[0] is set.
				if     ( GameCanvas.tiles[( ( y >> 8 ) + footY ) / 22][( ( x >> 8 ) - 18 ) / 22][0] == 12 && slot == 0 && ! unlocked[0] && kind == GameCanvas.hoverKind && variant == GameCanvas.hoverVariant ) 
				{
    					hitTimer = ( byte ) 6;
						energy -= 5;
				}
    		}

    		// && binds tighter than ||: slot 0 steps back only in states below 8; other slots
    		// always step back unless kind 0 variant 4 is in state 5, 15 or 16.
    		if ( state < 8 && slot == 0 || slot > 0 && ( state != 5 && state != 15 && state != 16 || kind != 0 || variant != 4 )  ) 
			{
				x -= dx;
				
				// For slot 0 kind 2 variant 4 the x step is re-applied, so only the y step is
				// undone.
				if     ( slot == 0 && kind == 2 && variant == 4 )
					x += dx;

				y -= dy;
			}
		}
		
		if     ( slot == 0 )
		{
			     // Each axis is clamped separately to whole pixels, which also drops the fraction
			     // bits.
			     if ( ( x >> 8 ) <  28 ) x = 28 << 8;
			else if ( ( x >> 8 ) > 184 ) x = 184 << 8;
			
			     if ( ( y >> 8 ) <  16 ) y = 16 << 8;
			else if ( ( y >> 8 ) > 155 ) y = 155 << 8;
		}
		else if ( slot > 0 )
		{
			// A targeted character that is not selected turns to face the active character; tests
			// run in order, so equal distances with tx >= x pick 9 before the later branches.
			// States 12 and above and state 5 keep their facing.
			if ( GameCanvas.target == slot && GameCanvas.selected != slot && state < 12 && state != 5 )
			{
				int tx = GameCanvas.activeChar.x >> 8;
				int ty = GameCanvas.activeChar.y >> 8;
				
				if     ( tx >= ( x >> 8 ) && Math.abs ( tx - ( x >> 8 ) ) >= Math.abs ( ty - ( y >> 8 ) ) )
					setState ( 9, true );
				else if ( tx <= ( x >> 8 ) && Math.abs ( tx - ( x >> 8 ) ) >= Math.abs ( ty - ( y >> 8 ) ) )
					setState ( 10, true );
				else if ( ty >= ( y >> 8 ) && Math.abs ( tx - ( x >> 8 ) ) <= Math.abs ( ty - ( y >> 8 ) ) )
					setState ( 11, true );
				else if ( ty <= ( y >> 8 ) && Math.abs ( tx - ( x >> 8 ) ) <= Math.abs ( ty - ( y >> 8 ) ) )
					setState ( 8, true );
			}
			
			     // Other slots get a wider x range, 20..188.
			     if ( ( x >> 8 ) < 20  ) x = 20 << 8;
			else if ( ( x >> 8 ) > 188 ) x = 188 << 8;
			
			// Precedence reads A || (B && C): the narrow 118..165 y range applies only to kind 1
			// variant 12 or kind 2 variant 10 in states 1, 3, 5, 6 or 12–15; everything else gets
			// 8..163.
			if     ( ( state != 1 && state != 3 && state != 5 && state != 6 && ( state < 12 || state > 15 ) ) || ( kind != 1 || variant != 12 ) && ( kind != 2 || variant != 10 ) )
			{
				     if ( ( y >> 8 ) <  8 ) y =    8 << 8;
				else if ( ( y >> 8 ) > 163 ) y =  163 << 8;
			}
			else
			{
				     if ( ( y >> 8 ) < 118 ) y = 118 << 8;
				else if ( ( y >> 8 ) > 165 ) y = 165 << 8;
			}
		}
	}
	
	/**
	 * Works out the next animation state n from the state at entry; n stays -1 to leave the state
	 * alone, and the last lines call setState with true when n differs and false when it repeats.
	 * Many branches return early, skipping that call.
	 */
	protected void interact ()
	{
		int s = state;
		int n = -1;
		
		int swingByte = 0;
		int yOff      = 0;
		
		     if ( slot == GameCanvas.selected )
		{
			// swing and zoneFlags are rebuilt from zero by updateZoneFlags each call, so they only
			// describe the current position.
			GameCanvas.swing = 0;
			GameCanvas.zoneFlags = 0;
			
			updateZoneFlags();
			
			// Probe 6 pixels below y for slot 0 and 2 for others when reading layer 2.
			yOff = 6;
			if     ( slot > 0 ) yOff = 2;
			
			byte tile = GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22][( ( x >> 8 ) - 18 ) / 22][2];
			
			// Tile 19 restores 60 energy up to the slot cap (170 on slot 0 ends at 200), is
			// removed from the grid, and its record among objects 0–17 is switched off through
			// field 5.
			if     ( tile == 19 )
			{
				energy += 60;
				
				if     ( slot == 0 )
				{
					if ( energy > 200 ) energy = 200;
				}
				else if ( slot > 0 )
				{
					if ( energy > 120 ) energy = 120;
				}
				
				GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22][( ( x >> 8 ) - 18 ) / 22][2] = -1; 
				
				for ( int i = 0; i < 18; i++ )
				{
					// Records hold kind, variant, row and column in fields 0–3; row and column are
					// cast to byte so they compare with the stored bytes, and only the first match
					// changes.
					if     ( GameCanvas.objects[i][0] == kind && GameCanvas.objects[i][1] == variant && GameCanvas.objects[i][2] == ( byte ) ( ( ( y >> 8 ) + yOff ) / 22 ) && GameCanvas.objects[i][3] == ( byte ) ( ( ( x >> 8 ) - 18 ) / 22 ) )
					{
						GameCanvas.objects[i][5] = 0;
						break;
					}
				}
			}
			else if ( tile == 30 && slot == 0 && charges > 0 )
			{
				// The check comes before the add, so meter can end up to 3 above meterMax; 18 with
				// a maximum of 20 becomes 22.
				if     ( meter < meterMax ) meter += 4;
			}
			else if ( tile == 16 || tile == 17 || tile == 18 || tile == 22 || tile == 34 || tile == 35 ) 
			{
				if      ( GameCanvas.paused )
				{
					// While paused only speech 45 plays, once per raised alert, and the tile
					// stays.
					if     ( GameCanvas.alert ) 
					{
						GameCanvas.say ( GameCanvas.selected, 45 );
						GameCanvas.alert = false;
					}
				}
				else
				{
					// Unpaused, the tile is consumed first and then mapped to a setAction id:
					// 16→0, 17→1, 18→2, 22→3, 34→9.
					GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22][( ( x >> 8 ) - 18 ) / 22][2] = -1;

					if      ( tile == 16 ) GameCanvas.setAction ( 0, this );
					else if ( tile == 17 ) GameCanvas.setAction ( 1, this );
					else if ( tile == 18 ) GameCanvas.setAction ( 2, this );
					else if ( tile == 22 ) GameCanvas.setAction ( 3, this );
					else if ( tile == 34 ) GameCanvas.setAction ( 9, this );
					else if ( tile == 35 )
					{
						     // Tile 35 picks ids 4 to 8 by kind and variant; any other pair
						     // consumes the tile with no action.
						     if ( kind == 2 && variant == 9 ) GameCanvas.setAction ( 4, this );
						else if ( kind == 2 && variant == 5 ) GameCanvas.setAction ( 5, this );
						else if ( kind == 2 && variant == 2 ) GameCanvas.setAction ( 6, this );
						else if ( kind == 3 && variant == 4 ) GameCanvas.setAction ( 7, this );
						else if ( kind == 1 && variant == 1 ) GameCanvas.setAction ( 8, this );
					}
				}
			}
			
			// A queued action returns every frame until state byte 5 reads exactly 1, so nothing
			// below runs while it waits.
			if     ( GameCanvas.queuedAction >= 0 )
			{
				if     ( GraphicsUtil.getStateByte(( byte ) 5) == 1 )
				{
					if     ( ( GameCanvas.queuedAction == 0 || GameCanvas.queuedAction == 2 ) && slot == 0 )
					{
						mode = GameCanvas.queuedAction;
					}

					if     ( GameCanvas.queuedAction >= 4 && GameCanvas.queuedAction <= 8 && slot == 0 )
					{
						GameCanvas.say ( 0, 46 + GameCanvas.queuedAction - 4 ); 
					}	

					GameCanvas.queuedAction = -1;
				}
				return;
			}
			
			if     ( slot == 0 )
			{
				if     ( state < 8 )
				{
					// Columns at the centre and 10 pixels either side, rows 8 pixels lower and
					// again ±10; x pixel 90 gives x1 = 3, x2 = 82/22 = 3, x3 = 62/22 = 2.
					int x1 = ( ( x >> 8 ) - 18 ) / 22;
					int x2 = ( ( x >> 8 ) - 18 + 10 ) / 22;
					int x3 = ( ( x >> 8 ) - 18 - 10 ) / 22;
					
					int y1 = ( ( y >> 8 ) + yOff + 8 ) / 22;
					int y2 = ( ( y >> 8 ) + yOff + 8 + 10 ) / 22;
					int y3 = ( ( y >> 8 ) + yOff + 8 - 10 ) / 22;
		
					// Push toward lower columns: the layer 1 value 23 moves from x2-1 to x2-2 if
					// that cell's layer 1 is empty (-1) and its base is 4 or 12. x2 >= 2 keeps
					// x2-2 inside the grid.
					if ( GraphicsUtil.getStateByte(( byte ) 4) >= 1 && x2 >= 2 && GameCanvas.tiles[y1][x2 - 1][1] == 23 && GameCanvas.tiles[y1][x2 - 2][1] == -1 && ( GameCanvas.tiles[y1][x2 - 2][0] == 4  || GameCanvas.tiles[y1][x2 - 2][0] == 12 ) ) 
					{
						GameCanvas.tiles[y1][x2 - 1][1] = -1;
						GameCanvas.tiles[y1][x2 - 2][1] = 23;
					
						// pendingMove records a flag, the destination column and row, and a
						// 16-pixel step on one axis; a later push in the same frame overwrites it.
						GameCanvas.pendingMove[0] = 1;
						GameCanvas.pendingMove[1] = ( byte ) ( x2 - 2 );
						GameCanvas.pendingMove[2] = ( byte ) y1;
						GameCanvas.pendingMove[3] = 16;
						GameCanvas.pendingMove[4] = 0;
						
						// Entries 27–33 of objects track pushed blocks; the one at the old cell
						// with this kind and variant gets the new column.
						for ( int i = 27; i < 34; i++ )
						{
							if     ( GameCanvas.objects[i][0] == kind && GameCanvas.objects[i][1] == variant && GameCanvas.objects[i][2] == y1 && GameCanvas.objects[i][3] == x2 - 1 )
							{
								GameCanvas.objects[i][3] = ( byte ) ( x2 - 2 );
							}
						}
					}
					// Mirror push toward higher columns; x3 <= 5 keeps x3+2 within 0..7, and the
					// step is -16.
					if ( GraphicsUtil.getStateByte(( byte ) 6) >= 1 && x3 <= 5  && GameCanvas.tiles[y1][x3 + 1][1] == 23 && GameCanvas.tiles[y1][x3 + 2][1] == -1 && ( GameCanvas.tiles[y1][x3 + 2][0] == 4  || GameCanvas.tiles[y1][x3 + 2][0] == 12 ) )
					{
						GameCanvas.tiles[y1][x3 + 1][1] = -1;
						GameCanvas.tiles[y1][x3 + 2][1] = 23;
						
						for ( int i = 27; i < 34; i++ )
						{
							if     ( GameCanvas.objects[i][0] == kind && GameCanvas.objects[i][1] == variant && GameCanvas.objects[i][2] == y1 && GameCanvas.objects[i][3] == x3 + 1 )
							{
								GameCanvas.objects[i][3] = ( byte ) ( x3 + 2 );
							}
						}
						
						GameCanvas.pendingMove[0] = 1;
						GameCanvas.pendingMove[1] = ( byte ) ( x3 + 2 );
						GameCanvas.pendingMove[2] = ( byte ) y1;
						GameCanvas.pendingMove[3] = -16;
						GameCanvas.pendingMove[4] = 0;
					}
					// Same push along rows toward lower rows, guarded by y2 >= 2.
					if ( GraphicsUtil.getStateByte(( byte ) 2) >= 1 && y2 >= 2 && GameCanvas.tiles[y2 - 1][x1][1] == 23 && GameCanvas.tiles[y2 - 2][x1][1] == -1 && ( GameCanvas.tiles[y2 - 2][x1][0] == 4  || GameCanvas.tiles[y2 - 2][x1][0] == 12 ) )
					{
						GameCanvas.tiles[y2 - 1][x1][1] = -1;
						GameCanvas.tiles[y2 - 2][x1][1] = 23;
						
						for ( int i = 27; i < 34; i++ )
						{
							if     ( GameCanvas.objects[i][0] == kind && GameCanvas.objects[i][1] == variant && GameCanvas.objects[i][2] == y2 - 1 && GameCanvas.objects[i][3] == x1 )
							{
								GameCanvas.objects[i][2] = ( byte ) ( y2 - 2 );
							}
						}
						
						GameCanvas.pendingMove[0] = 1;
						GameCanvas.pendingMove[1] = ( byte ) x1;
						GameCanvas.pendingMove[2] = ( byte ) ( y2 - 2 );
						GameCanvas.pendingMove[3] = 0;
						GameCanvas.pendingMove[4] = 16;
					}
					// Same push toward higher rows, guarded by y3 <= 5.
					if ( GraphicsUtil.getStateByte(( byte ) 8) >= 1 && y3 <= 5 && GameCanvas.tiles[y3 + 1][x1][1] == 23 && GameCanvas.tiles[y3 + 2][x1][1] == -1 && ( GameCanvas.tiles[y3 + 2][x1][0] == 4  || GameCanvas.tiles[y3 + 2][x1][0] == 12 ) )
					{
						GameCanvas.tiles[y3 + 1][x1][1] = -1;
						GameCanvas.tiles[y3 + 2][x1][1] = 23;
						
						for ( int i = 27; i < 34; i++ )
						{
							if     ( GameCanvas.objects[i][0] == kind && GameCanvas.objects[i][1] == variant && GameCanvas.objects[i][2] == y3 + 1 && GameCanvas.objects[i][3] == x1 )
							{
								GameCanvas.objects[i][2] = ( byte ) ( y3 + 2 );
							}
						}
						
						GameCanvas.pendingMove[0] = 1;
						GameCanvas.pendingMove[1] = ( byte ) x1;
						GameCanvas.pendingMove[2] = ( byte ) ( y3 + 2 );
						GameCanvas.pendingMove[3] = 0;
						GameCanvas.pendingMove[4] = -16;
					}
				}
				// With no mode, state byte 5 when not busy only plays speech 29 and ends the call.
				if     ( mode == -1 )
				{
					if ( GraphicsUtil.getStateByte(( byte ) 5) >= 1 && ! GameCanvas.busy ) 
					{ 
						GameCanvas.say ( 0, 29 );
						return; 
					}
				}
				else if ( mode == 9 )
				{
					// Mode 9 with an empty meter plays speech 39 instead of starting a charge.
					if ( meter <= 0 && GraphicsUtil.getStateByte(( byte ) 5) >= 1 && ! GameCanvas.busy )
					{
						GameCanvas.say ( 0, 39 );
						return;
					}
				}

				if     ( mode >= 4 && mode <= 8 ) 
				{
					// Any of state bytes 2, 4, 6 or 8 drops the door mode, but the check below
					// still runs this frame because the block was already entered.
					if ( GraphicsUtil.getStateByte(( byte ) 4) >= 1 || GraphicsUtil.getStateByte(( byte ) 6) >= 1 || GraphicsUtil.getStateByte(( byte ) 2) >= 1 || GraphicsUtil.getStateByte(( byte ) 8) >= 1 ) mode = -1;
				
					if ( GraphicsUtil.getStateByte(( byte ) 5) == 1 )
					{
						// A door record lists two kind, variant, doorId triples in fields 0–2 and
						// 3–5; a match on either end zeroes field 6.
						for ( int i = 0; i < GameCanvas.doors.length; i++ )
						{
							if     ( ( GameCanvas.doors[i][0] == kind && GameCanvas.doors[i][1] == variant && GameCanvas.doors[i][2] == GameCanvas.doorId ) || ( GameCanvas.doors[i][3] == kind && GameCanvas.doors[i][4] == variant && GameCanvas.doors[i][5] == GameCanvas.doorId ) )
							{
								GameCanvas.doors[i][6] = 0;
							}
						}
						
						GameCanvas.say ( 0, 26 );
						mode = -1;
						return;
					}
				}
				
				// Two fixed spots with their door still shut offer mode 3, but only once
				// unlocked[3] is set.
				if     ( ( kind == 0 && variant == 7 && ( ( ( x >> 8 ) - 18 ) / 22 == 0 || ( ( x >> 8 ) - 18 ) / 22 == 1 ) && ( y >> 8 ) <= 105 && ! GameCanvas.doorOpen[0] ) || ( kind == 3 && variant == 1 && ( ( ( x >> 8 ) - 18 ) / 22 == 4 || ( ( x >> 8 ) - 18 ) / 22 == 5 ) && ( y >> 8 ) <= 83  && ! GameCanvas.doorOpen[1] ) )
				{
					if     ( unlocked[3] ) mode = 3;
				}
				if     ( mode == 3 && GraphicsUtil.getStateByte(( byte ) 5) == 1 )
				{
					// Mode 3 starts the jump sequence through GameCanvas phase 4 and returns.
					GameCanvas.phase             = 4;
					GameCanvas.jumpDir           = 1;
					GameCanvas.jumpSpeed         = -15;
					GameCanvas.moveState         = 0;
					
					mode = -1;
					return;
				}
				
				// Layer 2 value 32 or 33 offers mode 1 when unlocked[1] is set; without it state
				// byte 2 only plays speech 32.
				if     ( ( GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22][( ( x >> 8 ) - 18 ) / 22][2] == 32 || GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22][( ( x >> 8 ) - 18 ) / 22][2] == 33 ) && ! GameCanvas.paused )
				{
					if     ( unlocked[1] ) mode = 1;
					else if ( GraphicsUtil.getStateByte(( byte ) 2) >= 1 ) GameCanvas.say ( 0, 32 );
				}
				if     ( kind == 2 && variant == 4 && GameCanvas.tiles[0][1][2] == 33 && ( ( x >> 8 ) - 18 ) / 22 == 1 && unlocked[1] && this.state == 5 ) mode = 1;
				if     ( mode == 1 && GraphicsUtil.getStateByte(( byte ) 5) == 1 )
				{
					// Writing -1 into state byte 5 consumes it so the next frame does not see a
					// fresh value of 1.
					GraphicsUtil.stateBytes[5] = ( byte ) -1;
					
					// Entries 18–25 of objects are changed by index: 24 also switches off 25, 23
					// also sets 22's field 4, and 20 switches on entry 26.
					for ( int i = 18; i < 26; i++ )
					{
						if     ( GameCanvas.objects[i][0] == kind && GameCanvas.objects[i][1] == variant )
						{
							if ( i == 24 ) { GameCanvas.objects[ i ][5] = 0; GameCanvas.objects[25][5] = 0; }
							else           { GameCanvas.objects[ i ][4] =  99; }
							if ( i == 23 ) { GameCanvas.objects[22][4] = 99; }
							if ( i == 20 ) { GameCanvas.objects[26][5] = 1; } 
						}
					}
					
					// kind 2 variant 4 marks a fixed cell, kind 3 clears its cell and the one
					// above, others mark their own cell with 99, the value updateZoneFlags looks
					// for.
					if      ( kind == 2 && variant == 4 )  { GameCanvas.tiles[0][1][2] = 99; }
					else if ( kind == 3 )
					{
						GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22]    [( ( x >> 8 ) - 18 ) / 22][2] = -1;
						GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22 - 1][( ( x >> 8 ) - 18 ) / 22][2] = -1;
					}
					else                                 GameCanvas.tiles[( ( y >> 8 ) + yOff ) / 22][( ( x >> 8 ) - 18 ) / 22][2] = 99;
					
					mode = -1;
					
					// Reaction is 2 for kind 2 and 1 otherwise, then phase 3 starts beginSequence.
					GameCanvas.reaction = ( byte ) 1;
					if     ( kind == 2 ) GameCanvas.reaction = ( byte ) 2;
					
					GameCanvas.phase             = 3;
					GameCanvas.subPhase          = 0;
					
					GameCanvas.beginSequence ();					
					return;
				}
				// Modes 0 and 2 play speech 23 or 24 (23 + mode / 2) on state byte 5 and always
				// return, freezing movement while set.
				if     ( mode == 0 || mode == 2 )
				{
					if     ( GraphicsUtil.getStateByte(( byte ) 5) == 1 ) 
					{
						GameCanvas.say ( 0, 23 + ( mode / 2 ) );
						mode = -1;
					}
					return;
				}
				
				if     (  GraphicsUtil.getStateByte(( byte ) 11) == 1 && GameCanvas.grabbed != -1 ) { GameCanvas.nextAction = 2; return; }
				
				// Switch selection to the grabbed character when the active one is in states 4–8;
				// party[grabbed - 1] uses the same index + 1 numbering as target.
				if     ( GameCanvas.grabbed > 0 && GraphicsUtil.getStateByte(( byte ) 10) == 1 && GameCanvas.activeChar.state >= 4 && GameCanvas.activeChar.state <= 8 && ! GameCanvas.busy )
				{
					GameCanvas.selected = GameCanvas.grabbed;
					
					GraphicsUtil.stateBytes[10] = 0;
					
					if ( kind != GameCanvas.party[GameCanvas.grabbed - 1].kind || variant != GameCanvas.party[GameCanvas.grabbed - 1].variant )
					{
						GameCanvas.moving = true;
						GameCanvas.hoverKind = GameCanvas.party[GameCanvas.grabbed - 1].kind;
						GameCanvas.hoverVariant = GameCanvas.party[GameCanvas.grabbed - 1].variant;
					}
					
					return; 
				}
				
				if     ( GameCanvas.target > 0 )
				{
					if     ( GameCanvas.busy )
					{
						if     ( GraphicsUtil.getStateByte(( byte ) 5) == 1 )
						{
							// Within 16 ticks of actionStart the press advances the dialogue;
							// later presses only move actionStart on by 16.
							if     ( GameCanvas.actionTick - GameCanvas.actionStart <= 16 )
							{
								// Each sequences row holds a cursor in entry 0 and codes from
								// entry 1, so the code read is at cursor + 1; -1 ends the exchange
								// and -2 closes it.
								byte        c = GameCanvas.sequences[GameCanvas.target - 1][GameCanvas.sequences[GameCanvas.target - 1][0] + 1];
								byte speaker = GameCanvas.target;
								
								if      ( GameCanvas.finished )
								{
									if       ( GameCanvas.actionTick == 0 ) GameCanvas.say ( speaker, 42 );
									else                                  GameCanvas.deselect();
									return;
								}
								else if ( kind == 1 && variant == 11 )
								{
									if       ( GameCanvas.actionTick == 0 ) GameCanvas.say ( speaker, 19 );
									else                                  GameCanvas.deselect();
									return;	
								}
								else
								{
									if   ( c == -1 )
									{
										GameCanvas.sequences[GameCanvas.target - 1][0]++;
										GameCanvas.deselect();
										
										if ( GameCanvas.grabbed < 0 ) GameCanvas.nextAction = 1;
										
										return;
									}
									else if ( c == -2 )
									{
										GameCanvas.deselect();
									}
									else   
									{
										// Odd codes 1–7 and 13 and 15 are spoken by slot 0 rather
										// than the target.
										if      ( c == 1 || c == 3 || c == 5 || c == 7 || c == 13 || c == 15 ) speaker = 0;
										
										GameCanvas.say      ( speaker, c );
										GameCanvas.sequences[GameCanvas.target - 1][0]++; 
									}						
								}
							}
							else
							{
								GameCanvas.actionStart += 16;
							}
						}
						return; 
					}
					else
					{
						if     ( GraphicsUtil.getStateByte(( byte ) 5) == 1 )
						{
							byte        c = GameCanvas.sequences[GameCanvas.target - 1][GameCanvas.sequences[GameCanvas.target - 1][0] + 1];
							byte speaker = GameCanvas.target;
							
							if      ( GameCanvas.finished )
							{
								if       ( GameCanvas.actionTick == 0 ) GameCanvas.say ( speaker, 42 );
								else                                  GameCanvas.deselect();
								return;
							}
							else if ( kind == 1 && variant == 11 )
							{
								if       ( GameCanvas.actionTick == 0 ) GameCanvas.say ( speaker, 19 );
								else                                  GameCanvas.deselect();
								return;
							}
							else if ( c == -2 )
							{
	                           	     // Outside a busy exchange, -2 steps the cursor back and plays
	                           	     // a random line from 20 to 22, so the same closing point is
	                           	     // met again next time.
	                           	     GameCanvas.sequences[GameCanvas.target - 1][0]--;
	                               	 GameCanvas.say ( speaker, GraphicsUtil.randomRange ( 20, 22 ) );
							}
							else 
							{
								if     ( c == 1 || c == 3 || c == 5 || c == 7 || c == 13 || c == 15 ) speaker = 0;
								
								GameCanvas.say      ( speaker, c );
								GameCanvas.sequences[GameCanvas.target - 1][0]++; 
							}
							return;	
						}
						
						if ( GraphicsUtil.getStateByte(( byte ) 11) == 1 && ( kind != 1 || variant != 11 ) ) 
						{
							// This reads the entry at the cursor index itself, one before the next
							// code, so -1 there means the last step finished the sequence.
							if ( GameCanvas.sequences[GameCanvas.target - 1][GameCanvas.sequences[GameCanvas.target - 1][0]] == -1 && GameCanvas.grabbed == -1 )
							{
								GameCanvas.nextAction = 1;
								return;
							}
						}
					}
				}
				else
				{
					if     ( GameCanvas.busy )
					{
						if     ( GraphicsUtil.getStateByte(( byte ) 5) == 1 )
						{
							// With no target a press inside the 16-tick window deselects,
							// otherwise extends it, and byte 5 is consumed either way.
							if     ( GameCanvas.actionTick - GameCanvas.actionStart <= 16 )
							{
								GameCanvas.deselect();
							}
							else
							{
								GameCanvas.actionStart += 16;
							}
							
							GraphicsUtil.stateBytes[5] = ( byte ) -1;
						}
						return; 
					}
				}

				// Slot 0 states: 0–3 move with state bytes 8, 2, 6, 4 and fall back to 4–7 when
				// released; 8–12 are the swing states driven by bits of GameCanvas.swing.
				switch ( state )
				{
					case 0:
						if     ( pressed ) n = s;

						// zoneFlags / 4 == 1 is true only for 4–7, so a value of 12 fails here
						// while the % 8 / 4 form used elsewhere accepts it.
						if     ( GraphicsUtil.getStateByte(( byte ) 8) <  1 )
							n = 4;
						else
						{
							if     ( kind == 3 && GameCanvas.zoneFlags / 4 == 1 && variant == 5 && GameCanvas.tryAction ( 6 ) )
								n = -1;
							if     ( kind == 3 && (y >> 8) >= 155 && GameCanvas.zoneFlags / 4 == 1 )
							    GameCanvas.tryAction ( 2 );
							if     ( (y >> 8) >= 155 && ( GameCanvas.tiles[((y>>8) + 12) / 22][((x >> 8) - 20) / 22][1] == 58 || GameCanvas.tiles[((y>>8) + 12) / 22][((x >> 8) - 15) / 22][1] == 58 ) )
								GameCanvas.tryAction ( 2 );
							if     ( (y >> 8) >= 155 && GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 9 && (((x >> 8) - 18) / 22 == 3 || ((x >> 8) - 18) / 22 == 4) )
							    GameCanvas.tryAction ( 2 );
						}
						break;
	
					case 1:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 2) <  1 )
							n = 5;
						else
						{
							if     ( kind == 3 && variant == 5 && GameCanvas.zoneFlags / 8 == 1 && GameCanvas.objects[24][5] == 0 && ( ( x >> 8 ) - 18 ) / 22 == 3 )
							{
								if ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
							else if ( kind == 3 && (y >> 8) <= 16 && GameCanvas.zoneFlags / 8 == 1 )
							{
								GameCanvas.tryAction ( 1 );
							} 
							else if ( kind == 2  && variant == 1 && GameCanvas.zoneFlags / 8 == 1 )
							{
								if ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
							else if ( kind == 2  && variant == 2 && GameCanvas.zoneFlags / 8 == 1 )
							{
								if ( GameCanvas.tryAction ( 6 ) ) n = -1;
							}
							else if ( kind == 2  && variant == 4 && GameCanvas.zoneFlags / 8 == 1 )
							{
								if       (  ( (x >> 8) - 18) / 22 == 1 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }
								else if ( ( (x >> 8) - 18) / 22 == 6 ) { if ( GameCanvas.tryAction ( 6 ) ) n = -1; }
							}
							
							if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 17 || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 17 )
								GameCanvas.tryAction ( 1 );
							// swing / 8 == 1 tests bit 3 (swing stays below 16): enter state 8 one
							// row higher (34 pixels for kind 1 variant 3, else 22) and centred on
							// the column; x pixel 62 is column 2, giving 2 * 22 + 27 = 71.
							if     ( GameCanvas.swing / 8 == 1 ) 
							{
								n = 8;
								
								     if ( kind == 1 && variant == 3 ) y =   ((y>>8) - 34)                <<8;
								else                                  y =   ((y>>8) - 22)                <<8; 
								
								x =  ((   ((x >> 8) - 18) / 22 * 22 + 9 + 18))<<8;
							}
							if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 19   || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 19   )
							{
								if     ( GameCanvas.hoverKind != 0 && GameCanvas.hoverKind != 2 )
								{
									if     ( GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 9 )
									{
										GameCanvas.tryAction ( 1 );
									}
									else if ( GameCanvas.hoverKind == 3 )
									{
										     if ( GameCanvas.hoverVariant == 3 ) GameCanvas.tryAction ( 1 );
										else if ( GameCanvas.hoverVariant == 4 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }								
									}
								}
								else if ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
							if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 8 || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 8 )
							{
								if     ( GameCanvas.tryAction ( 6 ) ) n = -1;
							}
							if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 9 || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 9 )
							{
								if     ( GameCanvas.hoverKind == 1 ) 
								{
									if     ( GameCanvas.tryAction ( 7 ) ) n = -1;
								}
								else if ( GameCanvas.hoverKind == 2 )
								{
									if     ( GameCanvas.tryAction ( 5 ) ) n = -1;
								}
							}
						}
						break;
	
					case 2:
						if     ( pressed        ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 6) <  1 )
							n = 6;
						else
						{	
							if     ( ( x >> 8 ) >= 184 ) GameCanvas.tryAction ( 4 ); 
						}
						break;
						
					case 3:
						if     ( pressed         ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 4) <  1 )
							n = 7;
						else
						{
							if     ( ( x >> 8 ) <= 28  ) GameCanvas.tryAction ( 3 );
							if     ( kind == 1 && variant == 3 && ( x >> 8 ) >= 150 && ( x >> 8 ) <= 156 && ( y >> 8 ) >= 76 && ( y >> 8 ) <= 82 )
							{
								n = 8;
								x = 137 << 8;
								y =  70 << 8;
							}
						}
						break; 
	
					case 4:
					case 5:
					case 6:
					case 7:
						// Idle states turn state bytes 6, 4, 2, 8 into states 2, 3, 1 or 8, and 0,
						// checked in that order; byte 5 with charges and meter left starts a
						// charge.
						if     ( chargeState == 0 )
						{
							if     ( GraphicsUtil.getStateByte(( byte ) 6) >=  1 )
							{
								n = 2;
								if    ( ( x >> 8 ) >= 184 ) GameCanvas.tryAction ( 4 );
							}
							else if ( GraphicsUtil.getStateByte(( byte ) 4) >=  1 )
							{
								n = 3;
								if    ( ( x >> 8 ) <=  28 ) GameCanvas.tryAction ( 3 );
								if     ( kind == 1 && variant == 3 && ( x >> 8 ) >= 150 && ( x >> 8 ) <= 156 && ( y >> 8 ) >= 76 && ( y >> 8 ) <= 82 )
								{
									n = 8;
									x = 137 << 8;
									y =  70 << 8;
								}
							}
							else if ( GraphicsUtil.getStateByte(( byte ) 2) >=  1 )
							{
								if     ( GameCanvas.swing / 8 == 1 ) 
								{
									n = 8;
									
										 if ( kind == 1 && variant == 3 ) y =   ((y>>8) - 34)                <<8;
									else                                  y =   ((y>>8) - 22)                <<8;
									
									x =  ((   ((x >> 8) - 18) / 22 * 22 + 9 + 18))<<8;
								}
								else
								{
									n = 1;
									if     ( kind == 3 && variant == 5 && GameCanvas.zoneFlags / 8 == 1 && GameCanvas.objects[24][5] == 0 && ( ( x >> 8 ) - 18 ) / 22 == 3 )
									{
										if ( GameCanvas.tryAction ( 5 ) ) n = -1;
									}
									else if ( kind == 2  && variant == 1 && GameCanvas.zoneFlags / 8 == 1 )
									{
										if ( GameCanvas.tryAction ( 5 ) ) n = -1;
									}
									else if ( kind == 2  && variant == 2 && GameCanvas.zoneFlags / 8 == 1 )
									{
										if ( GameCanvas.tryAction ( 6 ) ) n = -1;
									}
									else if ( kind == 2  && variant == 4 && GameCanvas.zoneFlags / 8 == 1 )
									{
										if       (  ( (x >> 8) - 18) / 22 == 1 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }
										else if ( ( (x >> 8) - 18) / 22 == 6 ) { if ( GameCanvas.tryAction ( 6 ) ) n = -1; }	
									}
									else if ( kind == 3 && (y >> 8) <= 16 && GameCanvas.zoneFlags / 8 == 1 )
									{
										GameCanvas.tryAction ( 1 );
									}
									if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 17 || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 17 )
										GameCanvas.tryAction ( 1 );
									if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 19 || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 19 )
									{
										if     ( GameCanvas.hoverKind != 0 && GameCanvas.hoverKind != 2 )
										{
											if     ( GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 9 )
											{
												GameCanvas.tryAction ( 1 );
											}
											else if ( GameCanvas.hoverKind == 3 )
											{
												     if ( GameCanvas.hoverVariant == 3 ) GameCanvas.tryAction ( 1 );
												else if ( GameCanvas.hoverVariant == 4 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }								
											}
										}
										else if ( GameCanvas.tryAction ( 5 ) ) n = -1;
									}
									if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 8 || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 8 )
									{
										if     ( GameCanvas.tryAction ( 6 ) ) n = -1;
									}
									if     ( GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 20) / 22][0] == 9 || GameCanvas.tiles[(y>>8) / 22][((x >> 8) - 15) / 22][0] == 9 )
									{
										if     ( GameCanvas.hoverKind == 1 ) 
										{
											if     ( GameCanvas.tryAction ( 7 ) ) n = -1;
										}
										else if ( GameCanvas.hoverKind == 2 )
										{
											if     ( GameCanvas.tryAction ( 5 ) ) n = -1;
										}
									}
								}
							}
							else if ( GraphicsUtil.getStateByte(( byte ) 8) >=  1 )
							{
								n = 0;
								if     ( kind == 3 && GameCanvas.zoneFlags / 4 == 1 && variant == 5 && GameCanvas.tryAction ( 6 ) )
									n = -1;
								if     ( kind == 3 && (y >> 8) >= 155 && GameCanvas.zoneFlags / 4 == 1 )
								    GameCanvas.tryAction ( 2 );
								if     ( (y >> 8) >= 155 && ( GameCanvas.tiles[((y>>8) + 12) / 22][((x >> 8) - 20) / 22][1] == 58 || GameCanvas.tiles[((y>>8) + 12) / 22][((x >> 8) - 15) / 22][1] == 58 ) )
									GameCanvas.tryAction ( 2 );
								if     ( (y >> 8) >= 155 && GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 9 && (((x >> 8) - 18) / 22 == 3 || ((x >> 8) - 18) / 22 == 4) )
								    GameCanvas.tryAction ( 2 );
							}
							else if ( GraphicsUtil.getStateByte(( byte ) 5) >=  1 )
							{
								n = s;
								if     ( charges > 0 && meter > 0 )
								{
									// The effect appears on the side the character faces: state 4
									// at (x - 5, y + 31), 5 at (x + 5, y - 36), 6 at (x + 32, y)
									// with state 0, 7 at (x - 33, y) with state 1.
									GameCanvas.effect = new Sprite ( 1 );
									switch ( state )
									{
										case 4:
											GameCanvas.effect.setState ( 4, true );
											GameCanvas.effect.setPosition ( ( x >> 8 ) - 5, ( y >> 8 ) + 31 );
											break;
										case 5:
											GameCanvas.effect.setState ( 5, true );
											GameCanvas.effect.setPosition ( ( x >> 8 ) + 5, ( y >> 8 ) - 36 );
											break;
										case 6:
											GameCanvas.effect.setState ( 0, true );
											GameCanvas.effect.setPosition ( ( x >> 8 ) + 32, y >> 8 );
											break;
										case 7:
											GameCanvas.effect.setState ( 1, true );
											GameCanvas.effect.setPosition ( ( x >> 8 ) - 33, y >> 8 );
											break;
										default:
											break;
									}
									chargeState = 1;
								}
							}
							else if ( pressed ) n = s;
						}
						else if ( chargeState > 0 )
						{
							// Once charges or meter run out the charge winds down one step per
							// call and returns without a state change until chargeState reaches 0.
							if     ( charges == 0 || meter <= 0 )
							{
								chargeState--;
								
								     if ( chargeState == 2 && ( GameCanvas.effect.state == 2 || GameCanvas.effect.state == 3 || GameCanvas.effect.state == 6 || GameCanvas.effect.state == 7 ) ) GameCanvas.effect.setState ( GameCanvas.effect.state - 2, true );
								     	
								     if ( chargeState == 0 ) GameCanvas.effect = null;
								
								return;
							}
							else
							{
								n = s;
								
								if     ( GraphicsUtil.getStateByte(( byte ) 5) >= 1 )
								{
									// Holding keeps chargeState at most 4; from effect state 4,
									// three more held frames reach 4 and show state 6, and
									// releasing drops back to 4 at 2 before removal at 0.
									if     ( chargeState < 4 ) chargeState++;
									
									if     ( chargeState == 4 && ( GameCanvas.effect.state == 0 || GameCanvas.effect.state == 1 || GameCanvas.effect.state == 4 || GameCanvas.effect.state == 5 ) ) GameCanvas.effect.setState ( GameCanvas.effect.state + 2, true );
								}
								if     ( GraphicsUtil.getStateByte(( byte ) 5) <   1 )
								{
									chargeState--;
									
									     if ( chargeState == 2 && ( GameCanvas.effect.state == 2 || GameCanvas.effect.state == 3 || GameCanvas.effect.state == 6 || GameCanvas.effect.state == 7 ) ) GameCanvas.effect.setState ( GameCanvas.effect.state - 2, true );
									     	
									     if ( chargeState == 0 ) GameCanvas.effect = null;
								}
							}
						}
						break;
	
					case 8:
						if     ( GraphicsUtil.getStateByte(( byte ) 4) >= 1 )
						{
							// swing % 4 / 2 tests bit 1 and swing % 2 bit 0; entering states 11 or
							// 12 snaps y to a row, so pixel 60 gives (52 / 22) * 22 + 28 = 72.
							if     ( GameCanvas.swing % 4 / 2 == 1 ) 
							{
								n = 11;
								y =   ((y>>8) - 8) / 22 * 22 + 28      <<8;
							}
							if     ( ( x >> 8 ) <= 30 && ( kind != 3 || variant != 2 ) )
							{
								if     ( GameCanvas.hoverKind == 1 )
								{
									if ( GameCanvas.tryAction ( 5 ) ) n = -1;
								}
								else if ( GameCanvas.hoverKind == 3 )
								{
									if ( GameCanvas.tryAction ( 5 ) ) n = -1;
								}
							}
						}
						else if ( GraphicsUtil.getStateByte(( byte ) 6) >= 1 )
						{
							// kind 1 variant 3 at a fixed spot drops from state 8 to state 5 at
							// (152, 78), undoing the jump made in state 3.
							if     ( kind == 1 && variant == 3 && ( x >> 8 ) == 137 &&  ( y >> 8 ) >= 66 && ( y >> 8 ) <= 72 )
							{
								n = 5;
								x =  152 << 8;
								y =  78 << 8;
							}
							if     ( GameCanvas.swing % 2 == 1 ) 
							{
								n = 12;
								y =   ((y>>8) - 8) / 22 * 22 + 28      <<8;
							}
							if     ( ( x >> 8 ) >= 182 ) 
							{
								if     ( GameCanvas.hoverKind == 1 )
								{
									if ( GameCanvas.tryAction ( 6 ) ) n = -1;
								}
								else if ( GameCanvas.hoverKind == 3 )
								{
									if ( GameCanvas.tryAction ( 5 ) ) n = -1;
								}
							}
						}
						else if ( GraphicsUtil.getStateByte(( byte ) 2) >= 1 )
						{
							if     ( GameCanvas.swing / 8 == 1 )
							{
								n = 9;
								x =  ((   ((x >> 8) - 18) / 22 * 22 + 9 + 18))<<8;
							}
							if     ( ( y >> 8 ) <= 18 && ( GameCanvas.hoverKind == 0 && GameCanvas.hoverVariant == 2 || GameCanvas.hoverKind == 0 && GameCanvas.hoverVariant == 4 || GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 3 || GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 9 ) && GameCanvas.tryAction ( 5 ) )
								n = -1;
						}
						else if ( GraphicsUtil.getStateByte(( byte ) 8) >= 1 )
						{
							// swing % 8 / 4 tests bit 2; two characters at a low spot try an
							// action instead of entering state 10.
							if     ( GameCanvas.swing % 8 / 4 == 1 && ( kind == 1 && variant == 3 && ( y >> 8 ) >= 71 || kind == 2 && variant == 4 && ( y >> 8 ) >= 155 ) )
							{
								if     ( kind == 1 )
								{
									if ( GameCanvas.tryAction ( 6 ) ) n = -1;
								}
								else if ( kind == 2 )
								{
									if ( GameCanvas.tryAction ( 7 ) ) n = -1;
								}
							}
							else
							{
								if     ( GameCanvas.swing % 8 / 4 == 1 )
								{
									n = 10;
									x =  ((   ((x >> 8) - 18) / 22 * 22 + 9 + 18))<<8;
								}
								// With a walkable base (4, 12 or 21) in the row below, the
								// character leaves the swing for state 5 one tile, 22 pixels,
								// lower.
								if     ( GameCanvas.tiles[( y >> 8 ) / 22 + 1][( ( x >> 8 ) - 18 ) / 22][0] == 4 || GameCanvas.tiles[( y >> 8 ) / 22 + 1][( ( x >> 8 ) - 18 ) / 22][0] == 12 || GameCanvas.tiles[( y >> 8 ) / 22 + 1][( ( x >> 8 ) - 18 ) / 22][0] == 21 )
								{
									n = 5;
									y = ( ( y >> 8 ) + 22 ) << 8;
								}
							}
						}
						break;
						
					case 9:
						if     ( pressed        ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 2) >= 1 && GameCanvas.swing / 8 != 0 )
						{
							if     ( ( y >> 8 ) <= 18 && ( GameCanvas.hoverKind == 0 && GameCanvas.hoverVariant == 2 || GameCanvas.hoverKind == 0 && GameCanvas.hoverVariant == 4 || GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 3 || GameCanvas.hoverKind == 1 && GameCanvas.hoverVariant == 9 ) && GameCanvas.tryAction ( 5 ) )
								n = -1;
						}
						else
							n = 8;
						break;
						
					case 10:
						if     ( pressed        ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 8) >= 1 && GameCanvas.swing % 8 / 4 != 0 )
						{
							if     ( GameCanvas.swing % 8 / 4 == 1 && ( kind == 1 && variant == 3 && ( y >> 8 ) >= 71 || kind == 2 && variant == 4 && ( y >> 8 ) >= 155 ) )
							{
								if     ( kind == 1 )
								{
									if ( GameCanvas.tryAction ( 6 ) ) n = -1;
								}
								else if ( kind == 2 )
								{
									if ( GameCanvas.tryAction ( 7 ) ) n = -1;
								}
							}
						}
						else
						{
							n = 8;
							// Leaving state 10 without bit 2 lifts y by 2 pixels.
							if     ( GameCanvas.swing % 8 / 4 == 0 ) y = ( ( y >> 8 ) - 2 ) << 8;
						}
						break;
						
					case 11:
						if     ( pressed        ) n = s;
						
						// States 11 and 12 return to 8 as soon as their state byte or their swing
						// bit is gone.
						if     ( GraphicsUtil.getStateByte(( byte ) 4) < 1 || GameCanvas.swing % 4 / 2 == 0 ) n = 8;
						
						if     ( ( x >> 8 ) <= 30 )
						{
							if     ( GameCanvas.hoverKind == 1 )
							{
								if ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
							else if ( GameCanvas.hoverKind == 3 )
							{
								if ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
						}
						break;
						
					case 12:
						if     ( pressed        ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 6) < 1 || GameCanvas.swing % 2 == 0 ) n = 8;
						
						if     ( ( x >> 8 ) >= 182 )
						{
							if     ( GameCanvas.hoverKind == 1 )
							{
								if ( GameCanvas.tryAction ( 6 ) ) n = -1;
							}
							else if ( GameCanvas.hoverKind == 3 )
							{
								if ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
						}
						break;
						
					default:
						break;
				}
			}
			else if ( slot > 0 )
			{
				// While busy a non-zero slot only deselects on a press of byte 5 and does nothing
				// else.
				if     ( GameCanvas.busy )
				{
					if     ( GraphicsUtil.getStateByte(( byte ) 5) == 1 )
					{
						GameCanvas.deselect();
					}
					return;
				}
				
				// Dismissing the target hands selection back to slot 0 and gives the active
				// character each ability in unlocked via setAction.
				if     ( GameCanvas.target == slot && ( GraphicsUtil.getStateByte(( byte ) 5) == 1 || GraphicsUtil.getStateByte(( byte ) 10) == 1  ) )
				{
					GameCanvas.selected = 0;
					
					for ( int i = 0; i < 10; i++ )
					{
						if     ( unlocked[i] )
						{
							GameCanvas.setAction ( i, GameCanvas.activeChar );
							unlocked [  i  ] = false;
						}
					}
					return;
				}
				
				// Here GameCanvas.selected equals this slot, so party[selected - 1] is checked for
				// states 8–15 before control returns to the active character.
				if     ( GraphicsUtil.getStateByte(( byte ) 10) == 1 && GameCanvas.party[GameCanvas.selected - 1].state >= 8 && GameCanvas.party[GameCanvas.selected - 1].state <= 15 )
				{
					GameCanvas.selected = 0;
					
					GraphicsUtil.stateBytes[10] = 0;
					
					if ( kind != GameCanvas.activeChar.kind || variant != GameCanvas.activeChar.variant )
					{
						GameCanvas.moving = true;
						GameCanvas.hoverKind = GameCanvas.activeChar.kind;
						GameCanvas.hoverVariant = GameCanvas.activeChar.variant;
					}
					
					return; 
				}	
				
				// Other slots move in 0–7 and rest in 8–15: releasing 0→8, 1→12, 2→9, 3→14, 4→11,
				// 5→15, 6→13, 7→10.
				switch ( state )
				{
					case 0: 
						if     ( pressed ) n =  s; 

						if     ( GraphicsUtil.getStateByte(( byte ) 2) <  1 )
							n = 8;
						else if ( kind == 3 && variant == 5 && GameCanvas.zoneFlags / 8 == 1 && GameCanvas.objects[24][5] == 0 && ( ( x >> 8 ) - 18 ) / 22 == 3 ) 
						{
							if ( GameCanvas.tryAction ( 5 ) ) n = -1;
						}
						else if ( kind == 0 && variant == 4 && GameCanvas.zoneFlags / 8 == 1 ) { n = 15; x = 49 << 8; y = 97 << 8; }
						else if ( kind == 3 && (y >> 8) <= 16 && GameCanvas.zoneFlags / 8 == 1 )
						{
							GameCanvas.tryAction ( 1 );
						}
						else if ( GameCanvas.zoneFlags / 8 == 1 )
						{		
							// The row above the probe, (pixel y + 18) / 22 - 1, picks the action:
							// 99 in layer 2, or base tiles 19, 8 or 9; anything else tries action
							// 1.
							if     ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][2] == 99 )
							{
								if     ( kind == 1 && variant == 1 && ( ( x >> 8 ) - 18 ) / 22 == 6 || kind == 2 && variant == 1 )
								{
									if ( GameCanvas.tryAction ( 6 ) ) n = -1;
								}
								else
								{
									if ( GameCanvas.tryAction ( 5 ) ) n = -1;
								}
							}
							else if ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 19 && ( kind == 0 && ( variant == 3 || variant == 4 || variant == 5 ) || kind == 2 && variant == 5 || kind == 3 && variant == 4 ) )
							{
								if     ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
							else if ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 8 )
							{
								if     ( GameCanvas.tryAction ( 6 ) ) n = -1;
							}
							else if ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 9 )
							{
								if     ( kind == 1 ) 
								{
									if     ( GameCanvas.tryAction ( 7 ) ) n = -1;
								}
								else
								{
									if     ( GameCanvas.tryAction ( 5 ) ) n = -1;
								}
							}
							else
								GameCanvas.tryAction ( 1 );
						}
						break;
						
					case 1:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 6) <  1 ) n = 12;
						break;
						
					case 2:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 6) <  1 )
							n = 9;
						else
						{
							if     ( ( x >> 8 ) >= 188 ) GameCanvas.tryAction ( 4 );
						}
						break;
						
					case 3:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 8) <  1 )
							n = 14;
						else if ( ( y >> 8 ) >= 165 )
						{
							if     ( kind == 1 )
							{
								if     ( ( ( x >> 8 ) - 18 ) / 22 == 0 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }
								else if ( ( ( x >> 8 ) - 18 ) / 22 == 2 ) { if ( GameCanvas.tryAction ( 6 ) ) n = -1; }
								else if ( ( ( x >> 8 ) - 18 ) / 22 == 7 ) { if ( GameCanvas.tryAction ( 7 ) ) n = -1; }
							}	
							else if ( kind == 2 )
							{
								if     ( ( ( x >> 8 ) - 18 ) / 22 == 1 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }
								else if ( ( ( x >> 8 ) - 18 ) / 22 == 5 ) { if ( GameCanvas.tryAction ( 6 ) ) n = -1; }
							}	
						}
						break;
						
					case 4:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 8) <  1 )
							n = 11;
						else if ( kind == 1 && variant == 5 && GameCanvas.zoneFlags % 8 / 4 == 1 && ( ( x >> 8 ) - 18 ) / 22 == 7 )
							GameCanvas.tryAction ( 8 );
						else if ( kind == 3 && ( y >> 8 ) >= 163 && GameCanvas.zoneFlags % 8 / 4 == 1 )
							GameCanvas.tryAction ( 2 );
						else if ( GameCanvas.zoneFlags % 8 / 4 == 1 )
							GameCanvas.tryAction ( 2 );
						break;
						
					case 5:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 2) <  1 )
							n = 15;
						else
						{
							if     ( ( y >> 8 ) <= 8 && kind == 0 && variant == 4 && GameCanvas.tryAction ( 5 ) ) n = -1;
						}
						break;
						
					case 6:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 4) <  1 ) n = 13;
						break;
						
					case 7:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 4) <  1 )
							n = 10;
						else
						{
							if     ( ( x >> 8 ) <= 20 ) GameCanvas.tryAction ( 3 );
						}
						break;
						
					case 8:
					case 9:
					case 10:
					case 11:
                        if     ( pressed        ) n = s;
						
						// From rest each state byte is tested in turn and each overwrites n, so
						// when several hold the last wins: 6 (state 2) over 4 (state 7) over 8
						// (state 4) over 2 (state 0).
						if     ( GraphicsUtil.getStateByte(( byte ) 2) >=  1 )
						{
							n = 0;
							
							if     ( kind == 3 && variant == 5 && GameCanvas.zoneFlags / 8 == 1 && GameCanvas.objects[24][5] == 0 && ( ( x >> 8 ) - 18 ) / 22 == 3 ) 
							{
								if ( GameCanvas.tryAction ( 5 ) ) n = -1;
							}
							else if ( kind == 0 && variant == 4 && GameCanvas.zoneFlags / 8 == 1 ) { n = 15; x = 49 << 8; y = 97 << 8; }
							else if ( kind == 3 && (y >> 8) <= 16 && GameCanvas.zoneFlags / 8 == 1 )
							{
								GameCanvas.tryAction ( 1 );
							}
							else if ( GameCanvas.zoneFlags / 8 == 1 )
							{		
								if     ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][2] == 99 )
								{
									if     ( kind == 1 && variant == 1 && ( ( x >> 8 ) - 18 ) / 22 == 6 || kind == 2 && variant == 1 )
									{
										if ( GameCanvas.tryAction ( 6 ) ) n = -1;
									}
									else
									{
										if ( GameCanvas.tryAction ( 5 ) ) n = -1;
									}
								}
								else if ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 19 && ( kind == 0 && ( variant == 3 || variant == 4 || variant == 5 ) || kind == 2 && variant == 5 || kind == 3 && variant == 4 ) )
								{
									if     ( GameCanvas.tryAction ( 5 ) ) n = -1;
								}
								else if ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 8 )
								{
									if     ( GameCanvas.tryAction ( 6 ) ) n = -1;
								}
								else if ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 9 )
								{
									if     ( kind == 1 ) 
									{
										if     ( GameCanvas.tryAction ( 7 ) ) n = -1;
									}
									else
									{
										if     ( GameCanvas.tryAction ( 5 ) ) n = -1;
									}
								}
								else
									GameCanvas.tryAction ( 1 );
							}
						}
                        if     ( GraphicsUtil.getStateByte(( byte ) 8) >=  1 )
						{
							n = 4;
							
							if     ( kind == 1 && variant == 5 && GameCanvas.zoneFlags % 8 / 4 == 1 && ( ( x >> 8 ) - 18 ) / 22 == 7 )
								GameCanvas.tryAction ( 8 );
							else if ( kind == 3 && ( y >> 8 ) >= 163 && GameCanvas.zoneFlags % 8 / 4 == 1 )
								GameCanvas.tryAction ( 2 );
							else if ( GameCanvas.zoneFlags % 8 / 4 == 1 )
								GameCanvas.tryAction ( 2 );
						}
						
						if     ( GraphicsUtil.getStateByte(( byte ) 4) >=  1 )
						{
							n = 7;
							
							if     ( ( x >> 8 ) <=  20 ) GameCanvas.tryAction ( 3 );
						}
						if     ( GraphicsUtil.getStateByte(( byte ) 6) >=  1 )
						{
							n = 2;
							
							if     ( ( x >> 8 ) >= 188 ) GameCanvas.tryAction ( 4 );
						}
						break;
						
					case 12:
					case 13:
					case 14:
					case 15:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 2) >=  1 )
						{
							n = 5;
							if     ( ( y >> 8 ) <= 8 && kind == 0 && variant == 4 && GameCanvas.tryAction ( 5 ) ) n = -1;
						}
						if     ( GraphicsUtil.getStateByte(( byte ) 8) >=  1 )
						{
							n = 3;
							if     ( ( y >> 8 ) >= 165 )
							{
								if     ( kind == 1 )
								{
									if     ( ( ( x >> 8 ) - 18 ) / 22 == 0 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }
									else if ( ( ( x >> 8 ) - 18 ) / 22 == 2 ) { if ( GameCanvas.tryAction ( 6 ) ) n = -1; }
									else if ( ( ( x >> 8 ) - 18 ) / 22 == 7 ) { if ( GameCanvas.tryAction ( 7 ) ) n = -1; }
								}	
								else if ( kind == 2 )
								{
									if     ( ( ( x >> 8 ) - 18 ) / 22 == 1 ) { if ( GameCanvas.tryAction ( 5 ) ) n = -1; }
									else if ( ( ( x >> 8 ) - 18 ) / 22 == 5 ) { if ( GameCanvas.tryAction ( 6 ) ) n = -1; }
								}	
							}
							// kind 0 variant 4 uses state 16 instead of 3, and at pixel y 92 or
							// more lands in state 8 at y 108.
							if     ( kind == 0 && variant == 4 )
							{
								n = 16;
								if     ( ( y >> 8 ) >= 92 ) { n = 8; y = 108 << 8; }
							}
						}
						if     ( GraphicsUtil.getStateByte(( byte ) 4) >=  1 ) n = 6;
						if     ( GraphicsUtil.getStateByte(( byte ) 6) >=  1 ) n = 1;
						break;
						
					case 16:
						if     ( pressed ) n = s;
						
						if     ( GraphicsUtil.getStateByte(( byte ) 8) <  1 )
							n = 15;
						else if ( ( y >> 8 ) >= 92 ) { n = 8; y = 108 << 8; }
						break;
						
					default:
						break;
				}
				
				// These two pairs may only take states 3 or 5 in columns 0, 2, 7 (or 1, 5) and,
				// below y 126, not 1 or 6 there; together with update's 118..165 clamp this holds
				// them to those columns for vertical moves.
				if     ( kind == 1 && variant == 12 )
				{
					if     ( (y >> 8) <= 126 && ( ( x >> 8 ) - 18 ) / 22 != 0 && ( ( x >> 8 ) - 18 ) / 22 != 2 && ( ( x >> 8 ) - 18 ) / 22 != 7 && ( n == 3 || n == 5 ) )
					{
						n = -1;
					}
					
					if     ( (y >> 8) > 126 && ( ( ( x >> 8 ) - 18 ) / 22 == 0 || ( ( x >> 8 ) - 18 ) / 22 == 2 || ( ( x >> 8 ) - 18 ) / 22 == 7 ) ) 
					{
						if ( n == 1 || n == 6 ) n = -1;
					}
				}
				if     ( kind == 2 && variant == 10 ) 
				{
					if     ( (y >> 8) <= 126 && ( ( x >> 8 ) - 18 ) / 22 != 1 && ( ( x >> 8 ) - 18 ) / 22 != 5 && ( n == 3 || n == 5 ) )
					{
						n = -1;
					}
					
					if     ( (y >> 8) > 126 && ( ( ( x >> 8 ) - 18 ) / 22 == 1 || ( ( x >> 8 ) - 18 ) / 22 == 5 ) ) 
					{
						if ( n == 1 || n == 6 ) n = -1;
					}
				}
			}
			
			if     ( n != -1 )
			{ 
				// A repeated state is passed false and a new one true, so the animation is only
				// restarted on change.
				if     ( s != n ) setState ( n, true );
				else              setState ( s, false );
			}
		}
	}
	
	/**
	 * Walks this character toward a point beside the active character, or to a fixed post while
	 * holdTimer is above 0, one axis at a time, choosing states 7, 2, 0 or 4; on arrival it faces
	 * the active character and, at the post, ends the hold after 10.
	 */
	public void followTarget ()
	{
		int s = state;
		int n = -1;
		
		int x2 = 0; int y2 = 0;
		
		     // Active character states 8 and above aim 10 pixels below it; otherwise state % 4
		     // picks above (-14), below (+19), left (-15, +8) or right (+15, +8).
		     if ( GameCanvas.activeChar.state >= 8 ) { x2 =  GameCanvas.activeChar.x >> 8; y2 = ( GameCanvas.activeChar.y >> 8 ) + 10; }
		else if ( GameCanvas.activeChar.state % 4 == 0 ) { x2 =  GameCanvas.activeChar.x >> 8; y2 = ( GameCanvas.activeChar.y >> 8 ) - 14; } 
		else if ( GameCanvas.activeChar.state % 4 == 1 ) { x2 =  GameCanvas.activeChar.x >> 8; y2 = ( GameCanvas.activeChar.y >> 8 ) + 19; }
		else if ( GameCanvas.activeChar.state % 4 == 2 ) { x2 = (GameCanvas.activeChar.x >> 8) - 15; y2 = ( GameCanvas.activeChar.y >> 8 ) + 8; }
		else if ( GameCanvas.activeChar.state % 4 == 3 ) { x2 = (GameCanvas.activeChar.x >> 8) + 15; y2 = ( GameCanvas.activeChar.y >> 8 ) + 8; }
        
        if     ( holdTimer > 0 ) 
        {
        		 // Posts sit 20 pixels apart: slots 1–3 at x 44, 64, 84 and 4–6 at 124, 144, 164
        		 // on y 106; slots 7–10 at 64, 84, 104, 124 on y 140.
        		 if ( slot >= 1 && slot <= 3 ) x2 =  44 + ((   20)*(slot - 1));
			else if ( slot >= 4 && slot <= 6 ) x2 =  124 + ((  20 )* ( slot - 4 ));
			else if ( slot >= 7 )  x2 = 64 + ((   20)*(slot - 7));
        	
        	    	 if ( slot <= 6 ) y2 = 106;
        	else                      y2 = 140;
        }
        
        if     ( kind != 0 || variant != 4 || state <= 11 && state != 5 )
        {
	    	// The smaller non-zero gap is closed first; a gap of 1–2 pixels on x, or 1 on y, is
	    	// snapped instead of walked. From (50, 100) to (44, 106) the gaps tie, so y moves
	    	// first with state 4.
	    	if     ( ( Math.abs ( ( x >> 8 ) - x2 ) < Math.abs ( ( y >> 8 ) - y2 ) && Math.abs ( ( x >> 8 ) - x2 ) > 0 ) || Math.abs ( ( y >> 8 ) - y2 ) == 0 )
			{
				if     ( ( x >> 8 ) >  x2 ) { if ( ( x >> 8 ) < x2 +  3 ) x = ( x2 ) << 8; else n = 7; }
				else if ( ( x >> 8 ) <  x2 ) { if ( ( x >> 8 ) > x2 -  3 ) x = ( x2 ) << 8; else n = 2; }
			}	
			else
			{
				if     ( ( y >> 8 ) >  y2 ) { if ( ( y >> 8 ) < y2 +  2 ) y = ( y2 ) << 8; else n = 0; }
				else if ( ( y >> 8 ) <  y2 ) { if ( ( y >> 8 ) > y2 -  2 ) y = ( y2 ) << 8; else n = 4; }
			}
        }
			
		if     ( kind == 0 && variant == 4 )
		{
			// kind 0 variant 4 in state 5 or above 11 only moves vertically, using states 5 and
			// 16.
			if     ( state > 11 || state == 5 )
			{
				if     ( ( y >> 8 ) >  y2 ) { if ( ( y >> 8 ) < y2 +  2 ) y = ( y2 ) << 8; else n = 5; }
				else if ( ( y >> 8 ) <= y2 ) { if ( ( y >> 8 ) > y2 -  2 ) y = ( y2 ) << 8; else n = 16; }
			}
			
			if     ( ( y >> 8 ) >= 100 && state > 11 && GameCanvas.activeChar.state < 8 ) { y = 110 << 8; n = 8; }
			
			// At pixel y 105–106 in state 0 or 8 while the active character is in states 8 and
			// above, it jumps to (49, 96) in state 15.
			if	   ( ( y >> 8 ) <= 106 && ( y >> 8 ) >= 105 && ( state == 0 || state == 8 ) && GameCanvas.activeChar.state >= 8 )
			{
				y = 96<<8;
				x = 49<<8;
				n = 15;
			}	
		}
	    	
	    if     ( ( x >> 8 ) == x2 && ( y >> 8 ) == y2 )
		{
			// On arrival, active state % 4 of 0, 1, 2, 3 gives 11, 8, 9, 10; state 5 and states
			// above 11 rest in 15.
			if       ( state != 5 && state <= 11 ) 
			{
				if      ( GameCanvas.activeChar.state % 4 == 0 ) n = 11;
				else if ( GameCanvas.activeChar.state % 4 == 1 ) n = 8;
				else if ( GameCanvas.activeChar.state % 4 == 2 ) n = 9;
				else if ( GameCanvas.activeChar.state % 4 == 3 ) n = 10;
			}	
			else n = 15;
			
			if     ( holdTimer > 0 ) 
			{
				holdTimer++;
				
				     if (slot <=6) {   n = 11; }
				else                {   n = 8; }

				// On the tenth count the hold ends: both hold timers clear, selection returns to
				// slot 0 and hover follows the active character.
				if     ( holdTimer == 10 )
				{
					holdTimer = 0;
					
					GameCanvas.activeChar.holdTimer = 0;
					
					GameCanvas.selected = 0;
					GameCanvas.grabbed =  -1;
					
					if     ( kind != GameCanvas.activeChar.kind || variant != GameCanvas.activeChar.variant )
					{
						GameCanvas.moving = true;
						GameCanvas.hoverKind = GameCanvas.activeChar.kind;
						GameCanvas.hoverVariant = GameCanvas.activeChar.variant;
					}
					
					boolean allDone = true;
					
					// All 11 party members must be kind 1 variant 11 to set finished and open door
					// record 41; otherwise a random line from 36 to 38 plays.
					for ( int i = 0; i < 11; i++ )
					{
						if     ( GameCanvas.party[i].kind != 1 || GameCanvas.party[i].variant != 11 )
						{
							allDone = false;
							break;
						}
					}
					
					if     ( allDone )
					{
						GameCanvas.finished = true;
						GameCanvas.doors[41][6] = 0;
						
						GameCanvas.say ( slot, 42 );
					}
					else
						GameCanvas.say ( slot, GraphicsUtil.randomRange ( 36, 38 ) ); 	
				}
			}
		}
		
		if     ( n != -1 )
		{ 
			// Unlike interact, a repeated state is only refreshed when pressed is set.
			if     ( n == s ) { if ( pressed ) setState ( n, false ); } 
			else               setState ( n, true );
		}
	}
	
	/**
	 * Sets GameCanvas.swing and zoneFlags from tiles and positions around this character; interact
	 * zeroes both first and reads them right after. Both are bit sets: swing uses 8, 4, 2 and 1
	 * and zoneFlags 8, 4, 2 and 1, with plain assignments replacing and += adding.
	 */
	public void updateZoneFlags ()
	{
		if     ( slot == 0 )
		{
	      	    // A walkable base with 21, 26 or 27 in layer 1 of the row above sets swing to 8
	      	    // (bit 3).
	      	    if     (( GameCanvas.tiles[(( y >> 8 ) + 15) / 22][(( x >> 8 ) - 18)  / 22][0] == 4 ||
    	         	      GameCanvas.tiles[(( y >> 8 ) + 15) / 22][(( x >> 8 ) - 18)  / 22][0] == 12   ||
                 	       GameCanvas.tiles[(( y >> 8 ) + 15) / 22][(( x >> 8 ) - 18)  / 22][0] == 21   ) &&
					   
				           ( GameCanvas.tiles[(( y >> 8 ) + 15) / 22 - 1][(( x >> 8 ) - 18)  / 22][1] == 21       ||
				             GameCanvas.tiles[(( y >> 8 ) + 15) / 22 - 1][(( x >> 8 ) - 18)  / 22][1] == 26  ||
				             GameCanvas.tiles[(( y >> 8 ) + 15) / 22 - 1][(( x >> 8 ) - 18)  / 22][1] == 27 ) 
				   )
				   { 
					    GameCanvas.swing = 8;
				    }
		        // Standing on 21, 26 or 27 gives 12 (bits 3 and 2), plus 1 for a 28 to the higher
		        // column and 2 for one to the lower; both give 15, and the column checks stay
		        // inside 0..7.
		        if       (  GameCanvas.tiles[(( y >> 8 ) + 15) / 22][(( x >> 8 ) - 18)  / 22][1] == 21       ||
				             GameCanvas.tiles[(( y >> 8 ) + 15) / 22][(( x >> 8 ) - 18)  / 22][1] == 26  ||
				             GameCanvas.tiles[(( y >> 8 ) + 15) / 22][(( x >> 8 ) - 18)  / 22][1] == 27
				  ) 
				   { 
					    GameCanvas.swing = 12;
					
					if     ( ( ( x >> 8 ) - 18)/22 + 1 < 8 && GameCanvas.tiles[(( y >> 8 ) - 8) / 22][(( x >> 8 ) - 18)  / 22 + 1][1] == 28 )
						GameCanvas.swing += 1;
					if     ( ( ( x >> 8 ) - 18)/22 - 1 >= 0 && GameCanvas.tiles[(( y >> 8 ) - 8) / 22][(( x >> 8 ) - 18)  / 22 - 1][1] == 28 )
						GameCanvas.swing += 2;
				    }
				
				// A 28 at head height replaces everything with 3, bits 0 and 1 only.
				if     ( GameCanvas.tiles[(( y >> 8 ) - 8) / 22][(( x >> 8 ) - 18)  / 22][1] == 28 )
                {
				      GameCanvas.swing = 3;
                }
                     
                if     ( kind == 1 && variant == 3 && ( ( x >> 8 ) - 18 ) / 22 == 5 && ( y >> 8 ) <= 102 && GameCanvas.swing == 0 )
                     GameCanvas.swing = 8;
                
                if     ( kind == 2 && variant == 4 && (y>>8) <= 100 && (y>>8) >= 96 && GameCanvas.swing  / 8 == 1 ) GameCanvas.swing -= 8;     
                     
                // Without unlocked[2] any swing is cancelled (except kind 0 variant 4), and state
                // byte 2 then plays speech 30 and stops the rest of this method.
                if    ( GameCanvas.swing != 0 && ! unlocked[2] && ( kind != 0 || variant != 4 ) ) { GameCanvas.swing = 0; if ( GraphicsUtil.getStateByte(( byte ) 2) >= 1 ) { GameCanvas.say(0,30); return; } }
		}
		     
		if     ( slot == 0 )
		{	
			if     ( kind == 1  && variant == 3 )
			{
				// kind 1 variant 3 adds 2 and 1 at two fixed spots; these small values are read
				// back as zoneFlags / 4 == 0 only by their absence from other tests.
				if    ( (x >> 8) >= 150 && (x >> 8) <= 156 && (y>>8) >= 76 && (y>>8) <= 82 ) GameCanvas.zoneFlags += 2; 
				if    ( (x >> 8)  == 137 && (y>>8) >= 66 && (y>>8) <= 72 ) GameCanvas.zoneFlags++;
			}
			if     ( kind == 3 && variant == 5 && ((x >> 8) - 18)/22 == 5 && (y>>8) >= 126 && unlocked[2] ) GameCanvas.zoneFlags = 4;
							
			// Opened cells (layer 2 of 99) at fixed positions for kind 2 characters replace the
			// flags with 8.
			if     ( (  (kind == 2  && variant == 1 && ((x >> 8) - 18)/22 == 2 && (y>>8) <= 80 && GameCanvas.tiles[3][2][2] == 99 ) ||
                      (kind == 2 && variant == 2 && ((x >> 8) - 18)/22 == 6 && (y>>8) <= 58 && GameCanvas.tiles[2][6][2] == 99 ) ||
                      (kind == 2 && variant == 4 && ((x >> 8) - 18)/22 == 1  && GameCanvas.tiles[0][1][2] == 99) ||
                      (kind == 2 && variant == 4 && ((x >> 8) - 18)/22 == 6  && GameCanvas.tiles[0][6][2] == 99) 
				) 
			) GameCanvas.zoneFlags = 8;
		}
		if     ( kind == 3 )
		{
			if     ( ( y >> 8 ) <= 20 &&  
			( ((x >> 8) - 18)/22 == 5 || 
			 (((x >> 8) - 18)/22 == 4 && variant == 6) ||
			 (((x >> 8) - 18)/22 == 6 && variant == 5) 
			)
			 )
					                                     GameCanvas.zoneFlags = 8;
			// The bottom band starts at pixel y 151 for slot 0 and 159 for others, matching their
			// different clamps.
			if     ( ( ( y >> 8 ) >= 151 && slot == 0 || ( y >> 8 ) >= 159 && slot > 0 ) && 
			(((x >> 8) - 18)/22 == 5 || 
			 (((x >> 8) - 18)/22 == 6 && variant == 3) ||
			 (((x >> 8) - 18)/22 == 4 && variant == 4)
			)
			 )  
													       GameCanvas.zoneFlags = 4;
		}
		// Base tiles 8, 9, 10, 17 or 19 in the row above set 8, replacing any earlier value.
		if     ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 17 || 
		         GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 19 ||
		      	 GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 8 ||
		      	 GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 9 ||
		      	 GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] == 10 
		      )       
				    GameCanvas.zoneFlags = 8;
				    
		if     ( GameCanvas.tiles[(( y >> 8 ) + 6) / 22][(( x >> 8 ) - 18) / 22][1] == 58 )
			GameCanvas.zoneFlags = 4;
		
		// Near the low or high x edge isNearEdge picks 2 or 1, but slot 0 in states 8 and above is
		// left alone.
		if     ( ( x >> 8 ) <= 38 ) { if ( GameCanvas.isNearEdge ( 3 ) ) { if ( state < 8 || slot != 0 ) { GameCanvas.zoneFlags = 2; } } }
		if     ( ( x >> 8 ) >= 174    ) { if ( GameCanvas.isNearEdge ( 4 ) ) { if ( state < 8 || slot != 0 ) { GameCanvas.zoneFlags = 1; } } }
				    
		// += keeps earlier bits: 8 plus 4 gives 12, which passes % 8 / 4 == 1 and / 8 == 1 but
		// fails / 4 == 1.
		if     (  kind == 1 && variant == 9 && (((x >> 8) - 18) / 22 == 3 || ((x >> 8) - 18) / 22 == 4) )
				    GameCanvas.zoneFlags += 4;
				    
		// An opened cell above, unless its base is 13, sets 8 for other slots except kind 1
		// variant 5; slot 0 instead hears speech 33 on state byte 2 and stops here.
		if     ( GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][2] == 99 && GameCanvas.tiles[(( y >> 8 ) + 18) / 22 - 1][(( x >> 8 ) - 18) / 22][0] != 13 )
		{
			if     ( slot > 0 && ( kind != 1 || variant != 5 ) ) GameCanvas.zoneFlags = 8;
			
			else
			{
				if     ( GraphicsUtil.getStateByte(( byte ) 2) >= 1 && slot == 0 ) { GameCanvas.say ( 0, 33 ); return; }
			}			
		}
		if     ( kind == 1 && variant == 5 && ((x >> 8) - 18)/22 == 7 && (y>>8) >= 159 )
		{
			if( GameCanvas.tiles[7][7][2] == 99 )
				    GameCanvas.zoneFlags += 4;
		}
		
		if     ( slot > 0 )
		{
			// Both tests can pass: at pixel y 100 or less this adds 12, between 101 and 110 only
			// 8.
			if     ( (kind == 0 && variant == 4 && ((x >> 8) - 18)/22 == 1) && (y>>8) <= 110 )
				GameCanvas.zoneFlags += 8;
			if     ( (kind == 0 && variant == 4 && ((x >> 8) - 18)/22 == 1) && (y>>8) <= 100 )
				GameCanvas.zoneFlags += 4;
		}
		
		// kind 1 variant 10 ends with no zone flags at all.
		if     ( kind == 1 && variant == 10 )
			GameCanvas.zoneFlags = 0;
			
		// Near the top, four slot 0 characters lose bit 3 of swing, so they cannot climb from
		// there.
		if     ( slot == 0 && ( kind == 1 && ( variant == 4 || variant == 5 ) || kind == 3 && ( variant == 2 || variant == 3 ) ) && (y>>8) <= 18 )
			if     ( GameCanvas.swing / 8 == 1 ) GameCanvas.swing -= 8;
	}
}
