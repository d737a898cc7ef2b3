package com.company.product.installer;

import com.company.product.installer.custom.services.JobRunnerCheckerException;
import com.company.product.installer.custom.services.nakivo.JobRunnerChecker;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallStep;
import com.company.product.installer.services.config.dto.actions.RunCommandInstallAction;
import com.company.product.installer.services.config.dto.conditions.FileContainsCondition;
import com.company.product.installer.services.hive.InstallHiveServiceImpl;
import com.company.product.installer.services.hive.ProductMetadata;
import com.company.product.installer.services.player.dto.InstallTarget;
import com.company.product.installer.utils.InstallerPathUtils;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.LocaleService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.OsUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules the jobs rest on, in the installer's process: version order, progress, locales,
 * commands, Windows paths, the install script's tokens and types, the hive and the director's answer.
 */
class RulesTest {

    @TempDir
    Path home;

    @Test
    void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: 4 < 10 at the second part, although "4" sorts after "10" as
        // text.
        assertTrue(VersionComparator.compare("10.4.0.150", "10.10.0.1") < 0);
        // 200 > 99 at the last part.
        assertTrue(VersionComparator.compare("10.5.0.200", "10.5.0.99") > 0);
        // Missing parts count as zero, so 10.5 equals 10.5.0.0.
        assertEquals(0, VersionComparator.compare("10.5", "10.5.0.0"));
    }

    @Test
    void progressStaysInItsRangeAndStops() {
        AtomicInteger persisted = new AtomicInteger(-1);
        // Range 0 to 100. The consumer gets each clamped value.
        ProgressListener listener = ProgressListener.create(0, 100, persisted::set);

        // 140 reaches the consumer as 100.
        listener.report(140);
        assertEquals(100, persisted.get());
        // -5 clamps to 0.
        listener.report(-5);
        assertEquals(0, listener.getCurrentProgress());
        assertFalse(listener.isStopped());
        listener.stop();
        assertTrue(listener.isStopped());
    }

    @Test
    void localesMatchTheBundle() {
        assertTrue(LocaleService.isSupportedLocale("en_US"));
        assertFalse(LocaleService.isSupportedLocale("xx_XX"));
        // A locale outside the bundle falls back to en_US, whether its language matches (en_GB) or
        // not (de_DE).
        assertEquals("en_US", LocaleService.findLocaleMatch("en_GB").toString());
        assertEquals("en_US", LocaleService.findLocaleMatch("de_DE").toString());
        assertTrue(LocaleService.getSupportedLocalesAsJson().contains("en_US"));
    }

    @Test
    void commandsGetTheirQuotedArgumentsAndTheirExitCode() throws IOException {
        Path out = home.resolve("out.txt");
        // The script writes its arguments between bars and exits 3, so both the quoting and the
        // exit code can be seen.
        Files.writeString(home.resolve("script.sh"), "printf '%s|' \"$@\" > out.txt; exit 3\n");
        // The quoted "a b" must reach the script as a single argument.
        int code = OsUtils.execCommand("sh", home.toFile(), "script.sh \"a b\" c", 10000, null);

        assertEquals(3, code);
        assertEquals("a b|c|", Files.readString(out));
        // A command that outlives its 200 ms timeout ends in IOException.
        assertThrows(IOException.class, () -> OsUtils.execCommand("sleep", null, "5", 200, null));
    }

    @Test
    void windowsInstallPathsRefuseTheCharactersWindowsForbids() {
        assertFalse(InstallerPathUtils.containsInvalidInstallerPathCharacters("C:\\Program Files\\ExampleProduct"));
        // A bar, or a colon after the drive letter, is refused. The drive's own colon is not.
        assertTrue(InstallerPathUtils.containsInvalidInstallerPathCharacters("C:\\Example|Product"));
        assertTrue(InstallerPathUtils.containsInvalidInstallerPathCharacters("C:\\Example:Product"));
    }

    /**
     * The window sends the configuration back as JSON, so actions and conditions must keep their
     * classes through a round trip; tokens resolve through the script's getters.
     */
    @Test
    void installScriptRoundTripsAndResolvesTokens() throws Exception {
        ConfigurationService service = configurationService();

        // Round trip through the same JSON text the window sends.
        InstallScript script = service.parseConfigFromString(service.getConfigAsString());

        assertInstanceOf(FileContainsCondition.class, script.getPreConditions().get(0));
        RunCommandInstallAction run = (RunCommandInstallAction) script.getInstallTypes().get(0)
                .getInstallActions(InstallStep.STEP.start).get(0);
        assertEquals("installer/native/unix/check-prerequisites.sh", run.getExecutable());
        // ports.director is 4443 and product.name is ExampleProduct in the example script.
        assertEquals("port 4443, ExampleProduct", service.getSubstitutedValue("port $ports.director$, $product.name$", script, false));
        // $md5:...$ replaces the value with its hash. An MD5 in hex is 32 characters.
        assertEquals("32", String.valueOf(service.getSubstitutedValue("$md5:product.name$", script, false).length()));
        script.setInstallerActiveDcPath("C:\\Users\\x.exe");
        // Read with true, the path's backslashes come back as forward slashes.
        assertEquals("C:/Users/x.exe", service.getValueByPath("installerActiveDcPath", script, true));

        Path properties = home.resolve("config.properties");
        Files.writeString(properties, "ports.director=80\nsystem.lang=en_US\n");
        // Only the listed key is rewritten. Other lines and their order stay as they were.
        service.updateConfigurationFile(properties.toFile(), new String[]{"ports.director"}, script, false);
        assertEquals("ports.director=4443\nsystem.lang=en_US\n", Files.readString(properties));
    }

    /**
     * The hive answers what was last written or removed, also after it was asked before.
     */
    @Test
    void hiveAnswersAfterUpdateAndRemove() throws Exception {
        InstallScript script = configurationService().getConfig();
        // A UUID of its own keeps this test away from the product's record.
        script.getProduct().setUuid("RULES-TEST-PRODUCT");
        InstallHiveServiceImpl hive = new InstallHiveServiceImpl();
        // The hive is built with new here, so its logger is set by reflection before any call.
        Field logger = InstallHiveServiceImpl.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(hive, LoggerFactory.getLogger(RulesTest.class));

        // Removing first clears any record left by an earlier run. Removing an absent record must
        // not fail.
        hive.remove("RULES-TEST-PRODUCT");
        // An unknown product answers ProductMetadata.EMPTY, not null.
        assertEquals(ProductMetadata.EMPTY, hive.exists("RULES-TEST-PRODUCT"));
        hive.update(new InstallTarget().setFolder(home.toString()), script, "TYPE");
        assertEquals(home.toString(), hive.exists("RULES-TEST-PRODUCT").getFolder());
        hive.remove("RULES-TEST-PRODUCT");
        assertEquals(ProductMetadata.EMPTY, hive.exists("RULES-TEST-PRODUCT"));
    }

    @Test
    void aDirectorThatDoesNotAnswerLeavesRunningJobsUnknown() throws IOException {
        int port;
        // Opening and closing a socket yields a port that nothing listens on.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // No answer must throw, not report that no jobs are running.
        assertThrows(JobRunnerCheckerException.class, () -> new JobRunnerChecker().areRunningJobs(port));
    }

    private static ConfigurationService configurationService() throws Exception {
        ConfigurationService service = new ConfigurationService();
        // init is not public. It is invoked by reflection so the service is ready before use.
        Method init = ConfigurationService.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(service);
        return service;
    }
}
