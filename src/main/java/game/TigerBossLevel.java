/*
 * Runs a boss stage in which a tiger at the top of the field loses one health point from `state`
 * (10 at restart) each time the ball touches it. `tick` loads resources and builds the tiger and
 * both slot arrays, so it must run before `restart`, `advance`, `collide` or `render`. `advance`
 * fills one empty upper slot every 28 frames and refills the lower ring after a hit cooldown.
 * `collide` clears any slot the ball strikes and damages the tiger. `checkCollisions` switches to
 * state 23 when lives run out and to state 24 when health reaches zero.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationData;
import unnamed.Ball;
import unnamed.Bounds;
import unnamed.Enemy2;
import unnamed.FrameSet;

final class TigerBossLevel extends State {

	/**
	 * Indexed by health (0..10); the value becomes the slot type, which also selects the tile
	 * column drawn in render.
	 */
	private byte[] speeds = new byte[] { 2, 2, 2, 2, 3, 3, 3, 3, 1, 1, 1 };

	private int frameCount;
	private Image bossImage;
	private AnimationData tigerData;
	private Image effectImage;
	private AnimationData effectData;
	private Bounds tiger;
	private Image padImage;
	private AnimationData padBrokeData;
	/**
	 * Indexed by health / 3, e.g. health 10 gives 20 frames of cooldown and health 2 gives 18.
	 */
	private short thresholds[] = new short[] { 18, 18, 19, 20 };
	/**
	 * Zero means idle; a tiger hit sets it to 1, after which it counts up every frame.
	 */
	private int cooldown;
	/**
	 * Twenty x,y pairs in unscaled pixels, making five rows of four slots; each row sits 16 pixels
	 * below the previous one.
	 */
	private short upperSlotCoords[] = new short[] {
			140, 60, 104, 60, 68, 60, 32, 60,
			46, 76, 82, 76, 118, 76, 154, 76,
			126, 92, 90, 92, 54, 92, 18, 92,
			32, 108, 68, 108, 104, 108, 140, 108,
			154, 124, 118, 124, 82, 124, 46, 124 };
	/**
	 * Bottom edge of each of the first four rows (row y plus the 7-pixel tile height), read from
	 * the y of slots 0, 4, 8 and 12.
	 */
	private int[] rowLimits = new int[] { upperSlotCoords[1] + 7, upperSlotCoords[9] + 7, upperSlotCoords[17] + 7, upperSlotCoords[25] + 7 };
	/**
	 * Nineteen x,y pairs forming a U around the tiger: a left column at x 47, a bottom row at y 46
	 * and a right column at x 107.
	 */
	private short lowerSlotCoords[] = new short[] {
			47, 0, 47, 8, 47, 15, 47, 23, 47, 31, 47, 38, 47, 46, 47, 46,
			62, 46, 77, 46, 92, 46, 107, 46,
			107, 0, 107, 8, 107, 15, 107, 23, 107, 31, 107, 38, 107, 46 };
	private Enemy2[] lowerSlots;
	private Enemy2[] upperSlots;

	public TigerBossLevel(GameStage game) {
		super(game);
	}

	@Override
	public final void start() {
		game.resetPaddle();
		game.resetBall();

		// At more than 3 health the paddle uses animation 29; otherwise it uses animation 25 and
		// its level is set to 1.
		if (this.state > 3) {
			GameStage.player.setAnim((byte) 29, true);
		} else {
			GameStage.player.setAnim((byte) 25, true);
			GameStage.player.level = 1;
		}

		GameStage.player.x = GameUtil.scale(84) - GameStage.player.width / 2;
		GameStage.player.y = GameUtil.scale(150);
	}

	@Override
	public final void advance() {
		this.frameCount++;

		// Frames 1, 29, 57 and so on each pick the next upper slot, e.g. frame 29 gives slot 29/28
		// % 20 = 1, and restart the tiger's frame-0 animation.
		if (this.frameCount % 28 == 1) {
			int slot = this.frameCount / 28 % this.upperSlots.length;

			if (this.upperSlots[slot].getType() == 0) {
				this.upperSlots[slot].setType(this.speeds[this.state]);
				this.upperSlots[slot].setTimer((byte) 12);
			}

			this.tiger.frameSet.setFrame((byte) 0);
			this.tiger.frameSet.setLoop(false);
		}

		// Bit 9 of the clock flips about every 512 ms, choosing idle frame 1 or 2 once the tiger's
		// animation has finished.
		int direction = (System.currentTimeMillis() >> 9) % 2 == 0 ? 1 : 2;

		if (this.tiger.frameSet.isDone()) {
			this.tiger.frameSet.setFrame((byte) direction);
			this.tiger.frameSet.setLoop(false);
		}

		if (this.cooldown > 0) {
			this.cooldown++;
		}

		// The lower ring is refilled only while the ball is inside the upper grid, below scaled y
		// 56, so it never reappears on top of the ball.
		if (this.cooldown >= this.thresholds[this.state / 3]) {
			Ball activeBall = (Ball) this.game.balls.elementAt(0);

			if (activeBall.y > GameUtil.scale(56)) {
				for (int i = 0; i < this.lowerSlots.length; i++) {
					this.lowerSlots[i].setType(this.speeds[this.state]);
				}

				this.cooldown = 0;
			}
		}
	}

	@Override
	public final boolean collide(Ball ball, Ball previous) {
		boolean hitEnemy = false;

		// Below scaled y 56 only the upper grid can be hit; every path through collide returns
		// false.
		if (ball.y > GameUtil.scale(56)) {
			// Row 4 is the fallback when the ball is below all four row limits.
			int startIndex = 16;

			// each row holds four upper slots; find the row the ball is in
			for (int r = 0; r < this.rowLimits.length; r++) {
				if (ball.y < GameUtil.scale(this.rowLimits[r])) {
					startIndex = r << 2;
					break;
				}
			}

			for (int i = 0; i < 4; i++) {
				if (this.upperSlots[startIndex + i].getType() != 0) {
					hitEnemy = this.upperSlots[startIndex + i].isHitBy(ball);

					if (hitEnemy) {
						this.game.effects.addElement(GameUtil.createEffect(this.effectData, this.effectImage, false, (byte) 2, GameUtil.toPixel(this.upperSlots[startIndex + i].getCenterX()), GameUtil.toPixel(this.upperSlots[startIndex + i].getCenterY()), (short) 0));
						ball.dirty = true;
						ball.bounceOff(previous, this.upperSlots[startIndex + i]);
						this.upperSlots[startIndex + i].setType((byte) 0);
						// Restoring the previous position keeps the ball from staying inside the
						// slot it just cleared.
						ball.x = previous.x;
						ball.y = previous.y;

						break;
					}
				}
			}

			return false;
		}

		for (int i = 0; i < this.lowerSlots.length; i++) {
			if (this.lowerSlots[i].getType() == 0) {
				continue;
			}

			hitEnemy = ball.collidesWith(this.lowerSlots[i]);

			if (hitEnemy) {
				this.game.effects.addElement(GameUtil.createEffect(this.effectData, this.effectImage, false, (byte) 3, GameUtil.toPixel(this.lowerSlots[i].getCenterX()), GameUtil.toPixel(this.lowerSlots[i].getCenterY()), (short) 0));
				ball.dirty = true;
				ball.bounceOff(previous, this.lowerSlots[i]);
				ball.x = previous.x;
				ball.y = previous.y;
				this.lowerSlots[i].setType((byte) 0);

				break;
			}
		}

		if (!hitEnemy) {
			// The tiger is kept in unscaled pixels, so a scaled box is built for the hit test.
			Bounds b = new Ball(GameUtil.scale(this.tiger.x), GameUtil.scale(this.tiger.y), GameUtil.scale(this.tiger.width), GameUtil.scale(this.tiger.height));

			hitEnemy = ball.collidesWith(b);

			if (hitEnemy) {
				// One health point is lost per touch, and the cooldown starts, e.g. health 10
				// becomes 9 and the ring returns after 20 frames.
				this.state--;
				this.cooldown = 1;
				this.game.effects.addElement(GameUtil.createEffect(this.effectData, this.effectImage, false, (byte) 0, GameUtil.toPixel(b.centerX()), GameUtil.toPixel(b.centerY()), (short) 0));
				ball.dirty = true;
				ball.bounceOff(previous, b);
				ball.x = previous.x;
				ball.y = previous.y;

				// Ball speed steps up at health 7 and again at health 3, where the paddle level
				// also drops.
				if (this.state == 7) {
					ball.speed = GameUtil.scale(GameUtil.ballSpeeds[2]);

					return false;
				}

				if (this.state == 3) {
					ball.speed = GameUtil.scale(GameUtil.ballSpeeds[3]);
					GameStage.player.level--;
				}
			}
		}

		return false;
	}

	public final void checkCollisions() {
		if (this.game.balls.size() == 0
			&& GameStage.player != null) {
			// A paddle is destroyed only once the game frame counter has gone negative with no
			// ball left; while lives remain the counter is reset to 0.
			if (this.game.frame < 0) {
				this.game.lives--;
				this.game.effects.addElement(GameUtil.createEffect(this.padBrokeData, this.padImage, false, (byte) 0, GameUtil.toPixel(GameStage.player.centerX()), GameUtil.toPixel(GameStage.player.centerY()), (short) 0));
				GameStage.player = null;
			}

			if (this.game.lives > 0) {
				this.game.frame = 0;
			}
		}

		if (this.game.lives <= 0) {
			this.game.setState(23);

			return;
		}

		// Nine effects are scattered at random points inside the tiger's box, then the tiger is
		// dropped so render stops drawing it.
		if (this.state <= 0) {
			this.game.setState(24);

			for (int i = 0; i < 9; i++) {
				this.game.effects.addElement(GameUtil.createEffect(this.effectData, this.effectImage, false, (byte) 3, GameUtil.randomRange(this.tiger.x, this.tiger.x + this.tiger.width), GameUtil.randomRange(this.tiger.y, this.tiger.y + this.tiger.height), (short) 0));
			}

			this.tiger = null;
		}
	}

	public final void render(Graphics g, int cameraX, int cameraY) {
		if (this.tiger != null) {
			this.tiger.frameSet.render(g, cameraX + this.tiger.centerX(), cameraY + this.tiger.centerY(), (short) 0);
		}

		for (int i = 0; i < this.upperSlots.length; i++) {
			if (this.upperSlots[i].getType() == 0) {
				continue;
			}

			// The slot type picks a 14x7 tile at x = type * 14 in the map image.
			GameUtil.drawRegion(g, this.game.mapImage, this.upperSlots[i].getType() * 14, 0, 14, 7, cameraX + this.upperSlotCoords[i * 2], cameraY + this.upperSlotCoords[i * 2 + 1], Graphics.TOP | Graphics.LEFT);
		}

		for (int i = 0; i < this.lowerSlots.length; i++) {
			if (this.lowerSlots[i].getType() == 0) {
				continue;
			}

			GameUtil.drawRegion(g, this.game.mapImage, this.lowerSlots[i].getType() * 14, 0, 14, 7, cameraX + this.lowerSlotCoords[i * 2], cameraY + this.lowerSlotCoords[i * 2 + 1], Graphics.TOP | Graphics.LEFT);
		}

		super.render(g, cameraX, cameraY);
	}

	public final void renderOverlay(Graphics g, int cameraX, int cameraY) {
		super.renderOverlay(g, cameraX, cameraY);

		if (this.state >= 1) {
			// Ten health pips are drawn leftward from x 150 in 11-pixel steps; pips above the
			// current health use the cell at x 9 of the life bar image, e.g. health 7 draws pips 8
			// to 10 from that cell.
			for (int i = 1; i <= 10; i++) {
				if (i > this.state) {
					GameUtil.drawRegion(g, this.game.lifeBarImage, 9, 0, 9, 8, cameraX + 150 - i * (9 + 2), cameraY + this.gravity, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					GameUtil.drawRegion(g, this.game.lifeBarImage, 0, 0, 9, 8, cameraX + 150 - i * (9 + 2), cameraY + this.gravity, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
		}
	}

	public final void restart() {
		super.restart();

		// Lives are refilled to 3 only after a game over, so a restart with lives left keeps the
		// count.
		if (this.game.lives <= 0) {
			this.game.lives = 3;
		}

		this.cooldown = 0;
		this.state = 10;
		this.frameCount = 0;
		// The timer takes the last coordinate value, 124.
		this.timer = this.upperSlotCoords[this.upperSlotCoords.length - 1];

		for (int i = 0; i < this.upperSlots.length; i++) {
			this.upperSlots[i].setType((byte) 0);
		}

		for (int i = 0; i < this.lowerSlots.length; i++) {
			// At full health speeds[10] is 1, so the lower ring starts as type 1.
			this.lowerSlots[i].setType(this.speeds[this.state]);
		}
	}

	public final void tick() {
		this.game.loadMapImage();

		// Load failures are ignored, and the frame set is still built with whatever fields were
		// set.
		try {
			this.bossImage = GameUtil.loadImage("/boss/tig");
			this.tigerData = new AnimationData("".getClass().getResourceAsStream("/boss/tiger.dat"));
			this.effectImage = this.game.images[1];
			this.effectData = new AnimationData("".getClass().getResourceAsStream("/animation/effect.dat"));
			this.padImage = this.game.images[7];
			this.padBrokeData = new AnimationData("".getClass().getResourceAsStream("/animation/pad_broke.dat"));
		} catch (Exception e) {
		}

		FrameSet f = new FrameSet();

		f.setData(this.tigerData);
		f.setImage(this.bossImage);
		f.setFrame((byte) 1);
		f.setLoop(false);

		this.tiger = new Ball();
		this.tiger.frameSet = f;
		this.tiger.setSize(f.getSize()[2], f.getSize()[3]);
		// The tiger is horizontally centred on x 84, the same centre the paddle uses in start.
		this.tiger.setPosition(84 - (this.tiger.width >> 1), 0);

		this.upperSlots = new Enemy2[this.upperSlotCoords.length >> 1];

		for (int i = 0; i < this.upperSlots.length; i++) {
			this.upperSlots[i] = new Enemy2(GameUtil.scale(this.upperSlotCoords[i * 2]), GameUtil.scale(this.upperSlotCoords[i * 2 + 1]));
		}

		this.lowerSlots = new Enemy2[this.lowerSlotCoords.length >> 1];

		for (int j = 0; j < this.lowerSlots.length; j++) {
			this.lowerSlots[j] = new Enemy2(GameUtil.scale(this.lowerSlotCoords[j * 2]), GameUtil.scale(this.lowerSlotCoords[j * 2 + 1]));
			this.lowerSlots[j].setType((byte) 1);
		}
	}

	public final void release() {
		this.bossImage = null;
		this.tigerData = null;
		this.effectImage = null;
		this.effectData = null;
		// The shared map image loaded in tick is released here as well.
		this.game.mapImage = null;

		if (this.tiger != null) {
			this.tiger.frameSet = null;
			this.tiger.release();
			this.tiger = null;
		}

		for (int i = 0; i < this.upperSlots.length; i++) {
			this.upperSlots[i] = null;
		}

		this.upperSlots = null;

		for (int j = 0; j < this.lowerSlots.length; j++) {
			this.lowerSlots[j] = null;
		}

		this.lowerSlots = null;
		this.padBrokeData = null;
		this.padImage = null;
	}

	public final void exit() {
	}
}
