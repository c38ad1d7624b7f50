/*
 * Binds the generic object marshaler to the Excel MIME type. The constructor passes that content
 * type to the superclass, both getters always report it, and both setters do nothing, so callers
 * cannot change the type.
 */
package com.renletro.utils.data.mime.excel;

import com.renletro.utils.data.mime.MIME;
import com.renletro.utils.data.mime.ObjectMarshaler;

/**
 * Object Marshaler bound to the Excel MIME type
 */
public class ExcelObjectMarshaler extends ObjectMarshaler {

	private final static String EXCEL_MIMETYPE = MIME.APPLICATION_EXCEL.toContentType();

	public ExcelObjectMarshaler() {
		super(EXCEL_MIMETYPE);
		}

	@Override
	public MIME getOutputMIME() {
		return MIME.APPLICATION_EXCEL;
		}

	@Override
	public String getContentType() {
		return getOutputMIME().toContentType();
		}


	@Override
	public void setMIME(MIME flavour) {
		/* NOOP - ignored */
		}


	@Override
	public void setContentType(String flavour) {
		/* NOOP - ignored */
		}
	}
