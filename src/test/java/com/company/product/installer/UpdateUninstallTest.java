package com.company.product.installer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Update and uninstall over an installed older version, as a user runs them, with the director
 * played by the stand-in under stubs/.
 */
class UpdateUninstallTest {

    /**
     * Lower than the distribution's version, so an install of it can be updated.
     */
    private static final String OLDER_VERSION = "10.4.0.150";

    @TempDir
    Path home;

    @Test
    void updateRefusals() throws Exception {
        Distribution distribution = new Distribution(home);
        // With nothing installed, both update and uninstall end with 4.
        assertEquals(4, distribution.run("-sii", "--update", "--eula-accept", "--release-notes").exitCode);
        assertEquals(4, distribution.run("-sii", "--uninstall").exitCode);
        installOlderVersion(distribution);

        // Without --release-notes the update is refused with 15.
        assertEquals(15, distribution.run("-sii", "--update", "--eula-accept").exitCode);
        assertEquals(7, update(distribution, script -> script.getAsJsonObject("installerOptions").addProperty("allowUpdate", false)));
        // A noUpdateFor range whose upper end, 150, is the older version's last part is refused
        // with 8.
        assertEquals(8, update(distribution, script -> script.getAsJsonArray("installTypes").get(0).getAsJsonObject()
                .add("noUpdateFor", JsonParser.parseString("[{\"from\": 140, \"to\": 150}]"))));
        // The same version as installed gives 6. An older one gives 5.
        assertEquals(6, update(distribution, script -> version(script, OLDER_VERSION)));
        assertEquals(5, update(distribution, script -> version(script, "10.3.0.100")));
        assertEquals(14, update(distribution, script -> version(script, "12.0.0.10")));
        assertEquals(14, update(distribution, script -> script.getAsJsonObject("product")
                .add("oldReleaseDates", JsonParser.parseString("[{\"version\": \"10.4.0\", \"date\": \"2020-01-01\"}]"))));

        Path config = distribution.installed().resolve("userdata/config.properties");
        // med is stored as epoch milliseconds at UTC midnight. With it and a licenseUuid the
        // update ends with 12, and the hive keeps the older version.
        long maintenanceEnd = LocalDate.parse("2026-09-30").atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        Files.writeString(config, Files.readString(config) + "med=" + maintenanceEnd + "\nlicenseUuid=8A8380815133\n");
        Distribution.Result ended = distribution.run("-sii", "--update", "--eula-accept", "--release-notes");
        assertEquals(12, ended.exitCode, ended.toString());
        assertTrue(distribution.hiveRecord().contains(OLDER_VERSION));
    }

    @Test
    void updateThenUninstallThatTellsTheDirector() throws Exception {
        Distribution distribution = new Distribution(home);
        int port = distribution.directorPort;
        installOlderVersion(distribution);
        Path installed = distribution.installed();
        // Logs and local.properties must survive the update, obsolete.json must go, and
        // product.defaults must be replaced. Each is checked after the update.
        Files.createDirectories(installed.resolve("director/logs"));
        Files.writeString(installed.resolve("director/logs/director.log"), "log");
        Files.writeString(installed.resolve("director/conf/local.properties"), "kept=yes\n");
        Files.writeString(installed.resolve("director/conf/obsolete.json"), "{}");
        Files.writeString(installed.resolve("userdata/product.defaults"), "old");

        // The director runs as a single-file Java program from the project folder, on the script's
        // director port, and reports two agents.
        Process director = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/director/DirectorStub.java", "--port", String.valueOf(port), "--agents", "physical:pm1,hyperv:hv1")
                .directory(Paths.get(System.getProperty("basedir")).toFile())
                .redirectErrorStream(true)
                .start();
        // The output is read on its own thread so the process never blocks on a full pipe. The
        // list takes additions while the test reads it.
        List<String> said = new CopyOnWriteArrayList<>();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(director.getInputStream(), StandardCharsets.UTF_8))
                .lines().forEach(said::add));
        reader.start();
        try {
            // Waits at most 60 s for the "listening" line, then goes on either way.
            long deadline = System.currentTimeMillis() + 60000;
            while (said.stream().noneMatch(line -> line.contains("listening")) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }

            Distribution.Result updated = distribution.run("-sii", "--update", "--eula-accept", "--release-notes");

            assertEquals(0, updated.exitCode, updated.toString());
            assertTrue(distribution.hiveRecord().contains("10.5.0.200"));
            assertEquals("log", Files.readString(installed.resolve("director/logs/director.log")));
            assertEquals("kept=yes\n", Files.readString(installed.resolve("director/conf/local.properties")));
            assertFalse(Files.exists(installed.resolve("director/conf/obsolete.json")));
            assertTrue(Files.readString(installed.resolve("userdata/product.defaults")).contains("backup.retention.days"));
            assertTrue(Files.readString(installed.resolve("userdata/config.properties")).contains("webui.port=" + port));

            // With --keep-physical-agents, only the Hyper-V agent hv1 may be asked to be removed.
            Distribution.Result removed = distribution.run("-sii", "--uninstall", "--keep-physical-agents");

            assertEquals(0, removed.exitCode, removed.toString());
            assertTrue(said.stream().anyMatch(line -> line.contains("requestType=NOTIFY_UNINSTALL")), said.toString());
            assertTrue(said.stream().anyMatch(line -> line.contains("REMOVE_UNINSTALL_AGENTS") && line.endsWith("answered hv1")), said.toString());
            assertNull(distribution.hiveRecord());
            assertFalse(Files.exists(distribution.unixRoot.resolve("usr/share/applications/ExampleProduct")));
            assertFalse(Files.exists(Paths.get(distribution.unixRoot + System.getProperty("user.home"), "Desktop", "ExampleProduct Director.desktop")));
            // The folder goes only after the installer process has ended, so it is polled for up
            // to 20 s.
            long gone = System.currentTimeMillis() + 20000;
            while (Files.exists(installed) && System.currentTimeMillis() < gone) {
                Thread.sleep(200);
            }
            assertFalse(Files.exists(installed), "the install folder is removed once the installer has ended");
        } finally {
            // Ending the director closes its output, which lets the reader thread finish.
            director.destroy();
            reader.join(10000);
        }
    }

    private static void installOlderVersion(Distribution distribution) throws Exception {
        JsonObject script = distribution.script();
        // The real version is kept so it can be written back after the older install.
        String version = script.getAsJsonObject("product").get("version").getAsString();
        version(script, OLDER_VERSION);
        distribution.writeScript(script);
        Distribution.Result result = distribution.run("-sii", "--install-full", "--eula-accept");
        assertEquals(0, result.exitCode, result.toString());
        version(script, version);
        distribution.writeScript(script);
    }

    /**
     * Runs an update with a changed install script, then puts the script back.
     */
    private static int update(Distribution distribution, Consumer<JsonObject> change) throws Exception {
        // The original is kept and written back in finally, so each change is tried on its own.
        JsonObject script = distribution.script();
        JsonObject changed = script.deepCopy();
        change.accept(changed);
        distribution.writeScript(changed);
        try {
            return distribution.run("-sii", "--update", "--eula-accept", "--release-notes").exitCode;
        } finally {
            distribution.writeScript(script);
        }
    }

    private static void version(JsonObject script, String version) {
        script.getAsJsonObject("product").addProperty("version", version);
    }
}
