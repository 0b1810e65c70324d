/*
 * Contract for computing a HashUtils hash over a SignDocument's contents.
 */
package welroren.secsignerext;

public interface DocumentHasher {
  HashUtils hashDocument(SignDocument doc);
}
