package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for an NTP server: answers SNTP requests on UDP 127.0.0.1 with this machine's clock,
 * as a stratum 1 server, and keeps the address of each client.
 */
public class SntpServer {
    private static final long SECONDS_1900_TO_1970 = 2208988800L;
    private final DatagramSocket socket;
    public final List<String> clients = new CopyOnWriteArrayList<>();

    /** The port is fixed at 123 by the launcher's NTP client. */
    public SntpServer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread thread = new Thread(this::serve, "stand-in SNTP");
        thread.setDaemon(true);
        thread.start();
    }

    private static void writeTime(byte[] buffer, int offset, long millis) {
        long seconds = millis / 1000 + SECONDS_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buffer[offset + i] = (byte) (seconds >> (24 - 8 * i));
            buffer[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                long now = System.currentTimeMillis();
                byte[] reply = new byte[48];
                // A real SNTP server copies the request's version number (3 or 4) and turns only
                // client-mode requests into server replies, but this stub always answers version
                // 4, server mode, to any datagram it receives.
                reply[0] = (byte) ((4 << 3) | 4);   // no leap warning, version 4, server mode
                reply[1] = 1;                          // stratum 1
                reply[2] = request[2];
                reply[3] = (byte) -20;
                System.arraycopy("LOCL".getBytes(), 0, reply, 12, 4);
                writeTime(reply, 16, now);
                System.arraycopy(request, 40, reply, 24, 8);  // originate = the client's transmit time
                writeTime(reply, 32, now);
                writeTime(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                clients.add(packet.getAddress().getHostAddress());
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.out.println("[stub sntp] " + e);
                }
            }
        }
    }

    public void stop() {
        socket.close();
    }
}
