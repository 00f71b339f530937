/*
 * Writes progress through the logger as a percentage with two decimals, refreshed after each
 * increase, and writes "done." on close.
 */
package net.os10000.bldsys.app_dsync;

import net.os10000.bldsys.lib_logger.Logger;

public class PM_logger extends PM {
	static double maximum;
	static double fraction;
	static double current;
	public Logger logger;
	
	public PM_logger(Logger logger,String msg,int max) {
		current = 0;
		this.logger = logger;
		maximum = max;
		logger.logln(msg);
		
		show();
	}
	
	
	private void show() {
		// For example, current 1 and maximum 3 give i = 3333, which is shown as 33.33%.
		int i = (int) (10000 * current / maximum);
		double percent = i / 100.0;
		logger.log_same(percent + "%");
	}

	// amount added to the progress by each increase.
	 public void set_fraction(double f) {
		fraction = f;	
	} 

	 public void increase() {
		current += fraction;
		show();
	}

	 public void close() {
		logger.log_same("done.\n");
	}
}
