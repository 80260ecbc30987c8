/*
 * LED modes, each mapped to a fixed byte that getValue returns.
 */
package com.sdk.i1d3.android.fendador;

public enum LedMode
{
	OFF((byte) 0x01),
    LED_FLASH((byte) 0x02),
    LED_PLACEHOLDER((byte) 0x03),
    LED_PULSE((byte) 0x03);
	
	private byte value;
	
	LedMode(byte value)
	{
		this.value = value;
	}
	
	public byte getValue()
	{
		return value;
	}
}
