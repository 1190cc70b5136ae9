package com.selmedex.scramble;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The committed R must match what aapt builds from res/, name for name and value for value.
 */
public class ResourceIdsTest {

	@Test
	public void committedIdsEqualBuiltIds() throws Exception {
		for (Class<?> type : R.class.getDeclaredClasses()) {
			Class<?> built = Class.forName("com.facebook.android.R$" + type.getSimpleName());
			assertEquals(type.getSimpleName(), values(type), values(built));
		}
	}

	private static TreeMap<String, Integer> values(Class<?> type) throws IllegalAccessException {
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		for (Field f : type.getDeclaredFields()) map.put(f.getName(), f.getInt(null));
		return map;
	}
}
