package converter.gson;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import d.ab;
import d.z;

import f.d_2;
import f.l;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Creates converters that read response bodies and write request bodies as JSON through one shared
 * Gson instance, so any type adapters registered on that Gson apply both ways.
 */
public final class GsonConverterFactory extends d_2.a_2 {

    private final Gson gson;

    /**
     * A null Gson is rejected here rather than surfacing later as a failure inside the first
     * conversion.
     */
    private GsonConverterFactory(Gson gson) {
        if (gson == null) {
            throw new NullPointerException("gson == null");
        }
        this.gson = gson;
    }

    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    @Override
    public d_2<ab, ?> a(Type type, Annotation[] annotations,
                            l retrofit) {
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }

    @Override
    public d_2<?, z> a(Type type, Annotation[] parameterAnnotations,
                            Annotation[] methodAnnotations, l retrofit) {
        // The adapter is looked up once per type when the converter is built, not on every call.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonRequestBodyConverter<>(gson, adapter);
    }
}
