package app.vod.viewer;

/**
 * Carries a stamp and a tick; ordering uses priority alone.
 */
public class PrioritizedItem implements Comparable<Integer> {
	public Long stamp;
	public Integer priority;
	public PrioritizedItem(int _priority, Long _stamp, int _tick) {
		stamp = _stamp;
		priority = _priority;
		tick = _tick;
	}
	@Override
	public int compareTo(Integer another) {
		return priority.compareTo(another);
	} 
	public int tick = 0;
}
