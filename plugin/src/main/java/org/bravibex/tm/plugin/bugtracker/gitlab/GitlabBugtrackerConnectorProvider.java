/*
 * Registers GitLab as a bug tracker kind with the host. It exposes the kind string that stored bug
 * trackers are matched against, a fixed label, a connector factory and a descriptor. Connectors
 * come from an injected Provider, and the descriptor's help text is resolved from a dedicated
 * message source.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.bravibex.csp.core.bugtracker.spi.BugTrackerProviderDescriptor;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.service.spi.AdvancedBugTrackerConnector;
import org.bravibex.tm.service.spi.AdvancedBugTrackerConnectorProvider;

@Service("bravibex.core.bugtracker.GitlabConnectorProvider")
public class GitlabBugtrackerConnectorProvider implements AdvancedBugTrackerConnectorProvider {

  /**
   * The cache DAO also uses this value to select GitLab bug trackers, so changing it changes which
   * stored records count as GitLab.
   */
  public static final String KIND = "gitlab.bugtracker";

  private static final String LABEL = "GitLab Bugtracker REST connector";

  @Inject
  private Provider<GitLabBugtrackerConnector> connectorProvider;

  @Inject
  @Named("gitlabConnectorMessageSource")
  private MessageSource messageSource;

  @Override
  public String getBugTrackerKind() {
    return KIND;
  }

  @Override
  public String getLabel() {
    return LABEL;
  }

  @Override
  public AdvancedBugTrackerConnector createConnector(BugTracker bugTracker) {
    // Each call asks the Provider for an instance and binds it to the given bug tracker before
    // returning it.
    GitLabBugtrackerConnector connector = connectorProvider.get();
    connector.setBugTracker(bugTracker);
    return connector;
  }

  @Override
  public BugTrackerProviderDescriptor getDescriptor() {
    return new BugTrackerProviderDescriptor() {
      @Override
      public boolean usePathToProjects() {
        return true;
      }

      @Override
      public String getProjectHelpMessage() {
        // No default message is given, so a missing key makes Spring's getMessage throw rather
        // than fall back.
        return messageSource.getMessage("interface.configuration.project-help-message", null, LocaleContextHolder.getLocale());
      }
    };
  }
}
