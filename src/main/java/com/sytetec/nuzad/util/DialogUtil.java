/*
 * Builds and shows the app's pop-up windows and clears its loading indicators. Nearly every
 * builder takes the same steps. It creates a Dialog with a custom style, inflates a layout and
 * finds views by id. It then binds text and click listeners, sets the content view and sizes the
 * window from Constants.sScreenWidth and sScreenHeight through WindowManager.LayoutParams. Last,
 * it calls show() and returns the dialog so the caller can close it later. A button given a
 * caller's listener does only what that listener does, while built-in close buttons call dismiss()
 * on the captured dialog, and several builders fall back to that dismiss listener when the caller
 * passes null. The dismiss overloads accept any object and choose how to clear it by its runtime
 * type, and showDialogPermission is the one builder that returns without calling show().
 */
package com.sytetec.nuzad.util;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.sytetec.nuzad.Constants;
import com.sytetec.nuzad.MobileApplication;
import com.sytetec.nuzad.R;
import com.sytetec.nuzad.dispatcher.Dispatcher;
import com.sytetec.nuzad.http.item.BabyInfoItem;
import com.sytetec.nuzad.http.item.DoctorGMsVideoInfoItem;
import com.sytetec.nuzad.http.item.GMsDoctorInfoItem;
import com.sytetec.nuzad.http.item.GMsHospitalInfoItem;
import com.sytetec.nuzad.http.item.VideoItem;
import com.sytetec.nuzad.view.ProgressListBar;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 和Dialog/ProgressBar/ProgressListBar/PullToRefreshBase等与加载等待动画/提醒相关的工具类
 */
public class DialogUtil {

    /**
     * 构建不确定模式的等待对话框
     */
    public static Dialog showIndeterminateProgressDialog(final Activity context, int resId) {
        // ProgressDialogStyle supplies the look, and the inflated circular-progress layout becomes
        // the whole content. A resId of 0 keeps the message text the layout already holds, because
        // 0 is never a valid Android resource id.
        final Dialog dialog = new Dialog(context, R.style.ProgressDialogStyle);
        View progressContent = LayoutInflater.from(context).inflate(R.layout.dialog_progress_circular_layout, null);
        TextView messageText = (TextView) progressContent.findViewById(android.R.id.text1);
        if (resId != 0) {
            messageText.setText(resId);
        }
        dialog.setContentView(progressContent);
        // Cancelable is true, but the key listener below consumes every key, so the back key never
        // reaches the default cancel path. Outside touches are turned off, which leaves back,
        // handled by that listener, as the only user action that closes the window.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // On back, the shared Dispatcher from MobileApplication is sent
                // UI_EVENT_PROGRESS_DIALOG_CANCEL first and the dialog is dismissed afterwards, so
                // code listening on the dispatcher learns of the cancel. The dialog's own cancel
                // listener is not used for this.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Dispatcher dispatcher = MobileApplication.getInstance().getDispatcher();
                    Message msg = dispatcher.obtainMessage(DispatcherEventEnum.UI_EVENT_PROGRESS_DIALOG_CANCEL);
                    dispatcher.sendMessage(msg);
                    dialogInterface.dismiss();
                }
                // Returning true for every key, back or not, means no key event reaches the
                // dialog's default handling, including the volume and search keys.
                return true;
            }
        });
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Width is 75% of the stored screen width, so 1080 pixels gives 810. Alpha 0.85 makes the
        // whole window slightly see-through. The edited attributes take effect only once they are
        // written back with setAttributes.
        params.width = (int) (Constants.sScreenWidth * 0.75d);
        params.alpha = 0.85f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 清除Dialog/ProgressBar/ProgressListBar/PullToRefreshBase
     */
    public static void dismiss(Object obj) {
        // A null argument returns at once. Anything else is cleared as a successful finish,
        // because this overload always passes ok as true.
        if (obj == null) {
            return;
        }
        dismiss(obj, true);
    }

    /**
     * 清除Dialog/ProgressBar/ProgressListBar/PullToRefreshBase
     */
    public static void dismiss(Object obj, boolean ok) {
        if (obj == null) {
            return;
        }
        // The branch is chosen by runtime type, tested in this order, and an object of none of
        // these types is ignored without error. For an Activity it hides the title-bar
        // indeterminate spinner, and a ProgressBar is set to GONE. The ok flag is read only for
        // ProgressListBar, which receives it in close(ok); every other type clears the same way
        // whatever ok is.
        if (obj instanceof Dialog) {
            ((Dialog) obj).dismiss();
        } else if (obj instanceof Activity) {
            ((Activity) obj).setProgressBarIndeterminateVisibility(false);
        } else if (obj instanceof ProgressBar) {
            ((ProgressBar) obj).setVisibility(View.GONE);
        } else if (obj instanceof ProgressListBar) {
            ((ProgressListBar) obj).close(ok);
        } else if (obj instanceof PullToRefreshBase) {
            ((PullToRefreshBase) obj).onRefreshComplete();
        }
    }

    /**
     * Two-button confirm. The cancel view only dismisses, while the ok view runs the caller's
     * listener and nothing else, so the dialog stays open after ok unless that listener dismisses
     * the returned dialog.
     */
    public static Dialog showDialogTwoBtn(Activity activity, OnClickListener oclGotoMsgPay) {
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.two_button_dialog, null);
        Button btnCancel = (Button) popupView.findViewById(R.id.cancel);
        Button btnOK = (Button) popupView.findViewById(R.id.ok);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        btnOK.setOnClickListener(oclGotoMsgPay);
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        // LayoutParams sizes are in pixels. The width scales with sScreenWidth (1080 gives 918),
        // but the fixed 300-pixel height does not change with screen size or density.
        params.width = (int) (Constants.sScreenWidth * 0.85d);
        params.height = 300;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 显示大图的弹出框
     *
     * @param activity Activity
     * @return Dialog
     */
    public static Dialog showDialogPhoto(Activity activity) {
        // Large-photo dialog with two separate views, cancel and close, that both only dismiss. No
        // image is set here, so the window shows whatever the dialog_photo layout contains.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_photo, null);
        Button btnCancel = (Button) popupView.findViewById(R.id.cancel);
        TextView btnClose = (TextView) popupView.findViewById(R.id.close);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // Fixed 540-pixel height, the same as the pay, identification, detect and confirm-doctor
        // dialogs that follow.
        params.height = 540;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 缴费弹出框
     *
     * @param activity      Activity
     * @param oclGotoMsgPay 去缴费的点击事件
     * @return Dialog
     */
    public static Dialog showDialogPayForDetect(Activity activity, OnClickListener oclGotoMsgPay) {
        // The goto_pay button gets only the caller's listener, so pressing it closes nothing
        // unless that listener does. The close view dismisses.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_for_detect, null);
        Button btnRegister = (Button) popupView.findViewById(R.id.goto_pay);
        btnRegister.setOnClickListener(oclGotoMsgPay);
        TextView btnClose = (TextView) popupView.findViewById(R.id.close);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 540;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    // 拍照指引弹出框
    public static Dialog showTakePhotoGuide(Activity activity, Boolean isSh) {
        // Photo-guide dialog. When isSh is true the two guide images are replaced by a second pair
        // of drawables; otherwise the layout's own images stay.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_take_photo_guide, null);

        if (isSh) {
            ImageView img1 = (ImageView) popupView.findViewById(R.id.guide_img1);
            ImageView img2 = (ImageView) popupView.findViewById(R.id.guide_img2);
            img1.setImageResource(R.drawable.camera_guide1_shit);
            img2.setImageResource(R.drawable.camera_guide2_shit);
        }

        ImageView btnClose = (ImageView) popupView.findViewById(R.id.take_photo_guide_close);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        // Size follows the screen in both directions, 90% of width and 78% of height. A 1080×1920
        // screen gives 972×1497 pixels, because the cast drops the .6 of 1497.6.
        params.width = (int) (Constants.sScreenWidth * 0.9D);
        params.height = (int) (Constants.sScreenHeight * 0.78D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;

    }

    /**
     * 鉴定弹出框
     *
     * @param activity      Activity
     * @param oclGotoDetect 去鉴定的点击事件
     * @return Dialog
     */
    public static Dialog showDialogIdentificationForDetect(Activity activity, OnClickListener oclGotoDetect) {
        // Wired like showDialogPayForDetect but with another layout. goto_identification runs only
        // the caller's listener, and close dismisses.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_identification_for_detect, null);
        Button btnRegister = (Button) popupView.findViewById(R.id.goto_identification);
        btnRegister.setOnClickListener(oclGotoDetect);
        TextView btnClose = (TextView) popupView.findViewById(R.id.close);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 540;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 显示测试结果
     *
     * @param activity        Activity
     * @param oclGotoRegister 去注册的点击事件
     * @return Dialog
     */
    public static Dialog showDialogDetect(Activity activity, OnClickListener oclGotoRegister) {
        // Detect-result dialog. goto_register carries the caller's listener and the close view
        // dismisses. No result values are filled in here, so the layout's text is shown unchanged.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_detect, null);
        Button btnRegister = (Button) popupView.findViewById(R.id.goto_register);
        btnRegister.setOnClickListener(oclGotoRegister);
        TextView btnClose = (TextView) popupView.findViewById(R.id.close);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 540;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogConfirmDoctor(Activity activity, OnClickListener oclGotoDetect) {
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        // The caller's listener goes on the view with id confirm_doctor_cancel, while the view
        // with id confirm_doctor_yes only dismisses. The local names btnRegister and btnClose
        // follow this wiring rather than the ids.
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_confirm_doctor, null);
        Button btnRegister = (Button) popupView.findViewById(R.id.confirm_doctor_cancel);
        btnRegister.setOnClickListener(oclGotoDetect);
        TextView btnClose = (TextView) popupView.findViewById(R.id.confirm_doctor_yes);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 540;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 缴费确认弹出框
     *
     * @param activity       Activity
     * @param strContent     显示内容
     * @param msgPayContinue true：取消按钮显示为“继续”，false：显示为“取消”并关闭对话框
     * @param oclContinue    “继续”的点击事件
     * @param oclGotoMsgPay  去缴费的点击事件
     * @return Dialog
     */
    public static Dialog showDialogPayConfirm(Activity activity, String strContent, boolean msgPayContinue, OnClickListener oclContinue, OnClickListener oclGotoMsgPay) {
        // strContent goes into the title view. The pay button always runs oclGotoMsgPay, and the
        // second button depends on msgPayContinue.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_confirm, null);
        TextView tvContent = (TextView) popupView.findViewById(R.id.title);
        tvContent.setText(strContent);
        Button btnMsgPay = (Button) popupView.findViewById(R.id.pay_confirm_goto_pay);
        btnMsgPay.setOnClickListener(oclGotoMsgPay);
        Button btnContinue = (Button) popupView.findViewById(R.id.pay_confirm_cancel);
        // With msgPayContinue true, the second button reads 继续 and runs oclContinue, and nothing
        // in this branch dismisses the dialog, so oclContinue or the back key decides whether it
        // closes. With false it reads 取消 and only dismisses.
        if (msgPayContinue) {
            btnContinue.setText("继续");
            btnContinue.setOnClickListener(oclContinue);
        } else {
            btnContinue.setText("取消");
            btnContinue.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // Fixed 440-pixel height, shared with most of the message-style dialogs below.
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 缴费确认弹出框（两种缴费方式可选）
     *
     * @param activity       Activity
     * @param strContent1    选中第一种方式时的内容
     * @param strContent2    选中第二种方式时的内容
     * @param strRadio1      第一种方式的文字
     * @param strRadio2      第二种方式的文字
     * @param iDiscounts1    第一种方式的优惠金额（分）
     * @param iDiscounts2    第二种方式的优惠金额（分）
     * @param iPrice1        第一种方式的实付金额（分）
     * @param iPrice2        第二种方式的实付金额（分）
     * @param msgPayContinue true：取消按钮显示为“继续”，false：显示为“取消”并关闭对话框
     * @param oclContinue    “继续”的点击事件
     * @param oclGotoMsgPay1 第一种方式去缴费的点击事件
     * @param oclGotoMsgPay2 第二种方式去缴费的点击事件
     * @return Dialog
     */
    public static Dialog showDialogPayConfirm(Activity activity, String strContent1, String strContent2, String strRadio1, String strRadio2, int iDiscounts1, int iDiscounts2, int iPrice1, int iPrice2,
                                              boolean msgPayContinue, OnClickListener oclContinue, final OnClickListener oclGotoMsgPay1, final OnClickListener oclGotoMsgPay2) {
        // Two payment options share one pay button. The radio listener swaps the button's click
        // listener, its label, the content text and the discount note to match the checked option.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_confirm2, null);
        final TextView tvContent = (TextView) popupView.findViewById(R.id.content);
        final RadioGroup rgCategory = (RadioGroup) popupView.findViewById(R.id.select_pay_money_layout);
        final RadioButton radioButton1 = (RadioButton) popupView.findViewById(R.id.select_pay_money1);
        final RadioButton radioButton2 = (RadioButton) popupView.findViewById(R.id.select_pay_money2);
        final View divider0 = popupView.findViewById(R.id.divider0);
        final TextView tvDiscountsNote = (TextView) popupView.findViewById(R.id.discounts_note);
        final Button btnMsgPay = (Button) popupView.findViewById(R.id.pay_confirm_goto_pay);
        btnMsgPay.setOnClickListener(oclGotoMsgPay1);
        // Amounts arrive in cents and are turned into yuan strings through float division: 500 /
        // 100f is 5.0, printed as "5.0", and 1250 gives "12.5".
        String strPrice1 = String.valueOf(iDiscounts1 / 100f);
        String strPrice2 = String.valueOf(iDiscounts2 / 100f);
        String strPayMoney1 = String.valueOf(iPrice1 / 100f);
        String strPayMoney2 = String.valueOf(iPrice2 / 100f);
        // A trailing ".0" is cut so whole amounts show without decimals: "5.0" becomes "5" and
        // "0.0" becomes "0", while "12.5" is kept. String.valueOf of these floats always yields at
        // least three characters, so taking the last two never goes out of range.
        if (strPrice1.substring(strPrice1.length() - 2).equals(".0")) {
            strPrice1 = strPrice1.substring(0, strPrice1.length() - 2);
        }
        if (strPrice2.substring(strPrice2.length() - 2).equals(".0")) {
            strPrice2 = strPrice2.substring(0, strPrice2.length() - 2);
        }
        if (strPayMoney1.substring(strPayMoney1.length() - 2).equals(".0")) {
            strPayMoney1 = strPayMoney1.substring(0, strPayMoney1.length() - 2);
        }
        if (strPayMoney2.substring(strPayMoney2.length() - 2).equals(".0")) {
            strPayMoney2 = strPayMoney2.substring(0, strPayMoney2.length() - 2);
        }
        // Both notes and both button labels are formatted once, up front, and captured as finals,
        // so switching options later only swaps ready-made strings. The amount fills the format
        // specifier of the pay_discounts_note and real_pay_money resource strings.
        final String strDiscountsNote1 = String.format(activity.getResources().getString(R.string.pay_discounts_note), strPrice1);
        final String strDiscountsNote2 = String.format(activity.getResources().getString(R.string.pay_discounts_note), strPrice2);
        final String strBtnText1 = String.format(activity.getResources().getString(R.string.real_pay_money), strPayMoney1);
        final String strBtnText2 = String.format(activity.getResources().getString(R.string.real_pay_money), strPayMoney2);
        btnMsgPay.setText(strBtnText1);
        // The first state matches option one. When iDiscounts1 is 0 or less, the divider and note
        // are not touched here and keep the layout's own visibility; only the listener hides them
        // explicitly.
        if (iDiscounts1 > 0) {
            divider0.setVisibility(View.VISIBLE);
            tvDiscountsNote.setVisibility(View.VISIBLE);
            tvDiscountsNote.setText(strDiscountsNote1);
        }
        // check() runs before the listener is attached, so it fires no callback. That is why
        // option one's label, content and note are set by hand before and after it.
        rgCategory.check(radioButton1.getId());
        rgCategory.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch resets all four pieces, so switching back and forth leaves no stale
                // note. For example, choosing option two with iDiscounts2 = 0 hides the divider
                // and note even if option one had shown them.
                if (checkedId == radioButton1.getId()) {
                    btnMsgPay.setOnClickListener(oclGotoMsgPay1);
                    btnMsgPay.setText(strBtnText1);
                    tvContent.setText(strContent1);
                    if (iDiscounts1 > 0) {
                        divider0.setVisibility(View.VISIBLE);
                        tvDiscountsNote.setVisibility(View.VISIBLE);
                        tvDiscountsNote.setText(strDiscountsNote1);
                    } else {
                        divider0.setVisibility(View.GONE);
                        tvDiscountsNote.setVisibility(View.GONE);
                    }
                } else if (checkedId == radioButton2.getId()) {
                    btnMsgPay.setOnClickListener(oclGotoMsgPay2);
                    btnMsgPay.setText(strBtnText2);
                    tvContent.setText(strContent2);
                    if (iDiscounts2 > 0) {
                        divider0.setVisibility(View.VISIBLE);
                        tvDiscountsNote.setVisibility(View.VISIBLE);
                        tvDiscountsNote.setText(strDiscountsNote2);
                    } else {
                        divider0.setVisibility(View.GONE);
                        tvDiscountsNote.setVisibility(View.GONE);
                    }
                }
            }
        });
        // The content starts as option one's text to match the pre-checked first radio button. The
        // radio labels come straight from the caller.
        tvContent.setText(strContent1);
        radioButton1.setText(strRadio1);
        radioButton2.setText(strRadio2);
        Button btnContinue = (Button) popupView.findViewById(R.id.pay_confirm_cancel);
        // Same continue-or-cancel rule as the single-option overload: 继续 runs oclContinue, 取消
        // dismisses.
        if (msgPayContinue) {
            btnContinue.setText("继续");
            btnContinue.setOnClickListener(oclContinue);
        } else {
            btnContinue.setText("取消");
            btnContinue.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        // Only the width is set (90% of the screen), and the height keeps the window's existing
        // value.
        params.width = (int) (Constants.sScreenWidth * 0.9D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogPayConfirm(Activity activity, String strContent, int iDiscounts, String strDiscountsNote, int iPrice,
                                              boolean msgPayContinue, OnClickListener oclContinue, OnClickListener oclGotoMsgPay) {
        // Single-option variant with a ready-made discount note. The caller passes the note text,
        // and only iPrice is converted from cents with the same ".0" trimming, so 990 shows "9.9"
        // and 1000 shows "10".
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_confirm3, null);
        final TextView tvContent = (TextView) popupView.findViewById(R.id.content);
        final View divider0 = popupView.findViewById(R.id.divider0);
        TextView tvDiscountsNote = (TextView) popupView.findViewById(R.id.discounts_note);
        final Button btnMsgPay = (Button) popupView.findViewById(R.id.pay_confirm_goto_pay);
        String strPayMoney = String.valueOf(iPrice / 100f);
        if (strPayMoney.substring(strPayMoney.length() - 2).equals(".0")) {
            strPayMoney = strPayMoney.substring(0, strPayMoney.length() - 2);
        }
        final String strBtnText = String.format(activity.getResources().getString(R.string.real_pay_money), strPayMoney);
        btnMsgPay.setText(strBtnText);
        btnMsgPay.setOnClickListener(oclGotoMsgPay);
        // The divider and note appear only for a positive discount. Otherwise they keep the
        // layout's visibility and strDiscountsNote goes unused.
        if (iDiscounts > 0) {
            divider0.setVisibility(View.VISIBLE);
            tvDiscountsNote.setVisibility(View.VISIBLE);
            tvDiscountsNote.setText(strDiscountsNote);
        }
        tvContent.setText(strContent);
        Button btnContinue = (Button) popupView.findViewById(R.id.pay_confirm_cancel);
        // Here the continue label is 试用 rather than 继续. With msgPayContinue false the button reads
        // 取消 and dismisses.
        if (msgPayContinue) {
            btnContinue.setText("试用");
            btnContinue.setOnClickListener(oclContinue);
        } else {
            btnContinue.setText("取消");
            btnContinue.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.setContentView(popupView);
        // Outside touches do not close this one, so the user must press a button or back.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.9D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 显示升级app弹出框(非强制)
     *
     * @param activity           Activity
     * @param oclGotoMsgPay      去下载新版本的点击事件
     * @param strUpdateChangeLog 更新内容
     * @return Dialog
     */
    public static Dialog showDialogUdpateAppNotForce(Activity activity, String strUpdateChangeLog, OnClickListener oclGotoMsgPay) {
        // Non-forced update. The changelog goes into the title view, the update button runs the
        // caller's listener and the cancel button dismisses.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_not_force, null);
        TextView tvTitle = (TextView) popupView.findViewById(R.id.title);
        tvTitle.setText(strUpdateChangeLog);
        Button btnMsgPay = (Button) popupView.findViewById(R.id.update_not_force_goto_update);
        btnMsgPay.setOnClickListener(oclGotoMsgPay);
        Button btnContinue = (Button) popupView.findViewById(R.id.update_not_force_cancel);
        btnContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        // setCancelable(false) blocks both back and outside-touch cancelling, because Dialog only
        // cancels on an outside touch while cancelable. That leaves the two buttons as the only
        // exits.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * 显示升级app弹出框(强制)
     *
     * @param activity           Activity
     * @param oclGotoMsgPay      去下载新版本的点击事件
     * @param strUpdateChangeLog 更新内容
     * @return Dialog
     */
    public static Dialog showDialogUdpateAppForce(Activity activity, String strUpdateChangeLog, OnClickListener oclGotoMsgPay) {
        // Forced update. No cancel button is wired, and setCancelable(false) blocks back and
        // outside touches, so the dialog stays until the caller's update listener dismisses it, if
        // it ever does.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_update_force, null);
        TextView tvTitle = (TextView) popupView.findViewById(R.id.title);
        tvTitle.setText(strUpdateChangeLog);
        Button btnMsgPay = (Button) popupView.findViewById(R.id.update_force_goto_update);
        btnMsgPay.setOnClickListener(oclGotoMsgPay);
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * 充值dialog
     *
     * @param activity   Activity
     * @param strContent 显示内容
     * @param oclPay     去缴费的点击事件
     * @param oclCancel  取消的点击事件
     * @return Dialog
     */
    public static Dialog showDialogPayInCamera(Activity activity, String strContent, OnClickListener oclPay, OnClickListener oclCancel) {
        // Both buttons carry the caller's listeners and nothing here dismisses, so the dialog
        // closes on a button only if oclPay or oclCancel closes it. Back still cancels, because
        // cancelable keeps its default.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_pay_in_camera, null);
        TextView tvTitle = (TextView) popupView.findViewById(R.id.title);
        tvTitle.setText(strContent);
        Button btnMsgPay = (Button) popupView.findViewById(R.id.pay_confirm_goto_pay);
        Button btnCancel = (Button) popupView.findViewById(R.id.pay_confirm_cancel);
        btnMsgPay.setOnClickListener(oclPay);
        btnCancel.setOnClickListener(oclCancel);
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 医生认证弹出框
     *
     * @param activity      Activity
     * @param oclGotoMsgPay 去认证的点击事件
     * @return Dialog
     */
    public static Dialog showDialogDoctorIdentification(Activity activity, OnClickListener oclGotoMsgPay) {
        // Doctor-certification prompt. The goto button runs the caller's listener and the cancel
        // view dismisses, in a 440-pixel-high window.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_doctor_identification, null);
        Button btnMsgPay = (Button) popupView.findViewById(R.id.doctor_identification_goto);
        btnMsgPay.setOnClickListener(oclGotoMsgPay);
        TextView btnCancel = (TextView) popupView.findViewById(R.id.doctor_identification_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 医生认证弹出框（拍照页）
     *
     * @param activity      Activity
     * @param oclGotoMsgPay 去认证的点击事件
     * @return Dialog
     */
    public static Dialog showDialogDoctorIdentificationByCamera(Activity activity, OnClickListener oclGotoMsgPay) {
        // Same wiring as showDialogDoctorIdentification, but with the camera-page layout and a
        // taller 510-pixel window.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_doctor_identification_by_camera, null);
        Button btnMsgPay = (Button) popupView.findViewById(R.id.doctor_identification_goto);
        btnMsgPay.setOnClickListener(oclGotoMsgPay);
        TextView btnCancel = (TextView) popupView.findViewById(R.id.doctor_identification_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 510;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 相机权限提示弹出框
     *
     * @param activity Activity
     * @return Dialog
     */
    public static Dialog showDialogCameraPermission(Activity activity) {
        // The single button only dismisses, and the permission text comes from the layout.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_camera_permission, null);
        Button btnContinue = (Button) popupView.findViewById(R.id.cancel);
        btnContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // Unlike the fixed pixel heights elsewhere, this height scales with Constants.sDensity at
        // 260 times its value, so 2.0 gives 520 pixels and 3.0 gives 780.
        params.height = (int) (Constants.sDensity * 260);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 录音权限提示弹出框
     *
     * @param activity      Activity
     * @param drawableBtnBg 按钮背景，为null时使用默认背景
     * @return Dialog
     */
    public static Dialog showDialogAudioPermission(Activity activity, Drawable drawableBtnBg) {
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_audio_permission, null);
        Button btnContinue = (Button) popupView.findViewById(R.id.cancel);
        // A null drawableBtnBg keeps the layout's button background. A non-null one replaces it
        // before the click listener is attached.
        if (drawableBtnBg != null) {
            btnContinue.setBackgroundDrawable(drawableBtnBg);
        }
        btnContinue.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // The height scales with sDensity the same way as in showDialogCameraPermission.
        params.height = (int) (Constants.sDensity * 260);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 显示挽留dialog
     *
     * @param activity        Activity
     * @param value           显示的数值
     * @param strContent1     前往按钮的文字
     * @param oclGotoRegister 前往按钮的点击事件
     * @return Dialog
     */
    public static Dialog showDialogReturn(Activity activity, String value, String strContent1, OnClickListener oclGotoRegister) {
        // Dialog meant to keep the user on the page. value fills the number view, the stay button
        // dismisses, and the go button takes the caller's text and listener.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_return, null);
        TextView tvValue = (TextView) popupView.findViewById(R.id.dialog_return_value);
        tvValue.setText(value);
        Button btnStay = (Button) popupView.findViewById(R.id.dialog_return_stay);
        btnStay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // tvResult and btnGo look up the same id, dialog_return_go, so both refer to one view. Its
        // text is set through the first reference and its click listener through the second.
        TextView tvResult = (TextView) popupView.findViewById(R.id.dialog_return_go);
        tvResult.setText(strContent1);
        Button btnGo = (Button) popupView.findViewById(R.id.dialog_return_go);
        btnGo.setOnClickListener(oclGotoRegister);
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // params.y moves the window by 10% of the screen height from where its gravity places it,
        // which is 192 pixels on a 1920-pixel screen. Width is 90%, and height is left unset.
        params.y = (int) (Constants.sScreenHeight * 0.1D);
        params.width = (int) (Constants.sScreenWidth * 0.9D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 缴费提示弹出框
     *
     * @param activity Activity
     * @param title    标题
     * @return Dialog
     */
    public static Dialog showDialogMsgPayReturn(Activity activity, String title) {
        // Payment hint with a caller-supplied title. The cancel and close views both only dismiss.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_msg_pay, null);
        ((TextView) popupView.findViewById(R.id.title)).setText(title);
        Button btnCancel = (Button) popupView.findViewById(R.id.cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        TextView btnClose = (TextView) popupView.findViewById(R.id.close);
        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    /**
     * 缴费结果弹出框
     *
     * @param activity      Activity
     * @param resultType    0：支付成功，其他：支付失败
     * @param clickListener 支付成功时确认按钮的点击事件，为null时关闭对话框
     * @return Dialog
     */
    public static Dialog showDialogMsgPayReturn(final Activity activity, int resultType, OnClickListener clickListener) {
        // resultType 0 shows the success block and hides the failure block; any other value does
        // the reverse.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_msg_pay_new, null);
        final View paySuccess = popupView.findViewById(R.id.layout_pay_success);
        final View payFailed = popupView.findViewById(R.id.layout_pay_failed);
        Button btnConfirm = (Button) popupView.findViewById(R.id.confirm);

        // Built once and used as the fallback, this listener closes the dialog wherever no caller
        // action applies.
        OnClickListener clickListener2 = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        };

        // On success the caller's listener is attached and then replaced by the dismiss listener
        // if it was null, so a null clickListener still gives a working button. On failure the
        // caller's listener is ignored and the button always dismisses.
        if (resultType == 0) {
            paySuccess.setVisibility(View.VISIBLE);
            payFailed.setVisibility(View.GONE);
            btnConfirm.setOnClickListener(clickListener);
            if (clickListener == null) {
                btnConfirm.setOnClickListener(clickListener2);
            }
        } else {
            paySuccess.setVisibility(View.GONE);
            payFailed.setVisibility(View.VISIBLE);
            btnConfirm.setOnClickListener(clickListener2);
        }
        dialog.setContentView(popupView);
        // Not cancelable, so back and outside touches do nothing and the confirm button is the
        // only exit.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static ProgressDialog showProgressDialogHorizontal(Activity activity) {
        // A ProgressDialog whose built-in content is replaced by a custom horizontal-bar layout.
        // The layout's upload-complete button dismisses.
        final ProgressDialog dialog = new ProgressDialog(activity);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_progress_bar_horizontal, null);
        ((Button)popupView.findViewById(R.id.btn_upload_complete)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // The window attributes are set before show(), giving an 85% width and a fixed 320-pixel
        // height.
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 320;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        // setContentView comes after show(). Showing runs the AlertDialog setup that installs
        // ProgressDialog's own content, so a layout set earlier would be overwritten, while one
        // set afterwards replaces that content.
        dialog.setContentView(popupView);
        return dialog;
    }

    /**
     * Open-album prompt. The yes button runs only oclOpen, and the no button dismisses.
     */
    public static Dialog showDialogOpenAlbum(final Activity activity, OnClickListener oclOpen) {
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_open_album, null);
        Button btnYes = (Button) popupView.findViewById(R.id.open_album_yes);
        Button btnNo = (Button) popupView.findViewById(R.id.open_album_no);
        btnYes.setOnClickListener(oclOpen);
        btnNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = 440;
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogWriteReport(final Activity context, OnClickListener oclWriteReportCommit, int isReadReport, OnClickListener oclReadHistoryReport) {
        // Report-writing dialog. The three verdict buttons act as a single-choice group, and the
        // choice is stored only as the text of qualifyTxt: "1" for the qualified button, "0" for
        // not qualified and "2" for continue diagnosing.
        final Dialog dialog = new Dialog(context, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(context).inflate(R.layout.dialog_write_report, null);
        final TextView qualifyTxt = (TextView) popupView.findViewById(R.id.write_report_qualify_txt);
        TextView write_report_title = (TextView) popupView.findViewById(R.id.title);
        Button btnReadReport = (Button) popupView.findViewById(R.id.read_history_report);
        final Button btnQualified = (Button) popupView.findViewById(R.id.btn_qualified);
        final Button btnNotQualified = (Button) popupView.findViewById(R.id.btn_not_qualified);
        final Button btnContinueDiagnose = (Button) popupView.findViewById(R.id.btn_continue_diagnose);
        // An isReadReport of 0 hides the history-report button and centres the title. Any other
        // value keeps the button and wires it to oclReadHistoryReport.
        if (isReadReport == 0) {
            btnReadReport.setVisibility(View.GONE);
            write_report_title.setGravity(Gravity.CENTER);
        } else {
            btnReadReport.setOnClickListener(oclReadHistoryReport);
        }
        btnQualified.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the button already chosen changes nothing. Otherwise the code is
                // written to qualifyTxt and all three buttons are restyled: the chosen one becomes
                // solid with white text and the other two turn hollow with their own colours.
                if (!qualifyTxt.getText().toString().equals("1")) {
                    qualifyTxt.setText("1");
                    btnQualified.setTextColor(context.getResources().getColor(R.color.btn_white));
                    btnNotQualified.setTextColor(context.getResources().getColor(R.color.higher_result));
                    btnContinueDiagnose.setTextColor(context.getResources().getColor(R.color.high_result));
                    btnQualified.setBackgroundResource(R.drawable.btn_green_solid);
                    btnNotQualified.setBackgroundResource(R.drawable.btn_red_hollow);
                    btnContinueDiagnose.setBackgroundResource(R.drawable.btn_orange_hollow);
                }
            }
        });

        btnNotQualified.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing "0" makes not-qualified solid red with white text, and returns
                // qualified and continue-diagnose to hollow.
                if (!qualifyTxt.getText().toString().equals("0")) {
                    qualifyTxt.setText("0");
                    btnQualified.setTextColor(context.getResources().getColor(R.color.color_gms));
                    btnNotQualified.setTextColor(context.getResources().getColor(R.color.btn_white));
                    btnContinueDiagnose.setTextColor(context.getResources().getColor(R.color.high_result));
                    btnQualified.setBackgroundResource(R.drawable.btn_green_hollow);
                    btnNotQualified.setBackgroundResource(R.drawable.btn_red_solid);
                    btnContinueDiagnose.setBackgroundResource(R.drawable.btn_orange_hollow);
                }
            }
        });

        btnContinueDiagnose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choosing "2" makes continue-diagnose solid orange, and turns qualified and
                // not-qualified hollow.
                if (!qualifyTxt.getText().toString().equals("2")) {
                    qualifyTxt.setText("2");
                    btnQualified.setTextColor(context.getResources().getColor(R.color.color_gms));
                    btnNotQualified.setTextColor(context.getResources().getColor(R.color.higher_result));
                    btnContinueDiagnose.setTextColor(context.getResources().getColor(R.color.btn_white));
                    btnQualified.setBackgroundResource(R.drawable.btn_green_hollow);
                    btnNotQualified.setBackgroundResource(R.drawable.btn_red_hollow);
                    btnContinueDiagnose.setBackgroundResource(R.drawable.btn_orange_solid);
                }
            }
        });
        final EditText editContent = (EditText) popupView.findViewById(R.id.write_report_edit_content);
        // Focus is requested here, before the view is attached, and again in onShow, once the
        // window exists, right before the keyboard is toggled.
        editContent.requestFocus();
        Button btnCommit = (Button) popupView.findViewById(R.id.write_report_commit);
        // Commit runs only the caller's listener. The entered text and the verdict in qualifyTxt
        // are not passed to it; both stay in the dialog's views.
        btnCommit.setOnClickListener(oclWriteReportCommit);
        Button btnWriteCancel = (Button) popupView.findViewById(R.id.write_report_cancel);
        btnWriteCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });

        dialog.setContentView(popupView);
        // Not cancelable, so back and outside touches are ignored. The dialog closes through the
        // cancel button or through whatever the commit listener does.
        dialog.setCancelable(false);
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // onShow runs once the dialog window is visible, and toggleSoftInput then opens the
        // keyboard for the focused editor.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                editContent.requestFocus();
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        // On dismissal, the keyboard is hidden through the activity's decor-view window token, so
        // it does not stay open over the activity after the dialog is gone.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                imm.hideSoftInputFromWindow(context.getWindow().getDecorView().getWindowToken(), 0);
            }
        });
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // 85% of the width and half the screen height, so a 1920-pixel screen gives 960 pixels.
        params.height = (int) (Constants.sScreenHeight * 0.5D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogReadReport(Activity activity, DoctorGMsVideoInfoItem item, boolean isReadReport, OnClickListener oclReadHistoryReport) {
        // Read-only report view built from item. The diagnostic content and time are copied as
        // given.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_read_report, null);
        TextView readReportTitle = (TextView) popupView.findViewById(R.id.title);
        Button btnReadReport = (Button) popupView.findViewById(R.id.read_history_report);
        TextView readReportTime = (TextView) popupView.findViewById(R.id.dialog_report_time);
        TextView readReportQualify = (TextView) popupView.findViewById(R.id.dialog_report_qualify);
        TextView readReportContent = (TextView) popupView.findViewById(R.id.dialog_report_content);
        readReportContent.setText(item.DiagnosticContent);
        readReportTime.setText(item.DiagnosticTime);
        // DiagResult 2 shows not-qualified in red, 1 shows qualified, and 3 shows
        // should-continue-recording. Any other value leaves the qualify view with the layout's
        // text and colour. These codes are not the same set as the "1", "0" and "2" that
        // showDialogWriteReport stores in its text view.
        if (item.DiagResult == 2) {
            readReportQualify.setText(activity.getResources().getString(R.string.gms_video_diagnostics_not_qualified));
            readReportQualify.setTextColor(activity.getResources().getColor(R.color.camera_red));
        } else if (item.DiagResult == 1) {
            readReportQualify.setText(activity.getResources().getString(R.string.gms_video_diagnostics_qualified));
            readReportQualify.setTextColor(activity.getResources().getColor(R.color.color_system));
        } else if (item.DiagResult == 3) {
            readReportQualify.setText(activity.getResources().getString(R.string.gms_video_diagnostics_should_continue_record));
            readReportQualify.setTextColor(activity.getResources().getColor(R.color.high_result));
        }

        Button readCancel = (Button) popupView.findViewById(R.id.dialog_ok_btn);
        readCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Without isReadReport the history button is removed and the title centred, as in
        // showDialogWriteReport.
        if (isReadReport) {
            btnReadReport.setOnClickListener(oclReadHistoryReport);
        } else {
            btnReadReport.setVisibility(View.GONE);
            readReportTitle.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(popupView);
        // Outside touches don't close it; the ok button dismisses.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = (int) (Constants.sScreenHeight * 0.5D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogNotQualify(Activity activity, VideoItem item, boolean isReadReport, OnClickListener oclReadHistoryReport, OnClickListener oclRecordAgain) {
        // Not-qualified result. The left button dismisses, the right one runs oclRecordAgain, and
        // the ok button in the single-button row also dismisses.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_not_qualify, null);
        TextView readReportTitle = (TextView) popupView.findViewById(R.id.title);
        Button btnReadReport = (Button) popupView.findViewById(R.id.read_history_report);
        TextView readReportContent = (TextView) popupView.findViewById(R.id.dialog_report_content);
        TextView readReportTime = (TextView) popupView.findViewById(R.id.dialog_report_time);
        View layout_button = popupView.findViewById(R.id.layout_button);
        Button readCancel = (Button) popupView.findViewById(R.id.dialog_left_btn);
        Button readAgain = (Button) popupView.findViewById(R.id.dialog_right_btn);
        View layout_button_one = popupView.findViewById(R.id.layout_button_one);
        Button ok = (Button) popupView.findViewById(R.id.dialog_btn);
        readReportContent.setText(item.DiagnosticContent);
        readCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        readAgain.setOnClickListener(oclRecordAgain);
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // A DiagResult of 3 retitles the dialog and relabels the right button for continued
        // recording; other values keep the layout's wording.
        if (item.DiagResult == 3) {
            readReportTitle.setText(activity.getResources().getString(R.string.gms_video_diagnostics_should_continue_record));
            readAgain.setText(activity.getResources().getString(R.string.gms_video_diagnostics_continue_record));
        }
        // The last three characters of DiagnosticTime are dropped, so a value in yyyy-MM-dd
        // HH:mm:ss form shows without its :ss. The string needs at least three characters, or
        // substring throws.
        readReportTime.setText(item.DiagnosticTime.substring(0, item.DiagnosticTime.length() - 3));
        // An IsReUpload of 1 hides the two-button row and shows the one-button row instead, so the
        // record-again button is no longer visible.
        if (item.IsReUpload == 1) {
            layout_button.setVisibility(View.GONE);
            layout_button_one.setVisibility(View.VISIBLE);
        }
        if (isReadReport) {
            btnReadReport.setOnClickListener(oclReadHistoryReport);
        } else {
            btnReadReport.setVisibility(View.GONE);
            readReportTitle.setGravity(Gravity.CENTER);
        }
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = (int) (Constants.sScreenHeight * 0.5D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogBabyInfo(Activity activity, BabyInfoItem item, String serverDate) {
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_baby_info, null);

        // Baby-info card whose ok button dismisses. With a null item the dialog shows the layout's
        // defaults.
        Button okButton = (Button) popupView.findViewById(R.id.dialog_ok_btn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) dialog.dismiss();
            }
        });
        if (item != null) {
            try {
                TextView sex = (TextView) popupView.findViewById(R.id.dialog_baby_sex);
                TextView gestationalAge = (TextView) popupView.findViewById(R.id.dialog_baby_gestational_age);
                TextView birthday = (TextView) popupView.findViewById(R.id.dialog_baby_birth_time);
                TextView bornWeight = (TextView) popupView.findViewById(R.id.dialog_baby_birth_weight);
                // A SexId of "0" shows 女, and every other value, null included, shows 男, because
                // equals is called on the literal and tolerates null.
                sex.setText(("0".equals(item.SexId)) ? "女" : "男");
                gestationalAge.setText(item.GestationalAge);
                // BornWeight is shown as given, with a kg suffix and no conversion.
                bornWeight.setText(item.BornWeight + "kg");
                String birthdayTemp = item.Birthday;
                String serverDateTemp = serverDate;
                // The age line is filled only when Util.isEmpty reports neither the birthday nor
                // serverDate as empty. Otherwise the birth-time view keeps its layout text.
                if (!Util.isEmpty(birthdayTemp) && !Util.isEmpty(serverDateTemp)) {
                    SimpleDateFormat sdf;
                    // The pattern is chosen from the length measured before any T is replaced. A
                    // 19-character value, as in yyyy-MM-ddTHH:mm:ss, gets the seconds pattern. Any
                    // other length gets the minutes pattern, and its parse stops after the minutes
                    // and ignores any trailing text.
                    if (birthdayTemp.length() == 19) {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    } else {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    }
                    if (birthdayTemp.indexOf("T") != -1) {
                        // An ISO-style T between date and time becomes a space so the patterns
                        // match; the length does not change.
                        birthdayTemp = birthdayTemp.substring(0, birthdayTemp.indexOf("T")) + " " + birthdayTemp.substring(birthdayTemp.indexOf("T")+1, birthdayTemp.length());
                    }
                    // A ParseException here or on serverDate skips the age line, but sex,
                    // gestational age and weight are already set by then.
                    Date birDate = sdf.parse(birthdayTemp);
                    Calendar birCal = Calendar.getInstance();
                    Calendar serCal = Calendar.getInstance();
                    birCal.setTime(birDate);
                    String serPattern = serverDateTemp.length() == 19 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm";
                    serCal.setTime(new SimpleDateFormat(serPattern).parse(serverDateTemp.replace('T', ' ')));
                    // serCal holds serverDate, parsed by the same rules as the birthday. Math.abs
                    // makes a birthday in the future count the same as one in the past.
                    long diff = Math.abs(birCal.getTimeInMillis() - serCal.getTimeInMillis());
                    // diff is in whole milliseconds. day counts full 86,400,000 ms days and hour
                    // the leftover full hours. For example, 2 days 5 hours 30 minutes is
                    // 192,600,000 ms, which gives day 2 and hour 53 − 48 = 5, shown as 2天5小时; the
                    // minutes are dropped.
                    int day = (int) (diff / (24 * 60 * 60 * 1000));
                    int hour = (int) ((diff / (60 * 60 * 1000) - day * 24));
                    birthday.setText(day + "天" + hour + "小时");
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = (int) (Constants.sScreenHeight * 0.5D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();

        return dialog;
    }

    /**
     * 显示GMs医生信息
     *
     * @param activity Activity
     * @param item     医生信息
     * @return Dialog
     */
    public static Dialog showDialogGMSDoctorInfo(Activity activity, GMsDoctorInfoItem item) {
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_gms_doctor_info, null);

        // Doctor card. Its text fields come straight from item, and the head image comes from a
        // local cache file or a download.
        Button okButton = (Button) popupView.findViewById(R.id.dialog_ok_btn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        if (item != null) {
            try {
                final ImageView head = (ImageView) popupView.findViewById(R.id.doctor_expert_head_img);
                TextView doctorName = (TextView) popupView.findViewById(R.id.doctor_expert_name_txt);
                TextView hospital = (TextView) popupView.findViewById(R.id.doctor_expert_hospital);
                TextView hospitalLevel = (TextView) popupView.findViewById(R.id.doctor_expert_hospital_level_txt);
                TextView department = (TextView) popupView.findViewById(R.id.doctor_expert_department);
                TextView position = (TextView) popupView.findViewById(R.id.doctor_expert_position);
                TextView experience = (TextView) popupView.findViewById(R.id.doctor_expert_experience);
                TextView speciality = (TextView) popupView.findViewById(R.id.doctor_expert_speciality);

                doctorName.setText(item.DoctorName);
                hospital.setText(item.HospitalName);
                hospitalLevel.setText(item.HospitalGrade);
                department.setText(item.Department);
                position.setText(item.Title);
                // The years value is shown with 年临床经验 appended.
                experience.setText(item.ClinicalExperienceYears + "年临床经验");
                speciality.setText(item.Profile);
                // The cache file name is built from DiagnosticDoctorId, so each doctor's head
                // image is stored once under LOCAL_PARAM_CAMERA_DIR and read back on later calls.
                final String finalCoverPath = Constants.LOCAL_PARAM_CAMERA_DIR + "/" + item.DiagnosticDoctorId + "_1_head.jpg";
                Log.e("Cover Img", "VideoCoverImg: " + finalCoverPath);
                File fileCoverImg = new File(finalCoverPath);
                // A cached file is decoded on the calling thread. Otherwise the image is fetched
                // in the background and the view stays as the layout left it until then.
                if (fileCoverImg.exists()) {
                    head.setImageBitmap(BitmapFactory
                            .decodeFile(finalCoverPath));
                } else {
                    // 下载头像并缓存到本地
                    new AsyncTask<String, Integer, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(String... args) {
                            // doInBackground runs off the UI thread, and Util.getHttpBitmap
                            // receives HeadImgUrl as args[0].
                            return Util.getHttpBitmap(args[0]);
                        }

                        @Override
                        protected void onPostExecute(Bitmap bmp) {
                            // onPostExecute runs on the UI thread, so the ImageView can be updated
                            // here. A null bitmap leaves the image unset and writes no cache file,
                            // so the next call tries the download again.
                            if (bmp != null) {
                                head.setImageBitmap(bmp);
                                try {
                                    // The bitmap is written to the cache path as a JPEG at quality
                                    // 90. A write failure is only logged, and the image already
                                    // shown stays.
                                    FileOutputStream out = new FileOutputStream(finalCoverPath);
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                    out.flush();
                                    out.close();
                                } catch (Exception e) {
                                    Log.e("Sys", "Error:" + e.getMessage());
                                }
                            }
                        }
                    }.execute(item.HeadImgUrl);
                }
            } catch (Exception e) {
                // The task runs after this method has returned, so exceptions inside it are not
                // caught here; this catch covers only the view setup.
                e.printStackTrace();
            }
        }
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // Only the width is set, and the height is left to the window.
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();

        return dialog;
    }

    /**
     * 显示检测医院信息
     *
     * @param activity Activity
     * @param item     检测医院信息
     * @return Dialog
     */
    public static Dialog showDialogGMSHospitalInfo(Activity activity, GMsHospitalInfoItem item) {
        // Hospital card. Name, grade and profile are copied from item, and a null item shows the
        // layout's text.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_gms_hospital_info, null);

        Button okButton = (Button) popupView.findViewById(R.id.dialog_ok_btn);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        if (item != null) {
            try {
                TextView hospitalName = (TextView) popupView.findViewById(R.id.hospital_name);
                TextView hospitalLevel = (TextView) popupView.findViewById(R.id.hospital_level);
                TextView hospitalIntroduction = (TextView) popupView.findViewById(R.id.hospital_introduction);

                hospitalName.setText(item.Name);
                hospitalLevel.setText(item.Grade);
                hospitalIntroduction.setText(item.Profile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialog.setContentView(popupView);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();

        return dialog;
    }

    /**
     * 显示检测医院信息及缴费
     *
     * @param activity Activity
     * @param item     检测医院信息
     * @param oclPay   缴费的点击事件
     * @return Dialog
     */
    public static Dialog showDialogGMSHospitalInfoAndPay(final Activity activity, GMsHospitalInfoItem item, OnClickListener oclPay) {
        // Hospital card with a pay button: cancel dismisses, and pay runs only oclPay.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_gms_hospital_info_and_pay, null);
        Button cancelBtn = (Button) popupView.findViewById(R.id.dialog_cancel_btn);
        Button payBtn = (Button) popupView.findViewById(R.id.dialog_pay_btn);

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        payBtn.setOnClickListener(oclPay);
        if (item != null) {
            try {
                TextView hospitalName = (TextView) popupView.findViewById(R.id.hospital_name);
                TextView hospitalLevel = (TextView) popupView.findViewById(R.id.hospital_level);
                TextView price = (TextView) popupView.findViewById(R.id.diagnostic_cost);
                TextView hospitalIntroduction = (TextView) popupView.findViewById(R.id.hospital_introduction);
                TextView payIntroduction = (TextView) popupView.findViewById(R.id.pay_introduction);
                // Cost is in cents, and integer division keeps whole yuan only, so 1999 becomes 19
                // and 2000 becomes 20. The same string fills the ¥ price and the format specifier
                // of the pay note.
                int temp = item.Cost / 100;
                String tempStr = String.valueOf(temp);
                hospitalName.setText(item.Name);
                hospitalLevel.setText(item.Grade);
                price.setText("\u00a5" + tempStr);
                hospitalIntroduction.setText(item.Profile);
                payIntroduction.setText(String.format(activity.getString(R.string.pay_gms_video_for_expert), tempStr));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dialog.setContentView(popupView);
        // Outside touches don't close it, so the user must press cancel, pay or back.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();

        return dialog;
    }

    /**
     * 未进行产检提醒Dialog
     *
     * @param activity        Activity
     * @param content         提醒的内容
     * @param oclAlreadyCheck 已进行产检按钮点击事件
     * @return Dialog
     */
    public static Dialog showDialogAntenatalCareAlert(Activity activity, String content, OnClickListener oclAlreadyCheck) {
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        // Antenatal-care reminder. content fills the text view, and the known button always
        // dismisses.
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_antenatal_care_alert, null);

        TextView tvContent = (TextView) popupView.findViewById(R.id.content);
        Button btnAlready = (Button) popupView.findViewById(R.id.btn_already_antenatal_care);
        Button btnKnown = (Button) popupView.findViewById(R.id.btn_known);

        tvContent.setText(content);
        OnClickListener oclDismiss = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        // A null oclAlreadyCheck makes the already-checked button dismiss as well, so both buttons
        // then act the same.
        if (oclAlreadyCheck != null) {
            btnAlready.setOnClickListener(oclAlreadyCheck);
        } else {
            btnAlready.setOnClickListener(oclDismiss);
        }

        btnKnown.setOnClickListener(oclDismiss);

        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // 30% of the screen height, so 1920 gives 576 pixels.
        params.height = (int) (Constants.sScreenHeight * 0.3D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();

        return dialog;
    }

    /**
     * 宝宝列表：显示查询视图
     *
     * @param context   Activity
     * @param oclReset  重置按钮的点击事件，为null时关闭对话框
     * @param oclSearch 查询按钮的点击事件，为null时关闭对话框
     * @return Dialog
     */
    public static Dialog showDialogBabyListSearch(final Activity context, OnClickListener oclReset, OnClickListener oclSearch) {
        // Uses SearchDialogStyle instead of the style the other builders use, and is placed full
        // width at the top of the screen.
        final Dialog dialog = new Dialog(context, R.style.SearchDialogStyle);
        View popupView = LayoutInflater.from(context).inflate(R.layout.dialog_baby_list_search, null);

        // 宝宝照片状态
        Button btnHasPhoto = (Button) popupView.findViewById(R.id.dialog_has_photo_btn);
        Button btnNoPhoto = (Button) popupView.findViewById(R.id.dialog_no_photo_btn);

        // 支付状态
        Button btnHasPay = (Button) popupView.findViewById(R.id.dialog_has_pay_btn);
        Button btnNoPay = (Button) popupView.findViewById(R.id.dialog_no_pay_btn);

        // 时间
        Button btnToday = (Button) popupView.findViewById(R.id.dialog_today_btn);
        Button btnYesterday = (Button) popupView.findViewById(R.id.dialog_yesterday_btn);
        Button btnLastThreeDay = (Button) popupView.findViewById(R.id.dialog_last_3_day_btn);
        Button btnlastSevenDay = (Button) popupView.findViewById(R.id.dialog_last_7_day_btn);
        Button btnlastThirtyDay = (Button) popupView.findViewById(R.id.dialog_last_30_day_btn);
        Button btnSelfDefineDay = (Button) popupView.findViewById(R.id.dialog_self_define_day_btn);
        final View layoutSelfDefineDay = popupView.findViewById(R.id.layout_self_define_day);
        Button btnStartDay = (Button) popupView.findViewById(R.id.dialog_start_day_btn);
        Button btnEndDay = (Button) popupView.findViewById(R.id.dialog_end_day_btn);
        Button btnReset = (Button) popupView.findViewById(R.id.dialog_reset_btn);
        Button btnSearch = (Button) popupView.findViewById(R.id.dialog_search_btn);

        // One-element arrays hold the mutable state, because the anonymous listeners can capture
        // only final locals. dateStatus[0] starts at 0 and becomes 6 once the custom-range button
        // is pressed.
        final int[] dateStatus = {0};// 所处状态，6：自定义
        final String[] selectedDate = new String[1];
        final Calendar[] c = new Calendar[1];
        final DatePickerDialog[] dialog0 = new DatePickerDialog[1];

        OnClickListener oclStartDay = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start-day picker opens only in custom mode (6), so clicks before the custom
                // button is pressed do nothing. Each opening clears selectedDate[0] to an empty
                // string and resets c[0] to now, so the picker starts on today.
                if (dateStatus[0] == 6) {
                    selectedDate[0] = "";
                    c[0] = Calendar.getInstance();
                    dialog0[0] = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // c2 keeps the current time of day and is created before nowCal, so
                            // choosing today does not compare as later than now and is accepted.
                            // Any later day is rejected with a toast, leaving selectedDate[0]
                            // empty.
                            dialog0[0].dismiss();
                            Calendar c2 = Calendar.getInstance();
                            c2.set(year, monthOfYear, dayOfMonth);
                            Calendar nowCal = Calendar.getInstance();
                            Date nowDate = nowCal.getTime();
                            Date selectDate = c2.getTime();
                            if (nowDate.before(selectDate)) {
                                Toast.makeText(context, "日期不能超过今天", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // monthOfYear is zero-based like Calendar.MONTH, so it goes into set()
                            // unchanged, and the stored string has the form yyyy-MM-dd.
                            c[0].set(year, monthOfYear, dayOfMonth);
                            String format = "yyyy-MM-dd";
                            selectedDate[0] = (String) DateFormat.format(format, c[0]);
                        }
                    }, c[0].get(Calendar.YEAR), c[0].get(Calendar.MONTH), c[0].get(Calendar.DAY_OF_MONTH));

                    // setMaxDate also stops the picker itself from offering days after today,
                    // which backs up the check in onDateSet.
                    dialog0[0].getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                    // A new picker is built on every click, so the isShowing check runs on that
                    // fresh instance.
                    if (!dialog0[0].isShowing())
                        dialog0[0].show();
                }
            }
        };

        btnSelfDefineDay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Custom mode is entered only once; later presses leave the state and the visible
                // range row as they are.
                if (dateStatus[0] != 6) {
                    dateStatus[0] = 6;
                    layoutSelfDefineDay.setVisibility(View.VISIBLE);
                }
            }
        });

        btnStartDay.setOnClickListener(oclStartDay);

        OnClickListener oclDismiss = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        // Null reset or search listeners fall back to dismissing the dialog.
        if (oclReset != null) {
            btnReset.setOnClickListener(oclReset);
        } else {
            btnReset.setOnClickListener(oclDismiss);
        }

        if (oclSearch != null) {
            btnSearch.setOnClickListener(oclSearch);
        } else {
            btnSearch.setOnClickListener(oclDismiss);
        }
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Full screen width and top gravity; height and alpha are left as the style gives them.
        params.width = Constants.sScreenWidth;
        window.setAttributes(params);
        window.setGravity(Gravity.TOP);
        dialog.show();

        return dialog;
    }

    public static Dialog showDialogChangeCode(final Activity activity, String title, String code, OnClickListener oclChangeConfirm) {
        // Code-change dialog. The title and current code are filled in, confirm runs the caller's
        // listener, and cancel dismisses.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_change_code, null);
        TextView tvTitle = (TextView) popupView.findViewById(R.id.title);
        tvTitle.setText(title);
        final EditText etCode = (EditText) popupView.findViewById(R.id.edit_code);
        etCode.setText(code);
        etCode.requestFocus();

        SpannableString ss = new SpannableString("请输入比色卡上的12位数字编码");
//AbsoluteSizeSpan 设置字体，第一个参数为字体大小，第二个参数为true表示单位为dp，为false表示单位是像素
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(16, true);
        ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The hint is set as a new SpannableString built from ss, which carries over the 16dp size
        // span that covers the whole text.
        etCode.setHint(new SpannableString(ss));

        Button confirmBtn = (Button) popupView.findViewById(R.id.change_code_confirm);
        confirmBtn.setOnClickListener(oclChangeConfirm);
        Button cancelBtn = (Button) popupView.findViewById(R.id.change_code_cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(popupView);
        // Outside touches don't close it. The keyboard opens on show and closes on dismiss, as in
        // showDialogWriteReport.
        dialog.setCanceledOnTouchOutside(false);
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                etCode.requestFocus();
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
            }
        });
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = (int) (Constants.sScreenHeight * 0.3D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogPermission(final Activity activity, Boolean requestCamera, Boolean requestAudio, OnClickListener oclConfirm) {
        // Permission explanation. The message lists only the features being requested, and the
        // single button runs oclConfirm.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_alert, null);

        TextView tvContent = (TextView) popupView.findViewById(R.id.dialog_content_txt);
        Button btnConfirm = (Button) popupView.findViewById(R.id.dialog_btn);

        // Lines are added in order: the camera text, then the microphone text after a newline,
        // then a closing request line only if something was added. With only audio the message
        // begins with a newline; with neither it stays empty and gets no closing line.
        String strContent = "";
        if (requestCamera) {
            strContent += "黄疸检测功能需要用到拍照和存储权限";
        }

        if (requestAudio) {
            strContent += "\n在线咨询功能需要用到麦克风权限";
        }

        if (!strContent.isEmpty()) {
            strContent += "\n请同意授权申请，以便后续功能的使用";
        }

        tvContent.setText(strContent);
        btnConfirm.setOnClickListener(oclConfirm);
        dialog.setContentView(popupView);
        // Not cancelable, and nothing here dismisses, so the dialog stays until oclConfirm or
        // other caller code closes it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        // Returned without show(), so the caller decides when to display it.
        return dialog;
    }

    public static Dialog showDialogTwoButtonNoTitle(Activity activity, String content, String strBtnLeft, String strBtnRight,
                                                    OnClickListener oclLeftBtn, OnClickListener oclRightBtn, int btnBackgroundResId) {
        // Generic two-button message. All texts come from the caller, and null listeners fall back
        // to dismissing.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_two_btn_no_title, null);
        TextView tvContent = (TextView) popupView.findViewById(R.id.dialog_content_txt);
        Button btnLeft = (Button) popupView.findViewById(R.id.dialog_left_btn);
        Button btnRight = (Button) popupView.findViewById(R.id.dialog_right_btn);
        tvContent.setText(content);
        btnLeft.setText(strBtnLeft);
        btnRight.setText(strBtnRight);
        // A resource id of 0 or less keeps the layout's backgrounds, and a positive id styles both
        // buttons alike.
        if (btnBackgroundResId > 0) {
            btnLeft.setBackgroundResource(btnBackgroundResId);
            btnRight.setBackgroundResource(btnBackgroundResId);
        }

        OnClickListener oclDismiss = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        if (oclLeftBtn != null) {
            btnLeft.setOnClickListener(oclLeftBtn);
        } else {
            btnLeft.setOnClickListener(oclDismiss);
        }

        if (oclRightBtn != null) {
            btnRight.setOnClickListener(oclRightBtn);
        } else {
            btnRight.setOnClickListener(oclDismiss);
        }
        dialog.setContentView(popupView);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        // 25% of the screen height, so 1920 gives 480 pixels.
        params.height = (int) (Constants.sScreenHeight * 0.25D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }

    public static Dialog showDialogOneButtonNoTitle(Activity activity, String content, String strBtn, OnClickListener oclBtn) {
        // Generic one-button message; a null oclBtn makes the button dismiss.
        final Dialog dialog = new Dialog(activity, R.style.ProgressDialogStyle);
        View popupView = LayoutInflater.from(activity).inflate(R.layout.dialog_one_btn_no_title, null);
        TextView tvContent = (TextView) popupView.findViewById(R.id.dialog_content_txt);
        Button btn = (Button) popupView.findViewById(R.id.dialog_btn);
        tvContent.setText(content);
        btn.setText(strBtn);
        OnClickListener oclDismiss = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };

        if (oclBtn != null) {
            btn.setOnClickListener(oclBtn);
        } else {
            btn.setOnClickListener(oclDismiss);
        }
        dialog.setContentView(popupView);
        // Not cancelable, so when a caller listener does not dismiss, the dialog stays until the
        // caller closes it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        android.view.WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (Constants.sScreenWidth * 0.85D);
        params.height = (int) (Constants.sScreenHeight * 0.25D);
        params.alpha = 1.0f;
        window.setAttributes(params);
        dialog.show();
        return dialog;
    }
}
