package com.company.product.installer.services.shell;

import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The operating system's side of an installation: rights, default folders, shortcuts, program
 * registration and permissions. ShellServiceImpl hands each call to the strategy of the running OS.
 */
public interface ShellService {

    /**
     * On Unix, this is true only for uid 0.
     */
    boolean hasAdminPermissions() throws ShellServiceException;

    String getDefaultInstallationFolder() throws ShellServiceException;

    /**
     * Returns a path; on Unix, the writable mount with the most usable space.
     */
    String getMostFreeSizeVolume() throws ShellServiceException;

    /**
     * Creates the folder if it is missing and returns it.
     */
    File createAllUsersProgramFolder(String programFolderName) throws ShellServiceException;

    void deleteAllUsersProgramFolder(String programFolderName) throws ShellServiceException;

    void createShortcut(ShortcutDefinition sd) throws ShellServiceException;

    void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException;

    /**
     * Removes the folder once this process has ended.
     */
    void selfdestruct(String folder);

    String getAllUsersDesktopFolder() throws ShellServiceException;

    String getRootOsPath() throws ShellServiceException;

    /**
     * Returns the ports of the list that are busy.
     */
    List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException;

    void createOrUpdateRegistrationInfo(Product product, File targetDir, ShortcutDefinition uninstaller) throws ShellServiceException;

    /**
     * The Unix strategy always throws here.
     */
    void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException;

    void setupRestrictedPermissions(String installDir) throws IOException;

    void setupNormalPermissions(String installDir) throws IOException;

    void deleteRegistrationInfo(Product product) throws ShellServiceException;

    OsSupportedResponse isOsSupported() throws ShellServiceException;
}
