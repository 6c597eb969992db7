/*
 * Gives ints in [lo, hi) from one shared generator, with the sign bit masked off.
 */
import java.util.Random;

public final class RandomUtil {

	private static Random random = new Random();

	// lo inclusive, hi exclusive
	static int nextInt(int lo, int hi) {
		return lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
	}
}
