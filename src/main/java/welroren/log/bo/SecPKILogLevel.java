/*
 * Log level setting for one SecPKI component; its name and description are inherited.
 */
package welroren.log.bo;

import welroren.secsignerext.Entity;
import welroren.secsignerext.MaxLengthException;

/**
 * The log level of a SecPKI component.
 */
public class SecPKILogLevel extends Entity {
	private static final long serialVersionUID = 20261217123L;

	private static final String[] attributeNames = {
		"name",
		"description",
		"component",
		"logLevel",
	};

	private String component;
	private Integer logLevel;

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws MaxLengthException {
		super.validate();
		// After the inherited checks, component must be present within 255 characters and logLevel
		// must be set.
		checkRequiredLength("component", getComponent(), 255);
		checkNotNull("logLevel", getLogLevel());
	}

	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Integer logLevel) {
		this.logLevel = logLevel;
	}
}
