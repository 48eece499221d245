package org.bravibex.tm.domain.bugtracker;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/** Stand-in for the host's bug-tracker entity, on the host table BUGTRACKER. */
@Entity
@Table(name = "BUGTRACKER")
public class BugTracker {
  @Id
  @Column(name = "BUGTRACKER_ID")
  private Long id;

  private String name;

  private String kind;

  private String url;

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
