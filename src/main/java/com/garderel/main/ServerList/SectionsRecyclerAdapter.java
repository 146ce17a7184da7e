/*
 * Shows the server list as a list of sections, each row having a title and a nested RecyclerView.
 * Each nested list gets its own CountriesRecyclerAdapter over that section's items, with the
 * LocationActivity as its listeners. The adapter keeps the section position and the nested adapter
 * from its latest bind, and notifyPingUpdated uses only those.
 */
package com.garderel.main.ServerList;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderel.main.R;
import com.garderel.main.ServerList.Models.LocationModel;
import com.garderel.main.ServerList.Models.Section;

import java.util.List;

public class SectionsRecyclerAdapter extends RecyclerView.Adapter<SectionsRecyclerAdapter.ViewHolder> {

    List<Section> sectionList;
    /**
     * Holds the position of the last row bound; notifyPingUpdated compares against it.
     */
    int sectionPosition;
    Context mcontext;
    /**
     * Replaced on every bind, so it always points to the nested adapter of the row bound last.
     */
    CountriesRecyclerAdapter childRecyclerAdapter;
    LocationActivity lAct;
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_row, parent, false);
        return new ViewHolder(view);
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        TextView sectionNameTextView;
        RecyclerView childRecyclerView;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            sectionNameTextView = itemView.findViewById(R.id.sectionNameTextView);
            childRecyclerView = itemView.findViewById(R.id.childRecyclerView);
        }
    }

    public SectionsRecyclerAdapter(Activity mcontext, List<Section> sectionList, LocationActivity lAct) {
        this.sectionList = sectionList;
        this.mcontext = mcontext;
        this.lAct = lAct;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        sectionPosition = holder.getAdapterPosition();
        Section section = sectionList.get(position);
        String sectionName = section.getSectionName();
        List<LocationModel> singleSectionItems = section.getSectionItems();
        holder.sectionNameTextView.setText(sectionName);

        holder.childRecyclerView.setLayoutManager(new LinearLayoutManager(mcontext));
        // The nested list is backed by the section's own list object, so changes made to
        // fav_servers_list or other_servers_list show up after a notify.
        childRecyclerAdapter = new CountriesRecyclerAdapter(mcontext,singleSectionItems,lAct,lAct);
        holder.childRecyclerView.setAdapter(childRecyclerAdapter);
    }

    /**
     * Only the row id of the most recently bound section is refreshed: if section 0 and then
     * section 1 were bound, a favourite's result (section 0) refreshes nothing, and a result for
     * group 3 calls notifyItemChanged(3); id_nested is not read.
     */
    public void notifyPingUpdated(int section, int id, int id_nested){
        if(sectionPosition == section){
            childRecyclerAdapter.notifyItemChanged(id);
        }
    }

    @Override
    public int getItemCount() {
        return sectionList.size();
    }

    /**
     * Reports whether the app may read usage stats; on API 19 and lower, mode stays 0, the value
     * of MODE_ALLOWED, so the result is true.
     */
    private boolean isAccessGranted() {
        try {
            PackageManager packageManager = mcontext.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mcontext.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) mcontext.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
            }
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
