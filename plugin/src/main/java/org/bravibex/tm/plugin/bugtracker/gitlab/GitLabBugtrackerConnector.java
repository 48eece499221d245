/*
 * Carries one host bug tracker for the host's connector type. Prototype scope makes Spring build a
 * new instance on each lookup, so setting the tracker on one connector never changes another.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.service.spi.AdvancedBugTrackerConnector;

/**
 * A connector bound to one GitLab bug tracker; a new one is made for each call of the provider.
 */
@Component
@Scope("prototype")
public class GitLabBugtrackerConnector implements AdvancedBugTrackerConnector {

  private BugTracker bugTracker;

  public BugTracker getBugTracker() {
    return bugTracker;
  }

  public void setBugTracker(BugTracker bugTracker) {
    this.bugTracker = bugTracker;
  }
}
