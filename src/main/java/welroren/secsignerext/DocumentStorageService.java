package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

@SuppressWarnings("javadoc")
public class DocumentStorageService {

    @FunctionalInterface
    private static interface StreamFactory {

        @NotNull
        InputStream createStream(final ByteCodec bco) throws FileNotFoundException, RestException;
    }

    /**
     * Built on first call. A ServiceException from the constructor becomes an unchecked
     * IllegalArgumentException and instance stays null, so the next call tries again.
     */
    public static synchronized DocumentStorageService getInstance() {
        if (instance == null) {
            try {
                instance = new DocumentStorageService();
            } catch (final ServiceException e) {
                throw new IllegalArgumentException("Cannot create instance of DocumentStorageService: " + e.getMessage(), e);
            }
        }
        return instance;
    }

    /**
     * Also creates the singleton, so this can throw IllegalArgumentException instead of returning
     * false.
     */
    public static boolean isStoreAvailable() {
        return getInstance().getStore() != null;
    }

    private static DocumentStorageService instance;
    protected RequestContext config;
    protected String contentDirectory;
    private int storageMode;
    private boolean encrypted = false;
    private SignerService store;
    private boolean threadsStarted = false;

    /**
     * Creates a new instance of {@link DocumentStorageService}
     * for the current context.
     *
     * @throws ServiceException Thrown if the instance of
     *                          {@link DocumentStorageService} couldn't be
     *                          created.
     */
    private DocumentStorageService() throws ServiceException {
        this.config = RequestContext.current();
        contentDirectory = this.config.getServerConfig().getContentDirectory();

        // storage modes: 1 no external store, 2 encrypted file system, 3 S3, 4 unencrypted file system
        if (config.getLicence() != null && config.getLicence().isPortalEnabled()) {
            storageMode = config.getServerConfig().getStorageMode();
            encrypted = config.getServerConfig().isEncrypted();
        } else {
            storageMode = 1;
            encrypted = false;
        }

        // prepare document store
        if (contentDirectory == null && 1 != storageMode) {
            throw new ServiceException("Cannot start DocumentStorageService with storage location in filesystem or S3."
                    + " No document content directory provided.");
        }

        if (contentDirectory == null || 1 == storageMode) {
            Logger.logInfo("DocumentStorageService will not store document in an external filestore since no"
                    + " content file directory was specifified in the properties.");
        } else {
            Logger.logInfo("DocumentStorageService will store document in an external filestore in the"
                    + " content file directory '" + contentDirectory + "'");
            // S3 needs both mode 3 and encryption. Any other encrypted setup uses the file system
            // store; anything unencrypted uses the directory store.
            if (3 == storageMode && encrypted) {
                //check if configuration is for using s3 store
                Logger.logInfo("Create PortalLargeMimePartS3Store to store the document encrypted in Amazon AWS S3 objects.");
                this.store = new PortalS3Store(config, this.contentDirectory);

            } else if (encrypted) {
                // Use encrypted files system store.
                Logger.logInfo("Create PortalLargeMimePartFileSystemStore to store the document encrypted in content file directory.");
                this.store = new PortalFileSystemStore(config, this.contentDirectory);
                // Rewrites the configured mode so getStorageMode reports the store actually built.
                // For example, configured 3 with encrypted false ends up as 4.
                this.storageMode = 2;
            } else {
                // Use unencrypted files system store.
                Logger.logInfo("Create LargeMimePartFileSystemStore to store the document unencrypted in content file directory.");
                this.store = new DirectoryContentStore(contentDirectory);
                this.storageMode = 4;
            }
        }
    }

    /**
     * Gets the document store.
     *
     * @return The document store. May be {@code null}.
     */
    public SignerService getStore() {
        return store;
    }

    /**
     * Gets the storage mode of the document store.
     *
     * @return The storage mode.
     */
    public int getStorageMode() {
        return storageMode;
    }

    /**
     * Gets the file system directory that stores the files.
     *
     * @return The content directory. May be {@code null}.
     */
    final String getContentDirectory() {
        return contentDirectory;
    }

    /**
     * Adds the specified DER encoded public encryption key to the encrypting file store.
     *
     * @param clientId            The client id.
     * @param publicKeyDerEncoded The asymmetric key.
     * @return The value returned by the file store.
     * @throws CryptoException Thrown if the store cannot handle encryption.
     */
    public int addEncryptionKey(String clientId, byte[] publicKeyDerEncoded) throws CryptoException {
        // Only the encrypting file system store accepts keys. The S3 store, the directory store
        // and no store all end in this exception.
        if (!(store instanceof PortalFileSystemStore)) {
            throw new CryptoException("Cannot pool file encryption key. The external store cannot handle encryption.");
        }
        return ((PortalFileSystemStore) store).addEncryptionKey(clientId, publicKeyDerEncoded);
    }

    /**
     * Allowed once only. The flag is set before the readiness check, so a second call throws even
     * when there was no store to start.
     */
    public synchronized void startThreads() {
        if (threadsStarted) {
            throw new IllegalStateException("Cannot call DocumentStorageService.startThreads again.");
        }
        threadsStarted = true;
        if (this.store == null || !this.store.isReady()) {
            return;
        }

        if (this.store instanceof PortalFileSystemStore) {
            ((PortalFileSystemStore) this.store).startThreads();
        }

        if (this.store instanceof PortalS3Store) {
            ((PortalS3Store) this.store).startThreads();
        }
    }

    @NotNull
    public HttpContent getDocumentContent(@NotNull final PortalDocument portalDocument) throws RestException, IOException {
        final HttpContent result = loadDocumentContent(portalDocument);
        // Content read through a stream is copied fully into memory here; any other content is
        // returned as it is.
        if (!(result instanceof DownloadableFile)) {
            return result;
        }

        final byte[] bytes;
        try (final InputStream in = ((DownloadableFile) result).getInputStream()) {
            bytes = StreamCopier.readAll(in);
        }
        return new HttpContent(bytes, result.getContentType());
    }

    @NotNull
    public HttpContent loadDocumentContent(@NotNull final PortalDocument doc) throws FileNotFoundException, RestException {
        Objects.requireNonNull(doc, "Cannot load document portal content. Portal document is null.");
        // The stream is opened now, while loading, not when the content is first read.
        return wrapContent(ByteCodec.of(doc), this::openStream);
    }

    public void writeDocumentTo(@NotNull final PortalDocument doc, final OutputStream out, final Boolean close) throws FileNotFoundException, IOException, RestException {
        Objects.requireNonNull(doc, "Cannot write document portal to stream. Portal document is null.");
        // in is always closed. out is always flushed but closed only when close says so. Content
        // kept in the document row itself (no external store) is written from there.
        try (final InputStream in = doc.getDocument() != null ? new ByteArrayInputStream(doc.getDocument()) : openStream(ByteCodec.of(doc))) {
            StreamCopier.copy(in, out);
            out.flush();
            if (ObjectUtils.isTrue(close)) {
                out.close();
            }
        }
    }

    /**
     * With no store configured, storing always fails.
     */
    public void storeDocument(final HttpContent doc, final PortalDocument pdoc) throws ServiceException, RestException {
        if (this.store != null) {
            this.store.addSignature(doc, ByteCodec.of(pdoc), true);
            return;
        }
        throw new RestException("Database storage not implemented yet for portal documents.");
    }

    @NotNull
    private final HttpContent wrapContent(@NotNull final ByteCodec bco, @NotNull final StreamFactory factory) throws FileNotFoundException, RestException {
        Objects.requireNonNull(bco, "Cannot wrap portal document stream in file content. Portal document TO is null.");
        Objects.requireNonNull(factory, "Cannot wrap portal document stream in file content. StreamCreator is null.");
        return new DownloadableFile(factory.createStream(bco), bco.getLength(), bco.getMimeType());
    }

    private final InputStream openStream(@NotNull final ByteCodec bco) throws FileNotFoundException, RestException {
        Objects.requireNonNull(bco, "Cannot get document portal stream. Portal document TO is null.");
        // Zero-length documents never reach the store, so they can be read even when no store is
        // configured.
        if (bco.getLength() == 0L) {
            //show empty stream (may happen when user accepts an empty document)
            return new ByteArrayInputStream(new byte[0]);

        }
        if (this.store == null) {
            throw new RestException("Database storage not implemented yet for portal documents.");
        }
        return this.store.openStream(bco);

    }
}
