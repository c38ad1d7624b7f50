package com.renletro.utils.data.mime;

import com.renletro.utils.data.mime.xml.ToXMLMarshaler;
import com.renletro.utils.data.xml.ArrayTableReader;

/**
 * Times the ToXMLMarshaler on the shared benchmark tables; run by TableSerialisationPerformance.
 */
public class XMLSerialisationPerformanceSuiteTest extends SerialisationPerformanceSuite {

	public XMLSerialisationPerformanceSuiteTest() {
		super("xml", new ToXMLMarshaler(ArrayTableReader.class));
	}
}
