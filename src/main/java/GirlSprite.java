import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Position, state, energy, sprite and the tile helpers such as commitBounds, updateTile and
 * adjustToTarget are not declared here; this class adds the per-fighter tuning, the AI modes and
 * the state-entry logic on top of them.
 */
public class GirlSprite extends Actor implements GameConstants {
    /**
     * Walk destination written by pickChaseTarget, chaseTarget and startRetreat; isNearTarget
     * treats the fighter as arrived within 5 px horizontally and 4 px vertically of it.
     */
    int targetX;
    int targetY;
    /**
     * Same values as the two entries of specialAnims below.
     */
    public static final byte ANIM_SPECIAL_A = 24;
    public static final byte ANIM_SPECIAL_B = 25;

    /**
     * Static, so the sheet is loaded by the first constructor call and shared by every later
     * instance.
     */
    static ResourceLoader girlSheet;
    static Image[] frames;
    /**
     * Frame image names paired by position with hzIndices: the frame slot hzIndices[i] is replaced
     * by the image named IMAGE_FILES[i] from the second package.
     */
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
    /**
     * Frame slots to overwrite for ally sprites, looked up once from IMAGE_FILES by
     * ResourceLoader.loadIndices.
     */
    static int[] hzIndices;
    /**
     * Copy of frames with the hzIndices slots swapped out; only ally sprites are built on it,
     * enemies keep using frames.
     */
    static Image[] hzFrames;


    /**
     * Behaviour mode 0..4 dispatched by tickBehavior; written only at the end of setMode, after
     * that mode's entry action has run.
     */
    byte subState;
    /**
     * Score added by updateFadeOut when the fade-out timer reaches FLASH_TIME.
     */
    int reward;
    /**
     * Number of ticks updateWait counts before switching to chase mode 2.
     */
    int idleLimit;
    /**
     * The three chances are percentages passed to MainCanvas.chance: attackChance in idleDecide,
     * pounceChance in isInStrikeRange, specialChance in tryEngage and interactWithPlayer.
     */
    int attackChance;
    int pounceChance;
    int specialChance;
    /**
     * Sequences chooseAttackAnim picks from at random when entering state 47.
     */
    byte[] attackAnims = {17, 18};
    /**
     * Reset by setMode(1) and incremented once per updateWait tick.
     */
    int stepCounter;
    /**
     * Horizontal groundX distance to the partner (or to the hero in updateDistancesToPlayer);
     * compared against 36 and the 67..71 strike band.
     */
    int distanceToTarget;
    /**
     * Vertical gap used by the range tests; 7 px counts as aligned and more than 10 px makes
     * interactWithPlayer give up.
     */
    int verticalGap;
    /**
     * Hit-box kinds findAttackSlot tries in this order; the kind found doubles as a 1-based index
     * into attackStates.
     */
    int[] attackKinds = {1, 2, 3};
    /**
     * State forced on the partner when our hit box of kind k touches it, indexed k-1: kind 1 gives
     * 8, kind 2 gives 9, kind 3 gives 98.
     */
    byte[] attackStates = {8, 9, 98};
    /**
     * Indexed by specialIndex: tryEngage uses entry 0 for the forward lunge, interactWithPlayer
     * uses entry 1 for the backward dodge.
     */
    byte[] specialAnims = {24, 25};
    int specialIndex;
    /**
     * 0 for normal play, 1 to drop in from above, 2 or 3 to walk in from just outside minX or
     * maxX; while it is 2 or 3, moveBy skips bound clamping and draw hides the fighter during
     * camera moves.
     */
    int entryMode;
    /**
     * Random offsets from the partner's position, kept in fields so chase targets spread out
     * rather than all aiming at the same pixel.
     */
    int jitterX;
    int jitterY;
    /**
     * Raised when a move is blocked and on entering state 0; isNearTarget then reports arrival so
     * chase and retreat modes end instead of pushing against a wall.
     */
    boolean stuck;
    /**
     * Cached count of kind-1 hit boxes, refreshed on each drawHitBox call.
     */
    int hitBoxCount;
    int idleCounter;
    /**
     * Four-int scratch buffer filled by loadHitBoxes and passed to sprite.collides;
     * interactWithPlayer and tryAttackTarget both overwrite it.
     */
    int[] hitbox = new int[4];
    /**
     * Hero attack slot found by interactWithPlayer; 1-based, so HIT_REACTIONS is read at
     * choiceIndex - 1.
     */
    int choiceIndex;
    int attackIndex;
    /**
     * Reset to 72 on every isInStrikeRange call, so assigning it elsewhere has no lasting effect.
     */
    int engageDistance;
    /**
     * Ticks spent in the backward special; the follow-up choice happens when it reads 5.
     */
    int specialTicks;


    /**
     * Base hit points for the type plus 20 per level; with level clamped to 0..4 that adds at most
     * 80.
     */
    public int computeMaxEnergy() {
        return HP_TABLE[typeIndex] + level * 20;
    }

    public int computeReward() {
        return REWARD_TABLE[typeIndex] + level * 3;
    }

    /**
     * Patience shrinks by one tick per level, so stronger fighters stop waiting sooner.
     */
    public int computeIdleLimit() {
        return PATIENCE_TABLE[typeIndex] - level;
    }

    /**
     * Each chance grows by 2 percentage points per level, for example a table value of 10 at level
     * 3 gives 16.
     */
    public int computeAttackChance() {
        return ATTACK_CHANCE_TABLE[typeIndex] + level * 2;
    }

    public int computePounceChance() {
        return JUMP_IN_CHANCE_TABLE[typeIndex] + level * 2;
    }

    public int computeSpecialChance() {
        return SPECIAL_CHANCE_TABLE[typeIndex] + level * 2;
    }


    public void setEnergy(int energy) {
        this.energy = energy;
    }

    /**
     * Refills energy to the maximum computed in the constructor.
     */
    public void resetEnergy() {
        energy = maxEnergy;
    }

    /**
     * Puts the fighter on the hero's ground point and copies the hero's tile type, zone and
     * movement bounds so both share the same area. setState(0) runs acquireTarget while the old
     * partner is still set; partner is cleared only afterwards, so the next acquireTarget call
     * asks the game for a fresh target.
     */
    public void resetFromPlayer() {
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


    public void onTick() {

        if (ally) {
        }
    }

    /**
     * State 22 resets the tile, sets arc kind 3 and mode 0; when its animation ends, drawSprite
     * shifts the body 60 px along moveDir and 50 px up, then enters 23.
     */
    public void startThrown() {
        setState((byte) 22);
    }

    public void resetToIdle() {
        setState((byte) 0);
    }

    /**
     * Sets moveDir from the current flip before entering 21; entering 21 then re-faces from the
     * partner and snaps beside it.
     */
    public void startGrabbed() {

        if (isFacingLeft()) {
            setDirection((byte) 2);
        } else {
            setDirection((byte) 3);
        }
        setState((byte) 21);
    }

    public void setTarget(Actor partner) {
        this.partner = partner;
    }

    /**
     * Runs each tick in state 50; drawSprite hides every fourth frame while deathTimer is
     * positive, which makes the fighter flicker until FLASH_TIME marks it dead and adds reward to
     * the score.
     */
    public void updateFadeOut() {
        deathTimer++;
        if (deathTimer >= FLASH_TIME) {
            dead = true;
            game.addScore(reward);
            // A fighter spawned from a special object during a running countdown is also detached
            // from that object.
            if (fromSpecial && game.countdownValue > 0) {
                game.findSpecialObject().removeActor(this);
            }
        }
    }

    /**
     * Sequence 7 is the overlay that state 5 starts through setAnimation(7).
     */
    public boolean isJumpAttacking() {
        return sprite.sequence == 7;
    }

    /**
     * True in states 47 and 48 or while sequence 7 plays; tryAttackTarget tests our hit boxes only
     * in these cases.
     */
    public boolean isBusy() {
        if (state != 47 && state != 48 && sprite.sequence != 7) {
            return false;
        }
        return true;
    }

    /**
     * Returns the first kind among attackKinds that has boxes in the current frame, or -1. A frame
     * with only kind-2 boxes returns 2, so tryAttackTarget applies attackStates[1], state 9.
     */
    public int findAttackSlot() {
        for (int index = 0; index < attackKinds.length; index++) {
            if (sprite.getHitBoxCount(attackKinds[index]) > 0) {
                return attackKinds[index];
            }
        }
        return -1;
    }

    /**
     * Outlines the first kind-1 box in colour 0xffff, converting world to screen coordinates by
     * subtracting the view offset.
     */
    public void drawHitBox(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        hitBoxCount = sprite.getHitBoxCount(1);
        if (hitBoxCount != 0) {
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

    /**
     * Ignored once energy is already 0; this stops the chained setState calls below from charging
     * the same hit twice.
     */
    public void applyDamage(byte damageType, int damage) {
        if (energy == 0) {
            return;
        }

        // cardTimer counts down in update, and the card is hidden when it reaches 0, 20 ticks
        // later.
        cardTimer = 20;
        // Allies, and enemies fighting someone other than the hero, lose the extra damage but
        // still take the base amount of their hit type.
        if (ally) {
            damage = 0;
            game.showAllyCard(this);
        } else {
            if (partner != hero) {
                damage = 0;
            }
            game.showEnemyCard(this);
        }

        // Energy loss is a base per type plus the extra damage: type 9 with damage 4 takes 7, type
        // 99 with damage 4 takes 14. Type 49 sets energy to -20, which the check below clamps to
        // 0.
        switch (damageType) {
            case 8:
                energy -= 2 + damage;
                break;
            case 9:
                energy -= 3 + damage;
                break;
            case 20:
                energy -= 3 + damage;
                break;
            case 49:
                energy = -20;
                break;
            case 98:
                energy -= 5 + damage;
                break;
            case 99:
                energy -= 10 + damage;
                break;
            case 100:
                energy -= 8 + damage;
                break;
            default:
                break;
        }

        // Reaching zero from a plain hit (types 8, 9, 20) turns the reaction into launch state 98.
        // Entering 98 calls applyDamage again, which returns at once because energy is already 0.
        if (energy <= 0) {
            energy = 0;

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

        // Extra screen shake while the hero is in state 48.
        if (hero.getState() == 48) {
            MainCanvas.startShake(2);
        }
    }

    /**
     * One time in four the attack is dropped and the fighter returns to idle; otherwise one of
     * attackAnims is played as an overlay.
     */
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

    /**
     * Stores the movement direction only; updateWalk shows the codes: 0 moves toward -y, 1 toward
     * +y, 2 toward -x, 3 toward +x.
     */
    public void setDirection(byte dir) {

        if (moveDir != dir) {
            moveDir = dir;
        }


    }

    /**
     * Entry action of mode 2. When the partner is in state 16, it approaches only horizontally
     * along its own row and stops within 36 px. Otherwise it picks a horizontal target when more
     * than 36 px away, a vertical one when closer but more than 7 px off, and does nothing when
     * already close and aligned.
     */
    public void decideChase() {
        updateDistancesToTarget();
        if (partner.state == 16) {
            if (distanceToTarget <= 36) {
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
        if (distanceToTarget > 36) {
            pickChaseTarget();
        } else if (verticalGap > 7) {
            chaseTarget();
        }
    }

    /**
     * Aims at a point within 36 px of the partner's x, clamped to minX..maxX, on its own row. For
     * example, with the partner at 200 and jitter -20 the target is 180, and moveDir becomes 3 if
     * groundX is below 180.
     */
    public void pickChaseTarget() {
        jitterX = MainCanvas.randomInt(-36, 36);
        targetX = partner.groundX + jitterX;
        targetX = targetX < minX ? minX : targetX;
        targetX = targetX > maxX ? maxX : targetX;
        targetY = groundY;
        if (groundX < targetX) {
            setDirection((byte) 3);
        } else {
            setDirection((byte) 2);
        }
        // If either end of the foot at the target lands on an empty tile (-1), and the fighter is
        // not standing on a TILE_EDGE tile, it moves vertically toward the partner's row, within 7
        // px, instead.
        if ((TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1)
            || (TileMap.tileValueAt(targetY / TileMap.tileHeight, (targetX + groundWidth) / TileMap.tileWidth) == -1)) {
            if ((TileMap.tileValueAt(groundY / TileMap.tileHeight, groundX / TileMap.tileWidth) != TILE_EDGE)
                    && (TileMap.tileValueAt(groundY / TileMap.tileHeight, (groundX + groundWidth) / TileMap.tileWidth) != TILE_EDGE)
            ) {
                jitterY = MainCanvas.randomInt(-7, 7);
                targetX = groundX;
                targetY = partner.groundY + jitterY;
                targetY = targetY < minY ? minY : targetY;
                targetY = targetY > maxY ? maxY : targetY;
                if (groundY < targetY) {
                    setDirection((byte) 1);
                } else {
                    setDirection((byte) 0);
                }
            }
        }
        setState((byte) 1);
    }

    /**
     * Reverse of pickChaseTarget: it moves vertically first and falls back to a horizontal target
     * when the destination tile is empty. Standing on a TILE_EDGE tile cancels the chase back to
     * idle.
     */
    public void chaseTarget() {

        if ((TileMap.tileValueAt(groundY / TileMap.tileHeight, groundX / TileMap.tileWidth) == TILE_EDGE)
            || (TileMap.tileValueAt(groundY / TileMap.tileHeight, (groundX + groundWidth) / TileMap.tileWidth) == TILE_EDGE)) {
            setState((byte) 0);
            return;
        }

        jitterY = MainCanvas.randomInt(-7, 7);
        targetX = groundX;
        targetY = partner.groundY + jitterY;
        targetY = targetY < minY ? minY : targetY;
        targetY = targetY > maxY ? maxY : targetY;
        if (groundY < targetY) {
            setDirection((byte) 1);
        } else {
            setDirection((byte) 0);
        }
        if (TileMap.tileValueAt(targetY / TileMap.tileHeight, targetX / TileMap.tileWidth) == -1) {
            jitterX = MainCanvas.randomInt(-36, 36);
            targetX = partner.groundX + jitterX;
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
    }

    /**
     * A blocked fighter counts as arrived, so the mode logic moves on instead of waiting on a
     * target it cannot reach.
     */
    public boolean isNearTarget() {
        if (stuck) {
            return true;
        }
        if ((MainCanvas.absoluteValue(groundX - targetX) <= 5) && (MainCanvas.absoluteValue(groundY - targetY) <= 4)) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the state is unchanged, so repeated calls do not re-run entry effects such
     * as damage.
     */
    public void setState(byte newState) {
        if (this.state != newState) {
            this.prevState = this.state;
            this.state = newState;
            // The sequence number equals the state number, except for 47 (chooseAttackAnim sets
            // it), state 5 while an action overlay is playing, and states 98 and above, which
            // chain straight into 10.
            if (newState != 47 && (this.state != 5 || actionAnim <= 0) && this.state < 98) {
                sprite.setSequence(this.state);
            }
            switch (this.state) {
                case 0:
                    // Entering idle marks the fighter as arrived, clears any overlay and re-faces
                    // the partner.
                    stuck = true;
                    actionAnim = 0;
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
                    // Starts the jump-fall overlay and begins at the last JUMP_TABLE entry;
                    // updateJumpFall steps down from there.
                    setAnimation((byte) 7);
                    arcStep = Actor.JUMP_TABLE.length - 1;
                    return;
                case 6:
                    game.spawnEffect(0, groundX + groundWidth / 2, groundY);
                    return;
                case 8:
                    // Hit reactions 8, 9 and 20 charge the hero's damage and restart the stun
                    // counter. A hit taken from an airborne previous state turns into a fall
                    // (state 12) using arc kind 1.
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
                    // Knockback arc kind 1 starts two entries into the table, other kinds at the
                    // start; updateKnockback steps forward to the end and then falls.
                    if (arcKind == 1) {
                        arcStep = 2;
                        return;
                    }
                    arcStep = 0;
                    return;
                case 12:
                    actionAnim = 0;
                    // The fall replays the arc backwards from its last entry; updateFall
                    // decrements arcStep toward 0.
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
                    // Mirrors the partner's facing choice; moveBesideTarget then places the
                    // fighter 12 px to one side of the partner, depending on the flip just set.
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
                    // Charges damage at the type-98 rate and then breaks, so it reaches the shared
                    // tile refresh and arcStep reset after the switch.
                    applyDamage((byte) 98, hero.computeDamage());
                    break;
                case 47:
                    chooseAttackAnim();
                    return;
                case 48:
                    startSpecialAnim();
                    return;
                case 49:
                    // Type 49 drains energy to 0; updatePitFall then decides after 15 ticks
                    // between fading out and respawning at the probe point.
                    respawnTimer = 0;
                    applyDamage((byte) 49, 0);
                    return;
                case 50:
                    entryMode = 0;
                    deathTimer = 0;
                    // The sequence set above was 50; this replaces it with sequence 14.
                    sprite.setSequence(14);
                    return;
                case 98:
                    // The launch states 98, 99 and 100 differ only in damage type and arc kind (1,
                    // 0, 2). All three chain into 10, which drawSprite turns into 11 when its
                    // animation ends so updateKnockback can run the arc.
                    updateTile(0, 0);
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
            // Only states 4 and 23 break out of the switch to reach this shared tile refresh and
            // arc reset.
            updateTile(0, 0);
            arcStep = 0;
        }
    }

    /**
     * Skipped for fighters in another zone than TileMap.currentTeam, for hidden allies, and while
     * the camera moves and the fighter is still walking in from outside the bounds.
     */
    public void draw(Graphics graphics) {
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
        // A 3-px tall black bar under the feet plus a line one pixel wider on the left, drawn in
        // screen coordinates by subtracting the view offset.
        MainCanvas.resetClip(graphics);
        graphics.setColor(0);
        if (ally) {
            graphics.fillRect(groundX - TileMap.viewX, groundY - 1 - TileMap.viewY, groundWidth, 3);
            graphics.drawLine(groundX - 1 - TileMap.viewX, groundY - TileMap.viewY, groundX + groundWidth - TileMap.viewX, groundY - TileMap.viewY);
        } else {
            graphics.fillRect(groundX - TileMap.viewX, groundY - 1 - TileMap.viewY, groundWidth, 3);
            graphics.drawLine(groundX - 1 - TileMap.viewX, groundY - TileMap.viewY, groundX + groundWidth - TileMap.viewX, groundY - TileMap.viewY);
        }
    }

    public void setFacing(int look) {
        // Only direction 2 flips the sprite; every other value clears the flip.
        sprite.setFlipX(look == 2);
    }

    public boolean isFacingLeft() {
        // Returns the sprite's flip flag; callers treat true as moving toward -x, as in
        // drawSprite's 60-px slide and the forward special.
        return sprite.flipX;
    }

    /**
     * actionAnim is an overlay sequence; drawSprite clears it on its last frame, and overlay 7
     * hands back to sequence 5.
     */
    public void setAnimation(byte motion) {
        if (this.actionAnim != motion) {
            this.actionAnim = motion;
            sprite.setSequence(this.actionAnim);
        }
    }

    /**
     * The partner's row, offset 12 px: to its right when flipped, to its left otherwise. A partner
     * at (100, 80) and no flip gives (88, 80).
     */
    public void moveBesideTarget() {
        int targetY = partner.groundY;
        int targetX;
        if (sprite.flipX) {
            targetX = partner.groundX + 12;
        } else {
            targetX = partner.groundX - 12;
        }
        setPosition(targetX, targetY);
    }

    public void moveBesideActor(Actor other) {
        int otherY = other.groundY;
        int otherX;
        if (sprite.flipX) {
            otherX = other.groundX + 12;
        } else {
            otherX = other.groundX - 12;
        }
        setPosition(otherX, otherY);
    }

    /**
     * Besides drawing, this advances frames and applies the end-of-animation transitions, so it is
     * part of the state machine. States 49, and 50 right after 49, are not drawn.
     */
    public void drawSprite(Graphics graphics) {

        if (state == 49) {
            return;
        }
        if ((state == 50) && (prevState == 49)) {
            return;
        }

        // Flicker: during the respawn count and the fade-out, every fourth timer value skips
        // drawing.
        if (respawnTimer > 0) {
            respawnTimer--;
            if (respawnTimer % 4 == 0) {
                return;
            }
        }

        if (deathTimer > 0) {
            if (deathTimer % 4 == 0) {
                return;
            }
        }

        // The sprite is anchored at the horizontal centre and bottom of the body box.
        sprite.setPosX(bodyX + halfBodyWidth);
        sprite.setPosY(bodyY + bodyHeight);
        sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);

        switch (state) {
            case 2:
                // Frame 8 of the slam applies takeHeavyHit; on the last frame the fighter slides
                // 60 px toward its facing and lies down in state 14.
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
                    // At the end of the throw animation, the body jumps 60 px along moveDir and 50
                    // px up, and groundX is synced to the new bodyX.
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


        // Frames freeze during climb or hit pauses; climbing with moveDir 1 plays the climb
        // sequence backwards.
        if (!climbPaused && !hitPaused) {
            if ((state == 16) && (moveDir == 1)) {
                sprite.retreatFrame(MainCanvas.animationsPaused);
            } else {
                sprite.advanceFrame(MainCanvas.animationsPaused);
            }
        }

        // When an overlay finishes, overlay 7 falls back to sequence 5 and the overlay is cleared.
        if (actionAnim > 0 && sprite.isLastFrame()) {
            if (actionAnim == 7) {
                sprite.setSequence(5);
            }
            actionAnim = 0;
        }
    }

    /**
     * A flat 15-point hit that clamps energy at 0 without changing state; unlike applyDamage it
     * still runs when energy is already 0.
     */
    public void takeHeavyHit() {
        cardTimer = 20;
        if (ally) {
            game.showAllyCard(this);
        } else {
            if (partner != hero) {
            }
            game.showEnemyCard(this);
        }
        energy -= 15;
        if (energy <= 0) {
            energy = 0;
        }
        MainCanvas.startShake(3);
    }

    /**
     * Moves the body vertically, clamps it to minY..maxY-bodyHeight and reverses moveDir at either
     * end. For example, bodyY 14 with minY 12 and dy -4 clamps to 12, turns moveDir to 1, and then
     * runs checkClimbBottom.
     */
    public void climbBy(int dy) {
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

    /**
     * Tile handling for an upward step, called by moveBy when moveDir is 0; it reads the foot row
     * and the tiles under both ends of the foot.
     */
    public void collideUpward() {

        int tileY = groundY / TileMap.tileHeight;
        int leftX = groundX / TileMap.tileWidth;
        int rightX = (groundX + groundWidth) / TileMap.tileWidth;

        int wallLeft = TileMap.tileValueAt(tileY, leftX);
        int wallRight = TileMap.tileValueAt(tileY, rightX);

        // An alternate tile value of 70 or 92 within 6 px of the column edge snaps x to that
        // column and y to the bottom of the row (one pixel lower on a TILE_EDGE tile), then enters
        // state 16. With 16-px tiles, groundX 35 is 3 px into column 2 and snaps to 32.
        if (TileMap.getAltTileValue(tileY, leftX) == 70 || TileMap.getAltTileValue(tileY, leftX) == 92) {

            if (groundX % TileMap.tileWidth <= 6) {
                groundX = leftX * TileMap.tileWidth;
                if (wallLeft == TILE_EDGE) {
                    groundY = (tileY + 1) * TileMap.tileHeight + 1;
                } else {
                    groundY = (tileY + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }

        } else if (TileMap.getAltTileValue(tileY, rightX) == 70 || TileMap.getAltTileValue(tileY, rightX) == 92) {

            if ((groundX + groundWidth) % TileMap.tileWidth >= (TileMap.tileWidth - 6)) {
                groundX = rightX * TileMap.tileWidth;
                if (wallRight == TILE_EDGE) {
                    groundY = (tileY + 1) * TileMap.tileHeight + 1;
                } else {
                    groundY = (tileY + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }

        }

        // Both foot ends over empty tiles: push back down to the top of the next row and stop.
        if (wallLeft == -1 && wallRight == -1) {
            groundY = (tileY + 1) * TileMap.tileHeight;
            stuck = true;
            return;
        }

        // A hazard tile under only one foot end, with the fighter in its upper half, pushes the
        // fighter 4 px back down; 4 px matches the vertical walk step.
        if (wallLeft == -1) {
            if (isHazardTile(wallRight)) {
                groundY = groundY + 4;
                stuck = true;
                return;
            }
        } else if (isHazardTile(wallLeft)) {
            if (TileMap.tileValueAt(tileY, leftX + 1) != -1) {
                if (groundInTopLeftHalf(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    groundY = groundY + 4;
                    stuck = true;
                    return;
                }
            }
        }

        if (wallRight == -1) {
            if (isHazardTile(wallLeft)) {
                groundY = groundY + 4;
                stuck = true;
                return;
            }
        } else if (isHazardTile(wallRight)) {
            if (TileMap.tileValueAt(tileY, rightX - 1) != -1) {
                if (groundInTopRightHalf(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    groundY = groundY + 4;
                    stuck = true;
                    return;
                }
            }
        }
    }

    /**
     * States 1, 25 and 48 count as moving, which decides whether the edge walkers undo the step
     * and jump, or snap in place.
     */
    public boolean isMoving() {
        return state == 1 || state == 25 || state == 48;
    }


    /**
     * Handles tile edges after a step toward -x. dx is the negation of the step, so groundX += dx
     * undoes it: moveBy(-5, 0) moves groundX down by 5, and this method adds the 5 back.
     */
    public void walkLeftEdge(int move) {

        int dx = -move;
        int tileY = groundY / TileMap.tileHeight;
        int leftX = groundX / TileMap.tileWidth;
        int rightX = (groundX + groundWidth) / TileMap.tileWidth;

        int wallLeft = TileMap.tileValueAt(tileY, leftX);
        int wallRight = TileMap.tileValueAt(tileY, rightX);

        // A TILE_EDGE tile under either end of the foot disables all edge handling.
        if (wallLeft == TILE_EDGE || wallRight == TILE_EDGE) {
            return;
        }

        // In knockback (11) or fall (12), touching a hazard tile bounces the fighter: it is moved
        // out along the tile by its offset in the row, turned to moveDir 3, flipped, and an effect
        // is spawned.
        boolean jumpToWall = (state == 11 || state == 12);

        boolean hitBorder = false;

        if (wallLeft == -1) {
            if (isHazardTile(wallRight)) {
                hitBorder = true;
                if (jumpToWall) {
                    // With 16-px tiles, rightX 4 and groundY % 16 equal to 5, groundX becomes 64 +
                    // 16 - 5 = 75.
                    groundX = (rightX * TileMap.tileWidth) + TileMap.tileWidth - (groundY % TileMap.tileHeight);
                    bodyX = groundX;
                    moveDir = 3;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }

                if (isMoving()) {
                    // While walking, a non-empty tile two rows up undoes the step and starts a
                    // jump (state 4); otherwise the step is undone and the fighter is marked
                    // stuck.
                    if (TileMap.tileValueAt(tileY - 2, leftX) != -1) {
                        groundX += dx;
                        bodyX = groundX;
                        setState((byte) 4);
                        return;
                    }
                    groundX += dx;
                    bodyX = groundX;
                    stuck = true;
                    return;
                }
            }

        } else if (isHazardTile(wallLeft) && groundInTopLeftHalf(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
            if (jumpToWall) {
                groundX = (leftX * TileMap.tileWidth) + TileMap.tileWidth - (groundY % TileMap.tileHeight);
                bodyX = groundX;
                moveDir = 3;
                sprite.toggleFlipX();
                game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                return;
            }

            hitBorder = true;

            if (isMoving()) {
                if (TileMap.tileValueAt(tileY - 2, leftX) != -1) {
                    groundX += dx;
                    bodyX = groundX;
                    setState((byte) 4);
                    return;
                }
                groundX += dx;
                bodyX = groundX;
                stuck = true;
                return;
            }
        }

        // The position may have moved a row, so look at the tiles again
        if (hitBorder) {
            tileY = groundY / TileMap.tileHeight;
            wallLeft = TileMap.tileValueAt(tileY, leftX);
            wallRight = TileMap.tileValueAt(tileY, rightX);
        }

        // Leaving the ground: with both ends over empty or hazard tiles, the moving branch hops
        // into state 4. Otherwise the fighter is snapped onto the tile with snapTo and lifted a
        // row when a border was hit, or aligned with adjustToTarget.
        if (wallLeft == -1 || isHazardTile(wallLeft)) {

            if (wallRight == -1) {
                if (isMoving()) {
                    if (hitBorder) {
                        updateTile(groundWidth + dx, -dx);
                        tileType -= 1;
                        adjustToTarget(groundWidth, -dx);
                        groundY -= TileMap.tileHeight;
                    }
                    groundX += dx;
                    bodyX = groundX;
                    setState((byte) 4);
                } else {
                    if (hitBorder) {
                        snapTo(groundWidth, -dx, tileAt(groundWidth, -dx) - 1);
                        groundY -= TileMap.tileHeight;
                    } else {
                        adjustToTarget(groundWidth, 0);
                    }
                }
                return;
            }

            // Over a slope tile, staying in its upper half keeps the fighter there; lower down it
            // either hops (when moving) or is aligned to the slope.
            if (isSlopeTile(wallRight)) {
                if (groundInTopRightHalf(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    groundX += dx;
                    bodyX = groundX;
                    setState((byte) 4);
                } else {
                    adjustToTarget(groundWidth, 0);
                }
                return;
            }
        }
    }

    /**
     * Mirror of walkLeftEdge for steps toward +x; groundX -= move undoes the step, for example
     * moveBy(5, 0) followed by subtracting 5.
     */
    public void walkRightEdge(int move) {
        int tileY = groundY / TileMap.tileHeight;
        int leftX = groundX / TileMap.tileWidth;
        int rightX = (groundX + groundWidth) / TileMap.tileWidth;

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
                    // Bounce off a hazard tile toward -x: x is taken from the row offset minus the
                    // foot width, and moveDir turns to 2.
                    groundX = (leftX * TileMap.tileWidth) + (groundY % TileMap.tileHeight) - groundWidth;
                    bodyX = groundX;
                    moveDir = 2;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }

                if (isMoving()) {
                    if (TileMap.tileValueAt(tileY - 2, rightX) != -1) {
                        groundX -= move;
                        bodyX = groundX;
                        setState((byte) 4);
                        return;
                    }
                    groundX -= move;
                    bodyX = groundX;
                    stuck = true;
                    return;
                }
            }

        } else if (isHazardTile(wallRight) && groundInTopRightHalf(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
            if (jumpToWall) {
                groundX = (rightX * TileMap.tileWidth) + (groundY % TileMap.tileHeight) - groundWidth;
                bodyX = groundX;
                moveDir = 2;
                sprite.toggleFlipX();
                game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                return;
            }

            hitBorder = true;

            if (isMoving()) {
                if (TileMap.tileValueAt(tileY - 2, rightX) != -1) {
                    groundX -= move;
                    bodyX = groundX;
                    setState((byte) 4);
                    return;
                }
                groundX -= move;
                bodyX = groundX;
                stuck = true;
                return;
            }
        }

        // The position may have moved a row, so look at the tiles again
        if (hitBorder) {
            tileY = groundY / TileMap.tileHeight;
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
                        groundY -= TileMap.tileHeight;
                    }
                    groundX -= move;
                    bodyX = groundX;
                    setState((byte) 4);
                } else {
                    if (hitBorder) {
                        snapTo(0, -move, tileAt(0, -move) - 1);
                        groundY -= TileMap.tileHeight;
                    } else {
                        adjustToTarget(0, 0);
                    }
                }
                return;
            }

            if (isSlopeTile(wallLeft)) {
                if (groundInTopLeftHalf(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    groundX -= move;
                    bodyX = groundX;
                    setState((byte) 4);
                } else {
                    adjustToTarget(0, 0);
                }
            }
        }
    }

    /**
     * Asks the game for a target when there is none, copying the hero's flip if none is found. In
     * states 0 and 1 it faces the partner: unflipped when the partner is at a larger x.
     */
    public void acquireTarget() {
        if (partner == null) {
            partner = game.pickTarget(ally);
            if (partner == null) {
                setFlip(hero.isFlipped());
                return;
            }
        }
        if (state == 0 || state == 1) {
            if (groundX < partner.groundX) {
                setFlip(false);
            } else {
                setFlip(true);
            }
        }
    }

    /**
     * Raw gap between body tops; moveBy uses this cheaper form after each step.
     */
    public void updateDistances() {
        if (partner == null) {
            return;
        }
        distanceToTarget = MainCanvas.absoluteValue(partner.groundX - groundX);
        verticalGap = MainCanvas.absoluteValue(partner.bodyY - bodyY);
    }


    /**
     * Vertical gap uses probeY instead of groundY for whichever side is airborne, and is 0 when
     * either side is stunned. With the partner airborne at probeY 100 and us grounded at 112, the
     * gap is 12, so isFarVertically is true.
     */
    public void updateDistancesToTarget() {
        if (partner == null) {
            return;
        }
        distanceToTarget = MainCanvas.absoluteValue(partner.groundX - groundX);
        if (partner.isStunned() || isStunned()) {
            verticalGap = 0;
        } else {
            verticalGap = MainCanvas.absoluteValue(
                    (partner.isAirborne() ? partner.probeY : partner.groundY)
                            - (isAirborne() ? probeY : groundY)
            );
        }
    }

    /**
     * Same measure against the hero, so interactWithPlayer works even when partner is another
     * actor.
     */
    public void updateDistancesToPlayer() {
        distanceToTarget = MainCanvas.absoluteValue(hero.groundX - groundX);
        if (hero.isStunned() || isStunned()) {
            verticalGap = 0;
        } else {
            verticalGap = MainCanvas.absoluteValue(
                    (hero.isAirborne() ? hero.probeY : hero.groundY)
                            - (isAirborne() ? probeY : groundY)
            );
        }
    }

    /**
     * Fires only at a distance of 67 to 71 px (72 minus 5, up to 72 exclusive) with at most 7 px
     * of vertical gap, and then only with pounceChance. A distance of 70 rolls; 72 never does.
     */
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

    /**
     * Walks 36 to 72 px away from the partner on its own row. For example, groundX 150 with the
     * partner at 100 targets 186 to 222 with moveDir 3. Only the minX clamp is applied here;
     * moveBy enforces maxX while walking.
     */
    public void startRetreat() {
        if (groundX > partner.groundX) {
            jitterX = MainCanvas.randomInt(36, 72);
            setDirection((byte) 3);
        } else {
            jitterX = MainCanvas.randomInt(-72, -36);
            setDirection((byte) 2);
        }
        targetY = groundY;
        targetX = groundX + jitterX;
        targetX = targetX < minX ? minX : targetX;
        setState((byte) 1);
    }

    public boolean isClose() {
        // Same 36-px and 7-px thresholds that decideChase uses to stop approaching.
        if (distanceToTarget <= 36 && verticalGap <= 7) {
            return true;
        }
        return false;
    }

    public boolean isFar() {
        return distanceToTarget > 36;
    }


    public boolean targetIsRight() {
        return partner.groundX > groundX;
    }

    public boolean isFarVertically() {
        return verticalGap > 7;
    }

    public boolean targetIsBelow() {
        return partner.groundY > groundY;
    }

    /**
     * Order matters: step, entry handling, horizontal clamp (which returns early as stuck),
     * vertical clamp, side collision, distance refresh, direction-specific tile checks, and
     * finally commitBounds, which is skipped if a tile check just switched to state 5 or 16.
     */
    public void moveBy(int dx, int dy) {
        groundX += dx;
        groundY += dy;

        // Entering from outside the arena: stop once fully inside its bounds
        if (entryMode == 2 || entryMode == 3) {
            commitBounds();
            if (MainCanvas.isRectInside(
                    bodyX,
                    bodyY,
                    bodyWidth,
                    bodyHeight,
                    minX,
                    minY,
                    maxX - minX + bodyWidth,
                    maxY - minY
            )) {
                entryMode = 0;
                setState((byte) 0);
            }
            return;
        }

        if (groundX < minX) {
            groundX = minX;
            stuck = true;
            return;
        } else if (groundX > maxX) {
            groundX = maxX;
            stuck = true;
            return;
        }

        groundY = groundY < minY ? minY : groundY;
        groundY = groundY > maxY ? maxY : groundY;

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

    /**
     * Enemies start with the hero as partner; allies start on the hero's position with no partner.
     * Stats are computed only after level is final, because every compute method reads it.
     */
    public GirlSprite(int x, int y, int entry, boolean isAlly, boolean isElite) {
        elite = isElite;
        gotoCount = 66;
        typeIndex = 1;
        hero = game.player;
        ally = isAlly;
        if (!ally) {
            partner = hero;
        }

        entryMode = entry;

        groundWidth = 24;
        footBoxHeight = MainCanvas.fontHeight();

        bodyWidth = groundWidth;
        bodyHeight = 65;

        halfBodyWidth = bodyWidth >> 1;

        stunDuration = 20;
        lyingDuration = 5;

        comboWindow = 6;

        if (ally) {
            x = hero.groundX;
            y = hero.groundY;
        }

        setPosition(x, y);

        if (ally) {
            level = 3;
        } else {
            level = BattleScene.sceneIndex;
            if (MainCanvas.chance(30)) {
                level++;
            } else if (MainCanvas.chance(30)) {
                level--;
            }
            level = level < 0 ? 0 : level;
            level = level > 4 ? 4 : level;
        }
        if (isElite) {
            level = 4;
        }

        idleLimit = computeIdleLimit();
        attackChance = computeAttackChance();
        specialChance = computeSpecialChance();
        pounceChance = computePounceChance();

        maxEnergy = computeMaxEnergy();
        reward = computeReward();
        energy = maxEnergy;

        // The sheet and frames are loaded on first use and then shared by every instance.
        if (girlSheet == null) {
            girlSheet = ResourceLoader.load("/girl_low.ct");
        }
        if (frames == null) {
            frames = ResourceLoader.loadImages(girlSheet, "/girl_low.pkg");
        }

        // The ally frame set is built once: a copy of frames with the listed slots replaced from
        // the second package.
        if (ally && hzIndices == null) {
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
            if (ally) {
                sprite = new AnimatedSprite(girlSheet, hzFrames);
            } else {
                sprite = new AnimatedSprite(girlSheet, frames);
            }
        }

        // Registers with the tile map and keeps the returned zone index, which draw compares with
        // TileMap.currentTeam.
        zoneIndex = tileMap.register(this);
    }

    /**
     * Prepares the fighter for play: a TILE_EDGE tile just below the foot nudges it down one
     * pixel, then the target, direction, dead flag and tile type are reset.
     */
    public void reset() {

        if (TileMap.tileValueAt(groundY / TileMap.tileHeight + 1, groundX / TileMap.tileWidth) == TILE_EDGE) {
            groundY++;
        }
        setState((byte) 0);
        acquireTarget();
        setDirection((byte) 0);
        dead = false;
        tileType = -1;
        if (!ally) {
            if (entryMode == 0) {
                // An enemy that is not grounded and is within 48 px of a side bound is moved just
                // outside that bound and walks in with entryMode 2 or 3; otherwise it waits in
                // idle.
                if (grounded) {
                    setState((byte) 0);
                } else {
                    if (MainCanvas.absoluteValue(groundX - minX) < 48) {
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
                }
                acquireTarget();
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
        specialIndex = 0;
    }

    /**
     * Moves the fighter during the two special sequences. The forward special slides 6 px per tick
     * toward its facing until its animation ends or it reaches the target. The backward special
     * slides 5 px per tick the other way.
     */
    public void updateAnimCycle() {

        if (hitPaused) {
            return;
        }

        if (sprite.sequence == specialAnims[0]) {
            if (isFacingLeft()) {
                moveBy(-6, 0);
            } else {
                moveBy(6, 0);
            }
            if (sprite.isLastFrame() || isNearTarget()) {
                setMode((byte) 1);
            }


        } else if (sprite.sequence == specialAnims[1]) {

            if (isFacingLeft()) {
                moveBy(5, 0);
            } else {
                moveBy(-5, 0);
            }
            // The decision comes on the sixth tick, counting from 0: a 50% chance to attack (47),
            // otherwise 30% of the rest (15% overall) to jump (state 3), else idle.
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

    /**
     * Returns true when it commits to an action. In the strike band it jumps (state 3) away from
     * its flip; when close and aligned it uses the forward special with specialChance, or a normal
     * attack. Both switch to decision mode 4.
     */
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
            if (MainCanvas.chance(specialChance)) {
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

    /**
     * updateAi ends the pause when hitPauseTicks reads 2, so the fighter stays frozen for three
     * updateAi calls (ticks 0, 1 and 2).
     */
    public void startHitPause() {
        hitPauseTicks = 0;
        hitPaused = true;
    }

    public boolean isVeryFarVertically() {
        return verticalGap > 10;
    }

    /**
     * Push and crush checks by the game come first; allies stop there. A hero in revive phase 2
     * launches the enemy at once.
     */
    public void interactWithPlayer() {
        if (!game.tryPush(this)) {
            if (!game.tryCrush(this)) {
                if (ally) {
                    return;
                }

                if (hero.revivePhase == 2) {
                    linkPartner(hero);
                    faceOpponent(hero);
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

                // Grab: a stunned enemy within 36 px of a walking hero is attached to the hero and
                // held in state 21.
                if (!isFar() && hero.isWalking() && isStunned()) {
                    linkPartner(hero);
                    hero.attachTo(this);
                    startHeld();
                    return;
                }

                if (!hero.isActing()) {
                    return;
                }

                // Hit test: the hero's active attack box is loaded into hitbox and checked against
                // our kind-0 box. On contact the fighter either dodges with the backward special
                // (specialChance, only when not airborne) or takes HIT_REACTIONS for that slot;
                // both sides enter hit pause.
                choiceIndex = hero.findAttackSlot();
                if (choiceIndex == -1) {
                    return;
                }

                hero.loadHitBoxes(choiceIndex, 0, hitbox);
                if (sprite.collides(0, hitbox[0], hitbox[1], hitbox[2], hitbox[3])) {
                    linkPartner(hero);
                    faceOpponent(hero);
                    if (MainCanvas.chance(specialChance) && !isAirborneState(state)) {
                        specialTicks = 0;
                        specialIndex = 1;
                        setState((byte) 48);
                    } else {
                        setState(HIT_REACTIONS[choiceIndex - 1]);
                    }
                    startHitPause();
                    hero.startHitPause();
                    setMode((byte) 0);
                    game.spawnSprite(HIT_REACTIONS[choiceIndex - 1], sprite.getCenterX(), sprite.getCenterY());
                    return;
                }
                return;
            }
        }
    }

    /**
     * Checks our attack boxes against the partner only while an attack animation plays. It skips a
     * hero who is reviving or invincible, and partners with no kind-0 box. A kind-3 hit sets the
     * partner to 98, which launches it.
     */
    public void tryAttackTarget() {
        if (hitPaused) {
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
            startHitPause();
            partner.startHitPause();
            partner.setState(attackStates[attackIndex - 1]);
            game.spawnSprite(attackStates[attackIndex - 1], sprite.getCenterX(), sprite.getCenterY());
            return;
        }
    }

    /**
     * While paused, only the pause counter runs. Otherwise interactions come before target
     * acquisition so that a hit taken this tick overrides any decision.
     */
    public void updateAi() {
        if (hitPaused) {
            if (hitPauseTicks == 2) {
                endHitPause();
            }
            hitPauseTicks++;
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

    /**
     * The AI runs even during camera moves; timers and state handlers do not, and neither does
     * anything during a hit pause.
     */
    public void update() {
        updateAi();

        if (game.cameraMoving) {
            return;
        }

        if (hitPaused) {
            return;
        }

        // Outside attack states, comboTimer counts up to comboWindow (6) and then comboStep
        // resets, ending the combo.
        if (state != 47 && state != 48) {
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

        // States 5 and 12 are checked after the switch, so a fall started by a walk step this tick
        // gets its first arc step in the same tick.
        if (state == 5) {
            updateJumpFall();
        }

        if (state == 12) {
            updateFall();
        }
    }

    /**
     * Fading fighters and those with no energy make no decisions.
     */
    public void tickBehavior() {
        if (state == 50) {
            return;
        }
        if (energy <= 0) {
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

    /**
     * Runs the entry action for modes 1 to 3, then records the mode; modes 0 and 4 have no entry
     * action.
     */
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

    /**
     * Mode 0: once fighting is enabled (or allies are hidden), the fighter has finished walking
     * in, stands idle and has a target, it switches to waiting.
     */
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

        // A partner in pit state 49 or out of energy is dropped, and the fighter goes back to mode
        // 0 to find another.
        if (partner.state == 49 || partner.energy <= 0) {
            partner = null;
            setState((byte) 0);
            setMode((byte) 0);
            return;
        }

        // With a table patience of 20 at level 2, idleLimit is 18 and the chase starts on the 18th
        // tick.
        stepCounter++;
        if (stepCounter >= idleLimit) {
            setMode((byte) 2);
        }
    }

    public void chaseOrAttack() {
        if (partner == null) {
            return;
        }

        if (partner.state == 49 || partner.energy <= 0) {
            // An airborne fighter keeps the defeated target until it lands, so it is not reset to
            // idle mid-arc.
            if (isAirborne()) {
                return;
            }
            partner = null;
            setState((byte) 0);
            setMode((byte) 0);
            return;
        }

        // New decisions are made only while idle or walking.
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

        if (partner.state == 49 || partner.energy <= 0) {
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

    /**
     * Mode 4 runs after an action: it waits for the overlay and the state to settle. It then rolls
     * attackChance to try engaging (a failed try leaves mode 4 to roll again next tick), or
     * otherwise picks waiting or retreating with equal chance.
     */
    public void idleDecide() {

        if (partner == null) {
            return;
        }

        if (actionAnim != 0 || state != 0) {
            return;
        }

        if (partner.state == 49 || partner.energy <= 0) {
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

    public void startSlammed() {
        setState((byte) 2);
    }

    /**
     * After lyingDuration (5) ticks on the ground, a fighter with no energy fades out; otherwise
     * it gets up (15), which drawSprite returns to idle when the animation ends.
     */
    public void updateLying() {
        lyingTicks++;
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
        // Exact match on stunDuration (20); state 20 entry resets stunTicks to 0 so the count
        // starts over with each hit.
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
        // After 15 ticks a fighter with energy left reappears at probeX/probeY and returns to
        // idle; otherwise it fades out.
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

    public void tickIdle() {
    }

    public void onIdle(){}

    public void updateClimb() {
        if (climbPaused) {
            return;
        }
        // Climbs 4 px per tick up (0) or down (1); any other direction holds still.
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
        // Walk speed is 4 px per tick vertically and 5 px horizontally.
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


        // Rises by the current arc entry with ARC_SPEEDS horizontal speed along moveDir; for
        // directions other than 2 or 3 the arc still advances without moving. Past the last entry
        // it switches to falling.
        switch (moveDir) {
            case 2:
                moveWithCollision(-Actor.ARC_SPEEDS[arcKind], -Actor.ARC_TABLE[arcKind][arcStep]);
                break;
            case 3:
                moveWithCollision(Actor.ARC_SPEEDS[arcKind], -Actor.ARC_TABLE[arcKind][arcStep]);
                break;
            default:
                break;
        }


        arcStep ++;
        if (arcStep >= ARC_TABLE[arcKind].length) {
            setState((byte) 12);
        }
    }

    public void updateFall() {

        switch (moveDir) {
            case 2:
                moveWithCollision(-Actor.ARC_SPEEDS[arcKind], Actor.ARC_TABLE[arcKind][arcStep]);
                break;
            case 3:
                moveWithCollision(Actor.ARC_SPEEDS[arcKind], Actor.ARC_TABLE[arcKind][arcStep]);
                break;
            default:
                break;
        }

        // A landing can end the fall inside moveWithCollision; no further stepping happens once
        // the fighter lies in state 14.
        if (state == 14) {
            return;
        }

        // Stops at entry 0, so a long fall keeps reusing the first arc value until it lands.
        if (arcStep > 0) {
            arcStep--;
        }
    }

    /**
     * Tile handling for a downward step. A 70 or 92 alternate tile near the column edge snaps the
     * fighter to the top of the row, takes tileType from the tile found by findTileBelow (unless
     * it is TILE_EDGE), and enters state 16.
     */
    public void collideDownward() {
        int tileY = groundY / TileMap.tileHeight;
        int leftX = groundX / TileMap.tileWidth;
        int rightX = (groundX + groundWidth) / TileMap.tileWidth;

        int wallLeft = TileMap.tileValueAt(tileY, leftX);
        int wallRight = TileMap.tileValueAt(tileY, rightX);

        if (TileMap.getAltTileValue(tileY, leftX) == 70 || TileMap.getAltTileValue(tileY, leftX) == 92) {

            if (groundX % TileMap.tileWidth <= 6) {
                groundX = leftX * TileMap.tileWidth;
                groundY = tileY * TileMap.tileHeight;
                commitBounds();

                int realTile = findTileBelow(0, -4);
                if (realTile != TILE_EDGE) {
                    tileType = realTile;
                }
                setState((byte) 16);
                return;
            }

        } else if (TileMap.getAltTileValue(tileY, rightX) == 70 || TileMap.getAltTileValue(tileY, rightX) == 92) {

            if ((groundX + groundWidth) % TileMap.tileWidth >= (TileMap.tileWidth - 6)) {
                groundX = rightX * TileMap.tileWidth;
                groundY = tileY * TileMap.tileHeight;
                commitBounds();

                int realTile = findTileBelow(0, -4);
                if (realTile != TILE_EDGE) {
                    tileType = realTile;
                }
                setState((byte) 16);
                return;
            }
        }

        // A TILE_EDGE tile blocks the 4-px downward step, so it is undone.
        if (wallLeft == TILE_EDGE || wallRight == TILE_EDGE) {
            groundY -= 4;
            return;
        }

        // Nothing under either end: it starts falling (state 5), and the tile type and ground row
        // move back one row.
        if (wallLeft == -1 && wallRight == -1) {
            setState((byte) 5);
            updateTile(0, -4);
            tileType -= 1;
            adjustToTarget(0, -4);
            groundY -= TileMap.tileHeight;
            return;
        }

        // Partial overhang: when the tile beside this foot end is empty or a hazard and the foot
        // is not in the top half of a slope, it falls from that edge. The right side adds
        // groundWidth to measure from the other end.
        if (isSlopeTile(wallLeft) || wallLeft == -1) {
            int rightTile = TileMap.tileValueAt(tileY, leftX + 1);
            if ((rightTile == -1 || isHazardTile(rightTile))
                    && !groundInTopLeftHalf(leftX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(0, -4);
                adjustToTarget(0, 0);
            }
        }

        if (isSlopeTile(wallRight) || wallRight == -1) {
            int leftTile = TileMap.tileValueAt(tileY, rightX - 1);
            if ((leftTile == -1 || isHazardTile(leftTile))
                    && !groundInTopRightHalf(rightX * TileMap.tileWidth, tileY * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(groundWidth, -4);
                adjustToTarget(groundWidth, 0);
            }
        }
    }

    /**
     * Straight-down landing for moveDir 1. Body bottom on a TILE_EDGE tile snaps the body to the
     * row top and lands in state 6. Otherwise it lands only once the body's left column and foot
     * row match the ground tile, and not at all while tileType is -1.
     */
    public void checkLandingDown() {

        int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
        int leftCol = bodyX / TileMap.tileWidth;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;

        int tileNewY = groundY / TileMap.tileHeight;
        int tileNewX = groundX / TileMap.tileWidth;

        int leftTile = TileMap.tileValueAt(footRow, leftCol);
        int rightTile = TileMap.tileValueAt(footRow, rightCol);

        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            bodyY = footRow * TileMap.tileHeight - bodyHeight;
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

    /**
     * Landing check while moving toward -x, only during a jump fall (5, landing to 6) or a
     * knockback fall (12, landing to 13).
     */
    public void checkLandingLeft() {

        if (state != 5 && state != 12) {
            return;
        }

        int landingState = state == 12 ? 13 : 6;

        int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
        int leftCol = bodyX / TileMap.tileWidth;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;

        int tileNewY = groundY / TileMap.tileHeight;
        int tileNewX = groundX / TileMap.tileWidth;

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

        if (leftCol == tileNewX && footRow == tileNewY) {
            commitBounds();
            setState((byte) landingState);
            return;
        }

        // A foot tile equal to tileType lands with pixelOffsetY added. Slope tiles are numbered 20
        // above their base, so leftTile 23 with tileType 3 lands if the body is in the tile's
        // upper-left half.
        if (leftTile == tileType) {
            bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
            rollbackBounds();
            setState((byte) landingState);
            return;
        } else if (isSlopeTile(leftTile)) {
            int slopeId = leftTile - 20;
            if (slopeId == tileType && bodyInTopLeftHalf(leftCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
                rollbackBounds();
                setState((byte) landingState);
            }
        }
    }

    /**
     * Mirror of checkLandingLeft using the right edge of the body and of the foot.
     */
    public void checkLandingRight() {

        if (state != 5 && state != 12) {
            return;
        }

        int landingState = state == 12 ? 13 : 6;

        int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;
        int leftCol = bodyX / TileMap.tileWidth;

        int tileNewY = groundY / TileMap.tileHeight;
        int tileNewX = (groundX + groundWidth) / TileMap.tileWidth;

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

        if (rightCol == tileNewX && footRow == tileNewY) {
            commitBounds();
            setState((byte) landingState);
            return;
        }

        if (rightTile == tileType) {
            bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
            rollbackBounds();
            setState((byte) landingState);
            return;
        } else if (isSlopeTile(rightTile)) {
            int slopeId = rightTile - 20;
            if (slopeId == tileType && bodyInTopRightHalf(rightCol * TileMap.tileWidth, footRow * TileMap.tileHeight)) {
                bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
                rollbackBounds();
                setState((byte) landingState);
            }
        }
    }

    /**
     * Arc movement: ground and body x are each clamped to minX..maxX. The direction-specific
     * walker and landing checks follow, then a pit test: a body bottom below maxY starts pit state
     * 49.
     */
    public void moveWithCollision(int dx, int dy) {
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

        if (bodyY + bodyHeight > maxY) {
            setState((byte) 49);
        }
        // A downward side collision re-aligns the body x with the ground x.
        if (tileMap.checkSideCollisionDown(this)) {
            bodyX = groundX;
        }
    }

    /**
     * Jump rise, 5 px per tick sideways with height from JUMP_TABLE. When arcStep runs past the
     * table it starts the fall (5), which restarts from the last entry; an idle state after the
     * step stops the rise.
     */
    public void updateJumpRise() {

        switch (moveDir) {
            case 2:
                moveWithCollision(-5, -Actor.JUMP_TABLE[arcStep]);
                break;
            case 3:
                moveWithCollision(5, -Actor.JUMP_TABLE[arcStep]);
                break;
            default:
                break;
        }

        if (state == 0) {
            return;
        }

        arcStep++;
        if (arcStep == Actor.JUMP_TABLE.length) {
            setState((byte) 5);
        }
    }

    /**
     * Jump fall replays JUMP_TABLE in reverse, straight down for moveDir 1, and holds at entry 0
     * until a landing check changes state.
     */
    public void updateJumpFall() {

        switch (moveDir) {
            case 1:
                moveWithCollision(0, Actor.JUMP_TABLE[arcStep]);
                break;
            case 2:
                moveWithCollision(-5, Actor.JUMP_TABLE[arcStep]);
                break;
            case 3:
                moveWithCollision(5, Actor.JUMP_TABLE[arcStep]);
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


    /**
     * Flips when standing at a larger x than the target and sets moveDir to 3 when flipped, 2
     * otherwise. A knockback run by updateKnockback therefore carries the fighter away from the
     * attacker.
     */
    public void faceOpponent(Entity target) {

        sprite.setFlipX(groundX > target.groundX);
        setDirection(sprite.flipX ? (byte) 3 : (byte) 2);

    }

    /**
     * Same facing rule applied to the other actor: the hero is turned with setMoveDir, other
     * actors with setDirection.
     */
    public void faceOther(Actor other) {
        other.sprite.setFlipX(other.groundX > groundX);
        if (other == hero) {
            other.setMoveDir(other.sprite.flipX ? (byte) 3 : (byte) 2);
        } else {
            other.setDirection(other.sprite.flipX ? (byte) 3 : (byte) 2);
        }
    }

    public void setMoveDir(byte dir) {
        if (moveDir != dir) {
            moveDir = dir;
        }
    }
}
