/*
 * Streams a portal folder as a zip archive. createZipDownload wraps the work in a StreamedFile, so
 * nothing is read until the file is consumed. writeZip then walks the folder tree through
 * addFolderEntries, writing the documents of each folder under a path built from the folder names,
 * and goes into subfolders only when asked.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

/**
 * Creates a zip archive of a portal folder and its content.
 */

@ServiceComponent(type = ApplicationType.PORTAL, scope = ServiceScope.REQUEST, async = false)

public class FolderZipExporter {

  @Injected
  private PortalFolderService folderService;

  @Injected
  private PortalDocumentService documentService;

  /**
   * The lambda runs only when the StreamedFile is consumed, so folders and documents are loaded at
   * that point. Checked failures surface as the unchecked SharedAccessException. The download name
   * is the raw folder name plus .zip.
   */
  public StreamedFile createZipDownload(@NotNull PortalFolder folder, boolean includingSubFolders) {
    if (folder== null) {
      throw new NullPointerException("Cannot create gzip from portal folder. Portal folder is null.");
    }
    return new StreamedFile((outputStream, closeStream) -> {
      try {
        this.writeZip(folder, includingSubFolders, outputStream, closeStream);
      } catch (IOException | SQLException | RestException e) {
        throw new SharedAccessException("Could not write folder content into the outputstream: " + e.getMessage(), e);
      }
    }, folder.getName() + ".zip");
  }

  private final void writeZip(@NotNull PortalFolder folder, boolean includeSubfolders, OutputStream out, Boolean closeStream) throws IOException, SQLException, RestException {
    ZipOutputStream zip = new ZipOutputStream(out);
    String rootZipDir = this.buildFolderEntryName(folder);
    this.addFolderEntries(folder, rootZipDir, includeSubfolders, zip);
    // finish writes the zip directory without closing the underlying stream, so with closeStream
    // false the caller's stream stays usable.
    zip.flush();
    zip.finish();
    if (ObjectUtils.isTrue(closeStream)) {
      zip.close();
    }
  }

  @NotNull
  private final String buildFolderEntryName(@NotNull PortalFolder folder) {
    // A folder without a name is named "folder-" plus its id, for example folder-42.
    String zipEntryName = StringUtil.defaultIfNull(folder.getName(), "folder-" + folder.getId());
    return toEntryNameSegment(zipEntryName);
  }

  /**
   * Keeps a name to a single path segment inside the archive. Slash and backslash become _, and a
   * bare . or .. becomes _ or __. For example, "a/b" becomes "a_b", and a null name becomes "null"
   * through String.valueOf.
   */
  @NotNull
  private static String toEntryNameSegment(String name) {
    String segment = String.valueOf(name).replace('/', '_').replace('\\', '_');
    if (".".equals(segment) || "..".equals(segment)) {
      segment = segment.replace('.', '_');
    }
    return segment;
  }

  private final void addFolderEntries(@NotNull PortalFolder folder, @NotNull String entryPath, boolean includeSubfolders, @NotNull ZipOutputStream zipOut) throws IOException, SQLException, RestException {
    this.addDocumentEntries(folder.getId(), entryPath, zipOut);
    if (includeSubfolders) {
      // Only subfolders whose restricted flag is false are exported, and the recursion applies
      // this again at each level.
      List childFolders = this.folderService.getSubFolders(folder.getId(), Boolean.FALSE);
      Iterator iterator = childFolders.iterator();

      while (iterator.hasNext()) {
        PortalFolder child = (PortalFolder) iterator.next();
        String childEntryPath = entryPath + "/" + this.buildFolderEntryName(child);
        this.addFolderEntries(child, childEntryPath, includeSubfolders, zipOut);
      }

    }
  }

  private final void addDocumentEntries(@NotNull Long folderId, String entryPath, ZipOutputStream zipOut) throws IOException, SQLException, RestException {
    List docs = this.documentService.listPortalDocumentsInFolder(folderId, Boolean.FALSE);
    Iterator iterator = docs.iterator();

    while (iterator.hasNext()) {
      PortalDocument doc = (PortalDocument) iterator.next();
      // ZipOutputStream rejects a second entry with the same name with a ZipException, so two
      // documents in one folder whose names map to the same segment stop the export.
      zipOut.putNextEntry(new ZipEntry(entryPath + "/" + toEntryNameSegment(doc.getName())));
      DocumentStorageService.getInstance().writeDocumentTo(doc, zipOut, Boolean.FALSE);
      zipOut.closeEntry();
      zipOut.flush();
    }

  }
}
