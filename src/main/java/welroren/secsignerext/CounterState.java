package welroren.secsignerext;

import java.io.Serializable;

/**
 * Is used for counter data with initialisation value 0
 */
public class CounterState implements Serializable {

  /**
   * Interface ID.
   */
  private static final long serialVersionUID = 100007L;

  /**
   * Starts at 0, not null.
   */
  private Long counter = Long.valueOf(0);

}
