package welroren.secsignerext;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

/**
 * Class responsible for deletion of files associated with sign document by executing delete methods asynchronously.
 *
 */
public final class DocumentStoreCleaner {
    /**
     * Performs deletion of document resources associated with collection of sign documents.
     *
     * @param documents collection of sign documents.
     * @throws RestException if exception occurs during asynchronous delete call.
     */
    public static void deleteDocuments(final Collection<? extends SignDocument> documents) throws RestException {
        // A null or empty collection returns at once without scheduling any task.
        if (CollectionUtils.isNullOrEmpty(documents)) {
            return;
        }

        // Deletion runs later on the shared task executor, so the files may still exist when this
        // returns. The collection is read on that thread and should not be changed after the call.
        ServiceLocator.getInstance().getTaskExecutor().execute(() -> deleteDocumentFiles(documents));
    }

    /**
     * Deletes all files that are associated with sign document.
     *
     * @param documents collection of sign documents.
     */
    private static void deleteDocumentFiles(@NotNull final Collection<? extends SignDocument> documents) {
        for (final SignDocument document : documents) {
            deleteFile(document.getDocumentPath());
            deleteFile(document.getOrigDocumentPath());
            deleteFile(document.getSignaturePath());
        }
    }

    /**
     * Deletes {@code File} located under provided path.
     *
     * @param path filename.
     */
    private static void deleteFile(final String path) {
        // A null or empty path is skipped. The boolean returned by delete() is not checked, so a
        // missing file raises no error.
        if (StringUtil.isNullOrEmpty(path)) {
            return;
        }

        Logger.logInfo("Delete " + path + " in document store.");
        final File file = new File(path);
        file.delete();
    }

    /**
     * Deletes provided {@code SignDocument} instance together with all associated files. The removal is being done asynchronously.
     *
     * @param document document to be deleted.
     * @throws RestException if exception occurs during asynchronous delete call.
     */
    public static void deleteDocument(final SignDocument document) throws RestException {
        deleteDocuments(Collections.singletonList(document));
    }
}
