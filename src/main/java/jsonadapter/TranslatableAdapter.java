/*
 * Converts a Translatable with a streaming reader and writer instead of reflection. write always
 * emits the three known keys, while read sets only the ones it finds. Keys may come in any order,
 * and a repeated key keeps its last value.
 */
package jsonadapter;

import com.galvetro.sdk.data.db.realm.Translatable;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes a Translatable as {"en": ..., "zh_tw": ..., "zh_cn": ...}. Other keys are
 * skipped, and a null (the whole object or one text) stays null.
 */
public class TranslatableAdapter extends TypeAdapter<Translatable> {

    @Override
    public void write(JsonWriter out, Translatable value) throws IOException {
        // A null value becomes JSON null, which read turns back into null.
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        // A null text goes through JsonWriter.value(String) as a null value. A writer that does
        // not serialize nulls leaves that key out.
        out.name("en").value(value.getEn());
        out.name("zh_tw").value(value.getZhTw());
        out.name("zh_cn").value(value.getZhCn());
        out.endObject();
    }

    @Override
    public Translatable read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        Translatable translatable = new Translatable();
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            // With {"en": null, "zh_tw": "x"}, en is consumed and left null, and zhTw becomes "x".
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            switch (name) {
                case "en":
                    // nextString also accepts a number and returns its text, so {"en": 5} gives
                    // "5". An object or array value throws.
                    translatable.setEn(in.nextString());
                    break;
                case "zh_tw":
                    translatable.setZhTw(in.nextString());
                    break;
                case "zh_cn":
                    translatable.setZhCn(in.nextString());
                    break;
                default:
                    // skipValue consumes a whole nested value, so an unknown key holding an object
                    // or array is passed over in full.
                    in.skipValue();
            }
        }
        in.endObject();
        return translatable;
    }
}
