/**
 *  主画布线程 - 在后台切换游戏状态
 */
final class StateLoader extends Thread {

    /** 游戏主画布实例 */
    private final MainCanvas canvas;

    /**
     * @param canvas 主画布实例
     */
    StateLoader(MainCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Progress reads 100 only after setState returns; the target is currentState as read when the
     * thread runs.
     */
    public void run() {
        MainCanvas.setLoadProgress(0);
        this.canvas.setState(MainCanvas.currentState);
        MainCanvas.setLoadProgress(100);
    }
}
