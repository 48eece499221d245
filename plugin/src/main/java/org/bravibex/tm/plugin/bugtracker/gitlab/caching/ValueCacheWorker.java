/*
 * Workers share the manager's queue, cache map and value pools. Each item opens its own GitLab
 * client with the tracker's stored token. The item then ends as either an entry of pooled values
 * or an error marker. The running flag keeps at most one scheduled run per worker.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import selsavan.org.gitlab4j.api.GitLabApi;

/**
 * Drains the manager's queue on its task scheduler, fetching each path's values from GitLab into
 * the cache, then stops until the next start.
 */
class ValueCacheWorker implements Runnable {
  private static final Logger LOGGER = LoggerFactory.getLogger(ValueCacheWorker.class);

  private final ValueCacheManager manager;
  private final int index;
  private final AtomicBoolean running = new AtomicBoolean();

  ValueCacheWorker(ValueCacheManager manager, int index) {
    this.manager = manager;
    this.index = index;
  }

  void start() {
    // compareAndSet lets only one of several concurrent starts schedule a run. A start while the
    // worker is running does nothing, and the running loop reaches the new item.
    if (running.compareAndSet(false, true)) {
      manager.getTaskScheduler().schedule(this, new Date());
    }
  }

  @Override
  public void run() {
    BugTrackerAndPath bugTrackerAndPath;
    while ((bugTrackerAndPath = manager.getQueue().poll()) != null) {
      update(bugTrackerAndPath.bugTracker(), bugTrackerAndPath.path());
    }
    running.set(false);
    // An item queued after the last poll but before the flag was cleared found this worker running.
    if (!manager.getQueue().isEmpty()) {
      start();
    }
  }

  private void update(BugTracker bugTracker, String path) {
    CompositeCacheKey key = new CompositeCacheKey(bugTracker.getId(), path);
    LOGGER.debug("Worker {} fetches project {} of bug tracker {}", index, path, bugTracker.getId());
    // The client for each path is closed after that path, and it authenticates with the token
    // stored under that tracker id.
    try (GitLabApi gitLabApi = new GitLabApi(bugTracker.getUrl(), manager.getStoredCredentialsManager().findToken(bugTracker.getId()))) {
      // The group is everything before the last slash, so shop/web gives shop. A path without a
      // slash makes substring throw, and the catch then stores an error entry.
      String group = path.substring(0, path.lastIndexOf('/'));
      // All four lists are fetched before the single put, so a failure in any of them stores no
      // partial entry.
      manager.cacheMap.put(key, CachedValues.of(
        pooled(manager.getUserPool(), gitLabApi.getProjectApi().getProjectUsers(path)),
        pooled(manager.getLabelPool(), gitLabApi.getLabelsApi().getProjectLabels(path)),
        pooled(manager.getMilestonePool(), gitLabApi.getMilestonesApi().getMilestones(path)),
        pooled(manager.getEpicPool(), gitLabApi.getEpicsApi().getEpics(group))));
    } catch (Exception e) {
      LOGGER.warn("Could not fetch project {} of bug tracker {}: {}", path, bugTracker.getId(), e.toString());
      // Any exception, such as a 401 or 404 from GitLab, leaves the key present with an error
      // marker, so it is reported as failed rather than missing.
      manager.cacheMap.put(key, CachedValues.error());
    }
  }

  private static <T> List<T> pooled(GitLabValuePool<T, Integer> pool, List<T> values) {
    // Swaps each fetched item for the pooled one with the same id, so a user found in several
    // projects is one object across entries.
    return values.stream().map(pool::pooled).toList();
  }
}
