/*
 * Each test first waits until the start-up fill has produced the four expected keys and drained
 * the queue. It then forces refreshes and waits until entries are replaced by new objects.
 * Replacement is detected by identity, because each update stores a fresh CachedValues.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerCacheInfo;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.plugin.bugtracker.gitlab.TestHost;
import selsavan.org.gitlab4j.api.models.AbstractUser;
import selsavan.org.gitlab4j.api.models.Epic;
import selsavan.org.gitlab4j.api.models.Label;
import selsavan.org.gitlab4j.api.models.Milestone;

class ValueCacheManagerTest {
  /**
   * The keys the example data yields: tracker 1 with three paths, where shop/gone fails, and
   * tracker 2 with shop/web, which fails as well.
   */
  private static final CompositeCacheKey WEB = new CompositeCacheKey(1L, "shop/web");
  private static final CompositeCacheKey API = new CompositeCacheKey(1L, "shop/api");
  private static final CompositeCacheKey GONE = new CompositeCacheKey(1L, "shop/gone");
  private static final CompositeCacheKey REFUSED = new CompositeCacheKey(2L, "shop/web");

  private final ValueCacheManager manager = TestHost.CONTEXT.getBean(ValueCacheManager.class);
  private final BugTracker gitLab = TestHost.CONTEXT.getBean(ValueCacheDao.class).getAllGitLabBugTrackers().get(0);

  @BeforeEach
  void awaitFilledCache() {
    // Waits for both the keys and an empty queue, since a previous test may leave fetches in
    // flight. A test that adds a key must remove it again, or this condition never holds.
    await(() -> manager.cacheMap.keySet().equals(Set.of(WEB, API, GONE, REFUSED)) && manager.getQueue().isEmpty());
  }

  @Test
  void startUpFillsTheCacheFromGitLab() {
    CachedValues web = manager.cacheMap.get(WEB);
    assertEquals(List.of("Ada", "Bob"), web.assignableUsers().stream().map(AbstractUser::getName).toList());
    assertEquals(List.of("bug", "feature"), web.labels().stream().map(Label::getName).toList());
    assertEquals(List.of("Web 1.0"), web.milestones().stream().map(Milestone::getTitle).toList());
    assertEquals(List.of("Checkout"), web.epics().stream().map(Epic::getTitle).toList());
    // The first user of two projects is one object, which shows that the user pool shares
    // instances across entries.
    assertSame(web.assignableUsers().get(0), manager.cacheMap.get(API).assignableUsers().get(0));
    assertTrue(manager.cacheMap.get(GONE).hasCacheError());
    // Both failing keys stay in the map with an error marker rather than being absent.
    assertTrue(manager.cacheMap.get(REFUSED).hasCacheError());
  }

  @Test
  void scheduledRefreshDropsPathsNoLongerInUse() {
    Map<CompositeCacheKey, CachedValues> before = Map.copyOf(manager.cacheMap);
    // A stray key for a path that no mapping names. init must drop it while it fetches the four
    // known paths again.
    manager.cacheMap.put(new CompositeCacheKey(1L, "shop/old"), CachedValues.error());
    manager.init();
    awaitRefreshOf(before, WEB, API, GONE, REFUSED);
    assertEquals(Set.of(WEB, API, GONE, REFUSED), manager.cacheMap.keySet());
  }

  @Test
  void findsOnlyEntriesWithoutErrorAndQueuesTheOthers() {
    // A good entry comes back as the stored object itself, not a copy.
    assertSame(manager.cacheMap.get(WEB), manager.findCachedValues(gitLab, "shop/web").orElseThrow());
    assertTrue(manager.findCachedValues(gitLab, "shop/gone").isEmpty());
    assertTrue(manager.findCachedValues(gitLab, "shop/new").isEmpty());
    // Two items are queued, the failed shop/gone and the unknown shop/new, while the hit on
    // shop/web queues nothing.
    assertEquals(2, manager.getQueue().size());
    assertTrue(manager.getQueue().contains(new BugTrackerAndPath(gitLab, "shop/new")));
    Map<CompositeCacheKey, CachedValues> before = Map.copyOf(manager.cacheMap);
    // The tracker refresh also fills shop/new because it is already queued. Its key is removed
    // afterwards so that the setup's key check holds for the next test.
    manager.refreshCache(gitLab);
    awaitRefreshOf(before, WEB, API, GONE, new CompositeCacheKey(1L, "shop/new"));
    manager.cacheMap.remove(new CompositeCacheKey(1L, "shop/new"));
  }

  @Test
  void projectRefreshFetchesItsMissingOrFailedPaths() {
    Map<CompositeCacheKey, CachedValues> before = Map.copyOf(manager.cacheMap);
    manager.cacheMap.remove(API);
    // Project 2 maps shop/api and shop/gone, one missing and one failed, so both are fetched.
    // shop/web is not in that project and keeps its object.
    manager.refreshCache(gitLab, 2L);
    awaitRefreshOf(before, API, GONE);
    assertFalse(manager.cacheMap.get(API).hasCacheError());
    assertSame(before.get(WEB), manager.cacheMap.get(WEB));
  }

  @Test
  void trackerRefreshFetchesEveryPath() {
    Map<CompositeCacheKey, CachedValues> before = Map.copyOf(manager.cacheMap);
    manager.refreshCache(gitLab);
    awaitRefreshOf(before, WEB, API, GONE);
    // Refreshing tracker 1 leaves tracker 2's entry untouched, though both trackers hold shop/web.
    assertSame(before.get(REFUSED), manager.cacheMap.get(REFUSED));
  }

  @Test
  void reportsErrorsAndCacheInfo() {
    assertTrue(manager.hasCacheError(1L, "shop/gone"));
    assertFalse(manager.hasCacheError(1L, "shop/web"));
    // An unknown path is not an error: the result is false, not an exception.
    assertFalse(manager.hasCacheError(1L, "shop/unknown"));
    // Entries are keyed here as id plus path, so "1 shop/gone" maps to true.
    assertEquals(Map.of("1 shop/web", false, "1 shop/api", false, "1 shop/gone", true, "2 shop/web", true),
      manager.getCacheInfo().getEntries().stream().collect(Collectors.toMap(entry -> entry.bugTrackerId() + " " + entry.path(), BugTrackerCacheInfo.Entry::hasError)));
  }

  @Test
  void queuesFailedThenAbsentThenCachedPathsOnce() {
    ValueCacheQueue queue = new ValueCacheQueue();
    Map<CompositeCacheKey, CachedValues> cache = Map.of(WEB, CachedValues.of(List.of(), List.of(), List.of(), List.of()), GONE, CachedValues.error());
    // shop/api comes twice to show that a path is queued only once.
    for (String path : List.of("shop/web", "shop/api", "shop/gone", "shop/new", "shop/api")) {
      queue.enqueue(new BugTrackerAndPath(gitLab, path), cache);
    }
    // The expected order is the failed shop/gone first, then the absent shop/api and shop/new in
    // arrival order, then the cached shop/web last.
    assertEquals(List.of("shop/gone", "shop/api", "shop/new", "shop/web"), List.of(queue.poll().path(), queue.poll().path(), queue.poll().path(), queue.poll().path()));
    assertNull(queue.poll());
  }

  @Test
  void poolSharesEqualValuesAndEvictsUnusedOnes() throws InterruptedException {
    // The id is the first letter, so bug and bad share the id b.
    GitLabValuePool<String, Character> pool = new GitLabValuePool<>(value -> value.charAt(0));
    String bug = pool.pooled("bug");
    // A distinct String with the same text returns the pooled instance.
    assertSame(bug, pool.pooled(new String("bug")));
    // bad has other text, so it replaces bug under id b and the size stays 1.
    assertEquals("bad", pool.pooled("bad"));
    Thread.sleep(50);
    // After the 50 ms sleep, a 10 s span keeps the entry. A 20 ms span then evicts it, because its
    // last use is at least 50 ms old.
    pool.evictUnusedItems(10_000);
    assertEquals(1, pool.size());
    pool.evictUnusedItems(20);
    assertEquals(0, pool.size());
  }

  private void awaitRefreshOf(Map<CompositeCacheKey, CachedValues> before, CompositeCacheKey... keys) {
    // Compares by identity, because a refresh always stores a new object. A key absent from the
    // snapshot counts as refreshed once it is present.
    await(() -> Stream.of(keys).allMatch(key -> manager.cacheMap.containsKey(key) && manager.cacheMap.get(key) != before.get(key)));
  }

  private static void await(BooleanSupplier condition) {
    // Gives up after 20 seconds, checking every 10 ms and failing the test on timeout.
    long deadline = System.currentTimeMillis() + 20_000;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < deadline, "timed out");
      LockSupport.parkNanos(10_000_000);
    }
  }
}
