/*
 * Checks MachineId in two parts: hashIdentifier is repeatable, differs between inputs and limits
 * its length. detect takes the first readable Linux machine id file of at least 12 bytes as its
 * single "umi" id with no fallback, or reports no ids and gives a fallback.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MachineIdTest {

  @Test
  void hashIsStableAndKeepsAtMostTheAskedBytes() {
    final byte[] id = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    assertEquals(MachineId.hashIdentifier(id, 12), MachineId.hashIdentifier(id, 12));
    assertNotEquals(MachineId.hashIdentifier(id, 12), MachineId.hashIdentifier("other".getBytes(StandardCharsets.UTF_8), 12));
    // Two bytes read as a signed BigInteger always stay below 65536, so the result holds at most
    // two bytes.
    assertTrue(new BigInteger(MachineId.hashIdentifier(id, 2)).compareTo(BigInteger.valueOf(65536)) < 0);
    // Asking for 100 bytes gives the same as asking for 64, so the hash never grows past 64 bytes.
    assertEquals(MachineId.hashIdentifier(id, 64), MachineId.hashIdentifier(id, 100));
  }

  @Test
  void detectsTheLinuxMachineId() throws IOException {
    byte[] expected = null;
    for (String file : new String[] {"/var/lib/dbus/machine-id", "/etc/machine-id", "/etc/hostid"}) {
      final Path path = Paths.get(file);
      // The expected id is the first readable file in this order with 12 bytes or more; once one
      // is found, later files are skipped.
      if (expected == null && Files.isReadable(path) && Files.size(path) >= 12) {
        expected = Files.readAllBytes(path);
      }
    }

    final MachineId machineId = MachineId.detect();
    if (expected != null) {
      assertEquals(1, machineId.getIds().size());
      assertEquals("umi", machineId.getIds().get(0).type);
      assertEquals(MachineId.hashIdentifier(expected, 12), machineId.getIds().get(0).hash);
      assertNull(machineId.getFallback());
    }
    else {
      assertTrue(machineId.getIds().isEmpty());
      assertNotNull(machineId.getFallback());
    }
  }
}
