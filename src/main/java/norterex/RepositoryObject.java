/*
 * Pairs a loose object with its repository and exposes it as an ObjectLoader2, delegating size,
 * byte and attribute reads to the loose object.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class RepositoryObject implements ObjectLoader2
{
    final GitRepository repository;
    final LooseObject   object;

    RepositoryObject(GitRepository repository, LooseObject object)
    {
      this.repository = repository;
      this.object = object;
    }

    @Override
    public long getSize()
    {
      return object.getSize();
    }

    @Nullable
    @Override
    public byte[] getBytes()
    {
      return object.getBytes();
    }

    @Nullable
    @Override
    public Object readAttribute(AttributeKey key) throws GitException
    {
      // A GitException from the attribute read reaches the caller unwrapped.
      return object.read(key);
    }
  }
