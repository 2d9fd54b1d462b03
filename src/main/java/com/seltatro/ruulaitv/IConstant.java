/*
 * Holds fixed integer sizes and distances for the title bar, video area, QR-code page, tutorial
 * step images, fragment titles and side and arrow buttons. It also holds one short setting value.
 * The interface declares only constants, so classes can read or implement it to use them.
 */
package com.seltatro.ruulaitv;

public interface IConstant {
	//尺寸、距离等常量
	//1.标题栏
	public static final int TITLE_HEIGHT = 140;

	//VIDEO播放区域
	public static final int VIDEO_BASE_WIDTH = 1920;
	/**
	 * With the width, this gives a 16:9 base, since 1920 / 1080 reduces to 16 / 9.
	 */
	public static final int VIDEO_BASE_HEIGHT = 1080;

	//2.二维码页面
	public static final int QRCODE_SCAN_TO_WECHAT_WIDTH = 228;
	public static final int QRCODE_SCAN_TO_COONECT_WIDTH = 261;
	public static final int QRCODE_SCAN_TO_HEIGHT = 32;
	public static final int QRCODE_FRAME_WIDTH = 340;
	public static final int QRCODE_BORDER = 4;
	public static final int QRCODE_WIDTH = 220;
	/**
	 * Equal to QRCODE_WIDTH, so the code is square; with QRCODE_BORDER on each side it spans 220 +
	 * 2 × 4 = 228.
	 */
	public static final int QRCODE_HEIGHT = 220;

	//3.教程图片页面
	public static final int BG_JC_STEP1_HEIGHT = 749;
	public static final int BG_JC_STEP2_HEIGHT = 654;
	public static final int BG_JC_STEP3_HEIGHT = 424;
	public static final int BG_JC_STEP4_HEIGHT = 576;
	public static final int BG_JC_STEP5_HEIGHT = 657;

	//4.标题
	public static final int FRAGMENT_TITLE_HEIGHT = 110;
	public static final int FRAGMENT_TITLE_IMAGE_HEIGHT = 44;
	public static final int IMAGE_ARROW_WIDTH = 40;
	public static final int IMAGE_ARROW_HEIGHT = 60;
	public static final int MAIN_TEXT_MAX_HEIGHT = 22;

	public static final int BTN_SIDE_WIDTH = 164;
	public static final int BTN_SIDE_HEIGHT = 124;
	public static final int BTN_ARROW_WIDTH = 245;
	public static final int BTN_ARROW_HEIGHT = 165;

	//其它短常量
	public static final int SETTING_DISK_SPACE = 30;
}
