package com.garderel.main.ServerList;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.garderel.main.ServerList.Models.LocationModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of country groups and of servers. A country row shows its ping and, when tapped, expands
 * or collapses the list of its servers; a server row is drawn as in ServersRecyclerAdapter.
 */
public class CountriesRecyclerAdapter extends ServersRecyclerAdapter {

    public interface OnItemClickListener {
        void onItemClicked(LocationModel item);
    }

    /** The whole list, which filter("") shows again. */
    List<LocationModel> allItems;

    public CountriesRecyclerAdapter(Context mcontext, List<LocationModel> items,
                                    OnItemClickListener itemListener, OnServerItemClickListener serverListener) {
        super(mcontext, items, itemListener, serverListener);
        // allItems keeps the unfiltered list. filter points items at it or at a new list, and
        // never changes allItems itself.
        allItems = items;
        // Server rows at this level, such as favourites, are not under their country, so they name
        // it.
        showCountry = true;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LocationModel group = items.get(position);
        // Server rows at the top level are drawn exactly as in the parent adapter.
        if (!group.GetIsCountry()) {
            super.onBindViewHolder(holder, position);
            return;
        }
        holder.name.setText(group.GetCountry());
        // The holder may have drawn a server row before, so the country label, heart and nested
        // list are each set again here.
        holder.country.setVisibility(View.GONE);
        holder.ping.setText(pingText(group));
        holder.heart.setVisibility(View.GONE);
        holder.servers.setVisibility(group.GetIsExpanded() ? View.VISIBLE : View.GONE);
        if (group.GetIsExpanded()) {
            // Each bind of an expanded group builds a new inner adapter. A collapsed group's
            // nested list is hidden and keeps whatever adapter it had.
            holder.servers.setAdapter(new ServersRecyclerAdapter(mcontext, group.GetServers(), itemListener, serverListener));
        }
        holder.itemView.setOnClickListener(v -> {
            // The expanded state lives on the model, so it survives rebinding and scrolling.
            group.SetIsExpanded(!group.GetIsExpanded());
            // Rebinding only this row shows or hides its servers.
            notifyItemChanged(holder.getAdapterPosition());
            itemListener.onItemClicked(group);
        });
    }

    /** Shows the entries whose country or city, or one of whose servers' city, holds the text, ignoring case. */
    public void filter(String text) {
        // The query is lower-cased once here and matches lower-cases each name, so "PAR" finds
        // "Paris".
        String query = text.toLowerCase();
        // An empty query shows the whole list again, the same list object as allItems.
        if (query.isEmpty()) {
            items = allItems;
        } else {
            items = new ArrayList<>();
            for (LocationModel item : allItems) {
                if (matches(item, query)) items.add(item);
            }
        }
        // Any number of rows may change, so every row is redrawn.
        notifyDataSetChanged();
    }

    private static boolean matches(LocationModel item, String query) {
        // A group has no city, hence the null check. The country must not be null, or this throws.
        if (item.GetCountry().toLowerCase().contains(query)
                || (item.GetCity() != null && item.GetCity().toLowerCase().contains(query))) return true;
        // A group matches when any of its servers does. A server's own list is empty, so the
        // recursion stops there.
        for (LocationModel server : item.GetServers()) {
            if (matches(server, query)) return true;
        }
        return false;
    }
}
