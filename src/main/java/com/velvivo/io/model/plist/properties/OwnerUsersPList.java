/*
 * Reads one owner user entry from a plist dictionary: its id, name and position, held in fields
 * that are set once in the constructor and never changed.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

public class OwnerUsersPList extends BasePList
{
	private static final String OWNER_USER_ID = "id";
	private static final String NAME = "name";
	private static final String POSITION = "position";

	private final Long mId;	
	private final String mName;
	private final String mPosition;	

	public OwnerUsersPList(PListObject plistObject)
	{
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict ownerUserPlist = (Dict)plistObject;			
			
			mId = getLong(ownerUserPlist.getConfigurationObject(OWNER_USER_ID));		
			mName = getObject(ownerUserPlist.getConfigurationObject(NAME));
			mPosition = getObject(ownerUserPlist.getConfigurationObject(POSITION));
		}
		else
		{
			// A null or non-DICT input makes all three getters return null. The id is a boxed
			// Long, so null is possible here, unlike the primitive ids of PropertyPList and
			// CustomFieldPList.
			mId = null;
			mName = null;
			mPosition = null;	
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
}
