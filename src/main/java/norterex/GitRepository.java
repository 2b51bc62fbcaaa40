/*
 * Opens a git repository on disk and answers object, ref, config and state queries through storage
 * components that initStorage builds together: a ref store and ref database, a loose object store,
 * an object database over it, a config file, a housekeeper and a revision resolver. open finds the
 * repository, builds that storage and checks the format. withOptions and duplicate make more
 * instances that share the same storage and session lock but get their own object database. Most
 * operations call sessionLock.run() first. close and reload release the object database and ref
 * store, and reload then rebuilds everything from a freshly created location.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A git repository.
 */
class GitRepository extends AbstractRepository {

    private static final Logger LOG = Loggers.get("norterex.core.repository");

    @NotNull private final RepositoryOptions options;

    @NotNull private final PackedRefsReader packedRefsReader;

    @NotNull private final SessionLock sessionLock;

    @NotNull private final Credentials credentials;

    /**
     * Instances made by open are primary; withOptions always makes non-primary ones, while
     * duplicate copies this flag.
     */
    private final boolean primary;

    /**
     * Not final because reload replaces it with a newly created location for the same git
     * directory.
     */
    @NotNull
    private RepositoryLocation location;

    /**
     * Package-visible so that PackObjectSource can open objects directly. Like the storage fields
     * below, it is assigned by initStorage or copied by withOptions and duplicate, not by the
     * constructor.
     */
    @NotNull
    ObjectDatabase objectDatabase;

    @NotNull
    private RefDatabase refDatabase;

    @NotNull
    private LooseObjectStore looseObjects;

    @NotNull
    private RefStore refStore;

    @NotNull
    private RevisionResolver revisionResolver;

    @NotNull
    private ConfigFile index;

    @NotNull
    private Housekeeper housekeeper;

    /**
     * Creates a new repository from given working tree.
     *
     * @param  directory      a directory which is part of a working tree
     * @param  repositoryPath the repository directory, used if no directory is given
     * @param  credentials    the credentials to use
     * @param  options        allows to change some repository options
     * @param  packedRefsReader reads the packed references file, if any
     * @return the new repository
     */
    public static GitRepository open(@Nullable Path directory, @Nullable Path repositoryPath,
        @NotNull Credentials credentials, @NotNull RepositoryOptions options,
        @NotNull PackedRefsReader packedRefsReader) {

        RepositoryLocation location;

        // A working-tree directory takes precedence and is searched for its repository;
        // repositoryPath is used only when directory is null, and must then be non-null.
        if (directory != null) {
            location = RepositoryLocation.discover(directory, credentials);
        } else {
            location = RepositoryLocation.create(ArgChecks.notNull(repositoryPath), null, credentials);
        }

        // The session lock is tied to the thread that opens the repository, and copies made later
        // share it.
        final GitRepository repository = new GitRepository(location, options, packedRefsReader,
            new SessionLock(location.getGitDir(), Thread.currentThread()), credentials, true);

        try {
            repository.initStorage();
        } catch (Throwable e) {
            // A failed format check leaves the storage built: release it and the session lock.
            repository.close();
            throw e;
        }
        return repository;
    }

    /**
     * Creates a non-primary {@link GitRepository} instance from given repository.
     *
     * @param  repository    the source repository
     * @param  options       the repository options
     * @return the new repository
     *
     * @see GitRepository#duplicate()
     */
    @NotNull
    public static GitRepository withOptions(@NotNull GitRepository repository, @NotNull RepositoryOptions options) {

        // The copy shares location, packed-refs reader, session lock and credentials, and is never
        // primary.
        final GitRepository result =
            new GitRepository(repository.location, options, repository.packedRefsReader,
                repository.sessionLock, repository.credentials, false);

        result.refDatabase = repository.refDatabase;
        result.looseObjects = repository.looseObjects;
        // Only the object database is new, so that it uses the given options. The ref store, loose
        // objects, config file, resolver and housekeeper are the same instances as in the source,
        // so releasing them through either repository affects both.
        result.objectDatabase = new ObjectDatabase(
            repository.looseObjects, options, repository);
        result.refStore = repository.refStore;
        result.revisionResolver = repository.revisionResolver;
        result.index = repository.index;
        result.housekeeper = repository.housekeeper;
        return result;
    }

    /**
     * Tests if given path is the root of a git repository.
     *
     * @param  directory      the directory
     * @param  credentials    the credentials to use
     * @return {@code true} if given path is the root of a git repository
     */
    public static boolean isRepository(@NotNull Path directory,
        @NotNull Credentials credentials) {

        try {
            // Any RepositoryException while locating the directory counts as not a repository
            // rather than an error.
            return RepositoryLocation.create(directory, null, credentials).isValid();
        } catch (RepositoryException e) {
            return false;
        }
    }

    /**
     * Determines the repository directory for given directory.
     *
     * @param  directory      the directory which may be part of a repository
     * @param  credentials    the credentials to use
     * @return the repository directory, or the given directory if it can't be determined
     */
    @NotNull
    public static Path discover(@NotNull Path directory,
        @NotNull Credentials credentials) {

        try {
            // Returns the common directory, which can differ from the git directory; on failure
            // the input comes back unchanged.
            return RepositoryLocation.create(directory, null, credentials).getCommonDir();
        } catch (RepositoryException e) {
            return directory;
        }
    }

    /**
     * Reads the repository state according to the sequencer file, if any.
     *
     * @param repositoryDirectory the .git directory
     * @return the state or {@code null}
     */
    @Nullable
    public static RepositoryState readSequencerState(Path repositoryDirectory) {

        final Path todoFile = repositoryDirectory.resolve("sequencer/todo");

        if (!Files.isRegularFile(todoFile)) {
            return null;
        }

        List<String> lines;

        try {
            lines = Files.readAllLines(todoFile);
        } catch (IOException e) {
            LOG.debug(e.getMessage());
            return null;
        }

        if (lines.size() < 1) {
            return null;    // empty file?
        }

        String line = lines.get(0);
        // Only the first word of the first line is compared: "pick abc123 message" is cut at the
        // first space to "pick", giving CHERRY_PICKING_COMMITTED.
        final int index = StringUtil.indexOfAny(line, " \t\r\n");

        // When a separator is found past the first character, the line is cut there; a line
        // starting with whitespace is compared whole and so matches neither word.
        if (index >= 1) {
            line = line.substring(0, index);
        }

        if ("pick".equals(line)) {
            return RepositoryState.CHERRY_PICKING_COMMITTED;
        }

        if ("revert".equals(line)) {
            return RepositoryState.REVERTING_COMMITTED;
        }

        // Any other sequencer command yields no state.
        return null;
    }

    private GitRepository(@NotNull RepositoryLocation location, @NotNull RepositoryOptions options,
        @NotNull PackedRefsReader packedRefsReader,
        @NotNull SessionLock sessionLock, @NotNull Credentials credentials,
        boolean primary) {

        // The superclass receives the git directory, not the working tree.
        super(
            location.getGitDir(),
            options,
            credentials,
            primary);

        this.location = location;
        this.options = options;
        this.packedRefsReader = packedRefsReader;
        this.sessionLock = sessionLock;
        this.credentials = credentials;
        this.primary = primary;
    }

    @Override
    @NotNull
    public RepositoryLocation getLocation() {
        return location;
    }

    @Override
    @NotNull
    public RevisionWalk newRevWalk() {
        sessionLock.run();
        return new GitRevisionWalk(new ObjectReader(objectDatabase), this, sessionLock);
    }

    @Override
    @NotNull
    public ObjectIterator walkObjects(boolean allowSkipping, ObjectId... objectIds) {
        sessionLock.run();
        // Null ids in the varargs are dropped before the iterator is built.
        return new GitObjectIterator(Arrays.stream(objectIds).filter(id -> id != null)
            .toArray(ObjectId[]::new), objectDatabase, allowSkipping, false, sessionLock);
    }

    @Override
    @NotNull
    public ObjectWalker newObjectWalker(@NotNull ObjectId objectId) {
        return new GitObjectWalker(objectId, objectDatabase,
            16, sessionLock);
    }

    @Override
    @Nullable
    public Object readObject(ObjectId objectId, @NotNull ObjectParser parser,
        boolean throwIfMissing)
        throws GitException {

        sessionLock.run();
        // The object is prefetched, then opened as a blob and parsed by the given parser, whose
        // result is returned.
        prefetchObjects(Collections.singleton(objectId));

        BlobObject loose = (BlobObject) objectDatabase.open(objectId,
            ObjectType.blob);

        return loose.parse(parser);
    }

    @Override
    public boolean hasObject(@NotNull ObjectId objectId, @Nullable ObjectType type)
        throws RepositoryException {

        sessionLock.run();
        return objectDatabase.reader()
            .contains(objectId, type);
    }

    @Override
    @NotNull
    public ObjectLoader openBlob(@NotNull ObjectId objectId)
        throws CorruptObjectException, MissingObjectException,
        IncorrectObjectTypeException {

        sessionLock.run();
        BlobObject loose = (BlobObject) objectDatabase.open(objectId,
            ObjectType.blob);

        return new ObjectLoaderAdapter(this, loose);
    }

    @Override
    @Nullable
    public TreeEntry findAttributes(@NotNull RepoPath path, boolean expandTree,
        @NotNull ObjectId treeish,
        boolean includeReachability)
        throws CorruptObjectException, MissingObjectException, IncorrectObjectTypeException {

        sessionLock.run();

        // The lookup starts at the root path of the given tree and uses a fresh tree cache for
        // each call.
        return TreeLookup.find(path, RepoPath.ROOT, expandTree,
            includeReachability, treeish, new TreeCache(16), objectDatabase);
    }

    @Override
    @NotNull
    public CommitPager newCommitPager(int options, int commitChunkSize) {
        sessionLock.run();
        // The object source is supplied lazily, and the pager receives the config file from
        // getIndex, so it is refreshed when the pager is created.
        return new CommitPager(() -> new PackObjectSource(
            this), getIndex(), options, commitChunkSize, () -> sessionLock);
    }

    @Override
    @NotNull
    public ResolvedCommit resolveCommit(ObjectId objectId,
        boolean pack, boolean nearCommits)
        throws MissingObjectException {

        sessionLock.run();

        // With nearCommits the full object database is searched; otherwise only loose objects are
        // read.
        return this.revisionResolver.resolve(objectId,
            (nearCommits) ? objectDatabase : new LooseObjectReader(this.looseObjects),
            pack);
    }

    @Override
    @NotNull
    public Commit findCommit(ObjectId objectId, CommitLoadOptions loadOptions)
        throws CorruptObjectException, ObjectFormatException, MissingObjectException, IncorrectObjectTypeException {

        sessionLock.run();

        try {
            // The first attempt reads the id directly as a commit.
            return this.revisionResolver.readCommit(objectId, objectDatabase,
                false, loadOptions);
        } catch (IncorrectObjectTypeException e) {
            try {
                // If the id is not a commit, the object is described: when its type reports
                // commit, the commit at its target id is read instead. Otherwise, or if that
                // second read also has the wrong type, the original exception propagates.
                ObjectInfo o = this.revisionResolver.describe(objectId, objectDatabase);
                if (o.getType() != ObjectType.commit)
                { throw e; }
                return this.revisionResolver.readCommit(
                    o.getTargetId(), objectDatabase, false, loadOptions);
            } catch (IncorrectObjectTypeException e2) {}
            throw e; // Throw the original error.
        }
    }

    @Override
    @NotNull
    public ObjectInfo describeObject(@NotNull ObjectId objectId)
        throws CorruptObjectException, ObjectFormatException, MissingObjectException,
        IncorrectObjectTypeException {

        sessionLock.run();
        return this.revisionResolver.describe(objectId, objectDatabase);
    }

    @Override
    @NotNull
    public ObjectId peel(@NotNull ObjectId objectId)
        throws MissingObjectException {

        sessionLock.run();

        // Peeling resolves through the full object database without the pack flag and returns only
        // the resolved id.
        return this.revisionResolver.resolve(objectId, objectDatabase,
            false).getId();
    }

    @Override
    public void collectObjectsWithPrefix(@NotNull String partialSha,
        @NotNull final Set out)
        throws RepositoryException {

        sessionLock.run();

        // An odd trailing digit can't form a whole byte; matches are filtered by the full prefix.
        int length = partialSha.length();
        // The loose store is searched by whole bytes, so an odd-length prefix drops its last
        // digit: "abc" searches by "ab", and each hit is then kept only if its name starts with
        // "abc".
        String whole = partialSha;
        if (length % 2 == 1)
        { whole = whole.substring(0, length - 1); }

        looseObjects.forEachMatching(
            IdPrefix.parse(whole),
            id -> {
            if (id.getName().startsWith(partialSha))
            { out.add(id); }
        });

    }

    @Override
    @NotNull
    public Set listObjectIds() {
        sessionLock.run();
        // Ids are listed from the pack directory of the repository directory, not from the loose
        // store.
        return PackDirectory.open(getDirectory()).listObjectIds();
    }

    @Override
    @NotNull
    public ObjectId insertBlob(final byte[] data)
        throws GitException {

        sessionLock.run();

        // The id is computed from the blob type and the content, so equal data always gives the
        // same id. The object is written to the loose store and flushed before the id is returned.
        final ObjectId hash = GitObject.computeId(ObjectType.blob, data);
        final BlobObject object = new BlobObject(hash, data.length, data, null,
            sessionLock);

        looseObjects.insert(object);
        flushPending();

        return hash;
    }

    @Override
    @NotNull
    public ObjectId insertTree(List tree)
        throws GitException {

        sessionLock.run();

        final TreeFormatter buffer = new TreeFormatter();

        // Each entry is a Triple of name bytes (first), object id (second) and file mode (third);
        // the formatter takes them in the order name, mode, id.
        for (Triple entry : (List<Triple>) tree) {
            buffer.add((byte[]) entry.first, (FileMode) entry.third, (ObjectId) entry.second);
        }

        final byte[] data = buffer.toBytes();
        final ObjectId hash = GitObject.computeId(ObjectType.tree, data);

        // An identical tree already in the loose store is not written again; its id is returned
        // unchanged.
        if (this.looseObjects.contains(hash, ObjectType.tree)) {
            return hash;
        }

        final RawObject object = new RawObject(hash, ObjectType.tree, data);

        this.looseObjects.insert(object);
        this.flushPending();

        return hash;
    }

    @Override
    @NotNull
    public ObjectId insertCommit(@NotNull ObjectId tree,
        @NotNull List parents, @Nullable PersonIdent author,
        @Nullable PersonIdent committer, @NotNull String message)
        throws GitException {

        sessionLock.run();

        // A null author or committer falls back to the configured default identity.
        if (author == null) {
            author = createDefaultIdent(this);
        }
        if (committer == null) {
            committer = createDefaultIdent(this);
        }

        // createDefaultIdent can give null when no identity is configured, in which case no commit
        // object is written.
        if (author == null || committer == null) {
            throw new GitException(
                "user.name and/or user.email configuration is missing");
        }

        final CommitFormatter buffer = new CommitFormatter();

        byte[] data = buffer.format(tree,
            new ArrayList<>(parents), author, committer, message);

        final ObjectId hash = GitObject.computeId(ObjectType.commit, data);

        // As with trees, an already stored identical commit is reused without writing.
        if (this.looseObjects.contains(hash, ObjectType.commit)) {
            return hash;
        }

        final RawObject object = new RawObject(hash, ObjectType.commit, data);

        this.looseObjects.insert(object);
        this.flushPending();

        return hash;
    }

    //////////////////////////////////////////////////////

    @Override
    @NotNull
    public List listRefNames()
        throws RepositoryException {

        sessionLock.run();

        // The names are copied into a new list, so callers cannot change the ref store's snapshot.
        return new ArrayList<>(refStore.snapshot().names);
    }

    @Override
    public Ref getRef(@NotNull String path) {
        return refStore.getRef(path);
    }

    @Override
    @NotNull
    public final HeadInfo getHead(boolean contents)
        throws RepositoryException {

        Ref head = getRef("HEAD");

        // Without a resolvable HEAD ref, the raw text of HEAD is returned if contents is
        // requested, with no id.
        if (head == null) {
            return new HeadInfo(
                contents ? refStore.readRaw("HEAD") : null, null);
        }

        Ref target = head.getTarget();

        // A symbolic HEAD pointing at another ref gives its branch name and interned id; a
        // detached HEAD gives only the target's id.
        if (head.isSymbolic() && !target.equals(head)) {
            final String branchName = target.getName();
            final ObjectId id = internId(target
                .getObjectId());
            return new HeadInfo(BranchName.of(branchName), id);
        }

        return new HeadInfo(null, target.getObjectId());
    }

    @Override
    @NotNull
    public List getReflog(final String refName,
        boolean contents) {

        Pair log = refStore.readReflog(refName, contents);

        // A missing reflog yields an empty list rather than null.
        if (log == null) {
            LOG.debug("No reflog for " + refName);
            return Collections.emptyList();
        }

        // The second element of the pair holds lines that are only logged at debug level; the
        // first is the entry list returned.
        for (String logLine : (List<String>) log.second) {
            LOG.debug(logLine);
        }

        return (List) log.first;
    }

    //////////////////////////////////////////////////////

    @Override
    @NotNull
    public Config getIndex() {

        // The config file is refreshed on every call, so callers see changes made on disk since
        // the last read.
        index.refresh();
        return index;
    }

    //////////////////////////////////////////////////////

    @Override
    @Nullable
    public RepositoryState getRepositoryState() {

        Path workTree = location.getWorkTree();

        // Without a working tree, no state is reported.
        if (workTree == null) {
            return null;
        }

        final Path gitDir = location.getGitDir();

        // Checks run in a fixed order and the first match wins: rebase markers before merge,
        // bisect, cherry-pick and revert. For example, a repository with both rebase-merge and
        // MERGE_HEAD reports REBASING_MERGE.
        if (Files.isRegularFile(workTree.resolve(".dotest"))) {
            return RepositoryState.REBASING_REBASING;
        }

        if (exists(gitDir, ".dotest-merge"))
        { return RepositoryState.REBASING_INTERACTIVE; }

        // The bare rebase-apply directory is enough on its own; the two marker files inside it
        // give the same state.
        if (exists(gitDir, "rebase-apply/rebasing") ||
            exists(gitDir, "rebase-apply/applying") ||
            exists(gitDir, "rebase-apply"))
        { return RepositoryState.REBASING_REBASING; }

        if (exists(gitDir, "rebase-merge/interactive"))
        { return RepositoryState.REBASING_INTERACTIVE; }

        if (exists(gitDir, "rebase-merge"))
        { return RepositoryState.REBASING_MERGE; }

        if (exists(gitDir, "MERGE_HEAD"))
        { return RepositoryState.MERGING; }

        if (exists(gitDir, "BISECT_LOG"))
        { return RepositoryState.BISECTING; }

        if (exists(gitDir, "CHERRY_PICK_HEAD"))
        { return RepositoryState.CHERRY_PICKING; }

        if (exists(gitDir, "REVERT_HEAD"))
        { return RepositoryState.REVERTING; }

        // The sequencer is consulted last, and it can still yield null for an unknown command.
        if (exists(gitDir, "sequencer/todo")) {
            return readSequencerState(gitDir);
        }

        return null;
    }

    @Override
    @NotNull
    public List getMergeHeads(boolean includeOrig)
        throws RepositoryException {

        final Path gitDir = location.getGitDir();
        final Path mergeHead = gitDir.resolve("MERGE_HEAD");

        if (!Files.isRegularFile(mergeHead))
        { return Collections.emptyList(); }

        final List result = new ArrayList();

        // Each line of MERGE_HEAD is parsed as one id, in file order.
        for (String line : RepositoryLocation.readFile(mergeHead,
            true).split("\n"))
        { result.add(internId(ObjectIds.parse(line))); }

        if (includeOrig) {
            final Path origHead = gitDir.resolve("ORIG_HEAD");
            if (Files.isRegularFile(origHead)) {
                // ORIG_HEAD, when asked for and present, goes at index 0 ahead of the merge heads.
                result.add(0, internId(ObjectIds.parse(RepositoryLocation.readFile(
                    origHead, true))));
            }
        }

        return result;
    }

    //////////////////////////////////////////////////////

    @Override
    @Nullable
    public Path getHookPath(@NotNull String hookName) {

        // Hooks are taken from the common directory, and a hook file that is present but not
        // executable is treated as absent.
        Path hook = location.getCommonDir().resolve("hooks")
            .resolve(hookName);

        if (Files.isExecutable(hook)) {
            return hook;
        } else {
            return null;
        }
    }

    //////////////////////////////////////////////////////

    @Override
    @NotNull
    public RefDatabase getRefDatabase() {
        return refDatabase;
    }

    //////////////////////////////////////////////////////

    @Override
    public void gc()
        throws RepositoryException {
        housekeeper.runGc();
    }

    @Override
    public void close() {

        // Storage is released before the session lock, so disposal still runs under the lock.
        sessionLock.run();
        releaseResources();
        sessionLock.release();
    }

    @Override
    public void reload() {

        sessionLock.run();

        // The old object database and ref store are released before initStorage replaces them. The
        // location is recreated from the same git directory, requested work tree and credentials.
        releaseResources();

        location = RepositoryLocation.create(location
            .getGitDir(), location.getRequestedWorkTree(), location.getCredentials());
        initStorage();
    }

    @Override
    protected boolean hasUnflushedObjects() {
        return looseObjects.hasPending();
    }

    //////////////////////////////////////////////////////

    /**
     * Creates a copy of this repository which uses the default options.
     *
     * @return the new repository
     *
     */
    @Override
    @NotNull
    protected AbstractRepository duplicate() {

        // Unlike withOptions, the copy keeps this instance's primary flag and always uses the
        // default options.
        final GitRepository result = new GitRepository(
            this.location, RepositoryOptions.DEFAULT, this.packedRefsReader,
            this.sessionLock,
            this.credentials, this.primary);

        result.refDatabase = this.refDatabase;
        result.looseObjects = this.looseObjects;
        result.objectDatabase = new ObjectDatabase(
            this.looseObjects, RepositoryOptions.DEFAULT, this);
        result.refStore = this.refStore;
        result.index = this.index;
        result.revisionResolver = this.revisionResolver;
        result.housekeeper = this.housekeeper;
        return result;
    }

    @Override
    @NotNull
    protected SessionLock getLock() {
        return sessionLock;
    }

    @Override
    @Nullable
    public IssueTrackerConfig getIssueTracker()
        throws GitException {

        try {
            // The bugtraq config may be null when no .gitbugtraq is found; it is combined with the
            // repository config file.
            ConfigValues config = loadBugtraqConfig();

            return IssueTrackerConfig
                .create(new BugtraqConfigAdapter(index),
                    config);
        } catch (IOException e) {
            throw new GitException(e);
        }
    }

    @Override
    @Nullable
    public Integer getPackedRefsVersion()
        throws RepositoryException {
        sessionLock.run();
        return refStore.snapshot()
            .packedRefsVersion;
    }

    //////////////////////////////////////////////////////

    private void initStorage() {
        // Construction order matters: the ref database wraps the ref store, the loose store needs
        // the ref database, the object database wraps the loose store, and the resolver needs the
        // housekeeper. The packed-refs callback always passes this repository and ignores its
        // first argument.
        this.refStore = new RefStore(
            RepositoryLocation.refsStorageOf(location),
            location.getGitDir(),
            (repo, removeInvalidOids) -> packedRefsReader.readPackedRefs(this,
                removeInvalidOids));

        this.refDatabase = RefDatabase.create(refStore);

        final Path objectsDirectory = LooseObjectStore.directoryFor(location.getCommonDir());
        this.looseObjects = new LooseObjectStore(objectsDirectory, refDatabase,
            this.sessionLock);

        this.objectDatabase = new ObjectDatabase(
            looseObjects, options, this);

        this.index = ConfigFile.forDirectory(
            location.getCommonDir(), credentials);

        this.housekeeper = new Housekeeper(
            location, this.index, this.looseObjects,
            this.refStore);

        this.revisionResolver = new RevisionResolver(
            PackDirectory.open(location.getGitDir()),
            this.housekeeper);

        // The format check runs last, after all storage exists, which is why open closes the
        // repository when it throws.
        checkRepositoryFormat();
    }

    /**
     * SneakyThrows lets the checked RepositoryException leave a method that does not declare it.
     */
    @SneakyThrows
    private void checkRepositoryFormat() {

        Integer version = location.getFormatVersion();
        // A missing format version fails the null check; versions 0 and 1 pass, and for example 2
        // is rejected.
        int format = ArgChecks.notNull(version).intValue();

        if (format > 1) {
            throw new RepositoryException("Unknown repository format \"" + format
                + "\"; expected \"0\"");
        }
    }

    private void releaseResources() {

        // A null object database marks storage as already released, so a second call returns early
        // after checking that the loose store and ref store are null too.
        if (this.objectDatabase == null) {
            ArgChecks.isTrue(this.looseObjects == null);
            ArgChecks.isTrue(this.refStore == null);
            return;
        }

        // Only the object database and ref store are disposed; the config file, ref database,
        // housekeeper and resolver fields stay set.
        this.objectDatabase.dispose();
        this.objectDatabase = null;
        this.looseObjects = null;

        this.refStore.close();
        this.refStore = null;
    }

    @Nullable
    private ConfigValues loadBugtraqConfig()
        throws GitException {

        final RepoPath path = RepoPath
            .parse(".gitbugtraq");

        final Path treeDirectory = location.getWorkTree();

        // With a working tree, only the file on disk is used, with includes resolved against the
        // repository directory; if it is absent, HEAD is not consulted.
        if (treeDirectory != null) {
            final Path bugtraqFile = treeDirectory
                .resolve(path.getPath());
            if (!Files.isRegularFile(bugtraqFile)) {
                return null;
            }
            final ConfigFile config = ConfigFile.forFile(bugtraqFile,
                credentials, null, IncludeResolver.of(getDirectory()));

            config.load();
            return new BugtraqConfigAdapter(config);
        }

        // Without a working tree, .gitbugtraq is read from the tree of the HEAD commit, and null
        // is returned when there is no HEAD or no such entry.
        final ObjectId headId = getHeadId();

        if (headId == null) {
            return null; // No HEAD
        }

        Commit head = loadCommit(headId);
        TreeEntry gitEntry = findAttributes(path,
            false, head.getTreeId(), false);

        if (gitEntry == null) {
            return null;
        }

        byte[] bugtraqData = (byte[]) readObject(
            gitEntry.getObjectId(), stream -> StreamUtil.readAll(stream),
            true);

        if (bugtraqData == null) {
            return null;
        }

        // The source name states where the data came from, such as ".gitbugtraq at commit "
        // followed by the abbreviated commit id.
        ConfigSource bugtraqConfig = ConfigParser
            .parse(new ByteArrayInputStream(bugtraqData),
                path.getPath() + " at commit " + ObjectIds.abbreviate(head.getId()));

        return new BugtraqConfigAdapter(bugtraqConfig);
    }

    private static boolean exists(Path parent, String path) {
        return Files.exists(parent.resolve(path));
    }
}
