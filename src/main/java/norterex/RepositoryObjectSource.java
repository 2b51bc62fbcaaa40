/*
 * Opens objects by id through a GitRepository for the ObjectOpener interface and turns
 * GitException into IOException; objectType is ignored and close has nothing to release.
 */
package norterex;

import java.io.IOException;

class RepositoryObjectSource implements ObjectOpener
{
  final GitRepository repository;

  RepositoryObjectSource(GitRepository repository)
  {
    this.repository = repository;
  }

  @Override
  public long getSize(Node id, int objectType) throws IOException
  {
    try {
      GitObject object = repository.objectReader.open(id, null);

      // The size depends on the concrete type: a loose object reports its own size, an ObjectWrite
      // its data length, and anything else counts as 0.
      if (object instanceof LooseObject)
        return ((LooseObject)object).getSize();
      else if (object instanceof ObjectWrite)
        return ((ObjectWrite)object).getData().length;
      else
        return 0;
    } catch (GitException e) {
      throw new IOException(e);
    }
  }

  @Override
  public ObjectLoader2 open(Node id, int objectType)
    throws IOException, MissingObjectException2
  {
    try {
      return repository.openObject(id);
    } catch (MissingObjectException2 e) {
      // Passed on unwrapped so callers can tell a missing object apart from an I/O failure.
      throw e;
    } catch (GitException e) {
      throw new IOException(e);
    }
  }

  @Override
  public void close()
  {
    // nothing to close
  }
}
