/*
 * Adapts a JGit FileRepository to AbstractRepository: it reads commits, tags, trees, blobs,
 * reflogs, HEAD and merge state, and writes blobs, trees and commits. The static open and
 * buildRepository methods build and check the repository before an instance exists. Instances
 * share one lazily created ObjectReader and two cached RevWalks, one plain and one bitmap. Most
 * access goes through getRepository, getObjectReader and getRevWalk, and each of these calls
 * lock.run() first. Writes insert through an ObjectInserter and then call clearCaches; close and
 * reload release the reader, the walks and the repository. JGit exceptions are turned into
 * GitException, MissingObjectException2, RefNotFoundException and similar types.
 */
package norterex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.jgit.dircache.InvalidPathException;
import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.InvalidObjectIdException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.BaseRepositoryBuilder;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.JGitIllegalArgumentException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TreeFormatter;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevCommitList;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.RawParseUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JGitRepository extends AbstractRepository {
    /**
     * Upper bound, in characters, on a commit message returned by parseMessage. The setting may
     * range from 0 to Integer.MAX_VALUE and defaults to 65536.
     */
    private static final int MAX_COMMIT_MESSAGE_LENGTH =
            Settings.getInt("log.maxCommitMessageLength", 0, Integer.MAX_VALUE, 65536);

    /**
     * Read once at class load and passed to the repository builder together with the detected mmap
     * support in useMmap.
     */
    private static final boolean useMmapForPackFiles = Settings.getBoolean("core.jgit.useMmapForPackFiles", false);

    private static final Logger LOG = LoggerFactory.getLogger("norterex.core.repository");

    @NotNull
    public static AbstractRepository open(@Nullable Path workTree, @Nullable Path gitDir, @NotNull FsContext fileSystem, @NotNull RepositoryOptions options) {
        FileRepository fileRepository = buildRepository(workTree, gitDir, fileSystem);
        if (workTree == null) {
            workTree = gitDir;
        }
        // Never null here, because buildRepository already rejected the case where both arguments
        // are null.
        workTree = (Path) Checks.notNull(workTree);

        if (!Files.isDirectory(fileRepository.getDirectory().toPath())) {
            fileRepository.close();
            throw new InvalidRepositoryException("GIT_DIR for repository at '" + workTree + "' does not exist.");
        }

        // The common directory is what holds objects and refs, not the per-worktree git dir. For a
        // linked worktree the two differ.
        Path gitCommonDir = fileRepository.getCommonDirectory().toPath();
        if (!Files.isDirectory(gitCommonDir.resolve("objects")) || !Files.isDirectory(gitCommonDir.resolve("refs"))) {
            fileRepository.close();
            throw new InvalidRepositoryException("GIT_DIR for repository at '" + workTree + "' does not seem to be valid.");
        }

        // A new ThreadGuard is bound to the git dir and to the calling thread. It is the only
        // place marked primary = true; instances from withOptions reuse the same guard.
        return new JGitRepository(workTree, fileRepository, options, fileSystem, new ThreadGuard(fileRepository.getDirectory().toPath(), Thread.currentThread()), true);
    }

    @NotNull
    public static AbstractRepository withOptions(@NotNull JGitRepository repository, @NotNull RepositoryOptions options) {
        // Shares the underlying FileRepository and guard with the given instance, so closing
        // either one closes the shared repository. The copy is marked non-primary.
        return new JGitRepository(repository.layout.getPath(), repository.repository, options, repository.fileSystem, repository.lock, false);
    }

    @NotNull
    public static FileRepository buildRepository(@Nullable Path workTree, @Nullable Path gitDir, @NotNull FsContext fileSystem) {
        // At least one of the two paths must be given; the builder has nothing to locate
        // otherwise.
        Checks.check(workTree != null || gitDir != null);

        FileRepository fileRepository;
        try {
            FileRepositoryBuilder fileRepositoryBuilder = new FileRepositoryBuilder();
            if (workTree != null) {
                fileRepositoryBuilder.setWorkTree(workTree.toFile());
            }
            if (gitDir != null) {
                fileRepositoryBuilder.setGitDir(gitDir.toFile());
            }
            fileRepositoryBuilder.setFS(fileSystem.getFileSystem());
            // The first flag comes from settings and the second from the platform probe stored in
            // useMmap.
            fileRepositoryBuilder.setUseMmap(useMmapForPackFiles, useMmap);
            fileRepository = (FileRepository) fileRepositoryBuilder.build();
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }

        return fileRepository;
    }

    @NotNull
    public static CommitResult toCommitResult(@NotNull RevCommit revCommit, @NotNull CommitLoader loader) {
        Node objectId = ObjectIdUtil.toNode(revCommit);
        Node tree = ObjectIdUtil.toNode(revCommit.getTree());

        List<Node> parents;
        RevCommit[] parentCommits = uniqueParents(revCommit);
        // A null or empty parent array means a root commit, which gets an immutable empty list.
        if (parentCommits == null || parentCommits.length == 0) {
            parents = Collections.emptyList();
        } else {
            parents = new ArrayList<>(parentCommits.length);
            for (RevCommit parentCommit : parentCommits) {
                parents.add(ObjectIdUtil.toNode(parentCommit));
            }
        }

        String fullMessage;
        try {
            fullMessage = revCommit.getFullMessage();
        } catch (IllegalCharsetNameException e) {
            LOG.warn(e.getMessage(), e);
            return CommitResult.create(objectId, tree,
                    CommitResult.EMPTY_IDENT, CommitResult.EMPTY_IDENT, 0L, "Invalid commit: " + e.getMessage(), null, null, parents);
        }
        PersonIdent committerIdent = revCommit.getCommitterIdent();
        PersonIdent authorIdent = revCommit.getAuthorIdent();
        ParsedCommitMessage parsedCommitMessage = parseMessage(fullMessage, loader);

        // The raw signature bytes are passed through unchanged; GpgSignature.from decides how to
        // handle an unsigned commit.
        GpgSignature signature = GpgSignature.from(revCommit.getRawGpgSignature());
        return CommitResult.create(objectId, tree, authorIdent, committerIdent, commitTimeOf(revCommit),
                (String) parsedCommitMessage.message, (String) parsedCommitMessage.metaData, signature, parents);
    }

    @NotNull
    public static List<ReflogEntry> readReflog(String refName, Repository repository, boolean readDates) {
        File logFile = repository.getDirectoryChild("logs/" + refName);
        try {
            if (!logFile.isFile()) {
                return Collections.emptyList();
            }

            byte[] raw = org.eclipse.jgit.util.IO.readFully(logFile);
            // prevLF returns the position just before a newline. Starting from raw.length
            // therefore skips the trailing newline of the last line.
            int pos = RawParseUtils.prevLF(raw, raw.length);
            List<ReflogEntry> entries = new ArrayList<>();
            // walk the log backwards, newest entry first
            while (pos >= 0) {
                // After this step pos is just before the newline that ends the previous line, so
                // pos + 2 is the first byte of the current line. A result of -1 means there is no
                // earlier newline, and the line starts at offset 0.
                pos = RawParseUtils.prevLF(raw, pos);
                try {
                    entries.add(parseReflogLine(raw, pos < 0 ? 0 : pos + 2, readDates));
                } catch (IOException | InvalidObjectIdException e) {
                    LOG.warn(logFile + ": " + e.getMessage());
                }
            }
            return entries;
        } catch (IOException e) {
            LOG.error(logFile + ": " + e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Returns false rather than throwing when the builder cannot resolve the directory.
     */
    public static boolean isValidRepository(@NotNull Path gitDir, @NotNull FsContext fsContext) {
        try {
            FileRepositoryBuilder fileRepositoryBuilder = new FileRepositoryBuilder();
            fileRepositoryBuilder.setGitDir(gitDir.toFile());
            fileRepositoryBuilder.setFS(fsContext.getFileSystem());
            fileRepositoryBuilder = fileRepositoryBuilder.setup();
            // Valid as open() requires it: objects and refs in the common dir, bare or not.
            File common = fileRepositoryBuilder.getGitCommonDir();
            Path commonDir = common != null ? common.toPath() : gitDir;
            return Files.isDirectory(commonDir.resolve("objects")) && Files.isDirectory(commonDir.resolve("refs"));
        } catch (IOException | JGitIllegalArgumentException e) {
            return false;
        }
    }

    @NotNull
    public static Path findGitDir(@NotNull Path gitDir, @NotNull FsContext fsContext) {
        try {
            BaseRepositoryBuilder<?, ?> builder = new BaseRepositoryBuilder<>();
            builder.setGitDir(gitDir.toFile());
            builder.setFS(fsContext.getFileSystem());
            builder.setup();
            File common = builder.getGitCommonDir();
            return common != null ? common.toPath() : gitDir;
        } catch (IOException | JGitIllegalArgumentException ignored) {
            return gitDir;
        }
    }

    /**
     * Copies the node's raw id bytes into a fresh buffer of Constants.OBJECT_ID_LENGTH bytes,
     * which is 20 for SHA-1, and wraps them as a JGit ObjectId.
     */
    public static ObjectId toObjectId(@NotNull Node objectId) {
        byte[] bytes = new byte[Constants.OBJECT_ID_LENGTH];
        objectId.copyTo(bytes, 0);
        return ObjectId.fromRaw(bytes);
    }

    @Override
    @NotNull
    public RepositoryLayout getLayout() {
        return layout;
    }

    @Override
    @NotNull
    public RevWalk2 newRevWalk() {
        // The walk uses the shared cached reader, so it becomes unusable once close or reload
        // releases that reader.
        return RevWalkImpl.create(this, getObjectReader());
    }

    @Override
    @NotNull
    public TreeWalk2 newTreeWalk(boolean recursive, Node... trees) throws GitException {
        // The reader and guard are passed as suppliers, so they are looked up when the builder
        // needs them rather than now.
        TreeWalkBuilder treeWalkBuilder = new TreeWalkBuilder(this, () -> new TreeWalk(getObjectReader()), () -> lock);
        treeWalkBuilder.setRecursive(recursive);
        // The index is enabled only for recursive walks.
        if (recursive) {
            treeWalkBuilder.enableIndex();
        }
        for (Node tree : trees) {
            // Null entries in the tree array are skipped instead of adding an empty tree.
            if (tree != null) {
                treeWalkBuilder.addTree(tree);
            }
        }
        return treeWalkBuilder.build();
    }

    @Override
    @NotNull
    public ObjectStream openBlobStream(@NotNull Node blob) {
        return new RepositoryObjectStream(blob, repository);
    }

    @Override
    @Nullable
    public Object readObjectAttribute(Node objectId, @NotNull AttributeKey key, boolean throwIfMissing) {
        lock.run();
        prefetch(Collections.singleton(objectId));

        try {
            // The OBJ_ANY type hint lets the reader open an object of any type. A missing object
            // and a null loader are handled alike: they throw only when throwIfMissing is set.
            ObjectLoader objectLoader = getObjectReader().open(toObjectId(objectId), ObjectReader.OBJ_ANY);
            if (objectLoader == null) {
                if (throwIfMissing) {
                    throw new GitException("blob " + objectId + "found but could not be loaded");
                } else {
                    return null;
                }
            }

            try (InputStream objectStream = objectLoader.openStream()) {
                return key.consume(objectStream);
            }
        } catch (MissingObjectException e) {
            if (throwIfMissing) {
                throw new GitException("blob " + objectId + "found but could not be loaded");
            } else {
                return null;
            }
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }
    }

    @Override
    public boolean hasObject(@NotNull Node objectId, @Nullable ObjectType type) {
        try {
            // OBJ_ANY lets the reader match any object type when no type is given.
            return getObjectReader().has(toObjectId(objectId), type != null ? type.getTypeCode() : ObjectReader.OBJ_ANY);
        } catch (IOException e) {
            throw new GitException(e);
        }
    }

    @Override
    @NotNull
    public ObjectLoader2 openObject(@NotNull Node objectId) {
        ObjectLoader objectLoader;
        try {
            // The blob type hint makes the reader reject ids of other types; JGit raises
            // IncorrectObjectTypeException, an IOException, which becomes GitException here.
            objectLoader = getObjectReader().open(toObjectId(objectId), ObjectType.blob.getTypeCode());
        } catch (IOException e) {
            throw new GitException(e);
        }
        return new RepositoryObjectLoader(this, objectLoader);
    }

    @Override
    @Nullable
    public AttributeLookup findAttributeFile(@NotNull AttributeName name, boolean nobinary, @NotNull Node directory, boolean returnValue) {
        AttributeFileFinder finder = AttributeFileFinder.find(getRepository(), name, nobinary, returnValue, lock, directory);
        if (finder == null) {
            return null;
        }

        return new AttributeLookup(finder.filter(new AttributeFilter()), (Node) Checks.notNull(finder.getValue(0)), finder.getFlags(0));
    }

    @Override
    @NotNull
    public PackWindowCache newPackWindowCache(int maxFiles, int maxMmap) {
        lock.run();
        // The cache gets suppliers for an adapter over the shared reader and for the guard. The
        // index config is read once, at construction.
        return new PackWindowCache(() -> new ObjectReaderAdapter(this, getObjectReader()), getIndex(), maxFiles, maxMmap, () -> lock);
    }

    @Override
    @NotNull
    public CommitRef peelObject(Node objectId, boolean withBitmap, boolean prefetch) {
        try {
            try {
                // withBitmap picks the bitmap walk instead of the plain one.
                return readCommit(objectId, withBitmap);
            } catch (MissingObjectException e) {
                if (prefetch && getMissingObjectFetcher().fetchMissing(Collections.singleton(objectId), this)) {
                    return readCommit(objectId, withBitmap);
                }
                throw e;
            }
        } catch (MissingObjectException e) {
            throw new MissingObjectException2(ObjectIdUtil.toNode(e.getObjectId()));
        } catch (IncorrectObjectTypeException e) {
            throw new RefNotFoundException(objectId, ObjectType.blob, ObjectType.commit);
        } catch (IOException e) {
            throw new GitException(e);
        }
    }

    @Override
    @NotNull
    public CommitResult findCommit(Node commit, CommitLoader loader) {
        try {
            try {
                return parseCommit(commit, loader);
            } catch (MissingObjectException e) {
                if (getMissingObjectFetcher().fetchMissing(Collections.singleton(commit), this)) {
                    return parseCommit(commit, loader);
                }
                throw e;
            }
        } catch (MissingObjectException e) {
            throw new MissingObjectException2(ObjectIdUtil.toNode(e.getObjectId()));
        } catch (IncorrectObjectTypeException e) {
            throw new RefNotFoundException(commit, ObjectType.blob, ObjectType.commit);
        } catch (IOException e) {
            throw new GitException(e);
        }
    }

    @NotNull
    private CommitResult parseCommit(Node commit, CommitLoader loader) throws IOException {
        // Goes through the cached plain walk, so a commit parsed earlier is served from the walk's
        // object pool.
        RevCommit revCommit = getRevWalk(false).parseCommit(toObjectId(commit));
        return toCommitResult(revCommit, loader);
    }

    @Override
    @NotNull
    public ObjectInfo getObjectInfo(@NotNull Node objectId) {
        try {
            ObjectId oid = toObjectId(objectId);
            RevObject revObject = getRevWalk(false).parseAny(oid);
            if (revObject == null) {
                throw new MissingObjectException2(ObjectIdUtil.toNode(oid));
            }

            if (!(revObject instanceof RevTag revTag)) {
                throw new RefNotFoundException(objectId, ObjectType.blob, ObjectType.commit);
            }

            RevObject peeledObject = revTag.getObject();
            ObjectType peeledObjectType = ObjectType.fromTypeCode(peeledObject.getType());
            Node peeledObjectId = ObjectIdUtil.toNode(peeledObject);

            PersonIdent taggerPersonIdent = revTag.getTaggerIdent();
            return new ObjectInfo(objectId, peeledObjectType, peeledObjectId, PersonIdent2.from(taggerPersonIdent), TextUtil.normalize(revTag.getFullMessage()));
        } catch (MissingObjectException e) {
            throw new MissingObjectException2(ObjectIdUtil.toNode(e.getObjectId()));
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }
    }

    @Override
    @NotNull
    public Node resolveTree(@NotNull Node commitId) {
        try {
            // Raises MissingObjectException2 with the requested id, unlike the other readers,
            // which use the id carried by the exception.
            RevCommit commit = getRevWalk(false).parseCommit(toObjectId(commitId));
            return ObjectIdUtil.toNode(commit.getTree());
        } catch (MissingObjectException e) {
            throw new MissingObjectException2(commitId);
        } catch (IncorrectObjectTypeException e) {
            throw new RefNotFoundException(commitId, ObjectType.blob, ObjectType.commit);
        } catch (IOException e) {
            throw new GitException(e);
        }
    }

    @Override
    public void resolveAbbreviatedId(@NotNull String prefix, @NotNull Set<Node> result) {
        try {
            AbbreviatedObjectId id = AbbreviatedObjectId.fromString(prefix);
            // The reader is the shared cached one, so it stays open.
            ObjectReader reader = getObjectReader();
            for (ObjectId objectId : reader.resolve(id)) {
                result.add(ObjectIdUtil.toNode(objectId));
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new GitException("Could not find commit for " + prefix, e);
        }
    }

    @Override
    @NotNull
    public Set<Node> getShallowCommits() {
        // Returns a new mutable set on each call; an empty set means no shallow boundary.
        try {
            Set<Node> shallowCommits = new HashSet<>();
            for (ObjectId id : getObjectReader().getShallowCommits()) {
                shallowCommits.add(ObjectIdUtil.toNode(id));
            }
            return shallowCommits;
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }

    }

    @Override
    @NotNull
    public Node writeBlob(byte[] content) {
        // Stores content as a loose or packed blob and returns its id. Writing identical bytes
        // twice yields the same id.
        lock.run();
        try (ObjectInserter inserter = getRepository().newObjectInserter()) {
            // Caches are cleared only after a successful insert, so a failed write leaves them
            // untouched.
            ObjectId objectId = inserter.insert(Constants.OBJ_BLOB, content);
            // Treated as a failed write rather than passed on as a null id.
            if (objectId == null) {
                throw new GitException("Insert failed.");
            }

            clearCaches();

            return ObjectIdUtil.toNode(objectId);
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }
    }

    @Override
    @NotNull
    public Node writeTree(List<CacheEntry> cacheEntries) {
        lock.run();
        TreeFormatter treeFormatter = new TreeFormatter();
        try {
            for (CacheEntry cacheEntry : cacheEntries) {
                EntryMode fileMode = (EntryMode) cacheEntry.mode;
                treeFormatter.append((byte[]) cacheEntry.path, 0, ((byte[]) cacheEntry.path).length, EntryMode.toFileMode(fileMode), toObjectId((Node) cacheEntry.node));
            }
        } catch (InvalidPathException e) {
            throw new GitException(e);
        }

        try (ObjectInserter inserter = getRepository().newObjectInserter()) {
            ObjectId objectId = treeFormatter.insertTo(inserter);
            // The flush must run before the inserter closes and before the caches are cleared, so
            // that readers can find the new tree.
            inserter.flush();

            clearCaches();

            return ObjectIdUtil.toNode(objectId);
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }
    }

    @Override
    @NotNull
    public Node writeCommit(@NotNull Node tree, @NotNull List<Node> parents, @Nullable PersonIdent2 author, @Nullable PersonIdent2 committer, @NotNull String message) {
        lock.run();
        CommitBuilder commit = new CommitBuilder();
        commit.setTreeId(toObjectId(tree));
        List<ObjectId> parentObjectIds = new ArrayList<>();
        for (Node node : parents) {
            parentObjectIds.add(toObjectId(node));
        }
        // Parent order is kept as given; an empty list produces a root commit.
        commit.setParentIds(parentObjectIds.toArray(new ObjectId[0]));
        PersonIdent fallbackIdent = null;
        if (author != null) {
            commit.setAuthor(author.toPersonIdent());
        } else {
            fallbackIdent = new PersonIdent(getRepository());
            commit.setAuthor(fallbackIdent);
        }
        if (committer != null) {
            commit.setCommitter(committer.toPersonIdent());
        } else {
            if (fallbackIdent == null) {
                fallbackIdent = new PersonIdent(getRepository());
            }

            commit.setCommitter(fallbackIdent);
        }
        commit.setMessage(message);

        // The inserter is created outside the write try, so the finally block below always has a
        // non-null inserter to close.
        ObjectInserter inserter;
        try {
            inserter = getRepository().newObjectInserter();
        } catch (JGitIllegalArgumentException e) {
            throw new GitException(e);
        }
        ObjectId oid;
        try {
            oid = inserter.insert(commit);
            inserter.flush();
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        } finally {
            inserter.close();
        }

        // Caches are cleared only after the commit has been flushed; a failed insert throws before
        // this point.
        clearCaches();

        return ObjectIdUtil.toNode(oid);
    }

    @NotNull
    private static ParsedCommitMessage parseMessage(@NotNull String fullMessage, @NotNull CommitLoader loader) {
        ParsedCommitMessage parsedCommitMessage = loader.parseCommitMessageAndMetaData(fullMessage);
        String message = (String) parsedCommitMessage.message;
        String metaData = (String) parsedCommitMessage.metaData;
        if (message.length() > MAX_COMMIT_MESSAGE_LENGTH) {
            String truncate = "...<truncated>";
            return new ParsedCommitMessage(message.substring(0, MAX_COMMIT_MESSAGE_LENGTH - truncate.length()) + truncate,
                    metaData);
        }

        return parsedCommitMessage;
    }

    @NotNull
    private static List<RevCommit> removeDuplicateParents(RevCommit commit, RevCommit[] parents) {
        List<RevCommit> parentRevCommits = new RevCommitList();
        nextParent:
        for (RevCommit parent : parents) {
            for (RevCommit parentRevCommit : parentRevCommits) {
                if (AnyObjectId.isEqual(parent, parentRevCommit)) {
                    LOG.warn("Skipping duplicate parents " + parent.name() + " for commit " + commit.name());
                    continue nextParent;
                }
            }

            parentRevCommits.add(parent);
        }
        return parentRevCommits;
    }

    @NotNull
    private CommitRef readCommit(Node commitId, boolean withBitmap) throws IOException {
        RevCommit revCommit = getRevWalk(withBitmap).parseCommit(toObjectId(commitId));
        List<Node> parents = Arrays.stream(revCommit.getParents())
                .map(parentCommit -> ObjectIdUtil.toNode(parentCommit))
                .collect(Collectors.toList());
        Node node = ObjectIdUtil.toNode(revCommit);
        return new CommitRef(node, ObjectIdUtil.toNode(revCommit.getTree()), commitTimeOf(revCommit), parents, null);
    }

    /**
     * A negative int time is taken as a timestamp that overflowed. It is clamped to
     * Integer.MAX_VALUE - 1, 2147483646, so such commits sort as the newest instead of before
     * 1970.
     */
    private static int commitTimeOf(@NotNull RevCommit revCommit) {
        int commitTime = revCommit.getCommitTime();
        if (commitTime >= 0) {
            return commitTime;
        }

        LOG.warn("Commit '" + revCommit.name() + "' has too large commit time, resetting to maximum value");
        return Integer.MAX_VALUE - 1;
    }

    @Override
    @NotNull
    public final HeadInfo getHead(boolean useGivenRef) {
        Ref2 headRef = findRef("HEAD");
        if (headRef == null) {
            try {
                Ref exactHeadRef = getRepository().exactRef("HEAD");
                String headRefName = exactHeadRef != null ? exactHeadRef.getTarget().getName() : null;
                ShortRefName branchName = headRefName != null ? ShortRefName.of(headRefName) : null;
                return new HeadInfo(useGivenRef ? branchName : null, null);
            } catch (IOException | JGitIllegalArgumentException e) {
                throw new RepositoryException(e);
            }
        }

        Ref2 targetRef = headRef.getTarget();
        // A HEAD that points to itself is treated like a non-symbolic one.
        if (!headRef.isSymbolic() || targetRef.equals(headRef)) {
            // we are in a detached HEAD state
            return new HeadInfo(null, targetRef.getNode());
        }

        String headRefName = targetRef.getName();
        Node headCommit = resolveCommit(targetRef.getNode());
        return new HeadInfo(ShortRefName.of(headRefName), headCommit);
    }

    @Override
    @NotNull
    public List<ReflogEntry> getReflog(String refName, boolean readDates) {
        // Reads the file directly rather than through JGit's reflog reader.
        return readReflog(refName, getRepository(), readDates);
    }

    @Override
    @NotNull
    public RepositoryIndex getIndex() {
        // Any runtime failure while reading config, such as a malformed file, is reported as
        // ConfigException.
        try {
            return RepositoryIndex.from(getRepository().getConfig());
        } catch (RuntimeException e) {
            throw new ConfigException(e);
        }
    }

    @Override
    @Nullable
    public RepositoryState getRepositoryState() {
        try {
            RepositoryState state = RepositoryState.from(getRepository().getRepositoryState());
            if (state == null) {
                state = GitRepository.readSequencerState(getSequencerPath());
            }
            return state;
        } catch (UncheckedIOException e) {
            throw new GitException(e);
        }
    }

    @Override
    @NotNull
    public List<Node> getMergeHeads(boolean getOriginHead) {
        List<Node> mergeHeads = new ArrayList<>();

        try {
            Repository repository = getRepository();
            List<ObjectId> objectIds = repository.readMergeHeads();
            if (objectIds == null) {
                return mergeHeads;
            }

            for (ObjectId objectId : objectIds) {
                mergeHeads.add(resolveCommit(ObjectIdUtil.toNode(objectId)));
            }

            if (getOriginHead) {
                ObjectId origHead = repository.readOrigHead();
                if (origHead != null) {
                    // Inserted at index 0 so ORIG_HEAD comes before the merge heads.
                    mergeHeads.add(0, resolveCommit(ObjectIdUtil.toNode(origHead)));
                }
            }
        } catch (NoWorkTreeException e) {
            return Collections.emptyList();
        } catch (InvalidObjectIdException e) {
            LOG.warn(e.getMessage());
            return Collections.emptyList();
        } catch (IOException | JGitIllegalArgumentException e) {
            throw new GitException(e);
        }

        return mergeHeads;
    }

    @Override
    @Nullable
    public Path getHookPath(@NotNull String hookName) {
        Repository repository = getRepository();
        // Hook lookup is delegated to the JGit file system abstraction, which returns null when no
        // such hook exists.
        File hookPath = repository.getFS().findHook(repository, hookName);
        return hookPath != null ? FileOps.toPath(hookPath) : null;
    }

    @Override
    @NotNull
    public RepositoryConfig getConfig() {
        return RepositoryConfig.INSTANCE;
    }

    @Override
    public void close() {
        lock.run();
        releaseResources();
        lock.release();
    }

    @Override
    public void reload() {
        lock.run();

        FileRepository repository = (FileRepository) Checks.notNull(this.repository);
        releaseResources();

        // A bare repository passes a null work tree, so the builder locates it by git dir alone.
        this.repository = buildRepository(!repository.isBare() ? repository.getWorkTree().toPath() : null, repository.getDirectory().toPath(), FsContext.of(repository.getFS()));
        layout = createLayout(layout.getPath(), repository, fileSystem);
    }

    @Override
    protected boolean isObjectStoreReady() {
        try {
            return repository.getObjectsDirectory().exists();
        } catch (JGitIllegalArgumentException e) {
            return false;
        }
    }

    @Override
    @NotNull
    protected AbstractRepository newInstance() {
        // Shares the repository, guard and primary flag, but resets options to the defaults.
        return new JGitRepository(path, repository, RepositoryOptions.DEFAULT, fileSystem, lock, primary);
    }

    @Override
    @NotNull
    protected ThreadGuard getThreadGuard() {
        return lock;
    }

    /**
     * Closes the cached reader and walks before the repository that backs them. Each field is set
     * to null so a later getter rebuilds it. The repository itself stays null until reload assigns
     * a new one, so getRepository fails its not-null check after close.
     */
    private void releaseResources() {
        if (objectReader != null) {
            objectReader.close();
            objectReader = null;
        }

        if (revWalk != null) {
            revWalk.close();
            revWalk = null;
        }

        if (bitmapRevWalk != null) {
            bitmapRevWalk.close();
            bitmapRevWalk = null;
        }

        ((FileRepository) Checks.notNull(repository)).close();
        repository = null;
    }

    @NotNull
    private FileRepository getRepository() {
        lock.run();
        return (FileRepository) Checks.notNull(repository);
    }

    private ObjectReader getObjectReader() {
        lock.run();
        if (objectReader == null) {
            // One reader is created on first use and reused by every walk and lookup until
            // releaseResources.
            objectReader = getRepository().newObjectReader();
        }

        return objectReader;
    }

    /**
     * Returns the cached walk of the requested kind. A walk whose size() goes above 1000 is
     * replaced by a new one on the same reader: a walk reporting 1001 is dropped and rebuilt
     * empty, which bounds memory held by parsed objects.
     */
    final RevWalk getRevWalk(boolean withBitmap) {
        lock.run();

        // walks are recreated once they hold too many objects
        if (withBitmap) {
            if (bitmapRevWalk == null || bitmapRevWalk.size() > 1000) {
                bitmapRevWalk = new BitmapRevWalk(this, getObjectReader());
            }
            return bitmapRevWalk;
        } else {
            if (revWalk == null || revWalk.size() > 1000) {
                revWalk = new RevWalk(getObjectReader());
            }
            return revWalk;
        }
    }

    @NotNull
    private static RepositoryLayout createLayout(@NotNull Path workTree, @NotNull FileRepository fileRepository, @NotNull FsContext fileSystem) {
        // The work tree in the layout is null for bare repositories.
        return RepositoryLayout.create(workTree, fileRepository.getDirectory().toPath(),
                fileRepository.getCommonDirectory().toPath(), fileRepository.isBare() ? null : FileOps.toPath(fileRepository.getWorkTree()), fileSystem, null);
    }

    /**
     * Parses one reflog line laid out as "<old id> <new id> <identity>\t<message>\n". Each id
     * takes OBJECT_ID_STRING_LENGTH hex characters, 40 for SHA-1. With the line at offset 0, the
     * old id takes 0 to 39, a space is at 40, the new id takes 41 to 80, another space is at 81,
     * and the identity starts at 82.
     */
    private static ReflogEntry parseReflogLine(final byte[] raw, int rawPos, boolean readDates) throws IOException {
        final ObjectId oldId = ObjectId.fromString(raw, rawPos);
        rawPos += Constants.OBJECT_ID_STRING_LENGTH;
        // Any byte other than a space after an id means the line is not a reflog entry.
        if (raw[rawPos++] != ' ') {
            throw new IOException(JGitText.get().rawLogMessageDoesNotParseAsLogEntry);
        }
        final ObjectId newId = ObjectId.fromString(raw, rawPos);
        rawPos += Constants.OBJECT_ID_STRING_LENGTH;
        if (raw[rawPos++] != ' ') {
            throw new IOException(JGitText.get().rawLogMessageDoesNotParseAsLogEntry);
        }

        // -1 marks that no date was read, so skipping date parsing on large logs keeps -1 in every
        // entry.
        long when = -1;
        if (readDates) {
            when = RefPrefix.parse(raw, rawPos).getDate().getTime();
        }

        // next returns the position after the tab, which is where the message starts; a line
        // without a tab gives an empty message.
        int p = RawParseUtils.next(raw, rawPos, '\t');
        String msg;
        if (p >= raw.length) {
            msg = "";
        } else {
            int lf = RawParseUtils.nextLF(raw, p);
            if (lf > p) {
                // nextLF points past the newline, so lf - 1 excludes it from the decoded message.
                msg = RawParseUtils.decode(raw, p, lf - 1);
            } else {
                msg = "";
            }
        }

        // The constructor takes the new id before the old one, the reverse of the order on disk.
        return new ReflogEntry(ObjectIdUtil.toNodeId(newId), ObjectIdUtil.toNodeId(oldId), msg, when);
    }

    /**
     * Returns the parent array unchanged in the common cases: null, zero or one parent, or two
     * distinct parents. Only then does it fall back to the quadratic de-duplication.
     */
    private static RevCommit[] uniqueParents(RevCommit commit) {
        RevCommit[] parents = commit.getParents();
        if (parents == null) {
            return parents;
        }
        if (parents.length <= 1) {
            return parents;
        }
        if (parents.length == 2 && !AnyObjectId.isEqual(parents[0], parents[1])) {
            return parents;
        }
        return removeDuplicateParents(commit, parents).toArray(new RevCommit[0]);
    }

    /**
     * Probed once at class initialization and passed to every repository builder.
     */
    private static boolean useMmap = new MmapSupport().isSupported();

    @Override
    @Nullable
    public BugtraqResult getBugtraqSettings() throws GitException {
        try {
            return BugtraqConfigReader.read(getRepository());
        } catch (IOException | JGitIllegalArgumentException | ConfigInvalidException e) {
            throw new GitException(e);
        }
    }

    /**
     * The base class receives the git dir, while path and layout use the given work tree, which
     * equals the git dir for a bare repository opened by git dir alone.
     */
    private JGitRepository(@NotNull Path workTree, @NotNull FileRepository fileRepository, @NotNull RepositoryOptions options, @NotNull FsContext fileSystem, @NotNull ThreadGuard lock, boolean primary) {
        super(fileRepository.getDirectory().toPath(), options, fileSystem, primary);
        this.path = workTree;
        this.repository = fileRepository;
        this.primary = primary;
        this.layout = createLayout(workTree, fileRepository, fileSystem);
        this.fileSystem = fileSystem;
        this.lock = lock;
    }

    @Override
    @Nullable
    public Integer getRefCount() {
        return null;
    }

    /**
     * Copied to every instance created from this one, so it stays true for the instance built by
     * open and for those derived from it through newInstance.
     */
    private final boolean primary;
    @NotNull
    private final FsContext fileSystem;
    @NotNull
    private final ThreadGuard lock;
    @NotNull
    private final Path path;
    @NotNull
    private FileRepository repository;
    @NotNull
    private RepositoryLayout layout;
    @Nullable
    private ObjectReader objectReader;
    @Nullable
    private RevWalk revWalk;
    @Nullable
    private RevWalk bitmapRevWalk;
}
