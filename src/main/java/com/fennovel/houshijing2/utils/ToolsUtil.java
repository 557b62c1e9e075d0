/*
 * Returns the login response's phone field; no email field is read.
 */
package com.fennovel.houshijing2.utils;

import com.talrator.tujun2.action.ATParams;

public class ToolsUtil {
	public static String getPhoneOrEmail(ATParams.LoginRspData pLoginRspData){
		return pLoginRspData.phone;
	} 
}
