/*
 * Runs a boss fight in which a boss body drifts left and right at the top of the field with two
 * swinging chains hanging from it. The inherited state field counts the boss's remaining points,
 * starting at 10. restart sets up the body and counters and tick loads the images and the three
 * shot animations; exit, advance, collide and checkCollisions then share phase, paused,
 * activeShots and the chain arrays each frame. A ball that hits the body costs the boss one point,
 * is removed, and triggers shots chosen by the remaining points; once those shots end, a new ball
 * is launched from under the body. At zero points the chains are blown apart link by link, then
 * the body explodes and the stage changes once the effects finish.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationData;
import unnamed.AttackSheet;
import unnamed.Ball;
import unnamed.Bounds;
import unnamed.FrameSet;
import unnamed.MenuAnimator;

final class BossStage2 extends State
{
	// 攻撃が命中するとtrue
	private boolean hitByShot;
	
	// 飛んでゆく弾
	private Vector activeShots = new Vector(2, 2);
	/**
	 * True from a body hit until the shot sequence ends, so checkCollisions does not count the
	 * empty ball list as a lost life.
	 */
	private boolean waitingForShots;
	
	// 撃たれた
	private boolean paused = false;
	// 弾の移動量とX方向のずれ
	private int travel, offsetX;
	
	/**
	 * Five boss images loaded in tick: indices 3 and 2 are left chain links, 0 to 2 are right
	 * chain links picked through chainOrder, and 4 is the body.
	 */
	private Image[] images = null;
	private Image ballImage;
	// 爆発エフェクト参照
	private AnimationData effectAnim;
	
	/**
	 * Frame counter shared by advance, exit and getDistance; odd values grow the visible chain
	 * lengths, and in phase 1 every sixth value removes a link.
	 */
	private int tick = 0;
	// 当たったときの数値を代入する
	private byte maxLeft, maxRight, phase;
	// チェインの描画数
	private int leftVisible, rightVisible;
	// 左右のチェインの各パラメータ
	private int[] leftAngles, leftSpeeds, leftRadii;
	/**
	 * Per-link swing phase, swing offset and amplitude for the right chain, laid out like the left
	 * arrays.
	 */
	private int[] rightAngles, rightSpeeds, rightRadii;
	// 攻撃回数
	private int hitCount;
	// パドルの移動速度
	private int paddleSpeed = 0;
	/**
	 * Chain cool-down: 0 to 3 after a hit, while chain contacts are ignored, and -1 when idle.
	 */
	private int hitFlash;
	private AttackSheet attackSheet;
	// 弾の実際の姿
	private MenuAnimator[/*3*/] shotPool;
	// チェインのつながっているパーツの管理
	private Ball[][] chains;
	/**
	 * Read as chainOrder[15 - j] for j from 0 to 14, so only entries 1 to 15 are used: right links
	 * 0 to 2 get image 0, links 3 to 5 image 1, and the rest image 2, before the order is
	 * reversed.
	 */
	private final int[] chainOrder = new int[]
	{ 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
	// パドル本体を管理
	private Ball paddle;
	/**
	 * Paddle speed kept while the body is held for an attack and restored when the attack ends;
	 * exit uses 1 instead if it is still 0.
	 */
	private int savedSpeed;
	
	public BossStage2(GameStage g)
	{
		super(g);
	}

	/**
	 * Phase 0 moves the body and swings the chains, and phase 1 takes them apart; after that, the
	 * shots in flight are tested against the player and the attack for the current point count is
	 * stepped.
	 */
	public final void advance()
	{
		tick++;

		switch (phase)
		{
		case 0:
			// Counts the cool-down 0, 1, 2, 3, 4 and then parks it at -1.
			if (hitFlash >= 0)
			{
				hitFlash++;
			}
			if (hitFlash > 3)
			{
				hitFlash = -1;
			}
			getDistance();
			break;
		case 1:
			// Fires on ticks 1, 7, 13 and so on; the index length - 1 - tick / 6 is 14 at tick 1
			// and 13 at tick 7, so each chain loses one link from its highest index every six
			// frames.
			if (chains != null && tick % 6 == 1)
			{
				// 1個ずつ消し飛ばす処理
				if (chains[0] != null && chains[0][chains[0].length - 1 - (tick / 6)] != null)
				{
					game.effects.addElement(GameUtil.createEffect(effectAnim, ballImage, false,
																				(byte) 3,
																				chains[0][chains[0].length - 1 - (tick / 6)].x,
																				chains[0][chains[0].length - 1 - (tick / 6)].y,
																				(short) 0));
					chains[0][chains[0].length - 1 - (tick / 6)] = null;
					if (chains[0][0] == null)
					{
						chains[0] = null;
					}
				}
				if (chains[1] != null && chains[1][chains[1].length - 1 - (tick / 6)] != null)
				{
					game.effects.addElement(GameUtil.createEffect(effectAnim, ballImage, false,
																				(byte) 3,
																				chains[1][chains[1].length - 1 - (tick / 6)].x,
																				chains[1][chains[1].length - 1 - (tick / 6)].y,
																				(short) 0));
					chains[1][chains[1].length - 1 - (tick / 6)] = null;
					if (chains[1][0] == null)
					{
						chains[1] = null;
					}
				}
				if (chains[0] == null && chains[1] == null)
				{
					chains = null;
					tick = 0;
				}
			}

			// After every link is gone chains is null, and once phase 2 starts paddle is null.
			if (paddle == null || chains == null || chains[0] == null)
			{
				break;
			}

			// ワイヤーがすべて消し飛んだら
			if (chains[0][5] == null)
			{
				// Reached when index 5 of the left chain is cleared at tick 55 (55 / 6 = 9, and 14
				// - 9 = 5); the body and all remaining links then explode together, and phase 2
				// waits for the effects.
				for (int i = 0; i < 6; i++)
				{
					// 一番最初にも爆発させる
					game.effects.addElement(GameUtil.createEffect(effectAnim,
																				ballImage,
																				false,
																				(byte) 3,
																				GameUtil.randomRange(paddle.x, paddle.x + paddle.width),
																				GameUtil.randomRange(paddle.y, paddle.y + paddle.height),
																				(short) 0));
				}
				paddle = null;

				for (int i = 0; i < chains.length; i++)
				{
					for (int j = 0; j < chains[i].length; j++)
					{
						if (chains[i][j] != null)
						{
							game.effects.addElement(GameUtil.createEffect(effectAnim,
																						ballImage,
																						false,
																						(byte) 3,
																						chains[i][j].x,
																						chains[i][j].y,
																						(short) 0));
						}
						chains[i][j] = null;
					}
					chains[i] = null;
				}
				chains = null;
				tick = 0;
				phase = 2;
			}
			break;
		}

		// While the body is held after a hit and no shot is in flight, the shot and attack updates
		// are skipped.
		if(paused && activeShots.size() <= 0) return;
		
		// 攻撃
		if (activeShots.size() > 0)
		{
			for (int j = 0; j < activeShots.size(); j++)
			{
				MenuAnimator shot = (MenuAnimator) activeShots.elementAt(j);
				short[][] rects = shot.getRects(0, 0, 0);

				// Only the single shot used at 1 to 3 points follows the body sideways; the lane
				// shots use no offset.
				int offset = (state <= 3) ? offsetX : 0;

				// Builds a box from the shot's first rect, shifted and scaled the same way as the
				// player's position, and the first overlap flags the hit for checkCollisions.
				if (rects != null && rects[0] != null)
				{
					// 1つ1つを判別するためにループ
					Ball currentShot = new Ball(GameUtil.scale(rects[0][0] + offset),
																			GameUtil.scale(rects[0][1]),
																			GameUtil.scale(rects[0][2]),
																			GameUtil.scale(rects[0][3]));
					if (currentShot.collidesWith(GameStage.player))
					{
						hitByShot = true;
						break;
					}
				}

			}
		}
		
		// At 1 to 3 points, travel adds the absolute paddle speed on every frame the shot is
		// active.
		switch (state)
		{
		case 1:
		case 2:
		case 3:
			travel += Math.abs(paddleSpeed);
			offsetX = paddle.centerX() - 84;

			if (activeShots.size() > 0)
			{
				MenuAnimator shot = (MenuAnimator) activeShots.elementAt(0);
				// If frame 8 comes before travel reaches 90, the body moves again and phase
				// returns to 0 while the shot keeps playing.
				if (travel < 90 && shot.getFrameIndex() == 8)
				{
					paused = false;
					paddleSpeed = savedSpeed;
					phase = 0;
					break;
				}
				// At 2 or 3 points, or at 1 point with hitCount at 1 or more, the attack ends and
				// a ball is launched; otherwise the shot replays from frame 0. hitCount is then
				// raised, so at 1 point the shot replays once before the ball returns.
				if (travel >= 90)
				{
					if (state >= 2 || (state == 1 && hitCount >= 1))
					{
						nextRace();
						waitingForShots = false;
						activeShots.removeAllElements();
						hitCount = 0;
					}
					else
					{
						shot.setFrameIndex(0);
						paused = true;
					}

					offsetX = 0;
					travel = 0;
					hitCount++;
				}
			}
			break;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			// At 4 to 9 points, each lane shot plays once and is dropped when finished; j-- keeps
			// the loop from skipping the element that slides into the removed slot.
			if (activeShots.size() > 0)
			{
				for (int j = 0; j < activeShots.size(); j++)
				{
					MenuAnimator shot = (MenuAnimator) activeShots.elementAt(j);
					if (shot.isFinished())
					{
						activeShots.removeElementAt(j--);
					}
				}
			}
			// Phase 3 with every shot gone ends the attack: the body moves again and a new ball is
			// launched.
			if (phase == 3 && activeShots.size() == 0)
			{
				phase = 0;
				nextRace();
				paused = false;
				paddleSpeed = savedSpeed;
				waitingForShots = false;
				return;
			}
			break;
		}
	}

	/**
	 * Puts a new ball 3 left of the body's center and 3 below its bottom edge, using the second
	 * entry of ballSpeeds and an angle of 128 plus a random -4 to 4, then starts the chain
	 * cool-down.
	 */
	private void nextRace()
	{
		Ball mainBall;
		mainBall = new Ball();
		{
			mainBall.init();
			mainBall.frameSet = new FrameSet();
			mainBall.frameSet.setData(game.ballData);
			mainBall.frameSet.setImage(game.ballImage);
			mainBall.setAnim((byte) 0, true);
			mainBall.speed = GameUtil.scale(GameUtil.ballSpeeds[1]);
			mainBall.dirty = true;
			mainBall.angle = (128 + GameUtil.randomRange(-4, 4));
			mainBall.setSize(mainBall.frameRect[2], mainBall.frameRect[3]);
			mainBall.setPosition(GameUtil.scale(paddle.centerX() - 3), GameUtil.scale(paddle.y + paddle.height + 3));

			game.balls.addElement(mainBall);
		}
		hitFlash = 0;
	}
	
	/**
	 * Tests one ball against the visible chain links and then the body; previous is the ball
	 * before its move and is used to bounce and to restore its position.
	 */
	public final boolean collide(Ball ball, Ball previous)
	{
		if (game.balls.size() == 0)
		{
			return false;
		}

		boolean collide = false;
		if (chains != null)
		{
			for (int i = 0; i < chains.length; i++)
			{
				// Only the last leftVisible or rightVisible links are tested, matching what render
				// draws.
				if (chains[i] != null)
				{
					for (int j = chains[i].length - ((i == 0) ? leftVisible : rightVisible); j < chains[i].length; j++)
					{
						// Removed links are skipped; links are drawn centered on x and y, so the
						// box below is moved back by half its size before scaling.
						if (chains[i][j] == null)
						{
							continue;
						}
						// 1個1個を判別するようにループ
						Ball chainBall = new Ball(GameUtil.scale(chains[i][j].x - chains[i][j].width / 2),
																				GameUtil.scale(chains[i][j].y - chains[i][j].height / 2),
																				GameUtil.scale(chains[i][j].width),
																				GameUtil.scale(chains[i][j].height));
						// ワイヤーに当たった
						if ((collide = ball.collidesWith(chainBall)) && hitFlash >= 0 && hitFlash <= 3)
						{
							// A contact during the 0 to 3 cool-down is dropped, so only one chain
							// bounce is taken per window.
							collide = false;
						}

						if (collide)
						{
							hitFlash = 0;
							ball.dirty = true;
							// Bounces off the link and puts the ball back at its previous position
							// so it is not left inside the link.
							ball.bounceOff(previous, chainBall);
							ball.x = previous.x;
							ball.y = previous.y;

							game.effects.addElement(GameUtil.createEffect(effectAnim,
																						ballImage,
																						false,
																						(byte) 0,
																						chains[i][j].x,
																						chains[i][j].y,
																						(short) 0));
							break;
						}
					}
				}
			}
		}

		// ヒットしたとき
		if (!collide && paddle != null
				&& (collide = ball.collidesWith(new Ball(GameUtil.scale(paddle.x + 6), paddle.y, GameUtil.scale(41), GameUtil.scale(36)))))
		{
			// The body's box starts 6 in from its left edge and is 41 by 36; a hit holds the body
			// (paused) until getDistance starts the attack.
			paused = true;
			hitFlash = 0;
			// At 0 points, phase 1 starts the breakup instead of an attack.
			state--;

			if (state == 0)
			{
				phase = 1;
				tick = 0;
			}
			else
			{
				// This check runs after the decrement: the hit that leaves 8 points lengthens both
				// chains to 12 links, and the hit that leaves 4 lengthens them to all 15.
				if (state == 8)
				{
					maxLeft = maxRight = 12;
				}
				else if(state == 4)
				{
					maxLeft = maxRight = 15;
				}
				// x of the three shot lanes, matching shotPool index 0, 1, 2. distances holds the
				// player's distance to each.
				int[] laneXs =
				{
						84,
						0,
						168
				};

				// For example, a player centered at pixel 20 gives distances 64, 20 and 148.
				int[] distances = new int[laneXs.length];
				for (int i = 0; i < distances.length; i++)
				{
					distances[i] = Math.abs(laneXs[i] - GameUtil.toPixel(GameStage.player.centerX()));
				}

				// Shot choice by remaining points: 1 to 3 fire one moving shot, 4 and 5 fire all
				// three lanes, 6 and 7 fire two lanes, and 8 and 9 fire the nearest lane.
				switch (state)
				{
				case 1:
				case 2:
				case 3:
				{
					shotPool[0].setFrameIndex(0);
					shotPool[0].setLooping(false);
					activeShots.addElement(shotPool[0]);

					offsetX = paddle.centerX() - 84;
					travel = 0;
					hitCount = 0;
				}
					break;
				case 4:
				case 5:
				{
					// 全ての攻撃
					shotPool[0].setFrameIndex(0);
					shotPool[0].setLooping(false);
					activeShots.addElement(shotPool[0]);

					shotPool[1].setFrameIndex(0);
					shotPool[1].setLooping(false);
					activeShots.addElement(shotPool[1]);

					shotPool[2].setFrameIndex(0);
					shotPool[2].setLooping(false);
					activeShots.addElement(shotPool[2]);
				}
					break;
				case 6:
				case 7:
				{
					// 最も遠いところいがいの攻撃
					int shotPosition = (distances[0] >= distances[1]) ? 1 : 0;
					// Takes the nearer of lanes 0 and 1 (a tie goes to 1), then the nearer of the
					// other one and lane 2 (a tie goes to 2); distances 64, 20 and 148 fire lanes
					// 1 and 0 and skip x 168.
					shotPool[shotPosition].setFrameIndex(0);
					shotPool[shotPosition].setLooping(false);
					activeShots.addElement(shotPool[shotPosition]);

					int shotPosition2 = (shotPosition == 0) ? 1 : 0;
					shotPosition2 = (distances[shotPosition2] >= distances[2]) ? 2 : shotPosition2;
					shotPool[shotPosition2].setFrameIndex(0);
					shotPool[shotPosition2].setLooping(false);
					activeShots.addElement(shotPool[shotPosition2]);
				}
					break;
				case 8:
				case 9:
				{
					// 一番近いやつ
					int shotPosition = (distances[0] >= distances[1]) ? 1 : 0;
					shotPosition = (distances[shotPosition] >= distances[2]) ? 2 : shotPosition;
					// Picks the nearest of the three, with ties going to the later index; a player
					// at 150 gives 66, 150 and 18, which picks lane 2.
					shotPool[shotPosition].setFrameIndex(0);
					shotPool[shotPosition].setLooping(false);
					activeShots.addElement(shotPool[shotPosition]);
				}

					break;
				}
			}
			game.effects.addElement(GameUtil.createEffect(effectAnim,
																		ballImage,
																		false,
																		(byte) 1,
																		GameUtil.toPixel(ball.centerX()),
																		GameUtil.toPixel(ball.centerY()),
																		(short) 0));
			// The ball is removed after the body hit; waitingForShots keeps the empty ball list
			// from costing a life until the attack launches a new ball.
			game.balls.removeElement(ball);

			waitingForShots = true;
		}
		return collide;
	}
	
	/**
	 * In phase 0 the chains grow and swing with no shots until confirm starts the body moving; in
	 * phase 3 balls and shots are cleared until confirm launches a ball.
	 */
	public final void exit()
	{
		if (phase == 0)
		{
			tick++;
			if (tick % 2 == 1)
			{
				if (leftVisible < maxLeft)
				{
					leftVisible++;
				}
				if (rightVisible < maxRight)
				{
					rightVisible++;
				}

				// On the first call after a reset (tick reaches 1), while the left chain is still
				// short, both chains are rebuilt from scratch.
				if (leftVisible < maxLeft && tick == 1)
				{
					if (chains != null)
					{
						for (int i = 0; i < chains.length; i++)
						{
							for (int j = 0; j < chains[i].length; j++)
							{
								chains[i][j] = null;
							}
							chains[i] = null;
						}
						chains = null;
					}
					chains = new Ball[2][];
					{
						{
							chains[0] = new Ball[15];
							chains[1] = new Ball[15];
						}

						// PARTS INIT
						{
							leftAngles = null;
							leftSpeeds = null;
							leftRadii = null;
							rightAngles = null;
							rightSpeeds = null;
							rightRadii = null;

							leftAngles = new int[chains[0].length];
							leftSpeeds = new int[chains[0].length];
							leftRadii = new int[chains[0].length];
						}

						// 512 / (14 + 15) = 17 is the step between the starting link angles;
						// getDistance replaces these positions right after the build.
						int frameScale = (512) / ((chains[0].length - 1) + 15);
						for (int j = 0; j < chains[0].length; j++)
						{
							if (j != 0)
							{
								chains[0][j] = new Ball(50 + (16 * GameStage.sin(j * frameScale) >> 9),
																				50 + (16 * GameStage.cos(j * frameScale) >> 9),
																				images[2].getWidth(), images[2].getHeight(), false);
								chains[0][j].setImage(images[2]);
							}
							else
							{
								chains[0][j] = new Ball(50 + (16 * GameStage.sin(j * frameScale) >> 9),
																				50 + (16 * GameStage.cos(j * frameScale) >> 9),
																				images[3].getWidth(), images[3].getHeight(), false);
								chains[0][j].setImage(images[3]);
							}
							leftSpeeds[j] = 0;
							// Each link's swing phase starts 28 behind the one before it; the
							// amplitude falls from (70 << 9) / 360 = 99 at link 0 to (42 << 9) /
							// 360 = 59 at link 14.
							leftAngles[j] = 28 * -j;
							leftRadii[j] = ((((70 - (j << 1))) << 9) / 360);

						}

						// 並びを反転する
						for (int j = 0; j < chains[0].length / 2; j++)
						{
							// The reversal swaps position, size and image, so the images[3] link
							// built at index 0 ends up at index 14.
							int swapX = chains[0][j].x;
							int swapY = chains[0][j].y;
							int swapWidth = chains[0][j].width;
							int swapHeight = chains[0][j].height;
							Image swapImage = chains[0][j].getImage();

							chains[0][j].x = chains[0][chains[0].length - 1 - j].x;
							chains[0][j].y = chains[0][chains[0].length - 1 - j].y;
							chains[0][j].width = chains[0][chains[0].length - 1 - j].width;
							chains[0][j].height = chains[0][chains[0].length - 1 - j].height;
							chains[0][j].setImage(chains[0][chains[0].length - 1 - j].getImage());

							chains[0][chains[0].length - 1 - j].x = swapX;
							chains[0][chains[0].length - 1 - j].y = swapY;
							chains[0][chains[0].length - 1 - j].width = swapWidth;
							chains[0][chains[0].length - 1 - j].height = swapHeight;
							chains[0][chains[0].length - 1 - j].setImage(swapImage);
						}
						// Index 0 is the chain root; getDistance resets it to this spot on every
						// call.
						chains[0][0].x = -10;
						chains[0][0].y = 12;

						// RIGHT PART
						rightAngles = new int[chains[1].length];
						rightSpeeds = new int[chains[1].length];
						rightRadii = new int[chains[1].length];

						frameScale = (512) / ((chains[1].length - 1) + 15);
						for (int j = 0; j < chains[1].length; j++)
						{
							chains[1][j] = new Ball(94 + (16 * GameStage.sin(j * frameScale) >> 9),
																			50 + (16 * GameStage.cos(j * frameScale) >> 9),
																			images[chainOrder[chains[1].length - j]].getWidth(), images[chainOrder[chains[1].length
																					- j]].getHeight(), false);
							chains[1][j].setImage(images[chainOrder[chains[1].length - j]]);

							rightSpeeds[j] = 0;
							rightAngles[j] = 28 * -j;
							rightRadii[j] = ((((70 - (j << 1))) << 9) / 360);
						}

						// 並びを反転する
						for (int j = 0; j < chains[1].length / 2; j++)
						{
							int swapX = chains[1][j].x;
							int swapY = chains[1][j].y;
							int swapWidth = chains[1][j].width;
							int swapHeight = chains[1][j].height;
							Image swapImage = chains[1][j].getImage();

							chains[1][j].x = chains[1][chains[1].length - 1 - j].x;
							chains[1][j].y = chains[1][chains[1].length - 1 - j].y;
							chains[1][j].width = chains[1][chains[1].length - 1 - j].width;
							chains[1][j].height = chains[1][chains[1].length - 1 - j].height;
							chains[1][j].setImage(chains[1][chains[1].length - 1 - j].getImage());

							chains[1][chains[1].length - 1 - j].x = swapX;
							chains[1][chains[1].length - 1 - j].y = swapY;
							chains[1][chains[1].length - 1 - j].width = swapWidth;
							chains[1][chains[1].length - 1 - j].height = swapHeight;
							chains[1][chains[1].length - 1 - j].setImage(swapImage);
						}

						chains[1][0].x = 17;
						chains[1][0].y = 14;
					}
				}
			}
			// getDistance reads chains[i][15 - visible], so it needs the chains built and visible
			// counts from 1 to 15.
			if (tick >= 1)
			{
				getDistance();
			}

			if (activeShots != null)
			{
				if (activeShots.size() > 0)
				{
					activeShots.removeAllElements();
				}
			}

			// Confirm with introTick at 0 starts the body moving: at speed 1 the first time, and
			// at the saved speed after that.
			if (game.introTick == 0 && InputState.confirm())
			{
				paddleSpeed = (savedSpeed == 0) ? 1 : savedSpeed;
				tick = 0;
				waitingForShots = false;
				hitCount = 0;

				activeShots.removeAllElements();
			}
		}
		else if (phase == 3)
		{
			// Keeps the field empty of balls and shots until confirm launches a new ball and
			// returns to phase 0.
			game.balls.removeAllElements();
			activeShots.removeAllElements();

			if (game.introTick == 0 && InputState.confirm())
			{
				tick = 0;
				waitingForShots = false;
				nextRace();
				phase = 0;
				hitCount = 0;
			}
		}
	}
	
	public final void checkCollisions()
	{
		// Phase 2 ends only after every explosion effect has finished.
		if (phase == 2 && game.effects.size() == 0)
		{
			game.setState(24);
		}
		else
		// ボールが全滅したかこちらが攻撃をくらったとき
		if (game.balls.size() <= 0 && !waitingForShots || hitByShot)
		{
			// The condition reads as (no balls and not waitingForShots) or hitByShot, so a shot
			// hit costs a life even while balls remain.
			game.lives--;
			game.frame = 0;
			game.effects.addElement(GameUtil.createEffect(game.padBrokeData,
																		game.padBrokeImage,
																		false,
																		(byte) 0,
																		GameUtil.toPixel(GameStage.player.centerX()),
																		GameUtil.toPixel(GameStage.player.centerY()),
																		(short) 0));
			GameStage.player = null;
			if (game.lives <= 0)
			{
				game.frame = -1;
				game.setState(23);
			}
			else if (activeShots != null && activeShots.size() > 0)
			{
				// With lives left, the shots still in the list are shown again; start hides them.
				for (int j = 0; j < activeShots.size(); j++)
				{
					MenuAnimator shot = (MenuAnimator) activeShots.elementAt(j);
					shot.setVisible(true);
				}
			}
		}
	}
	
	/**
	 * Resets the player's paddle and ball through game, clears the shot-hit flag, and hides any
	 * shot still in the list.
	 */
	public final void start()
	{
		game.resetPaddle();
		game.resetBall();
		hitByShot = false;

		if (activeShots != null)
		{
			if (activeShots.size() > 0)
			{
				for (int j = 0; j < activeShots.size(); j++)
				{
					MenuAnimator shot = (MenuAnimator) activeShots.elementAt(j);
					shot.setVisible(false);
				}
			}
		}
	}
	
	/**
	 * activeShots becomes null here, and advance, render and restart use it without a null check,
	 * so those must not run after this.
	 */
	public final void release()
	{
		activeShots.removeAllElements();
		activeShots = null;
		ballImage = null;
		effectAnim = null;

		if (paddle != null)
		{
			paddle.release();
		}
		paddle = null;

		if (images != null)
		{
			for (int i = 0; i < images.length; i++)
			{
				images[i] = null;
			}
			images = null;
		}

		if (shotPool != null)
		{
			for (int i = 0; i < shotPool.length; i++)
			{
				shotPool[i].release();
				shotPool[i] = null;
			}
			shotPool = null;
		}

		attackSheet.release();
		attackSheet = null;

		game.padBrokeImage = null;
		game.padBrokeData = null;

	}
	
	/**
	 * Loads /boss/wg0 to wg4, the effect animation, the attack sheet with three animators using
	 * animations 0, 1 and 2, and the paddle-break effect; any exception is only printed, which
	 * leaves the later fields unset.
	 */
	public final void tick()
	{
		try
		{

			images = new Image[5];
			{
				for (int i = 0; i < images.length; i++)
				{
					images[i] = GameUtil.loadImage("/boss/wg" + i);
				}
			}

			ballImage = game.images[1];
			effectAnim = new AnimationData("".getClass().getResourceAsStream("/animation/effect.dat"));

			{
				attackSheet = new AttackSheet(GameUtil.canvas);
				attackSheet.load("/boss/wg_attk.dat", new int[1]);

				shotPool = new MenuAnimator[3];
				{
					for (int i = 0; i < shotPool.length; i++)
					{
						shotPool[i] = new MenuAnimator(attackSheet);
						shotPool[i].setTransform(0);
						shotPool[i].setAnimation(i);
					}
				}
			}

			{
				game.padBrokeImage = game.images[7];
				game.padBrokeData = new AnimationData(getClass().getResourceAsStream("/animation/" + "pad_broke.dat"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void render(Graphics g, int offX, int offY)
	{
		if (chains != null && leftVisible > 0)
		{
			if (chains[0] != null)
			{
				// Draws only the last leftVisible links, each centered on its position.
				for (int i = (15 - leftVisible); i < chains[0].length; i++)
				{
					if (chains[0][i] != null)
					{
						g.drawImage(chains[0][i].getImage(),
												offX + chains[0][i].x,
												offY + chains[0][i].y,
												Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}

			if (chains[1] != null)
			{
				for (int i = (15 - rightVisible); i < chains[1].length; i++)
				{
					if (chains[1][i] != null)
					{
						g.drawImage(chains[1][i].getImage(),
												offX + chains[1][i].x,
												offY + chains[1][i].y,
												Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
		}

		// The body is drawn with its top edge at y and centered on its centerX.
		if (paddle != null)
		{
			g.drawImage(paddle.getImage(),
									offX + paddle.centerX(),
									offY + paddle.y,
									Graphics.HCENTER | Graphics.TOP);
		}

		// Shots are drawn only while the body is not held and the phase is 0 or 3; the single shot
		// is shifted by offsetX, the same as its hit box.
		if (!paused && (phase == 3 || phase == 0))
		{
			if (activeShots.size() > 0)
			{
				int shotX = (state <= 3) ? offsetX : 0;
				for (int j = 0; j < activeShots.size(); j++)
				{
					MenuAnimator shot = (MenuAnimator) activeShots.elementAt(j);
					shot.render(g, offX + shotX, offY);
				}
			}
		}
		super.render(g, offX, offY);
	}
	
	/**
	 * Sets the boss to 10 points and phase 0, turns the chain cool-down off, and refills lives to
	 * 3 only when they are used up.
	 */
	public final void restart()
	{
		waitingForShots = false;
		super.restart();
		if (game.lives <= 0)
		{
			game.lives = 3;
		}
		phase = 0;
		timer = 46;
		state = 10;
		paddleSpeed = 0;
		hitFlash = -1;

		// WALL INIT
		{
			// The body Ball is created once and reused across restarts, centered on x 84 at the
			// top.
			if (paddle == null)
			{
				paddle = new Ball();
				paddle.setImage(images[4]);
			}
			paddle.setSize(images[4].getWidth(), images[4].getHeight());
			paddle.setPosition(84 - (images[4].getWidth() >> 1), 0);

			// Both chains start hidden with a limit of 10 links; tick 0 makes exit rebuild them on
			// its next call.
			leftVisible = 0;
			rightVisible = 0;
			maxLeft = 10;
			maxRight = 10;
			tick = 0;
			savedSpeed = 0;

			paused = false;
			activeShots.removeAllElements();

			offsetX = 0;
			travel = 0;
			hitCount = 0;

			hitByShot = false;
		}
	}
	
	/// <summary>
	/// Paddle Move and Dir Check
	/// X Position Check
	/// </summary>
	private void getDistance()
	{
		// Grows the visible counts on odd ticks, up to maxLeft and maxRight.
		if (tick % 2 == 1)
		{
			if (leftVisible < maxLeft)
			{
				leftVisible++;
			}
			if (rightVisible < maxRight)
			{
				rightVisible++;
			}
		}

		// While held after a hit in phase 0: at 4 or more points the body keeps moving until its
		// center is exactly 84, then phase 3 starts; at 1 to 3 points the attack starts where the
		// body is.
		if (paused && phase == 0)
		{
			// 構え状態へ
			if (state >= 4)
			{
				if (paddle.centerX() == 84)
				{
					savedSpeed = paddleSpeed;
					phase = 3;
					paused = false;
				}
			}
			else if (state >= 1)
			{
				savedSpeed = paddleSpeed;
				phase = 3;
				paused = false;
			}
		}
		// 端に近づいたら向きを反転する
		if (paddle.centerX() + paddleSpeed <= 38 ||
		paddle.centerX() + paddleSpeed >= 130)
		{
			// Reverses before a move would put the center at or past 38 or 130.
			paddleSpeed = -paddleSpeed;
		}
		paddle.x += paddleSpeed;

		// Each link sits 5 from the link before it, in a direction swung by sin(angle) * amplitude
		// / 500; the left phase advances 7 per call and the right advances 5, so the chains swing
		// out of step.
		chains[0][0].x = -10;
		chains[0][0].y = 12;
		for (int j = 1; j < chains[0].length; j++)
		{
			leftAngles[j] = leftAngles[j] + 7;
			leftSpeeds[j] = GameStage.sin(leftAngles[j]) * leftRadii[j] / 500;

			chains[0][j].x = chains[0][j - 1].x + (GameStage.sin(leftSpeeds[j]) * 5 >> 9);
			chains[0][j].y = chains[0][j - 1].y + (GameStage.cos(leftSpeeds[j]) * 5 >> 9);
		}

		chains[1][0].x = 17;
		chains[1][0].y = 14;
		for (int j = 1; j < chains[1].length; j++)
		{
			rightAngles[j] = rightAngles[j] + 5;
			rightSpeeds[j] = GameStage.sin(rightAngles[j]) * rightRadii[j] / 500;

			chains[1][j].x = chains[1][j - 1].x + (GameStage.sin(rightSpeeds[j]) * 5 >> 9);
			chains[1][j].y = chains[1][j - 1].y + (GameStage.cos(rightSpeeds[j]) * 5 >> 9);
		}

		// PART POSITION
		{
			// Shifts the left chain so its first visible link, index 15 - leftVisible, lands 10
			// left of and 12 below the body's center.
			for (int j = 0; j < chains[0].length; j++)
			{
				chains[0][j].x += paddle.centerX();
			}
			int visibleX0 = chains[0][(15) - leftVisible].x - ((paddle.centerX() - 10));
			int visibleY0 = chains[0][(15) - leftVisible].y - ((paddle.centerY() + 12));
			for (int j = 0; j < chains[0].length; j++)
			{
				chains[0][j].x -= visibleX0;
				chains[0][j].y -= visibleY0;
			}

			for (int k = 0; k < chains[0].length; k++)
			{
				chains[1][k].x += paddle.centerX();
			}
			// The right chain's first visible link lands 17 right of and 14 below the body's
			// center.
			visibleX0 = chains[1][(15) - rightVisible].x - ((paddle.centerX() + 17));
			visibleY0 = chains[1][(15) - rightVisible].y - ((paddle.centerY() + 14));
			for (int j = 0; j < chains[1].length; j++)
			{
				chains[1][j].x -= visibleX0;
				chains[1][j].y -= visibleY0;
			}

		}
	}
	
	public final void renderOverlay(Graphics g, int offX, int offY)
	{
		super.renderOverlay(g, offX, offY);

		// Ten cells run leftward from x 139 in steps of 11 (j 9 sits at x 40); cells with j below
		// state use the source region at x 0 and the rest use x 9, so the count of x 0 cells
		// equals state.
		for (int j = 0; j < 10; j++)
		{
			if (j >= state)
			{
				GameUtil.drawRegion(g,
										game.lifeBarImage,
										9,
										0,
										9,
										8,
										offX + 150 - ((j + 1) * 11),
										offY + gravity,
										Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				GameUtil.drawRegion(g,
										game.lifeBarImage,
										0,
										0,
										9,
										8,
										offX + 150 - ((j + 1) * 11),
										offY + gravity,
										Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}

}
