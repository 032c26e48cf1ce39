/*
 * Reads an image reference by peeking at the next token to choose a branch. A string becomes the
 * URL directly, while an object is walked key by key. Because writing emits only the object form,
 * a value read from a plain string is written back as an object.
 */
package jsonadapter;

import com.galvetro.sdk.data.db.realm.ImageInfo;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads an image given either as its URL string or as {"url": ...} (other keys are skipped), and
 * writes it as {"url": ...}.
 */
public class ImageInfoAdapter extends TypeAdapter<ImageInfo> {

    @Override
    public void write(JsonWriter out, ImageInfo value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("url").value(value.getUrl());
        out.endObject();
    }

    @Override
    public ImageInfo read(JsonReader in) throws IOException {
        // The null token must be consumed with nextNull before returning, so the reader moves past
        // it for the next value.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        ImageInfo imageInfo = new ImageInfo();
        if (in.peek() == JsonToken.STRING) {
            imageInfo.setUrl(in.nextString());
            return imageInfo;
        }
        // Any token other than null, string or object, such as a number, makes beginObject throw
        // an IllegalStateException.
        in.beginObject();
        while (in.hasNext()) {
            // The name is consumed on every round, even when its value is skipped. A null url is
            // skipped too, so {"url": null, "w": 3} gives an ImageInfo whose url is null.
            if (in.nextName().equals("url") && in.peek() != JsonToken.NULL) {
                imageInfo.setUrl(in.nextString());
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        return imageInfo;
    }
}
