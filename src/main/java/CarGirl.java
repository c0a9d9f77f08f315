/*
 * Enemy that keeps crossing its zone horizontally, attacking its target as it goes, and is knocked
 * off, slides and fades out after heavy hits or when its energy runs out. Behaviour is split
 * between a mode (setMode on entry, updateMode each tick) and an animation state (setAnimation);
 * setting one often sets the other. draw() is where finished animation sequences hand over to the
 * next animation or mode, so many transitions depend on draw being called. update() runs tick()
 * (hit checks and the mode's action, both skipped during a hit pause), counts down the enemy card,
 * then applies the airborne or sliding motion chosen by the animation state. The usual cycle is
 * idle, turn, drive out of the zone, wait just outside it, drive back in, decide, then approach or
 * charge across and out again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarGirl extends Entity {

    public static final int  BLINK_PERIOD = 5;
    static final int FADE_TIME = 15;

    int reward;

    /**
     * typeIndex is fixed at 1 by the constructor and level is clamped to 0–4, so energy ranges
     * from the table value up to the table value plus 80.
     */
    public int computeMaxEnergy() { return GameConstants.HP_TABLE[typeIndex] + level * 20; }
    public int computeReward() { return GameConstants.REWARD_TABLE[typeIndex] + level * 3; }

    /**
     * x and y of the points just outside the left and right zone bounds where the enemy waits
     * before driving back in. They are filled by the constructor from minX and maxX as they stand
     * right after tileMap.register.
     */
    int[] leftEntry = new int[2];
    int[] rightEntry = new int[2];

    public static final byte CAR_IDLE    = 0;
    public static final byte CAR_RUN     = 1;
    public static final byte CAR_JUMP    = 2;
    public static final byte CAR_TURN    = 3;
    public static final byte CAR_STAND_ATTACK   = 4;
    public static final byte CAR_RIDE_ATTACK     = 5;
    public static final byte CAR_DIE     = 6;
    public static final byte CAR_HURT_LIGHT    = 7;
    public static final byte CAR_HURT_HEAVY    = 8;
    public static final byte CAR_KNOCKED_OFF  = 9;
    public static final byte CAR_FLY_UP   = 10;
    public static final byte CAR_FLY_DOWN  = 11;
    public static final byte CAR_LAND     = 12;
    public static final byte CAR_SLIDE    = 13;
    public static final byte CAR_GET_UP   = 14;
    public static final byte CAR_FADE_OUT   = 15;

    public static final int  WIDTH      = 7;
    public static final int  HEIGHT     = 7;
    public static final int  FRAME_MAX  = 14;
    public static final int  ATTACK_RANGE  = 7;

    public static final int  TIMER_MAX  = 15;

    public static final byte DIR_LEFT  = 0;
    public static final byte DIR_RIGHT = 1;

    /**
     * Indexed by the hero's attack slot minus one: slot 1 gives effect 8 and light hurt (7), slot
     * 2 gives heavy hurt (8), and slots 4–6 knock the enemy off (9). A slot above 6 would run past
     * these six-entry arrays.
     */
    public static final byte[] hitEffects  = { 8, 9, 20, 98, 99, 100 };
    public static final byte[] hurtAnims   = { 7, 8, 8, 9, 9, 9 };
    /**
     * Checked in this order by findAttackIndex, so box 1 wins when both have hit boxes in the
     * current frame.
     */
    public static final byte[] attackBoxes = { 1, 3 };
    /**
     * Per-tick vertical steps: fly-up rises 9, 6, 3 and fly-down falls 3, 6, 9. The height
     * therefore ends where it started, while each of the six ticks moves 5 px sideways (30 px in
     * all).
     */
    public static final int[]  stepOffsets   = { 9, 6, 3 };
    public static final int  BASE_SPEED   = 5;

    /**
     * Hit pause: once startPause runs, tick skips three calls (counter 0, 1, 2, with the third
     * clearing the flag), so hit checks and mode actions resume on the fourth.
     */
    boolean paused;
    int     counter;

    Actor  target;
    AnimatedSprite sprite;

    /**
     * Loaded once and shared by every instance; the images are built from the loaded data, so that
     * load must come first.
     */
    static ResourceLoader sharedData;
    static Image[]       sharedImages;
    Hero      heroRef;
    TileMap     tileMap;
    BattleScene game;

    int  stepIndex;
    byte facing;
    byte animState;
    byte prevMode;
    int       waitTimer;

    public CarGirl(int x, int y, boolean isElite) {
        this.elite = isElite;
        this.game  = MainCanvas.battleScene;
        this.tileMap = MainCanvas.tileMap;
        this.heroRef  = game.player;
        this.target  = game.player;
        this.groundWidth = 70;
        this.footBoxHeight = MainCanvas.fontHeight();
        this.bodyWidth = groundWidth;
        this.bodyHeight = 54;
        // The body is centred on x with its feet at y, matching the layout moveBy keeps.
        // setPositionXY below does not touch the body.
        this.bodyX = x - bodyWidth / 2;
        this.bodyY = y - bodyHeight;
        this.gotoCount  = 66;
        this.typeIndex = 1;
        this.level = game.sceneIndex;
        // One random roll may raise the level; if it fails, a second may lower it. The result is
        // then clamped to 0–4 before energy and reward are derived from it.
        if ( MainCanvas.chance(30) )
            this.level ++;
        else if ( MainCanvas.chance(30) )
            this.level --;
        this.level = this.level < 0 ? 0 : this.level;
        this.level = this.level > 4 ? 4 : this.level;
        this.maxEnergy = computeMaxEnergy();
        this.reward = computeReward();
        this.energy = maxEnergy;
        if ( sharedData == null )
            sharedData = ResourceLoader.load("/cargirl_low.ct");
        if ( sharedImages == null )
            sharedImages = ResourceLoader.loadImages(sharedData, "/cargirl_low.pkg");
        this.sprite = new AnimatedSprite(sharedData, sharedImages);
        this.setPositionXY(x, y);
        // Draw and idle checks compare this index with TileMap.currentTeam, so the enemy is
        // neither shown nor started outside its own zone.
        this.zoneIndex = tileMap.register(this);
        this.leftEntry[0] = minX - this.groundWidth / 2;
        this.leftEntry[1] = this.groundY;
        this.rightEntry[0] = maxX + this.groundWidth / 2;
        this.rightEntry[1] = this.groundY;
        game.markTeamUsed(this);
        dead = false;
    }

    public void reset() {
        // Turns to face the current target.
        this.updateFacing();
    }

    /**
     * Jumps to whichever entry point is on the nearer side of the zone.
     */
    public void updateTarget() {
        if ( isNearLeftEdge() ) 
            this.setPositionXY(leftEntry[0], leftEntry[1]);
        else 
            this.setPositionXY(rightEntry[0], rightEntry[1]);
    }

    /**
     * When both x positions are equal the enemy faces left. facing is set directly from the flip,
     * so setFacing's change check stays in step.
     */
    public void updateFacing() {
        if ( target.groundX > this.groundX ) 
            this.sprite.setFlipX(false);
        else 
            this.sprite.setFlipX(true);
        facing = sprite.flipX ? DIR_LEFT : DIR_RIGHT;
    }

    byte   mode;

    public static final byte MODE_IDLE   = 0;   
    public static final byte MODE_WAIT   = 1;   
    public static final byte MODE_DRIVE_IN   = 2;   
    public static final byte MODE_DECIDE = 3;   
    public static final byte MODE_TURN  = 4;   
    public static final byte MODE_DRIVE_OUT   = 5;   
    public static final byte MODE_APPROACH    = 6;   
    public static final byte MODE_CHARGE  = 7;   

    /**
     * Does nothing when the animation is unchanged, so entry side effects such as resetting
     * stepIndex or timers run only on a real change.
     */
    public void setAnimation(byte newAnim) {
        if ( this.animState != newAnim ) {
            this.animState = newAnim;
            sprite.setSequence(this.animState);
            switch (this.animState) {
                case CAR_HURT_LIGHT:
                    // MODE_HURT has no action in updateMode, so the enemy stands still until draw
                    // sees the hurt sequence end. A second hit while already hurt keeps the
                    // original prevMode.
                    setMode(MODE_HURT);
                    break;
                case CAR_HURT_HEAVY:
                    setMode(MODE_HURT);
                    break;
                case CAR_KNOCKED_OFF:
                    // Faces opposite to the target's facing. Since fly-up and sliding move against
                    // the enemy's own facing, it is pushed the way the target is looking.
                    if ( target.isFacingLeft() ) 
                        setFacing(DIR_RIGHT);
                    else 
                        setFacing(DIR_LEFT);
                    setMode(MODE_HURT);
                    break;
                case CAR_FLY_UP:
                    stepIndex = 0;
                    break;
                case CAR_FLY_DOWN:
                    stepIndex = stepOffsets.length - 1;
                    break;
                case CAR_SLIDE:
                    waitTimer = 0;
                    break;
                case CAR_FADE_OUT:
                    deathTimer = 0;
                    // Keeps showing the slide sequence while animState stays at CAR_FADE_OUT,
                    // which update() uses to run the fade timer.
                    sprite.setSequence(CAR_SLIDE);
                    break;
            }
        }
    }

    /**
     * Flips the sprite only on a change, so repeated calls are cheap and leave the sprite alone.
     */
    public void setFacing(byte dir) {
        if ( facing != dir ) {
            facing = dir;
            sprite.setFlipX(facing == DIR_LEFT);
        }
    }

    /**
     * Ignored once energy is already 0. Otherwise the enemy card is shown for 20 updates. Types
     * 1–6 add a base to the hero's damage, for example type 4 with damage 6 removes 11, while type
     * 7 always removes exactly 20. Any other type removes nothing but still shows the card.
     */
    public void takeDamage(int type, int damage) {
        if ( energy == 0 )
            return;

        this.cardTimer = 20;
        game.showEnemyCard(this);

        switch (type) {
            case 1:
                this.energy -= 2 + damage;
                break;
            case 2:
                this.energy -= 3 + damage;
                break;
            case 3:
                this.energy -= 3 + damage;
                break;
            case 4:
                this.energy -= 5 + damage;
                break;
            case 5:
                this.energy -= 10 + damage;
                break;
            case 6:
                this.energy -= 8 + damage;
                break;
            case 7:
                this.energy -= 20;
                break;
        }
        // Energy is clamped at 0. Types below 5 then force the knocked-off animation, so a killing
        // light hit replaces the hurt animation set just before.
        if ( this.energy <= 0 ) {
            this.energy = 0;
            if ( type < 5 )
                setAnimation(CAR_KNOCKED_OFF);
        }
    }

    public boolean isFacingLeft() {
        return sprite.flipX;
    }

    /**
     * Keeps the body centred on the ground point. nudge, by contrast, moves only the ground point.
     */
    public void moveBy(int dx, int dy) {
        this.groundX += dx;
        this.groundY += dy;
        this.bodyX = this.groundX - this.bodyWidth / 2;
        this.bodyY = this.groundY - this.bodyHeight;
    }

    public void setPositionXY(int x, int y) {
        this.groundX = x;
        this.groundY = y;
    }

    public void draw(Graphics g) {
        // Only drawn while its zone is the current team.
        if (TileMap.currentTeam != zoneIndex)
            return;

        // blink while fading out
        if ( deathTimer > 0 && deathTimer % 4 == 0 )
            return;

        sprite.setPosX(this.groundX);
        sprite.setPosY(this.groundY);
        this.sprite.drawAt(g, TileMap.viewX, TileMap.viewY);

        // Animation-driven transitions: each case waits for the last frame of its sequence before
        // moving on.
        switch (animState) {
            case CAR_JUMP:
                // The decide mode keeps running after the jump ends; only the animation drops back
                // to idle.
                if ( sprite.isLastFrame() ) 
                    setAnimation(CAR_IDLE);
                break;
            case CAR_TURN:
                if ( sprite.isLastFrame() ) {
                    if ( isFacingLeft() )
                        setFacing(DIR_RIGHT);
                    else
                        setFacing(DIR_LEFT);

                    // The enemy turns around, then either attacks in place first or drives
                    // straight out; both paths end in MODE_DRIVE_OUT.
                    if ( MainCanvas.chance(50) ) {
                        setAnimation(CAR_STAND_ATTACK);
                    } else {
                        setMode(MODE_DRIVE_OUT);
                    }
                }
                break;
            case CAR_STAND_ATTACK:
                if ( sprite.isLastFrame() )
                    setMode(MODE_DRIVE_OUT);
                break;
            case CAR_DIE:
                if ( sprite.isLastFrame() )
                    setAnimation(CAR_RIDE_ATTACK);
                break;
            case CAR_HURT_LIGHT:
            case CAR_HURT_HEAVY:
                if ( sprite.isLastFrame() ) {
                    // Restores the mode that was active before the hit, re-running its entry code.
                    // A charge interrupted by a hit restarts from the decide mode instead.
                    if ( prevMode == MODE_CHARGE )
                        setMode(MODE_DECIDE);
                    else
                        setMode(prevMode);
                }
                break;
            case CAR_KNOCKED_OFF:
                if ( sprite.isLastFrame() ) 
                    setAnimation(CAR_FLY_UP);
                break;
            case CAR_LAND:
                if ( sprite.isLastFrame() ) 
                    setAnimation(CAR_SLIDE);
                break;
            case CAR_GET_UP:
                if ( sprite.isLastFrame() ) 
                    setMode(MODE_TURN);
                break;
        }
        // The flag from MainCanvas decides whether the frame actually moves.
        sprite.advanceFrame(MainCanvas.animationsPaused);
    }

    public void updateFadeOut() {
        // Fifteen updates after the fade starts, the enemy is marked dead.
        deathTimer ++;
        if ( deathTimer >= FADE_TIME )
            dead = true;
    }

    public void updateFlyUp() {
        switch (facing) {
            case DIR_LEFT:
                nudge(5, -stepOffsets[stepIndex]);
                break;
            case DIR_RIGHT:
                nudge(-5, -stepOffsets[stepIndex]);
                break;
        }
        stepIndex ++;
        if ( stepIndex >= stepOffsets.length )
            setAnimation(CAR_FLY_DOWN);
    }

    public void updateFlyDown() {
        switch (facing) {
            case DIR_LEFT:
                nudge(5, stepOffsets[stepIndex]);
                break;
            case DIR_RIGHT:
                nudge(-5, stepOffsets[stepIndex]);
                break;
        }
        stepIndex --;
        if ( stepIndex < 0 )
            setAnimation(CAR_LAND);
    }

    public void updateSlide() {
        switch (facing) {
            case DIR_LEFT:
                nudge(5, 0);
                break;
            case DIR_RIGHT:
                nudge(-5, 0);
                break;
        }
        waitTimer ++;
        // FADE_TIME / 3 is 5 updates of 5 px each, a 25 px slide. The enemy then fades if its
        // energy is gone, or gets up otherwise.
        if ( waitTimer >= FADE_TIME / 3 ) {
            if ( energy == 0 )
                setAnimation(CAR_FADE_OUT);
            else
                setAnimation(CAR_GET_UP);
        }
    }

    /**
     * Leaves bodyX and bodyY where the last moveBy put them, so the body rectangle lags during
     * knock-back motion.
     */
    public void nudge(int dx, int dy) {
        this.groundY += dy;
        this.groundX += dx;
    }

    public boolean isNearLeftEdge() 
    {
        // Equal distances count as the right side.
        return MainCanvas.absoluteValue(groundX - minX) 
            < MainCanvas.absoluteValue(groundX - maxX);
    }

    public static final byte MODE_HURT    = 8;

    public void setMode(byte newMode) {
        if ( mode != newMode ) {
            // prevMode is recorded before the switch so that the hurt handling in draw can return
            // to it.
            prevMode = mode;
            mode = newMode;
            switch (mode) {
                case MODE_IDLE:
                    setAnimation(CAR_IDLE);
                    break;
                case MODE_WAIT:
                    waitTimer = 0;
                    // Teleports to the nearer entry point and restarts the wait count.
                    updateTarget();
                    setAnimation(CAR_IDLE);
                    break;
                case MODE_DRIVE_IN:
                    // Drives toward the zone's far side from whichever edge it waits at.
                    if ( isNearLeftEdge() )
                        setFacing(DIR_RIGHT);
                    else
                        setFacing(DIR_LEFT);
                    setAnimation(CAR_RUN);
                    break;
                case MODE_DECIDE:
                    waitTimer = 0;
                    setAnimation(CAR_JUMP);
                    break;
                case MODE_TURN:
                    setAnimation(CAR_TURN);
                    break;
                case MODE_DRIVE_OUT:
                    setAnimation(CAR_RUN);
                    break;
                case MODE_APPROACH:
                    // The target's height is captured once, so the approach aims at where the
                    // target was when this mode began.
                    targetY = target.groundY;
                    setAnimation(CAR_RIDE_ATTACK);
                    break;
                case MODE_CHARGE:
                    setAnimation(CAR_RIDE_ATTACK);
                    break;
            }
        }
    }

    /**
     * While paused, the counter runs and nothing else in tick happens. update() still applies
     * animation motion and the card countdown.
     */
    public void tick() {
        if ( paused ) {
            if ( counter == 2 )
                clearPause();
            counter ++;
            return;
        }
        checkHits();
        updateMode();
    }

    public void clearPause() {
        paused = false;
    }

    public boolean isAttacking() {
        if ( animState != CAR_RIDE_ATTACK 
            && animState != CAR_STAND_ATTACK )
            return false;
        else 
            return true;
    }

    /**
     * Returns the first attack box id that has hit boxes in the current frame, or -1 when none do.
     */
    public int findAttackIndex() {
        for (int i = 0; i < attackBoxes.length; i ++) {
            if ( sprite.getHitBoxCount(attackBoxes[i]) > 0 )
                return attackBoxes[i];
        }
        return -1;
    }

    public void startPause() {
        counter = 0;
        paused = true;
    }

    public void checkHits() {
        checkHitByHero();
        tryHitTarget();
    }

    int   attackIndex;

    int   pickedIndex;

    int   hitBoxTemp[] = new int[4];

    public void checkHitByHero() {
        // Checked before the pause, energy and distance guards, so every tick the hero spends in
        // revive phase 2 knocks the enemy off, facing away from the hero, with type-3 damage.
        if ( heroRef.revivePhase == 2 ) {
            sprite.setFlipX(groundX > heroRef.groundX);

            startPause();

            heroRef.startHitPause();

            setAnimation(CAR_KNOCKED_OFF);

            takeDamage(3, heroRef.computeDamage());

            return;
        }

        if (paused || energy == 0) return;
        // Both fighters must stand within 7 px of each other vertically to connect.
        if ( MainCanvas.absoluteValue(this.groundY - heroRef.groundY) 
            > ATTACK_RANGE ) 
            return;

        if ( !heroRef.isActing() ) return;
        
        pickedIndex = heroRef.findAttackSlot();
        if (pickedIndex == -1) return;
        
        // Frame 0 of the chosen slot's boxes is copied into the shared four-int buffer and tested
        // against this sprite's box 0.
        heroRef.sprite.loadHitBoxes(pickedIndex, 0, hitBoxTemp);
        
        if (sprite.collides(0, hitBoxTemp[0], hitBoxTemp[1], 
            hitBoxTemp[2], hitBoxTemp[3])) {
            startPause();
            heroRef.startHitPause();
            // The hurt animation is set before damage is applied, so a killing light hit can still
            // switch it to knocked-off.
            setAnimation(hurtAnims[pickedIndex-1]);
            takeDamage(pickedIndex, heroRef.computeDamage());
            game.spawnSprite(hitEffects[pickedIndex-1], 
                                    sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public void tryHitTarget() {
        if (paused) return;
        if ( !isAttacking() )
            return;
        
        if ( target == heroRef ) {
            // A reviving or invincible hero cannot be hit.
            if ( heroRef.revivePhase > 0 
                || heroRef.invincibleTimer > 0 )
                return;
        }
        
        // A target with no box 0 in its current frame cannot be hit.
        if (target.sprite.getHitBoxCount(0) == 0) return;
        if ( MainCanvas.absoluteValue(this.groundY - target.groundY) 
            > ATTACK_RANGE  ) 
            return;
        attackIndex = findAttackIndex();
        if (attackIndex == -1) return;
        target.sprite.loadHitBoxes(0, 0, hitBoxTemp);
        if (sprite.collides(attackIndex, hitBoxTemp[0], hitBoxTemp[1], 
            hitBoxTemp[2], hitBoxTemp[3])) {
            startPause();
            target.startHitPause();
            // The flip is true when this enemy is left of the target, which turns the target
            // toward it.
            target.sprite.setFlipX(this.groundX < target.groundX);
            // Box 1 throws the target (98); any other box, here only 3, stuns it (20). The same
            // code chooses the spawned effect.
            target.setState(attackIndex == 1 ? (byte) 98 : (byte) 20);
            game.spawnSprite(attackIndex == 1 ? 98 : 20, 
                                    sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public void update() {
        tick();

        if ( cardTimer > 0 ) {
            cardTimer --;
            // The card is hidden on the update where the countdown reaches zero.
            if ( cardTimer == 0 )
                game.hideEnemyCard(this);
        }

        // Knock-back motion is keyed on the animation, not the mode, because the knocked-off chain
        // runs while the mode is MODE_HURT.
        switch (animState) {
            case CAR_FLY_UP:
                updateFlyUp();
                break;
            case CAR_FLY_DOWN:
                updateFlyDown();
                break;
            case CAR_SLIDE:
                updateSlide();
                break;
            case CAR_FADE_OUT:
                updateFadeOut();
                break;
        }
    }

    public void updateMode() {
        switch (mode) {
            case MODE_IDLE:
                idleAction();
                break;
            case MODE_WAIT:
                waitAction();
                break;
            case MODE_DRIVE_IN:
                driveIn();
                break;
            case MODE_DECIDE:
                prepareAction();
                break;
            case MODE_TURN:
                // Turning is finished by draw() when the turn sequence ends.
                doNothing();
                break;
            case MODE_DRIVE_OUT:
                driveOut();
                break;
            case MODE_APPROACH:
                approachAction();
                break;
            case MODE_CHARGE:
                chargeThrough();
                break;
        }
    }

    public void idleAction()
    {
        // The enemy starts only when its zone is active, fighting is enabled and it is standing
        // idle.
        if ( zoneIndex != TileMap.currentTeam ) return;
        if ( !TileMap.fightEnabled ) return;
        if ( animState != CAR_IDLE ) return;
        setMode(MODE_TURN);
    }

    int  targetY; 
    public void driveIn() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-14, 0);
                break;
            case DIR_RIGHT:
                this.moveBy(14, 0);
                break;
        }
        
        // Drives 14 px per tick until its ground point lies inside the camera view, which is
        // cameraWidth wide and as tall as the zone.
        if ( MainCanvas.isRectInside(this.groundX, this.groundY, 
                        1, 1, TileMap.viewX, TileMap.viewY, TileMap.cameraWidth, 
                        maxY - minY) ){
            setMode(MODE_DECIDE);
        }
    }

    public void waitAction()
    {
        // Waits 15 updates before driving in.
        waitTimer ++;
        if ( waitTimer >= TIMER_MAX )
            setMode(MODE_DRIVE_IN);
    }

    public void prepareAction() {
        waitTimer ++;
        if ( waitTimer >= TIMER_MAX ) {
            // After 15 updates it compares distances to the target. Closer horizontally than
            // vertically means it turns instead. Otherwise it charges when already within 7 px
            // vertically, or approaches first. For example, 100 px across and 20 down leads to an
            // approach.
            distX = MainCanvas.absoluteValue(this.groundX - this.target.groundX);
            distY = MainCanvas.absoluteValue(this.groundY - this.target.groundY);
            if ( distX < distY ) 
                setMode(MODE_TURN);
            else
            {
                if ( distY <= ATTACK_RANGE )
                    setMode(MODE_CHARGE);
                else
                    setMode(MODE_APPROACH);
            }
        }
    }
    int  distX; 
    int  distY; 

    public void driveOut() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-14, 0);
                break;
            case DIR_RIGHT:
                this.moveBy(14, 0);
                break;
        }
        
        // Keeps going until the body rectangle no longer overlaps the zone, then waits at the
        // nearer entry point.
        if ( !MainCanvas.rectsOverlap(this.bodyX, this.bodyY, 
            this.bodyWidth, this.bodyHeight,
            this.minX, this.minY,
            this.maxX - this.minX,
            this.maxY - this.minY
            ) ) {
              setMode(MODE_WAIT);
        }
    }

    public void doNothing() 
    {
    }

    /**
     * Moves diagonally, 7 px on each axis per tick, toward the stored height. For example, from
     * 100 toward 120 it goes to 107 (13 away), then to 114 (6 away), and then charges.
     */
    public void approachAction() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-7, 
                            groundY < targetY ? 7 : -7);
                break;
            case DIR_RIGHT:
                this.moveBy(7, 
                            groundY < targetY ? 7 : -7);
                break;
        }
        distY = MainCanvas.absoluteValue(this.groundY - targetY);
        if ( distY <= ATTACK_RANGE )
            setMode(MODE_CHARGE);
    }

    /**
     * Charges straight across at 14 px per tick, with the attack animation running, until clear of
     * the zone.
     */
    public void chargeThrough() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-14, 0);
                break;
            case DIR_RIGHT:
                this.moveBy(14, 0);
                break;
        }
        
        if ( !MainCanvas.rectsOverlap(this.bodyX, this.bodyY, 
            this.bodyWidth, this.bodyHeight,
            this.minX, this.minY,
            this.maxX - this.minX,
            this.maxY - this.minY
            ) ) {
              setMode(MODE_WAIT);
        }
    }
}
