/*
 * Records how one entry differs between two scans: a is the local dir_entry, b the remote one, and
 * state is added, deleted, modified, nonexistent or unchanged depending on the constructor used.
 * Accessors read from b when present, else a, and compareTo orders entries by that entry's full
 * path.
 */
package net.os10000.bldsys.lib_dirtree;

public class diff_entry implements Comparable {

	private String state;
	public dir_entry a;
	public dir_entry b;
		// for an update, a=local, b=remote
		// for a delete, a=local, b=null
		// for an add, a=null, b=remote

	public diff_entry (dir_entry a, dir_entry b) {
	  this.a = a;
		this.b = b;
		// Both sides null is treated as fatal: the stack trace is printed and the process exits.
		if (a == null && b == null) {
		  try {
		    throw new Exception ("both null");
       } catch (Exception x) {
         x.printStackTrace();
         System.exit(1);
		  }
		}
		if (a == null) {
		    state = "added";
		} else if (b == null) {
		    state = "deleted";
		} else {
		    state = "modified";
		}
	}

	public diff_entry (diff_entry x) {
		a = x.get_latest();
		b = x.get_latest();
		// Both sides point at the other entry's latest dir_entry; the name, time, size and hash
		// getters report "null" for this state.
		state = "nonexistent";
	}

	public diff_entry (dir_entry x) {
		a = x;
		b = x;
		state = "unchanged";
	}

	/**
	 * These read b directly, so they need b non-null, which a deleted entry does not have.
	 */
	public boolean get_b_readonly () {
	  return b.is_readonly;
	}

	public boolean get_b_isdir () {
	  return b.is_directory;
	}

	public long get_b_lastmod () {
	  return b.last_modified;
	}

	public dir_entry get_latest () {
		return (b == null) ? a : b;
	}

	public String get_latest_full_path () {
		return this.get_latest().get_full_path();
	}

	public String get_latest_type () {
		return this.get_latest().get_type();
	}

	String ex (String s) {
		return (this.state.equals("nonexistent")) ? "null" : s;
	}

	public String get_latest_name () {
		return ex(this.get_latest().get_name());
	}

	public String get_latest_time () {
		return ex(this.get_latest().get_time());
	}

	public String get_latest_size () {
		return ex(this.get_latest().get_size());
	}

	public String get_latest_hash () {
		return ex(this.get_latest().get_hash());
	}

	public String get_state () {
		return state;
	}

	public int compareTo (Object o) {
		diff_entry x = (diff_entry) o;
		return this.get_latest_full_path().compareTo(x.get_latest_full_path());
	}

}
