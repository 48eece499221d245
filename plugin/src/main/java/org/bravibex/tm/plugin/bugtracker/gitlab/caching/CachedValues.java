/*
 * Holds the users, labels, milestones and epics cached for one GitLab project path, plus an error
 * flag and the time the entry was made. Both factories stamp the current time. error() stores
 * empty lists with the flag set, while of() leaves the flag cleared.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import selsavan.org.gitlab4j.api.models.Epic;
import selsavan.org.gitlab4j.api.models.Label;
import selsavan.org.gitlab4j.api.models.Milestone;
import selsavan.org.gitlab4j.api.models.ProjectUser;

import java.util.Date;
import java.util.List;

public record CachedValues(
  List<ProjectUser> assignableUsers,
  List<Label> labels,
  List<Milestone> milestones,
  List<Epic> epics,
  boolean hasCacheError,
  Date lastUpdated) {

  public static CachedValues of(List<ProjectUser> assignableUsers, List<Label> labels, List<Milestone> milestones, List<Epic> epics) {
    return new CachedValues(assignableUsers, labels, milestones, epics, false, new Date());
  }

  public static CachedValues error() {
    return new CachedValues(List.of(), List.of(), List.of(), List.of(), true, new Date());
  }
}
