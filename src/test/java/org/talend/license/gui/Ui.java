/*
 * Simulates user input by calling widgets and their listeners directly on the UI thread, with no
 * real mouse or keyboard. answer() polls the display on a timer while an action runs, so windows
 * that a blocking call opens can be read and answered. The other helpers find widgets by walking
 * the control tree depth-first, and texts flattens what a tree shows into lines that the tests
 * search.
 */
package org.talend.license.gui;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Drives the dialogs as a user would: the texts a window shows, clicks on buttons, and answers to the windows that
 * an action opens.
 */
public class Ui {

    /**
     * Runs the action; each window that opens meanwhile has its texts kept, then gets the next answer (a window
     * left without one is closed). Returns the texts of those windows, in order.
     */
    @SafeVarargs
    public static List<String> answer(Runnable action, Consumer<Shell>... answers) {
        // Shells that exist before the action are never read or answered.
        Display display = Display.getDefault();
        Set<Shell> before = new HashSet<>(Arrays.asList(display.getShells()));
        LinkedList<Consumer<Shell>> pending = new LinkedList<>(Arrays.asList(answers));
        List<String> seen = new ArrayList<>();
        // Held in an array so the anonymous poller sees it turn false once the action returns; the
        // poller then stops rescheduling.
        boolean[] running = { true };
        Runnable poll = new Runnable() {

            @Override
            public void run() {
                // Stops for good once the action has returned or the display is gone.
                if (!running[0] || display.isDisposed()) {
                    return;
                }
                if (opening()) {
                    // a shell still opening dispatches events; a user answers it once open() has returned
                    display.timerExec(50, this);
                    return;
                }
                // Each new visible shell is added to before, so it is handled only once even
                // though polling goes on every 50 ms.
                for (Shell shell : display.getShells()) {
                    if (!before.contains(shell) && shell.isVisible()) {
                        before.add(shell);
                        // Texts are taken before the answer runs, so they show the window as it
                        // opened.
                        seen.add(texts(shell));
                        try {
                            if (!pending.isEmpty()) {
                                pending.removeFirst().accept(shell);
                            }
                        } catch (Throwable e) {
                            seen.add("answer failed: " + e);
                        }
                        // Once the answers run out, every new window is closed, including the one
                        // the last answer went to if it is still open. With one answer and two
                        // windows, the first is answered and then closed, and the second is closed
                        // unanswered.
                        if (!shell.isDisposed() && pending.isEmpty()) {
                            shell.close();
                        }
                    }
                }
                display.timerExec(50, this);
            }
        };
        // Timers fire only while the display dispatches events, so the action must run an event
        // loop, such as a blocking open(), for any window to be answered.
        display.timerExec(50, poll);
        try {
            action.run();
        } finally {
            // Cleared even when the action throws, so a leftover timer does nothing in later
            // tests.
            running[0] = false;
        }
        return seen;
    }

    /**
     * True while this thread is inside Shell.open or Shell.setVisible, that is, when the poller
     * was reached from events dispatched while a shell opens.
     */
    private static boolean opening() {
        return Arrays.stream(Thread.currentThread().getStackTrace())
                .anyMatch(frame -> frame.getClassName().equals(Shell.class.getName())
                        && (frame.getMethodName().equals("open") || frame.getMethodName().equals("setVisible")));
    }

    /**
     * An answer: press the button of that label.
     */
    public static Consumer<Shell> press(String label) {
        return shell -> click(control(shell, label));
    }

    /**
     * A click on a button or link; a radio button takes the selection from its siblings.
     */
    public static void click(Control control) {
        // Radio buttons under the same parent are cleared first, so only the clicked one stays
        // selected.
        if ((control.getStyle() & SWT.RADIO) != 0) {
            for (Control sibling : control.getParent().getChildren()) {
                if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
                    ((Button) sibling).setSelection(false);
                }
            }
        }
        // A check box is set, never toggled, so clicking a checked box leaves it checked.
        if ((control.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
            ((Button) control).setSelection(true);
        }
        // Listeners get a bare Selection event with no fields set.
        control.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * The button or link of that label.
     */
    public static Control control(Control root, String label) {
        for (Control child : all(root)) {
            String text = child instanceof Button ? ((Button) child).getText()
                    : child instanceof Link ? ((Link) child).getText() : null;
            // Tags and ampersands are removed before comparing, so "<a>Network settings</a>" and
            // "&OK" match "Network settings" and "OK". The first match in depth-first order wins.
            if (text != null && text.replaceAll("<[^>]*>|&", "").equals(label)) {
                return child;
            }
        }
        throw new AssertionError("No button " + label + " in " + texts(root));
    }

    /**
     * Drops the file on the control, as a file manager does.
     */
    public static void drop(Control target, File file) throws Exception {
        // The control must carry a DropTarget under that key, or the loop below fails on null.
        DropTarget dropTarget = (DropTarget) target.getData(DND.DROP_TARGET_KEY);
        // DNDEvent is not public, so it is built by reflection.
        Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        dndEvent.setAccessible(true);
        Event event = (Event) dndEvent.newInstance();
        event.widget = dropTarget;
        event.display = target.getDisplay();
        // File drops carry a String array of paths.
        event.data = new String[] { file.getPath() };
        Constructor<DropTargetEvent> drop = DropTargetEvent.class.getDeclaredConstructor(dndEvent.getDeclaringClass());
        drop.setAccessible(true);
        for (DropTargetListener listener : dropTarget.getDropListeners()) {
            // Only drop() is called; dragEnter and dragOver are skipped, so listeners see no
            // earlier event.
            listener.drop(drop.newInstance(event));
        }
    }

    public static Text text(Control control, int index) {
        return find(control, Text.class, index);
    }

    public static <T extends Control> T find(Control control, Class<T> type, int index) {
        // The index counts matches of that type in depth-first order, the control itself first; an
        // index past the last match throws.
        return all(control).stream().filter(type::isInstance).map(type::cast).toList().get(index);
    }

    /**
     * The texts the control shows, its children's included, one a line.
     */
    public static String texts(Control control) {
        // A shell's title comes first, on its own line.
        StringBuilder texts = new StringBuilder(control instanceof Shell ? ((Shell) control).getText() + "\n" : "");
        for (Control child : all(control)) {
            // Only these widget types add text; a CCombo adds each item on its own line, and any
            // other widget adds nothing.
            String text = child instanceof Label ? ((Label) child).getText()
                    : child instanceof CLabel ? ((CLabel) child).getText()
                    : child instanceof Text ? ((Text) child).getText()
                    : child instanceof StyledText ? ((StyledText) child).getText()
                    : child instanceof Link ? ((Link) child).getText()
                    : child instanceof Button ? ((Button) child).getText()
                    : child instanceof Group ? ((Group) child).getText()
                    : child instanceof CCombo ? String.join("\n", ((CCombo) child).getItems()) : null;
            // Empty texts add no line.
            if (text != null && !text.isEmpty()) {
                texts.append(text).append('\n');
            }
        }
        return texts.toString();
    }

    private static List<Control> all(Control control) {
        // Pre-order: each control comes before its children, and children keep getChildren order.
        List<Control> all = new ArrayList<>(List.of(control));
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                all.addAll(all(child));
            }
        }
        return all;
    }
}
