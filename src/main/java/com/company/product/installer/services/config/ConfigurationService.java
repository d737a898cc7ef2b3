/*
 * Loads the installer's JSON script once at startup into an InstallScript and exposes it together
 * with the install-or-uninstall mode, which is read from a system property. The Gson built in init
 * is registered with action and condition adapters and ISO date text, and parseConfigFromString
 * and getConfigAsString reuse it, so both need init to have run. Callers resolve "$path$" tokens
 * against a script by walking getter chains reflectively, either in a single string, across a
 * whole file, or by overwriting key=value lines. The service also reads a payload text from the
 * tail of an installer file.
 */
package com.company.product.installer.services.config;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.adapter.InstallActionAdapter;
import com.company.product.installer.services.config.adapter.InstallConditionAdapter;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.actions.InstallAction;
import com.company.product.installer.services.config.dto.conditions.InstallCondition;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationService
{
    /**
     * Stands in for the first "database.pass=" line while tokens are substituted. It holds no '$',
     * so getSubstitutedValue passes it through unchanged and the original line can be put back
     * afterwards.
     */
    private static final String DATABASE_PASSWORD_PLACEHOLDER = "DATABASEPASSWORDPLACEHOLDER";
    /**
     * The regex has no DOTALL flag, so ".*" stops at the line break: it matches the key and its
     * whole value to the end of that line.
     */
    private static final String DATABASE_PASSWORD_PATTERN = "database.pass=.*";

    @Autowired
    private Logger logger;

    private Gson gson;

    /**
     * Set once in init. getConfig hands out this same instance, so a caller that changes it
     * changes it for every other user of the service.
     */
    protected InstallScript config;

    protected RUN_TYPE runType;

    @PostConstruct
    private void init() throws IOException
    {
        // An absent or empty property means INSTALL. Otherwise Boolean.parseBoolean decides, so
        // only "true" in any letter case gives UNINSTALL, and any other text, such as "yes", gives
        // INSTALL.
        final String typeStr = System.getProperty("installer.doUninstall");
        runType = (typeStr != null && !typeStr.isEmpty() ?
                (Boolean.parseBoolean(typeStr) ? RUN_TYPE.UNINSTALL : RUN_TYPE.INSTALL) :
                RUN_TYPE.INSTALL);

        final String path = System.getProperty("installer.config");
        // Without installer.config, the script is read from a path relative to the working
        // directory. A missing or unreadable file makes init throw IOException, and bean creation
        // fails.
        try (InputStream is = Files.newInputStream(Paths.get(path == null ? "native/win32/installer.json" : path))) {
            final InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
            // Type hierarchy adapters route every subtype of InstallAction and InstallCondition
            // through their adapter. The LocalDate pair reads and writes ISO "yyyy-MM-dd" text,
            // and with HTML escaping off, characters such as '=' and '<' are written literally by
            // getConfigAsString.
            gson = new GsonBuilder().
                    registerTypeHierarchyAdapter(InstallAction.class, new InstallActionAdapter()).
                    registerTypeHierarchyAdapter(InstallCondition.class, new InstallConditionAdapter()).
                    registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>) (json, typeOfT, context) ->
                            LocalDate.parse(json.getAsJsonPrimitive().getAsString())).
                    registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (src, typeOfSrc, context) ->
                            new JsonPrimitive(src.format(DateTimeFormatter.ISO_LOCAL_DATE))).
                    disableHtmlEscaping().
                    create();

            config = gson.fromJson(isr, InstallScript.class);
        }
    }

    public InstallScript parseConfigFromString(final String text)
    {
        // Parses with the same adapters as the startup script, but the result only goes to the
        // caller and does not replace config.
        return gson.fromJson(text, InstallScript.class);
    }

    public boolean isUninstalling()
    {
        return RUN_TYPE.UNINSTALL.equals(runType);
    }

    public boolean isProduction()
    {
        // An absent property counts as production. When present, only "true" in any letter case
        // keeps it on.
        final String val = System.getProperty("installer.production");
        return (val == null || Boolean.parseBoolean(val));
    }

    public InstallScript getConfig()
    {
        return config;
    }

    public void replaceTokensInFile(final File file, final InstallScript installScript,
                                    final boolean convertSlashes) throws ConfigurationServiceException
    {
        try {
            if (!file.exists()) {
                throw new ConfigurationServiceException("File does not exist: " + file.getAbsolutePath());
            }

            String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

            //we'll replace DATABASE_PASSWORD_PATTERN with DATABASE_PASSWORD_PLACEHOLDER
            final Pattern pattern = Pattern.compile(DATABASE_PASSWORD_PATTERN);
            final Matcher m = pattern.matcher(content);

            String databasePasswordKeyValue = null;
            // find locates the first match only, and group(0) keeps that whole "database.pass=..."
            // line as it stood before any substitution.
            if (m.find()) {
                databasePasswordKeyValue = m.group(0);
            }

            // replaceFirst hits the same first match that find saw, so the stored line and the
            // placeholder refer to one place. Any later password line is substituted like ordinary
            // text.
            content = content.replaceFirst(DATABASE_PASSWORD_PATTERN, DATABASE_PASSWORD_PLACEHOLDER);

            // Example: "url=$product.name$\ndatabase.pass=a$b" becomes
            // "url=$product.name$\nDATABASEPASSWORDPLACEHOLDER" before this call. The '$' inside
            // the password is therefore never read as a token delimiter, and the line is restored
            // unchanged afterwards.
            String result = getSubstitutedValue(content, installScript, convertSlashes);
            if (databasePasswordKeyValue != null) {
                //... and now we have potentially substituted tokens in a database password - we have to replace the back
                result = result.replace(DATABASE_PASSWORD_PLACEHOLDER, databasePasswordKeyValue);
            }

            // The file is overwritten in UTF-8, not appended to. Any failure on the way, including
            // the missing-file case thrown above, reaches the caller wrapped in a new
            // ConfigurationServiceException.
            FileUtils.writeStringToFile(file, result, StandardCharsets.UTF_8, false);
        } catch (Throwable t) {
            throw new ConfigurationServiceException(t);
        }

    }

    public void updateConfigurationFile(final File file, final String[] keys, final InstallScript installScript,
                                        final boolean convertSlashes) throws ConfigurationServiceException
    {
        try {
            if (!file.exists()) {
                throw new ConfigurationServiceException("File does not exist: " + file.getAbsolutePath());
            }

            String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);

            // Each key is both a getter path into installScript and the literal property name
            // searched in the file. For example, key "product.version" updates lines starting
            // "product.version=".
            for (String key : keys) {
                String v = getValueByPath(key, installScript, convertSlashes);
                // Null, empty or whitespace-only values leave the line untouched. The lookbehind
                // keeps "key=" and swaps only the rest of the line, and replaceAll changes every
                // such line. quoteReplacement stops a '$' or '\' in the value from being read as a
                // group reference.
                if (StringUtils.isNoneBlank(v)) {
                    //if key is found, replace value
                    content = content.replaceAll("(?<=" + Pattern.quote(key) + "=)[^\\r\\n]*",
                            Matcher.quoteReplacement(v));
                }
            }

            FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8, false);
        } catch (Throwable t) {
            throw new ConfigurationServiceException(t);
        }
    }

    public String getSubstitutedValue(final String val, final InstallScript installScript,
                                      final boolean convertSlashes) throws ConfigurationServiceException
    {

        // Text with no '$', or null, comes back as it is, with no getter lookups.
        if (val == null || !val.contains("$")) {
            return val;
        }

        // Even indexes are literal text and odd indexes are paths. So "a$product.version$b" splits
        // into ["a","product.version","b"] and yields "a" + version + "b". split drops trailing
        // empty strings, so "x$" gives just ["x"].
        final String[] chunks = val.split("\\$");

        final StringBuilder result = new StringBuilder(10);
        int i = 0;
        for (String path : chunks) {
            // A chunk that no getter chain matches throws rather than staying literal. An unpaired
            // '$' in plain text, as in "cost $5", therefore makes the whole call fail.
            String v = (i % 2 == 0 ? path : getValueByPath(path, installScript, convertSlashes));
            i++;

            // A path that resolves to null is written back as its bare name, without the
            // surrounding '$' signs.
            if (v == null) {
                result.append(path);
            } else {
                result.append(v);
            }
        }

        return result.toString();
    }

    public String getValueByPath(String path, final InstallScript installScript, final boolean convertSlashes)
            throws ConfigurationServiceException
    {
        try {
            boolean convertMd5 = false;
            // An "md5:" prefix in any letter case is stripped, and the resolved text is hashed by
            // Utils.md5 before slashes are converted.
            if (path.toLowerCase().startsWith("md5:")) {
                path = path.substring(4);
                convertMd5 = true;
            }
            final String[] chunks = path.split("\\.");

            Class clazz = null;
            Object that = installScript;
            for (String s : chunks) {
                // Each segment calls a public no-argument getter on the previous result, so
                // "product.version" runs installScript.getProduct().getVersion(). A null
                // installScript or a null midway through the chain throws; only a null at the end
                // gives null.
                clazz = (that != null ? that.getClass() : null);
                if (clazz == null) { throw new ConfigurationServiceException("invalid configuration attribute path: " +
                        path); }

                // capitalize upper-cases only the first letter, so segment "uuid" needs getUuid. A
                // missing getter raises NoSuchMethodException, which is wrapped below.
                final Method m = clazz.getMethod("get" + StringUtils.capitalize(s)); //assume getter exists
                that = m.invoke(that);
            }

            if (that == null) {
                return null;
            }

            String result = that.toString();
            if (convertMd5) {
                result = Utils.md5(result);
            }

            // convertSlashes turns each backslash into '/', so "C:\app" becomes "C:/app".
            return convertSlashes ? result.replace("\\", "/") : result;
        } catch (Throwable t) {
            throw new ConfigurationServiceException(t);
        }
    }

    public String getConfigAsString()
    {
        return gson.toJson(config);
    }

    public boolean isTransporterIncludedKey(String targetDirPath)
    {
        try {
            // Backslashes become '/' so the id file path uses one separator style throughout.
            targetDirPath = targetDirPath.replace("\\", "/");
            final String idPath = targetDirPath + "/transporter/bhsvc.id";
            final Path path = Paths.get(idPath);

            if (!path.toFile().exists()) {
                return false;
            }

            final byte[] data = Files.readAllBytes(path);

            // The id file counts as including a key only when it is longer than 36 bytes. A
            // missing file, a shorter one or any read error gives false.
            if (data.length <= 36) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public String getPayloadActiveDirectConnect(String installerFilePath, String installerFileName)
    {
        final File installer = new File(installerFilePath, installerFileName);
        logger.info(Lang.get("services.player.action.read.payload.path", installer));

        // A missing path or a directory is logged and gives null. So do a missing marker and an
        // I/O error below, so callers see null in every failure case.
        if (!installer.exists() || !installer.isFile()) {
            logger.warn(Lang.get("services.player.action.install.file.not.found", installer));
            return null;
        }

        String payload = null;
        final Path installerPath = installer.toPath();
        try (FileChannel channel = FileChannel.open(installerPath, StandardOpenOption.READ)) {
            payload = readPayloadFromInstaller(channel);
            if (payload == null) {
                logger.info(Lang.get("services.player.action.read.payload.not.found"));
            } else {
                logger.info(Lang.get("services.player.action.read.payload.installer.file", payload));
            }
        } catch (IOException e) {
            logger.error(Lang.get("services.player.action.read.payload.failed", installerPath, e));
        }
        return payload;
    }

    private static String readPayloadFromInstaller(final FileChannel channel) throws IOException
    {
        final long fileSize = channel.size();
        // At most the last 512 bytes are scanned. A 2000-byte file is read from position 1488, and
        // a 100-byte file is read in full from position 0.
        final int readSize = (int) Math.min(512, fileSize);

        channel.position(fileSize - readSize);

        final ByteBuffer buffer = ByteBuffer.allocate(readSize);
        channel.read(buffer);

        // flip sets the limit to the bytes actually read, so decoding ignores the unfilled rest of
        // the buffer.
        buffer.flip();
        String text = StandardCharsets.UTF_8.decode(buffer).toString();

        // The first marker inside that window is used, and everything after it, trimmed of
        // surrounding whitespace, becomes the payload.
        int markerIndex = text.indexOf(Constants.PAYLOAD_MARKER);
        if (markerIndex == -1) {
            return null;
        }

        return text.substring(markerIndex + Constants.PAYLOAD_MARKER.length()).trim();
    }

    /**
     * Fixed by init from the installer.doUninstall property and read through isUninstalling.
     */
    public enum RUN_TYPE
    {
        INSTALL,
        UNINSTALL;
    }
}
