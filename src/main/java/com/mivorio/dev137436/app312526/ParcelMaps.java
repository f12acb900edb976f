package com.mivorio.dev137436.app312526;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ParcelMaps {
    private static final String[] EMPTY_STRINGS = new String[0];
    
    /**
     * Creates a hash map with the initial capacity of 11.
     * @return the new HashMap
     */
    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>(11);
    }
    
    /**
     * Read and restore map of parcelables using the strings
     * from the given parcel.
     * @param parcel the parcel
     * @param cls the class to use for generic type
     * @return Map with String keys and Parcelable values
     */
    public static <V extends Parcelable> Map<String, V> readParcelableMap(Parcel parcel, Class<? extends V> cls) {
        final Map<String, V> map = new HashMap<>();
        
        // A null parcel yields an empty map rather than an error.
        if (parcel != null) {
            final String[] keys = parcel.createStringArray();
            // The class loader of cls is needed so the bundle can recreate the custom Parcelable
            // values.
            final Bundle bundle = parcel.readBundle(cls.getClassLoader());
            for (String key : keys) {
                // A key missing from the bundle maps to null, since cast accepts null.
                map.put(key, cls.cast(bundle.getParcelable(key)));
            }
        }
        
        return map;
    }
    
    /**
     * Writes the map of parcelables to the parcel
     * @param map the map
     * @param dest the parcel to write to
     */
    public static void writeParcelableMap(Map<String, ? extends Parcelable> map, Parcel dest) {
        // Both parts are written even for an empty map. Readers always consume a key array and
        // then a bundle, so this order must match the read methods.
        if (map == null || map.size() <= 0) {
            dest.writeStringArray(EMPTY_STRINGS);
            dest.writeBundle(Bundle.EMPTY);
        } else {
            final Bundle bundle = new Bundle();
            for (Map.Entry<String, ? extends Parcelable> entry : map.entrySet()) {
                bundle.putParcelable(entry.getKey(), entry.getValue());
            }
            final Set<String> keys = map.keySet();
            // The key array lets readers rebuild the map without iterating the bundle.
            dest.writeStringArray(keys.toArray(new String[keys.size()]));
            dest.writeBundle(bundle);
        }
    }

    /**
     * Clears the given map and fills it with the parcelables read
     * from the given parcel.
     * @param map the map to fill
     * @param parcel the parcel
     * @param cls the class to use for generic type
     */
    public static <V extends Parcelable> void readParcelableMapInto(Map<String, V> map, Parcel parcel, Class<V> cls) {
        // With a null map nothing is read, so the parcel position is left unchanged.
        if (map != null) {
            map.clear();
            if (parcel != null) {
                final String[] keys = parcel.createStringArray();
                final Bundle bundle = parcel.readBundle(cls.getClassLoader());
                for (String key : keys) {
                    map.put(key, cls.cast(bundle.getParcelable(key)));
                }
            }
        }
    }
}
