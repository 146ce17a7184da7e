/*
 * Builds and shows the server picker, loading servers from the JSON that Utils.readJson returns,
 * grouping them by country and splitting out favourites by IP. It pings every server on a
 * background task and keeps each country's lowest reply as that group's ping. The list of groups,
 * the favourites and the search list are shared with the adapters, SearchFragment and the ping
 * tasks, so all of them see the same LocationModel objects. Picking a server stores its details
 * and encrypted configs in shared preferences and ends the activity with a result.
 */
package com.garderel.main.ServerList;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.garderel.main.EncryptData;
import com.garderel.main.R;
import com.garderel.main.ServerList.Models.LocationModel;
import com.garderel.main.ServerList.Models.Section;
import com.garderel.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationActivity extends AppCompatActivity implements CountriesRecyclerAdapter.OnItemClickListener, ServersRecyclerAdapter.OnServerItemClickListener{

    RecyclerView recyclerView;
    SectionsRecyclerAdapter mAdapter;
    ImageView back_btn;
    ImageView search_btn;
    FrameLayout search_frame;
    /**
     * Index 0 is Favourites and index 1 is All, and these are the section numbers that PingAsync
     * passes to notifyPingUpdated.
     */
    List<Section> sectionList = new ArrayList<>();
    public Button clrBtn;
    public Button pingBtn;
    public Set<String> favoritesList;
    /**
     * Favourite servers for the current screen, matched by IP against the stored favourites;
     * loaddata adds at most one entry per IP.
     */
    public List<LocationModel> fav_servers_list = new ArrayList<>();
    /**
     * Country group rows, each holding its servers; loaddata swaps in a new list, so anything that
     * should see the groups must read this field after loaddata.
     */
    public List<LocationModel> other_servers_list = new ArrayList<>();
    /**
     * Filled once in onCreate with the favourites followed by the country groups, and handed to
     * SearchFragment; sortServersByPing reorders it.
     */
    public ArrayList<LocationModel> search_list = new ArrayList<>();
    public ArrayList<String> countriesList = new ArrayList<>();
    /**
     * One group per country name, created from the first JSON row with that country, so that row's
     * flag is the one the group uses.
     */
    public Map<String, LocationModel> countries_map = new HashMap<>();
    /**
     * Set by each ping task when it starts and cleared when every country group has a ping; while
     * it is true, the ping button does nothing.
     */
    public boolean pingCheckRunning = false;
    /**
     * Set once the ping tasks are launched, so later clicks on the ping button sort the lists
     * instead of pinging again.
     */
    public boolean pingCheckDone = false;
    /**
     * Every ping task started, kept so onDestroy can cancel them.
     */
    public List<PingAsync> pa_tasks = new ArrayList<>();
    /** The ping of a server that gave no reply. */
    static final int NO_REPLY = 999;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        pingBtn = findViewById(R.id.clrPingBtn);
        back_btn = findViewById(R.id.back_btn);
        search_btn = findViewById(R.id.search_btn);
        search_frame = findViewById(R.id.seach_frame);

        // Must run before the sections are built below, because loaddata replaces
        // other_servers_list with a new list and the "All" section has to hold that new list.
        loaddata();

        back_btn.setOnClickListener(v -> {
            // close the search panel if open, otherwise leave without a selection
            FragmentManager fm = getSupportFragmentManager();
            // If the search panel is showing, the back arrow only closes it; otherwise the
            // activity ends with server_selected set to false.
            if(fm != null && fm.findFragmentById(R.id.seach_frame) instanceof SearchFragment) {
                fm.popBackStack();
            } else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("server_selected", false);
                setResult(RESULT_OK, resultIntent);
                finish();
            }

        });

        search_btn.setOnClickListener(v -> {
            search_frame.setVisibility(View.VISIBLE);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // Putting the transaction on the back stack is what lets popBackStack from the back
            // arrow, the back key or the fragment's own button close the search panel.
            trans.addToBackStack("SearchFragment");
            trans.replace(R.id.seach_frame, new SearchFragment(search_list, this)).commit();
        });

        recyclerView = findViewById(R.id.rvAppList);
        sectionList.add(new Section("Favourites", fav_servers_list));
        sectionList.add(new Section("All", other_servers_list));
        // Favourites come first, then the groups; later changes to fav_servers_list are not copied
        // here.
        search_list.addAll(fav_servers_list);
        search_list.addAll(other_servers_list);
        mAdapter = new SectionsRecyclerAdapter(this, sectionList, this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        clrBtn = findViewById(R.id.clear_fav_btn);
        clrBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the stored favourites and the flags on the models, then empties the
                // shared list that the Favourites section shows.
                Utils.clearFaves(getApplicationContext());
                for (LocationModel s: fav_servers_list){
                    s.SetFavorite(false);
                }
                fav_servers_list.clear();
                mAdapter.notifyDataSetChanged();
            }
        });

        pingBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(pingCheckRunning){
                    return;
                }
                pingBtn.setText("Pinging");
                // Pinging happens only once per activity, so a click after that only reorders the
                // lists by the pings already taken.
                if(pingCheckDone){
                    sortServersByPing();
                }
                else{
                    // Pings are reset first because a group keeps the lowest reply it has seen and
                    // the completion check looks for groups with no ping yet.
                    for (LocationModel gr: other_servers_list){
                        gr.Ping = null;
                        for (LocationModel s: gr.GetServers()){
                            s.Ping = null;
                        }
                    }
                    for (LocationModel s: fav_servers_list){
                        s.Ping = null;
                    }
                    for (LocationModel favorite: fav_servers_list){
                        PingAsync fpa = new PingAsync();
                        // The arguments are the IP, the row index in the list, an unused nested
                        // index of "0" and the list type; "fave" makes onPostExecute update
                        // fav_servers_list.
                        fpa.execute(favorite.GetIP(), String.valueOf(fav_servers_list.indexOf(favorite)), "0", "fave");
                        pa_tasks.add(fpa);
                    }
                    for (LocationModel group: other_servers_list){
                        for (LocationModel server: group.GetServers()){
                            PingAsync ppa = new PingAsync();
                            // For a server in the All list, the task gets the group's index and
                            // the server's index inside that group, so onPostExecute can find it
                            // again.
                            ppa.execute(server.GetIP(), String.valueOf(other_servers_list.indexOf(group)), String.valueOf(group.GetServers().indexOf(server)), "best");
                            pa_tasks.add(ppa);
                        }
                    }
                    pingCheckDone = true;
                }
            }
        });
        // Starts the first round of pings as soon as the screen opens.
        pingBtn.performClick();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also lets AsyncTask interrupt a task that is still running, and
        // onPostExecute is not run for a cancelled task.
        for(PingAsync task : pa_tasks){
            task.cancel(true);
        }
    }

    private void loaddata() {
        // The stored favourites are IP strings, so any server row whose IP is in this set is
        // treated as a favourite.
        favoritesList = Utils.readFaves(getApplicationContext());
        try {
            fav_servers_list.clear();
            other_servers_list.clear();

            JSONObject obj = new JSONObject(Utils.readJson());
            JSONArray servers = obj.getJSONArray("server");

            // The first pass creates only the country groups, so the second pass can always find a
            // row's group in countries_map.
            for (int i =0; i< servers.length(); i++){
                JSONObject options = servers.getJSONObject(i);

                String country = options.getString("Country");
                String flag = options.getString("Flag");
                LocationModel group = new LocationModel();

                group.SetIsCountry(true);
                group.SetCountry(country);
                group.SetImage(flag);
                group.SetIsExpanded(false);
                if(!countriesList.contains(country)){
                    countriesList.add(country);
                    countries_map.put(country, group);
                }
            }

            for (int i =0; i< servers.length(); i++){
                JSONObject options = servers.getJSONObject(i);
                String ID = options.getString("ID");
                String FileID = options.getString("File");
                String City = options.getString("City");
                String Country = options.getString("Country");
                String ImagePath = options.getString("Flag");
                String IP = options.getString("IP");
                // The protocol comes from the city text, so "Paris TCP" gives the city "Paris"
                // with a TCP config, and "Paris UDP" gives the same city with a UDP config.
                boolean tcp = City.contains("TCP");
                String city_processed = "";
                if(tcp){
                    city_processed = City.replace(" TCP","");
                } else {
                    city_processed = City.replace(" UDP", "");
                }
                LocationModel server = new LocationModel();
                server.SetIsCountry(false);
                server.SetID(ID);
                server.SetFileID(FileID);
                server.SetCountry(Country);
                server.SetCity(city_processed);
                server.SetImage(ImagePath);
                server.SetIP(IP);
                // A favourite IP is added to fav_servers_list only once, even when the JSON has a
                // TCP row and a UDP row for it.
                if (favoritesList.contains(IP)) {
                    boolean server_present = false;
                    for (LocationModel c : fav_servers_list) {
                        if (c.GetIP().equals(IP)) {
                            server_present = true;
                            break;
                        }
                    }
                    if(!server_present){
                        fav_servers_list.add(server);
                    }
                    server.SetFavorite(true);
                }
                if(tcp)
                    server.SetTCPConfig(FileID);
                else
                    server.SetUDPConfig(FileID);
                // A server whose IP the group already holds gets the config merged into the
                // existing model, so a TCP row and a UDP row with one IP become one server with
                // both configs.
                LocationModel currCountry = countries_map.get(Country);
                LocationModel existing_server = currCountry.GetServer(IP);
                if(existing_server == null)
                    currCountry.AddServer(server);
                else {
                    if(tcp)
                        existing_server.SetTCPConfig(FileID);
                    else
                        existing_server.SetUDPConfig(FileID);
                }
            }

            // Groups are taken from the map; below API 24 the list keeps the map's iteration
            // order, which is not alphabetical.
            other_servers_list = new ArrayList<>(countries_map.values());
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                other_servers_list.sort((g1, g2) -> g1.GetCountry().compareTo(g2.GetCountry()));

        } catch (Exception e) {
            Log.d("SRVR", "Server loaddata err: " + e.getMessage());
        }
    }

    public class PingAsync extends AsyncTask<String, Void, Integer> {
        private String ipAddress;
        private int id;
        private int id_nested;
        private int section;
        private String type;
        @Override
        protected Integer doInBackground(String... ip) {
            // Runs on the worker thread, and onPostExecute clears it once every group has a
            // result.
            pingCheckRunning = true;
            ipAddress = ip[0];
            id = Integer.parseInt(ip[1]);
            id_nested = Integer.parseInt(ip[2]);
            type = ip[3];
            // NO_REPLY stays when the ping output has no summary line or the process cannot start.
            int ret = NO_REPLY;
            // -c 1 sends one packet and -W 1 waits at most one second for the reply, so a silent
            // host gives no summary line and the result stays NO_REPLY.
            String cmd = "/system/bin/ping -c 1 -W 1 " + ipAddress;
            try {
                Process pingProc = Runtime.getRuntime().exec(cmd);
                BufferedReader reader = new BufferedReader(new InputStreamReader(pingProc.getInputStream()));
                String output = reader.readLine();
                while (output != null) {
                    if (output.length() <= 0) {
                        output = reader.readLine();
                        continue;
                    }
                    // For "rtt min/avg/max/mdev = 12.345/15.678/20.000/1.234 ms", the text after
                    // "=" and after its first '/' is "15.678/20.000/1.234 ms", the part before the
                    // next '/' is "15.678", and the cast gives 15.
                    if(output.contains("avg")){
                        // take the average value from the "min/avg/max" summary line
                        String avg = output.substring(output.indexOf("="), output.length());
                        String avg_trim = avg.trim();
                        String start = avg_trim.substring(avg_trim.indexOf('/')+1, avg_trim.length());
                        String result = start.substring(0, start.indexOf('/'));
                        ret = (int) Double.parseDouble(result);
                        break;
                    }
                    output = reader.readLine();
                }
                pingProc.destroy();
            } catch (IOException e) {
                ret = NO_REPLY;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            try{
                // For "best", the server's ping is set, and the group keeps the lowest result seen
                // so far; with replies of 40 and then 25, the group ends at 25, whatever the
                // order.
                if(type.equals("best")){
                    section = 1;
                    other_servers_list.get(id).GetServers().get(id_nested).SetPing(result);
                    if(other_servers_list.get(id).GetPing() == null) {
                        other_servers_list.get(id).SetPing(result);
                    } else {
                        if (result < other_servers_list.get(id).GetPing()) {
                            other_servers_list.get(id).SetPing(result);
                        }
                    }
                } else {
                    section = 0;
                    fav_servers_list.get(id).SetPing(result);
                }
                // Only the country groups are checked, and a group counts once any one of its
                // servers has answered, so the button can change back before every server or
                // favourite has its ping.
                boolean done = true;
                for(LocationModel s : other_servers_list){
                    if(s.Ping == null){
                        done = false;
                        break;
                    }
                }
                // Section 1 is the All section and section 0 is Favourites, matching the order of
                // sectionList.
                mAdapter.notifyPingUpdated(section, id, id_nested);

                if(done){
                    pingCheckRunning = false;
                    pingBtn.setText("Sort By Ping");
                }
            } catch (Exception e){
            }

        }
    }

    /** The ping a model sorts by: one that has no ping yet counts as NO_REPLY, like one that gave no reply. */
    private static int sortPing(LocationModel model) {
        // A model with no ping yet sorts as 999, so it comes after any server that replied.
        return model.Ping == null ? NO_REPLY : model.Ping;
    }

    /**
     * Compares by subtraction on the pings given by sortPing.
     */
    public void sortServersByPing(){
        // Servers are sorted inside each group first, then the groups by their lowest ping, then
        // the favourites and the search list, all with the lowest ping first.
        for(LocationModel g: other_servers_list){
            Collections.sort(g.GetServers(), new Comparator<LocationModel>() {
                @Override
                public int compare(LocationModel s1, LocationModel s2) {
                    return sortPing(s1) - sortPing(s2);
                }
            });
        }
        Collections.sort(other_servers_list, new Comparator<LocationModel>() {
            @Override
            public int compare(LocationModel g1, LocationModel g2) {
                return sortPing(g1) - sortPing(g2);
            }
        });
        Collections.sort(fav_servers_list, new Comparator<LocationModel>() {
            @Override
            public int compare(LocationModel s1, LocationModel s2){
                return sortPing(s1) - sortPing(s2);
            }
        });
        Collections.sort(search_list, new Comparator<LocationModel>() {
            @Override
            public int compare(LocationModel s1, LocationModel s2){
                return sortPing(s1) - sortPing(s2);
            }
        });
        // Changes the text back from the "Pinging" that the click set before calling this method.
        pingBtn.setText("Sort By Ping");
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(LocationModel server) {
        // Clicks on a country row do nothing here; only a server row is chosen.
        if(!server.GetIsCountry()){
            // If a connection is already running, App.restartConnection is set so the new server
            // is used.
            if (App.isStart) {
                App.restartConnection = true;
            }
            EncryptData encryptData = new EncryptData();
            try {
                // store the selected server and its encrypted VPN configs
                SharedPreferences sharedPref = getSharedPreferences("connection_data", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("id", server.GetID());
                editor.putString("city", server.GetCity());
                editor.putString("country", server.GetCountry());
                editor.putString("image", server.GetImage());
                editor.putString("ip", server.GetIP());
                String tcp = server.GetTCPConfig();
                String udp = server.GetUDPConfig();
                // When a server has only one protocol, that config is also stored under the other
                // protocol's key, so both keys hold a value.
                if(tcp == null && udp != null){
                    tcp = udp;
                }
                if(tcp != null && udp == null){
                    udp = tcp;
                }
                editor.putString("tcp_file", encryptData.encrypt(tcp));
                editor.putString("udp_file", encryptData.encrypt(udp));
                editor.apply();
                // These App flags are set only after the preferences have been written.
                App.hasFile = true;
                App.abortConnection = true;
                Intent resultIntent = new Intent();
                resultIntent.putExtra("server_selected", true);
                resultIntent.putExtra("server", server.GetIP());
                setResult(RESULT_OK, resultIntent);
                new Handler().postDelayed(this::finish, 500);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onHeartClicked(LocationModel server) {
        // The stored favourites decide whether this is a removal or an addition, not the model's
        // own flag; the return value is the new favourite state.
        Set<String> favesList = Utils.readFaves(getApplicationContext());
        if(favesList.contains(server.GetIP())) {
            Utils.removeFave(getApplicationContext(), server.GetIP());
            fav_servers_list.remove(server);
            mAdapter.notifyDataSetChanged();
            server.SetFavorite(false);
            return false;
        }
        else {
            Utils.saveFave(getApplicationContext(), server.GetIP());
            fav_servers_list.add(server);
            server.SetFavorite(true);
            mAdapter.notifyDataSetChanged();
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // Unlike the back arrow, the back key ends the activity with no server_selected extra.
        if(fm != null && fm.findFragmentById(R.id.seach_frame) instanceof SearchFragment) {
            fm.popBackStack();
        } else {
            Intent resultIntent = new Intent();
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }
}
