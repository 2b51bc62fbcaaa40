package norterex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Sends a request to the client's running main process over its loopback main port.
 * <p>
 * A request is the command and its arguments, a reply is its values, the first being "ok" when the
 * request was accepted. Either is a count followed by that many strings, as written by
 * {@link DataOutputStream#writeInt} and {@link DataOutputStream#writeUTF}.
 */
public final class MainClient {

  private MainClient() {
  }

  /**
   * @param timeoutMinutes how long to wait for the reply, which may need the user to answer a dialog
   */
  @NotNull
  public static List<String> call(int port, @NotNull String command, int timeoutMinutes, String... args) throws IOException {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      socket.setSoTimeout(timeoutMinutes * 60 * 1000);
      final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      out.writeInt(args.length + 1);
      out.writeUTF(command);
      for (String arg : args) {
        out.writeUTF(arg);
      }
      out.flush();

      final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      final int count = in.readInt();
      final List<String> result = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        result.add(in.readUTF());
      }
      return result;
    }
  }
}
