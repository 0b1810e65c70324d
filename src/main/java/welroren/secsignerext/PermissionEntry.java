/*
 * A null data process leaves id and name null, so toString falls back to Object's form;
 * PermissionCache builds its shared denied entries this way. The id and name are copied once at
 * construction and never follow later changes.
 */
package welroren.secsignerext;

import java.util.Date;

import welroren.workflow.bo.DataProcess;

/**
 * A PermissionEntry holds the permission result for a data process instance
 * together with the time it was created.
 */
public class PermissionEntry
{
	private Long processId;
	private String processName;
	private final Date created;
	private final boolean permitted;
	private final boolean persistent;

	public PermissionEntry(final DataProcess dataProcess, final boolean permitted, final boolean persistent)
	{
		if (null != dataProcess)
		{
			this.processId = dataProcess.getId();
			this.processName = dataProcess.toString();
		}
		this.permitted = permitted;
		this.persistent = persistent;
		// The creation time comes from the clock when the entry is built, not from the data
		// process.
		this.created = new Date();
	}

	public Long getProcessId()
	{
		return this.processId;
	}

	public boolean isPersistent()
	{
		return this.persistent;
	}

	/**
	 * True only when the entry is both permitted and persistent, so a permitted but non-persistent
	 * entry answers false.
	 */
	public boolean isFullyPermitted()
	{
		return this.permitted && this.persistent;
	}

	public Date getCreated()
	{
		return this.created;
	}

	@Override
	public String toString()
	{
		return null != this.processName ? this.processName : super.toString();
	}
}
