/*
 * Declares the venue backend's HTTP endpoints for Retrofit, each returning an RxJava Observable
 * that sends its request when subscribed. Most take the venue code as a path segment marked
 * encoded, so Retrofit inserts it without percent-escaping. They also send a filter_delta string
 * and a filter_delta_dt number as query parameters. Typed results are produced by the Retrofit
 * converter in use, while the geo, paths, notifications, sections and URL calls hand back the raw
 * ResponseBody for the caller to read.
 */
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

import io.reactivex.Observable;

import okhttp3.ResponseBody;

import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

interface VenueApi {

    /**
     * Takes only the venue code and sends no delta filter.
     */
    @retrofit2.http.GET("api/venue/{venue_code}/info")
    Observable<Info> fetchVenueInfo(@Path(value = "venue_code", encoded = true) String venueCode);

    @retrofit2.http.GET("api/venue/geo/{venue_code}.json?geo_format=lnglat&include_empty_unit=1")
    Observable<ResponseBody> fetchVenueGeo(@Path(value = "venue_code", encoded = true) String venueCode, @Query("style") String style, @Query("filter_delta") String previousDownloadTime, @Query("filter_delta_dt") long ms);

    @retrofit2.http.GET("api/devices/{venue_code}/signage")
    Observable<DeviceList> fetchSignageDevices(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms, @Query("is_detailed") int detailed);

    @retrofit2.http.GET("api/device/{device_slug}")
    Observable<Devices> fetchDevice(@Path(value = "device_slug", encoded = true) String deviceSlug, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms);

    /**
     * dataset is also marked encoded, so its value is sent without escaping.
     */
    @retrofit2.http.GET("api/venue/{venue_code}/paths")
    Observable<ResponseBody> fetchPaths(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms, @Query(value = "dataset", encoded = true) String dataset);

    @retrofit2.http.GET("api/venue/{venue_code}/levels")
    Observable<Levels> fetchLevels(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms);

    @retrofit2.http.GET("api/venue/{venue_code}/pois")
    Observable<Pois> fetchPois(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms, @Query(value = "dataset", encoded = true) String dataset);

    @retrofit2.http.GET("api/venue/{venue_code}/categories")
    Observable<Categories> fetchCategories(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms);

    /**
     * Three encoded path segments plus a fixed resize parameter; this call sends no delta filter.
     */
    @retrofit2.http.GET("api/site/base64/{category_type}/{slug}/{image_type}?resize=64,64")
    Observable<Base64Response> fetchBase64Image(@Path(value = "category_type", encoded = true) String categoryType, @Path(value = "slug", encoded = true) String slug, @Path(value = "image_type", encoded = true) String imageType);

    @retrofit2.http.GET("api/venue/{venue_code}/notifications")
    Observable<ResponseBody> fetchNotifications(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms);

    /**
     * Unlike the venue endpoints, this takes no venue code. The four values go out as headers.
     */
    @retrofit2.http.GET("endpoint/nearby/people")
    Observable<Nearbys> fetchNearbyPeople(@retrofit2.http.Header("mode") String mode, @retrofit2.http.Header("geo") String geo, @retrofit2.http.Header("trackingId") String trackingId, @retrofit2.http.Header("levelId") String levelId);

    @retrofit2.http.GET("api/venue/{venue_code}/deals")
    Observable<Deals> fetchDeals(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms);

    @retrofit2.http.GET("api/venue/section/{venue_code}?geo_format=lnglat")
    Observable<ResponseBody> fetchSections(@Path(value = "venue_code", encoded = true) String venueCode, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms);

    /**
     * Takes a tenant type as a second path segment, and an html_format query alongside the delta
     * pair.
     */
    @retrofit2.http.GET("api/tenants/{venue_code}/{tenant_type}?code_format=slug")
    Observable<Tenants> fetchTenants(@Path(value = "venue_code", encoded = true) String venueCode, @Path(value = "tenant_type", encoded = true) String tenantType, @Query("html_format") String htmlFormat, @Query("filter_delta") String previousDownloadTimestamp, @Query("filter_delta_dt") long ms);

    /**
     * Sends the analytics object as the request body, serialized by the configured converter, to a
     * caller-chosen path under api/sync.
     */
    @retrofit2.http.POST("api/sync/{upload_path}")
    Observable<SyncResponse> uploadAnalytics(@Path(value = "upload_path", encoded = true) String uploadPath, @retrofit2.http.Body Analytics analytics);

    /**
     * The given URL replaces the relative path; a full URL is used as is, ignoring the base URL.
     */
    @retrofit2.http.GET
    Observable<ResponseBody> fetchFromUrl(@Url String urlStr);

}
