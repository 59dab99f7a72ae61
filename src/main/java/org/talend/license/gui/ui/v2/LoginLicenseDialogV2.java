/*
 * Hosts the licence pages in one composite with a stack layout, so only the top page is visible.
 * createDialogArea builds the shared fonts, then the first page from LoginLicensePageFactory, and
 * shows it. showPage changes the top page and getCurrentPage returns it; each new page reads it as
 * its predecessor. No default button bar is created, so ending with OK depends on a page calling
 * okPressed.
 */
package org.talend.license.gui.ui.v2;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The licence dialog: it shows the licence page that LoginLicensePageFactory picks from the configuration. The page
 * brings its own buttons; its finish button sets licenseText and isLicenseChangedSuccessfully and ends the dialog
 * with OK.
 */
public class LoginLicenseDialogV2 extends Dialog {

    /**
     * Set by createFonts before any page is built; the pages read these fonts when making their
     * buttons and message line.
     */
    public static Font fixedFont;

    public static Font errorFont;

    public static Font errorFontBorder;

    public static final Color WHITE_COLOR = new Color(null, 255, 255, 255);

    public boolean isLicenseChangedSuccessfully;

    public String licenseText;

    private final LicenseConfiguration licenseConfig;

    private Composite pageContainer;

    private final StackLayout pageLayout = new StackLayout();

    public LoginLicenseDialogV2(Shell parentShell, LicenseConfiguration licenseConfig) {
        super(parentShell);
        this.licenseConfig = licenseConfig;
    }

    private static void createFonts(Display display) {
        if (fixedFont == null) {
            // The fonts use the system font's family at 10 points. errorFont is the same object as
            // fixedFont, and only errorFontBorder is bold.
            FontData system = display.getSystemFont().getFontData()[0];
            fixedFont = new Font(display, system.getName(), 10, SWT.NORMAL);
            errorFont = fixedFont;
            errorFontBorder = new Font(display, system.getName(), 10, SWT.BOLD);
        }
    }

    /**
     * A button's preferred size, at least 80 pixels wide and with room around its text.
     */
    public static Point getNewButtonSize(Button button) {
        Point size = button.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Adds 16 pixels of padding, then enforces the minimum: a 50-pixel button becomes 80 wide,
        // and a 90-pixel one becomes 106.
        size.x = Math.max(size.x + 16, 80);
        return size;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        String title = licenseConfig.getDialogTitle();
        if (title != null) {
            newShell.setText(title);
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        createFonts(parent.getDisplay());
        pageContainer = new Composite(parent, SWT.NONE);
        pageContainer.setLayoutData(new GridData(GridData.FILL_BOTH));
        pageContainer.setLayout(pageLayout);
        showPage(LoginLicensePageFactory.getInstance().createLicensePage(pageContainer, this, licenseConfig, SWT.NONE));
        return pageContainer;
    }

    /**
     * The pages bring their own buttons.
     */
    @Override
    protected Control createButtonBar(Composite parent) {
        return null;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(720, 560);
    }

    public AbstractLoginActionPage getCurrentPage() {
        // The cast holds because only pages are put on top, through showPage. Before the first
        // page is shown, this returns null.
        return (AbstractLoginActionPage) pageLayout.topControl;
    }

    public void showPage(AbstractLoginActionPage page) {
        pageLayout.topControl = page;
        // layout() makes the stack layout hide the old top page and show the new one.
        pageContainer.layout();
    }

    @Override
    public void okPressed() {
        super.okPressed();
    }
}
