/*
 * Feeds hand-written venue API JSON through the response-body converter of the Retrofit instance
 * that ApiClient.getClient builds, so the same Gson mapping the sync uses is checked without any
 * network call. Each test covers the snake_case keys, nested name and URL objects, and how null or
 * missing values map onto the model getters.
 */
package com.galvetro.sdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvetro.sdk.ApiClient;
import com.galvetro.sdk.data.db.realm.Category;
import com.galvetro.sdk.data.db.realm.Level;
import com.galvetro.sdk.data.db.realm.Poi;
import com.galvetro.sdk.data.model.Categories;
import com.galvetro.sdk.data.model.Levels;
import com.galvetro.sdk.data.model.Pois;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

/**
 * Venue API bodies read by the Gson converter of the Retrofit client that ApiClient builds, as the
 * sync reads them.
 */
public class VenueJsonParsingTest {

    /**
     * No request is made, so the example base URL and empty credentials only serve to build the
     * client; the converter is chosen by the target type.
     */
    private static <T> T parse(String json, Class<T> type) throws IOException {
        return ApiClient.getClient("https://venue.example/", "", "", "", "", 10, 10, 10)
                .<T>responseBodyConverter(type, new Annotation[0])
                .convert(ResponseBody.create(MediaType.get("application/json"), json));
    }

    @Test
    public void poi() throws IOException {
        Pois pois = parse("{\"data\":[{\"code\":\"SHOP1\",\"type\":\"occupant\",\"node\":\"n1\",\"level\":1,"
                + "\"zone_code\":\"A\",\"coordinates\":[114.1698,22.3],"
                + "\"name\":{\"en\":\"Shop\",\"zh_tw\":\"店鋪\",\"zh_cn\":\"店铺\",\"ja\":\"ショップ\"},"
                + "\"description\":{\"en\":\"Shoes\",\"zh_tw\":null},"
                + "\"occupant_categories\":[{\"_id\":\"c1\",\"slug\":\"fashion\"}],\"amenity_categories\":[],"
                + "\"image\":\"https://venue.example/shop1.png\",\"logo\":{\"url\":\"https://venue.example/logo1.png\"},"
                + "\"icons\":[{\"url\":\"https://venue.example/icon1.png\",\"size\":64}],\"sort_order\":null}]}", Pois.class);

        // latest_at is absent, so getLatestAt is null; the coordinates are [longitude, latitude],
        // so 114.1698 is the longitude.
        Poi poi = pois.getPoi().get(0);
        assertNull(pois.getLatestAt());
        assertEquals("SHOP1", poi.getCode());
        assertEquals("occupant", poi.getType());
        assertEquals("n1", poi.getNode());
        assertEquals(Integer.valueOf(1), poi.getLevel());
        assertEquals("A", poi.getZoneCode());
        assertEquals(22.3, poi.getLatitude(), 1e-9);
        assertEquals(114.1698, poi.getLongitude(), 1e-9);
        assertEquals("Shop", poi.getName().getEn());
        assertEquals("店鋪", poi.getName().getZhTw());
        assertEquals("店铺", poi.getName().getZhCn());
        // zh_tw is null in the description, so the getter falls back to the English text.
        assertEquals("Shoes", poi.getDescription().getZhTw());
        assertEquals("fashion", poi.getOccupantCategories().get(0).getSlug());
        assertEquals(0, poi.getAmenityCategories().size());
        assertEquals("https://venue.example/shop1.png", poi.getImage());
        // logo is an object and icons a list of objects; the getters return the url of the logo
        // and of the first icon.
        assertEquals("https://venue.example/logo1.png", poi.getLogoUrl());
        assertEquals("https://venue.example/icon1.png", poi.getMapIconUrl());
        // A null sort_order reads as 0.
        assertEquals(0, poi.getSortOrder());
    }

    @Test
    public void level() throws IOException {
        Levels levels = parse("{\"data\":[{\"code\":\"A_L1\",\"zone_code\":\"A\",\"level\":1,\"ordinal\":2,"
                + "\"name\":{\"en\":\"Level 1\",\"zh_tw\":\"一樓\",\"zh_cn\":\"一楼\"},"
                + "\"short_name\":{\"en\":\"L1\",\"zh_tw\":\"\",\"zh_cn\":null}}]}", Levels.class);

        Level level = levels.getLevels().get(0);
        assertEquals("A_L1", level.getCode());
        assertEquals("A", level.getZoneCode());
        assertEquals(Integer.valueOf(1), level.getLevel());
        assertEquals(Integer.valueOf(2), level.getOrdinal());
        assertEquals("一樓", level.getName().getZhTw());
        assertEquals("L1", level.getShortName().getEn());
        // short_name zh_tw is empty and zh_cn is null, and both fall back to the English "L1".
        assertEquals("L1", level.getShortName().getZhTw());
        assertEquals("L1", level.getShortName().getZhCn());
    }

    @Test
    public void category() throws IOException {
        Categories categories = parse("{\"data\":{\"amenity_categories\":[{\"_id\":\"c2\",\"slug\":\"toilet\","
                + "\"name\":{\"en\":\"Toilet\",\"zh_tw\":\"洗手間\",\"zh_cn\":\"洗手间\"},\"logo\":null}],"
                + "\"occupant_categories\":[{\"_id\":\"c1\",\"slug\":\"fashion\",\"name\":{\"en\":\"Fashion\"},\"alt\":null,"
                + "\"logo\":\"https://venue.example/fashion.png\",\"image\":{\"url\":\"https://venue.example/fashion-big.png\"},"
                + "\"parent\":\"c0\",\"sort_order\":3}]}}", Categories.class);

        Category toilet = categories.getData().getAmenityCategories().get(0);
        assertEquals("c2", toilet.getId());
        assertEquals("洗手間", toilet.getName().getZhTw());
        // A null logo and a missing image both come back null.
        assertNull(toilet.getLogoUrl());
        assertNull(toilet.getImage());

        Category fashion = categories.getData().getOccupantCategories().get(0);
        assertEquals("c1", fashion.getId());
        assertEquals("fashion", fashion.getSlug());
        // alt is null and falls back to the name; the name has only en, so zh_cn also reads
        // "Fashion".
        assertEquals("Fashion", fashion.getAltName().getEn());
        assertEquals("Fashion", fashion.getName().getZhCn());
        assertEquals("https://venue.example/fashion.png", fashion.getLogoUrl());
        // logo is a plain string and image an object with a url; both getters return a URL string.
        assertEquals("https://venue.example/fashion-big.png", fashion.getImage());
        assertEquals("c0", fashion.getParentId());
        assertEquals(3, fashion.getSortOrder());
    }
}
