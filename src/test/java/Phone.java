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
    /**
     * Key codes handed to MainCanvas.keyPressed. Digits and '#' go as their characters, as with
     * '5' and '1' in the tests.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int POUND = '#';
    /** How long the emulator's other threads (a level's loader, the event thread) may take, in ms of real time. */
    static final long WAIT_MILLIS = 30000;

    /**
     * Kept so that Phone(Phone) can start the game again with the same saved records.
     */
    final MemoryRecordStoreManager records;
    /**
     * Set only by the context's platformRequest: the last URL asked for and how many requests
     * came.
     */
    String requestedUrl;
    int requests;
    final ClassLoader loader;
    final MIDlet midlet;
    final Canvas canvas;
    final Method paint;
    final Image screen;
    final Graphics graphics;

    /** A new phone with an empty record store. */
    Phone() throws Exception {
        this(new MemoryRecordStoreManager());
    }

    /** The game started again on the same phone: the record store is kept. */
    Phone(Phone before) throws Exception {
        this(before.records);
    }

    /**
     * The record store, parameters and device must all be in place before initMIDlet. Everything
     * after that needs the running MIDlet.
     */
    private Phone(MemoryRecordStoreManager records) throws Exception {
        this.records = records;
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            // Built with the context itself, so it sees the same display component, input method
            // and font manager.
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

            // Resources are looked up through the current MIDlet's class, so they come from the
            // MIDlet's class loader.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Nothing is opened: the request is only recorded, and false goes back to the game.
            public boolean platformRequest(String url) {
                requestedUrl = url;
                requests++;
                return false;
            }
        };
        Common common = new Common(context);
        // Set before initMIDlet, so the game reads the kept records when it starts.
        common.setRecordStoreManager(records);
        ArrayList<String> params = new ArrayList<String>();
        // The device is 240 by 320; screen and pixel below use the same size.
        params.add("--quiet");
        params.add("--resizableDevice");
        params.add("240");
        params.add("320");
        params.add("MainMidlet");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        screen = Image.createImage(240, 320);
        graphics = screen.getGraphics();
        midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        // The canvas is read from MainCanvas's static instance field, not from the Display.
        canvas = (Canvas) get("MainCanvas", "instance");
        // paint is found by name and one parameter. The random field is then given seed 7, so
        // fights go the same way on every run.
        paint = method(canvas.getClass(), "paint", 1);
        set("MainCanvas", "random", new java.util.Random(7));
        // the game's loop repaints whatever is shown: show it an empty screen
        Display display = Display.getDisplay(midlet);
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        // the emulator shows the game's screen and then the empty one on its own event thread: wait until both
        // are shown, or MainCanvas.showNotify and hideNotify would clear a key press or pause a fight later on
        final boolean[] shown = new boolean[1];
        // A one-element array lets the runnable set the flag, and it is also the lock waited on.
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (shown) {
                    shown[0] = true;
                    shown.notifyAll();
                }
            }
        });
        // wait(100) wakes regularly to recheck the flag and the real-time deadline.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        synchronized (shown) {
            while (!shown[0] && System.currentTimeMillis() < end) {
                shown.wait(100);
            }
        }
        if (!shown[0]) {
            throw new AssertionError("the emulator did not show the empty screen");
        }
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
        // The loop runs until currentState leaves 50. Setting timestamps[0] to 1 on every frame is
        // what moves the splash on without waiting in real time.
        while (num("MainCanvas", "currentState") == 50) {
            ((long[]) get(call("SplashScreen", "getInstance"), "timestamps"))[0] = 1;
            frame();
        }
        press(FIRE);
        frame();
    }

    /** From the main menu into the town, then to the stage select and into the given stage's story. */
    void enterStage(int stage) throws Exception {
        // Two presses of FIRE: into the town, then to the stage select.
        press(FIRE);
        press(FIRE);
        // DOWN is pressed until the menu index equals the stage.
        while (num("MainCanvas", "menuIndex") != stage) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu straight into a level of a stage (the stage is unlocked first), loaded and slid in. */
    void enterLevel(int stage, int level) throws Exception {
        set("BattleScene", "unlockedScenes", 6);
        // unlockedScenes is set before the menu is used, so the stage can be chosen. levelIndex is
        // written after the stage is chosen and before the story is skipped.
        enterStage(stage);
        set("BattleScene", "levelIndex", level);
        skipStoryAndLoad();
    }

    /** Story skipped: waits until the level has loaded and slid in. */
    void skipStoryAndLoad() throws Exception {
        // '#' skips the story. The battle must then reach state 1.
        press(POUND);
        frameUntilLoaded(battle(), "state", 1);
    }

    void frame() throws Exception {
        // One frame is one direct paint call on the test thread, drawn into the off-screen image.
        paint.invoke(canvas, graphics);
    }

    /** The colour of a pixel of the last frame, 0xRRGGBB. */
    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Frames until the field (of a class named by a string, or of an object) holds the value; fails after
     *  max frames. */
    void frameUntil(Object owner, String field, int value, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            // The value is checked before each frame. A field that already holds the value costs
            // no frame.
            if (value(owner, field) == value) {
                return;
            }
            frame();
        }
        throw new AssertionError(field + " did not become " + value + " but is " + value(owner, field));
    }

    /** Frames until the field holds the value across a load by a loader thread: while the loading screen shows
     *  and the thread works, each frame sleeps to give it real time. Fails after WAIT_MILLIS of real time, so a
     *  slow or just-started machine has as long as it needs. */
    void frameUntilLoaded(Object owner, String field, int value) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (value(owner, field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " did not become " + value + " but is " + value(owner, field));
            }
            frame();
            // The sleep happens only while the loading screen is up and loadProgress is below 100.
            // Frames after loading run at full speed.
            if (flag("MainCanvas", "loadingScreen") && num("MainCanvas", "loadProgress") < 100) {
                Thread.sleep(5);
            }
        }
    }

    private int value(Object owner, String field) throws Exception {
        Object v = owner instanceof String ? get((String) owner, field) : get(owner, field);
        // A Boolean counts as 1 or 0; any other value must be a Number.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    Object battle() throws Exception {
        return get("MainCanvas", "battleScene");
    }

    /** The enemies of the current zone that are still in play. */
    java.util.List<Object> foes() throws Exception {
        java.util.List<Object> foes = new ArrayList<Object>();
        // The teams array is indexed by TileMap.currentTeam, the zone in play. toArray gives a
        // snapshot, so frames that change the Vector leave the returned list alone.
        Object team = ((Object[]) get(battle(), "teams"))[num("TileMap", "currentTeam")];
        for (Object o : ((java.util.Vector) team).toArray()) {
            foes.add(o);
        }
        return foes;
    }

    /** Unflipped art faces right. */
    boolean facesRight(Object actor) throws Exception {
        // flipX true means the actor faces left.
        return !((Boolean) get(get(actor, "sprite"), "flipX")).booleanValue();
    }

    /** One frame of a simple player: walk up to the nearest enemy of the zone and hit it with 5. */
    void fightStep() throws Exception {
        Object hero = hero();
        Object target = null;
        int best = Integer.MAX_VALUE;
        for (Object foe : foes()) {
            // Distance is |dx| + |dy| on the ground. On a tie, the first foe found is kept.
            int d = Math.abs(num(foe, "groundX") - num(hero, "groundX")) + Math.abs(num(foe, "groundY") - num(hero, "groundY"));
            if (d < best) {
                best = d;
                target = foe;
            }
        }
        // With no foe, or outside battle state 1, the step is just a frame.
        if (target == null || num(battle(), "state") != 1) {
            frame();
            return;
        }
        int dx = num(target, "groundX") - num(hero, "groundX");
        int dy = num(target, "groundY") - num(hero, "groundY");
        boolean bike = target.getClass().getName().startsWith("Car");
        // Rows are lined up first, to within 5. Then the hero turns to face the foe, or closes in
        // if it is more than 34 away. Foes whose class name starts with "Car" are hit from any
        // distance once faced.
        if (Math.abs(dy) > 5) {
            hold(dy < 0 ? UP : DOWN, 1);
        } else if ((dx < 0) == facesRight(hero) || Math.abs(dx) > 34 && !bike) {
            hold(dx < 0 ? LEFT : RIGHT, 1);
        } else {
            press('5');
        }
    }

    /** Weakens the enemies of the current zone to one hit and fights until the zone is clear; fails after max
     *  frames. */
    void clearZone(int max) throws Exception {
        int zone = num("TileMap", "currentTeam");
        for (int i = 0; i < max; i++) {
            // Leaving the zone, leaving battle state 1 or having no foes all count as done.
            if (num("TileMap", "currentTeam") != zone || num(battle(), "state") != 1 || foes().isEmpty()) {
                return;
            }
            for (Object foe : foes()) {
                // Energy is lowered again on every frame, so each foe falls to one hit of '5'.
                if (num(foe, "energy") > 1) {
                    set(foe, "energy", 1);
                }
            }
            fightStep();
        }
        throw new AssertionError("zone " + zone + " not cleared");
    }

    Object hero() throws Exception {
        return get("MainCanvas", "hero");
    }

    /** One key press: down, one frame, up. */
    void press(int key) throws Exception {
        // The key is down for exactly one frame.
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
        // Classes are loaded and initialised through the MIDlet's loader, so static fields are
        // those the running game uses.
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

    boolean flag(Object target, String field) throws Exception {
        return ((Boolean) get(target, field)).booleanValue();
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
        // Superclasses are searched too. The most derived declaration of a name wins, and
        // setAccessible opens private members.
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
                // Only the name and the parameter count are matched. Boxed arguments are unboxed
                // by invoke.
                if (m.getName().equals(name) && m.getParameterTypes().length == arity) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
