/**
 * Mutable holder whose fields all start at zero; callers update them directly.
 */
public final class Counters {
	public int primary;
	public int secondary;
	public int tertiary;
	public int quaternary;
	public int offset = 0;

	public Counters() {
		primary = secondary = tertiary = quaternary = 0;
	}
}
