package org.bravibex.tm.service.spi;

/** Stand-in for the host's connector type; the host calls none of its members here. */
public interface AdvancedBugTrackerConnector {
}
