package com.company.product.installer.services.shell;

import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.config.dto.SupportedOs;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.services.i18n.Lang;
import com.sun.security.auth.module.UnixSystem;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * The Unix side of the shell: root is the administrator, products go under /opt, shortcuts are
 * freedesktop .desktop files in the applications menu and on the desktop, and permissions are
 * POSIX ones. Every folder lies under the root folder named by the installer.unix.root property,
 * "/" unless set.
 */
public class UnixShellStrategy implements ShellService {

	public static final String ROOT_PROPERTY = "installer.unix.root";

	private static final String DESKTOP_FILE_EXTENSION = ".desktop";

	private final List<SupportedOs> supportedOs;
	private final Logger logger;
	private final File root;

	public UnixShellStrategy(List<SupportedOs> supportedOs, Logger logger) {
		this.supportedOs = supportedOs;
		this.logger = logger;
		// Read once here, so the property must be set before construction; for example, a test
		// folder in place of "/".
		this.root = new File(System.getProperty(ROOT_PROPERTY, "/"));
	}

	@Override
	public boolean hasAdminPermissions() throws ShellServiceException {
		// UnixSystem comes from the JDK's jdk.security.auth module, which must be present at
		// runtime.
		return new UnixSystem().getUid() == 0;
	}

	@Override
	public String getDefaultInstallationFolder() throws ShellServiceException {
		return new File(root, "opt").getAbsolutePath();
	}

	/**
	 * Returns the mount point with the most usable space among the block devices mounted.
	 */
	@Override
	public String getMostFreeSizeVolume() throws ShellServiceException {
		File target = root;
		// Starting from the root's space, a mount wins only with strictly more; if /proc/mounts
		// cannot be read, the root is returned.
		long maxFreeSpace = root.getUsableSpace();
		try {
			// /proc/mounts is read at its real path, not under root; it exists on Linux only.
			for (String line : Files.readAllLines(new File("/proc/mounts").toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.split(" ");
				// Only /dev/ devices count, which leaves out pseudo file systems such as tmpfs and
				// proc.
				if (fields.length < 2 || !fields[0].startsWith("/dev/")) {
					continue;
				}
				// The kernel writes a space as \040, so /media/my\040disk is read as /media/my
				// disk.
				File mountPoint = new File(fields[1].replace("\\040", " "));
				long freeSpace = mountPoint.getUsableSpace();
				// canWrite is checked for the current user, so a larger mount that is not writable
				// is passed over.
				if (freeSpace > maxFreeSpace && mountPoint.canWrite()) {
					target = mountPoint;
					maxFreeSpace = freeSpace;
				}
			}
		} catch (IOException e) {
			logger.warn(Lang.get("services.shell.unix.mounts.unreadable", e.getMessage()));
		}
		return target.getAbsolutePath();
	}

	@Override
	public File createAllUsersProgramFolder(String programFolderName) throws ShellServiceException {
		File folder = getAllUsersProgramFolder(programFolderName);
		createFolder(folder);
		return folder;
	}

	@Override
	public void deleteAllUsersProgramFolder(String programFolderName) throws ShellServiceException {
		FileUtils.deleteQuietly(getAllUsersProgramFolder(programFolderName));
	}

	@Override
	public void createShortcut(ShortcutDefinition sd) throws ShellServiceException {
		try {
			String targetDirPath = sd.getInstallFolder().getAbsolutePath();
			// folder is relative to the install folder; the program is run from there.
			String workFolder = sd.getFolder() != null ? targetDirPath + "/" + sd.getFolder() : targetDirPath;
			// The program path is quoted so spaces survive; the arguments are appended as they
			// are. For example, "/opt/My App/bin/run.sh" --x.
			String exec = quote(workFolder + "/" + sd.getExec())
					+ (sd.getArguments() == null || sd.getArguments().isEmpty() ? "" : " " + sd.getArguments());

			StringBuilder entry = new StringBuilder()
					.append("[Desktop Entry]\n")
					.append("Type=Application\n")
					.append("Name=").append(sd.getDisplay()).append('\n')
					.append("Exec=").append(exec).append('\n')
					.append("Path=").append(workFolder).append('\n')
					.append("Terminal=false\n");
			if (sd.getDescription() != null) {
				entry.append("Comment=").append(sd.getDescription()).append('\n');
			}
			if (sd.getIcon() != null) {
				// The icon path is relative to the install folder, not the work folder.
				entry.append("Icon=").append(targetDirPath).append('/').append(sd.getIcon()).append('\n');
			}

			File folder = sd.getShortcutFileFolder();
			createFolder(folder);
			Path file = getShortcutFile(sd).toPath();
			// Replaces an existing shortcut with the same display name.
			Files.write(file, entry.toString().getBytes(StandardCharsets.UTF_8));
			// Every user may read and run the launcher; only the owner may change it.
			Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
			logger.info(Lang.get("services.shell.unix.shortcut.created", file));
		} catch (IOException e) {
			throw new ShellServiceException(e);
		}
	}

	@Override
	public void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException {
		// The file name comes from the display name, so a shortcut made under another name stays.
		FileUtils.deleteQuietly(getShortcutFile(sd));
	}

	/**
	 * A shell that waits for this process to end removes the folder, so that an installer started
	 * from inside it can remove it too.
	 */
	@Override
	public void selfdestruct(String folder) {
		try {
			// kill -0 only tests the pid, once a second. The folder is passed as $1, so quotes or
			// spaces in it need no escaping, and -- stops rm from reading a leading dash as an
			// option.
			String script = "while kill -0 " + ProcessHandle.current().pid() + " 2>/dev/null; do sleep 1; done; rm -rf -- \"$1\"";
			// start does not wait, so the shell outlives this process.
			new ProcessBuilder("sh", "-c", script, "selfdestruct", folder)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD)
					.redirectError(ProcessBuilder.Redirect.DISCARD)
					.start();
			logger.info(Lang.get("services.shell.unix.selfdestruct", folder));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	@Override
	public String getAllUsersDesktopFolder() throws ShellServiceException {
		// user.home is absolute and is joined under root: root /tmp/r and home /home/u give
		// /tmp/r/home/u/Desktop. This is the desktop of the user running the installer.
		return new File(root, System.getProperty("user.home") + "/Desktop").getAbsolutePath();
	}

	@Override
	public String getRootOsPath() throws ShellServiceException {
		return root.getAbsolutePath();
	}

	@Override
	public List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException {
		List<Integer> busyPorts = new ArrayList<>();
		for (Integer port : ports) {
			// A port counts as free only if binding succeeds, and the socket closes at once. Ports
			// below 1024 fail without root and so count as busy. An out-of-range port throws
			// IllegalArgumentException, which is not caught here.
			try (ServerSocket ignored = new ServerSocket(port)) {
				logger.debug(Lang.get("services.shell.unix.port.free", port));
			} catch (IOException e) {
				busyPorts.add(port);
			}
		}
		return busyPorts;
	}

	/**
	 * Unix keeps no list of installed programs; the uninstaller shortcut in the applications menu
	 * stands for the entry.
	 */
	@Override
	public void createOrUpdateRegistrationInfo(Product product, File targetDir, ShortcutDefinition uninstaller) throws ShellServiceException {
		// This only logs; the uninstaller shortcut itself comes from createShortcut.
		logger.info(Lang.get("services.shell.unix.registration", product.getName(), getShortcutFile(uninstaller)));
	}

	@Override
	public void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException {
		// There is no registry on Unix, so every call fails.
		throw new ShellServiceException(Lang.get("services.shell.unix.no.registry"));
	}

	/**
	 * Only the owner keeps access: rwx------ on folders and rw------- on files, or rwx------ where
	 * the owner could run the file.
	 */
	@Override
	public void setupRestrictedPermissions(String installDir) throws IOException {
		setPermissions(installDir, "rwx------", "rw-------", "rwx------");
	}

	/**
	 * Everyone may read: rwxr-xr-x on folders and rw-r--r-- on files, or rwxr-xr-x where the
	 * owner could run the file.
	 */
	@Override
	public void setupNormalPermissions(String installDir) throws IOException {
		setPermissions(installDir, "rwxr-xr-x", "rw-r--r--", "rwxr-xr-x");
	}

	@Override
	public void deleteRegistrationInfo(Product product) throws ShellServiceException {
		logger.info(Lang.get("services.shell.unix.registration.removed", product.getName()));
	}

	/**
	 * The first entry of the script's list whose name is os.name, ignoring case, and whose version
	 * starts os.version (an empty version matches any) decides; the bitness is the JVM's, as Unix
	 * runs a 64-bit JVM only on a 64-bit system.
	 */
	@Override
	public OsSupportedResponse isOsSupported() throws ShellServiceException {
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		String arch = System.getProperty("os.arch");
		// For example, amd64 and aarch64 count as 64-bit, while x86 and i386 count as 32-bit.
		boolean is64bit = arch.contains("64");

		for (SupportedOs os : supportedOs) {
			// The first match ends the search, even when its bitness flag turns out false.
			if (osName.equalsIgnoreCase(os.getName()) && (os.getVersion() == null || osVersion.startsWith(os.getVersion()))) {
				return new OsSupportedResponse(true, is64bit ? os.isX64() : os.isX32());
			}
		}
		logger.info(Lang.get("services.shell.unix.os.not.listed", osName, osVersion, arch));
		return new OsSupportedResponse(false, false);
	}

	private static void createFolder(File folder) throws ShellServiceException {
		// An existing folder is accepted as it is; mkdirs creates any missing parents.
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new ShellServiceException(Lang.get("services.shell.unix.cannot.create.folder", folder.getAbsolutePath()));
		}
	}

	private File getAllUsersProgramFolder(String programFolderName) {
		return new File(root, "usr/share/applications/" + programFolderName);
	}

	private static File getShortcutFile(ShortcutDefinition sd) {
		return new File(sd.getShortcutFileFolder(), sd.getDisplay() + DESKTOP_FILE_EXTENSION);
	}

	private static String quote(String path) {
		// Backslashes are escaped first, so the ones added for quotes are not doubled: a"b becomes
		// "a\"b".
		return "\"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void setPermissions(String installDir, String folders, String files, String executables) throws IOException {
		Set<PosixFilePermission> folderPermissions = PosixFilePermissions.fromString(folders);
		Set<PosixFilePermission> filePermissions = PosixFilePermissions.fromString(files);
		Set<PosixFilePermission> executablePermissions = PosixFilePermissions.fromString(executables);
		// The walk includes installDir itself and does not follow links.
		try (Stream<Path> paths = Files.walk(new File(installDir).toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Links are skipped because setPosixFilePermissions and isDirectory follow them,
				// which would change the link's target instead.
				if (Files.isSymbolicLink(path)) {
					continue;
				}
				if (Files.isDirectory(path)) {
					Files.setPosixFilePermissions(path, folderPermissions);
				} else {
					// Only the owner's execute bit decides; a file executable only by its group is
					// treated as a plain file.
					boolean executable = Files.getPosixFilePermissions(path).contains(PosixFilePermission.OWNER_EXECUTE);
					Files.setPosixFilePermissions(path, executable ? executablePermissions : filePermissions);
				}
			}
		}
	}
}
