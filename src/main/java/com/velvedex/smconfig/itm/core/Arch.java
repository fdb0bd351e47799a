package com.velvedex.smconfig.itm.core;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Specifies what Arch a Host is using...</p>
 */

public class Arch {

    /**
     * Static map used to look up instances by lower-case name
     */
    private static final Map<String, Arch> pmap = new HashMap<String, Arch>();


    /**
     * Platform name (.toString())
     */
    private final String _pname;


    /**
     * Arch Constructor
     *
     * @param pname
     */
    private Arch(String pname) {
        // pmap is declared above the constants, so it is initialised first; if it were declared
        // below them, it would still be null when the constants register themselves.
        _pname = pname;
        // Keys are lower-cased so valueOf ignores case, e.g. "winnt" finds WINNT while toString
        // still gives "WINNT". A second Arch with the same lower-cased name would replace the
        // first in the map.
        pmap.put(_pname.toLowerCase(), this);
    }


    /**
     * Looks up an Arch by its name, ignoring case
     *
     * @param name
     * @return the matching Arch, or null if none matches
     */
    public static Arch valueOf(String name) {
        // An unmatched name returns null, not UNKNOWN; a null name throws NullPointerException.
        return pmap.get(name.toLowerCase());
    }


    /**
     * Provide the platform name for this Arch
     *
     * @return
     */
    public String toString() {
        return _pname;
    }


    /**
     * LINUX X86_64 Platform
     */
    public static final Arch LINUX_X86_64 = new Arch("lx8266");


    /**
     * LINUX X86 Platform
     */
    public static final Arch LINUX_X86 = new Arch("li6213");


    /**
     * LINUX PPC Platform
     */
    public static final Arch LINUX_PPC = new Arch("lpp246");


    /**
     * TRU64 Platform
     */
    public static final Arch TRU64 = new Arch("tru");


    /**
     * HPUX HP-PARISC Platform
     */
    public static final Arch HPUX_PARISC = new Arch("hp11");


    /**
     * HPUX IA64 Platform
     */
    public static final Arch HPUX_IA64 = new Arch("hpi116");


    /**
     * SOLARIS SPARC Platform
     */
    public static final Arch SOLARIS_SPARC = new Arch("sol283");


    /**
     * SOLARIS X86 Platform
     */
    public static final Arch SOLARIS_X86 = new Arch("sol603");


    /**
     * WINNT Platform
     */
    public static final Arch WINNT = new Arch("WINNT");


    /**
     * AIX Platform
     */
    public static final Arch AIX = new Arch("aix526");


    /**
     * When we don't know what platform the Managed Host is using
     */
    public static final Arch UNKNOWN = new Arch("UNKNOWN");
}
