/*
 * Builds ExcelHelper instances, choosing between ExcelHelper97 and ExcelHelper2007. The overloads
 * that take a File or an ASFFile guess the format from whether the name ends in ".XLSX", ignoring
 * case. They try the matching implementation first and, if its initExcelHelper throws, fall back
 * to the other one. If both fail, they throw an Exception carrying FORMAT_ERROR_MESSAGE. The
 * no-argument and int-only overloads just construct a helper and leave initialisation to the
 * caller.
 */
package com.zalnerio.xscanpet.excel;

import android.content.Context;

import com.zalnerio.tools.storage.ASFFileHelper;

import java.io.File;

public class ExcelFactory {
	// formats
	public static final int FORMAT_XLS = 0;
	public static final int FORMAT_XLSX = 1;
	
	public ExcelFactory() throws Exception {
		super();
	}
	
	
	/**
	 * Always returns an uninitialised ExcelHelper97.
	 */
	public ExcelHelper createExcelHelper() throws Exception {
        return new ExcelHelper97();
    }
	
	/**
	 * Any value other than FORMAT_XLSX, including unknown ones such as 5, falls through to
	 * ExcelHelper97; the helper is returned without being initialised.
	 */
	public ExcelHelper createExcelHelper(int format) throws Exception {
		if (format == FORMAT_XLS)
			return new ExcelHelper97();
		else if (format == FORMAT_XLSX)
			return new ExcelHelper2007();
		else
			return new ExcelHelper97();
	}
	
	
	/**
	 * The name guess uses fileName, while loading reads fileUri through the context. For example,
	 * "Report.xlsx" uppercases to "REPORT.XLSX", so 2007 is tried first, and "data.csv" tries 97
	 * first.
	 */
	public ExcelHelper createExcelHelper(Context context, ASFFileHelper.ASFFile docAsfFile) throws Exception {
		if (docAsfFile == null)
			throw new Exception("null file");

		// A null helper is never returned, because every path either completes initExcelHelper or
		// throws.
		ExcelHelper helper = null;
		// automatic calculate format
		if (!docAsfFile.fileName.toUpperCase().endsWith(".XLSX")) {
			try {
				helper = new ExcelHelper97();
				helper.initExcelHelper(context, docAsfFile.fileUri);
			}
			catch (Exception e) {
				try {
					helper = new ExcelHelper2007();
					helper.initExcelHelper(context, docAsfFile.fileUri);
				}
				catch (Exception e2) {
					// Only the first failure (from ExcelHelper97) is printed; the 2007 fallback's
					// exception is discarded.
					e.printStackTrace();
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}
		else {
			try {
				helper = new ExcelHelper2007();
				helper.initExcelHelper(context, docAsfFile.fileUri);
			}
			catch (Exception e) {
				// In the XLSX-first path, the 2007 failure is printed before the fallback is
				// attempted.
				e.printStackTrace();
				try {
					helper = new ExcelHelper97();
					helper.initExcelHelper(context, docAsfFile.fileUri);
				}
				catch (Exception e2) {
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}

		return helper;

	}

	/**
	 * Same probe-and-fallback order as the ASFFile overload, but it loads straight from the File.
	 */
	public ExcelHelper createExcelHelper(File file) throws Exception {
		if (file == null)
			throw new Exception("null file");
		
		ExcelHelper helper = null;
		// automatic calculate format
		if (!file.getName().toUpperCase().endsWith(".XLSX")) {
			try {
				helper = new ExcelHelper97();
				helper.initExcelHelper(file);
			}
			catch (Exception e) {
				try {
					helper = new ExcelHelper2007();
					helper.initExcelHelper(file);
				}
				catch (Exception e2) {
					e.printStackTrace();
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}
		else {
			try {
				helper = new ExcelHelper2007();
				helper.initExcelHelper(file);
			}
			catch (Exception e) {
				e.printStackTrace();
				try {
					helper = new ExcelHelper97();
					helper.initExcelHelper(file);
				}
				catch (Exception e2) {
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}
		
		return helper;
		
	}

    /**
     * A single message for every case where both implementations fail, so callers cannot tell
     * which format was attempted last.
     */
    private String FORMAT_ERROR_MESSAGE = "Excel format error: not XLS or XLSX file.";


	/**
	 * format is forwarded unchanged to initExcelHelper and does not affect which implementation is
	 * tried first; only the file name decides that.
	 */
	public ExcelHelper createExcelHelper(File file, int format) throws Exception {
		if (file == null)
			throw new Exception("null file");

		if (!file.getName().toUpperCase().endsWith(".XLSX")) {
			try {
				ExcelHelper helper = new ExcelHelper97();
				helper.initExcelHelper(file, format);
				return helper;
			}
			catch (Exception e) {
				try {
					ExcelHelper helper = new ExcelHelper2007();
					helper.initExcelHelper(file, format);
					return helper;
				}
				catch (Exception e2) {
					// Unlike the overloads without format, this prints the second (fallback)
					// exception rather than the first.
					e2.printStackTrace();
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}
		else {// .xlsx
			try {
				ExcelHelper helper = new ExcelHelper2007();
				helper.initExcelHelper(file, format);
				return helper;
			}
			catch (Exception e) {
				try {
					ExcelHelper helper = new ExcelHelper97();
					helper.initExcelHelper(file, format);
					return helper;
				}
				catch (Exception e2) {
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}
		
	}

	/**
	 * The format-aware ASFFile counterpart: the name guess comes from fileName, and context,
	 * fileUri and format are passed to each attempt.
	 */
	public ExcelHelper createExcelHelper(Context context, ASFFileHelper.ASFFile docAsfFile, int format) throws Exception {
		if (docAsfFile == null)
			throw new Exception("null file");

		if (!docAsfFile.fileName.toUpperCase().endsWith(".XLSX")) {
			try {
				ExcelHelper helper = new ExcelHelper97();
				helper.initExcelHelper(context, docAsfFile.fileUri, format);
				return helper;
			}
			catch (Exception e) {
				try {
					ExcelHelper helper = new ExcelHelper2007();
					helper.initExcelHelper(context, docAsfFile.fileUri, format);
					return helper;
				}
				catch (Exception e2) {
					e2.printStackTrace();
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}
		else {// .xlsx
			try {
				ExcelHelper helper = new ExcelHelper2007();
				helper.initExcelHelper(context, docAsfFile.fileUri, format);
				return helper;
			}
			catch (Exception e) {
				try {
					ExcelHelper helper = new ExcelHelper97();
					helper.initExcelHelper(context, docAsfFile.fileUri, format);
					return helper;
				}
				catch (Exception e2) {
					// This path prints neither exception before throwing the format error.
					throw new Exception(FORMAT_ERROR_MESSAGE);
				}
			}
		}

	}

}
