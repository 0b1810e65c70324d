package welroren.secsignerext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The files of a zip or jar archive (images, theme files, translations), read once into memory and
 * looked up by their path inside the archive.
 */
public class ImageResources {
	private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

	/**
	 * @param zipPath path of the archive on disk.
	 */
	public ImageResources(String zipPath) throws IOException {
		try (InputStream in = new FileInputStream(zipPath)) {
			read(in);
		}
	}

	/**
	 * @param zipData the archive's bytes.
	 */
	public ImageResources(byte[] zipData) throws IOException {
		read(new ByteArrayInputStream(zipData));
	}

	private void read(InputStream in) throws IOException {
		final ZipInputStream zip = new ZipInputStream(in);
		ZipEntry entry;
		final byte[] buffer = new byte[8192];
		while (null != (entry = zip.getNextEntry())) {
			if (entry.isDirectory()) {
				continue;
			}
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			int n;
			while ((n = zip.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			entries.put(normalize(entry.getName()), out.toByteArray());
		}
	}

	/** Leading slashes and backslashes do not matter when looking an entry up. */
	private static String normalize(String name) {
		String s = name.replace('\\', '/');
		while (s.startsWith("/")) {
			s = s.substring(1);
		}
		return s;
	}

	/**
	 * @return the entry's content, or null if the archive has no such file.
	 */
	public HttpContent getEntry(String name) {
		if (null == name) {
			return null;
		}
		final byte[] data = entries.get(normalize(name));
		return null == data ? null : new HttpContent(data, name);
	}

	/**
	 * @return the paths of the files in the archive.
	 */
	public java.util.Set<String> getEntryNames() {
		return java.util.Collections.unmodifiableSet(entries.keySet());
	}

	public boolean hasEntry(String name) {
		return null != name && entries.containsKey(normalize(name));
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}
}
