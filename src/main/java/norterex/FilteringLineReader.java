package norterex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reader that retrieves lines while ignoring empty lines or lines that are recognized as comments.
 */
public class FilteringLineReader extends BufferedReader {

    /** The character set used for reading. */
    @NotNull
    private final Charset charset;

    /** Trim the lines. */
    private boolean trimLines;

    /** Skip empty lines. */
    private boolean skipEmpty;

    /** If set, the prefix for indicating comments. */
    private String skipPrefix;

    /**
     * Creates a new reader for retrieving lines from a given reader while ignoring empty lines or comment lines.
     *
     * @param r       the reader to use for reading lines
     * @param charset the charset used by {@code r}
     */
    public FilteringLineReader(final Reader r, @NotNull Charset charset) {
        // All filters start off, so lines are returned unchanged until a setter is called.
        super(r);
        this.charset = charset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String readLine() throws IOException {

        // Keeps reading until a line passes every filter. If only filtered lines remain, the end
        // of the stream returns null.
        while (true) {

            final String rawLine = super.readLine();
            if (rawLine == null) {
                return null;
            }

            // Trimming happens before both checks. With it on, whitespace-only lines count as
            // empty and indented comment lines are skipped. With it off, both are returned.
            final String line = trimLines ? rawLine.trim() : rawLine;

            if (skipEmpty && line.isEmpty()) {
                continue;
            }
            // A null prefix disables comment skipping; an empty prefix would skip every line,
            // since every string starts with "".
            if ((skipPrefix != null) && line.startsWith(skipPrefix)) {
                continue;
            }

            return line;
        }
    }

    /**
     * Returns the charset used for reading.
     *
     * @return the charset used for reading
     */
    @NotNull
    public Charset getCharset() {
        return charset;
    }

    /**
     * Sets whether to trim the lines before returning them.
     *
     * @param trimLines {@code true} if lines should be trimmed before returning them, {@code false} if original lines
     *                  should be returned
     */
    public void setTrimLines(final boolean trimLines) {
        this.trimLines = trimLines;
    }

    /**
     * Sets whether to skip empty lines lines before returning them.
     *
     * @param skipEmpty {@code true} if empty lines should be skipped, {@code false} if they should be returned
     */
    public void setSkipEmpty(final boolean skipEmpty) {
        this.skipEmpty = skipEmpty;
    }

    /**
     * Sets which lines needs to be skipped by using the prefix. Lines starting with the prefix are skipped and not
     * returned.
     *
     * @param skipPrefix the prefix to compare the line against to determine whether to skip that lines
     */
    public void setSkipPrefix(final String skipPrefix) {
        this.skipPrefix = skipPrefix;
    }
}
