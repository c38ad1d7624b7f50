/*
 * Checks IPHelper's conversions between dotted, numeric and byte forms of IPv4 addresses, and
 * Subnet's behaviour across prefix lengths from /0 to /32. The cases cover the network, broadcast
 * and netmask values, iteration, containment and equality.
 */
package com.renletro.utils.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class SubnetTest {

	@Test
	public void ipFormsConvertBothWays() {
		// 192×2^24 + 168×2^16 + 0×2^8 + 1 = 3232235521, which is above Integer.MAX_VALUE and so
		// needs a long.
		assertEquals(3232235521L, IPHelper.dotDecimalToUnsignedInt("192.168.0.1"));
		assertEquals("192.168.0.1", IPHelper.decimalToDotDecimal(3232235521L));
		int signed = IPHelper.dotDecimalToSignedInt("192.168.0.1");
		// The signed form is the same 32 bits wrapped into an int: 3232235521 − 2^32 =
		// −1062731775.
		assertEquals((int) 3232235521L, signed);
		assertEquals("192.168.0.1", IPHelper.decimalToDotDecimal(signed));
		// 200 does not fit a signed byte and is stored as −56. The cast keeps the same bit
		// pattern.
		assertArrayEquals(new byte[] { 10, 0, (byte) 200, 1 }, IPHelper.dotDecimalToBits("10.0.200.1"));
		assertEquals("10.0.200.1", IPHelper.bitsToDotDecimal(new byte[] { 10, 0, (byte) 200, 1 }));
		assertEquals(20, IPHelper.netmaskToCIDR("255.255.240.0"));
	}

	@Test
	public void subnetsFromSlash0ToSlash32() {
		Subnet net = new Subnet("192.168.1.77/30");
		// 77 AND 252 = 76 gives the network address. Adding the 2 host bits (76 + 3) gives the
		// broadcast address 79.
		assertEquals("192.168.1.76", net.getNetworkIP());
		assertEquals("192.168.1.79", net.getBroadcastIP());
		assertEquals("255.255.255.252", net.getNetmask());
		// size counts usable hosts, 4 − 2, but iteration below yields all four addresses,
		// including network and broadcast.
		assertEquals(2, net.size());
		List<String> all = new ArrayList<String>();
		for (String ip : net) all.add(ip);
		assertEquals(Arrays.asList("192.168.1.76", "192.168.1.77", "192.168.1.78", "192.168.1.79"), all);
		assertTrue(net.contains("192.168.1.78"));
		assertFalse(net.contains("192.168.1.80"));
		// Equality also accepts a String in CIDR form. The extra characters in the next check make
		// it unequal.
		assertEquals(net, "192.168.1.76/30");
		assertFalse(net.equals("192.168.1.76/30x"));
		// The address 78 with mask .252 falls in the same /30, so the two subnets are equal.
		assertEquals(net, new Subnet("192.168.1.78", "255.255.255.252"));

		Subnet wide = new Subnet("10.1.2.3/8");
		// Host bits are cleared, so toString shows the network address and not the address given.
		assertEquals("10.0.0.0/8", wide.toString());
		// A /8 leaves 24 host bits: 2^24 − 2 = 16777214 usable hosts.
		assertEquals(16777214, wide.size());
		assertTrue(wide.contains("10.255.255.255"));
		assertFalse(wide.contains("11.0.0.0"));

		Subnet top = new Subnet("255.255.255.254/31");
		List<String> last = new ArrayList<String>();
		for (String ip : top) last.add(ip);
		assertEquals(Arrays.asList("255.255.255.254", "255.255.255.255"), last);

		Subnet host = new Subnet("127.0.0.1/32");
		// For /32 no network address is given (null), yet toString and contains still work on the
		// single host.
		assertNull(host.getNetworkIP());
		assertEquals("127.0.0.1/32", host.toString());
		assertEquals("255.255.255.255", host.getNetmask());
		assertTrue(host.contains("127.0.0.1"));
		assertFalse(host.contains("127.0.0.2"));

		Subnet any = new Subnet("8.8.8.8/0");
		assertEquals(0, any.getCIDR());
		assertEquals("0.0.0.0", any.getNetworkIP());
		assertEquals("255.255.255.255", any.getBroadcastIP());
		assertEquals("0.0.0.0", Subnet.cidrToNetmask(0));
		assertTrue(any.contains("127.0.0.1"));
		assertTrue(any.contains("200.1.1.1"));
		// Only the first step is checked, since a /0 spans all 2^32 addresses.
		Iterator<String> first = any.iterator();
		assertTrue(first.hasNext());
		assertEquals("0.0.0.0", first.next());
		assertTrue(first.hasNext());
	}
}
