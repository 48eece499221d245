/*
 * Interns values by id. pooled returns the shared instance and stamps its use time, and
 * evictUnusedItems later drops ids that no call has pooled within a given span.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Keeps one shared instance per GitLab id, so that values repeated across projects are held once.
 * A fetched value replaces the pooled one only when their JSON (toString) differs.
 */
public class GitLabValuePool<T, K> {

  private record PooledValue<T>(T value, long lastUsed) {
  }

  private final Map<K, PooledValue<T>> pool = new ConcurrentHashMap<>();

  private final Function<T, K> id;

  public GitLabValuePool(Function<T, K> id) {
    this.id = id;
  }

  public int size() {
    return pool.size();
  }

  public T pooled(T value) {
    // compute runs atomically per key, so two threads pooling one id never both insert. The
    // timestamp is renewed even when the old instance is kept.
    return pool.compute(id.apply(value), (key, pooledValue) -> new PooledValue<>(
      pooledValue != null && pooledValue.value().toString().equals(value.toString()) ? pooledValue.value() : value,
      System.currentTimeMillis())).value();
  }

  public void evictUnusedItems(long unusedForMs) {
    // With unusedForMs 20 at time 1000, entries last used at 980 or later are kept.
    long lastUseToKeep = System.currentTimeMillis() - unusedForMs;
    pool.values().removeIf(pooledValue -> pooledValue.lastUsed() < lastUseToKeep);
  }
}
