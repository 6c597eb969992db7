import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A show: models on the runway (board) dressed from three racks (pieceList) against the clock.
 * MainScreen builds the views and runs the keys and the timer; this class holds the rules.
 */
public final class GameScreen implements MenuListener {

	// y of a piece of each category (tops, bottoms, shoes) on a model, from her centre
	private static final int[] PLACE_Y = { -95, -35, 90 };

	static int boardOffset;

	MainScreen screen;
	// 5 waiting, 4 intro, 1 playing, 6/7 tools, 2 result pages
	int mode;
	int step;
	int loadStep;
	int focusIndex;
	int currentItem;

	int timeLimit;
	int timeLeft;
	int bonusTime;
	int alertTime;
	int score;
	int shownScore;
	int stars;
	int boardTop;

	byte minPieces;
	byte firstStep;
	byte[] pieceTypes;
	byte[] unlockedTools;
	private int goal;
	private int moves;
	private int starScore;
	private int introText;
	private int tipText;

	private int dressed;
	private int movesUsed;
	private int bonus;
	private int tools;
	// string id of why the show ended
	private int reason;
	// style of item i per category
	private byte[][] styles;
	private byte[][] combos;

	View rootLayer, gameLayer, boardLayer, board, pieceList, pieceButtons, hintButton, hintLabel, popup;
	View timeLabel, scoreLabel, goalLabel, movesLabel, bonusLabel, alertLabel;
	View resultPanel, resultTitle, resultBody, introView;
	View[] focusGroups;
	View heldPiece, heldSlot, clickedView, droppedView;
	// the piece of the last drop (findTarget)
	View dragged;

	GameScreen(MainScreen screen, String name) {
		this.screen = screen;
		// Stays 5 until MainScreen builds the views and sets another mode.
		mode = 5;
		boardTop = Resources.getHeight((short) 251);
		try {
			DataInputStream in = Resources.openResource(name);
			timeLimit = in.readInt();
			minPieces = in.readByte();
			pieceTypes = readBytes(in);
			goal = in.readShort();
			moves = in.readShort();
			starScore = in.readShort();
			firstStep = in.readByte();
			unlockedTools = readBytes(in);
			introText = in.readShort();
			tipText = in.readShort();
			in.close();
		} catch (IOException e) {
		}
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// The length is one signed byte, so a block holds at most 127 bytes.
		byte[] bytes = new byte[in.readByte()];
		in.readFully(bytes);
		return bytes;
	}

	final void loadStyles(String name) {
		try {
			DataInputStream in = Resources.openResource(name);
			styles = new byte[3][];
			for (int c = 0; c < 3; c++) {
				styles[c] = readBytes(in);
			}
			in.close();
		} catch (IOException e) {
		}
	}

	final void loadCombos(String name) {
		try {
			DataInputStream in = Resources.openResource(name);
			// A count byte, then three item indexes per combo: top, bottom and shoes.
			combos = new byte[in.readByte()][3];
			for (int i = 0; i < combos.length; i++) {
				in.readFully(combos[i]);
			}
			in.close();
		} catch (IOException e) {
		}
	}

	// one Sequence per item: byte frames, short frame time, the frame ids
	static Sequence[] loadSequences(String name) {
		Sequence[] items = null;
		try {
			DataInputStream in = Resources.openResource(name);
			items = new Sequence[in.readByte()];
			for (int i = 0; i < items.length; i++) {
				short[] frames = new short[in.readByte()];
				int time = in.readShort();
				for (int j = 0; j < frames.length; j++) {
					frames[j] = in.readShort();
				}
				items[i] = new Sequence(frames, time);
			}
			in.close();
		} catch (IOException e) {
		}
		// Returns null if the resource can't be read. After a partial read, the remaining entries
		// stay null.
		return items;
	}

	final int getBoardY() {
		return boardTop + Resources.getHeight((short) 231) + 10;
	}

	// a model: a holder boardOffset below the board's line with her body and three places
	final View placePiece(View board, int style, View before) {
		View model = new View((byte) 29);
		Props.put(model, "style", style);
		View holder = new View().setPosition(0, boardOffset);
		holder.addChild(new View((byte) 28).addComponent(new ImageComponent((short) (280 + style))).addComponent(new StageHandler(this)));
		for (int i = 0; i < 3; i++) {
			// Children 1-3 of the holder are the places. Child 0 is the body, which movePiece
			// skips.
			holder.addChild(new View((byte) 12));
		}
		model.addChild(holder);
		board.insertChild(model, false, before);
		return model;
	}

	// models among the group's children (the only depth used) with that style, -1 all
	static int countPieces(View group, int depth, int style) {
		int n = 0;
		for (View v = group.firstChild; v != null; v = v.nextSibling) {
			if (style == -1 || Props.get(v, "style", -1) == style) {
				n++;
			}
		}
		return n;
	}

	static View getCursor(View board) {
		return Layout.find(board).selected;
	}

	private static View newPiece(int category, int item) {
		View piece = new View((byte) 11).addComponent(Sequence.sequences[0][category + 1][item]);
		Props.put(piece, "stage", category);
		Props.put(piece, "item", item);
		return piece;
	}

	// a random item of the slot's category; with matching, one of the selected model's style
	final void fillSlot(View slot, boolean matching) {
		int category = Props.get(slot, "stage", 0);
		int n = styles[category].length;
		// Starts at a random item and walks forward, wrapping, at most n steps. For example, with
		// n 5, a start at 3 and a match at 1, the walk goes 3, 4, 0, 1. If nothing matches, it
		// ends on the random start.
		int item = RandomUtil.nextInt(0, n);
		for (int i = 0; matching && i < n && styles[category][item] != Props.get(getCursor(board), "style", -1); i++) {
			item = (item + 1) % n;
		}
		View holder = slot.findChild((byte) 30);
		holder.removeChildren();
		holder.addChild(newPiece(category, item));
	}

	final View rotatePiece(boolean forward, View piece) {
		int category = Props.get(piece, "stage", 0);
		int n = styles[category].length;
		// Going back adds n-1, so the modulo stays non-negative. Item 0 of 4 goes to 3.
		return newPiece(category, (Props.get(piece, "item", 0) + (forward ? 1 : n - 1)) % n);
	}

	final View findTarget(View place) {
		return dragged;
	}

	// target a free place of the model parent, or (rotating) the rack piece that piece replaces
	final void movePiece(View piece, View target, View parent) {
		// A rack piece is replaced in place. heldPiece follows it so the held piece stays valid.
		if (target.type == 11) {
			target.parent.insertChild(piece, false, target);
			target.parent.removeChild(target);
			if (heldPiece == target) {
				heldPiece = piece;
			}
			return;
		}
		int category = Props.get(piece, "stage", 0);
		View[] places = target.parent.getChildren();
		// A model takes one piece per category. A second piece of the same category is refused and
		// costs no move.
		for (int i = 1; i < 4; i++) {
			if (places[i].firstChild != null && Props.get(places[i].firstChild, "stage", -1) == category) {
				return;
			}
		}
		// Type 13 marks the place as taken, so findChild(12) finds the next free place. When none
		// is left, she is dressed.
		target.type = 13;
		target.addChild(piece.setPosition(-35, PLACE_Y[category]));
		movesUsed++;
		screen.playTrack(5);
		fillSlot(pieceList.getChildren()[category], false);

		if (parent.findChild((byte) 12) == null) {
			// dressed: 100 a piece of her style, 300 more for all three, 500 more for a combo
			int style = Props.get(parent, "style", 0);
			int[] items = new int[3];
			int points = 0;
			for (int i = 1; i < 4; i++) {
				int c = Props.get(places[i].firstChild, "stage", 0);
				items[c] = Props.get(places[i].firstChild, "item", 0);
				if (styles[c][items[c]] == style) {
					points += 100;
				}
			}
			// All three of her style gives 300 + 300 = 600. With a combo as well, it gives 1100.
			int extra = (points == 300) ? 300 : 0;
			for (int i = 0; i < combos.length; i++) {
				if (combos[i][0] == items[0] && combos[i][1] == items[1] && combos[i][2] == items[2]) {
					extra += 500;
					bonusTime = 2000;
				}
			}
			bonus += extra;
			score += points + extra;
			// With a starScore of 400, a score of 1300 gives 3 stars.
			stars = Math.min(5, score / starScore);
			dressed++;
			// she leaves, a new model takes her place
			View model = placePiece(board, pieceTypes[RandomUtil.nextInt(0, pieceTypes.length)], parent.nextSibling);
			// The new model takes the selection only if the leaving one had it, and before she is
			// released.
			if (parent.isActive()) {
				Layout.find(board).select(model);
			}
			parent.release();
		}
		updateLabels();
		// The goal is checked first, so a last move that reaches it counts as a win.
		if (dressed >= goal) {
			endLevel(60);
		} else if (movesUsed >= moves) {
			endLevel(61);
		}
	}

	private void updateLabels() {
		ViewFactory.setText(scoreLabel, "" + score);
		ViewFactory.setText(goalLabel, dressed + "/" + goal);
		ViewFactory.setText(movesLabel, "" + (moves - movesUsed));
	}

	private void endLevel(int why) {
		reason = why;
		setMode(2);
		showStep(2);
	}

	// the place blinks for a moment
	final void highlight(View place) {
		final Blinker blinker = new Blinker(true);
		place.addComponent(blinker).addComponent(new Component() {
			long end = System.currentTimeMillis() + 1200;

			void update(MainScreen s) {
				if (System.currentTimeMillis() > end) {
					blinker.setState(2);
					// Both components finish, and the view drops them at its next update.
					setState(2);
				}
			}

			void paint(Graphics g, int x, int y) {
			}
		});
	}

	// dir 1 up (the next group), 2 down, wrapping, passing over disabled groups and skip
	final int moveFocus(View[] groups, int dir, int index, int skip) {
		int i = index;
		do {
			// Adding length-1 steps back without a negative modulo. If no other group is enabled,
			// the loop stops at index and the focus stays where it was.
			i = (i + (dir == 1 ? 1 : groups.length - 1)) % groups.length;
		} while (i != index && (i == skip || !groups[i].hasState(2)));
		groups[index].setActive(false);
		groups[i].setActive(true);
		return i;
	}

	public final void onMenuAction(View command, int eventType) {
		switch (command.type) {
			case 26:
				if (heldPiece == null) {
					// take the rack's piece; the other rack buttons wait
					heldSlot = pieceList.getChildren()[Props.get(command, "stage", 0)];
					heldPiece = heldSlot.findChild((byte) 11);
					enableRacks(true, command);
				} else {
					View model = getCursor(board);
					movePiece(heldPiece, model.findChild((byte) 12), model);
					heldPiece = null;
					// The racks come back only while the show is playing.
					enableRacks(mode == 1, null);
				}
				break;

			case 31:
				showPopup(true);
				break;

			default:
				// a tool, once a level
				command.setEnabled(false);
				// The button is disabled, so each tool is used once a level. Types below 5 give
				// mode 6; the others give mode 7.
				ViewFactory.setText(hintLabel, "" + --tools);
				setMode(command.type < 5 ? 6 : 7);
				break;
		}
	}

	private void enableRacks(boolean on, View only) {
		for (View v = pieceButtons.firstChild; v != null; v = v.nextSibling) {
			v.setEnabled(on && (only == null || v == only));
		}
	}

	final void unlockTool(int id) {
		short image = (short) (290 + id);
		popup.addChild(ViewFactory.createButton(null, (byte) id, 0, 0, new short[] { image, image, image }, this, 3, (byte) 0));
		ViewFactory.setText(hintLabel, "" + ++tools);
		// touch handsets move no focus: the hint button and the tools take taps
		hintButton.setActive(screen.trialMode);
		Layout.find(popup).touchMode = screen.trialMode;
	}

	final void showPopup(boolean open) {
		popup.setVisible(open).setExpanded(open).setActive(open);
		// The game runs only while the popup is closed in mode 1.
		setRunning(!open && mode == 1);
	}

	final void cycleItem(boolean next) {
		// +2 mod 3 is one step back, so 0 goes to 2.
		currentItem = (currentItem + (next ? 1 : 2)) % 3;
	}

	// rack i blinks (-1 none)
	final void showItem(int i) {
		View[] slots = pieceList.getChildren();
		for (int j = 0; j < 3; j++) {
			// Every rack loses its blinker first, so at most one rack blinks.
			Blinker blinker = Blinker.find(slots[j]);
			if (blinker != null) {
				slots[j].removeComponent(blinker);
			}
			if (j == i) {
				slots[j].addComponent(new Blinker(true));
			}
		}
	}

	final void selectStage(int i) {
		// In mode 7, the new item matches the selected model's style.
		fillSlot(pieceList.getChildren()[i], mode == 7);
		setMode(1);
	}

	final void setRunning(boolean b) {
		gameLayer.setActive(b);
		pieceButtons.setEnabled(b);
		enableRacks(b, null);
		hintButton.setEnabled(b && tools > 0);
		// also fills the labels at load
		updateLabels();
	}

	final void setWarning(boolean on) {
		TextComponent text = (TextComponent) timeLabel.findComponent((byte) 2);
		if (on && text.color == -1) {
			// Colour -1 means the warning is not on yet, so alertTime holds the time left at the
			// moment it first turns on.
			alertTime = timeLeft;
		}
		text.color = on ? 0xff0000 : -1;
		// MainScreen turns the warning off when time is up
		if (!on) {
			endLevel(59);
		}
	}

	// a mode change consumes the action that caused it
	final void setMode(int m) {
		mode = m;
		screen.resetMenu();
		showPopup(false);
		rootLayer.setVisible(m != 2);
		resultPanel.setVisible(m == 2).setEnabled(m == 2).setActive(m == 2);
		// Only modes 6 and 7 blink the current rack.
		showItem(m > 5 ? currentItem : -1);
		if (m == 4) {
			rootLayer.addChild(introView.setActive(true));
		}
	}

	final void confirm() {
		introView.release();
		if (firstStep == 7) {
			setMode(2);
			showStep(7);
		} else {
			setMode(1);
		}
	}

	private static View text(String s, int x, int y, int font) {
		return ViewFactory.createText(s, (byte) 0, x, y, 3, (byte) font, 340, -1, false);
	}

	final void showStep(int s) {
		step = s;
		if (resultPanel == null) {
			// at load: the intro, titled with the show's number
			int n = (screen.selectedLevel & 0xff) + 1;
			// selectedLevel holds the row in bits 16 and up and the column in the low byte. The
			// rows before it add their lengths. For example, row 2, column 3 with rows of 10 gives
			// show 24.
			for (int r = screen.selectedLevel >> 16; r > 0; r--) {
				n += screen.levelStars[r - 1].length;
			}
			introView = new View().setPosition(GameCanvas.centerX, GameCanvas.centerY).addComponent(new ImageComponent((short) 264)).addComponent(new StageHandler(this));
			introView.addChild(text(MainScreen.getString(71) + " " + n, 0, -110, 1));
			introView.addChild(text(MainScreen.getString(introText), 0, 0, 2));
			introView.addChild(text(MainScreen.getString(72), 0, 115, 0));
			return;
		}
		int title;
		String body;
		switch (s) {
			case 2:
				title = 62;
				body = MainScreen.getString(reason);
				break;
			case 3:
				title = 63;
				body = replace(replace(MainScreen.getString(64), "{dressed}", "" + dressed), "{goal}", "" + goal);
				break;
			case 4:
				title = 65;
				body = "" + bonus;
				break;
			case 5:
				title = 66;
				body = "" + score;
				break;
			case 6: {
				// the last page: keep the best, save, leave
				int r = screen.selectedLevel >> 16;
				int c = screen.selectedLevel & 0xff;
				if (stars > screen.levelFlags[r][c]) {
					screen.levelFlags[r][c] = (byte) stars;
				}
				// The best score is kept as score / 10 to fit a short.
				if (score / 10 > screen.levelStars[r][c]) {
					screen.levelStars[r][c] = (short) (score / 10);
				}
				screen.saveProgress();
				screen.barValue = (byte) stars;
				screen.barTicks = (short) (score / 10);
				// Three stars or more lead to 14; fewer lead to 15.
				screen.setNext(stars >= 3 ? 14 : 15);
				return;
			}
			case 7:
				title = 70;
				body = MainScreen.getString(tipText);
				break;
			default:
				title = 67;
				// stars is at most 5, so the substring stays in range.
				body = "*****".substring(0, stars) + (stars >= 3 ? "\n" + MainScreen.getString(68) : "");
				break;
		}
		resultTitle.removeChildren();
		resultBody.removeChildren();
		// the title takes the page's taps on touch handsets
		resultTitle.addChild(text(MainScreen.getString(title), GameCanvas.centerX, 350, 1).addComponent(new StageHandler(this)));
		resultBody.addChild(text(body, GameCanvas.centerX, 480, 2));
	}

	private static String replace(String text, String key, String value) {
		int i = text.indexOf(key);
		// Only the first occurrence is replaced.
		return (i < 0) ? text : text.substring(0, i) + value + text.substring(i + key.length());
	}
}
