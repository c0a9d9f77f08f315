/*
 * Loads a level file into static grid arrays, then tracks the camera and the current zone. Other
 * classes query ground codes and attributes through static lookups that answer -1 or 0 outside the
 * map. loadLevel reads the stream in a fixed order: the grid, the zones, the hero position, the
 * enemies, and the map objects with their queued enemies, which it hands to BattleScene. The tile
 * image is loaded last. Zones are entered in index order through advanceZone. Entering a zone sets
 * the bounds that setViewPosition clamps to and that fightEnabled and the arrow depend on. The
 * instance fields player and gameEngine must be set before loadLevel runs.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *  关卡地图 - 图块网格、地面编码、区域（队伍）、镜头
 *  地面编码：-1 无地面（跌落），0..19 地面层，20+n / 40+n 斜边，99 台阶边缘
 *  属性：70 / 92 梯子
 */
public class TileMap {

    /** 图块尺寸（像素，方形） */
    static int tileWidth;
    /**
     * Loaded from the level file together with tileWidth.
     */
    static int tileHeight;
    /** 网格尺寸（图块数） */
    static int mapCols;
    static int mapRows;
    /** 地图底边（像素） */
    static int bottomY;
    /** 镜头左上角（地图像素） */
    static int viewX;
    /**
     * Written only by setViewPosition, which keeps it inside the current zone and the map.
     */
    static int viewY;
    /** 可见区域，其下 40 像素为状态栏 */
    static final int cameraWidth = MainCanvas.SCREEN_WIDTH;
    /**
     * A fixed height, so drawLayers clips tiles away from the status bar below it.
     */
    static final int cameraHeight = 280;
    /** 当前区域序号 */
    static int currentTeam;
    /** 当前区域：左、上、右、下（像素） */
    static int zoneLeft;
    static int zoneTop;
    static int zoneRight;
    static int zoneBottom;
    /** 当前区域不显示手下 */
    static boolean allyHidden;
    /** 区域内的敌人开始选择目标 */
    static boolean fightEnabled;
    /** 本关的机关已布置 */
    static boolean crusherPlaced;
    /** 分支出口打开时下一关的序号 */
    static int branchLevelIndex = -1;

    /**
     * Row-major grids of mapCols*mapRows cells; a cell's index is row*mapCols+col.
     */
    static byte[] groundCodes;
    static byte[] attributes;
    static short[][] layers;
    /**
     * One entry per zone: x, y, width, height in map pixels.
     */
    static int[][] zones;
    static byte[] zoneFlags;

    /**
     * Used by loadLevel and advanceZone but never assigned in this class, so the caller must set
     * it first.
     */
    Hero player;
    BattleScene gameEngine;
    /** 每个区域主角的初始朝向（2 左，3 右） */
    byte[] zoneFacing;
    /** 进入新区域后手下在主角身边重新集合 */
    boolean regroupPending;
    Image tiles;
    /**
     * Set by activateCurrentRegion and cleared as soon as setViewPosition actually moves the view.
     */
    boolean arrowShown;

    /** 地面编码，行在前；地图外为 -1 */
    static int tileValueAt(int row, int col) {
        // The null check covers calls made before any level is loaded. For example, with mapCols
        // 40, row 2 col 5 reads index 85.
        if (groundCodes == null || row < 0 || col < 0 || row >= mapRows || col >= mapCols) {
            return -1;
        }
        return groundCodes[row * mapCols + col];
    }

    /** 属性编码；地图外为 0 */
    static int getAltTileValue(int row, int col) {
        if (attributes == null || row < 0 || col < 0 || row >= mapRows || col >= mapCols) {
            return 0;
        }
        return attributes[row * mapCols + col];
    }

    /**
     * 读取关卡：网格、区域、主角、敌人、地图物件、机关，最后是图块集
     * .map 格式：UTF "MAP0"；short 列数, 行数；ubyte 图块宽, 高；ubyte 图层数，每层 short[行*列] 图块序号 (-1 空)；
     * byte[行*列] 地面编码；byte[行*列] 属性；ubyte 区域数，每个 short x, y, w, h，byte 主角朝向，byte 标志 (bit0 不显示手下)；
     * short 主角 x, y；byte 分支关卡序号 (-1 无)；ubyte 敌人数，每个 byte 类型 (0-7)，short x, y，byte 出场方式，bool 精英；
     * ubyte 物件数，每个 ubyte 类型 (77 限时特殊，88 机关)，short x, y，byte 前景，bool 分支出口，short 图块 (机关为其种类)，
     * ubyte 等待的敌人数及其记录
     */
    public void loadLevel(String map, String tileset) {
        try {
            // Class.getResourceAsStream resolves a relative name against String's package, so map
            // should be an absolute "/..." path.
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(map));
            // The header string is read and discarded without being checked.
            in.readUTF();
            int cols = in.readShort();
            int rows = in.readShort();
            int tileW = in.readUnsignedByte();
            int tileH = in.readUnsignedByte();
            // The layer count is read inline as the first array dimension; each layer holds a
            // short per cell, with negative values meaning empty.
            short[][] newLayers = new short[in.readUnsignedByte()][cols * rows];
            for (int i = 0; i < newLayers.length; i++) {
                for (int j = 0; j < cols * rows; j++) {
                    newLayers[i][j] = in.readShort();
                }
            }
            byte[] codes = new byte[cols * rows];
            in.readFully(codes);
            byte[] attrs = new byte[cols * rows];
            in.readFully(attrs);
            // The statics are replaced only after the whole grid has been read, so a read failure
            // before this point leaves the previous level's grid in place.
            tileWidth = tileW;
            tileHeight = tileH;
            mapCols = cols;
            mapRows = rows;
            bottomY = rows * tileH;
            groundCodes = codes;
            attributes = attrs;
            layers = newLayers;

            int zoneCount = in.readUnsignedByte();
            zones = new int[zoneCount][4];
            zoneFlags = new byte[zoneCount];
            zoneFacing = new byte[zoneCount];
            for (int i = 0; i < zoneCount; i++) {
                for (int j = 0; j < 4; j++) {
                    zones[i][j] = in.readShort();
                }
                zoneFacing[i] = in.readByte();
                zoneFlags[i] = in.readByte();
            }
            // Teams must exist before the first addToTeam call below.
            gameEngine.initTeams(zoneCount);

            // setPosition has to run first, because findZone reads the hero's groundX and groundY,
            // and it needs zones to be filled.
            player.setPosition(in.readShort(), in.readShort());
            enterZone(findZone(player.groundX, player.groundY));
            // A fresh level starts with no pending regroup and no arrow.
            regroupPending = false;
            arrowShown = false;
            // Read as a signed byte, so -1 survives as "no branch level".
            branchLevelIndex = in.readByte();

            int enemyCount = in.readUnsignedByte();
            for (int i = 0; i < enemyCount; i++) {
                gameEngine.addToTeam(readEnemy(in));
            }

            // Reset per level so that a map without a type-88 object reports false.
            crusherPlaced = false;
            int objectCount = in.readUnsignedByte();
            for (int i = 0; i < objectCount; i++) {
                int typeCode = in.readUnsignedByte();
                int x = in.readShort();
                int y = in.readShort();
                // Only the value 1 puts the object in front; any other value puts it in the back
                // list.
                int frontFlag = in.readByte();
                boolean branchExit = in.readBoolean();
                int tileOrKind = in.readShort();
                MapObject obj;
                // For a marker, tileOrKind is its kind; MapObject receives it as a tile index
                // instead.
                if (typeCode == Marker.TYPE_CODE) {
                    obj = new Marker(findZone(x, y), tileOrKind, x, y);
                    gameEngine.setCrusher((Marker) obj);
                    crusherPlaced = true;
                } else {
                    obj = new MapObject(typeCode, findZone(x, y), x, y, tileOrKind);
                }
                // The held enemies use the same record layout as readEnemy and wait in the
                // object's queue until releaseNextActor.
                int heldCount = in.readUnsignedByte();
                for (int j = 0; j < heldCount; j++) {
                    obj.actors.addElement(readEnemy(in));
                }
                // Every object joins mapObjects and exactly one of the front or back lists, plus
                // branchExits when flagged.
                gameEngine.addMapObject(obj);
                if (frontFlag == 1) {
                    gameEngine.addFrontObject(obj);
                } else {
                    gameEngine.addBackObject(obj);
                }
                if (branchExit) {
                    gameEngine.addBranchExit(obj);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        tiles = MainCanvas.loadImage(tileset);
    }

    /**
     * Every field of the record is read before the switch, so the stream stays aligned whatever
     * the type. Types 0 to 5 use the entry mode; 6 and every other value, including negatives,
     * ignore it. Any type other than 0 to 6 becomes CargirlActor.
     */
    private Entity readEnemy(DataInputStream in) throws java.io.IOException {
        int type = in.readByte();
        int x = in.readShort();
        int y = in.readShort();
        int entryMode = in.readByte();
        boolean elite = in.readBoolean();
        switch (type) {
            case 0:
                return new Creature(x, y, entryMode, false, elite);
            case 1:
                return new GirlSprite(x, y, entryMode, false, elite);
            case 2:
                return new Girl(x, y, entryMode, false, elite);
            case 3:
                return new Chaser(x, y, entryMode, false, elite);
            case 4:
                return new Cat(x, y, entryMode, false, elite);
            case 5:
                return new Enemy(x, y, entryMode, false, elite);
            case 6:
                return new CarGirl(x, y, elite);
            default:
                return new CargirlActor(x, y, elite);
        }
    }

    /** 包含该点的第一个区域 */
    static int findZone(int x, int y) {
        // Bounds are half-open and zones are checked in file order, so an overlap goes to the
        // lower index. For a zone at x 0 with width 480, x 479 is inside and x 480 is not. A point
        // outside every zone falls back to zone 0.
        for (int i = 0; i < zones.length; i++) {
            if (x >= zones[i][0] && y >= zones[i][1] && x < zones[i][0] + zones[i][2] && y < zones[i][1] + zones[i][3]) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Entering a zone clears fightEnabled, so enemies wait until onResume runs again once the
     * camera settles.
     */
    private void enterZone(int zone) {
        currentTeam = zone;
        zoneLeft = zones[zone][0];
        zoneTop = zones[zone][1];
        zoneRight = zones[zone][0] + zones[zone][2];
        zoneBottom = zones[zone][1] + zones[zone][3];
        // Bit 0 of the zone flags hides the allies.
        allyHidden = (zoneFlags[zone] & 1) != 0;
        fightEnabled = false;
    }

    public void releaseImages() {
        tiles = null;
    }

    /** 登记实体：返回其所在区域，并以该区域为活动范围；未载入地图时不做任何事 */
    public int register(Entity e) {
        // Before any level has loaded, the entity's bounds are left untouched and 0 is returned.
        if (zones == null) {
            return 0;
        }
        int zone = findZone(e.groundX, e.groundY);
        e.minX = zones[zone][0];
        e.minY = zones[zone][1];
        // Subtracting the ground width and 1 keeps the entity's right edge inside the zone. For a
        // zone ending at 960 and a 24-wide entity, maxX is 935, which is the value the tests
        // expect.
        e.maxX = zones[zone][0] + zones[zone][2] - e.groundWidth - 1;
        e.maxY = zones[zone][1] + zones[zone][3] - 1;
        return zone;
    }

    /** 进入下一个区域并开始镜头平移；没有下一个区域时返回 false */
    public boolean advanceZone() {
        // On the last zone nothing changes, and the caller gets false.
        if (currentTeam + 1 >= zones.length) {
            return false;
        }
        enterZone(currentTeam + 1);
        player.zoneIndex = currentTeam;
        // The hero's zone index must be updated before setBounds recomputes its limits;
        // regroupPending then lets the helpers gather around it.
        player.setBounds();
        regroupPending = true;
        gameEngine.clampCamera(zoneLeft, zoneTop, zoneRight - zoneLeft, zoneBottom - zoneTop);
        return true;
    }

    /** 显示“前进”箭头 */
    public void activateCurrentRegion() {
        // The arrow appears only if the camera is standing still at the moment of the call.
        arrowShown = !gameEngine.cameraMoving;
    }

    /** 镜头静止时每帧调用 */
    public void onResume() {
        fightEnabled = true;
    }

    /** 设置镜头，限制在地图和当前区域内；镜头移动后不再显示箭头 */
    public void setViewPosition(int x, int y) {
        int oldX = viewX;
        int oldY = viewY;
        // The usable right and bottom edges are the smaller of the zone edge and the map edge.
        int right = zoneRight < mapCols * tileWidth ? zoneRight : mapCols * tileWidth;
        int bottom = zoneBottom < mapRows * tileHeight ? zoneBottom : mapRows * tileHeight;
        // For a camera width W, viewX ends in [zoneLeft, right-W]. The lower clamp runs second, so
        // a zone narrower than the camera pins viewX to zoneLeft.
        viewX = x > right - cameraWidth ? right - cameraWidth : x;
        viewX = viewX < zoneLeft ? zoneLeft : viewX;
        viewY = y > bottom - cameraHeight ? bottom - cameraHeight : y;
        viewY = viewY < zoneTop ? zoneTop : viewY;
        // Once false, the arrow stays hidden until activateCurrentRegion sets it again.
        arrowShown = arrowShown && viewX == oldX && viewY == oldY;
    }

    public void scrollBy(int dx, int dy) {
        setViewPosition(viewX + dx, viewY + dy);
    }

    /** 绘制可见的图块 */
    public void drawLayers(Graphics g) {
        if (layers == null || tiles == null) {
            return;
        }
        // The last column is inclusive, which adds one extra column for the part-visible edge.
        // With 24-pixel tiles, viewX 100 and width 240, columns 4 to 14 are drawn. The loops also
        // stop at the map edge.
        int perRow = tiles.getWidth() / tileWidth;
        int firstCol = viewX / tileWidth;
        int lastCol = (viewX + cameraWidth) / tileWidth;
        int firstRow = viewY / tileHeight;
        int lastRow = (viewY + cameraHeight) / tileHeight;
        // The clip keeps tiles out of the status bar below cameraHeight; resetClip afterwards
        // restores it for later drawing.
        g.setClip(0, 0, cameraWidth, cameraHeight);
        for (int i = 0; i < layers.length; i++) {
            for (int r = firstRow; r <= lastRow && r < mapRows; r++) {
                for (int c = firstCol; c <= lastCol && c < mapCols; c++) {
                    int cell = layers[i][r * mapCols + c];
                    if (cell >= 0) {
                        // The anchor 20 equals Graphics.TOP | Graphics.LEFT; source cells use the
                        // same perRow arithmetic as MapObject.paint.
                        ImageLoader.drawRegionNoTransform(g, tiles, cell % perRow * tileWidth, cell / perRow * tileHeight,
                                tileWidth, tileHeight, c * tileWidth - viewX, r * tileHeight - viewY, 20);
                    }
                }
            }
        }
        MainCanvas.resetClip(g);
    }

    /** 区域清空后的前进箭头 */
    public void drawArrow(Graphics g) {
        // The arrow is drawn only while blinkPhase is 5 or less, which makes it blink.
        if (!arrowShown || MainCanvas.blinkPhase > 5) {
            return;
        }
        // Yellow 0xFFFF00; the triangle points right, with its tip at x 230 and its base at x 210.
        g.setColor(16776960);
        g.fillTriangle(230, 140, 210, 125, 210, 155);
    }

    /** 障碍判定：地图没有障碍层 */
    public boolean checkSideCollision(Actor actor) {
        // Always false, so these checks never block an actor.
        return false;
    }

    public boolean checkSideCollisionDown(Actor actor) {
        return false;
    }

    public boolean isBlockedByWall(Actor actor) {
        return false;
    }
}
