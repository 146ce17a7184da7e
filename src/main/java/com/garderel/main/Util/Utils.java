/*
 * Static helpers over one private SharedPreferences file named "settings", plus reading the
 * bundled server list and checking connectivity. Each string set, such as favourites or excluded
 * apps, is changed by copying the stored set, editing the copy and writing it back with apply.
 * Booleans default to false, the protocol to "openvpn" and the DNS address to "".
 */
package com.garderel.main.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** The server list, favourites and settings, kept in the "settings" SharedPreferences. */
public class Utils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The bundled server list, {"server": [{"ID", "File", "City", "Country", "Flag", "IP"}, ...]}. */
    public static String readJson() throws IOException {
        // The file is looked up at the root of the class path, and try-with-resources closes the
        // stream even when reading throws.
        try (InputStream in = Utils.class.getResourceAsStream("/servers.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads 4096-byte chunks until read returns -1 at the end of the stream, then decodes
            // all the collected bytes as UTF-8 at once, so a multi-byte character split across two
            // chunks still decodes.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static Set<String> readSet(Context context, String key) {
        // Copies the stored set, because the set getStringSet returns must not be modified. A
        // missing key gives an empty set.
        return new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
    }

    /**
     * Adding a value that is already there, or removing one that is absent, still writes the same
     * set back. apply updates the in-memory copy at once, so the next call already sees this
     * change.
     */
    private static void changeSet(Context context, String key, String value, boolean add) {
        Set<String> set = readSet(context, key);
        if (add) set.add(value);
        else set.remove(value);
        prefs(context).edit().putStringSet(key, set).apply();
    }

    /** IPs of the favourite servers. */
    public static Set<String> readFaves(Context context) { return readSet(context, "faves"); }
    public static void saveFave(Context context, String ip) { changeSet(context, "faves", ip, true); }
    public static void removeFave(Context context, String ip) { changeSet(context, "faves", ip, false); }
    public static void clearFaves(Context context) { prefs(context).edit().remove("faves").apply(); }

    /** Packages of the apps whose traffic does not go through the VPN. */
    public static Set<String> readExcludedApps(Context context) { return readSet(context, "excluded_apps"); }
    public static void saveAppAllowed(Context context, String pkg, boolean allowed) {
        // Being allowed is stored as absence: allowing removes the package from "excluded_apps"
        // and disallowing adds it, so a package never seen counts as allowed.
        changeSet(context, "excluded_apps", pkg, !allowed);
    }

    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives false.
        return info != null && info.isConnected();
    }

    private static boolean readBool(Context context, String key) { return prefs(context).getBoolean(key, false); }
    private static void saveBool(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String readVpnProtocol(Context context) { return prefs(context).getString("vpn_protocol", "openvpn"); }
    public static void saveVpnProtocol(Context context, String protocol) {
        prefs(context).edit().putString("vpn_protocol", protocol).apply();
    }
    public static boolean readAdblocker(Context context) { return readBool(context, "adblocker"); }
    public static void saveAdblocker(Context context, boolean on) { saveBool(context, "adblocker", on); }
    /** True is TCP, false UDP. */
    public static boolean readproto(Context context) { return readBool(context, "proto_tcp"); }
    public static void saveproto(Context context, boolean tcp) { saveBool(context, "proto_tcp", tcp); }
    public static boolean readautoStart(Context context) { return readBool(context, "auto_start"); }
    public static void saveautoStart(Context context, boolean on) { saveBool(context, "auto_start", on); }
    public static boolean readIpv6(Context context) { return readBool(context, "ipv6"); }
    public static void saveIpv6(Context context, boolean on) { saveBool(context, "ipv6", on); }
    public static boolean readbootStart(Context context) { return readBool(context, "boot_start"); }
    public static void savebootStart(Context context, boolean on) { saveBool(context, "boot_start", on); }
    /** The Smart DNS address; "" when Smart DNS is off. */
    public static String readdns(Context context) { return prefs(context).getString("dns", ""); }
    public static void savedns(Context context, String dns) { prefs(context).edit().putString("dns", dns).apply(); }
}
