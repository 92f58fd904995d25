/*
 * Runs a boss fight in which a chain of 15 segments travels along curved paths. The chain has a
 * head, a tail end and body pieces between them. Hits on the head come from the ball, and the boss
 * answers with volleys of fire that the paddle must avoid. The restart method resets the counters
 * and marks the chain to be built; exit builds it and, together with advance, moves it each frame.
 * Both also call getDistance, which steps a numeric bossState through hit reaction, head turning,
 * firing, turning back and death. The chain passes through phases 0, 1 and 2, each with its own
 * path, speed and hit count, and in phase 2 it splits into two mirrored lanes that are destroyed
 * one after the other.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationData;
import unnamed.Ball;
import unnamed.Bounds;
import unnamed.FrameSet;

/**
 * All boss state lives in fields shared across the State callbacks. The bossState values used here
 * are 0 after nextRace, 1 and 9 while the chain moves, 3 after a head hit, 4 while the head turns
 * to aim, 5 while a volley fires, 8 while the head turns back, and 6 while the last lane is blown
 * up.
 */
final class BossStage extends State {

    /**
     * Target x positions in pixels for the ball respawned after a phase-0 volley; the entry is
     * picked from the hits left, so state 2 picks 118 and state 1 picks 50.
     */
    private final int[] leftXs = {50, 118};
    /**
     * Aim x for the ball respawned in phase 1: index 0 while the head faces left, index 1
     * otherwise.
     */
    private final int[] rightXs = {40, 120};
    /**
     * Aim x for the ball respawned in phase 2, indexed by the lane the ball leaves from.
     */
    private final int[] centerXs = {30, 132};
    /**
     * Aim x for fire shots in phase 1 and after the split, cycled by shotsFired.
     */
    private final int[] attackXs = {134, 84, 33};
    /**
     * -1 while every lane is live; after the phase-2 split, 0 or 1 names the surviving lane, and
     * collision, movement and animation code skip the other lane.
     */
    private int targetLane = 0;
    /**
     * Frame at which the current head animation or volley began; its difference from frameCounter
     * picks animation frames and firing moments.
     */
    private int fireStartFrame;
    /**
     * Phase numbers: the chain drops in under phaseStart, then runs phases 0, 1 and 2 in order;
     * phaseSwing and phaseFire index the per-phase tables below.
     */
    private byte phaseStart = 3;
    private byte phaseIdle = 0;
    private byte phaseSwing = 1;
    private byte phaseFire = 2;
    /**
     * Head hits still needed to win, drawn as pips by renderOverlay; 11 equals 2 + 3 + 3 + 3 from
     * stepSizes, with the last 3 taken on lane 1 through fireCountRight.
     */
    private int shotsLeft;
    /**
     * Per-segment travel direction on the current path; in phase 1 it also picks which circle
     * centre a segment orbits, and it decides which sprite mirror is used.
     */
    private boolean[] facingLeft;
    /**
     * Lane of the last head hit, true for lane 0; before the split, the respawned ball in phase 2
     * leaves from that lane's head.
     */
    private boolean lastHitLeft = true;
    /**
     * Fire shot size per phase, passed scaled to each SegmentChain.
     */
    private final byte[] spriteFrames = {9, 9, 9, 8};
    /**
     * Frames between the shots of a volley, per phase.
     */
    private final byte[] frameDelays = {12, 12, 12, 12};
    /**
     * Head hits left on lane 1 in phase 2, loaded from stepSizes when that phase begins; lane 0
     * counts down state instead.
     */
    private int fireCountRight;
    /**
     * Shots launched in the current volley; reaching the per-phase limit ends firing.
     */
    private int shotsFired;
    /**
     * Path radii per phase as {x radius, y radius}; phase 2 uses 27 across and 40 down, so its
     * path is an ellipse.
     */
    private final short[][] spanOffsets = {{54, 54}, {27, 27}, {27, 40}, {40, 40}};
    /**
     * Path centres per phase. Phase 0 has one circle at (84, 68), phase 1 two circles at (57, 68)
     * and (111, 68), and phase 2 two ellipses at (54, 68) and (114, 68). The phase-0 circle and
     * the right phase-1 circle both reach x 138 at angle 0 (84 + 54 = 111 + 27), so segments
     * change path there without a jump.
     */
    private final int[][] anchors = {{84, 68}, {84 - spanOffsets[1][0], 68, 84 + spanOffsets[1][0], 68}, {84 - spanOffsets[2][0] - 3, 68, 84 + spanOffsets[2][0] + 3, 68}, {84, 88}};
    /**
     * Head hits needed per phase, loaded into state when a phase starts.
     */
    private final byte[] stepSizes = {2, 3, 3, 2};
    /**
     * Shots per volley per phase; after the split the limit becomes phaseTimings[phaseSwing] * 3 /
     * 2, which is 9.
     */
    private final byte[] phaseTimings = {3, 6, 3, 3};

    /**
     * Angle gap between neighbouring segments: index 0 (9) on the phase-0 circle, index 2 (14) on
     * the split lanes of phase 2.
     */
    private final byte[] offsets = {9, 8, 14, 13, 10};
    /**
     * Only frameX[0] (9) is read, as the angle window in swingRow within which a segment still on
     * the phase-0 circle snaps to angle 0.
     */
    private final int[] frameX = {offsets[0], offsets[1] + 4, offsets[2] + 4, offsets[3] + 4};
    /**
     * Angle step per call for segments on each phase's path.
     */
    private final byte[] moveSpeeds = {6, 8, 6, 4};
    /**
     * Head y at or above which a phase-2 head stops after a hit: 68 - 40 + 3 = 31, near the top of
     * the ellipse.
     */
    private final int stopY = (anchors[2][1] - spanOffsets[2][1]) + 3;

    /**
     * Live fire shots as SegmentChain objects; emptied on restart, on start and when exit cuts a
     * volley short.
     */
    private Vector fires = new Vector(2, 2);
    /**
     * True from a head hit until the next ball spawns or fire hits the paddle. While it is true,
     * checkCollisions takes no life for an empty ball list, since the head hit itself removes the
     * ball.
     */
    private boolean firing;
    /**
     * Frame count, raised by both advance and exit and zeroed at the state changes that time an
     * animation.
     */
    private int frameCounter;
    /**
     * Current phase: 3 during the drop-in, then 0, 1 and 2; it indexes the per-phase tables.
     */
    private byte phase;
    private byte bossState;
    /**
     * Segment lanes. rows[0] is built by exit, and rows[1] appears when the chain splits in phase
     * 2; a null lane or segment has been destroyed. Each Vec3 keeps its position in x and y, its
     * path angle in size on a 512-unit turn, and its sprite width and height in vx and vy.
     */
    private Vec3[][] rows = null;
    /**
     * Image from f.png, drawn with fireAnim as the muzzle effect before each shot.
     */
    private Image bodyImage;
    private Image headImage;
    /**
     * Animation data for head sprites, loaded from H.dat.
     */
    private AnimationData bodyAnim;
    private Image headIdleImage;
    private Image tailImage;
    private Image tailIdleImage;
    private AnimationData tailAnim;
    private Image bombImage = null;
    private AnimationData bombAnim = null;
    private AnimationData fireAnim;
    /**
     * Four head images stepped through when the head is hit and played back in reverse afterwards;
     * tailFrames does the same for the other segments.
     */
    private Image[] headFrames;
    private Image[] tailFrames;
    private Image effectImage;
    private AnimationData effectAnim;
    /**
     * -1 when idle; otherwise counts frames while advance blows up the destroyed lane.
     */
    private int shotCounter;
    /**
     * Head angle saved when the head starts turning to aim, so state 8 can turn it back to the
     * same angle.
     */
    private int stopX = 0;
    private Image attackImage;
    /**
     * Set by restart so the next exit call builds a fresh chain.
     */
    private boolean needsInit = false;
    private int ticks = 0;
    /**
     * Whether each segment has joined the current phase's path; reset to all false when a phase
     * starts, so the segments migrate one by one.
     */
    private boolean[] rowDone = null;
    /**
     * True while state 8 plays the hit animation in reverse; the boss resumes only after it clears
     * and the head is back at stopX.
     */
    private boolean swapping = false;

    /**
     * Calls nextRace so timer, phase and images start from their idle values; the resources are
     * loaded later by tick.
     */
    public BossStage(GameStage stage) {
        super(stage);
        nextRace();
    }

    /**
     * Moves every fire shot one step using the key value, then tests each of its circles against
     * the paddle. A hit clears all balls and firing, so the next checkCollisions takes a life.
     * Shots whose first circle has reached y 160 or more are removed. Returns whether the paddle
     * was hit, and does nothing when there are no shots or no paddle.
     */
    public final boolean handleKey(int key) {
        if (fires.size() == 0 || GameStage.player == null) {
            return false;
        }
        boolean hit = false;
        // Paddle corners in pixels, clockwise from top-left, so px[1] - px[0] is the width and
        // py[2] - py[0] the height.
        int[] px = {GameUtil.toPixel(GameStage.player.x), GameUtil.toPixel((GameStage.player.x + GameStage.player.width)), GameUtil.toPixel((GameStage.player.x + GameStage.player.width)), GameUtil.toPixel(GameStage.player.x)};
        int[] py = {GameUtil.toPixel(GameStage.player.y), GameUtil.toPixel(GameStage.player.y), GameUtil.toPixel((GameStage.player.y + GameStage.player.height)), GameUtil.toPixel((GameStage.player.y + GameStage.player.height))};
        int bi = 0;
        while (bi < fires.size() && !hit) {
            SegmentChain fire = (SegmentChain) fires.elementAt(bi);
            fire.scroll(key);
            int[][] rects = fire.getRects();
            for (int i = 0; i < rects.length; i++) {
                int cx = GameUtil.toPixel(rects[i][0]);
                int cy = GameUtil.toPixel(rects[i][1]);
                int cr = GameUtil.toPixel(rects[i][2]);
                boolean intersect = false;
                // any paddle corner inside the fire circle
                int ri = 0;
                while (ri < px.length) {
                    // Compares the squared distance with (cr / 2) squared, so cr acts as the
                    // circle's diameter; for cr 10, a corner within 5 pixels counts.
                    intersect = (((cx - px[ri]) * (cx - px[ri])) + ((cy - py[ri]) * (cy - py[ri]))) <= (((cr * cr) / 2) / 2);
                    ri++;
                    if (intersect) {
                        break;
                    }
                }
                if (!intersect) {
                    // Fallback box test. The shot is taken as a square of side cr with its corner
                    // at (cx, cy), and overlap needs the centre gap on each axis below half the
                    // summed sizes, less a few pixels. For a 30-pixel-wide paddle and cr 10, rx is
                    // 28 and rw 34, so the x centres must be under 17 apart.
                    int rx = (px[1] - px[0]) - 2;
                    int ry = (py[2] - py[0]) - 2;
                    int rw = (rx + cr) - 4;
                    int rh = (ry + cr) - 4;
                    intersect = Math.abs((px[0] + (rx / 2)) - (cx) - (cr / 2)) < Math.abs(rw / 2) && Math.abs((py[0] + (ry / 2)) - (cy) - (cr / 2)) < Math.abs(rh / 2);
                }
                if (intersect) {
                    hit = true;
                    fire = null;
                    firing = false;
                    game.balls.removeAllElements();
                }
            }
            // Decrementing bi keeps the index on the element that shifts into the removed slot.
            if (GameUtil.toPixel(rects[0][1]) >= 160) {
                fires.removeElement(fire);
                bi--;
            }
            bi++;
        }
        return hit;
    }

    /**
     * Returns the boss to idle values: phase 0, bossState 0, a zero frame count, and idle head and
     * tail images, with timer set to 200.
     */
    private void nextRace() {
        timer = 200;
        phase = 0;
        bossState = 0;
        frameCounter = 0;
        headImage = headIdleImage;
        tailImage = tailIdleImage;
    }

    /**
     * Loads every image and animation data set of this boss from the /boss_D/ folder, plus the
     * shared hit spark and the broken-paddle animation. Any exception is printed and loading stops
     * at that point, so the fields not yet reached keep their earlier values.
     */
    @Override
    public final void tick() {
        try {
            bodyImage = Image.createImage("/boss_D/".concat("f.png"));
            fireAnim = new AnimationData(this.getClass().getResourceAsStream("/boss_D/".concat("f.dat")));
            headIdleImage = Image.createImage("/boss_D/".concat("H.png"));
            bodyAnim = new AnimationData(this.getClass().getResourceAsStream("/boss_D/".concat("H.dat")));
            headImage = headIdleImage;
            tailIdleImage = Image.createImage("/boss_D/".concat("T.png"));
            tailImage = tailIdleImage;
            tailAnim = new AnimationData(this.getClass().getResourceAsStream("/boss_D/".concat("T.dat")));
            // Hit frames h0.png to h3.png; their count of 4 also sets the length of the hit
            // animation at 5 frames per image.
            headFrames = new Image[4];
            for (int i = 0; i < headFrames.length; i++) {
                headFrames[i] = Image.createImage("/boss_D/".concat("h").concat(new StringBuffer().append(i).append(".png").toString()));
            }
            tailFrames = new Image[4];
            for (int i = 0; i < tailFrames.length; i++) {
                tailFrames[i] = Image.createImage("/boss_D/".concat("t").concat(new StringBuffer().append(i).append(".png").toString()));
            }

            // The hit spark reuses the game's second loaded image with effect.dat.
            effectImage = game.images[1];
            effectAnim = new AnimationData("".getClass().getResourceAsStream("/animation/effect.dat"));

            attackImage = Image.createImage("/boss_D/".concat("attk.png"));
            bombImage = Image.createImage("/boss_D/".concat("D_bomb.png"));
            bombAnim = new AnimationData(this.getClass().getResourceAsStream("/boss_D/".concat("D_bomb.dat")));

            // The broken-paddle effect is stored on the game so checkCollisions can show it at the
            // paddle when a life is lost.
            game.padBrokeImage = game.images[7];
            game.padBrokeData = new AnimationData(this.getClass().getResourceAsStream("/animation/".concat("pad_broke.dat")));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Drops the references to the boss resources and the chain, clears the game's broken-paddle
     * effect, and asks for garbage collection. It reads headFrames.length, so it expects tick to
     * have loaded the frames, and it assumes tailFrames has the same length.
     */
    @Override
    public final void release() {
        game.padBrokeImage = null;
        game.padBrokeData = null;
        bodyImage = null;
        headImage = null;
        tailImage = null;
        if (fires != null) {
            fires.removeAllElements();
        }
        fires = null;
        for (int i = 0; i < headFrames.length; i++) {
            headFrames[i] = null;
            tailFrames[i] = null;
        }
        headFrames = null;
        tailFrames = null;
        headIdleImage = null;
        tailIdleImage = null;
        bombImage = null;
        bombAnim = null;
        fireAnim = null;
        bodyAnim = null;
        tailAnim = null;
        effectImage = null;
        effectAnim = null;
        clearChain();
        attackImage = null;
        System.gc();
    }

    /**
     * Starts a fresh fight: refills lives if none are left, drops fire and the chain, reloads the
     * hit counts, and sets every segment to face left.
     */
    @Override
    public final void restart() {
        super.restart();
        if (game.lives <= 0) {
            game.lives = 3;
        }
        if (fires != null) {
            fires.removeAllElements();
        }
        clearChain();
        phase = phaseStart;
        bossState = 0;
        // Eleven head hits in all, matching the pips drawn by renderOverlay.
        shotsLeft = 11;
        // state holds the hits left on lane 0 in the current phase.
        state = stepSizes[phase];
        frameCounter = 0;
        firing = false;
        facingLeft = null;
        facingLeft = new boolean[15];
        for (int i = 0; i < facingLeft.length; i++) {
            facingLeft[i] = true;
        }
        // nextRace sets phase to 0 and bossState to 0 after phase and state were set above.
        // bossState is set to 1 again below, but phase stays 0, so exit builds the chain on the
        // phase-0 circle.
        nextRace();
        // From here the boss is live: bossState 1 lets exit and advance move the chain, and the -1
        // values mean no surviving lane chosen, no lane being blown up and no animation running.
        needsInit = true;
        bossState = 1;
        targetLane = -1;
        shotCounter = -1;
        stopX = 0;
        fireStartFrame = -1;
        shotsFired = 0;
        lastHitLeft = true;
    }

    /**
     * Runs the per-frame checks. It ends a finished volley by spawning a new ball, takes a life
     * when the ball is gone outside a head hit, and moves the game to state 24 once the dying
     * animation has run. Reaching zero lives moves the game to state 23 and returns early.
     */
    @Override
    public final void checkCollisions() {
        if (bossState == 5 && fires.size() == 0) {
            // A volley ends only when all its shots have been fired and none is left in flight;
            // the limit is phaseTimings[phase] before the split (3, 6 or 3) and 9 after it.
            if (targetLane == -1 && shotsFired >= phaseTimings[phase] || targetLane >= 0 && shotsFired >= phaseTimings[phaseSwing] * 3 / 2) {
                shotsFired = 0;
                frameCounter = 0;
                swapping = true;
                if (phase == 0) {
                    // With state 2 the index is (2 - 1 - 2 + 2) % 2 = 1, aiming at x 118; with
                    // state 1 it is 0, aiming at x 50.
                    int targetX = leftXs[(stepSizes[phase] - 1 - state + leftXs.length) % leftXs.length];
                    int angle = State.computeAngle(rows[0][0].x, rows[0][0].y, targetX, GameUtil.toPixel(GameStage.player.y));
                    spawnFireball(rows[0][0].x, rows[0][0].y + rows[0][0].vy, angle);
                } else if (phase == phaseSwing) {
                    // The ball leaves half a sprite width beside the head, on the side given by
                    // the head's direction.
                    if (state <= 0) {
                        if (facingLeft[0]) {
                            int angle = State.computeAngle(rows[0][0].x - rows[0][0].vx / 2, rows[0][0].y + rows[0][0].vy, rightXs[0], GameUtil.toPixel(GameStage.player.y));
                            spawnFireball(rows[0][0].x - rows[0][0].vx / 2, rows[0][0].y + rows[0][0].vy, angle);
                        } else {
                            int angle = State.computeAngle(rows[0][0].x + rows[0][0].vx / 2, rows[0][0].y + rows[0][0].vy, rightXs[1], GameUtil.toPixel(GameStage.player.y));
                            spawnFireball(rows[0][0].x + rows[0][0].vx / 2, rows[0][0].y + rows[0][0].vy, angle);
                        }
                    } else {
                        int angle = State.computeAngle(rows[0][0].x + rows[0][0].vx / 2 * (facingLeft[0] ? -1 : 1), rows[0][0].y + rows[0][0].vy, rightXs[facingLeft[0] ? 0 : 1], GameUtil.toPixel(GameStage.player.y));
                        spawnFireball(rows[0][0].x + rows[0][0].vx / 2 * (facingLeft[0] ? -1 : 1), rows[0][0].y + rows[0][0].vy, angle);
                    }
                } else {
                    if (targetLane == -1) {
                        // Before the split, the ball leaves from the lane whose head was hit last.
                        int laneIndex = lastHitLeft ? 0 : 1;
                        int angle = State.computeAngle(rows[laneIndex][0].x + rows[laneIndex][0].vx / 2 * (laneIndex == 0 ? -1 : 1), rows[laneIndex][0].y, centerXs[laneIndex], GameUtil.toPixel(GameStage.player.y));
                        spawnFireball(rows[laneIndex][0].x + rows[laneIndex][0].vx / 2 * (laneIndex == 0 ? -1 : 1), rows[laneIndex][0].y + rows[laneIndex][0].vy, angle);
                    } else {
                        // After the split, the ball leaves from the surviving head, two pixels
                        // further out and half a height down.
                        int angle = State.computeAngle(rows[targetLane][0].x + (targetLane == 0 ? -1 : 1) * (rows[targetLane][0].vx / 2 + 2), rows[targetLane][0].y + rows[targetLane][0].vy / 2, centerXs[targetLane == 0 ? 0 : 1], GameUtil.toPixel(GameStage.player.y));
                        spawnFireball(rows[targetLane][0].x + (targetLane == 0 ? -1 : 1) * (rows[targetLane][0].vx / 2 + 2), rows[targetLane][0].y + rows[targetLane][0].vy / 2, angle);
                    }
                }
                // State 8 turns the head back and reverses the hit animation; frameCounter was
                // zeroed above, so fireStartFrame is 0 and the animation index equals the frame
                // count.
                bossState = 8;
                fireStartFrame = frameCounter;
            }
        }
        // firing is true after a head hit, which removes the ball on purpose, so only a ball lost
        // any other way costs a life.
        if (!firing) {
            if (game.balls.size() == 0) {
                game.lives--;
                game.frame = game.lives > 0 ? 0 : -1;
                // The broken-paddle effect appears at the paddle's centre, and clearing player
                // stops handleKey from testing fire until a new paddle exists.
                game.effects.addElement(GameUtil.createEffect(game.padBrokeData, game.padBrokeImage, false, (byte) 0, GameUtil.toPixel(GameStage.player.centerX()), GameUtil.toPixel(GameStage.player.centerY()), (short) 0));
                GameStage.player = null;
                if (game.lives == 0) {
                    game.setState(23);
                    return;
                }
            }
        }
        // Thirty frames give state 6 time to remove all 15 segments of the last lane at one per
        // two frames.
        if (bossState == 6 && frameCounter >= 30) {
            game.setState(24);
        }
    }

    /**
     * Tests ball1 against the segments of every live lane, or of the surviving lane only, while
     * the chain moves in state 1 or 9. A head hit counts down that lane's hits and then ends the
     * fight, splits the boss, or starts the hit reaction and removes the ball. A hit on any other
     * segment makes a spark and bounces the ball. Returns true for a counted head hit that does
     * not split the boss. Each break leaves only the current lane's loop, so the other lane is
     * still checked.
     */
    @Override
    public final boolean collide(Ball ball1, Ball ball2) {
        if (bossState != 1 && bossState != 9) {
            return false;
        }
        boolean checkDone = false;
        // Ball box in pixels, to match the segment boxes, which are kept in pixels.
        Ball ballBox = new Ball(GameUtil.toPixel(ball1.x), GameUtil.toPixel(ball1.y), GameUtil.toPixel(ball1.width), GameUtil.toPixel(ball1.height));
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                if (targetLane < 0 || i == targetLane) {
                    for (int j = 0; j < rows[i].length; j++) {
                        if (rows[i][j] != null) {
                            // Segment box centred on the segment's position and sized by the
                            // sprite width and height held in vx and vy.
                            Bounds segBox = new Ball(rows[i][j].x - rows[i][j].vx / 2, rows[i][j].y - rows[i][j].vy / 2, rows[i][j].vx, rows[i][j].vy);
                            boolean touching = segBox.collidesWith(ballBox);
                            if (touching && j == 0) {
                                checkDone = true;
                                shotsLeft--;
                                // Lane 0 counts down state and lane 1 counts down fireCountRight;
                                // lastHitLeft records which one, so checkCollisions can respawn
                                // the ball there.
                                if (i == 0) {
                                    state--;
                                    lastHitLeft = true;
                                } else {
                                    fireCountRight--;
                                    lastHitLeft = false;
                                }
                                firing = true;
                                // Last hit on the surviving lane: the ball stops, and state 6
                                // blows up the lane.
                                if (phase == phaseFire && targetLane >= 0 && state <= 0 && fireCountRight <= 0) {
                                    bossState = 6;
                                    frameCounter = 0;
                                    ball1.speed = 0;
                                    ball1.dirty = true;
                                    ball1.dy = 0;
                                    ball1.dx = 0;
                                    break;
                                }
                                // first head destroyed: the boss splits, the other lane goes on alone
                                if (phase == phaseFire && targetLane == -1 && (state <= 0 || fireCountRight <= 0)) {
                                    firing = false;
                                    // The box is converted back to the ball's scaled units before
                                    // bouncing, and ball1 then takes ball2's position.
                                    segBox.x = GameUtil.scale(segBox.x);
                                    segBox.y = GameUtil.scale(segBox.y);
                                    segBox.width = GameUtil.scale(segBox.width);
                                    segBox.height = GameUtil.scale(segBox.height);
                                    ball1.bounceOff(ball2, segBox);
                                    ball1.dirty = true;
                                    ball1.x = ball2.x;
                                    ball1.y = ball2.y;
                                    shotCounter = 0;
                                    // state at zero means lane 0 ran out, so lane 1 survives;
                                    // otherwise lane 0 survives. Setting shotCounter to 0 starts
                                    // the blow-up of the other lane in advance.
                                    targetLane = state <= 0 ? 1 : 0;
                                    checkDone = false;
                                    break;
                                }
                                // State 3 plays the hit animation and moves the head to its aiming
                                // point; the ball is removed, and firing keeps that from costing a
                                // life.
                                bossState = 3;
                                fireStartFrame = frameCounter;
                                game.balls.removeElement(ball1);
                                break;
                            }
                            if (touching && j != 0) {
                                // Hit on a body segment: a spark at the segment, then a bounce off
                                // its box.
                                game.effects.addElement(GameUtil.createEffect(effectAnim, effectImage, false, (byte) 1, rows[i][j].x, rows[i][j].y, (short) 0));
                                segBox.x = GameUtil.scale(segBox.x);
                                segBox.y = GameUtil.scale(segBox.y);
                                segBox.width = GameUtil.scale(segBox.width);
                                segBox.height = GameUtil.scale(segBox.height);
                                ball1.bounceOff(ball2, segBox);
                                ball1.dirty = true;
                                ball1.x = ball2.x;
                                ball1.y = ball2.y;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return checkDone;
    }

    /**
     * Moves the chain along the current phase's path in states 1, 3 and 9, runs the state machine
     * in getDistance, then blows up one more segment of a destroyed lane.
     */
    @Override
    public final void advance() {
        frameCounter++;
        if (bossState == 1 || bossState == 3) {
            if (rows != null) {
                // phaseStart drops the chain in and phase 0 orbits; slideFirstRow handles both.
                if (phase == phaseStart || phase == 0) {
                    slideFirstRow();
                } else if (phase == phaseSwing) {
                    swingRow();
                } else if (phase == 2) {
                    animateSwap();
                }
            }
        }
        if (bossState == 9) {
            if (phase == phaseSwing) {
                swingRow();
            } else if (phase == phaseFire) {
                animateSwap();
            }
        }
        getDistance();
        // blows up the destroyed lane one segment per frame, from the tail
        if (this.shotCounter > -1) {
            shotCounter++;
            int laneIndex = targetLane == 0 ? 1 : 0;
            if (shotCounter <= 15) {
                // shotCounter 1 removes index 14 and shotCounter 15 removes the head at index 0,
                // so a 15-segment lane is gone after 15 frames.
                int segIndex = rows[laneIndex].length - shotCounter;
                game.effects.addElement(GameUtil.createEffect(bombAnim, bombImage, false, (byte) 0, rows[laneIndex][segIndex].x, rows[laneIndex][segIndex].y, (short) 0));
                rows[laneIndex][segIndex] = null;
            }
            // Once the head is gone, the counter stops and the whole lane is dropped.
            if (rows[laneIndex][0] == null) {
                shotCounter = -1;
                rows[laneIndex] = null;
            }
        }
    }

    /**
     * Advances the boss state machine for the states that are not plain movement. State 3 plays
     * the hit animation until the head reaches its aiming point. State 4 turns the head in place
     * until it faces a fixed direction, state 5 fires the volley, state 6 blows up the last lane,
     * and state 8 turns the head back and reverses the animation. Each transition sets
     * fireStartFrame so the next step times itself from zero.
     */
    private void getDistance() {
        if (bossState == 3) {
            boolean animFinished = false;
            // Images change 1, 6, 11 and 16 frames after the hit, showing frames 0 to 3; from 20
            // frames on, the animation is done.
            if ((-fireStartFrame + frameCounter) < headFrames.length * 5 && (-fireStartFrame + frameCounter) % 5 == 1) {
                setFrameImages(-fireStartFrame + frameCounter);
            } else if ((-fireStartFrame + frameCounter) >= headFrames.length * 5) {
                animFinished = true;
            }
            switch (phase) {
                case 0:
                    // Phase 0 stops when the head angle is within 5 of 384, three quarters of a
                    // turn; with a step of 6, the head cannot jump over this 11-unit window.
                    if (Math.abs(384 - rows[0][0].size) <= moveSpeeds[0] - 1) {
                        bossState = 4;
                        stopX = rows[0][0].size;
                    }
                    break;
                case 1:
                    // Phase 1 stops where the next step would cross a turning point of the figure
                    // eight, the same test swingRow uses to switch circles.
                    boolean exceeded = (rows[0][0].size < 256 && rows[0][0].size + moveSpeeds[phaseSwing] * (facingLeft[0] ? 1 : -1) >= 256) || (rows[0][0].size > -512 && rows[0][0].size + moveSpeeds[phaseSwing] * (facingLeft[0] ? 1 : -1) <= -512);
                    if (exceeded) {
                        bossState = 4;
                        stopX = rows[0][0].size;
                    }
                    break;
                case 2:
                    // Phase 2 stops when the live head nears the top of its ellipse; while both
                    // lanes are live, lane 0 decides.
                    if (targetLane <= 0 && rows[0][0].y <= stopY) {
                        bossState = 4;
                        stopX = rows[0][0].size;
                    } else if (targetLane == 1 && rows[1][0].y <= stopY) {
                        bossState = 4;
                        stopX = rows[1][0].size;
                    }
                    break;
            }
            // If the stop came before the animation ended, every live segment jumps straight to
            // the last hit frame, index 3.
            if (bossState == 4 && !animFinished) {
                for (int i = 0; i < rows.length; i++) {
                    if (rows[i] != null) {
                        if (targetLane >= 0 && i != targetLane) {
                            continue;
                        }
                        for (int j = 0; j < rows[i].length; j++) {
                            if (rows[i][j] != null) {
                                if (j == 0) {
                                    headImage = headFrames[headFrames.length - 1];
                                    rows[i][j].frameSet.setImage(headImage);
                                } else {
                                    tailImage = tailFrames[headFrames.length - 1];
                                    rows[i][j].frameSet.setImage(tailImage);
                                }
                                rows[i][j].frameSet.setLoop(true);
                            }
                        }
                    }
                }
            }
        } else if (bossState == 4) {
            if ((-fireStartFrame + frameCounter) < headFrames.length * 5 && (-fireStartFrame + frameCounter) % 5 == 1) {
                setFrameImages(-fireStartFrame + frameCounter);
            }
            if (targetLane <= 0) {
                // Only the head angle changes, by a 32-unit step, which is one sprite direction
                // per frame; x and y stay put, so the head rotates in place. In phase 1 the step
                // runs the other way.
                rows[0][0].size += (facingLeft[0] ? 1 : -1) * 32 * (phase == phaseSwing ? -1 : 1);
            }
            if (phase == phaseFire && targetLane != 0) {
                rows[1][0].size += (facingLeft[0] ? -1 : 1) * 32;
            }
            if (facingLeft[0]) {
                if (targetLane <= 0) {
                    placeSprite(rows[0][0], true);
                }
                if (phase == phaseFire && targetLane != 0) {
                    placeSpriteMirrored(rows[1][0], true);
                }
            } else {
                if (targetLane <= 0) {
                    placeSpriteMirrored(rows[0][0], true);
                }
                if (phase == phaseFire && targetLane != 0) {
                    placeSprite(rows[1][0], true);
                }
            }
            // Maps the head angle to one of 16 sprite directions. A left-facing head stops turning
            // at direction 0 and a right-facing one at direction 8, and then the volley starts.
            // For an angle of -64 this gives 448, then (448 + 16) / 32 % 16 = 14.
            if (targetLane <= 0) {
                int sz = rows[0][0].size;
                while (sz < 0) {
                    sz += 512;
                }
                int rem = sz % 512;
                int frame = (rem + 16) / 32 % 16;
                if (facingLeft[0]) {
                    if (frame == 0) {
                        bossState = 5;
                        fireStartFrame = frameCounter;
                    }
                } else if (frame == 8) {
                    fireStartFrame = frameCounter;
                    bossState = 5;
                }
            } else {
                // The surviving lane 1 aims with the directions swapped, since its sprites are
                // mirrored.
                int sz = rows[1][0].size;
                while (sz < 0) {
                    sz += 512;
                }
                int rem = sz % 512;
                int frame = (rem + 16) / 32 % 16;
                if (!facingLeft[0]) {
                    if (frame == 0) {
                        fireStartFrame = frameCounter;
                        bossState = 5;
                    }
                } else if (frame == 8) {
                    fireStartFrame = frameCounter;
                    bossState = 5;
                }
            }
        } else if (bossState == 6) {
            // Frame 1 removes the head, frame 3 the next segment, and so on up to frame 29 for the
            // tail end at index 14.
            if (frameCounter <= 30 && frameCounter % 2 == 1) {
                game.effects.addElement(GameUtil.createEffect(bombAnim, bombImage, false, (byte) 0, rows[targetLane][(frameCounter + 1) / 2 - 1].x, rows[targetLane][(frameCounter + 1) / 2 - 1].y, (short) 0));
                rows[targetLane][(frameCounter + 1) / 2 - 1] = null;
            }
        } else if (bossState == 5) {
            // Volley length is 9 after the split and phaseTimings for the phase otherwise; the
            // delay table follows the same choice.
            int limit = phase == phaseFire && targetLane >= 0 ? phaseTimings[phaseSwing] * 3 / 2 : phaseTimings[phase];
            if (shotsFired >= limit) {
                return;
            }
            int delay = frameDelays[phase == phaseFire && targetLane >= 0 ? phaseSwing : phase];
            // Within each 12-frame cycle, the muzzle effect shows at step 1 and the shot leaves at
            // step 5.
            if ((frameCounter - fireStartFrame) % delay == 1) {
                if (targetLane <= 0) {
                    game.effects.addElement(GameUtil.createEffect(fireAnim, bodyImage, false, (byte) 0, rows[0][0].x, rows[0][0].y, (short) 0));
                }
                if (phase == phaseFire && targetLane != 0) {
                    game.effects.addElement(GameUtil.createEffect(fireAnim, bodyImage, false, (byte) 0, rows[1][0].x, rows[1][0].y, (short) 0));
                }
            }
            if ((frameCounter - fireStartFrame) % delay == 5) {
                System.out.println("Set Fire -----------------");
                if (phase == phaseFire) {
                    // With both lanes live, each head fires once, aimed midway between its angles
                    // to the paddle's two top corners.
                    if (targetLane == -1) {
                        int angle = State.computeAngle(rows[0][0].x, rows[0][0].y, GameUtil.toPixel((GameStage.player.x + GameStage.player.width)), GameUtil.toPixel(GameStage.player.y));
                        int angle2 = State.computeAngle(rows[0][0].x, rows[0][0].y, GameUtil.toPixel(GameStage.player.x), GameUtil.toPixel(GameStage.player.y));
                        addFire(rows[0][0].x, rows[0][0].y, GameUtil.midAngle(angle, angle2));
                        int angle3 = State.computeAngle(rows[1][0].x, rows[1][0].y, GameUtil.toPixel((GameStage.player.x + GameStage.player.width)), GameUtil.toPixel(GameStage.player.y));
                        int angle4 = State.computeAngle(rows[1][0].x, rows[1][0].y, GameUtil.toPixel(GameStage.player.x), GameUtil.toPixel(GameStage.player.y));
                        addFire(rows[1][0].x, rows[1][0].y, GameUtil.midAngle(angle3, angle4));
                    } else {
                        // shotsFired cycles the shot through attackXs: 134, 84, 33, 134, and so on.
                        int angle = State.computeAngle(rows[targetLane][0].x, rows[targetLane][0].y, attackXs[shotsFired % attackXs.length], GameUtil.toPixel(GameStage.player.y));
                        addFire(rows[targetLane][0].x, rows[targetLane][0].y, angle);
                    }
                } else if (phase == phaseSwing) {
                    int angle = State.computeAngle(rows[0][0].x, rows[0][0].y, attackXs[shotsFired % attackXs.length], GameUtil.toPixel(GameStage.player.y));
                    addFire(rows[0][0].x, rows[0][0].y, angle);
                } else {
                    // Phase 0 aims at the paddle's centre.
                    int angle = State.computeAngle(rows[0][0].x, rows[0][0].y, GameUtil.toPixel(GameStage.player.centerX()), GameUtil.toPixel(GameStage.player.y));
                    addFire(rows[0][0].x, rows[0][0].y, angle);
                }
                shotsFired++;
            }
        } else if (bossState == 8) {
            // Turns the head back by 32-unit steps opposite to those of state 4 until it is at
            // stopX again.
            if (stopX != rows[targetLane <= 0 ? 0 : 1][0].size) {
                if (targetLane <= 0) {
                    rows[0][0].size += (facingLeft[0] ? -1 : 1) * 32 * (phase == phaseSwing ? -1 : 1);
                }
                if (phase == phaseFire && targetLane != 0) {
                    rows[1][0].size += (!facingLeft[0] ? -1 : 1) * 32;
                }
                if (facingLeft[0]) {
                    if (targetLane <= 0) {
                        placeSprite(rows[0][0], true);
                    }
                    if (phase == phaseFire && targetLane != 0) {
                        placeSpriteMirrored(rows[1][0], true);
                    }
                } else {
                    if (targetLane <= 0) {
                        placeSpriteMirrored(rows[0][0], true);
                    }
                    if (phase == phaseFire && targetLane != 0) {
                        placeSprite(rows[1][0], true);
                    }
                }
            }
            if (swapping) {
                // With fireStartFrame at 0 this is the frame count, so the images step from index
                // 3 at frame 1 down to index 0 at frame 16.
                int animIndex = -fireStartFrame + frameCounter;
                if (animIndex % 5 == 1) {
                    // The loop runs over the lane that turns, which is lane 1 only when lane 0 has
                    // been destroyed.
                    for (int i = 0; i < rows[targetLane <= 0 ? 0 : 1].length; i++) {
                        if (i == 0) {
                            headImage = headFrames[headFrames.length - 1 - animIndex / 5];
                            if (targetLane <= 0) {
                                rows[targetLane <= 0 ? 0 : 1][i].frameSet.setImage(headImage);
                            }
                            // In phase 2 with both lanes live, lane 1 gets the same images.
                            if (targetLane != 0 && phase == phaseFire && rows[1][i] != null) {
                                rows[1][i].frameSet.setImage(headImage);
                            }

                        } else {
                            tailImage = tailFrames[tailFrames.length - 1 - animIndex / 5];
                            if (targetLane <= 0) {
                                rows[targetLane <= 0 ? 0 : 1][i].frameSet.setImage(tailImage);
                            }
                            if (targetLane != 0 && phase == phaseFire && rows[1][i] != null) {
                                rows[1][i].frameSet.setImage(tailImage);
                            }
                        }
                        if (targetLane <= 0) {
                            rows[targetLane <= 0 ? 0 : 1][i].frameSet.setLoop(true);
                        }
                        if (targetLane != 0 && phase == phaseFire && rows[1][i] != null) {
                            rows[1][i].frameSet.setLoop(true);
                        }
                    }
                    // Once frame 0 has been shown, swapping ends and every segment returns to the
                    // idle images.
                    if (headFrames.length - 1 - animIndex / 5 == 0) {
                        swapping = false;
                        for (int i = 0; i < rows[targetLane <= 0 ? 0 : 1].length; i++) {
                            if (i == 0) {
                                headImage = headIdleImage;
                                if (targetLane <= 0) {
                                    rows[targetLane <= 0 ? 0 : 1][i].frameSet.setImage(headImage);
                                }
                                if (targetLane != 0 && phase == phaseFire && rows[1][i] != null) {
                                    rows[1][i].frameSet.setImage(headImage);
                                }
                            } else {
                                tailImage = tailIdleImage;
                                if (targetLane <= 0) {
                                    rows[targetLane <= 0 ? 0 : 1][i].frameSet.setImage(tailImage);
                                }
                                if (targetLane != 0 && phase == phaseFire && rows[1][i] != null) {
                                    rows[1][i].frameSet.setImage(tailImage);
                                }
                            }
                            if (targetLane <= 0) {
                                rows[targetLane <= 0 ? 0 : 1][i].frameSet.setLoop(true);
                            }
                            if (targetLane != 0 && phase == phaseFire && rows[1][i] != null) {
                                rows[1][i].frameSet.setLoop(true);
                            }
                        }
                    }
                }
                // The boss moves on only after both the reverse animation and the turn back are
                // finished.
                if (!swapping && stopX == rows[targetLane <= 0 ? 0 : 1][0].size) {
                    stopX = 0;
                    // all hits of this phase taken: move on to the next phase
                    if (state == 0 && phase != phaseFire) {
                        bossState = 9;
                        phase++;
                        state = stepSizes[phase];
                        shotsFired = 0;
                        // Phase 2 splits its hits between lanes: state counts 3 on lane 0 and
                        // fireCountRight counts 3 on lane 1.
                        if (phase == phaseFire) {
                            fireCountRight = 1 * stepSizes[phase];
                        }
                        // Clearing rowDone makes each segment migrate from the old path to the new
                        // one before it follows the new path's rules.
                        rowDone = null;
                        rowDone = new boolean[15];
                        for (int i = 0; i < rowDone.length; i++) {
                            rowDone[i] = false;
                        }
                    } else {
                        // Hits remain in this phase, so the chain resumes moving.
                        bossState = 1;
                    }
                }
            }
        }
    }

    /**
     * Shows hit frame animIndex / 5 on the head and on the other segments of each live lane, or of
     * the surviving lane only; callers keep animIndex below 20, so the frame index stays within 0
     * to 3.
     */
    private void setFrameImages(int animIndex) {
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                if (targetLane >= 0 && i != targetLane) {
                    continue;
                }
                for (int j = 0; j < rows[i].length; j++) {
                    if (rows[i][j] != null) {
                        if (j == 0) {
                            headImage = headFrames[animIndex / 5];
                            rows[i][j].frameSet.setImage(headImage);
                        } else {
                            tailImage = tailFrames[animIndex / 5];
                            rows[i][j].frameSet.setImage(tailImage);
                        }
                        rows[i][j].frameSet.setLoop(true);
                    }
                }
            }
        }
    }

    /**
     * Launches one fire shot from pixel (x, y) at the given angle, converting the position and the
     * per-phase size from spriteFrames to scaled units.
     */
    private void addFire(int x, int y, int angle) {
        System.out.println(" renewFireAttack -----------------");
        SegmentChain fire = new SegmentChain(GameUtil.scale(x), GameUtil.scale(y), angle, GameUtil.scale(spriteFrames[phase]));
        fire.setImage(attackImage);
        fires.addElement(fire);
    }

    /**
     * Puts a new ball into play at pixel (x, y), moving at the given angle. It uses the game's
     * ball animation and the second entry of GameUtil.ballSpeeds, splitting the speed into dx and
     * dy with the cosine and sine tables and a right shift of 9. Clearing firing means losing this
     * ball later costs a life.
     */
    private void spawnFireball(int x, int y, int angle) {
        firing = false;
        Ball ball = new Ball();
        FrameSet frameSet = new FrameSet();
        frameSet.setData(game.ballData);
        frameSet.setImage(game.ballImage);
        ball.init();
        ball.frameSet = frameSet;
        ball.setAnim((byte) 0, true);
        ball.setSize(ball.frameRect[2], ball.frameRect[3]);
        int originX = GameUtil.scale(x);
        int originY = GameUtil.scale(y);
        ball.setPosition(originX, originY);
        ball.angle = angle;
        int speed = GameUtil.ballSpeeds[1];
        ball.speed = GameUtil.scale(speed);
        ball.dx = ball.speed * GameStage.cos(ball.angle) >> 9;
        ball.dy = ball.speed * GameStage.sin(ball.angle) >> 9;
        game.balls.addElement(ball);
    }

    /**
     * Drops every segment, its frame set and both lanes; it does nothing when no chain exists.
     */
    private void clearChain() {
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != null) {
                    for (int j = 0; j < rows[i].length; j++) {
                        if (rows[i][j] != null) {
                            rows[i][j].frameSet = null;
                        }
                        rows[i][j] = null;
                    }
                }
                rows[i] = null;
            }
            rows = null;
        }
    }

    /**
     * Draws the segments clipped to the 168 by 160 play area, each lane from its last segment to
     * its head so the head ends up on top. Then it restores the 176 by 208 clip, draws the fire
     * shots and hands over to the base class.
     */
    @Override
    public final void render(Graphics g, int offX, int offY) {
        if (rows != null) {
            g.setClip(offX, offY, 168, 160);
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] != null) {
                    for (int j = rows[i].length - 1; j >= 0; j--) {
                        if (rows[i][j] != null) {
                            rows[i][j].frameSet.render(g, offX + rows[i][j].x, offY + rows[i][j].y, (short) 0);
                        }
                    }
                }
            }
            g.setClip(0, 0, 176, 208);
        }
        if (fires.size() > 0) {
            for (int fi = 0; fi < fires.size(); fi++) {
                SegmentChain fire = (SegmentChain) fires.elementAt(fi);
                fire.paint(g, offX, offY);
            }
        }
        super.render(g, offX, offY);
    }

    /**
     * Builds the chain on the first call after restart, then runs one frame: it moves the chain in
     * states 1 and 9 and calls getDistance. In state 5 it cancels the volley at once, removing
     * balls and fire, and turns the head back in state 8.
     */
    @Override
    public final void exit() {
        ticks++;
        if (needsInit == true) {
            rows = new Vec3[2][];
            rows[1] = null;
            rows[0] = new Vec3[15];
            rowDone = new boolean[15];
            for (int i = 0; i < rowDone.length; i++) {
                rowDone[i] = false;
            }
            // Segments start in a column above the screen at x = anchors[phase][0] +
            // spanOffsets[phase][0], which is 138 in phase 0, spaced 5 pixels apart from the head
            // at y 0 to the tail end at y -70. The head uses the head data, index 14 the tail-end
            // frames, and the rest tail frame 0.
            for (int i = 0; i < rows[0].length; i++) {
                rows[0][i] = new Vec3(anchors[phase][0] + spanOffsets[phase][0], -i * 5, 0);
                if (i == 0) {
                    placeSprite(rows[0][i], true);
                } else if (i == 14) {
                    placeSprite(rows[0][i], false);
                } else {
                    rows[0][i].frameSet = new FrameSet();
                    rows[0][i].frameSet.setData(tailAnim);
                    rows[0][i].frameSet.setImage(tailImage);
                    rows[0][i].frameSet.setFrame((byte) 0);
                    rows[0][i].frameSet.setLoop(true);
                    rows[0][i].vx = rows[0][i].frameSet.getSize()[2];
                    rows[0][i].vy = rows[0][i].frameSet.getSize()[3];
                }
            }
            needsInit = false;
        }
        frameCounter++;
        if (bossState == 1 || bossState == 9) {
            if (phase == phaseStart || phase == 0) {
                slideFirstRow();
            } else if (phase == phaseSwing) {
                swingRow();
            } else if (phase == phaseFire) {
                animateSwap();
            }
        } else if (bossState == 5) {
            game.balls.removeAllElements();
            firing = false;
            fires.removeAllElements();
            shotsFired = 0;
            frameCounter = 0;
            swapping = true;
            bossState = 8;
            fireStartFrame = frameCounter;
        }
        getDistance();
    }

    /**
     * Drops the chain in, then runs it round the phase-0 circle. A segment not yet on the circle
     * falls 5 pixels per call. Once it reaches y 68, it joins at angle 0, the point (138, 68), and
     * the segments already on the circle are placed 9 units ahead of it one by one. On the circle,
     * the head gains 6 units per call and each other segment keeps 9 units behind the one before
     * it.
     */
    private void slideFirstRow() {
        for (int i = 0; i < rows[0].length; i++) {
            if (rowDone[i] == true) {
                if (i >= 1) {
                    rows[0][i].size = rows[0][i - 1].size - offsets[0];
                } else {
                    rows[0][i].size += moveSpeeds[0];
                }

                // The angle is reduced modulo 512 only after the position is worked out, keeping
                // it within one turn for the next call.
                rows[0][i].x = anchors[0][0] + (spanOffsets[0][0] * GameStage.cos(rows[0][i].size) >> 9);
                rows[0][i].y = anchors[0][1] + (spanOffsets[0][0] * GameStage.sin(rows[0][i].size) >> 9);
                rows[0][i].size %= 512;

                if (i == 0) {
                    placeSprite(rows[0][i], true);
                } else if (i == rows[0].length - 1) {
                    placeSprite(rows[0][i], false);
                }
                continue;
            }

            // segment drops in until it reaches the circle, then joins it
            if (rows[0][i].y + 5 >= anchors[0][1]) {
                rows[0][i].size = 0;
                rows[0][i].x = anchors[0][0] + (spanOffsets[0][0] * GameStage.cos(rows[0][i].size) >> 9);
                rows[0][i].y = anchors[0][1] + (spanOffsets[0][0] * GameStage.sin(rows[0][i].size) >> 9);
                rowDone[i] = true;
                if (i == rows[0].length - 1) {
                    // The last segment landing ends the drop-in and starts phase 0.
                    phase = 0;
                }
                if (i >= 1) {
                    for (int j = i - 1; j >= 0; j--) {
                        rows[0][j].size = rows[0][j + 1].size + offsets[0];
                        rows[0][j].x = anchors[0][0] + (spanOffsets[0][0] * GameStage.cos(rows[0][j].size) >> 9);
                        rows[0][j].y = anchors[0][1] + (spanOffsets[0][0] * GameStage.sin(rows[0][j].size) >> 9);
                        rows[0][j].size %= 512;
                        if (j == 0) {
                            placeSprite(rows[0][j], true);
                        }
                    }
                }
            } else {
                rows[0][i].y += 5;
            }
        }
    }

    /**
     * Runs phase 1. Segments still on the phase-0 circle keep going round it until their angle is
     * within 9 of a full turn, then snap to angle 0 and join the new path. On the new path, a
     * segment circles the right centre (111, 68) with a rising angle while facing left, and the
     * left centre (57, 68) with a falling angle otherwise. It swaps circles at a half turn and at
     * a full backward turn. Both circles meet at x 84 (111 - 27 = 57 + 27), so the swaps trace a
     * figure eight.
     */
    private void swingRow() {
        for (int i = 0; i < rows[0].length; i++) {
            if (rows[0] != null) {
                if (targetLane >= 0 && targetLane != 0) {
                    continue;
                }
                rows[0][i].size %= 512;

                if (rowDone[i] == true) {
                    if (facingLeft[i] && rows[0][i].size < 256 && rows[0][i].size + moveSpeeds[phaseSwing] >= 256) {
                        // Crossing 256 on the right circle keeps the overshoot, so 250 + 8 becomes
                        // 2 and the segment continues on the left circle.
                        rows[0][i].size = rows[0][i].size + moveSpeeds[phaseSwing] - 256;
                        facingLeft[i] = false;
                    } else if (!facingLeft[i] && rows[0][i].size > -512 && rows[0][i].size + moveSpeeds[phaseSwing] * (facingLeft[i] ? 1 : -1) <= -512) {
                        facingLeft[i] = true;
                        // Reaching -512 on the left circle: with size -508 this gives -256 - (-508
                        // - 8) = 260, just past the half turn on the right circle.
                        rows[0][i].size = -256 - (rows[0][i].size - moveSpeeds[phaseSwing]);
                    } else {
                        rows[0][i].size += moveSpeeds[phaseSwing] * (facingLeft[i] ? 1 : -1);
                    }
                    rows[0][i].x = anchors[phaseSwing][facingLeft[i] ? 2 : 0] + (spanOffsets[phaseSwing][0] * GameStage.cos(rows[0][i].size) >> 9);
                    rows[0][i].y = anchors[phaseSwing][1] + (spanOffsets[phaseSwing][0] * GameStage.sin(rows[0][i].size) >> 9);
                } else {
                    // The segment joins at angle 0 on the phase-0 circle, a point the right
                    // phase-1 circle also passes, so the next call continues from the same spot.
                    if (rows[0][i].size < 512 && rows[0][i].size + frameX[0] >= 512) {
                        if (i == 0) {
                            rows[0][i].size = 0;
                            rowDone[i] = true;
                            rows[0][i].x = anchors[0][0] + (spanOffsets[0][0] * GameStage.cos(rows[0][i].size) >> 9);
                            rows[0][i].y = anchors[0][1] + (spanOffsets[0][1] * GameStage.sin(rows[0][i].size) >> 9);
                        } else if (i > 0) {
                            rows[0][i].size = 0;
                            rowDone[i] = true;
                            rows[0][i].x = anchors[0][0] + (spanOffsets[0][0] * GameStage.cos(rows[0][i].size) >> 9);
                            rows[0][i].y = anchors[0][1] + (spanOffsets[0][0] * GameStage.sin(rows[0][i].size) >> 9);
                        }
                        facingLeft[i] = true;
                    } else {
                        rows[0][i].size += moveSpeeds[0];
                        rows[0][i].size %= 512;
                        rows[0][i].x = anchors[0][0] + (spanOffsets[0][0] * GameStage.cos(rows[0][i].size) >> 9);
                        rows[0][i].y = anchors[0][1] + (spanOffsets[0][0] * GameStage.sin(rows[0][i].size) >> 9);
                    }
                }

                if (facingLeft[i]) {
                    if (i == 0) {
                        placeSprite(rows[0][i], true);
                    } else if (i == rows[0].length - 1) {
                        placeSprite(rows[0][i], false);
                    }
                } else if (i == 0) {
                    placeSpriteMirrored(rows[0][i], true);
                } else if (i == rows[0].length - 1) {
                    placeSpriteMirrored(rows[0][i], false);
                }
            }
        }
    }

    /**
     * Runs phase 2. Segments not yet split keep tracing the phase-1 figure eight. When one reaches
     * a turning point, the head first, it moves to the start of the left ellipse facing right and
     * gains a twin in rows[1] at angle 256. Split segments go round their ellipses in opposite
     * directions at 4 units per call: lane 0 about (54, 68) and lane 1 about (114, 68), with lane
     * 1's sprites mirrored. After the first lane is destroyed, only the surviving lane moves.
     */
    private void animateSwap() {
        int targetRow = targetLane <= 0 ? 0 : 1;
        for (int i = 0; i < rows[targetRow].length; i++) {
            if (rowDone[i] == true) {
                if (targetRow == 0) {
                    rows[0][i].size += moveSpeeds[phaseFire] * (facingLeft[i] ? 1 : -1);
                    rows[0][i].size %= 512;
                    rows[0][i].x = anchors[phaseFire][0] + (spanOffsets[phaseFire][0] * GameStage.cos(rows[0][i].size) >> 9);
                    rows[0][i].y = anchors[phaseFire][1] + (spanOffsets[phaseFire][1] * GameStage.sin(rows[0][i].size) >> 9);
                    if (i == 0) {
                        placeSpriteMirrored(rows[0][i], true);
                    } else if (i == rows[0].length - 1) {
                        placeSpriteMirrored(rows[0][i], false);
                    }
                }
                if (targetLane != 0) {
                    rows[1][i].size += moveSpeeds[phaseFire] * (facingLeft[i] ? -1 : 1);
                    rows[1][i].size %= 512;
                    rows[1][i].x = anchors[phaseFire][2] + (spanOffsets[phaseFire][0] * GameStage.cos(rows[1][i].size) >> 9);
                    rows[1][i].y = anchors[phaseFire][3] + (spanOffsets[phaseFire][1] * GameStage.sin(rows[1][i].size) >> 9);
                    if (i == 0) {
                        placeSprite(rows[1][i], true);
                    } else if (i == rows[1].length - 1) {
                        placeSprite(rows[1][i], false);
                    }
                }
            } else {
                boolean exceeded = (rows[0][i].size < 256 && rows[0][i].size + moveSpeeds[phaseSwing] * (facingLeft[i] ? 1 : -1) >= 256) || (rows[0][i].size > -512 && rows[0][i].size + moveSpeeds[phaseSwing] * (facingLeft[i] ? 1 : -1) <= -512);
                // segment reaches the turning point: it splits into a mirrored twin in the second row
                if (exceeded && (i == 0 || rowDone[0])) {
                    rowDone[i] = true;
                    if (i == 0) {
                        rows[1] = new Vec3[15];
                        for (int j = 0; j < rows[1].length; j++) {
                            rows[1][j] = null;
                        }
                    }
                    rows[0][i].size = 0;
                    // The split point sits 14 units below angle 0 on the left ellipse, with 3
                    // extra pixels of x radius and 4 pixels added to y.
                    rows[0][i].x = anchors[phaseFire][0] + ((spanOffsets[phaseFire][0] + 3) * GameStage.cos(-offsets[phaseFire]) >> 9);
                    rows[0][i].y = anchors[phaseFire][1] + (spanOffsets[phaseFire][0] * GameStage.sin(-offsets[phaseFire]) >> 9) + 4;
                    facingLeft[i] = false;
                    rows[1][i] = new Vec3(rows[0][i].x, rows[0][i].y, 256);
                    if (i == 0) {
                        placeSprite(rows[1][i], true);
                    } else if (i == rows[0].length - 1) {
                        placeSprite(rows[1][i], false);
                    } else {
                        rows[1][i].frameSet = null;
                        rows[1][i].frameSet = new FrameSet();
                        rows[1][i].frameSet.setData(tailAnim);
                        rows[1][i].frameSet.setImage(tailImage);
                        rows[1][i].frameSet.setFrame((byte) 0);
                        rows[1][i].frameSet.setLoop(true);
                        rows[1][i].vx = rows[1][i].frameSet.getSize()[2];
                        rows[1][i].vy = rows[1][i].frameSet.getSize()[3];
                    }
                    // When the tail end splits, both lanes are re-spaced 14 units apart from their
                    // heads, in opposite angular directions.
                    if (i == rows[0].length - 1) {
                        for (int j = 1; j < rows[0].length; j++) {
                            rows[0][j].size = rows[0][j - 1].size + offsets[phaseFire] * (facingLeft[j] ? -1 : 1);
                        }
                        for (int j = 1; j < rows[1].length; j++) {
                            rows[1][j].size = rows[1][j - 1].size + offsets[phaseFire] * (facingLeft[j] ? 1 : -1);
                        }
                    }
                } else {
                    if ((rows[0][i].size < 256 && rows[0][i].size + moveSpeeds[phaseSwing] * (facingLeft[i] ? 1 : -1) >= 256)) {
                        facingLeft[i] = false;
                        // Crossing 256 mirrors the angle: a size of 250 becomes -250 - 8 + 256 =
                        // -2, and the segment turns to face right.
                        rows[0][i].size = -rows[0][i].size - moveSpeeds[phaseSwing] + 256;
                    } else if (rows[0][i].size > -512 && rows[0][i].size + moveSpeeds[phaseSwing] * (facingLeft[i] ? 1 : -1) <= -512) {
                        facingLeft[i] = true;
                        rows[0][i].size = -256 - (rows[0][i].size - moveSpeeds[phaseSwing]);
                    } else {
                        rows[0][i].size += moveSpeeds[phaseSwing] * (facingLeft[i] ? 1 : -1);
                    }
                    rows[0][i].size %= 512;
                    rows[0][i].x = anchors[phaseSwing][facingLeft[i] ? 2 : 0] + (spanOffsets[phaseSwing][0] * GameStage.cos(rows[0][i].size) >> 9);
                    rows[0][i].y = anchors[phaseSwing][1] + (spanOffsets[phaseSwing][0] * GameStage.sin(rows[0][i].size) >> 9);
                }
                if (i == 0) {
                    if (!facingLeft[i]) {
                        placeSpriteMirrored(rows[0][i], true);
                    } else {
                        placeSprite(rows[0][i], true);
                    }
                } else if (i == rows[0].length - 1) {
                    if (!facingLeft[i]) {
                        placeSpriteMirrored(rows[0][i], false);
                    } else {
                        placeSprite(rows[0][i], false);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds a segment's frame set so its sprite matches its path angle. The angle is folded
     * into 0 to 511 and rounded to the nearest of 16 directions; for example, 500 gives (500 + 16)
     * / 32 % 16 = 0. Heads use the head data at that frame, and other segments use the tail data
     * at the next frame index. vx and vy then take the sprite's width and height, which collide
     * uses as the hit box.
     */
    private void placeSprite(Vec3 spriteItem, boolean body) {
        int sz = spriteItem.size;
        while (sz < 0) {
            sz += 512;
        }
        int rem = sz % 512;
        // one of 16 directions, 32 angle units each
        int angleIndex = (rem + 16) / 32 % 16;
        spriteItem.frameSet = null;
        spriteItem.frameSet = new FrameSet();
        if (body) {
            spriteItem.frameSet.setData(bodyAnim);
            spriteItem.frameSet.setImage(headImage);
            spriteItem.frameSet.setFrame((byte) angleIndex);
        } else {
            spriteItem.frameSet.setData(tailAnim);
            spriteItem.frameSet.setImage(tailImage);
            spriteItem.frameSet.setFrame((byte) (angleIndex + 1));
        }

        spriteItem.frameSet.setLoop(true);
        spriteItem.vx = spriteItem.frameSet.getSize()[2];
        spriteItem.vy = spriteItem.frameSet.getSize()[3];
    }

    /**
     * Works like placeSprite but turns the direction by 8 of the 16, so angle 0 shows frame 8 and
     * angle 256 shows frame 0; it is used for segments travelling the opposite way.
     */
    private void placeSpriteMirrored(Vec3 spriteItem, boolean body) {
        int sz = spriteItem.size;
        while (sz < 0) {
            sz += 512;
        }
        int rem = sz % 512;
        int angleIndex = (rem + 16) / 32 % 16;
        spriteItem.frameSet = null;
        spriteItem.frameSet = new FrameSet();
        if (body) {
            spriteItem.frameSet.setData(bodyAnim);
            spriteItem.frameSet.setImage(headImage);
            spriteItem.frameSet.setFrame((byte) ((angleIndex + 8) % 16));
        } else {
            spriteItem.frameSet.setData(tailAnim);
            spriteItem.frameSet.setImage(tailImage);
            spriteItem.frameSet.setFrame((byte) (((angleIndex + 8) % 16) + 1));
        }

        spriteItem.frameSet.setLoop(true);
        spriteItem.vx = spriteItem.frameSet.getSize()[2];
        spriteItem.vy = spriteItem.frameSet.getSize()[3];
    }

    /**
     * Resets the paddle, and also the ball while the boss is moving, firing or turning back
     * (states 1, 5, 8 and 9), then drops any fire in flight.
     */
    @Override
    public final void start() {
        game.resetPaddle();
        if (bossState == 1 || bossState == 8 || bossState == 5 || bossState == 9) {
            game.resetBall();
        }
        fires.removeAllElements();
    }

    /**
     * Draws 11 hit pips after the base overlay, right to left from x + 148 in 12-pixel steps. Pips
     * whose index is at or above shotsLeft use the second 9-pixel cell of lifeBarImage, and the
     * rest use the first; with shotsLeft at 8, the three leftmost pips show the second cell.
     */
    @Override
    public final void renderOverlay(Graphics g, int x, int y) {
        super.renderOverlay(g, x, y);
        for (int i = 0; i < 11; i++) {
            int ix = x + 160 - (i + 1) * (9 + 3);
            if (i >= shotsLeft) {
                GameUtil.drawRegion(g, game.lifeBarImage, 9, 0, 9, 8, ix, y + gravity, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                GameUtil.drawRegion(g, game.lifeBarImage, 0, 0, 9, 8, ix, y + gravity, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
    }
}
