package com.syvitia.sdk;

public final class R {
		public static final class attr {
				public static final int shouldScaleToFill = 0x7f0300f6;
		}
		public static final class color {
				public static final int transparent = 0x7f05008e;
				public static final int viewfinder_border = 0x7f050091;
				public static final int viewfinder_laser = 0x7f050092;
				public static final int viewfinder_mask = 0x7f050093;
				public static final int viewfinder_tip_text = 0x7f050094;
		}
		public static final class dimen {
				public static final int qrcode_tip = 0x7f060094;
		}
		public static final class drawable {
				public static final int album = 0x7f070053;
				public static final int cashier_title_bg = 0x7f070065;
				public static final int close = 0x7f07006d;
				public static final int close_light = 0x7f07006e;
				public static final int ic_picture_loadfailed = 0x7f0700b6;
				public static final int ic_picture_loading = 0x7f0700b7;
				public static final int ic_stat_gcm = 0x7f0700c0;
				public static final int icon_back = 0x7f0700c3;
				public static final int push = 0x7f070100;
				public static final int push_small = 0x7f070101;
				public static final int scan_light = 0x7f070103;
				public static final int turn_off_bg = 0x7f070110;
				public static final int turn_on = 0x7f070111;
		}
		public static final class id {
				public static final int content_frame = 0x7f080056;
				public static final int getui_big_bigtext_defaultView = 0x7f080071;
				public static final int getui_big_bigview_defaultView = 0x7f080072;
				public static final int getui_big_defaultView = 0x7f080073;
				public static final int getui_big_default_Content = 0x7f080074;
				public static final int getui_big_imageView_headsup = 0x7f080075;
				public static final int getui_big_imageView_headsup2 = 0x7f080076;
				public static final int getui_big_notification = 0x7f080077;
				public static final int getui_big_notification_content = 0x7f080078;
				public static final int getui_big_notification_date = 0x7f080079;
				public static final int getui_big_notification_icon = 0x7f08007a;
				public static final int getui_big_notification_icon2 = 0x7f08007b;
				public static final int getui_big_notification_title = 0x7f08007c;
				public static final int getui_big_notification_title_center = 0x7f08007d;
				public static final int getui_big_text_headsup = 0x7f08007e;
				public static final int getui_bigview_banner = 0x7f08007f;
				public static final int getui_bigview_expanded = 0x7f080080;
				public static final int getui_headsup_banner = 0x7f080081;
				public static final int getui_icon_headsup = 0x7f080082;
				public static final int getui_message_headsup = 0x7f080083;
				public static final int getui_notification_L = 0x7f080084;
				public static final int getui_notification_L_context = 0x7f080085;
				public static final int getui_notification_L_icon = 0x7f080086;
				public static final int getui_notification_L_line1 = 0x7f080087;
				public static final int getui_notification_L_line2 = 0x7f080088;
				public static final int getui_notification_L_line3 = 0x7f080089;
				public static final int getui_notification_L_right_icon = 0x7f08008a;
				public static final int getui_notification_L_time = 0x7f08008b;
				public static final int getui_notification__style2_title = 0x7f08008c;
				public static final int getui_notification_bg = 0x7f08008d;
				public static final int getui_notification_date = 0x7f08008e;
				public static final int getui_notification_download_L = 0x7f08008f;
				public static final int getui_notification_download_content = 0x7f080090;
				public static final int getui_notification_download_content_L = 0x7f080091;
				public static final int getui_notification_download_info_L = 0x7f080092;
				public static final int getui_notification_download_progressBar_L = 0x7f080093;
				public static final int getui_notification_download_progressbar = 0x7f080094;
				public static final int getui_notification_download_title_L = 0x7f080095;
				public static final int getui_notification_headsup = 0x7f080096;
				public static final int getui_notification_icon = 0x7f080097;
				public static final int getui_notification_icon2 = 0x7f080098;
				public static final int getui_notification_l_layout = 0x7f080099;
				public static final int getui_notification_style1 = 0x7f08009a;
				public static final int getui_notification_style1_content = 0x7f08009b;
				public static final int getui_notification_style1_title = 0x7f08009c;
				public static final int getui_notification_style2 = 0x7f08009d;
				public static final int getui_notification_style3 = 0x7f08009e;
				public static final int getui_notification_style3_content = 0x7f08009f;
				public static final int getui_notification_style4 = 0x7f0800a0;
				public static final int getui_notification_title_L = 0x7f0800a1;
				public static final int getui_root_view = 0x7f0800a2;
				public static final int getui_time_headsup = 0x7f0800a3;
				public static final int getui_title_headsup = 0x7f0800a4;
				public static final int pb_web_content_load_progress = 0x7f080106;
				public static final int rl_back = 0x7f080129;
				public static final int rl_content = 0x7f08012d;
				public static final int rl_operation_panel = 0x7f080138;
				public static final int rl_title = 0x7f080142;
				public static final int tv_back = 0x7f080177;
				public static final int tv_close = 0x7f08017b;
				public static final int tv_open_photo_picker = 0x7f080193;
				public static final int tv_toggle_flash = 0x7f0801ae;
				public static final int wv_auth_content = 0x7f0801c2;
		}
		public static final class integer {
				public static final int viewfinder_border_length = 0x7f090006;
				public static final int viewfinder_border_width = 0x7f090007;
		}
		public static final class layout {
				public static final int activity_qrcode_scanner = 0x7f0a001e;
				public static final int getui_notification = 0x7f0a0035;
				public static final int notification_layout_big = 0x7f0a0047;
				public static final int real_name_auth_panel = 0x7f0a005c;
				public static final int real_name_verification_panel = 0x7f0a005d;
		}
		public static final class raw {
				public static final int keep = 0x7f0b0000;
		}
		public static final class string {
				public static final int igg_sdk_services_version = 0x7f0c006e;
				public static final int qrcode_tip = 0x7f0c00a5;
		}
		public static final class style {
				public static final int AppBaseTheme = 0x7f0d0005;
				public static final int AppTheme = 0x7f0d0006;
				public static final int DialogFullScreen = 0x7f0d00aa;
				public static final int NoTitleDialog = 0x7f0d00b9;
		}
		public static final class styleable {
				public static final int BarcodeScannerView_shouldScaleToFill = 0;
				public static final int[] BarcodeScannerView = {
						0x7f0300f6
				};
		}
}
