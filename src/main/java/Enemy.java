/*
 * Implements a computer-controlled fighter that is either hostile or an ally. Construction derives
 * its stats from per-type tables scaled by level, and update() runs once per tick. Each tick
 * updateAi resolves hits, then facing, then special-animation steps, then the behaviour modes 0 to
 * 4; after that update() runs the handler for the current numeric state. setState is the one entry
 * point for state changes and applies each state's side effects, such as damage, arc setup and
 * sprite sequences, sometimes chaining straight into another state. Ground walking goes through
 * move and airborne arcs through moveBy, each clamping to minX..maxX and resolving tiles through
 * the collide* and checkLanding* methods. drawSprite also advances frames, and several states only
 * move on when their sequence reaches its last frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All instances share the static archive and image arrays below, which the first constructed Enemy
 * loads; per-instance fields hold the behaviour state.
 */
public class Enemy extends Actor implements GameConstants {
    /**
     * The two sequence numbers state 48 can play through animStates; updateAnimCycle watches
     * sequence 24 end and makes sequence 25 slide the actor.
     */
    public static final byte ANIM_SPECIAL_A = 24;
    public static final byte ANIM_SPECIAL_B = 25;
    /**
     * Loaded once by the first constructor call and then reused by every later instance.
     */
    static ResourceLoader archive;
    /**
     * Images from the main package, passed to every non-ally AnimatedSprite.
     */
    static Image[] pageImages;
    /**
     * Frame file names read from the second package; entry idx replaces the image at
     * hzIndices[idx] in hzFrames.
     */
    static String[] frameNames = {"f-1.png", "f-2.png", "f-3.png", "f-4.png", "f-5.png", "f-6.png", "f-7.png"};
    /**
     * Slots of pageImages that the ally image set overrides, looked up once from frameNames.
     */
    static int[] hzIndices;
    /**
     * Copy of pageImages with the hzIndices slots replaced, built on the first ally construction
     * and shared by every ally sprite.
     */
    static Image[] hzFrames;
    /**
     * Behaviour mode read by updateBehavior; change it only through setMode so the mode's entry
     * action runs.
     */
    byte mode;
    /**
     * Score added by updateFadeOut once the fade-out timer runs out.
     */
    int reward;
    /**
     * Ticks updateWait spends in mode 1 before switching to chase mode.
     */
    int waitLimit;
    /**
     * Percent chance per idle decision in updateDecide that an attack is tried.
     */
    int attackChance;
    /**
     * Percent chance gating the pounce jump in isTargetInRange.
     */
    int pounceChance;
    /**
     * Percent chance of the special animation, both when starting a close attack and when
     * countering a hit.
     */
    int specialChance;
    /**
     * Ticks counted by updateWait; setMode(1) zeroes it.
     */
    int waitCounter;
    /**
     * Horizontal gap to the target as last computed; updateDistances, updateTargetDistance and
     * updatePlayerDistance all overwrite it.
     */
    int distX;
    /**
     * Vertical gap as last computed; the three distance methods measure it differently (body top,
     * feet or probe point), so its meaning depends on which one ran last.
     */
    int distY;
    /**
     * Walk destination; isCloseToTarget compares the feet position against targetX and targetY.
     */
    int targetX;
    int targetY;
    /**
     * Action animations chooseAction picks from at random when state 47 begins.
     */
    byte[] attackAnims = {17, 18, 19};
    /**
     * Hit box kinds scanned in this order by findAttackSlot; the first kind the current frame has
     * any box for wins.
     */
    int[] attackKinds = {1, 2, 3, 4};
    /**
     * State forced on the target when a strike lands, indexed by attack kind minus one, so kind 1
     * gives state 8 and kind 4 gives state 98.
     */
    byte[] attackStates = {8, 9, 20, 98};
    /**
     * Indexed by animIndex: tryStartAttack uses 0 (sequence 24) and the counter in
     * interactWithPlayer uses 1 (sequence 25).
     */
    byte[] animStates = {ANIM_SPECIAL_A, ANIM_SPECIAL_B};
    int animIndex;
    /**
     * How the actor arrives: 1 drops from above the camera, 2 and 3 walk in from beyond the left
     * or right bound; while 2 or 3, move skips clamping and draw hides it during camera motion.
     */
    int entryMode;
    int wanderOffsetX;
    int wanderOffsetY;
    /**
     * Set when a walk is blocked or on entering state 0; isCloseToTarget treats it as arrival, so
     * a blocked walk still ends.
     */
    boolean stopped;
    /**
     * Number of kind-1 hit boxes on the current frame, refreshed by drawHitBox.
     */
    int hitBoxCount;
    int reserved;
    /**
     * Four-value buffer that loadHitBoxes fills and sprite.collides reads; interactWithPlayer and
     * tryAttackTarget both reuse it, so its contents only hold within one check.
     */
    int[] scanResult = new int[4];
    /**
     * Attack kind the hero's current frame is using, or -1 when none.
     */
    int foundIndex;
    /**
     * Attack kind this actor's current frame is using, or -1.
     */
    int attackIndex;
    /**
     * Pounce distance, set to 72 on every isTargetInRange call.
     */
    int scanRange;
    /**
     * Ticks spent in the sliding sequence 25; updateAnimCycle decides the next action when it
     * reaches 5.
     */
    int specialTicks;

    /**
     * Elite actors scale as if at level 10; at level 2 the table value gains 40 energy, an elite
     * gains 200.
     */
    public int computeMaxEnergy() {
        return HP_TABLE[typeIndex] + (elite ? 10 : level) * 20;
    }

    /**
     * Level 3 adds 9 to the table reward; an elite adds 30.
     */
    public int computeReward() {
        return REWARD_TABLE[typeIndex] + (elite ? 10 : level) * 3;
    }

    /**
     * Higher levels wait less: level 4 waits 4 ticks fewer than the table value, an elite 10
     * fewer; a result of zero or less makes updateWait start chasing on its first tick.
     */
    public int computeWaitLimit() {
        return PATIENCE_TABLE[typeIndex] - (elite ? 10 : level);
    }

    /**
     * Adds 2 percentage points per level, so level 4 adds 8 and an elite 20.
     */
    public int computeAttackChance() {
        return ATTACK_CHANCE_TABLE[typeIndex] + (elite ? 10 : level) * 2;
    }

    /**
     * Same level scaling as the attack chance, applied to the pounce table.
     */
    public int computePounceChance() {
        return JUMP_IN_CHANCE_TABLE[typeIndex] + (elite ? 10 : level) * 2;
    }

    /**
     * Same level scaling again, applied to the special-move table.
     */
    public int computeSpecialChance() {
        return SPECIAL_CHANCE_TABLE[typeIndex] + (elite ? 10 : level) * 2;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public void restoreEnergy() {
        energy = maxEnergy;
    }

    /**
     * Moves onto the hero's feet and copies its tile layer, zone and movement bounds so both share
     * the same walkable area. setState(0) already runs decideFacing with the old partner; partner
     * is cleared last, so the next decideFacing in updateAi picks a new target.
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

    public void updateIdle() {
        if (ally) {
        }
    }

    /**
     * State 22 entry resets the arc and mode; drawSprite then carries the throw forward when the
     * sequence ends.
     */
    public void startThrown() {
        setState((byte) 22);
    }

    public void resetToIdle() {
        setState((byte) 0);
    }

    /**
     * The direction chosen here is provisional: state 21 entry resets direction and facing from
     * the partner's flip.
     */
    public void startGrabbed() {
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

    /**
     * Called each tick in state 50 while drawSprite blinks the sprite. When deathTimer reaches
     * FLASH_TIME the actor is flagged dead and its reward is added; an actor spawned from the
     * special object is also removed from it while the countdown is still above zero.
     */
    public void updateFadeOut() {
        deathTimer++;
        if (deathTimer >= FLASH_TIME) {
            dead = true;
            this.game.addScore(this.reward);
            if (fromSpecial && this.game.countdownValue > 0) {
                this.game.findSpecialObject().removeActor(this);
            }
        }
    }

    /**
     * Subtracts a per-type amount plus a bonus, clamps at zero and, for light hits, turns a
     * knockout into the launch state 98. Example: type 9 with extra 4 on a hostile actor whose
     * partner is the hero removes 7; if its partner is another actor, it removes 3.
     */
    public void applyDamage(byte damageType, int extra) {
        int bonus = extra;
        // An actor already at zero takes nothing, which also makes the nested applyDamage(98) from
        // the knockout redirect below return at once without extra damage.
        if (this.energy == 0) {
            return;
        }
        // Keeps the energy card up for 20 ticks; update counts it down and hides the card at zero.
        this.cardTimer = 20;
        if (this.ally) {
            bonus = 0;
            this.game.showAllyCard(this);
        } else {
            // The bonus counts only for hostile actors currently targeting the hero; allies always
            // take the base amount.
            if (this.partner != hero) {
                bonus = 0;
            }
            this.game.showEnemyCard(this);
        }
        switch (damageType) {
            case 8:
                this.energy -= 2 + bonus;
                break;
            case 9:
                this.energy -= 3 + bonus;
                break;
            case 20:
                this.energy -= 3 + bonus;
                break;
            // Type 49 overwrites energy with a negative value, so the clamp below always ends at
            // zero: a pit fall knocks the actor out whatever its energy.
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
        }
        // Only types 8, 9 and 20 redirect here; 98, 99 and 100 are called from their own setState
        // cases, which already launch the actor.
        if (this.energy <= 0) {
            this.energy = 0;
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
        // The screen shakes only while the hero is in state 48.
        if (hero.getState() == 48) {
            MainCanvas.startShake(2);
        }
    }

    /**
     * Runs on entering state 47: one time in four it returns straight to idle, otherwise it plays
     * one of attackAnims. setState skips setting the sequence for 47, so this choice decides what
     * shows.
     */
    public void chooseAction() {
        if (MainCanvas.chance(25)) {
            setState((byte) 0);
        } else {
            setAnimation(this.attackAnims[MainCanvas.randomInt(0, this.attackAnims.length - 1)]);
        }
    }

    /**
     * The caller sets animIndex before entering state 48.
     */
    public void applyAnimState() {
        setAnimation(this.animStates[this.animIndex]);
    }

    /**
     * Changes only the movement direction; the sprite flip is set separately through setFacing or
     * setFlip.
     */
    public void setDirection(byte dir) {
        if (this.moveDir != dir) {
            this.moveDir = dir;
        }
    }

    /**
     * Picks a walk target on entering chase mode. A climbing partner (state 16) is followed along
     * X only, and the actor simply stops when within 36 px.
     */
    public void updateChase() {
        updateTargetDistance();
        // Going to the partner's X at the actor's own Y keeps the actor off the climb.
        if (this.partner.state == 16) {
            if (this.distX <= 36) {
                setState((byte) 0);
                return;
            }
            this.targetX = this.partner.groundX;
            this.targetY = this.groundY;
            if (this.groundX < this.targetX) {
                setDirection((byte) 3);
            } else {
                setDirection((byte) 2);
            }
            setState((byte) 1);
            return;
        }
        // More than 36 px away picks a point near the partner; within 36 px but more than 7 px off
        // vertically lines up on Y first. Within both limits the state is left as it is, and
        // updateChaseMode's tryStartAttack can act on it.
        if (this.distX > 36) {
            pickWanderTarget();
        } else if (this.distY > 7) {
            pickFallbackTarget();
        }
    }

    /**
     * Aims at a random point up to 36 px either side of the partner, clamped to the bounds.
     * Example: partner at X 200 with offset -20 gives target X 180, raised to minX if minX is 190.
     */
    public void pickWanderTarget() {
        this.wanderOffsetX = MainCanvas.randomInt(-36, 36);
        this.targetX = this.partner.groundX + this.wanderOffsetX;
        this.targetX = this.targetX < this.minX ? this.minX : this.targetX;
        this.targetX = this.targetX > this.maxX ? this.maxX : this.targetX;
        this.targetY = this.groundY;
        if (this.groundX < this.targetX) {
            setDirection((byte) 3);
        } else {
            setDirection((byte) 2);
        }
        // If either foot of the target point lands on a -1 tile, and the actor is not standing on
        // TILE_EDGE at either foot, it moves vertically instead: it keeps its X and heads for the
        // partner's Y within 7 px.
        if ((TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1
                || TileMap.tileValueAt(this.targetY / TileMap.tileHeight, (this.targetX + this.groundWidth) / TileMap.tileWidth) == -1)
                && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, this.groundX / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, (this.groundX + this.groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
            this.wanderOffsetY = MainCanvas.randomInt(-7, 7);
            this.targetX = this.groundX;
            this.targetY = this.partner.groundY + this.wanderOffsetY;
            this.targetY = this.targetY < this.minY ? this.minY : this.targetY;
            this.targetY = this.targetY > this.maxY ? this.maxY : this.targetY;
            if (this.groundY < this.targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
        }
        setState((byte) 1);
    }

    /**
     * The reverse priority of pickWanderTarget: it lines up vertically first and moves sideways
     * only when the vertical target's tile reads -1. An actor on a TILE_EDGE tile at either foot
     * idles instead.
     */
    public void pickFallbackTarget() {
        if (TileMap.tileValueAt(this.groundY / TileMap.tileHeight, this.groundX / TileMap.tileWidth) != TILE_EDGE
                && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, (this.groundX + this.groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
            this.wanderOffsetY = MainCanvas.randomInt(-7, 7);
            this.targetX = this.groundX;
            this.targetY = this.partner.groundY + this.wanderOffsetY;
            this.targetY = this.targetY < this.minY ? this.minY : this.targetY;
            this.targetY = this.targetY > this.maxY ? this.maxY : this.targetY;
            if (this.groundY < this.targetY) {
                setDirection((byte) 1);
            } else {
                setDirection((byte) 0);
            }
            // Only the left-foot tile of the vertical target is tested here, unlike the two-foot
            // test in pickWanderTarget.
            if (TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1) {
                this.wanderOffsetX = MainCanvas.randomInt(-36, 36);
                this.targetX = this.partner.groundX + this.wanderOffsetX;
                this.targetX = this.targetX < this.minX ? this.minX : this.targetX;
                this.targetX = this.targetX > this.maxX ? this.maxX : this.targetX;
                this.targetY = this.groundY;
                if (this.groundX < this.targetX) {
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

    /**
     * The tolerances (5 px horizontal, 4 px vertical) match updateWalk's per-tick steps of 5 and
     * 4, so a walk cannot jump past the window around the target.
     */
    public boolean isCloseToTarget() {
        if (this.stopped) {
            return true;
        }
        if (MainCanvas.absoluteValue(this.groundX - this.targetX) > 5 || MainCanvas.absoluteValue(this.groundY - this.targetY) > 4) {
            return false;
        }
        return true;
    }

    /**
     * Does nothing when the state is unchanged, so entry effects never repeat. The sprite sequence
     * number normally equals the state number.
     */
    public void setState(byte newState) {
        if (this.state != newState) {
            this.prevState = this.state;
            this.state = newState;
            // Skips the sequence for 47 (chooseAction picks one), for 5 while an action animation
            // plays (the jump attack keeps its frames), and for 98 and above, which chain straight
            // into state 10.
            if (newState != 47 && (this.state != 5 || this.actionAnim <= 0) && this.state < 98) {
                this.sprite.setSequence(this.state);
            }
            // Most cases return; only 4 and 23 break out to the tile refresh and arcStep reset
            // after the switch.
            switch (this.state) {
                // Idle clears any action animation and faces the target again.
                case 0:
                    this.stopped = true;
                    this.actionAnim = 0;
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
                // Starting at the last JUMP_TABLE entry lets updateJumpFall count down, so the
                // fall replays the rise in reverse.
                case 5:
                    setAnimation((byte) 7);
                    this.arcStep = JUMP_TABLE.length - 1;
                    return;
                case 6:
                    this.game.spawnEffect(0, this.groundX + (this.groundWidth / 2), this.groundY);
                    return;
                // Types 8, 9 and 20 restart the stun count. A hit landing during an airborne state
                // sends the actor into fall state 12 with arc kind 1.
                case 8:
                    applyDamage((byte) 8, hero.computeDamage());
                    this.stunTicks = 0;
                    // prevState is read here, after applyDamage ran, so a knockout redirect inside
                    // applyDamage may already have changed it.
                    if (isAirborneState(this.prevState)) {
                        this.arcKind = 1;
                        setState((byte) 12);
                        return;
                    }
                    return;
                case 9:
                    applyDamage((byte) 9, hero.computeDamage());
                    this.stunTicks = 0;
                    if (isAirborneState(this.prevState)) {
                        this.arcKind = 1;
                        setState((byte) 12);
                        return;
                    }
                    return;
                // Arc kind 1 starts two entries into its table and skips the first steps of the
                // knockback climb.
                case 11:
                    if (this.arcKind == 1) {
                        this.arcStep = 2;
                        return;
                    } else {
                        this.arcStep = 0;
                        return;
                    }
                // The fall starts at the last arc entry so updateFall mirrors the knockback arc on
                // the way down.
                case 12:
                    this.actionAnim = 0;
                    this.arcStep = ARC_TABLE[this.arcKind].length - 1;
                    return;
                case 13:
                    this.game.spawnEffect(0, this.groundX + (this.groundWidth / 2), this.groundY);
                    return;
                case 14:
                    this.lyingTicks = 0;
                    return;
                case 16:
                    this.climbPaused = false;
                    return;
                case 20:
                    applyDamage((byte) 20, hero.computeDamage());
                    this.stunTicks = 0;
                    if (isAirborneState(this.prevState)) {
                        this.arcKind = 1;
                        setState((byte) 12);
                        return;
                    }
                    return;
                // Takes the opposite flip to the partner, then moveBesideTarget places it 12 px
                // beside the partner on the side that flip selects.
                case 21:
                    if (this.partner.isFacingLeft()) {
                        setDirection((byte) 3);
                        setFacing(3);
                    } else {
                        setDirection((byte) 2);
                        setFacing(2);
                    }
                    moveBesideTarget();
                    setMode((byte) 0);
                    return;
                // Arc kind 3 is the throw arc; drawSprite moves the body when this sequence ends.
                case 22:
                    updateTile(0, 0);
                    this.arcStep = 0;
                    this.arcKind = 3;
                    setMode((byte) 0);
                    return;
                // Damage type 98 here is a knock-down hit that reaches the shared tile refresh
                // after the switch.
                case 23:
                    applyDamage((byte) 98, hero.computeDamage());
                    break;
                case 47:
                    chooseAction();
                    return;
                case 48:
                    applyAnimState();
                    return;
                // Resets the pit timer that updatePitFall counts to 15; applyDamage(49) empties
                // the energy.
                case 49:
                    this.respawnTimer = 0;
                    applyDamage((byte) 49, 0);
                    return;
                // Fade-out plays sequence 14 and restarts deathTimer for updateFadeOut and the
                // blinking in drawSprite.
                case 50:
                    this.entryMode = 0;
                    this.deathTimer = 0;
                    this.sprite.setSequence(14);
                    return;
                // Launch states 98, 99 and 100 differ only in damage type and arc kind (1, 0 and
                // 2). Each chains into state 10; drawSprite moves 10 to 11 when the sequence ends,
                // and update drives 11 through updateKnockback.
                case 98:
                    updateTile(0, 0);
                    applyDamage((byte) 98, hero.computeDamage());
                    setMode((byte) 0);
                    this.arcKind = 1;
                    setState((byte) 10);
                    return;
                case 99:
                    updateTile(0, 0);
                    applyDamage((byte) 99, hero.computeDamage());
                    setMode((byte) 0);
                    this.arcKind = 0;
                    setState((byte) 10);
                    return;
                case 100:
                    updateTile(0, 0);
                    applyDamage((byte) 100, hero.computeDamage());
                    setMode((byte) 0);
                    this.arcKind = 2;
                    setState((byte) 10);
                    return;
                default:
                    return;
            }
            // Reached only from cases 4 and 23.
            updateTile(0, 0);
            this.arcStep = 0;
        }
    }

    /**
     * Nothing is drawn for an actor outside the current zone, for an ally while allies are hidden,
     * or for an edge entry while the camera moves.
     */
    @Override
    public void draw(Graphics g) {
        if (TileMap.currentTeam != this.zoneIndex) {
            return;
        }
        if (this.ally && TileMap.allyHidden) {
            return;
        }
        if (this.game.cameraMoving && (this.entryMode == 2 || this.entryMode == 3)) {
            return;
        }
        drawShadow(g);
        drawSprite(g);
    }

    /**
     * Draws a black bar 3 px high under the feet, with a line one pixel wider on the left along
     * the ground row.
     */
    public void drawShadow(Graphics g) {
        MainCanvas.resetClip(g);
        g.setColor(0);
        if (this.ally) {
            g.fillRect((this.groundX - TileMap.viewX) - 0, ((this.groundY - 1) - TileMap.viewY) - 0, this.groundWidth, 3);
            g.drawLine(((this.groundX - 1) - TileMap.viewX) - 0, (this.groundY - TileMap.viewY) - 0, ((this.groundX + this.groundWidth) - TileMap.viewX) - 0, (this.groundY - TileMap.viewY) - 0);
            return;
        }
        g.fillRect((this.groundX - TileMap.viewX) - 0, ((this.groundY - 1) - TileMap.viewY) - 0, this.groundWidth, 3);
        g.drawLine(((this.groundX - 1) - TileMap.viewX) - 0, (this.groundY - TileMap.viewY) - 0, ((this.groundX + this.groundWidth) - TileMap.viewX) - 0, (this.groundY - TileMap.viewY) - 0);
    }

    public void startHeld() {
        setState((byte) 21);
    }

    /**
     * Uses its own flip to choose the side: 12 px to the partner's right when flipped, else 12 px
     * to the left.
     */
    public void moveBesideTarget() {
        int y = this.partner.groundY;
        int x;
        if (this.sprite.flipX) {
            x = this.partner.groundX + 12;
        } else {
            x = this.partner.groundX - 12;
        }
        setPosition(x, y);
    }

    /**
     * Same placement as moveBesideTarget, relative to any given actor.
     */
    public void moveBesideActor(Actor target) {
        int y = target.groundY;
        int x;
        if (this.sprite.flipX) {
            x = target.groundX + 12;
        } else {
            x = target.groundX - 12;
        }
        setPosition(x, y);
    }

    /**
     * Only direction 2 sets the flip; any other value clears it.
     */
    public void setFacing(int dir) {
        this.sprite.setFlipX(dir == 2);
    }

    public boolean isFacingLeft() {
        return this.sprite.flipX;
    }

    /**
     * A nonzero actionAnim marks a one-shot animation; drawSprite resets it to 0 on the sequence's
     * last frame.
     */
    public void setAnimation(byte animState) {
        if (this.actionAnim != animState) {
            this.actionAnim = animState;
            this.sprite.setSequence(this.actionAnim);
        }
    }

    public boolean isJumpAttacking() {
        return this.sprite.sequence == 7;
    }

    /**
     * tryAttackTarget checks for landed strikes only while this is true.
     */
    public boolean isBusy() {
        return this.state == 47 || this.state == 48 || this.sprite.sequence == 7;
    }

    /**
     * Returns the kind itself (1 to 4), not an array index; callers subtract one to index
     * attackStates.
     */
    public int findAttackSlot() {
        for (int idx = 0; idx < this.attackKinds.length; idx++) {
            if (this.sprite.getHitBoxCount(this.attackKinds[idx]) > 0) {
                return this.attackKinds[idx];
            }
        }
        return -1;
    }

    /**
     * Outlines the first kind-1 hit box in world coordinates shifted by the view origin.
     */
    public void drawHitBox(Graphics g) {
        MainCanvas.resetClip(g);
        this.hitBoxCount = this.sprite.getHitBoxCount(1);
        if (this.hitBoxCount != 0) {
            this.sprite.loadHitBox(1, 0);
            g.setColor(65535);
            g.drawRect(this.sprite.hitBox[0] - TileMap.viewX, this.sprite.hitBox[1] - TileMap.viewY, this.sprite.hitBox[2], this.sprite.hitBox[3]);
        }
    }

    /**
     * Paints the sprite, then runs the end-of-sequence transitions and advances the frame. States
     * 2, 3, 6, 8, 9, 10, 13, 15, 22, 23 and 47 move on only from here, so an actor that is not
     * drawn stays in them.
     */
    public void drawSprite(Graphics g) {
        // Hidden while in the pit and during the fade that follows a pit fall.
        if (this.state == 49 || (this.state == 50 && this.prevState == 49)) {
            return;
        }
        // blink while respawning or dying
        if (this.respawnTimer > 0) {
            this.respawnTimer--;
            if (this.respawnTimer % 4 == 0) {
                return;
            }
        }
        // With deathTimer positive, every frame whose count is a multiple of 4 is skipped: 4, 8,
        // 12 and so on.
        if (this.deathTimer > 0 && this.deathTimer % 4 == 0) {
            return;
        }
        // The sprite is anchored at the horizontal centre of the body box and at its bottom edge.
        this.sprite.setPosX(this.bodyX + this.halfBodyWidth);
        this.sprite.setPosY(this.bodyY + this.bodyHeight);
        this.sprite.drawAt(g, TileMap.viewX, TileMap.viewY);
        switch (this.state) {
            // The slam hurts on frame 8 and, on the last frame, carries the actor 60 px in its
            // facing direction before it lies down.
            case 2:
                if (this.sprite.frameIndex == 8) {
                    takeHeavyHit();
                }
                if (this.sprite.isLastFrame()) {
                    if (isFacingLeft()) {
                        this.groundX -= 60;
                    } else {
                        this.groundX += 60;
                    }
                    commitBounds();
                    setState((byte) 14);
                }
                // Zeroing moveDir each frame of the slam keeps the side collision check from
                // treating the actor as walking sideways.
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
            // At the end of the throw the body jumps 60 px along moveDir and 50 px up, and the
            // feet X follows it before state 23.
            case 22:
                if (this.sprite.isLastFrame()) {
                    if (this.moveDir == 2) {
                        this.bodyX -= 60;
                    } else {
                        this.bodyX += 60;
                    }
                    this.bodyY -= 50;
                    this.groundX = this.bodyX;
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
        // Frames hold still during either pause. A downward climb (state 16 with moveDir 1) plays
        // the climb sequence backwards.
        if (!this.climbPaused && !this.hitPaused) {
            if (this.state != 16 || this.moveDir != 1) {
                this.sprite.advanceFrame(MainCanvas.animationsPaused);
            } else {
                this.sprite.retreatFrame(MainCanvas.animationsPaused);
            }
        }
        // When a one-shot animation ends, the jump attack (7) drops back to the plain fall
        // sequence 5; other action animations leave the sequence as it is.
        if (this.actionAnim > 0 && this.sprite.isLastFrame()) {
            if (this.actionAnim == 7) {
                this.sprite.setSequence(5);
            }
            this.actionAnim = 0;
        }
    }

    /**
     * A fixed 15 damage regardless of level or bonus, clamped at zero, with a stronger shake than
     * applyDamage; the slam sequence in drawSprite handles the state change.
     */
    public void takeHeavyHit() {
        this.cardTimer = 20;
        if (this.ally) {
            this.game.showAllyCard(this);
        } else {
            if (this.partner != hero) {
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
     * Moves the body for a climb, clamping it between minY and maxY - bodyHeight. Hitting either
     * limit reverses the direction, so a climber at the top starts down. The climb end checks then
     * run for the resulting direction.
     */
    public void moveVertical(int dy) {
        this.bodyY += dy;
        if (this.bodyY < this.minY) {
            this.bodyY = this.minY;
            setDirection((byte) 1);
        }
        if (this.bodyY > this.maxY - this.bodyHeight) {
            this.bodyY = this.maxY - this.bodyHeight;
            setDirection((byte) 0);
        }
        switch (this.moveDir) {
            case 0:
                checkClimbTop();
                return;
            case 1:
                checkClimbBottom();
                return;
            default:
                return;
        }
    }

    /**
     * Resolves a step upward. Near an alternate tile value of 70 or 92 it starts a climb, on open
     * tiles it stops at the row bottom, and on hazard tiles it steps back down.
     */
    public void collideUpward() {
        int row = this.groundY / TileMap.tileHeight;
        int leftCol = this.groundX / TileMap.tileWidth;
        int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        // Left foot: a 70 or 92 tile under it with the foot within 6 px of that column's left edge
        // snaps X to the column and starts climbing. Right foot: the same test against the
        // column's right edge.
        if (TileMap.getAltTileValue(row, leftCol) != 70 && TileMap.getAltTileValue(row, leftCol) != 92) {
            if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                    && (this.groundX + this.groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
                this.groundX = rightCol * TileMap.tileWidth;
                if (tileB == TILE_EDGE) {
                    this.groundY = ((row + 1) * TileMap.tileHeight) + 1;
                } else {
                    this.groundY = (row + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }
        } else if (this.groundX % TileMap.tileWidth <= 6) {
            this.groundX = leftCol * TileMap.tileWidth;
            if (tileA == TILE_EDGE) {
                this.groundY = ((row + 1) * TileMap.tileHeight) + 1;
            } else {
                this.groundY = (row + 1) * TileMap.tileHeight;
            }
            commitBounds();
            setState((byte) 16);
            return;
        }
        // Both feet over -1 puts the feet on the bottom of the current row and stops the walk.
        if (tileA == -1 && tileB == -1) {
            this.groundY = (row + 1) * TileMap.tileHeight;
            this.stopped = true;
            return;
        }
        // A hazard tile with a -1 tile beside it, or one whose neighbour column holds a tile while
        // the feet are in its upper-left half, pushes the feet back down 4 px (one walk step) and
        // stops.
        if (tileA == -1) {
            if (isHazardTile(tileB)) {
                this.groundY += 4;
                this.stopped = true;
                return;
            }
        } else if (isHazardTile(tileA)) {
            int neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if (neighbour != -1 && groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.groundY += 4;
                this.stopped = true;
                return;
            }
        }
        if (tileB == -1) {
            if (isHazardTile(tileA)) {
                this.groundY += 4;
                this.stopped = true;
                return;
            }
        } else if (isHazardTile(tileB)) {
            int neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if (neighbour != -1 && groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.groundY += 4;
                this.stopped = true;
            }
        }
    }

    /**
     * States 1, 25 and 48 are the ones where collisions may undo a step or trigger a jump.
     */
    public boolean isMoving() {
        return this.state == 1 || this.state == 25 || this.state == 48;
    }

    /**
     * Resolves a step to the left. dist is the horizontal move, usually negative: with move(-5, 0)
     * dist is -5, so negDist is 5 and adding it undoes the step.
     */
    public void collideLeft(int dist) {
        int negDist = -dist;
        int row = this.groundY / TileMap.tileHeight;
        int leftCol = this.groundX / TileMap.tileWidth;
        int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        // No side resolution while either foot is on TILE_EDGE.
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            return;
        }
        // In knockback states 11 and 12 a hazard bounces the actor back instead of stopping it.
        boolean knockedBack = this.state == 11 || this.state == 12;
        boolean turned = false;
        // Bounce: X is set from the tile column and the feet's position within the row, the
        // direction turns to 3, the sprite flips and effect 1 spawns.
        if (tileA == -1) {
            if (isHazardTile(tileB)) {
                turned = true;
                if (knockedBack) {
                    this.groundX = ((rightCol * TileMap.tileWidth) + TileMap.tileWidth) - (this.groundY % TileMap.tileHeight);
                    this.bodyX = this.groundX;
                    this.moveDir = 3;
                    this.sprite.toggleFlipX();
                    this.game.spawnEffect(1, this.groundX + (this.groundWidth / 2), this.sprite.posY);
                    return;
                } else if (isMoving()) {
                    // A walking actor that meets a hazard undoes the step. It jumps (state 4) when
                    // the tile two rows up is not -1, and otherwise just stops.
                    if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                        this.groundX += negDist;
                        this.bodyX = this.groundX;
                        setState((byte) 4);
                        return;
                    }
                    this.groundX += negDist;
                    this.bodyX = this.groundX;
                    this.stopped = true;
                    return;
                }
            }
        } else if (isHazardTile(tileA) && groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (knockedBack) {
                this.groundX = ((leftCol * TileMap.tileWidth) + TileMap.tileWidth) - (this.groundY % TileMap.tileHeight);
                this.bodyX = this.groundX;
                this.moveDir = 3;
                this.sprite.toggleFlipX();
                this.game.spawnEffect(1, this.groundX + (this.groundWidth / 2), this.sprite.posY);
                return;
            }
            turned = true;
            if (isMoving()) {
                if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                    this.groundX += negDist;
                    this.bodyX = this.groundX;
                    setState((byte) 4);
                    return;
                }
                this.groundX += negDist;
                this.bodyX = this.groundX;
                this.stopped = true;
                return;
            }
        }
        // The row and tiles are reread because the branches above can change groundY.
        if (turned) {
            row = this.groundY / TileMap.tileHeight;
            tileA = TileMap.tileValueAt(row, leftCol);
            tileB = TileMap.tileValueAt(row, rightCol);
        }
        // A non-hazard tile under the left foot means solid ground, so nothing more is needed.
        if (tileA != -1 && !isHazardTile(tileA)) {
            return;
        }
        // A slope under the right foot is accepted when the feet are in its upper-right half;
        // otherwise a walker undoes the step and jumps, and anything else adjusts to the slope.
        if (tileB != -1) {
            if (isSlopeTile(tileB)) {
                if (groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    this.groundX += negDist;
                    this.bodyX = this.groundX;
                    setState((byte) 4);
                    return;
                }
                adjustToTarget(this.groundWidth, 0);
            }
        } else if (isMoving()) {
            if (turned) {
                updateTile(this.groundWidth + negDist, -negDist);
                this.tileType--;
                adjustToTarget(this.groundWidth, -negDist);
                this.groundY -= TileMap.tileHeight;
            }
            this.groundX += negDist;
            this.bodyX = this.groundX;
            setState((byte) 4);
        } else if (turned) {
            snapTo(this.groundWidth, -negDist, tileAt(this.groundWidth, -negDist) - 1);
            this.groundY -= TileMap.tileHeight;
        } else {
            adjustToTarget(this.groundWidth, 0);
        }
    }

    /**
     * Mirror of collideLeft for a rightward step. dist is positive here, so subtracting it undoes
     * the step; with move(5, 0) the actor moves back 5 px.
     */
    public void collideRight(int dist) {
        int row = this.groundY / TileMap.tileHeight;
        int leftCol = this.groundX / TileMap.tileWidth;
        int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        // Same TILE_EDGE exemption as collideLeft.
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            return;
        }
        boolean knockedBack = this.state == 11 || this.state == 12;
        boolean turned = false;
        // Bounce and stop rules as in collideLeft, with the roles of the two feet swapped and the
        // bounce turning to direction 2.
        if (tileB == -1) {
            if (isHazardTile(tileA)) {
                turned = true;
                if (knockedBack) {
                    this.groundX = ((leftCol * TileMap.tileWidth) + (this.groundY % TileMap.tileHeight)) - this.groundWidth;
                    this.bodyX = this.groundX;
                    this.moveDir = 2;
                    this.sprite.toggleFlipX();
                    this.game.spawnEffect(1, this.groundX + (this.groundWidth / 2), this.sprite.posY);
                    return;
                } else if (isMoving()) {
                    if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                        this.groundX -= dist;
                        this.bodyX = this.groundX;
                        setState((byte) 4);
                        return;
                    }
                    this.groundX -= dist;
                    this.bodyX = this.groundX;
                    this.stopped = true;
                    return;
                }
            }
        } else if (isHazardTile(tileB) && groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (knockedBack) {
                this.groundX = ((rightCol * TileMap.tileWidth) + (this.groundY % TileMap.tileHeight)) - this.groundWidth;
                this.bodyX = this.groundX;
                this.moveDir = 2;
                this.sprite.toggleFlipX();
                this.game.spawnEffect(1, this.groundX + (this.groundWidth / 2), this.sprite.posY);
                return;
            }
            turned = true;
            if (isMoving()) {
                if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                    this.groundX -= dist;
                    this.bodyX = this.groundX;
                    setState((byte) 4);
                    return;
                }
                this.groundX -= dist;
                this.bodyX = this.groundX;
                this.stopped = true;
                return;
            }
        }
        // Reread after any groundY change, as in collideLeft.
        if (turned) {
            row = this.groundY / TileMap.tileHeight;
            tileA = TileMap.tileValueAt(row, leftCol);
            tileB = TileMap.tileValueAt(row, rightCol);
        }
        // Solid ground under the right foot ends the check.
        if (tileB != -1 && !isHazardTile(tileB)) {
            return;
        }
        // Slope and -1 handling for the left foot, mirroring collideLeft's handling of the right
        // foot.
        if (tileA != -1) {
            if (isSlopeTile(tileA)) {
                if (groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    return;
                }
                if (isMoving()) {
                    this.groundX -= dist;
                    this.bodyX = this.groundX;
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
                this.groundY -= TileMap.tileHeight;
            }
            this.groundX -= dist;
            this.bodyX = this.groundX;
            setState((byte) 4);
        } else if (turned) {
            snapTo(0, -dist, tileAt(0, -dist) - 1);
            this.groundY -= TileMap.tileHeight;
        } else {
            adjustToTarget(0, 0);
        }
    }

    /**
     * Picks a target on demand when there is none; with no target available it copies the hero's
     * flip. Facing changes only in states 0 and 1, so attacks and knockbacks keep their
     * orientation.
     */
    public void decideFacing() {
        if (this.partner == null) {
            this.partner = this.game.pickTarget(this.ally);
            if (this.partner == null) {
                setFlip(hero.isFlipped());
                return;
            }
        }
        if (this.state != 0 && this.state != 1) {
            return;
        }
        if (this.groundX < this.partner.groundX) {
            setFlip(false);
        } else {
            setFlip(true);
        }
    }

    /**
     * Measures vertical distance between body tops; move calls this version after each step.
     */
    public void updateDistances() {
        if (this.partner == null) {
            return;
        }
        this.distX = MainCanvas.absoluteValue(this.partner.groundX - this.groundX);
        this.distY = MainCanvas.absoluteValue(this.partner.bodyY - this.bodyY);
    }

    /**
     * Compares feet, or the probe point for airborne actors. A stunned actor on either side counts
     * as level (distY 0), so a stun never blocks an attack on vertical grounds.
     */
    public void updateTargetDistance() {
        if (this.partner == null) {
            return;
        }
        this.distX = MainCanvas.absoluteValue(this.partner.groundX - this.groundX);
        if (this.partner.isStunned() || isStunned()) {
            this.distY = 0;
        } else {
            this.distY = MainCanvas.absoluteValue((this.partner.isAirborne() ? this.partner.probeY : this.partner.groundY) - (isAirborne() ? this.probeY : this.groundY));
        }
    }

    /**
     * Same measurement as updateTargetDistance, but always against the hero whoever the target is.
     */
    public void updatePlayerDistance() {
        this.distX = MainCanvas.absoluteValue(hero.groundX - this.groundX);
        if (hero.isStunned() || isStunned()) {
            this.distY = 0;
        } else {
            this.distY = MainCanvas.absoluteValue((hero.isAirborne() ? hero.probeY : hero.groundY) - (isAirborne() ? this.probeY : this.groundY));
        }
    }

    /**
     * True only in a 5 px band from 67 up to 71 px away, within 7 px vertically, and then only
     * with pounceChance percent. The random draw comes last, so it happens only when the distances
     * already match.
     */
    public boolean isTargetInRange() {
        this.scanRange = 72;
        return this.distX >= this.scanRange - 5 && this.distX < this.scanRange && this.distY <= 7 && MainCanvas.chance(this.pounceChance);
    }

    /**
     * Sets a point 36 to 72 px further from the partner and walks there. Only minX is applied
     * here; while walking, move stops the actor at maxX and sets stopped, which isCloseToTarget
     * treats as arrival.
     */
    public void startRunAway() {
        if (this.groundX > this.partner.groundX) {
            this.wanderOffsetX = MainCanvas.randomInt(36, 72);
            setDirection((byte) 3);
        } else {
            this.wanderOffsetX = MainCanvas.randomInt(-72, -36);
            setDirection((byte) 2);
        }
        this.targetY = this.groundY;
        this.targetX = this.groundX + this.wanderOffsetX;
        this.targetX = this.targetX < this.minX ? this.minX : this.targetX;
        setState((byte) 1);
    }

    /**
     * Uses the same 36 px and 7 px limits as updateChase, so a chase that ends in range lets
     * tryStartAttack strike.
     */
    public boolean isInAttackRange() {
        return this.distX <= 36 && this.distY <= 7;
    }

    public boolean isFarFromTarget() {
        return this.distX > 36;
    }

    public boolean isTargetAhead() {
        return this.partner.groundX > this.groundX;
    }

    public boolean isVerticallyFar() {
        return this.distY > 7;
    }

    public boolean isTargetBelow() {
        return this.partner.groundY > this.groundY;
    }

    /**
     * Steps the feet during a walk. An actor entering from an edge skips clamping until its body
     * fits inside the bounds.
     */
    public void move(int dx, int dy) {
        this.groundX += dx;
        this.groundY += dy;
        // The bounds rectangle is widened by bodyWidth because maxX limits the left edge; once
        // inside, the actor becomes a normal idle fighter.
        if (this.entryMode == 2 || this.entryMode == 3) {
            commitBounds();
            if (MainCanvas.isRectInside(this.bodyX, this.bodyY, this.bodyWidth, this.bodyHeight,
                    this.minX, this.minY, (this.maxX - this.minX) + this.bodyWidth, this.maxY - this.minY)) {
                this.entryMode = 0;
                setState((byte) 0);
                return;
            }
            return;
        }
        // Reaching either X bound clamps and stops the walk before any tile checks.
        if (this.groundX < this.minX) {
            this.groundX = this.minX;
            this.stopped = true;
            return;
        } else if (this.groundX > this.maxX) {
            this.groundX = this.maxX;
            this.stopped = true;
            return;
        } else {
            // Y is clamped silently, unlike X, and the walk continues.
            this.groundY = this.groundY < this.minY ? this.minY : this.groundY;
            this.groundY = this.groundY > this.maxY ? this.maxY : this.groundY;
            // A side collision reported by the tile map stops the walk before the per-direction
            // tile rules run.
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
                    collideDownward();
                    break;
                case 2:
                    collideLeft(dx);
                    break;
                case 3:
                    collideRight(dx);
                    break;
            }
            // commitBounds is skipped when the collision step switched to fall state 5 or climb
            // state 16, leaving the positions those handlers set.
            if (this.state != 5 && this.state != 16) {
                commitBounds();
                return;
            }
            return;
        }
    }

    /**
     * Builds a fighter of type index 5. A hostile actor targets the hero at once; an ally spawns
     * on the hero's feet at level 3 and picks a target later in decideFacing.
     */
    public Enemy(int x, int y, int entryMode, boolean isAlly, boolean isElite) {
        this.elite = isElite;
        this.gotoCount = 67;
        this.typeIndex = 5;
        hero = this.game.player;
        this.ally = isAlly;
        if (!this.ally) {
            this.partner = hero;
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
            x = hero.groundX;
            y = hero.groundY;
        }
        setPosition(x, y);
        if (this.ally) {
            this.level = 3;
        } else {
            // level varies randomly by one around the game's difficulty
            this.level = BattleScene.sceneIndex;
            // An increase is tried first at 30 percent, then a decrease at 30 percent of the rest:
            // 30 percent up, 21 percent down, 49 percent unchanged before the 0 to 4 clamp.
            if (MainCanvas.chance(30)) {
                this.level++;
            } else if (MainCanvas.chance(30)) {
                this.level--;
            }
            this.level = this.level < 0 ? 0 : this.level;
            this.level = this.level > 4 ? 4 : this.level;
        }
        // Every stat is derived before an elite's level is overwritten, so an elite's stats use
        // the elite multiplier.
        this.waitLimit = computeWaitLimit();
        this.attackChance = computeAttackChance();
        this.specialChance = computeSpecialChance();
        this.pounceChance = computePounceChance();
        this.maxEnergy = computeMaxEnergy();
        this.reward = computeReward();
        this.energy = this.maxEnergy;
        // After the stats are set, an elite reports level 4.
        if (isElite) {
            this.level = 4;
        }
        if (archive == null) {
            archive = ResourceLoader.load("/xizhuang.ct");
        }
        if (pageImages == null) {
            pageImages = ResourceLoader.loadImages(archive, "/xizhuang.pkg");
        }
        // The copy keeps every frame, and only the hzIndices slots get images from the second
        // package; the check on hzIndices means this happens once.
        if (this.ally && hzIndices == null) {
            // the ally (hired) variant replaces some frames with images from a second package
            hzIndices = ResourceLoader.loadIndices(archive, frameNames);
            hzFrames = new Image[pageImages.length];
            System.arraycopy(pageImages, 0, hzFrames, 0, pageImages.length);
            for (int idx = 0; idx < hzIndices.length; idx++) {
                hzFrames[hzIndices[idx]] = ImageLoader.loadImageFromPackage("/xizhuang_HZ.pkg", frameNames[idx]);
            }
        }
        // Allies and hostile actors share one archive but draw from different image arrays.
        if (this.sprite == null) {
            if (this.ally) {
                this.sprite = new AnimatedSprite(archive, hzFrames);
            } else {
                this.sprite = new AnimatedSprite(archive, pageImages);
            }
        }
        // The tile map returns the zone index that draw compares with the current team.
        this.zoneIndex = this.tileMap.register(this);
    }

    /**
     * Prepares the actor to re-enter play. Feet resting on a row just above a TILE_EDGE tile move
     * down one pixel first.
     */
    public void reset() {
        if (TileMap.tileValueAt((this.groundY / TileMap.tileHeight) + 1, this.groundX / TileMap.tileWidth) == TILE_EDGE) {
            this.groundY++;
        }
        setState((byte) 0);
        decideFacing();
        setDirection((byte) 0);
        this.dead = false;
        this.tileType = -1;
        if (!this.ally) {
            // A placed hostile actor that is not grounded and lies within 48 px of a bound is
            // moved just past that bound. It then walks in with entryMode 2 (from the left) or 3
            // (from the right), and move ends the entry once the body is inside.
            if (this.entryMode == 0) {
                if (this.grounded) {
                    setState((byte) 0);
                } else if (MainCanvas.absoluteValue(this.groundX - this.minX) < 48) {
                    this.groundX = this.minX - this.groundWidth;
                    this.bodyX = this.groundX;
                    this.entryMode = 2;
                    setDirection((byte) 3);
                    setState((byte) 1);
                } else if (MainCanvas.absoluteValue(this.groundX - this.maxX) < 48) {
                    this.groundX = this.maxX + this.groundWidth;
                    this.bodyX = this.groundX;
                    this.entryMode = 3;
                    setDirection((byte) 2);
                    setState((byte) 1);
                } else {
                    setState((byte) 0);
                }
                decideFacing();
            } else if (this.entryMode == 1) {
                setState((byte) 5);
                this.bodyY = this.groundY - TileMap.cameraHeight;
                updateTile(0, 0);
                setDirection((byte) 1);
                if (this.groundX < this.partner.groundX) {
                    setFlip(false);
                } else {
                    setFlip(true);
                }
            }
        }
        this.animIndex = 0;
    }

    /**
     * Drives the two special sequences. When sequence 24 ends the actor retreats; sequence 25
     * slides it 5 px per tick away from the way it faces.
     */
    public void updateAnimCycle() {
        if (this.hitPaused) {
            return;
        }
        if (this.sprite.sequence == 24 && this.sprite.isLastFrame()) {
            setMode((byte) 3);
        }
        if (this.sprite.sequence == 25) {
            if (isFacingLeft()) {
                move(5, 0);
            } else {
                move(-5, 0);
            }
            // After the fifth slide tick the follow-up is: half the time an attack combo (47),
            // then 30 percent of the rest a jump (3), otherwise idle. That is 50, 15 and 35
            // percent overall.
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

    /**
     * No attack while the partner is climbing. A pounce (jump state 3 toward the facing side)
     * takes priority over a close attack.
     */
    public boolean tryStartAttack() {
        if (this.partner.state == 16) {
            return false;
        }
        updateTargetDistance();
        // Mode 4 is set after either attack so updateDecide chooses the next step once the action
        // finishes.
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
        // At close range the special sequence 24 wins with specialChance percent, otherwise a
        // combo starts.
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

    /**
     * updateAi freezes for three calls: hitPauseTicks goes 0, 1, 2, and the third call ends the
     * pause. update also returns early while paused.
     */
    public void startHitPause() {
        this.hitPauseTicks = 0;
        this.hitPaused = true;
    }

    /**
     * Looser than the 7 px vertical limit used for attacks, so hits arriving slightly off-line
     * still register.
     */
    public boolean isTooFarAway() {
        return this.distY > 10;
    }

    /**
     * Resolves the hero's effect on this actor each tick: a push or crush first, then a knock-down
     * while the hero's revive phase is 2, then a grab, then a landed hero strike. Allies leave
     * after the push and crush check.
     */
    public void interactWithPlayer() {
        if (!this.game.tryPush(this) && !this.game.tryCrush(this)) {
            if (this.ally) {
                return;
            }
            // Revive phase 2 knocks the actor down at once and pauses both fighters.
            if (hero.revivePhase == 2) {
                linkPartner(hero);
                faceActor(hero);
                startHitPause();
                hero.startHitPause();
                setState((byte) 98);
                setMode((byte) 0);
            } else if (this.hitPaused) {
            } else {
                if (this.state == 21) {
                    return;
                }
                // A held actor (state 21) has already returned; any other actor more than 10 px
                // off vertically from the hero is left alone.
                updatePlayerDistance();
                if (isTooFarAway()) {
                    return;
                }
                // A stunned actor within 36 px of a walking hero is grabbed: the hero attaches to
                // it and it enters the held state.
                if (!isFarFromTarget() && hero.isWalking() && isStunned()) {
                    linkPartner(hero);
                    hero.attachTo(this);
                    startHeld();
                } else if (!hero.isActing()) {
                } else {
                    // Only a frame that carries one of the hero's attack boxes can hit; it is
                    // tested against this sprite's kind-0 box.
                    this.foundIndex = hero.findAttackSlot();
                    if (this.foundIndex == -1) {
                        return;
                    }
                    hero.loadHitBoxes(this.foundIndex, 0, this.scanResult);
                    if (this.sprite.collides(0, this.scanResult[0], this.scanResult[1], this.scanResult[2], this.scanResult[3])) {
                        linkPartner(hero);
                        faceActor(hero);
                        // A landed hit counters with the sliding sequence 25 with specialChance
                        // percent, but never while airborne; otherwise the reaction state comes
                        // from HIT_REACTIONS by the hero's attack kind minus one.
                        if (!MainCanvas.chance(this.specialChance) || isAirborneState(this.state)) {
                            setState(HIT_REACTIONS[this.foundIndex - 1]);
                        } else {
                            this.specialTicks = 0;
                            this.animIndex = 1;
                            setState((byte) 48);
                        }
                        startHitPause();
                        hero.startHitPause();
                        setMode((byte) 0);
                        this.game.spawnSprite(HIT_REACTIONS[this.foundIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
                    }
                }
            }
        }
    }

    /**
     * Lands this actor's strike on its target. It runs only while busy and not paused, and not
     * while the hero target is reviving or invincible.
     */
    public void tryAttackTarget() {
        if (this.hitPaused || !isBusy()) {
            return;
        }
        if (this.partner == hero && (hero.revivePhase > 0 || hero.invincibleTimer > 0)) {
            return;
        }
        // A target whose frame has no kind-0 box cannot be hit this frame.
        if (this.partner.getHitBoxCount(0) == 0) {
            return;
        }
        updateTargetDistance();
        if (isVerticallyFar()) {
            return;
        }
        // Example: a frame carrying kind-2 boxes gives attackIndex 2, so a landed strike puts the
        // target in state 9 and spawns effect 9.
        this.attackIndex = findAttackSlot();
        if (this.attackIndex != -1) {
            this.partner.loadHitBoxes(0, 0, this.scanResult);
            if (this.sprite.collides(this.attackIndex, this.scanResult[0], this.scanResult[1], this.scanResult[2], this.scanResult[3])) {
                linkPartner(this.partner);
                faceOther(this.partner);
                startHitPause();
                this.partner.startHitPause();
                // The target's own setState applies the damage, as the damage cases there show.
                this.partner.setState(this.attackStates[this.attackIndex - 1]);
                this.game.spawnSprite(this.attackStates[this.attackIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
            }
        }
    }

    /**
     * While paused, only the pause counter runs. Hits are resolved before facing, so faceActor's
     * orientation from a hit is in place before decideFacing, which only changes idle or walking
     * actors.
     */
    public void updateAi() {
        if (this.hitPaused) {
            if (this.hitPauseTicks == 2) {
                endHitPause();
            }
            this.hitPauseTicks++;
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
        if (this.game.cameraMoving || this.hitPaused) {
            return;
        }
        // Outside the combo and special states the combo timer climbs to comboWindow (6), after
        // which comboStep is reset.
        if (this.state != 47 && this.state != 48) {
            if (this.comboTimer < this.comboWindow) {
                this.comboTimer++;
            } else {
                this.comboStep = 0;
            }
        }
        // Hides the energy card 20 ticks after applyDamage or takeHeavyHit showed it.
        if (this.cardTimer > 0) {
            this.cardTimer--;
            if (this.cardTimer == 0) {
                if (this.ally) {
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
        }
        // Fall states 5 and 12 run after the switch, so a rise or knockback that ends this tick
        // starts falling in the same tick.
        if (this.state == 5) {
            updateJumpFall();
        }
        if (this.state == 12) {
            updateFall();
        }
    }

    /**
     * No hit checks run until a target exists.
     */
    public void checkInteractions() {
        if (this.partner == null) {
            return;
        }
        interactWithPlayer();
        tryAttackTarget();
    }

    /**
     * No behaviour runs once fading out or with energy at zero.
     */
    public void updateBehavior() {
        if (this.state != 50 && this.energy > 0) {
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

    /**
     * The entry action runs before the new mode is stored: 1 resets the wait and idles, 2 picks a
     * chase point, 3 starts running away.
     */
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

    /**
     * Stays in mode 0 until fighting is allowed, any edge entry is done, the actor is idle and a
     * target can be found.
     */
    public void updateWaitForPlayer() {
        if ((!TileMap.fightEnabled && !TileMap.allyHidden) || this.entryMode == 2 || this.entryMode == 3 || this.state != 0) {
            return;
        }
        if (this.partner == null && (this.partner = this.game.pickTarget(this.ally)) == null) {
            return;
        }
        setMode((byte) 1);
    }

    /**
     * Drops a target that is in the pit or out of energy and goes back to mode 0. Otherwise, with
     * waitLimit 30, chasing starts on the thirtieth call.
     */
    public void updateWait() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.energy <= 0) {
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

    /**
     * A dead target is dropped only once the actor is on the ground, so airborne moves finish
     * first. Only an idle or walking actor acts here.
     */
    public void updateChaseMode() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.energy <= 0) {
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
        // A chase that reaches its point without an attack goes back to waiting, and the next
        // chase picks a fresh random point.
        if (!tryStartAttack() && isCloseToTarget()) {
            setMode((byte) 1);
        }
    }

    /**
     * Same dead-target handling as chase mode; reaching the retreat point goes back to waiting.
     */
    public void updateRetreat() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.energy <= 0) {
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

    /**
     * Waits until the action animation has ended and the actor is idle. A failed attack attempt
     * keeps mode 4, so the roll repeats next tick.
     */
    public void updateDecide() {
        if (this.partner == null) {
            return;
        }
        if (this.actionAnim == 0 && this.state == 0) {
            if (this.partner.state == 49 || this.partner.energy <= 0) {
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

    /**
     * drawSprite carries the slam: damage on frame 8 and the 60 px move at the end.
     */
    public void startSlammed() {
        setState((byte) 2);
    }

    /**
     * After lyingDuration ticks (5) an actor with no energy fades out; others enter state 15,
     * which drawSprite returns to idle when its sequence ends.
     */
    public void updateLying() {
        this.lyingTicks++;
        if (this.lyingTicks >= this.lyingDuration) {
            if (this.energy == 0) {
                setState((byte) 50);
            } else {
                setState((byte) 15);
            }
        }
    }

    /**
     * Uses equality, so stunTicks must be reset on entering a stun; the cases for 8, 9 and 20 in
     * setState do this.
     */
    public void tickStunned() {
        this.stunTicks++;
        if (this.stunTicks == this.stunDuration) {
            if (this.energy <= 0) {
                setState((byte) 50);
            } else {
                setState((byte) 0);
            }
        }
    }

    /**
     * Counts 15 ticks in the pit; then an actor without energy moves to the fade-out state.
     */
    public void updatePitFall() {
        this.respawnTimer++;
        if (this.respawnTimer == 15) {
            if (this.energy <= 0) {
                setState((byte) 50);
                return;
            }
            // The feet return to the saved probe point and the body is realigned before idling.
            this.groundX = this.probeX;
            this.groundY = this.probeY;
            commitBounds();
            setState((byte) 0);
        }
    }

    public void onHit() {
    }

    public void tickIdle() {
    }

    /**
     * Climbs 4 px per tick in the direction set by moveDir; moveVertical handles the ends.
     */
    public void updateClimb() {
        if (this.climbPaused) {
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

    /**
     * Vertical walking steps 4 px and horizontal 5 px, the same sizes the collision rules undo.
     */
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

    /**
     * Climbs the knockback arc: horizontal speed and the negated rise come from the arc kind's
     * tables. Directions 0 and 1 do not move the actor, but arcStep still advances.
     */
    public void updateKnockback() {
        switch (this.moveDir) {
            case 2:
                moveBy(-ARC_SPEEDS[this.arcKind], -ARC_TABLE[this.arcKind][this.arcStep]);
                break;
            case 3:
                moveBy(ARC_SPEEDS[this.arcKind], -ARC_TABLE[this.arcKind][this.arcStep]);
                break;
        }
        // After the last arc entry, state 12 replays the same table in reverse on the way down.
        this.arcStep++;
        if (this.arcStep >= ARC_TABLE[this.arcKind].length) {
            setState((byte) 12);
        }
    }

    /**
     * Descends along the arc in reverse. Once arcStep reaches 0 the first entry repeats, so the
     * actor keeps falling at that speed until a landing check changes state.
     */
    public void updateFall() {
        switch (this.moveDir) {
            case 2:
                moveBy(-ARC_SPEEDS[this.arcKind], ARC_TABLE[this.arcKind][this.arcStep]);
                break;
            case 3:
                moveBy(ARC_SPEEDS[this.arcKind], ARC_TABLE[this.arcKind][this.arcStep]);
                break;
        }
        // A landing during this step must not move arcStep.
        if (this.state == 14) {
            return;
        }
        if (this.arcStep > 0) {
            this.arcStep--;
        }
    }

    /**
     * Resolves a step downward, mirroring collideUpward: climb onto a 70 or 92 tile, step back
     * from TILE_EDGE, or fall where the ground ends.
     */
    public void collideDownward() {
        int row = this.groundY / TileMap.tileHeight;
        int leftCol = this.groundX / TileMap.tileWidth;
        int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        // The climb down snaps the feet to the top of the row and records the tile below as the
        // layer unless it is TILE_EDGE.
        if (TileMap.getAltTileValue(row, leftCol) != 70 && TileMap.getAltTileValue(row, leftCol) != 92) {
            if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                    && (this.groundX + this.groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
                this.groundX = rightCol * TileMap.tileWidth;
                this.groundY = row * TileMap.tileHeight;
                commitBounds();
                int belowTile = findTileBelow(0, -4);
                if (belowTile != TILE_EDGE) {
                    this.tileType = belowTile;
                }
                setState((byte) 16);
                return;
            }
        } else if (this.groundX % TileMap.tileWidth <= 6) {
            this.groundX = leftCol * TileMap.tileWidth;
            this.groundY = row * TileMap.tileHeight;
            commitBounds();
            int belowTile = findTileBelow(0, -4);
            if (belowTile != TILE_EDGE) {
                this.tileType = belowTile;
            }
            setState((byte) 16);
            return;
        }
        // TILE_EDGE undoes the 4 px step.
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.groundY -= 4;
            return;
        }
        // Both feet over -1: the actor falls (state 5) and its ground reference moves one layer
        // and one tile row up.
        if (tileA == -1 && tileB == -1) {
            setState((byte) 5);
            updateTile(0, -4);
            this.tileType--;
            adjustToTarget(0, -4);
            this.groundY -= TileMap.tileHeight;
            return;
        }
        // A slope or -1 under a foot, with an open or hazard neighbour and the feet outside the
        // slope's upper half, starts a fall from that foot's side.
        if (isSlopeTile(tileA) || tileA == -1) {
            int neighbour = TileMap.tileValueAt(row, leftCol + 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(0, -4);
                adjustToTarget(0, 0);
            }
        }
        // Same test for the right foot, using the right edge as the fall offset.
        if (isSlopeTile(tileB) || tileB == -1) {
            int neighbour = TileMap.tileValueAt(row, rightCol - 1);
            if ((neighbour == -1 || isHazardTile(neighbour)) && !groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(this.groundWidth, -4);
                adjustToTarget(this.groundWidth, 0);
            }
        }
    }

    /**
     * Landing test for a straight drop, using the body's bottom edge against the feet's tile.
     * TILE_EDGE lands the body on top of that row; otherwise the actor lands only once the body is
     * back over the feet's tile.
     */
    public void checkLandingDown() {
        int row = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
        int leftCol = this.bodyX / TileMap.tileWidth;
        int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
        int curRow = this.groundY / TileMap.tileHeight;
        int curCol = this.groundX / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.bodyY = (row * TileMap.tileHeight) - this.bodyHeight;
            rollbackBounds();
            setState((byte) 6);
        } else if (this.tileType == -1) {
        } else {
            // No landing while tileType is -1, since the branch above is empty.
            if (leftCol == curCol && row == curRow) {
                commitBounds();
                setState((byte) 6);
            }
        }
    }

    /**
     * Landing test while moving left, in fall states 5 and 12 only; a knockback fall lands in 13,
     * a jump in 6.
     */
    public void checkLandingLeft() {
        if (this.state != 5 && this.state != 12) {
            return;
        }
        int target = this.state == 12 ? 13 : 6;
        int row = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
        int leftCol = this.bodyX / TileMap.tileWidth;
        int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
        int curRow = this.groundY / TileMap.tileHeight;
        int curCol = this.groundX / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.bodyY = (row * TileMap.tileHeight) - this.bodyHeight;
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
            this.bodyY = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.bodyHeight;
            rollbackBounds();
            setState((byte) target);
        } else if (isSlopeTile(tileA)) {
            int slopeLevel = tileA - 20;
            if (slopeLevel == this.tileType && bodyInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.bodyY = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.bodyHeight;
                rollbackBounds();
                setState((byte) target);
            }
        }
    }

    /**
     * Mirror of checkLandingLeft using the right column for both the body and the feet.
     */
    public void checkLandingRight() {
        if (this.state != 5 && this.state != 12) {
            return;
        }
        int target = this.state == 12 ? 13 : 6;
        int row = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
        int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
        int leftCol = this.bodyX / TileMap.tileWidth;
        int curRow = this.groundY / TileMap.tileHeight;
        int curCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, rightCol);
        int tileB = TileMap.tileValueAt(row, leftCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.bodyY = (row * TileMap.tileHeight) - this.bodyHeight;
            rollbackBounds();
            setState((byte) target);
        } else if (this.tileType == -1) {
        } else {
            if (rightCol == curCol && row == curRow) {
                commitBounds();
                setState((byte) target);
            } else if (tileA == this.tileType) {
                this.bodyY = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.bodyHeight;
                rollbackBounds();
                setState((byte) target);
            } else if (isSlopeTile(tileA)) {
                int slopeLevel = tileA - 20;
                if (slopeLevel == this.tileType && bodyInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    this.bodyY = ((row * TileMap.tileHeight) + this.pixelOffsetY) - this.bodyHeight;
                    rollbackBounds();
                    setState((byte) target);
                }
            }
        }
    }

    /**
     * Moves an airborne actor: feet X and body X move and clamp to minX..maxX together, while only
     * the body moves vertically.
     */
    public void moveBy(int dx, int dy) {
        this.bodyY += dy;
        this.groundX += dx;
        this.groundX = this.groundX < this.minX ? this.minX : this.groundX;
        this.groundX = this.groundX > this.maxX ? this.maxX : this.groundX;
        this.bodyX += dx;
        this.bodyX = this.bodyX < this.minX ? this.minX : this.bodyX;
        this.bodyX = this.bodyX > this.maxX ? this.maxX : this.bodyX;
        switch (this.moveDir) {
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
        }
        // A body bottom below maxY means the actor fell out of the area, and the pit state 49
        // takes over.
        if (this.bodyY + this.bodyHeight > this.maxY) {
            setState((byte) 49);
        }
        // After a side collision the body X is pulled back to the feet.
        if (this.tileMap.checkSideCollisionDown(this)) {
            this.bodyX = this.groundX;
        }
    }

    /**
     * Rises through JUMP_TABLE while moving 5 px sideways. A landing that resets to idle stops the
     * step count.
     */
    public void updateJumpRise() {
        switch (this.moveDir) {
            case 2:
                moveBy(-5, -JUMP_TABLE[this.arcStep]);
                break;
            case 3:
                moveBy(5, -JUMP_TABLE[this.arcStep]);
                break;
        }
        if (this.state == 0) {
            return;
        }
        this.arcStep++;
        // After the last entry the fall state starts at that same entry and counts down; a table
        // of length 4 rises on steps 0 to 3, then falls on 3, 2, 1, 0, 0 and so on.
        if (this.arcStep == JUMP_TABLE.length) {
            setState((byte) 5);
        }
    }

    /**
     * Direction 1 falls straight down, as in a drop entry; once arcStep is 0 the first table entry
     * repeats.
     */
    public void updateJumpFall() {
        switch (this.moveDir) {
            case 1:
                moveBy(0, JUMP_TABLE[this.arcStep]);
                break;
            case 2:
                moveBy(-5, JUMP_TABLE[this.arcStep]);
                break;
            case 3:
                moveBy(5, JUMP_TABLE[this.arcStep]);
                break;
        }
        if (this.state == 0) {
            return;
        }
        if (this.arcStep > 0) {
            this.arcStep--;
        }
    }

    /**
     * Faces the actor and sets moveDir away from it: flipped (facing left) means the actor is on
     * the left, so moveDir 3 carries knockback to the right.
     */
    public void faceActor(Entity actor) {
        this.sprite.setFlipX(this.groundX > actor.groundX);
        setDirection(this.sprite.flipX ? (byte) 3 : (byte) 2);
    }

    /**
     * Turns the other actor toward this one and points its movement away from it; the hero's
     * direction goes through setMoveDir, other actors through setDirection.
     */
    public void faceOther(Actor other) {
        other.sprite.setFlipX(other.groundX > this.groundX);
        if (other == hero) {
            other.setMoveDir(other.sprite.flipX ? (byte) 3 : (byte) 2);
        } else {
            other.setDirection(other.sprite.flipX ? (byte) 3 : (byte) 2);
        }
    }

    public void setMoveDir(byte dir) {
        if (this.moveDir != dir) {
            this.moveDir = dir;
        }
    }
}
