package unnamed;

/**
 * Image paths without extension; GameUtil.loadImage adds ".png".
 */
public final class ImagePaths
{
  /**
   * Story pictures: 0 to 4 for role 0, 5 to 9 for role 1, 10 to 14 for role 2, 15 the background.
   */
  public static final String paths[] = new String[] { "/cg/cg_0", "/cg/cg_1", "/cg/cg_2", "/cg/cg_3", "/cg/cg_4", "/cg/cg_5", "/cg/cg_6", "/cg/cg_7", "/cg/cg_8", "/cg/cg_9", "/cg/cg_10", "/cg/cg_11", "/cg/cg_12", "/cg/cg_13", "/cg/cg_14", "/cg/cg_bg" };
  
  /**
   * Loading bar: background, fill, fill tip and the left end cap (drawn mirrored on the right).
   */
  public static final String loadingBarPaths[] = new String[] { "/loading/bar_bg", "/loading/bar_fill", "/loading/bar_tip", "/loading/bar_cap" };
}
