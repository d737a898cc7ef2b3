/*
 * Spring service that picks a platform strategy once, after injection, and forwards every
 * ServiceManagerService call to it with the same arguments. Windows gets a WindowsServiceStrategy
 * and Unix a UnixServiceStrategy, both built with the injected logger. Any other OS makes
 * initialisation throw. Because each method only delegates, all behaviour comes from the chosen
 * strategy.
 */
package com.company.product.installer.services.service;

import com.company.product.installer.services.shell.windows.WindowsServiceStrategy;
import com.company.product.utils.OsUtils;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ServiceManagerServiceImpl implements ServiceManagerService {

	@Autowired
	private Logger logger;

	/**
	 * Assigned only in init and read by every method below.
	 */
	private ServiceManagerService strategy;

	/**
	 * Runs after field injection, so the logger is already set when it is passed to the strategy
	 * constructors; Windows is tested before Unix.
	 */
	@PostConstruct
	private void init() throws ServiceManagerServiceException {
		if (OsUtils.isWindows()) {
			strategy = new WindowsServiceStrategy(logger);
		} else if (OsUtils.isUnix()) {
			strategy = new UnixServiceStrategy(logger);
		} else {
			// An exception thrown from a post-construct method makes Spring fail creating this
			// bean, so no instance is left without a strategy.
			throw new ServiceManagerServiceException("OS not supported: " + OsUtils.getOsName());
		}
	}

	@Override
	public void install(String name, String display, String description, String executable, String parameters, String installCmd) throws ServiceManagerServiceException {
		strategy.install(name, display, description, executable, parameters, installCmd);
	}

	@Override
	public void configureJvm(String targetConfigPath, String jvmSetupSourcePath, String jvmSetupKey, String jvmAddOpensManifestFile) throws ServiceManagerServiceException {
		strategy.configureJvm(targetConfigPath, jvmSetupSourcePath, jvmSetupKey, jvmAddOpensManifestFile);
	}

	@Override
	public void start(String name) throws ServiceManagerServiceException, InterruptedException {
		strategy.start(name);
	}

	@Override
	public void stop(String name) throws ServiceManagerServiceException {
		strategy.stop(name);
	}

	/**
	 * Forwarded explicitly rather than inherited, so a strategy's own override is used instead of
	 * the interface default; the same holds for the other default methods below.
	 */
	@Override
	public void stopOrTerminate(String name) throws ServiceManagerServiceException {
		strategy.stopOrTerminate(name);
	}

	@Override
	public boolean clearRestartActions(String name) throws ServiceManagerServiceException {
		return strategy.clearRestartActions(name);
	}

	@Override
	public void stopOrTerminateKeepingService(String name) throws ServiceManagerServiceException {
		strategy.stopOrTerminateKeepingService(name);
	}

	@Override
	public void restoreRestartActions(String name) throws ServiceManagerServiceException {
		strategy.restoreRestartActions(name);
	}

	@Override
	public void delete(String name, String executable, String parameters, String deleteCmd) throws ServiceManagerServiceException {
		strategy.delete(name, executable, parameters, deleteCmd);
	}

}
