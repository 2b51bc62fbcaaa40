/*
 * Gives the commit pager object access to a repository: sizes are read from the object database,
 * objects are opened as blobs, and git errors become IOException.
 */
package norterex;

import java.io.IOException;

class PackObjectSource implements ObjectSource {

    final GitRepository repository;

    PackObjectSource(GitRepository repository) {
        this.repository = repository;
    }

    @Override
    public long getObjectSize(ObjectId objectId, int flags)
        throws IOException {
        try {
            GitObject object = repository.objectDatabase.open(objectId, null);

            // Blobs report their stored size and raw objects the length of their data; any other
            // object type reports 0.
            if (object instanceof BlobObject) {
                return ((BlobObject) object).getSize();
            } else if (object instanceof RawObject) {
                return ((RawObject) object).getData().length;
            } else {
                return 0L;
            }
        } catch (GitException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ObjectLoader openObject(ObjectId objectId, int flags)
        throws IOException, MissingObjectException {
        try {
            return repository.openBlob(objectId);
        } catch (MissingObjectException e) {
            throw e;
        } catch (GitException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
    }

}
