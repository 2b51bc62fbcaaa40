package norterex;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the small programs that git runs for the client. The client hands them what they need
 * in environment variables when it runs git.
 */
public abstract class InjectedMain {

  protected InjectedMain() {
  }

  /**
   * @param required whether a missing password is an error
   * @return the password that the client handed to this program, or {@code null}
   */
  @Nullable
  protected static String readPassword(boolean required) throws IOException {
    final String password = System.getenv("norterex_intern_password");
    if (password == null && required) {
      throw new IOException("No password handed in.");
    }
    return password;
  }

  /**
   * @return the main port of the client that runs git
   */
  protected static int readPort() throws IOException {
    return (int)readLongEnv("norterex_intern_port");
  }

  /**
   * @return the variable's value, or 0 if it is not set
   */
  protected static long readLongEnv(String name) throws IOException {
    final String value = System.getenv(name);
    try {
      return value != null ? Long.parseLong(value.trim()) : 0;
    }
    catch (NumberFormatException e) {
      throw new IOException("Invalid " + name + ": " + value, e);
    }
  }

  /**
   * Logs into a new temporary file with the given prefix if the client asks for it.
   */
  protected static void initLogging(String prefix) throws IOException {
    final URL url = ResourceUtil.getResource(InjectedMain.class, "/norterex/injector.logger.properties");
    if ("true".equals(System.getenv("NORTEREX_INJECTOR_LOGGING")) && url != null) {
      Logging.setFactory(FileLogFactory.create(url, Files.createTempFile(prefix, ".log")));
    }
  }
}
