/*
 * Plays numbered MIDI tracks and vibrates the display. The sound and vibration switches are saved
 * in the GameEffect preference store, record 1 for sound and record 2 for vibration. All state is
 * static. The constructor loads the switches, or creates both records set on, and registers the
 * instance whose run starts the current track on a new thread. play stops what is playing, records
 * the track and loop flag, and leaves loading, prefetching and starting to that thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager implements Runnable {

	private static boolean soundEnabled = true;
	private static boolean vibrationEnabled = true;
	private static Player[] players;
	private static int currentTrack;
	private static boolean loopTrack;
	private static SoundManager instance;
	private static Display display;

	protected SoundManager(short soundCount, Display display) {
		SoundManager.display = display;
		players = new Player[soundCount];
		if (Prefs.exists("GameEffect")) {
			byte soundRecord[] = Prefs.get("GameEffect", 1);
			byte vibrationRecord[] = Prefs.get("GameEffect", 2);
			// Going through the setters also writes the same values back to the store.
			setSoundEnabled(soundRecord[0] != 0);
			setVibrationEnabled(vibrationRecord[0] != 0);
		} else {
			Prefs.create("GameEffect");
			Prefs.add("GameEffect", new byte[]{1});
			Prefs.add("GameEffect", new byte[]{1});
		}
		instance = this;
	}

	private static synchronized void loadTrack(int index) {
		try {
			// Tracks are loaded from /<index>.mid on demand. A failure leaves the slot null, and
			// run then returns without playing.
			players[index] = Manager.createPlayer(Prefs.openResource("/"+index+".mid"), "audio/midi");
			players[index].realize();
		} catch (Exception ex) {
		}
	}

	public static synchronized void play(int index, boolean loop) {
		if (soundEnabled) {
			try {
				stopAll();
				SoundManager.loopTrack = loop;
				SoundManager.currentTrack = index;
				new Thread(instance).start();
			} catch (Exception ex) {
			}
		}
	}

	private static synchronized void stopTrack(int index) {
		try {
			// Only the current track is stopped, so stopAll in effect stops just that one.
			// deallocate releases the prefetched data, which run prefetches again on the next
			// play.
			if (currentTrack != index || players[index] == null) {
				return;
			}
			players[index].stop();
			players[index].deallocate();
		} catch (Exception ex) {
		}
	}

	public static synchronized void vibrate() {
		if (vibrationEnabled) {
			try {
				// Vibrates for 500 ms.
				display.vibrate(500);
			} catch (Exception ex) {
			}
		}
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static synchronized void setSoundEnabled(boolean enabled) {
		Prefs.set("GameEffect", 1, new byte[]{(byte) (enabled ? 1 : 0)});
		SoundManager.soundEnabled = enabled;
		if (!enabled) {
			stopTrack(currentTrack);
		}
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static synchronized void setVibrationEnabled(boolean enabled) {
		Prefs.set("GameEffect", 2, new byte[]{(byte) (enabled ? 1 : 0)});
		SoundManager.vibrationEnabled = enabled;
	}

	// Takes the class lock that play and stopAll hold, so a new play waits for this start.
	public final void run() {
		synchronized (SoundManager.class) {
			try {
				// State 0 is Player.CLOSED, so a closed player is rebuilt. State 300 is
				// PREFETCHED, which needs no further prefetch.
				if (players[currentTrack] == null || players[currentTrack].getState() == 0) {
					loadTrack(currentTrack);
				}
				if (players[currentTrack] == null) {
					return;
				}
				if (players[currentTrack].getState() != 0 && players[currentTrack].getState() != 300) {
					try {
						players[currentTrack].prefetch();
					} catch (Exception ex) {
					}
				}
				if (loopTrack) {
					// A loop count of -1 repeats until the player is stopped.
					players[currentTrack].setLoopCount(-1);
				} else {
					players[currentTrack].setLoopCount(1);
				}
				try {
					// Rewinding makes a replayed track start from the beginning.
					players[currentTrack].setMediaTime(0L);
				} catch (Exception exception) {
				}
				try {
					players[currentTrack].start();
				} catch (Exception ex) {
				}
			} catch (Exception ex) {
			}
		}
	}

	public static synchronized void stopAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				stopTrack(i);
			}
		}
	}
}
