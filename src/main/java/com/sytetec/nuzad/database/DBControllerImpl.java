/*
 * Stores the app's local data in one SQLite database that a private SQLiteOpenHelper creates or
 * upgrades, and hands callers one shared instance through getInstance. Keyed cache entries live in
 * cache_data, where addCacheData inserts a new row or, when isCacheDataExist finds the key, passes
 * the call on to updateCacheData. The user, baby, doctor, relation and IM records each keep a
 * single row: every one of those insert methods empties its table with clearTable before writing,
 * and each matching getter maps only the first row back into an item. Lookup data (provinces,
 * cities, hospitals, departments, ad urls) is written one row per list element and read back as
 * ArrayLists. clearDB, reCreateDB and closeDB all act on the shared mDb handle that the other
 * methods use.
 */
package com.sytetec.nuzad.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.http.item.AdUrlListItem;
import com.sytetec.nuzad.http.item.BabyAboutDoctorGroupItem;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.CityItem;
import com.sytetec.nuzad.http.item.DepartmentItem;
import com.sytetec.nuzad.http.item.DoctorInfoItem;
import com.sytetec.nuzad.http.item.HospitalItem;
import com.sytetec.nuzad.http.item.IMInfoItem;
import com.sytetec.nuzad.http.item.ProvinceItem;
import com.sytetec.nuzad.http.item.RelationDoctorGroup;
import com.sytetec.nuzad.http.item.UserInfoItem;
import com.sytetec.nuzad.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: DBControllerImpl
 * @Description: DB controller
 */
public class DBControllerImpl implements DBController {

    /**
     * Name of the database file that DatabaseHelper opens, or creates on first use, in the app's
     * database storage.
     */
    public static final String DB_NAME = "desire_tree.db";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it makes the
     * next open of an existing file run onUpgrade, while a device with no file goes through
     * onCreate instead.
     */
    public static final int DATABASE_VERSION = 7;

    public static final String TABLE_BABY = "baby_info";
    public static final String TABLE_DOCTOR = "doctor_info";

    /**
     * ad_list and ad_list_backup have the same three data columns, but each has its own insert and
     * get methods, so writing one never touches the other.
     */
    public static final String TABLE_AD_URL = "ad_list";
    public static final String TABLE_AD_URL_BACKUP = "ad_list_backup";
    public static final String TABLE_USER = "user_info";
    public static final String TABLE_HOSPITAL = "hospital";
    public static final String TABLE_DEPARTMENT = "department";
    public static final String TABLE_CITY = "city";
    public static final String TABLE_PROVINCE = "province";
    public static final String TABLE_BABY_ABOUT_DOCTOR_INFO = "baby_about_doctor_info";
    public static final String TABLE_MOTHER_RELATIVE_DOCTOR_INFO = "mother_relative_doctor_info";
    public static final String TABLE_MOTHER_RELATIVE_SERVICE_INFO = "mother_relative_service_info";
    /**
     * Rows here carry a userId column, which getIMInfo filters on. insertIMInfo still clears the
     * whole table, so only one user's row is kept.
     */
    public static final String TABLE_USER_IM_INFO = "user_im_info";
    public static final String TABLE_BABY_ABOUT_DOCTOR_IM_INFO = "baby_about_doctor_im_info";

    // cache data ==========================
    /** 数据表 */
    public static final String TABLE_CACHEDATA = "cache_data";
    /** 数据表，column */
    private static final String[] CACHEDATA_COLUMNS = { "CONTENT_KEY", // 主键
            "GROUP_CODE", // group code
            "TIME_STAMP", "DATA"
    };

    /** 创建 */
    private static final String CREATE_CACHEDATA = "create table " + TABLE_CACHEDATA + "( " + CACHEDATA_COLUMNS[0]
            + " text primary key, " + CACHEDATA_COLUMNS[1] + " text not null, " + CACHEDATA_COLUMNS[2] + " text, "
            + CACHEDATA_COLUMNS[3] + " text not null" + ")";

    /**
     * Every table below declares a CONTENT_KEY text primary key that the insert methods never set.
     * SQLite accepts NULL in a primary key that is not INTEGER, and NULLs never clash with each
     * other, which is how the list tables can hold many rows.
     */
    private static final String CREATE_USER = "create table user_info( CONTENT_KEY text primary key, UserInfoId text, MobilePhone text, IsRequired text, DueDate text, PregnancyStatus text, Name text)";
    /**
     * Also declares Feeding, PhotoTherapy, EarlyDischarge, Hematoma and LossWeight, which
     * onUpgrade adds to older files. A new baby_info column needs the same two-place change.
     */
    private static final String CREATE_BABY = "create table baby_info( CONTENT_KEY text primary key, BabyInfoId text, Birthday text, NiceName text, GestationalAge text, BornWeight text, BornHospitalId text, AreaId text, SexId text, Feeding text, PhotoTherapy text, EarlyDischarge text, Hematoma text, LossWeight text, CustomHospitalName text)";
    /**
     * Unlike baby_about_doctor_info, this table also holds CustomHospitalName, StudyStatus,
     * IsDiagnosticDoctor and IsRequired, which insertDoctorInfo and getDoctorInfo read and write.
     */
    private static final String CREATE_DOCTOR = "create table doctor_info( CONTENT_KEY text primary key, DoctorInfoId text, HospitalId text, DepartmentId text, MobilePhone text, DoctorName text, AreaId text, CertificateNumber text, CustomHospitalName text, StudyStatus text, IsDiagnosticDoctor text, IsRequired text)";
    /**
     * The column is spelled userId, while insertIMInfo writes the key "userID". Both reach the
     * same column because SQLite matches column names without regard to case.
     */
    private static final String CREATE_USER_IM_INFO = "create table user_im_info( CONTENT_KEY text primary key, IMPassWord text, ClientNumber text, IsRegistered text, userId text)";
    private static final String CREATE_BABY_ABOUT_DOCTOR_IM_INFO = "create table baby_about_doctor_im_info( CONTENT_KEY text primary key, UDGroupId text, BabyInfoId text, DoctorId text)";
    private static final String CREATE_PROVINCE = "create table province( CONTENT_KEY text primary key, ProvinceID text, Name text)";
    private static final String CREATE_CITY = "create table city( CONTENT_KEY text primary key, ProvinceID text, CityID text, Name text)";
    private static final String CREATE_HOSPITAL = "create table hospital( CONTENT_KEY text primary key, HospitalDictionaryId text, HospitalCode text, Sort text, HospitalName text, CreateTime text, ProvinceId text, CityId text)";
    private static final String CREATE_DEPARTMENT = "create table department( CONTENT_KEY text primary key, DepartmentDictionaryId text, DepartmentCode text, Sort text, DepartmentName text, CreateTime text)";
    private static final String CREATE_BABY_ABOUT_DOCTOR_INFO = "create table baby_about_doctor_info( CONTENT_KEY text primary key, DoctorInfoId text, HospitalId text, DepartmentId text, MobilePhone text, DoctorName text, AreaId text, CertificateNumber text)";
    /**
     * Same column layout as mother_relative_service_info, so one RelationDoctorGroup mapping
     * serves both tables.
     */
    private static final String CREATE_MOTHER_RELATIVE_DOCTOR_INFO = "create table mother_relative_doctor_info( CONTENT_KEY text primary key, UDGroupId text, DoctorId text, BabyInfoId text, UserInfoId text, ClientNumber text, DoctorClientNumber text, UserType text, DoctorMobile text, UserMobile text, DoctorName text, HospitalDictionaryId text, HospitalName text, DepartmentDictionaryId text, DepartmentName text)";
    private static final String CREATE_MOTHER_RELATIVE_SERVICE_INFO = "create table mother_relative_service_info( CONTENT_KEY text primary key, UDGroupId text, DoctorId text, BabyInfoId text, UserInfoId text, ClientNumber text, DoctorClientNumber text, UserType text, DoctorMobile text, UserMobile text, DoctorName text, HospitalDictionaryId text, HospitalName text, DepartmentDictionaryId text, DepartmentName text)";

    // ad url list data ==========================
    /** 数据表，column */
    private static final String[] TABLE_AD_URL_COLUMNS = { "ViewImgUrl", "ViewHtmlUrl", "AdImageId" };
    /**
     * Holds the same names as TABLE_AD_URL_COLUMNS. CREATE_AD_URL_BACKUP builds its column list
     * from this array, so the order of entries here sets the column order of the backup table.
     */
    private static final String[] TABLE_AD_URL_BACKUP_COLUMNS = { "ViewImgUrl", "ViewHtmlUrl", "AdImageId" };
    /**
     * Projection for the filtered hospital reads. It must list every column the readers pull,
     * because getColumnIndex returns -1 for a column that is not in the projection.
     */
    private static final String[] TABLE_HOSPITAL_COLUMNS = { "HospitalDictionaryId", "HospitalCode", "Sort",
            "HospitalName", "CreateTime", "ProvinceId", "CityId" };
    /**
     * Projection used only by getDepartmentById. It covers all five department fields that the
     * reader fills.
     */
    private static final String[] TABLE_DEPARTMENT_COLUMNS = { "DepartmentDictionaryId", "DepartmentCode", "Sort",
            "DepartmentName", "CreateTime" };
    /**
     * Projection for getIMInfo. It includes userId even though the reader only maps the first
     * three columns.
     */
    private static final String[] TABLE_USER_IM_INFO_COLUMNS = { "IMPassWord", "ClientNumber", "IsRegistered",
            "userId" };

    /**
     * The column names come from TABLE_AD_URL_COLUMNS, so renaming an entry there renames the
     * column. insertAdUrlList and getAdUrlList use literal names that would then need the same
     * change.
     */
    private static final String CREATE_AD_URL = "create table " + TABLE_AD_URL + "( " + "CONTENT_KEY"
            + " text primary key, " + TABLE_AD_URL_COLUMNS[0] + " text, " + TABLE_AD_URL_COLUMNS[1] + " text, "
            + TABLE_AD_URL_COLUMNS[2] + " text)";
    /**
     * Built the same way as CREATE_AD_URL, but from the backup column array and table name.
     */
    private static final String CREATE_AD_URL_BACKUP = "create table " + TABLE_AD_URL_BACKUP + "( " + "CONTENT_KEY"
            + " text primary key, " + TABLE_AD_URL_BACKUP_COLUMNS[0] + " text, " + TABLE_AD_URL_BACKUP_COLUMNS[1]
            + " text, " + TABLE_AD_URL_BACKUP_COLUMNS[2] + " text)";

    /**
     * Application object used to build the open helper and to reach the ContentResolver in query.
     */
    private MobileApplication mApp;
    /**
     * Created on the first getInstance call and kept for the life of the process, including after
     * closeDB.
     */
    private static DBControllerImpl sInstance;
    /**
     * Writable handle that every read and write goes through. The constructor sets it, onCreate
     * sets it during the first open, and closeDB sets it to null.
     */
    private SQLiteDatabase mDb;
    /**
     * Helper that owns the database file. It creates or upgrades the schema when the constructor
     * asks it for a writable database.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * The first call builds the instance from the given application. Every later call ignores its
     * argument and returns that same object.
     */
    public static DBControllerImpl getInstance(MobileApplication mApp) {
        if (sInstance == null) {
            sInstance = new DBControllerImpl(mApp);
        }
        return sInstance;
    }

    /**
     * getWritableDatabase opens or creates the file and runs onCreate or onUpgrade before it
     * returns, so the schema is complete once the constructor finishes. That disk work happens on
     * whichever thread first calls getInstance.
     */
    private DBControllerImpl(MobileApplication mApp) {
        this.mApp = mApp;
        mOpenHelper = new DatabaseHelper(mApp);
        mDb = mOpenHelper.getWritableDatabase();
    }

    /**
     * Does not use mDb. It forwards the arguments unchanged to the application's ContentResolver
     * and returns null when no resolver is available. The caller owns the returned cursor and must
     * close it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        ContentResolver cr = mApp.getContentResolver();
        Cursor cursor = null;
        if (cr != null) {
            cursor = cr.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        return cursor;
    }

    /**
     * Insert-or-update on cache_data keyed by CONTENT_KEY. For an existing key it returns
     * updateCacheData's row count widened to long, normally 1. For a new key it returns the new
     * row id, or -1 when the insert fails.
     */
    @Override
    public long addCacheData(String key, String groupCode, String timestamp, String data) {
        // A null key throws before the database is touched.
        if (key == null) {
            throw new NullPointerException("null downloadItem");
        }
        String ks = key.replaceAll("'", "'");
        // An existing key takes the update path, which rewrites only TIME_STAMP and DATA. The
        // groupCode passed in is ignored for a key that is already stored.
        if (isCacheDataExist(ks)) {
            return updateCacheData(ks, timestamp, data);
        }
        ContentValues values = new ContentValues();
        values.put(CACHEDATA_COLUMNS[0], ks);
        // GROUP_CODE is declared not null, so a null or blank group code is stored as "-1". For
        // example "  " trims to "", which stores "-1", while "news" is stored as given.
        if (groupCode == null || "".equals(groupCode.trim())) {
            values.put(CACHEDATA_COLUMNS[1], "-1");
        } else {
            values.put(CACHEDATA_COLUMNS[1], groupCode);
        }
        // A null timestamp leaves TIME_STAMP out of the values, so the new row holds NULL there.
        if (timestamp != null) {
            values.put(CACHEDATA_COLUMNS[2], timestamp);
        }
        // DATA is declared not null. A null data value makes the insert hit the constraint, and
        // SQLiteDatabase.insert then returns -1 instead of throwing.
        values.put(CACHEDATA_COLUMNS[3], data);
        return mDb.insert(TABLE_CACHEDATA, null, values);
    }

    /**
     * Returns the DATA text stored under the key, or null when no row has that key. TIME_STAMP and
     * GROUP_CODE are fetched but not returned.
     */
    @Override
    public String queryCacheData(String key) {

        // A null key throws before any query is run.
        if (key == null) {
            throw new NullPointerException("null downloadItem");
        }

        // The key is bound as a selection argument rather than joined into the SQL, so quote
        // characters in it need no escaping.
        Cursor c = mDb.query(TABLE_CACHEDATA, CACHEDATA_COLUMNS, CACHEDATA_COLUMNS[0] + "=?", new String[] { key },
                null, null, null);

        // No row for the key: the cursor is closed before returning null so that it is not left
        // open.
        int nCount = c.getCount();
        if (0 == nCount) {
            c.close();
            return null;
        }

        // A new cursor sits before the first row, so one moveToNext lands on the first row.
        // CONTENT_KEY is the primary key, so at most one row can match.
        c.moveToNext();
        // getColumnIndexOrThrow throws when the column is missing instead of returning -1.
        String jsonData = c.getString(c.getColumnIndexOrThrow((CACHEDATA_COLUMNS[3])));
        c.close();

        return jsonData;
    }

    /**
     * Returns the number of rows changed: 1 when the key exists and 0 when it does not. It never
     * creates a row; addCacheData does that. A null key throws when replaceAll is called on it.
     */
    @Override
    public int updateCacheData(String key, String timestamp, String data) {
        String ks = key.replaceAll("'", "'");
        ContentValues updateValues = new ContentValues();
        // Leaving TIME_STAMP out of the update when timestamp is null keeps the value already
        // stored.
        if (timestamp != null) {
            updateValues.put(CACHEDATA_COLUMNS[2], timestamp);
        }
        updateValues.put(CACHEDATA_COLUMNS[3], data);
        return mDb.update(TABLE_CACHEDATA, updateValues, CACHEDATA_COLUMNS[0] + "=?", new String[] { ks });
    }

    /**
     * Reports whether any cache_data row has this key by counting the rows of a query for it. A
     * null key throws when replaceAll is called on it.
     */
    @Override
    public boolean isCacheDataExist(String key) {
        String ks = key.replaceAll("'", "'");

        Cursor c = mDb.query(TABLE_CACHEDATA, null, CACHEDATA_COLUMNS[0] + "=?", new String[] { ks }, null, null,
                null);

        int nCount = c.getCount();
        if (0 == nCount) {
            c.close();
            return false;
        }

        c.close();
        return true;
    }

    /**
     * Deletes the rows of nine tables but keeps the schema, cache_data included. Province, city,
     * hospital, department and both ad tables keep their rows. The whole call does nothing once
     * closeDB has nulled the handle.
     */
    @Override
    public void clearDB() {
        if (mDb != null) {
            clearTable(TABLE_CACHEDATA);
            clearTable(TABLE_USER);
            clearTable(TABLE_BABY);
            clearTable(TABLE_DOCTOR);
            clearTable(TABLE_BABY_ABOUT_DOCTOR_INFO);
            clearTable(TABLE_MOTHER_RELATIVE_DOCTOR_INFO);
            clearTable(TABLE_MOTHER_RELATIVE_SERVICE_INFO);
            clearTable(TABLE_USER_IM_INFO);
            clearTable(TABLE_BABY_ABOUT_DOCTOR_IM_INFO);
        }
    }

    /**
     * Drops and recreates eight tables, which loses their rows; cache_data and the lookup and ad
     * tables are left as they are. The boolean each reCreateTable call returns is ignored, so a
     * failed table is not reported.
     */
    @Override
    public void reCreateDB() {
        if (mDb != null) {
            reCreateTable(TABLE_USER, CREATE_USER);

            reCreateTable(TABLE_BABY, CREATE_BABY);

            reCreateTable(TABLE_DOCTOR, CREATE_DOCTOR);

            reCreateTable(TABLE_BABY_ABOUT_DOCTOR_INFO, CREATE_BABY_ABOUT_DOCTOR_INFO);

            reCreateTable(TABLE_MOTHER_RELATIVE_DOCTOR_INFO, CREATE_MOTHER_RELATIVE_DOCTOR_INFO);

            reCreateTable(TABLE_MOTHER_RELATIVE_SERVICE_INFO, CREATE_MOTHER_RELATIVE_SERVICE_INFO);

            reCreateTable(TABLE_USER_IM_INFO, CREATE_USER_IM_INFO);

            reCreateTable(TABLE_BABY_ABOUT_DOCTOR_IM_INFO, CREATE_BABY_ABOUT_DOCTOR_IM_INFO);

        }
    }

    /**
     * Only clearDB and reCreateDB check mDb for null. Every other method uses it directly, so
     * nothing should be called after closeDB, and getInstance keeps returning this same instance.
     */
    @Override
    public void closeDB() {

        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    /**
     * Single-row table. It is emptied before the null check, so passing null clears the stored
     * user and leaves nothing for getUserInfo to return.
     */
    @Override
    public void insertUserInfo(UserInfoItem userInfo) {
        clearTable(TABLE_USER);
        if (userInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();

        values.put("MobilePhone", userInfo.MobilePhone);
        values.put("UserInfoId", userInfo.UserInfoId);
        values.put("Name", userInfo.Name);
        values.put("IsRequired", userInfo.IsRequired);
        values.put("DueDate", userInfo.DueDate);
        values.put("PregnancyStatus", userInfo.PregnancyStatus);

        mDb.insert(TABLE_USER, null, values);

    }

    /**
     * Empties a table with DELETE FROM and returns false instead of throwing when the statement
     * fails, for example on an unknown table name. The name is joined into the SQL, so callers
     * pass only the table constants.
     */
    public boolean clearTable(String tableName) {

        boolean result = false;
        try {
            String sql = "DELETE FROM " + tableName;
            mDb.execSQL(sql);
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Runs DROP TABLE and then the given CREATE statement; all rows are lost. If the drop throws,
     * for example because the table does not exist, the create never runs and false is returned.
     * If the create throws after a successful drop, the table is left missing.
     */
    public boolean reCreateTable(String tableName, String createSql) {

        boolean result = false;
        try {
            String dropSql = "DROP TABLE " + tableName;
            mDb.execSQL(dropSql);
            mDb.execSQL(createSql);
            result = true;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns null when user_info is empty. Otherwise it maps the first row, which is the only one
     * insertUserInfo leaves.
     */
    @Override
    public UserInfoItem getUserInfo() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_USER, null, null, null, null, null, null);
        UserInfoItem userInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            userInfo = new UserInfoItem();
            userInfo.MobilePhone = cursor.getString(cursor.getColumnIndex("MobilePhone"));
            userInfo.UserInfoId = cursor.getString(cursor.getColumnIndex("UserInfoId"));
            userInfo.Name = cursor.getString(cursor.getColumnIndex("Name"));
            userInfo.IsRequired = cursor.getString(cursor.getColumnIndex("IsRequired"));
            userInfo.DueDate = cursor.getString(cursor.getColumnIndex("DueDate"));
            // PregnancyStatus is read with getInt, which converts the stored value to an int, so
            // text such as "2" comes back as 2.
            userInfo.PregnancyStatus = cursor.getInt(cursor
                    .getColumnIndex("PregnancyStatus"));
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return userInfo;
    }

    /**
     * Single-row table, emptied before the null check, so null clears the stored baby. The five
     * newer columns are written here too, which relies on onUpgrade having added them to older
     * files.
     */
    @Override
    public void insertBabyInfo(BabyInfoItem babyInfo) {
        clearTable(TABLE_BABY);
        if (babyInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("AreaId", babyInfo.AreaId);
        values.put("BabyInfoId", babyInfo.BabyInfoId);
        values.put("Birthday", babyInfo.Birthday);
        values.put("BornHospitalId", babyInfo.BornHospitalId);
        values.put("GestationalAge", babyInfo.GestationalAge);

        values.put("BornWeight", babyInfo.BornWeight);
        values.put("NiceName", babyInfo.NiceName);
        values.put("SexId", babyInfo.SexId);
        values.put("Feeding", babyInfo.Feeding);
        values.put("PhotoTherapy", babyInfo.PhotoTherapy);

        values.put("EarlyDischarge", babyInfo.EarlyDischarge);
        values.put("Hematoma", babyInfo.Hematoma);
        values.put("LossWeight", babyInfo.LossWeight);
        values.put("CustomHospitalName", babyInfo.CustomHospitalName);

        mDb.insert(TABLE_BABY, null, values);
    }

    /**
     * Returns null when baby_info is empty. Otherwise it maps every column of the first row into a
     * new BabyInfoItem.
     */
    @Override
    public BabyInfoItem getBabyInfo() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_BABY, null, null, null, null, null, null);
        BabyInfoItem babyInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            babyInfo = new BabyInfoItem();
            babyInfo.AreaId = cursor.getString(cursor.getColumnIndex("AreaId"));
            babyInfo.BabyInfoId = cursor.getString(cursor.getColumnIndex("BabyInfoId"));
            babyInfo.Birthday = cursor.getString(cursor.getColumnIndex("Birthday"));
            babyInfo.BornHospitalId = cursor
                    .getString(cursor.getColumnIndex("BornHospitalId"));
            babyInfo.GestationalAge = cursor.getString(cursor
                    .getColumnIndex("GestationalAge"));
            babyInfo.BornWeight = cursor.getString(cursor.getColumnIndex("BornWeight"));

            babyInfo.NiceName = cursor.getString(cursor.getColumnIndex("NiceName"));
            babyInfo.SexId = cursor.getString(cursor.getColumnIndex("SexId"));
            babyInfo.Feeding = cursor.getString(cursor.getColumnIndex("Feeding"));
            babyInfo.PhotoTherapy = cursor.getString(cursor
                    .getColumnIndex("PhotoTherapy"));

            babyInfo.EarlyDischarge = cursor.getString(cursor
                    .getColumnIndex("EarlyDischarge"));
            babyInfo.Hematoma = cursor.getString(cursor.getColumnIndex("Hematoma"));
            babyInfo.LossWeight = cursor.getString(cursor.getColumnIndex("LossWeight"));
            babyInfo.CustomHospitalName = cursor.getString(cursor
                    .getColumnIndex("CustomHospitalName"));
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return babyInfo;
    }

    /**
     * Single-row table, emptied before the null check. It writes the four fields that
     * baby_about_doctor_info lacks on top of the shared seven.
     */
    @Override
    public void insertDoctorInfo(DoctorInfoItem doctorInfo) {
        clearTable(TABLE_DOCTOR);
        if (doctorInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("AreaId", doctorInfo.AreaId);
        values.put("CertificateNumber", doctorInfo.CertificateNumber);
        values.put("DepartmentId", doctorInfo.DepartmentId);
        values.put("DoctorInfoId", doctorInfo.DoctorInfoId);
        values.put("DoctorName", doctorInfo.DoctorName);

        values.put("HospitalId", doctorInfo.HospitalId);
        values.put("MobilePhone", doctorInfo.MobilePhone);
        values.put("CustomHospitalName", doctorInfo.CustomHospitalName);
        values.put("IsRequired", doctorInfo.IsRequired);
        values.put("StudyStatus", doctorInfo.StudyStatus);
        values.put("IsDiagnosticDoctor", doctorInfo.IsDiagnosticDoctor);
        mDb.insert(TABLE_DOCTOR, null, values);
    }

    /**
     * Returns null when doctor_info is empty. Otherwise it maps the first row.
     */
    @Override
    public DoctorInfoItem getDoctorInfo() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_DOCTOR, null, null, null, null, null, null);
        DoctorInfoItem doctorInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            doctorInfo = new DoctorInfoItem();
            doctorInfo.AreaId = cursor.getString(cursor.getColumnIndex("AreaId"));
            doctorInfo.CertificateNumber = cursor.getString(cursor
                    .getColumnIndex("CertificateNumber"));
            doctorInfo.DepartmentId = cursor.getString(cursor
                    .getColumnIndex("DepartmentId"));
            doctorInfo.DoctorInfoId = cursor
                    .getString(cursor.getColumnIndex("DoctorInfoId"));
            doctorInfo.DoctorName = cursor.getString(cursor.getColumnIndex("DoctorName"));
            doctorInfo.HospitalId = cursor.getString(cursor.getColumnIndex("HospitalId"));

            doctorInfo.MobilePhone = cursor.getString(cursor
                    .getColumnIndex("MobilePhone"));
            doctorInfo.CustomHospitalName = cursor.getString(cursor
                    .getColumnIndex("CustomHospitalName"));
            doctorInfo.IsRequired = cursor.getString(cursor
                    .getColumnIndex("IsRequired"));
            doctorInfo.StudyStatus = cursor.getString(cursor
                    .getColumnIndex("StudyStatus"));
            // IsDiagnosticDoctor is read with getInt, so whatever put stored comes back converted
            // to an int.
            doctorInfo.IsDiagnosticDoctor = cursor.getInt(cursor
                    .getColumnIndex("IsDiagnosticDoctor"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return doctorInfo;
    }

    /**
     * Writes only the seven columns this table has. Fields such as CustomHospitalName or
     * StudyStatus on the item are not stored.
     */
    @Override
    public void insertBabyAboutDoctorInfo(DoctorInfoItem doctorInfo) {
        clearTable(TABLE_BABY_ABOUT_DOCTOR_INFO);
        if (doctorInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("AreaId", doctorInfo.AreaId);
        values.put("CertificateNumber", doctorInfo.CertificateNumber);
        values.put("DepartmentId", doctorInfo.DepartmentId);
        values.put("DoctorInfoId", doctorInfo.DoctorInfoId);
        values.put("DoctorName", doctorInfo.DoctorName);

        values.put("HospitalId", doctorInfo.HospitalId);
        values.put("MobilePhone", doctorInfo.MobilePhone);

        mDb.insert(TABLE_BABY_ABOUT_DOCTOR_INFO, null, values);
    }

    /**
     * The returned DoctorInfoItem has only the seven stored fields filled in; its other fields
     * stay at whatever the item's constructor gives them.
     */
    @Override
    public DoctorInfoItem getBabyAboutDoctorInfo() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_BABY_ABOUT_DOCTOR_INFO, null, null, null, null, null, null);
        DoctorInfoItem doctorInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            doctorInfo = new DoctorInfoItem();
            doctorInfo.AreaId = cursor.getString(cursor.getColumnIndex("AreaId"));
            doctorInfo.CertificateNumber = cursor.getString(cursor
                    .getColumnIndex("CertificateNumber"));
            doctorInfo.DepartmentId = cursor.getString(cursor
                    .getColumnIndex("DepartmentId"));
            doctorInfo.DoctorInfoId = cursor
                    .getString(cursor.getColumnIndex("DoctorInfoId"));
            doctorInfo.DoctorName = cursor.getString(cursor.getColumnIndex("DoctorName"));
            doctorInfo.HospitalId = cursor.getString(cursor.getColumnIndex("HospitalId"));

            doctorInfo.MobilePhone = cursor.getString(cursor
                    .getColumnIndex("MobilePhone"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return doctorInfo;
    }

    /**
     * Single-row table, emptied before the null check. It stores all fourteen RelationDoctorGroup
     * fields.
     */
    @Override
    public void insertMotherRelativeDoctorInfo(RelationDoctorGroup motherRelativeDoctorInfo) {
        clearTable(TABLE_MOTHER_RELATIVE_DOCTOR_INFO);
        if (motherRelativeDoctorInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("BabyInfoId", motherRelativeDoctorInfo.BabyInfoId);
        values.put("ClientNumber", motherRelativeDoctorInfo.ClientNumber);
        values.put("DepartmentDictionaryId",
                motherRelativeDoctorInfo.DepartmentDictionaryId);
        values.put("DepartmentName", motherRelativeDoctorInfo.DepartmentName);
        values.put("DoctorClientNumber",
                motherRelativeDoctorInfo.DoctorClientNumber);

        values.put("DoctorId", motherRelativeDoctorInfo.DoctorId);
        values.put("DoctorMobile", motherRelativeDoctorInfo.DoctorMobile);
        values.put("DoctorName", motherRelativeDoctorInfo.DoctorName);
        values.put("HospitalDictionaryId",
                motherRelativeDoctorInfo.HospitalDictionaryId);
        values.put("HospitalName", motherRelativeDoctorInfo.HospitalName);
        values.put("UDGroupId", motherRelativeDoctorInfo.UDGroupId);
        values.put("UserInfoId", motherRelativeDoctorInfo.UserInfoId);
        values.put("UserMobile", motherRelativeDoctorInfo.UserMobile);
        values.put("UserType", motherRelativeDoctorInfo.UserType);

        mDb.insert(TABLE_MOTHER_RELATIVE_DOCTOR_INFO, null, values);
    }

    /**
     * Returns null when the table is empty. Otherwise it maps the first row into a new
     * RelationDoctorGroup.
     */
    @Override
    public RelationDoctorGroup getMotherRelativeDoctorInfo() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_MOTHER_RELATIVE_DOCTOR_INFO, null, null, null, null, null, null);
        RelationDoctorGroup motherRelativeDoctorInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            motherRelativeDoctorInfo = new RelationDoctorGroup();
            motherRelativeDoctorInfo.BabyInfoId = cursor.getString(cursor
                    .getColumnIndex("BabyInfoId"));
            motherRelativeDoctorInfo.ClientNumber = cursor.getString(cursor
                    .getColumnIndex("ClientNumber"));
            motherRelativeDoctorInfo.DepartmentDictionaryId = cursor.getString(cursor
                    .getColumnIndex("DepartmentDictionaryId"));
            motherRelativeDoctorInfo.DepartmentName = cursor.getString(cursor
                    .getColumnIndex("DepartmentName"));
            motherRelativeDoctorInfo.DoctorClientNumber = cursor.getString(cursor
                    .getColumnIndex("DoctorClientNumber"));

            motherRelativeDoctorInfo.DoctorId = cursor.getString(cursor
                    .getColumnIndex("DoctorId"));
            motherRelativeDoctorInfo.DoctorMobile = cursor.getString(cursor
                    .getColumnIndex("DoctorMobile"));
            motherRelativeDoctorInfo.DoctorName = cursor.getString(cursor
                    .getColumnIndex("DoctorName"));
            motherRelativeDoctorInfo.HospitalDictionaryId = cursor.getString(cursor
                    .getColumnIndex("HospitalDictionaryId"));
            motherRelativeDoctorInfo.HospitalName = cursor.getString(cursor
                    .getColumnIndex("HospitalName"));
            motherRelativeDoctorInfo.UDGroupId = cursor.getString(cursor
                    .getColumnIndex("UDGroupId"));
            motherRelativeDoctorInfo.UserInfoId = cursor.getString(cursor
                    .getColumnIndex("UserInfoId"));
            motherRelativeDoctorInfo.UserMobile = cursor.getString(cursor
                    .getColumnIndex("UserMobile"));
            motherRelativeDoctorInfo.UserType = cursor.getString(cursor
                    .getColumnIndex("UserType"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return motherRelativeDoctorInfo;
    }

    /**
     * Same field mapping as insertMotherRelativeDoctorInfo, but into mother_relative_service_info,
     * so the two relations are stored and cleared independently.
     */
    @Override
    public void insertMotherRelativeServiceInfo(RelationDoctorGroup motherRelativeServiceInfo) {
        clearTable(TABLE_MOTHER_RELATIVE_SERVICE_INFO);
        if (motherRelativeServiceInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("BabyInfoId", motherRelativeServiceInfo.BabyInfoId);
        values.put("ClientNumber", motherRelativeServiceInfo.ClientNumber);
        values.put("DepartmentDictionaryId",
                motherRelativeServiceInfo.DepartmentDictionaryId);
        values.put("DepartmentName", motherRelativeServiceInfo.DepartmentName);
        values.put("DoctorClientNumber",
                motherRelativeServiceInfo.DoctorClientNumber);

        values.put("DoctorId", motherRelativeServiceInfo.DoctorId);
        values.put("DoctorMobile", motherRelativeServiceInfo.DoctorMobile);
        values.put("DoctorName", motherRelativeServiceInfo.DoctorName);
        values.put("HospitalDictionaryId",
                motherRelativeServiceInfo.HospitalDictionaryId);
        values.put("HospitalName", motherRelativeServiceInfo.HospitalName);
        values.put("UDGroupId", motherRelativeServiceInfo.UDGroupId);
        values.put("UserInfoId", motherRelativeServiceInfo.UserInfoId);
        values.put("UserMobile", motherRelativeServiceInfo.UserMobile);
        values.put("UserType", motherRelativeServiceInfo.UserType);

        mDb.insert(TABLE_MOTHER_RELATIVE_SERVICE_INFO, null, values);
    }

    /**
     * Reads mother_relative_service_info with the same mapping as getMotherRelativeDoctorInfo and
     * returns null when that table is empty.
     */
    @Override
    public RelationDoctorGroup getMotherRelativeServiceInfo() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_MOTHER_RELATIVE_SERVICE_INFO, null, null, null, null, null, null);
        RelationDoctorGroup motherRelativeServiceInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            motherRelativeServiceInfo = new RelationDoctorGroup();
            motherRelativeServiceInfo.BabyInfoId = cursor.getString(cursor
                    .getColumnIndex("BabyInfoId"));
            motherRelativeServiceInfo.ClientNumber = cursor.getString(cursor
                    .getColumnIndex("ClientNumber"));
            motherRelativeServiceInfo.DepartmentDictionaryId = cursor.getString(cursor
                    .getColumnIndex("DepartmentDictionaryId"));
            motherRelativeServiceInfo.DepartmentName = cursor.getString(cursor
                    .getColumnIndex("DepartmentName"));
            motherRelativeServiceInfo.DoctorClientNumber = cursor.getString(cursor
                    .getColumnIndex("DoctorClientNumber"));

            motherRelativeServiceInfo.DoctorId = cursor.getString(cursor
                    .getColumnIndex("DoctorId"));
            motherRelativeServiceInfo.DoctorMobile = cursor.getString(cursor
                    .getColumnIndex("DoctorMobile"));
            motherRelativeServiceInfo.DoctorName = cursor.getString(cursor
                    .getColumnIndex("DoctorName"));
            motherRelativeServiceInfo.HospitalDictionaryId = cursor.getString(cursor
                    .getColumnIndex("HospitalDictionaryId"));
            motherRelativeServiceInfo.HospitalName = cursor.getString(cursor
                    .getColumnIndex("HospitalName"));
            motherRelativeServiceInfo.UDGroupId = cursor.getString(cursor
                    .getColumnIndex("UDGroupId"));
            motherRelativeServiceInfo.UserInfoId = cursor.getString(cursor
                    .getColumnIndex("UserInfoId"));
            motherRelativeServiceInfo.UserMobile = cursor.getString(cursor
                    .getColumnIndex("UserMobile"));
            motherRelativeServiceInfo.UserType = cursor.getString(cursor
                    .getColumnIndex("UserType"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return motherRelativeServiceInfo;
    }

    /**
     * Clears rows for every user, not just userID, so at most one user's IM data is stored at a
     * time. A null imInfo still clears the table.
     */
    @Override
    public void insertIMInfo(IMInfoItem imInfo, String userID) {
        clearTable(TABLE_USER_IM_INFO);
        if (imInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("IMPassWord", imInfo.IMPassWord);
        values.put("ClientNumber", imInfo.ClientNumber);
        values.put("IsRegistered", imInfo.IsRegistered);
        values.put("userID", userID);

        mDb.insert(TABLE_USER_IM_INFO, null, values);
    }

    /**
     * Returns the first row whose userId matches, or null when none does. String.valueOf turns a
     * null userID into the text "null", so binding the argument never receives null. userId itself
     * is not copied onto the item.
     */
    @Override
    public IMInfoItem getIMInfo(String userID) {
        Cursor cursor = null;
        String conditions = "userId = ?";
        cursor = mDb.query(TABLE_USER_IM_INFO, TABLE_USER_IM_INFO_COLUMNS, conditions,
                new String[] { String.valueOf(userID) }, null, null, null);
        IMInfoItem imInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            imInfo = new IMInfoItem();
            imInfo.IMPassWord = cursor.getString(cursor.getColumnIndex("IMPassWord"));
            imInfo.ClientNumber = cursor.getString(cursor.getColumnIndex("ClientNumber"));
            imInfo.IsRegistered = cursor.getString(cursor.getColumnIndex("IsRegistered"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return imInfo;
    }

    /**
     * Returns null when the table is empty. Otherwise it maps BabyInfoId, DoctorId and UDGroupId
     * from the first row.
     */
    @Override
    public BabyAboutDoctorGroupItem getBabyAboutDoctorIMInfo() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_BABY_ABOUT_DOCTOR_IM_INFO, null, null, null, null, null, null);
        BabyAboutDoctorGroupItem babyAboutDoctorIMInfo = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            babyAboutDoctorIMInfo = new BabyAboutDoctorGroupItem();
            babyAboutDoctorIMInfo.BabyInfoId = cursor.getString(cursor
                    .getColumnIndex("BabyInfoId"));
            babyAboutDoctorIMInfo.DoctorId = cursor.getString(cursor
                    .getColumnIndex("DoctorId"));
            babyAboutDoctorIMInfo.UDGroupId = cursor.getString(cursor
                    .getColumnIndex("UDGroupId"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return babyAboutDoctorIMInfo;
    }

    /**
     * Single-row table, emptied before the null check, so null clears the stored group.
     */
    @Override
    public void insertBabyAboutDoctorIMInfo(BabyAboutDoctorGroupItem babyAboutDoctorIMInfo) {
        clearTable(TABLE_BABY_ABOUT_DOCTOR_IM_INFO);
        if (babyAboutDoctorIMInfo == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("BabyInfoId", babyAboutDoctorIMInfo.BabyInfoId);
        values.put("DoctorId", babyAboutDoctorIMInfo.DoctorId);
        values.put("UDGroupId", babyAboutDoctorIMInfo.UDGroupId);

        mDb.insert(TABLE_BABY_ABOUT_DOCTOR_IM_INFO, null, values);
    }

    /**
     * A null list returns before clearing, so the stored provinces stay. Any non-null list, even
     * an empty one, replaces them with one row per element. A null element throws when its fields
     * are read.
     */
    @Override
    public void insertProvince(List<ProvinceItem> provinceList) {
        if (provinceList == null) {
            return;
        }
        clearTable(TABLE_PROVINCE);
        for (int i = 0; i < provinceList.size(); i++) {
            ProvinceItem provinceItem = provinceList.get(i);
            ContentValues values = new ContentValues();
            values.put("ProvinceID", provinceItem.ProvinceID);
            values.put("Name", provinceItem.Name);

            mDb.insert(TABLE_PROVINCE, null, values);
        }
    }

    /**
     * Always returns a list, empty when the table has no rows. There is no ORDER BY, so the order
     * is whatever SQLite returns.
     */
    @Override
    public List<ProvinceItem> getProvince() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_PROVINCE, null, null, null, null, null, null);
        List<ProvinceItem> provinceList = new ArrayList<ProvinceItem>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ProvinceItem province = null;
            // isAfterLast turns true after moveToNext passes the last row, so the loop reads each
            // row once.
            while (!cursor.isAfterLast()) {
                province = new ProvinceItem();
                province.ProvinceID = cursor.getString(cursor.getColumnIndex("ProvinceID"));
                province.Name = cursor.getString(cursor.getColumnIndex("Name"));
                provinceList.add(province);
                cursor.moveToNext();
            }

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return provinceList;
    }

    /**
     * Does not clear the table, so each call appends. To replace the cities, call clearCity first;
     * otherwise the same cities appear twice, since their NULL keys never collide.
     */
    @Override
    public void insertCity(List<CityItem> cityList) {
        if (cityList == null) {
            return;
        }
        for (int i = 0; i < cityList.size(); i++) {
            CityItem cityItem = cityList.get(i);
            ContentValues values = new ContentValues();
            values.put("ProvinceID", cityItem.ProvinceID);
            values.put("Name", cityItem.Name);
            values.put("CityID", cityItem.CityID);
            mDb.insert(TABLE_CITY, null, values);
        }
    }

    /**
     * Returns every city stored under the province id, possibly an empty list. String.valueOf
     * turns null into the text "null", which matches only a row that stores that text.
     */
    @Override
    public List<CityItem> getCityByProvinceId(String provinceId) {
        Cursor cursor = null;
        String conditions = "ProvinceID = ?";
        cursor = mDb.query(TABLE_CITY, new String[] { "ProvinceID",
                "CityID", "Name" }, conditions, new String[] { String.valueOf(provinceId) }, null, null, null);
        List<CityItem> cityList = new ArrayList<CityItem>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            CityItem cityItem = null;
            while (!cursor.isAfterLast()) {
                cityItem = new CityItem();
                cityItem.ProvinceID = cursor.getString(cursor.getColumnIndex("ProvinceID"));
                cityItem.Name = cursor.getString(cursor.getColumnIndex("Name"));
                cityItem.CityID = cursor.getString(cursor.getColumnIndex("CityID"));
                cityList.add(cityItem);
                cursor.moveToNext();
            }
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return cityList;
    }

    /**
     * Empties the city table. This is the only method that does, since insertCity never clears it.
     */
    @Override
    public void clearCity() {
        clearTable(TABLE_CITY);
    }

    /**
     * Returns null when Util.isEmpty rejects the id or no row matches. If duplicate rows share the
     * CityID, only the first is returned.
     */
    @Override
    public CityItem getCityById(String cityId) {
        if (Util.isEmpty(cityId)) {
            return null;
        }

        Cursor cursor = null;
        String conditions = "CityID = ?";
        cursor = mDb.query(TABLE_CITY, new String[] { "ProvinceID",
                "CityID", "Name" }, conditions, new String[] { cityId }, null, null, null);
        CityItem city = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            city = new CityItem();
            city.ProvinceID = cursor.getString(cursor.getColumnIndex("ProvinceID"));
            city.Name = cursor.getString(cursor.getColumnIndex("Name"));
            city.CityID = cursor.getString(cursor.getColumnIndex("CityID"));
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return city;
    }

    /**
     * Returns null when Util.isEmpty rejects the id or no row matches. Otherwise it maps the first
     * matching province.
     */
    @Override
    public ProvinceItem getProvinceById(String provinceId) {
        if (Util.isEmpty(provinceId)) {
            return null;
        }
        Cursor cursor = null;
        String conditions = "ProvinceID = ?";
        cursor = mDb.query(TABLE_PROVINCE,
                new String[] { "ProvinceID", "Name" }, conditions,
                new String[] { provinceId }, null, null, null);
        ProvinceItem province = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            province = new ProvinceItem();
            province.ProvinceID = cursor.getString(cursor.getColumnIndex("ProvinceID"));
            province.Name = cursor.getString(cursor.getColumnIndex("Name"));
        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return province;
    }

    /**
     * A null list returns before clearing. A non-null list replaces every stored hospital with one
     * row per element.
     */
    @Override
    public void insertHospital(List<HospitalItem> hospitalList) {
        if (hospitalList == null) {
            return;
        }
        clearTable(TABLE_HOSPITAL);
        for (int i = 0; i < hospitalList.size(); i++) {
            HospitalItem hospitalItem = hospitalList.get(i);
            ContentValues values = new ContentValues();
            values.put("CityId", hospitalItem.CityId);
            values.put("CreateTime", hospitalItem.CreateTime);
            values.put("HospitalCode", hospitalItem.HospitalCode);
            values.put("HospitalDictionaryId", hospitalItem.HospitalDictionaryId);
            values.put("HospitalName", hospitalItem.HospitalName);

            values.put("ProvinceId", hospitalItem.ProvinceId);
            values.put("Sort", hospitalItem.Sort);
            mDb.insert(TABLE_HOSPITAL, null, values);
        }
    }

    /**
     * When Util.isEmpty accepts cityId as empty, every hospital is returned. Otherwise only rows
     * whose CityId matches are returned, for example all hospitals stored with CityId "12" when
     * cityId is "12".
     */
    @Override
    public List<HospitalItem> getHospital(String cityId) {
        Cursor cursor = null;
        if (Util.isEmpty(cityId)) {
            cursor = mDb.query(TABLE_HOSPITAL, null, null, null, null, null, null);
        } else {
            String conditions = "CityId = ?";
            cursor = mDb.query(TABLE_HOSPITAL, TABLE_HOSPITAL_COLUMNS, conditions, new String[] { cityId }, null,
                    null, null);
        }

        List<HospitalItem> hospitalList = new ArrayList<HospitalItem>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            HospitalItem hospital = null;
            while (!cursor.isAfterLast()) {
                hospital = new HospitalItem();
                hospital.CityId = cursor.getString(cursor.getColumnIndex("CityId"));
                hospital.CreateTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
                hospital.HospitalCode = cursor.getString(cursor
                        .getColumnIndex("HospitalCode"));
                hospital.HospitalDictionaryId = cursor.getString(cursor
                        .getColumnIndex("HospitalDictionaryId"));
                hospital.HospitalName = cursor.getString(cursor
                        .getColumnIndex("HospitalName"));
                hospital.ProvinceId = cursor.getString(cursor.getColumnIndex("ProvinceId"));
                hospital.Sort = cursor.getString(cursor.getColumnIndex("Sort"));

                hospitalList.add(hospital);
                cursor.moveToNext();
            }

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return hospitalList;
    }

    /**
     * Looks up by HospitalDictionaryId, not by the CONTENT_KEY primary key. It returns the first
     * match, or null for an empty id or no match.
     */
    @Override
    public HospitalItem getHospitalById(String hospitalId) {
        if (Util.isEmpty(hospitalId)) {
            return null;
        }

        Cursor cursor = null;
        String conditions = "HospitalDictionaryId = ?";
        cursor = mDb.query(TABLE_HOSPITAL, TABLE_HOSPITAL_COLUMNS, conditions, new String[] { hospitalId }, null,
                null, null);
        HospitalItem hospital = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            hospital = new HospitalItem();
            hospital.CityId = cursor.getString(cursor.getColumnIndex("CityId"));
            hospital.CreateTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
            hospital.HospitalCode = cursor.getString(cursor.getColumnIndex("HospitalCode"));
            hospital.HospitalDictionaryId = cursor.getString(cursor
                    .getColumnIndex("HospitalDictionaryId"));
            hospital.HospitalName = cursor.getString(cursor.getColumnIndex("HospitalName"));
            hospital.ProvinceId = cursor.getString(cursor.getColumnIndex("ProvinceId"));
            hospital.Sort = cursor.getString(cursor.getColumnIndex("Sort"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return hospital;
    }

    /**
     * A null list returns before clearing. A non-null list replaces every stored department.
     */
    @Override
    public void insertDepartment(List<DepartmentItem> departmentList) {
        if (departmentList == null) {
            return;
        }
        clearTable(TABLE_DEPARTMENT);
        for (int i = 0; i < departmentList.size(); i++) {
            DepartmentItem departmentItem = departmentList.get(i);
            ContentValues values = new ContentValues();
            values.put("CreateTime", departmentItem.CreateTime);
            values.put("DepartmentCode", departmentItem.DepartmentCode);
            values.put("DepartmentDictionaryId", departmentItem.DepartmentDictionaryId);
            values.put("DepartmentName", departmentItem.DepartmentName);
            values.put("Sort", departmentItem.Sort);

            mDb.insert(TABLE_DEPARTMENT, null, values);
        }
    }

    /**
     * Always returns a list, empty when nothing is stored, with each department's five fields
     * mapped.
     */
    @Override
    public List<DepartmentItem> getDepartment() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_DEPARTMENT, null, null, null, null, null, null);
        List<DepartmentItem> departmentList = new ArrayList<DepartmentItem>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            DepartmentItem department = null;
            while (!cursor.isAfterLast()) {
                department = new DepartmentItem();
                department.CreateTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
                department.DepartmentCode = cursor.getString(cursor
                        .getColumnIndex("DepartmentCode"));
                department.DepartmentDictionaryId = cursor.getString(cursor
                        .getColumnIndex("DepartmentDictionaryId"));
                department.DepartmentName = cursor.getString(cursor
                        .getColumnIndex("DepartmentName"));
                department.Sort = cursor.getString(cursor.getColumnIndex("Sort"));

                departmentList.add(department);
                cursor.moveToNext();
            }

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return departmentList;
    }

    /**
     * Looks up by DepartmentDictionaryId and returns the first match, or null for an empty id or
     * no match.
     */
    @Override
    public DepartmentItem getDepartmentById(String departmentId) {
        if (Util.isEmpty(departmentId)) {
            return null;
        }

        Cursor cursor = null;
        String conditions = "DepartmentDictionaryId = ?";
        cursor = mDb.query(TABLE_DEPARTMENT, TABLE_DEPARTMENT_COLUMNS, conditions, new String[] { departmentId },
                null, null, null);
        DepartmentItem department = null;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            department = new DepartmentItem();
            department.CreateTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
            department.DepartmentCode = cursor.getString(cursor
                    .getColumnIndex("DepartmentCode"));
            department.DepartmentDictionaryId = cursor.getString(cursor
                    .getColumnIndex("DepartmentDictionaryId"));
            department.DepartmentName = cursor.getString(cursor
                    .getColumnIndex("DepartmentName"));
            department.Sort = cursor.getString(cursor.getColumnIndex("Sort"));

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return department;
    }

    /**
     * A null list keeps the stored ads. A non-null list replaces them with one row per element,
     * and a null element throws.
     */
    @Override
    public void insertAdUrlList(List<AdUrlListItem> dataList) {
        if (dataList == null) {
            return;
        }
        clearTable(TABLE_AD_URL);
        for (int i = 0; i < dataList.size(); i++) {
            AdUrlListItem adUrl = dataList.get(i);
            ContentValues values = new ContentValues();
            values.put("AdImageId", adUrl.AdImageId);
            values.put("ViewHtmlUrl", adUrl.ViewHtmlUrl);
            values.put("ViewImgUrl", adUrl.ViewImgUrl);

            mDb.insert(TABLE_AD_URL, null, values);
        }
    }

    /**
     * Returns every ad row as a new list, empty when the table has no rows.
     */
    @Override
    public List<AdUrlListItem> getAdUrlList() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_AD_URL, null, null, null, null, null, null);
        List<AdUrlListItem> dataList = new ArrayList<AdUrlListItem>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            AdUrlListItem adUrl = null;
            while (!cursor.isAfterLast()) {
                adUrl = new AdUrlListItem();
                adUrl.AdImageId = cursor.getString(cursor.getColumnIndex("AdImageId"));
                adUrl.ViewHtmlUrl = cursor.getString(cursor.getColumnIndex("ViewHtmlUrl"));
                adUrl.ViewImgUrl = cursor.getString(cursor.getColumnIndex("ViewImgUrl"));

                dataList.add(adUrl);
                cursor.moveToNext();
            }

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return dataList;
    }

    /**
     * Same as insertAdUrlList but against ad_list_backup, so the main list can be refreshed while
     * this copy stays as it is.
     */
    @Override
    public void insertAdUrlBackupList(List<AdUrlListItem> dataList) {
        if (dataList == null) {
            return;
        }
        clearTable(TABLE_AD_URL_BACKUP);
        for (int i = 0; i < dataList.size(); i++) {
            AdUrlListItem adUrl = dataList.get(i);
            ContentValues values = new ContentValues();
            values.put("AdImageId", adUrl.AdImageId);
            values.put("ViewHtmlUrl", adUrl.ViewHtmlUrl);
            values.put("ViewImgUrl", adUrl.ViewImgUrl);

            mDb.insert(TABLE_AD_URL_BACKUP, null, values);
        }
    }

    /**
     * Reads ad_list_backup with the same mapping as getAdUrlList.
     */
    @Override
    public List<AdUrlListItem> getAdUrlBackupList() {
        Cursor cursor = null;
        cursor = mDb.query(TABLE_AD_URL_BACKUP, null, null, null, null, null, null);
        List<AdUrlListItem> dataList = new ArrayList<AdUrlListItem>();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            AdUrlListItem adUrl = null;
            while (!cursor.isAfterLast()) {
                adUrl = new AdUrlListItem();
                adUrl.AdImageId = cursor.getString(cursor.getColumnIndex("AdImageId"));
                adUrl.ViewHtmlUrl = cursor.getString(cursor.getColumnIndex("ViewHtmlUrl"));
                adUrl.ViewImgUrl = cursor.getString(cursor.getColumnIndex("ViewImgUrl"));

                dataList.add(adUrl);
                cursor.moveToNext();
            }

        }

        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        return dataList;
    }

    /**
     * A non-static inner class, so onCreate can assign the outer mDb field directly.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Passing a null CursorFactory gives the platform's default cursors.
            super(context, DB_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs once, when the file has no schema yet, and creates all fifteen tables. The order
         * does not matter because no table refers to another.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CACHEDATA);
            db.execSQL(CREATE_USER);
            db.execSQL(CREATE_BABY);
            db.execSQL(CREATE_DOCTOR);
            db.execSQL(CREATE_USER_IM_INFO);
            db.execSQL(CREATE_BABY_ABOUT_DOCTOR_IM_INFO);
            db.execSQL(CREATE_PROVINCE);
            db.execSQL(CREATE_CITY);
            db.execSQL(CREATE_HOSPITAL);
            db.execSQL(CREATE_DEPARTMENT);

            db.execSQL(CREATE_BABY_ABOUT_DOCTOR_INFO);
            db.execSQL(CREATE_MOTHER_RELATIVE_DOCTOR_INFO);
            db.execSQL(CREATE_MOTHER_RELATIVE_SERVICE_INFO);

            db.execSQL(CREATE_AD_URL);
            db.execSQL(CREATE_AD_URL_BACKUP);

            // The constructor's getWritableDatabase call returns this same handle and assigns it
            // again, so this assignment only sets mDb earlier.
            mDb = db;
        }

        /**
         * SQLiteOpenHelper calls this only when the stored version is lower than DATABASE_VERSION.
         * Whatever the gap between oldVer and newVer, it runs the same five ALTER statements, each
         * skipped when its column already exists. They add the baby_info columns that
         * insertBabyInfo and getBabyInfo use, which CREATE_BABY already declares for fresh installs.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
            // Logged at error level on every upgrade, so the old and new versions show up in the
            // log.
            Log.e("MyDB", "myDB Old Version = " + oldVer + " ; New Version = " + newVer);
            // SQLiteOpenHelper only calls onUpgrade with differing versions. This check returns
            // early for equal values.
            if (newVer == oldVer) {
                return;
            }

            // ADD COLUMN on a column that already exists throws, so each check lets the upgrade
            // run again on a file that already has some or all of these columns.
            if (!checkColFieldExist(db, TABLE_BABY, "Feeding")) {
                db.execSQL("ALTER TABLE  baby_info ADD COLUMN Feeding TEXT");
            }
            if (!checkColFieldExist(db, TABLE_BABY, "PhotoTherapy")) {
                db.execSQL("ALTER TABLE  baby_info ADD COLUMN PhotoTherapy TEXT");
            }
            if (!checkColFieldExist(db, TABLE_BABY, "EarlyDischarge")) {
                db.execSQL("ALTER TABLE  baby_info ADD COLUMN EarlyDischarge TEXT");
            }
            if (!checkColFieldExist(db, TABLE_BABY, "Hematoma")) {
                db.execSQL("ALTER TABLE  baby_info ADD COLUMN Hematoma TEXT");
            }
            if (!checkColFieldExist(db, TABLE_BABY, "LossWeight")) {
                db.execSQL("ALTER TABLE  baby_info ADD COLUMN LossWeight TEXT");
            }
        }

        /**
         * Returns true only when the table's result set has a column with exactly this name; any
         * failure counts as absent.
         */
        private boolean checkColFieldExist(SQLiteDatabase db, String tableName, String columnName) {
            boolean isExist = false;
            String columnName01 = columnName;
            Cursor cur = null;
            try {
                // LIMIT 0 returns no rows, but the cursor still carries the table's column names,
                // so the check needs no data.
                cur = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
                if (cur != null) {
                    // getColumnIndex returns -1 for a name that is not among the cursor's columns,
                    // which is read as absent.
                    isExist = cur.getColumnIndex(columnName01) != -1;
                }
            } catch (Exception e) {
                // When the query fails, for example because the table is missing, this logs the
                // error and reports false, and the caller then tries the ALTER.
                Log.e("error", "checkColumnExists2..." + e.getMessage());
                return isExist;
            } finally {
                // The finally block closes the cursor on both the normal path and the early return
                // from the catch.
                if (null != cur && !cur.isClosed()) {
                    cur.close();
                    cur = null;
                }
            }

            return isExist;
        }
    }

}
