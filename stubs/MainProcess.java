// Stand-in for the client's main process, the host program that runs outside this project and
// that the git helper programs ask for credentials. It is not the client: it only takes the main
// port as the client does (lock on the main port file, port file, post-lock file, "startup"
// marker, as MainPortFiles and Installation say), and answers the requests that MainClient sends
// from the file "credentials" in the settings directory, one "host user password" a line,
// refusing hosts that the file does not name. It writes its process id into the file "pid" there.
// Started by stubs/bin/norterex.sh with the project's classes on the class path.

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import norterex.Installation;
import norterex.MainPortFiles;
import norterex.ProductIdentity;
import norterex.ProductInfo;
import norterex.SystemProps;

public final class MainProcess {

  public static void main(String[] args) throws Exception {
    SystemProps.initialize("norterex");
    ProductIdentity.init("NorteRex", "NorteRex", "support@vendor.example", "sales@vendor.example", "Vendor");
    final Installation installation = Installation.create(ProductInfo.getInstance().getSettingsName(), Installation.getDefaultDir());
    final Path settings = installation.getSettingsDir();
    Files.createDirectories(settings);

    final FileChannel portChannel = FileChannel.open(MainPortFiles.getMainPortFile(installation),
        StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    if (portChannel.tryLock() == null) {
      return; // another main process runs
    }
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    portChannel.truncate(0);
    portChannel.write(ByteBuffer.wrap(String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8)));
    portChannel.force(true);

    final Path postLock = MainPortFiles.getPostLockFile(MainPortFiles.getStartupLockFile(installation));
    final Path startup = settings.resolve("startup");
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        Files.deleteIfExists(startup);
        Files.deleteIfExists(postLock);
      }
      catch (IOException ignored) {
      }
    }));
    Files.writeString(settings.resolve("pid"), String.valueOf(ProcessHandle.current().pid()));
    Files.writeString(postLock, "");
    Files.writeString(startup, "");

    while (true) {
      try (Socket socket = server.accept()) {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        final List<String> request = new ArrayList<>();
        for (int count = in.readInt(); count > 0; count--) {
          request.add(in.readUTF());
        }
        final List<String> reply = answer(request, settings.resolve("credentials"));
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        out.writeInt(reply.size());
        for (String value : reply) {
          out.writeUTF(value);
        }
        out.flush();
      }
      catch (IOException e) {
        System.err.println(e);
      }
    }
  }

  private static List<String> answer(List<String> request, Path credentialsFile) throws IOException {
    final String host;
    final String user;
    switch (request.get(0)) {
      case "get-credentials-helper": // id, silent, operation, protocol, host, path, username
        if (!"get".equals(request.get(3))) {
          return List.of("ok");
        }
        host = request.get(5);
        user = request.get(7);
        break;
      case "get-http-credentials": // httpId, whether a password follows, the prompt, the user asked for
        if (!"false".equals(request.get(2))) {
          return List.of("refused");
        }
        final String prompt = request.get(3);
        final int from = prompt.indexOf('\'');
        final URI uri = URI.create(prompt.substring(from + 1, prompt.indexOf('\'', from + 1)));
        host = uri.getPort() >= 0 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
        user = request.get(4);
        break;
      default:
        return List.of("unknown-command");
    }
    if (Files.exists(credentialsFile)) {
      for (String line : Files.readAllLines(credentialsFile)) {
        final String[] fields = line.trim().split("\\s+");
        if (fields.length == 3 && fields[0].equals(host) && (user.isEmpty() || user.equals(fields[1]))) {
          return List.of("ok", fields[1], fields[2]);
        }
      }
    }
    return List.of("refused");
  }
}
