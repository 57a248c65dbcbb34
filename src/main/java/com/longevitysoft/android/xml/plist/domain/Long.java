package com.longevitysoft.android.xml.plist.domain;

/**
 * Simple object.
 * <p>
 */
public class Long extends PListObject implements IPListSimpleObject<java.lang.Long> {

	/**
	 * Generated
	 */
	private static final long serialVersionUID = -5952071046933925529L;

	/**
	 * Integer value
	 */
	protected java.lang.Long intgr;

	/**
	 * Constructor.
	 */
	public Long() {
		super();
		this.setType(PListObjectType.INTEGER);
	}

	/**
	 * Returns the integer property.
	 * 
	 * @return long.
	 */
	@Override
	public java.lang.Long getValue() {
		// This is null until one of the setters has run.
		return this.intgr;
	}

	/**
	 * Sets the integer value.
	 * 
	 * @param value
	 *            String value
	 */
	@Override
	public void setValue(java.lang.String value) {
		// Surrounding whitespace is stripped before parsing. A null argument or non-numeric text
		// throws, and the previous value is kept.
		this.intgr = java.lang.Long.parseLong(value.trim());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.longevitysoft.android.xml.plist.domain.IPListSimpleObject#setValue,
	 * Long value
	 */
	@Override
	public void setValue(java.lang.Long value) {
		this.intgr = value;
	}
}
