/*
 * Typed EntityDao for Pin records, with no methods of its own.
 */
package welroren.secsignerext;

import welroren.pintan.bo.Pin;

public interface PinRepository extends EntityDao<Pin> {
}
