/*
 * Tests that the configurator appends numbered vmarg lines to a service config file. Each test
 * writes a config file backdated to OLD with file(), builds a manifest-only jar with jar() and,
 * where needed, a JSON setup file with setup(). It then runs configure() and compares the file's
 * exact text, joined by CRLF with no trailing newline. Where nothing should change, it also checks
 * that the modification time is still OLD. The expected memory argument comes from
 * memoryProfile(), which repeats the configurator's table of physical memory.
 */
package com.company.product.installer.services.shell.windows;

import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The vmarg.N lines the configurator appends to a Windows service's config file: --add-opens from
 * a jar's manifest, then the service's JVM arguments and the memory arguments from a setup file.
 */
class WindowsServiceJvmConfiguratorTest {

    /**
     * Dotted path into the setup JSON. setup() nests director, jvm and args, so this key reaches
     * the args value.
     */
    private static final String SETUP_KEY = "director.jvm.args";
    /**
     * Every written file gets this fixed past time. A test that expects no rewrite checks that the
     * time is unchanged, which also catches a rewrite with identical content.
     */
    private static final FileTime OLD = FileTime.fromMillis(946684800000L);

    @TempDir
    Path dir;

    @Test
    void addOpensLinesContinueTheNumberingAndNativeAccessIsAddedOnce() throws IOException {
        // The highest existing index is 2, so the appended lines must go on from vmarg.3. Each one
        // is preceded by CRLF, because the file has no trailing newline.
        String original = "[service]\r\nvmarg.1=-Xrs\r\nvmarg.2=-Dfile.encoding=UTF-8";
        Path config = file("service.ini", original);
        // The Add-Opens attribute holds space-separated module/package pairs. Each pair becomes
        // one --add-opens line, in the order given.
        Path jar = jar("java.base/java.lang java.base/java.io");

        configure(config, null, jar);

        String expected = original
                + "\r\nvmarg.3=--add-opens=java.base/java.lang=ALL-UNNAMED"
                + "\r\nvmarg.4=--add-opens=java.base/java.io=ALL-UNNAMED"
                + "\r\nvmarg.5=--enable-native-access=ALL-UNNAMED";
        assertEquals(expected, Files.readString(config));

        // a second run, as an update makes, finds everything in place
        configure(config, null, jar);
        // Full-text equality shows that neither the --add-opens lines nor the native-access line
        // were added again.
        assertEquals(expected, Files.readString(config));
    }

    @Test
    void aPackageIsSkippedOnlyWhenTheFileAlreadyOpensThatPackage() throws IOException {
        // java.lang.reflect is already opened but java.lang is not, so a package that only shares
        // a prefix does not count as present.
        String original = "vmarg.1=--add-opens=java.base/java.lang.reflect=ALL-UNNAMED"
                + "\r\nvmarg.2=--add-opens=java.base/java.io=ALL-UNNAMED"
                + "\r\nvmarg.3=--enable-native-access=ALL-UNNAMED";
        Path config = file("service.ini", original);

        configure(config, null, jar("java.base/java.io java.base/java.lang"));

        // java.io is skipped and java.lang takes the next index, 4. The native-access line already
        // exists and is not repeated.
        assertEquals(original + "\r\nvmarg.4=--add-opens=java.base/java.lang=ALL-UNNAMED", Files.readString(config));
    }

    @Test
    void withoutAddOpensInAJarTheFileIsNotRewritten() throws IOException {
        Path config = file("service.ini", "vmarg.1=-Xrs");

        // A missing jar and a jar without Add-Opens both leave the file alone. The OLD timestamp
        // shows it was not even rewritten.
        configure(config, null, dir.resolve("missing.jar"));
        configure(config, null, jar(null));

        assertEquals("vmarg.1=-Xrs", Files.readString(config));
        assertEquals(OLD, Files.getLastModifiedTime(config));
        // A file that exists but is not a jar makes configure fail with IOException.
        assertThrows(IOException.class, () -> configure(config, null, file("not-a-jar.jar", "text")));
    }

    @Test
    void jvmAndMemoryArgumentsFollowTheAddOpensLinesOnlyInAFileThatHadNoArguments() throws IOException {
        // args is one JSON string holding two space-separated arguments.
        Path setup = setup("\"-Xrs -Dproduct.service=true\"");
        Path config = file("service.ini", "[service]");

        configure(config, setup, jar("java.base/java.lang"));

        // Order is --add-opens, native access, the JVM args split into one line each, then the
        // memory argument. For example, a 6 GB machine yields GB2, so vmarg.5=-Xmx-GB2.
        assertEquals("[service]"
                + "\r\nvmarg.1=--add-opens=java.base/java.lang=ALL-UNNAMED"
                + "\r\nvmarg.2=--enable-native-access=ALL-UNNAMED"
                + "\r\nvmarg.3=-Xrs"
                + "\r\nvmarg.4=-Dproduct.service=true"
                + "\r\nvmarg.5=-Xmx-" + memoryProfile(), Files.readString(config));

        // This file already has a vmarg line, so it gets no JVM or memory arguments. With no jar
        // there are no --add-opens lines either, so it stays untouched.
        Path configured = file("configured.ini", "vmarg.1=-Xrs");
        configure(configured, setup, null);
        assertEquals("vmarg.1=-Xrs", Files.readString(configured));
        assertEquals(OLD, Files.getLastModifiedTime(configured));
    }

    @Test
    void aSetupFileWithoutTheKeyFailsWithoutTouchingTheFile() throws IOException {
        Path config = file("service.ini", "[service]");
        Path jar = jar("java.base/java.lang");

        // The key is absent from the setup file. Even though the jar would add --add-opens, the
        // file is still "[service]", so the failure comes before anything is written.
        IOException missing = assertThrows(IOException.class, () -> configure(config, setup(null), jar));
        assertEquals("null JSON node at args", missing.getMessage());
        assertEquals("[service]", Files.readString(config));

        // The extra path segment goes past a string value, which fails with a different message.
        IOException pastAValue = assertThrows(IOException.class, () -> configure(config, setup("\"-Xrs\""), null, SETUP_KEY + ".more"));
        assertEquals("cannot find the supplied path in JSON file", pastAValue.getMessage());

        // An array value is not accepted, only a string.
        IOException array = assertThrows(IOException.class, () -> configure(config, setup("[\"-Xrs\"]"), null));
        assertTrue(array.getMessage().startsWith("unknown JSON node type"), array.getMessage());

        assertThrows(IOException.class, () -> configure(config, dir.resolve("missing.json"), null));
    }

    private void configure(Path config, Path setup, Path jar) throws IOException {
        configure(config, setup, jar, SETUP_KEY);
    }

    private void configure(Path config, Path setup, Path jar, String key) throws IOException {
        new WindowsServiceJvmConfigurator(LoggerFactory.getLogger("Main"), config.toString(),
                setup == null ? null : setup.toString(), key, jar == null ? null : jar.toString()).configure();
    }

    /**
     * Backdating right after writing is what lets later assertions detect any rewrite.
     */
    private Path file(String name, String content) throws IOException {
        Path file = Files.writeString(dir.resolve(name), content);
        Files.setLastModifiedTime(file, OLD);
        return file;
    }

    /**
     * A setup file whose director.jvm.args is the given JSON value (none when null), with a memory argument for
     * every memory profile that names the profile.
     */
    private Path setup(String args) throws IOException {
        StringBuilder memory = new StringBuilder();
        for (String profile : new String[]{"MIN", "MB512", "MB768", "GB1", "GB2", "GB4", "GB6", "GB8"}) {
            memory.append(memory.length() == 0 ? "" : ", ").append('"').append(profile).append("\": \"-Xmx-").append(profile).append('"');
        }
        // memoryArgs maps each of the eight profile names to "-Xmx-" plus that name, so the
        // appended line shows which profile the configurator chose.
        String json = "{\"director\": {\"jvm\": {" + (args == null ? "" : "\"args\": " + args + ", ")
                + "\"memoryArgs\": {" + memory + "}}}}";
        return Files.writeString(dir.resolve("setup.json"), json);
    }

    private Path jar(String addOpens) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (addOpens != null) {
            manifest.getMainAttributes().put(new Attributes.Name("Add-Opens"), addOpens);
        }
        Path jar = dir.resolve(addOpens == null ? "plain.jar" : "service.jar");
        // The archive holds only the manifest and no entries. The resources close before the
        // method returns, so the jar is complete when its path is used.
        try (OutputStream out = Files.newOutputStream(jar); JarOutputStream ignored = new JarOutputStream(out, manifest)) {
            return jar;
        }
    }

    /**
     * The memory profile of this machine, by the configurator's table of physical memory: up to
     * 1, 2, 3, 4, 8, 12, 16 GB, and more.
     */
    private static String memoryProfile() {
        // Total physical memory in GiB, read from the com.sun.management bean.
        double gb = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize() / (1024.0 * 1024 * 1024);
        // Each bound is inclusive. For example, exactly 4.0 gives GB1, 4.5 gives GB2, and anything
        // above 16 gives GB8.
        return gb <= 1 ? "MIN" : gb <= 2 ? "MB512" : gb <= 3 ? "MB768" : gb <= 4 ? "GB1" : gb <= 8 ? "GB2" : gb <= 12 ? "GB4" : gb <= 16 ? "GB6" : "GB8";
    }
}
