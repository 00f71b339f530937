/*
 * Holds the rules for one RuleSet type: a default rule taken from that type, two ordered lists of
 * regex rules, and two sorted maps of directory and file rules. The static helpers move regex
 * rules between lists and table data, and the lookups return the rule of the first matching
 * pattern.
 */
package net.os10000.bldsys.app_dsync;

import java.io.Serializable;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.table.DefaultTableModel;

import net.os10000.bldsys.lib_dirtree.RuleSet;

class RuleSets implements Serializable {

    public String tpe;
    public String default_rule;
    public Vector l_regex_rules;
    public Vector h_regex_rules;
    public SortedMap directory_rules;
    public SortedMap file_rules;

    /**
     * Leaves every field null; the other constructor fills them.
     */
    public RuleSets() {}
    
    public RuleSet get_rs() throws Exception {
        
        return RuleSet.get_rs(tpe);
    }

    public RuleSets(String tpe) throws Exception {

        this.tpe = tpe;
        default_rule = get_rs().default_rule;
        l_regex_rules = new Vector();
        directory_rules = new TreeMap<String, String>();
        file_rules = new TreeMap<String, String>();
        h_regex_rules = new Vector();
    }

    /**
     * Builds an n-by-2 array holding the pattern and rule of each element; every element must be a
     * RegexRule, or a ClassCastException follows.
     */
    public static String[][] vec_to_mat(Vector v) {

        int j = v.size();
        String[][] res = new String[j][2];
        for (int i = 0; i < j; i++) {
            RegexRule rr = (RegexRule) v.get(i);
            res[i][0] = rr.exp;
            res[i][1] = rr.rule;
        }
        return res;
    }

    public static void dtm_to_vec(DefaultTableModel dtm, Vector vec) {

        // Replaces the list's contents with one RegexRule per table row, taken from the first two
        // columns, which must hold Strings.
        vec.clear();
        int j = dtm.getRowCount();
        for (int i = 0; i < j; i++) {
            String exp = (String) dtm.getValueAt(i, 0);
            String rule = (String) dtm.getValueAt(i, 1);
            vec.add(new RegexRule(exp, rule));
        }
    }

    private String regex_get(String fn, Vector v) {

        Iterator i = v.iterator();
        while (i.hasNext()) {
            RegexRule rr = (RegexRule) i.next();
            // matches() needs the whole name to match, and the first matching rule in list order
            // wins. Each pattern is compiled again on every call, and null means no pattern
            // matched.
            if (Pattern.compile(rr.exp).matcher(fn).matches()) {
                return rr.rule;
            }
        }
        return null;
    }

    public String l_regex_get(String fn) {

        return regex_get(fn, l_regex_rules);
    }

    public String h_regex_get(String fn) {

        return regex_get(fn, h_regex_rules);
    }

}
