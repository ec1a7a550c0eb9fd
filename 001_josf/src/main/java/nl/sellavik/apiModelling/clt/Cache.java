package nl.sellavik.apiModelling.clt;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** An in-memory cache, such as HTTP responses keyed by URL. */
public class Cache<K, V> {
    private final Map<K, V> entries = new ConcurrentHashMap<>();

    public Optional<V> get(K key) {
        return Optional.ofNullable(entries.get(key));
    }

    public void put(K key, V value) {
        entries.put(key, value);
    }

    public int size() {
        return entries.size();
    }
}
