/*
 * A chain of four rectangles strung along one direction that drift together and are drawn from
 * regions of one image. Each segment is {x, y, width, height} in scaled units with x, y at its
 * centre; the constructor lays them out, scroll moves them, paint draws them and getRects exposes
 * the same arrays.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SegmentChain {

    // source x/y in the image for each of the four segments
    private final int[] frameOffsets = new int[]{
            2, 14,
            16, 0,
            14, 8,
            0, 0
    };

    /**
     * Square sizes and gaps from the previous segment, in pixels before scaling.
     */
    private final int[] lengths = {5, 8, 11, 14};
    private final int[] spacings = {0, 7, 7, 7};
    private int stepX;
    private Image image;
    private int stepY;
    private int[][] segments;

    public SegmentChain(int startX, int startY, int angle, int speed) {
        // Per-step velocity from speed and angle; >> 9 divides each product by 512.
        this.stepX = speed * GameStage.cos(angle) >> 9;
        this.stepY = speed * GameStage.sin(angle) >> 9;

        this.segments = new int[4][];
        this.segments[0] = new int[4];
        this.segments[0][0] = startX;
        this.segments[0][1] = startY;
        this.segments[0][3] = GameUtil.scale(this.lengths[0]);
        this.segments[0][2] = this.segments[0][3];
        // Each segment sits its spacing further along the angle from the previous one, so the
        // first is at the start point and the rest trail 7 pixels apart.
        for (int i = 1; i < this.segments.length; ++i) {
            this.segments[i] = new int[4];
            int prevX = this.segments[i - 1][0];
            int prevY = this.segments[i - 1][1];
            int spacing = GameUtil.scale(this.spacings[i]);
            int offX = spacing * GameStage.cos(angle) >> 9;
            int offY = spacing * GameStage.sin(angle) >> 9;
            this.segments[i][0] = prevX + offX;
            this.segments[i][1] = prevY + offY;
            this.segments[i][3] = GameUtil.scale(this.lengths[i]);
            this.segments[i][2] = this.segments[i][3];
        }
    }

    /**
     * Adds step / ticks with integer division, e.g. stepX 30 and ticks 4 give 7; ticks must not be
     * 0.
     */
    public final void scroll(int ticks) {
        for (int i = 0; i < this.segments.length; ++i) {
            this.segments[i][0] += this.stepX / ticks;
            this.segments[i][1] += this.stepY / ticks;
        }
    }

    public final void setImage(Image img) {
        this.image = img;
    }

    public final void paint(Graphics g, int originX, int originY) {
        for (int i = 0; i < this.segments.length; ++i) {
            GameUtil.drawRegion(g, this.image, this.frameOffsets[i * 2],
                    this.frameOffsets[1 + i * 2], GameUtil.toPixel(this.segments[i][2]),
                    GameUtil.toPixel(this.segments[i][3]),
                    originX + GameUtil.toPixel(
                            this.segments[i][0] - this.segments[i][2] / 2),
                    originY + GameUtil.toPixel(
                            this.segments[i][1] - this.segments[i][3] / 2), 20);
        }
    }

    /**
     * Returns the live array, so edits by the caller move or resize the segments.
     */
    public final int[][] getRects() {
        return this.segments;
    }
}
