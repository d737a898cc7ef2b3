/*
 * Installs, starts, stops, terminates and deletes a Windows service through the Service Control
 * Manager using JNA calls. Installation either runs a supplied command with the executable or
 * calls CreateService and then sets the description, delayed auto start and three
 * restart-on-failure actions. Each public operation opens its own SCM and service handles and
 * closes them in finally through close, so no handle or state is shared between calls. The two
 * stopOrTerminate paths pin the service process first, then request a stop, poll the status, and
 * terminate the pinned or re-pinned process when the stop times out. Failures reach callers as
 * ServiceManagerServiceException.
 */
package com.company.product.installer.services.shell.windows;

import com.company.product.installer.services.service.ServiceManagerService;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.shell.windows.winapi.Advapi32;
import com.company.product.installer.shell.windows.winapi.WINSVC;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.OsUtils;
import com.sun.jna.LastErrorException;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.Winsvc;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Holds only the logger, so instances carry no service state from one call to the next.
 */
public class WindowsServiceStrategy implements ServiceManagerService
{
    private static final int SC_MANAGER_CONNECT = 0x0001;
    private static final int SC_MANAGER_CREATE_SERVICE = 0x0002;

    /** Maximum time to wait for a service to stop. */
    private static final int MAX_STOP_WAIT_TIME = 2 * 60 * 1000;
    /**
     * Time limits in milliseconds for the install and delete commands; MAX_CREATE_WAIT_TIME also
     * caps the total sleep createService spends retrying a name that is pending deletion.
     */
    private static final int MAX_CREATE_WAIT_TIME = 60 * 1000;
    private static final int MAX_DELETE_WAIT_TIME = 60 * 1000;
    /**
     * Passed to OsUtils.execCommand as the accepted exit codes; callers still treat any non-zero
     * return value as a failure.
     */
    private static final Integer[] SUCCESS_EXIT_CODE = new Integer[] { 0 };

    /**
     * Win32 error codes compared with LastErrorException.getErrorCode(); ERROR_INVALID_PARAMETER
     * is the error OpenProcess gives for a process id that no longer exists.
     */
    private static final int SERVICE_NOT_EXIST            = 1060;
    private static final int SERVICE_CANNOT_ACCEPT_CTRL   = 1061;
    private static final int SERVICE_NOT_ACTIVE           = 1062;
    private static final int SERVICE_MARKED_FOR_DELETE    = 1072;
    private static final int ERROR_INVALID_PARAMETER      = 87;

    /**
     * Pause before the first start attempt, and the longer pause before its single retry.
     */
    private static final int WINDOWS_SERVICE_COOLDOWN_DELAY = 2000;
    private static final int WINDOWS_SERVICE_RETRY_DELAY = 5000;
    /**
     * Poll interval of awaitStopped and awaitSettledStopped; both shorten the last sleep to the
     * time left before the deadline.
     */
    private static final int SERVICE_STATUS_POLL_DELAY = 2000;
    /**
     * MAX_TERMINATE_WAIT_TIME bounds each wait for a process to exit, and
     * MAX_TERMINATE_SETTLE_TIME is how long stopOrTerminate polls for SERVICE_STOPPED after
     * killing the process.
     */
    private static final int MAX_TERMINATE_WAIT_TIME = 30 * 1000;
    private static final int MAX_TERMINATE_SETTLE_TIME = 30 * 1000;

    /** Interval between repeated stop requests while waiting for the service to stop. */
    private static final int STOP_RETRY_DELAY = 10 * 1000;

    private static final int MAX_CREATE_RETRY_TIME = 60 * 1000;
    private static final int CREATE_RETRY_DELAY = 2000;

    /**
     * Restart settings used at install and by restoreRestartActions: each of the three actions
     * restarts after 60000 ms, and the failure count resets after 60 seconds.
     */
    private static final int FAILURE_ACTION_DELAY = 60 * 1000;
    private static final int FAILURE_ACTION_RESET_PERIOD = 60;
    private static final int FAILURE_ACTION_COUNT = 3;

    /** Time to keep confirming that the service stays stopped while the service is kept installed. */
    private static final int MAX_STOP_SETTLE_TIME = 90 * 1000;

    private Logger logger;

    public WindowsServiceStrategy(Logger logger)
    {
        this.logger = logger;
    }

    /**
     * A non-empty installCmd runs that command with the executable. Otherwise the service is
     * registered directly through the Win32 API, so a null and an empty installCmd both take the
     * API path.
     */
    @Override
    public void install(String name, String display, String description, String executable, String parameters, String installCmd) throws ServiceManagerServiceException
    {
        if (installCmd != null && !installCmd.isEmpty())
        {
            doInstallCmdWay(name, executable, installCmd);
        }
        else
        {
            doInstallWinapiWay(name, display, description, executable, parameters);
        }
    }

    /**
     * Delegates to WindowsServiceJvmConfigurator and wraps its IOException, so callers only ever
     * see ServiceManagerServiceException.
     */
    @Override
    public void configureJvm(String targetConfigPath, String jvmSetupSourcePath, String jvmSetupKey, String jvmAddOpensManifestFile) throws ServiceManagerServiceException
    {
        try {
            WindowsServiceJvmConfigurator configurator = new WindowsServiceJvmConfigurator(logger, targetConfigPath, jvmSetupSourcePath, jvmSetupKey, jvmAddOpensManifestFile);
            configurator.configure();
        } catch (IOException e) {
            throw new ServiceManagerServiceException(e);
        }

    }

    /**
     * Runs installCmd with the executable's parent directory as working directory and
     * MAX_CREATE_WAIT_TIME as the limit. A non-zero exit is reported in decimal and hex, so exit
     * 1073 prints as "1073(hex: 431)" and -1 as "ffffffff". The outer catch also wraps that
     * exception, so it reaches the caller nested inside another ServiceManagerServiceException.
     */
    private void doInstallCmdWay(String name, String executable, String installCmd) throws ServiceManagerServiceException
    {
        try {
            logger.info(Lang.get("services.windows.service.cmd.way", executable, installCmd));
            File executableFile = new File(executable);
            // For an executable given without a parent path, getParentFile returns null and
            // workDir is null.
            File workDir = executableFile.getParentFile();
            int exitValue  = OsUtils.execCommand(executable, workDir, installCmd, MAX_CREATE_WAIT_TIME, SUCCESS_EXIT_CODE);
            if (exitValue != 0)
            {
                throw new ServiceManagerServiceException("Cannot create the service: " + name +
                        ". Exit code: " + exitValue + "(hex: " + Integer.toHexString(exitValue) + ")");
            }
        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        }
    }

    /**
     * Opens the SCM, creates the service, and then applies the description, delayed auto start and
     * failure actions with ChangeServiceConfig2. Only the creation result can abort the install;
     * the description and failure-action results are ignored. Both handles are closed in finally
     * on every path.
     */
    private void doInstallWinapiWay(String name, String display, String description, String executable, String parameters)
            throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        try {
            // A null or empty display name falls back to the service name.
            display = display != null && !display.isEmpty() ? display : name;
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            // The path is quoted and its slashes turned into backslashes, so a path with spaces
            // stays one token, and the parameters follow unquoted after a space: C:/Program
            // Files/app.exe with -run becomes "C:\Program Files\app.exe" -run.
            String lpBinaryPathName = "\"" + executable.replace("/", "\\") + "\"";
            if (parameters != null && !parameters.isEmpty()) {
                lpBinaryPathName = lpBinaryPathName + " " + parameters;
            }

            // createService retries while an earlier service with the same name is still waiting
            // to be deleted.
            hSvc = this.createService(name, display, lpBinaryPathName, hScm);

            if (hSvc == null) {
                throw new ServiceManagerServiceException("Cannot create the service: " + name);
            }

            Advapi32.SERVICE_DESCRIPTION info = new Advapi32.SERVICE_DESCRIPTION();
            info.lpDescription = description;
            // Only the delayed auto start result is looked at, and it is just printed.
            Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, Winsvc.SERVICE_CONFIG_DESCRIPTION, info);

            // With fDelayedAutostart set to 1, this SERVICE_AUTO_START service starts after the
            // other automatic services at boot instead of with them.
            WINSVC.SERVICE_DELAYED_AUTO_START_INFO delayedAutoStartInfo = new WINSVC.SERVICE_DELAYED_AUTO_START_INFO();
            delayedAutoStartInfo.fDelayedAutostart = 1;

            boolean result = Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, Winsvc.SERVICE_CONFIG_DELAYED_AUTO_START_INFO, delayedAutoStartInfo);
            System.out.println("Delayed auto start: " + result);

            WINSVC.SERVICE_FAILURE_ACTIONS failureActionsInfo = new WINSVC.SERVICE_FAILURE_ACTIONS();
            WINSVC.SC_ACTION.ByReference failureActions = new WINSVC.SC_ACTION.ByReference( );
            // JNA's toArray makes failureActions the first of three contiguous SC_ACTION
            // structures, so pointing lpsaActions at failureActions passes all three.
            WINSVC.SC_ACTION [] vals = (WINSVC.SC_ACTION []) failureActions.toArray(FAILURE_ACTION_COUNT);
            // All three actions are the same restart, so the first, second and third failure each
            // restart the service one minute later.
            for (WINSVC.SC_ACTION action : vals)
            {
                action.Type = Winsvc.SC_ACTION_RESTART;
                action.Delay = FAILURE_ACTION_DELAY;
            }
            // The failure count resets after 60 seconds without failures; no command or reboot
            // message is set.
            failureActionsInfo.dwResetPeriod = FAILURE_ACTION_RESET_PERIOD;
            failureActionsInfo.lpCommand = null;
            failureActionsInfo.lpRebootMsg = null;
            failureActionsInfo.cActions = FAILURE_ACTION_COUNT;
            failureActionsInfo.lpsaActions = failureActions;

            Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, Winsvc.SERVICE_CONFIG_FAILURE_ACTIONS, failureActionsInfo);


        } catch (Throwable t) {
            // Catches everything, including the exceptions thrown above, and wraps it again.
            throw new ServiceManagerServiceException(t);
        } finally {
            close(hSvc, hScm);
        }
    }


    /**
     * Calls CreateService for an own-process service with auto start and normal error control.
     * When a LastErrorException reports the name as marked for deletion, it sleeps
     * CREATE_RETRY_DELAY and tries again while the summed sleep is under MAX_CREATE_WAIT_TIME.
     * With 2000 ms steps and a 60000 ms cap, that is 30 retries and 31 attempts in all. Other
     * errors, or the same error once the budget is used up, are rethrown. A null result is
     * returned for the caller to check.
     */
    private Pointer createService(String name, String display, String lpBinaryPathName, Pointer hScm) throws InterruptedException
    {
        int waited = 0;
        while (true)
        {
            try
            {
                return Advapi32.INSTANCE.CreateService(hScm, name, display, Winsvc.SERVICE_ALL_ACCESS,
                        WinNT.SERVICE_WIN32_OWN_PROCESS, WinNT.SERVICE_AUTO_START, WinNT.SERVICE_ERROR_NORMAL,
                        lpBinaryPathName, null, null, null, null, null);
            }
            catch (LastErrorException e)
            {
                if (e.getErrorCode() == SERVICE_MARKED_FOR_DELETE && waited < MAX_CREATE_WAIT_TIME)
                {
                    logger.info(Lang.get("services.windows.service.pending.deletion", name));
                    // Only sleep time is counted, so time spent inside CreateService extends the
                    // real wait.
                    waited += CREATE_RETRY_DELAY;
                    Thread.sleep(CREATE_RETRY_DELAY);
                    continue;
                }
                throw e;
            }
        }
    }

    /**
     * Waits WINDOWS_SERVICE_COOLDOWN_DELAY and calls startService. On any failure it prints the
     * trace, waits WINDOWS_SERVICE_RETRY_DELAY and tries exactly once more, and a second failure
     * propagates. A success therefore takes at least 2 s, and a failure at least 7 s plus both
     * attempts.
     */
    @Override
    public void start(String name) throws ServiceManagerServiceException, InterruptedException
    {
        Thread.sleep(WINDOWS_SERVICE_COOLDOWN_DELAY);

        try
        {
            startService(name);
        } catch (Throwable t) {
            t.printStackTrace();

            Thread.sleep(WINDOWS_SERVICE_RETRY_DELAY);

            startService(name);
        }

    }

    /**
     * StartService is called with no arguments, and a false result becomes an exception. The catch
     * wraps every failure, including this method's own exceptions.
     */
    private void startService(String name) throws  ServiceManagerServiceException
    {
        Pointer hScm = null;
        Pointer hSvc = null;

        try
        {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null)
            {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
            if (hSvc == null)
            {
                throw new ServiceManagerServiceException("Cannot open the service: " + name);
            }

            boolean isOk = Advapi32.INSTANCE.StartService(hSvc, 0, null);
            if (!isOk)
            {
                throw new ServiceManagerServiceException("Cannot start the service: " + name);
            }

        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            close(hSvc, hScm);
        }
    }

    /**
     * Sends one SERVICE_CONTROL_STOP and waits up to MAX_STOP_WAIT_TIME without resending it. A
     * missing service returns quietly, an already stopped service returns without a control, and a
     * refused control or a timeout throws.
     */
    @Override
    public void stop(String name) throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        try {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            try {
                hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
            } catch (LastErrorException e) {
                // Only the does-not-exist error counts as done; the trace is still printed.
                if (e.getErrorCode() == SERVICE_NOT_EXIST) {
                    e.printStackTrace();
                    return;
                }

                throw e;
            }
            if (hSvc == null) {
                throw new ServiceManagerServiceException("Cannot open the service: " + name);
            }

            // Returning here avoids sending a stop to a service that is not active. ControlService
            // would refuse that control, and this method would turn the refusal into an exception.
            if (isServiceStopped(hSvc)) {
                return;
            }

            Advapi32.SERVICE_STATUS lastStatus = new Advapi32.SERVICE_STATUS();
            boolean isOk = Advapi32.INSTANCE.ControlService(hSvc, Winsvc.SERVICE_CONTROL_STOP, lastStatus);
            if (!isOk) {
                throw new ServiceManagerServiceException("Cannot stop the service: " + name);
            }

            // resendStop is false because the control was accepted, so awaitStopped only polls.
            // The message reports the two-minute limit as 120 s.
            if (!awaitStopped(hSvc, name, MAX_STOP_WAIT_TIME, false)) {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "The stop signal was sent, but the \"{0}\" service did not stop in {1}s",
                        name, TimeUnit.MILLISECONDS.toSeconds(MAX_STOP_WAIT_TIME)));
            }

        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            close(hSvc, hScm);
        }
    }

    /**
     * Removes the service and makes sure its process is gone. The process is pinned by handle
     * first, so the handle keeps referring to the service process even after the service is marked
     * for deletion or its pid changes. Restart actions are cleared and DeleteService is called
     * before any stop, so the SCM does not restart a process that is about to be killed. A stopped
     * service then only needs its process to exit. Otherwise a stop is requested and polled, and
     * on timeout the process is terminated and the state polled again.
     */
    @Override
    public void stopOrTerminate(String name) throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        WinNT.HANDLE hProcess = null;
        try {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            try {
                hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
            } catch (LastErrorException e) {
                if (e.getErrorCode() == SERVICE_NOT_EXIST) {
                    e.printStackTrace();
                    return;
                }

                throw e;
            }
            if (hSvc == null) {
                throw new ServiceManagerServiceException("Cannot open the service: " + name);
            }

            // Pin the service process before the service is marked for deletion.
            ProcessPin pin = pinServiceProcess(name, hSvc);
            // pinFailed is true when the status or the process could not be read. Later steps then
            // refuse to treat a missing handle as proof that the process has exited.
            hProcess = pin.handle;
            boolean pinFailed = pin.unverified;

            // DeleteService only marks the service; the SCM removes it once it has stopped and its
            // open handles, hSvc included, are closed.
            markForDeletion(name, hSvc);

            if (isServiceStopped(hSvc)) {
                ensureProcessExited(name, hSvc, hProcess, pinFailed);
                return;
            }

            // If the stop control was refused, awaitStopped resends it every STOP_RETRY_DELAY
            // while the service reports running.
            boolean stopAccepted = requestStop(name, hSvc);
            if (awaitStopped(hSvc, name, MAX_STOP_WAIT_TIME, !stopAccepted)) {
                ensureProcessExited(name, hSvc, hProcess, pinFailed);
                return;
            }

            // trustHandle is false, so terminateServiceProcess first checks the pinned handle
            // against the service's current pid before killing anything.
            terminateServiceProcess(name, hSvc, hProcess, MAX_STOP_WAIT_TIME, false, pinFailed);
            if (!awaitStopped(hSvc, name, MAX_TERMINATE_SETTLE_TIME, false)) {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "The \"{0}\" service did not stop in {1}s and its process could not be terminated",
                        name, TimeUnit.MILLISECONDS.toSeconds(MAX_STOP_WAIT_TIME)));
            }
        } catch (ServiceManagerServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            // pinServiceProcess hands the handle to its caller, so it is closed here; the helpers
            // close only handles they opened themselves.
            if (hProcess != null) {
                Kernel32.INSTANCE.CloseHandle(hProcess);
            }
            close(hSvc, hScm);
        }
    }

    /**
     * Returns false when no such service exists, and true once all three actions are set to none
     * with zero delay and a zero reset period. Any failure to write them throws, because the SCM
     * could otherwise restart the service while it is being stopped.
     */
    @Override
    public boolean clearRestartActions(String name) throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        try {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            try {
                hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
            } catch (LastErrorException e) {
                if (e.getErrorCode() == SERVICE_NOT_EXIST) {
                    e.printStackTrace();
                    return false;
                }

                throw e;
            }
            if (hSvc == null) {
                throw new ServiceManagerServiceException("Cannot open the service: " + name);
            }

            // Remove the automatic restart actions so the service is not restarted by the SCM.
            if (!setFailureActions(name, hSvc, Winsvc.SC_ACTION_NONE, 0, 0)) {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "Cannot clear the automatic restart actions of the \"{0}\" service, so it cannot be stopped safely for an update", name));
            }

            return true;
        } catch (ServiceManagerServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            close(hSvc, hScm);
        }
    }

    /**
     * Stops the service without deleting it. The process is pinned first, a stop is requested
     * unless the service is already stopped, and a timeout leads to terminating the pinned or
     * re-pinned process. ensureProcessExited then waits for the process itself, and
     * awaitSettledStopped watches for a restarted process, killing any that appears, until the
     * service is seen stopped twice in a row.
     */
    @Override
    public void stopOrTerminateKeepingService(String name) throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        WinNT.HANDLE hProcess = null;
        try {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            try {
                hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
            } catch (LastErrorException e) {
                if (e.getErrorCode() == SERVICE_NOT_EXIST) {
                    e.printStackTrace();
                    return;
                }

                throw e;
            }
            if (hSvc == null) {
                throw new ServiceManagerServiceException("Cannot open the service: " + name);
            }

            ProcessPin pin = pinServiceProcess(name, hSvc);
            hProcess = pin.handle;
            boolean pinFailed = pin.unverified;

            if (!isServiceStopped(hSvc)) {
                boolean stopAccepted = requestStop(name, hSvc);
                // There is no separate state wait after termination here; awaitSettledStopped
                // polls the state afterwards.
                if (!awaitStopped(hSvc, name, MAX_STOP_WAIT_TIME, !stopAccepted)) {
                    terminateServiceProcess(name, hSvc, hProcess, MAX_STOP_WAIT_TIME, false, pinFailed);
                }
            }

            ensureProcessExited(name, hSvc, hProcess, pinFailed);
            awaitSettledStopped(name, hSvc);
        } catch (ServiceManagerServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            if (hProcess != null) {
                Kernel32.INSTANCE.CloseHandle(hProcess);
            }
            close(hSvc, hScm);
        }
    }

    /**
     * Writes back the install-time failure actions: three restarts one minute apart, with a 60
     * second reset period. A missing service returns quietly, and a refused write throws with a
     * localized message.
     */
    @Override
    public void restoreRestartActions(String name) throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        try {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            try {
                hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
            } catch (LastErrorException e) {
                if (e.getErrorCode() == SERVICE_NOT_EXIST) {
                    e.printStackTrace();
                    return;
                }

                throw e;
            }
            if (hSvc == null) {
                throw new ServiceManagerServiceException("Cannot open the service: " + name);
            }

            if (!setFailureActions(name, hSvc, Winsvc.SC_ACTION_RESTART, FAILURE_ACTION_DELAY, FAILURE_ACTION_RESET_PERIOD)) {
                throw new ServiceManagerServiceException(Lang.get("services.windows.service.actions.not.restored",
                        name, String.valueOf(FAILURE_ACTION_COUNT), String.valueOf(FAILURE_ACTION_RESET_PERIOD),
                        String.valueOf(FAILURE_ACTION_RESET_PERIOD)));
            }
        } catch (ServiceManagerServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            close(hSvc, hScm);
        }
    }

    /** A handle of the service process, and whether the service process could not be verified. */
    private static final class ProcessPin
    {
        /**
         * handle is null when no process was found or it could not be opened. unverified tells
         * these apart: false means there is no process to wait for, and true means the process
         * state is unknown.
         */
        private final WinNT.HANDLE handle;
        private final boolean unverified;

        private ProcessPin(WinNT.HANDLE handle, boolean unverified)
        {
            this.handle = handle;
            this.unverified = unverified;
        }
    }

    /**
     * Reads the service's pid and opens that process with rights to wait on it, query it and
     * terminate it. There are three outcomes: an open handle that the caller must close; null with
     * unverified false when the pid is 0 or the process vanished before it could be opened; and
     * null with unverified true when the status or the process cannot be read. Any thrown error
     * also counts as unverified.
     */
    private ProcessPin pinServiceProcess(String name, Pointer hSvc)
    {
        Winsvc.SERVICE_STATUS_PROCESS status = queryServiceStatus(hSvc);
        if (status == null) {
            // Without the status the service process cannot be verified.
            logger.info(Lang.get("services.windows.service.process.not.opened", name, "status unavailable"));
            return new ProcessPin(null, true);
        }
        // A pid of 0 means the SCM reports no running process, so there is nothing to pin.
        if (status.dwProcessId == 0) {
            return new ProcessPin(null, false);
        }

        try {
            WinNT.HANDLE hProcess = Kernel32.INSTANCE.OpenProcess(
                    WinNT.SYNCHRONIZE | WinNT.PROCESS_QUERY_LIMITED_INFORMATION | WinNT.PROCESS_TERMINATE,
                    false, status.dwProcessId);
            if (hProcess != null)
            {
                return new ProcessPin(hProcess, false);
            }

            // The process can die between the two calls; then there is nothing left to wait for.
            int lastError = Native.getLastError();
            // ERROR_INVALID_PARAMETER counts as "process gone" only when a fresh status confirms
            // pid 0. If pid 4120 has meanwhile been replaced by 5200, the result stays unverified.
            if (lastError == ERROR_INVALID_PARAMETER)
            {
                Winsvc.SERVICE_STATUS_PROCESS current = queryServiceStatus(hSvc);
                if (current != null && current.dwProcessId == 0)
                {
                    return new ProcessPin(null, false);
                }
            }

            logger.info(Lang.get("services.windows.service.process.not.opened", name, "pid " + status.dwProcessId + ", error " + lastError));
            return new ProcessPin(null, true);
        } catch (Throwable t) {
            t.printStackTrace();
            return new ProcessPin(null, true);
        }
    }

    /**
     * Writes FAILURE_ACTION_COUNT identical actions. SC_ACTION_NONE with delay 0 and reset 0
     * clears restarts. SC_ACTION_RESTART restarts after delayMs. resetPeriodSec is in seconds, so
     * 60 means one minute.
     */
    private boolean setFailureActions(String name, Pointer hSvc, int actionType, int delayMs, int resetPeriodSec)
    {
        // Uses the same three-element layout as the install: toArray makes actions the first of
        // three contiguous structures, and every element gets the same type and delay.
        WINSVC.SERVICE_FAILURE_ACTIONS config = new WINSVC.SERVICE_FAILURE_ACTIONS();
        WINSVC.SC_ACTION.ByReference actions = new WINSVC.SC_ACTION.ByReference();
        WINSVC.SC_ACTION [] vals = (WINSVC.SC_ACTION []) actions.toArray(FAILURE_ACTION_COUNT);
        for (WINSVC.SC_ACTION action : vals)
        {
            action.Type = actionType;

            action.Delay = delayMs;
        }

        config.dwResetPeriod = resetPeriodSec;
        config.lpCommand = null;
        config.lpRebootMsg = null;
        config.cActions = FAILURE_ACTION_COUNT;
        config.lpsaActions = actions;

        try {
            // A LastErrorException is printed and becomes false, so each caller decides whether a
            // refused write is fatal.
            return Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, Winsvc.SERVICE_CONFIG_FAILURE_ACTIONS, config);
        }
        catch (LastErrorException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Confirms for up to MAX_STOP_SETTLE_TIME that the service stays stopped. On each poll, a
     * non-zero pid triggers terminateSuccessor and resets the streak. SERVICE_STOPPED with no pid
     * counts toward the streak, and the two readings are at least SERVICE_STATUS_POLL_DELAY apart.
     * Any other state resets the streak. A failed status read, or reaching the 90 s deadline,
     * throws.
     */
    private void awaitSettledStopped(String name, Pointer hSvc) throws ServiceManagerServiceException, InterruptedException
    {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(MAX_STOP_SETTLE_TIME);
        boolean seenStopped = false;
        while (true)
        {
            Winsvc.SERVICE_STATUS_PROCESS status = queryServiceStatus(hSvc);
            if (status == null) {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "Cannot read the state of the \"{0}\" service while confirming it stopped", name));
            }

            if (status.dwProcessId != 0) {
                // A running process means the service was restarted.
                seenStopped = false;
                terminateSuccessor(name, hSvc, status.dwProcessId, deadline);
            } else if (status.dwCurrentState == Winsvc.SERVICE_STOPPED) {
                // Require two consecutive stopped observations.
                if (seenStopped) {
                    return;
                }

                seenStopped = true;
            } else {
                seenStopped = false;
            }

            // The deadline is checked after the state test, so a second stopped reading on the
            // last poll still returns normally.
            long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remainingMs <= 0) {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "The \"{0}\" service did not stay stopped within {1}s",
                        name, TimeUnit.MILLISECONDS.toSeconds(MAX_STOP_SETTLE_TIME)));
            }

            Thread.sleep(Math.min(SERVICE_STATUS_POLL_DELAY, remainingMs));
        }
    }

    /**
     * Kills a process that started for the service during the settle wait, but only after
     * confirming it is still the service process. The opened handle's pid must equal both
     * processId and the service's current pid. If the process has already exited the method
     * returns. Otherwise it terminates the process and waits for at most the smaller of
     * MAX_TERMINATE_WAIT_TIME and the time left, so 12 s left gives a 12000 ms wait. Every other
     * outcome throws, and the handle is closed in finally.
     */
    private void terminateSuccessor(String name, Pointer hSvc, int processId, long deadline)
            throws ServiceManagerServiceException
    {
        WinNT.HANDLE handle = Kernel32.INSTANCE.OpenProcess(
                WinNT.SYNCHRONIZE | WinNT.PROCESS_QUERY_LIMITED_INFORMATION | WinNT.PROCESS_TERMINATE,
                false, processId);
        if (handle == null)
        {
            // The process may have exited on its own since the status snapshot.
            int lastError = Native.getLastError();
            // OpenProcess reports a pid that no longer exists this way, so the process is treated
            // as already gone.
            if (lastError == ERROR_INVALID_PARAMETER)
            {
                return;
            }

            // MessageFormat formats numbers with the locale's grouping, so pid 12345 may print as
            // 12,345.
            throw new ServiceManagerServiceException(MessageFormat.format(
                    "The \"{0}\" service was restarted as process {1}, which cannot be opened, error: {2}",
                    name, processId, lastError));
        }

        try
        {
            // Identity must come first: a recycled PID must never be terminated.
            int openedPid = Kernel32.INSTANCE.GetProcessId(handle);
            Winsvc.SERVICE_STATUS_PROCESS status = queryServiceStatus(hSvc);
            if (openedPid == 0 || status == null)
            {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "Cannot identify process {1}, which restarted the \"{0}\" service", name, processId));
            }

            if (status.dwProcessId != openedPid || openedPid != processId)
            {
                // The service moved on; a process that nevertheless survives cannot be explained away.
                if (Kernel32.INSTANCE.WaitForSingleObject(handle, 0) == WinBase.WAIT_OBJECT_0)
                {
                    return;
                }

                throw new ServiceManagerServiceException(MessageFormat.format(
                        "Process {1} of the \"{0}\" service is still running but is no longer the one it reports", name, processId));
            }

            if (Kernel32.INSTANCE.WaitForSingleObject(handle, 0) == WinBase.WAIT_OBJECT_0)
            {
                return;
            }

            logger.info(Lang.get("services.windows.service.restarted.while.stopping", name, String.valueOf(processId)));
            // A refused TerminateProcess is accepted when the process has exited anyway, for
            // example between the check above and the call.
            if (!Kernel32.INSTANCE.TerminateProcess(handle, 1)
                    && Kernel32.INSTANCE.WaitForSingleObject(handle, 0) != WinBase.WAIT_OBJECT_0)
            {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "Cannot terminate process {1}, which restarted the \"{0}\" service", name, processId));
            }

            // The wait is skipped and reported as a failure once the settle deadline has passed.
            long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remainingMs <= 0
                    || Kernel32.INSTANCE.WaitForSingleObject(handle, (int) Math.min(MAX_TERMINATE_WAIT_TIME, remainingMs))
                    != WinBase.WAIT_OBJECT_0)
            {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "Process {1}, which restarted the \"{0}\" service, did not exit after termination", name, processId));
            }
        }
        finally
        {
            Kernel32.INSTANCE.CloseHandle(handle);
        }
    }

    /**
     * A failure to clear the restart actions is only logged, while a failed DeleteService throws.
     * A service that is already marked for deletion counts as deleted.
     */
    private void markForDeletion(String name, Pointer hSvc) throws ServiceManagerServiceException
    {
        // Clear the automatic restart actions before the service is deleted and possibly terminated.
        WINSVC.SERVICE_FAILURE_ACTIONS noActions = new WINSVC.SERVICE_FAILURE_ACTIONS();
        WINSVC.SC_ACTION.ByReference actions = new WINSVC.SC_ACTION.ByReference();
        WINSVC.SC_ACTION [] vals = (WINSVC.SC_ACTION []) actions.toArray(FAILURE_ACTION_COUNT);
        // The elements are set by index, so this block depends on FAILURE_ACTION_COUNT being 3.
        vals[0].Type = Winsvc.SC_ACTION_NONE;
        vals[0].Delay = 0;
        vals[1].Type = Winsvc.SC_ACTION_NONE;
        vals[1].Delay = 0;
        vals[2].Type = Winsvc.SC_ACTION_NONE;
        vals[2].Delay = 0;
        noActions.dwResetPeriod = 0;
        noActions.lpCommand = null;
        noActions.lpRebootMsg = null;
        noActions.cActions = FAILURE_ACTION_COUNT;
        noActions.lpsaActions = actions;
        try
        {
            if (!Advapi32.INSTANCE.ChangeServiceConfig2(hSvc, Winsvc.SERVICE_CONFIG_FAILURE_ACTIONS, noActions))
            {
                logger.info(Lang.get("services.windows.service.actions.not.cleared", name));
            }
        }
        catch (LastErrorException e)
        {
            e.printStackTrace();
            logger.info(Lang.get("services.windows.service.actions.not.cleared", name));
        }

        try
        {
            if (!Advapi32.INSTANCE.DeleteService(hSvc)) {
                throw new ServiceManagerServiceException("Cannot delete the service: " + name);
            }
        }
        catch (LastErrorException e)
        {
            if (e.getErrorCode() == SERVICE_MARKED_FOR_DELETE)
            {
                e.printStackTrace();
            }
            else
            {
                throw new ServiceManagerServiceException(e);
            }
        }
    }

    /**
     * Sends one stop control and reports whether it was accepted. A false result and a
     * LastErrorException both log and return false without throwing, so the caller can keep
     * resending.
     */
    private boolean requestStop(String name, Pointer hSvc)
    {
        try
        {
            Advapi32.SERVICE_STATUS lastStatus = new Advapi32.SERVICE_STATUS();
            if (Advapi32.INSTANCE.ControlService(hSvc, Winsvc.SERVICE_CONTROL_STOP, lastStatus))
            {
                return true;
            }

            logger.info(Lang.get("services.windows.service.stop.not.accepted", name, "control rejected"));
            return false;
        } catch (LastErrorException e) {
            e.printStackTrace();
            logger.info(Lang.get("services.windows.service.stop.not.accepted", name, "error " + e.getErrorCode()));
            return false;
        }
    }

    /**
     * Terminates the service process and waits up to MAX_TERMINATE_WAIT_TIME for it to exit;
     * waitedMs is used only in messages. With trustHandle false, the handle is replaced by a fresh
     * pin when it is null or its pid differs from the service's current non-zero pid. A fresh
     * handle is owned and closed here. If no process is found and neither pin was unverified, the
     * process counts as gone and the method returns.
     */
    private void terminateServiceProcess(String name, Pointer hSvc, WinNT.HANDLE hProcess, int waitedMs, boolean trustHandle, boolean pinFailed)
            throws ServiceManagerServiceException
    {
        WinNT.HANDLE handle = hProcess;
        boolean ownsHandle = false;
        if (!trustHandle)
        {
            // The pinned handle may belong to a process that no longer runs the service.
            Winsvc.SERVICE_STATUS_PROCESS status = queryServiceStatus(hSvc);
            // For example, a pinned pid of 4120 while the service reports 5200 causes a re-pin,
            // whereas a null status keeps the pinned handle.
            if (handle == null || (status != null && status.dwProcessId != 0 && !isSameProcess(handle, status)))
            {
                ProcessPin pin = pinServiceProcess(name, hSvc);
                handle = pin.handle;
                ownsHandle = handle != null;
                if (handle == null && !pin.unverified && !pinFailed)
                {
                    return;
                }
            }
        }

        // A null handle here means a process may exist but cannot be opened, and this is reported
        // as a stop timeout.
        if (handle == null)
        {
            throw new ServiceManagerServiceException(MessageFormat.format(
                    "The stop signal was sent, but the \"{0}\" service did not stop in {1}s",
                    name, TimeUnit.MILLISECONDS.toSeconds(waitedMs)));
        }

        try
        {
            logger.info(Lang.get("services.windows.service.terminating", name, String.valueOf(TimeUnit.MILLISECONDS.toSeconds(waitedMs))));
            if (!Kernel32.INSTANCE.TerminateProcess(handle, 1))
            {
                // The error code is captured before another Win32 call is made.
                int lastError = Kernel32.INSTANCE.GetLastError();
                // A refused termination is fatal only while the process is still running.
                if (Kernel32.INSTANCE.WaitForSingleObject(handle, 0) != WinBase.WAIT_OBJECT_0)
                {
                    throw new ServiceManagerServiceException(MessageFormat.format(
                            "Cannot terminate the \"{0}\" service process, error: {1}", name, lastError));
                }
            }

            int result = Kernel32.INSTANCE.WaitForSingleObject(handle, MAX_TERMINATE_WAIT_TIME);
            if (result != WinBase.WAIT_OBJECT_0)
            {
                throw new ServiceManagerServiceException(MessageFormat.format(
                        "The \"{0}\" service process did not exit after termination, wait result: {1}", name, result));
            }
        }
        finally
        {
            if (ownsHandle)
            {
                Kernel32.INSTANCE.CloseHandle(handle);
            }
        }
    }

    /**
     * Makes sure the service process is gone once the service reports stopped. Without a pinned
     * handle it pins again. If that also finds nothing, it returns only when both pins were
     * verified, and throws otherwise. With a handle, it waits up to MAX_TERMINATE_WAIT_TIME for
     * the process to exit and then terminates it. The handle is passed as trusted because it is
     * the one just waited on.
     */
    private void ensureProcessExited(String name, Pointer hSvc, WinNT.HANDLE hProcess, boolean pinFailed)
            throws ServiceManagerServiceException
    {
        WinNT.HANDLE handle = hProcess;
        boolean ownsHandle = false;
        if (handle == null)
        {
            ProcessPin pin = pinServiceProcess(name, hSvc);
            handle = pin.handle;
            ownsHandle = handle != null;
            if (handle == null)
            {
                if (pin.unverified || pinFailed)
                {
                    // The status says "stopped", but the process cannot be identified to confirm it.
                    throw new ServiceManagerServiceException(MessageFormat.format(
                            "The \"{0}\" service reports stopped, but its process could not be identified", name));
                }

                return;
            }
        }

        try
        {
            if (Kernel32.INSTANCE.WaitForSingleObject(handle, MAX_TERMINATE_WAIT_TIME) != WinBase.WAIT_OBJECT_0)
            {
                terminateServiceProcess(name, hSvc, handle, MAX_TERMINATE_WAIT_TIME, true, pinFailed);
            }
        }
        finally
        {
            if (ownsHandle)
            {
                Kernel32.INSTANCE.CloseHandle(handle);
            }
        }
    }

    /**
     * A zero pid from GetProcessId, which signals failure, and any thrown error both count as the
     * same process. Uncertainty therefore keeps the existing handle instead of pinning again.
     */
    private boolean isSameProcess(WinNT.HANDLE hProcess, Winsvc.SERVICE_STATUS_PROCESS status)
    {
        try
        {
            int pinnedPid = Kernel32.INSTANCE.GetProcessId(hProcess);
            return pinnedPid == 0 || pinnedPid == status.dwProcessId;
        } catch (Throwable t) {
            t.printStackTrace();
            return true;
        }
    }

    /**
     * Polls every SERVICE_STATUS_POLL_DELAY until the service reports SERVICE_STOPPED or timeoutMs
     * runs out. Query errors are printed and polling continues.
     */
    private boolean awaitStopped(Pointer hSvc, String name, int timeoutMs, boolean resendStop) throws InterruptedException
    {
        // nextStopRequest starts at now, so a pending resend fires on the first poll that finds
        // the service running, and later ones come at most every STOP_RETRY_DELAY. A stop that
        // keeps being refused over a 120 s limit is therefore sent about twelve times.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        long nextStopRequest = System.nanoTime();
        boolean stopPending = resendStop;
        while (true)
        {
            try
            {
                if (isServiceStopped(hSvc))
                {
                    return true;
                }

                // Resend a rejected stop request while the service is still running.
                if (stopPending && System.nanoTime() - nextStopRequest >= 0
                        && System.nanoTime() - deadline < 0 && isServiceRunning(hSvc))
                {
                    nextStopRequest = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(STOP_RETRY_DELAY);
                    // stopPending clears once a control is accepted, so no further stops are sent.
                    stopPending = !requestStop(name, hSvc);
                    if (isServiceStopped(hSvc))
                    {
                        return true;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remainingMs <= 0)
            {
                return false;
            }

            Thread.sleep(Math.min(SERVICE_STATUS_POLL_DELAY, remainingMs));
        }
    }

    /**
     * The first call passes no buffer and only fills size with the needed byte count; the second
     * call reads into a structure built from that size. A failed second call returns null.
     */
    private Winsvc.SERVICE_STATUS_PROCESS queryServiceStatus(Pointer hSvc)
    {
        /* query the services status */
        IntByReference size = new IntByReference();
        Advapi32.INSTANCE.QueryServiceStatusEx(hSvc, Winsvc.SC_STATUS_TYPE.SC_STATUS_PROCESS_INFO, null, 0, size);
        Winsvc.SERVICE_STATUS_PROCESS status = new Winsvc.SERVICE_STATUS_PROCESS(
                size.getValue());
        if (Advapi32.INSTANCE.QueryServiceStatusEx(hSvc, Winsvc.SC_STATUS_TYPE.SC_STATUS_PROCESS_INFO, status,
                status.size(), size))
        {
            return status;
        }

        return null;
    }

    /**
     * A null status counts as not stopped, so the polling loops keep waiting instead of assuming
     * the service is down.
     */
    private boolean isServiceStopped(Pointer hSvc)
    {
        Winsvc.SERVICE_STATUS_PROCESS status = queryServiceStatus(hSvc);
        return status != null && status.dwCurrentState == Winsvc.SERVICE_STOPPED;
    }

    private boolean isServiceRunning(Pointer hSvc)
    {
        Winsvc.SERVICE_STATUS_PROCESS status = queryServiceStatus(hSvc);
        // Pending states count as not running, so no stop is resent during them.
        return status != null && status.dwCurrentState == Winsvc.SERVICE_RUNNING;
    }

    /**
     * With a delete command, the command runs only if the service exists, so a missing service is
     * a no-op. Without one, the service is stopped if needed and deleted through the API, which
     * also treats a missing service as done.
     */
    @Override
    public void delete(String name, String executable, String parameters, String deleteCmd) throws ServiceManagerServiceException
    {
        if (deleteCmd != null && !deleteCmd.isEmpty())
        {
            if (serviceExists(name))
            {
                doDeleteCmdWay(name, executable, deleteCmd);
            }
        }
        else
        {
            doDeleteWinapiWay(name);
        }
    }

    /**
     * Attempts a stop first and ignores its failure, then runs deleteCmd the same way the install
     * command is run, with MAX_DELETE_WAIT_TIME as the limit.
     */
    private void doDeleteCmdWay(String name, String executable, String deleteCmd) throws ServiceManagerServiceException
    {
        try {
            try
            {
                this.stop(name);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }

            File executableFile = new File(executable);
            File workDir = executableFile.getParentFile();
            int exitValue  = OsUtils.execCommand(executable, workDir, deleteCmd, MAX_DELETE_WAIT_TIME, SUCCESS_EXIT_CODE);
            if (exitValue != 0)
            {
                throw new ServiceManagerServiceException("Cannot delete the service: " + name +
                        ". Exit code: " + exitValue + "(hex: " + Integer.toHexString(exitValue) + ")");
            }
        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        }
    }

    /**
     * The service handle stays open while stop opens its own pair of handles. DeleteService is
     * then called even if the stop failed, and "already marked for deletion" is accepted.
     */
    private void doDeleteWinapiWay(String name) throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        try {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            try {
                hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
            } catch (LastErrorException e) {
                if (e.getErrorCode() == SERVICE_NOT_EXIST) {
                    e.printStackTrace();
                    return;
                }

                throw e;
            }
            if (hSvc == null) {
                throw new ServiceManagerServiceException("Cannot open the service: " + name);
            }

            if (!isServiceStopped(hSvc)) {
                try {
                    this.stop(name);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            try {
                if (!Advapi32.INSTANCE.DeleteService(hSvc)) {
                    throw new ServiceManagerServiceException("Cannot delete the service: " + name);
                }
            } catch (LastErrorException e) {
                if (e.getErrorCode() == SERVICE_MARKED_FOR_DELETE) {
                    e.printStackTrace();
                } else {
                    throw e;
                }
            }

        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            close(hSvc, hScm);
        }
    }

    /**
     * Existence is judged only by whether OpenService throws the does-not-exist error, so a null
     * return without an exception still counts as existing. Any handle opened here is closed
     * before the method returns.
     */
    private boolean serviceExists(String name) throws ServiceManagerServiceException {
        Pointer hScm = null;
        Pointer hSvc = null;
        try {
            hScm = Advapi32.INSTANCE.OpenSCManager(null, null, WinNT.KEY_ALL_ACCESS);
            if (hScm == null) {
                throw new ServiceManagerServiceException("Cannot access SCManager.");
            }

            try {
                hSvc = Advapi32.INSTANCE.OpenService(hScm, name, Winsvc.SERVICE_ALL_ACCESS);
                return true;
            } catch (LastErrorException e) {
                if (e.getErrorCode() == SERVICE_NOT_EXIST) {
                    return false;
                }

                throw e;
            }
        } catch (Throwable t) {
            throw new ServiceManagerServiceException(t);
        } finally {
            close(hSvc, hScm);
        }

    }

    /**
     * Closes the service handle before the SCM handle it was opened from; null handles are
     * skipped.
     */
    private void close(Pointer hSvc, Pointer hScm)
    {
        closeServiceHandleQuietly(hSvc);
        closeServiceHandleQuietly(hScm);
    }

    private void closeServiceHandleQuietly(Pointer handle)
    {
        if (handle == null)
        {
            return;
        }

        try
        {
            Advapi32.INSTANCE.CloseServiceHandle(handle);
        }
        catch (Throwable t)
        {
            // Failure to close a handle must not mask the operation result.
            t.printStackTrace();
        }
    }
}
