/*
 * Shows the installer's user interface as a local web page inside a full-screen SWT window, and
 * blocks until that window is disposed. start only delegates to openBrowser. openBrowser applies
 * the locale through BrowserFacade, builds the shell, hands the shell and browser to the facade,
 * loads webapp/index.html from the working directory and then runs the SWT event loop. Closing the
 * window is routed to the page's script rather than happening directly.
 */
package com.company.product.installer.services.rendering.browser;

import com.company.product.installer.constants.Constants;
import com.company.product.installer.services.config.ConfigurationService;
import com.company.product.services.i18n.Lang;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BrowserService {
    @Autowired
    private ConfigurationService configurationService;
    @Autowired
    private BrowserFacade browserFacade;

    public void start() throws Exception {
        this.openBrowser();
    }

    private void openBrowser() throws Exception {
        this.browserFacade.applyLocale(null);
        Display display = new Display();
        Shell shell = new Shell(display, SWT.NONE);
        final String productName = this.configurationService.getConfig().getProduct().getName();
        shell.setLayout(new FillLayout());
        shell.setText(Lang.get(this.configurationService.isUninstalling() ? "main.window.title2" : "main.window.title", productName));
        shell.setSize(Constants.WIDTH, Constants.HEIGHT);
        // The icon path is resolved against the parent of the working directory; a missing or
        // unloadable file leaves the window with its default icon.
        this.setAppIcon(shell, display, new File("..//" + this.configurationService.getConfig().getProduct().getIcon()));
        shell.setMaximized(true);
        shell.setFullScreen(true);
        Browser browser;
        try {
            // A missing or unusable browser engine raises SWTError, turned here into a checked
            // Exception for the caller.
            browser = new Browser(shell, SWT.IE);
        } catch (SWTError e) {
            e.printStackTrace();
            display.dispose();
            throw new Exception("Cannot initialize - a web browser is not available.");
        }

        this.browserFacade.start(shell, browser);
        // An empty Menu replaces the browser's default context menu, so right-clicking shows no
        // items.
        browser.setMenu(new Menu(browser));
        // new File("").toURI() yields the working directory with a trailing slash, so a working
        // directory of /opt/inst gives file:/opt/inst/webapp/index.html.
        browser.setUrl(new File("").toURI().toURL() + "webapp/index.html");

        shell.open();
        // Closing the window is handed to the web app, which decides whether to close
        shell.addListener(SWT.Close, event -> {
            browser.execute("Ext.getCmp(\"mainAppView\").handleClose()");
            // Cancelling the event keeps the shell open, so the loop below ends only once
            // something disposes the shell.
            event.doit = false;
        });

        // The event loop dispatches pending events and sleeps when none are queued; once the shell
        // is gone the display is disposed to free its native resources.
        while(!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        display.dispose();
    }



    private void setAppIcon(Shell shell, Display display, File icon) {
        if(icon.exists()) {
            try {
                shell.setImage(new Image(display, icon.getAbsolutePath()));
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

    }
}
