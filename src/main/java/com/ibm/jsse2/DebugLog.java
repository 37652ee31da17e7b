package com.ibm.jsse2;

/**
 * The debug switch: the system property javax.net.debug names the options
 * that are on, or "all"; unset, debugging is off.
 */
final class DebugLog {

    private DebugLog() {
    }

    // returns a DebugLog when the named option is on, else null
    static DebugLog of(String name) {
        return isEnabled(name) ? new DebugLog() : null;
    }

    static boolean isEnabled(String option) {
        String value = System.getProperty("javax.net.debug");
        if (value == null) {
            return false;
        }
        return value.equals("all") || (value.indexOf(option) >= 0);
    }
}
// vim: sw=4 et
