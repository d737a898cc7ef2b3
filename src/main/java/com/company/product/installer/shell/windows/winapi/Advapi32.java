package com.company.product.installer.shell.windows.winapi;

import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * Service Control Manager functions of advapi32.dll with SC_HANDLE declared as Pointer.
 * <p>
 * This does not extend com.sun.jna.platform.win32.Advapi32: that interface returns SC_HANDLE
 * from OpenSCManager, OpenService and CreateService, and a method with the same parameters but a
 * Pointer result cannot be declared beside it. It extends Winsvc instead, so the standard
 * structures are reachable as Advapi32.SERVICE_STATUS and Advapi32.SERVICE_DESCRIPTION.
 * <p>
 * DEFAULT_OPTIONS binds the W (Unicode) functions and passes String as a wide string, unless the
 * w32.ascii system property is set. Methods declaring LastErrorException throw it, with the
 * GetLastError code, when the call sets an error.
 */
public interface Advapi32 extends StdCallLibrary, Winsvc
{
  /**
   * Loaded on first access to INSTANCE. If advapi32 cannot be loaded, for example off Windows,
   * that access throws UnsatisfiedLinkError and later accesses get NoClassDefFoundError. Every
   * non-null handle from OpenSCManager, OpenService or CreateService stays open until passed to
   * CloseServiceHandle. Close service handles before the SCM handle they came from.
   */
  Advapi32 INSTANCE = Native.load("Advapi32", Advapi32.class, W32APIOptions.DEFAULT_OPTIONS);

  /**
   * OpenSCManagerW. Returns the SCM handle, or null on failure.
   */
  Pointer OpenSCManager(String lpMachineName, String lpDatabaseName, int dwDesiredAccess);

  /**
   * CreateServiceW. Throws LastErrorException on failure, for example 1072
   * (ERROR_SERVICE_MARKED_FOR_DELETE) or 1073 (ERROR_SERVICE_EXISTS).
   */
  Pointer CreateService(Pointer hSCManager, String lpServiceName, String lpDisplayName, int dwDesiredAccess,
                        int dwServiceType, int dwStartType, int dwErrorControl, String lpBinaryPathName,
                        String lpLoadOrderGroup, IntByReference lpdwTagId, String lpDependencies,
                        String lpServiceStartName, String lpPassword) throws LastErrorException;

  /**
   * OpenServiceW. Throws LastErrorException on failure, 1060 (ERROR_SERVICE_DOES_NOT_EXIST) when
   * there is no such service.
   */
  Pointer OpenService(Pointer hSCManager, String lpServiceName, int dwDesiredAccess) throws LastErrorException;

  /**
   * StartServiceW. Returns false on failure.
   */
  boolean StartService(Pointer hService, int dwNumServiceArgs, String[] lpServiceArgVectors);

  /**
   * ControlService. Throws LastErrorException on failure, for example 1061
   * (ERROR_SERVICE_CANNOT_ACCEPT_CTRL) or 1062 (ERROR_SERVICE_NOT_ACTIVE).
   */
  boolean ControlService(Pointer hService, int dwControl, SERVICE_STATUS lpServiceStatus) throws LastErrorException;

  /**
   * QueryServiceStatusEx with InfoLevel 0 (SC_STATUS_PROCESS_INFO). Returns false on failure and
   * does not throw, because the size query with a null buffer fails by design
   * (ERROR_INSUFFICIENT_BUFFER).
   */
  boolean QueryServiceStatusEx(Pointer hService, int InfoLevel, SERVICE_STATUS_PROCESS lpBuffer, int cbBufSize,
                               IntByReference pcbBytesNeeded);

  /**
   * ChangeServiceConfig2W with dwInfoLevel 1 (SERVICE_CONFIG_DESCRIPTION). Returns false on
   * failure.
   */
  boolean ChangeServiceConfig2(Pointer hService, int dwInfoLevel, SERVICE_DESCRIPTION lpInfo);

  /**
   * ChangeServiceConfig2W with dwInfoLevel 3 (SERVICE_CONFIG_DELAYED_AUTO_START_INFO). Returns
   * false on failure.
   */
  boolean ChangeServiceConfig2(Pointer hService, int dwInfoLevel, WINSVC.SERVICE_DELAYED_AUTO_START_INFO lpInfo);

  /**
   * ChangeServiceConfig2W with dwInfoLevel 2 (SERVICE_CONFIG_FAILURE_ACTIONS). Throws
   * LastErrorException on failure.
   */
  boolean ChangeServiceConfig2(Pointer hService, int dwInfoLevel, WINSVC.SERVICE_FAILURE_ACTIONS lpInfo)
      throws LastErrorException;

  /**
   * DeleteService. Throws LastErrorException on failure, 1072 (ERROR_SERVICE_MARKED_FOR_DELETE)
   * when the service is already marked for deletion.
   */
  boolean DeleteService(Pointer hService) throws LastErrorException;

  /**
   * CloseServiceHandle, for both service and SCM handles. Returns false on failure.
   */
  boolean CloseServiceHandle(Pointer hSCObject);
}
