/*
 * Parses one property dictionary from a plist into a tree of objects. It holds scalar details such
 * as name, folio, address parts, coordinates, date and image URL. It also holds lists of nested
 * inspections, assignees, owner users, units, outstanding actions, custom field tabs and custom
 * field entries. BasePList's getPLists builds each nested list from the array under its key, and
 * getIntegerList fills the two integer lists. All fields are final and filled only in the
 * constructor, but the list getters hand out the lists themselves.
 */
package com.velvivo.io.model.plist.properties;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;
import com.velvivo.io.model.plist.BasePList;

import java.util.ArrayList;
import java.util.List;

public class PropertyPList extends BasePList
{
	private static final String PROPERTY_ID = "id";
	private static final String NAME = "name";
	private static final String FOLIO = "folio";
	private static final String INSPECTION_TYPES = "inspection_types";
	private static final String INSPECTION_SUBTYPES = "inspection_subtypes";	
	private static final String CITY = "city";
	private static final String ADDRESS1 = "address1";
	private static final String ADDRESS2 = "address2";
	private static final String COUNTY = "county";
	private static final String POSTCODE = "postcode";
	private static final String COUNTRY = "country";
	private static final String GEOGRAPHICAL_AREA = "geographicalArea";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";
	private static final String DATE = "date";
	private static final String IMAGE_URL = "imageURL";

	/**
	 * These are the keys of the arrays whose elements become nested objects. CUSTOM_FIELD_ENTRIES
	 * feeds mCustomFields and CUSTOM_FIELD_TAB_LIST feeds mCustomFieldTabs.
	 */
	private static final String INSPECTIONS = "inspections";
	private static final String ASSIGNED_TO = "assigned_to";
	private static final String OWNER_USERS = "owner_users";
	private static final String UNITS = "units";
	private static final String ACTIONS = "actions";
	private static final String CUSTOM_FIELD_ENTRIES = "custom_field_entries";
	private static final String CUSTOM_FIELD_TAB_LIST = "custom_field_tab_list";
	
	/**
	 * This id is kept as a primitive long, so getId always returns a non-null Long: the parsed id,
	 * or -1 when the input is not a DICT.
	 */
	private final long mId;
	private final String mName;
	private final String mFolio;
	private final String mAddress1;	
	private final String mAddress2;	
	private final String mCity;
	private final String mCounty;
	private final String mPostcode;
	private final String mCountry;
	private final String mGeographicalArea;
	private final Float mLatitude;
	private final Float mLongitude;
	private final String mDate;
	private final String mImageURL;
	
	/**
	 * All lists are created empty here, before the constructor body runs. A null or non-DICT input
	 * therefore yields empty lists rather than null, and the else branch only has to set the
	 * scalar fields.
	 */
	private final List<InspectionsPList> mInspections  = new ArrayList<>();
	private final List<Integer> mInspectionTypes = new ArrayList<>();
	private final List<Integer> mInspectionSubtypes = new ArrayList<>();
	private final List<AssignToPList> mAssignedTo  = new ArrayList<>();  
	private final List<OwnerUsersPList> mOwnerUsers  = new ArrayList<>();
	private final List<UnitsPList> mUnits  = new ArrayList<>();
	private final List<OutstandingActionPList> mActions  = new ArrayList<>();	
	private final List<CustomFieldTabsPList> mCustomFieldTabs  = new ArrayList<>();		
	private final List<CustomFieldPList> mCustomFields  = new ArrayList<>();
	
	public PropertyPList(PListObject plistObject)
	{	
		if ((plistObject != null) && (plistObject.getType() == PListObjectType.DICT))
		{
			final Dict propertyPlist = (Dict)plistObject;
			
			mImageURL = getObject(propertyPlist.getConfigurationObject(IMAGE_URL));
			mCity = getObject(propertyPlist.getConfigurationObject(CITY));	
			mId = getLong(propertyPlist.getConfigurationObject(PROPERTY_ID));			
			mName = getObject(propertyPlist.getConfigurationObject(NAME));
			mFolio = getObject(propertyPlist.getConfigurationObject(FOLIO));
			mAddress1 = getObject(propertyPlist.getConfigurationObject(ADDRESS1));
			mAddress2 = getObject(propertyPlist.getConfigurationObject(ADDRESS2));	
			mCounty = getObject(propertyPlist.getConfigurationObject(COUNTY));
			mPostcode = getObject(propertyPlist.getConfigurationObject(POSTCODE));
			mCountry = getObject(propertyPlist.getConfigurationObject(COUNTRY));
			mGeographicalArea = getObject(propertyPlist.getConfigurationObject(GEOGRAPHICAL_AREA));
			// Latitude and longitude take their type from the Float fields through getObject's
			// inferred return type. A stored value of another type, such as a Double, makes this
			// assignment throw ClassCastException.
			mLatitude = getObject(propertyPlist.getConfigurationObject(LATITUDE));
			mLongitude = getObject(propertyPlist.getConfigurationObject(LONGITUDE));
			// The date is kept as the raw string under the date key, unlike InspectionsPList's
			// completion date, which is a Date.
			mDate = getObject(propertyPlist.getConfigurationObject(DATE));
			
			// Each getPLists call turns the array under one key into objects of the given class.
			// The OutstandingActionPList values built here carry -1L subcategory ids and null
			// names until their setters are used.
			mInspections.addAll(getPLists(
					propertyPlist.getConfigurationArray(INSPECTIONS), InspectionsPList.class));
			
			// Inspection types and subtypes are plain integer arrays, so they go through
			// getIntegerList rather than getPLists.
			mInspectionTypes.addAll(getIntegerList(
					propertyPlist.getConfigurationArray(INSPECTION_TYPES)));
			
			mInspectionSubtypes.addAll(getIntegerList(
					propertyPlist.getConfigurationArray(INSPECTION_SUBTYPES)));			
			
			mAssignedTo.addAll(getPLists(
					propertyPlist.getConfigurationArray(ASSIGNED_TO), AssignToPList.class));
			
			mOwnerUsers.addAll(getPLists(
					propertyPlist.getConfigurationArray(OWNER_USERS), OwnerUsersPList.class));
			
			mUnits.addAll(getPLists(
					propertyPlist.getConfigurationArray(UNITS), UnitsPList.class));	

			mActions.addAll(getPLists(
					propertyPlist.getConfigurationArray(ACTIONS), OutstandingActionPList.class));	
			
			mCustomFieldTabs.addAll(getPLists(
					propertyPlist.getConfigurationArray(CUSTOM_FIELD_TAB_LIST), CustomFieldTabsPList.class));	
			
			mCustomFields.addAll(getPLists(
					propertyPlist.getConfigurationArray(CUSTOM_FIELD_ENTRIES), CustomFieldPList.class));	
		}
		else
		{
			mImageURL = null;
			mCity = null;
			mId = -1;
			mName = null;
			mFolio = null;
			mAddress1 = null;
			mAddress2 = null;
			mCounty = null;
			mPostcode = null;
			mCountry = null;
			mGeographicalArea = null;
			mLatitude = null;
			mLongitude = null;
			mDate = null;			
		}
	}
	
	public String getImageURL()
	{
		return mImageURL;
	}
	
	public String getCity()
	{
		return mCity;
	}
	
	public Long getId()
	{
		return mId;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public String getFolio()
	{
		return mFolio;
	}	
	
	public String getAddress1()
	{
		return mAddress1;
	}
	
	public String getAddress2()
	{
		return mAddress2;
	}	
	
	public String getCounty()
	{
		return mCounty;
	}
	
	public String getPostcode()
	{
		return mPostcode;
	}
	
	public String getCountry()
	{
		return mCountry;
	}
	
	public String getGeographicalArea()
	{
		return mGeographicalArea;
	}
	
	public Float getLatitude()
	{
		return mLatitude;
	}
	
	public Float getLongitude()
	{
		return mLongitude;
	}
	
	public String getDate()
	{
		return mDate;
	}

	/**
	 * This getter and the other list getters return the internal list, so adding or removing
	 * through the result changes this property.
	 */
	public List<InspectionsPList> getInspections() 
	{
		return mInspections;
	}	
	
	public List<Integer> getInspectionTypes() 
	{
		return mInspectionTypes;
	}
	
	public List<Integer> getInspectionSubtypes() 
	{
		return mInspectionSubtypes;
	}	
	
	public List<AssignToPList> getAssignedTo() 
	{
		return mAssignedTo;
	}
	
	public List<OwnerUsersPList> getOwnerUsers() 
	{
		return mOwnerUsers;
	}	
	
	public List<UnitsPList> getUnits() 
	{
		return mUnits;
	}	
	
	public List<OutstandingActionPList> getActions() 
	{
		return mActions;
	}	
	
	public List<CustomFieldPList> getCustomFields() 
	{
		return mCustomFields;
	}	
	
	public List<CustomFieldTabsPList> getCustomFieldTabs() 
	{
		return mCustomFieldTabs;
	}	
}
