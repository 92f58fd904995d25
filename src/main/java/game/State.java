/*
 * Abstract base for level states, each bound to one GameStage; subclasses supply start, tick,
 * advance, collision and release methods, while reset, restart and render give defaults.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Ball;

public abstract class State {

    GameStage game;
    public int timer = 0;

    protected int gravity = 28;

    public byte state;

    public State(final GameStage state) {
        this.game = state;
    }

    public abstract void advance();

    public abstract boolean collide(final Ball ball, final Ball ball2);

    public abstract void exit();

    public abstract void checkCollisions();

    public void reset() {
        this.game.levelBonus = 0;
        this.game.timeBonus = 0;
    }

    public abstract void tick();

    public abstract void release();

    public boolean handleKey(final int keyCode) {
        return false;
    }

    public void render(final Graphics g, final int x, final int y) {
        if (this.game != null) {
            this.game.drawBalls(g, x, y);
        }
    }

    public void renderOverlay(final Graphics g, final int x, final int y) {}

    // direction from (x1, y1) to (x2, y2) as a value in 0..256 over a half turn
    protected static int computeAngle(final int x1, final int y1, final int x2, final int y2) {
        // Works on absolute differences, then mirrors when the signs differ: dx = dy = 10 gives 50
        // from the arctangent, (50 << 8) / 200 = 4096, rounded to 64, a quarter of 256; dx = 10,
        // dy = -10 gives 192.
        final int angle = FixedMath2.round(FixedMath2.divide(FixedMath2.angle(FixedMath2.toFixed(Math.abs(y2 - y1)), FixedMath2.toFixed(Math.abs(x2 - x1))) << 8, FixedMath2.PI));
        return (x2 - x1) * (y2 - y1) < 0 ? (256 - angle) : angle;
    }

    protected void restart() {
        this.game.timeLeft = 0;
    }

    public abstract void start();
}
