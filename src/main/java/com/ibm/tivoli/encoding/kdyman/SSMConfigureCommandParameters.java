/*
 * Holds the configuration and file lists, the initial properties and a reboot flag for a configure
 * command. Each list is written as its count and then that many entries. Decoding replaces each
 * array with a new one and sets its count from the array's length, so after a decode every count
 * matches its array. A count of 0 lets the matching array stay null on encode.
 */
package com.ibm.tivoli.encoding.kdyman;

import com.ibm.tivoli.encoding.DataRep;

import java.nio.ByteBuffer;

/**
 * Wire layout: configcount and configlist, filecount and filelist, propcount and initprop, then a
 * one-byte reboot flag.
 */
public class SSMConfigureCommandParameters {
    public int configcount = 0;
    public String[] configlist = null;
    public int filecount = 0;
    public String[] filelist = null;
    public int propcount = 0;
    public ManageProperty[] initprop = null;
    public boolean reboot = false;

    public void encodeStruct(ByteBuffer buffer) {
        WireFormat.putStrings(buffer, configcount, configlist);
        WireFormat.putStrings(buffer, filecount, filelist);
        WireFormat.putProperties(buffer, propcount, initprop);
        // The reboot flag is one unaligned byte at the end, and the archCount that
        // SSMConfigureCommand writes next is aligned past it.
        WireFormat.putBoolean(buffer, reboot);
    }

    public void decodeStruct(ByteBuffer buffer, DataRep rep) {
        configlist = WireFormat.getStrings(buffer, rep);
        configcount = configlist.length;
        filelist = WireFormat.getStrings(buffer, rep);
        filecount = filelist.length;
        initprop = WireFormat.getProperties(buffer, rep);
        // initprop holds a new ManageProperty for each entry read, never objects from an earlier
        // decode.
        propcount = initprop.length;
        reboot = WireFormat.getBoolean(buffer);
    }

    @Override
    public String toString() {
        return "configcount=" + configcount + ", " + WireFormat.toString("configlist", configlist)
            + ", filecount=" + filecount + ", " + WireFormat.toString("filelist", filelist)
            + ", propcount=" + propcount + ", " + WireFormat.toString("initprop", initprop)
            + ", reboot=" + reboot;
    }
}
