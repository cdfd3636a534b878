package com.sytetec.nuzad.http.item;

/**
 * 医生远程视频信息item
 */
public class DoctorGMsVideoInfoItem {

	public int DiagnosticId;// 诊断ID
	public String DiagnosticContent;// 诊断结果
	public int DiagResult;//1为待诊断，2为诊断异常
	public int Duration;//视频时长
	public String FileName;//文件名称
	public String DiagnosticFileId;//视频ID
	public String FileUrl;//视频链接
	public int UserId;//用户ID
	public String DiagnosticTime;//诊断时间
	/**
	 * Nested objects, lower-cased unlike the other fields; both stay null until assigned.
	 */
	public BabyInfoItem babyInfoItem;
	public UserInfoItem userInfoItem;
	public String FileUploadTime;//视频上传时间
	public String CoverUrl;//视频封面

}
