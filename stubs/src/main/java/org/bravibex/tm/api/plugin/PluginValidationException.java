package org.bravibex.tm.api.plugin;

/** Stand-in for the host's validation failure. */
public class PluginValidationException extends Exception {
  public PluginValidationException(String message) {
    super(message);
  }
}
