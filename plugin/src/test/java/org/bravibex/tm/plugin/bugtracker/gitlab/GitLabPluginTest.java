/*
 * All tests read beans from the one context that TestHost builds, so they share the database
 * loaded from the example script and must not depend on changes made by another test.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.plugin.bugtracker.gitlab.caching.ValueCacheDao;
import selsavan.com.fasterxml.jackson.core.Version;
import selsavan.org.jvnet.mimepull.DecodingException;

class GitLabPluginTest {
  /**
   * Each test instance reads these fields, but the context behind them is the single static one,
   * started on first use of TestHost.
   */
  private final GitLabConfigurablePlugin plugin = TestHost.CONTEXT.getBean(GitLabConfigurablePlugin.class);
  private final GitlabBugtrackerConnectorProvider provider = TestHost.CONTEXT.getBean(GitlabBugtrackerConnectorProvider.class);
  private final ValueCacheDao dao = TestHost.CONTEXT.getBean(ValueCacheDao.class);

  @Test
  void identifiesThePlugin() {
    assertEquals("gitlab-bugtracker", plugin.getId());
    assertEquals("GitLab bug tracker", plugin.getName());
    assertEquals("Bug tracker", plugin.getType());
    assertEquals(WorkspaceType.CAMPAIGN_WORKSPACE, plugin.getConfiguringWorkspace());
    // The path ends in the configured entity's id, so a reference returning 12 gives
    // .../project/12.
    assertEquals("plugin/gitlab-bugtracker/configuration/project/12", plugin.getConfigurationPath(() -> 12L));
    // The plug-in declares no plug-in type, so the getter gives null.
    assertNull(plugin.getPluginType());
  }

  @Test
  void validatesOnlyProjectsWithMappings() throws PluginValidationException {
    // Project 1 has a mapping row, so validate returns normally. Project 3 has none and gets the
    // message checked next.
    plugin.validate(() -> 1L);
    assertEquals("No defined mappings", assertThrows(PluginValidationException.class, () -> plugin.validate(() -> 3L)).getMessage());
  }

  @Test
  void providesANewConnectorBoundToEachTracker() {
    BugTracker bugTracker = dao.getAllGitLabBugTrackers().get(0);
    assertEquals("gitlab.bugtracker", provider.getBugTrackerKind());
    assertEquals("GitLab Bugtracker REST connector", provider.getLabel());
    // The cast holds because createConnector returns this plug-in's connector class.
    GitLabBugtrackerConnector connector = (GitLabBugtrackerConnector) provider.createConnector(bugTracker);
    // assertSame shows the tracker is kept by reference, and the next check shows that each call
    // yields a new connector.
    assertSame(bugTracker, connector.getBugTracker());
    assertNotSame(connector, provider.createConnector(bugTracker));
  }

  @Test
  void describesTheProvider() {
    assertTrue(provider.getDescriptor().usePathToProjects());
    assertEquals("The path of the GitLab project, with its group: group/project", provider.getDescriptor().getProjectHelpMessage());
  }

  @Test
  void readsTrackersAndPathsFromTheHostTables() {
    assertEquals(List.of(1L, 2L), dao.getAllGitLabBugTrackers().stream().map(BugTracker::getId).toList());
    // Tracker 1 holds three paths and tracker 2 one. The same path, shop/web, under two trackers
    // gives two distinct cache keys elsewhere.
    assertEquals(Map.of(1L, List.of("shop/web", "shop/api", "shop/gone"), 2L, List.of("shop/web")), dao.getProjectPathsByBugTrackerId());
    assertEquals(Set.of("shop/api", "shop/gone"), dao.getGitLabProjectPathsByTmProjectId(2L));
    assertEquals(Set.of("legacy/app"), dao.getGitLabProjectPathsByTmProjectId(4L));
    assertEquals(Set.of("shop/web", "shop/api", "shop/gone"), dao.getGitLabProjectPathsByBugTrackerId(1L));
    // An unknown tracker id gives an empty set, not null or an exception.
    assertEquals(Set.of(), dao.getGitLabProjectPathsByBugTrackerId(9L));
  }

  @Test
  void relocatedLibrariesKeepTheirVersionsAndTypes() {
    Version core = new selsavan.com.fasterxml.jackson.core.json.PackageVersion().version();
    Version databind = new selsavan.com.fasterxml.jackson.databind.cfg.PackageVersion().version();
    // The relocated Jackson copies still report group, artifact and version through
    // PackageVersion, and the group string carries the relocated prefix.
    assertEquals("selsavan.com.fasterxml.jackson.core/jackson-core/2.13.5", core.toFullString());
    assertEquals("selsavan.com.fasterxml.jackson.core/jackson-databind/2.13.5", databind.toFullString());
    // DecodingException must still extend IOException after relocation, so code catching
    // IOException also catches it.
    assertEquals("bad base64", assertInstanceOf(IOException.class, new DecodingException("bad base64")).getMessage());
  }
}
