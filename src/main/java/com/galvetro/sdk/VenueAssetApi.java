package com.galvetro.sdk;

import com.galvetro.sdk.data.model.MappingConfigResponse;

import io.reactivex.b0_2;

import java.util.Map;

import okhttp3.k0_2;

import q4.s_2;

/**
 * Config and offline-bundle endpoints, all keyed by one venue code. version.json and
 * current_data.zip share the same offline_data folder.
 */
interface VenueAssetApi {

    @q4.f_2("api/venue/{venue_code}/config")
    b0_2<MappingConfigResponse> fetchVenueConfig(@s_2(value = "venue_code", encoded = true) String venueCode);

    @q4.f_2("api/venue/generated_assets/{venue_code}/offline_data/version.json")
    b0_2<Map<String, String>> fetchOfflineVersion(@s_2(value = "venue_code", encoded = true) String venueCode);

    @q4.f_2("api/venue/generated_assets/{venue_code}/offline_data/current_data.zip")
    b0_2<k0_2> fetchOfflineData(@s_2(value = "venue_code", encoded = true) String venueCode);

}
