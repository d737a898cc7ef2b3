/*
 * Unix strategy that supports none of the service operations. Each abstract method throws
 * ServiceManagerServiceException with the message "Not supported". The interface defaults are not
 * overridden, so stopOrTerminate and stopOrTerminateKeepingService reach stop and throw too.
 * clearRestartActions returns false and restoreRestartActions does nothing.
 */
package com.company.product.installer.services.service;

import org.slf4j.Logger;

public class UnixServiceStrategy implements ServiceManagerService {

	private Logger logger;

	public UnixServiceStrategy(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void install(String name, String display, String description, String executable, String parameters, String installCmd) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	@Override
	public void configureJvm(String targetConfigPath, String jvmSetupSourcePath, String jvmSetupKey, String jvmAddOpensManifestFile) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	@Override
	public void start(String name) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	@Override
	public void stop(String name) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

	@Override
	public void delete(String name, String executable, String parameters, String deleteCmd) throws ServiceManagerServiceException {
		throw new ServiceManagerServiceException("Not supported");
	}

}
