/*
 * Binds the activity_nearby_amenity layout to its list, search bar and category tabs. inflate
 * builds the tree and passes the root to bind, which looks up the three ids in order and throws
 * naming the first one absent, then wraps the root as a ConstraintLayout. The search bar field is
 * the framework android.widget.SearchView, not the AppCompat one, so code using it must call the
 * framework API.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvetro.moko.R;
import com.google.android.material.tabs.TabLayout;

public final class NearbyAmenityBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView recycleViewAmenity;

    @NonNull
    public final SearchView searchbar;

    @NonNull
    public final TabLayout tabBarAmenityCategory;

    private NearbyAmenityBinding(@NonNull ConstraintLayout rootView,
            @NonNull RecyclerView recycleViewAmenity, @NonNull SearchView searchbar,
            @NonNull TabLayout tabBarAmenityCategory) {
        this.rootView = rootView;
        this.recycleViewAmenity = recycleViewAmenity;
        this.searchbar = searchbar;
        this.tabBarAmenityCategory = tabBarAmenityCategory;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static NearbyAmenityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static NearbyAmenityBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A true attachToParent requires a non-null parent, or addView throws
        // NullPointerException; bind receives the layout root, not parent.
        View root = inflater.inflate(R.layout.activity_nearby_amenity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static NearbyAmenityBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id for the error below.
        int id;
        missingId: {
            id = R.id.recycleViewAmenity;
            RecyclerView recycleViewAmenity = ViewBindings.findChildViewById(rootView, id);
            if (recycleViewAmenity == null) {
                break missingId;
            }

            id = R.id.searchbar;
            // The generic result is cast to android.widget.SearchView, so a layout declaring the
            // AppCompat SearchView under this id fails with ClassCastException rather than the
            // missing-id error.
            SearchView searchbar = ViewBindings.findChildViewById(rootView, id);
            if (searchbar == null) {
                break missingId;
            }

            id = R.id.tabBarAmenityCategory;
            TabLayout tabBarAmenityCategory = ViewBindings.findChildViewById(rootView, id);
            if (tabBarAmenityCategory == null) {
                break missingId;
            }

            // The root cast follows all lookups, so a non-ConstraintLayout root is caught only
            // once every child is present.
            return new NearbyAmenityBinding((ConstraintLayout) rootView, recycleViewAmenity,
                    searchbar, tabBarAmenityCategory);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
