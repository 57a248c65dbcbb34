/*
 * Maps one inspection dictionary from a plist onto read-only fields: id, category and subcategory
 * ids, completion date, notes, outstanding flag, and unit id and name, plus a list of nested date
 * entries. Scalars are read with BasePList's getLong and getObject, and getPLists turns the dates
 * array into DatePList objects. Nothing is assigned after construction, so all state comes from
 * the single dictionary passed in.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.properties.inspections.DatePList;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InspectionsPList extends BasePList
{
	private static final String INSPECTION_ID = "id";
	private static final String CATEGORY = "category";
	private static final String CATEGORY_ID = "category_id";
	private static final String DATE_COMPLETED = "date_completed";
	private static final String SUBCATEGORY_ID = "subcategory_id";
	private static final String NOTES = "notes";
	private static final String IS_OUTSTANDING = "isOutstanding";
	private static final String UNIT_ID = "unit_id";
	private static final String UNIT_NAME = "unit_name";	
	
	private static final String DATES = "dates";	
	
	private final Long mId;
	private final String mCategory;
	private final String mCategoryId;
	private final Date mDateCompleted;
	private final String mSubcategoryId;
	private final String mNotes;
	private final Boolean mIsOutstanding;
	private final String mUnitId;
	private final String mUnitName;	
	
	/**
	 * This list is created empty before the constructor body runs, so it stays an empty list,
	 * never null, when the input is not a DICT.
	 */
	private final List<DatePList> mDates = new ArrayList<>();	

	public InspectionsPList(PListObject plistObject)
	{
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict inspectionsPlist = (Dict)plistObject;	
			
			mId = getLong(inspectionsPlist.getConfigurationObject(INSPECTION_ID));
			mCategory = getObject(inspectionsPlist.getConfigurationObject(CATEGORY));
			mCategoryId = getObject(inspectionsPlist.getConfigurationObject(CATEGORY_ID));
			// getObject's result is assigned without a cast, so its type is inferred from the
			// field. A non-null stored value that is not a Date makes this assignment throw
			// ClassCastException, and the same holds for mIsOutstanding and Boolean.
			mDateCompleted = getObject(inspectionsPlist.getConfigurationObject(DATE_COMPLETED));
			mSubcategoryId = getObject(inspectionsPlist.getConfigurationObject(SUBCATEGORY_ID));
			mNotes = getObject(inspectionsPlist.getConfigurationObject(NOTES));
			mIsOutstanding = getObject(inspectionsPlist.getConfigurationObject(IS_OUTSTANDING));
			
			mDates.addAll(getPLists(
					inspectionsPlist.getConfigurationArray(DATES), DatePList.class));
			
			mUnitId = getObject(inspectionsPlist.getConfigurationObject(UNIT_ID));	
			mUnitName = getObject(inspectionsPlist.getConfigurationObject(UNIT_NAME));			
		}
		else
		{
			mId = null;
			mCategory = null;
			mCategoryId = null;
			mDateCompleted = null;
			mSubcategoryId = null;
			mNotes = null;
			mIsOutstanding = null;
			
			mUnitId = null;
			mUnitName = null;			
		}
	}
	
	public Long getId()
	{
		return mId;
	}
	
	public String getCategory()
	{
		return mCategory;
	} 
	
	public String getCategoryId()
	{
		return mCategoryId;
	}
	
	public Date getDateCompleted()
	{
		return mDateCompleted;
	}
	
	public String getSubcategoryId()
	{
		return mSubcategoryId;
	}
	
	public String getNotes()
	{
		return mNotes;
	}
	
	public Boolean getIsOutstanding()
	{
		return mIsOutstanding;
	}
	
	/**
	 * Returns the field itself, not a copy, so a caller's changes to this list change this
	 * object's dates.
	 */
	public List<DatePList> getDates()
	{
		return mDates;
	}
	
	public String getUnitId()
	{
		return mUnitId;
	}	
	
	public String getUnitName()
	{
		return mUnitName;
	}		
}
