/*
 * Wraps a Graphics object that the canvas sets before each paint, and loads images by number on
 * first use. Images come from /image.dat, whose header is an entry count followed by count + 1
 * offsets into the data after it. When the table has no nonempty range for a number, the image
 * comes from a separate PNG file instead. The drawing helpers clip to a cell and place an image
 * relative to it, optionally mirrored.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGraphics {

	private Image[] images;
	Graphics graphics;
	private byte[] imageData;
	private int[] imageOffsets;

	protected ImageGraphics(short imageCount) {
		this.images = new Image[imageCount];
		this.loadTable();
	}

	// Reads the offset table at the start of /image.dat
	private void loadTable() {
		// Any read failure leaves imageOffsets null, and every image then comes from its own PNG
		// file.
		try {
			DataInputStream is = Prefs.openResource("/image.dat");
			// The table has one more offset than entries, so image k spans offsets k to k + 1.
			// Offsets {0, 100, 250} describe a 100-byte image and a 150-byte image.
			int i = is.readInt() + 1;
			this.imageOffsets = new int[i];

			for (int j = 0; j < i; ++j) {
				this.imageOffsets[j] = is.readInt();
			}

			is.close();
		} catch (Exception ex) {
		}
	}

	public final void loadImage(int index) {
		// An index beyond the table, or one with an empty range, uses the PNG fallback.
		if (this.imageOffsets != null && index < this.imageOffsets.length - 1 && this.imageOffsets[index + 1] - this.imageOffsets[index] > 0) {
			if (this.imageData == null) {
				try {
					// The whole file is read again for each packed image, and the buffer is
					// dropped after decoding, so only the decoded Image stays in memory.
					DataInputStream is = Prefs.openResource("/image.dat");
					int len = is.readInt() + 1;
					this.imageOffsets = new int[len];

					for (int i = 0; i < len; ++i) {
						this.imageOffsets[i] = is.readInt();
					}

					// The last offset is the length of the data block after the table.
					this.imageData = new byte[this.imageOffsets[len - 1]];
					is.readFully(this.imageData);
					is.close();
				} catch (Exception e) {
				}
			}
			this.images[index] = Image.createImage(this.imageData, this.imageOffsets[index], this.imageOffsets[index + 1] - this.imageOffsets[index]);
			this.imageData = null;
		} else {
			// Not packed in image.dat: fall back to a separate PNG resource
			try {
				this.images[index] = Image.createImage(new StringBuffer().append("/").append(index).append(".png").toString());
			} catch (Exception e) {
			}

		}
	}

	private Image imageAt(int index) {
		// Images load on first use. If loading fails, the slot stays null and callers such as
		// getImageWidth throw NullPointerException.
		if (this.images[index] == null) {
			this.loadImage(index);
		}

		return this.images[index];
	}

	public final int getImageWidth(int index) {
		return this.imageAt(index).getWidth();
	}

	public final int getImageHeight(int index) {
		return this.imageAt(index).getHeight();
	}

	public final void drawImage(int index, int x, int y) {
		this.graphics.drawImage(this.imageAt(index), x, y, 0);
	}

	/**
	 * BitmapFont draws glyphs this way, passing a negative offsetX to slide the wanted part of a
	 * strip into the clip.
	 */
	public final void drawImageAt(int index, int x, int y, int width, int height, int offsetX, int offsetY) {
		this.setClip(x, y, width, height);
		this.drawImage(index, x + offsetX, y + offsetY);
	}

	public final void drawRect(int x, int y, int width, int height) {
		this.graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		this.graphics.fillRect(x, y, width, height);
	}

	public final void fillCircle(int x, int y, int width, int height, int startAngle, int arcAngle) {
		this.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public final void setClip(int x, int y, int width, int height) {
		this.graphics.setClip(x, y, width, height);
	}

	public final void resetClip() {
		this.graphics.setClip(0, 0, 1000, 1000);
	}

	public final void setColorRgb(int r, int g, int b) {
		this.graphics.setColor(r, g, b);
	}

	public final void setColorValue(int rgb) {
		this.graphics.setColor(rgb);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		this.graphics.drawLine(x1, y1, x2, y2);
	}

	public final void translate(int x, int y) {
		this.graphics.translate(x, y);
	}

	// transform 1 and 2 draw the clipped part of the image mirrored (drawRegion transforms 2 and 1)
	public final void drawImageTransformed(int index, int x, int y, int width, int height, int offsetX, int offsetY, int transform) {
		this.setClip(x, y, width, height);
		// Transform 0 is a plain draw. Values other than 0, 1 and 2 draw nothing but still set the
		// clip.
		if (transform == 0) {
			this.drawImage(index, x + offsetX, y + offsetY);
		} else {
			int availableWidth = width - offsetX;
			int availableHeight = height - offsetY;
			// Nothing is drawn when the offset pushes the image past the cell's right or bottom
			// edge, or moves it left or up by more than its own width or height.
			if (availableWidth >= 0 && availableHeight >= 0) {
				int imageWidth = this.getImageWidth(index);
				int imageHeight = this.getImageHeight(index);
				if (-offsetX <= imageWidth && -offsetY <= imageHeight) {
					int srcX = offsetX >= 0 ? 0 : -offsetX;
					int srcY = offsetY >= 0 ? 0 : -offsetY;
					// The region is the part of the image that falls inside the cell.
					int regionWidth = offsetX >= 0 && imageWidth >= availableWidth ? availableWidth : imageWidth - srcX;
					int regionHeight = offsetY >= 0 && imageHeight >= availableHeight ? availableHeight : imageHeight - srcY;
					switch (transform) {
					case 1:
						// Case 1 mirrors left to right, with the region placed against the far
						// side. With width 20, offsetX 0 and a 10-pixel image, the region is 10
						// wide and drawn at x + 10.
						int destX = offsetX >= 0 && imageWidth >= availableWidth ? x : x - imageWidth + availableWidth;
						int destY = offsetY >= 0 ? y + offsetY : y;
						this.graphics.drawRegion(this.imageAt(index), srcX, srcY, regionWidth, regionHeight, 2, destX, destY, 0);
						break;
					case 2:
						int mirroredX = offsetX >= 0 ? x + offsetX : x;
						// Case 2 flips top to bottom, so the same placement rule applies
						// vertically.
						int mirroredY = offsetY >= 0 && imageHeight >= availableHeight ? y : y - imageHeight + availableHeight;
						this.graphics.drawRegion(this.imageAt(index), srcX, srcY, regionWidth, regionHeight, 1, mirroredX, mirroredY, 0);
					}

				}
			}
		}
	}

	public final void drawImageClipped(int index, int x, int y, int transform) {
		// The clip is saved because drawImageTransformed leaves it set to the image's own
		// rectangle.
		int clipX = this.graphics.getClipX();
		int clipY = this.graphics.getClipY();
		int clipWidth = this.graphics.getClipWidth();
		int clipHeight = this.graphics.getClipHeight();
		this.drawImageTransformed(index, x, y, this.getImageWidth(index), this.getImageHeight(index), 0, 0, transform);
		this.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
