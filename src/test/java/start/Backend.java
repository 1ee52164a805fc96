package start;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Runs the backend stand-in (stubs/backend/server.py) as its own process on a free loopback port. */
public class Backend implements AutoCloseable {
    private final Process process;
    public final int port;

    public Backend() throws Exception {
        this(0);
    }

    /** @param port a fixed loopback port, or 0 for a free one */
    public Backend(int port) throws Exception {
        File server = new File(System.getProperty("project.basedir", "."), "stubs/backend/server.py");
        process = new ProcessBuilder("python3", server.getPath(), "--port", String.valueOf(port))
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        if (line == null || !line.contains("127.0.0.1:")) {
            process.destroy();
            throw new IllegalStateException("backend did not start: " + line);
        }
        this.port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1).trim());
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the server logs nothing unless BACKEND_LOG is set
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** The address as the user types it into the server settings. */
    public String address() {
        return "127.0.0.1:" + port;
    }

    @Override
    public void close() {
        process.destroy();
    }
}
