/*
 * Keeps one static key-value table backed by a file: load reads it, get returns a value or stores
 * and saves the given default, set saves only when a value changes, and save rewrites the file in
 * sorted key order through Sorted. load must come before any get or set, since both use prop
 * directly.
 */
package net.os10000.bldsys.lib_properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class Properties {

    public static class Sorted extends java.util.Properties {
        public Sorted() {super();}
        /**
         * keys and entrySet return sorted copies, so store writes keys alphabetically and the file
         * keeps a stable order between saves.
         */
        public synchronized Enumeration<Object> keys() {
            Enumeration<Object> mykeys = super.keys();
            Vector res = new Vector<Object>();
            while (mykeys.hasMoreElements()) {
                res.add(mykeys.nextElement());
            }
            Collections.sort(res);
            return res.elements();
        }
        public synchronized Set<Map.Entry<Object, Object>> entrySet() { // store() writes in this order
            TreeMap<Object, Object> res = new TreeMap<Object, Object>();
            for (Map.Entry<Object, Object> e : super.entrySet())
                res.put(e.getKey(), e.getValue());
            return res.entrySet();
        }
    }

    public static Sorted prop = null;
    static String filename;

    public static void load(String fn) {
        filename = fn;
        prop = new Sorted();
        try (FileInputStream in = new FileInputStream(filename)) {
            prop.load(in);
        } catch (Exception e) {
            // A missing file just leaves the table empty, and the file is created on the first
            // save; a file that exists but can't be read stops the process.
            if (new File(filename).exists()) { // don't save defaults over it
                e.printStackTrace();
                System.exit(1);
            }
        };
    }

    public static String fn(Class c, String att) { // fully qualified name
        // For the Logger class and "maxlines" this yields
        // "net.os10000.bldsys.lib_logger.Logger.maxlines".
        return c.getName() + "." + att;
    }

    private static String get(String an, String default_val) { // an is the complete (absolute/full) attrib-name
        String p = prop.getProperty(an);
        if (p == null) {
            p = default_val;
            set(an, p);
        }
        return p;
    }

    public static String get(Class c, String att, String default_val) {
        String an = fn(c, att); // full Name
        return get(an, default_val);
    }

    /**
     * Returns the previous value, or null when the key was new; an unchanged value does not
     * rewrite the file.
     */
    private static String set(String an, String val) {
        String p = prop.getProperty(an);
        if (p == null) {
            prop.setProperty(an, val);
            save();
        } else {
            if (p.equals(val)) {
            } else {
                prop.setProperty(an, val);
                save();
            }
        }
        return p;
    }

    public static String set(Class c, String att, String val) {
        String an = fn(c, att);
        return set(an, val);
    }

    /**
     * Writes every entry; any write failure ends the process with status 1.
     */
    public static void save() {
        try (FileOutputStream out = new FileOutputStream(filename)) {
            prop.store(out, null);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
