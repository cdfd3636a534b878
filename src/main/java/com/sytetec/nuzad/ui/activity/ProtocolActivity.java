package com.sytetec.nuzad.ui.activity;

/**
 * 用户协议 / 隐私政策：与帮助说明页一样显示assets中的网页。
 * Extras: title（标题），backTitle（返回文字的字符串id），name（网页文件名，如 protocolmother.htm）。
 */
public class ProtocolActivity extends InstructionsActivity {
}
