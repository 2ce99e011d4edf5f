package com.evmero.bot.utils;

import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Properties whose keys are matched ignoring case. A key keeps the case it was last put with, and
 * putting it again in another case replaces the entry. load(), setProperty and putAll go through
 * put.
 */
public class CaseLessProperties extends Properties {

    // lower-case key -> key as stored
    private final Map<Object, Object> storedKeys = new ConcurrentHashMap<>();

    /**
     * Only String keys are folded, and Locale.ROOT keeps the folding the same under any default
     * locale. Other key types are used exactly as given.
     */
    private static Object lower(Object key) {
        return key instanceof String ? ((String) key).toLowerCase(Locale.ROOT) : key;
    }

    /**
     * Maps a key in any case to the case it is stored under. A key that was never put comes back
     * unchanged, and null stays null.
     */
    private Object stored(Object key) {
        return key == null ? null : storedKeys.getOrDefault(lower(key), key);
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        // The old spelling is looked up before super.put. If the case differs, the old entry is
        // then removed and its value returned. For example, put("Market","A") then
        // put("MARKET","B") leaves only "MARKET" -> "B" and returns "A".
        Object previousKey = storedKeys.get(lower(key));
        Object previous = super.put(key, value);
        storedKeys.put(lower(key), key);
        if (previousKey != null && !previousKey.equals(key)) {
            previous = super.remove(previousKey);
        }
        return previous;
    }

    @Override
    public synchronized void putAll(Map<?, ?> t) {
        // Each entry goes through put, so the case index stays in step with the stored entries.
        t.forEach(this::put);
    }

    @Override
    public synchronized Object remove(Object key) {
        // The index entry is dropped first. Without a mapping, the key is removed as given.
        Object storedKey = key == null ? null : storedKeys.remove(lower(key));
        return super.remove(storedKey != null ? storedKey : key);
    }

    @Override
    public Object get(Object key) {
        return super.get(stored(key));
    }

    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(stored(key));
    }

    @Override
    public String getProperty(String key) {
        // getProperty is overridden on its own so that it also resolves the stored case.
        return super.getProperty((String) stored(key));
    }
}
