package com.company.product.installer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The console jobs, each started as a user starts it: Bootstrap in the distribution's installer
 * folder with the command line's options.
 */
class ConsoleInstallTest {

    /**
     * The hive record of a transporter install must carry this install type.
     */
    private static final String TRANSPORTER_TYPE = "2C90508235F2BB710135F2BCA6EA0001";
    /**
     * Accepted as the master password. The shorter "abc" is refused with 17.
     */
    private static final String PASSWORD = "Abc!12345";

    @TempDir
    Path home;

    @Test
    void helpPrintsEveryCommandAndOption() throws Exception {
        // Every test but secondInstanceExits passes -sii, so a held single-instance lock never
        // changes their exit codes.
        Distribution.Result result = new Distribution(home).run("-sii", "--help");

        assertEquals(0, result.exitCode, result.toString());
        for (String option : new String[]{"--help", "--install-full", "--install-mt", "--install-transporter", "--update",
                "--uninstall", "--eula-accept", "--release-notes", "--ignore-pre-install-action-failures",
                "--single-instance-ignore", "--cert", "--master-pass", "--lang", "--active-dc-path", "--active-dc-name",
                "--keep-physical-agents", "--keep-hyperv-agents"}) {
            assertTrue(result.output.contains(option), option);
        }
        assertTrue(result.output.contains("Run the installer without options to open the installation window."));
    }

    @Test
    void masterPasswordIsOnlyTakenByTheTransporterInstall() throws Exception {
        // --master-pass goes with --install-transporter only. Given to --install-full, it ends the
        // run with 1.
        assertEquals(1, new Distribution(home).run("-sii", "--install-full", "--master-pass", PASSWORD).exitCode);
    }

    @Test
    void fullInstallLaysTheProductOutAndRecordsIt() throws Exception {
        Distribution distribution = new Distribution(home);

        Distribution.Result result = distribution.run("-sii", "--install-full", "--eula-accept", "--lang", "en_US");

        assertEquals(0, result.exitCode, result.toString());
        Path installed = distribution.installed();
        // Both ports are the free ones Distribution wrote into the script, so the expected text is
        // built from them, in this line order.
        assertEquals("webui.port=" + distribution.directorPort + "\nsystem.lang=en_US\nsystem.mt=false\n",
                Files.readString(installed.resolve("userdata/config.properties")));
        JsonObject director = JsonParser.parseString(Files.readString(installed.resolve("director/conf/director.json"))).getAsJsonObject();
        assertEquals(String.valueOf(distribution.directorPort), director.getAsJsonObject("webui").get("port").getAsString());
        // The repository path must equal the Unix root passed to the installer as
        // -Dinstaller.unix.root.
        assertEquals(distribution.unixRoot.toString(), director.getAsJsonObject("repository").get("repositoryPath").getAsString());
        assertEquals("transporter.port=" + distribution.transporterPort + "\ndirector.port=" + distribution.directorPort + "\n",
                Files.readString(installed.resolve("transporter/conf/transporter.properties")));
        assertTrue(Files.exists(installed.resolve("README.txt")));
        assertTrue(Files.exists(installed.resolve("installer/native/win32/installer.json")));
        // userdata later holds master.key and transporter.pem, so only the owner may reach it: 700
        // on the folder, 600 on the file.
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(installed.resolve("userdata"))));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(installed.resolve("userdata/config.properties"))));

        // Menu entries land under the Unix root as well.
        String uninstaller = Files.readString(distribution.unixRoot.resolve("usr/share/applications/ExampleProduct/Uninstall ExampleProduct.desktop"));
        assertTrue(uninstaller.contains("Exec=\"" + installed.resolve("installer/uninstall.sh") + "\""), uninstaller);
        // Joined as strings, not resolved, because user.home is absolute and resolve would drop
        // unixRoot.
        Path desktop = Paths.get(distribution.unixRoot + System.getProperty("user.home"), "Desktop", "ExampleProduct Director.desktop");
        assertTrue(Files.readString(desktop).contains("Path=" + installed.resolve("director/bin")));

        String record = distribution.hiveRecord();
        assertNotNull(record);
        // The record is prefs XML, so each entry is matched as key" value="...
        for (String entry : new String[]{"folder\" value=\"" + installed, "installTypeUuid\" value=\"2C90508235F2BB710135F2BB712E0000",
                "version\" value=\"10.5.0.200", "locale\" value=\"en_US", "name\" value=\"ExampleProduct"}) {
            assertTrue(record.contains(entry), entry + " in " + record);
        }

        // A second install over a recorded one is refused with 10 and this message.
        Distribution.Result again = distribution.run("-sii", "--install-full", "--eula-accept");
        assertEquals(10, again.exitCode, again.toString());
        assertTrue(again.output.contains("The product is already installed."));
    }

    @Test
    void installRefusals() throws Exception {
        Distribution distribution = new Distribution(home);
        // Without --eula-accept the install is refused with 11.
        assertEquals(11, distribution.run("-sii", "--install-full").exitCode);

        JsonObject script = distribution.script();
        // Dropping the first supported OS takes the test machine off the list, which is refused
        // with 3. The Linux entry added below puts it back.
        script.getAsJsonObject("product").getAsJsonArray("supportedOs").remove(0);
        distribution.writeScript(script);
        assertEquals(3, distribution.run("-sii", "--install-full", "--eula-accept").exitCode);

        // The port stays held while the install runs, so naming it as the director port fails the
        // port check with 19. The message names the port.
        try (ServerSocket busy = new ServerSocket(0)) {
            script = distribution.script();
            script.getAsJsonObject("product").getAsJsonArray("supportedOs").add(JsonParser.parseString(
                    "{\"name\": \"Linux\", \"version\": \"\", \"x64\": true, \"x32\": true}"));
            script.getAsJsonObject("ports").addProperty("director", busy.getLocalPort());
            distribution.writeScript(script);
            Distribution.Result result = distribution.run("-sii", "--install-full", "--eula-accept");
            assertEquals(19, result.exitCode, result.toString());
            assertTrue(result.output.contains(String.valueOf(busy.getLocalPort())));
        }
        // No refused run may leave the install folder behind.
        assertFalse(Files.exists(distribution.installed()));
    }

    @Test
    void multiTenantInstallMarksTheSystemMultiTenantAndRefusesAFreeLicense() throws Exception {
        Distribution distribution = new Distribution(home);
        // A FREE license in the distribution's userdata refuses the multi-tenant install with 18.
        Files.writeString(distribution.dist.resolve("userdata/ExampleProduct-FREE.license"), "FREE");
        assertEquals(18, distribution.run("-sii", "--install-mt", "--eula-accept").exitCode);

        Files.delete(distribution.dist.resolve("userdata/ExampleProduct-FREE.license"));
        Distribution.Result result = distribution.run("-sii", "--install-mt", "--eula-accept");

        assertEquals(0, result.exitCode, result.toString());
        assertTrue(Files.readString(distribution.installed().resolve("userdata/config.properties")).contains("system.mt=true"));
        // The hive record carries the install type of --install-mt.
        assertTrue(distribution.hiveRecord().contains("2C90508235F2BB710135F2BB712E0002"));
    }

    @Test
    void transporterInstallWritesTheMasterKeyTheCertificateAndTheJavaTransporter() throws Exception {
        Distribution distribution = new Distribution(home);
        // README.txt exists but is no certificate. Both it and a missing path are refused with 16.
        Path certificate = Paths.get(getClass().getResource("/transporter.pem").toURI());
        Path notACertificate = distribution.dist.resolve("README.txt");

        assertEquals(17, distribution.run("-sii", "--install-transporter", "--eula-accept", "--master-pass", "abc").exitCode);
        assertEquals(16, distribution.run("-sii", "--install-transporter", "--eula-accept", "--cert", notACertificate.toString()).exitCode);
        assertEquals(16, distribution.run("-sii", "--install-transporter", "--eula-accept", "--cert", "missing.pem").exitCode);
        // An unsupported locale is refused with 18, the same code as the FREE-license refusal.
        assertEquals(18, distribution.run("-sii", "--install-transporter", "--eula-accept", "--lang", "xx_XX").exitCode);

        Distribution.Result result = distribution.run("-sii", "--install-transporter", "--eula-accept",
                "--master-pass", PASSWORD, "--cert", certificate.toString());

        assertEquals(0, result.exitCode, result.toString());
        Path installed = distribution.installed();
        // The password is stored exactly as given, and the certificate is copied unchanged.
        assertEquals(PASSWORD, Files.readString(installed.resolve("userdata/master.key")));
        assertEquals(Files.readString(certificate), Files.readString(installed.resolve("userdata/transporter.pem")));
        assertTrue(Files.exists(installed.resolve("transporter/lib/transporter.conf")));
        // A transporter install lays out no director. Without active direct connect it writes no
        // payload either.
        assertFalse(Files.exists(installed.resolve("director")));
        assertFalse(Files.exists(installed.resolve("userdata/payload.properties")));
        assertTrue(distribution.hiveRecord().contains(TRANSPORTER_TYPE));
    }

    @Test
    void activeDirectConnectInstallNeedsTheMasterPasswordAndWritesThePayload() throws Exception {
        Distribution distribution = new Distribution(home);
        JsonObject script = distribution.script();
        // With installerActiveDirectConnect on, the transporter install needs --master-pass and is
        // refused with 17 without it.
        script.getAsJsonObject("installerOptions").addProperty("installerActiveDirectConnect", true);
        distribution.writeScript(script);
        Path installerFile = home.resolve("ExampleProduct-transporter.sh");
        // A shell script with 2000 filler bytes, then a marker line. Its comma-separated pairs
        // become payload.properties: the space after a comma is dropped, and only the first '='
        // splits key from value.
        Files.write(installerFile, ("#!/bin/sh\nexit 0\n" + "x".repeat(2000)
                + "#EXAMPLECO#director=director.example, port=4443,password=s3cret=x\n").getBytes(StandardCharsets.UTF_8));

        assertEquals(17, distribution.run("-sii", "--install-transporter", "--eula-accept").exitCode);

        Distribution.Result result = distribution.run("-sii", "--install-transporter", "--eula-accept", "--master-pass", PASSWORD,
                "--active-dc-path", home.toString(), "--active-dc-name", installerFile.getFileName().toString());

        assertEquals(0, result.exitCode, result.toString());
        // Written with the platform line separator, including a trailing one.
        assertEquals(String.join(System.lineSeparator(), "director=director.example", "port=4443", "password=s3cret=x", ""),
                Files.readString(distribution.installed().resolve("userdata/payload.properties")));
        assertFalse(result.output.contains("s3cret"), "the password is masked in the log");
    }

    @Test
    void failingStartActionRollsTheInstallBackUnlessIgnored() throws Exception {
        Distribution distribution = new Distribution(home);
        JsonObject script = distribution.script();
        // The first command of the first install type. Pointed at "false", it exits non-zero.
        JsonObject run = script.getAsJsonArray("installTypes").get(0).getAsJsonObject()
                .getAsJsonArray("installActions").get(0).getAsJsonObject()
                .getAsJsonArray("actions").get(0).getAsJsonObject();
        run.addProperty("executable", "false");
        // Turned off together with the executable change; the run below must fail with 9.
        run.addProperty("useLocalExecutable", false);
        distribution.writeScript(script);

        Distribution.Result failed = distribution.run("-sii", "--install-full", "--eula-accept");
        // A failing action rolls the install back: exit 9, no install folder and no hive record.
        assertEquals(9, failed.exitCode, failed.toString());
        assertFalse(Files.exists(distribution.installed()));
        assertEquals(null, distribution.hiveRecord());

        // With the failure ignored, the same install finishes and lays out the director.
        Distribution.Result ignored = distribution.run("-sii", "--install-full", "--eula-accept", "--ignore-pre-install-action-failures");
        assertEquals(0, ignored.exitCode, ignored.toString());
        assertTrue(Files.exists(distribution.installed().resolve("director/bin/director.sh")));
    }

    @Test
    void secondInstanceExits() throws Exception {
        // While this loopback port is held, a run without -sii ends with 13, even for --help.
        try (ServerSocket lock = new ServerSocket(65330, 1, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}))) {
            assertEquals(13, new Distribution(home).run("--help").exitCode);
        }
    }
}
