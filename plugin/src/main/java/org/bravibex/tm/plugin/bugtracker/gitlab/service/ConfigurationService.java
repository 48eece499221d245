/*
 * Answers whether a TM project has at least one GitLab mapping, using a jOOQ query on the
 * plug-in's own table.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab.service;

import org.jooq.DSLContext;
import org.jooq.impl.DSL;
import org.springframework.stereotype.Service;
import org.bravibex.tm.api.plugin.EntityReference;

/**
 * Reads the plug-in's mappings, stored per TM project in the table GITLAB_PROJECT_MAPPING.
 */
@Service
public class ConfigurationService {

  private final DSLContext dslContext;

  public ConfigurationService(DSLContext dslContext) {
    this.dslContext = dslContext;
  }

  public boolean hasConfiguration(EntityReference configuredEntity) {
    // fetchExists wraps the filter in an EXISTS select, so many mapping rows count the same as
    // one.
    return dslContext.fetchExists(DSL.table("GITLAB_PROJECT_MAPPING"), DSL.field("PROJECT_ID").eq(configuredEntity.getId()));
  }
}
