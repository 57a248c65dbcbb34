/*
 * Builds one custom field tab from a plist dictionary, keeping its id and a display name. A tab
 * whose stored name is the literal "default" gets the fixed label "Additional Property Details"
 * instead, and any other name is kept as read.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class CustomFieldTabsPList extends BasePList
{
	private static final String TAB_ID = "id";
	private static final String TAB_NAME = "name";
	private static final String DEFAULT = "default";	
	
	private final long mId;
	private final String mName;

	public CustomFieldTabsPList(PListObject plistObject)
	{
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict customFieldTabsPlist = (Dict)plistObject;				
			
			mId = getLong(customFieldTabsPlist.getConfigurationObject(TAB_ID));
			String name = getObject(customFieldTabsPlist.getConfigurationObject(TAB_NAME));			
			
			// DEFAULT is compared with the name's value, not used as a key. Because equals is
			// called on the name, the name must be non-null here. For example, "Roof" stays
			// "Roof".
			if (name.equals(DEFAULT))
			{
				mName = "Additional Property Details";
			}
			else
			{
				mName = name;
			}				
		}
		else
		{
			mId = -1;
			mName = null;			
		}
	}
	
	public Long getId()
	{
		return mId;
	}

	public String getName()
	{
		return mName;
	}		
}
