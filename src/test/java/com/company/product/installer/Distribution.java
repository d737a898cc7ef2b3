package com.company.product.installer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A copy of the example distribution in a folder of the test's, and the installer started in its
 * installer folder as a user starts it, in a process of its own. The installer hive, the Unix root
 * (the default install folder, menu and desktop) and the log stay in that folder. The script's
 * director and transporter ports are free ones, so another program's ports do not matter.
 */
public class Distribution {

    /**
     * Folder name of the product's hive record; hiveRecord reads prefs.xml under it.
     */
    public static final String PRODUCT_UUID = "8A83808151E3B8A70151E3B8A7F40000";

    public final Path home;
    public final Path dist;
    public final Path unixRoot;
    public final Path prefs;
    public final int directorPort;
    public final int transporterPort;

    public Distribution(Path home) throws IOException {
        this.home = home;
        this.dist = home.resolve("dist");
        this.unixRoot = home.resolve("root");
        this.prefs = home.resolve("prefs");
        // basedir must be the project folder. Each test gets its own copy, so script edits never
        // leak between tests.
        copy(Paths.get(System.getProperty("basedir"), "src", "main", "dist"), dist);
        // opt/ must exist for the default install folder. .systemPrefs is where the
        // java.util.prefs system root keeps its nodes.
        Files.createDirectories(unixRoot.resolve("opt"));
        Files.createDirectories(prefs.resolve(".systemPrefs"));
        // The ports are read back from the written script, so they match what the installer sees.
        JsonObject script = script();
        giveFreePorts(script);
        writeScript(script);
        directorPort = script.getAsJsonObject("ports").get("director").getAsInt();
        transporterPort = script.getAsJsonObject("ports").get("transporter1").getAsInt();
    }

    /**
     * Sets the script's director and transporter ports to two free ones.
     */
    public static void giveFreePorts(JsonObject script) throws IOException {
        // Both sockets are open at once, so the two ports differ. They are released on return, so
        // another program can still take one before the installer binds it.
        try (ServerSocket director = new ServerSocket(0); ServerSocket transporter = new ServerSocket(0)) {
            script.getAsJsonObject("ports").addProperty("director", director.getLocalPort());
            script.getAsJsonObject("ports").addProperty("transporter1", transporter.getLocalPort());
        }
    }

    public Path installed() {
        return unixRoot.resolve("opt/ExampleProduct");
    }

    public Path scriptFile() {
        return dist.resolve("installer/native/win32/installer.json");
    }

    public JsonObject script() throws IOException {
        // Parsed fresh on every call: edits to the result take effect only through writeScript.
        return new Gson().fromJson(Files.readString(scriptFile()), JsonObject.class);
    }

    public void writeScript(JsonObject script) throws IOException {
        Files.writeString(scriptFile(), new GsonBuilder().setPrettyPrinting().create().toJson(script));
    }

    /**
     * The hive record of the product: its prefs.xml, or null when there is none.
     */
    public String hiveRecord() throws IOException {
        Path file = prefs.resolve(".systemPrefs/InstallerHive/" + PRODUCT_UUID + "/prefs.xml");
        // null, not empty text, so a missing record can be told apart.
        return Files.exists(file) ? Files.readString(file) : null;
    }

    public Result run(String... args) throws IOException, InterruptedException {
        return run(new String[0], args);
    }

    /**
     * Starts Bootstrap with the given JVM options and arguments; -sii lets it run beside another
     * instance.
     */
    public Result run(String[] jvmOptions, String... args) throws IOException, InterruptedException {
        // The child uses this JVM and class path. Prefs root, Unix root and log are redirected
        // into home.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djava.util.prefs.systemRoot=" + prefs,
                "-Dinstaller.unix.root=" + unixRoot,
                "-Dinstaller.log.file=" + home.resolve("install.log")));
        // JVM options must come before the main class; arguments follow it.
        command.addAll(Arrays.asList(jvmOptions));
        command.add("com.company.product.installer.bootstrap.Bootstrap");
        command.addAll(Arrays.asList(args));

        // One file, overwritten by every run, with stderr merged in.
        File output = home.resolve("output.txt").toFile();
        Process process = new ProcessBuilder(command)
                .directory(dist.resolve("installer").toFile())
                .redirectErrorStream(true)
                .redirectOutput(output)
                .start();
        // A hung installer is killed after 180 s and its output so far is reported.
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IllegalStateException("the installer did not end: " + Files.readString(output.toPath()));
        }
        return new Result(process.exitValue(), Files.readString(output.toPath(), StandardCharsets.UTF_8));
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits a folder before its contents, so parent folders exist before their
            // files are copied.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path as a string works even when from and to are on
                // different file systems.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // COPY_ATTRIBUTES keeps permissions such as executable bits. Without
                    // REPLACE_EXISTING this fails on an existing file, so each home takes only one
                    // Distribution.
                    Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        @Override
        public String toString() {
            return "exit " + exitCode + ":\n" + output;
        }
    }
}
