/*
 * Runs a looping animation placed on the map with object type 88. TileMap.loadLevel creates it and
 * passes it to BattleScene.setCrusher. Animation data and images are statics loaded on first
 * construction. The data must be loaded first, because onLoad builds the images from it. Each
 * marker owns a sprite positioned in map pixels: update advances that sprite every tick, and paint
 * draws it relative to the camera.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  关卡机关 (BattleScene.crusher) - 循环播放的动画，kind 2 的机关在其判定框 (类型 0) 出现的帧压倒碰到的角色
 *  作为地图物件由 BattleScene 更新和绘制
 */
public class Marker extends MapObject {

    /** 地图文件中机关的物件类型 */
    public static final int TYPE_CODE = 88;

    /**
     * Loaded once by the first constructor call and reused by every later marker.
     */
    static ResourceLoader markerData;
    static Image[] markerImages;

    /**
     * Holds the same value as zone.
     */
    int team;
    /**
     * Comes from the tile field of the map record, which markers reuse as their kind.
     */
    int kind;
    AnimatedSprite sprite;

    public Marker(int zone, int kind, int x, int y) {
        // Tile index -1 keeps MapObject's tile drawing out of use; paint is overridden anyway.
        super(TYPE_CODE, zone, x, y, -1);
        this.team = zone;
        this.kind = kind;
        if (markerData == null) {
            markerData = ResourceLoader.load("/marker.ct");
        }
        // Must follow the markerData load, because loadImages reads the images named by that data.
        onLoad();
        sprite = new AnimatedSprite(markerData, markerImages);
        // Map coordinates; drawAt receives the camera origin to convert them to screen positions.
        sprite.setPosX(x);
        sprite.setPosY(y);
    }

    public void onLoad() {
        if (markerImages == null) {
            markerImages = ResourceLoader.loadImages(markerData, "/marker.pkg");
        }
    }

    public void update() {
        // Receives the global pause flag so the animation can hold its frame while paused.
        sprite.advanceFrame(MainCanvas.animationsPaused);
    }

    public void paint(Graphics g) {
        sprite.drawAt(g, TileMap.viewX, TileMap.viewY);
    }
}
