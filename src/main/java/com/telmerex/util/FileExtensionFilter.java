package com.telmerex.util;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * File extension filter.
 *
 */
public class FileExtensionFilter extends FileFilter implements FilenameFilter
{

	/**
	 * File extension.
	 */
	private String extension = "";

	/**
	 * Public constructor.
	 *
	 * @param paramExtension
	 *            file extension.
	 */
	public FileExtensionFilter(String paramExtension) {
		extension = paramExtension;
	}

	/**
	 * Accept file name or not.
	 *
	 * @param paramDir
	 *            directory where this file is located.
	 * @param paramName
	 *            file name.
	 */
	public boolean accept(File paramDir, String paramName) {
		if (paramName == null)
			return false;
		else if (paramName.endsWith(extension))
			return true;
		else
			return false;
	}

	/**
	 * Accept the file as represented by <tt>paramFile</tt>.
	 *
	 * @param paramFile
	 *            <tt>File</tt> pointing to the file.
	 * @return true if accepted, false if not.
	 */
	public boolean accept(File paramFile) {
		if (paramFile == null)
			return false;
		else if (paramFile.isDirectory())
			return true;
		else
			return accept(paramFile.getParentFile(), paramFile.getName());
	}

	/**
	 * The description of this filter. For example: "JPG and GIF Images".
	 *
	 * @return description of filter.
	 */
	public String getDescription() {
		return extension + " files";
	}
}
