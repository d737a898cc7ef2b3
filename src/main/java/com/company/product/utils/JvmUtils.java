package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public final class JvmUtils {

    private static final String ADD_OPENS = "Add-Opens";

    private JvmUtils() {
    }

    /**
     * Describes the Add-Opens manifest attribute of the jar the class was loaded from, e.g.
     * "installer.jar Add-Opens: java.base/java.lang java.base/java.io"; explains instead when
     * the class does not come from a jar or the manifest cannot be read.
     */
    public static String collectAddOpensOfCurrentJar(Class<?> clazz) {
        File location;
        try {
            CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
            // Classes of the JDK itself and some class loaders have no code source or location.
            if (codeSource == null || codeSource.getLocation() == null) {
                return "no code source for " + clazz.getName();
            }
            // toURI turns escapes such as %20 back into spaces. new File throws
            // IllegalArgumentException for a URI that is not a plain file.
            location = new File(codeSource.getLocation().toURI());
        } catch (URISyntaxException | IllegalArgumentException | SecurityException e) {
            return "cannot locate the jar of " + clazz.getName() + ": " + Utils.getDescription(e);
        }
        // A folder of class files, as when run from an IDE, is not a jar.
        if (!location.isFile()) {
            return "not running from a jar: " + location.getPath();
        }
        try {
            String addOpens = getManifestFrom(location);
            return location.getName() + " " + ADD_OPENS + ": " + (addOpens == null ? "<none>" : addOpens);
        } catch (IOException e) {
            return "cannot read the manifest of " + location.getPath() + ": " + Utils.getDescription(e);
        }
    }

    /**
     * The value of the Add-Opens attribute of the jar's manifest: space-separated module/package
     * names such as "java.base/java.lang java.base/java.io".
     *
     * @return the value, or null when the jar has no manifest or the manifest no such attribute
     * @throws IOException when the file cannot be read as a jar
     */
    public static String getManifestFrom(File jar) throws IOException {
        // The jar is closed on every path, the null returns included.
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null) {
                return null;
            }
            String value = manifest.getMainAttributes().getValue(new Attributes.Name(ADD_OPENS));
            // Runs of whitespace become one space, so " a  b " gives "a b".
            return value == null ? null : value.trim().replaceAll("\\s+", " ");
        }
    }
}
