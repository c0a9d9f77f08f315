/*
 * Drives the player's fighter as a state machine keyed by a byte state id. setState runs each
 * state's entry actions. update runs per-tick logic only while the hero's zone is current and the
 * camera is still. updateAndDraw paints the sprite and makes the transitions that wait for an
 * animation's last frame. handleInput polls keys according to the current state. Walking goes
 * through moveBy and the four collide methods, while jumps, knockback and falls go through
 * moveAndClamp and the landing checks; energy, the combo counters, arcStep/arcKind and revivePhase
 * are the state these paths share.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Player-controlled hero actor.
 */
public class Hero extends Actor {
    /** Hitbox slots checked in order by findAttackSlot(). */
    int[] probeSlots = {1, 2, 3, 4, 5, 6};

    /* ── Sequences cycled by attackStep() ──────────────────── */
    public static final byte ANIM_COMBO_0 = 17;
    public static final byte ANIM_COMBO_1 = 18;
    public static final byte ANIM_COMBO_2 = 19;
    public static final byte ANIM_COMBO_3 = 21;
    public static final byte ANIM_COMBO_4 = 22;
    /**
     * Indexed by comboStep, which attackStep keeps within 0–4, so exactly five entries are read;
     * each value matches one ANIM_COMBO constant.
     */
    byte[] comboAnims = {17, 18, 19, 21, 22};

    /* ── Sequences cycled by finisherStep() ───────────────────── */
    public static final byte ANIM_FINISHER_0 = 23;
    public static final byte ANIM_FINISHER_1 = 24;
    public static final byte ANIM_FINISHER_2 = 25;
    public static final byte ANIM_FINISHER_3 = 26;
    public static final byte ANIM_FINISHER_4 = 27;
    /**
     * Indexed by comboStep in finisherStep, so it needs the same five entries as comboAnims.
     */
    byte[] finisherAnims = {23, 24, 25, 26, 27};

    /* ── State ids 28–33 ───────────────────────────────────── */
    public static final byte ANIM_SPECIAL_0 = 28;
    /**
     * In setState, 28 is entered by attachTo, 29 calls attachedActor.startThrown, 30 is entered by
     * startGrabbed, 31 by startThrown, 32 applies damage kind 98, and 33 calls
     * attachedActor.startSlammed.
     */
    public static final byte ANIM_SPECIAL_1 = 29;
    public static final byte ANIM_SPECIAL_2 = 30;
    public static final byte ANIM_SPECIAL_3 = 31;
    public static final byte ANIM_SPECIAL_4 = 32;
    public static final byte ANIM_SPECIAL_5 = 33;

    /** Actor held by this hero (see attachTo). */
    Actor attachedActor;

    /** True when the first hero is chosen (hero_0 assets); false for the second (hero_1 assets). */
    public static boolean isFirstHero = true;

    /** Countdown decremented on each draw; set to 5 after state 15 ends. */
    int invincibleTimer;

    /**
     * 0 = normal; 1 = set by updateFadeOut, setState then only accepts state 6;
     * 2 = state 6 entered from phase 1. Input is ignored while non-zero.
     */
    byte revivePhase;

    /** Set on entering state 49; makes updateFadeOut move the hero back to probeX/probeY. */
    boolean fellInPit;

    /**
     * Written only by paintHitboxes: the number of slot-0 hit boxes in the sprite's current frame.
     */
    int bodyBoxCount;

    /**
     * With groundWidth 24, bodyWidth is also 24 and halfBodyWidth is 12. updateAndDraw uses that
     * half-width to anchor the sprite at the body's horizontal centre. Energy starts full, and
     * ally routes the cardTimer expiry in update to hideAllyCard.
     */
    public Hero() {
        gotoCount = 60;
        groundWidth = 24;
        footBoxHeight = MainCanvas.fontHeight();
        bodyWidth = groundWidth;
        bodyHeight = 70;
        halfBodyWidth = bodyWidth >> 1;
        stunDuration = 20;
        lyingDuration = 5;
        comboWindow = 10;
        energy = BattleScene.energyMax;
        ally = true;
    }

    /**
     * Called by updateFadeOut when a life is spent, so a revived hero comes back with full energy.
     */
    public void resetEnergy() {
        energy = BattleScene.energyMax;
    }

    /**
     * Loads the sprite asset of the first or second hero, resets the state
     * and registers with the collision system.
     */
    public void reset() {
        // isFirstHero is static and must be set before reset, because it picks the asset pair
        // loaded here.
        if (isFirstHero) {
            sprite = new AnimatedSprite("/hero_0.ct", "/hero_0.pkg");
        } else {
            sprite = new AnimatedSprite("/hero_1.ct", "/hero_1.pkg");
        }
        // setState does nothing when the state is already 0, so the case-0 entry actions run here
        // only if the hero was in another state.
        setState((byte) 0);
        setDirection((byte) 0);
        // The returned zone index is compared with TileMap.currentTeam in update, which ticks the
        // hero only while they match.
        zoneIndex = tileMap.register(this);
        tileType = -1;
        // Starting comboTimer at comboWindow means the first attackStep does not advance
        // comboStep, so it plays the step comboStep already holds.
        comboTimer = comboWindow;
        revivePhase = 0;
        dead = false;
        fellInPit = false;
        climbPaused = false;
        invincibleTimer = 0;
        deathTimer = 0;
        respawnTimer = 0;
        // setFacing(2) flips the sprite; any other value leaves it unflipped.
        if (tileMap.zoneFacing[TileMap.currentTeam] == 2) {
            setFacing(2);
        } else {
            setFacing(3);
        }
    }

    /** Sets the movement bounds from the current map's dimensions. */
    public void setBounds() {
        // maxX subtracts the ground width plus one so that the whole ground box stays inside the
        // zone. For example, zoneRight 240 gives maxX 215, and the box then spans 215 to 238.
        minX = TileMap.zoneLeft;
        minY = TileMap.zoneTop;
        maxX = TileMap.zoneRight - groundWidth - 1;
        maxY = TileMap.zoneBottom - 1;
    }

    /**
     * Returns the damage of the current combo step; non-zero only in state 48.
     * The first hero deals twice the base; step 4 multiplies by 4 (first hero) or 2 (second).
     */
    public int computeDamage() {
        // Every state except the finisher state 48 returns 0 here, so only finisher hits carry
        // damage.
        if (state != 48) {
            return 0;
        }
        if (isFirstHero) {
            // First hero: comboStep 3 gives 3*2*1 = 6, and step 4 gives 4*2*4 = 32. Second hero
            // (line below): step 3 gives 3, and step 4 gives 4*2 = 8. Step 0 gives 0 for both.
            return comboStep * 2 * (comboStep == 4 ? 4 : 1);
        }
        return comboStep * (comboStep == 4 ? 2 : 1);
    }

    /**
     * Sets the facing direction (0=up, 1=down, 2=left, 3=right).
     * Flips the sprite horizontally when facing left or right.
     */
    public void setDirection(byte direction) {
        this.moveDir = direction;
        // Directions 0 and 1 leave the flip unchanged, so vertical movement keeps the last
        // horizontal facing.
        if (this.moveDir == 2) {
            setFlip(true);
        } else if (this.moveDir == 3) {
            setFlip(false);
        }
    }

    /**
     * Ticks the state-50 countdown; after 15 ticks consumes one
     * BattleScene.extraLives and restarts the hero, or sets dead when none is left.
     */
    public void updateFadeOut() {
        // Counts up once per update while in state 50; draws are skipped whenever the counter is a
        // positive multiple of 4, which makes the sprite blink.
        deathTimer++;
        if (deathTimer >= FLASH_TIME) {
            deathTimer = 0;
            if (BattleScene.extraLives > 0) {
                // After a pit fall, the ground point returns to probeX/probeY, and the view is
                // offset by half the camera size so that point sits at the screen centre.
                if (fellInPit) {
                    fellInPit = false;
                    groundX = probeX;
                    groundY = probeY;
                    tileMap.setViewPosition(probeX - TileMap.cameraWidth / 2,
                            probeY - TileMap.cameraHeight / 2);
                }
                BattleScene.extraLives--;
                bodyX = groundX;
                // The body is placed one full camera height above its ground point, so state 5
                // drops it down onto the ground cell it must land on.
                bodyY = groundY - TileMap.cameraHeight;
                // setState(5) must come before revivePhase is set to 1, because from then on
                // setState accepts only state 6. setDirection(1) makes updateJumpFall move
                // straight down. checkLandingDown then takes its revivePhase branch and enters 6.
                setState((byte) 5);
                updateTile(0, 0);
                setDirection((byte) 1);
                revivePhase = 1;
                resetEnergy();
            } else {
                // With no extra lives left, only dead is set; the state stays 50 and the hero is
                // not restarted.
                dead = true;
            }
        }
    }

    /**
     * Switches to a new state and runs its entry actions.
     *
     * @param newState the state id to switch to
     */
    public void setState(byte newState) {
        // During the revive drop, every request except landing (6) is ignored, including damage
        // states and pit falls.
        if (revivePhase == 1 && newState != 6) {
            return;
        }
        // Requesting the current state is a no-op, so neither the entry actions nor the sequence
        // restart are repeated.
        if (this.state != newState) {
            // prevState is read by isAirborneState in the hit cases below and by updateAndDraw to
            // keep the hero hidden in state 50 after a pit fall.
            prevState = this.state;
            this.state = newState;
            // States 47 and 48 pick their own sequence through setAnimation, and state 50 sets
            // sequence 14 below. Entering 5 while actionAnim is positive keeps the running
            // sequence, so an attack started in the jump rise carries on into the fall.
            if (newState != 47
                    && newState != 48
                    && newState != 50
                    && (this.state != 5 || actionAnim <= 0
                    || this.state >= 98)) {
                sprite.setSequence(this.state);
            }
            switch (this.state) {
                case 0:
                    // Entering idle runs a pending regroup once and then clears the flag, so later
                    // idle entries do not repeat it.
                    if (tileMap.regroupPending) {
                        game.updateWaitingActors();
                        tileMap.regroupPending = false;
                    }
                    // Clearing actionAnim lets the next setAnimation call apply even if it asks
                    // for the same sequence as before.
                    actionAnim = 0;
                    break;
                case 4:
                    updateTile(0, 0);
                    // The rise walks JUMP_TABLE forward from 0. State 5 then starts at the last
                    // index and updateJumpFall walks it back down, giving a mirrored arc.
                    arcStep = 0;
                    break;
                case 5:
                    arcStep = Actor.JUMP_TABLE.length - 1;
                    break;
                case 6:
                    // The landing that ends a revive moves revivePhase from 1 to 2, shakes the
                    // screen, and starts the respawn blink with effect 2 in place of the normal
                    // landing effect 0.
                    if (revivePhase == 1) {
                        revivePhase = 2;
                        MainCanvas.startShake(5);
                        respawnTimer = FLASH_TIME;
                        game.spawnEffect(2, groundX + groundWidth / 2, groundY);
                        break;
                    }
                    game.spawnEffect(0, groundX + groundWidth / 2, groundY);
                    break;
                case 8:
                    // Kind 8 costs 2 energy. If that empties the bar, takeDamage re-enters
                    // setState for 98 and then 10, so the lines below run with state and prevState
                    // already changed.
                    takeDamage((byte) 8, 0);
                    stunTicks = 0;
                    // A hit taken in the air turns into a fall (12) with arcKind 1. The hero is
                    // pushed away from the direction faced: a flipped sprite, which faces left,
                    // moves right.
                    if (isAirborneState(prevState)) {
                        arcKind = 1;
                        if (sprite.flipX) {
                            moveDir = 3;
                        } else {
                            moveDir = 2;
                        }
                        setState((byte) 12);
                    }
                    break;
                case 9:
                    // Same handling as case 8, but kind 9 costs 3 energy.
                    takeDamage((byte) 9, 0);
                    stunTicks = 0;
                    if (isAirborneState(prevState)) {
                        arcKind = 1;
                        if (sprite.flipX) {
                            moveDir = 3;
                        } else {
                            moveDir = 2;
                        }
                        setState((byte) 12);
                    }
                    break;
                case 10:
                    // Knockback travels opposite to the facing. A flipped (left-facing) sprite
                    // moves right (3); otherwise it moves left (2).
                    if (sprite.flipX) {
                        moveDir = 3;
                        break;
                    }
                    moveDir = 2;
                    break;
                case 11:
                    // arcKind 1 starts its knockback arc at index 2, and every other kind starts
                    // at index 0.
                    if (arcKind == 1) {
                        arcStep = 2;
                        break;
                    }
                    arcStep = 0;
                    break;
                case 12:
                    actionAnim = 0;
                    // updateFall walks ARC_TABLE backwards from the last index, mirroring the rise
                    // that updateKnockback made.
                    arcStep = Actor.ARC_TABLE[arcKind].length - 1;
                    break;
                case 13:
                    game.spawnEffect(0, groundX + groundWidth / 2, groundY);
                    break;
                case 14:
                    // Restarts the count that updateLying compares with lyingDuration.
                    lyingTicks = 0;
                    break;
                case 16:
                    climbPaused = false;
                    break;
                case 20:
                    // Same handling as case 8, but kind 20 costs 3 energy. State 20 then counts
                    // down in tickStunned rather than ending on the last frame.
                    takeDamage((byte) 20, 0);
                    stunTicks = 0;
                    if (isAirborneState(prevState)) {
                        arcKind = 1;
                        if (sprite.flipX) {
                            moveDir = 3;
                        } else {
                            moveDir = 2;
                        }
                        setState((byte) 12);
                    }
                    break;
                case 29:
                    // attachedActor must already be set, normally by attachTo, or this dereference
                    // fails; the same holds for case 33.
                    attachedActor.startThrown();
                    break;
                case 31:
                    updateTile(0, 0);
                    arcStep = 0;
                    // arcKind 3 is the arc used by the fall (12) that follows states 31 and 32.
                    arcKind = 3;
                    break;
                case 32:
                    // Kind 98 costs 5 energy. An empty bar does not switch state for this kind.
                    takeDamage((byte) 98, 0);
                    break;
                case 33:
                    attachedActor.startSlammed();
                    break;
                case 47:
                    // attackStep chooses the sequence from comboAnims, which is why 47 is excluded
                    // from the generic setSequence above.
                    attackStep();
                    break;
                case 48:
                    finisherStep();
                    break;
                case 49:
                    // fellInPit makes a later updateFadeOut restore the probe point. respawnTimer
                    // is reused as the count-up that updatePitFall compares with 15. Kind 49 costs
                    // 15 energy.
                    fellInPit = true;
                    respawnTimer = 0;
                    takeDamage((byte) 49, 0);
                    break;
                case 50:
                    deathTimer = 0;
                    // Sequence 14 is also what states 13 and 14 lead to, so the fade-out shows
                    // that sequence.
                    sprite.setSequence(14);
                    break;
                case 98:
                    updateTile(0, 0);
                    // Kind 98 costs 5 energy, then knockback state 10 starts with arcKind 1. If
                    // energy was already 0, takeDamage returns at once and only the knockback
                    // happens.
                    takeDamage((byte) 98, 0);
                    arcKind = 1;
                    setState((byte) 10);
                    break;
                case 99:
                    updateTile(0, 0);
                    // Kind 99 costs 10 energy and uses arcKind 0 for the knockback.
                    takeDamage((byte) 99, 0);
                    arcKind = 0;
                    setState((byte) 10);
                    break;
                case 100:
                    updateTile(0, 0);
                    // Kind 100 costs 8 energy and uses arcKind 2 for the knockback.
                    takeDamage((byte) 100, 0);
                    arcKind = 2;
                    setState((byte) 10);
                    break;
            }
        }
    }

    /**
     * Moves the hero next to the given actor, 12 pixels to one side
     * depending on the sprite's flip.
     */
    public void moveBesideActor(Actor other) {
        int newY = other.groundY;
        int newX;
        // When the hero's sprite is flipped, the hero lands 12 pixels right of the other actor's
        // ground X; otherwise 12 pixels left. For example, other.groundX 100 gives 112 or 88, with
        // Y copied.
        if (sprite.flipX) {
            newX = other.groundX + 12;
        } else {
            newX = other.groundX - 12;
        }
        setPosition(newX, newY);
    }

    public void setFacing(int facing) {
        // Only 2 flips the sprite; every other value clears the flip.
        sprite.setFlipX(facing == 2);
    }

    public boolean isWalking() {
        return state == 1;
    }

    public void attachTo(Actor attached) {
        // Stores the held actor before entering state 28. pollThrowInput in that state leads to 29
        // or 33, whose entries dereference this field.
        this.attachedActor = attached;
        setState((byte) 28);
    }

    public void startGrabbed() {
        // setMoveDir aligns moveDir with the current facing without touching the sprite flip,
        // unlike setDirection.
        if (isFacingLeft()) {
            setMoveDir((byte) 2);
        } else {
            setMoveDir((byte) 3);
        }
        setState((byte) 30);
    }

    public void startThrown() {
        setState((byte) 31);
    }

    /**
     * A press inside the combo window advances comboStep, wrapping 4 back to 0. A press after the
     * window replays the current step, which update has already reset to 0 once the window
     * expired. For example, with comboWindow 10, a press at timer 3 moves step 1 to 2. The reset
     * to 0 reopens the window, and update counts it up while the hero is not in 47 or 48.
     */
    public void attackStep() {
        if (comboTimer < comboWindow) {
            comboStep++;
            if (comboStep >= 5) {
                comboStep = 0;
            }
        }
        comboTimer = 0;
        setAnimation(comboAnims[comboStep]);
    }

    public void finisherStep() {
        if (comboTimer < comboWindow) {
            comboStep++;
            if (comboStep >= 5) {
                comboStep = 0;
            }
        }
        // Unlike attackStep, the window is closed immediately, so the next idle tick in update
        // resets comboStep to 0.
        comboTimer = comboWindow;
        setAnimation(finisherAnims[comboStep]);
    }

    public void setAnimation(byte anim) {
        // The sequence restarts only when the requested animation differs. Repeating a step's
        // animation therefore needs actionAnim cleared first, as the state-0 entry does.
        if (this.actionAnim != anim) {
            this.actionAnim = anim;
            sprite.setSequence(this.actionAnim);
        }
    }

    public boolean isJumpAttacking() {
        // Sequence 7 is the air attack set by pollRiseAttackKey and pollFallAttackKey.
        return sprite.sequence == 7;
    }

    public boolean isActing() {
        // True in states 47, 48 and 33, or while the air-attack sequence 7 plays in any state.
        if (state != 47 && state != 33 && state != 48 && sprite.sequence != 7) {
            return false;
        }
        return true;
    }

    public boolean isHurt() {
        // True for hit states 8, 9 and 20 and for every state id from 98 upward.
        if (state != 8
                && state != 9
                && state != 20
                && state < 98) {
            return false;
        }
        return true;
    }

    public int findAttackSlot() {
        // Slots are tried in probeSlots order, so an earlier slot wins when several have boxes.
        // The result is -1 when the current frame has none.
        for (int i = 0; i < probeSlots.length; i++) {
            if (sprite.getHitBoxCount(probeSlots[i]) > 0) {
                return probeSlots[i];
            }
        }
        return -1;
    }

    public void paintHitboxes(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        // Slot 0 and slots 2 to 5 are outlined in one colour and slot 1 in another. Each box is
        // read in world coordinates and shifted by the view offset; slot 6 is not drawn.
        bodyBoxCount = sprite.getHitBoxCount(0);
        if (bodyBoxCount != 0) {
            sprite.loadHitBox(0, 0);
            graphics.setColor(16711680);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX,
                    sprite.hitBox[1] - TileMap.viewY,
                    sprite.hitBox[2], sprite.hitBox[3]);
        }
        if (sprite.getHitBoxCount(1) != 0) {
            sprite.loadHitBox(1, 0);
            graphics.setColor(65280);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX,
                    sprite.hitBox[1] - TileMap.viewY,
                    sprite.hitBox[2], sprite.hitBox[3]);
        }
        if (sprite.getHitBoxCount(2) != 0) {
            sprite.loadHitBox(2, 0);
            graphics.setColor(16711680);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX,
                    sprite.hitBox[1] - TileMap.viewY,
                    sprite.hitBox[2], sprite.hitBox[3]);
        }
        if (sprite.getHitBoxCount(3) != 0) {
            sprite.loadHitBox(3, 0);
            graphics.setColor(16711680);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX,
                    sprite.hitBox[1] - TileMap.viewY,
                    sprite.hitBox[2], sprite.hitBox[3]);
        }
        if (sprite.getHitBoxCount(4) != 0) {
            sprite.loadHitBox(4, 0);
            graphics.setColor(16711680);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX,
                    sprite.hitBox[1] - TileMap.viewY,
                    sprite.hitBox[2], sprite.hitBox[3]);
        }
        if (sprite.getHitBoxCount(5) != 0) {
            sprite.loadHitBox(5, 0);
            graphics.setColor(16711680);
            graphics.drawRect(sprite.hitBox[0] - TileMap.viewX,
                    sprite.hitBox[1] - TileMap.viewY,
                    sprite.hitBox[2], sprite.hitBox[3]);
        }
    }

    public void drawShadow(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        graphics.setColor(0);
        // A three-pixel band from groundY-1 to groundY+1 across the ground width. The line below
        // extends the middle row by one pixel at each end.
        graphics.fillRect(groundX - TileMap.viewX, groundY - 1 - TileMap.viewY,
                groundWidth, 3);
        graphics.drawLine(groundX - 1 - TileMap.viewX, groundY - TileMap.viewY,
                groundX + groundWidth - TileMap.viewX, groundY - TileMap.viewY);
    }

    public void draw(Graphics graphics) {
        // The shadow is painted first so the sprite covers it.
        drawShadow(graphics);
        updateAndDraw(graphics);
    }

    public void paintBounds(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        graphics.setColor(65280);
        // Horizontal lines every 4 pixels from minY up to, but not including, maxY, spanning minX
        // to maxX.
        for (int y = this.minY; y < maxY; y += 4) {
            graphics.drawLine(minX - TileMap.viewX, y - TileMap.viewY,
                    maxX - TileMap.viewX, y - TileMap.viewY);
        }
    }

    public void updateAndDraw(Graphics graphics) {
        // A hit pause lasts three draws: the counter goes 0 to 1 to 2, and the third draw ends the
        // pause. Frames do not advance meanwhile (see the check below the switch).
        if (hitPaused) {
            if (hitPauseTicks == 2) {
                endHitPause();
            } else {
                hitPauseTicks++;
            }
        }
        // A hero in the pit, or fading out right after one, is not drawn at all. Any early return
        // also skips this tick's frame advance and end-of-animation transitions.
        if (state == 49) {
            return;
        }
        if (state == 50 && prevState == 49) {
            return;
        }
        // Counts the respawn blink down. Draws are skipped whenever the remaining count is a
        // multiple of 5, including when it reaches 0.
        if (respawnTimer > 0) {
            respawnTimer--;
            if (respawnTimer % 5 == 0) {
                return;
            }
        }
        if (deathTimer > 0 && deathTimer % 4 == 0) {
            return;
        }
        // Decremented only on drawn ticks, so blink-skipped draws do not shorten it.
        if (invincibleTimer > 0) {
            invincibleTimer--;
        }
        // The sprite's anchor is the bottom centre of the body box.
        sprite.setPosX(bodyX + halfBodyWidth);
        sprite.setPosY(bodyY + bodyHeight);
        sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);
        // These transitions wait for the sprite's last frame, which is why they live in the draw
        // path rather than in update.
        switch (state) {
            case 2:
                // Frame 8 of the slam drains 15 energy and shakes the screen.
                if (sprite.frameIndex == 8) {
                    drainEnergy();
                }
                // On the slam's last frame, the ground point moves 60 pixels in the direction
                // faced and the hero turns around before lying down (14).
                if (sprite.isLastFrame()) {
                    if (isFacingLeft()) {
                        groundX -= 60;
                        setDirection((byte) 3);
                    } else {
                        groundX += 60;
                        setDirection((byte) 2);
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
                    // Getting up grants five drawn ticks of invincibleTimer before idle.
                    invincibleTimer = 5;
                    setState((byte) 0);
                }
                break;
            case 29:
                if (sprite.isLastFrame()) {
                    // The thrown actor is handed to game as a fighter and released. The hero then
                    // turns around and returns to idle.
                    game.addFighter(attachedActor);
                    attachedActor = null;
                    if (isFacingLeft()) {
                        setDirection((byte) 3);
                    } else {
                        setDirection((byte) 2);
                    }
                    setState((byte) 0);
                }
                break;
            case 31:
                if (sprite.isLastFrame()) {
                    // At the end of the throw animation, the body jumps 60 pixels along moveDir
                    // and 50 up, and groundX is synced. State 32 then applies damage, and its last
                    // frame starts the fall (12) with arcKind 3.
                    if (moveDir == 2) {
                        bodyX -= 60;
                    } else {
                        bodyX += 60;
                    }
                    bodyY -= 50;
                    groundX = bodyX;
                    setState((byte) 32);
                }
                break;
            case 32:
                if (sprite.isLastFrame()) {
                    setState((byte) 12);
                }
                break;
            case 33:
                if (sprite.isLastFrame()) {
                    if (isFacingLeft()) {
                        setDirection((byte) 3);
                    } else {
                        setDirection((byte) 2);
                    }
                    setState((byte) 0);
                }
                break;
            case 47:
                if (sprite.isLastFrame()) {
                    setState((byte) 0);
                }
                break;
            case 48:
                if (sprite.isLastFrame()) {
                    // The finisher ending also restarts the combo counter.
                    comboStep = 0;
                    setState((byte) 0);
                }
                break;
        }
        if (!climbPaused && !hitPaused) {
            // Climbing down plays the climb sequence backwards. A paused climb or a hit pause
            // freezes the frame.
            if (state == 16 && moveDir == 1) {
                sprite.retreatFrame(MainCanvas.animationsPaused);
            } else {
                sprite.advanceFrame(MainCanvas.animationsPaused);
            }
        }
        // This runs after the frame advance. When an overlay animation reaches its last frame it
        // is cleared, and the air attack (7) hands back to sequence 5.
        if (actionAnim > 0 && sprite.isLastFrame()) {
            if (actionAnim == 7) {
                sprite.setSequence(5);
            }
            actionAnim = 0;
        }
    }

    public void drainEnergy() {
        // cardTimer counts down in update, which hides the card when it reaches 0.
        cardTimer = 20;
        energy -= 15;
        // Energy never goes below 0; for example, 10 - 15 leaves 0.
        if (energy <= 0) {
            energy = 0;
        }
        MainCanvas.startShake(3);
    }

    public void paintEnergyBar(Graphics graphics) {
        MainCanvas.resetClip(graphics);
        int barHeight = 4;
        // The fill is (barWidth - 2) * percent / 1000 pixels wide. With bodyWidth 24, the inner 22
        // pixels are filled when BattleScene.percent returns 1000.
        int barWidth = bodyWidth;
        int barX = this.bodyX;
        int barY = bodyY - barHeight - 1;
        graphics.setColor(0);
        graphics.fillRect(barX - TileMap.viewX, barY - TileMap.viewY, barWidth, barHeight);
        graphics.setColor(16711680);
        graphics.fillRect(barX + 1 - TileMap.viewX, barY + 1 - TileMap.viewY,
                (barWidth - 2) * BattleScene.percent(energy, maxEnergy) / 1000,
                barHeight - 2);
    }

    public void resetToIdle() {
        setState((byte) 0);
    }

    public void takeDamage(byte kind, int amount) {
        // At zero energy, a hit does nothing at all: no release, no cost and no hurt flash.
        if (energy == 0) {
            return;
        }
        // Any hit releases a held actor back to idle.
        if (attachedActor != null) {
            attachedActor.resetToIdle();
            attachedActor = null;
        }
        switch (kind) {
            // Costs per kind: 8 takes 2; 9 and 20 take 3; 49 takes 15; 98 takes 5; 99 takes 10;
            // 100 takes 8. Any other kind costs nothing but still flashes. For example, energy 4
            // hit by kind 9 leaves 1.
            case 8:
                energy -= 2;
                break;
            case 9:
                energy -= 3;
                break;
            case 20:
                energy -= 3;
                break;
            case 49:
                energy -= 15;
                break;
            case 98:
                energy -= 5;
                break;
            case 99:
                energy -= 10;
                break;
            case 100:
                energy -= 8;
                break;
        }
        // Only kinds 8, 9 and 20 switch to knockdown 98 when the bar empties. The others leave the
        // state to their caller.
        if (energy <= 0) {
            energy = 0;
            switch (kind) {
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
        BattleScene.startHurtFlash();
    }

    public void update() {
        // A successful crush check ends the tick before any timer or state logic runs.
        if (game.tryCrush(this)) {
            return;
        }
        // Logic runs only for the hero whose zone is current and only while the camera is still. A
        // hit pause freezes all of it.
        if (TileMap.currentTeam == zoneIndex && !game.cameraMoving) {
            if (hitPaused) {
                return;
            }
            // The combo window is counted only outside 47 and 48. Once it expires, comboStep is
            // reset on every tick.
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
            // Only these states have per-tick logic. All others wait for updateAndDraw to end them
            // on their animation's last frame.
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
            }
            // The checks for 5 and 12 come after the switch so that a rise or knockback ending in
            // this tick continues into the fall in the same tick.
            if (state == 5) {
                updateJumpFall();
            }
            if (state == 12) {
                updateFall();
            }
        }
    }

    public void handleInput() {
        // No input is read while revivePhase is non-zero.
        if (revivePhase > 0) {
            return;
        }
        switch (state) {
            case 0:
                pollIdleInput();
                break;
            case 1:
                pollMoveInput();
                break;
            case 4:
                pollRiseAttackKey();
                break;
            case 5:
                pollFallAttackKey();
                break;
            case 16:
                pollClimbInput();
                break;
            case 28:
                pollThrowInput();
                break;
        }
    }

    public void moveBy(int dx, int dy) {
        // Clamps to the movement bounds before any tile test. A wall or side collision ends the
        // step without tile handling or commitBounds.
        groundX += dx;
        groundY += dy;
        groundX = groundX < minX ? minX : groundX;
        groundY = groundY < minY ? minY : groundY;
        groundX = groundX > maxX ? maxX : groundX;
        groundY = groundY > maxY ? maxY : groundY;
        if (tileMap.isBlockedByWall(this)) {
            return;
        }
        if (tileMap.checkSideCollision(this)) {
            return;
        }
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
        }
        // A collide method may have switched the hero to a fall (5) or a climb (16). Those states
        // skip commitBounds.
        if (state == 5 || state == 16) {
            return;
        }
        commitBounds();
    }

    public void moveVertical(int dy) {
        // Climbing moves only the body. It is clamped so the body's bottom stays at or above maxY;
        // for example, maxY 299 with bodyHeight 70 caps bodyY at 229.
        bodyY += dy;
        bodyY = bodyY < minY ? minY : bodyY;
        bodyY = bodyY > maxY - bodyHeight ? maxY - bodyHeight : bodyY;
        switch (moveDir) {
            case 0:
                checkClimbTop();
                break;
            case 1:
                checkClimbBottom();
                break;
        }
    }

    public void collideUpward() {
        // row and the two columns hold the ground box's left and right edges. The tile values are
        // read for both columns.
        int row = groundY / TileMap.tileHeight;
        int col = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, col);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        // Values 70 and 92 on the alternate layer start a climb. The right column triggers when
        // the box's right edge lies within 6 pixels of that tile's right side, and the left column
        // when groundX lies within 6 pixels of its tile's left side. For example, with tileWidth
        // 16 and groundX 36, 36 % 16 = 4, so the box snaps to X 32.
        if (TileMap.getAltTileValue(row, col) != 70 && TileMap.getAltTileValue(row, col) != 92) {
            if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                    && (groundX + groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
                groundX = rightCol * TileMap.tileWidth;
                if (rightTile == TILE_EDGE) {
                    // The ground point is placed at the top of the next row, one pixel lower for
                    // TILE_EDGE, before entering the climb state.
                    groundY = (row + 1) * TileMap.tileHeight + 1;
                } else {
                    groundY = (row + 1) * TileMap.tileHeight;
                }
                commitBounds();
                setState((byte) 16);
                return;
            }
        } else if (groundX % TileMap.tileWidth <= 6) {
            groundX = col * TileMap.tileWidth;
            if (leftTile == TILE_EDGE) {
                groundY = (row + 1) * TileMap.tileHeight + 1;
            } else {
                groundY = (row + 1) * TileMap.tileHeight;
            }
            commitBounds();
            setState((byte) 16);
            return;
        }
        // With both columns empty, the ground point is pushed down to the next row's top, which
        // stops the upward step.
        if (leftTile == -1 && rightTile == -1) {
            groundY = (row + 1) * TileMap.tileHeight;
            return;
        }
        if (leftTile == -1) {
            // The box is nudged 4 pixels right off a hazard on the right. If that leaves the
            // column empty, it slides down and left by the same amount to the next row. For
            // example, tileHeight 16 and groundY 40 give a shift of 8, so groundY becomes 48 and
            // groundX drops by 8.
            if (isHazardTile(rightTile)) {
                groundX += 4;
                if (TileMap.tileValueAt(row, groundX / TileMap.tileWidth) == -1) {
                    int shift = TileMap.tileHeight - groundY % TileMap.tileHeight;
                    groundY += shift;
                    groundX -= shift;
                }
                return;
            }
        } else if (isHazardTile(leftTile) && TileMap.tileValueAt(row, col + 1) != -1
                && groundInTopLeftHalf(col * TileMap.tileWidth, row * TileMap.tileHeight)) {
            // A hazard under the left edge, with ground beside it, pushes the box right by
            // overlap.
            groundX += overlap;
            return;
        }
        if (rightTile == -1) {
            // Mirror of the left-edge case: nudge 4 left, then slide down and right if the right
            // column is empty.
            if (isHazardTile(leftTile)) {
                groundX -= 4;
                if (TileMap.tileValueAt(row, (groundX + groundWidth) / TileMap.tileWidth) == -1) {
                    int shift = TileMap.tileHeight - groundY % TileMap.tileHeight;
                    groundY += shift;
                    groundX += shift;
                }
            }
        } else if (isHazardTile(rightTile) && TileMap.tileValueAt(row, rightCol - 1) != -1
                && groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
            groundX -= overlap;
        }
    }

    public void collideLeft(int dx) {
        // back is positive when moving left; for example, a walk step of -5 gives back 5.
        int back = -dx;
        int row = groundY / TileMap.tileHeight;
        int col = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, col);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        // Nothing is done if either column holds TILE_EDGE.
        if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
            // States 11 and 12 (knockback and fall) bounce off hazards instead of sliding along
            // them.
            int knockedBack = state != 11 && state != 12 ? 0 : 1;
            int moved = 0;
            if (leftTile == -1) {
                if (isHazardTile(rightTile)) {
                    moved = 1;
                    if (knockedBack != 0) {
                        // The bounce places the box along the hazard's diagonal, reverses moveDir
                        // to right, toggles the flip, and spawns effect 1 at the sprite's Y.
                        groundX = rightCol * TileMap.tileWidth + TileMap.tileWidth
                                - groundY % TileMap.tileHeight;
                        bodyX = groundX;
                        moveDir = 3;
                        sprite.toggleFlipX();
                        game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                        return;
                    }
                    // A walking hero meeting a hazard slides down by the length of the step.
                    groundY += back;
                }
            } else if (isHazardTile(leftTile) && groundInTopLeftHalf(col * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (knockedBack != 0) {
                    groundX = col * TileMap.tileWidth + TileMap.tileWidth
                            - groundY % TileMap.tileHeight;
                    bodyX = groundX;
                    moveDir = 3;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }
                moved = 1;
                groundY += overlap;
            }
            // After sliding, the tiles are re-read at the new row before deciding whether the hero
            // falls.
            if (moved != 0) {
                row = groundY / TileMap.tileHeight;
                leftTile = TileMap.tileValueAt(row, col);
                rightTile = TileMap.tileValueAt(row, rightCol);
            }
            if (leftTile == -1 || isHazardTile(leftTile)) {
                if (rightTile == -1) {
                    // A walking hero with no ground under either edge starts falling (5). After a
                    // slide, the tile target is moved one row up.
                    if (state == 1) {
                        setState((byte) 5);
                        if (moved != 0) {
                            updateTile(groundWidth + back, -back);
                            tileType--;
                            adjustToTarget(groundWidth, -back);
                            groundY -= TileMap.tileHeight;
                        } else {
                            updateTile(groundWidth + back, 0);
                            adjustToTarget(groundWidth, 0);
                        }
                        bodyX = groundX;
                    } else if (moved != 0) {
                        snapTo(groundWidth, -back, tileAt(groundWidth, -back) - 1);
                        groundY -= TileMap.tileHeight;
                    } else {
                        adjustToTarget(groundWidth, 0);
                    }
                } else if (isSlopeTile(rightTile) && !groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    if (state == 1) {
                        setState((byte) 5);
                        updateTile(groundWidth + back, 0);
                        adjustToTarget(groundWidth, 0);
                        bodyX = groundX;
                    } else {
                        adjustToTarget(groundWidth, 0);
                    }
                }
            }
            return;
        }
    }

    public void collideRight(int dx) {
        // Mirror of collideLeft for rightward motion, using the right column first and -dx as the
        // step back.
        int row = groundY / TileMap.tileHeight;
        int col = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, col);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
            int knockedBack = state != 11 && state != 12 ? 0 : 1;
            int moved = 0;
            if (rightTile == -1) {
                if (isHazardTile(leftTile)) {
                    moved = 1;
                    if (knockedBack != 0) {
                        groundX = col * TileMap.tileWidth + groundY % TileMap.tileHeight - groundWidth;
                        bodyX = groundX;
                        moveDir = 2;
                        sprite.toggleFlipX();
                        game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                        return;
                    }
                    // A walking hero slides down 5 pixels here, which matches the walking speed of
                    // 5.
                    groundY += 5;
                }
            } else if (isHazardTile(rightTile) && groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                if (knockedBack != 0) {
                    // The bounce reverses moveDir to left and places the box along the hazard's
                    // diagonal from the column's left side.
                    groundX = rightCol * TileMap.tileWidth + groundY % TileMap.tileHeight - groundWidth;
                    bodyX = groundX;
                    moveDir = 2;
                    sprite.toggleFlipX();
                    game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
                    return;
                }
                moved = 1;
                groundY += overlap;
            }
            if (moved != 0) {
                row = groundY / TileMap.tileHeight;
                leftTile = TileMap.tileValueAt(row, col);
                rightTile = TileMap.tileValueAt(row, rightCol);
            }
            if (rightTile == -1 || isHazardTile(rightTile)) {
                if (leftTile == -1) {
                    // A walking hero with no ground under either edge starts falling, exactly as
                    // in collideLeft.
                    if (state == 1) {
                        setState((byte) 5);
                        if (moved != 0) {
                            updateTile(-dx, -dx);
                            tileType--;
                            adjustToTarget(0, -dx);
                            groundY -= TileMap.tileHeight;
                        } else {
                            updateTile(-dx, 0);
                            adjustToTarget(0, 0);
                        }
                        bodyX = groundX;
                    } else if (moved != 0) {
                        snapTo(0, -dx, tileAt(0, -dx) - 1);
                        groundY -= TileMap.tileHeight;
                    } else {
                        adjustToTarget(0, 0);
                    }
                } else if (isSlopeTile(leftTile) && !groundInTopLeftHalf(col * TileMap.tileWidth, row * TileMap.tileHeight)) {
                    if (state == 1) {
                        setState((byte) 5);
                        updateTile(-dx, 0);
                        adjustToTarget(0, 0);
                        bodyX = groundX;
                    } else {
                        adjustToTarget(0, 0);
                    }
                }
            }
            return;
        }
    }

    public void pollAttackKey() {
        // Advances the combo without changing state.
        if (MainCanvas.hasFireInput()) {
            attackStep();
        }
    }

    public void pollIdleInput() {
        // Checked in priority order: vertical moves, horizontal moves, attack 47, jump (3) facing
        // left or right, then finisher 48. Only the first match acts.
        if (MainCanvas.isUpHeld()) {
            setDirection((byte) 0);
            setState((byte) 1);
        } else if (MainCanvas.isDownHeld()) {
            setDirection((byte) 1);
            setState((byte) 1);
        } else if (MainCanvas.hasLeftInput()) {
            setDirection((byte) 2);
            setState((byte) 1);
        } else if (MainCanvas.isRightHeld()) {
            setDirection((byte) 3);
            setState((byte) 1);
        } else if (MainCanvas.isUpHeld()) {
            setDirection((byte) 0);
            setState((byte) 1);
        } else if (MainCanvas.isDownHeld()) {
            setDirection((byte) 1);
            setState((byte) 1);
        } else if (MainCanvas.isLeftHeld()) {
            setDirection((byte) 2);
            setState((byte) 1);
        } else if (MainCanvas.isRightHeld()) {
            setDirection((byte) 3);
            setState((byte) 1);
        } else if (MainCanvas.hasFireInput()) {
            setState((byte) 47);
        } else if (MainCanvas.isKey49()) {
            setDirection((byte) 2);
            setState((byte) 3);
        } else if (MainCanvas.isKey51()) {
            setDirection((byte) 3);
            setState((byte) 3);
        } else if (MainCanvas.isKey55()) {
            setState((byte) 48);
        } else if (MainCanvas.isLeftSoftKey() || MainCanvas.isKey35()) {
        }
    }

    public void pollThrowInput() {
        if (MainCanvas.hasFireInput()) {
            // The first hero throws (29) after setDirection re-applies the current facing to both
            // moveDir and the flip.
            if (isFirstHero) {
                if (isFacingLeft()) {
                    setDirection((byte) 2);
                } else {
                    setDirection((byte) 3);
                }
                setState((byte) 29);
            } else {
                // The second hero checks 60 pixels on the partner's facing side. If that ground is
                // not clear, the hero turns around, the partner is turned by the hero's new facing
                // and moved beside its target, and the slam (33) follows.
                if (partner.isFacingLeft()) {
                    if (isGroundClear(-60)) {
                        if (isFacingLeft()) {
                            setDirection((byte) 2);
                        } else {
                            setDirection((byte) 3);
                        }
                    } else {
                        if (isFacingLeft()) {
                            setDirection((byte) 3);
                        } else {
                            setDirection((byte) 2);
                        }
                        if (isFacingLeft()) {
                            partner.setDirection((byte) 3);
                            partner.setFacing(3);
                        } else {
                            partner.setDirection((byte) 2);
                            partner.setFacing(2);
                        }
                        partner.moveBesideTarget();
                    }
                } else if (isGroundClear(60)) {
                    if (isFacingLeft()) {
                        setDirection((byte) 2);
                    } else {
                        setDirection((byte) 3);
                    }
                } else {
                    if (isFacingLeft()) {
                        setDirection((byte) 3);
                    } else {
                        setDirection((byte) 2);
                    }
                    if (isFacingLeft()) {
                        partner.setDirection((byte) 3);
                        partner.setFacing(3);
                    } else {
                        partner.setDirection((byte) 2);
                        partner.setFacing(2);
                    }
                    partner.moveBesideTarget();
                }
                setState((byte) 33);
            }
        }
    }

    /**
     * True only when both columns under the partner's ground box, shifted by dx, are solid: not
     * empty, not hazard and not slope. For example, partner groundX 200, dx -60 and tileWidth 16
     * test columns 8 and 10.
     */
    public boolean isGroundClear(int dx) {
        int row = partner.groundY / TileMap.tileHeight;
        int col = (partner.groundX + dx) / TileMap.tileWidth;
        int rightCol = (partner.groundX + dx + partner.groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, col);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (leftTile != -1 && rightTile != -1 && !isHazardTile(leftTile) && !isHazardTile(rightTile)
                && !isSlopeTile(leftTile) && !isSlopeTile(rightTile)) {
            return true;
        }
        return false;
    }

    public void pollMoveInput() {
        // Holding a direction keeps state 1, which setState treats as a no-op, and changes only
        // the direction. No input returns to idle.
        if (MainCanvas.isUpHeld()) {
            setDirection((byte) 0);
            setState((byte) 1);
        } else if (MainCanvas.isDownHeld()) {
            setDirection((byte) 1);
            setState((byte) 1);
        } else if (MainCanvas.isLeftHeld()) {
            setDirection((byte) 2);
            setState((byte) 1);
        } else if (MainCanvas.isRightHeld()) {
            setDirection((byte) 3);
            setState((byte) 1);
        } else {
            setState((byte) 0);
        }
    }

    public void pollClimbInput() {
        if (MainCanvas.isUpHeld()) {
            setDirection((byte) 0);
            setState((byte) 16);
            climbPaused = false;
        } else if (MainCanvas.isDownHeld()) {
            setDirection((byte) 1);
            setState((byte) 16);
            climbPaused = false;
        } else {
            // Without vertical input, the climb pauses, freezing both movement in updateClimb and
            // the frame in updateAndDraw.
            climbPaused = true;
        }
    }

    public void pollRiseAttackKey() {
        if (MainCanvas.hasFireInput()) {
            // The air attack is an overlay animation. setState keeps it running into the fall, and
            // updateAndDraw replaces it with sequence 5 at its last frame.
            setAnimation((byte) 7);
        }
    }

    public void pollFallAttackKey() {
        if (MainCanvas.hasFireInput()) {
            setAnimation((byte) 7);
        }
    }

    public void startHitPause() {
        // A pause already running is not restarted, so repeated hits cannot extend it.
        if (hitPaused) {
            return;
        }
        hitPauseTicks = 0;
        hitPaused = true;
    }

    public void onTransition(byte nextState) { }

    public void onFrameEnd() { }

    public void startSlammed() {
        // Slam state 2 drains energy at frame 8 and ends by moving the hero 60 pixels and lying
        // down.
        setState((byte) 2);
    }

    public void moveBesideTarget() { }

    public void updateLying() {
        // lyingTicks is reset on entering 14. After lyingDuration ticks, 5 by default, the hero
        // fades out with no energy or gets up (15).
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
        // Only state 20 ends here; 8 and 9 end at their animation's last frame. Because the test
        // is equality, stunTicks must start at or below stunDuration, which the hit entries ensure
        // by resetting it to 0.
        stunTicks++;
        if (stunTicks == stunDuration) {
            if (energy <= 0) {
                setState((byte) 50);
            } else {
                setState((byte) 0);
            }
        }
    }

    public void updatePitFall() {
        // Fifteen ticks after the fall, the hero fades out if energy is gone, or reappears idle at
        // the probe point.
        respawnTimer++;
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

    public void onPause() { }

    public void tickIdle() { }

    public void updateClimb() {
        if (climbPaused) {
            return;
        }
        switch (moveDir) {
            // Climbing moves 4 pixels per tick, up for 0 and down for 1.
            case 0:
                moveVertical(-4);
                break;
            case 1:
                moveVertical(4);
                break;
        }
    }

    public void updateWalk() {
        // Walking moves 4 pixels vertically or 5 horizontally per tick; moveBy then clamps and
        // resolves tiles.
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
        }
    }

    public void updateKnockback() {
        // The hero rises by ARC_TABLE values at the ARC_SPEEDS horizontal speed for arcKind. After
        // the last entry, state 12 walks the same table back down.
        switch (moveDir) {
            case 2:
                moveAndClamp(-Actor.ARC_SPEEDS[arcKind],
                        -Actor.ARC_TABLE[arcKind][arcStep]);
                break;
            case 3:
                moveAndClamp(Actor.ARC_SPEEDS[arcKind],
                        -Actor.ARC_TABLE[arcKind][arcStep]);
                break;
        }
        arcStep++;
        if (arcStep >= Actor.ARC_TABLE[arcKind].length) {
            setState((byte) 12);
        }
    }

    public void updateFall() {
        switch (moveDir) {
            case 2:
                moveAndClamp(-Actor.ARC_SPEEDS[arcKind],
                        Actor.ARC_TABLE[arcKind][arcStep]);
                break;
            case 3:
                moveAndClamp(Actor.ARC_SPEEDS[arcKind],
                        Actor.ARC_TABLE[arcKind][arcStep]);
                break;
        }
        // If the move landed the hero in state 14, the arc index is left as it was.
        if (state == 14) {
            return;
        }
        // arcStep stops at 0, so a long fall continues at the first table entry's speed until a
        // landing check fires.
        if (arcStep > 0) {
            arcStep--;
        }
    }

    public void collideDownward() {
        // Mirror of collideUpward for walking down. A climb entry snaps to the current row's top
        // and records the tile found 4 pixels up as tileType unless it is TILE_EDGE.
        int row = groundY / TileMap.tileHeight;
        int col = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, col);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        if (TileMap.getAltTileValue(row, col) != 70 && TileMap.getAltTileValue(row, col) != 92) {
            if ((TileMap.getAltTileValue(row, rightCol) == 70 || TileMap.getAltTileValue(row, rightCol) == 92)
                    && (groundX + groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6) {
                groundX = rightCol * TileMap.tileWidth;
                groundY = row * TileMap.tileHeight;
                commitBounds();
                int probed = findTileBelow(0, -4);
                if (probed != TILE_EDGE) {
                    tileType = probed;
                }
                setState((byte) 16);
                return;
            }
        } else if (groundX % TileMap.tileWidth <= 6) {
            groundX = col * TileMap.tileWidth;
            groundY = row * TileMap.tileHeight;
            commitBounds();
            int probed = findTileBelow(0, -4);
            if (probed != TILE_EDGE) {
                tileType = probed;
            }
            setState((byte) 16);
            return;
        }
        // An edge tile under either side undoes the 4-pixel step.
        if (leftTile == TILE_EDGE || rightTile == TILE_EDGE) {
            groundY -= 4;
            return;
        }
        // Empty ground under both edges starts a fall, with the target tile one row up.
        if (leftTile == -1 && rightTile == -1) {
            setState((byte) 5);
            updateTile(0, -4);
            tileType--;
            adjustToTarget(0, -4);
            groundY -= TileMap.tileHeight;
            return;
        }
        // A slope or gap under one edge, with an empty or hazard neighbour and the box outside
        // that half, also drops the hero into a fall from that edge.
        if (isSlopeTile(leftTile) || leftTile == -1) {
            int tileC = TileMap.tileValueAt(row, col + 1);
            if ((tileC == -1 || isHazardTile(tileC))
                    && !groundInTopLeftHalf(col * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(0, -4);
                adjustToTarget(0, 0);
            }
        }
        if (isSlopeTile(rightTile) || rightTile == -1) {
            int tileC = TileMap.tileValueAt(row, rightCol - 1);
            if ((tileC == -1 || isHazardTile(tileC))
                    && !groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)) {
                setState((byte) 5);
                updateTile(groundWidth, -4);
                adjustToTarget(groundWidth, 0);
            }
        }
    }

    /**
     * Checks the tiles under the falling hero and lands on them,
     * switching to state 6.
     */
    public void checkLandingDown() {
        // row and the two columns are taken from the body's bottom edge. curRow and curCol are
        // taken from the ground point, and landing requires the body's cell to match it.
        int row = (bodyY + bodyHeight) / TileMap.tileHeight;
        int col = bodyX / TileMap.tileWidth;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;
        int curRow = groundY / TileMap.tileHeight;
        int curCol = groundX / TileMap.tileWidth;
        int leftTile = TileMap.tileValueAt(row, col);
        int rightTile = TileMap.tileValueAt(row, rightCol);
        // During a revive, the hero lands only on the ground point's own cell, snapping the body
        // on top when tileType is TILE_EDGE.
        if (revivePhase > 0) {
            if (tileType == TILE_EDGE) {
                if (col == curCol && row == curRow) {
                    bodyY = row * TileMap.tileHeight - bodyHeight;
                    rollbackBounds();
                    setState((byte) 6);
                }
            } else if (col == curCol && row == curRow) {
                commitBounds();
                setState((byte) 6);
            }
            return;
        }
        if (leftTile != TILE_EDGE && rightTile != TILE_EDGE) {
            // With no target tile, the hero keeps falling.
            if (tileType == -1) {
                return;
            }
            if (col == curCol && row == curRow) {
                commitBounds();
                setState((byte) 6);
            }
            return;
        }
        // An edge tile under either side always stops the fall: the body's bottom is placed at the
        // row's top. For example, tileHeight 16 with a body bottom at 100 gives row 6 and bodyY 96
        // - 70 = 26.
        bodyY = row * TileMap.tileHeight - bodyHeight;
        rollbackBounds();
        setState((byte) 6);
    }

    /**
     * Lands on the tile below the left edge while moving left in state 5 or 12,
     * switching to state 13 (from 12) or 6.
     */
    public void checkLandingLeft() {
        if (state != 5 && state != 12) {
            return;
        }
        // A fall (12) lands into 13, which leads to lying down; a jump (5) lands into 6.
        int target = state == 12 ? 13 : 6;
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
            setState((byte) target);
            return;
        }
        if (tileType == -1) {
            return;
        }
        if (leftCol == curCol && footRow == curRow) {
            commitBounds();
            setState((byte) target);
        } else if (leftTile == tileType) {
            bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
            rollbackBounds();
            setState((byte) target);
        } else if (isSlopeTile(leftTile)) {
            leftTile -= 20;
            if (leftTile == tileType && bodyInTopLeftHalf(leftCol * TileMap.tileWidth,
                    footRow * TileMap.tileHeight)) {
                bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
                rollbackBounds();
                setState((byte) target);
            }
        }
    }

    /**
     * Mirror of checkLandingLeft for moving right, checking the right edge first.
     */
    public void checkLandingRight() {
        if (state != 5 && state != 12) {
            return;
        }
        int target = state == 12 ? 13 : 6;
        int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
        int rightCol = (bodyX + bodyWidth) / TileMap.tileWidth;
        int leftCol = bodyX / TileMap.tileWidth;
        int curRow = groundY / TileMap.tileHeight;
        // The ground cell is taken from the right edge of the ground box, matching the right-edge
        // test.
        int curCol = (groundX + groundWidth) / TileMap.tileWidth;
        int rightTile = TileMap.tileValueAt(footRow, rightCol);
        int leftTile = TileMap.tileValueAt(footRow, leftCol);
        if (rightTile != TILE_EDGE && leftTile != TILE_EDGE) {
            if (tileType == -1) {
                return;
            }
            if (rightCol == curCol && footRow == curRow) {
                commitBounds();
                setState((byte) target);
            } else if (rightTile == tileType) {
                bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
                rollbackBounds();
                setState((byte) target);
            } else if (isSlopeTile(rightTile)) {
                rightTile -= 20;
                if (rightTile == tileType && bodyInTopRightHalf(rightCol * TileMap.tileWidth,
                        footRow * TileMap.tileHeight)) {
                    bodyY = footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight;
                    rollbackBounds();
                    setState((byte) target);
                }
            }
            return;
        }
        bodyY = footRow * TileMap.tileHeight - bodyHeight;
        rollbackBounds();
        setState((byte) target);
    }

    public void moveAndClamp(int dx, int dy) {
        // Only X is clamped here. A body pushed below maxY triggers the pit state 49 after the
        // landing checks.
        bodyY += dy;
        groundX += dx;
        groundX = groundX < minX ? minX : groundX;
        groundX = groundX > maxX ? maxX : groundX;
        bodyX += dx;
        bodyX = bodyX < minX ? minX : bodyX;
        bodyX = bodyX > maxX ? maxX : bodyX;
        // Falling straight down checks only the floor; sideways motion resolves walls first and
        // then checks landing on that side.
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
        }
        if (bodyY + bodyHeight > maxY) {
            setState((byte) 49);
        }
        // When the downward side check reports a hit, bodyX is re-synced with the clamped groundX.
        if (tileMap.checkSideCollisionDown(this)) {
            bodyX = groundX;
        }
    }

    public void updateJumpRise() {
        // Only moveDir 2 and 3 move the hero, 5 pixels per tick, rising by JUMP_TABLE[arcStep].
        // When the table runs out, state 5 starts falling from its last entry.
        switch (moveDir) {
            case 2:
                moveAndClamp(-5, -Actor.JUMP_TABLE[arcStep]);
                break;
            case 3:
                moveAndClamp(5, -Actor.JUMP_TABLE[arcStep]);
                break;
        }
        // If the move left the hero idle, the arc is not advanced.
        if (state == 0) {
            return;
        }
        arcStep++;
        if (arcStep == Actor.JUMP_TABLE.length) {
            setState((byte) 5);
        }
    }

    public void updateJumpFall() {
        switch (moveDir) {
            // Direction 1 drops straight down, which the revive relies on. arcStep stays at 0 once
            // reached, so the fall speed stops growing.
            case 1:
                moveAndClamp(0, Actor.JUMP_TABLE[arcStep]);
                break;
            case 2:
                moveAndClamp(-5, Actor.JUMP_TABLE[arcStep]);
                break;
            case 3:
                moveAndClamp(5, Actor.JUMP_TABLE[arcStep]);
                break;
        }
        if (state == 0) {
            return;
        }
        if (arcStep > 0) {
            arcStep--;
        }
    }

    public void faceTowards(Entity entity) {
        sprite.setFlipX(groundX > entity.groundX);
        setDirection(sprite.flipX ? (byte) 3 : (byte) 2);
    }

    /**
     * The other actor is flipped when it stands right of this hero. For the actor held in hero,
     * setMoveDir changes only moveDir and leaves that flip; other actors go through their own
     * setDirection.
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
        // Unlike setDirection, this never touches the sprite flip.
        if (this.moveDir != dir) {
            this.moveDir = dir;
        }
    }
}
