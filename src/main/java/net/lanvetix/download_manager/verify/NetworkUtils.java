/*
 * Tests whether a TCP connection to a given host and port can be opened.
 */
package net.lanvetix.download_manager.verify;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class NetworkUtils {
    /**
     * Standard TCP port numbers to pass as the port argument.
     */
    public static final int SSH = 22;
    public static final int FTP = 21;
    public static final int HTTP = 80;
    public static final int SSL = 443;

    /**
     * Returns true only if the socket connects; an unknown host or any other IOException gives
     * false. The connection is closed straight away.
     */
    public static boolean isHostReachable(String host, int port) {
        boolean isAvailable;
        try (Socket socket = new Socket(host, port)) {
            isAvailable = true;
            socket.close();
        } catch (UnknownHostException Unknown) {
            isAvailable = false;
            Unknown.printStackTrace();
        }
        catch (IOException IOE) {
            isAvailable = false;
            IOE.printStackTrace();
        }
        return isAvailable;
    }
}
