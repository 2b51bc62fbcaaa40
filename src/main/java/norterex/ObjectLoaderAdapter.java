/*
 * Exposes a BlobObject through the ObjectLoader interface by delegating size, raw bytes and
 * parsing to the blob; openBlob creates one for each blob it opens.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

class ObjectLoaderAdapter implements ObjectLoader {

    final BlobObject object;

    final GitRepository repository;

    ObjectLoaderAdapter(GitRepository repository, BlobObject object) {
        this.repository = repository;
        this.object = object;
    }

    @Override
    public long getSize() {
        return object.getSize();
    }

    @Nullable
    @Override
    public byte[] getBytes() {
        return object.getBytes();
    }

    @Nullable
    @Override
    public Object read(ObjectParser parser)
        throws GitException {
        return object.parse(parser);
    }

}
