package welroren.secsignerext;

import java.beans.VetoableChangeListener;

/**
 * Is told about smart cards inserted into or removed from the reader of a sign unit, and may veto
 * the use of an inserted card (PropertyVetoException).
 */
public interface CardEventListener extends VetoableChangeListener {
}
