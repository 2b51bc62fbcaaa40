package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * One hashed machine identifier and the kind of source it came from.
 */
public final class MachineIdEntry {
    public final @NotNull String type;
    public final @NotNull String hash;

    public MachineIdEntry(@NotNull String type, @NotNull String hash) {
        this.type = type;
        this.hash = hash;
    }
}
