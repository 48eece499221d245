package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

import org.bravibex.tm.domain.bugtracker.BugTracker;

/**
 * A pending cache refresh: the GitLab project path to fetch from that bug tracker.
 */
public record BugTrackerAndPath(BugTracker bugTracker, String path) {
}
