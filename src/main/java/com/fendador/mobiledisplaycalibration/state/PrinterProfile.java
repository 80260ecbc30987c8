/*
 * Lists the print profiles used for soft-proofing and maps each one to a localized display name
 * and a bundled raw ICC resource. getDisplayName and fromDisplayName convert between a constant
 * and its name through the same string resources, and fromDisplayName falls back to
 * US_NEWSPRINT_SNAP_2007 for an unmatched name. On first use, ensureProfileFile writes the chosen
 * profile into the app's private softproofs directory, names the file after the display name, and
 * returns its absolute path.
 */
package com.fendador.mobiledisplaycalibration.state;

import android.content.Context;

import com.fendador.mobiledisplaycalibration.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents different printer profiles
 * that are used when displaying the app in
 * softproof mode.
 */

public enum PrinterProfile {
    EUROSCALE_COATED,
    EUROSCALE_UNCOATED,
    JAPAN_COLOR_2001_COATED,
    JAPAN_COLOR_2001_UNCOATED,
    JAPAN_COLOR_2002_NEWSPAPER,
    JAPAN_COLOR_2003_WEBCOATED,
    JAPAN_WEBCOATED,
    US_NEWSPRINT_SNAP_2007,
    US_SHEET_FED_COATED,
    US_SHEET_FED_UNCOATED,
    US_WEB_COATED_SWOP,
    US_WEB_UNCOATED,
    WEB_COATED_FOGRA28,
    WEB_COATED_SWOP_2006_GRADE3,
    WEB_COATED_SWOP_2006_GRADE5;

    /**
     * Appended to the display name to form the file name on disk.
     */
    private String fileSuffix = ".icc";

    /**
     * Enum constants exist once per process, so a name cached here is reused by every later call
     * for that constant, whatever context is passed.
     */
    private String cachedName = null;

    /**
     * Looks the name up in string resources on the first call and caches it. The switch covers
     * every constant, so the default branch is not reached.
     */
    public String getDisplayName(Context context) {
        if(cachedName != null) {
            return cachedName;
        }

        switch (this) {
            case EUROSCALE_COATED:
                cachedName = context.getString(R.string.euroCoatedPrinterProfile);
                break;
            case EUROSCALE_UNCOATED:
                cachedName = context.getString(R.string.euroUncoatedPrinterProfile);
                break;
            case JAPAN_COLOR_2001_COATED:
                cachedName = context.getString(R.string.japanColor2001Coated);
                break;
            case JAPAN_COLOR_2001_UNCOATED:
                cachedName = context.getString(R.string.japanColor2001Uncoated);
                break;
            case JAPAN_COLOR_2002_NEWSPAPER:
                cachedName = context.getString(R.string.japanColor2002Newspaper);
                break;
            case JAPAN_COLOR_2003_WEBCOATED:
                cachedName = context.getString(R.string.japanColor2002Webcoated);
                break;
            case JAPAN_WEBCOATED:
                cachedName = context.getString(R.string.japanWebcoated);
                break;
            case US_NEWSPRINT_SNAP_2007:
                cachedName = context.getString(R.string.usNewspaperSnap2007);
                break;
            case US_SHEET_FED_COATED:
                cachedName = context.getString(R.string.usSheetFedCoated);
                break;
            case US_SHEET_FED_UNCOATED:
                cachedName = context.getString(R.string.usSheetFedUncoated);
                break;
            case US_WEB_COATED_SWOP:
                cachedName = context.getString(R.string.usWebCoatedSwop);
                break;
            case US_WEB_UNCOATED:
                cachedName = context.getString(R.string.usWebUncoated);
                break;
            case WEB_COATED_FOGRA28:
                cachedName = context.getString(R.string.webCoatedFogra28);
                break;
            case WEB_COATED_SWOP_2006_GRADE3:
                cachedName = context.getString(R.string.webCoatedSwop2006Grade3);
                break;
            case WEB_COATED_SWOP_2006_GRADE5:
                cachedName = context.getString(R.string.webCoatedSwop2006Grade5);
                break;
            default:
                cachedName = context.getString(R.string.usNewspaperSnap2007);
        }

        return cachedName;
    }

    /**
     * Compares the given name against each constant's string resource in declaration order and
     * returns the first match. The name must be non-null, since equals is called on it. The
     * comparison uses fresh getString results, not cachedName, and any unmatched text yields
     * US_NEWSPRINT_SNAP_2007.
     */
    public static PrinterProfile fromDisplayName(Context context, String printerProfileName) {
        if(printerProfileName.equals(context.getString(R.string.euroCoatedPrinterProfile))) {
            return EUROSCALE_COATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.euroUncoatedPrinterProfile))) {
            return EUROSCALE_UNCOATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.japanColor2001Coated))) {
            return JAPAN_COLOR_2001_COATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.japanColor2001Uncoated))) {
            return JAPAN_COLOR_2001_UNCOATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.japanColor2002Newspaper))) {
            return JAPAN_COLOR_2002_NEWSPAPER;
        }
        else if(printerProfileName.equals(context.getString(R.string.japanColor2002Webcoated))) {
            // This constant is matched by the japanColor2002Webcoated resource, the same one
            // getDisplayName uses for it, so the two methods agree.
            return JAPAN_COLOR_2003_WEBCOATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.japanWebcoated))) {
            return JAPAN_WEBCOATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.usNewspaperSnap2007))) {
            return US_NEWSPRINT_SNAP_2007;
        }
        else if(printerProfileName.equals(context.getString(R.string.usSheetFedCoated))) {
            return US_SHEET_FED_COATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.usSheetFedUncoated))) {
            return US_SHEET_FED_UNCOATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.usWebCoatedSwop))) {
            return US_WEB_COATED_SWOP;
        }
        else if(printerProfileName.equals(context.getString(R.string.usWebUncoated))) {
            return US_WEB_UNCOATED;
        }
        else if(printerProfileName.equals(context.getString(R.string.webCoatedFogra28))) {
            return WEB_COATED_FOGRA28;
        }
        else if(printerProfileName.equals(context.getString(R.string.webCoatedSwop2006Grade3))) {
            return WEB_COATED_SWOP_2006_GRADE3;
        }
        else if(printerProfileName.equals(context.getString(R.string.webCoatedSwop2006Grade5))) {
            return WEB_COATED_SWOP_2006_GRADE5;
        }
        else {
            return US_NEWSPRINT_SNAP_2007;
        }
    }

    /**
     * Returns the absolute path of this profile's ICC file, copying it from the raw resources on
     * the first call. Returns null when the file cannot be created or the copy fails.
     */
    public String ensureProfileFile(Context ctx) {
        // getDir creates the private softproofs directory if it is missing, so the file can be
        // created inside it.
        File basePath = ctx.getDir("softproofs", Context.MODE_PRIVATE);
        // The file name is the display name plus .icc, so a display name X is stored as X.icc; it
        // follows the context of the first getDisplayName call.
        String constructedFileName = this.getDisplayName(ctx).concat(fileSuffix);
        File profileFile = new File(basePath, constructedFileName);

        // An existing file is reused as it is, without recopying.
        if (!profileFile.exists()) {
            try {
                // An IOException while creating the file returns null before any copy is
                // attempted.
                profileFile.createNewFile();
                copyRawProfile(ctx, profileFile);
            } catch (IOException e) {
                return null;
            }
        }
        // copyRawProfile deletes the file when its copy fails, so this second check turns that
        // failure into a null result.
        if(profileFile.exists()) {
            return profileFile.getAbsolutePath();
        }
        else {
            return null;
        }
    }

    /**
     * Streams the raw resource that matches this constant into target. On an IOException the
     * partial file is deleted and the method returns without reporting it, which leaves
     * ensureProfileFile to notice the missing file.
     */
    private void copyRawProfile(Context ctx, File target) {
        InputStream inputStream;
        // Bytes are copied in chunks of up to 2048.
        byte[] buffer = new byte[2048];

        try {
            // Every constant has its own case, so the default branch is not reached.
            switch (this) {
                case EUROSCALE_COATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.euroscale_coated);
                    break;
                case EUROSCALE_UNCOATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.euroscale_uncoated);
                    break;
                case JAPAN_COLOR_2001_COATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.japan_color_twothousandone_coated);
                    break;
                case JAPAN_COLOR_2001_UNCOATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.japan_color_twothousandone_uncoated);
                    break;
                case JAPAN_COLOR_2002_NEWSPAPER:
                    inputStream = ctx.getResources().openRawResource(R.raw.japan_color_twothousandtwo_newspaper);
                    break;
                case JAPAN_COLOR_2003_WEBCOATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.japan_color_twothousandthree_webcoated);
                    break;
                case JAPAN_WEBCOATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.japan_web_coated);
                    break;
                case US_NEWSPRINT_SNAP_2007:
                    inputStream = ctx.getResources().openRawResource(R.raw.us_newsprint_snap_twothousandseven);
                    break;
                case US_SHEET_FED_COATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.us_sheetfed_coated);
                    break;
                case US_SHEET_FED_UNCOATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.us_sheetfed_uncoated);
                    break;
                case US_WEB_COATED_SWOP:
                    inputStream = ctx.getResources().openRawResource(R.raw.us_web_coated_swop);
                    break;
                case US_WEB_UNCOATED:
                    inputStream = ctx.getResources().openRawResource(R.raw.us_web_uncoated);
                    break;
                case WEB_COATED_FOGRA28:
                    inputStream = ctx.getResources().openRawResource(R.raw.web_coated_fogra_twentyeight);
                    break;
                case WEB_COATED_SWOP_2006_GRADE3:
                    inputStream = ctx.getResources().openRawResource(R.raw.web_coated_swop_twothousandsix_grade_three);
                    break;
                case WEB_COATED_SWOP_2006_GRADE5:
                    inputStream = ctx.getResources().openRawResource(R.raw.web_coated_swop_twothousandsix_grade_five);
                    break;
                default:
                    inputStream = ctx.getResources().openRawResource(R.raw.euroscale_coated);
                    break;
            }
            FileOutputStream outputStream = new FileOutputStream(target);
            int count;
            // read returns -1 at the end of the stream. Only the count bytes actually read are
            // written, so a short last chunk of, for example, 300 bytes writes just those 300.
            while((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer,0,count);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {
            // Removing a partly written file keeps ensureProfileFile from returning it on this
            // call or reusing it on a later one.
            target.delete();
            return;
        }
    }
}
