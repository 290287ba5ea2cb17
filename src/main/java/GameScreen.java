/*
 * A full-screen canvas that runs the game loop on its own thread. It forwards painting, key events
 * and per-frame updates to the Screen that state selects from screens, an array a subclass must
 * fill. Painting, key handling, updates and hiding all lock this object, so a screen never sees
 * them interleave. The 128x128 game area is drawn at an offset chosen on show, with borders filled
 * around it. stop ends the loop and then the application.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen extends Canvas implements Runnable {

	protected byte state;
	protected Screen[] screens;
	private ImageGraphics renderer;
	private static Random random;
	private int frameDelay;
	private MIDlet midlet;
	private boolean stopped;
	private boolean paused;
	private boolean pendingResume;
	private boolean centered;
	private static Font font;
	private int offsetX;
	private int offsetY;
	private int borderColor;

	public GameScreen(MIDlet midlet, short imageCount, short soundCount) {
		// 100 ms per frame gives about ten updates a second.
		this.frameDelay = 100;
		this.centered = true;
		this.midlet = midlet;
		this.setFullScreenMode(true);
		this.renderer = new ImageGraphics(imageCount);
		// The sound manager registers itself statically, so the object is not kept here.
		new SoundManager(soundCount, Display.getDisplay(midlet));
	}

	public final void start() {
		(new Thread(this)).start();
		Display.getDisplay(this.midlet).setCurrent(this);
	}

	private synchronized void hideScreen() {
		this.screens[this.state].hide();
	}

	// Draws the 128x128 game area centered and fills the borders around it
	protected final synchronized void paint(Graphics graphics) {
		graphics.setFont(font);
		this.renderer.graphics = graphics;
		// Translation builds up on the Graphics object, so it is undone after the screen paints
		// and before the borders are filled.
		this.renderer.translate(this.offsetX, this.offsetY);
		this.screens[this.state].paint(this.renderer);
		if (this.offsetY > 0 || this.offsetX > 0) {
			this.renderer.translate(-this.offsetX, -this.offsetY);
			this.renderer.setClip(0, 0, this.getWidth(), this.getHeight());
			this.renderer.setColorValue(this.borderColor);
		}

		if (this.offsetY > 0) {
			this.renderer.fillRect(0, 0, this.getWidth(), this.offsetY);
			// The extra pixel covers the leftover row or column when the free space is odd. For
			// example, a width of 177 gives offsetX 24 and a right band from 152 to 177.
			this.renderer.fillRect(0, 128 + this.offsetY, this.getWidth(), this.offsetY + 1);
		}

		if (this.offsetX > 0) {
			this.renderer.fillRect(0, this.offsetY, this.offsetX, 128);
			this.renderer.fillRect(this.offsetX + 128, this.offsetY, this.offsetX + 1, 128);
		}

	}

	protected final synchronized void keyReleased(int keyCode) {
		this.screens[this.state].keyReleased(keyCode);
	}

	protected final synchronized void keyPressed(int keyCode) {
		this.screens[this.state].keyPressed(keyCode);
	}

	private synchronized void tickScreen() {
		this.screens[this.state].update();
	}

	public final void run() {
		while (!this.stopped) {
			int delay = this.frameDelay;
			long frameStart = System.currentTimeMillis();

			if (!this.paused) {
				if (this.pendingResume) {
					this.pendingResume = false;
				}

				for (int tick = 0; tick <= 0; ++tick) {
					this.tickScreen();
				}
				this.repaint();
				// serviceRepaints waits until the paint finishes, so each update is painted before
				// the frame sleeps.
				this.serviceRepaints();
			}

			long elapsed;
			// Only the time left in the frame is slept, so a frame that runs longer than
			// frameDelay starts the next one at once.
			if ((elapsed = System.currentTimeMillis() - frameStart) < delay) {
				try {
					Thread.sleep(delay - elapsed);
				} catch (Exception e) {
				}
			}
		}

		this.midlet.notifyDestroyed();
	}

	public final ImageGraphics getRenderer() {
		return this.renderer;
	}

	public final int getState() {
		return this.state;
	}

	// Returns a random value from 0 to max - 1
	public static int randomInt(int max) {
		if (random == null) {
			random = new Random(System.currentTimeMillis());
		}

		int value;
		// max must be at least 1, because with max 0 every draw is 0 and the loop never ends. For
		// max 3, draws run from 1 to 3 and results from 0 to 2.
		while ((value = Math.abs(random.nextInt()) % (max + 1)) == 0) {
		}

		return value - 1;
	}

	public final void stop() {
		this.stopped = true;
	}

	protected final void hideNotify() {
		this.paused = true;
		// The loop stops updating, and the current screen is told it is hidden.
		this.hideScreen();
	}

	protected final void showNotify() {
		// Returning from a pause keeps the old offsets; only a show while not paused recomputes
		// them. For example, a 176x208 screen gives offsets 24 and 40.
		if (this.paused) {
			this.paused = false;
			this.pendingResume = true;
		} else {
			if (this.centered) {
				this.offsetX = this.getWidth() - 128 >> 1;
				this.offsetY = this.getHeight() - 128 >> 1;
			} else {
				this.offsetX = 0;
				this.offsetY = 0;
			}

		}
	}

	public final String getAppProperty(String key) {
		return this.midlet.getAppProperty(key);
	}

	static {
		// Small plain proportional system font, applied on every paint.
		font = Font.getFont(64, 0, 8);
	}
}
