/*
 * Holds one custom field entry read from a plist dictionary: its tab id, name, value and order.
 * The tab id and order are kept as primitive longs, so their Long getters box them and never
 * return null, unlike the string getters.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class CustomFieldPList extends BasePList
{
	private static final String TAB_ID = "tab_id";
	private static final String FIELD_NAME = "name";
	private static final String FIELD_VALUE = "value";
	private static final String FIELD_ORDER = "order";
	
	private final long mTabId;
	private final String mName;
	private final String mValue;
	private final long mOrder;	

	public CustomFieldPList(PListObject plistObject)
	{
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict customFieldsPlist = (Dict)plistObject;	
			
			mTabId = getLong(customFieldsPlist.getConfigurationObject(TAB_ID));
			mName = getObject(customFieldsPlist.getConfigurationObject(FIELD_NAME));
			mValue = getObject(customFieldsPlist.getConfigurationObject(FIELD_VALUE));
			mOrder = getLong(customFieldsPlist.getConfigurationObject(FIELD_ORDER));
		}
		else
		{
			// A null or non-DICT input yields tab id -1, order 0, and a null name and value.
			mTabId = -1;
			mName = null;
			mValue = null;
			mOrder = 0;
		}
	}		
	
	public Long getTabId()
	{
		return mTabId;
	}
	
	public String getName()
	{
		return mName;
	}

	public String getFieldValue()
	{
		return mValue;
	}

	public Long getOrder()
	{
		return mOrder;
	}	
}
