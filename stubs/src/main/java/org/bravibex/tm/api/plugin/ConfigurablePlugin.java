package org.bravibex.tm.api.plugin;

import org.bravibex.tm.api.workspace.WorkspaceType;

/** Stand-in for the host's plug-in type: the members that the plug-in implements. */
public interface ConfigurablePlugin {
  WorkspaceType getConfiguringWorkspace();

  String getConfigurationPath(EntityReference configuredEntity);

  String getId();

  String getName();

  String getType();

  PluginType getPluginType();

  void validate(EntityReference configuredEntity) throws PluginValidationException;
}
