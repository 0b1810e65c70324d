/*
 * Declares the read-only accessors shared by signer types: portfolio, group and contact group IDs,
 * step, role, status, order and type.
 */
package welroren.secsignerext;

/**
 * Common fields identifying a signer.
 */
public interface SignerIdentity
{
    Long getPortfolioId();

    Long getUserGroupId();

    Integer getStepNumber();

    Integer getRole();

    Long getContactDirGroupId();

    Integer getStatus();

    Integer getOrder();

    Integer getType();
}
