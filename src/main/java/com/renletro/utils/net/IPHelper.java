/*
 * Converts IPv4 addresses between dotted-quad strings, 4-byte arrays, signed ints and unsigned
 * longs, and derives a CIDR prefix length from a netmask. Every numeric conversion goes through
 * ByteBuffer's big-endian layout, so the first octet is always the most significant byte.
 */
package com.renletro.utils.net;

import com.renletro.error.RenletroRuntimeException;
import com.renletro.utils.text.Strings;

import java.nio.ByteBuffer;

/**
 * A utility class for converting between IPV4 x.x.x.x representations
 * and integer, numeric form.
 */
public class IPHelper
{

	private static final long MAX_DECIMAL_IP = 4294967295L;
	private static final long MIN_DECIMAL_IP = 16777216L;

	private static final int MIN_INTEGER_IP = 16777216;

	/**
	 * Convert a decimal IP address to its dot decimal form.
	 */
	public static String decimalToDotDecimal(int signedIntIpAddress)
	{
		if( MIN_INTEGER_IP > signedIntIpAddress &&
			0 < signedIntIpAddress )
			throw new RenletroRuntimeException(
			"Invalid Decimal IP, out of unsigned integer " +
			"range:{"+MIN_DECIMAL_IP+":"+MAX_DECIMAL_IP+"} "+
			"nor is it a valid signed integer value");

		byte[] b = new byte[4];
		ByteBuffer buffer =
		ByteBuffer.wrap(b).putInt(signedIntIpAddress);
		buffer.flip();
		// Masking with 0xff turns each signed byte into 0..255, so byte -64 prints as 192.
		return (b[0] & 0xff)+"."+(b[1] & 0xff)+"."+
               (b[2] & 0xff)+"."+(b[3] & 0xff);
	}

	public static String decimalToDotDecimal(long unsignedIntIpAddress)
	{
		// Accepts 16777216..4294967295 as well as any value of zero or less. The address is taken
		// from the low four bytes of the 8-byte big-endian long, so 3232235777 gives 192.168.1.1.
		if( !(( MIN_DECIMAL_IP <= unsignedIntIpAddress &&
			 MAX_DECIMAL_IP >= unsignedIntIpAddress ) ||
			 0 >= unsignedIntIpAddress ))
			throw new RenletroRuntimeException(
				"Invalid Decimal IP, out of unsigned integer " +
				"range:{"+MIN_DECIMAL_IP+":"+MAX_DECIMAL_IP+"} "+
				"nor is it a valid signed integer value");

		byte[] b = new byte[8];
		ByteBuffer buffer =
        ByteBuffer.wrap(b).putLong(unsignedIntIpAddress);
        buffer.flip();
		return (b[4] & 0xff)+"."+(b[5] & 0xff)+"."+
               (b[6] & 0xff)+"."+(b[7] & 0xff);
	}

	public static long dotDecimalToUnsignedInt(String ipAddress)
	{
		String[] quad = Strings.split(ipAddress, '.');
		if( null == quad || quad.length != 4 )
			throw new RenletroRuntimeException(
				"Invalid IP, must be in format: xxx.xxx.xxx.xxx " +
				"where (255 <= x <= 0)");
		byte[] b = new byte[8];
		for(int i=4;i<b.length;i++)
			b[i] = Short.valueOf(quad[i-4]).byteValue();
		return ByteBuffer.wrap(b).getLong();
	}

	public static int dotDecimalToSignedInt(String ipAddress)
	{
		String[] quad = Strings.split(ipAddress, '.');
		if( null == quad || quad.length != 4 )
			throw new RenletroRuntimeException(
				"Invalid IP, must be in format: xxx.xxx.xxx.xxx "+
				"where (255 <= x <= 0)");
		byte[] b = new byte[4];
		for(int i=0;i<b.length;i++)
			b[i] = Short.valueOf(quad[i]).byteValue();
		return ByteBuffer.wrap(b).getInt();
	}

	public static byte[] dotDecimalToBits(String ipAddress)
	{
		String[] quad = Strings.split(ipAddress, '.');
		if( null == quad || quad.length != 4 )
			throw new RenletroRuntimeException(
				"Invalid IP, must be in format: xxx.xxx.xxx.xxx " +
				"where (255 <= x <= 0)");
		byte[] b = new byte[4];
		for(int i=0;i<4;i++)
			b[i] = Short.valueOf(quad[i]).byteValue();
		return b;
	}

	public static String bitsToDotDecimal(byte[] ipAddress)
	{
		// Only the first four bytes are read, so longer arrays are accepted.
		if( null == ipAddress || ipAddress.length < 4 )
			throw new RenletroRuntimeException(
				"Invalid IP, must be in binary format: [xxxxxxxx," +
				"xxxxxxx,xxxxxxx,xxxxxxx] but was of length: " +
				(null == ipAddress?"null":ipAddress.length));

		StringBuilder buffer = new StringBuilder(8);
		for(int i=0;i<4;i++)
		{
		    int unsigned = ipAddress[i] & 0xff;
		    if( i!=0 ) buffer.append('.');
		    buffer.append(unsigned);
		}
		return buffer.toString();
	}

    public static int netmaskToCIDR(String netmask)
    {
        return unsignedNetmaskToCIDR(dotDecimalToSignedInt(netmask));
    }

    public static int unsignedNetmaskToCIDR(int unsigned)
    {
        int bits = countBits(~unsigned); //strip off leading ones
        return 32 - bits;
    }

    /**
     * Each pass clears the lowest set bit, so the loop runs once per set bit; for example, 0b1100
     * takes two passes and returns 2.
     */
    private static int countBits(int v)
    {
        int c; // bit count
        for (c = 0; v != 0; c++)
            v &= v - 1; // clear the least significant bit set
        return c;
    }	
}
