package org.talend.license.gui;

import java.nio.file.Files;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.talend.configurator.common.utils.Utils;
import org.talend.license.gui.ui.v2.LicenseConfiguration;
import org.talend.license.gui.ui.v2.LoginLicenseDialogV2;
import org.talend.license.gui.util.rest.RestUtil;

/**
 * The program: applies the saved proxy settings, opens the licence dialog and, when it ends with a changed licence,
 * stores the licence where the pages read it from.
 */
public class Application implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        Display display = Display.getDefault();
        try {
            RestUtil.initializeHttpProxy();
            LoginLicenseDialogV2 dialog = new LoginLicenseDialogV2(null, new LicenseConfiguration());
            if (dialog.open() == Window.OK && dialog.isLicenseChangedSuccessfully) {
                Files.writeString(Utils.getObjectFile().toPath(), dialog.licenseText);
            }
        } finally {
            display.dispose();
        }
        return EXIT_OK;
    }

    @Override
    public void stop() {
    }
}
