/*
 * Adds JVM options to a Windows service configuration file that stores arguments as lines of the
 * form vmarg.N=value. configure reads the file into a context holding its content, the number of
 * its last vmarg entry and whether that number was zero. It then may append --add-opens entries
 * from a jar manifest and --enable-native-access=ALL-UNNAMED, and then may append memory arguments
 * read from a JSON setup file for the host's physical memory size. Both steps share the counter,
 * so numbering continues from one to the other. The file is written once, and only if a step
 * changed it.
 */
package com.company.product.installer.services.shell.windows;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.JvmUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

@AllArgsConstructor
public class WindowsServiceJvmConfigurator {

	/**
	 * Prefix of each argument line; the text after it up to the '=' is that argument's number.
	 */
	private static final String VMARG_TOKEN = "vmarg.";
	/**
	 * 1024 * 1024 * 1024 = 1,073,741,824 fits in an int, so the int product is exact before it is
	 * widened to long.
	 */
	private static final long SIZE_1GB = 1024 * 1024 * 1024;

	/**
	 * JSON path prefix under which one memory string per size profile is stored.
	 */
	private static final String JVM_MEMORY_ARGS = "director.jvm.memoryArgs";

	public static final String ENABLE_NATIVE_ACCESS_ALL_UNNAMED = "--enable-native-access=ALL-UNNAMED";
	public static final String ENABLE_NATIVE_ACCESS = "Enable-Native-Access";

	private final Logger logger;
	private final String targetConfigPath;
	private final String jvmSetupSourcePath;
	private final String jvmSetupKey;
	/**
	 * A null or empty manifest path or setup path turns off the matching step in configure.
	 */
	private final String jvmAddOpensManifestFile;

	public void configure() throws IOException {
		File targetFile = new File(targetConfigPath);

		// first analyze existing config
		ConfigFileSetupContext context = createConfigFileSetupContext(targetFile);

		// Add-opens runs before memory arguments, so its lines get the lower numbers;
		// fileHasNoArgumentsOnOpen is fixed before either step, so the memory step still runs
		// after add-opens has appended lines.
		if ((jvmAddOpensManifestFile != null) && !jvmAddOpensManifestFile.isEmpty()) {
			setupAddOpensArguments(context);
		}

		if ((jvmSetupSourcePath != null) && !jvmSetupSourcePath.isEmpty()) {
			setupMemoryArguments(context);
		}

		// When nothing changed, the file on disk is not rewritten.
		if (context.fileModified) {
			FileUtils.writeStringToFile(targetFile, context.fileContent, StandardCharsets.UTF_8);
		}
	}

	/**
	 * reads the existing config file and creates the setup context from it
	 */
	private ConfigFileSetupContext createConfigFileSetupContext(File sourceFile) throws IOException {
		String content = FileUtils.readFileToString(sourceFile, StandardCharsets.UTF_8);
		// lastIndexOf finds the textually last vmarg entry. Example: content ending in
		// vmarg.3=-Xss1m seeds the counter with 3, so the next appended line is vmarg.4. Text
		// between the token and the '=' that is not an integer makes parseInt throw
		// NumberFormatException.
		int lastVmArgLineStart = content.lastIndexOf(VMARG_TOKEN);
		int lastVmArgNum = 0;
		if (lastVmArgLineStart >= 0) {
			int equalsSignStart = content.indexOf("=", lastVmArgLineStart);
			String vmArgNum = content.substring(lastVmArgLineStart + VMARG_TOKEN.length(), equalsSignStart);
			lastVmArgNum = Integer.parseInt(vmArgNum);
		}
		// The flag tests the number rather than the token, so a last entry numbered 0 also counts
		// as having no arguments.
		return new ConfigFileSetupContext(lastVmArgNum == 0, lastVmArgNum, content, false);
	}

	/**
	 * handle memory args
	 */
	private void setupMemoryArguments(ConfigFileSetupContext context) throws IOException {
		Gson gson = SerializationUtils.createGsonSerializer().create();
		File setupFile = new File(jvmSetupSourcePath);
		JsonObject object = gson.fromJson(FileUtils.readFileToString(setupFile, StandardCharsets.UTF_8), JsonObject.class);

		// jvmSetupKey is a dot-separated path into the JSON, resolved the same way as the memory
		// profile path.
		String jvmArgsLine = resolve(object, jvmSetupKey);

		// append the memory arguments for the detected physical memory
		jvmArgsLine += " " + resolveMemoryArg(object);
		logger.info(Lang.get("services.windows.service.jvm.memory.line", jvmArgsLine));

		// Memory arguments go only into a file that had no vmarg entries when read; existing
		// settings are kept as they are.
		if (context.fileHasNoArgumentsOnOpen) {
			String[] jvmArgs = jvmArgsLine.split(" ");
			for (String arg : jvmArgs) {
				context.lastVmArgNum++;
				// Each new line starts with CRLF and is appended after the current content.
				context.fileContent += "\r\n" + VMARG_TOKEN + context.lastVmArgNum + "=" + arg;

				context.fileModified = true;
			}
		} else {
			logger.info(Lang.get("services.windows.service.skip.ini.modification"));
		}
	}

	/**
	 * handle --add-opens
	 */
	private void setupAddOpensArguments(ConfigFileSetupContext context) throws IOException {
		File manifestContainerFile = new File(jvmAddOpensManifestFile);

		// Each early return here only logs a warning; configure still goes on to the memory step.
		if (!manifestContainerFile.exists() || !manifestContainerFile.canRead()) {
			logger.warn(Lang.get("services.windows.service.skip.no.jar", jvmAddOpensManifestFile));
			return;
		}

		String addOpensString = JvmUtils.getManifestFrom(manifestContainerFile);

		if ((addOpensString == null) || addOpensString.isEmpty()) {
			logger.warn(Lang.get("services.windows.service.skip.no.add.opens", jvmAddOpensManifestFile));
			return;
		}

		// A string of only spaces splits into an empty array, which the next check catches.
		String[] addOpensArray = addOpensString.split(" ");
		if (addOpensArray.length == 0) {
			logger.warn(Lang.get("services.windows.service.skip.zero.add.opens", jvmAddOpensManifestFile));
			return;
		}

		logger.info(Lang.get("services.windows.service.jvm.add.opens.line", addOpensString));

		// The package is looked for anywhere in the whole file, so a package already named
		// anywhere in it is skipped; a longer package name that starts with it (java.lang.reflect
		// for java.lang) does not count.
		for (String arg : addOpensArray) {
			if (!namesPackage(context.fileContent, arg)) {
				context.lastVmArgNum++;

				// Example: the entry java.base/java.lang becomes
				// --add-opens=java.base/java.lang=ALL-UNNAMED.
				context.fileContent += "\r\n" + VMARG_TOKEN + context.lastVmArgNum + "=" + MessageFormat.format("--add-opens={0}=ALL-UNNAMED", arg);

				context.fileModified = true;
			}
		}

		// Plain substring test; once the manifest yields at least one entry, this is added even
		// when every add-opens entry was already present.
		if (!context.fileContent.contains(ENABLE_NATIVE_ACCESS_ALL_UNNAMED)) {
			context.lastVmArgNum++;

			context.fileContent += "\r\n" + VMARG_TOKEN + context.lastVmArgNum + "=" + ENABLE_NATIVE_ACCESS_ALL_UNNAMED;

			context.fileModified = true;

			logger.info(Lang.get("services.windows.service.jvm.add.parameter.line", ENABLE_NATIVE_ACCESS_ALL_UNNAMED));
		}
	}

	/**
	 * Whether the text names the module/package itself, not only a package whose name begins
	 * with it.
	 */
	private static boolean namesPackage(String text, String modulePackage) {
		// Pattern.quote makes the dots literal. The lookarounds reject a word character or dot on
		// either side, while '/' or '=' still count as boundaries, so
		// java.base/java.lang=ALL-UNNAMED matches the entry java.base/java.lang.
		return Pattern.compile("(?<![\\w.])" + Pattern.quote(modulePackage) + "(?![\\w.])").matcher(text).find();
	}

	private String resolve(JsonObject object, String path) throws IOException {
		// Walks nested objects one dot-separated segment at a time. Example: a.b on
		// {"a":{"b":"x"}} gives "x". A primitive sets lastObject to null, so any further segment
		// throws.
		String[] paths = path.split("\\.");

		JsonObject lastObject = object;
		String value = null;
		for (String subpath : paths) {
			if (lastObject == null) {
				throw new IOException("cannot find the supplied path in JSON file");
			}

			JsonElement el = lastObject.get(subpath);
			if (el == null) {
				throw new IOException("null JSON node at " + subpath);
			}

			if (el instanceof JsonObject) {
				lastObject = (JsonObject) el;
			} else if (el instanceof JsonPrimitive) {
				value = el.getAsString();
				lastObject = null;
			} else {
				throw new IOException("unknown JSON node type " + el.getClass().getName());
			}
		}

		// A path that ends on an object calls getAsString on a JsonObject, which Gson rejects with
		// UnsupportedOperationException.
		return (value != null) ? value : ((lastObject != null) ? lastObject.getAsString() : null);
	}

	/**
	 * Constant names are used as the last JSON path segment, so renaming one changes which key is
	 * read.
	 */
	private enum JVM_MEMORY_ARGS_MAX_SIZE {
		MIN, MB512, MB768, GB1, GB2, GB4, GB6, GB8;
	}

	/**
	 * The ranges are inclusive upper bounds. For example, 6 GB falls in (4, 8] and gives GB2; more
	 * than 16 GB gives GB8.
	 */
	private JVM_MEMORY_ARGS_MAX_SIZE getJvmArgMaxSize(long memorySize) {
		JVM_MEMORY_ARGS_MAX_SIZE profileName;
		// Boundaries are inclusive: exactly 1 GB gives MIN, while one byte more gives MB512.
		if (memorySize <= SIZE_1GB) {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.MIN;
		} else if (memorySize <= 2 * SIZE_1GB) {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.MB512;
		} else if (memorySize <= 3 * SIZE_1GB) {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.MB768;
		} else if (memorySize <= 4 * SIZE_1GB) {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB1;
		} else if (memorySize <= 8 * SIZE_1GB) {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB2;
		} else if (memorySize <= 12 * SIZE_1GB) {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB4;
		} else if (memorySize <= 16 * SIZE_1GB) {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB6;
		} else {
			profileName = JVM_MEMORY_ARGS_MAX_SIZE.GB8;
		}
		return profileName;
	}

	private String resolveMemoryArg(JsonObject jsonObject) throws IOException {
		// The cast to the com.sun.management interface gives access to getTotalMemorySize, the
		// physical memory in bytes.
		OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long totalPhysicalMemorySize = os.getTotalMemorySize();

		JVM_MEMORY_ARGS_MAX_SIZE jvmArgMaxSize = getJvmArgMaxSize(totalPhysicalMemorySize);
		// Example: 3 GB of memory falls in the MB768 range, giving the path
		// director.jvm.memoryArgs.MB768.
		String path = String.format("%s.%s", JVM_MEMORY_ARGS, jvmArgMaxSize.toString());
		String memoryStr = resolve(jsonObject, path);

		logger.info(Lang.get("services.windows.service.memory.detected", totalPhysicalMemorySize, memoryStr));
		return memoryStr;
	}

	@Data
	@AllArgsConstructor
	private class ConfigFileSetupContext {
		boolean fileHasNoArgumentsOnOpen;
		int lastVmArgNum;
		String fileContent;
		boolean fileModified;
	}

}
