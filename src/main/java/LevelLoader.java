/**
 *  战斗场景加载线程 - 在后台加载战斗场景资源
 */
final class LevelLoader extends Thread {

    /** 创建此线程的战斗场景实例 */
    private final BattleScene scene;

    /**
     * 构造函数
     * @param scene 战斗场景实例
     */
    LevelLoader(BattleScene scene) {
        // Only the scene reference is kept; run() reaches the scene through BattleScene.instance.
        this.scene = scene;
    }

    /**
     * Progress is set to 0 before the load and to 100 after it, so the loading screen brackets the
     * whole load.
     */
    public void run() {
        // 加载前后更新进度
        MainCanvas.setLoadProgress(0);
        BattleScene.instance.loadLevel();
        MainCanvas.setLoadProgress(100);
    }
}
