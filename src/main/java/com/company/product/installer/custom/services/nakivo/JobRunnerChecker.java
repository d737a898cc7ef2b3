/*
 * Asks a service on this machine, through the HTTPS open API URL built from Constants, whether
 * jobs are running, and turns its text reply into a boolean. A private check also walks a Windows
 * process snapshot through JNA, looking for the executable named in TRANSPORTER_JOB_PROCESS.
 * Errors from either check surface as JobRunnerCheckerException.
 */
package com.company.product.installer.custom.services.nakivo;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.custom.services.JobRunnerCheckerException;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.net.HttpUtils;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Tlhelp32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.W32APIOptions;

import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class JobRunnerChecker {

    public static final String TRANSPORTER_JOB_PROCESS = "bh.exe";

    /**
     * Delegates to the HTTP check alone.
     */
    public boolean areRunningJobs(Integer directorPort) throws JobRunnerCheckerException {
        return areDirectorJobs(directorPort);
    }

    private boolean areDirectorJobs(Integer port) throws JobRunnerCheckerException {
        try {
            URL url = new URL(MessageFormat.format(Constants.URL_OPEN_API, Constants.LOCALHOST, port));

            // Sends requestType=ARE_RUNNING_JOBS with two 5000 ms timeouts.
            String result = HttpUtils.sendRequestGetResponse(url, CollectionUtils.map("requestType", "ARE_RUNNING_JOBS"), 5000, 5000, false);

            // A null or empty reply is treated as an error rather than as false.
            if (StringUtils.isEmpty(result))
                throw new JobRunnerCheckerException(Lang.get("services.custom.jobrunnerchecker.error1"));

            // Only "true" in any letter case counts as running. " TRUE\n" trims to TRUE and yields
            // true, while "yes" or "1" yields false.
            return Boolean.parseBoolean(result.trim());
        } catch (JobRunnerCheckerException e) {
            // Rethrown unchanged so the empty-reply exception is not wrapped a second time by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new JobRunnerCheckerException(e);
        }
    }

    private boolean areTransporterJobs() throws JobRunnerCheckerException {
        Kernel32 kernel32 = null;
        WinNT.HANDLE snapshot = null;
        try {
            kernel32 = Native.loadLibrary(Kernel32.class, W32APIOptions.UNICODE_OPTIONS);
            // TH32CS_SNAPPROCESS captures every process at this instant; the process id of 0 is
            // ignored for this flag.
            snapshot = kernel32.CreateToolhelp32Snapshot(Tlhelp32.TH32CS_SNAPPROCESS, new WinDef.DWORD(0));

            Tlhelp32.PROCESSENTRY32.ByReference processEntry = new Tlhelp32.PROCESSENTRY32.ByReference();

            while (kernel32.Process32Next(snapshot, processEntry)) {
                // Compares only the executable file name, ignoring case, so BH.EXE also matches.
                // The first match returns immediately.
                if (TRANSPORTER_JOB_PROCESS.compareToIgnoreCase(Native.toString(processEntry.szExeFile)) == 0) {
                    return true;
                }
            }

            return false;
        } catch (Throwable t) {
            throw new JobRunnerCheckerException(t);
        } finally {
            // The snapshot handle is closed on every exit path, including the early return on a
            // match. Errors while closing are only printed.
            if (kernel32 != null && snapshot != null) {
                try {
                    kernel32.CloseHandle(snapshot);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

}
