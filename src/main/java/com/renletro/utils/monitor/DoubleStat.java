/*
 * Holds one named statistic as a double, with an optional group that can be set after
 * construction. qname() joins group and name, and writeTo uses it as the JSON field name; NaN
 * values write nothing. Stats sort by group, with ungrouped ones first, then by name.
 */
package com.renletro.utils.monitor;

import com.renletro.utils.data.mime.json.StatsMarshaler;
import com.renletro.utils.json.JsonMarshaler;
import com.renletro.utils.json.JsonWriter;
import com.renletro.utils.text.Strings;

import java.io.IOException;

/**
 * Default implementation of the stats interface
 */
public class DoubleStat implements Stat {

	/**
	 * Not final, because group(String) can replace it later; null means the stat is ungrouped.
	 */
	private String group;

	private final String name;
	private final double value;

	public DoubleStat(final String name, final double value) {
		this.name = name;
		this.value = value;
	}

	public DoubleStat(final String name, final int value) {
		this.name = name;
		this.value = value;
	}

	public DoubleStat(final String name, final long value) {
		this.name = name;
		this.value = value;
	}

	public DoubleStat(final String name, final Number value) {
		this.name = name;
		// A null Number is stored as NaN, so isNaN() reports true and writeTo writes nothing.
		this.value = null != value ? value.doubleValue() : Double.NaN;
	}

	public DoubleStat(final String group, final String name, final double value) {
		this.group = Strings.emptyToNull(group);
		this.name = name;
		this.value = value;
	}

	public DoubleStat(final String group, final String name, final int value) {
		this.group = Strings.emptyToNull(group);
		this.name = name;
		this.value = value;
	}

	public DoubleStat(final String group, final String name, final long value) {
		this.group = Strings.emptyToNull(group);
		this.name = name;
		this.value = value;
	}

	public DoubleStat(final String group, final String name, final Number value) {
		this.group = Strings.emptyToNull(group);
		this.name = name;
		this.value = null != value ? value.doubleValue() : Double.NaN;
	}

    @Override
    public DoubleStat group(final String name) {
    	this.group = Strings.emptyToNull(name);
    	return this;
    }

	@Override
	public String group() {
		return this.group;
	}

	@Override
	public String name() {
		return this.name;
	}

	@Override
	public String qname() {
		if (null != this.group) {
			// For group "cpu" and name "load" this gives "cpu.load".
			return this.group + "." + this.name;
		} else {
			return this.name;
		}
	}

	@Override
	public int intValue() {
		// Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2; the long result is then
		// narrowed to int.
		return (int)Math.round(this.value);
	}

	@Override
	public double doubleValue() {
		return this.value;
	}

	@Override
	public long longValue() {
		return Math.round(this.value);
	}

	@Override
	public boolean isNaN() {
		return Double.isNaN(this.value);
	}

	@Override
	public void writeTo(final JsonWriter writer) throws IOException {
		// A NaN stat writes neither its field name nor its value, so no non-numeric number reaches
		// the output.
		if (!isNaN()) {
			writer.writeFieldName(qname());
			writer.writeNumber(this.value);
		}
	}

    @Override
    public JsonMarshaler createMarshaller() {
    	return new StatsMarshaler();
    }

	@Override
	public int compareTo(final Stat o) {
		// Ungrouped stats sort before grouped ones; when both have no group, or the groups are
		// equal, the names decide the order.
		if (null == this.group) {
			if (null == o.group()) {
				return this.name.compareTo(o.name());
			} else {
				return -1;
			}
		} else if (null == o.group()) {
			return 1;
		}
		int groupValue = this.group.compareTo(o.group());
		if (groupValue == 0) {
			return this.name.compareTo(o.name());
		}
		return groupValue;
	}
}
