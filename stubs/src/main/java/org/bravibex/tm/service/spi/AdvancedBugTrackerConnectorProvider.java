package org.bravibex.tm.service.spi;

import org.bravibex.csp.core.bugtracker.spi.BugTrackerProviderDescriptor;
import org.bravibex.tm.domain.bugtracker.BugTracker;

/** Stand-in for the host's connector provider type: the members that the plug-in implements. */
public interface AdvancedBugTrackerConnectorProvider {
  String getBugTrackerKind();

  String getLabel();

  AdvancedBugTrackerConnector createConnector(BugTracker bugTracker);

  BugTrackerProviderDescriptor getDescriptor();
}
