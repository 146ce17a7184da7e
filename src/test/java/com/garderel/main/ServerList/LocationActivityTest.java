/*
 * Robolectric tests of the server list screen against the bundled server data. They cover
 * favourites and country groups, pinging and sorting, the heart and clear buttons, selecting a
 * server, and the search panel. The tests read the activity's package-visible lists and views
 * directly and wait on the main looper through Screen, since pings and fragment changes finish
 * later. Favourites are seeded through Utils before each screen is opened.
 */
package com.garderel.main.ServerList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garderel.main.R;
import com.garderel.main.Screen;
import com.garderel.main.ServerList.Models.LocationModel;
import com.garderel.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Opens the screen as the launcher does and waits for its pings. */
    private static LocationActivity open() throws Exception {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // The test treats the button reading "Sort By Ping" as the sign that pinging is done; if
        // it never does, waitUntil fails after 30 s.
        Screen.waitUntil(() -> activity.pingBtn.getText().toString().equals("Sort By Ping"));
        return activity;
    }

    private static String shown(View root) {
        // Drops ping lines such as "12 ms" so that assertions on the shown text do not depend on
        // measured times.
        return Screen.text(root).replaceAll("\\d+ ms\n", "");
    }

    /** The list row whose name reads text, once it shows. */
    private static View row(View root, String text) throws Exception {
        Screen.waitUntil(() -> Screen.find(root, text) != null);
        // Goes two levels up from the matching text view to reach the row that holds the click
        // listener and the heart, which depends on how location_row nests its views.
        return (View) Screen.find(root, text).getParent().getParent();
    }

    @Test
    public void listsFavouritesAndCountriesWithOneServerPerIp() throws Exception {
        Utils.saveFave(context, "127.0.0.11");
        LocationActivity activity = open();
        LocationModel paris = activity.fav_servers_list.get(0);
        assertEquals(1, activity.fav_servers_list.size());
        assertEquals("Paris", paris.GetCity());
        assertEquals("fr-paris-tcp", paris.GetTCPConfig());
        assertEquals("fr-paris-udp", paris.GetUDPConfig());
        // LocationModel does not override equals, so this checks that France's group holds the
        // very same Paris object as Favourites, followed by the server at 127.0.0.12.
        assertEquals(Arrays.asList(paris, activity.countries_map.get("France").GetServer("127.0.0.12")),
                activity.countries_map.get("France").GetServers());
        assertTrue(shown(activity.recyclerView), shown(activity.recyclerView)
                .endsWith("Favourites\nParis\nFrance\nAll\nCanada\nFrance\nGermany\n"));
    }

    @Test
    public void pingsEveryServerAndSortsByPing() throws Exception {
        Utils.saveFave(context, "127.0.0.11");
        Utils.saveFave(context, "127.0.0.21");
        Utils.saveFave(context, "127.0.0.31");
        // the pings start only once the rows are drawn, as on a device, where pinging takes longer
        List<Runnable> pings = new ArrayList<>();
        // Queues each AsyncTask body instead of running it, so no ping starts until the test runs
        // the queue.
        ShadowPausedAsyncTask.overrideExecutor(pings::add);
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pings.forEach(Runnable::run);
        Screen.waitUntil(() -> activity.pingBtn.getText().toString().equals("Sort By Ping"));
        for (LocationModel group : activity.other_servers_list) {
            int lowest = 999;
            // Each group's Ping must equal the lowest ping among its servers; 999 is only a
            // starting bound, and some server must beat it.
            for (LocationModel server : group.GetServers()) lowest = Math.min(lowest, server.Ping);
            assertEquals(lowest, (int) group.Ping);
            assertTrue(lowest < 999);
        }
        // Each country row is expected to show 0 ms.
        assertTrue(Screen.text(activity.recyclerView).endsWith("Canada\n0 ms\nFrance\n0 ms\nGermany\n0 ms\n"));

        LocationModel france = activity.countries_map.get("France");
        // The chained assignments set the server and its group alike: Canada 1, Germany 5, and
        // France 10 through Lyon, while Paris stays unanswered.
        activity.countries_map.get("Canada").GetServers().get(0).Ping = activity.countries_map.get("Canada").Ping = 1;
        activity.countries_map.get("Germany").GetServers().get(0).Ping = activity.countries_map.get("Germany").Ping = 5;
        // Paris, also a favourite, has not answered yet
        france.GetServers().get(0).Ping = null;
        france.GetServers().get(1).Ping = france.Ping = 10;
        // Sorting orders countries by group ping as Canada 1, Germany 5, France 10. Within France,
        // Lyon at 10 comes before Paris with no ping, so an unmeasured ping sorts last. Favourites
        // and search_list are reordered too, with Toronto first, France at index 4 and Paris at 5.
        activity.pingBtn.performClick();
        assertEquals(Arrays.asList("Canada", "Germany", "France"),
                Arrays.asList(activity.other_servers_list.get(0).GetCountry(), activity.other_servers_list.get(1).GetCountry(),
                        activity.other_servers_list.get(2).GetCountry()));
        assertEquals("Lyon", france.GetServers().get(0).GetCity());
        assertEquals("Toronto", activity.fav_servers_list.get(0).GetCity());
        assertEquals("Toronto", activity.search_list.get(0).GetCity());
        assertEquals(france, activity.search_list.get(4));
        assertEquals("Paris", activity.search_list.get(5).GetCity());
        assertEquals("Sort By Ping", activity.pingBtn.getText().toString());
    }

    @Test
    public void heartAddsAndRemovesFavouritesAndClearEmptiesThem() throws Exception {
        LocationActivity activity = open();
        // Expands Germany so that its servers, Berlin among them, appear in the nested list.
        row(activity.recyclerView, "Germany").performClick();
        ImageView heart = row(activity.recyclerView, "Berlin").findViewById(R.id.row_heart);
        heart.performClick();
        assertEquals(R.drawable.heart_on, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(Collections.singleton("127.0.0.21"), Utils.readFaves(context));
        Screen.waitUntil(() -> shown(activity.recyclerView).startsWith("Favourites\nBerlin\nGermany\nAll\n"));

        // Looks the row up again, since redrawing the list can bind Berlin to a different view.
        heart = row(activity.recyclerView, "Berlin").findViewById(R.id.row_heart);
        heart.performClick();
        assertEquals(R.drawable.heart_off, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertTrue(Utils.readFaves(context).isEmpty());
        assertTrue(activity.fav_servers_list.isEmpty());

        // Hearts Berlin again; clearing must then empty both the stored and the in-memory
        // favourites while the three country groups stay.
        row(activity.recyclerView, "Berlin").findViewById(R.id.row_heart).performClick();
        activity.clrBtn.performClick();
        assertTrue(Utils.readFaves(context).isEmpty());
        assertTrue(activity.fav_servers_list.isEmpty());
        assertEquals(3, activity.other_servers_list.size());
    }

    @Test
    public void selectingAServerStoresItAndReturnsItsIp() throws Exception {
        // Resets both flags so that the assertion below shows selection set them.
        App.hasFile = App.abortConnection = false;
        LocationActivity activity = open();
        row(activity.recyclerView, "France").performClick();
        // Picking Lyon writes its details to "connection_data". tcp_file and udp_file must hold
        // the same value, and that value is not the raw "fr-lyon-udp" ID.
        row(activity.recyclerView, "Lyon").performClick();

        SharedPreferences data = context.getSharedPreferences("connection_data", Context.MODE_PRIVATE);
        assertEquals("127.0.0.12", data.getString("ip", null));
        assertEquals("Lyon", data.getString("city", null));
        assertEquals("France", data.getString("country", null));
        assertEquals("3", data.getString("id", null));
        assertEquals("fr", data.getString("image", null));
        assertEquals(data.getString("udp_file", null), data.getString("tcp_file", null));
        assertNotEquals("fr-lyon-udp", data.getString("udp_file", "fr-lyon-udp"));
        assertTrue(App.hasFile && App.abortConnection);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("server_selected", false));
        assertEquals("127.0.0.12", result.getStringExtra("server"));
        assertTrue(activity.isFinishing());

        LocationActivity left = open();
        left.findViewById(R.id.back_btn).performClick();
        // The default true makes a missing extra fail too, so backing out must explicitly return
        // server_selected false.
        assertFalse(shadowOf(left).getResultIntent().getBooleanExtra("server_selected", true));
        assertTrue(left.isFinishing());
    }

    @Test
    public void searchFiltersByCountryOrCityAndSelectsAResult() throws Exception {
        Utils.saveFave(context, "127.0.0.31");
        LocationActivity activity = open();
        View panel = activity.findViewById(R.id.seach_frame);
        activity.findViewById(R.id.search_btn).performClick();
        Screen.waitUntil(() -> panel.findViewById(R.id.et_search_data) != null);
        EditText field = panel.findViewById(R.id.et_search_data);
        RecyclerView.Adapter<?> results = ((RecyclerView) panel.findViewById(R.id.childRecyclerView)).getAdapter();
        // Matching ignores case: "PAR" is expected to give one entry, "canada" two, and "" all
        // four again.
        field.setText("PAR");
        assertEquals(1, results.getItemCount());
        field.setText("canada");
        assertEquals(2, results.getItemCount());
        field.setText("");
        assertEquals(4, results.getItemCount());

        // Closing the panel removes its fragment, so the search field leaves the view tree.
        panel.findViewById(R.id.frag_back_btn).performClick();
        Screen.waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.seach_frame) == null);
        assertNull(panel.findViewById(R.id.et_search_data));

        activity.findViewById(R.id.search_btn).performClick();
        Screen.waitUntil(() -> panel.findViewById(R.id.et_search_data) != null);
        ((EditText) panel.findViewById(R.id.et_search_data)).setText("toronto");
        row(panel, "Toronto").performClick();
        assertEquals("127.0.0.31", shadowOf(activity).getResultIntent().getStringExtra("server"));

        // the system recreates the screen while the panel is shown
        ActivityController<LocationActivity> shown = Robolectric.buildActivity(LocationActivity.class).setup();
        shown.get().findViewById(R.id.search_btn).performClick();
        Screen.waitUntil(() -> shown.get().findViewById(R.id.et_search_data) != null);
        // recreate() rebuilds the activity as on a configuration change. The open panel must come
        // back and must still return its selection to the new activity.
        LocationActivity recreated = shown.recreate().get();
        Screen.waitUntil(() -> recreated.findViewById(R.id.et_search_data) != null);
        ((EditText) recreated.findViewById(R.id.et_search_data)).setText("toronto");
        row(recreated.findViewById(R.id.seach_frame), "Toronto").performClick();
        assertEquals("127.0.0.31", shadowOf(recreated).getResultIntent().getStringExtra("server"));
    }
}
