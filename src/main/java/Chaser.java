/*
 * Drives one computer-controlled fighter on a tile map, either an enemy of the hero or an ally.
 * The fighter picks a target, walks toward it, attacks, grabs and throws, takes hits, falls and
 * dies. Each tick, update() first runs updateAi(), which handles hit pauses, hit-box contact with
 * the hero and the partner, facing, grab sequences and the AI mode, and then runs the handler for
 * the current numeric state. draw() renders the shadow and sprite, and drawSprite also advances
 * the animation and moves certain states on when their animation reaches its last frame, so state
 * progress depends on drawing as well. Every state change goes through setState, which picks the
 * sprite sequence and applies the damage, arc and effect for the new state; setMode does the same
 * for the AI modes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chaser
  extends Actor
  implements GameConstants
{
  /**
   * Shared by every instance; the constructor loads it on first construction and reuses it after
   * that.
   */
  static ResourceLoader assetLoader;
  /**
   * Frame images shared by all non-ally sprites; loaded once, and also the source that the ally
   * copy is built from.
   */
  static Image[] spriteFrames;
  /**
   * AI mode run by updateMovementMode: 0 detect, 1 wait, 2 approach, 3 retreat, 4 aggressive. It
   * is only assigned inside setMode.
   */
  byte mode;
  /**
   * Score added to the game when the fade-out in updateFadeOut finishes.
   */
  int reward;
  /**
   * Number of ticks updateWait counts before switching to approach mode.
   */
  int waitLimit;
  /**
   * Roll passed to MainCanvas.chance in updateAggressive to decide whether to try an attack.
   */
  int attackChance;
  /**
   * Roll passed to MainCanvas.chance by canPounce once the distance window is met.
   */
  int pounceChance;
  /**
   * Roll that makes tryStartAttack choose the special state 48 instead of a plain attack.
   */
  int specialChance;
  /**
   * Ticks spent in wait mode; setMode(1) resets it to zero.
   */
  int stepCounter;
  /**
   * Absolute horizontal gap to the target, refreshed by measureTarget, measurePlayer or
   * updateTargetDistance. Most checks compare it against 36.
   */
  int targetDistanceX;
  /**
   * Absolute vertical gap to the target. It is forced to 0 while either actor is stunned, and is
   * compared against 7 or 10.
   */
  int targetDistanceY;
  /**
   * Walk destination set by the chase, flank, detour and flee methods; isNearTarget compares the
   * position against it.
   */
  int goalX;
  int goalY;
  /**
   * Sequences chooseRandomAnimation picks from when entering the plain attack state 47.
   */
  byte[] attackAnims = { 17, 18, 19 };
  /**
   * Hit-box kinds probed in this order by findAttackSlot; the kind found, minus one, indexes
   * hitAnimIds.
   */
  int[] attackKinds = { 1, 2, 3, 4, 5 };
  /**
   * State forced on the partner for each attack kind, indexed by attackSlot - 1, so it needs as
   * many entries as attackKinds.
   */
  byte[] hitAnimIds = { 8, 9, 20, 98, 99 };
  /**
   * Indexed by specialIndex: tryStartAttack sets index 1 (sequence 26, ended in
   * updateAttackSequence), and reset sets index 0.
   */
  byte[] specialAnims = { 24, 26 };
  int specialIndex;
  /**
   * 0 means normal and 1 means drop in from above the camera. 2 and 3 mean walking in from beyond
   * minX or maxX; in that case moveBy ignores bounds, draw hides the actor while the camera moves,
   * and AI detection waits.
   */
  int entryMode;
  int randomOffsetX;
  int randomOffsetY;
  /**
   * Set when the actor goes idle or a move is blocked. isNearTarget treats it as arrival, so a
   * blocked walk ends the approach or retreat.
   */
  boolean stopped;
  int hitBoxCount;
  int otherFlag;
  /**
   * Scratch rectangle (x, y, width, height) filled by loadHitBoxes before the collision test.
   */
  int[] attackBox = new int[4];
  /**
   * Attack kind found in the hero's current frame; minus one, it indexes HIT_REACTIONS.
   */
  int pickedIndex;
  int attackSlot;
  /**
   * Distance canPounce targets; it is reassigned to 72 on every call.
   */
  int pounceRange;
  
  /**
   * Base from the type table plus 20 per level; an elite counts as level 10, so with level 2 the
   * result is base + 40, and for an elite it is base + 200.
   */
  public int computeHitPoints()
  {
    return HP_TABLE[typeIndex] + (elite ? 10 : level) * 20;
  }
  
  /**
   * Base plus 3 per level, or plus 30 for an elite.
   */
  public int computeReward()
  {
    return REWARD_TABLE[typeIndex] + (elite ? 10 : level) * 3;
  }
  
  /**
   * Patience shrinks by one tick per level, so stronger fighters leave wait mode sooner; an elite
   * subtracts 10.
   */
  public int computeWaitLimit()
  {
    return PATIENCE_TABLE[typeIndex] - (elite ? 10 : level);
  }
  
  /**
   * Each chance stat grows by 2 per level, or by 20 for an elite.
   */
  public int computeAttackChance()
  {
    return ATTACK_CHANCE_TABLE[typeIndex] + (elite ? 10 : level) * 2;
  }
  
  public int computePounceChance()
  {
    return JUMP_IN_CHANCE_TABLE[typeIndex] + (elite ? 10 : level) * 2;
  }
  
  public int computeSpecialChance()
  {
    return SPECIAL_CHANCE_TABLE[typeIndex] + (elite ? 10 : level) * 2;
  }
  
  /**
   * Writes energy directly, without clamping it to maxEnergy.
   */
  public void setHealth(int health)
  {
    energy = health;
  }
  
  public void resetHealth()
  {
    energy = maxEnergy;
  }
  
  /**
   * Places the actor on the hero's foot position and copies the hero's tile, zone and movement
   * bounds. Clearing partner makes updateTargetFacing pick a fresh target.
   */
  public void resetFromPlayer()
  {
    setPosition(hero.groundX, hero.groundY);
    setState((byte)0);
    setMode((byte)0);
    setDirection((byte)3);
    tileType = hero.tileType;
    zoneIndex = hero.zoneIndex;
    minX = hero.minX;
    maxX = hero.maxX;
    minY = hero.minY;
    maxY = hero.maxY;
    partner = null;
  }
  
  /**
   * Copy of spriteFrames with the frames at patchIndexes swapped for replacement images. It is
   * built once, the first time an ally is constructed.
   */
  static Image[] patchedFrames;
  /**
   * Replacement image names; frame patchIndexes[i] is replaced by the image named
   * frameFileNames[i].
   */
  static String[] frameFileNames = { "f-81.png", "f-82.png", "f-83.png", "f-84.png" };
  static int[] patchIndexes;
  public static final byte ATTACK_WINDUP = 24;
  public static final byte ATTACK_HIT = 25;
  public static final byte ATTACK_RECOVER = 26;
  
  public void onIdleTick()
  {
    if (ally) {
      return;
    }
  }
  
  /**
   * State 22 resets the arc and mode; drawSprite then launches the body 60 px sideways and 50 px
   * up on the last frame and goes on to state 23.
   */
  public void startThrown()
  {
    setState((byte)22);
  }
  
  public void resetToIdle()
  {
    setState((byte)0);
  }
  
  /**
   * Points moveDir opposite to the way the sprite faces (3 when facing left, 2 otherwise) before
   * state 21 turns and places the actor next to its partner.
   */
  public void startGrabbed()
  {
    if (isFacingLeft()) {
      setDirection((byte)2);
    } else {
      setDirection((byte)3);
    }
    setState((byte)21);
  }
  
  public void setTarget(Actor target)
  {
    partner = target;
  }
  
  /**
   * Counts up each tick in state 50. Once FLASH_TIME is reached the actor is marked dead and its
   * reward is scored. An actor that came from a special object is detached from it while the game
   * countdown is still positive. drawSprite blinks on the same counter.
   */
  public void updateFadeOut()
  {
    deathTimer += 1;
    if (deathTimer >= FLASH_TIME)
    {
      dead = true;
      game.addScore(reward);
      if ((fromSpecial) && (game.countdownValue > 0)) {
        game.findSpecialObject().removeActor(this);
      }
    }
  }
  
  /**
   * A zero-energy actor ignores further hits, which makes the nested applyDamage call from
   * setState(98) below do nothing. The damage card is shown for 20 ticks, and update hides it when
   * cardTimer reaches 0. The hero's bonus only applies to enemies whose partner is the hero.
   */
  public void applyDamage(byte code, int bonus)
  {
    if (energy == 0) {
      return;
    }
    cardTimer = 20;
    if (ally)
    {
      bonus = 0;
      game.showAllyCard(this);
    }
    else
    {
      if (partner != hero) {
        bonus = 0;
      }
      game.showEnemyCard(this);
    }
    // Base damage by code: 8 takes 2, 9 and 20 take 3, 98 takes 5, 100 takes 8 and 99 takes 10,
    // each plus the bonus; for example, code 9 with bonus 4 takes energy from 30 to 23. Code 49
    // (pit fall) empties energy outright, and other codes still show the card but change nothing.
    switch (code)
    {
    case 8: 
      energy -= (2 + bonus);
      break;
    case 9: 
      energy -= (3 + bonus);
      break;
    case 100: 
      energy -= (8 + bonus);
      break;
    case 98: 
      energy -= (5 + bonus);
      break;
    case 99: 
      energy -= (10 + bonus);
      break;
    case 20: 
      energy -= (3 + bonus);
      break;
    case 49: 
      energy = -20;
      break;
    }
    // A light hit (8, 9 or 20) that empties energy becomes the heavy knockdown 98, which leads on
    // to state 10 and the knockback arc.
    if (energy <= 0)
    {
      energy = 0;
      switch (code)
      {
      case 9: 
        setState((byte)98);
        break;
      case 8: 
        setState((byte)98);
        break;
      case 20: 
        setState((byte)98);
      }
    }
    // Shakes the screen while the hero is in its special state 48.
    if (hero.getState() == 48) {
      MainCanvas.startShake(2);
    }
  }
  
  /**
   * One roll in four falls back to idle instead of attacking; otherwise a random entry of
   * attackAnims plays as the action overlay.
   */
  public void chooseRandomAnimation()
  {
    if (MainCanvas.chance(25)) {
      setState((byte)0);
    } else {
      setAnimation(attackAnims[MainCanvas.randomInt(0, attackAnims.length - 1)]);
    }
  }
  
  public void startSpecialAnim()
  {
    setAnimation(specialAnims[specialIndex]);
  }
  
  /**
   * Changes only the movement direction (0 up, 1 down, 2 left, 3 right, as updateWalk moves); the
   * sprite's facing is set separately.
   */
  public void setDirection(byte direction)
  {
    if (moveDir != direction) {
      moveDir = direction;
    }
  }
  
  /**
   * Runs when mode 2 starts. A climbing target (state 16) is followed along the actor's own row
   * until the gap is 36 px or less. Otherwise a far target gets a flank goal and a near target
   * more than 7 px off vertically gets a vertical goal; if neither applies, the state is left
   * unchanged.
   */
  public void updateChaseState()
  {
    measureTarget();
    if (partner.state == 16)
    {
      if (targetDistanceX <= 36)
      {
        setState((byte)0);
        return;
      }
      goalX = partner.groundX;
      goalY = groundY;
      if (groundX < goalX) {
        setDirection((byte)3);
      } else {
        setDirection((byte)2);
      }
      setState((byte)1);
      return;
    }
    if (targetDistanceX > 36) {
      chooseFlankPosition();
    } else if (targetDistanceY > 7) {
      pursueWithDetour();
    }
  }
  
  /**
   * Picks a point up to 36 px either side of the target's x, clamped to the movement bounds, on
   * the actor's own row. For example, target at x 100 with offset -20 and minX 90 gives goal 80,
   * which is clamped to 90.
   */
  public void chooseFlankPosition()
  {
    randomOffsetX = MainCanvas.randomInt(-36, 36);
    goalX = (partner.groundX + randomOffsetX);
    goalX = (goalX < minX ? minX : goalX);
    goalX = (goalX > maxX ? maxX : goalX);
    goalY = groundY;
    if (groundX < goalX) {
      setDirection((byte)3);
    } else {
      setDirection((byte)2);
    }
    // Horizontal goal lies off the walkable area: approach vertically instead
    if (((TileMap.tileValueAt(goalY / TileMap.tileHeight, goalX / TileMap.tileWidth) == -1) || (TileMap.tileValueAt(goalY / TileMap.tileHeight, (goalX + groundWidth) / TileMap.tileWidth) == -1)) && (TileMap.tileValueAt(groundY / TileMap.tileHeight, groundX / TileMap.tileWidth) != TILE_EDGE) && (TileMap.tileValueAt(groundY / TileMap.tileHeight, (groundX + groundWidth) / TileMap.tileWidth) != TILE_EDGE))
    {
      // The vertical goal lies within 7 px of the target's row, clamped to minY..maxY; it replaces
      // the horizontal goal only when the actor's own footprint is not on an edge tile.
      randomOffsetY = MainCanvas.randomInt(-7, 7);
      goalX = groundX;
      goalY = (partner.groundY + randomOffsetY);
      goalY = (goalY < minY ? minY : goalY);
      goalY = (goalY > maxY ? maxY : goalY);
      if (groundY < goalY) {
        setDirection((byte)1);
      } else {
        setDirection((byte)0);
      }
    }
    // Walking starts whichever goal was chosen; updateWalk then moves 5 px sideways or 4 px
    // vertically per tick.
    setState((byte)1);
  }
  
  /**
   * Standing on an edge tile, the actor just stays idle. Otherwise it walks toward a point within
   * 7 px of the target's row, and falls back to a horizontal goal when that point's tile is empty
   * (-1).
   */
  public void pursueWithDetour()
  {
    if ((TileMap.tileValueAt(groundY / TileMap.tileHeight, groundX / TileMap.tileWidth) == TILE_EDGE) || (TileMap.tileValueAt(groundY / TileMap.tileHeight, (groundX + groundWidth) / TileMap.tileWidth) == TILE_EDGE))
    {
      setState((byte)0);
    }
    else
    {
      randomOffsetY = MainCanvas.randomInt(-7, 7);
      goalX = groundX;
      goalY = (partner.groundY + randomOffsetY);
      goalY = (goalY < minY ? minY : goalY);
      goalY = (goalY > maxY ? maxY : goalY);
      if (groundY < goalY) {
        setDirection((byte)1);
      } else {
        setDirection((byte)0);
      }
      if (TileMap.tileValueAt(goalY / TileMap.tileHeight, goalX / TileMap.tileWidth) == -1)
      {
        randomOffsetX = MainCanvas.randomInt(-36, 36);
        goalX = (partner.groundX + randomOffsetX);
        goalX = (goalX < minX ? minX : goalX);
        goalX = (goalX > maxX ? maxX : goalX);
        goalY = groundY;
        if (groundX < goalX) {
          setDirection((byte)3);
        } else {
          setDirection((byte)2);
        }
      }
      setState((byte)1);
    }
  }
  
  /**
   * Counts as arrived within 5 px horizontally and 4 px vertically, for example groundX 103
   * against goal 100; a blocked walk (stopped) also counts.
   */
  public boolean isNearTarget()
  {
    if (stopped) {
      return true;
    }
    if ((MainCanvas.absoluteValue(groundX - goalX) <= 5) && (MainCanvas.absoluteValue(groundY - goalY) <= 4)) {
      return true;
    }
    return false;
  }
  
  /**
   * Re-entering the current state does nothing, so animations are not restarted. prevState keeps
   * the state being left, which the hit states use to tell whether the actor was airborne.
   */
  public void setState(byte state)
  {
    if (this.state != state)
    {
      prevState = this.state;
      this.state = state;
      // The sprite sequence number equals the state number below 98. State 47 chooses its own
      // sequence, and state 5 keeps an action overlay that is already playing.
      if ((this.state != 47) && ((this.state != 5) || (actionAnim <= 0)))
      {
        if (this.state < 98) {
          sprite.setSequence(this.state);
        }
      }
      switch (this.state)
      {
      default: 
        break;
      // Idle clears any overlay and turns toward the target.
      case 0: 
        stopped = true;
        actionAnim = 0;
        updateTargetFacing();
        break;
      case 1: 
        stopped = false;
        break;
      case 2: 
        setMode((byte)0);
        break;
      // Thrown: resets the tile and arc to kind 3 and drops out of AI control until landing.
      case 22: 
        updateTile(0, 0);
        arcStep = 0;
        arcKind = 3;
        setMode((byte)0);
        break;
      // Held: turns to face the partner head-on and stands 12 px in front of it, on the side the
      // partner faces.
      case 21: 
        if (partner.isFacingLeft())
        {
          setDirection((byte)3);
          setFacing(3);
        }
        else
        {
          setDirection((byte)2);
          setFacing(2);
        }
        moveBesideTarget();
        setMode((byte)0);
        break;
      case 16: 
        climbPaused = false;
        break;
      // Falling plays sequence 7 and starts at the top of JUMP_TABLE, which updateJumpFall walks
      // back down.
      case 5: 
        setAnimation((byte)7);
        arcStep = (JUMP_TABLE.length - 1);
        break;
      case 14: 
        lyingTicks = 0;
        break;
      case 4: 
        updateTile(0, 0);
        arcStep = 0;
        break;
      // Light hits deal damage and restart the stun count; if the actor was in the air, it drops
      // in a fall using arc kind 1 instead.
      case 20: 
        applyDamage((byte)20, hero.computeDamage());
        stunTicks = 0;
        if (isAirborneState(prevState))
        {
          arcKind = 1;
          setState((byte)12);
        }
        break;
      // Pit fall: applyDamage(49) empties energy, and updatePitFall counts respawnTimer up to 15.
      case 49: 
        respawnTimer = 0;
        applyDamage((byte)49, 0);
        break;
      // After a throw the actor takes code-98 damage; drawSprite moves it to the fall state 12 on
      // the last frame.
      case 23: 
        applyDamage((byte)98, hero.computeDamage());
        updateTile(0, 0);
        arcStep = 0;
        break;
      // Knockback with arc kind 1 skips the first two entries of its arc table.
      case 11: 
        if (arcKind == 1) {
          arcStep = 2;
        } else {
          arcStep = 0;
        }
        break;
      // A fall replays the arc table from its last entry down to 0.
      case 12: 
        actionAnim = 0;
        arcStep = (ARC_TABLE[arcKind].length - 1);
        break;
      // Landing states spawn effect 0 at the middle of the feet.
      case 6: 
      case 13: 
        game.spawnEffect(0, groundX + groundWidth / 2, groundY);
        break;
      // Heavy hits 98, 99 and 100 launch the actor into state 10 with arc kinds 1, 0 and 2.
      // drawSprite moves state 10 to 11 on the last frame, and the knockback moves to 12 once its
      // arc runs out.
      case 98: 
        updateTile(0, 0);
        applyDamage((byte)98, hero.computeDamage());
        setMode((byte)0);
        arcKind = 1;
        setState((byte)10);
        break;
      case 99: 
        updateTile(0, 0);
        applyDamage((byte)99, hero.computeDamage());
        setMode((byte)0);
        arcKind = 0;
        setState((byte)10);
        break;
      case 9: 
        applyDamage((byte)9, hero.computeDamage());
        stunTicks = 0;
        if (isAirborneState(prevState))
        {
          arcKind = 1;
          setState((byte)12);
        }
        break;
      case 8: 
        applyDamage((byte)8, hero.computeDamage());
        stunTicks = 0;
        if (isAirborneState(prevState))
        {
          arcKind = 1;
          setState((byte)12);
        }
        break;
      case 100: 
        updateTile(0, 0);
        applyDamage((byte)100, hero.computeDamage());
        setMode((byte)0);
        arcKind = 2;
        setState((byte)10);
        break;
      case 47: 
        chooseRandomAnimation();
        break;
      case 48: 
        startSpecialAnim();
        break;
      // Fade-out replaces the sequence 50 set above with sequence 14 and restarts the death
      // counter.
      case 50: 
        entryMode = 0;
        deathTimer = 0;
        sprite.setSequence(14);
      }
    }
  }
  
  /**
   * Hidden when its zone is not the current one, when it is an ally while allies are hidden, or
   * when it is walking in from off screen while the camera pans.
   */
  public void draw(Graphics graphics)
  {
    if ((TileMap.currentTeam != zoneIndex) || ((ally) && (TileMap.allyHidden))) {
      return;
    }
    if ((game.cameraMoving) && ((entryMode == 2) || (entryMode == 3))) {
      return;
    }
    drawShadow(graphics);
    drawSprite(graphics);
  }
  
  /**
   * A 3 px high dark bar under the feet, plus a line one pixel wider on each side, in screen
   * coordinates.
   */
  public void drawShadow(Graphics graphics)
  {
    MainCanvas.resetClip(graphics);
    graphics.setColor(0);
    if (ally)
    {
      graphics.fillRect(groundX - TileMap.viewX, groundY - 1 - TileMap.viewY, groundWidth, 3);
      graphics.drawLine(groundX - 1 - TileMap.viewX, groundY - TileMap.viewY, groundX + groundWidth - TileMap.viewX, groundY - TileMap.viewY);
    }
    else
    {
      graphics.fillRect(groundX - TileMap.viewX, groundY - 1 - TileMap.viewY, groundWidth, 3);
      graphics.drawLine(groundX - 1 - TileMap.viewX, groundY - TileMap.viewY, groundX + groundWidth - TileMap.viewX, groundY - TileMap.viewY);
    }
  }
  
  public void startHeld()
  {
    setState((byte)21);
  }
  
  /**
   * Stands 12 px right of the partner when the sprite is flipped (facing left) and 12 px left
   * otherwise, on the partner's row.
   */
  public void moveBesideTarget()
  {
    int newY = partner.groundY;
    int newX;
    if (sprite.flipX) {
      newX = partner.groundX + 12;
    } else {
      newX = partner.groundX - 12;
    }
    setPosition(newX, newY);
  }
  
  public void moveBesideActor(Actor actor)
  {
    int newY = actor.groundY;
    int newX;
    if (sprite.flipX) {
      newX = actor.groundX + 12;
    } else {
      newX = actor.groundX - 12;
    }
    setPosition(newX, newY);
  }
  
  /**
   * Only direction 2 flips the sprite, so any other value faces right.
   */
  public void setFacing(int dir)
  {
    sprite.setFlipX(dir == 2);
  }
  
  public boolean isFacingLeft()
  {
    return sprite.flipX;
  }
  
  /**
   * actionAnim is an animation overlay on top of the state; drawSprite clears it when its last
   * frame is reached.
   */
  public void setAnimation(byte animation)
  {
    if (actionAnim != animation)
    {
      actionAnim = animation;
      sprite.setSequence(actionAnim);
    }
  }
  
  /**
   * Sequence 7 is the one setState(5) plays, so this is true during the fall as well.
   */
  public boolean isJumpAttacking()
  {
    return sprite.sequence == 7;
  }
  
  /**
   * tryAttackNearby only tests this actor's hit boxes against its target while this returns true.
   */
  public boolean isActing()
  {
    return (state == 47) || (state == 48) || (sprite.sequence == 7);
  }
  
  /**
   * Returns the first kind, from 1 to 5, that has a hit box in the current frame, or -1 if there
   * is none; callers subtract one to index their tables.
   */
  public int findAttackSlot()
  {
    for (int index = 0; index < attackKinds.length; index++) {
      if (sprite.getHitBoxCount(attackKinds[index]) > 0) {
        return attackKinds[index];
      }
    }
    return -1;
  }
  
  /**
   * Outlines the first box of kind 1, in screen coordinates.
   */
  public void drawHitBox(Graphics graphics)
  {
    MainCanvas.resetClip(graphics);
    hitBoxCount = sprite.getHitBoxCount(1);
    if (hitBoxCount != 0)
    {
      sprite.loadHitBox(1, 0);
      graphics.setColor(65535);
      graphics.drawRect(sprite.hitBox[0] - TileMap.viewX, sprite.hitBox[1] - TileMap.viewY, sprite.hitBox[2], sprite.hitBox[3]);
    }
  }
  
  /**
   * Hidden during a pit fall and the fade that follows it. After respawning, respawnTimer is 15
   * and drops by one per draw, hiding the sprite at 12, 8, 4 and 0, so the actor blinks.
   */
  public void drawSprite(Graphics graphics)
  {
    if (state == 49) {
      return;
    }
    if ((state == 50) && (prevState == 49)) {
      return;
    }
    // Blink while respawning or fading out
    if (respawnTimer > 0)
    {
      respawnTimer -= 1;
      if (respawnTimer % 4 == 0) {
        return;
      }
    }
    if ((deathTimer > 0) && (deathTimer % 4 == 0)) {
      return;
    }
    // The sprite is anchored at the bottom centre of the body box.
    sprite.setPosX(bodyX + halfBodyWidth);
    sprite.setPosY(bodyY + bodyHeight);
    sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);
    // These states end when their animation reaches its last frame, so draw calls are needed for
    // the actor to leave them.
    switch (state)
    {
    case 23: 
      if (sprite.isLastFrame()) {
        setState((byte)12);
      }
      break;
    case 22: 
      // End of the throw: the body jumps 60 px in moveDir and 50 px up, groundX follows bodyX, and
      // the post-throw state 23 starts.
      if (sprite.isLastFrame())
      {
        if (moveDir == 2) {
          bodyX -= 60;
        } else {
          bodyX += 60;
        }
        bodyY -= 50;
        groundX = bodyX;
        setState((byte)23);
      }
      break;
    case 15: 
      if (sprite.isLastFrame()) {
        setState((byte)0);
      }
      break;
    case 13: 
      if (sprite.isLastFrame()) {
        setState((byte)14);
      }
      break;
    case 10: 
      if (sprite.isLastFrame()) {
        setState((byte)11);
      }
      break;
    case 8: 
    case 9: 
      if (sprite.isLastFrame()) {
        setState((byte)0);
      }
      break;
    case 6: 
      if (sprite.isLastFrame()) {
        setState((byte)0);
      }
      break;
    case 3: 
      if (sprite.isLastFrame()) {
        setState((byte)4);
      }
      break;
    case 2: 
      // A slam deals its heavy hit on frame 8. On the last frame the actor moves 60 px toward its
      // facing side and lies down; moveDir is zeroed each frame before the side-collision check.
      if (sprite.frameIndex == 8) {
        takeHeavyHit();
      }
      if (sprite.isLastFrame())
      {
        if (isFacingLeft()) {
          groundX -= 60;
        } else {
          groundX += 60;
        }
        commitBounds();
        setState((byte)14);
      }
      moveDir = 0;
      tileMap.checkSideCollision(this);
      break;
    case 47: 
      if (sprite.isLastFrame()) {
        setState((byte)0);
      }
      break;
    }
    // Frames only advance outside climb and hit pauses; climbing down plays the climb animation
    // backwards.
    if ((!climbPaused) && (!hitPaused)) {
      if ((state == 16) && (moveDir == 1)) {
        sprite.retreatFrame(MainCanvas.animationsPaused);
      } else {
        sprite.advanceFrame(MainCanvas.animationsPaused);
      }
    }
    // A finished overlay clears itself, and the fall overlay 7 hands over to sequence 5.
    if ((actionAnim > 0) && (sprite.isLastFrame()))
    {
      if (actionAnim == 7) {
        sprite.setSequence(5);
      }
      actionAnim = 0;
    }
  }
  
  /**
   * Flat 15 damage clamped at 0, with a stronger shake; unlike applyDamage it has no bonus and no
   * zero-energy guard.
   */
  public void takeHeavyHit()
  {
    cardTimer = 20;
    if (ally) {
      game.showAllyCard(this);
    } else {
      game.showEnemyCard(this);
    }
    energy -= 15;
    if (energy <= 0) {
      energy = 0;
    }
    MainCanvas.startShake(3);
  }
  
  /**
   * Climbing: the body is clamped to minY..maxY - bodyHeight and the direction reverses at either
   * end, before the ladder-end check for the current direction.
   */
  public void moveVertical(int dy)
  {
    bodyY += dy;
    if (bodyY < minY)
    {
      bodyY = minY;
      setDirection((byte)1);
    }
    if (bodyY > maxY - bodyHeight)
    {
      bodyY = (maxY - bodyHeight);
      setDirection((byte)0);
    }
    switch (moveDir)
    {
    case 0: 
      checkClimbTop();
      break;
    case 1: 
      checkClimbBottom();
    }
  }
  
  /**
   * Resolves a 4 px upward step against the row under the feet. It can snap onto a ladder, push
   * back off empty or hazard tiles, or leave the move in place.
   */
  public void collideUpward()
  {
    int row = groundY / TileMap.tileHeight;
    int leftCol = groundX / TileMap.tileWidth;
    int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    // Tiles 70 and 92 are ladders
    if ((TileMap.getAltTileValue(row, leftCol) == 70) || (TileMap.getAltTileValue(row, leftCol) == 92))
    {
      // Snaps onto the ladder only within 6 px of the tile's left edge; with a 16 px tile, groundX
      // 35 gives 3 and snaps to 32.
      if (groundX % TileMap.tileWidth <= 6)
      {
        groundX = (leftCol * TileMap.tileWidth);
        // Standing on an edge tile puts the feet one pixel below the row boundary.
        if (leftTile == TILE_EDGE) {
          groundY = ((row + 1) * TileMap.tileHeight + 1);
        } else {
          groundY = ((row + 1) * TileMap.tileHeight);
        }
        commitBounds();
        setState((byte)16);
        return;
      }
    }
    else if (((TileMap.getAltTileValue(row, rightCol) == 70) || (TileMap.getAltTileValue(row, rightCol) == 92)) && ((groundX + groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6))
    {
      groundX = (rightCol * TileMap.tileWidth);
      if (rightTile == TILE_EDGE) {
        groundY = ((row + 1) * TileMap.tileHeight + 1);
      } else {
        groundY = ((row + 1) * TileMap.tileHeight);
      }
      commitBounds();
      setState((byte)16);
      return;
    }
    // Both cells empty: the feet are pushed back to the bottom of this row and the walk stops.
    if ((leftTile == -1) && (rightTile == -1))
    {
      groundY = ((row + 1) * TileMap.tileHeight);
      stopped = true;
      return;
    }
    // A hazard under either corner with nothing or a free corner beside it undoes the 4 px step
    // and stops the walk.
    if (leftTile == -1)
    {
      if (isHazardTile(rightTile))
      {
        groundY += 4;
        stopped = true;
        return;
      }
    }
    else if (isHazardTile(leftTile))
    {
      if ((TileMap.tileValueAt(row, leftCol + 1) != -1) && (groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)))
      {
        groundY += 4;
        stopped = true;
        return;
      }
    }
    if (rightTile == -1)
    {
      if (isHazardTile(leftTile))
      {
        groundY += 4;
        stopped = true;
        return;
      }
    }
    else if (isHazardTile(rightTile))
    {
      if ((TileMap.tileValueAt(row, rightCol - 1) != -1) && (groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)))
      {
        groundY += 4;
        stopped = true;
        return;
      }
    }
  }
  
  public boolean isMoving()
  {
    return (state == 1) || (state == 46) || (state == 48);
  }
  
  /**
   * dx arrives negative (-5 from updateWalk), so negating it makes groundX += dx undo the step.
   * Edge tiles under either corner are left alone.
   */
  public void resolveLeftMove(int dx)
  {
    dx = -dx;
    int row = groundY / TileMap.tileHeight;
    int leftCol = groundX / TileMap.tileWidth;
    int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    if ((leftTile == TILE_EDGE) || (rightTile == TILE_EDGE)) {
      return;
    }
    // A knocked-back actor hitting a hazard bounces: it is placed past the tile, turns to move
    // right, flips, and spawns effect 1.
    boolean knockedBack = (state == 11) || (state == 12);
    boolean hitBorder = false;
    if (leftTile == -1)
    {
      if (isHazardTile(rightTile))
      {
        hitBorder = true;
        if (knockedBack)
        {
          groundX = (rightCol * TileMap.tileWidth + (TileMap.tileWidth - groundY % TileMap.tileHeight));
          bodyX = groundX;
          moveDir = 3;
          sprite.toggleFlipX();
          game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
          return;
        }
        // A walker that hits a hazard steps back and jumps (state 4) when the cell two rows up is
        // not empty; otherwise it just stops.
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, leftCol) != -1)
          {
            groundX += dx;
            bodyX = groundX;
            setState((byte)4);
          }
          else
          {
            groundX += dx;
            bodyX = groundX;
            stopped = true;
          }
          return;
        }
      }
    }
    else if (isHazardTile(leftTile)) {
      if (groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight))
      {
        if (knockedBack)
        {
          groundX = (leftCol * TileMap.tileWidth + (TileMap.tileWidth - groundY % TileMap.tileHeight));
          bodyX = groundX;
          moveDir = 3;
          sprite.toggleFlipX();
          game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
          return;
        }
        hitBorder = true;
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, leftCol) != -1)
          {
            groundX += dx;
            bodyX = groundX;
            setState((byte)4);
          }
          else
          {
            groundX += dx;
            bodyX = groundX;
            stopped = true;
          }
          return;
        }
      }
    }
    if (hitBorder)
    {
      row = groundY / TileMap.tileHeight;
      leftTile = TileMap.tileValueAt(row, leftCol);
      rightTile = TileMap.tileValueAt(row, rightCol);
    }
    // With the leading cell empty or a hazard, a walker with an empty trailing cell steps back and
    // jumps, lifted a row first if it hit the border. A non-walker snaps or adjusts onto the tile
    // instead; a slope whose upper half the feet have not reached is handled the same way.
    if ((leftTile == -1) || (isHazardTile(leftTile))) {
      if (rightTile == -1)
      {
        if (isMoving())
        {
          if (hitBorder)
          {
            updateTile(groundWidth + dx, -dx);
            tileType -= 1;
            adjustToTarget(groundWidth, -dx);
            groundY -= TileMap.tileHeight;
          }
          groundX += dx;
          bodyX = groundX;
          setState((byte)4);
        }
        else if (hitBorder)
        {
          snapTo(groundWidth, -dx, tileAt(groundWidth, -dx) - 1);
          groundY -= TileMap.tileHeight;
        }
        else
        {
          adjustToTarget(groundWidth, 0);
        }
      }
      else if ((isSlopeTile(rightTile)) && (!groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight))) {
        if (isMoving())
        {
          groundX += dx;
          bodyX = groundX;
          setState((byte)4);
        }
        else
        {
          adjustToTarget(groundWidth, 0);
        }
      }
    }
  }
  
  /**
   * Mirror of resolveLeftMove; dx arrives positive (5 when walking), so groundX -= dx undoes the
   * step.
   */
  public void resolveRightMove(int dx)
  {
    int row = groundY / TileMap.tileHeight;
    int leftCol = groundX / TileMap.tileWidth;
    int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    if ((leftTile == TILE_EDGE) || (rightTile == TILE_EDGE)) {
      return;
    }
    boolean knockedBack = (state == 11) || (state == 12);
    boolean hitBorder = false;
    if (rightTile == -1)
    {
      if (isHazardTile(leftTile))
      {
        hitBorder = true;
        if (knockedBack)
        {
          // The bounce position is shifted by the feet's depth within the row and by the actor's
          // width, so the body clears the tile on the left.
          groundX = (leftCol * TileMap.tileWidth + groundY % TileMap.tileHeight - groundWidth);
          bodyX = groundX;
          moveDir = 2;
          sprite.toggleFlipX();
          game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
          return;
        }
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, rightCol) != -1)
          {
            groundX -= dx;
            bodyX = groundX;
            setState((byte)4);
          }
          else
          {
            groundX -= dx;
            bodyX = groundX;
            stopped = true;
          }
          return;
        }
      }
    }
    else if (isHazardTile(rightTile)) {
      if (groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight))
      {
        if (knockedBack)
        {
          groundX = (rightCol * TileMap.tileWidth + groundY % TileMap.tileHeight - groundWidth);
          bodyX = groundX;
          moveDir = 2;
          sprite.toggleFlipX();
          game.spawnEffect(1, groundX + groundWidth / 2, sprite.posY);
          return;
        }
        hitBorder = true;
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, rightCol) != -1)
          {
            groundX -= dx;
            bodyX = groundX;
            setState((byte)4);
          }
          else
          {
            groundX -= dx;
            bodyX = groundX;
            stopped = true;
          }
          return;
        }
      }
    }
    if (hitBorder)
    {
      row = groundY / TileMap.tileHeight;
      leftTile = TileMap.tileValueAt(row, leftCol);
      rightTile = TileMap.tileValueAt(row, rightCol);
    }
    if ((rightTile == -1) || (isHazardTile(rightTile))) {
      if (leftTile == -1)
      {
        if (isMoving())
        {
          if (hitBorder)
          {
            updateTile(-dx, -dx);
            tileType -= 1;
            adjustToTarget(0, -dx);
            groundY -= TileMap.tileHeight;
          }
          groundX -= dx;
          bodyX = groundX;
          setState((byte)4);
        }
        else if (hitBorder)
        {
          snapTo(0, -dx, tileAt(0, -dx) - 1);
          groundY -= TileMap.tileHeight;
        }
        else
        {
          adjustToTarget(0, 0);
        }
      }
      else if ((isSlopeTile(leftTile)) && (!groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight))) {
        if (isMoving())
        {
          groundX -= dx;
          bodyX = groundX;
          setState((byte)4);
        }
        else
        {
          adjustToTarget(0, 0);
        }
      }
    }
  }
  
  /**
   * Without a target it asks the game for one. If there is still none, it copies the hero's
   * facing. Only idle or walking actors turn toward their target.
   */
  public void updateTargetFacing()
  {
    if (partner == null)
    {
      partner = game.pickTarget(ally);
      if (partner == null)
      {
        setFlip(hero.isFlipped());
        return;
      }
    }
    if ((state == 0) || (state == 1))
    {
      if (groundX < partner.groundX) {
        setFlip(false);
      } else {
        setFlip(true);
      }
    }
  }
  
  /**
   * Unlike measureTarget, this compares body tops and takes no account of stun or airborne state.
   */
  public void updateTargetDistance()
  {
    if (partner == null) {
      return;
    }
    targetDistanceX = MainCanvas.absoluteValue(partner.groundX - groundX);
    targetDistanceY = MainCanvas.absoluteValue(partner.bodyY - bodyY);
  }
  
  /**
   * Airborne actors are measured at probeY instead of their ground y, and any stun makes the
   * vertical gap 0 so attacks can still connect.
   */
  public void measureTarget()
  {
    if (partner == null) {
      return;
    }
    targetDistanceX = MainCanvas.absoluteValue(partner.groundX - groundX);
    if ((partner.isStunned()) || (isStunned()))
    {
      targetDistanceY = 0;
    }
    else
    {
      int otherY = 0;
      int ownY = 0;
      otherY = partner.isAirborne() ? partner.probeY : partner.groundY;
      ownY = isAirborne() ? probeY : groundY;
      targetDistanceY = MainCanvas.absoluteValue(otherY - ownY);
    }
  }
  
  /**
   * Same measure as measureTarget, but always against the hero; it overwrites the same distance
   * fields.
   */
  public void measurePlayer()
  {
    targetDistanceX = MainCanvas.absoluteValue(hero.groundX - groundX);
    if ((hero.isStunned()) || (isStunned()))
    {
      targetDistanceY = 0;
    }
    else
    {
      int otherY = 0;
      int ownY = 0;
      otherY = hero.isAirborne() ? hero.probeY : hero.groundY;
      ownY = isAirborne() ? probeY : groundY;
      targetDistanceY = MainCanvas.absoluteValue(otherY - ownY);
    }
  }
  
  /**
   * Pounces only from 67 to 71 px away horizontally, within 7 px vertically, and after a
   * pounceChance roll; for example, a gap of 70 qualifies and a gap of 72 does not.
   */
  public boolean canPounce()
  {
    pounceRange = 72;
    if ((targetDistanceX >= pounceRange - 5) && (targetDistanceX < pounceRange) && (targetDistanceY <= 7) && (MainCanvas.chance(pounceChance))) {
      return true;
    }
    return false;
  }
  
  /**
   * Walks 36 to 72 px away from the partner. The goal is clamped at minX here, and moveBy stops
   * the walk at maxX.
   */
  public void startFleeMovement()
  {
    if (groundX > partner.groundX)
    {
      randomOffsetX = MainCanvas.randomInt(36, 72);
      setDirection((byte)3);
    }
    else
    {
      randomOffsetX = MainCanvas.randomInt(-72, -36);
      setDirection((byte)2);
    }
    goalY = groundY;
    goalX = (groundX + randomOffsetX);
    goalX = (goalX < minX ? minX : goalX);
    setState((byte)1);
  }
  
  public boolean isTargetClose()
  {
    if ((targetDistanceX <= 36) && (targetDistanceY <= 7)) {
      return true;
    }
    return false;
  }
  
  public boolean isTargetFar()
  {
    return targetDistanceX > 36;
  }
  
  public boolean isTargetAhead()
  {
    return partner.groundX > groundX;
  }
  
  public boolean isFarVertically()
  {
    return targetDistanceY > 7;
  }
  
  public boolean isTargetBelow()
  {
    return partner.groundY > groundY;
  }
  
  /**
   * Entering actors move without bounds until their body fits inside the area, and then become
   * normal idle actors. Others are clamped and stopped at the side limits and stopped by side
   * collisions, then resolved against tiles for the move direction. Bounds are committed except
   * while falling or climbing.
   */
  public void moveBy(int dx, int dy)
  {
    groundX += dx;
    groundY += dy;
    // Entering from off-screen: move freely until inside the play area
    if ((entryMode == 2) || (entryMode == 3))
    {
      commitBounds();
      if (MainCanvas.isRectInside(bodyX, bodyY, bodyWidth, bodyHeight, minX, minY, maxX - minX + bodyWidth, maxY - minY)) {
        entryMode = 0;
        setState((byte)0);
      }
      return;
    }
    if (groundX < minX)
    {
      groundX = minX;
      stopped = true;
      return;
    }
    if (groundX > maxX)
    {
      groundX = maxX;
      stopped = true;
      return;
    }
    groundY = (groundY < minY ? minY : groundY);
    groundY = (groundY > maxY ? maxY : groundY);
    if (tileMap.checkSideCollision(this))
    {
      stopped = true;
      return;
    }
    updateTargetDistance();
    switch (moveDir)
    {
    case 0: 
      collideUpward();
      break;
    case 1: 
      collideDownward();
      break;
    case 2: 
      resolveLeftMove(dx);
      break;
    case 3: 
      resolveRightMove(dx);
    }
    if ((state != 5) && (state != 16)) {
      commitBounds();
    }
  }
  
  /**
   * Allies always start on the hero at level 3; enemies take the scene index as their level,
   * possibly shifted by one and clamped to 0..4. All stats are derived from level and the elite
   * flag, so this order of assignments matters.
   */
  public Chaser(int x, int y, int entryMode, boolean isAlly, boolean isElite)
  {
    this.elite = isElite;
    gotoCount = 62;
    typeIndex = 3;
    hero = game.player;
    this.ally = isAlly;
    if (!this.ally) {
      partner = hero;
    }
    this.entryMode = entryMode;
    groundWidth = 24;
    footBoxHeight = MainCanvas.fontHeight();
    bodyWidth = groundWidth;
    bodyHeight = 65;
    halfBodyWidth = (bodyWidth >> 1);
    stunDuration = 20;
    lyingDuration = 5;
    comboWindow = 6;
    if (this.ally)
    {
      x = hero.groundX;
      y = hero.groundY;
    }
    setPosition(x, y);
    if (this.ally)
    {
      level = 3;
    }
    else
    {
      level = game.sceneIndex;
      // The second roll only happens after the first fails, so a drop in level is less likely than
      // a rise.
      if (MainCanvas.chance(30)) {
        level += 1;
      } else if (MainCanvas.chance(30)) {
        level -= 1;
      }
      level = (level < 0 ? 0 : level);
      level = (level > 4 ? 4 : level);
    }
    waitLimit = computeWaitLimit();
    attackChance = computeAttackChance();
    specialChance = computeSpecialChance();
    pounceChance = computePounceChance();
    maxEnergy = computeHitPoints();
    reward = computeReward();
    energy = maxEnergy;
    // The stats were computed above with the elite value of 10; the stored level is set to 4 only
    // afterwards.
    if (isElite) {
      level = 4;
    }
    // Assets load on the first construction and are reused by later instances.
    if (assetLoader == null) {
      assetLoader = ResourceLoader.load("/mentu.ct");
    }
    if (spriteFrames == null) {
      spriteFrames = ResourceLoader.loadImages(assetLoader, "/mentu.pkg");
    }
    // Allies use a copy of the frames with some images replaced
    if ((this.ally) && (patchIndexes == null))
    {
      patchIndexes = ResourceLoader.loadIndices(assetLoader, frameFileNames);
      patchedFrames = new Image[spriteFrames.length];
      System.arraycopy(spriteFrames, 0, patchedFrames, 0, spriteFrames.length);
      for (int index = 0; index < patchIndexes.length; index++) {
        patchedFrames[patchIndexes[index]] = ImageLoader.loadImageFromPackage("/mentu_HZ.pkg", frameFileNames[index]);
      }
    }
    // Allies draw from the patched frame copy, and enemies draw from the shared frames.
    if (sprite == null) {
      if (this.ally) {
        sprite = new AnimatedSprite(assetLoader, patchedFrames);
      } else {
        sprite = new AnimatedSprite(assetLoader, spriteFrames);
      }
    }
    // Registering with the tile map returns the zone the actor belongs to, which draw compares
    // with TileMap.currentTeam.
    zoneIndex = tileMap.register(this);
  }
  
  /**
   * Prepares the actor for play: it drops one pixel onto an edge tile just below, goes idle and
   * clears the dead flag. Enemies then take their entry: grounded or mid-area ones stay idle.
   * Those within 48 px of a side bound are moved just beyond it and walk in. entryMode 1 drops the
   * actor from a camera height above its ground position.
   */
  public void reset()
  {
    if (TileMap.tileValueAt(groundY / TileMap.tileHeight + 1, groundX / TileMap.tileWidth) == TILE_EDGE) {
      groundY += 1;
    }
    setState((byte)0);
    updateTargetFacing();
    setDirection((byte)0);
    dead = false;
    tileType = -1;
    if (!ally)
    {
      if (entryMode == 0)
      {
        if (grounded)
        {
          setState((byte)0);
        }
        else if (MainCanvas.absoluteValue(groundX - minX) < 48)
        {
          groundX = (minX - groundWidth);
          bodyX = groundX;
          entryMode = 2;
          setDirection((byte)3);
          setState((byte)1);
        }
        else if (MainCanvas.absoluteValue(groundX - maxX) < 48)
        {
          groundX = (maxX + groundWidth);
          bodyX = groundX;
          entryMode = 3;
          setDirection((byte)2);
          setState((byte)1);
        }
        else
        {
          setState((byte)0);
        }
        updateTargetFacing();
      }
      else if (entryMode == 1)
      {
        setState((byte)5);
        bodyY = (groundY - TileMap.cameraHeight);
        updateTile(0, 0);
        setDirection((byte)1);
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
   * The special sequence 26 returns to idle when it ends. In the grab, state 24's last frame
   * throws the partner, and state 25's last frame turns the moveDir around before going idle.
   */
  public void updateAttackSequence()
  {
    if (hitPaused) {
      return;
    }
    if (sprite.sequence == 26)
    {
      if (sprite.isLastFrame()) {
        setState((byte)0);
      }
    }
    else
    {
      switch (state)
      {
      case 24: 
        if (sprite.isLastFrame())
        {
          partner.startThrown();
          setState((byte)25);
        }
        break;
      case 25: 
        if (sprite.isLastFrame())
        {
          if (isFacingLeft()) {
            setDirection((byte)3);
          } else {
            setDirection((byte)2);
          }
          setState((byte)0);
        }
        break;
      }
    }
  }
  
  /**
   * A climbing target is never attacked. A pounce starts a jump toward the facing side. A close
   * target is grabbed if it is in sequence 7, and otherwise gets a special or a plain attack. Any
   * started attack switches to aggressive mode; returns whether one started.
   */
  public boolean tryStartAttack()
  {
    if (partner.state == 16) {
      return false;
    }
    measureTarget();
    if (canPounce())
    {
      if (sprite.flipX) {
        setDirection((byte)2);
      } else {
        setDirection((byte)3);
      }
      setState((byte)3);
      setMode((byte)4);
      return true;
    }
    if (isTargetClose())
    {
      if (partner.isJumpAttacking())
      {
        linkPartner(partner);
        faceOther(partner);
        partner.startGrabbed();
        partner.moveBesideActor(this);
        setState((byte)24);
      }
      else if (MainCanvas.chance(specialChance))
      {
        specialIndex = 1;
        setState((byte)48);
      }
      else
      {
        setState((byte)47);
      }
      setMode((byte)4);
      return true;
    }
    return false;
  }
  
  /**
   * updateAi counts hitPauseTicks 0, 1, 2 and ends the pause on the third tick.
   */
  public void startHitPause()
  {
    hitPauseTicks = 0;
    hitPaused = true;
  }
  
  /**
   * A looser vertical limit than the 7 px used for attacks, applied to contact with the hero.
   */
  public boolean isOutOfReach()
  {
    return targetDistanceY > 10;
  }
  
  /**
   * Pushes and crushes are tried first. Allies do nothing more here. While the hero's revivePhase
   * is 2, any enemy is knocked down. A stunned enemy near a walking hero gets picked up. Otherwise
   * the hero's active attack box is tested against box 0 of this sprite, and a hit sets the
   * reaction state from HIT_REACTIONS.
   */
  public void updatePlayerCollisionAction()
  {
    if ((game.tryPush(this)) || (game.tryCrush(this))) {
      return;
    }
    if (ally) {
      return;
    }
    if (hero.revivePhase == 2)
    {
      linkPartner(hero);
      faceTarget(hero);
      startHitPause();
      hero.startHitPause();
      setState((byte)98);
      setMode((byte)0);
      return;
    }
    if (hitPaused) {
      return;
    }
    if (state == 21) {
      return;
    }
    measurePlayer();
    if (isOutOfReach()) {
      return;
    }
    if ((!isTargetFar()) && (hero.isWalking()) && (isStunned()))
    {
      linkPartner(hero);
      hero.attachTo(this);
      startHeld();
      return;
    }
    if (!hero.isActing()) {
      return;
    }
    pickedIndex = hero.findAttackSlot();
    if (pickedIndex == -1) {
      return;
    }
    hero.loadHitBoxes(pickedIndex, 0, attackBox);
    if (sprite.collides(0, attackBox[0], attackBox[1], attackBox[2], attackBox[3]))
    {
      linkPartner(hero);
      faceTarget(hero);
      startHitPause();
      hero.startHitPause();
      setState(HIT_REACTIONS[(pickedIndex - 1)]);
      setMode((byte)0);
      game.spawnSprite(HIT_REACTIONS[(pickedIndex - 1)], sprite.getCenterX(), sprite.getCenterY());
    }
  }
  
  /**
   * Lands this actor's attack on its target: only while acting, not on a hero who is reviving or
   * invincible, not on a target without a body box, and only within 7 px vertically. A hit pauses
   * both actors and sets the partner's state from hitAnimIds.
   */
  public void tryAttackNearby()
  {
    if (hitPaused) {
      return;
    }
    if (!isActing()) {
      return;
    }
    if ((partner == hero) && ((hero.revivePhase > 0) || (hero.invincibleTimer > 0))) {
      return;
    }
    if (partner.getHitBoxCount(0) == 0) {
      return;
    }
    measureTarget();
    if (isFarVertically()) {
      return;
    }
    attackSlot = findAttackSlot();
    if (attackSlot == -1) {
      return;
    }
    partner.loadHitBoxes(0, 0, attackBox);
    if (sprite.collides(attackSlot, attackBox[0], attackBox[1], attackBox[2], attackBox[3]))
    {
      linkPartner(partner);
      faceOther(partner);
      startHitPause();
      partner.startHitPause();
      partner.setState(hitAnimIds[(attackSlot - 1)]);
      game.spawnSprite(hitAnimIds[(attackSlot - 1)], sprite.getCenterX(), sprite.getCenterY());
    }
  }
  
  /**
   * During a hit pause nothing else runs. Otherwise contact checks come first, so a hit taken this
   * tick can change the state before facing, grab sequences and the AI mode are updated.
   */
  public void updateAi()
  {
    if (hitPaused)
    {
      if (hitPauseTicks == 2) {
        endHitPause();
      }
      hitPauseTicks += 1;
      return;
    }
    updateTargeting();
    updateTargetFacing();
    updateAttackSequence();
    updateMovementMode();
  }
  
  public void updateTargeting()
  {
    if (partner == null) {
      return;
    }
    updatePlayerCollisionAction();
    tryAttackNearby();
  }
  
  /**
   * The AI still runs while the camera moves, but timers and state handlers wait. States 5 and 12
   * are checked after the switch, so an actor that starts falling this tick also moves this tick.
   */
  public void update()
  {
    updateAi();
    if (game.cameraMoving) {
      return;
    }
    if (hitPaused) {
      return;
    }
    if ((state != 47) && (state != 48))
    {
      // The combo timer stops counting during attacks; once it reaches comboWindow the combo step
      // is reset.
      if (comboTimer < comboWindow) {
        comboTimer += 1;
      } else {
        comboStep = 0;
      }
    }
    if (cardTimer > 0)
    {
      cardTimer -= 1;
      if (cardTimer == 0)
      {
        if (ally) {
          game.hideAllyCard(this);
        } else {
          game.hideEnemyCard(this);
        }
      }
    }
    switch (state)
    {
    case 14: 
      updateLying();
      break;
    case 20: 
      tickStunned();
      break;
    case 6: 
      onLand();
      break;
    case 3: 
      onJumpStart();
      break;
    case 49: 
      updatePitFall();
      break;
    case 4: 
      updateJumpRise();
      break;
    case 50: 
      updateFadeOut();
      break;
    case 11: 
      updateKnockback();
      break;
    case 1: 
      updateWalk();
      break;
    case 16: 
      updateClimb();
      break;
    case 0: 
      tickIdle();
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
  
  /**
   * Dead or fading actors get no AI.
   */
  public void updateMovementMode()
  {
    if ((state == 50) || (energy <= 0)) {
      return;
    }
    switch (mode)
    {
    case 1: 
      updateWait();
      break;
    case 2: 
      updateApproaching();
      break;
    case 3: 
      updateRetreat();
      break;
    case 4: 
      updateAggressive();
      break;
    case 0: 
      updateIdleDetect();
    }
  }
  
  /**
   * The side effects run before the new mode is stored, so the methods they call still see the old
   * mode.
   */
  public void setMode(byte mode)
  {
    switch (mode)
    {
    case 2: 
      updateChaseState();
      break;
    case 3: 
      startFleeMovement();
      break;
    case 1: 
      stepCounter = 0;
      setState((byte)0);
    }
    this.mode = mode;
  }
  
  /**
   * Waits until fighting is enabled or allies are hidden, the actor is idle and not walking in,
   * and a target exists; then it starts waiting.
   */
  public void updateIdleDetect()
  {
    if ((!TileMap.fightEnabled) && (!TileMap.allyHidden)) {
      return;
    }
    if ((entryMode == 2) || (entryMode == 3)) {
      return;
    }
    if (state != 0) {
      return;
    }
    if (partner == null)
    {
      partner = game.pickTarget(ally);
      if (partner == null) {
        return;
      }
    }
    setMode((byte)1);
  }
  
  /**
   * Drops a target that is in a pit or out of energy. Otherwise it approaches after waitLimit
   * ticks; with a waitLimit of 20, that is on the 20th tick.
   */
  public void updateWait()
  {
    if (partner == null) {
      return;
    }
    if ((partner.state == 49) || (partner.energy <= 0))
    {
      partner = null;
      setState((byte)0);
      setMode((byte)0);
      return;
    }
    stepCounter += 1;
    if (stepCounter >= waitLimit) {
      setMode((byte)2);
    }
  }
  
  /**
   * A lost target is only dropped once this actor is on the ground. While idle or walking, it
   * either starts an attack or, once arrived, goes back to waiting.
   */
  public void updateApproaching()
  {
    if (partner == null) {
      return;
    }
    if ((partner.state == 49) || (partner.energy <= 0))
    {
      if (!isAirborne())
      {
        partner = null;
        setState((byte)0);
        setMode((byte)0);
      }
    }
    else if ((state == 0) || (state == 1))
    {
      if ((!tryStartAttack()) && (isNearTarget())) {
        setMode((byte)1);
      }
    }
  }
  
  /**
   * The retreat ends in wait mode once the flee goal is reached or the walk is blocked.
   */
  public void updateRetreat()
  {
    if (partner == null) {
      return;
    }
    if ((partner.state == 49) || (partner.energy <= 0))
    {
      if (!isAirborne())
      {
        partner = null;
        setState((byte)0);
        setMode((byte)0);
        return;
      }
    }
    else if (isNearTarget()) {
      setMode((byte)1);
    }
  }
  
  /**
   * Acts only once any overlay has finished and the actor is idle again. It then tries another
   * attack on an attackChance roll, and otherwise waits or retreats on an even roll.
   */
  public void updateAggressive()
  {
    if (partner == null) {
      return;
    }
    if (actionAnim == 0) {
      if (state == 0)
      {
        if ((partner.state == 49) || (partner.energy <= 0))
        {
          partner = null;
          setMode((byte)0);
          return;
        }
        if (MainCanvas.chance(attackChance)) {
          tryStartAttack();
        } else if (MainCanvas.chance(50)) {
          setMode((byte)1);
        } else {
          setMode((byte)3);
        }
      }
    }
  }
  
  public void startSlammed()
  {
    setState((byte)2);
  }
  
  /**
   * After lyingDuration ticks a dead actor fades out; any other actor gets up in state 15, which
   * drawSprite ends in idle.
   */
  public void updateLying()
  {
    lyingTicks += 1;
    if (lyingTicks >= lyingDuration) {
      if (energy == 0) {
        setState((byte)50);
      } else {
        setState((byte)15);
      }
    }
  }
  
  /**
   * Uses an exact comparison, so it relies on stunTicks being reset to 0 when the stun starts.
   */
  public void tickStunned()
  {
    stunTicks += 1;
    if (stunTicks == stunDuration) {
      if (energy <= 0) {
        setState((byte)50);
      } else {
        setState((byte)0);
      }
    }
  }
  
  /**
   * After 15 ticks a dead actor fades out; otherwise it returns to probeX and probeY and goes idle
   * with respawnTimer at 15, which makes drawSprite blink it.
   */
  public void updatePitFall()
  {
    respawnTimer += 1;
    if (respawnTimer == 15) {
      if (energy <= 0)
      {
        setState((byte)50);
      }
      else
      {
        groundX = probeX;
        groundY = probeY;
        commitBounds();
        setState((byte)0);
      }
    }
  }
  
  public void onPause() {}
  
  public void tickIdle() {}
  
  /**
   * Climbs 4 px per tick in the current vertical direction.
   */
  public void updateClimb()
  {
    if (climbPaused) {
      return;
    }
    switch (moveDir)
    {
    case 0: 
      moveVertical(-4);
      break;
    case 1: 
      moveVertical(4);
    }
  }
  
  public void updateWalk()
  {
    switch (moveDir)
    {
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
    }
  }
  
  /**
   * Rising half of the arc: each step lifts the body by the table entry and moves sideways at the
   * arc kind's speed. When the table runs out, the fall replays it in reverse.
   */
  public void updateKnockback()
  {
    switch (moveDir)
    {
    case 2: 
      moveByOffset(-ARC_SPEEDS[arcKind], -ARC_TABLE[arcKind][arcStep]);
      break;
    case 3: 
      moveByOffset(ARC_SPEEDS[arcKind], -ARC_TABLE[arcKind][arcStep]);
    }
    arcStep += 1;
    if (arcStep >= ARC_TABLE[arcKind].length) {
      setState((byte)12);
    }
  }
  
  /**
   * The landing checks inside moveByOffset can switch to state 14. Otherwise arcStep counts down
   * and then holds at 0, repeating the last drop until the actor lands.
   */
  public void updateFall()
  {
    switch (moveDir)
    {
    case 2: 
      moveByOffset(-ARC_SPEEDS[arcKind], ARC_TABLE[arcKind][arcStep]);
      break;
    case 3: 
      moveByOffset(ARC_SPEEDS[arcKind], ARC_TABLE[arcKind][arcStep]);
    }
    if (state == 14) {
      return;
    }
    if (arcStep > 0) {
      arcStep -= 1;
    }
  }
  
  /**
   * Resolves a 4 px downward step. It can snap onto a ladder top and remember the tile below it.
   * It steps back off edge tiles. Over open space or an uncovered slope, the actor starts falling
   * and its tile target is lowered one level.
   */
  public void collideDownward()
  {
    int row = groundY / TileMap.tileHeight;
    int leftCol = groundX / TileMap.tileWidth;
    int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    if ((TileMap.getAltTileValue(row, leftCol) == 70) || (TileMap.getAltTileValue(row, leftCol) == 92))
    {
      // The same 6 px snap window as collideUpward; here the feet go to the top of the row.
      if (groundX % TileMap.tileWidth <= 6)
      {
        groundX = (leftCol * TileMap.tileWidth);
        groundY = (row * TileMap.tileHeight);
        commitBounds();
        int belowTile = findTileBelow(0, -4);
        if (belowTile != TILE_EDGE) {
          tileType = belowTile;
        }
        setState((byte)16);
        return;
      }
    }
    else if (((TileMap.getAltTileValue(row, rightCol) == 70) || (TileMap.getAltTileValue(row, rightCol) == 92)) && ((groundX + groundWidth) % TileMap.tileWidth >= TileMap.tileWidth - 6))
    {
      groundX = (rightCol * TileMap.tileWidth);
      groundY = (row * TileMap.tileHeight);
      commitBounds();
      int belowTile = findTileBelow(0, -4);
      if (belowTile != TILE_EDGE) {
        tileType = belowTile;
      }
      setState((byte)16);
      return;
    }
    // Edge tiles block going down, so the 4 px step is undone.
    if ((leftTile == TILE_EDGE) || (rightTile == TILE_EDGE))
    {
      groundY -= 4;
      return;
    }
    if ((leftTile == -1) && (rightTile == -1))
    {
      setState((byte)5);
      updateTile(0, -4);
      tileType -= 1;
      adjustToTarget(0, -4);
      groundY -= TileMap.tileHeight;
      return;
    }
    if ((isSlopeTile(leftTile)) || (leftTile == -1))
    {
      int neighbour = TileMap.tileValueAt(row, leftCol + 1);
      if (((neighbour == -1) || (isHazardTile(neighbour))) && 
        (!groundInTopLeftHalf(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)))
      {
        setState((byte)5);
        updateTile(0, -4);
        adjustToTarget(0, 0);
      }
    }
    if ((isSlopeTile(rightTile)) || (rightTile == -1))
    {
      int neighbour = TileMap.tileValueAt(row, rightCol - 1);
      if (((neighbour == -1) || (isHazardTile(neighbour))) && 
        (!groundInTopRightHalf(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)))
      {
        setState((byte)5);
        updateTile(groundWidth, -4);
        adjustToTarget(groundWidth, 0);
      }
    }
  }
  
  /**
   * The foot row comes from the body's bottom edge. Touching an edge tile puts the body on top of
   * that row and lands it; otherwise it lands once the foot row and left column match the ground
   * position.
   */
  public void checkLandingDown()
  {
    int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
    int colA = bodyX / TileMap.tileWidth;
    int colB = (bodyX + bodyWidth) / TileMap.tileWidth;
    int curRow = groundY / TileMap.tileHeight;
    int curCol = groundX / TileMap.tileWidth;
    int tileA = TileMap.tileValueAt(footRow, colA);
    int tileB = TileMap.tileValueAt(footRow, colB);
    if ((tileA == TILE_EDGE) || (tileB == TILE_EDGE))
    {
      bodyY = (footRow * TileMap.tileHeight - bodyHeight);
      rollbackBounds();
      setState((byte)6);
      return;
    }
    if (tileType == -1) {
      return;
    }
    if ((colA == curCol) && (footRow == curRow))
    {
      commitBounds();
      setState((byte)6);
      return;
    }
  }
  
  /**
   * Only runs for the two fall states; a knockdown fall lands in state 13 and a jump lands in
   * state 6.
   */
  public void checkLandingLeft()
  {
    if ((state != 5) && (state != 12)) {
      return;
    }
    int nextAction = state == 12 ? 13 : 6;
    int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
    int colA = bodyX / TileMap.tileWidth;
    int colB = (bodyX + bodyWidth) / TileMap.tileWidth;
    int curRow = groundY / TileMap.tileHeight;
    int curCol = groundX / TileMap.tileWidth;
    int tileA = TileMap.tileValueAt(footRow, colA);
    int tileB = TileMap.tileValueAt(footRow, colB);
    if ((tileA == TILE_EDGE) || (tileB == TILE_EDGE))
    {
      bodyY = (footRow * TileMap.tileHeight - bodyHeight);
      rollbackBounds();
      setState((byte)nextAction);
      return;
    }
    if (tileType == -1) {
      return;
    }
    if ((colA == curCol) && (footRow == curRow))
    {
      commitBounds();
      setState((byte)nextAction);
    }
    else if (tileA == tileType)
    {
      bodyY = (footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight);
      rollbackBounds();
      setState((byte)nextAction);
    }
    else if (isSlopeTile(tileA))
    {
      tileA -= 20;
      if (tileA == tileType) {
        if (bodyInTopLeftHalf(colA * TileMap.tileWidth, footRow * TileMap.tileHeight))
        {
          bodyY = (footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight);
          rollbackBounds();
          setState((byte)nextAction);
        }
      }
    }
  }
  
  /**
   * Mirror of checkLandingLeft that tests the right column first.
   */
  public void checkLandingRight()
  {
    if ((state != 5) && (state != 12)) {
      return;
    }
    int nextAction = state == 12 ? 13 : 6;
    int footRow = (bodyY + bodyHeight) / TileMap.tileHeight;
    int colB = (bodyX + bodyWidth) / TileMap.tileWidth;
    int colA = bodyX / TileMap.tileWidth;
    int curRow = groundY / TileMap.tileHeight;
    int curCol = (groundX + groundWidth) / TileMap.tileWidth;
    int tileA = TileMap.tileValueAt(footRow, colB);
    int tileB = TileMap.tileValueAt(footRow, colA);
    if ((tileA == TILE_EDGE) || (tileB == TILE_EDGE))
    {
      bodyY = (footRow * TileMap.tileHeight - bodyHeight);
      rollbackBounds();
      setState((byte)nextAction);
      return;
    }
    if (tileType == -1) {
      return;
    }
    if ((colB == curCol) && (footRow == curRow))
    {
      commitBounds();
      setState((byte)nextAction);
    }
    else if (tileA == tileType)
    {
      bodyY = (footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight);
      rollbackBounds();
      setState((byte)nextAction);
    }
    else if (isSlopeTile(tileA))
    {
      tileA -= 20;
      if (tileA == tileType) {
        if (bodyInTopRightHalf(colB * TileMap.tileWidth, footRow * TileMap.tileHeight))
        {
          bodyY = (footRow * TileMap.tileHeight + pixelOffsetY - bodyHeight);
          rollbackBounds();
          setState((byte)nextAction);
        }
      }
    }
  }
  
  /**
   * Moves the body vertically and both x values sideways, clamped to the bounds, then applies the
   * landing and wall checks for the direction. A body bottom below maxY starts a pit fall.
   */
  public void moveByOffset(int dx, int dy)
  {
    bodyY += dy;
    groundX += dx;
    groundX = (groundX < minX ? minX : groundX);
    groundX = (groundX > maxX ? maxX : groundX);
    bodyX += dx;
    bodyX = (bodyX < minX ? minX : bodyX);
    bodyX = (bodyX > maxX ? maxX : bodyX);
    switch (moveDir)
    {
    case 1: 
      checkLandingDown();
      break;
    case 2: 
      resolveLeftMove(dx);
      checkLandingLeft();
      break;
    case 3: 
      resolveRightMove(dx);
      checkLandingRight();
    }
    if (bodyY + bodyHeight > maxY) {
      setState((byte)49);
    }
    if (tileMap.checkSideCollisionDown(this)) {
      bodyX = groundX;
    }
  }
  
  /**
   * Rises by increasing JUMP_TABLE entries. A landing to idle stops the step. After the last entry
   * the fall state takes over and plays the table back down.
   */
  public void updateJumpRise()
  {
    switch (moveDir)
    {
    case 2: 
      moveByOffset(-5, -JUMP_TABLE[arcStep]);
      break;
    case 3: 
      moveByOffset(5, -JUMP_TABLE[arcStep]);
    }
    if (state == 0) {
      return;
    }
    arcStep += 1;
    if (arcStep == JUMP_TABLE.length) {
      setState((byte)5);
    }
  }
  
  /**
   * Falls by decreasing JUMP_TABLE entries, holding at entry 0 until a landing check changes the
   * state.
   */
  public void updateJumpFall()
  {
    switch (moveDir)
    {
    case 1: 
      moveByOffset(0, JUMP_TABLE[arcStep]);
      break;
    case 2: 
      moveByOffset(-5, JUMP_TABLE[arcStep]);
      break;
    case 3: 
      moveByOffset(5, JUMP_TABLE[arcStep]);
    }
    if (state == 0) {
      return;
    }
    if (arcStep > 0) {
      arcStep -= 1;
    }
  }
  
  /**
   * Looks toward the entity and points moveDir away from it, the direction hit reactions move in.
   */
  public void faceTarget(Entity entity)
  {
    sprite.setFlipX(groundX > entity.groundX);
    setDirection(sprite.flipX ? (byte)3 : (byte)2);
  }
  
  /**
   * Turns the other actor toward this one and points its moveDir away; the hero is updated through
   * setMoveDir.
   */
  public void faceOther(Actor actor)
  {
    actor.sprite.setFlipX(actor.groundX > groundX);
    if (actor == hero) {
      actor.setMoveDir(actor.sprite.flipX ? (byte)3 : (byte)2);
    } else {
      actor.setDirection(actor.sprite.flipX ? (byte)3 : (byte)2);
    }
  }
  
  public void setMoveDir(byte direction)
  {
    if (moveDir != direction) {
      moveDir = direction;
    }
  }
}
