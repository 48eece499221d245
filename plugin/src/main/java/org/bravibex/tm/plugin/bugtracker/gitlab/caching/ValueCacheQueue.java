/*
 * Holds the bug tracker and path pairs waiting for a cache refresh, without duplicates and in
 * priority order. All access goes through one lock. enqueue re-sorts the whole list against the
 * cache map, and poll removes the head or returns null when the list is empty.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ValueCacheQueue {

  /**
   * This is not a performant queue, since it has to be sorted every time an element is added.
   */
  private final List<BugTrackerAndPath> bugTrackerAndPaths = new ArrayList<>();

  private final Object lock = new Object();

  public int size() {
    synchronized (lock) {
      return bugTrackerAndPaths.size();
    }
  }

  public boolean isEmpty() {
    return size() == 0;
  }

  public boolean contains(BugTrackerAndPath bugTrackerAndPath) {
    synchronized (lock) {
      return bugTrackerAndPaths.contains(bugTrackerAndPath);
    }
  }

  public void enqueue(BugTrackerAndPath bugTrackerAndPath, Map<CompositeCacheKey, CachedValues> cacheMap) {
    synchronized (lock) {
      if (bugTrackerAndPaths.contains(bugTrackerAndPath)) {
        return;
      }
      bugTrackerAndPaths.add(bugTrackerAndPath);
      // Priority is 0 for an entry with a cache error, 1 for no entry and 2 for a healthy one. The
      // sort is stable, so with A healthy and B uncached already queued, adding C with an error
      // gives C, B, A.
      orderByPriority(cacheMap);
    }
  }

  public BugTrackerAndPath poll() {
    synchronized (lock) {
      if (bugTrackerAndPaths.isEmpty()) {
        return null;
      }
      return bugTrackerAndPaths.remove(0);
    }
  }

  private void orderByPriority(Map<CompositeCacheKey, CachedValues> cacheMap) {
    // Priorities reflect the cache map at this moment; later changes take effect only at the next
    // enqueue.
    bugTrackerAndPaths.sort(Comparator.comparingInt(bugTrackerAndPath -> {
      CachedValues cachedValues = cacheMap.get(new CompositeCacheKey(bugTrackerAndPath.bugTracker().getId(), bugTrackerAndPath.path()));
      if (cachedValues == null) {
        return 1; // Prioritize keys that are not in cache
      }
      return cachedValues.hasCacheError() ? 0 : 2; // Prioritize keys that have cache error
    }));
  }
}
