import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GirlSprite extends Actor implements GameConstants {
    int targetX;
    int targetY;
    public static final byte ANIM_SPECIAL_A = 24;
    public static final byte ANIM_SPECIAL_B = 25;

    static ResourceLoader girlSheet;
    static Image[] frames;
    static String[] IMAGE_FILES = new String[] {
            "f-1.png",
            "f-2.png",
            "f-3.png",
            "f-4.png",
            "f-5.png",
            "f-106.png",
            "f-107.png",
            "f-108.png",
            "f-109.png",
            "f-110.png",
            "f-128.png",
            "f-131.png"
    };
    static int[] hzIndices;
    static Image[] hzFrames;


    byte subState;
    int reward;
    int idleLimit;
    int attackChance;
    int pounceChance;
    int aggression;
    byte[] attackAnims = {17, 18};
    int stepCounter;
    int distanceToTarget;
    int verticalGap;
    int[] attackKinds = {1, 2, 3};
    byte[] attackStates = {8, 9, 98};
    byte[] specialAnims = {24, 25};
    int specialIndex;
    int entryMode;
    int jitterX;
    int jitterY;
    boolean stuck;
    int hitFlag;
    int idleCounter;
    int[] hitbox = new int[4];
    int choiceIndex;
    int attackIndex;
    int engageDistance;
    int specialTicks;


    public int computeMaxEnergy() {
        return HP_TABLE[centerX] + ifCount * 20;
    }

    public int computeReward() {
        return REWARD_TABLE[centerX] + ifCount * 3;
    }

    public int computeIdleLimit() {
        return PATIENCE_TABLE[centerX] - ifCount;
    }

    public int computeAttackChance() {
        return AMBUSH_CHANCE_TABLE[centerX] + ifCount * 2;
    }

    public int computePounceChance() {
        return JUMP_IN_CHANCE_TABLE[centerX] + ifCount * 2;
    }

    public int computeAggression() {
        return SPECIAL_CHANCE_TABLE[centerX] + ifCount * 2;
    }


    public void setEnergy(int energy) {
        edgeY2 = energy;
    }

    public void resetEnergy() {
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


    public void onTick() {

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

    public void setTarget(Actor partner) {
        this.partner = partner;
    }

    public void updateFadeOut() {
        voidCount++;
        if (voidCount >= FLASH_TIME) {
            elseFlag = true;
            game.addScore(reward);
            if (charFlag && game.countdownValue > 0) {
                game.findSpecialObject().removeActor(this);
            }
        }
    }

    public boolean isJumping() {
        return sprite.sequence == 7;
    }

    public boolean isBusy() {
        if (state != 47 && state != 48 && sprite.sequence != 7) {
            return false;
        }
        return true;
    }

    public int findAttackSlot() {
        for (int index = 0; index < attackKinds.length; index++) {
            if (sprite.getHitBoxCount(attackKinds[index]) > 0) {
                return attackKinds[index];
            }
        }
        return -1;
    }

    public void drawHitBox(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        hitFlag = sprite.getHitBoxCount(1);
        if (hitFlag != 0) {
            sprite.loadHitBox(1, 0);
            graphics.setColor(0xffff);
            graphics.drawRect(
                    sprite.hitBox[0] - TileMap.viewX,
                    sprite.hitBox[1] - TileMap.viewY,
                    sprite.hitBox[2],
                    sprite.hitBox[3]
            );
        }
    }

    public void applyDamage(byte damageType, int damage) {
        if (edgeY2 == 0) {
            return;
        }

        speed = 20;
        if (active) {
            damage = 0;
            game.showAllyCard(this);
        } else {
            if (partner != hero) {
                damage = 0;
            }
            game.showEnemyCard(this);
        }

        switch (damageType) {
            case 8:
                edgeY2 -= 2 + damage;
                break;
            case 9:
                edgeY2 -= 3 + damage;
                break;
            case 20:
                edgeY2 -= 3 + damage;
                break;
            case 49:
                edgeY2 = -20;
                break;
            case 98:
                edgeY2 -= 5 + damage;
                break;
            case 99:
                edgeY2 -= 10 + damage;
                break;
            case 100:
                edgeY2 -= 8 + damage;
                break;
            default:
                break;
        }

        if (edgeY2 <= 0) {
            edgeY2 = 0;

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
                default:
                    break;
            }
        }

        if (hero.getState() == 48) {
            MainCanvas.startShake(2);
        }
    }

    public void chooseAttackAnim() {
        if (MainCanvas.chance(25)) {
            setState((byte) 0);
        } else {
            setAnimation(attackAnims[MainCanvas.randomInt(0, attackAnims.length - 1)]);
        }
    }

    public void startSpecialAnim() {
        setAnimation(specialAnims[specialIndex]);
    }

    public void setDirection(byte dir) {

        if (moveDir != dir) {
            moveDir = dir;
        }


    }

    public void decideChase() {
        updateDistancesToTarget();
        if (partner.state == 16) {
            if (distanceToTarget <= 36) {
                setState((byte) 0);
                return;
            }
            targetX = partner.tryCount;
            targetY = newCount;
            if (tryCount < targetX) {
                setDirection((byte) 3);
            } else {
                setDirection((byte) 2);
            }
            setState((byte) 1);
            return;
        }
        if (distanceToTarget > 36) {
            pickChaseTarget();
        } else if (verticalGap > 7) {
            chaseTarget();
        }
    }

    public void pickChaseTarget() {
        jitterX = MainCanvas.randomInt(-36, 36);
        targetX = partner.tryCount + jitterX;
        targetX = targetX < jumpY2 ? jumpY2 : targetX;
        targetX = targetX > intCount ? intCount : targetX;
        targetY = newCount;
        if (tryCount < targetX) {
            setDirection((byte) 3);
        } else {
            setDirection((byte) 2);
        }
        if ((TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1)
            || (TileMap.tileValueAt(targetY / TileMap.tileHeight, (targetX + byteCount) / TileMap.tileWidth) == -1)) {
            if ((TileMap.tileValueAt(newCount / TileMap.tileHeight, tryCount / TileMap.tileWidth) != TILE_EDGE)
                    && (TileMap.tileValueAt(newCount / TileMap.tileHeight, (tryCount + byteCount) / TileMap.tileWidth) != TILE_EDGE)
            ) {
                jitterY = MainCanvas.randomInt(-7, 7);
                targetX = tryCount;
                targetY = partner.newCount + jitterY;
                targetY = targetY < height ? height : targetY;
                targetY = targetY > doCount ? doCount : targetY;
                if (newCount < targetY) {
                    setDirection((byte) 1);
                } else {
                    setDirection((byte) 0);
                }
            }
        }
        setState((byte) 1);
    }

    public void chaseTarget() {

        if ((TileMap.tileValueAt(newCount / TileMap.tileHeight, tryCount / TileMap.tileWidth) == TILE_EDGE)
            || (TileMap.tileValueAt(newCount / TileMap.tileHeight, (tryCount + byteCount) / TileMap.tileWidth) == TILE_EDGE)) {
            setState((byte) 0);
            return;
        }

        jitterY = MainCanvas.randomInt(-7, 7);
        targetX = tryCount;
        targetY = partner.newCount + jitterY;
        targetY = targetY < height ? height : targetY;
        targetY = targetY > doCount ? doCount : targetY;
        if (newCount < targetY) {
            setDirection((byte) 1);
        } else {
            setDirection((byte) 0);
        }
        if (TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1) {
            jitterX = MainCanvas.randomInt(-36, 36);
            targetX = partner.tryCount + jitterX;
            targetX = targetX < jumpY2 ? jumpY2 : targetX;
            targetX = targetX > intCount ? intCount : targetX;
            targetY = newCount;
            if (tryCount < targetX) {
                setDirection((byte) 3);
            } else {
                setDirection((byte) 2);
            }
        }

        setState((byte) 1);
    }

    public boolean isNearTarget() {
        if (stuck) {
            return true;
        }
        if ((MainCanvas.absoluteValue(tryCount - targetX) <= 5) && (MainCanvas.absoluteValue(newCount - targetY) <= 4)) {
            return true;
        }
        return false;
    }

    public void setState(byte newState) {
        if (this.state != newState) {
            this.prevState = this.state;
            this.state = newState;
            if (newState != 47 && (this.state != 5 || actionFlag <= 0) && this.state < 98) {
                sprite.setSequence(this.state);
            }
            switch (this.state) {
                case 0:
                    stuck = true;
                    actionFlag = 0;
                    acquireTarget();
                    return;
                case 1:
                    stuck = false;
                    return;
                case 2:
                    setMode((byte) 0);
                    return;
                case 4:
                    break;
                case 5:
                    setAnimation((byte) 7);
                    currentTile = Actor.JUMP_TABLE.length - 1;
                    return;
                case 6:
                    game.spawnEffect(0, tryCount + byteCount / 2, newCount);
                    return;
                case 8:
                    applyDamage((byte) 8, hero.computeDamage());
                    healthPoints = 0;
                    if (isAirborneState(prevState)) {
                        nextState = 1;
                        setState((byte) 12);
                    }
                    return;
                case 9:
                    applyDamage((byte) 9, hero.computeDamage());
                    healthPoints = 0;
                    if (isAirborneState(prevState)) {
                        nextState = 1;
                        setState((byte) 12);
                    }
                    return;
                case 11:
                    if (nextState == 1) {
                        currentTile = 2;
                        return;
                    }
                    currentTile = 0;
                    return;
                case 12:
                    actionFlag = 0;
                    currentTile = ANIM_TABLE[nextState].length - 1;
                    return;
                case 13:
                    game.spawnEffect(0, tryCount + byteCount / 2, newCount);
                    return;
                case 14:
                    score = 0;
                    return;
                case 16:
                    blocked = false;
                    return;
                case 20:
                    applyDamage((byte) 20, hero.computeDamage());
                    healthPoints = 0;
                    if (isAirborneState(prevState)) {
                        nextState = 1;
                        setState((byte) 12);
                    }
                    return;
                case 21:
                    if (partner.isFacingRight()) {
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
                    currentTile = 0;
                    nextState = 3;
                    setMode((byte) 0);
                    return;
                case 23:
                    applyDamage((byte) 98, hero.computeDamage());
                    break;
                case 47:
                    chooseAttackAnim();
                    return;
                case 48:
                    startSpecialAnim();
                    return;
                case 49:
                    jumpVelocity = 0;
                    applyDamage((byte) 49, 0);
                    return;
                case 50:
                    entryMode = 0;
                    voidCount = 0;
                    sprite.setSequence(14);
                    return;
                case 98:
                    updateTile(0, 0);
                    applyDamage((byte) 98, hero.computeDamage());
                    setMode((byte) 0);
                    nextState = 1;
                    setState((byte) 10);
                    return;
                case 99:
                    updateTile(0, 0);
                    applyDamage((byte) 99, hero.computeDamage());
                    setMode((byte) 0);
                    nextState = 0;
                    setState((byte) 10);
                    return;
                case 100:
                    updateTile(0, 0);
                    applyDamage((byte) 100, hero.computeDamage());
                    setMode((byte) 0);
                    nextState = 2;
                    setState((byte) 10);
                    return;
                default:
                    return;
            }
            updateTile(0, 0);
            currentTile = 0;
        }
    }

    public void draw(Graphics graphics) {
        if (TileMap.currentTeam != indexValue) {
            return;
        }
        if (active && TileMap.allyHidden) {
            return;
        }
        if (game.cameraMoving && (entryMode == 2 || entryMode == 3)) {
            return;
        }
        drawShadow(graphics);
        drawSprite(graphics);
    }

    public void drawShadow(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        graphics.setColor(0);
        if (active) {
            graphics.fillRect(tryCount - TileMap.viewX, newCount - 1 - TileMap.viewY, byteCount, 3);
            graphics.drawLine(tryCount - 1 - TileMap.viewX, newCount - TileMap.viewY, tryCount + byteCount - TileMap.viewX, newCount - TileMap.viewY);
        } else {
            graphics.fillRect(tryCount - TileMap.viewX, newCount - 1 - TileMap.viewY, byteCount, 3);
            graphics.drawLine(tryCount - 1 - TileMap.viewX, newCount - TileMap.viewY, tryCount + byteCount - TileMap.viewX, newCount - TileMap.viewY);
        }
    }

    public void setFacing(int look) {
        sprite.setFlipX(look == 2);
    }

    public boolean isFacingRight() {
        return sprite.flipX;
    }

    public void setAnimation(byte motion) {
        if (this.actionFlag != motion) {
            this.actionFlag = motion;
            sprite.setSequence(this.actionFlag);
        }
    }

    public void moveBesideTarget() {
        int targetY = partner.newCount;
        int targetX;
        if (sprite.flipX) {
            targetX = partner.tryCount + 12;
        } else {
            targetX = partner.tryCount - 12;
        }
        setPosition(targetX, targetY);
    }

    public void moveBesideActor(Actor other) {
        int otherY = other.newCount;
        int otherX;
        if (sprite.flipX) {
            otherX = other.tryCount + 12;
        } else {
            otherX = other.tryCount - 12;
        }
        setPosition(otherX, otherY);
    }

    public void drawSprite(Graphics graphics) {

        if (state == 49) {
            return;
        }
        if ((state == 50) && (prevState == 49)) {
            return;
        }

        if (jumpVelocity > 0) {
            jumpVelocity--;
            if (jumpVelocity % 4 == 0) {
                return;
            }
        }

        if (voidCount > 0) {
            if (voidCount % 4 == 0) {
                return;
            }
        }

        sprite.setPosX(forCount + tileStartX);
        sprite.setPosY(gridY2 + caseIndex);
        sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);

        switch (state) {
            case 2:
                if (sprite.frameIndex == 8) {
                    takeHeavyHit();
                }
                if (sprite.isLastFrame()) {
                    if (isFacingRight()) {
                        tryCount -= 60;
                    } else {
                        tryCount += 60;
                    }
                    commitBounds();
                    setState((byte) 14);
                }
                moveDir = 0;
                tileMap.checkSideCollision(this);
                break;
            case 3:
                if (sprite.isLastFrame()) {
                    setState((byte) 4);
                }
                break;
            case 6:
                if (sprite.isLastFrame()) {
                    setState((byte) 0);
                }
                break;
            case 8:
            case 9:
                if (sprite.isLastFrame()) {
                    setState((byte) 0);
                }
                break;
            case 10:
                if (sprite.isLastFrame()) {
                    setState((byte) 11);
                }
                break;
            case 13:
                if (sprite.isLastFrame()) {
                    setState((byte) 14);
                }
                break;
            case 15:
                if (sprite.isLastFrame()) {
                    setState((byte) 0);
                }
                break;
            case 22:
                if (sprite.isLastFrame()) {
                    if (moveDir == 2) {
                        forCount -= 60;
                    } else {
                        forCount += 60;
                    }
                    gridY2 -= 50;
                    tryCount = forCount;
                    setState((byte) 23);
                }
                break;
            case 23:
                if (sprite.isLastFrame()) {
                    setState((byte) 12);
                }
                break;
            case 47:
                if (sprite.isLastFrame()) {
                    setState((byte) 0);
                }
                break;
            default:
                break;
        }


        if (!blocked && !dirty) {
            if ((state == 16) && (moveDir == 1)) {
                sprite.retreatFrame(MainCanvas.animationsPaused);
            } else {
                sprite.advanceFrame(MainCanvas.animationsPaused);
            }
        }

        if (actionFlag > 0 && sprite.isLastFrame()) {
            if (actionFlag == 7) {
                sprite.setSequence(5);
            }
            actionFlag = 0;
        }
    }

    public void takeHeavyHit() {
        speed = 20;
        if (active) {
            game.showAllyCard(this);
        } else {
            if (partner != hero) {
            }
            game.showEnemyCard(this);
        }
        edgeY2 -= 15;
        if (edgeY2 <= 0) {
            edgeY2 = 0;
        }
        MainCanvas.startShake(3);
    }

    public void climbBy(int dy) {
        gridY2 += dy;
        if (gridY2 < height) {
            gridY2 = height;
            setDirection((byte) 1);
        }
        if (gridY2 > doCount - caseIndex) {
            gridY2 = doCount - caseIndex;
            setDirection((byte) 0);
        }
        switch (moveDir) {
            case 0:
                snapRight();
                break;
            case 1:
                snapLeft();
                break;
            default:
                break;
        }
    }

    public void collideUpward() {

        int tileY = newCount / TileMap.tileHeight;
        int leftX = tryCount / TileMap.tileWidth;
        int rightX = (tryCount + byteCount) / TileMap.tileWidth;

        int wallLeft = TileMap.tileValueAt(tileY, leftX);
        int wallRight = TileMap.tileValueAt(tileY, rightX);

        if (TileMap.getAltTileValue(tileY, leftX) == 70 || TileMap.getAltTileValue(tileY, leftX) == 92) {

            if (tryCount % TileMap.tileWidth <= 6) {
                tryCount = leftX * TileMap.tileWidth;
                if (wallLeft == TILE_EDGE) {
                    newCount = (tileY + 1) * TileMap.tileHeight + 1;
                } else {
                    newCount = (tileY + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }

        } else if (TileMap.getAltTileValue(tileY, rightX) == 70 || TileMap.getAltTileValue(tileY, rightX) == 92) {

            if ((tryCount + byteCount) % TileMap.tileWidth >= (TileMap.tileWidth - 6)) {
                tryCount = rightX * TileMap.tileWidth;
                if (wallRight == TILE_EDGE) {
                    newCount = (tileY + 1) * TileMap.tileHeight + 1;
                } else {
                    newCount = (tileY + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }

        }

        if (wallLeft == -1 && wallRight == -1) {
            newCount = (tileY + 1) * TileMap.tileHeight;
            stuck = true;
            return;
        }

        if (wallLeft == -1) {
            if (isHazardTile(wallRight)) {
                newCount = newCount + 4;
                stuck = true;
                return;
            }
        } else if (isHazardTile(wallLeft)) {
            if (TileMap.tileValueAt(tileY, leftX + 1) != -1) {
                if (canMoveLeft(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    newCount = newCount + 4;
                    stuck = true;
                    return;
                }
            }
        }

        if (wallRight == -1) {
            if (isHazardTile(wallLeft)) {
                newCount = newCount + 4;
                stuck = true;
                return;
            }
        } else if (isHazardTile(wallRight)) {
            if (TileMap.tileValueAt(tileY, rightX - 1) != -1) {
                if (canMoveRight(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    newCount = newCount + 4;
                    stuck = true;
                    return;
                }
            }
        }
    }

    public boolean isMoving() {
        return state == 1 || state == 25 || state == 48;
    }


    public void walkLeftEdge(int move) {

        int dx = -move;
        int tileY = newCount / TileMap.tileHeight;
        int leftX = tryCount / TileMap.tileWidth;
        int rightX = (tryCount + byteCount) / TileMap.tileWidth;

        int wallLeft = TileMap.tileValueAt(tileY, leftX);
        int wallRight = TileMap.tileValueAt(tileY, rightX);

        if (wallLeft == TILE_EDGE || wallRight == TILE_EDGE) {
            return;
        }

        boolean jumpToWall = (state == 11 || state == 12);

        boolean hitBorder = false;

        if (wallLeft == -1) {
            if (isHazardTile(wallRight)) {
                hitBorder = true;
                if (jumpToWall) {
                    tryCount = (rightX * TileMap.tileWidth) + TileMap.tileWidth - (newCount % TileMap.tileHeight);
                    forCount = tryCount;
                    moveDir = 3;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                    return;
                }

                if (isMoving()) {
                    if (TileMap.tileValueAt(tileY - 2, leftX) != -1) {
                        tryCount += dx;
                        forCount = tryCount;
                        setState((byte) 4);
                        return;
                    }
                    tryCount += dx;
                    forCount = tryCount;
                    stuck = true;
                    return;
                }
            }

        } else if (isHazardTile(wallLeft) && canMoveLeft(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
            if (jumpToWall) {
                tryCount = (leftX * TileMap.tileWidth) + TileMap.tileWidth - (newCount % TileMap.tileHeight);
                forCount = tryCount;
                moveDir = 3;
                sprite.toggleFlipX();
                game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                return;
            }

            hitBorder = true;

            if (isMoving()) {
                if (TileMap.tileValueAt(tileY - 2, leftX) != -1) {
                    tryCount += dx;
                    forCount = tryCount;
                    setState((byte) 4);
                    return;
                }
                tryCount += dx;
                forCount = tryCount;
                stuck = true;
                return;
            }
        }

        // The position may have moved a row, so look at the tiles again
        if (hitBorder) {
            tileY = newCount / TileMap.tileHeight;
            wallLeft = TileMap.tileValueAt(tileY, leftX);
            wallRight = TileMap.tileValueAt(tileY, rightX);
        }

        if (wallLeft == -1 || isHazardTile(wallLeft)) {

            if (wallRight == -1) {
                if (isMoving()) {
                    if (hitBorder) {
                        updateTile(byteCount + dx, -dx);
                        tileType -= 1;
                        adjustToTarget(byteCount, -dx);
                        newCount -= TileMap.tileHeight;
                    }
                    tryCount += dx;
                    forCount = tryCount;
                    setState((byte) 4);
                } else {
                    if (hitBorder) {
                        snapTo(byteCount, -dx, tileAt(byteCount, -dx) - 1);
                        newCount -= TileMap.tileHeight;
                    } else {
                        adjustToTarget(byteCount, 0);
                    }
                }
                return;
            }

            if (isSlopeTile(wallRight)) {
                if (canMoveRight(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    tryCount += dx;
                    forCount = tryCount;
                    setState((byte) 4);
                } else {
                    adjustToTarget(byteCount, 0);
                }
                return;
            }
        }
    }

    public void walkRightEdge(int move) {
        int tileY = newCount / TileMap.tileHeight;
        int leftX = tryCount / TileMap.tileWidth;
        int rightX = (tryCount + byteCount) / TileMap.tileWidth;

        int wallLeft = TileMap.tileValueAt(tileY, leftX);
        int wallRight = TileMap.tileValueAt(tileY, rightX);

        if (wallLeft == TILE_EDGE || wallRight == TILE_EDGE) {
            return;
        }

        boolean jumpToWall = (state == 11 || state == 12);

        boolean hitBorder = false;

        if (wallRight == -1) {
            if (isHazardTile(wallLeft)) {
                hitBorder = true;

                if (jumpToWall) {
                    tryCount = (leftX * TileMap.tileWidth) + (newCount % TileMap.tileHeight) - byteCount;
                    forCount = tryCount;
                    moveDir = 2;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                    return;
                }

                if (isMoving()) {
                    if (TileMap.tileValueAt(tileY - 2, rightX) != -1) {
                        tryCount -= move;
                        forCount = tryCount;
                        setState((byte) 4);
                        return;
                    }
                    tryCount -= move;
                    forCount = tryCount;
                    stuck = true;
                    return;
                }
            }

        } else if (isHazardTile(wallRight) && canMoveRight(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
            if (jumpToWall) {
                tryCount = (rightX * TileMap.tileWidth) + (newCount % TileMap.tileHeight) - byteCount;
                forCount = tryCount;
                moveDir = 2;
                sprite.toggleFlipX();
                game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                return;
            }

            hitBorder = true;

            if (isMoving()) {
                if (TileMap.tileValueAt(tileY - 2, rightX) != -1) {
                    tryCount -= move;
                    forCount = tryCount;
                    setState((byte) 4);
                    return;
                }
                tryCount -= move;
                forCount = tryCount;
                stuck = true;
                return;
            }
        }

        // The position may have moved a row, so look at the tiles again
        if (hitBorder) {
            tileY = newCount / TileMap.tileHeight;
            wallLeft = TileMap.tileValueAt(tileY, leftX);
            wallRight = TileMap.tileValueAt(tileY, rightX);
        }

        if (wallRight == -1 || isHazardTile(wallRight)) {

            if (wallLeft == -1) {
                if (isMoving()) {
                    if (hitBorder) {
                        updateTile(-move, -move);
                        tileType -= 1;
                        adjustToTarget(0, -move);
                        newCount -= TileMap.tileHeight;
                    }
                    tryCount -= move;
                    forCount = tryCount;
                    setState((byte) 4);
                } else {
                    if (hitBorder) {
                        snapTo(0, -move, tileAt(0, -move) - 1);
                        newCount -= TileMap.tileHeight;
                    } else {
                        adjustToTarget(0, 0);
                    }
                }
                return;
            }

            if (isSlopeTile(wallLeft)) {
                if (canMoveLeft(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    tryCount -= move;
                    forCount = tryCount;
                    setState((byte) 4);
                } else {
                    adjustToTarget(0, 0);
                }
            }
        }
    }

    public void acquireTarget() {
        if (partner == null) {
            partner = game.pickTarget(active);
            if (partner == null) {
                setFlip(hero.isReady());
                return;
            }
        }
        if (state == 0 || state == 1) {
            if (tryCount < partner.tryCount) {
                setFlip(false);
            } else {
                setFlip(true);
            }
        }
    }

    public void updateDistances() {
        if (partner == null) {
            return;
        }
        distanceToTarget = MainCanvas.absoluteValue(partner.tryCount - tryCount);
        verticalGap = MainCanvas.absoluteValue(partner.gridY2 - gridY2);
    }


    public void updateDistancesToTarget() {
        if (partner == null) {
            return;
        }
        distanceToTarget = MainCanvas.absoluteValue(partner.tryCount - tryCount);
        if (partner.touchesHazard() || touchesHazard()) {
            verticalGap = 0;
        } else {
            verticalGap = MainCanvas.absoluteValue(
                    (partner.isAirborne() ? partner.probeY : partner.newCount)
                            - (isAirborne() ? probeY : newCount)
            );
        }
    }

    public void updateDistancesToPlayer() {
        distanceToTarget = MainCanvas.absoluteValue(hero.tryCount - tryCount);
        if (hero.touchesHazard() || touchesHazard()) {
            verticalGap = 0;
        } else {
            verticalGap = MainCanvas.absoluteValue(
                    (hero.isAirborne() ? hero.probeY : hero.newCount)
                            - (isAirborne() ? probeY : newCount)
            );
        }
    }

    public boolean isInStrikeRange() {
        engageDistance = 72;
        if (distanceToTarget >= engageDistance - 5
                && distanceToTarget < engageDistance
                && verticalGap <= 7) {
            if (MainCanvas.chance(pounceChance)) {
                return true;
            }
        }
        return false;
    }

    public void startRetreat() {
        if (tryCount > partner.tryCount) {
            jitterX = MainCanvas.randomInt(36, 72);
            setDirection((byte) 3);
        } else {
            jitterX = MainCanvas.randomInt(-72, -36);
            setDirection((byte) 2);
        }
        targetY = newCount;
        targetX = tryCount + jitterX;
        targetX = targetX < jumpY2 ? jumpY2 : targetX;
        setState((byte) 1);
    }

    public boolean isClose() {
        if (distanceToTarget <= 36 && verticalGap <= 7) {
            return true;
        }
        return false;
    }

    public boolean isFar() {
        return distanceToTarget > 36;
    }


    public boolean targetIsRight() {
        return partner.tryCount > tryCount;
    }

    public boolean isFarVertically() {
        return verticalGap > 7;
    }

    public boolean targetIsBelow() {
        return partner.newCount > newCount;
    }

    public void moveBy(int dx, int dy) {
        tryCount += dx;
        newCount += dy;

        // Entering from outside the arena: stop once fully inside its bounds
        if (entryMode == 2 || entryMode == 3) {
            commitBounds();
            if (MainCanvas.isRectInside(
                    forCount,
                    gridY2,
                    baseX,
                    caseIndex,
                    jumpY2,
                    height,
                    intCount - jumpY2 + baseX,
                    doCount - height
            )) {
                entryMode = 0;
                setState((byte) 0);
            }
            return;
        }

        if (tryCount < jumpY2) {
            tryCount = jumpY2;
            stuck = true;
            return;
        } else if (tryCount > intCount) {
            tryCount = intCount;
            stuck = true;
            return;
        }

        newCount = newCount < height ? height : newCount;
        newCount = newCount > doCount ? doCount : newCount;

        if (tileMap.checkSideCollision(this)) {
            stuck = true;
            return;
        }

        updateDistances();

        switch (moveDir) {
            case 0:
                collideUpward();
                break;
            case 1:
                collideDownward();
                break;
            case 2:
                walkLeftEdge(dx);
                break;
            case 3:
                walkRightEdge(dx);
                break;
            default:
                break;
        }

        if (state != 5 && state != 16) {
            commitBounds();
        }
    }

    public GirlSprite(int x, int y, int entry, boolean isAlly, boolean isElite) {
        longFlag = isElite;
        gotoCount = 66;
        centerX = 1;
        hero = game.player;
        active = isAlly;
        if (!active) {
            partner = hero;
        }

        entryMode = entry;

        byteCount = 24;
        deltaX = MainCanvas.fontHeight();

        baseX = byteCount;
        caseIndex = 65;

        tileStartX = baseX >> 1;

        stunTimer = 20;
        ammo = 5;

        fallVelocity = 6;

        if (active) {
            x = hero.tryCount;
            y = hero.newCount;
        }

        setPosition(x, y);

        if (active) {
            ifCount = 3;
        } else {
            ifCount = BattleScene.sceneIndex;
            if (MainCanvas.chance(30)) {
                ifCount++;
            } else if (MainCanvas.chance(30)) {
                ifCount--;
            }
            ifCount = ifCount < 0 ? 0 : ifCount;
            ifCount = ifCount > 4 ? 4 : ifCount;
        }
        if (isElite) {
            ifCount = 4;
        }

        idleLimit = computeIdleLimit();
        attackChance = computeAttackChance();
        aggression = computeAggression();
        pounceChance = computePounceChance();

        frameY2 = computeMaxEnergy();
        reward = computeReward();
        edgeY2 = frameY2;

        if (girlSheet == null) {
            girlSheet = ResourceLoader.load("/girl_low.ct");
        }
        if (frames == null) {
            frames = ResourceLoader.loadImages(girlSheet, "/girl_low.pkg");
        }

        if (active && hzIndices == null) {
            hzIndices = ResourceLoader.loadIndices(girlSheet, IMAGE_FILES);
            hzFrames = new Image[frames.length];
            System.arraycopy(frames, 0, hzFrames, 0, frames.length);

            for (int index = 0; index < hzIndices.length; index++) {
                hzFrames[hzIndices[index]] = ImageLoader.loadImageFromPackage(
                        "/girl_low_HZ.pkg",
                        IMAGE_FILES[index]
                );
            }
        }

        if (sprite == null) {
            if (active) {
                sprite = new AnimatedSprite(girlSheet, hzFrames);
            } else {
                sprite = new AnimatedSprite(girlSheet, frames);
            }
        }

        indexValue = tileMap.register(this);
    }

    public void reset() {

        if (TileMap.tileValueAt(newCount / TileMap.tileHeight + 1, tryCount / TileMap.tileWidth) == TILE_EDGE) {
            newCount++;
        }
        setState((byte) 0);
        acquireTarget();
        setDirection((byte) 0);
        elseFlag = false;
        tileType = -1;
        if (!active) {
            if (entryMode == 0) {
                if (grounded) {
                    setState((byte) 0);
                } else {
                    if (MainCanvas.absoluteValue(tryCount - jumpY2) < 48) {
                        tryCount = jumpY2 - byteCount;
                        forCount = tryCount;
                        entryMode = 2;
                        setDirection((byte) 3);
                        setState((byte) 1);
                    } else if (MainCanvas.absoluteValue(tryCount - intCount) < 48) {
                        tryCount = intCount + byteCount;
                        forCount = tryCount;
                        entryMode = 3;
                        setDirection((byte) 2);
                        setState((byte) 1);
                    } else {
                        setState((byte) 0);
                    }
                }
                acquireTarget();
            } else if (entryMode == 1) {
                setState((byte) 5);
                gridY2 = newCount - TileMap.cameraHeight;
                updateTile(0, 0);
                setDirection((byte) 1);
                if (tryCount < partner.tryCount) {
                    setFlip(false);
                } else {
                    setFlip(true);
                }
            }
        }
        specialIndex = 0;
    }

    public void updateAnimCycle() {

        if (dirty) {
            return;
        }

        if (sprite.sequence == specialAnims[0]) {
            if (isFacingRight()) {
                moveBy(-6, 0);
            } else {
                moveBy(6, 0);
            }
            if (sprite.isLastFrame() || isNearTarget()) {
                setMode((byte) 1);
            }


        } else if (sprite.sequence == specialAnims[1]) {

            if (isFacingRight()) {
                moveBy(5, 0);
            } else {
                moveBy(-5, 0);
            }
            if (specialTicks == 5) {
                if (MainCanvas.chance(50)) {
                    setState((byte) 47);
                    setMode((byte) 4);
                } else if (MainCanvas.chance(30)) {
                    if (sprite.flipX) {
                        setDirection((byte) 2);
                    } else {
                        setDirection((byte) 3);
                    }
                    setState((byte) 3);
                    setMode((byte) 4);
                } else {
                    setState((byte) 0);
                }
                return;
            }
            specialTicks++;
        }
    }

    public boolean tryEngage() {
        if (partner.state == 16) {
            return false;
        }
        updateDistancesToTarget();
        if (isInStrikeRange()) {
            if (sprite.flipX) {
                setDirection((byte) 2);
            } else {
                setDirection((byte) 3);
            }
            setState((byte) 3);
            setMode((byte) 4);
            return true;
        }
        if (isClose()) {
            if (MainCanvas.chance(aggression)) {
                specialIndex = 0;
                setState((byte) 48);
            } else {
                setState((byte) 47);
            }
            setMode((byte) 4);
            return true;
        }
        return false;
    }

    public boolean isStunned() {
        return state == 20;
    }

    public void beginDeath() {
        speedIndex = 0;
        dirty = true;
    }

    public boolean isVeryFarVertically() {
        return verticalGap > 10;
    }

    public void interactWithPlayer() {
        if (!game.tryPush(this)) {
            if (!game.tryCrush(this)) {
                if (active) {
                    return;
                }

                if (hero.revivePhase == 2) {
                    linkPartner(hero);
                    faceOpponent(hero);
                    beginDeath();
                    hero.beginDeath();
                    setState((byte) 98);
                    setMode((byte) 0);
                    return;
                }

                if (dirty) {
                    return;
                }

                if (state == 21) {
                    return;
                }

                updateDistancesToPlayer();
                if (isVeryFarVertically()) {
                    return;
                }

                if (!isFar() && hero.isWalking() && isStunned()) {
                    linkPartner(hero);
                    hero.attachTo(this);
                    startHeld();
                    return;
                }

                if (!hero.isActing()) {
                    return;
                }

                choiceIndex = hero.findAttackSlot();
                if (choiceIndex == -1) {
                    return;
                }

                hero.loadHitBoxes(choiceIndex, 0, hitbox);
                if (sprite.collides(0, hitbox[0], hitbox[1], hitbox[2], hitbox[3])) {
                    linkPartner(hero);
                    faceOpponent(hero);
                    if (MainCanvas.chance(aggression) && !isAirborneState(state)) {
                        specialTicks = 0;
                        specialIndex = 1;
                        setState((byte) 48);
                    } else {
                        setState(HIT_REACTIONS[choiceIndex - 1]);
                    }
                    beginDeath();
                    hero.beginDeath();
                    setMode((byte) 0);
                    game.spawnSprite(HIT_REACTIONS[choiceIndex - 1], sprite.getCenterX(), sprite.getCenterY());
                    return;
                }
                return;
            }
        }
    }

    public void tryAttackTarget() {
        if (dirty) {
            return;
        }
        if (!isBusy()) {
            return;
        }

        if (partner == hero && (hero.revivePhase > 0 || hero.invincibleTimer > 0)) {
            return;
        }

        if (partner.getHitBoxCount(0) == 0) {
            return;
        }

        updateDistancesToTarget();
        if (isFarVertically()) {
            return;
        }

        attackIndex = findAttackSlot();
        if (attackIndex == -1) {
            return;
        }
        partner.loadHitBoxes(0, 0, hitbox);
        if (sprite.collides(attackIndex, hitbox[0], hitbox[1], hitbox[2], hitbox[3])) {
            linkPartner(partner);
            faceOther(partner);
            beginDeath();
            partner.beginDeath();
            partner.setState(attackStates[attackIndex - 1]);
            game.spawnSprite(attackStates[attackIndex - 1], sprite.getCenterX(), sprite.getCenterY());
            return;
        }
    }

    public void updateAi() {
        if (dirty) {
            if (speedIndex == 2) {
                resetState();
            }
            speedIndex++;
            return;
        }

        checkInteractions();

        acquireTarget();
        updateAnimCycle();

        tickBehavior();
    }

    public void checkInteractions() {
        if (partner == null) {
            return;
        }

        interactWithPlayer();

        tryAttackTarget();
    }

    public void update() {
        updateAi();

        if (game.cameraMoving) {
            return;
        }

        if (dirty) {
            return;
        }

        if (state != 47 && state != 48) {
            if (gravity < fallVelocity) {
                gravity++;
            } else {
                hitTimer = 0;
            }
        }

        if (speed > 0) {
            speed--;
            if (speed == 0) {
                if (active) {
                    game.hideAllyCard(this);
                } else {
                    game.hideEnemyCard(this);
                }
            }
        }

        switch (state) {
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
                tickArc();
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
            default:
                break;
        }

        if (state == 5) {
            updateJumpFall();
        }

        if (state == 12) {
            updateFall();
        }
    }

    public void tickBehavior() {
        if (state == 50) {
            return;
        }
        if (edgeY2 <= 0) {
            return;
        }

        switch (subState) {
            case 0:
                idleWatch();
                break;
            case 1:
                updateWait();
                break;
            case 2:
                chaseOrAttack();
                break;
            case 3:
                updateRetreat();
                break;
            case 4:
                idleDecide();
                break;
            default:
                break;
        }
    }

    public void setMode(byte behavior) {
        switch (behavior) {
            case 1:
                stepCounter = 0;
                setState((byte) 0);
                break;
            case 2:
                decideChase();
                break;
            case 3:
                startRetreat();
                break;
            default:
                break;
        }
        subState = behavior;
    }

    public void idleWatch() {

        if (!TileMap.fightEnabled && !TileMap.allyHidden) {
            return;
        }

        if (entryMode == 2 || entryMode == 3) {
            return;
        }

        if (state != 0) {
            return;
        }

        if (partner == null) {
            partner = game.pickTarget(active);
            if (partner == null) {
                return;
            }
        }

        setMode((byte) 1);
    }

    public void updateWait() {

        if (partner == null) {
            return;
        }

        if (partner.state == 49 || partner.edgeY2 <= 0) {
            partner = null;
            setState((byte) 0);
            setMode((byte) 0);
            return;
        }

        stepCounter++;
        if (stepCounter >= idleLimit) {
            setMode((byte) 2);
        }
    }

    public void chaseOrAttack() {
        if (partner == null) {
            return;
        }

        if (partner.state == 49 || partner.edgeY2 <= 0) {
            if (isAirborne()) {
                return;
            }
            partner = null;
            setState((byte) 0);
            setMode((byte) 0);
            return;
        }

        if (state != 0 && state != 1) {
            return;
        }

        if (tryEngage()) {
            return;
        }

        if (isNearTarget()) {
            setMode((byte) 1);
        }
    }

    public void updateRetreat() {

        if (partner == null) {
            return;
        }

        if (partner.state == 49 || partner.edgeY2 <= 0) {
            if (isAirborne()) {
                return;
            }
            partner = null;
            setState((byte) 0);
            setMode((byte) 0);
            return;
        }

        if (isNearTarget()) {
            setMode((byte) 1);
        }
    }

    public void idleDecide() {

        if (partner == null) {
            return;
        }

        if (actionFlag != 0 || state != 0) {
            return;
        }

        if (partner.state == 49 || partner.edgeY2 <= 0) {
            partner = null;
            setMode((byte) 0);
            return;
        }

        if (MainCanvas.chance(attackChance)) {
            tryEngage();
        } else {
            if (MainCanvas.chance(50)) {
                setMode((byte) 1);
            } else {
                setMode((byte) 3);
            }
        }
    }

    public void startHeld() {
        setState((byte) 21);
    }

    public void startBlock() {
        setState((byte) 2);
    }

    public void updateStun() {
        score++;
        if (score >= ammo) {
            if (edgeY2 == 0) {
                setState((byte) 50);
            } else {
                setState((byte) 15);
            }
        }
    }

    public void tickStunned() {

        healthPoints++;
        if (healthPoints == stunTimer) {
            if (edgeY2 <= 0) {
                setState((byte) 50);
            } else {
                setState((byte) 0);
            }
        }
    }

    public void updateDeath() {

        jumpVelocity++;
        if (jumpVelocity == 15) {
            if (edgeY2 <= 0) {
                setState((byte) 50);
            } else {
                tryCount = probeX;
                newCount = probeY;
                commitBounds();
                setState((byte) 0);
            }
        }
    }

    public void tickIdle() {
    }

    public void onIdle(){}

    public void updateClimb() {
        if (blocked) {
            return;
        }
        switch (moveDir) {
            case 0:
                climbBy(-4);
                break;
            case 1:
                climbBy(4);
                break;
            default:
                break;
        }
    }

    public void updateWalk() {
        switch (moveDir) {
            case 0:
                moveBy(0, -4);
                break;
            case 1:
                moveBy(0, 4);
                break;
            case 2:
                moveBy(-5, 0);
                break;
            case 3:
                moveBy(5, 0);
                break;
            default:
                break;
        }

    }

    public void tickArc() {


        switch (moveDir) {
            case 2:
                moveWithCollision(-Actor.ANIM_SPEEDS[nextState], -Actor.ANIM_TABLE[nextState][currentTile]);
                break;
            case 3:
                moveWithCollision(Actor.ANIM_SPEEDS[nextState], -Actor.ANIM_TABLE[nextState][currentTile]);
                break;
            default:
                break;
        }


        currentTile ++;
        if (currentTile >= ANIM_TABLE[nextState].length) {
            setState((byte) 12);
        }
    }

    public void updateFall() {

        switch (moveDir) {
            case 2:
                moveWithCollision(-Actor.ANIM_SPEEDS[nextState], Actor.ANIM_TABLE[nextState][currentTile]);
                break;
            case 3:
                moveWithCollision(Actor.ANIM_SPEEDS[nextState], Actor.ANIM_TABLE[nextState][currentTile]);
                break;
            default:
                break;
        }

        if (state == 14) {
            return;
        }

        if (currentTile > 0) {
            currentTile--;
        }
    }

    public void collideDownward() {
        int tileY = newCount / TileMap.tileHeight;
        int leftX = tryCount / TileMap.tileWidth;
        int rightX = (tryCount + byteCount) / TileMap.tileWidth;

        int wallLeft = TileMap.tileValueAt(tileY, leftX);
        int wallRight = TileMap.tileValueAt(tileY, rightX);

        if (TileMap.getAltTileValue(tileY, leftX) == 70 || TileMap.getAltTileValue(tileY, leftX) == 92) {

            if (tryCount % TileMap.tileWidth <= 6) {
                tryCount = leftX * TileMap.tileWidth;
                newCount = tileY * TileMap.tileHeight;
                commitBounds();

                int realTile = findTileBelow(0, -4);
                if (realTile != TILE_EDGE) {
                    tileType = realTile;
                }
                setState((byte) 16);
                return;
            }

        } else if (TileMap.getAltTileValue(tileY, rightX) == 70 || TileMap.getAltTileValue(tileY, rightX) == 92) {

            if ((tryCount + byteCount) % TileMap.tileWidth >= (TileMap.tileWidth - 6)) {
                tryCount = rightX * TileMap.tileWidth;
                newCount = tileY * TileMap.tileHeight;
                commitBounds();

                int realTile = findTileBelow(0, -4);
                if (realTile != TILE_EDGE) {
                    tileType = realTile;
                }
                setState((byte) 16);
                return;
            }
        }

        if (wallLeft == TILE_EDGE || wallRight == TILE_EDGE) {
            newCount -= 4;
            return;
        }

        if (wallLeft == -1 && wallRight == -1) {
            setState((byte) 5);
            updateTile(0, -4);
            tileType -= 1;
            adjustToTarget(0, -4);
            newCount -= TileMap.tileHeight;
            return;
        }

        if (isSlopeTile(wallLeft) || wallLeft == -1) {
            int rightTile = TileMap.tileValueAt(tileY, leftX + 1);
            if ((rightTile == -1 || isHazardTile(rightTile))
                    && !canMoveLeft(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(0, -4);
                adjustToTarget(0, 0);
            }
        }

        if (isSlopeTile(wallRight) || wallRight == -1) {
            int leftTile = TileMap.tileValueAt(tileY, rightX - 1);
            if ((leftTile == -1 || isHazardTile(leftTile))
                    && !canMoveRight(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(byteCount, -4);
                adjustToTarget(byteCount, 0);
            }
        }
    }

    public void checkLandingDown() {

        int footRow = (gridY2 + caseIndex) / TileMap.tileHeight;
        int leftCol = forCount / TileMap.tileWidth;
        int rightCol = (forCount + baseX) / TileMap.tileWidth;

        int tileNewY = newCount / TileMap.tileHeight;
        int tileNewX = tryCount / TileMap.tileWidth;

        int leftTile = TileMap.tileValueAt(footRow, leftCol);
        int rightTile = TileMap.tileValueAt(footRow, rightCol);

        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            gridY2 = footRow * TileMap.tileHeight - caseIndex;
            rollbackBounds();
            setState((byte) 6);
            return;
        }

        if (tileType == -1) {
            return;
        }

        if (leftCol == tileNewX && footRow == tileNewY) {
            commitBounds();
            setState((byte) 6);
            return;
        }
    }

    public void checkLandingLeft() {

        if (state != 5 && state != 12) {
            return;
        }

        int landingState = state == 12 ? 13 : 6;

        int footRow = (gridY2 + caseIndex) / TileMap.tileHeight;
        int leftCol = forCount / TileMap.tileWidth;
        int rightCol = (forCount + baseX) / TileMap.tileWidth;

        int tileNewY = newCount / TileMap.tileHeight;
        int tileNewX = tryCount / TileMap.tileWidth;

        int leftTile = TileMap.tileValueAt(footRow, leftCol);
        int rightTile = TileMap.tileValueAt(footRow, rightCol);

        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            gridY2 = footRow * TileMap.tileHeight - caseIndex;
            rollbackBounds();
            setState((byte) landingState);
            return;
        }

        if (tileType == -1) {
            return;
        }

        if (leftCol == tileNewX && footRow == tileNewY) {
            commitBounds();
            setState((byte) landingState);
            return;
        }

        if (leftTile == tileType) {
            gridY2 = footRow * TileMap.tileHeight + pixelOffsetY - caseIndex;
            rollbackBounds();
            setState((byte) landingState);
            return;
        } else if (isSlopeTile(leftTile)) {
            int slopeId = leftTile - 20;
            if (slopeId == tileType && canMoveDown(leftCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                gridY2 = footRow * TileMap.tileHeight + pixelOffsetY - caseIndex;
                rollbackBounds();
                setState((byte) landingState);
            }
        }
    }

    public void checkLandingRight() {

        if (state != 5 && state != 12) {
            return;
        }

        int landingState = state == 12 ? 13 : 6;

        int footRow = (gridY2 + caseIndex) / TileMap.tileHeight;
        int rightCol = (forCount + baseX) / TileMap.tileWidth;
        int leftCol = forCount / TileMap.tileWidth;

        int tileNewY = newCount / TileMap.tileHeight;
        int tileNewX = (tryCount + byteCount) / TileMap.tileWidth;

        int rightTile = TileMap.tileValueAt(footRow, rightCol);
        int leftTile = TileMap.tileValueAt(footRow, leftCol);

        if (rightTile == TILE_EDGE || leftTile == TILE_EDGE) {
            gridY2 = footRow * TileMap.tileHeight - caseIndex;
            rollbackBounds();
            setState((byte) landingState);
            return;
        }

        if (tileType == -1) {
            return;
        }

        if (rightCol == tileNewX && footRow == tileNewY) {
            commitBounds();
            setState((byte) landingState);
            return;
        }

        if (rightTile == tileType) {
            gridY2 = footRow * TileMap.tileHeight + pixelOffsetY - caseIndex;
            rollbackBounds();
            setState((byte) landingState);
            return;
        } else if (isSlopeTile(rightTile)) {
            int slopeId = rightTile - 20;
            if (slopeId == tileType && canMoveUp(rightCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                gridY2 = footRow * TileMap.tileHeight + pixelOffsetY - caseIndex;
                rollbackBounds();
                setState((byte) landingState);
            }
        }
    }

    public void moveWithCollision(int dx, int dy) {
        gridY2 += dy;
        tryCount += dx;
        tryCount = tryCount < jumpY2 ? jumpY2 : tryCount;
        tryCount = tryCount > intCount ? intCount : tryCount;
        forCount += dx;
        forCount = forCount < jumpY2 ? jumpY2 : forCount;
        forCount = forCount > intCount ? intCount : forCount;

        switch (moveDir) {
            case 1:
                checkLandingDown();
                break;
            case 2:
                walkLeftEdge(dx);
                checkLandingLeft();
                break;
            case 3:
                walkRightEdge(dx);
                checkLandingRight();
                break;
            default:
                break;
        }

        if (gridY2 + caseIndex > doCount) {
            setState((byte) 49);
        }
        if (tileMap.checkSideCollisionDown(this)) {
            forCount = tryCount;
        }
    }

    public void updateJumpRise() {

        switch (moveDir) {
            case 2:
                moveWithCollision(-5, -Actor.JUMP_TABLE[currentTile]);
                break;
            case 3:
                moveWithCollision(5, -Actor.JUMP_TABLE[currentTile]);
                break;
            default:
                break;
        }

        if (state == 0) {
            return;
        }

        currentTile++;
        if (currentTile == Actor.JUMP_TABLE.length) {
            setState((byte) 5);
        }
    }

    public void updateJumpFall() {

        switch (moveDir) {
            case 1:
                moveWithCollision(0, Actor.JUMP_TABLE[currentTile]);
                break;
            case 2:
                moveWithCollision(-5, Actor.JUMP_TABLE[currentTile]);
                break;
            case 3:
                moveWithCollision(5, Actor.JUMP_TABLE[currentTile]);
                break;
            default:
                break;
        }

        if (state == 0) {
            return;
        }

        if (currentTile > 0) {
            currentTile--;
        }
    }


    public void faceOpponent(Entity target) {

        sprite.setFlipX(tryCount > target.tryCount);
        setDirection(sprite.flipX ? (byte) 3 : (byte) 2);

    }

    public void faceOther(Actor other) {
        other.sprite.setFlipX(other.tryCount > tryCount);
        if (other == hero) {
            other.applyMoveMode(other.sprite.flipX ? (byte) 3 : (byte) 2);
        } else {
            other.setDirection(other.sprite.flipX ? (byte) 3 : (byte) 2);
        }
    }

    public void applyMoveMode(byte dir) {
        if (moveDir != dir) {
            moveDir = dir;
        }
    }
}
