/*
 * Drives a USB color-measuring device from an Android app: it finds the device by vendor and
 * product id, asks for USB permission, and opens the connection in a broadcast receiver once
 * permission arrives. It then unlocks the device by answering a key challenge with a natively
 * generated response, and reads a serialized settings record and a 6042-byte calibration record
 * from EEPROM. From these it builds a table of selectable calibrations and turns raw sensor counts
 * into XYZ and Yxy readings. All methods share the static calibrationState holder, and the static
 * CmfMatrices arrays are filled during open. The expected order is connectWithReceivers(true),
 * wait for the listener's onResult(true), then open, then measure/getMeasurement/getColor, and
 * finally disconnect or close.
 */
package com.sdk.i1d3.android.fendador;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;
import android.util.Log;

import com.sdk.i1d3.android.fendador.CalibrationContext.CalibrationEntry;
import com.sdk.i1d3.android.fendador.CalibrationContext.CalibrationList;
import com.sdk.i1d3.android.fendador.CalibrationContext.DeviceHolder;
import com.sdk.i1d3.android.fendador.CalibrationData.CalibrationBlock;
import com.sdk.i1d3.android.fendador.CalibrationData.CalibrationRecord;
import com.sdk.i1d3.android.fendador.CalibrationData.SettingsRecord;
import com.sdk.i1d3.android.fendador.DataFileReader.FileHeader;
import com.sdk.i1d3.android.fendador.DataFileReader.ReadResult;
import com.fendador.color.ColorValueList;
import com.fendador.color.XyzColorValue;
import com.fendador.color.YxyColorValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

/**
 *  Main class for using the i1Display Pro.
 */
public class I1Display
  {

  static boolean aioSupported = true;

  /**
   * Static, so one wake lock is shared by every instance; connectWithReceivers creates and
   * acquires it only while it is null, and close releases it and sets it back to null.
   */
  private static PowerManager.WakeLock screenWakeLock;
 
  /**
   * Static holder of all device, measurement and matrix state; each constructor replaces it, so
   * building a second instance also resets the state that the first one reads.
   */
  protected static DeviceHolder calibrationState;

  /**
   * Loads the native library.
   */
  static
    {
    // Runs at class initialization, before any instance field initializer, because productKey's
    // initializer already calls a native method.
    System.loadLibrary("i1d3ndk");
    }

  /**
   * Every device exchange (EEPROM reads, unlock, measurements, LEDs) goes through this transport;
   * it has no USB connection until the permission receiver calls setConnection.
   */
  private HidTransport transport;

  private final String sdkVersion = "i1d3 SDK 1.0.1 11Oct2011";

  private UsbManager usbManager;
  private Resources resources;
  private UsbDevice usbDevice;
  private UsbInterface usbInterface;
  private UsbDeviceConnection usbConnection;
  private UsbEndpoint endpointIn;
  private UsbEndpoint endpointOut;
  /**
   * The pending intent and filter both use the same custom permission action string, which is what
   * lets permissionReceiver recognise the permission reply.
   */
  private PendingIntent permissionIntent;
  private IntentFilter permissionFilter;
  /**
   * Both receivers are built in createReceivers, registered in requestUsbPermission, and
   * unregistered and set to null by the detach receiver or by close.
   */
  private BroadcastReceiver permissionReceiver;
  private BroadcastReceiver detachReceiver;
  private PowerManager powerManager;

  private final int maxValue = 0xff;
  private final int bufferSize = 1024;

  private int defaultVendorId;
  private int defaultProductId;
  // integer 1893 is hex 765
  private final int vendorId = 1893;
  // integer 20512 is hex 5020
  private final int productId = 20512;

  private final int offsetCode = -6;
  
  private final int maxRetries = 100;
  /**
   * shortTimeout is used by the LCD_SIM_FIXED measurement and longTimeout by LCD_SIM; the other
   * modes use calibrationState.state.timeout.
   */
  private final int shortTimeout = 1000;
  private final int longTimeout = 10000;
  
  /**
   * Number of filled slots in calibrationTable.entries and the index of the next free slot; each
   * add does entries[calibrationCount++], and clearCalibrations sets it back to zero.
   */
  private int calibrationCount;

  private final int defaultLevel = 50;
  /**
   * initDevice passes this to setIntegrationTime, giving an integration count of 0.2 × 12,000,000
   * = 2,400,000.
   */
  private final float integrationTime = (float) 0.2;

  
  private final int clockRate = 20000;
  private final int blockSize = 8;
  private final int channelCount = 3;
  
  /**
   * The chunk size is set to be 59.
   */
  private final int chunkSize = 59;
  /**
   * CMF data has 1053 entries.
   */
  private double[] cmfData;
  /**
   * A second native CMF copy, kept apart from cmfData; openDevice replaces it with the result of
   * correctionHelper.solve and publishes that result as CmfMatrices.matrixF.
   */
  private double[] cmfBuffer;

  /**
   * Its solve call fills the static CmfMatrices matrices that copyMatrixE and copyMatrixF then
   * copy into calibrationState.
   */
  private CmfMatrices correctionHelper = new CmfMatrices();
  /**
   * The constructor sets this to null; buildCalibrationList points it at the identity entry and
   * then, if spectra are present, at the generic CMF entry.
   */
  private CalibrationEntry activeCalibration = new CalibrationContext().
                                              new CalibrationEntry();
  /**
   * Fixed-size table of calibration entries, filled from slot 0 up to calibrationCount by
   * buildCalibrationList.
   */
  private CalibrationList calibrationTable = new CalibrationContext().
                                              new CalibrationList();
  

  /**
   * When true, applyDeviceInfo overwrites matrixE with nine doubles read from the sensor EEPROM.
   */
  private boolean hasCustomMatrix;
  
  /**
   * Put in front of every generic display file name to form the entry title; while it is empty the
   * title equals the file name.
   */
  private String mappingPrefix = "";
  private final String mappingFileName = "i1d3mapping.txt";
  
  
  /**
   * The pass-through wrapper around the Java abstract class Context.
   */
  private Context context;
  
  /**
   * Name of a user supplied calibration; unused while the first byte is 0.
   */
  private byte[] userCalibrationBytes = new byte[1024];
  
  /**
   * Notified with the result of the USB permission request.
   */
  private Listener listener;
  
  /**
   * Notified when a USB device is attached.
   */
  private ScreenAttachListener screenListener;


  /**
   * Whether the USB broadcast receivers are created and registered.
   */
  private boolean registerReceivers;
  
  /**
   * Calibration data read from the device.
   */
  private CalibrationBlock calibrationData = new CalibrationData().
          new CalibrationBlock();

  /**
   * Last settings record read from EEPROM; it becomes null when the device is closed or an EEPROM
   * read fails, and getDeviceName checks for that.
   */
  private SettingsRecord deviceInfo = new SettingsRecord();
  /**
   * When true, readCalibrationData mixes the three sensor spectra through transformMatrix, and, if
   * markUnknown is also true, buildCalibrationList prefixes every entry id with '*'.
   */
  private boolean applyTransform;
  private boolean markUnknown;
  /**
   * Nine coefficients read in readCalibrationData as transformMatrix[j + 3k] for output row j and
   * spectrum k.
   */
  private double[] transformMatrix = new double[9];

  /**
   * Starts as the key from jniGetDisplayProProductKey; openDevice replaces it with the key for the
   * detected model before it is used in the unlock response.
   */
  private byte[] productKey = jniGetDisplayProProductKey();
  /**
   * Makes sure USB permission is asked for at most once per instance; nothing in this class sets
   * it back to false, including disconnect.
   */
  private boolean permissionRequested;
  /**
   * Passed as the force argument of UsbDeviceConnection.claimInterface, which lets Android detach
   * a kernel driver already bound to the interface.
   */
  private boolean forceClaim = true;

  private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

  
  private native byte[] jniGetColorMunkiProductKey();
  private native byte[] jniGetDisplayProProductKey();
  protected native static double[] jniGetCMFData();
  private native byte[] jniGetWacomProductKey();
  /**
   * Builds the unlock answer from a product key and the challenge read from the device; the result
   * goes straight to transport.unlockWithPassword.
   */
  private native byte[] jniGenerateResponse(byte[] productKey, byte[] deviceKey);
  
  
        
  /**
   * Construct an instance of I1Display with a Context parameter.
   * 
   * @param context Passed-through Wrapper around the Android OS Context
   */
  public I1Display(Context context)
  {
      this.context = context;
      // The holder is static, so this line discards whatever state an earlier instance had built.
      calibrationState = new CalibrationContext().new DeviceHolder();
      // The transport has no USB connection at this point, so calls through it must wait for the
      // permission receiver.
      transport = new HidTransport(64, 64);
    
      defaultVendorId = vendorId;
      defaultProductId = productId;
      
      calibrationCount = 0;

      // A zero first byte tells buildCalibrationList that there is no user-supplied calibration to
      // load.
      userCalibrationBytes[0] = 0;
      activeCalibration = null;
      // Obtain the CMF data.
      cmfData = jniGetCMFData();
      // Two separate native fetches give two separate arrays: cmfData is replaced during open, and
      // cmfBuffer is later overwritten with the solve result.
      cmfBuffer = jniGetCMFData();

     
      calibrationCount = 0;
  

      /* Set the device status to closed until
       * it is opened.
       */
      calibrationState.state.status = ApertureState.CLOSED;
     
  }
  
  
  /**
   * Reads a double from the sensor EEPROM.
   * 
   * @param eepromAddress - Address to read from.
   * 
   * @returns The value read, or -1 when it is NaN
   */
  private double readSensorDouble(short eepromAddress)
  {
    double convert;
    double value;
    byte[] data;

    convert = Double.NaN;
    short bytes = 8;
    // Reads 8 bytes; ByteBuffer.wrap defaults to big-endian, so the double is decoded most
    // significant byte first, unlike the little-endian calibration record.
    data = transport.readEeprom(eepromAddress, bytes);
    // Convert the byte array to a double (Java only)
    convert = ByteBuffer.wrap(data).getDouble();

    // A stored NaN becomes -1, so callers always get a number, but a real stored -1 cannot be told
    // apart from NaN.
    if (!Double.isNaN(convert))
      {
        value = convert;
      }
    else
      {
        value = -1;
      }
    return value;
  }


  private DisplayType toDisplayType(int i)
  {
    DisplayType result = DisplayType.FACTORY_DISPLAY_SETTINGS;
    switch (i)
      {
        case 1:
          result = DisplayType.CCFL_DISPLAY;
          break;
        case 2:
          result = DisplayType.WIDE_GAMUT_DISPLAY;
          break;
        case 3:
          result = DisplayType.WHITE_LED_DISPLAY;
          break;
        case 4:
          result = DisplayType.RGB_LED_DISPLAY;
          break;
        case 5:
          result = DisplayType.PROJECTION_DISPLAY;
          break;
        default:
          result = DisplayType.FACTORY_DISPLAY_SETTINGS;
          break;
      }
    return result;     
  }


  /**
   * Tries a third native product key against the same device challenge and stores the device's
   * answer in passwordResult; the result is true when the device still does not report
   * PASSWORD_MATCH, so true means the unlock failed.
   */
  private boolean verifyResponse(byte[] deviceKey)
  {
    boolean mismatch = true;
    byte[] responseKey = null;
    responseKey = jniGenerateResponse(jniGetWacomProductKey(), deviceKey);
    calibrationState.state.passwordResult = transport.unlockWithPassword( responseKey );                                        
    mismatch = (calibrationState.state.passwordResult != PasswordResult.PASSWORD_MATCH.getValue());
    return mismatch; 
  }


  private static CalibrationRecord parseCalibrationData(byte[] buffer)
  {
    CalibrationRecord record = new CalibrationData().new CalibrationRecord();
    // Fields are read strictly in sequence from a little-endian buffer, so changing any field's
    // size shifts every field after it; a buffer that is too short throws
    // BufferUnderflowException.
    ByteBuffer binarySerializer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
    // These two shorts occupy the first four bytes, which is why the checksum in
    // readCalibrationData starts at index 4.
    record.startIndex = binarySerializer.getShort();
    record.endIndex = binarySerializer.getShort();

    // Fills the existing header array, so its length, set by CalibrationRecord, decides how many
    // bytes are consumed here.
    binarySerializer.get(record.header.data, 0, record.header.data.length);
    record.header.flag = binarySerializer.get();
    record.header.timestamp = binarySerializer.getLong();

    // Three sensor spectra of 351 floats each, 1404 bytes per spectrum, stored one spectrum after
    // another.
    for (int i = 0; i < 3; i++)
      {
        for(int j = 0; j < 351; j++)
          {
            record.spectra[i].values[j] = binarySerializer.getFloat();
          }
      }

    // The trailer repeats the header layout: a byte array, a flag byte and an 8-byte timestamp.
    binarySerializer.get(record.trailer.data, 0, record.trailer.data.length);
    record.trailer.flag = binarySerializer.get();
    record.trailer.timestamp = binarySerializer.getLong();

    // The reference spectrum has the same 351 points; readCalibrationData multiplies each sensor
    // spectrum by it to fill vectorC.
    for(int i = 0; i < 351; i++)
      {
        record.reference.values[i] = binarySerializer.getFloat();
      }

    // The target arrays must hold at least 40 and 20 bytes, or get throws
    // IndexOutOfBoundsException.
    binarySerializer.get(record.rawBuffer, 0, 40);
    binarySerializer.get(record.rawHeader, 0, 20);

    record.mode = binarySerializer.get();
    record.flags = binarySerializer.get();


    // Matrix A is nine floats in row-major order, followed by 25 data bytes, a 4-byte int mode
    // code of which only the low byte reaches fromCode, and an 8-byte timestamp, 73 bytes in all.
    for (int i = 0; i < 3; i++)
      {
        for(int j = 0; j < 3; j++)
          {
            record.matrixA.values[i][j] = binarySerializer.getFloat();
          }
      }

    // Data array collection
    binarySerializer.get(record.matrixA.data, 0, 25);
    // Measurement mode stored as an int code
    record.matrixA.mode = MeasurementMode.fromCode((byte) binarySerializer.getInt());
    // Timestamp Instance
    record.matrixA.timestamp = binarySerializer.getLong();

    // Matrix B uses the same 73-byte layout as matrix A and follows it directly.
    for (int i = 0; i < 3; i++)
      {
        for(int j = 0; j < 3; j++)
          {
            record.matrixB.values[i][j] = binarySerializer.getFloat();
          }
      }

    // Data array collection
    binarySerializer.get(record.matrixB.data, 0, 25);

    // Measurement mode stored as an int code
    record.matrixB.mode = MeasurementMode.fromCode((byte) binarySerializer.getInt());
    // Timestamp Instance
    record.matrixB.timestamp = binarySerializer.getLong();

    // Matrix C repeats the same layout.
    for (int i = 0; i < 3; i++)
      {
        for(int j = 0; j < 3; j++)
          {
            record.matrixC.values[i][j] = binarySerializer.getFloat();
          }
      }

    // Data array collection
    binarySerializer.get(record.matrixC.data, 0, 25);

    // Measurement mode stored as an int code
    record.matrixC.mode = MeasurementMode.fromCode((byte) binarySerializer.getInt());
    // Timestamp Instance
    record.matrixC.timestamp = binarySerializer.getLong();

    // Matrix D repeats the same layout and is the last field read; any bytes after it in the
    // 6042-byte record are ignored.
    for (int i = 0; i < 3; i++)
      {
        for(int j = 0; j < 3; j++)
          {
            record.matrixD.values[i][j] = binarySerializer.getFloat();
          }
      }

    // Data array collection
    binarySerializer.get(record.matrixD.data, 0, 25);

    // Measurement mode stored as an int code
    record.matrixD.mode = MeasurementMode.fromCode((byte) binarySerializer.getInt());  
    // Timestamp Instance
    record.matrixD.timestamp = binarySerializer.getLong();

    return record;   
  }

  
  private SettingsRecord readSerializedInfo()
  {
    short bytes;
    short offset;
    byte[] data;
    byte[] buffer = new byte[CalibrationData.BLOCK_SIZE];
    SettingsRecord record = new SettingsRecord();
    // During openDevice this read comes after initDevice has set OPEN_RAW, so it passes this check
    // before the unlock has happened.
    if (calibrationState.state.status == ApertureState.CLOSED)
      {
        return null;
      }
    ByteBuffer binarySerializer = ByteBuffer.wrap(buffer);
    // Reads BLOCK_SIZE bytes in 32-byte pieces; BLOCK_SIZE must be a multiple of 32, or the last
    // put overruns the buffer with BufferOverflowException.
    bytes = 32;
    offset = 0;
    do
      {
        data = transport.readEeprom(offset, bytes);
        // A single failed piece abandons the whole record; null here is the only failure, besides
        // a closed device, that callers can detect.
        if (data == null)
          {
            return null;
          }
        binarySerializer.put(data, 0, bytes);
        offset += bytes;
      } while (offset < CalibrationData.BLOCK_SIZE);

    // The EEPROM block is decoded with Java object serialization into a SettingsRecord.
    ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
    ObjectInputStream in;
    try
      {
        in = new ObjectInputStream(byteIn)
          {
            // Only the SettingsRecord class and primitive array classes may be resolved; any other
            // class name raises InvalidClassException, which the IOException branch below catches.
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
            {
              String name = desc.getName();
              if (!name.equals(SettingsRecord.class.getName())
                  && !isPrimitiveArrayName(name))
                {
                  throw new InvalidClassException(name,
                      "Unexpected class in settings record");
                }
              return super.resolveClass(desc);
            }
          };
        // If a caught exception occurs, the empty SettingsRecord created at the top is returned
        // rather than null, so callers see default fields.
        record = (SettingsRecord) in.readObject();
      }
    catch (StreamCorruptedException e)
      {
        e.printStackTrace();
      }
    catch (IOException e)
      {
        e.printStackTrace();
      }
    catch (ClassNotFoundException e)
      {
        e.printStackTrace();
      }                  
    return record;
  }

  
  /**
   * Counts the leading '[' characters and then requires exactly one primitive type letter: "[B"
   * and "[[I" are accepted, while "B" (no bracket) and "[Ljava.lang.String;" (too long) are
   * refused.
   */
  private static boolean isPrimitiveArrayName(String name)
  {
    int i = 0;
    while (i < name.length() && name.charAt(i) == '[')
      {
        i++;
      }
    return i > 0 && name.length() == i + 1
        && "ZBCSIJFD".indexOf(name.charAt(i)) >= 0;
  }


  /**
   * Safe to call when no listener has been set; the result is simply dropped.
   */
  private void notifyListener(boolean connected)
  {
    if(listener != null) {
      listener.onResult(connected);
    }
  }
  
  
  private UsbResult requestUsbPermission()
  {
    UsbResult status = UsbResult.DEVICE_NOT_FOUND;

    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    // The broadcast carries the custom permission action that permissionReceiver matches;
    // UsbManager sends the user's answer through it.
    permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
      "com.android.example.USB_PERMISSION"), 0);

    permissionFilter = new IntentFilter("com.android.example.USB_PERMISSION");
    
    // Receivers are unregistered before being registered again, so repeated calls do not leave
    // duplicate registrations; unregistering one that is not registered throws
    // IllegalArgumentException, which is ignored here.
    if (registerReceivers)
      {

        try
          {
            if (permissionReceiver != null)
              {
                context.unregisterReceiver(permissionReceiver);
              }
            if (detachReceiver != null)
              {
                context.unregisterReceiver(detachReceiver);
              }
          }
        catch (@SuppressWarnings("unused")
        Exception e)
          {
          }

        try
          {
            context.registerReceiver(permissionReceiver, permissionFilter);
            context.registerReceiver(detachReceiver, permissionFilter);
          }
        catch (@SuppressWarnings("unused")
        Exception e)
          {
          }
      }


    // deviceFound is set by findUsbDevice; the request only starts the dialog, and the answer
    // arrives later in permissionReceiver, which opens the connection and notifies the listener.
    if (deviceFound)
      {
        usbManager.requestPermission(usbDevice, permissionIntent);
        status = UsbResult.ASKING_USER_PERMISSION;
      }

    return status;
  }


  private UsbResult findUsbDevice()
  {
    UsbResult status = UsbResult.DEVICE_NOT_FOUND;
    usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
    // The first device whose vendor and product ids both match wins and ends the loop; with no
    // match, usbDevice keeps the last device looked at and deviceFound is left as it was.
    for (UsbDevice device : deviceList.values()) {
      usbDevice = device;
      if (usbDevice != null) {
        if ((usbDevice.getVendorId() == vendorId)
            && (usbDevice.getProductId() == productId)) {
          deviceFound = true;
          status = UsbResult.SUCCESS;
          break;
        }
      }
      // Runs after each non-matching device, so the status only stays SUCCESS when the loop ends
      // through the break.
      status = UsbResult.DEVICE_NOT_FOUND;
    }
    return status;
  }


  private void createReceivers() {
    // One receiver handles two actions: device attach, which is forwarded to the screen listener,
    // and the permission reply, which opens the device.
    permissionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
          onDeviceAttached();
        }
        if ("com.android.example.USB_PERMISSION".equals(action)) {
          // The lock is the receiver object, not the I1Display instance, so it only serialises
          // callbacks on this receiver.
          synchronized (this) {
            // The device in the reply replaces usbDevice, so the connection is opened on exactly
            // the device the user approved.
            usbDevice = intent
                .getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (intent.getBooleanExtra(
                UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
              if (usbDevice != null) {

                  try {

                     // Assumes interface 0 carries the IN endpoint at index 0 and the OUT endpoint
                     // at index 1.
                     usbInterface = usbDevice.getInterface(0);
                     endpointIn = usbInterface.getEndpoint(0);
                     endpointOut = usbInterface.getEndpoint(1);

                     usbConnection = usbManager
                         .openDevice(usbDevice);

                     // A failed claim is turned into an exception so that the catch below closes
                     // the connection and reports false.
                     if (!usbConnection.claimInterface(usbInterface, forceClaim)) {
                       throw new IllegalStateException("interface not claimed");
                     }

                     // set the connection for the i1d3 protocol.
                     transport.setConnection(usbConnection, endpointOut, endpointIn);
                     // The listener hears true only after the transport has its connection, so
                     // open may be called from onResult(true).
                     notifyListener(true);
                   } catch (Exception e) {
                     if (usbConnection != null) {
                       usbConnection.close();
                     }
                     notifyListener(false);
                   }
                
              }
            } else {
              // Permission denied; the device is not opened.
              notifyListener(false);
            }
          }
        }
      }
    };

    // On detach, both receivers are unregistered and set to null so that close does not try to
    // unregister them a second time.
    detachReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
          context.unregisterReceiver(permissionReceiver);
          permissionReceiver = null;
          context.unregisterReceiver(detachReceiver);
          detachReceiver = null;
        }
      }
    };
  }


  /**
   * Forwards an attach broadcast to screenListener, if one is set.
   */
  private void onDeviceAttached() {
    if(screenListener != null) {
      screenListener.onDone();
    }    
  }


  private OpenResult openDevice()
  {
    // Default result; it is only changed inside the first-open block below.
    OpenResult result = OpenResult.ERROR_OPENING_DEVICE;
    byte[] deviceKey;
    byte[] resultKey;
    
    /* Initialize the device.
     * This is the first thing that you should do with a new device.
     */
    if (calibrationState.state.status == ApertureState.CLOSED) {
            // Identification and the first settings read happen only while the device is CLOSED;
            // on a later call this block is skipped and result stays at its default.
            initDevice();
            loadDeviceInfo();

          // The product type is compared with enum ordinals, so the declared order of DeviceModel
          // must match the codes the device reports.
          if(calibrationState.state.deviceModel == DeviceModel.I1D3.ordinal())
            {
            result = OpenResult.I1D3_OPENED;
            // The product key chosen here is the one used to answer the device challenge further
            // down.
            productKey = jniGetDisplayProProductKey();                
            }
          else if(calibrationState.state.deviceModel == DeviceModel.COLORMUNKI.ordinal())
            {
            result = OpenResult.COLORMUNKI_OPENED;
            productKey = jniGetColorMunkiProductKey();                
            }
          else
            {
            // An unknown model clears deviceFound and returns while the status is still OPEN_RAW
            // from initDevice.
            deviceFound = false;
            return OpenResult.DEVICE_NOT_SUPPORTED;          
            }
          }
      

    // The status becomes OPEN before the firmware and key checks, so an early return below still
    // leaves it OPEN.
    calibrationState.state.status = ApertureState.OPEN;

    transport.getVersion();
      
    // Store all the information into the calibrationState.
    calibrationState.state.firmwareRevision = transport.getFirmwareRevision();
    // Firmware revisions 0 to 4 are refused.
    if (calibrationState.state.firmwareRevision < 5) {
      return OpenResult.FIRMWARE_NOT_SUPPORTED;
    }
    // The device key is the challenge; the native code turns it and the product key into the
    // unlock password.
    deviceKey = transport.readDeviceKey();
      
    // Generate the response from the device key received.
    resultKey = jniGenerateResponse(productKey, deviceKey);
    // Unlock the device with the response from the JNI.    
    calibrationState.state.passwordResult = transport.unlockWithPassword( resultKey );
      
    // If the key was rejected, try the Wacom key;
    // if that is rejected too, the device is not supported.
    if (calibrationState.state.passwordResult == PasswordResult.PASSWORD_NO_MATCH.getValue())
      {
        // Only a PASSWORD_NO_MATCH from the first key leads to the second key; if that is also
        // refused, the device is reported as not supported.
        if (verifyResponse(deviceKey))
          {
          deviceFound = false;
          return OpenResult.DEVICE_NOT_SUPPORTED;
          }
      }
    // The lock state is read back from the device; if it is still locked the status drops to
    // OPEN_RAW, and then readCalibrationData and measure both return null because they require
    // OPEN.
    calibrationState.state.passwordResult = transport.getLockState();
    if (calibrationState.state.passwordResult == PasswordResult.PASSWORD_NO_MATCH.getValue()) {
      // Set the state of the device open raw 
      calibrationState.state.status = ApertureState.OPEN_RAW;
    }
    // This must run before the CMF steps, because readCalibrationData fills CmfMatrices.matrixA,
    // vectorB and vectorC, which the solver below uses.
    applyDeviceInfo();
      // Populate the CMF data.
      cmfData = Arrays.copyOf(jniGetCMFData(), jniGetCMFData().length);
      // Load the cmfData into the CmfMatrices Java class database of global
      // variables.


      CmfMatrices.setCmfVector(cmfData);
      // After setCmfVector, cmfData points at CmfMatrices.vectorH instead of the native copy.
      cmfData = CmfMatrices.vectorH;

      // The return value is ignored here; copyMatrixE next copies whatever CmfMatrices.matrixE
      // holds, so this call must come first.
      correctionHelper.solve(cmfData);

      copyMatrixE();
      // Runs after copyMatrixE so that its identity reset, used when the spectra are NaN,
      // overrides the solved matrix.
      buildCalibrationList();
      // Apply the correction to the CMF buffer and store it as matrix F.
      cmfBuffer = correctionHelper.solve(cmfBuffer);
      CmfMatrices.matrixF = cmfBuffer;
      copyMatrixF();
    return result;
  }
  
    
  /**
   * Copies a flat row-major array into the 3×3 matrix: element r*3+c goes to [r][c], so matrixE[5]
   * lands in [1][2].
   */
  private void copyMatrixE()
    {
      calibrationState.state.matrixE[0][0] = CmfMatrices.matrixE[0];
      calibrationState.state.matrixE[0][1] = CmfMatrices.matrixE[1];
      calibrationState.state.matrixE[0][2] = CmfMatrices.matrixE[2];
      calibrationState.state.matrixE[1][0] = CmfMatrices.matrixE[3];
      calibrationState.state.matrixE[1][1] = CmfMatrices.matrixE[4];
      calibrationState.state.matrixE[1][2] = CmfMatrices.matrixE[5];
      calibrationState.state.matrixE[2][0] = CmfMatrices.matrixE[6];
      calibrationState.state.matrixE[2][1] = CmfMatrices.matrixE[7];
      calibrationState.state.matrixE[2][2] = CmfMatrices.matrixE[8];
    }

    /**
     * Same row-major copy as copyMatrixE, for matrix F.
     */
    private void copyMatrixF()
    {
      calibrationState.state.matrixF[0][0] = CmfMatrices.matrixF[0];
      calibrationState.state.matrixF[0][1] = CmfMatrices.matrixF[1];
      calibrationState.state.matrixF[0][2] = CmfMatrices.matrixF[2];
      calibrationState.state.matrixF[1][0] = CmfMatrices.matrixF[3];
      calibrationState.state.matrixF[1][1] = CmfMatrices.matrixF[4];
      calibrationState.state.matrixF[1][2] = CmfMatrices.matrixF[5];
      calibrationState.state.matrixF[2][0] = CmfMatrices.matrixF[6];
      calibrationState.state.matrixF[2][1] = CmfMatrices.matrixF[7];
      calibrationState.state.matrixF[2][2] = CmfMatrices.matrixF[8];
    }

    /**
     * Clears the calibration list.
     */
    private void clearCalibrations()
    {
      // Only the first calibrationCount slots are cleared; later slots keep whatever they held
      // before.
      for (int i = 0; i < calibrationCount; i++)
        {
          calibrationTable.entries[i] = null;
        }
      calibrationCount = 0;
    }

    private void addFactoryCalibrations()
    {
      CalibrationEntry entry = new CalibrationContext().new CalibrationEntry();
      if (calibrationData != null)
        {
          // If matrix A or its values are missing, B, C and D are skipped too, because the method
          // returns here.
          if (calibrationData.matrixA == null)
            {
              return;
            }
          if (calibrationData.matrixA.values == null)
            {
              return;
            }
          // A NaN in the first element marks the matrix as absent, so no entry is added for it.
          if (!Float.isNaN(calibrationData.matrixA.values[0][0]))
            {
              entry = new CalibrationContext().new CalibrationEntry();
              entry.source = CalibrationSource.FACTORY;
              entry.timestamp = calibrationData.matrixA.timestamp;
              entry.data[0] = 0;
              // idBytes and idBuffer both point at the matrix's own data array rather than a copy,
              // so a change through any of them shows in the others.
              entry.idBytes = calibrationData.matrixA.data;
              entry.idPrefix[0] = 0;
              entry.idSuffix[0] = 0;
              entry.idBuffer = calibrationData.matrixA.data;
              // The entry index gives the matrix slot: 0 to 3 for A to D, in that order.
              entry.index = 0;

              calibrationTable.entries[calibrationCount++] = entry;
            }
          // Unlike A, matrices B to D are not null-checked before their first element is read.
          if (!Float.isNaN(calibrationData.matrixB.values[0][0]))
            {
              entry = new CalibrationContext().new CalibrationEntry();
              entry.source = CalibrationSource.FACTORY;
              entry.timestamp = calibrationData.matrixB.timestamp;
              entry.data[0] = 0;
              entry.idBytes = calibrationData.matrixB.data;
              entry.idPrefix[0] = 0;
              entry.idSuffix[0] = 0;
              entry.idBuffer = calibrationData.matrixB.data;
              entry.index = 1;
              calibrationTable.entries[calibrationCount++] = entry;
            }
          if (!Float.isNaN(calibrationData.matrixC.values[0][0]))
            {
              entry = new CalibrationContext().new CalibrationEntry();
              entry.source = CalibrationSource.FACTORY;
              entry.timestamp = calibrationData.matrixC.timestamp;
              entry.data[0] = 0;
              entry.idBytes = calibrationData.matrixC.data;
              entry.idPrefix[0] = 0;
              entry.idSuffix[0] = 0;
              entry.idBuffer = calibrationData.matrixC.data;
              entry.index = 2;
              calibrationTable.entries[calibrationCount++] = entry;
            }
          if (!Float.isNaN(calibrationData.matrixD.values[0][0]))
            {
              entry = new CalibrationContext().new CalibrationEntry();
              entry.source = CalibrationSource.FACTORY;
              entry.timestamp = calibrationData.matrixD.timestamp;
              entry.data[0] = 0;
              entry.idBytes = calibrationData.matrixD.data;
              entry.idPrefix[0] = 0;
              entry.idSuffix[0] = 0;
              entry.idBuffer = calibrationData.matrixD.data;
              entry.index = 3;
              calibrationTable.entries[calibrationCount++] = entry;
            }
        }
    }
    
    private void buildCalibrationList() {
        CalibrationEntry result = new CalibrationContext().new CalibrationEntry();
        // Rebuilds the table from scratch every time the device is opened.
        clearCalibrations();

        result.source = CalibrationSource.FACTORY;
        result.displayType = DisplayType.FACTORY_DISPLAY_SETTINGS;
        result.timestamp = 0;
        result.data[0] = 0;
        // The identity entry always sits in slot 0 with index -1 and starts out as the active
        // calibration.
        result.idBytes = "__IDENTITY__".getBytes();
        result.idPrefix[0] = 0;
        result.idSuffix[0] = 0;
        result.idBuffer = "__IDENTITY__".getBytes();
        result.index = -1;

        calibrationTable.entries[calibrationCount++] = result;
        activeCalibration = result;

        // Factory entries follow in slots 1 to 4, one for each matrix that is not NaN.
        addFactoryCalibrations();

        // With no calibration record, for example when the device stayed OPEN_RAW, the table holds
        // only identity and factory entries.
        if (calibrationData == null) {
          return;
        }
        if (calibrationData.spectra[0] == null) {
          return;
        }

        // NaN spectra mean there is no spectral data: matrixE becomes identity, the identity entry
        // is made active, and no generic entries are added.
        if (Float.isNaN(calibrationData.spectra[0].values[0])) {
          setIdentityMatrix();
          activeCalibration = calibrationTable.entries[0];
          return;
        }

        // The generic CMF entry becomes the active calibration when the spectra are valid.
        result = new CalibrationContext().new CalibrationEntry();
        result.source = CalibrationSource.GENERIC_CMF;
        result.displayType = DisplayType.GENERIC_DISPLAY_SETTINGS;
        result.timestamp = 0;
        result.data[0] = 0;
        result.idBytes = "__Generic CMF__".getBytes();
        result.idPrefix[0] = 0;
        result.idSuffix[0] = 0;
        result.idBuffer = "__Generic CMF__".getBytes();
        result.index = 0;

        calibrationTable.entries[calibrationCount++] = result;
        activeCalibration = result;

        // fileHeader is passed into every read and then replaced by the header that read returns.
        DataFileReader reader = new DataFileReader();
        FileHeader fileHeader = null;

        int count = 0;
        try {
          // Each line of the mapping resource names a generic display file.
          BufferedReader mapping = new BufferedReader(new InputStreamReader(
          resources.openRawResource(AppResources.RawIds.i1d3mapping)));
          String dataBuffer;

          int  rawIdx;
          if (null != mapping)
          {

          while ((dataBuffer = mapping.readLine()) != null)
          {
            final String[] parts = dataBuffer.split(",");
            String name = parts[1];
            String title = mappingPrefix + name;

            // count is 1 for the first line, so line order sets the display type: the second line
            // becomes WIDE_GAMUT_DISPLAY.
            count++;
            rawIdx = reader.getFamilyId(name);
            ReadResult loaded = reader.read(resources, name, rawIdx, fileHeader, true);

            // The first file that fails stops the whole build, including the user calibration
            // step, and leaves the entries added so far in place.
            if (loaded.status != StatusCode.OK) {
              Log.e("i1d3:",
                    "Error processing the following file: " + title
                            + ", so the display configurations cannot be established for this technology.");
              return;
            }

            fileHeader = loaded.header;
            result = new CalibrationContext().new CalibrationEntry();
            result.source = CalibrationSource.GENERIC_DISPLAY;
            result.displayType = toDisplayType(count);
            result.timestamp = fileHeader.timestamp;
            result.data = title.getBytes();
            // The entry index and id text both come from the technology ordinal: ordinal 3 gives
            // index 3 and id "Generic Type 3".
            final short tableIdx = (short) fileHeader.technology.ordinal();
            final String fmt = "Generic Type " + tableIdx;
            result.idBytes = fmt.getBytes();
            result.idPrefix[0] = 0;
            result.idSuffix[0] = 0;
            result.idBuffer = fmt.getBytes();

            result.index = tableIdx;
            calibrationTable.entries[calibrationCount++] = result;

            // The reader is reset between files so that state from one file does not carry into
            // the next.
            reader.reset();

          }
          
          // The reader is closed only on normal completion; after an exception it is not closed.
          mapping.close();
          }
        } catch (NumberFormatException e) {
          // After any of these logged exceptions, the build goes on to the user calibration step.
          Log.e("i1d3:",
                "NumberFormatException from within inventoryCalibrations()");
        } catch (FileNotFoundException e) {
          Log.e("i1d3:",
                "FileNotFoundException from within inventoryCalibrations()");
        } catch (IOException e) {
          Log.e("i1d3:",
                "IOException from within inventoryCalibrations()");
        }

        if (userCalibrationBytes[0] != 0) {
          // new String uses all 1024 bytes, trailing zero bytes included, decoded with the
          // platform default charset.
          final int idx = reader.getFamilyId(new String(userCalibrationBytes));
          ReadResult loaded = reader.read(resources,
                  new String(userCalibrationBytes), idx, fileHeader, true);

          if (loaded.status != StatusCode.OK) {
            return;
          }

          result = new CalibrationContext().new CalibrationEntry();
          result.source = CalibrationSource.USER_SUPPLIED;
          // fileHeader is still the header from the last mapping file; this branch does not assign
          // loaded.header to it.
          result.timestamp = fileHeader.timestamp;
          result.data = userCalibrationBytes;
          result.index = (short) fileHeader.technology.ordinal();

          result.idBytes = fileHeader.name;
          result.idPrefix = fileHeader.model;
          result.idSuffix = fileHeader.serialNumber;

          // Writes the model bytes and then the serial bytes over the start of idBuffer; a buffer
          // too short for both throws BufferOverflowException.
          final ByteBuffer buf = ByteBuffer.wrap(result.idBuffer);
          buf.put(result.idPrefix);
          buf.put(result.idSuffix);

          calibrationTable.entries[calibrationCount++] = result;
        }
        // Both flags must be true; then every entry's first id byte becomes '*', which for factory
        // entries also changes the first byte of the shared matrix data array.
        if (markUnknown) {
          if (applyTransform) {
            // Mark every entry with a leading '*'.
            for (int j = 0; j < calibrationCount; j++) {
              calibrationTable.entries[j].idBuffer[0] = '*';
            }
          }
        }
      
    }
    
    
  /**
   * Resets only matrix E; matrix F and the calibration table are left unchanged.
   */
  private void setIdentityMatrix() {
      calibrationState.state.matrixE[0][0] = 1;
      calibrationState.state.matrixE[0][1] = 0;
      calibrationState.state.matrixE[0][2] = 0;
      calibrationState.state.matrixE[1][0] = 0;
      calibrationState.state.matrixE[1][1] = 1;
      calibrationState.state.matrixE[1][2] = 0;
      calibrationState.state.matrixE[2][0] = 0;
      calibrationState.state.matrixE[2][1] = 0;
      calibrationState.state.matrixE[2][2] = 1;
    }

    /*****************************************************************
     * Initializes the device state with its defaults and reads the
     * device identification.
     * 
     * @return a simple Java enumeration
     ****************************************************************/
    private ResultCode initDevice() {
      // openDevice ignores this result, so the already-open error never reaches callers.
      ResultCode result = ResultCode.SUCCESS;
      if (calibrationState.state.status != ApertureState.CLOSED) {
        result = ResultCode.ERR_CALIBRATOR_ALREADY_OPEN;
        return result;
      }
      // OPEN_RAW is enough for readSerializedInfo but not for measure or readCalibrationData,
      // which wait for OPEN.
      calibrationState.state.status = ApertureState.OPEN_RAW;
      calibrationState.state.connectionType = ConnectionType.HID;
      // This timeout is used by the frequency, AIO and auto-dark period measurements.
      calibrationState.state.timeout = 20000;

      for (short idx = 0; idx < 4; idx++) {
        calibrationState.state.exposureCounts[idx] = 0;
      }
      // Reset matrix E to identity.
      calibrationState.state.matrixE[0][0] = 1.0;
      calibrationState.state.matrixE[0][1] = 0;
      calibrationState.state.matrixE[0][2] = 0;
      calibrationState.state.matrixE[1][0] = 0;
      calibrationState.state.matrixE[1][1] = 1.0;
      calibrationState.state.matrixE[1][2] = 0;
      calibrationState.state.matrixE[2][0] = 0;
      calibrationState.state.matrixE[2][1] = 0;
      calibrationState.state.matrixE[2][2] = 1.0;

      // With integration time 0.2 s this threshold gives a darkRatio of 50 / 0.2 = 250 in
      // CRT_AUTODARK.
      calibrationState.state.darkThreshold = 50;
      // setScaleFactor two lines down overwrites this limit with 1.2E07 × 0.2 ≈ 2,400,000.
      calibrationState.state.countLimit = 12000000;
      calibrationState.state.averageCount = 4;
      setIntegrationTime(integrationTime);
      setScaleFactor(0.20000000298023223877);
      calibrationState.state.luminanceUnit = Units.NITS;

      calibrationState.state.measurementMode = MeasurementMode.CRT_AUTODARK;
      // All flag bits start set and are replaced once the calibration record is loaded.
      calibrationData.flags = 0xffffffff;
      calibrationData.header.flag = 0xffffffff;
      calibrationData.trailer.flag = 0xffffffff;

      // Model, firmware and lock state are read here; openDevice uses deviceModel to choose the
      // product key.
      calibrationState.state.firmwareRevision = transport.getFirmwareRevision();
      calibrationState.state.productName = transport.getProductName().getBytes();
      calibrationState.state.deviceModel = transport.getProductType();
      calibrationState.state.firmwareVersion = transport.getFirmwareVersion().getBytes();
      calibrationState.state.firmwareDate = transport.getFirmwareDate().getBytes();
      calibrationState.state.passwordResult = transport.getLockState();

      return result;
    }
    
    /**
     * Called from openDevice and getDeviceName; the record is read again in applyDeviceInfo.
     */
    private void loadDeviceInfo() {
        deviceInfo = readSerializedInfo();
    }
    
     
    private void applyDeviceInfo()
    {
            // Reads the settings again now that the unlock has run, replacing the copy from
            // loadDeviceInfo.
            deviceInfo = readSerializedInfo();
            if (deviceInfo == null)
              {
                return;
              }
            
            calibrationState.state.settingsVersion = deviceInfo.version;
            // If indices are ints, 0xffffffff equals -1; an all-ones or zero index gives offset 0,
            // and otherwise the offset is 6e6 / index in double arithmetic, so index 3000 gives
            // 2000.0.
            if (deviceInfo.indices[0] != 0xffffffff)
              if (deviceInfo.indices[0] != 0)
                {
                  calibrationState.state.offsets[0] = 6e6 / deviceInfo.indices[0];
                }
              else
                {
                  calibrationState.state.offsets[0] = 0;
                }
            else
              calibrationState.state.offsets[0] = 0;
          
            // Channel 1 uses the same rule as channel 0.
            if (deviceInfo.indices[1] != 0xffffffff)
              if (deviceInfo.indices[1] != 0)
                {
                  calibrationState.state.offsets[1] = 6e6 / deviceInfo.indices[1];
                }
              else
                {
                  calibrationState.state.offsets[1] = 0;
                }
            else
              calibrationState.state.offsets[1] = 0;
          
            // Channel 2 uses the same rule.
            if (deviceInfo.indices[2] != 0xffffffff)
              if (deviceInfo.indices[2] != 0)
                {
                  calibrationState.state.offsets[2] = 6e6 / deviceInfo.indices[2];
                }
              else
                {
                  calibrationState.state.offsets[2] = 0;
                }
            else
              calibrationState.state.offsets[2] = 0;
          
            int i, j;
            // The nine doubles are stored row-major from address 4 in steps of 8, so element
            // [i][j] is at 4 + 8·(3i + j), ending at 68.
            short addr = 4;
            // Read the custom matrix from the sensor EEPROM.
            if (hasCustomMatrix)
              {
                for (i = 0; i < 3; i++)
                  {
                    for (j = 0; j < 3; j++)
                      {

                        // Every address from 4 to 68 fits in a positive byte, so the byte cast
                        // leaves it unchanged.
                        calibrationState.state.matrixE[i][j] = readSensorDouble( (byte) (addr & 0xff)  ) ;          
                        addr += 8;
                      }
                  }
              }
            // Reload the calibration data.
            calibrationData = readCalibrationData();

          }
    

    private CalibrationBlock readCalibrationData()
      {
        short addr;
        int value;
        byte[] data;
        byte[] record = new byte[6042];
        double weighted;
        CalibrationRecord loaded = new CalibrationData().
                                      new CalibrationRecord();
        short remaining;
        int check = 0;
        CalibrationBlock used = new CalibrationData().
                                    new CalibrationBlock();
        short limit;

        // A device left OPEN_RAW by a failed unlock gets null here, and so does calibrationData
        // after applyDeviceInfo.
        if (calibrationState.state.status != ApertureState.OPEN)
          {
            return null;
          }
        
        byte chunkLength;
        short length;
        
        // The 6042 bytes are read in 59-byte chunks: 102 full chunks cover 6018 bytes and a last
        // chunk of 24 finishes the record, 103 reads in all.
        length = (short) record.length;
        remaining = length;
        addr = 0;
        value = 0;
        do
          {
            // When exactly 59 bytes remain, limit is 0, so the else branch reads them as the last
            // chunk.
            limit = (short) (remaining - chunkSize);
            if (limit > 0)
              {
                remaining = limit;
                chunkLength = (byte) chunkSize;
              }
            else
              {
                chunkLength = (byte) (remaining & 0xff); // lower byte select.
                remaining = 0;
              }

            // Up to three attempts; bus clock and NACK errors are retried.
            Packet packet = null;
            // Up to three tries; a low I2C clock or a NACK waits 10 ms and retries, and any other
            // error returns null at once.
            for (int r = 3; r > 0; r--)
              {
                packet = transport.readExternalEeprom(addr, chunkLength);
                data = packet.payload;

                if (packet.result == ResultCode.SUCCESS)
                  {
                    break;
                  }
                else if ( (packet.result == ResultCode.ERR_HW_I2C_LOW_CLOCK) || (packet.result == ResultCode.ERR_HW_NACK_RECEIVED) )
                  {
                    try
                      {
                        Thread.sleep(10);
                      }
                    catch (@SuppressWarnings("unused")
                    Exception e)
                      {
                      }
                  }
                else
                  {
                    return null;
                  }
              }

            // Reached after three failed tries.
            if (packet.result != ResultCode.SUCCESS)
              {
                return null;
              }

            // addr moves forward by the payload length actually returned; a payload that runs past
            // the end of the 6042-byte record throws IndexOutOfBoundsException.
            System.arraycopy(packet.payload, 0, record, addr, packet.payload.length);
            addr += packet.payload.length;

          } while (remaining > 0);

        // Parses into a fresh record; its fields are then copied into the existing calibrationData
        // object.
        loaded = parseCalibrationData(record);
        // The parsed values are copied into the current calibration data.
        used = calibrationData;

        // Sum of the signed record bytes after the header.
        for (int k = 4; k < 6042; k++)
          {
            // Bytes are signed, so each adds between -128 and 127 to the sum.
            value = record[k];
            check = check + value;
          }

        // Keeps the low 16 bits of the sum: a total of 70000 gives 4464.
        calibrationState.state.checksum = (short) (check & 0xffff);

        // used is the calibrationData object itself, so the returned block is the same instance;
        // the spectra are copied value by value, while the matrix arrays are taken over by
        // reference.
        used.startIndex = loaded.startIndex;
        used.endIndex = loaded.endIndex;

        used.header.timestamp = loaded.header.timestamp;
        used.header.flag = loaded.header.flag;
        used.header.data = loaded.header.data;

        used.trailer.flag = loaded.trailer.flag;
        used.trailer.timestamp = loaded.trailer.timestamp;
        used.trailer.data = loaded.trailer.data;

        for (int i = 0; i < 351; i++)
          {
            used.spectra[0].values[i] = loaded.spectra[0].values[i];
            used.spectra[1].values[i] = loaded.spectra[1].values[i];
            used.spectra[2].values[i] = loaded.spectra[2].values[i];
            used.reference.values[i] = loaded.reference.values[i];
          }

        used.rawBuffer = loaded.rawBuffer;
        used.rawHeader = loaded.rawHeader;
        used.mode = loaded.mode;
        used.flags = loaded.flags;

        used.matrixA.values = loaded.matrixA.values;
        used.matrixA.data = loaded.matrixA.data;
        used.matrixA.mode = loaded.matrixA.mode;
        used.matrixA.timestamp = loaded.matrixA.timestamp;

        used.matrixB.values = loaded.matrixB.values;
        used.matrixB.data = loaded.matrixB.data;
        used.matrixB.mode = loaded.matrixB.mode;
        used.matrixB.timestamp = loaded.matrixB.timestamp;

        used.matrixC.values = loaded.matrixC.values;
        used.matrixC.data = loaded.matrixC.data;
        used.matrixC.mode = loaded.matrixC.mode;
        used.matrixC.timestamp = loaded.matrixC.timestamp;

        used.matrixD.values = loaded.matrixD.values;
        used.matrixD.data = loaded.matrixD.data;
        used.matrixD.mode = loaded.matrixD.mode;
        used.matrixD.timestamp = loaded.matrixD.timestamp;

        for (int j = 0; j < 3; j++)
          {
            for (int i = 0; i < 351; i++)
              {

                // Each spectrum becomes a row of matrixA and a 351-value slice of vectorB; channel
                // 2 point 10 goes to vectorB[712].
                CmfMatrices.matrixA[j][i] = used.spectra[j].values[i];
                CmfMatrices.vectorB[j * 351 + i] = used.spectra[j].values[i];
              }
          }

        // Only matrixA gets the transform; vectorB and vectorC keep the raw spectra.
        if (applyTransform)
          {
            for (int j = 0; j < 3; j++)
              {
                for (int i = 0; i < 351; i++)
                  {
                    // Row j of matrixA sums the three spectra weighted by transformMatrix[j],
                    // [j+3] and [j+6], which is column j of a row-major 3×3 matrix.
                    CmfMatrices.matrixA[j][i] = used.spectra[0].values[i] * transformMatrix[j]
                        + used.spectra[1].values[i] * transformMatrix[j + 3]
                        + used.spectra[2].values[i] * transformMatrix[j + 6];
                  }
              }
          }

        for (int j = 0; j < 3; j++)
          {
            for (int i = 0; i < 351; i++)
              {
                // Each spectral point is weighted by the reference spectrum at the same wavelength
                // index, in double precision.
                weighted = (double) used.spectra[j].values[i] * used.reference.values[i];
                CmfMatrices.vectorC[j * 351 + i] = weighted;
              }
          }

        return used;

      }    
    

    /**
     * Clears the values of the previous measurement.
     */
    private void resetMeasurement() {
      // Zero the arrays of ratios, periods, samples and measured.

      for (short idx = 0; idx < 4; idx++) {
        // Four slots are cleared, so these arrays must have at least four elements; measure later
        // replaces some of them with arrays from the transport.
        calibrationState.state.ratios[idx] = 0;
        calibrationState.state.periods[idx] = 0;
        calibrationState.state.samples[idx] = 0;
        calibrationState.state.measured[idx] = 0;
        calibrationState.state.adjustedPeriods[idx] = 0;
      }
      // Clearing XYZ and Yxy makes a failed chromaticity step leave zeros rather than the previous
      // reading.
      calibrationState.state.xyz.x = 0;
      calibrationState.state.xyz.y = 0;
      calibrationState.state.xyz.z = 0;
      calibrationState.state.yxy.luminance = 0.0;
      calibrationState.state.yxy.x = 0.0;
      calibrationState.state.yxy.y = 0.0;
      calibrationState.state.yxy.z = 0.0;
    }  
    
    // Set once the calibrator is found on the USB bus.
    private boolean deviceFound;
    
    
    /**
     * <p>This method attempts to find the device on the USB bus in operation
     * with the Android handset.</p>
     * 
     * <p>When the device is found, the USB permission is requested once.
     * </p>
     * 
     * @return the status of the connection attempt
     */
    public UsbResult connect() {
      // Finding the device is repeated on every call, but permission is requested only on the
      // first successful find.
      UsbResult status = findUsbDevice();
      if (status == UsbResult.SUCCESS)
        {
          if (!permissionRequested)
            {
              // The returned ASKING_USER_PERMISSION is not final; the real result comes later
              // through the listener.
              status = requestUsbPermission();
              permissionRequested = true;
            }
        }
      return status;
    }

    public UsbResult connectWithReceivers(boolean registerReceivers) {

      // Keep the screen from dimming during measurements.
      powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

      // A FULL_WAKE_LOCK keeps the screen fully on; with reference counting off, one release frees
      // it however often it was acquired.
      if (screenWakeLock == null)
      {
      screenWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
              PowerManager.ON_AFTER_RELEASE, "i1d3 Screen WakeLock to Prevent " +
              "dimming during measurements.");

      screenWakeLock.setReferenceCounted(false);
      screenWakeLock.acquire();
      }

      // resources is set only here; buildCalibrationList reads the mapping resource and the
      // display files through it during open.
      resources = context.getResources();
      
      this.registerReceivers = registerReceivers;
      // Receivers must exist before requestUsbPermission registers them, and only then can
      // permission replies open the device.
      if (registerReceivers) {
        createReceivers(); 
      }

      UsbResult status = findUsbDevice();
     
      if (status == UsbResult.SUCCESS) {
        if (!permissionRequested) {
          status = requestUsbPermission();
          permissionRequested = true;
        }
      }
      return status; 
    }

    /**
     * This method takes a measurement from the device.
     *  
     *  @param unit the unit to be used for luminance
     *  
     *  @param mode the measurement mode
     *  
     *  @return a YxyColorValue object (which is the luminance = Y x y z),
     *  or null on some failures
     */
    public YxyColorValue measure(Units unit, MeasurementMode mode) {
      YxyColorValue value;
      short idx;

      // Returns null unless openDevice has finished with a successful unlock.
      if (calibrationState.state.status != ApertureState.OPEN) {
        return null;
      }

      // A diffuser position of 1 is the value that getStatus reports as CLOSED; no measurement is
      // taken in that position.
      if (transport.readDiffuserPosition() == 1) {
        return null;
      }

      resetMeasurement();

      MeasurementMode modified = mode;

      // Firmware revision 0x800 (2048) or higher on the I1D3 model always uses AIO, whatever mode
      // was asked for.
      if ((calibrationState.state.firmwareRevision >= 0x800)
              && (calibrationState.state.deviceModel == DeviceModel.I1D3.ordinal())) {
        modified = MeasurementMode.AIO;
        Log.w("i1d3:", "Using the AIO mode -> "
                + calibrationState.state.firmwareRevision);
      }

      switch (modified)
      {
        case LCD_SIM:
          // Each channel starts with 2 exposures, and mask 0x07 selects channels 0 to 2 through
          // bits 0 to 2.
          calibrationState.state.exposureCounts[0] = 2;
          calibrationState.state.exposureCounts[1] = 2;
          calibrationState.state.exposureCounts[2] = 2;

          final int[] first = transport.measurePeriod(calibrationState.state.exposureCounts,
                  (byte) 0x07, (byte) IlluminationType.NOT_SPECIFIED.getValue(),
                  calibrationState.state.firmwareRevision, longTimeout);

          if (first == null) {
            return null;
          }
          calibrationState.state.measured = first;

          boolean remeasure = false;
          byte mask = 0;

          // Auto-exposure: for a channel whose counts per exposure are under countLimit, the new
          // exposure count is countLimit divided by that rate, rounded and made even; for example,
          // 100,000 counts over 2 exposures give 2,400,000 / 50,000 = 48.
          for (short i = 0; i < 3; i++) {
            if (calibrationState.state.measured[i] != 0) {
              double ratioFirst = ((double) calibrationState.state.measured[i])
                  / calibrationState.state.exposureCounts[i];
              if (ratioFirst < calibrationState.state.countLimit) {
                ratioFirst = calibrationState.state.countLimit / ratioFirst;

                if (ratioFirst <= 2) {
                  calibrationState.state.exposureCounts[i] = 2;
                } else if (ratioFirst >= 65534) {
                  // A rate so low that the count would reach 65534 stores (short) -2 instead.
                  calibrationState.state.exposureCounts[i] = (short) -2;
                } else {
                  short countSecond = (short) (ratioFirst + 0.5);
                  // Detects odd counts: 11 gives 5.5 against 5, so it is raised to 12.
                  if (countSecond / 2.0 != countSecond / 2) {
                    countSecond++;
                  }
                  calibrationState.state.exposureCounts[i] = countSecond;
                }

                // Only channels whose count moved away from 2 are measured again.
                if (calibrationState.state.exposureCounts[i] != 2) {
                  if (i == 0) {
                    mask |= 1;
                  } else if (i == 1) {
                    mask |= 2;
                  } else if (i == 2) {
                    mask |= 4;
                  }
                  remeasure = true;
                }
              }
            }
          }

          if (remeasure) {
            final int[] measurements = transport.measurePeriod(calibrationState.state.exposureCounts,
                    mask, (byte) IlluminationType.NOT_SPECIFIED.getValue(),
                    calibrationState.state.firmwareRevision, longTimeout);

            if (measurements == null) {
              return null;
            } else {
              // The second pass replaces only the channels set in the mask; the others keep their
              // first-pass counts.
              if ((mask & 1) != 0) {
                calibrationState.state.measured[0] = measurements[0];
              }
              if ((mask & 2) != 0) {
                calibrationState.state.measured[1] = measurements[1];
              }
              if ((mask & 4) != 0) {
                calibrationState.state.measured[2] = measurements[2];
              }
            }

          }

          // period = 1.2E07 / (measured / count × 2); 480,000 counts over 48 exposures give 1.2E07
          // / 20,000 = 600, and zero counts give period 0.
          for (idx = 0; idx < 3; idx++) {

            if (calibrationState.state.measured[idx] == 0) {
              calibrationState.state.periods[idx] = 0;
            } else {
              calibrationState.state.periods[idx] = 1.2E07
                      / ((double) calibrationState.state.measured[idx] / calibrationState.state.exposureCounts[idx] * 2);
            }
          }

          for (idx = 0; idx < 3; idx++) {
            calibrationState.state.adjustedPeriods[idx] = calibrationState.state.periods[idx];
          }

          break;

        case CRT_FIXED:
          calibrationState.state.measurementMode = modified;

          for (idx = 0; idx < 3; idx++) {
            calibrationState.state.exposureCounts[idx] = 0;
          }
          // integrationCount is integrationTime × 12,000,000 rounded, which is 2,400,000 for 0.2
          // s.
          calibrationState.state.integrationCount = (int) ((calibrationState.state.integrationTime / 8.333333333333334e-08) + 0.5);

          final int[] firstMeasure = transport.measureFrequency(
                  calibrationState.state.integrationCount, (byte) IlluminationType.NOT_SPECIFIED.ordinal(),
                  calibrationState.state.firmwareRevision, calibrationState.state.timeout);

          if (firstMeasure == null) {
            return null;
          }
          calibrationState.state.samples = firstMeasure;

          for (idx = 0; idx < 3; idx++) {
            // The frequency ratio is samples / 2 / integrationTime: 1000 samples at 0.2 s give
            // 2500.
            calibrationState.state.ratios[idx] = calibrationState.state.samples[idx]
                    / 2.0 / calibrationState.state.integrationTime;
          }

          for (idx = 0; idx < 3; idx++) {
            // Adds a fixed 0.25 / integrationTime, 1.25 at 0.2 s, so 2500 becomes 2501.25.
            calibrationState.state.ratios[idx] += 0.25 / calibrationState.state.integrationTime;
          }
          for (idx = 0; idx < 3; idx++) {
            calibrationState.state.adjustedPeriods[idx] = calibrationState.state.ratios[idx];
          }

          break;
        case CRT_AUTODARK:
        {
          calibrationState.state.measurementMode = modified;
          calibrationState.state.integrationCount = (int) ((calibrationState.state.integrationTime / 8.333333333333334e-08)
                  + 0.5);

          int[] responses = transport.measureFrequency(calibrationState.state.integrationCount,
                  (byte) (IlluminationType.NOT_SPECIFIED.getValue() & 0xff),
                  calibrationState.state.firmwareRevision, calibrationState.state.timeout);

          if (responses == null) {
            // In this mode a failed transport call returns a zero-luminance neutral value instead
            // of null.
            return new YxyColorValue(0.0, 0.333333343267440795898, 0.333333343267440795898, 0.333333343267440795898);

          }

          calibrationState.state.samples = responses;

          for (idx = 0; idx < 3; idx++) {
            calibrationState.state.ratios[idx] = calibrationState.state.samples[idx]
                    / 2.0 / calibrationState.state.integrationTime;
          }

          for (idx = 0; idx < 3; idx++) {
            calibrationState.state.ratios[idx] += 0.25 / calibrationState.state.integrationTime;
          }
          
          boolean[] dark = new boolean[3];

          // With threshold 50 and 0.2 s, any channel whose ratio is at or below 250 counts as
          // dark.
          calibrationState.state.darkRatio = calibrationState.state.darkThreshold / calibrationState.state.integrationTime;

          for (idx = 0; idx < 3; idx++) {
            if (calibrationState.state.ratios[idx] <= calibrationState.state.darkRatio) {
              dark[idx] = true;
            } else {
              dark[idx] = false;
            }
          }

          // Non-dark channels keep 0 exposures, which keeps them out of the period passes below.
          calibrationState.state.exposureCounts[0] = 0;
          calibrationState.state.exposureCounts[1] = 0;
          calibrationState.state.exposureCounts[2] = 0;

          // Dark channels are measured again by period.
          if (dark[0] || dark[1] || dark[2]) {
            // The mask collects the dark channels, and each dark channel starts at 2 exposures.
            byte darkMask = 0;

            if (dark[0]) {
              darkMask = 1;
              calibrationState.state.exposureCounts[0] = 2;
            }

            if (dark[1]) {
              darkMask |= 2;
              calibrationState.state.exposureCounts[1] = 2;
            }

            if (dark[2]) {
              darkMask |= 4;
              calibrationState.state.exposureCounts[2] = 2;
            }

            responses = transport.measurePeriod(calibrationState.state.exposureCounts, darkMask,
                    (byte) (IlluminationType.NOT_SPECIFIED.getValue() & 0xff),
                    calibrationState.state.firmwareRevision, calibrationState.state.timeout);

            if (responses == null) {
              return new YxyColorValue(0.0, 0.333333343267440795898, 0.333333343267440795898,
                      0.333333343267440795898);
            }

            // measured takes every value returned by the period pass, including values for
            // non-dark channels.
            calibrationState.state.measured = responses;

            byte remask = 0;
            // A non-dark channel with 0 exposures and nonzero counts gives an infinite rate, fails
            // the countLimit test, and stays out of remask.
            for (idx = 0; idx < 3; idx++) {
              if (calibrationState.state.measured[idx] != 0) {
                double ratioSecond = (double) calibrationState.state.measured[idx]
                        / calibrationState.state.exposureCounts[idx];

                if (ratioSecond < calibrationState.state.countLimit) {
                  ratioSecond = calibrationState.state.countLimit / ratioSecond;

                  if (ratioSecond <= 2) {
                    calibrationState.state.exposureCounts[idx] = 2;
                  } else if (ratioSecond >= 65534) {
                    calibrationState.state.exposureCounts[idx] = (short) -2;
                  } else {
                    short countThird = (short) (ratioSecond + 0.5);
                    if (countThird / 2.0 != countThird / 2) {
                      countThird++;
                    }
                    calibrationState.state.exposureCounts[idx] = countThird;
                  }

                  if (calibrationState.state.exposureCounts[idx] != 2) {
                    if (idx == 0) {
                      remask |= 1;
                    } else if (idx == 1) {
                      remask |= 2;
                    } else if (idx == 2) {
                      remask |= 4;
                    }
                  }
                }
              }
            }

            // The second period pass uses the recalculated exposure counts for the channels in
            // remask.
            responses = transport.measurePeriod(calibrationState.state.exposureCounts, remask,
                    (byte) IlluminationType.NOT_SPECIFIED.getValue(),
                    calibrationState.state.firmwareRevision, calibrationState.state.timeout);

            if (responses == null) {
              return new YxyColorValue(0.0, 0.333333343267440795898,
                      0.333333343267440795898, 0.333333343267440795898);
            }
            if ((remask & 1) != 0) {
              calibrationState.state.measured[0] = responses[0];
            }
            if ((remask & 2) != 0) {
              calibrationState.state.measured[1] = responses[1];
            }
            if ((remask & 4) != 0) {
              calibrationState.state.measured[2] = responses[2];
            }

            for (idx = 0; idx < 3; idx++) {

              if (calibrationState.state.measured[idx] == 0) {
                calibrationState.state.periods[idx] = 0;
              } else {
                calibrationState.state.periods[idx] = 1.2E07
                        / ((double) calibrationState.state.measured[idx]
                                / calibrationState.state.exposureCounts[idx] * 2.0);
              }
            }
          }

          // Dark channels use the period result and the others the frequency ratio, so each
          // channel uses whichever method suited its light level.
          for (idx = 0; idx < 3; idx++) {
            if (dark[idx]) {
              calibrationState.state.adjustedPeriods[idx] = calibrationState.state.periods[idx];
            } else {
              calibrationState.state.adjustedPeriods[idx] = calibrationState.state.ratios[idx];
            }
          }
          break;
        }
        case LCD_SIM_FIXED:
          // Uses whatever exposure counts the earlier state left, with no auto-exposure step;
          // after initDevice they are all zero.
          int[] responses = transport.measurePeriod(calibrationState.state.exposureCounts,
                  (byte) 0x07, (byte) IlluminationType.NOT_SPECIFIED.getValue(),
                  calibrationState.state.firmwareRevision, shortTimeout);
          if (responses == null) {
            return new YxyColorValue(0.0, 0.333333343267440795898, 0.333333343267440795898, 0.333333343267440795898);
          }
          calibrationState.state.measured = responses;

          for (idx = 0; idx < 3; idx++) {
            if (calibrationState.state.measured[idx] == 0) {
              calibrationState.state.periods[idx] = 0;
            } else {
              calibrationState.state.periods[idx] = 1.2E07
                      / ((double) calibrationState.state.measured[idx]
                              / calibrationState.state.exposureCounts[idx] * 2);
            }
          }

          for (idx = 0; idx < 3; idx++) {
            calibrationState.state.adjustedPeriods[idx] = calibrationState.state.periods[idx];
          }

          break;

        case AIO:
          calibrationState.state.measurementMode = modified;

          // AIO takes no dark pass, so darkRatio is cleared.
          calibrationState.state.darkRatio = 0.0;
          calibrationState.state.integrationCount = (int) ((calibrationState.state.integrationTime / 8.333333333333334e-08)
                  + 0.5);

          // readings holds three sample counts followed by three tick counts.
          int[] readings = transport.measureAio(calibrationState.state.integrationCount,
                  (byte) IlluminationType.NOT_SPECIFIED.ordinal(),
                  calibrationState.state.firmwareRevision, calibrationState.state.timeout);

          if (readings == null) {
            Log.w("i1d3:", "aio low frequency.");
            return new YxyColorValue(0.0, 0.333333343267440795898, 0.333333343267440795898, 0.333333343267440795898);
          }

          calibrationState.state.samples[0] = readings[0];
          calibrationState.state.samples[1] = readings[1];
          calibrationState.state.samples[2] = readings[2];

          // Only three ticks are filled; ticks[3] stays 0, so channel 3 never gets a ratio.
          long[] ticks = new long[4];

          ticks[0] = readings[3];
          ticks[1] = readings[4];
          ticks[2] = readings[5];

          char count = 0;
          for (idx = 0; idx < 4; idx++) {
            if (calibrationState.state.samples[idx] == 1) {
              count++;
            }
          }

          // When all four samples equal 1 they are all treated as zero.
          if (count == 4) {
            for (idx = 0; idx < 4; idx++) {
              calibrationState.state.samples[idx] = 0;
            }
          }

          for (idx = 0; idx < 4; idx++) {
            calibrationState.state.measured[idx] = (int) ticks[idx];
            // Guard against a division by zero.
            if (ticks[idx] > 0) {
              // ratio = samples × 1.2E07 / ticks: 500 samples over 2,400,000 ticks give 2500; a
              // channel with zero ticks keeps 0 from resetMeasurement.
              calibrationState.state.ratios[idx] = calibrationState.state.samples[idx]
                      * 1.2E07 / ticks[idx];
            }
          }

          for (idx = 0; idx < 4; idx++) {
            calibrationState.state.adjustedPeriods[idx] = calibrationState.state.ratios[idx];
          }

          break;

        default:
          // Any other mode gives a zero-luminance neutral value.
          return new YxyColorValue(0.0, 0.333333343267440795898, 0.333333343267440795898, 0.333333343267440795898);
      }

      // Subtracts the per-channel offset from applyDeviceInfo and clamps at zero: 2501.25 − 2000
      // leaves 501.25, while 1500 − 2000 gives 0.
      calibrationState.state.adjustedPeriods[0] = calibrationState.state.adjustedPeriods[0]
          - calibrationState.state.offsets[0];
      if (calibrationState.state.adjustedPeriods[0] < 0.0) {
        calibrationState.state.adjustedPeriods[0] = 0.0;
      }
      calibrationState.state.adjustedPeriods[1] = calibrationState.state.adjustedPeriods[1]
          - calibrationState.state.offsets[1];
      if (calibrationState.state.adjustedPeriods[1] < 0.0) {
        calibrationState.state.adjustedPeriods[1] = 0.0;
      }
      calibrationState.state.adjustedPeriods[2] = calibrationState.state.adjustedPeriods[2]
          - calibrationState.state.offsets[2];
      if (calibrationState.state.adjustedPeriods[2] < 0.0) {
        calibrationState.state.adjustedPeriods[2] = 0.0;
      }

      // XYZ is matrixE multiplied by the three adjusted channel values, with row 0 giving X, row 1
      // Y and row 2 Z.
      calibrationState.state.xyz.x = calibrationState.state.adjustedPeriods[0]
          * calibrationState.state.matrixE[0][0] + calibrationState.state.adjustedPeriods[1]
          * calibrationState.state.matrixE[0][1] + calibrationState.state.adjustedPeriods[2]
          * calibrationState.state.matrixE[0][2];

      calibrationState.state.xyz.y = calibrationState.state.adjustedPeriods[0]
          * calibrationState.state.matrixE[1][0] + calibrationState.state.adjustedPeriods[1]
          * calibrationState.state.matrixE[1][1] + calibrationState.state.adjustedPeriods[2]
          * calibrationState.state.matrixE[1][2];

      calibrationState.state.xyz.z = calibrationState.state.adjustedPeriods[0]
          * calibrationState.state.matrixE[2][0] + calibrationState.state.adjustedPeriods[1]
          * calibrationState.state.matrixE[2][1] + calibrationState.state.adjustedPeriods[2]
          * calibrationState.state.matrixE[2][2];

        
      // Luminance is taken directly from Y.
      calibrationState.state.yxy.luminance = calibrationState.state.xyz.y;

      if ( (calibrationState.state.xyz.x != 0) && (calibrationState.state.xyz.y != 0) && (calibrationState.state.xyz.x != 0) )
        {
          // Each component is divided by X + Y + Z: X = 30, Y = 40, Z = 30 give x = 0.3, y = 0.4,
          // z = 0.3.
          calibrationState.state.yxy.x = calibrationState.state.xyz.x / (calibrationState.state.xyz.x + calibrationState.state.xyz.y + calibrationState.state.xyz.z);
          calibrationState.state.yxy.y = calibrationState.state.xyz.y / (calibrationState.state.xyz.x + calibrationState.state.xyz.y + calibrationState.state.xyz.z);
          calibrationState.state.yxy.z = calibrationState.state.xyz.z / (calibrationState.state.xyz.x + calibrationState.state.xyz.y + calibrationState.state.xyz.z);
        }
      double luminance = calibrationState.state.yxy.luminance;
      double x = calibrationState.state.yxy.x;
      double y = calibrationState.state.yxy.y;
      double z = calibrationState.state.yxy.z;

      // A non-positive luminance yields the neutral chromaticity.
      if (luminance <= 0) {
        // Zero or negative luminance is reported as the neutral point, replacing any chromaticity
        // computed above.
        luminance = 0.0;
        x = 0.3333333432674408;
        y = 0.3333333432674408;
        z = 0.3333333432674408;
      }
      value = new YxyColorValue(luminance, x, y, z);

      return value;
   }
  
    public void setScaleFactor(double d) {
      // countLimit scales with the factor: 0.2 gives about 2,400,000, the limit the auto-exposure
      // steps compare against.
      calibrationState.state.scaleFactor = d;
      calibrationState.state.countLimit = 1.2E07 * calibrationState.state.scaleFactor;
  }

  public void setIntegrationTime(float f) {
      calibrationState.state.integrationTime = f;
      // Keeps integrationCount in step with the time: 0.1 s gives 1,200,000.
      calibrationState.state.integrationCount = (int) ((calibrationState.state.integrationTime / 8.333333333333334e-08) + 0.5);
  }

    /**
     * Sets the LED mode and the LED levels on the device.
     * 
     * @param state - The LED mode
     * @param red - The red level
     * @param green - The green level
     * @param blue - The blue level
     */
      public void configureMode ( LedMode state, short red , short green, short blue )
      {
        // Enumeration with the primitive type.
        calibrationState.state.ledMode = state.getValue();

        // Store the LED levels.
        calibrationState.state.ledGreen = (byte) green;
        // Levels are cast to byte, so only the low 8 bits are kept: 300 is stored and sent as 44.
        calibrationState.state.ledRed = (byte) red;
        calibrationState.state.ledBlue = (byte) blue;
        // The device gets the same mode and truncated levels that are stored in the state.
        transport.setLedControl(state.getValue(), (byte)red, (byte)green, (byte)blue);
      }

    /**
     * Marks the device as not found and releases the wake lock,
     * the receivers and the USB connection.
     */
    public void disconnect() {
      // permissionRequested is not cleared, so a later connect finds the device but does not ask
      // for permission again.
      deviceFound = false;
      close();
    }
    
    /**
     * Sets the listener notified with the result of the USB
     * permission request.
     *  
     * @param listener the listener to notify
     */
    public void setListener(Listener listener) {
      // The listener is read when the permission reply arrives, so it should be set before
      // connecting.
      this.listener = listener;
    }
    
    // Releases the wake lock, the receivers and the USB connection.
      public void close()
      {

        // Everything runs in one try block, so an IllegalArgumentException from one unregister
        // skips the steps after it.
        try {
          // The lock is released only when held and then set to null, so the next
          // connectWithReceivers creates a new one; because it is static, this affects every
          // instance.
          if (screenWakeLock != null) {
            if (screenWakeLock.isHeld()) {
              screenWakeLock.release();
              screenWakeLock = null;
            }
          }

          if (permissionReceiver != null) {
            context.unregisterReceiver(permissionReceiver);
            permissionReceiver = null;
          }
          if (detachReceiver != null) {
            context.unregisterReceiver(detachReceiver);
            detachReceiver = null;
          }
          // The connection is closed but the field is kept, and calibrationState.state.status is
          // not changed here.
          if (usbConnection != null) {
            usbConnection.close();
          }

        } catch (@SuppressWarnings("unused")
        IllegalArgumentException e) {     
        }
    }
    
    /**
     * Opens the device.
     * @return the result of opening the device
     */
    public OpenResult open()
    {
      
      // Must be called after the permission receiver has given the transport its connection.
      return openDevice();
    }


    /**
     * @return whether the calibrator was found on the USB bus
     */
    public boolean isDeviceFound ()
    {
      // Reports the flag set by findUsbDevice and cleared by disconnect or by an unsupported
      // device in openDevice.
      return deviceFound;
    }


    /**
     * @return returns a string of the device name which is present
     * in the first part of the serialized block on the device
     */
    public String getDeviceName()
    {

      StringBuilder builder;
      // With no record yet, this starts a read for the next call and returns an empty string now.
      if (deviceInfo == null)
        {
          loadDeviceInfo();
          return "";
        }
      final byte[] value = deviceInfo.identifier;
      builder = new StringBuilder();

      for (int i = 0; i < value.length; i++)
        {
          // Bytes are appended as characters up to the first negative byte, meaning 0x80 or above;
          // zero bytes are still appended as NUL characters.
          if (value[i] > -1)
            {

              builder.append(Character.toString( (char) value[i]));
            }
          else
            {
              break;
            }
        }

      return builder.toString();
    }


    public DiffuserState getStatus()
    {
      byte pos;
      DiffuserState status = DiffuserState.UNSPECIFIED;

      // With no connection, a fixed value that is neither 0 nor 1 is used, so the result is
      // UNSPECIFIED.
      if (transport.getConnection() != null)
        {
          pos = transport.readDiffuserPosition();
        }
      else
        {
          pos = 0x77;
        }

      // Position 0 maps to OPEN and 1 to CLOSED; any other value stays UNSPECIFIED.
      if (pos == 0)
        {
          status = DiffuserState.OPEN;
        }
      else if (pos == 1)
        {
          status = DiffuserState.CLOSED;
        }
      return status;
    }
  

    public YxyColorValue getMeasurement()
    {
      // Uses the stored unit and mode; a null from measure becomes a default YxyColorValue, so
      // callers never receive null.
      final YxyColorValue reading = measure(calibrationState.state.luminanceUnit, 
              calibrationState.state.measurementMode);
      if (reading == null) {
        return new YxyColorValue();
      }
      return reading;
    }


    public XyzColorValue getColor()
    {
      XyzColorValue xyz = new XyzColorValue();

      // Takes its own measurement; it does not reuse the last reading.
      final YxyColorValue reading = measure(calibrationState.state.luminanceUnit, 
              calibrationState.state.measurementMode);
      if (reading == null) {
        return xyz;
      }
      
      // Only for FOOT_LTS is luminance divided by this constant before conversion; other units
      // pass through unchanged.
      if (calibrationState.state.luminanceUnit == Units.FOOT_LTS) {
        reading.setLuminance(reading.getLuminance() / 3.426605983220103);
      }

      // The shared Yxy-to-XYZ conversion is cast to XyzColorValue.
      xyz = (XyzColorValue) ColorValueList.yxyToXyz(reading);
      return xyz;
    }

}
