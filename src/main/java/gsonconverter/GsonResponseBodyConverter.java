/*
 * Reads one response body into a T: a JsonReader is opened over the body's character stream and
 * handed to the adapter the factory chose.
 */
package gsonconverter;

import retrofit2.Converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import okhttp3.ResponseBody;

import java.io.IOException;

/**
 * Gson-based implementation of {@link Converter}.
 */
public final class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {
    public final Gson gson;
    public final TypeAdapter<T> adapter;

    public GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public T convert(ResponseBody value) throws IOException {
        // Using gson.newJsonReader applies that Gson's reader settings, such as leniency, to the
        // stream.
        JsonReader jsonReader = gson.newJsonReader(value.charStream());
        // The body is closed in finally, so its stream is released whether parsing returns or
        // throws.
        try {
            return adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }
}
