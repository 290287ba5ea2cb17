import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// Jobs 5, 6, 7 and 11 of issue 7 (new game, walking and doors, search and inventory, floor change)
// and the door, inventory and room-clamp rules they rest on.
public class WorldTest {

	private Phone p;

	@After
	public void tearDown() throws Exception {
		if (p != null) {
			p.close();
		}
	}

	private int i(String field) {
		return ((Number) p.get(field)).intValue();
	}

	private String lines(String field) {
		StringBuffer b = new StringBuffer();
		String[] l = (String[]) p.get(field);
		for (int k = 0; k < l.length; k++) {
			b.append(l[k]);
		}
		return b.toString();
	}

	// Steps until Anna plays and the room label's first blink, which holds back all keys, is over.
	private void ready() {
		p.stepUntil(() -> i("state") == 1 && i("blinkTime") <= i("tickCount"), 200);
	}

	private void walk(int key, int frames) {
		p.hold(key);
		p.step(frames);
		p.release(key);
	}

	private void fire() {
		p.press(-5);
		p.step(1);
	}

	private void at(int room, int x, int y) {
		p.set("mapIndex", Byte.valueOf((byte) room));
		p.set("targetX", Integer.valueOf(x));
		p.set("posY", Integer.valueOf(y));
	}

	private void where(int floor, int room, int x, int y) {
		assertEquals(floor, i("floor"));
		assertEquals(room, i("mapIndex"));
		assertEquals(x, i("targetX"));
		assertEquals(y, i("posY"));
		assertEquals("R" + ((floor + 1) * 100 + room + 1), p.get("elevatorMessage"));
	}

	@Test
	public void newGameThroughTheConfirmationScrollsTheIntroAndStandsAnnaInR101() throws Exception {
		p = new Phone();
		p.newGame();
		ready();
		walk(-4, 4);
		p.press(-6);
		p.step(1);
		assertEquals(3, p.state());
		p.press(-2);
		p.press(-5);
		assertEquals(11, p.state());
		p.press(-6);
		assertEquals(10, p.state());
		assertEquals(0, i("state"));
		walk(-2, 13);
		assertEquals(3, i("firstLine"));
		walk(-1, 6);
		assertEquals(1, i("firstLine"));
		fire();
		assertEquals(12, i("state"));
		assertTrue(lines("itemNames").startsWith("Анна, \"Где я?"));
		p.stepUntil(() -> i("state") == 1, 60);
		where(0, 0, 30, 87);
	}

	// The slip of piece 2: up on the intro's first tick sent its line index to -1.
	@Test
	public void upOnTheIntrosFirstTickKeepsItsFirstLine() throws Exception {
		p = new Phone();
		p.toMenu();
		p.press(-5);
		walk(-1, 1);
		assertEquals(0, i("state"));
		assertEquals(0, i("firstLine"));
		assertEquals(13, i("cameraOffset"));
	}

	@Test
	public void annaWalksWithTheDirectionsAndPassesOnlyAnOpenDoor() throws Exception {
		p = new Phone();
		p.newGame();
		ready();
		walk(-4, 2);
		walk(-2, 1);
		where(0, 0, 40, 92);
		walk(-3, 1);
		walk(-1, 2);
		where(0, 0, 35, 82);
		// R101's box (x 34..46, reaching down to y 70) stops her going on up under it, 2 px short
		// of the room's top (75, which she reaches elsewhere).
		walk(-1, 3);
		where(0, 0, 35, 77);
		// Door 10 at R101's left edge is closed: Anna stops at the room's edge.
		walk(-3, 10);
		assertEquals(0, i("mapIndex"));
		assertEquals(1, i("state"));
		GameData.checked[10] = true;
		p.set("cameraX", Integer.valueOf(60));
		walk(-3, 1);
		// R102, on the spot of the door's other side, with the camera snapped to the room.
		where(0, 1, GameData.doorEntryX[11], GameData.levels[11]);
		assertEquals(0, i("cameraX"));
	}

	@Test
	public void searchGivesTheItemsOneByOneAndStarHashShowTheirNameThenDescription() throws Exception {
		p = new Phone();
		p.newGame();
		ready();
		// R101's box holds items 20, 23, 0 and 17, given one per search.
		walk(-4, 1);
		fire();
		assertTrue(GameData.itemTypes[20] < 0);
		assertEquals("Вы нашли Регистр. Книга!", lines("choices"));
		assertEquals(20, i("bounceState"));
		p.stepUntil(() -> i("state") == 1, 80);
		p.stepUntil(() -> i("bounceState") == -1, 20);
		fire();
		assertEquals("Вы нашли ловушку, Падающие Кольца!", lines("choices"));
		fire();
		assertEquals("Вы нашли Ключ 102!", lines("choices"));
		fire();
		fire();
		assertEquals("Здесь ничего нет.", lines("choices"));
		assertArrayEquals(new byte[] { 18, 19, 20, 23, 0, 17, -1 }, Arrays.copyOf((byte[]) p.get("slots"), 7));
		assertEquals(6, i("slotCount"));
		p.press(42);
		p.step(1);
		assertEquals("Ключ 102", lines("choices"));
		p.step(21);
		assertEquals("Ключ от 102", lines("choices"));
		p.press(35);
		p.step(1);
		assertEquals("Эликсир", lines("choices"));
	}

	// Up into a stair door: the ride (state 3) runs, then Anna plays on the other floor.
	private void ride() {
		p.hold(-1);
		p.stepUntil(() -> i("state") != 1, 5);
		p.release(-1);
		p.stepUntil(() -> i("state") == 3, 80);
		ready();
	}

	@Test
	public void stairDoorsRideAnnaBetweenTheThreeFloors() throws Exception {
		p = new Phone();
		p.newGame();
		ready();
		// The stairs as scenes 2 and 5 leave them: open.
		GameData.checked[24] = GameData.checked[25] = GameData.checked[56] = GameData.checked[57] = true;
		at(12, 64, 80);
		ride();
		where(1, 1, GameData.doorEntryX[25], GameData.levels[25]);
		at(14, 64, 80);
		ride();
		where(2, 0, GameData.doorEntryX[57], GameData.levels[57]);
		ride();
		where(1, 14, GameData.doorEntryX[56], GameData.levels[56]);
		at(1, 80, 80);
		ride();
		where(0, 12, GameData.doorEntryX[24], GameData.levels[24]);
	}

	// Walks with key held until Anna changes room, then waits for her to play there.
	private void through(int key) {
		int room = i("mapIndex");
		p.hold(key);
		p.stepUntil(() -> i("mapIndex") != room, 30);
		p.release(key);
		ready();
	}

	// Gives item as if found: held (negative type) in the next slot, selected.
	private void give(int item) {
		GameData.itemTypes[item] = (byte) -GameData.itemTypes[item];
		int n = i("slotCount");
		((byte[]) p.get("slots"))[n] = (byte) item;
		p.set("slotCount", Integer.valueOf(n + 1));
		p.set("matchIndex", Integer.valueOf(n));
	}

	@Test
	public void yAndXStayInsideTheRoom() throws Exception {
		p = new Phone();
		p.newGame();
		ready();
		// y stays in 75..100; x in 20..108 at the top, widening by half the depth to 8..120.
		walk(-4, 8);
		walk(-1, 5);
		walk(-3, 12);
		where(0, 0, 20, 75);
		walk(-2, 6);
		walk(-3, 3);
		where(0, 0, 8, 100);
		walk(-4, 25);
		where(0, 0, 120, 100);
	}

	@Test
	public void doorPairsOpenAndCloseOnBothSides() throws Exception {
		p = new Phone();
		p.newGame();
		ready();
		give(0);
		walk(-3, 4);
		p.press(48);
		p.step(1);
		assertTrue(GameData.checked[10] && GameData.checked[GameData.pairedIndex[10]]);
		through(-3);
		where(0, 1, 88, 87);
		through(-4);
		where(0, 0, 40, 87);
		// R103 locks its door (5, whose other side is 7) behind Anna while its ghost lives; the door
		// open as key 103 leaves it.
		GameData.checked[5] = GameData.checked[7] = true;
		at(1, 64, 95);
		through(-2);
		where(0, 2, 64, 92);
		assertFalse(GameData.checked[5] || GameData.checked[7]);
		walk(-1, 4);
		assertEquals(2, i("mapIndex"));
		assertEquals(75, i("posY"));
	}

	@Test
	public void starAndHashStopAtTheEndsAndElixirsShareASlot() throws Exception {
		p = new Phone();
		p.newGame();
		ready();
		p.press(42);
		p.step(1);
		assertEquals(0, i("matchIndex"));
		assertEquals("Сохраняющая книга", lines("choices"));
		p.press(35);
		p.step(1);
		p.press(35);
		p.step(1);
		assertEquals(1, i("matchIndex"));
		assertEquals("Карта", lines("choices"));
		// One elixir (35) held; the other items of R101's box before its elixir (17) taken.
		give(35);
		p.set("comboCount", Byte.valueOf((byte) 1));
		give(20);
		give(23);
		give(0);
		walk(-4, 1);
		fire();
		assertTrue(GameData.itemTypes[17] < 0);
		assertEquals(6, i("slotCount"));
		assertEquals(2, i("matchIndex"));
		p.press(42);
		p.step(1);
		p.press(35);
		p.step(1);
		assertEquals("Эликсир x 2", lines("choices"));
	}
}
