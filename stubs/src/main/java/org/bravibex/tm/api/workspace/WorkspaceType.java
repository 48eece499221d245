package org.bravibex.tm.api.workspace;

/** Stand-in for the host's workspaces: the one that the plug-in names. */
public enum WorkspaceType {
  CAMPAIGN_WORKSPACE
}
