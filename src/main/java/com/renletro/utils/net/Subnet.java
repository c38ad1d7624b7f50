package com.renletro.utils.net;

import com.renletro.utils.text.Strings;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Immutable network subnet; this class can be used to calculate network
 * information such as the IP address, Subnet mask, CIDR, Network IP and
 * Broadcast addresses or the maximum number of IPs within the subnet
 * </p>
 * 
 */
public class Subnet implements Iterable<String>, Serializable {

	/**
	 * <p>
	 * Check whether given input text is a valid subnet definition.
	 * Note: IP address is not validated so considered a match if
	 * <code>xxx.xxx.xxx.xxx/xx</code> where each xxx is 1 to 3 digits
	 * </p> 		
	 * 
	 * @param test text to check
	 * 
	 * @return true if a valid Subnet definition, false otherwise
	 */
	public static boolean isSubnet( String test ) {

		if (null == test || 0 == test.length()) {
			return false;
		}

		Matcher matcher = SUBNET_PATTERN.matcher( test );
		// matches() requires the whole text to be the subnet definition, so leading or trailing
		// characters stop a match.
		return matcher.matches();
	}
	
	private static final Pattern SUBNET_PATTERN = Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}/[0-9]{1,2}"); 

	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_NETMASK = "255.255.255.255";
	private static final int DEFAULT_MASK = 32;

	/** Host address; i.e. host IP address */
	private final int decimalAddress;
	/** network mask for the subnet */
	private final int decimalMask;	
	/** Decimal value of subnet network address */
	private final int decimalNetwork;
	/** Decimal value of subnet broadcast address */
	private final int decimalBroadcast;

	/**
	 * These dot-decimal strings are transient and are rebuilt lazily after deserialization from
	 * the int fields.
	 */
	private transient String ipAddress;	
	private transient String mask;
	private transient String network;
	private transient String broadcast;
	private final int cidr;

	/**
	 * Constructor for CIDR subnet calculation.
	 * 
	 * @param CIDRSubnet IP address of subnet as <code>xxx.xxx.xxx.xxx/xx</code>
	 */
	public Subnet( String CIDRSubnet ) {
		// The text must contain '/'. Without it, indexOf returns -1 and substring throws.
		this( CIDRSubnet.substring( 0 , CIDRSubnet.indexOf( '/' ) ) , CIDRSubnet.substring( CIDRSubnet.indexOf( '/' ) + 1 ) );
	}

	/**
	 * <p>
	 * Constructor for subnet calculation
	 * </p>
	 * 
	 * @param ip IP address of node as <code>xxx.xxx.xxx.xxx</code>
	 * @param mask CIDR <code>(1-32)</code> or dot decimal mask <code>xxx.xxx.xxx.xxx</code>
	 */
	public Subnet(String ip, String mask) {

		decimalAddress = dotDecimalToDecimal(ip);

		if (null == mask) {
			decimalMask = createMaskFromCIDR( DEFAULT_MASK );
		} else if (-1 == mask.indexOf( '.' )) {
			// Text without a dot is read as a prefix length, and non-numeric text throws
			// NumberFormatException.
			decimalMask = createMaskFromCIDR( Integer.valueOf( mask ));
		} else {
			decimalMask = dotDecimalToDecimal( mask );
		}

		decimalNetwork = decimalAddress & decimalMask;
		decimalBroadcast = decimalNetwork | ~decimalMask;
		cidr = IPHelper.unsignedNetmaskToCIDR( decimalMask );
	}

	/**
	 * <p>
	 * Get netmask for given CIDR
	 * </p>
	 *
	 * @param valueOf CIDR prefix length
	 * @return dot decimal netmask
	 */
	public static String cidrToNetmask(Integer valueOf) {
		return IPHelper.decimalToDotDecimal( createMaskFromCIDR( valueOf ));
	}

	private static int createMaskFromCIDR(Integer cidr) {
		return (int)( -1L << 32 - cidr );
	}

	public int getDecimalIPAddress() {
		return decimalAddress;
	}

	public int getDecimalMask() {
		return decimalMask;
	}

	public int getDecimalNetwork() {
		return decimalNetwork;
	}

	public int getDecimalBroadcast() {
		return decimalBroadcast;
	}

	public String getIPAddress() {

		if (null == ipAddress) {
			ipAddress = IPHelper.decimalToDotDecimal( decimalAddress );
		}
		return ipAddress;
	}

	public int getCIDR() {
		return cidr;
	}

	public String getNetmask() {
		if (null == mask) {
			// Network equals broadcast only for a /32.
			if (decimalBroadcast == decimalNetwork) {
				mask = DEFAULT_NETMASK;
			} else {			
				mask = IPHelper.decimalToDotDecimal( decimalMask );
			}
		}
		return mask;
	}

	public String getNetworkIP() {
		if (null == network ) {
			if (decimalBroadcast == decimalNetwork) {
				// A single-address subnet has no separate network address, so null is returned on
				// every call and nothing is cached.
				return null;
			}
			network = IPHelper.decimalToDotDecimal( decimalNetwork );
		}
		return network;
	}

	public String getBroadcastIP() {
		if (null == broadcast) {
			if (decimalBroadcast == decimalNetwork) {
				return null;
			}
			broadcast = IPHelper.decimalToDotDecimal( decimalBroadcast );
		}
		return broadcast;
	}

	public boolean contains(String ipAddress) {

		int decimalValue = dotDecimalToDecimal( ipAddress );
		// Compared as unsigned, so a /0 (network 0, broadcast all ones) holds every address.
		// Unparseable input maps to 255.255.255.255.
		if (Integer.compareUnsigned(decimalValue, decimalBroadcast) > 0) {
			return false;
		}
		if (Integer.compareUnsigned(decimalValue, decimalNetwork) < 0) {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals( Object obj ) {

		if (null == obj) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (obj instanceof Subnet) {
			// if supplied an instance of same class .. compare
			Subnet other = (Subnet) obj;
			return decimalNetwork == other.decimalNetwork && decimalBroadcast == other.decimalBroadcast;
		} else if (obj instanceof String && isSubnet( obj.toString() )) {
			// if supplied a String, check  it's a subnet.. validate and compare
			Subnet other = new Subnet( obj.toString() );
			return decimalNetwork == other.decimalNetwork && decimalBroadcast == other.decimalBroadcast;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return decimalBroadcast ^ decimalNetwork;
	}

	@Override
	public String toString() {
		return IPHelper.decimalToDotDecimal( decimalNetwork ) + '/' + getCIDR();
	}

	public int size() {
		// This excludes the network and broadcast addresses. A /24 gives 255 - 0 - 1 = 254, a /31
		// gives 0 and a /32 gives -1. The iterator yields size() + 2 addresses.
		return decimalBroadcast - decimalNetwork - 1;
	}

	public Iterator<String> iterator() {

		return new Iterator<String>() {

			long ip = decimalNetwork & 0xFFFFFFFFL;
			long endIp = decimalBroadcast & 0xFFFFFFFFL;

			public boolean hasNext() {
				// Both ends are included, so the network and broadcast addresses are returned.
				return ip <= endIp;
			}

			public String next() {
				String dotAddress = null;
				if (hasNext()) {
					dotAddress = IPHelper.decimalToDotDecimal( (int) ip );
					ip++;
					return dotAddress;
				}
				throw new NoSuchElementException( "There are no more IP Addresses in this Subnet" );
			}

			public void remove() {
				throw new UnsupportedOperationException( "A Subnet is an immutable collection, IP Addresses cannot be removed" );
			}
		};
	}

	/**
	 * Convert '.' separated IP address to a 32 bit unsigned integer
	 * @param ipAddress dot decimal IP address
	 * @return 32 bit value of the address, or all bits set if it can't be parsed
	 */
	public static int dotDecimalToDecimal(String ipAddress) {
		String[] quad = Strings.split(ipAddress, '.');
		if (null == quad || 4 != quad.length) {
			return createMaskFromCIDR(DEFAULT_MASK);
		}
		int ipInt;
		byte[] b = new byte[4];
		try {
			for (int i = 0; i < b.length; i++) {
				// Short.valueOf rejects non-numeric text, which the catch turns into all bits set.
				// byteValue keeps the low 8 bits, so 200 becomes a negative byte with the same bit
				// pattern and 256 becomes 0.
				b[i] = Short.valueOf(quad[i]).byteValue();
			}
			ipInt = ByteBuffer.wrap(b).getInt();
		} catch (Exception suppress) {
			ipInt = createMaskFromCIDR(DEFAULT_MASK);
		}
		return ipInt;
	}
}
