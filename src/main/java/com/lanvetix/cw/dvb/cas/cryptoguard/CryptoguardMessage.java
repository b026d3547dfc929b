/*
 * Immutable description of an on-screen message, built only through one static factory per message
 * kind because the constructor is private. Each factory picks the type string, copies the values
 * it knows and fills every other numeric field with the -1 "not set" marker. The title is always
 * "CG:" followed by the chosen type.
 */
package com.lanvetix.cw.dvb.cas.cryptoguard;

public class CryptoguardMessage
	{
	/**
	 * Type strings stored in the type field and appended to the title; the display and scroll
	 * factories each choose between a plain and a forced variant.
	 */
	static final String DISP_MSG = "disp_msg";
	static final String FORCED_DISP_MSG = "forced_disp_msg";
	static final String SCROLL_MSG = "scroll_msg";
	static final String FORCED_SCROLL_MSG = "forced_scroll_msg";
	static final String FINGER_PRINT_MSG = "fingerprint_msg";
	static final String OSD_MSG = "osd_msg";
	static final String PIN_MSG = "pin_msg";
	/**
	 * Derived from type in the constructor, never passed in.
	 */
	private final String title;
	private final String type;
	private final int forced;
	private final String text;
	private final int x;
	private final int y;
	private final int duration;
	private final int fontcolor;
	private final int backcolor;
	private final int fingerprint_fptype;
	private final int scrollspeed;
	private final int global;
	private final int errorcode;

	/**
	 * -1 markers used by the factories for fields a message kind does not carry, so a getter
	 * returning -1 for these fields usually means the value was left unset.
	 */
	final static int MSG_X_NOT_SET_ = -1;
	final static int MSG_Y_NOT_SET_ = -1;
	final static int MSG_FONT_COLOR_NOT_SET_ = -1;
	final static int MSG_BACK_COLOR_NOT_SET_ = -1;
	final static int MSG_FINGER_PRINT_FPTYPE_NOT_SET_ = -1;
	final static int MSG_ERROR_CODE_NOT_SET = -1;
	final static int MSG_SCROLL_SPEED_NOT_SET = -1;
	final static int MSG_FORCED_NOT_SET = -1;
	final static int MSG_GLOBAL_NOT_SET = -1;

	/**
	 * Every field is final and set once here, so a message never changes after a factory returns
	 * it.
	 */
	private CryptoguardMessage(String type, int forced, String text, int x, int y, int duration, int fontcolor, int backcolor, int fingerprint_fptype, int scrollspeed, int global, int errorcode)
		{
		this.title = "CG:" + type;
		this.type = type;
		this.forced = forced;
		this.text = text;
		this.x = x;
		this.y = y;
		this.duration = duration;
		this.fontcolor = fontcolor;
		this.backcolor = backcolor;
		this.fingerprint_fptype = fingerprint_fptype;
		this.scrollspeed = scrollspeed;
		this.global = global;
		this.errorcode = errorcode;
		}

	/**
	 * Create new cryptoguardMessage.
	 * 
	 * @param text - message to send
	 * @param duration - duration
	 * @param priority - priority, where, 0= non-forced, 1=forced
	 * @return - cryptoguardMessage
	 */
	public static CryptoguardMessage getDisplayMsg(String text, int duration, int priority)
		{
		// Priority 0 gives disp_msg and any other value gives forced_disp_msg, while forced keeps
		// the raw priority; for example, priority 2 yields type forced_disp_msg with forced 2. The
		// duration is stored unscaled.
		CryptoguardMessage msg = new CryptoguardMessage(priority == 0 ? DISP_MSG : FORCED_DISP_MSG, priority, text, MSG_X_NOT_SET_, MSG_Y_NOT_SET_, duration, MSG_FONT_COLOR_NOT_SET_, MSG_BACK_COLOR_NOT_SET_, MSG_FINGER_PRINT_FPTYPE_NOT_SET_, MSG_SCROLL_SPEED_NOT_SET, MSG_GLOBAL_NOT_SET, MSG_ERROR_CODE_NOT_SET);
		return msg;
		}

	public static CryptoguardMessage getFingerPrintMsg(String text, int x, int y, int duration,	int fontcolor, int backcolor, int fptype)
		{
		// The duration is divided by 1000 with integer division, so 2500 becomes 2 and 999 becomes
		// 0; display and scroll messages keep theirs unscaled. Forced is left as -1.
		CryptoguardMessage msg = new CryptoguardMessage(FINGER_PRINT_MSG, MSG_FORCED_NOT_SET, text, x, y, duration / 1000, fontcolor, backcolor, fptype, MSG_SCROLL_SPEED_NOT_SET, MSG_GLOBAL_NOT_SET, MSG_ERROR_CODE_NOT_SET);

		return msg;
		}

	public static CryptoguardMessage getOSDMsg(String text, int duration, int global, int errorcode)
		{
		// Uses the same divide-by-1000 duration scaling as fingerprints; this is the only factory
		// that fills global and errorcode.
		CryptoguardMessage msg = new CryptoguardMessage(OSD_MSG, MSG_FORCED_NOT_SET, text, MSG_X_NOT_SET_, MSG_Y_NOT_SET_, duration / 1000, MSG_FONT_COLOR_NOT_SET_, MSG_BACK_COLOR_NOT_SET_, MSG_FINGER_PRINT_FPTYPE_NOT_SET_, MSG_SCROLL_SPEED_NOT_SET, global, errorcode);

		return msg;
		}

	/**
	 * Create new cryptoguardMessage.
	 * 
	 * @param text - message to send
	 * @param duration - duration
	 * @param priority - priority, where, 0= non-forced, 1=forced
	 * @return - cryptoguardMessage
	 */
	public static CryptoguardMessage getScrollMsg(String text, int duration, int priority)
		{
		// Follows the same priority rule as getDisplayMsg: 0 gives scroll_msg, anything else gives
		// forced_scroll_msg, and the raw priority is kept as forced.
		CryptoguardMessage msg = new CryptoguardMessage(priority == 0 ? SCROLL_MSG : FORCED_SCROLL_MSG, priority, text, MSG_X_NOT_SET_, MSG_Y_NOT_SET_, duration, MSG_FONT_COLOR_NOT_SET_, MSG_BACK_COLOR_NOT_SET_, MSG_FINGER_PRINT_FPTYPE_NOT_SET_, MSG_SCROLL_SPEED_NOT_SET, MSG_GLOBAL_NOT_SET, MSG_ERROR_CODE_NOT_SET);

		return msg;
		}

	public int getBackcolor()
		{
		return backcolor;
		}

	public int getDuration()
		{
		return duration;
		}

	public int getErrorcode()
		{
		return errorcode;
		}

	public int getFingerprint_fptype()
		{
		return fingerprint_fptype;
		}


	public int getFontcolor()
		{
		return fontcolor;
		}

	public int getGlobal()
		{
		return global;
		}

	public int getScrollspeed()
		{
		return scrollspeed;
		}

	public String getText()
		{
		return text;
		}

	/**
	 * For example, a message built by getOSDMsg has the title "CG:osd_msg".
	 */
	public String getTitle()
		{
		return title;
		}

	public String getType()
		{
		return type;
		}

	public int getX()
		{
		return x;
		}

	public int getY()
		{
		return y;
		}
	}
