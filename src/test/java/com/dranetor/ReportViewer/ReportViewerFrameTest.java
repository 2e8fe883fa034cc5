/*
 * Runs ReportViewerFrame in real Swing windows through its public main and its menus, then checks
 * the viewer's report name, its parameters, the dialogs and the calls that reach the platform
 * adapter. Every look at Swing state goes through onEDT, so it runs on the event dispatch thread,
 * and waitFor retries such a look until it returns something other than null. Tests find the
 * frame, dialogs and choosers by scanning Window.getWindows, and closeWindows disposes them after
 * each test so the next test cannot pick up an old frame. The exit test runs ExitProbe in a child
 * JVM, because quitting ends the whole process.
 */
package com.dranetor.ReportViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torvevia.crystalreports.viewer.applet.ViewerStrings;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the jobs of the Report Viewer in real windows: start, open a file or URL, About, exit and hyperlinks.
 */
public class ReportViewerFrameTest {

    /** Holds the report files of a test. */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Disposes the windows a test left open. */
    @After
    public void closeWindows() throws Exception {
        // Disposal runs on the event thread and finishes before the next test begins, so
        // showingFrame never finds a frame left from an earlier test.
        EventQueue.invokeAndWait(() -> {
            for (final Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /** Job a: with no argument the window opens with its menus and asks at once for a report URL. */
    @Test
    public void startWithoutReportAsksForURL() throws Exception {
        final ReportViewerFrame frame = start();
        assertEquals("Report Viewer", frame.getTitle());
        final JMenuBar menuBar = frame.getJMenuBar();
        assertEquals("File", menuBar.getMenu(0).getText());
        assertEquals("Help", menuBar.getMenu(1).getText());
        waitForDialog("Open Report URL");
    }

    /** Job a: with a report argument the viewer shows it and nothing is asked. */
    @Test
    public void startWithReportShowsItAndAsksNothing() throws Exception {
        final ReportViewerFrame frame = start("/reports/sales.epf");
        // The empty task runs after every event queued before it, so a dialog the frame had posted
        // would already be showing when the next asserts check.
        EventQueue.invokeAndWait(() -> { });
        assertEquals("/reports/sales.epf", frame.viewer.getReportName());
        assertEquals("/reports/sales.epf", frame.viewer.reportLabel.getText());
        assertNull(showingDialog("Open Report URL"));
    }

    /** Job b: the chooser lists folders, .epf and .etf files; a bare name gets .rpt and the parameters are cleared. */
    @Test
    public void openReportFileListsReportsAndAppendsRpt() throws Exception {
        final File report = folder.newFile("old.epf");
        final ReportViewerFrame frame = start(report.getPath());
        frame.viewer.setReportParameters("region=north");
        final JFileChooser chooser = chooseFile(frame);
        // Canonical files are compared because the temporary folder's path can differ from the
        // chooser's path through symbolic links.
        assertEquals(folder.getRoot().getCanonicalFile(), chooser.getCurrentDirectory().getCanonicalFile());
        final FileFilter filter = chooser.getFileFilter();
        assertEquals("Report Files", filter.getDescription());
        assertTrue(filter.accept(folder.newFolder("sub")));
        assertTrue(filter.accept(folder.newFile("a.epf")));
        assertTrue(filter.accept(folder.newFile("B.ETF")));
        assertFalse("no .rpt without the report engine", filter.accept(folder.newFile("c.rpt")));
        assertFalse(filter.accept(folder.newFile("d.txt")));
        EventQueue.invokeAndWait(() -> {
            // The name "sales" has no extension, so the expected report name is the absolute path
            // of sales.rpt in the same folder.
            chooser.setSelectedFile(new File(folder.getRoot(), "sales"));
            chooser.approveSelection();
        });
        final String chosen = new File(folder.getRoot(), "sales.rpt").getAbsolutePath();
        // The frame may apply the chosen file in a later event, so the test polls until the name
        // matches.
        waitUntil(() -> chosen.equals(frame.viewer.getReportName()));
        // Opening the file must have cleared the "region=north" parameters set earlier.
        assertNull(frame.viewer.reportParameters);
    }

    /** Job b: a known extension in any case is kept, and Cancel leaves the report as it was. */
    @Test
    public void openReportFileKeepsKnownExtensionAndCancelKeepsReport() throws Exception {
        final ReportViewerFrame frame = start(folder.newFile("old.epf").getPath());
        final JFileChooser chooser = chooseFile(frame);
        // The upper-case ETF extension counts as known, so the name must equal this exact path
        // with no .rpt added.
        final File q1 = folder.newFile("Q1.ETF");
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(q1);
            chooser.approveSelection();
        });
        waitUntil(() -> q1.getAbsolutePath().equals(frame.viewer.getReportName()));
        final JFileChooser again = chooseFile(frame);
        // A file chooser is modal, so it is cancelled from within an event rather than by waiting
        // for its dialog to return.
        EventQueue.invokeAndWait(() -> again.cancelSelection());
        waitUntil(() -> !again.isShowing());
        // After the chooser hides, this flushes any event it posted, so a late report change would
        // show up in the assert.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(q1.getAbsolutePath(), frame.viewer.getReportName());
    }

    /** Job c: OK needs text in the field; Enter hands the URL to the viewer with its parameters cleared. */
    @Test
    public void openReportURLNeedsTextAndHandsItToViewer() throws Exception {
        final ReportViewerFrame frame = start("http://localhost/old.epf");
        frame.viewer.setReportParameters("region=north");
        final JDialog dialog = openURLDialog(frame);
        final JTextField field = find(dialog, JTextField.class);
        final JButton ok = button(dialog, "OK");
        assertEquals("http://localhost/old.epf", field.getText());
        assertTrue(ok.isEnabled());
        // Clearing the field must disable OK. The field text is set first and a key release
        // follows.
        type(field, "");
        assertFalse(ok.isEnabled());
        // postActionEvent acts like pressing Enter in the field. With no text the dialog must stay
        // open.
        EventQueue.invokeAndWait(() -> field.postActionEvent());
        assertTrue("an empty field is refused", dialog.isShowing());
        type(field, "http://localhost/new.epf");
        assertTrue(ok.isEnabled());
        EventQueue.invokeAndWait(() -> field.postActionEvent());
        waitUntil(() -> "http://localhost/new.epf".equals(frame.viewer.getReportName()));
        assertNull(frame.viewer.reportParameters);
    }

    /** Job c: Cancel, Escape and the close box leave the viewer unchanged. */
    @Test
    public void openReportURLCancelPathsKeepReport() throws Exception {
        final ReportViewerFrame frame = start("http://localhost/old.epf");
        // Path 0 clicks Cancel, path 1 presses Escape in the field and path 2 sends the close
        // box's WINDOW_CLOSING.
        for (int path = 0; path < 3; path++) {
            final JDialog dialog = openURLDialog(frame);
            final JTextField field = find(dialog, JTextField.class);
            type(field, "http://localhost/other.epf");
            // The lambda needs an effectively final copy of the loop counter.
            final int cancelPath = path;
            EventQueue.invokeAndWait(() -> {
                if (cancelPath == 0) {
                    button(dialog, "Cancel").doClick();
                } else if (cancelPath == 1) {
                    // A KEY_PRESSED for Escape is dispatched straight to the field, so it reaches
                    // the same key bindings that a real key press would.
                    field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE,
                                                     KeyEvent.CHAR_UNDEFINED));
                } else {
                    dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
                }
            });
            waitUntil(() -> !dialog.isShowing());
            EventQueue.invokeAndWait(() -> { });
            // Each cancel path must keep old.epf, even though other.epf was typed.
            assertEquals("path " + path, "http://localhost/old.epf", frame.viewer.getReportName());
        }
    }

    /** Job d: the About box shows icon, name, build and copyright, centred; Escape hides it and it opens again. */
    @Test
    public void aboutShowsNameAndIconCentredAndReopens() throws Exception {
        final ReportViewerFrame frame = start("/reports/sales.epf");
        final JMenuItem about = frame.getJMenuBar().getMenu(1).getItem(0);
        assertEquals("About Report Viewer", about.getText());
        EventQueue.invokeAndWait(() -> about.doClick());
        final JDialog dialog = waitForDialog("About Report Viewer");
        final ViewerStrings strings = frame.viewer.getViewerStrings();
        final StringBuilder text = new StringBuilder();
        int iconWidth = 0;
        // findAll also finds nested labels. Icon widths are summed across them, so the check
        // passes only if the icons add up to 32 pixels.
        for (final JLabel label : findAll(dialog, JLabel.class)) {
            text.append(label.getText());
            iconWidth += label.getIcon() == null ? 0 : label.getIcon().getIconWidth();
        }
        assertEquals(32, iconWidth);
        assertTrue(text.toString().contains("Report Viewer"));
        assertTrue(text.toString().contains(strings.buildNumber));
        assertTrue(text.toString().contains(strings.copyright));
        // The centres may differ by up to 10 pixels.
        final Rectangle f = frame.getBounds();
        final Rectangle d = dialog.getBounds();
        // A window manager may still move either window by its decorations.
        assertEquals(f.getCenterX(), d.getCenterX(), 10);
        assertEquals(f.getCenterY(), d.getCenterY(), 10);
        EventQueue.invokeAndWait(() -> {
            // Escape goes to the root pane, where dialogs usually bind their close key.
            dialog.getRootPane().dispatchEvent(new KeyEvent(dialog.getRootPane(), KeyEvent.KEY_PRESSED, 0, 0,
                                                            KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
        });
        waitUntil(() -> !dialog.isShowing());
        EventQueue.invokeAndWait(() -> about.doClick());
        // The check polls the same dialog object, so the second click must show that instance
        // again, not a new one.
        waitUntil(dialog::isShowing);
    }

    /** Job e: File > Exit and the close box stop and destroy the viewer and end the process with status 0. */
    @Test
    public void exitAndCloseBoxStopViewerAndEndWithZero() throws Exception {
        for (final String way : new String[] { "exit", "close" }) {
            // The child uses this JVM's java binary and class path and runs ExitProbe with "exit"
            // or "close". Stdout and stderr are merged.
            final Process child = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                                     "-cp", System.getProperty("java.class.path"),
                                                     ExitProbe.class.getName(), way).redirectErrorStream(true).start();
            // The parent waits up to 60 seconds. ExitProbe ends itself with status 3 after 30
            // seconds, so a quit that never happens shows up as a wrong status.
            assertTrue(way, child.waitFor(60, TimeUnit.SECONDS));
            final String output = new String(readAll(child), "UTF-8");
            assertEquals(way + ": " + output, 0, child.exitValue());
            // The probe's shutdown hook prints this line. running=false means stop ran, and
            // components=0 means destroy removed the viewer's components.
            assertTrue(way + ": " + output, output.contains("running=false components=0"));
        }
    }

    /** Job f: a clicked hyperlink reaches the adapter's openURL only when the adapter can open URLs. */
    @Test
    public void hyperlinkReachesAdapterOnlyWhenItCanOpenURLs() throws Exception {
        for (final boolean canOpen : new boolean[] { true, false }) {
            final List<URL> opened = new ArrayList<URL>();
            final String[] args = { "http://localhost/a.epf" };
            // The frame is built but not yet run, so the adapter field can be replaced before
            // anything reads it.
            final ReportViewerFrame frame = onEDT(() -> new ReportViewerFrame(args));
            // Reflection opens the field so a recording adapter can be put in its place.
            final Field adapter = ReportViewerFrame.class.getDeclaredField("platformAdapter");
            adapter.setAccessible(true);
            // The subclass reports the chosen canOpenURL value and records each URL instead of
            // opening a browser.
            adapter.set(frame, new GenericPlatformAdapter() {
                @Override
                public boolean canOpenURL() {
                    return canOpen;
                }

                @Override
                public void openURL(final URL url) {
                    opened.add(url);
                }
            });
            EventQueue.invokeAndWait(() -> {
                // The click is sent in the same event-thread task as run, so the assert below sees
                // the list after any synchronous listener has filled it.
                frame.run(false);
                final JLabel label = frame.viewer.reportLabel;
                label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
            });
            // One URL is expected when the adapter can open URLs, none when it cannot.
            assertEquals(canOpen ? 1 : 0, opened.size());
            if (canOpen) {
                assertEquals(new URL("http://localhost/a.epf"), opened.get(0));
            }
        }
    }

    /** Run in a child JVM: starts the program and quits it through File > Exit or the close box. */
    public static class ExitProbe {
        /** Starts the program and quits it the way <code>args[0]</code> names: exit or close. */
        public static void main(final String[] args) throws Exception {
            ReportViewerFrame.main(new String[] { "/reports/sales.epf" });
            final ReportViewerFrame frame = waitFor(() -> showingFrame());
            // The hook runs while the JVM shuts down, so it prints the viewer's state at the
            // moment the program ends.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println(
                "running=" + frame.viewer.running + " components=" + frame.viewer.getComponentCount())));
            EventQueue.invokeLater(() -> {
                if (args[0].equals("exit")) {
                    // The File menu's items sit in its popup menu. The search picks Exit by its
                    // action command "exit", not by position.
                    final Container fileMenu = frame.getJMenuBar().getMenu(0).getPopupMenu();
                    for (final JMenuItem item : findAll(fileMenu, JMenuItem.class)) {
                        if (item.getActionCommand().equals("exit")) {
                            item.doClick();
                        }
                    }
                } else {
                    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
                }
            });
            // Nothing else ends the child, so if neither way quits within 30 seconds it exits with
            // status 3 and the parent's status check fails.
            Thread.sleep(30000);
            System.exit(3);
        }
    }

    /**
     * main may show the frame later on the event thread, so the frame is found by polling.
     */
    private static ReportViewerFrame start(final String... args) throws Exception {
        ReportViewerFrame.main(args);
        return waitFor(() -> showingFrame());
    }

    /**
     * Returns the first showing ReportViewerFrame, or null so waitFor keeps polling.
     */
    private static ReportViewerFrame showingFrame() {
        for (final Window window : Window.getWindows()) {
            if (window instanceof ReportViewerFrame && window.isShowing()) {
                return (ReportViewerFrame) window;
            }
        }
        return null;
    }

    private static JFileChooser chooseFile(final ReportViewerFrame frame) throws Exception {
        // invokeLater is used because doClick opens a modal chooser, and invokeAndWait would block
        // this thread until the chooser closed. Item 0 is Open Report File.
        EventQueue.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
        return waitFor(() -> {
            for (final Window window : Window.getWindows()) {
                // Any showing window that contains a JFileChooser counts, whatever kind of window
                // holds it.
                if (window.isShowing() && find(window, JFileChooser.class) != null) {
                    return find(window, JFileChooser.class);
                }
            }
            return null;
        });
    }

    private static JDialog openURLDialog(final ReportViewerFrame frame) throws Exception {
        // Item 1 of the File menu opens the Open Report URL dialog. It is also posted with
        // invokeLater, because the dialog is modal.
        EventQueue.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(1).doClick());
        return waitForDialog("Open Report URL");
    }

    /** Sets the text as a user's typing does, ending with a key release. */
    private static void type(final JTextField field, final String text) throws Exception {
        EventQueue.invokeAndWait(() -> {
            field.setText(text);
            // setText alone fires no key event, so a KEY_RELEASED follows for code that reacts to
            // keys rather than to document changes.
            field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
        });
    }

    private static JDialog waitForDialog(final String title) throws Exception {
        return waitFor(() -> showingDialog(title));
    }

    private static JDialog showingDialog(final String title) {
        for (final Window window : Window.getWindows()) {
            // Only a showing JDialog whose title matches exactly is returned. Otherwise the result
            // is null.
            if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    private static JButton button(final Container container, final String text) {
        for (final JButton button : findAll(container, JButton.class)) {
            if (text.equals(button.getText())) {
                return button;
            }
        }
        return null;
    }

    private static <T extends Component> T find(final Container container, final Class<T> type) {
        final List<T> found = findAll(container, type);
        // Returns the first match in depth-first order, or null when there is none.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends Component> List<T> findAll(final Container container, final Class<T> type) {
        final List<T> found = new ArrayList<T>();
        // Swing components are Containers too, so the recursion visits every descendant, not only
        // panels.
        for (final Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    private static byte[] readAll(final Process process) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        // read blocks until it has data and returns -1 at end of stream, so the loop stops once
        // the child has closed its output.
        for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static <T> T onEDT(final Callable<T> call) throws Exception {
        // The list and the one-slot array carry the result and any exception out of the
        // event-thread lambda.
        final List<T> result = new ArrayList<T>();
        final Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            // The probe's exception is thrown again on the test thread, so the test fails there
            // and not on the event thread.
            throw failure[0];
        }
        // A null result is stored and returned like any other, and waitFor reads it as "not yet".
        return result.get(0);
    }

    private static void waitUntil(final Callable<Boolean> condition) throws Exception {
        // false becomes null, so waitFor keeps polling. true ends the wait.
        waitFor(() -> condition.call() ? Boolean.TRUE : null);
    }

    private static <T> T waitFor(final Callable<T> probe) throws Exception {
        // 200 tries with 50 ms pauses give about 10 seconds, plus the time the probes take, before
        // the "timed out" failure.
        for (int i = 0; i < 200; i++) {
            final T value = onEDT(probe);
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
