/*
 * Groups list elements under a key that a caller-supplied function derives from each element.
 */
package dorsafen.nmp.sdk.thumbnails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a List<T> to a Map<K, List<T>> using a type to key conversor
 */
class ListToMapConverter<K, T> {

    public interface TypeToKey<K, T> {
        K convert(T object);
    }

    /**
     * Returns null for a null list or function; within each group, elements keep their list order,
     * while key order follows HashMap and is unspecified; the key function runs twice for an
     * element that starts a new group.
     */
    public Map<K, List<T>> convert(List<T> listToConvert, TypeToKey<K, T> typeToKey) {
        if (listToConvert == null || typeToKey == null) {
            return null;
        }

        Map<K, List<T>> objectMap = new HashMap<K, List<T>>();
        List<T> valueList;
        for (T object : listToConvert) {
            valueList = objectMap.get(typeToKey.convert(object));
            if (valueList == null) {
                valueList = new ArrayList<T>();
                objectMap.put(typeToKey.convert(object), valueList);
            }
            valueList.add(object);
        }

        return objectMap;
    }
}
