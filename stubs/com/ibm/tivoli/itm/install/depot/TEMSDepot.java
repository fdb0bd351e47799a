/*
 * Stand-in for the agent depot: reads every bundle descriptor (*.dsc) found under
 * <dir>/PACKAGES/<arch>/<code>/<VVRRMMLLL>/.
 */
package com.ibm.tivoli.itm.install.depot;

import com.ibm.tivoli.itm.install.bundle.AgentBundleDescriptor;
import com.ibm.tivoli.itm.install.bundle.BundleVersion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TEMSDepot {

    private final List<AgentBundleDescriptor> _bundles = new ArrayList<AgentBundleDescriptor>();

    public static TEMSDepot load(String dir, String unused) throws FileNotFoundException {
        if (dir == null || !new File(dir, "PACKAGES").isDirectory())
            throw new FileNotFoundException("No depot at " + dir);
        TEMSDepot depot = new TEMSDepot();
        try (Stream<Path> files = Files.find(new File(dir, "PACKAGES").toPath(), 4,
                (p, a) -> a.isRegularFile() && p.toString().toLowerCase().endsWith(".dsc"))) {
            for (Path dsc : files.sorted().collect(Collectors.toList()))
                depot._bundles.add(new AgentBundleDescriptor(dsc.toFile()));
        } catch (IOException e) {
            FileNotFoundException fnfe = new FileNotFoundException("Bad depot at " + dir + ": " + e);
            fnfe.initCause(e);
            throw fnfe;
        }
        return depot;
    }

    public Iterable<AgentBundleDescriptor> getBundles() {
        return _bundles;
    }

    /** The first bundle, in path order, of this code and arch whose version matches; null if none. */
    public AgentBundleDescriptor getBundle(String code, BundleVersion version, String arch) {
        for (AgentBundleDescriptor bundle : _bundles) {
            if (bundle.getProductCode().equalsIgnoreCase(code) && bundle.getArchType().equals(arch)
                    && bundle.getVersion().matches(version))
                return bundle;
        }
        return null;
    }
}
