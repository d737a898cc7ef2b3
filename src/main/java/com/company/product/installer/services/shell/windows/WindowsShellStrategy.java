package com.company.product.installer.services.shell.windows;

import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.config.dto.SupportedOs;
import com.company.product.installer.services.shell.ShellService;
import com.company.product.installer.services.shell.ShellServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.installer.shell.windows.winapi.Goodies32;
import com.company.product.installer.shell.windows.winapi.Shell32Custom;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.OsUtils.WINDOWS_DRIVE_TYPE;
import com.sun.jna.LastErrorException;
import com.sun.jna.Structure;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Advapi32Util.Account;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Shell32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinNT.HANDLEByReference;
import com.sun.jna.platform.win32.WinReg.HKEY;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import static com.sun.jna.platform.win32.Advapi32Util.registryCreateKey;
import static com.sun.jna.platform.win32.Advapi32Util.registryGetStringValue;
import static com.sun.jna.platform.win32.Advapi32Util.registryKeyExists;
import static com.sun.jna.platform.win32.Advapi32Util.registrySetIntValue;
import static com.sun.jna.platform.win32.Advapi32Util.registrySetLongValue;
import static com.sun.jna.platform.win32.Advapi32Util.registrySetStringValue;
import static com.sun.jna.platform.win32.Advapi32Util.registryValueExists;
import static com.sun.jna.platform.win32.ShlObj.CSIDL_COMMON_DESKTOPDIRECTORY;
import static com.sun.jna.platform.win32.ShlObj.CSIDL_COMMON_PROGRAMS;
import static com.sun.jna.platform.win32.ShlObj.CSIDL_PROGRAM_FILES;
import static com.sun.jna.platform.win32.ShlObj.CSIDL_WINDOWS;
import static com.sun.jna.platform.win32.ShlObj.SHGFP_TYPE_CURRENT;
import static com.sun.jna.platform.win32.WinReg.HKEY_LOCAL_MACHINE;

public class WindowsShellStrategy implements ShellService
{
  private List<SupportedOs> supportedOs;
  private Logger logger;

  public WindowsShellStrategy(List<SupportedOs> supportedOs, Logger logger)
  {
    this.supportedOs = supportedOs;
    this.logger = logger;
  }

  @Override
  public boolean hasAdminPermissions() throws ShellServiceException
  {
    // Before Vista there is no token elevation, so group membership alone decides.
    if (OsUtils.isOsPreVista())
      return Shell32Custom.INSTANCE.IsUserAnAdmin();

    //check whether process has admin rights
    HANDLE processHandle = Kernel32.INSTANCE.GetCurrentProcess();
    if (processHandle == null)
      throw new ShellServiceException(Lang.get("services.shell.windows.cannot.open.process", Kernel32.INSTANCE.GetLastError()));

    HANDLEByReference phToken = new HANDLEByReference();
    boolean isAdmin = false;
    try {
      //open the process token
      if (!Advapi32.INSTANCE.OpenProcessToken(processHandle, WinNT.TOKEN_DUPLICATE | WinNT.TOKEN_QUERY, phToken))
        throw new LastErrorException(Kernel32.INSTANCE.GetLastError());

      //ask for token elevation
      IntByReference length = new IntByReference();
      TOKEN_ELEVATION tokenElevation = new TOKEN_ELEVATION();
      // The first call passes no buffer only to learn the required size, so success here is
      // unexpected and is treated as an error.
      if (Advapi32.INSTANCE.GetTokenInformation(phToken.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenElevation, null, 0, length))
        throw new LastErrorException(Kernel32.INSTANCE.GetLastError());
      // The second call fills the structure using the size reported by the first call.
      if (!Advapi32.INSTANCE.GetTokenInformation(phToken.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenElevation, tokenElevation, length.getValue(), length))
        throw new LastErrorException(Kernel32.INSTANCE.GetLastError());
      // The native call writes into native memory, so read() copies the result into the Java field
      // before it is checked.
      tokenElevation.read();
      // A non-elevated token can still belong to an administrator under UAC, so IsUserAnAdmin
      // decides in that case.
      if (tokenElevation.Value != TOKEN_NOT_ELEVATED)
        isAdmin = true;  //the process is elevated, so it has admin rights
      else
        isAdmin = Shell32Custom.INSTANCE.IsUserAnAdmin(); //double-check admin rights

    } finally {
      // Each handle is closed in its own try, so a failure closing the token never prevents
      // closing the process handle and never hides an exception thrown above.
      try {
        Kernel32.INSTANCE.CloseHandle(phToken.getValue());
        Kernel32.INSTANCE.CloseHandle(processHandle);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    return isAdmin;
  }

  @Override
  public String getDefaultInstallationFolder() throws ShellServiceException
  {
    return getProgramFilesFolder();
  }

  @Override
  public String getMostFreeSizeVolume() throws ShellServiceException
  {
    File[] roots = File.listRoots();

    long maxFreeSpace = 0l;
    File target = null;

    //only local drives are considered
    for (File root : roots) {

      WINDOWS_DRIVE_TYPE driveType = OsUtils.getWindowsDriveType(root);
      if (driveType != WINDOWS_DRIVE_TYPE.LOCAL) {
        logger.info(Lang.get("services.shell.windows.skipping.drive", root.getPath(), driveType));
        continue;
      }

      long freeSpace = root.getFreeSpace();
      // The >= means that among drives with equal free space the last one listed wins, and a local
      // drive with zero free space can still be picked.
      if (freeSpace >= maxFreeSpace) {
        target = root;
        maxFreeSpace = freeSpace;
      }
    }

    String fullPath = target == null ? null : target.getAbsolutePath();
    //if for some reason detection of drive was not possible
    // we set default path manually
    if (fullPath == null)
      fullPath = "c:/";

    return fullPath;
  }

  @Override
  public File createAllUsersProgramFolder(String name) throws ShellServiceException
  {
    try {
      String path = getAllUsersProgramFolder();
      File file = new File(path, name);
      if (!file.exists()) {
        // Only a single level is created, so the program folder itself must already exist.
        if (!file.mkdir())
          throw new ShellServiceException(Lang.get("services.shell.windows.cannot.create.folder", name));
      }

      return file;
    } catch (Throwable t) {
      throw new ShellServiceException(t);
    }
  }

  @Override
  public void deleteAllUsersProgramFolder(String name) throws ShellServiceException
  {
    try {
      String sysPath = getAllUsersProgramFolder();
      File file = new File(sysPath, name);
      // deleteQuietly also removes folders with their contents and ignores failures.
      if (file.exists())
        FileUtils.deleteQuietly(file);
    } catch (Throwable t) {
      throw new ShellServiceException(t);
    }
  }

  @Override
  public void createShortcut(ShortcutDefinition sd) throws ShellServiceException
  {
    try {

      String targetDirPath = sd.getInstallFolder().getAbsolutePath();

      //we do not elevate on windows < vista
      boolean noElevation = OsUtils.isOsPreVista();

      //executable the shortcut points to
      String sourceExec = targetDirPath + "/" + (!noElevation && sd.isElevate() ? "installer/native/win32/elevate.exe" : ((sd.getFolder() != null ? (sd.getFolder() + "/") : "") + sd.getExec()));

      //the icon displayed for the shortcut
      String iconPath = targetDirPath + "/" + sd.getIcon();

      //the arguments the executable receives upon execution
      String arguments = !noElevation && sd.isElevate() ? sd.getExec() + " " + sd.getArguments() : sd.getArguments();

      //path where executable will perform actions
      String workFolder = sd.getFolder() != null ? (targetDirPath + "/" + sd.getFolder()) : targetDirPath;

      //shortcut file - the file we use to create a shortcut
      String shortcutFile = getTargetShortcutFilePath(sd);

      // Slashes are turned into backslashes for the target and work folder, but not for the icon
      // path.
      sourceExec = sourceExec.replace("/", "\\");
      if (workFolder != null)
        workFolder = workFolder.replace("/", "\\");

      // Null work folder, arguments or description are passed as empty strings; a nonzero result
      // means the shortcut was not created.
      int result = Goodies32.INSTANCE.createShortcut(sourceExec, iconPath, sd.getIconIndex(), ObjectUtils.firstNonNull(workFolder, ""), ObjectUtils.firstNonNull(arguments, ""), shortcutFile, ObjectUtils.firstNonNull(sd.getDescription(), ""));
      if (result != 0)
        throw new ShellServiceException(Lang.get("services.shell.windows.cannot.create.shortcut", result));

    } catch (Throwable t) {
      throw new ShellServiceException(t);
    }
  }

  @Override
  public void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException
  {
    try {
      String shortcutFile = sd.getShortcutFileFolder().getAbsolutePath() + "\\" + sd.getDisplay() + ".lnk";
      File file = new File(shortcutFile);
      if (file.exists())
        FileUtils.deleteQuietly(file);

    } catch (Throwable t) {
      throw new ShellServiceException(t);
    }
  }

  @Override
  public List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException
  {
    List<Integer> busyPorts = new ArrayList<>();

    for (Integer port : ports) {
      ServerSocket socket = null;
      try {
        // A port counts as busy when binding it throws for any reason; a successful bind is closed
        // again right away.
        socket = new ServerSocket(port);
      } catch (Exception e) {
        e.printStackTrace();
        busyPorts.add(port);
      }
      if (socket != null) {
        try {
          socket.close();
        } catch (Exception ignored) {
        }
      }
    }

    return busyPorts;
  }

  @Override
  public void createOrUpdateRegistrationInfo(Product product, File targetDir, ShortcutDefinition uninstaller) throws ShellServiceException
  {
    try {
      logger.info(Lang.get("services.shell.windows.programs.features.start", product.toString()));

      //we delete the uid of product if it already exists
      String subKeyName = product.getUuid();
      String path = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subKeyName;
      // Any earlier entry for the same product is removed first so stale values do not survive a
      // reinstall.
      if (Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, path))
        Advapi32Util.registryDeleteKey(HKEY_LOCAL_MACHINE, path);


      // The key is created under the Uninstall parent by name, which matches the path deleted
      // above.
      if (!Advapi32Util.registryCreateKey(HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall", subKeyName))
        throw new ShellServiceException(Lang.get("services.shell.windows.cannot.create.key", path, Kernel32.INSTANCE.GetLastError()));

      addStringValue(path, "Comments", product.getComment());
      addStringValue(path, "Contact", product.getContact());
      addStringValue(path, "DisplayIcon", new File(targetDir, product.getIcon()).getAbsolutePath());
      addStringValue(path, "DisplayName", product.getName());
      addStringValue(path, "DisplayVersion", product.getVersion());
      addStringValue(path, "HelpLink", product.getHelpLink());
      addStringValue(path, "InstallDate", DatetimeUtils.getCurrentDatetime().toString("YYYYMMdd"));
      addStringValue(path, "InstallLocation", targetDir.getAbsolutePath());
      addIntValue(path, "NoModify", 1);
      addIntValue(path, "NoRepair", 1);
      addStringValue(path, "Publisher", product.getCompanyFull());
      addStringValue(path, "Readme", product.getHelpLink());
      // The uninstaller is launched through explorer with the shortcut file rather than an
      // executable.
      addStringValue(path, "UninstallString", "explorer " + getTargetShortcutFilePath(uninstaller));
      addStringValue(path, "UrlInfoAbout", product.getSupportLink());
      addStringValue(path, "UrlUpdateInfo", product.getSupportLink());

      logger.info(Lang.get("services.shell.windows.programs.features.done"));

    } catch (Throwable t) {
      throw new ShellServiceException(t);
    }
  }

  @Override
  public void deleteRegistrationInfo(Product product) throws ShellServiceException
  {
    try {
      //we delete the uid of product if it already exists
      String subKeyName = product.getUuid();
      String path = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + subKeyName;
      if (Advapi32Util.registryKeyExists(HKEY_LOCAL_MACHINE, path))
        Advapi32Util.registryDeleteKey(HKEY_LOCAL_MACHINE, path);
    } catch (Throwable t) {
      throw new ShellServiceException(t);
    }
  }

  @Override
  public OsSupportedResponse isOsSupported() throws ShellServiceException
  {
    try
    {
      StringBuilder detail = new StringBuilder();
      OS_BITNESS bitness = detectOsBitness(detail);
      logger.info(Lang.get("services.shell.windows.bitness.detected", bitness.name(), detail.toString()));
      String osName = System.getProperty("os.name");
      String osVersion = System.getProperty("os.version");

      return resolveOsSupport(osName, osVersion, bitness, detail.toString());
    }
    catch (Throwable t)
    {
      throw new ShellServiceException(t);
    }
  }

  OsSupportedResponse resolveOsSupport(String osName, String osVersion, OS_BITNESS bitness, String bitnessDetail)
  {
    boolean is64bit = OS_BITNESS.X64 == bitness;
    boolean is32bit = OS_BITNESS.X32 == bitness;

    boolean osSupported = false;
    boolean bitnessSupported = false;
    for (SupportedOs os : supportedOs)
    {
      // The name is compared ignoring case but the version must match exactly; the first matching
      // entry decides bitness and the loop stops.
      if (osName.equalsIgnoreCase(os.getName()) && osVersion.equals(os.getVersion()))
      {
        osSupported = true;
        if ((is64bit && os.isX64()) || (is32bit && os.isX32()))
          bitnessSupported = true;
        break;
      }
    }

    //accept Windows Server releases newer than the listed ones
    if (!osSupported && is64bit && isNewestListedWindowsServerOrLater(osName))
    {
      osSupported = true;
      bitnessSupported = true;
      logger.warn(Lang.get("services.shell.windows.os.newer.than.known", osName, osVersion));
    }

    return new OsSupportedResponse(osSupported, bitnessSupported, resolveReason(osSupported, bitnessSupported, bitness), bitnessDetail);
  }

  private static OsSupportedResponse.REASON resolveReason(boolean osSupported, boolean bitnessSupported, OS_BITNESS bitness)
  {
    if (osSupported && bitnessSupported)
      return OsSupportedResponse.REASON.SUPPORTED;
    if (!osSupported)
      return OsSupportedResponse.REASON.OS_NOT_SUPPORTED;
    // Here the OS matched but bitness did not, so an UNKNOWN bitness is reported separately from
    // an unsupported one.
    return OS_BITNESS.UNKNOWN == bitness ? OsSupportedResponse.REASON.BITNESS_UNDETERMINED : OsSupportedResponse.REASON.BITNESS_NOT_SUPPORTED;
  }

  /**
   * A Windows Server running at least the release year of the newest Windows Server
   * listed among the supported 64-bit systems is accepted.
   *
   * It only ever WIDENS support: anything older than the highest listed release, or
   * anything that is not a Windows Server at all, stays not supported.
   */
  private boolean isNewestListedWindowsServerOrLater(String osName)
  {
    int running = parseWindowsServerYear(osName);
    if (running < 0)
      return false;

    int newestListed = -1;
    for (SupportedOs os : supportedOs)
    {
      if (os.isX64())
        newestListed = Math.max(newestListed, parseWindowsServerYear(os.getName()));
    }

    // When no 64-bit Windows Server is listed, newestListed stays -1 and nothing is widened.
    return newestListed > 0 && running >= newestListed;
  }

  /**
   * @return the release year of a "Windows Server 20xx [R2]" name, or -1 when the
   * name is null or is not a Windows Server at all (Windows 10 desktop, 7, ...).
   * The R2 suffix is ignored.
   */
  private static int parseWindowsServerYear(String name)
  {
    if (name == null)
      return -1;

    Matcher matcher = WINDOWS_SERVER_RELEASE.matcher(name.trim());
    // For example "Windows Server 2012 R2" gives 2012 and "Windows 10" gives -1.
    return matcher.matches() ? Integer.parseInt(matcher.group(1)) : -1;
  }

  @Override
  public void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException
  {
    try {
      HKEY root;
      switch (rkd.getRoot()) {
        case HKLM: {
          root = HKEY_LOCAL_MACHINE;

          boolean is64bit = isRunningOn64bitWindows();
          String path = rkd.getPath();
          if (modifyPathOn64bit && is64bit) {
            // Only paths starting with SOFTWARE are redirected; replace changes every occurrence
            // of SOFTWARE in the path, not just the first.
            if (path.startsWith("SOFTWARE"))
              path = path.replace("SOFTWARE", "SOFTWARE\\Wow6432Node");
          }

          switch (rkd.getType()) {
            case DWORD: {
              createFullRegistryPath(root, path);
              // The value text must parse as a number; a parse failure is wrapped as
              // ShellServiceException below.
              registrySetIntValue(root, path, rkd.getKey(), Integer.parseInt(rkd.getValue()));
              break;
            }
            case QWORD: {
              createFullRegistryPath(root, path);
              registrySetLongValue(root, path, rkd.getKey(), Long.parseLong(rkd.getValue()));
              break;
            }
            case STRING: {
              createFullRegistryPath(root, path);
              registrySetStringValue(root, path, rkd.getKey(), rkd.getValue());
              break;
            }
            //TODO:
            // Other types e.g. binary
            default:
              throw new ShellServiceException(Lang.get("services.shell.windows.type.not.supported", rkd.getType()));
          }
          break;
        }

        //TODO:
        // other roots such as HKCU, HKCC, HKCR etc

        default:
          throw new ShellServiceException(Lang.get("services.shell.windows.root.not.supported", rkd.getRoot()));
      }

    } catch (Throwable t) {
      throw new ShellServiceException(t);
    }
  }

  @Override
  public void setupRestrictedPermissions(String sPath) throws IOException
  {
    //only administrators and SYSTEM keep access, all other users lose their permissions

    logger.info(Lang.get("services.shell.windows.setting.permissions1", sPath));

    // Get a file system object
    Path file = Paths.get(sPath);

    // get administrator account name
    Account account = Advapi32Util.getAccountBySid("S-1-5-32-544");  //well-known SID of the Administrators group, the same on any system
    UserPrincipal administrators = file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(account.name);

    //get any system account by SYSTEM id
    account = Advapi32Util.getAccountBySid("S-1-5-18");  //well-known SID of LocalSystem, the same on any system
    UserPrincipal localSystem = file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(account.name);

    // Get a view of the access control list for the path
    AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);

    //set administrator principal with all permissions
    Set<AclEntryPermission> permissions = EnumSet.allOf(AclEntryPermission.class);
    // Both entries carry the inherit flags so files and folders created later below the path
    // receive the same access.
    AclEntry entry1 = AclEntry.newBuilder()
        .setType(AclEntryType.ALLOW)
        .setPrincipal(administrators)
        .setPermissions(permissions)
        .setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)
        .build();

    //set system principal with all permissions
    AclEntry entry2 =
        AclEntry.newBuilder()
            .setType(AclEntryType.ALLOW)
            .setPrincipal(localSystem)
            .setPermissions(permissions)
            .setFlags(AclEntryFlag.DIRECTORY_INHERIT, AclEntryFlag.FILE_INHERIT)
            .build();

    List<AclEntry> acls = new ArrayList<>();
    acls.add(entry1);
    acls.add(entry2);

    //apply permissions
    view.setAcl(acls);


    /*
    Windows works differently than Linux.
    This code is used to simulate *nix 'chmod -R' command on the contents of the root folder.
    */

    //get root control path
    File root = file.toFile();

    //get mount folder inside the root folder
    File mntFolder = new File(root, MOUNT_FOLDER);

    logger.info(Lang.get("services.shell.windows.resetting.permissions", root.getPath()));

    // reset all permissions recursively
    resetNestedPermissions(root, mntFolder.isDirectory() ? mntFolder : null);
  }

  private void resetNestedPermissions(File startFolder, File exceptionFile) throws IOException
  {
    File[] files = startFolder.listFiles();
    // listFiles returns null when the folder cannot be read or is not a directory; nothing is
    // reset then.
    if (files == null)
      return;
    for (File file : files) {
      // The mount folder itself is reset without recursion so its contents keep their own
      // permissions.
      if (file.equals(exceptionFile)) {
        resetPermissions(file, false);
      } else if (exceptionFile != null && exceptionFile.getPath().startsWith(file.getPath() + File.separator)) {
        resetPermissions(file, false);
        resetNestedPermissions(file, exceptionFile);
      } else {
        // Every other entry is reset, recursively when it is a directory.
        resetPermissions(file, file.isDirectory());
      }
    }
  }

  private void resetPermissions(File file, boolean recursive) throws IOException
  {
    String executable = "icacls";
    // The name is quoted and icacls runs in the parent folder, so names with spaces stay one
    // argument.
    String arguments = '"' + file.getName() + "\" /reset" + (recursive ? " /T" : "") + " /Q";
    // A nonzero exit code turns into an IOException and stops the remaining resets.
    int result = OsUtils.execCommand(executable, file.getParentFile(), arguments, WAIT_TIME, null);

    if (result != 0)
      throw new IOException(Lang.get("services.shell.windows.resetting.permissions.failed", file.getPath(), result));
  }

  @Override
  public void setupNormalPermissions(String sPath) throws IOException
  {
    /*
      This code is used to give NORMAL level permissions to the downloaded installer.
    */

    //note:
    // the file is addressed by its name, relative to its parent folder used as working directory

    logger.info(Lang.get("services.shell.windows.setting.permissions2", sPath));

    //get exe file
    File sFile = new File(sPath);
    File workFolder = sFile.getParentFile();

    String executable = "icacls";
    // The groups are given by SID with a leading asterisk so the grant works whatever the local
    // group names are.
    String arguments = sFile.getName() + " /grant *S-1-5-32-545:(RX) *S-1-5-32-544:(RX) *S-1-5-18:(RX) /t";
    Integer[] properExitCodes = new Integer[]{0};

    logger.info(Lang.get("services.shell.windows.setting.permissions.about.to.run", executable, StringUtils.join(arguments, " "), StringUtils.join(properExitCodes, ","), workFolder, WAIT_TIME));
    // The exit code is only logged, so a failed grant does not stop the caller.
    int result = OsUtils.execCommand(executable, workFolder, arguments, WAIT_TIME, properExitCodes);

    logger.info(Lang.get("services.shell.windows.setting.permissions.run", executable, result));
  }

  private void createFullRegistryPath(HKEY root, String fullPath)
  {
    // The path is split on single backslashes and each level is created in turn, since a key can
    // only be made under an existing parent.
    String[] list = fullPath.split("\\\\");

    String path = "";
    String oldPath = "";
    for (String s : list) {
      oldPath = path;
      // For example "SOFTWARE\A\B" checks "SOFTWARE", then "SOFTWARE\A", then "SOFTWARE\A\B",
      // creating each under the previous one.
      path += (path.isEmpty() ? "" : "\\") + s;
      if (!registryKeyExists(root, path))
        registryCreateKey(root, oldPath, s);
    }
  }

  @Override
  public void selfdestruct(String path)
  {
    try {
      //get temporary folder
      File tempFolder = new File(System.getProperty("java.io.tmpdir"));

      //copy destroy.cmd
      File source = new File("native/win32/destroy.cmd");
      File target = new File(tempFolder, source.getName());

      String cmdPath = target.getAbsolutePath();
      String elevateExecutable = null;

      //replace dummy directory path with real one
      String cmd = FileUtils.readFileToString(source, Charset.defaultCharset());
      // Every TARGET_TOKEN in the script is replaced by the given path before it is written to the
      // temporary folder.
      cmd = cmd.replace("TARGET_TOKEN", path);
      FileUtils.write(target, cmd, Charset.defaultCharset());

      boolean noElevation = OsUtils.isOsPreVista();
      if (!noElevation) {
        //copy elevate.exe
        source = new File("native/win32/elevate.exe");
        target = new File(tempFolder, source.getName());
        FileUtils.copyFile(source, target);
        // No caret before an ampersand: this path is started as a program, and cmd reads the
        // script's path inside quotes, where a caret would stay in the name.
        elevateExecutable = target.getAbsolutePath();
      }
      logger.info(Lang.get("services.shell.windows.selfdestruct", cmdPath, !noElevation));

      ProcessBuilder processBuilder;
      if (noElevation) {
        //the doubled quotes keep the script path intact when it contains whitespace or parentheses
        processBuilder = new ProcessBuilder().command("cmd", "/c", "\"\"" + cmdPath + "\"\"").directory(tempFolder).redirectErrorStream(true);
      } else {
        //the doubled quotes keep the script path intact when it contains whitespace or parentheses
        processBuilder = new ProcessBuilder().command(elevateExecutable, "cmd", "/c", "\"\"" + cmdPath + "\"\"").directory(tempFolder).redirectErrorStream(true);
      }
      // The process is started and not waited for, so the script can run after this program exits.
      processBuilder.start();

    } catch (Throwable t) {
      // Any failure is only printed, so selfdestruct never throws.
      t.printStackTrace();
    }
  }

  private String getTargetShortcutFilePath(ShortcutDefinition sd)
  {
    return sd.getShortcutFileFolder().getAbsolutePath() + "\\" + sd.getDisplay() + ".lnk";
  }

  @Override
  public String getAllUsersDesktopFolder() throws ShellServiceException
  {
    return getSystemPath(CSIDL_COMMON_DESKTOPDIRECTORY);
  }

  @Override
  public String getRootOsPath() throws ShellServiceException
  {
    return getSystemPath(CSIDL_WINDOWS);
  }

  private void addStringValue(String path, String name, String val)
  {
    registrySetStringValue(HKEY_LOCAL_MACHINE, path, name, val);
  }

  private void addIntValue(String path, String name, int val)
  {
    registrySetIntValue(HKEY_LOCAL_MACHINE, path, name, val);
  }

  private boolean isRunningOn64bitWindows()
  {
    // A fresh builder is passed because only the result, not the detail text, is needed here.
    return OS_BITNESS.X64 == detectOsBitness(new StringBuilder());
  }

  private OS_BITNESS detectOsBitness(StringBuilder detail)
  {
    //the machine-wide PROCESSOR_ARCHITECTURE registry value describes the architecture of the OS,
    //unlike the environment of the current process
    String registryArch = readMachineProcessorArchitecture();
    String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
    String processArch = System.getenv("PROCESSOR_ARCHITECTURE");
    String programFilesX86 = System.getenv("ProgramFiles(x86)");
    boolean programFilesX86Exists = isProgramFilesX86Present();
    String jvmDataModel = System.getProperty("sun.arch.data.model");
    String jvmArch = System.getProperty("os.arch");
    boolean jvm64bit = isJvm64Bit(jvmDataModel, jvmArch);

    appendProbe(detail, "registry PROCESSOR_ARCHITECTURE", registryArch);
    appendProbe(detail, "env PROCESSOR_ARCHITEW6432", wow64Arch);
    appendProbe(detail, "env PROCESSOR_ARCHITECTURE", processArch);
    appendProbe(detail, "env ProgramFiles(x86)", programFilesX86);
    appendProbe(detail, "dir Program Files (x86)", String.valueOf(programFilesX86Exists));
    appendProbe(detail, "jvm", jvmArch + "/" + jvmDataModel);

    return decideBitness(registryArch, wow64Arch, processArch, programFilesX86, programFilesX86Exists, jvm64bit);
  }

  private static boolean isJvm64Bit(String jvmDataModel, String jvmArch)
  {
    // Either a data model of 64 or an os.arch containing 64 counts as a 64-bit JVM.
    return JVM_DATA_MODEL_64.equals(StringUtils.trimToEmpty(jvmDataModel))
        || StringUtils.trimToEmpty(jvmArch).toLowerCase().contains("64");
  }

  /**
   * Signals are checked in order of reliability:<br>
   * 1) the machine-wide PROCESSOR_ARCHITECTURE registry value<br>
   * 2) PROCESSOR_ARCHITEW6432 comes only from a WOW64 redirected process<br>
   * 3) a 64-bit JVM (sun.arch.data.model) cannot be running on 32-bit Windows<br>
   * 4) PROCESSOR_ARCHITECTURE from the environment of the process<br>
   * 5) 64-bit Windows has Program Files (x86) and "env ProgramFiles(x86)" as 32-bit containers
   */
  static OS_BITNESS decideBitness(String registryArch, String wow64Arch, String processArch, String programFilesX86,
                                  boolean programFilesX86Exists, boolean jvm64bit)
  {
    // The order of these checks is the order of reliability, so a 32-bit value in the registry
    // wins over every weaker signal that says 64-bit.
    if (isArchitecture64(registryArch))
      return OS_BITNESS.X64;

    if (isArchitecture32(registryArch))
      return OS_BITNESS.X32;

    // PROCESSOR_ARCHITEW6432 is only set for a 32-bit process under WOW64, so any 64-bit value
    // here proves a 64-bit OS.
    if (isArchitecture64(wow64Arch))
      return OS_BITNESS.X64;

    // A 64-bit JVM cannot run on 32-bit Windows, but a 32-bit JVM proves nothing, so only the
    // positive case returns.
    if (jvm64bit)
      return OS_BITNESS.X64;

    if (isArchitecture64(processArch))
      return OS_BITNESS.X64;

    // Either the environment variable or the folder on the system drive is enough to assume
    // 64-bit.
    if (StringUtils.isNotBlank(programFilesX86) || programFilesX86Exists)
      return OS_BITNESS.X64;

    // UNKNOWN is returned only when no signal gives an answer; resolveReason turns it into
    // BITNESS_UNDETERMINED.
    return OS_BITNESS.UNKNOWN;
  }

  private String readMachineProcessorArchitecture()
  {
    try {
      // A missing value returns null so the next signals decide.
      if (!registryValueExists(HKEY_LOCAL_MACHINE, WINDOWS_REGISTRY_SESSION_MANAGER_ENVIRONMENT, PROCESSOR_ARCHITECTURE_VALUE))
        return null;

      return registryGetStringValue(HKEY_LOCAL_MACHINE, WINDOWS_REGISTRY_SESSION_MANAGER_ENVIRONMENT, PROCESSOR_ARCHITECTURE_VALUE);
    } catch (Throwable t) {
      //absence of this signal is recoverable, the remaining signals still decide
      logger.warn(Lang.get("services.shell.windows.bitness.registry.unreadable", String.valueOf(t)));
      return null;
    }
  }

  private boolean isProgramFilesX86Present()
  {
    try {
      String systemDrive = System.getenv("SystemDrive");
      // A blank SystemDrive falls back to the default drive, giving for example "C:\Program Files
      // (x86)".
      String root = StringUtils.isBlank(systemDrive) ? DEFAULT_SYSTEM_DRIVE : systemDrive;
      return new File(root + PROGRAM_FILES_X86_FOLDER).isDirectory();
    } catch (Throwable t) {
      return false;
    }
  }

  private static boolean isArchitecture64(String arch)
  {
    String value = StringUtils.trimToEmpty(arch);
    return "AMD64".equalsIgnoreCase(value) || "ARM64".equalsIgnoreCase(value) || "IA64".equalsIgnoreCase(value);
  }

  private static boolean isArchitecture32(String arch)
  {
    String value = StringUtils.trimToEmpty(arch);
    return "x86".equalsIgnoreCase(value) || "ARM".equalsIgnoreCase(value);
  }

  private static void appendProbe(StringBuilder detail, String name, String value)
  {
    if (detail.length() > 0)
      detail.append(", ");
    // Empty or null values are shown as <unset>, entries separated by a comma.
    detail.append(name).append('=').append(StringUtils.isEmpty(value) ? "<unset>" : value);
  }

  private String getAllUsersProgramFolder() throws ShellServiceException
  {
    return getSystemPath(CSIDL_COMMON_PROGRAMS);
  }

  private String getProgramFilesFolder() throws ShellServiceException
  {
    return getSystemPath(CSIDL_PROGRAM_FILES);
  }

  private String getSystemPath(int folderID) throws ShellServiceException
  {
    char[] pszPath = new char[WinDef.MAX_PATH];
    WinNT.HRESULT result = Shell32.INSTANCE.SHGetFolderPath(null, folderID, null, SHGFP_TYPE_CURRENT, pszPath);
    // Any result other than S_OK is an error, including other success codes.
    if (!W32Errors.S_OK.equals(result))
      throw new ShellServiceException(Lang.get("services.shell.windows.cannot.get.folder.path", folderID, result.toString()));

    // The buffer holds a NUL-terminated string, so the text is cut at the first NUL.
    String path = new String(pszPath);
    int len = path.indexOf('\0');
    if (len != -1)
      path = path.substring(0, len);

    return path;
  }

  /**
   * <p>
   * A token either is elevated or not. If elevated, then the user's token
   * matches its linked token and has no restrictions. If not elevated and
   * the user account has a linked token, then it is an administrator
   * but has split personalities. The best example is that the user's normal
   * token is “not elevated.” However, its linked token is elevated. The
   * reason is because the normal token protects administrators from running
   * in the elevated role without really doing it. When applications that
   * require elevation are run, the user is asked to consent to the running
   * of the application. That prevents malicious changes to administrator's
   * accounts.
   * </p>
   */
  public static final int TOKEN_NOT_ELEVATED = 0;

  /**
   * Mirror of the TOKEN_ELEVATION structure from winnt.h.
   */
  @Structure.FieldOrder({"Value"})
  public static class TOKEN_ELEVATION extends Structure
  {
    /**
     * {@link WindowsShellStrategy#TOKEN_NOT_ELEVATED} when the token is not elevated
     */

    public int Value;
  }

  /**
   * matches a release name Microsoft ships under, e.g. "Windows Server 2022",
   * "Windows Server 2019" or "Windows Server 2012 R2"; the trailing server number
   * is the release year used to compare releases against the supported OS list
   */
  private static final Pattern WINDOWS_SERVER_RELEASE = Pattern.compile("^Windows Server (\\d{4})(\\s+R\\d+)?$", Pattern.CASE_INSENSITIVE);

  private static final String MOUNT_FOLDER = "transporter" + File.separator + "bh-mount";
  private static final String WINDOWS_REGISTRY_SESSION_MANAGER_ENVIRONMENT = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
  private static final String PROCESSOR_ARCHITECTURE_VALUE = "PROCESSOR_ARCHITECTURE";
  private static final String PROGRAM_FILES_X86_FOLDER = "\\Program Files (x86)";
  private static final String DEFAULT_SYSTEM_DRIVE = "C:";
  private static final String JVM_DATA_MODEL_64 = "64";

  /** Detected OS bitness */
  enum OS_BITNESS {X64, X32, UNKNOWN}

  /**
   * Timeout for each icacls run, 300000 ms or five minutes.
   */
  private final static int WAIT_TIME = 300000;
}
