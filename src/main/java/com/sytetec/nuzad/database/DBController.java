/*
 * Declares the storage operations the app calls. They cover the database lifecycle (clear, close,
 * recreate), a raw Cursor query by Uri, and a key-value cache with add, update, lookup and an
 * existence check. The rest are get and insert pairs for user, baby, doctor, IM and ad records and
 * for the province, city, department and hospital lists. Cities can be listed by province id and
 * hospitals by city id; single records are looked up by String id. Callers see only these typed
 * reads and writes, and how the data is kept is left to the implementation.
 */
package com.sytetec.nuzad.database;

import android.database.Cursor;
import android.net.Uri;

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

import java.util.List;

public interface DBController {

    public void clearDB();

    public void closeDB();

    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    public UserInfoItem getUserInfo();

    public void insertUserInfo(UserInfoItem userInfo);

    public long addCacheData(String id, String value, String extra1, String extra2);

    public int updateCacheData(String id, String value, String extra1);

    public String queryCacheData(String id);

    /**
     * Lets a caller check whether an id is already cached before choosing between addCacheData and
     * updateCacheData.
     */
    public boolean isCacheDataExist(String id);

    public List<ProvinceItem> getProvince();

    public void insertProvince(List<ProvinceItem> provinceItems);

    public List<CityItem> getCityByProvinceId(String provinceId);

    public void insertCity(List<CityItem> cityItems);

    public CityItem getCityById(String cityId);

    public ProvinceItem getProvinceById(String provinceId);

    public List<DepartmentItem> getDepartment();

    public void insertDepartment(List<DepartmentItem> departmentItems);

    public DepartmentItem getDepartmentById(String departmentId);

    public List<HospitalItem> getHospital(String cityId);

    public void insertHospital(List<HospitalItem> hospitalItems);

    public void clearCity();

    public HospitalItem getHospitalById(String hospitalId);

    public void insertBabyInfo(BabyInfoItem babyInfo);

    public BabyInfoItem getBabyInfo();

    public RelationDoctorGroup getMotherRelativeDoctorInfo();

    public void insertMotherRelativeDoctorInfo(
            RelationDoctorGroup relationDoctorGroup);

    public RelationDoctorGroup getMotherRelativeServiceInfo();

    public void insertMotherRelativeServiceInfo(
            RelationDoctorGroup relationDoctorGroup);

    public void insertDoctorInfo(DoctorInfoItem doctorInfo);

    public DoctorInfoItem getDoctorInfo();

    public IMInfoItem getIMInfo(String id);

    /**
     * IM records are stored under an id passed next to the item, and getIMInfo reads them back by
     * the same id.
     */
    public void insertIMInfo(IMInfoItem iminfoItem, String id);

    public BabyAboutDoctorGroupItem getBabyAboutDoctorIMInfo();

    public void insertBabyAboutDoctorIMInfo(
            BabyAboutDoctorGroupItem babyAboutDoctorGroupItem);

    public DoctorInfoItem getBabyAboutDoctorInfo();

    public void insertBabyAboutDoctorInfo(DoctorInfoItem doctorInfo);

    public List<AdUrlListItem> getAdUrlList();

    public void insertAdUrlList(List<AdUrlListItem> adUrlListItems);

    /**
     * A second ad URL list, read and written through its own pair of methods, apart from
     * getAdUrlList and insertAdUrlList.
     */
    public List<AdUrlListItem> getAdUrlBackupList();

    public void insertAdUrlBackupList(List<AdUrlListItem> adUrlListItems);

    public void reCreateDB();
}
