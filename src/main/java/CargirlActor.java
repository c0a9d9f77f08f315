import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CargirlActor extends Entity {

	static final int FADE_TIME = 15;
	// sprite animation constants
	public static final byte CAR_IDLE = 0;
	public static final byte CAR_RUN = 1;
	public static final byte CAR_JUMP = 2;
	public static final byte CAR_TURN = 3;
	public static final byte CAR_STAND_ATTACK = 4;
	public static final byte CAR_RIDE_ATTACK = 5;
	public static final byte CAR_DIE = 6;
	public static final byte CAR_HURT_LIGHT = 7;
	public static final byte CAR_HURT_HEAVY = 8;
	public static final byte CAR_KNOCKED_OFF = 9;
	public static final byte CAR_FLY_UP = 10;
	public static final byte CAR_FLY_DOWN = 11;
	public static final byte CAR_LAND = 12;
	public static final byte CAR_SLIDE = 13;
	public static final byte CAR_GET_UP = 14;
	public static final byte CAR_FADE_OUT = 15;
	// special values value for AI
	public static final int ATTACK_RANGE = 7;// if the enemy is close the sprite
												// in this range the sprite will
												// attack
	public static final int STEP_DISTANCE = 7;// distance sprite walks before
												// attack
	public static final int MAX_ENERGY = 14;
	public static final int STRIKE_RANGE = 7;
	// constants for sides
	public static final byte SIDE_LEFT = 0;
	public static final byte SIDE_RIGHT = 1;
	// constant for timer
	public static final int MAX_TIMER = 15;
	public static final int SLIDE_TIME = 5;
	// states
	// attributes
	int pauseFrames;
	boolean paused;
	int stepIndex;
	byte facing;
	byte animState;
	int actionTimer;
	int[] leftEntry = new int[2];// outside the left bound: where the bike re-enters
	int[] rightEntry = new int[2];// outside the right bound
	public static final byte[] hitEffects = { 8, 9, 20, 98, 99, 100 };
	public static final byte[] hurtAnims = { CAR_HURT_LIGHT, CAR_HURT_HEAVY, CAR_HURT_HEAVY, CAR_KNOCKED_OFF, CAR_KNOCKED_OFF, CAR_KNOCKED_OFF };
	public static final byte[] attackBoxes = { 1, 3 };
	public static final int[] stepOffsets = { 9, 6, 3 };
	public static final int BASE_SPEED = 5;// base speed state
	int opponentY;
	// avatars
	Actor opponent;
	// animation
	AnimatedSprite sprite;
	static ResourceLoader assetLoader;
	static Image[] frames;
	// player fighting attributes
	Hero heroRef;
	TileMap tileMap;
	BattleScene game;
	int reward;
	public static final byte MODE_IDLE = 0;
	public static final byte MODE_WAIT = 1;
	public static final byte MODE_DRIVE_IN = 2;
	public static final byte MODE_DECIDE = 3;
	public static final byte MODE_TURN = 4;
	public static final byte MODE_DRIVE_OUT = 5;
	public static final byte MODE_APPROACH = 6;
	public static final byte MODE_CHARGE = 7;
	public static final byte MODE_HURT = 8;
	byte mode;
	byte prevMode;
	int pickedIndex;
	int attackIndex;
	int[] hitBox = new int[4];
	int distX;
	int distY;

	// PUBLIC METHODS
	public int computeMaxEnergy() {
		return GameConstants.HP_TABLE[typeIndex]
				+ (elite ? 6 : level) * 20;
	}

	public int computeReward() {
		return GameConstants.REWARD_TABLE[typeIndex]
				+ (elite ? 6 : level) * 3;
	}

	public CargirlActor(int posX, int posY, boolean isElite) {
		// initialize stuff
		elite = isElite;
		game = MainCanvas.battleScene;
		tileMap = MainCanvas.tileMap;
		heroRef = game.player;
		opponent = game.player;
		groundWidth = 70;
		footBoxHeight = MainCanvas.fontHeight();
		bodyWidth = groundWidth;
		bodyHeight = 54;
		bodyX = posX - bodyWidth / 2;
		bodyY = posY - bodyHeight;
		gotoCount = 64;
		typeIndex = 2;
		level = BattleScene.sceneIndex;
		// 30% chance to go up one level, otherwise 30% of the remaining 70% (21% overall) to go
		// down one, then clamped to 0..4.
		if (MainCanvas.chance(30))
			this.level++;
		else if (MainCanvas.chance(30))
			this.level--;
		if (this.level < 0)
			this.level = 0;
		if (this.level > 4)
			this.level = 4;
		// Elite bonuses already use 6 in both formulas, so setting level to 4 afterwards changes
		// neither value. For level 2, non-elite gets HP_TABLE[2] + 40 and REWARD_TABLE[2] + 6;
		// elite gets HP_TABLE[2] + 120 and REWARD_TABLE[2] + 18.
		maxEnergy = computeMaxEnergy();
		reward = computeReward();
		energy = maxEnergy;
		if (elite)
			level = 4;

		// load sprite
		if (assetLoader == null)
			assetLoader = ResourceLoader.load("/cargirl_high.ct");
		if (frames == null)
			frames = ResourceLoader.loadImages(assetLoader,
					"/cargirl_high.pkg");
		sprite = new AnimatedSprite(assetLoader, frames);

		// init stuff
		setPosition(posX, posY);
		zoneIndex = tileMap.register(this);
		leftEntry[0] = minX - groundWidth / 2;
		leftEntry[1] = groundY;
		// Entry points are asymmetric: with groundWidth 70, left is minX - 35 and right is maxX +
		// 105.
		rightEntry[0] = maxX + groundWidth + groundWidth / 2;
		rightEntry[1] = groundY;
		// add this sprite to the team
		game.markTeamUsed(this);
		dead = false;
	}

	public void reset() {
		faceOpponent();
	}

	public void resetPosition() {
		if (isNearLeftEdge())
			setPosition(leftEntry[0], leftEntry[1]);
		else
			setPosition(rightEntry[0], rightEntry[1]);
	}

	public void faceOpponent() {
		// When both groundX are equal the sprite flips, so it faces left.
		if (opponent.groundX > groundX)
			sprite.setFlipX(false);
		else
			sprite.setFlipX(true);
		facing = sprite.flipX ? SIDE_LEFT : SIDE_RIGHT;
	}

	public boolean isAttacking() {
		if (animState != CAR_RIDE_ATTACK) {
			if (animState != CAR_STAND_ATTACK)
				return false;

		}
		return true;
	}// isAttacking

	public void setAnimation(byte act) {
		// Requesting the current animation does nothing, so the sequence does not restart and
		// stepIndex and timers are not reset.
		if (animState != act) {// check if the sprite already in action
			animState = act;
			sprite.setSequence(animState);
			switch (animState) {
			case CAR_HURT_LIGHT:
				setMode(MODE_HURT);
				break;
			case CAR_HURT_HEAVY:
				setMode(MODE_HURT);
				break;
			case CAR_KNOCKED_OFF:
				// Turns the bike to face the attacker, so the backward knockback moves it along
				// the attacker's facing.
				if (opponent.isFacingLeft())
					setFacing(SIDE_RIGHT);
				else
					setFacing(SIDE_LEFT);
				setMode(MODE_HURT);
				break;
			case CAR_FLY_UP:
				stepIndex = 0;
				break;
			case CAR_FLY_DOWN:
				stepIndex = stepOffsets.length - 1;
				break;
			case CAR_SLIDE:
				actionTimer = 0;
				break;
			case CAR_FADE_OUT:
				deathTimer = 0;
				// Fading out reuses the slide sequence, overriding the CAR_FADE_OUT sequence just
				// set.
				sprite.setSequence(CAR_SLIDE);
				break;
			}
		}
	}

	/**
	 * Method modifies sprites direction
	 * 
	 * @param direction
	 *            direction. Use right or left const only
	 */
	public void setFacing(byte direction) {
		if (facing != direction) {// check the facing of the sprite
			facing = direction;
			// flip the sprites animation
			if (facing == SIDE_LEFT)
				sprite.setFlipX(true);
			else
				sprite.setFlipX(false);
		}
	}

	/**
	 * Method adjust player's health after the sprite received damage
	 * 
	 * @param moveIndex
	 *            index of move used on a sprite
	 * @param damage
	 *            amount of damage dealt to this player each cycle
	 */
	public void applyDamage(int moveIndex, int damage) {
		// Returns before showing the card, so hits after death are ignored. An unlisted moveIndex
		// shows the card but deals no damage. Move 7 ignores damage and always takes 20; e.g. move
		// 4 with damage 3 takes 8.
		if (energy == 0)
			return;
		cardTimer = 20;
		game.showEnemyCard(this);
		switch (moveIndex) {
		case 1:
			energy -= (2 + damage);
			break;
		case 2:
			energy -= (3 + damage);
			break;
		case 3:
			energy -= (3 + damage);
			break;
		case 4:
			energy -= (5 + damage);
			break;
		case 5:
			energy -= (10 + damage);
			break;
		case 6:
			energy -= (8 + damage);
			break;
		case 7:
			energy -= 20;
			break;
		}// end switch-case
		if (energy <= 0) {
			energy = 0;
			// Moves 5-7 leave the animation chosen by the caller.
			if (moveIndex < 5)
				setAnimation(CAR_KNOCKED_OFF);
		}
	}

	public boolean isFacingLeft() {
		if (sprite.flipX)
			return true;
		else
			return false;
	}// isFacingLeft()

	/**
	 * Method move the sprite to the new place
	 * 
	 * @param translateX
	 *            move along x axis
	 * @param translateY
	 *            move along y axis
	 */
	public void translate(int translateX, int translateY) {
		groundX += translateX;
		groundY += translateY;
		bodyX = groundX - bodyWidth / 2;
		bodyY = groundY - bodyHeight;
	}

	/**
	 * Method sets sprite position in the map
	 * 
	 * @param posX
	 *            position X
	 * @param posY
	 *            position Y
	 */
	public void setPosition(int posX, int posY) {
		groundX = posX;
		groundY = posY;
	}// setPosition()

	/**
	 * Method used to draw the sprite on the the display
	 * 
	 * @param g
	 *            graphics content on which the sprite will be drawn
	 */
	public void draw(Graphics g) {
		// Returning here also skips the transitions and advanceFrame below, so bikes outside the
		// active zone freeze in their current frame.
		if (TileMap.currentTeam != zoneIndex)// skip sprites outside the active zone
			return;
		if (deathTimer > 0) {// blink while fading out
			// Skips drawing on ticks 4, 8 and 12 of the 15-tick fade to blink.
			if (deathTimer % 4 == 0)
				return; // just don't draw other operations do same
		}
		sprite.setPosX(groundX);
		sprite.setPosY(groundY);
		sprite.drawAt(g, TileMap.viewX, TileMap.viewY);
		// Animation-driven transitions happen during drawing and are checked before advanceFrame
		// moves on.
		switch (animState) {
		// back on stand after jump action done
		case CAR_JUMP:
			if (sprite.isLastFrame())
				setAnimation(CAR_IDLE);
			break;
		case CAR_TURN:
			if (sprite.isLastFrame()) {
				if (isFacingLeft())
					setFacing(SIDE_RIGHT);
				else
					setFacing(SIDE_LEFT);
				// On a stand attack the mode stays MODE_TURN until the attack's last frame
				// switches to MODE_DRIVE_OUT.
				if (MainCanvas.chance(50))
					setAnimation(CAR_STAND_ATTACK);
				else
					setMode(MODE_DRIVE_OUT);
			}
			break;
		case CAR_STAND_ATTACK:
			if (sprite.isLastFrame())
				setMode(MODE_DRIVE_OUT);
			break;
		case CAR_DIE:
			if (sprite.isLastFrame())
				setAnimation(CAR_RIDE_ATTACK);
			break;
		case CAR_HURT_LIGHT:
		case CAR_HURT_HEAVY:
			if (sprite.isLastFrame()) {
				// A hit during a charge goes back to deciding instead of resuming the charge.
				// prevMode is kept across repeated hits because setMode(MODE_HURT) is ignored
				// while already hurt.
				if (prevMode == MODE_CHARGE)
					setMode(MODE_DECIDE);
				else
					setMode(prevMode);
			}
			break;
		case CAR_KNOCKED_OFF:
			if (sprite.isLastFrame()) {
				setAnimation(CAR_FLY_UP);
			}
			break;
		case CAR_LAND:
			if (sprite.isLastFrame())
				setAnimation(CAR_SLIDE);
			break;
		case CAR_GET_UP:
			if (sprite.isLastFrame())
				setMode(MODE_TURN);
			break;
		}
		sprite.advanceFrame(MainCanvas.animationsPaused);
	}

	/**
	 * Method counts frames until the sprite is flagged as done
	 */
	public void updateFadeOut() {
		deathTimer++;
		if (deathTimer >= FADE_TIME)
			dead = true;
	}

	/**
	 * Method move the sprite backward in some direction
	 */
	public void updateFlyUp() {
		switch (facing) {// sprite facing
		case SIDE_LEFT:
			// Moves backward 5 px per tick while rising 9, 6 then 3 px. Falling reverses it (3, 6,
			// 9), so the arc ends at the starting height 30 px back, and sliding adds 25 px.
			moveBy(BASE_SPEED, -stepOffsets[stepIndex]);
			break;
		case SIDE_RIGHT:
			moveBy(-BASE_SPEED, -stepOffsets[stepIndex]);
			break;
		}// end switch-case
		stepIndex++;
		if (stepIndex >= stepOffsets.length)
			setAnimation(CAR_FLY_DOWN);
	}// updateFlyUp()

	// fall back down, then land
	public void updateFlyDown() {
		switch (facing) {
		case SIDE_LEFT:
			moveBy(BASE_SPEED, stepOffsets[stepIndex]);
			break;
		case SIDE_RIGHT:
			moveBy(-BASE_SPEED, stepOffsets[stepIndex]);
			break;
		}
		stepIndex--;
		if (stepIndex < 0)
			setAnimation(CAR_LAND);
	}

	/**
	 * Slides the bike backward for SLIDE_TIME ticks, then gets up or fades out
	 */
	public void updateSlide() {
		switch (facing) {
		case SIDE_LEFT:
			moveBy(BASE_SPEED, 0);
			break;
		case SIDE_RIGHT:
			moveBy(-BASE_SPEED, 0);
			break;
		}
		actionTimer++;
		if (actionTimer >= SLIDE_TIME) {
			if (energy == 0)
				setAnimation(CAR_FADE_OUT);
			else
				setAnimation(CAR_GET_UP);
		}
	}
		// ***AI***//

	/**
	 * Move method for AI
	 * 
	 * @param distanceX
	 *            distance soldier move horizontally
	 * @param distanceY
	 *            distance soldier move vertically
	 */
	public void moveBy(int distanceX, int distanceY) {
		// Unlike translate, leaves bodyX and bodyY unchanged until the next translate.
		groundY += distanceY;
		groundX += distanceX;
	}

	// determine it is closer to camp or position right where it is after
	// dodging
	public boolean isNearLeftEdge() {
		// A tie counts as nearer the right edge.
		return (MainCanvas.absoluteValue(groundX - minX) < MainCanvas.absoluteValue(groundX - maxX)) ? true
				: false;
	}

	/**
	 * Method changes the bike's AI mode
	 * 
	 * @param act
	 *            the new mode
	 */
	public void setMode(byte act) {
		if (mode != act) {
			prevMode = mode;
			mode = act;
			switch (mode) {
			case MODE_IDLE:
				setAnimation(CAR_IDLE);
				break;
			case MODE_WAIT:
				actionTimer = 0;
				// Each re-entry starts just outside whichever zone edge is nearer, and driveIn
				// then faces inward from that edge.
				resetPosition();
				setAnimation(CAR_IDLE);
				break;
			case MODE_DRIVE_IN:
				if (isNearLeftEdge())
					setFacing(SIDE_RIGHT);
				else
					setFacing(SIDE_LEFT);
				setAnimation(CAR_RUN);
				break;
			case MODE_DECIDE:
				actionTimer = 0;
				setAnimation(CAR_JUMP);
				break;
			case MODE_TURN:
				setAnimation(CAR_TURN);
				break;
			case MODE_DRIVE_OUT:
				setAnimation(CAR_RUN);
				break;
			case MODE_APPROACH:
				// The target height is captured once here, so the approach does not follow later
				// opponent movement.
				opponentY = opponent.groundY;
				setAnimation(CAR_RIDE_ATTACK);
				break;
			case MODE_CHARGE:
				setAnimation(CAR_RIDE_ATTACK);
				break;
			}
		}
	}// end of setMode()

	// Behavior control for AI
	/**
	 * Method updates sprites states (settings)
	 */
	public void updateBehavior() {
		// startPause sets pauseFrames to 0, so updates at 0, 1 and 2 are skipped and the fourth
		// update runs normally. Only behaviour stops; update() still moves fly, slide and fade
		// states while paused.
		if (paused) {
			if (pauseFrames == 2) {
				clearPause();
			}
			pauseFrames++;
			return;
		}
		checkHits();
		updateMode();
	}

	public void clearPause() {
		paused = false;
	}

	/**
	 * Method returns the first of the bike's own attack boxes in the current frame
	 * 
	 * @return the attack box, or -1
	 */
	public int findAttackIndex() {
		for (int i = 0; i < attackBoxes.length; i++)
			if (sprite.getHitBoxCount(attackBoxes[i]) > 0)
				return attackBoxes[i];
		return -1;
	}

	public void startPause() {
		pauseFrames = 0;
		paused = true;
	}

	public void checkHits() {
		checkHitByHero();
		tryHitTarget();
	}

	public void checkHitByHero() {
		// Runs before the paused and energy checks. At zero energy the knock-off still starts, and
		// applyDamage then changes nothing.
		if (heroRef.revivePhase == 2) {
			sprite.setFlipX(groundX > heroRef.groundX);
			// after provide ult make sprite invincible for a moment
			startPause();
			heroRef.startHitPause();
			// change sprite action
			setAnimation(CAR_KNOCKED_OFF);
			// make me and enemy deal damage from ult
			applyDamage(3, heroRef.computeDamage());
			return;
		}
		// stop all methods below when the sprite has just hit his opponent or has no health left
		if (paused || energy == 0)
			return;
		// attack only the enemy is close with error 7 px
		if (MainCanvas.absoluteValue(groundY - heroRef.groundY) > ATTACK_RANGE)
			return;
		// attack just when the player not in blocking or just finish being
		// thrown
		if (!heroRef.isActing())
			return;
		// find out what kind of move opponent use (hit box)
		pickedIndex = heroRef.findAttackSlot();
		if (pickedIndex == -1)
			return;
		// laod opponent's hit box
		heroRef.sprite.loadHitBoxes(pickedIndex, 0, hitBox);
		if (sprite.collides(0, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
			// after provide ult make sprite invincible for a moment
			startPause();
			heroRef.startHitPause();
			// change my animation
			setAnimation(hurtAnims[pickedIndex - 1]);
			// make me and enemy deal damage from hit
			applyDamage(pickedIndex, heroRef.computeDamage());
			game.spawnSprite(hitEffects[pickedIndex - 1],
					sprite.getCenterX(), sprite.getCenterY());
		}

	}

	public void tryHitTarget() {
		if (paused)
			return;
		if (!isAttacking())
			return;
		if (opponent == heroRef) {
			// an opponent cannot counter attack when defense an attack of
			// heroRef
			if (heroRef.revivePhase > 0 || heroRef.invincibleTimer > 0)
				return;
		}// end if
		// the player can use guard to defend their self so he must have guard
		// box
		if (opponent.sprite.getHitBoxCount(0) == 0)
			return;
		if (MainCanvas.absoluteValue(groundY - opponent.groundY) > STRIKE_RANGE)
			return;
		attackIndex = findAttackIndex();
		if (attackIndex == -1)
			return;
		opponent.sprite.loadHitBoxes(0, 0, hitBox);
		if (sprite.collides(attackIndex, hitBox[0], hitBox[1], hitBox[2],
				hitBox[3])) {
			startPause();
			opponent.startHitPause();
			opponent.sprite.setFlipX(groundX < opponent.groundX);
			// Own box 1 gives state and effect 98; box 3 gives 20.
			opponent.setState((attackIndex == 1) ? (byte) 98
					: (byte) 20);
			game.spawnSprite(
					(attackIndex == 1) ? 98
							: 20,
					sprite.getCenterX(), sprite.getCenterY());
		}
	}// tryHitTarget()

	// update the AI
	/**
	 * Method updates AI of sprite
	 */
	public void update() {
		updateBehavior();
		// The card is shown for 20 ticks after the last hit.
		if (cardTimer > 0) {
			cardTimer--;// count the card time down to 0
			if (cardTimer == 0)
				game.hideEnemyCard(this);// take this sprite's card off
		}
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

	// Behavior update for AI
	/**
	 * Method updates AI behavior
	 */
	public void updateMode() {
		switch (mode) {
		case MODE_IDLE:
			idleAction();
			break;
		case MODE_WAIT:
			updateWaitState();
			break;
		case MODE_DRIVE_IN:
			driveIn();
			break;
		case MODE_DECIDE:
			decideApproach();
			break;
		case MODE_TURN:
			idleUpdate();// bogus behavior
			break;
		case MODE_DRIVE_OUT:
			driveOut();
			break;
		case MODE_APPROACH:
			closeInOnOpponent();
			break;
		case MODE_CHARGE:
			chargeThrough();
			break;
		}
	}

	/**
	 * Mode 0: waits for the fight to start, then turns (mode 4)
	 */
	public void idleAction() {
		if (!TileMap.fightEnabled)
			return;
		// Waits until any current animation has returned to idle before turning.
		if (animState != CAR_IDLE)
			return;
		setMode(MODE_TURN);
	}// end idleAction()

	/**
	 * Mode 2: drives in until the bike is in view
	 */
	public void driveIn() {
		switch (facing) {
		case SIDE_LEFT:
			translate(-14, 0);
			break;
		case SIDE_RIGHT:
			translate(14, 0);
			break;
		}
		// Only the ground point is tested, against a view as tall as the zone.
		if (MainCanvas.isRectInside(groundX, groundY, 1, 1, TileMap.viewX, TileMap.viewY, TileMap.cameraWidth, maxY - minY))
			setMode(MODE_DECIDE);
	}

	/**
	 * Method waits before walking to the opponent
	 */
	public void updateWaitState() {
		actionTimer++;
		if (actionTimer >= MAX_TIMER)
			setMode(MODE_DRIVE_IN);
	}

	public void decideApproach() {
		actionTimer++;
		if (actionTimer >= MAX_TIMER) {
			distX = MainCanvas.absoluteValue(groundX - opponent.groundX);
			distY = MainCanvas.absoluteValue(groundY - opponent.groundY);
			// More vertical than horizontal distance makes the bike turn instead of attacking.
			// Otherwise it charges straight when within 7 px vertically, else approaches
			// diagonally first.
			if (distX < distY)
				setMode(MODE_TURN);
			else if (distY <= ATTACK_RANGE)
				setMode(MODE_CHARGE);
			else
				setMode(MODE_APPROACH);
		}// end if
	}// decideApproach()

	/**
	 * Mode 5: drives on until the bike has left the zone
	 */
	public void driveOut() {
		switch (facing) {
		case SIDE_LEFT:
			translate(-14, 0);
			break;
		case SIDE_RIGHT:
			translate(14, 0);
			break;
		}
		// Uses the body box kept current by translate. Once it is fully outside the zone bounds,
		// the bike waits and re-enters.
		if (!MainCanvas.rectsOverlap(bodyX, bodyY, bodyWidth, bodyHeight,
				minX, minY, maxX - minX, maxY - minY))
			setMode(MODE_WAIT);
	}// end driveOut()

	public void idleUpdate() {
		// bogus empty method
	}

	/**
	 * Method move closer to opponent in order to attack him
	 */
	public void closeInOnOpponent() {
		switch (facing) {
		case SIDE_LEFT:
			// Each tick moves 7 px both ways. Since the step equals ATTACK_RANGE, it switches to
			// charging without overshooting past the captured height.
			translate(-STEP_DISTANCE, (groundY < opponentY) ? STEP_DISTANCE
					: -STEP_DISTANCE);
			break;
		case SIDE_RIGHT:
			translate(STEP_DISTANCE, (groundY < opponentY) ? STEP_DISTANCE
					: -STEP_DISTANCE);
			break;
		}// end swtich-case
		distY = MainCanvas.absoluteValue(groundY - opponentY);
		if (distY <= ATTACK_RANGE)
			setMode(MODE_CHARGE);
	}

	/**
	 * Method dash to the opponent if the player is find on being move using
	 * normal moving method
	 */
	public void chargeThrough() {
		switch (facing) {
		case SIDE_LEFT:
			translate(-14, 0);
			break;
		case SIDE_RIGHT:
			translate(14, 0);
			break;
		}
		if (!MainCanvas.rectsOverlap(bodyX, bodyY, bodyWidth, bodyHeight,
				minX, minY, maxX - minX, maxY - minY))
			setMode(MODE_WAIT);
	}// end chargeThrough()

}// end CargirlActor class
