/*
 * MIDlet entry point: the constructor stores itself in a static field and builds the canvas,
 * startApp makes that canvas current, and quitApp goes through destroyApp to notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 *  主MIDlet类 - J2ME应用程序入口
 */
public class MainMidlet extends MIDlet {

    /** 主画布 */
    private MainCanvas displayScreen;
    /** 单例实例 */
    static MainMidlet instance;

    /** 构造函数，初始化应用程序 */
    public MainMidlet() {
        // quitApp dereferences this field, so it must be set before quitApp runs.
        instance = this;
        displayScreen = new MainCanvas();
    }

    /** 启动应用程序，显示Canvas画面 */
    protected void startApp() {
        Display.getDisplay(this).setCurrent(displayScreen);
    }

    /** 暂停应用程序 */
    protected void pauseApp() {}

    /** 销毁应用程序 */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /** 退出应用程序 */
    public static void quitApp() {
        instance.destroyApp(true);
    }
}
