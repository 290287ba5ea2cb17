import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class StoryTest {

	private Phone p;

	@After
	public void tearDown() throws Exception {
		Phone.close(p);
	}

	private void play() throws Exception {
		p = new Phone();
		p.newGame();
	}

	// Steps until Anna can move again in play (state 1, label blink over); fire closes messages.
	private void settle() {
		// Gives up after 3000 frames. Fire is pressed only on the message state (12) once
		// messageTimer is under 50.
		for (int t = 0; p.number("state") != 1 || p.number("blinkTime") > p.number("tickCount"); t++) {
			assertTrue("settled", t < 3000);
			if (p.number("state") == 12 && p.number("messageTimer") < 50) {
				p.press(-5);
			}
			p.step(1);
		}
	}

	// Puts Anna at the edge of door d (room doorRooms[d] of floor f, door open) and walks her
	// through it with the direction of its edge; the game's door code takes her behind it.
	private void through(int f, int d) {
		settle();
		// Moving to another floor loads its sprites, sets floor and resets the states of that
		// floor's units.
		if (p.number("floor") != f) {
			Sprites.loadFloor(f);
			p.set("floor", Byte.valueOf((byte) f));
			for (int k = 0; k < GameData.floorUnitCounts[f]; k++) {
				GameData.unitStates[k] = 0;
			}
		}
		p.set("mapIndex", Byte.valueOf(GameData.doorRooms[d]));
		GameData.doorOpen[d] = true;
		// The edge object picks the start point and key. Edge 5 uses x 14 with -3, edge 6 x 114
		// with -4, edge 29 y 75 with -1 and edge 4 y 100 with -2. Otherwise the door's entry point
		// is used with -2.
		int edge = Sprites.objectIds[85 + d];
		p.set("playerX", Integer.valueOf(edge == 5 ? 14 : edge == 6 ? 114 : GameData.doorEntryX[d]));
		p.set("playerY", Integer.valueOf(edge == 29 ? 75 : edge == 4 ? 100 : GameData.doorEntryY[d]));
		int k = edge == 5 ? -3 : edge == 6 ? -4 : edge == 29 ? -1 : -2;
		p.hold(k, 1);
		// A single frame must carry Anna into the room of the paired door.
		assertEquals(GameData.doorRooms[GameData.pairedIndex[d]], p.number("mapIndex"));
	}

	// Fire struggles Anna free of a ghost's grab.
	private void free() {
		// Allows at most 15 presses of fire to break free.
		for (int t = 0; p.number("playerState") == 3; t++) {
			assertTrue(t < 15);
			p.press(-5);
			p.step(1);
		}
	}

	// Paints the blank pictures 7 and 8 red and blue, to see which one the ending shows.
	private void mark() throws Exception {
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("renderer");
		f.setAccessible(true);
		java.lang.reflect.Field g = ImageGraphics.class.getDeclaredField("images");
		g.setAccessible(true);
		Image[] im = (Image[]) g.get(f.get(p.router));
		for (int k = 7; k <= 8; k++) {
			// Plain 112x24 images, so a pixel of the ending tells which one is shown.
			im[k] = Image.createImage(112, 24);
			Graphics c = im[k].getGraphics();
			c.setColor(k == 7 ? 0xff0000 : 0xff);
			c.fillRect(0, 0, 112, 24);
		}
	}

	// The top banner's text, its wrapped lines joined again.
	private String banner() {
		String[] l = (String[]) p.get("noticeLines");
		String s = l[0];
		// Joins lines with a space unless the line before already ends with one.
		for (int k = 1; k < p.number("noticeLineCount"); k++) {
			s += (s.endsWith(" ") ? "" : " ") + l[k];
		}
		return s;
	}

	private boolean held(int n) {
		// Held items have negative types (see Phone.give).
		return GameData.itemTypes[n] < 0;
	}

	// In R103 the ghost chases and grabs Anna, energy falls, fire struggles free, and the
	// rings trap set with 0 hits the ghost; with it gone the room gives keys 106 and 107 once and
	// its door opens.
	@Test
	public void ghostGrabsAnnaFireFreesHerAndATrapClearsTheRoom() throws Exception {
		play();
		p.give(25);
		through(0, 7);
		assertFalse("door 5 locks behind Anna", GameData.doorOpen[5]);
		settle();
		p.stepUntil(() -> p.number("playerState") == 3, 300);
		// Ghost unit state 2 is grabbing. It becomes 3 once Anna is free, 4 when hit and 5 once
		// gone.
		assertEquals(2, GameData.unitStates[0]);
		int e = p.number("energy");
		p.step(10);
		// Ten ticks held cost 5 energy, i.e. 1 every 2 ticks.
		assertEquals(e - 5, p.number("energy"));
		free();
		assertEquals(3, GameData.unitStates[0]);
		p.use(25);
		p.stepUntil(() -> GameData.unitStates[0] == 4, 40);
		p.stepUntil(() -> GameData.unitStates[0] == 5, 20);
		assertTrue(held(4) && held(5) && GameData.doorOpen[5]);
		assertEquals("Вы нашли Ключ 106 и Ключ 107!", banner());
		// Gone stays gone: back in the room the ghost is not there and nothing is given again.
		int n = p.number("slotCount");
		through(0, 3);
		through(0, 2);
		settle();
		assertEquals(5, GameData.unitStates[0]);
		assertFalse(GameData.unitEnabled[0]);
		assertTrue(GameData.doorOpen[5]);
		assertEquals(n, p.number("slotCount"));
		p.step(2);
		// noticeEndTick before tickCount means no banner is showing.
		assertTrue("no banner again", p.number("noticeEndTick") < p.number("tickCount"));
	}

	// Energy and death: held by a ghost Anna loses 1 energy every 2 ticks; at 0 she dies and the
	// "continue?" menu (state 9) offers to continue with full energy or to go to the main menu,
	// which also ends the game.
	@Test
	public void deathOffersContinueWithFullEnergyOrTheMainMenu() throws Exception {
		play();
		through(0, 7);
		settle();
		// From 6 energy, 12 held ticks reach 0.
		p.set("energy", Integer.valueOf(6));
		p.stepUntil(() -> p.number("playerState") == 3, 300);
		p.stepUntil(() -> p.number("playerState") == 5, 20);
		assertEquals(0, p.number("energy"));
		p.stepUntil(() -> p.number("state") == 9, 20);
		assertEquals(0, p.number("menuIndex"));
		p.press(-5);
		p.step(1);
		assertEquals(1, p.number("state"));
		assertEquals(100, p.number("energy"));
		assertEquals(0, p.number("playerState"));
		p.set("energy", Integer.valueOf(1));
		p.stepUntil(() -> p.number("state") == 9, 300);
		// Down moves the continue menu to entry 1, the main menu.
		p.hold(-2, 1);
		assertEquals(1, p.number("menuIndex"));
		p.press(-5);
		p.step(1);
		assertEquals(3, p.state());
		assertEquals(0, p.number("state"));
		assertEquals(0, p.number("mapIndex"));
		assertEquals(100, p.number("energy"));
	}

	// Trap timing from GameData.itemValues (value % 1000 set-up ticks, value / 1000 ticks until it
	// falls) and its range: trap 33 (20001) sets up for 1 tick and moving cancels it; set behind
	// Anna it misses the ghost holding her; set in front it falls 20 ticks later, not before, and
	// hits the ghost, which frees her.
	@Test
	public void trapSetsUpFallsAfterItsTicksAndHitsWithinItsRange() throws Exception {
		play();
		p.give(33);
		settle();
		p.use(33);
		assertEquals(2, p.number("playerState"));
		// Value 20001 means 1 set-up tick (20001 % 1000) and then 20 ticks (20001 / 1000) until
		// the trap falls.
		assertEquals(p.number("tickCount") + 1, p.number("activateTick"));
		assertEquals(p.number("activateTick") + 20, p.number("trapSpringTick"));
		p.hold(-4, 1);
		// -1 means no trap is pending.
		assertEquals(-1, p.number("trapSpringTick"));
		through(0, 7);
		settle();
		p.use(33);
		p.stepUntil(() -> p.number("playerState") == 3, 30);
		p.stepUntil(() -> p.number("trapSpringTick") == -1, 40);
		assertEquals(2, GameData.unitStates[0]);
		free();
		// Set the trap 15 ticks before invulnerability ends, so the next grab comes before the
		// fall 21 ticks later.
		p.stepUntil(() -> p.number("tickCount") == p.number("invulnerableUntil") - 15, 30);
		p.use(33);
		final int end = p.number("trapSpringTick");
		p.stepUntil(() -> p.number("playerState") == 3, 15);
		// One tick before the fall the ghost still holds Anna, so the trap does not fall early.
		p.stepUntil(() -> p.number("tickCount") == end - 1, 20);
		assertEquals(2, GameData.unitStates[0]);
		p.step(1);
		assertEquals(4, GameData.unitStates[0]);
		assertEquals(0, p.number("playerState"));
	}

	// Unit states: Daniel in R108 (entered by its east door, so without his scene) only wanders,
	// at most 1 px a tick, and never grabs Anna standing by him.
	@Test
	public void danielOnlyWanders() throws Exception {
		play();
		through(0, 14);
		settle();
		for (int t = 0; t < 40; t++) {
			// Unit 2 is Daniel in R108.
			int x = GameData.unitX[2];
			p.step(1);
			assertEquals(0, GameData.unitStates[2]);
			assertTrue(Math.abs(GameData.unitX[2] - x) <= 1);
			assertEquals(0, p.number("playerState"));
		}
	}

	// The first visit of R105 starts the tutorial (scene 0); fire closes a message once
	// its first 10 ticks are over; the scene runs to its end (the rings 23 become trap 25, which
	// kills the room's ghost) and play (state 1) goes on.
	@Test
	public void firstVisitOfR105RunsTheTutorial() throws Exception {
		play();
		p.give(23);
		through(0, 6);
		assertEquals(12, p.number("state"));
		assertEquals(0, p.number("subState"));
		p.step(5);
		p.press(-5);
		p.step(1);
		assertEquals(12, p.number("state"));
		p.step(5);
		p.press(-5);
		p.step(1);
		assertEquals(6, p.number("state"));
		p.stepUntil(() -> p.number("state") == 1, 1000);
		settle();
		assertEquals(16, ((byte[]) p.get("actionCounters"))[0]);
		assertTrue(held(25));
		assertEquals(25, ((byte[]) p.get("slots"))[2]);
		assertEquals(5, GameData.unitStates[1]);
	}

	// The trigger tiles (object 84) of R112, R201, R214 and R302 start scenes 1, 3, 4 and
	// 6 on the first visit; each runs to its end, back in play, with its gifts: key 208 (item 14)
	// from scene 3; two elixirs (46, 51) and room 303 open (door 60) from scene 6.
	@Test
	public void triggerTilesStartTheirScenes() throws Exception {
		play();
		// Groups of four: floor, door, scene, and that scene's action counter at its end.
		int[] run = {0, 18, 1, 5, 1, 27, 3, 6, 1, 52, 4, 13, 2, 58, 6, 25};
		for (int k = 0; k < run.length; k += 4) {
			through(run[k], run[k + 1]);
			// On a trigger tile the scene starts one frame after arrival.
			p.step(1);
			assertEquals(run[k + 2], p.number("subState"));
			p.stepUntil(() -> p.number("state") == 1, 1000);
			assertEquals(run[k + 3], ((byte[]) p.get("actionCounters"))[run[k + 2]]);
		}
		assertTrue(held(14) && held(46) && held(51) && GameData.doorOpen[60]);
		assertEquals("Комната 303 открыта!", banner());
	}

	// Arriving through floor doors 13 (R108, Daniel alive), 43 (R209), 65 (R304) and 67
	// (R306) starts scenes 9, 10, 11 and 13, which run to their end; 11 and 13 shut the door
	// behind Anna.
	@Test
	public void floorDoorsStartTheirScenes() throws Exception {
		play();
		// Groups of four as above. Through these doors the scene is already running on arrival.
		int[] run = {0, 12, 9, 3, 1, 42, 10, 3, 2, 62, 11, 3, 2, 64, 13, 9};
		for (int k = 0; k < run.length; k += 4) {
			through(run[k], run[k + 1]);
			assertEquals(run[k + 2], p.number("subState"));
			p.stepUntil(() -> p.number("state") == 1, 1000);
			assertEquals(run[k + 3], ((byte[]) p.get("actionCounters"))[run[k + 2]]);
		}
		assertFalse(GameData.doorOpen[65] || GameData.doorOpen[67]);
	}

	// Picking up trap 33 (searching R113's chest with fire) starts scene 2, which opens the
	// stairs (door 24); picking up trap 45 in R215 starts scene 5, which opens door 56.
	@Test
	public void trapPickupsStartTheirScenes() throws Exception {
		play();
		// Groups of six: floor, door, trap item, scene, action counter at the end and the door it
		// opens.
		int[] run = {0, 21, 33, 2, 5, 24, 1, 54, 45, 5, 7, 56};
		String[] names = {"Сила Колебания", "Смертельная ловушка"};
		for (int k = 0; k < run.length; k += 6) {
			through(run[k], run[k + 1]);
			settle();
			// Walks with -4 until a tile is touched, then fire searches it.
			p.holdUntil(-4, () -> p.number("touchedTile") != -1, 30);
			p.press(-5);
			p.step(1);
			assertTrue(held(run[k + 2]));
			assertEquals(run[k + 3], p.number("subState"));
			p.stepUntil(() -> p.number("state") == 1, 1000);
			assertEquals(run[k + 4], ((byte[]) p.get("actionCounters"))[run[k + 3]]);
			assertTrue(GameData.doorOpen[run[k + 5]]);
			assertEquals("Вы нашли ловушку, \"" + names[k / 6] + "\"!", banner());
		}
	}

	// R303 cleared (its ghost caught by the deadly trap 45 set with 0) starts scene 7, in
	// which the girl gives key 304 (item 47).
	@Test
	public void clearedR303StartsTheKeyScene() throws Exception {
		play();
		p.give(45);
		settle();
		// Selecting 45 beforehand lets key 48 set it right after one frame of -3.
		p.select(45);
		through(2, 60);
		settle();
		p.hold(-3, 1);
		p.press(48);
		p.stepUntil(() -> p.number("subState") == 7, 100);
		p.stepUntil(() -> p.number("state") == 1, 1000);
		assertEquals(5, GameData.unitStates[1]);
		assertTrue(held(47));
	}

	// In R306 (after scene 13) three hits of the deadly trap 45 beat little Anna
	// (bossHealth 3 to 0); the farewell (scene 14) follows, then the ending (state 10), with the
	// five riddle parts 56-60 held the good one (its text and picture 7), then the credits (state
	// 11), and fire goes to the main menu.
	@Test
	public void threeTrapHitsBeatTheBossForTheGoodEndingAndCredits() throws Exception {
		play();
		// For n = 61 the trap 45 is given instead, so parts 56-60 and the trap are held.
		for (int n = 56; n <= 61; n++) {
			p.give(n == 61 ? 45 : n);
		}
		settle();
		p.select(45);
		through(2, 64);
		settle();
		assertEquals(3, ((Byte) p.get("bossHealth")).intValue());
		int hits = 0;
		for (int t = 0; (Byte) p.get("bossHealth") > 0; t++) {
			assertTrue(t < 30);
			settle();
			free();
			int a = (Byte) p.get("bossHealth");
			p.press(48);
			p.step(16);
			// Little Anna wanders to random spots; this puts her on the trap once it waits armed.
			if (p.number("trapSpringTick") != -1 && !(Boolean) p.get("animating")) {
				p.set("bossX", Integer.valueOf(p.number("trapX")));
				p.set("bossY", Integer.valueOf(p.number("trapY")));
				p.set("bossTargetY", Integer.valueOf(p.number("trapY")));
			}
			p.step(3);
			// Counts each health drop as a hit.
			hits += a - (Byte) p.get("bossHealth");
		}
		assertEquals(3, hits);
		assertEquals(14, p.number("subState"));
		mark();
		p.stepUntil(() -> p.number("state") == 10, 200);
		assertTrue(String.join(" ", (String[]) p.get("textLines")).contains("благополучно"));
		// After 31 more frames the ending picture is painted, and its pixel at 88,73 tells 7 (red)
		// from 8 (blue).
		p.step(31);
		assertEquals(0xff0000, p.rgb(88, 73));
		p.stepUntil(() -> p.number("state") == 11, 2000);
		// The credits stay up until fire is pressed.
		p.step(5);
		assertEquals(11, p.number("state"));
		p.press(-5);
		p.step(1);
		assertEquals(3, p.state());
	}

	// The ending follows the riddle: with one of the parts 56-60 missing, little Anna beaten (set
	// up here) leads through the farewell to the bad ending, its text and picture 8.
	@Test
	public void missingRiddlePartGivesTheBadEnding() throws Exception {
		play();
		for (int n = 56; n <= 59; n++) {
			p.give(n);
		}
		through(2, 64);
		settle();
		// Setting health to 0 skips the fight.
		p.set("bossHealth", Byte.valueOf((byte) 0));
		p.step(1);
		assertEquals(14, p.number("subState"));
		mark();
		p.stepUntil(() -> p.number("state") == 10, 200);
		assertTrue(String.join(" ", (String[]) p.get("textLines")).contains("запуталась"));
		p.step(31);
		assertEquals(0xff, p.rgb(88, 73));
	}
}
