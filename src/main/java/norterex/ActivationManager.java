/*
 * Decides which license a product runs under and keeps that choice in the fields
 * licenseDescriptor, licenseFile and evaluationHolder, which only applyLicense writes.
 * evaluateLicense drives most paths: it validates a local license file, may try a fallback
 * license, and else accepts an evaluation file that lasts seven days. Licenses reach disk through
 * installLicense, which keeps at most three backups, or through an on-premise server whose URL
 * comes from settings or a ".url" file saved next to the license. initListeners must run before
 * initRequester, because the requester takes the listener fields when it is built. The
 * requester-based methods need initRequester first.
 */
package norterex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActivationManager {
    /**
     * Each setting is in seconds and is multiplied by 1000, so a value of 60 becomes 60000 ms.
     */
    private static final long initialDelayMillis = 1000L * Settings.getInt("debug.activationManager.activation.initialDelay", 0, 60, 60);
    private static final long periodicDelayMillis = 1000L * Settings.getInt("debug.activationManager.activation.periodicDelay", 0, 86400, 86400);
    private static final long errorDelayMillis = 1000L * Settings.getInt("debug.activationManager.activation.errorDelay", 0, 300, 300);
    private static final long fetchDelayMillis = 1000L * Settings.getInt("debug.activationManager.activation.fetchDelay", 0, 86400, 86400);
    private static final long onPremiseDelayMillis = 1000L * Settings.getInt("debug.activationManager.onPremiseLicense.delay", 0, 86400, 86400);

    private final String productCode;
    private final LicenseLocation licenseLocation;
    private final ProductContext productContext;

    final MachineId machineId;
    private final HttpClientFactory httpClientFactory;
    private final EvaluationParser evaluationParser;

    LicenseListener licenseListener;
    private LicenseObserver observer;
    private ErrorHandler errorHandler;
    private LicenseRequester licenseRequester;
    private ActivationListener listener;

    /**
     * licenseState is only stored and returned here. The other three fields stay null until
     * applyLicense accepts a license or an evaluation.
     */
    private LicenseState licenseState;
    private LicenseDescriptor licenseDescriptor;
    private @Nullable LicenseFile licenseFile;
    @Nullable EvaluationHolder evaluationHolder;

    public ActivationManager(@NotNull String productCode, @NotNull LicenseLocation licenseLocation, @NotNull ProductContext productContext) {
        this.productCode = productCode;
        this.licenseLocation = licenseLocation;
        this.productContext = productContext;
        this.machineId = MachineId.detect();
        this.httpClientFactory = HttpClientFactory.create();
        this.evaluationParser = EvaluationParser.create(
            productCode,
            productContext.getVersion(),
            productContext.getEdition(),
            this.machineId,
            this.httpClientFactory
        );
    }

    /**
     * Call this before initRequester, which passes these fields to the LicenseRequester
     * constructor; called later, the requester would get nulls.
     */
    public final void initListeners(
        @NotNull LicenseListener listener,
        @NotNull LicenseObserver observer,
        @NotNull ErrorHandler errorHandler
    ) {
        this.licenseListener = listener;
        this.observer = observer;
        this.errorHandler = errorHandler;
    }

    public final void initRequester(@NotNull Executor executor) {
        // The licenseServerUrl setting overrides the default endpoint, which has the product name
        // appended.
        String url = Settings.getString("licenseServerUrl", "https://api.license-vendor.example/api/licenses?requestLicense&product=" + ProductNames.getProductName());
        licenseRequester = new LicenseRequester(url, licenseLocation, licenseListener, observer, executor, errorHandler);
    }

    public final @Nullable String getLicenseContent() {
        // loadLicense(true) drops a license that has a restriction, so such a license gives null
        // content here.
        LicenseFile licenseFile = this.loadLicense(true);
        return licenseFile != null ? licenseLocation.toText(licenseFile) : null;
    }

    public final boolean isActive() {
        if (licenseDescriptor == null) {
            return false;
        }
        // The stored descriptor is validated again on every call, so an evaluation still in its
        // period counts as active.
        LicenseStatus status = licenseLocation.validate(licenseDescriptor);
        return status == LicenseStatus.valid || status == LicenseStatus.validLimited || status == LicenseStatus.evaluation;
    }

    /**
     * Only a valid on-premise result returns early; any other result is logged, and the local
     * license file is evaluated instead.
     */
    public final @NotNull LicenseStatus resolveOnPremiseStatus(@Nullable String clientIp) {
        String url = readOnPremiseUrl();
        if (url != null) {
            LicenseStatus status = fetchOnPremiseLicense(clientIp, url).status;
            if (status == LicenseStatus.valid) {
                return status;
            } else {
                getLogger().debug("Failed to fetch on-premise license (code=" + status.getCode() + ")");
            }
        }
        return evaluateLicenseFile();
    }

    public final @NotNull ActivationResult<LicenseStatus> fetchOnPremiseLicense(@Nullable String clientIp, @NotNull String url) {
        try {
            LicenseFile licenseFile = LicenseServerClient.create(url, productCode, productContext.getVersion(),
                productContext.getBuild(), productContext.getEdition(), machineId, httpClientFactory, licenseLocation
            ).requestLicense(clientIp);

            // evaluateLicense may apply the fetched license. The URL is saved only after the
            // request and evaluation succeed, so readOnPremiseUrl finds it on later runs.
            LicenseStatus status = evaluateLicense(licenseFile);
            Files.writeString(getOnPremiseUrlPath(), url);

            Date expire = licenseFile.getDescriptor().getExpiration();
            String expireString = expire != null
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(expire)
                : "<null>";
            getLogger().info("On-premise licenses updated; valid until " + expireString);
            // Empty title and message mark success; the error results below fill both.
            return new ActivationResult<>(status, "", "");
        } catch (ServerRejectedException e) {
            getLogger().error(e.getMessage());
            return new ActivationResult<>(LicenseStatus.error, "Failed to fetch license file.",
                "The server has rejected access. This usually indicates that you are not (yet)" +
                    " allowed to use " + ProductNames.getProductName());
        } catch (LicenseException | IOException | LicenseInvalidException e) {
            getLogger().error(e.getMessage());
            return new ActivationResult<>(LicenseStatus.error, "Failed to fetch license file.",
                    "Please verify that the specified URL is correct or contact your administrator.");
        }
    }

    public void registerOnPremiseLicense(@NotNull String url) throws LicenseException {
        LicenseServerClient client = LicenseServerClient.create(url, productCode, productContext.getVersion(),
            productContext.getVersion(), productContext.getEdition(), machineId, httpClientFactory, licenseLocation);
        client.register();
    }

    public boolean hasOnPremiseUrl() {
        return getOnPremiseServerUrl() != null;
    }

    /**
     * A missing or unparsable file gives null here, and evaluateLicense then tries the fallback
     * license and the evaluation file.
     */
    public final @NotNull LicenseStatus evaluateLicenseFile() {
        LicenseFile licenseFile = null;
        try {
            licenseFile = licenseLocation.parse(new FileLicenseSource(licenseLocation.getLicensePath()));
        } catch (IOException | LicenseParseException e) {
            // ignore
        }
        return evaluateLicense(licenseFile);
    }

    /**
     * Validation runs before the disk is touched, so an invalid file never replaces the current
     * one. evaluateLicense maps validLimited to valid, so both are accepted.
     */
    public final @NotNull LicenseStatus installLicense(@NotNull LicenseFile licenseFile) throws LicenseInvalidException {
        var path = licenseLocation.getLicensePath();
        LicenseStatus status = evaluateLicense(licenseFile);
        if (status != LicenseStatus.valid) {
            throw new LicenseInvalidException("License file is not valid.",
                "The specified/retrieved license file is not valid.");
        }

        try {
            if (Files.exists(path)) {
                // Keep last 3 replaced licenses
                String replacedDir = new SimpleDateFormat("yyMMdd-HHmmss").format(new Date());
                // The temp file only reserves a unique name. It is deleted again so that the move
                // can take that name.
                Path backup = IoUtils.createTempFile("license-replaced-" + replacedDir + "-", null, path.getParent());
                FileOps.delete(backup);

                FileOps.move(path, backup);

                var backups = new ArrayList<Path>();
                var backupCandidates = Files.list(path.getParent()).toList();
                for (var candidate : backupCandidates) {
                    String fileName = candidate.getFileName().toString();
                    if (fileName.startsWith("license-replaced-")) {
                        backups.add(candidate);
                    }
                }

                // Backups are sorted newest first by modification time, and the tail is trimmed:
                // with five backups, the two oldest are deleted.
                backups.sort((a, b) -> -Long.compare(FileOps.lastModified(a), FileOps.lastModified(b)));
                while (backups.size() > 3) {
                    FileOps.delete(backups.remove(backups.size() - 1));
                }
            }

            // This overwrites the license path, which the move above has emptied when a license
            // was already there.
            try (var licenseOut = Files.newOutputStream(path)) {
                IoUtils.copy(new ByteArrayInputStream(licenseFile.getBytes()), licenseOut);
            }
        } catch (IOException e) {
            getLogger().error("Failed to write license file " + path, e);
            throw new LicenseInvalidException("Failed to write the license file.",
                "Maybe you don't have the necessary permissions to write to '" +
                    PathFormatter.format(path.getParent()) + "'?");
        }

        return status;
    }

    /**
     * loadLicense(false) keeps restricted licenses, so missing means neither the main path nor the
     * alternative path holds a file.
     */
    public @NotNull LicenseStatus refreshLicenseInBackground() {
        LicenseFile licenseFile = loadLicense(false);
        if (licenseFile == null) {
            return LicenseStatus.missing;
        }

        // The refresh is asynchronous. The callback installs the new file, and a failed install is
        // only logged by its title.
        licenseRequester.refresh(refreshedLicenseFile -> {
            try {
                installLicense(refreshedLicenseFile);
            } catch (LicenseInvalidException e) {
                getLogger().error(e.title);
            }
        }, licenseFile);
        // keep existing license, the newer license will be installed upon successful server response
        return evaluateLicenseFile();
    }

    /**
     * Once a descriptor is held, a descriptor of another type is silently ignored. A passed null
     * evaluation clears evaluationHolder.
     */
    protected void applyLicense(@NotNull LicenseDescriptor descriptor, @Nullable LicenseFile licenseFile, @Nullable EvaluationLicense evaluationLicense) {
        // The license can be initialized multiple times. A new initialization must not change the type of the license.
        if (this.licenseDescriptor == null || this.licenseDescriptor.getType() == descriptor.getType()) {
            this.licenseDescriptor = descriptor;
            this.licenseFile = licenseFile;
            this.evaluationHolder = evaluationLicense != null ? new EvaluationHolder(evaluationLicense) : null;
        }
    }

    /**
     * The main license path is tried first, then the alternative path. With reportExpired true, a
     * license whose descriptor has a restriction yields null.
     */
    public final @Nullable LicenseFile loadLicense(boolean reportExpired) {
        LicenseFile licenseFile = licenseLocation.load(licenseLocation.getLicensePath());
        if (licenseFile == null) {
            licenseFile = licenseLocation.load(licenseLocation.getAlternativeLicensePath());
        }
        if (licenseFile == null) {
            return null;
        }
        if (reportExpired && licenseFile.getDescriptor().getRestriction() != null) {
            return null;
        }
        return licenseFile;
    }

    public final @Nullable Path getLicenseFilePath() {
        return licenseLocation.findLicensePath();
    }

    public final @NotNull ActivationListener getListener() {
        return listener;
    }

    public final void setListener(@NotNull ActivationListener listener) {
        this.listener = listener;
    }

    protected final @NotNull LicenseDescriptor getLicenseDescriptor() {
        return licenseDescriptor;
    }

    protected final @Nullable LicenseFile getLicenseFile() {
        return licenseFile;
    }

    @Deprecated
    public final LicenseListener getLicenseListener() {
        return licenseListener;
    }

    public ActivationRequest newActivationRequest() {
        return new ActivationRequest(this, licenseDescriptor);
    }

    /**
     * installLicense throws unless the license is valid. The re-check below runs only when no
     * descriptor is held after installing.
     */
    public final void installAndVerify(@NotNull LicenseFile licenseFile) throws LicenseInvalidException {
        installLicense(licenseFile);
        if (licenseDescriptor != null) {
            return;
        }
        // re-verify license to detect corrupted file
        var status = evaluateLicenseFile();
        if (status != LicenseStatus.valid && status != LicenseStatus.validLimited) {
            throw new LicenseInvalidException("The license file seems to be invalid.",
                "Please exit " + ProductNames.getProductName() + " and retry. If that fails, please contact the support at " + ProductNames.getSupportAddress() + ".");
        }
    }

    /**
     * Writes the evaluation bytes to the "evaluation" file in the license directory, which
     * readEvaluationLicense reads later.
     */
    public final void installEvaluation(@NotNull EvaluationLicense evaluation) throws LicenseInvalidException {
        Path path = getEvaluationPath();
        try (var evaluationOut = Files.newOutputStream(path)) {
            IoUtils.copy(new ByteArrayInputStream(evaluation.getBytes()), evaluationOut);
        } catch (IOException e) {
            throw new LicenseInvalidException("Failed to write the evaluation file.",
                "Maybe you don't have the necessary permissions to write to '" +
                    PathFormatter.format(path.getParent()) + "'?");
        }
        try {
            Path licenseFilePath = licenseLocation.getLicensePath();
            // A zero-length license file is removed so it is not parsed as a license. Larger files
            // stay in place.
            if (Files.isRegularFile(licenseFilePath) && Files.size(licenseFilePath) == 0) {
                Files.deleteIfExists(licenseFilePath);
            }
        } catch (IOException e) {
            getLogger().debug("Failed to delete license file: " + e.getMessage());
        }
        LicenseStatus status = evaluateLicenseFile();
        // A valid license on disk makes the status valid rather than evaluation, so this also
        // throws in that case.
        if (status != LicenseStatus.evaluation) {
            throw new LicenseInvalidException("The received evaluation license seems to be invalid.",
                "Please exit " + ProductNames.getProductName() + " and retry. If that fails, please contact the support at " + ProductNames.getSupportAddress() + ".");
        }
    }

    public final @NotNull LicenseView getLicenseView(@Nullable LicenseStatus status) {
        // No license is loaded for a null, error or evaluationExpired status, so the view is built
        // without a file.
        LicenseFile licenseFile = status != null && status != LicenseStatus.error && status != LicenseStatus.evaluationExpired
            ? loadLicense(false)
            : null;
        return licenseRequester.createView(licenseFile);
    }

    public final @NotNull LicenseState getLicenseState() {
        return this.licenseState;
    }

    public final void setLicenseState(@NotNull LicenseState licenseState) {
        this.licenseState = licenseState;
    }

    public final void activateWithKey(@NotNull LicenseKey licenseKey, @NotNull ProgressListener progress) {
        licenseRequester.activate(evaluationParser, licenseKey, progress);
    }

    public final void runLicenseRefresh(NotificationSink sink) {
        // Only professional licenses are refreshed, on the requester's executor.
        if (newActivationRequest().getType() == LicenseType.professional) {
            LicenseRefreshTask refreshTask = new LicenseRefreshTask(sink, licenseListener, licenseRequester, this);
            licenseRequester.getExecutor().execute(refreshTask::run);
        }
    }

    public final @Nullable EvaluationHolder getEvaluationHolder() {
        return evaluationHolder;
    }

    /**
     * The first check runs after initialDelayMillis. A valid result reschedules after
     * periodicDelayMillis and an invalid one after errorDelayMillis. A null result does not
     * reschedule, which ends the checks.
     */
    public void scheduleActivationCheck(@Nullable String clientIp, @NotNull Executor executor) {
        // Periodically check whether the license is still valid.
        Scheduler.scheduleRepeated(initialDelayMillis, (Consumer<Scheduler>) cl -> executor.execute(() -> {
            Boolean activationValid = checkActivation(clientIp, fetchDelayMillis);
            if (activationValid == null) {
                return;
            }
            boolean valid = activationValid;
            cl.setNextDelay(valid ? periodicDelayMillis : errorDelayMillis);
            cl.reschedule();
        }));
    }

    public void scheduleOutdatedCheck(@Nullable String clientIp, @NotNull Executor executor, @NotNull NotificationSink sink) {
        // Without an on-premise URL in settings or in the saved file, nothing is scheduled.
        // Otherwise the check runs once after onPremiseDelayMillis.
        if (readOnPremiseUrl() == null) {
            return;
        }
        Scheduler.scheduleDelayed(onPremiseDelayMillis, () -> executor.execute(() -> {
            // Refreshes the license first, so the checks below read the descriptor that is current
            // after fetching.
            resolveOnPremiseStatus(clientIp);

            if (!licenseDescriptor.isOnPremise()) {
                return;
            }

            Date issuedAt;
            try {
                issuedAt = licenseDescriptor.getProperties().getDate("IssuedAt", true);
            } catch (LicenseParseException e) {
                return;
            }
            int warningDays = Settings.getInt("license.onPremise.issueAtWarning", 0, 100, 30);
            // No warning is shown for a certificate issued recently: with 30 warning days, a
            // certificate issued 10 days ago returns here. A missing IssuedAt date does not stop
            // the warning.
            if (issuedAt != null && ChronoUnit.DAYS.between(issuedAt.toInstant(), new Date().toInstant()) < warningDays) {
                return;
            }

            Date expire = licenseDescriptor.getExpiration();
            if (expire == null) {
                return;
            }

            new OutdatedLicenseNotification(this, "on-premise-license-outdated", null,
                "Your license certificate is outdated.", NotificationSeverity.WARNING, null, true, sink, expire).show();
        }));
    }

    public @NotNull List<MachineIdEntry> getMachineIds() {
        return machineId.getIds();
    }

    public final @NotNull HttpClientFactory getHttpClientFactory() {
        return httpClientFactory;
    }

    /**
     * A restricted license that is not valid is returned as is, and so is a blocked one. Neither
     * gets a fallback or an evaluation.
     */
    private @NotNull LicenseStatus evaluateLicense(@Nullable LicenseFile licenseFile) {
        LicenseStatus status = null;
        if (licenseFile != null) {
            status = licenseLocation.validate(licenseFile.getDescriptor());
        }
        if (licenseFile != null && licenseFile.getDescriptor().getRestriction() != null && status != LicenseStatus.valid) {
            return status;
        }
        if (status == LicenseStatus.blocked) {
            return status;
        }

        // A missing, expired or notApplicable license is replaced by a fallback when one is found.
        if (licenseFile == null || status == LicenseStatus.expired || status == LicenseStatus.notApplicable) {
            var licenseAndStatus = licenseLocation.findFallbackLicense(null);
            if (licenseAndStatus != null) {
                licenseFile = licenseAndStatus.first;
                status = licenseAndStatus.second;
            }
        }

        // Both valid and validLimited are reported as valid after the license is applied.
        if (licenseFile != null && (status == LicenseStatus.valid || status == LicenseStatus.validLimited)) {
            applyLicense(licenseFile.getDescriptor(), licenseFile, null);
            return LicenseStatus.valid;
        }

        var evaluation = readEvaluationLicense();
        if (evaluation == null) {
            return LicenseStatus.missing;
        }

        var livingFrom = evaluation.getStartDate();
        var now = System.currentTimeMillis();
        // 604800000 ms is seven days, so an evaluation started at time T expires at T + 7 days.
        var livingUntil = livingFrom.getTime() + 604800000L;
        if (now > livingUntil) {
            return LicenseStatus.evaluationExpired;
        }

        // The deadline passed on is three days (259200000 ms) after the evaluation ends.
        LicenseClock.setDeadline(livingUntil + 3 * 86400_000L);
        applyLicense(licenseLocation.createEvaluationDescriptor(livingFrom, new Date(livingUntil)), null, evaluation);
        return LicenseStatus.evaluation;
    }

    /**
     * The setting wins over the saved file. A missing file gives null quietly, and other read
     * errors are logged before returning null.
     */
    private @Nullable String readOnPremiseUrl() {
        String url = getOnPremiseServerUrl();
        if (url != null) {
            return url;
        }
        try {
            return Files.readString(getOnPremiseUrlPath());
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * A license file named L gives L.url in the same directory.
     */
    private Path getOnPremiseUrlPath() {
        Path path = licenseLocation.getLicensePath();
        return path.getParent().resolve(path.getFileName().toString() + ".url");
    }

    /**
     * Returns null when there is no license file or the license is on-premise, which stops the
     * scheduled checks. Otherwise it returns true when the cached response is still valid and was
     * checked less than `time` ms ago; with the default fetch delay that is 24 hours. Otherwise a
     * new activation is requested and written to disk.
     */
    private @Nullable Boolean checkActivation(@Nullable String clientIp, long time) {
        if (licenseFile == null) {
            return null;
        } else if (licenseFile.getDescriptor().isOnPremise()) {
            return null;
        } else {
            ActivationClient client = ActivationClient.create(productCode, productContext.getVersion(),
                productContext.getEdition(), machineId, httpClientFactory);
            Path path = getActivationPath();
            boolean recentlyValid = false;
            try {
                ActivationResponse response = client.readResponse(path);
                Date now = new Date();
                recentlyValid = response != null && response.getValidUntil().after(now);
                boolean recentlyChecked = response != null && response.getCheckedAt().getTime() > now.getTime() - time;
                if (recentlyValid && recentlyChecked) {
                    return true;
                }
            } catch (LicenseException e) {
                getLogger().debug(e.getMessage());
            }
            try {
                Files.write(path, client.requestActivation(clientIp, licenseFile).getBytes());
                return true;
            } catch (LicenseException | IOException e) {
                getLogger().debug(e.getMessage());
                // A failed request still counts as valid while the cached response has not
                // expired.
                return recentlyValid;
            }
        }
    }

    /**
     * Both a missing file and an unreadable or unparsable file give null, which evaluateLicense
     * reports as missing.
     */
    private @Nullable EvaluationLicense readEvaluationLicense() {
        try {
            Path path = getEvaluationPath();
            byte[] data = Files.readAllBytes(path);
            return evaluationParser.parse(data);
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException | LicenseException e) {
            getLogger().debug(e.getMessage());
            return null;
        }
    }

    private @NotNull java.nio.file.Path getEvaluationPath() {
        return licenseLocation.getDirectory().resolve("evaluation");
    }

    private @NotNull java.nio.file.Path getActivationPath() {
        return licenseLocation.getDirectory().resolve("activation");
    }

    private static @Nullable String getOnPremiseServerUrl() {
        return Settings.getString("opLicenseServer.url", (String) null);
    }

    private static Logger getLogger() {
        return LoggerFactory.getLogger("sc.license.activationManager");
    }
}
