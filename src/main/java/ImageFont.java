/*
 * Measures and draws text either from one glyph sheet image, whose per-glyph layout is read from a
 * binary stream by the constructor, or from an LCDUI Font with an optional one-pixel shadow. In
 * image mode, characters map to glyph indices through a power-of-two open-addressing table with
 * linear probing, and a character with no entry uses the space glyph. drawString clips to each
 * glyph's box, draws the whole sheet offset so only that glyph shows, and then restores the
 * caller's clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* // ImageFont draws text from a glyph image, or with an LCDUI Font when no image is given. */
public final class ImageFont {

	/* // image - contains all glyphs. */
	Image image;

	/*
	// font - LCDUI Font object. Used only when no font image is given. 
	*/
	private Font font;

	/* 	
	// color - color of text  
	// shadowColor - color of text shadow. If =-1, then shadow not used. 
	*/
	private int color, shadowColor;
	boolean hasShadow;

	private int spacing;
	private int ascent, descent;

	private byte[] glyphX;
	private short[] glyphY;
	private byte[] advances;

	private byte[] glyphHeights;
	private byte[] glyphTops;
	
	/* // open-addressing table of (char << 16) | glyph index, 0 marks an empty slot */
	private int[] glyphTable;

	/*   
	// image - image of font. If null, LCDUI font is used. 
	// dis - input stream of glyph data, read only when image is given. 
	*/
	public ImageFont(Image _image, DataInputStream dis, Font _font,
			int _fontColor, int _fontShadowColor) throws IOException {

		if (_image != null) {
			image = _image;
			
			int glyphCount = dis.readShort();
			spacing = dis.readByte();
			ascent = dis.readByte();
			descent = dis.readByte();
			
			// Picks the smallest power of two not below four thirds of the glyph count, so the
			// table stays at most about three quarters full and can be indexed by masking. For
			// example, 100 glyphs give 133, so n becomes 256.
			int n = 1;
			while (n < (glyphCount << 2) / 3)
				n = n << 1;

			glyphTable = new int[n];
			glyphX = new byte[glyphCount];
			glyphY = new short[glyphCount];
			advances = new byte[glyphCount];
			glyphHeights = new byte[glyphCount];
			glyphTops = new byte[glyphCount];

			// glyphs come in runs of consecutive chars, stored from the end of the arrays
			while (glyphCount > 0) {
				// Each run starts with an unsigned byte count and a starting char, and the chars
				// in a run take descending indices from the end of the arrays.
				int runLength = dis.read();
				char c = dis.readChar();

				while (runLength-- > 0) {
					glyphCount--;
					glyphX[glyphCount] = dis.readByte();
					glyphY[glyphCount] = dis.readShort();
					advances[glyphCount] = dis.readByte();
					glyphHeights[glyphCount] = dis.readByte();
					glyphTops[glyphCount] = dis.readByte();
					addGlyph(c, (short) glyphCount);
					c++;
				}
			}
        } else {
			font = _font;
			color = _fontColor;
			shadowColor = _fontShadowColor;
			hasShadow = shadowColor != -1;
		}
	}

	private int glyphIndex(char c) {
		int index;

		if ((index = findGlyph(c)) == -1)
			index = findGlyph(' ');

		return index;
	}

	public final int stringWidth(String s) {

		if (image != null) {
			int w = 0;

			for (int i = 0; i < s.length(); i++) {
				int index = glyphIndex(s.charAt(i));

				// The loop adds spacing after every glyph, so a negative trailing spacing is given
				// back below. For example, advances 5 and 6 with spacing -1 give 4 + 5 = 9, and
				// then 10.
				w += advances[index] + spacing;
			}

			if (spacing < 0)
				w -= spacing;

			return w;
		}

		// The extra 2 covers the one-pixel shadow on each side.
		return font.stringWidth(s) + (hasShadow ? 2 : 0);
	}

	public final int charWidth(char c) {

		if (image != null) {
			int index = glyphIndex(c);

			return advances[index] + spacing;
		}

		return font.charWidth(c);
	}

	public final int getHeight() {

		if (image != null)
			return ascent + descent;

		return font.getHeight() + (hasShadow ? 2 : 0);
	}

	public final void drawString(Graphics g, String s, int x, int y, int anchor) {

		if (image != null) {

			// The y argument is treated as the baseline, so TOP moves down by ascent and BOTTOM
			// moves up by descent.
			if ((anchor & Graphics.HCENTER) != 0)
				x -= stringWidth(s) >> 1;
			else if ((anchor & Graphics.RIGHT) != 0)
				x -= stringWidth(s);
			if ((anchor & Graphics.TOP) != 0)
				y += ascent;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y -= descent;
			if ((anchor & Graphics.VCENTER) != 0)
				return;

			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();

			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				int index = glyphIndex(c);
				int advance = advances[index];

				// Spaces are not drawn, but they still advance x.
				if (c != ' ') {
					int ty = glyphTops[index];
					int h = glyphHeights[index];
					int clipRight = clipX + clipWidth;
					int clipBottom = clipY + clipHeight;
					int minX = Math.max(clipX, x);
					int minY = Math.max(clipY, y - ty);

					// The clip is the glyph's box intersected with the caller's clip, and Math.max
					// keeps the width and height at zero or above.
					g.setClip(minX, minY, Math.max(minX, Math.min(clipRight, x + advance)) - minX, 
							Math.max(minY, Math.min(clipBottom, y - ty + h)) - minY);
					
					// glyphX is read as unsigned (0 to 255), glyphY as signed, and 0x14 is TOP |
					// LEFT.
					int tx = glyphX[index] & 0xFF;

					g.drawImage(image, x - tx, y - glyphY[index] - ty, 0x14);
				}

				x += advance + spacing;
			}

			g.setClip(clipX, clipY, clipWidth, clipHeight);

			return;
		}

		g.setFont(font);

		int oldColor = g.getColor();

		if (hasShadow) {

			// The text is moved one pixel inward so that the shadow ring stays inside the width
			// and height reported above.
			if ((anchor & Graphics.LEFT) != 0)
				x++;
			else if ((anchor & Graphics.RIGHT) != 0)
				x--;
			if ((anchor & Graphics.TOP) != 0)
				y++;
			else if ((anchor & Graphics.BOTTOM) != 0)
				y--;

			g.setColor(shadowColor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
		}

		g.setColor(color);
		g.drawString(s, x, y, anchor);
		// Puts back the caller's color.
		g.setColor(oldColor);
	}

	private void addGlyph(char c, short glyph) {
		int index = hash(c);

		for (int i = 0; i < glyphTable.length; i++) {

			// Uses linear probing over at most one pass of the table.
			if (glyphTable[index & (glyphTable.length - 1)] != 0) {
				index++;

				continue;
			}

			// The char goes in the high 16 bits and the glyph index in the low 16 bits.
			glyphTable[index & (glyphTable.length - 1)] = (c << 16) | (glyph & 0xFFFF);

			break;
		}
	}

	private int findGlyph(char c) {
		int index = hash(c);

		for (int i = 0; i < glyphTable.length; i++) {
			int g = glyphTable[index & (glyphTable.length - 1)];

			// An empty slot ends the probe chain, so the char is absent.
			if (g == 0)
				break;

			if ((g >>> 16) == c)
				return g & 0xFFFF;

			index++;
		}

		return -1;
	}

	private static int hash(char c) {
		return (c + 4660) * (c + 17185);
	}
}
