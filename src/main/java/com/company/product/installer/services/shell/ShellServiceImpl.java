/*
 * Spring service that chooses a Windows or Unix shell strategy after injection and delegates every
 * shell operation to it. These cover admin checks, default folders and volumes, program folders
 * and shortcuts, port checks, registration and registry data, folder permissions and the OS
 * support check. Both strategies are built from the product's supported-OS list in the
 * configuration, so the configuration must be readable when init runs. An unrecognised OS makes
 * init throw. selfdestruct is the only method that adds behaviour of its own: it ends the JVM once
 * the strategy has finished.
 */
package com.company.product.installer.services.shell;

import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.installer.services.config.dto.Product;
import com.company.product.installer.services.service.ServiceManagerServiceException;
import com.company.product.installer.services.shell.call.OsSupportedResponse;
import com.company.product.installer.services.shell.model.RegistryKeyDefinition;
import com.company.product.installer.services.shell.model.ShortcutDefinition;
import com.company.product.installer.services.shell.windows.WindowsShellStrategy;
import com.company.product.utils.OsUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShellServiceImpl implements ShellService {

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private Logger logger;

	/**
	 * Set once in init; each method forwards to it with unchanged arguments.
	 */
	private ShellService strategy;

	/**
	 * Runs after configurationService and logger are injected, and the strategy constructors need
	 * both of them.
	 */
	@PostConstruct
	private void init() throws ServiceManagerServiceException {
		if (OsUtils.isWindows()) {
			// The supported-OS list is read from configuration at this point and handed to the
			// strategy, which later uses it for isOsSupported.
			strategy = new WindowsShellStrategy(configurationService.getConfig().getProduct().getSupportedOs(), logger);
		} else if (OsUtils.isUnix()) {
			strategy = new UnixShellStrategy(configurationService.getConfig().getProduct().getSupportedOs(), logger);
		} else {
			// Uses the service-manager exception type, not ShellServiceException, so failures here
			// look the same as those of ServiceManagerServiceImpl's init.
			throw new ServiceManagerServiceException("OS not supported: " + OsUtils.getOsName());
		}
	}

	@Override
	public boolean hasAdminPermissions() throws ShellServiceException {
		return strategy.hasAdminPermissions();
	}

	@Override
	public String getDefaultInstallationFolder() throws ShellServiceException {
		return strategy.getDefaultInstallationFolder();
	}

	@Override
	public String getMostFreeSizeVolume() throws ShellServiceException {
		return strategy.getMostFreeSizeVolume();
	}

	@Override
	public File createAllUsersProgramFolder(String programFolderName) throws ShellServiceException {
		return strategy.createAllUsersProgramFolder(programFolderName);
	}

	@Override
	public void deleteAllUsersProgramFolder(String programFolderName) throws ShellServiceException {
		strategy.deleteAllUsersProgramFolder(programFolderName);
	}

	@Override
	public void createShortcut(ShortcutDefinition sd) throws ShellServiceException {
		strategy.createShortcut(sd);
	}

	@Override
	public void selfdestruct(String folder) {
		// The strategy's cleanup runs first. Only if it returns does System.exit(0) end the JVM
		// with status 0, so a normal call never returns to its caller.
		strategy.selfdestruct(folder);
		System.exit(0);
	}

	@Override
	public String getAllUsersDesktopFolder() throws ShellServiceException {
		return strategy.getAllUsersDesktopFolder();
	}

	@Override
	public String getRootOsPath() throws ShellServiceException {
		return strategy.getRootOsPath();
	}

	@Override
	public void deleteShortcut(ShortcutDefinition sd) throws ShellServiceException {
		strategy.deleteShortcut(sd);
	}

	/**
	 * Returns the ports of the list that are busy; an empty list means that all of them are free.
	 */
	@Override
	public List<Integer> areTcpIpPortsAvailable(List<Integer> ports) throws ShellServiceException {
		// Example under the contract above: checking [80, 8080] with only 8080 in use yields
		// [8080].
		return strategy.areTcpIpPortsAvailable(ports);
	}

	@Override
	public void createOrUpdateRegistrationInfo(Product product, File targetDir, ShortcutDefinition uninstaller) throws ShellServiceException {
		strategy.createOrUpdateRegistrationInfo(product, targetDir, uninstaller);
	}

	@Override
	public void createOrUpdateRegistryInfo(RegistryKeyDefinition rkd, boolean modifyPathOn64bit) throws ShellServiceException {
		strategy.createOrUpdateRegistryInfo(rkd, modifyPathOn64bit);
	}

	@Override
	public void setupRestrictedPermissions(String installDir) throws IOException {
		// This method and setupNormalPermissions declare IOException instead of
		// ShellServiceException, so callers must handle a different checked type.
		strategy.setupRestrictedPermissions(installDir);
	}

	@Override
	public void setupNormalPermissions(String installDir) throws IOException {
		strategy.setupNormalPermissions(installDir);
	}

	@Override
	public void deleteRegistrationInfo(Product product) throws ShellServiceException {
		strategy.deleteRegistrationInfo(product);
	}

	@Override
	public OsSupportedResponse isOsSupported() throws ShellServiceException {
		// Passes on the strategy's response; OsSupportedResponse maps its reason to the message
		// keys shown to the user.
		return strategy.isOsSupported();
	}

}
