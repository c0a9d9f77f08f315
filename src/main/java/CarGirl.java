import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CarGirl extends Entity {

    public static final int  BLINK_PERIOD = 5;
    static final int SHIELD_TIME = 15;

    int baseAnim;

    public int getPixelX() { return GameConstants.HP_TABLE[centerX] + ifCount * 20; }
    public int getPixelY() { return GameConstants.REWARD_TABLE[centerX] + ifCount * 3; }

    int[] setA = new int[2];
    int[] setB = new int[2];

    public static final byte CAR_IDLE    = 0;
    public static final byte CAR_RUN     = 1;
    public static final byte CAR_JUMP    = 2;
    public static final byte CAR_FALL    = 3;
    public static final byte CAR_BRAKE   = 4;
    public static final byte CAR_HIT     = 5;
    public static final byte CAR_DIE     = 6;
    public static final byte CAR_SPIN    = 7;
    public static final byte CAR_WAIT    = 8;
    public static final byte CAR_CHARGE  = 9;
    public static final byte CAR_SHOOT   = 10;
    public static final byte CAR_RELOAD  = 11;
    public static final byte CAR_WIN     = 12;
    public static final byte CAR_LOSE    = 13;
    public static final byte CAR_TAUNT   = 14;
    public static final byte CAR_RESET   = 15;

    public static final int  WIDTH      = 7;
    public static final int  HEIGHT     = 7;
    public static final int  FRAME_MAX  = 14;
    public static final int  FRAME_MID  = 7;

    public static final int  TIMER_MAX  = 15;

    public static final byte DIR_LEFT  = 0;
    public static final byte DIR_RIGHT = 1;

    public static final byte[] distanceTable  = { 8, 9, 20, 98, 99, 100 };
    public static final byte[] damageTable   = { 7, 8, 8, 9, 9, 9 };
    public static final byte[] targetTypes = { 1, 3 };
    public static final int[]  shotSpeeds   = { 9, 6, 3 };
    public static final int  SHOT_COUNT   = 5;

    boolean paused;
    int     counter;

    Actor  target;
    AnimatedSprite sprite;

    static ResourceLoader sharedTypes;
    static Image[]       sharedImages;
    Hero      heroRef;
    TileMap     stage;
    BattleScene game;

    int  itemIndex;
    byte facing;
    byte animState;
    byte prevState;
    int       waitTimer;

    public CarGirl(int velX, int currentEdgeStatus, boolean baseY) {
        this.longFlag = baseY;
        this.game  = MainCanvas.battleScene;
        this.stage = MainCanvas.tileMap;
        this.heroRef  = game.player;
        this.target  = game.player;
        this.byteCount = 70;
        this.deltaX = MainCanvas.fontHeight();
        this.baseX = byteCount;
        this.caseIndex = 54;
        this.forCount = velX - baseX / 2;
        this.gridY2 = currentEdgeStatus - caseIndex;
        this.gotoCount  = 66;
        this.centerX = 1;
        this.ifCount = game.sceneIndex;
        if ( MainCanvas.chance(30) )
            this.ifCount ++;
        else if ( MainCanvas.chance(30) )
            this.ifCount --;
        this.ifCount = this.ifCount < 0 ? 0 : this.ifCount;
        this.ifCount = this.ifCount > 4 ? 4 : this.ifCount;
        this.frameY2 = getPixelX();
        this.baseAnim = getPixelY();
        this.edgeY2 = frameY2;
        if ( sharedTypes == null )
            sharedTypes = ResourceLoader.load("/cargirl_low.ct");
        if ( sharedImages == null )
            sharedImages = ResourceLoader.loadImages(sharedTypes, "/cargirl_low.pkg");
        this.sprite = new AnimatedSprite(sharedTypes, sharedImages);
        this.setPositionXY(velX, currentEdgeStatus);
        this.indexValue = stage.register(this);
        this.setA[0] = jumpY2 - this.byteCount / 2;
        this.setA[1] = this.newCount;
        this.setB[0] = intCount + this.byteCount / 2;
        this.setB[1] = this.newCount;
        game.markTeamUsed(this);
        elseFlag = false;
    }

    public void reset() {
        this.updateFacing();
    }

    public void updateTarget() {
        if ( isCloserToTarget() ) 
            this.setPositionXY(setA[0], setA[1]);
        else 
            this.setPositionXY(setB[0], setB[1]);
    }

    public void updateFacing() {
        if ( target.tryCount > this.tryCount ) 
            this.sprite.setFlipX(false);
        else 
            this.sprite.setFlipX(true);
        facing = sprite.flipX ? DIR_LEFT : DIR_RIGHT;
    }

    byte   state;

    public static final byte STATE_IDLE   = 0;   
    public static final byte STATE_LEFT   = 1;   
    public static final byte STATE_WALK   = 2;   
    public static final byte STATE_ATTACK = 3;   
    public static final byte STATE_GUARD  = 4;   
    public static final byte STATE_STUN   = 5;   
    public static final byte STATE_HOP    = 6;   
    public static final byte STATE_FLEE  = 7;   

    public void setState(byte newAnim) {
        if ( this.animState != newAnim ) {
            this.animState = newAnim;
            sprite.setSequence(this.animState);
            switch (this.animState) {
                case CAR_SPIN:
                    setAction(STATE_RUN);
                    break;
                case CAR_WAIT:
                    setAction(STATE_RUN);
                    break;
                case CAR_CHARGE:
                    if ( target.isFacingRight() ) 
                        setFacing(DIR_RIGHT);
                    else 
                        setFacing(DIR_LEFT);
                    setAction(STATE_RUN);
                    break;
                case CAR_SHOOT:
                    itemIndex = 0;
                    break;
                case CAR_RELOAD:
                    itemIndex = shotSpeeds.length - 1;
                    break;
                case CAR_LOSE:
                    waitTimer = 0;
                    break;
                case CAR_RESET:
                    voidCount = 0;
                    sprite.setSequence(CAR_LOSE);
                    break;
            }
        }
    }

    public void setFacing(byte dir) {
        if ( facing != dir ) {
            facing = dir;
            sprite.setFlipX(facing == DIR_LEFT);
        }
    }

    public void takeDamage(int type, int damage) {
        if ( edgeY2 == 0 )
            return;

        this.speed = 20;
        game.showEnemyCard(this);

        switch (type) {
            case 1:
                this.edgeY2 -= 2 + damage;
                break;
            case 2:
                this.edgeY2 -= 3 + damage;
                break;
            case 3:
                this.edgeY2 -= 3 + damage;
                break;
            case 4:
                this.edgeY2 -= 5 + damage;
                break;
            case 5:
                this.edgeY2 -= 10 + damage;
                break;
            case 6:
                this.edgeY2 -= 8 + damage;
                break;
            case 7:
                this.edgeY2 -= 20;
                break;
        }
        if ( this.edgeY2 <= 0 ) {
            this.edgeY2 = 0;
            if ( type < 5 )
                setState(CAR_CHARGE);
        }
    }

    public boolean isSpriteFinished() {
        return sprite.flipX;
    }

    public void moveBy(int xc, int yc) {
        this.tryCount += xc;
        this.newCount += yc;
        this.forCount = this.tryCount - this.baseX / 2;
        this.gridY2 = this.newCount - this.caseIndex;
    }

    public void setPositionXY(int xc, int yc) {
        this.tryCount = xc;
        this.newCount = yc;
    }

    public void draw(Graphics g) {
        if (TileMap.currentTeam != indexValue)
            return;

        // blink while fading out
        if ( voidCount > 0 && voidCount % 4 == 0 )
            return;

        sprite.setPosX(this.tryCount);
        sprite.setPosY(this.newCount);
        this.sprite.drawAt(g, TileMap.viewX, TileMap.viewY);

        switch (animState) {
            case CAR_JUMP:
                if ( sprite.isLastFrame() ) 
                    setState(CAR_IDLE);
                break;
            case CAR_FALL:
                if ( sprite.isLastFrame() ) {
                    if ( isSpriteFinished() )
                        setFacing(DIR_RIGHT);
                    else
                        setFacing(DIR_LEFT);

                    if ( MainCanvas.chance(50) ) {
                        setState(CAR_BRAKE);
                    } else {
                        setAction(STATE_STUN);
                    }
                }
                break;
            case CAR_BRAKE:
                if ( sprite.isLastFrame() )
                    setAction(STATE_STUN);
                break;
            case CAR_DIE:
                if ( sprite.isLastFrame() )
                    setState(CAR_HIT);
                break;
            case CAR_SPIN:
            case CAR_WAIT:
                if ( sprite.isLastFrame() ) {
                    if ( prevState == STATE_FLEE )
                        setAction(STATE_ATTACK);
                    else
                        setAction(prevState);
                }
                break;
            case CAR_CHARGE:
                if ( sprite.isLastFrame() ) 
                    setState(CAR_SHOOT);
                break;
            case CAR_WIN:
                if ( sprite.isLastFrame() ) 
                    setState(CAR_LOSE);
                break;
            case CAR_TAUNT:
                if ( sprite.isLastFrame() ) 
                    setAction(STATE_GUARD);
                break;
        }
        sprite.advanceFrame(MainCanvas.animationsPaused);
    }

    public void onCharge() {
        voidCount ++;
        if ( voidCount >= SHIELD_TIME )
            elseFlag = true;
    }

    public void onFlipLeft() {
        switch (facing) {
            case DIR_LEFT:
                nudge(5, -shotSpeeds[itemIndex]);
                break;
            case DIR_RIGHT:
                nudge(-5, -shotSpeeds[itemIndex]);
                break;
        }
        itemIndex ++;
        if ( itemIndex >= shotSpeeds.length )
            setState(CAR_RELOAD);
    }

    public void onFlipRight() {
        switch (facing) {
            case DIR_LEFT:
                nudge(5, shotSpeeds[itemIndex]);
                break;
            case DIR_RIGHT:
                nudge(-5, shotSpeeds[itemIndex]);
                break;
        }
        itemIndex --;
        if ( itemIndex < 0 )
            setState(CAR_WIN);
    }

    public void onSpin() {
        switch (facing) {
            case DIR_LEFT:
                nudge(5, 0);
                break;
            case DIR_RIGHT:
                nudge(-5, 0);
                break;
        }
        waitTimer ++;
        if ( waitTimer >= SHIELD_TIME / 3 ) {
            if ( edgeY2 == 0 )
                setState(CAR_RESET);
            else
                setState(CAR_TAUNT);
        }
    }

    public void nudge(int xc, int yc) {
        this.newCount += yc;
        this.tryCount += xc;
    }

    public boolean isCloserToTarget() 
    {
        return MainCanvas.absoluteValue(tryCount - jumpY2) 
            < MainCanvas.absoluteValue(tryCount - intCount);
    }

    public static final byte STATE_RUN    = 8;

    public void setAction(byte nextAction) {
        if ( state != nextAction ) {
            prevState = state;
            state = nextAction;
            switch (state) {
                case STATE_IDLE:
                    setState(CAR_IDLE);
                    break;
                case STATE_LEFT:
                    waitTimer = 0;
                    updateTarget();
                    setState(CAR_IDLE);
                    break;
                case STATE_WALK:
                    if ( isCloserToTarget() )
                        setFacing(DIR_RIGHT);
                    else
                        setFacing(DIR_LEFT);
                    setState(CAR_RUN);
                    break;
                case STATE_ATTACK:
                    waitTimer = 0;
                    setState(CAR_JUMP);
                    break;
                case STATE_GUARD:
                    setState(CAR_FALL);
                    break;
                case STATE_STUN:
                    setState(CAR_RUN);
                    break;
                case STATE_HOP:
                    lastX = target.newCount;
                    setState(CAR_HIT);
                    break;
                case STATE_FLEE:
                    setState(CAR_HIT);
                    break;
            }
        }
    }

    public void tick() {
        if ( paused ) {
            if ( counter == 2 )
                clearCharge();
            counter ++;
            return;
        }
        decide();
        runStateAction();
    }

    public void clearCharge() {
        paused = false;
    }

    public boolean isAttacking() {
        if ( animState != CAR_HIT 
            && animState != CAR_BRAKE )
            return false;
        else 
            return true;
    }

    public int findAttackIndex() {
        for (int i = 0; i < targetTypes.length; i ++) {
            if ( sprite.getHitBoxCount(targetTypes[i]) > 0 )
                return targetTypes[i];
        }
        return -1;
    }

    public void resetCounter() {
        counter = 0;
        paused = true;
    }

    public void decide() {
        tryAttack();
        tryChase();
    }

    int   pickedType;

    int   charge;

    int   hitBoxTemp[] = new int[4];

    public void tryAttack() {
        if ( heroRef.throwPhase == 2 ) {
            sprite.setFlipX(tryCount > heroRef.tryCount);

            resetCounter();

            heroRef.beginDeath();

            setState(CAR_CHARGE);

            takeDamage(3, heroRef.computeDamage());

            return;
        }

        if (paused || edgeY2 == 0) return;
        if ( MainCanvas.absoluteValue(this.newCount - heroRef.newCount) 
            > FRAME_MID ) 
            return;

        if ( !heroRef.isActing() ) return;
        
        charge = heroRef.findPressedKey();
        if (charge == -1) return;
        
        heroRef.sprite.loadHitBoxes(charge, 0, hitBoxTemp);
        
        if (sprite.collides(0, hitBoxTemp[0], hitBoxTemp[1], 
            hitBoxTemp[2], hitBoxTemp[3])) {
            resetCounter();
            heroRef.beginDeath();
            setState(damageTable[charge-1]);
            takeDamage(charge, heroRef.computeDamage());
            game.spawnSprite(distanceTable[charge-1], 
                                    sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public void tryChase() {
        if (paused) return;
        if ( !isAttacking() )
            return;
        
        if ( target == heroRef ) {
            if ( heroRef.throwPhase > 0 
                || heroRef.hitFlashTimer > 0 )
                return;
        }
        
        if (target.sprite.getHitBoxCount(0) == 0) return;
        if ( MainCanvas.absoluteValue(this.newCount - target.newCount) 
            > FRAME_MID  ) 
            return;
        pickedType = findAttackIndex();
        if (pickedType == -1) return;
        target.sprite.loadHitBoxes(0, 0, hitBoxTemp);
        if (sprite.collides(pickedType, hitBoxTemp[0], hitBoxTemp[1], 
            hitBoxTemp[2], hitBoxTemp[3])) {
            resetCounter();
            target.beginDeath();
            target.sprite.setFlipX(this.tryCount < target.tryCount);
            target.setState(pickedType == 1 ? (byte) 98 : (byte) 20);
            game.spawnSprite(pickedType == 1 ? 98 : 20, 
                                    sprite.getCenterX(), sprite.getCenterY());
        }
    }

    public void update() {
        tick();

        if ( speed > 0 ) {
            speed --;
            if ( speed == 0 )
                game.hideEnemyCard(this);
        }

        switch (animState) {
            case CAR_SHOOT:
                onFlipLeft();
                break;
            case CAR_RELOAD:
                onFlipRight();
                break;
            case CAR_LOSE:
                onSpin();
                break;
            case CAR_RESET:
                onCharge();
                break;
        }
    }

    public void runStateAction() {
        switch (state) {
            case STATE_IDLE:
                idleAction();
                break;
            case STATE_LEFT:
                waitAction();
                break;
            case STATE_WALK:
                chaseAction();
                break;
            case STATE_ATTACK:
                prepareAction();
                break;
            case STATE_GUARD:
                doNothing();
                break;
            case STATE_STUN:
                retreatAction();
                break;
            case STATE_HOP:
                approachAction();
                break;
            case STATE_FLEE:
                patrolAction();
                break;
        }
    }

    public void idleAction()
    {
        if ( indexValue != TileMap.currentTeam ) return;
        if ( !TileMap.fightEnabled ) return;
        if ( animState != CAR_IDLE ) return;
        setAction(STATE_GUARD);
    }

    int  lastX; 
    public void chaseAction() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-14, 0);
                break;
            case DIR_RIGHT:
                this.moveBy(14, 0);
                break;
        }
        
        if ( MainCanvas.isRectInside(this.tryCount, this.newCount, 
                        1, 1, TileMap.viewX, TileMap.viewY, TileMap.cameraWidth, 
                        doCount - height) ){
            setAction(STATE_ATTACK);
        }
    }

    public void waitAction()
    {
        waitTimer ++;
        if ( waitTimer >= TIMER_MAX )
            setAction(STATE_WALK);
    }

    public void prepareAction() {
        waitTimer ++;
        if ( waitTimer >= TIMER_MAX ) {
            distX = MainCanvas.absoluteValue(this.tryCount - this.target.tryCount);
            distY = MainCanvas.absoluteValue(this.newCount - this.target.newCount);
            if ( distX < distY ) 
                setAction(STATE_GUARD);
            else
            {
                if ( distY <= FRAME_MID )
                    setAction(STATE_FLEE);
                else
                    setAction(STATE_HOP);
            }
        }
    }
    int  distX; 
    int  distY; 

    public void retreatAction() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-14, 0);
                break;
            case DIR_RIGHT:
                this.moveBy(14, 0);
                break;
        }
        
        if ( !MainCanvas.rectsOverlap(this.forCount, this.gridY2, 
            this.baseX, this.caseIndex,
            this.jumpY2, this.height,
            this.intCount - this.jumpY2,
            this.doCount - this.height
            ) ) {
              setAction(STATE_LEFT);
        }
    }

    public void doNothing() 
    {
    }

    public void approachAction() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-7, 
                            newCount < lastX ? 7 : -7);
                break;
            case DIR_RIGHT:
                this.moveBy(7, 
                            newCount < lastX ? 7 : -7);
                break;
        }
        distY = MainCanvas.absoluteValue(this.newCount - lastX);
        if ( distY <= FRAME_MID )
            setAction(STATE_FLEE);
    }

    public void patrolAction() {
        switch (this.facing) {
            case DIR_LEFT:
                this.moveBy(-14, 0);
                break;
            case DIR_RIGHT:
                this.moveBy(14, 0);
                break;
        }
        
        if ( !MainCanvas.rectsOverlap(this.forCount, this.gridY2, 
            this.baseX, this.caseIndex,
            this.jumpY2, this.height,
            this.intCount - this.jumpY2,
            this.doCount - this.height
            ) ) {
              setAction(STATE_LEFT);
        }
    }
}
