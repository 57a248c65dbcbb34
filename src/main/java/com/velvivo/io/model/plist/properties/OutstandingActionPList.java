/*
 * Reads one outstanding action from a plist dictionary: ids, action date and texts, days to go,
 * reference numbers, risk owner, a nested photo entry and a nested progress update. Most fields
 * are final and set once in the constructor. The id fields start at -1L and the three names start
 * at null, so setCategoryId, setSubCategoryId and the name setters can fill or change them later.
 * The subcategory id and the three names are never read from the plist, so they hold their initial
 * values until a setter is called.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.properties.actions.ProgressUpdatePList;
import com.velvivo.io.model.plist.properties.actions.UserActionPhotoPList;

import java.util.Date;

public class OutstandingActionPList extends BasePList
{
	private static final String OUTSTANDING_ACTION_ID = "id";
	private static final String MODULE_ID = "module_id";
	private static final String ACTION_DATE = "action_date";
	private static final String ACTION_DETAILS = "action_details";
	private static final String ACTION_REQUIRED = "action_required";
	private static final String CATEGORY_ID = "category_id";
	private static final String SEVERITY_ID = "severity_id";
	private static final String DAYS_TO_GO = "days_to_go";
	private static final String INSPECTION_ID = "inspection_id";	
	private static final String INSPECTION_REF_NO = "inspection_ref_no";
	private static final String NOTE = "note";
	private static final String PHOTO = "photo";
	private static final String REF_NO = "ref_no";
	private static final String RISK_OWNER = "risk_owner";

	private static final String PROGRESS = "progress";
	
	/**
	 * These initializers run before the constructor body. The DICT branch overwrites five of these
	 * ids, while a null or non-DICT input leaves every id at -1L because the else branch does not
	 * touch them.
	 */
	private Long mId = -1L;
	private Long mModuleId = -1L;
	private Long mCategoryId = -1L;
	private Long mSeverityId = -1L;
	private Long mInspectionId = -1L;
	private Long mSubCategoryId = -1L;
	private String mCategoryName = null;
	private String mSubCategoryName = null;
	private String mSeverityName = null;
	
	private final Date mActionDate;
	private final String mActionDetails;
	private final String mActionRequired;
	private final Long mDaysToGo;

	private final String mInspectionRefNumber;
	private final String mNote;
	private final String mRefNumber;
	private final Long mRiskOwner;
	
	private final UserActionPhotoPList mPhoto;	
	
	private final ProgressUpdatePList mProgressUpdate;
	
	public OutstandingActionPList(PListObject plistObject)
	{
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict outstandingActionPlist = (Dict)plistObject;	
			
			mId = getLong(outstandingActionPlist.getConfigurationObject(OUTSTANDING_ACTION_ID));	
			mModuleId = getLong(outstandingActionPlist.getConfigurationObject(MODULE_ID));
			
			// category_id and severity_id are read as strings and parsed, unlike the ids read
			// through getLong, so "12" becomes 12L. A null or non-numeric string makes parseLong
			// throw NumberFormatException, and a value that is not a String makes the cast throw
			// ClassCastException.
			mCategoryId = Long.parseLong((String)getObject(
					outstandingActionPlist.getConfigurationObject(CATEGORY_ID)));
			
			mSeverityId = Long.parseLong((String)getObject(
					outstandingActionPlist.getConfigurationObject(SEVERITY_ID)));
			
			mInspectionId = getLong(outstandingActionPlist.getConfigurationObject(INSPECTION_ID));	
			
			mActionDate = getObject(outstandingActionPlist.getConfigurationObject(ACTION_DATE));
			mActionDetails = getObject(outstandingActionPlist.getConfigurationObject(ACTION_DETAILS));
			mActionRequired = getObject(outstandingActionPlist.getConfigurationObject(ACTION_REQUIRED));
			mDaysToGo = getLong(outstandingActionPlist.getConfigurationObject(DAYS_TO_GO));

			mInspectionRefNumber = getObject(
					outstandingActionPlist.getConfigurationObject(INSPECTION_REF_NO));
			
			mNote = getObject(outstandingActionPlist.getConfigurationObject(NOTE));
			// The photo and the progress update are nested plist objects, and getPList turns each
			// one into an instance of the class passed with it.
			mPhoto = getPList(outstandingActionPlist.getConfigurationObject(PHOTO),
					UserActionPhotoPList.class);
			mRefNumber = getObject(outstandingActionPlist.getConfigurationObject(REF_NO));
			mRiskOwner = getLong(outstandingActionPlist.getConfigurationObject(RISK_OWNER));
			
			mProgressUpdate = getPList(outstandingActionPlist.getConfigurationObject(PROGRESS),
					ProgressUpdatePList.class);
		}
		else
		{
			// Only the final fields are assigned here, since Java requires every final field to be
			// set on each path. The ids keep -1L and the names keep null.
			mActionDate = null;
			mActionDetails = null;
			mActionRequired = null;
			mDaysToGo = null;
			mInspectionRefNumber  = null;			
			mNote = null;
			mPhoto = null;
			mRefNumber = null;
			mRiskOwner = null;
			
			mProgressUpdate = null;
		}
	}
	
	public Long getId()
	{
		return mId;
	}
	
	public Long getModuleId()
	{
		return mModuleId;
	}	
	
	public Long getCategoryId()
	{
		return mCategoryId;
	}
	
	public Long getSeverityId()
	{
		return mSeverityId;
	}
	
	public Long getInspectionId()
	{
		return mInspectionId;
	}
	
	public Date getActionDate()
	{
		return mActionDate;
	}
	
	public String getActionDetails()
	{
		return mActionDetails;
	}
	
	public String getActionRequired()
	{
		return mActionRequired;
	}
	
	public Long getDaysToGo()
	{
		return mDaysToGo;
	}
	
	public String getInspectionRefNumber()
	{
		return mInspectionRefNumber;
	}
	
	public String getNote()
	{
		return mNote;
	}
	
	public UserActionPhotoPList getPhoto()
	{
		return mPhoto;
	}
	
	public String getRefNumber()
	{
		return mRefNumber;
	}
	
	public Long getRiskOwner()
	{
		return mRiskOwner;
	}
	
	/**
	 * Returns -1L until setSubCategoryId is called, because the constructor never assigns this
	 * field.
	 */
	public Long getSubCategoryId()
	{
		return mSubCategoryId;
	}
	
	public String getCategoryName()
	{
		return mCategoryName;
	}
	
	public String getSubCategoryName()
	{
		return mSubCategoryName;
	}
	
	public String getSeverityName()
	{
		return mSeverityName;
	}
	
	public ProgressUpdatePList getProgressUpdate()
	{
		return mProgressUpdate;
	}
	
	//Set methods
	public void setCategoryId(long categoryId)
	{
		// Overwrites the value parsed from category_id. No other member of this class reads the
		// field, so the change shows only through getCategoryId.
		mCategoryId = categoryId;
	}
	
	public void setCategoryName(String categoryName)
	{
		mCategoryName = categoryName;
	}
	
	public void setSubCategoryId(long subCategoryId)
	{
		mSubCategoryId = subCategoryId;
	}
	
	public void setSubCategoryName(String subCategoryName)
	{
		mSubCategoryName = subCategoryName;
	}	
	
	public void setSeverityName(String severityName)
	{
		mSeverityName = severityName;
	}
}
