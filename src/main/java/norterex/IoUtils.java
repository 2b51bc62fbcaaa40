package norterex;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Stream helpers.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Reads the stream to its end and closes it.
     */
    @NotNull
    public static byte[] readAll(@NotNull InputStream in) throws IOException {
        try (in) {
            return in.readAllBytes();
        }
    }
}
