import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts MainMidlet in a headless MicroEmulator, under the emulator's MIDlet class loader (so the game's
 * resource calls find its files), and drives MainCanvas frame by frame from the test thread: the game's own
 * loop paints a blank screen instead. Game state is read and written by reflection through that class loader.
 */
public class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int POUND = '#';

    final MemoryRecordStoreManager records;
    String requestedUrl;
    final ClassLoader loader;
    final MIDlet midlet;
    final Canvas canvas;
    final Method paint;
    final Graphics graphics;

    /** A new phone with an empty record store. */
    Phone() throws Exception {
        this(new MemoryRecordStoreManager());
    }

    /** The game started again on the same phone: the record store is kept. */
    Phone(Phone before) throws Exception {
        this(before.records);
    }

    private Phone(MemoryRecordStoreManager records) throws Exception {
        this.records = records;
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(records);
        ArrayList<String> params = new ArrayList<String>();
        params.add("--quiet");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        params.add("MainMidlet");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        graphics = Image.createImage(240, 320).getGraphics();
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        canvas = (Canvas) get("MainCanvas", "instance");
        paint = method(canvas.getClass(), "paint", 1);
        // the game's loop repaints whatever is shown: show it an empty screen
        Display.getDisplay(midlet).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
    }

    /** Started, sound answered, splash and cover passed: the main menu. */
    static Phone atMainMenu() throws Exception {
        Phone phone = new Phone();
        phone.passStart(RIGHT_SOFT);
        return phone;
    }

    /** Answers the sound prompt with the given soft key and goes through splash and cover to the main menu. */
    void passStart(int soundKey) throws Exception {
        frames(25);
        press(soundKey);
        while (num("MainCanvas", "currentState") == 50) {
            ((long[]) get(call("SplashScreen", "getInstance"), "timestamps"))[0] = 0;
            frame();
        }
        press(FIRE);
        frame();
    }

    /** From the main menu into the town, then to the stage select and into the first stage's story. */
    void enterStage(int stage) throws Exception {
        press(FIRE);
        press(FIRE);
        for (int i = 0; i < stage; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Story skipped: waits until the level has loaded and slid in. */
    void skipStoryAndLoad() throws Exception {
        press(POUND);
        frameUntil("BattleScene", "state", 1, 2000);
    }

    void frame() throws Exception {
        paint.invoke(canvas, graphics);
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Frames until the static field holds the value; fails after max frames. Frames are slept between
     *  while a loader thread works. */
    void frameUntil(String cls, String field, int value, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (num(cls, field) == value) {
                return;
            }
            frame();
            if (i % 10 == 0) {
                Thread.sleep(5);
            }
        }
        throw new AssertionError(cls + "." + field + " did not become " + value + " but is " + num(cls, field));
    }

    /** One key press: down, one frame, up. */
    void press(int key) throws Exception {
        invoke(canvas, "keyPressed", key);
        frame();
        invoke(canvas, "keyReleased", key);
    }

    /** A key held down for n frames. */
    void hold(int key, int n) throws Exception {
        invoke(canvas, "keyPressed", key);
        frames(n);
        invoke(canvas, "keyReleased", key);
    }

    Class<?> type(String cls) throws Exception {
        return Class.forName(cls, true, loader);
    }

    Object get(String cls, String field) throws Exception {
        return field(type(cls), field).get(null);
    }

    Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    int num(String cls, String field) throws Exception {
        return ((Number) get(cls, field)).intValue();
    }

    int num(Object target, String field) throws Exception {
        return ((Number) get(target, field)).intValue();
    }

    boolean flag(String cls, String field) throws Exception {
        return ((Boolean) get(cls, field)).booleanValue();
    }

    void set(String cls, String field, Object value) throws Exception {
        field(type(cls), field).set(null, value);
    }

    void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    Object call(String cls, String method, Object... args) throws Exception {
        return method(type(cls), method, args.length).invoke(null, args);
    }

    Object invoke(Object target, String method, Object... args) throws Exception {
        return method(target.getClass(), method, args.length).invoke(target, args);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Method method(Class<?> c, String name, int arity) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == arity) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
