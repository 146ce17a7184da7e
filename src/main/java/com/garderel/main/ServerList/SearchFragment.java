/*
 * Shows the search panel over the server list: a CountriesRecyclerAdapter over the activity's
 * shared search_list, narrowed by the text typed in the search box. Clicks on the rows go to the
 * LocationActivity, which acts as both of the adapter's listeners, and the back button pops the
 * back stack entry that the activity added when it opened this panel.
 */
package com.garderel.main.ServerList;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garderel.main.R;
import com.garderel.main.ServerList.Models.LocationModel;

import java.util.ArrayList;

public class SearchFragment extends Fragment {
    RecyclerView childRecyclerView;
    CountriesRecyclerAdapter childRecyclerAdapter;
    EditText et_search_data;
    View view;
    ImageView backBtn;
    ArrayList<LocationModel> search_list;
    LocationActivity activity;
    /**
     * Takes its data through the constructor; onCreate takes it again from its LocationActivity,
     * so a fragment that the system recreates through the empty constructor has it too.
     */
    public SearchFragment(ArrayList<LocationModel> search_list, LocationActivity activity) {
        this.search_list = search_list;
        this.activity = activity;
    }

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (LocationActivity) requireActivity();
        // Reads the list from the activity again, so the adapter in onCreateView shows the same
        // objects as the activity.
        search_list = activity.search_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        backBtn = view.findViewById(R.id.frag_back_btn);

        // Popping the back stack closes the panel the same way the activity's back arrow does.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    getParentFragmentManager().popBackStack();
            }
        });
        childRecyclerView = view.findViewById(R.id.childRecyclerView);
        et_search_data = view.findViewById(R.id.et_search_data);
        childRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The activity is passed twice, as the item click listener and as the favourite click
        // listener.
        childRecyclerAdapter = new CountriesRecyclerAdapter(getActivity(),search_list, activity, activity);
        childRecyclerView.setAdapter(childRecyclerAdapter);
        // Focus goes to the search box when the panel opens.
        et_search_data.requestFocus();
        et_search_data.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit filters again with the whole current text, and an empty box passes "".
                if (s.length() == 0){
                    childRecyclerAdapter.filter("");
                } else {
                    childRecyclerAdapter.filter(s.toString());
                }
            }
        });
        return view;
    }
}
