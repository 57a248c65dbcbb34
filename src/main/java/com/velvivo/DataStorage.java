package com.velvivo;

import android.content.Context;

import com.velvivo.io.model.InspectionSubtype;
import com.velvivo.io.model.InspectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that stores application data objects, and provides access through singleton methods.
 * 
 */

public class DataStorage
{
	private static DataStorage instance;

	private Context           context;

	/** Holds the complete list of all inspection types in the system */
	private List<InspectionType> mInspectionTypes;

	protected DataStorage()
	{
	}

	public static DataStorage getInstance()
	{
		if (instance == null)
		{
			instance = new DataStorage();
		}
		return instance;
	}

	/**
	 * Initialize the Datastorage
	 * @param context Application context
	 */
	public void init( Context context )
	{
		this.context = context;
	}

	/**
	 * Get a list of all inspection types in the system.
	 * @return List of inspection types.
	 */
	public List<InspectionType> getInspectionTypes()
	{
		// The list is built once on the first call and then cached, so later calls return the same
		// list and changes made by callers persist. init must have run first, or context is null
		// and this throws.
		if ( mInspectionTypes == null )
		{
			mInspectionTypes = new ArrayList<InspectionType>();
			String[] typesNames = context.getResources().getStringArray(
					R.array.testInspectionTypes );
			for ( String type :  typesNames)
			{
				InspectionType insType = new InspectionType( type );
				// Each type gets its own new list, but every list is built from the same subtype
				// names.
				String[] subtypesNames = context.getResources().getStringArray(
						R.array.testInspectionSubtypes );
				ArrayList<InspectionSubtype> subtypes = new ArrayList<InspectionSubtype>();
				for ( String subtype : subtypesNames )
				{
					subtypes.add( new InspectionSubtype( subtype ));
				}
				insType.addSubtypes( subtypes );
				mInspectionTypes.add( insType  );
			}
		}
		return mInspectionTypes;
	}

	public String[] getDefaultInspectionSubtypesList() {
		return context.getResources().getStringArray(
						R.array.testInspectionSubtypes );
	}
}
