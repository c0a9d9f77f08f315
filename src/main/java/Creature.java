/*
 * Runs one fighting creature on a tile map, either an enemy of the hero or an ally, from its
 * derived stats through its AI, its movement and its drawing. Each tick, update() runs updateAi()
 * first: hit-pause counting, hit checks against the hero and the current partner, facing, and the
 * subState mode machine (wait, chase, retreat, attack-wait). After that it runs the tick handler
 * for the current state. setState() is the single place where state changes and their side effects
 * happen: it picks the sprite sequence, applies damage through applyHit() and sets the arc index.
 * drawSprite() both draws the creature and moves animation-driven states on when their last frame
 * is reached. Walking goes through moveBy() and airborne arcs through moveStep(), and both resolve
 * tile collisions. The sprite sheet and images are held in static fields that the constructor
 * loads once and every instance shares.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Relies on Actor for position fields (groundX/Y is the foot point, bodyX/Y the drawn box),
 * bounds, the sprite and shared tables. Direction codes as used by updateWalk: 0 up, 1 down, 2
 * left, 3 right.
 */
public class Creature extends Actor implements GameConstants {
     /**
      * AI mode 0 to 4 that updateSubState dispatches on: idle, wait, chase, retreat, attack-wait.
      * setMode stores it after running that mode's entry action.
      */
     byte subState;
     /**
      * Score added by updateFadeOut once the death flash ends.
      */
     int reward;
     /**
      * Number of ticks updateWait counts in mode 1 before switching to chase.
      */
     int patience;
     /**
      * Chance value rolled in updateAttackWait to decide whether to attack again.
      */
     int attackChance;
     /**
      * Chance value rolled by canStartAttack to decide on a pounce.
      */
     int pounceChance;
     int specialChance;
     /**
      * Tick counter for mode 1; setMode(1) resets it to zero.
      */
     int waitTicks;
     /**
      * Absolute horizontal distance to partner or hero, refreshed by the updateDistances* methods
      * and read by isNear, isFar and canStartAttack.
      */
     int distX;
     /**
      * Absolute vertical distance, same source; the stun-aware variants set it to 0 while either
      * side is stunned.
      */
     int distY;
     /**
      * Walk destination; isAtTarget compares groundX/groundY with these within a small tolerance.
      */
     int targetX;
     int targetY;
     /**
      * Animation ids that pickRandomState chooses among when state 47 starts.
      */
     byte[] randomStates;
     /**
      * Hit-box kinds tested in order by findAttackSlot; the first kind present in the current
      * frame wins.
      */
     int[] attackKinds;
     /**
      * State forced on the partner by engageOther, indexed by attack kind minus one; kind 1 gives
      * 8 and kind 4 gives 98.
      */
     byte[] attackStates;
     /**
      * Animation ids played by startSpecialAnim, indexed by specialIndex.
      */
     byte[] specialAnims;
     int specialIndex;
     /**
      * Spawn behaviour. 0 is placed normally, 1 drops in from above (see reset), and 2 and 3 walk
      * in from outside the left or right bound until moveBy finds the body inside.
      */
     int entryMode;
     /**
      * Random horizontal offset from the partner used to pick a walk target.
      */
     int offsetX;
     /**
      * Random vertical offset from the partner used to pick a walk target.
      */
     int offsetY;
     /**
      * When true, isAtTarget reports arrival whatever the distance. Idle entry, bound clamps and
      * blocked moves set it so the AI stops waiting on a walk it cannot finish.
      */
     boolean reachedTarget;
     /**
      * Count of kind-1 hit boxes that drawHitBox found in the current frame.
      */
     int hitBoxCount;
     int tickCounter;
     /**
      * Scratch rectangle {x, y, w, h} that loadHitBoxes fills before a collides() test.
      */
     int[] hitRect;
     /**
      * Hero attack slot found in interactWithPlayer; slot minus one indexes HIT_REACTIONS.
      */
     int pickedIndex;
     /**
      * This creature's attack slot found in engageOther; slot minus one indexes attackStates.
      */
     int attackIndex;
    /**
     * Sheet data shared by every Creature; the first constructor call loads it.
     */
    static ResourceLoader sheetData;
     /**
      * Horizontal distance at which a pounce may start; canStartAttack sets it before testing.
      */
     int pounceRange;
    /**
     * Sprite images shared by enemy creatures, loaded once from the sheet data.
     */
    static Image[] baseImages;
    /**
     * Image names whose entries are replaced for ally sprites; the static initializer fills it.
     */
    static String[] spriteFileNames;
    /**
     * Positions in the image array that the images named in spriteFileNames replace, matched index
     * for index.
     */
    static int[] overlayIndices;
    /**
     * Copy of baseImages with the ally overlays swapped in; only ally sprites use it.
     */
    static Image[] activeImages;

    /**
     * Table base plus 20 per level, so a level 4 creature has 80 more energy than a level 0 one of
     * the same type.
     */
    public int calcMaxEnergy() {
        return GameConstants.HP_TABLE[typeIndex] + level * 20;
    }

    /**
     * Table base plus 3 per level, e.g. level 2 adds 6 score points.
     */
    public int computeReward() {
        return GameConstants.REWARD_TABLE[typeIndex] + level * 3;
    }

    /**
     * Subtracts the level, so higher-level creatures wait fewer ticks before chasing; with a table
     * value of 30, level 2 gives 28.
     */
    public int calcPatience() {
        return GameConstants.PATIENCE_TABLE[typeIndex] - level;
    }

    /**
     * Chance grows by 2 per level; level 4 adds 8 to the table value.
     */
    public int computeAttackChance() {
        return GameConstants.ATTACK_CHANCE_TABLE[typeIndex] + level * 2;
    }

    /**
     * Same scaling as the attack chance: table value plus 2 per level.
     */
    public int computePounceChance() {
        return GameConstants.JUMP_IN_CHANCE_TABLE[typeIndex] + level * 2;
    }

    /**
     * Same scaling: table value plus 2 per level.
     */
    public int computeSpecialChance() {
        return GameConstants.SPECIAL_CHANCE_TABLE[typeIndex] + level * 2;
    }

    public void setEnergy(final int energy) {
        this.energy = energy;
    }

    /**
     * Refills energy to the maximum the constructor computed from type and level.
     */
    public void resetEnergy() {
        this.energy = this.maxEnergy;
    }

    /**
     * Puts the creature on the hero's foot point with the hero's tile, zone and bounds, idle in
     * mode 0 and facing direction 3. Clearing partner makes updateTargetDirection pick a new
     * target on the next AI tick.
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

    public void noopWhenPlayer() {
        if (this.ally) {
            return;
        }
    }

    /**
     * State 22 resets the arc (kind 3) and stops AI mode; drawSprite then moves it to 23 when the
     * throw animation ends.
     */
    public void startThrown() {
        this.setState((byte)22);
    }

    public void resetToIdle() {
        this.setState((byte)0);
    }

    /**
     * Direction follows current sprite facing, flipped meaning left (2); state 21 then re-faces
     * toward the partner and snaps beside it.
     */
    public void startGrabbed() {
        if (this.isFacingLeft()) {
            this.setDirection((byte)2);
        }
        else {
            this.setDirection((byte)3);
        }
        this.setState((byte)21);
    }

    public void setTarget(final Actor target) {
        this.partner = target;
    }

    /**
     * Runs each tick in state 50. deathTimer also makes drawSprite skip every fourth frame, so the
     * creature blinks until FLASH_TIME is reached. It is then marked dead and its reward is
     * scored. A creature spawned from a special object is removed from that object while the game
     * countdown is still positive.
     */
    public void updateFadeOut() {
        ++this.deathTimer;
        if (this.deathTimer >= FLASH_TIME) {
            this.dead = true;
            this.game.addScore(this.reward);
            if (this.fromSpecial && this.game.countdownValue > 0) {
                this.game.findSpecialObject().removeActor(this);
            }
        }
    }

    /**
     * Subtracts damage by hit type and shows the health card for 20 ticks. The bonus is dropped
     * for allies, and for enemies whose partner is not the hero. For example, hit type 9 with
     * bonus 4 on an enemy fighting the hero costs 7 energy. Energy already at 0 ignores further
     * hits, so a nested setState(98) after a kill does no extra damage.
     */
    public void applyHit(final byte hitType, int bonus) {
        if (energy == 0) {
            return;
        }
        // cardTimer counts down in update(), which hides the card when it reaches zero.
        cardTimer = 20;
        if (ally) {
            bonus = 0;
            game.showAllyCard(this);
        } else {
            if (partner != hero) {
                bonus = 0;
            }
            game.showEnemyCard(this);
        }
        switch (hitType) {
        case 8: {
            energy -= 2 + bonus;
            break;
        }
        case 9: {
            energy -= 3 + bonus;
            break;
        }
        case 100: {
            energy -= 8 + bonus;
            break;
        }
        case 98: {
            energy -= 5 + bonus;
            break;
        }
        case 20: {
            energy -= 3 + bonus;
            break;
        }
        case 99: {
            energy -= 10 + bonus;
            break;
        }
        // Type 49 (falling into a pit) sets energy negative; the clamp below turns that into 0.
        case 49: {
            energy = -20;
            break;
        }
        }
        // Light hits (8, 9, 20) that kill switch to the knockdown state 98 so the body is thrown
        // rather than staggered; the heavier types already lead into a knockdown through setState.
        if (energy <= 0) {
            energy = 0;
            Label_0287: {
                switch (hitType) {
                case 8: {
                    setState((byte)98);
                    break Label_0287;
                }
                case 9: {
                    setState((byte)98);
                    break Label_0287;
                }
                case 20: {
                    setState((byte)98);
                    break;
                }
                }
            }
        }
        // Screen shake only while the hero is in state 48.
        if (hero.getState() == 48) {
            MainCanvas.startShake(2);
        }
    }

    /**
     * Called on entering state 47. The chance(25) roll drops straight back to idle; otherwise one
     * entry of randomStates is played as the action animation.
     */
    public void pickRandomState() {
        if (MainCanvas.chance(25)) {
            this.setState((byte)0);
        }
        else {
            this.setAnimation(this.randomStates[MainCanvas.randomInt(0, this.randomStates.length - 1)]);
        }
    }

    public void startSpecialAnim() {
        this.setAnimation(this.specialAnims[this.specialIndex]);
    }

    /**
     * Plain assignment of direction (0 up, 1 down, 2 left, 3 right); it does not change sprite
     * facing.
     */
    public void setDirection(final byte moveDir) {
        if (this.moveDir != moveDir) {
            this.moveDir = moveDir;
        }
    }

    /**
     * Entry action for chase mode. If the partner is climbing (state 16), the creature idles when
     * within 36 px horizontally; otherwise it walks straight along its own row to the partner's x.
     * Otherwise, more than 36 px away picks a random horizontal target, and lined up horizontally
     * but more than 7 px off vertically picks a vertical one. If neither applies, the state is
     * left as it is.
     */
    public void updateChase() {
        this.updateDistancesToTarget();
        if (this.partner.state == 16) {
            if (this.distX <= 36) {
                this.setState((byte)0);
                return;
            }
            this.targetX = this.partner.groundX;
            this.targetY = this.groundY;
            if (this.groundX < this.targetX) {
                this.setDirection((byte)3);
            }
            else {
                this.setDirection((byte)2);
            }
            this.setState((byte)1);
            return;
        }
        else if (this.distX > 36) {
            this.chooseRandomTarget();
        }
        else if (this.distY > 7) {
            this.chooseAlternateTarget();
        }
    }

    /**
     * Picks a point up to 36 px either side of the partner, clamped to minX..maxX, e.g. partner at
     * 200 with offset 30 and maxX 220 gives 220. If either corner of that point is an empty tile
     * (-1) and the creature is not standing on an edge tile, it walks vertically instead, to
     * within 7 px of the partner's row.
     */
    public void chooseRandomTarget() {
        this.offsetX = MainCanvas.randomInt(-36, 36);
        this.targetX = this.partner.groundX + this.offsetX;
        this.targetX = ((this.targetX < this.minX) ? this.minX : this.targetX);
        this.targetX = ((this.targetX > this.maxX) ? this.maxX : this.targetX);
        this.targetY = this.groundY;
        if (this.groundX < this.targetX) {
            this.setDirection((byte)3);
        }
        else {
            this.setDirection((byte)2);
        }
        if ((TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1 || TileMap.tileValueAt(this.targetY / TileMap.tileHeight, (this.targetX + this.groundWidth) / TileMap.tileWidth) == -1) && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, this.groundX / TileMap.tileWidth) != TILE_EDGE && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, (this.groundX + this.groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
            this.offsetY = MainCanvas.randomInt(-7, 7);
            this.targetX = this.groundX;
            this.targetY = this.partner.groundY + this.offsetY;
            this.targetY = ((this.targetY < this.minY) ? this.minY : this.targetY);
            this.targetY = ((this.targetY > this.maxY) ? this.maxY : this.targetY);
            if (this.groundY < this.targetY) {
                this.setDirection((byte)1);
            }
            else {
                this.setDirection((byte)0);
            }
        }
        this.setState((byte)1);
    }

    /**
     * Vertical-first variant of chooseRandomTarget. On an edge tile it cannot move vertically and
     * just idles. If the vertical target's tile is empty (-1), it falls back to a horizontal
     * target near the partner.
     */
    public void chooseAlternateTarget() {
        if (TileMap.tileValueAt(this.groundY / TileMap.tileHeight, this.groundX / TileMap.tileWidth) != TILE_EDGE && TileMap.tileValueAt(this.groundY / TileMap.tileHeight, (this.groundX + this.groundWidth) / TileMap.tileWidth) != TILE_EDGE) {
            this.offsetY = MainCanvas.randomInt(-7, 7);
            this.targetX = this.groundX;
            this.targetY = this.partner.groundY + this.offsetY;
            this.targetY = ((this.targetY < this.minY) ? this.minY : this.targetY);
            this.targetY = ((this.targetY > this.maxY) ? this.maxY : this.targetY);
            if (this.groundY < this.targetY) {
                this.setDirection((byte)1);
            }
            else {
                this.setDirection((byte)0);
            }
            if (TileMap.tileValueAt(this.targetY / TileMap.tileHeight, this.targetX / TileMap.tileWidth) == -1) {
                this.offsetX = MainCanvas.randomInt(-36, 36);
                this.targetX = this.partner.groundX + this.offsetX;
                this.targetX = ((this.targetX < this.minX) ? this.minX : this.targetX);
                this.targetX = ((this.targetX > this.maxX) ? this.maxX : this.targetX);
                this.targetY = this.groundY;
                if (this.groundX < this.targetX) {
                    this.setDirection((byte)3);
                }
                else {
                    this.setDirection((byte)2);
                }
            }
            this.setState((byte)1);
            return;
        }
        this.setState((byte)0);
    }

    /**
     * Tolerance is 5 px horizontally and 4 px vertically, e.g. ground (103, 50) against target
     * (100, 53) counts as arrived.
     */
    public boolean isAtTarget() {
        return this.reachedTarget || (MainCanvas.absoluteValue(this.groundX - this.targetX) <= 5 && MainCanvas.absoluteValue(this.groundY - this.targetY) <= 4);
    }

    /**
     * Central state transition; re-entering the current state does nothing. prevState is recorded
     * before the entry action, so air checks such as isAirborneState(prevState) see the old state.
     * Some entry actions call setState again, chaining e.g. 98 into 10.
     */
    public void setState(final byte state) {
        if (this.state != state) {
            this.prevState = this.state;
            this.state = state;
            // The sprite sequence id equals the state id, except for 47 (animation chosen by
            // pickRandomState), 5 while an action animation is playing, and states 98 and above,
            // which hand over to state 10 and its sequence.
            if (this.state != 47 && (this.state != 5 || this.actionAnim <= 0) && this.state < 98) {
                this.sprite.setSequence(this.state);
            }
            switch (this.state) {
                case 0: {
                    // Idle counts as arrived, so isAtTarget holds until a new walk target is
                    // chosen.
                    this.reachedTarget = true;
                    this.actionAnim = 0;
                    this.updateTargetDirection();
                    return;
                }
                case 1: {
                    this.reachedTarget = false;
                    return;
                }
                case 2: {
                    this.setMode((byte)0);
                    return;
                }
                case 4: {
                    break;
                }
                case 5: {
                    // Falling shows action animation 7. The arc index starts at the end of
                    // JUMP_TABLE and updateJumpFall counts it down, so the fall replays the rise
                    // speeds in reverse.
                    this.setAnimation((byte)7);
                    this.arcStep = Actor.JUMP_TABLE.length - 1;
                    return;
                }
                case 6: {
                    // Landing from a jump spawns effect 0 at the feet centre.
                    this.game.spawnEffect(0, this.groundX + this.groundWidth / 2, this.groundY);
                    return;
                }
                case 8: {
                    // Light hit: damage with the hero's current bonus, stun counter restarted for
                    // tickStunned. A creature hit while airborne is sent into the knockback fall
                    // instead.
                    this.applyHit((byte)8, this.hero.computeDamage());
                    this.stunTicks = 0;
                    if (isAirborneState(this.prevState)) {
                        this.arcKind = 1;
                        this.setState((byte)12);
                    }
                    return;
                }
                case 9: {
                    this.applyHit((byte)9, this.hero.computeDamage());
                    this.stunTicks = 0;
                    if (isAirborneState(this.prevState)) {
                        this.arcKind = 1;
                        this.setState((byte)12);
                    }
                    return;
                }
                case 11: {
                    // Knockback arc kind 1 starts at index 2, skipping the first two rise steps;
                    // other kinds start at 0.
                    if (this.arcKind == 1) {
                        this.arcStep = 2;
                        return;
                    }
                    this.arcStep = 0;
                    return;
                }
                case 12: {
                    this.actionAnim = 0;
                    // Fall replays the current arc kind from its last index down to 0.
                    this.arcStep = Actor.ARC_TABLE[this.arcKind].length - 1;
                    return;
                }
                case 13: {
                    this.game.spawnEffect(0, this.groundX + this.groundWidth / 2, this.groundY);
                    return;
                }
                case 14: {
                    this.lyingTicks = 0;
                    return;
                }
                case 16: {
                    this.climbPaused = false;
                    return;
                }
                case 20: {
                    this.applyHit((byte)20, this.hero.computeDamage());
                    this.stunTicks = 0;
                    if (isAirborneState(this.prevState)) {
                        this.arcKind = 1;
                        this.setState((byte)12);
                    }
                    return;
                }
                case 21: {
                    // Held creature faces the same way as its holder (partner facing left gives
                    // direction 3 and unflipped) and is snapped 12 px beside it, with AI mode
                    // cleared.
                    if (this.partner.isFacingLeft()) {
                        this.setDirection((byte)3);
                        this.setFacing(3);
                    }
                    else {
                        this.setDirection((byte)2);
                        this.setFacing(2);
                    }
                    this.moveBesideTarget();
                    this.setMode((byte)0);
                    return;
                }
                case 22: {
                    // Thrown: motion stopped, arc kind 3 from index 0, AI mode cleared.
                    this.updateTile(0, 0);
                    this.arcStep = 0;
                    this.arcKind = 3;
                    this.setMode((byte)0);
                    return;
                }
                case 23: {
                    // Takes damage type 98 (5 plus bonus), then falls through to the shared tail
                    // below.
                    this.applyHit((byte)98, this.hero.computeDamage());
                    break;
                }
                case 47: {
                    this.pickRandomState();
                    return;
                }
                case 48: {
                    this.startSpecialAnim();
                    return;
                }
                case 49: {
                    // Pit fall: respawnTimer restarts for updatePitFall, and applyHit(49) empties
                    // energy.
                    this.respawnTimer = 0;
                    this.applyHit((byte)49, 0);
                    return;
                }
                case 50: {
                    // Fade-out shows the lying sequence 14 and restarts deathTimer; entryMode 0
                    // keeps draw() from hiding it during camera moves.
                    this.entryMode = 0;
                    this.deathTimer = 0;
                    this.sprite.setSequence(14);
                    return;
                }
                case 98: {
                    // Knockdown variants 98, 99 and 100 deal 5, 10 and 8 plus bonus and use arc
                    // kinds 1, 0 and 2. All continue into state 10, whose animation leads to the
                    // knockback arc in state 11.
                    this.updateTile(0, 0);
                    this.applyHit((byte)98, this.hero.computeDamage());
                    this.setMode((byte)0);
                    this.arcKind = 1;
                    this.setState((byte)10);
                    return;
                }
                case 99: {
                    this.updateTile(0, 0);
                    this.applyHit((byte)99, this.hero.computeDamage());
                    this.setMode((byte)0);
                    this.arcKind = 0;
                    this.setState((byte)10);
                    return;
                }
                case 100: {
                    this.updateTile(0, 0);
                    this.applyHit((byte)100, this.hero.computeDamage());
                    this.setMode((byte)0);
                    this.arcKind = 2;
                    this.setState((byte)10);
                    return;
                }
                default: {
                    return;
                }
            }
            // states 4 and 23 stop the motion and restart the jump curve
            this.updateTile(0, 0);
            this.arcStep = 0;
        }
    }

    @Override
    public void draw(final Graphics graphics) {
        // Only creatures whose zoneIndex matches the map's current zone are drawn; hidden allies
        // and creatures still walking in during a camera move are skipped.
        if (TileMap.currentTeam != this.zoneIndex) {
            return;
        }
        if (this.ally && TileMap.allyHidden) {
            return;
        }
        if (this.game.cameraMoving && (this.entryMode == 2 || this.entryMode == 3)) {
            return;
        }
        this.drawShadow(graphics);
        this.drawSprite(graphics);
    }

    /**
     * Draws a black 3-px bar at the feet, plus a line one pixel wider on the left, in view
     * coordinates.
     */
    public void drawShadow(final Graphics graphics) {
        MainCanvas.resetClip(graphics);
        graphics.setColor(0);
        if (this.ally) {
            graphics.fillRect(this.groundX - TileMap.viewX, this.groundY - 1 - TileMap.viewY, this.groundWidth, 3);
            graphics.drawLine(this.groundX - 1 - TileMap.viewX, this.groundY - TileMap.viewY, this.groundX + this.groundWidth - TileMap.viewX, this.groundY - TileMap.viewY);
        }
        else {
            graphics.fillRect(this.groundX - TileMap.viewX, this.groundY - 1 - TileMap.viewY, this.groundWidth, 3);
            graphics.drawLine(this.groundX - 1 - TileMap.viewX, this.groundY - TileMap.viewY, this.groundX + this.groundWidth - TileMap.viewX, this.groundY - TileMap.viewY);
        }
    }

    public void startHeld() {
        this.setState((byte)21);
    }

    /**
     * Places the creature 12 px to the right of the partner when its sprite is flipped and 12 px
     * to the left otherwise, on the partner's row; partner at x 100 with flip gives 112.
     */
    public void moveBesideTarget() {
        int y = this.partner.groundY;
        final int x;
        if (this.sprite.flipX) {
            x = this.partner.groundX + 12;
        }
        else {
            x = this.partner.groundX - 12;
        }
        this.setPosition(x, y);
    }

    /**
     * Same placement as moveBesideTarget but relative to any actor.
     */
    public void moveBesideActor(final Actor other) {
        int y = other.groundY;
        final int x;
        if (this.sprite.flipX) {
            x = other.groundX + 12;
        }
        else {
            x = other.groundX - 12;
        }
        this.setPosition(x, y);
    }

    /**
     * Facing value 2 flips the sprite; any other value unflips it.
     */
    public void setFacing(final int facing) {
        this.sprite.setFlipX(facing == 2);
    }

    public boolean isFacingLeft() {
        return this.sprite.flipX;
    }

    /**
     * Overlays a one-shot animation on the current state; drawSprite clears actionAnim when its
     * last frame is reached.
     */
    public void setAnimation(final byte action) {
        if (this.actionAnim != action) {
            this.actionAnim = action;
            this.sprite.setSequence(this.actionAnim);
        }
    }

    /**
     * Sequence 7 is the animation that state 5 plays through setAnimation(7).
     */
    public boolean isJumpAttacking() {
        return this.sprite.sequence == 7;
    }

    /**
     * Attack checks in engageOther run only in the random and special animation states, or while
     * sequence 7 plays.
     */
    public boolean isInAttackState() {
        return this.state == 47 || this.state == 48 || this.sprite.sequence == 7;
    }

    /**
     * Returns the first attack kind (1 to 4) that has hit boxes in the current frame, or -1; the
     * caller uses the kind minus one as an index, e.g. kind 3 gives attackStates[2] = 20.
     */
    public int findAttackSlot() {
        for (int i = 0; i < this.attackKinds.length; ++i) {
            if (this.sprite.getHitBoxCount(this.attackKinds[i]) > 0) {
                return this.attackKinds[i];
            }
        }
        return -1;
    }

    /**
     * Outlines the first kind-1 box in cyan (65535 is 0x00FFFF), shifted by the view offset.
     */
    public void drawHitBox(final Graphics graphics) {
        MainCanvas.resetClip(graphics);
        this.hitBoxCount = this.sprite.getHitBoxCount(1);
        if (this.hitBoxCount != 0) {
            this.sprite.loadHitBox(1, 0);
            graphics.setColor(65535);
            graphics.drawRect(this.sprite.hitBox[0] - TileMap.viewX, this.sprite.hitBox[1] - TileMap.viewY, this.sprite.hitBox[2], this.sprite.hitBox[3]);
        }
    }

    /**
     * Draws the sprite and also drives the animation-timed transitions, so state changes here
     * depend on frames being drawn. The sprite is anchored at the bottom centre of the body box.
     */
    public void drawSprite(final Graphics graphics) {
        // Pit states stay invisible, including the fade-out that follows a pit.
        if (this.state == 49) {
            return;
        }
        if (this.state == 50 && this.prevState == 49) {
            return;
        }
        // blink while recovering or fading out
        if (this.respawnTimer > 0) {
            // respawnTimer counts up in updatePitFall and down here, so after a pit respawn the
            // creature blinks for the remaining ticks.
            --this.respawnTimer;
            if (this.respawnTimer % 4 == 0) {
                return;
            }
        }
        if (this.deathTimer > 0 && this.deathTimer % 4 == 0) {
            return;
        }
        this.sprite.setPosX(this.bodyX + this.halfBodyWidth);
        this.sprite.setPosY(this.bodyY + this.bodyHeight);
        this.sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);
        switch (this.state) {
            case 3: {
                // Jump wind-up ends on its last frame and the rise begins.
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)4);
                    break;
                }
                break;
            }
            case 2: {
                // Slam: frame 8 applies the heavy hit. On the last frame the creature is moved 60
                // px the way it faces and laid down, and side collision runs every frame to keep
                // it out of walls.
                if (this.sprite.frameIndex == 8) {
                    this.takeHeavyHit();
                }
                if (this.sprite.isLastFrame()) {
                    if (this.isFacingLeft()) {
                        this.groundX -= 60;
                    }
                    else {
                        this.groundX += 60;
                    }
                    this.commitBounds();
                    this.setState((byte)14);
                }
                this.moveDir = 0;
                tileMap.checkSideCollision(this);
                break;
            }
            case 15: {
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 6: {
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 13: {
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)14);
                    break;
                }
                break;
            }
            case 22: {
                if (this.sprite.isLastFrame()) {
                    // Throw release: the body moves 60 px in the throw direction and 50 px up, and
                    // groundX follows so later collision uses the new column.
                    if (this.moveDir == 2) {
                        this.bodyX -= 60;
                    }
                    else {
                        this.bodyX += 60;
                    }
                    this.bodyY -= 50;
                    this.groundX = this.bodyX;
                    this.setState((byte)23);
                    break;
                }
                break;
            }
            case 23: {
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)12);
                    break;
                }
                break;
            }
            case 8:
            case 9: {
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 47: {
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)0);
                    break;
                }
                break;
            }
            case 10: {
                if (this.sprite.isLastFrame()) {
                    this.setState((byte)11);
                    break;
                }
                break;
            }
        }
        // Frames do not advance during climb or hit pauses; climbing down (direction 1) plays the
        // climb animation backwards.
        if (!this.climbPaused && !this.hitPaused) {
            if (this.state == 16 && this.moveDir == 1) {
                this.sprite.retreatFrame(MainCanvas.animationsPaused);
            }
            else {
                this.sprite.advanceFrame(MainCanvas.animationsPaused);
            }
        }
        // Once a one-shot action ends it is cleared; after the fall pose (7) sequence 5 is
        // restored.
        if (this.actionAnim > 0 && this.sprite.isLastFrame()) {
            if (this.actionAnim == 7) {
                this.sprite.setSequence(5);
            }
            this.actionAnim = 0;
        }
    }

    /**
     * Slam damage: a flat 15 energy clamped at 0, no bonus, with a stronger shake than applyHit.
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
     * Climb step: the body is kept inside minY..maxY, and reaching either end reverses the
     * direction so the matching end check runs.
     */
    public void moveY(final int delta) {
        this.bodyY += delta;
        if (this.bodyY < this.minY) {
            this.bodyY = this.minY;
            this.setDirection((byte)1);
        }
        if (this.bodyY > this.maxY - this.bodyHeight) {
            this.bodyY = this.maxY - this.bodyHeight;
            this.setDirection((byte)0);
        }
        switch (this.moveDir) {
            case 0: {
                this.checkClimbTop();
                break;
            }
            case 1: {
                this.checkClimbBottom();
                break;
            }
        }
    }

    /**
     * Upward walk resolution. A ladder cell (alt value 70 or 92) within 6 px of the ladder's
     * column edge snaps the creature onto it and starts climbing. If both foot corners are over
     * empty tiles, the creature is held at the bottom of that row. A hazard corner pushes the
     * creature 4 px back down. Each block sets reachedTarget so the AI stops the walk.
     */
    public void collideUpward() {
        final int row = this.groundY / TileMap.tileHeight;
        final int leftCol = this.groundX / TileMap.tileWidth;
        final int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        final int tileA = TileMap.tileValueAt(row, leftCol);
        final int tileB = TileMap.tileValueAt(row, rightCol);
        if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
            // With a tile width of 16, groundX 100 is in column 6 at remainder 4, within the 6-px
            // window, and snaps to x 96.
            if (this.groundX % TileMap.tileWidth <= 6) {
                this.groundX = leftCol * TileMap.tileWidth;
                // On an edge tile the foot is set one pixel lower than the row bottom.
                if (tileA == TILE_EDGE) {
                    this.groundY = (row + 1) * TileMap.tileHeight + 1;
                }
                else {
                    this.groundY = (row + 1) * TileMap.tileHeight;
                }
                this.commitBounds();
                this.setState((byte)16);
                return;
            }
        }
        else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92) && (this.groundX + this.groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
            this.groundX = rightCol * TileMap.tileWidth;
            if (tileB == TILE_EDGE) {
                this.groundY = (row + 1) * TileMap.tileHeight + 1;
            }
            else {
                this.groundY = (row + 1) * TileMap.tileHeight;
            }
            this.commitBounds();
            this.setState((byte)16);
            return;
        }
        if (tileA == -1 && tileB == -1) {
            this.groundY = (row + 1) * TileMap.tileHeight;
            this.reachedTarget = true;
            return;
        }
        if (tileA == -1) {
            if (isHazardTile(tileB)) {
                this.groundY += 4;
                this.reachedTarget = true;
                return;
            }
        }
        else if (isHazardTile(tileA) && TileMap.tileValueAt(row, leftCol + 1) != -1 && this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            this.groundY += 4;
            this.reachedTarget = true;
            return;
        }
        if (tileB == -1) {
            if (isHazardTile(tileA)) {
                this.groundY += 4;
                this.reachedTarget = true;
            }
        }
        else if (isHazardTile(tileB) && TileMap.tileValueAt(row, rightCol - 1) != -1 && this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            this.groundY += 4;
            this.reachedTarget = true;
        }
    }

    /**
     * States treated as walking for wall handling: step back and jump instead of being placed
     * exactly.
     */
    public boolean isMovingState() {
        return this.state == 1 || this.state == 46 || this.state == 48;
    }

    /**
     * Left-moving tile resolution; dx is the signed step and back undoes it. Knockback states 11
     * and 12 bounce off a hazard wall, reversing to the right with an effect. Walkers step back
     * and jump if the tile two rows up is solid, or else stop. Gaps are then handled by stepping a
     * tile row and jumping, or by snapping.
     */
    public void resolveWallLeft(final int dx) {
        final int back = -dx;
        int row = this.groundY / TileMap.tileHeight;
        final int leftCol = this.groundX / TileMap.tileWidth;
        final int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            return;
        }
        final boolean knockedBack = this.state == 11 || this.state == 12;
        boolean moved = false;
        if (tileA == -1) {
            if (isHazardTile(tileB)) {
                moved = true;
                if (knockedBack) {
                    // Bounce position is derived from how deep the foot is in its tile row, so
                    // deeper feet are placed further left in the tile.
                    this.groundX = rightCol * TileMap.tileWidth + TileMap.tileWidth - this.groundY % TileMap.tileHeight;
                    this.bodyX = this.groundX;
                    this.moveDir = 3;
                    this.sprite.toggleFlipX();
                    this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
                    return;
                }
                if (this.isMovingState()) {
                    if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                        this.groundX += back;
                        this.bodyX = this.groundX;
                        this.setState((byte)4);
                    }
                    else {
                        this.groundX += back;
                        this.bodyX = this.groundX;
                        this.reachedTarget = true;
                    }
                    return;
                }
            }
        }
        else if (isHazardTile(tileA) && this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (knockedBack) {
                this.groundX = leftCol * TileMap.tileWidth + TileMap.tileWidth - this.groundY % TileMap.tileHeight;
                this.bodyX = this.groundX;
                this.moveDir = 3;
                this.sprite.toggleFlipX();
                this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
                return;
            }
            moved = true;
            if (this.isMovingState()) {
                if (TileMap.tileValueAt(row - 2, leftCol) != -1) {
                    this.groundX += back;
                    this.bodyX = this.groundX;
                    this.setState((byte)4);
                }
                else {
                    this.groundX += back;
                    this.bodyX = this.groundX;
                    this.reachedTarget = true;
                }
                return;
            }
        }
        // After a hazard step the row is read again so the gap checks below see current tiles.
        if (moved) {
            row = this.groundY / TileMap.tileHeight;
            tileA = TileMap.tileValueAt(row, leftCol);
            tileB = TileMap.tileValueAt(row, rightCol);
        }
        if (tileA == -1 || isHazardTile(tileA)) {
            if (tileB == -1) {
                if (this.isMovingState()) {
                    // On a hazard step over a gap, a walker shifts to the next tile layer
                    // (tileType - 1) and one tile height is subtracted from groundY before
                    // jumping.
                    if (moved) {
                        this.updateTile(this.groundWidth + back, -back);
                        --this.tileType;
                        this.adjustToTarget(this.groundWidth, -back);
                        this.groundY -= TileMap.tileHeight;
                    }
                    this.groundX += back;
                    this.bodyX = this.groundX;
                    this.setState((byte)4);
                    return;
                }
                if (moved) {
                    this.snapTo(this.groundWidth, -back, this.tileAt(this.groundWidth, -back) - 1);
                    this.groundY -= TileMap.tileHeight;
                    return;
                }
                this.adjustToTarget(this.groundWidth, 0);
                return;
            }
            else if (isSlopeTile(tileB)) {
                if (!this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    if (this.isMovingState()) {
                        this.groundX += back;
                        this.bodyX = this.groundX;
                        this.setState((byte)4);
                        return;
                    }
                    this.adjustToTarget(this.groundWidth, 0);
                }
            }
        }
    }

    /**
     * Mirror of resolveWallLeft for rightward steps; dx is positive here, so subtracting it undoes
     * the step and a bounce reverses to direction 2.
     */
    public void resolveWallRight(final int dx) {
        int row = this.groundY / TileMap.tileHeight;
        final int leftCol = this.groundX / TileMap.tileWidth;
        final int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        int tileA = TileMap.tileValueAt(row, leftCol);
        int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            return;
        }
        final boolean knockedBack = this.state == 11 || this.state == 12;
        boolean moved = false;
        if (tileB == -1) {
            if (isHazardTile(tileA)) {
                moved = true;
                if (knockedBack) {
                    this.groundX = leftCol * TileMap.tileWidth + this.groundY % TileMap.tileHeight - this.groundWidth;
                    this.bodyX = this.groundX;
                    this.moveDir = 2;
                    this.sprite.toggleFlipX();
                    this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
                    return;
                }
                if (this.isMovingState()) {
                    if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                        this.groundX -= dx;
                        this.bodyX = this.groundX;
                        this.setState((byte)4);
                    }
                    else {
                        this.groundX -= dx;
                        this.bodyX = this.groundX;
                        this.reachedTarget = true;
                    }
                    return;
                }
            }
        }
        else if (isHazardTile(tileB) && this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            if (knockedBack) {
                this.groundX = rightCol * TileMap.tileWidth + this.groundY % TileMap.tileHeight - this.groundWidth;
                this.bodyX = this.groundX;
                this.moveDir = 2;
                this.sprite.toggleFlipX();
                this.game.spawnEffect(1, this.groundX + this.groundWidth / 2, this.sprite.posY);
                return;
            }
            moved = true;
            if (this.isMovingState()) {
                if (TileMap.tileValueAt(row - 2, rightCol) != -1) {
                    this.groundX -= dx;
                    this.bodyX = this.groundX;
                    this.setState((byte)4);
                }
                else {
                    this.groundX -= dx;
                    this.bodyX = this.groundX;
                    this.reachedTarget = true;
                }
                return;
            }
        }
        if (moved) {
            row = this.groundY / TileMap.tileHeight;
            tileA = TileMap.tileValueAt(row, leftCol);
            tileB = TileMap.tileValueAt(row, rightCol);
        }
        if (tileB == -1 || isHazardTile(tileB)) {
            if (tileA == -1) {
                if (this.isMovingState()) {
                    if (moved) {
                        this.updateTile(-dx, -dx);
                        --this.tileType;
                        this.adjustToTarget(0, -dx);
                        this.groundY -= TileMap.tileHeight;
                    }
                    this.groundX -= dx;
                    this.bodyX = this.groundX;
                    this.setState((byte)4);
                    return;
                }
                if (moved) {
                    this.snapTo(0, -dx, this.tileAt(0, -dx) - 1);
                    this.groundY -= TileMap.tileHeight;
                    return;
                }
                this.adjustToTarget(0, 0);
            }
            else if (isSlopeTile(tileA) && !this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (this.isMovingState()) {
                    this.groundX -= dx;
                    this.bodyX = this.groundX;
                    this.setState((byte)4);
                    return;
                }
                this.adjustToTarget(0, 0);
            }
        }
    }

    /**
     * Chooses a partner when there is none. With no candidate the creature copies the hero's
     * facing. Only idle or walking creatures turn toward their partner, so hit or airborne poses
     * keep their facing.
     */
    public void updateTargetDirection() {
        if (this.partner == null) {
            this.partner = this.game.pickTarget(this.ally);
            if (this.partner == null) {
                this.setFlip(this.hero.isFlipped());
                return;
            }
        }
        if (this.state != 0 && this.state != 1) {
            return;
        }
        if (this.groundX < this.partner.groundX) {
            this.setFlip(false);
        }
        else {
            this.setFlip(true);
        }
    }

    /**
     * Vertical distance here uses bodyY, unlike the stun-aware variants, which compare feet or
     * probe points.
     */
    public void updateDistances() {
        if (this.partner == null) {
            return;
        }
        this.distX = MainCanvas.absoluteValue(this.partner.groundX - this.groundX);
        this.distY = MainCanvas.absoluteValue(this.partner.bodyY - this.bodyY);
    }

    /**
     * Airborne actors are measured by probeY instead of the foot line. A stun on either side
     * zeroes the vertical distance, so stunned fighters count as lined up.
     */
    public void updateDistancesToTarget() {
        if (this.partner == null) {
            return;
        }
        this.distX = MainCanvas.absoluteValue(this.partner.groundX - this.groundX);
        if (!this.partner.isStunned() && !this.isStunned()) {
            this.distY = MainCanvas.absoluteValue((this.partner.isAirborne() ? this.partner.probeY : this.partner.groundY) - (this.isAirborne() ? this.probeY : this.groundY));
        }
        else {
            this.distY = 0;
        }
    }

    public void updateDistancesToPlayer() {
        this.distX = MainCanvas.absoluteValue(this.hero.groundX - this.groundX);
        if (!this.hero.isStunned() && !this.isStunned()) {
            this.distY = MainCanvas.absoluteValue((this.hero.isAirborne() ? this.hero.probeY : this.hero.groundY) - (this.isAirborne() ? this.probeY : this.groundY));
        }
        else {
            this.distY = 0;
        }
    }

    /**
     * A pounce needs distX in the 5-px band just inside pounceRange (67 to 71 with range 72),
     * distY of 7 or less, and a passing pounceChance roll; distX 70 qualifies and 72 does not.
     */
    public boolean canStartAttack() {
        this.pounceRange = 72;
        return this.distX >= this.pounceRange - 5 && this.distX < this.pounceRange && this.distY <= 7 && MainCanvas.chance(this.pounceChance);
    }

    /**
     * Walks 36 to 72 px away from the partner on the current row, then switches to walking.
     */
    public void startRetreatMove() {
        if (this.groundX > this.partner.groundX) {
            this.offsetX = MainCanvas.randomInt(36, 72);
            this.setDirection((byte)3);
        }
        else {
            this.offsetX = MainCanvas.randomInt(-72, -36);
            this.setDirection((byte)2);
        }
        this.targetY = this.groundY;
        this.targetX = this.groundX + this.offsetX;
        this.targetX = ((this.targetX < this.minX) ? this.minX : this.targetX);
        this.setState((byte)1);
    }

    /**
     * Melee range: within 36 px horizontally and 7 px vertically.
     */
    public boolean isNear() {
        return this.distX <= 36 && this.distY <= 7;
    }

    public boolean isFar() {
        return this.distX > 36;
    }

    public boolean isTargetRight() {
        return this.partner.groundX > this.groundX;
    }

    public boolean isFarVertically() {
        return this.distY > 7;
    }

    public boolean isTargetBelow() {
        return this.partner.groundY > this.groundY;
    }

    /**
     * Walking step on the foot point. A clamp at a bound or a side collision marks the target
     * reached and skips tile resolution. Otherwise the direction-specific resolver runs, then the
     * body box is committed, except while falling (5) or climbing (16), where the body is moved
     * separately.
     */
    public void moveBy(final int dx, final int dy) {
        this.groundX += dx;
        this.groundY += dy;
        // entering from off-screen: walk in until fully inside the play area
        if (this.entryMode == 2 || this.entryMode == 3) {
            this.commitBounds();
            // The allowed rectangle is widened by one body width so a creature entering from the
            // right edge counts as inside at maxX.
            if (MainCanvas.isRectInside(this.bodyX, this.bodyY, this.bodyWidth, this.bodyHeight, this.minX, this.minY, this.maxX - this.minX + this.bodyWidth, this.maxY - this.minY)) {
                this.entryMode = 0;
                this.setState((byte)0);
            }
            return;
        }
        // Hitting a horizontal bound ends the walk early by marking the target reached.
        if (this.groundX < this.minX) {
            this.groundX = this.minX;
            this.reachedTarget = true;
            return;
        }
        if (this.groundX > this.maxX) {
            this.groundX = this.maxX;
            this.reachedTarget = true;
            return;
        }
        this.groundY = ((this.groundY < this.minY) ? this.minY : this.groundY);
        this.groundY = ((this.groundY > this.maxY) ? this.maxY : this.groundY);
        if (tileMap.checkSideCollision(this)) {
            this.reachedTarget = true;
            return;
        }
        this.updateDistances();
        switch (this.moveDir) {
            case 2: {
                this.resolveWallLeft(dx);
                break;
            }
            case 3: {
                this.resolveWallRight(dx);
                break;
            }
            case 0: {
                this.collideUpward();
                break;
            }
            case 1: {
                this.collideDownward();
                break;
            }
        }
        if (this.state != 5 && this.state != 16) {
            this.commitBounds();
        }
    }

    /**
     * Builds a creature of type 0 at (x, y). Allies are placed on the hero at level 3; enemies
     * start fighting the hero. Stats are derived from the level, static images are loaded on first
     * use, and the creature is registered with the tile map, which returns its zone.
     */
    public Creature(final int x, final int y, final int entryMode, final boolean isAlly, final boolean boss) {
        this.randomStates = new byte[] { 17, 18, 19 };
        this.attackKinds = new int[] { 1, 2, 3, 4 };
        this.attackStates = new byte[] { 8, 9, 20, 98 };
        this.hitRect = new int[4];
        this.elite = boss;
        this.gotoCount = 61;
        this.typeIndex = 0;
        this.hero = this.game.player;
        this.ally = isAlly;
        if (!this.ally) {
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
        // Ticks without an attack before update() resets the combo step.
        this.comboWindow = 6;
        int nx = x;
        int ny = y;
        if (this.ally) {
            nx = this.hero.groundX;
            ny = this.hero.groundY;
        }
        this.setPosition(nx, ny);
        if (this.ally) {
            this.level = 3;
        }
        else {
            // Enemy level starts at the scene index and may move up or down by one on the chance
            // rolls, then is clamped to 0..4; scene 4 with the +1 roll still gives 4.
            this.level = this.game.sceneIndex;
            if (MainCanvas.chance(30)) {
                ++this.level;
            }
            else if (MainCanvas.chance(30)) {
                --this.level;
            }
            this.level = ((this.level < 0) ? 0 : this.level);
            this.level = ((this.level > 4) ? 4 : this.level);
        }
        if (this.elite) {
            this.level = 4;
        }
        this.patience = this.calcPatience();
        this.attackChance = this.computeAttackChance();
        this.specialChance = this.computeSpecialChance();
        this.pounceChance = this.computePounceChance();
        this.maxEnergy = this.calcMaxEnergy();
        this.reward = this.computeReward();
        this.energy = this.maxEnergy;
        if (Creature.sheetData == null) {
            Creature.sheetData = ResourceLoader.load("/zabing.ct");
        }
        if (Creature.baseImages == null) {
            Creature.baseImages = ResourceLoader.loadImages(Creature.sheetData, "/zabing.pkg");
        }
        // The first ally builds activeImages once: a copy of the base images with the entries at
        // overlayIndices replaced by the images named in spriteFileNames.
        if (this.ally && Creature.overlayIndices == null) {
            Creature.overlayIndices = ResourceLoader.loadIndices(Creature.sheetData, Creature.spriteFileNames);
            Creature.activeImages = new Image[Creature.baseImages.length];
            System.arraycopy(Creature.baseImages, 0, Creature.activeImages, 0, Creature.baseImages.length);
            for (int i = 0; i < Creature.overlayIndices.length; ++i) {
                Creature.activeImages[Creature.overlayIndices[i]] = ImageLoader.loadImageFromPackage("/zabing_HZ.pkg", Creature.spriteFileNames[i]);
            }
        }
        if (this.sprite == null) {
            if (this.ally) {
                this.sprite = new AnimatedSprite(Creature.sheetData, Creature.activeImages);
            }
            else {
                this.sprite = new AnimatedSprite(Creature.sheetData, Creature.baseImages);
            }
        }
        // zoneIndex decides when draw() shows the creature.
        this.zoneIndex = tileMap.register(this);
    }

    /**
     * Prepares a spawned creature. A foot resting on an edge tile is nudged one pixel down.
     * Enemies in entryMode 0 that start off the ground near a bound are moved just outside it and
     * walk in (entryMode 2 or 3). entryMode 1 drops the creature from one camera height above its
     * ground point.
     */
    @Override
    public void reset() {
        if (TileMap.tileValueAt(this.groundY / TileMap.tileHeight + 1, this.groundX / TileMap.tileWidth) == TILE_EDGE) {
            ++this.groundY;
        }
        this.setDirection((byte)0);
        this.dead = false;
        this.tileType = -1;
        if (!this.ally) {
            if (this.entryMode == 0) {
                if (this.grounded) {
                    this.setState((byte)0);
                }
                else if (MainCanvas.absoluteValue(this.groundX - this.minX) < 48) {
                    this.groundX = this.minX - this.groundWidth;
                    this.bodyX = this.groundX;
                    this.entryMode = 2;
                    this.setDirection((byte)3);
                    this.setState((byte)1);
                }
                else if (MainCanvas.absoluteValue(this.groundX - this.maxX) < 48) {
                    this.groundX = this.maxX + this.groundWidth;
                    this.bodyX = this.groundX;
                    this.entryMode = 3;
                    this.setDirection((byte)2);
                    this.setState((byte)1);
                }
                else {
                    this.setState((byte)0);
                }
                this.updateTargetDirection();
            }
            else if (this.entryMode == 1) {
                this.setState((byte)5);
                // The body starts a full camera height above the feet, so the fall in state 5
                // carries it down into view.
                this.bodyY = this.groundY - TileMap.cameraHeight;
                this.updateTile(0, 0);
                this.setDirection((byte)1);
                if (this.groundX < this.partner.groundX) {
                    this.setFlip(false);
                }
                else {
                    this.setFlip(true);
                }
            }
        }
    }

    public void noopUpdate() {
    }

    /**
     * Starts an attack on the partner unless the partner is climbing. Inside the pounce band it
     * starts the jump wind-up (3) toward its current facing; in melee range it starts state 47.
     * Either way it switches to attack-wait mode.
     */
    public boolean tryStartAttack() {
        if (this.partner.state == 16) {
            return false;
        }
        this.updateDistancesToTarget();
        if (this.canStartAttack()) {
            if (this.sprite.flipX) {
                this.setDirection((byte)2);
            }
            else {
                this.setDirection((byte)3);
            }
            this.setState((byte)3);
            this.setMode((byte)4);
            return true;
        }
        if (this.isNear()) {
            this.setState((byte)47);
            this.setMode((byte)4);
            return true;
        }
        return false;
    }

    /**
     * Freezes the creature: updateAi counts hitPauseTicks 0, 1, 2 and calls endHitPause on the
     * third paused tick.
     */
    public void startHitPause() {
        this.hitPauseTicks = 0;
        this.hitPaused = true;
    }

    /**
     * Only vertical distance matters here; more than 10 px ignores the hero entirely.
     */
    public boolean isFarFromPlayer() {
        return this.distY > 10;
    }

    /**
     * Hero-versus-creature checks. Push and crush from the game take priority, and allies stop
     * there. A hero in revive phase 2 knocks the enemy down. A stunned enemy in range is grabbed
     * by a walking hero. Otherwise an active hero attack box overlapping this creature's box 0
     * triggers the reaction state for the hero's slot, with both sides hit-paused.
     */
    public void interactWithPlayer() {
        if (this.game.tryPush(this) || this.game.tryCrush(this)) {
            return;
        }
        if (this.ally) {
            return;
        }
        if (this.hero.revivePhase == 2) {
            this.linkPartner(this.hero);
            this.faceCombatant(this.hero);
            this.startHitPause();
            this.hero.startHitPause();
            this.setState((byte)98);
            this.setMode((byte)0);
            return;
        }
        if (this.hitPaused) {
            return;
        }
        if (this.state == 21) {
            return;
        }
        this.updateDistancesToPlayer();
        if (this.isFarFromPlayer()) {
            return;
        }
        if (!this.isFar() && this.hero.isWalking() && this.isStunned()) {
            this.linkPartner(this.hero);
            this.hero.attachTo(this);
            this.startHeld();
            return;
        }
        if (!this.hero.isActing()) {
            return;
        }
        // The slot found on the hero decides the reaction: slot n uses HIT_REACTIONS[n - 1] for
        // both the state and the spawned hit sprite.
        this.pickedIndex = this.hero.findAttackSlot();
        if (this.pickedIndex == -1) {
            return;
        }
        this.hero.loadHitBoxes(this.pickedIndex, 0, this.hitRect);
        if (this.sprite.collides(0, this.hitRect[0], this.hitRect[1], this.hitRect[2], this.hitRect[3])) {
            this.linkPartner(this.hero);
            this.faceCombatant(this.hero);
            this.startHitPause();
            this.hero.startHitPause();
            this.setState(GameConstants.HIT_REACTIONS[this.pickedIndex - 1]);
            this.game.spawnSprite(GameConstants.HIT_REACTIONS[this.pickedIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
            this.setMode((byte)0);
        }
    }

    /**
     * This creature's attack against its partner. It runs only during attack animations, never
     * against a hero who is reviving or invincible, and only when the partner has hurt boxes and
     * is within 7 px vertically. An overlap puts the partner into attackStates[slot - 1] and
     * hit-pauses both sides.
     */
    public void engageOther() {
        if (this.hitPaused) {
            return;
        }
        if (!this.isInAttackState()) {
            return;
        }
        if (this.partner == this.hero && (this.hero.revivePhase > 0 || this.hero.invincibleTimer > 0)) {
            return;
        }
        if (this.partner.getHitBoxCount(0) == 0) {
            return;
        }
        this.updateDistancesToTarget();
        if (this.isFarVertically()) {
            return;
        }
        if ((this.attackIndex = this.findAttackSlot()) == -1) {
            return;
        }
        this.partner.loadHitBoxes(0, 0, this.hitRect);
        if (this.sprite.collides(this.attackIndex, this.hitRect[0], this.hitRect[1], this.hitRect[2], this.hitRect[3])) {
            this.linkPartner(this.partner);
            this.faceOther(this.partner);
            this.startHitPause();
            this.partner.startHitPause();
            this.partner.setState(this.attackStates[this.attackIndex - 1]);
            this.game.spawnSprite(this.attackStates[this.attackIndex - 1], this.sprite.getCenterX(), this.sprite.getCenterY());
        }
    }

    /**
     * During a hit pause no AI runs and update() also returns early, so the creature is frozen
     * until endHitPause.
     */
    public void updateAi() {
        if (this.hitPaused) {
            if (this.hitPauseTicks == 2) {
                this.endHitPause();
            }
            ++this.hitPauseTicks;
            return;
        }
        this.updateEngagement();
        this.updateTargetDirection();
        this.noopUpdate();
        this.updateSubState();
    }

    public void updateEngagement() {
        if (this.partner == null) {
            return;
        }
        this.interactWithPlayer();
        this.engageOther();
    }

    /**
     * AI runs even while the camera moves; movement, timers and state ticks wait for the camera
     * and for hit pauses.
     */
    @Override
    public void update() {
        this.updateAi();
        if (this.game.cameraMoving) {
            return;
        }
        if (this.hitPaused) {
            return;
        }
        // The combo timer runs only outside attack animations; after comboWindow (6) ticks the
        // combo step resets.
        if (this.state != 47 && this.state != 48) {
            if (this.comboTimer < this.comboWindow) {
                ++this.comboTimer;
            }
            else {
                this.comboStep = 0;
            }
        }
        if (this.cardTimer > 0 && --this.cardTimer == 0) {
            if (this.ally) {
                this.game.hideAllyCard(this);
            }
            else {
                this.game.hideEnemyCard(this);
            }
        }
        switch (this.state) {
            case 3: {
                this.onJumpStart();
                break;
            }
            case 4: {
                this.updateJumpRise();
                break;
            }
            case 1: {
                this.updateWalk();
                break;
            }
            case 11: {
                this.updateKnockback();
                break;
            }
            case 16: {
                this.updateClimb();
                break;
            }
            case 6: {
                this.onLand();
                break;
            }
            case 14: {
                this.updateLying();
                break;
            }
            case 49: {
                this.updatePitFall();
                break;
            }
            case 0: {
                this.tickIdle();
                break;
            }
            case 50: {
                this.updateFadeOut();
                break;
            }
            case 20: {
                this.tickStunned();
                break;
            }
        }
        // Falling states are checked after the switch, so a state entered during this tick (e.g. 4
        // turning into 5) starts its fall in the same tick.
        if (this.state == 5) {
            this.updateJumpFall();
        }
        if (this.state == 12) {
            this.updateFall();
        }
    }

    /**
     * Fading or empty creatures run no AI mode.
     */
    public void updateSubState() {
        if (this.state == 50 || this.energy <= 0) {
            return;
        }
        switch (this.subState) {
            case 0: {
                this.updateIdle();
                break;
            }
            case 1: {
                this.updateWait();
                break;
            }
            case 2: {
                this.chaseOrAttack();
                break;
            }
            case 3: {
                this.updateRetreat();
                break;
            }
            case 4: {
                this.updateAttackWait();
                break;
            }
        }
    }

    /**
     * Entry actions run before subState is stored: mode 1 resets the wait counter and idles, mode
     * 2 chooses a chase target, and mode 3 chooses a retreat point. Modes 0 and 4 only store the
     * value.
     */
    public void setMode(final byte subState) {
        switch (subState) {
            case 1: {
                this.waitTicks = 0;
                this.setState((byte)0);
                break;
            }
            case 2: {
                this.updateChase();
                break;
            }
            case 3: {
                this.startRetreatMove();
                break;
            }
        }
        this.subState = subState;
    }

    /**
     * Idle mode waits for fighting to be enabled (or allies hidden), for any walk-in to finish and
     * for the idle state, then finds a partner and starts waiting.
     */
    public void updateIdle() {
        if (!TileMap.fightEnabled && !TileMap.allyHidden) {
            return;
        }
        if (this.entryMode == 2 || this.entryMode == 3) {
            return;
        }
        if (this.state != 0) {
            return;
        }
        if (this.partner == null) {
            this.partner = this.game.pickTarget(this.ally);
            if (this.partner == null) {
                return;
            }
        }
        this.setMode((byte)1);
    }

    /**
     * A partner in a pit or out of energy is dropped and the creature goes back to idle mode.
     * Otherwise it chases after patience ticks.
     */
    public void updateWait() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.energy <= 0) {
            this.partner = null;
            this.setState((byte)0);
            this.setMode((byte)0);
            return;
        }
        ++this.waitTicks;
        if (this.waitTicks >= this.patience) {
            this.setMode((byte)2);
        }
    }

    /**
     * A lost partner is dropped only once the creature is on the ground. Otherwise, when idle or
     * walking, it tries to attack; if none starts and the walk target is reached, it goes back to
     * waiting.
     */
    public void chaseOrAttack() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.energy <= 0) {
            if (this.isAirborne()) {
                return;
            }
            this.partner = null;
            this.setState((byte)0);
            this.setMode((byte)0);
            return;
        }
        else {
            if (this.state != 0 && this.state != 1) {
                return;
            }
            if (!this.tryStartAttack() && this.isAtTarget()) {
                this.setMode((byte)1);
            }
            return;
        }
    }

    /**
     * Retreat ends in waiting mode once the retreat point is reached.
     */
    public void updateRetreat() {
        if (this.partner == null) {
            return;
        }
        if (this.partner.state == 49 || this.partner.energy <= 0) {
            if (this.isAirborne()) {
                return;
            }
            this.partner = null;
            this.setState((byte)0);
            this.setMode((byte)0);
            return;
        }
        else {
            if (this.isAtTarget()) {
                this.setMode((byte)1);
            }
            return;
        }
    }

    /**
     * Runs once the attack animation has ended and the creature is idle. Passing attackChance
     * tries again; otherwise a chance(50) roll picks waiting, or retreat when it fails.
     */
    public void updateAttackWait() {
        if (this.partner == null) {
            return;
        }
        if (this.actionAnim != 0 || this.state != 0) {
            return;
        }
        if (this.partner.state == 49 || this.partner.energy <= 0) {
            this.partner = null;
            this.setMode((byte)0);
            return;
        }
        if (MainCanvas.chance(this.attackChance)) {
            this.tryStartAttack();
        }
        else if (MainCanvas.chance(50)) {
            this.setMode((byte)1);
        }
        else {
            this.setMode((byte)3);
        }
    }

    public void startSlammed() {
        this.setState((byte)2);
    }

    /**
     * After lyingDuration ticks (5) the creature gets up (state 15), or starts fading out if its
     * energy is gone.
     */
    public void updateLying() {
        ++this.lyingTicks;
        if (this.lyingTicks >= this.lyingDuration) {
            if (this.energy == 0) {
                this.setState((byte)50);
            }
            else {
                this.setState((byte)15);
            }
        }
    }

    /**
     * The stun ends exactly at stunDuration (20 ticks) because stunTicks is compared for equality;
     * a creature with no energy left fades out instead of recovering.
     */
    public void tickStunned() {
        ++this.stunTicks;
        if (this.stunTicks == this.stunDuration) {
            if (this.energy <= 0) {
                this.setState((byte)50);
            }
            else {
                this.setState((byte)0);
            }
        }
    }

    /**
     * After 15 ticks in the pit the creature either fades out or returns to its stored probe
     * point, idle, with the counter left at 15 for the blink in drawSprite.
     */
    public void updatePitFall() {
        ++this.respawnTimer;
        if (this.respawnTimer == 15) {
            if (this.energy <= 0) {
                this.setState((byte)50);
            }
            else {
                this.groundX = this.probeX;
                this.groundY = this.probeY;
                this.commitBounds();
                this.setState((byte)0);
            }
        }
    }

    public void noopStep() {
    }

    public void tickIdle() {
    }

    /**
     * Climbs 4 px per tick in the current vertical direction.
     */
    public void updateClimb() {
        if (this.climbPaused) {
            return;
        }
        switch (this.moveDir) {
            case 0: {
                this.moveY(-4);
                break;
            }
            case 1: {
                this.moveY(4);
                break;
            }
        }
    }

    /**
     * Walking speed is 4 px per tick vertically and 5 px horizontally.
     */
    public void updateWalk() {
        switch (this.moveDir) {
            case 0: {
                this.moveBy(0, -4);
                break;
            }
            case 1: {
                this.moveBy(0, 4);
                break;
            }
            case 2: {
                this.moveBy(-5, 0);
                break;
            }
            case 3: {
                this.moveBy(5, 0);
                break;
            }
        }
    }

    /**
     * Rise of a knockback arc: horizontal speed from ARC_SPEEDS and upward steps from ARC_TABLE
     * for the current kind. At the end of the table it switches to the fall (12), which replays
     * the table backwards.
     */
    public void updateKnockback() {
        switch (this.moveDir) {
            case 2: {
                this.moveStep(-Actor.ARC_SPEEDS[this.arcKind], -Actor.ARC_TABLE[this.arcKind][this.arcStep]);
                break;
            }
            case 3: {
                this.moveStep(Actor.ARC_SPEEDS[this.arcKind], -Actor.ARC_TABLE[this.arcKind][this.arcStep]);
                break;
            }
        }
        ++this.arcStep;
        if (this.arcStep >= Actor.ARC_TABLE[this.arcKind].length) {
            this.setState((byte)12);
        }
    }

    /**
     * Fall half of the knockback arc. The index stops at 0, so the last speed repeats until a
     * landing check changes state; if the step laid the creature down (14), the index is left
     * unchanged.
     */
    public void updateFall() {
        switch (this.moveDir) {
            case 2: {
                this.moveStep(-Actor.ARC_SPEEDS[this.arcKind], Actor.ARC_TABLE[this.arcKind][this.arcStep]);
                break;
            }
            case 3: {
                this.moveStep(Actor.ARC_SPEEDS[this.arcKind], Actor.ARC_TABLE[this.arcKind][this.arcStep]);
                break;
            }
        }
        if (this.state == 14) {
            return;
        }
        if (this.arcStep > 0) {
            --this.arcStep;
        }
    }

    /**
     * Downward walk resolution. A ladder cell near the column edge snaps onto it and starts
     * climbing down, taking the tile type found below. An edge tile pushes the foot back 4 px.
     * Empty tiles under both corners start a fall onto the next tile layer. A slope or gap under
     * one corner, with an open neighbour and the foot outside the solid half, also starts a fall.
     */
    public void collideDownward() {
        final int row = this.groundY / TileMap.tileHeight;
        final int leftCol = this.groundX / TileMap.tileWidth;
        final int rightCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        final int tileA = TileMap.tileValueAt(row, leftCol);
        final int tileB = TileMap.tileValueAt(row, rightCol);
        if (TileMap.getAltTileValue(row, leftCol) == 70 || TileMap.getAltTileValue(row, leftCol) == 92) {
            if (this.groundX % TileMap.tileWidth <= 6) {
                this.groundX = leftCol * TileMap.tileWidth;
                this.groundY = row * TileMap.tileHeight;
                this.commitBounds();
                final int below = this.findTileBelow(0, -4);
                if (below != TILE_EDGE) {
                    this.tileType = below;
                }
                this.setState((byte)16);
                return;
            }
        }
        else if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92) && (this.groundX + this.groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
            this.groundX = rightCol * TileMap.tileWidth;
            this.groundY = row * TileMap.tileHeight;
            this.commitBounds();
            final int below = this.findTileBelow(0, -4);
            if (below != TILE_EDGE) {
                this.tileType = below;
            }
            this.setState((byte)16);
            return;
        }
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.groundY -= 4;
            return;
        }
        if (tileA == -1 && tileB == -1) {
            this.setState((byte)5);
            this.updateTile(0, -4);
            --this.tileType;
            this.adjustToTarget(0, -4);
            this.groundY -= TileMap.tileHeight;
            return;
        }
        if (isSlopeTile(tileA) || tileA == -1) {
            final int sideA = TileMap.tileValueAt(row, leftCol + 1);
            if ((sideA == -1 || isHazardTile(sideA)) && !this.groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.setState((byte)5);
                this.updateTile(0, -4);
                this.adjustToTarget(0, 0);
            }
        }
        if (isSlopeTile(tileB) || tileB == -1) {
            final int sideB = TileMap.tileValueAt(row, rightCol - 1);
            if ((sideB == -1 || isHazardTile(sideB)) && !this.groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.setState((byte)5);
                this.updateTile(this.groundWidth, -4);
                this.adjustToTarget(this.groundWidth, 0);
            }
        }
    }

    /**
     * Straight-down landing: an edge tile under the body puts its bottom on that row and lands
     * (state 6). With a known tileType, the body reaching the foot's own cell commits the bounds
     * and lands.
     */
    public void checkLandingDown() {
        final int row = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
        final int leftCol = this.bodyX / TileMap.tileWidth;
        final int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
        final int curRow = this.groundY / TileMap.tileHeight;
        final int curCol = this.groundX / TileMap.tileWidth;
        final int tileA = TileMap.tileValueAt(row, leftCol);
        final int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.bodyY = row * TileMap.tileHeight - this.bodyHeight;
            this.rollbackBounds();
            this.setState((byte)6);
        }
        else {
            if (this.tileType == -1) {
                return;
            }
            if (leftCol == curCol && row == curRow) {
                this.commitBounds();
                this.setState((byte)6);
            }
        }
    }

    /**
     * Landing check for a leftward fall; knockback falls land in state 13 and jump falls in state
     * 6. Ground is an edge tile, the foot's own cell, a tile equal to tileType, or a slope whose
     * value is tileType + 20 with the body in its solid top-left half.
     */
    public void checkLandingLeft() {
        if (this.state != 5 && this.state != 12) {
            return;
        }
        final int target = (this.state == 12) ? 13 : 6;
        final int row = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
        final int leftCol = this.bodyX / TileMap.tileWidth;
        final int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
        final int curRow = this.groundY / TileMap.tileHeight;
        final int curCol = this.groundX / TileMap.tileWidth;
        final int tileA = TileMap.tileValueAt(row, leftCol);
        final int tileB = TileMap.tileValueAt(row, rightCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.bodyY = row * TileMap.tileHeight - this.bodyHeight;
            this.rollbackBounds();
            this.setState((byte)target);
            return;
        }
        if (this.tileType == -1) {
            return;
        }
        if (leftCol == curCol && row == curRow) {
            this.commitBounds();
            this.setState((byte)target);
        }
        else if (tileA == this.tileType) {
            this.bodyY = row * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
            this.rollbackBounds();
            this.setState((byte)target);
        }
        else if (isSlopeTile(tileA) && tileA - 20 == this.tileType && this.bodyInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            this.bodyY = row * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
            this.rollbackBounds();
            this.setState((byte)target);
        }
    }

    /**
     * Mirror of checkLandingLeft using the body's right column and the foot's right edge.
     */
    public void checkLandingRight() {
        if (this.state != 5 && this.state != 12) {
            return;
        }
        final int target = (this.state == 12) ? 13 : 6;
        final int row = (this.bodyY + this.bodyHeight) / TileMap.tileHeight;
        final int rightCol = (this.bodyX + this.bodyWidth) / TileMap.tileWidth;
        final int leftCol = this.bodyX / TileMap.tileWidth;
        final int curRow = this.groundY / TileMap.tileHeight;
        final int curCol = (this.groundX + this.groundWidth) / TileMap.tileWidth;
        final int tileA = TileMap.tileValueAt(row, rightCol);
        final int tileB = TileMap.tileValueAt(row, leftCol);
        if (tileA == TILE_EDGE || tileB == TILE_EDGE) {
            this.bodyY = row * TileMap.tileHeight - this.bodyHeight;
            this.rollbackBounds();
            this.setState((byte)target);
        }
        else {
            if (this.tileType == -1) {
                return;
            }
            if (rightCol == curCol && row == curRow) {
                this.commitBounds();
                this.setState((byte)target);
            }
            else if (tileA == this.tileType) {
                this.bodyY = row * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
                this.rollbackBounds();
                this.setState((byte)target);
            }
            else if (isSlopeTile(tileA) && tileA - 20 == this.tileType && this.bodyInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                this.bodyY = row * TileMap.tileHeight + this.pixelOffsetY - this.bodyHeight;
                this.rollbackBounds();
                this.setState((byte)target);
            }
        }
    }

    /**
     * One airborne step. Both the foot and body x are clamped to the bounds, walls and landings
     * are checked for the direction, and a body bottom past maxY counts as falling into a pit
     * (49). Side collision below resyncs the body x with the foot.
     */
    public void moveStep(final int dx, final int dy) {
        this.bodyY += dy;
        this.groundX += dx;
        this.groundX = ((this.groundX < this.minX) ? this.minX : this.groundX);
        this.groundX = ((this.groundX > this.maxX) ? this.maxX : this.groundX);
        this.bodyX += dx;
        this.bodyX = ((this.bodyX < this.minX) ? this.minX : this.bodyX);
        this.bodyX = ((this.bodyX > this.maxX) ? this.maxX : this.bodyX);
        switch (this.moveDir) {
            case 1: {
                this.checkLandingDown();
                break;
            }
            case 2: {
                this.resolveWallLeft(dx);
                this.checkLandingLeft();
                break;
            }
            case 3: {
                this.resolveWallRight(dx);
                this.checkLandingRight();
                break;
            }
        }
        if (this.bodyY + this.bodyHeight > this.maxY) {
            this.setState((byte)49);
        }
        if (tileMap.checkSideCollisionDown(this)) {
            this.bodyX = this.groundX;
        }
    }

    /**
     * Jump rise: 5 px sideways and JUMP_TABLE[arcStep] up per tick. Reaching the end of the table
     * starts the fall, whose entry resets the index to the last entry. If the step returned the
     * creature to idle, the index is left alone.
     */
    public void updateJumpRise() {
        switch (this.moveDir) {
            case 2: {
                this.moveStep(-5, -Actor.JUMP_TABLE[this.arcStep]);
                break;
            }
            case 3: {
                this.moveStep(5, -Actor.JUMP_TABLE[this.arcStep]);
                break;
            }
        }
        if (this.state == 0) {
            return;
        }
        ++this.arcStep;
        if (this.arcStep == Actor.JUMP_TABLE.length) {
            this.setState((byte)5);
        }
    }

    /**
     * Direction 1 falls straight down, as in the entryMode 1 drop; the index stops at 0 so the
     * fastest fall speed repeats.
     */
    public void updateJumpFall() {
        switch (this.moveDir) {
            case 1: {
                this.moveStep(0, Actor.JUMP_TABLE[this.arcStep]);
                break;
            }
            case 2: {
                this.moveStep(-5, Actor.JUMP_TABLE[this.arcStep]);
                break;
            }
            case 3: {
                this.moveStep(5, Actor.JUMP_TABLE[this.arcStep]);
                break;
            }
        }
        if (this.state == 0) {
            return;
        }
        if (this.arcStep > 0) {
            --this.arcStep;
        }
    }

    /**
     * Turns to face the combatant and sets the direction away from it, so a following knockback
     * arc carries the creature away; at x 120 against a combatant at 100 it flips and gets
     * direction 3.
     */
    public void faceCombatant(final Entity combatant) {
        this.sprite.setFlipX(this.groundX > combatant.groundX);
        this.setDirection(this.sprite.flipX ? ((byte)3) : ((byte)2));
    }

    /**
     * Turns the other actor to face this creature and points its direction away from it; the hero
     * uses setMoveDir, other actors use setDirection.
     */
    public void faceOther(final Actor other) {
        other.sprite.setFlipX(other.groundX > this.groundX);
        if (other == this.hero) {
            other.setMoveDir(other.sprite.flipX ? ((byte)3) : ((byte)2));
        }
        else {
            other.setDirection(other.sprite.flipX ? ((byte)3) : ((byte)2));
        }
    }

    public void setMoveDir(final byte moveDir) {
        if (this.moveDir != moveDir) {
            this.moveDir = moveDir;
        }
    }

    static {
        // Names of the ally overlay images; overlayIndices and the ally image loading in the
        // constructor use them index for index.
        Creature.spriteFileNames = new String[] { "f-1.png", "f-2.png", "f-3.png", "f-4.png", "f-5.png" };
    }
}
