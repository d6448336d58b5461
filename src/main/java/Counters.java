/**
 * One cell of the board: where its gem is drawn, where it is heading, and its type (0 for empty).
 * All fields start at zero; callers update them directly.
 */
public final class Counters {
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int type = 0;

	public Counters() {
		x = y = targetX = targetY = 0;
	}
}
