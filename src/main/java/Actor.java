/**
 * Positions posX and posY and the speeds dx, dy, ddx and ddy are in fixed point with 8 fractional bits,
 * so a value of 256 is one pixel. Animation data comes from the FrameData sheet for this kind.
 */
public class Actor {
  static final int FLAG_1 = 1;
  static final int FLAG_2 = 2;
  static final int FLAG_4 = 4;
  static final int FLAG_8 = 8;
  // positions and speeds are fixed point with 8 fractional bits
  int posX, posY, dx, dy;
  int ddx, ddy;
  /**
   * Selects this actor's FrameData from MainCanvas.actorData in the constructors, and think()
   * branches on it for per-kind behaviour.
   */
  int kind;
  FrameData sheet;
  /**
   * Index 0 mirrors horizontally and index 1 vertically, both for drawing and for the signs of
   * speeds and boxes; index 2 makes update() return at once; index 4 is set to true by each
   * update() that gets past its early returns.
   */
  boolean[] flips;
  boolean alive;
  /**
   * Byte counter of ticks spent on the current step; advance() treats a negative value as frozen.
   */
  byte phase;
  boolean blocked;
  /**
   * Current frame in the sheet, or -1 when no action is set; -1 stops advance() and leaves the
   * hitbox unchanged.
   */
  int frameIndex;
  int action;
  int step;
  byte tick;
  /**
   * Set by advance() when the step would pass the action's last step; think() reads it to restart
   * looping actions, and setAction() clears it.
   */
  boolean animDone;
  /**
   * Body box of the current frame as x offset, y offset, width, height in pixels, with x and width
   * negated when flips[0] is set.
   */
  byte[] hitbox;
  int[][] trail;
  boolean canMoveX;
  boolean canMoveY;
  boolean canFire;
  boolean canJump;
  boolean hit;
  /**
   * Shared countdown read by think() as a threshold (action switch below 100 or 200, group spawn
   * below 10) and lowered by knockback and by the gather penalty.
   */
  int timer;
  int cooldown;
  int maxSpeed;
  boolean visible;
  byte frameCount;
  int rest;
  static int mode = 2;
  int wait;
  /**
   * Index of the owning slot in the MainCanvas soldier and icon arrays; -1 means none, and several
   * paths test for it before indexing.
   */
  int ownerIndex;
  /**
   * Step into MainCanvas.circleOffsets for command 8; setLimits() also writes it.
   */
  byte pathIndex;
  /**
   * Pixel bounds for the random wander outside the hideout: beyond a bound the step turns negative
   * on that axis.
   */
  int limitX, limitY;
  /**
   * 0 means idle; runCommand() handles 1 to 7 and 11 (go to a point), 8 (circle), 9 (clear and
   * start the gather) and 10 (gather sequence).
   */
  byte command;
  /**
   * Frame counter for command 10, set to 0 by command 9; -1 until then.
   */
  byte stage;

  /**
   * Leaves kind at 0 and sheet unset, so a sheet must be assigned before any call that reads it,
   * such as setAction() or updateHitbox().
   */
  Actor() {
    this.flips = new boolean[5];
    this.hitbox = new byte[4];
    this.trail = new int[4][2];
    this.canMoveX = true;
    this.canMoveY = true;
    this.canFire = true;
    this.canJump = true;
    this.maxSpeed = 128;
    this.frameCount = 4;
    this.wait = 0;
    this.ownerIndex = -1;
    this.pathIndex = 0;
    this.command = 0;
    this.stage = -1;
  }

  public Actor(int kind) {
    this.flips = new boolean[5];
    this.hitbox = new byte[4];
    this.trail = new int[4][2];
    this.canMoveX = true;
    this.canMoveY = true;
    this.canFire = true;
    this.canJump = true;
    this.maxSpeed = 128;
    this.frameCount = 4;
    this.wait = 0;
    this.ownerIndex = -1;
    this.pathIndex = 0;
    this.command = 0;
    this.stage = -1;
    this.kind = kind;
    this.sheet = MainCanvas.actorData[this.kind];
  }

  /**
   * Same as the kind-only constructor, then replaces the default owner index of -1 with the given
   * one.
   */
  public Actor(int kind, int ownerIndex) {
    this.flips = new boolean[5];
    this.hitbox = new byte[4];
    this.trail = new int[4][2];
    this.canMoveX = true;
    this.canMoveY = true;
    this.canFire = true;
    this.canJump = true;
    this.maxSpeed = 128;
    this.frameCount = 4;
    this.wait = 0;
    this.ownerIndex = -1;
    this.pathIndex = 0;
    this.command = 0;
    this.stage = -1;
    this.kind = kind;
    this.sheet = MainCanvas.actorData[this.kind];
    this.ownerIndex = ownerIndex;
  }

  /**
   * Starts an animation. Passing -1 clears the frame. With keepFrame set, actions 0 and 4 (and 3
   * and 5) may first run a few advance(0) ticks on the old state so that copies do not animate in
   * step. The action's flag bits then load speeds from the sheet.
   */
  void setAction(int newAction, boolean keepFrame) {
    this.animDone = false;
    this.action = newAction;
    // Action -1 means no animation: frameIndex and step become -1, so advance() returns -1 until a
    // real action is set.
    if (this.action == -1) {
      this.frameIndex = -1;
      this.step = -1;
      updateHitbox();
    } else {
      this.step = 0;
      if (keepFrame) {
        if (this.action == 0 || this.action == 4) {
          // Each advance(0) call ticks the old frame and can move step forward before the first
          // frame is looked up below. The loop bound is drawn again on each pass.
          for (int r = 0; r < HudRenderer.randomInRange(0, 4); r++)
            advance(0);
        }
        if (this.action == 3 || this.action == 5) {
          for (int r = 0; r < HudRenderer.randomInRange(0, 3); r++)
            advance(0);
        }
      }
      // Resetting tick after the loop makes the chosen step play its full duration.
      this.tick = 0;
      this.frameIndex = this.sheet.getFirstValue(this.action, this.step);
      updateHitbox();
      if (keepFrame) {
        // Bits 1, 2, 4 and 8 select dx, dy, ddx and ddy from the four extras stored per action.
        // For example, with flags 5 only dx (extras[a*4]) and ddx (extras[a*4+2]) are set, and
        // both are negated when facing is flipped on x.
        byte flagBits = this.sheet.flags[this.action];
        if ((flagBits & 1) != 0) {
          this.dx = this.sheet.extras[this.action * 4 + 0];
          if (this.flips[0])
            this.dx = -this.dx;
        }
        if ((flagBits & 2) != 0) {
          this.dy = this.sheet.extras[this.action * 4 + 1];
          if (this.flips[1])
            this.dy = -this.dy;
        }
        if ((flagBits & 4) != 0) {
          this.ddx = this.sheet.extras[this.action * 4 + 2];
          if (this.flips[0])
            this.ddx = -this.ddx;
        }
        if ((flagBits & 8) != 0) {
          this.ddy = this.sheet.extras[this.action * 4 + 3];
          if (this.flips[1])
            this.ddy = -this.ddy;
        }
      }
    }
  }

  /**
   * Copies the body box of the current frame from the eight offset bytes per frame: bytes 0 to 3
   * are the body and bytes 4 to 7 the attack box. A mirrored sprite gets its x offset and width
   * negated so the box keeps matching the picture.
   */
  byte[] updateHitbox() {
    byte[] arr = this.sheet.offsets;
    // Without a frame or offset data, the previous box values are kept.
    if (this.frameIndex != -1 && arr != null) {
      this.hitbox[1] = arr[this.frameIndex * 8 + 1];
      this.hitbox[3] = arr[this.frameIndex * 8 + 3];
      if (this.flips[0]) {
        this.hitbox[0] = (byte) -arr[this.frameIndex * 8 + 0];
        this.hitbox[2] = (byte) -arr[this.frameIndex * 8 + 2];
      } else {
        this.hitbox[0] = arr[this.frameIndex * 8 + 0];
        this.hitbox[2] = arr[this.frameIndex * 8 + 2];
      }
    }
    return this.hitbox;
  }

  /**
   * Converts the fixed-point position to whole pixels relative to the camera and then ticks the
   * animation once, so animation speed follows the draw rate.
   */
  public void drawAt(int camX, int camY) {
    int screenX = (this.posX >> 8) - camX;
    int sy = (this.posY >> 8) - camY;
    this.sheet.drawFrame(screenX, sy, this.flips[0], this.flips[1], this.frameIndex);
    advance(0);
  }

  /**
   * With ticks 0, counts one tick and moves to the next step only once tick reaches that step's
   * duration from getSecondValue(). A positive ticks value skips that many steps at once. Returns
   * the frame now shown, or -1 when no frame is set or tick is negative.
   */
  int advance(int ticks) {
    if (this.frameIndex < 0)
      return -1;
    if (ticks == 0) {
      if (this.tick < 0)
        return -1;
      this.tick++;
      if (this.tick >= this.sheet.getSecondValue(this.action, this.step)) {
        ticks = 1;
      } else {
        return this.frameIndex;
      }
    }
    this.step += ticks;
    // counts is read as unsigned. Running past the end holds the last step and raises animDone:
    // with 3 steps, step 2 plus 1 becomes 3 and is set back to 2.
    if (this.step >= (this.sheet.counts[this.action] & 0xFF)) {
      this.step--;
      this.animDone = true;
    }
    this.frameIndex = this.sheet.getFirstValue(this.action, this.step);
    updateHitbox();
    this.tick = 0;
    return this.frameIndex;
  }

  /**
   * Turning on the x axis also reverses dx and ddx, so the actor keeps moving the way it faces;
   * the box is rebuilt mirrored.
   */
  void setFlipX(boolean b) {
    if (this.flips[0] == b) {
      return;
    }
    this.flips[0] = b;
    this.dx = -this.dx;
    this.ddx = -this.ddx;
    updateHitbox();
  }

  /**
   * One motion tick: speeds take acceleration, are capped, then think() runs, and only after that
   * does the position move by the speed.
   */
  public void update() {
    if (this.flips[2])
      return;
    if (this.frameIndex == -1) {
      return;
    }
    this.flips[4] = true;
    this.dx += this.ddx;
    this.dy += this.ddy;
    // speed caps (22 pixels reached -> clamp to 21 pixels per tick)
    if (this.dy >= 5632)
      this.dy = 5376;
    if (this.dx >= 5632) {
      this.dx = 5376;
    }
    if (this.dx <= -5632) {
      this.dx = -5376;
    }
    // think() runs before the move, so any position it writes is then shifted by dx and dy as
    // well.
    think();
    this.posX += this.dx;
    this.posY += this.dy;
    // For kind 4, an x move that leaves the pixel x outside 36 to 124 is undone. The y move is
    // kept.
    if (this.kind == 4 && (this.posX >> 8 < 36 || this.posX >> 8 > 124))
      this.posX -= this.dx;
  }

  /**
   * Per-kind behaviour, called from update() each tick. In game state 3, kinds 6, 4, 0 and 1 only
   * loop their animation. Kind 2 spawns copies, wanders or follows commands, and kind 1 drains
   * player energy and pushes overlapping soldiers and enemies aside.
   */
  void think() {
    if (MainCanvas.gameState == 3 && (
        this.kind == 6 || this.kind == 4 || this.kind == 0 || this.kind == 1)) {
      if (this.animDone)
        setAction(this.action, false);
      return;
    }
    if (this.kind == 3 &&
        this.animDone)
      this.wait = 0;
    if (this.kind == 2) {
      // In action 0, switches to action 4 (and the owner's icon to action 5) once wait is below
      // 100, or below 200 in the hideout.
      if (this.action == 0) {
        if ((MainCanvas.inHideout && this.wait < 200) || (!MainCanvas.inHideout &&
            this.wait < 100)) {
          setAction(4, true);
          MainCanvas.soldierIcons[this.ownerIndex].setAction(5, true);
        }
        // On frame counter 0 or 60, after a coin draw, puts one new kind-2 actor in the first free
        // enemy slot, 8 pixels below this one. In the hideout this happens only while command is
        // below 9.
        if ((MainCanvas.frameCounter == 0 || MainCanvas.frameCounter == 60) && (!MainCanvas.inHideout ||
            (MainCanvas.inHideout && this.command < 9)) &&
            HudRenderer.randomInRange(0, 1) == 0)
          for (int k = 0; k < MainCanvas.maxEnemies; k++) {
            if (MainCanvas.enemies[k] == null) {
              MainCanvas.enemies[k] = new Actor(2, this.ownerIndex);
              MainCanvas.enemies[k].setAction(4, false);
              MainCanvas.enemies[k].setPosition(this.posX >> 8, (this.posY >> 8) + 8);
              if (MainCanvas.inHideout) {
                MainCanvas.enemies[k].wait = 60;
                break;
              }
              MainCanvas.enemies[k].wait = 50;
              break;
            }
          }
        if (!MainCanvas.inHideout) {
          int dirX = 1;
          int dirY = 1;
          // Steps lean toward the limit point: an actor at x 80 with limitX 60 gets dirX -1, so
          // each tick it moves left by a random amount from randomInRange(0, 2).
          if (this.posX >> 8 > this.limitX)
            dirX = -1;
          if (this.posY >> 8 > this.limitY)
            dirY = -1;
          byte stepX = (byte) (dirX * HudRenderer.randomInRange(0, 2));
          byte stepY = (byte) (dirY * HudRenderer.randomInRange(0, 2));
          // The addition binds before the shift, so this drops the fractional bits. For example, x
          // = 2600 (10 pixels plus 40/256) with stepX = 2 becomes 12 << 8 = 3072.
          this.posX = (this.posX >> 8) + stepX << 8;
          this.posY = (this.posY >> 8) + stepY << 8;
          // The owner's soldier icon is shifted by the same whole-pixel steps so it stays beside
          // this actor.
          if (this.ownerIndex != -1 && MainCanvas.soldierIcons[this.ownerIndex] != null) {
            MainCanvas.soldierIcons[this.ownerIndex].posX = (MainCanvas.soldierIcons[this.ownerIndex].posX >> 8) + stepX << 8;
            MainCanvas.soldierIcons[this.ownerIndex].posY = (MainCanvas.soldierIcons[this.ownerIndex].posY >> 8) + stepY << 8;
          }
        } else {
          // While the frame counter is negative, each of owners 0, 1 and 2 runs a fixed drift,
          // with extra upward motion once the counter is above -10. After that, runCommand() moves
          // it.
          if (MainCanvas.frameCounter < 0) {
            if (this.ownerIndex == 0) {
              this.posX = (this.posX >> 8) + 2 << 8;
              if (MainCanvas.frameCounter > -10)
                this.posY = (this.posY >> 8) - 2 << 8;
            }
            if (this.ownerIndex == 1) {
              this.posX = (this.posX >> 8) - 2 << 8;
              if (MainCanvas.frameCounter > -10)
                this.posY = (this.posY >> 8) - 2 << 8;
            }
            if (this.ownerIndex == 2) {
              this.posY = (this.posY >> 8) - 1 << 8;
              if (MainCanvas.frameCounter > -10)
                this.posY = (this.posY >> 8) - 1 << 8;
            }
          } else {
            runCommand();
          }
          // In the hideout the icon is pinned to this actor with a 10 pixel downward offset.
          MainCanvas.soldierIcons[this.ownerIndex].posX = this.posX;
          MainCanvas.soldierIcons[this.ownerIndex].posY = (this.posY >> 8) + 10 << 8;
        }
      }
      if (this.action == 4) {
        // Once wait drops below 10, an owned actor splits into three new ones, but in the hideout
        // only while its soldier is in action 4.
        if (this.wait < 10 && this.ownerIndex != -1) {
          int spawn = 0;
          if (!MainCanvas.inHideout) {
            spawn = 1;
          } else if (this.ownerIndex < 10 && MainCanvas.soldierIcons[this.ownerIndex] != null) {
            if (MainCanvas.soldiers[this.ownerIndex].action == 4)
              spawn = 1;
          }
          if (spawn != 0) {
            byte remaining = 3;
            // One draw for the whole group, so the side followers take the opposite side.
            int side = HudRenderer.randomInRange(0, 1);
            // Clearing wait here stops this actor from spawning again on the next tick.
            this.wait = 0;
            for (int k1 = 0; k1 < MainCanvas.maxEnemies; k1++) {
              if (MainCanvas.enemies[k1] == null) {
                if (MainCanvas.inHideout) {
                  MainCanvas.enemies[k1] = new Actor(2, this.ownerIndex);
                } else {
                  MainCanvas.enemies[k1] = new Actor(2);
                }
                MainCanvas.enemies[k1].setAction(4, false);
                MainCanvas.enemies[k1].setWait(60);
                // Side 0 puts the first new actor 30 pixels above and the other two 24 pixels left
                // and right, 18 below. Side 1 mirrors this vertically. Filling stops after three
                // or when the enemy slots run out.
                if (side == 0) {
                  if (remaining == 3) {
                    MainCanvas.enemies[k1].setPosition(this.posX >> 8, (this.posY >> 8) - 30);
                  } else if (remaining == 2) {
                    MainCanvas.enemies[k1].setPosition((this.posX >> 8) - 24, (this.posY >> 8) + 18);
                  } else if (remaining == 1) {
                    MainCanvas.enemies[k1].setPosition((this.posX >> 8) + 24, (this.posY >> 8) + 18);
                  }
                } else if (remaining == 3) {
                  MainCanvas.enemies[k1].setPosition(this.posX >> 8, (this.posY >> 8) + 30);
                } else if (remaining == 2) {
                  MainCanvas.enemies[k1].setPosition((this.posX >> 8) - 24, (this.posY >> 8) - 18);
                } else if (remaining == 1) {
                  MainCanvas.enemies[k1].setPosition((this.posX >> 8) + 24, (this.posY >> 8) - 18);
                }
                if (--remaining == 0)
                  return;
              }
            }
            return;
          }
        }
        int commanded = 0;
        // A commanded actor in the hideout follows runCommand() instead of wandering, and its icon
        // stays 5 pixels below it.
        if (MainCanvas.inHideout && MainCanvas.soldiers[this.ownerIndex] != null &&
            this.wait > 0 && MainCanvas.soldiers[this.ownerIndex].action == 4) {
          runCommand();
          MainCanvas.soldierIcons[this.ownerIndex].posX = this.posX;
          MainCanvas.soldierIcons[this.ownerIndex].posY = (this.posY >> 8) + 5 << 8;
          commanded = 1;
        }
        // Otherwise it takes random steps of 0 or 1 pixel toward the player, or toward monster
        // activeFollower - 1. Each axis is also skipped on a separate coin draw.
        if (commanded == 0 && MainCanvas.player.action < 8) {
          int dirX = 1;
          int dirY = 1;
          if (MainCanvas.activeFollower == 0) {
            if (this.posX > MainCanvas.player.posX)
              dirX = -1;
            if (this.posY > MainCanvas.player.posY)
              dirY = -1;
          } else {
            if (this.posX > MainCanvas.monsters[MainCanvas.activeFollower - 1].posX)
              dirX = -1;
            if (this.posY > MainCanvas.monsters[MainCanvas.activeFollower - 1].posY)
              dirY = -1;
          }
          byte stepX = (byte) (dirX * HudRenderer.randomInRange(0, 1));
          if (HudRenderer.randomInRange(0, 1) == 0)
            stepX = 0;
          byte stepY = (byte) (dirY * HudRenderer.randomInRange(0, 1));
          if (HudRenderer.randomInRange(0, 1) == 0)
            stepY = 0;
          this.posX = (this.posX >> 8) + stepX << 8;
          this.posY = (this.posY >> 8) + stepY << 8;
          if (this.ownerIndex != -1) {
            if (MainCanvas.enemyIcons[this.ownerIndex] != null) {
              MainCanvas.enemyIcons[this.ownerIndex].posX = this.posX;
              MainCanvas.enemyIcons[this.ownerIndex].posY = (this.posY >> 8) + 5 << 8;
            }
            if (this.ownerIndex < MainCanvas.maxSoldiers && MainCanvas.soldierIcons[this.ownerIndex] != null &&
                MainCanvas.soldiers[this.ownerIndex].action == 4) {
              MainCanvas.soldierIcons[this.ownerIndex].posX = this.posX;
              MainCanvas.soldierIcons[this.ownerIndex].posY = (this.posY >> 8) + 5 << 8;
            }
          }
        }
      }
      // Replaying the same action makes kind-2 animations loop.
      if (this.animDone)
        setAction(this.action, false);
    }
    if (this.kind == 1) {
      // Dividing by 4 and then by 2 is zero for actions 0 to 7, so those drain 1 energy per tick
      // and higher actions drain 2.
      if (this.action / 4 / 2 == 0) {
        MainCanvas.player.energy--;
      } else {
        MainCanvas.player.energy -= 2;
      }
      if (this.animDone)
        setAction(this.action, false);
      // Each overlapping soldier is pushed out along the current action's direction. Actions 0 and
      // 1 use 12 pixels, 2 and 3 use 23, 4 to 7 push vertically, and stronger pushes also cut wait
      // by 4 instead of 2.
      for (int k = 0; k < MainCanvas.maxSoldiers; k++) {
        if (MainCanvas.soldiers[k] != null && isHitBy(MainCanvas.soldiers[k]) &&
            (!MainCanvas.inHideout || (MainCanvas.inHideout && MainCanvas.soldiers[k].action ==
            4))) {
          int pushX = 0;
          int pushY = 0;
          if (this.action == 1) {
            pushX = -12;
            MainCanvas.soldiers[k].wait -= 2;
          } else if (this.action == 0) {
            pushX = 12;
            MainCanvas.soldiers[k].wait -= 2;
          } else if (this.action == 3) {
            pushX = -23;
            MainCanvas.soldiers[k].wait -= 4;
          } else if (this.action == 2) {
            pushX = 23;
            MainCanvas.soldiers[k].wait -= 4;
          } else if (this.action == 5) {
            pushY = -18;
            MainCanvas.soldiers[k].wait -= 2;
          } else if (this.action == 4) {
            pushY = 10;
            MainCanvas.soldiers[k].wait -= 2;
          } else if (this.action == 7) {
            pushY = -21;
            MainCanvas.soldiers[k].wait -= 4;
          } else if (this.action == 6) {
            pushY = 13;
            MainCanvas.soldiers[k].wait -= 4;
          }
          // The landing spot adds a random jitter from randomInRange(-2, 2) to the push distance.
          int landX = pushX + HudRenderer.randomInRange(-2, 2);
          int landY = pushY + HudRenderer.randomInRange(-2, 2);
          // Only soldiers still inside the push distance are moved. With pushX 12 and this actor
          // at x 50, a soldier at 55 is below 62, so it moves to 62 plus the jitter. A soldier at
          // 70 stays.
          if ((pushX > 0 && MainCanvas.soldiers[k].posX >> 8 < (this.posX >> 8) + pushX) || (pushX < 0 && MainCanvas.soldiers[k].posX >> 8 > (this.posX >>
              8) + pushX)) {
            MainCanvas.soldiers[k].posX = (this.posX >> 8) + landX << 8;
            if (MainCanvas.soldierIcons[k] != null)
              MainCanvas.soldierIcons[k].posX = (this.posX >> 8) + landX << 8;
          }
          if ((pushY > 0 && MainCanvas.soldiers[k].posY >> 8 < (this.posY >> 8) + pushY) || (pushY < 0 && MainCanvas.soldiers[k].posY >> 8 > (this.posY >>
              8) + pushY)) {
            MainCanvas.soldiers[k].posY = (this.posY >> 8) + landY << 8;
            // The soldier icon sits 8 pixels below its soldier on y, and enemy icons sit 5 below.
            if (MainCanvas.soldierIcons[k] != null)
              MainCanvas.soldierIcons[k].posY = (this.posY >> 8) + landY + 8 << 8;
          }
        }
      }
      // Enemies get the same treatment with longer pushes, such as 15 and 28 pixels on x.
      for (int k = 0; k < MainCanvas.maxEnemies; k++) {
        if (MainCanvas.enemies[k] != null && isHitBy(MainCanvas.enemies[k])) {
          int pushX = 0;
          int pushY = 0;
          if (this.action == 1) {
            pushX = -15;
            MainCanvas.enemies[k].wait -= 2;
          } else if (this.action == 0) {
            pushX = 15;
            MainCanvas.enemies[k].wait -= 2;
          } else if (this.action == 3) {
            pushX = -28;
            MainCanvas.enemies[k].wait -= 4;
          } else if (this.action == 2) {
            pushX = 28;
            MainCanvas.enemies[k].wait -= 4;
          } else if (this.action == 5) {
            pushY = -22;
            MainCanvas.enemies[k].wait -= 2;
          } else if (this.action == 4) {
            pushY = 13;
            MainCanvas.enemies[k].wait -= 2;
          } else if (this.action == 7) {
            pushY = -26;
            MainCanvas.enemies[k].wait -= 4;
          } else if (this.action == 6) {
            pushY = 17;
            MainCanvas.enemies[k].wait -= 4;
          }
          int landX = pushX + HudRenderer.randomInRange(-2, 2);
          int landY = pushY + HudRenderer.randomInRange(-2, 2);
          if ((pushX > 0 && MainCanvas.enemies[k].posX >> 8 < (this.posX >> 8) + pushX) || (pushX < 0 && MainCanvas.enemies[k].posX >> 8 > (this.posX >>
              8) + pushX)) {
            MainCanvas.enemies[k].posX = (this.posX >> 8) + landX << 8;
            if (MainCanvas.enemyIcons[k] != null)
              MainCanvas.enemyIcons[k].posX = (this.posX >> 8) + landX << 8;
          }
          if ((pushY > 0 && MainCanvas.enemies[k].posY >> 8 < (this.posY >> 8) + pushY) || (pushY < 0 && MainCanvas.enemies[k].posY >> 8 > (this.posY >>
              8) + pushY)) {
            MainCanvas.enemies[k].posY = (this.posY >> 8) + landY << 8;
            if (MainCanvas.enemyIcons[k] != null)
              MainCanvas.enemyIcons[k].posY = (this.posY >> 8) + landY + 5 << 8;
          }
        }
      }
    }
  }

  /**
   * Turns the stored offset and size into edges in the order left, top, right, bottom. Take a box
   * at x -4 with width 8: unflipped it gives left -4 and right 4. Flipped, it is stored as 4 and
   * -8, and the first branch again gives -4 and 4. Sums are cut to a byte.
   */
  byte[] getHitbox() {
    if (this.hitbox == null)
      updateHitbox();
    byte[] arr = new byte[4];
    arr[1] = this.hitbox[1];
    arr[3] = (byte) (this.hitbox[3] + this.hitbox[1]);
    if (this.flips[0]) {
      arr[0] = (byte) (this.hitbox[0] + this.hitbox[2]);
      arr[2] = this.hitbox[0];
    } else {
      arr[0] = this.hitbox[0];
      arr[2] = (byte) (this.hitbox[0] + this.hitbox[2]);
    }
    return arr;
  }

  /**
   * Builds the attack box from bytes 4 to 7 of the frame's offsets as left, top, right, bottom
   * edges, mirrored when flips[0] is set. With no frame it stays all zeros, which overlaps()
   * treats as empty.
   */
  byte[] getAttackBox() {
    byte[] arr = this.sheet.offsets;
    byte[] result = new byte[4];
    if (this.frameIndex != -1 && arr != null) {
      result[1] = arr[this.frameIndex * 8 + 4 + 1];
      result[3] = (byte) (arr[this.frameIndex * 8 + 4 + 1] + arr[this.frameIndex * 8 + 4 + 3]);
      if (this.flips[0]) {
        result[0] = (byte) -(arr[this.frameIndex * 8 + 4 + 0] + arr[this.frameIndex * 8 + 4 + 2]);
        result[2] = (byte) -arr[this.frameIndex * 8 + 4 + 0];
      } else {
        result[0] = arr[this.frameIndex * 8 + 4 + 0];
        result[2] = (byte) (arr[this.frameIndex * 8 + 4 + 0] + arr[this.frameIndex * 8 + 4 + 2]);
      }
    }
    return result;
  }

  /**
   * True when b's attack box, placed at b's position, overlaps this actor's body box.
   */
  boolean attacks(Actor b) {
    return overlaps(b.posX, b.posY, b.getAttackBox());
  }

  /**
   * True when b's body box overlaps this actor's body box. kind 1 uses it to find soldiers and
   * enemies to push.
   */
  boolean isHitBy(Actor b) {
    return overlaps(b.posX, b.posY, b.getHitbox());
  }

  /**
   * Tests a box at pixel position (bx, by) against this body box, both as edge arrays. Touching
   * edges count as overlap. A box with equal left and right edges never hits.
   */
  boolean overlaps(int bx, int by, byte[] box) {
    if (box[0] == box[2])
      return false;
    byte[] myBox = getHitbox();
    // The offset is worked out in fixed point and then shifted, giving b's position relative to
    // this actor in whole pixels.
    int dx = bx - this.posX >> 8;
    int dy = by - this.posY >> 8;
    // For example, with b 10 pixels to the right, box left -4 and my right edge 5, 10 - 4 = 6 is
    // past 5, so there is no hit.
    if (dx + box[0] > myBox[2] || dy + box[1] > myBox[3])
      return false;
    if (dx + box[2] < myBox[0] || dy + box[3] < myBox[1])
      return false;
    return true;
  }

  /**
   * Pixel distance to the other actor, positive when it lies to the right.
   */
  int dxTo(Actor other) {
    return other.posX - this.posX >> 8;
  }

  int dyTo(Actor other) {
    return other.posY - this.posY >> 8;
  }

  /**
   * Takes whole pixels and stores them with zero fractional bits.
   */
  void setPosition(int px, int py) {
    this.posX = px << 8;
    this.posY = py << 8;
  }

  /**
   * Stores y one pixel above the given value.
   */
  public void setV(int pos) {
    this.posY = pos - 1 << 8;
  }

  public int getX() {
    return this.posX >> 8;
  }

  public int getV() {
    return this.posY >> 8;
  }

  public void setWait(int newWait) {
    this.wait = newWait;
  }

  /**
   * Sets the wander bounds used outside the hideout. index is cut to a byte.
   */
  public void setLimits(int lx, int ly, int index) {
    this.limitX = lx;
    this.limitY = ly;
    this.pathIndex = (byte) index;
  }

  /**
   * True when b's body box overlaps either this actor's body box or its attack box, using the same
   * edge tests as overlaps().
   */
  boolean collidesWith(Actor b) {
    byte[] box = b.getHitbox();
    boolean hitsBody = true;
    boolean hitsAttackBox = true;
    int bx = b.posX;
    int by = b.posY;
    if (box[0] == box[2])
      return false;
    byte[] myBox = getHitbox();
    byte[] myAtk = getAttackBox();
    int dx = bx - this.posX >> 8;
    int dy = by - this.posY >> 8;
    if (dx + box[0] > myBox[2] || dy + box[1] > myBox[3])
      hitsBody = false;
    if (dx + box[2] < myBox[0] || dy + box[3] < myBox[1])
      hitsBody = false;
    if (dx + box[0] > myAtk[2] || dy + box[1] > myAtk[3])
      hitsAttackBox = false;
    if (dx + box[2] < myAtk[0] || dy + box[3] < myAtk[1])
      hitsAttackBox = false;
    return hitsBody || hitsAttackBox;
  }

  /**
   * Carries out the current command for one tick. Movement commands take whole-pixel steps and
   * drop the fractional bits. Command 9 sets command 10 and stage 0, and command 10 then runs in
   * the same call.
   */
  public void runCommand() {
    if (this.command == 8) {
      // pathIndex wraps at 12, so circleOffsets rows 0 to 11 are used in turn.
      if (this.pathIndex == 12)
        this.pathIndex = 0;
      this.posX = (this.posX >> 8) + MainCanvas.circleOffsets[this.pathIndex][0] << 8;
      this.posY = (this.posY >> 8) + MainCanvas.circleOffsets[this.pathIndex][1] << 8;
      this.pathIndex++;
    }
    // Commands 1 to 7 head for a target point stored per owner, and command 11 heads for the
    // player. The command clears once the actor reaches the point.
    if ((this.command >= 1 && this.command <= 7) || this.command == 11) {
      int tx = 0;
      int ty = 0;
      if (this.command == 11) {
        tx = MainCanvas.player.posX >> 8;
        ty = MainCanvas.player.posY >> 8;
      } else {
        tx = MainCanvas.commandTargets[this.command - 1][2 * this.ownerIndex];
        ty = MainCanvas.commandTargets[this.command - 1][2 * this.ownerIndex + 1];
      }
      // Moves up to 4 pixels per axis and snaps once within reach. From x 10 toward 3: 10 is not
      // below 7, so x becomes 6; then 6 is below 7, so it snaps to 3.
      if (this.posX >> 8 > tx) {
        if (this.posX >> 8 < tx + 4) {
          this.posX = tx << 8;
        } else {
          this.posX = (this.posX >> 8) - 4 << 8;
        }
      } else if (this.posX >> 8 < tx) {
        if (this.posX >> 8 > tx - 4) {
          this.posX = tx << 8;
        } else {
          this.posX = (this.posX >> 8) + 4 << 8;
        }
      }
      if (this.posY >> 8 > ty) {
        if (this.posY >> 8 < ty + 4) {
          this.posY = ty << 8;
        } else {
          this.posY = (this.posY >> 8) - 4 << 8;
        }
      } else if (this.posY >> 8 < ty) {
        if (this.posY >> 8 > ty - 4) {
          this.posY = ty << 8;
        } else {
          this.posY = (this.posY >> 8) + 4 << 8;
        }
      }
      // The command clears only when both axes match exactly, which the snapping ensures.
      if (this.posX == tx << 8 && this.posY == ty << 8)
        this.command = 0;
    }
    // Removes every enemy, then adds one kind-3 actor 8 pixels below this one in the first free
    // debris slot. The command moves to 10 only when a slot was free.
    if (this.command == 9) {
      for (int k = 0; k < MainCanvas.maxEnemies; k++)
        MainCanvas.enemies[k] = null;
      for (int k = 0; k < MainCanvas.maxEffects; k++) {
        if (MainCanvas.debris[k] == null) {
          MainCanvas.debris[k] = new Actor(3);
          MainCanvas.debris[k].setAction(0, false);
          MainCanvas.debris[k].setPosition(this.posX >> 8, (this.posY >> 8) + 8);
          MainCanvas.debris[k].setWait(100);
          this.command = 10;
          this.stage = 0;
          break;
        }
      }
    }
    if (this.command == 10) {
      // At stage 12, spawns a line of enemies for this owner. Owner 0 counts b down from 20 to 14
      // (7 enemies, x 25, y 15 to 111), owner 1 from 13 to 8 (6, y 107), and owner 2 from 7 to 1
      // (7, x 131). Each loop stops when b reaches 13, 7 or 0.
      if (this.stage == 12) {
        byte b = 0;
        if (this.ownerIndex == 0) {
          b = 20;
        } else if (this.ownerIndex == 1) {
          b = 13;
        } else if (this.ownerIndex == 2) {
          b = 7;
        }
        for (int k = 0; k < MainCanvas.maxEnemies; k++) {
          if (MainCanvas.enemies[k] == null) {
            MainCanvas.enemies[k] = new Actor(2, this.ownerIndex);
            MainCanvas.enemies[k].setAction(4, true);
            if (b >= 14) {
              MainCanvas.enemies[k].setPosition(25, 16 * (20 - b) + 15);
            } else if (b >= 8 && b < 14) {
              MainCanvas.enemies[k].setPosition(31 + 16 * (13 - b) + 15, 107);
            } else if (b < 8) {
              MainCanvas.enemies[k].setPosition(131, 16 * (7 - b) + 15);
            }
            MainCanvas.enemies[k].setWait(50 + this.ownerIndex * 30);
            if (--b == 0)
              break;
            if (b == 13)
              break;
            if (b == 7)
              break;
          }
        }
      }
      // From stage 100 on, stage stops rising and each owned enemy is pulled up to 3 pixels per
      // axis toward this actor, snapping once close.
      if (this.stage >= 100) {
        for (int k = 0; k < MainCanvas.maxEnemies; k++) {
          if (MainCanvas.enemies[k] != null && MainCanvas.enemies[k].ownerIndex == this.ownerIndex) {
            if (MainCanvas.enemies[k].posX > this.posX) {
              if (MainCanvas.enemies[k].posX >> 8 < (this.posX >> 8) + 3) {
                MainCanvas.enemies[k].posX = this.posX;
              } else {
                MainCanvas.enemies[k].posX = (MainCanvas.enemies[k].posX >> 8) - 3 << 8;
              }
            } else if (MainCanvas.enemies[k].posX < this.posX) {
              if (MainCanvas.enemies[k].posX >> 8 > (this.posX >> 8) - 3) {
                MainCanvas.enemies[k].posX = this.posX;
              } else {
                MainCanvas.enemies[k].posX = (MainCanvas.enemies[k].posX >> 8) + 3 << 8;
              }
            }
            if (MainCanvas.enemies[k].posY > this.posY) {
              if (MainCanvas.enemies[k].posY >> 8 < (this.posY >> 8) + 3) {
                MainCanvas.enemies[k].posY = this.posY;
              } else {
                MainCanvas.enemies[k].posY = (MainCanvas.enemies[k].posY >> 8) - 3 << 8;
              }
            } else if (MainCanvas.enemies[k].posY < this.posY) {
              if (MainCanvas.enemies[k].posY >> 8 > (this.posY >> 8) - 3) {
                MainCanvas.enemies[k].posY = this.posY;
              } else {
                MainCanvas.enemies[k].posY = (MainCanvas.enemies[k].posY >> 8) + 3 << 8;
              }
            }
          }
        }
        // The gather ends only when every owned enemy sits on this actor's exact fixed-point
        // position.
        boolean allGathered = true;
        for (int k = 0; k < MainCanvas.maxEnemies; k++) {
          if (MainCanvas.enemies[k] != null &&
              MainCanvas.enemies[k].ownerIndex == this.ownerIndex) {
            if (MainCanvas.enemies[k].posX != this.posX || MainCanvas.enemies[k].posY != this.posY) {
              allGathered = false;
              break;
            }
          }
        }
        // Gathered enemies are removed and the command cleared. wait drops by 5 for each enemy
        // short of the full line: owner 1 is measured against 6, others against 7, so 5 of 7
        // gathered costs 10.
        if (allGathered) {
          int gathered = 0;
          for (int k = 0; k < MainCanvas.maxEnemies; k++) {
            if (MainCanvas.enemies[k] != null &&
                MainCanvas.enemies[k].ownerIndex == this.ownerIndex) {
              gathered++;
              MainCanvas.enemies[k] = null;
            }
          }
          this.command = 0;
          if (this.ownerIndex == 0 || this.ownerIndex == 2) {
            this.wait -= (7 - gathered) * 5;
          } else if (this.ownerIndex == 1) {
            this.wait -= (6 - gathered) * 5;
          }
        }
        return;
      }
      // Stage counts calls, so spawning waits 12 ticks and gathering starts on the 100th.
      this.stage++;
    }
  }
}
