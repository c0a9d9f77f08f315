import javax.microedition.lcdui.Graphics;

public abstract class Actor extends Entity {
    public static final byte STATE_STAND = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_JUMP = 3;
    public static final byte STATE_PUNCH = 4;
    public static final byte STATE_KICK = 5;
    public static final byte STATE_GUARD = 6;
    public static final byte STATE_CROUCH = 7;
    public static final byte STATE_FALL = 10;
    public static final byte STATE_JUMP_KICK = 11;
    public static final byte STATE_JUMP_PUNCH = 12;
    public static final byte STATE_LAND = 13;
    public static final byte STATE_GET_UP = 14;
    public static final byte STATE_DEAD = 15;
    public static final byte STATE_WIN = 16;
    public static final byte STATE_HURT = 8;
    public static final byte STATE_HURT_HEAVY = 9;
    public static final byte STATE_KNOCKDOWN = 20;
    public static final byte STATE_THROWN = 98;
    public static final byte STATE_LAUNCHED = 99;
    public static final byte STATE_CRUSHED = 100;
    public static final byte STATE_GRAB = 46;
    public static final byte STATE_GRAB_HOLD = 47;
    public static final byte STATE_THROW = 48;
    public static final byte STATE_SPECIAL = 49;
    public static final byte STATE_SPECIAL_END = 50;
    public static final byte PHASE_NONE = 0;
    public static final byte PHASE_START = 1;
    public static final byte PHASE_ACTIVE = 2;
    public static final byte PHASE_END = 3;
    public static final byte ATTACK_LIGHT = 1;
    public static final byte ATTACK_MEDIUM = 2;
    public static final byte ATTACK_HEAVY = 3;
    public static final byte ATTACK_KICK = 4;
    public static final byte ATTACK_SPECIAL = 5;
    public static final byte ATTACK_THROW = 6;
    public static final int TILE_MID_OFFSET = 20;
    public static final int TILE_HIGH_OFFSET = 40;
    public static final int TILE_EDGE = 99;
    public static final byte CONTROL_PLAYER = 0;
    public static final byte CONTROL_AI = 1;
    public static final byte CONTROL_PARTNER = 2;
    public static final byte CONTROL_NONE = 3;
    public static final int[][] ANIM_TABLE = {{9, 8, 7, 6, 5}, {23, 15, 10, 7, 4}, {23, 23, 18, 18, 13, 10}, {9, 8, 7, 6, 5}};
    public static final int[] ANIM_SPEEDS = {15, 5, 2, 12};
    public static final int[] JUMP_TABLE = {23, 15, 10, 7, 4, 1};
    public static final int COMBO_LIMIT = 4;
    public static final int HIT_STUN_FRAMES = 5;
    public static final int SPRITE_PAD = 6;
    int hitTimer;
    byte prevState;
    byte state;
    byte nextState;
    byte actionFlag;
    byte moveDir;
    int overlap;
    int pixelOffsetY;
    int stepX;
    int tileType;
    int probeX;
    int probeY;
    int stepY;
    int velocityX;
    int velocityY;
    int jumpHeight;
    int currentTile;
    int healthPoints;
    int jumpVelocity;
    int gravity;
    public static final int FLASH_TIME = 15;
    public static final int INVINCIBLE_TIME = 15;
    byte pendingInput;
    boolean active = true;
    boolean grounded;
    boolean dirty;
    boolean hidden = false;
    int score;
    Hero hero;
    AnimatedSprite sprite;
    Actor partner;
    boolean aiControlled;
    TileMap tileMap;
    BattleScene game = MainCanvas.battleScene;
    int fallVelocity;
    int stunTimer;
    int ammo;
    int speedIndex;
    int tileStartX;
    boolean blocked;

    public Actor() {
        tileMap = MainCanvas.tileMap;
    }

    public void setPosition(int x, int y) {
        this.tryCount = x;
        this.newCount = y;
        commitBounds();
    }

    public void setPositionXY(int x, int y) {
        this.tryCount = x;
        this.newCount = y;
    }

    public boolean isFacingRight() {
        return sprite.flipX;
    }

    public void loadHitBoxes(int box, int frame, int[] out) {
        sprite.loadHitBoxes(box, frame, out);
    }

    public int getHitBoxCount(int box) {
        return sprite.getHitBoxCount(box);
    }

    public boolean touchesHazard() {
        return state == 20;
    }

    public void onContact(Entity other) {}

    public abstract void faceOther(Actor other);

    public abstract void setDirection(byte dir);

    public abstract void applyMoveMode(byte dir);

    public abstract void setFacing(int dir);

    public abstract void moveBesideTarget();

    public abstract void moveBesideActor(Actor other);

    public abstract void startLeap();

    public abstract void startBlock();

    public abstract void resetToIdle();

    public abstract void prepareStrike();

    public abstract boolean isJumping();

    public void setMode(byte mode) {}

    public void resetFromPlayer() {}

    public void setFlip(boolean flip) {
        sprite.setFlipX(flip);
    }

    public boolean isReady() {
        return sprite.flipX;
    }

    public void linkPartner(Actor partner) {
        this.partner = partner;
        partner.partner = this;
    }

    public boolean isAirborneState(byte value) {
        if (value != 4 && value != 5 && value != 12 && value != 11) {
            return false;
        }
        return true;
    }

    public boolean isAirborne() {
        if (state != 4 && state != 5 && state != 12 && state != 11 && state != 49) {
            return false;
        }
        return true;
    }

    public void setInput(byte input) {}

    public void setCommand(byte command) {}

    public void setTarget(Actor target) {}

    public void updateInput() {}

    public void updateAi() {}

    public void updateAnimation() {}

    public void applyDamage(int amount) {}

    public abstract void setState(byte newState);

    public void queueState(byte newState) {}

    public void setStateTimed(byte newState, int time) {}

    public void endState() {}

    public abstract void setAnimation(byte anim);

    public abstract void beginDeath();

    public void recover() {}

    public void resetState() {
        dirty = false;
    }

    public void restoreHealth() {
        edgeY2 = frameY2;
    }

    public void setHealth(int health) {
        this.edgeY2 = health;
    }

    public byte getState() {
        return state;
    }

    public void setMoveX(int dx) {}

    public void addVelocity(int dx, int dy) {}

    public void setMoveY(int dy) {}

    public void startJump(int power) {}

    public abstract void drawShadow(Graphics g);

    public void updatePhysics() {}

    public void drawEffects(Graphics g) {}

    public void onLand() {}

    public void onExitWater() {}

    public abstract void updateFall();

    public abstract void updateWalk();

    public void updateRun() {}

    public void updateAttack() {}

    public void updateHurt() {}

    public void updateKnockdown() {}

    public void updateGetUp() {}

    public void onStageStart() {}

    public void onStageEnd() {}

    public void onIdle() {}

    public abstract void updateDeath();

    public void updateWin() {}

    public void commitBounds() {
        forCount = tryCount;
        gridY2 = newCount - caseIndex;
    }

    public void rollbackBounds() {
        tryCount = forCount;
        newCount = gridY2 + caseIndex;
    }

    public void pushBack(int dx, int dy) {}

    public void snapRight() {
        int row = (gridY2 + caseIndex) / TileMap.tileHeight;
        int col = forCount / TileMap.tileWidth;
        if (TileMap.getAltTileValue(row, col) != 70 && TileMap.getAltTileValue(row, col) != 92) {
            if (TileMap.tileValueAt(row + 1, col) == TILE_EDGE) {
                newCount = (row + 1) * TileMap.tileHeight;
            } else {
                tileType = TileMap.tileValueAt(row, col);
                newCount = (row + 1) * TileMap.tileHeight - 1;
            }
            commitBounds();
            setState((byte) 0);
        }
    }

    public void snapLeft() {
        int row = (gridY2 + caseIndex) / TileMap.tileHeight;
        int col = forCount / TileMap.tileWidth;
        if (TileMap.getAltTileValue(row, col) != 70 && TileMap.getAltTileValue(row, col) != 92) {
            if (TileMap.tileValueAt(row, col) == TILE_EDGE) {
                newCount = row * TileMap.tileHeight;
            } else {
                tileType = TileMap.tileValueAt(row, col);
                newCount = row * TileMap.tileHeight;
            }
            commitBounds();
            setState((byte) 0);
        }
    }

    public boolean isAtEdge() {
        int row = newCount / TileMap.tileHeight;
        int leftCol = tryCount / TileMap.tileWidth;
        int rightCol = (tryCount + byteCount) / TileMap.tileWidth;
        return TileMap.tileValueAt(row, leftCol) == TILE_EDGE || TileMap.tileValueAt(row, rightCol) == TILE_EDGE;
    }

    public void updateGrab() {}

    public void updateThrow() {}

    public void updateSpecial() {}

    public void updateLaunched() {}

    public abstract void updateStun();

    public boolean canMoveLeft(int x, int y) {
        int gap = tryCount - x + (newCount - y);
        if (gap < TileMap.tileWidth) {
            overlap = TileMap.tileWidth - gap;
            return true;
        }
        return false;
    }

    public boolean canMoveRight(int x, int y) {
        int gap = x + TileMap.tileWidth - (tryCount + byteCount) + (newCount - y);
        if (gap < TileMap.tileWidth) {
            overlap = TileMap.tileWidth - gap;
            return true;
        }
        return false;
    }

    public boolean canMoveDown(int x, int y) {
        if (forCount - x + (gridY2 + caseIndex - y) < TileMap.tileWidth) {
            return true;
        }
        return false;
    }

    public boolean canMoveUp(int x, int y) {
        if (x + TileMap.tileWidth - (forCount + baseX) + (gridY2 + caseIndex - y) < TileMap.tileWidth) {
            return true;
        }
        return false;
    }

    // Records the ground tile under the probe point; tile codes are offset by 20 (mid layer) or 40 (high layer), 99 marks an edge
    public void updateTile(int dx, int dy) {
        if (isAirborneState(nextState)) {
            return;
        }
        probeX = tryCount + dx;
        probeY = newCount + dy;
        int row = probeY / TileMap.tileHeight;
        int col = probeX / TileMap.tileWidth;
        int tile = TileMap.tileValueAt(row, col);
        pixelOffsetY = newCount % TileMap.tileHeight;
        if (tile == -1) {
            tile = TileMap.tileValueAt(row, col + 1);
        }
        if (tile == -1) {
            tile = TileMap.tileValueAt(row, col - 1);
        }
        if (isSlopeTile(tile)) {
            tile -= 20;
        }
        if (isHazardTile(tile)) {
            tile -= 40;
        }
        if (tile == TILE_EDGE) {
            return;
        }
        tileType = tile;
    }

    public int tileAt(int dx, int dy) {
        int tile = TileMap.tileValueAt((newCount + dy) / TileMap.tileHeight, (tryCount + dx) / TileMap.tileWidth);
        if (isSlopeTile(tile)) {
            tile -= 20;
        } else if (isHazardTile(tile)) {
            tile -= 40;
        }
        return tile;
    }

    public void adjustToTarget(int dx, int dy) {
        if (tileType == -1) {
            newCount = TileMap.bottomY + TileMap.tileHeight + caseIndex;
            return;
        }
        int row = (newCount + dy) / TileMap.tileHeight;
        int col = (tryCount + dx) / TileMap.tileWidth;
        for (int r = row + 1; r < TileMap.mapRows; r++) {
            int tile = TileMap.tileValueAt(r, col);
            if (isHazardTile(tile)) {
                tile -= 40;
            } else if (isSlopeTile(tile)) {
                tile -= 20;
            }
            if (tile == tileType) {
                newCount += (r - row) * TileMap.tileHeight;
                if (newCount % TileMap.tileHeight == 0) {
                    newCount++;
                }
                return;
            }
        }
        newCount = TileMap.bottomY + TileMap.tileHeight + caseIndex;
    }

    public int findTileBelow(int dx, int dy) {
        probeX = tryCount + dx;
        probeY = newCount + dy;
        int row = probeY / TileMap.tileHeight;
        int col = probeX / TileMap.tileWidth;
        for (int r = row + 2; r < TileMap.mapRows; r++) {
            int tile = TileMap.tileValueAt(r, col);
            if (tile != -1) {
                newCount += (r - row) * TileMap.tileHeight - TileMap.tileHeight;
                return tile;
            }
        }
        return -1;
    }

    public void snapTo(int dx, int dy, int target) {
        if (target == -1) {
            newCount = TileMap.bottomY + TileMap.tileHeight + caseIndex;
            return;
        }
        int row = (newCount + dy) / TileMap.tileHeight;
        int col = (tryCount + dx) / TileMap.tileWidth;
        int r = row + 1;
        while (r < TileMap.mapRows) {
            int tile = TileMap.tileValueAt(r, col);
            if (isHazardTile(tile)) {
                tile -= 40;
            } else if (isSlopeTile(tile)) {
                tile -= 20;
            }
            if (tile != target && tile != TILE_EDGE) {
                r++;
                continue;
            }
            newCount += (r - row) * TileMap.tileHeight;
            if (tile == TILE_EDGE) {
                int remainder = newCount % TileMap.tileHeight;
                newCount -= remainder;
            }
            return;
        }
        newCount = TileMap.bottomY + TileMap.tileHeight + caseIndex;
    }

    public boolean isHighTile(int row, int col) {
        if (TileMap.tileValueAt(row, col) >= 40) {
            return true;
        }
        return false;
    }

    public boolean isHazardTile(int tile) {
        if (tile >= 40 && tile < TILE_EDGE) {
            return true;
        }
        return false;
    }

    public boolean isMidTile(int row, int col) {
        int tile = TileMap.tileValueAt(row, col);
        if (tile >= 20 && tile < 40) {
            return true;
        }
        return false;
    }

    public boolean isSlopeTile(int tile) {
        if (tile >= 20 && tile < 40) {
            return true;
        }
        return false;
    }
}
