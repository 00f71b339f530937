/*
 * Builds and caches, per type string, the named Behaviours used to decide sync commands. The
 * constructor reads a space-separated list of behaviour names from Properties under names.<type>;
 * when that is empty it falls back to built-in defaults for "export" or "import", then reads each
 * behaviour's rule text under behaviour.<type>.<name> and parses it with Behaviour.from_string.
 * get_rs keeps one instance per type, and evaluate delegates to the behaviour chosen by name.
 */
package net.os10000.bldsys.lib_dirtree;

import java.util.HashMap;
import java.util.Map;

import net.os10000.bldsys.lib_properties.Properties;

public class RuleSet {

    private Class cls;
    public  String default_rule;
	private String[] b_names = null;
	private Map behaviours = null;

    // If you are making a ruleset, note that priority is determined by order for progress!
 	private static final String b_progress     = "ignore if different and entrytype_dir"             +";"
                               		           + "ignore if different and hash_same"                 +";"
 	                                           + "ignore if different and remote_nonexistent"        +";"
                                               + "rename if different and remote_added/modified and local_added/modified and entrytype_file and hash_different/unknown" +";"
 	                                           + "import if different and remote_added/modified and fresher_yes" +";"
 	                                           + "import if different and local_nonexistent and remote_added/modified/unchanged" +";"
                                               + "import if different and local_unchanged and remote_unchanged and fresher_yes"   +";"
 	                                           + "delete if different and local_unchanged and remote_deleted";
 	/**
 	 * In the progress text above, directories, equal hashes and entries absent remotely are
 	 * ignored first; a file changed on both sides with different or unknown hashes is renamed
 	 * before any import rule can apply.
 	 */
 	private static final String b_local_hardmaster    = "ignore if different";
 	/**
 	 * Remote additions and changes are imported and remote deletions deleted; an entry unchanged
 	 * remotely matches no rule, so evaluate returns null.
 	 */
 	private static final String b_remote_hardmaster   = "import if different and remote_added/modified"      + ";"
 	                                                    + "delete if different and remote_deleted"          + ";"
 	                                                    + "ignore if different and remote_nonexistent"      ;
    private static final String b_local_softmaster    = "ignore if different";
 	private static final String b_remote_softmaster   = "import if different and remote_added/modified";
 	private static final String b_ignore        = "ignore if different";
 	private static final String b_import        = "import if different";
 	private static final String b_delete        = "delete if different";
 	private static final String b_export        = "export if different";

    public RuleSet (String tpe)
        throws Exception
        {
        cls = this.getClass();
        if (b_names == null) {
            behaviours = new HashMap();
            // The configured name list takes precedence; default_rule is set only by
            // init_behaviours, so with a configured list it stays null.
            String bs = Properties.get(cls, "names." + tpe, "");
            // This ensures you get defaults if you have not specifically changed settings.
            if (bs.length() == 0) {
                bs = init_behaviours(tpe);
            }
            b_names = bs.split(" ");
            if (b_names == null) {
                throw new Exception ("Ruleset.java/RuleSet(tpe): b_names=null!");
                }
            for (String b_name: b_names) {
                // A name with no stored text yields an empty string, which from_string rejects
                // with an exception.
                String b_text = Properties.get(cls, "behaviour." + tpe + "." + b_name, "");
                behaviours.put(b_name, Behaviour.from_string(b_name, b_text));
            }
        }
    }

    /**
     * Passes the default text to Properties.get under the same key the constructor reads back, and
     * returns the name, which init_behaviours appends to the space-separated list.
     */
    private String put_b (String tpe, String name, String b) {
        Properties.get(cls, "behaviour." + tpe + "." + name, b);
        return name;
    }

    /**
     * Only "export" and "import" have defaults; each branch sets default_rule, "export" and
     * "progress" respectively.
     */
    private String init_behaviours (String tpe)
        throws Exception
        {
        String bs;
        if (tpe.compareTo("export") == 0) {
            bs = put_b (tpe, "export", b_export);
            bs += " " + put_b (tpe, "ignore", b_ignore);
            default_rule = "export";
        } else if (tpe.compareTo("import") == 0) {
            bs = put_b (tpe, "local_hardmaster" , b_local_hardmaster );
            bs += " " + put_b (tpe, "remote_hardmaster", b_remote_hardmaster);
            bs += " " + put_b (tpe, "local_softmaster" , b_local_softmaster);
            bs += " " + put_b (tpe, "remote_softmaster", b_remote_softmaster);
            bs += " " + put_b (tpe, "progress"        , b_progress        );
            bs += " " + put_b (tpe, "ignore"          , b_ignore);
            bs += " " + put_b (tpe, "import"          , b_import);
            bs += " " + put_b (tpe, "delete"          , b_delete);
            default_rule = "progress";
        } else {
            throw new Exception ("Ruleset.java/init_behaviours: invalid tpe='" + tpe + "'");
        }
        return bs;
    }

    private Behaviour get_b (String n)
        throws Exception
        {
        // evaluate requires n to be one of names(); an unknown name gives null here and the call
        // on it then throws NullPointerException.
        return (Behaviour) behaviours.get(n);
    }

    public String[] names () throws Exception {
        return b_names;
    }

    public String evaluate (String n, import_entry ie)
        throws Exception
        {
        return get_b(n).evaluate (ie);
    }

    private static Map rsm = null;
    private static RuleSet rs = null;

    public static RuleSet get_rs (String tpe)
        throws Exception
        {
        // The cache is created lazily and a RuleSet is built only the first time a type is
        // requested; later calls return the same instance, so property changes after that point
        // are not read again.
        if (rsm == null) {
            rsm = new HashMap();
        }
        RuleSet res = (RuleSet) rsm.get(tpe);
        if (res == null) {
            res = new RuleSet(tpe);
            rsm.put(tpe, res);
        }
        return res;
    }

}
