/*
 * Static HUD drawing helpers. init must run first: it stores the screen whose width places the
 * time and seconds labels, and it allocates the digit buffer. drawTime and drawSeconds draw a
 * label sprite, then lay counter digits right to left from the label's right edge through
 * drawTimeDigits. drawLevel and drawBanner draw a sign, then lay digits left to right through
 * drawNumber. The counter sprite holds digits 1-9 in frames 0-8 and 0 in frame 9, with frame 10
 * drawn between digit groups.
 */
import javax.microedition.lcdui.Graphics;

// Time / level / seconds / banner / panel draw helper static utility class
public final class Navigator {

    /**
     * Holds a number's digit frames least significant first. Ten entries cover every positive int.
     */
    private static int[] digitBuf;
    private static Screen anchor;

    /**
     * Must run before any draw method, since they all read anchor.width.
     */
    public static void init(Screen owner)
    {
        digitBuf = new int[10];
        for(int i = 0; i < digitBuf.length; i++)
            digitBuf[i] = -1;

        Navigator.anchor = owner;
    }

    public static void drawTime(Graphics g, int timeMs)
    {
        SpritePlayer timeLabel;
        (timeLabel = Screen.getSprite(65823)).drawAt(anchor.width, 0);

        // The digits end at the right edge of the label's first frame, shifted by the screen width
        // in the same way the label is drawn.
        drawTimeDigits(g, timeMs,
                anchor.width + timeLabel.getFrame(0).x + timeLabel.getFrame(0).width,
                timeLabel.getFrame(0).y,
                true, false, true, false);
    }

    /**
     * Draws right to left, moving x left by one frame width per glyph. The order is hundredths,
     * frame 10, seconds, then with hundredths on another frame 10 and the minutes.
     */
    private static void drawTimeDigits(Graphics g, int timeMs, int rightX, int labelY, boolean drawMinutes, boolean drawSecondsOnly, boolean drawHundredths, boolean drawLongForm)
    {
        int x = rightX;

        // 125340 ms gives 2 minutes, then 5 seconds and 34 hundredths.
        int minutes = timeMs / 60000;
        int seconds = (timeMs - minutes * 60000) / 1000;
        int hundredths = (timeMs - minutes * 60000 - seconds * 1000) / 10;

        if(Game.gameMode == 5)
        {
            SpritePlayer warning = Screen.getSprite(65656);
            warning.drawAt(anchor.width, 0);
        }

        // 65594 = counter digit sprite
        SpritePlayer counter = Screen.getSprite(65594);

        // digit frames hold 1-9 first and 0 last, so each digit maps to digit - 1 with 0 wrapping to 9
        int hDigit2 = ((hundredths % 10) - 1);
        // For 34 hundredths, hDigit2 is frame 3 (digit 4) and hDigit1 is frame 2 (digit 3).
        int hDigit1 = ((hundredths / 10) - 1);
        if(hDigit2 == -1) hDigit2 = 9;
        if(hDigit1 == -1) hDigit1 = 9;

        // Without hundredths the minutes fold into seconds, so 125340 ms shows as 125, drawn 5, 2,
        // 1 from the right.
        if(!drawHundredths)
            seconds += minutes * 60;

        if(drawHundredths)
        {
            counter.rewind(hDigit2);
            // Each glyph is centered half a frame left of x, so its right edge sits on x.
            counter.drawAt(x - (counter.getFrame(0).width >> 1),
                    labelY + (counter.getFrame(0).height >> 1));
            x -= counter.getFrame(0).width;
            counter.rewind(hDigit1);
            counter.drawAt(x - (counter.getFrame(0).width >> 1),
                    labelY + (counter.getFrame(0).height >> 1));
            x -= counter.getFrame(0).width;
            counter.rewind(10);
            counter.drawAt(x - (counter.getFrame(0).width >> 1),
                    labelY + (counter.getFrame(0).height >> 1));
            x -= counter.getFrame(0).width;
        }

        if(seconds > 0)
        {
            // Seconds get no zero padding: 5 seconds draws the single digit 5.
            while(seconds > 0)
            {
                int d = seconds % 10;
                if(--d == -1)
                {
                    d = 9;
                }
                counter.rewind(d);
                counter.drawAt(x - (counter.getFrame(0).width >> 1),
                        labelY + (counter.getFrame(0).height >> 1));
                x -= counter.getFrame(0).width;
                seconds /= 10;
            }
            if(drawHundredths)
            {
                counter.rewind(10);
                counter.drawAt(x - (counter.getFrame(0).width >> 1),
                        labelY + (counter.getFrame(0).height >> 1));
                x -= counter.getFrame(0).width;
            }
        } else
        {
            // A zero seconds value still draws one glyph, frame 9, which is the digit 0.
            counter.rewind(9);
            counter.drawAt(x - (counter.getFrame(0).width >> 1),
                    labelY + (counter.getFrame(0).height >> 1));
            x -= counter.getFrame(0).width;
            if(drawHundredths)
            {
                counter.rewind(10);
                counter.drawAt(x - (counter.getFrame(0).width >> 1),
                        labelY + (counter.getFrame(0).height >> 1));
                x -= counter.getFrame(0).width;
            }
        }

        if(drawHundredths)
        {
            if(minutes > 0)
            {
                while(minutes > 0)
                {
                    int d = minutes % 10;
                    if(--d == -1)
                    {
                        d = 9;
                    }
                    counter.rewind(d);
                    counter.drawAt(x - (counter.getFrame(0).width >> 1),
                            labelY + (counter.getFrame(0).height >> 1));
                    x -= counter.getFrame(0).width;
                    minutes /= 10;
                }
            } else
            {
                // x is not moved after this, since nothing is drawn to the left of the minutes.
                counter.rewind(9);
                counter.drawAt(x - (counter.getFrame(0).width >> 1),
                        labelY + (counter.getFrame(0).height >> 1));
            }
        }
    }

    /**
     * Splits value into digitBuf least significant first, then paints from the most significant
     * digit rightward from rightX. Values of zero or below draw a single 0 glyph.
     */
    private static void drawNumber(Graphics g, int value, SpritePlayer sprite, int rightX, int labelY, boolean drawLeadingZeroes, boolean center)
    {
        int v = value;
        int digitCount = 0;
        int sumWidth = 0;
        int digitsWidth = 0;
        // digitCount stays 0 when value is zero or negative, which matches the else branch below.
        while(v > 0)
        {
            v /= 10;
            digitCount++;
        }

        if(value > 0)
        {
            int k = 0;
            while(value > 0)
            {
                int d = value % 10;
                value /= 10;
                if(--d == -1)
                {
                    d = 9;
                }
                if(center)
                {
                    sprite.rewind(d);
                    // Widths are summed only when centering. Otherwise digitsWidth stays 0 and the
                    // digits run rightward from rightX.
                    digitsWidth += sprite.getFrame(0).width;
                }
                digitBuf[k] = d;
                k++;
            }

            if(center)
            {
                sumWidth = digitsWidth;
            }
            int x = rightX;
            for(int i = digitCount - 1; i >= 0; i--)
            {
                sprite.rewind(digitBuf[i]);
                if(center)
                {
                    // Centering subtracts half the total width. For 42 with 10-pixel digits,
                    // sumWidth is 20, so the 4 lands at rightX-5 and the 2 at rightX+5, straddling
                    // rightX.
                    sprite.paint(g,
                            x + (sprite.getFrame(0).width >> 1) - (sumWidth >> 1),
                            labelY + (sprite.getFrame(0).height >> 1));
                    x += sprite.getFrame(0).width;
                } else
                {
                    sprite.paint(g,
                            x + (sprite.getFrame(0).width >> 1),
                            labelY + (sprite.getFrame(0).height >> 1));
                    x += sprite.getFrame(0).width;
                }
            }
        } else
        {
            sprite.rewind(9);
            if(center)
                sprite.paint(g,
                        rightX + (sprite.getFrame(0).width >> 1),
                        labelY + (sprite.getFrame(0).height >> 1));
            else
                sprite.paint(g,
                        rightX + (sprite.getFrame(0).width >> 1),
                        labelY + (sprite.getFrame(0).height >> 1));
        }
    }

    public static void drawLevel(Graphics g, int level)
    {
        SpritePlayer levelSign = Screen.getSprite(65778);
        // The sign's frame is the tens digit, so level 23 shows frame 2. Negative levels use frame
        // 0.
        levelSign.rewind(level < 0 ? 0 : level / 10);
        levelSign.drawAt(levelSign.getWidth() >> 1, 5);

        // 65594 = counter digit sprite
        SpritePlayer counter = Screen.getSprite(65594);
        // The digits start at the sign's first-frame x,y and run rightward without centering.
        drawNumber(g, level, counter,
                levelSign.getFrame(0).x,
                levelSign.getFrame(0).y,
                false, false);
    }

    public static void drawSeconds(Graphics g, int seconds)
    {
        SpritePlayer secsIcon;
        (secsIcon = Screen.getSprite(65656)).drawAt(anchor.width, 0);

        // Seconds go in as milliseconds with hundredths off, so the whole count is drawn as one
        // digit group.
        drawTimeDigits(g, seconds * 1000,
                anchor.width + secsIcon.getFrame(0).x + secsIcon.getFrame(0).width,
                secsIcon.getFrame(0).y,
                true, false, false, false);
    }

    public static void drawBanner(Graphics g, int value)
    {
        SpritePlayer banner;
        (banner = Screen.getSprite(65803)).drawAt(anchor.width >> 1, banner.getHeight() >> 1);

        // 65594 = counter digit sprite
        SpritePlayer counter = Screen.getSprite(65594);
        // The value is centered on the screen's horizontal middle, 10 pixels below the banner's
        // height.
        drawNumber(g, value, counter,
                anchor.width >> 1,
                banner.getHeight() + 10,
                false, true);

        SpritePlayer smallBanner = Screen.getSprite(65785);
        // The small banner sits on the digits' row, one of its own widths right of center.
        smallBanner.drawAt(
                (anchor.width >> 1) + smallBanner.getWidth(),
                banner.getHeight() + (smallBanner.getHeight() >> 1) + 10);
    }

    public static final void drawPanel(Graphics g, ImageFont font, String title, int centerX, int centerY, int width, int height,
            SpritePlayer tileTop, SpritePlayer tileTopRight, SpritePlayer tileRight,
            SpritePlayer tileBottomRight, SpritePlayer tileBottom, SpritePlayer tileBottomLeft,
            SpritePlayer tileLeft, SpritePlayer tileTopLeft, int fillColor)
    {
        // Bounds come from the center point. For odd sizes, width/2 truncates, so right - x can be
        // one less than width.
        int x = centerX - width / 2;
        int right = centerX + width / 2;
        int t = centerY - height / 2;
        int b = centerY + height / 2;

        g.setColor(fillColor);
        g.fillRect(x, t, width, height);

        // Side tiles are stacked down from the top, stopping before the last full tile. The next
        // lines then place one tile flush with the bottom, so a remainder overlaps instead of
        // overflowing. For height 50 and tiles 16 high, tiles go at t, t+16, t+32, then t+34.
        for(int y = t; y < b - tileRight.getHeight(); y += tileRight.getHeight())
        {
            tileRight.paint(g, right, y);
            tileLeft.paint(g, x, y);
        }
        tileRight.paint(g, right, b - tileRight.getHeight());
        tileLeft.paint(g, x, b - tileLeft.getHeight());

        // The top and bottom edges use the same scheme, stepping by tileBottom's width for both
        // rows.
        for(int lx = x; lx < right - tileBottom.getWidth(); lx += tileBottom.getWidth())
        {
            tileTop.paint(g, lx, t);
            tileBottom.paint(g, lx, b);
        }
        tileTop.paint(g, right - tileTop.getWidth(), t);
        tileBottom.paint(g, right - tileBottom.getWidth(), b);

        // Corners are painted after the edges so they cover the edge tiles' ends.
        tileTopLeft.paint(g, x, t);
        tileTopRight.paint(g, right, t);
        tileBottomLeft.paint(g, x, b);
        tileBottomRight.paint(g, right, b);

        font.drawString(g, title, centerX, t, 33);
    }

    public static boolean isFinished(SpritePlayer sprite)
    {
        // The animation counts as finished once its position reaches the last frame index or
        // beyond.
        if(sprite.getPosition() >= sprite.getFrameCount() - 1)
            return true;
        return false;
    }

}
