/*
 * Stand-in for the emulator's installer service, which installs what the app downloaded into
 * installCache, uninstalls packages and restarts the system. This one only answers the protocol:
 * it reads one command per connection (the app writes it without a newline, then waits for a
 * line), answers "reply:success" to installer:install and installer:uninstall-..., nothing to
 * installer:restart, and prints every command it gets.
 *
 * Alone: java stubs/ControlServer.java [PORT]   (127.0.0.1, port 21509 unless given)
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ControlServer implements Closeable {

    /** Every command received, in order. */
    public final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final ServerSocket server = new ServerSocket();

    public ControlServer(int port) throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "ControlServer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream input = socket.getInputStream();
                byte[] buffer = new byte[4096];
                int length = input.read(buffer);
                if (length <= 0) {
                    continue;
                }
                String command = new String(buffer, 0, length, StandardCharsets.UTF_8).trim();
                System.out.println("installer service got: " + command);
                commands.add(command);
                if (command.equals("installer:install") || command.startsWith("installer:uninstall-")) {
                    socket.getOutputStream().write("reply:success\n".getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 21509;
        new ControlServer(port);
        System.out.println("installer service stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
