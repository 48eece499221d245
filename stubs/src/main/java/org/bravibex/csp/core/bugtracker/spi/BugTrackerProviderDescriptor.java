package org.bravibex.csp.core.bugtracker.spi;

/** Stand-in for the host's description of a bug-tracker provider. */
public interface BugTrackerProviderDescriptor {
  boolean usePathToProjects();

  String getProjectHelpMessage();
}
