package welroren.secsignerext;

import welroren.pintan.bo.Pin;

/**
 * Adds nothing to EntityDao; callers use only the generic methods.
 */
public interface PinDao2 extends EntityDao<Pin> {
}
