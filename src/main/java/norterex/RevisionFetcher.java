/*
 * Fetches Subversion history for one branch location into the local repository. It works either
 * one log entry per batch or with several revisions glued into one batch. fetch reloads
 * configuration, opens a session and checks the target revision against the head revision, which
 * is cached once per fetch. fetchUpTo then picks a base revision, and fetchWithRetries repeats
 * fetchOnce under a retry policy. fetchOnce builds an editor pipeline, turns log entries into
 * FetchBatch objects, and drives SVNKit update and switch reports through planUpdate or
 * updateBranch, with collectUpdatePaths turning path changes into reporter paths. The fetch state
 * holder, minimalRevision (persisted per branch in the config store) and the shared progress
 * counters carry state across these steps, so fetchState must be set before the setters that write
 * into its data.
 */
package norterex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNDebugLog;

public class RevisionFetcher extends RepositoryTask {
    /**
     * Branch being fetched. It keys the config-store lookups for minimal revision, externals and
     * merge-info filters, and decides offline mode through context.isOffline.
     */
    private final BranchName location;
    private final CheckoutHandler checkoutHandler;
    /**
     * The constructor sets this to null, and in that case fetch resolves location through the
     * repository manager to get the remote.
     */
    private final RemoteLocation remoteBranch;
    /**
     * Counters shared with the sinks, the editor pipeline and the revision store; fetchOnce
     * compares getProcessedCount against revisionLimit after each batch.
     */
    private final FetchProgress progress;
    /**
     * These five flags are reloaded from the config store on every fetch. fetchOnce hands them to
     * the sinks and editors and uses them to choose pipeline filters.
     */
    private boolean ignoreMerges;
    private boolean fetchProperties;
    private boolean fetchContents;
    private boolean treatAsFile;
    private boolean useSwitchMode;
    private LogFilter logFilter;
    private ChangeFilter changeFilter;
    private EntryHandler entryHandler;
    private ConflictPolicy conflictPolicy;

    /**
     * -1 means unknown. loadConfig reads it per branch, recordMinimalRevision fills it from the
     * session or the first revision, and fetchOnce raises it during a first fetch, saving it
     * through saveMinimalRevision.
     */
    private long minimalRevision;
    private UpdateOptions updateOptions;
    private RefSpec refSpec;
    /**
     * Holds the mutable DetachedStateData plus the fetch mode. Most range and option setters write
     * into its data, so anything set before setFetchState replaces the holder is lost.
     */
    private DetachedStateHolder fetchState;
    private RevisionListener revisionListener;

    private RetryPolicy retryPolicy;
    private PostEntryHook postEntryHook;
    private RevisionStore revisionStore;
    private MergeStrategy mergeStrategy;

    private boolean prefetch;
    private boolean skipVerify;
    /**
     * Passed both to the log request and to the corruption check in handleFetchError.
     */
    private int batchSize;

    /**
     * Per-fetch cache of the server head; fetch resets it to -1 so resolveHeadRevision asks the
     * session again.
     */
    private long headRevision;
    /**
     * fetchOnce stops early once more than this many revisions have been processed; Long.MAX_VALUE
     * leaves the fetch unbounded.
     */
    private long revisionLimit = Long.MAX_VALUE;

    /**
     * Sets fixed defaults only. fetchState, refSpec, updateOptions, revisionStore and the filters
     * stay null until their setters or resetDefaults assign them, and validateState checks several
     * of them for null.
     */
    public RevisionFetcher(WorkspaceContext aWorkspaceContext, BranchName branchName, CheckoutHandler onCheckoutHandler) {
        super(aWorkspaceContext);

        checkoutHandler = onCheckoutHandler;
        location = branchName;
        remoteBranch = null;

        progress = new FetchProgress();
        headRevision = -1;
        // resetDefaults later replaces this with RetryPolicy.DEFAULT, so this value survives only
        // when resetDefaults is not run.
        retryPolicy = RetryPolicy.create(3);
        mergeStrategy = MergeStrategy.DEFAULT;
        prefetch = true;
        batchSize = 100;
        skipVerify = false;
    }

    @Override
    protected void validateState() {
        // Target revision -1 stands for HEAD. Any other value must be positive and not below the
        // first revision; for example first 10 with target 5 fails the second check.
        DetachedStateData detachedState = fetchState.getData();

        Log.check(detachedState.getTargetRevision() == -1 || detachedState.getTargetRevision() > 0);
        Log.check(detachedState.getTargetRevision() == -1 || detachedState.getTargetRevision() >= detachedState.getFirstRevision());

        Log.checkNotNull(refSpec);
        Log.checkNotNull(checkoutHandler);
        Log.checkNotNull(updateOptions);
        Log.checkNotNull(revisionStore);
        Log.checkNotNull(mergeStrategy);
    }

    @Override
    public void fetch(ProgressMonitor progressMonitor) {
        // Reloading config here means flag or minimal-revision changes in the store take effect on
        // the next fetch without creating a new fetcher.
        loadConfig();
        // Clearing the cache forces one fresh head query per fetch, even when the fetcher is
        // reused.
        headRevision = -1;
        RepositoryManager repositoryManager = context.getRepositoryManager();

        if (remoteBranch != null) {
            fetchFromRepo(context.openSession(remoteBranch), progressMonitor);
        } else {
            RemoteLocation remote = repositoryManager.resolve(location);
            fetchFromRepo(context.openSession(remote), progressMonitor);
        }
    }

    @Override
    protected void resetDefaults() {
        // setFetchState must come before setFetchMode, because setFetchMode wraps the current
        // holder's data in a new holder. Entry handler and post-entry hook are reset to null; the
        // callers of both treat them as optional.
        setFetchState(DetachedStateHolder.createDefault());
        setRefSpec(RefSpec.DEFAULT);
        setUpdateOptions(UpdateOptions.DEFAULT);
        setFetchMode(FetchMode.DEFAULT);
        setLogFilter(LogFilter.DEFAULT);
        setChangeFilter(ChangeFilter.DEFAULT);
        setEntryHandler(null);
        setConflictPolicy(ConflictPolicy.DEFAULT);
        setRetryPolicy(RetryPolicy.DEFAULT);
        setPostEntryHook(null);
        setRevisionStore(RevisionStore.DEFAULT);
        setMergeStrategy(MergeStrategy.DEFAULT);
    }

    public void setFetchState(DetachedStateHolder aFetchState) {
        fetchState = aFetchState;
    }

    public void setUpdateOptions(UpdateOptions newValue) {
        updateOptions = newValue;
    }

    public void setRefSpec(@NotNull RefSpec newValue) {
        refSpec = newValue;
    }

    public void setLocalBranch(LocalBranch newValue) {
        // Writes into the current holder's data; a later setFetchState call discards the value.
        // The same holds for the other setters down to setMinRevision.
        fetchState.getData().setLocalBranch(newValue);
    }

    public void setBranchRef(BranchRef newValue) {
        fetchState.getData().setBranchRef(newValue);
    }

    public void setShallow(boolean value) {
        fetchState.getData().setShallow(value);
    }

    public void setStartRevision(long value) {
        fetchState.getData().setStartRevision(value);
    }

    public void setEndRevision(long value) {
        fetchState.getData().setEndRevision(value);
    }

    public void setIgnoreExternals(boolean newValue) {
        fetchState.getData().setIgnoreExternals(newValue);
    }

    public void setFetchAll(boolean newValue) {
        fetchState.getData().setFetchAll(newValue);
    }

    public void setLinearHistory(boolean newValue) {
        fetchState.getData().setLinearHistory(newValue);
    }

    public void setFetchProperties(boolean newValue) {
        fetchState.getData().setFetchProperties(newValue);
    }

    public void setIgnoredPaths(Collection newValue) {
        fetchState.getData().setIgnoredPaths(newValue);
    }

    public void setMinRevision(long newValue) {
        fetchState.getData().setMinRevision(newValue);
    }

    public void setRevisionListener(RevisionListener newValue) {
        revisionListener = newValue;
    }

    public void setFetchMode(FetchMode newValue) {
        // Builds a new holder around the same data object, so values already written through the
        // data setters are kept while the mode changes.
        fetchState = new DetachedStateHolder(fetchState.getData(), newValue);
    }

    public void setLogFilter(LogFilter newValue) {
        logFilter = newValue;
    }

    public void setChangeFilter(ChangeFilter newValue) {
        changeFilter = newValue;
    }

    public void setEntryHandler(EntryHandler newValue) {
        entryHandler = newValue;
    }

    public void setConflictPolicy(ConflictPolicy newValue) {
        conflictPolicy = newValue;
    }

    public void setRetryPolicy(RetryPolicy newValue) {
        retryPolicy = newValue;
    }

    public void setPostEntryHook(PostEntryHook newValue) {
        postEntryHook = newValue;
    }

    public void setRevisionStore(RevisionStore newValue) {
        revisionStore = newValue;
    }

    public void setMergeStrategy(MergeStrategy newValue) {
        mergeStrategy = newValue;
    }

    public void setRevisionLimit(long newValue) {
        revisionLimit = newValue;
    }

    /**
     * Copies the stored flags into fields once per fetch, so each fetchOnce attempt works from one
     * consistent snapshot.
     */
    private void loadConfig() {
        final ConfigStore store = context.getConfigStore();
        store.load();

        ignoreMerges = store.isIgnoreMerges();
        fetchProperties = store.isFetchProperties();
        fetchContents = store.isFetchContents();
        treatAsFile = store.isTreatAsFile();
        useSwitchMode = store.isUseSwitchMode();

        minimalRevision = store.getMinimalRevision(location);
    }

    @SneakyThrows
    private void fetchFromRepo(RepoSession session, ProgressMonitor monitor) {
        // Chooses the revision to fetch up to. Target -1 means the cached head. A target above the
        // head is rejected: with head r120 and target r150 a FetchException is thrown before
        // anything is fetched.
        DetachedStateData detachedState = fetchState.getData();

        Log.logger().debug("Fetching " + session.getRemote().getName() +
                " up to revision=" + (detachedState.getTargetRevision() == -1 ? "HEAD" : detachedState.getTargetRevision()));

        final long head = resolveHeadRevision(session);

        if (detachedState.getTargetRevision() == -1) {
            fetchUpTo(head, monitor, session);
        } else {
            if (detachedState.getTargetRevision() > head) {
                throw new FetchException("Revision r" + detachedState.getTargetRevision() +
                        " is not present at " + session.getLocation());
            }

            fetchUpTo(detachedState.getTargetRevision(), monitor, session);
        }
    }

    /**
     * The head revision is queried once per fetch and cached. -1 marks it as not yet known.
     */
    private long resolveHeadRevision(RepoSession session) {
        if (headRevision == -1) {
            headRevision = session.getHeadRevision();
        }
        return headRevision;
    }

    private void fetchUpTo(long tip, ProgressMonitor monitor, RepoSession session) {
        // Works out the revision to start after, then delegates to fetchWithRetries; it returns
        // without fetching when nothing lies between the base and the tip.
        DetachedStateData detachedState = fetchState.getData();

        long latestRev = session.getLatestFetchedRevision();
        // -1 from the session means nothing fetched yet, which is treated as revision 0.
        if (latestRev == -1) {
            latestRev = 0;
        }

        // Offline, the end revision is pinned to the tip. Online, the minimal revision is resolved
        // and stored once.
        if (isOffline()) {
            detachedState.setEndRevision(tip);
        } else {
            recordMinimalRevision(session);
        }

        long desiredBase;
        // A positive first revision makes the fetch start just below it and writes that first
        // revision to the config store as the branch's minimal revision. The write happens only
        // when the stored value differs; the minimalRevision field itself is not changed here.
        if (detachedState.getFirstRevision() <= 0) {
            desiredBase = 0;
        } else {
            desiredBase = detachedState.getFirstRevision() - 1;

            ConfigStore configStore = new ConfigStore(context.getSettings().getConfigFile(), context);
            configStore.load();

            if (configStore.getMinimalRevision(session.getBranchName()) != detachedState.getFirstRevision()) {
                configStore.setMinimalRevision(session.getBranchName(), detachedState.getFirstRevision());
                configStore.save();
            }
        }

        // Example: latest fetched r40 and first revision 50 give desiredBase 49 and base 49.
        // glueWithLatest is then true because 49 > 40, so fetchOnce treats the run as a first
        // fetch. With latest r60 the base stays 60.
        final long baseRevision = Math.max(latestRev, desiredBase);
        // Online, a base at or past the tip means the branch is up to date. Offline, fetching
        // continues even then.
        if (baseRevision >= tip && !isOffline()) {
            return;
        }

        fetchWithRetries(baseRevision, tip, monitor, session, baseRevision > latestRev);
    }

    private void recordMinimalRevision(RepoSession session) {
        // Runs only while the field is still -1. It tries the value stored by the session first
        // and then the first revision from the fetch state, and persists whichever it ends with.
        DetachedStateData detachedState = fetchState.getData();

        if (minimalRevision != -1) {
            return;
        }

        minimalRevision = session.getStoredMinimal();

        if (minimalRevision == -1) {
            minimalRevision = detachedState.getFirstRevision();
        }

        saveMinimalRevision(session);
    }

    private void saveMinimalRevision(RepoSession session) {
        // Uses a fresh ConfigStore read from the settings file rather than the context's store,
        // and saves only when the stored value differs, so repeated calls do not rewrite the file.
        ConfigStore configStore = new ConfigStore(context.getSettings().getConfigFile(), context);
        configStore.load();

        if (configStore.getMinimalRevision(session.getBranchName()) != minimalRevision) {
            configStore.setMinimalRevision(session.getBranchName(), minimalRevision);
            configStore.save();
        }
    }

    @SneakyThrows
    private void fetchWithRetries(long baseRevision, long tip, ProgressMonitor monitor, RepoSession session, boolean glueWithLatest) {
        // A null retryPolicy falls back to the default policy instead of failing.
        RetryPolicy policy = retryPolicy != null ? retryPolicy : RetryPolicy.DEFAULT;

        // One-element arrays act as mutable holders shared with FetchCallback. glued accumulates
        // totals across attempts; gluedDuringRetry is what the failed attempt added and is folded
        // into glued after each transient failure.
        long[] glued = {0};
        long[] gluedDuringRetry = {0};
        boolean success[] = new boolean[1];
        TransientNetworkException remaining = null;

        policy.start();

        // The loop ends on a successful attempt or when the policy has no attempts left. If the
        // policy has none from the start, nothing is fetched and the method returns normally.
        while (true) {
            if (policy.hasAttemptsLeft()) {
                try {
                    // success is cleared before each attempt and is only handed to FetchCallback.
                    // After a failure it tells the policy whether that attempt had made progress,
                    // which selects onFailureAfterProgress or onFailure.
                    success[0] = false;
                    fetchOnce(baseRevision, tip, new FetchCallback(this, success, monitor, glued, gluedDuringRetry), session, glueWithLatest);
                    remaining = null;
                    break;
                } catch (TransientNetworkException e) {
                    remaining = e;

                    if (success[0]) {
                        policy.onFailureAfterProgress();
                    } else {
                        policy.onFailure();
                    }

                    if (policy.hasAttemptsLeft()) {
                        Log.logger().warn("Temporary network problems, retrying", e);
                    }

                    glued[0] += gluedDuringRetry[0];
                    gluedDuringRetry[0] = 0;
                    // The retry resumes after whatever the failed attempt already stored, but
                    // never moves below the original base.
                    baseRevision = Math.max(session.getLatestFetchedRevision(), baseRevision);
                } catch (FetchException e) {
                    // handleFetchError ends by throwing on every path, so a FetchException leaves
                    // the loop and is not retried.
                    handleFetchError(tip, session, e, e, monitor);
                }
            } else {
                break;
            }
        }

        // Only the last transient failure is rethrown, and only when attempts ran out without a
        // success.
        if (remaining != null) {
            throw remaining;
        }
    }

    @SneakyThrows
    private void handleFetchError(long tip, RepoSession session, Throwable error, FetchException e, @NotNull ProgressMonitor monitor) {
        // Walks the cause chain of the original FetchException. A CorruptionException of kind
        // MAYBE_ISSUE4129 triggers a scan for the corrupted revision. A valid revision from that
        // scan becomes a definite ISSUE4129 error with recovery steps; otherwise the walk goes on
        // to the next cause.
        if (error instanceof CorruptionException && ((CorruptionException) error).getKind() == ErrorKind.MAYBE_ISSUE4129) {
            long revision = -1;
            try {
                monitor.reportStatus(session.getLatestFetchedRevision(), "", false, new StatusMessage("Error: potential corruption detected. Verifying repository..."), -1);
                revision = RevisionChecker.findCorruptedRevision(session, tip, batchSize, monitor);
            } catch (FetchException checkError) {
                throw new FetchException("An error occurred while checking, if Subversion repository is corrupted: " + checkError.getMessage(), e);
            }

            if (SVNRevision.isValidRevisionNumber(revision)) {
                throw new CorruptionException(ErrorKind.ISSUE4129, "The Subversion repository is corrupted at revision r" + revision +
                        " because of Subversion issue http://subversion.apache.org/docs/issue4129 .\n" +
                        "To prevent this error in the futureupdate your Subversion server version to 1.7.5 or to 1.6.18.\n" +
                        "To recover your repository perform svnadmin dump/load procedure:\n" +
                        "$ svnadmin dump path/to/svn/repository > repo.dump\n" +
                        "$ svnadmin create path/for/recovered/svn/repository\n" +
                        "$ svnadmin load path/for/recovered/svn/repository < repo.dump\n" +
                        "After that please re-clone the repository.", e);
            }
        }

        // When the chain runs out without a definite corruption result, the original exception e
        // is rethrown unchanged.
        Throwable cause = error.getCause();
        if (cause != null) {
            handleFetchError(tip, session, cause, e, monitor);
        } else {
            throw e;
        }
    }

    @SneakyThrows
    private void fetchOnce(long baseRevision, long tip, ProgressMonitor monitor, RepoSession session, boolean ignoreLatestFetchedRev) {
        // fetchWithRetries passes a FetchCallback as the monitor, so progress and cancellation
        // calls below go through it.
        Log.check(tip >= 0);
        Log.check(baseRevision >= 0);

        DetachedStateData detachedState = fetchState.getData();

        final long latestFetchedRev = session.getLatestFetchedRevision();
        // True when nothing has been fetched at or past the minimal revision, with 1 as the floor.
        // For example, minimal -1 and latest 0 give max(1, -1) = 1 and 0 < 1, so this is a first
        // fetch; minimal 50 and latest 30 also count as one.
        final boolean fetchAll = latestFetchedRev < Math.max(1, minimalRevision);

        Log.logger().trace("Running fetch: baseRevision=" + baseRevision +
                ", targetRevision=" + tip + ", latestFetchedRevision=" + latestFetchedRev +
                ", minimalRevision=" + minimalRevision + ", firstFetch=" + fetchAll);

        // Without session reuse each attempt reconnects, so a retry after a network failure gets a
        // new connection.
        if (!detachedState.isReuseSession()) {
            session.reconnect();
        }

        SessionPreparer.prepare(session);

        RemoteLocation remote = session.getRemote();

        RepoLayout layout = remote.getLayout();
        // A new pipeline is built for each attempt and disposed in the finally block, even when
        // the attempt fails.
        EditorPipeline pipeline = new EditorPipeline(session, remote.getLayout(), monitor, progress);

        try {
            final String pathPrefix = session.getPathPrefix();

            final LogEntrySink logSink;
            final ConsolidatedSink consolidatedSink;
            final ChangeHandler handler;

            // Glued mode uses one ConsolidatedSink both as the change handler and as the pipeline
            // handler. The other mode puts a DirectSink behind a LogSink that receives one log
            // entry per batch.
            if (detachedState.isGlueRevisions()) {
                logSink = null;
                consolidatedSink = new ConsolidatedSink(context, session, pipeline.getFilter(), detachedState.getSinkOptions(),
                        ignoreMerges, fetchProperties, fetchContents, useSwitchMode, treatAsFile, pathPrefix, progress, prefetch);
                handler = consolidatedSink;
            } else {
                handler = new DirectSink(context, session, pipeline.getFilter(), ignoreMerges, fetchProperties, fetchContents, useSwitchMode);
                consolidatedSink = null;
                logSink = new LogSink(handler, context, session, detachedState.getSinkOptions(),
                        pathPrefix, this.treatAsFile, progress, prefetch);
            }

            handler.setUpdateOptions(updateOptions);

            // Minimum revision and ignored paths reach only the LogSink; glued mode does not
            // receive them.
            if (!detachedState.isGlueRevisions()) {
                logSink.setMinRevision(detachedState.getMinRevision());
                logSink.setIgnoredPaths(detachedState.getIgnoredPaths());
            }

            if (ignoreMerges) {
                pipeline.addFilter(EditorFlag.IGNORE_MERGES);
            }
            if (fetchProperties) {
                pipeline.addFilter(EditorFlag.PROPERTIES);
            }
            // Switch mode needs file contents as well, so it enables the contents filter even when
            // fetchContents is off.
            if (fetchContents || useSwitchMode) {
                pipeline.addFilter(EditorFlag.CONTENTS);
            }

            pipeline.addFilter(EditorFlag.COMMON);
            pipeline.addFilter(EditorFlag.STANDARD);
            pipeline.addFilter(EditorFlag.BASIC);

            if (useSwitchMode) {
                pipeline.addFilter(EditorFlag.SWITCH_MODE);
            }

            // Externals and merge-info include/exclude filters are read from the config store for
            // this branch on each attempt.
            pipeline.addFilter(new ExternalsCollector(context.getConfigStore().getExternals(location)));
            pipeline.addFilter(MergeInfoFilter.create(context.getConfigStore().getMergeInfoIncludes(location), context.getConfigStore().getMergeInfoExcludes(location)));

            final CopyAwareEditor copyAware = new CopyAwareEditor(handler, context, session, pipeline.getFilter(), ignoreMerges, fetchProperties, fetchContents, useSwitchMode);
            final NotifyingEditor editor = new NotifyingEditor(handler, context, session, pipeline.getFilter(), monitor, progress, ignoreMerges, fetchProperties, fetchContents, useSwitchMode);
            pipeline.addHandler(copyAware);
            pipeline.setNotifier(editor);

            if (detachedState.isGlueRevisions()) {
                pipeline.addHandler(consolidatedSink);
            } else {
                pipeline.addHandler(logSink);
            }

            // Offline, the default branch is marked absent. Online, it is marked present only when
            // the layout has a branch at the root path and its ref exists locally; otherwise the
            // pipeline keeps its own default.
            if (isOffline()) {
                pipeline.setDefaultBranchExists(false);
            } else {
                BranchRef defaultRef = layout.getBranch("");

                if (defaultRef != null && context.findRef(defaultRef.getRefName()) != null) {
                    pipeline.setDefaultBranchExists(true);
                }
            }

            long startRevision = baseRevision;

            SVNRepository repository = session.getRepository();
            repository.setCanceller(new CancellableMonitor(monitor));

            // The first revision to read is just after the base, capped at the tip. Base 49 and
            // tip 120 give r50; base 120 and tip 120 (possible offline) give r120.
            final long firstRev = Math.min(baseRevision + 1, tip);
            final SVNDirEntry dirEntry = repository.info("", firstRev);

            if (dirEntry != null && dirEntry.getKind() == SVNNodeKind.FILE) {
                throw new FetchException("Cannot fetch " + session.getLocation() + " : it points to a file");
            }

            boolean exists = dirEntry != null;
            // A location missing at the first revision may still be created later. If it is also
            // missing at the tip, the attempt returns with nothing fetched and no revision
            // property written.
            if (!exists) {
                SVNDirEntry tipEntry = repository.info("", tip);

                if (tipEntry == null) {
                    return;
                } else if (tipEntry.getKind() == SVNNodeKind.FILE) {
                    throw new FetchException("Cannot fetch " + session.getLocation() + " : it points to a file");
                }
            }

            // The initial value also counts offline runs and bases raised above the latest fetched
            // revision as first fetches; after the first batch the flag is cleared.
            boolean firstFetch = fetchAll || ignoreLatestFetchedRev || isOffline();

            // With start-from-last-change enabled on a first fetch, the log starts at the revision
            // where the location last changed rather than at firstRev.
            final LogRequest logReq = session.createLogRequest(dirEntry != null && detachedState.isStartFromLastChange() && firstFetch ? dirEntry.getRevision() : firstRev, tip,
                    minimalRevision, resolveHeadRevision(session), fetchState.getFetchMode(), firstFetch, batchSize);

            // A missing location or a first fetch makes the first batch a partial fetch; that
            // affects the revision chosen below and whether empty revisions may be skipped.
            boolean partialFetch = !exists || firstFetch;
            RevisionRange postponedRange = null;

            final LogEntryIterator iterator = logReq.openIterator();

            while (true) {
                monitor.checkCanceled();

                final FetchBatch batch;
                if (detachedState.isGlueRevisions()) {
                    batch = collectGluedBatch(iterator, consolidatedSink, layout, firstFetch, postponedRange, pipeline.getFilter(), monitor);
                } else {
                    batch = collectSingleEntryBatch(iterator, logSink, layout, firstFetch, postponedRange, pipeline.getFilter(), monitor);
                }

                // null means the iterator is exhausted without any further entry inside the
                // layout.
                if (batch == null) {
                    break;
                }

                // During an online first fetch the minimal revision rises to just after the
                // batch's previous revision. Example: previousRevision 74 raises a lower minimal
                // to 75 and saves it. previousRevision -1 gives 0, which is kept in the field but
                // not saved.
                if (minimalRevision < batch.previousRevision + 1 && firstFetch && !isOffline()) {
                    minimalRevision = batch.previousRevision + 1;

                    if (minimalRevision > 0) {
                        saveMinimalRevision(session);
                    }
                }

                postponedRange = batch.postponedRange;

                // Partial fetches use the batch revision itself. Otherwise the batch's previous
                // revision is used, and when that is -1 (the batch touches the root or starts at
                // r0) the revision where the previous batch ended is used.
                final long rev = partialFetch ? batch.revision :
                        (batch.previousRevision != -1 ? batch.previousRevision : startRevision);

                // Postponed entries with unresolvable copy sources that fall within (rev, tip]
                // force the batch to be handled as one with layout changes.
                if (postponedRange != null) {
                    RevisionRange tipRange = new RevisionRange(rev, RangeBound.EXCLUDING, tip, RangeBound.INCLUDING, Long.MAX_VALUE);
                    if (tipRange.overlaps(postponedRange)) {
                        batch.noLayoutChanges = false;
                    }
                }

                // A batch may be skipped as empty only when skip-empty-revisions is enabled and it
                // is neither partial nor part of a first fetch.
                batch.noLayoutChanges = batch.noLayoutChanges &&
                        detachedState.isSkipEmptyRevisions() && !partialFetch && !firstFetch;

                if (revisionListener != null) {
                    // The listener receives the stored minimal revision, with -1 reported as 0,
                    // plus the current revision and the tip.
                    long finishedRev = context.getConfigStore().getMinimalRevision(location);

                    if (finishedRev == -1) {
                        finishedRev = 0;
                    }

                    revisionListener.onFetchRange(finishedRev, rev, tip);
                }

                long savedStartRevision = startRevision;

                pipeline.setBaseRevision(startRevision);
                // The arguments map as follows: the pipeline is the editor target, rev becomes
                // processBatchResult's baseRevision, partialFetch its firstFetch, and skipVerify
                // its useProxyParent.
                processBatchResult(batch, session, layout, pipeline, rev, partialFetch, pathPrefix, pipeline.getFilter(), skipVerify, monitor);

                // In non-glued mode consolidatedSink is null; the helper checks the mode before
                // touching it.
                completeConsolidatedBatch(consolidatedSink);

                firstFetch = partialFetch = false;
                startRevision = batch.revision;
                // Progress is recorded after every batch, so the latest fetched revision that a
                // retry reads has already moved past completed batches.
                updateRevisionProperty(session, batch.revision);

                // Trims postponed revisions already covered. Range [80,95] with batch r85 becomes
                // [86,95]; batch r95 clears it.
                if (postponedRange != null) {
                    if (postponedRange.getEnd() <= batch.revision) {
                        postponedRange = null;
                    } else {
                        postponedRange = new RevisionRange(Math.max(postponedRange.getStart(), batch.revision + 1), RangeBound.INCLUDING, postponedRange.getEnd(), RangeBound.INCLUDING, Long.MAX_VALUE);
                    }
                }

                monitor.setProgress(Math.max(0, batch.revision - baseRevision), Math.max(0, tip - baseRevision));

                // The revision range is recorded only for writable contexts with no ignored paths,
                // no minimum revision and the default (or no) conflict policy.
                if (!context.isReadOnly() && detachedState.getIgnoredPaths() == null && detachedState.getMinRevision() == -1 &&
                        (conflictPolicy == null || conflictPolicy == ConflictPolicy.DEFAULT)) {
                    revisionStore.recordRange(context.getGitRepository(), savedStartRevision, batch.revision, progress);
                }

                // Beyond the revision limit the fetch stops without checkout and final revision update
                if (progress.getProcessedCount() > revisionLimit) {
                    return;
                }
            }
        } catch (SVNException e) {
            // SVNKit errors leave as FetchException; a TransientNetworkException thrown inside
            // passes through to fetchWithRetries unchanged.
            throw FetchException.fromSVNException(e);
        } finally {
            if (pipeline != null) {
                pipeline.dispose();
            }
        }

        // Without an explicit branch ref, the layout's default branch is checked out.
        final BranchRef branchRef = detachedState.getBranchRef() == null ? layout.getDefaultBranch() : detachedState.getBranchRef();
        final LocalBranch localBranch = detachedState.getLocalBranch();

        // The working tree is checked out only after a first fetch, and only for a non-bare
        // context with both a local branch and a branch ref.
        if (fetchAll && branchRef != null && localBranch != null && !context.isBare()) {
            checkoutWorkingTree(context, location, tip, localBranch, branchRef, checkoutHandler);
        }

        // The stored revision moves to the tip even if the last batch ended earlier; for example
        // tip r120 after a last in-layout entry at r110 stores r120. Stopping at the revision
        // limit returns before this point.
        updateRevisionProperty(session, tip);
    }

    /**
     * Offline and online locations keep the fetched revision in different places, so both paths
     * must be updated alike.
     */
    protected void updateRevisionProperty(RepoSession session, long tip) {
        if (isOffline()) {
            session.setOfflineRevision(tip);
        } else {
            session.setRevisionProperty(tip);
        }
    }

    private boolean isOffline() {
        return context.isOffline(location);
    }

    private void completeConsolidatedBatch(ConsolidatedSink consolidatedSink) {
        if (fetchState.getData().isGlueRevisions()) {
            consolidatedSink.completeBatch();
        }
    }

    /**
     * The per-branch path is tried only when branches are fetched separately, the minimal revision
     * is above 1, this is an online first fetch and the layout has several branches. If
     * updateBranch finds no branches it returns false and the combined planUpdate runs. Any
     * failure rolls the batch back before rethrowing.
     */
    private void processBatchResult(FetchBatch batch, RepoSession session,
                                    RepoLayout layout, EditorTarget target,
                                    long baseRevision, boolean firstFetch, String pathPrefix, LayoutChecker checker, boolean useProxyParent, ProgressMonitor monitor) throws FetchException, SVNException {
        try {
            if (fetchState.getData().isFetchBranchesSeparately() && minimalRevision > 1 && firstFetch && !isOffline()) {
                if (!layout.isSingleBranch() && updateBranch(session, layout, target, batch.noLayoutChanges, batch.changes,
                        batch.revision, baseRevision, firstFetch, pathPrefix, checker, monitor)) {
                    return;
                }
            }

            // planUpdate receives batch.revision as its baseRevision, which is the revision the
            // update goes to. It receives rev as its tip, which is reported as the root's present
            // revision except on a first fetch.
            planUpdate(session, layout, target, batch.noLayoutChanges, batch.changes,
                    batch.revision, baseRevision, firstFetch, pathPrefix, checker, useProxyParent, monitor);
        } catch (FetchException e) {
            batch.rollback();
            throw e;
        } catch (SVNException e) {
            batch.rollback();
            throw e;
        }
    }

    /**
     * Gathers consecutive log entries into one glued batch. It stops at the first entry that
     * cannot be glued and pushes that entry back, so it opens the next batch. It returns null when
     * no entry inside the layout was found.
     */
    private FetchBatch collectGluedBatch(LogEntryIterator iterator, ConsolidatedSink consolidatedSink,
                                         RepoLayout layout, boolean fullScan, RevisionRange postponedRange,
                                         EditorFlag layoutVerifyFlag, ProgressMonitor monitor) {
        boolean empty = true;
        boolean layoutFit = true;
        PathChangeSet paths = new PathChangeSet();
        List<LogEntry> batch = new ArrayList<LogEntry>();

        while (iterator.hasNext()) {
            monitor.checkCanceled();

            LogEntry logEntry = (LogEntry) iterator.next();
            Log.logger().trace("Processing log entry for r" + logEntry.getRevision());

            // Entries with unresolvable copy sources widen the postponed range so that it spans
            // every such revision. Example: range [80,80] plus entry r84 gives [80,84].
            boolean unresolvedCopy = logEntry.hasUnresolvableCopySource();

            if (unresolvedCopy) {
                Log.logger().trace("The log entry has unresolvable copy source");

                if (postponedRange == null) {
                    postponedRange = new RevisionRange(logEntry.getRevision(), RangeBound.INCLUDING, logEntry.getRevision(), RangeBound.INCLUDING, Long.MAX_VALUE);
                } else if (!postponedRange.contains(logEntry.getRevision())) {
                    postponedRange = new RevisionRange(Math.min(postponedRange.getStart(), logEntry.getRevision()),
                            RangeBound.INCLUDING, Math.max(postponedRange.getEnd(), logEntry.getRevision()), RangeBound.INCLUDING, Long.MAX_VALUE);
                }
            }

            boolean fit = RevisionChecker.hasChangesWithinLayout(logEntry, layout) || fullScan;

            // Out-of-layout entries are consumed without being glued, but the post-entry hook
            // still runs for them.
            if (!fit) {
                Log.logger().trace("The log entry doesn't for have changes within layout \"" + layout + "\"");

                RevisionChecker.afterEntryProcessed(layout, logEntry, postEntryHook);
                continue;
            }

            Log.logger().trace("The log entry has changes within layout \"" + layout + "\"");

            // Despite its name, this flag stays true only while no in-layout entry has been seen;
            // it decides the null return.
            layoutFit = false;

            boolean put;

            if (fullScan) {
                Log.logger().trace("\"First\" fetch");

                // In a full scan an entry is taken only while the sink reports no glued revisions.
                put = consolidatedSink.getGluedRevisions().length == 0;
            } else {
                Log.logger().trace("\"Normal\" fetch");

                put = true;
            }

            if (put) {
                Log.logger().trace("Checking that the log entry doesn't change any branch");

                put = isEntryNotOnBranches(paths, logEntry, layout);
            }

            if (put) {
                Log.logger().trace("Checking that the log entry is not copied from another glued revision");

                put = !isCopiedFromGluedRevision(batch, logEntry);
            }

            if (put) {
                Log.logger().trace("Checking that the log entry change is distinguishable");

                put = paths.tryAdd(logEntry);
            }

            if (!put) {
                Log.logger().trace("The log entry is not good, postpone it");

                // A pushed-back entry has not run the post-entry hook yet; the hook runs when the
                // entry is taken or skipped on a later pass.
                iterator.pushBack(logEntry);
                break;
            }

            Log.logger().trace("The log entry is good, take it");

            consolidatedSink.addLogEntry(logEntry);
            // empty stays true only if no taken entry has layout changes; the sink options are
            // reapplied on each taken entry.
            empty = empty && !hasLayoutChanges(logEntry, layout, layoutVerifyFlag);
            consolidatedSink.setFirstFetch(fullScan);
            consolidatedSink.setEntryHandler(entryHandler);
            consolidatedSink.setLogFilter(logFilter);
            consolidatedSink.setChangeFilter(changeFilter);
            consolidatedSink.setConflictPolicy(conflictPolicy);
            consolidatedSink.setMergeStrategy(mergeStrategy);
            batch.add(logEntry);

            RevisionChecker.afterEntryProcessed(layout, logEntry, postEntryHook);
        }

        if (layoutFit) {
            return null;
        }

        long[] glued = consolidatedSink.getGluedRevisions();

        StringBuilder builder = new StringBuilder("Glued " + glued.length + " revisions: ");
        for (int i = 0; i < glued.length; i++) {
            builder.append(glued[i]);
            if (i != glued.length - 1) {
                builder.append(',').append(' ');
            }
        }
        Log.logger().info(builder.toString());

        consolidatedSink.setRefSpec(refSpec);
        final boolean touchesRoot = anyTouchesRoot(batch);

        // previousRevision is one below the first glued revision; for glued r51, r52 and r53 it is
        // r50. It is -1 when any taken entry touches the root or the first glued revision is r0.
        return new FetchBatch(this, empty,
                paths.getLatestRevision(),
                paths, batch, !touchesRoot && glued[0] > 0 ? glued[0] - 1 : -1,
                postponedRange);
    }

    /**
     * The first entry in the batch has the lowest revision. A copy from that revision or later
     * reads from inside the batch, so the entry is pushed back and handled after the revisions it
     * copies from.
     */
    private boolean isCopiedFromGluedRevision(List<LogEntry> batch, LogEntry logEntry) {
        if (batch.size() == 0) {
            return false;
        }

        long lastGluedRev = batch.get(0).getRevision();
        PathChangeSet paths = logEntry.getChanges();

        for (String path : paths.getPaths()) {
            PathChange change = paths.get(path);

            if (change.isCopied() && change.getCopyPath() != null && change.getCopyRevision() != -1 && change.getCopyRevision() >= lastGluedRev) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns one in-layout entry per batch. Skipped out-of-layout entries still go through the
     * post-entry hook and still count toward the empty flag.
     */
    private FetchBatch collectSingleEntryBatch(LogEntryIterator iterator, LogEntrySink logSink,
                                               RepoLayout layout, boolean fullScan, RevisionRange postponedRange,
                                               EditorFlag layoutVerifyFlag, ProgressMonitor monitor) {
        boolean empty = true;

        while (iterator.hasNext()) {
            monitor.checkCanceled();

            LogEntry logEntry = (LogEntry) iterator.next();
            Log.logger().trace("Processing log entry for r" + logEntry.getRevision());

            boolean layoutFit = RevisionChecker.hasChangesWithinLayout(logEntry, layout) || fullScan;
            empty = empty && !hasLayoutChanges(logEntry, layout, layoutVerifyFlag);

            if (!layoutFit) {
                Log.logger().trace("The log entry doesn't for have changes within layout \"" + layout + "\"");
            } else {
                logSink.addLogEntry(logEntry);
                logSink.setFirstFetch(fullScan);
                logSink.setLogFilter(logFilter);
                logSink.setChangeFilter(changeFilter);
                logSink.setRefSpec(refSpec);
                logSink.setEntryHandler(entryHandler);
                logSink.setConflictPolicy(conflictPolicy);
                logSink.setMergeStrategy(mergeStrategy);
            }

            RevisionChecker.afterEntryProcessed(layout, logEntry, postEntryHook);

            if (layoutFit) {
                final boolean touchesRoot = touchesRootDirectory(logEntry);
                // previousRevision is the revision just below the entry; it is -1 when the entry
                // changes the root or is r0.
                return new FetchBatch(this, empty,
                        logEntry.getRevision(),
                        logEntry.getChanges(), Collections.singletonList(logEntry),
                        !touchesRoot && logEntry.getRevision() > 0 ? logEntry.getRevision() - 1 : -1,
                        postponedRange);
            }
        }

        return null;
    }

    /**
     * An empty accumulated set lets the first entry through. After that, an entry that changes any
     * branch path ends the glued batch.
     */
    private boolean isEntryNotOnBranches(PathChangeSet changes, LogEntry logEntry, RepoLayout layout) {
        if (changes.isEmpty()) {
            return true;
        }

        PathChangeSet paths = logEntry.getChanges();

        for (String path : paths.getPaths()) {
            if (layout.getBranch(path) != null) {
                return false;
            }
        }

        return true;
    }

    private boolean touchesRootDirectory(@NotNull LogEntry entry) {
        PathChangeSet paths = entry.getChanges();

        for (String path : paths.getPaths()) {
            // The empty path is the session root itself.
            if (path.length() == 0) {
                return true;
            }
        }

        return false;
    }

    private boolean anyTouchesRoot(@NotNull Collection<LogEntry> entries) {
        for (LogEntry entry : entries) {
            if (touchesRootDirectory(entry)) {
                return true;
            }
        }

        return false;
    }

    @SneakyThrows
    static void checkoutWorkingTree(@NotNull WorkspaceContext context, @NotNull BranchName branchName, long revision,
                                    @NotNull LocalBranch updatedBranch, @NotNull BranchRef initialBranchRef, @NotNull CheckoutHandler checkoutHandler) {
        Log.logger().debug("Checking out " + initialBranchRef.getRefName() + " as " + updatedBranch + " to the working tree");
        WorkingCopyOps.checkout(context, updatedBranch, context.resolveRef(initialBranchRef.getRefName()), true);
        WorkingCopyOps.finishCheckout(context, updatedBranch);

        Log.logger().debug("Setting  " + updatedBranch + " to track " + initialBranchRef.getRefName());
        context.setUpstream(updatedBranch, branchName, initialBranchRef);

        try {
            checkoutHandler.onCheckout(context, ReloadMode.DEFAULT, true);
        } catch (IOException e) {
            throw FetchException.fromIOException(e);
        }
    }

    private void planUpdate(RepoSession session, RepoLayout layout, EditorTarget editorTarget, boolean initial, PathChangeSet paths, long baseRevision,
                            long tip, boolean firstFetch, @NotNull String pathPrefix, LayoutChecker checker, boolean useProxyParent, ProgressMonitor monitor) throws FetchException, SVNException {
        // On a first fetch the root is reported at baseRevision with the flag set to true;
        // otherwise it is reported at tip. The chosen helper then adds more paths to the same
        // reporter.
        UpdateReporter reporter = new UpdateReporter();
        reporter.setPath("", firstFetch ? baseRevision : tip, firstFetch, SVNDepth.INFINITY);

        HashSet<PathChange> branchesToAdd = new HashSet<PathChange>();
        HashSet<PathChange> branchesToUpdate = new HashSet<PathChange>();

        if (!firstFetch) {
            reporter = collectUpdatePaths(session, layout, reporter, branchesToAdd, branchesToUpdate,
                    baseRevision, tip, paths, true, checker, useProxyParent);
        } else {
            reporter = addBranchRoots(session, layout, reporter, baseRevision);
        }

        // The path prefix wraps only the main update; the branch switches below use the unwrapped
        // target.
        EditorTarget prefixedTarget;

        if (pathPrefix.length() == 0) {
            prefixedTarget = editorTarget;
        } else {
            prefixedTarget = new PrefixedEditor(editorTarget, pathPrefix);
        }

        updateWithEditor(session, prefixedTarget, initial, branchesToUpdate, baseRevision,
                reporter, monitor);

        // Each branch found to be a copy is switched from its copy source after the main update,
        // starting from the copy revision.
        for (PathChange change : branchesToAdd) {
            switchBranch(session, editorTarget, reporter, baseRevision, change.getPath(),
                    change.getCopyPath(), change.getCopyRevision(), monitor);
        }
    }

    /**
     * Fetches every branch separately: the first listed branch is fetched in full, and each other
     * branch is switched from an already fetched branch it was copied from. Returns false when no
     * branches exist, so the caller falls back to planUpdate.
     */
    private boolean updateBranch(RepoSession session, RepoLayout repoLayout, EditorTarget editorTarget, boolean initial, PathChangeSet paths,
                                 long baseRevision, long endRevision, boolean ignoreLatest, @NotNull String pathPrefix, LayoutChecker checker, ProgressMonitor monitor) throws SVNException, FetchException {
        List<String> activeBranches = listBranches(session, repoLayout, baseRevision);
        if (activeBranches == null || activeBranches.size() == 0) {
            return false;
        }

        final String mainBranch = activeBranches.get(0);

        updateMainBranch(session, editorTarget, initial, baseRevision, monitor, mainBranch);

        final HashMap<String, String> copyParents = new HashMap<String, String>();
        final HashMap<String, Long> copyRevisions = new HashMap<String, Long>();

        collectBranchCopies(session, activeBranches, baseRevision, copyParents, copyRevisions);

        final Set<String> ready = new HashSet<String>();
        ready.add(mainBranch);

        UpdateReporter reporter = new UpdateReporter();

        // Log retention is turned off for the switches and turned back on afterwards.
        session.setRetainLog(false);

        for (int i = 1; i < activeBranches.size(); i++) {
            BranchPair pair = pickNextPair(mainBranch, activeBranches, ready, copyParents, copyRevisions);

            if (pair == null) {
                break;
            }

            switchBranch(session, editorTarget, reporter, baseRevision, pair.branch, pair.base, baseRevision, monitor);
            ready.add(pair.branch);
        }
        session.setRetainLog(true);

        // Every active branch must have been fetched by the end; when pickNextPair returns null
        // early, this check fails.
        Log.checkEquals(ready.size(), activeBranches.size());

        return true;
    }

    /**
     * Pairs an unfetched branch that has known copy data with an already fetched branch. With
     * strict set, candidates must share the copy parent. With strictDistance set, the closest copy
     * revision wins: branch B copied at r40, with ready A at r35 and ready C at r60, pairs B with
     * A (distance 5 against 20).
     */
    private BranchPair findClosestPair(List<String> activeBranches, Set<String> ready, Map<String, String> copyParents, Map<String, Long> copyRevisions, boolean strict, boolean strictDistance) {
        String minFrom = null;
        String minTo = null;

        long distance = Long.MAX_VALUE;

        for (String from : activeBranches) {
            if (ready.contains(from)) {
                continue;
            }

            String parent = copyParents.get(from);
            Long revision = copyRevisions.get(from);

            if (parent == null || revision == null) {
                continue;
            }

            for (Map.Entry<String, Long> entry : copyRevisions.entrySet()) {
                final String copy = entry.getKey();
                Long copyRev = entry.getValue();

                if (strict) {
                    String copyParent = copyParents.get(copy);

                    if (copyParent == null || !copyParent.equals(parent)) {
                        continue;
                    }
                }

                if (!ready.contains(copy)) {
                    continue;
                }

                long newDistance = copyRev != null ? Math.abs(revision.intValue() - copyRev.intValue()) : Long.MAX_VALUE;
                if (strictDistance && newDistance >= distance) {
                    continue;
                }

                minFrom = from;
                minTo = copy;
                distance = newDistance;
            }

            // Without strictDistance any ready candidate replaces the previous one. A branch whose
            // own copy parent is ready is returned at once, paired with that parent.
            if (!strictDistance) {
                if (ready.contains(parent)) {
                    return new BranchPair(from, parent);
                }
            }
        }

        if (minFrom != null) {
            return new BranchPair(minFrom, minTo);
        }

        return null;
    }

    /**
     * Tries the pair searches from strictest to loosest. The last resort pairs the first unfetched
     * branch with the main branch.
     */
    private BranchPair pickNextPair(String mainBranch, List<String> activeBranches, Set<String> ready, Map<String, String> copyParents, Map<String, Long> copyRevisions) {
        BranchPair pair;

        pair = findClosestPair(activeBranches, ready, copyParents, copyRevisions, true, true);
        if (pair != null) {
            return pair;
        }
        pair = findClosestPair(activeBranches, ready, copyParents, copyRevisions, true, false);
        if (pair != null) {
            return pair;
        }
        pair = findClosestPair(activeBranches, ready, copyParents, copyRevisions, false, true);
        if (pair != null) {
            return pair;
        }

        for (String branch : activeBranches) {
            if (ready.contains(branch)) {
                continue;
            }

            return new BranchPair(branch, mainBranch);
        }

        return null;
    }

    private void collectBranchCopies(RepoSession session, List<String> branches, long revision, Map<String, String> copyParents, Map<String, Long> copyRevisions) throws SVNException, FetchException {
        String pathPrefix = session.getPathPrefix();
        Set<String> unresolved = new HashSet<String>();

        SVNRepository repository = session.getRepository();
        for (String currentBr : branches) {
            List<SVNLogEntry> logEntries = new ArrayList<SVNLogEntry>();

            try {
                // With the start revision below the end revision and a limit of 1, the single
                // entry returned is the earliest change of the branch in that range. The branch
                // root's changed-path record there gives its copy source.
                repository.log(new String[]{currentBr}, Math.max(1, minimalRevision), revision, true, true, 1, new LogCollector(this, logEntries));
            } catch (SVNAuthenticationException e) {
                Log.logger().debug("Branch \"" + currentBr + "\" is not available, skip it");

                unresolved.add(currentBr);
            }

            if (logEntries.size() == 0) {
                continue;
            }

            Map changedPaths = ((SVNLogEntry) logEntries.get(0)).getChangedPaths();
            SVNLogEntryPath replace = (SVNLogEntryPath) changedPaths.get("/" + SvnPaths.append(pathPrefix, currentBr));

            if (replace == null) {
                continue;
            }

            String copyPath = replace.getCopyPath();
            if (copyPath != null) {
                // Changed paths start with a slash; the slash is stripped before testing whether
                // the source lies under the session prefix.
                copyPath = copyPath.substring("/".length());

                if (SvnPaths.isUnder(copyPath, pathPrefix, true)) {
                    String recognizedPath = SvnPaths.getRelativePath(pathPrefix, copyPath);
                    final long copyRevision = replace.getCopyRevision();

                    copyRevisions.put(currentBr, copyRevision);
                    copyParents.put(currentBr, recognizedPath);
                }
            }
        }

        // Unavailable branches are dropped from the list and both maps. Copy parents that pointed
        // at them are redirected to the default branch path if it is still listed, otherwise to
        // the first remaining branch.
        if (unresolved.size() > 0) {
            for (String badBranch : unresolved) {
                branches.remove(badBranch);
                copyParents.remove(badBranch);
                copyRevisions.remove(badBranch);
            }

            BranchRef trackBranch = session.getRemote().getLayout().getDefaultBranch();
            String trackRef = trackBranch == null ? null : trackBranch.getPath();

            trackRef = trackRef != null && !branches.contains(trackRef) ? null : trackRef;

            if (trackRef == null) {
                trackRef = branches.get(0);
            }

            for (Map.Entry<String, String> entry : copyParents.entrySet()) {
                if (unresolved.contains(entry.getValue())) {
                    entry.setValue(trackRef);
                }
            }
        }
    }

    /**
     * Reports every parent of the main branch as present and deletes the branch path itself, so
     * the server sends the whole branch as new content.
     */
    private void updateMainBranch(RepoSession session, EditorTarget editorTarget, boolean initial, long revision, ProgressMonitor monitor, String mainBranch) throws SVNException, FetchException {
        UpdateReporter reporter = new UpdateReporter();

        for (String parent : SvnPaths.getParents(mainBranch, 0, false)) {
            reporter.addPath(parent, revision);
        }

        reporter.deletePath(mainBranch);

        updateWithEditor(session, editorTarget, initial, Collections.emptySet(), revision, reporter, monitor);
    }

    private void updateWithEditor(RepoSession session, EditorTarget editorTarget, boolean initial, Set<PathChange> newBranches, long revision,
                                  UpdateReporter reporter, ProgressMonitor monitor) throws SVNException, FetchException {
        reporter.dump(Log.logger());

        // New branches are registered with the filtering editor before the update; cancellation is
        // checked through the monitor during editing.
        final FilteringEditor filtering = new FilteringEditor(editorTarget);
        for (PathChange newBranch : newBranches) {
            filtering.addBranch(newBranch);
        }

        ISVNEditor content = new EditorAdapter(filtering);
        ISVNEditor editor = SVNCancellableEditor.newInstance(content, new CancellableMonitor(monitor), SVNDebugLog.getDefaultLog());

        // initial is passed as the update's fourth argument, which in SVNKit's update asks the
        // server to send copy-from information.
        session.getRepository().update(revision, null, SVNDepth.INFINITY, initial, reporter, editor);
    }

    /**
     * Turns one batch of path changes into update reports. Branch paths that arrive as copies go
     * to outAdded, and deleted branch paths go to outFiltered. All other affected branches are
     * reported on the accumulator so the server sends them. Here baseRevision is the revision
     * being fetched and endRevision the one already present, and statuses records A, D, R or M per
     * branch for addRenamePaths.
     */
    private UpdateReporter collectUpdatePaths(@NotNull RepoSession session, @NotNull RepoLayout layout, @NotNull UpdateReporter accumulator, @NotNull Set<PathChange> outAdded, @NotNull Set<PathChange> outFiltered, long baseRevision, long endRevision, @NotNull PathChangeSet changeSet, boolean updateBranches, @Nullable LayoutChecker checker, boolean useProxyParent) throws FetchException {
        List<String> existingBranches = null;
        Map<String, Character> statuses = new HashMap<String, Character>();
        PathChangeSet ignored = new PathChangeSet();
        PathChangeSet all = filterLayoutEntries(changeSet, layout, ignored);
        // Changes nested under a replaced, deleted or copied ancestor are dropped, so each subtree
        // is handled once.
        Set<PathChange> collapsed = collapseNested(all);

        for (PathChange change : collapsed) {
            // Parents of significant changes and of branch roots are reported present at
            // baseRevision before any child paths are set.
            boolean major = isSignificantChange(change) ||
                    layout.getBranch(change.getPath()) != null;
            if (major) {
                for (String parent : SvnPaths.getParents(change.getPath(), 0, false)) {
                    accumulator.addPath(parent, baseRevision);
                }
            }
        }

        // A deleted branch root is filtered as-is. A deleted layout directory marks every branch
        // that existed under it in the previous revision as deleted.
        for (PathChange change : collapsed) {
            if (change.isDeleted()) {
                if (layout.getBranch(change.getPath()) != null) {
                    outFiltered.add(change);
                    statuses.put(change.getPath(), 'D');
                    continue;
                }

                try {
                    List<String> versionedBranches = listBranchesUnder(session, layout, change.getPath(), endRevision);
                    if (versionedBranches != null) {
                        for (String versionedBranch : versionedBranches) {
                            outFiltered.add(new PathChange(versionedBranch, endRevision, 'D', false));
                            statuses.put(versionedBranch, 'D');
                        }
                    }
                } catch (SVNException e) {
                    throw FetchException.fromSVNException(e);
                }
            }
        }

        // Copied layout directories that are not branch roots are handled here. Plain adds and
        // modifications are not significant and are skipped.
        for (PathChange change : collapsed) {
            if (!isSignificantChange(change) || change.isDeleted() || layout.getBranch(change.getPath()) != null) {
                continue;
            }

            final boolean added = change.isAdded();
            boolean modified = change.isModified();

            if (added || modified) {
                Log.checkNotNull(Boolean.valueOf(change.isCopied()));

                try {
                    List<String> versionedBranches = listBranchesUnder(session, layout, change.getPath(), baseRevision);
                    if (versionedBranches != null) {
                        for (String versionedBranch : versionedBranches) {
                            BranchRef branchRef = null;
                            // A copied directory maps each branch to the same place under the copy
                            // origin. Example: a change at projects/a copied from projects/b, with
                            // branch projects/a/trunk, looks up projects/b/trunk.
                            if (change.hasCopySource()) {
                                final String relativePath = SvnPaths.getRelativePath(change.getPath(), versionedBranch);
                                branchRef = layout.getBranch(SvnPaths.append(change.getOriginPath(), relativePath));
                            }

                            long revision = change.getCopyRevision();
                            if (branchRef != null && !isDirectoryAt(session, branchRef.getPath(), revision)) {
                                branchRef = null;
                            }

                            // When no source branch is found, the last branch existing in the
                            // previous revision serves as the copy source. That branch list is
                            // fetched once and reused through the rest of this method.
                            if (branchRef == null && updateBranches) {
                                if (existingBranches == null) {
                                    existingBranches = listBranches(session, layout, endRevision);
                                }
                                if (existingBranches.size() > 0) {
                                    branchRef = layout.getBranch(existingBranches.get(existingBranches.size() - 1));
                                    revision = endRevision;
                                }
                            }

                            if (branchRef != null) {
                                outAdded.add(new PathChange(versionedBranch,
                                        branchRef != null ? baseRevision : -1,
                                        branchRef != null ? branchRef.getPath() : null,
                                        revision, 'A', false));
                                statuses.put(versionedBranch, 'A');
                            } else {
                                for (String parent : SvnPaths.getParents(versionedBranch, SvnPaths.getDepth(change.getPath()), false)) {
                                    accumulator.addPath(parent, baseRevision);
                                }
                                if (useProxyParent) {
                                    accumulator.setPath(versionedBranch, baseRevision, true, SVNDepth.INFINITY);
                                } else {
                                    accumulator.deletePath(versionedBranch);
                                }
                                statuses.put(versionedBranch, 'A');
                            }
                        }
                    }
                } catch (SVNException e) {
                    throw FetchException.fromSVNException(e);
                }
            } else if (change.isReplaced()) {
                try {
                    Set<String> oldBranches = new HashSet<String>(listBranchesUnder(session, layout, change.getPath(), endRevision));
                    Set<String> newBranches = new HashSet<String>(listBranchesUnder(session, layout, change.getPath(), baseRevision));
                    Set<String> removedBranches = new HashSet<String>(oldBranches.size());
                    Set<String> addedBranches = new HashSet<String>(newBranches.size());
                    Set<String> keptBranches = new HashSet<String>(oldBranches.size());
                    removedBranches.addAll(oldBranches);
                    removedBranches.removeAll(newBranches);
                    addedBranches.addAll(newBranches);
                    addedBranches.removeAll(oldBranches);
                    keptBranches.addAll(oldBranches);
                    keptBranches.removeAll(removedBranches);

                    for (String removedBranch : removedBranches) {
                        outFiltered.add(new PathChange(removedBranch, endRevision, 'D', false));
                        statuses.put(removedBranch, 'D');
                    }

                    String replace = null;
                    if (updateBranches) {
                        if (oldBranches.size() > 0) {
                            replace = oldBranches.iterator().next();
                        }
                        if (replace == null) {
                            if (existingBranches == null) {
                                existingBranches = listBranches(session, layout, endRevision);
                            }
                            if (existingBranches.size() > 0) {
                                replace = existingBranches.get(existingBranches.size() - 1);
                            }
                        }
                    }

                    if (replace == null) {
                        for (String addedBranch : addedBranches) {
                            for (String parent : SvnPaths.getParents(addedBranch, SvnPaths.getDepth(change.getPath()), false)) {
                                accumulator.addPath(parent, baseRevision);
                            }
                            if (useProxyParent) {
                                accumulator.setPath(addedBranch, baseRevision, true, SVNDepth.INFINITY);
                            } else {
                                accumulator.deletePath(addedBranch);
                            }
                            statuses.put(addedBranch, 'A');
                        }
                    } else {
                        BranchRef branchRef = layout.getBranch(replace);
                        Log.checkNotNull(branchRef);

                        for (String addedBranch : addedBranches) {
                            outAdded.add(new PathChange(addedBranch,
                                    branchRef != null ? baseRevision : -1,
                                    branchRef != null ? branchRef.getPath() : null,
                                    endRevision, 'A', false));
                            statuses.put(addedBranch, 'A');
                        }
                    }

                    for (String keptBranch : keptBranches) {
                        for (String parent : SvnPaths.getParents(keptBranch, SvnPaths.getDepth(change.getPath()), false)) {
                            accumulator.addPath(parent, baseRevision);
                        }
                        accumulator.addPath(keptBranch, endRevision);
                        statuses.put(keptBranch, 'R');
                    }
                } catch (SVNException e) {
                    throw FetchException.fromSVNException(e);
                }
            }
        }

        // Branch roots themselves are handled here. A copy is kept as-is only when its source is
        // also a branch root; otherwise it gets the same fallback as a plain add.
        for (PathChange change : collapsed) {
            if (layout.getBranch(change.getPath()) == null) {
                continue;
            }

            if (isSignificantChange(change)) {
                if (change.isDeleted()) {
                    outFiltered.add(change);
                    statuses.put(change.getPath(), 'D');
                } else {
                    final boolean added = change.isAdded();
                    final boolean modified = change.isModified();

                    if (added || modified) {
                        boolean verified = change.hasCopySource();

                        if (verified) {
                            verified = layout.getBranch(change.getCopyPath()) != null;
                        }

                        if (verified) {
                            outAdded.add(change);
                        } else {
                            try {
                                String replace = null;

                                // The fallback copy applies only when the path is a directory in
                                // the fetched revision.
                                if (updateBranches && isDirectoryAt(session, change.getPath(), baseRevision)) {
                                    if (existingBranches == null) {
                                        existingBranches = listBranches(session, layout, endRevision);
                                    }
                                    if (existingBranches.size() > 0) {
                                        replace = existingBranches.get(existingBranches.size() - 1);
                                    }
                                }

                                if (replace != null) {
                                    BranchRef branchRef = layout.getBranch(replace);
                                    Log.checkNotNull(branchRef);

                                    outAdded.add(new PathChange(change.getPath(),
                                            branchRef != null ? baseRevision : -1,
                                            branchRef != null ? branchRef.getPath() : null,
                                            endRevision, 'A', false));
                                    statuses.put(change.getPath(), 'A');
                                } else {
                                    if (useProxyParent) {
                                        accumulator.setPath(change.getPath(), baseRevision, true, SVNDepth.INFINITY);
                                    } else {
                                        accumulator.deletePath(change.getPath());
                                    }
                                    statuses.put(change.getPath(), 'A');
                                }
                            } catch (SVNException e) {
                                throw FetchException.fromSVNException(e);
                            }
                        }
                    } else if (change.isReplaced()) {
                        accumulator.addPath(change.getPath(), endRevision);
                        statuses.put(change.getPath(), 'R');
                    }
                }
            } else {
                if (change.isAdded()) {
                    try {
                        String replace = null;
                        if (updateBranches && isDirectoryAt(session, change.getPath(), baseRevision)) {
                            if (existingBranches == null) {
                                existingBranches = listBranches(session, layout, endRevision);
                            }
                            if (existingBranches.size() > 0) {
                                replace = existingBranches.get(existingBranches.size() - 1);
                            }
                        }

                        if (replace != null) {
                            BranchRef branchRef = layout.getBranch(replace);
                            Log.checkNotNull(branchRef);

                            outAdded.add(new PathChange(change.getPath(),
                                    branchRef != null ? baseRevision : -1,
                                    branchRef != null ? branchRef.getPath() : null,
                                    endRevision, 'A', false));
                            statuses.put(change.getPath(), 'A');
                        } else {
                            if (useProxyParent) {
                                accumulator.setPath(change.getPath(), baseRevision, true, SVNDepth.INFINITY);
                            } else {
                                accumulator.deletePath(change.getPath());
                            }
                            statuses.put(change.getPath(), 'A');
                        }
                    } catch (SVNException e) {
                        throw FetchException.fromSVNException(e);
                    }
                } else if (change.isModified()) {
                    // A plain modification of a branch root is reported as present at the previous
                    // revision so that only the difference is sent.
                    accumulator.addPath(change.getPath(), endRevision);
                    statuses.put(change.getPath(), 'M');
                }
            }
        }

        if (useProxyParent) {
            addRenamePaths(layout, accumulator, baseRevision, endRevision, ignored, statuses, outAdded, checker);
        }
        return accumulator;
    }

    /**
     * Adjusts the report for changes inside branches (the ignored set) when proxy parents are
     * used. Paths are visited in path order. For each, the topmost origin the checker accepts is
     * found, the report down to it is rebuilt, and that path is then excluded. Branch roots,
     * branches being copied, branches with no status or deleted, deleted paths and paths under one
     * already handled are skipped.
     */
    private void addRenamePaths(@NotNull RepoLayout layout, @NotNull UpdateReporter reporter, long baseRevision, long endRevision, @NotNull PathChangeSet ignored, @NotNull Map<String, Character> changeMap, @NotNull Set<PathChange> added, @NotNull LayoutChecker checker) {
        Set<String> newBranches = new HashSet<String>();
        List<String> paths = new ArrayList<String>(ignored.getPaths());
        Collections.sort(paths, SVNPathUtil.PATH_COMPARATOR);

        nextPath:
        for (final String path : paths) {
            final BranchRef branchRef = layout.findBranchContaining(path);
            if (branchRef == null || branchRef.getPath().equals(path)) {
                continue;
            }

            String branchName = branchRef.getPath();

            for (PathChange change : added) {
                if (change.getPath().equals(branchName)) {
                    continue nextPath;
                }
            }

            final Character status = changeMap.get(branchName);
            if (status == null || status.charValue() == 'D' || ignored.get(path).isDeleted()) {
                continue;
            }

            for (String parent : SvnPaths.getParents(path, SvnPaths.getDepth(branchName) + 1, false)) {
                if (newBranches.contains(parent)) {
                    continue nextPath;
                }
            }

            String originPath = branchRef.getRelativePath(path);

            if (!checker.accepts(branchRef, originPath, true)) {
                continue;
            }

            // Climbs the relative origin while the checker still accepts the parent, so one
            // excluded path covers the largest accepted subtree.
            String effectiveOrigin = originPath;
            while (true) {
                final String parent = SvnPaths.getParent(effectiveOrigin);
                if (parent.isEmpty() || !checker.accepts(branchRef, parent, true)) {
                    break;
                }
                effectiveOrigin = parent;
            }

            final String effectiveBranch = SvnPaths.append(branchName, effectiveOrigin);

            // Parents are reported with the flag at baseRevision when the branch itself was added,
            // or from the first parent that was added or modified with an origin. Otherwise they
            // are reported present at endRevision.
            boolean forceCopy = status.charValue() == 'A';

            for (String relative : SvnPaths.getParents(effectiveBranch, SvnPaths.getDepth(branchName) + 1, false)) {
                if (forceCopy) {
                    reporter.setPath(relative, baseRevision, true, SVNDepth.INFINITY);
                } else {
                    PathChange change = ignored.get(relative);
                    if (change != null && (change.isAdded() || (change.isModified() && change.getOriginPath() != null))) {
                        forceCopy = true;
                        reporter.setPath(relative, baseRevision, true, SVNDepth.INFINITY);
                    } else {
                        reporter.addPath(relative, endRevision);
                    }
                }
            }

            reporter.setPath(effectiveBranch, baseRevision, false, SVNDepth.EXCLUDE);
            newBranches.add(effectiveBranch);
        }
    }

    /**
     * On a first fetch with between 1 and 16 branches, the root and each branch are reported at
     * the revision, with the flag set for every branch. With no branches or more than 16, the
     * reporter is returned unchanged.
     */
    private UpdateReporter addBranchRoots(RepoSession session, RepoLayout layout, UpdateReporter reporter, long revision) throws SVNException, FetchException {
        List<String> branches = listBranchesUnder(session, layout, "", revision);

        if (branches == null || branches.size() == 0 || branches.size() > 16) {
            return reporter;
        }

        reporter.setPath("", revision, false, SVNDepth.INFINITY);
        for (String branch : branches) {
            reporter.setPath(branch, revision, true, SVNDepth.INFINITY);
        }

        return reporter;
    }

    @NotNull
    private static PathChangeSet filterLayoutEntries(@NotNull PathChangeSet changes, @NotNull RepoLayout layout, @NotNull PathChangeSet ignored) {
        PathChangeSet filtered = new PathChangeSet();
        for (String path : changes.getPaths()) {
            final PathChange change = changes.get(path);

            if (layout.isLayoutPath(path, false)) {
                filtered.add(change);
            } else {
                BranchRef branchRef = layout.findBranchContaining(path);

                if (branchRef != null) {
                    if (changes.get(branchRef.getPath()) == null) {
                        filtered.add(new PathChange(branchRef.getPath(), change.getRevision(), 'M', false));
                    }
                    ignored.add(change);
                }
            }
        }
        return filtered;
    }

    @NotNull
    private static Set<PathChange> collapseNested(@NotNull PathChangeSet changes) {
        Map<String, PathChange> map = new HashMap<String, PathChange>();
        for (String path : changes.getPaths()) {
            PathChange change = changes.get(path);

            boolean alreadyMarked = false;
            for (String parent : SvnPaths.getParents(path, 0, false)) {
                PathChange affectingChange = map.get(parent);
                if (affectingChange == null) {
                    continue;
                }

                if (isSignificantChange(affectingChange)) {
                    alreadyMarked = true;
                    break;
                }
            }

            if (!alreadyMarked) {
                map.put(path, change);

                if (isSignificantChange(change)) {
                    Iterator<Map.Entry<String, PathChange>> iter = map.entrySet().iterator();

                    while (iter.hasNext()) {
                        Map.Entry<String, PathChange> entry = iter.next();

                        if (SvnPaths.isUnder(entry.getKey(), path, true)) {
                            iter.remove();
                        }
                    }
                }
            }
        }

        return new HashSet<PathChange>(map.values());
    }

    /**
     * A plain add or modification without copy data is not significant and does not hide nested
     * changes.
     */
    private static boolean isSignificantChange(@NotNull PathChange change) {
        return change.isReplaced() || change.isDeleted() || change.isCopied();
    }

    /**
     * Lookup failures are logged and treated as not a directory.
     */
    private boolean checkIsDirectory(RepoSession session, String branch, long rev) {
        try {
            return session.getRepository().checkPath(branch, rev) == SVNNodeKind.DIR;
        } catch (SVNException e) {
            Log.logger().warn("Unable to check whether " + branch + " is a file or directory: " + e.getMessage(), e);
            return false;
        } catch (FetchException e) {
            Log.logger().warn("Unable to check whether " + branch + " is a file or directory: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Switches one branch from its parent at proxRevision to its own URL at baseRevision. The root
     * is reported at proxRevision, and the editor is scoped to the branch path and marked as a
     * copy of the parent. The reporter is reset first, so any paths it held are discarded.
     */
    private void switchBranch(RepoSession remoteSession, EditorTarget editorTarget, UpdateReporter reporter, long baseRevision, String branch,
                              String parent, long proxRevision, ProgressMonitor monitor) throws SVNException, FetchException {

        Log.checkNotNull(parent);

        reporter.reset();
        reporter.setPath("", proxRevision, false, SVNDepth.INFINITY);

        final FilteringEditor filtering = new FilteringEditor(editorTarget);
        final PathScopedEditor scoped = new PathScopedEditor(filtering, branch);
        ISVNEditor content = new EditorAdapter(scoped);
        ISVNEditor editor = SVNCancellableEditor.newInstance(content, new CancellableMonitor(monitor), SVNDebugLog.getDefaultLog());

        filtering.openCopiedBranch(branch, false, true, parent, proxRevision);

        SwitchTarget target = remoteSession.getLocation().resolve(branch, false);

        // The update runs on a separate repository opened at the parent path, with its own
        // canceller tied to the monitor.
        SVNRepository parentRepo = remoteSession.openRepository(parent, true);
        parentRepo.setCanceller(new CancellableMonitor(monitor));

        reporter.dump(Log.logger());

        Log.logger().info("Switch from " + parentRepo.getLocation() + " to " + target);

        try {
            parentRepo.update(target.getUrl(), baseRevision, null, SVNDepth.INFINITY, reporter,
                    editor);
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() != SVNErrorCode.FS_PATH_SYNTAX) {
                throw e;
            }

            // A path syntax error is ignored unless the parent is a directory
            if (checkIsDirectory(remoteSession, parent, proxRevision)) {
                throw e;
            }
        }
    }

    /**
     * Returns true when a copy in the entry crosses the layout: an unresolvable source, a source
     * outside any branch, a branch root copied to a non-branch path, or a target outside any
     * branch. It also returns true when the source's relative path, or one of its parents, is
     * accepted by the layout flag. Paths without a copy source never count.
     */
    private boolean hasLayoutChanges(LogEntry logEntry, RepoLayout layout, EditorFlag layoutVerifyFlag) {
        if (logEntry.hasUnresolvableCopySource()) {
            return true;
        }

        PathChangeSet paths = logEntry.getChanges();
        for (String path : paths.getPaths()) {
            PathChange change = paths.get(path);
            String spotPath = change.getCopyPath();

            if (spotPath == null) {
                continue;
            }

            BranchRef branchRef = layout.findBranchContaining(spotPath);

            if (branchRef == null) {
                return true;
            } else if (layout.getBranch(spotPath) != null && layout.getBranch(path) == null) {
                return true;
            }

            if (layout.findBranchContaining(path) == null) {
                return true;
            }

            String originPath = branchRef.getRelativePath(spotPath);
            if (layoutVerifyFlag.acceptsExactly(branchRef, originPath, true)) {
                return true;
            }

            for (String parent : SvnPaths.getParents(originPath, 1, false)) {
                if (layoutVerifyFlag.accepts(branchRef, parent, false)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Nullable
    private static List<String> listBranches(@NotNull RepoSession session, @NotNull RepoLayout layout, long rev) throws SVNException, FetchException {
        return listBranchesUnder(session, layout, "", rev);
    }

    @NotNull
    private static List<String> listBranchesUnder(@NotNull RepoSession session, @NotNull RepoLayout layout, String parent, long rev) throws SVNException, FetchException {
        final Queue<String> subDirs = new LinkedList<String>();
        final List<String> result = new ArrayList<String>();

        if (isDirectoryAt(session, parent, rev)) {
            subDirs.add(parent);
        }

        while (subDirs.size() > 0) {
            for (String subDir : listDirectories(session, subDirs.remove(), rev)) {
                if (layout.getBranch(subDir) != null) {
                    result.add(subDir);
                }

                if (layout.isLayoutPath(subDir, true)) {
                    subDirs.add(subDir);
                }
            }
        }

        return result;
    }

    private static boolean isDirectoryAt(RepoSession session, String subDir, long rev) throws SVNException, FetchException {
        final SVNRepository repository = session.getRepository();

        return repository.checkPath(subDir, rev) == SVNNodeKind.DIR;
    }

    @NotNull
    @SneakyThrows
    private static List<String> listDirectories(RepoSession session, String parent, long baseRevision) {
        // Returns the immediate subdirectories joined onto parent; a path missing at that revision
        // gives an empty list instead of an error.
        final List<String> subDirs = new ArrayList<String>();

        final SVNRepository repository = session.getRepository();

        try {
            Log.logger().debug("Getting content of \"" + parent + "\" directory at revision " + baseRevision);

            Collection<SVNDirEntry> dirEntries = repository.getDir(parent, baseRevision, null, (Collection<SVNDirEntry>) null);
            if (dirEntries != null) {
                for (final SVNDirEntry entry : dirEntries) {
                    if (entry.getKind() == SVNNodeKind.DIR) {
                        subDirs.add(SvnPaths.append(parent, entry.getRelativePath()));
                    }
                }
            }
        } catch (SVNException e) {
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                return Collections.emptyList();
            }

            throw FetchException.fromSVNException(e);
        }
        return subDirs;
    }
}
