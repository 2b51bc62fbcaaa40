package norterex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the BIOS serial number on Windows.
 */
final class HardwareSerial {

    private HardwareSerial() {
    }

    /**
     * @return the serial number's bytes, or {@code null} if it can't be read
     */
    @Nullable
    static byte[] readSerial() {
        try {
            final Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command",
                "(Get-CimInstance Win32_BIOS).SerialNumber").start();
            final String serial = new String(IoUtils.readAll(process.getInputStream()), StandardCharsets.UTF_8).trim();
            return serial.isEmpty() ? null : serial.getBytes(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
