/*
 * Decodes a packed sprite resource from a byte array and draws its frames, composed sequences and
 * timed animations on a MIDP Graphics. One constructor expands palette colors and keeps run-length
 * pixel data, decoding each frame on first draw into an int cache that drawRGB paints. The other
 * rebuilds one PNG Image per frame from shared header bytes. Both read the same tables: frame
 * sizes, sequences of (frame, x, y) parts and animations of (sequence, duration, flip) steps.
 * drawAtTime picks a step by time and calls drawSequence, which calls draw for each part; in cache
 * mode the fill position is a static counter kept across every instance in instances, so a cache
 * reset clears all of them.
 */
package veldator.j2me.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	public static Vector instances;
	boolean useCache;
	int cacheSize;
	int[] cache;
	int[] sharedCache;
	int[] drawBuffer;
	/**
	 * Start of each decoded frame in cache, or -1 when not decoded; the first
	 * frameCount*paletteCount slots hold plain frames grouped by palette, the second half hold
	 * flipped ones.
	 */
	int[] cacheOffsets;
	/**
	 * Next free cache position in cache mode; drawFrame copies it into cacheUsed before inserting
	 * and writes it back afterwards.
	 */
	static int sharedCacheUsed;
	int cacheUsed;
	int[] expandedPixels;
	int[] clipBuffer;
	/**
	 * Start of each frame's run bytes in frameData, plus a final entry equal to the data size, so
	 * frame i spans frameStarts[i] up to frameStarts[i+1].
	 */
	int[] frameStarts;
	byte[] frameData;
	/**
	 * repeatShift and indexMask split each run byte: the top bitDepth bits give the run length
	 * minus one, and the remaining low bits give the color index.
	 */
	byte repeatShift;
	int indexMask;
	public int colorCount;
	public int bitDepth;
	/**
	 * 2 to the power bitDepth: how many copies of each color expandedPixels holds, which is also
	 * the longest run one byte can encode.
	 */
	public int repeatFactor;
	byte[] rawPixels;
	public Image[] images;
	public byte paletteCount;
	public byte currentPalette;
	public int frameCount;
	/**
	 * Width and height per frame, stored as one byte each, or as two big-endian bytes when
	 * wideIndices is set; always read through readUnsigned.
	 */
	byte[] imageIndexData;
	/**
	 * Entry positions into frameParts, already multiplied by three; sequence s covers
	 * sequenceOffsets[s] up to sequenceOffsets[s+1], and each entry is a frame index, an x offset
	 * and a y offset.
	 */
	short[] sequenceOffsets;
	byte[] frameParts;
	/**
	 * Byte positions into shapeData, with three bytes per step: sequence index, duration and flip
	 * flag.
	 */
	public short[] shapeOffsets;
	public byte[] shapeData;
	/**
	 * Sum of step durations per animation, in the units of time divided by ten that findFrameAt
	 * uses.
	 */
	public int[] durations;
	public short shapeCount;
	/**
	 * Set by findFrameAt: ended is true once a non-looping animation has run past its end, and
	 * lastFrame holds the step index it chose.
	 */
	boolean ended;
	int lastFrame;
	boolean useImages;
	boolean wideIndices;
	int[] rowBuffer;
	private static int[] crcTable;

	/**
	 * Pixel-mode constructor that reads from offset 0, uses an identity palette mapping and keeps
	 * no raw color copy.
	 */
	public AnimatedSprite(byte[] data, int minCacheSize, boolean useCache) {
		this(data, 0, null, false, minCacheSize, false, useCache);
	}

	private AnimatedSprite(byte[] data, int offset, int[] palette, boolean storeRaw, int defaultCacheSize,
			boolean noCache, boolean useCache) {
		this.useCache = false;
		this.cache = null;
		this.sharedCache = null;
		this.rawPixels = null;
		this.currentPalette = 0;
		this.useCache = useCache;
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, data.length - offset);
			DataInputStream dStream = new DataInputStream(stream);
			this.useImages = false;
			int cacheBuffer = 0;

			// The wide flag byte is present only in format 1; otherwise every index stays one
			// byte.
			int format = dStream.readByte();
			if (format == 1) {
				this.wideIndices = dStream.readByte() == 1;
			}

			this.frameCount = dStream.readShort();
			this.imageIndexData = new byte[this.wideIndices ? this.frameCount << 2 : this.frameCount << 1];

			for (int i = 0; i < this.frameCount; ++i) {
				offset = i << 1;
				this.readIndex(dStream, this.imageIndexData, offset);
				this.readIndex(dStream, this.imageIndexData, offset + 1);
				// Tracks the largest width*height, so a non-shared cache can always hold the
				// biggest frame.
				int dataSize = this.readUnsigned(this.imageIndexData, offset) * this.readUnsigned(this.imageIndexData,
						offset + 1);
				cacheBuffer = dataSize > cacheBuffer ? dataSize : cacheBuffer;
			}

			int paletteSize = dStream.readByte();
			this.colorCount = 255 & dStream.readByte();
			this.bitDepth = 255 & dStream.readByte();
			// Example: bitDepth 3 gives 2<<2 = 8 copies per color, and bitDepth 0 gives 1.
			this.repeatFactor = this.bitDepth == 0 ? 1 : 2 << this.bitDepth - 1;
			if (palette == null) {
				palette = new int[paletteSize];

				for (offset = 0; offset < paletteSize; ++offset) {
					palette[offset] = offset;
				}
			}

			this.paletteCount = (byte) palette.length;
			this.expandedPixels = new int[this.paletteCount * this.colorCount * this.repeatFactor];
			// Two bytes per color, with colorCount colors for each stored palette.
			byte[] rawPixels = new byte[paletteSize * this.colorCount << 1];
			dStream.read(rawPixels);
			if (palette != null) {
				for (offset = 0; offset < palette.length; ++offset) {
					int paletteOffset = palette[offset] * this.colorCount << 1;

					for (int i = 0; i < this.colorCount; ++i) {
						int color = unpackColor(rawPixels, paletteOffset);

						for (int j = 0; j < this.repeatFactor; ++j) {
							// Each color is written repeatFactor times in a row, so any run of up
							// to repeatFactor pixels becomes a single arraycopy.
							this.expandedPixels[this.repeatFactor * this.colorCount * offset + this.repeatFactor * i
									+ j] = color;
						}

						paletteOffset += 2;
					}
				}
			}

			if (storeRaw) {
				this.rawPixels = new byte[paletteSize * (this.colorCount << 1)];
				System.arraycopy(rawPixels, 0, this.rawPixels, 0, paletteSize * (this.colorCount << 1));
			}

			// Doubled to leave room for a flipped copy of every frame in every palette.
			this.cacheOffsets = new int[this.frameCount * this.paletteCount << 1];
			this.clearOffsets();
			int frameDataSize = dStream.readInt();
			this.frameStarts = new int[this.frameCount + 1];

			for (offset = 0; offset < this.frameCount; ++offset) {
				this.frameStarts[offset] = dStream.readInt();
			}

			this.frameStarts[this.frameCount] = frameDataSize;
			this.frameData = new byte[frameDataSize];

			for (offset = 0; offset < frameDataSize; ++offset) {
				this.frameData[offset] = dStream.readByte();
			}

			// Example with bitDepth 3: repeatShift is 5 and indexMask is 31, so byte 0x65 means
			// color 5 repeated 3+1 = 4 times.
			this.repeatShift = (byte) (8 - this.bitDepth);
			this.indexMask = 255 >>> this.bitDepth;
			int seqCount = dStream.readShort();
			this.sequenceOffsets = new short[seqCount + 1];
			this.sequenceOffsets[0] = 0;

			for (offset = 0; offset < seqCount; ++offset) {
				this.sequenceOffsets[offset + 1] = (short) (dStream.readShort() * 3);
			}

			// offset equals seqCount here, so this reads the total entry count; wide indices need
			// two bytes per value.
			this.frameParts = new byte[(this.wideIndices ? this.sequenceOffsets[offset] << 1 : this.sequenceOffsets[offset])];
			int i;
			if (this.wideIndices) {
				// Six bytes per entry in wide mode; readIndex doubles each value position itself.
				for (i = 0; i < this.frameParts.length / 6; ++i) {
					offset = i * 3;
					this.readIndex(dStream, this.frameParts, offset);
					this.readIndex(dStream, this.frameParts, offset + 1);
					this.readIndex(dStream, this.frameParts, offset + 2);
				}
			} else {
				for (i = 0; i < this.frameParts.length / 3; ++i) {
					offset = i * 3;
					this.readIndex(dStream, this.frameParts, offset);
					this.readIndex(dStream, this.frameParts, offset + 1);
					this.readIndex(dStream, this.frameParts, offset + 2);
				}
			}

			this.shapeCount = dStream.readShort();
			this.shapeOffsets = new short[this.shapeCount + 1];
			this.shapeOffsets[0] = 0;

			for (offset = 0; offset < this.shapeCount; ++offset) {
				this.shapeOffsets[offset + 1] = (short) (dStream.readShort() * 3);
			}

			// After the loop, offset equals shapeCount, so the buffer is sized to the end of the
			// last animation.
			this.shapeData = new byte[this.shapeOffsets[offset]];
			dStream.read(this.shapeData);
			this.durations = new int[this.shapeOffsets.length - 1];

			for (offset = 0; offset < this.durations.length; ++offset) {
				this.durations[offset] = 0;
				int stepCount = (this.shapeOffsets[offset + 1] - this.shapeOffsets[offset]) / 3;

				for (i = 0; i < stepCount; ++i) {
					// The middle byte of each three-byte step is its duration.
					this.durations[offset] += 255 & this.shapeData[this.shapeOffsets[offset] + i * 3 + 1];
				}
			}

			// Cache mode uses a fixed size of 16000 ints; otherwise the size is at least the
			// largest frame.
			this.cacheSize = useCache ? 16000 : (cacheBuffer > defaultCacheSize ? cacheBuffer : defaultCacheSize);
			if (useCache) {
				if (this.sharedCache == null) {
					this.sharedCache = new int[this.cacheSize];
					sharedCacheUsed = 0;
				}
				this.cache = this.sharedCache;
			} else {
				this.cache = new int[this.cacheSize];
			}
			if (useCache) {
				if (instances == null) {
					instances = new Vector();
				}
				instances.addElement(this);
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs when a frame does not fit in the remaining cache; the cache is then treated as empty,
	 * so frames are decoded again on their next draw.
	 */
	private void resetCache() {
		if (this.useCache) {
			invalidateAll();
			sharedCacheUsed = 0;
		} else {
			this.clearOffsets();
			this.cacheUsed = 0;
		}

	}

	private void clearOffsets() {
		int length = this.cacheOffsets.length;

		for (int i = 0; i < length; ++i) {
			this.cacheOffsets[i] = -1;
		}
	}

	private static void invalidateAll() {
		for (Enumeration enumeration = instances.elements(); enumeration.hasMoreElements();) {
			((AnimatedSprite) enumeration.nextElement()).clearOffsets();
		}
	}

	/**
	 * Values at or above paletteCount leave the current palette unchanged.
	 */
	public final void setPalette(int palette) {
		if (palette >= this.paletteCount) {
		}
		else {
			this.currentPalette = (byte) palette;
		}
	}

	// Mirrors each row of a cached frame horizontally in place.
	private void flipRows(int cacheIndex, int width, int height) {
		if (rowBuffer == null || rowBuffer.length < width) {
			rowBuffer = new int[width];
		}
		int start = cacheOffsets[cacheIndex];
		for (int row = 0; row < height; row++) {
			// The row is copied out first, because mirroring it in place would overwrite pixels
			// that have not yet been read.
			System.arraycopy(cache, start + row * width, rowBuffer, 0, width);
			int rowStart = start + row * width;
			for (int x = 0; x < width; x++) {
				cache[rowStart + x] = rowBuffer[width - 1 - x];
			}
		}
	}

	private void drawFrame(Graphics g, int frameIndex, int x, int y, byte flip) {
		if (useCache) {
			// Appends after whatever any registered instance stored last.
			cacheUsed = sharedCacheUsed;
		}

		int width = getFrameWidth(frameIndex);
		int height = getFrameHeight(frameIndex);
		int originalFrame = frameIndex;

		int adaptedIndex;
		if (flip == 1) {
			// Flipped frames use the second half of cacheOffsets, so plain and mirrored versions
			// are cached separately.
			adaptedIndex = frameIndex + (this.frameCount * this.paletteCount);
		} else {
			adaptedIndex = frameIndex;
		}

		int cacheOffset;
		if ((cacheOffset = this.cacheOffsets[this.frameCount * this.currentPalette + adaptedIndex]) == -1) {
			int cacheInsert = cacheUsed;
			// If the decoded frame would run past the end of the cache, the cache is reset and the
			// frame goes to position 0.
			if (this.cacheSize - (cacheInsert + width * height) < 0) {
				resetCache();
				cacheInsert = 0;
			}

			this.cacheOffsets[this.frameCount * this.currentPalette + adaptedIndex] = cacheInsert;
			cacheOffset = cacheInsert;

			// Run-length decode: low bits index the palette, high bits hold the run length minus one.
			for (int i = frameStarts[originalFrame]; i < frameStarts[originalFrame + 1]; ++i) {
				int paletteIndex = indexMask & frameData[i];
				int rep = ((255 & frameData[i]) >>> repeatShift) + 1;
				// The source is the first copy of this color in the current palette's block; rep
				// never exceeds repeatFactor, so the copy stays within that color's copies.
				System.arraycopy(expandedPixels,
						this.currentPalette * this.repeatFactor * this.colorCount + paletteIndex * this.repeatFactor,
						this.cache, cacheInsert, rep);
				cacheInsert += rep;
			}

			if (flip == 1) {
				flipRows(this.frameCount * this.currentPalette + adaptedIndex, width, height);
			}

			this.cacheUsed = cacheInsert;
			if (useCache) {
				sharedCacheUsed = this.cacheUsed;
			}
		}

		drawBuffer = this.cache;

		int clipLeft = 0;
		int clipTop = 0;
		// Only the left and top edges are cut here; anything past the right or bottom edge is left
		// to drawRGB's own clipping.
		if (x < g.getClipX() || y < g.getClipY()) {
			if (x < g.getClipX()) {
				clipLeft += (g.getClipX() - x);
				x = g.getClipX();
			}

			if (y < g.getClipY()) {
				clipTop += (g.getClipY() - y);
				y = g.getClipY();
			}
		}

		if (clipLeft == 0 && clipTop == 0) {
			drawBuffer = this.cache;
		} else {
			// Example: a 20x10 frame drawn at x 5 with clip x 8 starts 3 pixels into each row, and
			// 17x10 pixels are copied to clipBuffer and drawn at x 8.
			int fullWidth = width;
			int adjustedX = clipLeft;
			int adjustedY = clipTop;
			int start = this.cacheOffsets[this.frameCount * this.currentPalette + adaptedIndex] + adjustedY * fullWidth
					+ adjustedX;
			width = fullWidth - adjustedX;
			height = height - adjustedY;
			// The frame lies entirely left of or above the clip.
			if (width <= 0 || height <= 0) {
				return;
			}
			int newSize = width * height;
			if (clipBuffer == null || clipBuffer.length < newSize) {
				clipBuffer = new int[newSize];
			}
			int dst = 0;
			for (int row = 0; row < height; row++) {
				System.arraycopy(cache, start + row * fullWidth, clipBuffer, dst, width);
				dst += width;
			}
			drawBuffer = clipBuffer;
			// clipBuffer holds only the visible part, packed from index 0 with width as its row
			// length.
			cacheOffset = 0;
		}

		boolean translated = false;
		int tx = 0;
		int ty = 0;
		// Negative coordinates are moved into a translation so drawRGB receives 0,0; the
		// translation is undone after drawing.
		if (x < 0 || y < 0) {
			tx = x;
			ty = y;
			x = 0;
			y = 0;
			g.translate(tx, ty);
			translated = true;
		}

		// processAlpha is true, so the alpha byte produced by unpackColor takes effect.
		g.drawRGB(drawBuffer, cacheOffset, width, x, y, width, height, true);

		if (translated) {
			g.translate(-tx, -ty);
		}
	}

	public AnimatedSprite(byte[] data, int offset) {
		this.rawPixels = null;
		this.currentPalette = 0;
		this.useImages = true;

		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, data.length - offset);
			DataInputStream dStream = new DataInputStream(stream);
			int format;
			if ((format = dStream.readByte()) == 1) {
				this.wideIndices = dStream.readByte() == 1;
			}

			this.frameCount = dStream.readShort();
			this.imageIndexData = new byte[this.wideIndices ? this.frameCount << 2 : this.frameCount << 1];

			for (int i = 0; i < this.frameCount; ++i) {
				offset = i << 1;
				this.readIndex(dStream, this.imageIndexData, offset);
				this.readIndex(dStream, this.imageIndexData, offset + 1);
			}

			// The first frameCount slots hold plain frames and the rest hold optional mirrored
			// ones.
			this.images = new Image[this.frameCount << 1];
			byte[] header1 = new byte[dStream.readInt()];
			dStream.read(header1);
			byte[] header2 = new byte[dStream.readInt()];
			dStream.read(header2);
			byte[] footer = new byte[dStream.readInt()];
			dStream.read(footer);
			// Working buffer that holds both headers at its start, then each frame's image data
			// and the footer; its data capacity is read from the stream.
			byte[] tempImage = new byte[dStream.readInt() + header1.length + header2.length + footer.length];
			System.arraycopy(header1, 0, tempImage, 0, header1.length);
			System.arraycopy(header2, 0, tempImage, header1.length, header2.length);

			int i;
			for (i = 0; i < this.frameCount; ++i) {
				offset = i << 1;
				this.images[i] = readImage(dStream, tempImage, header1, header2, footer,
						readUnsigned(this.imageIndexData, offset), readUnsigned(this.imageIndexData, offset + 1));
			}

			// Count of mirrored images that follow; each is preceded by the index of the frame it
			// mirrors and sized like that frame.
			i = 255 & dStream.readByte();

			for (int j = 0; j < i; ++j) {
				int idx = 255 & dStream.readByte();
				this.images[idx + this.frameCount] = readImage(dStream, tempImage, header1, header2, footer,
						this.getFrameWidth(idx), this.getFrameHeight(idx));
			}

			int seqCount = dStream.readShort();
			this.sequenceOffsets = new short[seqCount + 1];
			this.sequenceOffsets[0] = 0;

			for (i = 0; i < seqCount; ++i) {
				this.sequenceOffsets[i + 1] = (short) (dStream.readShort() * 3);
			}

			this.frameParts = new byte[(this.wideIndices ? this.sequenceOffsets[i] << 1 : this.sequenceOffsets[i])];
			dStream.read(this.frameParts);
			this.shapeCount = dStream.readShort();
			this.shapeOffsets = new short[this.shapeCount + 1];
			this.shapeOffsets[0] = 0;

			for (i = 0; i < this.shapeCount; ++i) {
				this.shapeOffsets[i + 1] = (short) (dStream.readShort() * 3);
			}

			this.shapeData = new byte[this.shapeOffsets[i]];
			dStream.read(this.shapeData);
			this.durations = new int[this.shapeOffsets.length - 1];

			for (i = 0; i < this.durations.length; ++i) {
				this.durations[i] = 0;
				int rep = (this.shapeOffsets[i + 1] - this.shapeOffsets[i]) / 3;

				for (int j = 0; j < rep; ++j) {
					this.durations[i] += 255 & this.shapeData[this.shapeOffsets[i] + j * 3 + 1];
				}
			}

			this.paletteCount = 1;
			this.currentPalette = 0;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Assembles a PNG from the shared headers, the frame's data and the footer,
	// patching width and height into IHDR and recomputing its CRC.
	private static Image readImage(DataInputStream dStream, byte[] header, byte[] header1, byte[] header2, byte[] footer,
			int width, int height) throws IOException {
		int headSize = header1.length + header2.length;
		int IDATSize = dStream.readInt();
		// Frame data lands right after both headers and overwrites the previous frame's bytes in
		// the reused buffer.
		dStream.read(header, headSize, IDATSize);
		System.arraycopy(footer, 0, header, headSize + IDATSize, footer.length);
		// Offsets follow the PNG layout: an 8-byte signature, the IHDR length, its type at 12,
		// width at 16 and height at 20; the 13 data bytes end before the CRC at 29, so the CRC
		// covers 17 bytes from 12.
		writeInt(width, header, 16);
		writeInt(height, header, 20);
		long crc = crc32(header, 12, 17);
		writeInt((int) crc, header, 29);
		return Image.createImage(header, 0, headSize + IDATSize + footer.length);
	}

	private void drawImageFrame(Graphics g, int frameIndex, int x, int y, byte flip) {
		// When no mirrored image was stored, this falls back to the plain one, so the frame is
		// drawn unmirrored.
		int index = flip == 1 && this.images[frameIndex + this.frameCount] != null ? frameIndex + this.frameCount
				: frameIndex;
		// 20 is TOP|LEFT, so x,y is the image's top-left corner.
		g.drawImage(this.images[index], x, y, 20);
	}

	private static long crc32(byte[] data, int offset, int length) {
		int n;
		int k;
		// Table for the reflected CRC-32 used by PNG chunks, built once on the first call and kept
		// in the static field.
		if (crcTable == null) {
			crcTable = new int[256];

			for (n = 0; n < 256; ++n) {
				int c = n;

				for (k = 8; --k >= 0;) {
					if ((c & 1) != 0) {
						c = -306674912 ^ c >>> 1;
					} else {
						c >>>= 1;
					}
				}

				crcTable[n] = c;
			}
		}

		// The register starts at all ones, and the result is inverted and masked to 32 unsigned
		// bits.
		int crc = -1;

		while (--length >= 0) {
			crc = crcTable[(crc ^ data[offset++]) & 255] ^ crc >>> 8;
		}

		return (long) (~crc) & 4294967295L;
	}

	private int readIndex(DataInputStream dataInputStream, byte[] writeTo, int writeOffset) {
		try {
			if (this.wideIndices) {
				// In wide mode the value position is doubled to a byte position, and two bytes are
				// stored big-endian.
				writeOffset <<= 1;
				writeTo[writeOffset] = dataInputStream.readByte();
				writeTo[writeOffset + 1] = dataInputStream.readByte();
				return 2;
			} else {
				writeTo[writeOffset] = dataInputStream.readByte();
				return 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	private static void writeInt(int value, byte[] bytes, int offset) {
		// Big-endian: the most significant byte comes first.
		bytes[offset] = (byte) ((-16777216 & value) >> 24);
		bytes[offset + 1] = (byte) ((16711680 & value) >> 16);
		bytes[offset + 2] = (byte) ((65280 & value) >> 8);
		bytes[offset + 3] = (byte) (255 & value);
	}

	// Expands a 4-bit-per-channel color from two bytes to 8 bits per channel.
	private static int unpackColor(byte[] colorInfo, int colorOffset) {
		// Example: bytes 0xF8, 0x0F give alpha 0xFF, red 0x88, green 0x00 and blue 0xFF, i.e.
		// 0xFF8800FF; multiplying a nibble by 17 repeats it in both halves of the byte.
		return (240 & colorInfo[colorOffset]) * 17 << 20 | (15 & colorInfo[colorOffset]) * 17 << 16
				| (240 & colorInfo[colorOffset + 1]) * 17 << 4 | (15 & colorInfo[colorOffset + 1]) * 17;
	}

	public final int getFrameWidth(int frameIndex) {
		return this.readUnsigned(this.imageIndexData, frameIndex << 1);
	}

	public final int getFrameHeight(int frameIndex) {
		return this.readUnsigned(this.imageIndexData, (frameIndex << 1) + 1);
	}

	public final int getSequenceWidth(int sequenceIndex) {
		// Bounding box over every part: the leftmost x, and the rightmost x plus that frame's
		// width.
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;

		for (int i = this.sequenceOffsets[sequenceIndex]; i < this.sequenceOffsets[sequenceIndex + 1]; i += 3) {
			int x = this.readSigned(this.frameParts, i + 1);
			int width = this.getFrameWidth(this.readUnsigned(this.frameParts, i));
			left = Math.min(left, x);
			right = Math.max(right, x + width);
		}

		return right - left;
	}

	private int readSigned(byte[] data, int offset) {
		// Signed reads keep the sign of the high byte, so offsets can be negative; in wide mode
		// offset is doubled to a byte position.
		return this.wideIndices ? data[offset <<= 1] << 8 | 255 & data[offset + 1] : data[offset];
	}

	private int readUnsigned(byte[] data, int offset) {
		return this.wideIndices ? '\uffff' & (data[offset <<= 1] << 8 | 255 & data[offset + 1]) : 255 & data[offset];
	}

	public final int getSequenceHeight(int sequenceIndex) {
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;

		for (int i = this.sequenceOffsets[sequenceIndex]; i < this.sequenceOffsets[sequenceIndex + 1]; i += 3) {
			int y = this.readSigned(this.frameParts, i + 2);
			int height = this.getFrameHeight(this.readUnsigned(this.frameParts, i));
			top = Math.min(top, y);
			bottom = Math.max(bottom, y + height);
		}

		return bottom - top;
	}

	public final void draw(Graphics g, int frameIndex, int x, int y, byte flip) {
		if (this.useImages) {
			this.drawImageFrame(g, frameIndex, x, y, flip);
		}

		if (!this.useImages) {
			this.drawFrame(g, frameIndex, x, y, flip);
		}

	}

	public final void drawSequence(Graphics g, int sequenceIndex, int posX, int posY, byte flip) {
		for (int i = this.sequenceOffsets[sequenceIndex]; i < this.sequenceOffsets[sequenceIndex + 1]; i += 3) {
			int frameIndex = this.readUnsigned(this.frameParts, i);
			// Mirroring puts each part's right edge at posX minus its x offset; for example,
			// offset 4, width 10 and posX 100 draw at 86 to 96, the mirror of 104 to 114.
			if (flip == 1) {
				this.draw(g, frameIndex,
						posX - this.readSigned(this.frameParts, i + 1) - this.getFrameWidth(frameIndex),
						posY + this.readSigned(this.frameParts, i + 2), flip);
			} else {
				this.draw(g, frameIndex, posX + this.readSigned(this.frameParts, i + 1),
						posY + this.readSigned(this.frameParts, i + 2), flip);
			}
		}
	}

	public final int drawAtTime(Graphics g, int sequenceIndex, long time, int x, int y, byte flip,
			boolean loop) {
		int start;
		// The step's flip byte is XORed with the caller's, so a flipped step drawn flipped ends up
		// unflipped.
		byte newFlip = (byte) (this.shapeData[start = this.findFrameAt(sequenceIndex, time, loop) + 2] ^ flip);
		this.drawSequence(g, 255 & this.shapeData[start - 2], x, y, newFlip);
		// -1 signals a non-looping animation past its end; otherwise this returns the chosen step
		// index.
		return this.ended ? -1 : this.lastFrame;
	}

	public final void drawAtTimeSimple(Graphics g, int sequenceIndex, long time, int x, int y, boolean loop) {
		this.drawAtTime(g, sequenceIndex, time, x, y, (byte) 0, loop);
	}

	/**
	 * Example with steps of 5, 3 and 4: time 70 gives 7; the sum reaches 5, which is below 7, so i
	 * becomes 1, then 8 stops the loop on step 1. Time 50 gives 5 and stays on step 0, so a
	 * boundary belongs to the earlier step.
	 */
	private int findFrameAt(int sequenceIndex, long time, boolean loop) {
		this.ended = false;
		long modTimer;
		if (loop) {
			modTimer = (time /= 10L) % this.durations[sequenceIndex];
		} else if ((modTimer = time /= 10L) >= this.durations[sequenceIndex]) {
			this.ended = true;
			modTimer = this.durations[sequenceIndex];
		}

		int duration = 0;
		int i = 0;

		// A time of 0 skips the loop and picks step 0.
		while (duration < modTimer) {
			if ((duration += 255 & this.shapeData[this.shapeOffsets[sequenceIndex] + i * 3 + 1]) < modTimer) {
				++i;
			}
		}

		this.lastFrame = i;
		return this.shapeOffsets[sequenceIndex] + i * 3;
	}
}
