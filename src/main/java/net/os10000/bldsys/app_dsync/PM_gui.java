/*
 * Shows progress in a Swing ProgressMonitor that a one-second Timer refreshes from an accumulated
 * double. The constructor stores the limit and texts in static fields and runs start on a new
 * thread. increase adds fraction to current, and the timer copies the integer part of current into
 * the monitor. All state is static, so every instance shares it. close waits for that thread,
 * fills the monitor and clears it, which makes the next timer tick stop the timer.
 */
package net.os10000.bldsys.app_dsync;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ProgressMonitor;
import javax.swing.Timer;
import javax.swing.UIManager;

public class PM_gui extends PM {
	static int cur;
	static int max;
	static String title;
	static String message;
	static Timer timer;
	static double fraction;
	static double current;

	static ProgressMonitor pm;

        public static final int ONE_SECOND = 1000;

	Thread t;

	public static void start() {
		cur = 0;
		current = 0;
		fraction = 1.0;
		// The title is passed in through this UIManager key rather than as a constructor argument.
		UIManager.put("ProgressMonitor.progressText",title);
		String  note = null;
		pm = new ProgressMonitor(null,
					 message,
					 note, 0, max);
		pm.setMillisToDecideToPopup(1);
		pm.setMillisToPopup(1);

                timer = new Timer(ONE_SECOND,
                	new ActionListener() {
                	public void actionPerformed(ActionEvent evt) {
                    		ProgressMonitor m = pm;
                    		if (m != null &&
				    cur < max) {
					// Truncates the running total: with fraction 0.25, five increases give current
					// 1.25 and cur 1.
					cur = (new Double(current)).intValue();
                        		m.setProgress(cur);
                    		} else {
                        		timer.stop();
                    		}
                	}
                	});
                timer.start();
	}

	public PM_gui(String ttl,String msg,int mx) {
		max = mx;
		title = ttl;
		message = msg;
		t = new Thread() {
                	public void run() {
				PM_gui.start();
			}
		};
		t.start();
	}

	// amount added to the progress by each increase.
	public void set_fraction(double f) {
		fraction = f;
	} 

	public void increase() {
		current += fraction;
	}

	public void close() {
		// start returns right after starting the timer, so joining here makes sure pm has been
		// created before close uses it.
		try { t.join(); } catch (InterruptedException e) {}
		pm.setProgress(max);
		pm = null;
		t = null;
	}
}
