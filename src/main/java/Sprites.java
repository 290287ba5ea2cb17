// Image sizes, fonts, animations and the tile/object tables of the world (placeholder art sizes)
public final class Sprites {

	// Image sizes (ImageGraphics index); 2 and 5 are the font strips, widened to the sum of their
	// advances below; 90 + a is the image of animation a; 130..134 are the riddle parts.
	public static short[] imageWidths = {
		128, 96, 0, 8, 8, 0, 8, 112, 112, 8, 8, 8, 30, 30, 16, 8, 20, 20, 20, 6,
		8, 80, 80, 100, 8, 6, 16, 20, 16, 16, 8, 16, 8, 16, 16, 16, 16, 16, 16, 16,
		16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8, 8, 8, 8, 8, 8, 8, 8, 8, 24,
		8, 8, 8, 8, 8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 12, 12, 8, 8, 8, 16,
		8, 8, 8, 8, 8, 8, 8, 8, 32, 32, 40, 40, 40, 32, 24, 12, 12, 108, 16, 16,
		8, 8, 8, 8, 8, 8, 8, 8, 12, 12, 12, 12, 12, 8, 8, 8, 8, 8, 16, 24,
		18, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8, 8, 8, 8, 8,
		8, 8, 8, 8, 8};
	public static short[] imageHeights = {
		128, 48, 13, 8, 8, 20, 6, 24, 24, 8, 8, 8, 96, 96, 8, 8, 20, 20, 20, 7,
		24, 12, 12, 20, 8, 24, 16, 20, 16, 16, 8, 16, 8, 16, 16, 16, 16, 16, 16, 16,
		16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 8, 8, 8, 8, 8, 8, 8, 8, 8, 40,
		8, 8, 8, 8, 8, 8, 8, 6, 8, 8, 8, 8, 8, 8, 60, 12, 8, 8, 8, 16,
		8, 8, 8, 8, 8, 8, 8, 8, 40, 40, 16, 16, 16, 24, 10, 40, 40, 20, 30, 30,
		8, 8, 8, 8, 8, 8, 8, 8, 20, 20, 12, 12, 12, 8, 8, 8, 8, 8, 30, 16,
		16, 32, 32, 32, 32, 32, 32, 32, 32, 32, 40, 40, 40, 40, 40, 8, 8, 8, 8, 8,
		8, 8, 8, 8, 8};
	// Icon sets 1 and 2 are the images themselves
	public static short[] altIconWidth = imageWidths;
	/**
	 * These share the array object with imageWidths and imageHeights, so the font strip widening
	 * in the static block shows through them too.
	 */
	public static short[] altIconHeight = imageHeights;
	public static short[] extraIconWidth = imageWidths;
	public static short[] extraIconHeight = imageHeights;
	// Ship riddle picture: part j shows item 56 + j
	public static short[] compositeStarts = {0, 5};
	public static short[] compositeWidths = {80};
	public static short[] partImages = {130, 131, 132, 133, 134};
	public static short[] partX = {0, 16, 32, 48, 64};
	public static short[] partY = {0, 0, 0, 0, 0};
	public static short[] floorMargin = {30, 30, 30};
	public static int[] clipRect = new int[4];

	// Per glyph advances and the characters of each strip, filled below
	public static byte[] bigFontAdvances;
	public static char[] bigFontChars;
	public static byte[] smallFontAdvances;
	public static char[] smallFontChars;

	/**
	 * 41 entries: frameStarts[a + 1] ends animation a, so the last animation reads index 40.
	 */
	public static short[] frameStarts = new short[41];
	public static short[] frameCounts = new short[40];
	public static int[] currentFrames = new int[40];
	public static boolean[] finished = new boolean[40];
	public static short[] animAnchorX = new short[40];
	public static short[] animAnchorY = new short[40];
	public static short[] animWidths = new short[40];
	public static short[] animHeights = new short[40];
	public static short[] shapeAnims = new short[42];
	// Per frame slot: its frame record (identity, one extra entry); per record: hit box, image and
	// draw offset, all relative to the anchor-corrected origin
	public static short[] frameIds;
	public static short[] frameX;
	public static short[] frameY;
	public static short[] frameWidths;
	public static short[] frameHeights;
	private static short[] frameImages;
	private static short[] frameDrawX;
	private static short[] frameDrawY;

	// Per animation: frames, anchor x, anchor y, draw offset x, y (its image is 90 + id)
	private static final short[] ANIMS = {
		10, 20, 16, 0, 0, 6, 20, 16, 0, 0, 6, 20, 16, 0, 0, 1, 16, 24, 0, 0, // 0-2 traps, 3 shaft
		2, 0, 0, 4, 102, 2, 0, 0, 0, 70, 2, 0, 0, 4, 70, // doors 4 bottom, 5 left, 6 right
		1, 54, 20, 0, 0, 2, 0, 0, 0, 44, 3, 0, 0, 0, 44, // 7 label frame, 8 object, 9 wardrobe
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 10-17 unused
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		2, 6, 0, 0, 0, 2, 6, 0, 0, 0, // 18, 19 dolls
		4, 6, 12, 0, 0, 8, 6, 12, 0, 0, 5, 6, 0, 0, 0, // 20, 21 companion, 22 light
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // 23-27 unused
		2, 0, 0, 0, 44, 3, 0, 0, 4, 60, 1, 0, 0, 0, 0, // 28 looping object, 29 door top, 30 step
		4, 8, 32, 0, 0, 2, 8, 32, 0, 0, 4, 8, 32, 0, 0, // 31-33 Anna
		2, 8, 32, 0, 0, 3, 8, 32, 0, 0, 4, 8, 32, 0, 0, 3, 8, 32, 0, 0, // 34-37 units
		2, 8, 32, 0, 0, 2, 8, 32, 0, 0}; // 38 girl walking, 39 standing
	// Animation, hit box of frame 0 (x, y, w, h), hit box of the later frames; other animations use
	// their image. Anna's box (31) is the companion's anchor.
	private static final short[] BOXES = {
		4, 0, 0, 1, 1, 4, 102, 24, 10,
		5, 0, 0, 1, 1, 0, 70, 12, 40,
		6, 0, 0, 1, 1, 4, 70, 12, 40,
		8, 2, 56, 12, 14, 4, 70, 8, 16,
		9, 2, 56, 12, 14, 4, 70, 8, 16,
		28, 2, 56, 12, 14, 4, 70, 8, 16,
		29, 0, 0, 1, 1, 4, 60, 24, 16,
		31, 20, 4, 1, 1, 20, 4, 1, 1};
	// Animations that stop at their last frame (traps, companion blink, light, dying); others wrap
	private static final long ONCE = 7L | 3L << 21 | 1L << 33;
	// Advances of the small font: 3 for these, 7 for the wide ones, 5 otherwise; big font twice that
	private static final String NARROW = " !'.,:;|Iil";
	private static final String WIDE = "MWmwЖШЩЫЮМФжшщыюмф";

	static {
		// f is the running total of frame counts. Animations 0..2 have 10, 6 and 6 frames, so they
		// start at 0, 10 and 16, and animation 3 starts at 22.
		int f = 0;
		for (int a = 0; a < 40; a++) {
			frameStarts[a] = (short) f;
			frameCounts[a] = ANIMS[a * 5];
			animAnchorX[a] = ANIMS[a * 5 + 1];
			animAnchorY[a] = ANIMS[a * 5 + 2];
			// Animation a takes the size of image 90 + a, so imageWidths must reach index 129.
			animWidths[a] = imageWidths[90 + a];
			animHeights[a] = imageHeights[90 + a];
			f += frameCounts[a];
		}
		frameStarts[40] = (short) f;
		// One more entry than there are frames, so index frameStarts[40] is still in range.
		frameIds = new short[f + 1];
		frameX = new short[f];
		frameY = new short[f];
		frameWidths = new short[f];
		frameHeights = new short[f];
		frameImages = new short[f];
		frameDrawX = new short[f];
		frameDrawY = new short[f];
		for (int i = 0; i <= f; i++) {
			frameIds[i] = (short) i;
		}
		for (int a = 0; a < 40; a++) {
			for (int i = frameStarts[a]; i < frameStarts[a + 1]; i++) {
				frameImages[i] = (short) (90 + a);
				// Hit box and draw offset both start from the animation's offset. BOXES later
				// overwrites only the hit box, so drawing keeps the offset.
				frameX[i] = frameDrawX[i] = ANIMS[a * 5 + 3];
				frameY[i] = frameDrawY[i] = ANIMS[a * 5 + 4];
				frameWidths[i] = animWidths[a];
				frameHeights[i] = animHeights[a];
			}
		}
		// Rows of 9. Frame 0 takes columns 1..4 and every later frame takes 5..8. Animation 4 has
		// 2 frames: frame 0 gets box 0,0,1,1 and frame 1 gets 4,102,24,10.
		for (int b = 0; b < BOXES.length; b += 9) {
			for (int i = frameStarts[BOXES[b]]; i < frameStarts[BOXES[b] + 1]; i++) {
				int k = i == frameStarts[BOXES[b]] ? b + 1 : b + 5;
				frameX[i] = BOXES[k];
				frameY[i] = BOXES[k + 1];
				frameWidths[i] = BOXES[k + 2];
				frameHeights[i] = BOXES[k + 3];
			}
		}
		for (int s = 0; s < shapeAnims.length; s++) {
			shapeAnims[s] = (short) s;
		}
		// Both fonts: printable ASCII, then А..я, Ё and ё
		char[] c = new char[161];
		for (int i = 0; i < 95; i++) {
			c[i] = (char) (32 + i);
		}
		for (int i = 0; i < 64; i++) {
			c[95 + i] = (char) (0x410 + i);
		}
		c[159] = 0x401;
		c[160] = 0x451;
		// Both fonts share one array, so a change to one font's characters changes the other's.
		bigFontChars = smallFontChars = c;
		smallFontAdvances = new byte[161];
		bigFontAdvances = new byte[161];
		for (int i = 0; i < 161; i++) {
			// 'W' gets 7 here and 14 in the big font. A space gets 3 and 6.
			int w = NARROW.indexOf(c[i]) >= 0 ? 3 : WIDE.indexOf(c[i]) >= 0 ? 7 : 5;
			smallFontAdvances[i] = (byte) w;
			bigFontAdvances[i] = (byte) (w * 2);
			// Strips 2 and 5 start at width 0 and end as the sum of their advances. This relies on
			// the static block running only once.
			imageWidths[2] += w;
			imageWidths[5] += w * 2;
		}
	}

    // ---- world tables (floor maps, objects, actions): written by the world data ----
	public static short[] tileWidths = {16, 16, 16};
	public static short[] tileHeights = {16, 16, 16};
	public static short[] rowCounts = {1, 1, 1};
	public static short[] rowStrides = {104, 120, 48};
	// Layer floor << 1: one row of 8 cells per room, each cell an index into tileIds (-1 empty).
	// Every cell is an object (type 9); doors are objects 85 + door id.
	public static byte[][] tileMaps = {
		{28, -1, 10, -1, -1, 5, -1, -1, 27, 0, -1, 25, 3, 11, -1, 29, -1, -1, -1, 23, -1, -1, -1, 21, 24, -1, -1, 12, -1, -1, -1, 26,
		-1, -1, -1, 13, -1, -1, -1, 22, 20, -1, 6, -1, -1, 14, -1, 19, 18, -1, 7, -1, -1, 8, -1, 30, 31, -1, -1, 9, -1, 15, -1, 33,
		32, -1, -1, 4, -1, -1, -1, 34, 35, -1, -1, 2, -1, -1, -1, 38, 40, -1, -1, -1, -1, 1, -1, 36, 37, -1, -1, -1, 17, -1, -1, 39,
		41, -1, -1, 42, -1, 16, -1, -1},
		null,
		{-1, -1, 9, -1, -1, -1, -1, 11, 12, -1, -1, 24, 10, 3, -1, 13, 14, -1, -1, 16, -1, 1, -1, 15, 17, -1, -1, 21, -1, -1, -1, -1,
		-1, -1, -1, 18, -1, 7, -1, 20, 19, -1, -1, 22, -1, 0, -1, -1, 23, -1, -1, 25, 31, -1, 2, -1, -1, -1, -1, 6, -1, -1, -1, 26,
		28, -1, -1, -1, 4, -1, -1, 29, 30, -1, -1, -1, -1, -1, -1, 35, -1, -1, -1, 32, -1, -1, -1, 33, 34, -1, -1, -1, -1, -1, -1, 27,
		36, -1, -1, -1, 5, -1, -1, 37, 38, -1, -1, -1, 9, -1, -1, 39, 40, -1, -1, 41, -1, 8, -1, -1},
		null,
		{-1, -1, -1, 4, -1, -1, -1, 5, 6, -1, -1, 7, -1, 3, -1, -1, -1, -1, -1, 8, -1, -1, -1, 9, 12, -1, -1, -1, 2, -1, -1, 10,
		13, 0, 1, 2, 1, 2, 1, 11, 14, -1, -1, -1, -1, -1, -1, -1}};
	/**
	 * Indexed by layer like tileMaps, with the same null odd layers.
	 */
	public static byte[][] tileTypes = {
		{9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9},
		null,
		{9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9},
		null,
		{9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9}};
	public static short[][] tileIds = {
		{0, 1, 2, 3, 5, 6, 8, 16, 18, 32, 60, 61, 62, 63, 64, 65, 66, 84, 85, 86, 87, 88, 89, 90,
		91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109},
		null,
		{4, 20, 29, 37, 40, 44, 67, 68, 69, 84, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123,
		124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141},
		null,
		{53, 56, 57, 84, 142, 143, 144, 145, 146, 147, 148, 149, 150, 151, 152}};
	public static byte[] objectIds = {
		28, 9, 8, 8, 8, 8, 59, 0, 8, 0, 0, 0, 0, 0, 0, 0, 8, 0, 8, 0,
		8, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 8, 0, 0, 0, 0, 28, 0, 0,
		8, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 8, 0, 0, 18, 18, 0, 0,
		28, 8, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 39, 5, 6, 5, 6, 6, 29, 5, 4, 6, 5, 5, 6, 6, 5, 5,
		6, 6, 5, 6, 5, 6, 6, 5, 5, 29, 29, 6, 5, 6, 5, 6, 4, 5, 29, 5,
		6, 4, 29, 5, 4, 29, 6, 6, 5, 6, 5, 4, 29, 6, 5, 6, 5, 6, 5, 6,
		5, 29, 29, 6, 5, 29, 4, 6, 6, 6, 5, 5, 5};
	public static byte[] objectTypes = {
		3, 3, 3, 3, 3, 3, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 3, 0, 3, 0,
		3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 3, 0, 0, 0, 0, 3, 0, 0,
		3, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 1, 1, 0, 0,
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
	public static short[] tileOffsetX = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static short[] tileOffsetY = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 40, 40, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * 154 entries, one per object plus an end. Entries i to i + 1 mark a slice of actionTypes and
	 * actionParams, and the last value, 192, is the length of both.
	 */
	public static short[] actionStarts = {
		0, 2, 3, 4, 5, 6, 7, 8, 8, 10, 10, 10, 10, 10, 10, 10, 10, 12, 12, 14,
		14, 15, 15, 15, 15, 15, 15, 15, 15, 15, 16, 16, 16, 17, 17, 17, 17, 17, 18, 18,
		18, 19, 19, 19, 19, 20, 20, 20, 20, 20, 20, 20, 20, 20, 21, 21, 21, 21, 21, 21,
		21, 25, 28, 31, 33, 37, 40, 43, 47, 50, 56, 56, 56, 56, 56, 56, 56, 56, 56, 56,
		56, 56, 56, 56, 56, 56, 58, 60, 62, 64, 66, 68, 70, 72, 74, 76, 78, 80, 82, 84,
		86, 88, 90, 92, 94, 96, 98, 100, 102, 104, 106, 108, 110, 112, 114, 116, 118, 120, 122, 124,
		126, 128, 130, 132, 134, 136, 138, 140, 142, 144, 146, 148, 150, 152, 154, 156, 158, 160, 162, 164,
		166, 168, 170, 172, 174, 176, 178, 180, 182, 184, 186, 188, 190, 192};
	public static byte[] actionTypes = {
		8, 6, 8, 8, 8, 8, 8, 7, 8, 6, 8, 6, 8, 6, 8, 8, 8, 8, 8, 8,
		8, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
		4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
		1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	public static byte[] actionParams = {
		0, 0, 4, 11, 12, 14, 15, 0, 1, 1, 2, 1, 3, 1, 6, 8, 5, 7, 9, 10,
		13, 20, 23, 0, 17, 1, 21, 24, 54, 38, 26, 3, 35, 27, 29, 43, 56, 31, 49, 36,
		33, 57, 39, 10, 37, 13, 42, 48, 58, 44, 45, 59, 60, 50, 52, 53, 0, 1, 1, 0,
		2, 3, 3, 2, 4, 6, 5, 7, 6, 4, 7, 5, 8, 9, 9, 8, 10, 11, 11, 10,
		12, 13, 13, 12, 14, 15, 15, 14, 16, 17, 17, 16, 18, 19, 19, 18, 20, 22, 21, 23,
		22, 20, 23, 21, 24, 25, 25, 24, 26, 27, 27, 26, 28, 29, 29, 28, 30, 32, 31, 33,
		32, 30, 33, 31, 34, 35, 35, 34, 36, 37, 37, 36, 38, 41, 39, 40, 40, 39, 41, 38,
		42, 43, 43, 42, 44, 45, 45, 44, 46, 47, 47, 46, 48, 49, 49, 48, 50, 51, 51, 50,
		52, 53, 53, 52, 54, 55, 55, 54, 56, 57, 57, 56, 58, 59, 59, 58, 60, 61, 61, 60,
		62, 65, 63, 66, 64, 67, 65, 62, 66, 63, 67, 64};
	// No object is drawn during a lightning flash.
	public static boolean[] shownTiles = new boolean[153];

	// Per floor: first unit of each room, first door of each room in doorTiles, the door objects
	// of the rooms, unit start x and y, and the left-, right-, top- and bottom-most rooms.
	private static final byte[][] roomUnits = {
		{0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3},
		{0, 0, 0, 0, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 4, 4},
		{0, 1, 1, 2, 3, 3, 4}};
	private static final byte[][] roomDoors = {
		{0, 1, 4, 6, 8, 9, 11, 13, 15, 17, 19, 21, 23, 25},
		{0, 1, 5, 8, 10, 12, 14, 17, 18, 20, 22, 24, 26, 28, 30, 32},
		{0, 2, 4, 6, 8, 10, 11}};
	private static final short[][] doorTiles = {
		{95, 94, 92, 96, 90, 88, 91, 93, 89, 87, 86, 85, 97, 98, 100, 99, 101, 102, 105, 107, 103, 104, 106, 108,
		109},
		{111, 112, 124, 110, 113, 114, 116, 115, 117, 121, 118, 120, 119, 122, 123, 125, 131, 126, 128, 129, 130, 135, 132, 133,
		134, 127, 136, 137, 138, 139, 140, 141},
		{142, 143, 144, 145, 146, 147, 150, 148, 151, 149, 152}};
	private static final short[][] unitX = {{30, 24, 90}, {96, 80, 104, 100}, {24, 24, 100, 100}};
	private static final short[][] unitY = {{80, 80, 85}, {85, 80, 95, 85}, {80, 80, 85, 90}};
	private static final byte[][] planEdges = {{4, 12, 0, 2}, {0, 14, 0, 8}, {0, 5, 2, 0}};

	/**
	 * The per-floor arrays are assigned, not copied, so any write through GameData changes these
	 * tables. GameData.unitX needs room for 4 units, the most any floor has.
	 */
	public static void loadFloor(int floor) {
		GameData.roomUnitStarts = roomUnits[floor];
		GameData.roomDoorStarts = roomDoors[floor];
		GameData.doorTiles = doorTiles[floor];
		GameData.unitStartX = unitX[floor];
		GameData.unitStartY = unitY[floor];
		GameData.leftmostRoom = planEdges[floor][0];
		GameData.rightmostRoom = planEdges[floor][1];
		GameData.topmostRoom = planEdges[floor][2];
		GameData.bottommostRoom = planEdges[floor][3];
		// Nothing else puts the units of a floor at their start on a first visit.
		for (int i = 0; i < unitX[floor].length; i++) {
			GameData.unitX[i] = unitX[floor][i];
			GameData.unitY[i] = unitY[floor][i];
		}
	}
    // ---- end of world tables ----

	// Lays out text in a font: glyph index and x of each character (a missing character becomes
	// glyph 0, the space); returns the total width.
	public static int encodeText(byte[] advances, char[] chars, String text, byte[] glyphsOut, int[] offsetsOut) {
		int x = 0;
		for (int i = 0; i < text.length(); i++) {
			// The search runs down from the last glyph and stops at 0. A character not in the font
			// therefore becomes the space. glyphsOut and offsetsOut must hold text.length()
			// entries.
			int glyph = chars.length - 1;
			while (glyph > 0 && chars[glyph] != text.charAt(i)) {
				glyph--;
			}
			// Glyph indexes above 127 are stored as negative bytes, so readers mask with 0xff.
			glyphsOut[i] = (byte) glyph;
			offsetsOut[i] = x;
			// In the small font "Il" gives offsets 0 and 3 and a total of 6.
			x += advances[glyph];
		}
		return x;
	}

	// Draws an encoded label from font strip `image` (5 = big font, else small) with each glyph cell
	// clipped to rect. The callers pass encodeText's result as count, so at most glyphs.length
	// glyphs are drawn. align 1 centres on x, 2 right-aligns.
	public static void drawClipped(ImageGraphics g, int image, int x, int y, byte align, int[] rect, int count, int[] offsets, byte[] glyphs) {
		byte[] advances = image == 5 ? bigFontAdvances : smallFontAdvances;
		// count may exceed the glyphs passed. A count of zero or less draws nothing and leaves the
		// clip untouched.
		int n = Math.min(count, glyphs.length);
		if (n <= 0) {
			return;
		}
		// The label's width is the last glyph's offset plus its advance.
		int width = offsets[n - 1] + advances[glyphs[n - 1] & 0xff];
		if (align == 1) {
			x -= width / 2;
		} else if (align == 2) {
			x -= width;
		}
		for (int i = 0; i < n; i++) {
			int glyph = glyphs[i] & 0xff;
			int source = 0;
			// A glyph's x in the strip is the sum of the advances before it. Glyph 2 in the small
			// font sits at 3 + 3 = 6.
			for (int k = 0; k < glyph; k++) {
				source += advances[k];
			}
			int left = Math.max(x + offsets[i], rect[0]);
			int top = Math.max(y, rect[1]);
			int right = Math.min(x + offsets[i] + advances[glyph], rect[0] + rect[2]);
			int bottom = Math.min(y + imageHeights[image], rect[1] + rect[3]);
			if (left < right && top < bottom) {
				// The strip is shifted left by source, so the chosen glyph's column falls into the
				// clipped cell.
				g.drawImageAt(image, left, top, right - left, bottom - top, x + offsets[i] - source - left, y - top);
			}
		}
		// The clip is reset once after all the cells, not after each one.
		g.resetClip();
	}

	// Icon sets 0, 1 and 2 all draw the image of that index
	public static void drawIcon(ImageGraphics g, int set, int index, int x, int y) {
		g.drawImage(index, x, y);
	}

	// One frame on; the flag is not used. Looping animations wrap, the others stay on their last
	// frame and report finished.
	public static void updateAnimation(int anim, boolean flag) {
		// An animation with 0 frames stays on frame 0.
		if (currentFrames[anim] < frameCounts[anim] - 1) {
			currentFrames[anim]++;
		} else if ((ONCE >> anim & 1) == 0) {
			currentFrames[anim] = 0;
		}
		// Only the animations in ONCE are ever marked finished. A one-frame animation in ONCE is
		// finished after its first update.
		if ((ONCE >> anim & 1) != 0 && currentFrames[anim] >= frameCounts[anim] - 1) {
			finished[anim] = true;
		}
	}

	public static void clearSprite(int anim) {
		currentFrames[anim] = 0;
		finished[anim] = false;
	}

	public static void drawAnimation(ImageGraphics g, int anim, int x, int y, int flip, boolean clip) {
		drawAnimationFrame(g, anim, currentFrames[anim], x, y, flip, clip);
	}

	// Draws a frame with its anchor at (x, y); flip 1 mirrors it about the anchor; clip limits it to
	// clipRect. The clip in force before is restored.
	public static void drawAnimationFrame(ImageGraphics g, int anim, int frame, int x, int y, int flip, boolean clip) {
		int f = frameIds[frameStarts[anim] + frame];
		int image = frameImages[f];
		// Flipped, the frame is mirrored about the anchor. With x 100, anchor 6, offset 0 and
		// width 16, left is 94 unflipped and 90 flipped.
		int left = flip == 1 ? x + animAnchorX[anim] - frameDrawX[f] - imageWidths[image] : x - animAnchorX[anim] + frameDrawX[f];
		int top = y - animAnchorY[anim] + frameDrawY[f];
		if (!clip) {
			g.drawImageClipped(image, left, top, flip);
			return;
		}
		int clipX = g.graphics.getClipX();
		int clipY = g.graphics.getClipY();
		int clipWidth = g.graphics.getClipWidth();
		int clipHeight = g.graphics.getClipHeight();
		// Transform 1 mirrors about the middle of the clip box, so the offset is taken from its right
		// edge.
		g.drawImageTransformed(image, clipRect[0], clipRect[1], clipRect[2], clipRect[3],
				flip == 1 ? clipRect[0] + clipRect[2] - imageWidths[image] - left : left - clipRect[0], top - clipRect[1], flip);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// Draw type 0 is image id; any other type is frame 0 of animation id
	public static void drawTile(ImageGraphics g, int type, int id, int x, int y) {
		if (type == 0) {
			g.drawImage(id, x, y);
		} else {
			drawAnimationFrame(g, id, 0, x, y, 0, false);
		}
	}

	// Resets every animation to frame 0
	public static void resetAnimations() {
		for (int a = 0; a < 40; a++) {
			clearSprite(a);
		}
	}

	/**
	 * Both arguments are ignored; this only resets the animations.
	 */
	public static void prepare(int floor, boolean flag) {
		resetAnimations();
	}
}
