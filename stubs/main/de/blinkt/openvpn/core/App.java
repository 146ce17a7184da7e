// Stand-in for de.blinkt.openvpn.core.App of the OpenVPN core module, which no registry here
// serves: only the connection state fields that the screens read and write.
package de.blinkt.openvpn.core;

public class App {
    public static boolean isStart = false;
    /** Above 0 while connecting or connected; 2 when connected. */
    public static int connection_status = 0;
    public static boolean restartConnection = false;
    public static boolean hasFile = false;
    public static boolean abortConnection = false;
}
