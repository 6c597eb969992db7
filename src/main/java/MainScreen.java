/*
 * Runs the game's screen state machine on a MIDP canvas. Each update() turns touch gestures and
 * soft-button taps into key actions for handleKey, applies any nextState after leaveState has torn
 * the old state down, and spreads that state's loading over one step per frame until enterState
 * builds its View tree under root. render() draws either the loading arc, the pause overlay or
 * root plus the score bar, and in the last two cases ends with the soft buttons. Menu buttons call
 * back into onMenuAction. Level progress lives in levelStars/levelFlags, which are loaded from and
 * saved to a record, and UI text comes from a per-language binary file read by readString.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor registers the single live instance that getInstance returns, and dispose clears
 * it. The screen is the MenuListener for every menu it builds, so presses come back through
 * onMenuAction. init must run before update or render, because both use the arrays that init
 * allocates.
 */
public final class MainScreen implements MenuListener, TrackPlayer {

	// soft button label ids per state, two entries (left, right) for each state
	private int[] stateLabels = { -1, -1, -1, -1, 1, -1, 7, 8, -1, -1, 1, 6, 1, 11, -1, 11, -1, 11, 7, 8, 7, 8, -1, -1, -2, -2, 1, 11, 23, 20, 23, 6, 20, 11, 20, 11, 20, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Resource suffixes for the three BitmapFont slots, used in order when a slot is still empty
	 * at loading frame 3 of state 1.
	 */
	private static String[] sizeSuffixes = { "/small", "/big", "/medium" };

	/**
	 * One file per track index, 0 to 5; trackLoops at the same index is passed with it to
	 * Device.loadSounds.
	 */
	private static String[] trackPaths = { "/theme.mid", "/ingame.mid", "/win_fx.mid", "/lose_fx.mid", "/menu_sfx.mid", "/place_item_sfx.mid" };
	private static boolean[] trackLoops = { false, false, false, false, true, true };
	/**
	 * Maps a track index to the sound slot that is actually played. On single-track devices,
	 * indexes 1 to 3 are pointed at slot 0 while loading, and their own files are left unloaded.
	 */
	private static int[] trackSounds = new int[6];

	// soft button slots
	static final int MENU_O = 0;
	static final int MENU_X = 1;

	/**
	 * Shared font slots: slot 0 draws the soft-button labels, and slot 1 draws the score-bar
	 * number and sets text heights in buildPanel.
	 */
	public static final BitmapFont fonts[] = new BitmapFont[3];

	private GameCanvas host;

	/**
	 * Current state id. A nextState other than -1 replaces it at the start of the next update,
	 * after leaveState has cleaned up the old state.
	 */
	private int state = 0;
	private int nextState = -1;
	/**
	 * The state before the last switch. handleKey falls back to it for keys that break out of its
	 * state switch, and buildPanel uses it to pick the side the panel slides in from.
	 */
	private int prevState = -1;
	private int requestedState = -1;
	/**
	 * Copied into requestedState once per update, then reset to -1.
	 */
	private int pendingRequest = -1;
	/**
	 * Key action for the current frame: 1 to 4 come from gestures, 5 is the left soft button and 6
	 * the right one. update hands any nonzero value to handleKey every frame, and resetMenu and
	 * enterState clear it.
	 */
	int clickAction;
	int menuAction;
	/**
	 * root holds the current state's views and is replaced by leaveState. overlay is non-null only
	 * while the pause menu is open, and update derives overlayActive from it alone.
	 */
	private View root;
	private View overlay;
	/**
	 * Soft-button background images. State 19 sets this to null, after which paintOverlay draws
	 * the labels as text only.
	 */
	private Image[] images;
	private boolean buttonVisible[];
	private String[] buttonLabels;
	/**
	 * Copies of the soft-button visibility and labels, taken by openOverlay and put back by
	 * closeOverlay.
	 */
	private boolean savedButtonVisible[];
	private String[] savedButtonLabels;
	/**
	 * Created on loading frame 0 of state 12 and filled in by the later load steps; leaveState
	 * drops it.
	 */
	private GameScreen stageView;
	private static MainScreen instance;

	/**
	 * True from a state switch until that state's loading finishes and enterState runs. While it
	 * is set, handleKey ignores keys and render shows only the loading arc.
	 */
	private boolean entering;
	private boolean overlayActive;
	private int overlayKind;
	/**
	 * Overlay page requested by a menu callback or by key 6. update applies it through
	 * switchOverlay at the start of the next overlay frame, not inside the callback.
	 */
	private int pendingOverlayAction = -1;
	private static final int OVERLAY_START = 0;
	private static final int OVERLAY_OPTIONS = 6;
	private static final int OVERLAY_QUIT = 9;
	/**
	 * frame counts loading steps while entering. Once it reaches frameLimit, the state is entered
	 * even if its loading has not reported done.
	 */
	private int frame;
	private int frameLimit;
	/**
	 * When bit FLAG_FLASH is set, render first fills the screen with flashColorValue. Entering
	 * state 12 clears it so the game views paint straight over the last frame.
	 */
	private int flashFlags;
	private long enterTime;
	private long lastFrameTime;
	/**
	 * Milliseconds since enterState for the current state. Splash timing, the exit delay and other
	 * timed steps read it.
	 */
	private long stateElapsed;
	/**
	 * Milliseconds since the previous update, or 0 when the frame was judged a spike. Game timers
	 * subtract it.
	 */
	public long frameDelta;
	private int flashColorValue;
	/**
	 * Set by the sound question in state 3 and flipped by toggleSound. It gates both music and
	 * effects.
	 */
	private boolean soundOn = false;
	/**
	 * Track queued by queueTrack and started by update once no overlay is open. A looping track
	 * stays queued, so it is started again whenever it is found not playing.
	 */
	private int pendingTrack = -1;
	private boolean pendingLoop = false;
	/**
	 * debugMode makes isLevelOpen report every level open. cheatFlag makes loading unlock the
	 * fixed set of tools. Both are toggled by codes entered in state 8.
	 */
	private boolean debugMode = false;
	public boolean cheatFlag = false;
	/**
	 * Move the matching soft-button image down one pixel for a single paint; paintOverlay clears
	 * both flags afterwards.
	 */
	public boolean leftPressed;
	public boolean rightPressed;
	/**
	 * Worked out by hasLink on entering state 4. They add the extra main-menu entry and allow the
	 * link action in states 19 to 21.
	 */
	private boolean hasMenuLink = false;
	private boolean hasExitLink = false;
	private boolean fullGame = false;
	/**
	 * labelText is cut to at most 16 characters. urlText is handed to the midlet before quitting
	 * when a link is followed.
	 */
	private String labelText;
	private String urlText;
	private String versionText;
	/**
	 * Star count and score that render draws in states 14 and 15. barTicks is multiplied by 10 for
	 * display.
	 */
	public byte barValue;
	public short barTicks;
	/**
	 * trialMode turns on touch polling, gestures and soft-button hit boxes. It is set in init only
	 * when the device has neither joystick nor numeric keys and is not keysOnly.
	 */
	public boolean trialMode = false;
	private boolean licensed = true;

	/**
	 * The language list in state 2, or the main-menu container in state 5. leaveState nulls it for
	 * both states.
	 */
	private View languageMenu;
	/**
	 * Level tables with one row per stage group, sized from stages.bin. selectedLevel packs the
	 * row into the upper 16 bits and the column into the low 8 bits, so row 1, column 3 is 65539.
	 */
	private String[][] levelNames = null;
	short[][] levelStars = null;
	byte[][] levelFlags = null;
	int selectedLevel;

	/**
	 * Indexes into langCodes of the languages offered, from readLanguages. The language menu's
	 * action bytes reuse these values.
	 */
	private int[] languageIndexes;

	/**
	 * Whole language file. langStream wraps it so readString can seek inside it; when strings are
	 * cached, the stream is closed and nulled.
	 */
	private static byte[] langData;

	private static byte langIndex = 0;
	private static DataInputStream langStream;

	private static String[] langCodes = { "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" };
	/**
	 * Row 0 holds each language's own name and row 1 the label for selecting it, both indexed like
	 * langCodes. readString serves ids 0 and 1 from here.
	 */
	private static String[][] langStrings = { { "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL" }, { "Select", "Sélectionner", "Auswählen", "Seleziona", "Seleccionar" } };

	private static final int FLAG_FLASH = 1;

	MainScreen(GameCanvas host) {
		this.host = host;
		instance = this;
	}

	/**
	 * closeOverlay runs first so the soft buttons are restored, then leaveState frees the current
	 * state's resources before root is released.
	 */
	final void dispose() {

		closeOverlay();
		leaveState();

		root.release();

		instance = null;
	}

	final void init() {

		root = new View();
		root.setActive(true);

		images = new Image[2];
		buttonVisible = new boolean[2];
		buttonLabels = new String[2];
		savedButtonVisible = new boolean[2];
		savedButtonLabels = new String[2];

		images[MENU_O] = Resources.getImage((short) 219);
		images[MENU_X] = Resources.getImage((short) 219);

		// fullGame is true when the property is missing or empty; otherwise the trimmed value's
		// hash is compared with a fixed constant.
		String prop = getAppProperty("C2M-Demo");
		fullGame = (prop == null || prop.length() == 0) ? true : (prop.trim().hashCode() != -1657742682);
		versionText = getAppProperty("MIDlet-Version");

		lastFrameTime = System.currentTimeMillis();

		// A device without joystick and numeric keys is treated as touch-driven unless it reports
		// keysOnly.
		licensed = (Device.hasJoystick || Device.hasNumericKeys);

		if (!licensed && !Device.keysOnly) {
			trialMode = true;
		}
	}

	final View getRoot() {
		return root;
	}

	/**
	 * The order inside each frame matters: touch input, frame timing, soft-button and gesture
	 * mapping, handleKey, the state switch, loading steps, and finally either the overlay or the
	 * state's per-frame logic followed by root.update.
	 */
	final void update() {

		if (trialMode) {

			TouchInput.getInstance().poll();

			// A touch release in trial mode skips forward: on the title screen it jumps straight
			// to the main menu, and on the splash it acts like key 5, which handleKey turns into
			// state 2.
			if (TouchInput.touchState == 2 && trialMode && !entering) {
				if (state == 4) {
					nextState = 5;
				} else if (state == 1) {
					handleKey(5);
				}
			}
		}

		// The previous delta is kept to spot spikes. With 30 ms before, a 400 ms frame exceeds 300
		// and becomes 0, so game timers skip that frame instead of jumping.
		long lastFrame = frameDelta;

		frameDelta = System.currentTimeMillis() - lastFrameTime;

		// drop a frame that took more than ten times as long as the previous one
		if (lastFrame > 0 && (lastFrame * 10) < frameDelta) {
			frameDelta = 0;
		}

		// A device-specific cap: any frame longer than Device.maxFrameTime is also counted as 0.
		if (Device.limitFrameTime && frameDelta > Device.maxFrameTime) {
			frameDelta = 0;
		}
		lastFrameTime = System.currentTimeMillis();

		overlayActive = false;
		if (overlay != null) {
			overlayActive = true;
		}

		// During play with no overlay, any action other than the soft buttons is cleared, so a
		// gesture action lasts only for the frame in which it was recognised.
		if (trialMode) {
			if (state == 12) {
				if (overlayActive == false && clickAction != 5 && clickAction != 6) {
					clickAction = 0;
				}
			}

			// The soft buttons are 150 by 76 hit boxes in the bottom corners. Touch is reset after
			// a hit so the tap does not also reach the views below.
			if (buttonVisible[0] && TouchInput.isTouchedIn(0, GameCanvas.height - 76, 150, 76)) {
				clickAction = 5;
				TouchInput.getInstance().reset();
			} else if (buttonVisible[1] && TouchInput.isTouchedIn(GameCanvas.width - 150, GameCanvas.height - 76, 150, 76)) {
				clickAction = 6;
				TouchInput.getInstance().reset();
			}
		}

		// Gesture codes 3, 4, 1 and 2 become key actions 1 to 4. handleKey uses 1 and 2 to rotate
		// a piece or cycle items and 3 and 4 to move focus.
		if (trialMode && TouchInput.isGesture(3)) {
			clickAction = 1;
		} else if (trialMode && TouchInput.isGesture(4)) {
			clickAction = 2;
		} else if (trialMode && TouchInput.isGesture(1)) {
			clickAction = 3;
		} else if (trialMode && TouchInput.isGesture(2)) {
			clickAction = 4;
		}

		if (clickAction != 0) {
			handleKey(clickAction);
		}

		// leaveState runs while state still holds the old id, because its cleanup switches on it.
		// frame, flash colour and entering are then reset for the new state's loading.
		if (nextState != -1) {
			leaveState();

			prevState = state;
			state = nextState;
			nextState = -1;
			frame = 0;
			flashColorValue = 0;
			entering = true;
			flashFlags = FLAG_FLASH;
		}

		if (pendingRequest != -1) {
			requestedState = pendingRequest;

			pendingRequest = -1;
		}

		// Each update runs one loading step chosen by state and frame. When a state sets loaded,
		// or frame reaches frameLimit, enterState runs on that same update and entering ends.
		if (entering) {
			frameLimit = 10;

			// set when the state has nothing left to load
			boolean loaded = false;
			switch (state) {
				case 1:

					// Startup loading, one resource group per frame: boxes, splash images, fonts,
					// levels, saved progress, then sounds. loadProgress must follow loadLevels
					// because it checks the saved row and column counts against levelStars.
					switch (frame) {
						case 1:

							Resources.loadBoxes("bbox.bin");
							break;

						case 2:

							Resources.preloadImages(new short[] { 247, 265 });
							break;

						case 3: {
							byte indexes[] = { 0, 1, 2 };
							for (int i = 0; i < indexes.length; i++) {
								if (fonts[indexes[i]] != null) {
									fonts[i] = fonts[indexes[i]]; // underlying font reused
								} else {
									fonts[i] = new BitmapFont(sizeSuffixes[i]);
									fonts[i].setColor(-1);
								}
							}
							break;
						}

						case 4:

							loadLevels("stages.bin");
							break;

						case 5:

							loadProgress();
							break;

						case 6: {
							// With a single track, slots 1 to 3 point at slot 0 and their path
							// entries stay null, so only tracks 0, 4 and 5 are handed to
							// loadSounds.
							byte indexes[] = { 0, 1, 2, 3, 4, 5 };
							if (Device.singleTrack) {
								indexes[1] = indexes[2] = indexes[3] = 0;
							}

							String tracks[] = new String[indexes.length];
							boolean loops[] = new boolean[indexes.length];
							for (int i = 0; i < indexes.length; i++) {
								trackSounds[i] = indexes[i];
								if (indexes[i] == i) {
									tracks[i] = trackPaths[i];
									loops[i] = trackLoops[i];
								}
							}
							Device.loadSounds(tracks, loops);

							break;
						}

						case 7:

							loaded = true;
							break;

						default:
							break;
					}
					break;

				case 5:
				case 13:

					// The background images load one per frame, 279 then 277 then 278. Once 278 is
					// already loaded, the state is entered at once, so coming back to the menu or
					// level select skips these frames.
					if (Resources.isLoaded((short) 278)) {
						loaded = true;
						break;
					}

					switch (frame) {
						case 0:

							Resources.getImage((short) 279);
							break;

						case 1:

							Resources.getImage((short) 277);
							break;

						case 2:

							Resources.getImage((short) 278);
							break;

						default:
							break;
					}
					break;

				case 12:

					switch (frame) {
						case 0:

							// Images from the menus are freed before play. The level name is
							// looked up from the row and column packed in selectedLevel.
							Resources.freeImages();
							stageView = new GameScreen(this, levelNames[selectedLevel >> 16][selectedLevel & 0xff]);
							break;

						default: {

							GameScreen gameScreen = stageView;
							boolean stepped = true;
							// After frame 0, each frame runs the next load step of the GameScreen,
							// with a garbage collection after each. Steps past 7 do nothing, so
							// the state is entered when frame reaches frameLimit.
							switch (gameScreen.loadStep) {

								case 0:

									gameScreen.loadStyles("styles.bin");
									break;

								case 1:

									gameScreen.loadCombos("combo.bin");
									break;

								case 2:

									// Board offset by screen size: 4 on screens under 800 high,
									// half the height of image 250 on narrow tall screens, and
									// otherwise half the space below the board. For example,
									// height 1024 with the board at 600 gives 212.
									if (GameCanvas.height < 800) {

										GameScreen.boardOffset = 4;
									} else if (GameCanvas.width <= 480) {

										GameScreen.boardOffset = (Resources.getHeight((short) 250) >> 1);
									} else {
										GameScreen.boardOffset = (GameCanvas.height - gameScreen.getBoardY()) >> 1;
									}

									break;

								case 3:

									// One sequence table with four slots; slot 0 stays null and
									// slots 1 to 3 hold the clothing sequences.
									Sequence.sequences = new Sequence[1][4][];
									Sequence.sequences[0][1] = GameScreen.loadSequences("ClothingItems_Female_Shirts");
									Sequence.sequences[0][2] = GameScreen.loadSequences("ClothingItems_Female_Pants");
									Sequence.sequences[0][3] = GameScreen.loadSequences("ClothingItems_Female_Shoes");

									break;

								case 4:

									gameScreen.showStep(gameScreen.firstStep);

									break;

								case 5: {

									// The layer tree is rootLayer, then gameLayer, then
									// boardLayer. rootLayer also receives the popup at the end of
									// this step and is attached under root.
									gameScreen.rootLayer = new View();
									gameScreen.rootLayer.setActive(true);
									gameScreen.gameLayer = new View();
									gameScreen.gameLayer.setActive(true);
									gameScreen.boardLayer = new View();
									gameScreen.boardLayer.setActive(true);
									gameScreen.boardLayer.setPosition(0, 0);

									gameScreen.gameLayer.insertChild(gameScreen.boardLayer, false, null);

									// On narrow screens image 240 tops the board. Filler
									// rectangles cover any gap between its bottom and the board's
									// Y position, and any space left below the board image 250.
									if (GameCanvas.width <= 480) {
										gameScreen.boardLayer.addComponent(new ImageComponent((short) 240, 0, 20));
										if (gameScreen.getBoardY() > Resources.getHeight((short) 240)) {
											int marginTop = Resources.getHeight((short) 240);

											gameScreen.boardLayer.insertChild((new View()).setPosition(0, marginTop).addComponent(new RectComponent(0, 20).setSize(GameCanvas.width, gameScreen.getBoardY() - marginTop, 8217955, true)), false, null);
										}

										int marginEnd;

										if ((marginEnd = gameScreen.getBoardY() + Resources.getHeight((short) 250)) < GameCanvas.height) {
											gameScreen.boardLayer.insertChild((new View()).setPosition(0, marginEnd).addComponent(new RectComponent(0, 20).setSize(GameCanvas.width, GameCanvas.height - marginEnd, 5916998, true)), false, null);
										}
									} else {
										// On wider screens, three solid rectangles fill the areas
										// above boardTop, from boardTop down, and below the board.
										View layer = gameScreen.boardLayer;
										layer.insertChild((new View()).addComponent(new RectComponent(0, 20).setSize(GameCanvas.width, gameScreen.boardTop, 0, true)), false, null);
										layer.insertChild((new View()).setPosition(0, gameScreen.boardTop).addComponent(new RectComponent(0, 20).setSize(GameCanvas.width, gameScreen.getBoardY(), 9722733, true)), false, null);
										layer.insertChild((new View()).setPosition(0, gameScreen.getBoardY()).addComponent(new RectComponent(0, 20).setSize(GameCanvas.width, GameCanvas.height - gameScreen.getBoardY(), 9722733, true)), false, null);
									}

									gameScreen.pieceList = new View((byte) 22);
									gameScreen.pieceButtons = new View();
									gameScreen.pieceButtons.addComponent(new Layout((byte) 0));
									gameScreen.pieceButtons.setEnabled(false);
									gameScreen.boardLayer.insertChild(gameScreen.pieceButtons, false, null);
									gameScreen.boardLayer.insertChild(gameScreen.pieceList, false, gameScreen.pieceButtons);

									// Three piece slots are spread across the width. With width
									// 480 and slots 140 wide, gap is 20 and offset is 160 times j,
									// so left is 10, 170 and 330.
									for (int j = 0; j < 3; j++) {
										int slotWidth = Resources.getImage((short) 231).getWidth();

										int gap = (GameCanvas.width - slotWidth * 3) / 3;
										int offset = (GameCanvas.width - (slotWidth + gap)) / 2 * j;

										int top = gameScreen.boardTop;
										int left = offset + (gap >> 1);

										View slot;
										(slot = new View((byte) 23)).setPosition(left, top);
										View padding;
										(padding = new View((byte) 24)).addComponent(new ImageComponent((short) 231, 0, 20));

										slot.insertChild(padding, false, null);
										padding.insertChild(ViewFactory.createText("lala", (byte) 5, 79, 23, 3, (byte) 0, -1, -1, false), false, null);

										slot.addComponent(new StageHandler(gameScreen));

										// The "stage" property ties each slot and its button to
										// index j. update reads it from a clicked view to find the
										// matching slot in pieceList.
										Props.put(slot, "stage", j);

										View button;
										(button = ViewFactory.createButton(null, (byte) 26, left + 152, top + 30, new short[] { 222, 222, 222 }, gameScreen, 24, (byte) 1))
												.addComponent(new Blinker(false));

										Props.put(button, "stage", j);

										button.setEnabled(false);

										gameScreen.pieceButtons.insertChild(button, false, null);

										slot.insertChild(new View((byte) 30).setPosition(5, 30), false, null);
										gameScreen.fillSlot(slot, false);
										gameScreen.pieceList.insertChild(slot, false, null);
									}

									gameScreen.board = new View((byte) 21);
									gameScreen.board.setPosition(GameCanvas.centerX, gameScreen.getBoardY());
									gameScreen.boardLayer.insertChild(gameScreen.board, false, null);

									gameScreen.board.addComponent(new Layout((byte) 1, GameCanvas.width - GameCanvas.width / 10, GameCanvas.height, GameCanvas.width / 5));

									if (GameCanvas.width <= 480) {
										gameScreen.board.addComponent(new ImageComponent((short) 250, 0, 17));
									} else {
										gameScreen.board.addComponent(new RectComponent().setSize(GameCanvas.width, 2, 8670045, true));
									}

									// fill the board, always with the piece type that is rarest on it
									while (GameScreen.countPieces(gameScreen.board, 1, -1) < gameScreen.minPieces) {

										View board = gameScreen.board;

										// The search starts from a random type and only replaces
										// it with a strictly rarer one, so ties keep the random
										// pick. With counts {2, 1, 1} and index 2 picked, index 2
										// stays.
										int pick = RandomUtil.nextInt(0, gameScreen.pieceTypes.length);
										byte best = gameScreen.pieceTypes[pick];
										int bestCount = GameScreen.countPieces(gameScreen.board, 1, best);

										for (int i = 0; i < gameScreen.pieceTypes.length; i++) {
											byte type = gameScreen.pieceTypes[i];
											int count;
											if ((count = GameScreen.countPieces(gameScreen.board, 1, type)) < bestCount) {
												bestCount = count;
												best = type;
											}
										}

										gameScreen.placePiece(board, best, null);
									}

									// The hint button sits in the top-right corner, shifted left
									// by its image width. It carries an icon and a text label, and
									// stays disabled until the game enables it.
									gameScreen.hintButton = ViewFactory.createButton(null, (byte) 31, GameCanvas.width - Resources.getWidth((short) 253), 0, new short[] { 253, 253, 253 }, gameScreen, 20, (byte) 1);
									View icon;
									(icon = new View()).addComponent(new ImageComponent((short) 259));
									icon.setPosition(30, 35);

									gameScreen.hintLabel = new View();
									gameScreen.hintLabel.addComponent(new TextComponent(""));
									gameScreen.hintLabel.setPosition(68, 38);
									gameScreen.hintButton.insertChild(icon, false, null);
									gameScreen.hintButton.insertChild(gameScreen.hintLabel, false, null);

									gameScreen.hintButton.addComponent(new Blinker());
									gameScreen.boardLayer.insertChild(gameScreen.hintButton, false, null);

									gameScreen.popup = new View();
									gameScreen.popup.addComponent(new Layout((byte) 2, 3));
									gameScreen.popup.addComponent(new ImageComponent((short) 264, 0, 17));
									gameScreen.popup.setPosition(GameCanvas.centerX, GameCanvas.centerY);
									gameScreen.popup.setExpanded(false);

									gameScreen.hintButton.setEnabled(false);

									// With cheatFlag set, a fixed list of six tools is unlocked;
									// otherwise the tools listed in unlockedTools are.
									if (gameScreen.screen.cheatFlag) {
										gameScreen.unlockTool(6);
										gameScreen.unlockTool(8);
										gameScreen.unlockTool(1);
										gameScreen.unlockTool(2);
										gameScreen.unlockTool(3);
										gameScreen.unlockTool(4);
									} else if (gameScreen.unlockedTools != null) {
										for (int m = 0; m < gameScreen.unlockedTools.length; m++) {
											gameScreen.unlockTool(gameScreen.unlockedTools[m]);
										}
									}

									View hud;
									(hud = new View()).addComponent(new ImageComponent((short) 251, 0, 20));
									gameScreen.boardLayer.insertChild(hud, false, null);

									// The clock starts at the level's time limit, and the timer
									// label shows whole seconds.
									gameScreen.timeLeft = gameScreen.timeLimit;

									gameScreen.timeLabel = new View();
									gameScreen.timeLabel.setPosition(110, 29);
									gameScreen.timeLabel.addComponent(new TextComponent("" + (gameScreen.timeLeft / 1000)));

									hud.addChild(gameScreen.timeLabel); // timer

									gameScreen.scoreLabel = new View();
									gameScreen.scoreLabel.setPosition(44, 29);
									gameScreen.scoreLabel.addComponent(new TextComponent("0"));

									hud.addChild(gameScreen.scoreLabel);

									gameScreen.goalLabel = new View();
									gameScreen.goalLabel.setPosition(74, 58);
									gameScreen.goalLabel.addComponent(new TextComponent("", (byte) 0, 0, 3));

									gameScreen.movesLabel = new View();
									gameScreen.movesLabel.setPosition(74, 75);
									gameScreen.movesLabel.addComponent(new TextComponent("", (byte) 0, 0, 3));

									hud.addChild(gameScreen.goalLabel);
									hud.addChild(gameScreen.movesLabel);

									gameScreen.bonusLabel = new View();
									gameScreen.bonusLabel.setPosition(GameCanvas.centerX, 144);
									gameScreen.bonusLabel.addComponent(new TextComponent(getString(32), (byte) 1));
									gameScreen.alertLabel = new View();
									gameScreen.alertLabel.setPosition(GameCanvas.centerX, 144);
									gameScreen.alertLabel.addComponent(new TextComponent(getString(51), (byte) 1));
									gameScreen.boardLayer.addChild(gameScreen.bonusLabel);
									gameScreen.boardLayer.addChild(gameScreen.alertLabel);

									gameScreen.bonusLabel.setVisible(false);
									gameScreen.alertLabel.setVisible(false);

									// The result panel covers the whole screen, hangs directly
									// under root rather than under rootLayer, and stays disabled
									// and hidden until play ends.
									gameScreen.resultPanel = new View();
									gameScreen.resultPanel.addComponent(new RectComponent(0, 20).setSize(GameCanvas.width, GameCanvas.height, 0, true));
									gameScreen.resultPanel.addComponent(new ImageComponent((short) 267, 17, GameCanvas.centerX, 0));

									if (GameCanvas.width <= 480) {
										// The image's Y position is 320/800 of the screen height
										// in 8.8 fixed point. Height 600 gives 192 after the first
										// step and 240 at the end.
										gameScreen.resultPanel.addComponent(new ImageComponent((short) 266, 20, 0, (GameCanvas.height << 8) / 800 * 320 >> 8));
									}

									gameScreen.resultTitle = new View();
									gameScreen.resultPanel.addChild(gameScreen.resultTitle);
									gameScreen.resultBody = new View();
									gameScreen.resultPanel.addChild(gameScreen.resultBody);

									gameScreen.screen.root.addChild(gameScreen.resultPanel);

									gameScreen.resultPanel.setEnabled(false);
									gameScreen.resultPanel.setVisible(false);

									gameScreen.setRunning(false);

									// The order of focusGroups is the index space that moveFocus
									// walks in handleKey, and the board group starts active.
									gameScreen.focusGroups = new View[] { gameScreen.board, gameScreen.pieceButtons, gameScreen.hintButton };
									gameScreen.focusGroups[0].setActive(true);

									gameScreen.rootLayer.addChild(gameScreen.gameLayer);
									gameScreen.rootLayer.addChild(gameScreen.popup);
									gameScreen.screen.root.addChild(gameScreen.rootLayer);

									break;
								}

								case 6:

									Resources.getImage((short) 274);
									Resources.getImage((short) 275);
									break;

								case 7:

									break;

								// Loading of the game screen is finished. stepped is false so
								// loadStep stays put while frame runs on to frameLimit.
								default:
									collectGarbage();

									stepped = false;
									break;

							}

							if (stepped) {
								collectGarbage();
								gameScreen.loadStep++;
							}
						}
						break;
					}
					break;

				default:
					loaded = true;
					break;
			}

			if (!loaded && frame < frameLimit) {
				frame++;
			} else if (entering) {
				enterState();
				entering = false;
			}
		}

		// While the pause overlay is open, only the overlay updates. State logic, music start and
		// root.update are all held back.
		if (overlayActive) {
			if (pendingOverlayAction != -1) {
				switchOverlay(pendingOverlayAction);
				pendingOverlayAction = -1;
			}
			if (overlay != null) {
				overlay.update(this);
			}
		} else if (!entering) {

			stateElapsed = System.currentTimeMillis() - enterTime;

			// The queued track starts only if sound and music are on and it is not already
			// playing. Looping tracks use a loop count of -1 and stay queued; a one-shot track is
			// dropped after this attempt.
			if (pendingTrack >= 0) {

				if (overlay == null) {
					int track = pendingTrack;
					boolean loop = pendingLoop;

					if (soundOn && Device.musicEnabled) {
						if (!Device.isPlaying(trackSounds[track])) {
							Device.play(trackSounds[track], loop ? -1 : 1);
						}
					}

					if (!pendingLoop) {
						pendingTrack = -1;
					}
				}
			}

			switch (state) {
				// State 0 has nothing to show and moves straight on to the splash.
				case 0:
					nextState = 1;
					break;

				// The splash shows the first image for two seconds, then the second image on a new
				// background colour until four seconds, then switches to language selection.
				case 1: {
					View[] splashImages = root.getChildren();

					if (stateElapsed > 4000) {
						nextState = 2;
					} else if (stateElapsed > 2000) {

						flashColorValue = 0x1ea4d7;
						splashImages[0].setVisible(false);
						splashImages[1].setVisible(true);
					} else {
						splashImages[0].setVisible(true);
						splashImages[1].setVisible(false);
					}

					break;
				}

				// While the list is focused, the left soft button shows the select label in the
				// highlighted language.
				case 2: {
					// with a single language the menu is never built and the state moves on
					if (languageMenu == null) {
						break;
					}
					View menu;
					int selected = Layout.find(menu = languageMenu.findChild((byte) 27)).getSelectedIndex(menu);
					if (selected >= 0) {
						setLabelTexts(langStrings[1][languageIndexes[selected]], null);
					}

					if (trialMode && !(licensed)) {
						buttonVisible[0] = false;
					}
					break;
				}

				// Two fixed codes collected by the host toggle debugMode and cheatFlag. The code
				// is cleared so that each entry toggles only once.
				case 8:
					if (host.cheatCode == 338174) {
						host.cheatCode = 0;
						debugMode = !debugMode;
					} else if (host.cheatCode == 338175) {
						host.cheatCode = 0;
						cheatFlag = !cheatFlag;
					}
					break;

				case 12: {

					GameScreen gameScreen = stageView;
					// The displayed score counts up 40 per frame without overshooting: 100 against
					// 170 shows 140, then 170.
					if (gameScreen.shownScore < gameScreen.score) {
						gameScreen.shownScore += 40;
						if (gameScreen.shownScore > gameScreen.score) {
							gameScreen.shownScore = gameScreen.score;
						}
					}

					// A clicked view from the previous frame is handled once here. In play mode a
					// type-11 piece moves from its slot to the board cursor and a type-28 view
					// selects its cell; in modes 6 and 7 a type-11 view chooses a stage.
					if (gameScreen.clickedView != null) {
						if (gameScreen.mode == 1) {

							if (gameScreen.clickedView.type == 11) {
								View currentPiece = gameScreen.pieceList.getChildren()[Props.get(gameScreen.clickedView, "stage", -1)]
										.findChild((byte) 11);

								View pos = GameScreen.getCursor(gameScreen.board).findChild((byte) 12);
								gameScreen.movePiece(currentPiece, pos, GameScreen.getCursor(gameScreen.board));

								gameScreen.highlight(pos);
							} else if (gameScreen.clickedView.type == 28) {
								Layout.find(gameScreen.board).select(gameScreen.clickedView.parent.parent);
								Layout.find(gameScreen.board).selected.setActive(true);
								TouchInput.getInstance().reset();
							}
						} else if ((gameScreen.mode == 6 || gameScreen.mode == 7) && gameScreen.clickedView.type == 11) {
							gameScreen.selectStage(Props.get(gameScreen.clickedView, "stage", -1));
						}

						gameScreen.clickedView = null;
					}
					switch (gameScreen.mode) {
						case 1:

							// The timers run only while gameLayer is in state 4, so they stop
							// whenever the game layer leaves that state.
							if (gameScreen.gameLayer.hasState(4)) {

								int lastTimeLeft = gameScreen.timeLeft;

								gameScreen.timeLeft -= gameScreen.screen.frameDelta;

								gameScreen.bonusTime -= gameScreen.screen.frameDelta;
								gameScreen.alertTime -= gameScreen.screen.frameDelta;

								// The bonus label shows while bonusTime is positive and gets a
								// Blinker if it has none. When the time runs out, its Blinker is
								// set to state 2 and the label is hidden.
								if (gameScreen.bonusTime <= 0) {

									if (Blinker.find(gameScreen.bonusLabel) != null) {
										Blinker.find(gameScreen.bonusLabel).setState(2);
									}

									gameScreen.bonusTime = 0;
									gameScreen.bonusLabel.setVisible(false);
								} else {

									gameScreen.bonusLabel.setVisible(true);

									if (Blinker.find(gameScreen.bonusLabel) == null) {
										gameScreen.bonusLabel.addComponent(new Blinker(true));
									}
								}

								// The alert label is hidden at zero, blinks when 10 seconds or
								// less remain, and is shown steadily above that.
								if (gameScreen.alertTime <= 0) {

									if (Blinker.find(gameScreen.alertLabel) != null) {
										Blinker.find(gameScreen.alertLabel).setState(2);
									}

									gameScreen.alertTime = 0;
									gameScreen.alertLabel.setVisible(false);
								} else if (gameScreen.alertTime <= 10000) {

									gameScreen.alertLabel.setVisible(true);

									if (Blinker.find(gameScreen.alertLabel) == null) {
										gameScreen.alertLabel.addComponent(new Blinker(true));
									}
								} else {

									gameScreen.alertLabel.setVisible(true);
								}

								// The warning turns on within the last 15 seconds and off once
								// time is up, with timeLeft clamped to 0.
								if (gameScreen.timeLeft <= 15000) {
									gameScreen.setWarning(true);
								}

								if (gameScreen.timeLeft <= 0) {
									gameScreen.timeLeft = 0;
									gameScreen.setWarning(false);
								}

								// The label is redrawn only when the whole-second value changes:
								// 15999 to 15001 keeps 15, while 15001 to 14980 writes 14.
								if ((gameScreen.timeLeft / 1000) != (lastTimeLeft / 1000)) // time tick

									ViewFactory.setText(gameScreen.timeLabel, "" + gameScreen.timeLeft / 1000);
							}
							break;
					}
					// A drop from the previous frame moves the piece found for the drop target
					// into that view, and is then cleared.
					if (gameScreen.droppedView != null) {
						View target;
						if ((target = gameScreen.droppedView.findChild((byte) 12)) != null) {
							gameScreen.movePiece(gameScreen.findTarget(target), target, gameScreen.droppedView);
						}

						gameScreen.droppedView = null;
					}
				}
				break;

				// The exit screen quits on its own after three seconds.
				case 19:
					if (stateElapsed > 3000) {
						host.quit();
					}
					break;
			}

			if (root != null) {
				root.update(this);
			}
		}
	}

	/**
	 * Draws the two soft buttons in 150-pixel corner boxes. The left image is shifted so that only
	 * its rightmost 150 pixels show, and a pressed button drops one pixel. Without images, the
	 * labels are drawn as text at the screen edges.
	 */
	private void paintOverlay(Graphics graphics) {
		int imageWidth = 0;
		if (images != null) {
			imageWidth = images[MENU_O].getWidth();
		}

		graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);

		if (buttonVisible[MENU_O]) {
			if (images != null) {
				graphics.drawImage(images[MENU_O], -(imageWidth - 150), GameCanvas.contentBottom + (leftPressed ? 1 : 0), 0);
				fonts[0].drawString(graphics, buttonLabels[MENU_O], 75, GameCanvas.height - 38, 3);
			} else {
				fonts[0].drawString(graphics, buttonLabels[MENU_O], 1, GameCanvas.height - 38, 6);
			}
		}
		if (buttonVisible[MENU_X]) {
			if (images != null) {
				graphics.drawImage(images[MENU_X], GameCanvas.width - 150, GameCanvas.contentBottom + (rightPressed ? 1 : 0), 0);
				fonts[0].drawString(graphics, buttonLabels[MENU_X], GameCanvas.width - 75, GameCanvas.height - 38, 3);
			} else {
				fonts[0].drawString(graphics, buttonLabels[MENU_X], GameCanvas.width - 1, GameCanvas.height - 38, 10);
			}
		}
		// Press flags last one paint only; touch or key code sets them again when needed.
		leftPressed = rightPressed = false;
	}

	/**
	 * Devices that set skipGc never get an explicit collection.
	 */
	public static void collectGarbage() {
		if (!Device.skipGc) {
			System.gc();
		}
	}

	/**
	 * Paint order: flash fill, then either the loading arc alone, the overlay, or root plus the
	 * state's score bar, and then the soft buttons.
	 */
	final void render(Graphics graphics) {
		if ((flashFlags & FLAG_FLASH) != 0) {
			graphics.setColor(flashColorValue);
			graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		}

		if (entering) {
			// loading indicator: a rotating 45 degree segment
			int radius = GameCanvas.width / 8;
			graphics.setColor(0x803080);
			graphics.fillArc(GameCanvas.centerX - radius / 2, GameCanvas.centerY - radius / 2, radius, radius, (frame % 8) * (360 / 8) % 360, 360 / 8);

			return;
		} else if (overlayActive) {
			if (overlay == null) {
				return;
			}
			View.paint(overlay, graphics);

		} else {
			if (root != null) {
				View.paint(root, graphics);
			}
			switch (state) {
				case 12:
					GameScreen gameScreen = stageView;
					if (gameScreen.mode == 1 || gameScreen.mode == 2) {
						drawBar(graphics, GameCanvas.centerX, 10, gameScreen.stars, gameScreen.shownScore);
					}
					break;
				case 14:
				case 15:
					// barTicks is scaled by 10 for display, matching the score units shown in
					// level select.
					drawBar(graphics, GameCanvas.centerX, 10, barValue, barTicks * 10);
					break;
			}
		}
		paintOverlay(graphics);
	}

	final void setNext(int state) {
		nextState = state;
	}

	/**
	 * Each page first clears the overlay's children, then builds the new page. The start page
	 * offers resume, options and quit during play (actions 45, 6 and 9), and only resume
	 * elsewhere.
	 */
	private void switchOverlay(int kind) {
		switch (overlayKind) {
			case OVERLAY_START:
				overlay.removeChildren();
				break;
			case OVERLAY_OPTIONS:
				overlay.removeChildren();
				break;
			case OVERLAY_QUIT:
				overlay.removeChildren();
				break;
		}

		switch (kind) {
			case OVERLAY_START: {
				String[] labels;
				byte[] actions;
				if (state == 12) {
					labels = new String[] { getString(28), getString(3), getString(29) };
					actions = new byte[] { 45, 6, 9 };

					setLabels(1, -1);
				} else {
					labels = new String[] { getString(28) };
					actions = new byte[] { 45 };

					setLabels(1, -1);
				}
				overlay.insertChild(buildMenu(labels, actions, 76, true), false, null);

				if (trialMode && !(licensed)) {
					buttonVisible[0] = false;
				}

				break;
			}
			case OVERLAY_OPTIONS: {
				applyStateLabels(6);
				overlay.insertChild(buildOptionsPanel(), false, null);
				break;
			}
			case OVERLAY_QUIT: {
				overlay.insertChild(ViewFactory.createDialog(58, this), false, null);
				break;
			}
		}
		overlayKind = kind;
	}

	/**
	 * Does nothing during states 0 to 2. Sounds stop on every call, but the overlay and the saved
	 * soft buttons are set up only on the first call; later calls just clear pending input.
	 */
	final void openOverlay() {
		if (state <= 2) {
			return;
		}

		// stop sound
		Device.stopSounds();

		if (overlay == null) {
			overlay = (new View()).addComponent(new RectComponent(0, 20).setSize(GameCanvas.width, GameCanvas.height, 0, true));
			overlay.setActive(true);

			savedButtonVisible[MENU_O] = buttonVisible[MENU_O];
			savedButtonVisible[MENU_X] = buttonVisible[MENU_X];
			savedButtonLabels[MENU_O] = buttonLabels[MENU_O];
			savedButtonLabels[MENU_X] = buttonLabels[MENU_X];

			switchOverlay(OVERLAY_START);
		}
		resetMenu();
	}

	/**
	 * Restores the soft buttons saved by openOverlay before the overlay is released, so the
	 * underlying state's labels come back.
	 */
	private void closeOverlay() {

		if (overlay != null) {
			buttonVisible[MENU_O] = savedButtonVisible[MENU_O];
			buttonVisible[MENU_X] = savedButtonVisible[MENU_X];
			buttonLabels[MENU_O] = savedButtonLabels[MENU_O];
			buttonLabels[MENU_X] = savedButtonLabels[MENU_X];

			overlay.release();
		}
		overlay = null;
		resetMenu();
	}

	public static MainScreen getInstance() {
		return instance;
	}

	/**
	 * The label is built by joining two strings, the second chosen by the current sound setting.
	 */
	private String buildToggleLabel() {
		return getString(17) + getString(soundOn ? 18 : 19);
	}

	/**
	 * Flips sound and, if a menu view is given, rewrites its type-5 text child. In touch-only
	 * trial mode, the menu's parent is then deactivated.
	 */
	private void toggleSound(View menu) {
		soundOn = !soundOn;
		if (!soundOn) {
			Device.stopSounds();
		}
		if (menu != null) {
			String newText = buildToggleLabel();

			View label;
			if ((label = menu.findChild((byte) 5)) != null) {
				ViewFactory.setText(label, newText);
			}

			if (trialMode && !(licensed)) {
				menu.parent.setActive(false);
			}

		}
	}

	private View buildOptionsPanel() {
		final View menu = buildMenu(new String[] { buildToggleLabel() }, new byte[] { 39 }, 76, true);
		menu.setActive(true);

		if (trialMode && !(licensed)) {
			buttonVisible[0] = false;
		}

		return menu;
	}

	/**
	 * Runs once after a state's loading. It resets timing and input, plays effect track 4, applies
	 * the state's soft labels once a language is loaded, and queues music from state 4 on: track 1
	 * during play and track 0 elsewhere.
	 */
	private void enterState() {
		flashFlags = FLAG_FLASH;
		enterTime = System.currentTimeMillis();
		stateElapsed = 0;
		flashColorValue = 0;

		clickAction = 0;
		playTrack(4);

		if (langData != null) {
			applyStateLabels(state);
		}

		if (state >= 4) {
			if (state == 12) {
				queueTrack(1, true);
			} else {
				queueTrack(0, true);
			}
		}

		switch (state) {
			default:
				break;

			case 1: {
				flashColorValue = 0xffffff;

				root.insertChild(ViewFactory.createImage((short) 247, GameCanvas.centerX, GameCanvas.centerY, 3, 0), false, null);
				root.insertChild(ViewFactory.createImage((short) 265, GameCanvas.centerX, GameCanvas.centerY, 3, 0), false, null);
				break;
			}

			// With only one language on offer, it is loaded directly and the sound question
			// follows. Otherwise each menu action byte holds a langCodes index, which onMenuAction
			// uses.
			case 2:
				languageIndexes = readLanguages();

				if (languageIndexes.length == 1) {
					loadLanguage("/language", langCodes[languageIndexes[0]], -1);
					nextState = 3;
				} else {
					String[] labels = new String[languageIndexes.length];
					byte[] actions = new byte[languageIndexes.length];
					for (int i = 0; i < actions.length; i++) {
						labels[i] = langStrings[0][languageIndexes[i]];
						actions[i] = (byte) languageIndexes[i];
					}

					setLabelTexts(langStrings[1][languageIndexes[0]], null);

					languageMenu = buildMenu(labels, actions, 76, true);
					root.addChild(languageMenu);
				}

				if (trialMode && !(licensed)) {
					buttonVisible[0] = false;
				}
				break;

			// The dialog's soft keys are answered in handleKey: key 5 turns sound on, key 6 turns
			// it off, and either one moves to the title.
			case 3:
				root.addChild(ViewFactory.createDialog(10, this));
				break;

			case 4: {
				flashColorValue = 0x12123d;

				root.insertChild(buildBackground(0), false, null);

				// textId first picks the title string and is later reused to hold the label
				// length.
				int textId = trialMode ? 479 : 26;
				View title = ViewFactory.createText(getString(textId), (byte) 0, GameCanvas.centerX, GameCanvas.centerY, 3,
						(byte) 1, GameCanvas.width - 5, -1, false)
						.addComponent(new Blinker(true));
				root.insertChild(title, false, null);

				String property;
				if ((property = getAppProperty("C2M-Label-" + langCodes[langIndex])) != null && property.length() != 0) {
					// Each six-character backslash-u escape in the property collapses into the
					// single char given by its four hex digits. The result is cut to 16
					// characters, like the plain branch.
					if (property.indexOf("\\u") >= 0) {
						// decode \\uXXXX escapes of the application property
						StringBuffer decoded = new StringBuffer(property);
						int start = 0;
						char[] digits = new char[4];

						do {
							if (decoded.charAt(start++) == '\\' && decoded.charAt(start) == 'u') {
								decoded.getChars(start + 1, start + 5, digits, 0);
								decoded.setCharAt(start - 1, (char) Integer.parseInt(new String(digits), 16));
								decoded.delete(start, start + 5);
							}
						} while (start < decoded.length());

						textId = (property = decoded.toString()).length();
						labelText = property.substring(0, (textId < 16 ? textId : 16));
					} else {
						textId = property.length();
						labelText = property.substring(0, (textId < 16 ? textId : 16));
					}
				} else if (fullGame) {
					labelText = readString(474);
				} else {
					labelText = readString(475);
				}

				if ((property = getAppProperty("C2M-URL-" + langCodes[langIndex])) != null && property.length() != 0) {
					urlText = property;
				} else {
					urlText = null;
				}

				// Link flags are worked out here, after the language is known, because the URL
				// property key depends on langIndex.
				hasMenuLink = hasLink(true);
				hasExitLink = hasLink(false);
				break;
			}

			case 5: {
				flashColorValue = 0x12123d;

				languageMenu = new View();
				languageMenu.setActive(true);

				languageMenu.addChild(buildBackground(1));

				String[] labels;
				byte[] actions;
				// The main-menu actions are 1 play, 6 options, 7 help and 8 about; action 47 is
				// added only with a menu link and leads to state 20.
				if (hasMenuLink) {
					labels = new String[] { getString(2), getString(3), getString(4), getString(5), labelText };
					actions = new byte[] { 1, 6, 7, 8, 47 };
				} else {
					labels = new String[] { getString(2), getString(3), getString(4), getString(5) };
					actions = new byte[] { 1, 6, 7, 8 };
				}

				languageMenu.addChild(buildMenu(labels, actions, 160, true));

				if (fullGame) {
					languageMenu.addChild(ViewFactory.createLabel(getString(54), (byte) 0, GameCanvas.width, 1, 24, (byte) 1).addComponent(new Blinker(true)));
				}

				root.addChild(languageMenu);

				if (trialMode && !(licensed)) {
					buttonVisible[0] = false;
				}
				break;
			}
			case 6:
				root.addChild(buildOptionsPanel());
				break;

			// The help text fills {moregames} with the link blurb, or a space when there is none,
			// then appends a fixed string and the key help from buildHelpText.
			case 7: {
				String info;
				String message = getString(14);

				if (hasMenuLink) {
					String appendage;
					if (fullGame) {
						appendage = getString(470);
					} else {
						appendage = getString(471);
					}
					String s = replaceAll("{more}", labelText, appendage);
					info = "\n" + s + "\n";
				} else {
					info = " ";
				}

				String s = replaceAll("{moregames}", info, message);
				s += "\n\n";
				s += getString(57);
				s += "\n\n";
				s += buildHelpText();
				root.addChild(ViewFactory.createTextBox(s, -1, 11, (byte) 37, this,
						(byte) 1, 3, 0xd95593, 0xe0e0e0, 3).setActive(true));
				break;
			}

			case 8: {

				String s = getString(16);
				String info = getString(15);
				// The version line gets an extra label in the full game and replaces {ver} in the
				// about text.
				String version = versionText + (fullGame ? " " + getString(54) : "");
				info += "\n\n";
				info += replaceAll("{ver}", version, s);
				root.addChild(ViewFactory.createTextBox(info, -1, 11, (byte) 37, this,
						(byte) 1, 3, 0xd95593, 0xe0e0e0, 3).setActive(true));
				break;
			}
			// Quit confirmation: key 5 leads to the exit screen in state 19, and key 6 returns to
			// the main menu.
			case 9:
				root.addChild(ViewFactory.createDialog(12, this));
				break;

			// Play paints without a flash fill. A level with an intro view starts in mode 4, where
			// key 5 confirms it.
			case 12: {
				flashFlags = 0;
				Resources.freeImages();
				GameScreen gameScreen = stageView;

				if (gameScreen.introView != null) {
					gameScreen.setMode(4);
				}

				break;
			}

			case 13:
				buildLevelSelect();
				break;

			// State 14 is the win panel with track 2, and state 15 the lose panel with track 3;
			// both tracks play once. The soft labels differ because handleKey gives their keys
			// different meanings.
			case 14:
			case 15:

				queueTrack(state == 14 ? 2 : 3, false);

				flashColorValue = 0x12123d;
				root.addChild(buildPanel(getString(state == 14 ? 22 : 21)));

				setLabels((state == 14) ? 20 : 23, (state == 14) ? 23 : 6);

				break;

			// The intro panel for a new row uses strings 420 and 465 offset by the row taken from
			// selectedLevel.
			case 16:
				flashColorValue = 0x12123d;
				root.addChild(buildPanel(getString(420 + (selectedLevel >> 16)), getString(465 + (selectedLevel >> 16))));

				break;

			case 17: {
				flashColorValue = 0x12123d;
				View menu = (new View((byte) 43)).setActive(true);

				View rulesPanel = (new View()).setActive(true);
				View helpPanel = (new View()).setActive(false);

				// Each level has two consecutive strings, rules and help, starting at 425. Level
				// index 3 uses 431 and 432.
				int index = 425 + (levelIndex(selectedLevel) << 1);

				String rules = getString(index);
				String help = getString(index + 1);

				int rulesIconHeight = Resources.getHeight(iconFor(rules));
				int helpIconHeight = Resources.getHeight(iconFor(help));

				// The first character of each string picks the icon through iconFor, and the text
				// starts at character 2.
				String rulesText = rules.substring(2, rules.length());
				String helpText = help.substring(2, help.length());

				int h = ViewFactory.measureText(rulesText, (byte) 2, 19, GameCanvas.width - GameCanvas.width / 6, GameCanvas.contentBottom - rulesIconHeight);
				// The help page waits one screen to the right. handleKey slides the whole menu
				// left by a screen width to show it.
				helpPanel.setPosition(GameCanvas.width, 0);

				rulesPanel.addChild(ViewFactory.createImage(iconFor(rules), GameCanvas.width / 12, 0, 20, 0));
				rulesPanel.addChild(ViewFactory.createScrollText(rulesText, 20, 11, (byte) 37, this,
						(byte) 2, 17, GameCanvas.width - GameCanvas.width / 6, h, 0xe0e0e0, 0xe0e0e0, 3).setActive(true).setPosition(GameCanvas.centerX, rulesIconHeight + h / 2));

				h = ViewFactory.measureText(helpText, (byte) 2, 19, GameCanvas.width - GameCanvas.width / 6, GameCanvas.contentBottom - helpIconHeight);
				helpPanel.addChild(ViewFactory.createImage(iconFor(help), GameCanvas.width / 12, GameCanvas.contentBottom - h,
						36, 0));

				helpPanel.addChild(ViewFactory.createScrollText(helpText, 20, 11, (byte) 37, this,
						(byte) 2, 17, GameCanvas.width - GameCanvas.width / 6, h, 0xe0e0e0, 0xe0e0e0, 3).setActive(true).setPosition(GameCanvas.centerX, GameCanvas.contentBottom - h / 2));

				menu.addChild(rulesPanel);
				menu.addChild(helpPanel);

				menu.setPosition(GameCanvas.width, 0);

				menu.addComponent(new SlideAnimation(0, 0, 10));

				root.addChild(buildBackground(2));
				root.addChild(menu);

				break;
			}

			case 18:
				flashColorValue = 0x12123d;
				root.addChild(buildPanel(getString(56)));

				setLabels(20, -1);
				break;

			// Music stops and images is set to null, so the soft buttons become text only. With an
			// exit link, they offer the link and the quit label.
			case 19:
				flashColorValue = 0xffffff;
				queueTrack(-1, false);
				Resources.freeImages();

				root.addChild(ViewFactory.createImage((short) 247, GameCanvas.centerX, GameCanvas.centerY, 3, 0));

				images = null;
				if (hasExitLink) {
					setLabelTexts(labelText, getString(6));
				}
				break;

			case 20:
				root.addChild(ViewFactory.createTextBox(getString(fullGame ? 472 : 473), fullGame ? 477 : 7, fullGame ? 11 : 8, (byte) 37, this,
						(byte) 1, 3, 0xd95593, 0xe0e0e0, 3).setActive(true));
				break;

			// With a menu link, this screen offers the link on the left soft button; otherwise
			// only the right one shows.
			case 21:
				String s = getString(hasMenuLink ? 472 : 476);

				root.addChild(ViewFactory.createTextBox(s, -1, 11, (byte) 37, this,
						(byte) 1, 3, 0xd95593, 0xe0e0e0, 3).setActive(true));
				if (hasMenuLink)
					setLabels(477, 11);
				else
					setLabels(-1, 11);

				break;
		}
	}

	/**
	 * Builds a framed, sliding scroll panel. The text height is the screen height minus 152, the
	 * top offset y and one font line, with two more lines taken when there is a subtitle.
	 */
	private View buildPanel(String text, String subtitle) {
		View menu;
		(menu = new View()).setActive(true);
		menu.insertChild(buildBackground(2), false, null);

		View content = new View();
		int y = 76 + Resources.getHeight((short) 249);

		int h = GameCanvas.height - 152 - y - fonts[1].getHeight() - ((subtitle == null) ? 0 : fonts[1].getHeight() << 1);
		int w = Resources.getWidth((short) 248) - Resources.getWidth((short) 248) / 6;

		content.setActive(true);
		// The panel slides in from the left when coming back from the rules screen, and from the
		// right otherwise.
		content.setPosition(prevState == 17 ? -GameCanvas.width : GameCanvas.width, 0);
		content.addComponent(new SlideAnimation(0, 0, 10));

		// panel frame: repeated middle tiles between a top and a bottom piece
		View panelFrame = new View();
		int tileWidth = Resources.getWidth((short) 248);
		int tileHeight = Resources.getHeight((short) 248);
		int row = 0;
		int centerX = GameCanvas.centerX;
		// Middle tiles are stacked while the next one still fits in height minus 152. With height
		// 640 and tiles 100 high, four tiles fit, and the bottom piece goes at 476.
		for (; (row + 1) * tileHeight < GameCanvas.height - 152; row++) {
			panelFrame.addComponent(new ImageComponent((short) 248, 17, centerX, row * tileHeight + 76));
		}
		panelFrame.addComponent(new ImageComponent((short) 249, 17, centerX, 76));
		panelFrame.addComponent(new ImageComponent((short) 230, 40, centerX + tileWidth / 2, row * tileHeight + 76));
		content.insertChild(panelFrame, false, null);

		if (subtitle != null) {
			View subtitleView = (new View()).addComponent((new TextComponent(subtitle, (byte) 1, 0, 3)).setWidth(w).setHeight(fonts[1]
					.getHeight() << 1)).setPosition(GameCanvas.centerX, y + fonts[1].getHeight());
			content.insertChild(subtitleView, false, null);
		}

		View textContainer = ViewFactory.createScrollText(text, 20, 11,
				(byte) 37, this, (byte) 2, 5, w, h,
				0xd95593, 0xe0e0e0, 17)
				.setActive(true).setPosition(GameCanvas.centerX, y + h / 2 + ((subtitle == null) ? 0 : fonts[1].getHeight() << 1));

		View arrowUp = ViewFactory.createTypedImage((short) 215, 0, h / 2 + 5, 24, 0, (byte) 41).setVisible(false);
		textContainer.insertChild(arrowUp, false, null);
		View arrowDown = ViewFactory.createTypedImage((short) 212, 0, h / 2 + 5, 20, 0, (byte) 42).setVisible(false);
		textContainer.insertChild(arrowDown, false, null);

		content.insertChild(textContainer, false, null);
		menu.insertChild(content, false, null);

		return menu;
	}

	private View buildPanel(String s) {
		return buildPanel(s, null);
	}

	/**
	 * Maps the first character of a rules or help string to its icon; any other character falls
	 * back to the same icon as 'R'.
	 */
	private static final short iconFor(String s) {
		if (s.charAt(0) == 'R')
			return 245;
		if (s.charAt(0) == 'J')
			return 243;
		if (s.charAt(0) == 'K')
			return 244;
		if (s.charAt(0) == 'A')
			return 242;
		return 245;
	}

	/**
	 * Counts levels in row-major order up to the packed level. With row lengths {3, 4}, row 1
	 * column 2 gives 5. Returns -1 when it is not found.
	 */
	private int levelIndex(int level) {
		int index = 0;
		for (int i = 0; i < levelNames.length; i++) {
			for (int j = 0; j < levelNames[i].length; j++) {
				if (i == (level >> 16) && j == (level & 0xff)) {
					return index;
				}
				index++;
			}
		}

		return -1;
	}

	final void resetMenu() {
		clickAction = 0;
		if (trialMode) {
			TouchInput.getInstance().reset();
		}
	}

	/**
	 * Per-state cleanup runs first, then every state gets a fresh active root and stageView is
	 * dropped before a garbage collection.
	 */
	private void leaveState() {
		resetMenu();
		switch (state) {
			case 1:
				Resources.freeImages();
				break;

			case 2:
			case 5:
				languageMenu = null;
				break;

			case 12:
				Sequence.sequences = null;

				stageView = null;

				Resources.freeImages();
				break;

			default:
				root = new View();
				root.setActive(true);
				break;
		}

		stageView = null;
		root = new View();
		root.setActive(true);

		collectGarbage();
	}

	/**
	 * Keys are ignored while loading. Keys that break out of the state switch, rather than
	 * returning, send the screen back to prevState.
	 */
	private void handleKey(int key) {
		if (entering) {
			return;
		}

		// While the overlay is open, key 6 returns from the options or quit page to the start
		// page, and key 5 on the quit page closes the overlay and goes to the main menu.
		if (overlayActive) {
			if (key == 6) {
				switch (overlayKind) {
					case OVERLAY_OPTIONS:
						pendingOverlayAction = OVERLAY_START;
						return;

					case OVERLAY_QUIT:
						pendingOverlayAction = OVERLAY_START;
						break;
				}
				return;
			}
			if (key == 5) {
				switch (overlayKind) {
					case OVERLAY_QUIT:
						closeOverlay();

						nextState = 5;
						break;
				}
			}
			return;
		}

		switch (state) {

			case 1:
				nextState = 2;
				return;

			case 3:

				if (key == 6) {
					soundOn = false;
				} else if (key == 5) {
					soundOn = true;
				} else {
					return;
				}
				nextState = 4;
				return;

			case 4:
				if (!trialMode) {
					nextState = 5;
				}
				return;

			case 5:
				if (key == 6) {
					nextState = 9;
				}
				return;

			case 6:
			case 7:
				if (key == 6)
					nextState = 5;
				return;

			case 8:

				if (key == 6) {
					nextState = 5;
				}
				return;

			case 9:
				if (key == 5) {
					nextState = 19;
				}
				if (key == 6) {
					nextState = 5;
				}
				return;

			case 12: {

				GameScreen gameScreen = stageView;

				// In play, key 6 first closes an open popup in mode 1; otherwise it opens the
				// pause overlay.
				if (key == 6) {
					boolean process = true;
					switch (gameScreen.mode) {
						case 1:

							if (gameScreen.popup.hasState(4)) {
								gameScreen.showPopup(false);
								process = false;
							}

							break;
						default:
							break;
					}

					if (process) {
						gameScreen.screen.openOverlay();
						return;
					}
				}

				switch (gameScreen.mode) {

					case 1: {

						// With keys and a running game layer, keys 1 and 2 rotate a held piece in
						// place, and otherwise keys 3 and 4 move focus across focusGroups.
						if (!gameScreen.screen.trialMode && gameScreen.gameLayer.hasState(4)) {
							if (gameScreen.heldPiece != null) {
								if (key == 1) {
									gameScreen.movePiece(gameScreen.rotatePiece(true, gameScreen.heldPiece), gameScreen.heldPiece, gameScreen.heldSlot);
									return;
								}
								if (key == 2) {
									gameScreen.movePiece(gameScreen.rotatePiece(false, gameScreen.heldPiece), gameScreen.heldPiece, gameScreen.heldSlot);
									return;
								}
								break;
							}
							switch (key) {
								case 3:
									gameScreen.focusIndex = gameScreen.moveFocus(gameScreen.focusGroups, 1, gameScreen.focusIndex, -1);
									break;

								case 4:
									gameScreen.focusIndex = gameScreen.moveFocus(gameScreen.focusGroups, 2, gameScreen.focusIndex, -1);
									return;

								default:
									return;
							}
						}
						break;
					}

					case 2:
						// Key 5 walks the result pages 2, 3, 4, 5, 8 and then 6. Page 7 resets the
						// step and goes back to play.
						if (gameScreen.resultPanel.hasState(4) && key == 5) {
							switch (gameScreen.step) {
								case 2:
									gameScreen.showStep(3);
									break;
								case 3:
									gameScreen.showStep(4);
									break;
								case 4:
									gameScreen.showStep(5);
									break;
								case 5:
									gameScreen.showStep(8);
									break;
								case 7:
									gameScreen.step = 1;
									gameScreen.setMode(1);
									return;
								case 8:
									gameScreen.showStep(6);
									break;
								default:
									return;
							}
						}
						break;

					case 3:
					case 8:
						return;

					case 4:
						if (key == 5) {
							gameScreen.confirm();
							return;
						}
						break;

					case 5:
						if (key == 5) {
							gameScreen.setMode(1);
						}
						break;

					case 6:
					case 7:

						if (!gameScreen.screen.trialMode) {
							if (key == 1) {
								gameScreen.cycleItem(false);
								gameScreen.showItem(gameScreen.currentItem);
								return;
							}
							if (key == 2) {
								gameScreen.cycleItem(true);
								gameScreen.showItem(gameScreen.currentItem);
								return;
							}
							if (key == 5) {
								gameScreen.selectStage(gameScreen.currentItem);
								return;
							}
						}
						break;

					default:
						break;
				}

				return;
			}

			case 13:
				if (key == 6) {
					nextState = 5;
				}
				return;

			// After a win, key 5 moves on to the level select and key 6 replays.
			case 14:
				if (key == 5) {
					advanceLevel(true);
				} else if (key == 6) {
					nextState = 12;
				}
				return;

			case 15:
				if (key == 5) {
					nextState = 12;
				} else if (key == 6) {
					nextState = 5;
				}
				return;

			case 16:

				if (key == 5) {
					nextState = 17;
				} else if (key == 6) {
					nextState = 13;
				}
				return;

			case 17: {

				// The first key 5 swaps to the help page, sets the type-44 component to state 2
				// and slides left; the second starts play.
				if (key == 5) {
					View menu;
					if ((menu = root.findChild((byte) 43)).firstChild.isActive()) {
						// show the second page of the rules
						menu.firstChild.setActive(false);
						menu.firstChild.nextSibling.setActive(true);

						menu.findComponent((byte) 44).setState(2);

						menu.addComponent(new SlideAnimation(-GameCanvas.width, 0, 10));
						return;
					}
					nextState = 12;
					return;
				}
				if (key == 6) {
					break;
				}
				return;
			}

			case 18:
				if (key == 5) {
					nextState = 5;
				}
				return;

			case 19:
			case 20:
			case 21:
				// Key 5 follows the link only where the matching link flag is set: the menu link
				// in states 20 and 21, the exit link in state 19. The midlet gets the URL before
				// quitting.
				if (key == 5 && (hasMenuLink && (state == 20 || state == 21) || hasExitLink && state == 19)) {
					host.midlet.pendingUrl = urlText;
					host.quit();
				}
				if (key == 6) {
					if (state == 19) {
						if (hasExitLink) {
							host.quit();
						}
						return;
					}
					break;
				}
				return;

			default:
				return;
		}

		nextState = prevState;
	}

	/**
	 * Leaves selectedLevel on the last open level in row-major order. After a win, when every
	 * level is open and the finished one was the very last, the completed screen follows;
	 * otherwise the level select does.
	 */
	private boolean advanceLevel(boolean gameCompleted) {

		boolean allComplete = true;

		int oldLevel = selectedLevel;

		for (int i = 0; i < levelNames.length; i++) {
			for (int j = 0; j < levelNames[i].length; j++) {
				if (isLevelOpen(i, j)) {
					selectedLevel = (i << 16) + j;
				} else {
					allComplete = false;
				}
			}
		}

		if (gameCompleted && allComplete) {
			if (oldLevel >> 16 == levelNames.length - 1 && (oldLevel & 0xff) == levelNames[levelNames.length - 1].length - 1) {

				nextState = 18;

				return false;
			}
		}

		nextState = 13;

		return true;
	}

	/**
	 * Variant 0 adds the title image, variant 2 leaves out the top image, and narrow screens get
	 * an extra left image.
	 */
	private static View buildBackground(int variant) {
		View layer = new View();

		if (GameCanvas.width <= 480) {
			layer.insertChild(ViewFactory.createImage((short) 279, GameCanvas.width - 480, GameCanvas.height, 36, 0), false, null);
		}

		layer.insertChild(ViewFactory.createImage((short) 277, GameCanvas.width, GameCanvas.height, 40, 0), false, null);

		if (variant == 0) {
			layer.insertChild(ViewFactory.createImage((short) 241, 0, GameCanvas.height, 36, 0), false, null);
		}

		if (variant != 2) {
			layer.insertChild(ViewFactory.createImage((short) 278, GameCanvas.centerX, 0, 17, 0), false, null);
		}

		return layer;
	}

	private View buildMenu(String labels[], byte actions[], int top, boolean vCenter) {
		return buildMenu(labels, actions, top, true, this);
	}

	/**
	 * The list is centred at top plus half the free height, plus deltaSpacing when the buttons are
	 * shorter. With height 500, buttons 80 high and four actions, 320 is under 500, so 90 is
	 * added.
	 */
	final View buildMenu(String labels[], byte actions[], int top, boolean vCenter, MenuListener listener) {
		View menu = new View();
		View list = new View((byte) 27);

		int height = GameCanvas.contentBottom - top;
		int buttonHeight = Resources.getImage((short) 218).getHeight() + (GameCanvas.height / 30);

		Layout listLayout = new Layout((byte) 3, height, Resources
				.getImage((short) 218).getWidth(),
				buttonHeight);

		if (trialMode && !(licensed)) {
			listLayout.touchMode = true;
		}

		listLayout.layout();
		list.addComponent(listLayout);
		list.setX(GameCanvas.centerX);

		int deltaSpacing = 0;
		if (vCenter && buttonHeight * actions.length < height) {
			deltaSpacing = (height - buttonHeight
					* actions.length) / 2;
		}

		list.setY(top + height / 2 + deltaSpacing);

		View arrowUp = ViewFactory.createTypedImage((short) 215, GameCanvas.width, top, 24, 0, (byte) 41).setVisible(false);
		menu.insertChild(arrowUp, false, null);
		View arrowDown = ViewFactory.createTypedImage((short) 212, GameCanvas.width, top + height, 40, 0, (byte) 42).setVisible(false);
		menu.insertChild(arrowDown, false, null);

		for (int i = 0; i < actions.length; i++) {
			View button = ViewFactory.createButton(labels[i], actions[i], 0, 0, new short[] { 218, 220, 219 }, listener, 3, (byte) 1);
			list.insertChild(button, false, null);
		}

		list.setActive(true);
		menu.insertChild(list, false, null);
		menu.setActive(true);

		return menu;
	}

	/**
	 * Format: a row count byte, then per row a column count byte and that many UTF names. Stars
	 * and flags start at zero. A read error returns false with the arrays only partly filled.
	 */
	private boolean loadLevels(String fileName) {
		DataInputStream dis = Resources.openResource(fileName);

		try {
			int rows = dis.readByte();
			levelNames = new String[rows][];
			levelStars = new short[rows][];
			levelFlags = new byte[rows][];
			for (int i = 0; i < rows; i++) {
				int columns = dis.readByte();
				levelNames[i] = new String[columns];
				levelStars[i] = new short[columns];
				levelFlags[i] = new byte[columns];

				for (int j = 0; j < columns; j++) {
					levelNames[i][j] = dis.readUTF();
					levelStars[i][j] = 0;
					levelFlags[i][j] = 0;
				}

			}

			dis.close();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// a level opens once the level before it has a rating of at least 3
	private boolean isLevelOpen(int row, int column) {
		// Row 1, column 0 opens once the last level of row 0 has a rating of 3 or more.
		if (debugMode) {
			return true;
		}

		if (row >= levelFlags.length)
			return false;

		if (column >= levelFlags[row].length)
			return false;

		if (column == 0) {

			if (row == 0)
				return true;

			if (levelFlags[row - 1][levelFlags[row - 1].length - 1] >= 3)
				return true;

			return false;
		}

		if (levelFlags[row][column - 1] >= 3) {
			return true;
		}

		return false;
	}

	private static final String repeatStars(int n) {
		String s = "";
		for (int i = 0; i < n; i++) {
			s = s + "*";
		}

		return s;
	}

	/**
	 * Builds a horizontal pager with one map image and one level list per row. Rows whose first
	 * level is locked get a lock image and are disabled, and the current row and level are
	 * preselected.
	 */
	private void buildLevelSelect() {

		int mapHalfHeight = Resources.getHeight((short) 225) / 2;

		View container = new View();
		container.setActive(true);
		root.insertChild(container, false, null);

		View imagePanel = new View();
		imagePanel.setActive(true);

		Layout pager = new Layout((byte) 1, GameCanvas.width, GameCanvas.width,
				GameCanvas.width);

		imagePanel.addComponent(pager);

		View mapContainer = new View();
		mapContainer.setActive(true);
		Layout mapLayout = new Layout((byte) 1, GameCanvas.width, GameCanvas.width, Resources.getWidth((short) 225)
				- Resources.getWidth((short) 225) / 8);
		mapContainer.addComponent(mapLayout);

		mapContainer.setPosition(GameCanvas.centerX, mapHalfHeight);

		int mapTop = mapHalfHeight + mapHalfHeight;

		int titleTop = mapTop + GameCanvas.height / 15;

		View title = new View();

		title.addComponent(new ImageComponent((short) 266));
		title.addComponent(new TextComponent(getString(25), (byte) 1));
		title.setPosition(GameCanvas.centerX, titleTop);

		View arrowLeft = ViewFactory.createTypedImage((short) 213, -GameCanvas.centerX, 0,
				6, 0, (byte) 41)
				.setVisible(false);

		View arrowRight = ViewFactory.createTypedImage((short) 214, GameCanvas.centerX, 0,
				10, 0, (byte) 42)
				.setVisible(false);

		title.insertChild(arrowLeft, false, null);
		title.insertChild(arrowRight, false, null);

		mapLayout.setArrows(arrowLeft, arrowRight, true);

		container.insertChild(title, false, null);

		container.insertChild(mapContainer, false, null);

		int screenTop = titleTop + GameCanvas.height / 15;
		int height = GameCanvas.contentBottom - screenTop;

		View arrowUp = ViewFactory.createTypedImage((short) 215, GameCanvas.width, screenTop, 24, 0, (byte) 41)
				.setVisible(false);
		View arrowDown = ViewFactory.createTypedImage((short) 212, GameCanvas.width, screenTop + height, 40, 0, (byte) 42)
				.setVisible(false);

		container.insertChild(arrowUp, false, null);
		container.insertChild(arrowDown, false, null);

		imagePanel.setPosition(GameCanvas.centerX, screenTop + height / 2);

		int index = 0;

		for (int r = 0; r < levelNames.length; r++) {
			View block = new View();

			Layout levelList = new Layout((byte) 3, height, Resources
					.getImage((short) 218).getWidth(), Resources
					.getImage((short) 218).getHeight() + 5);

			if (trialMode && !(licensed)) {
				levelList.touchMode = true;
			}

			levelList.setArrows(arrowUp, arrowDown, true);
			levelList.layout();

			block.addComponent(levelList);
			imagePanel.insertChild(block, false, null);

			View mapBlock = ViewFactory.createImage((short) (r + 225), 0, 0, 3, 0);
			if (!isLevelOpen(r, 0)) {
				mapBlock.addComponent(new ImageComponent((short) 246));
			}
			mapContainer.insertChild(mapBlock, false, null);

			if ((selectedLevel >> 16) == r) {
				mapLayout.select(mapBlock);
				pager.select(block);
			}

			if (!isLevelOpen(r, 0)) {
				block.setEnabled(false);
				mapBlock.setEnabled(false);
			}

			// index runs across all rows, so string 400 + index is each level's name in row-major
			// order.
			for (int c = 0; c < levelNames[r].length; c++, index++) {

				// Open levels show their name, one star per rating point, and the stored score
				// times 10; locked levels get an empty label.
				String label = isLevelOpen(r, c) ? getString(index + 400) + "\n"
						+ repeatStars(levelFlags[r][c])
						+ " " + levelStars[r][c] * 10 : "";

				View levelButton = ViewFactory.createButton(label, (byte) 40, 0, 0, new short[] {
						218, 220, 219 }, this, 3, (byte) 1);

				block.addChild(levelButton);
				container.update(this);

				if (!isLevelOpen(r, c)) {
					ViewFactory.setImages(levelButton, new short[] { 217, 217, 217 });
					View lock = new View();
					lock.addComponent(new ImageComponent((short) 246));
					levelButton.addChild(lock);
					levelButton.setEnabled(false);
				}

				// highlight selections
				if ((selectedLevel >> 16) == r && (selectedLevel & 0xff) == c) {

					levelList.select(levelButton);
				}

				Props.put(levelButton, "level", (r << 16) + c);
			}
		}

		container.addChild(imagePanel);

		if (trialMode && !(licensed)) {
			buttonVisible[0] = false;
		}
	}

	/**
	 * Draws the empty bar, then the full bar clipped to the star count: 22 pixels per star, 5 more
	 * for any stars, and 5 more from five stars up. Three stars give 71 and five give 120. A
	 * negative time hides the number.
	 */
	static void drawBar(Graphics g, int x, int y, int amount, int time) {
		g.drawImage(Resources.getImage((short) 274), x, 10, 3);

		g.setClip(x
				- (Resources.getImage((short) 274).getWidth() >> 1), 10
				- (Resources.getImage((short) 274).getHeight() >> 1), (amount * 22 + (amount > 0 ? 5
				: 0))
				+ (amount < 5 ? 0 : 5), Resources.getImage(
				(short) 274).getHeight());

		g.drawImage(Resources.getImage((short) 275), x, 10, 3);
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);

		if (time >= 0) {
			fonts[1].drawString(g, "" + time, x, 30, 3);
		}
	}

	/**
	 * While the overlay is open, only presses (event 5) act: resume closes it, options and quit
	 * request a page change, and sound toggles. Input is reset either way.
	 */
	public final void onMenuAction(View command, int eventType) {
		if (overlayActive) {
			switch (eventType) {
				case 5:

					if (command.type == 45) {
						closeOverlay();
					} else if (command.type == 6) {
						pendingOverlayAction = OVERLAY_OPTIONS;
					} else if (command.type == 9) {
						pendingOverlayAction = OVERLAY_QUIT;
					} else if (command.type == 39) {
						toggleSound(command);
					}
					break;
			}

			resetMenu();

			return;
		}

		switch (state) {

			case 2:
				loadLanguage("/language", langCodes[command.type], -1);
				nextState = 3;
				return;

			case 5:
				switch (eventType) {
					case 5:

						// The main menu is disabled at once so that no second press is taken
						// before the state changes.
						languageMenu.setEnabled(false);

						if (command.type == 1) {

							advanceLevel(false);

						} else if (command.type == 9) {

							host.quit();
						} else if (command.type == 7) {
							nextState = 7;
						} else if (command.type == 8) {
							nextState = 8;
						} else if (command.type == 6) {
							nextState = 6;
						} else if (command.type == 47) {
							nextState = 20;
						} else {
							nextState = 5;
						}
						break;

				}
				break;

			case 6:
				if (command.type == 39 && eventType == 5) {
					toggleSound(command);

					resetMenu();
				}
				break;

			case 13:
				if (command.type == 40) {
					selectedLevel = Props.get(command, "level", -1);

					// The full game sends any packed level above 1 to the link screen, for example
					// row 0 column 2, or any level in a later row. Column 0 opens the row's intro
					// panel, and other columns go to the rules.
					if (fullGame && selectedLevel > 1) {
						nextState = 21;
					} else if ((selectedLevel & 0xff) == 0) {
						nextState = 16;
					} else {
						nextState = 17;
					}
				}
				break;
		}
	}

	private void applyStateLabels(int state) {
		// stateLabels holds two soft button label ids per state, left then right, so a state reads
		// entries state*2 and state*2+1. For example, state 5 reads entries 10 and 11, which give
		// labels 1 and 6. Any negative id, -2 included, hides that button. The table has 44
		// entries, so it covers states 0 to 21 only.
		setLabels(stateLabels[state << 1], stateLabels[(state << 1) + 1]);
	}

	/**
	 * A negative id hides that button; otherwise the string is looked up through getString.
	 */
	final void setLabels(int label1, int label2) {
		setLabelTexts((label1 >= 0) ? getString(label1) : null,
				(label2 >= 0) ? getString(label2) : null);
	}

	private void setLabelTexts(String label1, String label2) {
		if (label1 == null) {
			buttonVisible[MENU_O] = false;
		} else {
			buttonVisible[MENU_O] = true;
			buttonLabels[MENU_O] = label1;
		}
		if (label2 == null) {
			buttonVisible[MENU_X] = false;
		} else {
			buttonVisible[MENU_X] = true;
			buttonLabels[MENU_X] = label2;
		}
	}

	/**
	 * Uses the cache filled by loadLanguage when the device caches strings, and otherwise reads
	 * from the language file each time.
	 */
	static String getString(int index) {
		return Device.cacheStrings ? cachedStrings[index] : readString(index);
	}

	private static String[] cachedStrings;

	/**
	 * Sounds stop only when the track changes, so queueing the playing track again keeps it going.
	 * Track -1 leaves nothing to start.
	 */
	private void queueTrack(int track, boolean loop) {
		if (Device.musicEnabled) {
			if (pendingTrack != track) {
				Device.stopSounds();
			}
			pendingTrack = track;
			pendingLoop = loop;
		}
	}

	public final void playTrack(int track) {
		if (soundOn && Device.sfxEnabled && !Device.isPlaying(trackSounds[track])) {
			Device.play(trackSounds[track], 1);
		}
	}

	/**
	 * Record format: version byte 4, a row count, then per row a column count followed by a stars
	 * short and a flags byte for each level. Write errors are only printed.
	 */
	final void saveProgress() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			dos.writeByte(4);

			dos.writeByte(levelStars.length);
			for (byte r = 0; r < levelStars.length; r++) {
				dos.writeByte(levelStars[r].length);
				for (byte c = 0; c < levelStars[r].length; c++) {
					dos.writeShort(levelStars[r][c]);
					dos.writeByte(levelFlags[r][c]);
				}

			}

			Resources.saveRecord("jojorms", bos);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only version 4 with a matching row count is read. A row whose column count differs stops the
	 * read, and the rows after it keep their zeroed values.
	 */
	private void loadProgress() {
		DataInputStream lis;

		if ((lis = Resources.loadRecord("jojorms")) == null) {
			return;
		}

		try {
			int version = lis.readByte();
			if (version != 4) {
				return;
			}

			if (lis.readByte() == levelStars.length) {
				for (byte r = 0; r < levelStars.length; r++) {
					if (lis.readByte() == levelStars[r].length) {
						for (byte c = 0; c < levelStars[r].length; c++) {
							levelStars[r][c] = lis.readShort();
							levelFlags[r][c] = lis.readByte();
						}
					} else {
						break;
					}
				}
			}

			lis.close();
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Joins an earlier key name and a new one with a slash: "X" and string 40 give "X/ " followed
	 * by that string; a null key yields the string alone.
	 */
	private static String appendSuffix(String key, int resource) {
		String s = (key != null) ? key + "/ " : "";
		s += getString(resource);
		return s;
	}

	/**
	 * Fills each key placeholder with the names of the device's keys. Directions get the joystick
	 * name from strings 36 to 39 and the numeric name from 40 to 43. The ok key starts from a fire
	 * label, and each key kind present adds its name.
	 */
	final String buildHelpText() {
		String id[] = { "{left}", "{right}", "{up}", "{down}", "{ok}" };
		int resource[] = { 36, // left
					37, // right
					38, // up
					39, // down
					44
				};

		String text = getString(trialMode ? 478 : 35);

		for (int i = 0; i < id.length; i++) {
			String appendage = null;
			if (resource[i] == 44) {
				appendage = getString(Device.altFireLabel ? 49 : 47);

				if (Device.altFireLabel && langIndex == 1) {
					appendage = "A";
				}

				if (Device.hasCenterKey) {
					appendage = appendSuffix(appendage, 45);
				}
				if (Device.hasFireKey) {
					appendage = appendSuffix(appendage, 44);
				}
				if (Device.hasNumericKeys) {
					appendage = appendSuffix(appendage, 46);
				}
			} else {
				if (Device.hasJoystick) {
					appendage = appendSuffix(null, 36 + (resource[i] - 36));
				}
				if (Device.hasNumericKeys) {
					appendage = appendSuffix(appendage, 40 + (resource[i] - 36));
				}
			}

			// Used when the device reports none of the key kinds checked above.
			if (appendage == null) {
				appendage = "NULL!! SET KEYS IN BOXGEN!";
			}

			text = replaceAll(id[i], appendage, text);
		}

		return text;
	}

	/**
	 * Replaces occurrences one at a time, searching again from the start after each replacement.
	 */
	private static String replaceAll(String from, String to, String text) {
		int idx;

		while ((idx = text.indexOf(from)) >= 0) {
			text = text.substring(0, idx) + to + text.substring(idx + from.length());
		}

		return text;
	}

	/**
	 * The property is a comma list; en-US counts as en-GB, and any entry that contains a known
	 * code selects it. "fr-FR,en-US" gives [1, 0]. A missing property, or no match, offers every
	 * language.
	 */
	private int[] readLanguages() {
		String languageString = getAppProperty("C2M-LangList");

		if (languageString == null) {
			int selected[] = new int[langCodes.length];

			for (int i = 0; i < selected.length; i++) {
				selected[i] = i;
			}

			return selected;
		}

		String codes[] = split(languageString, ",");

		for (int i = 0; i < codes.length; i++) {
			if (codes[i].indexOf("en-US") >= 0) {
				codes[i] = "en-GB";
			}
		}

		Vector sub = new Vector();
		for (int i = 0; i < codes.length; i++) {
			for (int j = 0; j < langCodes.length; j++) {
				if (codes[i].indexOf(langCodes[j]) >= 0) {
					sub.addElement(Integer.toString(j));
				}
			}
		}
		if (sub.size() == 0) {
			int selected[] = new int[langCodes.length];

			for (int i = 0; i < selected.length; i++) {
				selected[i] = i;
			}

			return selected;
		}

		int selected[] = new int[sub.size()];
		for (int i = 0; i < selected.length; i++) {
			selected[i] = Integer.parseInt((String) sub.elementAt(i));
		}

		return selected;
	}

	/**
	 * A link needs both the setup property and the URL for the current language. The setup text
	 * must then contain "menu" for the menu link or "exit" for the exit link.
	 */
	private boolean hasLink(boolean menu) {
		String setup = getAppProperty("C2M-BuySetup");
		String url = getAppProperty("C2M-URL-" + langCodes[langIndex]);

		if (setup == null || setup.length() == 0 || url == null || url.length() == 0) {
			return false;
		}

		if (menu) {
			if (setup.indexOf("menu") >= 0) {
				return true;
			}
		} else {
			if (setup.indexOf("exit") >= 0) {
				return true;
			}
		}

		return false;
	}

	private String getAppProperty(String key) {
		return host.midlet.getAppProperty(key);
	}

	/**
	 * Masking off bit 0x8000 turns a prefix match from findLanguage into a plain index, and an
	 * unknown code falls back to 0. The file is read as an int length followed by that many bytes.
	 */
	private static void loadLanguage(String path, String code, int unused) {
		int sel = -1;

		try {
			if (sel < 0 && (sel = findLanguage(code)) == -1) {
				sel = 0;
			}

			langIndex = (byte) (sel & 0x7fff);

			String fileName = path + "." + langCodes[langIndex];

			InputStream is = fileName.getClass().getResourceAsStream(fileName);

			DataInputStream dis = new DataInputStream(is);
			int fileLength = dis.readInt();
			langData = new byte[fileLength];

			int bytesRead = 0;
			while ((bytesRead += dis.read(langData, bytesRead, fileLength
					- bytesRead)) < fileLength) {
			}
			dis.close();
		} catch (IOException ioe) {
		}

		// langStream wraps the whole buffer so that readString can reset() to offset 0 for every
		// lookup.
		langStream = new DataInputStream(new ByteArrayInputStream(langData));

		collectGarbage();

		// Caching reads the first 480 strings once; the stream is then closed and nulled, so later
		// lookups go only through the cache.
		if (Device.cacheStrings) {
			cachedStrings = new String[480];
			for (int i = 0; i < cachedStrings.length; i++) {
				cachedStrings[i] = readString(i);
			}

			try {
				langStream.close();
			} catch (Exception e) {
			}
			langStream = null;
		}

		if (langIndex == 1) {
			Device.setFrenchMode();
		}
	}

	// returns the exact match index, or a prefix match index with bit 0x8000 set, or -1
	private static int findLanguage(String language) {
		int id = -1;
		try {
			if (language == null) {

				language = System.getProperty("microedition.locale");
			}
		} catch (Exception e) {
			language = null;
		}

		if (language != null) {
			for (int i = 0; i < langCodes.length; i++) {
				if (langCodes[i].toLowerCase().compareTo(
						language.toLowerCase()) == 0) {
					id = i;
					break;
				}
			}
			// Prefix fallback compares the first two letters, so "de-AT" returns 2 with bit 0x8000
			// set.
			if (id == -1) {
				for (int i = 0; i < langCodes.length; i++) {
					if (langCodes[i].toLowerCase().substring(0, 2)
							.compareTo(
									language.toLowerCase().substring(
											0, 2)) == 0) {
						return i | 0x8000;
					}
				}
			}
		}
		return id;
	}

	/**
	 * Ids 0 and 1 come from langStrings. For other ids, the int at (id - 2) times 4 gives a skip
	 * distance counted from just after that int, then two bytes are skipped before the UTF string.
	 * For id 5, the int at bytes 12 to 15 is read and the skip starts at 16. Returns null on a
	 * read error.
	 */
	private static String readString(int idx) {
		try {
			if (idx <= 1) {
				return langStrings[idx][langIndex];
			}
			idx -= 2;

			// offset table of ints, then the text entries
			langStream.reset();
			langStream.skip(idx << 2);

			int pos = langStream.readInt();

			langStream.skip(pos);

			langStream.skip(2);
			return langStream.readUTF();
		} catch (IOException ioe) {
		}
		return null;
	}

	/**
	 * The result always has at least one element, and empty pieces are kept: "a,,b" gives "a", ""
	 * and "b".
	 */
	private String[] split(String text, String separator) {
		int s;
		Vector sub = new Vector();

		while ((s = text.indexOf(separator)) >= 0) {
			sub.addElement(text.substring(0, s));
			text = text.substring(s + separator.length());
		}
		sub.addElement(text);

		String[] result = new String[sub.size()];
		if (sub.size() > 0) {
			for (int i = 0; i < sub.size(); i++) {
				result[i] = (String) sub.elementAt(i);
			}
		}

		return result;
	}

}
