/*
 * Checks that a StyledText shows a JFace document through the adapter. Changes to the document
 * must reach the widget, and range edits in the widget must reach the document.
 */
package org.talend.license.gui.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.text.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class ObjectDocumentAdapterTest {

    @Test
    void theDocumentAndTheWidgetStayInStep() {
        Shell shell = new Shell();
        StyledText text = new StyledText(shell, SWT.MULTI);
        Document document = new Document("KEY");
        ObjectDocumentAdapter adapter = new ObjectDocumentAdapter(3);
        adapter.setDocument(document);
        text.setContent(adapter);
        assertEquals("KEY", text.getText());

        document.set("FIRST\nSECOND");
        assertEquals("FIRST\nSECOND", text.getText());
        assertEquals("SECOND", text.getLine(1));

        // Replacing the first 5 characters, "FIRST", changes the document too.
        text.replaceTextRange(0, 5, "1ST");
        assertEquals("1ST\nSECOND", document.get());
        // setText does not reach the document, which keeps its text.
        text.setText("ONE\nTWO\nTHREE\nFOUR");
        assertEquals("1ST\nSECOND", document.get());
        shell.dispose();
    }
}
