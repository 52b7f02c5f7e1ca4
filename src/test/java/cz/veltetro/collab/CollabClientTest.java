/*
 * End-to-end checks that start a separate Java process running CollabServer.java on a free port
 * (commands on that port, files on the next one) before all tests and drive real ConnectFrame,
 * MainFrame and Obrazek windows through their private Swing fields via reflection. Every Swing
 * read or action goes through edt or run, which block on invokeAndWait, and waitFor re-checks a
 * condition on the event thread until the expected chat, user-list, file or whiteboard change
 * arrives. Buttons whose handlers open a modal dialog are pressed with clickLater, so the test
 * thread stays free to find that dialog with dialog() and close it. The static main serves as a
 * second client in its own JVM for the join-and-quit test.
 */
package cz.veltetro.collab;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the real frames, joined as MainFrame.main joins them, against the server stand-in
 * started from stubs/. Needs a display (Xvfb).
 */
public class CollabClientTest {
    /**
     * Shared by all tests: the server process, its command port, and the folder that holds files
     * picked for upload.
     */
    static Process server;
    static int port;
    static File tmp;

    @BeforeClass
    public static void startServer() throws Exception {
        // The target folder has to exist already, or createTempDirectory throws.
        tmp = Files.createTempDirectory(new File("target").toPath(), "uploads").toFile();
        // The probe socket is closed before the port is returned, so the port is only likely to be
        // free when the server binds it.
        port = freePort();
        // Launches the source file directly with this JDK's java, passing the chosen port; the
        // server's output goes to target/server.log.
        server = new ProcessBuilder(java(), "stubs/CollabServer.java", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        // The server binds the command port before the file port, so a successful connection to
        // port+1 means both are listening; this polls 100 times, 100 ms apart, about 10 s.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("localhost", port + 1)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        fail("the server stand-in did not start");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void connectingOpensTheMainFrameWithUsersFilesAndGreeting() throws Exception {
        // The file is uploaded before any client exists, so the new client can only learn about it
        // from the list it receives at start; the header gives the quoted name and a byte count,
        // and "held" is the 4 bytes behind "held.txt(4)".
        try (Socket upload = new Socket("localhost", port + 1)) {
            upload.getOutputStream().write("FILE \"held.txt\" 4\nheld".getBytes());
        }
        MainFrame main = edt(MainFrame::new);
        ConnectFrame form = form(main, "ann", String.valueOf(port));
        click(form, "connectBtn");
        JTextArea log = field(main, "logArea");
        waitFor(() -> main.isVisible() && main.userModel.contains("ann")
                && main.sharedFiles.contains("held.txt(4)") && log.getText().contains("System: Conected!"));
        // A disposed frame is no longer displayable, which shows the form closed itself after
        // connecting.
        assertFalse(form.isDisplayable());
    }

    @Test
    public void failedConnectionShowsAnErrorAndKeepsTheForm() throws Exception {
        // Two different failures: a port just found free, which refuses the connection, and text
        // that fails to parse; both must reach the handler's catch.
        for (String badPort : new String[] {String.valueOf(freePort()), "not a port"}) {
            MainFrame main = edt(MainFrame::new);
            ConnectFrame form = form(main, "nobody", badPort);
            // A plain click would run doClick inside invokeAndWait, and the modal dialog would
            // block this thread until someone closed it.
            clickLater(form, "connectBtn");
            JOptionPane error = dialog(JOptionPane.class);
            assertEquals(JOptionPane.ERROR_MESSAGE, error.getMessageType());
            // Setting a value on the option pane makes its dialog close, the same as pressing OK.
            run(() -> error.setValue(JOptionPane.OK_OPTION));
            assertTrue(form.isVisible());
            assertFalse(main.isVisible());
            run(form::dispose);
        }
    }

    @Test
    public void chatReachesBothClientsAndTheLogWhichClosesWithTheWindow() throws Exception {
        MainFrame a = connect("chatA"), b = connect("chatB");
        JTextArea aText = field(a, "messageTxt"), bText = field(b, "messageTxt");
        // A blank message is sent first; the check after the Enter case confirms that it produced
        // no empty chat line.
        run(() -> aText.setText("  "));
        click(a, "sendBtn");
        run(() -> aText.setText("hello there"));
        click(a, "sendBtn");
        waitForBoth(a, b, "chatA: hello there\n");
        // Non-ASCII characters must survive the round trip through the server unchanged.
        run(() -> aText.setText("dobrý den, čau"));
        click(a, "sendBtn");
        waitForBoth(a, b, "chatA: dobrý den, čau\n");
        // The area already holds the newline that Enter would leave, and only the key listeners
        // receive the release event, which should trigger the send.
        run(() -> {
            bText.setText("by enter\n");
            key(bText, KeyEvent.KEY_RELEASED, KeyEvent.VK_ENTER, '\n');
        });
        waitForBoth(a, b, "chatB: by enter\n");
        assertFalse(((JTextArea) field(a, "logArea")).getText().contains("chatA: \n"));
        String logs = "";
        // Every file in logs/ is joined into one string, because the check below only cares that
        // the line was written to some log.
        for (File f : new File("logs").listFiles()) {
            logs += new String(Files.readAllBytes(f.toPath()));
        }
        assertTrue(logs.contains(": chatA: hello there\r\n"));
        // Switching to dispose first keeps the closing event from applying the frame's own close
        // operation to the test JVM.
        run(() -> {
            a.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            a.dispatchEvent(new WindowEvent(a, WindowEvent.WINDOW_CLOSING));
        });
        // Once the window has closed, the frame's log writer is expected to be closed, so any
        // further write fails.
        assertThrows(IOException.class, () -> a.logFile.write("after close"));
    }

    @Test
    public void userListFollowsAClientThatJoinsAndQuits() throws Exception {
        MainFrame a = connect("stay");
        // Runs this class's main in another JVM with the same class path and a non-ASCII nick, and
        // shows its output in this console.
        Process other = new ProcessBuilder(java(), "-cp", System.getProperty("java.class.path"),
                CollabClientTest.class.getName(), String.valueOf(port), "odchází")
                .redirectOutput(ProcessBuilder.Redirect.INHERIT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try {
            waitFor(() -> a.userModel.contains("stay") && a.userModel.contains("odchází"));
            // The newline unblocks the other process's readLine, and it then presses quit.
            other.getOutputStream().write('\n');
            other.getOutputStream().flush();
            // The other client must end within 20 s with exit code 0.
            assertTrue(other.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, other.exitValue());
        } finally {
            other.destroy();
        }
        waitFor(() -> a.userModel.contains("stay") && !a.userModel.contains("odchází"));
    }

    /** The other client of userListFollowsAClientThatJoinsAndQuits: connects, then quits on a line of input. */
    public static void main(String[] args) throws Exception {
        // No @BeforeClass runs in this JVM, so the command port comes from the arguments.
        port = Integer.parseInt(args[0]);
        MainFrame main = connect(args[1]);
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        click(main, "quitBtn");
    }

    @Test
    public void sendFileSharesItWithEveryClientAndRefusesOtherCharacters() throws Exception {
        MainFrame a = connect("upA"), b = connect("upB");
        // The apostrophe should make the client refuse the file with a message dialog instead of
        // uploading it.
        upload(a, temp("it's.txt", "x".getBytes()));
        JOptionPane refusal = dialog(JOptionPane.class);
        run(() -> refusal.setValue(JOptionPane.OK_OPTION));
        File cancelled = temp("cancelled.txt", "no".getBytes());
        clickLater(a, "sendFileBtn");
        JFileChooser chooser = dialog(JFileChooser.class);
        // A selection followed by a cancel must upload nothing.
        run(() -> {
            chooser.setSelectedFile(cancelled);
            chooser.cancelSelection();
        });
        // Spaces and parentheses are accepted; the 11 bytes of "shared text" show up as "(11)".
        upload(a, temp("up load (1).txt", "shared text".getBytes()));
        for (MainFrame m : new MainFrame[] {a, b}) {
            JTextArea log = field(m, "logArea");
            waitFor(() -> m.sharedFiles.contains("up load (1).txt(11)")
                    && log.getText().contains("System: New file uploaded:up load (1).txt\n"));
            assertFalse(m.sharedFiles.toString().contains("it's") || m.sharedFiles.toString().contains("cancelled"));
        }
    }

    @Test
    public void screenshotsAreSharedUnderNumberedNames() throws Exception {
        MainFrame a = connect("shooter");
        click(a, "sendScreenshotBtn");
        // Waiting for the button to be enabled again before the second click means the next
        // screenshot is numbered 1.
        waitFor(() -> a.sharedFiles.toString().contains("screenshot-shooter-0.png(") && a.screenshotBtn.isEnabled());
        click(a, "sendScreenshotBtn");
        waitFor(() -> a.sharedFiles.toString().contains("screenshot-shooter-1.png("));
    }

    @Test
    public void downloadFetchesTheSameBytesAndEnablesTheButtonsAgain() throws Exception {
        MainFrame a = connect("getter");
        byte[] data = new byte[20000];
        // The fixed seed makes the 20000 bytes repeat on every run, and random binary data checks
        // that no byte is changed on the way.
        new Random(7).nextBytes(data);
        upload(a, temp("dl data (2).bin", data));
        waitFor(() -> a.sharedFiles.contains("dl data (2).bin(20000)") && a.screenshotBtn.isEnabled());
        JList files = field(a, "sharedFilesList");
        // Download with nothing selected must do nothing and leave the button enabled.
        run(files::clearSelection);
        click(a, "jButton1");
        assertTrue(a.downloadBtn.isEnabled());
        File target = new File("sharedfiles/dl data (2).bin");
        // Downloads are saved under sharedfiles/ by their plain name; deleting the file first
        // makes sure the comparison reads the new download.
        target.delete();
        pick(a, "dl data (2).bin(", "jButton1");
        waitFor(() -> a.screenshotBtn.isEnabled() && a.downloadBtn.isEnabled()
                && a.transferProgress.getValue() == 20000 && a.transferProgress.getMaximum() == 20000);
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // A transfer whose connection ends early keeps only the bytes that came.
        try (ServerSocket fake = new ServerSocket(0)) {
            // Each connect finishes before the next one starts, so accept returns the file peer
            // first and the command peer second.
            Socket fileSocket = new Socket("localhost", fake.getLocalPort()), filesPeer = fake.accept();
            Socket commands = new Socket("localhost", fake.getLocalPort()), commandsPeer = fake.accept();
            // Two empty lines, in the form the server uses to end its user and file lists, let the
            // frame start as if both lists were empty.
            commandsPeer.getOutputStream().write("\n\n".getBytes());
            File cut = new File("sharedfiles/cut.bin");
            cut.delete();
            MainFrame b = edt(MainFrame::new);
            run(() -> {
                b.setNick("cut");
                // The file socket is set before the command socket, the same order ConnectFrame
                // uses.
                b.setFileSocket(fileSocket);
                b.setSocket(commands);
            });
            // The header promises 10 bytes, but only 3 are sent before the close: the progress
            // maximum must still read 10, and the file must hold just "abc".
            filesPeer.getOutputStream().write("FILE \"cut.bin\" 10\nabc".getBytes());
            filesPeer.close();
            waitFor(() -> b.transferProgress.getMaximum() == 10 && b.screenshotBtn.isEnabled());
            assertArrayEquals("abc".getBytes(), Files.readAllBytes(cut.toPath()));
        }
    }

    @Test
    public void downloadedPngOpensInTheViewerWhichZoomsAndHidesOnClick() throws Exception {
        MainFrame a = connect("prohlížeč");
        click(a, "sendScreenshotBtn");
        pick(a, "screenshot-prohlížeč-0.png(", "jButton1");
        // A one-element array lets the lambda pass the found window back out.
        Obrazek[] viewer = new Obrazek[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The viewer's title is the file name without the size suffix.
                if (w instanceof Obrazek && w.isVisible() && ((Obrazek) w).getTitle().equals("screenshot-prohlížeč-0.png")) {
                    viewer[0] = (Obrazek) w;
                }
            }
            return viewer[0] != null;
        });
        JLabel picture = field(viewer[0], "jLabel1"), zoom = field(viewer[0], "jLabel3");
        // The base width is read before zooming; each click below runs through invokeAndWait, so
        // label and icon are already updated when it returns.
        int width = edt(() -> picture.getIcon().getIconWidth());
        click(viewer[0], "jButton1");
        assertEquals("2", zoom.getText());
        assertEquals(2 * width, picture.getIcon().getIconWidth());
        click(viewer[0], "jButton2");
        assertEquals("1", zoom.getText());
        assertEquals(width, picture.getIcon().getIconWidth());
        // A single click at (5, 5) on the picture is dispatched to the label, and the viewer
        // should hide.
        run(() -> picture.dispatchEvent(new MouseEvent(picture, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
        assertFalse(viewer[0].isVisible());
    }

    @Test
    public void deleteRemovesTheSelectedFileFromEveryClient() throws Exception {
        MainFrame a = connect("delA"), b = connect("delB");
        upload(a, temp("del (me).txt", "bye".getBytes()));
        // Waits until a's file button is enabled again before starting the next upload.
        waitFor(() -> b.sharedFiles.contains("del (me).txt(3)") && a.fileBtn.isEnabled());
        upload(a, temp("keep.txt", "kept".getBytes()));
        waitFor(() -> b.sharedFiles.contains("keep.txt(4)"));
        run(((JList) field(a, "sharedFilesList"))::clearSelection);
        // Delete with nothing selected is pressed first and must not remove anything.
        click(a, "jButton2");
        pick(a, "del (me).txt(3)", "jButton2");
        // The lists are rebuilt in the server's order, where keep.txt comes after the deleted file.
        for (MainFrame m : new MainFrame[] {a, b}) {
            waitFor(() -> m.sharedFiles.contains("keep.txt(4)") && !m.sharedFiles.contains("del (me).txt(3)"));
        }
    }

    @Test
    public void whiteboardCharactersAppearAtTheEndOfTheOtherBoard() throws Exception {
        MainFrame a = connect("boardA"), b = connect("boardB");
        JTextArea aBoard = field(a, "jTextArea1"), bBoard = field(b, "jTextArea1");
        // b's board already holds "ab", and a's characters must be added after it, giving "abHič".
        run(() -> bBoard.setText("ab"));
        run(() -> {
            // Shift produces no character, so only its press goes out, and it must add nothing to
            // the other board.
            type(aBoard, KeyEvent.VK_SHIFT, KeyEvent.CHAR_UNDEFINED);
            type(aBoard, KeyEvent.VK_H, 'H');
            type(aBoard, KeyEvent.VK_I, 'i');
            type(aBoard, KeyEvent.VK_UNDEFINED, 'č');
        });
        waitFor(() -> bBoard.getText().equals("abHič"));
    }

    /** Hands a key to the component's own key listeners, as a key typed into it reaches them. */
    static void key(Component c, int id, int code, char ch) {
        // Each listener is called directly instead of the event being posted, so the area's own
        // key bindings never run and its text stays as set.
        KeyEvent e = new KeyEvent(c, id, 0, 0, code, ch);
        for (KeyListener l : c.getKeyListeners()) {
            if (id == KeyEvent.KEY_PRESSED) {
                l.keyPressed(e);
            } else if (id == KeyEvent.KEY_TYPED) {
                l.keyTyped(e);
            } else {
                l.keyReleased(e);
            }
        }
    }

    /** A key press, and for a key that types a character, the typed character. */
    static void type(Component c, int code, char ch) {
        key(c, KeyEvent.KEY_PRESSED, code, ch);
        // CHAR_UNDEFINED marks keys that type nothing; the typed event carries VK_UNDEFINED, as
        // AWT's own KEY_TYPED events do.
        if (ch != KeyEvent.CHAR_UNDEFINED) {
            key(c, KeyEvent.KEY_TYPED, KeyEvent.VK_UNDEFINED, ch);
        }
    }

    static void waitForBoth(MainFrame a, MainFrame b, String line) throws Exception {
        // Matches a parenthesised prefix that starts with a non-space, then a space, then the
        // exact line, so chat text containing regex characters is matched literally.
        Pattern shown = Pattern.compile("\\(\\S[^)]*\\) " + Pattern.quote(line));
        for (MainFrame m : new MainFrame[] {a, b}) {
            JTextArea log = field(m, "logArea");
            waitFor(() -> shown.matcher(log.getText()).find());
        }
    }

    static ConnectFrame form(MainFrame main, String nick, String port) throws Exception {
        // The form keeps its default host of localhost; only the nick and port are filled in,
        // after it is shown.
        return edt(() -> {
            ConnectFrame form = new ConnectFrame();
            form.setMainFrame(main);
            form.setVisible(true);
            ((JTextField) field(form, "nickTxt")).setText(nick);
            ((JTextField) field(form, "portTxt")).setText(port);
            return form;
        });
    }

    static MainFrame connect(String nick) throws Exception {
        MainFrame main = edt(MainFrame::new);
        click(form(main, nick, String.valueOf(port)), "connectBtn");
        // Waits only until the frame lists its own nick; the pause afterwards is explained below.
        waitFor(() -> main.userModel.contains(nick));
        // The REFRESH that ends a start makes every client ask for the users again and read the
        // reply at once; a push that came in between would be read as a user line.
        Thread.sleep(500);
        return main;
    }

    static void upload(MainFrame m, File file) throws Exception {
        clickLater(m, "sendFileBtn");
        JFileChooser chooser = dialog(JFileChooser.class);
        run(() -> {
            // Approving the chooser closes it and lets the handler continue with the upload.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** Selects the first shared file entry that starts with prefix and presses the button, in one step. */
    static void pick(MainFrame m, String prefix, String button) throws Exception {
        // Selecting and clicking run in the same event-thread task, so a list rebuild cannot
        // change the selection between them; the search repeats until an entry with the prefix
        // appears.
        JList files = field(m, "sharedFilesList");
        JButton pressed = field(m, button);
        waitFor(() -> {
            for (int i = 0; i < m.sharedFiles.size(); i++) {
                if (m.sharedFiles.get(i).toString().startsWith(prefix)) {
                    files.setSelectedIndex(i);
                    pressed.doClick();
                    return true;
                }
            }
            return false;
        });
    }

    static File temp(String name, byte[] data) throws IOException {
        File f = new File(tmp, name);
        Files.write(f.toPath(), data);
        return f;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T dialog(Class<T> type) throws Exception {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
                        && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
                    found[0] = ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    static void click(Object frame, String button) throws Exception {
        JButton pressed = field(frame, button);
        run(pressed::doClick);
    }

    /** For a button whose handler opens a modal dialog. */
    static void clickLater(Object frame, String button) throws Exception {
        // Returns at once; the modal dialog runs its own event loop, so later edt and run calls
        // still execute while it is open.
        JButton pressed = field(frame, button);
        SwingUtilities.invokeLater(pressed::doClick);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField only searches the object's own class, so the name must be declared in
        // that frame class and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 300 checks, 50 ms apart, about 15 s in all plus the time each check takes.
        for (int i = 0; i < 300; i++) {
            if (edt(condition)) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    static <T> T edt(Callable<T> call) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = call.call();
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        return (T) result[0];
    }

    static void run(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String java() {
        // The same JDK that runs the tests, so both the server source and the second client start
        // with a matching Java.
        return System.getProperty("java.home") + "/bin/java";
    }
}
