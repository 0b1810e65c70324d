/*
 * Names the single id a ContactDirEntryCollectorQuery carries; ALL carries none.
 */
package welroren.secsignerext;

public enum ContactDirQueryMode {
	ENTRY,
	GROUP,
	DIRECTORY,
	ALL,
}
