/*
 * Runs a menu front end as a state machine driven by a table. Each row of modeTable describes one
 * screen. update reads input for the current row, first through a branch for that mode and
 * otherwise through generic cursor, confirm and back handling. It then dispatches through
 * handleAction: positive codes switch screens via changeMode, and negative codes run effects such
 * as starting a game, buying items or unlocking gallery pages. paint draws the current screen plus
 * a soft key bar taken from the same row. loadImages must run first with index 0 and then with
 * rising indexes, because it creates the image arrays, fonts and savedCursors that changeMode and
 * paint depend on.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.BitmapFont;
import unnamed.DrawUtil;
import unnamed.ImagePaths;
import unnamed.SoundManager;
import unnamed.SpritePaths;
import unnamed.UiImagePaths;

public final class StoryScreen {
	/**
	 * Role used the first time action -17 starts a game; it stays -1 until then, and later starts
	 * do not overwrite it.
	 */
	private int lastRole = -1; 
	private Image animItemImage; 
	/**
	 * Prices of the two shop items, indexed by subCursor; action -26 compares the score against
	 * them and action -34 subtracts them.
	 */
	private int[] itemCosts = { 20000, 30000, 20000, 30000 };
	public static Font font = null;
	/**
	 * Gallery page price by role (row) and page (column); for example, role 2, page 3 costs 25000.
	 */
	private int[][] priceTable = { { 5000, 10000, 15000, 20000, 25000 }, { 7000, 12000, 17000, 22000, 27000 }, { 10000, 15000, 20000, 25000, 30000 } };
	public BitmapFont letterFont; 
	private BitmapFont chaSelFont;
	BitmapFont softFont; 
	private BitmapFont galleryFont;
	/**
	 * Top y of the scrolled text in modes 8 and 9; initNewMode sets it to 38 on entry, and each
	 * scroll step moves it by 15.
	 */
	private int scrollY = 0; 
	/**
	 * Bottom of the drawn text plus 22, written by paint and read by the next update to decide
	 * whether scrolling down is allowed.
	 */
	private int itemBottomY = 0; 
	public byte listIndex = 0;
	/**
	 * Holds Integer item ids: 0 after loading, plus 1 and 2 once those items are owned. listIndex
	 * picks the one shown in the options screen.
	 */
	public Vector unlockedItems = new Vector(2, 2); 
	/**
	 * Gallery page of the current role, from 0 to stageCounts-1; it is also the priceTable column
	 * and part of the records[3] index role*8+page.
	 */
	private int pageIndex = 0; 
	private boolean scrollUpFlag = false; 
	private boolean scrollDownFlag = false; 
	private int prevMode = 0; 
	private int cursor = 0; 
	/**
	 * Cursor saved per modeTable row by changeMode and restored by initNewMode on some returns; it
	 * is allocated in loadImages, so changeMode needs that call first.
	 */
	private int[] savedCursors = null; 
	/**
	 * Shop item (0 or 1) selected in mode 30; it survives mode changes so that actions -26 and -34
	 * know which item is meant.
	 */
	private int subCursor = 0; 
	private boolean dirtyFlag; 
	private int roleIndex = 0; 
	private int[] currentRow; 
	/**
	 * Left/right choice (0 or 1) in the two-button dialogs; changeMode resets it to 0.
	 */
	private int optionState = 0; 

	private Image[] images; 
	public Image[] iconImages; 
	private Image[] portraitImages; 
	private Image[] thumbnailImages; 
	/**
	 * ImagePaths indexes of the three role thumbnails loaded for modes 16 and 27.
	 */
	private int[] thumbIds = { 0, 5, 11 }; 

	// Each row: mode id, flags, left soft key text, action, right soft key text, back action,
	// option flags, choice count, then (text, action) pairs.
	private int[][] modeTable = { { 1, 0, 24, 0, 47, 17, 2, 5, 2, 37, 99, 41, 14, 7, 16, 8, 21, 9 }, { 33, 0, 24, -36, 41, 37, 2, 3 }, { 34, 0, 24, -37, 41, 33, 2, 10 }, { 15, 0, 24, 0, 41, 37, 2, 2, 9, -35, 11, 37 }, { 7, 1, 24, 0, 41, 1, 2, 3, 26, 0, 25, 0, 20, 13, 0, 0 }, { 8, 1, 0, 0, 41, 1, 2, 0 }, { 9, 1, 0, 0, 41, 1, 2, 0 }, { 30, 1, 24, -26, 41, 0, 0, 0 }, { 27, 1, 0, 0, 41, 37, 4, 3 }, { 16, 1, 0, -32, 41, 37, 4, 3 }, { 17, 0, 24, 0, 41, 1, 2, 2, 11, 1, 9, -19 }, { 41, 0, 24, 0, 41, 1, 2, 2, 9, -47, 11, 1 }, { 25, 0, 0, 0, 41, 30, 0, 0 }, { 13, 0, 24, 0, 41, 7, 2, 2, 9, -20, 11, 7 }, { 37, 0, 24, 0, 41, 1, 2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 22, 1, 0, 0, 41, -39, 2, 0 }, { 14, 1, 24, -25, 41, 22, 2, 2, 9, -25, 11, 22 }, { 24, 1, 24, 0, 41, 30, 4, 2, 9, -34, 11, 30 }, { 32, 0, 0, 0, 41, 30, 0, 0 }, { 31, 0, 0, 0, 41, 30, 0, 0 } };

	private int modeIndex = 0; 
	/**
	 * Source rects {x, y, w, h} in images[11] for the status screen: row 0 is the title, rows 1-2
	 * are item 0 plain and selected, rows 3-4 are item 1.
	 */
	private byte[][] textRects = { { 0, 0, 57, 14 }, { 0, 14, 27, 14 }, { 28, 14, 27, 14 }, { 0, 28, 27, 14 }, { 28, 28, 27, 14 } }; 

	private boolean fromMenu = false; 
	private int layoutY = 208; 
	private int layoutX = 116; 
	/**
	 * Per-role horizontal offset added to the centre column 88 when the role picture is drawn.
	 */
	private final int[] thumbOffsets = { -7, 0, 3 }; 
	private int menuY = 108; 
	private int cursorY = 86; 
	private int cursorX = 18; 

	private int lineOffset = 1; 
	/**
	 * Button label rects in iconImages[5], two per label (even and odd variant); paintStatus picks
	 * label*2+variant.
	 */
	private byte[][] clipRects = { { 1, 1, 28, 13 }, { 0, 15, 30, 15 }, { 31, 1, 28, 13 }, { 30, 15, 30, 15 }, { 9, 31, 13, 13 }, { 8, 45, 15, 15 }, { 31, 31, 28, 13 }, { 30, 45, 30, 15 } }; 

	/**
	 * Gallery view state: 0 shows an unlocked page, 1 the purchase prompt, 2 the result of a
	 * failed purchase, 3 a message shown when the previous page is still locked.
	 */
	private byte subState; 
	private short baseY = 80; 
	private short[][] cardRects = { { 0, 0, 24, 12 }, { 0, 12, 24, 12 }, { 0, 24, 24, 12 }, { 0, 36, 24, 12 }, { 0, 48, 24, 12 }, { 0, 60, 24, 12 }, { 0, 72, 24, 12 } }; 
	/**
	 * Mode ids 25, 30, 31, 32 and 24, which paint without the soft key bar.
	 */
	private final byte[] noBarModes = { 0x19, 0x1e, 0x1f, 0x20, 0x18 }; 

	/**
	 * Portrait indexes per role and page; the first entry is the full-screen background and any
	 * further entries are overlays placed by drawStage.
	 */
	private final byte[][][] stageFrames = { { { 15, 0 }, { 15, 1 }, { 15, 2 }, { 15, 3 }, { 15, 4 } }, { { 15, 5 }, { 15, 6 }, { 15, 7 }, { 15, 8 }, { 15, 9 } }, { { 15, 10 }, { 15, 11, 10 }, { 15, 12, 10 }, { 15, 13 }, { 15, 14 } } }; 

	/**
	 * For each role, the game level from which each of its first stages is shown by viewCG; roles
	 * 0 and 1 have one entry, so they always show stage 0.
	 */
	private final byte[][] viewStages = { { 0 }, { 0 }, { 0, 3, 6 } };
	/**
	 * Level thresholds per role used by viewStageOf and canUseRole; roleBase is added to the
	 * matched position to get the stage.
	 */
	private final byte[][] roleStages = { { 2, 5, 8, 0xa }, { 2, 5, 8, 0xa }, { 8, 0xa } };
	private byte[] roleBase = { 1, 1, 3 };
	/**
	 * Page count per role, taken from stageFrames; each role currently has 5.
	 */
	private int[] stageCounts = { stageFrames[0].length, stageFrames[1].length, stageFrames[2].length }; 
	private int viewRole; 
	private int viewStage; 
	private final short[] stageX = { 59, 10 };
	/**
	 * Card y positions indexed first by choice count and then by option; for example, 3 choices
	 * sit at y 32, 73 and 114.
	 */
	private short[][] cardPositions = { { 0 }, { 0 }, { 32, 73 }, { 32, 73, 114 }, { 32, 73, 114, 155 }, { 25, 62, 99, 136, 173 } }; 
	/**
	 * Rows of {x, y, height} in the label sheets images[7] and images[8]; the row index is the
	 * position of the text id in cardIds.
	 */
	private short[][] cardRectsFull = { { 0, 0, 24 }, { 0, 24, 12 }, { 0, 36, 12 }, { 0, 48, 12 }, { 0, 60, 12 }, { 0, 72, 12 }, { 0, 84, 12 }, { 0, 96, 12 }, { 0, 108, 24 } }; 
	private byte[] cardIds = { 2, 0xe, 0x10, 0x15, 4, 6, 0x27, 0x24, 12 };

	/**
	 * Line cache shared by all three text-wrapping helpers; it is static, so the split lines
	 * survive between frames and calls.
	 */
	private static Vector wrapLines = new Vector(3, 3); 
	/**
	 * Source rects {x, y, w, h} in the item glyph image; the n-th line starting with "_A" in
	 * drawColoredText uses row n-1.
	 */
	private static final int[][] glyphIndex = { { 1, 9, 6, 13 }, { 8, 8, 13, 14 }, { 22, 14, 17, 8 }, { 39, 13, 16, 9 }, { 57, 11, 10, 11 }, { 83, 9, 12, 13 }, { 69, 8, 12, 14 }, { 96, 8, 13, 11 }, { 108, 9, 11, 13 }, { 122, 8, 12, 14 }, { 134, 8, 13, 14 }, { 149, 8, 11, 12 }, { 162, 8, 11, 15 }, { 232, 5, 11, 13 } }; 
	
	/**
	 * Nulls each portrait slot but keeps the array, so loadImage can refill individual slots
	 * without reallocating it.
	 */
	protected final void clearImages() {
		if (this.portraitImages != null) {
			for (int i = 0; i < this.portraitImages.length; i++)
				if (this.portraitImages[i] != null) {
					this.portraitImages[i] = null;
				}
		}
	}

	/**
	 * Resets mode 7 to two options, texts 26 and 25, with action 0 each; confirming them therefore
	 * does nothing, and the settings change only through left/right in update.
	 */
	private void initOptionMode() {
		int idx = indexOfMode(7);
		
		this.modeTable[idx][7] = 2;
		this.modeTable[idx][8] = 26;
		this.modeTable[idx][9] = 0;
		this.modeTable[idx][10] = 25;
		this.modeTable[idx][11] = 0;
	}

	public final int getRole() { return this.roleIndex; }

	/**
	 * Handles one frame of input. When column 1 of the current row is non-zero, a branch for that
	 * mode runs first, and a true handled flag ends the frame. Otherwise control reaches the
	 * generic code, which wraps the cursor up and down, confirms through the row's action or its
	 * choice pairs, and runs the back action.
	 */
	public final void update() {
		int curMode = currentMode();
		// modeIndex is re-derived from the mode id each call; currentRow aliases the table row, so
		// edits made by setModeData are seen through it immediately.
		this.currentRow = null;
		for (int i = 0; i < this.modeTable.length; i++) {
			if (this.modeTable[i][0] == curMode) {
				this.modeIndex = i;
				this.currentRow = this.modeTable[i];
				break;
			}
		}
		if (this.currentRow[1] != 0) {
			boolean handled = false;
			
			switch (currentMode()) {
			case 9: 
			case 8:
				handled = false;
				// While down-scrolling is allowed, held bits 0x900 move the text up by 15; bits
				// 0x404 move it back down while scrollUpFlag is set.
				if (this.scrollDownFlag && (InputState.held & 0x900) != 0) {
					this.scrollY -= 15;
					handled = true;
				} else if (this.scrollUpFlag && (InputState.held & 0x404) != 0) {
					this.scrollY += 15;
					handled = true;
				}
				// A scrollY below 38 means the text has moved up from its start, so scrolling back
				// is allowed; for example, one step from 38 gives 23 and sets the flag.
				if (this.scrollY - 20 < 18)
					this.scrollUpFlag = true;
				else
					this.scrollUpFlag = false;
				// itemBottomY comes from the previous paint, so this flag lags one frame behind
				// the drawn text.
				if (this.itemBottomY > 190)
					this.scrollDownFlag = true;
				else
					this.scrollDownFlag = false;
				break;
			case 17: 
				break;
			case 33:
			case 34:
			case 37: 
				break;
			case 15: 
				break;
			case 27: 
				// If none of the three item states hold, mode 27 returns to mode 1; otherwise it
				// falls through into the role selection code of mode 16.
				if (!unnamed.ItemShop.menu.isBought(0) && !unnamed.ItemShop.menu.isActive(0) && !unnamed.ItemShop.menu.isReady(0)) {
					changeMode(1);
					break;
				}
			case 16: 
				this.roleIndex = this.cursor;
				// Left and right cycle the role cursor through 0..2 with wraparound, for example 0
				// left to 2.
				if (InputState.isLeft() || InputState.isRight()) {
					if (InputState.isLeft()) {
						this.cursor--;
						this.cursor = this.cursor < 0 ? 2 : this.cursor;
					} else {
						this.cursor++;
						this.cursor = this.cursor >= 3 ? 0 : this.cursor;
					}
					this.roleIndex = this.cursor;
				}
				if (currentMode() == 27) {
				    // 0xffffffef is -17 as an int, so a filled slot lets confirm start the game;
				    // otherwise the left key is cleared and confirm does nothing.
				    boolean slotFilled = GameUtil.canvas.isSlotFilled(this.cursor);
					if (!slotFilled)
						setModeData(0, 0);
					else
						setModeData(24, 0xffffffef);
				
				} else {
				    // 0xffffffe0 is -32, which opens the gallery; pageIndex is reset so the
				    // gallery always opens at the first page.
				    boolean  slotComplete = GameUtil.canvas.isSlotComplete(this.cursor);
					this.pageIndex = 0;
					if (!slotComplete)
						setModeData(0, 0);
					else
						setModeData(24, 0xffffffe0);
				}
				break;
			case 30: 
				if (InputState.isUp() || InputState.isDown()) {
					// Up/down switches between the two shop items and resets the button choice to
					// its first option.
					this.cursor = this.cursor == 0 ? 1 : 0;
					this.subCursor = this.cursor;
					this.optionState = 0;
					handled = true;
				} else if (InputState.isLeft() || InputState.isRight()) {
					this.optionState = this.optionState == 1 ? 0 : 1;
					// 0xffffffe6 is -26, which checks and buys the selected item; 0x25 is 37,
					// which goes to mode 37.
					if (this.optionState == 0)
						setModeData(34, 0xffffffe6);
					else
						setModeData(34, 0x25);
					handled = true;
				} else if (InputState.confirm()) {
					handleAction(this.modeTable[modeIndex][3]);
					handled = true;
				}
				break;
			case 22: 
				handled = false;
				// handled is set only when the page actually changes, so that pressing at either
				// end does not reload images.
				if (InputState.isLeft()) {
					if (this.cursor > 0)
						handled = true;
					this.cursor--;
					this.cursor = this.cursor <= 0 ? 0 : this.cursor;
				} else if (InputState.isRight()) {
					this.cursor++;
					if (this.cursor < this.stageCounts[this.roleIndex])
						handled = true;
					// Clamps the page to the last one, for example 4 when stageCounts is 5.
					this.cursor = this.cursor < this.stageCounts[this.roleIndex] ? this.cursor : this.stageCounts[this.roleIndex] - 1;
				} 
				this.viewStage = this.pageIndex = this.cursor;
				if ((handled) && (InputState.isLeft() || InputState.isRight())) {
					handled = false;
					// Records[3] holds one entry per page at role*8+page, for example role 1, page
					// 2 gives index 10.
					if (isFlagged(this.roleIndex * 8 + this.pageIndex)) {
						loadStage(this.roleIndex, this.pageIndex);
						setModeData(0, 0);
						setModeDataAlt(0x29, 0x10);
						this.subState = 0;
						handled = true;
					} else {
						loadImage(15);
						// On page 0 this test is false, so the first page always offers the
						// purchase prompt when locked.
						if (this.pageIndex < 1 ? false : GameUtil.canvas.records[3][this.roleIndex * 8 + this.pageIndex - 1] == 0) {
							setModeData(0, 0);
							setModeDataAlt(0x29, 0x10);
							this.subState = 3;
							handled = true;
						} else {
							this.subState = 1;
							setModeData(24, 14);
							handled = true;
						}
					}
					// The branch always reports handled, so the generic confirm and back code is
					// skipped on a frame in which the page changed.
					handled = true;
				} 
				break;
				
				
			case 24: 
				if (InputState.isLeft() || InputState.isRight()) {
					// 0xffffffde is -34, which completes the purchase; 30 returns to the shop
					// screen.
					this.cursor = this.cursor == 0 ? 1 : 0;
					this.optionState = this.cursor;
					if (this.optionState == 0)
						setModeData(24, 0xffffffde);
					else
						setModeData(24, 30);
					handled = true;
				} else if (InputState.confirm()) {
					handleAction(this.modeTable[modeIndex][3]);
					handled = true;
				}
				break;
			case 7: 
				// The left key (text 24, action 13) appears only when the cursor is on the last
				// option and that option has text 0x14.
				if (this.cursor == this.currentRow[7] - 1 && this.modeTable[this.modeIndex][8 + this.cursor * 2] == 0x14)
					setModeData(24, 13);
				else
					setModeData(0, 0);
				if (InputState.isUp()) {
					if (this.cursor > 0)
						this.cursor--;
					handled = true;
				} else if (InputState.isDown()) {
					if (this.cursor < this.currentRow[7] - 1)
						this.cursor++;
					handled = true;
				} else if (InputState.isLeft()) {
					if (this.cursor == 0) {
						// Left and right both toggle the sound setting between 0 and 1, turning
						// music and effects on or off together.
						GameUtil.settings[0] = (byte) ((GameUtil.settings[0] + 1) % 2);
						SoundManager.getInstance().setMusicEnabled(GameUtil.settings[0] != 0);
						SoundManager.getInstance().setEffectsEnabled(GameUtil.settings[0] != 0);
						if (GameUtil.settings[0] == 0)
							SoundManager.getInstance().stop();
						else if (GameUtil.settings[0] == 1)
							SoundManager.getInstance().play(4, true);
					} else if (this.cursor == 1) {
						// (s+2)%3 steps the volume backwards (0 to 2, 2 to 1); (s+1)*100/3 gives a
						// volume of 33, 66 or 100.
						GameUtil.settings[1] = (byte) ((GameUtil.settings[1] + 2) % 3);
						SoundManager.setVolume((GameUtil.settings[1] + 1) * 100 / 3);
					} else if (this.cursor == 2 && this.modeTable[this.modeIndex][8 + this.cursor * 2] == 0x23) {
						int itemCount = this.unlockedItems.size();
						
						// Steps back through the owned items with wraparound; with 3 items, index
						// 0 goes to 2.
						this.listIndex = (byte) ((this.listIndex + itemCount - 1) % itemCount);//0-2
				
					}
					handled = true;
				} else if (InputState.isRight()) {
					if (this.cursor == 0) {
						GameUtil.settings[0] = (byte) ((GameUtil.settings[0] + 1) % 2);//0-1
						SoundManager.getInstance().setMusicEnabled(GameUtil.settings[0] != 0);
						SoundManager.getInstance().setEffectsEnabled(GameUtil.settings[0] != 0);
						if (GameUtil.settings[0] == 0)
							SoundManager.getInstance().stop();
						else if (GameUtil.settings[0] == 1)
							SoundManager.getInstance().play(4, true);
					} else if (this.cursor == 1) {
						GameUtil.settings[1] = (byte) ((GameUtil.settings[1] + 1) % 3);//0-2
						SoundManager.setVolume((GameUtil.settings[1] + 1) * 100 / 3);
					} else if (this.cursor == 2 && this.modeTable[this.modeIndex][8 + this.cursor * 2] == 0x23) {
						int itemCount = this.unlockedItems.size();
						this.listIndex = (byte) ((this.listIndex + 1) % itemCount);//0-2
					}
					handled = true;
				}
				break;
			case 14: 
				if (InputState.isUp() || InputState.isDown()) {
					this.cursor = this.cursor == 0 ? 1 : 0;
				}
				// Cursor 1 sets action 0x16 (22), which returns to the page view; cursor 0 sets
				// 0xffffffe7 (-25), which buys the page.
				if (this.cursor == 1)
					setModeData(24, 0x16);
				else
					setModeData(24, 0xffffffe7);
				// Only cursor movement counts as handled, so confirm and back still reach the
				// generic code below.
				handled = InputState.isUp() || InputState.isDown();
			
				break;
			}
			if (handled == true)
				return;
		}
		boolean hasBackKey = false;
		// A non-zero right soft key text in column 4 is what enables the back key.
		if (this.currentRow[4] != 0)
			hasBackKey = true;
		// Vertical wraparound applies only when option flags bit 2 is set and the row has choices;
		// for example, cursor 0 moving up with 5 choices becomes 4.
		if (this.currentRow[7] > 0 && (this.currentRow[6] & 2) != 0 && InputState.isUp()) {
			this.cursor--;
			this.cursor = this.cursor < 0 ? this.currentRow[7] - 1 : this.cursor;
			return;
		}
		if (this.currentRow[7] > 0 && (this.currentRow[6] & 2) != 0 && InputState.isDown()) {
			this.cursor++;
			this.cursor = this.cursor >= this.currentRow[7] ? 0 : this.cursor;
			return;
		}
		if (InputState.confirm()) {
			// With no fixed action, confirm runs the action paired with the cursor; for example,
			// in mode 1 cursor 2 reads index 8+4+1=13, which is 7, so mode 7 opens.
			if (this.currentRow[2] != 0 && this.currentRow[3] == 0 && this.currentRow[7] > 0)
				handleAction(this.currentRow[8 + (this.cursor << 1) + 1]);
			else if (this.currentRow[2] != 0 && this.currentRow[3] != 0)
				handleAction(this.currentRow[3]);
			return;
		}
		// The back action comes from column 5; in mode 1 it is 17.
		if (hasBackKey && InputState.back()) {
			handleAction(this.currentRow[5]);
			return;
		}
	}

	/**
	 * Rebuilds mode 37's list of two choices from the saved flag and the state of item 0. The
	 * first pair becomes text 6 with mode 27, or text 4 with 0xffffffe1 (-31). The second pair is
	 * always text 39 with mode 16, and the entries past the count are filled as well.
	 */
	private void initSaveMode() {
		GameUtil.canvas.saved = GameUtil.canvas.isUnlocked();
		int index = indexOfMode(37);
		if (unnamed.ItemShop.menu.isBought(0) && GameUtil.canvas.saved) {
			this.modeTable[index][7] = 2;
			this.modeTable[index][8] = 6;
			this.modeTable[index][9] = 27;
			this.modeTable[index][10] = 39;
			this.modeTable[index][11] = 16;
			this.modeTable[index][12] = 36;
			this.modeTable[index][13] = 30;
			this.modeTable[index][14] = 52;
			this.modeTable[index][15] = 33;
		} else {
			this.modeTable[index][7] = 2;
			this.modeTable[index][8] = 4;
			this.modeTable[index][10] = 39;
			this.modeTable[index][9] = 0xffffffe1;
			this.modeTable[index][11] = 16;
			this.modeTable[index][12] = 36;
			this.modeTable[index][13] = 30;
			this.modeTable[index][14] = 52;
			this.modeTable[index][15] = 33;
		}
	}

	/**
	 * Runs an action code. Positive codes are mode ids passed to changeMode. Negative codes run
	 * the effects listed in the switch. Zero matches no case and does nothing, which is how table
	 * rows mark inert choices.
	 */
	private void handleAction(int newMode) {
		new StringBuffer(" usrAction2---newMode = ").append(newMode).toString();
		if (newMode > 0) {
			changeMode(newMode);
			return;
		}
		switch (newMode) {
		// Both -44 and -43 switch the canvas to state 13, restart its loading sequence and stop
		// sound.
		case -44: 
			GameUtil.canvas.setState((byte) 13);
			MainCanvas.sequence = 0;
			GameUtil.canvas.percent = 0;
			SoundManager.getInstance().stop();
			break;
		case -45: 
			SoundManager.getInstance().stop();
			GameUtil.canvas.setState((byte) 14);
			MainCanvas.sequence = 0;
			GameUtil.canvas.percent = 0;
			break;
		case -21: 
			GameUtil.canvas.setState((byte) 0);
			// handleAction(0) matches no case, so only the state change to 0 has an effect.
			handleAction(0);
			break;
		case -20: 
			// Wipes saved records, then rebuilds both menus that depend on them before returning
			// to the options screen.
			GameUtil.canvas.resetRecord();
			initSaveMode();
			initOptionMode();
			handleAction(7);
			break;
		case -19: 
			GameUtil.canvas.stopped = true;
			break;
		case -24: 
			// Frees the running level before returning to mode 1 and canvas state 3.
			if (GameUtil.engine != null) {
				GameUtil.engine.clearLevel();
				GameUtil.engine = null;
			}
			handleAction(1);
			initSaveMode();
			GameUtil.canvas.setState((byte) 3);
			break;
		case -22: 
			break;
		case -32: 
			// Opens the gallery at pageIndex for the current role. An unlocked page loads its
			// images at once. A locked page shows the background at portrait index 15 and either
			// the purchase prompt or the locked-previous message.
			this.viewRole = this.roleIndex;
			changeMode(22);
			if (isFlagged(this.roleIndex * 8 + this.pageIndex)) {
				loadStage(this.viewRole, this.pageIndex);
				setModeData(0, 0);
				setModeDataAlt(0x29, -39);
				this.subState = 0;
				this.cursor = this.pageIndex;
				this.viewStage = this.pageIndex;
			} else {
				loadImage(15);
				if (this.pageIndex < 1? true :  isFlagged(this.roleIndex * 8 + this.pageIndex - 1)) {
					this.subState = 1;
					setModeData(24, 14);
				} else {
					setModeData(0, 0);
					this.subState = 3;
				}
			}
			break;
		case -31: 
			if (GameUtil.canvas.saved)
				changeMode(15);
			else
				changeMode(27);
			break;
		
		case -34: 
			// Marks the item as owned, pays for it, adds its id (subCursor+1) to the options list
			// and saves before showing mode 32.
			GameUtil.canvas.records[2][this.subCursor] = 1;

			GameUtil.canvas.score -= itemCosts[this.subCursor];
			if (this.subCursor < 2)
				this.unlockedItems.addElement(new Integer(this.subCursor + 1));
			initOptionMode();
			GameUtil.canvas.saveRecords();
			handleAction(32);
			break;
		case -17: 
			// The first call remembers the role. Later, when a different role is started and the
			// first role's records[0][role*2] equals 2, that role's stored level is set to 1.
			if (this.lastRole == -1)
				this.lastRole = this.roleIndex;
			else if (this.lastRole != this.roleIndex && GameUtil.canvas.records[0][this.lastRole * 2] == 2)
				GameUtil.canvas.records[0][this.lastRole * 2 + 1] = 1;
			// Images are freed before the game stage is created, so loadImages must run again
			// before this screen paints.
			releaseImages();
			GameUtil.engine = new GameStage();
			// A stored level of 0 means none has been saved yet, so the game starts at level 1;
			// the engine's level is written back to records.
			GameUtil.engine.level = GameUtil.canvas.records[0][this.roleIndex * 2 + 1] != 0 ? GameUtil.canvas.records[0][this.roleIndex * 2 + 1] : 1;
			GameUtil.canvas.records[0][this.roleIndex * 2 + 1] = GameUtil.engine.getLevel();
			if (GameUtil.engine.getLevel() == 1)
				GameUtil.engine.setState(3);
			else
				GameUtil.engine.setState(1);
			viewCG(GameUtil.engine.getLevel());
			GameUtil.engine.loadText();
			
			GameUtil.canvas.setState((byte) 5);
			
			dirtyFlag = false;
			break;
		case -25: 
			// Affordability is checked before changeMode, which resets the cursor but not
			// pageIndex or roleIndex.
			boolean affordable = GameUtil.canvas.score >= priceTable[roleIndex][pageIndex];
			changeMode(22);
			if (affordable) {
				GameUtil.canvas.records[3][this.roleIndex * 8 + this.pageIndex] = 1;
				GameUtil.canvas.score -= priceTable[this.roleIndex][this.pageIndex];
				// Uses viewRole, which action -32 set when the gallery was opened.
				loadStage(this.viewRole, this.pageIndex);
				this.subState = 0;

				GameUtil.canvas.saveRecords();
			} else {
				this.subState = 2;
			}
			setModeData(0, 0);
			setModeDataAlt(0x29, 0x10);
			// Puts the page cursor back on the current page, because changeMode reset it to 0.
			this.cursor = this.pageIndex;
		
			break;
		case -26:
			// Owned items go to mode 31, unaffordable ones to mode 25, and otherwise mode 24 asks
			// for confirmation with action -34.
			boolean itemOwned = 1 == GameUtil.canvas.records[2][this.subCursor];
			if (itemOwned)
				changeMode(31);
			else {
				if (GameUtil.canvas.score < itemCosts[this.subCursor])
					changeMode(25);
				else {
					changeMode(24);
					setModeData(24, 0xffffffde);
				}
			}
			break;
		case -28: 
			break;
		case -39: 
			clearImages();
			this.pageIndex = 0;
			changeMode(16);
			// changeMode has just restored the saved role cursor when returning from mode 22 or
			// 14, so roleIndex picks up that role.
			this.roleIndex = this.cursor;
			break;
		case -35:
			GameUtil.canvas.resetRecord();
			initSaveMode();
			initOptionMode();
			handleAction(27);
			break;
		case -47: 
			unnamed.ItemShop.enableUrl();
			GameUtil.canvas.stopped = true;
			break;
		case -37:
			// Stores the chosen level (cursor+1) for the role and then starts the game through
			// -17.
			GameUtil.canvas.records[0][this.roleIndex * 2 + 1]
					= (byte) (this.cursor + 1);
			this.handleAction(-17);
			break;
		case -36:
			this.roleIndex = this.cursor;

			handleAction(0x22);
			break;
		case -43:
			GameUtil.canvas.setState((byte) 13);
			MainCanvas.sequence = 0;
			GameUtil.canvas.percent = 0;
			SoundManager.getInstance().stop();
			break;
		case -42:
			this.animItemImage = null;
			this.handleAction(1);
			break;
		
		}
	}


	private void changeMode(int newMode) {
		new StringBuffer("cur mode = ").append(currentMode()).append("   new mode = ").append(newMode).toString();
		
		this.optionState = 0;
		this.prevMode = currentMode();
		// The cursor is saved under the old row before modeIndex changes; the mask keeps it within
		// 0..127.
		this.savedCursors[this.modeIndex] = (byte) (this.cursor & 0x7f);
		this.modeIndex = indexOfMode(newMode);
		this.cursor = 0;
		initNewMode();
		this.scrollDownFlag = false;
		this.scrollUpFlag = false;
	}

	/**
	 * Applies the entry rules of the new mode. It restores a saved cursor for returns to mode 1
	 * (from 17, 9, 8, 41, 7 or 37), to mode 16 (from 22 or 14) and to mode 22 (from 14). It also
	 * resets scrolling, loads or frees role thumbnails, and drops the item animation when leaving
	 * mode 8.
	 */
	private void initNewMode() {
		boolean backToMenu = false;
		boolean backToRoles = false;
		boolean backToPages = false;
		if (currentMode() == 1
				&& (this.prevMode == 17 || this.prevMode == 9 || this.prevMode == 8 || this.prevMode == 0x29 || this.prevMode == 7 || this.prevMode == 0x25))
			backToMenu = true;
		if (currentMode() == 16 && (this.prevMode == 22 || this.prevMode == 14))
			backToRoles = true;
		if (currentMode() == 22 && this.prevMode == 14)
			backToPages = true;
		if (backToMenu || backToRoles || backToPages)
			this.cursor = this.savedCursors[indexOfMode(currentMode())];
		if (currentMode() == 9 || currentMode() == 8)
			this.scrollY = 38;
		if (currentMode() == 0x25 && this.prevMode == 30)
			this.modeTable[indexOfMode(30)][3] = 0xffffffe6;
		if (currentMode() == 16 || currentMode() == 27) {
			if (this.thumbnailImages == null) {
				this.thumbnailImages = new Image[this.thumbIds.length];
				for (int i = this.thumbnailImages.length - 1; i >= 0; i--)
					this.thumbnailImages[i] = GameUtil.loadImage(ImagePaths.paths[this.thumbIds[i]]);
			}
		} else if (this.thumbnailImages != null) {
			for (int i = this.thumbnailImages.length - 1; i >= 0; i--)
				this.thumbnailImages[i] = null;
			this.thumbnailImages = null;
		}
		if (currentMode() != 8 && this.animItemImage != null)
			this.animItemImage = null;
	}

	/**
	 * Returns the row of the given mode id, or modeTable.length when no row matches, which is not
	 * a valid row index.
	 */
	private final int indexOfMode(int curMode) {
		for (int i = 0; i < this.modeTable.length; i++) {
			if (this.modeTable[i][0] == curMode)
				return i;
		}
		return this.modeTable.length;
	}

	/**
	 * A page counts as unlocked only when its records[3] entry is exactly 1.
	 */
	private static boolean isFlagged(int index) {
		return GameUtil.canvas.records[3][index] == 1;
	}

	/**
	 * Loads one step per call and updates the progress percent. Index 0 creates the arrays. With
	 * loadInit set, 1..6 load icon sprites and 7..20 load UI images; any later index loads fonts,
	 * sets up menus and switches to state 3. Without it, 1..14 reload UI images and a later index
	 * switches back to the menu.
	 */
	public final void loadImages(int index, boolean loadInit) {
		if (index == 0) {
			if (this.images == null)
				this.images = new Image[14];
			if (this.iconImages == null)
				this.iconImages = new Image[6];
		} else if (loadInit && index <= this.iconImages.length) {
			String path = SpritePaths.paths[index - 1];
			this.iconImages[index - 1] = GameUtil.loadImage(path);
		} else if (loadInit && index <= this.iconImages.length + this.images.length) {
			int i = index - this.iconImages.length - 1;
			String path = UiImagePaths.paths[i];
			this.images[i] = GameUtil.loadImage(path);
		} else if (loadInit) {
			font = Font.getFont(0, 0, 8);
			initSaveMode();
			try {
				this.letterFont = new BitmapFont("/letter.bmf");
				this.chaSelFont = new BitmapFont("/cha_sel.bmf");
				this.galleryFont = new BitmapFont("/gallery.bmf");
				this.softFont = new BitmapFont("/soft.bmf");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// savedCursors must exist before changeMode, which writes into it.
			this.savedCursors = new int[this.modeTable.length];
			this.cursor = 0;
			changeMode(1);
			// Item 0 is always present so that listIndex 0 is valid, and each item recorded as
			// owned in records[2] is added after it.
			if (this.unlockedItems.size() == 0)
				this.unlockedItems.addElement(new Integer(0));
			for (int i = 1; i < 3; i++)
				if (GameUtil.canvas.records[2][i - 1] == 1)
					this.unlockedItems.addElement(new Integer(i));
			
			this.listIndex = 0;
			initOptionMode();
			changeMode(1);
			
			GameUtil.canvas.setMinFrameTime(62L);
			GameUtil.canvas.setState((byte) 3);
		} else if (!loadInit && index <= this.images.length) {
			String path = UiImagePaths.paths[index - 1];
			this.images[index - 1] = GameUtil.loadImage(path);
		} else if (!loadInit) {
			initSaveMode();
			
			GameUtil.canvas.setMinFrameTime(62L);
			GameUtil.canvas.setState((byte) 3);
			
			// When not coming from the menu, this returns to role selection (mode 27) with the
			// cursor on the last played role.
			changeMode(this.fromMenu? 1 : 27);
			if (!this.fromMenu)
				this.cursor = this.roleIndex;
			MainCanvas.sequence = 0;
			GameUtil.canvas.percent = 0;
		}
		// Progress is index*100 over the step count; for example, index 10 of 20 gives 50.
		int imgCount = loadInit ? 20 : 14;
		GameUtil.canvas.percent = index * 100 / imgCount;
	}

	/**
	 * Draws the current mode with its own layout, then the soft key bar. Anchors are MIDP Graphics
	 * flags: 3 is HCENTER|VCENTER, 17 is TOP|HCENTER, 20 is TOP|LEFT, 24 is TOP|RIGHT and 33 is
	 * BOTTOM|HCENTER.
	 */
	public final void paint(Graphics g) {
		g.setFont(font);
		switch (currentMode()) {
		case 7: 
		case 13: 
			paintStageSelect(g);
			break;
		case 8:
		case 9: {
			g.drawImage(this.images[13], 88, 104, 3);
			g.drawImage(this.images[5], 88, 104, 3);
			// The current clip is saved so that the scrolled text can be clipped to its panel and
			// the clip restored before the arrows and soft keys are drawn.
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			if (this.scrollUpFlag)
				DrawUtil.drawEx(g, this.iconImages[2], 88, 20, 17, 4096);
			g.setClip(15, 38, 146, 132);
			g.setColor(0xffffff);
			if (currentMode() == 8) {
				String itemText = MainCanvas.texts[49];
				if (this.animItemImage == null)
					this.animItemImage = GameUtil.loadImage("/animation/item");
				// The returned y is the bottom of the text; adding 22 gives the value update
				// compares against 190.
				this.itemBottomY = drawColoredText(g, 0xffffff, this.animItemImage, itemText, 88, this.scrollY, 17) + 22;
			} else if (currentMode() == 9) {
				this.itemBottomY = drawWrapped(g, MainCanvas.texts[51], 88, this.scrollY, 17) + 22;
			}
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			if (this.scrollDownFlag)
				DrawUtil.drawEx(g, this.iconImages[2], 88, 188, 33, 28672);
			break;
		}
		case 16: 
		case 27: 
			g.drawImage(this.images[13], 0, 0, 20);
			// A filled slot (mode 27) or a completed slot (mode 16) shows the role thumbnail;
			// otherwise a placeholder picture and a banner are drawn.
			if (currentMode() == 27 && GameUtil.canvas.isSlotFilled(this.cursor) || currentMode() == 16 && GameUtil.canvas.isSlotComplete(this.cursor))
				g.drawImage(this.thumbnailImages[this.cursor], 88 + this.thumbOffsets[this.cursor], 208, 33);
			else {
				g.drawImage(this.images[0 + this.cursor], 88 + this.thumbOffsets[this.cursor], this.layoutY, 33);
				g.drawImage(this.images[9], 88, this.menuY - 12, 33);
			}
			g.drawImage(this.iconImages[4], 88, this.menuY, 0x11);
			
			// Shifting the time by 9 bits toggles the arrows every 512 ms.
			if ((System.currentTimeMillis() >> 9) % 2L == 1L) {
				g.drawImage(this.iconImages[2], 176 - this.cursorX, this.cursorY, 24);
				DrawUtil.drawEx(g, this.iconImages[2], this.cursorX, this.cursorY, 0, 8192);
			}
			
			{
				this.chaSelFont.drawText(g, "No", 19, 130, 20);
				this.chaSelFont.drawText(g, ".", 37, 130, 20);
				this.chaSelFont.drawText(g, ".", 37, 130, 20);
				this.chaSelFont.drawText(g, String.valueOf(this.cursor + 1), 45, 130, 20);
				int unlockedPages = 0;
				String progress = null;
				if (currentMode() == 16) {
					// Counts the unlocked pages of the role and shows them as, for example, "3/5".
					for (int j = 0; j < this.stageCounts[this.cursor]; j++) {
						if (GameUtil.canvas.records[3][this.cursor * 8 + j] == 1)
							unlockedPages++;
						progress = new StringBuffer(String.valueOf(unlockedPages)).append("/").append(this.stageCounts[this.cursor]).toString();
					}
					this.chaSelFont.drawText(g, progress, 18, 164, 20);
				} else if (GameUtil.canvas.records[0][this.cursor * 2] == 2)
					this.chaSelFont.drawText(g, MainCanvas.texts[0x48], 19, 164, 20);
				else
					this.chaSelFont.drawText(g, new StringBuffer(String.valueOf(GameUtil.canvas.records[0][this.cursor * 2 + 1])).append("/").append(GameUtil.levelCounts[this.cursor]).toString(), 19, 164, 20);
				this.chaSelFont.drawText(g, MainCanvas.texts[0x4a + this.cursor], this.layoutX, 130, 17);
				this.chaSelFont.drawText(g, MainCanvas.texts[0x4d + this.cursor], this.layoutX, 164, 17);
			}
			
			break;
		case 1:
		case 15: 
		case 17: 
		case 41: 
		case 37: 
			paintRoles(g);
			break;
		case 22: 
		case 14: 
			
			// subState 0 draws the unlocked stage; other states draw the locked background with a
			// prompt or message over it.
			if (this.subState == 0) {
				drawStage(g);
				
			} else {
				g.drawImage(this.portraitImages[15], 0, 0, 0);
				g.drawImage(this.iconImages[4], 88, 110, 17);
				if (currentMode() == 14) {
					g.drawImage(this.iconImages[2], 40, 158 + this.cursor * 19 - 2, 0);
					GameUtil.drawRegion(g, this.images[12], 0, 24, 79, 12, 88, 130, 17);
					// The two button labels swap between variants depending on which line the
					// cursor is on.
					int optionIndex = this.cursor == 0 ? 1 : 0;
					int i = optionIndex != 0 ? 1 : 0;
					GameUtil.drawRegion(g, this.iconImages[5], this.clipRects[i][0], this.clipRects[i][1], this.clipRects[i][2], this.clipRects[i][3], 88, 156, 17);
					int j = optionIndex != 0 ? 2 : 3;
					GameUtil.drawRegion(g, this.iconImages[5], this.clipRects[j][0], this.clipRects[j][1], this.clipRects[j][2], this.clipRects[j][3], 88, 175, 17);
				} else {
					boolean showProgress = false;
					g.setColor(0xffffff);
					if (this.subState == 3) {
						drawWrappedLinesSized(g, MainCanvas.texts[67], 88, 138, 3, 20, this.galleryFont, 5);
						showProgress = true;
					} else {
						if (this.subState == 1) {
							this.galleryFont.drawText(g, MainCanvas.texts[62], 88, 120, 17);
							this.chaSelFont.drawText(g, new StringBuffer().append(this.priceTable[this.roleIndex][this.pageIndex]).toString(), 88, 154, 24);
							this.galleryFont.drawText(g, MainCanvas.texts[63], 98, 140, 20);
							this.galleryFont.drawText(g, MainCanvas.texts[69], 25, 160, 20);
							// Scores of 9999999 or more are shown as "9999999+" so that the number
							// fits.
							String scoreText = GameUtil.canvas.score >= 9999999L ? "9999999+" : new StringBuffer().append(GameUtil.canvas.score).toString();
							this.chaSelFont.drawText(g, scoreText, 165, 174, 24);
							showProgress = true;
						}
						if (this.subState == 2)
							GameUtil.drawRegion(g, this.images[12], 0, 48, 79, 12, 88, 153, 17);
					}
					if (showProgress)
						this.chaSelFont.drawText(g, new StringBuffer().append(this.pageIndex + 1).append("/").append(this.stageCounts[this.roleIndex]).toString(), 25, 118, 20);
				}
			}
			if (currentMode() == 22 || currentMode() == 35) {
				// Arrows appear only where another page exists in that direction; GameUtil.wave
				// offsets them so they move.
				if (this.pageIndex >= 1)
					DrawUtil.drawEx(g, this.iconImages[2], GameUtil.wave(-3, 0) + 20, 150, 17, 8192);
				if (this.pageIndex < this.stageCounts[this.roleIndex] - 1)
					g.drawImage(this.iconImages[2], GameUtil.wave(0, 3) + 176 - 20, 150, 17);
			}
			break;
		case 25: 
		case 30: 
		case 31: 
		case 32: 
		case 24: 
			paintStatus(g);
			break;
		}
		
		{
			// The bar occupies the bottom 20 pixels; anchor 36 is BOTTOM|LEFT and 40 is
			// BOTTOM|RIGHT at y 208.
			g.setClip(0, 188, 176, 20);
			boolean noBar = contains(this.noBarModes, currentMode());
			if (!noBar) {
				int i;
				if ((i = this.modeTable[this.modeIndex][2]) != 0)
					this.softFont.drawText(g, MainCanvas.texts[i], 1, 208, 36);
				if ((i = this.modeTable[this.modeIndex][4]) != 0)
					this.softFont.drawText(g, MainCanvas.texts[i], 175, 208, 40);
				g.setClip(0, 188, 176, 20);
			}
		}
		
	}

	/**
	 * Draws a card menu from a mode row, with a description or a small dialog over it. Dialog
	 * modes (17, 13, 41, 15) draw the parent menu from prevMode with its saved cursor, so the menu
	 * stays visible behind them.
	 */
	private void paintRoles(Graphics g) {
		g.drawImage(this.images[13], 0, 0, 0);
		boolean drawBackground = true;
		if (currentMode() == 9 || currentMode() == 8 || currentMode() == 13 || currentMode() == 7)
			drawBackground = false;
		int idx = this.modeIndex;
		int[] curMenuRow = this.modeTable[idx];
		int menuOption = this.cursor;
		boolean showSubmenu = false;
		if (currentMode() == 17 || currentMode() == 13 || currentMode() == 41 || currentMode() == 15)
			showSubmenu = true;
		if (!showSubmenu) {
			menuOption = this.cursor;
		} else {
			idx = indexOfMode(this.prevMode);
			curMenuRow = this.modeTable[idx];
			menuOption = this.savedCursors[idx];
		}
		int choiceCount = curMenuRow[7];
		if (choiceCount > 0) {
			for (int i = 0; i < choiceCount; i++) {
				if (i == menuOption) {
					// Anchor 10 (VCENTER|RIGHT) and 6 (VCENTER|LEFT) place the two halves of a
					// card on either side of x 33.
					g.drawImage(this.images[4], 33, this.cardPositions[choiceCount][i], 10);
					DrawUtil.drawEx(g, this.images[4], 33, this.cardPositions[choiceCount][i], 6, 8192);
				} else {
					g.drawImage(this.images[3], 33, this.cardPositions[choiceCount][i], 10);
					DrawUtil.drawEx(g, this.images[3], 33, this.cardPositions[choiceCount][i], 6, 8192);
				}
				int resId = curMenuRow[8 + i * 2];
				this.drawText(g, resId, 32, 
						 this.cardPositions[choiceCount][i], 3, i == menuOption);
			}
		}
		if (drawBackground)
			g.drawImage(this.images[6], 113, this.baseY, 0x11);
		if (currentMode() == 1 || currentMode() == 37) {
			idx = 8 + this.cursor * 2;
			g.setColor(0xffffff);
			// Choice text id 0x63 uses a built-in string in place of a text table entry; other
			// descriptions use the choice's text id plus 1.
			if (curMenuRow[idx] == 0x63)
				drawWrappedLines(g, "\u8bbf\u95eeQQ\u6e38\u620f\u4e2d\u5fc3", 113, 110, 0x11, 18, null);
			else
				drawWrappedLines(g, MainCanvas.texts[curMenuRow[idx] + 1], 113, 110, 0x11, 18, null);
		}
		if (currentMode() == 0x11 || currentMode() == 15 || currentMode() == 0x29) {
			idx = 100;
			int step = 20;
			if (currentMode() == 0x29) {
				g.setColor(0xffffff);
				idx = drawWrapped(g, MainCanvas.texts[0x21], 113, idx, 0x11);
				step = 17;
				idx -= 10;
			} else {
				g.setColor(0xffffff);
				g.drawString(MainCanvas.texts[0x47], 113, 100, 0x11);
			}
			// The pointer sits one step below idx for cursor 0 and two steps below for cursor 1,
			// matching the two option lines.
			g.drawImage(this.iconImages[2], 73, idx + step * (this.cursor == 0 ? 1 : 2), 0);
			g.drawString(MainCanvas.texts[this.modeTable[this.indexOfMode(currentMode())][8]], 113, idx + step, 0x11);
			g.drawString(MainCanvas.texts[this.modeTable[this.indexOfMode(currentMode())][10]], 113, idx + (step << 1), 0x11);
		}
	}

	/**
	 * Draws either the options list (mode 7) or the two-choice confirm dialog (mode 13) over the
	 * panel background.
	 */
	private void paintStageSelect(Graphics g) {
		g.drawImage(this.images[13], 88, 104, 3);
		g.drawImage(this.images[5], 88, 104, 3);
		int idx = this.modeIndex;
		int[] curOption = this.modeTable[idx];
		if (currentMode() == 7) {
			int y = 50;
			int spacing = 0;
			// Row spacing grows as the choice count shrinks; each row advances by spacing+24, so 2
			// choices sit at y 50 and 106.
			if (curOption[7] == 4)
				spacing = 10;
			else if (curOption[7] == 3)
				spacing = 20;
			else if (curOption[7] == 2)
				spacing = 32;
			
			for (int i = 0; i < curOption[7]; i++) {
				if (i == this.cursor)
					g.drawImage(this.iconImages[2], 13, y - 1, 0);
				if (curOption[8 + i * 2] == 0x1a) {
					this.letterFont.drawText(g, MainCanvas.texts[0x1a], 36, y, 20);
					this.letterFont.drawText(g, ".", 76, y - 6, 20);
					this.letterFont.drawText(g, ".", 76, y - 1, 20);
					this.letterFont.drawText(g, MainCanvas.texts[GameUtil.settings[0] == 1 ? 0x1b : 0x1c], 140, y, 17);
					g.drawImage(this.iconImages[0], 160, y + 2, 17);
					DrawUtil.drawEx(g, this.iconImages[0], 116, y + 2, 0, 8192);
					if (InputState.isRight() && i == this.cursor)
						g.drawImage(this.iconImages[1], 160, y + 2, 17);
					else if (InputState.isLeft() && i == this.cursor)
						DrawUtil.drawEx(g, this.iconImages[1], 116, y + 2, 0, 8192);
				} else if (curOption[8 + i * 2] == 0x19) {
					this.letterFont.drawText(g, MainCanvas.texts[0x19], 36, y, 20);
					this.letterFont.drawText(g, ".", 76, y - 6, 20);
					this.letterFont.drawText(g, ".", 76, y - 1, 20);
					this.letterFont.drawText(g, MainCanvas.texts[0x1d + GameUtil.settings[1]], 140, y, 17);
					g.drawImage(this.iconImages[0], 160, y + 2, 17);
					DrawUtil.drawEx(g, this.iconImages[0], 116, y + 2, 0, 8192);
					if (InputState.isRight() && i == this.cursor)
						g.drawImage(this.iconImages[1], 160, y + 2, 17);
					else if (InputState.isLeft() && i == this.cursor)
						DrawUtil.drawEx(g, this.iconImages[1], 116, y + 2, 0, 8192);
				} else if (!(curOption[8 + i * 2] != 0x23)) {
					//道具
					this.letterFont.drawText(g, MainCanvas.texts[0x23], 36, y, 20);
					this.letterFont.drawText(g, ".", 90, y - 6, 20);
					this.letterFont.drawText(g, ".", 90, y - 1, 20);
					// Shows the owned item selected by listIndex; its name is text 0x3a plus the
					// item id.
					int itemIdx = ((Integer) this.unlockedItems.elementAt(this.listIndex)).intValue();

					this.letterFont.drawText(g, MainCanvas.texts[0x3a + itemIdx], 140, y, 17);
					g.drawImage(this.iconImages[0], 160, y + 2, 17);
					DrawUtil.drawEx(g, this.iconImages[0], 116, y + 2, 0, 8192);
					if (InputState.isRight() && i == this.cursor)
						g.drawImage(this.iconImages[1], 160, y + 2, 17);
					else if (InputState.isLeft() && i == this.cursor)
						DrawUtil.drawEx(g, this.iconImages[1], 116, y + 2, 0, 8192);
				} else {
					this.letterFont.drawText(g, MainCanvas.texts[0x14], 36, y, 20);
				}
				y += spacing + 24;
			}
		} else {
			this.letterFont.drawText(g, MainCanvas.texts[0x47], 88, 60, 17);
			
			// The pointer lands at y 100 or 140, next to the first or second option.
			g.drawImage(this.iconImages[2], 48, 60 + 40 * (this.cursor == 0 ? 1 : 2), 0);
			this.letterFont.drawText(g, MainCanvas.texts[curOption[8]], 88, 100, 17);
			this.letterFont.drawText(g, MainCanvas.texts[curOption[10]], 88, 140, 17);
		}
	}

	/**
	 * Draws value right-aligned so that it ends at x, using 8-pixel-wide digit cells from
	 * digitImg. For example, 305 with spacing 8 and x 169 gives startX 145, and the digits are
	 * drawn at 145, 153 and 161 from the most significant one.
	 */
	private static void drawNumber(Graphics g, long value, int spacing, Image digitImg, int left, int top, int width, int height, int x, int y, int anchor) {
		int digits = GameUtil.digitCount(value);
		int startX = x - spacing * digits;
		for (int i = digits - 1; i >= 0; i--) {
			GameUtil.drawRegion(g, digitImg, left + 8 * (int) (value % 10L), top, 8, 11, startX + i * spacing, y, 20);
			value /= 10L;
		}
	}

	/**
	 * Switches the canvas to the loading state 12 and stops sound; fromMenu later decides whether
	 * loading returns to mode 1 or to role selection.
	 */
	public final void setFromMenu(boolean fromMenu) {
		this.fromMenu = fromMenu;
		GameUtil.canvas.setState((byte) 12);
		GameUtil.canvas.setMinFrameTime(40L);
		MainCanvas.sequence = 0;
		GameUtil.canvas.percent = 0;
		SoundManager.getInstance().stop();
	}

	/**
	 * Draws the shop screen for modes 24, 25, 30, 31 and 32: two item rows with prices, one of
	 * several message banners, and the bottom buttons selected through clipRects.
	 */
	private void paintStatus(Graphics g) {
		g.drawImage(this.images[10], 0, 0, 20);
		GameUtil.drawRegion(g, this.images[11], this.textRects[0][0], this.textRects[0][1], this.textRects[0][2], this.textRects[0][3], 130, 39, 17);
		int leftLabel = 0;
		int loseOption = 0;
		for (int i = 0; i < 2; i++) {
			// The selected item uses the highlighted label row (i*2+2) and the second row of digit
			// glyphs.
			int textRow = this.subCursor == i ? i * 2 + 2 : i * 2 + 1;
			int digitRow = this.subCursor == i ? 1 : 0;
			GameUtil.drawRegion(g, this.images[11], this.textRects[textRow][0], this.textRects[textRow][1], this.textRects[textRow][2], this.textRects[textRow][3], 100, 64 + i * 26, 20);
			if (this.subCursor == i)
				g.drawImage(this.iconImages[2], 83, 64 + i * 26, 20);
			drawNumber(g, this.itemCosts[i], 8, this.iconImages[3], 0, 11 * digitRow, 8, 11, 169, 64 + i * 26 + 1, 24);
		}
		switch (currentMode()) {
		case 31: 
			GameUtil.drawRegion(g, this.images[12], 0, 36, 79, 12, 176, 180, 24);
			loseOption = 3;
			break;
		case 25: 
			GameUtil.drawRegion(g, this.images[12], 0, 48, 79, 12, 176, 180, 24);
			loseOption = 3;
			break;
		case 32: 
			GameUtil.drawRegion(g, this.images[12], 0, 12, 79, 12, 176, 180, 24);
			loseOption = 3;
			break;
		case 30: 
			GameUtil.drawRegion(g, this.images[12], 0, 0, 79, 12, 96 + this.lineOffset, 180, 17);
			
			long curScore = GameUtil.canvas.score;
			// Large scores are capped at 9999999, drawn with spacing 7, and followed by the glyph
			// at column 80 of the digit strip.
			if (curScore >= 9999999L) {
				curScore = 9999999L;
				GameUtil.drawRegion(g, this.iconImages[3], 80, 0, 8, 11, 171, 180, 24);
				drawNumber(g, curScore, 7, this.iconImages[3], 0, 11, 8, 11, 161, 180, 24);
			} else {
				drawNumber(g, curScore, 8, this.iconImages[3], 0, 11, 8, 11, 169, 180, 24);
			}
			leftLabel = 2;
			loseOption = 3;
			break;
		case 24: 
			GameUtil.drawRegion(g, this.images[12], 0, 24, 79, 12, 176, 180, 24);
			leftLabel = 0;
			loseOption = 1;
			break;
		}
		boolean isRowViewMode = false;
		if (currentMode() == 30 || currentMode() == 24)
			isRowViewMode = true;
		// Picks the left button variant; for example, in mode 24 with optionState 0 this is
		// 0*2+1=1, and the right button is 1*2+0=2.
		int idx = leftLabel * 2 + (this.optionState == 0 ? 1 : 0);
		if (isRowViewMode) {
			GameUtil.drawRegion(g, this.iconImages[5], this.clipRects[idx][0], this.clipRects[idx][1], this.clipRects[idx][2], this.clipRects[idx][3], 107, 193, 0);
			g.drawImage(this.iconImages[2], this.optionState == 0 ? 106 : 146, 193, 24);
		}
		// Outside modes 30 and 24 only the right button is drawn, always as entry 3*2+1=7.
		idx = loseOption * 2 + (isRowViewMode ? this.optionState : 1);
		GameUtil.drawRegion(g, this.iconImages[5], this.clipRects[idx][0], this.clipRects[idx][1], this.clipRects[idx][2], this.clipRects[idx][3], 147, 193, 0);
	}

	/**
	 * Drops the UI image array entirely and empties the portrait slots; icons and fonts stay
	 * loaded.
	 */
	private void releaseImages() {
		if (this.images != null) {
			for (int i = 0; i < this.images.length; i++)
				this.images[i] = null;
			this.images = null;
		}
		if (this.portraitImages != null) {
			for (int i = 0; i < this.portraitImages.length; i++)
				this.portraitImages[i] = null;
		}
	}

	private static boolean contains(byte[] arr, int value) {
		boolean found = false;
		for (int i = 0; i < arr.length; i++)
			if (arr[i] == value) {
				found = true;
				break;
			}
		return found;
	}

	/**
	 * Returns whether stageIdx appears in the current role's roleStages list.
	 */
	public final boolean canUseRole(int stageIdx) {
		boolean canUse = false;
		
		for (int i = this.roleStages[this.roleIndex].length - 1; i >= 0; i--) {
			if (this.roleStages[this.roleIndex][i] == stageIdx) {
				canUse = true;
				break;
			}
		}
		return canUse;
	}

	/**
	 * Shows the stage for a game level: it picks the last viewStages entry not above cg. For
	 * example, role 2 at level 5 matches 3 and shows stage 1.
	 */
	public final void viewCG(int cg) {
		this.viewRole = this.roleIndex;
		this.viewStage = 0;
		for (int i = this.viewStages[this.roleIndex].length - 1; i >= 0; i--) {
			if (this.viewStages[this.roleIndex][i] <= cg) {
				this.viewStage = i;
				break;
			}
		}
		new StringBuffer(" viewCGid = ").append(this.viewRole).append("  :").append(this.viewStage).toString();
		loadStage(this.viewRole, this.viewStage);
	}

	/**
	 * Picks roleBase plus the position of the last roleStages entry not above cg, or roleBase
	 * alone when none matches. For example, role 0 at 6 matches 5 and gives 1+1=2.
	 */
	public final void viewStageOf(int cg) {
		this.viewRole = this.roleIndex;

		this.viewStage = this.roleBase[this.roleIndex];
		for (int i = this.roleStages[this.roleIndex].length - 1; i >= 0; i--) {
			if (this.roleStages[this.roleIndex][i] <= cg) {
				this.viewStage = this.roleBase[this.viewRole] + i;
				break;
			}
		}
		loadStage(this.viewRole, this.viewStage);
	}

	/**
	 * Empties all portrait slots first, so that only the listed frames stay in memory, then loads
	 * each frame of the stage.
	 */
	private void loadStage(int roleId, int cgId) {
		new StringBuffer("roleid = ").append(roleId).append("---- stageid=").append(cgId).toString();
		clearImages();
		for (int i = 0; i < this.stageFrames[roleId][cgId].length; i++)
			loadImage(this.stageFrames[roleId][cgId][i]);
	}

	/**
	 * Allocates the 16 portrait slots on first use and loads a slot only if it is empty.
	 */
	private void loadImage(int index) {
		if (this.portraitImages == null)
			this.portraitImages = new Image[16];
		if (this.portraitImages[index] == null)
			this.portraitImages[index] = GameUtil.loadImage(ImagePaths.paths[index]);
	}

	/**
	 * The first frame fills the screen from the top left. A second frame of two is drawn
	 * bottom-centred at 88. With three frames, the second and third are drawn bottom-left at x 59
	 * and 10; for example, role 2, stage 1 draws 15, then 11 at 59, then 10 at 10.
	 */
	public final void drawStage(Graphics g) {
		if (this.portraitImages == null)
			return;
		int frameCount = this.stageFrames[this.viewRole][this.viewStage].length;
		for (int i = 0; i < frameCount; i++) {
			int frameIdx = this.stageFrames[this.viewRole][this.viewStage][i];
			int anchor = 0;
			int drawX = 0;
			int drawY = 0;
			if (frameCount == 2 && i == 1) {
				anchor = 33;
				drawX = 88;
				drawY = 208;
			} else if (frameCount == 3 && i >= 1) {
				drawX = this.stageX[i - 1];
				anchor = 36;
				drawY = 208;
			}
			g.drawImage(this.portraitImages[frameIdx], drawX, drawY, anchor);
		}
	}

	/**
	 * Releases fonts, images and lists and clears the static font and wrapLines, so the wrapping
	 * helpers depend on those statics being set again before use.
	 */
	public final void dispose() {
		clearImages();
		if (this.letterFont != null) {
			this.letterFont.release();
			this.letterFont = null;
		}
		if (this.chaSelFont != null) {
			this.chaSelFont.release();
			this.chaSelFont = null;
		}
		if (this.softFont != null) {
			this.softFont.release();
			this.softFont = null;
		}
		if (this.galleryFont != null) {
			this.galleryFont.release();
			this.galleryFont = null;
		}
		System.gc();
		font = null;
		this.savedCursors = null;
		if (this.unlockedItems != null) {
			this.unlockedItems.removeAllElements();
			this.unlockedItems = null;
		}
		if (wrapLines != null) {
			wrapLines.removeAllElements();
			wrapLines = null;
		}
		System.gc();
	}

	/**
	 * Edits the current row in place, so the change persists when the mode is entered again unless
	 * another step rewrites it.
	 */
	private final void setModeData(int leftText, int action) {
		this.modeTable[this.modeIndex][2] = leftText;
		this.modeTable[this.modeIndex][3] = action;
	}

	/**
	 * Only backAction is stored. The right soft key text is always set to 41.
	 */
	private void setModeDataAlt(int rightText, int backAction) {
		this.modeTable[this.modeIndex][4] = 41;
		this.modeTable[this.modeIndex][5] = backAction;
	}

	private int currentMode() {
		return this.modeTable[this.modeIndex][0];
	}

	/**
	 * Wraps with the Graphics font height as the line height and no bitmap font.
	 */
	private static int drawWrapped(Graphics g, String text, int x, int y, int anchor) {
		return drawWrappedLines(g, text, x, y, anchor, 0, (BitmapFont) null);
	}

	/**
	 * Splits text at '|' into wrapLines and draws the lines that fit in the clip, returning y just
	 * below the last line. The split is reused when the text contains the first cached line. For
	 * example, "A|B" from y 110 with height 18 draws at 110 and 128 and returns 146.
	 */
	private static int drawWrappedLines(Graphics g, String text, int x, int y, int anchor, int lineHeight, BitmapFont font) {
		boolean markerMatched = false;
		if (text == null || text.equals("") || text == "")
			return y;
		int startIdx = 0;
		StringBuffer lineBuf = new StringBuffer();
		int clipTop = g.getClipY();
		int clipHeight = g.getClipHeight();
		g.getClipWidth();
		if (lineHeight == 0)
			lineHeight = g.getFont().getHeight();
		// The cache check lets callers redraw the same text every frame without splitting it
		// again.
		if (wrapLines.size() >= 1 && text.indexOf((String) wrapLines.elementAt(0)) >= 0)
			markerMatched = true;
		if (!markerMatched && wrapLines.size() >= 1)
			wrapLines.removeAllElements();
		while (!markerMatched && startIdx < text.length()) {
			char ch = text.charAt(startIdx);
			// The final character is always appended to the last line, even when it is '|'.
			if (startIdx + 1 >= text.length()) {
				lineBuf.append(ch);
				wrapLines.addElement(lineBuf.toString());
				break;
			}
			if (ch == '|') {
				// An empty segment, such as in "A||B", becomes a single space so that the blank
				// line keeps its height.
				if (lineBuf.length() == 0)
					wrapLines.addElement(" ");
				else
					wrapLines.addElement(lineBuf.toString());
				if (lineBuf.length() > 0)
					lineBuf.delete(0, lineBuf.length());
			} else
				lineBuf.append(ch);
			startIdx++;
		}
		for (int i = 0; i < wrapLines.size(); i++) {
			// Drawing stops at the first line that would cross the clip bottom; lines above the
			// clip top are skipped but still advance y.
			if (y + lineHeight > clipTop + clipHeight) {
				y += lineHeight;
				break;
			}
			if (y < clipTop) {
				y += lineHeight;
			} else {
				g.drawString((String) wrapLines.elementAt(i), x, y, anchor);
				y += lineHeight;
			}
		}
		return y;
	}

	private static boolean isBoundary(char ch) {
		char[] boundaries = { '?', '\uff1f', '\uff01', '!', ',', '\uff0c', '.', '.', '.', '\u3002' };
		boolean isBound = false;
		for (int i = 0; i < boundaries.length; i++)
			if (ch == boundaries[i]) {
				isBound = true;
				break;
			}
		return isBound;
	}

	/**
	 * Like drawWrappedLines, but it also breaks a line after maxWidth characters and draws each
	 * line at x 88, with the bitmap font when one is given. For example, with maxWidth 5,
	 * "abcde,fg" becomes "abcde," and "fg", because a punctuation mark that follows a break joins
	 * the line before it.
	 */
	public static int drawWrappedLinesSized(Graphics g, String text, int x, int y, int anchor, int lineHeight, BitmapFont font, int maxWidth) {
		boolean markerMatched = false;
		if (text == null || text.equals("") || text == "")
			return y;
		int startIdx = 0;
		StringBuffer lineBuf = new StringBuffer();
		int clipTop = g.getClipY();
		int clipHeight = g.getClipHeight();
		g.getClipWidth();
		if (lineHeight == 0)
			lineHeight = g.getFont().getHeight();
		if (wrapLines.size() >= 1 && text.indexOf((String) wrapLines.elementAt(0)) >= 0)
			markerMatched = true;
		if (!markerMatched && wrapLines.size() >= 1)
			wrapLines.removeAllElements();
		while (!markerMatched && startIdx < text.length()) {
			char ch = text.charAt(startIdx);
			if (startIdx + 1 >= text.length()) {
				lineBuf.append(ch);
				wrapLines.addElement(lineBuf.toString());
				break;
			}
			if (ch == '|') {
				if (lineBuf.length() == 0)
					wrapLines.addElement(" ");
				else
					wrapLines.addElement(lineBuf.toString());
				if (lineBuf.length() > 0)
					lineBuf.delete(0, lineBuf.length());
			} else {
				lineBuf.append(ch);
				if (maxWidth > 0 && lineBuf.length() >= maxWidth) {
					if (startIdx + 1 < text.length() && isBoundary(text.charAt(startIdx + 1)))
						lineBuf.append(text.charAt(++startIdx));
					wrapLines.addElement(lineBuf.toString());
					lineBuf.delete(0, lineBuf.length());
					// A '|' right after a forced break is skipped so that it does not produce an
					// extra empty line.
					if (startIdx + 1 < text.length() && text.charAt(startIdx + 1) == '|')
						startIdx++;
				}
			}
			startIdx++;
		}
		// With the system font and centred anchor 3, the block is centred vertically: y is lifted
		// by half of (lines-1)*lineHeight plus one font height, and the anchor becomes
		// TOP|HCENTER.
		if (font == null && anchor == 3) {
			anchor = 17;
			y -= ((wrapLines.size() - 1) * lineHeight + g.getFont().getHeight()) / 2;
		}
		for (int i = 0; i < wrapLines.size(); i++) {
			if (y + lineHeight > clipTop + clipHeight) {
				y += lineHeight;
				break;
			}
			if (y >= clipTop) {
				if (font == null)
					g.drawString((String) wrapLines.elementAt(i), 88, y, anchor);
				else
					font.drawText(g, (String) wrapLines.elementAt(i), 88, y, anchor);
			}
			y += lineHeight;
		}
		return y;
	}

	public static int drawColoredText(Graphics g, int color, Image glyphImg, String text, int x, int y, int anchor) {
		boolean markerMatched = false;
		if (text == null || text.equals("") || text == "")
			return y;
		int glyphIdx = 0;
		int clipTop = g.getClipY();
		int clipHeight = g.getClipHeight();
		g.getClipWidth();
		if (wrapLines.size() >= 1 && text.indexOf((String) wrapLines.elementAt(0)) >= 0)
			markerMatched = true;
		if (!markerMatched && wrapLines.size() >= 1)
			wrapLines.removeAllElements();
		int startIdx = 0;
		StringBuffer lineBuf = new StringBuffer();
		while (!markerMatched && startIdx < text.length()) {
			char ch = text.charAt(startIdx);
			if (startIdx + 1 >= text.length()) {
				lineBuf.append(ch);
				wrapLines.addElement(lineBuf.toString());
				break;
			}
			if (ch == '|') {
				if (lineBuf.length() == 0)
					wrapLines.addElement(" ");
				else
					wrapLines.addElement(lineBuf.toString());
				if (lineBuf.length() > 0)
					lineBuf.delete(0, lineBuf.length());
			} else
				lineBuf.append(ch);
			startIdx++;
		}
		g.setColor(color);
		for (int i = 0; i < wrapLines.size(); i++) {
			String line = (String) wrapLines.elementAt(i);
			// The counter advances even for lines skipped above the clip, so each "_A" line keeps
			// its glyph while the text scrolls.
			if (!line.equals(" ") && line.startsWith("_A"))
				glyphIdx++;
			if (y + 17 > clipTop + clipHeight) {
				y += 17;
				break;
			}
			if (y >= clipTop) {
				if (line.equals(" ") || !line.startsWith("_A"))
					g.drawString(line, x, y, anchor);
				else if (glyphIdx == 14)
					GameUtil.drawRegion(g, glyphImg, glyphIndex[glyphIdx - 1][0], glyphIndex[glyphIdx - 1][1], glyphIndex[glyphIdx - 1][2], glyphIndex[glyphIdx - 1][3], x, y, 0x11);
				else
					GameUtil.drawRegion(g, glyphImg, glyphIndex[glyphIdx - 1][0], glyphIndex[glyphIdx - 1][1], glyphIndex[glyphIdx - 1][2], glyphIndex[glyphIdx - 1][3], x, y, 0x11);
			}
			y += 17;
		}
		return y;
	}

	// Draws a menu label: the QQ icon for id 99, a pre-rendered label from the card sheet
	// when the text id has one, otherwise the plain text.
	private void drawText(Graphics g, int textIdx, int x, int y, int mode, boolean highlightChar) {
		// Finds the text id in cardIds; a match selects the same row of cardRectsFull. For
		// example, text 14 gives row 1, a label 12 pixels high at y 24.
		int cardIdx = -1;
		for (int i = this.cardIds.length - 1; i >= 0; i--) {
			if (textIdx == this.cardIds[i]) {
				cardIdx = i;
				break;
			}
		}
		if (textIdx == 99)
			g.drawImage(highlightChar ? unnamed.ItemShop.qqCenterImage : unnamed.ItemShop.qqCenterSmallImage, x, y, mode);
		else if (cardIdx == -1)
			g.drawString(MainCanvas.texts[textIdx], x, y, 0);
		else if (highlightChar)
			GameUtil.drawRegion(g, this.images[8], this.cardRectsFull[cardIdx][0], this.cardRectsFull[cardIdx][1], 35, this.cardRectsFull[cardIdx][2], x, y, mode);
		else
			GameUtil.drawRegion(g, this.images[7], this.cardRectsFull[cardIdx][0], this.cardRectsFull[cardIdx][1], 34, this.cardRectsFull[cardIdx][2], x, y, mode);
	}
}
