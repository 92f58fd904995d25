/*
 * Runs the game's main loop on its own thread and draws each frame on a fixed 176 by 208
 * full-screen canvas. Each frame the loop reads keys, advances the work for the current byte
 * state, repaints synchronously and then waits out the frame time. The states are the sound-choice
 * screen (8), the title menu (0), the loading steps (10, 11, 12), the story screen (3) and play
 * through GameUtil.engine (5). keyPressed and keyReleased keep a bit mask in InputState.heldKeys
 * and a direction in dirX for the loop to read. Save data is five byte arrays in records, loaded
 * when the title is left and written to the record store "lin" when the loop stops. A pause flag
 * set by hideNotify overrides both update and paint until confirm is pressed.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.AttackSheet;
import unnamed.DrawUtil;
import unnamed.ImagePaths;
import unnamed.Loader;
import unnamed.MenuAnimator;
import unnamed.SoundManager;
import unnamed.SubMode;

public final class MainCanvas
extends FullCanvas
implements Runnable {
    /**
     * Step counter for the loading states: setState resets it to 0 and states 10, 11 and 12 pass
     * it on and increment it each frame, so each frame runs the next step; paint draws the bar
     * fill only once it is above 0.
     */
    public static int sequence;
    /**
     * Title images, five entries kept in a static so loadImages reuses them; the first four become
     * menu frames and the last is drawn alone once the menu animation ends. They are released when
     * the title is left.
     */
    private static Image[] animFrames;
    /**
     * One flag per mapped key, indexed 0 to 18 like the bits in InputState.heldKeys; keyReleased
     * reads indices 4, 12, 6 and 13 to recompute dirX.
     */
    private boolean[] keyStates = new boolean[20];
    /**
     * Horizontal direction: -1 while a left key is held, 1 for right, 0 for neither.
     */
    public int dirX = 0;
    private GameMIDlet midlet;
    /**
     * Strings read from /data.bin when the title is left: 98 entries, with index 8 used as the
     * loading label and indices 49 to 51 replaced by strings kept in code.
     */
    public static String[] texts = null;
    private Thread thread;
    /**
     * Ends the loop when set; the loop then saves and releases everything, and paint draws nothing
     * from then on.
     */
    public boolean stopped = false;
    /**
     * Start and end times of frames, in milliseconds, used only by the frame pacing in run.
     */
    private long frameStart = 0;
    private long lastFrame = 0;
    /**
     * Stays -1, which matches no case in run or paint, until the constructor sets 8.
     */
    private byte state = -1;
    /**
     * Counts frames and is wrapped back to 0 before it can overflow.
     */
    public static int tick = 0;
    /**
     * Save data as five arrays: 0 holds six progress bytes, 1 the score as 8 big-endian bytes, 2
     * has 4 bytes, 3 has 24 bytes and 4 the volume level. Array i is stored as record ID i + 1.
     */
    public byte[][] records = null;
    /**
     * True when the loaded progress passes the same test as isUnlocked, and after any saveRecords
     * call.
     */
    public boolean saved = false;
    public long score = 0;
    private static String version = new String();
    private static boolean debugMode = false;
    private boolean paused;
    private MenuAnimator menu;
    /**
     * Loading bar images, four of them: 0 is drawn whole, 1 is drawn clipped to the filled width,
     * 2 sits at the fill's right end and 3 is drawn twice around the centre.
     */
    private Image[] barImages;
    /**
     * Loading progress from 0 to 100, shown as a number and as the filled width of the bar.
     */
    public int percent;
    /**
     * Minimum time between frames in milliseconds, read by the loop every frame.
     */
    private long minFrameTime;

    public MainCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        // The loop thread starts before state and GameUtil.canvas are set, so its first frames can
        // still see state -1 and only repaint.
        this.thread = new Thread(this);
        this.thread.start();
        // any version other than 1.0 shows the debug label
        if ((version = this.midlet.getAppProperty("MIDlet-Version")) != null && !version.equals("1.0") && !version.equals("1.0.0")) {
            debugMode = true;
        }
        // State 8 is the sound-choice screen handled by SubMode.
        this.setState((byte) 8);
        GameUtil.canvas = this;
        // 62 ms between frames at start; the title state lowers this to 40 ms.
        this.minFrameTime = 62L;
    }

    /**
     * Runs until stopped is set: each frame updates by state unless paused, repaints and waits. On
     * exit it destroys the sound, saves, releases the engine, story, records and bar images, and
     * then destroys the MIDlet.
     */
    public final void run() {
        try {
            this.frameStart = System.currentTimeMillis();
            this.lastFrame = System.currentTimeMillis();
            SoundManager.init();
            while (!this.stopped) {
                ++tick;
                InputState.held = InputState.readKeys();
                // Bits that are down this frame but were not last frame; for example previous 0x10
                // and held 0x30 give pressed 0x20, so holding a key counts as one press.
                InputState.pressedKeys = ~InputState.previousKeys & InputState.held;
                InputState.previousKeys = InputState.held;
                // While paused no state update runs, sound is stopped every frame, and only
                // confirm ends the pause.
                if (this.paused) {
                    if (SoundManager.getInstance() != null) {
                        SoundManager.getInstance().stop();
                    }
                    if (InputState.confirm()) {
                        this.paused = false;
                        // Sound resumes after a pause except in states 10 to 14, the ones paint
                        // shows as the loading screen.
                        if (this.state != 10 && this.state != 11 && this.state != 12 && this.state != 13 && this.state != 14 && SoundManager.getInstance() != null) {
                            SoundManager.getInstance().resume();
                        }
                        InputState.clear();
                    }
                } else {
                    SoundManager.getInstance().stopMusic();
                    switch (this.state) {
                        case 10: {
                            // Loading state 10 hands the story screen one step number per frame;
                            // state 12 does the same with false as the second argument.
                            GameUtil.story.loadImages(sequence++, true);
                            break;
                        }
                        case 12: {
                            GameUtil.story.loadImages(sequence++, false);
                            break;
                        }
                        case 0: {
                            // The title accepts confirm only after its animation has finished.
                            if (this.menu.isFinished() && InputState.confirm()) {
                                byte[] scoreBytes;
                                int i;
                                // The menu and title frames are dropped before the text and save
                                // data are loaded, so they are not held at the same time.
                                if (this.menu != null) {
                                    this.menu.release();
                                    this.menu = null;
                                    for (i = 0; i < animFrames.length; ++i) {
                                        animFrames[i] = null;
                                    }
                                    animFrames = null;
                                }
                                GameUtil.loader = new Loader(5);
                                // Reads the 98 strings from /data.bin; readStrings returns null or
                                // a part-filled array if the resource cannot be read.
                                texts = readStrings(98, "/data.bin");
                                // Entries 51, 50 and 49 of the table are replaced by strings kept
                                // in code after the file is read.
                                MainCanvas.texts[51] = "\u5149\u660e\u4e4b\u98ce|\u52b2\u7206\u6253\u7816\u5757|||\u7248\u672c1.0|\u00a9EXAMPLE||\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u516c\u53f8||\u5ba2\u670d\u7535\u8bdd|000-|00000000-000||\u5ba2\u670d\u90ae\u7bb1|service@|game.example|\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01||\u672c\u8f6f\u4ef6\u4f7f\u7528|DynaFont \u3002|DynaFont\u662f |DynaComware|Taiwan Inc.|\u7684\u6ce8\u518c\u5546\u6807\u3002";
                                MainCanvas.texts[50] = "\u64cd\u4f5c\u8bf4\u660e|\u6570\u5b57\u952e4/6\uff0c|\u65b9\u5411\u952e\u5de6/\u53f3|\u63a7\u5236\u6321\u677f\u79fb\u52a8|\u6570\u5b57\u952e5\uff0c|\u786e\u8ba4\u952e\uff1a|\u89e6\u53d1\u9053\u5177\u6548\u679c|\u53f3\u8f6f\u952e\uff1a|\u6682\u505c\u83dc\u5355||\u9053\u5177\u8bf4\u660e|_A|\u53ef\u4ee5\u5c04\u51fa\u5b50\u5f39|_A|\u5177\u6709\u7a7f\u900f\u6548\u679c|_A|\u6321\u677f\u53d8\u957f|_A|\u6321\u677f\u53d8\u77ed|_A|\u80fd\u7834\u574f\u5404\u7c7b|\u7816\u5757|_A|\u5c0f\u7403\u901f\u5ea6\u4e0a\u5347|_A|\u5c0f\u7403\u901f\u5ea6\u4e0b\u964d|_A|\u589e\u52a0\u4e00\u6b21\u751f\u547d|_A|\u589e\u52a0\u4e00\u5b9a\u5206\u6570|_A|\u4fdd\u62a4\u5c0f\u7403|\u4e0d\u6389\u843d|_A|\u6321\u677f\u53ef\u4ee5\u5438\u4f4f|\u5c0f\u7403|_A|\u5c0f\u7403\u4e00\u5206\u4e3a\u4e09|_A|\u5f3a\u5236\u7403\u5411\u6321\u677f|\u79fb\u52a8|_A|\u8fc7\u5173\u5fc5\u9700||\u5f97\u5206\u8bf4\u660e|\u6e38\u620f\u4e2d\u7684\u5f97\u5206|\u53ef\u4ee5\u5728\u8d44\u6599\u5ba4|\u8d2d\u4e70\u5404\u7c7b\u56fe\u7247";
                                MainCanvas.texts[49] = "\u64cd\u4f5c\u8bf4\u660e|\u6570\u5b57\u952e4/6\uff0c|\u65b9\u5411\u952e\u5de6/\u53f3\uff1a|\u63a7\u5236\u6321\u677f\u79fb\u52a8|\u6570\u5b57\u952e5\uff0c|\u786e\u8ba4\u952e\uff1a|\u89e6\u53d1\u9053\u5177\u6548\u679c|\u53f3\u8f6f\u952e\uff1a|\u6682\u505c\u83dc\u5355||\u9053\u5177\u8bf4\u660e|_A|\u53ef\u4ee5\u5c04\u51fa\u5b50\u5f39|_A|\u5177\u6709\u7a7f\u900f\u6548\u679c|_A|\u6321\u677f\u53d8\u957f|_A|\u6321\u677f\u53d8\u77ed|_A|\u80fd\u7834\u574f\u5404\u7c7b\u7816\u5757|_A|\u5c0f\u7403\u901f\u5ea6\u4e0a\u5347|_A|\u5c0f\u7403\u901f\u5ea6\u4e0b\u964d|_A|\u589e\u52a0\u4e00\u6b21\u751f\u547d|_A|\u589e\u52a0\u4e00\u5b9a\u5206\u6570|_A|\u4fdd\u62a4\u5c0f\u7403\u4e0d\u6389\u843d|_A|\u6321\u677f\u53ef\u4ee5\u5438\u4f4f\u5c0f\u7403|_A|\u5c0f\u7403\u4e00\u5206\u4e3a\u4e09|_A|\u5f3a\u5236\u7403\u5411\u6321\u677f\u79fb\u52a8|_A|\u8fc7\u5173\u5fc5\u9700||\u5f97\u5206\u8bf4\u660e|\u6e38\u620f\u4e2d\u7684\u5f97\u5206|\u53ef\u4ee5\u5728\u8d44\u6599\u5ba4\u8d2d\u4e70|\u5404\u7c7b\u56fe\u7247";
                                this.records = new byte[5][];
                                // The empty array is replaced by loadRecords' result; null leads
                                // to resetRecord below.
                                this.records = Loader.loadRecords();
                                if (this.records != null) {
                                    // Progress counts as saved when byte 0 of record 0 is 2, or is
                                    // 1 with byte 1 at least 1.
                                    if (this.records[0][0] != 2 && (this.records[0][0] != 1 || this.records[0][1] < 1)) {
                                        this.saved = false;
                                    } else {
                                        this.saved = true;
                                    }
                                    long storedScore = 0L;
                                    // The volume level comes from record 4 and is mapped by 100 *
                                    // (1 + level) / 3, so level 0 gives 33, 1 gives 66 and 2 gives
                                    // 100.
                                    GameUtil.settings[1] = this.records[4][0];
                                    if (SoundManager.getInstance() != null) {
                                        SoundManager.setVolume(100 * (1 + GameUtil.settings[1]) / 3);
                                    }
                                    // the score is stored big-endian in record 1
                                    if ((scoreBytes = this.records[1]) != null) {
                                        storedScore = 0L;
                                        // Each byte is shifted in after the previous ones; for
                                        // example bytes ending 0x01, 0x2C give 1 * 256 + 44 = 300.
                                        for (i = 0; i < scoreBytes.length; ++i) {
                                            storedScore <<= 8;
                                            storedScore += scoreBytes[i] & 255;
                                        }
                                    }
                                    this.score = storedScore;
                                } else {
                                    this.resetRecord();
                                    this.saved = false;
                                    this.score = 0L;
                                }
                                GameUtil.story = new StoryScreen();
                                // State 10 then drives the new story screen's image loading one
                                // step per frame.
                                this.setState((byte) 10);
                            }
                            // Runs on every title frame, not only on confirm, so the title already
                            // paces at 40 ms.
                            this.minFrameTime = 40L;
                            break;
                        }
                        case 3: {
                            GameUtil.story.update();
                            break;
                        }
                        case 5: {
                            GameUtil.engine.update();
                            break;
                        }
                        case 8: {
                            // Confirm or a move key is passed to SubMode first, and then its
                            // choice is checked in the same frame.
                            if (InputState.confirm()) {
                                SubMode.confirm();
                            } else if (InputState.isMovePressed()) {
                                SubMode.moveSelection();
                            }
                            // Choice 1 turns music and effects on and sets settings[0] to 1;
                            // choice 2 turns both off and sets 0; choice 3 only runs the garbage
                            // collector. Any other value keeps this screen, and the three choices
                            // all go to the title.
                            switch (SubMode.getChoice()) {
                                case 1: {
                                    SoundManager.getInstance().setEffectsEnabled(true);
                                    SoundManager.getInstance().setMusicEnabled(true);
                                    GameUtil.settings[0] = 1;
                                    this.setState((byte) 0);
                                    // setState runs before loadImages, and both finish on this
                                    // thread before the next paint, so the title is first drawn
                                    // with the menu already built.
                                    this.loadImages();
                                    break;
                                }
                                case 2: {
                                    SoundManager.getInstance().setMusicEnabled(false);
                                    SoundManager.getInstance().setEffectsEnabled(false);
                                    GameUtil.settings[0] = 0;
                                    this.setState((byte) 0);
                                    this.loadImages();
                                    break;
                                }
                                case 3: {
                                    System.gc();
                                    this.setState((byte) 0);
                                    this.loadImages();
                                    break;
                                }
                            }
                            break;
                        }
                        case 11: {
                            // Loading state 11 hands the engine one step number per frame.
                            GameUtil.engine.loadStep(sequence++);
                            break;
                        }
                    }
                }
                this.repaint();
                // serviceRepaints blocks until paint has run, so the frame is drawn before its
                // time is measured.
                this.serviceRepaints();
                this.frameStart = System.currentTimeMillis();
                try {
                    // This busy-waits with yields until at least minFrameTime has passed since
                    // the previous frame: 62 ms (about 16 frames per second) or 40 ms.
                    if (this.frameStart - this.lastFrame < this.minFrameTime) {
                        while (this.frameStart - this.lastFrame < this.minFrameTime) {
                            this.frameStart = System.currentTimeMillis();
                            Thread.yield();
                        }
                    }
                    if (this.frameStart - this.lastFrame < this.minFrameTime) {
                        while (this.frameStart - this.lastFrame < 62L) {
                            Thread.yield();
                            this.frameStart = System.currentTimeMillis();
                        }
                    }
                }
                catch (Exception exception) {
                    // empty catch block
                }
                // The next frame's wait is measured from the end of this one.
                this.lastFrame = this.frameStart;
                // 0x40000000 is 2^30, so tick restarts at 0 well before it could turn negative.
                if (tick >= 0x40000000) {
                    tick = 0;
                }
            }
            SoundManager.destroy();
            // Saving happens before records is cleared below; saveRecords returns at once on null
            // records.
            this.saveRecords();
            if (GameUtil.engine != null) {
                GameUtil.engine.clearLevel();
                GameUtil.engine = null;
            }
            if (GameUtil.story != null) {
                GameUtil.story.dispose();
                GameUtil.story = null;
            }
            if (this.records != null) {
                for (int i = 0; i < this.records.length; ++i) {
                    this.records[i] = null;
                }
                this.records = null;
            }
            if (this.barImages != null) {
                for (int i = this.barImages.length - 1; i >= 0; --i) {
                    this.barImages[i] = null;
                }
                this.barImages = null;
            }
            this.midlet.destroyApp(true);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the title screen: loads the five title images unless they are still held, builds a
     * one-pass menu animation from /Title/title.dat, and loads the four loading bar images. An
     * exception prints its trace and leaves the remaining fields as they were.
     */
    private void loadImages() {
        try {
            int n;
            if (animFrames == null) {
                animFrames = new Image[5];
                animFrames[0] = Image.createImage("/animation/ball.png");
                animFrames[1] = GameUtil.loadImage("/Title/title_1");
                animFrames[2] = GameUtil.loadImage("/Title/title_2");
                animFrames[3] = GameUtil.loadImage("/Title/title_3");
                animFrames[4] = GameUtil.loadImage("/Title/logo");
            }
            AttackSheet attackSheet = new AttackSheet(this, false);
            attackSheet.load("/Title/title.dat", new int[0]);
            this.menu = new MenuAnimator(attackSheet);
            // Stops one short of the end, so the last image is not a menu frame; paint draws it on
            // its own.
            for (n = 0; n < animFrames.length - 1; ++n) {
                this.menu.setFrame(n, animFrames[n]);
            }
            // The animation plays once; paint and the title update both wait for menu.isFinished()
            // before showing the prompt or accepting confirm.
            this.menu.setLooping(false);
            this.barImages = new Image[4];
            // Bar image n comes from ImagePaths.loadingBarPaths[n].
            for (n = this.barImages.length - 1; n >= 0; --n) {
                this.barImages[n] = GameUtil.loadImage(ImagePaths.loadingBarPaths[n]);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Copies score and the volume level into records and writes all five arrays to the store
     * "lin". It updates records 1 to 5 of an existing store; if opening or writing throws, it
     * opens with creation allowed and adds the arrays in order.
     */
    public final void saveRecords() {
        // Before the title has loaded the records there is nothing to save.
        if (this.records == null) {
            return;
        }
        byte[] volumeRecord;
        long remaining = this.score;
        int i = 7;
        byte[] scoreBytes = new byte[8];
        while (i >= 0) {
            // The lowest byte goes into index 7 first; for example score 300 gives bytes 0, 0, 0,
            // 0, 0, 0, 1, 44.
            scoreBytes[i] = (byte)(remaining & 255L);
            remaining >>= 8;
            --i;
        }
        this.records[1] = scoreBytes;
        this.records[4] = volumeRecord = new byte[1];
        volumeRecord[0] = GameUtil.settings[1];
        if (this.records != null) {
            try {
                RecordStore recordStore;
                // Record IDs start at 1, so array i is written to record i + 1; opening with false
                // throws if the store does not exist, which leads to the creating path below.
                if ((recordStore = RecordStore.openRecordStore("lin", false)) != null) {
                    for (i = 0; i < this.records.length; ++i) {
                        recordStore.setRecord(i + 1, this.records[i], 0, this.records[i].length);
                    }
                    recordStore.closeRecordStore();
                }
            }
            catch (Exception exception) {
                // fall back to creating the store and adding the records
                try {
                    RecordStore recordStore = RecordStore.openRecordStore("lin", true);
                    for (i = 0; i < this.records.length; ++i) {
                        recordStore.addRecord(this.records[i], 0, this.records[i].length);
                    }
                    recordStore.closeRecordStore();
                }
                catch (Exception ignored) {
                    // empty catch block
                }
            }
        }
        // saved becomes true whatever the outcome of the writes above.
        this.saved = true;
    }

    /**
     * True when byte 0 of record 0 is 2, or when it is 1 and byte 1 is at least 1, the same test
     * used when the records are loaded.
     */
    public final boolean isUnlocked() {
        if (this.records != null && this.records[0][0] == 2 || this.records[0][0] == 1 && this.records[0][1] >= 1) {
            return true;
        }
        return false;
    }

    /**
     * Slot n's status is byte 2n of record 0, which has six bytes, so n runs from 0 to 2; status 0
     * means not filled.
     */
    public final boolean isSlotFilled(int n) {
        if (this.records[0][n * 2] == 0) {
            return false;
        }
        return true;
    }

    /**
     * True only for status 2, the value that also makes isUnlocked true for slot 0.
     */
    public final boolean isSlotComplete(int n) {
        if (this.records[0][n * 2] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Deletes the store if records were held, then builds fresh zeroed arrays of 6, 8, 4, 24 and 1
     * bytes, sets score to 0 and resets the story's list when a story screen exists. Nothing is
     * written to the store here; that happens on the next saveRecords.
     */
    public final void resetRecord() {
        int n;
        System.out.println("---------resetRecord");
        boolean hadRecords = false;
        if (this.records != null) {
            try {
                RecordStore.deleteRecordStore("lin");
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
            for (n = 0; n < this.records.length; ++n) {
                this.records[n] = null;
            }
            this.records = null;
            hadRecords = true;
        }
        this.records = new byte[5][];
        this.records[1] = new byte[8];
        this.records[0] = new byte[6];
        this.records[2] = new byte[4];
        this.records[3] = new byte[24];
        this.records[4] = new byte[1];
        for (n = 0; n < this.records[1].length; ++n) {
            this.records[1][n] = 0;
        }
        for (n = 0; n < this.records[0].length; ++n) {
            this.records[0][n] = 0;
        }
        // Byte 0 is 1 with byte 1 still 0, which fails the test in isUnlocked.
        this.records[0][0] = 1;
        for (n = 0; n < this.records[2].length; ++n) {
            this.records[2][n] = 0;
        }
        for (n = 0; n < this.records[3].length; ++n) {
            this.records[3][n] = 0;
        }
        // A reset of existing data keeps the current volume setting; a first run stores level 2
        // and copies it into settings[1].
        if (hadRecords) {
            this.records[4][0] = GameUtil.settings[1];
        } else {
            this.records[4][0] = 2;
            GameUtil.settings[1] = this.records[4][0];
        }
        // The story screen does not exist yet when this is called from the title before it is
        // created; otherwise its list goes back to a single entry 0 at index 0.
        if (GameUtil.story != null) {
            GameUtil.story.unlockedItems.removeAllElements();
            GameUtil.story.unlockedItems.addElement(new Integer(0));
            GameUtil.story.listIndex = 0;
        }
        this.score = 0L;
    }

    /**
     * Clears the whole screen to black, then draws the pause message or the view for the current
     * state, and finally the debug label when debugMode is on.
     */
    public final void paint(Graphics graphics) {
        if (this.stopped) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (this.paused) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("\u6309\u786e\u8ba4\u952e\u8fd4\u56de", 88, 96, 17);
            // This return also skips the debug label while paused.
            return;
        } else {
            switch (this.state) {
                case 0: {
                    // menu is null until loadImages has built it.
                    if (this.menu == null) break;
                    this.menu.render(graphics);
                    if (!this.menu.isFinished()) break;
                    // Anchor 40 is BOTTOM with RIGHT, so the last title image sits in the screen's
                    // bottom right corner.
                    graphics.drawImage(animFrames[animFrames.length - 1], 176, 208, 40);
                    // currentTimeMillis() >> 8 changes every 256 ms, so the prompt shows in every
                    // other 256 ms period and blinks.
                    if ((System.currentTimeMillis() >> 8) % 2L != 1L) break;
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString("请按确定键开始", 88, 182, 17);
                    graphics.setColor(0);
                    // The same text is drawn again in black one pixel right and down, over the
                    // white.
                    graphics.drawString("请按确定键开始", 88 + 1, 182 + 1, 17);
                    break;
                }
                case 8: {
                    SubMode.paint(graphics, 176, 208);
                    break;
                }
                // State 1 draws the story screen, but run has no update case for it.
                case 1: 
                case 3: {
                    if (this.stopped) break;
                    GameUtil.story.paint(graphics);
                    break;
                }
                case 5: {
                    if (GameUtil.engine == null) break;
                    // The engine draws at an offset of 4, 32.
                    GameUtil.engine.paint(graphics, 4, 32);
                    break;
                }
                case 10: 
                case 11: 
                case 12: 
                case 13: 
                case 14: {
                    graphics.setColor(0xFFFFFF);
                    graphics.drawString(String.valueOf(texts[8]) + "   " + this.percent + " ", 88, 104, 17);
                    // fillLeft is the left edge of the fill and the fill width scales with percent.
                    // For example, a cap 30 wide gives fillLeft = 68, a full width of 176 - 136 =
                    // 40, and 20 pixels at 50 percent.
                    int fillLeft = 88 - this.barImages[3].getWidth() + 10;
                    // Anchor 3 centres the image both ways on 88, 176.
                    graphics.drawImage(this.barImages[0], 88, 176, 3);
                    int fillWidth = (176 - (fillLeft << 1)) * this.percent / 100;
                    // Nothing is filled until at least one loading step has run since the last
                    // setState.
                    if (fillWidth > 0 && sequence > 0) {
                        // The clip covers rows 167 to 184, centred on y 176, so only the filled
                        // part of image 1 shows.
                        graphics.setClip(fillLeft, 167, fillWidth, 18);
                        graphics.drawImage(this.barImages[1], 88, 176, 3);
                        graphics.drawImage(this.barImages[2], fillLeft + fillWidth + 2, 176, 10);
                        graphics.setClip(0, 0, 176, 208);
                    }
                    // Image 3 is drawn once ending at x 88 (anchor 10, right edge) and once
                    // starting there (anchor 6, left edge), the second time with DrawUtil flag
                    // 8192.
                    DrawUtil.drawEx(graphics, this.barImages[3], 88, 176, 10, 0);
                    DrawUtil.drawEx(graphics, this.barImages[3], 88, 176, 6, 8192);
                    break;
                }
            }
        }
        graphics.setClip(0, 0, 176, 208);
        if (debugMode) {
            graphics.setColor(0xFF0000);
            // Anchor 24 is TOP with RIGHT, placing the label at the top right corner.
            graphics.drawString("DEBUG" + version, 176, 2, 24);
        }
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Resetting sequence makes every loading state start at step 0; entering state 3 also starts
     * sound 4 through SoundManager.play.
     */
    public final void setState(byte newState) {
        sequence = 0;
        this.state = newState;
        if (newState == 3) {
            SoundManager.getInstance().play(4, true);
        }
    }

    /**
     * Reads n strings with DataInputStream.readUTF, each stored as a 2-byte length then modified
     * UTF-8. If reading fails partway, the array comes back with the remaining entries null; it is
     * null only if the failure comes before it is created.
     */
    public static String[] readStrings(int n, String path) {
        String[] strings = null;
        try {
            InputStream inputStream = "".getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            strings = new String[n];
            // The parameter n is reused as the loop index once the array is sized.
            for (n = 0; n < strings.length; ++n) {
                strings[n] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return strings;
    }

    /**
     * Takes effect from the next frame's wait, since the loop reads minFrameTime every frame.
     */
    public final void setMinFrameTime(long millis) {
        this.minFrameTime = millis;
    }

    /**
     * In play, the engine's own pause menu opens only when its state is 20 to 33; in any other
     * canvas state the pause flag is set instead. Sound stops and input is cleared either way.
     */
    protected final void hideNotify() {
        if (this.state == 5) {
            if (GameUtil.engine != null && GameUtil.engine.getState() >= 20 && GameUtil.engine.getState() <= 33) {
                GameUtil.engine.openPauseMenu();
            }
        } else {
            this.paused = true;
        }
        if (SoundManager.getInstance() != null) {
            SoundManager.getInstance().stop();
        }
        InputState.clear();
    }

    /**
     * Resuming is left to the confirm check in the loop's pause branch.
     */
    protected final void showNotify() {
    }

    /**
     * Codes 48 to 57 (digits 0 to 9) map to bits 0 to 9, -1 to -7 to bits 10 to 16, 42 (star) to
     * bit 17 and 35 (hash) to bit 18. Bit k is 1 << k and matches keyStates[k]. Key 4 and -3 (left
     * arrow) set dirX to -1, and 6 and -4 (right arrow) set it to 1, so the latest press wins.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case 48: {
                InputState.heldKeys |= 1;
                this.keyStates[0] = true;
                break;
            }
            case 49: {
                InputState.heldKeys |= 2;
                this.keyStates[1] = true;
                break;
            }
            case 50: {
                InputState.heldKeys |= 4;
                this.keyStates[2] = true;
                break;
            }
            case 51: {
                InputState.heldKeys |= 8;
                this.keyStates[3] = true;
                break;
            }
            case 52: {
                InputState.heldKeys |= 16;
                this.keyStates[4] = true;
                this.dirX = -1;
                break;
            }
            case 53: {
                InputState.heldKeys |= 32;
                this.keyStates[5] = true;
                break;
            }
            case 54: {
                InputState.heldKeys |= 64;
                this.keyStates[6] = true;
                this.dirX = 1;
                break;
            }
            case 55: {
                InputState.heldKeys |= 128;
                this.keyStates[7] = true;
                break;
            }
            case 56: {
                InputState.heldKeys |= 256;
                this.keyStates[8] = true;
                break;
            }
            case 57: {
                InputState.heldKeys |= 512;
                this.keyStates[9] = true;
                break;
            }
            case -1: {
                InputState.heldKeys |= 1024;
                this.keyStates[10] = true;
                break;
            }
            case -2: {
                InputState.heldKeys |= 2048;
                this.keyStates[11] = true;
                break;
            }
            case -3: {
                InputState.heldKeys |= 4096;
                this.keyStates[12] = true;
                this.dirX = -1;
                break;
            }
            case -4: {
                InputState.heldKeys |= 8192;
                this.dirX = 1;
                this.keyStates[13] = true;
                break;
            }
            case -5: {
                InputState.heldKeys |= 16384;
                this.keyStates[14] = true;
                break;
            }
            case -6: {
                InputState.heldKeys |= 32768;
                this.keyStates[15] = true;
                break;
            }
            case -7: {
                InputState.heldKeys |= 65536;
                this.keyStates[16] = true;
                break;
            }
            case 42: {
                InputState.heldKeys |= 131072;
                this.keyStates[17] = true;
                break;
            }
            case 35: {
                InputState.heldKeys |= 262144;
                this.keyStates[18] = true;
                break;
            }
        }
    }

    /**
     * Clears the same bit with its complement mask, for example 0xFFFFFFEF clears bit 4 (value
     * 16), and the matching keyStates flag.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case 48: {
                InputState.heldKeys &= 0xFFFFFFFE;
                this.keyStates[0] = false;
                break;
            }
            case 49: {
                InputState.heldKeys &= 0xFFFFFFFD;
                this.keyStates[1] = false;
                break;
            }
            case 50: {
                InputState.heldKeys &= 0xFFFFFFFB;
                this.keyStates[2] = false;
                break;
            }
            case 51: {
                InputState.heldKeys &= 0xFFFFFFF7;
                this.keyStates[3] = false;
                break;
            }
            case 52: {
                InputState.heldKeys &= 0xFFFFFFEF;
                this.keyStates[4] = false;
                break;
            }
            case 53: {
                InputState.heldKeys &= 0xFFFFFFDF;
                this.keyStates[5] = false;
                break;
            }
            case 54: {
                InputState.heldKeys &= 0xFFFFFFBF;
                this.keyStates[6] = false;
                break;
            }
            case 55: {
                InputState.heldKeys &= 0xFFFFFF7F;
                this.keyStates[7] = false;
                break;
            }
            case 56: {
                InputState.heldKeys &= 0xFFFFFEFF;
                this.keyStates[8] = false;
                break;
            }
            case 57: {
                InputState.heldKeys &= 0xFFFFFDFF;
                this.keyStates[9] = false;
                break;
            }
            case -1: {
                InputState.heldKeys &= 0xFFFFFBFF;
                this.keyStates[10] = false;
                break;
            }
            case -2: {
                InputState.heldKeys &= 0xFFFFF7FF;
                this.keyStates[11] = false;
                break;
            }
            case -3: {
                InputState.heldKeys &= 0xFFFFEFFF;
                this.keyStates[12] = false;
                break;
            }
            case -4: {
                InputState.heldKeys &= 0xFFFFDFFF;
                this.keyStates[13] = false;
                break;
            }
            case -5: {
                InputState.heldKeys &= 0xFFFFBFFF;
                this.keyStates[14] = false;
                break;
            }
            case -6: {
                InputState.heldKeys &= 0xFFFF7FFF;
                this.keyStates[15] = false;
                break;
            }
            case -7: {
                InputState.heldKeys &= 0xFFFEFFFF;
                this.keyStates[16] = false;
                break;
            }
            case 42: {
                InputState.heldKeys &= 0xFFFDFFFF;
                this.keyStates[17] = false;
                break;
            }
            case 35: {
                InputState.heldKeys &= 0xFFFBFFFF;
                this.keyStates[18] = false;
                break;
            }
        }
        // dirX is rebuilt from the keys still held, with left winning over right; for example
        // holding 4 and 6 and releasing 6 gives -1, and releasing 4 while 6 is held gives 1.
        if (!this.keyStates[4] && !this.keyStates[12]) {
            if (!this.keyStates[6] && !this.keyStates[13]) {
                this.dirX = 0;
            } else {
                this.dirX = 1;
            }
        } else {
            this.dirX = -1;
        }
    }
}
