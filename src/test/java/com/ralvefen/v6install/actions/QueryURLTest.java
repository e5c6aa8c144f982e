/*
 * Tests the QueryURL installer step by starting it in a separate JVM and checking its exit code
 * and the ini file it leaves behind. Each test builds a docs tree in a temporary folder, or starts
 * a local HTTP server, and passes a seed value, a root with a fixed text suffix, and an ini path.
 * The expected exit codes are 0 for success, 1 for too few arguments, 2 for a missing ini file, 4
 * for a missing local root and 5 when no language is found.
 */
package com.ralvefen.v6install.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Runs QueryURL in a child JVM, as the installer does, and reads the ini file it leaves. */
class QueryURLTest {

  @TempDir
  Path dir;

  /**
   * Builds a command from this JVM's own java binary and classpath, so the child runs the same
   * QueryURL class the tests compiled; bypass null means the variable is unset.
   */
  private int run(String bypass, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(
        Path.of(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), QueryURL.class.getName()));
    command.addAll(List.of(args));
    // Output is merged and discarded so the child can never stall on a full pipe while waitFor
    // blocks.
    ProcessBuilder builder = new ProcessBuilder(command)
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
    // Removed first so a BYPASS_URL_CHECK inherited from the test runner's environment cannot skip
    // the check in tests that expect it to run.
    builder.environment().remove("BYPASS_URL_CHECK");
    if (bypass != null) {
      builder.environment().put("BYPASS_URL_CHECK", bypass);
    }
    return builder.start().waitFor();
  }

  private Path ini(String content) throws IOException {
    return Files.writeString(dir.resolve("install.ini"), content);
  }

  private Path docs(String... languages) throws IOException {
    Path root = dir.resolve("docs");
    for (String language : languages) {
      Files.createDirectories(root.resolve(language));
      // Each language folder gets the marker file whose presence marks that language as installed.
      Files.createFile(root.resolve(language).resolve("DSSIMULIA_Established.htm"));
    }
    // Creating the root here as well means docs() with no languages still returns an existing,
    // empty root.
    return Files.createDirectories(root);
  }

  @Test
  void localRootWritesLocaleAndTrimmedRootAndKeepsOtherKeys() throws Exception {
    Path root = docs("English", "Japanese");
    Path ini = ini("OTHER=kept\n");

    // The leading spaces and the suffix must both be stripped, so the expected URL_NO_SPACES value
    // is the bare root path.
    assertEquals(0, run(null, "seed", "  " + root + " CONSTANT_TEXT", ini.toString()));

    List<String> lines = Files.readAllLines(ini);
    assertTrue(lines.contains("DOC_LOCALE=both"), lines::toString);
    assertTrue(lines.contains("URL_NO_SPACES=" + root), lines::toString);
    assertTrue(lines.contains("OTHER=kept"), lines::toString);
  }

  @Test
  void httpRootCountsEveryAnswerButNotFoundAsPresent() throws Exception {
    // Port 0 lets the OS pick a free port, read back from getAddress below.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean english = exchange.getRequestURI().getPath().equals("/English");
      // English answers 403 and Japanese 404; since 403 must count as present, the expected locale
      // is English alone. A length of -1 sends no body.
      exchange.sendResponseHeaders(english ? 403 : 404, -1);
      exchange.close();
    });
    server.start();
    Path ini = ini("");
    String root = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      assertEquals(0, run(null, "seed", root + "CONSTANT_TEXT", ini.toString()));

      assertTrue(Files.readAllLines(ini).contains("DOC_LOCALE=English"));
    } finally {
      server.stop(0);
    }
    // An https root is probed too, not taken for a missing folder (exit 4); nothing listens there
    // now, so neither language is found.
    String https = root.replace("http:", "https:");
    assertEquals(5, run(null, "seed", https + "CONSTANT_TEXT", ini.toString()));
  }

  @Test
  void emptyRootFallsBackToEnglish() throws Exception {
    Path ini = ini("");

    assertEquals(0, run(null, "seed", "CONSTANT_TEXT", ini.toString()));

    assertEquals(List.of("DOC_LOCALE=English"), Files.readAllLines(ini));
  }

  @Test
  void bypassLeavesTheFileUntouched() throws Exception {
    Path ini = ini("DOC_LOCALE=old\n");

    assertEquals(0, run("true", "seed", docs("English") + "CONSTANT_TEXT", ini.toString()));

    assertEquals("DOC_LOCALE=old\n", Files.readString(ini));
  }

  @ParameterizedTest
  @CsvSource({"English, 0, DOC_LOCALE=English", "Japanese, 0, DOC_LOCALE=Japanese",
      "'', 5, DOC_LOCALE=old"})
  void localeFollowsTheLanguagesFound(String language, int exit, String locale) throws Exception {
    Path root = language.isEmpty() ? docs() : docs(language);
    Path ini = ini("DOC_LOCALE=old\n");

    assertEquals(exit, run(null, "seed", root + "CONSTANT_TEXT", ini.toString()));

    assertTrue(Files.readAllLines(ini).contains(locale));
  }

  @Test
  void missingLocalRootPassesOnlyWhenItIsStillTheSeed() throws Exception {
    String missing = dir.resolve("missing").toString();
    Path ini = ini("");

    assertEquals(4, run(null, "seed", missing + "CONSTANT_TEXT", ini.toString()));
    assertTrue(Files.readAllLines(ini).stream().noneMatch(l -> l.startsWith("DOC_LOCALE=")));

    // With the seed equal to the missing root, the same root passes with exit 0 and the English
    // fallback.
    assertEquals(0, run(null, missing, missing + "CONSTANT_TEXT", ini.toString()));
    assertTrue(Files.readAllLines(ini).contains("DOC_LOCALE=English"));
  }

  @Test
  void badArgumentsAndMissingIniFileFail() throws Exception {
    // Only two arguments, so the ini path is absent and exit 1 is expected.
    assertEquals(1, run(null, "seed", "CONSTANT_TEXT"));
    assertEquals(2, run(null, "seed", "CONSTANT_TEXT", dir.resolve("none.ini").toString()));
  }
}
