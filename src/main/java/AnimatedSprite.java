import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {

    public static final int ZERO = 0;
    public ResourceLoader data;
    public Image[] images;
    public int sequence;      // current animation sequence index
    public int frameIndex;           // current frame index within sequence
    public int posX;              // world X position
    public int posY;              // world Y position
    public int tick;            // ticks spent on current frame (counts up to its duration)
    public boolean ended;         // true when the last forward step wrapped around
    public boolean flipX;     // horizontal flip flag
    public boolean flipY;     // vertical flip flag
    public void onTouch(int i, int i2) {
    }

    public void onTouchFlag(int i, int i2, boolean v) {
    }

    public AnimatedSprite(String dataPath, String firstImagePath) {
        this.data = ResourceLoader.load(dataPath);
        this.images = ResourceLoader.loadImages(this.data, firstImagePath);
    }

    public AnimatedSprite(ResourceLoader data, Image[] images) {
        this.data = data;
        this.images = images;
    }

    /**
     * Draws the current frame first, then steps, so the step shows on the next call.
     */
    public void draw(Graphics g, int x, int y, int transform, boolean isPaused) {
        // Draws the current frame at (x, y), then steps forward unless paused
        ResourceLoader.drawFrame(g, this.images, this.data, getImageIndex(), x, y, transform);
        if (!isPaused) {
            this.ended = stepForward();
        }
    }

    public void drawAt(Graphics g, int x, int y) {
        // Draws at (posX, posY) relative to the given view origin, using the flip flags
        ResourceLoader.drawFrame(g, this.images, this.data, getImageIndex(), this.posX - x, this.posY - y, this.flipX, this.flipY);
    }

    public void advanceFrame(boolean isPaused) {
        // Advance one tick forward if not paused
        if (!isPaused) {
            this.ended = stepForward();
        }
    }

    public void retreatFrame(boolean isPaused) {
        // Advance one tick in reverse if not paused
        if (!isPaused) {
            stepBackward();
        }
    }

    public boolean isEnded() {
        return this.ended;
    }

    /**
     * True on the final frame of the sequence, before any wrap.
     */
    public boolean isLastFrame() {
        // Reached last frame of sequence?
        return this.frameIndex >= this.data.frames[this.sequence].length - 1;
    }

    public int getImageIndex() {
        // Raw image index for current frame
        return this.data.frames[this.sequence][this.frameIndex];
    }

    public int getHitBoxCount(int type) {
        // Number of hitboxes of given type on current frame
        return ResourceLoader.countHitBoxes(this.data, this.sequence, this.frameIndex, type);
    }

    public void loadHitBoxes(int type, int boxIndex, int[] out) {
        // Load hitbox coordinates into the given array
        ResourceLoader.fillHitBoxes(this.data, this.sequence, this.frameIndex, type, boxIndex, this.posX, this.posY, this.flipX, this.flipY, out);
    }



    /**
     * Center of the last overlap stored by computeOverlap; >> 1 halves the size (width 5 adds 2).
     */
    public int getCenterX()     { return this.overlapX + (this.overlapWidth >> 1); }
    public int getCenterY()     { return this.overlapY + (this.overlapHeight >> 1); }

    // Stores the intersection of the two rectangles in overlapX/Y/Width/Height
    public void computeOverlap(int x, int y, int w, int h,
                               int tx, int ty, int tw, int th) {
        int startsAfterX = x > tx ? 1 : 0;
        int overhangX = startsAfterX != 0 ? x + w - (tx + tw) : tx + tw - (x + w);
        if (overhangX < 0) overhangX = 0;
        int laterW = startsAfterX != 0 ? w : tw;
        this.overlapX = startsAfterX != 0 ? x : tx;
        this.overlapWidth = laterW - overhangX;

        int startsAfterY = y > ty ? 1 : 0;
        int overhangY = startsAfterY != 0 ? y + h - (ty + th) : ty + th - (y + h);
        if (overhangY < 0) overhangY = 0;
        int laterH = startsAfterY != 0 ? h : th;
        this.overlapY = startsAfterY != 0 ? y : ty;
        this.overlapHeight = laterH - overhangY;
    }

    int hitBoxCount;
    int[] hitBox = new int[4];
    int overlapX;
    int overlapY;
    int overlapWidth;
    int overlapHeight;

    public void loadHitBox(int boxType, int boxIndex) {
        // Load hitbox coordinates into the internal buffer
        ResourceLoader.fillHitBoxes(this.data, this.sequence, this.frameIndex, boxType, boxIndex, this.posX, this.posY, this.flipX, this.flipY, hitBox);

    }
    /**
     * Stops at the first box of this type that overlaps, and only then refreshes the overlap
     * fields. On false, the overlap fields keep the values from an earlier hit.
     */
    public boolean collides(int boxType, int x, int y, int w, int h) {

        this.hitBoxCount = getHitBoxCount(boxType);
        if (this.hitBoxCount == 0) {
            return false;
        }

        for (int i = 0; i < this.hitBoxCount; i++) {
            loadHitBox(boxType, i);  /* fills this.hitBox[] */
            if (MainCanvas.rectsOverlap(x, y, w, h,
                    hitBox[0], hitBox[1], hitBox[2], hitBox[3])) {
                computeOverlap(x, y, w, h,
                        hitBox[0], hitBox[1], hitBox[2], hitBox[3]);
                return true;
            }
        }
        return false;
    }

    /**
     * Each call adds one tick, and the frame changes only once tick exceeds its duration, so a
     * frame stays for duration + 1 calls (duration 2 gives 3 calls). Returns true only on the call
     * that wraps from the last frame back to frame 0.
     */
    private boolean stepForward() {
        // increment tick → advance to next frame, wrap around, return whether it wrapped
        this.tick++;
        boolean wrapped = false;
        if (this.tick > this.data.durations[this.sequence][this.frameIndex]) {
            this.frameIndex++;
            this.tick = 0;
            if (this.frameIndex >= this.data.frames[this.sequence].length) {
                this.frameIndex = 0;
                wrapped = true;
            }
        }
        return wrapped;
    }

    /**
     * Mirrors stepForward, using the duration of the frame being left, but never sets ended.
     * Wrapping below frame 0 jumps to the last frame of the sequence.
     */
    private void stepBackward() {
        // increment tick → go to previous frame, wrap to end
        this.tick++;
        if (this.tick > this.data.durations[this.sequence][this.frameIndex]) {
            this.frameIndex--;
            this.tick = 0;
            if (this.frameIndex < 0) {
                this.frameIndex = this.data.frames[this.sequence].length - 1;
            }
        }
    }
    public void setTiming(int timing) {
        ResourceLoader.setTiming(this.data, timing);
    }
    public void prepareSequence(int sequence) {
        ResourceLoader.prepareSequence(this.data, sequence);
    }

    public void setFrameData(int frame, int value) {
        ResourceLoader.writeFrameData(this.data, frame, value);
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getPosX() {
        return this.posX;
    }

    public int getPosY() {
        return this.posY;
    }

    public void toggleFlipX() {
        flipX = !flipX;
    }

    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    public void setFlipY(boolean flipY) {
        this.flipY = flipY;
    }

    public boolean isFlipX() {
        return this.flipX;
    }

    public boolean isFlipY() {
        return this.flipY;
    }

    /**
     * Frame and tick go back to 0 because the old frame index may not exist in the new sequence.
     */
    public void setSequence(int sequence) {
        this.frameIndex = ZERO;
        this.sequence = sequence;
        this.tick = ZERO;
        this.ended = false;
    }
}
