/*
 * Answers questions about the operating system the JVM runs on and runs native programs for the
 * installer. The OS name and version are read from system properties into cached fields when the
 * class loads, and every OS check works on that cache, so updateOsInfo must run again before later
 * property changes show. execCommand splits an argument string with splitArguments, starts the
 * process and lets a daemon pump thread copy its merged output into the install log while it waits
 * with a timeout.
 */
package com.company.product.utils;

import com.company.product.installer.constants.Constants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.settings.VersionComparator;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OsUtils {

    /**
     * The kinds of drive GetDriveType reports; LOCAL is a fixed disk.
     */
    public enum WINDOWS_DRIVE_TYPE {
        UNKNOWN, NO_ROOT_DIR, REMOVABLE, LOCAL, NETWORK, CDROM, RAMDISK
    }

    // The install log's logger, so the output of the commands run reaches the install log.
    private static final Logger LOGGER = LoggerFactory.getLogger(Constants.LOG_NAME_MAIN);

    /**
     * Volatile so that values written by updateOsInfo on one thread are seen by others; never
     * null, as both property lookups default to an empty string.
     */
    private static volatile String osName;
    private static volatile String osVersion;

    static {
        updateOsInfo();
    }

    private OsUtils() {
    }

    /**
     * Re-reads the os.name and os.version system properties.
     */
    public static void updateOsInfo() {
        osName = System.getProperty("os.name", "");
        osVersion = System.getProperty("os.version", "");
    }

    public static String getOsName() {
        return osName;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static boolean isWindows() {
        return osName.toLowerCase(Locale.ROOT).startsWith("windows");
    }

    public static boolean isUnix() {
        String name = osName.toLowerCase(Locale.ROOT);
        return name.contains("linux") || name.contains("unix") || name.contains("mac")
                || name.contains("aix") || name.contains("sunos") || name.contains("bsd");
    }

    /**
     * Windows XP, 2003 and older: Windows with a version below 6.0.
     */
    public static boolean isOsPreVista() {
        // Versions are compared numerically part by part: "5.1" is below "6.0" and gives true,
        // while "10.0" is above it because 10 > 6, not below it as a text comparison would make
        // it.
        return isWindows() && VersionComparator.compare(osVersion, "6.0") < 0;
    }

    public static WINDOWS_DRIVE_TYPE getWindowsDriveType(File root) {
        if (!isWindows()) {
            throw new FeatureNotSupportedException("drive types are only known on Windows, not on " + osName);
        }
        String path = root.getAbsolutePath();
        // GetDriveType takes a root path ending in a backslash; a path that lacks one gets it
        // appended, while C:\ is passed unchanged.
        if (!path.endsWith("\\")) {
            path += "\\";
        }
        switch (Kernel32.INSTANCE.GetDriveType(path)) {
            case WinBase.DRIVE_NO_ROOT_DIR: return WINDOWS_DRIVE_TYPE.NO_ROOT_DIR;
            case WinBase.DRIVE_REMOVABLE: return WINDOWS_DRIVE_TYPE.REMOVABLE;
            case WinBase.DRIVE_FIXED: return WINDOWS_DRIVE_TYPE.LOCAL;
            case WinBase.DRIVE_REMOTE: return WINDOWS_DRIVE_TYPE.NETWORK;
            case WinBase.DRIVE_CDROM: return WINDOWS_DRIVE_TYPE.CDROM;
            case WinBase.DRIVE_RAMDISK: return WINDOWS_DRIVE_TYPE.RAMDISK;
            default: return WINDOWS_DRIVE_TYPE.UNKNOWN;
        }
    }

    /**
     * Runs the executable with the arguments split like a command line (double quotes group
     * words) in workDir (null: the current folder), logs its output and returns its exit code.
     * The exit code is not checked here: the callers check it against their successCodes.
     *
     * @throws IOException when the process cannot start, is interrupted, or runs longer than
     *                     waitMillis, in which case it is destroyed
     */
    public static int execCommand(String executable, File workDir, String arguments, long waitMillis,
                                  Integer[] successCodes) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(executable);
        command.addAll(splitArguments(arguments));
        // Standard error is merged into standard output so a single pump thread drains both, since
        // an undrained, full pipe can block the child. A null workDir makes the process start in
        // the JVM's current folder.
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
        // Closing standard input gives the child end-of-input at once instead of leaving it
        // waiting for text that never comes.
        process.getOutputStream().close();
        Thread pump = startOutputPump(process, executable);
        try {
            // waitFor returns false when the time runs out and the process is still alive; a
            // waitMillis of zero or less therefore destroys a still-running process at once.
            if (!process.waitFor(waitMillis, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new IOException("'" + executable + "' did not end within " + waitMillis + " ms and was destroyed");
            }
            // Gives the pump up to one second to log the last output lines; as a daemon it cannot
            // keep the JVM alive if it is still reading after that.
            pump.join(1000);
        } catch (InterruptedException e) {
            process.destroyForcibly();
            // The interrupt flag is set again so callers further up still see it;
            // InterruptedIOException is an IOException, which fits the declared throws.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted while waiting for '" + executable + "'");
        }
        return process.exitValue();
    }

    /**
     * Opens the URI in the default browser, through java.awt.Desktop or, where that cannot
     * browse, xdg-open (open on macOS).
     */
    public static void openBrowserWindow(URI uri) throws IOException {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(uri);
        } else if (isUnix()) {
            String opener = osName.toLowerCase(Locale.ROOT).contains("mac") ? "open" : "xdg-open";
            // The opener is started but not awaited, and its merged output is discarded, so no
            // pipe needs draining; a failure to start it throws IOException.
            new ProcessBuilder(opener, uri.toString()).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } else {
            throw new FeatureNotSupportedException("cannot open a browser on " + osName);
        }
    }

    static List<String> splitArguments(String arguments) {
        List<String> result = new ArrayList<>();
        if (arguments == null) {
            return result;
        }
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        boolean inToken = false;
        // Quotes only toggle grouping and are never copied, and there is no escape, so a literal
        // quote cannot be passed; an unclosed quote takes everything to the end as one argument.
        for (char c : arguments.toCharArray()) {
            if (c == '"') {
                inQuotes = !inQuotes;
                // Marking the token on a quote keeps an empty quoted pair as an argument: -a "b c"
                // "" gives the three arguments -a, b c and an empty string.
                inToken = true;
            } else if (Character.isWhitespace(c) && !inQuotes) {
                if (inToken) {
                    result.add(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            result.add(current.toString());
        }
        return result;
    }

    private static Thread startOutputPump(Process process, String executable) {
        // Reads until the process closes its output, which happens when it ends or is destroyed;
        // lines are decoded with the platform charset.
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    LOGGER.info("[{}] {}", executable, line);
                }
            } catch (IOException e) {
                LOGGER.debug("output of '{}' is no longer readable: {}", executable, e.getMessage());
            }
        }, "exec-output-" + new File(executable).getName());
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
