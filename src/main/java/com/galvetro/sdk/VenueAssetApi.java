/*
 * Declares Retrofit endpoints for a venue's mapping config and its offline bundle: a version map
 * of strings, and the zip archive as a raw ResponseBody. Venue codes go into the path without
 * escaping.
 */
package com.galvetro.sdk;

import com.galvetro.sdk.data.model.MappingConfigResponse;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.http.Path;

interface VenueAssetApi {

    @retrofit2.http.GET("api/venue/{venue_code}/config")
    Observable<MappingConfigResponse> fetchVenueConfig(@Path(value = "venue_code", encoded = true) String venueCode);

    @retrofit2.http.GET("api/venue/generated_assets/{venue_code}/offline_data/version.json")
    Observable<Map<String, String>> fetchOfflineVersion(@Path(value = "venue_code", encoded = true) String venueCode);

    @retrofit2.http.GET("api/venue/generated_assets/{venue_code}/offline_data/current_data.zip")
    Observable<ResponseBody> fetchOfflineData(@Path(value = "venue_code", encoded = true) String venueCode);

}
