import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Text renderer over the banks kept in fonts[]. Style, spacing, clip and cursor state are static,
 * so every call sees the settings left by the previous one.
 */
public final class Font {
	/** Index of the default font. */
	public static final int NORMAL_MODE = 0;
	/** Index of the in-game font. */
	public static final int INGAME_MODE = 9;

	public int[] palette;
	/** Glyph metrics data. Stride 5 bytes per glyph: [kind, atlasX, atlasY, width, height]. */
	public byte[] glyphMetrics;
	/** Glyph command streams. Each entry contains sub-glyph draw commands (glyphIndex, dx, dy, flags). */
	public byte[][] glyphCommands;
	/** Animation frame tables. Each entry is a flat array of [frameNumber, durationTicks] pairs. */
	public byte[][] animations;
	public int dirty;
	public static Graphics textGraphics;

	public static int padding = 10,
			spacing = 1;
	/** Advance width of a blank character. */
	public static int fontSize = 2;
	/** Index of the active font. */
	public static int itemIndex;
	/** Outline color selector held in the top four bits of the style; zero draws no outline. */
	public static int scrollOn;
	/** Set to 1 to stop drawing at {@link #scrollStart} and show a blinking cursor there. */
	public static int scrollMode;
	/** Text index at which the blinking cursor is drawn. */
	public static int scrollStart;
	/** Alignment of the active style: 0 left, 1 centre, 2 right. */
	public static int align;
	/** Active palette index while a font is in use. */
	public static int colorIndex;
	public static int clipLeft = 0,
			clipTop = 0,
			clipRight = 128,
			clipBottom = 160;

	public static Font[] fonts;
	/** Outline colors selected by {@link #scrollOn}. */
	public static int[] colorTable = { 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000 };
	/**
	 * Glyph offsets for the character codes 0xBF to 0xFF. Each accented letter uses the glyph of
	 * its plain letter (0xC6/0xE6 'A', 0xDE/0xFE 'P', 0xDF 'S'), 0xBF uses '?', 0xD7 'X' and
	 * 0xF7 '/'.
	 */
	public static byte[] charMap = { 0,
			2, 2, 2, 2, 2, 2, 2, 4, 6, 6, 6, 6, 10, 10, 10, 10,
			5, 15, 16, 16, 16, 16, 16, 25, 16, 22, 22, 22, 22, 26, 17, 20,
			2, 2, 2, 2, 2, 2, 2, 4, 6, 6, 6, 6, 10, 10, 10, 10,
			5, 15, 16, 16, 16, 16, 16, -16, 16, 22, 22, 22, 22, 26, 17, 26 };
	public static boolean markupEnabled = false;

	public static boolean toggleState = false;
	public static boolean smallMode = false;

	/**
	 * Loads all fonts.length banks from resource "/3": palettes, glyph metrics, glyph
	 * command streams and animation tables.
	 */

	public static void init() {
		DataInputStream fontStream = null;
		try {
			String sFontChunkResourceName = "/3";
			// Each font record starts with two skipped values. Then come the palette as RGB
			// triples packed into 0xRRGGBB (0x12,0x34,0x56 becomes 0x123456), the metrics at 5
			// bytes per glyph, the command tables at 4 bytes per command, and the animation tables
			// at 2 bytes per frame.
			fontStream = new DataInputStream(sFontChunkResourceName.getClass().getResourceAsStream(sFontChunkResourceName));
			// fonts must already be allocated. Any exception ends loading, and fonts not yet
			// reached stay as they were.
			for (int fntIdx = 0; fntIdx < fonts.length; ++fntIdx) {
				fontStream.readShort();

				fonts[fntIdx] = new Font();

				fontStream.readByte();

				int paletteSize = fontStream.readByte() & 0xff;
				fonts[fntIdx].palette = new int[paletteSize];
				for (int i = 0; i < paletteSize; ++i) {
					int r = fontStream.readByte() & 0xff;
					int g = fontStream.readByte() & 0xff;
					int b = fontStream.readByte() & 0xff;
					fonts[fntIdx].palette[i] = (r << 16) + (g << 8) + b;
				}
				int dwLen = fontStream.readByte() & 0xff;
				int glyphMetricsSize = dwLen * 5;
				fonts[fntIdx].glyphMetrics = new byte[glyphMetricsSize];
				fontStream.read(fonts[fntIdx].glyphMetrics);

				dwLen = fontStream.readByte() & 0xff;
				fonts[fntIdx].glyphCommands = new byte[dwLen][];
				for (int i = 0; i < dwLen; ++i) {
					int dwInLen = fontStream.readByte() & 0xff;
					fonts[fntIdx].glyphCommands[i] = new byte[(dwInLen << 2)];
					fontStream.read(fonts[fntIdx].glyphCommands[i]);
				}
				dwLen = fontStream.readByte() & 0xff;
				fonts[fntIdx].animations = new byte[dwLen][];
				for (int i = 0; i < dwLen; ++i) {
					int dwInLen = fontStream.readByte() & 0xff;
					fonts[fntIdx].animations[i] = new byte[(dwInLen << 1)];
					fontStream.read(fonts[fntIdx].animations[i]);
				}
			}
		} catch (Exception e) {
		}
		try {
			fontStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Sets the font drawing clip rectangle.
	 * 
	 * @param x
	 *            left edge in pixels
	 * @param y
	 *            top edge in pixels
	 * @param w
	 *            clip width
	 * @param h
	 *            clip height
	 */

	public static void fillArea(int x, int y, int w, int h) {
		clipLeft = x;
		clipTop = y;
		// Right and bottom are exclusive edges: x 0 with width 128 gives a right edge of 128.
		clipRight = x + w;
		clipBottom = y + h;
	}

	/**
	 * Applies the clip rectangle to the shared graphics context.
	 * 
	 * @param x
	 *            left edge in pixels
	 * @param y
	 *            top edge in pixels
	 * @param w
	 *            clip width
	 * @param h
	 *            clip height
	 */

	private static final void applyClip(int x, int y, int w, int h) {
		textGraphics.setClip(x, y, w, h);
	}

	/**
	 * Returns the number of frames of an animation in this font.
	 * 
	 * @param glyphIndex
	 *            glyph animation-table index
	 * @return frame count as [frame index, tick duration] slots
	 */

	public final int getFrameCount(int glyphIndex) {
		// Two bytes per frame, so a table of length 6 holds 3 frames.
		return animations[glyphIndex].length >> 1;
	}

	/**
	 * Draws one animation frame from a glyph animation table.
	 * 
	 * @param anim
	 *            glyph animation-table index
	 * @param frame
	 *            animation slot to draw
	 * @param x
	 *            draw origin x in pixels
	 * @param y
	 *            draw origin y in pixels
	 * @return draw result from the layer drawing routine
	 */

	public final int update(int anim, int frame, int x, int y) {
		// Only the first byte of the frame slot is used. The duration byte is ignored here.
		return drawSprite(animations[anim][frame << 1] & 255, x, y);
	}

	/**
	 * Draws a frame using the current playfield clip bounds.
	 * 
	 * @param glyphIndex
	 *            glyph command table index
	 * @param x
	 *            draw origin x in pixels
	 * @param y
	 *            draw origin y in pixels
	 * @return draw result from the layer drawing routine
	 */

	public final int drawAt(int glyphIndex, int x, int y) {
		// This replaces the font clip with the whole 128x160 screen.
		fillArea(0, 0, 128, 160);
		return drawSprite(glyphIndex, x, y);
	}

	/**
	 * Draws a one-pixel outline rectangle behind every part of a glyph,
	 * following sub-glyph references recursively.
	 * 
	 * @param glyphIndex
	 *            glyph command table index
	 * @param x
	 *            draw origin x in pixels
	 * @param y
	 *            draw origin y in pixels
	 */

	private void drawOutline(int glyphIndex, int x, int y) {
		// The clip is reset to the full 128x160 screen. drawAt sets its own clip afterwards.
		fillArea(0, 0, 128, 160);
		byte[] commandStream = glyphCommands[glyphIndex];
		for (int commandOffset = 0; commandOffset < commandStream.length; commandOffset += 4) {
			/** @description transform flags (offset 3) */
			int flags = commandStream[commandOffset + 3] & 255;
			/** @description glyph index within the table (offset 0) */
			int glyphIdx = commandStream[commandOffset + 0] & 255;
			/** @description x offset (offset 1) */
			byte xOffset = commandStream[commandOffset + 1];
			/** @description y offset (offset 2) */
			byte yOffset = commandStream[commandOffset + 2];

			// Flag bit 4 marks a reference to another command table, drawn recursively at the
			// summed offset.
			if ((flags & 4) != 0)
				drawOutline(glyphIdx, x + xOffset, y + yOffset);
			else {
				/** @description width from glyph table (offset 3) */
				int w = glyphMetrics[glyphIdx * 5 + 3] & 0xff;
				/** @description height from glyph table (offset 4) */
				int h = glyphMetrics[glyphIdx * 5 + 4] & 0xff;

				int screenX = x + xOffset;
				int screenY = y + yOffset;

				/** @description clip rect left edge */
				int x1 = Math.max(clipLeft, screenX);
				int y1 = Math.max(clipTop, screenY);
				int x2 = Math.min(clipRight, screenX + w);
				int y2 = Math.min(clipBottom, screenY + h);

				// The top four bits pick the colorTable entry one below their value. For example,
				// 0x20000000 selects entry 1.
				int colorSlot = (scrollOn >> 28) - 1;
				textGraphics.setColor(colorTable[colorSlot]);
				// The clip is widened by one pixel on each side, so the outline shows only around
				// the visible part of the glyph. For example, a 5x7 part at (10,20) fills (9,19)
				// with size 7x9.
				applyClip(x1 - 1, y1 - 1, x2 - x1 + 2, y2 - y1 + 2);
				textGraphics.fillRect(screenX - 1, screenY - 1, w + 2, h + 2);
			}
		}

	}

	/**
	 * Draws a glyph layer tree, resolving child glyph layers through recursive
	 * calls and clipping sprite, rectangle, and fill drawing to the active font
	 * clip rectangle.
	 * 
	 * @param glyphIndex
	 *            glyph command and glyph metadata table index
	 * @param x
	 *            draw origin x in pixels
	 * @param y
	 *            draw origin y in pixels
	 * @return non-zero when the glyph layer stream was processed, zero for an
	 *         invalid negative layer value
	 */

	public final int drawSprite(int glyphIndex, int x, int y) {
		// A negative index draws nothing and returns 0.
		if (glyphIndex < 0)
			return 0;
		byte[] commandStream = glyphCommands[glyphIndex];
		for (int commandOffset = 0; commandOffset < commandStream.length; commandOffset += 4) {
			/** @description glyph index within the table (offset 0) */
			int glyphIdx = commandStream[commandOffset + 0] & 255;
			/** @description transform flags (offset 3) */
			int flags = commandStream[commandOffset + 3] & 255;
			/** @description x offset (offset 1) */
			byte xOffset = commandStream[commandOffset + 1];
			/** @description y offset (offset 2) */
			byte yOffset = commandStream[commandOffset + 2];

			if ((flags & 4) != 0) {
				drawSprite(glyphIdx, x + xOffset, y + yOffset);
				continue;
			}
			/** @description image index, or 254/255 for a filled/outlined rectangle (offset 0) */
			int type = glyphMetrics[glyphIdx * 5] & 0xff;
			/** @description atlas_x from glyph table (offset 1) */
			int ax = glyphMetrics[glyphIdx * 5 + 1] & 0xff;
			/**
			 * @description atlas_y from glyph table (offset 2)
			 */
			int ay = glyphMetrics[glyphIdx * 5 + 2] & 0xff;

			/** @description width from glyph table (offset 3) */
			int w = glyphMetrics[glyphIdx * 5 + 3] & 0xff;
			/** @description height from glyph table (offset 4) */
			int h = glyphMetrics[glyphIdx * 5 + 4] & 0xff;

			// draw the glyph sprite with appropriate flip/rotation
			int screenX = x + xOffset;
			int screenY = y + yOffset;
			// Flags 1 and 2 anchor the part at its right or bottom edge. Type 255 outlined
			// rectangles are never shifted this way.
			if (type < 255) {
				if ((flags & 1) != 0)
					screenX -= w;
				if ((flags & 2) != 0)
					screenY -= h;
			}

			/** @description clip rect right edge */
			int x2 = Math.min(clipRight, screenX + w);
			/** @description clip rect bottom edge */
			int y2 = Math.min(clipBottom, screenY + h);
			/** @description clip rect left edge */
			int x1 = Math.max(clipLeft, screenX);
			/** @description clip rect top edge */
			int y1 = Math.max(clipTop, screenY);
			// Parts lying entirely outside the clip are skipped.
			if (x2 <= x1 || y2 <= y1)
				continue;
			// For types 254 and 255, ax holds a palette index rather than an atlas x.
			if (type >= 254) {
				applyClip(x1, y1, x2 - x1, y2 - y1);

				// The palette offset is used only while the shifted index stays in range;
				// otherwise the base entry is used. For example, with 4 entries, ax 3 and offset
				// 1, entry 3 is used.
				if (ax + dirty < palette.length)
					textGraphics.setColor(palette[ax + dirty]);
				else
					textGraphics.setColor(palette[ax]);

				if (255 == type)
					textGraphics.drawRect(screenX, screenY, w - 1, h - 1);
				else if (254 == type)
					textGraphics.fillRect(screenX, screenY, w, h);
				continue;
			}
			Image glyphImage;
			// Image 0 is never shifted by the palette offset. Other images use type+dirty,
			// so each colour variant must sit right after its base image.
			if (type == 0)
				glyphImage = GameCanvas.imageCache[type];
			else
				glyphImage = GameCanvas.imageCache[type + dirty];

			int rotation = 0;
			/** @description sprite width from source image */
			int spriteWidth = glyphImage.getWidth();
			/** @description sprite height from source image */
			int spriteHeight = glyphImage.getHeight();

			// The whole sheet is drawn shifted by (ax,ay) so that the wanted sub-rectangle lands
			// on screenX,screenY. The clip cuts away the rest of the sheet.
			int offX = screenX - ax;
			int offY = screenY - ay;
			switch (flags) {
				case 0:
					break;
				case 1:
					// flip horizontally
					rotation = Sprite.TRANS_MIRROR;
					// Mirroring moves the sub-rectangle's left edge to spriteWidth-ax-w within the
					// sheet. For example, with width 64, ax 10 and w 8 the part sits at 46, so the
					// sheet is drawn 46 pixels left of screenX.
					offX -= (spriteWidth - ax - ax - w);
					break;
				case 2:
					// flip vertically
					rotation = Sprite.TRANS_MIRROR_ROT180;
					offY -= (spriteHeight - ay - ay - h);
					break;
				case 3:
					// rotate 180
					rotation = Sprite.TRANS_ROT180;
					offX -= (spriteWidth - ax - ax - w);
					offY -= (spriteHeight - ay - ay - h);
					break;

				case 8:
					// rotate 90 clockwise
					rotation = Sprite.TRANS_ROT90;
					offX -= (spriteHeight - ax - ay - h);
					offY -= (ax - ay);
					break;
				case 9:
					// rotate 90 counter-clockwise and flip horizontally
					rotation = Sprite.TRANS_MIRROR_ROT90;
					offX -= (spriteHeight - ay - ax - h);
					offY -= (spriteWidth - ay - ax - w);
					break;
				case 10:
					// rotate 90 counter-clockwise and flip vertically
					rotation = Sprite.TRANS_MIRROR_ROT270;
					offX -= (ay - ax);
					offY -= (ax - ay);
					break;
				case 11:
					// rotate 90 counter-clockwise
					rotation = Sprite.TRANS_ROT270;
					offX -= (ay - ax);
					offY -= (spriteWidth - ax - ay - w);
					break;
				default:
					break;
			}

			// With flag 8 set, the clip width and height are swapped to match the quarter-turned
			// image, and the width is capped at the right clip edge.
			if ((flags & 8) == 0)
				applyClip(x1, y1, x2 - x1, y2 - y1);
			else
				applyClip(x1, y1, Math.min(y2 - y1, clipRight - x1), x2 - x1);

			// Only flag value 0 uses plain drawImage. Every other value draws the whole sheet
			// transformed, and if that throws, the flag is printed and the part is skipped.
			if (0 == flags)
				textGraphics.drawImage(glyphImage, screenX - ax, screenY - ay, Graphics.TOP | Graphics.LEFT);
			else
				try {
					textGraphics.drawRegion(glyphImage, 0, 0, spriteWidth, spriteHeight, rotation, offX, offY, Graphics.TOP | Graphics.LEFT);
				} catch (Exception e) {
					System.out.println(new StringBuffer().append("iFlag = ").append(flags).toString());
				}
		}

		return 1;
	}

	/**
	 * Bit 0x2000 selects the in-game font; without it the normal font is used with spacing -1,
	 * so glyphs overlap by one pixel. Bits 8-11 give the alignment (1 left, 2 centre, 3 right),
	 * the low byte becomes the palette clamped to at most 1, and the top nibble becomes the
	 * outline selector.
	 */
	public static void setStyle(int cmd) {
		if ((cmd & 0x2000) != 0) {
			itemIndex = INGAME_MODE;
			fontSize = 4;
			spacing = 1;
			padding = 8;
		} else {
			itemIndex = NORMAL_MODE;
			fontSize = 5;
			spacing = -1;
			padding = 10;
		}
		align = (cmd >> 8 & 0xf) - 1;
		colorIndex = cmd & 0xff;
		scrollOn = cmd & 0xf0000000;
		colorIndex = Math.min(1, colorIndex);
	}

	/**
	 * Sets palette entry 1 of the in-game font and selects it for drawing.
	 * 
	 * @param color
	 *            color value, or -1 to select palette entry 0 again
	 */

	public static void setForeground(int color) {
		// Does nothing until the fonts are loaded.
		if (fonts == null || fonts[INGAME_MODE] == null)
			return;
		if (color == -1) {
			colorIndex = 0x0;
			return;
		}
		colorIndex = 0x1;
		// Entry 1 is shared by all in-game text drawn with palette 1.
		fonts[INGAME_MODE].palette[1] = color;
	}

	/**
	 * Measures the horizontal extent of a drawable glyph command table.
	 * Recursive sub-glyph commands are resolved through their own metrics.
	 * 
	 * @param glyphIndex
	 *            glyph command and glyph metadata table index
	 * @return left-most offset subtracted from the right-most glyph edge
	 */

	private int glyphWidth(int glyphIndex) {
		/** @description accumulated right-most glyph edge */
		int maxX = 0;
		/** @description accumulated left-most glyph edge */
		int minX = 0;
		// minX and maxX start at 0, so the origin always counts toward the width. A single part at
		// x=3 with w=5 measures 8; a part at x=-2 with w=4 measures 4.
		byte[] commandStream = glyphCommands[glyphIndex];
		for (int commandOffset = 0; commandOffset < commandStream.length; commandOffset += 4) {
			/** @description glyph index within the table (offset 0) */
			int glyphIdx = commandStream[commandOffset + 0] & 255;
			/** @description transform flags (offset 3) */
			int flags = commandStream[commandOffset + 3] & 255;

			/** @description width of the sub-glyph or of the referenced glyph tree */
			int w;
			if ((flags & 4) != 0)
				w = glyphWidth(glyphIdx);
			else
				w = glyphMetrics[glyphIdx * 5 + 3];

			/** @description sub-glyph x offset before flip correction */
			int x = commandStream[commandOffset + 1];

			if ((flags & 1) != 0)
				x -= w;

			if (x <= minX)
				minX = x;
			if (x + w > maxX)
				maxX = x + w;
		}
		return maxX - minX;
	}

	/**
	 * Measures from i up to the next '^' or j, and i must be below j. The trailing spacing
	 * is removed, so two 5-pixel glyphs with spacing 1 measure 11.
	 */
	public static int measure(byte[] text, int i, int j) {
		/** @description current character code while measuring */
		int c;
		/** @description accumulated drawable pixel width */
		int w = 0;

		c = text[i] & 255;
		// Measuring has side effects in small mode. It sets padding, and each '~' can call
		// setStyle, so later drawing uses those settings.
		if (smallMode)
			padding = 8;
		while (c != 0x5e) {
			if (markupEnabled && c == 0x7e) { // ~
				i++;
				// An opening '~' is followed by one code character, which is skipped. A closing
				// '~' stands alone.
				if (toggleState) {
					if (smallMode && (text[i] == 'L' || text[i] == 'l')) {
						setStyle(0);
						padding = 22;
					}
					i++;
				} else if (smallMode)
					setStyle(0);

				// This flips the static toggleState. drawText keeps its own local flag, so
				// measuring does not change the flag that drawing uses.
				toggleState = !toggleState;
				if (i < j)
					c = text[i] & 255;
				else
					break;
				continue;
			}
			/**
			 * @description glyph index within the table, -1 indicates a
			 *              whitespace glyph
			 */
			int glyphIdx;
			if ((glyphIdx = charToIndex(c)) < 0) {
				w += fontSize + spacing;
			} else {
				/** @description rendered glyph width in pixels */
				int gw = fonts[itemIndex].glyphWidth(glyphIdx);
				w += gw + spacing;
			}
			if (++i == j)
				break;
			c = text[i] & 255;
		}
		return w - spacing;
	}

	private static int charToIndex(int c) {
		// Lowercase letters share the uppercase glyphs.
		if (c >= 97 && c <= 97 + 25) // lower to upper
		{
			c = (c - 97) + 65;
		}

		/** @description glyph table index after character mapping */
		int subFrameIdx;
		// 0xa9 maps to the same glyph as '~', because 0x7e-0x21 is also 0x5d. '!' maps to 0, space
		// returns -1, and unlisted codes fall back to glyph 0x1e.
		if (c == 0xa9)
			subFrameIdx = 0x5d;
		else if (c >= 0x21 && c <= 0x7e)
			subFrameIdx = c - 0x21;
		else if (c == 0x20)
			subFrameIdx = -1;
		else if (c >= 0xbf && c <= 0xff)
			subFrameIdx = charMap[c - 0xbf] + 0x1e;
		else if (c == 0xa1)
			subFrameIdx = 0x7d;
		else
			subFrameIdx = 0x1e;
		return subFrameIdx;
	}

	/**
	 * The result is padding times (1 + number of '^'). For example, two breaks at height 10
	 * give 30. A null array or empty range gives 0.
	 */
	private static int measureHeight(byte[] text, int i, int end) {
		if (text == null || i < 0 || !(i < end))
			return 0;

		int h = padding;
		for (; i < end; ++i)
			if ((text[i] & 255) == 94)
				h += padding;

		return h;
	}

	public static int drawText(byte[] text, int off, int x, int y) {
		if (text == null)
			return 0;
		/** @description current character code during drawing */
		int c;
		/**
		 * @description end index of the active text range
		 */
		/**
		 * @description start index of the active text range
		 */
		int end, i;

		// off selects a range between stringOffsets[off] and stringOffsets[off+1]. numberBuffer is
		// drawn from numBufPos to index 16, and any other array is drawn whole.
		if (off != -1) {
			end = GameCanvas.stringOffsets[off + 1];
			i = GameCanvas.stringOffsets[off];
		} else if (text == GameCanvas.numberBuffer) {
			i = GameCanvas.numBufPos;
			end = 16;
		} else {
			i = 0;
			end = text.length;
		}

		/**
		 * @description X cursor moved by glyph widths, letter spacing, and
		 *              blanks
		 */
		/** @description measured width of the current line for alignment */
		int dx, w;
		dx = x;
		boolean opening = true;

		while (i < end) {
			// center and right alignment measure one line through the next
			// paragraph break
			dx = x;
			// Each line is measured up to its own '^', so center and right alignment apply line by
			// line.
			w = measure(text, i, end);
			if (align == 1) { // horizontal center
				dx -= (w >> 1);
			} else if (align == 2) // right
				dx -= w;

			while (i < end) {
				c = text[i] & 255;
				if (c == 0x5e) {
					y += padding;
					++i;
					break;
				}
				if (markupEnabled && c == 0x7e) {
					++i;
					if (opening) {
						if (smallMode && (text[i] == 'L' || text[i] == 'l')) {
							colorIndex = 0;
							setStyle(0);
						} else {
							// '1' selects palette 0 and any higher character selects palette 1.
							colorIndex = text[i] - '1';
							if (colorIndex > 1)
								colorIndex = 1;
						}
						++i;
					} else {
						colorIndex = 0;
						if (smallMode)
							setStyle(0);
					}

					opening = !opening;
					continue;
				}

				/**
				 * @description glyph index within the table, -1 indicates a
				 *              whitespace glyph
				 */
				int glyphIdx;
				if ((glyphIdx = charToIndex(c)) < 0) {
					dx += fontSize + spacing;
					++i;
					continue;
				}

				fonts[itemIndex].dirty = colorIndex;
				/**
				 * @description adjusted Y position for glyph baseline
				 *              alignment
				 */
				int drawY = y - 1;
				// Small normal-mode text with padding 22 is drawn 3 pixels lower.
				if (smallMode && itemIndex == NORMAL_MODE && padding == 22)
					drawY += 3;
				// An outline is drawn only with the in-game font and a nonzero outline selector.
				// It is drawn first, so the glyph covers its middle.
				if ((scrollOn | 0) != 0 && itemIndex == INGAME_MODE) {
					fonts[itemIndex].drawOutline(glyphIdx, dx, drawY);
					fonts[itemIndex].drawAt(glyphIdx, dx, drawY);
				} else {
					fonts[itemIndex].drawAt(glyphIdx, dx, drawY);
				}
				/** @description rendered width of the current glyph */
				int gw = fonts[itemIndex].glyphWidth(glyphIdx);
				dx += gw + spacing;
				++i;
				// In scroll mode 1, drawing stops after reaching scrollStart and returns 0. The
				// cursor shows on even frames only.
				if (i >= scrollStart && scrollMode == 1) {
					// blinking cursor after the last drawn character
					if ((GameCanvas.frameTick & 1) == 0)
						GameCanvas.fillRectClip(dx + 1, y + 2, fontSize - 1, padding + 1, 0xffffff);

					return 0;
				}
			}
		}

		// The end position is packed with y in the high 16 bits and x in the low 16 bits. For
		// example, y=20 and dx=57 give 0x140039.
		int result = (y << 16) | dx;
		return result;
	}

	public static int drawMarkupText(byte[] str, int off, int x, int y) {
		// Markup is enabled only for this call, and the static toggle is cleared afterwards.
		markupEnabled = true;
		toggleState = true;
		int ret = drawText(str, off, x, y);
		markupEnabled = false;
		toggleState = false;
		return ret;
	}
}
