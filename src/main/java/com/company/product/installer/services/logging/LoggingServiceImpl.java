package com.company.product.installer.services.logging;

import com.company.product.installer.constants.Constants;
import com.company.product.utils.OsUtils;

import java.io.File;

import org.apache.logging.log4j.core.config.Configurator;

public class LoggingServiceImpl {

    /**
     * The system property that names the install log file; config/log4j2.xml writes to it.
     */
    public static final String LOG_FILE_PROPERTY = "installer.log.file";

    /**
     * Sets log4j2 up from config/log4j2.xml on the class path, before any logger is asked for.
     * The install log goes to Constants.PATH_INSTALL_LOG on Windows and to the temporary folder
     * elsewhere, unless the property is set already.
     */
    public static void setup() {
        // An explicitly set property wins. It must be set before initialize, because the
        // configuration reads it when it loads.
        if (System.getProperty(LOG_FILE_PROPERTY) == null) {
            System.setProperty(LOG_FILE_PROPERTY, OsUtils.isWindows() ? Constants.PATH_INSTALL_LOG
                    : new File(System.getProperty("java.io.tmpdir"), "install.log").getAbsolutePath());
        }
        Configurator.initialize(Constants.APP_NAME, LoggingServiceImpl.class.getClassLoader(), Constants.LOG_CONFIG);
    }
}
