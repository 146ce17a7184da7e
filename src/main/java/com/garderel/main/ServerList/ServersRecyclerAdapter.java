/*
 * Binds LocationModel servers to rows inflated from location_row, each showing a city, an optional
 * country, a ping and a heart. Tapping a row hands the server to the item listener. Tapping the
 * heart asks the server listener to toggle the favourite, then redraws the heart from its answer.
 * The fields are package-visible so that CountriesRecyclerAdapter can reuse them, swapping items
 * and setting showCountry.
 */
package com.garderel.main.ServerList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderel.main.R;
import com.garderel.main.ServerList.Models.LocationModel;

import java.util.List;

/**
 * Server rows, each with city, ping and a heart; used for the servers of an expanded country.
 */
public class ServersRecyclerAdapter extends RecyclerView.Adapter<ServersRecyclerAdapter.ViewHolder> {

    public interface OnServerItemClickListener {
        /** Adds or removes the server from the favourites; returns whether it is one now. */
        boolean onHeartClicked(LocationModel server);
    }

    Context mcontext;
    /**
     * Held by reference, not copied, so changes to this list show only after a notify call.
     */
    List<LocationModel> items;
    CountriesRecyclerAdapter.OnItemClickListener itemListener;
    OnServerItemClickListener serverListener;
    /** Server rows name their country too where they are not under it. */
    boolean showCountry = false;

    public ServersRecyclerAdapter(Context mcontext, List<LocationModel> items,
                                  CountriesRecyclerAdapter.OnItemClickListener itemListener,
                                  OnServerItemClickListener serverListener) {
        this.mcontext = mcontext;
        this.items = items;
        this.itemListener = itemListener;
        this.serverListener = serverListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, country, ping;
        ImageView heart;
        RecyclerView servers;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.row_name);
            country = itemView.findViewById(R.id.row_country);
            ping = itemView.findViewById(R.id.row_ping);
            heart = itemView.findViewById(R.id.row_heart);
            servers = itemView.findViewById(R.id.row_servers);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.location_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LocationModel server = items.get(position);
        holder.name.setText(server.GetCity());
        holder.country.setText(server.GetCountry());
        holder.country.setVisibility(showCountry ? View.VISIBLE : View.GONE);
        holder.ping.setText(pingText(server));
        holder.heart.setVisibility(View.VISIBLE);
        showHeart(holder.heart, server.GetFavorite());
        // The icon is drawn from the listener's return value rather than by flipping the old
        // state, so it matches whatever the listener decided.
        holder.heart.setOnClickListener(v -> showHeart(holder.heart, serverListener.onHeartClicked(server)));
        // Rows are recycled, so a holder last used for an expanded country row must have its
        // nested list hidden again here.
        holder.servers.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> itemListener.onItemClicked(server));
    }

    /**
     * An unmeasured ping gives "", which leaves the row blank, and 42 gives "42 ms".
     * CountriesRecyclerAdapter also uses this, where a group's Ping is the lowest of its servers.
     */
    static String pingText(LocationModel model) {
        return model.Ping == null ? "" : model.Ping + " ms";
    }

    private static void showHeart(ImageView heart, boolean favorite) {
        heart.setImageResource(favorite ? R.drawable.heart_on : R.drawable.heart_off);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
