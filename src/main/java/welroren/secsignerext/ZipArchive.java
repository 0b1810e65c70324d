package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of a ZIP archive held in memory: read at once from the archive's bytes, then listed by
 * name in archive order and read by name. Directories are left out.
 */
public class ZipArchive {

	private final Map<String, byte[]> entries = new LinkedHashMap<>();

	/**
	 * Reads all files of the archive.
	 *
	 * @throws IOException when the data is no readable ZIP archive.
	 */
	public ZipArchive(byte[] data) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					entries.put(entry.getName(), zip.readAllBytes());
				}
				zip.closeEntry();
			}
		}
	}

	/** The names of the files, in archive order. */
	public Iterator<String> iterator() {
		return entries.keySet().iterator();
	}

	/** The content of the named file, or null if the archive has none of this name. */
	public byte[] getEntryBytes(String name) {
		return entries.get(name);
	}

	/** Drops the files read. */
	public void close() {
		entries.clear();
	}
}
