package jp.pelveno.bungeeaudit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

public final class SimpleEventLogger extends Plugin implements Listener {
  // Shared queue filled by replayed journal entries and live BungeeCord events, drained by the writer thread.
  private final LinkedBlockingDeque<AuditEntry> queue = new LinkedBlockingDeque<>();
  private final Object journalLock = new Object();
  private volatile boolean running;
  private Thread writer;
  private File journal;
  private Configuration config;
  private String jdbcUrl;
  private String user;
  private String password;
  private String table;
  private String pingTable;
  private String proxyName;
  private int batchSize;
  private int retrySeconds;
  private boolean logPings;

  @Override
  public void onEnable() {
    // Validate and parse config.yml before registering listeners so startup failures are explicit.
    try {
      // Settings are parsed before the journal is replayed, so a bad config leaves no listener
      // registered and nothing queued.
      loadConfig();
      loadSettings();
    } catch (Exception ex) {
      getLogger().severe("Cannot load config.yml: " + ex.getMessage());
      return;
    }
    // Restore every unsent event before new events can be generated for this proxy.
    journal = new File(getDataFolder(), "pending-events.journal");
    try {
      replayJournal();
    } catch (IOException ex) {
      getLogger().severe("Cannot read audit journal; logging is disabled to prevent data loss: " + ex.getMessage());
      // Enabling stops here so new events are not appended after a journal that cannot be read.
      return;
    }
    ProxyServer.getInstance().getPluginManager().registerListener(this, this);
    ProxyServer.getInstance().getPluginManager().registerCommand(this, new StatusCommand());
    running = true;
    writer = new Thread(this::writeLoop, "SimpleEventLogger-MySQL");
    // As a daemon the writer cannot keep the JVM alive; anything still queued stays in the
    // journal.
    writer.setDaemon(true);
    // Counted before the writer starts draining the queue.
    getLogger().info("Enabled. Recovered " + queue.size() + " pending audit event(s).");
    writer.start();
  }

  @Override
  public void onDisable() {
    // Signal the background writer and give it a short chance to finish the current batch.
    running = false;
    if (writer != null) {
      writer.interrupt();
    }
    if (writer != null) {
      try {
        writer.join(5000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    getLogger().info("Disabled. Any unsent events remain in pending-events.journal.");
  }

  private void loadSettings() {
    // Build the Connector/J URL from explicit configuration values; no raw JDBC URL is accepted.
    String host = config.getString("mysql.host");
    int port = config.getInt("mysql.port");
    String database = config.getString("mysql.database");
    boolean ssl = config.getBoolean("mysql.use-ssl");
    boolean verify = config.getBoolean("mysql.verify-server-certificate");
    jdbcUrl = "jdbc:mysql://" + host + ":" + port + "/" + database
        + "?useSSL=" + ssl
        + "&requireSSL=" + ssl
        + "&verifyServerCertificate=" + verify
        + "&connectTimeout=" + config.getInt("mysql.connect-timeout-ms")
        + "&socketTimeout=" + config.getInt("mysql.socket-timeout-ms")
        + "&serverTimezone=UTC";
    user = config.getString("mysql.username");
    password = config.getString("mysql.password");
    table = config.getString("table-name");
    // Table names are spliced into SQL inside backticks, so only this character set is allowed.
    if (!table.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("table-name must contain only letters, digits, and underscores");
    pingTable = config.getString("ping-table-name");
    if (!pingTable.matches("[A-Za-z0-9_]+")) throw new IllegalArgumentException("ping-table-name must contain only letters, digits, and underscores");
    logPings = config.getBoolean("log-pings");
    proxyName = config.getString("proxy-name");
    // Values below 1 are raised to 1, so drainTo never receives a negative limit.
    batchSize = Math.max(1, config.getInt("batch-size"));
    retrySeconds = Math.max(1, config.getInt("retry-delay-seconds"));
  }

  private void loadConfig() throws IOException {
    // Materialize packaged defaults on first run, then read editable values from disk.
    if (!getDataFolder().exists() && !getDataFolder().mkdirs()) throw new IOException("Cannot create plugin data directory");
    File file = new File(getDataFolder(), "config.yml");
    if (!file.exists()) {
      // The file is copied only when absent, so user edits are never overwritten.
      try (InputStream defaults = getResourceAsStream("config.yml")) {
        Files.copy(defaults, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
  }

  @EventHandler
  public void onPostLogin(PostLoginEvent event) {
    // Fires after a successful proxy login.
    record("PROXY_JOIN", event.getPlayer(), null, null);
  }

  @EventHandler
  public void onServerSwitch(ServerSwitchEvent event) {
    // getFrom() is null on the initial backend connection; the player's current server is the backend now joined.
    String from = event.getFrom() == null ? null : event.getFrom().getName();
    String to = event.getPlayer().getServer() == null ? null : event.getPlayer().getServer().getInfo().getName();
    record("SERVER_SWITCH", event.getPlayer(), from, to);
  }

  @EventHandler
  public void onDisconnect(PlayerDisconnectEvent event) {
    // getServer() identifies the last backend the player was on through this proxy, if any.
    String server = event.getPlayer().getServer() == null ? null : event.getPlayer().getServer().getInfo().getName();
    record("PROXY_QUIT", event.getPlayer(), server, null);
  }

  @EventHandler
  public void onProxyPing(ProxyPingEvent event) {
    // A ping event has no authenticated player, so only the connecting address is recorded.
    if (logPings) recordPing(getIpAddress(event.getConnection().getSocketAddress()));
  }

  private void record(String type, ProxiedPlayer player, String from, String to) {
    // Persist first; the live queue and MySQL insertion are derived from this durable record.
    AuditEntry entry = new AuditEntry(UUID.randomUUID().toString(), Instant.now().toEpochMilli(),
        type, player.getUniqueId().toString(), player.getName(), from, to, proxyName,
        getIpAddress(player.getSocketAddress()));
    appendToJournal(entry);
  }

  private void recordPing(String ipAddress) {
    // A ping has no player identity; retain only the address, proxy name and event time.
    AuditEntry entry = new AuditEntry(UUID.randomUUID().toString(), Instant.now().toEpochMilli(),
        "PROXY_PING", null, null, null, null, proxyName, ipAddress);
    appendToJournal(entry);
  }

  /**
   * The line is forced to disk before the entry joins the queue, so every queued live entry is
   * already recoverable from the journal after a crash.
   */
  private void appendToJournal(AuditEntry entry) {
    try {
      // Holding journalLock across write and enqueue keeps compactJournalIfIdle from deleting the
      // file between these two steps and losing this entry.
      synchronized (journalLock) {
        byte[] bytes = (entry.encode() + '\n').getBytes(StandardCharsets.UTF_8);
        try (FileChannel channel = FileChannel.open(journal.toPath(), StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.APPEND)) {
          channel.write(ByteBuffer.wrap(bytes));
          // force(true) also flushes file metadata, so the appended length survives a crash.
          channel.force(true);
        }
        queue.add(entry);
      }
    } catch (IOException ex) {
      // Never drop an audit event silently while the disk is unavailable.
      getLogger().severe("AUDIT EVENT NOT WRITTEN: " + ex.getMessage());
    }
  }

  private String getIpAddress(SocketAddress socketAddress) {
    // BungeeCord also creates non-Inet socket addresses, so degrade to null.
    if (!(socketAddress instanceof InetSocketAddress)) {
      return null;
    }
    InetSocketAddress address = (InetSocketAddress) socketAddress;
    // An unresolved address has no InetAddress, so the host string is used instead.
    return address.getAddress() == null ? address.getHostString() : address.getAddress().getHostAddress();
  }

  private void replayJournal() throws IOException {
    // A missing journal means nothing was pending.
    if (!journal.exists()) return;
    for (String line : Files.readAllLines(journal.toPath(), StandardCharsets.UTF_8)) {
      // A malformed line throws IllegalArgumentException, which onEnable does not catch, so
      // enabling aborts rather than skipping the line.
      if (!line.trim().isEmpty()) queue.add(AuditEntry.decode(line));
    }
  }

  private void writeLoop() {
    // After running becomes false the loop keeps draining until the queue is empty, bounded only
    // by the 5 second join in onDisable.
    while (running || !queue.isEmpty()) {
      List<AuditEntry> batch = new ArrayList<>();
      try {
        // The one second timeout lets the loop notice running turning false while idle.
        AuditEntry first = queue.poll(1, TimeUnit.SECONDS);
        if (first == null) continue;
        batch.add(first);
        // With batchSize 50 this takes the first entry plus up to 49 more, so a batch never
        // exceeds batchSize.
        queue.drainTo(batch, batchSize - 1);
        writeBatch(batch);
        // A failure here also re-queues the batch; rows already committed are skipped on retry by
        // INSERT IGNORE.
        compactJournalIfIdle();
      } catch (InterruptedException ignored) {
        // Interrupted while waiting for events; the loop condition decides whether to keep draining.
      } catch (Exception ex) {
        // Put the whole current batch back at the head of the queue in its original order for the retry.
        for (int i = batch.size() - 1; i >= 0; i--) {
          queue.addFirst(batch.get(i));
        }
        getLogger().warning("MySQL write failed; retrying in " + retrySeconds + "s. " + ex.getMessage());
        // An interrupt during the sleep ends it early, and the loop condition then decides whether
        // to retry.
        try { Thread.sleep(retrySeconds * 1000L); } catch (InterruptedException ignored) {}
      }
    }
  }

  private void writeBatch(List<AuditEntry> batch) throws SQLException {
    // All rows in this batch become durable together; INSERT IGNORE handles replay of committed rows.
    try (Connection connection = DriverManager.getConnection(jdbcUrl, user, password)) {
      // Event and ping rows commit together or not at all, so a retry resends the whole batch.
      connection.setAutoCommit(false);
      List<AuditEntry> events = new ArrayList<>();
      List<AuditEntry> pings = new ArrayList<>();
      for (AuditEntry entry : batch) {
        if ("PROXY_PING".equals(entry.type)) {
          pings.add(entry);
        } else {
          events.add(entry);
        }
      }
      try {
        // Each non-empty group creates its table lazily on the first write.
        if (!events.isEmpty()) writeEventRows(connection, events);
        if (!pings.isEmpty()) writePingRows(connection, pings);
        connection.commit();
      } catch (SQLException ex) {
        // Only SQLException triggers rollback; closing the connection discards uncommitted work
        // otherwise.
        connection.rollback();
        throw ex;
      }
    }
  }

  private void writeEventRows(Connection connection, List<AuditEntry> events) throws SQLException {
    // The table name was restricted to a safe identifier pattern in loadSettings.
    try (Statement statement = connection.createStatement()) {
      // Entries whose uuid or name is null would violate NOT NULL here; only ping entries have
      // them null and those are routed elsewhere.
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + table + "` ("
          + "event_id CHAR(36) NOT NULL, "
          + "occurred_at TIMESTAMP(3) NOT NULL, "
          + "event_type VARCHAR(32) NOT NULL,"
          + "player_uuid CHAR(36) NOT NULL, "
          + "player_name VARCHAR(16) NOT NULL, "
          + "from_server VARCHAR(64) NULL,"
          + "to_server VARCHAR(64) NULL, "
          + "proxy_name VARCHAR(64) NOT NULL, "
          + "ip_address VARCHAR(45) NULL, "
          + "PRIMARY KEY (event_id),"
          + "INDEX idx_player_time (player_uuid, occurred_at), "
          + "INDEX idx_time (occurred_at)"
          + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
      // Add the ip_address column to older tables; 42S21 means it already exists.
      try {
        // This runs on every batch; after the first success each call fails with 42S21 and is
        // ignored.
        statement.executeUpdate("ALTER TABLE `" + table + "` ADD COLUMN ip_address VARCHAR(45) NULL");
      } catch (SQLException ex) {
        if (!"42S21".equals(ex.getSQLState())) throw ex;
      }
    }
    String sql = "INSERT IGNORE INTO `" + table + "` (event_id, occurred_at, event_type, player_uuid, "
        + "player_name, from_server, to_server, proxy_name, ip_address) "
        + "VALUES (?, FROM_UNIXTIME(? / 1000.0), ?, ?, ?, ?, ?, ?, ?)";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (AuditEntry entry : events) {
        entry.bind(statement);
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  private void writePingRows(Connection connection, List<AuditEntry> pings) throws SQLException {
    // Anonymous pings go to their own table, separate from player events.
    try (Statement statement = connection.createStatement()) {
      statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + pingTable + "` ("
          + "event_id CHAR(36) NOT NULL, "
          + "occurred_at TIMESTAMP(3) NOT NULL, "
          + "ip_address VARCHAR(45) NULL,"
          + "proxy_name VARCHAR(64) NOT NULL, "
          + "PRIMARY KEY (event_id), INDEX idx_ip_time (ip_address, occurred_at),"
          + "INDEX idx_time (occurred_at)"
          + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
    }
    String sql = "INSERT IGNORE INTO `" + pingTable + "` (event_id, occurred_at, ip_address, proxy_name) "
        + "VALUES (?, FROM_UNIXTIME(? / 1000.0), ?, ?)";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (AuditEntry entry : pings) {
        statement.setString(1, entry.id);
        statement.setLong(2, entry.epochMillis);
        statement.setString(3, entry.ipAddress);
        statement.setString(4, entry.proxy);
        statement.addBatch();
      }
      statement.executeBatch();
    }
  }

  private void compactJournalIfIdle() throws IOException {
    // Keep the recovery file small without ever deleting a row that has not reached MySQL.
    if (!queue.isEmpty()) return;
    synchronized (journalLock) {
      // The emptiness check is repeated under the lock because appendToJournal may have queued an
      // entry since the first check.
      if (queue.isEmpty() && journal.exists()) Files.delete(journal.toPath());
    }
  }

  private final class StatusCommand extends Command {
    StatusCommand() { super("simpleeventlogger", "simpleeventlogger.status"); }

    @Override
    public void execute(CommandSender sender, String[] args) {
      sender.sendMessage("SimpleEventLogger: pending journal events = " + queue.size());
    }
  }
}
