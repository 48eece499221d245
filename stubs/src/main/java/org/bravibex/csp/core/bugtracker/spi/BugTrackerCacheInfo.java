package org.bravibex.csp.core.bugtracker.spi;

import java.util.Date;
import java.util.List;

/** Stand-in for the host's view of a bug-tracker cache. */
public class BugTrackerCacheInfo {
  private List<Entry> entries = List.of();

  public List<Entry> getEntries() {
    return entries;
  }

  public void setEntries(List<Entry> entries) {
    this.entries = entries;
  }

  public record Entry(Long bugTrackerId, String path, Date lastUpdated, boolean hasError) {
  }
}
