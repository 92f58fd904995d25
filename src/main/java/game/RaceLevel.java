/*
 * A vertically scrolling race stage: distance is a scroll offset that advance changes by speed
 * each step while player, bonus bar and shots move with it, and render subtracts it from every y.
 * checkCollisions ends the level at zero lives or zero distance, or sets game.frame to 0 when the
 * player or a ball meets a filled cell or no balls remain; nextRace then plays the paddle-break
 * effect, drops the player, costs a life, restores the map and rewinds distance toward a
 * threshold. tick loads resources, snapshots cellItem and calls restart; restart and start both go
 * through setupRace.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.AnimationData;
import unnamed.Ball;
import unnamed.Effect;
import unnamed.Enemy2;
import unnamed.ItemSprite;
import unnamed.PowerBar;
import unnamed.Projectile;

final class RaceLevel extends State {

	/**
	 * Scroll distance that restart begins the race from.
	 */
	private int startX;
	private int baseSpeed;
	/**
	 * Scroll offset in the same scaled units as sprite y; it counts down to 0 while racing.
	 */
	private int distance;
	/**
	 * Scroll positions searched by nextRace for the first one at or past distance; start resumes
	 * from thresholds[stage].
	 */
	private int[] thresholds;
	/**
	 * -1 while racing forward, 1 while rewinding after a lost life.
	 */
	private int direction;
	private int stage;
	private int speed;
	/**
	 * Copy of game.cellItem taken in tick and written back after each lost life.
	 */
	private short[] savedY;

	public RaceLevel(final GameStage game) {
		super(game);
	}

	/**
	 * While racing, timer drops once per step until distance reaches 0, where distance is clamped;
	 * rewinding keeps timer at 0. Player, bonus bar and shots move by the same amount only while
	 * distance is positive, so their on-screen position stays fixed.
	 */
	public final void advance() {
		this.game.processHits();
		this.distance += this.direction * this.speed;

		if (this.direction == -1) {
			this.timer -= (this.distance > 0 ? 1 : 0);
			this.distance = (this.distance > 0) ? this.distance : 0;
		} else if (this.direction == 1) {
			this.timer = 0;
		}

		if (GameStage.player != null && this.distance > 0) {
			GameStage.player.y += this.direction * this.speed;
		}

		if (this.game.bonusBar != null && this.distance > 0) {
			this.game.bonusBar.y += this.direction * this.speed;
		}

		if (this.distance > 0 && this.game.shots.size() > 0) {
			for (int i = 0; i < this.game.shots.size(); ++i) {
				Projectile shot;
				(shot = (Projectile) this.game.shots.elementAt(i)).y += this.direction * this.speed;
			}
		}
	}

	/**
	 * hitTest returns a negative value for no hit; otherwise its low 16 bits index the struck
	 * cell, and the ball is snapped to ball2's position and marked dirty.
	 */
	public final boolean collide(final Ball ball, final Ball ball2) {
		boolean hit = false;
		final int index;
		if ((index = this.game.grid.hitTest(ball, ball2)) >= 0) {
			hit = true;
			this.game.handleCollision(ball, this.game.grid.cellAt(index & 0xFFFF));
			ball.dirty = true;
			ball.x = ball2.x;
			ball.y = ball2.y;
		}
		return hit;
	}

	public final void exit() {
	}

	public final void checkCollisions() {
		// No balls left counts as a crash, since frame 0 is what nextRace reacts to.
		if (this.game.balls.size() == 0) {
			this.game.frame = 0;
		}
		// Zero lives switches to state 23 and reaching distance 0 to state 24; cell checks run
		// only otherwise.
		if (this.game.lives <= 0) {
			this.game.setState(23);
		} else if (this.distance == 0) {
			this.game.setState(24);
		} else {
			if (GameStage.player != null) {
				final int col = GameStage.player.x / Enemy2.cellWidth;
				final int row = GameStage.player.y / Enemy2.cellHeight;
				// Checks the player's top row from its left column across width / cellWidth + 1
				// columns.
				final int span = GameStage.player.width / Enemy2.cellWidth + 1;
				boolean hitCell = false;
				for (int i = 0; i < span; ++i) {
					final Enemy2 cell;
					if ((cell = this.game.grid.cellAt(row * GameStage.cols + col + i)).getType() != 0 && cell.collidesWith(GameStage.player)) {
						this.game.frame = 0;
						hitCell = true;
						break;
					}
				}
				if (hitCell) {
					return;
				}
			}
			if (this.game.balls.size() > 0) {
				for (int j = 0; j < this.game.balls.size(); ++j) {
					final Ball ball = (Ball) this.game.balls.elementAt(j);
					boolean touching = false;
					// Only the ball's top row is tested, left column first; the right column is
					// checked only when the left cell is empty, and the cell box is rebuilt from
					// col * 14 and row * 7 pixels, scaled.
					final int row = ball.y / Enemy2.cellHeight;
					final int leftCol = ball.x / Enemy2.cellWidth;
					final int rightCol = (ball.x + ball.width) / Enemy2.cellWidth;
					if (this.game.grid.cellAt(row * GameStage.cols + leftCol).getType() != 0) {
						final Ball cellBox = new Ball(GameUtil.scale(leftCol * 14), GameUtil.scale(row * 7), Enemy2.cellWidth, Enemy2.cellHeight);
						touching = cellBox.collidesWith(ball);
					} else if (this.game.grid.cellAt(row * GameStage.cols + rightCol).getType() != 0) {
						final Ball cellBox = new Ball(GameUtil.scale(rightCol * 14), GameUtil.scale(row * 7), Enemy2.cellWidth, Enemy2.cellHeight);
						touching = cellBox.collidesWith(ball);
					}
					if (touching) {
						this.game.frame = 0;
						return;
					}
				}
			}
		}
	}

	public final void nextRace() {
		// Runs the crash sequence when frame is 0 and needs GameStage.player non-null for the
		// effect position.
		if (this.game.frame == 0) {
			this.game.effects.addElement(GameUtil.createEffect(this.game.padBrokeData, this.game.padBrokeImage, false, (byte) 0, GameUtil.toPixel(GameStage.player.centerX()), GameUtil.toPixel(GameStage.player.centerY()), (short) 0));
			GameStage.player.release();
			GameStage.player = null;
			this.game.lives--;
			if (this.game.lives > 0) {
				this.game.shots.removeAllElements();
				this.game.balls.removeAllElements();
				this.game.bonusBar.setActive(false);
				this.game.fallingItems.removeAllElements();
				this.game.grid.setTiles(null);
				// Restores cellItem to its snapshot from tick.
				for (int i = this.savedY.length - 1; i >= 0; --i) {
					this.game.cellItem[i] = this.savedY[i];
				}
				this.direction = 1;
				// Picks the first threshold at or above distance and sizes speed so the rewind
				// spans about 36 steps, e.g. distance 100 and threshold 820 give speed 720 / 36 =
				// 20.
				for (int i = 0; i < this.thresholds.length; ++i) {
					if (this.distance <= this.thresholds[i]) {
						this.stage = i;
						final int remaining = this.thresholds[i] - this.distance;
						this.speed = remaining / 36;
						break;
					}
				}
			}
		}
		// Runs on every call while lives remain, so distance keeps moving in the current
		// direction, rising while direction is 1.
		if (this.game.lives > 0) {
			this.distance += this.direction * this.speed;
		}
	}

	/**
	 * Moves the player by dir (-1 left, 1 right) in two half-step probes, each measured from the
	 * already moved x, so an unblocked step of 10 moves 5 then 10, 15 in all. Each probe reads the
	 * leading column at the player's top and bottom rows; on a filled cell it snaps the player
	 * against it and stops, and the return value says whether that happened.
	 */
	public final boolean steer(final int dir, final int step) {
		if (GameStage.player == null) {
			return false;
		}
		boolean blocked = false;
		final int half = step / 2;
		for (int i = 0; i < 2 && !blocked; ++i) {
			final int newX = GameStage.player.x + dir * half * (i + 1);
			int col = 0;
			if (dir == -1) {
				col = newX / Enemy2.cellWidth;
			} else if (dir == 1) {
				col = (newX + GameStage.player.width) / Enemy2.cellWidth;
			}
			final int topRow = GameStage.player.y / Enemy2.cellHeight;
			final int bottomRow = (GameStage.player.y + GameStage.player.height) / Enemy2.cellHeight;
			final Enemy2 topCell;
			final Enemy2 bottomCell;
			topCell = this.game.grid.cellAt(topRow * GameStage.cols + col);
			bottomCell = this.game.grid.cellAt(bottomRow * GameStage.cols + col);
			if (dir == -1) {
				int topEdge;
				// Empty cells count as edge 0, so only a filled cell with positive x blocks, and
				// the player is placed just right of it.
				if (topCell.getType() == 0) {
					topEdge = 0;
				} else {
					topEdge = topCell.x;
				}
				final int bottomEdge = (bottomCell.getType() != 0) ? bottomCell.x : 0;
				final int edge;
				if ((edge = ((topEdge > bottomEdge) ? topEdge : bottomEdge)) > 0) {
					blocked = true;
					GameStage.player.x = edge + Enemy2.cellWidth;
				} else {
					GameStage.player.x = newX;
				}
			} else if (dir == 1) {
				int topEdge;
				// Empty cells count as their right edge and filled ones as their left edge; the
				// nearer edge blocks when the player's right side would pass it.
				if (topCell.getType() != 0) {
					topEdge = topCell.x;
				} else {
					topEdge = topCell.x + Enemy2.cellWidth;
				}
				final int bottomEdge;
				if (bottomCell.getType() != 0) {
					bottomEdge = bottomCell.x;
				} else {
					bottomEdge = bottomCell.x + Enemy2.cellWidth;
				}
				final int edge;
				if ((edge = ((topEdge < bottomEdge) ? topEdge : bottomEdge)) < GameStage.player.width + newX) {
					blocked = true;
					GameStage.player.x = edge - GameStage.player.width;
				} else {
					GameStage.player.x = newX;
				}
			}
		}
		return blocked;
	}

	public final int getDistance() {
		return this.distance;
	}

	/**
	 * Methods called after this find game null.
	 */
	public final void release() {
		this.game.mapImage = null;
		if (this.game.grid != null) {
			this.game.grid.release();
			this.game.grid = null;
		}
		this.game.bonusBar = null;
		this.game = null;
		this.savedY = null;
	}

	public final void reset() {
		final GameStage game = this.game;
		// Level bonus is 1000 per remaining life, e.g. 3 lives give 3000.
		final int lives = this.game.lives;
		game.levelBonus = lives * 1000;
		this.game.timeBonus = 0;
	}

	public final void start() {
		// stage must be a valid index, as nextRace leaves it, because setupRace sets it to -1.
		if (this.game.lives >= 1) {
			this.game.resetPaddle();
			this.game.resetBall();
			this.distance = this.thresholds[this.stage];
			this.speed = this.baseSpeed;
			this.setupRace();
		}
	}

	private void setupRace() {
		// Switches to forward racing, reloads the map and places the player 10 and the bonus bar 3
		// scaled pixels above distance + scale(160), with the cue ball resting on the player;
		// timer starts at the distance in pixels plus 160.
		this.speed = this.baseSpeed;
		this.stage = -1;
		this.direction = -1;
		this.game.loadMap("/boss/race.glm");
		this.timer = GameUtil.toPixel(this.distance) + 160;
		GameStage.player.y = this.distance + GameUtil.scale(160) - GameUtil.scale(10);
		this.game.cueBall.y = GameStage.player.y - this.game.cueBall.height;
		this.game.bonusBar.y = this.distance + GameUtil.scale(160) - GameUtil.scale(3);
	}

	public final void restart() {
		super.restart();
		// A game with no lives left is refilled to 3 before distance resets to startX.
		if (this.game.lives <= 0) {
			this.game.lives = 3;
		}
		this.distance = this.startX;
		this.setupRace();
	}

	public final void tick() {
		this.game.loadMapImage();
		this.game.loadMap("/boss/race.glm");
		this.savedY = new short[this.game.cellItem.length];
		for (int i = this.savedY.length - 1; i >= 0; --i) {
			this.savedY[i] = this.game.cellItem[i];
		}
		this.game.loadEffects();
		this.game.loadItems();
		// An exception here leaves the remaining assignments undone, but restart still runs.
		try {
			this.game.bonusBar = new PowerBar(0, this.startX + GameUtil.scale(157), GameUtil.scale(168), GameUtil.scale(3));
			this.game.padBrokeImage = this.game.images[7];
			this.game.padBrokeData = new AnimationData(this.getClass().getResourceAsStream("/animation/pad_broke.dat"));
		} catch (Exception ex) {}
		this.restart();
	}

	public final void renderOverlay(final Graphics graphics, final int x, final int y) {
		super.renderOverlay(graphics, x, y);
	}

	public final void render(final Graphics graphics, final int x, final int y) {
		// The bonus bar draws as a white rectangle only in state 1.
		if (this.game.bonusBar != null && this.game.bonusBar.state == 1) {
			graphics.setColor(16777215);
			graphics.fillRect(x + GameUtil.toPixel(this.game.bonusBar.x), y + GameUtil.toPixel(this.game.bonusBar.y - this.distance), GameUtil.toPixel(this.game.bonusBar.width), GameUtil.toPixel(this.game.bonusBar.height));
		}
		// only the map rows currently on screen are drawn
		final int scrollY = GameUtil.toPixel(this.game.grid.cellAt(0).y + this.distance);
		// Rows are 7 pixels, so scrollY / 7 is the first visible row; 24 rows are drawn, or 23
		// when that would pass row 228, e.g. scrollY 1440 starts at row 205 and draws 23.
		int rows = 24;
		if (scrollY / 7 + 24 > 228) {
			rows = 23;
		}
		for (int i = scrollY / 7 * GameStage.cols; i < (scrollY / 7 + rows) * GameStage.cols; ++i) {
			if (this.game.grid.cellAt(i).getType() != 0) {
				this.game.drawTile(graphics, this.game.grid.cellAt(i).getTile(), x + GameUtil.toPixel(this.game.grid.cellAt(i).x), y + GameUtil.toPixel(this.game.grid.cellAt(i).y - this.distance), 20);
			}
		}
		// Balls, player, charge frames, shots, items and effects follow in this order, each
		// shifted up by distance, so later ones paint over earlier ones.
		if (this.game.balls.size() > 0) {
			for (int i = 0; i < this.game.balls.size(); ++i) {
				((Ball) this.game.balls.elementAt(i)).frameSet.render(graphics, x + GameUtil.toPixel(((Ball) this.game.balls.elementAt(i)).x), y + GameUtil.toPixel(((Ball) this.game.balls.elementAt(i)).y - this.distance), (short) 0);
			}
		}
		if (GameStage.player != null && GameStage.player.level >= 0) {
			GameStage.player.frameSet.render(graphics, x + GameUtil.toPixel(GameStage.player.centerX()), y + GameUtil.toPixel(GameStage.player.y - this.distance), (short) 0);
			if (GameStage.player.chargeFrames != null) {
				GameStage.player.chargeFrames.render(graphics, x + GameUtil.toPixel(GameStage.player.centerX()), y + GameUtil.toPixel(GameStage.player.y - this.distance), (short) 0);
			}
		}
		if (this.game.shots != null && this.game.shots.size() > 0) {
			for (int i = 0; i < this.game.shots.size(); ++i) {
				((Projectile) this.game.shots.elementAt(i)).frameSet.render(graphics, x + GameUtil.toPixel(((Projectile) this.game.shots.elementAt(i)).centerX()), y + GameUtil.toPixel(((Projectile) this.game.shots.elementAt(i)).y - this.distance), (short) 0);
			}
		}
		if (this.game.fallingItems != null && (this.game.fallingItems == null || this.game.fallingItems.size() > 0)) {
			for (int i = 0; i < this.game.fallingItems.size(); ++i) {
				((ItemSprite) this.game.fallingItems.elementAt(i)).frameSet.render(graphics, x + GameUtil.toPixel(((ItemSprite) this.game.fallingItems.elementAt(i)).centerX()), y + GameUtil.toPixel(((ItemSprite) this.game.fallingItems.elementAt(i)).centerY() - this.distance), (short) 0);
			}
		}
		if (this.game.effects != null && this.game.effects.size() > 0) {
			for (int i = 0; i < this.game.effects.size(); ++i) {
				((Effect) this.game.effects.elementAt(i)).render(graphics, x, y - GameUtil.toPixel(this.distance));
			}
		}
	}
}
