package com.velvivo.io.model.plist.properties;

import android.os.Build;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import java.util.Arrays;

public class UnitsPList extends BasePList
{	
	private static final String UNIT_ID = "id";
	private static final String NAME = "name";

	private final Long mId;	
	private final String mName;	

	public UnitsPList(PListObject plistObject)
	{
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict unitsPlist = (Dict)plistObject;			
			
			mId = getLong(unitsPlist.getConfigurationObject(UNIT_ID));		
			mName = getObject(unitsPlist.getConfigurationObject(NAME));			
		}
		else
		{
			mId = null;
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
	
	/**
	 * Two units are equal when their ids match, and two null ids count as a match. The name is
	 * ignored.
	 */
	@Override
	public boolean equals(Object o)
	{
		return o != null && o instanceof UnitsPList &&
				(mId == null ? ((UnitsPList) o).getId() == null : mId.equals(((UnitsPList) o).getId()));
	}
	
	/**
	 * Both branches hash only the id, as equals does. They start from different seeds (1 in Arrays.hashCode, 17
	 * here) and hash the id differently, so one unit can hash to different values on different
	 * platform versions.
	 */
	@Override
	public int hashCode() 
	{		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			return Arrays.hashCode(new Object[]{mId});
		}
		else
		{
			int result = 17;
			
			// The cast keeps only the low 32 bits of the id.
			result = 31 * result + (mId == null ? 0 : (int)mId.longValue());
			
			return result;
		}		
	}
}
