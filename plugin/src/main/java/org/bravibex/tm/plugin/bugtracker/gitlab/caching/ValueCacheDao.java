/*
 * Reads which GitLab bug trackers exist and which GitLab project paths are linked to host
 * projects. The cache manager uses this to know which bug tracker and path pairs to refresh. Bug
 * trackers are loaded through JPA by kind. Path lookups use jOOQ joins from bug tracker through
 * project to the bug tracker project table.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import static org.bravibex.tm.jooq.domain.tables.BugtrackerProject.BUGTRACKER_PROJECT;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.jooq.DSLContext;
import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.jooq.domain.Tables;
import org.bravibex.tm.plugin.bugtracker.gitlab.GitlabBugtrackerConnectorProvider;

@Service
public class ValueCacheDao {

  private final DSLContext dslContext;

  @PersistenceContext
  private EntityManager em;

  public ValueCacheDao(DSLContext dslContext) {
    this.dslContext = dslContext;
  }

  public List<BugTracker> getAllGitLabBugTrackers() {
    return em.createQuery("SELECT b FROM BugTracker b WHERE b.kind = :kind", BugTracker.class)
      .setParameter("kind", GitlabBugtrackerConnectorProvider.KIND)
      .getResultList();
  }

  public Map<Long, List<String>> getProjectPathsByBugTrackerId() {
    Map<Long, List<String>> projectPathsByBugTrackerId = dslContext
      .select(Tables.PROJECT.BUGTRACKER_ID, BUGTRACKER_PROJECT.BUGTRACKER_PROJECT_NAME)
      .from(Tables.BUGTRACKER)
      .join(Tables.PROJECT).on(Tables.BUGTRACKER.BUGTRACKER_ID.eq(Tables.PROJECT.BUGTRACKER_ID))
      .join(BUGTRACKER_PROJECT).on(Tables.PROJECT.PROJECT_ID.eq(BUGTRACKER_PROJECT.PROJECT_ID))
      .where(Tables.BUGTRACKER.KIND.eq(GitlabBugtrackerConnectorProvider.KIND))
      .fetch()
      .intoGroups(Tables.PROJECT.BUGTRACKER_ID, BUGTRACKER_PROJECT.BUGTRACKER_PROJECT_NAME);
    // Several host projects can link the same path, which gives duplicates within a group. The
    // LinkedHashSet drops them and keeps first-seen order, so [a, b, a] becomes [a, b]. Bug
    // trackers with no linked path are absent from the map because the joins are inner joins.
    projectPathsByBugTrackerId.replaceAll((bugTrackerId, projectPaths) -> new ArrayList<>(new LinkedHashSet<>(projectPaths)));
    return projectPathsByBugTrackerId;
  }

  public Set<String> getGitLabProjectPathsByTmProjectId(long projectId) {
    // Filters on the host project id alone and returns an empty set when no path is linked.
    return dslContext
      .select(BUGTRACKER_PROJECT.BUGTRACKER_PROJECT_NAME)
      .from(BUGTRACKER_PROJECT)
      .join(Tables.PROJECT).on(BUGTRACKER_PROJECT.PROJECT_ID.eq(Tables.PROJECT.PROJECT_ID))
      .where(Tables.PROJECT.PROJECT_ID.eq(projectId))
      .fetchSet(BUGTRACKER_PROJECT.BUGTRACKER_PROJECT_NAME);
  }

  public Set<String> getGitLabProjectPathsByBugTrackerId(long bugTrackerId) {
    // Returns the distinct paths of every project attached to this bug tracker, or an empty set
    // when there are none.
    return dslContext
      .select(BUGTRACKER_PROJECT.BUGTRACKER_PROJECT_NAME)
      .from(Tables.BUGTRACKER)
      .join(Tables.PROJECT).on(Tables.BUGTRACKER.BUGTRACKER_ID.eq(Tables.PROJECT.BUGTRACKER_ID))
      .join(BUGTRACKER_PROJECT).on(Tables.PROJECT.PROJECT_ID.eq(BUGTRACKER_PROJECT.PROJECT_ID))
      .where(Tables.BUGTRACKER.BUGTRACKER_ID.eq(bugTrackerId))
      .fetchSet(BUGTRACKER_PROJECT.BUGTRACKER_PROJECT_NAME);
  }
}
