/*
 * Drives one computer-controlled fighter that is an enemy of the hero or, when `ally` is set,
 * fights on the hero's side. Each `update()` runs `updateAi()` first: it counts down a hit pause,
 * checks hits both ways with `partner`, turns to face, advances the dash and steps the `subState`
 * plan. Only after that does `update()` advance timers and dispatch per-state movement. `setState`
 * is the hub: entering a state restarts its sprite sequence and can apply damage, set jump or
 * knockback arcs, or chain straight into another state. `draw` moves the actor on when an
 * animation reaches its last frame, so both the update and draw passes must run each frame.
 * `partner`, `targetX`/`targetY`, `distX`/`distY`, `finished`, `arcKind` and `arcStep` are shared
 * by these steps, and `partner` must be non-null before the chase, retreat and attack helpers that
 * read it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Girl extends Actor implements GameConstants {
    public int getMaxHealth() {
        // Base health comes from `HP_TABLE` for this type plus 20 per level, and an elite is
        // treated as level 9. For example, level 3 adds 60 and an elite adds 180.
        return HP_TABLE[typeIndex] + (elite ? 9 : level) * 20;
    }

    public int computeReward() {
        // Score paid out by `updateFadeOut`: the table value plus 3 per level, so an elite adds
        // 27.
        return REWARD_TABLE[typeIndex] + (elite ? 9 : level) * 3;
    }

    public int getMaxIdleTicks() {
        // Patience shrinks as level grows, so `updateWait` switches to chasing sooner. An elite
        // waits 9 ticks fewer than the table value.
        return PATIENCE_TABLE[typeIndex] - (elite ? 9 : level);
    }

    public int getAttackChance() {
        // Percentage fed to `MainCanvas.chance` in `updateDecide`, rising by 2 per level (18 for
        // an elite).
        return ATTACK_CHANCE_TABLE[typeIndex] + (elite ? 9 : level) * 2;
    }

    public int getPounceChance() {
        // Percentage tested in `canPounce` once the actor stands in the pounce distance band.
        return JUMP_IN_CHANCE_TABLE[typeIndex] + (elite ? 9 : level) * 2;
    }

    public int computeSpecialChance() {
        // Percentage for starting the dash in `tryAttackPlan`, grown by 2 per level like the other
        // chances.
        return SPECIAL_CHANCE_TABLE[typeIndex] + (elite ? 9 : level) * 2;
    }

    public void setHealth(int health) {
        // Writes `energy` as given, with no clamp to `maxEnergy` and no death check.
        this.energy = health;
    }

    public void resetFromPlayer() {
        // Puts the actor on the hero's ground spot and copies the hero's tile layer, zone and
        // movement bounds, so both share one area. It also clears `partner`, so the next
        // `findTargetAndFace` picks a target afresh.
        setPosition(hero.groundX, hero.groundY);
        setState((byte) 0);
        setMode((byte) 0);
        setDirection((byte) 3);
        tileType = hero.tileType;
        zoneIndex = hero.zoneIndex;
        minX = hero.minX;
        maxX = hero.maxX;
        minY = hero.minY;
        maxY = hero.maxY;
        partner = null;
    }

    public void tickIfFlag() {
        if (ally) {
        }
    }

    public void startThrown() {
        // In `setState`, state 22 sets up throw arc kind 3. On its last frame `drawSprite` shifts
        // the body 60 px sideways and 50 px up, then enters state 23.
        setState((byte) 22);
    }

    public void reset() {
        // If the tile just below the feet has the `TILE_EDGE` value, the ground point moves down
        // one pixel before tile checks begin.
        if (TileMap.tileValueAt(groundY / TileMap.tileHeight + 1, groundX / TileMap.tileWidth) == TILE_EDGE) {
            groundY++;
        }
        setState((byte) 0);
        // Faces the partner before the direction is forced to 0 below. The call inside
        // `setState(0)` does nothing here if the state was already 0.
        findTargetAndFace();
        setDirection((byte) 0);
        dead = false;
        // A `tileType` of -1 means no height layer is known yet; the landing checks return early
        // while it stays -1.
        tileType = -1;
        if (!ally) {
            // Entry mode 0 means the actor was placed in the level. If it is airborne and within
            // 48 px of a horizontal bound, it is moved just outside that bound and walks in. For
            // example, with `minX` 100 and `groundX` 130 the gap is 30, so `groundX` becomes 100 -
            // 24 = 76 with entry mode 2, walking right.
            if (entryMode == 0) {
                if (grounded) {
                    setState((byte) 0);
                } else if (MainCanvas.absoluteValue(groundX - minX) < 48) {
                    groundX = minX - groundWidth;
                    bodyX = groundX;
                    entryMode = 2;
                    setDirection((byte) 3);
                    setState((byte) 1);
                } else if (MainCanvas.absoluteValue(groundX - maxX) < 48) {
                    groundX = maxX + groundWidth;
                    bodyX = groundX;
                    entryMode = 3;
                    setDirection((byte) 2);
                    setState((byte) 1);
                } else {
                    setState((byte) 0);
                }
                findTargetAndFace();
            } else if (entryMode == 1) {
                setState((byte) 5);
                bodyY = groundY - TileMap.cameraHeight;
                updateTile(0, 0);
                setDirection((byte) 1);
                if (groundX < partner.groundX) {
                    setFlip(false);
                } else {
                    setFlip(true);
                }
            }
        }
        // The dash always restarts from the first entry of `specialAnims`.
        specialIndex = 0;
    }

    public void applyDamage(byte type, int extra) {
        // Once `energy` is 0, further hits are ignored. This also stops the nested `applyDamage`
        // call that comes from `setState(98)` below after a killing blow.
        if (energy == 0) {
            return;
        }
        // Shows the health card for 20 `update` ticks; `update` counts `cardTimer` down and hides
        // the card at 0.
        cardTimer = 20;
        if (ally) {
            extra = 0;
            this.game.showAllyCard(this);
        } else {
            // Bonus damage `extra` only counts for an enemy whose partner is the hero. Allies and
            // enemies tied to another actor take the base amount only.
            if (partner != hero) {
                extra = 0;
            }
            this.game.showEnemyCard(this);
        }
        // Base damage by hit type: 8 takes 2, 9 and 20 take 3, 98 takes 5, 99 takes 10, 100 takes
        // 8, each plus `extra`. Type 49, the pit, forces `energy` to -20. For example, type 99
        // with `extra` 4 takes 30 energy down to 16.
        switch (type) {
            case 8:
                energy -= (2 + extra);
                break;
            case 9:
                energy -= (3 + extra);
                break;
            case 20:
                energy -= (3 + extra);
                break;
            case 49:
                energy = -20;
                break;
            case 98:
                energy -= (5 + extra);
                break;
            case 99:
                energy -= (10 + extra);
                break;
            case 100:
                energy -= (8 + extra);
                break;
            default:
                break;
        }
        // `energy` is clamped at 0. A killing light hit (8, 9 or 20) becomes a state-98 knockdown,
        // which is then started with arc kind 1.
        if (energy <= 0) {
            energy = 0;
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
        // Shakes the screen while the hero is in state 48.
        if (hero.getState() == 48) {
            MainCanvas.startShake(2);
        }
    }

    /**
     * Sequence numbers that `chooseAttackAnim` picks from at random.
     */
    byte[] attackAnims = {17, 18, 19};
    /**
     * Hit-box layers that `findUsableSkill` scans in order. The first layer found holding boxes is
     * the skill used.
     */
    int[] attackSkills = {1, 2, 3, 4, 5};
    /**
     * State forced on the partner when skill N lands, indexed by N - 1. For example, skill 4 sends
     * the partner to state 98.
     */
    byte[] attackActions = {8, 9, 20, 98, 99};
    /**
     * Set when a walk ends or is blocked, and on entering state 0. `isCloseToTarget` treats it as
     * arrival.
     */
    boolean finished;
    int hitBoxCount;
    int pendingValue;
    /**
     * Plan step, 0 to 4, run by `updateSubState`: seek, wait, chase, retreat, decide. Change it
     * only through `setMode`, so each plan's entry work also runs.
     */
    byte subState;
    int reward;
    int maxIdleTicks;
    int attackChance;
    int pounceChance;
    int specialChance;
    int idleCounter;
    int distX;
    int distY;
    /**
     * Walk destination chosen by the chase, flank, fallback, escape and dash code, and checked by
     * `isCloseToTarget`.
     */
    int targetX;
    int targetY;
    byte[] specialAnims = {24};
    int specialIndex;
    /**
     * 0 is a normal placement, 1 drops in from above, and 2 or 3 walks in from beyond the left or
     * right bound. While it is 2 or 3 the actor is not drawn during camera moves and does not seek
     * a target.
     */
    int entryMode;
    int randomOffsetX;
    int randomOffsetY;
    /**
     * x, y, width and height of one box, filled by `loadHitBoxes` before each collision test.
     */
    int[] hitBox = new int[4];
    int skillId;
    int chosenSkill;
    int reachRange;
    int specialTicks = 0;
    /**
     * Sprite data and images are static, so every instance shares them. The constructor loads each
     * only on its first use.
     */
    static ResourceLoader dataLoader;
    static Image[] images;

    /**
     * Frames whose images are replaced by copies from a second package for allies only.
     */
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
    /**
     * Frame slots matching `highFrameNames`, used to patch `highImages`.
     */
    static int[] highFrameIndexes;
    static Image[] highImages;

    public void resetToIdle() {
        setState((byte) 0);
    }

    public void startGrabbed() {
        // `setState(21)` then sets the direction again from the partner's facing. The direction
        // chosen here stays only when the actor is already in state 21, because then `setState`
        // does nothing.
        if (isFacingLeft()) {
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
        // Counts ticks in state 50, while `drawSprite` skips every fourth frame to blink. From
        // `FLASH_TIME` ticks on, the actor is flagged dead and `reward` is added to the score.
        deathTimer++;
        if (deathTimer >= FLASH_TIME) {
            dead = true;
            game.addScore(reward);
            // An actor tied to the special object is taken off that object's list while the game
            // countdown is still positive.
            if (fromSpecial && (game.countdownValue > 0)) {
                game.findSpecialObject().removeActor(this);
            }
        }
    }

    public void chooseAttackAnim() {
        // One time in four the attack is dropped and the actor goes back to idle. Otherwise a
        // random attack sequence plays through `actionAnim`.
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
        // Only `moveDir` changes: 0 is up, 1 down, 2 left, 3 right, as `updateWalk` steps them.
        // Facing is set apart through the sprite flip.
        if (moveDir != direction) {
            moveDir = direction;
        }
    }

    public void updateDistances() {
        // Measures vertical distance between body tops. `moveBy` calls this after every walk step.
        if (partner == null) {
            return;
        }
        distX = MainCanvas.absoluteValue(partner.groundX - groundX);
        distY = MainCanvas.absoluteValue(partner.bodyY - bodyY);
    }

    public void updateChase() {
        updateDistancesToTarget();
        // A partner in state 16 (climbing) can't be flanked vertically. The actor walks along its
        // own row to the partner's x and stops within 36 px.
        if (partner.state == 16) {
            if (distX <= 36) {
                setState((byte) 0);
                return;
            }
            targetX = partner.groundX;
            targetY = groundY;
            if (groundX < targetX) {
                setDirection((byte) 3);
            } else {
                setDirection((byte) 2);
            }
            setState((byte) 1);
            return;
        }
        // When more than 36 px away, a flanking point is picked. When close in x but more than 7
        // px off in y, the rows are lined up first.
        if (distX > 36) {
            pickFlankTarget();
        } else if (distY > 7) {
            pickFallbackTarget();
        }
    }

    public void pickFlankTarget() {
        // Picks a point up to 36 px either side of the partner, clamped to the bounds. For
        // example, partner x 200 and offset -20 give 180.
        randomOffsetX = MainCanvas.randomInt(-36, 36);
        targetX = partner.groundX + randomOffsetX;
        targetX = targetX < minX ? minX : targetX;
        targetX = targetX > maxX ? maxX : targetX;
        targetY = groundY;
        if (groundX < targetX) {
            setDirection((byte) 3);
        } else {
            setDirection((byte) 2);
        }
        // If either foot corner at that point is over an empty tile (-1), and the actor is not on
        // an edge tile, the plan becomes a vertical step toward the partner's row with up to 7 px
        // jitter.
        if ((TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1
                || TileMap.tileValueAt(targetY / TileMap.tileHeight, (targetX + groundWidth) / TileMap.tileWidth) == -1)
                && TileMap.tileValueAt(groundY / TileMap.tileHeight, groundX / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(groundY / TileMap.tileHeight, (groundX + groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
            randomOffsetY = MainCanvas.randomInt(-7, 7);
            targetX = groundX;
            targetY = partner.groundY + randomOffsetY;
            targetY = targetY < minY ? minY : targetY;
            targetY = targetY > maxY ? maxY : targetY;
            if (groundY < targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
        }
        setState((byte) 1);
    }

    public void pickFallbackTarget() {
        // Vertical alignment is tried first, but only when neither foot corner stands on an edge
        // tile. Otherwise the actor just idles.
        if (TileMap.tileValueAt(groundY / TileMap.tileHeight, groundX / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(groundY / TileMap.tileHeight, (groundX + groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
            randomOffsetY = MainCanvas.randomInt(-7, 7);
            targetX = groundX;
            targetY = partner.groundY + randomOffsetY;
            targetY = targetY < minY ? minY : targetY;
            targetY = targetY > maxY ? maxY : targetY;
            if (groundY < targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
            // If the chosen row has no tile under the target, the move falls back to a horizontal
            // flank step.
            if (TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1) {
                randomOffsetX = MainCanvas.randomInt(-36, 36);
                targetX = partner.groundX + randomOffsetX;
                targetX = targetX < minX ? minX : targetX;
                targetX = targetX > maxX ? maxX : targetX;
                targetY = groundY;
                if (groundX < targetX) {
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
        // A walk counts as arrived when `finished` is set or the actor is within 5 px in x and 4
        // px in y. These match the walk steps of 5 and 4. For example, a target 23 px right is
        // reached after four steps: 18, 13, 8, 3.
        if (finished) {
            return true;
        }
        if (MainCanvas.absoluteValue(groundX - targetX) <= 5 && MainCanvas.absoluteValue(groundY - targetY) <= 4) {
            return true;
        }
        return false;
    }

    public void setState(byte state) {
        // Entering the current state again does nothing, so side effects such as damage fire once
        // per entry. `prevState` keeps the state left, which the airborne-hit checks and
        // `drawSprite` read.
        if (this.state != state) {
            prevState = this.state;
            this.state = state;
            // The sprite sequence number equals the state, except for state 47 (`chooseAttackAnim`
            // picks it), state 5 while an action animation is running, and states 98 and up, which
            // chain at once into state 10.
            if (state != 47 && (this.state != 5 || actionAnim <= 0) && this.state < 98) {
                sprite.setSequence(this.state);
            }
            switch (this.state) {
                case 0:
                    // Idle counts as arrived and cancels any action animation, then turns toward
                    // the partner.
                    finished = true;
                    actionAnim = 0;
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
                    // Entering the fall plays sequence 7 through `actionAnim`. `arcStep` starts at
                    // the last `JUMP_TABLE` index, so `updateJumpFall` reads the rise values back
                    // in reverse.
                    setAnimation((byte) 7);
                    arcStep = JUMP_TABLE.length - 1;
                    return;
                case 6:
                    game.spawnEffect(0, groundX + groundWidth / 2, groundY);
                    return;
                case 8:
                    // The hero's damage is always passed as `extra`; `applyDamage` discards it
                    // unless the partner is the hero. A hit taken in the air becomes a fall with
                    // arc kind 1.
                    applyDamage((byte) 8, hero.computeDamage());
                    stunTicks = 0;
                    if (isAirborneState(prevState)) {
                        arcKind = 1;
                        setState((byte) 12);
                    }
                    return;
                case 9:
                    applyDamage((byte) 9, hero.computeDamage());
                    stunTicks = 0;
                    if (isAirborneState(prevState)) {
                        arcKind = 1;
                        setState((byte) 12);
                    }
                    return;
                case 11:
                    // Knockback arc kind 1 starts two steps into its table; other kinds start from
                    // the first step.
                    if (arcKind == 1) {
                        arcStep = 2;
                        return;
                    }
                    arcStep = 0;
                    return;
                case 12:
                    actionAnim = 0;
                    // A fall starts at the last arc value and counts down.
                    arcStep = ARC_TABLE[arcKind].length - 1;
                    return;
                case 13:
                    game.spawnEffect(0, groundX + groundWidth / 2, groundY);
                    return;
                case 14:
                    lyingTicks = 0;
                    return;
                case 16:
                    climbPaused = false;
                    return;
                case 20:
                    applyDamage((byte) 20, hero.computeDamage());
                    stunTicks = 0;
                    if (isAirborneState(prevState)) {
                        arcKind = 1;
                        setState((byte) 12);
                    }
                    return;
                case 21:
                    // A held actor takes the partner's facing, is placed 12 px beside it and its
                    // plan resets to seek.
                    if (partner.isFacingLeft()) {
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
                    arcStep = 0;
                    arcKind = 3;
                    setMode((byte) 0);
                    return;
                case 23:
                    // Unlike the cases that return, this one breaks out to the shared tail below,
                    // as state 4 does.
                    applyDamage((byte) 98, hero.computeDamage());
                    break;
                case 47:
                    chooseAttackAnim();
                    return;
                case 48:
                    startSpecialAnim();
                    return;
                case 49:
                    // Restarts the pit timer for `updatePitFall`. Pit damage leaves `energy` at 0
                    // through the clamp in `applyDamage`.
                    respawnTimer = 0;
                    applyDamage((byte) 49, 0);
                    return;
                case 50:
                    entryMode = 0;
                    deathTimer = 0;
                    // Replaces the sequence 50 set above with sequence 14 for the fade-out.
                    sprite.setSequence(14);
                    return;
                case 98:
                    updateTile(0, 0);
                    // Hard hits apply damage, then chain into knockback state 10 with a set arc:
                    // 98 uses kind 1, 99 kind 0, 100 kind 2.
                    applyDamage((byte) 98, hero.computeDamage());
                    setMode((byte) 0);
                    arcKind = 1;
                    setState((byte) 10);
                    return;
                case 99:
                    updateTile(0, 0);
                    applyDamage((byte) 99, hero.computeDamage());
                    setMode((byte) 0);
                    arcKind = 0;
                    setState((byte) 10);
                    return;
                case 100:
                    updateTile(0, 0);
                    applyDamage((byte) 100, hero.computeDamage());
                    setMode((byte) 0);
                    arcKind = 2;
                    setState((byte) 10);
                    return;
                default:
                    return;
            }
            // Reached only from states 4 and 23: refreshes the tile layer and restarts the arc
            // from step 0.
            updateTile(0, 0);
            arcStep = 0;
        }
    }

    public void draw(Graphics graphics) {
        // Drawn only in the active zone, not while allies are hidden, and not during camera moves
        // while still walking in from an edge.
        if (TileMap.currentTeam != zoneIndex) {
            return;
        }
        if (ally && TileMap.allyHidden) {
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
        if (ally) {
            // Draws a 3 px bar and a line at the feet as a shadow, shifted by the camera view.
            graphics.fillRect(groundX - TileMap.viewX, groundY - 1 - TileMap.viewY, groundWidth, 3);
            graphics.drawLine(groundX - 1 - TileMap.viewX, groundY - TileMap.viewY, groundX + groundWidth - TileMap.viewX, groundY - TileMap.viewY);
        } else {
            graphics.fillRect(groundX - TileMap.viewX, groundY - 1 - TileMap.viewY, groundWidth, 3);
            graphics.drawLine(groundX - 1 - TileMap.viewX, groundY - TileMap.viewY, groundX + groundWidth - TileMap.viewX, groundY - TileMap.viewY);
        }
    }

    public void startHeld() {
        setState((byte) 21);
    }

    public void moveBesideTarget() {
        int y = partner.groundY;
        int x;
        // A flipped actor stands 12 px to the right of the partner; an unflipped one stands 12 px
        // to the left.
        if (sprite.flipX) {
            x = partner.groundX + 12;
        } else {
            x = partner.groundX - 12;
        }
        setPosition(x, y);
    }

    public void moveBesideActor(Actor other) {
        int y = other.groundY;
        int x;
        if (sprite.flipX) {
            x = other.groundX + 12;
        } else {
            x = other.groundX - 12;
        }
        setPosition(x, y);
    }

    public void setFacing(int facing) {
        // Facing 2 (left) flips the sprite; any other value clears the flip.
        sprite.setFlipX(facing == 2);
    }

    public boolean isFacingLeft() {
        return sprite.flipX;
    }

    public void setAnimation(byte animPhase) {
        // The sequence restarts only when the action changes, so repeated calls don't rewind it.
        if (this.actionAnim != animPhase) {
            this.actionAnim = animPhase;
            sprite.setSequence(this.actionAnim);
        }
    }

    public boolean isJumpAttacking() {
        return sprite.sequence == 7;
    }

    public boolean isAttacking() {
        // Covers states 47 and 48 and the jump-attack sequence 7. `tryUseSkill` checks hits only
        // while this is true.
        if (state == 47 || state == 48 || sprite.sequence == 7) {
            return true;
        }
        return false;
    }

    public void updateDistancesToPlayer() {
        distX = MainCanvas.absoluteValue(hero.groundX - groundX);
        // For a jumping actor, height is measured from `probeY` instead of the ground. If either
        // side is stunned, `distY` is set to 0 so they count as in line.
        if (!hero.isStunned() && !isStunned()) {
            distY = MainCanvas.absoluteValue((hero.isAirborne() ? hero.probeY : hero.groundY) - (isAirborne() ? probeY : groundY));
            return;
        }
        distY = 0;
    }

    public void updateDistancesToTarget() {
        if (partner == null) {
            return;
        }
        distX = MainCanvas.absoluteValue(partner.groundX - groundX);
        if (!partner.isStunned() && !isStunned()) {
            distY = MainCanvas.absoluteValue((partner.isAirborne() ? partner.probeY : partner.groundY) - (isAirborne() ? probeY : groundY));
            return;
        }
        distY = 0;
    }

    public boolean isFarFromTarget() {
        // These thresholds set the AI's reach: 36 px across, 7 px vertical for melee, and 10 px
        // vertical as the cutoff for any hero contact.
        return distX > 36;
    }

    public boolean isTargetToRight() {
        return partner.groundX > groundX;
    }

    public boolean isFarVertically() {
        return distY > 7;
    }

    public boolean isTargetBelow() {
        return partner.groundY > groundY;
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
        // A pounce needs a distance in the 5 px band just short of 72 (67 to 71), rows in line,
        // and a successful `pounceChance` roll. For example, `distX` 70 with `distY` 3 qualifies.
        reachRange = 72;
        if (distX >= reachRange - 5 && distX < reachRange && distY <= 7 && MainCanvas.chance(pounceChance)) {
            return true;
        }
        return false;
    }

    public void setMoveDir(byte direction) {
        if (moveDir != direction) {
            moveDir = direction;
        }
    }

    public void moveBy(int dx, int dy) {
        groundX += dx;
        groundY += dy;
        // Entering from outside the level edge: skip tile collision until fully inside
        if (entryMode == 2 || entryMode == 3) {
            commitBounds();
            if (MainCanvas.isRectInside(bodyX, bodyY, bodyWidth, bodyHeight, minX, minY, maxX - minX + bodyWidth, maxY - minY)) {
                entryMode = 0;
                setState((byte) 0);
            }
            return;
        }
        // Leaving the horizontal bounds clamps x, ends the walk and skips all tile checks for this
        // step.
        if (groundX < minX) {
            groundX = minX;
            finished = true;
            return;
        }
        if (groundX > maxX) {
            groundX = maxX;
            finished = true;
            return;
        }
        groundY = groundY < minY ? minY : groundY;
        groundY = groundY > maxY ? maxY : groundY;
        // A side wall from `checkSideCollision` ends the walk before any direction-specific check.
        if (tileMap.checkSideCollision(this)) {
            finished = true;
            return;
        }
        updateDistances();
        // Only the check for the current heading runs. It may undo the step, or switch to
        // climbing, falling or jumping.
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
        // Body bounds are not committed in state 5 or 16, because those positions are set by the
        // jump and climb code.
        if (state != 5 && state != 16) {
            commitBounds();
        }
    }

    public void startEscape() {
        // Retreats 36 to 72 px away from the partner along the actor's own row. The target is
        // clamped only against `minX`.
        if (groundX > partner.groundX) {
            randomOffsetX = MainCanvas.randomInt(36, 72);
            setDirection((byte) 3);
        } else {
            randomOffsetX = MainCanvas.randomInt(-72, -36);
            setDirection((byte) 2);
        }
        targetY = groundY;
        targetX = groundX + randomOffsetX;
        targetX = targetX < minX ? minX : targetX;
        setState((byte) 1);
    }

    public void drawHitBox(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        // Debug drawing: outlines the first box of layer 1 in cyan (0x00FFFF) when the current
        // frame has one.
        hitBoxCount = sprite.getHitBoxCount(1);
        if (hitBoxCount != 0) {
            sprite.loadHitBox(1, 0);
            graphics.setColor(65535);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX, sprite.hitBox[1] - TileMap.viewY, sprite.hitBox[2], sprite.hitBox[3]);
        }
    }

    public void drawSprite(Graphics graphics) {
        // The actor is hidden in the pit, and hidden when fading after a pit fall.
        if (state == 49) {
            return;
        }
        if (state == 50 && prevState == 49) {
            return;
        }
        // After a pit respawn, `respawnTimer` starts at 15 and counts down here, hiding the frames
        // where it hits 12, 8, 4 and 0 to blink.
        if (respawnTimer > 0) {
            respawnTimer--;
            if (respawnTimer % 4 == 0) {
                return;
            }
        }
        if (deathTimer > 0 && deathTimer % 4 == 0) {
            return;
        }
        // The sprite anchors at the bottom centre of the body.
        sprite.setPosX(bodyX + halfBodyWidth);
        sprite.setPosY(bodyY + bodyHeight);
        sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);
        switch (state) {
            case 2:
                // Frame 8 of the slam applies the heavy hit once. The last frame moves the ground
                // point 60 px in the facing direction and lays the actor down in state 14.
                if (sprite.frameIndex == 8) {
                    takeHeavyHit();
                }
                if (sprite.isLastFrame()) {
                    if (isFacingLeft()) {
                        groundX -= 60;
                    } else {
                        groundX += 60;
                    }
                    commitBounds();
                    setState((byte) 14);
                }
                moveDir = 0;
                tileMap.checkSideCollision(this);
                break;
            case 3:
                // States that end with their animation move on here at the last frame: 3 to 4, 6,
                // 8, 9, 15 and 47 to 0, 10 to 11, 13 to 14, 23 to 12.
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
                    // The throw ends 60 px along `moveDir` and 50 px higher, and the ground x
                    // follows the body before the fall.
                    if (moveDir == 2) {
                        bodyX -= 60;
                    } else {
                        bodyX += 60;
                    }
                    bodyY -= 50;
                    groundX = bodyX;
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
        // Animation stops during a climb pause or hit pause, and runs backward while climbing
        // down.
        if (!climbPaused && !hitPaused) {
            if (state == 16 && moveDir == 1) {
                sprite.retreatFrame(MainCanvas.animationsPaused);
            } else {
                sprite.advanceFrame(MainCanvas.animationsPaused);
            }
        }
        // A one-shot action animation is cleared at its last frame. The jump attack (7) falls back
        // to sequence 5.
        if (actionAnim > 0 && sprite.isLastFrame()) {
            if (actionAnim == 7) {
                sprite.setSequence(5);
            }
            actionAnim = 0;
        }
    }

    public void takeHeavyHit() {
        cardTimer = 20;
        if (ally) {
            this.game.showAllyCard(this);
        } else {
            if (partner != hero) {
            }
            this.game.showEnemyCard(this);
        }
        // The heavy hit always removes 15 energy, floored at 0, with a stronger shake than in
        // `applyDamage`. It does not move the actor into a death state.
        energy -= 15;
        if (energy <= 0) {
            energy = 0;
        }
        MainCanvas.startShake(3);
    }

    public Girl(int x, int y, int entryMode, boolean isAlly, boolean isElite) {
        this.elite = isElite;
        gotoCount = 64;
        typeIndex = 2;
        // Enemies target the hero from the start; allies leave `partner` null until
        // `game.pickTarget` supplies one.
        hero = this.game.player;
        this.ally = isAlly;
        if (!this.ally) {
            partner = hero;
        }
        this.entryMode = entryMode;
        groundWidth = 24;
        footBoxHeight = MainCanvas.fontHeight();
        bodyWidth = groundWidth;
        bodyHeight = 65;
        halfBodyWidth = bodyWidth >> 1;
        stunDuration = 20;
        lyingDuration = 5;
        comboWindow = 6;
        // An ally spawns on the hero's position, whatever x and y were passed.
        if (this.ally) {
            x = hero.groundX;
            y = hero.groundY;
        }
        setPosition(x, y);
        if (this.ally) {
            level = 3;
        } else {
            // An enemy's level starts at the scene index. It goes up one with a 30% chance,
            // otherwise down one with another 30% roll (21% overall), then is clamped to 0..4.
            level = BattleScene.sceneIndex;
            if (MainCanvas.chance(30)) {
                level++;
            } else if (MainCanvas.chance(30)) {
                level--;
            }
            level = level < 0 ? 0 : level;
            level = level > 4 ? 4 : level;
        }
        // Stats are worked out before an elite's level is set to 4, but their formulas use 9 for
        // elites in either case.
        maxIdleTicks = getMaxIdleTicks();
        attackChance = getAttackChance();
        specialChance = computeSpecialChance();
        pounceChance = getPounceChance();
        maxEnergy = getMaxHealth();
        reward = computeReward();
        energy = maxEnergy;
        if (isElite) {
            level = 4;
        }
        if (dataLoader == null) {
            dataLoader = ResourceLoader.load("/girl_high.ct");
        }
        if (images == null) {
            images = ResourceLoader.loadImages(dataLoader, "/girl_high.pkg");
        }
        // Allies build one shared image array: a copy of the base images with the `highFrameNames`
        // slots replaced from the second package. The copy is made only once.
        if (this.ally && highFrameIndexes == null) {
            highFrameIndexes = ResourceLoader.loadIndices(dataLoader, highFrameNames);
            highImages = new Image[images.length];
            System.arraycopy(images, 0, highImages, 0, images.length);
            for (int index = 0; index < highFrameIndexes.length; index++) {
                highImages[highFrameIndexes[index]] = ImageLoader.loadImageFromPackage("/girl_high_HZ.pkg", highFrameNames[index]);
            }
        }
        if (sprite == null) {
            if (this.ally) {
                sprite = new AnimatedSprite(dataLoader, highImages);
            } else {
                sprite = new AnimatedSprite(dataLoader, images);
            }
        }
        // Registering with the tile map returns the zone used by `draw` to decide visibility.
        this.zoneIndex = tileMap.register(this);
    }

    public void tickPlayerApproach() {
        if (hitPaused) {
            return;
        }
        // Runs the dash only while the current sequence is the dash sequence. After 10 ticks of
        // wind-up it moves 10 px per tick along `moveDir`, and on arrival or a block it returns to
        // waiting.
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
        // True when the rows are in line but the target is more than 36 px away, which is the
        // setup for a dash.
        if (!isFarVertically() && isFarFromTarget()) {
            return true;
        }
        return false;
    }

    public boolean tryAttackPlan() {
        // No attack is planned against a climbing partner.
        if (partner.state == 16) {
            return false;
        }
        updateDistancesToTarget();
        // The dash aims past the partner: a flipped actor targets 24 to 48 px left of it, an
        // unflipped one 48 to 72 px right. Every successful plan returns to the decide step (mode
        // 4) afterward.
        if (isFarHorizontally() && MainCanvas.chance(specialChance)) {
            targetY = groundY;
            if (sprite.flipX) {
                targetX = partner.groundX - MainCanvas.randomInt(24, 48);
                setDirection((byte) 2);
            } else {
                targetX = partner.groundX + MainCanvas.randomInt(48, 72);
                setDirection((byte) 3);
            }
            specialTicks = 0;
            setState((byte) 48);
            setMode((byte) 4);
            return true;
        }
        // Attack choices are tried in order: dash, then pounce (state 3), then melee (state 47).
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
        // Push and crush checks in the game take priority over all other contact.
        if (game.tryPush(this) || game.tryCrush(this)) {
            return;
        }
        if (ally) {
            return;
        }
        // While the hero's revive is in phase 2, contact knocks this enemy down (state 98), with a
        // hit pause on both.
        if (hero.revivePhase == 2) {
            linkPartner(hero);
            faceTarget(hero);
            startHitPause();
            hero.startHitPause();
            setState((byte) 98);
            setMode((byte) 0);
            return;
        }
        if (hitPaused) {
            return;
        }
        if (state == 21) {
            return;
        }
        updateDistancesToPlayer();
        if (isVeryFarVertically()) {
            return;
        }
        // A stunned enemy close to a walking hero is grabbed: the hero attaches to it and it
        // enters the held state 21.
        if (!isFarFromTarget() && hero.isWalking() && isStunned()) {
            linkPartner(hero);
            hero.attachTo(this);
            startHeld();
            return;
        }
        if (!hero.isActing()) {
            return;
        }
        // If the hero's active attack box (layer 0 of this sprite) overlaps, the hit reaction from
        // `HIT_REACTIONS` for that skill slot is applied and its effect sprite spawned.
        skillId = hero.findAttackSlot();
        if (skillId == -1) {
            return;
        }
        hero.loadHitBoxes(skillId, 0, hitBox);
        if (sprite.collides(0, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            linkPartner(hero);
            faceTarget(hero);
            setState(HIT_REACTIONS[skillId - 1]);
            startHitPause();
            hero.startHitPause();
            setMode((byte) 0);
            game.spawnSprite(HIT_REACTIONS[skillId - 1], sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public int findUsableSkill() {
        for (int i = 0; i < attackSkills.length; i++) {
            // Returns the first of skills 1 to 5 whose hit-box layer has boxes in the current
            // frame, or -1 if none do.
            if (sprite.getHitBoxCount(attackSkills[i]) > 0) {
                return attackSkills[i];
            }
        }
        return -1;
    }

    public void tryUseSkill() {
        if (hitPaused) {
            return;
        }
        if (!isAttacking()) {
            return;
        }
        // A hero who is reviving or invincible can't be hit. A partner with no body box (layer 0)
        // can't be hit either.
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
        // If the chosen attack layer overlaps the partner's body box, both actors freeze and the
        // partner takes the state mapped in `attackActions`.
        if (sprite.collides(chosenSkill, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
            linkPartner(partner);
            faceOther(partner);
            startHitPause();
            partner.startHitPause();
            partner.setState(attackActions[chosenSkill - 1]);
            game.spawnSprite(attackActions[chosenSkill - 1], sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public void startHitPause() {
        hitPauseTicks = 0;
        hitPaused = true;
    }

    public void updateAi() {
        if (hitPaused) {
            // `endHitPause` is called on the third paused tick. The count goes 0, 1, 2 and the
            // call happens when it reads 2.
            if (hitPauseTicks == 2) {
                endHitPause();
            }
            hitPauseTicks++;
            return;
        }
        // Hit checks run before turning and planning, so a hit taken this tick is already in place
        // when the plan runs.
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
        // AI runs even during camera moves, but timers and movement wait until the camera settles
        // and any hit pause ends.
        if (game.cameraMoving) {
            return;
        }
        if (hitPaused) {
            return;
        }
        if (state != 47 && state != 48) {
            // Outside attack states, the combo counter resets once `comboWindow` ticks pass
            // without a new hit.
            if (comboTimer < comboWindow) {
                comboTimer++;
            } else {
                comboStep = 0;
            }
        }
        if (cardTimer > 0) {
            cardTimer--;
            if (cardTimer == 0) {
                if (ally) {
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
                onJumpStart();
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
                updateLying();
                break;
            case 16:
                updateClimb();
                break;
            case 20:
                tickStunned();
                break;
            case 49:
                updatePitFall();
                break;
            case 50:
                updateFadeOut();
                break;
            default:
                break;
        }
        // States 5 and 12 are run after the switch, so a jump rise or knockback that ends in them
        // this tick already moves one step of its fall.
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
        // Planning stops for a dead or fading actor.
        if (state != 50 && energy > 0) {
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
        // The entry work runs before `subState` is stored, so `updateChase` and `startEscape` run
        // while the old plan is still recorded.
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
        // Seeking waits until fighting is enabled or the allies-hidden flag is set, until an edge
        // entrant has walked in, and until the actor is idle.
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
            partner = game.pickTarget(ally);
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
        // Counts up to `maxIdleTicks`, then starts a chase. A partner in the pit or with no energy
        // is dropped, and the plan goes back to seeking.
        if (partner.state != 49 && partner.energy > 0) {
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
        // A dead partner is dropped only once this actor is on the ground, so a jump or knockback
        // in progress is not cut short.
        if (partner.state == 49 || partner.energy <= 0) {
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
        // When no attack starts and the walk has arrived, the actor waits again before the next
        // chase.
        if (!tryAttackPlan() && isCloseToTarget()) {
            setMode((byte) 1);
        }
    }

    public void updateRetreat() {
        if (partner == null) {
            return;
        }
        if (partner.state == 49 || partner.energy <= 0) {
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
        if (actionAnim != 0) {
            return;
        }
        if (state != 0) {
            return;
        }
        if (partner.state == 49 || partner.energy <= 0) {
            partner = null;
            setMode((byte) 0);
            return;
        }
        // For example, with `attackChance` 30 the actor tries an attack 30% of the time, waits 35%
        // and retreats 35%.
        if (MainCanvas.chance(attackChance)) {
            tryAttackPlan();
        } else if (MainCanvas.chance(50)) {
            setMode((byte) 1);
        } else {
            setMode((byte) 3);
        }
    }

    public void startSlammed() {
        setState((byte) 2);
    }

    public void updateLying() {
        lyingTicks++;
        // After `lyingDuration` ticks on the ground, a dead actor fades out (50) and a living one
        // gets up (15).
        if (lyingTicks >= lyingDuration) {
            if (energy == 0) {
                setState((byte) 50);
            } else {
                setState((byte) 15);
            }
        }
    }

    public void tickStunned() {
        stunTicks++;
        // Uses an exact match, so `stunTicks` must be reset to 0 when the stun is entered; the hit
        // states do this.
        if (stunTicks == stunDuration) {
            if (energy <= 0) {
                setState((byte) 50);
            } else {
                setState((byte) 0);
            }
        }
    }

    public void updatePitFall() {
        respawnTimer++;
        // After 15 ticks in the pit, a dead actor fades out. A living one goes back to
        // `probeX`/`probeY` and its blink countdown starts from 15.
        if (respawnTimer == 15) {
            if (energy <= 0) {
                setState((byte) 50);
            } else {
                groundX = probeX;
                groundY = probeY;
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
        if (climbPaused) {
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
        // Climbs 4 px per tick. At the top or bottom bound it reverses direction, then checks
        // whether it has left the climb at that end.
        bodyY += dy;
        if (bodyY < minY) {
            bodyY = minY;
            setDirection((byte) 1);
        }
        if (bodyY > maxY - bodyHeight) {
            bodyY = maxY - bodyHeight;
            setDirection((byte) 0);
        }
        switch (moveDir) {
            case 0:
                checkClimbTop();
                break;
            case 1:
                checkClimbBottom();
                break;
            default:
                break;
        }
    }

    public void updateWalk() {
        // Walks 4 px per tick vertically and 5 px per tick horizontally; `isCloseToTarget`
        // tolerances are based on these steps.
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
                // On the way up, the arc values are negated. When the table runs out, the fall
                // (12) reads them back in reverse.
                moveWithCollision(-ARC_SPEEDS[arcKind], -ARC_TABLE[arcKind][arcStep]);
                break;
            case 3:
                moveWithCollision(ARC_SPEEDS[arcKind], -ARC_TABLE[arcKind][arcStep]);
                break;
            default:
                break;
        }
        arcStep++;
        if (arcStep >= ARC_TABLE[arcKind].length) {
            setState((byte) 12);
        }
    }

    public void moveWithCollision(int dx, int dy) {
        // Body and ground x move together, each clamped to the horizontal bounds. Only the
        // vertical body position changes height.
        bodyY += dy;
        groundX += dx;
        groundX = groundX < minX ? minX : groundX;
        groundX = groundX > maxX ? maxX : groundX;
        bodyX += dx;
        bodyX = bodyX < minX ? minX : bodyX;
        bodyX = bodyX > maxX ? maxX : bodyX;
        switch (moveDir) {
            case 1:
                checkLandingDown();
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
        // Falling below the lower bound sends the actor into the pit state.
        if (bodyY + bodyHeight > maxY) {
            setState((byte) 49);
        }
        if (tileMap.checkSideCollisionDown(this)) {
            bodyX = groundX;
        }
    }

    public void updateJumpRise() {
        switch (moveDir) {
            case 2:
                moveWithCollision(-5, -JUMP_TABLE[arcStep]);
                break;
            case 3:
                moveWithCollision(5, -JUMP_TABLE[arcStep]);
                break;
            default:
                break;
        }
        // A landing during the rise sets state 0; stopping then keeps `arcStep` from running past
        // the table.
        if (state == 0) {
            return;
        }
        arcStep++;
        if (arcStep == JUMP_TABLE.length) {
            setState((byte) 5);
        }
    }

    public void updateFall() {
        switch (moveDir) {
            case 2:
                moveWithCollision(-ARC_SPEEDS[arcKind], ARC_TABLE[arcKind][arcStep]);
                break;
            case 3:
                moveWithCollision(ARC_SPEEDS[arcKind], ARC_TABLE[arcKind][arcStep]);
                break;
            default:
                break;
        }
        if (state == 14) {
            return;
        }
        // `arcStep` stops at 0, so a long fall keeps moving at the first table value until a
        // landing.
        if (arcStep > 0) {
            arcStep--;
        }
    }

    public void updateJumpFall() {
        switch (moveDir) {
            case 1:
                moveWithCollision(0, JUMP_TABLE[arcStep]);
                break;
            case 2:
                moveWithCollision(-5, JUMP_TABLE[arcStep]);
                break;
            case 3:
                moveWithCollision(5, JUMP_TABLE[arcStep]);
                break;
            default:
                break;
        }
        if (state == 0) {
            return;
        }
        if (arcStep > 0) {
            arcStep--;
        }
    }

    public void collideDownward() {
        // Checks the tiles under both foot corners of the ground point in its current row.
        int row = groundY / TileMap.tileHeight;
        int leftCol = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        // Alternate tile values 70 and 92 start a climb. The actor snaps to a tile column when
        // within 6 px of its edge. For example, with 16 px tiles, `groundX` 35 gives 35 % 16 = 3,
        // so it snaps to 32.
        if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
            if (groundX % TileMap.tileWidth <= 6) {
                groundX = leftCol * TileMap.tileWidth;
                groundY = row * TileMap.tileHeight;
                commitBounds();
                int belowTile = findTileBelow(0, -4);
                if (belowTile != TILE_EDGE) {
                    tileType = belowTile;
                }
                setState((byte) 16);
                return;
            }
        } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                && (groundX + groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
            groundX = rightCol * TileMap.tileWidth;
            groundY = row * TileMap.tileHeight;
            commitBounds();
            int belowTile = findTileBelow(0, -4);
            if (belowTile != TILE_EDGE) {
                tileType = belowTile;
            }
            setState((byte) 16);
            return;
        }
        // An edge tile under either foot undoes the 4 px step down.
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            groundY -= 4;
            return;
        }
        // With both foot tiles empty, the actor drops a layer: it enters the fall, lowers
        // `tileType` by one and lifts the ground point a tile height to match.
        if (leftTile == -1 && rightTile == -1) {
            setState((byte) 5);
            updateTile(0, -4);
            tileType--;
            adjustToTarget(0, -4);
            groundY -= TileMap.tileHeight;
            return;
        }
        // A slope or gap on one side, with a gap or hazard next to it, starts a fall off that
        // side. This does not happen while the foot is still in the top half of the tile.
        if (isSlopeTile(leftTile) || leftTile == -1) {
            int neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(0, -4);
                adjustToTarget(0, 0);
            }
        }
        if (isSlopeTile(rightTile) || rightTile == -1) {
            int neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(groundWidth, -4);
                adjustToTarget(groundWidth, 0);
            }
        }
    }

    public void checkLandingDown() {
        // Compares the body's foot row and columns against the cell of the ground point.
        int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
        int leftCol = bodyX / TileMap.tileWidth;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;
        int curRow = groundY / TileMap.tileHeight;
        int curCol = groundX / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(footRow, leftCol);
        int rightTile = TileMap.tileValueAt(footRow, rightCol);
        // Landing on an edge tile sets the body's bottom on that row, brings the bounds back to
        // the ground point, and enters landing state 6.
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            bodyY = footRow * TileMap.tileHeight - bodyHeight;
            rollbackBounds();
            setState((byte) 6);
            return;
        }
        if (tileType == -1) {
            return;
        }
        // Otherwise the actor lands once its body bottom reaches the same cell as its ground
        // point.
        if (leftCol == curCol && footRow == curRow) {
            commitBounds();
            setState((byte) 6);
        }
    }

    public void checkLandingLeft() {
        if (state != 5 && state != 12) {
            return;
        }
        // A knockback fall (12) lands in state 13; a normal jump lands in state 6.
        int landingState = state == 12 ? 13 : 6;
        int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
        int leftCol = bodyX / TileMap.tileWidth;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;
        int curRow = groundY / TileMap.tileHeight;
        int curCol = groundX / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(footRow, leftCol);
        int rightTile = TileMap.tileValueAt(footRow, rightCol);
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            bodyY = footRow * TileMap.tileHeight - bodyHeight;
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
            bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
            rollbackBounds();
            setState((byte) landingState);
        } else if (isSlopeTile(leftTile)) {
            // Slope tile values are matched after subtracting 20, and only once the body is in the
            // top half of the tile.
            leftTile -= 20;
            if (leftTile == tileType && bodyInTopLeftHalf(leftCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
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
        int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;
        int leftCol = bodyX / TileMap.tileWidth;
        int curRow = groundY / TileMap.tileHeight;
        // Mirrors `checkLandingLeft`, but takes columns from the right edges of the body and of
        // the ground span.
        int curCol = (groundX + groundWidth) / TileMap.tileWidth;
        int rightTile = TileMap.tileValueAt(footRow, rightCol);
        int leftTile = TileMap.tileValueAt(footRow, leftCol);
        if (rightTile == TILE_EDGE || leftTile == TILE_EDGE) {
            bodyY = footRow * TileMap.tileHeight - bodyHeight;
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
            bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
            rollbackBounds();
            setState((byte) landingState);
        } else if (isSlopeTile(rightTile)) {
            rightTile -= 20;
            if (rightTile == tileType && bodyInTopRightHalf(rightCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
                rollbackBounds();
                setState((byte) landingState);
            }
        }
    }

    public void collideUpward() {
        int row = groundY / TileMap.tileHeight;
        int leftCol = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        // Moving up onto a climb tile within 6 px of its edge snaps to the column. The ground
        // point is set at the next row's top, one pixel lower on an edge tile.
        if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
            if (groundX % TileMap.tileWidth <= 6) {
                groundX = leftCol * TileMap.tileWidth;
                if (leftTile == TILE_EDGE) {
                    groundY = (row + 1) * TileMap.tileHeight + 1;
                } else {
                    groundY = (row + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }
        } else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                && (groundX + groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
            groundX = rightCol * TileMap.tileWidth;
            if (rightTile == TILE_EDGE) {
                groundY = (row + 1) * TileMap.tileHeight + 1;
            } else {
                groundY = (row + 1) * TileMap.tileHeight;
            }
            commitBounds();
            setState((byte) 16);
            return;
        }
        // With no tile ahead on either side, the ground point is pushed back to the next row and
        // the walk ends.
        if (leftTile == -1 && rightTile == -1) {
            groundY = (row + 1) * TileMap.tileHeight;
            finished = true;
            return;
        }
        // Hazard tiles bounce the actor 4 px back down and end the walk, once it has reached the
        // top half of the hazard.
        if (leftTile == -1) {
            if (isHazardTile(rightTile)) {
                groundY += 4;
                finished = true;
                return;
            }
        } else if (isHazardTile(leftTile) && TileMap.tileValueAt(row, leftCol + 1) != -1 && groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            groundY += 4;
            finished = true;
            return;
        }
        if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
                groundY += 4;
                finished = true;
                return;
            }
        } else if (isHazardTile(rightTile) && TileMap.tileValueAt(row, rightCol - 1) != -1 && groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            groundY += 4;
            finished = true;
        }
    }

    public boolean isMoving() {
        // Walking, state 46 and dashing (48) count as self-driven moves; these may hop or stop at
        // obstacles rather than be pushed.
        return state == 1 || state == 46 || state == 48;
    }

    public void collideLeft(int dx) {
        // `dx` is negative going left, so `step` undoes the move. For example, `dx` -5 gives
        // `step` 5.
        int step = -dx;
        int row = groundY / TileMap.tileHeight;
        int leftCol = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            return;
        }
        // During knockback (11 or 12), hitting a hazard bounces the actor: it is set against the
        // tile, turned right, its sprite flipped, and an effect spawns.
        boolean knockedBack = state == 11 || state == 12;
        boolean moved = false;

        if (leftTile == -1) {
            if (isHazardTile(rightTile)) {
                moved = true;
                if (knockedBack) {
                    groundX = rightCol * TileMap.tileWidth + TileMap.tileWidth - groundY % TileMap.tileHeight;
                    bodyX = groundX;
                    moveDir = 3;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }
                // A self-driven move that hits a hazard steps back. It jumps (state 4) if a tile
                // lies two rows above, otherwise it stops.
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                        groundX += step;
                        bodyX = groundX;
                        setState((byte) 4);
                    } else {
                        groundX += step;
                        bodyX = groundX;
                        finished = true;
                    }
                    return;
                }
            }
        } else {
            if (isHazardTile(leftTile) && groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (knockedBack) {
                    groundX = leftCol * TileMap.tileWidth + TileMap.tileWidth - groundY % TileMap.tileHeight;
                    bodyX = groundX;
                    moveDir = 3;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }
                moved = true;
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                        groundX += step;
                        bodyX = groundX;
                        setState((byte) 4);
                    } else {
                        groundX += step;
                        bodyX = groundX;
                        finished = true;
                    }
                    return;
                }
            }
        }
        // The row's tiles are read again after a hazard contact that made no early return.
        if (moved) {
            row = groundY / TileMap.tileHeight;
            leftTile = TileMap.tileValueAt(row, leftCol);
            rightTile = TileMap.tileValueAt(row, rightCol);
        }
        // A gap ahead starts a jump over it while walking. Otherwise the actor is stepped down or
        // settled toward the lower layer by `snapTo` or `adjustToTarget`.
        if (leftTile == -1 || isHazardTile(leftTile)) {
            if (rightTile == -1) {
                if (isMoving()) {
                    if (moved) {
                        updateTile(groundWidth + step, -step);
                        tileType--;
                        adjustToTarget(groundWidth, -step);
                        groundY -= TileMap.tileHeight;
                    }
                    groundX += step;
                    bodyX = groundX;
                    setState((byte) 4);
                } else if (moved) {
                    snapTo(groundWidth, -step, tileAt(groundWidth, -step) - 1);
                    groundY -= TileMap.tileHeight;
                } else {
                    adjustToTarget(groundWidth, 0);
                }
            } else if (isSlopeTile(rightTile) && !groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (isMoving()) {
                    groundX += step;
                    bodyX = groundX;
                    setState((byte) 4);
                } else {
                    adjustToTarget(groundWidth, 0);
                }
            }
        }
    }

    public void collideRight(int dx) {
        // Right-hand mirror of `collideLeft`. `dx` is positive here, so subtracting it undoes the
        // step.
        int row = groundY / TileMap.tileHeight;
        int leftCol = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, leftCol);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            return;
        }
        boolean knockedBack = state == 11 || state == 12;
        boolean moved = false;

        if (rightTile == -1) {
            if (isHazardTile(leftTile)) {
                moved = true;
                if (knockedBack) {
                    groundX = leftCol * TileMap.tileWidth + groundY % TileMap.tileHeight - groundWidth;
                    bodyX = groundX;
                    moveDir = 2;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                        groundX -= dx;
                        bodyX = groundX;
                        setState((byte) 4);
                    } else {
                        groundX -= dx;
                        bodyX = groundX;
                        finished = true;
                    }
                    return;
                }
            }
        } else {
            if (isHazardTile(rightTile) && groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (knockedBack) {
                    groundX = rightCol * TileMap.tileWidth + groundY % TileMap.tileHeight - groundWidth;
                    bodyX = groundX;
                    moveDir = 2;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }
                moved = true;
                if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                        groundX -= dx;
                        bodyX = groundX;
                        setState((byte) 4);
                    } else {
                        groundX -= dx;
                        bodyX = groundX;
                        finished = true;
                    }
                    return;
                }
            }
        }
        if (moved) {
            row = groundY / TileMap.tileHeight;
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
                        groundY -= TileMap.tileHeight;
                    }
                    groundX -= dx;
                    bodyX = groundX;
                    setState((byte) 4);
                } else if (moved) {
                    snapTo(0, -dx, tileAt(0, -dx) - 1);
                    groundY -= TileMap.tileHeight;
                } else {
                    adjustToTarget(0, 0);
                }
            } else if (isSlopeTile(leftTile) && !groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (isMoving()) {
                    groundX -= dx;
                    bodyX = groundX;
                    setState((byte) 4);
                } else {
                    adjustToTarget(0, 0);
                }
            }
        }
    }

    public void findTargetAndFace() {
        // If no target is available, the actor copies the hero's facing. It only turns toward a
        // target while idle or walking.
        if (partner == null) {
            partner = game.pickTarget(ally);
            if (partner == null) {
                setFlip(hero.isFlipped());
                return;
            }
        }
        if (state != 0 && state != 1) {
            return;
        }
        if (groundX < partner.groundX) {
            setFlip(false);
        } else {
            setFlip(true);
        }
    }

    public void faceTarget(Entity target) {
        // Flips the sprite when the actor is right of the target, and points `moveDir` the other
        // way. A following knockback then carries it away from the attacker.
        sprite.setFlipX(groundX > target.groundX);
        setDirection(sprite.flipX ? (byte) 3 : (byte) 2);
    }

    public void faceOther(Actor other) {
        // Turns the victim the same way. The hero's direction is set through `setMoveDir` and any
        // other actor's through `setDirection`.
        other.sprite.setFlipX(other.groundX > groundX);
        if (other == hero) {
            other.setMoveDir(other.sprite.flipX ? (byte) 3 : (byte) 2);
        } else {
            other.setDirection(other.sprite.flipX ? (byte) 3 : (byte) 2);
        }
    }
}
