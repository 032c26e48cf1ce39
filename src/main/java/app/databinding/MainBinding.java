/*
 * Binds the activity_main layout, whose root is a DrawerLayout, to typed references for its
 * toolbar, search, tab and pager views, and to nested bindings for two sub-layouts. inflate builds
 * the tree and passes the root to bind, which checks each id in a fixed order and throws naming
 * the first one absent. For the bottom-sheet and drawer sub-layouts, bind hands the found view to
 * the matching binding's own bind. Anything those calls throw propagates out of MainBinding.bind
 * unchanged. Every field is final and set once, so it tracks the views present at bind time.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvetro.moko.R;
import com.google.android.material.tabs.TabLayout;

public final class MainBinding implements ViewBinding {
    @NonNull
    private final DrawerLayout rootView;

    @NonNull
    public final ImageButton btnNearbyAmenities;

    @NonNull
    public final CoordinatorLayout coordLayoutMain;

    /**
     * Same object as rootView, taken from the root cast rather than from an id lookup.
     */
    @NonNull
    public final DrawerLayout drawerLayout;

    @NonNull
    public final ImageView imgLogo;

    /**
     * A nested binding, not a View; its getRoot gives the view carrying the layoutBottomSheet id,
     * which BottomSheetBinding.bind required to be a ConstraintLayout.
     */
    @NonNull
    public final BottomSheetBinding layoutBottomSheet;

    /**
     * Built by DrawerBinding.bind from the view that carries the layoutDrawer id.
     */
    @NonNull
    public final DrawerBinding layoutDrawer;

    @NonNull
    public final FrameLayout locationFragContainer;

    @NonNull
    public final SearchView searchviewMain;

    @NonNull
    public final TabLayout tablayoutSearch;

    @NonNull
    public final Toolbar toolbarHeader;

    @NonNull
    public final TextView txtVersionName;

    @NonNull
    public final ViewPager viewpagerSearchResult;

    private MainBinding(@NonNull DrawerLayout rootView, @NonNull ImageButton btnNearbyAmenities,
            @NonNull CoordinatorLayout coordLayoutMain, @NonNull DrawerLayout drawerLayout,
            @NonNull ImageView imgLogo, @NonNull BottomSheetBinding layoutBottomSheet,
            @NonNull DrawerBinding layoutDrawer, @NonNull FrameLayout locationFragContainer,
            @NonNull SearchView searchviewMain, @NonNull TabLayout tablayoutSearch,
            @NonNull Toolbar toolbarHeader, @NonNull TextView txtVersionName,
            @NonNull ViewPager viewpagerSearchResult) {
        this.rootView = rootView;
        this.btnNearbyAmenities = btnNearbyAmenities;
        this.coordLayoutMain = coordLayoutMain;
        this.drawerLayout = drawerLayout;
        this.imgLogo = imgLogo;
        this.layoutBottomSheet = layoutBottomSheet;
        this.layoutDrawer = layoutDrawer;
        this.locationFragContainer = locationFragContainer;
        this.searchviewMain = searchviewMain;
        this.tablayoutSearch = tablayoutSearch;
        this.toolbarHeader = toolbarHeader;
        this.txtVersionName = txtVersionName;
        this.viewpagerSearchResult = viewpagerSearchResult;
    }

    @Override
    @NonNull
    public DrawerLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the returned View is the layout root; with attachToParent
        // true, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MainBinding bind(@NonNull View rootView) {
        // A missing child view breaks out with its id for the error below.
        int id;
        missingId: {
            id = R.id.btnNearbyAmenities;
            ImageButton btnNearbyAmenities = ViewBindings.findChildViewById(rootView, id);
            if (btnNearbyAmenities == null) {
                break missingId;
            }

            id = R.id.coordLayoutMain;
            CoordinatorLayout coordLayoutMain = ViewBindings.findChildViewById(rootView, id);
            if (coordLayoutMain == null) {
                break missingId;
            }

            // This cast sits after the first two lookups, so a non-DrawerLayout root missing
            // btnNearbyAmenities or coordLayoutMain reports that id, while one holding both throws
            // ClassCastException here.
            DrawerLayout drawerLayout = (DrawerLayout) rootView;

            id = R.id.imgLogo;
            ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgLogo == null) {
                break missingId;
            }

            id = R.id.layoutBottomSheet;
            // Fetched as a plain View because only the nested bind needs its type; the null check
            // catches an absent sub-layout before the nested bind is called.
            View layoutBottomSheet = ViewBindings.findChildViewById(rootView, id);
            if (layoutBottomSheet == null) {
                break missingId;
            }
            // BottomSheetBinding.bind casts this view and checks its own fifteen ids; a gap inside
            // throws its own NullPointerException without passing through missingId, so the
            // message names the inner id, not layoutBottomSheet.
            BottomSheetBinding binding_layoutBottomSheet = BottomSheetBinding.bind(layoutBottomSheet);

            id = R.id.layoutDrawer;
            View layoutDrawer = ViewBindings.findChildViewById(rootView, id);
            if (layoutDrawer == null) {
                break missingId;
            }
            // Runs after the bottom sheet is bound, so when both sub-layouts are faulty, only the
            // bottom sheet's failure is reported.
            DrawerBinding binding_layoutDrawer = DrawerBinding.bind(layoutDrawer);

            id = R.id.location_frag_container;
            FrameLayout locationFragContainer = ViewBindings.findChildViewById(rootView, id);
            if (locationFragContainer == null) {
                break missingId;
            }

            id = R.id.searchviewMain;
            SearchView searchviewMain = ViewBindings.findChildViewById(rootView, id);
            if (searchviewMain == null) {
                break missingId;
            }

            id = R.id.tablayoutSearch;
            TabLayout tablayoutSearch = ViewBindings.findChildViewById(rootView, id);
            if (tablayoutSearch == null) {
                break missingId;
            }

            id = R.id.toolbarHeader;
            Toolbar toolbarHeader = ViewBindings.findChildViewById(rootView, id);
            if (toolbarHeader == null) {
                break missingId;
            }

            id = R.id.txtVersionName;
            TextView txtVersionName = ViewBindings.findChildViewById(rootView, id);
            if (txtVersionName == null) {
                break missingId;
            }

            id = R.id.viewpagerSearchResult;
            ViewPager viewpagerSearchResult = ViewBindings.findChildViewById(rootView, id);
            if (viewpagerSearchResult == null) {
                break missingId;
            }

            // Reached only after every lookup and both nested binds succeed, so every argument is
            // non-null.
            return new MainBinding((DrawerLayout) rootView, btnNearbyAmenities, coordLayoutMain,
                    drawerLayout, imgLogo, binding_layoutBottomSheet, binding_layoutDrawer,
                    locationFragContainer, searchviewMain, tablayoutSearch, toolbarHeader,
                    txtVersionName, viewpagerSearchResult);
        }
        // getResourceName yields the failed id's package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
