/*
 * Builds hashed machine identifiers for the current OS. On Windows it reads a hardware serial and
 * the registry MachineGuid, on macOS the IOPlatformUUID from ioreg, and elsewhere the first
 * machine-id file found. Any raw value shorter than 12 bytes is dropped. An accepted value is
 * hashed with SHA-512 and shortened to the first 12 digest bytes, read as an unsigned number. When
 * no identifier is found, a fallback state is recorded instead, with WSL marked separately.
 */
package norterex;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MachineId {
    public static MachineId detect() {
        List<MachineIdEntry> ids = new ArrayList<>();
        MachineIdState fallback = null;

        if (Platform.isWindows()) {
            addIdentifier(MACHINE_ID_TYPE_WVI, HardwareSerial.readSerial(), ids, MIN_ID_LENGTH_BYTES);
            addRegistryValue(MACHINE_ID_TYPE_WMG,
                readRegistryValue("SOFTWARE\\Microsoft\\Cryptography", "MachineGuid"),
                ids, MIN_ID_LENGTH_BYTES);
        } else if (Platform.isMac()) {
            addRegistryValue(MACHINE_ID_TYPE_MUI, readIoregUuid(), ids, MIN_ID_LENGTH_BYTES);
        } else {
            addIdentifier(MACHINE_ID_TYPE_UMI, readLinuxMachineId(MIN_ID_LENGTH_BYTES),
                ids, MIN_ID_LENGTH_BYTES);
            // The WSL state is chosen only when no identifier was found and the WSL drivers
            // directory exists.
            if (ids.isEmpty() && Files.isDirectory(Paths.get("/usr/lib/wsl/drivers"))) {
                fallback = MachineIdState.noMachineIdWSLg;
            }
        }
        if (ids.isEmpty() && fallback == null) {
            fallback = MachineIdState.noMachineId;
        }

        // Sorting by type gives a fixed order; on Windows, "wmg" comes before "wvi".
        return new MachineId(Lists.sorted(ids, Comparator.comparing((MachineIdEntry id) -> id.type)), fallback);
    }

    private final List<MachineIdEntry> ids;
    private final @Nullable MachineIdState fallback;

    private static final int MIN_ID_LENGTH_BYTES = 12;
    private static final String MACHINE_ID_TYPE_WMG = "wmg";
    private static final String MACHINE_ID_TYPE_WVI = "wvi";
    private static final String MACHINE_ID_TYPE_UMI = "umi";
    private static final String MACHINE_ID_TYPE_MUI = "mui";

    /**
     * The first min(64, maxBytes) bytes of the 64-byte SHA-512 digest are read as a positive
     * integer. With maxBytes 12, that is a 96-bit number.
     */
    public static String hashIdentifier(byte[] id, int maxBytes) {
        MessageDigest sha = createSha512Digest();
        sha.update(id);
        byte[] digest = sha.digest();
        return NumberFormatter.of(new BigInteger(1, digest, 0, Math.min(digest.length, maxBytes))).format();
    }

    private MachineId(@NotNull List<MachineIdEntry> ids, @Nullable MachineIdState fallback) {
        // List.copyOf gives an unmodifiable copy, so the list from getIds cannot be changed.
        this.ids = List.copyOf(ids);
        this.fallback = fallback;
    }

    public @NotNull List<MachineIdEntry> getIds() {
        return ids;
    }

    public @Nullable MachineIdState getFallback() {
        return fallback;
    }

    private static void addRegistryValue(@NotNull String type, @Nullable String registryValue, @NotNull List<MachineIdEntry> ids, int minBytes) {
        // The 12-byte minimum applies to the UTF-8 encoding of the string.
        addIdentifier(type, registryValue != null ? registryValue.getBytes(StandardCharsets.UTF_8) : null,
            ids, minBytes);
    }

    private static void addIdentifier(@NotNull String type, @Nullable byte[] id, @NotNull List<MachineIdEntry> ids, int minBytes) {
        if (id == null || id.length < minBytes) {
            return;
        }
        String hash = id.length > 0 ? shortHash(id) : "0";
        ids.add(new MachineIdEntry(type, hash));
    }

    private static String shortHash(byte[] id) {
        return hashIdentifier(id, 12);
    }

    private static @Nullable String readRegistryValue(String key, String value) {
        if (!Platform.isWindows()) {
            return null;
        }
        try {
            return Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, key, value);
        } catch (Win32Exception e) {
            return null;
        }
    }

    /**
     * Returns the quoted value from the first output line that matches the IOPlatformUUID key. It
     * returns null when no line matches or reading fails.
     */
    private static @Nullable String readIoregUuid() {
        try {
            Process process = new ProcessBuilder("ioreg", "-rd1", "-c", "IOPlatformExpertDevice").start();
            String output = new String(IoUtils.readAll(process.getInputStream()), StandardCharsets.UTF_8);
            String[] lines = output.split("\n");
            Pattern pattern = Pattern.compile("\\s*\"IOPlatformUUID\"\\s*=\\s*\"([^\"]*)\"\\s*");

            for (var line : lines) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches() && matcher.groupCount() >= 1) {
                    return matcher.group(1);
                }
            }

            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The candidate files are tried in order. The first one with at least minBytes bytes wins, and
     * its bytes are used as read, including any trailing newline.
     */
    private static @Nullable byte[] readLinuxMachineId(int minBytes) {
        var id = readFileBytes("/var/lib/dbus/machine-id", minBytes);
        if (id != null) {
            return id;
        } else {
            id = readFileBytes("/etc/machine-id", minBytes);
            if (id != null) {
                return id;
            } else {
                id = readFileBytes("/etc/hostid", minBytes);
                return id != null ? id : null;
            }
        }
    }

    private static @Nullable byte[] readFileBytes(String path, int minBytes) {
        try {
            byte[] value = Files.readAllBytes(Paths.get(path));
            // A file that is too short counts as absent, so the next candidate file is tried.
            return value.length < minBytes ? null : value;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * SHA-512 is required; when the runtime lacks it, the error surfaces as CryptoException.
     */
    private static MessageDigest createSha512Digest() {
        try {
            return MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }
}
