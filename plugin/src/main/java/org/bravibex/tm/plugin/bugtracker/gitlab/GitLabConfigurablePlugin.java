/*
 * Describes the GitLab bug tracker plugin to the host's plugin framework. It gives a fixed id, a
 * configuration screen in the campaign workspace, display names read from a message source, and a
 * validation step. Both the configuration URL and validation act on the configured entity passed
 * in. Validation delegates to the configuration service to check that mappings exist.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.bravibex.tm.api.plugin.ConfigurablePlugin;
import org.bravibex.tm.api.plugin.EntityReference;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;

public final class GitLabConfigurablePlugin implements ConfigurablePlugin {

  public static final WorkspaceType CONFIGURING_WORKSPACE = WorkspaceType.CAMPAIGN_WORKSPACE;
  public static final String PLUGIN_ID = "gitlab-bugtracker";
  private final MessageSource messageSource;
  private final ConfigurationService configurationService;

  /**
   * The placeholder is filled by getConfigurationPath. For an entity with id 42 the result is
   * plugin/gitlab-bugtracker/configuration/project/42, with no leading slash.
   */
  private static final String URL_TEMPLATE = "plugin/" + PLUGIN_ID + "/configuration/project/{projectId}";

  GitLabConfigurablePlugin(MessageSource messageSource, ConfigurationService configurationService) {
    this.messageSource = messageSource;
    this.configurationService = configurationService;
  }

  @Override
  public WorkspaceType getConfiguringWorkspace() {
    return CONFIGURING_WORKSPACE;
  }

  @Override
  public String getConfigurationPath(EntityReference configuredEntity) {
    return URL_TEMPLATE.replace("{projectId}", configuredEntity.getId().toString());
  }

  @Override
  public String getId() {
    return PLUGIN_ID;
  }

  @Override
  public String getName() {
    return localize("plugin.name");
  }

  @Override
  public String getType() {
    return localize("plugin.type");
  }

  @Override
  public PluginType getPluginType() {
    return null;
  }

  @Override
  public void validate(EntityReference configuredEntity) throws PluginValidationException {
    // Fails whenever the configuration service reports nothing stored for this entity; otherwise
    // it returns normally with no value.
    if(!configurationService.hasConfiguration(configuredEntity)) {
      throw new PluginValidationException("No defined mappings");
    }
  }

  private String localize(String key) {
    // The key also serves as the default message, so a missing translation yields the raw key,
    // such as plugin.name, instead of an exception.
    return this.messageSource.getMessage(key, null, key, LocaleContextHolder.getLocale());
  }

}
