package com.velvedex.smconfig.itm.ssm.update;

import com.ibm.tivoli.itm.install.bundle.AgentCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class representing the information for a (set of) software update requests.
 *
 */
public class Patch {

    String _patchName = null;

    String _patchBinaryPath = null;

    String _patchVer;

    List<String> _patchExtraFiles;

    AgentCommand[] _patchCommands;

    HashMap<String, String> _patchParams;

    /**
     * Constructor
     *
     * @param patchName
     * @param patchBinaryPath The local path to the patch binary file.
     * @param patchVer
     * @param patchExtraFiles additional files belonging to the patch; may be null.
     * @param commands array of commands to execute remotely after the binary has been
     *      transferred to the remote target.
     * @param patchParams  map of patcher parameters; may be null.
     */
    public Patch(
        String patchName,
        String patchBinaryPath,
        String patchVer,
        List<String> patchExtraFiles,
        AgentCommand[] commands,
        Map<String, String> patchParams) {

        _patchName = patchName;
        _patchBinaryPath = patchBinaryPath;
        _patchVer = patchVer;
        // Extra files and parameters are copied into new collections. A null argument therefore
        // becomes empty, and later changes to the caller's list or map do not show here. The
        // command array is kept as given.
        _patchExtraFiles = new ArrayList<String>();
        if (patchExtraFiles != null) {
            _patchExtraFiles.addAll(patchExtraFiles);
        }
        _patchCommands = commands;
        // LinkedHashMap keeps the iteration order of the given map, which fixes the order used by
        // getPatchParamsAsString.
        _patchParams = new LinkedHashMap<String, String>();
        if (patchParams != null) {
            _patchParams.putAll(patchParams);
        }
    }

    /**
     * Gets the patch name
     *
     * @return The patch name
     */
    public String getPatchName() {

        return _patchName;
    }

    /**
     * Gets the patch binary path
     *
     * @return The patch bindary path
     */
    public String getPatchBinaryPath() {

        return _patchBinaryPath;
    }

    /**
     * Get the patch version
     *
     * @return Gets the patch version
     */
    public String getPatchVer() {

        return _patchVer;
    }

    /**
     * Get the list of extra files that were included in the patch bundle
     *
     * @return  list of files
     */
    public List<String> getPatchExtraFiles() {

        return _patchExtraFiles;
    }

    /**
     * Gets patch commands
     *
     * @return Gets patch commands
     */
    public AgentCommand[] getPatchCommands() {

        return _patchCommands;
    }

    /**
     * Gets patch arguments
     *
     * @return Gets patch arguments
     */
    public HashMap<String, String> getPatchParams() {

        return _patchParams;
    }

    /**
     * Gets patch arguments as a string.
     *
     * @return Gets patch arguments
     */
    public String getPatchParamsAsString() {

        String retval = "";
        if (_patchParams != null) {
            for (Map.Entry<String, String> e : _patchParams.entrySet()) {
                // Each entry adds " key=value ". For example, {a=1, b=2} gives " a=1  b=2 ", and
                // no parameters give "".
                retval += " " + e.getKey() + "=" + e.getValue() + " ";
            }
        }
        return retval;
    }

    /**
     *  Gets the filename of the patch binary.
     *
     * @return the filename remaining if the _patchBinaryPath is split on '/' or '\'
     */
    public String getPatchBinaryFilename() {

        // Splits on both '/' and '\', so C:\pkgs\fix.exe and /pkgs/fix.exe both give fix.exe. A
        // path with no separator is returned whole.
        String templist[] = _patchBinaryPath.split("[//|\\\\]");
        return templist[templist.length - 1];
    }
}
