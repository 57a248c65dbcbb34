/*
 * Reads one assignee entry from a plist dictionary into four values: the id and default value
 * through BasePList's getLong, and the name and position through BasePList's getObject. The
 * constructor is the only place these fields are set and there are no setters, so an instance
 * never changes after it is built.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class AssignToPList extends BasePList
{
	private static final String ASSIGN_TO_ID = "id";
	private static final String NAME = "name";
	private static final String POSITION = "position";
	private static final String DEFAULT = "default";

	
	private final Long mId;	
	private final String mName;
	private final String mPosition;
	private final Long mDefault;	

	public AssignToPList(PListObject plistObject)
	{
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict assignToPlist = (Dict)plistObject;				
			
			mId = getLong(assignToPlist.getConfigurationObject(ASSIGN_TO_ID));
			mName = getObject(assignToPlist.getConfigurationObject(NAME));
			mPosition = getObject(assignToPlist.getConfigurationObject(POSITION));
			mDefault = getLong(assignToPlist.getConfigurationObject(DEFAULT));				
		}
		else
		{
			// Any input that is null or not a DICT makes every getter return null instead of
			// throwing.
			mId = null;
			mName = null;
			mPosition = null;
			mDefault = null;			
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
	
	public String getPosition()
	{
		return mPosition;
	}
	
	public Long getDefault()
	{
		return mDefault;
	}	
}
