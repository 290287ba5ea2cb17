import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Jobs 8 (using items with 0) and 13 (save and load) of issue 7, with the key matching, the save
// record and the refused saves they rest on.
public class ItemTest {

	private Phone p;

	@After
	public void end() throws Exception {
		if (p != null) {
			p.close();
		}
	}

	private int i(String f) {
		return ((Number) p.get(f)).intValue();
	}

	private String text(String f) {
		return String.join("", (String[]) p.get(f));
	}

	private byte[] slots() {
		return (byte[]) p.get("slots");
	}

	private boolean held(int item) {
		for (int k = 0; k < i("slotCount"); k++) {
			if (slots()[k] == item) {
				return GameData.itemTypes[item] < 0;
			}
		}
		return false;
	}

	private void start() throws Exception {
		p = new Phone();
		p.newGame();
		settle();
	}

	// Play (state 1) with no message up and the room label's first blink, which drops keys, over.
	private void settle() {
		p.stepUntil(() -> i("state") == 1 && i("messageTimer") == 0 && i("tickCount") > i("blinkTime"), 150);
	}

	private void key(int k) {
		p.hold(k);
		p.step(1);
		p.release(k);
	}

	// Puts an item in the strip as a find does: its type negated, the next free slot.
	private void give(int item) {
		GameData.itemTypes[item] = (byte) -Math.abs(GameData.itemTypes[item]);
		slots()[i("slotCount")] = (byte) item;
		p.set("slotCount", Integer.valueOf(i("slotCount") + 1));
	}

	// Selects the item with * and #, then uses it with 0.
	private void use(int item) {
		int at = 0;
		while (slots()[at] != item) {
			assertTrue(item + " not held", ++at < i("slotCount"));
		}
		while (i("matchIndex") > at) {
			key(42);
		}
		while (i("matchIndex") < at) {
			key(35);
		}
		key(48);
	}

	// Puts Anna on floor f beside door d (made open) and walks her through it into the room behind.
	private void through(int f, int d) {
		if (i("floor") != f) {
			Sprites.loadFloor(f);
			p.set("floor", Byte.valueOf((byte) f));
		}
		int r = GameData.levelBytes[d];
		p.set("mapIndex", Byte.valueOf((byte) r));
		p.set("lastLevel", Integer.valueOf(GameData.extraBytes[r + 1] - GameData.extraBytes[r]));
		GameData.checked[d] = true;
		p.set("targetX", Integer.valueOf(GameData.doorEntryX[d]));
		p.set("posY", Integer.valueOf(GameData.levels[d]));
		int edge = Sprites.objectIds[85 + d];
		int k = edge == 5 ? -3 : edge == 6 ? -4 : edge == 29 ? -1 : -2;
		final int room = GameData.levelBytes[GameData.pairedIndex[d]];
		p.hold(k);
		p.stepUntil(() -> i("mapIndex") == room, 20);
		p.release(k);
		settle();
	}

	// Walks Anna from (x, y) with direction k until she faces object tId.
	private void face(int x, int y, int k, int tId) {
		p.set("targetX", Integer.valueOf(x));
		p.set("posY", Integer.valueOf(y));
		p.hold(k);
		p.stepUntil(() -> i("cursor") != -1 && Sprites.tileIds[i("floor") << 1][i("cursor")] == tId, 20);
		p.release(k);
	}

	private String[] menuItems() throws Exception {
		Field f = MenuScreen.class.getDeclaredField("menuItems");
		f.setAccessible(true);
		return (String[]) f.get(p.router.screens[3]);
	}

	@Test
	public void keyOpensItsDoorAndNoOther() throws Exception {
		start();
		give(1);
		give(0);
		p.hold(-3);
		p.stepUntil(() -> i("cursor") != -1 && Sprites.tileIds[0][i("cursor")] == 85 + 10, 10);
		p.release(-3);
		// Key 104 opens door 9, not door 10 of R101: the door stays shut and the key stays.
		use(1);
		assertEquals("Заперто.", text("choices"));
		assertFalse(GameData.checked[10]);
		assertTrue(held(1));
		use(0);
		assertEquals("Комната 102 открыта.", text("choices"));
		assertTrue(GameData.checked[10] && GameData.checked[11]);
		assertFalse(held(0));
		assertEquals(3, i("slotCount"));
		p.hold(-3);
		p.stepUntil(() -> i("mapIndex") == 1, 10);
		p.release(-3);
	}

	@Test
	public void wireGivesKeys204And205AndKey205TellsOfAnotherDoorAtDoor31() throws Exception {
		start();
		through(1, 28);
		assertEquals(2, i("mapIndex"));
		give(37);
		face(60, 87, -4, 20);
		use(37);
		assertTrue(held(11) && held(12));
		assertTrue(text("choices").startsWith("Вы нашли Ключ 204 и Ключ 205!"));
		assertEquals(34, GameData.itemValues[12]);
		face(60, 90, -2, 85 + 31);
		use(12);
		assertEquals(12, i("state"));
		assertTrue(text("itemNames"), text("itemNames").contains("есть ли другая дверь для Комнаты 205?"));
		assertFalse(GameData.checked[31]);
		assertTrue(held(12));
	}

	@Test
	public void elixirRestoresEnergyByChargesUpToFull() throws Exception {
		start();
		give(17);
		GameData.itemTypes[24] = -13;
		p.set("comboCount", Byte.valueOf((byte) 2));
		// At full energy a use spends nothing.
		use(17);
		assertEquals(2, i("comboCount"));
		p.set("energy", Integer.valueOf(30));
		use(17);
		assertEquals(80, i("energy"));
		assertEquals("Силы восстановлены", text("choices"));
		assertEquals(1, i("comboCount"));
		assertTrue(held(17));
		use(17);
		assertEquals(100, i("energy"));
		assertEquals(0, i("comboCount"));
		assertFalse(held(17));
	}

	@Test
	public void mapOpensTheFloorPlanAndZeroClosesIt() throws Exception {
		start();
		assertEquals(19, slots()[1]);
		use(19);
		assertEquals(5, i("state"));
		key(48);
		assertEquals(1, i("state"));
	}

	@Test
	public void registerBookOpensAndTurnsItsPages() throws Exception {
		start();
		give(20);
		GameData.itemTypes[43] = -24;
		GameData.itemTypes[48] = -25;
		use(20);
		assertEquals(4, i("state"));
		assertEquals("ИСТОРИЯ", p.get("statusText"));
		String[] dates = { "23 декабря", "24 декабря" };
		for (int k = 0; k < 2; k++) {
			key(-4);
			assertEquals(2 + k, i("chapter"));
			assertEquals("РЕГИСТР. КНИГА", p.get("statusText"));
			assertTrue(text("textLines").startsWith(dates[k]));
		}
		key(-3);
		assertTrue(text("textLines").startsWith(dates[0]));
		key(48);
		assertEquals(1, i("state"));
	}

	@Test
	public void aPageFoundOpensTheRegisterBook() throws Exception {
		start();
		give(20);
		through(0, 3);
		face(70, 87, -4, 64);
		// Container 64 gives books 27 and 29, then page 43, one a search.
		key(-5);
		key(-5);
		assertEquals(1, i("state"));
		key(-5);
		assertEquals(4, i("state"));
		assertEquals("РЕГИСТР. КНИГА", p.get("statusText"));
		assertTrue(text("textLines").startsWith("23 декабря"));
		assertTrue(GameData.itemTypes[43] < 0 && !held(43));
		key(-3);
		assertEquals("ИСТОРИЯ", p.get("statusText"));
	}

	@Test
	public void twoCupsOnTheStoveGiveKey105() throws Exception {
		start();
		through(0, 10);
		give(21);
		give(22);
		face(60, 87, -3, 0);
		use(21);
		assertFalse(held(21));
		assertEquals(1, GameData.scratchBytes[0]);
		assertFalse(held(2));
		use(22);
		assertTrue(held(2));
	}

	@Test
	public void booksGoOnlyOnTheirShelvesAndAllThreeGiveTheReward() throws Exception {
		start();
		GameData.flags[1] = true;
		through(0, 1);
		give(28);
		give(29);
		face(60, 87, -4, 18);
		use(28);
		assertEquals("Анна, \"Эта книга должна находиться не здесь.\"", text("choices"));
		assertTrue(held(28));
		use(29);
		assertTrue(GameData.flags[3]);
		assertFalse(held(29) || held(6));
		face(60, 87, -3, 16);
		use(28);
		assertTrue(held(6) && held(7) && held(30));
		assertTrue(text("choices").startsWith("Теперь все книжные полки в порядке."));
	}

	@Test
	public void knifeOnTheCobwebGivesKey109() throws Exception {
		start();
		GameData.flagBytes[GameData.extraBytes[7]] = 5;
		through(0, 14);
		give(30);
		face(90, 87, -3, 32);
		use(30);
		assertTrue(GameData.flags[5]);
		assertFalse(held(30));
		assertTrue(held(9));
	}

	@Test
	public void saveBookSavesAndTheMenuLoadsTheLastSave() throws Exception {
		start();
		assertEquals(18, slots()[0]);
		use(18);
		assertEquals("Игра сохранена", text("choices"));
		through(0, 10);
		give(17);
		p.set("energy", Integer.valueOf(60));
		key(-4);
		int x = i("targetX");
		use(18);
		assertEquals(1, Prefs.recordCount("DT2_"));
		// Changes after the save: another spot, room, energy, items and doors.
		through(0, 11);
		p.set("energy", Integer.valueOf(20));
		GameData.checked[10] = false;
		give(0);
		key(-6);
		assertEquals(3, p.state());
		p.press(-2);
		p.press(-2);
		assertEquals("Загрузить игру", menuItems()[2]);
		p.press(-5);
		assertEquals(11, p.state());
		p.press(-6);
		assertEquals(10, p.state());
		assertEquals(1, i("state"));
		assertEquals(1, i("mapIndex"));
		assertEquals(x, i("targetX"));
		assertEquals(60, i("energy"));
		assertTrue(GameData.checked[10]);
		assertTrue(held(17));
		assertFalse(held(0));
		assertEquals(3, i("slotCount"));
	}

	@Test
	public void aSaveLoadsAfterARestartAndLoadReadsBackAllThatSaveWrote() throws Exception {
		start();
		through(0, 10);
		key(-3);
		give(17);
		give(27);
		p.set("energy", Integer.valueOf(55));
		p.set("comboCount", Byte.valueOf((byte) 1));
		GameData.flags[2] = true;
		GameData.scratchBytes[0] = 1;
		GameData.enabled[1] = false;
		((byte[]) p.get("actionCounters"))[3] = 4;
		((int[]) p.get("enemyX"))[1] = 7;
		use(18);
		byte[] saved = Prefs.get("DT2_", 1);
		p = p.restart();
		// A new start holds the world as the class loads it.
		for (int k = 0; k < GameData.itemTypes.length; k++) {
			GameData.itemTypes[k] = (byte) Math.abs(GameData.itemTypes[k]);
		}
		Arrays.fill(GameData.checked, false);
		Arrays.fill(GameData.flags, false);
		Arrays.fill(GameData.scratchBytes, (byte) 0);
		Arrays.fill(GameData.enabled, true);
		Arrays.fill(GameData.indexTable, 0);
		Arrays.fill((int[]) p.get("enemyX"), -1);
		p.toMenu();
		assertEquals("Загрузить игру", menuItems()[1]);
		p.press(-2);
		p.press(-5);
		assertEquals(10, p.state());
		assertEquals(1, i("mapIndex"));
		assertEquals(55, i("energy"));
		assertTrue(GameData.checked[10] && held(17) && held(27));
		use(18);
		byte[] again = Prefs.get("DT2_", 1);
		// Saved again at once, the record differs only in the tick count (bytes 15..18).
		assertEquals(saved.length, again.length);
		Arrays.fill(saved, 15, 19, (byte) 0);
		Arrays.fill(again, 15, 19, (byte) 0);
		assertArrayEquals(saved, again);
	}

	@Test
	public void noSaveWithGhostsInTheRoomNorOnTheThirdFloorSoNoLoadIsOffered() throws Exception {
		start();
		through(0, 2);
		assertEquals(2, i("mapIndex"));
		use(18);
		assertEquals("Вы не можете сохраняться, когда в комнате призраки.", text("choices"));
		// The stairs of R215 take her up to R301.
		through(1, 56);
		assertEquals(2, i("floor"));
		use(18);
		assertTrue(text("itemNames").startsWith("Вы не можете сохранять"));
		assertTrue(text("itemNames").contains("3-м Этаже."));
		assertFalse(Prefs.exists("DT2_"));
		key(-6);
		assertEquals(3, p.state());
		assertFalse(Arrays.asList(menuItems()).contains("Загрузить игру"));
	}
}
