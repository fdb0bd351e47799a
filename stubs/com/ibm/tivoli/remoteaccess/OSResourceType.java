/*
 * Stand-in for the remote execution library's OS types: see RemoteAccess.
 */
package com.ibm.tivoli.remoteaccess;

public enum OSResourceType {
    HPUX, IBMAIX, MicrosoftWindows, MicrosoftWindows2000, MicrosoftWindows2003, MicrosoftWindowsNT,
    MicrosoftWindowsVista, MicrosoftWindows2008, MicrosoftWindows2008R2, MicrosoftWindows7,
    MicrosoftWindowsXP, OtherLinux, RedHatLinux, SUSELinux, SunSolaris
}
