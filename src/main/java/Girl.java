import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Girl extends Actor implements GameConstants {
    public int getMaxHealth() {
        return HP_TABLE[centerX] + (longFlag ? 9 : ifCount) * 20;
    }

    public int computeReward() {
        return REWARD_TABLE[centerX] + (longFlag ? 9 : ifCount) * 3;
    }

    public int getMaxIdleTicks() {
        return PATIENCE_TABLE[centerX] - (longFlag ? 9 : ifCount);
    }

    public int getAttackChance() {
        return AMBUSH_CHANCE_TABLE[centerX] + (longFlag ? 9 : ifCount) * 2;
    }

    public int getPounceChance() {
        return JUMP_IN_CHANCE_TABLE[centerX] + (longFlag ? 9 : ifCount) * 2;
    }

    public int computeSpecialChance() {
        return SPECIAL_CHANCE_TABLE[centerX] + (longFlag ? 9 : ifCount) * 2;
    }

    public void setHealth(int health) {
        this.edgeY2 = health;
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

    public void tickIfFlag() {
        if (active) {
        }
    }

    public void startLeap() {
        setState((byte) 22);
    }

    public void reset() {
        if (TileMap.tileValueAt(newCount / TileMap.tileHeight + 1, tryCount / TileMap.tileWidth) == TILE_EDGE) {
            newCount++;
        }
        setState((byte) 0);
        findTargetAndFace();
        setDirection((byte) 0);
        elseFlag = false;
        tileType = -1;
        if (!active) {
            if (entryMode == 0) {
                if (grounded) {
                    setState((byte) 0);
                } else if (MainCanvas.absoluteValue(tryCount - jumpY2) < 48) {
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
                findTargetAndFace();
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

    public void applyDamage(byte type, int extra) {
        if (edgeY2 == 0) {
            return;
        }
        speed = 20;
        if (active) {
            extra = 0;
            this.game.showAllyCard(this);
        } else {
            if (partner != hero) {
                extra = 0;
            }
            this.game.showEnemyCard(this);
        }
        switch (type) {
            case 8:
                edgeY2 -= (2 + extra);
                break;
            case 9:
                edgeY2 -= (3 + extra);
                break;
            case 20:
                edgeY2 -= (3 + extra);
                break;
            case 49:
                edgeY2 = -20;
                break;
            case 98:
                edgeY2 -= (5 + extra);
                break;
            case 99:
                edgeY2 -= (10 + extra);
                break;
            case 100:
                edgeY2 -= (8 + extra);
                break;
            default:
                break;
        }
        if (edgeY2 <= 0) {
            edgeY2 = 0;
            switch (type) {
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

    byte[] attackAnims = {17, 18, 19};
    int[] attackSkills = {1, 2, 3, 4, 5};
    byte[] attackActions = {8, 9, 20, 98, 99};
    boolean finished;
    int hitFlag;
    int pendingValue;
    byte subState;
    int reward;
    int maxIdleTicks;
    int attackChance;
    int pounceChance;
    int specialChance;
    int idleCounter;
    int distX;
    int distY;
    int targetX;
    int targetY;
    byte[] specialAnims = {24};
    int specialIndex;
    int entryMode;
    int randomOffsetX;
    int randomOffsetY;
    int[] hitBox = new int[4];
    int skillId;
    int chosenSkill;
    int reachRange;
    int specialTicks = 0;
    static ResourceLoader dataLoader;
    static Image[] images;

    static String[] highFrameNames = {
            "f-1.png",
            "f-2.png",
            "f-3.png",
            "f-4.png",
            "f-5.png",
            "f-6.png",
            "f-7.png",
            "f-139.png",
            "f-140.png",
            "f-141.png",
            "f-142.png",
            "f-143.png"
    };
    static int[] highFrameIndexes;
    static Image[] highImages;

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
            game.addScore(reward);
            if (charFlag && (game.countdownValue > 0)) {
                game.findSpecialObject().removeActor(this);
            }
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

    public void setDirection(byte direction) {
        if (moveDir != direction) {
            moveDir = direction;
        }
    }

    public void updateDistances() {
        if (partner == null) {
            return;
        }
        distX = MainCanvas.absoluteValue(partner.tryCount - tryCount);
        distY = MainCanvas.absoluteValue(partner.gridY2 - gridY2);
    }

    public void updateChase() {
        updateDistancesToTarget();
        if (partner.state == 16) {
            if (distX <= 36) {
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
        if (distX > 36) {
            pickFlankTarget();
        } else if (distY > 7) {
            pickFallbackTarget();
        }
    }

    public void pickFlankTarget() {
        randomOffsetX = MainCanvas.randomInt(-36, 36);
        targetX = partner.tryCount + randomOffsetX;
        targetX = targetX < jumpY2 ? jumpY2 : targetX;
        targetX = targetX > intCount ? intCount : targetX;
        targetY = newCount;
        if (tryCount < targetX) {
            setDirection((byte) 3);
        } else {
            setDirection((byte) 2);
        }
        if ((TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1
                || TileMap.tileValueAt(targetY / TileMap.tileHeight, (targetX + byteCount) / TileMap.tileWidth) == -1)
                && TileMap.tileValueAt(newCount / TileMap.tileHeight, tryCount / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(newCount / TileMap.tileHeight, (tryCount + byteCount) / TileMap.tileWidth) != TILE_EDGE) {
            randomOffsetY = MainCanvas.randomInt(-7, 7);
            targetX = tryCount;
            targetY = partner.newCount + randomOffsetY;
            targetY = targetY < height ? height : targetY;
            targetY = targetY > doCount ? doCount : targetY;
            if (newCount < targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
        }
        setState((byte) 1);
    }

    public void pickFallbackTarget() {
        if (TileMap.tileValueAt(newCount / TileMap.tileHeight, tryCount / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(newCount / TileMap.tileHeight, (tryCount + byteCount) / TileMap.tileWidth) != TILE_EDGE) {
            randomOffsetY = MainCanvas.randomInt(-7, 7);
            targetX = tryCount;
            targetY = partner.newCount + randomOffsetY;
            targetY = targetY < height ? height : targetY;
            targetY = targetY > doCount ? doCount : targetY;
            if (newCount < targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
            if (TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1) {
                randomOffsetX = MainCanvas.randomInt(-36, 36);
                targetX = partner.tryCount + randomOffsetX;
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
            return;
        }
        setState((byte) 0);
    }

    public boolean isCloseToTarget() {
        if (finished) {
            return true;
        }
        if (MainCanvas.absoluteValue(tryCount - targetX) <= 5 && MainCanvas.absoluteValue(newCount - targetY) <= 4) {
            return true;
        }
        return false;
    }

    public void setState(byte state) {
        if (this.state != state) {
            prevState = this.state;
            this.state = state;
            if (state != 47 && (this.state != 5 || actionFlag <= 0) && this.state < 98) {
                sprite.setSequence(this.state);
            }
            switch (this.state) {
                case 0:
                    finished = true;
                    actionFlag = 0;
                    findTargetAndFace();
                    return;
                case 1:
                    finished = false;
                    return;
                case 2:
                    setMode((byte) 0);
                    return;
                case 4:
                    break;
                case 5:
                    setAnimation((byte) 7);
                    currentTile = JUMP_TABLE.length - 1;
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

    public void startHeld() {
        setState((byte) 21);
    }

    public void moveBesideTarget() {
        int y = partner.newCount;
        int x;
        if (sprite.flipX) {
            x = partner.tryCount + 12;
        } else {
            x = partner.tryCount - 12;
        }
        setPosition(x, y);
    }

    public void moveBesideActor(Actor other) {
        int y = other.newCount;
        int x;
        if (sprite.flipX) {
            x = other.tryCount + 12;
        } else {
            x = other.tryCount - 12;
        }
        setPosition(x, y);
    }

    public void setFacing(int facing) {
        sprite.setFlipX(facing == 2);
    }

    public boolean isFacingRight() {
        return sprite.flipX;
    }

    public void setAnimation(byte animPhase) {
        if (this.actionFlag != animPhase) {
            this.actionFlag = animPhase;
            sprite.setSequence(this.actionFlag);
        }
    }

    public boolean isJumping() {
        return sprite.sequence == 7;
    }

    public boolean isAttacking() {
        if (state == 47 || state == 48 || sprite.sequence == 7) {
            return true;
        }
        return false;
    }

    public void updateDistancesToPlayer() {
        distX = MainCanvas.absoluteValue(hero.tryCount - tryCount);
        if (!hero.touchesHazard() && !touchesHazard()) {
            distY = MainCanvas.absoluteValue((hero.isAirborne() ? hero.probeY : hero.newCount) - (isAirborne() ? probeY : newCount));
            return;
        }
        distY = 0;
    }

    public void updateDistancesToTarget() {
        if (partner == null) {
            return;
        }
        distX = MainCanvas.absoluteValue(partner.tryCount - tryCount);
        if (!partner.touchesHazard() && !touchesHazard()) {
            distY = MainCanvas.absoluteValue((partner.isAirborne() ? partner.probeY : partner.newCount) - (isAirborne() ? probeY : newCount));
            return;
        }
        distY = 0;
    }

    public boolean isFarFromTarget() {
        return distX > 36;
    }

    public boolean isTargetToRight() {
        return partner.tryCount > tryCount;
    }

    public boolean isFarVertically() {
        return distY > 7;
    }

    public boolean isTargetBelow() {
        return partner.newCount > newCount;
    }

    public boolean isVeryFarVertically() {
        return distY > 10;
    }

    public boolean isInMeleeRange() {
        if (distX <= 36 && distY <= 7) {
            return true;
        }
        return false;
    }

    public boolean canPounce() {
        reachRange = 72;
        if (distX >= reachRange - 5 && distX < reachRange && distY <= 7 && MainCanvas.chance(pounceChance)) {
            return true;
        }
        return false;
    }

    public void applyMoveMode(byte direction) {
        if (moveDir != direction) {
            moveDir = direction;
        }
    }

    public void moveBy(int dx, int dy) {
        tryCount += dx;
        newCount += dy;
        // Entering from outside the level edge: skip tile collision until fully inside
        if (entryMode == 2 || entryMode == 3) {
            commitBounds();
            if (MainCanvas.isRectInside(forCount, gridY2, baseX, caseIndex, jumpY2, height, intCount - jumpY2 + baseX, doCount - height)) {
                entryMode = 0;
                setState((byte) 0);
            }
            return;
        }
        if (tryCount < jumpY2) {
            tryCount = jumpY2;
            finished = true;
            return;
        }
        if (tryCount > intCount) {
            tryCount = intCount;
            finished = true;
            return;
        }
        newCount = newCount < height ? height : newCount;
        newCount = newCount > doCount ? doCount : newCount;
        if (tileMap.checkSideCollision(this)) {
            finished = true;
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
                collideLeft(dx);
                break;
            case 3:
                collideRight(dx);
                break;
            default:
                break;
        }
        if (state != 5 && state != 16) {
            commitBounds();
        }
    }

    public void startEscape() {
        if (tryCount > partner.tryCount) {
            randomOffsetX = MainCanvas.randomInt(36, 72);
            setDirection((byte) 3);
        } else {
            randomOffsetX = MainCanvas.randomInt(-72, -36);
            setDirection((byte) 2);
        }
        targetY = newCount;
        targetX = tryCount + randomOffsetX;
        targetX = targetX < jumpY2 ? jumpY2 : targetX;
        setState((byte) 1);
    }

    public void drawHitBox(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        hitFlag = sprite.getHitBoxCount(1);
        if (hitFlag != 0) {
            sprite.loadHitBox(1, 0);
            graphics.setColor(65535);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX, sprite.hitBox[1] - TileMap.viewY, sprite.hitBox[2], sprite.hitBox[3]);
        }
    }

    public void drawSprite(Graphics graphics) {
        if (state == 49) {
            return;
        }
        if (state == 50 && prevState == 49) {
            return;
        }
        if (jumpVelocity > 0) {
            jumpVelocity--;
            if (jumpVelocity % 4 == 0) {
                return;
            }
        }
        if (voidCount > 0 && voidCount % 4 == 0) {
            return;
        }
        sprite.setPosX(forCount + tileStartX);
        sprite.setPosY(gridY2 + caseIndex);
        sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);
        switch (state) {
            case 2:
                if (sprite.frameIndex == 8) {
                    takeSpecialDamage();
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
            if (state == 16 && moveDir == 1) {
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

    public void takeSpecialDamage() {
        speed = 20;
        if (active) {
            this.game.showAllyCard(this);
        } else {
            if (partner != hero) {
            }
            this.game.showEnemyCard(this);
        }
        edgeY2 -= 15;
        if (edgeY2 <= 0) {
            edgeY2 = 0;
        }
        MainCanvas.startShake(3);
    }

    public Girl(int x, int y, int entryMode, boolean isAlly, boolean isElite) {
        this.longFlag = isElite;
        gotoCount = 64;
        centerX = 2;
        hero = this.game.player;
        this.active = isAlly;
        if (!this.active) {
            partner = hero;
        }
        this.entryMode = entryMode;
        byteCount = 24;
        deltaX = MainCanvas.fontHeight();
        baseX = byteCount;
        caseIndex = 65;
        tileStartX = baseX >> 1;
        stunTimer = 20;
        ammo = 5;
        fallVelocity = 6;
        if (this.active) {
            x = hero.tryCount;
            y = hero.newCount;
        }
        setPosition(x, y);
        if (this.active) {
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
        maxIdleTicks = getMaxIdleTicks();
        attackChance = getAttackChance();
        specialChance = computeSpecialChance();
        pounceChance = getPounceChance();
        frameY2 = getMaxHealth();
        reward = computeReward();
        edgeY2 = frameY2;
        if (isElite) {
            ifCount = 4;
        }
        if (dataLoader == null) {
            dataLoader = ResourceLoader.load("/girl_high.ct");
        }
        if (images == null) {
            images = ResourceLoader.loadImages(dataLoader, "/girl_high.pkg");
        }
        if (this.active && highFrameIndexes == null) {
            highFrameIndexes = ResourceLoader.loadIndices(dataLoader, highFrameNames);
            highImages = new Image[images.length];
            System.arraycopy(images, 0, highImages, 0, images.length);
            for (int index = 0; index < highFrameIndexes.length; index++) {
                highImages[highFrameIndexes[index]] = ImageLoader.loadImageFromPackage("/girl_high_HZ.pkg", highFrameNames[index]);
            }
        }
        if (sprite == null) {
            if (this.active) {
                sprite = new AnimatedSprite(dataLoader, highImages);
            } else {
                sprite = new AnimatedSprite(dataLoader, images);
            }
        }
        this.indexValue = tileMap.register(this);
    }

    public void tickPlayerApproach() {
        if (dirty) {
            return;
        }
        if (sprite.sequence != specialAnims[specialIndex]) {
            return;
        }
        if (specialTicks < 10) {
            specialTicks++;
        }
        if (specialTicks >= 10) {
            if (moveDir == 2) {
                moveBy(-10, 0);
            } else {
                moveBy(10, 0);
            }
        }
        if (isCloseToTarget()) {
            setMode((byte) 1);
        }
    }

    public boolean isFarHorizontally() {
        if (!isFarVertically() && isFarFromTarget()) {
            return true;
        }
        return false;
    }

    public boolean tryAttackPlan() {
        if (partner.state == 16) {
            return false;
        }
        updateDistancesToTarget();
        if (isFarHorizontally() && MainCanvas.chance(specialChance)) {
            targetY = newCount;
            if (sprite.flipX) {
                targetX = partner.tryCount - MainCanvas.randomInt(24, 48);
                setDirection((byte) 2);
            } else {
                targetX = partner.tryCount + MainCanvas.randomInt(48, 72);
                setDirection((byte) 3);
            }
            specialTicks = 0;
            setState((byte) 48);
            setMode((byte) 4);
            return true;
        }
        if (canPounce()) {
            if (sprite.flipX) {
                setDirection((byte) 2);
            } else {
                setDirection((byte) 3);
            }
            setState((byte) 3);
            setMode((byte) 4);
            return true;
        }
        if (isInMeleeRange()) {
            setState((byte) 47);
            setMode((byte) 4);
            return true;
        }
        return false;
    }

    public void interactWithPlayer() {
        if (game.tryPush(this) || game.tryCrush(this)) {
            return;
        }
        if (active) {
            return;
        }
        if (hero.revivePhase == 2) {
            linkPartner(hero);
            faceTarget(hero);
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
        if (!isFarFromTarget() && hero.isWalking() && isInHitState()) {
            linkPartner(hero);
            hero.attachTo(this);
            startHeld();
            return;
        }
        if (!hero.isActing()) {
            return;
        }
        skillId = hero.findAttackSlot();
        if (skillId == -1) {
            return;
        }
        hero.loadHitBoxes(skillId, 0, hitBox);
        if (sprite.collides(0, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            linkPartner(hero);
            faceTarget(hero);
            setState(HIT_REACTIONS[skillId - 1]);
            beginDeath();
            hero.beginDeath();
            setMode((byte) 0);
            game.spawnSprite(HIT_REACTIONS[skillId - 1], sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public int findUsableSkill() {
        for (int i = 0; i < attackSkills.length; i++) {
            if (sprite.getHitBoxCount(attackSkills[i]) > 0) {
                return attackSkills[i];
            }
        }
        return -1;
    }

    public void tryUseSkill() {
        if (dirty) {
            return;
        }
        if (!isAttacking()) {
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
        chosenSkill = findUsableSkill();
        if (chosenSkill == -1) {
            return;
        }
        partner.loadHitBoxes(0, 0, hitBox);
        if (sprite.collides(chosenSkill, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            linkPartner(partner);
            faceOther(partner);
            beginDeath();
            partner.beginDeath();
            partner.setState(attackActions[chosenSkill - 1]);
            game.spawnSprite(attackActions[chosenSkill - 1], sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public boolean isInHitState() {
        return state == 20;
    }

    public void beginDeath() {
        speedIndex = 0;
        dirty = true;
    }

    public void updateAi() {
        if (dirty) {
            if (speedIndex == 2) {
                resetState();
            }
            speedIndex++;
            return;
        }
        updateTargeting();
        findTargetAndFace();
        tickPlayerApproach();
        updateSubState();
    }

    public void updateTargeting() {
        if (partner == null) {
            return;
        }
        interactWithPlayer();
        tryUseSkill();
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
                updateKnockback();
                break;
            case 14:
                updateStun();
                break;
            case 16:
                updateClimb();
                break;
            case 20:
                updateRecover();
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

    public void noop() {
    }

    public void updateSubState() {
        if (state != 50 && edgeY2 > 0) {
            switch (subState) {
                case 0:
                    trySeekPlayer();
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
                    updateDecide();
                    break;
                default:
                    break;
            }
            return;
        }
    }

    public void setMode(byte subState) {
        switch (subState) {
            case 1:
                idleCounter = 0;
                setState((byte) 0);
                break;
            case 2:
                updateChase();
                break;
            case 3:
                startEscape();
                break;
            default:
                break;
        }
        this.subState = subState;
    }

    public void trySeekPlayer() {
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
        if (partner.state != 49 && partner.edgeY2 > 0) {
            idleCounter++;
            if (idleCounter >= maxIdleTicks) {
                setMode((byte) 2);
            }
            return;
        }
        partner = null;
        setState((byte) 0);
        setMode((byte) 0);
    }

    public void chaseOrAttack() {
        if (partner == null) {
            return;
        }
        if (partner.state == 49 || partner.edgeY2 <= 0) {
            if (!isAirborne()) {
                partner = null;
                setState((byte) 0);
                setMode((byte) 0);
            }
            return;
        }
        if (state != 0 && state != 1) {
            return;
        }
        if (!tryAttackPlan() && isCloseToTarget()) {
            setMode((byte) 1);
        }
    }

    public void updateRetreat() {
        if (partner == null) {
            return;
        }
        if (partner.state == 49 || partner.edgeY2 <= 0) {
            if (!isAirborne()) {
                partner = null;
                setState((byte) 0);
                setMode((byte) 0);
            }
            return;
        }
        if (isCloseToTarget()) {
            setMode((byte) 1);
        }
    }

    public void updateDecide() {
        if (partner == null) {
            return;
        }
        if (actionFlag != 0) {
            return;
        }
        if (state != 0) {
            return;
        }
        if (partner.state == 49 || partner.edgeY2 <= 0) {
            partner = null;
            setMode((byte) 0);
            return;
        }
        if (MainCanvas.chance(attackChance)) {
            tryAttackPlan();
        } else if (MainCanvas.chance(50)) {
            setMode((byte) 1);
        } else {
            setMode((byte) 3);
        }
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

    public void updateRecover() {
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

    public void onLanded() {
    }

    public void tickIdle() {
    }

    public void updateClimb() {
        if (blocked) {
            return;
        }
        switch (moveDir) {
            case 0:
                moveVertical(-4);
                break;
            case 1:
                moveVertical(4);
                break;
            default:
                break;
        }
    }

    public void moveVertical(int dy) {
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

    public void updateKnockback() {
        switch (moveDir) {
            case 2:
                moveWithCollision(-ANIM_SPEEDS[nextState], -ANIM_TABLE[nextState][currentTile]);
                break;
            case 3:
                moveWithCollision(ANIM_SPEEDS[nextState], -ANIM_TABLE[nextState][currentTile]);
                break;
            default:
                break;
        }
        currentTile++;
        if (currentTile >= ANIM_TABLE[nextState].length) {
            setState((byte) 12);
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
                alignToGrid();
                break;
            case 2:
                collideLeft(dx);
                checkLandingLeft();
                break;
            case 3:
                collideRight(dx);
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
                moveWithCollision(-5, -JUMP_TABLE[currentTile]);
                break;
            case 3:
                moveWithCollision(5, -JUMP_TABLE[currentTile]);
                break;
            default:
                break;
        }
        if (state == 0) {
            return;
        }
        currentTile++;
        if (currentTile == JUMP_TABLE.length) {
            setState((byte) 5);
        }
    }

    public void updateFall() {
        switch (moveDir) {
            case 2:
                moveWithCollision(-ANIM_SPEEDS[nextState], ANIM_TABLE[nextState][currentTile]);
                break;
            case 3:
                moveWithCollision(ANIM_SPEEDS[nextState], ANIM_TABLE[nextState][currentTile]);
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

    public void updateJumpFall() {
        switch (moveDir) {
            case 1:
                moveWithCollision(0, JUMP_TABLE[currentTile]);
                break;
            case 2:
                moveWithCollision(-5, JUMP_TABLE[currentTile]);
                break;
            case 3:
                moveWithCollision(5, JUMP_TABLE[currentTile]);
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

    public void collideDownward() {
        int row = newCount / TileMap.tileHeight;
        int leftCol = tryCount / TileMap.tileWidth;
        int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
            if (tryCount % TileMap.tileWidth <= 6) {
                tryCount = leftCol * TileMap.tileWidth;
                newCount = row * TileMap.tileHeight;
                commitBounds();
                int belowTile = findTileBelow(0, -4);
                if (belowTile != TILE_EDGE) {
                    tileType = belowTile;
                }
                setState((byte) 16);
                return;
            }
        } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                && (tryCount + byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
            tryCount = rightCol * TileMap.tileWidth;
            newCount = row * TileMap.tileHeight;
            commitBounds();
            int belowTile = findTileBelow(0, -4);
            if (belowTile != TILE_EDGE) {
                tileType = belowTile;
            }
            setState((byte) 16);
            return;
        }
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            newCount -= 4;
            return;
        }
        if (leftTile == -1 && rightTile == -1) {
            setState((byte) 5);
            updateTile(0, -4);
            tileType--;
            adjustToTarget(0, -4);
            newCount -= TileMap.tileHeight;
            return;
        }
        if (isSlopeTile(leftTile) || leftTile == -1) {
            int neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(0, -4);
                adjustToTarget(0, 0);
            }
        }
        if (isSlopeTile(rightTile) || rightTile == -1) {
            int neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(byteCount, -4);
                adjustToTarget(byteCount, 0);
            }
        }
    }

    public void alignToGrid() {
        int footRow = (gridY2 + caseIndex) / TileMap.tileHeight;
        int leftCol = forCount / TileMap.tileWidth;
        int rightCol = (forCount + baseX) / TileMap.tileWidth;
        int curRow = newCount / TileMap.tileHeight;
        int curCol = tryCount / TileMap.tileWidth;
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
        if (leftCol == curCol && footRow == curRow) {
            commitBounds();
            setState((byte) 6);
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
        int curRow = newCount / TileMap.tileHeight;
        int curCol = tryCount / TileMap.tileWidth;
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
        if (leftCol == curCol && footRow == curRow) {
            commitBounds();
            setState((byte) landingState);
        } else if (leftTile == tileType) {
            gridY2 = footRow * TileMap.tileHeight + pixelOffsetY - caseIndex;
            rollbackBounds();
            setState((byte) landingState);
        } else if (isSlopeTile(leftTile)) {
            leftTile -= 20;
            if (leftTile == tileType && canMoveDown(leftCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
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
        int curRow = newCount / TileMap.tileHeight;
        int curCol = (tryCount + byteCount) / TileMap.tileWidth;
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
        if (rightCol == curCol && footRow == curRow) {
            commitBounds();
            setState((byte) landingState);
        } else if (rightTile == tileType) {
            gridY2 = footRow * TileMap.tileHeight + pixelOffsetY - caseIndex;
            rollbackBounds();
            setState((byte) landingState);
        } else if (isSlopeTile(rightTile)) {
            rightTile -= 20;
            if (rightTile == tileType && canMoveUp(rightCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                gridY2 = footRow * TileMap.tileHeight + pixelOffsetY - caseIndex;
                rollbackBounds();
                setState((byte) landingState);
            }
        }
    }

    public void collideUpward() {
        int row = newCount / TileMap.tileHeight;
        int leftCol = tryCount / TileMap.tileWidth;
        int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
            if (tryCount % TileMap.tileWidth <= 6) {
                tryCount = leftCol * TileMap.tileWidth;
                if (leftTile == TILE_EDGE) {
                    newCount = (row + 1) * TileMap.tileHeight + 1;
                } else {
                    newCount = (row + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }
        } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                && (tryCount + byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
            tryCount = rightCol * TileMap.tileWidth;
            if (rightTile == TILE_EDGE) {
                newCount = (row + 1) * TileMap.tileHeight + 1;
            } else {
                newCount = (row + 1) * TileMap.tileHeight;
            }
            commitBounds();
            setState((byte) 16);
            return;
        }
        if (leftTile == -1 && rightTile == -1) {
            newCount = (row + 1) * TileMap.tileHeight;
            finished = true;
            return;
        }
        if (leftTile == -1) {
            if (isHazardTile(rightTile)) {
                newCount += 4;
                finished = true;
                return;
            }
        } else if (isHazardTile(leftTile) && TileMap.tileValueAt(row, leftCol + 1) != -1 && canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            newCount += 4;
            finished = true;
            return;
        }
        if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
                newCount += 4;
                finished = true;
                return;
            }
        } else if (isHazardTile(rightTile) && TileMap.tileValueAt(row, rightCol - 1) != -1 && canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            newCount += 4;
            finished = true;
        }
    }

    public boolean isMoving() {
        return state == 1 || state == 46 || state == 48;
    }

    public void collideLeft(int dx) {
        int step = -dx;
        int row = newCount / TileMap.tileHeight;
        int leftCol = tryCount / TileMap.tileWidth;
        int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            return;
        }
        boolean isJumpState = state == 11 || state == 12;
        boolean moved = false;

        if (leftTile == -1) {
            if (isHazardTile(rightTile)) {
                moved = true;
                if (isJumpState) {
                    tryCount = rightCol * TileMap.tileWidth + TileMap.tileWidth - newCount % TileMap.tileHeight;
                    forCount = tryCount;
                    moveDir = 3;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                    return;
                }
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                        tryCount += step;
                        forCount = tryCount;
                        setState((byte) 4);
                    } else {
                        tryCount += step;
                        forCount = tryCount;
                        finished = true;
                    }
                    return;
                }
            }
        } else {
            if (isHazardTile(leftTile) && canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (isJumpState) {
                    tryCount = leftCol * TileMap.tileWidth + TileMap.tileWidth - newCount % TileMap.tileHeight;
                    forCount = tryCount;
                    moveDir = 3;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                    return;
                }
                moved = true;
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                        tryCount += step;
                        forCount = tryCount;
                        setState((byte) 4);
                    } else {
                        tryCount += step;
                        forCount = tryCount;
                        finished = true;
                    }
                    return;
                }
            }
        }
        if (moved) {
            row = newCount / TileMap.tileHeight;
            leftTile = TileMap.tileValueAt(row, leftCol);
            rightTile = TileMap.tileValueAt(row, rightCol);
        }
        if (leftTile == -1 || isHazardTile(leftTile)) {
            if (rightTile == -1) {
                if (isMoving()) {
                    if (moved) {
                        updateTile(byteCount + step, -step);
                        tileType--;
                        adjustToTarget(byteCount, -step);
                        newCount -= TileMap.tileHeight;
                    }
                    tryCount += step;
                    forCount = tryCount;
                    setState((byte) 4);
                } else if (moved) {
                    snapTo(byteCount, -step, tileAt(byteCount, -step) - 1);
                    newCount -= TileMap.tileHeight;
                } else {
                    adjustToTarget(byteCount, 0);
                }
            } else if (isSlopeTile(rightTile) && !canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (isMoving()) {
                    tryCount += step;
                    forCount = tryCount;
                    setState((byte) 4);
                } else {
                    adjustToTarget(byteCount, 0);
                }
            }
        }
    }

    public void collideRight(int dx) {
        int row = newCount / TileMap.tileHeight;
        int leftCol = tryCount / TileMap.tileWidth;
        int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            return;
        }
        boolean isJumpState = state == 11 || state == 12;
        boolean moved = false;

        if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
                moved = true;
                if (isJumpState) {
                    tryCount = leftCol * TileMap.tileWidth + newCount % TileMap.tileHeight - byteCount;
                    forCount = tryCount;
                    moveDir = 2;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                    return;
                }
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                        tryCount -= dx;
                        forCount = tryCount;
                        setState((byte) 4);
                    } else {
                        tryCount -= dx;
                        forCount = tryCount;
                        finished = true;
                    }
                    return;
                }
            }
        } else {
            if (isHazardTile(rightTile) && canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (isJumpState) {
                    tryCount = rightCol * TileMap.tileWidth + newCount % TileMap.tileHeight - byteCount;
                    forCount = tryCount;
                    moveDir = 2;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
                    return;
                }
                moved = true;
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                        tryCount -= dx;
                        forCount = tryCount;
                        setState((byte) 4);
                    } else {
                        tryCount -= dx;
                        forCount = tryCount;
                        finished = true;
                    }
                    return;
                }
            }
        }
        if (moved) {
            row = newCount / TileMap.tileHeight;
            leftTile = TileMap.tileValueAt(row, leftCol);
            rightTile = TileMap.tileValueAt(row, rightCol);
        }
        if (rightTile == -1 || isHazardTile(rightTile)) {
            if (leftTile == -1) {
                if (isMoving()) {
                    if (moved) {
                        updateTile(-dx, -dx);
                        tileType--;
                        adjustToTarget(0, -dx);
                        newCount -= TileMap.tileHeight;
                    }
                    tryCount -= dx;
                    forCount = tryCount;
                    setState((byte) 4);
                } else if (moved) {
                    snapTo(0, -dx, tileAt(0, -dx) - 1);
                    newCount -= TileMap.tileHeight;
                } else {
                    adjustToTarget(0, 0);
                }
            } else if (isSlopeTile(leftTile) && !canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (isMoving()) {
                    tryCount -= dx;
                    forCount = tryCount;
                    setState((byte) 4);
                } else {
                    adjustToTarget(0, 0);
                }
            }
        }
    }

    public void findTargetAndFace() {
        if (partner == null) {
            partner = game.pickTarget(active);
            if (partner == null) {
                setFlip(hero.isReady());
                return;
            }
        }
        if (state != 0 && state != 1) {
            return;
        }
        if (tryCount < partner.tryCount) {
            setFlip(false);
        } else {
            setFlip(true);
        }
    }

    public void faceTarget(Entity target) {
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
}
