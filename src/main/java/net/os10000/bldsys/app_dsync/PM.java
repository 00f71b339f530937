package net.os10000.bldsys.app_dsync;

import net.os10000.bldsys.lib_dirtree.dir_entry;

//Some possibility to have informations about the process.
public abstract class PM implements dir_entry.inc {
	// amount added to the progress by each increase.
	public abstract void set_fraction(double f); 
	/**
	 * Adds the amount given to set_fraction to the progress.
	 */
	public abstract void increase();
	public abstract void close();
}
