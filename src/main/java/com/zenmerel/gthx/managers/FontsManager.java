/*
 * Loads eleven font files from the app's assets into Typeface objects and hands them out by
 * integer ID. getInstance creates the shared instance on its first call, and the constructor reads
 * every font up front. getTypeface then maps an ID constant to the stored Typeface, falling back
 * to Proxima Nova Regular. The Typeface fields are static, so every constructed FontsManager
 * overwrites the same set.
 */
package com.zenmerel.gthx.managers;

import android.content.Context;
import android.graphics.Typeface;

public class FontsManager
{

	/**
	 * IDs are grouped by family in steps of 100, with the Proxima Nova variants taking 400 through
	 * 405. They only need to be distinct and to match the case labels in getTypeface.
	 */
	public final static int FONT_AMATIC_SC_BOLD = 100;
	public final static int FONT_PATTAYA_REGULAR = 200;
	public final static int FONT_POPPINS_BOLD = 300;
	public final static int FONT_PROXIMA_NOVA_BOLD = 400;
	public final static int FONT_PROXIMA_NOVA_E_BOLD = 401;
	public final static int FONT_PROXIMA_NOVA_MEDIUM = 402;
	public final static int FONT_PROXIMA_NOVA_REGULAR = 403;
	public final static int FONT_PROXIMA_NOVA_REGULAR_ITALIC = 404;
	public final static int FONT_PROXIMA_NOVA_SEMI_BOLD = 405;
	public final static int FONT_SIX_CAPS = 500;
	public final static int FONT_GEORGIA_BOLD = 600;

	private static FontsManager instance;

	private Context context;

	/**
	 * These fields are static, so all instances share them, and each constructor call reloads and
	 * replaces every one of them.
	 */
	private static Typeface amaticSCBold;
	private static Typeface pattayaRegular;
	private static Typeface poppinsBold;
	private static Typeface proximaNovaBold;
	private static Typeface proximaNovaEbold;
	private static Typeface proximaNovaMedium;
	private static Typeface proximaNovaRegular;
	private static Typeface proximaNovaRegularItalic;
	private static Typeface proximaNovaSemiBold;
	private static Typeface sixCaps;
	private static Typeface georgiaBold;

	/**
	 * The instance is created only on the first call. The context passed on later calls is
	 * ignored, so the first caller's context is the one kept.
	 */
	public static FontsManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new FontsManager(context);
		}

		return instance;
	}

	/**
	 * Every font is read from assets here, so getTypeface later does no I/O. Each path must name a
	 * file under the assets fonts folder.
	 */
	public FontsManager(Context context)
	{
		this.context = context;

		amaticSCBold = Typeface.createFromAsset(context.getAssets(), "fonts/AmaticSC-Bold.ttf");
		pattayaRegular = Typeface.createFromAsset(context.getAssets(), "fonts/Pattaya-Regular.ttf");
		poppinsBold = Typeface.createFromAsset(context.getAssets(), "fonts/Poppins-Bold.ttf");
		proximaNovaBold = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Bold.otf");
		proximaNovaEbold = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Ebold.otf");
		proximaNovaMedium = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Medium.otf");
		proximaNovaRegular = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Reg.otf");
		proximaNovaRegularItalic = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Reg-Italic.otf");
		proximaNovaSemiBold = Typeface.createFromAsset(context.getAssets(), "fonts/ProximaNova-Sbold.otf");
		sixCaps = Typeface.createFromAsset(context.getAssets(), "fonts/SixCaps.ttf");
		georgiaBold = Typeface.createFromAsset(context.getAssets(), "fonts/Georgia-Bold.ttf");

	}

	/**
	 * An unknown ID, for example 999, falls to the default branch and gets the same Typeface as
	 * FONT_PROXIMA_NOVA_REGULAR.
	 */
	public Typeface getTypeface(final int fontID)
	{
		Typeface result = null;

		switch (fontID)
		{
			case FONT_AMATIC_SC_BOLD:
				result = amaticSCBold;
				break;
			case FONT_PATTAYA_REGULAR:
				result = pattayaRegular;
				break;
			case FONT_POPPINS_BOLD:
				result = poppinsBold;
				break;
			case FONT_PROXIMA_NOVA_BOLD:
				result = proximaNovaBold;
				break;
			case FONT_PROXIMA_NOVA_E_BOLD:
				result = proximaNovaEbold;
				break;
			case FONT_PROXIMA_NOVA_MEDIUM:
				result = proximaNovaMedium;
				break;
			case FONT_PROXIMA_NOVA_REGULAR:
				result = proximaNovaRegular;
				break;
			case FONT_PROXIMA_NOVA_REGULAR_ITALIC:
				result = proximaNovaRegularItalic;
				break;
			case FONT_PROXIMA_NOVA_SEMI_BOLD:
				result = proximaNovaSemiBold;
				break;
			case FONT_SIX_CAPS:
				result = sixCaps;
				break;
			case FONT_GEORGIA_BOLD:
				result = georgiaBold;
				break;
			default:
				result = proximaNovaRegular;
				break;
		}

		return result;
	}

}
