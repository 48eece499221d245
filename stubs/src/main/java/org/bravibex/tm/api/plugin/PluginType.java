package org.bravibex.tm.api.plugin;

/** Stand-in for the host's plug-in types; the plug-in names none. */
public enum PluginType {
}
