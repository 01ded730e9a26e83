/*
 * Runs a tile-based adventure game on a 128x128 full-screen canvas from one thread. Each pass of
 * run updates the branch chosen by gameState, ages the key edge states, repaints synchronously and
 * then sleeps out the rest of a fixed frame time. paint draws the same gameState and also advances
 * timers, animations and some state changes, so one update and one paint together make a frame.
 * Rooms come from map.bin: loadRoom reads them into tileMap and pre-draws them into a buffer.
 * Doors, objects and follower start cells come from obj.bin; useDoor and applyItem change them,
 * and saveGame and loadGame write and read them in one 499-byte record. Most game data sits in
 * static fields shared with the other classes.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends FullCanvas implements Runnable 
{
	/**
	 * The main loop in run repeats while this is nonzero. run sets it to 1, and once it is 0 again
	 * the loop stops the music and ends the application.
	 */
	byte running = 0;
	/**
	 * Selects the branch in run, paint and keyPressed. 1 loads images, 2 shows the splash
	 * pictures, 3 plays a cutscene, 4 is the balance mini-game, 7 waits for any key, 8 is the
	 * pause menu, 9 the paused screen, 10 the title menu, 13 help, 30 room play, 31 the floor map,
	 * and 40 and 41 are the two closing sequences.
	 */
	static byte gameState;
	/**
	 * 屏幕切换前的状态
	 */
	static byte prevState;
	/**
	 * State that openHelp left. Soft right on the help screen returns to it, so help works from
	 * both the title and the pause menu.
	 */
	static byte returnState;
	static long baseFrameMs = GameConstants.frameDelay;
	/**
	 * Wall-clock start of the current frame in run. The sleep at the end of the frame is the frame
	 * delay minus the time elapsed since this value.
	 */
	static long frameStart;
	/**
	 * Time taken after the frame's update and paint. A frame that took 30 ms against an 80 ms
	 * delay sleeps 50 ms; a frame that took 80 ms or more does not sleep.
	 */
	static long frameTime;
	/**
	 * One FrameData per record of /data/actor.bin, in file order, filled by loadActors.
	 */
	static FrameData[] actorData;
	static Vector messages = new Vector();
	static Actor cutsceneActor;
	/**
	 * The five cutscene figures. startIntroScene places them at spawnPositions rows 0–4, and they
	 * are cleared when the cutscene ends.
	 */
	static Actor[] npcSprites = new Actor[5];
	/**
	 * Effect actor created on frame 12 of state 40 at the player's pixel position. drawPlayer
	 * draws it instead of the player while player.pauseTimer is above 0.
	 */
	static Actor hitEffect;
	/**
	 * The controlled character, created as new Monster(0, 0). Followers live in monsters and are
	 * referred to elsewhere by 1-based ids: activeFollower, companion and nearbyFollower hold
	 * index + 1, with 0 or -1 meaning none.
	 */
	static Monster player;
	static Monster[] monsters = new Monster[11];
	/**
	 * Sprite placed on a cycling tile whenever frameCounter % 15 is 0 and dropped when the
	 * remainder is 6, so each one lives six frames.
	 */
	static Actor trapSprite;
	/**
	 * Sprite placed on a layer-0 tile of value 5 to 7 when frameCounter is 0, and dropped when the
	 * count reaches 80.
	 */
	static Actor pickupSprite;
	/**
	 * Cutscene figure that stays on into room play. It is dropped while a popup or dialog is
	 * showing, and it is updated only under the same conditions as soldiers.
	 */
	static Actor guideSprite;
	/**
	 * 士兵数量
	 */
	static byte maxSoldiers = 10;
	/**
	 * Capacities of the enemy and effect arrays below. loadRoom fills only free slots, so a room
	 * with more than twenty enemy tiles spawns nothing for the extra ones.
	 */
	static byte maxEnemies = 20;
	static byte maxEffects = 10;
	
	/**
	 * Soldiers and their icons share indexes: loadRoom creates both at the same index and
	 * removeDeadSprites drops the icon together with its soldier. The cutscene and the hideout use
	 * only indexes 0–2.
	 */
	static Actor[] soldiers = new Actor[maxSoldiers];
	static Actor[] soldierIcons = new Actor[maxSoldiers];
	/**
	 * Enemies and their icons pair by index in the same way as soldiers. Only layer-2 tiles of
	 * value 37 get an icon.
	 */
	static Actor[] enemies = new Actor[maxEnemies];
	static Actor[] enemyIcons = new Actor[maxEnemies];
	/**
	 * Short-lived effect actors. State 41 now and then fills the first free slot, and clears each
	 * slot once its animation is done.
	 */
	static Actor[] debris = new Actor[maxEffects];
	/**
	 * Updated only in scenes 1 and 2 of state 3.
	 */
	static Actor auxSprite;
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/**
	 * Width of one wide glyph and the line height of the small font. paginateText uses them to
	 * turn the help area's pixels into characters per line and lines per page.
	 */
	static int charWidth = smallFont.charWidth('国');
	static int lineHeight = smallFont.getHeight();
	/**
	 * Index 3 is empty because paint draws the sound on/off label in that row for both menus.
	 * menuIndex runs 0–4 over these rows.
	 */
	private String[] titleMenu={"开始游戏","继续游戏","帮助信息","","退出游戏"};
	private String[] pauseMenu = { "返回游戏", "保存游戏", "帮助信息", "", "系统菜单" };
	/**
	 * Selected menu row. The title and pause menus share it, and it is reset to 0 after each
	 * choice.
	 */
	private int menuIndex = 0;
	/**
	 * Offsets passed to most drawAt calls. Followers are drawn with a y offset of 4, and cutscene
	 * NPCs with 3, instead of cameraY.
	 */
	static int cameraX = 16;
	static int cameraY = 0;
	
	
	/**
	 * Called when the canvas is hidden. Any state other than 9 and -5 switches to 9, remembers the
	 * old state in prevState, clears held keys and stops the music. Soft right in state 9 restores
	 * prevState, and a game that is already paused keeps its prevState.
	 */
	protected final void hideNotify() 
	{	
		if(gameState!=-5&&gameState!=9) 
		{	
			//切屏
			prevState = gameState;
			gameState = 9;
			HudRenderer.resetKeyStates();
			stopSound(musicTrack - 1);
		}
	}
	protected final void showNotify() 
	{
	}
	
	/**
	 * Game thread body. Each pass stamps the frame start, advances frameCounter and runs the
	 * update for gameState. It then ages the keys and repaints synchronously, so that paint, which
	 * also changes state, finishes before the frame is timed. An exception in a frame is printed
	 * and the loop continues.
	 */
	public void run() 
	{
		// One paint happens before the splash state is set. gameState is still 0 here, which paint
		// draws as nothing.
		repaint();
		serviceRepaints();	
	    gameState = 2;
	    HudRenderer.initRandom();
	    running =1;
	    frameStart = System.currentTimeMillis();
	    frameTime  = frameStart + 80L;
		while (running!=0) 
		{
			try 
			{
			  	frameStart = System.currentTimeMillis();
				// frameCounter stands still while paused and wraps from 128 to 0, so it normally
				// runs 0–127. Code that sets it to 0 or -15 restarts it, and many checks rely on
				// its exact values and remainders.
				if(gameState!=9) 
				{
					frameCounter++;
					if(frameCounter==128)
					frameCounter = 0;
				}
				switch(gameState)
				{
				// Loads one image per frame, so the progress bar in drawSplash is repainted
				// between loads.
				case 1:
					loadAssetsStep();
					break;
				case 3:
					// musicTrack is 1-based, with 0 meaning silence; sounds[musicTrack - 1] is the
					// tune.
					if(musicTrack>0)
						playSound(musicTrack - 1);
					if(scene==0) 
					{
						// The cutscene ends once paint has counted cutsceneTimer up to 155. Soft
						// left skips ahead by setting it to 180.
						if(cutsceneTimer>=155) 
						{  
							resetDialog();
							HudRenderer.images[28] = null;
							sceneImage = null;
							// Frees the cutscene's images and actors before the room loads. The
							// loops cover the slots startIntroScene filled: three soldiers, up to
							// eight enemies and five NPCs.
							for(int i=0;i<3;i++) 
							{
								soldiers[i] = null;
							}
							for(int i=0;i<8;i++) 
							{
								enemies[i]=null;
							}
							guideSprite = null;
							cutsceneActor = null;
							for(int i=0;i<5;i++) 
							{
								npcSprites[i] = null;
							}
							
							// startIntroScene freed images 5 and 7. Room play and the HUD draw
							// from both, so they are loaded again here.
							HudRenderer.loadImage((byte)5, "/pic/5.png");
							HudRenderer.loadImage((byte)7, "/pic/7.png");
							// Hands over to room play with a reload pending. inHideout is already
							// true, so the next loadRoom builds room (1,10) instead of starting
							// this cutscene again. frameCounter counts up from -15, so events tied
							// to exact counts such as 0, 80 and 100 arrive 15 frames later than
							// after a reset to 0.
							gameState = 30;
							mapReload=true;
							frameCounter=-15;
							repaint();
							// Leaves the switch, so the sprite updates below are skipped on the
							// closing frame.
							break;
						}
						if(cutsceneActor!=null) 
						{
							cutsceneActor.update();
						}
						if(guideSprite!=null) 
						{
							guideSprite.update();
						}
						for(int i=0;i<5;i++) 
						{
							if(npcSprites[i]!=null) 
							{
								npcSprites[i].update();
							}
						}
						// From timer 30 to 100 the three soldiers walk up one pixel per frame. On
						// even timers soldier 0 also steps right and soldier 1 steps left.
						if(cutsceneTimer>=30&&cutsceneTimer<=100) 
						{
							// Positions are 8.8 fixed point. The shift binds looser than the
							// minus, so this is ((posY >> 8) - 1) << 8: the fraction is dropped
							// and one pixel is taken off. posY 0x5080 (80.5 px) becomes 0x4F00 (79
							// px).
							soldiers[2].posY = ((soldiers[2].posY >> 8) - 1 << 8);
							soldiers[0].posY = ((soldiers[0].posY >> 8) - 1 << 8);
							soldiers[1].posY = ((soldiers[1].posY >> 8) - 1 << 8);
							if(cutsceneTimer%2==0) 
							{
								soldiers[0].posX = ((soldiers[0].posX >> 8) + 1 << 8);
								soldiers[1].posX = ((soldiers[1].posX >> 8) - 1 << 8);
							}
						}
						for(int i=0;i<3;i++) 
						{
							// Actors whose animation has finished restart the same action, so the
							// cutscene animations loop.
							if((soldiers[i]!=null)&&(soldiers[i].animDone)) 
							{
								soldiers[i].setAction(soldiers[i].action, false);
							}
						}
						for(int i=0;i<8;i++) 
						{
							if((enemies[i]!=null)&&(enemies[i].animDone)) 
							{
								enemies[i].setAction(enemies[i].action, false);
							}
						}
					}
					else if(scene==1||scene==2)
					{
						if(auxSprite!=null) 
						{
							auxSprite.update();
						}
						if(pickupSprite != null) 
						{
							pickupSprite.update();
						}
						if(trapSprite != null) 
						{
							trapSprite.update();
						}
					}
					break;
				// Balance mini-game. introTimer counts frames: phase 1 runs to 200, phase 2 to
				// 400, and phase 3 until 420, when room play resumes. balance sums the tilt each
				// frame. Leaving -50..50 at any point ends the game early, without the unlocks
				// done at 420.
				case 4:
			      introTimer++;
			      // Leaving the band returns to room play and frees the mini-game background. The
			      // rest of this frame's case still runs.
			      if((balance<-50)||(balance>50)) 
			      {
						gameState = 30;
						HudRenderer.images[17] = null;
			      }
			      // Phase 2 starts with a fresh balance and a cleared input history.
			      if(introTimer==200) 
			      {  				    	  
						phase = 2;
						balance = 0;
						for(int i=0;i<10;i++) 
						{
							recentInputs[i] = 0;
						}
			      }
			      if(introTimer==400) 
			      {
						phase = 3;
			      }
			      // At 420 the mini-game is won. On floor 0 or 3 it sets the matching
			      // endingUnlocked flag, unlocks the door 5 links into room 5 or room 3 of that
			      // floor from either side, and opens dialog 27 or 28.
			      if(introTimer==420) 
			      {
						gameState = 30;
						HudRenderer.images[17] = null;
			      	if(floorNum==0) 
			      	{
			      		endingUnlocked[0] = true;
						// A link matches if either of its ends is (floor 0, room 5, door 5).
						// Setting column 6 to 0 unlocks it, and drawFloorMap then shows that door
						// tick in the open color.
						for(int i=0;i<doorLinks.length;i++) 
						{
							if(((doorLinks[i][0]==0)&&(doorLinks[i][1]==5)&&(doorLinks[i][2]==5))||((doorLinks[i][3]==0)&&(doorLinks[i][4]==5)&&(doorLinks[i][5]==5))) 
							{
			      				doorLinks[i][6] = 0;
			      			}
						}
			      		showDialog(0,27);
			      	}
			      	else if(floorNum==3) 
			      	{
			      		endingUnlocked[1] = true;
						for(int i=0;i<doorLinks.length;i++) 
						{
							if(((doorLinks[i][0]==0)&&(doorLinks[i][1]==3)&&(doorLinks[i][2]==5))||((doorLinks[i][3]==0)&&(doorLinks[i][4]==3)&&(doorLinks[i][5]==5))) 
							{
			      				doorLinks[i][6] = 0;
			      			}
						}
			      		showDialog(0,28);
			      	}
					// aiMode -1 removes the icon that drawHud shows for aiMode values 0–8.
					player.aiMode = -1;
			      }
			      // Input is read only while introTimer is not negative and the phase is below 3.
			      if((introTimer>=0)&&(phase<3)) 
			      {
			      // Phase 1 steers with keys 4 and 6, and phase 2 with keys 2 and 8; getKeyState
			      // at 1 or more means pressed or held. A held key moves tilt by one each frame.
			      // Sometimes, once tilt is past zero in that direction, it adds an extra amount
			      // from randomInRange(8, 13).
			      if(((HudRenderer.getKeyState((byte)4)>=1))&&(phase==1)||((HudRenderer.getKeyState((byte)2)>=1))&&(phase==2)) 
			      {
			        tilt--;
			        if((HudRenderer.randomInRange(0,4)==0)&&(tilt<0)) 
			        {
			          tilt -= HudRenderer.randomInRange(8,13);
			        }
			        // Keeps tilt within -14..13.
			        if(tilt<-14) 
			        {
			        	tilt = -14;
			        }
			      }
			      if(((HudRenderer.getKeyState((byte)6)>=1))&&(phase==1)||((HudRenderer.getKeyState((byte)8)>=1)&(phase==2))) 
			      {
			        tilt++;
			        if((HudRenderer.randomInRange(0,4)==0)&&(tilt>=0)) 
			        {
			          tilt += HudRenderer.randomInRange(8,13);
			        }
			        if(tilt>13) 
			        {
			        	tilt = 13;
			        }
			      }
			      // recentInputs keeps the last ten tilts, oldest at index 0. paint turns the face
			      // from recentInputs[0], so the picture lags nine frames behind the input.
			      for(int i=0;i<9;i++) 
			      {
						recentInputs[i] = recentInputs[(i + 1)];
			      }			      
			      recentInputs[9] = tilt;
			      // balance drifts with tilt: +3 above 9, +2 above 4, +1 from 0 upward, and the
			      // mirror amounts below 0. A tilt of 0 still adds 1, so tilt has to go negative
			      // at times. A steady tilt of 6 adds 2 per frame and leaves the band after 26
			      // frames when starting from 0.
			      if(tilt>9) 
			      {
						balance = balance + 3;
			      }
			      else if(tilt>4) 
			      {
						balance = balance + 2;
			      }
			      else if(tilt>=0) 
			      {
			    	  balance++;
			      }
			      if(tilt<-10) 
			      {
						balance = balance - 3;
			      }
			      else if(tilt<-5) 
			      {
			        balance = balance - 2;
			      }
			      else if(tilt<0) 
			      {
			    	  balance--;
			      }
			      }
					break;
				// The pause menu only keeps the music playing here. paint draws the menu and
				// keyPressed drives it.
				case 8:
					if(musicTrack>0) 
					{
						playSound(musicTrack - 1);
					}
					break;
				// Room play. A pending reload gets a frame of its own. Otherwise the order is: the
				// room-cleared check, follower proximity, sending released followers home, freezes
				// for popups and dialogs, hideout events, enemiesAlive, actor updates gated by
				// roomTimer, and the timed trap and pickup spawns.
				case 30:
			      try 
			      {
                    if(mapReload) 
                    {
                      loadRoom(floorNum,roomNum);                      
                      // The hideout draws from image 3 and other rooms from image 4. Only one of
                      // the two is kept loaded.
                      if(inHideout) 
                      {
                        HudRenderer.images[4] = null;
                        if(HudRenderer.images[3]==null) 
                        {
                        	HudRenderer.loadImage((byte)3, "/pic/3.png");        
                        }          
                      }            
                      else
                      {
                        HudRenderer.images[3] = null;
                        if(HudRenderer.images[4]==null) 
                        {
                        	HudRenderer.loadImage((byte)4, "/pic/4.png");
                        }
                      }            
                      mapReload = false;
                      // The rest of room play waits until the next frame.
                      break;
                    }
                    if(musicTrack>0) 
                    {
						playSound(musicTrack - 1);
                    }
                    if(companion<-1) 
                    {
                    	companion+=256;
                    }
                    if(dialogId<-1) 
                    {
                    	dialogId+=256;
                    }
                    // A room with no soldier and no enemy left is marked as not due, so loadRoom
                    // does not spawn it again. Clearing the hideout starts the closing sequence of
                    // state 41, with frameCounter at 0.
                    boolean isSoldierClear = true;
                    boolean isEnemyClear = true;
                    for (int i3 = 0; i3 < maxSoldiers; i3++)
                    {
						if (soldiers[i3] != null) {
							isSoldierClear = false;
							break;
						}
                    }
					for (int i3 = 0; i3 < maxEnemies; i3++)
					{
						if (enemies[i3] != null) {
							isEnemyClear = false;
							break;
						}
					}

					if (isSoldierClear && isEnemyClear) {
						roomSpawned[floorNum][roomNum - 1] = false;
                      if(inHideout) 
                      {
                    	  gameState = 41;
                    	  frameCounter = 0;
                      }
                    }
                    // nearbyFollower is worked out again every frame; -1 means none, otherwise it
                    // is a 1-based id read by drawHud and the prompts. While the player is in
                    // control, with no enemies and no companion, it is the first follower in this
                    // room that touches the player. While a follower is controlled, it is that
                    // follower, if it touches the player in the player's room.
                    nearbyFollower = -1;
                    // enemiesAlive here still holds last frame's value; it is recomputed further
                    // down.
                    if((activeFollower==0)&&(enemiesAlive==false)&&(companion==-1)) 
                    {
						for (int i3 = 0; i3 < 11; i3++)
						{
							if(player.isHitBy(monsters[i3])&&(monsters[i3].cellRow==floorNum)&&(monsters[i3].cellCol==roomNum)) 
							{
								nearbyFollower = (byte)(i3+1);
								break;
							}
						}
                    }
		            else if((activeFollower>0) && (monsters[activeFollower - 1].isHitBy(player)) && (player.cellRow==floorNum) && (player.cellCol==roomNum))
		            {
						nearbyFollower = activeFollower;	
		            }
					// A follower released from the party (charges 1) that is outside the current
					// room is sent back to its start cell from followerStarts. It is placed at
					// pixel (16*col+24, 16*row+10), and its charges are cleared.
					for (int i3 = 0; i3 < 11; i3++) {
						if ((monsters[i3].charges == 1) && ((monsters[i3].cellRow != floorNum) || (monsters[i3].cellCol != roomNum)) && ((followerStarts[i3][0] != floorNum) || (followerStarts[i3][1] != roomNum)))
						{
							monsters[i3].setCell(followerStarts[i3][0], followerStarts[i3][1]);
							monsters[i3].setPosition(16 * followerStarts[i3][2] + 24, (16 * followerStarts[i3][3]) + 10);
							monsters[i3].setAction(11, true);
							monsters[i3].charges = 0;
						}
					}
                    // While an item popup or a dialog is showing, attacks and the guide sprite are
                    // cancelled and the player's speeds dx and dy are zeroed.
                    if((itemPopup >= 0) || (dialogOpen)) 
                    {
		                Monster.attackPhase=0;	                            
		                guideSprite = null;                           
		                player.dx=0;                            
		                player.dy=0;
                    }
                    if(inHideout) 
                    {
                      // Counts free slots among the first three soldiers. On frame 100 a tile
                      // event fires only when randomInRange(0, availableSlots) returns 0, so more
                      // free slots make the event less likely.
                      byte availableSlots = 0;
                      for(int i3=0;i3<3;i3++) 
                      {
                        if(soldiers[i3]==null) 
                        {
							availableSlots++;
                        }
                      }
                      if ((frameCounter == 100) && (HudRenderer.randomInRange(0, availableSlots) == 0)) {
                        if (HudRenderer.randomInRange(0, 1) == 0) {
                          // One of the two layer-2 cells (1,6) and (6,1), picked at random, is set
                          // to 19, a value paint draws from image 7. If the picked cell already
                          // holds 19, the other cell is set instead.
                          if(tileMap[1][6][2]!=19) 
                          {
                          	tileMap[1][6][2] = 19;
                          }                      
                          else                       
                          {
                          	tileMap[6][1][2] = 19;
                          }
                        }                      
                        else 
                        {
                          if(tileMap[6][1][2]!=19) 
                          {
                          	tileMap[6][1][2] = 19;
                          }                      
                          else                       
                          {
                          	tileMap[1][6][2] = 19;
                          }
                        }
                      }
                      // Every 30 frames pickEvent may give the hideout soldiers a new command.
                      pickEvent();
                    }
                  // enemiesAlive is true while any soldier or enemy exists in the room. useDoor
                  // and the follower checks read it.
                  enemiesAlive = false;
                  for(int i3=0;i3<maxSoldiers;i3++) 
                  {
                    if(soldiers[i3]!=null) 
                    {
						enemiesAlive = true;
                      break;
                    }
                  }
                  if (!enemiesAlive) {
                    for(int i3=0;i3<maxEnemies;i3++) 
                    {
                      if(enemies[i3]!=null) 
                      {
						enemiesAlive = true;
                        break;
                      }
                    }
                  }
                  // roomTimer is set to 25 when the player enters through a door, and it freezes
                  // the room. The player and followers update only from 18 down, and room sprites
                  // only from 5 down, except in the hideout.
                  if(roomTimer<=18) 
                  {
                    if(player!=null) 
                    {
                    	player.update();
                    }
                    // The companion moves on its own only while the player is in control and both
                    // stand in the same cell. monsters is indexed by id - 1.
                    if((companion!=-1)&&(activeFollower==0)&&(monsters[companion-1].cellRow == player.cellRow)&&(monsters[companion-1].cellCol == player.cellCol)) 
                    {
		            	monsters[companion - 1].followPath();                          
                    }
                    for(int i3=0;i3<11;i3++) 
                    {
                      // Only followers in the current room are updated; the others keep their
                      // state until the player comes back.
                      if((monsters[i3]!=null)&&(monsters[i3].cellRow == floorNum)&&(monsters[i3].cellCol==roomNum)) 
                      {
						monsters[i3].update();                        
                      }
                    }
                  }
                  if (pickupSprite != null)
                  {
					pickupSprite.update();
                  }
                  if ((!dialogOpen) && ((roomTimer <= 5) || (inHideout))) {
                    if(guideSprite!=null) 
                    {
                      guideSprite.update();
                    }
                    for (int t3 = 0; t3 < maxSoldiers; t3++) {
                      if(soldiers[t3]!=null) 
                      {
                        soldiers[t3].update();
                      }
				    }
                    for (int t3 = 0; t3 < maxSoldiers; t3++) {
                      if(soldierIcons[t3]!=null) 
                      {
                        soldierIcons[t3].update();
                      }
				    }
                    for (int t3 = 0; t3 < maxEnemies; t3++) {
                      if(enemies[t3]!=null) 
                      {
                        enemies[t3].update();
                      }
                    }
					for (int t3 = 0; t3 < maxEnemies; t3++) {
                      if(enemyIcons[t3]!=null) 
                      {
                        enemyIcons[t3].update();
                      }
				    }
                    for (int t3 = 0; t3 < maxEffects; t3++) {
                      if(debris[t3]!=null) 
                      {
                        debris[t3].update();
                      }
				    }
                    // Drops actors whose wait has reached 0 after this frame's updates, before
                    // paint draws them.
                    removeDeadSprites();
                  }
		          // Each trap lives from a count divisible by 15 until six frames later.
		          if(frameCounter % 15==6) 
		          {
		        	  trapSprite = null;
		          }
		          if(frameCounter % 15 == 0) 
                  {
						// Looks for a random cycling tile. The starting row is random, each row
						// restarts at a new random column, and setting t2 to 8 together with the
						// break ends both loops at the first match. Rows before the random start
						// row are not searched, so a frame can pass with no trap.
						for (int t2 = HudRenderer.randomInRange(0, 7); t2 < 8; t2++) {
							int t = HudRenderer.randomInRange(0, 7);
							for (; t < 8; t++) {
								if(((tileMap[t2][t][1]<0)||(tileMap[t2][t][1]>3))&&((tileMap[t2][t][1]<6)||(tileMap[t2][t][1]>9))) 
								{
									continue;
								}
								trapSprite = new Actor(2);
								trapSprite.setAction(2, true);
								// Cell (row 2, column 3) gives pixel (68, 41): x = (column + 1) *
								// 16 + 4 and y = (row + 1) * 16 - 7.
								trapSprite.setPosition((t + 1) * 16 + 4, (t2 + 1) * 16 - 7);
								t2=8;
								break;
							}
						}
                  }
                  if(frameCounter == 80) 
                  {
						pickupSprite = null;
                  }
                  if(frameCounter == 0) 
                  {
					// Same kind of random search as for the trap, but only layer-0 values 5–7
					// qualify.
					for (int s3 = HudRenderer.randomInRange(0, 7); s3 < 8; s3++) {
						int s2 = HudRenderer.randomInRange(0, 7);
						for (; s2 < 8; s2++) {
							if((tileMap[s3][s2][0]<5)||(tileMap[s3][s2][0]>7)) 
							{
								continue;
							}
							pickupSprite = new Actor(2);
							pickupSprite.setAction(1, true);
							// Cell (row 3, column 2) gives pixel (76, 42): x = column * 16 + 44
							// and y = row * 16 - 6.
							pickupSprite.setPosition(s2 * 16 + 44, s3 * 16 - 6);
							s3=8;
							break;
						}
					}
                  }
		          break;
			      }				   
			      catch(Exception ex) 
			      { 
			    	  // An exception in room update is printed and the rest of the frame goes on,
			    	  // so paint still runs.
			    	  ex.printStackTrace();
			      }							
			      break;
				case 31:
					if(musicTrack>0) 
					{
						playSound(musicTrack - 1);
					}
					break;
				default:
					break;
				}
				//按钮状态更新
				if(((gameState==30)&&(!mapReload))||(gameState==4)) 
				{
					// Keys age only in room play once no reload is pending, and in the mini-game.
					// In other states the press and release values stay as keyPressed and
					// keyReleased left them.
					updateKeyStates();
				}
				
				// serviceRepaints blocks until paint has run. The state changes paint makes
				// (timers, splash and cutscene steps, tile cycling) therefore belong to this frame
				// before the time is taken.
				this.repaint();
				this.serviceRepaints();
				System.gc();
				frameTime = System.currentTimeMillis();
				
				// The cutscene runs at GameConstants.MAX_FRAME_DELAY per frame and every other
				// state at 80 ms.
				if(gameState==3) 
					GameConstants.frameDelay = GameConstants.MAX_FRAME_DELAY;
				else
					GameConstants.frameDelay = 80;
				
				// Sleeps only for the part of the frame budget that is left, so slow frames run
				// back to back without any catching up.
				if((frameTime - frameStart) < GameConstants.frameDelay) 
				{
					Thread.sleep(GameConstants.frameDelay - frameTime + frameStart);
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		// Reached once running becomes 0.
		stopSound(musicTrack - 1);
		Game.instance.notifyDestroyed();
		Game.instance.destroyApp(true);
	}

	/**
	 * Draws the frame for gameState into a 128x128 area. Several branches also move the game on:
	 * state 2 counts splash frames and moves to state 1, state 3 advances cutsceneTimer, and state
	 * 30 counts down roomTimer and flashTimer and cycles tiles. States 40 and 41 end by returning
	 * to the title. An exception is printed and leaves the frame partly drawn.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(smallFont);
		// HudRenderer helpers draw through HudRenderer.graphics, which loadRoom and startIntroScene
		// point at off-screen images. Resetting it at every paint sends drawing back to the
		// screen.
		HudRenderer.graphics = graphics;
		try {
			graphics.setClip(0, 0, 128, 128);
			switch (gameState) {
			case 1:
				drawSplash(graphics);
				return;
			case 2:
				try {
					// Two splash pictures: t0 is loaded on frame 0 and replaced by t1 on frame 15.
					// A load that fails is ignored.
					if (splashFrame == 0) {
						splashImages[0] = Image.createImage("/pic/t0.png");
					} else if (splashFrame == 15) {
						splashImages[0] = Image.createImage("/pic/t1.png");
					}
				} catch (Exception e) {
				}
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 128, 128);
				graphics.drawImage(splashImages[0], 0, 0, 4|0x10);
				splashFrame++;
				// After 30 frames the splash moves to the loading state and sets up its starfield
				// and logo.
				if (splashFrame >= 30) {
					splashImages[0] = null;
					gameState = 1;
					splashBarY = 64;
					splashY = 42;
					for (int k = 0; k < 12; k++) {
						dotX[k] = (short) HudRenderer.randomInRange(0, 128);
						dotY[k] = (short) HudRenderer.randomInRange(0, 128);
					}

					// y is drawn from 0 to splashY * 2 (84), and k-- repeats the same index until
					// y is at least splashBarY (64).
					for (int k = 12; k < 16; k++) {
						dotX[k] = (short) HudRenderer.randomInRange(0, 128);
						dotY[k] = (short) HudRenderer.randomInRange(0, splashY * 2);
						// 星点必须落在下半部分
						if (dotY[k] < splashBarY) {
							k--;
						}
					}

					// The logo picture holds two halves stacked vertically. splashHeight is the
					// height of one half, splashX centres the logo, and splashWrap bounds the
					// moving shine.
					try {
						splashImages[1] = Image.createImage("/pic/t2.png");
						splashWidth = splashImages[1].getWidth();
						splashHeight = splashImages[1].getHeight() / 2;
						splashX = (128 - splashWidth) / 2;
						splashWrap = splashWidth - 4;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			case 3:
				// paint drives scene 0: cutsceneTimer goes up by one per paint, and each range or
				// exact value below starts one step.
				if (scene == 0) {
					HudRenderer.loadImage((byte)4, "/pic/4.png");
					cutsceneTimer++;
					// Before 30 the NPCs switch to random actions now and then. At 30 they all
					// take action 11, and at 40 action 0.
					if (cutsceneTimer < 30) {
						for (int k = 0; k < 5; k++) {
							if ((npcSprites[k] != null) && (HudRenderer.randomInRange(0, 4) == 0)) {
								npcSprites[k].setAction(HudRenderer.randomInRange(0, 15), true);
							}
						}
					}
					if (cutsceneTimer == 30) {
						for (int k = 0; k < 5; k++) {
							if (npcSprites[k] != null) {
								npcSprites[k].setAction(11, true);
							}
						}
					}
					if (cutsceneTimer == 40) {
						for (int k = 0; k < 5; k++) {
							if (npcSprites[k] != null) {
								npcSprites[k].setAction(0, true);
							}
						}
					}
					if (cutsceneTimer == 121) {
						cutsceneActor.setAction(2, true);
					}
					if (cutsceneTimer == 125) {
						cutsceneActor.setAction(0, true);
					}
					if (cutsceneTimer == 141) {
						cutsceneActor.setAction(7, true);
					}
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 128);
					graphics.drawImage(sceneImage, 0, 0, 0);
					// From 35 the side walls build up one row per frame from the bottom. k starts
					// at 43 - cutsceneTimer, so timer 36 draws row 7 only, and timer 43 or later
					// draws all eight rows.
					if (cutsceneTimer >= 35) {
						int k = 43 - cutsceneTimer;
						if (k < 0) {
							k = 0;
						}
						for (; k < 8; k++) {
							HudRenderer.drawImageRegion((byte)2, 0, k * 16, k % 4 * 16, k % 2 * 16, 16, 16);
							HudRenderer.drawImageRegion((byte)2, 112, k * 16, (k + 1) % 4 * 16, (k + 1) % 2 * 16, 16, 16);
							HudRenderer.drawImageRegion((byte)2, 16, k * 16, 80, 0, 16, 16);
							HudRenderer.drawImageRegion((byte)2, 96, k * 16, 64, 0, 16, 16);
						}
						for (int k2 = 0; k2 < 6; k2++) {
							HudRenderer.drawImageRegion((byte)2, 16 + k2 * 16, 112, k2 % 4 * 16, k2 % 2 * 16, 16, 16);
							HudRenderer.drawImageRegion((byte)2, 16 + k2 * 16, 96, 80, 16, 16, 16);
						}
					}
					if (cutsceneTimer < 110) {
						for (int k = 0; k < 5; k++) {
							if (npcSprites[k] != null) {
								npcSprites[k].drawAt(cameraX, 3);
							}
						}
					}
					if (cutsceneTimer == 105) {
						musicTrack = 1;
					}
					// Image 28 slides in on frames 110–118 along endingOffsets[timer - 110]. Timer
					// 112 uses (55, 42) and draws at (65, -37). From 119 it rests at (20, 5) with
					// a smaller source size.
					if (cutsceneTimer >= 110) {
						if (cutsceneTimer > 118) {
							HudRenderer.drawImageRegion((byte)28, 20, 5, 0, 0, 56, 61);
						} else {
							HudRenderer.drawImageRegion((byte)28, 120 - endingOffsets[(cutsceneTimer - 110)][0], -79 + endingOffsets[(cutsceneTimer - 110)][1], 0, 0, 74, 81);
						}
					}
					// Later layers join in order: the lead actor from 120, the soldiers from 30,
					// the enemies from 90 and the guide from 142.
					if (cutsceneTimer >= 120) {
						cutsceneActor.drawAt(cameraX, cameraY);
					}
					if (cutsceneTimer >= 30) {
						for (int k = 0; k < 3; k++) {
							if (soldiers[k] != null) {
								soldiers[k].drawAt(cameraX, cameraY);
							}
						}
					}
					if (cutsceneTimer >= 90) {
						for (int k = 0; k < 8; k++) {
							if (enemies[k] != null) {
								enemies[k].drawAt(cameraX, cameraY);
							}
						}
					}
					if (cutsceneTimer >= 142) {
						guideSprite.drawAt(cameraX, cameraY);
					}
					// Dialog 44 opens at 31, its box is drawn through 48, and the dialog is reset
					// at 49.
					if (cutsceneTimer == 31) {
						showDialog(1, 44);
					}
					if (cutsceneTimer == 49) {
						resetDialog();
					}
					if ((cutsceneTimer >= 31) && (cutsceneTimer <= 48)) {
						HudRenderer.drawChatBox();
					}
				}
				return;
			case 4:
				// Mini-game screen: background, rings, a turning face and the phase markers.
				if (HudRenderer.images[17] == null) {
					HudRenderer.loadImage((byte)17, "/pic/17.png");
				}
				HudRenderer.drawImageRegion((byte)17, 0, 0, 0, 0, 128, 128);
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0);
				graphics.drawArc(26, 42, 59, 59, 0, 360);
				graphics.drawArc(32, 48, 47, 47, 0, 360);
				graphics.drawArc(45, 61, 21, 21, 0, 360);
				graphics.setColor(13284771);
				graphics.drawArc(27, 43, 57, 57, 0, 360);
				graphics.drawArc(31, 47, 49, 49, 0, 360);
				if (introTimer >= 0) {
					// The face turns forward when the oldest tilt in the history is high enough:
					// every frame above 9, every second frame above 4, and every fourth frame from
					// 0 upward. Negative tilts turn it back at the same rates, and faceIndex stays
					// within 0–2.
					if ((recentInputs[0] > 9) || ((recentInputs[0] > 4) && (frameCounter % 2 == 0)) || ((recentInputs[0] >= 0) && (frameCounter % 4 == 0))) {
						faceIndex = (byte) ((faceIndex + 1) % 3);
					}
					if ((recentInputs[0] < -10) || ((recentInputs[0] < -5) && (frameCounter % 2 == 0)) || ((recentInputs[0] < 0) && (frameCounter % 4 == 0))) {
						faceIndex--;
						if (faceIndex < 0) {
							faceIndex = 2;
						}
					}
				}
				graphics.setColor(13284771);
				// faceLines holds 16 lines per face frame, in groups of four. This loop draws rows
				// 16 * faceIndex + 2, 3, 6, 7, 10, 11, 14 and 15 in the light color, and the next
				// loop draws 0, 1, 4, 5, 8, 9, 12 and 13 in black. For example, k = 2 gives 6 here
				// and 4 there.
				for (int k = 0; k < 8; k++) {
					graphics.drawLine(faceLines[(16 * faceIndex + (k + 1) * 2 - k % 2)][0], faceLines[(16 * faceIndex + (k + 1) * 2 - k % 2)][1], faceLines[(16 * faceIndex + (k + 1) * 2 - k % 2)][2], faceLines[(16 * faceIndex + (k + 1) * 2 - k % 2)][3]);
				}

				graphics.setColor(0);
				for (int k = 0; k < 8; k++) {
					graphics.drawLine(faceLines[(16 * faceIndex + k * 2 - k % 2)][0], faceLines[(16 * faceIndex + k * 2 - k % 2)][1], faceLines[(16 * faceIndex + k * 2 - k % 2)][2], faceLines[(16 * faceIndex + k * 2 - k % 2)][3]);
				}

				if (introTimer >= 0) {
					HudRenderer.drawImageRegion((byte)7, 48, 64, 32, 16, 16, 16);
					HudRenderer.drawImageRegion((byte)15, 29, 118, 0, 0, 53, 9);
					HudRenderer.drawImageRegion((byte)16, 3, 45, 0, 0, 8, 53);
					// balance moves one marker. In phase 1 the lower marker sits at x = 50 +
					// balance / 2, so the band -50..50 spans x 25–75. In phase 2 the left marker
					// moves in y the same way, and in phase 3 both rest at the centre.
					if (phase == 1) {
						HudRenderer.drawImageRegion((byte)14, 10, 67, 0, 0, 7, 11);
						HudRenderer.drawImageRegion((byte)14, 50 + balance / 2, 111, 7, 0, 11, 11);
					}
					if (phase == 2) {
						HudRenderer.drawImageRegion((byte)14, 10, 67 + balance / 2, 0, 0, 7, 11);
						HudRenderer.drawImageRegion((byte)14, 50, 111, 7, 0, 11, 11);
					}
					if (phase == 3) {
						HudRenderer.drawImageRegion((byte)14, 10, 67, 0, 0, 7, 11);
						HudRenderer.drawImageRegion((byte)14, 50, 111, 7, 0, 11, 11);
					}
					if (phase >= 2) {
						HudRenderer.drawImageRegion((byte)12, 94, 39, 0, 0, 16, 16);
					}
					if (phase == 3) {
						HudRenderer.drawImageRegion((byte)12, 94, 88, 0, 16, 16, 16);
					}
				}
				return;
			case 7:
				// Title art. The background cycles through images 30, 31 and 32 every two frames,
				// and the prompt blinks on a two-frame beat. Any key in this state moves on to the
				// title menu.
				HudRenderer.drawImageRegion((byte)(30 + frameCounter / 2 % 3), 0, 0, 0, 0, 176, 208);
				HudRenderer.drawImageRegion((byte)29, 9, 80, 0, 0, 109, 39);
				graphics.setClip(0, 0, 128, 128);
				if (frameCounter / 2 % 2 == 0) {
					drawOutlinedText(graphics, "按 任 意 键", 64, 55, 6612707, 16777215, 1 | 0x10);
				}
				return;
			case 8:
			// States 8 (pause) and 10 (title) share one screen and differ only in their menu
			// labels.
			case 10:
				if (HudRenderer.images[29] == null) {
					HudRenderer.loadImage((byte)29, "/pic/29.png");
				}

				for (int k2 = 0; k2 < 4; k2++) {
					for (int k = 0; k < 8; k++) {
						// The top four tile rows step through four frames of image 2; waveFrame
						// advances every second frame.
						HudRenderer.drawImageRegion((byte) 2, k * 16, k2 * 16, (waveFrame + k + k2 / 2) % 4 * 16, k2 % 2 * 16, 16, 16);
					}
				}

				if (frameCounter % 2 == 0) {
					waveFrame = (byte) ((waveFrame + 1) % 4);
				}
				for (int k2 = 4; k2 < 8; k2++) {
					for (int k = 0; k < 8; k++) {
						HudRenderer.drawImageRegion((byte)6, k * 16, k2 * 16, 64, 0, 16, 16);
					}
				}

				for (int k = 0; k < 8; k++) {
					HudRenderer.drawImageRegion((byte) 2, k * 16, 64, 64, 16, 16, 16);
				}

				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(6737049);
				graphics.fillRect(34, 12, 60, 103);
				graphics.setColor(0);
				graphics.drawRect(35, 14, 57, 99);
				graphics.setColor(16777062);
				graphics.fillRect(34, 115, 60, 1);
				for (int k = 0; k < 4; k++) {
					HudRenderer.drawImageRegion((byte) 9, k * 32, 80, (frameCounter / 2 + k) % 2 * 32, 0, 32, 48);
				}
				HudRenderer.drawImageRegion((byte)29, 9, 1, 0, 0, 109, 39);
				graphics.setClip(0, 0, 128, 128);
				String s = new String();
				// Row 3 shows the sound setting in both menus. In the pause menu, row 1 shows the
				// last save result until the next key.
				for (int k1 = 0; k1 < titleMenu.length; k1++) {
					if (k1 == 3) {
						if (soundOn) {
							s = "声音开启";
						} else {
							s = "声音关闭";
						}
					} else if (gameState == 10) {
						s = titleMenu[k1];
					} else if (gameState == 8) {
						s = pauseMenu[k1];
						if (k1 == 1) {
							if (saveResult == 1) {
								s = "保存成功";
							} else if (saveResult == 2) {
								s = "不能保存";
							}
						}
					}
					if (k1 == menuIndex) {
						graphics.setColor(13260);
					} else {
						graphics.setColor(16777215);
					}
					// Once a save result is shown, row 1 is drawn in its own color, which
					// overrides the selection color.
					if ((k1 == 1) && (saveResult != 0)) {
						graphics.setColor(11149858);
					}
					graphics.drawString(s, 64, 38 + k1 * 15, 1 | 0x10);
				}

				graphics.setColor(0);
				// Dotted edges beside the selected row alternate black and yellow pixels over 12
				// pixels of height.
				for (int k = 0; k < 6; k++) {
					graphics.fillRect(34, 38 + menuIndex * 15 + k * 2, 1, 1);
					graphics.fillRect(93, 38 + menuIndex * 15 + k * 2, 1, 1);
				}

				graphics.setColor(16777062);
				for (int k = 0; k < 6; k++) {
					graphics.fillRect(34, 38 + menuIndex * 15 + k * 2 + 1, 1, 1);
					graphics.fillRect(93, 38 + menuIndex * 15 + k * 2 + 1, 1, 1);
				}
				HudRenderer.drawImageRegion((byte)13, 24, 38 + 15 * menuIndex, 11, 0, 11, 11);
				HudRenderer.drawImageRegion((byte)13, 93, 38 + 15 * menuIndex, 0, 0, 11, 11);
				return;
			// Paused screen; only soft right leaves it.
			case 9:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(16777215);
				graphics.drawString("游戏暂停...", 64, 40, 1 | 0x10);
				graphics.drawString("按右软键返回", 64, 70, 1 | 0x10);
				return;
			case 13:
				HudRenderer.drawWrappedText(graphics, 13, 26, 100, 100, helpScroll);
				return;
			case 30:
			      // While a room reload is pending only a loading text is drawn. break skips the
			      // timer countdowns at the end of this branch.
			      if(mapReload) 
			      {
			        graphics.setColor(0);                    
			        graphics.fillRect(0,0,128,128);                    
			        graphics.setColor(16777215);                    
			        graphics.drawString("载入中",64,80,1|0x10);                                
			        break;
			      }
				// Static tiles were baked into bufferImage by loadRoom; only moving parts are drawn
				// each frame.
				graphics.drawImage(HudRenderer.bufferImage, 0, 0, 0);
				for (int k2 = 0; k2 < 8; k2++) {
					for (int k = 0; k < 8; k++) {
					      // Layer-1 value 23 is left out of the baked buffer and drawn here every
					      // frame. While animState[0] is 1 and animState[1] and [2] name this
					      // column and row, the tile is drawn shifted by animState[3] and [4].
					      if(tileMap[k2][k][1]==23) 
					      {
					        if((animState[0]==1)&&(animState[1]==k)&&(animState[2]==k2)) 
					        {                            
					          HudRenderer.drawImageRegion((byte)7,k*16+animState[3],k2*16+animState[4],(tileMap[k2][k][1]-16)%4*16,(tileMap[k2][k][1]-16)/4*16,16,16);                            
					        }                          
					        else                           
					        {                            
					          HudRenderer.drawImageRegion((byte)7,k*16,k2*16,(tileMap[k2][k][1]-16)%4*16,(tileMap[k2][k][1]-16)/4*16,16,16);                                                    
					        }                          
					        // Each shift shrinks by 4 per step, 12 to 8 to 4, and at ±4
					        // animState[0] is cleared so the next draw is unshifted. The step is
					        // taken once for every value-23 cell drawn, not once per frame.
					        if(animState[3]==12) 
					        {                            
					          animState[3] = 8;                               
					        }                          
					        else if(animState[3]==8) 
					        {                            
					          animState[3] = 4;                                                    
					        }                          
					        else if(animState[3]==4) 
					        {                            
					          animState[0] = 0;                                                    
					        }                          
					        if(animState[3]==-12) 
					        {                            
					          animState[3] = -8;                               
					        }                          
					        else if(animState[3]==-8) 
					        {                            
					          animState[3] = -4;                                                    
					        }                          
					        else if(animState[3]==-4) 
					        {                            
					          animState[0] = 0;                                                    
					        }                          
					        if(animState[4]==12) 
					        {                            
					          animState[4] = 8;                               
					        }                          
					        else if(animState[4]==8) 
					        {                            
					          animState[4] = 4;                                                    
					        }                          
					        else if(animState[4]==4) 
					        {                            
					          animState[0] = 0;                                                    
					        }                          
					        if(animState[4]==-12) 
					        {                            
					          animState[4] = -8;                               
					        }                          
					        else if(animState[4]==-8) 
					        {                            
					          animState[4] = -4;                                                    
					        }                          
					        else if(animState[4]==-4) 
					        {                            
					          animState[0] = 0;                                                    
					        }                        
					      }                        
					      // Layer-2 values 16–35 are drawn from image 7, four per row; 21 uses
					      // source (16, 16). Most of them blink, visible on three of every five
					      // frames, while 30, 32 and 33 stay visible.
					      if ((tileMap[k2][k][2] >= 16) && (tileMap[k2][k][2] <= 35) && ((frameCounter % 5 < 3) || (tileMap[k2][k][2] == 30) || (tileMap[k2][k][2] == 32) || (tileMap[k2][k][2] == 33))) {
					    	  HudRenderer.drawImageRegion((byte)7, k * 16, k2 * 16, (tileMap[k2][k][2] - 16) % 4 * 16, (tileMap[k2][k][2] - 16) / 4 * 16, 16, 16);
					      }
					      // Layer-2 value 99 draws a fixed picture. It is the same value useDoor
					      // checks in objectStates rows 18 and 19.
					      if(tileMap[k2][k][2]==99) 
					      {
					    	  HudRenderer.drawImageRegion((byte)7, k * 16, k2 * 16, 0, 80, 16, 16);
					      }
					      // Every third frame each cycling layer-1 value steps down: 3, 2, 1, 0
					      // and back to 3, or 9, 8, 7, 6 and back to 9. These are the cells the
					      // trap search looks for and the cells loadRoom leaves without a floor
					      // tile.
					      if(((frameCounter % 3)==0)&&(((tileMap[k2][k][1]>=0)&&(tileMap[k2][k][1]<=3))||((tileMap[k2][k][1]>=6)&&(tileMap[k2][k][1]<=9)))) 
					      {                        
					        tileMap[k2][k][1]--;                        
					        if((tileMap[k2][k][1]==-1)||(tileMap[k2][k][1]==5)) 
					        {                                                    
					          tileMap[k2][k][1] += 4;                                                    
					        }                                                
					      }
					}
				}				
				if (trapSprite != null) {
					trapSprite.drawAt(cameraX, cameraY);
				}
				// 道具在玩家身后时先绘制
				if((pickupSprite != null)&&(pickupSprite.posY < player.posY)) 
				{
					pickupSprite.drawAt(cameraX, cameraY);
				}
				// The player and the followers in this room are drawn once roomTimer is 23 or
				// less.
				if(roomTimer<=23) 
				{
					// The player is drawn just before the first follower, in index order, whose y
					// is more than 7 px below the player's, so that follower overlaps the player.
					// If there is no such follower, the player is drawn last.
					boolean playerPending=true;
					for (int n = 0; n < 11; n++) {
						if((monsters[n]!=null)&&(monsters[n].cellRow== floorNum)&&(monsters[n].cellCol== roomNum)) 
						{							
							if((playerPending)&&((player.posY >> 8 )+7<(monsters[n].posY >> 8))) 
							{
								playerPending=false;
								drawPlayer(graphics);
							}							
							drawFollower(graphics, n);
						}
					}
					if(playerPending)
						drawPlayer(graphics);
				}
				if((pickupSprite != null)&&(pickupSprite.posY >= player.posY)) 
				{						
					pickupSprite.drawAt(cameraX, cameraY);
				}
				// Both timers count down once per drawn room frame. The 25 that useDoor sets
				// therefore hides the characters for two frames and holds the player for about
				// seven, and flashTimer keeps the room-name banner up.
				if(roomTimer>0) 
				{
					roomTimer--;
				}
				if(flashTimer>0) 
				{
					flashTimer--;
				}
				// Soldiers with command 9 or 10 are not drawn.
				for (int k = 0; k < soldiers.length; k++) {
		              if(soldiers[k]!=null&&(soldiers[k].command!=9)&&(soldiers[k].command!=10)) 
		              {
		            	  soldiers[k].drawAt(cameraX, cameraY);
		              }
				}
				for (int k = 0; k < soldierIcons.length; k++) 
				{
		              // Icons pair by index with soldiers. removeDeadSprites and loadRoom keep an
		              // icon only while its soldier exists, and this read of soldiers[k] relies on
		              // that. Soldiers in command 9 or 10 are hidden together with their icons.
		              if((soldierIcons[k]!=null)&&(soldiers[k].command!=9)&&(soldiers[k].command!=10)) 
		              {
		            	  soldierIcons[k].drawAt(cameraX, cameraY);
		              }
				}
				for (int k = 0; k < enemies.length; k++) 
				{
		              if(enemies[k]!=null) 
		              {
		            	  enemies[k].drawAt(cameraX, cameraY);
		              }
				}
				for (int k = 0; k < enemyIcons.length; k++) 
				{
		              if(enemyIcons[k]!=null) 
		              {
		            	  enemyIcons[k].drawAt(cameraX, cameraY);
		              }
				}
				for (int k = 0; k < maxEffects; k++) 
				{
		              if(debris[k]!=null) 
		              {
		            	  debris[k].drawAt(cameraX, cameraY);
		              }
				}
				if(guideSprite != null) 
				{
					guideSprite.drawAt(cameraX, cameraY);
				}
				// Bottom-row layer-1 values of 40 and up are drawn over the characters from image
				// 6, nine tiles per row; 50 uses source (16, 16).
				for (int k = 0; k < 8; k++) {
					if (tileMap[7][k][1] >= 40) {
						HudRenderer.drawImageRegion((byte) 6, k * 16, 112, (tileMap[7][k][1] - 40) % 9 * 16, (tileMap[7][k][1] - 40) / 9 * 16, 16, 16);
					}
				}
				// Fixed overlays for particular rooms, drawn over the characters.
				if (floorNum == 1 && roomNum == 5 && tileMap[7][7][2] == 99) {
					HudRenderer.drawImageRegion((byte)7, 112, 112, 0, 80, 16, 16);
				}
				if (((floorNum == 1) && (roomNum == 8)) || (floorNum == 2) && (roomNum == 8) || (floorNum == 2) && (roomNum == 9)) {
					for (int k = 2; k < 6; k++) {
						HudRenderer.drawImageRegion((byte)7, k * 16, 112, 16, 32, 16, 16);
					}
				}
				drawHud(graphics);
				// Direction arrows show where the player can climb, or where an exit is once the
				// room-entry freeze has passed.
				if ((climbDirs != 0) || ((exitDirs != 0) && (roomTimer <= 23))) {
					HudRenderer.drawDirectionArrows();
				}
				if (itemPopup >= 0) {
					HudRenderer.drawItemPopup(itemPopup);
				}
				// The banner shows roomNames[floorNum][roomNum - 1] while flashTimer is above 0.
				if (flashTimer > 0) {
					graphics.setClip(0, 0, 128, 128);
					HudRenderer.drawImageRegion((byte)22, 29, 15, 0, 0, 70, 25);
					graphics.setColor(16777215);
					graphics.drawString(roomNames[floorNum][(roomNum - 1)], 64, 21, 1 | 0x10);
				}
		        if(dialogOpen) 
		        {                    
		          HudRenderer.drawChatBox();                
		        }
		        if(promptState>0) 
		        {					           
				   HudRenderer.drawYesNoDialog();
		        }
				return;
			case 31:
				drawHud(graphics);
				drawFloorMap(graphics);
				return;
			case 40:
				// Closing sequence. On frame 12 the player is held and hitEffect starts at the
				// player's position. The player is drawn through frame 24 and the end text from
				// frame 26. On frame 45 the title menu returns, with the player, the followers and
				// the guide cleared.
				graphics.setColor(3355443);
				graphics.fillRect(0, 0, 128, 128);
				if(frameCounter == 12) 
				{				     
					player.pauseTimer = 6;				     
					hitEffect = new Actor(5);
					hitEffect.setAction(0, true);				      
					hitEffect.setPosition(player.posX >> 8, player.posY >> 8);
				}
				if (frameCounter <= 24) {
					drawPlayer(graphics);
				}
				if (frameCounter > 25) {
					graphics.setColor(16777215);
					graphics.drawString("游 戏 结 束", 64, 60, 1 | 0x10);					     
				}
				if (frameCounter == 45) {
					gameState = 10;
					player = null;
					for (int l1 = 0; l1 < 11; l1++) {
						monsters[l1] = null;
					}
					inHideout = false;
					guideSprite = null;
				}
				return;
			case 41:
				// Closing sequence after the hideout is cleared. For 90 counts the baked room, its
				// border and random debris are drawn, then the end text until 110, when the title
				// menu returns. frameCounter goes up here as well as in run, so paint sees 0, 2, 4
				// … and reaches 110 after 55 frames.
				if (frameCounter < 90) {
					int k;
					graphics.setClip(0, 0, 128, 128);
					graphics.drawImage(HudRenderer.bufferImage, 0, 0, 0);
					for (k = 0; k < 7; k++) {
						HudRenderer.drawImageRegion((byte)2, 0, 16 + k * 16, k % 4 * 16, k % 2 * 16, 16, 16);
						HudRenderer.drawImageRegion((byte)2, 112, 16 + k * 16, k % 4 * 16, k % 2 * 16, 16, 16);
					}
					for (k = 0; k < 6; k++) {
						HudRenderer.drawImageRegion((byte)2, 16 + k * 16, 112, k % 4 * 16, 16, 16, 16);
					}

					// Now and then the first free debris slot gets a new effect at a random spot.
					// Effects whose animation is done are cleared after drawing.
					if (HudRenderer.randomInRange(0, 3) == 0) {
						for (int k1 = 0; k1 < maxEffects; k1++) {
							if (debris[k1] != null) {
								continue;
							}
							debris[k1] = new Actor(3);
							debris[k1].setAction(0, false);
							debris[k1].setPosition(HudRenderer.randomInRange(38, 131), HudRenderer.randomInRange(33, 105));
							break;
						}
					}
					for (k = 0; k < maxEffects; k++) {
						if (debris[k] != null) {
							debris[k].drawAt(cameraX, cameraY);
							if (debris[k].animDone) {
								debris[k] = null;
							}
						}
					}

					player.drawAt(cameraX, cameraY);
					drawHud(graphics);
				} else {
					graphics.setColor(0);
					graphics.fillRect(0, 0, 128, 128);
					graphics.setColor(16777215);
					graphics.drawString("游 戏 胜 利", 64, 60, 1 | 0x10);
					if (frameCounter == 110) {
						for (int k = 0; k < maxEffects; k++) {
							debris[k] = null;
						}
						gameState = 10;
					}
				}
				frameCounter++;
				return;
			default:
				return;
			}	
		} catch (Exception ex) {
			System.out.println("paint error");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Draws text with a one-pixel outline: eight copies in outlineColor, one at each neighbouring
	 * offset, then the text in textColor on top.
	 */
	public void drawOutlinedText(Graphics graphics, String text, int x, int y, int outlineColor, int textColor, int anchor) {
		graphics.setColor(outlineColor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Size 1 draws one pixel. Size 2 draws a plus sign reaching 2 px each way, with a 3x3 outline
	 * square. Other sizes draw nothing.
	 */
	private void drawMarker(Graphics graphics, int x, int y, int size)
	{
		if(size==1) 
		{      
			graphics.drawLine(x,y,x,y);
		}    
		else if(size==2) 
		{      
            graphics.drawLine(x - size, y, x + size, y);
            graphics.drawLine(x, y - size, x, y + size);
            graphics.drawRect(x-1, y-1, size,size);
		}
	}
	
	/**
	 * Handles a key press in two passes. The first pass performs the action for the current
	 * gameState. The second runs if the state is now 30 or 4: it maps the key to a keypad index
	 * and records its edge state and combo sequence. Because the second pass sees the state after
	 * the first, '0' pressed on the map both returns to room play and registers as key 0.
	 */
	protected void keyPressed(int keyCode) 
	{		
		int keyIndex = -1;
		int gameAction = getGameAction(keyCode);
		switch (gameState)
		{
		case 3:
			// Soft left skips the cutscene by moving its timer past the end, which is 155 for
			// scene 0.
			if((scene==3)&&(keyCode==GameConstants.KEY_SOFT_LEFT)) 
			{				
				cutsceneTimer = 160;
			}
			if((scene==0)&&(keyCode==GameConstants.KEY_SOFT_LEFT)) 
			{				
				cutsceneTimer = 180;
			}
			break;
		case 7:
			// Any key leaves the title art: its three images are freed, images 0–8 other than 3
			// are loaded, and the title menu opens.
			for (int i = 30; i < 33 ; i++) 
			{
				HudRenderer.images[i] = null;
			}
			for(int i=0;i<9;i++) 
			{
				if(i!=3) 
				{
					HudRenderer.loadImage((byte)(i), "/pic/" + i + ".png");
				}				
			}
			gameState = 10;
			break;
		case 8:
			// Any key clears the save result shown in row 1.
			saveResult = 0;
			// Soft right leaves the pause menu and returns to room play.
			if(keyCode==GameConstants.KEY_SOFT_RIGHT) 
			{
				menuIndex = 0;
				gameState = 30;
			}
			else if((keyCode==GameConstants.KEY_SOFT_LEFT)||(keyCode==-5)) 
			{
				// Soft left or select (-5) runs the selected row.
				switch (menuIndex){
				case 0:
					gameState= 30;
					break;
				case 1:
					// Saving is refused in the hideout, and a save that cannot be written fails;
					// both are reported through saveResult 2.
					if(inHideout) 
					{
						saveResult = 2;
						break;
					}
					saveResult = (byte)(saveGame() ? 1 : 2);
					break;
				case 2:
					openHelp();
					break;
				case 3:
					// Turning sound off stops the current tune at once. Turning it on lets the
					// next playSound call start the tune again.
					soundOn = !soundOn;
					if(!soundOn) 
					{
						stopSound(musicTrack - 1);
					}						
					break;
				case 4:					
					// Leaves for the title menu.
					gameState = 10;
					stopSound(musicTrack - 1);
					break;
				}
				menuIndex = 0;
			}
			else if(keyCode==-2) 
			{
				// -2 moves down and -1 moves up, wrapping through all five rows.
				menuIndex=menuIndex+1;
				if(menuIndex>4) 
				{
					menuIndex=0;
				}
			}
			else if(keyCode==-1) 
			{
				menuIndex=menuIndex-1;
				if(menuIndex<0) 
				{
					menuIndex=4;
				}
			}
			break;
		case 9:
	         if(keyCode==GameConstants.KEY_SOFT_RIGHT) 
	         {              
	        	 gameState = prevState;
	         }
			break;
		case 10:
			// Title menu: row 0 starts a new game, row 1 loads the save (the menu stays open if
			// there is none), row 2 opens help, row 3 toggles sound and row 4 quits.
			if((keyCode==GameConstants.KEY_SOFT_LEFT)||(keyCode==-5)) 
			{
				switch (menuIndex) 
				{
				case 0:
					HudRenderer.images[29] = null;
					//清理对话框
					resetDialog();
					startNewGame();
					gameState = 30;
					break;
				case 1:
					loadGame();
					break;
				case 2:
					openHelp();
					break;
				case 3:
					soundOn = !soundOn;
					if(!soundOn) 
					{
						stopSound(musicTrack - 1);
					}						
					break;
				case 4:
					stopSound(musicTrack - 1);
					Game.instance.quit();
					break;
				}
				menuIndex = 0;
			}
			else if(keyCode==-2) 
			{
				menuIndex++;
				if(menuIndex > titleMenu.length - 1) 
				{
					menuIndex=0;
				}
			}
			else if(keyCode==-1) 
			{
				menuIndex--;
				if(menuIndex < 0) 
				{
					menuIndex = titleMenu.length-1;
				}
			}
			break;
		case 13:
          // Help screen: soft right returns to the state openHelp came from, and up and down
          // scroll between page 0 and helpPageMax.
          if(keyCode==GameConstants.KEY_SOFT_RIGHT) 
          {              
        	  gameState=returnState;          
          }
          else if(keyCode==-1) 
          {
              if(helpScroll>0) 
              {
            	  helpScroll--;
              }
          }
          else if(keyCode==-2) 
          {
              if(helpScroll<helpPageMax) 
              {
                helpScroll++;
              }
          }		
			break;
		case 30:
	         // Soft right pauses the game the same way hideNotify does.
	         if((keyCode==GameConstants.KEY_SOFT_RIGHT)&&(gameState!=-5)&&(gameState!=9)) 
	         {	        	
	        	  prevState = gameState;
	        	  gameState = 9;
	        	  HudRenderer.resetKeyStates();
	        	  stopSound(musicTrack - 1);							          
	        	  return;
	         }	
	         // Any key cuts a long room-name banner down to its last five frames.
	         if(flashTimer>5) 
	         {
	        	 flashTimer = 5;
	         }
	         // While a yes/no prompt is up it takes every key. Left/right (or 4/6) toggle the
	         // choice and 5 or select confirms. Choice 0 carries out the action: prompt 1 takes
	         // nearbyFollower as companion, and prompt 2 releases the companion and marks it with
	         // charges 1 so it is later sent home.
	         if(promptState>0) 
	         {					        
				if((keyCode==-3)||(keyCode==52)||(keyCode==-4)||(keyCode==54)) 
				{
					promptChoice = (byte)((1-promptChoice));	
				}
				if((keyCode==53)||(keyCode==-5)) 
				{
					if(promptChoice==0) 
					{
						if(promptState==1) 
						{
							if(companion==-1) 
							{
								companion = nearbyFollower;
							}
						}
						else if(promptState==2) 
						{
							if(companion!=-1) 
							{
								monsters[companion - 1].charges = 1;
								companion = -1;
							}
						}					
					}
					promptState = 0;
					promptChoice = 0;
				}
				return;
	         }
	         // '0' opens the floor map at the current floor.
	         if (keyCode == 48) {
				gameState = 31;
				mapFloor = floorNum;
			 }
	         // Soft left opens the pause menu unless an item popup is showing.
	         if((keyCode==GameConstants.KEY_SOFT_LEFT)&&(itemPopup==-1)) 
	         {
	        	 gameState = 8;	  
	         }
	         break;
		case 31:
			 // On the map, -3 or -2 shows the floor below and -4 or -1 the floor above, within
			 // 0–3. '0' returns to room play.
			 if(((keyCode==-3)||(keyCode==-2))&&(mapFloor>0)) 
			 {
				 mapFloor--;		
			 }
			 if(((keyCode==-4)||(keyCode==-1))&&(mapFloor<3)) 
			 {
				 mapFloor++;
			 }
			 if(keyCode == 48)
			 {
				 gameState = 30;
			 }
			 break;
		default:
			break;
		}
		if(gameState==30||gameState==4) 
		{
			 // Canvas game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8 map to keypad indexes
			 // 2, 4, 6, 8 and 5. The key-code switches that follow override this result.
			 switch(gameAction) 
			 {
			 case 1:
			 case 50:   
				 keyIndex = 2;
				 break;
			 case 2:
			 case 52:       
				 keyIndex = 4;
				 break;
			 case 5:
			 case 54:       
				 keyIndex = 6;
				 break;
			 case 6:
			 case 56:     
				 keyIndex = 8;
				 break;
			 case 8:
			 case 53:
				 keyIndex = 5;
				 break;
			 }
			 switch(keyCode) 
			 {      
			 case 1:
			 case 50:   
				 keyIndex = 2;
				 break;
			 case 2:
			 case 52:       
				 keyIndex = 4;
				 break;
			 case 5:
			 case 54:       
				 keyIndex = 6;
				 break;
			 case 6:
			 case 56:     
				 keyIndex = 8;
				 break;
			 case 20:
			 case 53:
				 keyIndex = 5;
				 break;
			 }
			 // Number keys give their own digit as the index, '*' gives 10 and '#' gives 11. A key
			 // with no match leaves keyIndex at -1 and records nothing.
			 switch(keyCode) 
			 {      
				case 48:        
					keyIndex = 0;
					break;            
				case 49:        
					keyIndex = 1;
					break;            
				case 51:        
					keyIndex = 3;
					break;            
				case 55:        
					keyIndex = 7;
					break;            
				case 57:        
					keyIndex = 9;
					break;            
				case 35:        
					keyIndex = 11;
					break;            
				case 42:        
					keyIndex = 10;
					break;
				default:
					break;
			 }
			 // A press that arrives while the key still reads -1 (released but not yet aged) is
			 // parked in pendingKeyStates, so the release frame is not lost. Otherwise the key
			 // reads 1 at once.
			 if(keyIndex>-1) 
			 {
				if(HudRenderer.keyStates[keyIndex]==-1) 
				{
					HudRenderer.pendingKeyStates[keyIndex] = 1;
				}                    
				else                    
				{
					HudRenderer.keyStates[keyIndex] = 1;
					HudRenderer.pendingKeyStates[keyIndex] = 0;
				}
				// 300 毫秒内的连续按键记为组合序列
				if(HudRenderer.getTimeMillis() - HudRenderer.lastKeyTime > 300L)
				{
					// A press more than 300 ms after the last one starts a new sequence in slot 0
					// and sets keyInterval to -1.
					HudRenderer.keyInterval = -1L;
					HudRenderer.keySequence[0] = keyIndex;
					HudRenderer.keySequence[1] = -1;
					HudRenderer.keySequence[2] = -1;                    
				}                
				else                
				{
					// Within 300 ms, the press goes into slot 2 only once keyReleased has filled
					// slot 1, and keyInterval keeps the gap. Pressing 4, releasing it, then
					// pressing 6 within 300 ms gives the sequence 4, 4, 6.
					if(HudRenderer.keySequence[1] != -1) 
					{
						HudRenderer.keySequence[2] = keyIndex;
					}
					HudRenderer.keyInterval = HudRenderer.getTimeMillis() - HudRenderer.lastKeyTime;					                  
				}
				HudRenderer.lastKeyTime = HudRenderer.getTimeMillis();                
			 }
		}	
	}
	
	/**
	 * Maps the released key the same way keyPressed does, in every state, and records the release
	 * edge.
	 */
	protected void keyReleased(int keyCode) 
	{
		int keyIndex = -1;
		switch (getGameAction(keyCode))
		{
		case 1:
		case 50:   
			keyIndex = 2;
			break;
		case 2:
		case 52:       
			keyIndex = 4;
			break;
		case 5:
		case 54:       
			keyIndex = 6;
			break;
		case 6:
		case 56:     
			keyIndex = 8;
			break;
		case 8:
		case 53:
			keyIndex = 5;
			break;
		}
		switch (keyCode)
		{
		case 1:
		case 50:   
			keyIndex = 2;
			break;
		case 2:
		case 52:       
			keyIndex = 4;
			break;
		case 5:
		case 54:       
			keyIndex = 6;
			break;
		case 6:
		case 56:     
			keyIndex = 8;
			break;
		case 20:
		case 53:
			keyIndex = 5;
			break;
		}
		switch(keyCode) 
		{      
		case 48:        
			keyIndex = 0;
			break;            
		case 49:        
			keyIndex = 1;
			break;            
		case 51:        
			keyIndex = 3;
			break;            
		case 55:        
			keyIndex = 7;
			break;            
		case 57:        
			keyIndex = 9;
			break;            
		case 35:        
			keyIndex = 11;
			break;            
		case 42:        
			keyIndex = 10;
			break;
		}
		if(keyIndex>-1) 
		{			
			// Releasing the third key of a sequence, when it differs from the first key, clears
			// slot 1. Any other release writes its index into slot 1.
			if((HudRenderer.keySequence[0] != keyIndex) && (HudRenderer.keySequence[2] == keyIndex)) 
			{
				HudRenderer.keySequence[1] = -1;
			}
			else
			{
				HudRenderer.keySequence[1] = keyIndex;
			}			
			// If the press has not been aged yet (it still reads 1), the release is parked so that
			// the press frame is seen first.
			if(HudRenderer.keyStates[keyIndex]==1) 
			{
				HudRenderer.pendingKeyStates[keyIndex] = -1;
			}                    
			else                    
			{
				HudRenderer.keyStates[keyIndex] = -1;
				HudRenderer.pendingKeyStates[keyIndex] = 0;
			}
		}
	}
	
	protected void onIdle(int keyCode) 
	{
	}
	
	/**
	 * Clears all 14 key slots, including 12 and 13, and leaves nothing pending.
	 */
	public static void resetKeyStates() {    
		for(int i=0;i<14;i++) 
		{
			HudRenderer.keyStates[i] = 0;
			HudRenderer.pendingKeyStates[i] = 0;
		}	
	}
	
	/**
	 * Opens the pause menu, but only from room play.
	 */
	public void openPauseMenu() {
		if(gameState==30) 
		{
			gameState=8;
		}
	}
	
	/**
	 * Advances each key's edge state once per game frame. keyStates holds 1 for pressed this
	 * frame, 2 for held, -1 for released this frame and 0 for up. An edge that arrives before the
	 * previous one was seen is parked in pendingKeyStates and applied here on the next frame. A tap
	 * shorter than one frame therefore still yields one press frame and one release frame.
	 */
	public static void updateKeyStates() 
	{
		for(int i=0;i<=11;i++) 
		{
			if(HudRenderer.pendingKeyStates[i]==0) 
			{
				if(HudRenderer.keyStates[i]==1) 
				{
					HudRenderer.keyStates[i] = 2;
				}
				else if(HudRenderer.keyStates[i]==-1)
				{
					HudRenderer.keyStates[i] = 0;
				}
			}
			else
			{
				HudRenderer.keyStates[i] = HudRenderer.pendingKeyStates[i];
				HudRenderer.pendingKeyStates[i] = 0;
			}
		}
		// Slots 12 and 13 are not aged; any value in them is cleared at every call.
		HudRenderer.keyStates[12] = 0;
		HudRenderer.keyStates[13] = 0;
	} 
	
	/**
	 * Reads /data/actor.bin: an unsigned 16-bit count, then that many FrameData records, each of
	 * which resolves its image. A read error is printed and keeps the entries read so far.
	 */
	public void loadActors() 
	{
		try {
			DataInputStream dis  = new DataInputStream(this.getClass().getResourceAsStream("/data/actor.bin"));
			int actorCount  = dis.readUnsignedShort();
			
			actorData = new FrameData[actorCount];
			
			for(int i=0;i<actorCount;i++) 
			{
				actorData[i] = new FrameData();
				actorData[i].read(dis);
				actorData[i].mapImageId();			
			}
		}catch(Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the current room. It clears room actors, reads the three layers, bakes static tiles
	 * into a fresh bufferImage, spawns actors from layer 2 when the room is due, then applies
	 * object state on top.
	 */
	public void loadRoom(int floor,int room) {  
		enemyWarningDue = true;  
        // Room actors are dropped first; followers in monsters are not touched.
        trapSprite = null;  
        pickupSprite = null;  
        for(int i=0; i<maxSoldiers; i++)  
        {  
        	soldiers[i] = null;  
        	soldierIcons[i] = null;  
        }  
        for(int i=0; i<maxEnemies; i++)  
        {  
        	enemies[i] = null;  
        	enemyIcons[i] = null;  
        }  
        // Entering (1,10) for the first time plays the cutscene instead of loading the room. The
        // check uses the current floorNum and roomNum, which useDoor has already set to the
        // destination. The end of the cutscene sets mapReload again, and since inHideout is then
        // true, the room is built at that point.
        if ((floorNum==1) && (roomNum==10) && (!inHideout))  
        {            
        	inHideout = true;  
        	stopSound(musicTrack - 1);  
        	musicTrack = 1;  
        	startIntroScene();  
        	gameState = 3;
        	return;  
        }            
        if((floorNum!=1) || (roomNum!=10)) 
        {            
        	inHideout = false;  
        }              
        floorNum = (byte)floor;  
        roomNum = (byte)room;  
        try {  
	        InputStream is = this.getClass().getResourceAsStream("/data/map.bin");  
	        DataInputStream dis = new DataInputStream(is);  
	        // 楼层在文件中的起始房间序号
	        if(floor==0)  
	        {  
	        	floor = 0;  
	        }  
	        else if(floor==1)  
	        {  
	        	floor = 7;  
	        }  
	        else  if(floor==2)  
	        {  
	        	floor = 19;  
	        }  
	        else  if(floor==3)  
	        {  
	        	floor = 29;  
	        }  
	        // map.bin stores rooms back to back, 192 bytes each (3 layers of 8x8). A floor's first
	        // room is at the count of rooms before it: 0, 7, 19 and 29, which matches the 7, 12
	        // and 10 rooms roomNames lists for floors 0–2. Floor 2, room 3 skips 192 * (19 + 3 -
	        // 1) = 4032 bytes.
	        dis.skip(192 * (floor+room-1));  
	        // The file's outer loop is the layer, then the row, then the column, which gives
	        // tileMap[row][column][layer].
	        for(int k=0; k<3; k++)  
	        {  
		        for(int i=0; i<8; i++)  
		        {  
			        for(int j=0; j<8; j++)  
			        {  
			        	tileMap[i][j][k] = dis.readByte();  
			        }  
		        }  
	        }  
	        dis.close();
        } catch (IOException e) {  
        	System.out.println("load map error");
        }  
        
        // Each room gets a new 128x128 bufferImage. HudRenderer.graphics points at it until the next
        // paint resets it.
        HudRenderer.bufferImage = Image.createImage(128,128);  
        HudRenderer.graphics = HudRenderer.bufferImage.getGraphics();  
        
      // Bakes the static look of each cell into bufferImage. Layer-1 values 0–3 and 6–9 cycle in
      // paint, and their cells get no floor tile here.
      for(int i=0; i<8; i++)  
      {  
        for(int j=0; j<8; j++)  
        {  
            if((tileMap[i][j][1]<0||tileMap[i][j][1]>3)&&(tileMap[i][j][1]<6||tileMap[i][j][1]>9))  
            {                
            	// Layer-0 floor tiles come from image 6, nine per row; 20 uses source (32, 32). A
            	// negative value leaves the cell black.
            	if(tileMap[i][j][0]>=0) {  
            		HudRenderer.drawImageRegion((byte)6, j*16, i*16,tileMap[i][j][0]%9*16,tileMap[i][j][0]/9*16,16,16);  
            	}else{  
            		HudRenderer.graphics.setClip(0, 0, 128, 128);
            		HudRenderer.graphics.setColor(0);
            		HudRenderer.graphics.fillRect(j*16, i*16, 16, 16);  
            	}  
            }                        
            // Layer-1 values 0–11 come from image 2, six per row; 7 uses source (16, 16).
            if((tileMap[i][j][1]>=0)&&(tileMap[i][j][1]<=11)) 
            {                
                HudRenderer.drawImageRegion((byte)2, j*16, i*16,tileMap[i][j][1]%6*16,tileMap[i][j][1]/6*16,16,16);                
            }                        
            // Values 12–15 draw two pieces of image 2: first tile 4 for 12–13 or tile 5 for 14–15,
            // then tile 10 or 11 by parity. Value 80 gives tiles 9 and 10 plus three more pieces.
            if(((tileMap[i][j][1]>=12)&&(tileMap[i][j][1]<=15))||(tileMap[i][j][1]==80)) 
            {  
                HudRenderer.drawImageRegion((byte)2, j*16, i*16,(4+tileMap[i][j][1]/14)%6*16,(4+tileMap[i][j][1]/14)/6*16,16,16);                
                HudRenderer.drawImageRegion((byte)2, j*16, i*16,(10+tileMap[i][j][1]%2)%6*16,(10+tileMap[i][j][1]%2)/6*16,16,16);                
                if(tileMap[i][j][1]==80) 
                {                    
                	HudRenderer.drawImageRegion((byte)2, j*16, i*16,64,0,16,16);                    
                	HudRenderer.drawImageRegion((byte)2, j*16, i*16,80,16,16,16);                    
                	HudRenderer.drawImageRegion((byte)2, j*16, i*16,80,0,16,16);                    
                }                                
            } 
            else if ((tileMap[i][j][1] >= 16) && (tileMap[i][j][1] <= 35) && (tileMap[i][j][1] != 23))  
            {     
            	// Values 16–35 other than 23 come from image 7, four per row; 21 uses source (16,
            	// 16). Value 23 is drawn in paint so that it can move.
            	HudRenderer.drawImageRegion((byte)7, j*16, i*16,(tileMap[i][j][1]-16)%4*16,(tileMap[i][j][1]-16)/4*16,16,16);    
            }
        }  
      }
      // Fixed extra pieces for particular rooms.
      if((floorNum==1)&&(roomNum==4)) 
      {         
    	  HudRenderer.drawImageRegion((byte)7,80,0,0,48,16,16);         
      }      
      if((floorNum==1)&&(roomNum==5)) 
      {         
    	  HudRenderer.drawImageRegion((byte)7,112,0,0,48,16,16);         
      }      
      if((floorNum==3)&&(roomNum==2)) 
      {         
    	  HudRenderer.drawImageRegion((byte)7,0,0,0,48,16,16);         
      }      
      if((floorNum==3)&&(roomNum==3)) 
      {         
    	  HudRenderer.drawImageRegion((byte)7,32,0,0,48,16,16);         
      }      
      if((floorNum==3)&&(roomNum==5)) 
      {         
    	  HudRenderer.drawImageRegion((byte)7,80,112,48,32,16,16);         
      }
      // 房间需要生成怪物时，按地图第三层的标记生成
	          if(roomSpawned[floorNum][(roomNum-1)]) 
	          {             
	            for(int i=0;i<8;i++) 
	            {                  
	                for(int j=0;j<8;j++) 
	                {  
                        // When the room is due, layer-2 markers spawn actors. 36 spawns an enemy
                        // with wait 60. 37 spawns an enemy built with its slot index, wait 100 and
                        // an icon 5 px lower. 38 spawns a soldier with wait 250, movement limits
                        // from its cell and slot, and an icon 10 px lower. Each takes the first
                        // free slot; x is column * 16 + 20 (+ 15 for soldiers) and y is row * 16.
                        if ((tileMap[i][j][2] == 36) || (tileMap[i][j][2] == 37))  
                        {  
	                        for(int ii=0;ii<maxEnemies;ii++) 
	                        {                           
                                if (enemies[ii] != null)  
                                {  
                                    continue;  
                                }  
                                if (tileMap[i][j][2] == 36)  
                                {  
                                	enemies[ii] = new Actor(2);  
                                	enemies[ii].setWait(60);  
                                }  
                                else if (tileMap[i][j][2] == 37)  
                                {  
                                	enemies[ii] = new Actor(2, ii);  
                                	enemies[ii].setWait(100);  
                                }  

                                enemies[ii].setAction(4, true);  
                                enemies[ii].setPosition(j*16+20, i*16);  
	                            
                                if(tileMap[i][j][2]==37) 
                                {                                    
                                	enemyIcons[ii] = new Actor(2, ii);  
                                	enemyIcons[ii].setAction(5, true);  
                                	enemyIcons[ii].setPosition(j*16+20,i*16+5);  
                                }  
	                            break;  
	                        }  
	                    }                                     
	                    if(tileMap[i][j][2]==38) 
	                    {  
		                    for(int ii=0;ii<maxSoldiers;ii++) 
		                    {  
                                if (soldiers[ii] != null)  
                                {  
                                    continue;  
                                }  
		                        soldiers[ii] = new Actor(2, ii);
		                        soldiers[ii].setAction(0, true);                               
		                        soldiers[ii].setPosition(j*16+15, i*16);                               
	                            soldiers[ii].setWait(250);                            
	                            soldiers[ii].setLimits(j*16+15, i*16, 4*ii);                              
	                              
	                            soldierIcons[ii] = new Actor(2, ii);                          
	                            soldierIcons[ii].setAction(3, true);		                                
	                            soldierIcons[ii].setPosition(j*16+15, i*16+10);                              
	                            break;                            
		                    }                                                      
	                    }                  
	                }             
	            }     
	          }  
	         
	        // 根据obj.bin中的物品状态改变地图  
	        for(int i=0 ;i<objectStates.length; i++)  
	        {  
	            // objectStates rows hold floor, room, row, column, value and active. Each active
	            // row for this room overwrites one cell: rows 0–26 in layer 2 and rows 27–33 in
	            // layer 1. This runs after baking, so its changes reach the screen only through
	            // what paint draws each frame.
	            if((objectStates[i][0]==floorNum)&&(objectStates[i][1]==roomNum)&&(objectStates[i][5]>0)) 
	            {                
	                if(i<27) 
	                {  
	                	tileMap[(objectStates[i][2])][(objectStates[i][3])][2] = (objectStates[i][4]);
	                }
	                else
	                {  
	                    tileMap[(objectStates[i][2])][(objectStates[i][3])][1] = (objectStates[i][4]);  
	                }
	            }
	        }  
    }  
	
	/**
	 * Drops every actor with wait at or below 0, together with the icon at the same index. Effects
	 * follow the same rule.
	 */
	public void removeDeadSprites() 
	{
		for(int i=0;i<maxSoldiers;i++) 
		{
			if(soldiers[i]!=null&&soldiers[i].wait<=0) 
			{
				soldiers[i] = null;
				if(soldierIcons[i]!=null) 
				{
					soldierIcons[i] = null;
				}
			}			
		}
		
		for(int i=0;i<maxEnemies;i++) 
		{
			if(enemies[i]!=null&&enemies[i].wait<=0) 
			{
				enemies[i] = null;
				if(enemyIcons[i]!=null) 
				{
					enemyIcons[i] = null;
				}
			}			
		}
		
		for(int i=0;i<maxEffects;i++) 
		{
			if(debris[i]!=null&&debris[i].wait<=0) 
			{
				debris[i] = null;
			}
		}
	}
	
	/**
	 * Takes the player, or the controlled follower, through door doorIndex of the current room.
	 * doorLinks rows hold from floor, room and door, to floor, room and door, and a locked flag.
	 * It returns false without moving when no row matches, when the door is locked, or when a door
	 * in (1,12) still needs an object. On success it sets the destination, the entry freeze and
	 * banner, a pending reload and music 2. It then places the mover by the arrival door and may
	 * bring the companion along.
	 */
	static boolean useDoor(int doorIndex)
	  {
	    for(int i=0;i<doorLinks.length;i++) 
	    {
	      if(doorLinks[i][0]==floorNum&&doorLinks[i][1]==roomNum&&doorLinks[i][2]==doorIndex) 
	      {
	    	  // Position before the door, used below to judge whether the companion is close
	    	  // enough to come along.
	    	  int startX = player.posX>>8;   
	    	  int startY = player.posY>>8;
	    	  // doorNum holds the door being used until the move succeeds, and the arrival door
	    	  // after that.
	    	  doorNum = (byte) doorIndex;
	            // A locked door never opens in this call. Some doors show a dialog. With the
	            // player in control and no enemies left, each key-door pair is checked: owning
	            // flag 4..8 sets aiMode to that number so the HUD shows the key; otherwise
	            // dialog 31 plays.
	            if(doorLinks[i][6]==1) 
	            {
	              if(((floorNum==0)&&(roomNum==3)&&(doorNum==5))||((floorNum==0)&&(roomNum==5)&&(doorNum==5))||((floorNum==2)&&(roomNum==5)&&(doorNum==5))||((floorNum==3)&&(roomNum==4)&&(doorNum==5)))
	              {
	            	  showDialog(activeFollower, 34);
	              }            
		          if((floorNum==1)&&(roomNum==9))
		          {
		        	  showDialog(0, 40);
		          }
		          if((floorNum==1)&&(roomNum==10))
		          {
		        	  showDialog(0, 41);
		          }
				  if((activeFollower==0)&&(enemiesAlive==false)) 
				  {
	                if(((floorNum==2)&&(roomNum==3)&&(doorNum==2))||((floorNum==2)&&(roomNum==7)&&(doorNum==1))) 
	                {   
				      if (player.flags[4]) 
	                  {                                            
	                    player.aiMode = 4;                  
	                  }                
	                  else                
	                  {            
	                	  showDialog(0,31);  
	                  }                
	                }            
				    else if(((floorNum==1)&&(roomNum==3)&&(doorNum==2))||((floorNum==1)&&(roomNum==6)&&(doorNum==1))) 
	                {                
	                  if (player.flags[5]) 
	                  {                    
	                    player.aiMode = 5;                
	                  }                
	                  else                
	                  {                    
	                	  showDialog(0,31);                    
	                  }                
	                }            
				    else if(((floorNum==0)&&(roomNum==5)&&(doorNum==2))||((floorNum==0)&&(roomNum==7)&&(doorNum==1))) 
	                {                
	                  if (player.flags[6]) 
	                  {                    
	                    player.aiMode = 6;                
	                  }                
	                  else                
	                  {                    
	                	  showDialog(0,31);                    
	                  }                
	                }            
	                else if(((floorNum==3)&&(roomNum==1)&&(doorNum==2))||((floorNum==3)&&(roomNum==3)&&(doorNum==1))) 
	                {                
	                  if (player.flags[7]) 
	                  {                    
	                    player.aiMode = 7;                
	                  }                
	                  else                
	                  {                    
	                	  showDialog(0,31);
	                  }                
	                }            
	                else if(((floorNum==0)&&(roomNum==3)&&(doorNum==2))||((floorNum==0)&&(roomNum==6)&&(doorNum==1))) 
	                {                
	                  if (player.flags[8]) 
	                  {                    
	                    player.aiMode = 8;                
	                  }                
	                  else                
	                  {                    
	                	  showDialog(0,31);                    
	                  }                
	                }            
	              }  
				  return false;            
		        }            
	            // Doors 5 and 7 of (1,12) stay shut until objectStates rows 18 and 19 hold value
	            // 99.
	            if((floorNum==1)&&(roomNum==12)) 
	            {                
	              if ((doorNum==5)&&(objectStates[18][4]!=99)) 
	              {                    
	                return false;                
	              }                
	              if ((doorNum==7)&&(objectStates[19][4]!=99)) 
	              {                    
	                return false;                
	              }                
	            }            
	            // Starts the entry freeze and the room-name banner, both counted down in paint,
	            // and schedules loadRoom for the next frame.
	            roomTimer = 25;      
	            flashTimer = 25;   
	            mapReload = true;
	            
	            // From here on floor, room and door name the arrival side; the arrival door number
	            // chooses the placement below.
	            floorNum = doorLinks[i][3];
	            roomNum = doorLinks[i][4];
	            doorNum = doorLinks[i][5];          	            
	            musicTrack=2;        
	            
                // Entering (1,11) while the player is in control makes every room due to spawn its
                // actors again.
                if ((floorNum == 1) && (roomNum == 11) && (activeFollower == 0))  
                {  
                	for (int iii=0; iii<4; iii++)  
                	{
                        for (int j=0; j<12; j++)  
                        {
                        	roomSpawned[iii][j] = true;
                        }
                    }
                }                      
	            // 记录此房间已经去过  
                visited[floorNum][(roomNum-1)] = true; 
                System.out.println("floorNum:"+floorNum+"  "+"roomNum:"+roomNum+"  "+"doorNum:"+doorNum);
                // Arriving by door 4 or 3 sets only x, and by door 2 or 1 only y. A follower gets
                // slightly different values than the player.
                if(doorNum==4) 
                {                
                	if(activeFollower==0) 
	                {                 
	                	player.posX = 132*256;
	                }            
                	else             
                	{                
                		monsters[(activeFollower-1)].posX = 138*256;                
                	}            
                }            
                else if(doorNum==3) 
                {                
                	if(activeFollower==0) 
	                {                
                		player.posX = 32*256;                
	                }            
                	else             
                	{                
                		monsters[(activeFollower-1)].posX = 26*256;                
                	}            
                }            
                else if(doorNum==2) 
                {                
                	if(activeFollower==0) 
	                {                
                		player.posY = 105*256;
                	}            
                	else             
                	{                
                		monsters[(activeFollower-1)].posY = 112*256;                
	                }            
                }            
                else if(doorNum==1) 
                {                 
                	// Door 1 into rooms 5 and 6 of floor 3 places the mover high, at 20 or 12 px.
                	// Elsewhere it uses 61 px, or 45 in the listed rooms, 104 in (1,9) and 24 in
                	// (1,10).
                	if((floorNum==3)&&((roomNum==5)||(roomNum==6))) 
	                {                
                		if(activeFollower==0) 
	                    {                
                			player.posY = 20*256;                
	                    }
                		else
                		{
                			monsters[(activeFollower-1)].posY = 12*256;
                		}                
	                }            
                	else             
                	{                
                		if(activeFollower==0) 
	                    {                
                			player.posY = 61*256;                
	                    }
                		else
                		{
                			monsters[(activeFollower-1)].posY = 61*256;
                		}                
                		if(((floorNum==1)&&(roomNum>=4)&&(roomNum<=6))||((floorNum==2)&&(roomNum>=5)&&(roomNum<=7)) ||((floorNum==3)&&(roomNum==3))) 
	                    {                
                			if(activeFollower==0) 
		                    {                
                				player.posY = 45*256;                
		                    }
                    		else             
                    		{                    
                    			monsters[(activeFollower-1)].posY = 45*256;                    
                    		}                
	                    }                
                		if((floorNum==1)&&(roomNum==9)) 
	                    {                
                			if(activeFollower==0) 
		                    {                
                				player.posY = 104*256;
		                    }                
                			else             
                			{                
                				monsters[(activeFollower-1)].posY = 104*256;                
                			}            
	                    }                
                		if((floorNum==1)&&(roomNum==10)) 
	                    {                
                			if(activeFollower==0) 
		                    {                
                				player.posY = 24*256;
		                    }                
                			else             
                			{                
                				monsters[(activeFollower-1)].posY = 24*256;                
                			}           
	                    }            
                	}        
                }         
                else        
                {             
                	// Other doors look up doorRules rows [floor, room, door, mover (0 player, 1
                	// follower), pose, x, y]. x and y apply only when above 0, so -1 keeps the old
                	// coordinate. If several rows match, the last one wins.
                	int newPose;            
                	if(activeFollower==0) 
	                {                
                		newPose = player.action;            
	                }            
                	else             
                	{                
                		newPose = monsters[(activeFollower-1)].action;            
                	}             
                	for(int ii=0;ii<doorRules.length;ii++) 
	                {                
                        // For example, the player arriving at (0,4) through door 5 matches {0, 4,
                        // 5, 0, 8, 43, 20}: pose 8 at x 43 and y 20 px.
                        if ((floorNum == doorRules[ii][0]) && (roomNum == doorRules[ii][1]) && (doorNum == doorRules[ii][2]) && (((doorRules[ii][3] == 0) && (activeFollower == 0)) || ((doorRules[ii][3] == 1) && (activeFollower > 0))))  
	                    {                       
	                      if(activeFollower==0) 
	                      {                            
	                        newPose = (doorRules[ii][4]);                            
	                        if(doorRules[ii][5]>0) 
	                        {                                
	                          player.posX = ((doorRules[ii][5])<<8);                           
	                        } 
	                        if(doorRules[ii][6]>0) 
	                        {                                
	                          player.posY = ((doorRules[ii][6])<<8);    
	                        }                            
	                      }                            
	                      else if(activeFollower>0) 
	                      {                            
	                        newPose = (doorRules[ii][4]);         
	                        if(doorRules[ii][5]>0) 
	                        {                                
	                          monsters[(activeFollower-1)].posX = ((doorRules[ii][5])<<8);                                      
	                        }                             
	                        if(doorRules[ii][6]>0) 
	                        {                                
	                          monsters[(activeFollower-1)].posY = ((doorRules[ii][6])<<8);                                                 
	                        }                         
	                      }                       
	                    }           
	                }                 
	                // setAction runs only when the pose changes, so an unchanged animation is not
	                // restarted.
	                if(activeFollower==0) 
	                {               
	                  if(newPose!=player.action)
	                      player.setAction(newPose,true);
	                }           
	                else if(newPose!=monsters[(activeFollower-1)].action) 
	                {                                    
	                  monsters[(activeFollower-1)].setAction(newPose,true);
	                }                
	            }
	            if(activeFollower==0) 
	            {   
		            player.setCell(floorNum,roomNum); 		              
		            if(companion!=-1) 
		            {               
			            // The companion stays behind when the player's action is 8 or more (unless
			            // arriving in (0,4)), or when it is 50 px or more from the player's
			            // pre-door position by |dx| + |dy|. It also stays when it is not in the
			            // room being left, or when either side of the door is (2,4). From (60,
			            // 40), a companion at (90, 65) is 30 + 25 = 55 away and stays. Dialog 35
			            // plays only if it is not already in the player's new cell.
			            if(((player.action>=8)&&((floorNum!=0)||(roomNum!=4)))
			            		||((Math.abs(startX-(monsters[companion-1].posX>>8))+Math.abs(startY-(monsters[companion-1].posY>>8)))>=50)
			            		||(doorLinks[i][0]!=monsters[companion-1].cellRow)||(doorLinks[i][1]!=monsters[companion-1].cellCol)
			            		||((doorLinks[i][0]==2)&&(doorLinks[i][1]==4))
			            		||((doorLinks[i][3]==2)&&(doorLinks[i][4]==4))) 
			            { 
			            	if ((monsters[companion - 1].cellRow != player.cellRow) || (monsters[companion - 1].cellCol != player.cellCol))
							{
			            		showDialog(companion, 35);
			            	}
			            }
			            else
			            {                  
			            	// Otherwise the companion arrives 5 px below the player, in the same
			            	// room.
			            	monsters[companion-1].setPosition(player.posX >> 8, (player.posY>>8)+5);
			            	monsters[companion-1].setCell(floorNum,roomNum);                      
			            	if ((floorNum == 0) && (roomNum == 4) && (doorNum == 5))  
                            {  
                                monsters[companion - 1].setAction(15, true);  
                            }
			            	// In (1,11) both get escapeCount 1, and the companion is moved to y
			            	// 80.
			            	if((floorNum==1)&&(roomNum==11)) 
                            {                          
                                monsters[companion-1].escapeCount=1;                          
                                player.escapeCount=1;                          
                                monsters[companion-1].posY = 80 * 256;  
                            }                          
			            }
		            }                                                                           
	            }                
	            else
	            {             
		            if((floorNum==1)&&(roomNum==11)) 
		            {            	
		              monsters[activeFollower-1].escapeCount=1;         
		              player.escapeCount=1;
		              monsters[activeFollower-1].posY = 80 * 256; 
		            }            
		            monsters[activeFollower-1].setCell(floorNum,roomNum);             
	            }             
	            // Held keys are cleared so that the movement does not carry on into the new room.
	            HudRenderer.resetKeyStates();          
		        return true;                    
	      }        
	    }        
		return false;    
	  } 
	
	  /**
	   * True when the current room has a link for doorNum whose destination floor is not -1.
	   */
	  static boolean hasDoorLink(int doorNum)  
	  {  
		  for(int rn=0;rn<doorLinks.length;rn++) 
		  {
		      if(doorLinks[rn][0]==floorNum&&doorLinks[rn][1]==roomNum&&doorLinks[rn][2]==doorNum&&doorLinks[rn][3]!=-1)  
		      {         
		          return true;        
		      }
		  }
	      return false;    
	  }  
	  
	//加载资源  
	private void loadAssetsStep()  
	{  
	    // Loads images 0–32, one per call. The call after the last one finishes setup and moves to
	    // state 7. loadIndex reaches 33, which fills the progress bar to 99 px.
	    if(loadIndex>32) 
	    {  
	    	// Every room starts out due to spawn its actors.
	    	for(int i=0; i<4; i++)  
	    	{  
	    		for(int j=0; j<12; j++)  
	    		{  
	    			roomSpawned[i][j] = true;  
	    		}  
	    	}  
	    	loadActors();    		  
	    	loadIndex = 0;  
	    	// The splash images are released once loading ends.
	    	splashImages = null;    		  
	    	loadMusic();  
	    	loadObjectData();  
	    	System.gc();  
	    	gameState = 7;  
	    }  
	    else  
	    {  
		    if(loadIndex<33)  
		    {  
		    	HudRenderer.loadImage(loadIndex, "/pic/" + loadIndex+ ".png");  
		    }  
		    loadIndex++;  
	    }  
	}  
	
	 /**
	  * Loading screen. While fewer than 15 images are loaded it shows the gradient, the logo with
	  * a moving shine and the starfield; after that it shows a loading text. The progress bar is
	  * drawn in both cases.
	  */
	 private void drawSplash(Graphics graphics) 
	 {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			if(loadIndex<15)
			{
				// A gradient of two-pixel bands from y 64 downward, each lighter and bluer than
				// the one above. Bands below y 127 fall outside the clip.
				for(int i=0;i<splashBarY;i++) 
				{			
					graphics.setColor(i,i, Math.min(255, i*5));
					graphics.drawLine(0, splashBarY+i*2, 128, splashBarY+i*2);
					graphics.drawLine(0, splashBarY+i*2+1, 128, splashBarY+i*2+1);			
				}
				
				// Clipped to the logo's top half. The top half is drawn, then two pairs of shine
				// lines at scrollPhase, and then the image again one half higher so that its lower
				// half lands over them.
				graphics.setClip(splashX,splashY,splashWidth,splashHeight);
				graphics.drawImage(splashImages[1], splashX,splashY,0);
				for(int i=0;i<2;i++) 
				{
					graphics.setColor(255-i*10,255-i*10,140-30*i);
					graphics.drawLine(splashX + scrollPhase + i, splashY, splashX + scrollPhase + i, splashY + splashHeight - 5);
					graphics.drawLine(splashX + scrollPhase - i, splashY, splashX + scrollPhase - i, splashY + splashHeight - 5);
				}
				graphics.drawImage(splashImages[1], splashX,splashY-splashHeight,0);
				
				graphics.setClip(0,0,128,128);
				
				// The shine moves 7 px per frame and wraps at splashWrap.
				scrollPhase = (scrollPhase+7)%splashWrap;
				
				graphics.setColor(255,255,255);
				for(int i=0;i<16;i++) 
				{
					drawMarker(graphics,dotX[i],dotY[i],1);
				}

				// One random star per frame is drawn large.
				int bigDot=HudRenderer.randomInRange(0,15);
				drawMarker(graphics,dotX[bigDot],dotY[bigDot],2);
			}
			else
			{
				drawOutlinedText(graphics, "载入中" ,64, 78, 15862271, 16777215, 1|0x10);
			}
			graphics.setColor(14998532);
			graphics.drawRoundRect(13,128-progressHeight,101,6,2,2);
			// One 2x3 block per loaded image, 3 px apart, starting at x 15. loadIndex 10 fills
			// blocks at x 15, 18, … up to 42.
			for(int i=0;i<loadIndex;i++) 
			{
				graphics.setColor(250-7*i, 150+3*i, 3*i);
				graphics.fillRect(13+3*i+2,128-progressHeight+2,2,3);
			}
	 } 

		/**
		 * 重置对话
		 */
		static void resetDialog() {
			dialogId = -1;
			dialogOpen = false;
			dialogBuffer = null;
			dialogLength=0;
			dialogIndex = 0;		
		}
	    /**
	     * 读取对话
	     * @param id 说话者
	     * @param index 读取第几个对话
	     */
		 static void showDialog(int id, int index) {
			// Loads dialog index from /data/dialog.txt and opens the box for speaker id. The file
			// is read as 16-bit chars after a 2-byte header. dialogOffsets gives each dialog's
			// start in chars, and one separator char follows each dialog, hence the extra 2 *
			// index bytes. Index 2 skips 2 + 4 + 48 = 54 bytes. Reading stops at a newline or '/'.
			// On a read error the box stays open with whatever was read.
			dialogId = (byte)id;
			dialogOpen=true;
			try {
				dialogPath="/data/dialog.txt";
				InputStream is = dialogPath.getClass().getResourceAsStream(dialogPath);
				DataInputStream dis = new DataInputStream(is);
				
				//清空数据
				dialogBuffer = null;	
				dialogBuffer = new StringBuffer();
				
				dis.skip(2*index+2);
				dis.skip(dialogOffsets[index]*2);
				
				// 读到换行符或 '/' 为止
				char newl=dis.readChar();
				while(newl!='\n'&&newl!='/') 
				{
					dialogBuffer.append(newl);
					newl=dis.readChar();
				}
				dis.close();
				// dialogLength is the index of the last char, so 10 chars give 9.
				dialogLength=(byte)(dialogBuffer.toString().length()-1);
				dialogIndex=0;
			} catch (IOException es) {
			}
		}
	     /**
	      * 使用物品
	      * @param item 物品编号
	      * @param monster 对谁使用
	      */
		 static void applyItem(int item, Monster monster) {			
			// Marks item as owned by monster and shows the item's popup.
			monster.flags[item] = true;  
			itemPopup = (byte) item; 
			 
			 // Item 9, used while the player is in control, raises the charge level and refills
			 // energy to the new maximum. charges going from 1 to 2 gives a maximum of 250.
			 if((item==9)&&(activeFollower==0)) 
			 {				 
				 monster.charges++; 
				 monster.maxEnergy = (short) (200+(monster.charges-1)*50);				 
				 monster.energy = monster.maxEnergy; 
			 }
		      // The pickup cell is found from the actor's feet. The row is (y px + 6)/16 for the
		      // player and (y px + 2)/16 for a follower; the column is (x px - 17)/16, as in think. A
		      // player at (50,70) picks row 4, column 2. Only the first 18 object rows are pickups.
		      int footOffset = 6;  
		      if (monster.slot > 0)  
		      {  
		    	  footOffset = 2;  
		      } 		     
		      //更新物品状态  
		      for (int i = 0; i < 18; i++)  
		      {  
		          if((objectStates[i][0]==floorNum)&&(objectStates[i][1]==roomNum)&&(objectStates[i][2]==(byte)(((monster.posY>>8)+footOffset)/16)) && (objectStates[i][3] == (byte)(((monster.posX >> 8) - 17) / 16)))  
		          {
		        	  objectStates[i][5] = 0;  
		              break;  
		          }       
		      }  
		      // Pose after a pickup. The player (slot 0) moves poses 0–3 to 4–7 and any pose from
		      // 8 up to 8. A follower maps poses 0, 2, 4 and 7 to 8, 9, 11 and 10. Other poses
		      // stay as they are.
		      int pose = monster.action;  
		      int newPose = -1;  
		      if (monster.slot == 0)  
		      {  
		    	  if((pose>=0)&&(pose<4)) 
		    	  {  
		            newPose = pose + 4;  
		          }  
                  else if(pose>=8) 
                  {  
		            newPose = 8;  
                  }  
		       }  
		       else if (monster.slot > 0)  
		       {  
		           if(pose==0) 
		           {  
		             newPose = 8;  
		           }  
		           else if(pose==2) 
		           {  
                     newPose = 9;  
                   }  
		           else if(pose==4) 
		           {  
                     newPose = 11;  
                   }  
		           else if(pose==7) 
		           {  
                     newPose = 10;  
                   }  
		       }  
		      //更新姿态  
		      if (newPose != -1)  
		      {  
		    	  monster.setAction(newPose, true);  
		      }  			
		 }
	    /**
	     * 绘制状态栏
	     * @param graphics
	     */
		 static void drawHud(Graphics graphics) {
			  // Draws the status bars over the current frame. The health bar is 40 px long at 200
			  // health, so 150 health draws 30 px.
			  HudRenderer.drawImageRegion((byte)10,2,1,15,0,15,15);
			  graphics.setClip(0, 0, 128, 128);
			  graphics.setColor(16720418);
			  graphics.fillRect(20,7,40*player.health/200,3);
		     // aiMode 0–8 blinks an item icon below the health bar, on alternate pairs of frames.
		     // Failing that, a nearby follower blinks another icon. Failing both, charges above 0
		     // show the energy bar, 40 px at 400, so energy 300 draws 30 px.
		     if((player.aiMode>=0)&&(player.aiMode<=8)) 
		     {
		              if(frameCounter/2%2==0) 
		              {
		                if((player.aiMode>=0)&&(player.aiMode<=2)) 
		                {
		                  HudRenderer.drawImageRegion((byte)7,2,17,(player.aiMode)*16,0,16,16);
		                }
		                else if(player.aiMode==3) 
		                {
		                  HudRenderer.drawImageRegion((byte)7,2,17,32,16,16,16);
		                }
		                else if((player.aiMode>=4)&&(player.aiMode<=8)) 
		                {
		                  HudRenderer.drawImageRegion((byte)7,2,17,48,64,16,16);
		                }
		              }		    	 
		     }			      
		     else if(nearbyFollower>0) 
		     {
		              if(frameCounter/2%2==0) 
		              {
		                if(activeFollower==0) 
		                {
		                  HudRenderer.drawImageRegion((byte)7,2,17,32,80,16,16);
		                }
		                else
		                {
		                  HudRenderer.drawImageRegion((byte)7,65,17,16,80,16,16);
		                }
		              }
		     }
		     else if(player.charges>0) 
		     {
		              HudRenderer.drawImageRegion((byte)10,2,17,0,0,15,15);
		              graphics.setClip(0, 0, 128, 128);
		              graphics.setColor(2263295);
		              graphics.fillRect(20, 24, 40*player.energy/400, 2);
		     }
		     // The right-hand bar shows a follower's health, 40 px at 120. When both ids are set,
		     // the companion's bar is drawn last and covers the other.
		     if((companion>0)||(nearbyFollower>0)) 
		     {
		              HudRenderer.drawImageRegion((byte)10,65,1,30,0,15,15);
		              graphics.setClip(0, 0, 128, 128);
		              graphics.setColor(16720418);
		              if(nearbyFollower>0) 
		              {
		                graphics.fillRect(83,7,40*monsters[nearbyFollower-1].health/120,3);
		              }
		              if(companion>0) 
		              {
		                graphics.fillRect(83,7,40*monsters[companion-1].health/120,3);
		              }
		     }
		 }
	     /**
	      * 绘制跟随者
	      * @param graphics 
	      * @param index 哪个跟随者
	      */
		 static void drawFollower(Graphics graphics, int index) {
			  graphics.setClip(0, 0, 128, 128);
			  // The shadow's centre is 16 px left of the follower's x and 8 px below its y, or 2
			  // px below for actions 1, 6, 12 and 13.
			  int kx=(monsters[index].posX>>8)-16;
			  int ky = (monsters[index].posY >> 8) + 8;
			  if((monsters[index].action==1)||(monsters[index].action==6)||(monsters[index].action==12)||(monsters[index].action==13)) 
			  {
			    ky = (monsters[index].posY >> 8) + 2;			    
			  }
			  // Eight points make a flat octagon 14 px wide and 6 px tall. The color value is
			  // 0x88000000: black with partial alpha.
			  int[] shadowX = new int[8];
			  int[] shadowY = new int[8];			  
			  shadowX[0] = kx-7;
			  shadowX[1] = kx-7;
			  shadowX[2] = kx-5;
			  shadowX[3] = kx+5;
			  shadowX[4] = kx+7;
			  shadowX[5] = kx+7;
			  shadowX[6] = kx+5;
			  shadowX[7] = kx-5;
			  shadowY[0] = ky+1;
			  shadowY[1] = ky-1;
			  shadowY[2] = ky-3;
			  shadowY[3] = ky-3;
			  shadowY[4] = ky-1;
			  shadowY[5] = ky+1;
			  shadowY[6] = ky+3;
			  shadowY[7] = ky+3;
			  // 半透明阴影
			  DirectUtils.getDirectGraphics(graphics).fillPolygon(shadowX, 0, shadowY, 0, 8, -2013265920);
			  // A follower whose hitTimer is set blinks and gets an overlay from image 5 that
			  // cycles through three frames.
			  if(monsters[index].hitTimer==0) 
			  {
				  monsters[index].drawAt(cameraX, 4);
			  }                    
			  else                
			  {                    
				  if(frameCounter/2%2==0) 
				  {
					  monsters[index].drawAt(cameraX, 4);
				  }
				  HudRenderer.drawImageRegion((byte)5,(monsters[index].posX>>8)-24,(monsters[index].posY>>8)-15,4+16*(frameCounter/2%3),35,16,30);                    
			  }
		 }
	     /**
	      * 绘制主角
	      * @param graphics
	      */
		 static void drawPlayer(Graphics graphics) {
			 // Draws only when the player is in the current room. Poses below 8 get a 24x8 shadow,
			 // and while pauseTimer is above 0 only hitEffect is drawn.
			 if(player!=null&&(player.cellRow== floorNum)&&(player.cellCol== roomNum)) 
			 {
				  if(player.action<8)
				  {
					  graphics.setClip(0, 0, 128, 128);					  
					  int kx=(player.posX>>8)-16;
					  int ky = (player.posY >> 8) + 15;
					  int[] shadowX = new int[8];
					  int[] shadowY = new int[8];					  
					  shadowX[0] = kx-12;
					  shadowX[1] = kx-12;
					  shadowX[2] = kx-8;
					  shadowX[3] = kx+8;
					  shadowX[4] = kx+12;
					  shadowX[5] = kx+12;
					  shadowX[6] = kx+8;
					  shadowX[7] = kx-8;
					  shadowY[0] = ky+1;
					  shadowY[1] = ky-1;
					  shadowY[2] = ky-4;
					  shadowY[3] = ky-4;
					  shadowY[4] = ky-1;
					  shadowY[5] = ky+1;
					  shadowY[6] = ky+4;
					  shadowY[7] = ky+4;
					  DirectUtils.getDirectGraphics(graphics).fillPolygon(shadowX, 0, shadowY, 0, 8, -2013265920);
				  }                    
				  if(player.pauseTimer>0) 
				  {
					  if(hitEffect!=null) 
					  {
					    hitEffect.drawAt(cameraX, cameraY);
					  }
				  }
				  else if(player.hitTimer==0) 
				  {
					  player.drawAt(cameraX, cameraY);
				  }
				  else
				  {   
					  // During hitTimer the player alternates with a still picture chosen by
					  // action % 4, with a three-frame overlay on top.
					  int kx = (player.posX>>8)-23;
					  int ky = (player.posY>>8)-17;                  
				      if(frameCounter/2%2==0) 
				      {
				    	  player.drawAt(cameraX, cameraY);
				      }
				      else if(player.action%4==0) 
				      {
				    	  HudRenderer.drawImageRegion((byte)5,kx,ky,0,0,19,32);
				      }
				      else if(player.action%4==1) 
				      {
				    	  HudRenderer.drawImageRegion((byte)5,kx,ky,37,0,18,34);
				      }
				      else if(player.action%4==2) 
				      {
				    	  HudRenderer.drawImageRegion((byte)5,kx,ky,20,2,16,32);
				      }
				      else if(player.action%4==3)
				      {
				    	  HudRenderer.drawImageClipped(kx+2,ky,20,2,16,32,2,(byte)5);                        
				      }                        
				      HudRenderer.drawImageRegion((byte)5,kx-3,ky-1,4+16*(frameCounter/2%3),35,16,30);
				  }
			 }
		 }
         /**
          * 绘制地图 
          * @param graphics
          */
		 static void drawFloorMap(Graphics graphics) {
			      // Floor map for mapFloor. Each room is a 30x30 box, light if visited and dark
			      // otherwise. The map adds walls and door ticks, with locked doors (doorLinks
			      // column 6 equal to 1) in another color. Status icons, the markers from
			      // drawFloorMarkers and the floor name at top right are drawn on top.
			      int[][] pts;  
			      graphics.setColor(0);  
			      graphics.fillRect(0, 0, 128, 128);  
			        
			      // 地下  
			      if(mapFloor==0) 
			      {               
				        // Floor 0 has seven boxes, one per room in room order.
				        pts = new int[][] {{19,20},{79,20},{19,50},{49,50},{79,50},{19,80},{79,80}};
				          
				          for(int i=0;i<7;i++) 
				          {
				            if(visited[0][i]) 
				            {
				              graphics.setColor(10474355);                
				              graphics.fillRect(pts[i][0],pts[i][1],30,30);                
				            }                
				            else                
				            {
				              graphics.setColor(42573);                
				              graphics.fillRect(pts[i][0],pts[i][1],30,30);                
				            }
				          }
			      
				          graphics.setColor(16777215);                
				          graphics.drawLine(19,20,19,110);                
				          graphics.drawLine(19,20,49,20);
				          graphics.drawLine(79,20,109,20);
				          graphics.drawLine(49,20,49,50);
				          graphics.drawLine(79,20,79,50);
				          graphics.drawLine(19,50,109,50);
				          graphics.drawLine(19,80,109,80);
				          graphics.drawLine(19,110,49,110);
				          graphics.drawLine(79,110,109,110);
				          graphics.drawLine(49,80,49,110);
				          graphics.drawLine(79,80,79,110);
				          graphics.drawLine(109,20,109,110);
				          
				          if(visited[0][1]) 
				          {  
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[1][0]+12,pts[1][1]+30,5,2);
				            drawStatusIcon(graphics,pts[1][0]+20,pts[1][1]+1,1);
				          } 
				          if(visited[0][2]) 
				          {  
				              graphics.setColor(21998);                
				              graphics.fillRect(pts[2][0]+12,pts[2][1],5,2);
				              if(doorLinks[14][6]==1) 
				              {
				            	  graphics.setColor(15619328);
				              }
				              graphics.fillRect(pts[2][0]+12,pts[2][1]+30,5,2);
				              if(endingUnlocked[1])
				              {
				            	  drawStatusIcon(graphics,pts[2][0]+2,pts[2][1]+1,4);
				              }
				              else                
				              {
				            	  drawStatusIcon(graphics,pts[2][0]+2,pts[2][1]+1,3);
				              }            
				          }            
				          if(visited[0][3]) 
				          {            
				            drawStatusIcon(graphics,pts[3][0]+2,pts[3][1]+1,2);
				          }             
				          if(visited[0][4]) 
				          {             
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[4][0]+12,pts[4][1],5,2);
				            if(doorLinks[15][6]==1) 
				            {
				            	graphics.setColor(15619328);
				            }
				            graphics.fillRect(pts[4][0]+17,pts[4][1]+30,5,2);
				            if(endingUnlocked[0]) 
				            {              
				              drawStatusIcon(graphics,pts[4][0]+20,pts[4][1]+1,4);
				            }
				            else                
				            {               
				              drawStatusIcon(graphics,pts[4][0]+20,pts[4][1]+1,3);
				            }            
				          }            
				          drawFloorMarkers(graphics, pts);
			      }            
			      else if(mapFloor==1) 
			      {               
			          // Floor 1 has boxes for rooms 1–8 and puts room 11 in box 8. Room 12 is a
			          // strip above box 0, shown once visited.
			          pts = new int[][] {{19,20},{49,20},{79,20},{19,50},{49,50},{79,50},{19,80},{49,80},{79,80}};
				          for(int i=0;i<8;i++) 
				          {
				            if(visited[1][i]) 
				            {
				                graphics.setColor(10474355);                
				                graphics.fillRect(pts[i][0],pts[i][1],30,30);
				            }                
				            else                
				            {
				                graphics.setColor(42573);                
				                graphics.fillRect(pts[i][0],pts[i][1],30,30);
				            }
				          }
				          if(visited[1][10]) 
				          {
				            graphics.setColor(10474355);                
				            graphics.fillRect(pts[8][0],pts[8][1],30,30);
				          }                
				          else                
				          {                
				        	  graphics.setColor(42573);                
				        	  graphics.fillRect(pts[8][0],pts[8][1],30,30);
				          }           
				          graphics.setColor(16777215);                
				          graphics.drawLine(19,20,19,110);                
				          graphics.drawLine(19,20,109,20);                
				          graphics.drawLine(49,20,49,50);                
				          graphics.drawLine(79,20,79,50);                
				          graphics.drawLine(19,50,109,50);                
				          graphics.drawLine(19,80,109,80);                
				          graphics.drawLine(49,80,49,110);                
				          graphics.drawLine(79,80,79,110);                
				          graphics.drawLine(109,20,109,110);                
				          graphics.drawLine(19,110,109,110);                
				          
				          if(visited[1][0])
				          {   
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[0][0]+12,pts[0][1]+30,5,2);
				          }               
				          if(visited[1][2]) 
				          {   
				            drawStatusIcon(graphics,pts[2][0]+20,pts[2][1]+1,1);                           
				          }                
				          if(visited[1][3]) 
				          {
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[3][0]+12,pts[3][1],5,2);
				            graphics.fillRect(pts[3][0]+12,pts[3][1]+30,5,2);
				            drawStatusIcon(graphics,pts[3][0]+20,pts[3][1]+1,1);
				          }                 
				          if(visited[1][4]) 
				          {               
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[4][0]+9,pts[4][1],5,2);
				            graphics.fillRect(pts[4][0]+15,pts[4][1]+30,5,2);
				            drawStatusIcon(graphics,pts[4][0]+1,pts[4][1]+1,2);
				            drawStatusIcon(graphics,pts[4][0]+17,pts[4][1]+1,2);
				            drawStatusIcon(graphics,pts[4][0]+26,pts[4][1]+1,1);
				          }                 
				          if(visited[1][5]) 
				          {
				            graphics.setColor(21998);                
				            if(doorLinks[23][6]==1) 
				            {
				            	graphics.setColor(15619328);                    
				            }                
				            graphics.fillRect(pts[5][0]+12,pts[5][1],5,2);                    
				          }                             
				          if(visited[1][10]) 
				          {                 
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[8][0]+10,pts[8][1],10,2);
				          }                 
				          if(visited[1][11]) 
				          {                
				            graphics.setColor(16777215);                
				            graphics.fillRect(pts[0][0]+4,pts[0][1]-5,2,5);
				            graphics.fillRect(pts[0][0]+25,pts[0][1]-5,2,5);
				            graphics.fillRect(pts[0][0]+34,pts[0][1]-5,2,5);
				            graphics.fillRect(pts[0][0]+4,pts[0][1]-6,32,2);
				          }                
				          graphics.setColor(21998);                
				          graphics.fillRect(pts[8][0]+10,pts[8][1]+30,10,2);
				          drawFloorMarkers(graphics, pts);            
			      }            
			      else if(mapFloor==2) 
			      {               
			          pts = new int[][] {{19,20},{49,20},{79,20},{19,50},{49,50},{79,50},{49,80},{79,80}};
				          
				          // Floor 2 has boxes for rooms 1–3 and 5–9; from box 3 on, box i shows
				          // room i + 2. Rooms 10 and 4 are strips above box 0.
				          for(int i=0;i<8;i++) 
				          {
				            if(i<3) 
				            {
				              if(visited[2][i]) 
				              {
				                graphics.setColor(10474355);                
				                graphics.fillRect(pts[i][0],pts[i][1],30,30);
				              }                
				              else                
				              {
				                graphics.setColor(42573);                
				                graphics.fillRect(pts[i][0],pts[i][1],30,30);
				              } 
				            }                
				            else if(visited[2][i+1]) 
				            {
				              graphics.setColor(10474355);                
				              graphics.fillRect(pts[i][0],pts[i][1],30,30);
				            }                
				            else                
				            {                             
				              graphics.setColor(42573);                
				              graphics.fillRect(pts[i][0],pts[i][1],30,30);
				            }
				          }
				          graphics.setColor(16777215);                
				          graphics.drawLine(19,20,19,80);                
				          graphics.drawLine(19,20,109,20);                
				          graphics.drawLine(19,50,109,50);                
				          graphics.drawLine(19,80,109,80);                
				          graphics.drawLine(49,20,49,50);                
				          graphics.drawLine(79,20,79,50);                
				          graphics.drawLine(49,80,49,110);                
				          graphics.drawLine(79,80,79,110);                
				          graphics.drawLine(109,20,109,110);                
				          graphics.drawLine(49,110,109,110);                
				          
				          if(visited[2][0]) 
				          {   
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[0][0]+12,pts[0][1]+30,5,2);
				          }              
				          if(visited[2][4]) 
				          {   
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[3][0]+12,pts[3][1],5,2);
				            if(endingUnlocked[1]) 
				            {
				              drawStatusIcon(graphics,pts[3][0]+2,pts[3][1]+1,4);
				            }                
				            else                
				            {               
				              drawStatusIcon(graphics,pts[3][0]+2,pts[3][1]+1,3);
				            } 
				          }                 
				          if(visited[2][5]) 
				          {                 
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[4][0]+12,pts[4][1],5,2);
				            graphics.fillRect(pts[4][0]+15,pts[4][1]+30,5,2);                    
				            drawStatusIcon(graphics,pts[4][0]+2,pts[4][1]+1,2);
				            drawStatusIcon(graphics,pts[4][0]+20,pts[4][1]+1,2);                    
				          } 
				          if(visited[2][6]) 
				          {                
				            graphics.setColor(21998);                
				            graphics.fillRect(pts[5][0]+12,pts[5][1]+30,5,2);
				            if(doorLinks[55][6]==1) 
				            {
				              graphics.setColor(15619328);                    
				            }                
				            graphics.fillRect(pts[5][0]+12,pts[5][1],5,2);                    
				          }                 
				          if(visited[2][9]) 
				          {                 
				            graphics.setColor(16777215);                
				            graphics.fillRect(pts[0][0]+24,pts[0][1]-3,2,5);
				            graphics.fillRect(pts[0][0]+40,pts[0][1]-3,2,5);
				            graphics.fillRect(pts[0][0]+24,pts[0][1]-4,18,2);
				          }                
				          if(visited[2][3]) 
				          {                 
				            graphics.setColor(7000290);                
				            graphics.fillRect(pts[0][0]+10,pts[0][1]-7,2,7);
				            graphics.fillRect(pts[0][0]+54,pts[0][1]-7,2,7);
				            graphics.fillRect(pts[0][0]+10,pts[0][1]-8,46,2);
				          } 
				          drawFloorMarkers(graphics, pts);               
			      }            
			      else if(mapFloor==3) 
			      {               
			          // Floor 3 has six boxes, for rooms 1–6.
			          pts = new int[][] {{49,20},{19,50},{49,50},{79,50},{49,80},{79,80}};
				          
				          for(int i=0;i<6;i++) 
				          {
				            if(visited[3][i]) 
				            {
				                graphics.setColor(10474355);                
				                graphics.fillRect(pts[i][0],pts[i][1],30,30);
				            } 
				            else 
				            {
				               graphics.setColor(42573);
				               graphics.fillRect(pts[i][0],pts[i][1],30,30);
				            }
				          }
				          graphics.setColor(16777215);
				          graphics.drawLine(49,20,79,20);
				          graphics.drawLine(49,20,49,50);
				          graphics.drawLine(79,20,79,50);
				          graphics.drawLine(19,50,109,50);
				          graphics.drawLine(19,80,109,80);
				          graphics.drawLine(19,50,19,80);
				          graphics.drawLine(49,80,49,110);
				          graphics.drawLine(109,50,109,110);
				          graphics.drawLine(49,110,109,110);
				          
				          if(visited[3][1]) 
				          {
				            drawStatusIcon(graphics,pts[1][0]+3,pts[1][1]+1,1);
				          }
				          if(visited[3][2]) 
				          {                 
				            graphics.setColor(21998);                
				            if(doorLinks[75][6]==1) 
				            {
				            	graphics.setColor(15619328);                    
				            }                
				            graphics.fillRect(pts[2][0]+10,pts[2][1],10,2);                    
				            graphics.setColor(10474355);                
				            graphics.fillRect(pts[2][0]+15,pts[2][1]+30,8,2);
				            drawStatusIcon(graphics,pts[2][0]+3,pts[2][1]+1,1);
				          }
				          if(visited[3][3]) 
				          {
				            graphics.setColor(10474355);                
				            graphics.fillRect(pts[3][0]+15,pts[3][1]+30,8,2);
				            if(endingUnlocked[0]) 
				            {
				            	drawStatusIcon(graphics,pts[3][0]+20,pts[3][1]+1,4);              
				            }                 
				            else                
				            {                
				            	drawStatusIcon(graphics,pts[3][0]+20,pts[3][1]+1,3);     
				            }                
				          }
				          if(visited[3][4]) 
				          {                
				        	  drawStatusIcon(graphics,pts[4][0]+8,pts[4][1]+1,2);
				          }
				          drawFloorMarkers(graphics, pts);               
			      }			        
			      // 楼层名称
			      graphics.setColor(16777215);  
			      graphics.fillRoundRect(83,1,50,17,8,8);
			        
			      graphics.setColor(0);
			      String name = null;  
			      if(mapFloor==0) 
			      {  
			    	  name = "地下";   
			      }  
			      else if(mapFloor==1) 
			      {  
			    	  name = "一楼"; 
			      }  
			      else if(mapFloor==2) 
			      {  
			    	  name = "二楼"; 
			      }  
			      else if(mapFloor==3) 
			      {  
			    	  name = "楼顶"; 
			      }  
			      graphics.drawString(name,88,2,Graphics.TOP|Graphics.LEFT);
		 }

		 /**
		  * Marks the followers and the player on the map. Rooms map to boxes as in drawFloorMap:
		  * on floor 1, room 11 uses box 8; on floor 2, rooms above 4 use box room - 2; all others
		  * use room - 1.
		  */
		 static void drawFloorMarkers(Graphics graphics, int[][] pts) {
			 graphics.setColor(16776960);  
		      
		      // 跟随者标记  
		      for(int i=0; i<11; i++)  
		      {  
		        // Only followers on this floor, in rooms already visited, get a marker.
		        if((monsters[i].cellRow== mapFloor)&&(visited[monsters[i].cellRow][(monsters[i].cellCol-1)])) 
		        {  
		          int addX=0;  
		          int addY=0;  
		               
		          if(!((mapFloor==1)&&(monsters[i].cellCol== 12))  
		        		   &&!((mapFloor==2)&&(monsters[i].cellCol== 10))) 
		          {		                
		              if((mapFloor==1)&&(monsters[i].cellCol== 11)) 
		              {                       
		                addX = pts[8][0];                 
		                addY = pts[8][1];                   
		              }                   
		              else if((mapFloor==2)&&(monsters[i].cellCol> 4)) 
		              {                
		                addX = pts[(monsters[i].cellCol-2)][0];                 
		                addY = pts[(monsters[i].cellCol-2)][1];                 
		              }                   
		              else                
		              {                       
		                addX = pts[(monsters[i].cellCol-1)][0];
		                addY = pts[(monsters[i].cellCol-1)][1];
		              }              
		          }                    
		              
		          // 被操控的跟随者闪烁显示
		          if(!((activeFollower>0)&&(activeFollower-1==i)&&(frameCounter/5%2==0))) 
		          {                    
		                // Room pixels are scaled into the 30 px box. A follower at (80, 60) in a
		                // box at (49, 20) is marked at (64, 34), from (80 - 20) * 30 / 120 + 49
		                // and (60 - 8) * 30 / 107 + 20.
		                int markerX = ((monsters[i].posX>>8)-20)*30/120+addX;                    
		                int markerY = ((monsters[i].posY>>8)-8)*30/107+addY;                    
		                        
		                if((mapFloor==1)&&(monsters[i].cellCol== 12)) 
		                {                        
		                  markerX = ((monsters[i].posX>>8)-20)*32/120+pts[0][0]+4;
		                  markerY = pts[0][1]-5;                    
		                }                    
		                if((mapFloor==2)&&(monsters[i].cellCol== 10)) 
		                {                        
		                  markerX = ((monsters[i].posX>>8)-20)*18/120+pts[0][0]+24;                        
		                  markerY = pts[0][1]-3;                    
		                }                    
				        graphics.fillRect(markerX-2,markerY-2,4,4);
				        graphics.fillRect(markerX-2,markerY-2,4,4);
				        graphics.fillRect(markerX-3,markerY-1,1,2);
				        graphics.fillRect(markerX-1,markerY-3,2,1);
				        graphics.fillRect(markerX+2,markerY-1,1,2);
				        graphics.fillRect(markerX-1,markerY+2,2,1);
		          }
		        }                 
		      }
		      graphics.setColor(16716049);
			      
		      // 主角的位置标记  
		      if((player.cellRow == mapFloor)&&((activeFollower!=0)||(frameCounter/5%2!=0))) 
		      {                
		          // The player's marker blinks while the player is in control and stays steady
		          // while a follower is controlled.
		          int addX=0;                
		          int addY=0;                
		            
		          if(!((mapFloor==2)&&(player.cellCol==4))  
		        		  &&!((mapFloor==1)&&(player.cellCol== 9))) 
		          {              
		              if((mapFloor==1)&&(player.cellCol== 11)) 
		              {                       
		                addX = pts[8][0];                 
		                addY = pts[8][1];                   
		              }                   
		              else if((mapFloor==2)&&(player.cellCol> 4)) 
		              {                
		                addX = pts[(player.cellCol-2)][0];                 
		                addY = pts[(player.cellCol-2)][1];                 
		              }                   
		              else                
		              {                       
		                addX = pts[(player.cellCol-1)][0];                 
		                addY = pts[(player.cellCol-1)][1];                 
		              }              
		          }                
		                  
		          int markerX = ((player.posX>>8)-28)*30/108+addX;                
		          int markerY = ((player.posY>>8)-16)*30/91+addY;                
		                
		          // Room 4 of floor 2 is drawn on the strip above the boxes with x mirrored, and
		          // room 9 of floor 1 below box 8.
		          if((mapFloor==2)&&(player.cellCol==4)) 
		          {                    
		        	  markerX = (136-(player.posX>>8))*46/108+pts[0][0]+10;                    
		        	  markerY = pts[0][1]-6;                
		          }                
		          else if((mapFloor==1)&&(player.cellCol== 9)) 
		          {                     
		        	  markerX = ((player.posX>>8)-28)*30/108+pts[8][0];                    
		        	  markerY = pts[8][1]+35;                
		          }                
		          graphics.fillRect(markerX-2,markerY-2,4,4);
		          graphics.fillRect(markerX-2,markerY-2,4,4);
		          graphics.fillRect(markerX-3,markerY-1,1,2);
		          graphics.fillRect(markerX-1,markerY-3,2,1);
		          graphics.fillRect(markerX+2,markerY-1,1,2);
		          graphics.fillRect(markerX-1,markerY+2,2,1);
		      }
		 }
	     /**
	      * 随机选择士兵的行动
	      */
		 static void pickEvent() {
			// At counts 10, 40, 70 and 100 a random roll picks an event for the hideout soldiers.
			// Rolls 0–4 give either an event 4–7 chosen by the player's quarter of the room (split
			// at x 106 and y 85) or event 2 or 3. Rolls 5–6 give event 1, or 11 when only one of
			// the first three soldiers is left. Rolls 7–11 give 8, and the rest give 9. A player
			// at (120, 50) gets event 5.
			if(frameCounter % 30 == 10)
			{
				int r =HudRenderer.randomInRange(0,13);
				if((r>=0)&&(r<=4))
				{
					if(HudRenderer.randomInRange(0,2)<2)
					{
						if((player.posX>>8)<106&&(player.posY>>8)<85) 
						{
							eventType = 4;	
						}
						else if((player.posX>>8)>=106&&(player.posY>>8)<85) 
						{
							eventType = 5;
						}
						else if((player.posX>>8)<106&&(player.posY>>8)>=85) 
						{
							eventType = 6;
						}
						else if((player.posX>>8)>=106&&(player.posY>>8)>=85) 
						{
							eventType = 7;
						}
					}
					else if(HudRenderer.randomInRange(0,1)==0) 
					{
						eventType = 2;	
					}
					else
					{
						eventType = 3;
					}
				}
				else if((r>=5)&&(r<=6))
				{
					eventType = 1;
					int num = 3;
					for(int t3=0;t3<3;t3++) 
					{
						if(soldiers[t3]==null) 
				        {
							num--;
				        }
					}
					if(num==1) 
					{
						eventType = 11;
					}
				}
				else if((r>=7)&&(r<=11))
				{
					eventType = 8;
				}
				else
				{
					eventType = 9;
				}					
				applyEvent(eventType);
			}
	    }

		  /**
		   * 将行动指派给空闲的士兵
		   * @param evt
		   */
		  static void applyEvent(int evt) {
		    // The event applies only when each of the first three soldiers is absent or idle
		    // (command 0, 8 or 11). Event 8 is refused while alarmState is 1. Events 2, 3 and 8
		    // set alarmState; 1, 4–7 and 9 clear it.
		    boolean allIdle = true;
		    
		    if(evt==8&&alarmState==1) 
		    {
		      allIdle = false;
		    }
		    for(int i4=0;i4<3;i4++) 
		    {
		      if((soldiers[i4]!=null)&&(soldiers[i4].command!=0)&&(soldiers[i4].command!=8)&&(soldiers[i4].command!=11)) 
		      {
		        allIdle=false;
		      }
		    }
		    
		    if(allIdle) 
		    {                
		      if((evt==1)||(evt==9)||((evt>=4)&&(evt<=7))) 
		      {
		    	  alarmState=0;
		      }
		      if((evt==8)||(evt==2)||(evt==3)) 
		      {
		    	  alarmState=1;
		      }
		      for(int i3=0;i3<3;i3++) 
		      {
		        // Event 9 is not given to a soldier whose action is 4.
		        if((soldiers[i3]!=null)&&(evt!=9||soldiers[i3].action!=4)) 
		        {
		          soldiers[i3].command = (byte)evt;
		        }
	          }		        
            }            
		  }  
		  
		/**
		 * Reads the single save record and rebuilds the game in the layout saveGame writes. If the
		 * store or the record is missing, it only resets menuIndex. Object data is reloaded from
		 * obj.bin first and then overlaid, so anything the save does not hold keeps its file
		 * value.
		 */
		private void loadGame()
		{
			boolean loadSuccess = true;
			byte[] obtain = new byte[499];
			try {
				saveStore = RecordStore.openRecordStore("shenfa_netkill", false);
				obtain = saveStore.getRecord(1);
				saveStore.closeRecordStore();
			} catch (Exception ex) {
				loadSuccess = false;
			} finally {
				saveStore = null;
				if(loadSuccess==false) 
				{
					menuIndex=0;
				}
				else 
				{   
					HudRenderer.images[29] = null;  
					musicTrack = 2;
					HudRenderer.images[3] = null;
					HudRenderer.loadImage((byte)4, "/pic/4.png");
					inHideout = false;
					ready = false;   
					dialogOpen=false;   
					loadObjectData();               
					floorNum = obtain[161];                
					roomNum = obtain[162]; 
					if(obtain[0]==1) 
					{                    
						endingUnlocked[0] = true;                
					}                
					else                
					{                
						endingUnlocked[0] = false;                
					}                
					if(obtain[1]==1) 
					{                    
						endingUnlocked[1] = true;                
					}                
					else                
					{                
						endingUnlocked[1] = false;                
					}                
					for(int n=0;n<18;n++) 
					{
						objectStates[n][5] = obtain[2 + n];                    
					}
					for(int n=18;n<27;n++) 
					{
						// Object rows 18–26 keep value and active in bytes 20–37, and rows 27–33
						// keep row and column in bytes 38–51. Row 18, for example, uses bytes 20
						// and 21.
						objectStates[n][4] = obtain[n * 2 - 16];  
						objectStates[n][5] = obtain[n * 2 - 15];  
					}
					for(int n=27;n<34;n++) 
					{
						objectStates[n][2] = obtain[n * 2 - 16];  
						objectStates[n][3] = obtain[n * 2 - 15];  
					}
					for(int n=0;n<11;n++) 
					{
						slotStates[n][0] = obtain[52 + n];                        
					}
					activeFollower = obtain[63];  
					companion = obtain[64];  
					for (int n = 0; n < 4; n++) {
						for(int nn=0;nn<12;nn++) 
						{  
							if(obtain[65 + n * 12 + nn]==1) 
							{                        
								visited[n][nn] = true;                    
							}                    
							else                 
							{        
								visited[n][nn] = false;         
							}                
						}                    
					}
					for (int n = 0; n < 4; n++) {
						for(int nn=0;nn<12;nn++) 
						{                      
							if(obtain[113 + n * 12 + nn]==1) 
							{                        
								roomSpawned[n][nn] = true;                   
							}                    
							else                 
							{                  
								roomSpawned[n][nn] = false;         
							}                
						}                    
					}
					for(int n=0;n<92;n++) 
					{
						doorLinks[n][6] = obtain[163 + n];                        
					}

					// The room is built before the player and followers are created. mapReload is
					// cleared so that run does not load the room a second time.
					loadRoom(floorNum, roomNum);
					mapReload = false;  			                  
	                          
					// New player and follower objects take the saved values below by direct field
					// writes; setCell and setPosition are not called.
					player = new Monster(0, 0);
					for(int n=0;n<11;n++) 
					{
						monsters[n] = new Monster(4, n + 1);
					}
	                  
					player.escapeCount = obtain[255];                    
					player.cellRow = obtain[256];
					player.cellCol = obtain[257];
					// Two-byte numbers are stored as hundreds and remainder, so bytes 2 and 45
					// give health 245.
					player.health = (short)(obtain[258] * 100 + obtain[259]);                    
					player.charges = obtain[260];                    
					// Maximum energy is not saved; it is derived from the level in charges: charges 3
					// gives 300.
					player.maxEnergy = (short) (200+(player.charges-1)*50);                    
					player.energy = (short)(obtain[261] * 100 + obtain[262]);
					for(int n=0;n<10;n++) 
					{
						if(obtain[263 + n]==1) 
						{
							player.flags[n] = true;
						}
						else 
						{
							player.flags[n] = false;
						}                              
					}
					player.aiMode = obtain[273];                    

					for(int n1=0;n1<11;n1++) 
					{
						monsters[n1].escapeCount = obtain[274+15*n1];
						monsters[n1].cellRow = obtain[275+15*n1];
						monsters[n1].cellCol = obtain[276+15*n1];
						monsters[n1].health = (short)(obtain[277+15*n1]*100+obtain[278+15*n1]);                 
						for(int n=0;n<10;n++) 
						{
							if(obtain[279+15*n1+n]==1) 
							{
								monsters[n1].flags[n] = true;
							}
							else 
							{
								monsters[n1].flags[n] = false;
							}                              
						}                        
					}

					// Positions are stored as whole pixels. Bytes 1 and 25 give 125 px, which
					// becomes 125 << 8 = 32000, since the shift applies after the sum.
					player.posX = obtain[439] * 100 + obtain[440] << 8;
					player.posY = obtain[441] * 100 + obtain[442] << 8;

					for(int n2=0;n2<11;n2++) 
					{
						monsters[n2].posX = obtain[443+n2*4]*100+obtain[444+n2*4]<<8;                    
						monsters[n2].posY = obtain[445+n2*4]*100+obtain[446+n2*4]<<8;                  
					}

					player.action = obtain[487];

					for(int n3=0;n3<11;n3++) 
					{
						monsters[n3].action = obtain[488+n3];
					}

					// roomTimer 20 holds the characters for a couple of frames after loading.
					gameState=30;                 
					roomTimer = 20;
				}
			}	   
		}

	/**
	 * Writes the game into one 499-byte record. Bytes 0–1 hold the endings, 2–19 the active flags
	 * of object rows 0–17 and 20–51 object rows 18–33. 52–62 hold slot states, 63 the controlled
	 * follower, 64 the companion, 65–112 visited and 113–160 the spawn flags. 161–162 hold floor
	 * and room, 163–254 the door locks, 255–273 the player and 274–438 eleven followers of 15
	 * bytes. Positions follow in 439–486 and actions in 487–498. Returns false when the store
	 * fails.
	 */
	private final boolean saveGame()
	{
		try
		{
			byte[] data=new byte[499];  
			for(int i=0;i<499;i++) 
			{
				data[i] = 0;
			}  
			if(endingUnlocked[0]) 
			{                
		        data[0] = 1;                  
			}                
			if(endingUnlocked[1]) 
			{                
	            data[1] = 1;                  
			}  
			for(int k=0;k<18;k++) 
			{                    
	            data[2+k] = objectStates[k][5];                    
			}
			for(int k=18;k<27;k++) 
			{                                        
	            data[k*2-16] = objectStates[k][4];   
	            data[k*2-15] = objectStates[k][5];   
			}
			for(int k=27;k<34;k++) 
			{
	            data[k*2-16] = objectStates[k][2];   
	            data[k*2-15] = objectStates[k][3];  
			}
			for(int k=0;k<11;k++) 
			{  
				data[52+k] = slotStates[k][0];                        
			}           
		    data[63] = activeFollower;  
		    data[64] = companion;  
			for(int i=0;i<4;i++) 
			{
				for(int j=0;j<12;j++) 
				{  
				      if(visited[i][j]) 
				      {                        
				          data[65 + i*12 + j]=1; 
				      }                  
				}
			}
			for(int i=0;i<4;i++) 
			{
				for(int j=0;j<12;j++) 
				{  
				      if(roomSpawned[i][j]) 
				      {                        
				          data[113 + i*12 + j]=1; 
				      }                  
				}
			}
			data[161] = floorNum;
			data[162] = roomNum;
			for(int k=0;k<92;k++) 
			{                      
		        data[163+k] = doorLinks[k][6];
			}
			data[255] = player.escapeCount;                    
			data[256] = player.cellRow;                    
			data[257] = player.cellCol;                    
			// Health 245 is stored as bytes 2 and 45.
			data[258] = (byte)(player.health/100);                    
			data[259] = (byte)(player.health%100);                    
			data[260] = player.charges;                    
			data[261] = (byte)(player.energy/100);                    
			data[262] = (byte)(player.energy%100);  
			for(int k=0;k<10;k++) 
			{                  
		        if(player.flags[k]) 
		        {
		            data[263+k]=1; 
		        } 
			}                    
			data[273] = player.aiMode;            
			for(int k1=0;k1<11;k1++) 
			{                    
			      data[274+15*k1] = monsters[k1].escapeCount;
			      data[275+15*k1] = monsters[k1].cellRow;
			      data[276+15*k1] = monsters[k1].cellCol;
			      data[277+15*k1] = (byte)(monsters[k1].health/100);                    
			      data[278+15*k1] = (byte)(monsters[k1].health%100);  
			      for(int k=0;k<10;k++) 
			      {                  
		              if(monsters[k1].flags[k]) 
		              {
		                  data[279+15*k1+k]=1; 
		              }  
			      }                       
			}
			data[439] = (byte)((player.posX>>8)/100);                    
			data[440] = (byte)((player.posX>>8)%100);                    
			data[441] = (byte)((player.posY>>8)/100);                    
			data[442] = (byte)((player.posY>>8)%100);  
			for(int k=0;k<11;k++) 
			{                    
		        data[443+k*4] = (byte)((monsters[k].posX>>8)/100);                        
		        data[444+k*4] = (byte)((monsters[k].posX>>8)%100);                        
		        data[445+k*4] = (byte)((monsters[k].posY>>8)/100);                        
		        data[446+k*4] = (byte)((monsters[k].posY>>8)%100);                                  
			}  
			data[487] = (byte)player.action;  
			for(int k=0;k<11;k++) 
			{  
		        data[488+k] = (byte)monsters[k].action;
			}  
			// Record 1 is added on the first save and overwritten on later ones.
			saveStore = RecordStore.openRecordStore("shenfa_netkill", true);
			if (saveStore.getNumRecords()==0)
			{
				saveStore.addRecord(data, 0, 499);
			} 
			else 
			{
			    saveStore.setRecord(1, data, 0, 499);
			}
			saveStore.closeRecordStore();
			return true;
		}catch(RecordStoreException e)
		{
			// A write that fails leaves the store open: it is closed before the failure is
			// reported.
			if (saveStore != null)
			{
				try
				{
					saveStore.closeRecordStore();
				}catch(RecordStoreException closed)
				{
				}
			}
			return false;
		}finally {
			saveStore=null;		
		}
	}
	
	/**
	 * Starts a new game. It resets the progress flags, makes every room due to spawn, and creates
	 * the player in (1,9) at (125, 106) with action 7 and each follower at its start cell. It then
	 * loads (1,9) and opens dialog 43.
	 */
	public void startNewGame() 
	{
		inHideout=false;
		ready=false;  
		dialogOpen=false;
		HudRenderer.images[3] = null;
		HudRenderer.loadImage((byte)4, "/pic/4.png");
		loadObjectData();  
		roomTimer = 20;
		for (int i = 0; i < 11; i++)
		{
			slotStates[i][0]=0;
		}                
		endingUnlocked[0] = false;        
		endingUnlocked[1] = false;  
		for(int i=0;i<4;i++) 
		{
			for(int j=0;j<12;j++) 
			{
				visited[i][j] = false;
			}    
		}
		for(int i=0;i<4;i++) 
		{
			for(int j=0;j<12;j++) 
			{
				roomSpawned[i][j] = true;
			}    
		} 
		activeFollower=0;
	    companion=-1;
	    player = new Monster(0, 0);
	    player.setAction(7, true);
		player.setCell(1, 9);
		// 设置角色初始位置
		player.setPosition(125, 106);
		for (int i = 0; i < 11; i++)
		{             
	         monsters[i] = new Monster(4, i + 1);
	    	 monsters[i].setAction(11,true);
			 // Start cells come from obj.bin: column 3, row 2 places a follower at (72, 42).
			 monsters[i].setCell(followerStarts[i][0], followerStarts[i][1]);
			 // 设置跟随者初始位置
			 monsters[i].setPosition(16 * followerStarts[i][2] + 24, (16 * followerStarts[i][3]) + 10);
		} 
	    floorNum = 1;
	    roomNum = 9;
	    loadRoom(1, 9);
	    mapReload=false; 
	    showDialog(0, 43);
	    musicTrack=1;
	}

	/**
	 * obj.bin holds 34 object rows of 6 bytes, 11 follower starts of 4 bytes and 92 door links of
	 * 7 bytes, 892 bytes in that order. A read error is printed and leaves the later tables as
	 * they were.
	 */
	public void loadObjectData() {
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/data/obj.bin"));
			for (int i=0; i<34; i++)
			{
				for(int j=0;j<6;j++) 
				{
					objectStates[i][j] = dis.readByte();					
				}
			}
			for (int i=0; i<11; i++)
			{
				for(int j=0;j<4;j++) 
				{
					followerStarts[i][j] = dis.readByte();					
				}
			}
			for (int i=0; i<92; i++)
			{
				for(int j=0;j<7;j++) 
				{
					doorLinks[i][j] = dis.readByte();
				}
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/** 地图上的房间标记图标 **/
	static void drawStatusIcon(Graphics graphics, int x, int y, int type) {
		// Type 1 draws three 4 px bars in two colors. Types 2–4 draw a 6x5 shape of two posts
		// joined by two rungs, in a color set by the type.
		if(type==1) 
		{
			graphics.setColor(39389);   
			graphics.fillRect(x,y,1,4);
		    graphics.fillRect(x+2,y,1,4);
		    graphics.setColor(17544);
		    graphics.fillRect(x+1,y,1,4);
		}
		else
		{
			if(type==2) 
		    {
		    	graphics.setColor(6776679);  
		    }
		    else if(type==3) 
		    {
		    	graphics.setColor(15619328);  
		    }
			else if(type==4) 
		    {
		    	graphics.setColor(21998);
		    }
		    graphics.fillRect(x,y,1,5);
	        graphics.fillRect(x+1,y+1,4,1);
	        graphics.fillRect(x+1,y+3,4,1);
	        graphics.fillRect(x+5,y,1,5);
		}      
	}
	
	/** 加载过场场景资源 **/
	static void startIntroScene() 
	{
		// Frees room images and bufferImage, and bakes the cutscene floor into sceneImage. Five
		// NPCs and three soldiers are placed from spawnPositions rows 0–4 and 5–7.
		// HudRenderer.graphics points at sceneImage until the next paint.
		HudRenderer.images[3] = null;
		HudRenderer.images[5] = null;
		HudRenderer.images[7] = null;
		HudRenderer.bufferImage = null;
	    if(HudRenderer.images[4]==null) 
	    {
	    	HudRenderer.loadImage((byte)4, "/pic/4.png");
	    }    
	    scene=0;
	    cutsceneTimer = 0;
	    sceneImage = Image.createImage(128,128);
	    HudRenderer.graphics = sceneImage.getGraphics();
	    // 铺设地面
	    for(int i=0; i<8;i++) 
	    {
	        for(int j=0; j<8;j++)                 
	        {                
	            // The central area, rows 2–6 and columns 1–6, gets one floor tile and the border
	            // gets another.
	            if((i>=2)&&(i<=6)&&(j>=1)&&(j<=6)) 
	            {
	            	HudRenderer.drawImageRegion((byte)6, j*16, i*16, 48,16,16,16);
	            }   
	            else 
	            {
	            	HudRenderer.drawImageRegion((byte)6, j*16, i*16, 48,32,16,16);
	            }
	        }
	    }            
	    for (int i=0; i<5; i++) 
	    {
	    	npcSprites[i] = new Actor(4);
	    	npcSprites[i].setAction(10,false);
	    	npcSprites[i].setPosition(spawnPositions[i][0], spawnPositions[i][1]);
		}                
	    for(int i=0; i<3; i++) 
	    {                
	    	soldiers[i] = new Actor(2);
	    	soldiers[i].setAction(0,false);
	    	soldiers[i].setPosition(spawnPositions[5+i][0], spawnPositions[5+i][1]);   
	    }            
	    cutsceneActor = new Actor(0);
	    cutsceneActor.setAction(4,true);
	    cutsceneActor.setPosition(102, 30);
	    guideSprite = new Actor(1);
	    guideSprite.setAction(3,false);
	    guideSprite.setPosition(90, 78);                      
	    loadSceneImages();        
	}

	/**
	 * Scene 0 needs image 28 and tile image 4; scenes 1 and 2 need images 23–27. Images that are
	 * already loaded are kept.
	 */
	static void loadSceneImages() 
	{
        if(scene==0) 
        {
            if(HudRenderer.images[28]==null) 
            {
            	HudRenderer.loadImage((byte)28, "/pic/28.png");
            }
            HudRenderer.images[3] = null;
            HudRenderer.loadImage((byte)4, "/pic/4.png");          
        }            
        else if((scene==1)||(scene==2)) 
        {
        	for(byte i = 23; i<28; i++) 
        	{
	            if(HudRenderer.images[i]==null) 
	            {
	            	HudRenderer.loadImage(i, "/pic/"+i+".png");
	            }
        	}
        }
	}

	/**
	 * Opens help from the current state. It reads /data/help.txt as 16-bit chars and splits the
	 * text into pages for a 100x100 area.
	 */
	private void openHelp() 
	{		
        helpScroll=0;  
        returnState=gameState;
        gameState=13;
		helpTitle="女生宿舍119";  			
		
		StringBuffer strBuffer = new StringBuffer();
		try {
		    InputStream is=this.getClass().getResourceAsStream("/data/help.txt");
		    DataInputStream dis=new DataInputStream(is);  
		    // The first two bytes are skipped. Reading ends at EOFException, which is where the
		    // text is stored.
		    dis.skip(2);
		    while (true) 
		    {
				char c=dis.readChar();  
				strBuffer.append(c);
			}
		} catch (EOFException efe)  
	    {  
			helpText=strBuffer.toString();  
	    }
		catch (IOException e) 
		{
			e.printStackTrace();
		}			
		paginateText(100, 100);					
	}

	/**
	 * Splits helpText into lines of width / charWidth chars. It records the start of each page of
	 * height / (lineHeight + 2) lines in lineOffsets, and sets helpPageMax to the last page index.
	 */
	public int paginateText(int width, int height)
	{
		int nextIndex = 0;
		int currentLine = 0;
		// A 12 px glyph in a 100 px width gives 8 chars per line. A height of 100 with 13 px lines
		// plus 2 px spacing gives 6 lines per page.
		int charsPerLine = width / charWidth;
		int linesPerPage = height / (lineHeight + 2);
		int pageIndex = 0;
		
		while(nextIndex < helpText.length())  
        {  
            int addMore=0;  
            int count = charsPerLine;  
            // With 8 chars per line and '，' as the ninth char, the line takes 9 chars.
            if(nextIndex+count+1<helpText.length()) 
            {  
            	char currentChar=helpText.charAt(nextIndex+count);
                // 行尾标点并入本行
                if((currentChar==',')||(currentChar=='，')||(currentChar=='。')||(currentChar=='!')||(currentChar=='！')||(currentChar=='…')||(currentChar=='-')||(currentChar=='－')) 
                {  
                    addMore=1;  
                }  
            }  
            else  
            {   
                count = helpText.length() - nextIndex;  
            }  
            // '&' 表示强制换行
            for(int j=1;j<=count+addMore;j++) 
            {  
                if(helpText.charAt(nextIndex+j-1) == '&')
                {  
                	count = j;  
                	break;  
                }  
			}
            // Each page starts at line linesPerPage * pageIndex. lineOffsets has room for 25
            // pages.
            if(currentLine >= linesPerPage * pageIndex)  
            {  
                lineOffsets[pageIndex] = (short)nextIndex;  
                pageIndex++;  
            }  
            nextIndex= nextIndex + count + addMore;  
            currentLine++;  
		}  
        helpPageMax = (byte)(pageIndex-1);  
        return nextIndex/linesPerPage;
	}

	/**
	 * Reads two tone sequences of 91 and 124 bytes from /data/music.bin into sounds[0] and
	 * sounds[1], which are musicTrack 1 and 2.
	 */
	private void loadMusic()
	{
		try 
		{
			DataInputStream dis=new DataInputStream(this.getClass().getResourceAsStream("/data/music.bin"));
			
	        byte[] data = new byte[91];  
	        dis.readFully(data);  
	        // Loaded with gain 200; playSound sets the gain to 180 before each start.
	        sounds[0]=new Sound(data,Sound.FORMAT_TONE);
	        sounds[0].setGain(200);
	        
	        byte[] data1 = new byte[124];
	        dis.readFully(data1);
	        sounds[1]=new Sound(data1,Sound.FORMAT_TONE);
	        sounds[1].setGain(200);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * Starts the tune only when it is not already playing, so calling this every frame restarts it
	 * each time it ends. Nothing plays while sound is off.
	 */
	private void playSound(int index)
	{
	    if (soundOn && sounds[index].getState() != Sound.SOUND_PLAYING) {
	    	sounds[index].setGain(180);
	    	sounds[index].play(1);
	    }
	}
	
	/**
	 * Stops the tune. Index -1 (musicTrack 0) and a sound that was never loaded are skipped.
	 */
	private void stopSound(int index) 
	{		
		if(index>=0&&sounds[index]!=null)
		{
			sounds[index].stop();
		}
	}

	static Sound[] sounds = new Sound[2];
	
	/**
	 * Arrival rules for useDoor: floor, room, door, mover (0 player, 1 follower), pose, then x and
	 * y in pixels, where -1 keeps the current coordinate.
	 */
	static short[][] doorRules = 
		  { {0, 2, 5, 0, 8, 107, 20}, {0, 4, 5, 0, 8, 43, 20}, {0, 4, 5, 1, 15, 43, 10},
	        {1, 4, 6, 0, 8, 134, -1}, {1, 5, 5, 0, 8, 32, -1}, {1, 5, 6, 0, 4, -1, 45}, {1, 5, 6, 1, 11, -1, 45},
	        {1, 5, 7, 0, 4, -1, 45}, {1, 5, 7, 1, 11, -1, 45}, {1, 5, 8, 1, 8, -1, 111}, {1, 8, 5, 1, 11, -1, 61},
	        {2, 6, 5, 0, 4, 43, 45}, {2, 6, 5, 1, 11, 43, 45}, {2, 6, 6, 0, 4, -1, 45}, {2, 6, 6, 1, 11, -1, 45},
	        {0, 3, 5, 0, 4, -1, 61}, {0, 3, 5, 1, 11, -1, 61}, {0, 5, 5, 0, 4, -1, 61}, {0, 5, 5, 1, 11, -1, 61},
	        {2, 5, 5, 0, 4, -1, 45}, {2, 5, 5, 1, 11, -1, 45}, {3, 4, 5, 0, 4, -1, 45}, {3, 4, 5, 1, 11, -1, 45},
	        {3, 5, 6, 0, 5, 107, 88}, {3, 5, 5, 0, 4, 75, 45}, {3, 5, 5, 1, 11, 75, 45}, {1, 12, 5, 1, 15, 26, 114},
	        {1, 12, 6, 1, 15, 59, 114}, {1, 12, 7, 1, 15, 138, 114}, {2, 10, 5, 1, 15, 43, 114},
	        {2, 10, 6, 1, 15, 107, 114}, {1, 1, 5, 1, 11, 43, 61}, {1, 1, 6, 1, 11, 123, 61}, {1, 2, 5, 1, 11, 43, 61},
	        {2, 1, 6, 1, 11, 123, 61}, {2, 2, 5, 1, 11, 75, 45}, {1, 9, 5, 0, 8, 43, 20}, {2, 4, 7, 0, 8, 91, 105},
	        {1, 3, 5, 0, 8, 107, 20}, {1, 3, 6, 0, 8, 107, 45}, {3, 2, 5, 0, 8, 134, -1}, {3, 3, 5, 0, 8, 28, -1},
	        {2, 1, 5, 0, 4, 59, 60}, {2, 2, 6, 0, 4, 123, 44}, {2, 4, 5, 0, 6, 43, 30}, {2, 4, 6, 0, 7, 123, 30} };

	static boolean enemyWarningDue = true;
	static byte musicTrack = 0;
	static byte musicStep = 0;
	static byte offsetY = -22;
	static short[][] pathTable;
	/**
	 * Cutscene placements: rows 0–4 for the NPCs and rows 5–7 for the three soldiers.
	 */
	static short[][] spawnPositions = { {80, 50}, {40, 40}, {120, 40}, {60, 58}, {100, 58}, 
	                                    {30, 140}, {130, 140}, {80, 160} };
	/**
	 * Slide path of image 28 for cutscene frames 110–118, one row per frame.
	 */
	static byte[][] endingOffsets = { {24, 14}, {40, 28}, {55, 42}, {70, 56}, {82, 67}, {91, 75}, 
	                                  {97, 81}, {100, 84}, {99, 83} };

	/**
	 * Counts cutscene frames in paint; startIntroScene resets it.
	 */
	static int cutsceneTimer = 0;
	/**
	 * Cutscene variant. startIntroScene plays scene 0, and scenes 1 and 2 use images 23–27.
	 */
	static byte scene = -1;
	static Image sceneImage;
	static boolean ready=false;
	static byte eventType = 0;
	static byte alarmState = 0;
    /**
     * Yes/no prompt kind; 0 means no prompt is showing.
     */
    static byte promptState = 0;
    static byte promptChoice = 0;
    static String infoText = null;
    static String dialogPath;
    /**
     * Shown in the pause menu: 0 means nothing, 1 saved, 2 not saved.
     */
    static byte saveResult = 0;
   
    // 开场的时间进度
	static int introTimer = 0;
	// 开场的进度
	static byte phase = 0;
	/**
	 * Running sum of tilt in the mini-game; leaving -50..50 ends it.
	 */
	static int balance = 0;
	static byte faceIndex = 0;	
	/**
	 * The last ten tilts, oldest at index 0.
	 */
	static byte[] recentInputs = new byte[10];
	static byte tilt = 0;
    
    /**
     * Three face frames of 16 lines each, given as x1, y1, x2, y2. paint draws two of every four
     * lines in each color.
     */
    static byte[][] faceLines = {
         { 53, 49, 53, 60 }, { 58, 49, 58, 60 }, { 54, 49, 54, 60 }, { 57, 49, 57, 60 },
         { 67, 69, 78, 69 }, { 67, 74, 78, 74 }, { 67, 70, 78, 70 }, { 67, 73, 78, 73 },
         { 53, 83, 53, 94 }, { 58, 83, 58, 94 }, { 54, 83, 54, 94 }, { 57, 83, 57, 94 },
         { 33, 69, 44, 69 }, { 33, 74, 44, 74 }, { 33, 70, 44, 70 }, { 33, 73, 44, 73 },
         { 63, 51, 59, 61 }, { 68, 53, 64, 63 }, { 64, 51, 60, 61 }, { 67, 53, 63, 63 },
         { 66, 75, 76, 79 }, { 64, 80, 74, 84 }, { 66, 76, 76, 80 }, { 64, 79, 74, 83 },
         { 52, 82, 48, 92 }, { 47, 80, 43, 90 }, { 51, 82, 47, 92 }, { 48, 80, 44, 90 },
         { 35, 64, 45, 68 }, { 37, 59, 47, 63 }, { 35, 63, 45, 67 }, { 37, 60, 47, 64 },
         { 74, 59, 64, 63 }, { 76, 64, 66, 68 }, { 74, 60, 64, 64 }, { 76, 63, 66, 67 },
         { 64, 80, 68, 90 }, { 59, 82, 63, 92 }, { 63, 80, 67, 90 }, { 60, 82, 64, 92 },
         { 47, 80, 37, 84 }, { 45, 75, 35, 79 }, { 47, 79, 37, 83 }, { 45, 76, 35, 80 },
         { 43, 53, 47, 63 }, { 48, 51, 52, 61 }, { 44, 53, 48, 63 }, { 47, 51, 51, 61 } };

	/**
	 * Ten item names, one per index of the ten flags that applyItem sets.
	 */
	public static String[] itemNames = {"\u786c\u5e95\u978b", "\u6d88\u9632\u65a7", "\u6d88\u9632\u624b\u5957",
            "\u7535\u8def\u9600\u95e8", "\u4e8c\u697c\u4f1a\u8bae\u5ba4\u94a5\u5319",
            "\u4e00\u697c\u6742\u7269\u95f4\u94a5\u5319", "\u5730\u4e0b\u53d8\u7535\u5ba4\u94a5\u5319",
            "\u697c\u9876\u53d8\u7535\u5ba4\u94a5\u5319", "\u5730\u4e0b\u4ed3\u5e93\u94a5\u5319", "\u706d\u706b\u5668"};
	/**
	 * Room names indexed by [floor][room - 1]; the floors hold 7, 12, 10 and 6 rooms.
	 */
	public static String[][] roomNames = {{"\u5730\u4e0b\u53a8\u623f", "\u5730\u4e0b\u6742\u7269\u95f4",
            "\u5730\u4e0b\u8d70\u5eca1", "\u5730\u4e0b\u8d70\u5eca2", "\u5730\u4e0b\u8d70\u5eca3",
            "\u5730\u4e0b\u4ed3\u5e93", "\u5730\u4e0b\u53d8\u7535\u5ba4"},
            {"\u4e00\u697c\u5395\u6240", "\u4e00\u697c\u5bbf\u820d1", "\u4e00\u697c\u6742\u7269\u95f4",
            "\u4e00\u697c\u8d70\u5eca1", "\u4e00\u697c\u8d70\u5eca2", "\u4e00\u697c\u8d70\u5eca3",
            "\u4e00\u697c\u5bbf\u820d2", "\u4e00\u697c\u56fe\u4e66\u9986", "\u4e00\u697c\u5927\u95e8\u5916",
            "\u6700\u7ec8\u5e7f\u573a", "\u5b89\u5168\u4f11\u606f\u5ba4", "\u4e00\u697c\u901a\u98ce\u7ba1"},
            {"\u4e8c\u697c\u5395\u6240", "\u4e8c\u697c\u5438\u70df\u5ba4", "\u4e8c\u697c\u4f1a\u8bae\u5ba4",
            "\u4e8c\u697c\u7a97\u5916", "\u4e8c\u697c\u8d70\u5eca1", "\u4e8c\u697c\u8d70\u5eca2",
            "\u4e8c\u697c\u8d70\u5eca3", "\u4e8c\u697c\u5bbf\u820d1", "\u4e8c\u697c\u5bbf\u820d2",
            "\u4e8c\u697c\u901a\u98ce\u7ba1"},
            {"\u697c\u9876\u53d8\u7535\u95f4", "\u697c\u9876\u8d70\u90531", "\u697c\u9876\u8d70\u90532",
            "\u697c\u9876\u8d70\u90533", "\u697c\u9876\u8d70\u90534", "\u697c\u9876\u8d70\u90535"}};
	/**
	 * Item whose popup is showing, or -1. Room play freezes while it is 0 or more.
	 */
	public static byte itemPopup = -1;
	/**
	 * Only column 0 of each row is saved and loaded, and startNewGame sets it to 0.
	 */
	public static byte[][] slotStates = {{0, 11, -1, -2}, {0, 16, -1, -2}, {0, 11, -1, -2}, {0, 16, -1, -2}, {0, 9, -1, -2},
            {0, 11, -1, -2}, {0, 0, 1, 2, 3, 4, 5, 6, -1, -2}, {0, 10, -1, -2}, {0, 7, 8, -1, -2}, {0, 9, -1, -2},
            {0, 12, 13, 14, -1, -2}};
	/**
	 * Start of each dialog in chars of dialog.txt, not counting separators, for indexes 0–50.
	 */
	public static short[] dialogOffsets = {0, 11, 24, 66, 95, 131, 160, 180, 196, 230, 250, 301, 328, 350, 363, 390, 397, 425,
            433, 442, 459, 468, 481, 491, 508, 525, 539, 549, 570, 591, 606, 620, 634, 646, 662, 676, 693, 705, 715,
            725, 742, 756, 771, 799, 842, 854, 866, 875, 884, 893, 902};
	public static byte dialogLength = 0;
	public static byte dialogIndex = 0;
	public static StringBuffer dialogBuffer = null;
	public static boolean dialogOpen = false;
	public static byte dialogId = -1;
	public static boolean enemiesAlive = false;
	/**
	 * 1-based id of the follower within reach, or -1 (or 0) for none.
	 */
	public static byte nearbyFollower = 0;
	/**
	 * 1-based id of the follower under control, or 0 when the player is in control.
	 */
	public static byte activeFollower = 0;
	/**
	 * 1-based id of the follower travelling with the player, or -1 for none.
	 */
	public static byte companion = -1;
	/**
	 * Indexed by [floor][room - 1]; set when a room is entered through a door and shown light on
	 * the map.
	 */
	public static boolean[][] visited=new boolean[4][12];
	public static byte waveFrame = 0;
	// 跟随者初始位置：楼层、房间、列、行
	public static byte[][] followerStarts = new byte[11][4];
	public static short[][] commandTargets = {{63, 68, 95, 68, 79, 85}, {38, 94, 128, 94, 79, 24}, {79, 94, 38, 24, 128, 24},
            {31, 16, 63, 16, 47, 33}, {101, 16, 133, 16, 117, 33}, {31, 86, 63, 86, 47, 103},
            {101, 86, 133, 86, 117, 103}};
	public static boolean inHideout = false;
	/** 是否生成房间内的怪物 **/
	public static boolean[][] roomSpawned = new boolean[4][12];
	public static byte[][] circleOffsets = {{7, -5}, {9, -2}, {9, 2}, {7, 5}, {2, 5}, {-2, 5}, {-7, 5}, {-9, 2}, {-9, -2},
            {-7, -5}, {-2, -5}, {2, -5}};
	/**
	 * A nonzero value makes paint draw the direction arrows.
	 */
	public static byte climbDirs = 0;
	public static byte exitDirs = 0;
	public static boolean mapReload = true;
	/**
	 * Frame counter, normally 0–127, used for blinking, timed events and the closing sequences.
	 */
	public static int frameCounter = 0;
	/**
	 * Indexed by [row][column][layer]. Layer 0 holds base tiles, layer 1 scenery and cycling
	 * cells, and layer 2 objects and spawn markers.
	 */
	public static byte[][][] tileMap = new byte[8][8][3];
	public static byte floorNum = -1;
	public static byte roomNum = -1;
	public static byte doorNum = -1;
	// 门与门的连接信息
	public static byte[][] doorLinks = new byte[92][7];
	/**
	 * Rows hold floor, room, row, column, value and active.
	 */
	public static byte[][] objectStates = new byte[34][6];
	
	/**
	 * Frames left for the room-name banner.
	 */
	static byte flashTimer=0;  
	/**
	 * Room-entry freeze, counted down in paint. Characters are drawn from 23, the player and
	 * followers move from 18, and room sprites from 5.
	 */
	static byte roomTimer = 20;
	/**
	 * Floor shown on the map, 0–3.
	 */
	public static byte mapFloor = -1;
	/**
	 * Set by winning the mini-game, index 0 on floor 0 and index 1 on floor 3; saved in bytes 0
	 * and 1.
	 */
	public static boolean[] endingUnlocked = {false, false};
	
	public static byte splashFrame = 0;
	/**
	 * Next image to load; drawSplash also uses it as the progress-bar length.
	 */
	public static byte loadIndex = 0;
	/**
	 * Index 0 holds the current splash picture and index 1 the logo.
	 */
	public static Image[] splashImages = new Image[3];
	private static int splashWidth;
	private static int splashHeight;
	private static int splashBarY;
	private static int splashY;
	private static int splashX;
	private static int splashWrap;
	private static int[] dotX = new int[16];
	private static int[] dotY = new int[16];
	private static int scrollPhase = 0;
	private static int progressHeight = 15;
	private static boolean soundOn = true;
	
	private static RecordStore saveStore;
	/**
	 * Tile-23 shift: active flag, column, row, x offset and y offset.
	 */
	public static byte[] animState = new byte[5];

	static String helpTitle;
	static String helpText;
	/**
	 * Start char of each help page.
	 */
	static short[] lineOffsets = new short[25];
	static byte helpPageMax = 0;
	/**
	 * Current help page, from 0 to helpPageMax.
	 */
	static byte helpScroll = 0;
}
