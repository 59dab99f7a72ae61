/*
 * Base for the licence dialog's pages, each a Composite with a form layout. The constructor runs
 * the build steps in a fixed order and passes any Throwable from them to ExceptionHandler.process,
 * so a failing page is still created, just partly built. A subclass that wants the navigator area
 * calls instantiateNavigatorArea while creating its controls and layoutNavigatorArea afterwards;
 * the ErrorManager writes to the message line made there. Each page records the page that was on
 * top when it was made, and gotoPreviousPage shows that page again.
 */
package org.talend.license.gui.ui.v2;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.talend.commons.exception.ExceptionHandler;

/**
 * A page of the licence dialog. Building it runs, in order: preCreateControl, init, instantiateControl,
 * layoutControl, addListeners and afterCreateControl. The navigator area at the bottom holds the page's message
 * line, a separator and the previous and finish buttons.
 */
public abstract class AbstractLoginActionPage extends Composite {

    protected static final int TAB_VERTICAL_PADDING_LEVEL_1 = 15;

    protected static final int TAB_VERTICAL_PADDING_LEVEL_2 = 8;

    protected static final int TAB_HORIZONTAL_PADDING_LEVEL_1 = 20;

    protected static final int TAB_HORIZONTAL_PADDING_LEVEL_2 = 10;

    private static final Color ERROR_COLOR = new Color(null, 200, 40, 40);

    private static final Color INFO_COLOR = new Color(null, 40, 130, 60);

    protected LoginLicenseDialogV2 loginDialog;

    /**
     * Each page has its own ErrorManager. Its message line stays null until
     * instantiateNavigatorArea runs, so a message has to wait until after that call.
     */
    protected ErrorManager errorManager = new ErrorManager();

    /**
     * The colours of the page's texts and backgrounds: null, the system's own, with which GTK still draws the
     * radio buttons' marks.
     */
    protected Color backgroundBtnColor;

    protected Color backgroundRadioColor;

    protected Composite navigateArea;

    protected Label navigatorSeperatorLine;

    protected Button previousButton;

    protected Button finishButton;

    protected Button alwaysAsk;

    private final LicenseConfiguration licenseConfig;

    /**
     * Taken from the dialog in the constructor, before this page can be shown. It is therefore the
     * page on top at that moment, or null for the first page.
     */
    private final AbstractLoginActionPage pageShownBefore;

    public AbstractLoginActionPage(Composite parent, LoginLicenseDialogV2 dialog, LicenseConfiguration licenseConfig,
            int style) {
        super(parent, style);
        this.loginDialog = dialog;
        this.licenseConfig = licenseConfig;
        // Read now, while the dialog still shows the earlier page, because showPage for this page
        // can only follow its construction.
        this.pageShownBefore = dialog.getCurrentPage();
        FormLayout layout = new FormLayout();
        layout.marginWidth = TAB_HORIZONTAL_PADDING_LEVEL_1;
        layout.marginHeight = TAB_VERTICAL_PADDING_LEVEL_1;
        setLayout(layout);
        try {
            // Each step may rely on the ones before it: controls are made in instantiateControl
            // before layoutControl positions them and addListeners attaches to them.
            preCreateControl();
            init();
            instantiateControl(this);
            layoutControl();
            addListeners();
            afterCreateControl();
        } catch (Throwable e) {
            // Any failure, even an Error, skips the remaining steps but does not abort the
            // constructor, so the page object still exists.
            ExceptionHandler.process(e);
        }
    }

    public abstract void preCreateControl();

    public void init() throws Throwable {
    }

    public abstract void instantiateControl(Composite container);

    protected abstract void layoutControl();

    public abstract void addListeners();

    public abstract void afterCreateControl();

    public abstract void refreshUIData();

    public abstract void check();

    public abstract Object getCheckedErrors();

    public LicenseConfiguration getLicenseConfiguration() {
        return licenseConfig;
    }

    /**
     * Shows the page that the dialog showed before this one, if any.
     */
    public void gotoPreviousPage() throws Throwable {
        if (pageShownBefore != null) {
            loginDialog.showPage(pageShownBefore);
        }
    }

    protected void instantiateNavigatorArea(Composite container) {
        navigateArea = new Composite(container, SWT.NONE);
        // The message line uses the area's background until a message paints its own colour.
        errorManager.messageText = new StyledText(navigateArea, SWT.WRAP | SWT.READ_ONLY);
        errorManager.messageText.setBackground(navigateArea.getBackground());
        errorManager.messageText.setMargins(5, 3, 5, 3);
        navigatorSeperatorLine = new Label(navigateArea, SWT.SEPARATOR | SWT.HORIZONTAL);
        alwaysAsk = new Button(navigateArea, SWT.CHECK);
        previousButton = new Button(navigateArea, SWT.NONE);
        previousButton.setFont(LoginLicenseDialogV2.fixedFont);
        previousButton.setText(IDialogConstants.BACK_LABEL);
        finishButton = new Button(navigateArea, SWT.NONE);
        finishButton.setFont(LoginLicenseDialogV2.fixedFont);
    }

    protected void layoutNavigatorArea() {
        FormData formData = new FormData();
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        formData.bottom = new FormAttachment(100, 0);
        navigateArea.setLayoutData(formData);
        navigateArea.setLayout(new FormLayout());

        formData = new FormData();
        formData.top = new FormAttachment(0, 0);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        // Leaves room for three lines of message text plus 6 pixels, matching the top and bottom
        // margins of 3 set on the line. At a line height of 17 that is 57 pixels.
        formData.height = 3 * errorManager.messageText.getLineHeight() + 6;
        errorManager.messageText.setLayoutData(formData);

        formData = new FormData();
        // The layout chains downwards: the separator sits 8 pixels below the message line, and the
        // finish button 8 pixels below the separator.
        formData.top = new FormAttachment(errorManager.messageText, TAB_VERTICAL_PADDING_LEVEL_2, SWT.BOTTOM);
        formData.left = new FormAttachment(0, 0);
        formData.right = new FormAttachment(100, 0);
        navigatorSeperatorLine.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(navigatorSeperatorLine, TAB_VERTICAL_PADDING_LEVEL_2, SWT.BOTTOM);
        formData.right = new FormAttachment(100, 0);
        formData.width = LoginLicenseDialogV2.getNewButtonSize(finishButton).x;
        finishButton.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(finishButton, 0, SWT.TOP);
        // The buttons are laid out from the right edge leftwards. Finish is at the right, previous
        // 10 pixels left of it, and the check box 10 pixels left of previous, centred on the
        // finish button.
        formData.right = new FormAttachment(finishButton, -TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        formData.width = LoginLicenseDialogV2.getNewButtonSize(previousButton).x;
        previousButton.setLayoutData(formData);

        formData = new FormData();
        formData.top = new FormAttachment(finishButton, 0, SWT.CENTER);
        formData.right = new FormAttachment(previousButton, -TAB_HORIZONTAL_PADDING_LEVEL_2, SWT.LEFT);
        alwaysAsk.setLayoutData(formData);
    }

    /**
     * Shows a message in the page's message line: an error on red, information on green, in white text styled by
     * the given ranges.
     */
    public class ErrorManager {

        private StyledText messageText;

        public void setErrMessage(String message) {
            setErrMessage(message, null);
        }

        public void setErrMessage(String message, List<StyleRange> styleRanges) {
            show(message, styleRanges, ERROR_COLOR);
        }

        public void setInfoMessage(String message, List<StyleRange> styleRanges) {
            show(message, styleRanges, INFO_COLOR);
        }

        private void show(String message, List<StyleRange> styleRanges, Color background) {
            // A null message clears the line, but the colours and font are still applied.
            messageText.setText(message == null ? "" : message); //$NON-NLS-1$
            messageText.setBackground(background);
            messageText.setForeground(LoginLicenseDialogV2.WHITE_COLOR);
            messageText.setFont(LoginLicenseDialogV2.errorFont);
            if (styleRanges != null) {
                // The style ranges index into this message's text and must lie within it, because
                // StyledText rejects ranges past the end.
                messageText.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));
            }
        }
    }
}
