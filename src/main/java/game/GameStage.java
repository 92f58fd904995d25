/*
 * Runs one level of a paddle, ball and brick game plus its story screens and menus, as a state
 * machine on the int state that update() and paint() both switch on. loadStep is called with
 * rising steps: 0 allocates the image array, 1 to 9 load images, and a later step loads sprites
 * and the map and enters state 26. In play, update() calls updateRound to judge the map's goal;
 * updateField then moves enemies, items, shots, paddle and balls in four sub-steps and sends tile
 * hits to handleCollision, and processHits settles chain explosions and match groups. Only
 * setState assigns state, and it also resets the menu cursor.
 */
package game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationData;
import unnamed.Ball;
import unnamed.FrameSet;
import unnamed.DrawUtil;
import unnamed.Effect;
import unnamed.Player2;
import unnamed.MenuAnimator;
import unnamed.Projectile;
import unnamed.Enemy2;
import unnamed.PowerBar;
import unnamed.AttackSheet;
import unnamed.BossMode;
import unnamed.Bounds;
import unnamed.Enemy;
import unnamed.Grid;
import unnamed.ItemShop;
import unnamed.ItemSprite;
import unnamed.SoundManager;

public final class GameStage {
   /**
    * Passed as the same size argument to every StoryScreen.drawWrappedLinesSized call in paint, so
    * all text overlays share it.
    */
   private static byte STAGE_BASE_INDEX = 18;
   /**
    * Points for catching a falling item, indexed by the item kind from getLevel(). Goal 5 also
    * reads it, through cellBackup, to value items still waiting in their cells. Kinds 0 to 7 and 9
    * to 14 are worth 100, kind 8 is worth nothing, and kinds 15 to 23 climb by 100 from 200 to
    * 1000.
    */
   private short[] blockScores;
   /**
    * Points per tile type, indexed by getType(). Types 20, 21 and 22 have zero entries here; the
    * code charges them hitScores[6] and hitScores[15] instead, and a chain explosion adds
    * hitScores[17].
    */
   private short[] hitScores;
   /**
    * One line per role, picked with getRole(): introLines in state 3, endLines in state 7.
    */
   private String[] introLines;
   private String[] endLines;
   /**
    * Set to 1 by setState(20) and counted up each tick in state 20; at 12 it drops to 0, the serve
    * prompt and left soft key appear, and only then does confirm launch the ball.
    */
   protected int introTick;
   protected Image lifeBarImage;
   private int playTicks;
   /**
    * Cursor row of whichever menu is open. setState resets it to 0, so callers that want another
    * row assign it after calling setState.
    */
   private int menuIndex;
   /**
    * Pixel offsets added to the banner drawn in states 29 and 30; recomputed from sin each tick
    * and zeroed when the banner ends.
    */
   private int shakeX;
   private int shakeY;
   /**
    * Set to timeLeft × 30 and lives × 1000 for a normal level; for example 45 seconds left and 2
    * lives give 1350 and 2000. drawScoring recomputes both the same way on each paint.
    */
   public int timeBonus;
   public int levelBonus;
   private Image panelImage;
   /**
    * Boss or race level created in state 1 for the role's last level. While bossLevel is set it
    * takes over field drawing, ball collisions and the HUD score.
    */
   private State specialLevel;
   /**
    * 168×160 off-screen image the field is drawn into each paint before it is copied to the screen
    * at (4, 32); backGraphics draws into it.
    */
   private Image backBuffer;
   private Graphics backGraphics;
   /**
    * Four lines read by loadText for the current role and level: [0] shown in state 1, [1] in
    * state 26, [2] in state 5 and [3] in state 8.
    */
   private String[] textLines;
   /**
    * Shared tick counter for states 23, 24, 29 and 30; each zeroes it when it moves on, and
    * setState zeroes it on entering 23, 24 and 25.
    */
   private int stateTick;
   private boolean bossLevel;
   private Image effectImage;
   private AnimationData effectData;
   private Image bingImage;
   private AnimationData bingData;
   public Image itemImage;
   public AnimationData itemData;
   private Image banImage;
   private AnimationData banData;
   public Image ballImage;
   public AnimationData ballData;
   public Image padBrokeImage;
   public AnimationData padBrokeData;
   /**
    * One-shot animations. update() drops each one as soon as its frames finish, and states 23, 24
    * and the lost-ball countdown wait for this list to empty.
    */
   public Vector effects;
   /**
    * -1 while play runs normally. updateRound sets it to 0 when the last ball is gone, and
    * update() then counts it to 36 before resuming or ending; boss levels use the same count
    * between rounds.
    */
   public int frame;
   /**
    * Ticks since the last shot, raised once per updateField while shooting. A shot needs 6 and
    * resets it to 1, and the raise at the end of that frame makes 2, so the next shot comes five
    * frames later if fire stays pressed.
    */
   private int ballCooldown;
   /**
    * Set by updateRound from the goal outcome; true sends the level to state 24.
    */
   private boolean levelClear;
   Grid grid;
   /**
    * Scratch reference shared by updateRound, updateField and handleCollision for the ball being
    * examined; each user assigns it and puts it back to null once done.
    */
   private static Ball selectedBall = null;
   public byte level;
   /**
    * Per-state soft-key table built in the constructor; setSlot edits column 1 and drawSlots reads
    * it each paint.
    */
   private int[][] slotTable;
   public Image mapImage;
   private MenuAnimator screenAnimator;
   /**
    * Points earned in this level. It reaches the canvas score only when the level is cleared, and
    * goal 5 counts it toward scoreGoal.
    */
   private int bonusScore;
   public int lives;
   /**
    * Seconds left, loaded from the map's time goal; updateTimer removes one every 16 ticks and the
    * HUD shows it as minutes and seconds.
    */
   public int timeLeft;
   private int timeTicks;
   /**
    * Once set, updateRound treats the goal as met on every tick without testing it. Goal type 2
    * sets it on its first check, and a continue through setState(28) sets it unless the goal is
    * type 3.
    */
   private boolean pendingRetry;
   /**
    * While true, a met goal clears the level only if no tile of the breakable types listed in
    * updateRound remains; after one such check passes, or when loadMap sees goal type 3, it is
    * false and a met goal clears at once.
    */
   private boolean firstTurn;
   /**
    * Live sprite lists: falling items, balls, player shots and wandering enemies. clearLists
    * empties all of them and clearLevel drops them to null.
    */
   public Vector fallingItems;
   public Vector balls;
   public Vector shots;
   private Vector enemies;
   /**
    * Static paddle. updateRound and the lose sequence set it to null when the paddle breaks,
    * releaseResources also clears it, and resetPaddle or loadStep build a new one.
    */
   public static Player2 player;
   /**
    * Serve ball kept on the paddle in state 20. updateField reuses this field as its cursor while
    * walking the ball list, so after play it points at whichever ball was looked at last.
    */
   public Ball cueBall;
   public PowerBar bonusBar;
   /**
    * Tile size in pixels and map size in cells, read by loadMap. They are static, so drawTile,
    * drawBlocks and collideBricks all see the last map loaded.
    */
   private static byte cellW = 0;
   private static byte cellH = 0;
   private static int rows = 0;
   public static int cols = 0;
   /**
    * Per-cell item state, allocated only when the map lists items. A kind of 0 or more stays until
    * the item released from that cell is caught (then -1) or falls past the paddle (then -2);
    * cells without items hold -1.
    */
   public short[] cellItem;
   /**
    * Cell indices that hold items, in the order the map file lists them.
    */
   private int[] itemCells;
   /**
    * Level rules read by loadMap. goalType picks the test in updateRound: 0 fails when time runs
    * out, 1 follows the target item, 2 is met at once, 3 needs the special tiles cleared, 4 needs
    * every item caught, 5 needs reachable points, 6 is met but fails when all balls are lost.
    */
   private byte goalType;
   private byte specialType;
   private short scoreGoal;
   private int timeGoal;
   /**
    * Cell of the kind-12 item for goal 1, set when that item's tile is broken; -1 until then.
    */
   private int targetCell;
   /**
    * Cells holding the special tile type for goal 3, collected on the first check and reused after
    * that.
    */
   private int[] matchCells;
   /**
    * Copy of cellItem taken the first time goal 5 is checked, so an item's kind is still known
    * after its cell entry changes.
    */
   private short[] cellBackup;
   private int state;
   /**
    * Cursor row in state 28: 0 for the first entry, 1 for the second; up or down toggles it.
    */
   private int pauseFlag;
   /**
    * Map folder and name per role; loadStep appends "_", the level and ".glm", so role 0 at level
    * 3 reads "/map/_1/first_3.glm".
    */
   private String[] mapNames;
   /**
    * Right edge, in scaled units, for paddle, enemies and balls; it matches the 168-pixel back
    * buffer.
    */
   private int fieldWidth;
   /**
    * Distance from the paddle centre to a caught ball, fixed at the moment of the catch so the
    * ball rides at that spot until released.
    */
   private int ballOffsetX;
   private Image softImage;
   /**
    * Nine images filled by loadStep steps 1 to 9. paint uses [0] as field background, [4] as
    * screen background, [5] as the lives icon, [6] as the digit strip and [8] for the banners;
    * [1], [2], [3] and [7] feed effects, the menu sheet, the panel and the broken paddle.
    */
   public Image[] images;
   /**
    * State saved by openPauseMenu; returnToMenu goes back to it.
    */
   private int prevState;
   /**
    * Help screen scrolling: scrollPos offsets the text, scrollMax is the text bottom measured in
    * paint, and the two flags say which arrows show and which keys work.
    */
   private boolean scrollUp;
   private boolean scrollDown;
   private int scrollMax;
   private int scrollPos;
   /**
    * Item sheet loaded on first paint of state 34 and dropped when the help closes.
    */
   private Image itemListImage;
   /**
    * Size in pixels of one glyph in the images[6] digit strip; glyph n starts at x = n ×
    * digitWidth.
    */
   private int digitWidth;
   private int digitHeight;
   /**
    * Tiles per row of mapImage, worked out on the first drawTile call and kept afterwards.
    */
   private int tilesPerRow;
   /**
    * Set by paint once the pause menu animation finishes; update() ignores pause menu keys until
    * then, and setState clears it.
    */
   private boolean menuReady;
   // Quarter-wave sine table: 512 steps per full turn, amplitude 512.
   private static final short[] SIN_TABLE;

   /**
    * Looks up the slotTable row whose state id equals slotId, taking the first match, and writes
    * value into that row's left soft-key column.
    */
   private void setSlot(byte slotId, int slotType, int value) {
      int index = 0;
      for (int i = 0; i < this.slotTable.length; i++) {
         if (this.slotTable[i][0] == slotId) {
            index = i;
            break;
         }
      }

      if (index < this.slotTable.length) {
         this.slotTable[index][1] = value;
      }
   }

   /**
    * Draws both soft-key labels for the current state from the first slotTable row with that state
    * id; a state with no row gets no labels. A value of 200 or more picks a 22×11 icon from
    * softImage at x = (value − 200) × 22, another positive value is an index into
    * MainCanvas.texts, and 0 leaves the key blank. Left keys sit at x 1 and right keys at x 175 on
    * the bottom edge.
    */
   private void drawSlots(Graphics g) {
      int row = 0;

      while (row < this.slotTable.length && this.state != this.slotTable[row][0]) {
         row++;
      }

      if (row < this.slotTable.length) {
         if (this.slotTable[row][1] >= 200) {
            int leftIcon = this.slotTable[row][1] - 200;
            GameUtil.drawRegion(g, this.softImage, leftIcon * 22, 0, 22, 11, 1, 207, 36);
         } else if (this.slotTable[row][1] > 0) {
            GameUtil.story.softFont.drawText(g, MainCanvas.texts[this.slotTable[row][1]], 1, 208, 36);
         }

         if (this.slotTable[row][2] >= 200) {
            int rightIcon = this.slotTable[row][2] - 200;
            GameUtil.drawRegion(g, this.softImage, rightIcon * 22, 0, 22, 11, 175, 207, 40);
         } else if (this.slotTable[row][2] > 0) {
            GameUtil.story.softFont.drawText(g, MainCanvas.texts[this.slotTable[row][2]], 175, 208, 40);
         }
      }
   }

   /**
    * Fills the score tables and the soft-key table, starts in state -1, and creates the back
    * buffer and the soft-key image. A failure while loading is swallowed, so those fields can stay
    * null.
    */
   public GameStage() {
      short[] scores = new short[24];
      scores[0] = 100;
      scores[1] = 100;
      scores[2] = 100;
      scores[3] = 100;
      scores[4] = 100;
      scores[5] = 100;
      scores[6] = 100;
      scores[7] = 100;
      scores[9] = 100;
      scores[10] = 100;
      scores[11] = 100;
      scores[12] = 100;
      scores[13] = 100;
      scores[14] = 100;
      scores[15] = 200;
      scores[16] = 300;
      scores[17] = 400;
      scores[18] = 500;
      scores[19] = 600;
      scores[20] = 700;
      scores[21] = 800;
      scores[22] = 900;
      scores[23] = 1000;
      this.blockScores = scores;
      short[] hits = new short[23];
      hits[1] = 10;
      hits[2] = 20;
      hits[3] = 20;
      hits[4] = 30;
      hits[6] = 100;
      hits[7] = 50;
      hits[8] = 50;
      hits[9] = 50;
      hits[10] = 50;
      hits[11] = 100;
      hits[12] = 30;
      hits[13] = 20;
      hits[14] = 50;
      hits[15] = 200;
      hits[16] = 150;
      hits[17] = 200;
      this.hitScores = hits;
      byte[] itemIcons = new byte[23];
      itemIcons[0] = -1;
      itemIcons[2] = 1;
      itemIcons[3] = 2;
      itemIcons[4] = 3;
      itemIcons[5] = 9;
      itemIcons[6] = 7;
      itemIcons[7] = 9;
      itemIcons[8] = 9;
      itemIcons[9] = 9;
      itemIcons[10] = 9;
      itemIcons[11] = -1;
      itemIcons[12] = 4;
      itemIcons[13] = 5;
      itemIcons[14] = -1;
      itemIcons[15] = 6;
      itemIcons[16] = -1;
      itemIcons[17] = -1;
      itemIcons[18] = -1;
      itemIcons[19] = -1;
      itemIcons[20] = 7;
      itemIcons[21] = 6;
      itemIcons[22] = 6;
      this.introLines = new String[]{"基利亚还真是的，每天早上都没精神嘛。", "早上好，今天天气真不错。", "卡里斯：啊，姐姐，基利亚来了！"};
      this.endLines = new String[]{"今天的基利亚真是太棒了。", "果然还是这样比较安心呢。", "克拉拉：卡里斯的话你不用放在心上……"};
      this.specialLevel = null;
      this.backBuffer = null;
      this.backGraphics = null;
      this.textLines = null;
      this.stateTick = 0;
      this.bossLevel = false;
      this.effectImage = null;
      this.effectData = null;
      this.bingImage = null;
      this.bingData = null;
      this.itemImage = null;
      this.itemData = null;
      this.banImage = null;
      this.banData = null;
      this.ballImage = null;
      this.ballData = null;
      this.padBrokeImage = null;
      this.padBrokeData = null;
      this.effects = new Vector(2, 3);
      this.frame = -1;
      this.ballCooldown = 0;
      this.levelClear = false;
      this.grid = null;
      this.level = 0;
      // Per state: state id, left soft key, right soft key (>= 200 selects an icon).
      this.slotTable = new int[][]{
         {34, 0, 201},
         {3, 24, 0},
         {1, 24, 0},
         {26, 200, 0},
         {20, 200, 202},
         {21, 0, 202},
         {24, 200, 0},
         {23, 200, 0},
         {28, 200, 0},
         {24, 200, 0},
         {25, 200, 0},
         {30, 0, 0},
         {29, 0, 0},
         {27, 200, 0},
         {5, 24, 0},
         {6, 24, 0},
         {7, 24, 0},
         {8, 24, 0},
         {31, 200, 201},
         {32, 0, 201},
         {33, 200, 201}
      };
      this.mapImage = null;
      this.screenAnimator = null;
      this.bonusScore = 0;
      this.lives = 3;
      this.timeLeft = 0;
      this.timeTicks = 0;
      this.pendingRetry = false;
      this.firstTurn = true;
      this.fallingItems = new Vector();
      this.balls = new Vector(4, 2);
      this.shots = new Vector(4, 2);
      this.enemies = new Vector(3, 1);
      this.bonusBar = null;
      this.cellItem = null;
      this.itemCells = null;
      this.goalType = 0;
      this.specialType = 0;
      this.scoreGoal = 0;
      this.timeGoal = 0;
      this.targetCell = -1;
      this.matchCells = null;
      this.state = 0;
      this.pauseFlag = 0;
      this.mapNames = new String[]{"_1/first", "_2/second", "_3/third"};
      // Same 168-pixel width as the back buffer, converted to the scaled units positions use.
      this.fieldWidth = GameUtil.scale(168);
      this.ballOffsetX = 0;
      this.scrollUp = false;
      this.scrollDown = false;
      this.scrollMax = 0;
      this.scrollPos = 0;
      this.itemListImage = null;
      this.digitWidth = 6;
      this.digitHeight = 12;
      byte[] frameOrder = new byte[25];
      frameOrder[1] = 1;
      frameOrder[2] = 2;
      frameOrder[3] = 3;
      frameOrder[4] = 4;
      frameOrder[5] = 6;
      frameOrder[6] = 5;
      frameOrder[7] = 7;
      frameOrder[8] = 8;
      frameOrder[9] = 9;
      frameOrder[10] = 10;
      frameOrder[11] = 11;
      frameOrder[12] = 13;
      frameOrder[13] = 12;
      frameOrder[14] = 8;
      frameOrder[15] = 8;
      frameOrder[16] = 8;
      frameOrder[17] = 8;
      frameOrder[18] = 8;
      frameOrder[19] = 8;
      frameOrder[20] = 8;
      frameOrder[21] = 8;
      frameOrder[22] = 8;
      frameOrder[23] = 8;
      frameOrder[24] = 8;
      int[] iconWidths = new int[]{33, 87, 63, 56, 41, 53, 70, 66, 81, 54, 30, 64, 50, 40};
      byte[][] animSteps = new byte[][]{{1, 3, 5, 7}, {1, 3, 5, 7}, {1, 3, 5, 7}, {1, 3, 5, 7}, {1, 3, 5, 7}, {1, 3, 5, 7}};
      this.menuReady = false;
      this.bonusScore = 0;
      // State -1 reaches only the default branches of setState, which matters because
      // screenAnimator is still null here.
      this.setState(-1);

      try {
         // Field-sized buffer: paint draws the whole field here and copies it to the screen in one
         // drawImage.
         this.backBuffer = Image.createImage(168, 160);
         this.backGraphics = this.backBuffer.getGraphics();
         this.backBuffer.getWidth();
         this.backBuffer.getHeight();
         this.softImage = Image.createImage("/soft.png");
      } catch (Exception e) {
      }
   }

   /**
    * Reuses images[1], so it must run after loadStep has filled the image array; a failure is
    * ignored and effectData stays as it was.
    */
   public final void loadEffects() {
      try {
         this.effectImage = this.images[1];
         this.effectData = new AnimationData(this.getClass().getResourceAsStream("/animation/" + "effect.dat"));
      } catch (Exception e) {
      }
   }

   /**
    * Loads the item sheet and its frame data used for falling items; a failure is ignored.
    */
   public final void loadItems() {
      try {
         this.itemImage = GameUtil.loadImage("/animation/" + "item");
         this.itemData = new AnimationData("".getClass().getResourceAsStream("/animation/" + "item.dat"));
      } catch (Exception e) {
      }
   }

   /**
    * Zeroes the role's saved level counter in records and saves it, frees the level, shows the
    * level CG and enters state 8, whose confirm leaves through exitLevel(false).
    */
   private void retryLevel() {
      GameUtil.canvas.records[0][1 + 2 * GameUtil.story.getRole()] = 0;
      GameUtil.canvas.saveRecords();
      this.releaseResources();
      GameUtil.story.viewCG(this.level);
      this.setState(8);
   }

   private static void drawBanner(Graphics g) {
      // Anchor 3 is HCENTER | VCENTER, so the banner is centred on (88, 151), the same point the
      // story text is centred on.
      g.drawImage(GameUtil.story.iconImages[4], 88, 151, 3);
   }

   /**
    * Loads the paddle and shot sheet for the skin chosen in settings (listIndex into
    * unlockedItems), e.g. kind 2 loads "/animation/ban_2", and hands it to a live paddle so a
    * change made in the pause menu shows at once.
    */
   private void loadBanner() {
      try {
         this.banImage = null;
         Integer kind = (Integer)GameUtil.story.unlockedItems.elementAt(GameUtil.story.listIndex);
         this.banImage = GameUtil.loadImage("/animation/ban_" + kind.intValue());
         if (player != null && player.frameSet != null) {
            player.frameSet.setImage(this.banImage);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Empties every sprite list that exists; used on level load and on release.
    */
   private void clearLists() {
      if (this.balls != null) {
         this.balls.removeAllElements();
      }

      if (this.enemies != null) {
         this.enemies.removeAllElements();
      }

      if (this.shots != null) {
         this.shots.removeAllElements();
      }

      if (this.effects != null) {
         this.effects.removeAllElements();
      }

      if (this.fallingItems != null) {
         this.fallingItems.removeAllElements();
      }
   }

   /**
    * Sets paddle speed and animation from the keys but does not move the paddle; updateField moves
    * it by a quarter of the speed per sub-step. A new left or right press, or a held direction key
    * matching canvas.dirX, adds scale(2) up to scale(7), and with no key the speed drops back to
    * scale(2). Holding from scale(2) gives 4, 6, then 7 in scale units over three ticks.
    */
   private static void processInput() {
      if (player != null) {
         if (InputState.pressedKeys != 0) {
            if (InputState.isRight()) {
               player.speed = player.speed + GameUtil.scale(2);
               player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
               int holdOffset = player.holding ? 2 : 0;
               // yOffsets picks the animation row for the paddle size level; adding 2 selects the
               // variant shown while the catch power is on.
               player.setAnim((byte)(SpeedTable.yOffsets[player.level] + holdOffset), false);
               if (player.chargeFrames != null) {
                  player.chargeFrames.setFrame(SpeedTable.speeds[player.level]);
                  player.chargeFrames.setLoop(false);
               }
            } else if (InputState.isLeft()) {
               player.speed = player.speed + GameUtil.scale(2);
               player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
               int holdOffset = player.holding ? 2 : 0;
               player.setAnim((byte)(SpeedTable.yOffsets[player.level] + holdOffset), false);
               if (player.chargeFrames != null) {
                  player.chargeFrames.setFrame(SpeedTable.speeds[player.level]);
                  player.chargeFrames.setLoop(false);
               }
            }
         } else if ((InputState.held & 8256) != 0 && GameUtil.canvas.dirX == 1) {
            player.speed = player.speed + GameUtil.scale(2);
            player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
            if (player.chargeFrames != null) {
               player.chargeFrames.setFrame(SpeedTable.speeds[player.level]);
               player.chargeFrames.setLoop(false);
            }
         } else if ((InputState.held & 4112) != 0 && GameUtil.canvas.dirX == -1) {
            player.speed = player.speed + GameUtil.scale(2);
            player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
            if (player.chargeFrames != null) {
               player.chargeFrames.setFrame(SpeedTable.speeds[player.level]);
               player.chargeFrames.setLoop(false);
            }
         } else {
            player.speed = GameUtil.scale(2);
            int holdOffset = player.holding ? 2 : 0;
            player.setAnim((byte)(SpeedTable.yOffsets[player.level] + holdOffset), false);
            if (player.chargeFrames != null) {
               player.chargeFrames.setFrame(SpeedTable.speeds[player.level]);
               player.chargeFrames.setLoop(false);
            }
         }
      }
   }

   /**
    * One play tick for a normal level: runs the clock, judges the goal, and if the level is
    * neither lost nor cleared moves everything, handles a lost last ball, resolves chains and
    * match groups, and nudges balls off the axes.
    */
   private void updateRound() {
      this.updateTimer();
      // 0 = goal failed, 1 = goal still open, 2 = goal met
      int result = 2;
      int progress;
      // A retry or goal type 2 leaves the goal met without testing it again.
      if (this.pendingRetry) {
         progress = 2;
      } else {
         switch (this.goalType) {
            case 0:
               if (this.timeLeft <= 0) {
                  result = 0;
                  break;
               }

               result = 2;
               break;
            case 1:
               // Goal 1 follows the target item's cell: lost (-2) fails, still waiting (0 or more)
               // keeps it open, caught (-1) meets it. Before the target tile breaks targetCell is
               // -1 and the goal counts as met.
               if (this.targetCell >= 0 && this.cellItem[this.targetCell] == -2) {
                  result = 0;
                  break;
               }

               if (this.targetCell >= 0 && this.cellItem[this.targetCell] >= 0) {
                  result = 1;
                  break;
               }

               if (this.targetCell >= 0 && this.cellItem[this.targetCell] == -1) {
                  result = 2;
               }
               break;
            case 2:
               this.pendingRetry = true;
               result = 2;
               break;
            case 3:
               // matchCells is built once per level, since loadStep sets it back to null. Types 16
               // and 19 count together because each hit flips a tile between them.
               if (this.matchCells == null) {
                  byte special;
                  int partner;
                  // GameUtil.specialMap turns the map's specialType byte into the tile type the
                  // goal asks for.
                  if ((special = GameUtil.specialMap[this.specialType]) == 16) {
                     partner = 19;
                  } else if (special == 19) {
                     partner = 16;
                  } else {
                     partner = -1;
                  }

                  int count = 0;
                  // Fixed buffer of 120 cells; the list is then cut to its real length.
                  int[] found = new int[120];

                  for (int i = 0; i < this.grid.size(); i++) {
                     if (this.grid.cellAt(i).getType() >= 0
                        && (this.grid.cellAt(i).getType() == special || this.grid.cellAt(i).getType() == partner)) {
                        found[count] = i;
                        count++;
                     }
                  }

                  this.matchCells = new int[count];
                  System.arraycopy(found, 0, this.matchCells, 0, count);
               }

               result = 2;

               // Open while any listed cell still holds a tile, meaning its type is not 0.
               for (int i = 0; i < this.matchCells.length; i++) {
                  if (this.grid.cellAt(this.matchCells[i]).getType() != 0) {
                     result = 1;
                     break;
                  }
               }
               break;
            case 4:
               // Goal 4 fails on -2 in any item cell. The scan stops there, before later cells are
               // looked at. An item not yet caught (>= 0) keeps the goal open; it is met once every
               // item is caught (-1).
               for (int i = 0; i < this.itemCells.length; i++) {
                  if (this.cellItem[this.itemCells[i]] == -2) {
                     result = 0;
                     break;
                  }

                  if (this.cellItem[this.itemCells[i]] >= 0) {
                     result = 1;
                  }
               }
               break;
            // Goal 5 adds the points still on the board to what was already earned. Example:
            // scoreGoal 500, bonusScore 300, two type-1 tiles (10 each) and one uncaught kind-15
            // item (200) give 520, so the goal stays open; if that item falls past the paddle the
            // sum is 320 and the goal fails.
            case 5: {
               int blockPoints = 0;
               byte lastScoring = 0;
               if (this.grid != null) {
                  for (int i = this.grid.size() - 1; i >= 0; i--) {
                     byte type;
                     if ((type = this.grid.cellAt(i).getType()) == 20) {
                        blockPoints += this.hitScores[6];
                     } else if (type != 21 && type != 22) {
                        blockPoints += this.hitScores[type];
                        if (this.hitScores[type] > 0) {
                           lastScoring = type;
                        }
                     } else {
                        blockPoints += this.hitScores[15];
                     }
                  }
               }

               int itemPoints = 0;
               // cellBackup keeps the original kinds so blockScores can still be looked up for
               // items whose cells are read later.
               if (this.cellBackup == null && this.cellItem != null) {
                  this.cellBackup = new short[this.cellItem.length];
                  System.arraycopy(this.cellItem, 0, this.cellBackup, 0, this.cellBackup.length);
               }

               if (this.itemCells != null) {
                  for (int i = 0; i < this.itemCells.length; i++) {
                     if (this.cellItem[this.itemCells[i]] >= 0) {
                        itemPoints += this.blockScores[this.cellBackup[this.itemCells[i]]];
                     }
                  }
               }

               // Even breaking and catching everything left could not reach scoreGoal, so the goal
               // fails.
               if (blockPoints + itemPoints + this.bonusScore < this.scoreGoal) {
                  result = 0;
                  break;
               }

               // Nothing worth points remains, so the goal is met.
               if (blockPoints <= 0 && itemPoints <= 0) {
                  result = 2;
                  break;
               }

               // Only one scoring type-14 tile is left and no items, which also counts as met; its
               // hitScores entry is 50.
               if (blockPoints == this.hitScores[14] && itemPoints == 0 && lastScoring == 14) {
                  result = 2;
                  break;
               }

               result = 1;
               break;
            }
            case 6:
               result = 2;
               break;
            default:
               break;
         }

         progress = result;
      }

      // Turns the goal result into the level outcome: failed stays failed, open stays open, and
      // met becomes cleared only if the firstTurn check passes.
      int outcome;
      if (progress == 0) {
         outcome = 0;
      } else if (progress == 2) {
         boolean cleared = true;
         // The listed types are every breakable type except 5, 14 and 18; any such tile left keeps
         // the level open even though the goal is met.
         if (this.firstTurn) {
            for (int i = 0; i < this.grid.size(); i++) {
               byte type = this.grid.cellAt(i).getType();
               if (type == 3
                  || type == 4
                  || type == 13
                  || type == 12
                  || type == 1
                  || type == 2
                  || type == 11
                  || type == 7
                  || type == 8
                  || type == 9
                  || type == 10
                  || type == 20
                  || type == 21
                  || type == 22
                  || type == 16
                  || type == 19
                  || type == 6
                  || type == 15
                  || type == 17) {
                  cleared = false;
                  break;
               }
            }

            if (cleared) {
               this.firstTurn = false;
            }
         } else {
            cleared = true;
         }

         outcome = cleared ? 2 : 1;
      } else {
         outcome = 1;
      }

      // A failed goal ends play at once through state 25.
      if (outcome == 0) {
         this.setState(25);
         return;
      }

      if (outcome == 2) {
         this.levelClear = true;
      } else {
         this.levelClear = false;
      }

      if (this.levelClear) {
         this.setState(24);
         return;
      }

      // Reached only while the level is neither lost nor cleared.
      processInput();
      this.updateField();
      // All balls gone: goal 6 fails at once. Otherwise the paddle breaks, frame starts the
      // 36-tick countdown handled in update() state 21, and player becomes null, which makes
      // updateField return early until resetPaddle.
      if (this.balls.size() == 0) {
         if (this.goalType == 6) {
            this.setState(25);
         } else {
            this.frame = 0;
            this.effects
               .addElement(
                  GameUtil.createEffect(
                     this.padBrokeData, this.padBrokeImage, false, (byte)0, GameUtil.toPixel(player.centerX()), 150, (short)0
                  )
               );
            player = null;
         }
      }

      // Runs even after the last ball is lost, so chains primed this tick still advance.
      this.processHits();
      if (this.balls != null && this.balls.size() > 0) {
         for (int i = 0; i < this.balls.size(); i++) {
            selectedBall = (Ball)this.balls.elementAt(i);
            // nudge balls flying exactly along an axis
            if (Math.abs(selectedBall.angle % 128) == 0) {
               selectedBall.dirty = true;
               // Angles use 512 units per turn, so multiples of 128 are the four axis directions;
               // the random shift of -8 to 8 units moves the ball off the axis unless it draws 0,
               // and dirty makes updateField recompute dx and dy.
               selectedBall.angle += GameUtil.randomRange(-8, 8);
            }

            selectedBall = null;
         }
      }
   }

   /**
    * Drops the previous lines, then reads four strings from "/TextBin/<role>_<level>", e.g.
    * "/TextBin/1_4" for role 1 at level 4.
    */
   public final void loadText() {
      if (this.textLines != null) {
         for (int i = 0; i < this.textLines.length; i++) {
            if (this.textLines[i] != null) {
               this.textLines[i] = null;
            }
         }

         this.textLines = null;
      }

      StringBuffer path = new StringBuffer("/TextBin/").append(GameUtil.story.getRole()).append("_");
      this.textLines = MainCanvas.readStrings(4, path.append(this.level).toString());
   }

   /**
    * Leaves the pause menu: back to the state saved by openPauseMenu, tile and paddle images
    * reloaded through GameUtil.engine so a skin chosen in settings applies, and music resumed.
    */
   private void returnToMenu() {
      this.screenAnimator.setAnimation(6);
      this.setState(this.prevState);
      GameUtil.engine.loadMapImage();
      GameUtil.engine.loadBanner();
      SoundManager.getInstance().resume();
   }

   /**
    * State 24: plays the clear effects, then banks the points, advances the save record and moves
    * to state 29.
    */
   private void updateScoring() {
      this.stateTick++;
      // On the first 10 ticks a normal level adds four sparkle effects at random spots of the
      // 168×160 field, 40 in all.
      if (!this.bossLevel && this.stateTick <= 10) {
         for (int i = 0; i < 4; i++) {
            this.effects
               .addElement(
                  GameUtil.createEffect(
                     this.effectData,
                     this.effectImage,
                     false,
                     (byte)3,
                     Math.abs(GameUtil.random(10000) % 168),
                     Math.abs(GameUtil.random(10000) % 160),
                     (short)0
                  )
               );
         }
      }

      // Waits for every effect, including the sparkles, to finish before scoring.
      if (this.effects.size() == 0) {
         this.stateTick = 0;
         if (this.bossLevel) {
            this.specialLevel.reset();
            this.setState(29);
         } else {
            this.setState(29);
            this.timeBonus = this.timeLeft * 30;
            this.levelBonus = this.lives * 1000;
         }

         // Past the role's last level the level counter (entry 2·role + 1) returns to 0 and entry
         // 2·role becomes 2; for roles 0 and 1 the next role's pair is set to 1 and 0 if its first
         // entry was 0. Otherwise the counter goes up by one.
         int nextLevel = this.level + 1;
         if (nextLevel > GameUtil.levelCounts[GameUtil.story.getRole()]) {
            GameUtil.canvas.records[0][2 * GameUtil.story.getRole() + 1] = 0;
            GameUtil.canvas.records[0][2 * GameUtil.story.getRole()] = 2;
            if (GameUtil.story.getRole() < 2 && GameUtil.canvas.records[0][2 * GameUtil.story.getRole() + 2] == 0) {
               GameUtil.canvas.records[0][2 * GameUtil.story.getRole() + 2] = 1;
               GameUtil.canvas.records[0][2 * GameUtil.story.getRole() + 3] = 0;
            }
         } else {
            GameUtil.canvas.records[0][2 * GameUtil.story.getRole() + 1]++;
         }

         // Clear bonus: time bonus + lives bonus + points earned, plus 20000 on a boss level, with
         // the total capped at 99999999.
         GameUtil.canvas.score += (long)(this.timeBonus + this.levelBonus + this.bonusScore + (this.bossLevel ? 20000 : 0));
         if (GameUtil.canvas.score >= 99999999L) {
            GameUtil.canvas.score = 99999999L;
         }

         GameUtil.canvas.saveRecords();
      }
   }

   /**
    * Builds a new paddle centred at scaled x 84, y 150 with idle animation 29, drops balls,
    * effects and shots, and enters serve state 20. resetBall must follow to place the serve ball,
    * as update() and setState(28) both do.
    */
   public final void resetPaddle() {
      this.setSlot((byte)21, 1, 0);
      this.effects.removeAllElements();
      this.balls.removeAllElements();
      (player = new Player2()).frameSet = new FrameSet();
      player.frameSet.setData(this.banData);
      player.frameSet.setImage(this.banImage);
      player.setAnim((byte)29, true);
      player.x = GameUtil.scale(84) - player.width / 2;
      player.y = GameUtil.scale(150);
      player.init();
      if (this.shots != null && this.shots.size() > 0) {
         this.shots.removeAllElements();
      }

      this.setState(20);
   }

   /**
    * Puts cueBall on the paddle centre with a fresh frame set and animation 0. The random angle is
    * replaced again when the ball is served in state 20.
    */
   public final void resetBall() {
      this.cueBall.x = player.centerX() - this.cueBall.radius;
      this.cueBall.y = player.y - (this.cueBall.radius << 1);
      this.cueBall.angle = Ball.baseAngle + GameUtil.randomRange(-12, 12);
      this.cueBall.init();
      FrameSet frames = new FrameSet();
      frames.setData(this.ballData);
      frames.setImage(this.ballImage);
      this.cueBall.frameSet = frames;
      this.cueBall.setAnim((byte)0, true);
      this.cueBall.setSize(this.cueBall.frameRect[2], this.cueBall.frameRect[3]);
      // Final placement centres the ball on scaled x 84 and lifts it by its width above the paddle
      // top.
      this.cueBall.setPosition(GameUtil.scale(84) - (this.cueBall.width >> 1), player.y - this.cueBall.width);
   }

   /**
    * Moves the field in four sub-steps, each a quarter of the frame's motion: enemies, falling
    * items, shots, then the paddle and every ball with wall, paddle, bonus bar and brick tests. A
    * bounce in one sub-step ends the loop at the start of the next, after enemies, items and shots
    * have already moved again, so paddle and balls lose the rest of that frame's travel.
    */
   private void updateField() {
      if (player == null) {
         return;
      }

      // Once a shot or paddle-hit flash (frames speed + 2 or speed + 3) finishes, the charge
      // overlay returns to its looping base frame.
      if (player.chargeFrames != null
         && (
            player.chargeFrames.getFrame() == (byte)(SpeedTable.speeds[player.level] + 2)
               || player.chargeFrames.getFrame() == (byte)(SpeedTable.speeds[player.level] + 3)
         )
         && player.chargeFrames.isDone()) {
         player.chargeFrames.setFrame(SpeedTable.speeds[player.level]);
         player.chargeFrames.setLoop(true);
      }

      if (InputState.fire()) {
         // Fire first lets go of a caught ball, only one at a time.
         if (Player2.hasHeldBall() && player.holding) {
            for (int i = 0; i < this.balls.size(); i++) {
               if ((selectedBall = (Ball)this.balls.elementAt(i)).isHeld()) {
                  selectedBall.setHeld(false);
                  selectedBall = null;
                  Player2.setHeldBall(false);
                  break;
               }
            }
         }

         if (player.magnet) {
            // pull every free ball towards the paddle
            for (int i = 0; i < this.balls.size(); i++) {
               if (!(selectedBall = (Ball)this.balls.elementAt(i)).isHeld()) {
                  Bounds ball = selectedBall;
                  int deltaX = player.centerX() - ball.centerX();
                  int deltaY = player.centerY() - ball.centerY();
                  int stepX = GameUtil.toPixel(deltaX);
                  int stepY = GameUtil.toPixel(deltaY);
                  // The angle returned by FixedMath2 is shifted left by 8 and divided by PI,
                  // putting it on the same 512-per-turn scale as sin and cos: 0 to 128 for a
                  // direction between flat and straight down.
                  int angle = FixedMath2.round(FixedMath2.divide(FixedMath2.angle(Math.abs(stepY), Math.abs(stepX)) << 8, FixedMath2.PI));
                  // Signs that differ mean the paddle lies to the left of the ball, so the angle
                  // is mirrored to 256 − angle.
                  if (stepX * stepY < 0) {
                     angle = 256 - angle;
                  }

                  ball.angle = angle;
                  selectedBall.dirty = true;
                  // hitWall makes handleCollision treat the ball like a powered one on its next
                  // tile hit; sticking balls already count as powered.
                  if (!selectedBall.sticking) {
                     selectedBall.hitWall = true;
                  }

                  selectedBall = null;
               }
            }
         }

         // Shots alternate between the two ends of the paddle, and the charge overlay flashes the
         // frame for the firing side.
         if (player.shooting && this.ballCooldown >= 6) {
            player.shotSide = player.shotSide == 0 ? (byte)1 : (byte)0;
            player.chargeFrames.setFrame((byte)(SpeedTable.speeds[player.level] + 3 - player.shotSide));
            player.chargeFrames.setLoop(false);
            FrameSet frames = new FrameSet();
            frames.setData(this.banData);
            frames.setImage(this.banImage);
            Projectile shot = new Projectile();
            shot.frameSet = frames;
            shot.setAnim((byte)20, true);
            shot.setSize(shot.frameRect[2], shot.frameRect[3]);
            // The right-end shot is inset by two margins of scale(3), the left-end shot by one;
            // both are centred on their shot width.
            int margin = GameUtil.scale(3);
            shot.setPosition(
               player.shotSide == 0
                  ? player.x + player.width - margin - GameUtil.scale(3) - (shot.width >> 1)
                  : player.x + margin - (shot.width >> 1),
               player.y
            );
            shot.speed = GameUtil.scale(5);
            this.shots.addElement(shot);
            this.ballCooldown = 1;
         }
      }

      // Quarter of the paddle speed, so four sub-steps move it by the full speed.
      int step = player.speed / 4;
      // Becomes 1 after any ball bounce or boss hit and ends the sub-step loop.
      int bounced = 0;

      // four sub-steps per frame
      for (int pass = 1; pass <= 4; pass++) {
         // Enemies wander in straight lines, turning at random every 44 pixels and bouncing off
         // the top and side walls.
         if (this.enemies != null && this.enemies.size() != 0) {
            for (int i = 0; i < this.enemies.size(); i++) {
               Enemy enemy = (Enemy)this.enemies.elementAt(i);
               int posX = GameUtil.toPixel(enemy.x);
               int posY = GameUtil.toPixel(enemy.y);
               int startX = GameUtil.toPixel(enemy.oldX);
               int startY = GameUtil.toPixel(enemy.oldY);
               // 1936 is 44 squared, so the test asks whether the enemy has moved 44 pixels or
               // more since its last turn.
               if ((startX - posX) * (startX - posX) + (startY - posY) * (startY - posY) >= 1936) {
                  enemy.angle = GameUtil.randomRange(1, 382);
                  enemy.dx = enemy.speed * cos(enemy.angle) >> 9;
                  enemy.dy = enemy.speed * sin(enemy.angle) >> 9;
                  enemy.oldX = enemy.x;
                  enemy.oldY = enemy.y;
               }

               int nextX = enemy.x + (enemy.dx >> 2);
               int nextY = enemy.y + (enemy.dy >> 2);
               // A wall hit picks a new random heading away from that wall: 64 to 192 after the
               // top, -64 to 64 (wrapped into 0 to 511) after the left, 256 ± 64 after the right.
               if (nextY < GameUtil.scale(2)) {
                  enemy.angle = GameUtil.randomRange(64, 192);
                  enemy.dx = enemy.speed * cos(enemy.angle) >> 9;
                  enemy.dy = enemy.speed * sin(enemy.angle) >> 9;
                  enemy.oldX = enemy.x;
                  enemy.oldY = enemy.y;
               } else if (nextX < 0) {
                  enemy.angle = (GameUtil.randomRange(-64, 64) + 512) % 512;
                  enemy.dx = enemy.speed * cos(enemy.angle) >> 9;
                  enemy.dy = enemy.speed * sin(enemy.angle) >> 9;
                  enemy.oldX = enemy.x;
                  enemy.oldY = enemy.y;
               } else if (nextX + enemy.width > this.fieldWidth) {
                  enemy.angle = 256 + GameUtil.randomRange(-64, 64);
                  enemy.dx = enemy.speed * cos(enemy.angle) >> 9;
                  enemy.dy = enemy.speed * sin(enemy.angle) >> 9;
                  enemy.oldX = enemy.x;
                  enemy.oldY = enemy.y;
               } else if (nextY + enemy.height > player.y + player.height) {
                  this.enemies.removeElement(enemy);
                  i--;
               } else if (nextY + enemy.height >= player.y) {
                  enemy.x = nextX;
                  enemy.y = nextY;
                  if (enemy.collidesWith(player)) {
                     this.bonusScore += 50;
                     this.placeEnemy(enemy);
                     this.enemies.removeElement(enemy);
                     i--;
                  }
               } else {
                  enemy.x = nextX;
                  enemy.y = nextY;
               }
            }
         }

         // Falling items drop a quarter of their speed per sub-step; the loop only advances i when
         // the item stays in the list.
         if (this.fallingItems != null && (this.fallingItems == null || this.fallingItems.size() > 0)) {
            int i = 0;
            while (i < this.fallingItems.size()) {
               ItemSprite item = (ItemSprite)this.fallingItems.elementAt(i);
               item.y += item.limit / 4;
               if (player.collidesWith(item)) {
                  // cost holds the cell index handleCollision passed in when spawning the item, or
                  // -1 when there is none.
                  if (item.cost != -1) {
                     this.bonusScore += this.blockScores[item.getLevel()];
                  }

                  // Apply the caught item's power, chosen by its kind.
                  switch (item.getLevel()) {
                     // Kind 0: shooting. The charge overlay is made if missing, and magnet and
                     // catch are switched off, freeing a caught ball.
                     case 0:
                        player.shooting = true;
                        if (player.chargeFrames == null) {
                           player.chargeFrames = new FrameSet();
                           player.chargeFrames.setData(this.banData);
                           player.chargeFrames.setImage(this.banImage);
                           player.chargeFrames.setFrame((byte)0);
                        }

                        player.magnet = false;
                        if (player.holding) {
                           if (Player2.hasHeldBall()) {
                              for (int j = 0; j < this.balls.size(); j++) {
                                 if ((selectedBall = (Ball)this.balls.elementAt(j)).isHeld()) {
                                    selectedBall.dirty = true;
                                    selectedBall.setHeld(false);
                                    selectedBall = null;
                                    Player2.setHeldBall(false);
                                    break;
                                 }
                              }
                           }

                           player.holding = false;
                        }
                        break;
                     // Kind 1 makes every ball sticking, unless the first ball already is. Each
                     // ball gets animation 4 and is re-placed so its new size stays inside the
                     // field's left, right and top edges.
                     case 1: {
                        Ball first;
                        if (!(first = (Ball)this.balls.elementAt(0)).sticking) {
                           first.release();

                           for (int j = 0; j < this.balls.size(); j++) {
                              Ball ball;
                              (ball = (Ball)this.balls.elementAt(j)).sticking = true;
                              int centerX = ball.centerX();
                              int centerY = ball.centerY();
                              FrameSet frames = new FrameSet();
                              frames.setData(this.ballData);
                              frames.setImage(this.ballImage);
                              ball.frameSet = frames;
                              ball.setAnim((byte)4, true);
                              ball.setSize(ball.frameRect[2], ball.frameRect[3]);
                              if (centerX - (ball.width >> 1) < 0) {
                                 if (centerY - (ball.height >> 1) < 0) {
                                    ball.setPosition(0, 0);
                                 } else {
                                    ball.setPosition(0, centerY - ball.height / 2);
                                 }
                              } else if (centerX + (ball.width >> 1) >= GameUtil.scale(168)) {
                                 if (centerY - (ball.height >> 1) < 0) {
                                    ball.setPosition(GameUtil.scale(168) - ball.width, 0);
                                 } else {
                                    ball.setPosition(GameUtil.scale(168) - ball.width, centerY - ball.height / 2);
                                 }
                              } else if (centerY - (ball.height >> 1) < 0) {
                                 ball.setPosition(centerX - ball.width / 2, 0);
                              } else {
                                 ball.setPosition(centerX - ball.width / 2, centerY - ball.height / 2);
                              }
                           }
                        }
                        break;
                     }
                     // Kind 2 grows the paddle one size level, up to 4, keeping its centre and
                     // clamping it inside the field.
                     case 2: {
                        player.level++;
                        if (player.level >= 4) {
                           player.level = 4;
                        }

                        int centerX = player.centerX();
                        int holdOffset = player.holding ? 2 : 0;
                        player.setAnim((byte)(SpeedTable.yOffsets[player.level] + holdOffset), true);
                        player.width = player.frameRect[2];
                        player.height = player.frameRect[3];
                        player.x = centerX - player.width / 2;
                        if (player.x < 0) {
                           player.x = 0;
                           break;
                        }

                        if (player.x + player.width > GameUtil.scale(168)) {
                           player.x = GameUtil.scale(168) - player.width;
                        }
                        break;
                     }
                     // Kind 3 shrinks the paddle one size level, down to 0, keeping its centre and
                     // clamping it inside the field.
                     case 3: {
                        player.level--;
                        if (player.level <= 0) {
                           player.level = 0;
                        }

                        int centerX = player.centerX();
                        int holdOffset = player.holding ? 2 : 0;
                        player.setAnim((byte)(SpeedTable.yOffsets[player.level] + holdOffset), true);
                        player.width = player.frameRect[2];
                        player.height = player.frameRect[3];
                        player.x = centerX - player.width / 2;
                        if (player.x < 0) {
                           player.x = 0;
                           break;
                        }

                        if (player.x + player.width > GameUtil.scale(168)) {
                           player.x = GameUtil.scale(168) - player.width;
                        }
                        break;
                     }
                     // Kind 4 makes every ball stuck with animation 2, unless the first ball
                     // already is.
                     case 4: {
                        Ball first;
                        if (!(first = (Ball)this.balls.elementAt(0)).stuck) {
                           first.release();

                           for (int j = 0; j < this.balls.size(); j++) {
                              Ball ball = (Ball)this.balls.elementAt(j);
                              ball.stuck = true;
                              ball.setAnim((byte)2, true);
                           }
                        }
                        break;
                     }
                     // Kind 5 slows every ball one speed level, not below 0, and resets its speed
                     // timer.
                     case 5:
                        for (int j = 0; j < this.balls.size(); j++) {
                           Ball ball = (Ball)this.balls.elementAt(j);
                           ball.speedLevel--;
                           if (ball.speedLevel <= 0) {
                              ball.speedLevel = 0;
                           }

                           ball.speed = GameUtil.scale(GameUtil.ballSpeeds[ball.speedLevel]);
                           ball.dirty = true;
                           ball.speedTimer = 0;
                        }
                        break;
                     // Kind 6 speeds every ball up one level; a level reaching length − 2 of
                     // ballSpeeds is set back to length − 3. With eight speeds a ball at level 5
                     // goes to 6 and is set back to 5.
                     case 6:
                        for (int j = 0; j < this.balls.size(); j++) {
                           Ball ball = (Ball)this.balls.elementAt(j);
                           ball.speedLevel++;
                           if (ball.speedLevel >= GameUtil.ballSpeeds.length - 2) {
                              ball.speedLevel = (byte)(GameUtil.ballSpeeds.length - 3);
                           }

                           ball.speedTimer = 0;
                           ball.speed = GameUtil.scale(GameUtil.ballSpeeds[ball.speedLevel]);
                           ball.dirty = true;
                        }
                        break;
                     // Kind 7 gives an extra life; kind 8 has no power.
                     case 7:
                        this.lives++;
                        break;
                     case 9:
                        this.bonusBar.setActive(true);
                        break;
                     // Kind 10 turns on the catch power and switches off magnet and shooting.
                     case 10:
                        player.holding = true;
                        player.magnet = false;
                        if (player.shooting) {
                           if (player.chargeFrames != null) {
                              player.chargeFrames = null;
                           }

                           player.shooting = false;
                        }
                        break;
                     // Kind 11 adds two copies of a random ball at its position, speed and power,
                     // aimed up at 384 + (-30 to 5) and 384 + (5 to 30).
                     case 11:
                        if (this.balls.size() > 0) {
                           int pick = GameUtil.random(this.balls.size());
                           Ball source;
                           int sourceX = (source = (Ball)this.balls.elementAt(pick)).x;
                           int sourceY = source.y;
                           int anim;
                           if (source.sticking) {
                              anim = 4;
                           } else if (source.stuck) {
                              anim = 2;
                           } else {
                              anim = 0;
                           }

                           for (int j = 0; j < 2; j++) {
                              Ball copy;
                              (copy = new Ball()).init();
                              copy.stuck = source.stuck;
                              copy.sticking = source.sticking;
                              FrameSet frames = new FrameSet();
                              frames.setData(this.ballData);
                              frames.setImage(this.ballImage);
                              copy.frameSet = frames;
                              copy.setAnim((byte)anim, true);
                              copy.setSize(copy.frameRect[2], copy.frameRect[3]);
                              copy.setPosition(sourceX, sourceY);
                              copy.speed = source.speed;
                              copy.angle = 384 + (j == 0 ? GameUtil.randomRange(-30, 5) : GameUtil.randomRange(5, 30));
                              copy.dirty = true;
                              this.balls.addElement(copy);
                           }
                        }
                        break;
                     // Kind 13 turns on the magnet, freeing a caught ball and switching off catch
                     // and shooting.
                     case 13:
                        player.magnet = true;
                        if (player.holding) {
                           if (Player2.hasHeldBall()) {
                              for (int j = 0; j < this.balls.size(); j++) {
                                 if ((selectedBall = (Ball)this.balls.elementAt(j)).isHeld()) {
                                    selectedBall.dirty = true;
                                    selectedBall.setHeld(false);
                                    selectedBall = null;
                                    Player2.setHeldBall(false);
                                    break;
                                 }

                                 selectedBall = null;
                              }
                           }

                           player.holding = false;
                        }

                        if (player.shooting) {
                           if (player.chargeFrames != null) {
                              player.chargeFrames = null;
                           }

                           player.shooting = false;
                        }
                        break;
                     default:
                        break;
                  }

                  // Marks the source cell as caught, which goals 1, 4 and 5 read.
                  if (item.cost != -1) {
                     this.cellItem[item.cost] = -1;
                  }

                  item.x = item.centerX();
                  item.y = item.centerY();
                  // Kinds below 14 play frame row 0 as the pickup flash; kinds 14 and up play row
                  // 1 + kind − 14 and add two effects that share the item's frame set.
                  if (item.getLevel() < 14) {
                     item.setAnim((byte)0, false);
                  } else {
                     item.setAnim((byte)(1 + item.getLevel() - 14), false);
                     this.effects.addElement(new Effect(item.frameSet, GameUtil.toPixel(player.centerX()), GameUtil.toPixel(player.y) - 2, (short)0));
                  }

                  this.effects.addElement(new Effect(item.frameSet, GameUtil.toPixel(player.centerX()), GameUtil.toPixel(player.y) - 2, (short)0));
                  this.fallingItems.removeElement(item);
               } else if (item.y >= player.y) {
                  if (item.cost != -1) {
                     this.cellItem[item.cost] = -2;
                  }

                  this.fallingItems.removeElement(item);
               } else {
                  i++;
               }
            }
         }

         // Shots rise a quarter of their speed per sub-step and vanish above the top edge, which a
         // race level moves down to its current distance.
         if (this.shots != null && this.shots.size() > 0) {
            int top = 0;
            if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
               top = ((RaceLevel)this.specialLevel).getDistance();
            }

            for (int i = 0; i < this.shots.size(); i++) {
               Projectile shot = (Projectile)this.shots.elementAt(i);
               shot.y -= shot.speed / 4;
               if (shot.y < top) {
                  this.shots.removeElement(shot);
                  i--;
               }
            }
         }

         // Stop once something bounced in the previous sub-step.
         if (bounced != 0) {
            break;
         }

         // Paddle moves only on held keys whose direction matches canvas.dirX, clamped to the
         // field; a race level steers instead.
         if ((InputState.held & 4112) != 0 && GameUtil.canvas.dirX == -1) {
            if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
               ((RaceLevel)this.specialLevel).steer(-1, step);
            } else {
               player.x -= step;
               if (player.x <= 0) {
                  player.x = 0;
               }
            }
         } else if ((InputState.held & 8256) != 0 && GameUtil.canvas.dirX == 1) {
            if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
               ((RaceLevel)this.specialLevel).steer(1, step);
            } else {
               player.x += step;
               if (player.x >= this.fieldWidth - player.width) {
                  player.x = this.fieldWidth - player.width;
               }
            }
         }

         boolean bossHit = false;
         if (this.bossLevel) {
            // A true return from the boss level counts as a bounce and skips the ball step for
            // this sub-step.
            bossHit = this.specialLevel.handleKey(4);
         }

         if (bossHit) {
            bounced = 1;
         } else if (this.balls.size() != 0 && this.balls != null && this.balls.size() > 0) {
            for (int i = 0; i < this.balls.size(); i++) {
               this.cueBall = null;
               this.cueBall = (Ball)this.balls.elementAt(i);
               // An odd frame is the flash set after a brick hit; once it finishes the ball goes
               // back to the even looping frame.
               if (!this.bossLevel && this.cueBall.frameSet.getFrame() % 2 == 1 && this.cueBall.frameSet.isDone()) {
                  this.cueBall.frameSet.setFrame((byte)(this.cueBall.frameSet.getFrame() - 1));
                  this.cueBall.frameSet.setLoop(true);
               }

               // A caught ball just follows the paddle at its saved offset.
               if (this.cueBall.isHeld()) {
                  this.cueBall.x = player.centerX() + this.ballOffsetX;
               } else {
                  int oldX = this.cueBall.x;
                  int oldY = this.cueBall.y;
                  // dx and dy are recomputed only after the angle or speed changed. With speed
                  // 1024 and angle 384, sin gives -511 and cos 0, so dy = 1024 × -511 >> 9 = -1022
                  // and dx = 0.
                  if (this.cueBall.dirty) {
                     this.cueBall.dx = this.cueBall.speed * cos(this.cueBall.angle) >> 9;
                     this.cueBall.dy = this.cueBall.speed * sin(this.cueBall.angle) >> 9;
                     this.cueBall.dirty = false;
                  }

                  int moveX = this.cueBall.dx >> 2;
                  int moveY = this.cueBall.dy >> 2;
                  this.cueBall.x += moveX;
                  this.cueBall.y += moveY;
                  Ball previous;
                  (previous = new Ball(oldX, oldY)).angle = this.cueBall.angle;
                  boolean hitEnemy = false;
                  // An enemy hit bounces the ball, scores 50, bursts the enemy and stops at the
                  // first enemy found.
                  if (this.enemies != null && this.enemies.size() >= 1) {
                     for (int j = 0; j < this.enemies.size(); j++) {
                        Enemy enemy = (Enemy)this.enemies.elementAt(j);
                        if (this.cueBall.collidesWith(enemy)) {
                           this.cueBall.bounceOff(previous, enemy);
                           this.cueBall.dirty = true;
                           this.bonusScore += 50;
                           hitEnemy = true;
                           bounced = 1;
                           this.placeEnemy(enemy);
                           this.enemies.removeElement(enemy);
                           break;
                        }
                     }
                  }

                  previous.release();
                  if (!hitEnemy) {
                     // The top edge is 0 unless a race level sets it from its distance.
                     int top = 0;
                     if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
                        top = ((RaceLevel)this.specialLevel).getDistance();
                     }

                     // Top wall: 512 − angle flips the vertical part, and the ball returns to its
                     // old position. A ball going straight up (384) is sent to 126 instead of
                     // straight down.
                     if (oldY >= top && this.cueBall.y < top) {
                        if (this.cueBall.angle == 384) {
                           this.cueBall.angle = 126;
                        } else {
                           this.cueBall.angle = 512 - this.cueBall.angle;
                        }

                        this.cueBall.x = oldX;
                        this.cueBall.y = oldY;
                        this.cueBall.dirty = true;
                        bounced = 1;
                     } else if (this.cueBall.x <= 0) {
                        if (this.cueBall.angle == 256) {
                           this.cueBall.angle = 2;
                        } else {
                           this.cueBall.angle = 256 - this.cueBall.angle & 0x1ff;
                        }

                        this.cueBall.x = oldX;
                        this.cueBall.y = oldY;
                        this.cueBall.dirty = true;
                        bounced = 1;
                     } else if (this.cueBall.x + (this.cueBall.radius << 1) >= this.fieldWidth) {
                        if (this.cueBall.angle != 0 && this.cueBall.angle != 512) {
                           this.cueBall.angle = 256 - this.cueBall.angle & 0x1ff;
                        } else {
                           this.cueBall.angle = 254;
                        }

                        this.cueBall.x = oldX;
                        this.cueBall.y = oldY;
                        this.cueBall.dirty = true;
                        bounced = 1;
                     } else if (this.cueBall.y + 2 * this.cueBall.radius >= player.y
                        && this.cueBall.y + 2 * this.cueBall.radius <= player.y + player.height
                        && this.cueBall.collidesWith(player)) {
                        // bounce angle depends on where the paddle was hit
                        this.cueBall.angle = 288
                           + 192 * (this.cueBall.centerX() + this.cueBall.radius - player.x) / (2 * this.cueBall.radius + player.width);
                        // Plays the paddle's hit variant (row + 1) and flashes the charge overlay.
                        int holdOffset = player.holding ? 2 : 0;
                        player.setAnim((byte)(SpeedTable.yOffsets[player.level] + 1 + holdOffset), false);
                        if (player.chargeFrames != null) {
                           player.chargeFrames.setFrame((byte)(SpeedTable.speeds[player.level] + 1));
                           player.chargeFrames.setLoop(false);
                        }

                        this.cueBall.dirty = true;
                        bounced = 1;
                        this.cueBall.hitWall = false;
                        // With catch on and no ball yet held, this ball is held, kept inside the
                        // paddle's ends and on its top, and its offset from the paddle centre is
                        // saved.
                        if (player.holding && !Player2.hasHeldBall()) {
                           this.cueBall.setHeld(true);
                           Player2.setHeldBall(true);
                           if (this.cueBall.x < player.x) {
                              this.cueBall.x = player.x;
                           }

                           if (this.cueBall.x + 2 * this.cueBall.radius > player.x + player.width) {
                              this.cueBall.x = player.x + player.width - 2 * this.cueBall.radius;
                           }

                           if (this.cueBall.y + 2 * this.cueBall.radius >= player.y) {
                              this.cueBall.y = player.y - (this.cueBall.radius << 1);
                           }

                           this.ballOffsetX = this.cueBall.x - player.centerX();
                        } else {
                           // Otherwise the ball keeps its old x and is lifted onto the paddle top
                           // if it sank into it.
                           this.cueBall.x = oldX;
                           if (this.cueBall.y + 2 * this.cueBall.radius >= player.y) {
                              this.cueBall.y = player.y - (this.cueBall.radius << 1);
                           } else {
                              this.cueBall.y = oldY;
                           }
                        }
                     } else if (this.cueBall.y >= player.height + player.y) {
                        this.balls.removeElement(this.cueBall);
                        i--;
                     } else {
                        int ballY = this.cueBall.y;
                        // The bonus bar bounces one ball with 511 − angle, then switches off.
                        if (this.bonusBar != null && this.bonusBar.collidesWith(this.cueBall)) {
                           this.bonusBar.setActive(false);
                           this.cueBall.angle = 511 - this.cueBall.angle & 0x1ff;
                           this.cueBall.dirty = true;
                           bounced = 1;
                           this.cueBall.hitWall = false;
                        } else {
                           // Shot-versus-brick and shot-versus-enemy checks run from here, so they
                           // happen only while some ball reaches this branch.
                           this.collideBricks();
                           Ball probe;
                           (probe = new Ball(oldX, oldY)).angle = this.cueBall.angle;
                           this.cueBall.lastAngle = this.cueBall.angle;
                           if (!this.bossLevel) {
                              int hit;
                              // Bricks are tested only while the ball is within the rows' height,
                              // rows × cellH shifted left by 8 to match the ball's y; the low byte
                              // of the result is the cell index.
                              if (ballY <= rows * cellH << 8 && (hit = this.grid.hitTest(this.cueBall, probe)) >= 0) {
                                 this.handleCollision(this.cueBall, this.grid.cellAt(hit & 0xff));
                                 bounced = 1;
                                 // A plain ball goes back to its old position to bounce; a
                                 // sticking one takes the angle hitTest left in probe. Stuck or
                                 // wall-hit balls keep their position.
                                 if (!this.cueBall.stuck && !this.cueBall.hitWall) {
                                    if (this.cueBall.sticking) {
                                       this.cueBall.angle = probe.angle;
                                    } else {
                                       this.cueBall.dirty = true;
                                       this.cueBall.x = oldX;
                                       this.cueBall.y = oldY;
                                    }
                                 } else {
                                    this.cueBall.dirty = true;
                                 }

                                 this.cueBall.onBrickHit();
                                 this.cueBall.hitWall = false;
                                 this.cueBall.dirty = true;
                                 if (this.cueBall.frameSet != null) {
                                    // Switch to the odd flash frame of the ball's current pair,
                                    // playing once.
                                    this.cueBall.frameSet.setFrame((byte)((this.cueBall.frameSet.getFrame() >> 1 << 1) + 1));
                                    this.cueBall.frameSet.setLoop(false);
                                 }

                                 probe.release();
                                 // Skips the release further down; probe has already been released
                                 // just above.
                                 continue;
                              }
                           } else if (ballY <= GameUtil.scale(this.specialLevel.timer) && this.specialLevel.collide(this.cueBall, probe)) {
                              bounced = 1;
                           }

                           probe.release();
                        }
                     }
                  }
               }
            }
         }
      }

      // Shot cooldown rises once per frame, not per sub-step.
      if (player != null && player.shooting) {
         this.ballCooldown++;
      }
   }

   /**
    * Opens the pause menu from play states only: state 20 and up, not already in a menu (31 to
    * 34), and not during the fail screens 25 and 28.
    */
   public final void openPauseMenu() {
      if (this.state >= 20
         && this.state != 34
         && this.state != 31
         && this.state != 33
         && this.state != 32
         && this.state != 25
         && this.state != 28) {
         this.prevState = this.state;
         this.setState(31);
      }
   }

   /**
    * Per-tick logic: the item shop takes the tick when open, finished effects are pruned, then the
    * current state handles its keys.
    */
   public final void update() {
      if (ItemShop.update()) {
         return;
      }

      if (this.effects != null && this.effects.size() > 0) {
         for (int i = 0; i < this.effects.size(); i++) {
            Effect effect;
            // i is stepped back after a removal so the next effect is not skipped.
            if ((effect = (Effect)this.effects.elementAt(i)).frames.isDone()) {
               this.effects.removeElement(effect);
               i--;
            }
         }
      }

      switch (this.state) {
         case 1:
            if (InputState.confirm()) {
               SoundManager.getInstance().stop();
               // Past level 5, unless shop item 0 is bought or active, confirm resets the saved
               // record and leaves to the menu instead of starting the level.
               if (this.level > 5 && !ItemShop.menu.isBought(0) && !ItemShop.menu.isActive(0)) {
                  GameUtil.canvas.resetRecord();
                  GameUtil.canvas.saveRecords();
                  this.exitLevel(true);
                  return;
               }

               SoundManager.getInstance().resume();
               GameUtil.story.clearImages();
               this.lives = 3;
               // The role's last level is a boss level: roles 0, 1 and 2 each get their own class.
               if (this.level == GameUtil.levelCounts[GameUtil.story.getRole()]) {
                  switch (GameUtil.story.getRole()) {
                     case 0:
                        GameUtil.engine.specialLevel = new TigerBossLevel(GameUtil.engine);
                        break;
                     case 1:
                        GameUtil.engine.specialLevel = new BossStage2(GameUtil.engine);
                        break;
                     case 2:
                        GameUtil.engine.specialLevel = new BossStage(GameUtil.engine);
                        break;
                     default:
                        break;
                  }

                  GameUtil.engine.bossLevel = true;
               } else {
                  GameUtil.engine.bossLevel = false;
               }

               // Canvas state 11 with a 40 ms frame time; loading then runs through loadStep.
               GameUtil.canvas.setState((byte)11);
               GameUtil.canvas.setMinFrameTime(40L);
               MainCanvas.sequence = 0;
               GameUtil.canvas.percent = 0;
               SoundManager.getInstance().stop();
               return;
            }
            break;
         // Intro text; confirm shows the level's own text in state 1.
         case 3:
            if (InputState.confirm()) {
               this.setState(1);
               return;
            }
            break;
         case 5:
            if (InputState.confirm()) {
               // When canUseRole(level) holds, the stage screen of state 6 comes next; otherwise
               // the next level's text shows at once.
               if (GameUtil.story.canUseRole(this.level)) {
                  GameUtil.story.viewStageOf(this.level);
                  SoundManager.getInstance().play(6, false);
                  this.setState(6);
                  return;
               }

               this.level++;
               this.loadText();
               GameUtil.story.viewCG(this.level);
               this.setState(1);
               return;
            }
            break;
         case 6:
            if (InputState.confirm()) {
               // More levels left: load the next level's text and return to state 1. After the
               // last one the ending line of state 7 shows.
               if (this.level < GameUtil.levelCounts[GameUtil.story.getRole()]) {
                  this.level++;
                  this.loadText();
                  GameUtil.story.viewCG(this.level);
                  this.setState(1);
                  if (SoundManager.getInstance().getCurrentMusic() >= 0 && SoundManager.getInstance().getCurrentMusic() != 4) {
                     SoundManager.getInstance().play(4, true);
                     return;
                  }
                  break;
               }

               GameUtil.story.viewCG(this.level);
               this.setState(7);
               SoundManager.getInstance().play(4, true);
               return;
            }
            break;
         case 7:
            if (InputState.confirm()) {
               this.setState(14);
               return;
            }
            break;
         // Retry text of state 8; confirm leaves the level without the menu flag.
         case 8:
            if (InputState.confirm()) {
               this.exitLevel(false);
               return;
            }
            break;
         // Final screen: confirm resets the level number and leaves.
         case 14:
            if (InputState.confirm()) {
               this.level = 0;
               this.exitLevel(false);
            }
            break;
         // Serve state: the paddle moves at full speed each tick, without sub-steps, with the ball
         // kept on its centre until confirm serves it.
         case 20:
            if ((InputState.pressedKeys & 0x10000) != 0) {
               this.openPauseMenu();
               SoundManager.getInstance().stop();
               return;
            }

            this.levelClear = false;
            // Intro counter runs from 1 to 12, then the prompt appears.
            if (this.introTick >= 1) {
               this.introTick++;
            }

            if (this.introTick >= 12) {
               this.screenAnimator.setAnimation(2);
               this.introTick = 0;
               this.setSlot((byte)20, 1, 200);
            }

            // Serve: random angle around Ball.baseAngle ± 20 and speed ballSpeeds[1], with dx and
            // dy set at once.
            if (this.introTick == 0 && InputState.confirm()) {
               this.setState(21);
               this.cueBall.angle = Ball.baseAngle + GameUtil.randomRange(-20, 20);
               this.cueBall.speed = GameUtil.scale(GameUtil.ballSpeeds[1]);
               this.cueBall.dx = this.cueBall.speed * cos(this.cueBall.angle) >> 9;
               this.cueBall.dy = this.cueBall.speed * sin(this.cueBall.angle) >> 9;
               player.speed = GameUtil.scale(2);
            }

            if (InputState.pressedKeys != 0) {
               if (InputState.isRight()) {
                  player.speed = player.speed + GameUtil.scale(2);
                  player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
                  if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
                     ((RaceLevel)this.specialLevel).steer(1, player.speed);
                  } else {
                     player.x += player.speed;
                     player.x = player.x + player.width >= this.fieldWidth ? this.fieldWidth - player.width : player.x;
                  }

                  this.cueBall.x = player.centerX() - this.cueBall.radius;
               } else if (InputState.isLeft()) {
                  player.speed = player.speed + GameUtil.scale(2);
                  player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
                  if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
                     ((RaceLevel)this.specialLevel).steer(-1, player.speed);
                  } else {
                     player.x -= player.speed;
                     player.x = player.x < 0 ? 0 : player.x;
                  }

                  this.cueBall.x = player.centerX() - this.cueBall.radius;
               }
            } else if ((0x2040 & InputState.held) != 0 && GameUtil.canvas.dirX == 1) {
               player.speed = player.speed + GameUtil.scale(2);
               player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
               if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
                  ((RaceLevel)this.specialLevel).steer(1, player.speed);
               } else {
                  player.x += player.speed;
                  player.x = player.x + player.width >= this.fieldWidth ? this.fieldWidth - player.width : player.x;
               }

               this.cueBall.x = player.centerX() - this.cueBall.radius;
            } else if ((0x1010 & InputState.held) != 0 && GameUtil.canvas.dirX == -1) {
               player.speed = player.speed + GameUtil.scale(2);
               player.speed = player.speed >= GameUtil.scale(7) ? GameUtil.scale(7) : player.speed;
               if (this.bossLevel && this.specialLevel != null && this.specialLevel instanceof RaceLevel) {
                  ((RaceLevel)this.specialLevel).steer(-1, player.speed);
               } else {
                  player.x -= player.speed;
                  player.x = player.x < 0 ? 0 : player.x;
               }

               this.cueBall.x = player.centerX() - this.cueBall.radius;
            } else {
               player.speed = GameUtil.scale(2);
               this.cueBall.x = player.centerX() - this.cueBall.radius;
               if (player.frameSet.isDone()) {
                  player.setAnim((byte)29, true);
               }
            }

            // The ball list is reset to just the serve ball on every tick of this state.
            if (this.balls.size() > 0) {
               this.balls.removeAllElements();
            }

            this.balls.addElement(this.cueBall);
            if (this.bossLevel) {
               this.specialLevel.exit();
            }

            return;
         // Play state. The shortcut key opens the item shop when item 0 is bought; the pause key
         // opens the pause menu.
         case 21:
            if (InputState.shortcut()) {
               if (player != null && ItemShop.menu.isBought(0)) {
                  ItemShop.show(false);
                  return;
               }
               break;
            }

            if ((InputState.pressedKeys & 0x10000) != 0) {
               SoundManager.getInstance().stop();
               this.openPauseMenu();
               return;
            }

            // Boss levels run their own per-tick steps while frame is -1; otherwise frame counts
            // to 36 between rounds before start() is called.
            if (this.bossLevel) {
               this.playTicks++;
               if (this.frame == -1) {
                  this.updateTimer();
                  processInput();
                  this.specialLevel.advance();
                  this.updateField();
                  this.specialLevel.checkCollisions();
                  break;
               }

               if (this.specialLevel instanceof RaceLevel) {
                  ((RaceLevel)this.specialLevel).nextRace();
               }

               this.frame++;
               if (this.frame >= 36) {
                  this.specialLevel.start();
                  this.frame = -1;
               }
               return;
            }

            // Normal play: one updateRound per tick while frame is -1.
            if (this.frame == -1) {
               this.updateRound();
               this.playTicks++;
               return;
            }

            // Lost-ball countdown started by updateRound; the fail animation starts once the
            // broken-paddle effect ends.
            this.frame++;
            if (this.effects.size() == 0 && this.screenAnimator.getAnimation() != 3) {
               this.screenAnimator.setAnimation(3);
            }

            // After 36 ticks a life is taken: none left means state 23, otherwise a new paddle and
            // serve ball.
            if (this.frame >= 36) {
               this.lives--;
               if (this.lives <= 0) {
                  this.setState(23);
               } else {
                  this.resetPaddle();
                  this.resetBall();
                  this.screenAnimator.setAnimation(1);
               }

               this.frame = -1;
               return;
            }
            break;
         case 23:
            // The broken-paddle effect starts on the second tick, unless the paddle already broke
            // with the last ball. The lose banner follows once every effect has finished.
            if (!this.bossLevel) {
               this.stateTick++;
               if (this.stateTick == 2 && player != null) {
                  this.effects
                     .addElement(
                        GameUtil.createEffect(
                           this.padBrokeData,
                           this.padBrokeImage,
                           false,
                           (byte)0,
                           GameUtil.toPixel(player.centerX()),
                           GameUtil.toPixel(player.centerY()),
                           (short)0
                        )
                     );
                  player = null;
               }
            }

            // Waits for effects to finish, then shows the lose banner.
            if (this.effects.size() == 0) {
               this.stateTick = 0;
               SoundManager.getInstance().stop();
               this.setState(30);
               this.pauseFlag = 0;
            }
            return;
         case 24:
            this.updateScoring();
            return;
         case 25:
            // Any of the keys in either mask moves on to state 28.
            if ((InputState.pressedKeys & 0x8000) == 0 && (InputState.pressedKeys & 0x4020) == 0) {
               break;
            }

            this.setState(28);
            return;
         // Level intro; confirm starts serving with animation 4.
         case 26:
            if (InputState.confirm()) {
               this.setState(20);
               this.screenAnimator.setAnimation(4);
               return;
            }
            break;
         // Scoring table; confirm frees the level and shows the next text in state 5.
         case 27:
            if (InputState.confirm()) {
               this.releaseResources();
               this.setState(5);
               SoundManager.getInstance().play(4, true);
               GameUtil.story.viewCG(this.level);
               return;
            }
            break;
         // Up or down toggles pauseFlag. Confirm on row 0 frees the level and replays it from its
         // text in state 1, with lives reset outside boss levels; row 1 calls retryLevel.
         case 28:
            if (!InputState.isUp() && !InputState.isDown()) {
               if (InputState.confirm()) {
                  if (this.pauseFlag == 0) {
                     if (!this.bossLevel) {
                        this.lives = 3;
                     }

                     this.releaseResources();
                     this.setState(1);
                     GameUtil.story.viewCG(this.level);
                  } else {
                     this.retryLevel();
                  }

                  SoundManager.getInstance().play(4, true);
                  return;
               }
               break;
            }

            this.pauseFlag = this.pauseFlag == 1 ? 0 : 1;
            return;
         // Clear banner shake. The phase steps (t × 45 << 8) / 2000 units a tick, about 5.76; at t
         // = 1, shakeX = 8 × sin(69) >> 9 = 8 × 383 >> 9 = 5 and shakeY = -|7 × sin(5)| >> 9 =
         // -217 >> 9 = -1. After 25 ticks the scoring table follows.
         case 29:
            this.stateTick++;
            this.shakeX = 8 * sin((this.stateTick * 45 << 8) / 2000 + 64) >> 9;
            this.shakeY = -Math.abs(7 * sin((this.stateTick * 45 << 8) / 2000)) >> 9;
            if (this.stateTick >= 25) {
               this.setState(27);
               this.stateTick = 0;
               this.shakeX = 0;
               this.shakeY = 0;
               return;
            }
            break;
         // Lose banner shakes only vertically, up to 5 pixels, for 25 ticks, then state 28.
         case 30:
            this.stateTick++;
            this.shakeX = 0;
            this.shakeY = 5 * sin((this.stateTick * 45 << 8) / 2000) >> 9;
            if (this.stateTick >= 25) {
               this.setState(28);
               this.stateTick = 0;
               this.shakeX = 0;
               this.shakeY = 0;
               return;
            }
            break;
         case 31:
            // Keys count only once paint has seen the menu animation finish.
            if (this.menuReady) {
               // Four rows (0 to 3), or five when item 0 is bought, the fifth opening the shop.
               if (InputState.isDown()) {
                  if (ItemShop.menu.isBought(0)) {
                     this.menuIndex++;
                     this.menuIndex = this.menuIndex >= 4 ? 4 : this.menuIndex;
                     return;
                  }

                  this.menuIndex++;
                  this.menuIndex = this.menuIndex >= 3 ? 3 : this.menuIndex;
                  return;
               }

               if (InputState.isUp()) {
                  this.menuIndex--;
                  this.menuIndex = this.menuIndex <= 0 ? 0 : this.menuIndex;
                  return;
               }

               if (InputState.confirm()) {
                  if (this.menuIndex == 0) {
                     this.returnToMenu();
                     return;
                  }

                  if (this.menuIndex == 1) {
                     this.setState(34);
                     this.scrollUp = false;
                     this.scrollDown = true;
                     this.scrollMax = 0;
                     this.scrollPos = 0;
                     return;
                  }

                  if (this.menuIndex == 4) {
                     ItemShop.show(true);
                     return;
                  }

                  // Row 2 opens settings (32), row 3 the quit check (33); row 1 opens help and
                  // scrolling starts at the top.
                  this.setState(this.menuIndex == 2 ? 32 : 33);
                  return;
               }

               if (InputState.back()) {
                  this.returnToMenu();
                  return;
               }
            }
            break;
         // Settings: rows for music, volume and, once two or more skins are unlocked, the skin.
         case 32: {
            int count = 2;
            if (GameUtil.story.unlockedItems.size() >= 2) {
               count++;
            }

            if (InputState.isDown()) {
               this.menuIndex++;
               this.menuIndex = this.menuIndex >= count - 1 ? count - 1 : this.menuIndex;
            } else if (InputState.isUp()) {
               this.menuIndex--;
               this.menuIndex = this.menuIndex <= 0 ? 0 : this.menuIndex;
            } else if (InputState.back()) {
               this.setState(31);
               // Set after setState, which has just reset the cursor to 0.
               this.menuIndex = 2;
            }

            if (InputState.isLeft()) {
               if (this.menuIndex == 0) {
                  // Music toggles between 0 and 1; switching it off also stops the current track.
                  GameUtil.settings[0] = (byte)((GameUtil.settings[0] + 1) % 2);
                  SoundManager.getInstance().setMusicEnabled(GameUtil.settings[0] != 0);
                  if (GameUtil.settings[0] == 0) {
                     SoundManager.getInstance().stop();
                  }
               } else if (this.menuIndex == 1) {
                  // Volume cycles through 0, 1 and 2 as 33, 66 and 100 percent; left adds 2 mod 3,
                  // which steps back one.
                  GameUtil.settings[1] = (byte)((GameUtil.settings[1] + 2) % 3);
                  SoundManager.setVolume(100 * (GameUtil.settings[1] + 1) / 3);
               } else if (this.menuIndex == 2 && GameUtil.story.unlockedItems.size() > 1) {
                  int size = GameUtil.story.unlockedItems.size();
                  // Skin index steps back with wraparound: index 0 of three skins becomes (0 + 3 −
                  // 1) % 3 = 2.
                  GameUtil.story.listIndex = (byte)((GameUtil.story.listIndex + size - 1) % size);
               }
            }

            if (InputState.isRight()) {
               if (this.menuIndex == 0) {
                  GameUtil.settings[0] = (byte)((GameUtil.settings[0] + 1) % 2);
                  SoundManager.getInstance().setMusicEnabled(GameUtil.settings[0] != 0);
                  if (GameUtil.settings[0] == 0) {
                     SoundManager.getInstance().stop();
                     break;
                  }
               } else {
                  if (this.menuIndex == 1) {
                     GameUtil.settings[1] = (byte)((GameUtil.settings[1] + 1) % 3);
                     SoundManager.setVolume(100 * (GameUtil.settings[1] + 1) / 3);
                     break;
                  }

                  if (this.menuIndex == 2 && GameUtil.story.unlockedItems.size() > 1) {
                     int size = GameUtil.story.unlockedItems.size();
                     GameUtil.story.listIndex = (byte)((GameUtil.story.listIndex + 1) % size);
                  }
               }
               return;
            }
            break;
         }
         // Quit check with two rows: row 0 leaves the level with the menu flag, row 1 or the pause
         // key goes back to pause menu row 3.
         case 33:
            if (InputState.isDown()) {
               this.menuIndex++;
               this.menuIndex = this.menuIndex >= 1 ? 1 : this.menuIndex;
               return;
            }

            if (InputState.isUp()) {
               this.menuIndex--;
               this.menuIndex = this.menuIndex <= 0 ? 0 : this.menuIndex;
               return;
            }

            if (InputState.confirm()) {
               if (this.menuIndex == 0) {
                  this.exitLevel(true);
                  return;
               }

               this.setState(31);
               this.menuIndex = 3;
               return;
            }

            if ((InputState.pressedKeys & 0x10000) != 0) {
               this.setState(31);
               this.menuIndex = 3;
               return;
            }
            break;
         // Help text: the pause key closes it and frees the item sheet.
         case 34:
            if ((InputState.pressedKeys & 0x10000) != 0) {
               this.itemListImage = null;
               this.setState(31);
               this.menuIndex = 1;
               break;
            }

            // Held keys scroll 15 pixels at a time, down only while scrollDown is set and back up
            // only while scrollUp is set.
            if (this.scrollDown && (InputState.held & 0x900) != 0) {
               this.scrollPos -= 15;
            } else if (this.scrollUp && (InputState.held & 0x404) != 0) {
               this.scrollPos += 15;
            }

            if (this.scrollPos < 0) {
               this.scrollUp = true;
            } else {
               this.scrollUp = false;
            }

            // scrollMax comes from paint; text whose bottom is below 186, the clip's lower edge,
            // can still scroll down.
            if (this.scrollMax > 186) {
               this.scrollDown = true;
               break;
            }

            this.scrollDown = false;
            return;
         default:
            break;
      }
   }

   /**
    * Draws the field into the back buffer for states 20 and up, then the HUD, the overlay for the
    * current state, and the soft keys last so they sit on top.
    */
   public final void paint(Graphics g, int x, int y) {
      if (ItemShop.paint(g)) {
         return;
      }

      if (this.state >= 20) {
         g.drawImage(this.images[4], 0, 0, 0);
         // Anchor 20 is TOP | LEFT; the field background fills the buffer first and clears the
         // previous frame.
         this.backGraphics.drawImage(this.images[0], 0, 0, 20);
         Graphics field = this.backGraphics;
         if (!this.bossLevel) {
            this.drawBlocks(field, 0, 0);
            drawPlayer(field, 0, 0);
            this.drawBalls(field, 0, 0);
            this.drawDrops(field, 0, 0);
            // The bonus bar is drawn as a white bar only while its state is 1.
            if (this.bonusBar != null && this.bonusBar.state == 1) {
               field.setColor(16777215);
               field.fillRect(
                  GameUtil.toPixel(this.bonusBar.x),
                  GameUtil.toPixel(this.bonusBar.y),
                  GameUtil.toPixel(this.bonusBar.width),
                  GameUtil.toPixel(this.bonusBar.height)
               );
            }

            this.drawEnemies(field, 0, 0);
            this.drawProjectiles(field, 0, 0);
            this.drawEffects(field, 0, 0);
         } else {
            if (this.specialLevel != null) {
               this.specialLevel.render(field, 0, 0);
            }

            if (!(this.specialLevel instanceof RaceLevel)) {
               drawPlayer(field, 0, 0);
            }

            if (!(this.specialLevel instanceof RaceLevel)) {
               this.drawEffects(field, 0, 0);
            }
         }

         // Field buffer copied to the screen at (4, 32), so field pixel (0, 0) lands there.
         g.drawImage(this.backBuffer, 4, 32, 20);
      }

      this.drawHud(g);
      switch (this.state) {
         case 1:
            GameUtil.story.drawStage(g);
            drawBanner(g);
            g.setFont(StoryScreen.font);
            g.setColor(16777215);
            StoryScreen.drawWrappedLinesSized(g, this.textLines[0], 88, 151, 3, STAGE_BASE_INDEX, null, 7);
            break;
         case 3:
            GameUtil.story.drawStage(g);
            drawBanner(g);
            g.setFont(StoryScreen.font);
            g.setColor(16777215);
            StoryScreen.drawWrappedLinesSized(g, this.introLines[GameUtil.story.getRole()], 88, 151, 3, STAGE_BASE_INDEX, null, 7);
            break;
         case 5:
            GameUtil.story.drawStage(g);
            drawBanner(g);
            g.setFont(StoryScreen.font);
            g.setColor(16777215);
            StoryScreen.drawWrappedLinesSized(g, this.textLines[2], 88, 151, 3, STAGE_BASE_INDEX, null, 7);
            break;
         case 6:
            GameUtil.story.drawStage(g);
            break;
         case 7:
            GameUtil.story.drawStage(g);
            drawBanner(g);
            g.setFont(StoryScreen.font);
            g.setColor(16777215);
            StoryScreen.drawWrappedLinesSized(g, this.endLines[GameUtil.story.getRole()], 88, 151, 3, STAGE_BASE_INDEX, null, 7);
            break;
         case 8:
            GameUtil.story.drawStage(g);
            drawBanner(g);
            g.setFont(StoryScreen.font);
            g.setColor(16777215);
            StoryScreen.drawWrappedLinesSized(g, this.textLines[3], 88, 151, 3, STAGE_BASE_INDEX, null, 7);
            break;
         // State 14 paints the whole 176×208 screen black with two centred white lines and a
         // confirm label at the bottom-left.
         case 14:
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            g.drawString("\u606d\u559c\u60a8\u901a\u5173\uff01", 88, 104, 17);
            g.drawString("\u6240\u6709\u4eba\u7269\u5df2\u89e3\u9501\uff01", 88, 129, 17);
            g.drawString("\u786e\u5b9a", 0, 208, 36);
            break;
         case 20:
            // Once animation 4 ends it is swapped for animation 1, hidden; when that one is
            // finished the serve prompt text shows.
            if (this.screenAnimator.getAnimation() == 4 && this.screenAnimator.isFinished()) {
               this.screenAnimator.setAnimation(1);
               this.screenAnimator.setVisible(false);
               break;
            }

            if (this.screenAnimator.getAnimation() == 1 && this.screenAnimator.isFinished()) {
               g.setFont(StoryScreen.font);
               g.setColor(0);
               g.drawString(MainCanvas.texts[10], 88, 187, 17);
            }
            break;
         case 21:
            // After a lost ball the message depends on whether more than one life remains, shown
            // once the fail animation finishes.
            if (!this.bossLevel && this.frame >= 0 && this.screenAnimator.getAnimation() == 3 && this.screenAnimator.isFinished()) {
               g.setFont(StoryScreen.font);
               g.setColor(0);
               StoryScreen.drawWrappedLinesSized(g, MainCanvas.texts[this.lives > 1 ? 86 : 85], 88, 138, 17, STAGE_BASE_INDEX, null, 6);
            }
            break;
         case 25:
            if (this.screenAnimator.getAnimation() == 3 && this.screenAnimator.isFinished()) {
               g.setFont(StoryScreen.font);
               g.setColor(0);
               // Failure text chosen by goal type: texts[83 + goalType].
               StoryScreen.drawWrappedLinesSized(g, MainCanvas.texts[83 + this.goalType], 88, 151, 3, STAGE_BASE_INDEX, null, 7);
            }
            break;
         case 26:
            if (this.screenAnimator.isFinished()) {
               g.setFont(StoryScreen.font);
               g.setColor(0);
               GameUtil.drawRegion(g, this.panelImage, 0, 0, 48, 14, 88, 116, 17);
               int textBottom = StoryScreen.drawWrappedLinesSized(g, this.textLines[1], 88, 142, 17, STAGE_BASE_INDEX, null, 7);
               // For goal 3 the required tile blinks: shown while (time in ms >> 8) % 3 is 0, one
               // 256 ms slot out of three.
               if (this.goalType == 3 && (System.currentTimeMillis() >> 8) % 3L == 0L) {
                  this.drawTile(g, this.specialType, 88, textBottom + 6, 3);
               }
            }
            break;
         case 27:
            this.drawScoring(g);
            break;
         case 28:
            if (this.screenAnimator.isFinished()) {
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[91], 88, 130, 17);
               // Cursor sits beside row 152 or 172 by pauseFlag.
               g.drawImage(GameUtil.story.iconImages[2], 64, 152 + 20 * this.pauseFlag - 2, 0);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[9], 88, 152, 17);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[11], 88, 172, 17);
            }
            break;
         case 29:
            GameUtil.drawRegion(g, this.images[8], 0, 25, 59, 25, 88 + this.shakeX, 104 + this.shakeY, 17);
            break;
         case 30:
            GameUtil.drawRegion(g, this.images[8], 0, 0, 59, 25, 88 + this.shakeX, 104 + this.shakeY, 17);
            break;
         case 31:
            if (this.screenAnimator.isFinished()) {
               // This is where update()'s pause menu learns that the open animation has finished.
               this.menuReady = true;
               // With the shop row the menu uses 20-pixel rows starting at y 90; without it,
               // 27-pixel rows starting at y 97.
               if (ItemShop.menu.isBought(0)) {
                  g.drawImage(GameUtil.story.iconImages[2], 44, 88 + 20 * this.menuIndex, 0);
                  GameUtil.drawRegion(g, this.panelImage, 0, 28, 48, 14, 88, 60, 17);
                  GameUtil.story.letterFont.drawText(g, MainCanvas.texts[6], 88, 90, 17);
                  GameUtil.story.letterFont.drawText(g, "\u5e2e\u52a9", 88, 110, 17);
                  GameUtil.story.letterFont.drawText(g, MainCanvas.texts[14], 88, 130, 17);
                  GameUtil.story.letterFont.drawText(g, MainCanvas.texts[1], 88, 150, 17);
                  g.drawImage(ItemShop.shopImage, 88, 170, 17);
                  break;
               }

               g.drawImage(GameUtil.story.iconImages[2], 44, 98 + 27 * this.menuIndex, 0);
               GameUtil.drawRegion(g, this.panelImage, 0, 28, 48, 14, 88, 60, 17);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[6], 88, 97, 17);
               GameUtil.story.letterFont.drawText(g, "\u5e2e\u52a9", 88, 124, 17);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[14], 88, 151, 17);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[1], 88, 178, 17);
            }
            break;
         case 32:
            if (this.screenAnimator.isFinished()) {
               int rowY = 60;
               // First row label at y 81; with three rows the gap shrinks from 20 to 15 to fit.
               rowY += 21;
               int count = 2;
               if (GameUtil.story.unlockedItems.size() >= 2) {
                  count++;
               }

               int gap = 20;
               if (count == 3) {
                  gap = 15;
               }

               for (int row = 0; row < count; row++) {
                  if (row == this.menuIndex) {
                     g.drawImage(GameUtil.story.iconImages[2], 44, rowY + gap + 2, 0);
                  }

                  if (row == 0) {
                     GameUtil.story.letterFont.drawText(g, MainCanvas.texts[26], 88, rowY, 17);
                     GameUtil.story.letterFont.drawText(g, ".", 108, rowY - 3, 17);
                     GameUtil.story.letterFont.drawText(g, ".", 108, rowY, 17);
                     GameUtil.story.letterFont.drawText(g, MainCanvas.texts[GameUtil.settings[0] == 0 ? 28 : 27], 88, rowY + gap + 4, 17);
                     int arrowY = rowY + gap + 4;
                     g.drawImage(GameUtil.story.iconImages[0], 108, arrowY + 2, 17);
                     DrawUtil.drawEx(g, GameUtil.story.iconImages[0], 64, arrowY + 2, 0, 8192);
                     if (InputState.isRight() && row == this.menuIndex) {
                        g.drawImage(GameUtil.story.iconImages[1], 108, arrowY + 2, 17);
                     } else if (InputState.isLeft() && row == this.menuIndex) {
                        DrawUtil.drawEx(g, GameUtil.story.iconImages[1], 64, arrowY + 2, 0, 8192);
                     }
                  } else if (row == 1) {
                     GameUtil.story.letterFont.drawText(g, MainCanvas.texts[25], 88, rowY, 17);
                     GameUtil.story.letterFont.drawText(g, ".", 108, rowY - 3, 17);
                     GameUtil.story.letterFont.drawText(g, ".", 108, rowY, 17);
                     GameUtil.story.letterFont.drawText(g, MainCanvas.texts[29 + GameUtil.settings[1]], 88, rowY + gap + 4, 17);
                     int arrowY = rowY + gap + 4;
                     g.drawImage(GameUtil.story.iconImages[0], 108, arrowY + 2, 17);
                     DrawUtil.drawEx(g, GameUtil.story.iconImages[0], 64, arrowY + 2, 0, 8192);
                     if (InputState.isRight() && row == this.menuIndex) {
                        g.drawImage(GameUtil.story.iconImages[1], 108, arrowY + 2, 17);
                     } else if (InputState.isLeft() && row == this.menuIndex) {
                        DrawUtil.drawEx(g, GameUtil.story.iconImages[1], 64, arrowY + 2, 0, 8192);
                     }
                  } else {
                     GameUtil.story.letterFont.drawText(g, MainCanvas.texts[35], 88, rowY, 17);
                     GameUtil.story.letterFont.drawText(g, ".", 123, rowY - 3, 17);
                     GameUtil.story.letterFont.drawText(g, ".", 123, rowY, 17);
                     // Skin row shows the name of the selected unlocked kind, texts[kind + 58].
                     int kind = ((Integer)GameUtil.story.unlockedItems.elementAt(GameUtil.story.listIndex)).intValue();
                     GameUtil.story.letterFont.drawText(g, MainCanvas.texts[kind + 58], 88, rowY + gap + 4, 17);
                     int arrowY = rowY + gap + 4;
                     g.drawImage(GameUtil.story.iconImages[0], 108, arrowY + 2, 17);
                     DrawUtil.drawEx(g, GameUtil.story.iconImages[0], 64, arrowY + 2, 0, 8192);
                     if (InputState.isRight() && row == this.menuIndex) {
                        g.drawImage(GameUtil.story.iconImages[1], 108, arrowY + 2, 17);
                     } else if (InputState.isLeft() && row == this.menuIndex) {
                        DrawUtil.drawEx(g, GameUtil.story.iconImages[1], 64, arrowY + 2, 0, 8192);
                     }
                  }

                  // Each row takes the label, the gap and 24 more pixels for its value line.
                  rowY += gap + 24;
               }
            }
            break;
         case 33:
            if (this.screenAnimator.isFinished()) {
               // setState(33) starts this cursor on row 1, the lower entry.
               g.drawImage(GameUtil.story.iconImages[2], 55, 129 + 20 * (this.menuIndex + 1) - 4, 0);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[71], 88, 126, 17);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[9], 88, 146, 17);
               GameUtil.story.letterFont.drawText(g, MainCanvas.texts[11], 88, 166, 17);
            }
            break;
         case 34: {
            this.drawAnimation(g);
            String helpText = MainCanvas.texts[50];
            if (this.itemListImage == null) {
               this.itemListImage = GameUtil.loadImage("/animation/item");
            }

            if (this.scrollUp) {
               DrawUtil.drawEx(g, GameUtil.story.iconImages[0], 88, 53, 17, 4096);
            }

            // Text is clipped to a 106×121 box starting at (35, 65), so its lower edge is 186, the
            // limit used by update().
            g.setClip(35, 65, 106, 121);
            // drawColoredText returns the text's bottom; 22 is added before update() compares it
            // with 186.
            this.scrollMax = StoryScreen.drawColoredText(g, 0, this.itemListImage, helpText, 88, 65 + this.scrollPos, 17) + 22;
            g.setClip(0, 0, 176, 208);
            if (this.scrollDown) {
               DrawUtil.drawEx(g, GameUtil.story.iconImages[0], 88, 198, 33, 28672);
            }
            break;
         }
         default:
            break;
      }

      this.drawSlots(g);
   }

   /**
    * Scoring table: time bonus, lives bonus, points earned, their total, and the canvas score,
    * each drawn as digit glyphs centred on x 88.
    */
   private void drawScoring(Graphics g) {
      if (this.screenAnimator.isFinished()) {
         GameUtil.drawRegion(g, this.panelImage, 0, 14, 48, 14, 88, 52, 17);
         if (!this.bossLevel) {
            this.timeBonus = this.timeLeft * 30;
            this.levelBonus = this.lives * 1000;
         }

         GameUtil.story.letterFont.drawText(g, MainCanvas.texts[93], 88, 68, 17);
         // Digits are drawn right to left from a right edge half the number's width past 88: 1350
         // with 6-pixel glyphs starts at 100 and goes 94, 88, 82.
         int timeDigits = GameUtil.digitCount((long)this.timeBonus);
         int timeRight = 88 + timeDigits * this.digitWidth / 2;
         Image digitImage = this.images[6];
         int timeValue = this.timeBonus;

         for (int i = 0; i < timeDigits; i++) {
            GameUtil.drawRegion(g, digitImage, timeValue % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, timeRight - i * this.digitWidth, 81, 24);
            timeValue /= 10;
         }

         GameUtil.story.letterFont.drawText(g, MainCanvas.texts[94], 88, 94, 17);
         int lifeDigits = GameUtil.digitCount((long)this.levelBonus);
         int lifeValue = this.levelBonus;
         int lifeRight = 88 + lifeDigits * this.digitWidth / 2;

         for (int i = 0; i < lifeDigits; i++) {
            GameUtil.drawRegion(g, digitImage, lifeValue % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, lifeRight - i * this.digitWidth, 107, 24);
            lifeValue /= 10;
         }

         GameUtil.story.letterFont.drawText(g, MainCanvas.texts[95], 88, 120, 17);
         int bonusDigits = GameUtil.digitCount((long)this.bonusScore);
         int bonusRight = 88 + bonusDigits * this.digitWidth / 2;
         int bonusValue = this.bonusScore;

         for (int i = 0; i < bonusDigits; i++) {
            GameUtil.drawRegion(g, digitImage, bonusValue % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, bonusRight - i * this.digitWidth, 133, 24);
            bonusValue /= 10;
         }

         GameUtil.story.letterFont.drawText(g, MainCanvas.texts[96], 88, 146, 17);
         // Boss levels add 20000 to the total, matching what updateScoring banks.
         int totalDigits = GameUtil.digitCount((long)(this.levelBonus + this.timeBonus + this.bonusScore + (this.bossLevel ? 20000 : 0)));
         int totalRight = 88 + totalDigits * this.digitWidth / 2;
         int totalValue = this.levelBonus + this.timeBonus + this.bonusScore + (this.bossLevel ? 20000 : 0);

         for (int i = 0; i < totalDigits; i++) {
            GameUtil.drawRegion(g, digitImage, totalValue % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, totalRight - i * this.digitWidth, 159, 24);
            totalValue /= 10;
         }

         GameUtil.story.letterFont.drawText(g, MainCanvas.texts[97], 88, 172, 17);
         int scoreDigits = GameUtil.digitCount(GameUtil.canvas.score);
         int scoreRight = 88 + scoreDigits * this.digitWidth / 2;
         long scoreValue;
         // At 9999999 or more glyph 12 is drawn at the far right and one digit place is dropped;
         // if digitCount gives 8, seven places show 9999999 to the left of it.
         if ((scoreValue = GameUtil.canvas.score) >= 9999999L) {
            // show a "+" glyph and cap the displayed value
            int plusX = 88 + (scoreDigits * this.digitWidth + this.digitWidth) / 2;
            GameUtil.drawRegion(g, digitImage, 12 * this.digitWidth, 0, this.digitWidth, this.digitHeight, plusX, 185, 24);
            scoreRight = plusX - this.digitWidth;
            scoreValue = 9999999L;
            scoreDigits--;
         }

         for (int i = 0; i < scoreDigits; i++) {
            GameUtil.drawRegion(g, digitImage, (int)(scoreValue % 10L) * this.digitWidth, 0, this.digitWidth, this.digitHeight, scoreRight - i * this.digitWidth, 185, 24);
            scoreValue /= 10L;
         }
      }
   }

   /**
    * Loads the enemy sprite sheet; enemies spawned later copy these references.
    */
   private void loadBing() {
      try {
         this.bingImage = Image.createImage("/animation/bing.png");
         this.bingData = new AnimationData(this.getClass().getResourceAsStream("/animation/bing.dat"));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Counts down one unit every 16 ticks. At zero a boss level just stops counting, and a normal
    * level with goal 0 goes to state 23.
    */
   private void updateTimer() {
      if (this.timeLeft <= 0) {
         if (this.bossLevel) {
            return;
         }

         if (this.goalType == 0) {
            this.setState(23);
         }
      } else if (++this.timeTicks >= 16) {
         this.timeLeft--;
         this.timeTicks = 0;
      }
   }

   /**
    * Loading is split over calls with rising step numbers. Step 0 allocates images, steps 1 to 9
    * load one image each and set the percent, and any later step builds the level and enters state
    * 26.
    */
   public final void loadStep(int step) {
      if (step == 0) {
         if (this.images == null) {
            this.images = new Image[9];
         }
      } else if (step <= 9) {
         // Step n fills images[n − 1] from the path in BossMode.images.
         this.images[step - 1] = GameUtil.loadImage(BossMode.images[step - 1]);
      } else {
         SoundManager.getInstance().play(1, false);

         try {
            this.loadBanner();
            this.banData = new AnimationData(this.getClass().getResourceAsStream("/animation/ban.dat"));
            this.ballImage = Image.createImage("/animation/ball.png");
            this.ballData = new AnimationData(this.getClass().getResourceAsStream("/animation/ball.dat"));
            // Menu and banner animation sheet, drawn with images[2].
            AttackSheet sheet;
            (sheet = new AttackSheet(GameUtil.canvas, false)).load("/ex_menu.dat", new int[0]);
            sheet.setImage(0, this.images[2]);
            this.screenAnimator = new MenuAnimator(sheet);
            this.screenAnimator.setAnimation(0);
            this.screenAnimator.setVisible(false);
            this.panelImage = this.images[3];
            this.loadText();
         } catch (Exception e) {
         }

         // The paddle is built here with its size from frame data scaled, centred at x 84, y 150;
         // the serve ball sits its own width above it.
         this.setSlot((byte)21, 1, 0);
         player = null;
         (player = new Player2()).init();
         player.frameSet = new FrameSet();
         player.frameSet.setData(this.banData);
         player.frameSet.setImage(this.banImage);
         player.setAnim((byte)29, true);
         byte[] sizes = player.frameSet.getSize();
         player.setSize(GameUtil.scale(sizes[2]), GameUtil.scale(sizes[3]));
         player.setPosition(GameUtil.scale(84) - player.width / 2, GameUtil.scale(150));
         this.clearLists();
         this.cueBall = null;
         this.cueBall = new Ball();
         this.cueBall.frameSet = new FrameSet();
         this.cueBall.frameSet.setData(this.ballData);
         this.cueBall.frameSet.setImage(this.ballImage);
         this.cueBall.init();
         this.cueBall.setAnim((byte)0, true);
         this.cueBall.setSize(this.cueBall.frameRect[2], this.cueBall.frameRect[3]);
         this.cueBall.setPosition(GameUtil.scale(84) - (this.cueBall.width >> 1), player.y - this.cueBall.width);
         this.bonusScore = 0;
         // Boss levels load items, the life bar image and reset the special level instead of a
         // map.
         if (this.bossLevel) {
            this.loadItems();

            try {
               this.lifeBarImage = Image.createImage("/boss/boss_life.png");
            } catch (Exception e) {
            }

            this.specialLevel.tick();
            this.specialLevel.restart();
            this.loadText();
         } else {
            try {
               // Bonus bar spanning the field's full width at y 157, 3 high, in scaled units.
               this.bonusBar = new PowerBar(0, GameUtil.scale(157), GameUtil.scale(168), GameUtil.scale(3));
               this.loadBing();
               this.loadEffects();
               this.loadItems();
               this.padBrokeImage = this.images[7];
               this.padBrokeData = new AnimationData(this.getClass().getResourceAsStream("/animation/pad_broke.dat"));
            } catch (Exception e) {
            }

            if (this.bonusBar != null) {
               this.bonusBar.init();
            }

            // Goal state for the new map is cleared before loadMap fills it.
            this.cellBackup = null;
            this.scoreGoal = 0;
            this.goalType = 0;
            this.specialType = 0;
            this.timeGoal = 0;
            this.bonusScore = 0;
            this.timeTicks = 0;
            this.pendingRetry = false;
            this.firstTurn = true;
            this.targetCell = -1;
            this.cellItem = null;
            this.itemCells = null;
            this.matchCells = null;
            this.loadMapImage();
            int role = GameUtil.story.getRole();
            StringBuffer path = new StringBuffer("/map/").append(this.mapNames[role]).append("_");
            this.loadMap(path.append(this.level).append(".glm").toString());
            this.loadText();
         }

         // Gameplay runs at a 62 ms frame time in canvas state 5.
         GameUtil.canvas.setMinFrameTime(62L);
         GameUtil.canvas.setState((byte)5);
         MainCanvas.sequence = 0;
         GameUtil.canvas.percent = 0;
         this.setState(26);
         return;
      }

      // Percent shown while loading: step 3 gives 33, step 9 gives 100.
      GameUtil.canvas.percent = step * 100 / 9;
   }

   private void drawEffects(Graphics g, int x, int y) {
      if (this.effects != null && this.effects.size() > 0) {
         for (int i = 0; i < this.effects.size(); i++) {
            Effect effect = (Effect)this.effects.elementAt(i);
            effect.render(g, 0, 0);
         }
      }
   }

   /**
    * Non-empty cell i is drawn at (cellW × (i % cols), cellH × (i / cols)) in the field buffer.
    */
   private void drawBlocks(Graphics g, int x, int y) {
      if (this.grid != null) {
         for (int i = 0; i < this.grid.size(); i++) {
            if (this.grid.cellAt(i).getType() != 0) {
               this.drawTile(g, this.grid.cellAt(i).getTile(), 0 + cellW * (i % cols), 0 + cellH * (i / cols), 20);
            }
         }
      }
   }

   private void drawEnemies(Graphics g, int x, int y) {
      if (this.enemies != null && this.enemies.size() > 0) {
         for (int i = 0; i < this.enemies.size(); i++) {
            Enemy enemy = (Enemy)this.enemies.elementAt(i);
            enemy.frameSet.render(g, x + GameUtil.toPixel(enemy.x), y + GameUtil.toPixel(enemy.y), (short)0);
         }
      }
   }

   /**
    * Draws paddle and, when present, its charge overlay at the paddle's top centre.
    */
   private static void drawPlayer(Graphics g, int x, int y) {
      if (player != null && player.level >= 0) {
         player.frameSet.render(g, x + GameUtil.toPixel(player.centerX()), y + GameUtil.toPixel(player.y), (short)0);
         if (player.chargeFrames != null) {
            player.chargeFrames.render(g, x + GameUtil.toPixel(player.centerX()), y + GameUtil.toPixel(player.y), (short)0);
         }
      }
   }

   /**
    * A ball with frames plays them at its top-left; otherwise its image is drawn there with anchor
    * 20 (TOP | LEFT).
    */
   public final void drawBalls(Graphics g, int x, int y) {
      if (this.balls != null && this.balls.size() > 0) {
         for (int i = 0; i < this.balls.size(); i++) {
            Ball ball;
            if ((ball = (Ball)this.balls.elementAt(i)).frameSet != null) {
               ball.frameSet.render(g, x + GameUtil.toPixel(ball.x), y + GameUtil.toPixel(ball.y), (short)0);
            } else if (ball.getImage() != null) {
               g.drawImage(ball.getImage(), x + GameUtil.toPixel(ball.x), y + GameUtil.toPixel(ball.y), 20);
            }
         }
      }
   }

   /**
    * HUD for states 20 and up: timer on the right, lives on the left, with the screen animation
    * drawn between the lives icon and the lives digit, and either the points earned or the boss
    * overlay.
    */
   private void drawHud(Graphics g) {
      if (this.state < 20) {
         return;
      }

      Image digitImage = this.images[6];
      if (!this.bossLevel || this.bossLevel) {
         // Timer as one minute digit, glyph 11 as separator, and two second digits: timeLeft 125
         // shows 2, 0, 5.
         int minutes = this.timeLeft / 60;
         int seconds = this.timeLeft % 60;
         GameUtil.drawRegion(g, digitImage, minutes % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 144 + 0, 16, 36);
         GameUtil.drawRegion(g, digitImage, this.digitWidth * 11, 0, this.digitWidth, this.digitHeight, 144 + this.digitWidth, 15, 36);
         GameUtil.drawRegion(g, digitImage, seconds / 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 144 + (this.digitWidth << 1), 16, 36);
         GameUtil.drawRegion(g, digitImage, seconds % 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 144 + this.digitWidth * 3, 16, 36);
      }

      g.drawImage(this.images[5], 7, 16, 36);
      GameUtil.drawRegion(g, digitImage, 10 * this.digitWidth, 0, this.digitWidth, this.digitHeight, 25, 16, 36);
      this.drawAnimation(g);
      GameUtil.drawRegion(g, digitImage, this.lives * this.digitWidth, 0, this.digitWidth, this.digitHeight, 33, 16, 36);
      if (!this.bossLevel) {
         Image scoreDigits = GameUtil.story.iconImages[3];
         int count = GameUtil.digitCount((long)this.bonusScore);
         // Points are centred on x 88 with 11-pixel spacing from 8-wide glyphs: 1234 starts its
         // right edge at 110 and draws digits at 110, 99, 88 and 77.
         int right = 88 + count * 11 / 2;
         int value = this.bonusScore;

         for (int i = 0; i < count; i++) {
            GameUtil.drawRegion(g, scoreDigits, value % 10 << 3, 0, 8, 11, right - i * 11, 17, 40);
            value /= 10;
         }
      } else {
         this.specialLevel.renderOverlay(g, 0, 2);
      }

      // Shop icon in the bottom-left corner during play when item 0 is bought.
      if (this.state == 21 && player != null && ItemShop.menu.isBought(0)) {
         g.drawImage(ItemShop.itemImage, 0, 208, 36);
      }
   }

   private void drawAnimation(Graphics g) {
      if (this.screenAnimator != null) {
         this.screenAnimator.render(g);
      }
   }

   private void drawProjectiles(Graphics g, int x, int y) {
      if (this.shots != null && this.shots.size() > 0) {
         for (int i = 0; i < this.shots.size(); i++) {
            Projectile shot = (Projectile)this.shots.elementAt(i);
            shot.frameSet.render(g, x + GameUtil.toPixel(shot.centerX()), y + GameUtil.toPixel(shot.y), (short)0);
         }
      }
   }

   private void drawDrops(Graphics g, int x, int y) {
      if (this.fallingItems != null && (this.fallingItems == null || this.fallingItems.size() > 0)) {
         for (int i = 0; i < this.fallingItems.size(); i++) {
            ItemSprite item = (ItemSprite)this.fallingItems.elementAt(i);
            item.frameSet.render(g, x + GameUtil.toPixel(item.centerX()), y + GameUtil.toPixel(item.centerY()), (short)0);
         }
      }
   }

   /**
    * Plays the enemy's burst (animation 1, once) as an effect at the enemy's top-left; callers
    * remove the enemy afterwards.
    */
   private void placeEnemy(Enemy enemy) {
      enemy.x = enemy.centerX();
      enemy.y = enemy.centerY();

      for (int i = 0; i < this.enemies.size(); i++) {
         this.enemies.elementAt(i);
      }

      enemy.setAnim((byte)1, false);
      Effect effect = new Effect(
         enemy.frameSet, GameUtil.toPixel(enemy.x - enemy.width / 2), GameUtil.toPixel(enemy.y - enemy.height / 2), (short)0
      );
      this.effects.addElement(effect);

      for (int i = 0; i < this.enemies.size(); i++) {
         this.enemies.elementAt(i);
      }
   }

   /**
    * Draws tile number tile from mapImage, a sheet of cellW × cellH tiles; tile 0 or below draws
    * nothing.
    */
   public final void drawTile(Graphics g, int tile, int x, int y, int anchor) {
      if (this.mapImage == null) {
         return;
      }

      if (tile <= 0) {
         return;
      }

      if (this.tilesPerRow == 0) {
         this.tilesPerRow = this.mapImage.getWidth() / cellW;
         this.mapImage.getHeight();
      }

      // With a 120-pixel-wide sheet and cellW 12 there are 10 per row, so tile 23 comes from
      // column 3, row 2: x 36, y 2 × cellH.
      int column = tile % this.tilesPerRow;
      int row = tile / this.tilesPerRow;
      int srcX = cellW * column;
      int srcY = cellH * row;
      GameUtil.drawTransformedRegion(g, this.mapImage, srcX, srcY, cellW, cellH, x, y, anchor, 0);
   }

   /**
    * Tops the enemy count back up to 3 from the struck tile, fanning them away from the side the
    * hitter came from.
    */
   private void spawnEnemies(Bounds source, Enemy2 tile) {
      int count;
      if ((count = this.enemies.size()) == 3) {
         return;
      }

      int toSpawn;
      if ((toSpawn = 3 - count) == 0) {
         return;
      }

      int offsetY = GameUtil.scale(5);
      int baseUp;
      int spread;
      int baseDown;
      // Headings by count: one goes straight up (384) or down (128); two at 320 and 448 or 192 and
      // 64; three at 298, 382, 466 or 214, 130, 46.
      if (toSpawn == 1) {
         baseUp = 384;
         spread = 0;
         baseDown = 128;
      } else if (toSpawn == 2) {
         baseUp = 320;
         spread = 128;
         baseDown = 192;
      } else {
         baseUp = 298;
         spread = 84;
         baseDown = 214;
      }

      for (int i = 0; i < toSpawn; i++) {
         FrameSet frames = new FrameSet();
         frames.setData(this.bingData);
         frames.setImage(this.bingImage);
         frames.setFrame((byte)0);
         frames.setLoop(true);
         byte[] sizes = frames.getSize();
         int width = GameUtil.scale(sizes[2]);
         int height = GameUtil.scale(sizes[3]);
         Enemy enemy;
         // A hitter at or below the tile centre sends enemies out above the tile; otherwise below
         // it.
         if (source.centerY() >= tile.getCenterY()) {
            (enemy = new Enemy(tile.getCenterX(), tile.y - offsetY, width, height)).angle = baseUp + spread * i;
         } else {
            (enemy = new Enemy(tile.getCenterX(), tile.y + Enemy2.cellHeight, width, height)).angle = baseDown - spread * i;
         }

         enemy.speed = GameUtil.scale(3);
         enemy.dx = enemy.speed * cos(enemy.angle) >> 9;
         enemy.dy = enemy.speed * sin(enemy.angle) >> 9;
         enemy.oldX = enemy.x;
         enemy.oldY = enemy.y;
         enemy.frameSet = frames;
         this.enemies.addElement(enemy);
      }
   }

   /**
    * Shots against enemies first (100 points), then against the one or two grid cells under the
    * shot's left and right edges; any brick hit spends the shot.
    */
   private void collideBricks() {
      if (this.shots != null && this.shots.size() > 0 && this.grid != null && this.grid.size() > 0) {
         for (int i = 0; i < this.shots.size(); i++) {
            Projectile shot = (Projectile)this.shots.elementAt(i);
            boolean hitEnemy = false;
            if (this.enemies != null && this.enemies.size() > 0) {
               for (int j = 0; j < this.enemies.size(); j++) {
                  Enemy enemy;
                  if ((enemy = (Enemy)this.enemies.elementAt(j)).collidesWith(shot)) {
                     this.bonusScore += 50;
                     this.bonusScore += 50;
                     this.enemies.removeElement(enemy);
                     hitEnemy = true;
                     this.shots.removeElement(shot);
                     i--;
                     shot = null;
                     break;
                  }
               }
            }

            if (!hitEnemy) {
               // Cell under a shot edge: column = x / cell width, row = y / cell height, index =
               // row × cols + column, with bounds checked before use.
               int leftColumn = shot.x / Enemy2.cellWidth;
               int rightColumn = (shot.x + shot.width) / Enemy2.cellWidth;
               int row = shot.y / Enemy2.cellHeight;
               int leftIndex = row * cols + leftColumn;
               boolean hit = false;
               boolean spent = false;
               if (row >= 0 && leftColumn >= 0 && leftIndex >= 0 && leftIndex < this.grid.size() && this.grid.cellAt(leftIndex).getType() != 0) {
                  hit = shot.hitsTile(this.grid.cellAt(leftIndex));
               }

               if (hit) {
                  this.handleCollision(shot, this.grid.cellAt(leftIndex));
                  spent = true;
                  hit = false;
               }

               if (leftColumn != rightColumn) {
                  int rightIndex = row * cols + rightColumn;
                  if (row >= 0 && rightColumn >= 0 && rightIndex >= 0 && rightIndex < this.grid.size() && this.grid.cellAt(rightIndex).getType() != 0) {
                     hit = shot.hitsTile(this.grid.cellAt(rightIndex));
                  }

                  if (hit) {
                     this.handleCollision(shot, this.grid.cellAt(rightIndex));
                     spent = true;
                  }
               }

               if (spent) {
                  this.shots.removeElement(shot);
                  i--;
               }
            }
         }
      }
   }

   /**
    * Advances primed chain tiles and clears a uniform match group.
    */
   public final void processHits() {
      // Each entry keeps the chain stage in the high half and the cell index in the low half.
      int[] cells = this.grid.getCells();
      if (this.grid.matchCount > 0 && cells != null) {
         for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i] != -1 && (cells[i] & 0x7fff0000) != 0 && !this.grid.isCleared(cells[i] & 0xffff)) {
               // The high half is a stage: a hit primes stage 1, the next call raises it to 2, and
               // the call after explodes the tile. Cell 37 goes 37, 65573, 131109, then removal.
               int stage = (cells[i] & 0x7fff0000) >> 16;
               if (stage >= 2) {
                  Vector linked;
                  if ((linked = this.grid.getLinked(cells[i] & 0xffff)) != null && linked.size() > 0) {
                     for (int j = linked.size() - 1; j >= 0; j--) {
                        int index = ((Integer)linked.elementAt(j)).intValue();
                        // Linked cells are hit with the exploding tile as hitter, which scores
                        // them as chained; a linked type-17 tile is primed in turn, which carries
                        // the chain.
                        this.handleCollision(this.grid.cellAt(cells[i] & 0xffff), this.grid.cellAt(index));
                     }

                     linked.removeAllElements();
                  }

                  // Each explosion adds hitScores[17], 200 points, plus an effect at the tile
                  // centre.
                  this.bonusScore += this.hitScores[17];
                  this.effects
                     .addElement(
                        GameUtil.createEffect(
                           this.effectData,
                           this.effectImage,
                           false,
                           (byte)3,
                           GameUtil.toPixel(this.grid.cellAt(cells[i] & 0xffff).getCenterX()),
                           GameUtil.toPixel(this.grid.cellAt(cells[i] & 0xffff).getCenterY()),
                           (short)0
                        )
                     );
                  this.grid.removeCell(cells[i] & 0xffff);
                  cells[i] = -1;
               } else if (stage > 0) {
                  cells[i] += 65536;
               }
            }
         }
      }

      // A group from findMatchGroup is removed only if all its cells share one type; each scores
      // its type's hitScores entry.
      boolean sameType = true;
      int[] group;
      if ((group = this.grid.findMatchGroup()) != null) {
         int first = group[0];

         for (int i = 1; i < group.length; i++) {
            if (this.grid.cellAt(group[i]).getType() != this.grid.cellAt(first).getType()) {
               sameType = false;
               break;
            }
         }

         if (sameType) {
            for (int i = 0; i < group.length; i++) {
               this.bonusScore += this.hitScores[this.grid.cellAt(group[i]).getType()];
               this.effects
                  .addElement(
                     GameUtil.createEffect(
                        this.effectData,
                        this.effectImage,
                        false,
                        (byte)2,
                        GameUtil.toPixel(this.grid.cellAt(group[i]).x),
                        GameUtil.toPixel(this.grid.cellAt(group[i]).y),
                        (short)0
                     )
                  );
               this.grid.removeCell(group[i]);
            }

            this.grid.clearMatches();
         }
      }
   }

   /**
    * Applies one hit by hitter (ball, shot or exploding tile) to tile: scores points, changes tile
    * types, spawns items or enemies, and adds an effect. tile.tick() runs only when the hit scored
    * or chained; the result is always true.
    */
   public final boolean handleCollision(Object hitter, Enemy2 tile) {
      byte type;
      // An empty cell takes no hit.
      if ((type = tile.getType()) == 0) {
         return true;
      }

      boolean scored = false;
      boolean chained = false;
      switch (type) {
         // Plain tiles score their hitScores entry on any hit.
         case 1:
         case 2:
         case 3:
         case 4:
         case 12:
         case 13:
            this.bonusScore += this.hitScores[type];
            scored = true;
            if (hitter instanceof Enemy2) {
               chained = true;
            }
            break;
         // Type 5 counts as scored, without points, only for a stuck, sticking or wall-hit ball,
         // or as a chained hit from a type-17 tile; shots do nothing.
         case 5:
            if (hitter != null && hitter instanceof Ball) {
               selectedBall = null;
               if ((selectedBall = (Ball)hitter).stuck || selectedBall.sticking || selectedBall.hitWall) {
                  scored = true;
               }

               selectedBall = null;
               break;
            }

            if (hitter != null && hitter instanceof Projectile || hitter == null || !(hitter instanceof Enemy2) || ((Enemy2)hitter).getType() != 17) {
               break;
            }

            this.bonusScore += this.hitScores[5];
            scored = true;
            chained = true;
            break;
         // Type 6: a plain ball turns it into type 20 without scoring; a powered ball, a shot or a
         // chain scores hitScores[6].
         case 6:
            if (hitter != null && hitter instanceof Ball) {
               selectedBall = null;
               if (!(selectedBall = (Ball)hitter).stuck && !selectedBall.sticking && !selectedBall.hitWall) {
                  tile.setImage(GameUtil.typeMap[20]);
                  tile.setType((byte)20);
               } else {
                  this.bonusScore += this.hitScores[6];
                  scored = true;
               }

               selectedBall = null;
               break;
            }

            if (hitter != null && hitter instanceof Projectile) {
               this.bonusScore += this.hitScores[6];
               scored = true;
               break;
            }

            if (hitter != null && hitter instanceof Enemy2 && ((Enemy2)hitter).getType() == 17) {
               this.bonusScore += this.hitScores[6];
               scored = true;
               chained = true;
            }
            break;
         // Type 7: a plain ball scores only when its centre is in the band from one radius above
         // the tile to the tile centre; powered balls always do, and shots do nothing.
         case 7:
            if (hitter != null && hitter instanceof Ball) {
               if (!(selectedBall = (Ball)hitter).stuck && !selectedBall.sticking && !selectedBall.hitWall) {
                  if (selectedBall.centerY() >= tile.y - selectedBall.radius && selectedBall.centerY() <= tile.getCenterY()) {
                     this.bonusScore += this.hitScores[type];
                     scored = true;
                  }
               } else {
                  this.bonusScore += this.hitScores[type];
                  scored = true;
               }

               selectedBall = null;
               break;
            }

            if (hitter != null && hitter instanceof Projectile || hitter == null || !(hitter instanceof Enemy2) || ((Enemy2)hitter).getType() != 17) {
               break;
            }

            this.bonusScore += this.hitScores[10];
            scored = true;
            chained = true;
            break;
         // Type 8: a plain ball scores only when its centre is between the tile centre and one
         // radius below the tile; powered balls and shots always do.
         case 8:
            if (hitter != null && hitter instanceof Ball) {
               if (!(selectedBall = (Ball)hitter).stuck && !selectedBall.sticking && !selectedBall.hitWall) {
                  if (selectedBall.centerY() >= tile.getCenterY() && selectedBall.centerY() <= tile.y + Enemy2.cellHeight + selectedBall.radius) {
                     this.bonusScore += this.hitScores[8];
                     scored = true;
                  }
               } else {
                  this.bonusScore += this.hitScores[8];
                  scored = true;
               }

               selectedBall = null;
               break;
            }

            if (hitter != null && hitter instanceof Projectile) {
               this.bonusScore += this.hitScores[8];
               scored = true;
               break;
            }

            if (hitter != null && hitter instanceof Enemy2 && ((Enemy2)hitter).getType() == 17) {
               this.bonusScore += this.hitScores[8];
               scored = true;
               chained = true;
            }
            break;
         // Type 9: a plain ball scores only when its centre lies between one radius left of the
         // tile and the tile centre; a shot scores when its x is at most the tile centre.
         case 9:
            if (hitter != null) {
               if (hitter instanceof Ball) {
                  if (!(selectedBall = (Ball)hitter).sticking && !selectedBall.stuck && !selectedBall.hitWall) {
                     if (selectedBall.centerX() >= tile.x - selectedBall.radius && selectedBall.centerX() <= tile.getCenterX()) {
                        this.bonusScore += this.hitScores[9];
                        scored = true;
                     }
                  } else {
                     this.bonusScore += this.hitScores[9];
                     scored = true;
                  }

                  selectedBall = null;
                  break;
               }

               if (hitter instanceof Projectile) {
                  if (((Projectile)hitter).x <= tile.getCenterX()) {
                     this.bonusScore += this.hitScores[9];
                     scored = true;
                  }
                  break;
               }

               if (hitter instanceof Enemy2 && ((Enemy2)hitter).getType() == 17) {
                  this.bonusScore += this.hitScores[9];
                  scored = true;
                  chained = true;
               }
            }
            break;
         // Type 10: a plain ball scores only when its centre lies at or right of the tile centre;
         // a shot scores when it hits the tile's right half.
         case 10:
            if (hitter != null) {
               if (hitter instanceof Ball) {
                  if (!(selectedBall = (Ball)hitter).sticking && !selectedBall.stuck && !selectedBall.hitWall) {
                     if (selectedBall.centerX() >= tile.getCenterX()) {
                        this.bonusScore += this.hitScores[10];
                        scored = true;
                     }
                  } else {
                     this.bonusScore += this.hitScores[10];
                     scored = true;
                  }

                  selectedBall = null;
                  break;
               }

               if (hitter instanceof Projectile) {
                  if (((Projectile)hitter).hitsTile(new Enemy2(tile.x + (Enemy2.cellWidth >> 1), tile.y))) {
                     this.bonusScore += this.hitScores[10];
                     scored = true;
                  }
                  break;
               }

               if (hitter instanceof Enemy2 && ((Enemy2)hitter).getType() == 17) {
                  this.bonusScore += this.hitScores[10];
                  scored = true;
                  chained = true;
               }
            }
            break;
         // Type 11 releases the cell's item as a falling sprite worth hitScores[11] (100). The
         // sprite frame is kind + 11, kind 13 shares kind 12's frame, kinds 14 and up use frame
         // 19, and the kind-12 target item uses frame 24.
         case 11: {
            scored = true;
            byte kind = (byte)(this.cellItem[tile.getIndex()] + 0);
            FrameSet frames = new FrameSet();
            frames.setData(this.itemData);
            frames.setImage(this.itemImage);
            byte itemKind = kind;
            ItemSprite item;
            if (kind != 12) {
               if (kind < 14) {
                  if (kind == 13) {
                     kind--;
                  }

                  frames.setFrame((byte)(kind + 11));
               } else {
                  frames.setFrame((byte)19);
               }

               frames.setLoop(true);
               byte[] sizes = frames.getSize();
               int width = GameUtil.scale(sizes[2]);
               int height = GameUtil.scale(sizes[3]);
               item = new ItemSprite(tile.getCenterX() - width / 2, tile.getCenterY() - height / 2, width, height, itemKind, tile.getIndex());
               item.frameSet = frames;
            } else {
               FrameSet targetFrames = new FrameSet();
               targetFrames.setData(this.itemData);
               targetFrames.setImage(this.itemImage);
               targetFrames.setFrame((byte)24);
               targetFrames.setLoop(true);
               byte frameWidth = targetFrames.getSize()[2];
               byte frameHeight = targetFrames.getSize()[3];
               int width = GameUtil.scale(frameWidth);
               int height = GameUtil.scale(frameHeight);
               (item = new ItemSprite(tile.getCenterX() - width / 2, tile.getCenterY() - height / 2, width, height, kind, tile.getIndex())).frameSet = targetFrames;
            }

            this.fallingItems.addElement(item);
            // Goal 1 starts following this cell once its kind-12 item has been released.
            if (this.goalType == 1 && this.cellItem[tile.getIndex()] == 12) {
               this.targetCell = tile.getIndex();
            }

            this.bonusScore += this.hitScores[11];
            if (hitter instanceof Enemy2) {
               chained = true;
            }
            break;
         }
         // Type 14 is handed to the grid and adds its points but does not count as scored, so no
         // effect and no tick follow.
         case 14:
            this.grid.onHit(hitter, tile);
            this.bonusScore += this.hitScores[type];
            break;
         // Type 15: a plain ball degrades it to type 21; a powered ball, a shot or a chain scores
         // hitScores[15].
         case 15:
            if (hitter != null && hitter instanceof Ball) {
               if (!(selectedBall = (Ball)hitter).stuck && !selectedBall.sticking && !selectedBall.hitWall) {
                  tile.setImage(GameUtil.typeMap[21]);
                  tile.setType((byte)21);
               } else {
                  this.bonusScore += this.hitScores[type];
                  scored = true;
               }

               selectedBall = null;
               break;
            }

            if (hitter != null && hitter instanceof Projectile) {
               this.bonusScore += this.hitScores[type];
               scored = true;
               break;
            }

            if (hitter != null && hitter instanceof Enemy2 && ((Enemy2)hitter).getType() == 17) {
               this.bonusScore += this.hitScores[15];
               scored = true;
               chained = true;
            }
            break;
         // Types 16 and 19 flip into each other on each hit with no score.
         case 16:
         case 19:
            tile.setType(type == 19 ? (byte)16 : (byte)19);
            tile.setImage(GameUtil.typeMap[tile.getType()]);
            break;
         // Type 17 primes its own stage-0 entry in the grid cell list; an entry already primed
         // does not match and stays as it is.
         case 17: {
            int[] cells = this.grid.getCells();

            for (int i = 0; i < cells.length; i++) {
               if (cells[i] == tile.getIndex()) {
                  cells[i] += 65536;
                  break;
               }
            }
            break;
         }
         // Type 18 spawns enemies from a ball or a shot.
         case 18:
            if (hitter instanceof Ball) {
               this.spawnEnemies((Ball)hitter, tile);
               break;
            }

            if (hitter instanceof Projectile) {
               this.spawnEnemies((Projectile)hitter, tile);
            }
            break;
         case 20:
            this.bonusScore += this.hitScores[6];
            scored = true;
            if (hitter instanceof Enemy2) {
               chained = true;
            }
            break;
         // Type 21: a plain ball degrades it to 22; powered balls and shots score hitScores[15].
         case 21:
            if (hitter != null && hitter instanceof Ball) {
               if (!(selectedBall = (Ball)hitter).stuck && !selectedBall.sticking && !selectedBall.hitWall) {
                  tile.setImage(GameUtil.typeMap[22]);
                  tile.setType((byte)22);
               } else {
                  this.bonusScore += this.hitScores[15];
                  scored = true;
               }

               selectedBall = null;
               break;
            }

            if (hitter != null && hitter instanceof Projectile) {
               this.bonusScore += this.hitScores[15];
               scored = true;
               break;
            }

            if (hitter != null && hitter instanceof Enemy2) {
               chained = true;
               this.bonusScore += this.hitScores[15];
            }
            break;
         case 22:
            this.bonusScore += this.hitScores[15];
            scored = true;
            if (hitter instanceof Enemy2) {
               chained = true;
            }
            break;
         default:
            break;
      }

      // Chained hits show effect 3 at the tile centre, item tiles effect 1 at the centre, other
      // scored tiles effect 2 at the tile's top-left; unscored hits return before tick().
      if (chained) {
         this.effects
            .addElement(
               GameUtil.createEffect(
                  this.effectData, this.effectImage, false, (byte)3, GameUtil.toPixel(tile.getCenterX()), GameUtil.toPixel(tile.getCenterY()), (short)0
               )
            );
      } else {
         if (!scored) {
            return true;
         }

         if (type == 11) {
            this.effects
               .addElement(
                  GameUtil.createEffect(
                     this.effectData, this.effectImage, false, (byte)1, GameUtil.toPixel(tile.getCenterX()), GameUtil.toPixel(tile.getCenterY()), (short)0
                  )
               );
         } else {
            this.effects
               .addElement(
                  GameUtil.createEffect(
                     this.effectData, this.effectImage, false, (byte)2, GameUtil.toPixel(tile.x), GameUtil.toPixel(tile.y), (short)0
                  )
               );
         }
      }

      tile.tick();
      return true;
   }

   /**
    * Frees everything the level loaded: animation data, sprites, lists, the special level, paddle,
    * balls, grid and images, and sets frame back to -1. Kept are the back buffer, the text lines
    * and the list objects themselves.
    */
   private void releaseResources() {
      this.effectImage = null;
      if (this.effectData != null) {
         this.effectData.release();
         this.effectData = null;
      }

      this.bingImage = null;
      if (this.bingData != null) {
         this.bingData.release();
         this.bingData = null;
      }

      this.itemImage = null;
      if (this.itemData != null) {
         this.itemData.release();
         this.itemData = null;
      }

      this.padBrokeImage = null;
      if (this.padBrokeData != null) {
         this.padBrokeData.release();
         this.padBrokeData = null;
      }

      this.cellBackup = null;
      this.mapImage = null;
      this.clearLists();
      if (this.bossLevel && this.specialLevel != null) {
         this.specialLevel.release();
         this.specialLevel = null;
      }

      this.banImage = null;
      this.banData = null;
      this.ballImage = null;
      this.ballData = null;
      if (player != null) {
         player.release();
         player = null;
      }

      if (this.effects != null) {
         this.effects.removeAllElements();
      }

      if (this.screenAnimator != null) {
         this.screenAnimator.release();
         this.screenAnimator = null;
      }

      if (this.panelImage != null) {
         this.panelImage = null;
      }

      if (this.cueBall != null) {
         this.cueBall.release();
         this.cueBall = null;
      }

      if (selectedBall != null) {
         selectedBall.release();
         selectedBall = null;
      }

      if (this.grid != null) {
         this.grid.release();
         this.grid = null;
      }

      System.gc();
      if (this.images != null) {
         for (int i = this.images.length - 1; i >= 0; i--) {
            this.images[i] = null;
         }

         this.images = null;
      }

      this.frame = -1;
   }

   /**
    * Loads the tile sheet for the chosen skin, e.g. "/map/Block_2" for kind 2.
    */
   public final void loadMapImage() {
      try {
         this.mapImage = null;
         this.mapImage = GameUtil.loadImage(
            "/map/"
               .concat("Block_")
               .concat(
                  ((Integer)GameUtil.story.unlockedItems.elementAt(GameUtil.story.listIndex))
                     .toString()
               )
         );
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads a map: bytes cellW and cellH, unsigned bytes cols and rows, rows × cols cell type
    * bytes, a short item count with (cell, kind) pairs, then short timeGoal, byte goalType, byte
    * specialType and short scoreGoal. DataInputStream reads shorts high byte first. Errors are
    * printed and leave the old grid.
    */
   public final void loadMap(String path) {
      try {
         InputStream input = this.getClass().getResourceAsStream(path);
         DataInputStream stream;
         cellW = (stream = new DataInputStream(input)).readByte();
         cellH = stream.readByte();
         new StringBuffer("CELL_W = ").append(cellW).append(" CELL_H =").append(cellH).toString();
         Enemy2.cellWidth = GameUtil.scale(cellW);
         Enemy2.cellHeight = GameUtil.scale(cellH);
         // Masked with 255 so sizes from 128 to 255 stay positive.
         cols = stream.readByte() & 255;
         rows = stream.readByte() & 255;
         new StringBuffer("列 = ").append(cols).append(" 行 =").append(rows).toString();
         byte[] cells = new byte[rows * cols];

         for (int i = 0; i < rows * cols; i++) {
            cells[i] = stream.readByte();
         }

         short itemCount = stream.readShort();
         new StringBuffer("道具对 = ").append(itemCount).toString();
         if (itemCount > 0) {
            // large maps store cell indices as shorts
            boolean wideIndex = cols * rows >= 255;
            this.itemCells = new int[itemCount];
            this.cellItem = new short[cols * rows];

            // Cells without an item read -1.
            for (int i = 0; i < this.cellItem.length; i++) {
               this.cellItem[i] = -1;
            }

            // Each pair is a cell index then a kind byte; a 12 × 10 map (120 cells) uses one-byte
            // indices, a 16 × 16 map (256 cells) uses shorts.
            for (int i = 0; i < itemCount; i++) {
               short cell;
               if (wideIndex) {
                  cell = stream.readShort();
               } else {
                  cell = (short)(stream.readByte() & 255);
               }

               this.itemCells[i] = cell;
               this.cellItem[cell] = stream.readByte();
            }
         }

         this.timeGoal = stream.readShort();
         new StringBuffer("时间要求 = ").append(this.timeGoal).toString();
         this.goalType = stream.readByte();
         new StringBuffer("过关条件 = ").append(this.goalType).toString();
         this.specialType = stream.readByte();
         new StringBuffer("特殊砖块要求 = ").append(this.specialType).toString();
         this.scoreGoal = stream.readShort();
         new StringBuffer("分数要求 = ").append(this.scoreGoal).toString();
         if (this.goalType == 3) {
            this.firstTurn = false;
         }

         // The clock starts at the map's time goal.
         this.timeLeft = this.timeGoal;
         stream.close();
         if (this.grid != null) {
            this.grid.release();
            this.grid = null;
         }

         // The new grid takes the cell bytes and column count; an older grid is released first.
         this.grid = new Grid(cells, cols);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Drops the whole level and GameUtil.engine, then tells the story screen whether the exit came
    * from a menu.
    */
   private void exitLevel(boolean fromMenu) {
      this.clearLevel();
      GameUtil.engine = null;
      System.gc();
      GameUtil.story.setFromMenu(fromMenu);
   }

   /**
    * Switches state, resetting menuReady and menuIndex and setting the screen animation; entering
    * 23, 24 or 25 clears shots, and 29 and 30 play their sounds.
    */
   public final void setState(int newState) {
      // State 28 is intercepted. With item 0 bought and item 1 active the level continues on the
      // spot with full lives and time and a new serve (state 20); with item 0 bought alone it goes
      // to retryLevel; with item 0 neither bought nor active the level is left. Only when item 0
      // is active but not bought does state 28 itself open.
      if (newState == 28) {
         if (ItemShop.menu.isBought(0)) {
            if (ItemShop.menu.isActive(1)) {
               if (this.goalType != 3) {
                  this.pendingRetry = true;
               }

               this.lives = 3;
               this.timeLeft = this.timeGoal;
               this.resetPaddle();
               this.resetBall();
               this.screenAnimator.setAnimation(1);
               return;
            }

            this.retryLevel();
            return;
         }

         if (!ItemShop.menu.isBought(0) && !ItemShop.menu.isActive(0)) {
            this.exitLevel(true);
            return;
         }
      }

      this.menuReady = false;
      this.menuIndex = 0;
      this.state = newState;
      switch (newState) {
         case 20:
            this.screenAnimator.setAnimation(1);
            this.screenAnimator.setVisible(false);
            break;
         case 25:
         case 26:
         case 28:
         case 33:
            this.screenAnimator.setAnimation(3);
            // The quit check opens on its second row.
            if (newState == 33) {
               this.menuIndex = 1;
            }
            break;
         case 27:
            this.screenAnimator.setAnimation(5);
            this.screenAnimator.setVisible(false);
            break;
         case 29:
         case 30:
            this.screenAnimator.setAnimation(0);
            break;
         case 31:
         case 32:
            this.screenAnimator.setAnimation(7);
            this.screenAnimator.setVisible(false);
            break;
         default:
            this.state = newState;
            break;
      }

      switch (newState) {
         case 20:
            // The serve prompt count starts and the left soft key of state 20 stays blank until it
            // finishes.
            this.introTick = 1;
            this.setSlot((byte)20, 1, 0);
            return;
         case 23:
         case 25:
            this.stateTick = 0;
            if (this.shots != null && this.shots.size() > 0) {
               this.shots.removeAllElements();
               return;
            }
            break;
         case 24:
            this.stateTick = 0;
            if (this.shots != null && this.shots.size() > 0) {
               this.shots.removeAllElements();
               return;
            }
            break;
         case 29:
            SoundManager.getInstance().play(2, false);
            break;
         case 30:
            SoundManager.getInstance().play(3, false);
            return;
         default:
            break;
      }
   }

   public final int getState() {
      return this.state;
   }

   public final byte getLevel() {
      return this.level;
   }

   /**
    * Frees the level and also the back buffer, story images, sprite lists and text; the instance
    * needs a new back buffer and lists before it can run again.
    */
   public final void clearLevel() {
      this.releaseResources();
      this.backBuffer = null;
      this.backGraphics = null;
      if (GameUtil.story != null) {
         GameUtil.story.clearImages();
      }

      this.balls = null;
      this.enemies = null;
      this.shots = null;
      this.effects = null;
      this.fallingItems = null;
      if (this.textLines != null) {
         for (int i = 0; i < this.textLines.length; i++) {
            if (this.textLines[i] != null) {
               this.textLines[i] = null;
            }
         }

         this.textLines = null;
      }
   }

   /**
    * Sine on 512 units per turn, scaled to 512. The angle is wrapped into 0–511, then the quarter
    * table is read forward for 0–127, backward for 128–255 and negated for the lower half:
    * sin(300) = -SIN_TABLE[44] = -263.
    */
   public static int sin(int angle) {
      while (angle < 0) {
         angle += 512;
      }

      while (angle >= 512) {
         angle -= 512;
      }

      if (angle < 128) {
         return SIN_TABLE[angle];
      } else if (angle < 256) {
         return SIN_TABLE[255 - angle];
      } else {
         return angle < 384 ? -SIN_TABLE[angle - 256] : -SIN_TABLE[511 - angle];
      }
   }

   /**
    * Cosine as a quarter-turn shift: cos(0) = sin(128) = SIN_TABLE[127] = 511.
    */
   public static int cos(int angle) {
      return sin(128 - angle);
   }

   static {
      // Quarter-wave table with 129 entries; index 0 stays 0, so sin(0) and sin(256) are 0.
      short[] table = new short[129];
      table[1] = 6;
      table[2] = 12;
      table[3] = 18;
      table[4] = 25;
      table[5] = 31;
      table[6] = 37;
      table[7] = 43;
      table[8] = 50;
      table[9] = 56;
      table[10] = 62;
      table[11] = 68;
      table[12] = 75;
      table[13] = 81;
      table[14] = 87;
      table[15] = 93;
      table[16] = 99;
      table[17] = 106;
      table[18] = 112;
      table[19] = 118;
      table[20] = 124;
      table[21] = 130;
      table[22] = 136;
      table[23] = 142;
      table[24] = 148;
      table[25] = 154;
      table[26] = 160;
      table[27] = 166;
      table[28] = 172;
      table[29] = 178;
      table[30] = 184;
      table[31] = 190;
      table[32] = 195;
      table[33] = 201;
      table[34] = 207;
      table[35] = 213;
      table[36] = 218;
      table[37] = 224;
      table[38] = 230;
      table[39] = 235;
      table[40] = 241;
      table[41] = 246;
      table[42] = 252;
      table[43] = 257;
      table[44] = 263;
      table[45] = 268;
      table[46] = 273;
      table[47] = 279;
      table[48] = 284;
      table[49] = 289;
      table[50] = 294;
      table[51] = 299;
      table[52] = 304;
      table[53] = 310;
      table[54] = 314;
      table[55] = 319;
      table[56] = 324;
      table[57] = 329;
      table[58] = 334;
      table[59] = 339;
      table[60] = 343;
      table[61] = 348;
      table[62] = 353;
      table[63] = 357;
      table[64] = 362;
      table[65] = 366;
      table[66] = 370;
      table[67] = 375;
      table[68] = 379;
      table[69] = 383;
      table[70] = 387;
      table[71] = 391;
      table[72] = 395;
      table[73] = 399;
      table[74] = 403;
      table[75] = 407;
      table[76] = 411;
      table[77] = 414;
      table[78] = 418;
      table[79] = 422;
      table[80] = 425;
      table[81] = 429;
      table[82] = 432;
      table[83] = 435;
      table[84] = 439;
      table[85] = 442;
      table[86] = 445;
      table[87] = 448;
      table[88] = 451;
      table[89] = 454;
      table[90] = 457;
      table[91] = 460;
      table[92] = 462;
      table[93] = 465;
      table[94] = 468;
      table[95] = 470;
      table[96] = 473;
      table[97] = 475;
      table[98] = 477;
      table[99] = 479;
      table[100] = 482;
      table[101] = 484;
      table[102] = 486;
      table[103] = 488;
      table[104] = 489;
      table[105] = 491;
      table[106] = 493;
      table[107] = 495;
      table[108] = 496;
      table[109] = 498;
      table[110] = 499;
      table[111] = 500;
      table[112] = 502;
      table[113] = 503;
      table[114] = 504;
      table[115] = 505;
      table[116] = 506;
      table[117] = 507;
      table[118] = 508;
      table[119] = 508;
      table[120] = 509;
      table[121] = 510;
      table[122] = 510;
      table[123] = 511;
      table[124] = 511;
      table[125] = 511;
      table[126] = 511;
      table[127] = 511;
      table[128] = 512;
      SIN_TABLE = table;
   }
}
