/*
 * A modal dialog that lets a user enter, validate and save a product license key. The key is kept
 * in one shared text document, which starts from the first line of the stored license file. The
 * user can type it, drop a file on it, load a file with the load button, or fetch it from a server
 * through FetchDialog. Each change reparses the key and updates the expiry date, the status line
 * and whether OK is enabled. Callers use openDialog, which runs its own event loop and reports
 * whether an accepted key differs from the starting one.
 */
package org.talend.license.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentAdapter;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.talend.commons.model.TalendObject;
import org.talend.configurator.common.config.TalendConfiguratorManager;
import org.talend.configurator.common.utils.Utils;
import org.talend.license.gui.i18n.Messages;
import org.talend.license.gui.object.ConnectionBean;
import org.talend.license.gui.ui.ObjectDocumentAdapter;
import org.talend.license.gui.util.ConnectionUserPerReader;

public class ConfigObjectDialog extends Dialog {

    /**
     * Custom button ids handled in buttonPressed; they must not clash with the OK and Cancel ids
     * that the base dialog handles itself.
     */
    private static final int UPDATE_ID = 99;

    private static final int FETCH_ID = 100;

    private static final int REMAIN_DAY = 5;

    private Label lblExpiryDate;

    private Button okButton;

    private Label lblMessage;

    private String tacUser;

    private String tacPass;

    private String tacUrl;

    /**
     * Set only after FetchDialog closes with OK, and never cleared afterwards; when set, okPressed
     * also stores the fetched credentials and URL as a saved connection.
     */
    private boolean isFetctLicenseFromTac = false;

    /**
     * Set only at the end of a successful okPressed; openDialog reads it after the shell is gone,
     * because the dialog runs non-blocking and has no return code to wait on.
     */
    private boolean isOkPressed = false;

    /**
     * The single model behind the text widget; loading, dropping, fetching and typing all change
     * it, and its listener reruns updateStatus.
     */
    final IDocument licenseDocument = new Document();

    /**
     * The first line of the license file at construction time, or empty if the file is missing or
     * unreadable; openDialog compares against it to tell whether the key changed.
     */
    private final String initialLicenceValue;

    private String title;

    public ConfigObjectDialog(Shell parentShell) {
        this(parentShell, Messages.getString("ConfigObjectDialog.shellText"));
    }

    public ConfigObjectDialog(Shell parentShell, String title) {
        super(parentShell);
        File licenseFile = Utils.getObjectFile();
        // A directory or a missing path gives an empty starting value instead of a read attempt.
        if (licenseFile.isFile() && licenseFile.exists()) {
            String licenseText = readFileContent(licenseFile);
            this.initialLicenceValue = licenseText == null ? "" : licenseText;
        } else {
            this.initialLicenceValue = "";
        }
        setShellStyle(SWT.DIALOG_TRIM | SWT.SYSTEM_MODAL);
        this.title = title;
        // No listener is attached yet, so this set does not call updateStatus before the widgets
        // exist.
        licenseDocument.set(initialLicenceValue);
    }

    /**
     * Replace, if needed, the default label of the dialog window.
     */
    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
        // The shell style includes the dialog trim, which carries a title bar, so this branch runs
        // and the window gets an icon.
        if ((this.getShellStyle() & SWT.TITLE) != 0) {
            Image image = null;
            if (PlatformUI.isWorkbenchRunning()) {
                IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (activeWorkbenchWindow != null) {
                    image = activeWorkbenchWindow.getShell().getImage();
                }
            }
            // With no workbench window to borrow from, the icon is loaded from the plugin; this
            // dialog owns that image, so it is disposed with the shell, while a borrowed workbench
            // image is left alone.
            if (image == null) {
                Image pluginImage = AbstractUIPlugin.imageDescriptorFromPlugin("org.talend.license.gui", "appli_32x32.gif").createImage();
                newShell.addDisposeListener(e -> pluginImage.dispose());
                image = pluginImage;
            }
            if (image != null) {
                newShell.setImage(image);
            }
        }
    }

    @Override
    protected Control createContents(Composite parent) {
        Control control = super.createContents(parent);
        // The status can only be computed once the base dialog has built both the dialog area and
        // the button bar, because updateStatus writes to the labels and to the OK button.
        updateStatus();
        return control;
    }

    /**
     * Assign the appropriate names or styles to the OK and Cancel buttons
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        Button loadLicenceBtn = createButton(parent, UPDATE_ID,
                Messages.getString("ConfigObjectDialog.loadLicenceBtn"), false);
        loadLicenceBtn.setToolTipText(Messages.getString("ConfigObjectDialog.loadLicenceBtnToolTip"));
        loadLicenceBtn.forceFocus();
        Button fatchLicenseBtn = createButton(parent, FETCH_ID,
                Messages.getString("ConfigObjectDialog.fatchLicenseBtn"), false);
        fatchLicenseBtn.setToolTipText(Messages.getString("ConfigObjectDialog.fatchLicenseBtnToolTip2"));
        // Kept in a field so updateStatus can enable OK only for a valid, unexpired,
        // correct-version key.
        okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);

    }

    /**
     * Creates the license text area with the expiry date and status labels.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        applyDialogFont(composite);

        new Label(composite, SWT.NONE).setText(Messages.getString("ConfigObjectDialog.licenseExpirationLabel"));

        lblExpiryDate = new Label(composite, SWT.NONE);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(lblExpiryDate);

        // Object text area
        final StyledText objectTxt = new StyledText(composite, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        data.minimumWidth = 300;
        data.widthHint = 400;
        data.minimumHeight = 150;
        data.heightHint = 150;
        objectTxt.setLayoutData(data);
        objectTxt.setEditable(true);

        // Each edit of the document is revalidated through updateStatus, whatever its source.
        licenseDocument.addDocumentListener(new IDocumentListener() {

            @Override
            public void documentChanged(DocumentEvent event) {
                updateStatus();
            }

            @Override
            public void documentAboutToBeChanged(DocumentEvent event) {
            }
        });
        // Binds the widget to the shared document, so programmatic set calls show in the widget
        // and typed text lands in the document.
        IDocumentAdapter newContent = new ObjectDocumentAdapter(100);
        newContent.setDocument(licenseDocument);
        objectTxt.setContent(newContent);

        objectTxt.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e) {
                updateStatus();
            }
        });

        // Drops are accepted on the parent composite. Only a drop of exactly one readable regular
        // file replaces the key; several files, a directory, or a read error change nothing.
        DropTarget dropTarget = new DropTarget(objectTxt.getParent(),
                DND.DROP_COPY | DND.DROP_DEFAULT | DND.DROP_MOVE | DND.DROP_LINK);
        dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        dropTarget.addDropListener(new DropTargetAdapter() {

            @Override
            public void drop(DropTargetEvent event) {
                if (event.data instanceof String[]) {
                    String[] selectFiles = (String[]) event.data;
                    if (selectFiles.length == 1) {
                        try {
                            File file = new File(selectFiles[0]);
                            if (file.isFile() && file.canRead()) {
                                String licenseContent = readFileContent(file);
                                licenseDocument.set(licenseContent);
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
            }
        });

        // Copies the widget's current font data with only the face name changed; the new font is
        // created here, so it is disposed together with the text widget.
        FontData font = objectTxt.getFont().getFontData()[0];
        font.setName("Consolas");
        Font objectFont = new Font(getShell().getDisplay(), font);
        objectTxt.setFont(objectFont);
        objectTxt.addDisposeListener(e -> objectFont.dispose());

        lblMessage = new Label(composite, SWT.NONE);
        lblMessage.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
        GridDataFactory.fillDefaults().span(2, 1).grab(true, false).applyTo(lblMessage);
        return composite;
    }

    /**
     * Rebuilds the status from the current text. Empty text shows the default hint. Text that
     * fails to parse shows the exception message in red. An expired key turns the date red on
     * yellow, and a wrong version gives a red message. Only a key that passes both checks enables
     * OK.
     */
    private void updateStatus() {
        String license = getlicenseText();
        String message = "";
        if (license != null && !"".equals(license)) {
            try {
                TalendObject talendObject = new TalendObject(license);
                TalendConfiguratorManager manager = new TalendConfiguratorManager(talendObject);

                // The message starts with product name and edition read from the parsed key, for
                // example "info Studio Enterprise ", and then a verdict is appended.
                message = Messages.getString("ConfigObjectDialog.LicenseInfo") + " " //$NON-NLS-1$ //$NON-NLS-2$
                        + talendObject.getString("products/productName") + " " //$NON-NLS-1$ //$NON-NLS-2$
                        + talendObject.getString("products/productEdition") + " ";//$NON-NLS-1$ //$NON-NLS-2$

                lblMessage.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
                lblExpiryDate.setText(manager.getDateValue());
                if (manager.isExpired()) {
                    message = message + Messages.getString("ConfigObjectDialog.hasExpired");
                    lblMessage.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    lblExpiryDate.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    lblExpiryDate.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_YELLOW));
                    okButton.setEnabled(false);
                } else if (!manager.isVersionCorrect()) {
                    message = message + Messages.getString("ConfigObjectDialog.notCorrect");
                    lblMessage.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                    lblExpiryDate.setForeground(null);
                    lblExpiryDate.setBackground(null);
                    okButton.setEnabled(false);
                } else {
                    message = message + Messages.getString("ConfigObjectDialog.lblMessage2");
                    lblMessage.setForeground(null);
                    lblExpiryDate.setForeground(null);
                    lblExpiryDate.setBackground(null);
                    okButton.setEnabled(true);
                }

            } catch (Throwable e) {
                // For an InvocationTargetException, the wrapped cause's message is shown when
                // there is one, because the wrapper's own message is usually empty.
                if (e instanceof InvocationTargetException) {
                    if (((InvocationTargetException) e).getTargetException() != null) {
                        message = ((InvocationTargetException) e).getTargetException().getMessage();
                    } else {
                        message = e.getMessage();
                    }
                } else {
                    message = e.getMessage();
                }
                lblMessage.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
                lblExpiryDate.setText("");
                lblExpiryDate.setForeground(null);
                lblExpiryDate.setBackground(null);
                okButton.setEnabled(false);
            }
        } else {
            message = Messages.getString("ConfigObjectDialog.lblMessageDefault2");
            lblMessage.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND));
            lblExpiryDate.setText("");
            lblExpiryDate.setForeground(null);
            lblExpiryDate.setBackground(null);
            okButton.setEnabled(false);
        }
        // A null exception message would otherwise reach setText, so it is replaced by an empty
        // string.
        lblMessage.setText(message == null ? "" : message);
    }

    @Override
    protected void handleShellCloseEvent() {
        super.handleShellCloseEvent();
        // Closing by the window's close control ends with the cancel path as well, so isOkPressed
        // stays false.
        super.cancelPressed();
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // The base class handles only OK and Cancel, calling okPressed or cancelPressed; the two
        // custom ids fall through to the branches below.
        super.buttonPressed(buttonId);
        if (buttonId == UPDATE_ID) {
            // The file dialog filters on "*" and "*.*" so files with or without an extension can
            // be picked; as with a drop, only the file's first line is used.
            FileDialog dilaog = new FileDialog(getShell());
            dilaog.setText(getShell().getText());
            dilaog.setFilterExtensions(new String[] { "*", "*.*" });
            String file = dilaog.open();
            if (file != null) {
                try {
                    String licenseContent = readFileContent(new File(file));
                    licenseDocument.set(licenseContent);
                } catch (Exception e) {
                    showError(e);
                }
            }
        } else if (buttonId == FETCH_ID) {
            FetchDialog dialog = new FetchDialog(getShell());
            int ret = dialog.open();
            // On OK the fetched "customer_key" string replaces the text, and the credentials and
            // URL are kept for okPressed to save.
            if (ret == Dialog.OK) {
                licenseDocument.set(dialog.getResultString());
                tacUser = dialog.getUser();
                tacPass = dialog.getPass();
                tacUrl = dialog.getUrl();
                isFetctLicenseFromTac = true;
            }
        }
    }

    /*
     * Validates the license and, if it was fetched from the server, saves the connection.
     */
    @Override
    protected void okPressed() {
        // Any failure, from parsing to saving the connection, is shown and keeps the dialog open with
        // isOkPressed still false.
        try {
            String license = getlicenseText();
            // throws if the license is not valid
            new TalendObject(license);
            if (isFetctLicenseFromTac) {
                ConnectionBean bean = ConnectionBean.getDefaultRemoteConnectionBean();
                bean.setUser(tacUser);
                bean.setPassword(tacPass);
                bean.setComplete(true);
                bean.getDynamicFields().put("url", tacUrl);
                bean.setWorkSpace(getRecentWorkSpace());

                // add the connection to the saved connections
                List<ConnectionBean> connectionBeanList = ConnectionUserPerReader.getInstance().readConnections();
                connectionBeanList.add(bean);
                ConnectionUserPerReader.getInstance().saveConnections(connectionBeanList);
            }
        } catch (Throwable e) {
            showError(e);
            return;
        }

        // The flag is set before super.okPressed closes and disposes the shell, which ends the
        // event loop in openDialog.
        this.isOkPressed = true;
        super.okPressed();
    }

    private String getRecentWorkSpace() {
        // Takes the path part of the workspace location URL and converts it to a platform file
        // path for the saved connection.
        return new Path(Platform.getInstanceLocation().getURL().getPath()).toFile().getPath();
    }

    /**
     * Reads only the first line of the file, decoded with the platform default charset. On any
     * error it shows a message box and returns null; the stream is closed in every case.
     */
    private String readFileContent(File file) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
            return bufferedReader.readLine();
        } catch (Exception e) {
            showError(e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
        return null;
    }

    private void showError(Throwable e) {
        String message = null;
        if (e instanceof InvocationTargetException) {
            if (((InvocationTargetException) e).getTargetException() != null) {
                message = ((InvocationTargetException) e).getTargetException().getMessage();
            } else {
                message = e.getMessage();
            }
        } else {
            message = e.getMessage();
        }

        // The error box is parented to whichever shell is active, and it uses this dialog's title.
        MessageDialog.openError(Display.getDefault().getActiveShell(), getShell().getText(), message);
    }

    /**
     * Opens without blocking, then pumps events until the shell is disposed. It returns true only
     * when OK succeeded and the text differs from the starting value. For example, starting empty
     * and accepting a loaded key gives true, while pressing OK on the unchanged stored key gives
     * false.
     */
    public boolean openDialog() {
        setBlockOnOpen(false);// the event loop is run manually below
        super.open();
        final Shell loop = super.getShell();
        loop.forceActive();
        runEventLoop(loop);// manual

        if (this.isOkPressed) {
            if (!initialLicenceValue.equals(licenseDocument.get())) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Exceptions thrown while dispatching are swallowed so the loop keeps running until the shell
     * closes; afterwards update flushes pending repaints if the display is still alive.
     */
    private void runEventLoop(Shell loopShell) {
        Display display;
        if (this.getShell() == null) {
            display = Display.getCurrent();
        } else {
            display = loopShell.getDisplay();
        }
        while (loopShell != null && !loopShell.isDisposed()) {
            try {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            } catch (Throwable e) {
                // just ignore
            }
        }
        if (!display.isDisposed()) {
            display.update();
        }
    }

    public String getlicenseText() {
        return licenseDocument.get();
    }

}
