package norterex;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a map of variable-like elements and makes the contained values available.
 *
 */
public final class ValueStore {
    /** The date format to parse and print timestamp information. */
    private static final DateFormat dateFormat = DateFormats.configure(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH));

    /**
     * Formats a date as timestamp.
     *
     * @param date         the date to format or {@code null}
     * @param defaultValue the value to return if {@code date} is {@code null}
     *
     * @return the formatted timestamp or {@code defaultValue} if {@code date} is {@code null}
     */
    @NotNull
    public static synchronized String formatDate(@Nullable Date date, @NotNull String defaultValue) {
        // A null date returns the default unchanged, without formatting it.
        return (date != null) ? dateFormat.format(date) : defaultValue;
    }

    /**
     * Parses a Date element from a String.
     *
     *
     * @param str the string to parse the Date from
     * @param inclusive if {@code true} the parsed date is moved to the end of that day, if {@code false}
     * the start of the day is returned
     * @return the string parsed to a date
     * @throws ParseException in case the string could not be converted to a valid date
     */
    public static synchronized Date parseDate(final String str, final boolean inclusive) throws ParseException {

        // For inclusive dates, 24*60*60*1000 - 60*1000 = 86,340,000 ms is added, so a parsed
        // midnight becomes 23:59:00 of the same day.
        final Date theDate = dateFormat.parse(str);
        // if supposed to be an inclusive date,
        // convert it to day + 23 hours 59 minutes as the date
        return new Date(theDate.getTime() + ( inclusive ? 24L * 60L * 60L * 1000L - 60L * 1000L : 0L ));
    }

    /** The stored entries. */
    private final Map<String, String> values = new HashMap<>();

    /** The schema this value store is using. */
    private SchemaType schema;

    /** The root type of this store's data.
     * @see #schema
     */
    private SchemaType rootType;

    /**
     * Returns the GraphQL schema this value store is working on.
     *
     * @return the schema
     */
    public SchemaType getSchema() {
        return schema;
    }

    /**
     * Sets the schema for this value store to use.
     *
     * @param schema the schema to set
     */
    void setSchema(final SchemaType schema) {
        this.schema = schema;
    }

    /**
     * Returns the root type this store's data is interpreted against.
     *
     * @return the type
     */
    public SchemaType getRootType() {
        return rootType;
    }

    /**
     * Sets the schema type for this store's root data element.
     *
     * @param type the type of the root
     */
    void setRootType(final SchemaType type) {
        rootType = type;
    }

    /**
     * Gets the string value associated to {@code key}.
     *
     * @param key the key to search for
     *
     * @return the associated string or {@code null} if there is no value associated to {@code key}
     */
    @Nullable
    public String getString(final String key) {

        final String result = values.get(key);
        // Every typed getter reads through here, so all of them see the normalized value.
        return StringUtil.normalize(result);
    }

    /**
     * Gets the string value associated to {@code key}.
     *
     * @param key the key to search for
     *
     * @return the associated string
     * @throws ValueException in case there is no value associated to {@code key}
     */
    public String requireString(final String key) throws ValueException {

        final String result = getString(key);
        if (result == null) {
            // A missing key throws a ValueException without a cause.
            throw new ValueException();
        }
        return result;
    }

    /**
     * Gets the boolean value associated to {@code key}.
     *
     * @param key the key to search for
     * @param def the default value to use if a value does not exist
     *
     * @return the associated boolean
     * @throws ValueException in case the associated value is neither {@code true} nor {@code false}
     */
    public boolean getBoolean(final String key, final boolean def) throws ValueException {

        final String value = getString(key);
        if (value == null) {
            return def;
        } else {
            // Any letter case of "true" or "false" is accepted, such as "TRUE". Anything else,
            // such as "yes" or "1", throws instead of falling back to def.
            final String valueLower = value.toLowerCase();
            if (valueLower.equals("true")) {
                return true;
            } else if (valueLower.equals("false")) {
                return false;
            } else {
                throw new ValueException();
            }
        }
    }

    /**
     * Gets a date value.
     *
     * The date value is read out as timestamp and parsed according to {@code yyyy-MM-dd}.
     *
     *
     * @param key the key to search for
     * @param inclusive if {@code true} the given date is treated as an inclusive value, otherwise as exclusive value
     *
     * @return the date value or {@code null} if no value exists
     * @throws ValueException if the value could not be parsed
     */
    @Nullable
    public Date getDate(final String key, final boolean inclusive) throws ValueException {

        final String str = getString(key);
        if (str == null) {
            return null;
        }

        try {
            // A parse failure is rethrown without the ParseException as its cause.
            return parseDate(str, inclusive);

        } catch (ParseException e) {
            throw new ValueException();
        }
    }

    /**
     * Gets a date value.
     *
     * <p>
     * The date value is read out as an ISO-8601 instant (e.g. {@code yyyy-MM-dd'T'HH:mm:ss'Z'}).
     *
     * @param key the key to search for
     *
     * @return the date value or {@code null} if no value exists
     * @throws ValueException if the value could not be parsed
     */
    @Nullable
    public Date getInstant(final String key) throws ValueException {

        final String str = getString(key);
        if (str == null) {
            return null;
        }

        try {
            // The value must be a full instant with a time part and a zone such as "Z". A
            // date-only value throws.
            final Instant inst = Instant.parse(str);

            return new Date(inst.toEpochMilli());

        } catch (DateTimeParseException e) {
            throw new ValueException();
        }
    }

    /**
     * Gets an integer value.
     *
     * @param key the key to search for
     * @param def a value to take in case no value is found for {@code key}
     *
     * @return the integer value or {@code def} if no value exists
     * @throws ValueException if the value could not be parsed
     */
    @Nullable
    public Integer getInteger(final String key, @Nullable final Integer def) throws ValueException {

        final String value = getString(key);
        if (value == null) {
            return def;
        }

        try {
            // Values outside int range, such as "2147483648", or with decimals throw a
            // ValueException instead of returning def.
            return Integer.valueOf(value);
        } catch (NumberFormatException ex) {
            throw new ValueException();
        }
    }

    /**
     * Sets the value of the given {@code key} to the given {@code value}.
     *
     * @param key   the key to set the value for
     * @param value the value to set
     */
    void put(final String key, final String value) {

        // A later put for the same key replaces the earlier value.
        values.put(key, value);
    }

}
