/*
 * Stand-in for the remote execution library's base protocol class. The managed node is this
 * machine: a session accepts only a host name that resolves to a local address and only this
 * process's user, and commands and files are handled for real with /bin/sh and java.io.
 */
package com.ibm.tivoli.remoteaccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class RemoteAccess {

    protected final String _user;
    private String _hostname;
    private int _timeout = 600000;
    private File _currentDir = new File(System.getProperty("user.dir"));

    protected RemoteAccess(String user) {
        _user = user;
    }

    public String getHostname() {
        return _hostname;
    }

    public void setTimeout(int ms) {
        _timeout = ms;
    }

    /** Opens a session on host, which must be this machine, as this process's user. */
    public void beginSession(String host) throws RemoteAccessAuthException, IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress() && !address.isAnyLocalAddress()
                && NetworkInterface.getByInetAddress(address) == null)
            throw new ConnectException("Connection refused: " + host);
        if (!System.getProperty("user.name").equals(_user))
            throw new RemoteAccessAuthException("Login refused for user " + _user + " on " + host);
        _hostname = host;
    }

    public void endSession() {
        _hostname = null;
    }

    public ProgramOutput run(String cmd) throws IOException {
        return run(cmd, _timeout);
    }

    /** Runs cmd with sh -c in the current directory. */
    public ProgramOutput run(String cmd, int timeoutMs) throws IOException {
        File out = File.createTempFile("rxa", ".out");
        File err = File.createTempFile("rxa", ".err");
        try {
            // Output goes to files, so a background process that the command starts cannot hold
            // the run open.
            Process p = new ProcessBuilder("/bin/sh", "-c", cmd).directory(_currentDir)
                .redirectInput(new File("/dev/null")).redirectOutput(out).redirectError(err).start();
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly();
                throw new InterruptedIOException("Timed out after " + timeoutMs + " ms: " + cmd);
            }
            return new ProgramOutput(p.exitValue(), Files.readString(out.toPath()),
                Files.readString(err.toPath()));
        } catch (InterruptedException e) {
            throw new InterruptedIOException(e.toString());
        } finally {
            out.delete();
            err.delete();
        }
    }

    /** Copies a local file to dest, keeping its permissions. */
    public void putFile(String src, String dest, int timeoutMs) throws IOException {
        Files.copy(new File(src).toPath(), resolve(dest).toPath(), StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.COPY_ATTRIBUTES);
    }

    public OSInfo getOS() throws IOException {
        return new OSInfo(OSResourceType.OtherLinux, System.getProperty("os.name"));
    }

    public String getTempDir() throws IOException {
        String tmp = System.getProperty("java.io.tmpdir");
        return tmp.endsWith("/") ? tmp : tmp + "/";
    }

    public void setCurrentDirectory(String path) throws IOException {
        File dir = resolve(path);
        if (!dir.isDirectory())
            throw new FileNotFoundException(path);
        _currentDir = dir;
    }

    public boolean exists(String path) throws IOException {
        return resolve(path).exists();
    }

    public void rm(String path, boolean recursive, boolean ignoreErrors) throws IOException {
        File file = resolve(path);
        if (!file.exists())
            throw new FileNotFoundException(path);
        List<Path> paths;
        try (Stream<Path> walk = recursive ? Files.walk(file.toPath()) : Stream.of(file.toPath())) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : paths) {
            if (!p.toFile().delete() && !ignoreErrors)
                throw new IOException("Cannot delete " + p);
        }
    }

    public void mkDir(String path) throws IOException {
        File dir = resolve(path);
        if (!dir.mkdir() && !dir.isDirectory())
            throw new IOException("Cannot create " + path);
    }

    /** Sets the permissions of path from an octal string such as "755". */
    public void chmod(String path, String octal) throws IOException {
        int mode = Integer.parseInt(octal, 8);
        PosixFilePermission[] bits = PosixFilePermission.values();
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        // PosixFilePermission lists OWNER_READ first, which is the highest of the nine bits.
        for (int i = 0; i < bits.length; i++)
            if ((mode & (1 << (bits.length - 1 - i))) != 0)
                perms.add(bits[i]);
        Files.setPosixFilePermissions(resolve(path).toPath(), perms);
    }

    private File resolve(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(_currentDir, path);
    }
}
