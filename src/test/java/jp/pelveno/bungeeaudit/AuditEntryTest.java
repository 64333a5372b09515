/*
 * Checks that an entry encoded to one line decodes back to the same nine fields, including nulls,
 * a '|' inside a value and non-ASCII text. It also checks that decode accepts the eight-field form
 * without an address and throws IllegalArgumentException for other field counts.
 */
package jp.pelveno.bungeeaudit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AuditEntryTest {
  /**
   * Flattens the nine fields to strings so that assertArrayEquals can compare two entries column
   * by column; epochMillis becomes its decimal text.
   */
  private static String[] fields(AuditEntry e) {
    return new String[] {e.id, String.valueOf(e.epochMillis), e.type, e.uuid, e.name, e.from, e.to, e.proxy, e.ipAddress};
  }

  @Test
  void aLineRoundTripsNullsSeparatorsAndNonAsciiText() {
    AuditEntry entry = new AuditEntry("id-1", 1700000000123L, "SERVER_SWITCH", null, "a|b", "ロビー", null, "proxy", "::1");
    assertArrayEquals(fields(entry), fields(AuditEntry.decode(entry.encode())));
  }

  @Test
  void anEightColumnLineHasNoAddressAndOtherCountsAreRefused() {
    String line = new AuditEntry("id-2", 5L, "PROXY_JOIN", "u", "n", null, null, "p", "10.0.0.5").encode();
    // Cutting the encoded line at its last '|' drops the address field and leaves the eight-field
    // form.
    String eight = line.substring(0, line.lastIndexOf('|'));
    AuditEntry old = AuditEntry.decode(eight);
    assertNull(old.ipAddress);
    assertArrayEquals(new String[] {"id-2", "5", "PROXY_JOIN", "u", "n", null, null, "p"},
        java.util.Arrays.copyOf(fields(old), 8));
    // One more field cut off gives seven fields, and an extra '|' is appended to the full line;
    // decode must refuse both.
    assertThrows(IllegalArgumentException.class, () -> AuditEntry.decode(eight.substring(0, eight.lastIndexOf('|'))));
    assertThrows(IllegalArgumentException.class, () -> AuditEntry.decode(line + "|"));
  }
}
