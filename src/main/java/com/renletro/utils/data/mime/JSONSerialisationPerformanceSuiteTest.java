package com.renletro.utils.data.mime;

import com.renletro.utils.data.mime.json.JsonTableMarshaler;

/**
 * Times the JsonTableMarshaler on the shared benchmark tables; run by TableSerialisationPerformance.
 */
public class JSONSerialisationPerformanceSuiteTest extends SerialisationPerformanceSuite {

	public JSONSerialisationPerformanceSuiteTest() {
		super("json", new JsonTableMarshaler());
	}
}
