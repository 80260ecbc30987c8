package com.sdk.i1d3.android.fendador;

enum DeviceCommand
{
	GET_VERSION(0x00),					// Retrieve firmware version information
	FREQ_MEASUREMENT(0x01),				// Measurement using frequency mode
	PERIOD_MEASUREMENT(0x02),   		// Measurement using period mode
	AIO_MEASUREMENT(0x04),
	WRITE_EEPROM_BUFFER(0x07),			// Write to internal EEPROM
	READ_EEPROM_BUFFER(0x08),			// Read from internal EEPROM
	RESERVED_F(0x0f),
	READ_EXTERNAL_EEPROM_BUFFER(0x12),	// Read from external EEPROM
	WRITE_EXTERNAL_EEPROM_BUFFER(0x13),	// Write to external EEPROM
	GET_CAPABILITIES(0x20),
	LED_CONTROL(0x21),
	FLASH_MEASUREMENT(0x33),			// Perform a flash measurement
	MEASURE_ANALOG_SENSOR(0x93),		// Read an analog sensor
	READ_DIFFUSER_POSITION(0x94),		// Read the position of the diffuser 
	READ_DEVICE_KEY(0x99),				// Read the device key
	UNLOCK(0x9a),						// Unlock the device
	LOCK(0x9b),							// Lock the device
	ENTER_BOOTLOADER_MODE(0xee);
	
	private byte code;
	
	DeviceCommand(int command)
	{
		code = (byte) (command & 0xff);
	}
	
	public byte getValue()
	{
		return code;
	}
}
