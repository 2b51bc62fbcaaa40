package norterex;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.NotNull;

/**
 * A lock on a file that other processes see.
 */
public final class LockFile {
  private final Path file;
  private FileChannel channel;
  private FileLock lock;

  public LockFile(@NotNull Path file) {
    this.file = file;
  }

  /**
   * @param create whether the file and its directory are created if missing
   * @param shared whether other processes may hold a shared lock at the same time
   * @return {@code true} if the lock was taken, {@code false} if another process holds it
   */
  public boolean tryLock(boolean create, boolean shared) throws IOException {
    if (create) {
      Files.createDirectories(file.toAbsolutePath().getParent());
      channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }
    else {
      channel = FileChannel.open(file, StandardOpenOption.READ, StandardOpenOption.WRITE);
    }
    lock = channel.tryLock(0, Long.MAX_VALUE, shared);
    if (lock == null) {
      channel.close();
      return false;
    }
    return true;
  }

  public void release() throws IOException {
    lock.release();
    channel.close();
  }
}
