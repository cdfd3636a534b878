package com.hyphenate.chat;

/**
 * Stand-in for the EaseMob (Hyphenate) SDK's com.hyphenate.chat.EMMessageBody, the content of an
 * EMMessage (text or file).
 */
public abstract class EMMessageBody {
}
