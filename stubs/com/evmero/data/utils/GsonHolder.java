// Stand-in for the absent com.evmero.data library: the shared Gson; java.time dates are written as ISO-8601 text.
package com.evmero.data.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.function.Function;

public class GsonHolder {
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(LocalDateTime.class, isoAdapter(LocalDateTime::parse))
			.registerTypeAdapter(ZonedDateTime.class, isoAdapter(ZonedDateTime::parse))
			.serializeSpecialFloatingPointValues()
			.create();

	public static Gson gson() {
		return gson;
	}

	private static <T> TypeAdapter<T> isoAdapter(Function<String, T> parser) {
		return new TypeAdapter<T>() {
			@Override
			public void write(JsonWriter out, T value) throws IOException {
				out.value(value.toString());
			}

			@Override
			public T read(JsonReader in) throws IOException {
				return parser.apply(in.nextString());
			}
		}.nullSafe();
	}
}
