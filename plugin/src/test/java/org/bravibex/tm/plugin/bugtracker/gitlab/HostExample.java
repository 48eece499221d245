/*
 * Takes the data script path as its only argument. It prints the plug-in's identity and each TM
 * project's validation result. It then waits for the cache's first fill, asks for refreshes per
 * project and per tracker, and waits again until every entry is newer than the refresh moment.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.jooq.DSLContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.jooq.domain.Tables;
import org.bravibex.tm.jooq.domain.tables.records.ProjectRecord;
import org.bravibex.tm.plugin.bugtracker.gitlab.caching.CachedValues;
import org.bravibex.tm.plugin.bugtracker.gitlab.caching.ValueCacheDao;
import org.bravibex.tm.plugin.bugtracker.gitlab.caching.ValueCacheManager;
import org.bravibex.tm.standin.HostStandIn;
import selsavan.org.gitlab4j.api.models.AbstractUser;
import selsavan.org.gitlab4j.api.models.Epic;
import selsavan.org.gitlab4j.api.models.Label;
import selsavan.org.gitlab4j.api.models.Milestone;

/**
 * The example: plays the host over the data script given to it, with the plug-in loaded as the host
 * loads it, then calls each job as the host would and prints what comes back.
 */
public final class HostExample {

  public static void main(String[] args) throws InterruptedException {
    // The property must be set before the context is built, because the data source bean reads
    // host.data-script during start-up. A relative argument becomes an absolute file URI.
    System.setProperty("host.data-script", Path.of(args[0]).toUri().toString());
    // Closing the context at the end of the try shuts down the task scheduler's threads, so main
    // can return.
    try (AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext(HostStandIn.class)) {
      GitLabConfigurablePlugin plugin = host.getBean(GitLabConfigurablePlugin.class);
      GitlabBugtrackerConnectorProvider provider = host.getBean(GitlabBugtrackerConnectorProvider.class);
      ValueCacheDao dao = host.getBean(ValueCacheDao.class);
      ValueCacheManager cache = host.getBean(ValueCacheManager.class);
      System.out.printf("Plug-in %s, '%s', '%s', %s%n", plugin.getId(), plugin.getName(), plugin.getType(), plugin.getConfiguringWorkspace());
      List<ProjectRecord> projects = host.getBean(DSLContext.class).fetch(Tables.PROJECT);
      for (ProjectRecord project : projects) {
        // A method reference is enough because EntityReference has the single method getId.
        EntityReference reference = project::getProjectId;
        String validation = "valid";
        try {
          // validate throws for a project without mappings, and its message is printed in place of
          // valid.
          plugin.validate(reference);
        } catch (PluginValidationException e) {
          validation = e.getMessage();
        }
        System.out.printf("TM project %s: %s, %s%n", project.getName(), plugin.getConfigurationPath(reference), validation);
      }
      System.out.printf("Provider %s, '%s', paths to projects %s, help '%s'%n", provider.getBugTrackerKind(), provider.getLabel(),
        provider.getDescriptor().usePathToProjects(), provider.getDescriptor().getProjectHelpMessage());
      List<BugTracker> bugTrackers = dao.getAllGitLabBugTrackers();
      for (BugTracker bugTracker : bugTrackers) {
        GitLabBugtrackerConnector connector = (GitLabBugtrackerConnector) provider.createConnector(bugTracker);
        System.out.printf("Connector for bug tracker %d: %s%n", bugTracker.getId(), connector.getBugTracker().getName());
      }

      // The expected entry count is the number of paths over all trackers; with the test data, 3
      // for tracker 1 plus 1 for tracker 2 gives 4.
      int paths = dao.getProjectPathsByBugTrackerId().values().stream().mapToInt(List::size).sum();
      // The cache fills by itself after start-up. If it is not full in time, await ends without
      // failing, so the output may then show a partial cache.
      await(() -> cache.getCacheInfo().getEntries().size() == paths);
      printCacheInfo(cache);
      for (BugTracker bugTracker : bugTrackers) {
        for (String path : dao.getGitLabProjectPathsByBugTrackerId(bugTracker.getId())) {
          // findCachedValues is empty for a failed or missing entry and queues that path again,
          // which the printed text reports alongside hasCacheError.
          System.out.printf("Bug tracker %d, %s: %s%n", bugTracker.getId(), path, cache.findCachedValues(bugTracker, path)
            .map(HostExample::describe).orElse("error " + cache.hasCacheError(bugTracker.getId(), path) + ", queued again"));
        }
      }

      // Taken before any refresh call, so every entry rewritten afterwards has a lastUpdated that
      // is not before it.
      Date refreshed = new Date();
      for (BugTracker bugTracker : bugTrackers) {
        // Asks for a per-project refresh only for TM projects bound to this tracker; the
        // tracker-wide refresh after it covers every path of the tracker.
        projects.stream().filter(project -> project.getBugtrackerId().equals(bugTracker.getId()))
          .forEach(project -> cache.refreshCache(bugTracker, project.getProjectId()));
        cache.refreshCache(bugTracker);
      }
      // Ends once every entry, failed ones included, has been rewritten since the refresh moment.
      await(() -> cache.getCacheInfo().getEntries().stream().noneMatch(entry -> entry.lastUpdated().before(refreshed)));
      printCacheInfo(cache);
    }
  }

  private static String describe(CachedValues values) {
    return "users " + names(values.assignableUsers(), AbstractUser::getName) + ", labels " + names(values.labels(), Label::getName)
      + ", milestones " + names(values.milestones(), Milestone::getTitle) + ", epics " + names(values.epics(), Epic::getTitle);
  }

  private static <T> List<String> names(List<T> values, Function<T, String> name) {
    return values.stream().map(name).toList();
  }

  private static void printCacheInfo(ValueCacheManager cache) {
    cache.getCacheInfo().getEntries().forEach(entry -> System.out.printf("Cache of bug tracker %d, %s: %tT, error %s%n",
      entry.bugTrackerId(), entry.path(), entry.lastUpdated(), entry.hasError()));
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // At most 300 checks with 100 ms sleeps, about 30 seconds. On timeout the loop simply ends,
    // and the caller prints whatever it has.
    for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
  }
}
