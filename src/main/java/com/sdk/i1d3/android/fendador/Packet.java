/*
 * Holds a command byte, a payload array and a ResultCode. The constructor keeps only the low 8
 * bits of the int command.
 */
package com.sdk.i1d3.android.fendador;

class Packet
{
	public byte command;
	public byte[] payload;
	public ResultCode result;
	
	public Packet(int nCommand, byte[] data, ResultCode rCode)
	{
		command = (byte) (nCommand & 0xff);
		payload = data;
		result = rCode;
	}
}
