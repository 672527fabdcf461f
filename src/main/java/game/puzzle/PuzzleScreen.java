/*
 * Runs one player's screen of a networked bubble-shooting game on a Java ME canvas. It covers an
 * 11-row by 8-column offset board of coloured bubbles, a launcher aimed through 43 angles, an item
 * panel, a minimap of another board and the end-of-round overlays. A 4 ms timer task steps shots,
 * pop and fall animations, win and game-over detection and periodic map sync. Key handlers aim,
 * fire and spend items, and all of these parts share the static fields. initialize must run before
 * loadMap or applyState, which reset the round and start the timer; freeResources stops the timer
 * and drops the images.
 */
package game.puzzle;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.Config;
import core.Message;
import core.Sound;
import core.Sprites;

/**
 * Extends Sprites, whose static state (clientState, mySeat, player arrays) and drawing helpers the
 * methods below read and call.
 */
public final class PuzzleScreen extends Sprites {

	static int screenWidth;     // 屏幕宽度
	static int screenHeight;    // 屏幕高度
	static int playX;           // 128x128 画面区域左上角 X
	static int playY;           // 128x128 画面区域左上角 Y
	static int gameX;           // 棋盘左上角 X
	static int gameY;           // 棋盘左上角 Y
	static int playWidth;       // 棋盘宽度（像素）
	static int playHeight;      // 棋盘高度（像素）
	/**
	 * Values used here: 0 aiming, 1 choosing an item, 3 shows the waiting screen, 4 game over, 5
	 * win. loadMap sets 0, and handleMessage sets 4 or 5 from the server result.
	 */
	static int gs;              // 游戏状态机

	/**
	 * 棋盘：11 行 x 8 列，每格为泡泡颜色，-1 表示没有泡泡，<br>
	 * 0x10 位用作消除时的标记
	 */
	static byte[][] bd;
	/**
	 * Values are item kinds 0 to 4 placed by fillSpareRandom; moveToSpare moves one into spare
	 * when its bubble is removed.
	 */
	static byte[][] cellItems; // 每格附带的道具，-1 表示没有
	static Random random;
	static Timer timer;
	static TimerTask updateTimerTask;
	static Image bg; // 游戏背景（离屏缓冲）
	static Image magicImg; // 道具图片
	static Image bubbleImage; // 泡泡图片
	static Image flagImage; // 道具标记图片
	static Image mapPopImage; // 小地图泡泡图片
	/**
	 * Slot 0 is -1 when free and 0 while in flight. Slots 5 and 6 keep the position scaled by 1000
	 * so sub-pixel steps accumulate, and slots 1 and 2 hold their integer parts.
	 */
	static int[][] flyingArr;      // 飞行中的气泡 [状态, x, y, 角度索引, 颜色, x*1000, y*1000, 最近空位列, 最近空位行]
	static int[][] dropArr;        // 掉落动画泡泡 [计时, x, y, 颜色]
	static int[][] popArr;         // 消除动画 [计时, 列, 行]
	/**
	 * Filled from the front by moveToSpare and compacted leftward when one is used; only the first
	 * spareRect[4] (4) slots are drawn and reachable by the cursor.
	 */
	static int[] spare;            // 道具槽
	static int bigItems;           // 大道具数量（每 7 个小道具合成一个）
	static int smallItems;         // 小道具数量
	static byte curBubble;         // 当前发射的气泡
	static byte nextBubble;        // 下一个气泡
	static int shootX;             // 发射口 X 坐标
	static int shootY;             // 发射口 Y 坐标
	static int previewX;           // 下一个气泡预览位置 X
	static int previewY;           // 下一个气泡预览位置 Y
	static int degree;             // 当前瞄准角索引 0~42（21 为竖直向上）

	// 各瞄准角的横向分量（放大 1000 倍）
	public final static int sinDeg[] = { -994, -984, -970, -951, -927, -898,
			-866, -829, -788, -743, -694, -642, -587, -529, -469, -406, -342,
			-275, -207, -139, -69, 0, 69, 139, 207, 275, 342, 406, 469, 529,
			587, 642, 694, 743, 788, 829, 866, 898, 927, 951, 970, 984, 994 };
	// 各瞄准角的纵向分量（放大 1000 倍）
	public final static int cosDeg[] = { -104, -173, -241, -309, -374, -438,
			-499, -559, -615, -669, -719, -766, -809, -848, -882, -913, -939,
			-961, -978, -990, -997, -1000, -997, -990, -978, -961, -939, -913,
			-882, -848, -809, -766, -719, -669, -615, -559, -499, -438, -374,
			-309, -241, -173, -104 };

	/**
	 * For each aim index, one arrowhead end point relative to (shootX - 28, shootY - 84);
	 * drawPlayfield draws lines from the arrow tip to it and to the matching arrowMargin2 point.
	 */
	private final static byte[][] arrowMargin = { { 16, 81 }, { 16, 80 },
			{ 16, 79 }, { 16, 79 }, { 17, 78 }, { 17, 76 }, { 18, 76 },
			{ 18, 75 }, { 19, 75 }, { 20, 74 }, { 20, 74 }, { 21, 73 },
			{ 22, 73 }, { 23, 72 }, { 24, 72 }, { 25, 72 }, { 25, 71 },
			{ 26, 71 }, { 27, 72 }, { 28, 72 }, { 29, 72 }, { 30, 71 },
			{ 30, 72 }, { 31, 72 }, { 32, 72 }, { 33, 72 }, { 33, 72 },
			{ 34, 73 }, { 35, 73 }, { 36, 74 }, { 37, 75 }, { 38, 75 },
			{ 38, 76 }, { 38, 77 }, { 39, 78 }, { 40, 79 }, { 39, 80 },
			{ 40, 81 }, { 40, 82 }, { 41, 83 }, { 40, 84 }, { 40, 85 },
			{ 40, 86 } }; // 箭头一侧的端点偏移

	private final static byte[][] arrowMargin2 = { { 16, 85 }, { 16, 84 },
			{ 16, 83 }, { 15, 82 }, { 16, 82 }, { 16, 80 }, { 17, 80 },
			{ 16, 79 }, { 17, 78 }, { 18, 77 }, { 18, 76 }, { 18, 75 },
			{ 19, 75 }, { 19, 74 }, { 20, 73 }, { 21, 73 }, { 22, 72 },
			{ 22, 72 }, { 23, 72 }, { 24, 72 }, { 25, 72 }, { 27, 71 },
			{ 27, 72 }, { 28, 72 }, { 29, 72 }, { 30, 71 }, { 31, 71 },
			{ 31, 72 }, { 32, 72 }, { 33, 72 }, { 34, 73 }, { 35, 73 },
			{ 36, 74 }, { 36, 74 }, { 37, 75 }, { 38, 76 }, { 38, 77 },
			{ 39, 77 }, { 39, 79 }, { 40, 79 }, { 40, 80 }, { 40, 81 },
			{ 40, 82 } }; // 箭头另一侧的端点偏移

	/**
	 * Stored as x, y, width, height in bg coordinates; 48 / 8 and 66 / 11 give 6-pixel minimap
	 * cells.
	 */
	final int[] updateRect = { 77, 4, 48, 66 }; // 小地图区域（在背景图中）
	/**
	 * initialize sets 12-pixel cells, 4 columns by 3 rows: rows 1 and 2 show item counts and row 3
	 * shows the spare slots.
	 */
	static int[] spareRect;       // 道具槽区域 [x, y, 格宽, 格高, 列数, 行数]
	static int[] cancelBtnRect;   // 返回键区域
	static int[] menuBtnRect;     // 菜单键区域
	static Vector effects;        // 特效列表
	/**
	 * Starts at 10 in resetState. While falling is set, the timer lowers it every 5 ticks and
	 * redrawBoard greys the rows from it down; past 0 the round ends.
	 */
	static int countdown;         // 结束倒计时（行数）
	static int dropX;             // 落入底部的泡泡位置 X
	static int dropY;             // 落入底部的泡泡位置 Y
	/**
	 * The timer counts it up to a cap of 30. A shot needs 30 ticks (120 ms at the 4 ms period)
	 * since the last one, and drawPlayfield hides the loaded bubble until then.
	 */
	static int shotCooldown;      // 发射冷却计数
	static int shotCount;         // 发射次数
	static boolean mirrored;      // 左右键是否互换
	static int lastKey;           // 最近按下的动作键
	static int lastKeyCode;       // 最近按下的键码
	static int dropCounter;       // 累计消除数，每 15 个生成一个道具
	/**
	 * Reset to 70 when triggerBonus arms an item effect, and lowered once per drawPlayfield call.
	 */
	static int hintTimer = 70;
	/**
	 * Counts timer runs; modulo tests on it set the rates of held-key repeat (8), repaint (7),
	 * end-countdown steps (5) and map sync (500).
	 */
	static int tickCount = 0;
	static int cursorCol;         // 道具槽光标列
	static int cursorRow;         // 道具槽光标行
	/**
	 * Lowered through tickBeat. At 0 the timer fires a shot automatically, and handleFire sets it
	 * back to 10 when a shot goes out.
	 */
	static int beatCountdown = 10; // 自动发射倒计时
	/**
	 * Set while handleMessage repaints the minimap into bg, so drawPlayfield skips frames instead
	 * of showing a half-drawn map.
	 */
	static boolean suspendDraw = false;
	/**
	 * While true, handleKey ignores aiming and item input and checkWin does nothing; resetState
	 * clears it and checkWin sets it on a win.
	 */
	static boolean idle = true;
	/**
	 * Set when a shot touches the bottom row; the timer then runs only the end countdown, and the
	 * board is drawn greying.
	 */
	static boolean falling = true;

	/**
	 * Cancels any earlier task and timer before making new ones, so only the newest task steps the
	 * board; the 4 ms period is the unit for every tick count in the task.
	 */
	private final void startTimer() {

		if (updateTimerTask != null) {
			updateTimerTask.cancel();
		}
		// 定时更新游戏状态
		updateTimerTask = new TimerTask() {

			// Ticks act only while clientState is 1 or -4. Held keys and the end countdown come
			// first, and the countdown path returns before any physics. Physics runs in one try,
			// so an exception is printed and the tick still reaches the repaint step.
			public final void run() {
				if (Sprites.clientState != 1
						&& Sprites.clientState != -4) {
					return;
				}

				tickCount++;
				if (shotCooldown < 30) {
					shotCooldown++;
				}

				// 按住左右键时持续转动
				if ((lastKey == 2 || lastKey == 5)
						&& tickCount % 8 == 0) {
					// With action 2 or 5 held, the aim moves one index per 8 ticks (32 ms), so
					// sweeping from 21 to 0 takes 21 repeats, about 672 ms.
					handleKey(lastKeyCode, lastKey);
				}

				if (falling) {
					tickCountdown();
					return;
				}

				// 倒计时到 0 时自动发射
				if (beatCountdown == 0
						&& (PuzzleScreen.gs == 0 || PuzzleScreen.gs == 1)) {
					// The automatic shot goes through handleKey as action 8 with gs forced to 0,
					// so it fires even from the item panel, and then gs is restored. If
					// shotCooldown is below 30, handleFire returns before resetting beatCountdown,
					// so the attempt repeats on later ticks.
					final int keep = PuzzleScreen.gs;
					PuzzleScreen.gs = 0;
					handleKey(0, 8);
					PuzzleScreen.gs = keep;
				}

				// 每 4ms 执行一次物理引擎
				try {
					checkWin();
					sendMap();
					moveFlyingBubbles();
					tickPops();
					tickDrops();
				} catch (Exception ex) {
					System.out.println(ex.toString());
				}

				// Repaints every 7 ticks, about 28 ms. After a win the timer is cancelled here,
				// once the repaint showing the win box has been requested.
				if (tickCount % 7 == 0) {
					Sprites.requestRepaint();
					if (PuzzleScreen.gs == 5) {
						timer.cancel();
					}
				}
			}

			// A win is an empty row 0. Setting idle first makes the win message go out once and
			// blocks further input.
			private final void checkWin() {
				if (idle) {
					return;
				}

				// 顶行还有泡泡则未胜利
				for (int col = 0; col < 8; col++) {
					if (bd[0][col] >= 0) {
						return;
					}
				}

				idle = true;
				StringBuffer cmd = new StringBuffer(100);
				cmd.append(Integer.toString(203));
				cmd.append("&map=win");
				Sound.getInstance().send(cmd.toString());
			}

			// Every 500 ticks (about 2 s), the 88 cells are sent row by row, each as its bd value
			// plus 2: an empty cell (-1) becomes 1 and colours 0 to 4 become 2 to 6. loadMap and
			// handleMessage read this back by subtracting 2.
			private final void sendMap() {
				if (tickCount % 500 != 0) {
					return; // 每 500 次同步一次地图
				}

				StringBuffer cmd = new StringBuffer(200);
				cmd.append(Integer.toString(203));
				cmd.append("&map=");
				for (int row = 0; row < 11; row++) {
					for (int col = 0; col < 8; col++) {
						cmd.append(bd[row][col] + 2);
					}
				}
				Sound.getInstance().send(cmd.toString());
			}

			private final void sendGameOver() {
				StringBuffer cmd = new StringBuffer(100);
				cmd.append(Integer.toString(203));
				cmd.append("&map=over");
				Sound.getInstance().send(cmd.toString());
			}

			// Every 5 ticks countdown drops by one, from 10 through 0 to -1, greying one more row
			// each step. The next step after -1 cancels the timer and reports game over. From 10
			// that is 12 steps, about 240 ms.
			private final void tickCountdown() {
				if (tickCount % 5 == 0) {
					if (countdown >= 0) {
						countdown--;
					} else {
						// 倒计时结束，游戏结束
						timer.cancel();
						sendGameOver();
					}
					Sprites.requestRepaint();
				}
			}

			// A pop counter runs 0 to 12 and the slot is freed on the following tick, so each pop
			// shows for 13 ticks.
			private final void tickPops() {
				// 消除动画计时，满 12 后释放
				for (int i = 0; i < popArr.length; i++) {
					if (popArr[i][0] >= 0) {
						if (popArr[i][0] < 12) {
							popArr[i][0]++;
						} else {
							popArr[i][0] = -1;
						}
					}
				}
			}

			// y grows by 9 when the counter reaches 29 and 59, so a bubble slides at most two rows
			// before it is freed at 60, or sooner once it reaches the board's bottom edge.
			private final void tickDrops() {
				// 掉落动画：-1 为空闲，每 30 次下移 9 像素，满 60 或出界后释放
				for (int i = 0; i < dropArr.length; i++) {
					if (dropArr[i][0] >= 0) {
						if (dropArr[i][2] >= PuzzleScreen.gameY
								+ PuzzleScreen.playHeight) {
							dropArr[i][0] = -1; // 超出棋盘，释放
						} else if (dropArr[i][0] < 60) {
							dropArr[i][0]++;
							if (dropArr[i][0] % 30 == 29) {
								dropArr[i][2] += 9;
							}
						} else {
							dropArr[i][0] = -1;
						}
					}
				}
			}
		};
		// Cancelling the old Timer ends its thread. The new one runs the task at once and then
		// every 4 ms.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(updateTimerTask, 0L, 4L); // 每 4ms 执行一次物理引擎
	}

	// --------------------------------------------------------------------------
	// 生命周期
	// --------------------------------------------------------------------------

	public final void initialize() {

		// Images load from an image folder under this class's package path; for
		// game.puzzle.PuzzleScreen the prefix is /game/puzzle/image/. Load failures are swallowed,
		// which leaves later images null.
		try {
			final String root = getClass().getName();
			final String path = "/"
					+ root.substring(0, root.lastIndexOf('.')).replace('.', '/')
					+ "/image/";
			// 游戏背景
			final Image imgBg = Image.createImage(path + "backImg.png");
			// The background is copied into a new mutable image because images loaded from
			// resources cannot be drawn on; redrawBoard and the minimap code paint into this copy.
			bg = Image
					.createImage(imgBg.getWidth(), imgBg.getHeight());
			bg.getGraphics().drawImage(imgBg, 0, 0, Graphics.TOP | Graphics.LEFT);

			flagImage = Image.createImage(path
					+ "flagImg.png");
			magicImg = Image.createImage(path
					+ "magicImg.png");
			bubbleImage = Image.createImage(path
					+ "popImg.png");
			mapPopImage = Image.createImage(path
					+ "mapPopImg.png");

		} catch (Exception e) {

		}

		// Centres a 128x128 area on screen. Example: on a 176x208 screen, playX is 24 and playY is
		// 40, the board starts at 26,44 and the launcher sits at 61,153.
		screenWidth = Sound.screenWidth;
		screenHeight = Sound.screenHeight;
		playX = (screenWidth - 128) / 2;
		playY = (screenHeight - 128) / 2;
		gameX = playX + 2;
		gameY = playY + 4;
		playWidth = 72;
		playHeight = 98;

		// 发射器位置
		shootX = gameX + playWidth / 2 - 1;
		// The launcher is 11 pixels below the board's bottom edge, so a new shot starts at row
		// index 12 in moveFlyingBubbles and takes its bottom-row branch first.
		shootY = gameY + playHeight + 4 + 4 + 3;
		// 下一个气泡预览
		previewX = shootX + 25;
		previewY = shootY - 4;

		spareRect = new int[6];
		spareRect[0] = playX + 78;
		spareRect[1] = playY + 88;
		spareRect[2] = 12;
		spareRect[3] = 12;
		spareRect[4] = 4;
		spareRect[5] = 3;

		// 返回键区域
		cancelBtnRect = new int[4];
		cancelBtnRect[0] = playX + 135;
		cancelBtnRect[1] = playY + 134;
		cancelBtnRect[2] = 38;
		cancelBtnRect[3] = 38;

		// 菜单键区域
		menuBtnRect = new int[4];
		menuBtnRect[0] = playX + 145;
		menuBtnRect[1] = playY + 144;
		menuBtnRect[2] = 19;
		menuBtnRect[3] = 19;

		// Pool sizes cap what can run at once: 5 shots in flight, 20 falls and 8 pops. A full pop
		// or fall pool skips the animation, but the board still changes.
		flyingArr = new int[5][9];
		dropArr = new int[20][4];
		popArr = new int[8][3];
		spare = new int[20];
		random = new Random();

		effects = new Vector();
	}

	/**
	 * Drops the references so images and arrays can be collected, and stops the timer. initialize
	 * must run again before another round, since resetState and drawing use these fields.
	 */
	public final void freeResources() {
		// 释放动态内存，图片缓存

		flyingArr = null;
		dropArr = null;
		popArr = null;
		spare = null;
		random = null;

		bg = null;
		flagImage = null;
		magicImg = null;
		bubbleImage = null;
		mapPopImage = null;

		bd = null;
		cellItems = null;

		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		updateTimerTask = null;
		if (effects != null) {
			effects.removeAllElements();
			MagicEffect.magicImage = null;
			effects = null;
		}
	}

	/**
	 * Needs initialize first, because it fills the arrays initialize made and paints into bg. It
	 * sets the flags so the round accepts input: idle and falling are false and the aim points
	 * straight up. It also blacks out the minimap area.
	 */
	public final void resetState() {
		PuzzleScreen.effects.removeAllElements();

		// 随机生成当前气泡和下一气泡（0~4）
		curBubble = (byte) (Math.abs(PuzzleScreen.random.nextInt()) % 5);
		nextBubble = (byte) (Math.abs(PuzzleScreen.random.nextInt()) % 5);

		// 清空飞行/消除/掉落动画
		for (int i = 0; i < flyingArr.length; i++) {
			flyingArr[i][0] = -1;
		}
		for (int i = 0; i < popArr.length; i++) {
			popArr[i][0] = -1;
		}
		for (int i = 0; i < dropArr.length; i++) {
			dropArr[i][0] = -1;
		}
		bigItems = 0;
		smallItems = 0;
		for (int i = 0; i < spare.length; i++) {
			spare[i] = -1;
		}
		// cellItems is created once and reused across rounds, while loadMap replaces bd.
		if (cellItems == null) {
			cellItems = new byte[11][8];
		}
		for (int row = 0; row < 11; row++) {
			for (int col = 0; col < 8; col++) {
				cellItems[row][col] = -1;
			}
		}

		countdown = 10;
		dropCounter = 0;
		shotCount = 0;
		mirrored = false;
		idle = false;
		falling = false;
		degree = 21; // 竖直向上
		lastKey = -1;
		lastKeyCode = -1;
		cursorCol = 1;
		cursorRow = 1;
		beatCountdown = 10;
		MagicEffect.charges = 0;

		final Graphics g = bg.getGraphics();
		g.setColor(0);
		g.fillRect(updateRect[0], updateRect[1],
				updateRect[2], updateRect[3]);
	}

	// ==================================================================
	// 载入地图
	// ==================================================================
	protected final void loadMap(final Message msg) {
		// Starts a round: round time, gs 0 and a state reset, then a new board decoded from the
		// map field, a minimap drawn from that board, the board image and a new timer.
		Sprites.roundTime = 1800;
		gs = 0;
		resetState();
		PuzzleScreen.bd = new byte[11][8];
		final String mapSource = msg.getString("map");

		if (mapSource != null) {
			for (int i = 0; i < mapSource.length(); i++) {
				final String s = mapSource.substring(i, 1 + i);
				// Characters are read row-major, one digit per cell: character i goes to row i / 8
				// and column i % 8, so character 10 is row 1, column 2.
				final int subRow = i % 8;
				final int row = i / 8;
				PuzzleScreen.bd[row][subRow] = (byte) (Integer
						.parseInt(s) - 2);
			}
		}
		Graphics g = PuzzleScreen.bg.getGraphics();
		g.setColor(0);
		g.fillRect(updateRect[0], updateRect[1],
				updateRect[2], updateRect[3]);
		// Minimap cells are 6 by 6 pixels, and odd rows shift 3 pixels right to match the board's
		// offset rows.
		final int colSize = (updateRect[2]) / 8;
		final int rowSize = (updateRect[3]) / 11;
		for (int row = 0; row < 11; row++) {
			for (int subRow = 0; subRow < 8; subRow++) {

				int x = updateRect[0]
						+ colSize * (subRow);
				int y = updateRect[1]
						+ rowSize * (row);
				if (row % 2 == 1) { // 奇数行
					x += colSize / 2;
				}
				if (PuzzleScreen.bd[row][subRow] >= 0) {
					// Only occupied cells (0 to 4) are drawn, from the 5-frame minimap strip.
					Sprites.drawFrame(g, mapPopImage, x, y, 5, 1,
							bd[row][subRow], 0);
				}
			}
		}
		redrawBoard();
		startTimer();
		Sprites.requestRepaint();

	}

	// --------------------------------------------------------------------------
	// 绘制
	// --------------------------------------------------------------------------

	public final void paintGame(final Graphics g) {
		// Shows the waiting screen when clientState is -2 or gs is 3, the board when clientState
		// is 1, and nothing otherwise. Drawing exceptions are swallowed, so one failed frame does
		// not stop later painting.
		try {
			// 等待其他玩家时显示等待界面
			if (Sprites.clientState == -2 || PuzzleScreen.gs == 3) {
				drawLoading(g);
			} else if (Sprites.clientState == 1) {
				drawPlayfield(g);
			}
		} catch (Exception e) {
		}
	}

	// --------------------------------------------------------------------------
	// 接受消息
	// --------------------------------------------------------------------------

	public final void handleMessage(final Message msg) {
		// Command 25 carries a full state, 202 an item from another seat, and 203 a minimap map
		// together with a result.
		switch (msg.getCommand()) {
		case 25:
			applyState(msg);
			return;

		case 202:
			final int to = Integer.parseInt(msg.getString("To"));

			// Items aimed at this seat are ignored while idle or during the end countdown.
			if (to == Sprites.mySeat && !idle && !falling) {// 自己
				final byte bc = (byte) Integer.parseInt(msg.getString("value"));
				final int from = Integer.parseInt(msg.getString("From"));

				// retPos counts the sender's seat forward from this one. Example: with 4 players
				// and mySeat 2, a sender at 3 gives 1, and a sender at 0 gives 0 - 2 + 4 = 2.
				int retPos = 0;
				if (from > Sprites.mySeat) {
					retPos = from - Sprites.mySeat;
				} else {
					retPos = from - Sprites.mySeat + Config.playerCount;
				}

				final MagicEffect pb = new MagicEffect(retPos, this);
				pb.kind = bc;
				// Kind 6 carries isBig: 1 sets level and anything else sets extra, matching what
				// handleCursor sends for big and small items.
				if (bc == 6) {
					final int isBig = Integer.parseInt(msg.getString("isBig"));
					if (isBig == 1) {
						pb.level = 1;
					} else {
						pb.extra = 1;
					}
				}
				effects.addElement(pb);
			}
			return;

		case 203:
			// 同步地图并处理结果
			suspendDraw = true;
			try {
				final String map = msg.getString("map");
				if (!map.equals("over")) {
					final Graphics g = bg.getGraphics();
					g.setColor(0);
					g.fillRect(updateRect[0], updateRect[1],
							updateRect[2], updateRect[3]);
					final int colSize = (updateRect[2]) / 8;
					final int rowSize = (updateRect[3]) / 11;
					for (int i = 0; i < map.length(); i++) {

						final String s = map.substring(i, 1 + i);
						final int subRow = i % 8;
						final int row = i / 8;

						int x = updateRect[0]
								+ colSize * (subRow);
						final int y = updateRect[1] + rowSize
								* (row);
						if (row % 2 == 1) { // 奇数行
							x += colSize / 2;
						}

						if (Integer.parseInt(s) >= 2) {
							Sprites.drawFrame(g, mapPopImage, x, y, 5, 1,
									Integer.parseInt(s) - 2, 0);
						}
					}
				}
			} catch (Exception e) {
			}
			suspendDraw = false;

			// Result 1 ends the round as a win and 2 as a loss. Setting countdown to -1 lets
			// drawPlayfield show the game-over box at once. Other values leave the round running.
			final int result = (Integer.parseInt(msg.getString("result")));
			if (result == 1) {
				gs = 5;
				Sound.play(2);
				Sprites.handleGameResult(msg);
				Sprites.requestRepaint();
			} else if (result == 2) {
				gs = 4;
				countdown = -1;
				Sprites.handleGameResult(msg);
				Sound.play(2);
				Sprites.requestRepaint();
			}
			return;

		default:
			return;
		}
	}

	/**
	 * 自动发射倒计时递减
	 */
	public final void tickBeat() {
		// drawPlayfield shows the value while it is between 1 and 5, and the timer fires a shot
		// when it reaches 0.
		beatCountdown--;
	}

	/**
	 * Ignores input in the listed client states, and turns any key on the end screens into leaving
	 * (clientState -4). Otherwise it routes by gs, 0 to aiming and 1 to the item panel, but only
	 * while idle and falling are both false.
	 */
	public final void handleKey(final int keyCode, final int action) {
		if (Sprites.clientState == -2 || Sprites.clientState == -600
				|| Sprites.clientState == -6 || Sprites.clientState == -5) {
			return;
		}
		// 游戏结束/胜利：任意键返回
		if (gs == 5 || gs == 4) {
			Sprites.clientState = -4;
			Sprites.requestRepaint();
			return;
		}

		if (PuzzleScreen.gs == 0
				&& !idle && !falling) {
			handleFire(keyCode, action); // 瞄准发射状态
		} else if (PuzzleScreen.gs == 1
				&& !idle && !falling) {
			handleCursor(keyCode, action); // 道具选择状态
		}
	}

	/**
	 * Coordinates are relative to bg, which is drawn at playX,playY. Cells are 9 pixels and odd
	 * rows shift 4 right. Example: column 3 of row 1 lands at x = 2 + 27 + 4 = 33, y = 4 + 9 = 13.
	 * Frame 6 is used for pops and 7 for greyed cells, and the item flag is drawn only on colours
	 * below 5.
	 */
	public final void drawCell(final int bc,
			final Graphics g, int subRow,
			int row) {
		int y = gameY - playY + row * 9;
		int x = 0;
		// 奇数行右移半格
		if (row % 2 == 0)
			x = gameX - playX + subRow * 9;
		else
			x = gameX - playX + subRow * 9 + 4;
		Sprites.drawFrame(g, bubbleImage, x, y, 8, 1, bc, 0);
		if (bc < 5 && cellItems[row][subRow] >= 0) {
			g.drawImage(flagImage, x + (9 - flagImage.getWidth())
					/ 2 + 1, y
					+ (9 - flagImage.getHeight()) / 2 + 1,
					Graphics.TOP | Graphics.LEFT);
		}

	}

	// --------------------------------------------------------------------------
	// 内部方法
	// --------------------------------------------------------------------------
	private final void drawLauncher(final Graphics g) {
		// Draws the red cursor box in item mode. Then the first bigItems cells of the 4x2 grid
		// show frame 5, the next smallItems cells show frame 6, and the third row shows the first
		// 4 spare slots by kind.
		if (Sound.debug || PuzzleScreen.gs == 1) {
			// 高亮显示选中格子
			g.setColor(255, 0, 0);
			g.drawRect(spareRect[0] + (cursorCol - 1)
					* spareRect[2] - 1, spareRect[1]
					+ (cursorRow - 1) * spareRect[3]
					- 1, spareRect[2], spareRect[3]);
		}
		for (int i = 0; i < spareRect[4]
				* (spareRect[5] - 1); i++) {
			int x = spareRect[0] + i
					% spareRect[4] * spareRect[2];
			int y = spareRect[1] + i
					/ spareRect[4] * spareRect[3];
			if (i < bigItems)
				Sprites.drawFrame(g, magicImg, x, y, 7, 1, 5, 0);
			else if (i < bigItems + smallItems)
				Sprites.drawFrame(g, magicImg, x, y, 7, 1, 6, 0);

		}
		for (int i = 0; i < spareRect[4]; i++) {
			int x = spareRect[0] + i
					% spareRect[4] * spareRect[2];
			int y = spareRect[1] + 2
					* spareRect[3];
			if (spare[i] >= 0)
				Sprites.drawFrame(g, magicImg, x, y, 7, 1, spare[i], 0);
		}
	}

	/**
	 * Labels the minimap with the name at seat 1 when this player is seat 0, and otherwise with
	 * seat 0's name, just below the minimap area.
	 */
	private final void drawStatus(final Graphics g) {
		String msg = null;

		if (Sprites.mySeat == 0) {
			msg = Sprites.playerNames[1];
		} else {
			msg = Sprites.playerNames[0];
		}

		int x = updateRect[0] + playX;
		int y = updateRect[1] + updateRect[3] + 1 + playY;
		g.setColor(0);
		g.drawString(msg, x, y, Graphics.TOP | Graphics.LEFT);

	}

	/**
	 * Clearing lastKey stops the timer's repeat whatever code is passed.
	 */
	public final void clearKey(final int keyCode) {
		lastKey = -1;
		lastKeyCode = -1;
	}

	/**
	 * 瞄准发射状态下的按键处理
	 */
	private final void handleFire(final int code, final int keyCode) {
		PuzzleScreen.lastKey = keyCode;
		PuzzleScreen.lastKeyCode = code;
		if (code == 49) { // 数字键 1
			// 有可用道具时进入道具选择状态
			if (bigItems + smallItems > 0)
				PuzzleScreen.gs = 1;
			else {
				for (int i = 0; i < PuzzleScreen.spare.length; i++) {
					if (spare[i] >= 0) {

						PuzzleScreen.gs = 1;
					}
				}
			}
			if (PuzzleScreen.gs == 1) {
				cursorCol = 1;
				cursorRow = 1;
			}
			return;
		} else if (keyCode == 1) { // 上：回到竖直方向
			degree = 21;
			return;

		} else if ((keyCode == 2 && !mirrored)
				|| (mirrored && keyCode == 5)) {
			if (degree > 0) {
				degree--;
				return;
			}
		} else if ((keyCode == 5 && !mirrored)
				|| (mirrored && keyCode == 2)) {
			if (degree < 42) {
				degree++;
			}
			return;
		} else if (code == 51 && bigItems + smallItems > 0) {// 数字键 3：本地使用道具
			MagicEffect pb = new MagicEffect(0, this);
			pb.kind = 5;
			if (bigItems > 0) {
				pb.level = 1;
			} else {
				pb.extra = 1;
			}
			effects.addElement(pb);

			if (bigItems > 0) {
				bigItems--;
			} else {
				smallItems--;
			}
			return;
		} else if (keyCode == 8) {// 发射
			// A shot inside the cooldown is dropped, and the loaded bubbles stay as they are.
			if (shotCooldown < 30) {
				return;
			}
			beatCountdown = 10; // 重置自动发射倒计时
			shotCount++;

			// The shot takes the first free of the 5 flight slots. When all are busy no bubble
			// launches, but shotCount and the loaded bubbles still advance below.
			for (int i = 0; i < flyingArr.length; i++) {
				if (flyingArr[i][0] == -1) {
					shotCooldown = 0;
					flyingArr[i][1] = shootX;   // x
					flyingArr[i][2] = shootY;   // y
					flyingArr[i][3] = degree;   // 角度
					flyingArr[i][4] = curBubble; // 颜色
					flyingArr[i][5] = shootX * 1000;
					flyingArr[i][6] = shootY * 1000;
					flyingArr[i][7] = -1;
					flyingArr[i][8] = -1;
					// The slot is marked active last, so the timer thread never steps a half-set
					// shot.
					flyingArr[i][0] = 0;
					Sound.play(0);
					break;
				}
			}
			curBubble = nextBubble;
			nextBubble = (byte) (Math.abs(PuzzleScreen.random
					.nextInt()) % 5);
		}
	}


	// --------------------------------------------------------------------------
	// 道具选择状态
	// --------------------------------------------------------------------------

	private final void handleCursor(final int code, final int key) {
		// The panel cursor is 1-based. In rows 1 and 2 the slot is pos = cursorCol + 4 *
		// (cursorRow - 1). The first bigItems slots hold big items and the next smallItems small
		// ones, as drawLauncher shows them. Example: 2 big and 3 small, cursor at column 3 row 1
		// gives pos 3, a small item.
		if (code == 49) { // 数字键 1：退出道具选择
			PuzzleScreen.gs = 0;
		} else if (key == 2 && cursorCol > 1) {
			cursorCol--;
		} else if (key == 5
				&& cursorCol < spareRect[4]) {
			cursorCol++;
		} else if (key == 1 && cursorRow > 1) {
			cursorRow--;
		} else if (key == 6
				&& cursorRow < spareRect[5]) {

			cursorRow++;
		} else if (cursorRow < spareRect[5]
				&& bigItems + smallItems >= cursorCol
						+ spareRect[4] * (cursorRow - 1)) {
			// Reached for any key other than the four moves while the cursor is on a filled count
			// cell; only key 3 or action 8 spend the item.
			int pos = cursorCol + spareRect[4]
					* (cursorRow - 1);
			if (code == 51) {// 本地使用
				MagicEffect pb = new MagicEffect(0, this);
				pb.kind = 5;
				if (bigItems >= pos) {
					pb.level = 1;
				} else {
					pb.extra = 1;
				}
				effects.addElement(pb);
			} else if (key == 8) {// 发给下一位玩家
				MagicEffect pb = new MagicEffect(1, this);
				pb.kind = 7;
				effects.addElement(pb);
				// With the next seat empty, a sound plays and the method returns before any count
				// is lowered, so the item is kept.
				final int to = (1 + Sprites.mySeat) % Config.playerCount;
				if (Sprites.playerIds[to] < 0) {
					Sound.play(1);
					return;
				}
				StringBuffer cmd = new StringBuffer();
				cmd.append(Integer.toString(202));
				cmd.append("&From=");
				cmd.append(Sprites.mySeat);
				cmd.append("&To=");
				cmd.append(to);
				cmd.append("&value=");
				cmd.append("6");
				cmd.append("&isBig=");
				if (bigItems >= pos) {
					cmd.append("1");
				} else {
					cmd.append("0");
				}
				Sound.getInstance().send(cmd.toString());

			}

			// Counts drop only when an item was used or sent. Positions up to bigItems take a big
			// item; later positions take a small one.
			if (code == 51 || key == 8) {
				if (bigItems >= pos) {
					bigItems--;
				} else {
					smallItems--;
				}
			}

		} else if (cursorRow == spareRect[5]
				&& key == 8
				&& spare[cursorCol - 1] >= 0) {// 使用道具槽中的道具
			// Spare kinds 0, 1 and 3 go to the next seat and other kinds act on this player;
			// either way the slot is cleared.
			if (spare[cursorCol - 1] == 0
					|| spare[cursorCol - 1] == 1
					|| spare[cursorCol - 1] == 3) {// 发给下一位玩家

				final int to = (1 + Sprites.mySeat) % Config.playerCount;
				if (Sprites.playerIds[to] < 0) {
					Sound.play(1);
					return;
				}

				MagicEffect pb = new MagicEffect(1, this);
				pb.kind = 7;
				effects.addElement(pb);
				StringBuffer cmd = new StringBuffer();
				cmd.append(Integer.toString(202));
				cmd.append("&From=");
				cmd.append(Sprites.mySeat);
				cmd.append("&To=");
				cmd.append(to);
				cmd.append("&value=");
				cmd.append(spare[cursorCol - 1]);
				Sound.getInstance().send(cmd.toString());

			} else { // 本地使用
				MagicEffect pb = new MagicEffect(0, this);
				pb.kind = (byte) spare[cursorCol - 1];
				effects.addElement(pb);
			}
			// Shifting keeps filled slots packed from the front, as drawLauncher and the cursor
			// expect. If the cursor is now on an empty slot, it steps left.
			spare[cursorCol - 1] = -1;
			for (int i = cursorCol; i < spare.length; i++) {
				spare[i - 1] = spare[i];
			}
			spare[spare.length - 1] = -1;

			if (spare[cursorCol - 1] == -1 && cursorCol > 1) {
				cursorCol--;
			}

		}

		// When nothing is left to choose, the panel closes back to aiming.
		if (bigItems + smallItems > 0) {
			return;
		}
		for (int i = 0; i < spare.length; i++) {
			if (spare[i] >= 0) {
				return;
			}
		}
		PuzzleScreen.gs = 0;
	}

	// --------------------------------------------------------------------------
	// 绘制
	// --------------------------------------------------------------------------

	private final void drawLoading(final Graphics g) {
		// 背景
		g.setColor(0, 68, 128);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(255, 255, 255);
		g.drawRect(playX, playY, 127, 127);

		// Shows a centred box, sized from the wait text, holding the text and the joined/total
		// player count, then draws each occupied seat's avatar; seat drawing errors are swallowed.
		final String txt = "请等待...";
		final String s = "[" + String.valueOf(Sprites.joinedCount) + "/"
				+ String.valueOf(Config.playerCount) + "]";
		final int w = g.getFont().stringWidth(txt) + 4;
		final int h = g.getFont().getHeight() * 2 + 6;
		final int mid = (128 - w) / 2;
		final int x = playX + mid;
		final int y = playY + (128 - h) / 2;
		Sprites.drawBox(g, x, y, w, h);
		g.setColor(0);

		g.drawString(txt, x + (w - Sound.font.stringWidth(txt))
				/ 2, y + 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + (w - Sound.font.stringWidth(s))
				/ 2, y + 2 + Sound.font.getHeight() + 2,
				Graphics.TOP | Graphics.LEFT);

		try {
			for (int i = 0; i < Config.playerCount; i++) {
				drawPlayerSlot(g, i, (128 - w) / 2 - 2);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * drawPlayfield draws this box on the board only when gs is 4 and countdown is below 0.
	 */
	private final void drawGameOver(final Graphics g) {
		final String s1 = "GAME";
		final String s2 = "OVER";
		final int w = Sound.font.stringWidth(s1) + 14;
		final int h = Sound.font.getHeight() * 2 + 8;
		final int x = gameX + (playWidth - w) / 2;
		final int y = gameY + (playHeight - h) / 2;
		Sprites.drawBox(g, x, y, w, h);
		g.setColor(0);
		final int fh = Sound.font.getHeight();
		g.drawString(
				s1,
				gameX + (playWidth - Sound.font
						.stringWidth(s1)) / 2, y + 2,
				Graphics.TOP | Graphics.LEFT);
		g.drawString(s2,
				gameX + (playWidth - Sound.font
						.stringWidth(s2)) / 2, y + 4
						+ fh, Graphics.TOP
						| Graphics.LEFT);
	}

	private final void drawWin(final Graphics g) {
		final String s1 = "YOU WIN";
		final int w = Sound.font.stringWidth(s1) + 14;
		final int h = Sprites.lineHeight + 8;
		final int x = gameX + (playWidth - w) / 2;
		final int y = gameY + (playHeight - h) / 2;
		Sprites.drawBox(g, x, y, w, h);
		g.setColor(0);
		g.drawString(
				s1,
				gameX + (playWidth - Sound.font
						.stringWidth(s1)) / 2, y + 2,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Clears the board area of bg and redraws each occupied cell. During the end countdown, rows
	 * from countdown down use grey frame 7. Example: countdown 8 greys rows 8, 9 and 10.
	 */
	public final void redrawBoard() {
		// 绘制静态气泡到离屏缓冲(bg)，drawPlayfield将其绘制到屏幕
		final Graphics g = bg.getGraphics();
		// 清除旧地图
		g.setColor(0);
		g.fillRect(gameX - playX, gameY - playY, 72, 99);
		for (int row = 0; row < 11; row++)
			for (int subRow = 0; subRow < 8; subRow++) {
				if (bd[row][subRow] >= 0) {
					if (falling && row >= countdown) {
						drawCell(7, g, subRow, row);// 倒计时已覆盖的行用第 7 帧
					} else {
						drawCell(bd[row][subRow], g, subRow, row);
					}
				}
			}
	}

	/**
	 * Draw order sets layering: background, board image, shots, falls, pops, aim arrow, item
	 * panel, loaded bubbles, auto-fire digit, status, effects, then the end box on top. During the
	 * end countdown the board is rebuilt every frame so newly greyed rows appear.
	 */
	private final void drawPlayfield(final Graphics g) {
		if (suspendDraw)
			return;
		// 背景
		g.setColor(0, 64, 128);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (falling) {
			redrawBoard();
		}
		if (bg != null) {
			g.drawImage(bg, playX, playY, Graphics.TOP
					| Graphics.LEFT);
		}

		if (falling) {
			// 落入底部的泡泡
			Sprites.drawFrame(g, bubbleImage, dropX, dropY, 8, 1, 7, 0);

		}

		// 绘制飞行中的气泡(9x9)
		for (int i = 0; i < flyingArr.length; i++) {
			if (flyingArr[i][0] >= 0) {
				Sprites.drawFrame(g, bubbleImage, flyingArr[i][1] - 4,
						flyingArr[i][2] - 4, 8, 1, flyingArr[i][4], 0);
			}
		}
		// 绘制掉落动画泡泡
		for (int i = 0; i < dropArr.length; i++) {
			if (dropArr[i][0] >= 0) {
				Sprites.drawFrame(g, bubbleImage, dropArr[i][1], dropArr[i][2],
						8, 1, dropArr[i][3], 0);
			}
		}

		// 绘制消除动画
		for (int i = 0; i < popArr.length; i++) {
			// Pops use screen coordinates with the same half-cell odd-row shift as drawCell.
			if (popArr[i][0] >= 0 && popArr[i][2] % 2 == 0) {
				Sprites.drawFrame(g, bubbleImage, gameX + 9
						* popArr[i][1], gameY + 9
						* popArr[i][2], 8, 1, 6, 0);
			} else if (popArr[i][0] >= 0
					&& popArr[i][2] % 2 == 1) {
				Sprites.drawFrame(g, bubbleImage, gameX + 9
						* popArr[i][1] + 4, gameY + 9
						* popArr[i][2], 8, 1, 6, 0);
			}
		}

		// 瞄准箭头
		int ex = shootX
				+ (PuzzleScreen.sinDeg[degree] << 4)
				/ 1000;
		int ey = shootY
				+ (PuzzleScreen.cosDeg[degree] << 4)
				/ 1000;

		// The tip is 16 pixels along the aim (<< 4 multiplies by 16). The tail uses index 42 -
		// degree, whose sine is negated and cosine equal, so with the cosine sign flipped it lands
		// 10 pixels straight behind. Example at degree 21: tip 16 pixels above shootY, tail 10
		// below.
		int ex1 = shootX
				+ PuzzleScreen.sinDeg[21 - degree + 21] * 10
				/ 1000;
		int ey1 = shootY
				+ PuzzleScreen.cosDeg[21 - degree + 21] * -10
				/ 1000;

		g.setColor(255, 255, 0);
		g.drawLine(ex, ey, ex1, ey1);
		// The arrowhead sides come from per-angle tables placed relative to shootX - 28 and shootY
		// - 84.
		g.drawLine(ex, ey, PuzzleScreen.arrowMargin[degree][0]
				+ (shootX - 28), PuzzleScreen.arrowMargin[degree][1]
				+ (shootY - 84));
		g.drawLine(ex, ey, PuzzleScreen.arrowMargin2[degree][0]
				+ (shootX - 28), PuzzleScreen.arrowMargin2[degree][1]
				+ (shootY - 84));
		drawLauncher(g);
		if (falling) {
			Sprites.drawFrame(g, bubbleImage, previewX, previewY,
					8, 1, 7, 0);
			Sprites.drawFrame(g, bubbleImage, shootX - 4, shootY - 4,
					8, 1, 7, 0);
		} else {
			Sprites.drawFrame(g, bubbleImage, previewX, previewY,
					8, 1, nextBubble, 0);
			// 冷却期间隐藏当前泡泡
			if (shotCooldown >= 30) {
				Sprites.drawFrame(g, bubbleImage, shootX - 4, shootY - 4,
						8, 1, curBubble, 0);
			}
		}

		// 自动发射倒计时
		if (beatCountdown > 0 && beatCountdown <= 5) {
			g.setColor(255, 255, 255);
			g.drawString(Integer.toString(beatCountdown), shootX - playWidth / 4,
					shootY - g.getFont().getHeight() / 2,
					Graphics.TOP | Graphics.HCENTER);
		}

		// 状态文字
		drawStatus(g);

		// Arms at most one kind 6 effect before the effects are painted, so that effect's paint
		// sees the flag this frame.
		triggerBonus();

		// 特效绘制
		for (int i = 0; i < effects.size(); i++) {
			final MagicEffect effect = (MagicEffect) effects
					.elementAt(i);
			// Each kind maps to one paint method; kinds outside 0 to 7 stay in the list but are
			// not drawn.
			switch (effect.kind) {
			case 0:
				effect.paintHold(g);
				break;
			case 1:
				effect.paintFade(g);
				break;
			case 2:
				effect.paintDismiss(g);
				break;
			case 3:
				effect.paintRaise(g);
				break;
			case 4:
				effect.paintTakeLowest(g);
				break;
			case 5:
				effect.paintClearRows(g);
				break;
			case 6:
				effect.paintRaiseLevel(g);
				break;
			case 7:
				effect.paintOutro(g);
				break;
			default:
				break;
			}
		}

		hintTimer--;

		// The game-over box waits for countdown to pass below 0, so the greying ends first; a
		// server loss sets it to -1 directly.
		if (gs == 4 && countdown < 0) {
			drawGameOver(g);
		} else if (gs == 5) {
			drawWin(g);
		}
	}

	// --------------------------------------------------------------------------
	// 角色槽位绘制
	// --------------------------------------------------------------------------

	public final void drawPlayerSlot(final Graphics g, final int pos,
			final int w) {
		// With 2 players, this seat is at the bottom and the other at the top. With 4, this seat
		// is at the bottom, seat 1 left, seat 2 top and seat 3 right, and seat 0 takes the place
		// this player leaves. Top and bottom names are centred on one line, and side names wrap to
		// width w.
		if (pos < 0)
			return;
		if (Sprites.playerIds[pos] < 0)
			return;

		int x = 0;
		int y = 0;
		if (Config.playerCount == 2) {
			if (pos == Sprites.mySeat) {
				x = playX + (128 - Sprites.avatarWidth / 4) / 2;
				y = playY + 128 - Sprites.avatarHeight - 15;
			} else {
				x = playX + (128 - Sprites.avatarWidth / 4) / 2;
				y = playY + 3;
			}

		} else if (Config.playerCount == 4) {
			if (pos == Sprites.mySeat) {
				x = playX + (128 - Sprites.avatarWidth / 4) / 2;
				y = playY + 128 - Sprites.avatarHeight - 15;
			} else if (pos == 0) {
				if (Sprites.mySeat == 1) {
					x = playX + 4;
					y = playY + (128 - Sprites.avatarHeight) / 2;
				} else if (Sprites.mySeat == 2) {
					x = playX + (128 - Sprites.avatarWidth / 4) / 2;
					y = playY + 3;
				} else if (Sprites.mySeat == 3) {
					x = playX + 128 - Sprites.avatarWidth / 4 - 4;
					y = playY + (128 - Sprites.avatarHeight) / 2;
				}
			} else if (pos == 1) {
				x = playX + 4;
				y = playY + (128 - Sprites.avatarHeight) / 2;
			} else if (pos == 2) {
				x = playX + (128 - Sprites.avatarWidth / 4) / 2;
				y = playY + 3;
			} else if (pos == 3) {
				x = playX + 128 - Sprites.avatarWidth / 4 - 4;
				y = playY + (128 - Sprites.avatarHeight) / 2;
			}
		}

		if (pos >= 0 && Sprites.playerIds[pos] >= 0
				&& Sprites.playerShown[pos]) {
			// 绘制角色头像
			Sprites.drawAvatar(g, pos, x, y, false);
			// 头像下方名字
			if (Sprites.playerNames[pos] == null)
				return;

			if (Config.playerCount == 2) {
				g.drawString(Sprites.playerNames[pos], x + Sprites.avatarWidth / 4
						/ 2, y + Sprites.avatarHeight + 2, Graphics.TOP
						| Graphics.HCENTER);

			} else if (Config.playerCount == 4) {
				if (pos == Sprites.mySeat || pos == 2
						|| (Sprites.mySeat == 2 && pos == 0)) {
					g.drawString(Sprites.playerNames[pos], x + Sprites.avatarWidth / 4
							/ 2, y + Sprites.avatarHeight + 2, Graphics.TOP
							| Graphics.HCENTER);
				} else {
					// 左右两侧的名字按宽度折行
					final Font font = g.getFont();
					String charStr = "";
					String str = "";
					// A side name is centred in a column w wide against the left or right edge of
					// the play area.
					int thisx = x > playX + 4 ? playX + 124 - w / 2 : playX + 4 + w / 2;
					int thisy = y + Sprites.avatarHeight + 2;
					final String name = Sprites.playerNames[pos];
					// Characters collect in charStr. Once it is wider than w, the last fitting
					// text str is drawn and a new line starts with the current character. Example:
					// a 5-character name with w fitting 3 draws lines of 3 and 2.
					for (int i = 0; i < name.length(); i++) {
						charStr += name.substring(i, 1 + i);
						if (i == name.length() - 1) {
							g.drawString(charStr, thisx, thisy, Graphics.TOP
									| Graphics.HCENTER);
						} else if (font.stringWidth(charStr) > w) {
							g.drawString(str, thisx, thisy, Graphics.TOP
									| Graphics.HCENTER);
							charStr = name.substring(i, 1 + i);
							thisy += font.getHeight() + 2;

						}
						str = charStr;
					}
				}
			}
		}
	}

	// --------------------------------------------------------------------------
	// 工具方法
	// --------------------------------------------------------------------------

	/**
	 * 在二维数组中查找第 colIndex 列等于 number 的行
	 * 
	 * @param number
	 *            需要查找的数值
	 * @param colIndex
	 *            查找列索引
	 * @return 找到则返回行索引, 否则返回 -1
	 */

	public final int findRow(final int[][] bc, final int number,
			final int colIndex) {
		if (bc == null)
			return -1;
		// Called with number -1 and column 0 to find a free animation slot.
		for (int row = 0; row < bc.length; row++) {
			if (bc[row][colIndex] == number) {
				return row;
			}
		}
		return -1;
	}

	// --------------------------------------------------------------------------
	// 消除
	// --------------------------------------------------------------------------

	private final void killMap(int bc, int pos, int lvl) {
		// Marks the group holding the new bubble. Three or more are removed with their items and
		// pops; smaller groups have their marks stripped and are redrawn. A removal then drops
		// floating bubbles, and every 15 removed bubbles put one new item on the board.
		int countKilled = countKilled(bc, pos, lvl, 0);
		for (int row = 0; row < 11; row++) {
			for (int subRow = 0; subRow < 8; subRow++) {
				if ((bd[row][subRow] & 0x10) == 0x10
						&& bd[row][subRow] >= 0) {
					if (countKilled > 2) {// 三个以上同色则消除
						moveToSpare(subRow, row);
						int row1 = findRow(popArr, -1, 0);

						if (row1 >= 0) {
							popArr[row1][0] = 0;
							popArr[row1][1] = subRow;
							popArr[row1][2] = row;
						}

						bd[row][subRow] = -1;

					} else {
						// 去掉标记并重绘
						bd[row][subRow] -= 0x10;
						drawCell(bd[row][subRow], bg.getGraphics(), subRow, row);
					}

				}

			}
		}

		// Every bubble beyond the third earns one small item, and seven small ones roll into a big
		// one. Example: 5 popped with smallItems at 6 gives 8, so bigItems gains 1 and
		// smallItems becomes 1.
		if (countKilled > 3) {
			smallItems += countKilled - 3;
			bigItems += smallItems / 7;
			smallItems %= 7;
		}
		if (countKilled > 2) {
			dropFallingBubbles();
			dropCounter += countKilled;
			redrawBoard();
		}
		for (int i = 0; i < dropCounter / 15; i++) {

			fillSpareRandom();
		}
		// The remainder carries progress toward the next item. Example: 17 removed adds one item
		// and leaves 2.
		dropCounter %= 15;

	}

	/**
	 * 标记与指定格子相连的同色泡泡，返回累计数量
	 */
	private final int countKilled(int bc, int subRow, int row, int killed) {
		// Depth-first flood fill over same-coloured hex neighbours. A marked cell holds its colour
		// plus 0x10, so it no longer equals bc and is never entered again, and the count rises
		// only on first marking. Marked colours stay non-negative, which killMap's test expects.
		if ((bd[row][subRow] & 0x10) != 0x10) {// 未标记

			bd[row][subRow] |= 0x10;
			killed++;
		}

		if (subRow > 0)
			if (bd[row][subRow - 1] == bc)
				killed = countKilled(bc, subRow - 1, row, killed);
		if (subRow < 7)
			if (bd[row][subRow + 1] == bc)
				killed = countKilled(bc, subRow + 1, row, killed);
		if (row > 0) {
			if (bd[row - 1][subRow] == bc)
				killed = countKilled(bc, subRow, row - 1, killed);
			// Hex neighbours: even rows sit half a cell left of odd rows. An even row reaches the
			// diagonal cells at subRow - 1 above and below; an odd row reaches those at subRow +
			// 1. markLinked uses the same rule.
			if (row > 0 && subRow > 0 && row % 2 == 0)
				if (bd[row - 1][subRow - 1] == bc)
					killed = countKilled(bc, subRow - 1, row - 1, killed);
			if (row > 0 && subRow < 7 && row % 2 == 1)
				if (bd[row - 1][subRow + 1] == bc)
					killed = countKilled(bc, subRow + 1, row - 1, killed);
		}
		if (row < 10) {
			if (bd[row + 1][subRow] == bc)
				killed = countKilled(bc, subRow, row + 1, killed);
			if (row < 10 && subRow > 0 && row % 2 == 0)
				if (bd[row + 1][subRow - 1] == bc)
					killed = countKilled(bc, subRow - 1, row + 1, killed);
			if (row < 10 && subRow < 7 && row % 2 == 1)
				if (bd[row + 1][subRow + 1] == bc)
					killed = countKilled(bc, subRow + 1, row + 1, killed);
		}
		return killed;
	}

	/**
	 * 移除未与顶行相连的悬空泡泡
	 */

	public final void dropFallingBubbles() {
		// 标记未与顶行相连的格子（true 表示悬空）
		boolean[][] isWallRow = new boolean[11][8];
		// true means not reached from the top. Occupied top cells start false and empty ones true,
		// and markLinked spreads false from each occupied top cell. Occupied cells below row 0
		// that remain true fall.
		for (int subRow = 0; subRow < 8; subRow++) {
			if (bd[0][subRow] < 0)
				isWallRow[0][subRow] = true;

		}
		for (int row = 1; row < 11; row++) {
			for (int subRow = 0; subRow < 8; subRow++) {
				isWallRow[row][subRow] = true;

			}
		}
		for (int subRow = 0; subRow < 8; subRow++) {
			if (bd[0][subRow] >= 0)
				isWallRow = markLinked(subRow, 0, isWallRow);

		}
		for (int row = 1; row < 11; row++) {
			for (int subRow = 0; subRow < 8; subRow++) {
				if (bd[row][subRow] >= 0 && isWallRow[row][subRow]) {
					dropCounter++;

					// Each fallen bubble releases its item, adds one small item with the 7-to-1
					// roll-over, and counts toward the 15 for new board items.
					moveToSpare(subRow, row);
					smallItems++;
					bigItems += smallItems / 7;
					smallItems %= 7;
					int row1 = findRow(dropArr, -1, 0);

					if (row1 >= 0) {
						dropArr[row1][0] = 0;
						// The fall animation starts at the cell's screen position, with the
						// odd-row shift.
						if (row % 2 == 0) {
							dropArr[row1][1] = gameX + 9 * subRow;
						} else {
							dropArr[row1][1] = gameX + 9 * subRow + 4;
						}
						dropArr[row1][2] = gameY + 9 * row;// y

						dropArr[row1][3] = bd[row][subRow];
					}
					bd[row][subRow] = -1;
				}
			}
		}

	}

	/**
	 * 从指定格子出发，把与之相连的泡泡标记为已连接（false）
	 */
	private final boolean[][] markLinked(int subRow, int row,
			boolean[][] isWallRow) {

		// Recursive flood through the same six hex neighbours as countKilled. A cell is set false
		// before it is entered, so each one is entered at most once, and the depth stays within
		// the 88 cells.
		if (subRow > 0) { // 左
			if (isWallRow[row][subRow - 1]
					&& bd[row][subRow - 1] >= 0) {
				isWallRow[row][subRow - 1] = false;
				isWallRow = markLinked(subRow - 1, row, isWallRow);
			}
		}
		if (subRow < 7) { // 右
			if (isWallRow[row][subRow + 1]
					&& bd[row][subRow + 1] >= 0) {
				isWallRow[row][subRow + 1] = false;
				isWallRow = markLinked(subRow + 1, row, isWallRow);
			}
		}
		if (row > 0) {
			if (isWallRow[row - 1][subRow]
					&& bd[row - 1][subRow] >= 0) {
				isWallRow[row - 1][subRow] = false;
				isWallRow = markLinked(subRow, row - 1, isWallRow);
			}
			if (row > 0 && subRow > 0 && row % 2 == 0) {
				if (isWallRow[row - 1][subRow - 1]
						&& bd[row - 1][subRow - 1] >= 0) {
					isWallRow[row - 1][subRow - 1] = false;
					isWallRow = markLinked(subRow - 1, row - 1, isWallRow);
				}
			}
			if (row > 0 && subRow < 7 && row % 2 == 1) {
				if (isWallRow[row - 1][subRow + 1]
						&& bd[row - 1][subRow + 1] >= 0) {
					isWallRow[row - 1][subRow + 1] = false;
					isWallRow = markLinked(subRow + 1, row - 1, isWallRow);
				}
			}
		}
		if (row < 10) {
			if (isWallRow[row + 1][subRow]
					&& bd[row + 1][subRow] >= 0) {
				isWallRow[row + 1][subRow] = false;
				isWallRow = markLinked(subRow, row + 1, isWallRow);
			}
			if (row < 10 && subRow > 0 && row % 2 == 0) {
				if (isWallRow[row + 1][subRow - 1]
						&& bd[row + 1][subRow - 1] >= 0) {
					isWallRow[row + 1][subRow - 1] = false;
					isWallRow = markLinked(subRow - 1, row + 1, isWallRow);
				}
			}
			if (row < 10 && subRow < 7 && row % 2 == 1) {
				if (isWallRow[row + 1][subRow + 1]
						&& bd[row + 1][subRow + 1] >= 0) {
					isWallRow[row + 1][subRow + 1] = false;
					isWallRow = markLinked(subRow + 1, row + 1, isWallRow);
				}
			}
		}
		return isWallRow;
	}

	/**
	 * 移动飞行中的泡泡并处理碰撞
	 */
	private final void moveFlyingBubbles() {
		// Each tick a shot takes three unit steps along its angle in 1000-scaled coordinates. It
		// then bounces off the sides, joins row 0 at the top, may end the round against the bottom
		// row, or is tested against neighbours in the row it is crossing.
		for (int i = 0; i < flyingArr.length; i++) {
			if (flyingArr[i][0] == -1) {
				continue;

			}
			// 每次前进三步
			flyingArr[i][5] += PuzzleScreen.sinDeg[flyingArr[i][3]];
			flyingArr[i][6] += PuzzleScreen.cosDeg[flyingArr[i][3]];
			flyingArr[i][5] += PuzzleScreen.sinDeg[flyingArr[i][3]];
			flyingArr[i][6] += PuzzleScreen.cosDeg[flyingArr[i][3]];
			flyingArr[i][5] += PuzzleScreen.sinDeg[flyingArr[i][3]];
			flyingArr[i][6] += PuzzleScreen.cosDeg[flyingArr[i][3]];

			// Example at degree 21: cosDeg is -1000, so y drops 3000, exactly 3 pixels per tick;
			// at index 0, x moves about 2.98 pixels and y about 0.31.
			final int x = flyingArr[i][5] / 1000;
			final int y = flyingArr[i][6] / 1000;
			flyingArr[i][1] = x;
			flyingArr[i][2] = y;

			// 碰到左右两边
			int xl = gameX + playWidth - 4;
			// xl is the right limit and xr the left, each 4 pixels inside the board. A shot past
			// either is pinned to it, and its index becomes 42 - index, which flips the sideways
			// part and keeps the upward part.
			int xr = gameX + 4;

			if (x > xl || x < xr) {
				if (x > xl) {// 撞到右侧
					flyingArr[i][1] = xl;
					flyingArr[i][5] = flyingArr[i][1] * 1000;
				}
				if (x < xr) {// 撞到左侧
					flyingArr[i][1] = xr;
					flyingArr[i][5] = flyingArr[i][1] * 1000;
				}
				flyingArr[i][3] = 42 - flyingArr[i][3];// 反向
			}

			// The column is the x offset over 9. If that cell is taken, an index below 21 tries
			// the next cell to the right, and any other index tries the one to the left.
			if (y - 1 < gameY + 4) {// 到达顶行则加入
				int layer = (x - gameX) / 9;
				if (bd[0][layer] >= 0) {// 已被占用时挪到旁边的空位
					if (flyingArr[i][3] < 21
							&& layer < 7 && bd[0][layer + 1] < 0) {
						layer++;
					} else if (flyingArr[i][3] >= 21 && layer > 0
							&& bd[0][layer - 1] < 0) {
						layer--;
					}
				}
				bd[0][layer] = (byte) flyingArr[i][4];
				killMap(flyingArr[i][4], layer, 0);
				flyingArr[i][0] = -1;
				redrawBoard();
			} else {
				int layer = (flyingArr[i][2] - gameY) / 9;
				boolean yes = false;
				// Below the board (layer 11 or more), touching row 10 at pos or pos + 1 means
				// there is no room. The grey bubble marks the spot, and falling starts the end
				// countdown.
				if (layer >= 11) {// 落到底部
					int pos = (x - gameX - 4) / 9;
					if (pos > 6)
						pos = 6;
					if (isTouch(flyingArr[i][1], flyingArr[i][2],
							pos, 10)
							|| isTouch(flyingArr[i][1], flyingArr[i][2],
									pos + 1, 10)) {
						dropX = flyingArr[i][1] - 4;
						dropY = flyingArr[i][2] - 4;

						falling = true;
						flyingArr[i][0] = -1;
					}
				} else {
					int pos;
					// The column uses the odd-row 4-pixel shift and is capped at 6 in odd rows and
					// 7 in even rows. A touch is tested against side neighbours in this row and
					// the two cells above, using the flood fills' offset rule.
					if (layer % 2 == 1) {// 奇数行
						pos = (flyingArr[i][1] - gameX - 4) / 9;
						if (pos > 6) {
							pos = 6;
						}
						if (pos > 0
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos - 1, layer)) {
							yes = true;
						} else if (pos < 6
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos + 1, layer)) {
							yes = true;
						} else if (layer > 0
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos, layer - 1)) {
							yes = true;
						} else if (layer > 0
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos + 1, layer - 1)) {
							yes = true;
						}
					} else { // 偶数行
						pos = (flyingArr[i][1] - gameX) / 9;
						if (pos > 7) {
							pos = 7;
						}
						if (pos > 0
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos - 1, layer)) {
							yes = true;
						} else if (pos < 7
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos + 1, layer)) {
							yes = true;
						} else if (layer > 0
								&& pos > 0
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos - 1, layer - 1)) {
							yes = true;
						} else if (layer > 0
								&& pos < 7
								&& isTouch(flyingArr[i][1], flyingArr[i][2],
										pos, layer - 1)) {
							yes = true;
						}
					}
					// While free, the last empty cell passed is kept in slots 7 and 8. On a touch
					// the shot lands in its current cell if empty, otherwise in that remembered
					// cell, and killMap resolves the group.
					if (!yes) {
						// 记下经过的空位
						if (bd[layer][pos] == -1) {
							flyingArr[i][7] = pos;
							flyingArr[i][8] = layer;
						}
					} else {
						// 碰到泡泡，停在当前或上一个空位
						if (bd[layer][pos] == -1) {
							bd[layer][pos] = (byte) flyingArr[i][4];
							killMap(flyingArr[i][4], pos, layer);
						} else {
							bd[flyingArr[i][8]][flyingArr[i][7]] = (byte) flyingArr[i][4];
							killMap(flyingArr[i][4], flyingArr[i][7], flyingArr[i][8]);
						}
						flyingArr[i][0] = -1;
					}

				}

			}
		}
	}

	// 检测泡泡是否碰到其他球体
	private final boolean isTouch(int x, int y, int xPos, int yPos) {
		// A touch means the shot centre is within 9 pixels (squared distance at most 81) of the
		// cell point: x offset 9 in odd rows, 4 in even, y offset 4. Example: even cell 2 of row 3
		// uses gameX + 22, gameY + 31; a shot 5 right and 6 down gives 61, a touch.
		if (bd[yPos][xPos] < 0)
			return false;
		int dx = 0;
		int dy = 0;
		if (yPos % 2 == 1) {
			dx = Math.abs(x
					- (gameX + xPos * 9 + 9));
			dy = Math.abs(y - (gameY + yPos * 9 + 4));

		} else {
			dx = Math.abs(x
					- (gameX + xPos * 9 + 4));
			dy = Math.abs(y - (gameY + yPos * 9 + 4));

		}
		return dx * dx + dy * dy <= 81;
	}

	private final void moveToSpare(final int subRow, final int row) {
		// Moves a removed bubble's item into the first free spare slot, or loses it when all 20
		// are full; the cell's item is cleared either way.
		if (cellItems[row][subRow] >= 0) {
			for (int i = 0; i < spare.length; i++) {
				if (spare[i] < 0) {
					spare[i] = cellItems[row][subRow];
					break;
				}
			}
			cellItems[row][subRow] = -1;
		}
	}

	private final void fillSpareRandom() {

		// 候选列表：有泡泡但还没有道具的位置
		int[][] indexs = new int[88][2];
		int len = 0;
		for (int row = 0; row < 11; row++) {
			for (int subRow = 0; subRow < 8; subRow++) {
				if (bd[row][subRow] >= 0 && cellItems[row][subRow] < 0) {
					indexs[len][0] = subRow;
					indexs[len][1] = row;
					len++;
				} else {
					// A non-candidate marks its own index, which is never below the count so far,
					// so the entries picked from 0 to len - 1 always hold candidates.
					indexs[row * 8 + subRow][0] = -1;
					indexs[row * 8 + subRow][1] = -1;
				}
			}
		}
		if (len <= 0)
			return;
		int bc = (Math.abs(PuzzleScreen.random.nextInt()) % 5);
		int pos = (Math.abs(PuzzleScreen.random.nextInt()) % len);
		int subRow = indexs[pos][0];
		int row = indexs[pos][1];
		if (subRow >= 0 && row >= 0) {
			cellItems[row][subRow] = (byte) bc;
		}
	}

	private final void triggerBonus() {
		// Runs only in states 0 to 2.
		if (PuzzleScreen.gs > 2)
			return;
		for (int i = 0; i < effects.size(); i++) {
			final MagicEffect p = (MagicEffect) effects
					.elementAt(i);
			if (p.armed && p.kind == 6) {
				return;
			}
		}
		for (int i = 0; i < effects.size(); i++) {
			final MagicEffect p = (MagicEffect) effects
					.elementAt(i);
			if (!p.armed && p.kind == 6 && !p.intro) {
				hintTimer = 70;
				p.armed = true;
				return;
			}
		}
	}

	/**
	 * 应用服务器返回的完整游戏状态
	 */
	private final void applyState(final Message m) {

		// loadMap resets state and restarts the timer first. The board is then overwritten from
		// mapArr and redrawn, and the seat is set.
		loadMap(m);
		Sprites.clientState = m.getInt("CurClientState");
		m.getInt("CurwhosTurn");

		// mapArr uses the same digit encoding and replaces the board loadMap built; the minimap
		// keeps what loadMap drew from the map field.
		final String mapArr = m.getString("mapArr");
		if (mapArr != null) {
			for (int i = 0; i < mapArr.length(); i++) {
				final String s = mapArr.substring(i, 1 + i);
				final int subRow = i % 8;
				final int row = i / 8;
				bd[row][subRow] = (byte) (Integer.parseInt(s) - 2);
			}
			redrawBoard();
		}
		Sprites.mySeat = m.getInt("myTurn");

		Sprites.requestRepaint();

	}

}
