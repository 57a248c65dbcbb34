/*
 * Converts one property record between three forms: a parsed PropertyPList, a row of the
 * PropertiesTable SQLite table, and ContentValues for inserts or updates. The plist constructor
 * copies every field and stamps the last sync date from the Date it is given. The Cursor
 * constructor rebuilds the same fields through fromCursor. The static createTable and upgradeTable
 * methods own the schema. Equality and hashing use only the record id, so two objects with the
 * same id count as the same property even if other fields differ.
 */
package com.velvivo.db.model.properties;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.properties.PropertyPList;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PropertiesTable extends BaseTable implements ProjectBaseColumns, Tablable {

    private static final String COLUMN_IMAGE_URL = "imageURL";
    private static final String COLUMN_CITY = "city";
    public static final String COLUMN_NAME = "name";
    private static final String COLUMN_FOLIO = "folio";
    private static final String COLUMN_ADDRESS_1 = "address1";
    private static final String COLUMN_ADDRESS_2 = "address2";
    private static final String COLUMN_COUNTY = "county";
    private static final String COLUMN_POSTCODE = "postcode";
    private static final String COLUMN_COUNTRY = "country";
    private static final String COLUMN_GEOGRAPHICAL_AREA = "geographicalArea";
    private static final String COLUMN_LATITUDE = "latitude";
    private static final String COLUMN_LONGITUDE = "longitude";
    private static final String COLUMN_DATE = "date";
    public static final String COLUMN_SYNC_DATE = "last_sync_date";

    public static final String TABLE_NAME = "PropertiesTable";
    public static final String PATH = "Properties";
    public static final String PATH_SYNCED = "PropertiesSyncedQuery";
    /**
     * _ID is the local row key, while COLUMN_ID holds the record's own id with no uniqueness
     * constraint. The columns here must stay in step with PROJECTION, toContentValues and
     * fromCursor.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + _ID
            + " INTEGER PRIMARY KEY, " + COLUMN_ID + " INTEGER, " + COLUMN_USER_RAW_ID + " INTEGER, "
            + COLUMN_IMAGE_URL + " TEXT, " + COLUMN_CITY + " TEXT, " + COLUMN_NAME + " TEXT, " + COLUMN_FOLIO
            + " TEXT, " + COLUMN_ADDRESS_1 + " TEXT, " + COLUMN_ADDRESS_2 + " TEXT, " + COLUMN_COUNTY
            + " TEXT, " + COLUMN_POSTCODE + " TEXT, " + COLUMN_COUNTRY + " TEXT, " + COLUMN_GEOGRAPHICAL_AREA
            + " TEXT, " + COLUMN_LATITUDE + " REAL, " + COLUMN_LONGITUDE + " REAL, " + COLUMN_DATE + " TEXT, "
            + COLUMN_SYNC_DATE + " TEXT" + ");";

 /**
  * Only valid on a table that predates last_sync_date: SQLite rejects ADD COLUMN for a column that
  * already exists, and CREATE_SQL already declares it.
  */
 private static final String UPGRADE_TO_SMARTSYNC_SQL =
         "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+COLUMN_SYNC_DATE+" TEXT;";
   public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
   /**
    * Uses its own path segment so the content provider can match it apart from CONTENT_URI, even
    * though both address the same table name.
    */
   public static final Uri URI_WITH_SYNCED_QUERY = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_SYNCED).build();

    /**
     * A value of -1 marks an object built without data, for example from a null plist or a null or
     * empty cursor.
     */
    private long mId = -1;
    private long mUserRawId = -1;
    private String mImageURL;
    private String mCity;
    private String mName;
    private String mFolio;
    private String mAddress1;
    private String mAddress2;
    private String mCounty;
    private String mPostcode;
    private String mCountry;
    private String mGeographicalArea;
    private Float mLatitude;
    private Float mLongitude;
    private String mDate;
    private String mLastSyncDate;
    /**
     * A single static instance is shared by every object. It formats as 24-hour time followed by
     * day, month and four-digit year, using the UK locale.
     */
    private static final SimpleDateFormat DATE_FORMATTER_OBJECT = new SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.UK);

    /**
     * Lists every column except _ID, in the same order as CREATE_SQL, so a query with this
     * projection yields every field fromCursor reads.
     */
    public static final String[] PROJECTION =
            {
                    COLUMN_ID,
                    COLUMN_USER_RAW_ID,
                    COLUMN_IMAGE_URL,
                    COLUMN_CITY,
                    COLUMN_NAME,
                    COLUMN_FOLIO,
                    COLUMN_ADDRESS_1,
                    COLUMN_ADDRESS_2,
                    COLUMN_COUNTY,
                    COLUMN_POSTCODE,
                    COLUMN_COUNTRY,
                    COLUMN_GEOGRAPHICAL_AREA,
                    COLUMN_LATITUDE,
                    COLUMN_LONGITUDE,
                    COLUMN_DATE,
                    COLUMN_SYNC_DATE
            };

    /**
     * Only the owning user is set; mId stays -1 and every text and coordinate field stays null.
     */
    public PropertiesTable(long userRawId) {
        this.mUserRawId = userRawId;
    }

    /**
     * mUserId is the value stored as mUserRawId. The date is formatted whenever pListData is
     * non-null, so it must not be null then.
     */
    public PropertiesTable(long mUserId, PropertyPList pListData, Date date) {
        if (pListData == null) {
            // Returning early also skips storing mUserId, so both ids keep their -1 defaults.
            return;
        }

        mId = pListData.getId();
        mUserRawId = mUserId;
        mImageURL = pListData.getImageURL();
        mCity = pListData.getCity();
        mName = pListData.getName();
        mFolio = pListData.getFolio();
        mAddress1 = pListData.getAddress1();
        mAddress2 = pListData.getAddress2();
        mCounty = pListData.getCounty();
        mPostcode = pListData.getPostcode();
        mCountry = pListData.getCountry();
        mGeographicalArea = pListData.getGeographicalArea();
        mLatitude = pListData.getLatitude();
        mLongitude = pListData.getLongitude();
        mDate = pListData.getDate();
        mLastSyncDate = DATE_FORMATTER_OBJECT.format(date);

    }

    public PropertiesTable(Cursor c) {
        fromCursor(c);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(UPGRADE_TO_SMARTSYNC_SQL);
    }

    /**
     * _ID is not put, so an insert lets SQLite assign the row key. Null fields are stored as SQL
     * NULL, and an unset mId is written as -1.
     */
    public ContentValues toContentValues() {
        ContentValues ret = new ContentValues();
        ret.put(COLUMN_ID, mId);
        ret.put(COLUMN_USER_RAW_ID, mUserRawId);
        ret.put(COLUMN_IMAGE_URL, mImageURL);
        ret.put(COLUMN_CITY, mCity);
        ret.put(COLUMN_NAME, mName);
        ret.put(COLUMN_FOLIO, mFolio);
        ret.put(COLUMN_ADDRESS_1, mAddress1);
        ret.put(COLUMN_ADDRESS_2, mAddress2);
        ret.put(COLUMN_COUNTY, mCounty);
        ret.put(COLUMN_POSTCODE, mPostcode);
        ret.put(COLUMN_COUNTRY, mCountry);
        ret.put(COLUMN_GEOGRAPHICAL_AREA, mGeographicalArea);
        ret.put(COLUMN_LATITUDE, mLatitude);
        ret.put(COLUMN_LONGITUDE, mLongitude);
        ret.put(COLUMN_DATE, mDate);
        ret.put(COLUMN_SYNC_DATE, mLastSyncDate);
        return ret;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves every field at its current value instead of failing.
        if(cursor == null || cursor.getCount() == 0) {
            return;
        }
        mId = getLongVal(cursor, COLUMN_ID);
        mUserRawId = getLongVal(cursor, COLUMN_USER_RAW_ID);
        mImageURL = (String)getVal(cursor, COLUMN_IMAGE_URL);
        mCity = (String)getVal(cursor, COLUMN_CITY);
        mName = (String)getVal(cursor, COLUMN_NAME);
        mFolio = (String)getVal(cursor, COLUMN_FOLIO);
        mAddress1 = (String)getVal(cursor, COLUMN_ADDRESS_1);
        mAddress2 = (String)getVal(cursor, COLUMN_ADDRESS_2);
        mCounty = (String)getVal(cursor, COLUMN_COUNTY);
        mPostcode = (String)getVal(cursor, COLUMN_POSTCODE);
        mCountry = (String)getVal(cursor, COLUMN_COUNTRY);
        mGeographicalArea= (String)getVal(cursor, COLUMN_GEOGRAPHICAL_AREA);
        mLatitude = (Float)getVal(cursor, COLUMN_LATITUDE);
        mLongitude = (Float)getVal(cursor, COLUMN_LONGITUDE);
        mDate = (String)getVal(cursor, COLUMN_DATE);
        mLastSyncDate = (String)getVal(cursor, COLUMN_SYNC_DATE);
    }

    public long getId() {
        return mId;
    }

    public String getImageURL(){
        return mImageURL;
    }

    public String getCity(){
        return mCity;
    }

    public String getName(){
        return mName;
    }

    public String getFolio(){
        return mFolio;
    }

    public String getAddress1(){
        return mAddress1;
    }

    public String getAddress2(){
        return mAddress2;
    }

    public String getCounty(){
        return mCounty;
    }

    public String getPostcode(){
        return mPostcode;
    }

    public String getCountry(){
        return mCountry;
    }

    public String getDate(){
        return mDate;
    }

    /**
     * The int argument is widened to long; ids outside the int range cannot be set through this
     * method.
     */
    public void setId(int Id){ mId = Id; }

    public void setUserRawId(long userRawId){ mUserRawId = userRawId; }

    public void setName(String propertyName) { mName = propertyName; }

    public void setDate(String datetime) { mDate = datetime; }

    public String getLastSyncDate(){
        return mLastSyncDate;
    }

    @Override
    public boolean equals(Object obj) {
        // Testing instanceof first also returns false for null, because instanceof is false for
        // null.
        if(!(obj instanceof PropertiesTable)){
            return false;
        }

        if(obj == this){
            return true;
        }
        // Only the id is compared, so two objects that were both built without data (id -1) are
        // equal.
        return ((PropertiesTable)obj).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // Both branches hash the id alone, as equals compares it alone, but combine it differently.
        // Values therefore differ between API levels while staying consistent on one device.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
           return Arrays.hashCode(new Object[]{
                   mId,
                   });
        } else {
            // Example: with mId 5, the result is 31*17+5 = 532. The (int) cast keeps only the low
            // 32 bits of a larger id.
            int result = 17;
            result  = 31*result + (int)mId;
            return  result;
        }
    }
}
