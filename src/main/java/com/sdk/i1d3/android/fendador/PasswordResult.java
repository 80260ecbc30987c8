/*
 * Named status bytes for password checks, device status and hardware errors, each returned by
 * getValue. 0x80 and 0x81 each belong to two constants, and bytes above 0x7F are stored as
 * negative Java bytes; for example, 0xFA is -6.
 */
package com.sdk.i1d3.android.fendador;

enum PasswordResult
{
	PASSWORD_MATCH((byte) 0x77),				// Password verification succeeded
	PASSWORD_NO_MATCH((byte) 0xFA),				// Password verification failed
	CMDERR_WRONG_DIFFUSER_POSITION((byte) 0x81),// Wrong diffuser position
	I1D3_STATUS_OK((byte) 0x00),
	I1D3_STATUS_ERROR((byte) 0x80),
	I1D3_STATUS_LOCKED((byte) 0xC0),
	I1D3_STATUS_IN_MEAS((byte) 0x90),
	ERR_HW_LOCKED((byte) 0x10),
	ERR_HW_I2C_LOW_CLOCK((byte) 0x50),
	ERR_HW_NACK_RECEIVED((byte) 0x51),
	ERR_HW_EE_ADDRESS_INVALID((byte) 0x60),
	ERR_HW_INVALID_COMMAND((byte) 0x80),
	ERR_HW_WRONG_DIFFUSER_POSITION((byte) 0x81);
	
	private byte code;
	
	PasswordResult(byte code)
	{
		this.code = code;
	}
	
	public byte getValue()
	{
		return code;
	}
}
