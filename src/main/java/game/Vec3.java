/*
 * Sprite subclass carrying its own position, velocity and size fields; the three-argument
 * constructor leaves velocity at 0.
 */
package game;

import unnamed.ItemSprite;

final class Vec3 extends ItemSprite {
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int size;

    public Vec3() {
        this.x = 0;
        this.y = 0;
        this.vx = 0;
        this.vy = 0;
    }

    public Vec3(int x, int y, int size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
