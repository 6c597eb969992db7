/** The game on a touch handset: neither joystick nor number keys. */
public class TouchMidlet extends GameMidlet {
	static {
		// Runs when the class loads, before any instance exists, so GameMidlet's setup already
		// sees this profile.
		Device.hasJoystick = false;
		Device.hasNumericKeys = false;
	}
}
