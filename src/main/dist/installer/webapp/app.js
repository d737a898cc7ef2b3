/*
 * Installer page logic: plain JavaScript (ES5), no framework, nothing fetched from the network.
 *
 * BrowserFacade registers its Java functions as global JavaScript functions (one per
 * "new BrowserFunction(browser, name)"). They are reached only through call()/callJson() below.
 * Return values arrive as string, number, boolean or null; several are JSON text.
 *
 * All user interface text comes from the global Messages object (messages_<locale>.js).
 */

/*
 * Minimal stand-in for the ExtJS component registry. BrowserService runs
 * Ext.getCmp("mainAppView").handleClose() when the window's close button is pressed.
 */
var Ext = {
    components: {},
    register: function (id, component) {
        this.components[id] = component;
        return component;
    },
    getCmp: function (id) {
        return Object.prototype.hasOwnProperty.call(this.components, id) ? this.components[id] : null;
    }
};

(function () {
    "use strict";

    var TASK_ID = "8A8380815133EA92015133EA927B0000";
    var TYPE_FULL = "2C90508235F2BB710135F2BB712E0000";
    var TYPE_MT = "2C90508235F2BB710135F2BB712E0002";
    var TYPE_TRANSPORTER = "2C90508235F2BB710135F2BCA6EA0001";
    var TYPE_OPTIONS = [
        { uuid: TYPE_FULL, input: "type-full", row: "row-type-full" },
        { uuid: TYPE_MT, input: "type-mt", row: "row-type-mt" },
        { uuid: TYPE_TRANSPORTER, input: "type-transporter", row: "row-type-transporter" }
    ];
    var POLL_INTERVAL_MS = 500;
    // runInstallTask reports no error to the page; if no status appears for this many polls
    // (30 seconds), the task is taken as not started.
    var MAX_EMPTY_POLLS = 60;
    // Remembers, across the page reload done by setLocale, that the language was confirmed.
    var LOCALE_CONFIRMED_KEY = "installer.localeConfirmed";
    // Same rule as SetMasterPasswordOptionHandler.isPasswordValid.
    var PASSWORD_PATTERN = /^(?=[\x20-\x7E]{8,511}$)(?=.*[A-Z])(?=.*[a-z])(?=.*\d)(?=.*[\x21-\x2F\x3A-\x40\x5B-\x60\x7B-\x7E])[\x20-\x7E]+$/;

    var state = {
        started: false,
        installType: null,      // "INSTALL" | "UPDATE" | "UNINSTALL"
        config: {},             // parsed getConfiguration()
        metadata: null,         // parsed getInstalledProductMetadata() for UPDATE and UNINSTALL
        licenseLoaded: false,
        typeScreenReady: false,
        updateScreenReady: false,
        adcTransporter: false,  // isInstallActiveDirectConnectTransporter(): master password required
        directorInstalled: false,
        updateBlocked: false,
        releaseNotesRequired: false,
        transporterSecurityOnUpdate: false,
        taskType: null,
        taskState: null,
        targetDir: null,
        infoLines: [],
        pollTimer: null,
        emptyPolls: 0,
        confirm: null,
        drag: null,
        fullScreen: false,
        windowHeight: 0
    };

    /* ---------------------------------------------------------------- bridge and logging */

    var lastCallError = null;

    function describe(error) {
        return error && error.message ? error.message : String(error);
    }

    function log(functionName, text) {
        try {
            window[functionName](String(text));
        } catch (ignored) {
            // Logging must never break the page.
        }
    }

    function logInfo(text) { log("logJsInfo", text); }
    function logWarning(text) { log("logJsWarning", text); }
    function logError(text) { log("logJsError", text); }

    // Calls a bridged function. Returns undefined when it throws (the error is logged and kept
    // in lastCallError).
    function call(name) {
        var args = Array.prototype.slice.call(arguments, 1);
        lastCallError = null;
        try {
            return window[name].apply(window, args);
        } catch (e) {
            lastCallError = describe(e);
            logError(name + ": " + lastCallError);
            return undefined;
        }
    }

    // Like call(), for functions that return JSON text; gives the parsed value or null.
    function callJson(name) {
        return parseJson(call.apply(null, arguments), name);
    }

    function parseJson(text, what) {
        if (text === undefined || text === null || text === "") {
            return null;
        }
        if (typeof text !== "string") {
            return text;
        }
        try {
            return JSON.parse(text);
        } catch (e) {
            logWarning(what + ": not JSON: " + text);
            return null;
        }
    }

    // Wraps an event handler so that an exception goes to logJsError.
    function guard(fn) {
        return function () {
            try {
                return fn.apply(this, arguments);
            } catch (e) {
                logError(describe(e) + (e && e.stack ? "\n" + e.stack : ""));
                return undefined;
            }
        };
    }

    /* ---------------------------------------------------------------- small helpers */

    function el(id) {
        return document.getElementById(id);
    }

    function each(list, fn) {
        for (var i = 0; i < list.length; i++) {
            fn(list[i], i);
        }
    }

    function isArray(value) {
        return Object.prototype.toString.call(value) === "[object Array]";
    }

    function trim(value) {
        return value ? String(value).replace(/^\s+|\s+$/g, "") : "";
    }

    function copy(value) {
        return JSON.parse(JSON.stringify(value || {}));
    }

    function setText(id, text) {
        el(id).textContent = text === undefined || text === null ? "" : String(text);
    }

    function setVisible(id, visible) {
        el(id).hidden = !visible;
    }

    function on(id, type, handler) {
        el(id).addEventListener(type, guard(handler), false);
    }

    function onLink(id, handler) {
        on(id, "click", function (event) {
            event.preventDefault();
            handler(event);
        });
    }

    function storageGet(key) {
        try {
            return window.sessionStorage ? window.sessionStorage.getItem(key) : null;
        } catch (e) {
            return null;
        }
    }

    function storageSet(key, value) {
        try {
            if (window.sessionStorage) {
                window.sessionStorage.setItem(key, value);
            }
        } catch (ignored) {
            // Without storage the language screen may show once more after a reload.
        }
    }

    /* ---------------------------------------------------------------- messages */

    // Text for key from Messages, with {0}, {1}, ... replaced by the further arguments.
    function t(key) {
        var messages = window.Messages;
        var text = messages && typeof messages[key] === "string" ? messages[key] : key;
        var args = arguments;
        return text.replace(/\{(\d+)\}/g, function (match, index) {
            var value = args[Number(index) + 1];
            return value === undefined || value === null ? "" : String(value);
        });
    }

    function applyMessages() {
        each(document.querySelectorAll("[data-msg]"), function (node) {
            node.textContent = t(node.getAttribute("data-msg"));
        });
        each(document.querySelectorAll("[data-msg-title]"), function (node) {
            node.title = t(node.getAttribute("data-msg-title"));
        });
    }

    /* ---------------------------------------------------------------- screens and dialog */

    function showScreen(id) {
        each(document.querySelectorAll(".screen"), function (node) {
            node.hidden = node.id !== id;
        });
        logInfo("screen=" + id);
    }

    function showError(id, text) {
        setText(id, text);
        setVisible(id, true);
        if (el(id).scrollIntoView) {
            el(id).scrollIntoView(false);
        }
    }

    function clearError(id) {
        setText(id, "");
        setVisible(id, false);
    }

    // In-page Yes/No dialog (window.confirm may not show under WebKitGTK).
    function confirmDialog(text, onYes, onNo) {
        state.confirm = { yes: onYes, no: onNo };
        setText("dlg-confirm-text", text);
        setVisible("dlg-confirm", true);
        el("btn-confirm-no").focus();
    }

    function answerConfirm(yes) {
        var pending = state.confirm;
        state.confirm = null;
        setVisible("dlg-confirm", false);
        var fn = pending ? (yes ? pending.yes : pending.no) : null;
        if (fn) {
            fn();
        }
    }

    function isConfirmOpen() {
        var dialog = el("dlg-confirm");
        return !!dialog && !dialog.hidden;
    }

    /* ---------------------------------------------------------------- window controls */

    function fitWindow() {
        if (state.windowHeight > 0) {
            call("setWindowHeight", state.windowHeight);
        }
        state.fullScreen = false;
    }

    function toggleFullScreen() {
        if (state.fullScreen) {
            fitWindow();
        } else {
            call("setFullScreen");
            state.fullScreen = true;
        }
    }

    function startDrag(event) {
        var target = event.target;
        if (event.button !== 0 || state.fullScreen || (target && target.closest && target.closest("button"))) {
            return;
        }
        // Pointer offset inside the window; the browser fills the whole (trimless) shell.
        state.drag = { x: event.clientX, y: event.clientY };
        event.preventDefault();
    }

    function moveDrag(event) {
        if (state.drag) {
            call("setWindowPos", state.drag.x, state.drag.y, event.clientX, event.clientY);
        }
    }

    function endDrag() {
        state.drag = null;
    }

    /* ---------------------------------------------------------------- closing */

    function isTaskRunning() {
        return state.taskType !== null && (state.taskState === "CREATED" || state.taskState === "RUNNING");
    }

    function closeInstaller() {
        stopPolling();
        call("closeInstaller");
    }

    function closeAndRemove() {
        stopPolling();
        call("closeAndKillInstaller");
        // closeAndKillInstaller exits only when it knows a target dir; otherwise exit here.
        call("closeInstaller");
    }

    // Called by BrowserService through Ext.getCmp("mainAppView").handleClose().
    function handleClose() {
        if (!el("dlg-confirm")) {
            // The page has not been built yet: nothing to ask.
            call("closeInstaller");
            return;
        }
        if (isConfirmOpen()) {
            return;
        }
        confirmDialog(t(isTaskRunning() ? "confirmCloseRunning" : "confirmClose"), function () {
            if (isTaskRunning()) {
                logInfo("close: stopping task");
                call("sendStopSignal");
                closeInstaller();
            } else if (state.taskType === "UNINSTALL" && state.taskState === "SUCCEEDED" && state.targetDir) {
                closeAndRemove();
            } else {
                closeInstaller();
            }
        });
    }

    /* ---------------------------------------------------------------- start */

    function readInstallType() {
        var type = call("getInstallType");
        return type === "INSTALL" || type === "UPDATE" || type === "UNINSTALL" ? type : null;
    }

    function renderHeader() {
        var product = state.config.product || {};
        var title = t(state.installType === "UNINSTALL" ? "headerTitleUninstall" : "headerTitle",
            product.name || "", product.version || "");
        setText("header-title", title);
        document.title = title;
    }

    function start() {
        if (state.started) {
            return;
        }
        state.started = true;
        applyMessages();
        bindEvents();
        showScreen("screen-loading");

        var locale = call("getCurrentLocale");
        if (typeof locale === "string" && locale) {
            document.documentElement.lang = locale.replace("_", "-");
        }
        state.installType = readInstallType();
        state.config = callJson("getConfiguration") || {};
        renderHeader();
        logInfo("installType=" + state.installType + " locale=" + locale);

        state.windowHeight = el("app").offsetHeight;
        fitWindow();

        if (state.installType === null) {
            showBlocking(t("errInstallTypeTitle"), t("errInstallTypeText"));
        } else if (state.installType !== "UNINSTALL" && shouldChooseLocale()) {
            showLanguage();
        } else {
            checkEnvironment();
        }
    }

    /* ---------------------------------------------------------------- language */

    function normalizeLocale(code) {
        return code ? String(code).replace("-", "_") : "";
    }

    // getSupportedLocales() gives a JSON array of {code, name}, such as
    // {"code": "en_US", "name": "English (United States)"}.
    function readLocales() {
        var data = callJson("getSupportedLocales");
        return isArray(data) ? data : [];
    }

    function shouldChooseLocale() {
        return call("isShowChooseLocaleDialog") === true && storageGet(LOCALE_CONFIRMED_KEY) !== "1";
    }

    function showLanguage() {
        var locales = readLocales();
        if (locales.length < 2) {
            checkEnvironment();
            return;
        }
        var current = normalizeLocale(call("getCurrentLocale"));
        var select = el("lang-select");
        select.innerHTML = "";
        each(locales, function (locale) {
            var option = document.createElement("option");
            option.value = locale.code;
            option.textContent = locale.name;
            option.selected = locale.code === current;
            select.appendChild(option);
        });
        showScreen("screen-lang");
    }

    // Preview: Java rewrites index.html and reloads the page in the chosen language.
    function onLanguageChanged() {
        var code = el("lang-select").value;
        if (code && code !== normalizeLocale(call("getCurrentLocale"))) {
            logInfo("changeViewLocale=" + code);
            call("changeViewLocale", code);
        }
    }

    function onLanguageOk() {
        var code = el("lang-select").value;
        var current = normalizeLocale(call("getCurrentLocale"));
        storageSet(LOCALE_CONFIRMED_KEY, "1");
        if (code && current && code !== current) {
            logInfo("setLocale=" + code);
            if (call("setLocale", code) === true) {
                showScreen("screen-loading"); // the page reloads in the new language
                return;
            }
        }
        checkEnvironment();
    }

    function onLanguageCancel() {
        logInfo("rollbackLocale");
        if (call("rollbackLocale") === true) {
            showScreen("screen-loading"); // the page reloads; Java no longer asks for the language
            return;
        }
        checkEnvironment();
    }

    /* ---------------------------------------------------------------- environment */

    function showBlocking(title, text) {
        setText("env-title", title);
        setText("env-message", text);
        setVisible("btn-env-continue", false);
        showScreen("screen-env");
    }

    function checkEnvironment() {
        var info = callJson("getEnvironmentInfo");
        if (!info || typeof info !== "object") {
            logWarning("environment: no result");
            showBlocking(t("envErrorTitle"), t("envErrorText"));
            return;
        }
        if (info.valid === true) {
            afterEnvironment();
            return;
        }
        logWarning("environment: invalid title=" + info.title + " canProceed=" + info.canProceedWithConfirmation);
        setText("env-title", info.title || t("envErrorTitle"));
        // Title and message come from the installer's own resource bundles and may hold markup.
        el("env-message").innerHTML = info.message || "";
        setVisible("btn-env-continue", info.canProceedWithConfirmation === true);
        showScreen("screen-env");
    }

    function onEnvironmentContinue() {
        confirmDialog(t("envContinueConfirm"), function () {
            logWarning("environment: user continues anyway");
            afterEnvironment();
        });
    }

    function afterEnvironment() {
        if (state.installType === "INSTALL") {
            showLicense();
            return;
        }
        state.metadata = loadMetadata();
        if (!state.metadata) {
            showBlocking(t("errNoMetadataTitle"), t("errNoMetadataText"));
        } else if (state.installType === "UPDATE") {
            showLicense();
        } else {
            showUninstall();
        }
    }

    function loadMetadata() {
        var product = state.config.product || {};
        var metadata = callJson("getInstalledProductMetadata", product.uuid || "");
        if (metadata && typeof metadata === "object" && metadata.folder) {
            return metadata;
        }
        logWarning("metadata: not found for product " + product.uuid);
        return null;
    }

    /* ---------------------------------------------------------------- license */

    function showLicense() {
        if (!state.licenseLoaded) {
            var text = call("getLicenseText");
            // HTML text: line breaks are <br /> elements.
            el("license-text").innerHTML = typeof text === "string" ? text : "";
            state.licenseLoaded = true;
        }
        onLicenseToggle();
        showScreen("screen-license");
    }

    function onLicenseToggle() {
        el("btn-license-next").disabled = !el("chk-license-accept").checked;
    }

    function onLicenseNext() {
        if (!el("chk-license-accept").checked) {
            return;
        }
        logInfo("license=accepted");
        if (state.installType === "UPDATE") {
            showUpdate();
        } else {
            showType();
        }
    }

    /* ---------------------------------------------------------------- transporter security */

    function placeTransporterOptions(slotId) {
        el(slotId).appendChild(el("transporter-options"));
        setText("master-password-label",
            t(state.adcTransporter ? "masterPasswordRequired" : "masterPasswordOptional"));
    }

    // Validates the master password and certificate fields; shows the problem in errorId and
    // returns null, or returns {password, certificate}.
    function readTransporterSecurity(errorId) {
        var password = el("master-password").value;
        var confirmation = el("master-password-confirm").value;
        var certificate = trim(el("certificate-path").value);
        if (!password && state.adcTransporter) {
            showError(errorId, t("errMasterPasswordRequired"));
            return null;
        }
        if (password && !PASSWORD_PATTERN.test(password)) {
            showError(errorId, t("errMasterPasswordInvalid"));
            return null;
        }
        if (password !== confirmation) {
            showError(errorId, t("errMasterPasswordMismatch"));
            return null;
        }
        return { password: password, certificate: certificate };
    }

    function applyTransporterSecurity(configuration, security) {
        if (security && security.password) {
            configuration.masterPassword = { enabled: true, value: security.password };
        }
        if (security && security.certificate) {
            configuration.transporterCertificate = { path: security.certificate };
        }
    }

    function onCertificateBrowse() {
        var path = call("openFilePicker", false);
        if (typeof path === "string" && path) {
            el("certificate-path").value = path;
        }
    }

    /* ---------------------------------------------------------------- installation options */

    function configuredTypeUuids() {
        var uuids = [];
        each(state.config.installTypes || [], function (type) {
            if (type && type.uuid) {
                uuids.push(type.uuid);
            }
        });
        return uuids;
    }

    function prepareTypeScreen() {
        var uuids = configuredTypeUuids();
        var freeLicense = call("isFreeLicense") === true;
        var firstEnabled = null;
        state.adcTransporter = call("isInstallActiveDirectConnectTransporter") === true;

        each(TYPE_OPTIONS, function (option) {
            var present = uuids.indexOf(option.uuid) >= 0;
            var input = el(option.input);
            setVisible(option.row, present);
            input.disabled = !present || (option.uuid === TYPE_MT && freeLicense);
            input.checked = false;
            if (!input.disabled && firstEnabled === null) {
                firstEnabled = input;
            }
        });
        setVisible("type-mt-free-note", freeLicense && !el("row-type-mt").hidden);
        if (firstEnabled) {
            firstEnabled.checked = true;
        }

        var folder = call("getDefault", "FULL_TARGET_PATH");
        el("target-folder").value = typeof folder === "string" ? folder : "";
        placeTransporterOptions("type-transporter-slot");
        state.typeScreenReady = true;
    }

    function selectedTypeUuid() {
        for (var i = 0; i < TYPE_OPTIONS.length; i++) {
            var input = el(TYPE_OPTIONS[i].input);
            if (input.checked && !input.disabled) {
                return TYPE_OPTIONS[i].uuid;
            }
        }
        return null;
    }

    function onTypeChanged() {
        setVisible("transporter-options", selectedTypeUuid() === TYPE_TRANSPORTER);
        clearError("type-error");
    }

    function showType() {
        if (!state.typeScreenReady) {
            prepareTypeScreen();
        }
        onTypeChanged();
        showScreen("screen-type");
    }

    function onFolderBrowse() {
        var path = call("openFolderPicker", true);
        if (typeof path === "string" && path) {
            el("target-folder").value = path;
        }
    }

    // Full and multi-tenant need the director and transporter ports, a transporter only its own.
    function checkPorts(typeUuid, proceed) {
        var ports = state.config.ports || {};
        var wanted = typeUuid === TYPE_TRANSPORTER ? [ports.transporter1] : [ports.director, ports.transporter1];
        var list = [];
        each(wanted, function (port) {
            if (port !== undefined && port !== null && port !== "") {
                // Sent as text: Java reads each element with Integer.valueOf(toString()), and a
                // JavaScript number would arrive as a Double ("9446.0").
                list.push(String(port));
            }
        });
        if (list.length === 0) {
            proceed();
            return;
        }
        var result = call("areTcpIpPortsAvailable", list);
        var busy = null;
        if (typeof result === "string") {
            try {
                busy = JSON.parse(result);
            } catch (e) {
                busy = null;
            }
        }
        if (isArray(busy)) {
            if (busy.length === 0) {
                proceed();
            } else {
                logWarning("ports: busy " + busy.join(", "));
                showError("type-error", t("errPortsBusy", busy.join(", ")));
            }
            return;
        }
        var reason = typeof result === "string" && result ? result : (lastCallError || "");
        logWarning("ports: check failed " + reason);
        confirmDialog(t("confirmPortCheckFailed", reason), proceed);
    }

    function onInstall() {
        clearError("type-error");
        var typeUuid = selectedTypeUuid();
        if (!typeUuid) {
            showError("type-error", t("errNoType"));
            return;
        }
        var folder = trim(el("target-folder").value);
        if (!folder) {
            showError("type-error", t("errNoFolder"));
            return;
        }
        var security = null;
        if (typeUuid === TYPE_TRANSPORTER) {
            security = readTransporterSecurity("type-error");
            if (!security) {
                return;
            }
        }
        checkPorts(typeUuid, function () {
            var configuration = copy(state.config);
            if (typeUuid === TYPE_MT) {
                configuration.system = configuration.system || {};
                configuration.system.mt = true;
            }
            if (typeUuid !== TYPE_TRANSPORTER) {
                // As RunInstallOptionHandler: full and multi-tenant installs get a repository path.
                var repoPath = call("getDefault", "REPOSITORY_PATH");
                if (typeof repoPath === "string" && repoPath) {
                    configuration.autocreate = configuration.autocreate || {};
                    configuration.autocreate.repoPath = repoPath;
                }
            }
            applyTransporterSecurity(configuration, security);
            beginTask(makeTarget("INSTALL", folder, typeUuid), configuration, null);
        });
    }

    /* ---------------------------------------------------------------- update */

    function prepareUpdateScreen() {
        var metadata = state.metadata || {};
        var product = state.config.product || {};

        setText("update-installed-version", t("updateInstalledVersion", metadata.name || product.name || "", metadata.version || ""));
        setText("update-new-version", t("updateNewVersion", product.name || "", product.version || ""));
        setText("update-folder", t("updateFolder", metadata.folder || ""));

        var comparison = metadata.version && product.version
            ? call("compareVersions", metadata.version, product.version) : undefined;
        state.updateBlocked = typeof comparison === "number" && comparison >= 0;
        if (typeof comparison !== "number") {
            setText("update-compare", "");
        } else if (comparison < 0) {
            setText("update-compare", t("updateNewer"));
        } else {
            setText("update-compare", t(comparison === 0 ? "updateSameVersion" : "updateInstalledNewer"));
        }
        el("update-compare").className = state.updateBlocked ? "message error" : "";

        state.releaseNotesRequired = !!product.productReleaseNotesLink;
        setVisible("update-release-notes", state.releaseNotesRequired);

        state.directorInstalled = call("isDirectorInstalled") === true;
        setVisible("update-director-note", state.directorInstalled);
        setVisible("update-jobs-warning", call("areRunningLocalJobs") === true);

        // A Transporter-only installation without a key in its id file can get a master password
        // and a certificate with the update.
        state.adcTransporter = call("isInstallActiveDirectConnectTransporter") === true;
        state.transporterSecurityOnUpdate = metadata.installTypeUuid === TYPE_TRANSPORTER
            && call("isTransporterIncludedKey") === false;
        setVisible("update-transporter-key", state.transporterSecurityOnUpdate);
        if (state.transporterSecurityOnUpdate) {
            placeTransporterOptions("update-transporter-slot");
            setVisible("transporter-options", true);
        }
        logInfo("update: installed=" + metadata.version + " new=" + product.version + " compare=" + comparison
            + " director=" + state.directorInstalled + " transporterKeyMissing=" + state.transporterSecurityOnUpdate);
        state.updateScreenReady = true;
    }

    function showUpdate() {
        if (!state.updateScreenReady) {
            prepareUpdateScreen();
        }
        onUpdateToggle();
        showScreen("screen-update");
    }

    function onUpdateToggle() {
        el("btn-update-start").disabled = state.updateBlocked
            || (state.releaseNotesRequired && !el("chk-release-notes").checked);
    }

    function onReleaseNotes() {
        var link = (state.config.product || {}).productReleaseNotesLink;
        if (link) {
            call("openBrowser", link);
        }
    }

    function onUpdateStart() {
        clearError("update-error");
        if (el("btn-update-start").disabled) {
            return;
        }
        var security = null;
        if (state.transporterSecurityOnUpdate) {
            security = readTransporterSecurity("update-error");
            if (!security) {
                return;
            }
        }
        var configuration = copy(state.config);
        applyTransporterSecurity(configuration, security);
        var metadata = state.metadata || {};
        beginTask(makeTarget("UPDATE", metadata.folder, metadata.installTypeUuid), configuration, function () {
            if (state.directorInstalled) {
                var notified = call("notifyUpdate") === true;
                logInfo("notifyUpdate=" + notified);
                addInfo(t(notified ? "infoDirectorNotifiedUpdate" : "infoDirectorNotNotified"));
            }
        });
    }

    /* ---------------------------------------------------------------- uninstall */

    function showUninstall() {
        var metadata = state.metadata || {};
        var product = state.config.product || {};
        setText("uninstall-product", t("uninstallProduct", metadata.name || product.name || "", metadata.version || ""));
        setText("uninstall-folder", t("uninstallFolder", metadata.folder || ""));
        state.directorInstalled = call("isDirectorInstalled") === true;
        setVisible("uninstall-agents", state.directorInstalled);
        showScreen("screen-uninstall");
    }

    function onUninstallStart() {
        var metadata = state.metadata || {};
        var removePhysical = state.directorInstalled && el("chk-remove-physical").checked;
        var removeHyperv = state.directorInstalled && el("chk-remove-hyperv").checked;
        beginTask(makeTarget("UNINSTALL", metadata.folder, metadata.installTypeUuid), copy(state.config), function () {
            if (!state.directorInstalled) {
                return;
            }
            var notified = call("notifyUninstall") === true;
            logInfo("notifyUninstall=" + notified);
            addInfo(t(notified ? "infoDirectorNotifiedUninstall" : "infoDirectorNotNotified"));
            if (removePhysical || removeHyperv) {
                var removed = call("removeUninstallAgents", removePhysical, removeHyperv);
                logInfo("removeUninstallAgents physical=" + removePhysical + " hyperv=" + removeHyperv);
                addInfo(typeof removed === "string" && trim(removed)
                    ? t("infoAgentsRemoved", removed) : t("infoNoAgentsRemoved"));
            }
        });
    }

    /* ---------------------------------------------------------------- running the task */

    function makeTarget(type, folder, installTypeUuid) {
        return {
            type: type,
            folder: folder,
            installTypeUuid: installTypeUuid,
            ignorePreInstallActionFailures: false,
            ignorePostInstallActionFailures: false,
            ignorePreUninstallActionFailures: false,
            ignorePostUninstallActionFailures: false
        };
    }

    function addInfo(text) {
        state.infoLines.push(text);
        renderInfo("progress-info");
    }

    function renderInfo(listId) {
        var list = el(listId);
        list.innerHTML = "";
        each(state.infoLines, function (line) {
            var item = document.createElement("li");
            item.textContent = line;
            list.appendChild(item);
        });
    }

    function titleKey(prefix, type) {
        return prefix + (type === "UPDATE" ? "Update" : type === "UNINSTALL" ? "Uninstall" : "Install");
    }

    // Shows the progress screen, lets the page paint, runs prework (director notices), then
    // starts the task and polls its status.
    function beginTask(target, configuration, prework) {
        state.taskType = target.type;
        state.taskState = "CREATED";
        state.targetDir = null;
        state.emptyPolls = 0;
        state.infoLines = [];
        renderInfo("progress-info");
        setText("progress-title", t(titleKey("progressTitle", target.type)));
        setText("progress-description", t("progressPreparing"));
        showProgress(0);
        el("btn-stop").disabled = true;
        showScreen("screen-progress");

        window.setTimeout(guard(function () {
            if (prework) {
                prework();
            }
            logInfo("task: start type=" + target.type + " folder=" + target.folder + " installTypeUuid=" + target.installTypeUuid);
            call("runInstallTask", JSON.stringify(target), JSON.stringify(configuration));
            el("btn-stop").disabled = false;
            schedulePoll();
        }), 50);
    }

    function showProgress(value) {
        var percent = Math.max(0, Math.min(100, Math.round(Number(value) || 0)));
        el("progress-bar").style.width = percent + "%";
        setText("progress-percent", t("progressPercent", percent));
    }

    function schedulePoll() {
        stopPolling();
        state.pollTimer = window.setTimeout(guard(poll), POLL_INTERVAL_MS);
    }

    function stopPolling() {
        if (state.pollTimer !== null) {
            window.clearTimeout(state.pollTimer);
            state.pollTimer = null;
        }
    }

    function poll() {
        state.pollTimer = null;
        var status = callJson("getTaskStatus", TASK_ID);
        if (status && typeof status === "object") {
            if (status.state) {
                state.taskState = status.state;
            }
            if (status.targetDir) {
                state.targetDir = status.targetDir;
            }
            showProgress(status.progress);
            if (status.description && status.state !== "SUCCEEDED") {
                setText("progress-description", status.description);
            } else if (status.state === "RUNNING" && el("progress-description").textContent === t("progressPreparing")) {
                // The task sets a description only when it fails: "Preparing..." ends once it runs.
                setText("progress-description", "");
            }
            if (status.state === "SUCCEEDED") {
                logInfo("task: SUCCEEDED targetDir=" + status.targetDir);
                showDone(status);
                return;
            }
            if (status.state === "FAILED" || status.state === "STOPPED") {
                logWarning("task: " + status.state + " " + (status.description || ""));
                showFailed(status);
                return;
            }
        } else if (++state.emptyPolls >= MAX_EMPTY_POLLS) {
            logError("task: no status for " + TASK_ID);
            state.taskState = "FAILED";
            showFailed({ state: "FAILED", description: lastCallError });
            return;
        }
        schedulePoll();
    }

    function onStop() {
        confirmDialog(t("confirmStop"), function () {
            if (isTaskRunning()) {
                logInfo("task: stop requested");
                call("sendStopSignal");
                el("btn-stop").disabled = true;
                setText("progress-description", t("stopping"));
            }
        });
    }

    /* ---------------------------------------------------------------- end screens */

    function showDone(status) {
        var product = state.config.product || {};
        var type = state.taskType;
        setText("done-title", t(titleKey("doneTitle", type)));
        if (type === "UPDATE") {
            setText("done-text", t("doneTextUpdate", product.name || "", product.version || ""));
        } else if (type === "UNINSTALL") {
            setText("done-text", t("doneTextUninstall", (state.metadata && state.metadata.name) || product.name || ""));
        } else {
            setText("done-text", t("doneTextInstall", product.name || "", product.version || ""));
        }
        setText("done-target-dir", type !== "UNINSTALL" && status.targetDir ? t("doneTargetDir", status.targetDir) : "");

        var warnings = el("done-warnings");
        warnings.innerHTML = "";
        each(isArray(status.warnings) ? status.warnings : [], function (warning) {
            var item = document.createElement("li");
            item.textContent = warning === "ADDON_NOT_INSTALLED" ? t("warnAddonNotInstalled") : t("warnOther", warning);
            warnings.appendChild(item);
        });
        renderInfo("done-info");

        setVisible("btn-done-close", type !== "UNINSTALL");
        setVisible("btn-done-close-remove", type === "UNINSTALL");
        showScreen("screen-done");
    }

    function showFailed(status) {
        var stopped = status.state === "STOPPED";
        setText("failed-title", t(stopped ? "failedTitleStopped" : titleKey("failedTitle", state.taskType)));
        setText("failed-description", status.description || t("failedNoDescription"));
        renderInfo("failed-info");
        showScreen("screen-failed");
    }

    /* ---------------------------------------------------------------- events */

    function bindEvents() {
        on("btn-minimize", "click", function () { call("setMinimizeScreen"); });
        on("btn-fullscreen", "click", toggleFullScreen);
        on("btn-close", "click", handleClose);
        on("header", "mousedown", startDrag);
        document.addEventListener("mousemove", guard(moveDrag), false);
        document.addEventListener("mouseup", guard(endDrag), false);

        on("lang-select", "change", onLanguageChanged);
        on("btn-lang-ok", "click", onLanguageOk);
        on("btn-lang-cancel", "click", onLanguageCancel);

        on("btn-env-continue", "click", onEnvironmentContinue);
        on("btn-env-close", "click", closeInstaller);

        on("chk-license-accept", "change", onLicenseToggle);
        on("btn-license-next", "click", onLicenseNext);
        on("btn-license-cancel", "click", handleClose);

        each(TYPE_OPTIONS, function (option) {
            on(option.input, "change", onTypeChanged);
        });
        on("btn-browse", "click", onFolderBrowse);
        on("btn-cert-browse", "click", onCertificateBrowse);
        on("btn-type-back", "click", showLicense);
        on("btn-type-install", "click", onInstall);

        onLink("link-release-notes", onReleaseNotes);
        on("chk-release-notes", "change", onUpdateToggle);
        on("btn-update-back", "click", showLicense);
        on("btn-update-start", "click", onUpdateStart);

        on("btn-uninstall-cancel", "click", handleClose);
        on("btn-uninstall-start", "click", onUninstallStart);

        on("btn-stop", "click", onStop);
        on("btn-done-close", "click", closeInstaller);
        on("btn-done-close-remove", "click", closeAndRemove);
        onLink("link-show-log", function () { call("openInstallationLogFile"); });
        on("btn-failed-close", "click", closeInstaller);

        on("btn-confirm-yes", "click", function () { answerConfirm(true); });
        on("btn-confirm-no", "click", function () { answerConfirm(false); });
        document.addEventListener("keydown", guard(function (event) {
            if (isConfirmOpen() && (event.key === "Escape" || event.keyCode === 27)) {
                answerConfirm(false);
            }
        }), false);
    }

    // Starts once the page and the bridged functions (injected at document end) are in place.
    function boot() {
        if (window.Messages && typeof window.Messages === "object") {
            start();
            return;
        }
        // index.html names a messages file that does not exist: fall back to English.
        logWarning("messages: locale file missing, loading the en_US file");
        var script = document.createElement("script");
        script.src = "messages_en_US.js";
        script.onload = guard(start);
        script.onerror = guard(start);
        document.getElementsByTagName("head")[0].appendChild(script);
    }

    window.onerror = function (message, source, line, column) {
        logError(message + " (" + source + ":" + line + ":" + column + ")");
        return false;
    };
    window.addEventListener("load", guard(boot), false);
    Ext.register("mainAppView", { id: "mainAppView", handleClose: guard(handleClose) });

}());
