package org.bravibex.tm.standin;

import javax.sql.DataSource;

import org.bravibex.tm.service.servers.StoredCredentialsManager;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Stand-in for the host: an in-memory H2 database made from the host schema, the plug-in's schema
 * and the data script that the setting host.data-script names; the host's beans that the plug-in
 * is handed; and the plug-in, loaded by scanning its packages as the host does.
 */
@Configuration
@ComponentScan("org.bravibex.tm.plugin")
public class HostStandIn {

  @Bean
  public DataSource dataSource(@Value("${host.data-script}") String dataScript) {
    return new EmbeddedDatabaseBuilder().generateUniqueName(true).setType(EmbeddedDatabaseType.H2)
      .addScripts("classpath:host-schema.sql", "classpath:gitlab-bugtracker-schema.sql", dataScript).build();
  }

  @Bean
  public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
    LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
    factory.setDataSource(dataSource);
    factory.setPackagesToScan("org.bravibex.tm.domain");
    factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
    return factory;
  }

  @Bean
  public DSLContext dslContext(DataSource dataSource) {
    return DSL.using(dataSource, SQLDialect.H2);
  }

  @Bean
  public ThreadPoolTaskScheduler taskScheduler() {
    ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
    taskScheduler.setPoolSize(8);
    return taskScheduler;
  }

  @Bean
  public StoredCredentialsManager storedCredentialsManager(DSLContext dslContext) {
    return new StoredCredentialsManager(dslContext);
  }
}
