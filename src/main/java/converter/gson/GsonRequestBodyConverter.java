package converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import d.t;
import d.z;

import f.d_2;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * Serializes a value into a JSON request body with the content type fixed to UTF-8 JSON.
 */
final class GsonRequestBodyConverter<T> implements d_2 {
    private static final t MEDIA_TYPE = t.a("application/json; charset=UTF-8");
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonRequestBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object a(Object value) throws IOException {
        return convert((T) value);
    }

    public z convert(T value) throws IOException {
        e.c_2 buffer = new e.c_2();
        // The charset passed to the writer has to match the charset declared in MEDIA_TYPE, or the
        // server would decode the body wrongly.
        Writer writer = new OutputStreamWriter(buffer.d(), UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing flushes the writer chain into the buffer; reading the buffer before this point
        // could miss trailing bytes.
        jsonWriter.close();
        return z.a(MEDIA_TYPE, buffer.q());
    }
}
