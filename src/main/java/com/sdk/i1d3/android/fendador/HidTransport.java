/*
 * Builds fixed-size command packets for a USB device, sends each one on a bulk OUT endpoint and
 * reads the reply from a bulk IN endpoint of the connection given to setConnection. Most command
 * methods fill dataInputBuffer, allocate a 64-byte dataOutputBuffer, then call exchange (default
 * timeout) or transferCommand (the caller's timeout). Both of those send first and read second.
 * The reply is then decoded from dataOutputBuffer by fixed byte offsets, with a status byte at
 * offset 0. Both buffers are instance fields reused by every command, so one instance handles one
 * command at a time.
 */
package com.sdk.i1d3.android.fendador;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

class HidTransport {
	//Variables
	private UsbDeviceConnection usbConnection;
 
	 
	/**
	 * Bulk OUT endpoint that carries dataInputBuffer to the device; set only through
	 * setConnection.
	 */
	private UsbEndpoint outEndpoint;

	 
	/**
	 * Bulk IN endpoint whose data is written into dataOutputBuffer.
	 */
	private UsbEndpoint inEndpoint;

	 
	/**
	 * Outgoing command packet; most command methods replace it with a fresh zeroed 64-byte array
	 * before filling it.
	 */
	private byte[] dataInputBuffer;
	 
	private int dataInputBufferLength;
	 
	/**
	 * Receives the device reply, which callers decode by fixed offsets.
	 */
	private byte[] dataOutputBuffer;

	 
	private int dataOutputBufferLength;

	//Constants
	 
	private final int DEFAULT_TIMEOUT = 1000;
	 
	/**
	 * Timeout in milliseconds used by exchange; transferCommand takes its own timeout instead.
	 */
	private int timeOut = DEFAULT_TIMEOUT;
	 
	/**
	 * Big-endian order used for the external EEPROM address, and for measure fields when
	 * firmwareRevision is below 1.
	 */
	private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;
	 
	/**
	 * Little-endian order used for AIO fields, and for measure fields when firmwareRevision is 1
	 * or higher.
	 */
	private ByteOrder UsbByteOrder = java.nio.ByteOrder.LITTLE_ENDIAN;

	public static Charset charset = Charset.forName("UTF-8");
	public static CharsetEncoder encoder = charset.newEncoder();
	public static CharsetDecoder decoder = charset.newDecoder();
	/** 
	 * Method to initialize Buffers....
	 *  
	 */
	public HidTransport(int responseLength, int commandLength)
	{

		// These sizes last only until a command method reallocates both buffers at 64 bytes.
		dataOutputBufferLength = responseLength;
		dataOutputBuffer = new byte[dataOutputBufferLength];

		dataInputBufferLength = commandLength;
		dataInputBuffer = new byte[dataInputBufferLength];

	}

	 

	/**
	 * Stops at the first non-OK status, so no read is tried after a failed send.
	 */
	private PasswordResult exchange()
	{
		PasswordResult result = PasswordResult.I1D3_STATUS_OK;

		result = sendCommand();
		if (result != PasswordResult.I1D3_STATUS_OK)
		{
			return result;
		}

		result = receiveReply();
		if (result != PasswordResult.I1D3_STATUS_OK)
		{
			return result;
		}

		return PasswordResult.I1D3_STATUS_OK;
	}

	 
	private PasswordResult sendCommand()
	{
		if (usbConnection == null)
		{
			// Not connected...
			return PasswordResult.I1D3_STATUS_ERROR;
		}

		// bulkTransfer returns a byte count or a negative value; zero or less counts as failure,
		// so an empty transfer is an error too.
		if (usbConnection.bulkTransfer(outEndpoint, dataInputBuffer, dataInputBufferLength, timeOut) <= 0)
		{
			return PasswordResult.I1D3_STATUS_ERROR;
		}
		else
		{
			// The status comes from the first byte of dataOutputBuffer as it is before
			// receiveReply runs; any byte matching none of the four statuses becomes ERROR.
			if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_OK.getValue())
			{
				return PasswordResult.I1D3_STATUS_OK;
			}
			else if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_LOCKED.getValue())
			{
				return PasswordResult.I1D3_STATUS_LOCKED;
			}
			else if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_IN_MEAS.getValue())
			{
				return PasswordResult.I1D3_STATUS_IN_MEAS;
			}
			else if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_ERROR.getValue())
			{
				return PasswordResult.I1D3_STATUS_ERROR;
			}
			// It must return a valid status command or there is something wrong
			else
			{
				return PasswordResult.I1D3_STATUS_ERROR;
			}
		}
	}

	 

	/**
	 * Only the transfer count is checked here; the status byte inside the reply is decoded by the
	 * caller.
	 */
	private PasswordResult receiveReply()
	{
		if (usbConnection.bulkTransfer(inEndpoint, dataOutputBuffer, dataOutputBufferLength, timeOut) <= 0)
		{
			return PasswordResult.I1D3_STATUS_ERROR;
		}

		return PasswordResult.I1D3_STATUS_OK;
	}

	 
	private PasswordResult sendCommand(int timeout)
	{
		if (usbConnection.bulkTransfer(outEndpoint, dataInputBuffer, dataInputBufferLength, timeout) <= 0)
		{
			// Transfer failed...
			return PasswordResult.I1D3_STATUS_ERROR;
		}
		else
		{
			if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_OK.getValue())
			{
				return PasswordResult.I1D3_STATUS_OK;
			}
			else if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_LOCKED.getValue())
			{
				return PasswordResult.I1D3_STATUS_LOCKED;
			}
			else if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_IN_MEAS.getValue())
			{
				return PasswordResult.I1D3_STATUS_IN_MEAS;
			}
			else if (dataOutputBuffer[0] == PasswordResult.I1D3_STATUS_ERROR.getValue())
			{
				return PasswordResult.I1D3_STATUS_ERROR;
			}
			// It must return a valid status command or there is something wrong
			else
			{
				return PasswordResult.I1D3_STATUS_ERROR;
			}
		}
	}

	 

	private PasswordResult receiveReply(int timeout)
	{
		if (usbConnection.bulkTransfer(inEndpoint, dataOutputBuffer, dataOutputBufferLength, timeout) <= 0)
		{
			return PasswordResult.I1D3_STATUS_ERROR;
		}
		return PasswordResult.I1D3_STATUS_OK;
	}

	 
	/**
	 * Same send-then-receive order as exchange, using the caller's timeout; the measure methods
	 * use this one.
	 */
	private PasswordResult transferCommand(int timeout)
	{
		PasswordResult eStatus = PasswordResult.I1D3_STATUS_OK;

		eStatus = sendCommand(timeout);
		if (eStatus != PasswordResult.I1D3_STATUS_OK)
		{
			return eStatus;
		}

		eStatus = receiveReply(timeout);
		if (eStatus != PasswordResult.I1D3_STATUS_OK)
		{
			return eStatus;
		}

		return PasswordResult.I1D3_STATUS_OK;
	}


	public int[] measureAio(long integrationCount, byte illumination, short firmwareRevision, int timeout)
	{
		//local objects
		ByteBuffer buffer = null;

		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];

		buffer = ByteBuffer.wrap(dataInputBuffer);

		logCommandName(DeviceCommand.AIO_MEASUREMENT);
		// Layout: command at 0, integration count as a little-endian int at 1-4, illumination at
		// 5, a constant 7 at 6, a zero short at 7-8. The cast keeps only the low 32 bits, so
		// 0x00010203 goes out as 03 02 01 00.
		buffer.order(UsbByteOrder).put(DeviceCommand.AIO_MEASUREMENT.getValue());
		buffer.order(UsbByteOrder).putInt((int) integrationCount);
		buffer.order(UsbByteOrder).put(illumination);
		buffer.order(UsbByteOrder).put((byte)7);
		buffer.order(UsbByteOrder).putShort((short)0);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		// The transfer status is not kept; only the reply's first byte decides the outcome below.
		transferCommand(timeout);

		//Interpreting the bytes received
		buffer = ByteBuffer.wrap(dataOutputBuffer);
		byte status = buffer.get();
		if (status == PasswordResult.CMDERR_WRONG_DIFFUSER_POSITION.getValue())
		{
			logStatus(PasswordResult.CMDERR_WRONG_DIFFUSER_POSITION, "ERR_CMDERR_WRONG_DIFFUSER_POSITION");
			return null;
		}
		else if (Math.abs(status) == ResultCode.ERR_HW_INVALID_COMMAND.getValue())
		{
			// Math.abs makes both the positive and the negated code count as an unsupported
			// command, and this is recorded in I1Display.aioSupported.
			logError(ResultCode.ERR_FUNCTION_NOT_AVAILABLE, "ERR_FUNCTION_NOT_AVAILABLE");
			I1Display.aioSupported = false;
			return null;
		}
		else if (status != ResultCode.SUCCESS.getValue())
		{
			return null;
		}
		// Byte 1 is skipped; the six values follow as little-endian ints at offsets 2, 6, 10, 14,
		// 18 and 22.
		buffer.get();
		int[] values = new int[6];
		values[0] = buffer.order(UsbByteOrder).getInt();
		values[1] = buffer.order(UsbByteOrder).getInt();
		values[2] = buffer.order(UsbByteOrder).getInt();
		values[3] = buffer.order(UsbByteOrder).getInt();
		values[4] = buffer.order(UsbByteOrder).getInt();
		values[5] = buffer.order(UsbByteOrder).getInt();

		return values;

	}

	 
	public byte[] readEeprom(short Addr, short Len)
	{
		ByteBuffer r = null; // for data to receive
		// 1- Clear response buffer
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		// 2- Fill out command, addres and length
		logCommandName(DeviceCommand.READ_EEPROM_BUFFER);
		dataInputBuffer[0] = DeviceCommand.READ_EEPROM_BUFFER.getValue();
		dataInputBuffer[1] = (byte) (Addr & 0xff); // address, low byte
		// Only the low bytes are sent: Addr 0x0130 with Len 16 sends 0x30 and 0x10 at offsets 1-2.
		dataInputBuffer[2] = (byte) (Len & 0xff); // length, low byte
		logCommandName(DeviceCommand.READ_EEPROM_BUFFER);
		// 3- Create response buffer
		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[64];
		// 4- Send command and receive packet
		exchange();
		r = ByteBuffer.wrap(dataOutputBuffer);
		// 5- Interpret response (starting from first byte in packet)
		byte status = r.get();
		if (status != ResultCode.SUCCESS.getValue() || status == 0xCD)
		{
			logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");
			return null;
		}
		// 6- Check Command and address
		byte command = r.get();
		byte lsb = r.get();
		byte msb = r.get();
		// The reply must echo the command byte, address byte and length byte at offsets 1-3 before
		// any data is copied.
		if ((command == dataInputBuffer[0]) && (lsb == dataInputBuffer[1]) && (msb == dataInputBuffer[2]))
		{
			// 7 - Copy the data
			byte[] values = new byte[Len];
			// Data starts at offset 4, so Len above 60 overruns the 64-byte reply and throws
			// ArrayIndexOutOfBoundsException; a negative Len throws when the array is created.
			for (int i = 0; i < Len; i++)
			{
				values[i] = dataOutputBuffer[4 + i];
			}

			return values;
		}
		else
		{
			logError(ResultCode.ERR_TRANSACTION_ERROR, "ERR_TRANSACTION_ERROR");
		}
		return null;
	}

	 
	public UsbDeviceConnection getConnection()
	{
		return usbConnection;
	}

	/**
	 * Must be called before any command; every transfer uses these three values.
	 */
	public void setConnection(UsbDeviceConnection connection, UsbEndpoint outEndpoint, UsbEndpoint inEndpoint)
	{
		usbConnection = connection;
		this.outEndpoint = outEndpoint;
		this.inEndpoint = inEndpoint;
	}

	 
	/**
	 * On failure the returned Packet has length 0, null data and the error code; on success it
	 * carries the bytes read and SUCCESS.
	 */
	public Packet readExternalEeprom(short Addr, byte Len)
	{
		ResultCode eStatus = ResultCode.SUCCESS;
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		// The full address goes out as a big-endian short at offsets 1-2 and the count at 3, so
		// Addr 0x0123 is sent as 01 23.
		ByteBuffer b = ByteBuffer.wrap(dataInputBuffer); // for data to send
		// 1 - Fill out command
		b.put(DeviceCommand.READ_EXTERNAL_EEPROM_BUFFER.getValue());
		// 2 - Fill out Address
		b.order(byteOrder).putShort((short) (Addr));
		// 3 - Fill out amount of bytes
		b.put(Len);
		// 4 - Check the command
		logCommandName(DeviceCommand.READ_EXTERNAL_EEPROM_BUFFER);
		// 5 - Get response length and Create response packet
		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		// 6 - Transfer Command
		exchange();
		if (dataOutputBuffer[0] != ResultCode.SUCCESS.getValue())
		{
			// 7 - Give error in communication
			logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");
			eStatus = ResultCode.ERR_USB_COMM_ERROR;
			Packet emptyPacket = new Packet(0, null, eStatus);
			return emptyPacket;
		}
		else if (dataOutputBuffer[1] != dataInputBuffer[0])
		{
			// 8 - Check for Comman Transaction Error
			logError(ResultCode.ERR_TRANSACTION_ERROR, "ERR_TRANSACTION_ERROR");
			eStatus = ResultCode.ERR_TRANSACTION_ERROR;
			Packet emptyPacket = new Packet(0, null, eStatus);
			return emptyPacket;
		}
		// 9 - Read the data
		int AmountOfBytesRead = dataOutputBuffer[4];
		byte[] Data = new byte[AmountOfBytesRead];
		for (int i = 0; i < Data.length; i++)
		{
			Data[i] = dataOutputBuffer[5 + i];
		}
		// 10 - Create data packet
		Packet pack = new Packet(AmountOfBytesRead, Data, eStatus);
		return pack;
	}

	/**
	 * Returns three values in a four-slot array whose last slot stays 0, or null on a bad status.
	 */
	public int[] measureFrequency(long integrationCount, byte illumination, short firmwareRevision, int timeout)
	{
		//initialize local objects
		int[] values = new int[4];

		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];

		ByteBuffer buffer = ByteBuffer.wrap(dataInputBuffer);

		logCommandName(DeviceCommand.FREQ_MEASUREMENT);
		buffer.put(DeviceCommand.FREQ_MEASUREMENT.getValue());
		// Firmware revision 1 and later takes the count little-endian and older firmware
		// big-endian; illumination follows at offset 5 either way.
		if (firmwareRevision >= 1)
			buffer.order(UsbByteOrder).putInt((int) integrationCount);
		else
			buffer.order(byteOrder).putInt((int) integrationCount);

		buffer.put(illumination);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		transferCommand(timeout);
		buffer = ByteBuffer.wrap(dataOutputBuffer);

		byte status = buffer.get();
		if (status == PasswordResult.CMDERR_WRONG_DIFFUSER_POSITION.getValue())
		{
			logStatus(PasswordResult.CMDERR_WRONG_DIFFUSER_POSITION, "ERR_CMDERR_WRONG_DIFFUSER_POSITION");
			return null;
		}
		else if (status != ResultCode.SUCCESS.getValue())
		{
			logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");
			return null;
		}

		// Newer firmware: byte 1 is skipped and little-endian ints are read at offsets 2, 6 and
		// 10.
		if (firmwareRevision >= 1)
		{
			buffer.order(UsbByteOrder);
			buffer.get();
			values[0] = buffer.getInt();
			values[1] = buffer.getInt();
			values[2] = buffer.getInt();
			return values;
		}
		else
		{
			// Older firmware: bytes 1-3 are skipped, then big-endian ints are read at 4, 12 and
			// 20, and the ones at 8 and 16 are discarded.
			buffer.order(byteOrder);
			buffer.get();
			buffer.get();
			buffer.get();
			values[0] = buffer.order(byteOrder).getInt();
			buffer.getInt();
			values[1] = buffer.order(byteOrder).getInt();
			buffer.getInt();
			values[2] = buffer.order(byteOrder).getInt();
			return values;
		}


	}

	/**
	 * Run the unlock command.
	 *
	 * @param password command buffer holding the password; its first byte is replaced by the command
	 * @return {@link PasswordResult}.PASSWORD_*
	 */
	public byte unlockWithPassword(byte[] password)
	{
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];

		logCommandName(DeviceCommand.UNLOCK);
		//Commmand definition
		dataInputBuffer = password;
		// The caller's password array itself becomes the command buffer, so its first byte is
		// overwritten, and it must hold at least 64 bytes because that length is sent.
		dataInputBuffer[0] = DeviceCommand.UNLOCK.getValue();

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		exchange();

		//Check for errors
		if (dataOutputBuffer[0] != ResultCode.SUCCESS.getValue())
			logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");

		//Get the password result and return it to the application
		byte value = dataOutputBuffer[2];
		// A communication error is only logged. Reply byte 2 gives PASSWORD_MATCH on an exact
		// match and PASSWORD_NO_MATCH for any other value.
		PasswordResult PwResult = PasswordResult.PASSWORD_NO_MATCH;
		if (value == PasswordResult.PASSWORD_MATCH.getValue()) PwResult = PasswordResult.PASSWORD_MATCH;
		else PwResult = PasswordResult.PASSWORD_NO_MATCH;
		return PwResult.getValue();
	}

	/**
	 * Sends GET_VERSION with a zero selector and decodes all 64 reply bytes, status and echo
	 * included, with the platform default charset. trim then strips the zero padding, since it
	 * removes characters up to U+0020 from both ends.
	 */
	public String getVersion()
	{
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		dataInputBuffer[0] = DeviceCommand.GET_VERSION.getValue();
		logCommandName(DeviceCommand.GET_VERSION);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		exchange();

		return new String(dataOutputBuffer).trim();
	}

	/**
	 * The firmware-date selector goes in byte 1, and the 62 bytes after the status and command
	 * bytes become the string.
	 */
	public String getFirmwareDate()
	{
		//Initializing global variables for exchange method
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		//Setting up command for exchange method
		dataInputBuffer[0] = DeviceCommand.GET_VERSION.getValue();
		dataInputBuffer[1] = FirmwareInfoType.GETVER_FW_DATE.getCode();
		logCommandName(DeviceCommand.GET_VERSION);

		//Initializing global variables for exchange method
		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		//Now doing exchange (sending and receiving data from instrument)
		exchange();
		ByteBuffer buffer = ByteBuffer.wrap(dataOutputBuffer);

		//jump two bytes (the status byte and the command byte) to get the version string
		buffer.get();
		buffer.get();
		//Read the version string starting from position 2
		byte[] config = new byte[dataOutputBufferLength - 2];
		buffer.get(config, 0, dataOutputBufferLength - 2); //now buffer read the version
		return new String(config).trim();
	}

	 
	/**
	 * The returned text is built from all 64 reply bytes, including the first two, then trimmed.
	 */
	public String getFirmwareVersion()
	{
		//Initializing byte objects for exchange() method
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		//Preparing command for exchange
		dataInputBuffer[0] = DeviceCommand.GET_VERSION.getValue();
		dataInputBuffer[1] = FirmwareInfoType.GETVER_FW_VERSION.getCode();
		logCommandName(DeviceCommand.GET_VERSION);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		//sending and receiving data from instrument
		exchange();
		ByteBuffer buffer = ByteBuffer.wrap(dataOutputBuffer);

		buffer.position(2);

		return new String(dataOutputBuffer).trim();
	}

	 
	/**
	 * Reply byte 2 acts as a flag: when it is zero, byte 3 is returned, otherwise -1.
	 */
	public byte getLockState()
	{
		//Initializing byte objects for exchange() method
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		dataInputBuffer[0] = DeviceCommand.GET_VERSION.getValue();
		dataInputBuffer[1] = FirmwareInfoType.GETVER_LOCK_STATE.getCode();
		logCommandName(DeviceCommand.GET_VERSION);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		//sending and receiving the data from instrument
		exchange();
		ByteBuffer buffer = ByteBuffer.wrap(dataOutputBuffer);

		buffer.get();
		buffer.get();
		byte lock_state = 0;
		if(buffer.get() == 0)
		{
			lock_state = buffer.get();
		}
		else
		{
			lock_state = (byte) -1;
		}
		return lock_state;
	}

	 
	/**
	 * The result is only logged on a non-success status, never returned.
	 */
	public void setLedControl(byte mode, byte red, byte green, byte blue)
	{
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];

		logCommandName(DeviceCommand.LED_CONTROL);
		dataInputBuffer[0] = DeviceCommand.LED_CONTROL.getValue();
		dataInputBuffer[1] = mode;
		dataInputBuffer[2] = red;
		dataInputBuffer[3] = green;
		dataInputBuffer[4] = blue;

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		exchange();

		if (dataOutputBuffer[0] != ResultCode.SUCCESS.getValue())
		{
			logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");
		}

		return;
	}

	/**
	 * counts must hold at least three entries, sent as shorts at offsets 1, 3 and 5, followed by
	 * channelMask at 7 and illumination at 8.
	 */
	public int[] measurePeriod(short[] counts, byte channelMask, byte illumination, short firmwareRevision, int timeout)
	{
		int[] values = {0, 0, 0, 0};

		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];

		logCommandName(DeviceCommand.PERIOD_MEASUREMENT);
		ByteBuffer buffer = ByteBuffer.wrap(dataInputBuffer);
		//Command filling started
		buffer.put(DeviceCommand.PERIOD_MEASUREMENT.getValue());

		//filling timer object
		if (firmwareRevision >= 1)
			buffer.order(UsbByteOrder).putShort(counts[0]);
		else
			buffer.order(byteOrder).putShort(counts[0]);
		// Byte order follows the firmware revision: little-endian from revision 1, big-endian
		// before.
		if (firmwareRevision >= 1)
			buffer.order(UsbByteOrder).putShort(counts[1]);
		else
			buffer.order(byteOrder).putShort(counts[1]);
		if (firmwareRevision >= 1)
			buffer.order(UsbByteOrder).putShort(counts[2]);
		else
			buffer.order(byteOrder).putShort(counts[2]);
		buffer.put(channelMask);
		buffer.put(illumination);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		transferCommand(timeout);
		buffer = ByteBuffer.wrap(dataOutputBuffer);
		byte status = buffer.get();
		if (status == PasswordResult.CMDERR_WRONG_DIFFUSER_POSITION.getValue())
		{
			logStatus(PasswordResult.CMDERR_WRONG_DIFFUSER_POSITION, "ERR_CMDERR_WRONG_DIFFUSER_POSITION");
			return null;
		}
		else if (status != ResultCode.SUCCESS.getValue())
		{
			logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");
			return null;
		}

		// The reply layout matches measureFrequency: offsets 2, 6 and 10 for newer firmware, and
		// big-endian 4, 12 and 20 for older; the fourth slot stays 0.
		if (firmwareRevision >= 1)
		{
			buffer.order(UsbByteOrder);

			buffer.get();
			values[0] = buffer.getInt();
			values[1] = buffer.getInt();
			values[2] = buffer.getInt();
		}
		else
		{
			buffer.order(byteOrder);
			buffer.get();
			buffer.get();
			buffer.get();
			values[0] = buffer.getInt();
			buffer.getInt();
			values[1] = buffer.getInt();
			buffer.getInt();
			values[2] = buffer.getInt();
		}
		return values;
	}

	/**
	 * As in getFirmwareVersion, the string covers the full reply, including the status and echo
	 * bytes.
	 */
	public String getProductName()
	{
		//Initializing byte objects for exchange() method
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		//Preparing command for exchange
		dataInputBuffer[0] = DeviceCommand.GET_VERSION.getValue();
		dataInputBuffer[1] = FirmwareInfoType.GETVER_PRODUCT_NAME.getCode();
		logCommandName(DeviceCommand.GET_VERSION);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		//sending and receiving data from instrument
		exchange();
		ByteBuffer buffer = ByteBuffer.wrap(dataOutputBuffer);

		buffer.position(2);

		return new String(dataOutputBuffer).trim();
	}

	 
	/**
	 * Returns the short at offsets 2-3 in ByteBuffer's default big-endian order, so bytes 0x01
	 * 0x02 give 258.
	 */
	public short getProductType()
	{
		//Initializing byte objects for exchange() method
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		//Preparing command for exchange
		dataInputBuffer[0] = DeviceCommand.GET_VERSION.getValue();
		dataInputBuffer[1] = FirmwareInfoType.GETVER_PRODUCT_TYPE.getCode();
		logCommandName(DeviceCommand.GET_VERSION);

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		//sending and receiving data from instrument
		exchange();
		ByteBuffer buffer = ByteBuffer.wrap(dataOutputBuffer);

		buffer.position(2);

		return buffer.getShort();
	}

	 
	public short getFirmwareRevision()
	{
		// The reply goes into whatever output buffer the constructor or the previous command left,
		// so it must be at least 5 bytes long. The result is the big-endian short at offsets 3-4
		// when byte 2 is zero, otherwise 0.
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];
		//Preparing command for exchange
		dataInputBuffer[0] = DeviceCommand.GET_VERSION.getValue();
		dataInputBuffer[1] = FirmwareInfoType.GETVER_FW_REVISION.getCode();
		logCommandName(DeviceCommand.GET_VERSION);
		//Now doing exchange()
		exchange();
		ByteBuffer buffer = ByteBuffer.wrap(dataOutputBuffer);

		short revision = 0;
		buffer.get();
		buffer.get();
		if (buffer.get() == 0)
			revision = buffer.getShort();
		return revision;
	}

	 
	/**
	 * Returns reply byte 1 even when the status byte shows an error, which is only logged.
	 */
	public byte readDiffuserPosition()
	{
		//Setting up lengths of local objects
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];

		logCommandName(DeviceCommand.READ_DIFFUSER_POSITION);
		dataInputBuffer[0] = DeviceCommand.READ_DIFFUSER_POSITION.getValue();

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		exchange();
		//Checking for error in communication
		if (dataOutputBuffer[0] != ResultCode.SUCCESS.getValue())
		{
			logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");
		}

		return dataOutputBuffer[1];
	}

	 
	/**
	 * Returns the reply array itself: status at 0, echoed command at 1, then the rest of the
	 * reply. Null comes back when either check fails.
	 */
	public byte[] readDeviceKey()
	{
		//Setting up lengths of local objects
		dataInputBufferLength = 64;
		dataInputBuffer = new byte[dataInputBufferLength];

		logCommandName(DeviceCommand.READ_DEVICE_KEY);
		dataInputBuffer[0] = DeviceCommand.READ_DEVICE_KEY.getValue();

		dataOutputBufferLength = 64;
		dataOutputBuffer = new byte[dataOutputBufferLength];
		exchange();
		//Checking for error in communication
		{
			if (dataOutputBuffer[0] != ResultCode.SUCCESS.getValue())
			{
				logError(ResultCode.ERR_USB_COMM_ERROR, "ERR_USB_COMM_ERROR");
				return null;
			}
			else if (dataOutputBuffer[1] != dataInputBuffer[0]) // Check for command error
			{
				logError(ResultCode.ERR_TRANSACTION_ERROR, "ERR_TRANSACTION_ERROR");
				return null;
			}
			// Return data
		}
		return dataOutputBuffer;
	}

	 
	/**
	 * Writes at error level under tag i1d3LowLevel, with a prefix that marks it as a status.
	 */
	private void logStatus(PasswordResult status, String szMessage)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Enum_USBStatus.I1d3Status ");
		sb.append(szMessage);
		Log.e("i1d3LowLevel", sb.toString());
	}

	private void logError(ResultCode error, String szMessage)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Enum_USBStatus.I1d3Error ");
		sb.append(szMessage);
		Log.e("i1d3LowLevel", sb.toString());
	}

	 
	/**
	 * Returns true for each listed command and false for any other.
	 */
	private boolean logCommandName(DeviceCommand command)
	{
		String szMessage = "Processed ".concat("");
		String szCommandName = "";

		switch (command)
		{
			case GET_VERSION:
				szCommandName = "COMMAND_GET_VERSION or Flagged Versioning.";
				break;
			case FREQ_MEASUREMENT:
				szCommandName = "COMMAND_FREQ_MEASUREMENT";
				break;
			case PERIOD_MEASUREMENT:
				szCommandName = "COMMAND_PERIOD_MEASUREMENT";
				break;
			case WRITE_EEPROM_BUFFER:
				szCommandName = "COMMAND_WRITE_EEPROM_BUFFER";
				break;
			case READ_EEPROM_BUFFER:
				szCommandName = "COMMAND_READ_EEPROM_BUFFER";
				break;
			case RESERVED_F:
				szCommandName = "COMMAND_RESERVED_F";
				break;
			case READ_EXTERNAL_EEPROM_BUFFER:
				szCommandName = "COMMAND_EXTERNAL_EEPROM_BUFFER";
				break;
			case WRITE_EXTERNAL_EEPROM_BUFFER:
				szCommandName = "COMMAND_WRITE_EXTERNAL_EEPROM_BUFFER";
				break;
			case GET_CAPABILITIES:
				szCommandName = "COMMAND_GET_CAPABILITIES";
				break;
			case LED_CONTROL:
				szCommandName = "COMMAND_LED_CONTROL";
				break;
			case FLASH_MEASUREMENT:
				szCommandName = "COMMAND_FLASH_MEASUREMENT";
				break;
			case MEASURE_ANALOG_SENSOR:
				szCommandName = "COMMAND_MEASURE_ANALOG_SENSOR";
				break;
			case READ_DIFFUSER_POSITION:
				szCommandName = "COMMAND_READ_DIFFUSER_POSITION";
				break;
			case READ_DEVICE_KEY:
				szCommandName = "COMMAND_READ_DEVICE_KEY";
				break;
			case UNLOCK:
				szCommandName = "COMMAND_UNLOCK";
				break;
			case LOCK:
				szCommandName = "COMMAND_LOCK";
				break;
			case ENTER_BOOTLOADER_MODE:
				szCommandName = "COMMAND_ENTER_BOOTLOADER_MODE";
				break;
			default:
				szMessage.concat("getAppropriateCommand() -> Invalid command byte provided");
				return false;
		}

		szMessage.concat(szCommandName);

		return true;
	}

}
