package game;

/**
 * Key state. MainCanvas sets heldKeys from key events and, once per frame, copies it to held and
 * derives pressedKeys (keys that went down this frame). The is*, confirm, fire, shortcut and back
 * tests are edge-triggered on pressedKeys.
 */
public final class InputState
{
	/** Digit 2 or up. */
	private static final int UP = 0x404;
	/** Digit 8 or down. */
	private static final int DOWN = 0x900;
	/** Digit 4 or left. */
	private static final int LEFT = 0x1010;
	/** Digit 6 or right. */
	private static final int RIGHT = 0x2040;
	/** Digit 5 or select. */
	private static final int FIRE = 0x4020;
	private static final int SOFT_L = 0x8000;
	private static final int SOFT_R = 0x10000;

	public static volatile int heldKeys;
	public static int held;
	public static int previousKeys;
	public static int pressedKeys;

	public static int readKeys()
	{
		return heldKeys;
	}

	public static void clear()
	{
		heldKeys = 0;
		held = 0;
		previousKeys = 0;
		pressedKeys = 0;
	}

	public static boolean confirm()
	{
		return (pressedKeys & (FIRE | SOFT_L)) != 0;
	}

	public static boolean isMovePressed()
	{
		return (pressedKeys & (UP | DOWN | LEFT | RIGHT)) != 0;
	}

	public static boolean isUp()
	{
		return (pressedKeys & UP) != 0;
	}

	public static boolean isDown()
	{
		return (pressedKeys & DOWN) != 0;
	}

	public static boolean isLeft()
	{
		return (pressedKeys & LEFT) != 0;
	}

	public static boolean isRight()
	{
		return (pressedKeys & RIGHT) != 0;
	}

	public static boolean fire()
	{
		return (pressedKeys & FIRE) != 0;
	}

	public static boolean shortcut()
	{
		return (pressedKeys & SOFT_L) != 0;
	}

	public static boolean back()
	{
		return (pressedKeys & SOFT_R) != 0;
	}
}
