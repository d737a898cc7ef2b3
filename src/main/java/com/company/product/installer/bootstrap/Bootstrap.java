/*
 * Starts the installer process: a static initializer sets up logging, logs an environment banner
 * and configures HttpUtils' global trust-all SSL factory before main runs. main then takes the
 * command line from ShellUtils, sets SWT scaling properties, and claims a loopback lock port
 * unless a skip flag is given. It then loads a bootstrap Spring context whose rootContext bean is
 * the application context that is actually used. With no remaining arguments the browser service
 * starts; otherwise the console service receives the arguments.
 */
package com.company.product.installer.bootstrap;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.logging.LoggingServiceImpl;
import com.company.product.installer.services.rendering.browser.BrowserService;
import com.company.product.installer.services.rendering.console.ConsoleService;
import com.company.product.installer.services.rendering.console.ExitCode;
import com.company.product.installer.utils.ShellUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.JvmUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.net.HttpUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Bootstrap {

    static {
        initializeSystem();
    }

    // Held open for the lifetime of the process so a second instance cannot bind the lock port
    private static ServerSocket singletonSocket;

    public static void main(String[] args) {
        // From here on args is whatever ShellUtils returns, and every later step sees only that
        // array.
        args = ShellUtils.getCommandLineArguments(args);
        // Set before any Spring context is built, so UI code started from those contexts already
        // sees these properties.
        setupSystemProperties();
        // Either strips the skip flags or exits the process when the lock port cannot be bound.
        // Code below runs only in the instance that holds the lock, or when locking was skipped.
        args = ensureSingleApplicationInstance(args);

        FileSystemXmlApplicationContext ctxBootstrap = new FileSystemXmlApplicationContext("classpath:/config/spring-bootstrap.xml");
        // The bootstrap context only serves to produce this root context. The shutdown hook is
        // registered on the root so its beans are closed when the JVM exits.
        FileSystemXmlApplicationContext ctxRoot = (FileSystemXmlApplicationContext) ctxBootstrap.getBean("rootContext");
        ctxRoot.registerShutdownHook();

        try {
            // The mode is chosen after the skip flags are removed. Launching with only -sii leaves
            // an empty array and opens the browser UI, while ["-sii", "x"] becomes ["x"] and runs
            // the console.
            if (args == null || args.length == 0) {
                ctxRoot.getBean(BrowserService.class).start();
            } else {
                ctxRoot.getBean(ConsoleService.class).start(args);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure from either start method ends the process with the generic error code
            // instead of leaving the JVM running.
            System.exit(ExitCode.CODE_GENERIC_ERROR);
        }
    }

    /**
     * Each step after logging has its own try block. A failure while building the banner does not
     * prevent the SSL setup, and neither step can abort class initialization.
     */
    private static void initializeSystem() {
        // Logging comes first because the banner below writes through Log4j.
        LoggingServiceImpl.setup();

        try {
            printWelcomeMessage();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            HttpUtils.configureGlobalTrustAllSslFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first occurrence of each spelling is removed, one removal per spelling. When either
     * flag is present the socket lock is skipped entirely. Example: ["--single-instance-ignore",
     * "-sii", "a"] becomes ["a"].
     */
    private static String[] ensureSingleApplicationInstance(String[] args) {
        if (args != null
                && (ArrayUtils.contains(args, "--single-instance-ignore")
                || ArrayUtils.contains(args, "-sii"))) {
            int skipIndex = ArrayUtils.indexOf(args, "--single-instance-ignore");
            if (skipIndex >= 0) {
                args = ArrayUtils.remove(args, skipIndex);
            }
            skipIndex = ArrayUtils.indexOf(args, "-sii");
            if (skipIndex >= 0) {
                args = ArrayUtils.remove(args, skipIndex);
            }
        } else {
            ensureSingleApplicationInstance();
        }
        return args;
    }

    /**
     * Binds a server socket on loopback with a backlog of 1. Any failure logs the reason and exits
     * with the already-running code, so this method returns only on success. Failures include a
     * port already bound by another instance, or a second call in this process finding the field
     * already set.
     */
    private static synchronized void ensureSingleApplicationInstance() {
        Logger log = LogManager.getLogger(Constants.LOG_NAME_MAIN);

        try {
            if (singletonSocket != null) {
                throw new Exception(Lang.get("services.startup.socket.exists"));
            }

            InetAddress address = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            singletonSocket = new ServerSocket(Constants.LOCK_SOCKET_PORT, 1, address);
            log.info(Lang.get("services.startup.socket.success", address.toString(), Constants.LOCK_SOCKET_PORT));
        } catch (Exception e) {
            log.info(Lang.get("services.startup.socket.failure", Constants.LOCK_SOCKET_PORT, Utils.getDescription(e)));
            System.exit(ExitCode.CODE_ALREADY_RUNNING);
        }
    }


    private static void printWelcomeMessage() {
        Logger log = LogManager.getLogger(Constants.LOG_NAME_MAIN);

        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        List<String> ipList = NetUtils.getCurrentEnvironmentNetworkIps(true, true, false);
        List<String> disksList = new ArrayList<>();
        // Each root is shown as raw bytes followed by the pretty-printed size, usable space first
        // and total space second.
        for (File root : File.listRoots()) {
            disksList.add(root.getAbsolutePath() + " " +
                    root.getUsableSpace() + " (" + RenderingUtils.prettyBytes(root.getUsableSpace()) + ")" +
                    " / " + root.getTotalSpace() + " (" + RenderingUtils.prettyBytes(root.getTotalSpace()) + ")" + " ");
        }

        // Refreshed here so that the getters below read the current OS name and version.
        OsUtils.updateOsInfo();
        // getSystemLoadAverage returns a negative value on platforms without a load average, and
        // that value is logged unchanged.
        String envInfo = Lang.get("services.startup.env",
                OsUtils.getOsName(),
                os.getArch(),
                OsUtils.getOsVersion(),
                os.getAvailableProcessors(),
                os.getSystemLoadAverage()
        );
        String jvmInfo = Lang.get("services.startup.jvm",
                System.getProperty("java.runtime.version"),
                System.getProperty("user.timezone"),
                System.getProperty("user.name"),
                System.getProperty("user.language"),
                System.getProperty("java.home"),
                StringUtils.join(runtime.getInputArguments(), ",")
        );
        String hostname = NetUtils.getHostname();
        // Joined with a line break plus a tab, so each address and each disk appears on its own
        // indented line in the banner.
        String ipInfo = StringUtils.join(ipList.toArray(), "\r\n\t");
        String diskInfo = StringUtils.join(disksList.toArray(), "\r\n\t");
        String javaClassPath = runtime.getClassPath();
        String addOpensJarInfo = JvmUtils.collectAddOpensOfCurrentJar(Bootstrap.class);

        log.info(Lang.get("services.startup.banner",
                envInfo,
                jvmInfo,
                hostname,
                ipInfo,
                diskInfo,
                javaClassPath,
                addOpensJarInfo
        ));
    }

    private static void setupSystemProperties() {
        System.setProperty("swt.autoScale", "exact");
        System.setProperty("swt.autoScale.method", "nearest");
    }
}
