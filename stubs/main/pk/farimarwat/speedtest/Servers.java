// Stand-in for the speed test library's Servers (pk.farimarwat.speedtest, not served here): fetches
// the list of test servers over HTTP from the address in the system property "speedtest.servers",
// a JSON array of {"name", "sponsor", "url", "distance"}.
package pk.farimarwat.speedtest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import pk.farimarwat.speedtest.models.STServer;
import pk.farimarwat.speedtest.models.ServersResponse;

public class Servers {

    public interface ServerStatusListener {
        void onLoading();
        void onSuccess(ServersResponse response);
        void onError(String errorMessage);
    }

    public static class Builder {
        public Servers build() {
            return new Servers();
        }
    }

    /** Answers on a background thread: onSuccess with the list, or onError when the fetch fails. */
    public void listServers(ServerStatusListener listener) {
        listener.onLoading();
        new Thread(() -> {
            List<STServer> servers = new ArrayList<>();
            try (InputStream in = new URL(System.getProperty("speedtest.servers")).openStream()) {
                JSONArray list = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject s = list.getJSONObject(i);
                    servers.add(new STServer(s.getString("name"), s.getString("sponsor"), s.getString("url"), s.getDouble("distance")));
                }
            } catch (Exception e) {
                listener.onError(String.valueOf(e));
                return;
            }
            listener.onSuccess(new ServersResponse(servers));
        }).start();
    }
}
