/*
 * Shared constants: a log tag, a shared-preferences name and key, a null extra-data marker passed
 * with size 0 to table builders, and an English-locale number format.
 */
package com.fendador.colortrue.profile;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

class ProfileConstants 
{
	public static String tag = "ColorTRUEAwareSDK";
	protected static String prefsName = "ProfileManagerSharedPreferences";
	protected static String lastModifiedKey = "LastModifiedDisplayProfile";
    protected static final byte[] noExtraData = null; 
	protected final static DecimalFormat decimalFormat = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);
	
}
