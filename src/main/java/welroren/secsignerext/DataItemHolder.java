/*
 * Serializable holder that pairs one DataItem with a Boolean flag. Both fields start null and
 * change only through the accessors.
 */
package welroren.secsignerext;

import java.io.Serializable;

import welroren.workflow.bo.DataItem;

public class DataItemHolder implements Serializable {

	private static final long serialVersionUID = 100007L;
	private DataItem dataItem;
	private Boolean flag;

	public Boolean getFlag() {
		return flag;
	}

	public void setFlag(Boolean f) {
		this.flag = f;
	}

	public void setDataItem(DataItem dataItem) {
		this.dataItem = dataItem;
	}

	public DataItem getDataItem() {
		return this.dataItem;
	}
}
