/*
 * Holds the installer's shared constants: window size, relative resource paths, and registry key
 * and value names for the Windows uninstall entry. It also holds logger names, the lock port,
 * configuration keys, and licensing and password limits. All values are static finals evaluated
 * once at class load, so PATH_DATA_FILES reflects the working directory at that moment.
 */
package com.company.product.installer.constants;

import com.company.product.utils.CollectionUtils;

import java.io.File;
import java.util.Set;

public class Constants {

    public final static int WIDTH = 800;
    public final static int HEIGHT = 864;

    /**
     * new File("") resolves against the working directory, and its parent is taken: when started
     * in /opt/app/installer this gives /opt/app. If the working directory is a filesystem root,
     * getParentFile returns null.
     */
    public final static File PATH_DATA_FILES = new File(new File("").getAbsolutePath()).getParentFile();
    public final static Set<String> FOLDERS_TO_COPY = CollectionUtils.set("jre", "installer");
    public final static String PATH_INSTALL_SCRIPT = "native/win32/installer.json";
    public final static String PATH_LICENSE = "license";
    public final static String PATH_INDEX = "webapp/index.html";
    public final static String LOCALHOST = "127.0.0.1";
    /**
     * MessageFormat pattern in which {0} is the host and {1,number,#####} formats the port without
     * grouping, so 8443 renders as 8443 rather than 8,443.
     */
    public final static String URL_OPEN_API = "https://{0}:{1,number,#####}/c/openApi";

    /**
     * Absolute path, unlike the relative resource paths above.
     */
    public final static String PATH_INSTALL_LOG = "c:/install.log";
    public final static String PEM_EXTENSION = "*.pem";

    public final static String WINDOWS_ELEVATE_BINARY = "installer/native/win32/elevate.exe";
    public final static String WINDOWS_HELPER_DLL_NAME = "selfdestruct.dll";


    public final static String WINDOW_REMOVE_FOLDER_SCRIPT = "native/win32/destroy.cmd";
    public final static String WINDOW_REMOVE_FOLDER_ELEVATE_BINARY = "native/win32/elevate.exe";


    public final static String WINDOWS_HELPER_DLL = "native/win32/selfdestruct.dll";
    /**
     * The doubled backslashes in the literal become single separators in the resulting key path.
     */
    public final static String WINDOWS_REGISTRY_OS_PROGRAMS_HIVE = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
    public final static String WINDOWS_REGISTRY_SOFTWARE = "SOFTWARE";
    /**
     * Wow6432Node is the Windows registry node that holds the 32-bit view of SOFTWARE on 64-bit
     * systems.
     */
    public final static String WINDOWS_REGISTRY_SOFTWARE_64_NODE = "Wow6432Node";

    /**
     * Value names for an uninstall entry, matching the names Windows reads when listing installed
     * programs.
     */
    public final static String WINDOWS_PF_COMMENTS = "Comments";
    public final static String WINDOWS_PF_CONTACT = "Contact";
    public final static String WINDOWS_PF_DISPLAY_ICON = "DisplayIcon";
    public final static String WINDOWS_PF_DISPLAY_NAME = "DisplayName";
    public final static String WINDOWS_PF_DISPLAY_VERSION = "DisplayVersion";
    public final static String WINDOWS_PF_ESTIMATED_SIZE = "EstimatedSize";
    public final static String WINDOWS_PF_HELP_LINK = "HelpLink";
    public final static String WINDOWS_PF_INSTALL_DATE = "InstallDate";
    public final static String WINDOWS_PF_INSTALL_LOCATION = "InstallLocation";
    public final static String WINDOWS_PF_NO_MODIFY = "NoModify";
    public final static String WINDOWS_PF_NO_REPAIR = "NoRepair";
    public final static String WINDOWS_PF_PUBLISHER = "Publisher";
    public final static String WINDOWS_PF_README = "Readme";
    public final static String WINDOWS_PF_REG_OWNER = "RegOwner";
    public final static String WINDOWS_PF_REG_COMPANY = "RegCompany";
    public final static String WINDOWS_PF_UNINSTALL_STRING = "UninstallString";
    public final static String WINDOWS_PF_ABOUT_INFO = "UrlInfoAbout";
    public final static String WINDOWS_PF_UPDATE_INFO = "UrlUpdateInfo";


    /**
     * In milliseconds: 5 * 60 * 1000 = 300000, which is five minutes.
     */
    public final static int MAX_FOLDER_DELETE_WAIT_TIME = 5 * 60 * 1000;


    public final static String APP_NAME = "installer";

    public final static String LOG_CONFIG = "config/log4j2.xml";
    public final static String LOG_NAME_SYSTEM_OUT = "System.out";
    public final static String LOG_NAME_SYSTEM_ERR = "System.err";
    /**
     * Bootstrap logs its banner and its lock results through the logger with this name.
     */
    public final static String LOG_NAME_MAIN = "Main";

    /**
     * Bound on loopback by Bootstrap as the single-instance lock. It must stay within 1..65535 and
     * be free when the first instance starts.
     */
    public static final int LOCK_SOCKET_PORT = 65330;

    public static final String TASK_INSTALLATION = "8A8380815133EA92015133EA927B0000";


    public static final String PATH_USERDATA = "userdata";
    public static final String CONFIG_FILE_NAME = "config.properties";
    public static final String CONFIG_WEB_UI_PORT = "webui.port";
    public static final String CONFIG_MED = "med";
    public static final String CONFIG_LICENSE_UUID = "licenseUuid";
    public static final String CONFIG_SYSTEM_LANG = "system.lang";


    public static final int MIN_MASTER_PASSWORD_LENGTH = 8;
    public static final int MAX_MASTER_PASSWORD_LENGTH = 511;
    public static final int SUPPORT_PERIOD_IN_YEAR = 3;
    public static final int MAX_VERSION_DIFFERENCE = 2;
    public static final String VERSION_SEPARATOR = ".";
    public static final String FREE_LICENSE_TXT = "FREE";
    public static final String LICENSE_EXTENSION = ".license";
    public static final String PAYLOAD_MARKER = "#EXAMPLECO#";
    /**
     * The escaped quote puts a literal double quote among the 29 characters of this string.
     */
    public static final String SPECIAL_CHARACTER = "!@#$%^&*()_+-=[]{}|;:'\",.<>?/";

    public static enum DEFAULT_OPTIONS {
        TARGET_PATH,
        FULL_TARGET_PATH,
        REPOSITORY_PATH,
        ROOT_OS_DRIVE;
    }
}
