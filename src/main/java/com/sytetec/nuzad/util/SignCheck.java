/*
 * Computes the SHA1 fingerprint of each certificate the installed package is signed with and
 * compares it to the expected fingerprint given to the constructor. check returns true as soon as
 * any certificate matches. showCheckErrorTips is a separate call that the caller makes when check
 * returns false. Its dialog can be dismissed and does not stop the app.
 */
package com.sytetec.nuzad.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名校验：把安装包签名证书的SHA1指纹（冒号分隔的大写十六进制，如 "91:AF:...:C1"）
 * 与给定的指纹比较。校验失败只弹出提示，不阻止继续使用。
 */
public class SignCheck {
    private static final String TAG = "SignCheck";

    private Context mContext;
    /**
     * This is the expected fingerprint. check trims and upper-cases it before comparing, so
     * lowercase hex or surrounding spaces still match.
     */
    private String mRealCer;

    public SignCheck(Context context, String realCer) {
        mContext = context;
        mRealCer = realCer;
    }

    /**
     * 签名证书的SHA1指纹，格式同构造时给的指纹；算不出时返回null。
     */
    private String getCertificateSHA1Fingerprint(Signature signature) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(signature.toByteArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    sb.append(':');
                }
                // Masking with 0xFF maps a negative byte into 0..255, e.g. byte -1 gives "FF"
                // rather than a sign-extended "FFFFFFFF"; upper-casing matches the expected
                // format.
                String hex = Integer.toHexString(digest[i] & 0xFF).toUpperCase();
                // Pads single digits so that every byte takes exactly two characters, e.g. 0x0A
                // becomes "0A" and not "A".
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 签名与给定指纹一致时返回true。
     */
    public boolean check() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            // Without signature data there is nothing to compare, so the check fails.
            if (signatures == null) {
                Log.e(TAG, "签名为空");
                return false;
            }
            for (Signature signature : signatures) {
                String fingerprint = getCertificateSHA1Fingerprint(signature);
                Log.e(TAG, "签名指纹: " + fingerprint);
                // The fingerprint is null only when SHA1 is unavailable; that certificate is
                // skipped and the loop tries the next one.
                if (fingerprint != null && fingerprint.equals(mRealCer.trim().toUpperCase())) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 签名不一致时的提示框，点确定关闭，不影响继续运行。
     */
    public void showCheckErrorTips() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("警告");
        builder.setMessage("检测到当前应用的签名与官方版本不一致，可能已被篡改，请到正规渠道下载安装。");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }
}
