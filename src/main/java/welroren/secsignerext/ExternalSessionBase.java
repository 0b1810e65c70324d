/*
 * Abstract page base that adds no members to PortalPageBase.
 */
package welroren.secsignerext;

abstract class ExternalSessionBase extends PortalPageBase
    {
    }
