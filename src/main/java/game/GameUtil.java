package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationData;
import unnamed.Effect;
import unnamed.FrameSet;
import unnamed.Loader;

/**
 * Shared singletons, tables and helpers. Game coordinates are fixed point with 8 fractional bits.
 */
public final class GameUtil
{
	public static MainCanvas canvas;
	public static StoryScreen story;
	public static GameStage engine;
	public static Loader loader;

	/**
	 * [0] sound on (1) or off (0), [1] volume level 0..2.
	 */
	public static byte[] settings = { 0, 2 };

	/**
	 * Ball speed in pixels per frame for each speed level.
	 */
	public static byte[] ballSpeeds = { 3, 4, 5, 6, 7, 8, 9, 10 };

	/**
	 * Levels per role; the last one is the boss level.
	 */
	public static byte[] levelCounts = { 10, 10, 10 };

	/**
	 * Block type to tile index.
	 */
	public static byte[] typeMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };

	/**
	 * Tile index to block type.
	 */
	public static byte[] specialMap = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };

	/**
	 * MIDP Sprite transform for each Nokia-style flag set (bits 0x1000 turn 90 degrees
	 * counter-clockwise, 0x2000 flip horizontally, 0x4000 flip vertically; flips come first).
	 */
	private static final int[] TRANSFORMS = { 0, 6, 2, 4, 1, 7, 3, 5 };

	private static Random rnd = new Random();

	public static int scale(int px)
	{
		return px << 8;
	}

	public static int toPixel(int fx)
	{
		return fx >> 8;
	}

	/**
	 * Uniform in [0, n).
	 */
	public static int random(int n)
	{
		return (rnd.nextInt() >>> 1) % n;
	}

	/**
	 * Uniform in [lo, hi], both included.
	 */
	public static int randomRange(int lo, int hi)
	{
		return lo + random(hi - lo + 1);
	}

	/**
	 * A triangle wave over [lo, hi] that moves one step per frame.
	 */
	public static int wave(int lo, int hi)
	{
		int range = hi - lo;
		if (range == 0)
		{
			return lo;
		}
		int v = MainCanvas.tick % (range << 1);
		return lo + (v > range ? (range << 1) - v : v);
	}

	public static int midAngle(int a, int b)
	{
		return (a + b) / 2;
	}

	/**
	 * Number of decimal digits; 0 has one.
	 */
	public static int digitCount(long v)
	{
		int n = 1;
		while (v >= 10L)
		{
			v /= 10L;
			n++;
		}
		return n;
	}

	/**
	 * Loads path + ".png". Returns null instead of throwing.
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path + ".png");
		}
		catch (Exception e)
		{
			System.out.println("loadImage failed: " + path);
			return null;
		}
	}

	/**
	 * Draws the region (sx, sy, w, h) at (x, y) with a MIDP anchor, through the clip.
	 */
	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor)
	{
		x = left(x, w, anchor);
		y = top(y, h, anchor);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * As drawRegion, with the transform flags 0x1000, 0x2000 and 0x4000. The anchor applies to
	 * the transformed box.
	 */
	public static void drawTransformedRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor, int transform)
	{
		int t = TRANSFORMS[(transform >> 12) & 7];
		if (t == 0)
		{
			drawRegion(g, img, sx, sy, w, h, x, y, anchor);
			return;
		}
		// Transforms 4 to 7 turn the region by 90 degrees, which swaps its width and height.
		int tw = (t & 4) != 0 ? h : w;
		int th = (t & 4) != 0 ? w : h;
		g.drawRegion(img, sx, sy, w, h, t, left(x, tw, anchor), top(y, th, anchor), Graphics.TOP | Graphics.LEFT);
	}

	private static int left(int x, int w, int anchor)
	{
		if ((anchor & Graphics.RIGHT) != 0)
		{
			return x - w;
		}
		if ((anchor & Graphics.HCENTER) != 0)
		{
			return x - w / 2;
		}
		return x;
	}

	private static int top(int y, int h, int anchor)
	{
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			return y - h;
		}
		if ((anchor & Graphics.VCENTER) != 0)
		{
			return y - h / 2;
		}
		return y;
	}

	/**
	 * An effect playing action anim of data once (or looping) at (x, y) in field pixels.
	 */
	public static Effect createEffect(AnimationData data, Image img, boolean loop, byte anim, int x, int y, short flags)
	{
		FrameSet frames = new FrameSet();
		frames.setData(data);
		frames.setImage(img);
		frames.setFrame(anim);
		frames.setLoop(loop);
		return new Effect(frames, x, y, flags);
	}
}
