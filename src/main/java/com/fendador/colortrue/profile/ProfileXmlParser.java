/*
 * Reads a stored display profile. loadProfile decides whether a reload is needed, then decrypts
 * the profile file with AES and walks its XML with a pull parser. parseDocument checks the
 * FileInformation version and passes the TargetPatches, TargetMeasurement and
 * BrightnessMeasurements sections to their parsers, which append to static lists.
 * buildMeasurements then pairs each RGB patch with its XYZ reading in the static profileStore.
 * Because these lists are static, what one instance loads stays visible to later instances and to
 * the getters, which flatten the lists into arrays.
 */
package com.fendador.colortrue.profile;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.fendador.colortrue.api.ErrorType;
import com.fendador.colortrue.api.ProfileException;
import com.fendador.colortrue.api.ProfileRequestResult;
import com.fendador.color.ColorValue;
import com.fendador.color.RgbColorValue;
import com.fendador.color.WeightedColorValue;
import com.fendador.color.XyzColorValue;
import com.fendador.mobilesdks.BabyPrism;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class ProfileXmlParser extends DefaultHandler {
	// We don't use namespaces
    private static final String namespace = null;
    /**
     * Fixed to the English locale, so brightness levels parse with a period as the decimal
     * separator whatever the device locale; for example "0.75" gives 0.75.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
    
    /**
     * Static, so each new parser replaces the context that loadProfile uses to reach
     * ProfileManager2.
     */
    private static Context context;
    
    /**
     * Supplies the AES key used by loadEncryptedProfile.
     */
    private BabyPrism prism = new BabyPrism();
    
    /**
     * Keeps the most recent BrightnessLevel attribute across XYZ elements. An XYZ element without
     * the attribute is weighted with the level read before it.
     */
    private static double lastBrightness=0;
    /**
     * Receives the patch and measurement pairs from buildMeasurements; parseDocument replaces it
     * with a new group on each load.
     */
    private static MeasurementGroup profileStore=new MeasurementGroup();
    
    /**
     * Filled during parsing and kept across instances; loadProfile treats an empty targetXyz as no
     * profile loaded yet.
     */
    private static ArrayList<ColorValue> targetPatches = new ArrayList<ColorValue>();
    private static ArrayList<ColorValue> targetXyz = new ArrayList<ColorValue>();
    private static ArrayList<WeightedColorValue> brightnessMeasurements = new ArrayList<WeightedColorValue>();
    private static ArrayList<Double> brightnessLevels = new ArrayList<Double>();
    
    /**
     * Besides storing the context, sets the pattern of the shared ProfileConstants.decimalFormat,
     * which affects every other user of that formatter.
     */
    protected ProfileXmlParser(Context c){
    	context=c;
		ProfileConstants.decimalFormat.applyPattern("#000.00000000");
    }
    
  /**
   * Decrypts and parses the file and returns SUCCESS unless a caught exception turns the result
   * into FAILURE with a ProfileException. An unsupported version arrives as the IOException from
   * checkVersion and so is reported as XML_IO_EXCEPTION.
   */
  private ProfileResult loadEncryptedProfile(File file)
  {
    ProfileResult ret = new ProfileResult();
    // Starts as success; each catch block below overwrites both the status and the error.
    ret.status = ProfileRequestResult.SUCCESS;
    FileInputStream fileStream = null;
    CipherInputStream cipherStream = null;
    try
    {
      fileStream = new FileInputStream(file);                    
      // The key comes from the native prism helper and the IV from MeasurementXmlWriter. The file
      // is decrypted as a stream while the parser reads it, so no plaintext copy is made here.
      byte[] key = prism.jniGetEncryptionKey();
      SecretKeySpec secretKeySpecification = new SecretKeySpec(key,"AES");
      IvParameterSpec initializationVector = new IvParameterSpec(MeasurementXmlWriter.initVector);
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, secretKeySpecification, initializationVector);
      cipherStream = new CipherInputStream(fileStream, cipher);
      
      XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
	  parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,false);
	  parser.setInput(cipherStream,"UTF-8");
	  // Moves to the root start tag, which parseDocument requires to be MobileXML.
	  parser.nextTag();
      this.parseDocument(parser);
      // Runs only after the whole document is parsed, so the pairing sees complete lists.
      this.buildMeasurements();
    }
    catch(IOException e)
    {
    	Log.w(ProfileConstants.tag,"IO exception getting measurements from XML file.");
    	ProfileException pe= new ProfileException(ErrorType.XML_IO_EXCEPTION, e.getStackTrace());
		ret.status = ProfileRequestResult.FAILURE;
		ret.error = pe;
    }
    catch(NoSuchAlgorithmException e)
    {
    	Log.w(ProfileConstants.tag,"No such algorithm exception getting measurements from XML file.");
    	ProfileException pe= new ProfileException(ErrorType.DECRYPTION_EXCEPTION, e.getStackTrace());
		ret.status = ProfileRequestResult.FAILURE;
		ret.error = pe;
    }
    catch(NoSuchPaddingException e)
    {
    	Log.w(ProfileConstants.tag,"No such padding exception getting measurements from XML file.");
    	ProfileException pe= new ProfileException(ErrorType.DECRYPTION_EXCEPTION, e.getStackTrace());
		ret.status = ProfileRequestResult.FAILURE;
		ret.error = pe;
    }
    catch(InvalidKeyException e)
    {
    	Log.w(ProfileConstants.tag,"invalid encryption key exception getting measurements from XML file.");
    	ProfileException pe= new ProfileException(ErrorType.DECRYPTION_EXCEPTION, e.getStackTrace());
		ret.status = ProfileRequestResult.FAILURE;
		ret.error = pe;
    }
    catch(InvalidAlgorithmParameterException e)
    {
    	Log.w(ProfileConstants.tag,"There was an invalid algorithm parameter for encrypting the measurement data.");
    	ProfileException pe= new ProfileException(ErrorType.DECRYPTION_EXCEPTION, e.getStackTrace());
		ret.status = ProfileRequestResult.FAILURE;
		ret.error = pe;
    }
    catch(XmlPullParserException e)
    {
      Log.w(ProfileConstants.tag, "The xml parser ran into an error.");
      // XML parser errors are reported under DECRYPTION_EXCEPTION rather than an XML error type.
      ProfileException pe= new ProfileException(ErrorType.DECRYPTION_EXCEPTION, e.getStackTrace());
      ret.status = ProfileRequestResult.FAILURE;
      ret.error = pe;
    }
    finally 
    {
    	// Closes the cipher stream first. Any failure while closing is ignored, so it cannot
    	// replace the result already set.
    	try{
	      if(cipherStream!=null)
	    	  cipherStream.close();
	      if(fileStream!=null)
	        fileStream.close();
	    }
	    catch (Exception e) {
		}
    }
    
    return ret;
  }
    
    /**
     * Parses three tab-separated numbers into an XYZ value and pairs it with the given brightness.
     * On a ParseException the inner value stays null, but a weighted value is still returned.
     */
    private WeightedColorValue parseBrightnessMeasurement(String s, double bright){
    	String[] xyz = s.split("\t");
    	XyzColorValue val=null;
    	NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    	try{
        	val = new XyzColorValue(nf.parse(xyz[0]).doubleValue(),nf.parse(xyz[1]).doubleValue(), nf.parse(xyz[2]).doubleValue());
    	} catch(ParseException pe){
    		Log.e(ProfileConstants.tag,"parse exception");
    	}
    	return new WeightedColorValue(val, bright);
    }
    
    /**
     * Each loop below runs until the end tag of its own container. This works because every child
     * element is fully consumed, either by a section parser, by nextTag after its text, or by
     * skipElement.
     */
    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException
    {
      parser.require(XmlPullParser.START_TAG, namespace, "MobileXML");
      // A reload replaces what an earlier load read
      targetPatches.clear(); targetXyz.clear(); brightnessMeasurements.clear(); brightnessLevels.clear(); profileStore = new MeasurementGroup();
      
      while(parser.next()!=XmlPullParser.END_TAG)
      {
        if(parser.getEventType() != XmlPullParser.START_TAG)
          continue;
        String name=parser.getName();

        if(name.equalsIgnoreCase("FileInformation"))
        {
          while(parser.next()!=XmlPullParser.END_TAG)
          {
            if(parser.getEventType()!=XmlPullParser.START_TAG)
              continue;
            if(parser.getName().equalsIgnoreCase("Version"))
            {
              // An empty Version element yields END_TAG here and skips the check. Otherwise
              // nextTag moves onto the Version end tag, so the loop's next() continues with the
              // following sibling.
              if(parser.next()==XmlPullParser.TEXT)
              {
                // Throws IOException for any version other than 2.0.0, compared ignoring case,
                // which aborts the whole load.
                checkVersion(parser.getText());
                parser.nextTag();
              }
            }
            else
              skipElement(parser);
          }
        }
        else if(name.equalsIgnoreCase("Resources"))
        {
          while(parser.next()!=XmlPullParser.END_TAG)
          {
            if(parser.getEventType()!=XmlPullParser.START_TAG)
              continue;
            
            String name1=parser.getName();
            if(name1.equalsIgnoreCase("TargetPatches")){
              parseTargetPatches(parser);
              continue;
            }
            if(name1.equalsIgnoreCase("TargetMeasurement")){
              parseTargetMeasurement(parser);
              continue;
            }
            if(name1.equalsIgnoreCase("BrightnessMeasurements")){
              parseBrightnessMeasurements(parser);
              continue;
            }
            // Any other element inside Resources is skipped together with all its children.
            skipElement(parser);
          }
        }
        else
          skipElement(parser);
      }
    }
    
    private boolean checkVersion(String version)throws IOException
    {
      // check the version
      if(version.equalsIgnoreCase("2.0.0") == false)
    	throw new IOException("An invalid profile was detected.  Please re-profile your device.", null);

      return true;
    }
    
    /**
     * Splits on tabs and truncates each parsed number to an int, so "127.9" becomes 127. At least
     * three fields are expected, and a ParseException leaves the result null.
     */
    private RgbColorValue parseRgb(String s){
    	String[] rgb = s.split("\t");
    	RgbColorValue val=null;
    	NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    	try{
        	val = new RgbColorValue((int)nf.parse(rgb[0]).doubleValue(),(int)nf.parse(rgb[1]).doubleValue(),(int)nf.parse(rgb[2]).doubleValue());
    	} catch(ParseException pe){
    		Log.e(ProfileConstants.tag,"parse exception");
    	}
    	return val;
    }
    
    /**
     * Appends one RGB value for each RGB child that has text, in document order. buildMeasurements
     * pairs these by index with the XYZ list, so the two orders must match.
     */
    private void parseTargetPatches(XmlPullParser parser) throws IOException, XmlPullParserException{
        while(parser.next()!=XmlPullParser.END_TAG){
          if(parser.getEventType()!=XmlPullParser.START_TAG)
            continue;
          String name=parser.getName();
          // Starts by looking for the RGB tag
          if(name.equals("RGB")){
        	  if(parser.next()==XmlPullParser.TEXT){
        		  targetPatches.add(parseRgb(parser.getText()));
        		  parser.nextTag();
        	  }
          } else {
            skipElement(parser);
          }
        }
    }

    
    private XyzColorValue parseXyz(String s){
    	String[] xyz = s.split("\t");
    	XyzColorValue val=null;
    	NumberFormat nf = NumberFormat.getInstance(Locale.ENGLISH);
    	try{
        	val = new XyzColorValue(nf.parse(xyz[0]).doubleValue(),nf.parse(xyz[1]).doubleValue(), nf.parse(xyz[2]).doubleValue());
    	} catch(ParseException pe){
    		Log.e(ProfileConstants.tag,"parse exception");
    	}
    	return val;
    }
    
    /**
     * Collects XYZ children in document order into targetXyz, whose entries are matched by index
     * to targetPatches.
     */
    private void parseTargetMeasurement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        while(parser.next()!=XmlPullParser.END_TAG)
        {
          if(parser.getEventType()!=XmlPullParser.START_TAG)
            continue;
          String name=parser.getName();
          // Starts by looking for the XYZ tag
          if(name.equals("XYZ")){
        	  if(parser.next()==XmlPullParser.TEXT){
        		  targetXyz.add(parseXyz(parser.getText()));
        		  parser.nextTag();
        	  }
          } else {
            skipElement(parser);
          }
        }
    }
    
    /**
     * For each XYZ child, reads the BrightnessLevel attribute first and then the text. The level
     * is recorded even when no text follows.
     */
    private void parseBrightnessMeasurements(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        while(parser.next()!=XmlPullParser.END_TAG)
        {
          if(parser.getEventType()!=XmlPullParser.START_TAG)
            continue;
          String name=parser.getName();
          // Starts by looking for the XYZ tag
          if(name.equals("XYZ")){
        	  // Only attribute index 0 is checked. Example: an element with BrightnessLevel="0.5"
        	  // followed by a bare XYZ element gives both measurements weight 0.5, but
        	  // brightnessLevels gets only one entry.
        	  if(parser.getAttributeCount()>0&&parser.getAttributeName(0).equalsIgnoreCase("BrightnessLevel")){
        		  try {
        			  lastBrightness=numberFormat.parse(parser.getAttributeValue(0)).doubleValue();
        			  brightnessLevels.add(lastBrightness);
        		  } catch (ParseException pe){
        			  Log.e(ProfileConstants.tag,"Parse exception trying to get a brightness measurement from icc profile.");
        		  }
        	  }
        	  if(parser.next()==XmlPullParser.TEXT){
        		  brightnessMeasurements.add(parseBrightnessMeasurement(parser.getText(), lastBrightness));
        		  parser.nextTag();
        	  }
        	  // After the text and nextTag, or after an empty element, the parser must stand on
        	  // the XYZ end tag. A nested element in place of text makes this throw.
        	  parser.require(XmlPullParser.END_TAG, namespace, "XYZ");
          } else {
            skipElement(parser);
          }
        }
    }
    
    /**
     * Consumes the current element and all its descendants by counting depth from 1, leaving the
     * parser on the element's own end tag. Text and other events do not change the depth.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
          throw new IllegalStateException();
      }
      int depth = 1;
      while (depth != 0) {
          switch (parser.next()) {
          case XmlPullParser.END_TAG:
              depth--;
              break;
          case XmlPullParser.START_TAG:
              depth++;
              break;
          }
      }
    }
    
    /**
     * Pairs patch i with XYZ reading i, so targetXyz must hold at least as many entries as
     * targetPatches. Brightness data is not added here.
     */
    private void buildMeasurements(){
    	int size = targetPatches.size();
    	for(int i = 0; i < size;i++){
    		MeasurementList patch = new MeasurementList(targetPatches.get(i));
    		patch.addMeasurement(targetXyz.get(i));
    		profileStore.addEntry(patch);
    	}
    }
    
    /**
     * Because && binds tighter than ||, the file is read when targetXyz is empty and there is no
     * display profile, or whenever hasProfileChanged is true. Example: with data loaded and a
     * profile present, it is read only after a change.
     */
    protected ProfileResult loadProfile(){
    	ProfileResult ret = new ProfileResult();
    	if(targetXyz.isEmpty()&&ProfileManager2.getInstance(context).getDisplayProfile()==null||ProfileManager2.getInstance(context).hasProfileChanged())
    	{
    		File sdCard = Environment.getExternalStorageDirectory();
    		File dir = new File (sdCard, "fendador/iccprofiles/");
    		File file = new File(dir.getAbsolutePath(), "profileData.xml");
      
    		// A missing file, or a directory at that path, gives PROFILE_NOT_FOUND, with a stack
    		// trace captured at this call because no exception exists.
    		if(file == null || file.exists() == false || file.isDirectory() || file.getAbsolutePath() == null) //Check if the file exists
    		{
    			ret.status = ProfileRequestResult.FAILURE;
    			ret.error = new ProfileException(ErrorType.PROFILE_NOT_FOUND, new Throwable().getStackTrace());        
    			return ret;
    		}
      
    		return loadEncryptedProfile(file);
    	}
    	// Nothing is parsed in this case; the static lists keep the data from the earlier load.
    	ret.status = ProfileRequestResult.SUCCESS_ALREADY_HAVE_LATEST_REQUESTED_PROFILE;
    	return ret;
    }
    
    /**
     * Returns the static list itself, so a later load, which clears and refills it, changes what
     * the caller holds.
     */
    protected ArrayList<ColorValue> getRgbPatches(){return targetPatches;}
    
    /**
     * Copies the first three coordinates of each patch into one array, sized by the first patch's
     * component count; an empty list makes get(0) throw. Example: two patches give
     * r0,g0,b0,r1,g1,b1.
     */
    protected double[] getRgbValues(){
    	int length = targetPatches.get(0).getComponentCount();
    	double[] rgbValues = new double[targetPatches.size()*length];
    	int count = 0;
    	for(ColorValue patch:targetPatches){
    		rgbValues[count++]=patch.getCoordinates()[0];
    		rgbValues[count++]=patch.getCoordinates()[1];
    		rgbValues[count++]=patch.getCoordinates()[2];
    	}
    	return rgbValues;
    }

    /**
     * Flattens the target XYZ measurements the same way, in the order they appeared in the file.
     */
    protected double[] getXyzValues(){
    	int length = targetXyz.get(0).getComponentCount();
    	double[] xyzValues = new double[targetXyz.size()*length];
    	int count = 0;
    	for(ColorValue col:targetXyz){
    		xyzValues[count++]=col.getCoordinates()[0];
    		xyzValues[count++]=col.getCoordinates()[1];
    		xyzValues[count++]=col.getCoordinates()[2];
    	}
    	return xyzValues;
    }
    
    /**
     * Flattens the brightness XYZ values without their weights; the matching levels come from
     * getBrightnessLevels.
     */
    protected double[] getBrightnessMeasurementValues(){
    	int length = brightnessMeasurements.get(0).getComponentCount();
    	double[] xyzBrightnessMeasurements = new double[brightnessMeasurements.size()*length];
    	int count = 0;
    	for(WeightedColorValue patch:brightnessMeasurements){
    		xyzBrightnessMeasurements[count++]=patch.getCoordinates()[0];
    		xyzBrightnessMeasurements[count++]=patch.getCoordinates()[1];
    		xyzBrightnessMeasurements[count++]=patch.getCoordinates()[2];
    	}
    	return xyzBrightnessMeasurements;
    }
    
    /**
     * Unboxes the recorded levels in file order; an empty list gives an empty array.
     */
    protected double[] getBrightnessLevels(){
    	double[] levels = new double[brightnessLevels.size()];
    	int count = 0;
    	for(Double patch:brightnessLevels){
    		levels[count++]=patch.doubleValue();
    	}
    	return levels;
    }
}
