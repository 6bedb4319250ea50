/*
 * Runs a small Swing window that serves files from a chosen directory over HTTP, using the JDK's
 * built-in HttpServer. The static fields hold the server, the running flag, the widgets and the
 * root directory, and the button handlers share them on the event dispatch thread. Browse changes
 * rootDirectory, Start parses the port and binds a server whose FileHandler keeps the root as it
 * was at that moment, and Stop shuts that server down. Picking a new directory while the server
 * runs has no effect until the server is restarted.
 */
package io.github.welritro.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class HttpServerGUI {
    private static HttpServer server;
    /**
     * Guards startServer and stopServer against repeated calls, and the enabled states of the
     * Start and Stop buttons always follow it.
     */
    private static boolean serverRunning = false;
    private static JFrame frame;
    private static JButton startButton;
    private static JButton stopButton;
    private static JButton browseButton;
    private static JLabel directoryLabel;
    private static JTextField portField;
    /**
     * "." is resolved against the process's working directory.
     */
    private static File rootDirectory = new File(".");
    private static final Logger logger = Logger.getLogger(HttpServerGUI.class.getName());

    public static void main(String[] args) {
        // Set logging level to ALL
        System.setProperty("java.util.logging.ConsoleHandler.level", "ALL");
        logger.setLevel(Level.ALL);

        // Swing components must be built on the event dispatch thread, so the window is created
        // there instead of on the main thread.
        SwingUtilities.invokeLater(HttpServerGUI::createAndShowGUI);
    }

    private static void createAndShowGUI() {
        frame = new JFrame("HTTP Server Control");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(720, 480);
        frame.setLayout(new BorderLayout(10, 10));

        JPanel directoryPanel = new JPanel(new BorderLayout(10, 10));
        directoryLabel = new JLabel("Serving Directory: " + rootDirectory.getAbsolutePath());
        browseButton = new JButton("Browse...");
        directoryPanel.add(directoryLabel, BorderLayout.CENTER);
        directoryPanel.add(browseButton, BorderLayout.EAST);

        // Panel to hold port input, positioned under the directory panel
        JPanel portPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        portPanel.add(new JLabel("Port:"), gbc);
        // The same constraints object is reused, so the label takes the first column and the field
        // goes into column 1, with horizontal fill applied only to the field.
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        portField = new JTextField("8080");
        portField.setPreferredSize(new Dimension(100, 24)); // Set the preferred size
        portPanel.add(portField, gbc);

        JPanel buttonPanel = new JPanel();
        startButton = new JButton("Start Server");
        stopButton = new JButton("Stop Server");
        // Stop starts disabled because no server exists until Start succeeds.
        stopButton.setEnabled(false);
        buttonPanel.add(startButton);
        buttonPanel.add(stopButton);

        // Add components to the frame
        frame.add(directoryPanel, BorderLayout.NORTH);
        frame.add(portPanel, BorderLayout.CENTER);
        frame.add(buttonPanel, BorderLayout.SOUTH);

        // Add action listeners
        browseButton.addActionListener(e -> chooseDirectory());
        startButton.addActionListener(e -> startServer());
        stopButton.addActionListener(e -> stopServer());

        frame.setVisible(true);
    }

    private static void chooseDirectory() {
        FileDialog fileDialog = new FileDialog(frame, "Select Directory", FileDialog.LOAD);
        fileDialog.setDirectory(rootDirectory.getAbsolutePath());
        // A LOAD dialog selects files, so the user picks any file and only its containing
        // directory is kept through getDirectory.
        fileDialog.setFile("Choose");
        fileDialog.setVisible(true);
        String selectedDir = fileDialog.getDirectory();
        // A null directory leaves the current root unchanged.
        if (selectedDir != null) {
            rootDirectory = new File(selectedDir);
            directoryLabel.setText("Serving Directory: " + rootDirectory.getAbsolutePath());
            logger.info("Selected directory: " + rootDirectory.getAbsolutePath());
        }
    }

    private static void startServer() {
        if (serverRunning) {
            JOptionPane.showMessageDialog(frame, "Server is already running.");
            return;
        }

        int port;
        try {
            // For example, " 8080 " trims to 8080, while "70000" parses but fails the range check,
            // and is rethrown so both cases reach the same message.
            port = Integer.parseInt(portField.getText().trim());
            if (port < 1 || port > 65535) {
                throw new NumberFormatException("Port number out of range");
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(frame, "Invalid port number. Please enter a number between 1 and 65535.");
            return;
        }

        try {
            // The address has no host, so the server binds every local interface, and a backlog of
            // 0 uses the system default; a bind failure such as a port in use throws IOException
            // and leaves the running state untouched.
            server = HttpServer.create(new InetSocketAddress(port), 0);
            // The "/" context matches every request path.
            server.createContext("/", new FileHandler(rootDirectory));
            server.start();
            serverRunning = true;
            startButton.setEnabled(false);
            stopButton.setEnabled(true);
            logger.info("Server started on port " + port);
            JOptionPane.showMessageDialog(frame, "Server started on port " + port);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Failed to start server", e);
            JOptionPane.showMessageDialog(frame, "Failed to start server: " + e.getMessage());
        }
    }

    private static void stopServer() {
        if (!serverRunning) {
            JOptionPane.showMessageDialog(frame, "Server is not running.");
            return;
        }

        if (server != null) {
            // A delay of 0 stops at once, without waiting for open exchanges to finish.
            server.stop(0);
            serverRunning = false;
            startButton.setEnabled(true);
            stopButton.setEnabled(false);
            logger.info("Server stopped.");
            JOptionPane.showMessageDialog(frame, "Server stopped.");
        }
    }

    static class FileHandler implements HttpHandler {
        private final Path rootPath;

        public FileHandler(File rootDirectory) {
            this.rootPath = rootDirectory.toPath();
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String requestPath = exchange.getRequestURI().getPath();
            // Without removing the leading slash, resolve would treat the path as absolute and
            // replace the root; with it, "/docs/a.txt" becomes root/docs/a.txt.
            if (requestPath.startsWith("/")) {
                requestPath = requestPath.substring(1);
            }
            Path filePath = rootPath.resolve(requestPath).normalize();
            logger.info("Requested file path: " + filePath.toAbsolutePath().toString());
            // Only serve files that stay inside the served directory
            boolean insideRoot = filePath.toAbsolutePath().normalize()
                    .startsWith(rootPath.toAbsolutePath().normalize());
            // The check compares whole path components, so "/../secret" normalizes to the root's
            // parent and fails. Missing files and directories also get a 404.
            if (insideRoot && Files.exists(filePath) && !Files.isDirectory(filePath)) {
                // A null result from the installed type detectors falls back to a generic binary
                // type.
                String contentType = Files.probeContentType(filePath);
                if (contentType == null) {
                    contentType = "application/octet-stream";
                }
                // The whole file is read into memory so its exact length is known for
                // Content-Length.
                byte[] response = Files.readAllBytes(filePath);
                exchange.getResponseHeaders().add("Content-Type", contentType);
                // Headers must be sent before the body is written, and a positive length fixes
                // Content-Length.
                exchange.sendResponseHeaders(200, response.length);
                logger.info("Served file: " + filePath.toAbsolutePath().toString());
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(response);
                }
            } else {
                String response = "File not found";
                // The character count equals the byte count only because this message is plain
                // ASCII.
                exchange.sendResponseHeaders(404, response.length());
                logger.warning("File not found: " + filePath.toAbsolutePath().toString());
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(response.getBytes());
                }
            }
        }
    }
}
