/**
 * Takes the command view and an event type when a menu command acts.
 */
public interface MenuListener {
	void onMenuAction(View command, int eventType);
}
