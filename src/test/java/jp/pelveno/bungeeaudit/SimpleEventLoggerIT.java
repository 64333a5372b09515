package jp.pelveno.bungeeaudit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each start runs the packaged jar in the stand-in proxy (stubs/) in a folder of its own, against the local MariaDB.
 */
class SimpleEventLoggerIT {
  /**
   * Both execute and rows connect here; it is the same server and database that configure gives
   * the plugin.
   */
  private static final String URL = "jdbc:mysql://127.0.0.1:3306/test";
  /**
   * Given to the plugin as its MySQL port so that its connections fail and events stay pending.
   */
  private static final int CLOSED_PORT = 1;

  /**
   * JUnit gives each test method a new folder, which is the proxy's working directory, so
   * plugins/, config.yml and the journal start absent.
   */
  @TempDir
  Path dir;

  @Test
  void joinsSwitchesAndQuitsOfTwoPlayersBecomeRows() throws Exception {
    // Dropped first so that rows left by an earlier run cannot count; the assertion below then
    // needs the plugin to create the table itself.
    execute("DROP TABLE IF EXISTS it_events");
    configure("it_events", "it_pings", 3306, false, 50);
    run("join Alice 10.0.0.5", "join Bob 10.0.0.6", "switch Alice lobby", "switch Bob lobby",
        "switch Alice survival", "quit Alice", "quit Bob");
    String alice = offlineUuid("Alice") + " Alice ";
    String bob = offlineUuid("Bob") + " Bob ";
    // from_server and to_server are null on a join, hold the previous and new server on a switch,
    // and hold the last server and null on a quit. For example, Alice's second switch gives "lobby
    // survival", and every row carries the join address.
    assertEquals(sorted(
        "PROXY_JOIN " + alice + "null null it-proxy 10.0.0.5",
        "SERVER_SWITCH " + alice + "null lobby it-proxy 10.0.0.5",
        "SERVER_SWITCH " + alice + "lobby survival it-proxy 10.0.0.5",
        "PROXY_QUIT " + alice + "survival null it-proxy 10.0.0.5",
        "PROXY_JOIN " + bob + "null null it-proxy 10.0.0.6",
        "SERVER_SWITCH " + bob + "null lobby it-proxy 10.0.0.6",
        "PROXY_QUIT " + bob + "lobby null it-proxy 10.0.0.6"),
        rows("SELECT event_type, player_uuid, player_name, from_server, to_server, proxy_name, ip_address FROM it_events"));
  }

  @Test
  void pingsAreWrittenToThePingTableOnlyWithLogPings() throws Exception {
    execute("DROP TABLE IF EXISTS it_ping_events, it_pings");
    configure("it_ping_events", "it_pings", 3306, true, 50);
    run("ping 192.0.2.7");
    assertEquals(sorted("192.0.2.7 it-proxy"), rows("SELECT ip_address, proxy_name FROM it_pings"));
    // A ping alone must not create the event table, because information_schema lists no table of
    // that name in schema test.
    assertEquals(sorted(), rows("SELECT table_name FROM information_schema.tables WHERE table_schema = 'test' "
        + "AND table_name = ?", "it_ping_events"));

    configure("it_ping_events", "it_pings", 3306, false, 50);
    run("ping 192.0.2.8");
    assertEquals(sorted("192.0.2.7 it-proxy"), rows("SELECT ip_address, proxy_name FROM it_pings"));
  }

  @Test
  void statusCommandCountsTheEventsQueuedWhileMySqlIsDown() throws Exception {
    // With batch-size 1 the second event is still queued while the first one fails.
    configure("it_status_events", "it_pings", CLOSED_PORT, false, 1);
    // The pattern accepts a count of 1 or 2, and \R requires a line break directly after the
    // digit.
    String out = run("join Alice 10.0.0.5", "quit Alice", "simpleeventlogger");
    assertTrue(out.matches("(?s).*SimpleEventLogger: pending journal events = [12]\\R.*"), out);
  }

  @Test
  void eventsStayInTheJournalUntilMySqlAnswersAndAreWrittenOnce() throws Exception {
    execute("DROP TABLE IF EXISTS it_journal_events");
    configure("it_journal_events", "it_pings", CLOSED_PORT, false, 50);
    String out = run("join Alice 10.0.0.5", "quit Alice");
    // With the database unreachable, the plugin is expected to print "Disabled." at stop, and the
    // journal then holds one line per event.
    assertTrue(out.contains("Disabled."), out);
    List<String> pending = Files.readAllLines(journal());
    assertEquals(2, pending.size());

    // The same folder restarted against a reachable database with no console input: the start
    // alone must replay both journal lines and then delete the journal.
    configure("it_journal_events", "it_pings", 3306, false, 50);
    out = run();
    assertTrue(out.contains("Recovered 2 pending audit event(s)"), out);
    assertEquals(2, rows("SELECT event_id FROM it_journal_events").size());
    assertFalse(Files.exists(journal()));

    // The same batch replayed again, as after a crash right after its commit, adds no rows.
    Files.write(journal(), pending);
    run();
    // The count stays at 2 because the replayed lines carry the same event_id values as the rows
    // already written.
    assertEquals(2, rows("SELECT event_id FROM it_journal_events").size());
    assertFalse(Files.exists(journal()));
  }

  @Test
  void firstStartWritesTheDefaultConfigAndABadTableNameRegistersNothing() throws Exception {
    run();
    // With no config.yml present, the first start must write the bundled default, compared byte
    // for byte with the project's resource file.
    assertEquals(Files.readString(Paths.get("src/main/resources/config.yml")),
        Files.readString(dir.resolve("plugins/SimpleEventLogger/config.yml")));

    // A hyphen in the event table name, and a space in the ping table name. Each must make the
    // config load fail, so the status command is never registered and no journal is written, even
    // after a join and a ping.
    for (String[] names : new String[][] {{"it-events", "it_pings"}, {"it_events", "it pings"}}) {
      configure(names[0], names[1], CLOSED_PORT, true, 50);
      String out = run("join Alice 10.0.0.5", "ping 192.0.2.7", "simpleeventlogger");
      assertTrue(out.contains("Cannot load config.yml: "), out);
      assertTrue(out.contains("Unknown command: simpleeventlogger"), out);
      assertFalse(Files.exists(journal()), out);
    }
  }

  @Test
  void anOlderEventTableWithoutIpAddressGetsTheColumn() throws Exception {
    execute("DROP TABLE IF EXISTS it_legacy_events");
    // The event table in its older eight-column shape, with no ip_address column.
    execute("CREATE TABLE it_legacy_events (event_id CHAR(36) NOT NULL PRIMARY KEY, occurred_at TIMESTAMP(3) NOT NULL, "
        + "event_type VARCHAR(32) NOT NULL, player_uuid CHAR(36) NOT NULL, player_name VARCHAR(16) NOT NULL, "
        + "from_server VARCHAR(64) NULL, to_server VARCHAR(64) NULL, proxy_name VARCHAR(64) NOT NULL)");
    // Two batches: the second finds the column already there.
    configure("it_legacy_events", "it_pings", 3306, false, 1);
    run("join Alice 10.0.0.5", "quit Alice");
    assertEquals(sorted("PROXY_JOIN 10.0.0.5", "PROXY_QUIT 10.0.0.5"),
        rows("SELECT event_type, ip_address FROM it_legacy_events"));
  }

  @Test
  void aJournalThatCannotBeReadStopsTheStart() throws Exception {
    configure("it_events", "it_pings", CLOSED_PORT, false, 50);
    // A directory at the journal's path cannot be read as a file, so the start must stop before
    // the command is registered.
    Files.createDirectories(journal());
    String out = run("simpleeventlogger");
    assertTrue(out.contains("Cannot read audit journal"), out);
    assertTrue(out.contains("Unknown command: simpleeventlogger"), out);

    Files.delete(journal());
    // This line does not decode as an entry. The start must fail and must leave the file exactly
    // as written, not rewritten or deleted.
    Files.writeString(journal(), "not|a|journal|line\n");
    out = run("simpleeventlogger");
    assertTrue(out.contains("Unknown command: simpleeventlogger"), out);
    assertEquals("not|a|journal|line\n", Files.readString(journal()));
  }

  private Path journal() {
    return dir.resolve("plugins/SimpleEventLogger/pending-events.journal");
  }

  /**
   * Overwrites config.yml on every call. The table names are single-quoted, so a hyphen or a space
   * reaches the plugin unchanged.
   */
  private void configure(String table, String pingTable, int port, boolean logPings, int batchSize) throws IOException {
    Path folder = Files.createDirectories(dir.resolve("plugins/SimpleEventLogger"));
    Files.writeString(folder.resolve("config.yml"), String.join("\n",
        "mysql: {host: 127.0.0.1, port: " + port + ", database: test, username: root, password: '', use-ssl: false,",
        "  verify-server-certificate: false, connect-timeout-ms: 2000, socket-timeout-ms: 10000}",
        "table-name: '" + table + "'", "ping-table-name: '" + pingTable + "'", "log-pings: " + logPings,
        "proxy-name: it-proxy", "batch-size: " + batchSize, "retry-delay-seconds: 30", ""));
  }

  /** Starts the stand-in proxy with the built jar in plugins/, types the lines and end, and returns its output. */
  private String run(String... lines) throws Exception {
    Path plugins = Files.createDirectories(dir.resolve("plugins"));
    // REPLACE_EXISTING is needed because a test may call run several times in the same folder;
    // plugin.jar must name the built jar.
    Files.copy(Paths.get(System.getProperty("plugin.jar")), plugins.resolve("SimpleEventLogger.jar"),
        StandardCopyOption.REPLACE_EXISTING);
    // The class path is the test classes followed by the entries listed in target/classpath.txt,
    // and StandInProxy must be found on it.
    String classPath = Paths.get("target/test-classes").toAbsolutePath() + File.pathSeparator
        + Files.readString(Paths.get("target/classpath.txt")).trim();
    // The child uses the same Java installation as the tests. Stderr is merged into stdout, so
    // logger output is part of the returned text.
    Process proxy = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", classPath, "StandInProxy").directory(dir.toFile()).redirectErrorStream(true).start();
    // Closing the writer also closes the child's stdin after "end", so its read loop finishes
    // either way.
    try (Writer console = new OutputStreamWriter(proxy.getOutputStream(), StandardCharsets.UTF_8)) {
      console.write(String.join("\n", lines) + "\nend\n");
    }
    // readAllBytes blocks until the child closes its output, so waitFor mostly confirms that the
    // child exited, within 60 seconds.
    String out = new String(proxy.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(proxy.waitFor(60, TimeUnit.SECONDS), out);
    return out;
  }

  private static String offlineUuid(String name) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
  }

  private static List<String> sorted(String... rows) {
    List<String> list = new ArrayList<>(List.of(rows));
    Collections.sort(list);
    return list;
  }

  private static void execute(String sql) throws SQLException {
    try (Connection connection = DriverManager.getConnection(URL, "root", "");
        Statement statement = connection.createStatement()) {
      statement.executeUpdate(sql);
    }
  }

  /** Each row as its columns joined by spaces, sorted. */
  private static List<String> rows(String sql, String... params) throws SQLException {
    List<String> rows = new ArrayList<>();
    try (Connection connection = DriverManager.getConnection(URL, "root", "");
        PreparedStatement statement = connection.prepareStatement(sql)) {
      // JDBC parameters are numbered from 1.
      for (int i = 0; i < params.length; i++) statement.setString(i + 1, params[i]);
      try (ResultSet result = statement.executeQuery()) {
        while (result.next()) {
          StringJoiner row = new StringJoiner(" ");
          // String.valueOf turns SQL NULL into "null", which is how the expected strings spell an
          // empty column.
          for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) row.add(String.valueOf(result.getString(i)));
          rows.add(row.toString());
        }
      }
    }
    Collections.sort(rows);
    return rows;
  }
}
