/*
 * Keeps a fixed set of map units in parallel per-index arrays. load reads them from a stream,
 * handleEvent passes each unit's five trigger bytes to isTriggered and activates the kind-1 units
 * it accepts, and update, render and applyHit then act only on kind-2 units. Each tick a unit
 * targets the player or the alarm; when the target is near it moves through timed mode 1 into mode
 * 2, where it fires, and when the target leaves it moves through mode 3 back to mode 4. A hit that
 * drains health starts a countdown ending in an effect, a removal event and the release of bound
 * entries in linkedPool.
 */
package App;

import java.io.DataInputStream;

public final class UnitManager extends Actor {
   private GameWorld screen;
   int[] tileXs;
   int[] tileYs;
   private byte[] kinds;
   byte[] animFrames;
   byte[] unitStates;
   private byte[] stepTimers;
   byte[] moveModes;
   private byte[] modeTimers;
   private byte[] retryTimers;
   private byte[] healths;
   private byte[] healthLevels;
   private int[] targetX;
   private int[] targetY;
   private int fieldOffsetX;
   private int fieldOffsetY;
   Soldier linkedPool;

   /**
    * The tail image sets width and height, which getPixelX and getPixelY use for the centre, and
    * the field offsets place the health pips half a tail width right and one pipe cell height up.
    */
   public UnitManager(GameWorld screen) {
      super(screen);
      this.screen = screen;
      this.typeId = 4;
      this.priorityA = 1;
      this.fieldOffsetY = screen.game.pipeCellHeight;
      this.fieldOffsetX = screen.game.tailWidth / 2;
      this.width = screen.game.tailWidth;
      this.height = screen.game.tailHeight;
   }

   /**
    * Builds the per-unit arrays only when super.load succeeds with a positive count. xs, ys and
    * status are the same arrays as tileXs, tileYs and kinds, so base-class code sees every
    * position or kind change made here. Each unit's record is eight bytes: unsigned tile x, tile y
    * and animFrames, then five trigger bytes stored in triggers at index times 5.
    */
   public final boolean load(DataInputStream stream) {
      this.linkedPool = null;
      boolean ok = super.load(stream);
      if (ok && this.count > 0) {
         this.xs = this.tileXs = new int[this.count];
         this.ys = this.tileYs = new int[this.count];
         this.status = this.kinds = new byte[this.count];
         this.triggers = new byte[this.count * 5];
         this.animFrames = new byte[this.count];
         this.unitStates = new byte[this.count];
         this.stepTimers = new byte[this.count];
         this.moveModes = new byte[this.count];
         this.modeTimers = new byte[this.count];
         this.retryTimers = new byte[this.count];
         this.targetX = new int[this.count];
         this.targetY = new int[this.count];
         this.healths = new byte[this.count];
         this.healthLevels = new byte[this.count];
         int index = 0;
         int dataIndex = 0;

         try {
            for(; index < this.count; ++index) {
               this.tileXs[index] = stream.readUnsignedByte();
               this.tileYs[index] = stream.readUnsignedByte();
               this.targetX[index] = -1;
               this.targetY[index] = -1;
               this.animFrames[index] = (byte)stream.readUnsignedByte();
               this.unitStates[index] = 0;
               this.stepTimers[index] = GameCanvas.instance.glowSize;
               this.moveModes[index] = 4;
               this.modeTimers[index] = 0;
               this.retryTimers[index] = 0;
               this.healths[index] = GameCanvas.instance.fadeRate;
               // Health starts at fadeRate, so with a positive fadeRate the level is 0; applyHit
               // uses the same thresholds, e.g. fadeRate 30 gives level 2 below 10 and level 1
               // below 20.
               if (this.healths[index] < GameCanvas.instance.fadeRate / 3) {
                  this.healthLevels[index] = 2;
               } else if (this.healths[index] < GameCanvas.instance.fadeRate * 2 / 3) {
                  this.healthLevels[index] = 1;
               } else {
                  this.healthLevels[index] = 0;
               }

               this.kinds[index] = 1;

               for(int k = 0; k < 5; ++k) {
                  this.triggers[dataIndex++] = stream.readByte();
               }
            }
         } catch (Exception ex) {
            // A failed read makes load return false, with the units not yet read left at their
            // zero defaults.
            ok = false;
         }
      }

      return ok;
   }

   /**
    * Drops the per-unit arrays this class adds; tileXs, tileYs, kinds and triggers are not cleared
    * here.
    */
   public final void reset() {
      super.reset();
      this.animFrames = null;
      this.unitStates = null;
      this.stepTimers = null;
      this.modeTimers = null;
      this.moveModes = null;
      this.retryTimers = null;
      this.targetX = null;
      this.targetY = null;
      this.healths = null;
      this.healthLevels = null;
   }

   /**
    * dataIndex moves 5 per unit, so it points at unit i's trigger block; units not of kind 1 are
    * skipped even when the event matches.
    */
   public final void handleEvent(byte[] event) {
      int dataIndex = 0;
      int i = 0;

      while(i < this.count) {
         if (this.kinds[i] == 1 && this.isTriggered(event, dataIndex)) {
            this.activate(i);
         }

         ++i;
         dataIndex += 5;
      }

   }

   public final void activate(int index) {
      super.activate(index);
      // A negative tile index means the position maps to no cell, so spriteType is left unchanged.
      int tile = this.screen.tileIndex(this.tileXs[index], this.tileYs[index], -1);
      if (tile >= 0) {
         GameCanvas.spriteType[tile] = this.cellCode(index);
      }

   }

   public final boolean isAlive(int index) {
      if (index >= 0 && index < this.count) {
         // Only an in-range kind-2 unit counts, and only outside state 3, the countdown, and state
         // 4, removal.
         return this.unitStates[index] != 3 && this.unitStates[index] != 4 && this.kinds[index] == 2;
      } else {
         return false;
      }
   }

   /**
    * Counts every unit except kind-2 units in state 4, so units not yet triggered count too; e.g.
    * kinds 1, 2, 2 with states 0, 4, 0 give 2.
    */
   public final int countActive() {
      int count = 0;

      for(int i = 0; i < this.count; ++i) {
         if (this.kinds[i] != 2 || this.unitStates[i] != 4) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Pixel centre is tile times 24, plus 2, plus half the width, kept to 16 bits; e.g. tile 5 and
    * width 20 give 132. Out of range or not kind 2 gives -1.
    */
   public final int getPixelX(int index) {
      return index >= 0 && index < this.count && this.kinds[index] == 2 ? (this.tileXs[index] * 24 + 2 + (this.width >> 1) & 65535) : -1;
   }

   public final int getPixelY(int index) {
      return index >= 0 && index < this.count && this.kinds[index] == 2 ? (this.tileYs[index] * 24 + 2 + (this.height >> 1) & 65535) : -1;
   }

   /**
    * The 15-tick timer restarts only when the mode changes, so calling this every tick with the
    * same mode does not keep a transition running.
    */
   public final void setMode(int index, byte mode) {
      if (this.moveModes[index] != mode) {
         this.moveModes[index] = mode;
         this.modeTimers[index] = 15;
      }

   }

   public final void update() {
      for(int i = 0; i < this.count; ++i) {
         // While freezeTimer is positive no unit ticks, so reloads, mode transitions and the death
         // countdown all pause.
         if (this.screen.freezeTimer <= 0 && this.kinds[i] == 2) {
            if (this.retryTimers[i] > 0) {
               --this.retryTimers[i];
            }

            // Modes 1 and 3 are transitions that run out on their timer before the unit acts again.
            if (this.moveModes[i] != 3 && this.moveModes[i] != 1) {
               if (this.unitStates[i] == 0) {
                  int index = i;
                  UnitManager self = this;
                  // Targeting runs only when the step timer expires, and the timer is re-rolled to
                  // between 1 and glowSize at the end of the block unless it waits for the reload.
                  if (--this.stepTimers[i] <= 0) {
                     // A hidden player gets the largest int as its distance, so only an alarm can
                     // be chosen then.
                     int bestDistance = GameWorld.distanceSquared(this.tileXs[index], this.tileYs[index], this.screen.player.tileX, this.screen.player.tileY);
                     if (self.screen.player.hidden != 0) {
                        bestDistance = 2147483647;
                     }

                     int targetXValue = self.screen.player.tileX;
                     int targetYValue = self.screen.player.tileY;
                     int distance;
                     // The alarm is taken only when its distance is strictly below the player's.
                     if (UnitManager.alarm != null && (distance = GameWorld.distanceSquared(self.tileXs[index], self.tileYs[index], UnitManager.alarm.tileX, UnitManager.alarm.tileY)) < bestDistance) {
                        bestDistance = distance;
                        targetXValue = UnitManager.alarm.tileX;
                        targetYValue = UnitManager.alarm.tileY;
                     }

                     // Modes here are 2 or 4: within blockSize a mode-4 unit starts toward mode 2
                     // through mode 1 and only a mode-2 unit fires, and out of range a mode-2 unit
                     // starts toward mode 4 through mode 3.
                     if (bestDistance <= GameCanvas.instance.blockSize) {
                        if (self.moveModes[index] == 2) {
                           if (self.retryTimers[index] <= 0) {
                              // After a shot retryTimers holds pulseRate, so the unit cannot fire
                              // again until update counts it back to 0.
                              self.screen.spawnProjectile(self.tileXs[index], self.tileYs[index], targetXValue, targetYValue);
                              self.retryTimers[index] = GameCanvas.instance.pulseRate;
                           } else {
                              // The unit waits until the reload ends.
                              self.stepTimers[index] = self.retryTimers[index];
                           }
                        } else {
                           self.setMode(index, (byte)1);
                        }
                     } else if (self.moveModes[index] == 2) {
                        self.setMode(index, (byte)3);
                     }

                     if (self.stepTimers[index] <= 0) {
                        self.stepTimers[index] = (byte)(1 + self.screen.game.randomInt(GameCanvas.instance.glowSize));
                     }
                  }
               }
            } else if (--this.modeTimers[i] <= 0) {
               // After 15 ticks a transition steps to the next mode: 1 becomes 2, which can fire,
               // and 3 becomes 4, which applyHit ignores.
               ++this.moveModes[i];
            }

            if (this.unitStates[i] == 3) {
               int index = i;
               UnitManager self = this;
               // stepTimers, zeroed by applyHit, counts the countdown; removal happens when it
               // passes 90, on the 91st tick after the fatal hit.
               if (++this.stepTimers[i] > 90) {
                  // The effect is centred on the tile: a bullet cell width of 16 gives x = tile
                  // times 24 plus 4.
                  self.screen.spawnEffect(-1, (byte)1, self.tileXs[index] * 24 + (24 - self.screen.game.bulletCellWidths[1]) / 2, self.tileYs[index] * 24 + (24 - self.screen.game.bulletHeights[1]) / 2);
                  self.screen.clearSprite(self.cellCode(index));
                  ++self.killCount;
                  self.unitStates[index] = 4;
                  self.animFrames[index] = 0;
                  if (self.linkedPool != null) {
                     Soldier pool = self.linkedPool;
                     int poolIndex = index;
                     Soldier current = pool;

                     // Release the pool entries that were bound to the destroyed unit.
                     for(int slot = 0; slot < current.count; ++slot) {
                        // An entry counts as bound when its moveModes holds this unit's index and
                        // its animFrames is 3, 4, 5, 6, 8 or 9. If the same slot of the pool's own
                        // linkedPool has a positive animFrames, the entry is re-bound to its own
                        // slot number, moved to that slot's tile and set to frame 9 with tiltLimit
                        // on its retry timer; otherwise frame 4 becomes 10 with the timer cleared
                        // and the others become 11.
                        if (current.moveModes[slot] == poolIndex && (current.animFrames[slot] == 9 || current.animFrames[slot] == 5 || current.animFrames[slot] == 4 || current.animFrames[slot] == 3 || current.animFrames[slot] == 8 || current.animFrames[slot] == 6)) {
                           if (current.linkedPool.animFrames[slot] > 0) {
                              current.moveModes[slot] = (byte)slot;
                              current.tileXs[slot] = current.linkedPool.tileXs[slot];
                              current.tileYs[slot] = current.linkedPool.tileYs[slot];
                              current.targetIndex[slot] = current.world.tileIndex(current.tileXs[slot], current.tileYs[slot], -1);
                              current.animFrames[slot] = 9;
                              current.retryTimers[slot] = GameCanvas.instance.tiltLimit;
                              current.dropTargets[slot] = null;
                           } else if (current.animFrames[slot] == 4) {
                              current.animFrames[slot] = 10;
                              current.retryTimers[slot] = 0;
                           } else {
                              current.animFrames[slot] = 11;
                           }
                        }
                     }
                  }

                  // Event 6 carries typeId 4, the unit index and animFrames, which is now 0.
                  self.screen.sendEvent((byte)6, self.typeId, index, self.animFrames[index], 0);
               }
            }
         }
      }

   }

   /**
    * Returns 1 when the hit counts and -1 when it is ignored. The checks run in order, so a unit
    * already in state 3 reports 1 even with flag 1 and loses no more health; otherwise flag 1,
    * mode 4, state 4 and any kind but 2 are ignored. Health that reaches 0 is clamped to 0, and
    * state 3 with stepTimers at 0 starts the countdown in update.
    */
   public final int applyHit(int index, int x, int amount, int flag) {
      if (index >= 0 && index < this.count) {
         if (this.kinds[index] != 2) {
            return -1;
         } else if (this.moveModes[index] == 4) {
            return -1;
         } else if (this.unitStates[index] == 3) {
            return 1;
         } else if (flag == 1) {
            return -1;
         } else if (this.unitStates[index] == 4) {
            return -1;
         } else {
            this.healths[index] -= amount;
            if (this.healths[index] <= 0) {
               this.unitStates[index] = 3;
               this.stepTimers[index] = 0;
               this.healths[index] = 0;
            }

            if (this.healths[index] < GameCanvas.instance.fadeRate / 3) {
               this.healthLevels[index] = 2;
            } else if (this.healths[index] < GameCanvas.instance.fadeRate * 2 / 3) {
               this.healthLevels[index] = 1;
            } else {
               this.healthLevels[index] = 0;
            }

            return 1;
         }
      } else {
         return -1;
      }
   }

   public final void render() {
      for(int i = 0; i < this.count; ++i) {
         if (this.unitStates[i] != 4 && this.kinds[i] == 2) {
            // The clip is reset for each unit because the countdown icon below narrows it to one
            // digit cell.
            this.screen.game.graphics.setClip(0, 0, this.screen.viewWidth, this.screen.viewHeight);
            int shadowX = this.tileXs[i] * 24 + 2 - this.screen.cameraX;
            int shadowY = this.tileYs[i] * 24 + 2 - this.screen.cameraY;
            // Each image is drawn only if its box overlaps the view; the shadow sits 2 pixels
            // right and down from the tile corner.
            if (shadowX + this.screen.game.tailWidth > 0 && this.screen.viewWidth > shadowX && shadowY + this.screen.game.tailHeight > 0 && this.screen.viewHeight > shadowY) {
               this.screen.game.graphics.drawImage(this.screen.game.tailImage, shadowX, shadowY, 0);
            }

            int bodyX = this.tileXs[i] * 24 - this.screen.cameraX;
            int bodyY = this.tileYs[i] * 24 - this.screen.cameraY;
            // The body shifts up and left by the mode offset: in mode 1 it grows from 0 to 15 as
            // the timer runs down, mode 2 holds 15, and in mode 3 it shrinks from 15 toward 0;
            // e.g. mode 1 with 5 ticks left gives 10.
            if (this.moveModes[i] == 3) {
               bodyX -= this.modeTimers[i];
               bodyY -= this.modeTimers[i];
            } else if (this.moveModes[i] == 1) {
               bodyX -= 15 - this.modeTimers[i];
               bodyY -= 15 - this.modeTimers[i];
            } else if (this.moveModes[i] == 2) {
               bodyX -= 15;
               bodyY -= 15;
            }

            if (bodyX + this.screen.game.flagWidth > 0 && this.screen.viewWidth > bodyX && bodyY + this.screen.game.flagHeight > 0 && this.screen.viewHeight > bodyY) {
               this.screen.game.graphics.drawImage(this.screen.game.flagImage, bodyX, bodyY, 0);
            }

            // Pips are hidden in mode 4 and placed from the shadow corner by the field offsets.
            if (this.moveModes[i] != 4) {
               int barX = this.tileXs[i] * 24 + 2 - this.screen.cameraX;
               int barY = this.tileYs[i] * 24 + 2 - this.screen.cameraY;
               this.screen.drawPips(this.healths[i], this.healthLevels[i], barX + this.fieldOffsetX, barY - this.fieldOffsetY);
            }

            if (this.unitStates[i] == 3) {
               // Ticks 0 to 5 give frames 0 and 1, and later ticks cycle frames 2, 3, 4 every
               // three ticks; e.g. tick 10 gives 3 % 3 + 2 = 3.
               int frame = this.stepTimers[i] < 6 ? this.stepTimers[i] / 3 : this.stepTimers[i] / 3 % 3 + 2;
               int iconX = this.tileXs[i] * 24 - this.screen.cameraX;
               int iconY = this.tileYs[i] * 24 - 12 - this.screen.cameraY;
               this.screen.graphics.setClip(iconX, iconY, this.screen.game.digitCellWidth, this.screen.game.digitHeight);
               // Moving the strip left by frame cell widths under the one-cell clip shows only
               // that cell, 12 pixels above the tile.
               this.screen.graphics.drawImage(this.screen.game.digitImage, iconX - frame * this.screen.game.digitCellWidth, iconY, 0);
            } else if (this.screen.freezeTimer > 0) {
               this.screen.drawFrozen(this.tileXs[i] * 24 - this.screen.cameraX, this.tileYs[i] * 24 - this.screen.cameraY, 0, 0, this.screen.viewWidth, this.screen.viewHeight);
            }
         }
      }

   }

   /**
    * Takes one from animFrames and returns true; out of range, in state 3 or 4, or at zero it
    * returns false. load sets the starting amount and removal sets it to 0.
    */
   public final boolean consumeCharge(int index) {
      if (index >= 0 && index < this.count) {
         if (this.unitStates[index] != 3 && this.unitStates[index] != 4) {
            if (this.animFrames[index] <= 0) {
               return false;
            } else {
               --this.animFrames[index];
               return true;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }
}
