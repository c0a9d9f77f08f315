import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cat extends Actor implements GameConstants {
   public static final byte GRAB_ACTION = 25;
   public static final byte RELEASE_ACTION = 26;
   static ResourceLoader ctResource;
   static Image[] frames;
   static String[] framePaths = new String[]{"f-1.png", "f-2.png", "f-3.png", "f-4.png", "f-5.png", "f-6.png"};
   static int[] hzFrameIndices = null;
   static Image[] hzFrames = null;
   byte moveMode;
   int reward;
   int patience;
   int attackChance;
   int pounceChance;
   int specialChance;
   int waitCounter;
   int distanceX;
   int distanceY;
   int targetX;
   int targetY;
   byte[] attackAnims = new byte[]{17, 18, 19};
   int[] attackKinds = new int[]{1, 2, 3, 4, 5};
   byte[] attackStates = new byte[]{8, 9, 20, 98, 99};
   byte[] specialAnims;
   int specialIndex;
   int entryMode;
   int jitter;
   int randomOffset;
   boolean finished;
   int hitFlag;
   int spareInt;
   int[] hitBox = new int[4];
   int pickedIndex;
   int attackIndex;
   int pounceRange;

   public int computeStartEnergy() {
      return HP_TABLE[this.centerX] + (this.longFlag ? 9 : this.ifCount) * 20;
   }

   public int computeReward() {
      return REWARD_TABLE[this.centerX] + (this.longFlag ? 9 : this.ifCount) * 3;
   }

   public int computePatience() {
      return PATIENCE_TABLE[this.centerX] - (this.longFlag ? 9 : this.ifCount);
   }

   public int computeAttackChance() {
      return AMBUSH_CHANCE_TABLE[this.centerX] + (this.longFlag ? 9 : this.ifCount) * 2;
   }

   public int computePounceChance() {
      return JUMP_IN_CHANCE_TABLE[this.centerX] + (this.longFlag ? 9 : this.ifCount) * 2;
   }

   public int computeSpecialChance() {
      return SPECIAL_CHANCE_TABLE[this.centerX] + (this.longFlag ? 9 : this.ifCount) * 2;
   }

   public void setEnergy(int energy) {
      this.edgeY2 = energy;
   }

   public void resetEnergy() {
      this.edgeY2 = this.frameY2;
   }

   public void resetFromPlayer() {
      this.setPosition(this.hero.tryCount, this.hero.newCount);
      this.setState((byte)0);
      this.setMode((byte)0);
      this.setDirection((byte)3);
      this.tileType = this.hero.tileType;
      this.indexValue = this.hero.indexValue;
      this.jumpY2 = this.hero.jumpY2;
      this.intCount = this.hero.intCount;
      this.height = this.hero.height;
      this.doCount = this.hero.doCount;
      this.partner = null;
   }

   public void idleHook() {
      if (this.active) {
      }
   }

   public void startLeap() {
      this.setState((byte)22);
   }

   public void resetToIdle() {
      this.setState((byte)0);
   }

   public void prepareStrike() {
      if (this.isFacingRight()) {
         this.setDirection((byte)2);
      } else {
         this.setDirection((byte)3);
      }

      this.setState((byte)21);
   }

   public void setTarget(Actor actor) {
      this.partner = actor;
   }

   public void updateFadeOut() {
      this.voidCount++;
      if (this.voidCount >= FLASH_TIME) {
         this.elseFlag = true;
         this.game.addScore(this.reward);
         if (this.charFlag && this.game.countdownValue > 0) {
            this.game.findSpecialObject().removeActor(this);
         }
      }

   }

   public void applyDamage(byte damageType, int bonus) {
      if (this.edgeY2 != 0) {
         this.speed = 20;
         if (this.active) {
            bonus = 0;
            this.game.showAllyCard(this);
         } else {
            if (this.partner != this.hero) {
               bonus = 0;
            }

            this.game.showEnemyCard(this);
         }

         switch(damageType) {
         case 8:
            this.edgeY2 -= 2 + bonus;
            break;
         case 9:
            this.edgeY2 -= 3 + bonus;
            break;
         case 20:
            this.edgeY2 -= 3 + bonus;
            break;
         case 49:
            this.edgeY2 = -20;
            break;
         case 98:
            this.edgeY2 -= 5 + bonus;
            break;
         case 99:
            this.edgeY2 -= 10 + bonus;
            break;
         case 100:
            this.edgeY2 -= 8 + bonus;
            break;
         default:
            break;
         }

         if (this.edgeY2 <= 0) {
            this.edgeY2 = 0;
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

         if (this.hero.getState() == 48) {
            MainCanvas.startShake(2);
         }

      }
   }

   public void chooseAttackAnim() {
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
      if (this.moveDir != dir) {
         this.moveDir = dir;
      }

   }

   public void chooseTargetMove() {
      this.updateDistanceToTarget();
      if (this.partner.state == 16) {
         if (this.distanceX <= 36) {
            this.setState((byte)0);
            return;
         }

         this.targetX = this.partner.tryCount;
         this.targetY = this.newCount;
         if (this.tryCount < this.targetX) {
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

   public void moveTowardRandomPoint() {
      this.jitter = MainCanvas.randomInt(-36, 36);
      this.targetX = this.partner.tryCount + this.jitter;
      this.targetX = this.targetX < this.jumpY2 ? this.jumpY2 : this.targetX;
      this.targetX = this.targetX > this.intCount ? this.intCount : this.targetX;
      this.targetY = this.newCount;
      if (this.tryCount < this.targetX) {
         this.setDirection((byte)3);
      } else {
         this.setDirection((byte)2);
      }

      if ((TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1 || TileMap.tileValueAt(this.targetY / TileMap.tileHeight, (this.targetX + this.byteCount) / TileMap.tileWidth) == -1) && TileMap.tileValueAt(this.newCount / TileMap.tileHeight, this.tryCount / TileMap.tileWidth) != TILE_EDGE && TileMap.tileValueAt(this.newCount / TileMap.tileHeight, (this.tryCount + this.byteCount) / TileMap.tileWidth) != TILE_EDGE) {
         this.randomOffset = MainCanvas.randomInt(-7, 7);
         this.targetX = this.tryCount;
         this.targetY = this.partner.newCount + this.randomOffset;
         this.targetY = this.targetY < this.height ? this.height : this.targetY;
         this.targetY = this.targetY > this.doCount ? this.doCount : this.targetY;
         if (this.newCount < this.targetY) {
            this.setDirection((byte)1);
         } else {
            this.setDirection((byte)0);
         }
      }

      this.setState((byte)1);
   }

   public void moveAroundObstacle() {
      if (TileMap.tileValueAt(this.newCount / TileMap.tileHeight, this.tryCount / TileMap.tileWidth) != TILE_EDGE && TileMap.tileValueAt(this.newCount / TileMap.tileHeight, (this.tryCount + this.byteCount) / TileMap.tileWidth) != TILE_EDGE) {
         this.randomOffset = MainCanvas.randomInt(-7, 7);
         this.targetX = this.tryCount;
         this.targetY = this.partner.newCount + this.randomOffset;
         this.targetY = this.targetY < this.height ? this.height : this.targetY;
         this.targetY = this.targetY > this.doCount ? this.doCount : this.targetY;
         if (this.newCount < this.targetY) {
            this.setDirection((byte)1);
         } else {
            this.setDirection((byte)0);
         }

         if (TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1) {
            this.jitter = MainCanvas.randomInt(-36, 36);
            this.targetX = this.partner.tryCount + this.jitter;
            this.targetX = this.targetX < this.jumpY2 ? this.jumpY2 : this.targetX;
            this.targetX = this.targetX > this.intCount ? this.intCount : this.targetX;
            this.targetY = this.newCount;
            if (this.tryCount < this.targetX) {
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
      return this.finished ? true : (MainCanvas.absoluteValue(this.tryCount - this.targetX) <= 5 && MainCanvas.absoluteValue(this.newCount - this.targetY) <= 4 ? true : false);
   }

   public void setState(byte newState) {
      if (this.state != newState) {
         this.prevState = this.state;
         this.state = newState;
         if (newState != 47 && (this.state != 5 || this.actionFlag <= 0) && this.state < 98) {
            this.sprite.setSequence(this.state);
         }

         switch(this.state) {
         case 0:
            this.finished = true;
            this.actionFlag = 0;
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
            this.currentTile = JUMP_TABLE.length - 1;
            return;
         case 6:
            this.game.spawnEffect(0, this.tryCount + this.byteCount / 2, this.newCount);
            return;
         case 8:
            this.applyDamage((byte)8, this.hero.computeDamage());
            this.healthPoints = 0;
            if (isAirborneState(this.prevState)) {
               this.nextState = 1;
               this.setState((byte)12);
            }
            return;
         case 9:
            this.applyDamage((byte)9, this.hero.computeDamage());
            this.healthPoints = 0;
            if (isAirborneState(this.prevState)) {
               this.nextState = 1;
               this.setState((byte)12);
            }
            return;
         case 11:
            if (this.nextState == 1) {
               this.currentTile = 2;
               return;
            }
            this.currentTile = 0;
            return;
         case 12:
            this.actionFlag = 0;
            this.currentTile = ANIM_TABLE[this.nextState].length - 1;
            return;
         case 13:
            this.game.spawnEffect(0, this.tryCount + this.byteCount / 2, this.newCount);
            return;
         case 14:
            this.score = 0;
            return;
         case 16:
            this.blocked = false;
            return;
         case 20:
            this.applyDamage((byte)20, this.hero.computeDamage());
            this.healthPoints = 0;
            if (isAirborneState(this.prevState)) {
               this.nextState = 1;
               this.setState((byte)12);
            }
            return;
         case 21:
            if (this.partner.isFacingRight()) {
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
            this.updateTile(0, 0);
            this.currentTile = 0;
            this.nextState = 3;
            this.setMode((byte)0);
            return;
         case 23:
            this.applyDamage((byte)98, this.hero.computeDamage());
            break;
         case 26:
            this.partner.startBlock();
            return;
         case 47:
            this.chooseAttackAnim();
            return;
         case 48:
            this.startSpecialAnim();
            return;
         case 49:
            this.jumpVelocity = 0;
            this.applyDamage((byte)49, 0);
            return;
         case 50:
            this.entryMode = 0;
            this.voidCount = 0;
            this.sprite.setSequence(14);
            return;
         case 98:
            this.updateTile(0, 0);
            this.applyDamage((byte)98, this.hero.computeDamage());
            this.setMode((byte)0);
            this.nextState = 1;
            this.setState((byte)10);
            return;
         case 99:
            this.updateTile(0, 0);
            this.applyDamage((byte)99, this.hero.computeDamage());
            this.setMode((byte)0);
            this.nextState = 0;
            this.setState((byte)10);
            return;
         case 100:
            this.updateTile(0, 0);
            this.applyDamage((byte)100, this.hero.computeDamage());
            this.setMode((byte)0);
            this.nextState = 2;
            this.setState((byte)10);
            return;
         default:
            return;
         }

         this.updateTile(0, 0);
         this.currentTile = 0;
      }

   }

   public void draw(Graphics graphics) {
      if (TileMap.currentTeam != this.indexValue) {
         return;
      } else {
         if (this.active && TileMap.allyHidden) {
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
      MainCanvas.resetClip(g);
      g.setColor(0);
      if (this.active) {
         g.fillRect(this.tryCount - TileMap.viewX, this.newCount - 1 - TileMap.viewY, this.byteCount, 3);
         g.drawLine(this.tryCount - 1 - TileMap.viewX, this.newCount - TileMap.viewY, this.tryCount + this.byteCount - TileMap.viewX, this.newCount - TileMap.viewY);
      } else {
         g.fillRect(this.tryCount - TileMap.viewX, this.newCount - 1 - TileMap.viewY, this.byteCount, 3);
         g.drawLine(this.tryCount - 1 - TileMap.viewX, this.newCount - TileMap.viewY, this.tryCount + this.byteCount - TileMap.viewX, this.newCount - TileMap.viewY);
      }

   }

   public void startHeld() {
      this.setState((byte)21);
   }

   public void moveBesideTarget() {
      int posY = this.partner.newCount;
      int posX;
      if (this.sprite.flipX) {
         posX = this.partner.tryCount + 12;
      } else {
         posX = this.partner.tryCount - 12;
      }

      this.setPosition(posX, posY);
   }

   public void moveBesideActor(Actor actor) {
      int posY = actor.newCount;
      int posX;
      if (this.sprite.flipX) {
         posX = actor.tryCount + 12;
      } else {
         posX = actor.tryCount - 12;
      }

      this.setPosition(posX, posY);
   }

   public void setFacing(int dir) {
      this.sprite.setFlipX(dir == 2);
   }

   public boolean isFacingRight() {
      return this.sprite.flipX;
   }

   public void setAnimation(byte animation) {
      if (this.actionFlag != animation) {
         this.actionFlag = animation;
         this.sprite.setSequence(this.actionFlag);
      }

   }

   public boolean isJumping() {
      return this.sprite.sequence == 7;
   }

   public boolean isInAttackState() {
      return this.state != 47 && this.state != 26 && this.state != 48 && this.sprite.sequence != 7 ? false : true;
   }

   public int findAvailableAttack() {
      for(int index = 0; index < this.attackKinds.length; ++index) {
         if (this.sprite.getHitBoxCount(this.attackKinds[index]) > 0) {
            return this.attackKinds[index];
         }
      }

      return -1;
   }

   public void drawHitBox(Graphics graphics) {
      MainCanvas.resetClip(graphics);
      this.hitFlag = this.sprite.getHitBoxCount(1);
      if (this.hitFlag != 0) {
         this.sprite.loadHitBox(1, 0);
         graphics.setColor(65535);
         graphics.drawRect(this.sprite.hitBox[0] - TileMap.viewX, this.sprite.hitBox[1] - TileMap.viewY, this.sprite.hitBox[2], this.sprite.hitBox[3]);
      }

   }

   public void drawSprite(Graphics g) {
      if (this.state != 49) {
         if (this.state != 50 || this.prevState != 49) {
            // blink while the hit or death timers run
            if (this.jumpVelocity > 0) {
               --this.jumpVelocity;
               if (this.jumpVelocity % 4 == 0) {
                  return;
               }
            }

            if (this.voidCount > 0 && this.voidCount % 4 == 0) {
               return;
            }

            this.sprite.setPosX(this.forCount + this.tileStartX);
            this.sprite.setPosY(this.gridY2 + this.caseIndex);
            this.sprite.drawAt(g, TileMap.viewX, TileMap.viewY);
            switch(this.state) {
            case 2:
               if (this.sprite.frameIndex == 8) {
                  this.takeHeavyHit();
               }

               if (this.sprite.isLastFrame()) {
                  if (this.isFacingRight()) {
                     this.tryCount -= 60;
                  } else {
                     this.tryCount += 60;
                  }

                  this.commitBounds();
                  this.setState((byte)14);
               }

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
                     this.forCount -= 60;
                  } else {
                     this.forCount += 60;
                  }

                  this.gridY2 -= 50;
                  this.tryCount = this.forCount;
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

            if (!this.blocked && !this.dirty) {
               if (this.state == 16 && this.moveDir == 1) {
                  this.sprite.retreatFrame(MainCanvas.animationsPaused);
               } else {
                  this.sprite.advanceFrame(MainCanvas.animationsPaused);
               }
            }

            if (this.actionFlag > 0 && this.sprite.isLastFrame()) {
               if (this.actionFlag == 7) {
                  this.sprite.setSequence(5);
               }

               this.actionFlag = 0;
            }

         }
      }
   }

   public void takeHeavyHit() {
      this.speed = 20;
      if (this.active) {
         this.game.showAllyCard(this);
      } else {
         if (this.partner != this.hero) {
         }

         this.game.showEnemyCard(this);
      }

      this.edgeY2 -= 15;
      if (this.edgeY2 <= 0) {
         this.edgeY2 = 0;
      }

      MainCanvas.startShake(3);
   }

   public void moveVertically(int dy) {
      this.gridY2 += dy;
      if (this.gridY2 < this.height) {
         this.gridY2 = this.height;
         this.setDirection((byte)1);
      }

      if (this.gridY2 > this.doCount - this.caseIndex) {
         this.gridY2 = this.doCount - this.caseIndex;
         this.setDirection((byte)0);
      }

      switch(this.moveDir) {
      case 0:
         this.snapRight();
         break;
      case 1:
         this.snapLeft();
      }

   }

   public void collideUpward() {
      int row = this.newCount / TileMap.tileHeight;
      int leftCol = this.tryCount / TileMap.tileWidth;
      int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
         if (this.tryCount % TileMap.tileWidth <= 6) {
            this.tryCount = leftCol * TileMap.tileWidth;
            if (leftTile == TILE_EDGE) {
               this.newCount = (row + 1) * TileMap.tileHeight + 1;
            } else {
               this.newCount = (row + 1) * TileMap.tileHeight;
            }

            this.commitBounds();
            this.setState((byte)16);
            return;
         }
      } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92) && (this.tryCount + this.byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
         this.tryCount = rightCol * TileMap.tileWidth;
         if (rightTile == TILE_EDGE) {
            this.newCount = (row + 1) * TileMap.tileHeight + 1;
         } else {
            this.newCount = (row + 1) * TileMap.tileHeight;
         }

         this.commitBounds();
         this.setState((byte)16);
         return;
      }

      if (leftTile == -1 && rightTile == -1) {
         this.newCount = (row + 1) * TileMap.tileHeight;
         this.finished = true;
      } else {
         if (leftTile == -1) {
            if (isHazardTile(rightTile)) {
               this.newCount += 4;
               this.finished = true;
               return;
            }
         } else if (isHazardTile(leftTile) && TileMap.tileValueAt(row, leftCol + 1) != -1 && this.canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            this.newCount += 4;
            this.finished = true;
            return;
         }

         if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
               this.newCount += 4;
               this.finished = true;
               return;
            }
         } else if (isHazardTile(rightTile) && TileMap.tileValueAt(row, rightCol - 1) != -1 && this.canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            this.newCount += 4;
            this.finished = true;
         }
      }

   }

   public boolean isWalkingState() {
      return this.state == 1 || this.state == 46 || this.state == 48;
   }

   public void collideLeft(int dx) {
      int step = -dx;
      int row = this.newCount / TileMap.tileHeight;
      int leftCol = this.tryCount / TileMap.tileWidth;
      int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
         int bouncing = this.state == 11 ? 1 : (this.state == 12 ? 1 : 0);
         int climbed = 0;
         if (leftTile == -1) {
            if (isHazardTile(rightTile)) {
               climbed = 1;
               if (bouncing != 0) {
                  this.tryCount = rightCol * TileMap.tileWidth + TileMap.tileWidth - this.newCount % TileMap.tileHeight;
                  this.forCount = this.tryCount;
                  this.moveDir = 3;
                  this.sprite.toggleFlipX();
                  this.game.spawnEffect(1, this.tryCount + this.byteCount / 2, this.sprite.posY);
                  return;
               }

               if (this.isWalkingState()) {
                  if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                     this.tryCount += step;
                     this.forCount = this.tryCount;
                     this.setState((byte)4);
                     return;
                  }

                  this.tryCount += step;
                  this.forCount = this.tryCount;
                  this.finished = true;
                  return;
               }
            }
         } else if (isHazardTile(leftTile) && this.canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (bouncing != 0) {
               this.tryCount = leftCol * TileMap.tileWidth + TileMap.tileWidth - this.newCount % TileMap.tileHeight;
               this.forCount = this.tryCount;
               this.moveDir = 3;
               this.sprite.toggleFlipX();
               this.game.spawnEffect(1, this.tryCount + this.byteCount / 2, this.sprite.posY);
               return;
            }

            climbed = 1;
            if (this.isWalkingState()) {
               if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                  this.tryCount += step;
                  this.forCount = this.tryCount;
                  this.setState((byte)4);
                  return;
               }

               this.tryCount += step;
               this.forCount = this.tryCount;
               this.finished = true;
               return;
            }
         }

         if (climbed != 0) {
            row = this.newCount / TileMap.tileHeight;
            leftTile = TileMap.tileValueAt(row, leftCol);
            rightTile = TileMap.tileValueAt(row, rightCol);
         }

         if (leftTile == -1 || isHazardTile(leftTile)) {
            if (rightTile == -1) {
               if (this.isWalkingState()) {
                  if (climbed != 0) {
                     this.updateTile(this.byteCount + step, -step);
                     --this.tileType;
                     this.adjustToTarget(this.byteCount, -step);
                     this.newCount -= TileMap.tileHeight;
                  }

                  this.tryCount += step;
                  this.forCount = this.tryCount;
                  this.setState((byte)4);
               } else if (climbed != 0) {
                  this.snapTo(this.byteCount, -step, this.tileAt(this.byteCount, -step) - 1);
                  this.newCount -= TileMap.tileHeight;
               } else {
                  this.adjustToTarget(this.byteCount, 0);
               }
            } else if (isSlopeTile(rightTile)) {
               if (!this.canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                  if (this.isWalkingState()) {
                     this.tryCount += step;
                     this.forCount = this.tryCount;
                     this.setState((byte)4);
                  } else {
                     this.adjustToTarget(this.byteCount, 0);
                  }
               }
            }
         }

      }
   }

   public void collideRight(int dx) {
      int row = this.newCount / TileMap.tileHeight;
      int leftCol = this.tryCount / TileMap.tileWidth;
      int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
         int bouncing = this.state == 11 ? 1 : (this.state == 12 ? 1 : 0);
         int climbed = 0;
         if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
               climbed = 1;
               if (bouncing != 0) {
                  this.tryCount = leftCol * TileMap.tileWidth + this.newCount % TileMap.tileHeight - this.byteCount;
                  this.forCount = this.tryCount;
                  this.moveDir = 2;
                  this.sprite.toggleFlipX();
                  this.game.spawnEffect(1, this.tryCount + this.byteCount / 2, this.sprite.posY);
                  return;
               }

               if (this.isWalkingState()) {
                  if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                     this.tryCount -= dx;
                     this.forCount = this.tryCount;
                     this.setState((byte)4);
                     return;
                  }

                  this.tryCount -= dx;
                  this.forCount = this.tryCount;
                  this.finished = true;
                  return;
               }
            }
         } else if (isHazardTile(rightTile) && this.canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (bouncing != 0) {
               this.tryCount = rightCol * TileMap.tileWidth + this.newCount % TileMap.tileHeight - this.byteCount;
               this.forCount = this.tryCount;
               this.moveDir = 2;
               this.sprite.toggleFlipX();
               this.game.spawnEffect(1, this.tryCount + this.byteCount / 2, this.sprite.posY);
               return;
            }

            climbed = 1;
            if (this.isWalkingState()) {
               if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                  this.tryCount -= dx;
                  this.forCount = this.tryCount;
                  this.setState((byte)4);
                  return;
               }

               this.tryCount -= dx;
               this.forCount = this.tryCount;
               this.finished = true;
               return;
            }
         }

         if (climbed != 0) {
            row = this.newCount / TileMap.tileHeight;
            leftTile = TileMap.tileValueAt(row, leftCol);
            rightTile = TileMap.tileValueAt(row, rightCol);
         }

         if (rightTile == -1 || isHazardTile(rightTile)) {
            if (leftTile == -1) {
               if (this.isWalkingState()) {
                  if (climbed != 0) {
                     this.updateTile(-dx, -dx);
                     --this.tileType;
                     this.adjustToTarget(0, -dx);
                     this.newCount -= TileMap.tileHeight;
                  }

                  this.tryCount -= dx;
                  this.forCount = this.tryCount;
                  this.setState((byte)4);
               } else if (climbed != 0) {
                  this.snapTo(0, -dx, this.tileAt(0, -dx) - 1);
                  this.newCount -= TileMap.tileHeight;
               } else {
                  this.adjustToTarget(0, 0);
               }
            } else if (isSlopeTile(leftTile)) {
               if (!this.canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                  if (this.isWalkingState()) {
                     this.tryCount -= dx;
                     this.forCount = this.tryCount;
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
      if (this.partner == null) {
         this.partner = this.game.pickTarget(this.active);
         if (this.partner == null) {
            this.setFlip(this.hero.isReady());
            return;
         }
      }

      if (this.state == 0 || this.state == 1) {
         if (this.tryCount < this.partner.tryCount) {
            this.setFlip(false);
         } else {
            this.setFlip(true);
         }

      }
   }

   public void updateDistances() {
      if (this.partner == null) {
      } else {
         this.distanceX = MainCanvas.absoluteValue(this.partner.tryCount - this.tryCount);
         this.distanceY = MainCanvas.absoluteValue(this.partner.gridY2 - this.gridY2);
      }
   }

   public void updateDistanceToTarget() {
      if (this.partner == null) {
      } else {
         this.distanceX = MainCanvas.absoluteValue(this.partner.tryCount - this.tryCount);
         if (!this.partner.touchesHazard() && !this.touchesHazard()) {
            this.distanceY = MainCanvas.absoluteValue((!this.partner.isAirborne() ? this.partner.newCount : this.partner.probeY) - (!this.isAirborne() ? this.newCount : this.probeY));
         } else {
            this.distanceY = 0;
         }

      }
   }

   public void updateDistanceToPlayer() {
      this.distanceX = MainCanvas.absoluteValue(this.hero.tryCount - this.tryCount);
      if (!this.hero.touchesHazard() && !this.touchesHazard()) {
         this.distanceY = MainCanvas.absoluteValue((!this.hero.isAirborne() ? this.hero.newCount : this.hero.probeY) - (!this.isAirborne() ? this.newCount : this.probeY));
      } else {
         this.distanceY = 0;
      }

   }

   public boolean canPounce() {
      this.pounceRange = 72;
      if (this.distanceX >= this.pounceRange - 5 && this.distanceX < this.pounceRange && this.distanceY <= 7 && MainCanvas.chance(this.pounceChance)) {
         return true;
      } else {
         return false;
      }
   }

   public void startFlee() {
      if (this.tryCount > this.partner.tryCount) {
         this.jitter = MainCanvas.randomInt(36, 72);
         this.setDirection((byte)3);
      } else {
         this.jitter = MainCanvas.randomInt(-72, -36);
         this.setDirection((byte)2);
      }

      this.targetY = this.newCount;
      this.targetX = this.tryCount + this.jitter;
      this.targetX = this.targetX < this.jumpY2 ? this.jumpY2 : this.targetX;
      this.setState((byte)1);
   }

   public boolean isCloseToTarget() {
      return this.distanceX <= 36 && this.distanceY <= 7;
   }

   public boolean isFarFromTarget() {
      return this.distanceX > 36;
   }

   public boolean isTargetAhead() {
      return this.partner.tryCount > this.tryCount;
   }

   public boolean isFarY() {
      return this.distanceY > 7;
   }

   public boolean isTargetBelow() {
      return this.partner.newCount > this.newCount;
   }

   public void move(int dx, int dy) {
      this.tryCount += dx;
      this.newCount += dy;
      if (this.entryMode != 2 && this.entryMode != 3) {
         if (this.tryCount < this.jumpY2) {
            this.tryCount = this.jumpY2;
            this.finished = true;
            return;
         }

         if (this.tryCount > this.intCount) {
            this.tryCount = this.intCount;
            this.finished = true;
            return;
         }

         this.newCount = this.newCount < this.height ? this.height : this.newCount;
         this.newCount = this.newCount > this.doCount ? this.doCount : this.newCount;
         if (tileMap.checkSideCollision(this)) {
            this.finished = true;
            return;
         }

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

         if (this.state != 5 && this.state != 16) {
            this.commitBounds();
            return;
         }

         return;
      }

      this.commitBounds();
      if (MainCanvas.isRectInside(this.forCount, this.gridY2, this.baseX, this.caseIndex, this.jumpY2, this.height, this.intCount - this.jumpY2 + this.baseX, this.doCount - this.height)) {
         this.entryMode = 0;
         this.setState((byte)0);
      }

   }

   public Cat(int x, int y, int entryMode, boolean isAlly, boolean isElite) {
      this.longFlag = isElite;
      this.gotoCount = 62;
      this.centerX = 4;
      this.hero = this.game.player;
      this.active = isAlly;
      if (!this.active) {
         this.partner = this.hero;
      }

      this.entryMode = entryMode;
      this.byteCount = 24;
      this.deltaX = MainCanvas.fontHeight();
      this.baseX = this.byteCount;
      this.caseIndex = 65;
      this.tileStartX = this.baseX >> 1;
      this.stunTimer = 20;
      this.ammo = 5;
      this.fallVelocity = 6;
      if (this.active) {
         x = this.hero.tryCount;
         y = this.hero.newCount;
      }

      this.setPosition(x, y);
      if (this.active) {
         this.ifCount = 3;
      } else {
         this.ifCount = BattleScene.sceneIndex;
         if (MainCanvas.chance(30)) {
            ++this.ifCount;
         } else if (MainCanvas.chance(30)) {
            --this.ifCount;
         }

         this.ifCount = this.ifCount < 0 ? 0 : this.ifCount;
         this.ifCount = this.ifCount > 4 ? 4 : this.ifCount;
      }

      this.patience = this.computePatience();
      this.attackChance = this.computeAttackChance();
      this.specialChance = this.computeSpecialChance();
      this.pounceChance = this.computePounceChance();
      this.frameY2 = this.computeStartEnergy();
      this.reward = this.computeReward();
      this.edgeY2 = this.frameY2;
      if (isElite) {
         this.ifCount = 4;
      }
      
      if (ctResource == null) {
         ctResource = ResourceLoader.load("/huamao.ct");
      }

      if (frames == null) {
         frames = ResourceLoader.loadImages(ctResource, "/huamao.pkg");
      }

      if (this.active && hzFrameIndices == null) {
         hzFrameIndices = ResourceLoader.loadIndices(ctResource, framePaths);
         hzFrames = new Image[frames.length];
         System.arraycopy(frames, 0, hzFrames, 0, frames.length);
         for (int index = 0; index < hzFrameIndices.length; ++index) {
            hzFrames[hzFrameIndices[index]] = ImageLoader.loadImageFromPackage("/huamao_HZ.pkg", framePaths[index]);
         }
      }

      if (this.sprite == null) {
         if (this.active) {
            this.sprite = new AnimatedSprite(ctResource, hzFrames);
         } else {
            this.sprite = new AnimatedSprite(ctResource, frames);
         }
      }
      this.indexValue = tileMap.register(this);
   }

   public void reset() {
      if (TileMap.tileValueAt(this.newCount / TileMap.tileHeight + 1, this.tryCount / TileMap.tileWidth) == TILE_EDGE) {
         ++this.newCount;
      }

      this.setState((byte)0);
      this.updateTargetAndFacing();
      this.setDirection((byte)0);
      this.elseFlag = false;
      this.tileType = -1;
      if (!this.active) {
         if (this.entryMode == 0) {
            if (this.grounded) {
               this.setState((byte)0);
            } else if (MainCanvas.absoluteValue(this.tryCount - this.jumpY2) < 48) {
               this.tryCount = this.jumpY2 - this.byteCount;
               this.forCount = this.tryCount;
               this.entryMode = 2;
               this.setDirection((byte)3);
               this.setState((byte)1);
            } else if (MainCanvas.absoluteValue(this.tryCount - this.intCount) < 48) {
               this.tryCount = this.intCount + this.byteCount;
               this.forCount = this.tryCount;
               this.entryMode = 3;
               this.setDirection((byte)2);
               this.setState((byte)1);
            } else {
               this.setState((byte)0);
            }

            this.updateTargetAndFacing();
         } else if (this.entryMode == 1) {
            this.setState((byte)5);
            this.gridY2 = this.newCount - TileMap.cameraHeight;
            this.updateTile(0, 0);
            this.setDirection((byte)1);
            if (this.tryCount < this.partner.tryCount) {
               this.setFlip(false);
            } else {
               this.setFlip(true);
            }
         }
      }

   }

   public boolean isStunned() {
      return this.state == 20;
   }

   public boolean isBlockedBeside(int offsetX) {
      int row = this.partner.newCount / TileMap.tileHeight;
      int leftCol = (this.partner.tryCount + offsetX) / TileMap.tileWidth;
      int rightCol = (this.partner.tryCount + offsetX + this.partner.byteCount) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      return leftTile != -1 && rightTile != -1 && !isHazardTile(leftTile) && !isHazardTile(rightTile) && !isSlopeTile(leftTile) && !isSlopeTile(rightTile);
   }

   public void handleGrabState() {
      if (!this.dirty) {
         switch(this.state) {
         case 25:
            if (this.sprite.isLastFrame()) {
               if (this.partner.isFacingRight()) {
                  if (!this.isBlockedBeside(-60)) {
                     if (this.isFacingRight()) {
                        this.setFacing(3);
                     } else {
                        this.setFacing(2);
                     }

                     if (this.isFacingRight()) {
                        this.partner.setDirection((byte)3);
                        this.partner.setFacing(3);
                     } else {
                        this.partner.setDirection((byte)2);
                        this.partner.setFacing(2);
                     }

                     this.partner.moveBesideTarget();
                  }
               } else if (!this.isBlockedBeside(60)) {
                  if (this.isFacingRight()) {
                     this.setFacing(3);
                  } else {
                     this.setFacing(2);
                  }

                  if (this.isFacingRight()) {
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
            if (this.sprite.isLastFrame()) {
               if (this.isFacingRight()) {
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
      if (this.partner.state == 16) {
         return false;
      } else {
         this.updateDistanceToTarget();
         if (this.isCloseToTarget()) {
            if (this.partner.isJumping()) {
               this.linkPartner(this.partner);
               this.faceOther(this.partner);
               this.partner.prepareStrike();
               this.partner.moveBesideActor(this);
               this.setState((byte)25);
            } else {
               this.setState((byte)47);
            }

            this.setMode((byte)4);
            return true;
         } else {
            return false;
         }
      }
   }

   public void beginDeath() {
      this.speedIndex = 0;
      this.dirty = true;
   }

   public boolean isTooFarY() {
      return this.distanceY > 10;
   }

   public void checkInteraction() {
      if (this.game.tryPush(this)) {
      } else if (this.game.tryCrush(this)) {
      } else if (this.active) {
      } else if (this.hero.revivePhase == 2) {
         this.linkPartner(this.hero);
         this.faceTowards(this.hero);
         this.beginDeath();
         this.hero.beginDeath();
         this.setState((byte)98);
         this.setMode((byte)0);
      } else if (!this.dirty) {
         if (this.state != 21) {
            this.updateDistanceToPlayer();
            if (this.isTooFarY()) {
               return;
            }

            if (!this.isFarFromTarget() && this.hero.isWalking() && this.isStunned()) {
               this.linkPartner(this.hero);
               this.hero.attachTo(this);
               this.startHeld();
            } else if (this.hero.isActing()) {
               this.pickedIndex = this.hero.findAttackSlot();
               if (this.pickedIndex != -1) {
                  this.hero.loadHitBoxes(this.pickedIndex, 0, this.hitBox);
                  if (this.sprite.collides(0, this.hitBox[0], this.hitBox[1], this.hitBox[2], this.hitBox[3])) {
                     this.linkPartner(this.hero);
                     this.faceTowards(this.hero);
                     this.beginDeath();
                     this.hero.beginDeath();
                     if (MainCanvas.chance(this.specialChance)) {
                        this.applyDamage(HIT_REACTIONS[this.pickedIndex - 1], this.hero.computeDamage());
                     } else {
                        this.setState(HIT_REACTIONS[this.pickedIndex - 1]);
                        this.setMode((byte)0);
                     }

                     this.game.spawnSprite(HIT_REACTIONS[this.pickedIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
                  }

               }
            }
         }
      }
   }

   public void tryAttackNearby() {
      if (this.dirty) {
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
                  this.beginDeath();
                  this.partner.beginDeath();
                  this.partner.setState(this.attackStates[this.attackIndex - 1]);
                  this.game.spawnSprite(this.attackStates[this.attackIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
               }

            }
         }
      }
   }

   public void updateAi() {
      if (this.dirty) {
         if (this.speedIndex == 2) {
            this.resetState();
         }

         ++this.speedIndex;
      } else {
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
         if (!this.dirty) {
            if (this.state != 47 && this.state != 48) {
               if (this.gravity < this.fallVelocity) {
                  ++this.gravity;
               } else {
                  this.hitTimer = 0;
               }
            }

            if (this.speed > 0) {
               --this.speed;
               if (this.speed == 0) {
                  if (this.active) {
                     this.game.hideAllyCard(this);
                  } else {
                     this.game.hideEnemyCard(this);
                  }
               }
            }

            switch(this.state) {
            case 0:
               this.onIdleNoop();
               break;
            case 1:
               this.updateWalk();
               break;
            case 3:
               this.onExitWater();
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
               this.updateStun();
               break;
            case 16:
               this.updateClimb();
               break;
            case 20:
               this.tickStunned();
               break;
            case 49:
               this.updateDeath();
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
      if (this.state != 50) {
         if (this.edgeY2 > 0) {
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
      if (TileMap.fightEnabled || TileMap.allyHidden) {
         if (this.entryMode != 2 && this.entryMode != 3) {
            if (this.state == 0) {
               if (this.partner == null) {
                  this.partner = this.game.pickTarget(this.active);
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
      } else if (this.partner.state != 49 && this.partner.edgeY2 > 0) {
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
      } else if (this.partner.state != 49 && this.partner.edgeY2 > 0) {
         if (this.state == 0 || this.state == 1) {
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
      } else if (this.partner.state != 49 && this.partner.edgeY2 > 0) {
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
         if (this.actionFlag == 0 && this.state == 0) {
            if (this.partner.state == 49 || this.partner.edgeY2 <= 0) {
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

   public void startBlock() {
      this.setState((byte)2);
   }

   public void updateStun() {
      ++this.score;
      if (this.score >= this.ammo) {
         if (this.edgeY2 == 0) {
            this.setState((byte)50);
         } else {
            this.setState((byte)15);
         }
      }

   }

   public void tickStunned() {
      ++this.healthPoints;
      if (this.healthPoints == this.stunTimer) {
         if (this.edgeY2 <= 0) {
            this.setState((byte)50);
         } else {
            this.setState((byte)0);
         }
      }

   }

   public void updateDeath() {
      ++this.jumpVelocity;
      if (this.jumpVelocity == 15) {
         if (this.edgeY2 <= 0) {
            this.setState((byte)50);
         } else {
            this.tryCount = this.probeX;
            this.newCount = this.probeY;
            this.commitBounds();
            this.setState((byte)0);
         }
      }

   }

   public void onEnterNoop() {
   }

   public void onIdleNoop() {
   }

   public void updateClimb() {
      if (!this.blocked) {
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
         this.moveBy(-ANIM_SPEEDS[this.nextState], -ANIM_TABLE[this.nextState][this.currentTile]);
         break;
      case 3:
         this.moveBy(ANIM_SPEEDS[this.nextState], -ANIM_TABLE[this.nextState][this.currentTile]);
      }

      ++this.currentTile;
      if (this.currentTile >= ANIM_TABLE[this.nextState].length) {
         this.setState((byte)12);
      }

   }

   public void updateFall() {
      switch(this.moveDir) {
      case 2:
         this.moveBy(-ANIM_SPEEDS[this.nextState], ANIM_TABLE[this.nextState][this.currentTile]);
         break;
      case 3:
         this.moveBy(ANIM_SPEEDS[this.nextState], ANIM_TABLE[this.nextState][this.currentTile]);
      }

      if (this.state == 14) {
      } else {
         if (this.currentTile > 0) {
            --this.currentTile;
         }

      }
   }

   public void collideDownward() {
      int row = this.newCount / TileMap.tileHeight;
      int leftCol = this.tryCount / TileMap.tileWidth;
      int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(row, leftCol);
      int rightTile = TileMap.tileValueAt(row, rightCol);
      if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
         if (this.tryCount % TileMap.tileWidth <= 6) {
            this.tryCount = leftCol * TileMap.tileWidth;
            this.newCount = row * TileMap.tileHeight;
            this.commitBounds();
            int tileBelow = this.findTileBelow(0, -4);
            if (tileBelow != TILE_EDGE) {
               this.tileType = tileBelow;
            }

            this.setState((byte)16);
            return;
         }
      } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92) && (this.tryCount + this.byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
         this.tryCount = rightCol * TileMap.tileWidth;
         this.newCount = row * TileMap.tileHeight;
         this.commitBounds();
         int tileBelow = this.findTileBelow(0, -4);
         if (tileBelow != TILE_EDGE) {
            this.tileType = tileBelow;
         }

         this.setState((byte)16);
         return;
      }

      if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
         if (leftTile == -1 && rightTile == -1) {
            this.setState((byte)5);
            this.updateTile(0, -4);
            --this.tileType;
            this.adjustToTarget(0, -4);
            this.newCount -= TileMap.tileHeight;
            return;
         }

         int neighbour;
         if (isSlopeTile(leftTile) || leftTile == -1) {
            neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !this.canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
               this.setState((byte)5);
               this.updateTile(0, -4);
               this.adjustToTarget(0, 0);
            }
         }

         if (isSlopeTile(rightTile) || rightTile == -1) {
            neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !this.canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
               this.setState((byte)5);
               this.updateTile(this.byteCount, -4);
               this.adjustToTarget(this.byteCount, 0);
            }
         }

      } else {
         this.newCount -= 4;
      }
   }

   public void checkLandingDown() {
      int footRow = (this.gridY2 + this.caseIndex) / TileMap.tileHeight;
      int leftCol = this.forCount / TileMap.tileWidth;
      int rightCol = (this.forCount + this.baseX) / TileMap.tileWidth;
      int baseRow = this.newCount / TileMap.tileHeight;
      int baseCol = this.tryCount / TileMap.tileWidth;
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
         this.gridY2 = footRow * TileMap.tileHeight - this.caseIndex;
         this.rollbackBounds();
         this.setState((byte)6);
      }
   }

   public void checkLandingLeft() {
      if (this.state != 5 && this.state != 12) {
         return;
      }

      int landingState = this.state == 12 ? 13 : 6;
      int footRow = (this.gridY2 + this.caseIndex) / TileMap.tileHeight;
      int leftCol = this.forCount / TileMap.tileWidth;
      int rightCol = (this.forCount + this.baseX) / TileMap.tileWidth;
      int baseRow = this.newCount / TileMap.tileHeight;
      int baseCol = this.tryCount / TileMap.tileWidth;
      int leftTile = TileMap.tileValueAt(footRow, leftCol);
      int rightTile = TileMap.tileValueAt(footRow, rightCol);
      if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
         this.gridY2 = footRow * TileMap.tileHeight - this.caseIndex;
         this.rollbackBounds();
         this.setState((byte)landingState);
         return;
      }

      if (this.tileType == -1) {
      } else {
         if (leftCol == baseCol && footRow == baseRow) {
            this.commitBounds();
            this.setState((byte)landingState);
         } else if (leftTile == this.tileType) {
            this.gridY2 = footRow * TileMap.tileHeight + this.pixelOffsetY - this.caseIndex;
            this.rollbackBounds();
            this.setState((byte)landingState);
         } else {
            if (isSlopeTile(leftTile)) {
               leftTile -= 20;
               if (leftTile == this.tileType && this.canMoveDown(leftCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                  this.gridY2 = footRow * TileMap.tileHeight + this.pixelOffsetY - this.caseIndex;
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
      int footRow = (this.gridY2 + this.caseIndex) / TileMap.tileHeight;
      int rightCol = (this.forCount + this.baseX) / TileMap.tileWidth;
      int leftCol = this.forCount / TileMap.tileWidth;
      int baseRow = this.newCount / TileMap.tileHeight;
      int baseCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
      int rightTile = TileMap.tileValueAt(footRow, rightCol);
      int leftTile = TileMap.tileValueAt(footRow, leftCol);
      if (rightTile == TILE_EDGE || leftTile == TILE_EDGE) {
         this.gridY2 = footRow * TileMap.tileHeight - this.caseIndex;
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
            this.gridY2 = footRow * TileMap.tileHeight + this.pixelOffsetY - this.caseIndex;
            this.rollbackBounds();
            this.setState((byte)landingState);
         } else {
            if (isSlopeTile(rightTile)) {
               rightTile -= 20;
               if (rightTile == this.tileType && this.canMoveUp(rightCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                  this.gridY2 = footRow * TileMap.tileHeight + this.pixelOffsetY - this.caseIndex;
                  this.rollbackBounds();
                  this.setState((byte)landingState);
               }
            }

         }
      }
   }

   public void moveBy(int dx, int dy) {
      this.gridY2 += dy;
      this.tryCount += dx;
      this.tryCount = this.tryCount < this.jumpY2 ? this.jumpY2 : this.tryCount;
      this.tryCount = this.tryCount > this.intCount ? this.intCount : this.tryCount;
      this.forCount += dx;
      this.forCount = this.forCount < this.jumpY2 ? this.jumpY2 : this.forCount;
      this.forCount = this.forCount > this.intCount ? this.intCount : this.forCount;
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

      if (this.gridY2 + this.caseIndex > this.doCount) {
         this.setState((byte)49);
      }

      if (tileMap.checkSideCollisionDown(this)) {
         this.forCount = this.tryCount;
      }

   }

   public void updateJumpRise() {
      switch(this.moveDir) {
      case 2:
         this.moveBy(-5, -JUMP_TABLE[this.currentTile]);
         break;
      case 3:
         this.moveBy(5, -JUMP_TABLE[this.currentTile]);
      }

      if (this.state == 0) {
      } else {
         ++this.currentTile;
         if (this.currentTile == JUMP_TABLE.length) {
            this.setState((byte)5);
         }
      }
   }

   public void updateJumpFall() {
      switch (this.moveDir) {
         case 1:
            this.moveBy(0, JUMP_TABLE[this.currentTile]);
            break;
         case 2:
            this.moveBy(-5, JUMP_TABLE[this.currentTile]);
            break;
         case 3:
            this.moveBy(5, JUMP_TABLE[this.currentTile]);
            break;
      }

      if (this.state == 0) {
         return;
      } else {
         if (this.currentTile > 0) {
            --this.currentTile;
         }

      }
   }

   public void faceTowards(Entity other) {
      this.sprite.setFlipX(this.tryCount > other.tryCount);
      this.setDirection((byte)(this.sprite.flipX ? 3 : 2));
   }

   public void faceOther(Actor actor) {
      actor.sprite.setFlipX(actor.tryCount > this.tryCount);
      if (actor == this.hero) {
         actor.applyMoveMode((byte)(actor.sprite.flipX ? 3 : 2));
      } else {
         actor.setDirection((byte)(actor.sprite.flipX ? 3 : 2));
      }

   }

   public void applyMoveMode(byte dir) {
      if (this.moveDir != dir) {
         this.moveDir = dir;
      }

   }
}
