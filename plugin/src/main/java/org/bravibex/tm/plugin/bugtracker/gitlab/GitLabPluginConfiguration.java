/*
 * Spring configuration that scans this package and the ones below it for the plug-in's components,
 * then builds the plug-in bean from its own message bundle and the mapping lookup.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.bravibex.tm.plugin.bugtracker.gitlab.service.ConfigurationService;

/**
 * The plug-in's start, loaded by the host: its services, its messages and the plug-in itself.
 */
@Configuration
@ComponentScan
public class GitLabPluginConfiguration {

  @Bean
  public MessageSource gitlabConnectorMessageSource() {
    ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
    // The base name is a classpath folder path without locale or extension, so messages.properties
    // and its locale variants in that folder are read.
    messageSource.setBasename("org/bravibex/tm/plugin/bugtracker/gitlab/messages");
    return messageSource;
  }

  @Bean
  public GitLabConfigurablePlugin gitLabConfigurablePlugin(ConfigurationService configurationService) {
    // The call goes through the @Configuration proxy, so the plug-in receives the context's single
    // MessageSource bean rather than a second instance.
    return new GitLabConfigurablePlugin(gitlabConnectorMessageSource(), configurationService);
  }
}
