package org.bravibex.tm.api.plugin;

/** Stand-in for the host's reference to a configured entity. */
public interface EntityReference {
  Long getId();
}
