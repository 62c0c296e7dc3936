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
	 * @param extension
	 *            file extension.
	 */
	public FileExtensionFilter(String extension) {
		this.extension = extension;
	}

	/**
	 * Accept file name or not.
	 *
	 * @param dir
	 *            directory where this file is located.
	 * @param name
	 *            file name.
	 */
	public boolean accept(File dir, String name) {
		if (name == null)
			return false;
		else if (name.endsWith(extension))
			return true;
		else
			return false;
	}

	/**
	 * Accept the file as represented by <tt>file</tt>.
	 *
	 * @param file
	 *            <tt>File</tt> pointing to the file.
	 * @return true if accepted, false if not.
	 */
	public boolean accept(File file) {
		if (file == null)
			return false;
		else if (file.isDirectory())
			return true;
		else
			return accept(file.getParentFile(), file.getName());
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
