/*
 * Hashes a sign document into a fresh HashUtils: from the file at the document path when one is
 * set, otherwise from the in-memory document bytes. When neither exists, the hash is returned
 * without any input.
 */
package welroren.secsignerext;

import java.io.FileInputStream;
import java.io.IOException;

@ServiceComponent(type = ApplicationType.IDSERVER, scope = ServiceScope.STATELESS, async = false)
public class StorageFileDocumentHasher implements DocumentHasher {

  @Override
  public HashUtils hashDocument(SignDocument doc) {
    HashUtils result = new HashUtils();

    String storageId = doc.getDocumentPath();

    if (null != storageId) {
      Logger.logSevere("Reading the document from the storage file " + storageId + " to compute its hash for the workflow history.");
      FileInputStream in = null;

      try {
        in = new FileInputStream(storageId);
        // Passing result as the only hash algorithm feeds every byte read from the file into it.
        StreamCopier.copy(in, null, new HashAlgorithm[]{result});

      } catch (IOException e) {
        Logger.logStackTrace(e);
        Logger.logError("Could not read the workflow document with ID " + doc + " from " + storageId + " to compute its hash: " + e.getMessage());
        // Read failures are not swallowed; the caller gets an IllegalStateException instead of a
        // partial hash.
        throw new IllegalStateException("Could not compute the hash of the workflow document from " + storageId, e);

      } finally {
        if (null != in) {
          try {
            // A failed close is only logged, so the finished hash is still returned.
            in.close();
          } catch (IOException e) {
            Logger.logStackTrace(e);
            Logger.logError("Could not close the FileInputStream after computing the hash over the workflow document with ID " + doc.getId() + " from " + storageId + ": " + e.getMessage());
          }
        }
      }

    } else {
      //no storage file, hash the document bytes if present
      if (doc.getDocumentBytes() != null) {
        result.update(doc.getDocumentBytes());
      }
    }

    return result;
  }

}
