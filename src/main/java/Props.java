import java.util.Hashtable;

public final class Props {

	// one Hashtable of int values per view
	private static Hashtable props = new Hashtable();

	static void put(View view, String key, int value) {
		Hashtable table = (Hashtable) props.get(view);
		if (table == null) {
			props.put(view, table = new Hashtable());
		}
		table.put(key, new Integer(value));
	}

	static int get(View view, String key, int def) {
		Hashtable table = (Hashtable) props.get(view);
		Integer value = (table == null) ? null : (Integer) table.get(key);
		return (value == null) ? def : value.intValue();
	}
}
