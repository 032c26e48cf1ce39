/*
 * Deserializes a Deal in two passes over one parsed tree. The input is first read into a
 * JsonElement. An inner Gson that knows TranslatableAdapter maps that tree onto Deal, and
 * ImageInfoAdapter then reads the tree's "image" member so that only its URL lands on the deal.
 * Writing hands the value to the inner Gson's adapter for Deal.
 */
package jsonadapter;

import com.galvetro.sdk.data.db.realm.Deal;
import com.galvetro.sdk.data.db.realm.ImageInfo;
import com.galvetro.sdk.data.db.realm.Translatable;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a Deal by its @SerializedName fields, with translatable texts, and takes imageUrl from the
 * deal's "image" (a URL string or {"url": ...}).
 */
public class DealAdapter extends TypeAdapter<Deal> {

    private final Gson gson = new GsonBuilder().registerTypeAdapter(Translatable.class, new TranslatableAdapter()).create();
    private final TypeAdapter<ImageInfo> imageAdapter = new ImageInfoAdapter();

    @Override
    public void write(JsonWriter out, Deal value) throws IOException {
        gson.getAdapter(Deal.class).write(out, value);
    }

    @Override
    public Deal read(JsonReader in) throws IOException {
        // Reading into a tree first lets the same input be mapped twice, once as a whole Deal and
        // once for its image alone.
        JsonElement json = gson.getAdapter(JsonElement.class).read(in);
        Deal deal = gson.fromJson(json, Deal.class);
        // A JSON null input makes fromJson return null, so the check on deal stops before
        // getAsJsonObject is called on a non-object.
        if (deal != null && json.getAsJsonObject().has("image")) {
            // A JSON null image gives null here and leaves imageUrl as the inner Gson set it.
            ImageInfo image = imageAdapter.fromJsonTree(json.getAsJsonObject().get("image"));
            if (image != null) {
                deal.setImageUrl(image.getUrl());
            }
        }
        return deal;
    }
}
