/*
 * Stand-in for the agent depot's bundle version: version, release, modification and level.
 */
package com.ibm.tivoli.itm.install.bundle;

public class BundleVersion {

    private final String _version;
    private final String _release;
    private final String _mod;
    private final String _level;

    public BundleVersion(String version, String release, String mod, String level) {
        _version = version;
        _release = release;
        _mod = mod;
        _level = level;
    }

    public String getVersion() {
        return _version;
    }

    public String getRelease() {
        return _release;
    }

    public String getMod() {
        return _mod;
    }

    public String getLevel() {
        return _level;
    }

    /** True when every part that both versions name is numerically equal; "" or null matches anything. */
    public boolean matches(BundleVersion other) {
        return other == null || (same(_version, other._version) && same(_release, other._release)
            && same(_mod, other._mod) && same(_level, other._level));
    }

    private static boolean same(String a, String b) {
        return a == null || b == null || a.isEmpty() || b.isEmpty() || Integer.parseInt(a) == Integer.parseInt(b);
    }

    public String toStringWithoutDots() {
        return _version + _release + _mod + _level;
    }

    @Override
    public String toString() {
        return _version + "." + _release + "." + _mod + "." + _level;
    }
}
