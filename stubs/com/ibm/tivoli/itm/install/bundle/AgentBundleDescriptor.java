/*
 * Stand-in for the agent depot's bundle descriptor, read from the bundle directory's *.dsc file.
 * The format is this stand-in's own, a properties file:
 *   product=ssm
 *   arch=li6213
 *   version=04.00.00.000
 *   description=the product description (a patch bundle's patch name)
 *   command.N.type=0        (N = 1, 2, ... in order)
 *   command.N.command=sh |DEPLOYDIR|/install.sh |PARAMS|
 *   command.N.failtype=CONTINUE   (optional)
 */
package com.ibm.tivoli.itm.install.bundle;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class AgentBundleDescriptor {

    private final Properties _dsc = new Properties();
    private final String[] _files;
    private final BundleVersion _version;
    private final AgentCommand[] _commands;

    public AgentBundleDescriptor(File dscFile) throws IOException {
        try (Reader in = new FileReader(dscFile)) {
            _dsc.load(in);
        }
        _files = dscFile.getParentFile().list();
        Arrays.sort(_files);
        String[] v = _dsc.getProperty("version", "").split("\\.");
        if (v.length != 4)
            throw new IOException(dscFile + ": version must be VV.RR.MM.LLL");
        _version = new BundleVersion(v[0], v[1], v[2], v[3]);
        List<AgentCommand> commands = new ArrayList<AgentCommand>();
        for (int i = 1; _dsc.containsKey("command." + i + ".type"); i++) {
            commands.add(new AgentCommand(Integer.parseInt(_dsc.getProperty("command." + i + ".type").trim()),
                _dsc.getProperty("command." + i + ".command"), _dsc.getProperty("command." + i + ".failtype")));
        }
        _commands = commands.toArray(new AgentCommand[0]);
    }

    public String getProductCode() {
        return _dsc.getProperty("product");
    }

    public String getArchType() {
        return _dsc.getProperty("arch");
    }

    public BundleVersion getVersion() {
        return _version;
    }

    public String getProductDescription() {
        return _dsc.getProperty("description", "");
    }

    public String[] getFiles() {
        return _files;
    }

    public AgentCommand[] getCommands() {
        return _commands;
    }
}
