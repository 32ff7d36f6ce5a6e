/*
 * Device stand-in for the CPCL label printer. It prints each label that it receives (to standard
 * output, and into labels), and answers the status query (ESC h: one byte, 0x02 paper out,
 * 0x04 cover open) and the battery query (! U1 getvar "power.percent_full": the level in double
 * quotes) from its own state. It serves TCP on this machine's loopback, or any pair of streams.
 *
 *   java -cp target/classes printer.PrinterStandIn PORT [paper-out] [cover-open] [battery=PERCENT]
 */
package printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PrinterStandIn {
    public volatile boolean paperOut, coverOpen;
    public volatile int battery;
    public final List<String> labels = Collections.synchronizedList(new ArrayList<>());

    public PrinterStandIn(boolean paperOut, boolean coverOpen, int battery) {
        this.paperOut = paperOut;
        this.coverOpen = coverOpen;
        this.battery = battery;
    }

    /** Serves one link until its input ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        StringBuilder label = null;
        int b;
        while ((b = in.read()) >= 0) {
            if (b == 0x1B && line.size() == 0) {
                if (in.read() == 'h') {
                    out.write((paperOut ? 0x02 : 0) | (coverOpen ? 0x04 : 0));
                    out.flush();
                }
            } else if (b != '\n') {
                line.write(b);
            } else {
                String text = line.toString(StandardCharsets.UTF_8).replace("\r", "");
                line.reset();
                if (text.equals("! U1 getvar \"power.percent_full\"")) {
                    out.write(("\"" + battery + "\"").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    continue;
                }
                if (text.startsWith("! ")) {
                    label = new StringBuilder();
                }
                if (label != null) {
                    label.append(text).append('\n');
                    if (text.equals("PRINT")) {
                        labels.add(label.toString());
                        System.out.print("Printed label " + labels.size() + ":\n" + label);
                        label = null;
                    }
                }
            }
        }
    }

    /** Serves the link on a thread of its own, and closes both streams when it ends. */
    public Thread attach(InputStream in, OutputStream out) {
        Thread thread = new Thread(() -> {
            try (InputStream input = in; OutputStream output = out) {
                serve(input, output);
            } catch (IOException e) {
                // The link is gone.
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Listens on the loopback address at port (0: any free port); each connection is served. */
    public ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = server.accept();
                    attach(socket.getInputStream(), socket.getOutputStream());
                }
            } catch (IOException e) {
                // The server was closed.
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        List<String> options = Arrays.asList(args);
        int battery = 100;
        for (String option : options) {
            if (option.startsWith("battery=")) {
                battery = Integer.parseInt(option.substring("battery=".length()));
            }
        }
        PrinterStandIn printer = new PrinterStandIn(options.contains("paper-out"), options.contains("cover-open"), battery);
        ServerSocket server = printer.listen(Integer.parseInt(args[0]));
        System.out.println("CPCL printer stand-in listening on " + server.getLocalSocketAddress());
        Thread.currentThread().join();
    }
}
