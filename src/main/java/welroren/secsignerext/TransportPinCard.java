package welroren.secsignerext;

/**
 * A signature card delivered with a transport PIN: the card holder must replace the transport PIN by a PIN
 * of his own before the card signs.
 */
public interface TransportPinCard {

	/** Whether the transport PIN is still set, so the holder has to set his own PIN before signing. */
	boolean isTransportPinRequired() throws ServiceException;

	/** The length of the transport PIN. */
	int getMinTransportPinLength();
}
