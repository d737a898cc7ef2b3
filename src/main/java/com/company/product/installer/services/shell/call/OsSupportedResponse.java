/*
 * Immutable result of an OS support check. It holds two flags, a reason and an optional detail,
 * and turns the reason into message keys for console and dialog output. The two-argument
 * constructor derives the reason from the flags and leaves detail null. The four-argument one
 * takes reason and detail as given, which is the only way to get BITNESS_UNDETERMINED.
 */
package com.company.product.installer.services.shell.call;

public class OsSupportedResponse {

	public enum REASON {
		SUPPORTED, OS_NOT_SUPPORTED, BITNESS_NOT_SUPPORTED, BITNESS_UNDETERMINED;
	};

	private final boolean osSupported;
	private final boolean bitnessSupported;
	private final REASON reason;
	private final String detail;

	public OsSupportedResponse(boolean osSupported, boolean bitnessSupported) {
		// OS is tested first. Example: (true, false) gives BITNESS_NOT_SUPPORTED, and (false,
		// false) gives OS_NOT_SUPPORTED whatever the bitness flag says.
		this(osSupported, bitnessSupported, osSupported ? (bitnessSupported ? REASON.SUPPORTED : REASON.BITNESS_NOT_SUPPORTED) : REASON.OS_NOT_SUPPORTED, null);
	}

	public OsSupportedResponse(boolean osSupported, boolean bitnessSupported, REASON reason, String detail) {
		super();
		this.osSupported = osSupported;
		this.bitnessSupported = bitnessSupported;
		this.reason = reason;
		this.detail = detail;
	}

	public boolean isOsSupported() {
		return osSupported;
	}

	public boolean isBitnessSupported() {
		return bitnessSupported;
	}

	public REASON getReason() {
		return reason;
	}

	public String getDetail() {
		return detail;
	}

	/**
	 * Depends on the flags only, not on reason.
	 */
	public boolean isSupported() {
		return osSupported && bitnessSupported;
	}

	public String getConsoleMessageKey() {
		if (REASON.BITNESS_NOT_SUPPORTED == reason) {
			return "services.console.wrong.bitness";
		}
		if (REASON.BITNESS_UNDETERMINED == reason) {
			return "services.console.bitness.undetermined";
		}
		// SUPPORTED, OS_NOT_SUPPORTED and a null reason all fall through to the wrong-OS key.
		return "services.console.wrong.os";
	}

	public String getDialogTitleKey() {
		if (REASON.BITNESS_UNDETERMINED == reason) {
			return "services.browser.bitness.undetermined.title";
		}
		// Here too every reason except the two bitness ones maps to the wrong-OS key.
		return REASON.BITNESS_NOT_SUPPORTED == reason ? "services.browser.wrong.bitness.title" : "services.browser.install.wrong.os.title";
	}

	public String getDialogTextKey() {
		if (REASON.BITNESS_UNDETERMINED == reason) {
			return "services.browser.bitness.undetermined.text";
		}
		return REASON.BITNESS_NOT_SUPPORTED == reason ? "services.browser.wrong.bitness.text" : "services.browser.install.wrong.os.text";
	}

	public boolean isBitnessProblem() {
		// True for exactly the two reasons that have their own bitness message keys above.
		return REASON.BITNESS_NOT_SUPPORTED == reason || REASON.BITNESS_UNDETERMINED == reason;
	}

}
