package com.galvetro.sdk;

import com.galvetro.sdk.data.db.realm.Info;
import com.galvetro.sdk.data.model.Analytics;
import com.galvetro.sdk.data.model.Base64Response;
import com.galvetro.sdk.data.model.Categories;
import com.galvetro.sdk.data.model.Deals;
import com.galvetro.sdk.data.model.DeviceList;
import com.galvetro.sdk.data.model.Devices;
import com.galvetro.sdk.data.model.Levels;
import com.galvetro.sdk.data.model.Nearbys;
import com.galvetro.sdk.data.model.Pois;
import com.galvetro.sdk.data.model.SyncResponse;
import com.galvetro.sdk.data.model.Tenants;

import io.reactivex.b0_2;

import okhttp3.k0_2;

import q4.s_2;
import q4.t_2;
import q4.y_2;

/**
 * Venue data endpoints. Most take the previous download time as filter_delta and a millisecond
 * value as filter_delta_dt.
 */
interface VenueApi {

    @q4.f_2("api/venue/{venue_code}/info")
    b0_2<Info> fetchVenueInfo(@s_2(value = "venue_code", encoded = true) String venueCode);

    /**
     * The lnglat format and include_empty_unit=1 are fixed in the path string. Style and the delta
     * values are appended.
     */
    @q4.f_2("api/venue/geo/{venue_code}.json?geo_format=lnglat&include_empty_unit=1")
    b0_2<k0_2> fetchVenueGeo(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("style") String style, @t_2("filter_delta") String previousDownloadTime, @t_2("filter_delta_dt") long ms);

    @q4.f_2("api/devices/{venue_code}/signage")
    b0_2<DeviceList> fetchSignageDevices(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms, @t_2("is_detailed") int detailed);

    @q4.f_2("api/device/{device_slug}")
    b0_2<Devices> fetchDevice(@s_2(value = "device_slug", encoded = true) String device_slug, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms);

    /**
     * dataset selects which data set of paths is returned; pois takes the same parameter.
     */
    @q4.f_2("api/venue/{venue_code}/paths")
    b0_2<k0_2> fetchPaths(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms, @t_2(value = "dataset", encoded = true) String dataset);

    @q4.f_2("api/venue/{venue_code}/levels")
    b0_2<Levels> fetchLevels(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms);

    @q4.f_2("api/venue/{venue_code}/pois")
    b0_2<Pois> fetchPois(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms, @t_2(value = "dataset", encoded = true) String dataset);

    @q4.f_2("api/venue/{venue_code}/categories")
    b0_2<Categories> fetchCategories(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms);

    /**
     * Images are always requested at 64,64 through the fixed resize query.
     */
    @q4.f_2("api/site/base64/{category_type}/{slug}/{image_type}?resize=64,64")
    b0_2<Base64Response> fetchBase64Image(@s_2(value = "category_type", encoded = true) String categoryType, @s_2(value = "slug", encoded = true) String slug, @s_2(value = "image_type", encoded = true) String imageType);

    @q4.f_2("api/venue/{venue_code}/notifications")
    b0_2<k0_2> fetchNotifications(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms);

    /**
     * Unlike the venue endpoints, this takes no venue code. The four values go out under the names
     * mode, geo, trackingId and levelId.
     */
    @q4.f_2("endpoint/nearby/people")
    b0_2<Nearbys> fetchNearbyPeople(@q4.i_2("mode") String category, @q4.i_2("geo") String geoaddress, @q4.i_2("trackingId") String trackingId, @q4.i_2("levelId") String someLevel);

    @q4.f_2("api/venue/{venue_code}/deals")
    b0_2<Deals> fetchDeals(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms);

    @q4.f_2("api/venue/section/{venue_code}?geo_format=lnglat")
    b0_2<k0_2> fetchSections(@s_2(value = "venue_code", encoded = true) String venueCode, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms);

    /**
     * The code_format=slug query is fixed. The tenant type is part of the path.
     */
    @q4.f_2("api/tenants/{venue_code}/{tenant_type}?code_format=slug")
    b0_2<Tenants> fetchTenants(@s_2(value = "venue_code", encoded = true) String venueCode, @s_2(value = "tenant_type", encoded = true) String tenantType, @t_2("html_format") String htmlFormat, @t_2("filter_delta") String previousDownloadTimestamp, @t_2("filter_delta_dt") long ms);

    /**
     * The parameter named venueCode fills {upload_path}.
     */
    @q4.o_2("api/sync/{upload_path}")
    b0_2<SyncResponse> uploadAnalytics(@s_2(value = "upload_path", encoded = true) String venueCode, @q4.a_2 Analytics analytics);

    /**
     * Takes a whole URL instead of a path relative to the base.
     */
    @q4.f_2
    b0_2<k0_2> fetchFromUrl(@y_2 String urlStr);

}
