/*
 * Lets the user choose an origin and a destination point of interest by typing into two fields.
 * Each field filters its own list of POIs, and the choice goes to the hosting activity through
 * NavigationListener. Typing in a field clears the POI chosen for it. The exception is a one-shot
 * suppress flag set just before a programmatic setText, which is how list taps, the swap button
 * and a destinationPoiCode argument keep their POI. Queries run through PoiFilter over the POI
 * list loaded in onCreateView, which is sorted and read-only, and the results replace that
 * adapter's displayed items.
 */
package com.galvetro.moko;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.galvetro.sdk.DataApi;
import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NavigationFragment extends Fragment {
    Button btnStartNavigation;
    private DataApi dataApi = null;
    EditText editNavDestination;
    EditText editNavOrigin;
    ImageButton imgSwapOriginDestination;
    /**
     * Set in onAttach, which requires the host to implement it. Cleared in onDetach.
     */
    private NavigationListener listener;
    /**
     * Null means the origin field holds free text, not a chosen POI. The start button then treats
     * the trip as destination-only.
     */
    private Poi originPoi = null;
    private Poi destinationPoi = null;
    /**
     * Loaded in onCreateView, sorted by name and wrapped read-only before either adapter is built.
     * The adapters copy it, and PoiFilter searches it.
     */
    private List<Poi> pois;
    /**
     * One-shot flags. Each is set true just before a programmatic setText, so the next
     * afterTextChanged keeps the chosen POI. That watcher then sets the flag back to false.
     */
    private boolean suppressDestinationTextReset = false;
    private boolean suppressOriginTextReset = false;
    Toolbar toolbarHeader;
    RecyclerView viewSearchResultForDestination;
    RecyclerView viewSearchResultForOrigin;

    public interface NavigationListener {
        void onBackRequested();

        void onPoiPicked(Poi poi);

        void onRoutePlanned(Poi origin, Poi destination);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NavigationListener) {
            this.listener = (NavigationListener) context;
            return;
        }
        // A host that does not implement NavigationListener fails at attach time, not on the first
        // callback.
        throw new RuntimeException(context.toString() + " must implement NavigationListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance outlives configuration changes, so its fields persist. onCreateView resets
        // the POIs and flags each time it builds a view.
        setRetainInstance(true);
    }

    @Override
    @SuppressLint({"CheckResult"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);
        ButterKnife.bind(this, view);
        this.dataApi = SDK.getInstance().getDataApi();
        Resources resources = LocaleHelper.getResources(getContext());
        // The selections and flags are reset on every new view, because a retained instance may
        // still hold the previous choice.
        this.originPoi = null;
        this.destinationPoi = null;
        this.suppressOriginTextReset = false;
        this.suppressDestinationTextReset = false;
        this.btnStartNavigation.setText(resources.getString(R.string.navigate_start));
        this.toolbarHeader.setNavigationOnClickListener(v -> this.listener.onBackRequested());
        this.btnStartNavigation.setOnClickListener(v -> {
            // With only a destination chosen, that POI is reported as picked. With both chosen, a
            // route is planned. With no destination, the tap does nothing.
            if (this.originPoi == null && this.destinationPoi != null) {
                this.listener.onPoiPicked(this.destinationPoi);
            } else if (this.originPoi != null && this.destinationPoi != null) {
                this.listener.onRoutePlanned(this.originPoi, this.destinationPoi);
            }
        });
        // Both flags are set because both setText calls below fire their watchers. Without the
        // flags, the swapped POIs would be cleared. The destination text is saved in destinationText
        // before it is overwritten.
        this.imgSwapOriginDestination.setOnClickListener(v -> {
            // Exchanges the chosen POIs and the field texts together, so each POI stays paired
            // with the name shown in its field.
            Poi temp = this.originPoi;
            this.originPoi = this.destinationPoi;
            this.destinationPoi = temp;
            this.suppressOriginTextReset = true;
            this.suppressDestinationTextReset = true;
            String destinationText = this.editNavDestination.getText().toString();
            this.editNavDestination.setText(this.editNavOrigin.getText());
            this.editNavOrigin.setText(destinationText);
        });
        this.editNavOrigin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // For a user keystroke the flag is false, so the chosen origin is dropped. After a
                // list tap it is true, so the POI survives and the flag is cleared.
                if (NavigationFragment.this.suppressOriginTextReset) {
                    NavigationFragment.this.suppressOriginTextReset = false;
                } else {
                    NavigationFragment.this.originPoi = null;
                }
                // Only trimmed queries of two or more characters are reported. For example, " a "
                // is skipped and "ab" is sent. The untrimmed text is what gets reported.
                if (s.toString().trim().length() >= 2) {
                    NavigationFragment.this.dataApi.reportSearchPoiEvent(s.toString());
                }
                ((SearchResultAdapter) NavigationFragment.this.viewSearchResultForOrigin.getAdapter()).getFilter().filter(s);
            }
        });
        this.editNavDestination.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same one-shot check as the origin watcher, applied to destinationPoi.
                if (NavigationFragment.this.suppressDestinationTextReset) {
                    NavigationFragment.this.suppressDestinationTextReset = false;
                } else {
                    NavigationFragment.this.destinationPoi = null;
                }
                if (s.toString().trim().length() >= 2) {
                    NavigationFragment.this.dataApi.reportSearchPoiEvent(s.toString());
                }
                ((SearchResultAdapter) NavigationFragment.this.viewSearchResultForDestination.getAdapter()).getFilter().filter(s);
            }
        });
        this.pois = this.dataApi.getPois();
        Map<String, String> intelliSearchCodeMap = new HashMap<>();
        for (Poi poi : this.pois) {
            intelliSearchCodeMap.put(poi.getCode(), LocaleHelper.getName(getContext(), poi.getName()));
        }
        // Sorted before the adapters copy the list, so both result lists start in name order.
        Collections.sort(this.pois, new PoiNameComparator());
        this.pois = Collections.unmodifiableList(this.pois);
        // The flag decides which field and POI a tap on a result fills: true for the origin, false
        // for the destination.
        SearchResultAdapter searchResultsOrigin = new SearchResultAdapter(true);
        this.viewSearchResultForOrigin.setLayoutManager(new LinearLayoutManager(getContext()));
        this.viewSearchResultForOrigin.setAdapter(searchResultsOrigin);
        this.viewSearchResultForOrigin.setHasFixedSize(true);
        SearchResultAdapter searchResultsDestination = new SearchResultAdapter(false);
        this.viewSearchResultForDestination.setLayoutManager(new LinearLayoutManager(getContext()));
        this.viewSearchResultForDestination.setAdapter(searchResultsDestination);
        this.viewSearchResultForDestination.setHasFixedSize(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A POI code passed in the arguments preselects the destination and fills its field.
            String destinationPoiCode = bundle.getString("destinationPoiCode");
            if (destinationPoiCode != null) {
                this.destinationPoi = this.dataApi.getPoiByCode(destinationPoiCode);
            }
            // An unknown code leaves the destination empty.
            if (this.destinationPoi != null) {
                // Set before setText so the destination watcher keeps the POI just loaded. The
                // same setText also runs the destination filter with that name.
                this.suppressDestinationTextReset = true;
                String name = LocaleHelper.getName(getContext(), this.destinationPoi.getName());
                this.editNavDestination.setText(name);
            }
        }
        // Only the list for the focused field is shown.
        this.editNavOrigin.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                this.viewSearchResultForOrigin.setVisibility(View.VISIBLE);
                this.viewSearchResultForDestination.setVisibility(View.GONE);
            }
        });
        this.editNavDestination.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                this.viewSearchResultForOrigin.setVisibility(View.GONE);
                this.viewSearchResultForDestination.setVisibility(View.VISIBLE);
            }
        });
        // The hints and title are resolved through LocaleHelper's resources, so they follow the
        // app's chosen language.
        this.editNavOrigin.setHint(resources.getText(R.string.nav_my_current_location));
        this.editNavDestination.setHint(resources.getText(R.string.nav_choose_destination));
        this.toolbarHeader.setTitle(resources.getText(R.string.nav_toolbar_title));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
        // Hides the soft keyboard if a view in the activity still has focus as the fragment
        // leaves.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted to the view's message queue, so the focus request and keyboard display run after
        // onResume returns, not during it.
        this.editNavDestination.post(() -> {
            this.editNavDestination.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this.editNavDestination, 0);
        });
    }

    /**
     * Filters the shared POI list for one adapter. performFiltering runs on Filter's worker thread
     * and builds a new list. publishResults runs on the main thread and hands that list to the
     * adapter.
     */
    public class PoiFilter extends Filter {
        SearchResultAdapter adapter;

        public PoiFilter(SearchResultAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // Searches the full sorted list on every query, not the adapter's current results, so
            // deleting characters widens the results again.
            ArrayList<Poi> availablePois = PoiSearch.filterPois(constraint, NavigationFragment.this.pois);
            Filter.FilterResults results = new Filter.FilterResults();
            results.values = availablePois;
            results.count = availablePois.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Results without values leave the adapter's current list unchanged.
            if (results != null && results.values != null) {
                this.adapter.updateItems((List) results.values);
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows POIs for one of the two fields. It starts with all POIs and is replaced by each filter
     * result. Tapping a row fills its field and stores the chosen POI.
     */
    private class SearchResultAdapter extends RecyclerView.Adapter<NavigationFragment.SearchResultAdapter.ResultViewHolder> implements Filterable {
        private List<Poi> displayedPois;
        private boolean isOrigin;
        // One filter per adapter, so each new query replaces the one still pending.
        private final PoiFilter filter = new PoiFilter(this);

        public SearchResultAdapter(boolean isOrigin) {
            this.isOrigin = isOrigin;
            // Copied, so the adapter starts with every POI in name order. Later updates replace
            // this list rather than changing it.
            this.displayedPois = new ArrayList<>(NavigationFragment.this.pois);
        }

        /**
         * Stores the given list as is. The caller must notify the adapter afterwards, as
         * publishResults does.
         */
        public void updateItems(List<Poi> newPois) {
            this.displayedPois = newPois;
        }

        @Override
        public Filter getFilter() {
            return this.filter;
        }

        @Override
        public void onBindViewHolder(ResultViewHolder holder, int position) {
            Poi poi = this.displayedPois.get(position);
            String name = LocaleHelper.getName(NavigationFragment.this.getContext(), poi.getName());
            holder.poiNameView.setText(name);
            holder.poiAddressView.setText(LocaleHelper.getName(NavigationFragment.this.getContext(), poi.getDisplayAddress()));
            // The listener captures this row's POI and name. The suppress flag is set before
            // setText, so the watcher keeps the POI and refilters the list by the chosen name.
            holder.itemView.setOnClickListener(v -> {
                if (this.isOrigin) {
                    NavigationFragment.this.originPoi = poi;
                    NavigationFragment.this.suppressOriginTextReset = true;
                    NavigationFragment.this.editNavOrigin.setText(name);
                    return;
                }
                NavigationFragment.this.destinationPoi = poi;
                NavigationFragment.this.suppressDestinationTextReset = true;
                NavigationFragment.this.editNavDestination.setText(name);
            });
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_result_item, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.displayedPois.size();
        }

        class ResultViewHolder extends RecyclerView.ViewHolder {
            public View headerLayout;
            public TextView poiAddressView;
            public TextView poiNameView;

            public ResultViewHolder(View itemView) {
                super(itemView);
                this.poiNameView = itemView.findViewById(R.id.poi_name);
                this.poiAddressView = itemView.findViewById(R.id.poi_address);
                this.headerLayout = itemView.findViewById(R.id.layoutHeader);
                // The row layout's header section is always hidden in these lists.
                this.headerLayout.setVisibility(View.GONE);
            }
        }
    }
}
