/*
 * End-to-end Robolectric tests that drive the app's activities as a user would, against a stub
 * VenueServer started before each test and stopped after it. launch walks the splash, the guide
 * when it is shown and the main activity, by following each finishing activity's next started
 * intent. waitUntil advances the main looper while background work completes. The finders locate
 * fragments by tag or argument, and views by their shown text. The first MainActivity to pass
 * through follow records the startup notifications in static fields, so the notification test can
 * read them whatever order the tests run in.
 */
package com.galvetro.moko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.cron.CronReader;

import com.galvetro.sdk.CustomMapFragment;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.galvetro.stubserver.VenueServer;
import com.squareup.picasso.PicassoProvider;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The app's jobs (1, 3-13 of shared/jobs.md), followed from the launcher against the stub venue server. */
@RunWith(RobolectricTestRunner.class)
public class MokoAppTest {

    /**
     * A new server is made for each test in startServer and stopped in stopServer.
     */
    private VenueServer server;

    /**
     * The startup notifications are posted once per process, by its first MainActivity (the sandbox
     * is the process here, while Robolectric clears the notification manager after each test), so
     * the first launch keeps what was posted.
     */
    private static List<Notification> startupNotifications;
    /**
     * Filled from the same first MainActivity as startupNotifications. getNotificationChannel
     * gives null if the app never created that channel id.
     */
    private static NotificationChannel startupChannel;

    @Before
    public void startServer() throws Exception {
        // The server is kept in a field so that a test can read what it received, as the analytics
        // check does.
        server = prepare();
    }

    /**
     * Starts the stub venue server where the app's setting points, and sets up what the device
     * gives the app: Picasso's provider from the manifest (Android creates it at process start,
     * Robolectric leaves it to the test), the permissions the user grants at the map's prompts, and
     * the touch mode of a touch screen.
     */
    static VenueServer prepare() throws Exception {
        // Only the port of the venue_server_url resource is used, so the stub listens where the
        // app's requests go.
        VenueServer server = new VenueServer(Uri.parse(RuntimeEnvironment.getApplication()
                .getString(R.string.venue_server_url)).getPort());
        server.start();
        // Turned on before any launch, because every test starts the app anew inside the same test
        // process.
        SDK.setAllowReinitialization(true);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.galvetro.moko.com.squareup.picasso");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        return server;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, 10 ms of its clock at a time, until the condition holds (or fails after 20 s). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 2000 rounds of 10 ms make the 20 s limit on the looper's clock. The real 10 ms sleep in
        // each round also gives background threads time to post their results to the main looper.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition that turns true in the last round still
        // passes. A timeout fails here without a message.
        assertTrue(condition.getAsBoolean());
    }

    /** The activity that the finishing one started, created and resumed. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) throws InterruptedException {
        // Waiting until the activity is finishing ensures it has already started the next one, so
        // the intent below is present.
        waitUntil(from::isFinishing);
        Intent next = shadowOf(from).getNextStartedActivity();
        // The check compares class names from the intent's component, so a wrong hand-off fails
        // here rather than later.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the returned activity is
        // on screen.
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        // The null check makes this run only once per process, because nothing in this class
        // resets the field.
        if (expected == MainActivity.class && startupNotifications == null) {
            NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
            startupNotifications = shadowOf(manager).getAllNotifications();
            startupChannel = manager.getNotificationChannel("com.galvetro.moko.notificationchannel");
        }
        return controller;
    }

    /** Starts the launcher with the intent, closes the guide when it shows, and waits for the venue on the map. */
    static ActivityController<MainActivity> launch(Intent intent) throws InterruptedException {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        waitUntil(() -> splash.get().isFinishing());
        Activity from = splash.get();
        // peekNextStartedActivity leaves the intent in place, so follow can still take it with
        // getNextStartedActivity.
        if (FindLocationGuideActivity.class.getName().equals(
                shadowOf(from).peekNextStartedActivity().getComponent().getClassName())) {
            from = follow(from, FindLocationGuideActivity.class).get();
            // The button is clicked again while the guide is not finishing, rather than assuming
            // one click ends it.
            while (!from.isFinishing()) {
                from.findViewById(R.id.btnCloseGuideActivity).performClick();
            }
        }
        ActivityController<MainActivity> main = follow(from, MainActivity.class);
        // launch returns only once the map reports a level in view, the sign used here that the
        // venue is shown.
        waitUntil(() -> map(main.get()).getLevelInView() != null);
        return main;
    }

    static ActivityController<MainActivity> launch() throws InterruptedException {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    static CustomMapFragment map(MainActivity main) {
        // Looked up by the tag the fragment was added under. The cast assumes that tag always
        // belongs to a CustomMapFragment.
        return (CustomMapFragment) main.getSupportFragmentManager().findFragmentByTag("com.galvetro.CustomMapFragment");
    }

    /** The view of the search tab with the filter. */
    static View page(MainActivity main, PoiSearchFragment.CategoryFilter filter) {
        // Each search tab is a PoiSearchFragment, told apart by the CategoryFilter in its
        // arguments and compared by identity. The result stays null until the tabs exist, which
        // search waits on.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PoiSearchFragment
                    && fragment.getArguments().getSerializable(PoiSearchFragment.ARG_POI_CATEGORY) == filter) {
                return fragment.getView();
            }
        }
        return null;
    }

    static Fragment panel(MainActivity main) {
        // Null while the route panel is closed, so tests wait on this value to see the panel open
        // and close.
        return main.getSupportFragmentManager().findFragmentByTag("com.galvetro.moko.NavigationFragment");
    }

    /** A finger tap on the map at the location. */
    static void tap(MainActivity main, double lat, double lng) throws InterruptedException {
        MapView mapView = map(main).getView().findViewById(com.galvetro.sdk.R.id.mapView);
        // A one-element array lets the asynchronous callback hand the map out of the lambda.
        MapboxMap[] map = new MapboxMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        // Projects the coordinates to screen pixels with the map's current camera, so the tap
        // lands on that spot whatever the zoom.
        PointF point = map[0].getProjection().toScreenLocation(new LatLng(lat, lng));
        long time = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 50 ms apart, make a single tap rather than a drag or a
        // long press.
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        // Past the double-tap timeout, so that the next tap is a tap of its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A tap on the search view's icon. */
    static void search(MainActivity main) throws InterruptedException {
        main.findViewById(androidx.appcompat.R.id.search_button).performClick();
        // The facilities tab's view appearing is taken as the sign that search mode is open.
        waitUntil(() -> page(main, PoiSearchFragment.CategoryFilter.FACILITIES) != null);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the shown row that displays the text (its nearest clickable ancestor). */
    static void clickText(View root, String text) throws InterruptedException {
        View view = find(root, text);
        assertNotNull("no shown view with text " + text, view);
        // Walks up the parents until a view has a click listener, because the matched text view
        // may sit inside the clickable row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        // isShown is false when the view or any ancestor is not visible, so text in a hidden tab
        // or sheet never matches. The search is depth-first and returns the first match in child
        // order.
        if (view == null || !view.isShown()) {
            return null;
        }
        // contentEquals compares characters only, so styled or spanned text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void launchShowsTheGuideUntilItIsHiddenThenTheVenueMap() throws Exception {
        // Each run builds a new SplashActivity, and whether the guide and its options appear
        // depends on what earlier runs in this test chose.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity guide = follow(splash, FindLocationGuideActivity.class).get();
        assertEquals(View.GONE, guide.findViewById(R.id.btnUnderstandAndDoNotShowAgain).getVisibility());
        while (!guide.isFinishing()) {
            guide.findViewById(R.id.btnCloseGuideActivity).performClick();
        }
        MainActivity main = follow(guide, MainActivity.class).get();
        waitUntil(() -> map(main).getLevelInView() != null);
        // Both values come from the stub server's venue data, so changing that data changes these
        // expectations.
        assertEquals(Integer.valueOf(0), map(main).getLevelInView());
        assertEquals(14, SDK.getInstance().getDataApi().getPois().size());

        // The next run offers "don't show again"; once taken, the launcher goes straight to the map.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        guide = follow(splash, FindLocationGuideActivity.class).get();
        assertEquals("I understand, don't show again", text(guide, R.id.btnUnderstandAndDoNotShowAgain));
        while (!guide.isFinishing()) {
            guide.findViewById(R.id.btnUnderstandAndDoNotShowAgain).performClick();
        }
        follow(guide, MainActivity.class);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The third run goes from the splash straight to MainActivity, which follow checks through
        // the class of the next started intent.
        follow(splash, MainActivity.class);
    }

    @Test
    public void searchFiltersTheTabsAndAResultOpensItsSheet() throws Exception {
        MainActivity main = launch().get();
        SearchView search = main.findViewById(R.id.searchviewMain);
        TabLayout tabs = main.findViewById(R.id.tablayoutSearch);

        search(main);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Dining", tabs.getTabAt(2).getText().toString());
        // With submit set to false the query is never submitted, so the filtering has to come from
        // the text change alone.
        search.setQuery("noodles", false);
        View all = page(main, PoiSearchFragment.CategoryFilter.ALL);
        // The wait checks both directions: the matching restaurant is shown and a non-matching
        // shop is gone.
        waitUntil(() -> find(all, "Harbour Noodles") != null && find(all, "Jade Fashion") == null);
        // The category's icon, loaded from its downloaded file.
        waitUntil(() -> ((ImageView) all.findViewById(R.id.imgHeaderIcon)).getDrawable() != null);
        // The shopping tab has no match for "noodles", so it shows its not-found text.
        assertEquals(View.VISIBLE, page(main, PoiSearchFragment.CategoryFilter.SHOPPING)
                .findViewById(R.id.not_found_text).getVisibility());
        // Queries of 5 characters or more are reported.
        for (int i = 0; i < 100 && !server.getReceivedAnalytics().toString().contains("noodles"); i++) {
            // Retried up to 100 times, 100 ms apart (10 s in all), because the report reaches the
            // stub server asynchronously.
            SDK.getInstance().getDataApi().aggregateReport(true);
            Thread.sleep(100);
        }
        assertTrue(server.getReceivedAnalytics().toString().contains("noodles"));

        clickText(all, "Harbour Noodles");
        waitUntil(() -> main.findViewById(R.id.layoutBottomSheet).getVisibility() == View.VISIBLE);
        // Search mode is left whole: the header back, the search view collapsed, the tabs hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarHeader).getVisibility());
        assertTrue(search.isIconified());
        assertFalse(search.hasFocus());
        assertEquals(View.GONE, tabs.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewpagerSearchResult).getVisibility());
        // G03 is Harbour Noodles in the stub data, and the sheet fields below show that POI's
        // stored values.
        assertEquals("G03", map(main).getClickedPoi().getCode());
        assertEquals("Harbour Noodles", text(main, R.id.txtSheetPoiName));
        assertEquals("Restaurant", text(main, R.id.txtSheetPoiCategory));
        assertEquals("G/F, Shop G03", text(main, R.id.txtSheetPoiAddress));
        assertEquals("10:00 - 22:00", text(main, R.id.textview_hours_value));
        assertNotNull(((ImageView) main.findViewById(R.id.imgSheetPoiImg)).getDrawable());
        main.findViewById(R.id.imageview_phone_call).performClick();
        assertEquals("tel: 2000 0003", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btnShare).performClick();
        // Sharing goes through a chooser intent, so the shared text is inside the intent wrapped
        // in EXTRA_INTENT.
        assertEquals("https://venue.example/page/s/G03", shadowOf(main).getNextStartedActivity()
                .<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.btnCloseBottomSheet).performClick();
        waitUntil(() -> main.findViewById(R.id.layoutBottomSheet).getVisibility() != View.VISIBLE);
        // Closing the sheet also clears the map's clicked POI.
        assertNull(map(main).getClickedPoi());
    }

    @Test
    public void aCategoryRowReboundToACategoryWithoutIconShowsNoIcon() {
        Context context = RuntimeEnvironment.getApplication();
        List<CategoryGroup> groups = new ArrayList<>();
        for (String slug : new String[] {"toilet", "other"}) {
            CategoryGroup group = new CategoryGroup();
            group.category = new Category();
            group.category.setSlug(slug);
            group.category.setName(new Translatable());
            group.category.getName().setEn(slug);
            group.pois = new ArrayList<>();
            groups.add(group);
        }
        // Only "toilet" has an icon file in the map, and the click callback does nothing.
        CategoryAdapter adapter = new CategoryAdapter(context, groups, Map.of("toilet", new File("toilet.png")), poi -> { });
        CategoryAdapter.CategoryViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        ImageView icon = row.itemView.findViewById(R.id.imgHeaderIcon);

        // One row is reused for both categories: the first bind is for one with an icon, the
        // second for one without. The second bind must clear what the first left.
        adapter.onBindViewHolder(row, 0);
        // The toilet icon as Picasso shows it once its file has loaded.
        icon.setImageResource(R.drawable.img_logo);
        adapter.onBindViewHolder(row, 1);
        // Lets queued main-thread work run first, so that an image arriving late cannot slip past
        // the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(icon.getDrawable());
    }

    @Test
    public void notificationSchedulesTakeSingleHoursStepsAndNames() {
        Calendar now = Calendar.getInstance();
        String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
        String[] days = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
        // The expression is built from the current time, so it matches whenever the test runs. At
        // 14:xx on 3 March it reads "* 14 3-31/7 MAR *". The day range starts at today's date,
        // which makes today its first value.
        CronReader.INSTANCE.setCron("* " + now.get(Calendar.HOUR_OF_DAY) + " " + now.get(Calendar.DAY_OF_MONTH)
                + "-31/7 " + months[now.get(Calendar.MONTH)] + " *");
        assertTrue(CronReader.INSTANCE.matches());
        // Every hour matches, but the weekday is tomorrow. DAY_OF_WEEK runs from 1 (Sunday) to 7
        // (Saturday), so days[DAY_OF_WEEK % 7] is the next day. On Monday (2) that gives TUE, and
        // on Saturday (7) it gives SUN.
        CronReader.INSTANCE.setCron("* */1 * * " + days[now.get(Calendar.DAY_OF_WEEK) % 7]);
        assertFalse(CronReader.INSTANCE.matches());
    }

    @Test
    public void routePanelRoutesFromTheCurrentLocationOrDemonstratesBetweenTwoPois() throws Exception {
        MainActivity main = launch().get();
        // A tap on empty space sets the location; a tap on a shop opens its sheet.
        tap(main, 22.30000, 114.16990);
        assertEquals(114.16990, map(main).getCurrentLocation().longitude, 1e-6);
        tap(main, 22.30009, 114.17005);
        waitUntil(() -> "Harbour Noodles".equals(text(main, R.id.txtSheetPoiName)));

        main.findViewById(R.id.btnSheetNavigate).performClick();
        waitUntil(() -> panel(main) != null);
        assertEquals("Harbour Noodles", text(main, R.id.editNavDestination));
        // Back closes the route panel without starting navigation.
        main.onBackPressed();
        waitUntil(() -> panel(main) == null);

        main.findViewById(R.id.btnSheetNavigate).performClick();
        waitUntil(() -> panel(main) != null);
        // With no origin chosen, the route starts from the current location set by the first tap.
        main.findViewById(R.id.btnStartNavigation).performClick();
        waitUntil(() -> panel(main) == null && map(main).getOngoingNavigationFromCurrentLocationInfo() != null);
        assertEquals("G03", ((Poi) map(main).getOngoingNavigationFromCurrentLocationInfo().destination).getCode());
        assertEquals(View.GONE, main.findViewById(R.id.toolbarHeader).getVisibility());
        // Ending the navigation should bring back the header that was hidden while it ran.
        map(main).endNavigation();
        waitUntil(() -> main.findViewById(R.id.toolbarHeader).getVisibility() == View.VISIBLE);

        // With an origin chosen (and swapped with the destination) the route is demonstrated.
        tap(main, 22.30009, 114.16995);
        waitUntil(() -> "Page Turner Books".equals(text(main, R.id.txtSheetPoiName)));
        main.findViewById(R.id.btnSheetNavigate).performClick();
        waitUntil(() -> panel(main) != null);
        // The origin field is focused first, so the typed text is searched as an origin.
        main.findViewById(R.id.editNavOrigin).requestFocus();
        ((TextView) main.findViewById(R.id.editNavOrigin)).setText("Lantern");
        View origins = main.findViewById(R.id.viewSearchResultForOrigin);
        waitUntil(() -> find(origins, "Lantern Toys") != null && find(origins, "Jade Fashion") == null);
        clickText(origins, "Lantern Toys");
        // After Lantern Toys is picked as the origin, the swap puts Page Turner Books (G02) first
        // and Lantern Toys (L101) last, as the asserts below expect.
        main.findViewById(R.id.imgSwapOriginDestination).performClick();
        assertEquals("Page Turner Books", text(main, R.id.editNavOrigin));
        main.findViewById(R.id.btnStartNavigation).performClick();
        // The route clears the selection that the destination's marker made; the app lives on.
        waitUntil(() -> panel(main) == null && map(main).getOngoingNavigationDemonstrationInfo() != null
                && map(main).getOngoingNavigationDemonstrationInfo().navigationPaths != null);
        // One more second on the looper's clock lets work queued after the route is drawn run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.toolbarHeader).getVisibility());
        assertEquals("G02", ((Poi) map(main).getOngoingNavigationDemonstrationInfo().origin).getCode());
        assertEquals("L101", ((Poi) map(main).getOngoingNavigationDemonstrationInfo().destination).getCode());
    }

    @Test
    public void nearbyAmenityChosenIsMarkedOnTheMap() throws Exception {
        MainActivity main = launch().get();
        tap(main, 22.30000, 114.16993);

        main.findViewById(R.id.btnNearbyAmenities).performClick();
        // The button starts NearbyAmenityActivity for a result. The test builds that activity from
        // this same intent and later hands its result back to the main activity itself.
        Intent request = shadowOf(main).getNextStartedActivity();
        Activity nearby = Robolectric.buildActivity(NearbyAmenityActivity.class, request).setup().get();
        RecyclerView list = nearby.findViewById(R.id.recycleViewAmenity);
        waitUntil(() -> list.getChildCount() > 0);
        // Nearest first: the toilet beside the tapped spot.
        assertEquals(0, request.getIntExtra("level", -1));
        assertEquals("Toilet", ((TextView) list.getChildAt(0).findViewById(R.id.txtPoiName)).getText().toString());
        assertEquals("G/F", ((TextView) list.getChildAt(0).findViewById(R.id.txtPoiAddress)).getText().toString());
        // Query text is plain text, a bracket included.
        ((android.widget.SearchView) nearby.findViewById(R.id.searchbar)).setQuery("nursery (", false);
        // Only the nursery room matches the query text.
        waitUntil(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.btnShowPoiOnMap).performClick();
        assertTrue(nearby.isFinishing());

        // receiveResult delivers the finished activity's result code and intent, as Android does
        // when it returns.
        shadowOf(main).receiveResult(request, shadowOf(nearby).getResultCode(), shadowOf(nearby).getResultIntent());
        // The chosen POI is on level 1, so the map changes level as its sheet opens.
        waitUntil(() -> "Nursery Room".equals(text(main, R.id.txtSheetPoiName)) && map(main).getLevelInView() == 1);
        assertEquals("L1-NR", map(main).getClickedPoi().getCode());
    }

    @Test
    public void drawerSwitchesLanguageAndFontSize() throws Exception {
        MainActivity main = launch().get();
        TextView callSupport = main.findViewById(R.id.txtDrawerCallSupport);
        float normalSize = callSupport.getTextSize();

        ((TabLayout) main.findViewById(R.id.tablayoutDrawerLanguage)).getTabAt(1).select();
        assertEquals("致电客户服务", callSupport.getText().toString());
        assertEquals("搜索商店、餐饮、设施", ((SearchView) main.findViewById(R.id.searchviewMain)).getQueryHint().toString());
        search(main);
        assertEquals("餐饮", ((TabLayout) main.findViewById(R.id.tablayoutSearch)).getTabAt(2).getText().toString());
        waitUntil(() -> find(page(main, PoiSearchFragment.CategoryFilter.ALL), "餐厅") != null);

        SeekBar fontSize = main.findViewById(R.id.seekbarTextSize);
        // Each arrow key moves the seek bar one step. One step right gives 1.25 times the normal
        // size, and two steps left from there give 0.75, so each step is 0.25.
        fontSize.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(normalSize * 1.25f, callSupport.getTextSize(), 0.01f);
        fontSize.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        fontSize.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(normalSize * 0.75f, callSupport.getTextSize(), 0.01f);
        // Cleared settings reach the listeners with no key.
        main.getSharedPreferences("com.galvetro.sdk.localeprefs", Context.MODE_PRIVATE).edit().clear().commit();

        assertEquals("1.8.1 (45)", text(main, R.id.txtAppVersion));
        main.findViewById(R.id.btnCallSupport).performClick();
        assertEquals("tel:12345678", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btnGotoShkpApp).performClick();
        assertEquals("market://details?id=com.example.malls", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void deepLinksMarkTheirPoiAtLaunchAndWhileRunning() throws Exception {
        // The link travels through the splash to MainActivity, where its POI's sheet opens.
        ActivityController<MainActivity> controller =
                launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://venue.example/page/s/G03")));
        MainActivity main = controller.get();
        waitUntil(() -> "Harbour Noodles".equals(text(main, R.id.txtSheetPoiName)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutBottomSheet).getVisibility());

        // newIntent gives the running activity a new link. L102 is on level 1, so the map changes
        // level too.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://venue.example/page/s/L102")));
        waitUntil(() -> "Peak Sports".equals(text(main, R.id.txtSheetPoiName)) && map(main).getLevelInView() == 1);

        // This link opens the nearby-amenities screen instead of a POI sheet.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://venue.example/page/n")));
        assertEquals(NearbyAmenityActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A link that starts the map itself is handled once, though the activity is recreated.
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://venue.example/page/n"))).setup();
        assertEquals(NearbyAmenityActivity.class.getName(),
                shadowOf(linked.get()).getNextStartedActivity().getComponent().getClassName());
        linked.recreate();
        assertNull(shadowOf(linked.get()).getNextStartedActivity());
    }

    @Test
    public void backLeavesSearchModeThenExitsOnASecondTap() throws Exception {
        MainActivity main = launch().get();
        search(main);
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewpagerSearchResult).getVisibility());

        // Robolectric's clock starts near 0, inside the 2 s window of a first press; a device's has run longer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertEquals(View.GONE, main.findViewById(R.id.viewpagerSearchResult).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarHeader).getVisibility());
        main.onBackPressed();
        // The second back only shows the toast, and the process is not yet killed. The third back,
        // within the window, kills it.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void startupNotificationsArePosted() throws Exception {
        // This launch may not be the first MainActivity of the run. The static fields hold
        // whatever the first one posted.
        launch();

        assertNotNull(startupChannel);
        List<Notification> posted = startupNotifications;
        // The stub data yields one startup notification, whose title and category are checked
        // below.
        assertEquals(1, posted.size());
        assertEquals("Welcome", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("reminder", posted.get(0).category);
    }
}
