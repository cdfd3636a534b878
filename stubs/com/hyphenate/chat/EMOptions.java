package com.hyphenate.chat;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMOptions, the settings handed to
 * EMClient.init. The app sets none, so the stand-in's defaults apply (server: EMServerClient).
 */
public class EMOptions {
}
