package org.bravibex.tm.plugin.bugtracker.gitlab.caching;

/**
 * Key of a cache entry: a bug tracker and one of its GitLab project paths.
 */
public record CompositeCacheKey(Long bugTrackerId, String path) {
}
