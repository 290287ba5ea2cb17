import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

// New game, walking and doors, search and inventory, and floor change,
// and the door, inventory and room-clamp rules they rest on.
public class WorldTest {

	private Phone p;

	@After
	public void tearDown() throws Exception {
		Phone.close(p);
	}

	private void fire() {
		// The press takes effect only on the tick that follows.
		p.press(-5);
		p.step(1);
	}

	private void at(int room, int x, int y) {
		p.set("mapIndex", Byte.valueOf((byte) room));
		p.set("playerX", Integer.valueOf(x));
		p.set("playerY", Integer.valueOf(y));
	}

	private void where(int floor, int room, int x, int y) {
		assertEquals(floor, p.number("floor"));
		assertEquals(room, p.number("mapIndex"));
		assertEquals(x, p.number("playerX"));
		assertEquals(y, p.number("playerY"));
		// Floor 0, room 0 gives R101; floor 1, room 14 gives R215.
		assertEquals("R" + ((floor + 1) * 100 + room + 1), p.get("roomLabel"));
	}

	@Test
	public void newGameThroughTheConfirmationScrollsTheIntroAndStandsAnnaInR101() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		p.hold(-4, 4);
		p.press(-6);
		p.step(1);
		assertEquals(3, p.state());
		p.press(-2);
		p.press(-5);
		assertEquals(11, p.state());
		p.press(-6);
		assertEquals(10, p.state());
		assertEquals(0, p.number("state"));
		p.hold(-2, 13);
		assertEquals(3, p.number("firstLine"));
		p.hold(-1, 6);
		assertEquals(1, p.number("firstLine"));
		fire();
		assertEquals(12, p.number("state"));
		assertTrue(p.text("messageLines").startsWith("Анна, \"Где я?"));
		p.stepUntil(() -> p.number("state") == 1, 60);
		where(0, 0, 30, 87);
	}

	// Up on the intro's first tick must not send its line index to -1.
	@Test
	public void upOnTheIntrosFirstTickKeepsItsFirstLine() throws Exception {
		p = new Phone();
		p.toMenu();
		p.press(-5);
		p.hold(-1, 1);
		assertEquals(0, p.number("state"));
		assertEquals(0, p.number("firstLine"));
		assertEquals(13, p.number("textScrollY"));
	}

	@Test
	public void annaWalksWithTheDirectionsAndPassesOnlyAnOpenDoor() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		p.hold(-4, 2);
		p.hold(-2, 1);
		where(0, 0, 40, 92);
		p.hold(-3, 1);
		p.hold(-1, 2);
		where(0, 0, 35, 82);
		// R101's box (x 34..46, reaching down to y 70) stops her going on up under it, 2 px short
		// of the room's top (75, which she reaches elsewhere).
		p.hold(-1, 3);
		where(0, 0, 35, 77);
		// Door 10 at R101's left edge is closed: Anna stops at the room's edge.
		p.hold(-3, 10);
		assertEquals(0, p.number("mapIndex"));
		assertEquals(1, p.number("state"));
		GameData.doorOpen[10] = true;
		// The camera is moved off zero first, so the check below proves it snaps to R102 rather
		// than passing by chance.
		p.set("cameraX", Integer.valueOf(60));
		p.hold(-3, 1);
		// R102, on the spot of the door's other side, with the camera snapped to the room.
		where(0, 1, GameData.doorEntryX[11], GameData.doorEntryY[11]);
		assertEquals(0, p.number("cameraX"));
	}

	@Test
	public void searchGivesTheItemsOneByOneAndStarHashShowTheirNameThenDescription() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		// R101's box holds items 20, 23, 0 and 17, given one per search.
		p.hold(-4, 1);
		fire();
		// A taken item's type goes negative.
		assertTrue(GameData.itemTypes[20] < 0);
		assertEquals("Вы нашли Регистр. Книга!", p.text("noticeLines"));
		assertEquals(20, p.number("flyingItem"));
		p.stepUntil(() -> p.number("state") == 1, 80);
		// Waits for the found item to land (-1) before the next search.
		p.stepUntil(() -> p.number("flyingItem") == -1, 20);
		fire();
		assertEquals("Вы нашли ловушку, Падающие Кольца!", p.text("noticeLines"));
		fire();
		assertEquals("Вы нашли Ключ 102!", p.text("noticeLines"));
		fire();
		fire();
		assertEquals("Здесь ничего нет.", p.text("noticeLines"));
		// Slots 0 and 1 start with 18 and 19. The trap (23) takes a slot like the other finds. A
		// -1 marks the end of the filled slots.
		assertArrayEquals(new byte[] { 18, 19, 20, 23, 0, 17, -1 }, Arrays.copyOf((byte[]) p.get("slots"), 7));
		assertEquals(6, p.number("slotCount"));
		// Star steps the selection back from the elixir in slot 5 to key 102 in slot 4.
		p.press(42);
		p.step(1);
		assertEquals("Ключ 102", p.text("noticeLines"));
		// After 21 more ticks the name gives way to the item's description.
		p.step(21);
		assertEquals("Ключ от 102", p.text("noticeLines"));
		p.press(35);
		p.step(1);
		assertEquals("Эликсир", p.text("noticeLines"));
		// A glyph wider than the line still wraps onto a line of its own.
		assertArrayEquals(new String[] { "1", "0", "2" }, BookScreen.smallFont.wrapText("102".toCharArray(), 1));
	}

	// Up into a stair door: the ride (state 3) runs, then Anna plays on the other floor.
	private void ride() {
		p.holdUntil(-1, () -> p.number("state") != 1, 5);
		p.stepUntil(() -> p.number("state") == 3, 80);
		p.settle();
	}

	@Test
	public void stairDoorsRideAnnaBetweenTheThreeFloors() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		// The stairs as scenes 2 and 5 leave them: open.
		GameData.doorOpen[24] = GameData.doorOpen[25] = GameData.doorOpen[56] = GameData.doorOpen[57] = true;
		at(12, 64, 80);
		ride();
		where(1, 1, GameData.doorEntryX[25], GameData.doorEntryY[25]);
		at(14, 64, 80);
		ride();
		where(2, 0, GameData.doorEntryX[57], GameData.doorEntryY[57]);
		ride();
		where(1, 14, GameData.doorEntryX[56], GameData.doorEntryY[56]);
		at(1, 80, 80);
		ride();
		where(0, 12, GameData.doorEntryX[24], GameData.doorEntryY[24]);
	}

	// Walks with key held until Anna changes room, then waits for her to play there.
	private void through(int key) {
		int room = p.number("mapIndex");
		// The room is held in a local so the lambda can compare against it.
		p.holdUntil(key, () -> p.number("mapIndex") != room, 30);
		p.settle();
	}

	// Gives item as if found (see Phone.give) and selects it.
	private void give(int item) {
		p.give(item);
		// A given item is the last slot, so this selects it.
		p.set("selectedSlot", Integer.valueOf(p.number("slotCount") - 1));
	}

	@Test
	public void yAndXStayInsideTheRoom() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		// y stays in 75..100; x in 20..108 at the top, widening by half the depth to 8..120.
		p.hold(-4, 8);
		p.hold(-1, 5);
		p.hold(-3, 12);
		where(0, 0, 20, 75);
		p.hold(-2, 6);
		p.hold(-3, 3);
		where(0, 0, 8, 100);
		p.hold(-4, 25);
		where(0, 0, 120, 100);
	}

	@Test
	public void doorPairsOpenAndCloseOnBothSides() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		give(0);
		p.hold(-3, 4);
		// Key 48 uses the selected key on door 10. Both that door and its paired side must open.
		p.press(48);
		p.step(1);
		assertTrue(GameData.doorOpen[10] && GameData.doorOpen[GameData.pairedIndex[10]]);
		through(-3);
		where(0, 1, 88, 87);
		through(-4);
		where(0, 0, 40, 87);
		// R103 locks its door (5, whose other side is 7) behind Anna while its ghost lives; the door
		// open as key 103 leaves it.
		GameData.doorOpen[5] = GameData.doorOpen[7] = true;
		at(1, 64, 95);
		through(-2);
		where(0, 2, 64, 92);
		assertFalse(GameData.doorOpen[5] || GameData.doorOpen[7]);
		// With the door shut, going up stops at the room's top (75) and leaves her in R103.
		p.hold(-1, 4);
		assertEquals(2, p.number("mapIndex"));
		assertEquals(75, p.number("playerY"));
	}

	// A riddle part is held while it flies to the strip but takes no slot, so the elixir found
	// right after it must not write the part over the item in the last slot.
	@Test
	public void aFindThatTakesNoSlotLeavesTheSlotsAsTheyAre() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		at(12, 70, 87);
		p.holdUntil(-4, () -> p.number("touchedTile") != -1 && Sprites.tileIds[0][p.number("touchedTile")] == 66, 20);
		// R113's chest gives item 33 (taken here), riddle part 57 and elixir 39, one a search.
		give(33);
		fire();
		// Part 57 is in flight and still takes no slot when the next search gives the elixir.
		assertEquals(57, p.number("flyingItem"));
		fire();
		assertArrayEquals(new byte[] { 18, 19, 33, 39, -1 }, Arrays.copyOf((byte[]) p.get("slots"), 5));
	}

	@Test
	public void starAndHashStopAtTheEndsAndElixirsShareASlot() throws Exception {
		p = new Phone();
		p.newGame();
		p.settle();
		p.press(42);
		p.step(1);
		// Star at slot 0 stays at 0.
		assertEquals(0, p.number("selectedSlot"));
		assertEquals("Сохраняющая книга", p.text("noticeLines"));
		p.press(35);
		p.step(1);
		p.press(35);
		p.step(1);
		// With two slots, the second hash stays on slot 1.
		assertEquals(1, p.number("selectedSlot"));
		assertEquals("Карта", p.text("noticeLines"));
		// One elixir (35) held; the other items of R101's box before its elixir (17) taken.
		give(35);
		// The held elixir is counted here by hand, so the found one makes the count 2 and the name
		// shows "x 2".
		p.set("elixirCount", Byte.valueOf((byte) 1));
		give(20);
		give(23);
		give(0);
		p.hold(-4, 1);
		fire();
		assertTrue(GameData.itemTypes[17] < 0);
		// Six slots, not seven: elixir 17 joins the slot of elixir 35 instead of taking one of its
		// own.
		assertEquals(6, p.number("slotCount"));
		// The selection lands on the shared elixir slot, slot 2.
		assertEquals(2, p.number("selectedSlot"));
		p.press(42);
		p.step(1);
		p.press(35);
		p.step(1);
		assertEquals("Эликсир x 2", p.text("noticeLines"));
	}
}
