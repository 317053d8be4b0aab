package ca.selnotra.core.monit;

import ca.selnotra.core.Task;
import ca.selnotra.data.Node;

/** Placeholder monitor task; enable, disable and process do nothing.<br>
 */
public class Monitor extends Task {

	@Override
	public boolean disable() {
		// Both methods return false and create no timer, so this task never runs process().
		return false;
	}

	@Override
	public boolean enable(Node D) {
		return false;
	}

	@Override
	public void process() {
	}

	/** maintenance mode flag */
	boolean maintenance = false;
}
