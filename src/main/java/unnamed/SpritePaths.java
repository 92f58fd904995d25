package unnamed;

/**
 * StoryScreen icon images 0 to 5, without extension.
 */
public final class SpritePaths
{
  public static final String paths[] = new String[] { "/ui/arrow", "/ui/arrow_on", "/ui/cursor", "/ui/num", "/ui/frame", "/ui/keys" };
}
