package jsonadapter;

import com.galvetro.sdk.data.db.realm.User;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes a User field by field under the Java field names.
 */
public class UserAdapter extends TypeAdapter<User> {

    private final TypeAdapter<User> fields = new Gson().getAdapter(User.class);

    @Override
    public void write(JsonWriter out, User value) throws IOException {
        fields.write(out, value);
    }

    @Override
    public User read(JsonReader in) throws IOException {
        return fields.read(in);
    }
}
