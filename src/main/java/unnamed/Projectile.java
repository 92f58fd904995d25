package unnamed;

/**
 * A shot fired from the paddle.
 */
public class Projectile
  extends Bounds
{
  public boolean hitsTile(Enemy2 tile)
  {
    return tile.isHitBy(this);
  }
}
