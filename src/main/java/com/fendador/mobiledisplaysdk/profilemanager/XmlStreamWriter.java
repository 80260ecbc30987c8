/*
 * Builds the profile XML in memory with an XmlPull serializer and saves it AES-encrypted to a
 * fixed file on external storage, the file that XmlStreamReader reads. Callers set the three
 * lists, then call writeProfile. writeProfile creates a fresh static serializer, writes the root
 * and file information, calls the three list writers in order inside ObjectCollection, and then
 * closes the document. Each ColorValues entry holds one tag named after its color space, with
 * values formatted by the shared decimal format and each followed by a space. saveEncrypted then
 * encrypts the finished string with the key from a native method.
 */
package com.fendador.mobiledisplaysdk.profilemanager;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.fendador.color.ColorSample;
import com.fendador.color.ColorSpace;
import com.fendador.color.brightness.BrightnessSample;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlSerializer;

/**
 * Provides an interface for writing XML profile files using a XmlPull serializer (high performance, low memory).
 * 
 */
@SuppressWarnings({ "unchecked" })
class XmlStreamWriter 
{
	//---------------------------------------------------------------------------------
	//** Class data members
	//---------------------------------------------------------------------------------
	private static XmlSerializer serializer;
	// The write methods cast each element to ColorSample or BrightnessSample, so other element
	// types throw ClassCastException.
	private ArrayList	targetColors = new ArrayList();
	private ArrayList	targetMeasurements = new ArrayList();
	private ArrayList	brightnessMeasurements = new ArrayList();
	
	//---------------------------------------------------------------------------------
	//** Constructor
	//---------------------------------------------------------------------------------		
	public XmlStreamWriter() 
	{
		// Sets the shared format pattern, so 1.5 is written as 001.50000000.
		ColorConstants.decimalFormat.applyPattern("#000.00000000");
	}
	
	//--------------------------------------------------------------------------------------------------
	//** load native library that does encryption key fetching
	//--------------------------------------------------------------------------------------------------
	  static {
		    // Runs once when the class is loaded; jniGetEncryptionKey cannot be called until this
		    // succeeds.
		    System.loadLibrary("ColorTRUE-SDK-v1.1.1");
		  }
	//--------------------------------------------------------------------------------------------------
	//** native method that provides the encryption key for file encryption
	//-------------------------------------------------------------------------------------------------
	static native byte[] jniGetEncryptionKey();
	  
	//--------------------------------------------------------------------------------------------------
	//** Encrypt write the file; false if it could not be saved
	//--------------------------------------------------------------------------------------------------
	private static boolean saveEncrypted(StringWriter xmlOutString)
	{       	
		// Creates the directory chain first so that the file can be opened. The mkdirs result is
		// ignored; a failure surfaces as an IOException when the stream is opened.
		File extstorageDir = Environment.getExternalStorageDirectory();
		File profileDir = new File(extstorageDir, "acme/iccprofiles/" ) ;			
		profileDir.mkdirs();

		File xmlFile = new File(profileDir.getAbsolutePath(), "profileData.xml" );
        BufferedReader in;
		FileOutputStream fOut = null;
		try {
			in = new BufferedReader(
				        new InputStreamReader(
				                       new ByteArrayInputStream(xmlOutString.toString().getBytes())
										)); 			
			// Opening the stream creates or truncates the file, so an earlier profile is
			// overwritten.
			fOut = new FileOutputStream(xmlFile.getAbsolutePath());
			SecretKeySpec skeySpec = new SecretKeySpec(jniGetEncryptionKey(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			// Encrypts on write; the final padded block is written only when the stream is closed.
			CipherOutputStream outEncStream = new CipherOutputStream(fOut, cipher);				
	        int fileByte;  
	        // Copies the XML one char at a time into the cipher stream until the reader reports
	        // end of input.
	        while ((fileByte = in.read()) != -1){  
	        	outEncStream.write(fileByte);  
	        }  
	        outEncStream.flush();
	        // close finishes the cipher and also closes fOut; without it the file would lack its
	        // last block.
	        outEncStream.close();
	        in.close();
	        // Returns true only after the cipher stream closed without error.
	        return true;
		 } catch (IOException e) {
			Log.w(ColorConstants.TAG, "There was trouble saving the XML output file for the measurements.");
    		Log.w(ColorConstants.TAG, "Xml file name for error = " + xmlFile.getAbsolutePath());						} 
	     catch (NoSuchAlgorithmException e) {
			Log.w(ColorConstants.TAG, "There is no such algorithm for ecrypting the measurement file.");
    		Log.w(ColorConstants.TAG, "Xml file name for error = " + xmlFile.getAbsolutePath());			
	     } 
		catch (NoSuchPaddingException e) {
			Log.w(ColorConstants.TAG, "No such padding can be done on the output measurement file.");
    		Log.w(ColorConstants.TAG, "Xml file name for error = " + xmlFile.getAbsolutePath());						
		} 
		catch (InvalidKeyException e) {
			Log.w(ColorConstants.TAG, "There was an invalid key for encrypting the measurement data.");
    		Log.w(ColorConstants.TAG, "Xml file name for error = " + xmlFile.getAbsolutePath());						
		}
		finally {
			// Closes the file stream on the failure paths, where the cipher stream was never
			// closed.
			try { if (fOut != null) fOut.close(); } catch (IOException e) { }
		}
		// Reached only after one of the caught exceptions.
		return false;
	}
	
	//---------------------------------------------------------------------------------
	//** Set file information
	//---------------------------------------------------------------------------------			
	private static void writeFileInformation()
	{
		try{
			// Must be called while MobileXML is open, using the static serializer set by
			// writeProfile.
			serializer.startTag("", "FileInformation");
			  serializer.startTag("", "Creator");
			  serializer.text("Acme");
			  serializer.endTag("", "Creator");
			  serializer.startTag("", "Version");
			  serializer.text("1.0.0");
			  serializer.endTag("", "Version");
			serializer.endTag("", "FileInformation");
		}  catch (IllegalArgumentException e) {
			Log.w(ColorConstants.TAG, "Illegal Argument for createXmlHeader thrown.");		
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.w(ColorConstants.TAG, "Illegal State Exception for createXmlHeader thrown.");
			e.printStackTrace();
		} catch (IOException e) {
		    Log.w(ColorConstants.TAG, "IO Exception for createXmlHeader thrown.");
		    e.printStackTrace();
		}				
	}
	
	//---------------------------------------------------------------------------------
	//** Save the target (design) color records in XML format
	//---------------------------------------------------------------------------------	
	private void writeTargetList()
	{
		try {
			// The Name attribute must follow startTag directly, because XmlSerializer accepts
			// attributes only before any content of the open tag.
			serializer.startTag("", "ColorList");
				serializer.attribute("", "Name", "Target");
				String stringFromDouble = "";
				DecimalFormat format = ColorConstants.decimalFormat;  
				// each sample is written under a tag named after its color space
				for (Iterator iter = targetColors.iterator(); iter.hasNext();)
				{
					ColorSample sample = (ColorSample)iter.next();
	  				serializer.startTag("", "ColorValues");
					// The tag name is the color space constant name, so an XYZ sample is written
					// inside an XYZ tag.
					serializer.startTag("", sample.getColorSpace().name());
					stringFromDouble = "";
					for (int i = 0; i < sample.getComponentCount(); i++)
					{
						// Each value is followed by a space, so 1.5 and 20 give "001.50000000
						// 020.00000000 "; the reader's split drops the trailing empty entry.
						stringFromDouble = stringFromDouble + format.format(sample.getValues()[i]) + " ";  
					}
					serializer.text(stringFromDouble);
					serializer.endTag("", sample.getColorSpace().name());
					serializer.endTag("", "ColorValues");	
				}
			serializer.endTag("", "ColorList");			
		}catch (IllegalArgumentException e) {
			Log.w(ColorConstants.TAG, "Illegal Argument for createXmlHeader thrown.");		
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.w(ColorConstants.TAG, "Illegal State Exception for createXmlHeader thrown.");
			e.printStackTrace();
		} catch (IOException e) {
		    Log.w(ColorConstants.TAG, "IO Exception for createXmlHeader thrown.");
		    e.printStackTrace();
		}					
	}
	
	//---------------------------------------------------------------------------------
	//** Save the target measurement records in XML format
	//---------------------------------------------------------------------------------		
	private void writeTargetMeasurementList()
	{
		String stringFromDouble = "";
		DecimalFormat format = ColorConstants.decimalFormat;
		try {
			serializer.startTag("", "ColorList");
				serializer.attribute("", "Name", "TargetMeasurement");
				int componentCount = 0;
				for (Iterator iter = targetMeasurements.iterator(); iter.hasNext();)
				{
					ColorSample sample = (ColorSample)iter.next();
	  				serializer.startTag("", "ColorValues");
					serializer.startTag("", sample.getColorSpace().name());
					componentCount = sample.getComponentCount();
					stringFromDouble = "";
					for (int i = 0; i < componentCount; i++){
						stringFromDouble = stringFromDouble + format.format(sample.getValues()[i]) + " ";  
					}
					serializer.text(stringFromDouble);
					serializer.endTag("", sample.getColorSpace().name());
					serializer.endTag("", "ColorValues");
				}
			serializer.endTag("", "ColorList");				
		}catch (IllegalArgumentException e) {
			Log.w(ColorConstants.TAG, "Illegal Argument for createXmlHeader thrown.");		
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.w(ColorConstants.TAG, "Illegal State Exception for createXmlHeader thrown.");
			e.printStackTrace();
		} catch (IOException e) {
		    Log.w(ColorConstants.TAG, "IO Exception for createXmlHeader thrown.");
		    e.printStackTrace();
		}		
	}
	
	//---------------------------------------------------------------------------------
	//** Save the brightness measurement records in XML format
	//---------------------------------------------------------------------------------		
	private void writeBrightnessList()
	{	
		String stringFromDouble = "";
		DecimalFormat format = ColorConstants.decimalFormat;
		try
		{
			// A separate English-locale format for levels: 0.5 becomes 0.50 and 1.234 becomes
			// 1.23. The reader parses the value back with an English NumberFormat.
			DecimalFormat brightnessValueFormat = (DecimalFormat)NumberFormat.getInstance(Locale.ENGLISH);
			brightnessValueFormat.applyPattern("#0.00");
			serializer.startTag("", "ColorList");
				serializer.attribute("", "Name", "BrightnessMeasurements");
				int componentCount = 0;
				for (Iterator iter = brightnessMeasurements.iterator(); iter.hasNext();)
				{
					BrightnessSample sample = (BrightnessSample)iter.next();
	  				serializer.startTag("", "ColorValues");

	  				// Written before the child tag, as the serializer requires; the reader takes
	  				// the level from this attribute.
	  				serializer.attribute("", "BrightnessLevel", brightnessValueFormat.format(sample.brightnessLevel));
					// Always an XYZ tag whatever the sample; the reader ignores the inner tag
					// name.
					serializer.startTag("", ColorSpace.XYZ.name());
					componentCount = sample.getComponentCount();
					stringFromDouble = "";
					for (int i = 0; i < componentCount; i++){
						stringFromDouble = stringFromDouble + format.format(sample.getValues()[i]) + " ";  
					}
					serializer.text(stringFromDouble);
					serializer.endTag("", ColorSpace.XYZ.name());
					serializer.endTag("", "ColorValues");

				}
			serializer.endTag("", "ColorList");				
		}catch (IllegalArgumentException e) {
			Log.w(ColorConstants.TAG, "Illegal Argument for createXmlHeader thrown.");		
			e.printStackTrace();
		} catch (IllegalStateException e) {
			Log.w(ColorConstants.TAG, "Illegal State Exception for createXmlHeader thrown.");
			e.printStackTrace();
		} catch (IOException e) {
		    Log.w(ColorConstants.TAG, "IO Exception for createXmlHeader thrown.");
		    e.printStackTrace();
		}		

	}
		
	//---------------------------------------------------------------------------------
	//** Set up XML Serializer, write the document and save it encrypted
	/**
	 * Serializes the target colors, target measurements and brightness measurements
	 * to XML and saves the result encrypted on external storage.
	 * <br><br> <b>XML Structure</b><br>
	 * MobileXML<br>
	 *  FileInformation (Creator, Version)<br>
	 *  Resources<br>
	 *   ObjectCollection<br>
	 *    ColorList Name="Target": ColorValues, one tag named after the color space<br>
	 *    ColorList Name="TargetMeasurement": ColorValues, one tag named after the color space<br>
	 *    ColorList Name="BrightnessMeasurements": ColorValues with BrightnessLevel, XYZ<br>
	 * @return true if the file was saved
	 */
	protected boolean writeProfile() 
	{ 
		// A new serializer for each call, stored in the static field that the helper methods use.
		XmlStreamWriter.serializer = Xml.newSerializer();
		// The whole document is built in memory before anything is written to disk.
		StringWriter xmlOutString = new StringWriter();
		try { 
			serializer.setOutput(xmlOutString);
			// Declares UTF-8 and standalone in the XML declaration.
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "MobileXML");
				// Write file information to file
				writeFileInformation();
				serializer.startTag("", "Resources");
					serializer.startTag("", "ObjectCollection");
						// This order fixes the element order in the file; the reader tells the
						// lists apart by Name, not by position.
						writeTargetList();
						writeTargetMeasurementList();
						writeBrightnessList();
					serializer.endTag("", "ObjectCollection");
				serializer.endTag("", "Resources");
			serializer.endTag("", "MobileXML");
			serializer.endDocument();
			// The save result becomes the result of the call; errors inside the helpers are logged
			// there and never reach the catch below.
			return saveEncrypted(xmlOutString);
		}catch (IOException e) {
			Log.w(ColorConstants.TAG, "There was trouble creating an XML output file for the measurements.");		
		}
		return false;
	}

	//---------------------------------------------------------------------------------
	//** Setters for data members
	//---------------------------------------------------------------------------------	
	public void setTargetColors(ArrayList targetColors) {
		// Keeps the caller's list itself, so changes made to it before writeProfile appear in the
		// output.
		this.targetColors = targetColors;
	}

	public void setTargetMeasurements(ArrayList targetMeasurements) {
		this.targetMeasurements = targetMeasurements;
	}

	public void setBrightnessMeasurements(ArrayList brightnessMeasurements) {
		this.brightnessMeasurements = brightnessMeasurements;
	}
}
