/*
 * Integer ids for local messages. Each message class passes one to IMsgBase's constructor, and
 * getMsgId returns it. Every value here is distinct.
 */
package com.syvitia.bzbee.magiccarddeluxe.msgs;

public class MsgIds 
{
	/**
	 * Each trailing comment gives the decimal form of the hex value. For example, 0x271B is 0x2710
	 * (10000) plus 0x0B (11), which gives 10011.
	 */
	public static final int MSG_LOC_LOADING_FILE 	                 =   0x271B;    //10011
	public static final int MSG_LOC_LOADING_DATA 	                 =   0x271C;    //10012
	public static final int MSG_LOC_BILLING_REQUEST                  =   0x271F;    //10015
	public static final int MSG_LOC_BILLING_RESPONSE                 =   0x2720;    //10016
	public static final int MSG_LOC_UPDATE_REQUEST                   = 	 0x2721;    //10017
	public static final int MSG_LOC_LOGIN_DAY                        =   0x272A;    //10026
	public static final int MSG_LOC_ROLE_INFO                        = 	 0x272D;    //10029
	/**
	 * The constants are not in numeric order. This 10023 comes after 10029, so check the whole
	 * list for a free value before adding one.
	 */
	public static final int MSG_LOC_SHOW_VIEW = 	                        0x2727;    //10023
	/**
	 * Request and response ids are consecutive values, e.g. 10024 and 10025 here.
	 */
	public static final int MSG_LOC_SENDING_IO_REQUEST = 	                0x2728;    //10024
	public static final int MSG_LOC_SENDING_IO_RESPONSE = 	                0x2729;    //10025
	public static final int MSG_LOC_CONNECT_TAPJOY = 	                 0x2733;   //10035
	/**
	 * The platform login pair again uses consecutive values, 10036 and 10037.
	 */
	public static final int MSG_LOC_PLATFORM_LOGIN_REQUEST =                0x2734;	    //10036
	public static final int MSG_LOC_PLATFORM_LOGIN_RESPONSE =               0x2735;     //10037
	public static final int MSG_LOC_SEND_EMAIL              =               0x2736;     //10038
	public static final int MSG_LOC_NOT_EMAIL_TOOL          =               0x2737;     //10039

	public static final int MSG_LOC_EXIT_GAME                        =   0x2765;    //10085
	public static final int MSG_LOC_RESTART_GAME                     =   0x2766;    //10086
	
	/**
	 * The HTTP loading request and response follow the same consecutive pattern, at 10087 and
	 * 10088.
	 */
	public static final int MSG_LOC_HTTP_LOADING_REQUEST             =   0x2767;    //10087
	public static final int MSG_LOC_HTTP_LOADING_RESPONSE  		 	 = 	 0x2768;    //10088
	
	public static final int MSG_LOC_NOTICE_VIEW                      =   0x2769;    //10089

	public static final int MSG_LOC_ACTIVITY_VIEW                    =   0x276C;    //10092
	public static final int MSG_LOC_PLATFORM_SHARE_REQUEST 				= 0x2774;		//10100
	public static final int MSG_LOC_PLATFORM_SHARE_RESPONSE 			= 0x2775;		//10101
	public static final int MSG_LOC_PAY_MYCARD 					    = 0x2792;       //10130
	public static final int MSG_LOC_PLATFORM_COPY 					    = 0x277E;       //10110
	public static final int MSG_LOC_TAPJOY_ACTION_COMPLETE 			= 0x2788;		//10120
	public static final int MSG_LOC_ACTIVITY_CLOST_BTN 		  		    = 0x279C;       //10140
	public static final int MSG_LOC_LINK_LIVE_SUPPORT                   	= 0x279D;       //10141
	public static final int MSG_LOC_LINK_LIVE_SUPPORT_RET                   	= 0x279E;       //10142
	/**
	 * These push values, 10090 and 10091, fall between constants listed far above them, so the
	 * list cannot be scanned in order.
	 */
	public static final int MSG_LOC_PUSH_SERVICE   		  		    	= 0x276A;       //10090
	public static final int MSG_LOC_PUSH_SETTING   		  		    	= 0x276B;       //10091
	public static final int MSG_LOC_CHECK_PACKAGE_INSTALLED_REQUEST   	= 0x27A7;       //10151
	public static final int MSG_LOC_CHECK_PACKAGE_INSTALLED_RESPONSE    = 0x27A8;       //10152
	public static final int MSG_LOC_ACTION          = 0x27D8;       //10200
	public static final int MSG_LOC_ACTION_RES          = 0x27D9;       //10201

}
