/*
 * Decodes one sprite bank from the shared byte array FrameSet.data and draws its frames, and
 * bitmap-font text, into the static graphics target. The constructor parses the little-endian
 * header, palettes, frame table, packed pixel blocks and animation tables once. paintFrame then
 * expands one frame through the selected palette into pixelBuffer and blits it with drawRGB.
 * setSequenceFrame maps an animation step to a frame for Animator, and drawString uses frames as
 * glyphs numbered by character code minus 32. data must be filled before construction, and
 * graphics before any painting.
 */
import javax.microedition.lcdui.Graphics;

class FrameSet
{

    /**
     * Shared by every FrameSet; each paintFrame overwrites it, and only the first width*height
     * entries of the latest decode are drawn.
     */
    static int[] pixelBuffer = new int[20480];
    short format;
    int palettes[][];
    int paletteCount;
    int paletteIndex;
    /**
     * Four bytes per frame: unsigned width and height, then signed x and y offsets subtracted from
     * the draw position.
     */
    byte frameInfo[];
    /**
     * Four bytes per animation step: byte 0 is the frame number and byte 1 the delay that Animator
     * reads.
     */
    byte sequenceFrames[];
    /**
     * One pair per sequence: the step count, then the index of its first step in sequenceFrames.
     */
    short sequences[];
    byte frameData[][];
    /**
     * Set when any palette entry is less than fully opaque, and passed to drawRGB as its
     * alpha-processing switch.
     */
    boolean hasAlpha;
    int reserved;
    int currentFrame = 0;
    int sequenceOffset;
    static Graphics graphics;
    static byte data[];
    static int textWidth;
    static int textHeight;

    FrameSet(int offset)
    {
        reserved = 0;
        sequenceOffset = 0;
        load(offset);
    }

    final int frameWidth()
    {
        return frameInfo[4 * currentFrame] & 0xff;
    }

    final int frameHeight()
    {
        return frameInfo[4 * currentFrame + 1] & 0xff;
    }

    private final void load(int i)
    {
        try
        {
            System.gc();
            // Every 16-bit field is little-endian, low byte first; the second word is read only to
            // step past it.
            format = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            short header = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            paletteCount = data[i++] & 0xff;
            int colorCount = data[i++] & 0xff;
            // Eight slots, of which the first paletteCount are filled; paintFrame draws nothing
            // when paletteIndex selects an empty slot.
            palettes = new int[8][];
            int palette = 0;
            int entry = 0;
            do
            {
                if (palette >= paletteCount)
                {
                    break;
                }
                palettes[palette] = new int[colorCount];
                for (entry = 0; entry < colorCount; entry++)
                {
                    // 16-bit ARGB4444 colour widened to 32-bit ARGB
                    int packed = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    // Each 4-bit channel is copied into both nibbles of its output byte, so 0xF80F
                    // becomes 0xFF8800FF.
                    int alpha = (packed & 0xf000) >> 12;
                    int red = (packed & 3840) >> 8;
                    int green = (packed & 240) >> 4;
                    int blue = packed & 15;
                    palettes[palette][entry] = (alpha << 28 | alpha << 24) | ((((red << 20 | red << 16 | green << 12) | green << 8) | blue << 4) | blue);
                    // Any alpha nibble other than 0xF (the value 61440 after masking) marks the
                    // bank as translucent.
                    if ((packed & 0xf000) != 61440)
                    {
                        hasAlpha = true;
                    }
                }

                palette++;
                entry = colorCount;
            } while (true);
            int frameCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            frameInfo = new byte[frameCount * 4];
            System.arraycopy(data, i, frameInfo, 0, frameInfo.length);
            i += frameInfo.length;
            frameData = new byte[frameCount][];
            // Each frame's pixel block is prefixed by its 16-bit byte size.
            for (int frame = 0; frame < frameCount; frame++)
            {
                int size = (data[i++] & 0xff) + ((data[i++] & 0xff) << 8);
                frameData[frame] = new byte[size];
                System.arraycopy(data, i, frameData[frame], 0, size);
                i += size;
            }

            short stepCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            // A count of zero leaves the table null, and setSequenceFrame then throws a
            // NullPointerException.
            if (stepCount > 0)
            {
                sequenceFrames = new byte[stepCount * 4];
                System.arraycopy(data, i, sequenceFrames, 0, sequenceFrames.length);
                i += sequenceFrames.length;
            }
            short sequenceCount = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
            if (sequenceCount > 0)
            {
                sequences = new short[sequenceCount * 2];
                for (int sequence = 0; sequence < sequenceCount; sequence++)
                {
                    sequences[sequence * 2 + 0] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                    sequences[sequence * 2 + 1] = (short)((data[i++] & 0xff) + ((data[i++] & 0xff) << 8));
                }

            }
            System.gc();
        }
        catch (Exception exception)
        {
            // Parsing stops at the failing field, so every table after it keeps its previous
            // value, null for a new object.
            System.out.println(exception + ": can't load image ");
        }
    }

    final void paintFrame(int i, int x, int y, int transform)
    {
        // Passing -1 draws currentFrame; any other index becomes the new currentFrame, so callers
        // that need the old value must restore it, as Animator does.
        if (i == -1)
        {
            i = currentFrame;
        } else
        {
            currentFrame = i;
        }
        try
        {
            if (frameInfo == null)
            {
                return;
            }
            // Out-of-range indices and zero-sized frames draw nothing.
            if (i < 0 || i >= frameInfo.length / 4)
            {
                return;
            }
            i *= 4;
            int width = frameInfo[i + 0] & 0xff;
            int height = frameInfo[i + 1] & 0xff;
            if (width <= 0 || height <= 0)
            {
                return;
            }
            x -= frameInfo[i + 2];
            y -= frameInfo[i + 3];
            int palette[] = palettes[paletteIndex];
            if (palette == null)
            {
                return;
            }
            int buffer[] = pixelBuffer;
            // The format code selects the packing: 512 is one bit per pixel, 1024 two bits, 5632
            // four, 22018 one byte, and 9985 run-length. In a packed byte the high bits hold the
            // leftmost pixel.
            if (format == 512)
            {
                byte pixels[] = frameData[i / 4];
                int src = 0;
                int dst = 0;
                // Each pass writes eight pixels, so up to seven entries past width*height may be
                // written; drawRGB reads only width*height of them.
                for (int end = width * height; dst < end;)
                {
                    buffer[dst++] = palette[pixels[src] >> 7 & 1];
                    buffer[dst++] = palette[pixels[src] >> 6 & 1];
                    buffer[dst++] = palette[pixels[src] >> 5 & 1];
                    buffer[dst++] = palette[pixels[src] >> 4 & 1];
                    buffer[dst++] = palette[pixels[src] >> 3 & 1];
                    buffer[dst++] = palette[pixels[src] >> 2 & 1];
                    buffer[dst++] = palette[pixels[src] >> 1 & 1];
                    buffer[dst++] = palette[pixels[src] & 1];
                    src++;
                }

            } else
            if (format == 1024)
            {
                byte pixels[] = frameData[i / 4];
                int src = 0;
                int dst = 0;
                for (int end = width * height; dst < end;)
                {
                    buffer[dst++] = palette[pixels[src] >> 6 & 3];
                    buffer[dst++] = palette[pixels[src] >> 4 & 3];
                    buffer[dst++] = palette[pixels[src] >> 2 & 3];
                    buffer[dst++] = palette[pixels[src] & 3];
                    src++;
                }

            } else
            if (format == 5632)
            {
                byte pixels[] = frameData[i / 4];
                int src = 0;
                int dst = 0;
                for (int end = width * height; dst < end;)
                {
                    buffer[dst++] = palette[pixels[src] >> 4 & 0xf];
                    buffer[dst++] = palette[pixels[src] & 0xf];
                    src++;
                }

            } else
            if (format == 22018)
            {
                byte pixels[] = frameData[i / 4];
                int dst = 0;
                for (int end = width * height; dst < end; dst++)
                {
                    buffer[dst] = palette[pixels[dst] & 0xff];
                }

            } else
            if (format == 9985)
            {
                // run-length encoded: values above 127 start a run of one palette colour
                byte pixels[] = frameData[i / 4];
                int src = 0;
                int dst = 0;
                for (int end = width * height; dst < end;)
                {
                    int value = pixels[src++] & 0xff;
                    // The bytes 0x83 0x05 write three pixels of palette[5], while a lone 0x05
                    // writes one pixel of palette[5].
                    if (value > 127)
                    {
                        int color = palette[pixels[src++] & 0xff];
                        for (value -= 128; value-- > 0; buffer[dst++] = color) { }
                    } else
                    {
                        buffer[dst++] = palette[value];
                    }
                }

            }
            // The scan length equals width, so the decoded rows lie back to back from index 0.
            graphics.drawRGB(buffer, 0, width, x, y, width, height, hasAlpha);
        }
        catch (Exception exception)
        {
            System.out.println("Error PaintFrame " + exception);
        }
    }

    final void setSequenceFrame(int sequence, int step)
    {
        // A sequence whose first step is 10 reads step 2 at offset (10 + 2) * 4 = 48, and the
        // frame number is that record's first byte.
        sequenceOffset = (sequences[sequence + 1] + step) * 4;
        currentFrame = sequenceFrames[sequenceOffset];
    }

    /**
     * Computes the pixel size of s as drawString lays it out and leaves it in textWidth and
     * textHeight. Frame 0 is the space glyph, and its x offset serves as the letter gap. Each
     * glyph advances by its width minus its own x offset, plus that gap, and lowercase letters use
     * the uppercase glyphs. For example, with a gap of 1 and an 'A' glyph 6 wide with offset 0,
     * "Aa" gives 7 + 7 - 1 = 13.
     */
    private final void measureText(String s)
    {
        textWidth = 0;
        textHeight = frameInfo[1];
        int lineWidth = 0;
        for (int index = 0; index < s.length(); index++)
        {
            int ch = s.charAt(index);
            if (ch == 32)
            {
                lineWidth += frameInfo[0] + frameInfo[2];
            } else
            if (ch == 10)
            {
                if (lineWidth > textWidth)
                {
                    textWidth = lineWidth;
                }
                lineWidth = 0;
                textHeight += frameInfo[1];
            } else
            if (ch >= 32)
            {
                if (ch >= 97 && ch <= 122)
                {
                    ch = (ch - 97) + 65;
                }
                int info = (ch - 32) * 4;
                lineWidth += (frameInfo[info] & 0xff) - frameInfo[info + 2] + frameInfo[2];
            }
        }

        if (lineWidth > textWidth)
        {
            textWidth = lineWidth;
        }
        // Only one gap is taken off, from the widest line, so a multi-line result keeps that
        // line's width less the trailing gap.
        if (textWidth > 0)
        {
            textWidth -= frameInfo[2];
        }
    }

    /**
     * Draws s with this bank's glyphs, aligned by the Graphics anchor bits, and measures the text
     * only when an anchor bit needs it. The glyphs go through paintFrame, which draws to the
     * static FrameSet.graphics rather than g, so that field must already hold the target.
     * currentFrame is left at the last glyph drawn.
     */
    final void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        // Frame 0's y offset shifts the whole text once here; each glyph's own offsets are applied
        // again inside paintFrame.
        y -= frameInfo[3];
        // For an anchor without RIGHT, HCENTER, BOTTOM or VCENTER the text is not measured.
        if ((anchor & (Graphics.RIGHT | Graphics.HCENTER | Graphics.BOTTOM | Graphics.VCENTER)) != 0)
        {
            measureText(s);
            if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= textWidth;
            } else
            if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= textWidth / 2;
            }
            if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= textHeight;
            } else
            if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= textHeight / 2;
            }
        }
        int penX = x;
        int penY = y;
        int savedColor = palettes[paletteIndex][1];
        for (int index = 0; index < s.length(); index++)
        {
            int ch = s.charAt(index);
            if (ch == 32)
            {
                penX += frameInfo[0] + frameInfo[2];
                continue;
            }
            if (ch == 10)
            {
                penX = x;
                penY += frameInfo[1];
                continue;
            }
            // Other control characters, such as a tab or a carriage return, have no glyph, as in
            // measureText.
            if (ch < 32)
            {
                continue;
            }
            if (ch >= 97 && ch <= 122)
            {
                ch = (ch - 97) + 65;
            }
            ch -= 32;
            paintFrame(ch, penX, penY, 0);
            int info = ch * 4;
            // The advance uses the same rule as measureText, so the drawn width matches textWidth
            // plus one trailing gap.
            penX += (frameInfo[info] & 0xff) - frameInfo[info + 2] + frameInfo[2];
        }

        palettes[paletteIndex][1] = savedColor;
    }

}
