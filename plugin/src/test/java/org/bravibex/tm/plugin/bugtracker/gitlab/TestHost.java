/*
 * Builds the shared context once, when the class is first used. It starts the local GitLab server
 * from GitLabStandIn, points a copy of the host data script at that server's port, and loads the
 * host configuration.
 */
package org.bravibex.tm.plugin.bugtracker.gitlab;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.bravibex.tm.standin.GitLabStandIn;
import org.bravibex.tm.standin.HostStandIn;

/**
 * The host with the plug-in loaded, over the example's data, its GitLab stand-in on a free port.
 */
public final class TestHost {
  /**
   * Static initialisation runs once per JVM, so every test class reuses one database and one
   * GitLab server, and that server is never stopped.
   */
  public static final AnnotationConfigApplicationContext CONTEXT = start();

  private TestHost() {
  }

  private static AnnotationConfigApplicationContext start() {
    try {
      // Port 0 lets the operating system pick a free port. The relative paths resolve against the
      // working directory, which must therefore sit beside the stubs folder.
      HttpServer gitLab = GitLabStandIn.start(0, Path.of("../stubs/example/gitlab-data.json"));
      Path dataScript = Files.createTempFile("host-data", ".sql");
      // Every localhost:8089 in the script becomes the chosen port, so tracker URLs in the
      // database reach the running server. Writing to a temp file leaves the script itself
      // unchanged.
      Files.writeString(dataScript, Files.readString(Path.of("../stubs/example/host-data.sql"))
        .replace("localhost:8089", "localhost:" + gitLab.getAddress().getPort()));
      System.setProperty("host.data-script", dataScript.toUri().toString());
      return new AnnotationConfigApplicationContext(HostStandIn.class);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
