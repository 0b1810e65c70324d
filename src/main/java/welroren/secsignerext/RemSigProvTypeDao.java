/*
 * Data access object for RemSigProvType rows, with static helpers that sort a provider type id
 * into one of three families and give it a display name. Each Number overload turns null into -1,
 * so null matches no family; otherwise it narrows with intValue before calling its int overload.
 */
package welroren.secsignerext;

import welroren.secpki.bo.RemSigProvType;

public class RemSigProvTypeDao extends BaseDao<RemSigProvType> {

    public RemSigProvTypeDao(RequestContext context, DaoConfig daoConfig) {
        super(context, daoConfig);
    }

    @Override
    protected RemSigProvType newEntity() {
        return new RemSigProvType();
    }


    public static boolean isSignMe(Number prvTypeId) {
        // Narrowing drops fractions and wraps large longs: 2.9 gives 2 and matches, and
        // 4294967297L wraps to 1 and matches too.
        return isSignMe(prvTypeId != null ? prvTypeId.intValue() : -1);
    }

    public static boolean isSignMe(int prvTypeId) {
        return prvTypeId == 1 || prvTypeId == 2;
    }

    public static boolean isSwisscom(Number prvTypeId) {
        return isSwisscom(prvTypeId != null ? prvTypeId.intValue() : -1);
    }

    public static boolean isSwisscom(int prvTypeId) {
        return prvTypeId == 3 || prvTypeId == 4;
    }

    public static boolean isCloudSignatureConsortium(Number prvTypeId) {
        return isCloudSignatureConsortium(prvTypeId != null ? prvTypeId.intValue() : -1);
    }

    public static boolean isCloudSignatureConsortium(int prvTypeId) {
        return prvTypeId == 7;

    }

    public static String getProviderName(Long prvTypeIdLong) {
        // This uses the same null-to-minus-one mapping as the checks above. So null yields
        // 'unknown (-1)', and any id other than 1, 2, 3, 4 and 7 yields text such as 'unknown
        // (5)'.
        int prvTypeId = prvTypeIdLong != null ? prvTypeIdLong.intValue() : -1;
        switch (prvTypeId) {
            case 1:
                return "sign-me";
            case 2:
                return "sign-me Test";
            case 3:
                return "Swisscom";
            case 4:
                return "Swisscom Test";
            case 7:
                return "Cloud Signature Consortium API provider";
            default:
                return "unknown (" + prvTypeId + ")";
        }
    }
}
