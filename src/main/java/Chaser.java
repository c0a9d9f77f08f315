import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Chaser
  extends Actor
  implements GameConstants
{
  static ResourceLoader assetLoader;
  static Image[] spriteFrames;
  byte mode;
  int reward;
  int waitLimit;
  int attackChance;
  int pounceChance;
  int specialChance;
  int stepCounter;
  int targetDistanceX;
  int targetDistanceY;
  int goalX;
  int goalY;
  byte[] attackAnims = { 17, 18, 19 };
  int[] attackKinds = { 1, 2, 3, 4, 5 };
  byte[] hitAnimIds = { 8, 9, 20, 98, 99 };
  byte[] specialAnims = { 24, 26 };
  int specialIndex;
  int entryMode;
  int randomOffsetX;
  int randomOffsetY;
  boolean stopped;
  int hitFlag;
  int otherFlag;
  int[] attackBox = new int[4];
  int pickedIndex;
  int attackSlot;
  int pounceRange;
  
  public int computeHitPoints()
  {
    return HP_TABLE[centerX] + (longFlag ? 10 : ifCount) * 20;
  }
  
  public int computeReward()
  {
    return REWARD_TABLE[centerX] + (longFlag ? 10 : ifCount) * 3;
  }
  
  public int computeWaitLimit()
  {
    return PATIENCE_TABLE[centerX] - (longFlag ? 10 : ifCount);
  }
  
  public int computeAttackChance()
  {
    return AMBUSH_CHANCE_TABLE[centerX] + (longFlag ? 10 : ifCount) * 2;
  }
  
  public int computePounceChance()
  {
    return JUMP_IN_CHANCE_TABLE[centerX] + (longFlag ? 10 : ifCount) * 2;
  }
  
  public int computeSpecialChance()
  {
    return SPECIAL_CHANCE_TABLE[centerX] + (longFlag ? 10 : ifCount) * 2;
  }
  
  public void setHealth(int health)
  {
    edgeY2 = health;
  }
  
  public void resetHealth()
  {
    edgeY2 = frameY2;
  }
  
  public void resetFromPlayer()
  {
    setPosition(hero.tryCount, hero.newCount);
    setState((byte)0);
    setMode((byte)0);
    setDirection((byte)3);
    tileType = hero.tileType;
    indexValue = hero.indexValue;
    jumpY2 = hero.jumpY2;
    intCount = hero.intCount;
    height = hero.height;
    doCount = hero.doCount;
    partner = null;
  }
  
  static Image[] patchedFrames;
  static String[] frameFileNames = { "f-81.png", "f-82.png", "f-83.png", "f-84.png" };
  static int[] patchIndexes;
  public static final byte ATTACK_WINDUP = 24;
  public static final byte ATTACK_HIT = 25;
  public static final byte ATTACK_RECOVER = 26;
  
  public void onIdleTick()
  {
    if (active) {
      return;
    }
  }
  
  public void startLeap()
  {
    setState((byte)22);
  }
  
  public void resetToIdle()
  {
    setState((byte)0);
  }
  
  public void prepareStrike()
  {
    if (isFacingRight()) {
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
  
  public void updateFadeOut()
  {
    voidCount += 1;
    if (voidCount >= FLASH_TIME)
    {
      elseFlag = true;
      game.addScore(reward);
      if ((charFlag) && (game.countdownValue > 0)) {
        game.findSpecialObject().removeActor(this);
      }
    }
  }
  
  public void applyDamage(byte code, int bonus)
  {
    if (edgeY2 == 0) {
      return;
    }
    speed = 20;
    if (active)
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
    switch (code)
    {
    case 8: 
      edgeY2 -= (2 + bonus);
      break;
    case 9: 
      edgeY2 -= (3 + bonus);
      break;
    case 100: 
      edgeY2 -= (8 + bonus);
      break;
    case 98: 
      edgeY2 -= (5 + bonus);
      break;
    case 99: 
      edgeY2 -= (10 + bonus);
      break;
    case 20: 
      edgeY2 -= (3 + bonus);
      break;
    case 49: 
      edgeY2 = -20;
      break;
    }
    if (edgeY2 <= 0)
    {
      edgeY2 = 0;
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
    if (hero.getState() == 48) {
      MainCanvas.startShake(2);
    }
  }
  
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
  
  public void setDirection(byte direction)
  {
    if (moveDir != direction) {
      moveDir = direction;
    }
  }
  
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
      goalX = partner.tryCount;
      goalY = newCount;
      if (tryCount < goalX) {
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
  
  public void chooseFlankPosition()
  {
    randomOffsetX = MainCanvas.randomInt(-36, 36);
    goalX = (partner.tryCount + randomOffsetX);
    goalX = (goalX < jumpY2 ? jumpY2 : goalX);
    goalX = (goalX > intCount ? intCount : goalX);
    goalY = newCount;
    if (tryCount < goalX) {
      setDirection((byte)3);
    } else {
      setDirection((byte)2);
    }
    // Horizontal goal lies off the walkable area: approach vertically instead
    if (((TileMap.tileValueAt(goalY / TileMap.tileHeight, goalX / TileMap.tileWidth) == -1) || (TileMap.tileValueAt(goalY / TileMap.tileHeight, (goalX + byteCount) / TileMap.tileWidth) == -1)) && (TileMap.tileValueAt(newCount / TileMap.tileHeight, tryCount / TileMap.tileWidth) != TILE_EDGE) && (TileMap.tileValueAt(newCount / TileMap.tileHeight, (tryCount + byteCount) / TileMap.tileWidth) != TILE_EDGE))
    {
      randomOffsetY = MainCanvas.randomInt(-7, 7);
      goalX = tryCount;
      goalY = (partner.newCount + randomOffsetY);
      goalY = (goalY < height ? height : goalY);
      goalY = (goalY > doCount ? doCount : goalY);
      if (newCount < goalY) {
        setDirection((byte)1);
      } else {
        setDirection((byte)0);
      }
    }
    setState((byte)1);
  }
  
  public void pursueWithDetour()
  {
    if ((TileMap.tileValueAt(newCount / TileMap.tileHeight, tryCount / TileMap.tileWidth) == TILE_EDGE) || (TileMap.tileValueAt(newCount / TileMap.tileHeight, (tryCount + byteCount) / TileMap.tileWidth) == TILE_EDGE))
    {
      setState((byte)0);
    }
    else
    {
      randomOffsetY = MainCanvas.randomInt(-7, 7);
      goalX = tryCount;
      goalY = (partner.newCount + randomOffsetY);
      goalY = (goalY < height ? height : goalY);
      goalY = (goalY > doCount ? doCount : goalY);
      if (newCount < goalY) {
        setDirection((byte)1);
      } else {
        setDirection((byte)0);
      }
      if (TileMap.tileValueAt(goalY / TileMap.tileHeight, goalX / TileMap.tileWidth) == -1)
      {
        randomOffsetX = MainCanvas.randomInt(-36, 36);
        goalX = (partner.tryCount + randomOffsetX);
        goalX = (goalX < jumpY2 ? jumpY2 : goalX);
        goalX = (goalX > intCount ? intCount : goalX);
        goalY = newCount;
        if (tryCount < goalX) {
          setDirection((byte)3);
        } else {
          setDirection((byte)2);
        }
      }
      setState((byte)1);
    }
  }
  
  public boolean isNearTarget()
  {
    if (stopped) {
      return true;
    }
    if ((MainCanvas.absoluteValue(tryCount - goalX) <= 5) && (MainCanvas.absoluteValue(newCount - goalY) <= 4)) {
      return true;
    }
    return false;
  }
  
  public void setState(byte state)
  {
    if (this.state != state)
    {
      prevState = this.state;
      this.state = state;
      if ((this.state != 47) && ((this.state != 5) || (actionFlag <= 0)))
      {
        if (this.state < 98) {
          sprite.setSequence(this.state);
        }
      }
      switch (this.state)
      {
      default: 
        break;
      case 0: 
        stopped = true;
        actionFlag = 0;
        updateTargetFacing();
        break;
      case 1: 
        stopped = false;
        break;
      case 2: 
        setMode((byte)0);
        break;
      case 22: 
        updateTile(0, 0);
        currentTile = 0;
        nextState = 3;
        setMode((byte)0);
        break;
      case 21: 
        if (partner.isFacingRight())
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
        blocked = false;
        break;
      case 5: 
        setAnimation((byte)7);
        currentTile = (JUMP_TABLE.length - 1);
        break;
      case 14: 
        score = 0;
        break;
      case 4: 
        updateTile(0, 0);
        currentTile = 0;
        break;
      case 20: 
        applyDamage((byte)20, hero.computeDamage());
        healthPoints = 0;
        if (isAirborneState(prevState))
        {
          nextState = 1;
          setState((byte)12);
        }
        break;
      case 49: 
        jumpVelocity = 0;
        applyDamage((byte)49, 0);
        break;
      case 23: 
        applyDamage((byte)98, hero.computeDamage());
        updateTile(0, 0);
        currentTile = 0;
        break;
      case 11: 
        if (nextState == 1) {
          currentTile = 2;
        } else {
          currentTile = 0;
        }
        break;
      case 12: 
        actionFlag = 0;
        currentTile = (ANIM_TABLE[nextState].length - 1);
        break;
      case 6: 
      case 13: 
        game.spawnEffect(0, tryCount + byteCount / 2, newCount);
        break;
      case 98: 
        updateTile(0, 0);
        applyDamage((byte)98, hero.computeDamage());
        setMode((byte)0);
        nextState = 1;
        setState((byte)10);
        break;
      case 99: 
        updateTile(0, 0);
        applyDamage((byte)99, hero.computeDamage());
        setMode((byte)0);
        nextState = 0;
        setState((byte)10);
        break;
      case 9: 
        applyDamage((byte)9, hero.computeDamage());
        healthPoints = 0;
        if (isAirborneState(prevState))
        {
          nextState = 1;
          setState((byte)12);
        }
        break;
      case 8: 
        applyDamage((byte)8, hero.computeDamage());
        healthPoints = 0;
        if (isAirborneState(prevState))
        {
          nextState = 1;
          setState((byte)12);
        }
        break;
      case 100: 
        updateTile(0, 0);
        applyDamage((byte)100, hero.computeDamage());
        setMode((byte)0);
        nextState = 2;
        setState((byte)10);
        break;
      case 47: 
        chooseRandomAnimation();
        break;
      case 48: 
        startSpecialAnim();
        break;
      case 50: 
        entryMode = 0;
        voidCount = 0;
        sprite.setSequence(14);
      }
    }
  }
  
  public void draw(Graphics graphics)
  {
    if ((TileMap.currentTeam != indexValue) || ((active) && (TileMap.allyHidden))) {
      return;
    }
    if ((game.cameraMoving) && ((entryMode == 2) || (entryMode == 3))) {
      return;
    }
    drawShadow(graphics);
    drawSprite(graphics);
  }
  
  public void drawShadow(Graphics graphics)
  {
    MainCanvas.resetClip(graphics);
    graphics.setColor(0);
    if (active)
    {
      graphics.fillRect(tryCount - TileMap.viewX, newCount - 1 - TileMap.viewY, byteCount, 3);
      graphics.drawLine(tryCount - 1 - TileMap.viewX, newCount - TileMap.viewY, tryCount + byteCount - TileMap.viewX, newCount - TileMap.viewY);
    }
    else
    {
      graphics.fillRect(tryCount - TileMap.viewX, newCount - 1 - TileMap.viewY, byteCount, 3);
      graphics.drawLine(tryCount - 1 - TileMap.viewX, newCount - TileMap.viewY, tryCount + byteCount - TileMap.viewX, newCount - TileMap.viewY);
    }
  }
  
  public void startHeld()
  {
    setState((byte)21);
  }
  
  public void moveBesideTarget()
  {
    int newY = partner.newCount;
    int newX;
    if (sprite.flipX) {
      newX = partner.tryCount + 12;
    } else {
      newX = partner.tryCount - 12;
    }
    setPosition(newX, newY);
  }
  
  public void moveBesideActor(Actor actor)
  {
    int newY = actor.newCount;
    int newX;
    if (sprite.flipX) {
      newX = actor.tryCount + 12;
    } else {
      newX = actor.tryCount - 12;
    }
    setPosition(newX, newY);
  }
  
  public void setFacing(int mode)
  {
    sprite.setFlipX(mode == 2);
  }
  
  public boolean isFacingRight()
  {
    return sprite.flipX;
  }
  
  public void setAnimation(byte animation)
  {
    if (actionFlag != animation)
    {
      actionFlag = animation;
      sprite.setSequence(actionFlag);
    }
  }
  
  public boolean isJumping()
  {
    return sprite.sequence == 7;
  }
  
  public boolean isActing()
  {
    return (state == 47) || (state == 48) || (sprite.sequence == 7);
  }
  
  public int findAttackSlot()
  {
    for (int index = 0; index < attackKinds.length; index++) {
      if (sprite.getHitBoxCount(attackKinds[index]) > 0) {
        return attackKinds[index];
      }
    }
    return -1;
  }
  
  public void drawHitBox(Graphics graphics)
  {
    MainCanvas.resetClip(graphics);
    hitFlag = sprite.getHitBoxCount(1);
    if (hitFlag != 0)
    {
      sprite.loadHitBox(1, 0);
      graphics.setColor(65535);
      graphics.drawRect(sprite.hitBox[0] - TileMap.viewX, sprite.hitBox[1] - TileMap.viewY, sprite.hitBox[2], sprite.hitBox[3]);
    }
  }
  
  public void drawSprite(Graphics graphics)
  {
    if (state == 49) {
      return;
    }
    if ((state == 50) && (prevState == 49)) {
      return;
    }
    // Blink while invulnerable or fading out
    if (jumpVelocity > 0)
    {
      jumpVelocity -= 1;
      if (jumpVelocity % 4 == 0) {
        return;
      }
    }
    if ((voidCount > 0) && (voidCount % 4 == 0)) {
      return;
    }
    sprite.setPosX(forCount + tileStartX);
    sprite.setPosY(gridY2 + caseIndex);
    sprite.drawAt(graphics, TileMap.viewX, TileMap.viewY);
    switch (state)
    {
    case 23: 
      if (sprite.isLastFrame()) {
        setState((byte)12);
      }
      break;
    case 22: 
      if (sprite.isLastFrame())
      {
        if (moveDir == 2) {
          forCount -= 60;
        } else {
          forCount += 60;
        }
        gridY2 -= 50;
        tryCount = forCount;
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
      if (sprite.frameIndex == 8) {
        takeHeavyHit();
      }
      if (sprite.isLastFrame())
      {
        if (isFacingRight()) {
          tryCount -= 60;
        } else {
          tryCount += 60;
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
    if ((!blocked) && (!dirty)) {
      if ((state == 16) && (moveDir == 1)) {
        sprite.retreatFrame(MainCanvas.animationsPaused);
      } else {
        sprite.advanceFrame(MainCanvas.animationsPaused);
      }
    }
    if ((actionFlag > 0) && (sprite.isLastFrame()))
    {
      if (actionFlag == 7) {
        sprite.setSequence(5);
      }
      actionFlag = 0;
    }
  }
  
  public void takeHeavyHit()
  {
    speed = 20;
    if (active) {
      game.showAllyCard(this);
    } else {
      game.showEnemyCard(this);
    }
    edgeY2 -= 15;
    if (edgeY2 <= 0) {
      edgeY2 = 0;
    }
    MainCanvas.startShake(3);
  }
  
  public void moveVertical(int dy)
  {
    gridY2 += dy;
    if (gridY2 < height)
    {
      gridY2 = height;
      setDirection((byte)1);
    }
    if (gridY2 > doCount - caseIndex)
    {
      gridY2 = (doCount - caseIndex);
      setDirection((byte)0);
    }
    switch (moveDir)
    {
    case 0: 
      snapRight();
      break;
    case 1: 
      snapLeft();
    }
  }
  
  public void collideUpward()
  {
    int row = newCount / TileMap.tileHeight;
    int leftCol = tryCount / TileMap.tileWidth;
    int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    // Tiles 70 and 92 are ladders
    if ((TileMap.getAltTileValue(row, leftCol) == 70) || (TileMap.getAltTileValue(row, leftCol) == 92))
    {
      if (tryCount % TileMap.tileWidth <= 6)
      {
        tryCount = (leftCol * TileMap.tileWidth);
        if (leftTile == TILE_EDGE) {
          newCount = ((row + 1) * TileMap.tileHeight + 1);
        } else {
          newCount = ((row + 1) * TileMap.tileHeight);
        }
        commitBounds();
        setState((byte)16);
        return;
      }
    }
    else if (((TileMap.getAltTileValue(row, rightCol) == 70) || (TileMap.getAltTileValue(row, rightCol) == 92)) && ((tryCount + byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6))
    {
      tryCount = (rightCol * TileMap.tileWidth);
      if (rightTile == TILE_EDGE) {
        newCount = ((row + 1) * TileMap.tileHeight + 1);
      } else {
        newCount = ((row + 1) * TileMap.tileHeight);
      }
      commitBounds();
      setState((byte)16);
      return;
    }
    if ((leftTile == -1) && (rightTile == -1))
    {
      newCount = ((row + 1) * TileMap.tileHeight);
      stopped = true;
      return;
    }
    if (leftTile == -1)
    {
      if (isHazardTile(rightTile))
      {
        newCount += 4;
        stopped = true;
        return;
      }
    }
    else if (isHazardTile(leftTile))
    {
      if ((TileMap.tileValueAt(row, leftCol + 1) != -1) && (canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)))
      {
        newCount += 4;
        stopped = true;
        return;
      }
    }
    if (rightTile == -1)
    {
      if (isHazardTile(leftTile))
      {
        newCount += 4;
        stopped = true;
        return;
      }
    }
    else if (isHazardTile(rightTile))
    {
      if ((TileMap.tileValueAt(row, rightCol - 1) != -1) && (canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)))
      {
        newCount += 4;
        stopped = true;
        return;
      }
    }
  }
  
  public boolean isMoving()
  {
    return (state == 1) || (state == 46) || (state == 48);
  }
  
  public void resolveLeftMove(int dx)
  {
    dx = -dx;
    int row = newCount / TileMap.tileHeight;
    int leftCol = tryCount / TileMap.tileWidth;
    int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    if ((leftTile == TILE_EDGE) || (rightTile == TILE_EDGE)) {
      return;
    }
    boolean isJumpState = (state == 11) || (state == 12);
    boolean hitBorder = false;
    if (leftTile == -1)
    {
      if (isHazardTile(rightTile))
      {
        hitBorder = true;
        if (isJumpState)
        {
          tryCount = (rightCol * TileMap.tileWidth + (TileMap.tileWidth - newCount % TileMap.tileHeight));
          forCount = tryCount;
          moveDir = 3;
          sprite.toggleFlipX();
          game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
          return;
        }
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, leftCol) != -1)
          {
            tryCount += dx;
            forCount = tryCount;
            setState((byte)4);
          }
          else
          {
            tryCount += dx;
            forCount = tryCount;
            stopped = true;
          }
          return;
        }
      }
    }
    else if (isHazardTile(leftTile)) {
      if (canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight))
      {
        if (isJumpState)
        {
          tryCount = (leftCol * TileMap.tileWidth + (TileMap.tileWidth - newCount % TileMap.tileHeight));
          forCount = tryCount;
          moveDir = 3;
          sprite.toggleFlipX();
          game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
          return;
        }
        hitBorder = true;
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, leftCol) != -1)
          {
            tryCount += dx;
            forCount = tryCount;
            setState((byte)4);
          }
          else
          {
            tryCount += dx;
            forCount = tryCount;
            stopped = true;
          }
          return;
        }
      }
    }
    if (hitBorder)
    {
      row = newCount / TileMap.tileHeight;
      leftTile = TileMap.tileValueAt(row, leftCol);
      rightTile = TileMap.tileValueAt(row, rightCol);
    }
    if ((leftTile == -1) || (isHazardTile(leftTile))) {
      if (rightTile == -1)
      {
        if (isMoving())
        {
          if (hitBorder)
          {
            updateTile(byteCount + dx, -dx);
            tileType -= 1;
            adjustToTarget(byteCount, -dx);
            newCount -= TileMap.tileHeight;
          }
          tryCount += dx;
          forCount = tryCount;
          setState((byte)4);
        }
        else if (hitBorder)
        {
          snapTo(byteCount, -dx, tileAt(byteCount, -dx) - 1);
          newCount -= TileMap.tileHeight;
        }
        else
        {
          adjustToTarget(byteCount, 0);
        }
      }
      else if ((isSlopeTile(rightTile)) && (!canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight))) {
        if (isMoving())
        {
          tryCount += dx;
          forCount = tryCount;
          setState((byte)4);
        }
        else
        {
          adjustToTarget(byteCount, 0);
        }
      }
    }
  }
  
  public void resolveRightMove(int dx)
  {
    int row = newCount / TileMap.tileHeight;
    int leftCol = tryCount / TileMap.tileWidth;
    int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    if ((leftTile == TILE_EDGE) || (rightTile == TILE_EDGE)) {
      return;
    }
    boolean isJumpState = (state == 11) || (state == 12);
    boolean hitBorder = false;
    if (rightTile == -1)
    {
      if (isHazardTile(leftTile))
      {
        hitBorder = true;
        if (isJumpState)
        {
          tryCount = (leftCol * TileMap.tileWidth + newCount % TileMap.tileHeight - byteCount);
          forCount = tryCount;
          moveDir = 2;
          sprite.toggleFlipX();
          game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
          return;
        }
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, rightCol) != -1)
          {
            tryCount -= dx;
            forCount = tryCount;
            setState((byte)4);
          }
          else
          {
            tryCount -= dx;
            forCount = tryCount;
            stopped = true;
          }
          return;
        }
      }
    }
    else if (isHazardTile(rightTile)) {
      if (canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight))
      {
        if (isJumpState)
        {
          tryCount = (rightCol * TileMap.tileWidth + newCount % TileMap.tileHeight - byteCount);
          forCount = tryCount;
          moveDir = 2;
          sprite.toggleFlipX();
          game.spawnEffect(1, tryCount + byteCount / 2, sprite.posY);
          return;
        }
        hitBorder = true;
        if (isMoving())
        {
          if (TileMap.tileValueAt(row - 2, rightCol) != -1)
          {
            tryCount -= dx;
            forCount = tryCount;
            setState((byte)4);
          }
          else
          {
            tryCount -= dx;
            forCount = tryCount;
            stopped = true;
          }
          return;
        }
      }
    }
    if (hitBorder)
    {
      row = newCount / TileMap.tileHeight;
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
            newCount -= TileMap.tileHeight;
          }
          tryCount -= dx;
          forCount = tryCount;
          setState((byte)4);
        }
        else if (hitBorder)
        {
          snapTo(0, -dx, tileAt(0, -dx) - 1);
          newCount -= TileMap.tileHeight;
        }
        else
        {
          adjustToTarget(0, 0);
        }
      }
      else if ((isSlopeTile(leftTile)) && (!canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight))) {
        if (isMoving())
        {
          tryCount -= dx;
          forCount = tryCount;
          setState((byte)4);
        }
        else
        {
          adjustToTarget(0, 0);
        }
      }
    }
  }
  
  public void updateTargetFacing()
  {
    if (partner == null)
    {
      partner = game.pickTarget(active);
      if (partner == null)
      {
        setFlip(hero.isReady());
        return;
      }
    }
    if ((state == 0) || (state == 1))
    {
      if (tryCount < partner.tryCount) {
        setFlip(false);
      } else {
        setFlip(true);
      }
    }
  }
  
  public void updateTargetDistance()
  {
    if (partner == null) {
      return;
    }
    targetDistanceX = MainCanvas.absoluteValue(partner.tryCount - tryCount);
    targetDistanceY = MainCanvas.absoluteValue(partner.gridY2 - gridY2);
  }
  
  public void measureTarget()
  {
    if (partner == null) {
      return;
    }
    targetDistanceX = MainCanvas.absoluteValue(partner.tryCount - tryCount);
    if ((partner.touchesHazard()) || (touchesHazard()))
    {
      targetDistanceY = 0;
    }
    else
    {
      int otherY = 0;
      int ownY = 0;
      otherY = partner.isAirborne() ? partner.probeY : partner.newCount;
      ownY = isAirborne() ? probeY : newCount;
      targetDistanceY = MainCanvas.absoluteValue(otherY - ownY);
    }
  }
  
  public void measurePlayer()
  {
    targetDistanceX = MainCanvas.absoluteValue(hero.tryCount - tryCount);
    if ((hero.touchesHazard()) || (touchesHazard()))
    {
      targetDistanceY = 0;
    }
    else
    {
      int otherY = 0;
      int ownY = 0;
      otherY = hero.isAirborne() ? hero.probeY : hero.newCount;
      ownY = isAirborne() ? probeY : newCount;
      targetDistanceY = MainCanvas.absoluteValue(otherY - ownY);
    }
  }
  
  public boolean canPounce()
  {
    pounceRange = 72;
    if ((targetDistanceX >= pounceRange - 5) && (targetDistanceX < pounceRange) && (targetDistanceY <= 7) && (MainCanvas.chance(pounceChance))) {
      return true;
    }
    return false;
  }
  
  public void startFleeMovement()
  {
    if (tryCount > partner.tryCount)
    {
      randomOffsetX = MainCanvas.randomInt(36, 72);
      setDirection((byte)3);
    }
    else
    {
      randomOffsetX = MainCanvas.randomInt(-72, -36);
      setDirection((byte)2);
    }
    goalY = newCount;
    goalX = (tryCount + randomOffsetX);
    goalX = (goalX < jumpY2 ? jumpY2 : goalX);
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
    return partner.tryCount > tryCount;
  }
  
  public boolean isFarVertically()
  {
    return targetDistanceY > 7;
  }
  
  public boolean isTargetBelow()
  {
    return partner.newCount > newCount;
  }
  
  public void moveBy(int dx, int dy)
  {
    tryCount += dx;
    newCount += dy;
    // Entering from off-screen: move freely until inside the play area
    if ((entryMode == 2) || (entryMode == 3))
    {
      commitBounds();
      if (MainCanvas.isRectInside(forCount, gridY2, baseX, caseIndex, jumpY2, height, intCount - jumpY2 + baseX, doCount - height)) {
        entryMode = 0;
        setState((byte)0);
      }
      return;
    }
    if (tryCount < jumpY2)
    {
      tryCount = jumpY2;
      stopped = true;
      return;
    }
    if (tryCount > intCount)
    {
      tryCount = intCount;
      stopped = true;
      return;
    }
    newCount = (newCount < height ? height : newCount);
    newCount = (newCount > doCount ? doCount : newCount);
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
  
  public Chaser(int x, int y, int entryMode, boolean isAlly, boolean isElite)
  {
    this.longFlag = isElite;
    gotoCount = 62;
    centerX = 3;
    hero = game.player;
    this.active = isAlly;
    if (!this.active) {
      partner = hero;
    }
    this.entryMode = entryMode;
    byteCount = 24;
    deltaX = MainCanvas.fontHeight();
    baseX = byteCount;
    caseIndex = 65;
    tileStartX = (baseX >> 1);
    stunTimer = 20;
    ammo = 5;
    fallVelocity = 6;
    if (this.active)
    {
      x = hero.tryCount;
      y = hero.newCount;
    }
    setPosition(x, y);
    if (this.active)
    {
      ifCount = 3;
    }
    else
    {
      ifCount = game.sceneIndex;
      if (MainCanvas.chance(30)) {
        ifCount += 1;
      } else if (MainCanvas.chance(30)) {
        ifCount -= 1;
      }
      ifCount = (ifCount < 0 ? 0 : ifCount);
      ifCount = (ifCount > 4 ? 4 : ifCount);
    }
    waitLimit = computeWaitLimit();
    attackChance = computeAttackChance();
    specialChance = computeSpecialChance();
    pounceChance = computePounceChance();
    frameY2 = computeHitPoints();
    reward = computeReward();
    edgeY2 = frameY2;
    if (isElite) {
      ifCount = 4;
    }
    if (assetLoader == null) {
      assetLoader = ResourceLoader.load("/mentu.ct");
    }
    if (spriteFrames == null) {
      spriteFrames = ResourceLoader.loadImages(assetLoader, "/mentu.pkg");
    }
    // Allies use a copy of the frames with some images replaced
    if ((this.active) && (patchIndexes == null))
    {
      patchIndexes = ResourceLoader.loadIndices(assetLoader, frameFileNames);
      patchedFrames = new Image[spriteFrames.length];
      System.arraycopy(spriteFrames, 0, patchedFrames, 0, spriteFrames.length);
      for (int index = 0; index < patchIndexes.length; index++) {
        patchedFrames[patchIndexes[index]] = ImageLoader.loadImageFromPackage("/mentu_HZ.pkg", frameFileNames[index]);
      }
    }
    if (sprite == null) {
      if (this.active) {
        sprite = new AnimatedSprite(assetLoader, patchedFrames);
      } else {
        sprite = new AnimatedSprite(assetLoader, spriteFrames);
      }
    }
    indexValue = tileMap.register(this);
  }
  
  public void reset()
  {
    if (TileMap.tileValueAt(newCount / TileMap.tileHeight + 1, tryCount / TileMap.tileWidth) == TILE_EDGE) {
      newCount += 1;
    }
    setState((byte)0);
    updateTargetFacing();
    setDirection((byte)0);
    elseFlag = false;
    tileType = -1;
    if (!active)
    {
      if (entryMode == 0)
      {
        if (grounded)
        {
          setState((byte)0);
        }
        else if (MainCanvas.absoluteValue(tryCount - jumpY2) < 48)
        {
          tryCount = (jumpY2 - byteCount);
          forCount = tryCount;
          entryMode = 2;
          setDirection((byte)3);
          setState((byte)1);
        }
        else if (MainCanvas.absoluteValue(tryCount - intCount) < 48)
        {
          tryCount = (intCount + byteCount);
          forCount = tryCount;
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
        gridY2 = (newCount - TileMap.cameraHeight);
        updateTile(0, 0);
        setDirection((byte)1);
        if (tryCount < partner.tryCount) {
          setFlip(false);
        } else {
          setFlip(true);
        }
      }
    }
    specialIndex = 0;
  }
  
  public boolean isStunned()
  {
    return state == 20;
  }
  
  public void updateAttackSequence()
  {
    if (dirty) {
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
          partner.startLeap();
          setState((byte)25);
        }
        break;
      case 25: 
        if (sprite.isLastFrame())
        {
          if (isFacingRight()) {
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
      if (partner.isJumping())
      {
        linkPartner(partner);
        faceOther(partner);
        partner.prepareStrike();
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
  
  public void beginDeath()
  {
    speedIndex = 0;
    dirty = true;
  }
  
  public boolean isOutOfReach()
  {
    return targetDistanceY > 10;
  }
  
  public void updatePlayerCollisionAction()
  {
    if ((game.tryPush(this)) || (game.tryCrush(this))) {
      return;
    }
    if (active) {
      return;
    }
    if (hero.revivePhase == 2)
    {
      linkPartner(hero);
      faceTarget(hero);
      beginDeath();
      hero.beginDeath();
      setState((byte)98);
      setMode((byte)0);
      return;
    }
    if (dirty) {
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
      beginDeath();
      hero.beginDeath();
      setState(HIT_REACTIONS[(pickedIndex - 1)]);
      setMode((byte)0);
      game.spawnSprite(HIT_REACTIONS[(pickedIndex - 1)], sprite.getCenterX(), sprite.getCenterY());
    }
  }
  
  public void tryAttackNearby()
  {
    if (dirty) {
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
      beginDeath();
      partner.beginDeath();
      partner.setState(hitAnimIds[(attackSlot - 1)]);
      game.spawnSprite(hitAnimIds[(attackSlot - 1)], sprite.getCenterX(), sprite.getCenterY());
    }
  }
  
  public void updateAi()
  {
    if (dirty)
    {
      if (speedIndex == 2) {
        resetState();
      }
      speedIndex += 1;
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
  
  public void update()
  {
    updateAi();
    if (game.cameraMoving) {
      return;
    }
    if (dirty) {
      return;
    }
    if ((state != 47) && (state != 48))
    {
      if (gravity < fallVelocity) {
        gravity += 1;
      } else {
        hitTimer = 0;
      }
    }
    if (speed > 0)
    {
      speed -= 1;
      if (speed == 0)
      {
        if (active) {
          game.hideAllyCard(this);
        } else {
          game.hideEnemyCard(this);
        }
      }
    }
    switch (state)
    {
    case 14: 
      updateStun();
      break;
    case 20: 
      tickStunned();
      break;
    case 6: 
      onLand();
      break;
    case 3: 
      onExitWater();
      break;
    case 49: 
      updateDeath();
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
      stepVertical();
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
  
  public void updateMovementMode()
  {
    if ((state == 50) || (edgeY2 <= 0)) {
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
      partner = game.pickTarget(active);
      if (partner == null) {
        return;
      }
    }
    setMode((byte)1);
  }
  
  public void updateWait()
  {
    if (partner == null) {
      return;
    }
    if ((partner.state == 49) || (partner.edgeY2 <= 0))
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
  
  public void updateApproaching()
  {
    if (partner == null) {
      return;
    }
    if ((partner.state == 49) || (partner.edgeY2 <= 0))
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
  
  public void updateRetreat()
  {
    if (partner == null) {
      return;
    }
    if ((partner.state == 49) || (partner.edgeY2 <= 0))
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
  
  public void updateAggressive()
  {
    if (partner == null) {
      return;
    }
    if (actionFlag == 0) {
      if (state == 0)
      {
        if ((partner.state == 49) || (partner.edgeY2 <= 0))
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
  
  public void startBlock()
  {
    setState((byte)2);
  }
  
  public void updateStun()
  {
    score += 1;
    if (score >= ammo) {
      if (edgeY2 == 0) {
        setState((byte)50);
      } else {
        setState((byte)15);
      }
    }
  }
  
  public void tickStunned()
  {
    healthPoints += 1;
    if (healthPoints == stunTimer) {
      if (edgeY2 <= 0) {
        setState((byte)50);
      } else {
        setState((byte)0);
      }
    }
  }
  
  public void updateDeath()
  {
    jumpVelocity += 1;
    if (jumpVelocity == 15) {
      if (edgeY2 <= 0)
      {
        setState((byte)50);
      }
      else
      {
        tryCount = probeX;
        newCount = probeY;
        commitBounds();
        setState((byte)0);
      }
    }
  }
  
  public void onPause() {}
  
  public void tickIdle() {}
  
  public void stepVertical()
  {
    if (blocked) {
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
  
  public void updateKnockback()
  {
    switch (moveDir)
    {
    case 2: 
      moveByOffset(-ANIM_SPEEDS[nextState], -ANIM_TABLE[nextState][currentTile]);
      break;
    case 3: 
      moveByOffset(ANIM_SPEEDS[nextState], -ANIM_TABLE[nextState][currentTile]);
    }
    currentTile += 1;
    if (currentTile >= ANIM_TABLE[nextState].length) {
      setState((byte)12);
    }
  }
  
  public void updateFall()
  {
    switch (moveDir)
    {
    case 2: 
      moveByOffset(-ANIM_SPEEDS[nextState], ANIM_TABLE[nextState][currentTile]);
      break;
    case 3: 
      moveByOffset(ANIM_SPEEDS[nextState], ANIM_TABLE[nextState][currentTile]);
    }
    if (state == 14) {
      return;
    }
    if (currentTile > 0) {
      currentTile -= 1;
    }
  }
  
  public void collideDownward()
  {
    int row = newCount / TileMap.tileHeight;
    int leftCol = tryCount / TileMap.tileWidth;
    int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
    int leftTile = TileMap.tileValueAt(row, leftCol);
    int rightTile = TileMap.tileValueAt(row, rightCol);
    if ((TileMap.getAltTileValue(row, leftCol) == 70) || (TileMap.getAltTileValue(row, leftCol) == 92))
    {
      if (tryCount % TileMap.tileWidth <= 6)
      {
        tryCount = (leftCol * TileMap.tileWidth);
        newCount = (row * TileMap.tileHeight);
        commitBounds();
        int belowTile = findTileBelow(0, -4);
        if (belowTile != TILE_EDGE) {
          tileType = belowTile;
        }
        setState((byte)16);
        return;
      }
    }
    else if (((TileMap.getAltTileValue(row, rightCol) == 70) || (TileMap.getAltTileValue(row, rightCol) == 92)) && ((tryCount + byteCount) % TileMap.tileWidth >= TileMap.tileWidth - 6))
    {
      tryCount = (rightCol * TileMap.tileWidth);
      newCount = (row * TileMap.tileHeight);
      commitBounds();
      int belowTile = findTileBelow(0, -4);
      if (belowTile != TILE_EDGE) {
        tileType = belowTile;
      }
      setState((byte)16);
      return;
    }
    if ((leftTile == TILE_EDGE) || (rightTile == TILE_EDGE))
    {
      newCount -= 4;
      return;
    }
    if ((leftTile == -1) && (rightTile == -1))
    {
      setState((byte)5);
      updateTile(0, -4);
      tileType -= 1;
      adjustToTarget(0, -4);
      newCount -= TileMap.tileHeight;
      return;
    }
    if ((isSlopeTile(leftTile)) || (leftTile == -1))
    {
      int neighbour = TileMap.tileValueAt(row, leftCol + 1);
      if (((neighbour == -1) || (isHazardTile(neighbour))) && 
        (!canMoveLeft(leftCol * TileMap.tileWidth, row * TileMap.tileHeight)))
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
        (!canMoveRight(rightCol * TileMap.tileWidth, row * TileMap.tileHeight)))
      {
        setState((byte)5);
        updateTile(byteCount, -4);
        adjustToTarget(byteCount, 0);
      }
    }
  }
  
  public void checkLandingDown()
  {
    int footRow = (gridY2 + caseIndex) / TileMap.tileHeight;
    int colA = forCount / TileMap.tileWidth;
    int colB = (forCount + baseX) / TileMap.tileWidth;
    int curRow = newCount / TileMap.tileHeight;
    int curCol = tryCount / TileMap.tileWidth;
    int tileA = TileMap.tileValueAt(footRow, colA);
    int tileB = TileMap.tileValueAt(footRow, colB);
    if ((tileA == TILE_EDGE) || (tileB == TILE_EDGE))
    {
      gridY2 = (footRow * TileMap.tileHeight - caseIndex);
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
  
  public void checkLandingLeft()
  {
    if ((state != 5) && (state != 12)) {
      return;
    }
    int nextAction = state == 12 ? 13 : 6;
    int footRow = (gridY2 + caseIndex) / TileMap.tileHeight;
    int colA = forCount / TileMap.tileWidth;
    int colB = (forCount + baseX) / TileMap.tileWidth;
    int curRow = newCount / TileMap.tileHeight;
    int curCol = tryCount / TileMap.tileWidth;
    int tileA = TileMap.tileValueAt(footRow, colA);
    int tileB = TileMap.tileValueAt(footRow, colB);
    if ((tileA == TILE_EDGE) || (tileB == TILE_EDGE))
    {
      gridY2 = (footRow * TileMap.tileHeight - caseIndex);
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
      gridY2 = (footRow * TileMap.tileHeight + pixelOffsetY - caseIndex);
      rollbackBounds();
      setState((byte)nextAction);
    }
    else if (isSlopeTile(tileA))
    {
      tileA -= 20;
      if (tileA == tileType) {
        if (canMoveDown(colA * TileMap.tileWidth, footRow * TileMap.tileHeight))
        {
          gridY2 = (footRow * TileMap.tileHeight + pixelOffsetY - caseIndex);
          rollbackBounds();
          setState((byte)nextAction);
        }
      }
    }
  }
  
  public void checkLandingRight()
  {
    if ((state != 5) && (state != 12)) {
      return;
    }
    int nextAction = state == 12 ? 13 : 6;
    int footRow = (gridY2 + caseIndex) / TileMap.tileHeight;
    int colB = (forCount + baseX) / TileMap.tileWidth;
    int colA = forCount / TileMap.tileWidth;
    int curRow = newCount / TileMap.tileHeight;
    int curCol = (tryCount + byteCount) / TileMap.tileWidth;
    int tileA = TileMap.tileValueAt(footRow, colB);
    int tileB = TileMap.tileValueAt(footRow, colA);
    if ((tileA == TILE_EDGE) || (tileB == TILE_EDGE))
    {
      gridY2 = (footRow * TileMap.tileHeight - caseIndex);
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
      gridY2 = (footRow * TileMap.tileHeight + pixelOffsetY - caseIndex);
      rollbackBounds();
      setState((byte)nextAction);
    }
    else if (isSlopeTile(tileA))
    {
      tileA -= 20;
      if (tileA == tileType) {
        if (canMoveUp(colB * TileMap.tileWidth, footRow * TileMap.tileHeight))
        {
          gridY2 = (footRow * TileMap.tileHeight + pixelOffsetY - caseIndex);
          rollbackBounds();
          setState((byte)nextAction);
        }
      }
    }
  }
  
  public void moveByOffset(int dx, int dy)
  {
    gridY2 += dy;
    tryCount += dx;
    tryCount = (tryCount < jumpY2 ? jumpY2 : tryCount);
    tryCount = (tryCount > intCount ? intCount : tryCount);
    forCount += dx;
    forCount = (forCount < jumpY2 ? jumpY2 : forCount);
    forCount = (forCount > intCount ? intCount : forCount);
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
    if (gridY2 + caseIndex > doCount) {
      setState((byte)49);
    }
    if (tileMap.checkSideCollisionDown(this)) {
      forCount = tryCount;
    }
  }
  
  public void updateJumpRise()
  {
    switch (moveDir)
    {
    case 2: 
      moveByOffset(-5, -JUMP_TABLE[currentTile]);
      break;
    case 3: 
      moveByOffset(5, -JUMP_TABLE[currentTile]);
    }
    if (state == 0) {
      return;
    }
    currentTile += 1;
    if (currentTile == JUMP_TABLE.length) {
      setState((byte)5);
    }
  }
  
  public void updateJumpFall()
  {
    switch (moveDir)
    {
    case 1: 
      moveByOffset(0, JUMP_TABLE[currentTile]);
      break;
    case 2: 
      moveByOffset(-5, JUMP_TABLE[currentTile]);
      break;
    case 3: 
      moveByOffset(5, JUMP_TABLE[currentTile]);
    }
    if (state == 0) {
      return;
    }
    if (currentTile > 0) {
      currentTile -= 1;
    }
  }
  
  public void faceTarget(Entity entity)
  {
    sprite.setFlipX(tryCount > entity.tryCount);
    setDirection(sprite.flipX ? (byte)3 : (byte)2);
  }
  
  public void faceOther(Actor actor)
  {
    actor.sprite.setFlipX(actor.tryCount > tryCount);
    if (actor == hero) {
      actor.applyMoveMode(actor.sprite.flipX ? (byte)3 : (byte)2);
    } else {
      actor.setDirection(actor.sprite.flipX ? (byte)3 : (byte)2);
    }
  }
  
  public void applyMoveMode(byte direction)
  {
    if (moveDir != direction) {
      moveDir = direction;
    }
  }
}
