package ca.selnotra.core;

import ca.selnotra.data.Node;

import java.util.Timer;
import java.util.TimerTask;

/** Implements task specific Item support.
 * @param	TaskDelay loop interval in ms (default 60000)
 */
public abstract class Task extends Item {
	public static String Version = "SelnoTraCore item.Task 1.0.1 2022-11-25";

	Timer T = null;

	TimerTask TT = null;

	long tDelay = 60000;

	@Override
	public boolean disable() {
		// Cancelling ends the timer's thread. A cancelled Timer cannot schedule again, so enable
		// builds a new one.
		if ( T == null ) return true;
		T.cancel();
		T.purge();
		T = null;
		return true;
	}

	@Override
	public boolean enable(Node D) {
		if ( D.getChild("TaskDelay") != null )
			tDelay = D.getChild("TaskDelay").getValueAsLong();
		if ( debug ) System.out.println("Task Using Delay " + tDelay);
		if ( T == null ) T = new Timer(Name);
	    // A TimerTask runs on one schedule only, so each enable takes a new one.
	    if ( TT != null ) TT.cancel();
	    TT = new TimerTask() {
				public void run() { process(); }
	    	};
    	// First run after 1 s, then every tDelay ms (TaskDelay is in ms, not seconds). The delay
    	// must be positive, or Timer throws IllegalArgumentException.
    	T.schedule(TT,1000,tDelay);
    	return true;
	}

	/** Override with implementation that will occur when the alarm triggers the task */
	public abstract void process();
}
