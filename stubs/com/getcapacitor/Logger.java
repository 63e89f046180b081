// Stand-in for Capacitor's Android runtime (not served as a build): builds log tags.
package com.getcapacitor;

public class Logger {
    /** "Capacitor", or "Capacitor/" followed by the sub-tags joined with "/". */
    public static String tags(String... subtags) {
        return subtags.length == 0 ? "Capacitor" : "Capacitor/" + String.join("/", subtags);
    }
}
