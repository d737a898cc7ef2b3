/*
 * Extracts a comma-separated key=value payload from the tail of the executable that launched this
 * process, and writes it one pair per line into a file under the install target. run first checks
 * the direct-connect option. It then walks the Windows process tree through JNA (getCurrentPid,
 * getParentPid, getProcessExecutable) and stores the launcher's path on the install script.
 * getPayloadActiveDirectConnect later reads that stored path back, so detection has to run before
 * reading. readPayloadFromInstaller scans only the file's last bytes for the marker, and
 * maskSensitiveValues hides password values before any payload is logged.
 */
package com.company.product.installer.services.player.local.actions;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.InstallScript;
import com.company.product.installer.services.config.dto.InstallerOptions;
import com.company.product.installer.services.config.dto.actions.InstallPayloadInstallAction;
import com.company.product.installer.services.player.local.actions.call.RunActionRequest;
import com.company.product.services.i18n.Lang;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstallPayloadAction implements Action {

	@Autowired
	private Logger logger;
	
	@Autowired
	private ConfigurationService configurationService;

	
	/**
	 * Text that separates the payload from the bytes before it; readPayloadFromInstaller returns
	 * only what follows its first occurrence in the tail window.
	 */
	private static final String PAYLOAD_MARKER = Constants.PAYLOAD_MARKER;
    /**
     * Access rights passed to OpenProcess in getProcessExecutable; GetModuleFileNameExW needs both
     * query-information and VM-read access to the target process.
     */
    private static final int PROCESS_VM_READ = 0x0010;
    private static final int PROCESS_QUERY_INFORMATION = 0x0400;

	/**
	 * Lower-case names of intermediary launchers; when the parent process matches one,
	 * detectParentExecutable looks one level higher.
	 */
	private static final Set<String> SHELL_PROCESS_NAMES;

	static {
		Set<String> names = new HashSet<>(
				Arrays.asList("cmd.exe", "conhost.exe", "javaw.exe")
		);
		SHELL_PROCESS_NAMES = Collections.unmodifiableSet(names);
	}

	/**
	 * Minimal JNA binding to psapi; the Unicode options make the W entry point fill a char buffer.
	 */
	private interface Psapi extends Library {
        Psapi INSTANCE = Native.loadLibrary("psapi", Psapi.class, W32APIOptions.UNICODE_OPTIONS); //required for JNA psapi

        /**
         * Returns the number of characters copied into lpFilename, or 0 on failure.
         */
        int GetModuleFileNameExW(WinNT.HANDLE hProcess, WinDef.HMODULE hModule,
                                 char[] lpFilename, int nSize);
    }

	/**
	 * Returns without doing anything when direct connect is off. Detection errors are only logged,
	 * a missing target folder throws IOException, and a missing payload returns without creating
	 * the target file.
	 */
	@Override
	public void run(RunActionRequest request) throws IOException {
		InstallScript installScript = request.getInstallScript();
		
 		InstallerOptions option = configurationService.getConfig().getInstallerOptions();
		if(!option.isInstallerActiveDirectConnect()) {
			return;
		}
		
		InstallPayloadInstallAction action = (InstallPayloadInstallAction) request.getAction();
        String payload = null;
		try {
			
			Optional<Path> parentExe = detectParentExecutable();
            if (parentExe.isPresent()) {
                Path exe = parentExe.get();
                logger.info(Lang.get("services.player.action.install.detected.installer", exe.toString()));
                request.getInstallScript().setInstallerActiveDcPath(exe.toString());
            } else {
                logger.warn(Lang.get("services.player.action.install.executable.not.detected"));
            }
        } catch (Exception e) {
            logger.warn(Lang.get("services.player.action.install.detect.failed", e.getMessage()));
		}
		
		File targetDir = new File(request.getTargetDir(), action.getToDir());
		if (!targetDir.exists()) {
			throw new IOException(Lang.get("services.player.action.install.key.skipping.no.folder", targetDir.getAbsolutePath()));
		}
		
		try {
			payload = getPayloadActiveDirectConnect(installScript.getInstallerActiveDcPath());
			// Masked before logging so password values never reach the log.
			logger.info(Lang.get("services.player.action.install.retrieve.payload", maskSensitiveValues(payload)));
		} catch(Exception e) {
			logger.error(Lang.get("services.player.action.install.retrieve.payload.error", e.getMessage()));
		}
		
		// payload is null when no path is set, the file is missing, the marker is absent or
		// reading failed.
		if(payload == null) {
			return;
		}
		
		// Only ensures the file exists; Files.write below replaces its whole content anyway.
		File targetFile = new File(targetDir, action.getFileName());
		if (!targetFile.exists()) {
            targetFile.createNewFile();
        }
		
		// readPayloadFromInstaller has already dropped the first marker, so this strips only
		// another copy sitting at the very start; otherwise data equals payload.
		String data = payload.replaceFirst("^" + Pattern.quote(PAYLOAD_MARKER), "");
        // Splits on every comma and then on the first '='. For example, "a = 1,b=x=y,c" gives a=1
        // and b=x=y, and c is dropped. A repeated key keeps its first position but takes the last
        // value, and a value containing a comma is cut at that comma.
        String[] pairs = data.split(",");
        Map<String, String> orderedValues = new LinkedHashMap<>();
        
        for (String pair : pairs) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                orderedValues.put(kv[0].trim(), kv[1].trim());
            }
        }
        
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : orderedValues.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(System.lineSeparator());
        }
        
        logger.info(Lang.get("services.player.action.install.write.file", targetFile));
        Path outputPath = Paths.get(String.valueOf(targetFile));
		try {
			// With no open options, Files.write creates the file or truncates it, so earlier
			// content is replaced, not appended.
			Files.write(outputPath, sb.toString().getBytes(StandardCharsets.UTF_8));
			logger.info(Lang.get("services.player.action.append.payload.successfully"));
		} catch (IOException e) {
			// A write failure is only logged, so the action still completes normally.
			logger.info(Lang.get("services.player.action.append.payload.failed", e.getMessage()));
		}
	}
	
	/**
	 * Returns null for a blank path, a path that is not an existing regular file, or a file
	 * without the marker; an IOException is logged and also yields null.
	 */
	private String getPayloadActiveDirectConnect(String installerFilePath) {
		if (installerFilePath == null || installerFilePath.trim().isEmpty()) {
			logger.warn(Lang.get("services.player.action.read.payload.no.path"));
			return null;
		}

		// Made absolute and normalized so the logged path and the existence checks refer to the
		// same location.
		Path installerPath = Paths.get(installerFilePath).toAbsolutePath().normalize();
		logger.info(Lang.get("services.player.action.read.payload.path", installerPath));
		if (!Files.exists(installerPath) || !Files.isRegularFile(installerPath)) {
			logger.warn(Lang.get("services.player.action.install.file.not.found", installerPath));
			return null;
		}

		String payload = null;
		try (FileChannel channel = FileChannel.open(installerPath, StandardOpenOption.READ)) {
			payload = readPayloadFromInstaller(channel);
			if (payload == null) {
				logger.info(Lang.get("services.player.action.read.payload.failed"));
			} else {
				String maskPayload = maskSensitiveValues(payload);
				logger.info(Lang.get("services.player.action.read.payload.installer.file", maskPayload));
			}
			
		} catch (IOException e) {
			logger.error(Lang.get("services.player.action.read.payload.error", installerPath, e.getMessage()));
		}
		return payload;
	}

	/**
	 * Reads min(512, size) bytes from the end. A 10,000-byte file is read from position 9,488; a
	 * 300-byte file is read whole from position 0; an empty file gives empty text and so null. The
	 * first marker in that window wins, and everything after it is returned trimmed.
	 */
	private String readPayloadFromInstaller(FileChannel channel) throws IOException {
		long fileSize = channel.size();

		// Read up to the last 512 bytes
		int readSize = (int) Math.min(512, fileSize);
		channel.position(fileSize - readSize);

		ByteBuffer buffer = ByteBuffer.allocate(readSize);
		channel.read(buffer);
		buffer.flip();

		// The window may begin with binary executable bytes; they are decoded too, but only the
		// text after the marker is kept.
		String text = StandardCharsets.UTF_8.decode(buffer).toString();
		int markerIndex = text.indexOf(PAYLOAD_MARKER);

		if (markerIndex == -1) {
			return null;
		}

		return text.substring(markerIndex + PAYLOAD_MARKER.length()).trim();
	}

	/**
	 * Detects the parent executable path of the current Java process.
	 * <p>
	 * If the parent process is a generic shell (cmd.exe, javaw.exe, conhost.exe),
	 * the method automatically looks one level higher to resolve the real caller.
	 */
	private Optional<Path> detectParentExecutable() {
		// Any non-positive PID means a lookup failed, and each failure ends in Optional.empty();
		// exceptions are logged and give empty as well.
		try {
			long pid = getCurrentPid();
			if (pid <= 0) return Optional.empty();

			long parentPid = getParentPid(pid);
			if (parentPid <= 0) return Optional.empty();

			Optional<Path> exe = getProcessExecutable(parentPid);
			if (!exe.isPresent()) return exe;

			// Lower-cased with Locale.ROOT so, for example, "CMD.EXE" still matches the set.
			String name = exe.get().getFileName().toString().toLowerCase(Locale.ROOT);

			// If parent is cmd.exe / conhost.exe / javaw.exe → resolve grandparent
			if (SHELL_PROCESS_NAMES.contains(name)) {
				// Only one level is climbed: if the grandparent is itself a listed shell, its path
				// is returned as found.
				long grandParentPid = getParentPid(parentPid);
				if (grandParentPid <= 0) {
					// With no reachable grandparent nothing is detected; the shell holds no payload.
					return Optional.empty();
				}

				Optional<Path> grand = getProcessExecutable(grandParentPid);
				if (!grand.isPresent()) {
					return Optional.empty(); // Grandparent not accessible → nothing detected
				}
				return grand; // Found real parent
			}

			return exe; // Parent is already the real executable

		} catch (Exception e) {
			logger.error(Lang.get("services.player.action.install.detect.parent.executable.error", e.getMessage()));
			return Optional.empty();
		}
	}

	/**
	 * Returns the PID of the current Java process using the JNA Kernel32 binding.
	 */
	private long getCurrentPid() {
		// Throwable is caught so that native linking errors, not only exceptions, turn into -1.
		try {
			return Kernel32.INSTANCE.GetCurrentProcessId();
		} catch (Throwable t) {
			logger.error(Lang.get("services.player.action.install.get.current.pid.error", t.getMessage()));
			return -1L;
		}
	}

	/**
	 * Returns the parent process ID for the given PID using a toolhelp snapshot.
	 */
	private static long getParentPid(long pid) {
		// Linearly scans a snapshot of all processes for the matching entry; returns -1 if the PID
		// is absent, the snapshot is invalid, or anything throws.
		if (pid <= 0) return -1L;
		WinNT.HANDLE snapshot = null;

		try {
			Tlhelp32.PROCESSENTRY32.ByReference processEntry = new Tlhelp32.PROCESSENTRY32.ByReference();

			// TH32CS_SNAPPROCESS with process id 0 captures every running process.
			snapshot = Kernel32.INSTANCE.CreateToolhelp32Snapshot(
					Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0L));

			if (snapshot == null || WinBase.INVALID_HANDLE_VALUE.equals(snapshot)) {
				return -1;
			}

			if (Kernel32.INSTANCE.Process32First(snapshot, processEntry)) {
				do {
					if (processEntry.th32ProcessID.longValue() == pid) {
						return processEntry.th32ParentProcessID.longValue();
					}
				} while (Kernel32.INSTANCE.Process32Next(snapshot, processEntry));
			}

			return -1;

		} catch (Exception e) {
			return -1;
		} finally {
			// Runs on every return path, so the snapshot handle is released even after an early
			// return.
			if (snapshot != null) {
				try {
					Kernel32.INSTANCE.CloseHandle(snapshot);
				} catch (Throwable ignored) {}
			}
		}
	}

	/**
	 * Opens the process, copies its main module path into a MAX_PATH buffer, and returns empty on
	 * any failure or a blank result.
	 */
	private Optional<Path> getProcessExecutable(long pid) {
		if (pid <= 0) return Optional.empty();

		WinNT.HANDLE process = null;
		try {
			// Ask for the least amount of rights we need
			process = Kernel32.INSTANCE.OpenProcess(
					PROCESS_QUERY_INFORMATION | PROCESS_VM_READ,
					false,
					(int) pid
			);

			if (process == null || WinBase.INVALID_HANDLE_VALUE.equals(process)) {
				return Optional.empty();
			}

			char[] exePath = new char[WinDef.MAX_PATH];

			// HANDLE, HMODULE (null = main EXE), buffer, size
			int result = Psapi.INSTANCE.GetModuleFileNameExW(
					process, null, exePath, exePath.length
			);

			// Zero copied characters means the call failed, for example when access is denied.
			if (result <= 0) {
				logger.warn(Lang.get("services.player.action.install.process.error", pid));
				return Optional.empty();
			}

			// Native.toString stops at the first NUL, dropping the unused tail of the buffer.
			String path = Native.toString(exePath);
			if (path != null && !path.trim().isEmpty()) {
				return Optional.of(Paths.get(path.trim()));
			}
			return Optional.empty();

		} catch (Exception e) {
            logger.error(Lang.get("services.player.action.install.get.process.executable.error", e.getMessage()));
			return Optional.empty();
		} finally {
			// The process handle is closed on every path, including early returns and exceptions.
			if (process != null) {
				try {
					Kernel32.INSTANCE.CloseHandle(process);
				} catch (Throwable ignored) {}
			}
		}
	}

	/**
	 * Case-insensitively replaces each password value up to the next comma:
	 * "user=a,Password=s3,x=1" becomes "user=a,Password=******,x=1". Null or empty input returns
	 * null.
	 */
	private static String maskSensitiveValues(String payload) {
		if (payload == null || payload.isEmpty()) {
			return null;
		}

		try {
			// Replace any value after "password=" with ******
			return payload.replaceAll("(?i)(password=)([^,]*)", "$1******");
		} catch (Exception e) {
			// If the regex replacement throws, the unmasked payload is returned.
			return payload;
		}
	}
}
