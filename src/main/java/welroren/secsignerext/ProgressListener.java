/*
 * Callback that receives byte counts and a percentage as progress is reported.
 */
package welroren.secsignerext;

public interface ProgressListener {

    void onProgress(int bytes, int totalBytes, float percentage);

}
