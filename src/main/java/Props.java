/*
 * Stores int values by string key on a view, making the view's table on the first put. get returns
 * def when the key or the table is absent.
 */
import java.util.Hashtable;

// int values by key, a Hashtable per view
public final class Props {

	static void put(View view, String key, int value) {
		if (view.props == null) {
			view.props = new Hashtable();
		}
		view.props.put(key, new Integer(value));
	}

	static int get(View view, String key, int def) {
		Integer value = (view.props == null) ? null : (Integer) view.props.get(key);
		return (value == null) ? def : value.intValue();
	}
}
