/*
 * Tests that drive a Phone through a new game, then use items, load floors, move Anna and read
 * back its fields and GameData's static tables. held() and the helpers through() and face() are
 * the shared steps: through() puts Anna in a room by walking her through a door, face() turns her
 * to one object, and held() checks both the slot list and the sign of the item's type. GameData
 * and Sprites state is static, so a test that changes it by hand must undo that before a restart
 * expects a fresh world.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Using items with 0, and save and load, with the key matching, the save
// record and the refused saves they rest on.
public class ItemTest {

	private Phone p;

	/**
	 * Runs after every test, including a failed one, so each test's Phone is closed before the
	 * next one builds its own.
	 */
	@After
	public void end() throws Exception {
		Phone.close(p);
	}

	private byte[] slots() {
		return (byte[]) p.get("slots");
	}

	/**
	 * An item counts as held only if it sits in one of the first slotCount slots and its type in
	 * GameData.itemTypes is negative; a slot entry alone is not enough.
	 */
	private boolean held(int item) {
		for (int k = 0; k < p.number("slotCount"); k++) {
			if (slots()[k] == item) {
				return GameData.itemTypes[item] < 0;
			}
		}
		// Also false when slotCount is 0, because the loop never runs.
		return false;
	}

	private void start() throws Exception {
		p = new Phone();
		// newGame and then settle give each test the same starting room and slots, which the tests
		// depend on, for example slots 0 and 1 holding items 18 and 19.
		p.newGame();
		p.settle();
	}

	// Puts Anna on floor f beside door d (made open) and walks her through it into the room behind.
	private void through(int f, int d) {
		// loadFloor is needed only on a floor change, and it also resets the units of that floor
		// to their start positions.
		if (p.number("floor") != f) {
			Sprites.loadFloor(f);
			p.set("floor", Byte.valueOf((byte) f));
		}
		int r = GameData.doorRooms[d];
		p.set("mapIndex", Byte.valueOf((byte) r));
		// The unit count is the gap between this room's start and the next room's start in
		// roomUnitStarts. This array is not bounds-checked, so r + 1 must be a valid index.
		p.set("roomUnitCount", Integer.valueOf(GameData.roomUnitStarts[r + 1] - GameData.roomUnitStarts[r]));
		// The door is forced open so that walking into it changes the room instead of being
		// blocked.
		GameData.doorOpen[d] = true;
		p.set("playerX", Integer.valueOf(GameData.doorEntryX[d]));
		p.set("playerY", Integer.valueOf(GameData.doorEntryY[d]));
		int edge = Sprites.objectIds[85 + d];
		// The direction comes from the door's object animation: 5 gives -3, 6 gives -4, 29 gives
		// -1 and any other gives -2. For example, door 28 is object 113 with animation 6, so Anna
		// walks with -4.
		int k = edge == 5 ? -3 : edge == 6 ? -4 : edge == 29 ? -1 : -2;
		final int room = GameData.doorRooms[GameData.pairedIndex[d]];
		// The target is the room of the paired door on the far side. The hold stops once mapIndex
		// reaches it, and 20 is the most it will take.
		p.holdUntil(k, () -> p.number("mapIndex") == room, 20);
		p.settle();
	}

	// Walks Anna from (x, y) with direction k until she faces object tId.
	private void face(int x, int y, int k, int tId) {
		p.set("playerX", Integer.valueOf(x));
		p.set("playerY", Integer.valueOf(y));
		// tileIds is indexed by floor << 1 because its odd rows are null, so floor 1 reads row 2.
		// A touchedTile of -1 means she faces nothing yet.
		p.holdUntil(k, () -> p.number("touchedTile") != -1
				&& Sprites.tileIds[p.number("floor") << 1][p.number("touchedTile")] == tId, 20);
	}

	@Test
	public void keyOpensItsDoorAndNoOther() throws Exception {
		start();
		p.give(1);
		p.give(0);
		// Object 85 + 10 is door 10. The hold stops as soon as it becomes the touched tile.
		p.holdUntil(-3, () -> p.number("touchedTile") != -1 && Sprites.tileIds[0][p.number("touchedTile")] == 85 + 10, 10);
		// Key 104 opens door 9, not door 10 of R101: the door stays shut and the key stays.
		p.use(1);
		assertEquals("\u0417\u0430\u043f\u0435\u0440\u0442\u043e.", p.text("noticeLines"));
		assertFalse(GameData.doorOpen[10]);
		assertTrue(held(1));
		p.use(0);
		assertEquals("\u041a\u043e\u043c\u043d\u0430\u0442\u0430 102 \u043e\u0442\u043a\u0440\u044b\u0442\u0430.", p.text("noticeLines"));
		assertTrue(GameData.doorOpen[10] && GameData.doorOpen[11]);
		assertFalse(held(0));
		// The used key is removed, so slotCount drops by one to 3.
		assertEquals(3, p.number("slotCount"));
		// With door 10 now open, walking on with -3 reaches room 1.
		p.holdUntil(-3, () -> p.number("mapIndex") == 1, 10);
	}

	@Test
	public void wireGivesKeys204And205AndKey205TellsOfAnotherDoorAtDoor31() throws Exception {
		start();
		// Door 28 on floor 1 leads into room 2, which the next line confirms.
		through(1, 28);
		assertEquals(2, p.number("mapIndex"));
		p.give(37);
		face(60, 87, -4, 20);
		p.use(37);
		assertTrue(held(11) && held(12));
		assertTrue(p.text("noticeLines").startsWith("\u0412\u044b \u043d\u0430\u0448\u043b\u0438 \u041a\u043b\u044e\u0447 204 \u0438 \u041a\u043b\u044e\u0447 205!"));
		// Item 12 has value 34 at this point; the message at door 31 below depends on that value.
		assertEquals(34, GameData.itemValues[12]);
		face(60, 90, -2, 85 + 31);
		p.use(12);
		assertEquals(12, p.number("state"));
		assertTrue(p.text("messageLines"), p.text("messageLines").contains("\u0435\u0441\u0442\u044c \u043b\u0438 \u0434\u0440\u0443\u0433\u0430\u044f \u0434\u0432\u0435\u0440\u044c \u0434\u043b\u044f \u041a\u043e\u043c\u043d\u0430\u0442\u044b 205?"));
		assertFalse(GameData.doorOpen[31]);
		assertTrue(held(12));
	}

	@Test
	public void elixirRestoresEnergyByChargesUpToFull() throws Exception {
		start();
		p.give(17);
		// Sets a negative type, the same marker held() reads, before any use of item 17.
		GameData.itemTypes[24] = -13;
		p.set("elixirCount", Byte.valueOf((byte) 2));
		// At full energy a use spends nothing.
		p.use(17);
		assertEquals(2, p.number("elixirCount"));
		p.set("energy", Integer.valueOf(30));
		p.use(17);
		// One charge takes energy from 30 to 80, and the next one is capped at 100. The item
		// leaves the slots only when elixirCount reaches 0.
		assertEquals(80, p.number("energy"));
		assertEquals("\u0421\u0438\u043b\u044b \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u044b", p.text("noticeLines"));
		assertEquals(1, p.number("elixirCount"));
		assertTrue(held(17));
		p.use(17);
		assertEquals(100, p.number("energy"));
		assertEquals(0, p.number("elixirCount"));
		assertFalse(held(17));
	}

	@Test
	public void mapOpensTheFloorPlanAndZeroClosesIt() throws Exception {
		start();
		assertEquals(19, slots()[1]);
		p.use(19);
		assertEquals(5, p.number("state"));
		p.hold(48, 1);
		assertEquals(1, p.number("state"));
	}

	@Test
	public void registerBookOpensAndTurnsItsPages() throws Exception {
		start();
		p.give(20);
		// Marks pages 43 and 48 with negative types. The chapter count assertions below, 2 and
		// then 3, rely on these pages.
		GameData.itemTypes[43] = -24;
		GameData.itemTypes[48] = -25;
		p.use(20);
		assertEquals(4, p.number("state"));
		assertEquals("ИСТОРИЯ", p.get("statusText"));
		String[] dates = { "23 декабря", "24 декабря" };
		for (int k = 0; k < 2; k++) {
			// Each -4 turns one chapter forward. After the loop, -3 goes back to the first dated
			// page.
			p.hold(-4, 1);
			assertEquals(2 + k, p.number("chapter"));
			assertEquals("РЕГИСТР. КНИГА", p.get("statusText"));
			assertTrue(p.text("textLines").startsWith(dates[k]));
		}
		p.hold(-3, 1);
		assertTrue(p.text("textLines").startsWith(dates[0]));
		// Key 48 leaves the book and returns to state 1, as in the map test.
		p.hold(48, 1);
		assertEquals(1, p.number("state"));
	}

	@Test
	public void aPageFoundOpensTheRegisterBook() throws Exception {
		start();
		p.give(20);
		through(0, 3);
		face(70, 87, -4, 64);
		// Container 64 gives books 27 and 29, then page 43, one a search.
		p.hold(-5, 1);
		p.hold(-5, 1);
		assertEquals(1, p.number("state"));
		p.hold(-5, 1);
		// The third search opens the book directly instead of adding the page to the slots, which
		// the held(43) check confirms.
		assertEquals(4, p.number("state"));
		assertEquals("РЕГИСТР. КНИГА", p.get("statusText"));
		assertTrue(p.text("textLines").startsWith("23 декабря"));
		assertTrue(GameData.itemTypes[43] < 0 && !held(43));
		p.hold(-3, 1);
		assertEquals("ИСТОРИЯ", p.get("statusText"));
	}

	@Test
	public void twoCupsOnTheStoveGiveKey105() throws Exception {
		start();
		through(0, 10);
		p.give(21);
		p.give(22);
		face(60, 87, -3, 0);
		p.use(21);
		assertFalse(held(21));
		assertEquals(1, GameData.puzzleCounters[0]);
		assertFalse(held(2));
		p.use(22);
		assertTrue(held(2));
	}

	@Test
	public void booksGoOnlyOnTheirShelvesAndAllThreeGiveTheReward() throws Exception {
		start();
		// Presetting this puzzle as solved puts the shelves in the state the test needs without
		// playing the earlier steps.
		GameData.puzzleSolved[1] = true;
		through(0, 1);
		p.give(28);
		p.give(29);
		face(60, 87, -4, 18);
		p.use(28);
		assertEquals("\u0410\u043d\u043d\u0430, \"\u042d\u0442\u0430 \u043a\u043d\u0438\u0433\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u044c\u0441\u044f \u043d\u0435 \u0437\u0434\u0435\u0441\u044c.\"", p.text("noticeLines"));
		assertTrue(held(28));
		p.use(29);
		assertTrue(GameData.puzzleSolved[3]);
		assertFalse(held(29) || held(6));
		face(60, 87, -3, 16);
		p.use(28);
		assertTrue(held(6) && held(7) && held(30));
		assertTrue(p.text("noticeLines").startsWith("\u0422\u0435\u043f\u0435\u0440\u044c \u0432\u0441\u0435 \u043a\u043d\u0438\u0436\u043d\u044b\u0435 \u043f\u043e\u043b\u043a\u0438 \u0432 \u043f\u043e\u0440\u044f\u0434\u043a\u0435."));
	}

	@Test
	public void knifeOnTheCobwebGivesKey109() throws Exception {
		start();
		// Setting this unit's state before entering the room makes the cobweb reachable for this
		// test.
		GameData.unitStates[GameData.roomUnitStarts[7]] = 5;
		through(0, 14);
		p.give(30);
		face(90, 87, -3, 32);
		p.use(30);
		assertTrue(GameData.puzzleSolved[5]);
		assertFalse(held(30));
		assertTrue(held(9));
	}

	@Test
	public void saveBookSavesAndTheMenuLoadsTheLastSave() throws Exception {
		start();
		assertEquals(18, slots()[0]);
		p.use(18);
		assertEquals("\u0418\u0433\u0440\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0430", p.text("noticeLines"));
		through(0, 10);
		p.give(17);
		p.set("energy", Integer.valueOf(60));
		p.hold(-4, 1);
		int x = p.number("playerX");
		p.use(18);
		// A second save still leaves one record, so a save replaces record 1 instead of adding
		// another.
		assertEquals(1, Prefs.recordCount("DT2_"));
		// Changes after the save: another spot, room, energy, items and doors.
		through(0, 11);
		p.set("energy", Integer.valueOf(20));
		GameData.doorOpen[10] = false;
		p.give(0);
		p.hold(-6, 1);
		// Key -6 leaves play for menu state 3. Each -2 moves the selection down one entry.
		assertEquals(3, p.state());
		p.press(-2);
		p.press(-2);
		assertEquals("Загрузить игру", p.menuItems()[2]);
		p.press(-5);
		assertEquals(11, p.state());
		p.press(-6);
		assertEquals(10, p.state());
		assertEquals(1, p.number("state"));
		assertEquals(1, p.number("mapIndex"));
		assertEquals(x, p.number("playerX"));
		assertEquals(60, p.number("energy"));
		assertTrue(GameData.doorOpen[10]);
		assertTrue(held(17));
		assertFalse(held(0));
		assertEquals(3, p.number("slotCount"));
		// The load builds the draw layers as a new game and a room entry do: roomUnitCount + 3.
		assertArrayEquals(new int[] { 0, 1, 2, -1, -1, -1 }, (int[]) p.get("drawOrder"));
	}

	@Test
	public void aSaveLoadsAfterARestartAndLoadReadsBackAllThatSaveWrote() throws Exception {
		// The test changes a wide set of fields before saving, so that comparing two saves checks
		// every part the save writes.
		start();
		through(0, 10);
		p.hold(-3, 1);
		p.give(17);
		p.give(27);
		p.set("energy", Integer.valueOf(55));
		p.set("elixirCount", Byte.valueOf((byte) 1));
		GameData.puzzleSolved[2] = true;
		GameData.puzzleCounters[0] = 1;
		GameData.unitEnabled[1] = false;
		((byte[]) p.get("actionCounters"))[3] = 4;
		((int[]) p.get("dollX"))[1] = 7;
		// The raw record is kept, to be compared with a save made after the load.
		p.use(18);
		byte[] saved = Prefs.get("DT2_", 1);
		p = p.restart();
		// A new start holds the world as the class loads it.
		for (int k = 0; k < GameData.itemTypes.length; k++) {
			// Math.abs clears the negative held marker that static fields would otherwise carry
			// over into the new start.
			GameData.itemTypes[k] = (byte) Math.abs(GameData.itemTypes[k]);
		}
		Arrays.fill(GameData.doorOpen, false);
		Arrays.fill(GameData.puzzleSolved, false);
		Arrays.fill(GameData.puzzleCounters, (byte) 0);
		Arrays.fill(GameData.unitEnabled, true);
		Arrays.fill(GameData.roomVisitTicks, 0);
		Arrays.fill((int[]) p.get("dollX"), -1);
		p.toMenu();
		// After a restart the entry under test is at index 1, not at index 2 as in the in-game
		// menu above.
		assertEquals("Загрузить игру", p.menuItems()[1]);
		p.press(-2);
		p.press(-5);
		assertEquals(10, p.state());
		assertEquals(1, p.number("mapIndex"));
		assertEquals(55, p.number("energy"));
		assertTrue(GameData.doorOpen[10] && held(17) && held(27));
		p.use(18);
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
		assertEquals(2, p.number("mapIndex"));
		p.use(18);
		assertEquals("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0432 \u043a\u043e\u043c\u043d\u0430\u0442\u0435 \u043f\u0440\u0438\u0437\u0440\u0430\u043a\u0438.", p.text("noticeLines"));
		// The stairs of R215 take her up to R301.
		through(1, 56);
		assertEquals(2, p.number("floor"));
		p.use(18);
		assertTrue(p.text("messageLines").startsWith("\u0412\u044b \u043d\u0435 \u043c\u043e\u0436\u0435\u0442\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0442\u044c"));
		assertTrue(p.text("messageLines").contains("3-\u043c \u042d\u0442\u0430\u0436\u0435."));
		// Both saves were refused, so no store was ever created and the menu offers no load.
		assertFalse(Prefs.exists("DT2_"));
		p.hold(-6, 1);
		assertEquals(3, p.state());
		assertFalse(Arrays.asList(p.menuItems()).contains("Загрузить игру"));
	}
}
