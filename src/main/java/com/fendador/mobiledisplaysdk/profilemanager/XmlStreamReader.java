/*
 * Loads a stored display profile: the profile file on external storage is decrypted with an AES
 * key from a native method and parsed by this SAX handler. startElement clears the text buffer and
 * sets one of three list flags from the ColorList Name attribute. characters collects text, and
 * endElement turns each finished ColorValues entry into a TripleInt, XyzColor or BrightnessSample
 * for the list whose flag is set. After parsing, target colors are paired by index with target
 * measurements in the measurement store. All lists, the store and the text buffer are static, so
 * every instance shares them, and loadProfile clears them before a fresh read; the getters flatten
 * the lists into double arrays.
 */
package com.fendador.mobiledisplaysdk.profilemanager;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.fendador.color.ColorSample;
import com.fendador.color.TripleInt;
import com.fendador.color.XyzColor;
import com.fendador.color.brightness.BrightnessSample;
import com.fendador.mobiledisplaysdk.status.ErrorCode;
import com.fendador.mobiledisplaysdk.status.ProfileError;
import com.fendador.mobiledisplaysdk.status.ResultCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides an interface for reading XML profile files using a SAX parser (high performance, low memory).
 * 
 */
class XmlStreamReader extends DefaultHandler
{
	//---------------------------------------------------------------------------------
	//** Class data members
	//---------------------------------------------------------------------------------	
	private static MeasurementStore store = new MeasurementStore();
	/**
	 * Parsed Target entries as TripleInt, in document order. Index i is paired with index i of
	 * targetMeasurements by storeMeasurements. An entry can be null when its text failed to parse.
	 */
	private static ArrayList	targetColors = new ArrayList();
	/**
	 * Parsed TargetMeasurement entries as XyzColor, in document order; an entry can be null when
	 * its text failed to parse.
	 */
	private static ArrayList	targetMeasurements = new ArrayList();
	/**
	 * BrightnessSample entries, each tagged with the level read from the start tag of its own
	 * ColorValues element.
	 */
	private static ArrayList	brightnessMeasurements = new ArrayList();
	/**
	 * Every BrightnessLevel attribute value that parsed, as Double, in the order met in the
	 * document.
	 */
	private static ArrayList	brightnessLevels = new ArrayList();
	/**
	 * Text collected since the last start tag of any element; startElement resets it and
	 * characters appends to it.
	 */
	private static String		text = "";
	private static Context appContext;
	/**
	 * Level from the latest ColorValues start tag that carried a parsable BrightnessLevel;
	 * endElement reads it at the matching end tag.
	 */
	private static double currentBrightness = 0.0;

	//---------------------------------------------------------------------------------
	//** Parser state
	//---------------------------------------------------------------------------------	
	private boolean inTargetList = false;
	/**
	 * endElement clears only the first flag it finds set, so the code relies on ColorList elements
	 * not being nested.
	 */
	private boolean inTargetMeasurementList = false;
	private boolean inBrightnessList = false;
	
	//---------------------------------------------------------------------------------
	//** Constructor.
	//---------------------------------------------------------------------------------		
	protected XmlStreamReader(Context context)
	{
		// Kept in a static field so that loadProfile can reach the ProfileManager singleton.
		appContext = context.getApplicationContext();
		// Sets the pattern on the shared format, so 1.5 formats as 001.50000000; the writer
		// applies the same pattern.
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
	
	//---------------------------------------------------------------------------------
	//** Parse <X> <Y> <Z> from String into a BrightnessSample at the given level
	//---------------------------------------------------------------------------------		
    private BrightnessSample parseBrightnessSample(String numberString, double brightnessLevel)
    {
        // Splits on single spaces. String.split drops trailing empty strings, so the writer's
        // trailing space in "001.50000000 002.00000000 003.25000000 " still gives three entries.
        // Fewer than three entries raise ArrayIndexOutOfBoundsException, which is not caught here.
        String numbers[] = numberString.split(" ");
        // English locale keeps the dot as the decimal separator whatever the device locale. parse
        // reads the longest numeric prefix, so it fails only when an entry does not start with a
        // number.
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        Number X = null;
        Number Y = null;
        Number Z = null;
        try {
			X = format.parse(numbers[0]);
	        Y = format.parse(numbers[1]);
	        Z = format.parse(numbers[2]);
		} catch (ParseException e) {
			Log.e(ColorConstants.TAG, "parse exception");
			// A parse failure still gives a sample at the given level, but with a null color.
			return(new BrightnessSample((XyzColor) null, brightnessLevel));
		}

        return(new BrightnessSample(new XyzColor(X.doubleValue(), Y.doubleValue(), Z.doubleValue()), brightnessLevel));
    }

	//---------------------------------------------------------------------------------
	//** Parse <X> <Y> <Z> from String into a TripleInt
	//---------------------------------------------------------------------------------		
    private TripleInt parseTripleInt(String numberString)
    {
        String numbers[] = numberString.split(" ");
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        int X = 0;
        int Y = 0;
        int Z = 0;
        try {
			// values may carry decimal points; they are truncated to ints
			X = (int)format.parse(numbers[0]).doubleValue();
	        // The cast truncates toward zero, so 12.9 becomes 12 and -1.5 becomes -1.
	        Y = (int)format.parse(numbers[1]).doubleValue();
	        Z = (int)format.parse(numbers[2]).doubleValue();
		} catch (ParseException e) {
			Log.e(ColorConstants.TAG, "parse exception");
			// Unlike parseBrightnessSample, a failure returns null, and endElement adds that null
			// to targetColors.
			return null;
		}	
        
        return (new TripleInt(X, Y, Z));
    }

	//---------------------------------------------------------------------------------
	//** Parse and convert <X> <Y> <Z> result from String to XyzColor
	//---------------------------------------------------------------------------------		
    private XyzColor parseXyzColor(String numberString)
    {
        String numbers[] = numberString.split(" ");
        NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
        Number X = null;
        Number Y = null;
        Number Z = null;
        try {
			X = format.parse(numbers[0]);
	        Y = format.parse(numbers[1]);
	        Z = format.parse(numbers[2]);
		} catch (ParseException e) {
			Log.e(ColorConstants.TAG, "parse exception");
			// On failure the null is added to targetMeasurements by endElement.
			return null;
		}

        return(new XyzColor(X.doubleValue(), Y.doubleValue(), Z.doubleValue()));
    }
    
	//---------------------------------------------------------------------------------
	//** Store off measurements
	//---------------------------------------------------------------------------------	    
    private void storeMeasurements()
    {
    	// Loops over targetColors only, so targetMeasurements needs at least as many entries; any
    	// extra measurements are ignored.
    	int listMaxIndex = targetColors.size();
    	MeasurementRecord temp;
    	for (int i = 0; i < listMaxIndex; i++)
    	{	
    		temp = new MeasurementRecord((ColorSample)targetColors.get(i));
    		temp.setTargetMeasurement((ColorSample)targetMeasurements.get(i));
            // Adds to the static store, which loadProfile replaces before each fresh read.
            store.addRecord(temp);
    	}
    }
    
	/**
	 * Decrypts the profile data file, parses it with the SAX handlers of this class
	 * (startElement, characters, endElement) and stores the parsed measurements.
	 * @return ProfileResult with resultCode SUCCESS, or an error of
	 * <br>XML_PARSING_CONFIGURATION_ERROR
	 * <br>XML_PARSING_ERROR
	 * <br>XML_IO_EXCEPTION
	 * <br>DECRYPTION_EXCEPTION
	 */
	private ProfileResult readProfile(File xmlFile)
	{
		ProfileResult readProfileResult = new ProfileResult();
		FileInputStream fIn = null;
		try {
			fIn = new FileInputStream(xmlFile);
			// The key bytes come from the native library. init rejects a key of unsupported length
			// with InvalidKeyException, which is reported as DECRYPTION_EXCEPTION.
			SecretKeySpec skeySpec = new SecretKeySpec(jniGetEncryptionKey(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// Decrypts as the parser pulls bytes, so no plaintext copy is written to disk.
			CipherInputStream decryptedStream = new CipherInputStream(fIn, cipher);
			/* Get a SAXParser from the SAXParserFactory. */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// external entities are never resolved
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp;
			sp = spf.newSAXParser();			
			// Parsing drives the callbacks of this object, which fill the static lists, and
			// returns after the whole document is read.
			sp.parse(decryptedStream, this);
			// Runs only after a complete parse. On any exception the lists may be partly filled,
			// but nothing is added to the store.
			storeMeasurements();
			decryptedStream.close();
			fIn.close();			
		} catch (ParserConfigurationException e) {
			// Each failure sets only error and returns at once; resultCode is not set on these
			// paths.
			readProfileResult.error = new ProfileError(ErrorCode.XML_PARSING_CONFIGURATION_ERROR, e.getStackTrace());
			Log.w(ColorConstants.TAG, "Parser configuration exception getting measurements from XML file.");
			return readProfileResult;
		} catch (SAXException e) {
			readProfileResult.error = new ProfileError(ErrorCode.XML_PARSING_ERROR, e.getStackTrace());
			Log.w(ColorConstants.TAG, "SAX exception getting measurements from XML file.");
			return readProfileResult;
		} catch (IOException e) {
			readProfileResult.error = new ProfileError(ErrorCode.XML_IO_EXCEPTION, e.getStackTrace());
			Log.w(ColorConstants.TAG, "IO exception getting measurements from XML file.");
			return readProfileResult;
		}  catch (NoSuchAlgorithmException e) {
			readProfileResult.error = new ProfileError(ErrorCode.DECRYPTION_EXCEPTION, e.getStackTrace());
			Log.w(ColorConstants.TAG, "No such algorithm exception getting measurements from XML file.");
			return readProfileResult;
		}  catch (NoSuchPaddingException e) {
			readProfileResult.error = new ProfileError(ErrorCode.DECRYPTION_EXCEPTION, e.getStackTrace());
			Log.w(ColorConstants.TAG, "No such padding exception getting measurements from XML file.");
			return readProfileResult;
		}  catch (InvalidKeyException e) {
			readProfileResult.error = new ProfileError(ErrorCode.DECRYPTION_EXCEPTION, e.getStackTrace());
			Log.w(ColorConstants.TAG, "invalid encryption key exception getting measurements from XML file.");
			return readProfileResult;
		} finally {
			// Closes the file stream on every path, including the early returns from the catch
			// blocks.
			try { if (fIn != null) fIn.close(); } catch (IOException e) { }
		}
		// Reached only when no exception was thrown.
		readProfileResult.resultCode = ResultCode.SUCCESS;
		return (readProfileResult);
	}
  
	//---------------------------------------------------------------------------------
	//** Loads the profile data file unless it is already loaded and up to date.
	//---------------------------------------------------------------------------------		
	protected ProfileResult loadProfile()
	{
		ProfileResult loadProfileResult = new ProfileResult();
		// Reloads when nothing has been parsed yet and the ProfileManager holds no display
		// profile, or when it reports the profile as outdated. Otherwise it reports the latest
		// profile as already loaded.
		if((targetMeasurements.isEmpty() && ProfileManager.getInstance(appContext).getDisplayProfile() == null)
				|| ProfileManager.getInstance(appContext).isProfileOutdated() )
		{	
	    	// Fixed path under external storage, the same one that XmlStreamWriter.saveEncrypted
	    	// writes.
	    	File extstorageDir = Environment.getExternalStorageDirectory();
			File fendadorXmlFileDir = new File(extstorageDir, "acme/iccprofiles/" ) ;
			File fendadorXmlFile = new File(fendadorXmlFileDir.getAbsolutePath(), "profileData.xml" );

	    	// A missing path or a directory at that path counts as not found; the error carries
	    	// the stack trace of this call site.
	    	if (fendadorXmlFile == null || !fendadorXmlFile.exists() || fendadorXmlFile.isDirectory()
					|| fendadorXmlFile.getAbsolutePath() == null)
			{
						loadProfileResult.error = new ProfileError(ErrorCode.PROFILE_NOT_FOUND,
								new Throwable().getStackTrace());
			}	
	    	else
	    	{
	    		// an outdated profile is read afresh, not added to the one read before
	    		store = new MeasurementStore();
	    		// The lists are static, so clearing them drops the entries of every earlier read.
	    		targetColors.clear();
	    		targetMeasurements.clear();
	    		brightnessMeasurements.clear();
	    		brightnessLevels.clear();
	    		// Its result replaces the empty result created above.
	    		loadProfileResult = readProfile(fendadorXmlFile);
	    	}
		}
		else
		{
			loadProfileResult.resultCode = ResultCode.SUCCESS_ALREADY_HAVE_LATEST_REQUESTED_PROFILE;
		}
		return (loadProfileResult);
	}

	//---------------------------------------------------------------------------------
	//** Getters
	//---------------------------------------------------------------------------------		
	protected ArrayList getTargetColors()
	{
		// Returns the shared list itself, so changes by the caller affect later reads.
		return targetColors;
	}
	
	protected double[] getTargetValues()
	{
		// The array length is the first sample's component count times the number of samples, so
		// the list must not be empty. Three values are copied per sample: (10,20,30) and
		// (40,50,60) give [10,20,30,40,50,60].
		double[] returnArray = new double[((ColorSample)targetColors.get(0)).getComponentCount() * targetColors.size()];	
		int i = 0;
		for (Iterator iter = targetColors.iterator(); iter.hasNext();)
		{
			ColorSample sample = (ColorSample)iter.next();
			returnArray[i] = sample.getValues()[0];
			returnArray[i +1] = sample.getValues()[1];
			returnArray[i + 2] = sample.getValues()[2];
			
			i = i + 3;
		}
		
		return returnArray;
	}
	
	//---------------------------------------------------------------------------------
	//** Override characters method
	//---------------------------------------------------------------------------------		
	@Override
	public void characters(char[] ch, int start, int length)
	throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one text node over several calls, so chunks are appended rather than
		// replacing text.
		text = text + new String(ch, start, length);   
	}	

	//---------------------------------------------------------------------------------
	//** Get target measurement values
	//---------------------------------------------------------------------------------			
	protected double[] getTargetMeasurementValues()
	{
		// Same layout as getTargetValues, over the XyzColor measurements; the list must not be
		// empty.
		double[] returnArray = new double[((ColorSample)targetMeasurements.get(0)).getComponentCount() * targetMeasurements.size()];	
		int i = 0;
		for (Iterator iter = targetMeasurements.iterator(); iter.hasNext();)
		{
			ColorSample sample = (ColorSample)iter.next();
			returnArray[i] = sample.getValues()[0];
			returnArray[i +1] = sample.getValues()[1];
			returnArray[i + 2] = sample.getValues()[2];
			
			i = i + 3;
		}
		
		return returnArray;
	}	
	
	//---------------------------------------------------------------------------------
	//** Get brightness values
	//---------------------------------------------------------------------------------			
	protected double[] getBrightnessValues()
	{
		// Holds only the three XYZ values per sample; levels come separately from
		// getBrightnessLevels.
		double[] returnArray = new double[((BrightnessSample)brightnessMeasurements.get(0)).getComponentCount() * brightnessMeasurements.size()];	
		int i = 0;
		for (Iterator iter = brightnessMeasurements.iterator(); iter.hasNext();)
		{
			BrightnessSample sample = (BrightnessSample)iter.next();
			returnArray[i] = sample.getValues()[0];
			returnArray[i +1] = sample.getValues()[1];
			returnArray[i + 2] = sample.getValues()[2];
			
			i = i + 3;
		}
		
		return returnArray;
	}	

	//---------------------------------------------------------------------------------
	//** Leave a color list, or store the values of a finished ColorValues element
	//---------------------------------------------------------------------------------		
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		if (qName.equalsIgnoreCase("ColorList")) 
		{
			// leaving the list that is currently being read
			if(inTargetList)
			{
				inTargetList = false;
			}
			else if (inTargetMeasurementList)
			{
				inTargetMeasurementList = false;
			}
			else if (inBrightnessList)
			{
				inBrightnessList = false;
			}
		}

		// Each ColorValues wraps one color-space tag, and text is reset at every start tag. At
		// this end tag, text therefore holds that inner tag's text plus anything after it.
		if (qName.equalsIgnoreCase("ColorValues")) 
		{			
			// The first set flag decides which list gets the entry; outside any known list the
			// entry is dropped.
			if(inTargetList)
			{
				targetColors.add(parseTripleInt(text));
			}
			else if (inTargetMeasurementList)
			{
				targetMeasurements.add(parseXyzColor(text));
			}
			else if (inBrightnessList)
			{
				// the brightness level comes from the attribute of the matching start tag
				brightnessMeasurements.add(parseBrightnessSample(text, currentBrightness));
			}
		} 
	}	
	
	protected double[] getBrightnessLevels()
	{
		// One entry per parsed BrightnessLevel attribute, in document order; an empty list gives
		// an empty array.
		double[] returnArray = new double[brightnessLevels.size()];
		int i = 0;
		for (Iterator iter = brightnessLevels.iterator(); iter.hasNext();)
		{
			Double temp = (Double)iter.next();
			returnArray[i] = temp.doubleValue();
			i++;
		}
		return returnArray;
	}
	
	//---------------------------------------------------------------------------------
	//** Override startElement method
	//---------------------------------------------------------------------------------		
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException 
	{
		super.startElement(namespaceURI, localName, qName, atts);
		text="";  // clear out the string buffer	
		// A ColorList must carry a Name attribute: getValue returns null otherwise, and the equals
		// call throws NullPointerException. An unknown Name sets no flag, so the entries of that
		// list are ignored.
		if (qName.equalsIgnoreCase("ColorList"))
		{  
			if(atts.getValue("Name").equals("Target"))
			{
				inTargetList = true;
			} 
			else if (atts.getValue("Name").equals("TargetMeasurement"))
			{
				inTargetMeasurementList = true;
			}
			else if (atts.getValue("Name").equals("BrightnessMeasurements"))
			{
				inBrightnessList = true;
			}
		}
		else if (qName.equalsIgnoreCase("ColorValues")){
			// If we are in the brightness list, get the brightness level
			String str = atts.getValue("BrightnessLevel");
			// Any ColorValues with this attribute updates the level, whichever list it is in. A
			// value that fails to parse is logged and leaves the previous level and the level list
			// unchanged.
			if (null != str)
			{
				NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
				try {
					currentBrightness = format.parse(str).doubleValue();
					// BrightnessLevel "0.50" gives 0.5, which the sample built at this element's
					// end tag receives.
					brightnessLevels.add(new Double(currentBrightness));
				} catch (ParseException e) {
					Log.e(ColorConstants.TAG, "parse exception");
				}
			}
		}
	}
}
