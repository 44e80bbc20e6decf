/*
 * Runs a touch-and-key racing game on a 240 by 170 play area, with a keyboard image painted below
 * it at y 170. A background thread calls updateState and then repaints once per frame, and paint
 * switches on the same integer state to draw the loading screen, menus, text pages, track
 * selection or the pseudo-3D race. Key presses, the soft-key Commands and screen taps (turned into
 * key codes through hit rectangles) all go through keyPressed, which changes state and related
 * fields that the next frame acts on. Level settings, track segments and sprite size tables come
 * from resource streams, images sit in a static path/image cache, and unlocked progress is kept in
 * a record store. Most fields are shared by the game thread and the UI event thread, and the
 * canvas monitor guards pausing, physics, race drawing and some transitions.
 */
package unnamed;

import meltarex.MeltarexMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Also the Runnable for the game thread and the CommandListener for its own soft keys, the pause
 * List and the name-entry Form; startThread must be called before anything updates.
 */
public class TrackCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Label written by updatePhysics just before each failRun call, naming which of the four
     * checks ended the run.
     */
    private String failReason;
    private boolean dirty = false;

    public Command okCommand;      // 确定按钮
    public Command backCommand;     // 返回按钮
    public Command extraCommand;      // 额外命令
    /**
     * Static, set by the constructor; used for the Display, settings fields, scores and exit.
     */
    public static MeltarexMidlet midlet;
    /**
     * The run loop keeps going only while this equals the running thread, so setting it to null
     * ends the loop after the current frame.
     */
    public Thread gameThread;
    /**
     * When true, run waits on the canvas monitor before its next update; only setPaused changes
     * it.
     */
    public boolean suspended;
    /**
     * Next wake-up time in game time (see getGameTime), advanced by frameInterval each frame.
     */
    public long nextFrameTime;
    /**
     * Milliseconds per frame; 166 gives about six updates per second.
     */
    public long frameInterval = 166L;
    /**
     * Set by run as it exits; stopThread waits until it is true.
     */
    public boolean finished;
    /**
     * Game-time moment the current pause began, or 0 when not paused; getGameTime freezes at this
     * value during a pause.
     */
    public long pauseStartTime;
    /**
     * Sum of all finished pauses in milliseconds, subtracted from the wall clock by getGameTime.
     */
    public long totalPausedTime;
    /**
     * Game-time deadline used by the timed states (countdown, completion, failure, time bonus,
     * congratulations, exit) and for clearing race messages.
     */
    public long stateDeadline = 0L;
    /**
     * Current screen/phase of the game; updateState, keyPressed and drawState each switch on it.
     */
    public int state;
    /**
     * Flat list of alternating entries: a path key at an even index followed by its Image at the
     * next odd index.
     */
    public static Vector imageCache = new Vector();
    /**
     * Text pages shown by the help, about and objective screens; null means nothing is loaded,
     * which state 7 uses to decide whether to load the objective text.
     */
    public Vector pages = null;
    /**
     * Width and height of the current top background image, read in loadBackgrounds; bgHeight also
     * sets where the sky and track drawing start.
     */
    public int bgWidth;
    public int bgHeight;
    /**
     * Size of the bottom background image; with bottomOffsetX and bottomOffsetY it places and
     * tiles the lower layer.
     */
    public int bottomWidth;
    public int bottomHeight;
    public int bottomOffsetX;
    public int bottomOffsetY;
    public Rider player;
    /**
     * Accumulated curvature: each new segment subtracts its value and the result is added to
     * cameraY, so track curves bend the view.
     */
    public int heading = 0;
    /**
     * Race position in fixed point with 32 units per segment, so trackPos >> 5 is the segment
     * index.
     */
    public int trackPos = 0;
    /**
     * Segment indices of the six segments drawn ahead of the rider, refilled by each drawScene
     * call.
     */
    public int[] trackIndices = new int[6];
    /**
     * Lateral centre of each of the six visible segments, paired with trackIndices.
     */
    public int[] trackY = new int[6];
    /**
     * Lateral centre the track is drawn around; set from segment data on reset and moved by
     * heading each new segment.
     */
    public int cameraY = 0;
    public boolean needsRedraw;
    /**
     * Screen y where the first sky stripe starts (160 after initGame).
     */
    public int horizonY;
    /**
     * Height of the first sky stripe; each further stripe is half as tall down to a minimum of 2.
     */
    public int rowHeight;
    /**
     * Stripe colours read from the level file; drawing starts at rowColorCursor and wraps round.
     */
    public int[] rowColors;
    /**
     * Starting colour index for the stripes, stepped each time the rider enters a new segment so
     * the stripes appear to move.
     */
    public int rowColorCursor;
    public int rowColorCount = 2;
    public long elapsedTicks;
    public int dustColor;
    /**
     * Screen y of the ground line (148); the rider shadow is drawn relative to it.
     */
    public int groundY;
    public int gridSpacing = 50;
    /**
     * Horizontal parallax offset of the top background; moves 2 pixels per frame while turning.
     */
    public int topShift;
    /**
     * Horizontal parallax offset of the bottom background; moves 4 pixels per frame, twice the top
     * layer's rate.
     */
    public int bottomShift;
    /**
     * Height of the /hud.png image, read once its image is cached, so the HUD sits on the bottom
     * of the play area.
     */
    public int hudHeight;
    /**
     * Game time until which hazards are ignored after resetTrack, giving 3 seconds of grace after
     * a restart.
     */
    public long timerDeadline;
    /**
     * Four speed values filled in by the constructor (5, 10, 15, 25).
     */
    public int[] speeds;
    /**
     * Screen x of the nearest visible left edge object, written by drawScene; -1000 means none has
     * been seen yet.
     */
    public int leftEdge;
    /**
     * Screen x of the right side of the nearest visible right edge object; 1000 means none seen
     * yet.
     */
    public int rightEdge;
    /**
     * Whether the off-track warning image is currently shown; toggled every few frames while off
     * track.
     */
    public boolean alertShown;
    /**
     * Game time at which being off track turns into a crash; 0 when the rider is on track.
     */
    public long alertEnd;
    /**
     * Per-distance sprite tables read from /ramp.dat, /turbo.dat and /edge.dat: column 0 is the
     * source x inside the sprite strip, column 1 the drawn width.
     */
    public int[][] rampTable;
    public int[][] turboTable;
    public int[][] edgeTable;
    /**
     * Selects /trackN.dat for the race; read from the level file.
     */
    public int trackNumber = 0;
    /**
     * Where the rider left the track, or 0 when on track; a segment index if reversed is true,
     * otherwise a fixed-point trackPos.
     */
    public int markerPos;
    public String message = null;
    /**
     * Current lap, starting at 1; passing the end of the track adds one.
     */
    public int lapCount;
    /**
     * Laps needed to finish; 0 means the level ends on score and objective alone.
     */
    public int lapsTotal;
    public Random random;
    public DustEmitter dustEmitter;
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Seconds left; counted down once per game second while racing and converted into points by
     * the time bonus.
     */
    public long timeLeft;
    /**
     * Game time of the next one-second tick of timeLeft.
     */
    public long nextTimeTick;
    /**
     * Current track, 1-based (1 to 6); loadLevel receives currentLevel - 1.
     */
    public int currentLevel = 1;
    /**
     * Points earned on the current sub-level; moved into levelScore when the sub-level is
     * completed.
     */
    public int score;
    /**
     * Turbo pickups held, capped at 1 when a turbo is collected; the HUD shows a marker when it is
     * 1.
     */
    public int turboCount;
    /**
     * Type of the ramp or hazard the rider touched this frame, waiting to be handled by
     * updatePhysics, or -1 when none.
     */
    public int pendingObject;
    /**
     * Fixed pool of 280 segment slots reused by every track; a track file must not need more than
     * 280 slots.
     */
    public Segment[] segments;
    public String levelName;
    /**
     * Number of tracks that may be selected, since selection needs selectedIndex < unlockedLevels;
     * becomes 7 after the last track is completed.
     */
    public int unlockedLevels;
    /**
     * Record store holding the progress and settings record.
     */
    public String storeName = "meltarex.status";
    /**
     * Rolling window of the last four key codes as characters, starting as four dots.
     */
    public StringBuffer keyBuffer = new StringBuffer("....");
    public Command selectCommand = null;
    public Command deleteCommand = null;
    public List menuList = null;
    public Form levelForm;
    public TextField nameField;
    public boolean menuActive;
    /**
     * Score needed to pass the sub-level, read from the level file.
     */
    public int requiredScore;
    /**
     * Cache paths of the current level's top, bottom and sky images; null after
     * releaseLevelImages.
     */
    public String topImage = null;
    public String bottomImage = null;
    public String skyImage = null;
    /**
     * Sub-level within the current track, 1 to 3.
     */
    public int subLevel = 1;
    /**
     * Objective kind from the level file; updatePhysics handles kinds 0, 5, 6 and 8, and other
     * kinds are never marked met there.
     */
    public int objectiveType;
    /**
     * Number of times the rider went off track this run; kinds 5 and 8 fail the run once it
     * reaches objectiveTarget.
     */
    public int objectiveCounter;
    /**
     * Off-track limit for objective kinds 5 and 8, or -1 for kinds without one.
     */
    public int objectiveTarget;
    /**
     * Whether the objective has been met; needed with the score for success.
     */
    public boolean objectiveMet;
    /**
     * Total of the scores of the sub-levels finished so far on this track; checked against the
     * high-score table when the track ends.
     */
    public int levelScore;
    /**
     * Colour read from the level file for HUD text and outlines.
     */
    public int hudColor = 0;
    /**
     * Vertical shift added to every projected object's y in drawScene (-20 after initGame).
     */
    public int projectionOffset;
    /**
     * Static flag cleared by the constructor.
     */
    public static boolean debugMode;
    /**
     * Progress value compared against objectiveLimit for kinds 5, 6 and 8, and shown as
     * progress/limit on the HUD for kinds 6 and 8; reset by loadLevel.
     */
    public int objectiveProgress;
    public int objectiveLimit;
    public boolean hidden = false;
    /**
     * Raised while the retry path reloads level images; while true drawState skips the race
     * drawing.
     */
    public boolean transitioning = false;
    /**
     * State saved by setPaused when a pause begins.
     */
    public int prevState = -1;
    /**
     * Which soft keys are on screen: -1 none, 0 OK and back, 1 only OK, 2 only back.
     */
    public int softState = -1;
    /**
     * Picture of the on-screen keypad drawn under the play area; the touch rectangles in hitButton
     * match its layout.
     */
    public Image keyboardImage = null;
    public int pointerX = 0;
    public int pointerY = 0;
    /**
     * Touch rectangle of the current list: left x, top y, row height and width, written by the
     * menu drawing methods and read by hitItem, so a tap only hits items after the list has been
     * painted at least once.
     */
    public int menuX = 0;
    public int menuY = 0;
    public int menuItemHeight = 0;
    public int menuWidth = 0;
    /**
     * Tells whether markerPos holds a segment index (true) or a fixed-point position (false).
     */
    public boolean reversed = false;
    /**
     * Side of the square HUD icons cut from /hud_object.png.
     */
    public int objSize = 10;
    /**
     * Index of the text page shown in pages.
     */
    public int menuIndex;
    public String hint = "";
    public String emptyText = "";
    /**
     * Step counter reused by many states: load steps in initGame and menus, a loaded flag on track
     * selection, and a blink counter for the off-track warning during the race.
     */
    public int phase;
    /**
     * Font for menus and pages, created in initGame; the menu drawing methods need initGame to
     * have run first.
     */
    public Font smallFont = null;
    /**
     * Number of characters of the loading message drawn so far; advanced on each paint to give a
     * typing effect.
     */
    public int typeOffset;
    /**
     * Milliseconds the splash repaint thread sleeps between repaints.
     */
    public int animDelay;
    /**
     * Game time before which initGame keeps the splash screen up.
     */
    public long splashEnd;
    /**
     * Repaint thread used during loading; setting it to null stops that thread's loop.
     */
    public Thread animThread = null;
    /**
     * Colours and margins of the menu frame and its text, set by initSplash and initMenu.
     */
    public int menuBgColor;
    public int menuTextColor;
    public int textColor;
    public int marginX;
    public int marginY;
    /**
     * Position of the menu cursor; the menus add the selected row times the line height to
     * cursorY.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Frame of the cursor sprite strip to draw; frameCount frames share the image width.
     */
    public int frameIndex;
    /**
     * Highlighted row in the current menu, or the highlighted track (0 to 5) on track selection.
     */
    public int selectedIndex;
    public String cursorImage = "/cursor.png";
    public String menuHeader = "/menuheader.png";
    public int frameCount = 1;
    public int animOffset;
    /**
     * Number of segment slots used by the loaded track, counting the filler slots of multi-slot
     * records.
     */
    public int trackLength;
    /**
     * Maps main menu rows to actions in activateOption: 0 start, 1 options, 2 help, 3 about, 4
     * exit.
     */
    public static final int[] menuOptions = { 0, 1, 2, 3, 4 };
    /**
     * All on-screen texts, read through getText; entries 52 to 57 are the six track names, reached
     * as 52 plus a 0-based track index.
     */
    public static String[] texts = { "暂停", "选择", "返回菜单", "继续", "目标", "完成", "新技巧", "祝贺您！",
            "所有赛道通关", "复位游戏将会清除", "所有高分和未锁定", "的赛道，你确定要", "这样做吗?", "", "开始!",
            "新一圈", "分数", "总计", "开  始", "选  项", "积分榜", "帮  助", "关  于", "退  出", "选择赛道",
            "已锁定", "否", "是", "关", "开", "音效", "震动", "复位游戏", "重新开始", "输入姓名", "失败",
            "时间奖励", "重试？", "超人", "云中漫步", "刺激 刺激", "表现平平", "360度右旋", "360度左旋",
            "前翻滚", "后翻滚", "右弧转", "左弧转", "左横翻", "右横翻", "点击屏幕继续", "选择", "钻石之岛",
            "日落海滩", "地下港口", "金字塔湖", "冰封海湾", "神秘之岛", "重新开始" };
    public static final String[] resourcePaths = { "/theme.ott", "/count.ott", "/go.ott", "/launch.ott",
            "/collect.ott", "/crash.ott", "/warning.ott", "/turbo.ott", "/trickstart.ott", "/trickhold.ott",
            "/win.ott", "/fail.ott" };

    // 赛道段：数值，以及成对存放的物体（类型、位置）
    private static class Segment {
        /**
         * For a head slot, the curve value added to the view when entering it; for a filler slot
         * with no entries, the index of its head slot.
         */
        public int value;
        /**
         * Pairs stored flat: object type at an even index, lateral position at the next odd index
         * (see getSegmentValue).
         */
        public Vector entries;
    }

    // 显示确定和返回按钮
    public void showOkBackCommands() {
        if (softState == -1) {
            addCommand(backCommand);
            addCommand(okCommand);
            softState = 0;
        } else if (softState != 0) {
            clearCommands();
        }
    }

    // 显示确定按钮
    public void showOkCommand() {
        // Same two-step scheme as showOkBackCommands, for the OK key alone.
        if (softState == -1) {
            addCommand(okCommand);
            softState = 1;
        } else if (softState != 1) {
            clearCommands();
        }
    }

    // 显示"返回"按钮
    public void showBackCommand() {
        // Same two-step scheme, for the back key alone.
        if (softState == -1) {
            addCommand(backCommand);
            softState = 2;
        } else if (softState != 2) {
            clearCommands();
        }
    }

    // 清除所有软键命令
    public void clearCommands() {
        // Removing a Command that is not on the Displayable has no effect, so all three are
        // removed without checking softState.
        removeCommand(okCommand);
        removeCommand(backCommand);
        removeCommand(extraCommand);
        softState = -1;
    }

    /**
     * Builds the soft keys, keypad image, segment pool, speed table, rider, the pause List and the
     * name-entry Form; the game thread is started separately by startThread.
     */
    public TrackCanvas(MeltarexMidlet meltarexMidlet) {
        // 初始化命令对象
        okCommand = new Command("确定", Command.SCREEN, 1);
        backCommand = new Command("返回", Command.SCREEN, 1);
        extraCommand = new Command("", Command.SCREEN, 1);
        
        try {
            keyboardImage = Image.createImage("/keyboard.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        setCommandListener(this);

        // Every slot gets its own empty Vector so loadTrack can clear and refill slots without
        // allocating.
        segments = new Segment[280];
        for (int index = 0; index < 280; ++index) {
            segments[index] = new Segment();
            segments[index].entries = new Vector();
        }

        hidden = false;
        debugMode = false;
        menuActive = false;
        midlet = meltarexMidlet;
        speeds = new int[4];
        player = new Rider(this);
        speeds[0] = 5;
        speeds[1] = 10;
        speeds[2] = 15;
        speeds[3] = 25;
        player.turboDuration = 20;

        random = new Random();
        // Pause list titled with text 0 (pause); rows 0 and 1 are resume and return-to-menu,
        // matching the switch in commandAction.
        menuList = new List(getText(0), List.IMPLICIT);
        selectCommand = new Command(getText(1), Command.OK, 2);
        deleteCommand = new Command("删除", Command.OK, 2);

        menuList.insert(0, getText(3), null);
        menuList.insert(1, getText(2), null);

        menuList.addCommand(selectCommand);
        menuList.setCommandListener(this);

        levelForm = new Form(getText(34));
        // Name entry field; its capacity is cut to 5 characters before the form is built, and its
        // text goes to the midlet's saveScore.
        nameField = new TextField(getText(34), null, 8, TextField.ANY);
        nameField.setMaxSize(5);

        levelForm.append(nameField);
        levelForm.addCommand(selectCommand);
        levelForm.addCommand(deleteCommand);
        levelForm.setCommandListener(this);
    }

    // 声音播放（空实现）
    public static void playSound(int sound, int volume, int loops) {
    }

    /**
     * Turns soft keys into the key codes keyPressed already handles: OK sends 77, back sends 79
     * while racing and 80 in the menu states, and the objective page is left directly; the pause
     * List and name Form are handled after that.
     */
    public void commandAction(Command command, Displayable displayable) {

        // 确定键 (okCommand) 和 返回键 (backCommand) 映射到游戏按键
        if (command == okCommand) {
            // 恢复默认软键
            resetCommands();
            // keyPressed treats 77 as confirm in the main menu, track selection, options, reset
            // and retry states.
            keyPressed(77); // 触发"开始"/"确定"功能
        }

        // The Form's delete command also runs this back path; while the Form is up the state is 10
        // or 13, which no case below matches, so only the soft keys are cleared.
        if (command == backCommand || command == deleteCommand) {
            // 恢复默认软键
            resetCommands();
            // 触发返回操作
            switch (state) {
                case 3:
                    keyPressed(79);
                    break;
                case 4:
                    keyPressed(80);
                    break;
                case 9:
                    keyPressed(80);
                    break;
                case 11:
                    keyPressed(80);
                    break;
                case 15:
                    // Leaving the objective page goes straight to the main menu and frees the
                    // level's background images.
                    state = 2;
                    phase = 0;
                    selectedIndex = 0;
                    subLevel = 1;
                    releaseLevelImages();
                    break;
                case 17:
                    keyPressed(80);
                    break;
            }
        }

        // The pause List: row 0 resumes the race, row 1 returns to the main menu; both clear the
        // pause and show the canvas again.
        if (displayable == menuList) {
            if (command == selectCommand || command == List.SELECT_COMMAND) {
                switch (menuList.getSelectedIndex()) {
                    case 0: // 继续游戏
                        System.out.println("m_pausemenu process command");
                        needsRedraw = true;
                        menuActive = false;
                        state = 3;
                        // The top background is reloaded from its resource if it was dropped from
                        // the cache, since the race draws it every frame.
                        loadImage(topImage);                // 加载背景图
                        setPaused(false);
                        midlet.display.setCurrent(this);
                        break;

                    case 1: // 返回菜单
                        menuActive = false;
                        removeImage(menuHeader);
                        // Requests collection after the header image is removed from the cache,
                        // matching the other state changes that free images.
                        System.gc();
                        state = 2;
                        setPaused(false);
                        midlet.display.setCurrent(this);
                        phase = 0;
                        selectedIndex = 0;
                        subLevel = 1;
                        releaseLevelImages();
                        break;
                }
            }
        } else if (displayable == levelForm) {
            // Saves the entered name with levelScore for the current track, then returns to track
            // selection with phase 0 so the preview is reloaded; any failure in saving is ignored.
            if (command == selectCommand) {
                try {
                    midlet.saveScore(currentLevel, nameField.getString(), levelScore);
                } catch (Exception e) {
                }
                phase = 0;
                state = 9;
                repaint();
                serviceRepaints();
                setPaused(false);
                midlet.display.setCurrent(this);
            }

            if (command == deleteCommand) {
                // Clears the whole field by deleting from 0 to its current length.
                int length = nameField.size();
                nameField.delete(0, length);
            }
        }
    }

    // 重置软键命令
    public void resetCommands() {
        // Same as clearCommands; every soft key is removed and softState returns to -1.
        clearCommands();
    }

    /**
     * Writes one record: unlockedLevels as int, sound flag and vibration flag as booleans, then
     * volume and sessionValue as ints; initGame reads them back in this order, so both must change
     * together.
     */
    public void saveProgress() {
        RecordStore recordStore = null;
        ByteArrayOutputStream outputStream = null;
        DataOutputStream dataOutputStream = null;
        byte[] byteArray = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore == null)
                return;
            outputStream = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(outputStream);
            dataOutputStream.writeInt(unlockedLevels);
            dataOutputStream.writeBoolean(midlet.soundOn);
            dataOutputStream.writeBoolean(midlet.vibrationEnabled);
            dataOutputStream.writeInt(midlet.volume);
            dataOutputStream.writeInt(midlet.sessionValue);
            byteArray = outputStream.toByteArray();
            // The first save adds the record (ID 1 in a new store); later saves overwrite record 1
            // in place.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(byteArray, 0, byteArray.length);
            } else {
                recordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
        } catch (Exception exception) {
        } finally {
            try {
                dataOutputStream.close();
                dataOutputStream = null;
                outputStream.close();
                outputStream = null;
                byteArray = null;
                recordStore.closeRecordStore();
                recordStore = null;
            } catch (Exception exception) {
            }
            // Collection is requested after the streams and buffer are released, whether or not
            // the save worked.
            System.gc();
        }
    }

    /**
     * Each call makes a new thread; run begins by setting state 0, so the game restarts from the
     * loading screen.
     */
    public synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Sets state 0 and clears the pause so a waiting loop wakes, drops gameThread so the loop
     * ends, then waits until run sets finished; wait releases the monitor so run can finish its
     * frame.
     */
    public synchronized void stopThread() {
        state = 0;
        setPaused(false);
        try {
            gameThread = null;
            while (!finished) {
                // Must not be called from the game thread itself, which would then wait for its
                // own exit.
                wait();
            }
        } catch (InterruptedException interruptedException) {
        }
    }

    /**
     * Does nothing when the flag already has the wanted value; a pause records its start time and
     * the current state, a resume adds the pause length to totalPausedTime and wakes run.
     */
    public synchronized void setPaused(boolean paused) {
        if (suspended != paused) {
            suspended = paused;
            if (!suspended) {
                transitioning = false;
                // Example: paused at 10000 ms, resumed at 13000 ms, so 3000 is added and deadlines
                // shift by those 3 seconds.
                totalPausedTime += System.currentTimeMillis() - pauseStartTime;
                pauseStartTime = 0L;
                notifyAll();
            } else {
                prevState = state;
                pauseStartTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Wall clock minus all paused time, held still during a pause: with 3000 ms paused so far, a
     * wall time of 20000 gives 17000; during a pause begun at 10000 it keeps returning 10000 -
     * totalPausedTime.
     */
    public long getGameTime() {
        if (pauseStartTime > 0L) {
            return pauseStartTime - totalPausedTime;
        }
        return System.currentTimeMillis() - totalPausedTime;
    }

    /**
     * Frame loop: wait while paused, update under the monitor, then repaint outside it so the
     * paint, which also locks the monitor during the race, can run; any exception ends the loop.
     */
    public void run() {
        state = 0;
        phase = 0;
        try {
            Thread thread = Thread.currentThread();
            while (gameThread == thread) {
                synchronized (this) {
                    while (suspended) {
                        this.wait();
                    }
                    // Checked again because updateState runs only after the wait loop has seen
                    // suspended false.
                    if (!suspended) {
                        updateState();
                    }
                }
                if (!suspended) {
                    repaint();
                    serviceRepaints();
                }
                // When behind schedule the next frame is pushed to now + 1, so the loop sleeps 1
                // ms and does not try to catch up: now 5000 and next 4900 give a 1 ms sleep and a
                // next frame at 5167.
                long now = getGameTime();
                if (now > nextFrameTime) {
                    nextFrameTime = now + 1L;
                }
                Thread.sleep(nextFrameTime - now);
                nextFrameTime += frameInterval;
            }
        } catch (Exception exception) {
        }
        // Signals stopThread, which waits on the same monitor for finished.
        synchronized (this) {
            finished = true;
            notifyAll();
        }
    }

    /**
     * Strict comparisons leave the border out: a rectangle at x 0 width 30 accepts x from 1 to 29.
     */
    public boolean isInRect(int px, int py, int rx, int ry, int rw, int rh) {
        if (px > rx && px < rx + rw && py > ry && py < ry + rh)
            return true;
        return false;
    }

    /**
     * Rows are tested against the rectangle last stored by a menu drawing method: 5 rows in the
     * main menu, 2 in the options and reset menus, none elsewhere; returns the row or -1.
     */
    public int hitItem(int px, int py) {
        int count = 0;
        if (state == 2)
            count = 5;
        else if (state == 17 || state == 11)
            count = 2;
        else
            count = 0;
        for (int i = 0; i < count; i++) {
            if (isInRect(px, py, menuX, menuY + menuItemHeight * i, menuWidth, menuItemHeight))
                return i;
        }
        return -1;
    }

    /**
     * Returns a Canvas game action for a tap, or 1000 for none; screen-specific arrows are tried
     * first, then the d-pad drawn in the keypad area at y 170 and below.
     */
    public int hitButton(int px, int py) {
        if (state == 9) {
            if (isInRect(px, py, 0, 130, 30, 30))
                return LEFT;
            else if (isInRect(px, py, 210, 130, 30, 30))
                return RIGHT;
        }
        if (state == 4) {
            if (isInRect(px, py, 0, 88, 25, 25))
                return LEFT;
            else if (isInRect(px, py, 215, 88, 25, 25))
                return RIGHT;
        }
        if (state == 18) {
            if (isInRect(px, py, 110, 40, 20, 20))
                return UP;
            else if (isInRect(px, py, 110, 57, 20, 20))
                return DOWN;
        }
        // The centre FIRE rectangle sits between the LEFT and RIGHT rectangles and below UP, so it
        // is tested last without being hidden by them.
        if (isInRect(px, py, 90, 170, 60, 20))
            return UP;
        else if (isInRect(px, py, 30, 190, 60, 25))
            return LEFT;
        else if (isInRect(px, py, 90, 216, 60, 25))
            return DOWN;
        else if (isInRect(px, py, 150, 190, 60, 25))
            return RIGHT;
        else if (isInRect(px, py, 91, 192, 58, 20))
            return FIRE;
        else
            return 1000; // 未命中任何按钮
    }

    /**
     * Taps become key events: on the objective page any tap sends code 8, which that state handles
     * like any key; menu rows are only highlighted on press and run on release.
     */
    public void pointerPressed(int x, int y) {
        this.pointerX = x;
        this.pointerY = y;

        if (state == 15)
            keyPressed(8);
        if (state == 2 || state == 17 || state == 11) {
            int item = hitItem(x, y);
            if (item != -1) {
                selectedIndex = item;
                repaint();
            }
        }
        int btn = hitButton(x, y);
        if (btn != 1000) {
            // getKeyCode turns the game action back into this device's key code so keyPressed sees
            // an ordinary key.
            keyPressed(getKeyCode(btn));
        }
    }

    /**
     * Releasing on a menu row confirms it with 77; in the retry prompt releasing on any pad button
     * confirms the choice that the press just set.
     */
    public void pointerReleased(int x, int y) {
        if (state == 2 || state == 17 || state == 11) {
            int item = hitItem(x, y);

            if (item != -1) {
                selectedIndex = item;
                keyPressed(77);
            }
        }
        int btn = hitButton(x, y);
        if (state == 18 && btn != 1000)
            keyPressed(77);
        if (btn != 1000)
            keyReleased(getKeyCode(btn));
    }

    // 释放按键
    public void keyReleased(int keyCode) {
        // Key releases go only to the rider.
        player.onKeyReleased(keyCode);
    }

    // 按键输入处理
    public void keyPressed(int key) {
        try {
            // 按键序列检测（暗号）
            this.keyBuffer.delete(0, 1);
            this.keyBuffer.append((char) key);
            if (this.keyBuffer.toString().equals("9467") && state == 3 && player.state == 0)
                triggerSuccess();  // 快速通关

            // Sentinel that matches no game action, kept when getGameAction rejects the key code.
            int gameAction = -60000;
            try {
                gameAction = getGameAction(key);
            } catch (IllegalArgumentException ex) {
            }

            // 根据当前状态处理按键
            switch (state) {
                // 主菜单状态
                case 2: {
                    // 77 (OK soft key) and 79 both run the highlighted main menu row.
                    if (key == 79 || key == 77) {
                        resetCommands();  // 恢复默认软键
                        activateOption();
                        break;
                    }

                    // 方向键导航
                    switch (gameAction) {
                        // Up and down wrap round the five rows: up from row 0 goes to row 4, down
                        // from row 4 goes to row 0.
                        case UP: // 上箭头
                            if (selectedIndex > 0)
                                --selectedIndex;
                            else
                                selectedIndex = menuOptions.length - 1;
                            break;
                        case DOWN: // 下箭头
                            if (selectedIndex < menuOptions.length - 1)
                                ++selectedIndex;
                            else
                                selectedIndex = 0;
                            break;
                        default:
                            // 确认键：执行选项
                            if (gameAction == FIRE) {
                                resetCommands();  // 恢复默认软键
                                activateOption();
                                break;
                            }

                            if (key == 79) {
                                resetCommands();
                                selectedIndex = 0;
                                activateOption();
                                break;
                            }
                    }
                }
                break;

                // 游戏进行状态
                case 3:
                    // Codes 80 or 79, pound or star leave the race for the main menu; every other
                    // key steers the rider.
                    if (key == 80 || key == 79 || key == KEY_POUND || key == KEY_STAR) {
                        state = 2;
                        phase = 0;
                        selectedIndex = 0;
                        subLevel = 1;
                        releaseLevelImages();
                    } else {
                        player.onKeyPressed(key);
                    }
                    break;

                // Help and about pages: confirm or back returns to the main menu and drops the
                // pages; left and right turn pages.
                case 4: {
                    // 返回键或确定键都返回菜单
                    if (gameAction == FIRE || key == 80 || key == 79 || key == 77) {
                        resetCommands();
                        removeImage(menuHeader);
                        System.gc();
                        phase = 0;
                        state = 2;
                        menuIndex = 0;
                        pages = null;
                        System.gc();
                        break;
                    }

                    // 上下翻页
                    if (gameAction == LEFT) {
                        // Page index is clamped to 0 to size - 1, and the screen is repainted at
                        // once only when the page actually changed.
                        if (--menuIndex < 0)
                            menuIndex = 0;
                        else {
                            repaint();
                            serviceRepaints();
                        }
                    } else if (gameAction == RIGHT) {
                        if (++menuIndex >= pages.size())
                            menuIndex = pages.size() - 1;
                        else {
                            repaint();
                            serviceRepaints();
                        }
                    }
                    break;
                }

                // Input is ignored until updateState has loaded the highlighted track's preview
                // and set phase to 1.
                case 9:
                    // 等待赛道加载完成
                    if (phase == 0)
                        break;

                    // 返回键处理
                    if (key == 80) {
                        selectedIndex = 0;
                        removeImage(menuHeader);
                        System.gc();
                        releaseLevelImages();
                        phase = 0;
                        state = 2;
                        break;
                    }

                    // 确定键开始游戏
                    if (key == 79 || key == 77) {
                        startLevel();
                        break;
                    }

                    // 赛道选择导航
                    switch (gameAction) {
                        // Left and right wrap through the six tracks; phase 0 makes the next frame
                        // load the newly highlighted track's preview.
                        case LEFT: // 左箭头
                            if (selectedIndex > 0)
                                --selectedIndex;
                            else
                                selectedIndex = 5;
                            phase = 0;
                            break;
                        case RIGHT: // 右箭头
                            if (selectedIndex < 5)
                                ++selectedIndex;
                            else
                                selectedIndex = 0;
                            phase = 0;
                            break;
                        case FIRE: // 确认键开始选中的赛道
                            resetCommands();  // 恢复默认软键
                            startLevel();
                    }
                    break;

                // Options menu: 80 saves progress and returns to the main menu; confirm runs the
                // row through handleOptionMenu.
                case 11:
                    // 返回键：保存并返回
                    if (key == 80) {
                        saveProgress();
                        selectedIndex = 0;
                        removeImage(menuHeader);
                        System.gc();
                        phase = 0;
                        state = 2;
                        break;
                    }

                    // 确定键执行选项
                    if (key == 79 || key == 77) {
                        handleOptionMenu();
                        break;
                    }

                    // 选项菜单导航
                    switch (gameAction) {
                        // Two rows that wrap: up from 0 gives 1, down from 1 gives 0.
                        case UP: // 上箭头
                            if (selectedIndex > 0)
                                --selectedIndex;
                            else
                                selectedIndex = 1;
                            break;
                        case DOWN: // 下箭头
                            if (selectedIndex < 1)
                                ++selectedIndex;
                            else
                                selectedIndex = 0;
                            break;
                        case FIRE: // 确认键选择选项
                            resetCommands();  // 恢复默认软键
                            handleOptionMenu();
                    }
                    break;

                // Any key leaves the objective page; phase 3 makes initMenu free the cursor and
                // header images, then either the pause list is shown or state 12 sets up the race;
                // locked so the game thread does not update in between.
                case 15:
                    synchronized (this) {
                        phase = 3;
                        initMenu();
                        if (this.menuActive) {
                            setPaused(true);
                            this.menuList.setSelectedIndex(0, true);
                            midlet.display.setCurrent(this.menuList);
                        } else {
                            state = 12;
                            repaint();
                            serviceRepaints();
                        }
                        this.pages = null;
                        System.gc();
                    }
                    break;

                // Reset confirmation: 80 goes back to options; up and down move between rows 0 and
                // 1 without wrapping.
                case 17:
                    // 返回键处理
                    if (key == 80) {
                        selectedIndex = 0;
                        cursorY = 20;
                        state = 11;
                        break;
                    }

                    // 确定键执行选项
                    if (key == 79 || key == 77) {
                        handleResetMenu();
                        break;
                    }

                    // 复位确认菜单导航
                    switch (getGameAction(key)) {
                        case UP: // 上箭头
                            if (selectedIndex > 0)
                                --selectedIndex;
                            break;
                        case DOWN: // 下箭头
                            if (selectedIndex < 1)
                                ++selectedIndex;
                            break;
                        case FIRE: // 确认键选择
                            resetCommands();  // 恢复默认软键
                            handleResetMenu();
                    }
                    break;

                // Retry prompt after a failure: up chooses row 0 (yes) and down row 1 (no); FIRE,
                // 80 or 77 confirms.
                case 18:
                    // 重试选项导航
                    if (gameAction == UP) {
                        selectedIndex = 0;
                        needsRedraw = true;
                        break;
                    } else if (gameAction == DOWN) {
                        selectedIndex = 1;
                        needsRedraw = true;
                        break;
                    }

                    if (gameAction != FIRE && key != 80 && key != 77)
                        break;

                    synchronized (this) {
                        // Yes reloads the same sub-level, its header image and objective text,
                        // then shows the objective page again; transitioning is raised during the
                        // reload.
                        if (selectedIndex == 0) {
                            transitioning = true;
                            releaseLevelImages();
                            loadLevel(currentLevel - 1, subLevel);
                            loadImage(menuHeader);
                            loadText("/obj" + currentLevel + "_" + subLevel + ".txt");
                            phase = 0;
                            transitioning = false;
                            state = 15;
                        } else if (selectedIndex == 1) {
                            // No frees the level images and header and returns to the main menu
                            // with sub-level 1.
                            phase = 1;
                            releaseLevelImages();
                            subLevel = 1;
                            selectedIndex = 0;
                            removeImage(menuHeader);
                            System.gc();
                            phase = 0;
                            state = 2;
                        }
                    }
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Puts the track-selection cursor on the next track when advance is true and a later track
     * exists, else on the current one: currentLevel 3 with advance gives index 3 (track 4),
     * currentLevel 6 gives index 5.
     */
    public void selectLevel(boolean advance) {
        phase = 0;
        initMenu();
        cursorY = 20;
        if (this.currentLevel < 6 && advance) {
            this.selectedIndex = this.currentLevel;
        } else {
            this.selectedIndex = this.currentLevel - 1;
        }
    }

    /**
     * Reads /level{level+1}_{stage}.dat, with level 0-based and stage 1 to 3: three image names,
     * track number, stripe colours, HUD and dust colours, turbo count, laps, required score,
     * seconds and the objective; level 2 stage 3 reads /level3_3.dat.
     */
    public void loadLevel(int level, int stage) {
        DataInputStream dataInputStream = null;
        InputStream inputStream = null;
        try {
            inputStream = this.getClass().getResourceAsStream("/level" + (level + 1) + "_" + stage + ".dat");
            dataInputStream = new DataInputStream(inputStream);
            // The three image names are read in argument order (top, bottom, sky) and
            // loadBackgrounds prefixes each with a slash.
            this.loadBackgrounds(dataInputStream.readUTF(), dataInputStream.readUTF(), dataInputStream.readUTF());
            this.trackNumber = dataInputStream.readInt();
            this.levelName = TrackCanvas.getText(52 + level);
            // Colour count is a short followed by that many ints; all later fields are ints apart
            // from the objective bytes.
            this.rowColorCount = dataInputStream.readShort();
            this.rowColors = new int[this.rowColorCount];
            for (int i = 0; i < this.rowColorCount; ++i)
                this.rowColors[i] = dataInputStream.readInt();
            this.rowColorCursor = 0;
            this.hudColor = dataInputStream.readInt();
            this.dustColor = dataInputStream.readInt();
            this.turboCount = dataInputStream.readInt();
            this.lapsTotal = dataInputStream.readInt();
            this.requiredScore = dataInputStream.readInt();
            this.timeLeft = dataInputStream.readInt();
            this.objectiveType = dataInputStream.readByte();
            this.objectiveProgress = 0;
            this.objectiveLimit = 0;
            // The objective kind decides how many extra bytes follow: kind 5 a target, kind 6 a
            // limit, kind 8 target then limit, any other kind none, with target set to -1.
            if (this.objectiveType == 5) {
                this.objectiveTarget = dataInputStream.readByte();
            } else if (this.objectiveType == 6) {
                this.objectiveLimit = dataInputStream.readByte();
            } else if (this.objectiveType == 8) {
                this.objectiveTarget = dataInputStream.readByte();
                this.objectiveLimit = dataInputStream.readByte();
            } else {
                this.objectiveTarget = -1;
            }
            this.objectiveCounter = 0;
            this.objectiveMet = false;
            dataInputStream.close();
        } catch (Exception exception) {
        }
        // Set even after a failed read, so track selection stops waiting for the preview.
        phase = 1;
    }

    /**
     * Per-frame step of the state machine, run by the game thread while holding the canvas
     * monitor.
     */
    public void updateState() {
        switch (state) {
            case 0: {
                this.initGame();
                this.clearCommands();
                break;
            }
            // Leaves the splash for the main menu with phase 0 so initSplash loads the menu
            // images.
            case 1: {
                state = 2;
                phase = 0;
                this.clearCommands();
                break;
            }
            case 2: {
                this.initSplash();
                break;
            }
            // During the race a message is blanked once its deadline and the rider's nextScoreTime
            // have both passed and no trick score is pending.
            case 3: {
                if (message != null && stateDeadline < getGameTime() && player.nextScoreTime < getGameTime()
                        && player.trickScore == 0) {
                    message = "";
                    player.newTrick = false;
                }
                this.updatePhysics();
                break;
            }
            // Prepares the objective page: the text is loaded only when pages is null, which
            // startLevel ensures, and the score totals start at zero.
            case 7: {
                this.score = 0;
                if (this.pages == null) {
                    phase = 0;
                    this.initMenu();
                    this.loadText("/obj" + currentLevel + "_" + subLevel + ".txt");
                }
                state = 15;
                this.levelScore = 0;
                this.clearCommands();
                break;
            }
            // Countdown measured from the deadline set on entry: 0 to 2 s shows the track name,
            // then 3, 2 and 1 for one second each, then the race starts with the start text kept
            // for 2 s; at 2500 ms the display is 3....
            case 8: {
                if (stateDeadline + 2000L > getGameTime()) {
                    this.message = levelName;
                } else if (stateDeadline + 3000L > getGameTime()) {
                    this.levelName = null;
                    // Compared by reference; each step assigns the same literal every frame, so
                    // the sound plays once when the step begins.
                    if (this.message != "3...") {
                        TrackCanvas.playSound(1, 1, 0);
                    }
                    this.message = "3...";
                } else if (stateDeadline + 4000L > getGameTime()) {
                    if (this.message != "2...") {
                        TrackCanvas.playSound(1, 1, 0);
                    }
                    this.message = "2...";
                } else if (stateDeadline + 5000L > getGameTime()) {
                    if (this.message != "1...") {
                        TrackCanvas.playSound(1, 1, 0);
                    }
                    this.message = "1...";
                } else {
                    phase = 0;
                    state = 3;
                    stateDeadline = getGameTime() + 2000L;
                    this.message = TrackCanvas.getText(14);
                    TrackCanvas.playSound(2, 1, 0);
                }
                player.update();
                break;
            }
            // Loads the highlighted track's first sub-level for the preview; loadLevel sets phase
            // to 1 so this runs once per selection.
            case 9: {
                if (phase == 0) {
                    this.releaseLevelImages();
                    this.loadLevel(selectedIndex, subLevel);
                }
                break;
            }
            // After the 3-second win message the score is banked and the sub-level advances; after
            // sub-level 3 the next track is unlocked, or after track 6 the all-tracks screen
            // follows, and a qualifying total leads to name entry.
            case 10: {
                if (stateDeadline < getGameTime()) {
                    message = null;
                    releaseLevelImages();
                    levelScore += score;
                    score = 0;
                    ++subLevel;
                    // Example: finishing sub-level 3 of track 4 sets subLevel 1, unlocks track 5
                    // if track 4 was the highest unlocked, and highlights track 5 on selection.
                    if (subLevel > 3) {
                        subLevel = 1;
                        if (currentLevel + 1 > 6) {
                            currentLevel = 6;
                            // Only the first full completion sets a new 3-second deadline; on
                            // later ones stateDeadline is already past, so state 13 moves on at
                            // its next frame.
                            if (unlockedLevels == 6) {
                                unlockedLevels = 7;
                                stateDeadline = getGameTime() + 3000L;
                            }
                            loadImage(menuHeader);
                            state = 13;
                        } else {
                            if (unlockedLevels == currentLevel) {
                                ++unlockedLevels;
                            }
                            selectLevel(true);
                            // checkScore below 0 means the total does not enter the table, so
                            // selection is shown directly; otherwise the game pauses and the name
                            // Form is shown.
                            if (levelScore == 0 || midlet.checkScore(currentLevel, levelScore) < 0) {
                                phase = 0;
                                state = 9;
                            } else {
                                setPaused(true);
                                midlet.display.setCurrent(this.levelForm);
                            }
                        }
                    } else {
                        // Sub-levels 2 and 3 load their level file, header and objective text,
                        // then show the objective page.
                        loadLevel(currentLevel - 1, subLevel);
                        loadImage(menuHeader);
                        loadText("/obj" + currentLevel + "_" + subLevel + ".txt");
                        state = 15;
                    }
                    // Progress is saved on every completion, including unlock changes.
                    this.saveProgress();
                } else {
                    this.updatePhysics();
                }
                this.clearCommands();
                break;
            }
            // Called every frame; after the first call phase is 1, so the images are loaded only
            // once.
            case 11:
            case 17: {
                this.initMenu();
                break;
            }
            // Race setup: frees the header, resets the rider and all race counters, loads the
            // track, creates the dust emitter at the rider and starts the countdown from now.
            case 12: {
                try {
                    this.removeImage(menuHeader);
                    System.gc();
                    player.reset();
                    this.needsRedraw = true;
                    this.score = 0;
                    this.cameraY = 0;
                    this.heading = 0;
                    this.trackPos = 0;
                    this.elapsedTicks = 0L;
                    this.topShift = 0;
                    this.bottomShift = 0;
                    this.markerPos = 0;
                    this.alertEnd = 0L;
                    this.alertShown = false;
                    this.lapCount = 1;
                    this.message = null;
                    // Edges at -1000 and 1000 mean no edge seen yet, so the off-track test cannot
                    // fire until drawScene has placed the edges.
                    this.leftEdge = -1000;
                    this.rightEdge = 1000;
                    this.pendingObject = -1;
                    this.timerDeadline = 0L;
                    // Any failure in loading the track is ignored and setup goes on with whatever
                    // the segment pool holds.
                    this.loadTrack("/track" + trackNumber + ".dat", true);
                } catch (Exception e) {
                }
                this.nextTimeTick = 0L;
                this.dustEmitter = new DustEmitter(this, player.centerX, player.groundY, this.dustColor, 60, 5);
                this.dustEmitter.setEmitting(false);
                state = 8;
                stateDeadline = this.getGameTime();
                this.clearCommands();
                break;
            }
            // Waits for the congratulation deadline, then goes to name entry or track selection as
            // state 10 does.
            case 13: {
                if (stateDeadline < getGameTime()) {
                    selectLevel(false);
                    if (levelScore == 0 || midlet.checkScore(currentLevel, levelScore) < 0) {
                        phase = 0;
                        state = 9;
                    } else {
                        setPaused(true);
                        midlet.display.setCurrent(levelForm);
                    }
                }
                break;
            }
            // Keeps the race moving behind the fail message for 3 seconds, then shows the retry
            // prompt with yes highlighted.
            case 14: {
                if (stateDeadline < getGameTime()) {
                    message = null;
                    selectedIndex = 0;
                    state = 18;
                } else {
                    updatePhysics();
                }
                clearCommands();
                break;
            }
            // Once the 3-second win message has passed, each frame turns 5 seconds into 250
            // points; the last partial step gives 50 per second, so 12 seconds give 250 + 250 +
            // 100 = 600.
            case 16: {
                if (stateDeadline < getGameTime()) {
                    timeLeft -= 5L;
                    if (timeLeft < 0L) {
                        // Here timeLeft is between -4 and -1, so 5 + timeLeft is the number of
                        // seconds that were still left; with exactly 0 left it becomes -5 and
                        // nothing is added.
                        if (timeLeft > -5L) {
                            score = (int) (score + (5L + timeLeft) * 50L);
                        }
                        timeLeft = 0L;
                        stateDeadline = getGameTime() + 3000L;
                        state = 10;
                    } else {
                        message = TrackCanvas.getText(36);
                        score += 250;
                        TrackCanvas.playSound(9, 1, 500);
                    }
                }
                updatePhysics();
                clearCommands();
                break;
            }
            // The rider and dust keep animating behind the retry prompt.
            case 18: {
                player.update();
                dustEmitter.update();
                break;
            }
            // Exit screen: after its deadline the midlet exits and the loop is told to stop.
            case 20: {
                if (stateDeadline < getGameTime()) {
                    finished = true;
                    midlet.exit();
                    gameThread = null;
                }
                break;
            }
        }
    }

    /**
     * Frees the current level's three images; a null path finds no cache entry, so calling this
     * twice is harmless.
     */
    public void releaseLevelImages() {
        removeImage(skyImage);
        removeImage(bottomImage);
        removeImage(topImage);
        topImage = null;
        bottomImage = null;
        skyImage = null;
        System.gc();
    }

    /**
     * Reads pair number index from the flat entries: typeFlag true gives the type at 2*index,
     * false the position at 2*index + 1; index 1 with false reads element 3.
     */
    public int getSegmentValue(Segment s, int index, boolean typeFlag) {
        if (typeFlag) {
            return ((Integer) s.entries.elementAt(index * 2)).intValue();
        } else {
            return ((Integer) s.entries.elementAt(index * 2 + 1)).intValue();
        }
    }

    /**
     * Chooses a restart segment: the place where the rider left the track (markerPos) when
     * keepPosition is false, otherwise the current segment; then stops the rider, skips blocked
     * segments and joints and centres the camera.
     */
    public void resetTrack(boolean keepPosition) {
        int pos = 0;
        if (!keepPosition) {
            // A reversed marker is a segment index and needs shifting up; otherwise it is a
            // fixed-point position, so markerPos 640 gives segment 20 and trackPos 640.
            if (reversed) {
                pos = markerPos;
                trackPos = pos << 5;
            } else {
                pos = markerPos >> 5;
                trackPos = markerPos;
            }
            reversed = false;
        } else {
            pos = trackPos >> 5;
        }
        topShift = 0;
        bottomShift = 0;
        player.speed = 0;
        player.turn = 0;
        player.level = 0;
        // Moves forward while any of the next three segments has an object near the track centre;
        // no skip is done when currentLevel is 7.
        while (this.currentLevel != 7 && this.isCollisionAhead(pos)) {
            ++pos;
            trackPos = pos << 5;
        }
        // If the next segment is a joint (type 6), runs past every joint segment, wrapping at the
        // track end, then steps back by the position stored in the first joint's entry.
        if (getSegmentValue(this.segments[this.resolveSegmentIndex(pos + 1)], 0, true) == 6) {
            ++pos;
            Segment headSegment = this.segments[this.resolveSegmentIndex(pos)];
            Segment probe = this.segments[this.resolveSegmentIndex(pos)];
            while (getSegmentValue(probe, 0, true) == 6) {
                if (pos >= trackLength)
                    pos = 0;
                probe = this.segments[this.resolveSegmentIndex(pos++ + 1)];
            }
            pos -= getSegmentValue(headSegment, 0, false);
            trackPos = pos << 5;
        }
        // Starts the hazard grace period, which lasts 3 seconds of game time.
        timerDeadline = getGameTime() + 3000L;
        this.cameraY = this.segments[this.resolveSegmentIndex(pos)].value;
        this.heading = this.segments[this.resolveSegmentIndex(pos)].value;
        this.heading = 0;
        // Outside a joint the camera centre is the midpoint of the first two entries' positions:
        // edges at -40 and 40 give 0.
        if (getSegmentValue(this.segments[this.resolveSegmentIndex(pos)], 0, true) != 6) {
            this.cameraY = (getSegmentValue(this.segments[this.resolveSegmentIndex(pos)], 1, false) + getSegmentValue(this.segments[this.resolveSegmentIndex(pos)], 0, false)) / 2;
        }
        player.frame = 0;
        player.flipIndex = 0;
        player.state = 0;
        player.groundY = groundY;
        leftEdge = -1000;
        rightEdge = 1000;
        needsRedraw = true;
    }

    /**
     * One race frame under the monitor: steer and parallax, off-track warning and crash, rider
     * update, ramp and hazard handling, movement and laps, the second timer and the objective
     * checks.
     */
    public synchronized void updatePhysics() {

        // 判断侧滚
        if (player.speed > 0) {
            // The backgrounds scroll opposite the turn, the bottom layer at twice the top layer's
            // rate.
            if (player.turn == 1) {
                topShift -= 2;
                bottomShift -= 4;
                needsRedraw = true;
            } else if (player.turn == -1) {
                topShift += 2;
                bottomShift += 4;
                needsRedraw = true;
            }
            // While riding (state 0) the rider frame bends the view: frames 1, 5 and 7 add 7, 10
            // and 15 to heading, frames 2, 6 and 8 subtract the same.
            int del = 0;
            if (player.state == 0) {
                if (player.frame == 1) {
                    del = 7;
                } else if (player.frame == 7) {
                    del = 15;
                } else if (player.frame == 5)
                    del = 10;
                if (player.frame == 2) {
                    del = -7;
                } else if (player.frame == 8) {
                    del = -15;
                } else if (player.frame == 6)
                    del = -10;
            }
            heading += del;
        }


        // Keeps the parallax offsets in range: 242 becomes -2, and with bgWidth 180 an offset of
        // -182 becomes -2.
        if (topShift > 240) {
            topShift = 240 - topShift;
        } else if (this.bgWidth + topShift < 0) {
            topShift = bgWidth + topShift;
        }
        if (bottomShift > 240) {
            bottomShift = 240 - bottomShift;
        } else if (this.bottomWidth + bottomShift < 0) {
            bottomShift = bottomWidth + bottomShift;
        }

        // Looks one segment ahead, wrapping to 0 at the end; a type 6 first entry marks a joint,
        // which counts as off track.
        int nextPos = this.trackPos >> 5;
        boolean isJoint = false;
        Segment nextSegment = this.segments[this.resolveSegmentIndex(++nextPos >= trackLength ? 0 : nextPos)];
        if (getSegmentValue(nextSegment, 0, true) == 6)
            isJoint = true;
        // Off-track test applies only while racing with the rider on the ground (state 0 or 9):
        // outside the edges from drawScene, or at a joint.
        if ((player.state == 0 || player.state == 9) && (player.centerX < leftEdge || player.centerX > rightEdge || isJoint)
                && state == 3) {
            // First frame off track: remember the restart point, start a 5-second limit and count
            // the excursion for the off-track objectives.
            if (markerPos == 0) {
                if (isJoint) {
                    // At a joint the marker becomes a segment index past the run of joints, plus
                    // 2, minus the head's stored offset, and reversed records that it is a segment
                    // index.
                    markerPos = this.resolveSegmentIndex(nextPos);
                    while (getSegmentValue(this.segments[this.resolveSegmentIndex(markerPos)], 0, true) == 6)
                        ++markerPos;
                    markerPos += 2;
                    markerPos -= getSegmentValue(nextSegment, 0, false);
                    reversed = true;
                } else {
                    markerPos = trackPos;
                    reversed = false;
                }
                alertEnd = getGameTime() + 5000L;
                ++this.objectiveCounter;
                if (player.level != 0) {
                    player.level = 1;
                    player.landed = false;
                }
            }
            // phase serves as a frame counter here: the warning flips every fourth frame and the
            // warning sound plays when it turns on.
            this.phase = this.phase + 1;
            if (this.phase > 3 && player.state != 7 && player.state != 10) { // 出现警告标志
                this.phase = 0;
                this.alertShown = !this.alertShown;
                if (this.alertShown) {
                    TrackCanvas.playSound(6, 1, 0);
                }
            }
            // A crash follows when the 5-second limit runs out, or at once when the rider is more
            // than 225 pixels beyond an edge.
            if (this.alertEnd != 0L && this.alertEnd < this.getGameTime()) {  // 在出现警告后一段时间未驶入边界
                player.crash(false);
            } else if (player.centerX > this.rightEdge + 225 || player.centerX < this.leftEdge - 225) {
                player.crash(false);
            }
        } else if (markerPos != 0 && player.state != 7 && player.state != 10) {
            this.alertShown = false;
            this.reversed = false;
            this.markerPos = 0;
            this.alertEnd = 0L;
            this.needsRedraw = true;
        }
        player.update();

        // Handles a touched ramp or hazard only while racing on the ground; with speed 0 it stays
        // pending until the rider moves.
        if (this.pendingObject != -1 && state == 3 && (player.state == 0 || player.state == 9)) {
            // A ramp launches the rider upward at speed + 10 into the airborne state 1: speed 15
            // gives velocityY -25.
            if (this.pendingObject == 2 && player.speed != 0) {
                player.velocityY = -player.speed - 10;
                player.turn = 0;
                player.frameTimer = 0;
                player.frame = 3;
                player.turnTicks = 0;
                player.deadline = 0L;
                player.flipIndex = 0;
                player.holdActive = false;
                player.state = 1;
                this.pendingObject = -1;
                TrackCanvas.playSound(3, 1, 0);
            } else if (this.pendingObject == 5 && player.speed != 0) {
                // A hazard crashes the rider only after the grace time from resetTrack has passed;
                // either way it is consumed.
                if (this.timerDeadline < this.getGameTime()) {  // 当前时间是否在timerDeadline后
                    player.crash(true);
                }
                this.pendingObject = -1;
            }
        }

        this.dustEmitter.update();
        int oldPos = this.trackPos >> 5;
        // Speed is in fixed-point units; crossing trackLength segments counts a lap and restarts
        // at 0, dropping the overshoot: length 100, trackPos 3190, speed 15 gives 3205, so segment
        // 100 and a new lap.
        this.trackPos += player.speed;
        int newPos = this.trackPos >> 5;
        if (newPos >= trackLength) {
            newPos = 0;
            this.markerPos = 0;
            this.trackPos = 0;
            ++this.lapCount;
            this.stateDeadline = this.getGameTime() + 3000L;
            if (player.trickScore == 0) {
                this.message = TrackCanvas.getText(15);
            }
        }
        // After the last lap (lapCount above lapsTotal) the result is decided once the rider is on
        // the ground: success needs the required score and the objective, anything else fails;
        // lapsTotal 0 skips this.
        if (this.lapCount > this.lapsTotal && this.lapsTotal != 0 && state == 3 && player.state == 0) {
            player.level = 0;
            player.turn = 0;
            if (this.score >= this.requiredScore && this.objectiveMet) {
                triggerSuccess();
            } else {
                this.keyReleased(0);
                this.failReason = "startFail at 1";
                this.failRun();
            }
        }
        // Entering a new segment applies its curve: heading loses the segment value and cameraY
        // moves by the new heading, and the stripe colours advance one step.
        if (oldPos != newPos) {
            this.heading -= this.segments[this.resolveSegmentIndex(newPos)].value;
            this.cameraY += this.heading;
            if (++this.rowColorCursor >= this.rowColorCount) {
                this.rowColorCursor = 0;
            }
        }
        // Ticks once per game second while racing; after the tick that reaches 0 the next one
        // would go negative, so the time is clamped to 0 and the run fails.
        if (this.nextTimeTick < this.getGameTime() && state == 3) {
            this.nextTimeTick = this.getGameTime() + 1000L;
            timeLeft -= 1;
            if (timeLeft < 0L) {
                timeLeft = 0L;
                keyReleased(0);
                failReason = "startFail at 2";
                failRun();
            }
        }
        if (state == 3) {
            // Kind 5 is rechecked every frame even when met, the others only until met; the checks
            // wait until the rider is on the ground, returning early and skipping the score-only
            // check below.
            if (objectiveType == 5 || !objectiveMet) {
                if (player.state != 0) {
                    return;
                }
                switch (objectiveType) {
                    // Kind 0 is met at once; the return means the score-only check below runs from
                    // the next frame.
                    case 0:
                        objectiveMet = true;
                        return;
                    // Kind 5 stays met while excursions are below the target and fails the run
                    // when they reach it; progress reaching the limit also marks it met.
                    case 5:
                        if (objectiveCounter < objectiveTarget) {
                            objectiveMet = true;
                        } else {
                            objectiveMet = false;
                            failReason = "startFail at 3";
                            failRun();
                        }
                        if (objectiveProgress >= objectiveLimit) {
                            objectiveMet = true;
                        }
                        break;
                    // Kind 8 needs both: excursions below the target and progress at or above the
                    // limit; reaching the target fails the run.
                    case 8:
                        if (objectiveCounter < objectiveTarget) {
                            if (objectiveProgress >= objectiveLimit) {
                                objectiveMet = true;
                            }
                        } else {
                            objectiveMet = false;
                            failReason = "startFail at 4";
                            failRun();
                        }
                        break;
                    case 6:
                        if (objectiveProgress >= objectiveLimit) {
                            objectiveMet = true;
                        }
                        break;
                }
            }
            // Levels without a lap goal end as soon as the score and objective are both reached
            // with the rider on the ground.
            if (lapsTotal == 0 && score >= requiredScore && objectiveMet && player.state == 0) {
                triggerSuccess();
            }
        }
    }

    /**
     * Ends the sub-level as won: releases the controls, shows text 5 (complete) for 3 seconds,
     * then the time bonus runs in state 16.
     */
    public void triggerSuccess() {
        state = 16;
        TrackCanvas.playSound(10, 1, 0);
        player.state = 8;
        player.level = 0;
        player.turn = 0;
        keyReleased(0);
        stateDeadline = getGameTime() + 3000L;      // 显示3秒
        message = TrackCanvas.getText(5);
    }

    /**
     * Checks the three segments from start for any non-hazard object within (turboTable[0][1] +
     * 31) / 2 of the centre (a width of 20 gives 25); it also overwrites cameraY with each
     * segment's centre.
     */
    public boolean isCollisionAhead(int start) {
        for (int i = start; i < start + 3; i++) {
            Segment segment = this.segments[this.resolveSegmentIndex(i)];
            for (int j = 0; j < segment.entries.size() / 2; j++) {
                if (getSegmentValue(segment, 0, true) != 6) {		// 计算赛场的中心轴
                    cameraY = (getSegmentValue(segment, 1, false) + getSegmentValue(segment, 0, false)) / 2;
                } else {
                    cameraY = segment.value;
                }
                if (getSegmentValue(segment, j, true) != 5 && Math.abs(getSegmentValue(segment, j, false) - cameraY) < turboTable[0][1] + 31 >> 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Ends the run as failed: a trick in progress puts the rider into the airborne pose, the fail
     * text shows for 3 seconds and then the retry prompt follows.
     */
    public void failRun() {
        keyReleased(0);
        if (player.trickScore != 0) {
            player.state = 1;
            player.turn = 0;
            player.frame = 3;
            player.flipIndex = 0;
        }
        state = 14;
        player.level = 0;
        player.turn = 0;
        stateDeadline = getGameTime() + 3000L;
        message = TrackCanvas.getText(35);
        TrackCanvas.playSound(11, 1, 0);
    }

    /**
     * Draws the sky stripes, the rider's shadow and the far image, and unless preview is true the
     * objects of the next six segments in perspective, which also updates the track edges and
     * detects pickups.
     */
    public void drawScene(Graphics g, boolean preview) {
        int y = horizonY;
        int height = rowHeight;
        int rowColorIndex = rowColorCursor;

        // 天空背景 + 渐变
        while (y >= (0 + bgHeight)) {
            g.setColor(rowColors[rowColorIndex]);
            if (++rowColorIndex >= rowColorCount) {
                rowColorIndex = 0;
            }
            g.fillRect(0, y, 240, height);
            // 渐变高度逐级减半
            height /= 2;
            if (height <= 1) {
                height = 2;
            }
            
            y -= height;
            // Keeps the last stripe's top at bgHeight or below, one pixel lower than the step
            // would put it.
            if (y < (0 + bgHeight)) {
                ++y;
            }
        }

        // 阴影
        if (!preview) {
            // Shadow is red on track 6 and blue elsewhere; it shrinks as the rider rises: on the
            // ground it is 31 by 20 at centerX - 15, and 20 pixels up it is 11 by 10 at centerX -
            // 5.
            if (this.currentLevel == 6) {
                g.setColor(16711680);
            } else {
                g.setColor(3368601);
            }

            int shadowWidth = 31 - (groundY - player.groundY - player.swing);
            int shadowHeight = 20 - (groundY - player.groundY) / 2;
            int shadowX = this.player.centerX + (groundY - player.groundY - player.swing) / 2 - 15;
            if (shadowWidth < 5)
                shadowWidth = 5;
            if (shadowHeight < 2)
                shadowHeight = 2;
            if (shadowX > this.player.centerX)
                shadowX = this.player.centerX;
            g.fillArc(shadowX, groundY - 13 - 3, shadowWidth, shadowHeight, 0, 360);
        }

        // 绘制远处背景图片
        if (this.selectedIndex + 1 != 6 && this.skyImage != null && !this.skyImage.equals("/0.png"))
            drawImage(g, this.skyImage, 0, 0 + bgHeight, Graphics.TOP | Graphics.LEFT);
        // Second copy further right; drawImage draws nothing when the path is null or was never
        // cached, as with /0.png.
        drawImage(g, this.skyImage, 176, 0 + bgHeight, Graphics.TOP | Graphics.LEFT);

        // 画赛道
        if (!preview && this.segments != null) {
            // Clips to the track area and moves the origin to the screen centre (120, 85), so
            // projected x and y are relative to it.
            g.setClip(0, 0 + bgHeight, 240, 170 + bgHeight);
            g.translate(120, 85);

            // 3D透视投影参数
            int curve = -heading;     // 计算相对距离的偏移量
            int segPos = trackPos >> 5;
            // Depth of the nearest segment from the rider's place inside it: 50 at the segment
            // start down to 2 just before the end, so later divisions never see 0.
            int depthOffset = 50 - (trackPos - (segPos << 5)) * 50 / 32;
            int centerY = this.cameraY;
            // 计算前6个赛道的深度
            for (int i = 0; i < 6; ++i) {
                trackY[i] = centerY;
                trackIndices[i] = this.resolveSegmentIndex(segPos++);
                if (segPos >= trackLength) {
                    segPos = 0;
                }
                curve += this.segments[this.resolveSegmentIndex(segPos)].value;
                centerY -= curve;
            }

            // 3D投影计算与绘制
            int depth = depthOffset + 250;      // 投影深度
            for (int entry = 5; entry >= 0; --entry) {
                Segment segment = this.segments[trackIndices[entry]];
                for (int e = 0; e < segment.entries.size() / 2; ++e) {
                    // 3D到2D投影变换
                    int projX = (getSegmentValue(segment, e, false) - trackY[entry]) * 60 / depth;
                    int projY = projectionOffset + 4200 / depth;
                    String imagePath = null;
                    int objHeight = 0;
                    int[][] sizeTable;
                    // Object types: 1 edge, 3 turbo, 2 ramp, 4 marker, 5 hazard; any other type,
                    // including joints and collected turbos, is not drawn.
                    if (getSegmentValue(segment, e, true) == 1) {
                        sizeTable = this.edgeTable;
                        imagePath = "/edge.png";
                        objHeight = 21;
                    } else if (getSegmentValue(segment, e, true) == 3) {
                        sizeTable = this.turboTable;
                        imagePath = "/turbo.png";
                        objHeight = 22;
                    } else if (getSegmentValue(segment, e, true) == 2) {
                        sizeTable = this.rampTable;
                        imagePath = "/ramp.png";
                        objHeight = 16;
                    } else if (getSegmentValue(segment, e, true) == 4) {
                        sizeTable = this.turboTable;
                        imagePath = "/marker.png";
                        objHeight = 8;
                    } else if (getSegmentValue(segment, e, true) == 5) {
                        sizeTable = this.turboTable;
                        imagePath = "/hazard.png";
                        objHeight = 22;
                    } else
                        continue;

                    int length = sizeTable.length;
                    // Picks the size row by distance: depth 130 gives row 1, depth 25 gives -1 and
                    // is clamped to row 0.
                    int sizeIndex = (depth - 6 + 25) / 50 - 1;
                    if (sizeIndex < 0) {
                        sizeIndex = 0;
                    } else if (sizeIndex >= length) {
                        sizeIndex = length - 1;
                    }

                    int objWidth = sizeTable[sizeIndex][1];
                    int objX = projX - (objWidth >> 1);
                    int objY = projY - objHeight;
                    // Entries 0 and 1 of a segment are its left and right edges; the nearest one
                    // on screen is written last, and the values are stored in screen x.
                    if (getSegmentValue(segment, e, true) != 6 && objY + objHeight < 85) {
                        if (e == 0) {
                            this.leftEdge = objX + 120;
                        } else if (e == 1) {
                            this.rightEdge = objX + objWidth + 120;
                        }
                    }
                    if (objX + objWidth >= -120 && objX <= 120 && objY <= 85) {
                        int margin = 5;
                        int inset = 0;
                        // Pickup test: the object's middle half must overlap the rider's 30-pixel
                        // width and its height must overlap the rider's ground band, while racing
                        // on the ground with nothing pending.
                        if (pendingObject == -1 && (player.state == 0 || player.state == 9) && this.state == 3
                                && (getSegmentValue(segment, e, true) == 2 || getSegmentValue(segment, e, true) == 3
                                || getSegmentValue(segment, e, true) == 5)
                                && objY + objHeight + 85 > player.groundY - 20 - margin && objY + 85 < player.groundY + 5
                                && objX + 120 + sizeTable[sizeIndex][1] / 4 + inset < this.player.centerX + 15
                                && objX + 120 + sizeTable[sizeIndex][1] * 3 / 4 - inset > this.player.centerX - 15) {
                            this.pendingObject = getSegmentValue(segment, e, true);
                            // A turbo is taken at once: the count is capped at 1 and its type
                            // becomes -1 so it is neither drawn nor taken again until the track is
                            // reloaded.
                            if (this.pendingObject == 3) {
                                ++this.turboCount;
                                if (this.turboCount > 1) {
                                    this.turboCount = 1;
                                }
                                segment.entries.setElementAt(new Integer(-1), e * 2);
                                TrackCanvas.playSound(4, 1, 0);
                                this.pendingObject = -1;
                            }
                        }
                        // Clips to the object's width so only one frame of the sprite strip shows,
                        // and hides anything above the top background's lower edge.
                        g.setClip(objX, -85 + bgHeight, objWidth, 85 - (-85 + bgHeight));  // 按物体宽度裁剪
                        drawImage(g, imagePath, objX - sizeTable[sizeIndex][0], objY - 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
                depth -= 50;
            }
            // Undoes the translation and restores the full play-area clip for the layers drawn
            // next.
            g.translate(-120, -85);
            g.setClip(0, 0, 240, 170);
        }
    }

    /**
     * Called from paint so the soft keys follow the screen being drawn.
     */
    public void drawSoftKeys(Graphics g) {
        // 显示确定和返回按钮
        showOkBackCommands();
    }

    public void drawOkCommand(Graphics g) {
        // 仅显示确定按钮
        showOkCommand();
    }

    public void drawBackCommand(Graphics g) {
        // 仅显示返回按钮
        showBackCommand();
    }

    /**
     * Paints the play area for the current state; race screens lock the monitor so they never show
     * a half-updated physics step.
     */
    public void drawState(Graphics g) {
        switch (state) {
            case 0:
                // 加载画面
                if (this.message == null)
                    return;
                g.setColor(0);
                g.fillRect(0, 0, 240, 170);
                this.drawImage(g, "/dwlogo.png", 120, 85, Graphics.HCENTER | Graphics.VCENTER);
                g.setColor(13311);
                g.setFont(this.smallFont);
                g.drawString(this.message.substring(0, this.typeOffset),
                        120 - this.smallFont.stringWidth(this.message) / 2, 170, Graphics.BOTTOM | Graphics.LEFT);
                if (++this.typeOffset > this.message.length()) {
                    this.typeOffset = 0;
                }
                break;
            case 2:
                // 绘制主菜单
                this.drawMainMenu(g);
                drawOkCommand(g);
                break;
            // Empty case: state 3 falls through to the race drawing shared with the countdown,
            // completion, failure, bonus and retry states.
            case 3: {
            }
            case 18:
            case 14:
            case 8:
            case 10:
            case 16: {
                synchronized (this) {
                    if (transitioning)
                        return;
                    g.setFont(this.font);
                    g.setClip(0, 0, 240, 170);
                    this.drawScene(g, false);
                    if (this.player.prevY - 46 < 0 + bgHeight && this.player.prevY > 0) {
                        this.needsRedraw = true;
                    }
                    // The top layer is tiled: the shifted copy, the image's rightmost columns
                    // filling the gap on the left, and one more copy on the right while the image
                    // ends before x 240.
                    this.drawImage(g, this.topImage, -2 + this.topShift, 0, Graphics.TOP | Graphics.LEFT);
                    if (this.topShift > 2) {
                        this.drawClipped(g, this.topImage, this.topShift, this.bgHeight, this.bgWidth - this.topShift, 0,
                                -2, 0);
                    }
                    if (-2 + this.bgWidth + this.topShift < 240) {
                        this.drawImage(g, this.topImage, -2 + this.bgWidth + this.topShift, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    // The bottom layer is tiled the same way, starting at its own offset and
                    // aligned under the top image.
                    this.drawImage(g, this.bottomImage, this.bottomOffsetX + this.bottomShift, this.bottomOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                    if (this.bottomOffsetX + this.bottomShift > 0) {
                        this.drawClipped(g, this.bottomImage, this.bottomShift, this.bottomHeight,
                                this.bottomWidth - this.bottomShift, 0, this.bottomOffsetX, this.bottomOffsetY);
                    }
                    if (this.bottomOffsetX + this.bottomWidth + this.bottomShift < 240) {
                        this.drawImage(g, this.bottomImage,
                                this.bottomOffsetX + this.bottomShift + this.bottomWidth, this.bottomOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setColor(this.hudColor);
                    g.setFont(this.font);
                    // Two 31 by 12 halves of /hud_score.png, one at each top corner, above the
                    // score and the banked total.
                    this.drawClipped(g, "/hud_score.png", 31, 12, 0, 0, 0, 1);
                    this.drawClipped(g, "/hud_score.png", 31, 12, 31, 0, 209, 1);
                    g.setFont(this.font);
                    g.drawString(new StringBuffer().append("").append(this.score).toString(), 0, 12, Graphics.TOP | Graphics.LEFT);
                    g.drawString(new StringBuffer().append("").append(this.levelScore).toString(), 239, 12,
                            Graphics.TOP | Graphics.RIGHT);
                    g.setFont(this.font);
                    this.player.paint(g);
                    if (this.player.state != 1 && this.player.trickScore == 0) {
                        this.dustEmitter.paint(g);
                    }
                    this.drawImage(g, "/hud.png", 0, 170 - hudHeight, Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                    g.drawString(Integer.toString(this.player.level), 1, 147, Graphics.TOP | Graphics.LEFT);
                    // Speed is shown three times its internal value.
                    g.drawString(Integer.toString(this.player.speed * 3), 12, 147, Graphics.TOP | Graphics.LEFT);
                    if (this.turboCount == 1) {
                        this.drawImage(g, "/turbomarker.png", 0, 162, Graphics.TOP | Graphics.LEFT);
                    }
                    if (this.alertShown && state == 3) {
                        this.drawImage(g, "/alert.png", 120, 65, Graphics.TOP | Graphics.HCENTER);
                        this.needsRedraw = true;
                    }
                    // Progress bar 80 pixels wide filled in proportion to the segment reached:
                    // segment 50 of 100 fills 40 pixels.
                    int barWidth = 80;
                    int barHeight = 4;
                    int segPos = this.trackPos >> 5;
                    int progress = segPos * barWidth / trackLength;
                    g.setColor(16711680);
                    g.fillRect(120 - barWidth / 2, 166 - barHeight, progress, barHeight);
                    g.setColor(this.hudColor);
                    g.drawRect(120 - barWidth / 2, 166 - barHeight, barWidth, barHeight);
                    g.setFont(this.font);
                    g.setColor(this.hudColor);
                    // After the last lap lapCount is one past the total, so it is shown one lower:
                    // 3 of 2 appears as 2/2.
                    int laps = lapCount;
                    if (laps > lapsTotal) {
                        --laps;
                    }
                    g.drawString(
                            new StringBuffer().append(laps).append("/").append(
                                    lapsTotal).toString(),
                            240 - objSize - 1, 170 - this.font.getHeight() * 2 - 2, Graphics.TOP | Graphics.RIGHT);
                    // The HUD icons are frames of /hud_object.png, objSize apart: frame 1 for
                    // laps, frame 0 for time, frame 2 for the objective.
                    this.drawClipped(g, "/hud_object.png", objSize, objSize, objSize, 0, 240 - objSize, 170 - this.font.getHeight() * 2 - 3);
                    // Seconds as m:ss: 125 gives 2, 0 and 5, shown as 2:05.
                    int minutes = (int) this.timeLeft / 60;
                    int tens = (int) (this.timeLeft % 60L) / 10;
                    int ones = (int) (this.timeLeft % 60L) % 10;
                    g.drawString(new StringBuffer().append(minutes).append(":").append(tens).append("").append("")
                            .append(ones).toString(), 240 - objSize - 1, 170 - this.font.getHeight() - 0, Graphics.TOP | Graphics.RIGHT);
                    this.drawClipped(g, "/hud_object.png", objSize, objSize, 0, 0, 240 - objSize, 170 - this.font.getHeight() - 1);
                    if (this.objectiveType == 6 || this.objectiveType == 8) {
                        g.drawString(new StringBuffer().append(objectiveProgress).append("/")
                                .append(objectiveLimit).toString(), 240 - objSize - 1,
                                170 - this.font.getHeight() * 3 - 4, Graphics.TOP | Graphics.RIGHT);
                        this.drawClipped(g, "/hud_object.png", objSize, objSize, objSize * 2, 0, 240 - objSize,
                                170 - this.font.getHeight() * 3 - 5);

                    }
                    // Trick messages (rider has a nextScoreTime and the text is not lap, fail,
                    // complete or time bonus) use the normal font, with text 6 (new trick) in red
                    // above when newTrick is set; other messages use a large red font.
                    if (this.message != null && this.message != "") {
                        int textY = 26;
                        if (player.nextScoreTime != 0L && !message.equals(TrackCanvas.getText(15))
                                && !message.equals(TrackCanvas.getText(35)) && !message.equals(TrackCanvas.getText(5))
                                && !message.equals(TrackCanvas.getText(36))) {
                            g.setFont(font);
                            if (player.newTrick) {
                                g.setColor(255, 0, 0);
                                g.drawString(TrackCanvas.getText(6), 120, textY, Graphics.TOP | Graphics.HCENTER);
                            }
                            g.setColor(hudColor);
                        } else {
                            g.setColor(255, 0, 0);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));  // 大号字体
                            textY = 22;
                        }
                        g.drawString(this.message, 120, textY + 18, Graphics.TOP | Graphics.HCENTER);
                        this.needsRedraw = true;
                    }
                    // Retry prompt: the white box is sized to the yes text and moved down one line
                    // when row 1 is selected.
                    if (this.state == 18) {
                        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                        int highlightY = 0;
                        g.setColor(0, 0, 0);
                        if (this.selectedIndex == 1) {
                            highlightY = font.getHeight();
                        }
                        g.setColor(255, 255, 255);
                        g.fillRect(120 - font.stringWidth(TrackCanvas.getText(27)) / 2 - 3, 39 + highlightY,
                                font.stringWidth(TrackCanvas.getText(27)) + 4, font.getHeight() + 2);
                        g.setColor(0, 0, 0);
                        g.drawRect(120 - font.stringWidth(TrackCanvas.getText(27)) / 2 - 3, 39 + highlightY,
                                font.stringWidth(TrackCanvas.getText(27)) + 4, font.getHeight() + 2);
                        g.setColor(255, 0, 0);
                        g.setFont(font);
                        g.drawString(TrackCanvas.getText(37), 120, 5, Graphics.TOP | Graphics.HCENTER);   // 重试？
                        g.drawString(TrackCanvas.getText(27), 120, 40, Graphics.TOP | Graphics.HCENTER);   // 是
                        g.drawString(TrackCanvas.getText(26), 120, 40 + font.getHeight(), Graphics.TOP | Graphics.HCENTER); // 否
                    }
                    // 游戏中显示返回按钮
                    if (this.state == 3) {
                        drawBackCommand(g);
                    }
                }
                break;
            }
            // Help, about and objective pages share this layout; state 12 shows the same page
            // during the setup frame.
            case 12:
            case 15:
            case 4:
                // 绘制游戏帮助、说明、关于（menu）
                this.drawMenuBackground(g);
                g.setColor(this.textColor);
                g.setFont(this.smallFont);

                // 绘制当前页文本
                if (this.pages != null) {
                    drawWrappedText(g, (String) this.pages.elementAt(this.menuIndex), marginX, 18, 240 - marginX, Graphics.TOP | Graphics.HCENTER);
                }

                // 绘制页面指示
                if (this.menuIndex != 0) {
                    g.drawString("<", this.marginX, 85, Graphics.TOP | Graphics.LEFT);
                }
                if (this.pages != null && this.menuIndex != this.pages.size() - 1) {
                    g.drawString(">", 240 - this.marginX, 85, Graphics.TOP | Graphics.RIGHT);
                }

                // The objective page shows text 50 (tap to continue) at the bottom instead of a
                // back key.
                if (this.state == 15) {
                    int color = g.getColor();
                    g.setColor(255);
                    g.drawString(TrackCanvas.getText(50), 120, 166, Graphics.BOTTOM | Graphics.HCENTER);
                    g.setColor(color);
                } else {
                    // 显示返回按钮
                    drawBackCommand(g);
                }
                break;
            case 9: {
                if (phase == 0)
                    break;
                // Unlocked tracks show a preview with the best score and name from the midlet's
                // table for that track (score at element 0, name at element 1); locked tracks show
                // a black screen.
                if (this.selectedIndex < this.unlockedLevels) {
                    this.drawScene(g, true);
                    this.drawImage(g, this.topImage, -2, 0, Graphics.TOP | Graphics.LEFT);
                    this.drawImage(g, this.topImage, 178, 0, Graphics.TOP | Graphics.LEFT);
                    this.drawImage(g, this.bottomImage, this.bottomOffsetX, this.bottomOffsetY, Graphics.TOP | Graphics.LEFT);
                    this.drawImage(g, this.bottomImage, this.bottomOffsetX + 170, this.bottomOffsetY, Graphics.TOP | Graphics.LEFT);
                    String scoreText = "";
                    String playerName = "";
                    Vector vector = midlet.scores[this.selectedIndex];
                    if (vector.isEmpty()) {
                        scoreText = "0";
                    } else {
                        scoreText = ((Integer) vector.elementAt(0)).toString();
                        playerName = (String) vector.elementAt(1);
                    }
                    g.setColor(13311);
                    g.setFont(this.font);
                    g.fillRect(0, 0, 240, this.font.getHeight() + 2);
                    g.setColor(255, 255, 255);
                    g.drawString(new StringBuffer().append(scoreText).append(" ").append(playerName).toString(), 120, 1, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 240, 170);
                    g.setColor(255, 255, 255);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                    g.drawString("已锁定", 120, 65, Graphics.TOP | Graphics.HCENTER);
                }
                // The bottom bar is red with the locked text and number for a locked track,
                // otherwise blue with the track's name.
                int barHeight = 0;
                g.setFont(this.font);
                barHeight = this.font.getHeight() * 2 + 10;
                String title;
                if (this.selectedIndex + 1 > this.unlockedLevels) {
                    g.setColor(255, 0, 0);
                    g.fillRect(0, 170 - barHeight, 240, barHeight);
                    g.setColor(255, 255, 255);
                    title = new StringBuffer().append(TrackCanvas.getText(25)).append(": ").append(this.selectedIndex + 1).toString();
                } else {
                    g.setColor(13311);
                    g.fillRect(0, 170 - barHeight, 240, barHeight);
                    g.setColor(255, 255, 255);
                    title = TrackCanvas.getText(52 + this.selectedIndex);
                }
                g.drawString(title, 120, 170 - barHeight + 5, Graphics.TOP | Graphics.HCENTER);
                g.drawString("<", 2, 170 - barHeight + 5, Graphics.TOP | Graphics.LEFT);
                g.drawString(">", 238, 170 - barHeight + 5, Graphics.TOP | Graphics.RIGHT);
                drawSoftKeys(g);
                break;
            }

            case 11:
                this.drawOptionsMenu(g);
                drawSoftKeys(g);
                break;
            case 17:
                this.drawResetMenu(g);
                drawSoftKeys(g);
                break;
            case 13: {
                // The congratulations page shows only until its deadline passes.
                if (this.stateDeadline > this.getGameTime()) {
                    this.drawMenuBackground(g);
                    int textY = 28;
                    int textX = 120;
                    g.setColor(this.textColor);
                    g.setFont(this.smallFont);
                    g.drawString(TrackCanvas.getText(7), textX, textY, Graphics.TOP | Graphics.HCENTER);  // 祝贺您！
                    textY += this.smallFont.getHeight() * 2;
                    g.drawString(TrackCanvas.getText(8), textX, textY, Graphics.TOP | Graphics.HCENTER);  // 所有赛道通关
                    textY += this.smallFont.getHeight();
                    g.drawString(new StringBuffer().append(TrackCanvas.getText(16)).append(": ")
                            .append(this.levelScore).toString(), textX, textY, Graphics.TOP | Graphics.HCENTER);  // 分数
                }
                break;
            }
            case 20:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 170);
                g.setColor(255, 255, 255);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.drawWrappedText(g, this.message, 0, 65, 240, Graphics.TOP | Graphics.HCENTER);
        }
        if (this.suspended) {
            g.setColor(255, 0, 0);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE));
            g.drawString("", 120, 85, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The keypad image sits under the play area; the clip is reset first because drawState leaves
     * it at 240 by 170.
     */
    public void paint(Graphics g) {
        drawState(g);
        // 绘制键盘
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(keyboardImage, 0, 170, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a cached image; a path that is null or not cached draws nothing.
     */
    public void drawImage(Graphics g, String path, int x, int y, int anchor) {
        Image image = (Image) TrackCanvas.getImage(path);
        if (image == null)
            return;
        g.drawImage(image, x, y, anchor);
        image = null;
    }

    /**
     * Loads an image once per path; a failed load caches an 8 by 8 blank image, so later lookups
     * and size reads still succeed.
     */
    public static void loadImage(String path) {
        Image image;
        if (TrackCanvas.indexOfImage(path) != -1) {
            return;
        }

        System.gc();
        try {
            image = Image.createImage(path);
        } catch (Exception exception) {
            image = Image.createImage(8, 8);
        }

        // 原子操作
        synchronized (imageCache) {
            int index = TrackCanvas.indexOfImage(path);
            if (index != -1) {
                imageCache.setElementAt(image, index + 1);
            } else {
                imageCache.addElement(path);
                imageCache.addElement(image);
            }
        }
    }

    /**
     * Replaces pages: objective and about paths give one built-in page, help gives seven pages,
     * and any other path gives one empty page.
     */
    public void loadText(String path) {
        StringBuffer stringBuffer = null;
        this.menuIndex = 0;
        this.pages = new Vector();
        stringBuffer = new StringBuffer(1024);
        String text = new String();
        if (path.compareTo("/obj1_1.txt") == 0)
            text = "-目标1-\n\n在指定时间内\n完成1圈\n-控制-\n用方向键移动\n";
        else if (path.compareTo("/obj1_2.txt") == 0)
            text = "-目标2-\n\n在指定时间内完\n成1圈并得到3,500分\n-技巧-\n按任意方向键组合\n技巧动作\n";
        else if (path.compareTo("/obj1_3.txt") == 0)
            text = "-目标3-\n\n在指定时间内完成\n2圈并得到5,000分\n-技巧-\n玩出花样可以\n得到高分\n";
        else if (path.compareTo("/obj2_1.txt") == 0)
            text = "-目标1-\n\n在指定时间内\n完成1圈\n";
        else if (path.compareTo("/obj2_2.txt") == 0)
            text = "-目标2-\n\n在指定时间内\n完成1圈并\n得到8,000分\n";
        else if (path.compareTo("/obj2_3.txt") == 0)
            text = "-目标3-\n\n在指定时间内完成\n2圈并完成6个不同\n的技巧动作\n";
        else if (path.compareTo("/obj3_1.txt") == 0)
            text = "-目标1-\n\n在指定时间内\n完成2圈\n";
        else if (path.compareTo("/obj3_2.txt") == 0)
            text = "-目标2-\n\n在指定时间内\n完成2圈并\n得到12,000分\n";
        else if (path.compareTo("/obj3_3.txt") == 0)
            text = "-目标3-\n\n在指定时间内\n完成2圈和\n10个不同的\n技巧动作\n";
        else if (path.compareTo("/obj4_1.txt") == 0)
            text = "-目标1-\n\n在指定时间内\n完成1圈\n";
        else if (path.compareTo("/obj4_2.txt") == 0)
            text = "-目标2-\n\n在指定时间内\n完成1圈并\n得到10,000分\n";
        else if (path.compareTo("/obj4_3.txt") == 0)
            text = "-目标3-\n\n在指定时间内\n完成2圈并不\n超过赛道边界\n";
        else if (path.compareTo("/obj5_1.txt") == 0)
            text = "-目标1-\n\n在指定时间内\n完成2圈\n";
        else if (path.compareTo("/obj5_2.txt") == 0)
            text = "-目标2-\n\n在指定时间内\n完成2圈并\n得到15,000分\n";
        else if (path.compareTo("/obj5_3.txt") == 0)
            text = "-目标3-\n\n在指定时间内\n完成2圈并不\n超过赛道边界\n";
        else if (path.compareTo("/obj6_1.txt") == 0)
            text = "-目标1-\n\n在指定时间内\n完成3圈并不\n超过赛道边界\n";
        else if (path.compareTo("/obj6_2.txt") == 0)
            text = "-目标2-\n\n在指定时间内\n完成3圈和15,000分\n并不超过赛道边界\n";
        else if (path.compareTo("/obj6_3.txt") == 0)
            text = "-目标3-\n\n在指定时间内完成\n3圈和10个不同的\n技巧动作并不\n超过赛道边界\n";
        else if (path.compareTo("/about.txt") == 0)
            text = "设计& 开发\nExample Studio\ncopyright 2003\n\n客服电话\n00000000\n客服邮箱\nhelp@support.example\n";
        else if (path.compareTo("/help.txt") == 0) {
            stringBuffer.append("终极目标");
            stringBuffer.append("\n\n完成赛程\n升级并晋升\n解锁新的赛程\n每个赛程有\n3个不同赛道\n3个不同的目标\n");
            this.pages.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append("控制");
            stringBuffer.append("\n\n使用方向键:\n左和右键-驾驶\n上键-加速\n下键-刹车\n长按左或右-急转弯\n");
            this.pages.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append("控制\n\n得到加速油桶后\n按中键\n使用超级加速\n");
            this.pages.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append("游戏技巧\n\n当赛艇腾空时\n连续按任意方向键\n组合实现技巧动作\n尽量使用技巧动作\n可以赢得最多加分\n");
            this.pages.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append("翻滚技巧\n\n上+ 上= 超人\n上+ 右= 云中漫步\n上+ 左= 刺激 刺激\n上+ 下= 表现平平\n");
            this.pages.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            stringBuffer.append("旋转技巧\n\n左+ 右= 左横翻\n右+ 左=右横翻\n右+ 右=360度右旋\n左+ 左=360度左旋\n");
            this.pages.addElement(stringBuffer.toString());
            stringBuffer.delete(0, stringBuffer.length());
            text = "反转技巧\n\n下 + 上=前滚翻\n下 + 下=后滚翻\n下 + 右=右侧翻\n下 + 左=左侧翻\n";
        }
        this.pages.addElement(text);
        text = null;
    }

    /**
     * Breaks lines only at a newline or '|' and centres each line at x + width / 2 with the given
     * anchor; characters after the last break are not drawn, so every page ends with a newline.
     */
    public void drawWrappedText(Graphics g, String text, int x, int y, int width, int anchor) {
        Font font = g.getFont();
        int left = x;
        int right = left + width;
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch == '\n' || ch == '|') {
                g.drawString(stringBuffer.toString(), left + (right - left) / 2, y, anchor);
                x = left;
                y += font.getHeight();
                stringBuffer.setLength(0);
                continue;
            } else if (ch == '\r') {
                continue;
            }
            stringBuffer.append(ch);
            x += font.charWidth(ch);
        }
    }

    /**
     * Draws a width by height window starting at (srcX, srcY) inside the image at (dstX, dstY), by
     * clipping and offsetting the whole image: srcX 31 and dstX 209 draw the image at 178 with the
     * clip from 209.
     */
    public void drawClipped(Graphics g, String path, int width, int height, int srcX, int srcY, int dstX, int dstY) {
        // Trims the window to the 240 by 170 play area before clipping.
        if (dstX < 0) {
            width += dstX;
            dstX = 0;
        } else if (dstX + width > 240) {
            width = 240 - dstX;
        }
        if (dstY < 0) {
            height += dstY;
            dstY = 0;
        } else if (dstY + height > 170) {
            height = 170 - dstY;
        }
        int drawX = dstX - srcX;
        int drawY = dstY - srcY;
        g.setClip(dstX, dstY, width, height);
        drawImage(g, path, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        // Leaves the clip at the full play area for the next drawing call.
        g.setClip(0, 0, 240, 170);
    }

    /**
     * Builds cache paths by prefixing a slash, loads the images (a sky named 0.png is not loaded)
     * and reads their sizes from the cache.
     */
    public void loadBackgrounds(String tImg, String bImg, String sImg) {
        this.topImage = null;
        this.topImage = new String(new StringBuffer().append("/").append(tImg).toString());
        loadImage(this.topImage);

        this.bottomImage = null;
        this.bottomImage = new String(new StringBuffer().append("/").append(bImg).toString());
        loadImage(this.bottomImage);

        this.skyImage = null;
        this.skyImage = new String(new StringBuffer().append("/").append(sImg).toString());

        if (!this.skyImage.equals("/0.png")) {
            loadImage(skyImage);
        }

        Image image = (Image)TrackCanvas.getImage(bottomImage);
        this.bottomWidth = image.getWidth();
        this.bottomHeight = image.getHeight();
        image = null;
        image = (Image)TrackCanvas.getImage(topImage);
        this.bgWidth = image.getWidth();
        this.bgHeight = image.getHeight();
        this.bottomOffsetX = -4;
        // Places the bottom image so its lower edge meets the top image's lower edge, 4 pixels
        // left of the screen edge.
        this.bottomOffsetY = 0 + this.bgHeight - this.bottomHeight;
        image = null;
    }

    /**
     * Loading runs over three frames: phase 0 starts the splash repaint thread and loading text,
     * phase 1 restores the saved record and preloads sprites and size tables, and phase 2 waits
     * out the splash and moves to state 1.
     */
    public synchronized void initGame() {
        if (phase == 0) {
            setPaused(false);
            splashEnd = getGameTime() + 2000L;
            loadImage("/dwlogo.png");
            startSplashThread();
            smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            animDelay = 10;
            message = "正在加载...";
            typeOffset = message.length() - 1;
            phase = 1;
        } else if (phase == 1) {
            RecordStore recordStore = null;
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            byte[] record = null;
            try {
                // Default volume, kept when no record exists.
                midlet.volume = 3;
                recordStore = RecordStore.openRecordStore(storeName, true);
                // Reads the fields in the order saveProgress writes them.
                if (recordStore != null && recordStore.getNumRecords() != 0) {
                    record = recordStore.getRecord(1);
                    byteArrayInputStream = new ByteArrayInputStream(record);
                    dataInputStream = new DataInputStream(byteArrayInputStream);
                    unlockedLevels = dataInputStream.readInt();
                    midlet.soundOn = dataInputStream.readBoolean();
                    midlet.vibrationEnabled = dataInputStream.readBoolean();
                    midlet.volume = dataInputStream.readInt();
                    midlet.sessionValue = dataInputStream.readInt();
                }
            } catch (Exception exception) {
            } finally {
                try {
                    if (dataInputStream != null) {
                        dataInputStream.close();
                        dataInputStream = null;
                    }
                    if (byteArrayInputStream != null) {
                        byteArrayInputStream.close();
                        byteArrayInputStream = null;
                    }
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                        recordStore = null;
                    }
                    record = null;
                } catch (Exception exception) {
                }
                System.gc();
            }
            // 0 means nothing was restored, so only the first track is unlocked.
            if (unlockedLevels == 0) {
                unlockedLevels = 1;
            }
            midlet.sessionValue = 0;

            // Writes the record back at once, creating it on first start with the defaults.
            saveProgress();
            horizonY = 160;
            rowHeight = 60;
            projectionOffset = -20;
            groundY = 148;
            loadImage("/edge.png");
            loadImage("/hud_score.png");
            loadImage("/alert.png");
            loadImage("/ramp.png");
            loadImage("/marker.png");
            loadImage("/turbo.png");
            loadImage("/hud.png");
            loadImage("/turbomarker.png");
            loadImage("/hazard.png");
            loadImage("/hud_object.png");
            // The HUD height comes from the cached image, so /hud.png must be loaded first.
            hudHeight = ((Image) getImage("/hud.png")).getHeight();

            // Size tables have 7 ramp rows and 6 each for edges and turbos, every row holding a
            // source x and a width.
            rampTable = new int[7][2];
            edgeTable = new int[6][2];
            turboTable = new int[6][2];

            DataInputStream tableStream = null;
            InputStream inputStream;
            try {
                midlet.loadScores();
                inputStream = this.getClass().getResourceAsStream("/ramp.dat");
                tableStream = new DataInputStream(inputStream);
                for (int i = 0; i < rampTable.length; i++) {
                    for (int j = 0; j < 2; j++) {
                        rampTable[i][j] = tableStream.readInt();
                    }
                }

                inputStream = this.getClass().getResourceAsStream("/edge.dat");
                tableStream = new DataInputStream(inputStream);
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 2; j++) {
                        edgeTable[i][j] = tableStream.readInt();
                    }
                }

                inputStream = this.getClass().getResourceAsStream("/turbo.dat");
                tableStream = new DataInputStream(inputStream);
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 2; j++) {
                        turboTable[i][j] = tableStream.readInt();
                    }
                }
                // phase moves on even when a table fails to load, leaving the remaining rows at 0.
                phase = 2;
            } catch (Exception exception) {
                phase = 2;
            }
        } else if (phase >= 2) {
            // Spins until at least 2 seconds of game time have passed since phase 0.
            while (splashEnd > getGameTime()) {
            }
            state = 1;
            TrackCanvas.playSound(0, 1, 0);
            // Stops the splash thread, whose loop runs only while animThread is itself.
            animThread = null;

            System.out.println("can I add command here?");
            removeImage("/dwlogo.png");
            System.gc();
        }
    }

    /**
     * Repaints every animDelay milliseconds until animThread is replaced or cleared.
     */
    public void startSplashThread() {
        animThread = new Thread() {
            public void run() {
                Thread thread = Thread.currentThread();
                while (thread == animThread) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(animDelay);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        animThread.start();
    }

    /**
     * Called every frame in the main menu: phase 0 sets colours and loads the cursor and splash
     * images, phase 1 does nothing, any later phase frees them.
     */
    public void initSplash() {
        if (this.phase == 0) {
            this.menuBgColor = 13311;
            this.menuTextColor = 16777215;
            this.textColor = 0;
            this.marginX = 5;
            this.marginY = 5;
            this.cursorX = 40; 
            this.cursorY = 20;
            this.selectedIndex = 0;
            this.loadImage(this.cursorImage);
            this.loadImage("/splash.png");

            this.frameIndex = 0;
            this.frameCount = 1;
            ++this.phase;
            this.animOffset = 0;
            subLevel = 1;
        } else if (this.phase == 1) {
            // 无变化
        } else {
            removeImage(cursorImage);
            removeImage(menuHeader);
            removeImage("/splash.png");
            System.gc();
        }
    }

    /**
     * Same three-step pattern as initSplash, using the menu header instead of the splash image.
     */
    public void initMenu() {
        if (this.phase == 0) {
            this.menuBgColor = 13311;
            this.menuTextColor = 16777215;
            this.textColor = 0;
            this.marginX = 5;
            this.marginY = 5;
            this.cursorX = 40;
            this.cursorY = 20;
            this.selectedIndex = 0;
            this.loadImage(this.cursorImage);
            this.loadImage(this.menuHeader);
            this.frameIndex = 0;
            this.frameCount = 1;
            ++this.phase;
            this.animOffset = 0;
        } else if (this.phase == 1) {
            // 无变化
        } else {
            removeImage(cursorImage);
            removeImage(menuHeader);
            System.gc();
        }
    }

    /**
     * Blue field with a white panel inset by the margins and the header on top; nothing is drawn
     * if the header is not cached.
     */
    public void drawMenuBackground(Graphics g) {
        Image image = (Image) TrackCanvas.getImage(this.menuHeader);
        if (image == null) {
            return;
        }
        g.setColor(this.menuBgColor);
        g.fillRect(0, 0, 240, 170);
        g.setColor(this.menuTextColor);
        g.fillRect(this.marginX, this.marginY, 240 - 2 * this.marginX, 170 - 2 * this.marginY);
        this.drawImage(g, this.menuHeader, 0, 0, Graphics.TOP | Graphics.LEFT);
        image = null;
    }

    /**
     * Draws the five main menu rows and the cursor and records the tap rectangle; with a 16-pixel
     * font rows are 18 apart, starting 36 below cursorY.
     */
    public void drawMainMenu(Graphics g) {
        if (this.phase == 0) {
            return;
        }
        Image image = (Image) TrackCanvas.getImage(this.cursorImage);
        if (image == null) {
            return;
        }
        int lineHeight = this.smallFont.getHeight() + 2;
        int cursorStep = lineHeight;
        int cursorWidth = image.getWidth() / this.frameCount;
        int cursorHeight = image.getHeight();
        g.setColor(this.menuBgColor);
        g.fillRect(0, 0, 240, 170);
        this.drawImage(g, "/splash.png", 0, 0, Graphics.TOP | Graphics.LEFT);
        // 开始、选项等选项的位置
        int offsetX = 45;
        int offsetY = 36;
        int textX = this.cursorX + cursorWidth + offsetX;
        int textY = this.cursorY + offsetY;
        this.menuX = textX;
        this.menuY = textY;
        this.menuWidth = 40;
        this.menuItemHeight = lineHeight;
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
        // 开始/选项/帮助/关于/退出
        g.drawString(TrackCanvas.getText(18), textX, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(19), textX, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(21), textX, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(22), textX, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(23), textX, textY, Graphics.TOP | Graphics.LEFT);
        // 绘制光标
        this.drawClipped(g, this.cursorImage, cursorWidth, cursorHeight, cursorWidth * this.frameIndex, 0, offsetX + this.cursorX, offsetY + this.cursorY + this.selectedIndex * cursorStep + 5);
        image = null;
    }

    /**
     * Five warning lines, then no (row 0) and yes (row 1) to match handleResetMenu; cursorY is
     * moved to the first choice row.
     */
    public void drawResetMenu(Graphics g) {
        Image image = (Image) TrackCanvas.getImage(this.cursorImage);
        if (image == null) {
            return;
        }
        int lineHeight = this.smallFont.getHeight();
        int cursorStep = lineHeight;
        int cursorWidth = image.getWidth() / this.frameCount;
        int cursorHeight = image.getHeight();
        int indent = 20;
        this.drawMenuBackground(g);
        int choiceX = this.cursorX + cursorWidth + indent;
        int textY = 28;
        g.setColor(this.textColor);
        g.setFont(this.smallFont);
        // 复位游戏的确认提示
        g.drawString(TrackCanvas.getText(9), this.cursorX + indent, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(10), this.cursorX + indent, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(11), this.cursorX + indent, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(12), this.cursorX + indent, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        g.drawString(TrackCanvas.getText(13), this.cursorX + indent, textY, Graphics.TOP | Graphics.LEFT);
        textY += lineHeight;
        this.cursorY = textY;
        this.menuX = choiceX;
        this.menuY = textY;
        this.menuWidth = 20;
        this.menuItemHeight = lineHeight;
        g.drawString(TrackCanvas.getText(26), choiceX, textY, Graphics.TOP | Graphics.LEFT);
        g.drawString(TrackCanvas.getText(27), choiceX, textY + lineHeight, Graphics.TOP | Graphics.LEFT);
        this.drawClipped(g, this.cursorImage, cursorWidth, cursorHeight, cursorWidth * this.frameIndex, 0, indent + this.cursorX, this.cursorY + this.selectedIndex * cursorStep);
        image = null;
    }

    /**
     * Two rows: reset game (row 0) and return (row 1), with the cursor aligned to the selected
     * row.
     */
    public void drawOptionsMenu(Graphics g) {
        Image image = (Image) TrackCanvas.getImage(this.cursorImage);
        if (image == null) {
            return;
        }

        this.cursorY = 20;
        int lineHeight = this.smallFont.getHeight();
        int cursorStep = lineHeight;
        int cursorWidth = image.getWidth() / this.frameCount;
        int cursorHeight = image.getHeight();
        this.drawMenuBackground(g);
        int indent = 40;
        int itemX = 0;
        itemX = this.cursorX + cursorWidth + indent;
        int itemY = this.cursorY;
        this.menuX = itemX;
        this.menuY = itemY;
        this.menuWidth = 80;
        this.menuItemHeight = lineHeight;
        g.setColor(this.textColor);
        g.setFont(this.smallFont);
        g.drawString(new StringBuffer().append(TrackCanvas.getText(32)).append(" ").toString(), itemX, itemY, Graphics.TOP | Graphics.LEFT);
        g.drawString(TrackCanvas.getText(2), itemX, itemY + lineHeight, Graphics.TOP | Graphics.LEFT);
        this.drawClipped(g, this.cursorImage, cursorWidth, cursorHeight, cursorWidth * this.frameIndex, 0, indent + this.cursorX, this.cursorY + this.selectedIndex * cursorStep + 5);
        image = null;
    }

    /**
     * Runs the main menu row: start opens track selection, options opens the options menu, help
     * and about load their pages, exit asks the midlet to exit.
     */
    public synchronized void activateOption() {
        switch (menuOptions[selectedIndex]) {
            case 0: {
                selectedIndex = 0;
                subLevel = 1;
                cursorY = 20 + smallFont.getHeight() * 2;
                phase = 0;
                removeImage("/splash.png");
                System.gc();
                state = 9;
                break;
            }
            case 1: {
                selectedIndex = 0;
                cursorY = 20;
                removeImage("/splash.png");
                System.gc();
                loadImage(menuHeader);
                state = 11;
                break;
            }
            case 2: {
                removeImage("/splash.png");
                System.gc();
                loadText("/help.txt");
                loadImage(menuHeader);
                state = 4;
                break;
            }
            case 3: {
                removeImage("/splash.png");
                System.gc();
                loadText("/about.txt");
                loadImage(menuHeader);
                state = 4;
                break;
            }
            case 4: {
                midlet.exit();
                break;
            }
            case 5: {
                state = 19;
                break;
            }
        }
    }

    /**
     * Starts the highlighted track only if it is in 0 to 5 and unlocked; pages is cleared so state
     * 7 loads its objective text.
     */
    public void startLevel() {
        boolean valid = false;
        if (selectedIndex >= 0 && selectedIndex <= 5) {
            valid = true;
        }

        if (valid && selectedIndex < unlockedLevels) {
            currentLevel = selectedIndex + 1;
            subLevel = 1;
            pages = null;
            state = 7;
        }
    }

    /**
     * Row 0 opens the reset confirmation; row 1 saves progress and returns to the main menu.
     */
    public void handleOptionMenu() {
        switch (selectedIndex) {
            case 0:
                selectedIndex = 0;
                state = 17;
                break;
            case 1:
                this.saveProgress();
                selectedIndex = 0;
                removeImage(menuHeader);
                System.gc();
                phase = 0;
                state = 2;
                break;
        }
    }

    /**
     * Row 0 goes back to options; row 1 locks all tracks but the first, saves, deletes the
     * midlet's score store and reloads the scores; if any step throws, the screen stays as it is.
     */
    public void handleResetMenu() {
        switch (selectedIndex) {
            case 0:
                selectedIndex = 0;
                cursorY = 20;
                state = 11;
                break;
            case 1:
                try {
                    unlockedLevels = 1;
                    saveProgress();
                    RecordStore.deleteRecordStore(midlet.recordName);
                    midlet.loadScores();
                    selectedIndex = 0;
                    cursorY = 20;
                    state = 11;
                } catch (Exception e) {
                }
                break;
        }
    }

    // 加载赛道文件
    public void loadTrack(String path, boolean fresh) throws IOException {
        InputStream inputStream = this.getClass().getResourceAsStream(path);
        DataInputStream dataInputStream = null;
        int head = 0;
        dataInputStream = new DataInputStream(inputStream);
        trackLength = dataInputStream.readShort();   // 读取赛道长度
        // j also moves through filler slots, so trackLength counts slots: with 5 slots and a first
        // span of 3, the next record starts at slot 3.
        for (int j = 0; j < trackLength; ++j) {
            int span = dataInputStream.readByte();        // 该段占用的格数
            short baseValue = dataInputStream.readShort();
            int entryCount = dataInputStream.readByte();
            segments[j].entries.removeAllElements();
            segments[j].value = baseValue;
            for (int k = 0; k < entryCount; ++k) {
                segments[j].entries.addElement(new Integer(dataInputStream.readByte()));
                segments[j].entries.addElement(new Integer(dataInputStream.readShort()));
            }
            head = j;
            // 后续格子为空，数值指向首格
            for (int k = 1; k < span; ++k) {
                // A head record with no entries would look like a filler slot, and
                // resolveSegmentIndex would read its value as an index.
                segments[++j].entries.removeAllElements();
                segments[j].value = head;
            }
        }
        inputStream.close();
        dataInputStream.close();
    }

    /**
     * Maps any index to the slot that holds its data: past the end gives 0, a filler gives its
     * head; with a head at 10 spanning 3, index 11 gives 10.
     */
    public int resolveSegmentIndex(int index) {
        if (index >= trackLength) {
            return 0;
        }
        if (segments[index].entries.isEmpty()) {
            return segments[index].value;
        }
        return index;
    }

    /**
     * Returns the even index of the key, so the third cached path returns 4, or -1 when absent.
     */
    public static int indexOfImage(Object key) {
        synchronized (imageCache) {
            int count = imageCache.size() / 2;
            for (int i = 0; i < count; ++i) {
                if (!imageCache.elementAt(i << 1).equals(key))
                    continue;
                return i << 1;
            }
            return -1;
        }
    }

    /**
     * The image sits right after its key; null when the key is not cached.
     */
    public static Object getImage(Object key) {
        synchronized (imageCache) {
            int index = TrackCanvas.indexOfImage(key);
            if (index != -1) {
                return imageCache.elementAt(index + 1);
            }
            return null;
        }
    }

    /**
     * Removes the key and its image; both removals use the same index because the image moves into
     * the key's place after the first.
     */
    public static Object removeImage(Object key) {
        synchronized (imageCache) {
            Object removed = null;
            int index = TrackCanvas.indexOfImage(key);
            if (index != -1) {
                removed = imageCache.elementAt(index + 1);
                imageCache.removeElementAt(index);
                imageCache.removeElementAt(index);
            }
            return removed;
        }
    }

    /**
     * No range check: an index outside the text table throws.
     */
    public static synchronized String getText(int index) {
        return texts[index];
    }
}
