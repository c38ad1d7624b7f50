package com.renletro.utils.data.mime;

import com.renletro.utils.data.mime.java.JavaMarshaler;

/**
 * Times the JavaMarshaler on the shared benchmark tables; run by TableSerialisationPerformance.
 */
public class JavaSerialisationPerformanceSuiteTest extends SerialisationPerformanceSuite {

	public JavaSerialisationPerformanceSuiteTest() {
		super("java", new JavaMarshaler());
	}
}
