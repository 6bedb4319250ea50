/*
 * Tests the Swing HTTP server control window end to end. It opens the window once through main,
 * finds its components by type and text, and clicks buttons on the event thread. Each click's
 * result is read from the message dialog it raises, and served files are checked with
 * HttpURLConnection on localhost. The frame and the temp directory are shared static state. Every
 * test that starts the server stops it before finishing, so the next test finds Start enabled.
 */
package io.github.welritro.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// Drives the real window that HttpServerGUI.main opens; needs a display (xvfb-run -a).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HttpServerGUITest {
    /**
     * Static, so one temp directory is created for the class and shared by every test; files
     * written by one test stay visible to the tests after it.
     */
    @TempDir
    static Path tmp;
    /**
     * Set once by openWindow; every component lookup searches inside it.
     */
    private static JFrame frame;

    @BeforeAll
    static void openWindow() throws Exception {
        HttpServerGUI.main(new String[0]);
        // Polling allows main to return before the frame is showing; await fails after about ten
        // seconds if no frame with this title appears.
        frame = (JFrame) await(() -> Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && "HTTP Server Control".equals(f.getTitle())).findFirst().orElse(null));
    }

    /**
     * Only this test has an order, and unannotated tests sort after it, so it sees the defaults
     * before other tests change the directory or port.
     */
    @Test
    @Order(1)
    void windowOpensWithDefaults() {
        // The default served directory is the working directory, in the form File(".") gives,
        // which ends in a dot.
        assertEquals("Serving Directory: " + new File(".").getAbsolutePath(), label().getText());
        assertEquals("8080", portField().getText());
        assertTrue(button("Start Server").isEnabled());
        assertFalse(button("Stop Server").isEnabled());
    }

    @Test
    void browseChoosesServedDirectory() throws Exception {
        File dir = Files.createDirectories(tmp.resolve("chosen")).toFile();
        choose(dir);
        assertEquals("Serving Directory: " + dir.getAbsolutePath(), label().getText());
    }

    @Test
    void startRefusesBadAndBusyPorts() throws Exception {
        String invalid = "Invalid port number. Please enter a number between 1 and 65535.";
        assertEquals(invalid, start("abc"));
        // 65536 is one above the highest TCP port, so it is refused like non-numeric text.
        assertEquals(invalid, start(65536));
        // Port 0 binds an ephemeral port held open for the block, so starting on it must fail to
        // bind.
        try (ServerSocket busy = new ServerSocket(0)) {
            assertTrue(start(busy.getLocalPort()).startsWith("Failed to start server: "));
        }
        int port = freePort();
        assertEquals("Server started on port " + port, start(port));
        assertFalse(button("Start Server").isEnabled());
        assertTrue(button("Stop Server").isEnabled());
        click("Stop Server");
    }

    @Test
    void servesFilesAndRefusesTheRest() throws Exception {
        // Creating root/sub and taking its parent makes both directories in one call.
        Path root = Files.createDirectories(tmp.resolve("root/sub")).getParent();
        Files.writeString(root.resolve("index.html"), "<p>hi</p>");
        Files.writeString(root.resolve("sub/data"), "bytes");
        // Written beside the served root, not inside it, so the /../secret.txt request checks that
        // paths cannot climb out.
        Files.writeString(tmp.resolve("secret.txt"), "outside");
        choose(root.toFile());
        int port = freePort();
        start(port);
        try {
            HttpURLConnection page = get(port, "/index.html");
            assertEquals(200, page.getResponseCode());
            assertEquals("text/html", page.getContentType());
            assertEquals("<p>hi</p>", new String(page.getInputStream().readAllBytes()));
            HttpURLConnection data = get(port, "/sub/data");
            assertEquals("application/octet-stream", data.getContentType());
            assertEquals("bytes", new String(data.getInputStream().readAllBytes()));
            // A missing file, a subdirectory, the root and an escaping path must all give the same
            // 404 reply.
            for (String path : new String[] {"/missing.txt", "/sub", "/", "/../secret.txt"}) {
                HttpURLConnection refused = get(port, path);
                assertEquals(404, refused.getResponseCode(), path);
                // For error statuses the body comes from getErrorStream; getInputStream would
                // throw.
                assertEquals("File not found", new String(refused.getErrorStream().readAllBytes()));
            }
        } finally {
            // In finally so a failed assertion still stops the server and leaves Start enabled for
            // later tests.
            click("Stop Server");
        }
    }

    @Test
    void stopClosesThePortAndStartWorksAgain() throws Exception {
        int port = freePort();
        start(port);
        assertEquals("Server stopped.", click("Stop Server"));
        assertTrue(button("Start Server").isEnabled());
        assertFalse(button("Stop Server").isEnabled());
        // getResponseCode makes the actual connection, which must be refused once the port is
        // closed.
        assertThrows(ConnectException.class, () -> get(port, "/").getResponseCode());
        // Starting again on the same port shows stop released the bound socket.
        assertEquals("Server started on port " + port, start(port));
        click("Stop Server");
    }

    private static void choose(File dir) throws Exception {
        // invokeLater, because the modal dialog blocks doClick; invokeAndWait would block the test
        // thread until the dialog closed.
        SwingUtilities.invokeLater(button("Browse...")::doClick);
        FileDialog dialog = await(() -> showing(FileDialog.class));
        // The directory is set before hiding, so it is what the dialog reports once closed.
        dialog.setDirectory(dir.getPath());
        dialog.setVisible(false);
        // Returning dir only serves as a non-null marker; this waits until the label shows the new
        // path.
        await(() -> label().getText().endsWith(dir.getAbsolutePath()) ? dir : null);
    }

    /**
     * Takes Object so both text such as "abc" and integer ports can be typed via String.valueOf.
     */
    private static String start(Object port) throws Exception {
        portField().setText(String.valueOf(port));
        return click("Start Server");
    }

    // Clicks a button and returns the message of the dialog it shows, closing the dialog.
    private static String click(String text) throws Exception {
        SwingUtilities.invokeLater(button(text)::doClick);
        JDialog dialog = await(() -> showing(JDialog.class));
        Object message = ((JOptionPane) find(dialog, JOptionPane.class::isInstance)).getMessage();
        // Disposed synchronously so the next showing call cannot find this same dialog again.
        SwingUtilities.invokeAndWait(dialog::dispose);
        return message.toString();
    }

    private static HttpURLConnection get(int port, String path) throws IOException {
        // No request is sent until a response method such as getResponseCode is called.
        return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    }

    /**
     * Port 0 lets the system pick a free port, which closing the socket releases for the test to
     * use.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static JButton button(String text) {
        return (JButton) find(frame, c -> c instanceof JButton && text.equals(((JButton) c).getText()));
    }

    private static JLabel label() {
        return (JLabel) find(frame, c -> c instanceof JLabel && ((JLabel) c).getText().startsWith("Serving Directory: "));
    }

    private static JTextField portField() {
        return (JTextField) find(frame, JTextField.class::isInstance);
    }

    /**
     * Depth-first: each child is tested before its descendants, and the first match wins; null
     * means nothing matched.
     */
    private static Component find(Container parent, Predicate<Component> match) {
        for (Component child : parent.getComponents()) {
            Component found = match.test(child) ? child
                    : child instanceof Container ? find((Container) child, match) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Window> T showing(Class<T> type) {
        // Null when no such window is showing, which keeps await polling.
        return Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing())
                .map(type::cast).findFirst().orElse(null);
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // 200 tries with 50 ms sleeps give about ten seconds before failing.
        for (int i = 0; i < 200; i++) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for the window");
    }
}
