package app.vod.viewer;

/**
 * Carries a stamp and an opcode; ordering uses priority alone.
 */
public class PrioritizedItem implements Comparable<Integer> {
	public Long stamp;
	public Integer priority;
	public PrioritizedItem(int _priority, Long _stamp, int _opcode) {
		stamp = _stamp;
		priority = _priority;
		opCode = _opcode;
	}
	@Override
	public int compareTo(Integer another) {
		Integer _priority = (Integer)another;
		return priority.compareTo(_priority);
	} 
	public int opCode = 0;
}
