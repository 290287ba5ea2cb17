/*
 * Starts the game's screen router on the first startApp only; the static flag makes later calls,
 * such as after a pause, do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {

	private static boolean started;

	public final void startApp() {
		if (!started) {
			new ScreenRouter(this, (byte) 0, (short) 145, (short) 6).start();
			started = true;
			return;
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}
}
