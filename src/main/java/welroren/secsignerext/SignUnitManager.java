package welroren.secsignerext;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The sign units of this server that are held in memory, e.g. the smart-card units of the card readers, by
 * their IDs.
 */
public class SignUnitManager {

	private final Map<Long, SignUnit> signUnits = new ConcurrentSkipListMap<>();

	/**
	 * Adds a sign unit, replacing a unit with the same ID.
	 */
	public void addSignUnit(SignUnit signUnit) {
		signUnits.put(signUnit.getId(), signUnit);
		Logger.logInfo("Added the sign unit " + signUnit);
	}

	/**
	 * Removes the sign unit with the given ID and closes it.
	 */
	public void removeSignUnit(long id) {
		final SignUnit signUnit = signUnits.remove(id);
		if (null != signUnit) {
			signUnit.close();
		}
	}

	/**
	 * @return the sign unit with the given ID, or null if there is none.
	 */
	public SignUnit getSignUnit(long id) {
		return signUnits.get(id);
	}

	/**
	 * @return the sign units, ordered by their IDs.
	 */
	public SignUnit[] getSignUnits() {
		return signUnits.values().toArray(new SignUnit[0]);
	}
}
