/*
 * Base class for fighting characters that stand on a tile map. It defines the numeric state,
 * attack, phase and control codes and holds the movement, combat and timer fields that subclasses
 * drive, while most per-tick behaviour is left to empty hooks or abstract methods. Position is
 * kept twice: as a ground point (groundX, groundY at the feet) and as a body rectangle above it.
 * commitBounds copies ground to body and rollbackBounds copies body back, so code that moves one
 * must call the matching method before the other is read. Tile queries use TileMap's static
 * lookups, where -1 is treated as empty, 99 is an edge, and codes 20–39 and 40–98 are folded back
 * to a base code by subtracting 20 or 40.
 */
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
    public static final byte STATE_CLIMB = 16;
    public static final byte STATE_HURT = 8;
    public static final byte STATE_HURT_HEAVY = 9;
    public static final byte STATE_STUNNED = 20;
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
    /**
     * Rows differ in length (the third has six entries, the others five), so any code walking a
     * row must bound the loop by that row's own length.
     */
    public static final int[][] ARC_TABLE = {{9, 8, 7, 6, 5}, {23, 15, 10, 7, 4}, {23, 23, 18, 18, 13, 10}, {9, 8, 7, 6, 5}};
    public static final int[] ARC_SPEEDS = {15, 5, 2, 12};
    public static final int[] JUMP_TABLE = {23, 15, 10, 7, 4, 1};
    public static final int COMBO_LIMIT = 4;
    public static final int HIT_STUN_FRAMES = 5;
    public static final int SPRITE_PAD = 6;
    int comboStep;
    byte prevState;
    byte state;
    byte arcKind;
    byte actionAnim;
    byte moveDir;
    /**
     * Set only by groundInTopLeftHalf and groundInTopRightHalf: how far the ground point lies
     * inside the diagonal, in pixels.
     */
    int overlap;
    /**
     * Vertical position of the feet within their tile row (groundY modulo tileHeight), refreshed
     * by updateTile.
     */
    int pixelOffsetY;
    int stepX;
    /**
     * Last normalized ground tile code. It is written by updateTile and the climb checks and read
     * by adjustToTarget, and -1 there sends the actor below the map.
     */
    int tileType;
    /**
     * Ground point plus the offset last passed to updateTile or findTileBelow.
     */
    int probeX;
    int probeY;
    int stepY;
    int velocityX;
    int velocityY;
    int jumpHeight;
    int arcStep;
    int stunTicks;
    int respawnTimer;
    int comboTimer;
    public static final int FLASH_TIME = 15;
    public static final int INVINCIBLE_TIME = 15;
    byte pendingInput;
    boolean ally = true;
    boolean grounded;
    boolean hitPaused;
    boolean hidden = false;
    int lyingTicks;
    Hero hero;
    AnimatedSprite sprite;
    Actor partner;
    boolean aiControlled;
    TileMap tileMap;
    /**
     * Read from MainCanvas once, when the object is built, so a scene created later is not picked
     * up.
     */
    BattleScene game = MainCanvas.battleScene;
    int comboWindow;
    int stunDuration;
    int lyingDuration;
    int hitPauseTicks;
    int halfBodyWidth;
    boolean climbPaused;

    /**
     * Takes the shared tile map from MainCanvas when the actor is created.
     */
    public Actor() {
        tileMap = MainCanvas.tileMap;
    }

    /**
     * Moves the feet and also rebuilds the body rectangle, unlike setPositionXY, which leaves
     * bodyX and bodyY stale until commitBounds runs.
     */
    public void setPosition(int x, int y) {
        this.groundX = x;
        this.groundY = y;
        commitBounds();
    }

    public void setPositionXY(int x, int y) {
        this.groundX = x;
        this.groundY = y;
    }

    public boolean isFacingLeft() {
        return sprite.flipX;
    }

    public void loadHitBoxes(int box, int frame, int[] out) {
        sprite.loadHitBoxes(box, frame, out);
    }

    public int getHitBoxCount(int box) {
        return sprite.getHitBoxCount(box);
    }

    /**
     * 20 is STATE_STUNNED.
     */
    public boolean isStunned() {
        return state == 20;
    }

    public void onContact(Entity other) {}

    public abstract void faceOther(Actor other);

    public abstract void setDirection(byte dir);

    public abstract void setMoveDir(byte dir);

    public abstract void setFacing(int dir);

    public abstract void moveBesideTarget();

    public abstract void moveBesideActor(Actor other);

    public abstract void startThrown();

    public abstract void startSlammed();

    public abstract void resetToIdle();

    public abstract void startGrabbed();

    public abstract boolean isJumpAttacking();

    public void setMode(byte mode) {}

    public void resetFromPlayer() {}

    public void setFlip(boolean flip) {
        sprite.setFlipX(flip);
    }

    public boolean isFlipped() {
        return sprite.flipX;
    }

    /**
     * Links both directions. Any previous partner of either actor keeps its old pointer.
     */
    public void linkPartner(Actor partner) {
        this.partner = partner;
        partner.partner = this;
    }

    /**
     * Returns true only for the punch, kick, jump-punch and jump-kick codes (4, 5, 12, 11).
     * isAirborne below also accepts STATE_SPECIAL (49).
     */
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

    public abstract void startHitPause();

    public void recover() {}

    public void endHitPause() {
        hitPaused = false;
    }

    public void restoreHealth() {
        energy = maxEnergy;
    }

    public void setHealth(int health) {
        this.energy = health;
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

    public void onJumpStart() {}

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

    public abstract void updatePitFall();

    public void updateWin() {}

    /**
     * The body's left edge is placed at groundX, not centred on it, and its top is bodyHeight
     * above the feet. For example, groundY 200 with bodyHeight 54 gives bodyY 146.
     */
    public void commitBounds() {
        bodyX = groundX;
        bodyY = groundY - bodyHeight;
    }

    /**
     * Exact inverse of commitBounds: bodyY 146 with bodyHeight 54 gives back groundY 200.
     */
    public void rollbackBounds() {
        groundX = bodyX;
        groundY = bodyY + bodyHeight;
    }

    public void pushBack(int dx, int dy) {}

    /**
     * Ends a climb going up once the tile at the body's foot row has an alternate-layer value
     * other than 70 or 92. While it still has one of those values, nothing changes.
     */
    public void checkClimbTop() {
        int row = (bodyY + bodyHeight) / TileMap.tileHeight;
        int col = bodyX / TileMap.tileWidth;
        if (TileMap.getAltTileValue(row, col) != 70 && TileMap.getAltTileValue(row, col) != 92) {
            // With tileHeight 16 and the body bottom at 100 (row 6), an edge tile in row 7 puts
            // the feet at 112. Otherwise they go to 111, one pixel inside row 6, and that row's
            // tile becomes tileType.
            if (TileMap.tileValueAt(row + 1, col) == TILE_EDGE) {
                groundY = (row + 1) * TileMap.tileHeight;
            } else {
                tileType = TileMap.tileValueAt(row, col);
                groundY = (row + 1) * TileMap.tileHeight - 1;
            }
            commitBounds();
            setState((byte) 0);
        }
    }

    /**
     * Same end test as checkClimbTop, but the feet always land on the top boundary of the foot
     * row. The two branches differ only in whether tileType is recorded, which they skip for an
     * edge.
     */
    public void checkClimbBottom() {
        int row = (bodyY + bodyHeight) / TileMap.tileHeight;
        int col = bodyX / TileMap.tileWidth;
        if (TileMap.getAltTileValue(row, col) != 70 && TileMap.getAltTileValue(row, col) != 92) {
            if (TileMap.tileValueAt(row, col) == TILE_EDGE) {
                groundY = row * TileMap.tileHeight;
            } else {
                tileType = TileMap.tileValueAt(row, col);
                groundY = row * TileMap.tileHeight;
            }
            commitBounds();
            setState((byte) 0);
        }
    }

    /**
     * Tests the row holding the feet at both the left and the right end of the foot width.
     */
    public boolean isAtEdge() {
        int row = groundY / TileMap.tileHeight;
        int leftCol = groundX / TileMap.tileWidth;
        int rightCol = (groundX + groundWidth) / TileMap.tileWidth;
        return TileMap.tileValueAt(row, leftCol) == TILE_EDGE || TileMap.tileValueAt(row, rightCol) == TILE_EDGE;
    }

    public void updateGrab() {}

    public void updateThrow() {}

    public void updateSpecial() {}

    public void updateLaunched() {}

    public abstract void updateLying();

    /**
     * Adds the horizontal and vertical distances from the tile corner (x, y) to the left foot end.
     * A sum below tileWidth puts the point above the tile's falling diagonal. For example,
     * tileWidth 16, corner (0, 0) and feet at (5, 6) give a gap of 11 and an overlap of 5. Points
     * left of or above the corner give smaller gaps and also count.
     */
    public boolean groundInTopLeftHalf(int x, int y) {
        int gap = groundX - x + (groundY - y);
        if (gap < TileMap.tileWidth) {
            overlap = TileMap.tileWidth - gap;
            return true;
        }
        return false;
    }

    /**
     * Mirror of groundInTopLeftHalf, measured from the tile's right edge to the right foot end
     * (groundX + groundWidth).
     */
    public boolean groundInTopRightHalf(int x, int y) {
        int gap = x + TileMap.tileWidth - (groundX + groundWidth) + (groundY - y);
        if (gap < TileMap.tileWidth) {
            overlap = TileMap.tileWidth - gap;
            return true;
        }
        return false;
    }

    /**
     * Body-rectangle version of the same diagonal test, using the body's bottom-left corner. It
     * does not record overlap.
     */
    public boolean bodyInTopLeftHalf(int x, int y) {
        if (bodyX - x + (bodyY + bodyHeight - y) < TileMap.tileWidth) {
            return true;
        }
        return false;
    }

    public boolean bodyInTopRightHalf(int x, int y) {
        if (x + TileMap.tileWidth - (bodyX + bodyWidth) + (bodyY + bodyHeight - y) < TileMap.tileWidth) {
            return true;
        }
        return false;
    }

    // Records the ground tile under the probe point; tile codes are offset by 20 (mid layer) or 40 (high layer), 99 marks an edge
    public void updateTile(int dx, int dy) {
        // Skipped when arcKind holds one of the codes isAirborneState accepts.
        if (isAirborneState(arcKind)) {
            return;
        }
        probeX = groundX + dx;
        probeY = groundY + dy;
        int row = probeY / TileMap.tileHeight;
        int col = probeX / TileMap.tileWidth;
        int tile = TileMap.tileValueAt(row, col);
        pixelOffsetY = groundY % TileMap.tileHeight;
        // An empty cell falls back to the right neighbour first, then the left. If all three are
        // empty, -1 is stored as tileType.
        if (tile == -1) {
            tile = TileMap.tileValueAt(row, col + 1);
        }
        if (tile == -1) {
            tile = TileMap.tileValueAt(row, col - 1);
        }
        // A code in 20–39 becomes 0–19 and can then no longer pass the 40–98 test, so at most one
        // offset is removed.
        if (isSlopeTile(tile)) {
            tile -= 20;
        }
        if (isHazardTile(tile)) {
            tile -= 40;
        }
        // An edge leaves the previous tileType in place.
        if (tile == TILE_EDGE) {
            return;
        }
        tileType = tile;
    }

    /**
     * Same normalization as updateTile, but without the neighbour fallback. Edge (99) and empty
     * (-1) come back unchanged.
     */
    public int tileAt(int dx, int dy) {
        int tile = TileMap.tileValueAt((groundY + dy) / TileMap.tileHeight, (groundX + dx) / TileMap.tileWidth);
        if (isSlopeTile(tile)) {
            tile -= 20;
        } else if (isHazardTile(tile)) {
            tile -= 40;
        }
        return tile;
    }

    /**
     * Drops the feet straight down to the next row in this column whose normalized code matches
     * tileType, keeping the pixel offset within the tile.
     */
    public void adjustToTarget(int dx, int dy) {
        if (tileType == -1) {
            groundY = TileMap.bottomY + TileMap.tileHeight + bodyHeight;
            return;
        }
        int row = (groundY + dy) / TileMap.tileHeight;
        int col = (groundX + dx) / TileMap.tileWidth;
        // Example with tileHeight 16: groundY 96 and dy 0 give row 6. A match in row 8 adds 32,
        // giving 128. Because that lands exactly on a boundary, it is bumped to 129.
        for (int r = row + 1; r < TileMap.mapRows; r++) {
            int tile = TileMap.tileValueAt(r, col);
            if (isHazardTile(tile)) {
                tile -= 40;
            } else if (isSlopeTile(tile)) {
                tile -= 20;
            }
            if (tile == tileType) {
                groundY += (r - row) * TileMap.tileHeight;
                if (groundY % TileMap.tileHeight == 0) {
                    groundY++;
                }
                return;
            }
        }
        // No matching row below: the actor is placed past the map's bottom.
        groundY = TileMap.bottomY + TileMap.tileHeight + bodyHeight;
    }

    /**
     * Searches from two rows below the probe for the first non-empty raw code (edges included,
     * nothing normalized) and lowers groundY to one row above it. For example, probe row 5 with a
     * hit in row 8 adds two rows. On -1, groundY is left unchanged.
     */
    public int findTileBelow(int dx, int dy) {
        probeX = groundX + dx;
        probeY = groundY + dy;
        int row = probeY / TileMap.tileHeight;
        int col = probeX / TileMap.tileWidth;
        for (int r = row + 2; r < TileMap.mapRows; r++) {
            int tile = TileMap.tileValueAt(r, col);
            if (tile != -1) {
                groundY += (r - row) * TileMap.tileHeight - TileMap.tileHeight;
                return tile;
            }
        }
        return -1;
    }

    /**
     * Like adjustToTarget with an explicit code, but an edge also stops the search, and a -1
     * target goes straight below the map.
     */
    public void snapTo(int dx, int dy, int target) {
        if (target == -1) {
            groundY = TileMap.bottomY + TileMap.tileHeight + bodyHeight;
            return;
        }
        int row = (groundY + dy) / TileMap.tileHeight;
        int col = (groundX + dx) / TileMap.tileWidth;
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
            groundY += (r - row) * TileMap.tileHeight;
            // Landing on an edge trims groundY down to the top of its tile row instead of keeping
            // the pixel offset.
            if (tile == TILE_EDGE) {
                int remainder = groundY % TileMap.tileHeight;
                groundY -= remainder;
            }
            return;
        }
        groundY = TileMap.bottomY + TileMap.tileHeight + bodyHeight;
    }

    /**
     * Uses the raw code, so an edge (99) counts here, while isHazardTile excludes it.
     */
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

    /**
     * Same 20–39 range as isSlopeTile, but looked up by row and column.
     */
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
