/*
 * Holds one subscription item as a plain mutable bean. Each getter returns the field its setter
 * last stored, with no checks or copies; the only derived values are a null quantity mapped to 0
 * and two getters that share a field with another getter.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.List;

import welroren.mobile.bo.CntngntTemplate;

/**
 * One item of a payment-provider subscription: the provider's item id, the contingent user type
 * (named by the product's TEMPLATE metadata), the bought quantity and the item's billing period.
 */
public class SubscriptionItem {

    private String id;
    private String itemId;
    private int quantity;
    private String template;
    private String userTypeName;
    private CntngntUserType2 userType;
    private List<CntngntTemplate> templates;
    private Date periodStart;
    private Date periodEnd;
    /**
     * Boxed, so it stays null until set, unlike the int quantity, which defaults to 0.
     */
    private Boolean cancelAtPeriodEnd;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Maps a null boxed quantity to 0 instead of failing on unboxing; setQuantity(5) resolves to
     * the int overload, but setQuantity((Integer) null) lands here and makes getQuantity and
     * getMaxCount return 0.
     */
    public void setQuantity(Integer quantity) {
        this.quantity = quantity == null ? 0 : quantity;
    }

    /**
     * The number of users of the item's user type a tenant may have: the bought quantity.
     */
    public int getMaxCount() {
        return quantity;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getUserTypeName() {
        return userTypeName;
    }

    public void setUserTypeName(String userTypeName) {
        this.userTypeName = userTypeName;
    }

    public CntngntUserType2 getUserType() {
        return userType;
    }

    /**
     * Returns the same field as getUserType, so the two always agree, and setUserType is the only
     * writer of either.
     */
    public CntngntUserType2 getCntngntUserType() {
        return userType;
    }

    public void setUserType(CntngntUserType2 userType) {
        this.userType = userType;
    }

    public List<CntngntTemplate> getTemplates() {
        return templates;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through getTemplates.
     */
    public void setTemplates(List<CntngntTemplate> templates) {
        this.templates = templates;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public void setPeriodStart(Date periodStart) {
        this.periodStart = periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }

    public void setPeriodEnd(Date periodEnd) {
        this.periodEnd = periodEnd;
    }

    public Boolean getCancelAtPeriodEnd() {
        return cancelAtPeriodEnd;
    }

    public void setCancelAtPeriodEnd(Boolean cancelAtPeriodEnd) {
        this.cancelAtPeriodEnd = cancelAtPeriodEnd;
    }
}
