/*
 * Plays a one-shot hit effect: setAnimation picks the sequence and position, then each paint draws
 * it relative to the tile map view and advances it. Once the last frame is drawn, the effect goes
 * inactive. Every instance shares one data set and image array, loaded on first construction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HitTestSprite {
    AnimatedSprite sprite;
    /**
     * -1 marks the effect inactive, so paint draws nothing until setAnimation runs.
     */
    int sequence = -1;
    int startX;
    int startY;

    static ResourceLoader sharedData;
    static Image[] sharedImages;

    public void setAnimation(int animType, int posX, int posY) {
        this.sequence = animType;
        this.sprite.setSequence(this.sequence);
        this.sprite.setPosX(posX);
        this.sprite.setPosY(posY);
    }

    public HitTestSprite() {
        if (sharedData == null) {
            sharedData = ResourceLoader.load("/hitTX.ct");
        }
        if (sharedImages == null) {
            sharedImages = ResourceLoader.loadImages(sharedData, "/hitTX.pkg");
        }
        if (sprite == null) {
            sprite = new AnimatedSprite(sharedData, sharedImages);
        }
    }

    public void paint(Graphics g) {
        // Plays the effect once, then deactivates it
        if (this.sequence == -1) {
            return;
        }
        this.sprite.drawAt(g, TileMap.viewX, TileMap.viewY);
        // The check follows drawing, so the last frame shows for one paint only, whatever its
        // duration.
        if (this.sprite.isLastFrame()) {
            this.sequence = -1;
        } else {
            this.sprite.advanceFrame(MainCanvas.animationsPaused);
        }
    }

}
