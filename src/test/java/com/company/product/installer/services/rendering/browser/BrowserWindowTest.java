package com.company.product.installer.services.rendering.browser;

import com.company.product.installer.Distribution;
import com.company.product.installer.services.logging.LoggingServiceImpl;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The installation window, opened in the test's JVM as Bootstrap opens it when started without
 * options, and driven through its page: a full install and the close button. The page calls the BrowserFacade functions as it does
 * for a user; the test only clicks and reads the page, on the SWT UI thread.
 *
 * The page must never be let call closeInstaller or closeAndKillInstaller: both end the JVM.
 * The window opens once per JVM: a second SWT Display with a WebKitGTK browser, made on another
 * thread after the first is disposed, aborts the JVM, so this class keeps to a single test.
 */
class BrowserWindowTest {

    private static final String FULL_TYPE = "2C90508235F2BB710135F2BB712E0000";

    private static final Duration PAGE_WAIT = Duration.ofSeconds(30);
    private static final Duration INSTALL_WAIT = Duration.ofSeconds(60);
    private static final long UI_CALL_SECONDS = 30;

    /**
     * Static, because JUnit makes a new instance for each test and an instance field could not see
     * a window opened by another one.
     */
    private static final AtomicBoolean WINDOW_OPENED = new AtomicBoolean();

    /**
     * The installer writes under this root instead of the real file system; the property must be
     * set for the test run.
     */
    private final Path unixRoot = Paths.get(System.getProperty("installer.unix.root"));
    private final Path installed = unixRoot.resolve("opt/ExampleProduct");
    private final Path hiveRecord = Paths.get(System.getProperty("java.util.prefs.systemRoot"),
            ".systemPrefs/InstallerHive/" + Distribution.PRODUCT_UUID + "/prefs.xml");
    private final Gson gson = new Gson();

    @TempDir
    Path home;
    private int directorPort;

    private FileSystemXmlApplicationContext bootstrapContext;
    private FileSystemXmlApplicationContext rootContext;
    private Thread uiThread;
    private final AtomicReference<Throwable> uiFailure = new AtomicReference<>();
    private Display display;
    private Shell shell;
    private Browser browser;

    @BeforeEach
    void openWindow() throws Exception {
        String x = System.getenv("DISPLAY");
        // assumeTrue skips the test rather than failing it when there is no X server to open the
        // window on.
        assumeTrue(x != null && !x.isEmpty(), "no X display (DISPLAY is not set); run under xvfb-run");
        // Marked before anything can fail, so a test that fails after this point still counts as
        // having opened the window.
        if (WINDOW_OPENED.getAndSet(true)) {
            fail("the installer window was opened in this JVM already; a second one would abort the JVM");
        }
        // Clears what an earlier run left, so the files and hive record asserted later can only
        // come from this run.
        removeInstallation();

        // The distribution's script with a free director and transporter port.
        JsonObject script = JsonParser.parseString(Files.readString(Paths.get("native/win32/installer.json"))).getAsJsonObject();
        // Free ports keep the install from clashing with a port already in use; the director port
        // is read back to check it in director.json and config.properties.
        Distribution.giveFreePorts(script);
        directorPort = script.getAsJsonObject("ports").get("director").getAsInt();
        Path scriptFile = home.resolve("installer.json");
        Files.writeString(scriptFile, script.toString());
        // The installer reads its script from this property; closeWindow clears it.
        System.setProperty("installer.config", scriptFile.toString());

        // As Bootstrap: the log first, then the bootstrap context, which makes the installer's own.
        LoggingServiceImpl.setup();
        System.setProperty("swt.autoScale", "exact");
        System.setProperty("swt.autoScale.method", "nearest");
        // Made after the log setup and the SWT properties, the order the file's own comment gives
        // for Bootstrap.
        bootstrapContext = new FileSystemXmlApplicationContext("classpath:/config/spring-bootstrap.xml");
        rootContext = (FileSystemXmlApplicationContext) bootstrapContext.getBean("rootContext");
        BrowserService browserService = rootContext.getBean(BrowserService.class);

        // start() makes its thread the SWT UI thread and returns when the shell is disposed.
        uiThread = new Thread(() -> {
            try {
                browserService.start();
            } catch (Throwable t) {
                uiFailure.set(t);
            }
        }, "installer-window");
        // A daemon, so a UI thread that never leaves its event loop does not keep the JVM alive.
        uiThread.setDaemon(true);
        uiThread.start();

        // Polled because the thread makes its Display only once start() runs; findDisplay gives
        // null until then.
        display = waitFor("the display of the window's thread", PAGE_WAIT, () -> Display.findDisplay(uiThread));
        browser = waitFor("the window and its browser", PAGE_WAIT, () -> {
            try {
                return onUi(() -> {
                    for (Shell candidate : display.getShells()) {
                        for (Control child : candidate.getChildren()) {
                            // The shell must also be visible, so the wait lasts until the window
                            // is shown, not just made.
                            if (child instanceof Browser && candidate.isVisible()) {
                                shell = candidate;
                                return (Browser) child;
                            }
                        }
                    }
                    // null keeps waitFor polling.
                    return null;
                });
            } catch (RuntimeException e) {
                // findDisplay gives the display while its constructor still runs.
                return null;
            }
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        try {
            // Skipped when the UI thread has ended, since onUi would then only time out.
            if (display != null && !display.isDisposed() && uiThread.isAlive()) {
                onUi(() -> {
                    for (Shell open : display.getShells()) {
                        // Disposing the shells lets start() return, which ends the UI thread.
                        open.dispose();
                    }
                    return null;
                });
            }
            if (uiThread != null) {
                uiThread.join(TimeUnit.SECONDS.toMillis(UI_CALL_SECONDS));
                assertFalse(uiThread.isAlive(), "the window's event loop did not end after the shell was disposed");
            }
        } finally {
            // In finally, so the contexts are closed and the install removed even when the window
            // does not close.
            System.clearProperty("installer.config");
            if (rootContext != null) {
                // The root context before the bootstrap context that made it.
                rootContext.close();
            }
            if (bootstrapContext != null) {
                bootstrapContext.close();
            }
            removeInstallation();
        }
    }

    @Test
    void installsTheFullProductAndKeepsTheWindowOnADeclinedClose() throws Exception {
        // Install: license, full install into the folder typed in, progress, done.
        waitForScreen("screen-license", PAGE_WAIT);
        assertTrue(isDisabled("btn-license-next"), "Next is disabled until the license is accepted");
        click("chk-license-accept");
        waitUntil("Next enabled after accepting the license", PAGE_WAIT, () -> !isDisabled("btn-license-next"));
        click("btn-license-next");

        waitForScreen("screen-type", PAGE_WAIT);
        assertEquals(installed.toString(), js("return document.getElementById('target-folder').value"),
                "the default target folder");
        click("type-full");
        // gson.toJson quotes and escapes the path as a JavaScript string literal.
        js("document.getElementById('target-folder').value = " + gson.toJson(installed.toString()) + "; return true");
        click("btn-type-install");

        waitForScreen("screen-progress", PAGE_WAIT);
        // The progress screen gives way to either the done screen or another one; the next
        // assertion names which, with the page text.
        waitUntil("the install task to end", INSTALL_WAIT, () -> !"screen-progress".equals(currentScreen()));
        assertEquals("screen-done", currentScreen(), pageText());
        assertTrue(text("done-target-dir").contains(installed.toString()), text("done-target-dir"));
        assertTrue(isVisible("btn-done-close"));
        assertFalse(isVisible("btn-done-close-remove"));

        JsonObject director = JsonParser.parseString(Files.readString(installed.resolve("director/conf/director.json"))).getAsJsonObject();
        assertEquals(String.valueOf(directorPort), director.getAsJsonObject("webui").get("port").getAsString());
        // Compared whole, so the key order and the trailing newline count.
        assertEquals("webui.port=" + directorPort + "\nsystem.lang=en_US\nsystem.mt=false\n",
                Files.readString(installed.resolve("userdata/config.properties")));
        assertTrue(Files.exists(installed.resolve("README.txt")));
        assertTrue(Files.exists(installed.resolve("director/bin/director.sh")));
        assertTrue(Files.exists(hiveRecord), "the hive record " + hiveRecord);
        String record = Files.readString(hiveRecord);
        // Matched as substrings of the Preferences XML, for example folder"
        // value="<root>/opt/ExampleProduct.
        for (String entry : new String[]{"folder\" value=\"" + installed, "installTypeUuid\" value=\"" + FULL_TYPE,
                "version\" value=\"10.5.0.200"}) {
            assertTrue(record.contains(entry), entry + " in " + record);
        }

        // The window's close button: the page asks, and No keeps the window open. Should the page
        // go on to close, the stand-ins record it instead of ending the JVM.
        js("window.closeCalls = [];"
                + "window.closeInstaller = function () { window.closeCalls.push('closeInstaller'); return null; };"
                + "window.closeAndKillInstaller = function () { window.closeCalls.push('closeAndKillInstaller'); return null; };"
                + "return true");
        onUi(() -> {
            // close(), not dispose(), so the page gets the close event and can ask first.
            shell.close();
            return null;
        });
        waitUntil("the close confirmation", PAGE_WAIT, () -> isVisible("dlg-confirm-text"));
        assertEquals(js("return Messages.confirmClose"), text("dlg-confirm-text"));
        click("btn-confirm-no");
        waitUntil("the close confirmation to go", PAGE_WAIT, () -> !isVisible("dlg-confirm-text"));
        // No must leave the shell open and shown.
        assertEquals(Boolean.FALSE, onUi(() -> shell.isDisposed()));
        assertEquals(Boolean.TRUE, onUi(() -> shell.isVisible()));
        assertEquals("screen-done", currentScreen());
        // An empty join means neither close function was called.
        assertEquals("", js("return window.closeCalls.join(',')"), "close functions the page called");
    }

    /* ------------------------------------------------------------------ the page */

    private Object js(String script) throws Exception {
        // SWT allows the browser to be used only on its UI thread.
        return onUi(() -> browser.evaluate(script));
    }

    /** The id of the screen shown. */
    private String currentScreen() throws Exception {
        // offsetParent is null for an element hidden with display:none, so the first screen that
        // has one is the one shown; null when none is.
        return (String) js("var screens = document.querySelectorAll('.screen');"
                + "for (var i = 0; i < screens.length; i++) { if (screens[i].offsetParent !== null) { return screens[i].id; } }"
                + "return null;");
    }

    private String text(String id) throws Exception {
        return (String) js("return document.getElementById(" + gson.toJson(id) + ").textContent");
    }

    private boolean isDisabled(String id) throws Exception {
        return Boolean.TRUE.equals(js("return document.getElementById(" + gson.toJson(id) + ").disabled"));
    }

    private boolean isVisible(String id) throws Exception {
        return Boolean.TRUE.equals(js("return document.getElementById(" + gson.toJson(id) + ").offsetParent !== null"));
    }

    /** The visible text of the page, for failure messages. */
    private String pageText() {
        try {
            // Never throws, so it can go into failure messages even when the page or UI thread is
            // gone.
            return String.valueOf(js("return document.getElementById('content').innerText"));
        } catch (Throwable t) {
            return "(page text not available: " + t + ")";
        }
    }

    /**
     * Clicks a visible, enabled element as a user would. The click runs in a task of the page's
     * own, so the functions it calls in Java run from the event loop as they do for a user, not
     * inside evaluate.
     */
    private void click(String id) throws Exception {
        // A missing, hidden or disabled element gives false instead of a click, so the assertion
        // below names the id.
        Object clicked = js("var e = document.getElementById(" + gson.toJson(id) + ");"
                + "if (!e || e.disabled || e.offsetParent === null) { return false; }"
                + "window.setTimeout(function () { e.click(); }, 0);"
                + "return true;");
        assertEquals(Boolean.TRUE, clicked, id + " is not there, not shown or disabled: " + pageText());
    }

    private void waitForScreen(String screen, Duration timeout) throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        waitUntil(screen, timeout, () -> {
            try {
                // The exception text is kept so that a timeout shows why the screen could not be
                // read.
                seen.set(currentScreen());
            } catch (Exception e) {
                // The page may be loading.
                seen.set("(" + e.getMessage() + ")");
            }
            return screen.equals(seen.get());
        }, () -> "the page shows " + seen.get() + ": " + pageText());
    }

    /* ------------------------------------------------------------------ the UI thread */

    /**
     * Runs the action on the window's UI thread and waits for it, failing when the thread does not
     * answer (for example when start() failed before its event loop).
     */
    private <T> T onUi(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // asyncExec rather than syncExec, so a UI thread that never runs its loop gives a timeout
        // here instead of blocking for ever.
        display.asyncExec(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        try {
            return result.get(UI_CALL_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            throw new AssertionError("the window's UI thread did not answer in " + UI_CALL_SECONDS + " s"
                    + (uiFailure.get() != null ? "; start() failed with " + uiFailure.get() : ""), uiFailure.get());
        } catch (ExecutionException e) {
            // Unwrapped so callers see the action's own exception; Errors stay wrapped in the
            // ExecutionException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw e;
        }
    }

    private <T> T waitFor(String what, Duration timeout, Callable<T> probe) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitUntil(what, timeout, () -> {
            found.set(probe.call());
            return found.get() != null;
        });
        return found.get();
    }

    private void waitUntil(String what, Duration timeout, Callable<Boolean> condition) throws Exception {
        waitUntil(what, timeout, condition, this::pageText);
    }

    private void waitUntil(String what, Duration timeout, Callable<Boolean> condition, Callable<String> state) throws Exception {
        long end = System.nanoTime() + timeout.toNanos();
        while (true) {
            // Checked first, so a failed start() is reported at once with its cause instead of
            // after the timeout.
            if (uiFailure.get() != null) {
                throw new AssertionError("the window failed while waiting for " + what, uiFailure.get());
            }
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            // The condition is tried before the deadline check, so one met at the last poll still
            // passes; nanoTime is used because it is not moved by changes to the wall clock.
            if (System.nanoTime() > end) {
                fail("waited " + timeout.toSeconds() + " s for " + what + "; " + state.call());
            }
            Thread.sleep(50);
        }
    }

    /**
     * Removes what the install leaves: the installed folder, its menu and desktop entries and its
     * hive record, so that each run starts with the product not installed.
     */
    private void removeInstallation() throws Exception {
        FileUtils.deleteDirectory(installed.toFile());
        FileUtils.deleteDirectory(unixRoot.resolve("usr/share/applications/ExampleProduct").toFile());
        // Joined as a string because user.home is absolute and Path.resolve would drop the root:
        // root /tmp/r and home /home/u give /tmp/r/home/u.
        Files.deleteIfExists(Paths.get(unixRoot + System.getProperty("user.home"), "Desktop", "ExampleProduct Director.desktop"));
        // The same node whose prefs.xml the test reads as hiveRecord.
        Preferences hive = Preferences.systemRoot().node("/InstallerHive");
        if (hive.nodeExists(Distribution.PRODUCT_UUID)) {
            hive.node(Distribution.PRODUCT_UUID).removeNode();
            // Flushed so the removal reaches the backing store before the next install writes the
            // record again.
            hive.flush();
        }
    }
}
