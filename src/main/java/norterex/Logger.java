/*
 * Writes each message as one line of timestamp, level, logger name and text, then the throwable's
 * stack trace if one is given, and flushes after each entry. Debug lines are written only when the
 * logger was created with debug on, and a logger without a writer returns at once without output.
 */
package norterex;

import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes log lines of one named part of the program; a logger without an output drops them.
 */
public final class Logger {
  private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

  private final String name;
  @Nullable
  private final PrintWriter out;
  private final boolean debugEnabled;

  Logger(@NotNull String name, @Nullable PrintWriter out, boolean debugEnabled) {
    this.name = name;
    this.out = out;
    this.debugEnabled = debugEnabled;
  }

  public void debug(String message) {
    if (debugEnabled) {
      write("DEBUG", message, null);
    }
  }

  public void error(String message) {
    write("ERROR", message, null);
  }

  public void error(Throwable throwable) {
    // String.valueOf turns a null throwable into the text "null", and the stack trace is then
    // skipped.
    write("ERROR", String.valueOf(throwable), throwable);
  }

  public void error(String message, Throwable throwable) {
    write("ERROR", message, throwable);
  }

  private void write(String level, String message, @Nullable Throwable throwable) {
    if (out == null) {
      return;
    }
    // Locking the shared writer keeps a line and its stack trace together when several threads log
    // to it.
    synchronized (out) {
      out.println(TIME_FORMAT.format(LocalDateTime.now()) + " " + level + " [" + name + "] " + message);
      if (throwable != null) {
        throwable.printStackTrace(out);
      }
      out.flush();
    }
  }
}
