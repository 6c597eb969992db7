import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode, in its own class loader, and reaches
 * the game's classes by reflection. One emulator per JVM: Surefire forks per test class.
 */
final class Emulator {

	static MIDlet midlet;

	// extra JAD lines (e.g. "C2M-LangList: fr-FR") go into a copy of the built JAD; midletClass
	// may name TouchMidlet, which sets the Device profile first
	static void start(String midletClass, String... jadLines) throws Exception {
		File jad = File.createTempFile("game", ".jad");
		jad.deleteOnExit();
		StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(new File("target/runway-rush.jad").toPath()), "UTF-8"));
		for (String line : jadLines) {
			text.append(line).append('\n');
		}
		try (FileWriter w = new FileWriter(jad)) {
			w.write(text.toString());
		}
		// A 480 x 800 device with the game classes from target/classes.
		Headless.main(new String[] { "--resizableDevice", "480", "800", "--appclasspath",
				"target/classes", midletClass, "--propertiesjad", jad.getPath() });
		// type() loads classes through this MIDlet's class loader, so tests reach the game only by
		// reflection.
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	static void start() throws Exception {
		start("GameMidlet");
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	static Object screen() throws Exception {
		return call(null, "MainScreen", "getInstance");
	}

	static Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	static Object getStatic(String type, String name) throws Exception {
		return field(type(type), name).get(null);
	}

	static void setStatic(String type, String name, Object value) throws Exception {
		field(type(type), name).set(null, value);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/**
	 * Superclasses are searched too and the first field of that name wins; setAccessible opens
	 * private ones.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		for (; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}

	// calls a method by name and argument count, on target or, when target is null, static on type
	static Object call(Object target, String type, String name, Object... args) throws Exception {
		for (Class<?> c = target != null ? target.getClass() : type(type); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object canvas() throws Exception {
		return get(midlet, "canvas");
	}

	static int state() throws Exception {
		return (Integer) get(screen(), "state");
	}

	// a key code: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, '0'..'9'
	static void key(int code) throws Exception {
		call(canvas(), null, "keyPressed", code);
		// Waits until the canvas has taken the key.
		consumed(canvas(), "pendingAction", 0);
	}

	// a key, then the state it leads to
	static void key(int code, int state) throws Exception {
		key(code);
		waitState(state);
	}

	// waits until the frame loop has taken the event, then two frames more
	private static void consumed(Object target, String field, Object idle) throws Exception {
		// Gives up after 250 frames, about 10 s, and goes on without failing.
		for (int i = 0; i < 250 && !get(target, field).equals(idle); i++) {
			frames(1);
		}
		frames(2);
	}

	// event: "pointerPressed", "pointerDragged" or "pointerReleased"
	static void pointer(String event, int x, int y) throws Exception {
		call(canvas(), null, event, x, y);
		// released goes back to false once poll has taken the release.
		consumed(call(null, "TouchInput", "getInstance"), "released", false);
	}

	static void tap(int x, int y) throws Exception {
		// The press is not awaited, so press and release may land in the same frame, which is
		// still a tap.
		call(canvas(), null, "pointerPressed", x, y);
		pointer("pointerReleased", x, y);
	}

	static void tap(Object view) throws Exception {
		// Taps the view's position, which hits it only if a component box covers that point.
		tap((Integer) call(view, null, "getAbsX"), (Integer) call(view, null, "getAbsY"));
	}

	static void frames(int n) throws InterruptedException {
		// A frame is taken to be 40 ms; this only sleeps and is not tied to the frame loop.
		Thread.sleep(40 * n);
	}

	// waits until the state is reached and its loading is done
	static void waitState(int state) throws Exception {
		// Up to 500 frames, about 20 s, before failing.
		for (int i = 0; i < 500; i++) {
			if (state() == state && !(Boolean) get(screen(), "entering")) {
				frames(2);
				return;
			}
			frames(1);
		}
		throw new AssertionError("state " + state + " not reached, still " + state());
	}

	// through the splash, English, the sound question (Yes or No) and the title to the main menu
	static void toMenu(boolean sound) throws Exception {
		waitState(1);
		key(-5, 2);
		key(-5, 3);
		key(sound ? -6 : -7, 4);
		key(-5, 5);
	}

	// the child of that type anywhere under MainScreen's root
	static Object find(int type) throws Exception {
		return call(get(screen(), "root"), null, "findChild", (byte) type);
	}

	// the text of a view's TextComponent
	static String text(Object view) throws Exception {
		return (String) get(call(view, null, "findComponent", (byte) 2), "text");
	}

	static String[] labels() throws Exception {
		boolean[] visible = (boolean[]) get(screen(), "buttonVisible");
		String[] labels = (String[]) get(screen(), "buttonLabels");
		// null stands for a hidden label.
		return new String[] { visible[0] ? labels[0] : null, visible[1] ? labels[1] : null };
	}

	static String string(int id) throws Exception {
		return (String) call(null, "MainScreen", "getString", id);
	}
}
