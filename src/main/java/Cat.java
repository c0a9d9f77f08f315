/*
 * Runs one level-scaled fighter that either targets the hero or, when built as an ally, gets its
 * target from the game. It combines an AI mode machine (moveMode, switched by setMode and ticked
 * by runMoveBehavior), an action state machine (setState, whose entry steps can chain into further
 * states), tile-based collision for walking, climbing, jumping and knockback, and sprite drawing.
 * On each tick update runs updateAi first, which covers hit pause, hit detection against the hero
 * and the partner, facing, the grab sequence and mode behaviour; then it runs the combo and card
 * timers and the movement step for the current state. Animation frames advance inside drawSprite,
 * so any transition that waits for a sequence's last frame happens in the draw pass, not in
 * update. The resource and frame images are static: they are loaded once by whichever instance
 * finds them null and are then shared, and allies draw from a copy in which the frames named in
 * framePaths are swapped.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cat extends Actor implements GameConstants {
   /**
    * Has the same value as the state that tryStartAttack enters on a grab, although
    * handleGrabState and setState test that state with the literal 25.
    */
   public static final byte GRAB_ACTION = 25;
   /**
    * Has the same value as the follow-up state 26; entering that state slams the partner through
    * startSlammed.
    */
   public static final byte RELEASE_ACTION = 26;
   /**
    * Shared by all instances and loaded by the first constructor call that finds it null; frames,
    * sprites and hzFrameIndices are all read through it.
    */
   static ResourceLoader ctResource;
   static Image[] frames;
   /**
    * Entry i here pairs with hzFrameIndices[i]. Each name is resolved to a frame slot in
    * ctResource, and the same name is used to load the replacement image from the alternate
    * package.
    */
   static String[] framePaths = new String[]{"f-1.png", "f-2.png", "f-3.png", "f-4.png", "f-5.png", "f-6.png"};
   /**
    * Stays null until the first ally is constructed, so enemy-only scenes never load the
    * replacement images.
    */
   static int[] hzFrameIndices = null;
   /**
    * A same-length copy of frames in which the slots listed in hzFrameIndices are replaced. The
    * other slots still point at the shared frames images.
    */
   static Image[] hzFrames = null;
   /**
    * Current AI mode, 0 to 4, dispatched by runMoveBehavior. Assign it only through setMode,
    * because setMode runs the entry action first.
    */
   byte moveMode;
   int reward;
   /**
    * Number of ticks updateWait counts in mode 1 before it switches to chasing (mode 2).
    */
   int patience;
   int attackChance;
   int pounceChance;
   int specialChance;
   /**
    * Reset to 0 each time mode 1 is entered. It is compared with patience using >=, so a patience
    * of zero or less ends the wait on the first tick.
    */
   int waitCounter;
   /**
    * Absolute gaps to whichever actor the last distance method measured. The AI tests them against
    * 36 px horizontally and 7 px vertically, and checkInteraction also uses 10 px vertically.
    */
   int distanceX;
   int distanceY;
   /**
    * Walk destination that isAtTarget checks. The chooser methods clamp it to the area bounds
    * before walking starts.
    */
   int targetX;
   int targetY;
   byte[] attackAnims = new byte[]{17, 18, 19};
   /**
    * Checked in this order by findAvailableAttack; the first kind that has a hit box on the
    * current frame wins.
    */
   int[] attackKinds = new int[]{1, 2, 3, 4, 5};
   /**
    * Indexed by attack kind minus one, so kind 3 found by findAvailableAttack puts the partner
    * into state 20, and kind 5 puts it into state 99.
    */
   byte[] attackStates = new byte[]{8, 9, 20, 98, 99};
   byte[] specialAnims;
   int specialIndex;
   /**
    * 0 is normal play, 1 means falling in from above, and 2 or 3 means walking in from outside the
    * left or right bound. While it is 2 or 3, move skips clamping and collision, and draw hides
    * the actor whenever the camera moves.
    */
   int entryMode;
   int jitter;
   int randomOffset;
   /**
    * Set when a walk must end early (idle entry, hitting a bound or a wall, landing on a step).
    * isAtTarget then reports arrival no matter where targetX and targetY are.
    */
   boolean finished;
   int hitBoxCount;
   int spareInt;
   /**
    * Scratch rectangle (x, y, width, height) that the partner's or hero's loadHitBoxes fills
    * before the collides test.
    */
   int[] hitBox = new int[4];
   int pickedIndex;
   int attackIndex;
   int pounceRange;

   public int computeStartEnergy() {
      // Elite fighters scale with 9 in place of level. The constructor calls this before it raises
      // an elite's level to 4, so an elite gets HP_TABLE[4] + 180, while a level 2 fighter gets
      // HP_TABLE[4] + 40.
      return HP_TABLE[this.typeIndex] + (this.elite ? 9 : this.level) * 20;
   }

   public int computeReward() {
      // Score paid out by updateFadeOut once the death blink ends. It gains 3 per level, or 27 for
      // an elite.
      return REWARD_TABLE[this.typeIndex] + (this.elite ? 9 : this.level) * 3;
   }

   public int computePatience() {
      // Patience falls as level rises. A table value of 20 gives 17 wait ticks at level 3 and 11
      // for an elite.
      return PATIENCE_TABLE[this.typeIndex] - (this.elite ? 9 : this.level);
   }

   public int computeAttackChance() {
      // Percentage passed to MainCanvas.chance in updateDecide. It rises by 2 per level, so a
      // table value of 30 at level 4 gives 38.
      return ATTACK_CHANCE_TABLE[this.typeIndex] + (this.elite ? 9 : this.level) * 2;
   }

   public int computePounceChance() {
      // Percentage that canPounce rolls once the horizontal gap is in its narrow range.
      return JUMP_IN_CHANCE_TABLE[this.typeIndex] + (this.elite ? 9 : this.level) * 2;
   }

   public int computeSpecialChance() {
      // Percentage that checkInteraction uses to apply damage directly and skip the reaction state
      // when a hero hit lands.
      return SPECIAL_CHANCE_TABLE[this.typeIndex] + (this.elite ? 9 : this.level) * 2;
   }

   public void setEnergy(int energy) {
      this.energy = energy;
   }

   /**
    * Refills to the value computeStartEnergy produced in the constructor.
    */
   public void resetEnergy() {
      this.energy = this.maxEnergy;
   }

   /**
    * Moves onto the hero's foot position and copies its tile, zone and movement bounds, so later
    * clamping uses the hero's area. Clearing partner makes the next updateTargetAndFacing ask the
    * game for a new target.
    */
   public void resetFromPlayer() {
      this.setPosition(this.hero.groundX, this.hero.groundY);
      this.setState((byte)0);
      this.setMode((byte)0);
      this.setDirection((byte)3);
      this.tileType = this.hero.tileType;
      this.zoneIndex = this.hero.zoneIndex;
      this.minX = this.hero.minX;
      this.maxX = this.hero.maxX;
      this.minY = this.hero.minY;
      this.maxY = this.hero.maxY;
      this.partner = null;
   }

   /**
    * The branch is empty, so this has no effect for allies or enemies.
    */
   public void idleHook() {
      if (this.ally) {
      }
   }

   public void startThrown() {
      this.setState((byte)22);
   }

   public void resetToIdle() {
      this.setState((byte)0);
   }

   /**
    * Direction comes from the current flip, but entering state 21 then sets direction and facing
    * again from the partner's flip.
    */
   public void startGrabbed() {
      if (this.isFacingLeft()) {
         this.setDirection((byte)2);
      } else {
         this.setDirection((byte)3);
      }

      this.setState((byte)21);
   }

   /**
    * Replaces the actor that distances, facing, attacks and grabs all refer to.
    */
   public void setTarget(Actor actor) {
      this.partner = actor;
   }

   /**
    * Called each tick in state 50. drawSprite skips every fourth of these ticks, which gives the
    * blink. At FLASH_TIME the actor is marked dead and its reward is scored; a fighter spawned by
    * the special object is also removed from it, but only while the game countdown is still above
    * zero.
    */
   public void updateFadeOut() {
      this.deathTimer++;
      if (this.deathTimer >= FLASH_TIME) {
         this.dead = true;
         this.game.addScore(this.reward);
         if (this.fromSpecial && this.game.countdownValue > 0) {
            this.game.findSpecialObject().removeActor(this);
         }
      }

   }

   public void applyDamage(byte damageType, int bonus) {
      // Does nothing once energy is already zero, so repeat hits on a downed fighter cannot
      // re-trigger cards or knockdown.
      if (this.energy != 0) {
         // update counts this down and hides the card when it reaches zero, so the card stays up
         // for 20 ticks after the last hit.
         this.cardTimer = 20;
         if (this.ally) {
            bonus = 0;
            this.game.showAllyCard(this);
         } else {
            // The hero's bonus applies only to enemies whose current partner is the hero; enemies
            // fighting someone else, and all allies, take base damage.
            if (this.partner != this.hero) {
               bonus = 0;
            }

            this.game.showEnemyCard(this);
         }

         // Damage per type, with the bonus added: 8 costs 2, 9 and 20 cost 3, 98 costs 5, 99 costs
         // 10 and 100 costs 8. For example, type 9 with a bonus of 4 removes 7. Type 49 forces
         // energy negative, and the clamp below turns it into a plain zero.
         switch(damageType) {
         case 8:
            this.energy -= 2 + bonus;
            break;
         case 9:
            this.energy -= 3 + bonus;
            break;
         case 20:
            this.energy -= 3 + bonus;
            break;
         case 49:
            this.energy = -20;
            break;
         case 98:
            this.energy -= 5 + bonus;
            break;
         case 99:
            this.energy -= 10 + bonus;
            break;
         case 100:
            this.energy -= 8 + bonus;
            break;
         default:
            break;
         }

         // Only the lighter types 8, 9 and 20 switch to knockdown here. Reaching zero re-enters
         // setState with 98, and its entry step calls this method again; that nested call returns
         // at once because energy is now zero.
         if (this.energy <= 0) {
            this.energy = 0;
            switch(damageType) {
            case 8:
               this.setState((byte)98);
               break;
            case 9:
               this.setState((byte)98);
               break;
            case 20:
               this.setState((byte)98);
            }

            this.setMode((byte)0);
         }

         // Extra screen shake while the hero is in state 48.
         if (this.hero.getState() == 48) {
            MainCanvas.startShake(2);
         }

      }
   }

   public void chooseAttackAnim() {
      // One time in four the attack is dropped and the fighter returns to idle; otherwise
      // randomInt picks one of the attackAnims entries.
      if (MainCanvas.chance(25)) {
         this.setState((byte)0);
      } else {
         this.setAnimation(this.attackAnims[MainCanvas.randomInt(0, this.attackAnims.length - 1)]);
      }

   }

   public void startSpecialAnim() {
      this.setAnimation(this.specialAnims[this.specialIndex]);
   }

   public void setDirection(byte dir) {
      // The comparison only skips a write. setMoveDir at the end behaves the same way.
      if (this.moveDir != dir) {
         this.moveDir = dir;
      }

   }

   /**
    * Called as mode 2's entry action, after updateDistanceToTarget has refreshed the gaps. If the
    * partner is in state 16 the fighter walks level toward the partner's x and stops once within
    * 36 px. If the partner is within 36 px and 7 px, nothing is changed here.
    */
   public void chooseTargetMove() {
      this.updateDistanceToTarget();
      if (this.partner.state == 16) {
         if (this.distanceX <= 36) {
            this.setState((byte)0);
            return;
         }

         this.targetX = this.partner.groundX;
         this.targetY = this.groundY;
         if (this.groundX < this.targetX) {
            this.setDirection((byte)3);
         } else {
            this.setDirection((byte)2);
         }

         this.setState((byte)1);
         return;
      }

      if (this.distanceX > 36) {
         this.moveTowardRandomPoint();
      } else if (this.distanceY > 7) {
         this.moveAroundObstacle();
      }

   }

   /**
    * Aims at a point within 36 px of the partner's x and clamps it to minX..maxX. For example,
    * partner at 100 with jitter -20 gives 80, which becomes 90 when minX is 90.
    */
   public void moveTowardRandomPoint() {
      this.jitter = MainCanvas.randomInt(-36, 36);
      this.targetX = this.partner.groundX + this.jitter;
      this.targetX = this.targetX < this.minX ? this.minX : this.targetX;
      this.targetX = this.targetX > this.maxX ? this.maxX : this.targetX;
      this.targetY = this.groundY;
      if (this.groundX < this.targetX) {
         this.setDirection((byte)3);
      } else {
         this.setDirection((byte)2);
      }

      // If either foot would end over an empty cell (-1) at the target, and neither foot is
      // currently on TILE_EDGE, the horizontal plan is replaced by a vertical walk toward the
      // partner's y, offset by up to 7 px.
      if ((TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1 || TileMap.tileValueAt(this.targetY / TileMap.tileHeight, (this.targetX + this.groundWidth) / TileMap.tileWidth) == -1) && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, this.groundX / TileMap.tileWidth) != TILE_EDGE && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, (this.groundX + this.groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
         this.randomOffset = MainCanvas.randomInt(-7, 7);
         this.targetX = this.groundX;
         this.targetY = this.partner.groundY + this.randomOffset;
         this.targetY = this.targetY < this.minY ? this.minY : this.targetY;
         this.targetY = this.targetY > this.maxY ? this.maxY : this.targetY;
         if (this.groundY < this.targetY) {
            this.setDirection((byte)1);
         } else {
            this.setDirection((byte)0);
         }
      }

      this.setState((byte)1);
   }

   public void moveAroundObstacle() {
      // Only when neither foot stands on TILE_EDGE. Otherwise the fighter goes idle and does not
      // walk.
      if (TileMap.tileValueAt(this.groundY / TileMap.tileHeight, this.groundX / TileMap.tileWidth) != TILE_EDGE && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, (this.groundX + this.groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
         this.randomOffset = MainCanvas.randomInt(-7, 7);
         this.targetX = this.groundX;
         this.targetY = this.partner.groundY + this.randomOffset;
         this.targetY = this.targetY < this.minY ? this.minY : this.targetY;
         this.targetY = this.targetY > this.maxY ? this.maxY : this.targetY;
         if (this.groundY < this.targetY) {
            this.setDirection((byte)1);
         } else {
            this.setDirection((byte)0);
         }

         // If the vertical target lands on an empty cell under the left foot, this falls back to
         // the same horizontal plan that moveTowardRandomPoint uses.
         if (TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1) {
            this.jitter = MainCanvas.randomInt(-36, 36);
            this.targetX = this.partner.groundX + this.jitter;
            this.targetX = this.targetX < this.minX ? this.minX : this.targetX;
            this.targetX = this.targetX > this.maxX ? this.maxX : this.targetX;
            this.targetY = this.groundY;
            if (this.groundX < this.targetX) {
               this.setDirection((byte)3);
            } else {
               this.setDirection((byte)2);
            }
         }

         this.setState((byte)1);
      } else {
         this.setState((byte)0);
      }

   }

   public boolean isAtTarget() {
      // Arrival tolerance is 5 px in x and 4 px in y. Standing at 103,50 with a target of 100,53
      // counts as arrived, and 106,50 does not.
      return this.finished ? true : (MainCanvas.absoluteValue(this.groundX - this.targetX) <= 5 && MainCanvas.absoluteValue(this.groundY - this.targetY) <= 4 ? true : false);
   }

   /**
    * Entry steps run after state is assigned, so an entry step that calls setState again leaves
    * that new state in place. prevState always holds the state that directly preceded the latest
    * change.
    */
   public void setState(byte newState) {
      if (this.state != newState) {
         this.prevState = this.state;
         this.state = newState;
         // The state number doubles as the sprite sequence, except for three cases. State 47 gets
         // its sequence from chooseAttackAnim. State 5 keeps any running action animation, so the
         // jump-attack sequence 7 survives. States 98 and up switch straight on to state 10.
         if (newState != 47 && (this.state != 5 || this.actionAnim <= 0) && this.state < 98) {
            this.sprite.setSequence(this.state);
         }

         switch(this.state) {
         case 0:
            // Going idle marks the walk as finished, drops any action animation and turns to face
            // the partner.
            this.finished = true;
            this.actionAnim = 0;
            this.updateTargetAndFacing();
            return;
         case 1:
            this.finished = false;
            return;
         case 2:
            this.setMode((byte)0);
            return;
         case 4:
            break;
         case 5:
            this.setAnimation((byte)7);
            // The fall starts at the last JUMP_TABLE entry, and updateJumpFall walks back down
            // through the table.
            this.arcStep = JUMP_TABLE.length - 1;
            return;
         case 6:
            this.game.spawnEffect(0, this.groundX + this.groundWidth / 2, this.groundY);
            return;
         case 8:
            // Hit reaction: applies the hero's damage and restarts the stun count. If the hit
            // caught the fighter in an airborne state, it goes straight to state 12 with ARC_TABLE
            // row 1 so it falls back down.
            this.applyDamage((byte)8, this.hero.computeDamage());
            this.stunTicks = 0;
            if (isAirborneState(this.prevState)) {
               this.arcKind = 1;
               this.setState((byte)12);
            }
            return;
         case 9:
            this.applyDamage((byte)9, this.hero.computeDamage());
            this.stunTicks = 0;
            if (isAirborneState(this.prevState)) {
               this.arcKind = 1;
               this.setState((byte)12);
            }
            return;
         case 11:
            // A row 1 knockback starts its rise at step 2, which skips the first two ARC_TABLE
            // entries; other rows start at step 0.
            if (this.arcKind == 1) {
               this.arcStep = 2;
               return;
            }
            this.arcStep = 0;
            return;
         case 12:
            this.actionAnim = 0;
            // Fall starts at the end of the row, and updateFall counts down to index 0 and then
            // repeats that value until landing.
            this.arcStep = ARC_TABLE[this.arcKind].length - 1;
            return;
         case 13:
            this.game.spawnEffect(0, this.groundX + this.groundWidth / 2, this.groundY);
            return;
         case 14:
            this.lyingTicks = 0;
            return;
         case 16:
            this.climbPaused = false;
            return;
         case 20:
            this.applyDamage((byte)20, this.hero.computeDamage());
            this.stunTicks = 0;
            if (isAirborneState(this.prevState)) {
               this.arcKind = 1;
               this.setState((byte)12);
            }
            return;
         case 21:
            // Faces the opposite flip to the partner, and moveBesideTarget then places it 12 px to
            // the side that its own new flip selects.
            if (this.partner.isFacingLeft()) {
               this.setDirection((byte)3);
               this.setFacing(3);
            } else {
               this.setDirection((byte)2);
               this.setFacing(2);
            }

            this.moveBesideTarget();
            this.setMode((byte)0);
            return;
         case 22:
            // Thrown: ARC_TABLE row 3 is used for the later fall, and drawSprite handles the
            // sideways jump at the end of the throw animation.
            this.updateTile(0, 0);
            this.arcStep = 0;
            this.arcKind = 3;
            this.setMode((byte)0);
            return;
         case 23:
            // Damage of type 98 when the throw lands; the break then reaches the shared tile
            // update and arcStep reset below.
            this.applyDamage((byte)98, this.hero.computeDamage());
            break;
         case 26:
            // The slam is carried out by the partner: startSlammed puts it into state 2, whose
            // animation costs 15 energy on frame 8.
            this.partner.startSlammed();
            return;
         case 47:
            this.chooseAttackAnim();
            return;
         case 48:
            this.startSpecialAnim();
            return;
         case 49:
            // Starts the pit-fall count that updatePitFall runs to 15, and empties energy through
            // damage type 49.
            this.respawnTimer = 0;
            this.applyDamage((byte)49, 0);
            return;
         case 50:
            this.entryMode = 0;
            this.deathTimer = 0;
            // Sequence 14 is shown during the death blink, because drawSprite never sets state 50
            // as a sequence.
            this.sprite.setSequence(14);
            return;
         case 98:
            this.updateTile(0, 0);
            this.applyDamage((byte)98, this.hero.computeDamage());
            this.setMode((byte)0);
            this.arcKind = 1;
            // Each of 98, 99 and 100 applies its own damage, then picks an ARC_TABLE row (1, 0 and
            // 2) and switches to knockback state 10. That is why setState never uses these states
            // as sprite sequences.
            this.setState((byte)10);
            return;
         case 99:
            this.updateTile(0, 0);
            this.applyDamage((byte)99, this.hero.computeDamage());
            this.setMode((byte)0);
            this.arcKind = 0;
            this.setState((byte)10);
            return;
         case 100:
            this.updateTile(0, 0);
            this.applyDamage((byte)100, this.hero.computeDamage());
            this.setMode((byte)0);
            this.arcKind = 2;
            this.setState((byte)10);
            return;
         default:
            return;
         }

         // Reached only by states 4 and 23, which break out of the switch instead of returning.
         this.updateTile(0, 0);
         this.arcStep = 0;
      }

   }

   public void draw(Graphics graphics) {
      // Only fighters registered in the zone that TileMap currently shows are drawn.
      if (TileMap.currentTeam != this.zoneIndex) {
         return;
      } else {
         if (this.ally && TileMap.allyHidden) {
            return;
         }

         if (this.game.cameraMoving && (this.entryMode == 2 || this.entryMode == 3)) {
            return;
         }

         this.drawShadow(graphics);
         this.drawSprite(graphics);
      }
   }

   public void drawShadow(Graphics g) {
      // Shadow is a black 3 px bar with a line under the foot box, converted to screen space by
      // subtracting the view offset.
      MainCanvas.resetClip(g);
      g.setColor(0);
      if (this.ally) {
         g.fillRect(this.groundX - TileMap.viewX, this.groundY - 1 - TileMap.viewY, this.groundWidth, 3);
         g.drawLine(this.groundX - 1 - TileMap.viewX, this.groundY - TileMap.viewY, this.groundX + this.groundWidth - TileMap.viewX, this.groundY - TileMap.viewY);
      } else {
         g.fillRect(this.groundX - TileMap.viewX, this.groundY - 1 - TileMap.viewY, this.groundWidth, 3);
         g.drawLine(this.groundX - 1 - TileMap.viewX, this.groundY - TileMap.viewY, this.groundX + this.groundWidth - TileMap.viewX, this.groundY - TileMap.viewY);
      }

   }

   public void startHeld() {
      this.setState((byte)21);
   }

   /**
    * Stands 12 px right of the partner when flipped and 12 px left otherwise, on the partner's
    * ground row.
    */
   public void moveBesideTarget() {
      int posY = this.partner.groundY;
      int posX;
      if (this.sprite.flipX) {
         posX = this.partner.groundX + 12;
      } else {
         posX = this.partner.groundX - 12;
      }

      this.setPosition(posX, posY);
   }

   public void moveBesideActor(Actor actor) {
      int posY = actor.groundY;
      int posX;
      if (this.sprite.flipX) {
         posX = actor.groundX + 12;
      } else {
         posX = actor.groundX - 12;
      }

      this.setPosition(posX, posY);
   }

   public void setFacing(int dir) {
      // Only direction 2 sets the flip; any other value clears it.
      this.sprite.setFlipX(dir == 2);
   }

   public boolean isFacingLeft() {
      return this.sprite.flipX;
   }

   public void setAnimation(byte animation) {
      // drawSprite clears actionAnim when this sequence reaches its last frame, so the same
      // animation can then be set again.
      if (this.actionAnim != animation) {
         this.actionAnim = animation;
         this.sprite.setSequence(this.actionAnim);
      }

   }

   public boolean isJumpAttacking() {
      return this.sprite.sequence == 7;
   }

   public boolean isInAttackState() {
      // True during states 47, 26 and 48, and also while sequence 7 plays in any state.
      // tryAttackNearby only hits during these.
      return this.state != 47 && this.state != 26 && this.state != 48 && this.sprite.sequence != 7 ? false : true;
   }

   public int findAvailableAttack() {
      // Returns an attack kind, not an index. Callers index attackStates with the result minus
      // one, and -1 means no hit box is active this frame.
      for(int index = 0; index < this.attackKinds.length; ++index) {
         if (this.sprite.getHitBoxCount(this.attackKinds[index]) > 0) {
            return this.attackKinds[index];
         }
      }

      return -1;
   }

   public void drawHitBox(Graphics graphics) {
      MainCanvas.resetClip(graphics);
      // Outlines the first kind-1 hit box of the current frame, in world coordinates shifted by
      // the view.
      this.hitBoxCount = this.sprite.getHitBoxCount(1);
      if (this.hitBoxCount != 0) {
         this.sprite.loadHitBox(1, 0);
         graphics.setColor(65535);
         graphics.drawRect(this.sprite.hitBox[0] - TileMap.viewX, this.sprite.hitBox[1] - TileMap.viewY, this.sprite.hitBox[2], this.sprite.hitBox[3]);
      }

   }

   public void drawSprite(Graphics g) {
      // A fighter in state 49, or in state 50 straight after it, is not drawn at all, so a pit
      // fall death shows no blink.
      if (this.state != 49) {
         if (this.state != 50 || this.prevState != 49) {
            // blink while the respawn or death timers run
            if (this.respawnTimer > 0) {
               --this.respawnTimer;
               if (this.respawnTimer % 4 == 0) {
                  return;
               }
            }

            if (this.deathTimer > 0 && this.deathTimer % 4 == 0) {
               return;
            }

            // Anchors the sprite at the bottom centre of the body box.
            this.sprite.setPosX(this.bodyX + this.halfBodyWidth);
            this.sprite.setPosY(this.bodyY + this.bodyHeight);
            this.sprite.drawAt(g, TileMap.viewX, TileMap.viewY);
            switch(this.state) {
            case 2:
               // The slam deals its 15 damage while frame 8 is showing.
               if (this.sprite.frameIndex == 8) {
                  this.takeHeavyHit();
               }

               if (this.sprite.isLastFrame()) {
                  if (this.isFacingLeft()) {
                     // At the end of the slam the fighter is moved 60 px in the direction it
                     // faces. handleGrabState checks the same 60 px offset before it starts a
                     // slam.
                     this.groundX -= 60;
                  } else {
                     this.groundX += 60;
                  }

                  this.commitBounds();
                  this.setState((byte)14);
               }

               // Direction is forced to 0 so that checkSideCollision works on the moved ground box
               // before the next frame.
               this.moveDir = 0;
               tileMap.checkSideCollision(this);
               break;
            case 3:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)4);
               }
               break;
            case 6:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)0);
               }
               break;
            case 8:
            case 9:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)0);
               }
               break;
            case 10:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)11);
               }
               break;
            case 13:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)14);
               }
               break;
            case 15:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)0);
               }
               break;
            case 22:
               if (this.sprite.isLastFrame()) {
                  if (this.moveDir == 2) {
                     // End of the throw: the body jumps 60 px sideways, opposite to direction 2,
                     // and 50 px up. The ground x follows, and state 23 then applies the landing
                     // damage.
                     this.bodyX -= 60;
                  } else {
                     this.bodyX += 60;
                  }

                  this.bodyY -= 50;
                  this.groundX = this.bodyX;
                  this.setState((byte)23);
               }
               break;
            case 23:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)12);
               }
               break;
            case 47:
               if (this.sprite.isLastFrame()) {
                  this.setState((byte)0);
               }
               break;
            default:
               break;
            }

            if (!this.climbPaused && !this.hitPaused) {
               // The climb plays backwards when moving in direction 1, so one sequence serves both
               // ways on the ladder tile.
               if (this.state == 16 && this.moveDir == 1) {
                  this.sprite.retreatFrame(MainCanvas.animationsPaused);
               } else {
                  this.sprite.advanceFrame(MainCanvas.animationsPaused);
               }
            }

            // When an action animation finishes it is cleared. The jump attack (7) then hands over
            // to fall sequence 5, because setState kept 7 showing when state 5 was entered.
            if (this.actionAnim > 0 && this.sprite.isLastFrame()) {
               if (this.actionAnim == 7) {
                  this.sprite.setSequence(5);
               }

               this.actionAnim = 0;
            }

         }
      }
   }

   /**
    * Unlike applyDamage, this also runs when energy is already zero and never changes state;
    * updateLying sees the zero energy later and chooses state 50.
    */
   public void takeHeavyHit() {
      this.cardTimer = 20;
      if (this.ally) {
         this.game.showAllyCard(this);
      } else {
         if (this.partner != this.hero) {
         }

         this.game.showEnemyCard(this);
      }

      this.energy -= 15;
      if (this.energy <= 0) {
         this.energy = 0;
      }

      MainCanvas.startShake(3);
   }

   /**
    * Moves the climbing body and keeps it between minY and maxY - bodyHeight. Hitting either end
    * turns the climb around, and the edge check for the new direction then runs.
    */
   public void moveVertically(int dy) {
      this.bodyY += dy;
      if (this.bodyY < this.minY) {
         this.bodyY = this.minY;
         this.setDirection((byte)1);
      }

      if (this.bodyY > this.maxY - this.bodyHeight) {
         this.bodyY = this.maxY - this.bodyHeight;
         this.setDirection((byte)0);
      }

      switch(this.moveDir) {
      case 0:
         this.checkClimbTop();
         break;
      case 1:
         this.checkClimbBottom();
      }

   }

   /**
    * Runs after an upward walk step. It converts the foot box into a tile row and the columns
    * under each foot edge, then resolves ladders, gaps and sloped cells.
    */
   public void collideUpward() {
      int row = this.groundY / TileMap.tileHeight;
      int leftCol = this.groundX / TileMap.tileWidth;
      int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      // An alt tile value of 70 or 92 under the left foot starts a climb, but only when the foot
      // is within 6 px of that tile's left edge. The actor snaps to the column and to the bottom
      // of the row, one pixel lower on TILE_EDGE.
      if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
         if (this.groundX % TileMap.tileWidth <= 6) {
            this.groundX = leftCol * TileMap.tileWidth;
            if (leftTile == TILE_EDGE) {
               this.groundY = (row + 1) * TileMap.tileHeight + 1;
            } else {
               this.groundY = (row + 1) * TileMap.tileHeight;
            }

            this.commitBounds();
            this.setState((byte)16);
            return;
         }
      } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92) && (this.groundX + this.groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
         this.groundX = rightCol * TileMap.tileWidth;
         if (rightTile == TILE_EDGE) {
            this.groundY = (row + 1) * TileMap.tileHeight + 1;
         } else {
            this.groundY = (row + 1) * TileMap.tileHeight;
         }

         this.commitBounds();
         this.setState((byte)16);
         return;
      }

      // Both feet over empty cells: the ground is pushed down to the next row's top and the walk
      // ends. With 16 px tiles, for example, groundY 50 is in row 3 and becomes 64.
      if (leftTile == -1 && rightTile == -1) {
         this.groundY = (row + 1) * TileMap.tileHeight;
         this.finished = true;
      } else {
         if (leftTile == -1) {
            // When one foot is over a gap and the other over a cell that isHazardTile accepts, the
            // fighter is nudged 4 px back down and the walk ends, which undoes this tick's 4 px
            // upward step.
            if (isHazardTile(rightTile)) {
               this.groundY += 4;
               this.finished = true;
               return;
            }
         } else if (isHazardTile(leftTile) && TileMap.tileValueAt(row, leftCol + 1) != -1 && this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            this.groundY += 4;
            this.finished = true;
            return;
         }

         if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
               this.groundY += 4;
               this.finished = true;
               return;
            }
         } else if (isHazardTile(rightTile) && TileMap.tileValueAt(row, rightCol - 1) != -1 && this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            this.groundY += 4;
            this.finished = true;
         }
      }

   }

   public boolean isWalkingState() {
      return this.state == 1 || this.state == 46 || this.state == 48;
   }

   /**
    * Called with the negative dx of a leftward step, so step is positive and adding it undoes the
    * move. For a -5 px step, step is 5.
    */
   public void collideLeft(int dx) {
      int step = -dx;
      int row = this.groundY / TileMap.tileHeight;
      int leftCol = this.groundX / TileMap.tileWidth;
      int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      // Nothing is resolved while either foot is on TILE_EDGE.
      if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
         // States 11 and 12 are knockback rise and fall. In those states a sloped wall reflects
         // the body instead of stopping it.
         int bouncing = this.state == 11 ? 1 : (this.state == 12 ? 1 : 0);
         int climbed = 0;
         if (leftTile == -1) {
            if (isHazardTile(rightTile)) {
               climbed = 1;
               if (bouncing != 0) {
                  // Bounce: the x is placed inside the slope cell by the foot's depth in its row,
                  // the direction turns to 3, the sprite flips and effect 1 marks the impact.
                  this.groundX = rightCol * TileMap.tileWidth + TileMap.tileWidth - this.groundY % TileMap.tileHeight;
                  this.bodyX = this.groundX;
                  this.moveDir = 3;
                  this.sprite.toggleFlipX();
                  this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
                  return;
               }

               if (this.isWalkingState()) {
                  // A walker stopped by the slope jumps (state 4) if the cell two rows up is
                  // filled; otherwise it just ends its walk.
                  if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                     this.groundX += step;
                     this.bodyX = this.groundX;
                     this.setState((byte)4);
                     return;
                  }

                  this.groundX += step;
                  this.bodyX = this.groundX;
                  this.finished = true;
                  return;
               }
            }
         } else if (isHazardTile(leftTile) && this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (bouncing != 0) {
               this.groundX = leftCol * TileMap.tileWidth + TileMap.tileWidth - this.groundY % TileMap.tileHeight;
               this.bodyX = this.groundX;
               this.moveDir = 3;
               this.sprite.toggleFlipX();
               this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
               return;
            }

            climbed = 1;
            if (this.isWalkingState()) {
               if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                  this.groundX += step;
                  this.bodyX = this.groundX;
                  this.setState((byte)4);
                  return;
               }

               this.groundX += step;
               this.bodyX = this.groundX;
               this.finished = true;
               return;
            }
         }

         // Tiles are read again in case an earlier step moved the foot to another row.
         if (climbed != 0) {
            row = this.groundY / TileMap.tileHeight;
            leftTile = TileMap.tileValueAt(row, leftCol);
            rightTile = TileMap.tileValueAt(row, rightCol);
         }

         if (leftTile == -1 || isHazardTile(leftTile)) {
            if (rightTile == -1) {
               if (this.isWalkingState()) {
                  if (climbed != 0) {
                     this.updateTile(this.groundWidth + step, -step);
                     --this.tileType;
                     this.adjustToTarget(this.groundWidth, -step);
                     this.groundY -= TileMap.tileHeight;
                  }

                  this.groundX += step;
                  this.bodyX = this.groundX;
                  this.setState((byte)4);
               } else if (climbed != 0) {
                  // A non-walking fighter that met the slope snaps to the tile beside it and rises
                  // one tile row.
                  this.snapTo(this.groundWidth, -step, this.tileAt(this.groundWidth, -step) - 1);
                  this.groundY -= TileMap.tileHeight;
               } else {
                  this.adjustToTarget(this.groundWidth, 0);
               }
            } else if (isSlopeTile(rightTile)) {
               if (!this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                  if (this.isWalkingState()) {
                     this.groundX += step;
                     this.bodyX = this.groundX;
                     this.setState((byte)4);
                  } else {
                     this.adjustToTarget(this.groundWidth, 0);
                  }
               }
            }
         }

      }
   }

   /**
    * Mirror of collideLeft for rightward steps. dx is positive here, and subtracting it undoes the
    * move.
    */
   public void collideRight(int dx) {
      int row = this.groundY / TileMap.tileHeight;
      int leftCol = this.groundX / TileMap.tileWidth;
      int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
         int bouncing = this.state == 11 ? 1 : (this.state == 12 ? 1 : 0);
         int climbed = 0;
         if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
               climbed = 1;
               if (bouncing != 0) {
                  // Reflection off a right-hand slope: x is set from the slope cell and the foot's
                  // depth in the row, minus the body width, and the direction turns to 2.
                  this.groundX = leftCol * TileMap.tileWidth + this.groundY % TileMap.tileHeight - this.groundWidth;
                  this.bodyX = this.groundX;
                  this.moveDir = 2;
                  this.sprite.toggleFlipX();
                  this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
                  return;
               }

               if (this.isWalkingState()) {
                  if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                     this.groundX -= dx;
                     this.bodyX = this.groundX;
                     this.setState((byte)4);
                     return;
                  }

                  this.groundX -= dx;
                  this.bodyX = this.groundX;
                  this.finished = true;
                  return;
               }
            }
         } else if (isHazardTile(rightTile) && this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (bouncing != 0) {
               this.groundX = rightCol * TileMap.tileWidth + this.groundY % TileMap.tileHeight - this.groundWidth;
               this.bodyX = this.groundX;
               this.moveDir = 2;
               this.sprite.toggleFlipX();
               this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
               return;
            }

            climbed = 1;
            if (this.isWalkingState()) {
               if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                  this.groundX -= dx;
                  this.bodyX = this.groundX;
                  this.setState((byte)4);
                  return;
               }

               this.groundX -= dx;
               this.bodyX = this.groundX;
               this.finished = true;
               return;
            }
         }

         if (climbed != 0) {
            row = this.groundY / TileMap.tileHeight;
            leftTile = TileMap.tileValueAt(row, leftCol);
            rightTile = TileMap.tileValueAt(row, rightCol);
         }

         // Same gap and slope resolution as collideLeft, with the left and right foot swapped.
         if (rightTile == -1 || isHazardTile(rightTile)) {
            if (leftTile == -1) {
               if (this.isWalkingState()) {
                  if (climbed != 0) {
                     this.updateTile(-dx, -dx);
                     --this.tileType;
                     this.adjustToTarget(0, -dx);
                     this.groundY -= TileMap.tileHeight;
                  }

                  this.groundX -= dx;
                  this.bodyX = this.groundX;
                  this.setState((byte)4);
               } else if (climbed != 0) {
                  this.snapTo(0, -dx, this.tileAt(0, -dx) - 1);
                  this.groundY -= TileMap.tileHeight;
               } else {
                  this.adjustToTarget(0, 0);
               }
            } else if (isSlopeTile(leftTile)) {
               if (!this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                  if (this.isWalkingState()) {
                     this.groundX -= dx;
                     this.bodyX = this.groundX;
                     this.setState((byte)4);
                  } else {
                     this.adjustToTarget(0, 0);
                  }
               }
            }
         }

      }
   }

   public void updateTargetAndFacing() {
      // A missing partner is requested from the game. If there is still none, the fighter copies
      // the hero's flip so it never faces at random.
      if (this.partner == null) {
         this.partner = this.game.pickTarget(this.ally);
         if (this.partner == null) {
            this.setFlip(this.hero.isFlipped());
            return;
         }
      }

      // Faces its partner only while idle or walking; during attacks and hit reactions it keeps
      // its facing.
      if (this.state == 0 || this.state == 1) {
         if (this.groundX < this.partner.groundX) {
            this.setFlip(false);
         } else {
            this.setFlip(true);
         }

      }
   }

   public void updateDistances() {
      if (this.partner == null) {
      } else {
         this.distanceX = MainCanvas.absoluteValue(this.partner.groundX - this.groundX);
         // Measures vertical gap between body tops, unlike the target and player versions, which
         // use foot or probe positions.
         this.distanceY = MainCanvas.absoluteValue(this.partner.bodyY - this.bodyY);
      }
   }

   public void updateDistanceToTarget() {
      if (this.partner == null) {
      } else {
         this.distanceX = MainCanvas.absoluteValue(this.partner.groundX - this.groundX);
         if (!this.partner.isStunned() && !this.isStunned()) {
            // Airborne actors are measured from probeY, not the ground. If either actor is stunned
            // the vertical gap counts as zero, so stunned fighters are always in range vertically.
            this.distanceY = MainCanvas.absoluteValue((!this.partner.isAirborne() ? this.partner.groundY : this.partner.probeY) - (!this.isAirborne() ? this.groundY : this.probeY));
         } else {
            this.distanceY = 0;
         }

      }
   }

   public void updateDistanceToPlayer() {
      // Same measure as updateDistanceToTarget but always against the hero, whatever partner is
      // set.
      this.distanceX = MainCanvas.absoluteValue(this.hero.groundX - this.groundX);
      if (!this.hero.isStunned() && !this.isStunned()) {
         this.distanceY = MainCanvas.absoluteValue((!this.hero.isAirborne() ? this.hero.groundY : this.hero.probeY) - (!this.isAirborne() ? this.groundY : this.probeY));
      } else {
         this.distanceY = 0;
      }

   }

   public boolean canPounce() {
      this.pounceRange = 72;
      // Passes only when the horizontal gap is 67 to 71 px and the vertical gap is at most 7. A
      // gap of 70 rolls pounceChance; a gap of 72 never does.
      if (this.distanceX >= this.pounceRange - 5 && this.distanceX < this.pounceRange && this.distanceY <= 7 && MainCanvas.chance(this.pounceChance)) {
         return true;
      } else {
         return false;
      }
   }

   public void startFlee() {
      // Picks a point 36 to 72 px on the side away from the partner. Only minX is clamped here; a
      // step past maxX is stopped by move, which also marks the walk finished.
      if (this.groundX > this.partner.groundX) {
         this.jitter = MainCanvas.randomInt(36, 72);
         this.setDirection((byte)3);
      } else {
         this.jitter = MainCanvas.randomInt(-72, -36);
         this.setDirection((byte)2);
      }

      this.targetY = this.groundY;
      this.targetX = this.groundX + this.jitter;
      this.targetX = this.targetX < this.minX ? this.minX : this.targetX;
      this.setState((byte)1);
   }

   public boolean isCloseToTarget() {
      return this.distanceX <= 36 && this.distanceY <= 7;
   }

   public boolean isFarFromTarget() {
      return this.distanceX > 36;
   }

   public boolean isTargetAhead() {
      return this.partner.groundX > this.groundX;
   }

   public boolean isFarY() {
      return this.distanceY > 7;
   }

   public boolean isTargetBelow() {
      return this.partner.groundY > this.groundY;
   }

   /**
    * One walk step. Bounds clamp first; a side collision or a blocked direction ends the walk by
    * setting finished, and the collision method for the current direction may switch to jumping,
    * falling or climbing.
    */
   public void move(int dx, int dy) {
      this.groundX += dx;
      this.groundY += dy;
      // Entering fighters, in modes 2 and 3, pass through unclamped from outside the bounds.
      if (this.entryMode != 2 && this.entryMode != 3) {
         if (this.groundX < this.minX) {
            this.groundX = this.minX;
            this.finished = true;
            return;
         }

         if (this.groundX > this.maxX) {
            this.groundX = this.maxX;
            this.finished = true;
            return;
         }

         this.groundY = this.groundY < this.minY ? this.minY : this.groundY;
         this.groundY = this.groundY > this.maxY ? this.maxY : this.groundY;
         if (tileMap.checkSideCollision(this)) {
            this.finished = true;
            return;
         }

         // Distances are refreshed before collision, because the collision branches use
         // isWalkingState and the gaps the AI reads next tick.
         this.updateDistances();
         switch(this.moveDir) {
         case 0:
            this.collideUpward();
            break;
         case 1:
            this.collideDownward();
            break;
         case 2:
            this.collideLeft(dx);
            break;
         case 3:
            this.collideRight(dx);
         }

         // Collision that switched to falling (5) or climbing (16) already positioned the actor,
         // so the bounds are not committed again.
         if (this.state != 5 && this.state != 16) {
            this.commitBounds();
            return;
         }

         return;
      }

      this.commitBounds();
      // Entry ends once the whole body is inside the area. The width check adds bodyWidth because
      // maxX bounds the left edge; the fighter then goes idle and joins normal play.
      if (MainCanvas.isRectInside(this.bodyX, this.bodyY, this.bodyWidth, this.bodyHeight, this.minX, this.minY, this.maxX - this.minX + this.bodyWidth, this.maxY - this.minY)) {
         this.entryMode = 0;
         this.setState((byte)0);
      }

   }

   public Cat(int x, int y, int entryMode, boolean isAlly, boolean isElite) {
      this.elite = isElite;
      // typeIndex 4 selects this fighter's row in every stat table used by the compute methods.
      this.gotoCount = 62;
      this.typeIndex = 4;
      this.hero = this.game.player;
      this.ally = isAlly;
      if (!this.ally) {
         // Enemies target the hero from the start. Allies leave partner unset until
         // updateTargetAndFacing asks the game.
         this.partner = this.hero;
      }

      this.entryMode = entryMode;
      this.groundWidth = 24;
      this.footBoxHeight = MainCanvas.fontHeight();
      this.bodyWidth = this.groundWidth;
      this.bodyHeight = 65;
      this.halfBodyWidth = this.bodyWidth >> 1;
      this.stunDuration = 20;
      this.lyingDuration = 5;
      this.comboWindow = 6;
      if (this.ally) {
         x = this.hero.groundX;
         y = this.hero.groundY;
      }

      this.setPosition(x, y);
      if (this.ally) {
         this.level = 3;
      } else {
         this.level = BattleScene.sceneIndex;
         // The level moves up with a 30% roll, or down with a second 30% roll only if the first
         // failed. That gives 30% up, 21% down and 49% unchanged, then a clamp to 0..4.
         if (MainCanvas.chance(30)) {
            ++this.level;
         } else if (MainCanvas.chance(30)) {
            --this.level;
         }

         this.level = this.level < 0 ? 0 : this.level;
         this.level = this.level > 4 ? 4 : this.level;
      }

      this.patience = this.computePatience();
      this.attackChance = this.computeAttackChance();
      this.specialChance = this.computeSpecialChance();
      this.pounceChance = this.computePounceChance();
      this.maxEnergy = this.computeStartEnergy();
      this.reward = this.computeReward();
      this.energy = this.maxEnergy;
      // Set after the stats are computed, so it affects only later uses of level; the compute
      // methods already used 9 for elites.
      if (isElite) {
         this.level = 4;
      }
      
      if (ctResource == null) {
         ctResource = ResourceLoader.load("/huamao.ct");
      }

      if (frames == null) {
         frames = ResourceLoader.loadImages(ctResource, "/huamao.pkg");
      }

      if (this.ally && hzFrameIndices == null) {
         hzFrameIndices = ResourceLoader.loadIndices(ctResource, framePaths);
         hzFrames = new Image[frames.length];
         // The copy keeps every enemy frame; only the slots listed in hzFrameIndices are then
         // replaced with images from the alternate package.
         System.arraycopy(frames, 0, hzFrames, 0, frames.length);
         for (int index = 0; index < hzFrameIndices.length; ++index) {
            hzFrames[hzFrameIndices[index]] = ImageLoader.loadImageFromPackage("/huamao_HZ.pkg", framePaths[index]);
         }
      }

      if (this.sprite == null) {
         if (this.ally) {
            this.sprite = new AnimatedSprite(ctResource, hzFrames);
         } else {
            this.sprite = new AnimatedSprite(ctResource, frames);
         }
      }
      // The returned zone index is what draw compares with TileMap.currentTeam.
      this.zoneIndex = tileMap.register(this);
   }

   /**
    * Called after construction or placement to start play. It depends on partner already being set
    * for enemies using entry mode 1.
    */
   public void reset() {
      // If the cell just below the foot row is TILE_EDGE, the ground is moved down 1 px so that
      // the edge checks see the fighter standing on it.
      if (TileMap.tileValueAt(this.groundY / TileMap.tileHeight + 1, this.groundX / TileMap.tileWidth) == TILE_EDGE) {
         ++this.groundY;
      }

      this.setState((byte)0);
      this.updateTargetAndFacing();
      this.setDirection((byte)0);
      this.dead = false;
      this.tileType = -1;
      if (!this.ally) {
         if (this.entryMode == 0) {
            if (this.grounded) {
               this.setState((byte)0);
            } else if (MainCanvas.absoluteValue(this.groundX - this.minX) < 48) {
               this.groundX = this.minX - this.groundWidth;
               this.bodyX = this.groundX;
               this.entryMode = 2;
               this.setDirection((byte)3);
               this.setState((byte)1);
            } else if (MainCanvas.absoluteValue(this.groundX - this.maxX) < 48) {
               this.groundX = this.maxX + this.groundWidth;
               this.bodyX = this.groundX;
               this.entryMode = 3;
               this.setDirection((byte)2);
               this.setState((byte)1);
            } else {
               this.setState((byte)0);
            }

            this.updateTargetAndFacing();
         } else if (this.entryMode == 1) {
            this.setState((byte)5);
            // Entry mode 1 drops in from a camera height above the ground in fall state 5, facing
            // its partner.
            this.bodyY = this.groundY - TileMap.cameraHeight;
            this.updateTile(0, 0);
            this.setDirection((byte)1);
            if (this.groundX < this.partner.groundX) {
               this.setFlip(false);
            } else {
               this.setFlip(true);
            }
         }
      }

   }

   /**
    * Tests the partner's foot cells moved by offsetX. It is true only when both cells are filled
    * and neither is a hazard or slope tile. handleGrabState calls it with the 60 px that the slam
    * later moves the partner.
    */
   public boolean isBlockedBeside(int offsetX) {
      int row = this.partner.groundY / TileMap.tileHeight;
      int leftCol = (this.partner.groundX + offsetX) / TileMap.tileWidth;
      int rightCol = (this.partner.groundX + offsetX + this.partner.groundWidth) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      return leftTile != -1 && rightTile != -1 && !isHazardTile(leftTile) && !isHazardTile(rightTile) && !isSlopeTile(leftTile) && !isSlopeTile(rightTile);
   }

   public void handleGrabState() {
      if (!this.hitPaused) {
         switch(this.state) {
         // When the grab animation ends, the fighter checks the cells 60 px on the side its
         // partner faces. Only if isBlockedBeside is false does it turn, turn the partner and pull
         // the partner beside it before the slam state 26.
         case 25:
            if (this.sprite.isLastFrame()) {
               if (this.partner.isFacingLeft()) {
                  if (!this.isBlockedBeside(-60)) {
                     if (this.isFacingLeft()) {
                        this.setFacing(3);
                     } else {
                        this.setFacing(2);
                     }

                     // This reads the flip that was just changed, so the partner's new direction
                     // follows the fighter's new facing.
                     if (this.isFacingLeft()) {
                        this.partner.setDirection((byte)3);
                        this.partner.setFacing(3);
                     } else {
                        this.partner.setDirection((byte)2);
                        this.partner.setFacing(2);
                     }

                     this.partner.moveBesideTarget();
                  }
               } else if (!this.isBlockedBeside(60)) {
                  if (this.isFacingLeft()) {
                     this.setFacing(3);
                  } else {
                     this.setFacing(2);
                  }

                  if (this.isFacingLeft()) {
                     this.partner.setDirection((byte)3);
                     this.partner.setFacing(3);
                  } else {
                     this.partner.setDirection((byte)2);
                     this.partner.setFacing(2);
                  }

                  this.partner.moveBesideTarget();
               }

               this.setState((byte)26);
            }
            break;
         case 26:
            // When the slam ends, the direction follows the flip and the fighter returns to idle.
            if (this.sprite.isLastFrame()) {
               if (this.isFacingLeft()) {
                  this.setDirection((byte)3);
               } else {
                  this.setDirection((byte)2);
               }

               this.setState((byte)0);
            }
         }

      }
   }

   public boolean tryStartAttack() {
      // A climbing partner (state 16) is never attacked.
      if (this.partner.state == 16) {
         return false;
      } else {
         this.updateDistanceToTarget();
         if (this.isCloseToTarget()) {
            // A partner in the jump-attack sequence is grabbed instead of struck: both are linked
            // and faced, the partner is put into the grabbed state and placed beside the fighter,
            // and state 25 starts.
            if (this.partner.isJumpAttacking()) {
               this.linkPartner(this.partner);
               this.faceOther(this.partner);
               this.partner.startGrabbed();
               this.partner.moveBesideActor(this);
               this.setState((byte)25);
            } else {
               this.setState((byte)47);
            }

            // Mode 4 follows either opening, so updateDecide chooses the next move once the
            // fighter is idle again.
            this.setMode((byte)4);
            return true;
         } else {
            return false;
         }
      }
   }

   public void startHitPause() {
      // updateAi counts hitPauseTicks 0, 1 and 2 and ends the pause on the third paused tick.
      this.hitPauseTicks = 0;
      this.hitPaused = true;
   }

   public boolean isTooFarY() {
      return this.distanceY > 10;
   }

   public void checkInteraction() {
      // Checked in a fixed order: a push or crush from the game wins, allies stop there, and a
      // hero in revive phase 2 knocks any nearby enemy down with state 98 and no distance test.
      if (this.game.tryPush(this)) {
      } else if (this.game.tryCrush(this)) {
      } else if (this.ally) {
      } else if (this.hero.revivePhase == 2) {
         this.linkPartner(this.hero);
         this.faceTowards(this.hero);
         this.startHitPause();
         this.hero.startHitPause();
         this.setState((byte)98);
         this.setMode((byte)0);
      } else if (!this.hitPaused) {
         if (this.state != 21) {
            // Everything below measures against the hero, and the fighter ignores it when more
            // than 10 px apart vertically.
            this.updateDistanceToPlayer();
            if (this.isTooFarY()) {
               return;
            }

            // A stunned fighter within 36 px of a walking hero is caught by the hero: attachTo
            // links them and state 21 places this fighter beside the hero.
            if (!this.isFarFromTarget() && this.hero.isWalking() && this.isStunned()) {
               this.linkPartner(this.hero);
               this.hero.attachTo(this);
               this.startHeld();
            } else if (this.hero.isActing()) {
               this.pickedIndex = this.hero.findAttackSlot();
               if (this.pickedIndex != -1) {
                  // The hero's active attack box is copied into hitBox and tested against this
                  // sprite's kind 0 box.
                  this.hero.loadHitBoxes(this.pickedIndex, 0, this.hitBox);
                  if (this.sprite.collides(0, this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3])) {
                     this.linkPartner(this.hero);
                     this.faceTowards(this.hero);
                     this.startHitPause();
                     this.hero.startHitPause();
                     // With specialChance, the hit takes energy without playing the reaction
                     // state; otherwise the reaction state, entered through setState, applies the
                     // damage itself.
                     if (MainCanvas.chance(this.specialChance)) {
                        this.applyDamage(HIT_REACTIONS[this.pickedIndex - 1], this.hero.computeDamage());
                     } else {
                        this.setState(HIT_REACTIONS[this.pickedIndex - 1]);
                        this.setMode((byte)0);
                     }

                     // The same reaction code picks the hit effect sprite, drawn at this fighter's
                     // centre.
                     this.game.spawnSprite(HIT_REACTIONS[this.pickedIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
                  }

               }
            }
         }
      }
   }

   public void tryAttackNearby() {
      // Skipped while paused, outside an attack frame, while the hero partner is reviving or
      // invincible, or when the partner shows no kind 0 box.
      if (this.hitPaused) {
      } else if (!this.isInAttackState()) {
      } else if (this.partner == this.hero && (this.hero.revivePhase > 0 || this.hero.invincibleTimer > 0)) {
      } else if (this.partner.getHitBoxCount(0) == 0) {
      } else {
         this.updateDistanceToTarget();
         if (this.isFarY()) {
         } else {
            this.attackIndex = this.findAvailableAttack();
            if (this.attackIndex != -1) {
               this.partner.loadHitBoxes(0, 0, this.hitBox);
               if (this.sprite.collides(this.attackIndex, this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3])) {
                  this.linkPartner(this.partner);
                  this.faceOther(this.partner);
                  this.startHitPause();
                  this.partner.startHitPause();
                  // On contact both sides pause. The partner's reaction state comes from
                  // attackStates; for example, kind 1 gives state 8.
                  this.partner.setState(this.attackStates[this.attackIndex - 1]);
                  this.game.spawnSprite(this.attackStates[this.attackIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
               }

            }
         }
      }
   }

   public void updateAi() {
      // While paused the AI is frozen. hitPauseTicks counts 0, 1 and 2, the pause ends on the tick
      // that sees 2, and then the counter steps to 3.
      if (this.hitPaused) {
         if (this.hitPauseTicks == 2) {
            this.endHitPause();
         }

         ++this.hitPauseTicks;
      } else {
         // Hit checks run before facing and mode logic, so a hit this tick shows up in the state
         // those steps read.
         this.updateTargeting();
         this.updateTargetAndFacing();
         this.handleGrabState();
         this.runMoveBehavior();
      }
   }

   public void updateTargeting() {
      if (this.partner == null) {
      } else {
         this.checkInteraction();
         this.tryAttackNearby();
      }
   }

   public void update() {
      this.updateAi();
      if (!this.game.cameraMoving) {
         if (!this.hitPaused) {
            // The combo step resets after comboWindow ticks spent outside attack states 47 and 48;
            // attacking holds the timer where it is.
            if (this.state != 47 && this.state != 48) {
               if (this.comboTimer < this.comboWindow) {
                  ++this.comboTimer;
               } else {
                  this.comboStep = 0;
               }
            }

            if (this.cardTimer > 0) {
               --this.cardTimer;
               if (this.cardTimer == 0) {
                  if (this.ally) {
                     this.game.hideAllyCard(this);
                  } else {
                     this.game.hideEnemyCard(this);
                  }
               }
            }

            // Movement for the current state. States 5 and 12 are checked after this switch, so a
            // rise that becomes a fall (4 to 5) or a knockback that becomes a fall (11 to 12)
            // takes its first falling step in the same tick.
            switch(this.state) {
            case 0:
               this.tickIdle();
               break;
            case 1:
               this.updateWalk();
               break;
            case 3:
               this.onJumpStart();
               break;
            case 4:
               this.updateJumpRise();
               break;
            case 6:
               this.onLand();
               break;
            case 11:
               this.updateKnockback();
               break;
            case 14:
               this.updateLying();
               break;
            case 16:
               this.updateClimb();
               break;
            case 20:
               this.tickStunned();
               break;
            case 49:
               this.updatePitFall();
               break;
            case 50:
               this.updateFadeOut();
            }

            if (this.state == 5) {
               this.updateJumpFall();
            }

            if (this.state == 12) {
               this.updateFall();
            }

         }
      }
   }

   public void runMoveBehavior() {
      // Neither a dying fighter (state 50) nor one at zero energy runs any AI.
      if (this.state != 50) {
         if (this.energy > 0) {
            switch(this.moveMode) {
            case 0:
               this.seekTarget();
               break;
            case 1:
               this.updateWait();
               break;
            case 2:
               this.chaseOrAttack();
               break;
            case 3:
               this.updateRetreat();
               break;
            case 4:
               this.updateDecide();
            }

         }
      }
   }

   /**
    * The entry action runs before moveMode changes. Mode 1 restarts the wait at idle, mode 2 picks
    * a walk target, mode 3 picks a flee point, and modes 0 and 4 only record the mode.
    */
   public void setMode(byte mode) {
      switch(mode) {
      case 1:
         this.waitCounter = 0;
         this.setState((byte)0);
         break;
      case 2:
         this.chooseTargetMove();
         break;
      case 3:
         this.startFlee();
      }

      this.moveMode = mode;
   }

   public void seekTarget() {
      // Seeking waits until fighting is enabled or allies are hidden, and never runs during an
      // edge entry.
      if (TileMap.fightEnabled || TileMap.allyHidden) {
         if (this.entryMode != 2 && this.entryMode != 3) {
            if (this.state == 0) {
               if (this.partner == null) {
                  this.partner = this.game.pickTarget(this.ally);
                  if (this.partner == null) {
                     return;
                  }
               }

               this.setMode((byte)1);
            }
         }
      }
   }

   public void updateWait() {
      if (this.partner == null) {
      } else if (this.partner.state != 49 && this.partner.energy > 0) {
         ++this.waitCounter;
         if (this.waitCounter >= this.patience) {
            this.setMode((byte)2);
         }

      } else {
         this.partner = null;
         this.setState((byte)0);
         this.setMode((byte)0);
      }
   }

   public void chaseOrAttack() {
      if (this.partner == null) {
      } else if (this.partner.state != 49 && this.partner.energy > 0) {
         if (this.state == 0 || this.state == 1) {
            // While idle or walking it tries to open an attack each tick. If the target is out of
            // reach and the walk has arrived, the fighter waits again.
            if (!this.tryStartAttack() && this.isAtTarget()) {
               this.setMode((byte)1);
            }
         }
      } else if (!this.isAirborne()) {
         this.partner = null;
         this.setState((byte)0);
         this.setMode((byte)0);
      }
   }

   public void updateRetreat() {
      if (this.partner == null) {
      } else if (this.partner.state != 49 && this.partner.energy > 0) {
         if (this.isAtTarget()) {
            this.setMode((byte)1);
         }

      } else {
         if (!this.isAirborne()) {
            this.partner = null;
            this.setState((byte)0);
            this.setMode((byte)0);
         }

      }
   }

   public void updateDecide() {
      if (this.partner == null) {
      } else {
         // Decides only when idle with no action animation. With attackChance 30: 30% try to
         // attack, 35% wait, 35% flee. An attack try that fails leaves mode 4 to roll again next
         // tick.
         if (this.actionAnim == 0 && this.state == 0) {
            if (this.partner.state == 49 || this.partner.energy <= 0) {
               this.partner = null;
               this.setMode((byte)0);
               return;
            }

            if (MainCanvas.chance(this.attackChance)) {
               this.tryStartAttack();
            } else if (MainCanvas.chance(50)) {
               this.setMode((byte)1);
            } else {
               this.setMode((byte)3);
            }
         }

      }
   }

   public void startSlammed() {
      this.setState((byte)2);
   }

   public void updateLying() {
      ++this.lyingTicks;
      // After lyingDuration ticks on the ground, a fighter with no energy starts the death blink
      // (50); any other gets up with state 15, whose last frame returns it to idle.
      if (this.lyingTicks >= this.lyingDuration) {
         if (this.energy == 0) {
            this.setState((byte)50);
         } else {
            this.setState((byte)15);
         }
      }

   }

   public void tickStunned() {
      ++this.stunTicks;
      // Uses == with stunTicks, which every hit-reaction entry resets to 0, so the stun ends
      // exactly stunDuration ticks after the latest hit.
      if (this.stunTicks == this.stunDuration) {
         if (this.energy <= 0) {
            this.setState((byte)50);
         } else {
            this.setState((byte)0);
         }
      }

   }

   public void updatePitFall() {
      ++this.respawnTimer;
      // After 15 ticks a fighter with energy left comes back at probeX and probeY; otherwise it
      // dies. Entering 49 already set energy to zero through damage type 49.
      if (this.respawnTimer == 15) {
         if (this.energy <= 0) {
            this.setState((byte)50);
         } else {
            this.groundX = this.probeX;
            this.groundY = this.probeY;
            this.commitBounds();
            this.setState((byte)0);
         }
      }

   }

   public void onEnterNoop() {
   }

   public void tickIdle() {
   }

   public void updateClimb() {
      if (!this.climbPaused) {
         switch(this.moveDir) {
         case 0:
            this.moveVertically(-4);
            break;
         case 1:
            this.moveVertically(4);
         }

      }
   }

   public void updateWalk() {
      // Direction encoding used throughout: 0 moves y by -4, 1 by +4, 2 moves x by -5 and 3 by +5,
      // per tick.
      switch(this.moveDir) {
      case 0:
         this.move(0, -4);
         break;
      case 1:
         this.move(0, 4);
         break;
      case 2:
         this.move(-5, 0);
         break;
      case 3:
         this.move(5, 0);
      }

   }

   public void updateKnockback() {
      switch(this.moveDir) {
      case 2:
         // Rises by the ARC_TABLE entry for arcStep while drifting ARC_SPEEDS sideways. Past the
         // row's end the fighter enters fall state 12, which replays the row backwards.
         this.moveBy(-ARC_SPEEDS[this.arcKind], -ARC_TABLE[this.arcKind][this.arcStep]);
         break;
      case 3:
         this.moveBy(ARC_SPEEDS[this.arcKind], -ARC_TABLE[this.arcKind][this.arcStep]);
      }

      ++this.arcStep;
      if (this.arcStep >= ARC_TABLE[this.arcKind].length) {
         this.setState((byte)12);
      }

   }

   public void updateFall() {
      switch(this.moveDir) {
      case 2:
         this.moveBy(-ARC_SPEEDS[this.arcKind], ARC_TABLE[this.arcKind][this.arcStep]);
         break;
      case 3:
         this.moveBy(ARC_SPEEDS[this.arcKind], ARC_TABLE[this.arcKind][this.arcStep]);
      }

      if (this.state == 14) {
      } else {
         // The index stops at 0, so the first table value keeps repeating until a landing check
         // changes the state.
         if (this.arcStep > 0) {
            --this.arcStep;
         }

      }
   }

   /**
    * Runs after a downward walk step. Ladder cells start a downward climb from the row top, gaps
    * start a fall, and TILE_EDGE takes the 4 px step back.
    */
   public void collideDownward() {
      int row = this.groundY / TileMap.tileHeight;
      int leftCol = this.groundX / TileMap.tileWidth;
      int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
         if (this.groundX % TileMap.tileWidth <= 6) {
            this.groundX = leftCol * TileMap.tileWidth;
            this.groundY = row * TileMap.tileHeight;
            this.commitBounds();
            // The tile under the climb start becomes tileType unless it is TILE_EDGE, so the later
            // landing checks compare against the floor the fighter climbed from.
            int tileBelow = this.findTileBelow(0, -4);
            if (tileBelow != TILE_EDGE) {
               this.tileType = tileBelow;
            }

            this.setState((byte)16);
            return;
         }
      } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92) && (this.groundX + this.groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
         this.groundX = rightCol * TileMap.tileWidth;
         this.groundY = row * TileMap.tileHeight;
         this.commitBounds();
         int tileBelow = this.findTileBelow(0, -4);
         if (tileBelow != TILE_EDGE) {
            this.tileType = tileBelow;
         }

         this.setState((byte)16);
         return;
      }

      if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
         // With both feet over empty cells the fighter falls (state 5). tileType drops by one and
         // the ground moves up a row, which the landing checks use as the expected floor.
         if (leftTile == -1 && rightTile == -1) {
            this.setState((byte)5);
            this.updateTile(0, -4);
            --this.tileType;
            this.adjustToTarget(0, -4);
            this.groundY -= TileMap.tileHeight;
            return;
         }

         int neighbour;
         // One foot over a slope or a gap, with an open or hazard neighbour cell, makes the
         // fighter fall when its foot is outside the top-half test for that cell.
         if (isSlopeTile(leftTile) || leftTile == -1) {
            neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
               this.setState((byte)5);
               this.updateTile(0, -4);
               this.adjustToTarget(0, 0);
            }
         }

         if (isSlopeTile(rightTile) || rightTile == -1) {
            neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
               this.setState((byte)5);
               this.updateTile(this.groundWidth, -4);
               this.adjustToTarget(this.groundWidth, 0);
            }
         }

      } else {
         // On TILE_EDGE this tick's 4 px downward walk step is undone.
         this.groundY -= 4;
      }
   }

   public void checkLandingDown() {
      // Landing checks use the body box, which moves in the air, while groundX and groundY keep
      // the last floor position.
      int footRow = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
      int leftCol = this.bodyX / TileMap.tileWidth;
      int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
      int baseRow = this.groundY / TileMap.tileHeight;
      int baseCol = this.groundX / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(footRow, leftCol);
      int rightTile = TileMap.tileValueAt(footRow, rightCol);
      if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
         if (this.tileType == -1) {
         } else {
            if (leftCol == baseCol && footRow == baseRow) {
               this.commitBounds();
               this.setState((byte)6);
            }

         }
      } else {
         // Hitting TILE_EDGE lands at once: the feet are placed on that row's top and the ground
         // box is rolled back to match.
         this.bodyY = footRow * TileMap.tileHeight - this.bodyHeight;
         this.rollbackBounds();
         this.setState((byte)6);
      }
   }

   public void checkLandingLeft() {
      if (this.state != 5 && this.state != 12) {
         return;
      }

      // A fighter falling from a knockback (12) lands into 13; a fighter falling from a jump lands
      // into 6.
      int landingState = this.state == 12 ? 13 : 6;
      int footRow = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
      int leftCol = this.bodyX / TileMap.tileWidth;
      int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
      int baseRow = this.groundY / TileMap.tileHeight;
      int baseCol = this.groundX / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(footRow, leftCol);
      int rightTile = TileMap.tileValueAt(footRow, rightCol);
      if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
         this.bodyY = footRow * TileMap.tileHeight - this.bodyHeight;
         this.rollbackBounds();
         this.setState((byte)landingState);
         return;
      }

      if (this.tileType == -1) {
      } else {
         // The body's feet are back over the floor cell it left, so the move is committed and the
         // fighter lands there.
         if (leftCol == baseCol && footRow == baseRow) {
            this.commitBounds();
            this.setState((byte)landingState);
         } else if (leftTile == this.tileType) {
            // Landing on a cell matching tileType puts the feet pixelOffsetY below the row top.
            this.bodyY = footRow * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
            this.rollbackBounds();
            this.setState((byte)landingState);
         } else {
            if (isSlopeTile(leftTile)) {
               // A slope cell matches when its value minus 20 equals tileType, and only when the
               // body is in the top-left half of that cell.
               leftTile -= 20;
               if (leftTile == this.tileType && this.bodyInTopLeftHalf(leftCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                  this.bodyY = footRow * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
                  this.rollbackBounds();
                  this.setState((byte)landingState);
               }
            }

         }
      }
   }

   public void checkLandingRight() {
      if (this.state != 5 && this.state != 12) {
         return;
      }

      int landingState = this.state == 12 ? 13 : 6;
      int footRow = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
      int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
      int leftCol = this.bodyX / TileMap.tileWidth;
      int baseRow = this.groundY / TileMap.tileHeight;
      // The right version measures the base column from the ground box's right edge, so it matches
      // the foot that leads a rightward fall.
      int baseCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
      int rightTile = TileMap.tileValueAt(footRow, rightCol);
      int leftTile = TileMap.tileValueAt(footRow, leftCol);
      if (rightTile == TILE_EDGE || leftTile == TILE_EDGE) {
         this.bodyY = footRow * TileMap.tileHeight - this.bodyHeight;
         this.rollbackBounds();
         this.setState((byte)landingState);
         return;
      }

      if (this.tileType == -1) {
      } else {
         if (rightCol == baseCol && footRow == baseRow) {
            this.commitBounds();
            this.setState((byte)landingState);
         } else if (rightTile == this.tileType) {
            this.bodyY = footRow * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
            this.rollbackBounds();
            this.setState((byte)landingState);
         } else {
            if (isSlopeTile(rightTile)) {
               rightTile -= 20;
               if (rightTile == this.tileType && this.bodyInTopRightHalf(rightCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                  this.bodyY = footRow * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
                  this.rollbackBounds();
                  this.setState((byte)landingState);
               }
            }

         }
      }
   }

   public void moveBy(int dx, int dy) {
      // Airborne step. It moves the body y unclamped, moves both x positions clamped to
      // minX..maxX, and then runs the landing or wall checks for the direction. Any of these can
      // change the state.
      this.bodyY += dy;
      this.groundX += dx;
      this.groundX = this.groundX < this.minX ? this.minX : this.groundX;
      this.groundX = this.groundX > this.maxX ? this.maxX : this.groundX;
      this.bodyX += dx;
      this.bodyX = this.bodyX < this.minX ? this.minX : this.bodyX;
      this.bodyX = this.bodyX > this.maxX ? this.maxX : this.bodyX;
      switch(this.moveDir) {
         case 1:
            this.checkLandingDown();
            break;
         case 2:
            this.collideLeft(dx);
            this.checkLandingLeft();
            break;
         case 3:
            this.collideRight(dx);
            this.checkLandingRight();
      }

      // A body that falls below maxY enters the pit-fall state 49.
      if (this.bodyY + this.bodyHeight > this.maxY) {
         this.setState((byte)49);
      }

      // A side hit on the way down pulls the body back in line with the ground x.
      if (tileMap.checkSideCollisionDown(this)) {
         this.bodyX = this.groundX;
      }

   }

   public void updateJumpRise() {
      switch(this.moveDir) {
      case 2:
         // Rises by JUMP_TABLE[arcStep] each tick. When the table ends, state 5 begins, and its
         // entry sets arcStep back to the last index so the fall mirrors the rise.
         this.moveBy(-5, -JUMP_TABLE[this.arcStep]);
         break;
      case 3:
         this.moveBy(5, -JUMP_TABLE[this.arcStep]);
      }

      // If this step turned into idle, the arc index is left alone.
      if (this.state == 0) {
      } else {
         ++this.arcStep;
         if (this.arcStep == JUMP_TABLE.length) {
            this.setState((byte)5);
         }
      }
   }

   public void updateJumpFall() {
      switch (this.moveDir) {
         case 1:
            // Direction 1 falls straight down; 2 and 3 also drift 5 px sideways each tick.
            this.moveBy(0, JUMP_TABLE[this.arcStep]);
            break;
         case 2:
            this.moveBy(-5, JUMP_TABLE[this.arcStep]);
            break;
         case 3:
            this.moveBy(5, JUMP_TABLE[this.arcStep]);
            break;
      }

      if (this.state == 0) {
         return;
      } else {
         if (this.arcStep > 0) {
            --this.arcStep;
         }

      }
   }

   public void faceTowards(Entity other) {
      // Flipped when to the right of the other entity; the direction becomes 3 when flipped and 2
      // otherwise.
      this.sprite.setFlipX(this.groundX > other.groundX);
      this.setDirection((byte)(this.sprite.flipX ? 3 : 2));
   }

   public void faceOther(Actor actor) {
      // Turns the other actor to face this one. The hero is turned through setMoveDir and every
      // other actor through setDirection.
      actor.sprite.setFlipX(actor.groundX > this.groundX);
      if (actor == this.hero) {
         actor.setMoveDir((byte)(actor.sprite.flipX ? 3 : 2));
      } else {
         actor.setDirection((byte)(actor.sprite.flipX ? 3 : 2));
      }

   }

   public void setMoveDir(byte dir) {
      if (this.moveDir != dir) {
         this.moveDir = dir;
      }

   }
}
