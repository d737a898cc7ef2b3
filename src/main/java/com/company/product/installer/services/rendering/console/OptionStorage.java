/*
 * Defines the command-line vocabulary: string constants for the long option names, plus two lists
 * of commons-cli Option objects built once in a static initializer. ALL_COMMANDS holds the main
 * actions, which ConsoleService places in a required group so that exactly one is given.
 * ALL_OPTIONS holds the modifiers that may accompany them. Descriptions are fetched from Lang when
 * the class is initialized, so the help text uses whatever language Lang has at that moment.
 */
package com.company.product.installer.services.rendering.console;

import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;

public class OptionStorage {
    public static final String HELP = "help";
    public static final String ACCEPT_EULA = "eula-accept";
    public static final String RELEASE_NOTES = "release-notes";
    public static final String IGNORE_PRE_INSTALL_ACTION_FAILURES = "ignore-pre-install-action-failures";
    public static final String IGNORE_SINGLE_INSTANCE = "single-instance-ignore";
    /**
     * Matches the short name given to IGNORE_SINGLE_INSTANCE in the initializer below.
     */
    public static final String IGNORE_SINGLE_INSTANCE_SHORT = "sii";
    public static final String INSTALL_FULL = "install-full";
    public static final String INSTALL_MT = "install-mt";
    public static final String INSTALL_TRANSPORTER = "install-transporter";
    public static final String UPDATE = "update";
    public static final String UNINSTALL = "uninstall";
    public static final String KEEP_PHYSICAL_AGENTS = "keep-physical-agents";
    public static final String KEEP_HYPERV_AGENTS = "keep-hyperv-agents";
    public static final String MASTER_PASSWORD_TO_CREATE_KEY = "master-pass";
    public static final String TRANSPORTER_CERTIFICATE = "cert";
    public static final String LANGUAGE = "lang";
    public static final String ACTIVE_DIRECT_CONNECT_INSTALLER_PATH = "active-dc-path";
    public static final String ACTIVE_DIRECT_CONNECT_INSTALLER_NAME = "active-dc-name";
    public static final List<Option> ALL_COMMANDS;
    public static final List<Option> ALL_OPTIONS;

    static {

        // OptionBuilder keeps its settings in static state that each create call consumes and
        // resets. The withLongOpt, hasArg and withDescription calls for one option must therefore
        // stay together, directly before their own create.
        Option[] options = new Option[]{null, null, null, null, null, null};
        OptionBuilder.withLongOpt(HELP);
        OptionBuilder.withDescription(Lang.get("cmd.help.cmt"));
        // -h / --help is in the command group, so asking for help counts as the single required
        // command.
        options[0] = OptionBuilder.create("h");
        OptionBuilder.withLongOpt(INSTALL_FULL);
        OptionBuilder.withDescription(Lang.get("cmd.install.full.cmt"));
        options[1] = OptionBuilder.create("f");
        OptionBuilder.withLongOpt(INSTALL_MT);
        OptionBuilder.withDescription(Lang.get("cmd.install.mt.cmt"));
        options[2] = OptionBuilder.create("m");
        OptionBuilder.withLongOpt(INSTALL_TRANSPORTER);
        OptionBuilder.withDescription(Lang.get("cmd.install.transporter.cmt"));
        options[3] = OptionBuilder.create("t");
        OptionBuilder.withLongOpt(UPDATE);
        OptionBuilder.withDescription(Lang.get("cmd.update.cmt"));
        options[4] = OptionBuilder.create("u");
        OptionBuilder.withLongOpt(UNINSTALL);
        OptionBuilder.withDescription(Lang.get("cmd.uninstall.cmt"));
        // Created without a short name, uninstall is available only as --uninstall.
        options[5] = OptionBuilder.create();
        ALL_COMMANDS = CollectionUtils.arl(options);
        // The array is sized to exactly the eleven modifiers filled in below.
        options = new Option[]{null, null, null, null, null, null, null, null, null, null, null};
        OptionBuilder.withLongOpt(ACCEPT_EULA);
        OptionBuilder.withDescription(Lang.get("cmd.accept.eula"));
        options[0] = OptionBuilder.create("ea");
        OptionBuilder.withLongOpt(RELEASE_NOTES);
        OptionBuilder.withDescription(Lang.get("cmd.release-notes"));
        options[1] = OptionBuilder.create("n");
        OptionBuilder.withLongOpt(IGNORE_PRE_INSTALL_ACTION_FAILURES);
        OptionBuilder.withDescription(Lang.get("cmd.ignore.pre.install.action.failures"));
        options[2] = OptionBuilder.create("ipiaf");
        OptionBuilder.withLongOpt(IGNORE_SINGLE_INSTANCE);
        OptionBuilder.withDescription(Lang.get("cmd.ignore.single.instance"));
        options[3] = OptionBuilder.create("sii");
        OptionBuilder.withLongOpt(TRANSPORTER_CERTIFICATE);
        // hasArg makes --cert take one value, as in --cert followed by a file path; master-pass,
        // lang, active-dc-path and active-dc-name take a value the same way.
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(Lang.get("cmd.accept.transporter.certificate"));
        options[4] = OptionBuilder.create("ct");
        OptionBuilder.withLongOpt(MASTER_PASSWORD_TO_CREATE_KEY);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(Lang.get("cmd.setup.master.password.cmt"));
        options[5] = OptionBuilder.create("b");
        OptionBuilder.withLongOpt(LANGUAGE);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(Lang.get("cmd.lang"));
        options[6] = OptionBuilder.create("l");
        OptionBuilder.withLongOpt(ACTIVE_DIRECT_CONNECT_INSTALLER_PATH);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(Lang.get("cmd.setup.active.direct.connect.installer.path.cmt"));
        options[7] = OptionBuilder.create("dcp");
        OptionBuilder.withLongOpt(ACTIVE_DIRECT_CONNECT_INSTALLER_NAME);
        OptionBuilder.hasArg();
        OptionBuilder.withDescription(Lang.get("cmd.setup.active.direct.connect.installer.name.cmt"));
        options[8] = OptionBuilder.create("dcn");
        OptionBuilder.withLongOpt(KEEP_PHYSICAL_AGENTS);
        OptionBuilder.withDescription(Lang.get("cmd.keep.physical.agents"));
        // The two keep-agent flags have no short form and take no value.
        options[9] = OptionBuilder.create();
        OptionBuilder.withLongOpt(KEEP_HYPERV_AGENTS);
        OptionBuilder.withDescription(Lang.get("cmd.keep.hyperv.agents"));
        options[10] = OptionBuilder.create();
        ALL_OPTIONS = CollectionUtils.arl(options);
    }
}
