/*
 * Exposes hardware sign units (card readers) as a read-only REST resource, keyed by the numeric
 * sign unit id. A GET without URL parameters lists the units, one URL parameter returns the
 * details of one unit, and two parameters run the "unblock" or "changepin" action on that unit's
 * card. Every unit comes from the sign unit manager of the current RequestContext, and
 * describeSignUnit builds the detail map that both the list and the detail paths return. The
 * handlers store their map in the inherited result, which getEmptyHtml later renders as HTML,
 * choosing details or list by the same URL-parameter test.
 */
package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CardReaderRest extends RestRequest {

    /**
     * Does nothing; getAllowedMethods returns READ_METHODS for this resource.
     */
    @Override
    protected void handleDelete(RequestContext context, Connection connection) {
    }

    /**
     * Does nothing, like handleDelete.
     */
    @Override
    protected void handleUpdate(RequestContext context, Connection connection) {
    }

    @Override
    protected void handleRequest(RequestContext context, Connection connection) throws RestException {
        // Dispatches on the number of URL parameters: none lists the units, one gets details, two
        // runs an action on the unit.
        if (hasUrlParams()) {
            // Any parse of the first parameter that fails, such as "/cardreader/abc", lands in the
            // catch below and becomes a 400 response.
            try {
                if (getParamCount()==1) 
                    result = getCardReader(Integer.parseInt(getParamAt(0)), context, connection);
                else if (getParamCount()==2) {
                    // The actions are checked against the details right, not against a separate
                    // right.
                    if (!hasDataRight("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails")) {
                        throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to unblock or change the PIN of a " +
                                "cardreader.", HttpURLConnection.HTTP_FORBIDDEN);
                    }
                    // The action name is compared case-insensitively, so "UNBLOCK" and "unblock"
                    // both work; any other name becomes a server error.
                    if ("unblock".equalsIgnoreCase(getParamAt(1))) result = unblockSignUnit(Integer.parseInt(getParamAt(0)));
                    else if ("changepin".equalsIgnoreCase(getParamAt(1))) result = changeSignUnitPin(Integer.parseInt(getParamAt(0)));
                    else throw serverError("Rest Parameter not implemented");
                }
            } catch (NumberFormatException e) {
                // The NumberFormatException is not attached as the cause.
                throw new RestException("Invalid card reader number", HttpURLConnection.HTTP_BAD_REQUEST);
            }
        } else {
            result = listCardReaders(context, connection);      
        }
    }

    /**
     * Unblocks the sign unit with the given number.
     *
     * @param sunmmbr Number of the sign unit.
     */
    private static Map<String, Object> unblockSignUnit(int sunmmbr) {
        // Failures are reported in the returned map under "error" instead of being thrown, so the
        // caller gets either "unblocked" or "error".
        Map<String,  Object> res = new HashMap<String, Object>();
        SignUnit signUnit = RequestContext.current().getSignUnitManager().getSignUnit(sunmmbr);
        if (signUnit != null) {
            SignCard signCard = signUnit.getSignCard();
            if (signCard == null) res.put("error", "sign unit has no card");
            else try {
                // A CardException or ServiceException is logged with its stack trace, and its
                // message becomes the "error" value.
                signCard.unblock();
                res.put("unblocked", "success");
            } catch (CardException | ServiceException e) {
                Logger.logStackTraceWithMessage(e, "Could not unblock sign unit");
                res.put("error", e.getMessage());
            }
        } else res.put("error", "sign unit not found");
        return res;
    }

    /**
     * Changes the PIN of the sign unit with the given number.
     *
     * @param sunmmbr Number of the sign unit.
     */
    private static Map<String, Object> changeSignUnitPin(int sunmmbr) {
        // Follows the same flow as unblockSignUnit but reports success under "pinchanged".
        Map<String,  Object> res = new HashMap<String, Object>();
        SignUnit signUnit = RequestContext.current().getSignUnitManager().getSignUnit(sunmmbr);
        if (signUnit != null) {
            SignCard signCard = signUnit.getSignCard();
            if (signCard == null) res.put("error", "sign unit has no card");
            else try {
                signCard.changePin();
                res.put("pinchanged", "success");
            } catch (CardException | ServiceException e) {
                Logger.logStackTraceWithMessage(e, "Could not change pin for sign unit");
                res.put("error", e.getMessage());
            }
        } else res.put("error", "sign unit not found");
        return res;
    }

    /**
     * Creates a map with the details of a sign unit.
     *
     * @param signUnit The sign unit to describe.
     */
    private static Map<String, Object> describeSignUnit(SignUnit signUnit) {
        // "certname" and "certdetails" are left out, not set to null, when the unit has no
        // certificate.
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("id", signUnit.getId());
        res.put("name", signUnit.getName());
        X509Cert certificate = signUnit.getCertificate();
        if (null != certificate) {
            res.put("certname", certificate.getDisplayName());
            res.put("certdetails", certificate);
        } else { Logger.logError("Could not read the signing certificate: the sign unit holds no key."); }
        Logger.logInfo("PIN verified: " + signUnit.isPinVerified());
        // "pinverified" and "readystate" are in every map, whatever the card state.
        res.put("pinverified", signUnit.isPinVerified());
        Logger.logInfo("Sign unit is ready to sign: " + signUnit.isAvailable());
        res.put("readystate", signUnit.isAvailable());
        SignCard card = signUnit.getSignCard();
        if (null != card) {
            // "transportpin" is only added for a TransportPinCard; if the query throws, the
            // failure is only logged and the key is missing.
            if (card instanceof TransportPinCard) {
                try {
                   Logger.logInfo("Transport PIN is still set: " + ((TransportPinCard) card).isTransportPinRequired());
                   res.put("transportpin", ((TransportPinCard) card).isTransportPinRequired());
                } catch (Exception exception) {
                    Logger.logInfo("Could not determine whether the signature PIN is blocked: " + exception.getMessage());
                }
            }  
            // "signaturepin" is only set when the card answers; a thrown exception only logs and
            // leaves the key missing.
            try {
                Logger.logInfo("signature PIN is blocked: " + card.isSignaturePinBlocked());
                res.put("signaturepin", card.isSignaturePinBlocked());
            } catch (Exception exception) {
                Logger.logInfo("Could not determine whether the signature PIN is blocked: " + exception.getMessage());
            }
        }
        return res;
    }
    
    /** This method returns a list of all cardreader in the system.
     * 
     * @param context Request context.
     * @param connection The database connection.
     * 
     * @return List of all cardreaders in the system.
     * @throws RestException The user is not allowed to get the list.
     */
    private final Map<String, Object> listCardReaders(RequestContext context, Connection connection) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.CardReader.getCardReaderList")) {
             throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get list of cardreader.",
                     HttpURLConnection.HTTP_FORBIDDEN);
        }
        Map<String, Object> map = new HashMap<String, Object>();
        // If the manager returns null, the list is an empty map.
        SignUnit[] signUnits = RequestContext.current().getSignUnitManager().getSignUnits();
        if (null != signUnits) {
            for (SignUnit signUnit:signUnits) {
                // Cards that are SoftKeySigner instances are skipped; a unit with no card passes
                // this test, because instanceof is false for null.
                if (!(signUnit.getSignCard() instanceof SoftKeySigner)) {
                    Map<String, Object> res = describeSignUnit(signUnit);
                    // The list is keyed by the id as a string, for example "3", and holds one
                    // detail map per unit.
                    map.put(String.valueOf(signUnit.getId()), res);
                }
            }
        }
        return map;
    }
    
    /** This method returns the details for a cardreader. 
     * 
     * @param signUnitId ID of the selected cardreader.
     * @param context Request Context.
     * @param connection The database connection.
     * 
     * @return Map with the cardreader details.
     * @throws RestException The user is not allowed to get the details.
     */
    private final Map<String, Object> getCardReader(int signUnitId, RequestContext context, Connection connection) throws RestException {
        if (!hasDataRight("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails")) {
            throw new RestException("User '" + CurrentUser.getUserName() + "' is not allowed to get details of a " +
                    "cardreader.", HttpURLConnection.HTTP_FORBIDDEN);
        }  
        // An id that the manager does not know gives a 404 rather than an empty map.
        SignUnit signUnit = RequestContext.current().getSignUnitManager().getSignUnit(signUnitId);
        if (signUnit == null) {
            throw new RestException("Card reader not found", HttpURLConnection.HTTP_NOT_FOUND);
        }
        return describeSignUnit(signUnit);
    }
    
    @Override
    public StringBuilder getEmptyHtml() {
        if (hasUrlParams()) {
            return renderDetails();
        } else {
            return renderList();
        } 
    }
    
    /**
     * Only the read methods are allowed, so the update and delete handlers above are never reached
     * through an allowed method.
     */
    private static final Set<Integer> readOnlyMethods = READ_METHODS;

    /**
     * Returns the HTTP methods allowed for this resource.
     */
    @Override
    protected Set<Integer> getAllowedMethods() {
          return readOnlyMethods;
    }
    
    /**
     * Renders the HTML response with a list of the cards 
     */
    private final StringBuilder renderList() {
        StringBuilder out = renderMap(result, "cardreader", true);
        return StringUtil.replacePatterns(out, new HashMap<String, String>());
    }
    
    /**
     * Renders the HTML response with the details for one card
     */
    private final StringBuilder renderDetails() {
        // The placeholders of the details pattern are filled from the result map after its values
        // have been turned into strings.
        StringBuilder out = getPattern("pattern/pattern_cardreader_details.html");
        StringUtil.replacePatterns(out, toStringMap(result));
        return out;
    }
    
}
