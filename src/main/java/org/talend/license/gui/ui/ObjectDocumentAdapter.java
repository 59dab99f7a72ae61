/*
 * Bridges a JFace IDocument and an SWT StyledText. The widget reads text, lines and offsets from
 * the document through this adapter and writes its edits back through replaceTextRange. The
 * adapter listens to the document and turns each change into a textChanging event before it and a
 * textChanged event after it. setDocument must run before any read or edit, since those methods
 * use the document field. A BadLocationException from the document is rethrown as
 * IllegalArgumentException.
 */
package org.talend.license.gui.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentAdapter;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.custom.TextChangeListener;
import org.eclipse.swt.custom.TextChangedEvent;
import org.eclipse.swt.custom.TextChangingEvent;

/**
 * Shows a document in a StyledText and keeps both in step: a change made to the document, such as a loaded
 * licence, reaches the widget, and typing in the widget changes the document. An edit typed or pasted in the widget
 * that would leave more than maxLines lines is not taken.
 */
public class ObjectDocumentAdapter implements IDocumentAdapter, IDocumentListener {

    private final int maxLines;

    private IDocument document;

    /**
     * Widget listeners. Each notification loop iterates a copy, so a listener may add or remove
     * listeners while it is being notified.
     */
    private final List<TextChangeListener> listeners = new ArrayList<TextChangeListener>();

    public ObjectDocumentAdapter(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    public void setDocument(IDocument newDocument) {
        if (document != null) {
            document.removeDocumentListener(this);
        }
        document = newDocument;
        document.addDocumentListener(this);
        for (TextChangeListener listener : new ArrayList<TextChangeListener>(listeners)) {
            // textSet tells the widget that the whole text was swapped and must be re-read from
            // the new document.
            listener.textSet(new TextChangedEvent(this));
        }
    }

    @Override
    public void addTextChangeListener(TextChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeTextChangeListener(TextChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getCharCount() {
        return document.getLength();
    }

    @Override
    public String getLine(int lineIndex) {
        try {
            return document.get(document.getLineOffset(lineIndex), document.getLineLength(lineIndex)
                    - lengthOf(document.getLineDelimiter(lineIndex)));
        } catch (BadLocationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int lengthOf(String delimiter) {
        return delimiter == null ? 0 : delimiter.length();
    }

    @Override
    public int getLineAtOffset(int offset) {
        try {
            return document.getLineOfOffset(offset);
        } catch (BadLocationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int getLineCount() {
        return document.getNumberOfLines();
    }

    @Override
    public String getLineDelimiter() {
        return TextUtilities.getDefaultLineDelimiter(document);
    }

    @Override
    public int getOffsetAtLine(int lineIndex) {
        try {
            return document.getLineOffset(lineIndex);
        } catch (BadLocationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String getTextRange(int start, int length) {
        try {
            return document.get(start, length);
        } catch (BadLocationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void replaceTextRange(int start, int replaceLength, String text) {
        try {
            // Computes the line count after the edit: current lines, minus the lines the replaced
            // range spans, plus the delimiters in the new text, plus one. Example: in a 3-line
            // document, replacing a range inside one line with "x\ny" gives 3 - 1 + 1 + 1 = 4
            // lines.
            int lines = document.getNumberOfLines() - document.getNumberOfLines(start, replaceLength)
                    + document.computeNumberOfLines(text) + 1;
            // An edit that would exceed maxLines is dropped silently. The document is not touched,
            // so no event fires and the widget keeps the old text.
            if (lines <= maxLines) {
                document.replace(start, replaceLength, text);
            }
        } catch (BadLocationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void setText(String text) {
        replaceTextRange(0, document.getLength(), text);
    }

    @Override
    public void documentAboutToBeChanged(DocumentEvent event) {
        TextChangingEvent changing = new TextChangingEvent(this);
        changing.start = event.getOffset();
        changing.replaceCharCount = event.getLength();
        // A pure deletion may arrive with null text; using the empty string keeps newCharCount and
        // newLineCount at 0.
        changing.newText = event.getText() == null ? "" : event.getText(); //$NON-NLS-1$
        changing.newCharCount = changing.newText.length();
        try {
            // SWT counts replaced line breaks, not lines, so one is taken off the number of lines
            // the range spans. The document is still unchanged at this point, so the old range is
            // what gets measured.
            changing.replaceLineCount = document.getNumberOfLines(event.getOffset(), event.getLength()) - 1;
        } catch (BadLocationException e) {
            throw new IllegalArgumentException(e);
        }
        changing.newLineCount = document.computeNumberOfLines(changing.newText);
        for (TextChangeListener listener : new ArrayList<TextChangeListener>(listeners)) {
            listener.textChanging(changing);
        }
    }

    @Override
    public void documentChanged(DocumentEvent event) {
        for (TextChangeListener listener : new ArrayList<TextChangeListener>(listeners)) {
            listener.textChanged(new TextChangedEvent(this));
        }
    }
}
