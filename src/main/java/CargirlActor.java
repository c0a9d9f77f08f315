import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CargirlActor extends Entity {

	static final int RESET_TIMER = 15;
	// sprite animation constants
	public static final byte ACTION_STAND = 0;
	public static final byte ACTION_RUN = 1;
	public static final byte ACTION_JUMP = 2;
	public static final byte ACTION_CROUCH = 3;
	public static final byte ACTION_HIT = 4;
	public static final byte ACTION_FALL = 5;
	public static final byte ACTION_KICK = 6;
	public static final byte ACTION_PUNCH = 7;
	public static final byte ACTION_GUARD = 8;
	public static final byte ACTION_DODGE = 9;
	public static final byte ACTION_SPECIAL = 10;
	public static final byte ACTION_DEFEND = 11;
	public static final byte ACTION_TAUNT = 12;
	public static final byte ACTION_FLINCH = 13;
	public static final byte ACTION_DOWN = 14;
	public static final byte ACTION_RECOVER = 15;
	// special values value for AI
	public static final int ATTACK_RANGE = 7;// if the enemy is close the sprite
												// in this range the sprite will
												// attack
	public static final int STEP_DISTANCE = 7;// distance sprite walks before
												// attack
	public static final int MAX_ENERGY = 14;
	public static final int GUARD_RANGE = 7;
	// constants for sides
	public static final byte SIDE_LEFT = 0;
	public static final byte SIDE_RIGHT = 1;
	// constant for timer
	public static final int MAX_TIMER = 15;
	public static final int MIN_GAP = 5;
	// states
	// attributes
	int pauseFrames;
	boolean paused;
	int sequenceIndex;
	byte facing;
	byte action;
	int actionTimer;
	int[] homePos = new int[2];// player's home position
	int[] awayPos = new int[2];// player's away from home, used in jump action
	public static final byte[] moveCodes = { 8, 9, 20, 98, 99, 100 };
	public static final byte[] followUpActions = { ACTION_PUNCH, ACTION_GUARD, ACTION_GUARD, ACTION_DODGE, ACTION_DODGE, ACTION_DODGE };
	public static final byte[] guardActions = { 1, 3 };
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
	Hero enemyBody;
	TileMap screen;
	BattleScene battleField;
	int hitWidth;
	public static final byte DEF_ACT_IDLE = 0;
	public static final byte DEF_ACT_ATTACK = 1;
	public static final byte DEF_ACT_DEFEND = 2;
	public static final byte DEF_ACT_DODGE = 3;
	public static final byte DEF_ACT_STRATEGY = 4;
	public static final byte DEF_ACT_JUMP = 5;
	public static final byte DEF_ACT_CHASE = 6;
	public static final byte DEF_ACT_SEEK = 7;
	public static final byte DEF_ACT_REACT = 8;
	byte pendingAction;
	byte previousAction;
	int attackIndex;
	int guardIndex;
	int[] hitBox = new int[4];
	int distX;
	int distY;

	// PUBLIC METHODS
	public int computeHitHeight() {
		return GameConstants.HP_TABLE[centerX]
				+ (longFlag ? 6 : ifCount) * 20;
	}

	public int computeHitWidth() {
		return GameConstants.REWARD_TABLE[centerX]
				+ (longFlag ? 6 : ifCount) * 3;
	}

	public CargirlActor(int posX, int posY, boolean isDummy) {
		// initialize stuff
		longFlag = isDummy;
		battleField = MainCanvas.battleScene;
		screen = MainCanvas.tileMap;
		enemyBody = battleField.player;
		opponent = battleField.player;
		byteCount = 70;
		deltaX = MainCanvas.fontHeight();
		baseX = byteCount;
		caseIndex = 54;
		forCount = posX - baseX / 2;
		gridY2 = posY - caseIndex;
		gotoCount = 64;
		centerX = 2;
		ifCount = BattleScene.sceneIndex;
		if (MainCanvas.chance(30))
			this.ifCount++;
		else if (MainCanvas.chance(30))
			this.ifCount--;
		if (this.ifCount < 0)
			this.ifCount = 0;
		if (this.ifCount > 4)
			this.ifCount = 4;
		frameY2 = computeHitHeight();
		hitWidth = computeHitWidth();
		edgeY2 = frameY2;
		if (longFlag)
			ifCount = 4;

		// load sprite
		if (assetLoader == null)
			assetLoader = ResourceLoader.load("/cargirl_high.ct");
		if (frames == null)
			frames = ResourceLoader.loadImages(assetLoader,
					"/cargirl_high.pkg");
		sprite = new AnimatedSprite(assetLoader, frames);

		// init stuff
		setPosition(posX, posY);
		indexValue = screen.register(this);
		homePos[0] = jumpY2 - byteCount / 2;
		homePos[1] = newCount;
		awayPos[0] = intCount + byteCount + byteCount / 2;
		awayPos[1] = newCount;
		// add this sprite to the team
		battleField.markTeamUsed(this);
		elseFlag = false;
	}

	public void reset() {
		faceOpponent();
	}

	public void resetPosition() {
		if (isCloserToHome())
			setPosition(homePos[0], homePos[1]);
		else
			setPosition(awayPos[0], awayPos[1]);
	}

	public void faceOpponent() {
		if (opponent.tryCount > tryCount)
			sprite.setFlipX(false);
		else
			sprite.setFlipX(true);
		facing = sprite.flipX ? SIDE_LEFT : SIDE_RIGHT;
	}

	public boolean isInGuardState() {
		if (action != ACTION_FALL) {
			if (action != ACTION_HIT)
				return false;

		}
		return true;
	}// isInGuardState

	public void setAction(byte act) {
		if (action != act) {// check if the sprite already in action
			action = act;
			sprite.setSequence(action);
			switch (action) {
			case ACTION_PUNCH:
				queueAction(DEF_ACT_REACT);
				break;
			case ACTION_GUARD:
				queueAction(DEF_ACT_REACT);
				break;
			case ACTION_DODGE:
				if (opponent.isFacingRight())
					setFacing(SIDE_RIGHT);
				else
					setFacing(SIDE_LEFT);
				queueAction(DEF_ACT_REACT);
				break;
			case ACTION_SPECIAL:
				sequenceIndex = 0;
				break;
			case ACTION_DEFEND:
				sequenceIndex = stepOffsets.length - 1;
				break;
			case ACTION_FLINCH:
				actionTimer = 0;
				break;
			case ACTION_RECOVER:
				voidCount = 0;
				sprite.setSequence(ACTION_FLINCH);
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
		if (edgeY2 == 0)
			return;
		speed = 20;
		battleField.showEnemyCard(this);
		switch (moveIndex) {
		case 1:
			edgeY2 -= (2 + damage);
			break;
		case 2:
			edgeY2 -= (3 + damage);
			break;
		case 3:
			edgeY2 -= (3 + damage);
			break;
		case 4:
			edgeY2 -= (5 + damage);
			break;
		case 5:
			edgeY2 -= (10 + damage);
			break;
		case 6:
			edgeY2 -= (8 + damage);
			break;
		case 7:
			edgeY2 -= 20;
			break;
		}// end switch-case
		if (edgeY2 <= 0) {
			edgeY2 = 0;
			if (moveIndex < 5)
				setAction(ACTION_DODGE);
		}
	}

	public boolean isFinished() {
		if (sprite.flipX)
			return true;
		else
			return false;
	}// method isFinish()

	/**
	 * Method move the sprite to the new place
	 * 
	 * @param translateX
	 *            move along x axis
	 * @param translateY
	 *            move along y axis
	 */
	public void translate(int translateX, int translateY) {
		tryCount += translateX;
		newCount += translateY;
		forCount = tryCount - baseX / 2;
		gridY2 = newCount - caseIndex;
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
		tryCount = posX;
		newCount = posY;
	}// setPosition()

	/**
	 * Method used to draw the sprite on the the display
	 * 
	 * @param g
	 *            graphics content on which the sprite will be drawn
	 */
	public void draw(Graphics g) {
		if (TileMap.currentTeam != indexValue)// skip sprites outside the active zone
			return;
		if (voidCount > 0) {// if the player is stunned
			if (voidCount % 4 == 0)
				return; // just don't draw other operations do same
		}
		sprite.setPosX(tryCount);
		sprite.setPosY(newCount);
		sprite.drawAt(g, TileMap.viewX, TileMap.viewY);
		switch (action) {
		// back on stand after jump action done
		case ACTION_JUMP:
			if (sprite.isLastFrame())
				setAction(ACTION_STAND);
			break;
		case ACTION_CROUCH:
			if (sprite.isLastFrame()) {
				if (isFinished())
					setFacing(SIDE_RIGHT);
				else
					setFacing(SIDE_LEFT);
				if (MainCanvas.chance(50))
					setAction(ACTION_HIT);
				else
					queueAction(DEF_ACT_JUMP);
			}
			break;
		case ACTION_HIT:
			if (sprite.isLastFrame())
				queueAction(DEF_ACT_JUMP);
			break;
		case ACTION_KICK:
			if (sprite.isLastFrame())
				setAction(ACTION_FALL);
			break;
		case ACTION_PUNCH:
		case ACTION_GUARD:
			if (sprite.isLastFrame()) {
				if (previousAction == DEF_ACT_SEEK)
					queueAction(DEF_ACT_DODGE);
				else
					queueAction(previousAction);
			}
			break;
		case ACTION_DODGE:
			if (sprite.isLastFrame()) {
				setAction(ACTION_SPECIAL);
			}
			break;
		case ACTION_TAUNT:
			if (sprite.isLastFrame())
				setAction(ACTION_FLINCH);
			break;
		case ACTION_DOWN:
			if (sprite.isLastFrame())
				queueAction(DEF_ACT_STRATEGY);
			break;
		}
		sprite.advanceFrame(MainCanvas.animationsPaused);
	}

	/**
	 * Method counts frames until the sprite is flagged as done
	 */
	public void countIdleFrames() {
		voidCount++;
		if (voidCount >= RESET_TIMER)
			elseFlag = true;
	}

	/**
	 * Method move the sprite backward in some direction
	 */
	public void moveBackwardStep() {
		switch (facing) {// sprite facing
		case SIDE_LEFT:
			moveBy(BASE_SPEED, -stepOffsets[sequenceIndex]);
			break;
		case SIDE_RIGHT:
			moveBy(-BASE_SPEED, -stepOffsets[sequenceIndex]);
			break;
		}// end switch-case
		sequenceIndex++;
		if (sequenceIndex >= stepOffsets.length)
			setAction(ACTION_DEFEND);
	}// moveBackwardStep()

	// move forward and change action
	public void moveForwardStep() {
		switch (facing) {
		case SIDE_LEFT:
			moveBy(BASE_SPEED, stepOffsets[sequenceIndex]);
			break;
		case SIDE_RIGHT:
			moveBy(-BASE_SPEED, stepOffsets[sequenceIndex]);
			break;
		}
		sequenceIndex--;
		if (sequenceIndex < 0)
			setAction(ACTION_TAUNT);
	}

	/**
	 * Method used sprite to hover after dodging
	 */
	public void holdStance() {
		switch (facing) {
		case SIDE_LEFT:
			moveBy(BASE_SPEED, 0);
			break;
		case SIDE_RIGHT:
			moveBy(-BASE_SPEED, 0);
			break;
		}
		actionTimer++;
		if (actionTimer >= MIN_GAP) {
			if (edgeY2 == 0)
				setAction(ACTION_RECOVER);
			else
				setAction(ACTION_DOWN);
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
		newCount += distanceY;
		tryCount += distanceX;
	}

	// determine it is closer to camp or position right where it is after
	// dodging
	public boolean isCloserToHome() {
		return (MainCanvas.absoluteValue(tryCount - jumpY2) < MainCanvas.absoluteValue(tryCount - intCount)) ? true
				: false;
	}

	/**
	 * Method changes player's action for next cycle
	 * 
	 * @param act
	 *            player's action
	 */
	public void queueAction(byte act) {
		if (pendingAction != act) {
			previousAction = pendingAction;
			pendingAction = act;
			switch (pendingAction) {
			case DEF_ACT_IDLE:
				setAction(ACTION_STAND);
				break;
			case DEF_ACT_ATTACK:
				actionTimer = 0;
				resetPosition();
				setAction(ACTION_STAND);
				break;
			case DEF_ACT_DEFEND:
				if (isCloserToHome())
					setFacing(SIDE_RIGHT);
				else
					setFacing(SIDE_LEFT);
				setAction(ACTION_RUN);
				break;
			case DEF_ACT_DODGE:
				actionTimer = 0;
				setAction(ACTION_JUMP);
				break;
			case DEF_ACT_STRATEGY:
				setAction(ACTION_CROUCH);
				break;
			case DEF_ACT_JUMP:
				setAction(ACTION_RUN);
				break;
			case DEF_ACT_CHASE:
				opponentY = opponent.newCount;
				setAction(ACTION_FALL);
				break;
			case DEF_ACT_SEEK:
				setAction(ACTION_FALL);
				break;
			}
		}
	}// end of queueAction()

	// Behavior control for AI
	/**
	 * Method updates sprites states (settings)
	 */
	public void updateBehavior() {
		if (paused) {
			if (pauseFrames == 2) {
				clearPause();
			}
			pauseFrames++;
			return;
		}
		decideAction();
		runQueuedAction();
	}

	public void clearPause() {
		paused = false;
	}

	/**
	 * Method returns current action index if the player is in guard state
	 * 
	 * @return current action
	 */
	public int findGuardAction() {
		for (int i = 0; i < guardActions.length; i++)
			if (sprite.getHitBoxCount(guardActions[i]) > 0)
				return guardActions[i];
		return -1;
	}

	public void startPause() {
		pauseFrames = 0;
		paused = true;
	}

	public void decideAction() {
		tryPrimaryAttack();
		trySecondaryAttack();
	}

	public void tryPrimaryAttack() {
		if (enemyBody.throwPhase == 2) {
			sprite.setFlipX(tryCount > enemyBody.tryCount);
			// after provide ult make sprite invincible for a moment
			startPause();
			enemyBody.beginDeath();
			// change sprite action
			setAction(ACTION_DODGE);
			// make me and enemy deal damage from ult
			applyDamage(3, enemyBody.computeDamage());
			return;
		}
		// stop all methods below when the sprite has just hit his opponent or has no health left
		if (paused || edgeY2 == 0)
			return;
		// attack only the enemy is close with error 7 px
		if (MainCanvas.absoluteValue(newCount - enemyBody.newCount) > ATTACK_RANGE)
			return;
		// attack just when the player not in blocking or just finish being
		// thrown
		if (!enemyBody.isActing())
			return;
		// find out what kind of move opponent use (hit box)
		attackIndex = enemyBody.findPressedKey();
		if (attackIndex == -1)
			return;
		// laod opponent's hit box
		enemyBody.sprite.loadHitBoxes(attackIndex, 0, hitBox);
		if (sprite.collides(0, hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
			// after provide ult make sprite invincible for a moment
			startPause();
			enemyBody.beginDeath();
			// change my animation
			setAction(followUpActions[attackIndex - 1]);
			// make me and enemy deal damage from hit
			applyDamage(attackIndex, enemyBody.computeDamage());
			battleField.spawnSprite(moveCodes[attackIndex - 1],
					sprite.getCenterX(), sprite.getCenterY());
		}

	}

	public void trySecondaryAttack() {
		if (paused)
			return;
		if (!isInGuardState())
			return;
		if (opponent == enemyBody) {
			// an opponent cannot counter attack when defense an attack of
			// enemyBody
			if (enemyBody.throwPhase > 0 || enemyBody.hitFlashTimer > 0)
				return;
		}// end if
		// the player can use guard to defend their self so he must have guard
		// box
		if (opponent.sprite.getHitBoxCount(0) == 0)
			return;
		if (MainCanvas.absoluteValue(newCount - opponent.newCount) > GUARD_RANGE)
			return;
		guardIndex = findGuardAction();
		if (guardIndex == -1)
			return;
		opponent.sprite.loadHitBoxes(0, 0, hitBox);
		if (sprite.collides(guardIndex, hitBox[0], hitBox[1], hitBox[2],
				hitBox[3])) {
			startPause();
			opponent.beginDeath();
			opponent.sprite.setFlipX(tryCount < opponent.tryCount);
			opponent.setState((guardIndex == 1) ? (byte) 98
					: (byte) 20);
			battleField.spawnSprite(
					(guardIndex == 1) ? 98
							: 20,
					sprite.getCenterX(), sprite.getCenterY());
		}
	}// trySecondaryAttack()

	// update the AI
	/**
	 * Method updates AI of sprite
	 */
	public void update() {
		updateBehavior();
		if (speed > 0) {
			speed--;// subtract sprite speed until 0
			if (speed == 0)
				battleField.hideEnemyCard(this);// take this sprite's card off
		}
		switch (action) {
		case ACTION_SPECIAL:
			moveBackwardStep();
			break;
		case ACTION_DEFEND:
			moveForwardStep();
			break;
		case ACTION_FLINCH:
			holdStance();
			break;
		case ACTION_RECOVER:
			countIdleFrames();
			break;
		}
	}

	// Behavior update for AI
	/**
	 * Method updates AI behavior
	 */
	public void runQueuedAction() {
		switch (pendingAction) {
		case DEF_ACT_IDLE:
			checkReadyToCharge();
			break;
		case DEF_ACT_ATTACK:
			updateWaitState();
			break;
		case DEF_ACT_DEFEND:
			advanceTowardOpponent();
			break;
		case DEF_ACT_DODGE:
			decideApproach();
			break;
		case DEF_ACT_STRATEGY:
			idleUpdate();// bogus behavior
			break;
		case DEF_ACT_JUMP:
			walkIntoRange();
			break;
		case DEF_ACT_CHASE:
			closeInOnOpponent();
			break;
		case DEF_ACT_SEEK:
			dashIntoRange();
			break;
		}
	}

	/**
	 * Method check the sprite if it is ready to produce attack power
	 */
	public void checkReadyToCharge() {
		if (!TileMap.fightEnabled)
			return;
		if (action != ACTION_STAND)
			return;
		queueAction(DEF_ACT_STRATEGY);
	}// end checkReadyToCharge()

	/**
	 * Method advances to the opponent
	 */
	public void advanceTowardOpponent() {
		switch (facing) {
		case SIDE_LEFT:
			translate(-14, 0);
			break;
		case SIDE_RIGHT:
			translate(14, 0);
			break;
		}
		if (MainCanvas.isRectInside(tryCount, newCount, 1, 1, TileMap.viewX, TileMap.viewY, TileMap.cameraWidth, doCount - height))
			queueAction(DEF_ACT_DODGE);
	}

	/**
	 * Method waits before walking to the opponent
	 */
	public void updateWaitState() {
		actionTimer++;
		if (actionTimer >= MAX_TIMER)
			queueAction(DEF_ACT_DEFEND);
	}

	public void decideApproach() {
		actionTimer++;
		if (actionTimer >= MAX_TIMER) {
			distX = MainCanvas.absoluteValue(tryCount - opponent.tryCount);
			distY = MainCanvas.absoluteValue(newCount - opponent.newCount);
			if (distX < distY)
				queueAction(DEF_ACT_STRATEGY);
			else if (distY <= ATTACK_RANGE)
				queueAction(DEF_ACT_SEEK);
			else
				queueAction(DEF_ACT_CHASE);
		}// end if
	}// decideApproach()

	/**
	 * Method keep walking forward to the opponent
	 */
	public void walkIntoRange() {
		switch (facing) {
		case SIDE_LEFT:
			translate(-14, 0);
			break;
		case SIDE_RIGHT:
			translate(14, 0);
			break;
		}
		if (!MainCanvas.rectsOverlap(forCount, gridY2, baseX, caseIndex,
				jumpY2, height, intCount - jumpY2, doCount - height))
			queueAction(DEF_ACT_ATTACK);
	}// end walkIntuRange()

	public void idleUpdate() {
		// bogus empty method
	}

	/**
	 * Method move closer to opponent in order to attack him
	 */
	public void closeInOnOpponent() {
		switch (facing) {
		case SIDE_LEFT:
			translate(-STEP_DISTANCE, (newCount < opponentY) ? STEP_DISTANCE
					: -STEP_DISTANCE);
			break;
		case SIDE_RIGHT:
			translate(STEP_DISTANCE, (newCount < opponentY) ? STEP_DISTANCE
					: -STEP_DISTANCE);
			break;
		}// end swtich-case
		distY = MainCanvas.absoluteValue(newCount - opponentY);
		if (distY <= ATTACK_RANGE)
			queueAction(DEF_ACT_SEEK);
	}

	/**
	 * Method dash to the opponent if the player is find on being move using
	 * normal moving method
	 */
	public void dashIntoRange() {
		switch (facing) {
		case SIDE_LEFT:
			translate(-14, 0);
			break;
		case SIDE_RIGHT:
			translate(14, 0);
			break;
		}
		if (!MainCanvas.rectsOverlap(forCount, gridY2, baseX, caseIndex,
				jumpY2, height, intCount - jumpY2, doCount - height))
			queueAction(DEF_ACT_ATTACK);
	}// end dashIntoRange()

}// end CargirlActor class
