import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

// Test helper: runs GameMidlet in MicroEmulator without a window, pauses its game loop and
// steps frames, sends keys and paints on the calling thread.
public class Phone {

	/**
	 * In-memory record stores. Passing them to a new Phone (as restart does) keeps saves across
	 * games.
	 */
	public final MemoryRecordStoreManager rms;
	public final GameMidlet midlet;
	public final ScreenRouter router;
	private final Image frame;
	private final Thread loop;
	private BookScreen book;

	public Phone() throws Exception {
		this(new MemoryRecordStoreManager());
	}

	// Starts a fresh GameMidlet on the given record stores (pass an earlier Phone's rms).
	public Phone(MemoryRecordStoreManager rms) throws Exception {
		this.rms = rms;
		EmulatorContext ctx = new EmulatorContext() {
			final DisplayComponent dc = new NoUiDisplayComponent();
			final InputMethod im = new J2SEInputMethod();
			final DeviceDisplay dd = new J2SEDeviceDisplay(this);
			final FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// On notifyDestroyed Common would start its Launcher MIDlet; a phone just ends the game.
		Common common = new Common(ctx) {
			protected void startLauncher(MIDletContext context) {
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(ctx);
		common.setDevice(device);
		common.setRecordStoreManager(rms);
		// Reset to false, since the static survives from an earlier Phone in the same JVM.
		field(GameMidlet.class, "started").setBoolean(null, false);
		// Threads alive before startApp are excluded, so find only returns the loop this midlet
		// starts.
		Set old = new HashSet(Thread.getAllStackTraces().keySet());
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new GameMidlet();
		MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
		access.startApp();
		// showNotify (event thread) sets the offsets and would undo an earlier pause.
		ScreenRouter r = null;
		Thread t = null;
		Field offsetY = field(GameScreen.class, "offsetY");
		// Waits for the router to be current, the loop thread to run and offsetY to be set
		// (showNotify done). Pausing before then would be undone.
		for (int i = 0; r == null || t == null || offsetY.getInt(r) == 0; i++) {
			waited(i);
			r = (ScreenRouter) access.getDisplayAccess().getCurrent();
			t = find(old, false);
		}
		router = r;
		// From here on, frames advance only through step.
		field(GameScreen.class, "paused").setBoolean(router, true);
		loop = t;
		// Once the loop sleeps after the write, no tick is under way and none will start.
		for (int i = 0; find(old, true) != t; i++) {
			waited(i);
		}
		// Let the event thread finish the paints queued before the pause.
		for (int i = 0; i < 2; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			done.await(60, TimeUnit.SECONDS);
		}
		frame = Image.createImage(176, 220);
		paint();
	}

	private static void waited(int i) throws InterruptedException {
		// 12000 waits of 5 ms give up after about a minute.
		if (i > 12000) {
			throw new IllegalStateException("game loop did not start or pause");
		}
		Thread.sleep(5);
	}

	private static Thread find(Set old, boolean sleeping) {
		for (Iterator it = Thread.getAllStackTraces().keySet().iterator(); it.hasNext();) {
			Thread t = (Thread) it.next();
			StackTraceElement[] s = t.getStackTrace();
			// Frame i is GameScreen.run. When sleeping is asked for, the frame above it (i - 1)
			// must be sleep, so i = 0 never matches.
			for (int i = 0; !old.contains(t) && i < s.length; i++) {
				if (s[i].getClassName().equals("GameScreen") && s[i].getMethodName().equals("run")
						&& (!sleeping || i > 0 && s[i - 1].getMethodName().equals("sleep"))) {
					return t;
				}
			}
		}
		return null;
	}

	private static Field field(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public int state() {
		return router.getState();
	}

	// One frame as the loop runs it: tickScreen, then repaint (into frame()).
	public void step(int frames) {
		for (int i = 0; i < frames; i++) {
			// update runs under the router's lock. screens[state] is read anew each frame, so a
			// state change takes effect on the next frame.
			synchronized (router) {
				router.screens[router.state].update();
			}
			paint();
		}
	}

	// Steps until done is true; returns the frames stepped, fails after maxFrames.
	public int stepUntil(BooleanSupplier done, int maxFrames) {
		int i = 0;
		for (; !done.getAsBoolean(); i++) {
			// Returns 0 when done is already true, and throws once maxFrames frames have not made
			// it true.
			if (i == maxFrames) {
				throw new AssertionError("condition not met in " + maxFrames + " frames");
			}
			step(1);
		}
		return i;
	}

	public void hold(int keyCode) {
		router.keyPressed(keyCode);
	}

	public void release(int keyCode) {
		router.keyReleased(keyCode);
	}

	public void press(int keyCode) {
		hold(keyCode);
		release(keyCode);
	}

	// Holds keyCode down over frames frames, then lets it go (BookScreen reads a direction only
	// while it is held; other keys on the next frame).
	public void hold(int keyCode, int frames) {
		hold(keyCode);
		step(frames);
		release(keyCode);
	}

	// Holds keyCode down until done is true (see stepUntil), then lets it go.
	public void holdUntil(int keyCode, BooleanSupplier done, int maxFrames) {
		hold(keyCode);
		stepUntil(done, maxFrames);
		release(keyCode);
	}

	private void paint() {
		router.paint(frame.getGraphics());
	}

	// The 176x220 screen as last painted (by step, or at start).
	public Image frame() {
		return frame;
	}

	public int rgb(int x, int y) {
		int[] p = new int[1];
		frame.getRGB(p, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB. The alpha is masked off so results compare with 0xRRGGBB constants.
		return p[0] & 0xFFFFFF;
	}

	// True once the game called notifyDestroyed (after stop() it waits for the loop's exit).
	public boolean destroyed() throws Exception {
		// Once stopped, the loop is ending, so this joins it before reading MIDlet's destroyed
		// flag.
		if (field(GameScreen.class, "stopped").getBoolean(router)) {
			loop.join(60000);
		}
		return field(MIDlet.class, "destroyed").getBoolean(midlet);
	}

	// Ends the game loop (the game then calls notifyDestroyed); use in @After.
	public void close() throws Exception {
		router.stop();
		loop.join(60000);
	}

	// For @After: closes phone if the test started one.
	public static void close(Phone phone) throws Exception {
		if (phone != null) {
			phone.close();
		}
	}

	// A restart of the game: ends this one and starts a new GameMidlet on the same record stores.
	public Phone restart() throws Exception {
		close();
		return new Phone(rms);
	}

	// From the sound prompt (sound off) through the splash and title to the main menu (screen 3).
	public void toMenu() {
		// The right soft key answers the sound prompt "no".
		press(-7);
		// Allows up to 400 frames for the screens between the prompt and the title.
		stepUntil(() -> state() == 2, 400);
		press(-5);
	}

	// From the start to Anna standing in R101 after the intro and opening message (state 1).
	public BookScreen newGame() throws Exception {
		toMenu();
		press(-5);
		press(-5);
		// The intro is over when state is byte 1 and messageTimer is 0.
		stepUntil(() -> get("state").equals(Byte.valueOf((byte) 1)) && get("messageTimer").equals(Integer.valueOf(0)), 200);
		return book();
	}

	// The game's BookScreen, kept once the router made it: the router keeps the one BookScreen
	// but drops screen 10 from its table when another screen shows.
	public BookScreen book() {
		if (book == null) {
			book = (BookScreen) router.screens[10];
		}
		return book;
	}

	// A BookScreen field (static or not) by name.
	public Object get(String name) {
		try {
			return field(BookScreen.class, name).get(book());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void set(String name, Object value) {
		try {
			field(BookScreen.class, name).set(book(), value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// A number field of BookScreen by name, as an int.
	public int number(String name) {
		return ((Number) get(name)).intValue();
	}

	// A String[] field of BookScreen (wrapped lines) joined into one text.
	public String text(String name) {
		return String.join("", (String[]) get(name));
	}

	// Steps until Anna plays (state 1) with no message up and the room label's first blink, which
	// holds back all keys, over.
	public void settle() {
		stepUntil(() -> number("state") == 1 && number("messageTimer") == 0
				&& number("blinkTime") <= number("tickCount"), 300);
	}

	// Gives item as if found: held (type negated) and in the next free slot, unless it is a riddle
	// part (type 27), which takes no slot.
	public void give(int item) {
		// A negative type marks an item held. Math.abs makes giving the same item twice still
		// yield a negative type.
		GameData.itemTypes[item] = (byte) -Math.abs(GameData.itemTypes[item]);
		if (GameData.itemTypes[item] == -27) {
			return;
		}
		int count = number("slotCount");
		((byte[]) get("slots"))[count] = (byte) item;
		set("slotCount", Integer.valueOf(count + 1));
	}

	// Selects the held item with * and # (a frame each).
	public void select(int item) {
		byte[] slots = (byte[]) get("slots");
		int slot = 0;
		while (slots[slot] != item) {
			if (++slot >= number("slotCount")) {
				throw new AssertionError(item + " not held");
			}
		}
		while (number("selectedSlot") != slot) {
			// Key 35 moves to a higher slot and 42 to a lower one, one frame each.
			hold(number("selectedSlot") < slot ? 35 : 42, 1);
		}
	}

	// Selects the held item, then uses it with 0.
	public void use(int item) {
		select(item);
		hold(48, 1);
	}

	// A field of the menu screen on show (a MenuScreen) by name.
	public Object menu(String name) {
		try {
			// The screen on show must be a MenuScreen, or the field read fails.
			return field(MenuScreen.class, name).get(router.screens[state()]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// The entries of the menu on show.
	public String[] menuItems() {
		return (String[]) menu("menuItems");
	}
}
