/*
 * Checks the game's screens by driving a Phone with key codes and frame steps, then reading the
 * router state, the BookScreen state, menu entries, the cursor, record-store bytes and
 * SoundManager flags. Each test builds its own Phone in p and @After closes it. Helpers read the
 * shown MenuScreen's fields by reflection and walk the main menu to an entry by its label. track0
 * swaps SoundManager's first player for a proxy that logs calls, so music starts can be checked
 * without audio.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Start, main menu, settings, instructions/about, exit and pause, and
// the menu rules they rest on.
public class MenuTest {

	private Phone p;

	@Before
	public void freshSettings() throws Exception {
		// SoundManager keeps its settings in static fields, which outlive a Phone in this JVM.
		statics("soundEnabled", Boolean.TRUE);
		statics("vibrationEnabled", Boolean.TRUE);
	}

	@After
	public void end() throws Exception {
		Phone.close(p);
	}

	/**
	 * Writes the private static field only when value is non-null, then returns its current value,
	 * so passing null just reads it, as track0 does to reach the players array.
	 */
	private static Object statics(String name, Object value) throws Exception {
		Field f = SoundManager.class.getDeclaredField(name);
		f.setAccessible(true);
		if (value != null) {
			f.set(null, value);
		}
		return f.get(null);
	}

	/**
	 * Re-read on every call, so choose sees the entries of whichever menu is on show after each
	 * key.
	 */
	private List items() {
		return Arrays.asList(p.menuItems());
	}

	private int cursor() {
		return ((Integer) p.menu("cursor")).intValue();
	}

	// A new game, past the room label's first blink, which holds back all keys.
	private void play() throws Exception {
		p.newGame();
		p.settle();
	}

	// Moves the main-menu cursor to the top, then down to label, and selects it.
	private void choose(String label) throws Exception {
		// Pressing up once per entry reaches the top from any position, because the menu stops at
		// its first entry rather than wrapping.
		for (int i = 0; i < items().size(); i++) {
			p.press(-1);
		}
		// Steps down until the entry under the cursor equals label; after as many presses as there
		// are entries the assertion fails, so a missing label fails rather than looping forever.
		for (int i = 0; !items().get(cursor()).equals(label); i++) {
			assertTrue(label + " not in " + items(), i < items().size());
			p.press(-2);
		}
		p.press(-5);
	}

	// Puts a player into SoundManager's track 0 that records the calls made on it (the machine
	// has no MIDI line, so a real one would fail).
	private static Vector track0() throws Exception {
		// A Vector because SoundManager's thread adds calls while the test thread polls them in
		// started.
		final Vector calls = new Vector();
		((Player[]) statics("players", null))[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
				new Class[] { Player.class }, new InvocationHandler() {
					public Object invoke(Object o, Method m, Object[] a) {
						// Logs the method name plus its argument list, for example
						// "setLoopCount[1]", or just "start" for a call without arguments.
						calls.add(m.getName() + (a == null ? "" : Arrays.asList(a).toString()));
						// getState reports REALIZED so the player looks ready; every other call
						// returns null.
						return m.getName().equals("getState") ? Integer.valueOf(Player.REALIZED) : null;
					}
				});
		return calls;
	}

	// Waits for SoundManager's thread to start track 0 once (not looped).
	private static void started(Vector calls) throws Exception {
		// Polls every 10 ms and gives up after 200 tries, about two seconds.
		for (int i = 0; !calls.contains("start"); i++) {
			assertTrue("music 0 did not start", i < 200);
			Thread.sleep(10);
		}
		assertTrue(calls.contains("setLoopCount[1]"));
	}

	/**
	 * First byte of record id; in GameEffect, record 1 follows sound and record 2 follows
	 * vibration, as the settings tests check.
	 */
	private byte record(String store, int id) {
		return Prefs.get(store, id)[0];
	}

	@Test
	public void startGoesFromSoundPromptThroughSplashLoadingAndTitleToMenu() throws Exception {
		p = new Phone();
		assertEquals(0, p.state());
		statics("soundEnabled", Boolean.FALSE);
		Vector calls = track0();
		// -6 answers yes on the sound prompt (state 0), turning sound on although soundEnabled was
		// false.
		p.press(-6);
		assertTrue(SoundManager.isSoundEnabled());
		assertEquals(1, p.state());
		// The splash (state 1) lasts exactly 21 frames, then loading (state 12) starts.
		assertEquals(21, p.stepUntil(() -> p.state() != 1, 100));
		assertEquals(12, p.state());
		// The bar (x 39.., row 55 of the 128 px area, which sits at 24,46) grows from the left.
		int bar = 0x70603F;
		// Pixel (63, 101) is the bar's first column and (94, 101) lies further right; after 20
		// frames only the first is bar-coloured, and after 60 more both are.
		assertNotEquals(bar, p.rgb(24 + 39, 46 + 55));
		p.step(20);
		assertEquals(bar, p.rgb(24 + 39, 46 + 55));
		assertNotEquals(bar, p.rgb(24 + 70, 46 + 55));
		p.step(60);
		assertEquals(bar, p.rgb(24 + 70, 46 + 55));
		p.stepUntil(() -> p.state() != 12, 40);
		assertEquals(2, p.state());
		started(calls);
		p.press(48);
		assertEquals(3, p.state());
		assertEquals("Новая игра", items().get(0));
	}

	@Test
	public void mainMenuMovesStopsAtBothEndsAndOpensEachEntry() throws Exception {
		p = new Phone();
		p.toMenu();
		assertEquals(Arrays.asList(new String[] { "Новая игра", "Настройки", "Инструкции", "Об игре" }), items());
		p.press(-1);
		assertEquals(0, cursor());
		for (int i = 0; i < 5; i++) {
			p.press(-2);
		}
		assertEquals(3, cursor());
		p.press(-1);
		assertEquals(2, cursor());
		String[] entries = { "Настройки", "Инструкции", "Об игре" };
		// Settings, Instructions and About open screens 4, 8 and 9; -7 brings each back to the
		// main menu (3).
		int[] screens = { 4, 8, 9 };
		for (int i = 0; i < entries.length; i++) {
			choose(entries[i]);
			assertEquals(screens[i], p.state());
			p.press(-7);
			assertEquals(3, p.state());
		}
		choose("Новая игра");
		assertEquals(10, p.state());
		assertEquals(0, p.number("state"));
	}

	@Test
	public void mainMenuEntriesFollowTheGameInProgressAndTheSave() throws Exception {
		p = new Phone();
		play();
		// Holding -6 for one frame leaves play; with a game in progress the menu gains "Продолжить
		// игру" at the top.
		p.hold(-6, 1);
		assertEquals(3, p.state());
		assertEquals(Arrays.asList(new String[] { "Продолжить игру", "Новая игра", "Настройки", "Инструкции", "Об игре" }),
				items());
		assertEquals(0, Prefs.savedGameCount("DT2_"));
		choose("Продолжить игру");
		p.set("playerX", Integer.valueOf(70));
		// Saving adds "Загрузить игру"; it is still listed after the restart because the new Phone
		// reuses the same record stores.
		invokeSave();
		p.hold(-6, 1);
		assertEquals(Arrays.asList(new String[] { "Продолжить игру", "Новая игра", "Загрузить игру", "Настройки", "Инструкции",
				"Об игре" }), items());
		p = p.restart();
		p.toMenu();
		assertEquals(Arrays.asList(new String[] { "Новая игра", "Загрузить игру", "Настройки", "Инструкции", "Об игре" }), items());
		// With no game in progress the save loads without the "Вы уверены?" screen.
		choose("Загрузить игру");
		assertEquals(10, p.state());
		assertEquals(1, p.number("state"));
		assertEquals(Integer.valueOf(70), p.get("playerX"));
	}

	/**
	 * Calls BookScreen's private save on the game's BookScreen directly, not through any menu.
	 */
	private void invokeSave() throws Exception {
		Method m = BookScreen.class.getDeclaredMethod("save");
		m.setAccessible(true);
		m.invoke(p.book());
	}

	@Test
	public void areYouSureScreenConfirmsWithLeftSoftAndReturnsWithRightSoft() throws Exception {
		p = new Phone();
		play();
		p.set("playerX", Integer.valueOf(70));
		invokeSave();
		p.set("playerX", Integer.valueOf(50));
		p.hold(-6, 1);
		choose("Новая игра");
		// State 11 is the "Вы уверены?" screen, shown because a game is in progress.
		assertEquals(11, p.state());
		assertEquals("Вы уверены?", items().get(items().size() - 1));
		p.press(-7);
		assertEquals(3, p.state());
		assertEquals("Продолжить игру", items().get(0));
		assertEquals(Integer.valueOf(50), p.get("playerX"));
		// A cancelled load must not turn the next confirmed new game into a load.
		choose("Загрузить игру");
		assertEquals(11, p.state());
		p.press(-7);
		choose("Новая игра");
		p.press(-6);
		assertEquals(10, p.state());
		assertEquals(0, p.number("state"));
		// A confirmed new game starts Anna at x 30 rather than the saved 70.
		assertEquals(Integer.valueOf(30), p.get("playerX"));
		p.hold(-5, 1);
		p.settle();
		p.hold(-6, 1);
		choose("Загрузить игру");
		p.press(-6);
		assertEquals(10, p.state());
		assertEquals(1, p.number("state"));
		assertEquals(Integer.valueOf(70), p.get("playerX"));
	}

	@Test
	public void settingsFlipOnSelectApplyOnRightSoftAndLastAfterRestart() throws Exception {
		p = new Phone();
		p.toMenu();
		choose("Настройки");
		assertEquals(4, p.state());
		// The prompt's "Нет" turned the sound off.
		assertEquals(0, record("GameEffect", 1));
		assertEquals(Arrays.asList(new String[] { " Выкл", " Вкл" }), items());
		p.press(-5);
		p.press(-2);
		p.press(-5);
		assertEquals(Arrays.asList(new String[] { " Вкл", " Выкл" }), items());
		// Flipping an entry changes only the list; SoundManager keeps its old values until -7
		// applies them.
		assertFalse(SoundManager.isSoundEnabled());
		assertTrue(SoundManager.isVibrationEnabled());
		p.press(-7);
		assertEquals(3, p.state());
		assertTrue(SoundManager.isSoundEnabled());
		assertFalse(SoundManager.isVibrationEnabled());
		assertEquals(1, record("GameEffect", 1));
		assertEquals(0, record("GameEffect", 2));
		// The menu music, stopped for the settings, restarts 15 frames later.
		Vector calls = track0();
		// Track 0 is swapped in after the apply, so it records only the restart, which comes on
		// the 15th frame and not before.
		p.step(14);
		assertFalse(calls.contains("start"));
		p.step(1);
		started(calls);
		// Only what the record store keeps can reach the new start.
		statics("soundEnabled", Boolean.FALSE);
		statics("vibrationEnabled", Boolean.TRUE);
		p = p.restart();
		assertTrue(SoundManager.isSoundEnabled());
		p.toMenu();
		choose("Настройки");
		assertEquals(" Выкл", items().get(1));
	}

	@Test
	public void instructionsAndAboutWrapScrollAndReturn() throws Exception {
		p = new Phone();
		p.toMenu();
		BitmapFont font = BookScreen.smallFont;
		// Text width is 100 px less picture 6's width and 2 more; every trimmed line must fit it.
		int width = 100 - Sprites.imageWidths[6] - 2;
		String[] entries = { "Инструкции", "Об игре" };
		String[] firsts = { "Выбирайтесь", "Brightplay" };
		for (int e = 0; e < 2; e++) {
			choose(entries[e]);
			List lines = items();
			assertTrue(((String) lines.get(0)).startsWith(firsts[e]));
			for (int i = 0; i < lines.size(); i++) {
				assertTrue(lines.get(i) + " too wide", font.measureString(((String) lines.get(i)).trim()) <= width);
			}
			int last = lines.size() - 3;
			assertTrue(last > 2);
			p.press(-1);
			assertEquals(0, cursor());
			p.press(-2);
			p.press(-2);
			assertEquals(2, cursor());
			// A held key repeats every 5 frames.
			p.hold(-2, 10);
			assertEquals(Math.min(5, last), cursor());
			for (int i = 0; i < lines.size(); i++) {
				p.press(-2);
			}
			assertEquals(last, cursor());
			p.press(-1);
			assertEquals(last - 1, cursor());
			p.press(-7);
			assertEquals(3, p.state());
			// Back on the main menu the cursor is at 0, whatever entry had been chosen.
			assertEquals(0, cursor());
		}
	}

	@Test
	public void rightSoftOnTheMainMenuEndsTheMidlet() throws Exception {
		p = new Phone();
		p.toMenu();
		assertFalse(p.destroyed());
		p.press(-7);
		assertTrue(p.destroyed());
	}

	@Test
	public void pauseContinuesOpensSettingsAndLeavesForAMenuThatResumes() throws Exception {
		p = new Phone();
		play();
		// Walking left for 5 frames, plus 3 more, moves Anna away from her start at x 30.
		p.hold(-4, 5);
		p.step(3);
		Object x = p.get("playerX");
		assertNotEquals(Integer.valueOf(30), x);
		// -7 pauses play: BookScreen state 7, and neither tickCount nor playerX change while left
		// is held.
		p.hold(-7, 1);
		assertEquals(7, p.number("state"));
		Object tick = p.get("tickCount");
		p.hold(-4, 5);
		assertEquals(tick, p.get("tickCount"));
		assertEquals(x, p.get("playerX"));
		p.hold(-2, 1);
		p.hold(-5, 1);
		assertEquals(5, p.state());
		assertEquals(Arrays.asList(new String[] { " Выкл", " Вкл" }), items());
		p.press(-2);
		p.press(-5);
		// Applying settings from the pause writes the record and returns to the pause menu (state
		// 6) with the game still in state 7.
		p.press(-7);
		assertFalse(SoundManager.isVibrationEnabled());
		assertEquals(0, record("GameEffect", 2));
		assertEquals(6, p.state());
		assertEquals(7, p.number("state"));
		p.hold(-5, 1);
		assertEquals(1, p.number("state"));
		p.step(1);
		assertNotEquals(tick, p.get("tickCount"));
		// Pause, two entries down, then select, leaves for the main menu; continuing resumes play
		// at the same x.
		p.hold(-7, 1);
		p.hold(-2, 1);
		p.hold(-2, 1);
		p.hold(-5, 1);
		assertEquals(3, p.state());
		choose("Продолжить игру");
		assertEquals(10, p.state());
		p.step(1);
		assertEquals(1, p.number("state"));
		assertEquals(x, p.get("playerX"));
	}
}
