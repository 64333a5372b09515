/*
 * Holds one audit event and turns it into a single journal line and back, or binds it to a
 * nine-parameter insert. Each text field is stored as UTF-8 in unpadded Base64url, which never
 * contains '|', so splitting on pipes is unambiguous. A null field becomes an empty field, and
 * decoding turns it back into null.
 */
package jp.pelveno.bungeeaudit;

import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Base64;

/**
 * Pipe-separated one-line durable representation of one audit event, with each text field Base64url-encoded.
 */
final class AuditEntry {
  final String id;
  final String type;
  final String uuid;
  final String name;
  final String from;
  final String to;
  final String proxy;
  final String ipAddress;
  final long epochMillis;

  AuditEntry(String id, long epochMillis, String type, String uuid, String name, String from, String to, String proxy,
      String ipAddress) {
    this.id = id; this.epochMillis = epochMillis; this.type = type; this.uuid = uuid; this.name = name;
    this.from = from; this.to = to; this.proxy = proxy; this.ipAddress = ipAddress;
  }

  String encode() {
    // Field order here must match the positions that decode reads.
    return encodeField(id) + '|' + epochMillis + '|' + encodeField(type) + '|' + encodeField(uuid) + '|'
        + encodeField(name) + '|' + encodeField(from) + '|' + encodeField(to) + '|' + encodeField(proxy) + '|'
        + encodeField(ipAddress);
  }

  static AuditEntry decode(String line) {
    // Lines with 8 fields have no IP address column.
    String[] p = line.split("\\|", -1);
    if (p.length != 8 && p.length != 9) throw new IllegalArgumentException("Invalid journal line");
    return new AuditEntry(decodeField(p[0]), Long.parseLong(p[1]), decodeField(p[2]), decodeField(p[3]),
        decodeField(p[4]), decodeField(p[5]), decodeField(p[6]), decodeField(p[7]),
        p.length == 9 ? decodeField(p[8]) : null);
  }

  /**
   * Parameters 1 to 9 follow the column order of the caller's insert statement.
   */
  void bind(PreparedStatement s) throws SQLException {
    s.setString(1, id); s.setLong(2, epochMillis); s.setString(3, type); s.setString(4, uuid);
    s.setString(5, name); s.setString(6, from); s.setString(7, to); s.setString(8, proxy);
    s.setString(9, ipAddress);
  }

  private static String encodeField(String value) {
    return value == null ? ""
        : Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
  }

  private static String decodeField(String value) {
    return value.isEmpty() ? null : new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
  }
}
