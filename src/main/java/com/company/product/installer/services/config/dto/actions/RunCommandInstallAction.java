/*
 * Holds an executable, its argument string, a set of integer codes, a local-executable flag and a
 * work directory for one install action. Setters chain, and equals and hashCode skip
 * InstallAction's fields.
 */
package com.company.product.installer.services.config.dto.actions;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = false)
@Data
@Accessors(chain = true)
public class RunCommandInstallAction extends InstallAction {

	public static final String SUCCESS_ON = "successOn";
	public static final String EXECUTABLE = "executable";
	public static final String ARGUMENTS = "arguments";

	public static final String USE_LOCAL_EXECUTABLE = "useLocalExecutable";
	public static final String WORK_DIR = "workDir";

	private String executable;
	private String arguments;
	/**
	 * Boxed Integer and Boolean types let a setting stay null when it is unset, where a primitive
	 * would default to zero or false.
	 */
	private Integer[] successOn;
	private Boolean useLocalExecutable;
	private String workDir;

	/**
	 * String fields print inside single quotes, so a null value appears as 'null'. Arrays.toString
	 * lists the codes, for example [0, 3].
	 */
	@Override
	public String toString() {
		return "RunCommandInstallAction{" +
				"\nexecutable='" + executable + '\'' +
				",\n arguments='" + arguments + '\'' +
				",\n successOn=" + Arrays.toString(successOn) +
				",\n useLocalExecutable=" + useLocalExecutable +
				",\n workDir='" + workDir + '\'' +
				"\n} " + super.toString();
	}
}
