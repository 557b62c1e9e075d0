package com.wellatec.track.user;

public final class R {
	public static final class string {
		public static final int account_name = 0x7f070023;
		public static final int app_name = 0x7f070035;
		public static final int checkEmailAndPhoneFormat = 0x7f070053;
		public static final int input_login_count_emailorphone = 0x7f0700cc;
		public static final int phoneOrEamil_error_format = 0x7f07011f;
		public static final int phoneOrEamil_null = 0x7f070120;
		public static final int phoneOrEamil_send_ok_check_msg = 0x7f070121;
		public static final int register_categery = 0x7f07013f;
		public static final int register_valid = 0x7f070142;
		public static final int ret_code_200 = 0x7f070150;
		public static final int ret_code_205 = 0x7f07015e;
		public static final int ret_code_206 = 0x7f07015f;
		public static final int ret_code_207 = 0x7f070160;
		public static final int ret_code_208 = 0x7f070161;
		public static final int ret_code_213 = 0x7f070165;
		public static final int sendEmailOrPhoneVaidCode = 0x7f0701a9;
	}
}
