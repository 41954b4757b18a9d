/*
 * Lets Retrofit turn response bodies into objects with the supplied Gson. For each declared
 * response type it asks Gson for a matching TypeAdapter and pairs it with the Gson instance in a
 * GsonResponseBodyConverter, which does the actual reading.
 */
package gsonconverter;

import retrofit2.Converter;
import retrofit2.Retrofit;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * A {@linkplain Converter.Factory converter factory} which uses Gson to read
 * response bodies.
 */
public final class GsonConverterFactory extends Converter.Factory {
    public final Gson gson;

    public GsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // TypeToken.get keeps generic parameters, so a List<Foo> type yields an adapter that
        // builds Foo elements.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(gson, adapter);
    }
}
