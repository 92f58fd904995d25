package unnamed;

/**
 * GameStage level images 0 to 8, without extension: field, effects, screen animation sheet, text
 * panel, screen background, HUD icon, digits, broken paddle, result banners.
 */
public final class BossMode
{
  public static final String images[] = new String[] { "/stage/field", "/animation/effect", "/ex_menu", "/stage/panel", "/stage/frame", "/stage/life", "/stage/num", "/animation/pad_broke", "/stage/result" };
}
