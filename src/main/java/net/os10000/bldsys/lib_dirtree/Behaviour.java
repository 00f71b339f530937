/*
 * Decides which sync command applies to an import_entry by testing it against an ordered list of
 * rules, each parsed from text such as "import if different and remote_added/modified and
 * fresher_yes". Each condition names a Dimension, a classifier that maps the entry to one of its
 * fixed value strings, plus a set of accepted values; a rule fires only when every condition's
 * result is in its set. from_string splits the text on semicolons, builds each Rule through
 * make_Rule, and also loads the shared uncertainty_seconds that the fresher dimension reads, so it
 * must run before any entry is evaluated. evaluate returns the first firing rule's command.
 */
package net.os10000.bldsys.lib_dirtree;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.os10000.bldsys.lib_properties.Properties;

public class Behaviour {

	/**
	 * A named classifier: check must return one of values, and Rule.match throws if it returns
	 * anything else.
	 */
	private static abstract class Dimension {

		public String name;
		public String[] values;

		protected Dimension (String n, String[] vs) {
			name = n;
			values = vs;
		}

		public abstract String check (import_entry ie);

	}

	private static final String[] dimension_entrytype_vals = {"dir", "file", "unknown"};

	private static class Dimension_EntryType extends Dimension {

		public Dimension_EntryType () {
			super ("entrytype", dimension_entrytype_vals);
		}

		@Override
		public String check (import_entry ie) {
			// Type codes other than "d" and "f" fall through to "unknown".
			String t = ie.get_latest_type();
			String res = dimension_entrytype_vals[2];
			if (t.equals("d")) {
				res = dimension_entrytype_vals[0];
			} else if (t.equals("f")) {
				res = dimension_entrytype_vals[1];
			}
			return res;
		}

	}

	/*************************************************************************************/

	private static final String[] dimension_hash_vals = {"unknown", "same", "different"};

	private static class Dimension_Hash extends Dimension {

		public Dimension_Hash () {
			super ("hash", dimension_hash_vals);
		}

		public String check (import_entry ie) {
			String res = null;
			String l = ie.get_latest_l_hash();
			String r = ie.get_latest_r_hash();
			// The literal "xxx" on either side is treated as a missing hash, so the result is
			// "unknown" rather than a comparison.
			if (l.equals("xxx") || r.equals("xxx")) {
				res = dimension_hash_vals[0];
			} else if (l.equals(r)) {
				res = dimension_hash_vals[1];
			} else {
				res = dimension_hash_vals[2];
			}
			return res;
		}

	}

	/*************************************************************************************/

	private static final String[] dimension_local_vals = {"added", "modified", "deleted", "unchanged", "nonexistent"};

	private static class Dimension_Local extends Dimension {

		public Dimension_Local () {
			super ("local", dimension_local_vals);
		}

		public String check (import_entry ie) {
			// Returns the state string of the local diff_entry, which diff_entry sets to one of
			// the five values listed above.
			return ie.local.get_state();
		}

	}

	/*************************************************************************************/

	private static final String[] dimension_remote_vals = {"added", "modified", "deleted", "unchanged", "nonexistent"};

	private static class Dimension_Remote extends Dimension {

		public Dimension_Remote () {
			super ("remote", dimension_remote_vals);
		}

		@Override
		public String check (import_entry ie) {
			return ie.remote.get_state();
		}

	}

	/*************************************************************************************/

	private static long uncertainty_seconds = -1;

	private static final String[] dimension_fresher_vals = {"yes", "maybe", "no"};

	private static class Dimension_Fresher extends Dimension {

		public Dimension_Fresher () {
			super ("fresher", dimension_fresher_vals);
		}

		public String check (import_entry ie) {
			String res;
			// Times are compared in whole seconds, last_modified being divided by 1000 as
			// milliseconds.
			long dl = ie.local.get_latest().last_modified / 1000;
			long dr = ie.remote.get_latest().last_modified / 1000;
			// Example with uncertainty_seconds 7200: local 10000 s and remote 20000 s differ by
			// 10000 > 7200, so "yes" (remote is newer); local 20000 and remote 19000 differ by
			// only 1000, so "maybe"; equal times also stay "maybe". The threshold is the static
			// uncertainty_seconds, which stays -1 until from_string sets it.
			res = dimension_fresher_vals[1];
			if (dl > dr) {
				if (dl - dr > uncertainty_seconds) {
					res = dimension_fresher_vals[2];
				}
			} else {
				if (dr - dl > uncertainty_seconds) {
					res = dimension_fresher_vals[0];
				}
			}
			return res;
		}

	}

	/*************************************************************************************/

	private static Map dimensions = null;

	private static void add_dim (Dimension d) {
		dimensions.put(d.name, d);
	}

	private static void init_dimensions () {
		dimensions = new HashMap();
		add_dim(new Dimension_Hash());
		add_dim(new Dimension_Local());
		add_dim(new Dimension_Remote());
		add_dim(new Dimension_Fresher());
		add_dim(new Dimension_EntryType());
	}

	/**
	 * Looks up a dimension by the name before the underscore in a condition, building the shared
	 * map on first use; every rule naming the same dimension gets the same instance. Unknown names
	 * throw.
	 */
	private static Dimension make_dim (String cond)
		throws Exception
		{
		Dimension res;
		if (dimensions == null) {
			init_dimensions();
		}
		res = (Dimension) dimensions.get(cond);
		if (res == null) {
			throw new Exception ("Condition '" + cond + "' does not have a corresponding dimension.");
		}
		return res;
	}

	/*************************************************************************************/

	private static class Rule {

		String command;
		Dimension[] filters;
		Vector filter_values;

		static final String name_type  = "[a-z]+";
		static final String d_name     = "[a-z]+";
		static final String d_value_set = d_name + "(/" + d_name + ")*";
		static final String dim        = d_name + "_" + d_value_set;
		static final String r_name     = "[a-z]+";
		/**
		 * Matches the command, the literal " if different", then zero or more " and
		 * <dimension>_<v1>/<v2>..." conditions captured together in group 2; names are lowercase
		 * letters only, so each condition holds exactly one underscore.
		 */
		static final String r_pattern = "^(" + name_type + ") if different((" + " and " + dim + ")*)$";

		private boolean verify_command (String cmd) {
			if (cmd.equals("export")) {
				return true;
			}
			if (cmd.equals("delete")) {
				return true;
			}
			if (cmd.equals("import")) {
				return true;
			}
			if (cmd.equals("rename")) {
				return true;
			}
			if (cmd.equals("ignore")) {
				return true;
			}
			return false;
		}

		/**
		 * Splits on sep and drops empty pieces; duplicate values collapse into one set entry.
		 */
		private Set string_to_set (String all, String sep) {
			Set res = new HashSet();
			for (String s: all.split(sep)) {
				if (s.length() > 0) {
					res.add(s);
				}
			}
			return res;
		}

		private Rule (Matcher m)
			throws Exception
			{
			command = m.group(1);
			if (!verify_command(command)) {
				throw new Exception ("A rule may not use the command '" + command + "'.");
			}
			// For a rule with no conditions group 2 is empty, and splitting it yields no
			// qualifying token.
			String dims_together = m.group(2);
			if (dims_together != null) {
				// Example: " and remote_added/modified and fresher_yes" splits into "", "and",
				// "remote_added/modified", "and", "fresher_yes"; skipping tokens of two or fewer
				// characters and "and" leaves two conditions. The first pass only counts them to
				// size filters; the second fills filters and filter_values at the same indexes.
				String[] dims = dims_together.split(" ");
				int k = 0;
				for (String cond: dims) {
					if (cond.length() > 2) {
						if (!cond.equals("and")) {
							k++;
						}
					}
				}
				filters = new Dimension[k];
				filter_values = new Vector();
				k = 0;
				for (String cond: dims) {
					if (cond.length() > 2) {
						if (!cond.equals("and")) {
							String[] both = cond.split("_");
							filters[k] = make_dim(both[0]);
							// Accepted values are not checked against the dimension here; a value
							// the dimension never produces simply never matches.
							filter_values.add(string_to_set(both[1], "/"));
							k++;
						}
					}
				}
			} else {
				filters = new Dimension[0];
				filter_values = new Vector();
			}
		}

		public static Rule make_Rule (String r)
			throws Exception
			{
			// The whole rule text must match; otherwise the exception quotes both the rule and the
			// pattern.
			Pattern p = Pattern.compile(r_pattern);
			Matcher m = p.matcher(r);
			if (!m.matches()) {
				throw new Exception ("the rule '" + r
					+ "' does not match the pattern '" + r_pattern + "'.");
			}
			return new Rule (m);
		}

		/**
		 * Conditions are joined by AND and values within one condition by OR: the loop stops at
		 * the first condition whose result is outside its set and returns null, otherwise the
		 * command. A rule with no conditions always returns its command.
		 */
		public String match (import_entry ie)
			throws Exception
			{
			boolean res = true;
			int i = 0;
			int j = filters.length;
			while (res && i < j) {
				Dimension  d  = filters[i];
				Set    fv = (Set) filter_values.get(i);
				String check_result = d.check(ie);
				boolean valid_result = false;
				int k = 0;
				int l = d.values.length;
				// Setting k to l ends the scan once the result is found among the dimension's
				// declared values.
				while (k < l) {
					if (check_result.equals(d.values[k])) {
						valid_result = true;
						k = l;
					}
					k++;
				}
				if (!valid_result) {
					throw new Exception ("Result '" + check_result
						+ "' is not valid for Dimension '" + d.name + "'.");
				}
				res = fv.contains(check_result);
				i++;
			}
			return (res) ? command : null;
		}

	} // class Rule //////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Rules are tried in the order given in the text, so earlier rules take priority.
	 */
	public String evaluate (import_entry ie)
		throws Exception
		{
		// If you get a null as the result, there is no error.
		// It just means that no rule matched.
		int i = 0;
		int j = rules.length;
		while (i < j) {
			String command = rules[i].match(ie);
			if (command != null) {
				return command;
			}
			i++;
		}
		return null;
	}

	private String name;
	private Rule[] rules;

	private Behaviour (String name, Rule[] rules)
		throws Exception
		{
		this.name = name;
		this.rules = rules;
	}

	public static Behaviour from_string (String n, String b)
		throws Exception
		{
		Behaviour res;
		// Reads the shared time tolerance, defaulting to 7200 seconds; a non-numeric setting makes
		// parseLong throw.
		uncertainty_seconds = Long.parseLong(
			Properties.get(Behaviour.class, "uncertainty_seconds", "7200")
		);
		// Empty pieces, such as after a trailing semicolon, are skipped; the first pass counts the
		// rest to size the array, and a text with no non-empty piece throws.
		String[] rs = b.split(";");
		int k = 0;
		for (String r0: rs) {
			if (r0.length() > 0) {
				k++;
			}
		}
		if (k == 0) {
			throw new Exception("you must have at least one rule for your Behaviour '" + n + "'.");
		}
		Rule[] my_rules = new Rule[k];
		k = 0;
		for (String r: rs) {
			String r0 = r;
			if (r0.length() > 0) {
				my_rules[k] = Rule.make_Rule(r0);
				k++;
			}
		}
		res = new Behaviour (n, my_rules);
		return res;
	}

}
