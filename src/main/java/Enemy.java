import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy extends Actor implements GameConstants {
    public static final byte ANIM_SPECIAL_A = 24;
    public static final byte ANIM_SPECIAL_B = 25;
    static ResourceLoader archive;
    static Image[] pageImages;
    static String[] frameNames = {"f-1.png", "f-2.png", "f-3.png", "f-4.png", "f-5.png", "f-6.png", "f-7.png"};
    static int[] hzIndices;
    static Image[] hzFrames;
    byte mode;
    int reward;
    int waitLimit;
    int attackChance;
    int pounceChance;
    int specialChance;
    int waitCounter;
    int distX;
    int distY;
    int targetX;
    int targetY;
    byte[] attackAnims = {17, 18, 19};
    int[] attackKinds = {1, 2, 3, 4};
    byte[] attackStates = {8, 9, 20, 98};
    byte[] animStates = {ANIM_SPECIAL_A, ANIM_SPECIAL_B};
    int animIndex;
    int entryMode;
    int wanderOffsetX;
    int wanderOffsetY;
    boolean stopped;
    int hitFlag;
    int reserved;
    int[] scanResult = new int[4];
    int foundIndex;
    int attackIndex;
    int scanRange;
    int specialTicks;

    public int computeMaxEnergy() {
        return HP_TABLE[centerX] + (longFlag ? 10 : ifCount) * 20;
    }

    public int computeReward() {
        return REWARD_TABLE[centerX] + (longFlag ? 10 : ifCount) * 3;
    }

    public int computeWaitLimit() {
        return PATIENCE_TABLE[centerX] - (longFlag ? 10 : ifCount);
    }

    public int computeAttackChance() {
        return AMBUSH_CHANCE_TABLE[centerX] + (longFlag ? 10 : ifCount) * 2;
    }

    public int computePounceChance() {
        return JUMP_IN_CHANCE_TABLE[centerX] + (longFlag ? 10 : ifCount) * 2;
    }

    public int computeSpecialChance() {
        return SPECIAL_CHANCE_TABLE[centerX] + (longFlag ? 10 : ifCount) * 2;
    }

    public void setEnergy(int energy) {
        edgeY2 = energy;
    }

    public void restoreEnergy() {
        edgeY2 = frameY2;
    }

    public void resetFromPlayer() {
        setPosition(hero.tryCount, hero.newCount);
        setState((byte) 0);
        setMode((byte) 0);
        setDirection((byte) 3);
        tileType = hero.tileType;
        indexValue = hero.indexValue;
        jumpY2 = hero.jumpY2;
        intCount = hero.intCount;
        height = hero.height;
        doCount = hero.doCount;
        partner = null;
    }

    public void updateIdle() {
        if (active) {
        }
    }

    public void startLeap() {
        setState((byte) 22);
    }

    public void resetToIdle() {
        setState((byte) 0);
    }

    public void prepareStrike() {
        if (isFacingRight()) {
            setDirection((byte) 2);
        } else {
            setDirection((byte) 3);
        }
        setState((byte) 21);
    }

    public void setTarget(Actor target) {
        this.partner = target;
    }

    public void updateFadeOut() {
        voidCount++;
        if (voidCount >= FLASH_TIME) {
            elseFlag = true;
            this.game.addScore(this.reward);
            if (charFlag && this.game.countdownValue > 0) {
                this.game.findSpecialObject().removeActor(this);
            }
        }
    }

    public void applyDamage(byte damageType, int extra) {
        int bonus = extra;
        if (this.edgeY2 == 0) {
            return;
        }
        this.speed = 20;
        if (this.active) {
            bonus = 0;
            this.game.showAllyCard(this);
        } else {
            if (this.partner != hero) {
                bonus = 0;
            }
            this.game.showEnemyCard(this);
        }
        switch (damageType) {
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
        }
        if (this.edgeY2 <= 0) {
            this.edgeY2 = 0;
            switch (damageType) {
                case 8:
                    setState((byte) 98);
                    break;
                case 9:
                    setState((byte) 98);
                    break;
                case 20:
                    setState((byte) 98);
                    break;
            }
        }
        if (hero.getState() == 48) {
            MainCanvas.startShake(2);
        }
    }

    public void chooseAction() {
        if (MainCanvas.chance(25)) {
            setState((byte) 0);
        } else {
            setAnimation(this.attackAnims[MainCanvas.randomInt(0, this.attackAnims.length - 1)]);
        }
    }

    public void applyAnimState() {
        setAnimation(this.animStates[this.animIndex]);
    }

    public void setDirection(byte dir) {
        if (this.moveDir != dir) {
            this.moveDir = dir;
        }
    }

    public void updateChase() {
        updateTargetDistance();
        if (this.partner.state == 16) {
            if (this.distX <= 36) {
                setState((byte) 0);
                return;
            }
            this.targetX = this.partner.tryCount;
            this.targetY = this.newCount;
            if (this.tryCount < this.targetX) {
                setDirection((byte) 3);
            } else {
                setDirection((byte) 2);
            }
            setState((byte) 1);
            return;
        }
        if (this.distX > 36) {
            pickWanderTarget();
        } else if (this.distY > 7) {
            pickFallbackTarget();
        }
    }

    public void pickWanderTarget() {
        this.wanderOffsetX = MainCanvas.randomInt(-36, 36);
        this.targetX = this.partner.tryCount + this.wanderOffsetX;
        this.targetX = this.targetX < this.jumpY2 ? this.jumpY2 : this.targetX;
        this.targetX = this.targetX > this.intCount ? this.intCount : this.targetX;
        this.targetY = this.newCount;
        if (this.tryCount < this.targetX) {
            setDirection((byte) 3);
        } else {
            setDirection((byte) 2);
        }
        if ((TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1
                || TileMap.tileValueAt(this.targetY / TileMap.tileHeight, (this.targetX + this.byteCount) / TileMap.tileWidth) == -1)
                && TileMap.tileValueAt(this.newCount / TileMap.tileHeight, this.tryCount / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(this.newCount / TileMap.tileHeight, (this.tryCount + this.byteCount) / TileMap.tileWidth) != TILE_EDGE) {
            this.wanderOffsetY = MainCanvas.randomInt(-7, 7);
            this.targetX = this.tryCount;
            this.targetY = this.partner.newCount + this.wanderOffsetY;
            this.targetY = this.targetY < this.height ? this.height : this.targetY;
            this.targetY = this.targetY > this.doCount ? this.doCount : this.targetY;
            if (this.newCount < this.targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
        }
        setState((byte) 1);
    }

    public void pickFallbackTarget() {
        if (TileMap.tileValueAt(this.newCount / TileMap.tileHeight, this.tryCount / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(this.newCount / TileMap.tileHeight, (this.tryCount + this.byteCount) / TileMap.tileWidth) != TILE_EDGE) {
            this.wanderOffsetY = MainCanvas.randomInt(-7, 7);
            this.targetX = this.tryCount;
            this.targetY = this.partner.newCount + this.wanderOffsetY;
            this.targetY = this.targetY < this.height ? this.height : this.targetY;
            this.targetY = this.targetY > this.doCount ? this.doCount : this.targetY;
            if (this.newCount < this.targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
            if (TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1) {
                this.wanderOffsetX = MainCanvas.randomInt(-36, 36);
                this.targetX = this.partner.tryCount + this.wanderOffsetX;
                this.targetX = this.targetX < this.jumpY2 ? this.jumpY2 : this.targetX;
                this.targetX = this.targetX > this.intCount ? this.intCount : this.targetX;
                this.targetY = this.newCount;
                if (this.tryCount < this.targetX) {
                    setDirection((byte) 3);
                } else {
                    setDirection((byte) 2);
                }
            }
            setState((byte) 1);
            return;
        }
        setState((byte) 0);
    }

    public boolean isCloseToTarget() {
        if (this.stopped) {
            return true;
        }
        if (MainCanvas.absoluteValue(this.tryCount - this.targetX) > 5 || MainCanvas.absoluteValue(this.newCount - this.targetY) > 4) {
            return false;
        }
        return true;
    }

    public void setState(byte newState) {
        if (this.state != newState) {
            this.prevState = this.state;
            this.state = newState;
            if (newState != 47 && (this.state != 5 || this.actionFlag <= 0) && this.state < 98) {
                this.sprite.setSequence(this.state);
            }
            switch (this.state) {
                case 0:
                    this.stopped = true;
                    this.actionFlag = 0;
                    decideFacing();
                    return;
                case 1:
                    this.stopped = false;
                    return;
                case 2:
                    setMode((byte) 0);
                    return;
                case 4:
                    break;
                case 5:
                    setAnimation((byte) 7);
                    this.currentTile = JUMP_TABLE.length - 1;
                    return;
                case 6:
                    this.game.spawnEffect(0, this.tryCount + (this.byteCount / 2), this.newCount);
                    return;
                case 8:
                    applyDamage((byte) 8, hero.computeDamage());
                    this.healthPoints = 0;
                    if (isAirborneState(this.prevState)) {
                        this.nextState = 1;
                        setState((byte) 12);
                        return;
                    }
                    return;
                case 9:
                    applyDamage((byte) 9, hero.computeDamage());
                    this.healthPoints = 0;
                    if (isAirborneState(this.prevState)) {
                        this.nextState = 1;
                        setState((byte) 12);
                        return;
                    }
                    return;
                case 11:
                    if (this.nextState == 1) {
                        this.currentTile = 2;
                        return;
                    } else {
                        this.currentTile = 0;
                        return;
                    }
                case 12:
                    this.actionFlag = 0;
                    this.currentTile = ANIM_TABLE[this.nextState].length - 1;
                    return;
                case 13:
                    this.game.spawnEffect(0, this.tryCount + (this.byteCount / 2), this.newCount);
                    return;
                case 14:
                    this.score = 0;
                    return;
                case 16:
                    this.blocked = false;
                    return;
                case 20:
                    applyDamage((byte) 20, hero.computeDamage());
                    this.healthPoints = 0;
                    if (isAirborneState(this.prevState)) {
                        this.nextState = 1;
                        setState((byte) 12);
                        return;
                    }
                    return;
                case 21:
                    if (this.partner.isFacingRight()) {
                        setDirection((byte) 3);
                        setFacing(3);
                    } else {
                        setDirection((byte) 2);
                        setFacing(2);
                    }
                    moveBesideTarget();
                    setMode((byte) 0);
                    return;
                case 22:
                    updateTile(0, 0);
                    this.currentTile = 0;
                    this.nextState = 3;
                    setMode((byte) 0);
                    return;
                case 23:
                    applyDamage((byte) 98, hero.computeDamage());
                    break;
                case 47:
                    chooseAction();
                    return;
                case 48:
                    applyAnimState();
                    return;
                case 49:
                    this.jumpVelocity = 0;
                    applyDamage((byte) 49, 0);
                    return;
                case 50:
                    this.entryMode = 0;
                    this.voidCount = 0;
                    this.sprite.setSequence(14);
                    return;
                case 98:
                    updateTile(0, 0);
                    applyDamage((byte) 98, hero.computeDamage());
                    setMode((byte) 0);
                    this.nextState = 1;
                    setState((byte) 10);
                    return;
                case 99:
                    updateTile(0, 0);
                    applyDamage((byte) 99, hero.computeDamage());
                    setMode((byte) 0);
                    this.nextState = 0;
                    setState((byte) 10);
                    return;
                case 100:
                    updateTile(0, 0);
                    applyDamage((byte) 100, hero.computeDamage());
                    setMode((byte) 0);
                    this.nextState = 2;
                    setState((byte) 10);
                    return;
                default:
                    return;
            }
            updateTile(0, 0);
            this.currentTile = 0;
        }
    }

    @Override
    public void draw(Graphics g) {
        if (TileMap.currentTeam != this.indexValue) {
            return;
        }
        if (this.active && TileMap.allyHidden) {
            return;
        }
        if (this.game.cameraMoving && (this.entryMode == 2 || this.entryMode == 3)) {
            return;
        }
        drawShadow(g);
        drawSprite(g);
    }

    public void drawShadow(Graphics g) {
        MainCanvas.resetClip(g);
        g.setColor(0);
        if (this.active) {
            g.fillRect((this.tryCount - TileMap.viewX) - 0, ((this.newCount - 1) - TileMap.viewY) - 0, this.byteCount, 3);
            g.drawLine(((this.tryCount - 1) - TileMap.viewX) - 0, (this.newCount - TileMap.viewY) - 0, ((this.tryCount + this.byteCount) - TileMap.viewX) - 0, (this.newCount - TileMap.viewY) - 0);
            return;
        }
        g.fillRect((this.tryCount - TileMap.viewX) - 0, ((this.newCount - 1) - TileMap.viewY) - 0, this.byteCount, 3);
        g.drawLine(((this.tryCount - 1) - TileMap.viewX) - 0, (this.newCount - TileMap.viewY) - 0, ((this.tryCount + this.byteCount) - TileMap.viewX) - 0, (this.newCount - TileMap.viewY) - 0);
    }

    public void startHeld() {
        setState((byte) 21);
    }

    public void moveBesideTarget() {
        int y = this.partner.newCount;
        int x;
        if (this.sprite.flipX) {
            x = this.partner.tryCount + 12;
        } else {
            x = this.partner.tryCount - 12;
        }
        setPosition(x, y);
    }

    public void moveBesideActor(Actor target) {
        int y = target.newCount;
        int x;
        if (this.sprite.flipX) {
            x = target.tryCount + 12;
        } else {
            x = target.tryCount - 12;
        }
        setPosition(x, y);
    }

    public void setFacing(int dir) {
        this.sprite.setFlipX(dir == 2);
    }

    public boolean isFacingRight() {
        return this.sprite.flipX;
    }

    public void setAnimation(byte animState) {
        if (this.actionFlag != animState) {
            this.actionFlag = animState;
            this.sprite.setSequence(this.actionFlag);
        }
    }

    public boolean isJumping() {
        return this.sprite.sequence == 7;
    }

    public boolean isBusy() {
        return this.state == 47 || this.state == 48 || this.sprite.sequence == 7;
    }

    public int findAttackSlot() {
        for (int idx = 0; idx < this.attackKinds.length; idx++) {
            if (this.sprite.getHitBoxCount(this.attackKinds[idx]) > 0) {
                return this.attackKinds[idx];
            }
        }
        return -1;
    }

    public void drawHitBox(Graphics g) {
        MainCanvas.resetClip(g);
        this.hitFlag = this.sprite.getHitBoxCount(1);
        if (this.hitFlag != 0) {
            this.sprite.loadHitBox(1, 0);
            g.setColor(65535);
            g.drawRect(this.sprite.hitBox[0] - TileMap.viewX, this.sprite.hitBox[1] - TileMap.viewY, this.sprite.hitBox[2], this.sprite.hitBox[3]);
        }
    }

    public void drawSprite(Graphics g) {
        if (this.state == 49 || (this.state == 50 && this.prevState == 49)) {
            return;
        }
        // blink while respawning or dying
        if (this.jumpVelocity > 0) {
            this.jumpVelocity--;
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
        switch (this.state) {
            case 2:
                if (this.sprite.frameIndex == 8) {
                    takeHeavyHit();
                }
                if (this.sprite.isLastFrame()) {
                    if (isFacingRight()) {
                        this.tryCount -= 60;
                    } else {
                        this.tryCount += 60;
                    }
                    commitBounds();
                    setState((byte) 14);
                }
                this.moveDir = 0;
                this.tileMap.checkSideCollision(this);
                break;
            case 3:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 4);
                    break;
                }
                break;
            case 6:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 0);
                    break;
                }
                break;
            case 8:
            case 9:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 0);
                    break;
                }
                break;
            case 10:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 11);
                    break;
                }
                break;
            case 13:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 14);
                    break;
                }
                break;
            case 15:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 0);
                    break;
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
                    setState((byte) 23);
                    break;
                }
                break;
            case 23:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 12);
                    break;
                }
                break;
            case 47:
                if (this.sprite.isLastFrame()) {
                    setState((byte) 0);
                    break;
                }
                break;
        }
        if (!this.blocked && !this.dirty) {
            if (this.state != 16 || this.moveDir != 1) {
                this.sprite.advanceFrame(MainCanvas.animationsPaused);
            } else {
                this.sprite.retreatFrame(MainCanvas.animationsPaused);
            }
        }
        if (this.actionFlag > 0 && this.sprite.isLastFrame()) {
            if (this.actionFlag == 7) {
                this.sprite.setSequence(5);
            }
            this.actionFlag = 0;
        }
    }

    public void takeHeavyHit() {
        this.speed = 20;
        if (this.active) {
            this.game.showAllyCard(this);
        } else {
            if (this.partner != hero) {
            }
            this.game.showEnemyCard(this);
        }
        this.edgeY2 -= 15;
        if (this.edgeY2 <= 0) {
            this.edgeY2 = 0;
        }
        MainCanvas.startShake(3);
    }

    public void moveVertical(int dy) {
        this.gridY2 += dy;
        if (this.gridY2 < this.height) {
            this.gridY2 = this.height;
            setDirection((byte) 1);
        }
        if (this.gridY2 > this.doCount - this.caseIndex) {
            this.gridY2 = this.doCount - this.caseIndex;
            setDirection((byte) 0);
        }
        switch (this.moveDir) {
            case 0:
                snapRight();
                return;
            case 1:
                snapLeft();
                return;
            default:
                return;
        }
    }

    public void collideUpward() {
        int row = this.newCount / TileMap.tileHeight;
        int leftCol = this.tryCount / TileMap.tileWidth;
        int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (TileMap.getAltTileValue(row, leftCol) != 70 && TileMap.getAltTileValue(row, leftCol) != 92) {
            if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                    && (this.tryCount + this.byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
                this.tryCount = rightCol * TileMap.tileWidth;
                if (tileB == TILE_EDGE) {
                    this.newCount = ((row + 1) * TileMap.tileHeight) + 1;
                } else {
                    this.newCount = (row + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }
        } else if (this.tryCount % TileMap.tileWidth <= 6) {
            this.tryCount = leftCol * TileMap.tileWidth;
            if (tileA == TILE_EDGE) {
                this.newCount = ((row + 1) * TileMap.tileHeight) + 1;
            } else {
                this.newCount = (row + 1) * TileMap.tileHeight;
            }
            commitBounds();
            setState((byte) 16);
            return;
        }
        if (tileA == -1 && tileB == -1) {
            this.newCount = (row + 1) * TileMap.tileHeight;
            this.stopped = true;
            return;
        }
        if (tileA == -1) {
            if (isHazardTile(tileB)) {
                this.newCount += 4;
                this.stopped = true;
                return;
            }
        } else if (isHazardTile(tileA)) {
            int neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if (neighbour != -1 && canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.newCount += 4;
                this.stopped = true;
                return;
            }
        }
        if (tileB == -1) {
            if (isHazardTile(tileA)) {
                this.newCount += 4;
                this.stopped = true;
                return;
            }
        } else if (isHazardTile(tileB)) {
            int neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if (neighbour != -1 && canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.newCount += 4;
                this.stopped = true;
            }
        }
    }

    public boolean isMoving() {
        return this.state == 1 || this.state == 25 || this.state == 48;
    }

    public void moveAlongEdgeLeft(int dist) {
        int negDist = -dist;
        int row = this.newCount / TileMap.tileHeight;
        int leftCol = this.tryCount / TileMap.tileWidth;
        int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            return;
        }
        boolean isJumpState = this.state == 11 || this.state == 12;
        boolean turned = false;
        if (tileA == -1) {
            if (isHazardTile(tileB)) {
                turned = true;
                if (isJumpState) {
                    this.tryCount = ((rightCol * TileMap.tileWidth) + TileMap.tileWidth) - (this.newCount % TileMap.tileHeight);
                    this.forCount = this.tryCount;
                    this.moveDir = 3;
                    this.sprite.toggleFlipX();
                    this.game.spawnEffect(1, this.tryCount + (this.byteCount / 2), this.sprite.posY);
                    return;
                } else if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                        this.tryCount += negDist;
                        this.forCount = this.tryCount;
                        setState((byte) 4);
                        return;
                    }
                    this.tryCount += negDist;
                    this.forCount = this.tryCount;
                    this.stopped = true;
                    return;
                }
            }
        } else if (isHazardTile(tileA) && canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (isJumpState) {
                this.tryCount = ((leftCol * TileMap.tileWidth) + TileMap.tileWidth) - (this.newCount % TileMap.tileHeight);
                this.forCount = this.tryCount;
                this.moveDir = 3;
                this.sprite.toggleFlipX();
                this.game.spawnEffect(1, this.tryCount + (this.byteCount / 2), this.sprite.posY);
                return;
            }
            turned = true;
            if (isMoving()) {
                if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                    this.tryCount += negDist;
                    this.forCount = this.tryCount;
                    setState((byte) 4);
                    return;
                }
                this.tryCount += negDist;
                this.forCount = this.tryCount;
                this.stopped = true;
                return;
            }
        }
        if (turned) {
            row = this.newCount / TileMap.tileHeight;
            tileA = TileMap.tileValueAt(row, leftCol);
            tileB = TileMap.tileValueAt(row, rightCol);
        }
        if (tileA != -1 && !isHazardTile(tileA)) {
            return;
        }
        if (tileB != -1) {
            if (isSlopeTile(tileB)) {
                if (canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    this.tryCount += negDist;
                    this.forCount = this.tryCount;
                    setState((byte) 4);
                    return;
                }
                adjustToTarget(this.byteCount, 0);
            }
        } else if (isMoving()) {
            if (turned) {
                updateTile(this.byteCount + negDist, -negDist);
                this.tileType--;
                adjustToTarget(this.byteCount, -negDist);
                this.newCount -= TileMap.tileHeight;
            }
            this.tryCount += negDist;
            this.forCount = this.tryCount;
            setState((byte) 4);
        } else if (turned) {
            snapTo(this.byteCount, -negDist, tileAt(this.byteCount, -negDist) - 1);
            this.newCount -= TileMap.tileHeight;
        } else {
            adjustToTarget(this.byteCount, 0);
        }
    }

    public void moveAlongEdgeRight(int dist) {
        int row = this.newCount / TileMap.tileHeight;
        int leftCol = this.tryCount / TileMap.tileWidth;
        int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            return;
        }
        boolean isJumpState = this.state == 11 || this.state == 12;
        boolean turned = false;
        if (tileB == -1) {
            if (isHazardTile(tileA)) {
                turned = true;
                if (isJumpState) {
                    this.tryCount = ((leftCol * TileMap.tileWidth) + (this.newCount % TileMap.tileHeight)) - this.byteCount;
                    this.forCount = this.tryCount;
                    this.moveDir = 2;
                    this.sprite.toggleFlipX();
                    this.game.spawnEffect(1, this.tryCount + (this.byteCount / 2), this.sprite.posY);
                    return;
                } else if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                        this.tryCount -= dist;
                        this.forCount = this.tryCount;
                        setState((byte) 4);
                        return;
                    }
                    this.tryCount -= dist;
                    this.forCount = this.tryCount;
                    this.stopped = true;
                    return;
                }
            }
        } else if (isHazardTile(tileB) && canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (isJumpState) {
                this.tryCount = ((rightCol * TileMap.tileWidth) + (this.newCount % TileMap.tileHeight)) - this.byteCount;
                this.forCount = this.tryCount;
                this.moveDir = 2;
                this.sprite.toggleFlipX();
                this.game.spawnEffect(1, this.tryCount + (this.byteCount / 2), this.sprite.posY);
                return;
            }
            turned = true;
            if (isMoving()) {
                if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                    this.tryCount -= dist;
                    this.forCount = this.tryCount;
                    setState((byte) 4);
                    return;
                }
                this.tryCount -= dist;
                this.forCount = this.tryCount;
                this.stopped = true;
                return;
            }
        }
        if (turned) {
            row = this.newCount / TileMap.tileHeight;
            tileA = TileMap.tileValueAt(row, leftCol);
            tileB = TileMap.tileValueAt(row, rightCol);
        }
        if (tileB != -1 && !isHazardTile(tileB)) {
            return;
        }
        if (tileA != -1) {
            if (isSlopeTile(tileA)) {
                if (canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    this.tryCount -= dist;
                    this.forCount = this.tryCount;
                    setState((byte) 4);
                    return;
                }
                adjustToTarget(0, 0);
            }
        } else if (isMoving()) {
            if (turned) {
                updateTile(-dist, -dist);
                this.tileType--;
                adjustToTarget(0, -dist);
                this.newCount -= TileMap.tileHeight;
            }
            this.tryCount -= dist;
            this.forCount = this.tryCount;
            setState((byte) 4);
        } else if (turned) {
            snapTo(0, -dist, tileAt(0, -dist) - 1);
            this.newCount -= TileMap.tileHeight;
        } else {
            adjustToTarget(0, 0);
        }
    }

    public void decideFacing() {
        if (this.partner == null) {
            this.partner = this.game.pickTarget(this.active);
            if (this.partner == null) {
                setFlip(hero.isReady());
                return;
            }
        }
        if (this.state != 0 && this.state != 1) {
            return;
        }
        if (this.tryCount < this.partner.tryCount) {
            setFlip(false);
        } else {
            setFlip(true);
        }
    }

    public void updateDistances() {
        if (this.partner == null) {
            return;
        }
        this.distX = MainCanvas.absoluteValue(this.partner.tryCount - this.tryCount);
        this.distY = MainCanvas.absoluteValue(this.partner.gridY2 - this.gridY2);
    }

    public void updateTargetDistance() {
        if (this.partner == null) {
            return;
        }
        this.distX = MainCanvas.absoluteValue(this.partner.tryCount - this.tryCount);
        if (this.partner.touchesHazard() || touchesHazard()) {
            this.distY = 0;
        } else {
            this.distY = MainCanvas.absoluteValue((this.partner.isAirborne() ? this.partner.probeY : this.partner.newCount) - (isAirborne() ? this.probeY : this.newCount));
        }
    }

    public void updatePlayerDistance() {
        this.distX = MainCanvas.absoluteValue(hero.tryCount - this.tryCount);
        if (hero.touchesHazard() || touchesHazard()) {
            this.distY = 0;
        } else {
            this.distY = MainCanvas.absoluteValue((hero.isAirborne() ? hero.probeY : hero.newCount) - (isAirborne() ? this.probeY : this.newCount));
        }
    }

    public boolean isTargetInRange() {
        this.scanRange = 72;
        return this.distX >= this.scanRange - 5 && this.distX < this.scanRange && this.distY <= 7 && MainCanvas.chance(this.pounceChance);
    }

    public void startRunAway() {
        if (this.tryCount > this.partner.tryCount) {
            this.wanderOffsetX = MainCanvas.randomInt(36, 72);
            setDirection((byte) 3);
        } else {
            this.wanderOffsetX = MainCanvas.randomInt(-72, -36);
            setDirection((byte) 2);
        }
        this.targetY = this.newCount;
        this.targetX = this.tryCount + this.wanderOffsetX;
        this.targetX = this.targetX < this.jumpY2 ? this.jumpY2 : this.targetX;
        setState((byte) 1);
    }

    public boolean isInAttackRange() {
        return this.distX <= 36 && this.distY <= 7;
    }

    public boolean isFarFromTarget() {
        return this.distX > 36;
    }

    public boolean isTargetAhead() {
        return this.partner.tryCount > this.tryCount;
    }

    public boolean isVerticallyFar() {
        return this.distY > 7;
    }

    public boolean isTargetBelow() {
        return this.partner.newCount > this.newCount;
    }

    public void move(int dx, int dy) {
        this.tryCount += dx;
        this.newCount += dy;
        if (this.entryMode == 2 || this.entryMode == 3) {
            commitBounds();
            if (MainCanvas.isRectInside(this.forCount, this.gridY2, this.baseX, this.caseIndex,
                    this.jumpY2, this.height, (this.intCount - this.jumpY2) + this.baseX, this.doCount - this.height)) {
                this.entryMode = 0;
                setState((byte) 0);
                return;
            }
            return;
        }
        if (this.tryCount < this.jumpY2) {
            this.tryCount = this.jumpY2;
            this.stopped = true;
            return;
        } else if (this.tryCount > this.intCount) {
            this.tryCount = this.intCount;
            this.stopped = true;
            return;
        } else {
            this.newCount = this.newCount < this.height ? this.height : this.newCount;
            this.newCount = this.newCount > this.doCount ? this.doCount : this.newCount;
            if (this.tileMap.checkSideCollision(this)) {
                this.stopped = true;
                return;
            }
            updateDistances();
            switch (this.moveDir) {
                case 0:
                    collideUpward();
                    break;
                case 1:
                    walkDownTiles();
                    break;
                case 2:
                    moveAlongEdgeLeft(dx);
                    break;
                case 3:
                    moveAlongEdgeRight(dx);
                    break;
            }
            if (this.state != 5 && this.state != 16) {
                commitBounds();
                return;
            }
            return;
        }
    }

    public Enemy(int x, int y, int entryMode, boolean isAlly, boolean isElite) {
        this.longFlag = isElite;
        this.gotoCount = 67;
        this.centerX = 5;
        hero = this.game.player;
        this.active = isAlly;
        if (!this.active) {
            this.partner = hero;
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
            x = hero.tryCount;
            y = hero.newCount;
        }
        setPosition(x, y);
        if (this.active) {
            this.ifCount = 3;
        } else {
            // level varies randomly by one around the game's difficulty
            this.ifCount = BattleScene.sceneIndex;
            if (MainCanvas.chance(30)) {
                this.ifCount++;
            } else if (MainCanvas.chance(30)) {
                this.ifCount--;
            }
            this.ifCount = this.ifCount < 0 ? 0 : this.ifCount;
            this.ifCount = this.ifCount > 4 ? 4 : this.ifCount;
        }
        this.waitLimit = computeWaitLimit();
        this.attackChance = computeAttackChance();
        this.specialChance = computeSpecialChance();
        this.pounceChance = computePounceChance();
        this.frameY2 = computeMaxEnergy();
        this.reward = computeReward();
        this.edgeY2 = this.frameY2;
        if (isElite) {
            this.ifCount = 4;
        }
        if (archive == null) {
            archive = ResourceLoader.load("/xizhuang.ct");
        }
        if (pageImages == null) {
            pageImages = ResourceLoader.loadImages(archive, "/xizhuang.pkg");
        }
        if (this.active && hzIndices == null) {
            // the active variant replaces some frames with images from a second package
            hzIndices = ResourceLoader.loadIndices(archive, frameNames);
            hzFrames = new Image[pageImages.length];
            System.arraycopy(pageImages, 0, hzFrames, 0, pageImages.length);
            for (int idx = 0; idx < hzIndices.length; idx++) {
                hzFrames[hzIndices[idx]] = ImageLoader.loadImageFromPackage("/xizhuang_HZ.pkg", frameNames[idx]);
            }
        }
        if (this.sprite == null) {
            if (this.active) {
                this.sprite = new AnimatedSprite(archive, hzFrames);
            } else {
                this.sprite = new AnimatedSprite(archive, pageImages);
            }
        }
        this.indexValue = this.tileMap.register(this);
    }

    public boolean isStunned() {
        return this.state == 20;
    }

    public void reset() {
        if (TileMap.tileValueAt((this.newCount / TileMap.tileHeight) + 1, this.tryCount / TileMap.tileWidth) == TILE_EDGE) {
            this.newCount++;
        }
        setState((byte) 0);
        decideFacing();
        setDirection((byte) 0);
        this.elseFlag = false;
        this.tileType = -1;
        if (!this.active) {
            if (this.entryMode == 0) {
                if (this.grounded) {
                    setState((byte) 0);
                } else if (MainCanvas.absoluteValue(this.tryCount - this.jumpY2) < 48) {
                    this.tryCount = this.jumpY2 - this.byteCount;
                    this.forCount = this.tryCount;
                    this.entryMode = 2;
                    setDirection((byte) 3);
                    setState((byte) 1);
                } else if (MainCanvas.absoluteValue(this.tryCount - this.intCount) < 48) {
                    this.tryCount = this.intCount + this.byteCount;
                    this.forCount = this.tryCount;
                    this.entryMode = 3;
                    setDirection((byte) 2);
                    setState((byte) 1);
                } else {
                    setState((byte) 0);
                }
                decideFacing();
            } else if (this.entryMode == 1) {
                setState((byte) 5);
                this.gridY2 = this.newCount - TileMap.cameraHeight;
                updateTile(0, 0);
                setDirection((byte) 1);
                if (this.tryCount < this.partner.tryCount) {
                    setFlip(false);
                } else {
                    setFlip(true);
                }
            }
        }
        this.animIndex = 0;
    }

    public void updateAnimCycle() {
        if (this.dirty) {
            return;
        }
        if (this.sprite.sequence == 24 && this.sprite.isLastFrame()) {
            setMode((byte) 3);
        }
        if (this.sprite.sequence == 25) {
            if (isFacingRight()) {
                move(5, 0);
            } else {
                move(-5, 0);
            }
            if (this.specialTicks == 5) {
                if (MainCanvas.chance(50)) {
                    setState((byte) 47);
                    setMode((byte) 4);
                    return;
                } else if (MainCanvas.chance(30)) {
                    if (this.sprite.flipX) {
                        setDirection((byte) 2);
                    } else {
                        setDirection((byte) 3);
                    }
                    setState((byte) 3);
                    setMode((byte) 4);
                    return;
                } else {
                    setState((byte) 0);
                    return;
                }
            }
            this.specialTicks++;
        }
    }

    public boolean tryStartAttack() {
        if (this.partner.state == 16) {
            return false;
        }
        updateTargetDistance();
        if (isTargetInRange()) {
            if (this.sprite.flipX) {
                setDirection((byte) 2);
            } else {
                setDirection((byte) 3);
            }
            setState((byte) 3);
            setMode((byte) 4);
            return true;
        }
        if (isInAttackRange()) {
            if (MainCanvas.chance(this.specialChance)) {
                this.animIndex = 0;
                setState((byte) 48);
            } else {
                setState((byte) 47);
            }
            setMode((byte) 4);
            return true;
        }
        return false;
    }

    public void beginDeath() {
        this.speedIndex = 0;
        this.dirty = true;
    }

    public boolean isTooFarAway() {
        return this.distY > 10;
    }

    public void interactWithPlayer() {
        if (!this.game.tryPush(this) && !this.game.tryCrush(this)) {
            if (this.active) {
                return;
            }
            if (hero.revivePhase == 2) {
                linkPartner(hero);
                faceActor(hero);
                beginDeath();
                hero.beginDeath();
                setState((byte) 98);
                setMode((byte) 0);
            } else if (this.dirty) {
            } else {
                if (this.state == 21) {
                    return;
                }
                updatePlayerDistance();
                if (isTooFarAway()) {
                    return;
                }
                if (!isFarFromTarget() && hero.isWalking() && isStunned()) {
                    linkPartner(hero);
                    hero.attachTo(this);
                    startHeld();
                } else if (!hero.isActing()) {
                } else {
                    this.foundIndex = hero.findAttackSlot();
                    if (this.foundIndex == -1) {
                        return;
                    }
                    hero.loadHitBoxes(this.foundIndex, 0, this.scanResult);
                    if (this.sprite.collides(0, this.scanResult[0], this.scanResult[1], this.scanResult[2], this.scanResult[3])) {
                        linkPartner(hero);
                        faceActor(hero);
                        if (!MainCanvas.chance(this.specialChance) || isAirborneState(this.state)) {
                            setState(HIT_REACTIONS[this.foundIndex - 1]);
                        } else {
                            this.specialTicks = 0;
                            this.animIndex = 1;
                            setState((byte) 48);
                        }
                        beginDeath();
                        hero.beginDeath();
                        setMode((byte) 0);
                        this.game.spawnSprite(HIT_REACTIONS[this.foundIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
                    }
                }
            }
        }
    }

    public void tryAttackTarget() {
        if (this.dirty || !isBusy()) {
            return;
        }
        if (this.partner == hero && (hero.revivePhase > 0 || hero.invincibleTimer > 0)) {
            return;
        }
        if (this.partner.getHitBoxCount(0) == 0) {
            return;
        }
        updateTargetDistance();
        if (isVerticallyFar()) {
            return;
        }
        this.attackIndex = findAttackSlot();
        if (this.attackIndex != -1) {
            this.partner.loadHitBoxes(0, 0, this.scanResult);
            if (this.sprite.collides(this.attackIndex, this.scanResult[0], this.scanResult[1], this.scanResult[2], this.scanResult[3])) {
                linkPartner(this.partner);
                faceOther(this.partner);
                beginDeath();
                this.partner.beginDeath();
                this.partner.setState(this.attackStates[this.attackIndex - 1]);
                this.game.spawnSprite(this.attackStates[this.attackIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
            }
        }
    }

    public void updateAi() {
        if (this.dirty) {
            if (this.speedIndex == 2) {
                resetState();
            }
            this.speedIndex++;
            return;
        }
        checkInteractions();
        decideFacing();
        updateAnimCycle();
        updateBehavior();
    }

    @Override
    public void update() {
        updateAi();
        if (this.game.cameraMoving || this.dirty) {
            return;
        }
        if (this.state != 47 && this.state != 48) {
            if (this.gravity < this.fallVelocity) {
                this.gravity++;
            } else {
                this.hitTimer = 0;
            }
        }
        if (this.speed > 0) {
            this.speed--;
            if (this.speed == 0) {
                if (this.active) {
                    this.game.hideAllyCard(this);
                } else {
                    this.game.hideEnemyCard(this);
                }
            }
        }
        switch (this.state) {
            case 0:
                tickIdle();
                break;
            case 1:
                updateWalk();
                break;
            case 3:
                onExitWater();
                break;
            case 4:
                updateJumpRise();
                break;
            case 6:
                onLand();
                break;
            case 11:
                updateArc();
                break;
            case 14:
                updateStun();
                break;
            case 16:
                updateClimb();
                break;
            case 20:
                tickStunned();
                break;
            case 49:
                updateDeath();
                break;
            case 50:
                updateFadeOut();
                break;
        }
        if (this.state == 5) {
            updateJumpFall();
        }
        if (this.state == 12) {
            updateFall();
        }
    }

    public void checkInteractions() {
        if (this.partner == null) {
            return;
        }
        interactWithPlayer();
        tryAttackTarget();
    }

    public void updateBehavior() {
        if (this.state != 50 && this.edgeY2 > 0) {
            switch (this.mode) {
                case 0:
                    updateWaitForPlayer();
                    return;
                case 1:
                    updateWait();
                    return;
                case 2:
                    updateChaseMode();
                    return;
                case 3:
                    updateRetreat();
                    return;
                case 4:
                    updateDecide();
                    return;
                default:
                    return;
            }
        }
    }

    public void setMode(byte newMode) {
        switch (newMode) {
            case 1:
                this.waitCounter = 0;
                setState((byte) 0);
                break;
            case 2:
                updateChase();
                break;
            case 3:
                startRunAway();
                break;
        }
        this.mode = newMode;
    }

    public void updateWaitForPlayer() {
        if ((!TileMap.fightEnabled && !TileMap.allyHidden) || this.entryMode == 2 || this.entryMode == 3 || this.state != 0) {
            return;
        }
        if (this.partner == null && (this.partner = this.game.pickTarget(this.active)) == null) {
            return;
        }
        setMode((byte) 1);
    }

    public void updateWait() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.edgeY2 <= 0) {
            this.partner = null;
            setState((byte) 0);
            setMode((byte) 0);
            return;
        }
        this.waitCounter++;
        if (this.waitCounter >= this.waitLimit) {
            setMode((byte) 2);
        }
    }

    public void updateChaseMode() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.edgeY2 <= 0) {
            if (!isAirborne()) {
                this.partner = null;
                setState((byte) 0);
                setMode((byte) 0);
                return;
            }
            return;
        }
        if (this.state != 0 && this.state != 1) {
            return;
        }
        if (!tryStartAttack() && isCloseToTarget()) {
            setMode((byte) 1);
        }
    }

    public void updateRetreat() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.edgeY2 <= 0) {
            if (!isAirborne()) {
                this.partner = null;
                setState((byte) 0);
                setMode((byte) 0);
                return;
            }
            return;
        }
        if (isCloseToTarget()) {
            setMode((byte) 1);
        }
    }

    public void updateDecide() {
        if (this.partner == null) {
            return;
        }
        if (this.actionFlag == 0 && this.state == 0) {
            if (this.partner.state == 49 || this.partner.edgeY2 <= 0) {
                this.partner = null;
                setMode((byte) 0);
            } else if (MainCanvas.chance(this.attackChance)) {
                tryStartAttack();
            } else if (MainCanvas.chance(50)) {
                setMode((byte) 1);
            } else {
                setMode((byte) 3);
            }
        }
    }

    public void startBlock() {
        setState((byte) 2);
    }

    public void updateStun() {
        this.score++;
        if (this.score >= this.ammo) {
            if (this.edgeY2 == 0) {
                setState((byte) 50);
            } else {
                setState((byte) 15);
            }
        }
    }

    public void tickStunned() {
        this.healthPoints++;
        if (this.healthPoints == this.stunTimer) {
            if (this.edgeY2 <= 0) {
                setState((byte) 50);
            } else {
                setState((byte) 0);
            }
        }
    }

    public void updateDeath() {
        this.jumpVelocity++;
        if (this.jumpVelocity == 15) {
            if (this.edgeY2 <= 0) {
                setState((byte) 50);
                return;
            }
            this.tryCount = this.probeX;
            this.newCount = this.probeY;
            commitBounds();
            setState((byte) 0);
        }
    }

    public void onHit() {
    }

    public void tickIdle() {
    }

    public void updateClimb() {
        if (this.blocked) {
            return;
        }
        switch (this.moveDir) {
            case 0:
                moveVertical(-4);
                return;
            case 1:
                moveVertical(4);
                return;
            default:
                return;
        }
    }

    public void updateWalk() {
        switch (this.moveDir) {
            case 0:
                move(0, -4);
                return;
            case 1:
                move(0, 4);
                return;
            case 2:
                move(-5, 0);
                return;
            case 3:
                move(5, 0);
                return;
            default:
                return;
        }
    }

    public void updateArc() {
        switch (this.moveDir) {
            case 2:
                moveBy(-ANIM_SPEEDS[this.nextState], -ANIM_TABLE[this.nextState][this.currentTile]);
                break;
            case 3:
                moveBy(ANIM_SPEEDS[this.nextState], -ANIM_TABLE[this.nextState][this.currentTile]);
                break;
        }
        this.currentTile++;
        if (this.currentTile >= ANIM_TABLE[this.nextState].length) {
            setState((byte) 12);
        }
    }

    public void updateFall() {
        switch (this.moveDir) {
            case 2:
                moveBy(-ANIM_SPEEDS[this.nextState], ANIM_TABLE[this.nextState][this.currentTile]);
                break;
            case 3:
                moveBy(ANIM_SPEEDS[this.nextState], ANIM_TABLE[this.nextState][this.currentTile]);
                break;
        }
        if (this.state == 14) {
            return;
        }
        if (this.currentTile > 0) {
            this.currentTile--;
        }
    }

    public void walkDownTiles() {
        int row = this.newCount / TileMap.tileHeight;
        int leftCol = this.tryCount / TileMap.tileWidth;
        int rightCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (TileMap.getAltTileValue(row, leftCol) != 70 && TileMap.getAltTileValue(row, leftCol) != 92) {
            if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                    && (this.tryCount + this.byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
                this.tryCount = rightCol * TileMap.tileWidth;
                this.newCount = row * TileMap.tileHeight;
                commitBounds();
                int belowTile = findTileBelow(0, -4);
                if (belowTile != TILE_EDGE) {
                    this.tileType = belowTile;
                }
                setState((byte) 16);
                return;
            }
        } else if (this.tryCount % TileMap.tileWidth <= 6) {
            this.tryCount = leftCol * TileMap.tileWidth;
            this.newCount = row * TileMap.tileHeight;
            commitBounds();
            int belowTile = findTileBelow(0, -4);
            if (belowTile != TILE_EDGE) {
                this.tileType = belowTile;
            }
            setState((byte) 16);
            return;
        }
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.newCount -= 4;
            return;
        }
        if (tileA == -1 && tileB == -1) {
            setState((byte) 5);
            updateTile(0, -4);
            this.tileType--;
            adjustToTarget(0, -4);
            this.newCount -= TileMap.tileHeight;
            return;
        }
        if (isSlopeTile(tileA) || tileA == -1) {
            int neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(0, -4);
                adjustToTarget(0, 0);
            }
        }
        if (isSlopeTile(tileB) || tileB == -1) {
            int neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(this.byteCount, -4);
                adjustToTarget(this.byteCount, 0);
            }
        }
    }

    public void alignToTile() {
        int row = (this.gridY2 + this.caseIndex) / TileMap.tileHeight;
        int leftCol = this.forCount / TileMap.tileWidth;
        int rightCol = (this.forCount + this.baseX) / TileMap.tileWidth;
        int curRow = this.newCount / TileMap.tileHeight;
        int curCol = this.tryCount / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.gridY2 = (row * TileMap.tileHeight) - this.caseIndex;
            rollbackBounds();
            setState((byte) 6);
        } else if (this.tileType == -1) {
        } else {
            if (leftCol == curCol && row == curRow) {
                commitBounds();
                setState((byte) 6);
            }
        }
    }

    public void checkTileLeft() {
        if (this.state != 5 && this.state != 12) {
            return;
        }
        int target = this.state == 12 ? 13 : 6;
        int row = (this.gridY2 + this.caseIndex) / TileMap.tileHeight;
        int leftCol = this.forCount / TileMap.tileWidth;
        int rightCol = (this.forCount + this.baseX) / TileMap.tileWidth;
        int curRow = this.newCount / TileMap.tileHeight;
        int curCol = this.tryCount / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.gridY2 = (row * TileMap.tileHeight) - this.caseIndex;
            rollbackBounds();
            setState((byte) target);
            return;
        }
        if (this.tileType == -1) {
            return;
        }
        if (leftCol == curCol && row == curRow) {
            commitBounds();
            setState((byte) target);
        } else if (tileA == this.tileType) {
            this.gridY2 = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.caseIndex;
            rollbackBounds();
            setState((byte) target);
        } else if (isSlopeTile(tileA)) {
            int slopeLevel = tileA - 20;
            if (slopeLevel == this.tileType && canMoveDown(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.gridY2 = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.caseIndex;
                rollbackBounds();
                setState((byte) target);
            }
        }
    }

    public void checkTileRight() {
        if (this.state != 5 && this.state != 12) {
            return;
        }
        int target = this.state == 12 ? 13 : 6;
        int row = (this.gridY2 + this.caseIndex) / TileMap.tileHeight;
        int rightCol = (this.forCount + this.baseX) / TileMap.tileWidth;
        int leftCol = this.forCount / TileMap.tileWidth;
        int curRow = this.newCount / TileMap.tileHeight;
        int curCol = (this.tryCount + this.byteCount) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, rightCol);
        int tileB = TileMap.tileValueAt(row, leftCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.gridY2 = (row * TileMap.tileHeight) - this.caseIndex;
            rollbackBounds();
            setState((byte) target);
        } else if (this.tileType == -1) {
        } else {
            if (rightCol == curCol && row == curRow) {
                commitBounds();
                setState((byte) target);
            } else if (tileA == this.tileType) {
                this.gridY2 = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.caseIndex;
                rollbackBounds();
                setState((byte) target);
            } else if (isSlopeTile(tileA)) {
                int slopeLevel = tileA - 20;
                if (slopeLevel == this.tileType && canMoveUp(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    this.gridY2 = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.caseIndex;
                    rollbackBounds();
                    setState((byte) target);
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
        switch (this.moveDir) {
            case 1:
                alignToTile();
                break;
            case 2:
                moveAlongEdgeLeft(dx);
                checkTileLeft();
                break;
            case 3:
                moveAlongEdgeRight(dx);
                checkTileRight();
                break;
        }
        if (this.gridY2 + this.caseIndex > this.doCount) {
            setState((byte) 49);
        }
        if (this.tileMap.checkSideCollisionDown(this)) {
            this.forCount = this.tryCount;
        }
    }

    public void updateJumpRise() {
        switch (this.moveDir) {
            case 2:
                moveBy(-5, -JUMP_TABLE[this.currentTile]);
                break;
            case 3:
                moveBy(5, -JUMP_TABLE[this.currentTile]);
                break;
        }
        if (this.state == 0) {
            return;
        }
        this.currentTile++;
        if (this.currentTile == JUMP_TABLE.length) {
            setState((byte) 5);
        }
    }

    public void updateJumpFall() {
        switch (this.moveDir) {
            case 1:
                moveBy(0, JUMP_TABLE[this.currentTile]);
                break;
            case 2:
                moveBy(-5, JUMP_TABLE[this.currentTile]);
                break;
            case 3:
                moveBy(5, JUMP_TABLE[this.currentTile]);
                break;
        }
        if (this.state == 0) {
            return;
        }
        if (this.currentTile > 0) {
            this.currentTile--;
        }
    }

    public void faceActor(Entity actor) {
        this.sprite.setFlipX(this.tryCount > actor.tryCount);
        setDirection(this.sprite.flipX ? (byte) 3 : (byte) 2);
    }

    public void faceOther(Actor other) {
        other.sprite.setFlipX(other.tryCount > this.tryCount);
        if (other == hero) {
            other.applyMoveMode(other.sprite.flipX ? (byte) 3 : (byte) 2);
        } else {
            other.setDirection(other.sprite.flipX ? (byte) 3 : (byte) 2);
        }
    }

    public void applyMoveMode(byte dir) {
        if (this.moveDir != dir) {
            this.moveDir = dir;
        }
    }
}
