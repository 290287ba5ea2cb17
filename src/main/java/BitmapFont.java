/**
 * Draws and measures text using one image strip that holds all glyphs side by side. The
 * constructor turns per-glyph advances into x offsets in the strip and builds a table from
 * character code to glyph number. Drawing clips one cell per glyph and shifts the strip under it.
 * Measuring and wrapText sum the same advances, so characters outside the font take no space in
 * either.
 */
public final class BitmapFont {

	private short[] charIndex;
	private byte[] advances;
	private short imageIndex;
	private short[] glyphOffsets;
	byte spacing;

	public BitmapFont(short imageIndex, byte[] advances, byte spacing, char[] chars) {
		this.imageIndex = imageIndex;
		this.advances = advances;
		this.spacing = spacing;
		this.glyphOffsets = new short[advances.length];

		for (int i = 1; i < advances.length; ++i) {
			// Each glyph starts where the previous one ends, so advances {5, 3, 4} give offsets
			// {0, 5, 8}. The array starts zeroed, so += acts as a plain assignment.
			this.glyphOffsets[i] += this.glyphOffsets[i - 1] + advances[i - 1];
		}

		// chars must hold at least one entry. The largest code sets the table size, so one high
		// code makes a large table.
		int maxChar = chars[0];

		int index;
		for (index = 1; index < chars.length; ++index) {
			if (maxChar < chars[index]) {
				maxChar = chars[index];
			}
		}

		// Maps a character code to its glyph number, -1 if the font lacks it
		this.charIndex = new short[maxChar + 1];

		for (index = 0; index < this.charIndex.length; ++index) {
			this.charIndex[index] = -1;

			// When a code appears twice in chars, the first glyph wins because of the break.
			for (int glyph = 0; glyph < chars.length; ++glyph) {
				if (index == chars[glyph]) {
					this.charIndex[index] = (short) glyph;
					break;
				}
			}
		}

	}

	public final void drawString(ImageGraphics renderer, int posX, int posY, String text) {
		this.drawChars(renderer, posX, posY, text.toCharArray(), 0, text.length());
	}

	private void drawChars(ImageGraphics renderer, int posX, int posY, char[] chars, int startIndex, int endIndex) {
		// Clearing the clip before drawing keeps an earlier clip from hiding text, and clearing it
		// after keeps the last glyph cell from hiding later drawing.
		renderer.resetClip();

		int i;
		for (i = startIndex; i < endIndex; ++i) {
			// Characters past the table or without a glyph are skipped and do not move the pen.
			if (chars[i] < this.charIndex.length && this.charIndex[chars[i]] != -1) {
				// The clip is one glyph cell, advance wide and spacing tall, and the strip is
				// drawn shifted left by the glyph's offset so only that glyph shows inside it.
				renderer.drawImageAt(this.imageIndex, posX, posY, this.advances[this.charIndex[chars[i]]], this.spacing, -this.glyphOffsets[this.charIndex[chars[i]]], 0);
				posX += this.advances[this.charIndex[chars[i]]];
			}
		}

		renderer.resetClip();
	}

	public final void drawAligned(ImageGraphics renderer, int posX, int posY, String text, byte alignment) {
		char[] chars = text.toCharArray();
		int length = text.length();

		// Alignment 1 centres the text on posX and 2 puts its right edge there; any other value
		// draws from posX. A 30-pixel string centred at 64 starts at 49.
		switch (alignment) {
			case 1:
				posX = posX - measureRange(chars, 0, length) / 2;
				break;
			case 2:
				posX = posX - measureRange(chars, 0, length);
				break;
		}

		drawChars(renderer, posX, posY, chars, 0, length);
	}

	private int charWidth(char c) {
		// Unknown characters measure 0, matching drawChars, which skips them.
		return c < this.charIndex.length && this.charIndex[c] != -1 ? this.advances[this.charIndex[c]] : 0;
	}

	public final int measureChars(char[] chars) {
		return this.measureRange(chars, 0, chars.length);
	}

	private int measureRange(char[] chars, int start, int length) {
		int width = 0;

		// Sums widths from chars[start] through chars[start + length - 1].
		for (int i = start; i < length + start; ++i) {
			int charWidth;
			if ((charWidth = this.charWidth(chars[i])) != -1) {
				width += charWidth;
			}
		}

		if (chars.length > 0) {
			width -= 0;
		}

		return width;
	}

	public final int measureString(String text) {
		return this.measureChars(text.toCharArray());
	}

	/**
	 * Breaks text into lines no wider than maxWidth, cutting after the last space when there is
	 * one. Newlines in the caller's array are overwritten with spaces and end a line. With letters
	 * 4 wide and maxWidth 12, "ab cd" becomes "ab " and "cd", with the space kept at the end of
	 * the first line.
	 */
	public final String[] wrapText(char[] chars, int maxWidth) {
		// Each entry is the exclusive end index of a line, and the next line starts there.
		int[] breakPositions = new int[chars.length];
		int breaks = 0;
		int lineStart = 0;

		while (lineStart < chars.length) {
			int lineWidth = 0;
			int lastSpace = 0;
			int i = lineStart;

			while (i < chars.length) {
				if (chars[i] == 10) {
					chars[i] = 32;
					breakPositions[breaks++] = i + 1;
					lineStart = i + 1;
					break;
				}

				lineWidth += this.charWidth(chars[i]);
				if (lineWidth <= maxWidth) {
					if (chars[i] == 32) {
						lastSpace = i;
					}

					++i;
				} else {
					// A space at lineStart itself is not a break point, so the line is cut at the
					// overflowing character instead.
					if (lastSpace > lineStart) {
						breakPositions[breaks++] = lastSpace + 1;
						lineStart = lastSpace + 1;
					} else {
						// A glyph wider than the whole line still takes a line of its own.
						if (i == lineStart) {
							++i;
						}
						breakPositions[breaks++] = i;
						lineStart = i;
					}
					break;
				}
			}

			// Reaching the end inside a line leaves its end index to be added below.
			if (i == chars.length) {
				break;
			}
		}

		// Input ending in a newline needs no extra end, and empty input returns no lines.
		if (lineStart != chars.length) {
			breakPositions[breaks++] = chars.length;
		}

		String[] result = new String[breaks];
		int lineStartIndex = 0;

		for (int idx = 0; idx < breaks; ++idx) {
			int lineEndIndex = breakPositions[idx];
			result[idx] = new String(chars, lineStartIndex, lineEndIndex - lineStartIndex);
			lineStartIndex = lineEndIndex;
		}

		return result;
	}
}
