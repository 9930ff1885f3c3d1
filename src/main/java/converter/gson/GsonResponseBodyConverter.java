package converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import d.ab;

import f.d_2;

/**
 * Parses a response body into T with the adapter chosen for that type.
 */
final class GsonResponseBodyConverter<T> implements d_2<ab, T> {
    private final Gson gson;
    private final TypeAdapter<T> adapter;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T a(ab value) {

        JsonReader jsonReader = gson.newJsonReader(value.e());
        try {
            return adapter.read(jsonReader);
        } finally {
            // The body is closed even when parsing throws, so the response stream is always
            // released.
            value.close();
        }
    }
}
