package org.bravibex.tm.service.servers;

import org.jooq.DSLContext;

/** Stand-in for the host's credential store: the token stored for a bug tracker. */
public class StoredCredentialsManager {
  private final DSLContext dslContext;

  public StoredCredentialsManager(DSLContext dslContext) {
    this.dslContext = dslContext;
  }

  public String findToken(long bugTrackerId) {
    return (String) dslContext.fetchValue("SELECT TOKEN FROM STORED_CREDENTIALS WHERE BUGTRACKER_ID = ?", bugTrackerId);
  }
}
