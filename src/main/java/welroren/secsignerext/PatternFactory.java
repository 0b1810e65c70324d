/*
 * Single-method interface, so a lambda can turn a result type and two ids into an object.
 */
package welroren.secsignerext;

@FunctionalInterface
public interface PatternFactory {
	Object createPattern(Long resultType, Long masterId, Long detailId);
}
