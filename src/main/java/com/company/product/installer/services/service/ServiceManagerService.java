/*
 * Declares the operations for installing, configuring the JVM of, starting, stopping and deleting
 * an OS service, each reporting failure as ServiceManagerServiceException. The default methods let
 * an implementation support only a plain stop. Both terminate variants fall back to stop,
 * clearRestartActions reports false, and restoreRestartActions does nothing.
 */
package com.company.product.installer.services.service;

public interface ServiceManagerService {

	public abstract void install(String name, String display, String description, String executable, String parameters, String installCmd) throws ServiceManagerServiceException;

	public abstract void configureJvm(String targetConfigPath, String jvmSetupSourcePath, String jvmSetupKey, String jvmAddOpensManifestFile) throws ServiceManagerServiceException;

	public abstract void start(String name) throws ServiceManagerServiceException, InterruptedException;

	public abstract void stop(String name) throws ServiceManagerServiceException;

	/**
	 * Falls back to a plain stop, so an implementation without a forced termination still
	 * satisfies callers of this method.
	 */
	public default void stopOrTerminate(String name) throws ServiceManagerServiceException {
		stop(name);
	}

	/**
	 * The default clears nothing and answers false, so callers get a definite result from
	 * implementations that do not override it.
	 */
	public default boolean clearRestartActions(String name) throws ServiceManagerServiceException {
		return false;
	}

	public default void stopOrTerminateKeepingService(String name) throws ServiceManagerServiceException {
		stop(name);
	}

	public default void restoreRestartActions(String name) throws ServiceManagerServiceException {
	}

	public abstract void delete(String name, String executable, String parameters, String deleteCmd) throws ServiceManagerServiceException;

}
