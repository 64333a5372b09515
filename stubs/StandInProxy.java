// Stand-in of the BungeeCord proxy, which no registry serves. It loads the jars in ./plugins through the API's own
// PluginManager and turns console lines into the events a proxy fires: join NAME IP, switch NAME SERVER, quit NAME,
// ping IP, end; any other line is a console command. No network, no Minecraft clients, no backend servers.
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandInProxy extends ProxyServer {
  private final Logger logger = Logger.getLogger("StandInProxy");
  private final File pluginsFolder = new File("plugins");
  private PluginManager pluginManager;
  // Online players by name, with the name of the server each is on (null before its first switch).
  private final Map<String, ProxiedPlayer> players = new HashMap<>();
  private final Map<String, String> servers = new HashMap<>();
  private final CommandSender console = answer(CommandSender.class, (m, a) -> {
    // Only String messages are printed; a message sent as components is dropped, whereas a real
    // proxy console prints it.
    if (m.getName().equals("sendMessage") && a[0] instanceof String) System.out.println(a[0]);
    return m.getName().equals("hasPermission") ? true : m.getName().equals("getName") ? "CONSOLE" : empty(m);
  });

  public static void main(String[] args) throws IOException {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
    StandInProxy proxy = new StandInProxy();
    ProxyServer.setInstance(proxy);
    proxy.pluginManager = new PluginManager(proxy);
    proxy.pluginsFolder.mkdirs();
    proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
    proxy.pluginManager.loadPlugins();
    proxy.pluginManager.enablePlugins();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("end"); ) {
      if (!line.trim().isEmpty()) proxy.console(line.trim());
    }
    proxy.stop();
    System.exit(0);
  }

  private void console(String line) {
    String[] w = line.split("\\s+");
    if ((w[0].equals("switch") || w[0].equals("quit")) && !players.containsKey(w[1])) {
      System.out.println(w[1] + " is not online");
      return;
    }
    switch (w[0]) {
      case "join":
        players.put(w[1], player(w[1], new InetSocketAddress(w[2], 25565)));
        pluginManager.callEvent(new PostLoginEvent(players.get(w[1]), null, (event, error) -> { }));
        break;
      case "switch":
        ServerInfo from = serverInfo(servers.get(w[1]));
        servers.put(w[1], w[2]);
        pluginManager.callEvent(new ServerSwitchEvent(players.get(w[1]), from));
        break;
      case "quit":
        pluginManager.callEvent(new PlayerDisconnectEvent(players.remove(w[1])));
        servers.remove(w[1]);
        break;
      case "ping":
        SocketAddress address = new InetSocketAddress(w[1], 25565);
        PendingConnection connection = answer(PendingConnection.class,
            (m, a) -> m.getName().equals("getSocketAddress") ? address : empty(m));
        // The event carries a new ServerPing with nothing filled in, not the response a real proxy
        // builds from its configuration.
        pluginManager.callEvent(new ProxyPingEvent(connection, new ServerPing(), (event, error) -> { }));
        break;
      default:
        if (!pluginManager.dispatchCommand(console, line)) System.out.println("Unknown command: " + w[0]);
    }
  }

  /** A player with its offline-mode UUID; getServer answers the server recorded for its name. */
  private ProxiedPlayer player(String name, SocketAddress address) {
    UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    return answer(ProxiedPlayer.class, (m, a) -> {
      switch (m.getName()) {
        case "getName": return name;
        case "getUniqueId": return uuid;
        case "getSocketAddress": return address;
        case "getServer":
          ServerInfo info = serverInfo(servers.get(name));
          return info == null ? null : answer(Server.class, (m2, a2) -> m2.getName().equals("getInfo") ? info : empty(m2));
        default: return empty(m);
      }
    });
  }

  private static ServerInfo serverInfo(String name) {
    return name == null ? null : answer(ServerInfo.class, (m, a) -> m.getName().equals("getName") ? name : empty(m));
  }

  private interface Answer {
    Object call(Method method, Object[] args) throws Throwable;
  }

  private static <T> T answer(Class<T> type, Answer answer) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (self, method, args) -> answer.call(method, args)));
  }

  /** The plain empty answer: zero or false for a primitive, else null. */
  private static Object empty(Method method) {
    Class<?> type = method.getReturnType();
    return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
  }

  @Override public String getName() { return "StandInProxy"; }
  @Override public String getVersion() { return "stand-in"; }
  @Override public String getTranslation(String name, Object... args) { return name; }
  @Override public Logger getLogger() { return logger; }
  /**
   * getPlayers, both getPlayer methods and getOnlineCount answer as if no one were online, even
   * while players holds joined players; BungeeCord reports its connected players.
   */
  @Override public Collection<ProxiedPlayer> getPlayers() { return Collections.emptyList(); }
  @Override public ProxiedPlayer getPlayer(String name) { return null; }
  @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
  @Override public Map<String, ServerInfo> getServers() { return Collections.emptyMap(); }
  @Override public ServerInfo getServerInfo(String name) { return null; }
  @Override public PluginManager getPluginManager() { return pluginManager; }
  @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
  @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
  @Override public ReconnectHandler getReconnectHandler() { return null; }
  @Override public void setReconnectHandler(ReconnectHandler handler) { }

  /** Disables the plug-ins, as a proxy's stop does. */
  @Override
  public void stop() {
    for (Plugin plugin : pluginManager.getPlugins()) {
      try {
        plugin.onDisable();
      } catch (Throwable t) {
        logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
      }
    }
  }

  @Override public void stop(String reason) { stop(); }
  @Override public void registerChannel(String channel) { }
  @Override public void unregisterChannel(String channel) { }
  @Override public Collection<String> getChannels() { return Collections.emptyList(); }
  @Override public String getGameVersion() { return ""; }
  @Override public int getProtocolVersion() { return 0; }
  @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
  @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
  @Override public CommandSender getConsole() { return console; }
  @Override public File getPluginsFolder() { return pluginsFolder; }
  /**
   * Null here, whereas BungeeCord returns its task scheduler, so a plugin that schedules tasks
   * through this proxy would get a NullPointerException.
   */
  @Override public TaskScheduler getScheduler() { return null; }
  @Override public int getOnlineCount() { return 0; }
  @Override public void broadcast(String message) { }
  @Override public void broadcast(BaseComponent... message) { }
  @Override public void broadcast(BaseComponent message) { }
  @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
  @Override public ProxyConfig getConfig() { return answer(ProxyConfig.class, (m, a) -> empty(m)); }
  @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) { return Collections.emptyList(); }
  @Override public Title createTitle() { return null; }
  @Override public Unsafe unsafe() { return null; }
}
