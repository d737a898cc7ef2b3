/*
 * User interface strings, English (United States).
 *
 * index.html loads exactly one messages_<locale>.js file; BrowserFacade.changeIndexPageLocale
 * rewrites that file name to switch the language. A translation is a copy of this file with the
 * same keys. {0}, {1}, ... are replaced with the arguments given by app.js.
 */
var Messages = {
    // Header bar and window
    headerTitle: "{0} {1} Installer",
    headerTitleUninstall: "{0} {1} Uninstaller",
    windowMinimize: "Minimize",
    windowFullScreen: "Full screen",
    windowClose: "Close",
    loading: "Loading...",

    // Common buttons
    btnOk: "OK",
    btnCancel: "Cancel",
    btnNext: "Next",
    btnBack: "Back",
    btnClose: "Close",
    btnYes: "Yes",
    btnNo: "No",
    btnBrowse: "Browse...",

    // Confirmation dialog
    confirmTitle: "Please confirm",
    confirmClose: "Do you want to exit the installer?",
    confirmCloseRunning: "The operation is still running. Do you want to stop it and exit the installer?",

    // Language
    langTitle: "Installer Language",
    langLabel: "Choose the language of the installer:",
    langHint: "The installer switches to the selected language at once.",

    // Environment check
    envErrorTitle: "System check failed",
    envErrorText: "The installer could not check this system. See the installer log for details.",
    btnContinueAnyway: "Continue anyway",
    envContinueConfirm: "This system did not pass all installer checks. Do you want to continue anyway?",
    errInstallTypeTitle: "The installer cannot start",
    errInstallTypeText: "The installer could not find out whether to install, update or uninstall the product. See the installer log for details.",
    errNoMetadataTitle: "Installed product not found",
    errNoMetadataText: "The information about the installed product could not be read. See the installer log for details.",

    // License
    licenseTitle: "License Agreement",
    licenseIntro: "Please read the following License Agreement carefully.",
    licenseAccept: "I accept the terms of the License Agreement",

    // Installation options
    typeTitle: "Installation Options",
    typeLabel: "Installation type",
    typeFull: "Full solution",
    typeFullHint: "Installs the Director and the Transporter.",
    typeMt: "Multi-tenant",
    typeMtHint: "Installs the Director and the Transporter in multi-tenant mode.",
    typeMtFree: "The multi-tenant mode is not available with a free license.",
    typeTransporter: "Transporter only",
    typeTransporterHint: "Installs only the Transporter, to be added to an existing Director.",
    folderLabel: "Installation folder",
    btnInstall: "Install",

    // Transporter security (installation, and update of a Transporter without a key)
    transporterSecurityTitle: "Transporter security",
    masterPasswordOptional: "Master password (optional)",
    masterPasswordRequired: "Master password (required)",
    masterPasswordConfirm: "Confirm master password",
    masterPasswordHint: "8 to 511 characters, with at least one upper case letter, one lower case letter, one digit and one special character.",
    certificateLabel: "Certificate file (.pem, optional)",

    // Validation and checks
    errNoType: "Select an installation type.",
    errNoFolder: "Specify the installation folder.",
    errMasterPasswordRequired: "Enter a master password.",
    errMasterPasswordInvalid: "The master password does not meet the requirements.",
    errMasterPasswordMismatch: "The master passwords do not match.",
    errPortsBusy: "The following ports are in use by other programs: {0}. Free these ports and try again.",
    confirmPortCheckFailed: "The installer could not check whether the required ports are free: {0} Do you want to continue anyway?",

    // Update
    updateTitle: "Update",
    updateIntro: "The installed product will be updated.",
    updateInstalledVersion: "Installed version: {0} {1}",
    updateNewVersion: "New version: {0} {1}",
    updateFolder: "Folder: {0}",
    updateNewer: "The new version will replace the installed version.",
    updateSameVersion: "This version is already installed.",
    updateInstalledNewer: "A newer version is already installed.",
    releaseNotesText: "Please read the release notes before you update.",
    releaseNotesLink: "Open the release notes",
    releaseNotesAccept: "I have read the release notes",
    updateDirectorNote: "The Director will be notified before the update starts.",
    updateJobsWarning: "Jobs may be running on this machine. The update interrupts them.",
    updateTransporterKeyNote: "The installed Transporter has no security key yet. You can set a master password and a certificate now.",
    btnUpdate: "Update",

    // Uninstall
    uninstallTitle: "Uninstall",
    uninstallIntro: "The following product will be removed from this computer:",
    uninstallProduct: "{0} {1}",
    uninstallFolder: "Folder: {0}",
    uninstallAgentsTitle: "Before the Director is removed:",
    removePhysical: "Remove physical agents",
    removeHyperv: "Remove Hyper-V agents",
    btnUninstall: "Uninstall",

    // Progress
    progressTitleInstall: "Installing",
    progressTitleUpdate: "Updating",
    progressTitleUninstall: "Uninstalling",
    progressPreparing: "Preparing...",
    progressPercent: "{0}%",
    btnStop: "Stop",
    confirmStop: "Do you want to stop the operation?",
    stopping: "Stopping...",
    infoDirectorNotifiedUpdate: "The Director was notified about the update.",
    infoDirectorNotifiedUninstall: "The Director was notified about the removal.",
    infoDirectorNotNotified: "The Director could not be notified.",
    infoAgentsRemoved: "Removed agents: {0}",
    infoNoAgentsRemoved: "No agents were removed.",

    // Finish
    doneTitleInstall: "Installation Complete",
    doneTitleUpdate: "Update Complete",
    doneTitleUninstall: "Uninstall Complete",
    doneTextInstall: "{0} {1} has been installed.",
    doneTextUpdate: "{0} has been updated to version {1}.",
    doneTextUninstall: "{0} has been removed from this computer.",
    doneTargetDir: "Location: {0}",
    warnAddonNotInstalled: "An add-on could not be installed. See the installation log for details.",
    warnOther: "Warning: {0}",
    btnCloseAndRemove: "Close and remove",

    // Failure
    failedTitleInstall: "Installation Failed",
    failedTitleUpdate: "Update Failed",
    failedTitleUninstall: "Uninstall Failed",
    failedTitleStopped: "The Operation Was Stopped",
    failedNoDescription: "No details are available.",
    showLog: "Show log"
};
