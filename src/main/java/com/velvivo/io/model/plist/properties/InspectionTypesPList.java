/*
 * Collects the integer elements of a plist array into a list of ints, in array order.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import java.util.ArrayList;
import java.util.List;

public class InspectionTypesPList extends BasePList
{
	private static final String INSPECTION_TYPES = "inspection_types";
	
	private final List<Integer> mInspectionTypes = new ArrayList<>();	

	public InspectionTypesPList(Array plist)
	{
		if ((plist != null) && (plist.getType() == PListObjectType.ARRAY))
		{			
			int arraySize = plist.size();			

			for (int i = 0; i < arraySize; i++)
			{
				PListObject plistObject = plist.get(i);

				// Elements of any other type are skipped, so an array holding 3, a string and 7
				// yields 3, 7. A null or non-ARRAY input leaves the list empty.
				if (plistObject.getType() == PListObjectType.INTEGER)
				{
					mInspectionTypes.add(((Number)getObject(plistObject)).intValue());
				}
			}
		}
	}	
}
