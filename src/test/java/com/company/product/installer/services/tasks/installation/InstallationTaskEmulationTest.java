package com.company.product.installer.services.tasks.installation;

import com.company.product.installer.Distribution;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.services.task.TaskService;
import com.company.product.installer.services.task.TaskStatus.STATE;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The installation task outside production (installer.production=false), in the installer's own
 * Spring context started as Bootstrap starts it: every step is only logged and slept, nothing is
 * written.
 */
class InstallationTaskEmulationTest {

    /**
     * Static: one Spring context serves the whole class.
     */
    private static FileSystemXmlApplicationContext bootstrap;
    private static FileSystemXmlApplicationContext root;
    private static TaskService taskService;
    private static InstallScript script;

    @TempDir
    Path home;

    @BeforeAll
    static void startContext() {
        // Set before the context is made, so the installer starts out of production; closeContext
        // clears it.
        System.setProperty("installer.production", "false");
        bootstrap = new FileSystemXmlApplicationContext("classpath:/config/spring-bootstrap.xml");
        root = (FileSystemXmlApplicationContext) bootstrap.getBean("rootContext");
        taskService = root.getBean(TaskService.class);
        script = root.getBean(ConfigurationService.class).getConfig();
    }

    @AfterAll
    static void closeContext() {
        System.clearProperty("installer.production");
        if (root != null) {
            root.close();
        }
        if (bootstrap != null) {
            bootstrap.close();
        }
    }

    /**
     * The stopped runs and the full run share the emulation's sleeps: the full install starts
     * right after the stop signal, which only reaches the tasks running by then.
     */
    @Test
    void emulatedRunsStopOnTheSignalOrRunToTheirEndWithoutWriting() throws Exception {
        InstallationTaskStatus stoppedInstall = start("install", InstallTarget.TYPE.INSTALL);
        InstallationTaskStatus stoppedUpdate = start("update", InstallTarget.TYPE.UPDATE);
        // Both must be running before the signal, since the signal only reaches tasks running at
        // that moment.
        awaitState(stoppedInstall, STATE.RUNNING, 2_000);
        awaitState(stoppedUpdate, STATE.RUNNING, 2_000);

        taskService.sendStopSignal();
        // Started after the signal, so it is not stopped and runs to its end.
        InstallationTaskStatus install = start("full", InstallTarget.TYPE.INSTALL);

        // the update looks at the signal after each one-second step
        awaitEnd(stoppedUpdate, 2_500);
        assertEquals(STATE.STOPPED, stoppedUpdate.getState());
        // the install first emulates ten seconds of preparation that it does not interrupt
        awaitEnd(stoppedInstall, 14_000);
        assertEquals(STATE.STOPPED, stoppedInstall.getState());
        // A stopped install leaves no description.
        assertEquals("", stoppedInstall.getDescription());

        awaitEnd(install, 30_000);
        // one emulated run in ten fails at random, after its last stage
        assertTrue(install.getState() == STATE.SUCCEEDED
                        || install.getState() == STATE.FAILED && install.getDescription().startsWith("Stage=10, msg=failed!"),
                install.getState() + ": " + install.getDescription());

        // Nothing at all may appear under home, not even the target folder.
        try (Stream<Path> written = Files.list(home)) {
            assertEquals(0, written.count());
        }
        Path hive = Paths.get(System.getProperty("java.util.prefs.systemRoot"), ".systemPrefs", "InstallerHive", Distribution.PRODUCT_UUID);
        // No hive node may be written either.
        assertFalse(Files.exists(hive));
    }

    private InstallationTaskStatus start(String uuid, InstallTarget.TYPE type) throws Exception {
        InstallTarget target = new InstallTarget()
                .setType(type)
                .setFolder(home.resolve("ExampleProduct").toString())
                .setInstallTypeUuid(script.getInstallTypes().get(0).getUuid());
        // The status is looked up under the same uuid the task was run with, so each run needs its
        // own.
        taskService.runTask(uuid, root.getBean(InstallationTask.class), new InstallationTaskParameters(target, script));
        return (InstallationTaskStatus) taskService.getTaskStatus(uuid);
    }

    private static void awaitState(InstallationTaskStatus status, STATE state, long millis) throws InterruptedException {
        await(status, () -> state == status.getState(), millis);
    }

    /**
     * Waits, as the console does, for a final state with the progress at 100.
     */
    private static void awaitEnd(InstallationTaskStatus status, long millis) throws InterruptedException {
        // Progress 100 is required as well as a final state, matching what the console waits for.
        await(status, () -> status.getProgress() == 100
                && (status.getState() == STATE.SUCCEEDED || status.getState() == STATE.FAILED || status.getState() == STATE.STOPPED), millis);
    }

    private static void await(InstallationTaskStatus status, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("still " + status.getState() + " at " + status.getProgress() + "% after " + millis + " ms: " + status.getDescription());
            }
            Thread.sleep(50);
        }
    }
}
