/*
 * Keeps an in-memory cache of GitLab project metadata for each bug tracker and project path, and
 * schedules its refresh. A fixed-rate task first evicts stale items from the four value pools. It
 * then lists the pairs still linked in the database, drops cache entries for unlinked pairs,
 * queues every linked pair and starts the five workers. findCachedValues returns only error-free
 * entries and queues missing or failed ones. The refreshCache overloads schedule an immediate
 * refresh for one project or one bug tracker. Workers are built with this manager, and
 * package-private getters expose the queue, pools, scheduler and credentials manager.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import selsavan.org.gitlab4j.api.models.AbstractUser;
import selsavan.org.gitlab4j.api.models.Epic;
import selsavan.org.gitlab4j.api.models.Label;
import selsavan.org.gitlab4j.api.models.Milestone;
import selsavan.org.gitlab4j.api.models.ProjectUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerCacheInfo;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.service.servers.StoredCredentialsManager;

@Service
public class ValueCacheManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(ValueCacheManager.class);

  private static final long MIN_CACHE_UPDATE_DELAY = 60L;
  private static final int WORKER_POOL_SIZE = 5;

  /**
   * Keyed by bug tracker id and project path. It is a ConcurrentHashMap because scheduled tasks
   * and public lookups touch it on different threads. buildCache prunes it, and getCacheInfo
   * reports on it.
   */
  final Map<CompositeCacheKey, CachedValues> cacheMap = new ConcurrentHashMap<>();

  private final ValueCacheDao valueCacheDao;

  private final TaskScheduler taskScheduler;
  private final StoredCredentialsManager storedCredentialsManager;

  private final ValueCacheQueue updateQueue = new ValueCacheQueue();

  /**
   * Filled once in the constructor with workers numbered 0 to 4, which are reused on every
   * processQueue call.
   */
  private final List<ValueCacheWorker> workers = new ArrayList<>();

  /**
   * Each pool is keyed by its item's GitLab id; the user pool takes its id accessor from
   * AbstractUser.
   */
  private final GitLabValuePool<Label, Integer> labelPool = new GitLabValuePool<>(Label::getId);
  private final GitLabValuePool<Epic, Integer> epicPool = new GitLabValuePool<>(Epic::getId);
  private final GitLabValuePool<Milestone, Integer> milestonePool = new GitLabValuePool<>(Milestone::getId);
  private final GitLabValuePool<ProjectUser, Integer> userPool = new GitLabValuePool<>(AbstractUser::getId);

  /**
   * Seconds between full refreshes, 86400 by default; the same value also scales the pool eviction
   * age.
   */
  @Value("${squash.bugtracker.cache-update-delay:86400}")
  private long cacheUpdateDelay;

  public ValueCacheManager(ValueCacheDao valueCacheDao, TaskScheduler taskScheduler, StoredCredentialsManager storedCredentialsManager) {
    this.valueCacheDao = valueCacheDao;
    this.taskScheduler = taskScheduler;
    this.storedCredentialsManager = storedCredentialsManager;

    for (int i = 0; i < WORKER_POOL_SIZE; i++) {
      workers.add(new ValueCacheWorker(this, i));
    }
  }

  @PostConstruct
  public void init() {
    startBackgroundThread();
  }

  private void startBackgroundThread() {
    long configuredCacheUpdateDelayInMs = cacheUpdateDelay * 1000L;
    // For the default 86400 s this is 86,400,000 ms. A configured 30 s gives 30,000 ms, which is
    // raised to 60,000 ms.
    long cacheUpdateDelayInMs = Math.max(configuredCacheUpdateDelayInMs, MIN_CACHE_UPDATE_DELAY * 1000L); // make sure cacheUpdateDelay is at least MIN_CACHE_UPDATE_DELAY seconds
    // No initial delay is given, so the first refresh runs right after startup and then repeats at
    // this period.
    taskScheduler.scheduleAtFixedRate(this::refresh, cacheUpdateDelayInMs);
  }

  private void refresh() {
    // Pools are pruned before new values are fetched in the same run.
    evictUnusedPoolItems();
    LOGGER.info("Start cache refresh");
    buildCache();
    LOGGER.info("Done queuing cache refresh instructions");
  }

  private void evictUnusedPoolItems() {
    LOGGER.trace("Evicting unused items from value pools");
    // The sizes are summed only for the trace message below.
    long poolSizeBeforeEviction = labelPool.size() + epicPool.size() + milestonePool.size() + userPool.size();
    // This uses the unclamped setting. The default gives 259,200,000 ms, which is three days,
    // while a configured 30 s gives 90,000 ms.
    long valuePoolEvictionDelay = cacheUpdateDelay * 3 * 1000L; // keep items in pool for 3 times the cache update frequency
    labelPool.evictUnusedItems(valuePoolEvictionDelay);
    epicPool.evictUnusedItems(valuePoolEvictionDelay);
    milestonePool.evictUnusedItems(valuePoolEvictionDelay);
    userPool.evictUnusedItems(valuePoolEvictionDelay);
    long poolSizeAfterEviction = labelPool.size() + epicPool.size() + milestonePool.size() + userPool.size();
    LOGGER.trace("Removed {} out of {} items from value pools", poolSizeBeforeEviction - poolSizeAfterEviction, poolSizeBeforeEviction);
  }

  private void buildCache() {
    Map<Long, List<String>> projectPathsByBugTrackerId = this.valueCacheDao.getProjectPathsByBugTrackerId();
    List<BugTracker> bugTrackers = this.valueCacheDao.getAllGitLabBugTrackers();

    // Kept as a List and checked with contains for each cache key during pruning.
    List<CompositeCacheKey> keysStillInUse = new ArrayList<>();
    bugTrackers.forEach(bugTracker -> {
      // A bug tracker with no linked paths gets an empty list and queues nothing.
      Set<String> projectPaths = new HashSet<>(projectPathsByBugTrackerId.getOrDefault(bugTracker.getId(), List.of()));
      projectPaths.forEach(projectPath -> {
        addToQueue(bugTracker, projectPath);
        keysStillInUse.add(new CompositeCacheKey(bugTracker.getId(), projectPath));
      });
    });

    // remove values that are not in use anymore
    cacheMap.keySet().removeIf(key -> !keysStillInUse.contains(key));

    // Runs after pruning, so workers start with every linked pair already queued.
    processQueue();
  }

  public Optional<CachedValues> findCachedValues(BugTracker bugTracker, String path) {
    CompositeCacheKey key = new CompositeCacheKey(bugTracker.getId(), path);
    CachedValues cachedValues = cacheMap.get(key);
    // An entry with the error flag is treated like a missing one: the caller gets empty and the
    // pair is queued again.
    if (cachedValues != null && !cachedValues.hasCacheError()) {
      return Optional.of(cachedValues);
    }
    // Queuing only schedules later work, so this lookup still returns empty even if the refresh
    // later succeeds.
    addToQueueIfNeeded(bugTracker, path);
    return Optional.empty();
  }

  public void refreshCache(BugTracker bugTracker, long projectId) {
    // Scheduling at the current date moves the database lookup and queuing onto a scheduler
    // thread, so the caller returns at once.
    taskScheduler.schedule(() -> refreshForProject(bugTracker, projectId), new Date());
  }

  private void refreshForProject(BugTracker bugTracker, long projectId) {
    LOGGER.info("Refreshing cache for project {} and bugtracker {}", projectId, bugTracker.getId());
    Set<String> projectPaths = this.valueCacheDao.getGitLabProjectPathsByTmProjectId(projectId);
    for (String projectPath : projectPaths) {
      // Unlike the bug tracker refresh, this skips pairs that already hold error-free values.
      addToQueueIfNeeded(bugTracker, projectPath);
    }
    processQueue();
  }

  public void refreshCache(BugTracker bugTracker) {
    taskScheduler.schedule(() -> refreshForBugTracker(bugTracker), new Date());
  }

  private void refreshForBugTracker(BugTracker bugTracker) {
    LOGGER.info("Refreshing cache for bugtracker {}", bugTracker.getId());
    Set<String> projectPaths = this.valueCacheDao.getGitLabProjectPathsByBugTrackerId(bugTracker.getId());
    for (String projectPath : projectPaths) {
      // Every path is queued whatever its cached state, which forces a full re-fetch for this bug
      // tracker.
      addToQueue(bugTracker, projectPath);
    }
    processQueue();
  }

  public boolean hasCacheError(Long id, String projectPath) {
    CompositeCacheKey key = new CompositeCacheKey(id, projectPath);
    CachedValues cachedValues = cacheMap.get(key);
    if (cachedValues == null) {
      // An absent entry reports no error, so this cannot tell an uncached pair from a healthy one.
      return false;
    }
    return cachedValues.hasCacheError();
  }

  public BugTrackerCacheInfo getCacheInfo() {
    BugTrackerCacheInfo cacheInfo = new BugTrackerCacheInfo();
    // Built by iterating a ConcurrentHashMap, so the result is a snapshot that may miss updates
    // made while it runs.
    cacheInfo.setEntries(
      cacheMap.entrySet().stream()
        .map(entry -> {
          CompositeCacheKey key = entry.getKey();
          CachedValues values = entry.getValue();
          return new BugTrackerCacheInfo.Entry(
            key.bugTrackerId(),
            key.path(),
            values.lastUpdated(),
            values.hasCacheError()
          );
        })
        .toList()
    );
    return cacheInfo;
  }

  private void addToQueue(BugTracker bugTracker, String projectPath) {
    BugTrackerAndPath bugTrackerAndPath = new BugTrackerAndPath(bugTracker, projectPath);
    // enqueue checks again under the queue's lock, so this check only saves a trace line and a
    // sort when the pair is already waiting.
    if (!updateQueue.contains(bugTrackerAndPath)) {
      LOGGER.trace("Add project {} and bug tracker {} to cache refresh queue", projectPath, bugTracker.getId());
      updateQueue.enqueue(bugTrackerAndPath, cacheMap);
    }
  }

  private void addToQueueIfNeeded(BugTracker bugTracker, String path) {
    CompositeCacheKey key = new CompositeCacheKey(bugTracker.getId(), path);
    // Only a present entry without the error flag counts as up to date.
    if (cacheMap.containsKey(key) && !cacheMap.get(key).hasCacheError()) {
      LOGGER.trace("Cache for project {} and bug tracker {} is already up to date", path, bugTracker.getId());
      return;
    }
    LOGGER.trace("Queuing cache updates for project {} and bug tracker {}", path, bugTracker.getId());
    addToQueue(bugTracker, path);
  }

  private void processQueue() {
    // Starts all five workers after each batch of enqueues.
    workers.forEach(ValueCacheWorker::start);
  }

  StoredCredentialsManager getStoredCredentialsManager() {
    return storedCredentialsManager;
  }

  ValueCacheQueue getQueue() {
    return updateQueue;
  }

  TaskScheduler getTaskScheduler() {
    return taskScheduler;
  }

  GitLabValuePool<Label, Integer> getLabelPool() {
    return labelPool;
  }

  GitLabValuePool<Epic, Integer> getEpicPool() {
    return epicPool;
  }

  GitLabValuePool<Milestone, Integer> getMilestonePool() {
    return milestonePool;
  }

  GitLabValuePool<ProjectUser, Integer> getUserPool() {
    return userPool;
  }
}
