/*
 * Holds a fixed table of resource paths under /ui; each entry's index is its position, so
 * reordering entries changes what every index names.
 */
package unnamed;

/**
 * StoryScreen images 0 to 13, without extension.
 */
public final class UiImagePaths
{
  public static final String paths[] = new String[] { "/ui/role_0", "/ui/role_1", "/ui/role_2", "/ui/card", "/ui/card_on", "/ui/panel", "/ui/info", "/ui/label", "/ui/label_on", "/ui/lock", "/ui/shop_bg", "/ui/shop_text", "/ui/msg", "/ui/bg" };
}
