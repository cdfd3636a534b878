package com.sytetec.nuzad.http.item;

import java.io.Serializable;

/**
 * 婴儿基本信息Item
 * 
 */
public class BabyInfoItem implements Serializable {

	/**
	 * Fixed at 1, so serialized copies stay readable after compatible field changes such as adding
	 * a field.
	 */
	private static final long serialVersionUID = 1L;

	public String BabyInfoId;// 婴儿ID
	public String NiceName;// 昵称
	public String Birthday;// 生日
	public String BornHospitalId;// 医院ID
	public String SexId;// 性别ID
	public String AreaId;// 所属地区
	public String BornWeight;// 出生体重
	public String GestationalAge;// 孕周
	public String PhotoTherapy;// 光照
	public String Feeding;// 喂养
	public String LossWeight;// 失动
	public String EarlyDischarge;// 早产
	public String Hematoma;// 血肿
	public String CustomHospitalName;// 自定义医院

}
