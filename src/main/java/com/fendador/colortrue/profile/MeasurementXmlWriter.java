/*
 * Collects three measurement lists through its setters and writes them in one writeXml call, which
 * streams the XML through the cipher into the file, so only encrypted bytes reach storage. The
 * setters may be called in any order or skipped, and a list left null gives an empty element. Any
 * failure ends in a logged warning and a false result.
 */
package com.fendador.colortrue.profile;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.fendador.color.ColorValue;
import com.fendador.color.ColorValueList;
import com.fendador.color.WeightedColorValue;
import com.fendador.color.WeightedColorValueList;
import com.fendador.mobilesdks.BabyPrism;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the patches and measurements of a calibration to fendador/iccprofiles/profileData.xml
 * on external storage in the version 2.0.0 layout that ProfileXmlParser reads, encrypted with
 * AES/CBC under the BabyPrism key and this initialization vector.
 */
class MeasurementXmlWriter
{
	/**
	 * Exactly 16 ASCII bytes, the AES block size that CBC needs for its initialization vector;
	 * decrypting the file needs the same bytes.
	 */
	static final byte[] initVector = "MobileXML v2.0.0".getBytes(StandardCharsets.US_ASCII);

	private ColorValueList targetPatches;
	private ColorValueList targetMeasurements;
	private WeightedColorValueList brightnessMeasurements;

	void setTargetPatches(ColorValueList patches)
	{
		targetPatches = patches;
	}

	void setTargetMeasurements(ColorValueList measurements)
	{
		targetMeasurements = measurements;
	}

	void setBrightnessMeasurements(WeightedColorValueList measurements)
	{
		brightnessMeasurements = measurements;
	}

	/**
	 * @return false if the file could not be written
	 */
	boolean writeXml()
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "fendador/iccprofiles/");
		dir.mkdirs();
		// Sets the shared ProfileConstants formatter before any value is written, giving at least
		// three integer digits and exactly eight decimals, so 0.5 becomes 000.50000000.
		ProfileConstants.decimalFormat.applyPattern("#000.00000000");
		// Opening the file empties any earlier copy, so a failure after this point leaves it
		// incomplete.
		try (FileOutputStream file = new FileOutputStream(new File(dir, "profileData.xml")))
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new BabyPrism().jniGetEncryptionKey(), "AES"), new IvParameterSpec(initVector));
			CipherOutputStream out = new CipherOutputStream(file, cipher);
			XmlSerializer xml = Xml.newSerializer();
			xml.setOutput(out, "UTF-8");
			xml.startDocument("UTF-8", true);
			xml.startTag(null, "MobileXML");
			xml.startTag(null, "FileInformation");
			xml.startTag(null, "Version").text("2.0.0").endTag(null, "Version");
			xml.endTag(null, "FileInformation");
			xml.startTag(null, "Resources");
			writeList(xml, "TargetPatches", "RGB", targetPatches);
			writeList(xml, "TargetMeasurement", "XYZ", targetMeasurements);
			xml.startTag(null, "BrightnessMeasurements");
			if (brightnessMeasurements != null)
			{
				for (WeightedColorValue value : brightnessMeasurements)
				{
					xml.startTag(null, "XYZ");
					// The weight goes into the BrightnessLevel attribute in the same number
					// format, and the three coordinates go into the element text.
					xml.attribute(null, "BrightnessLevel", ProfileConstants.decimalFormat.format(value.weight));
					xml.text(format(value)).endTag(null, "XYZ");
				}
			}
			xml.endTag(null, "BrightnessMeasurements");
			xml.endTag(null, "Resources");
			xml.endTag(null, "MobileXML");
			xml.endDocument();
			// Closing the cipher stream writes its last padded block; the try block closes only
			// the underlying file, which would leave that block unwritten.
			out.close();
			return true;
		} catch (Exception e)
		{
			Log.w(ProfileConstants.tag, "The measurements could not be written: " + e);
			return false;
		}
	}

	private static void writeList(XmlSerializer xml, String listTag, String valueTag, ColorValueList values) throws java.io.IOException
	{
		xml.startTag(null, listTag);
		// A null list writes only its opening and closing tags.
		for (int i = 0; values != null && i < values.size(); i++)
		{
			xml.startTag(null, valueTag).text(format((ColorValue) values.get(i))).endTag(null, valueTag);
		}
		xml.endTag(null, listTag);
	}

	private static String format(ColorValue value)
	{
		// Joins the first three coordinates with tabs, so (0.25, 1, 12.5) gives 000.25000000,
		// 001.00000000 and 012.50000000; fewer than three coordinates throw, which writeXml turns
		// into false.
		double[] c = value.getCoordinates();
		return ProfileConstants.decimalFormat.format(c[0]) + "\t" + ProfileConstants.decimalFormat.format(c[1]) + "\t" + ProfileConstants.decimalFormat.format(c[2]);
	}
}
