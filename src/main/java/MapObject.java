/*
 * Represents a placed level object. It can be drawn as one cell of the level's tile image, it
 * holds a queue of entities waiting to join the battle, and when its type is 77 it starts the
 * battle countdown once. TileMap.loadLevel builds each object, fills its actors queue and hands it
 * to BattleScene. releaseNextActor then moves the head of the queue into a team. Once the queue is
 * empty, calling releaseNextActor on an object registered as a branch exit sets the battle state
 * to 2. The tile image is a static shared by every instance: onLoad sets it from
 * MainCanvas.tileMap.tiles and releaseImages clears it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  地图物件 - 关卡中放置的布景、刷怪点、限时特殊物件 (类型 77) 与分支出口
 *  图片取自关卡的图块集
 */
public class MapObject {

    /** 限时特殊物件 */
    public static final int TYPE_SPECIAL = 77;

    /**
     * Shared by every MapObject and null until onLoad runs; paint draws nothing while it is null.
     */
    static Image image;

    /** 所在区域 */
    int zone;
    /**
     * 77 marks the timed special; Marker passes its own code 88 here.
     */
    int typeCode;
    int positionX;
    /** 纵深：与角色按脚底 y 交错绘制 */
    int positionY;
    /** 图块集中的格子，-1 不绘制 */
    int tileIndex;
    /** 等待出场的实体 */
    Vector actors = new Vector();
    /**
     * Guards update so the countdown is reset and started only once per object, not every frame.
     */
    boolean countdownStarted;
    /**
     * Read from MainCanvas.battleScene when the object is constructed, so it refers to whatever
     * scene existed at that moment.
     */
    BattleScene game = MainCanvas.battleScene;

    public MapObject(int typeCode, int zone, int x, int y, int tileIndex) {
        this.typeCode = typeCode;
        this.zone = zone;
        this.positionX = x;
        this.positionY = y;
        this.tileIndex = tileIndex;
    }

    public static void releaseImages() {
        image = null;
    }

    /** 放出下一个等待的实体；分支出口放完后结束本关 */
    public void releaseNextActor() {
        // An empty queue ends the level only for an object found in branchExits; any other object
        // just returns, so extra calls are harmless.
        if (actors.isEmpty()) {
            if (game.branchExits.contains(this)) {
                game.setState((byte) 2);
            }
            return;
        }
        // The head is taken first, so actors leave in the order loadLevel appended them from the
        // map file.
        Entity e = (Entity) actors.elementAt(0);
        actors.removeElementAt(0);
        // The mark is set before addToTeam, so the entity already carries it when it enters its
        // team.
        e.fromSpecial = typeCode == TYPE_SPECIAL;
        game.addToTeam(e);
        e.reset();
    }

    public void onLoad() {
        // Only the first call copies the tile image; later levels keep that image until
        // releaseImages sets it back to null.
        if (image == null) {
            image = MainCanvas.tileMap.tiles;
        }
    }

    /** 限时特殊物件在其区域开始时启动倒计时 */
    public void update() {
        if (typeCode == TYPE_SPECIAL && !countdownStarted) {
            countdownStarted = true;
            game.resetCountdown();
            game.startCountdown();
        }
    }

    public void paint(Graphics g) {
        if (tileIndex < 0 || image == null) {
            return;
        }
        // perRow is the number of tiles per image row. With 24-pixel tiles in a 240-wide image,
        // perRow is 10, and tile 23 comes from source x 3*24=72, y 2*24=48. The anchor 33 equals
        // Graphics.HCENTER | Graphics.BOTTOM.
        int perRow = image.getWidth() / TileMap.tileWidth;
        ImageLoader.drawRegionNoTransform(g, image, tileIndex % perRow * TileMap.tileWidth, tileIndex / perRow * TileMap.tileHeight,
                TileMap.tileWidth, TileMap.tileHeight, positionX - TileMap.viewX, positionY - TileMap.viewY, 33);
    }

    /** 特殊组的敌人在倒计时内被打倒 */
    public void removeActor(Entity e) {
        // Removes the first match from the waiting queue; if the entity is not queued, nothing
        // changes.
        actors.removeElement(e);
    }
}
