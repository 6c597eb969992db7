import javax.microedition.lcdui.Graphics;

/**
 * Touch in a show: on a rack slot a tap clicks its piece and a drag carries it to a model; on a
 * model's body a tap selects her; on the intro or a result page a tap does what FIRE does.
 */
public final class StageHandler extends Component {

	private GameScreen game;
	// the piece a drag from this slot carries
	private View carried;

	StageHandler(GameScreen game) {
		type = 7;
		this.game = game;
	}

	void update(MainScreen screen) {
		// Does nothing unless screen.trialMode is set.
		if (!screen.trialMode) {
			return;
		}
		// A tap anywhere this frame; each case below tests the point itself.
		boolean tap = TouchInput.isTouchedIn(0, 0, GameCanvas.width, GameCanvas.height);
		boolean running = game.gameLayer.isActive();
		switch (view.type) {
			case 28:
				if (running && tap && view.contains(TouchInput.x, TouchInput.y)) {
					game.clickedView = view;
				}
				return;

			case 23: {
				View holder = view.findChild((byte) 30);
				View rack = view.firstChild;
				// A drag starts only while the pointer is held after a press on the rack; carried
				// keeps it from restarting each frame.
				if (carried == null && running && TouchInput.touchState == 1 && rack.contains(TouchInput.pressX, TouchInput.pressY)) {
					// over everything while it moves
					game.rootLayer.addChild(carried = holder.firstChild);
				}
				if (carried != null) {
					if (TouchInput.touchState == 1) {
						// The offset keeps the piece under the finger rather than hanging from its
						// corner.
						carried.setPosition(TouchInput.x - 35, TouchInput.y - 30);
						return;
					}
					// released: the piece goes back, and onto the model under the pointer
					holder.addChild(carried.setPosition(0, 0));
					// If several models contain the point, the last one in the board wins.
					for (View model = game.board.firstChild; model != null; model = model.nextSibling) {
						if (running && model.findChild((byte) 28).contains(TouchInput.x, TouchInput.y)) {
							game.droppedView = model;
							game.dragged = carried;
						}
					}
					carried = null;
					// the drag is no gesture for the board
					screen.resetMenu();
				}
				if ((running || game.mode > 5) && tap && rack.contains(TouchInput.x, TouchInput.y)) {
					game.clickedView = holder.firstChild;
				}
				return;
			}

			default:
				if (tap && (game.mode == 4 || game.mode == 2)) {
					// Clears the tap so no other view acts on it this frame.
					TouchInput.getInstance().reset();
					if (game.mode == 4) {
						game.confirm();
					} else if (game.step == 7) {
						game.step = 1;
						game.setMode(1);
					} else if (game.step != 6) {
						// Steps go 5 to 8, 8 to 6, otherwise up by one; step 6 stays put and step
						// 7 restarts play at step 1.
						game.showStep(game.step == 5 ? 8 : game.step == 8 ? 6 : game.step + 1);
					}
				}
		}
	}

	void paint(Graphics g, int x, int y) {
	}
}
