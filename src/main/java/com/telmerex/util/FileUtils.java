package com.telmerex.util;

import com.telmerex.concurrent.FileLockManager;
import com.telmerex.util.xml.DOMWriter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Utilities used on files.
 */
public class FileUtils
{
    /** General logger for class. */
    private static Logger log = LoggerFactory.getLogger(FileUtils.class);

	public static final String PATH_SEPARATOR = System.getProperty("file.separator");
	public static final String LINE_SEPERATOR = System.getProperty("line.separator", "\n");
    public static final String CHARSET_UTF8 = "UTF8";

	/**
	 * Gets a file resource through the system class loader, falling back to the relative path.
	 *
	 * @param relativePath
	 *            file to get
	 * @return the system path to the file.
	 */
	public static File getFileResource(String relativePath)
	{
		return getFileResource(null, relativePath);
	}

	/**
	 * Gets a file resource through the given class loader (or the system class loader if null),
	 * falling back to the relative path.
	 *
	 * @param classLoader
	 *            to get the resource
	 * @param relativePath
	 *            to the file
	 * @return the system path to the file.
	 */
	public static File getFileResource(ClassLoader classLoader, String relativePath)
	{
		URL fileURL;
		if (classLoader == null) {
			fileURL = ClassLoader.getSystemResource(relativePath);
		} else {
			fileURL = classLoader.getResource(relativePath);
		}
		if (fileURL != null) {
			String fileName = URLDecoder.decode(fileURL.getFile());
			return new File(fileName);
		}
		return new File(relativePath);
	}

	/**
	 * Copies a stream to a destination (and if the file is not there - creates it).
	 *
	 * @param input - file input stream.
	 * @param destination - destination file.
	 * @param createFolders - flag specifying whether to create directories in the path
	 * @throws java.io.IOException if something goes wrond during copy operation
	 */
	public static void copy(InputStream input, File destination, boolean createFolders) throws IOException {
		if ((createFolders) && (!destination.getAbsoluteFile().getParentFile().exists())) {
			destination.getAbsoluteFile().getParentFile().mkdirs();
		}
		destination.createNewFile();
		copy(input, destination);
	}

	/**
	 * Copies a file to a destination (and if the file is not there - creates it).
	 *
	 * @param source - source file path.
	 * @param destination - destination file path.
	 * @param createFolders - flag specifying whether to create directories in the path
	 * @throws java.io.IOException if something goes wrond during copy operation
	 */
	public static void copy(String source, String destination, boolean createFolders) throws IOException {
		File destFile = new File(destination);
		File sourceFile = new File(source);

		copy(sourceFile, destFile, createFolders);
	}

	/**
	 * Copies a file to a destination (and if the file is not there - creates it).
	 *
	 * @param sourceFile - source file .
	 * @param destFile - destination file.
	 * @param createFolders - flag specifying whether to create directories in the path
	 * @throws java.io.IOException if something goes wrong during copy operation
	 */
	public static void copy(File sourceFile, File destFile, boolean createFolders) throws IOException {
		log.debug("Copying [" + sourceFile.getAbsolutePath() + "] to [" + destFile.getAbsolutePath() + "]");
		try (InputStream input = new FileInputStream(sourceFile)) {
			copy(input, destFile, createFolders);
		}
	}

	/**
	 * Copies a stream to a destination (and if the file is not there - creates it).
	 *
	 * @param input - input stream.
	 * @param destination - destination file.
	 * @throws java.io.IOException if something goes wrong during copy operation
	 */
	public static void copy(InputStream input, File destination) throws IOException {
		//Lock the file that needs to be written before copying.
		long lock = FileLockManager.getInstance().lock(destination);
		try {
			FileOutputStream output = new FileOutputStream(destination);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = input.read(buffer)) > 0)
					output.write(buffer, 0, read);
			}
			finally {
				output.close();
			}
		} finally {
			FileLockManager.getInstance().unlock(destination, lock);
			input.close();
		}
	}

	/**
	 * Copies a file to a destination (and if the file is not there - creates it).
	 *
	 * @param source - source file.
	 * @param destination - destination file.
	 * @throws java.io.IOException if something goes wrong during copy operation
	 */
	public static void copy(File source, File destination) throws IOException {
		copy(new FileInputStream(source), destination);
	}

	/**
	 * Copies a file to a destination (and if the file is not there - creates it).
	 *
	 * @param source - source file.
	 * @param destination - destination file.
	 * @throws java.io.IOException if something goes wrong during copy operation
	 */
	public static void copy(String source, String destination) throws IOException {
		copy(source, destination, true);
	}

	/**
	 * Copies a file to a destination.
	 *
	 * @param source - source file.
	 * @param prefix - prefix path.
	 * @param destination - destination file.
	 * @throws java.io.IOException if something goes wrond during copy operation
	 */
	public static void copy(String source, String prefix, String destination) throws IOException {
		copy(source, prefix + destination);
	}

	/**
	 * Copies a folder to a destination.
	 *
	 * @param source - source folder.
	 * @param destination - destination folder.
	 * @throws java.io.IOException if something goes wrond during copy operation
	 */
	public static void copyFolder(String source, String destination) throws IOException {

        File destFile = new File(destination);
        File sourceFile = new File(source);

        if (!sourceFile.exists()) {
            throw new IOException(source + " does not exist!");
        } else if (!sourceFile.isDirectory()) {
            throw new IOException(source + " is not a folder!");
        } else {
            log.debug("Copying [" + sourceFile.getCanonicalPath() + "] to [" + destFile.getCanonicalPath() + "]");
            copyFolder(sourceFile, destFile.getCanonicalPath() + "/", "");
        }
    }

	/**
	 * Recursively copies the content of a folder to a destination.
	 *
	 * @param sourceFolder - source folder.
	 * @param rootPath - destination root path.
	 * @param addedPath - path relative to the root for the current folder.
	 * @throws java.io.IOException if something goes wrond during copy operation
	 */
	private static void copyFolder(File sourceFolder, String rootPath, String addedPath) throws IOException {

		File[] items = sourceFolder.listFiles();
		for (File item : items) {
			if (item.isDirectory()) {
				copyFolder(item, rootPath, addedPath + item.getName() + "/");
			} else {
				copy(item.getCanonicalPath(), rootPath + addedPath + item.getName());
			}
		}
	}

	/**
	 * Copies a folder to a destination.
	 *
	 * @param source - source folder.
	 * @param prefix - prefix path.
	 * @param destination - destination folder.
	 * @throws java.io.IOException if something goes wrond during copy operation
	 */
	public static void copyFolder(String source, String prefix, String destination) throws IOException {
		copyFolder(source, prefix + destination);
	}

	/**
	 * Removes a folder and all subfolders with files.
	 *
	 * @param folderName - folder to remove.
	 * @throws java.io.IOException if something goes wrond during remove operation
	 */
	public static void removeFolder(String folderName) throws IOException {
		File folderFile = new File(folderName);
		removeFolder(folderFile);
	}

	/**
	 * Removes a folder and all subfolders with files.
	 *
	 * @param folder - folder to remove.
	 * @throws java.io.IOException if something goes wrond during remove operation
	 */
	public static void removeFolder(File folder) throws IOException {
		removeFolder(folder, true);
	}


	/**
	 * Removes a folder and all subfolders with files.
	 *
	 * @param doLocking Wether or not to perform locking.
	 * @param folder - folder to remove.
	 * @throws java.io.IOException if something goes wrond during remove operation
	 */
	public static void removeFolder(File folder, boolean doLocking) throws IOException {
		if (!folder.isDirectory()) {
			throw new IOException(folder.getCanonicalPath() + " is not a folder!");
		} else {
			File[] items = folder.listFiles();
			if (items != null) {
				for (File item : items) {
					if (item.isDirectory()) {
						removeFolder(item, doLocking);
					} else {
						if (doLocking) {
							removeFile(item);
						} else {
							item.delete();
						}
					}
				}
			}
			removeFile(folder, doLocking);
		}
	}

	/**
	 * Removes empty folders.
	 *
	 * @param root that will not be removed
	 * @param leaf where we start removing
	 */
	public static void removeEmptyFolders(File root, File leaf) {
		File parentFolder = leaf;
		while(parentFolder.listFiles() != null && parentFolder.listFiles().length == 0 && !parentFolder.equals(root)) {
			removeFile(parentFolder);
			parentFolder = parentFolder.getParentFile();
		}
	}

	/**
	 * Reads the contents of a file in string form.
	 *
	 * @param folder - folder that file is in.
	 * @param fileName - name of file to read.
	 * @returns The file as a <code>String</code>
	 * @throws java.io.IOException if something goes wrond during read operation
	 */
	public static String readFile(File folder, String fileName) throws IOException {
		return readFile(folder.getCanonicalPath() + File.separatorChar + fileName);
	}

	/**
	 * Reads the contents of a file in string form.
	 *
	 * @param fileName - name of file to read.
	 * @returns The file as a <code>String</code>
	 * @throws java.io.IOException if something goes wrond during read operation
	 */
	public static String readFile(String fileName) throws IOException {
		return readFile(new File(fileName));
	}

	/**
	 * Reads the contents of a file in string form.
	 *
	 * @param file - file to read.
	 * @returns The file as a <code>String</code>
	 * @throws java.io.IOException if something goes wrong during read operation
	 */
	public static String readFile(File file) throws IOException {
		//Lock the file that needs to be read.
		long lock = FileLockManager.getInstance().lock(file);
		try {
			return readFile(new FileInputStream(file));
		} finally {
			FileLockManager.getInstance().unlock(file, lock);
		}
	}

	/**
	 * Generic function to read content from an input stream.
	 *
	 * @param inputStream the stream to read
	 * @return the file as a <code>String</code>
	 * @throws IOException if some error occurs
	 */
	private static String readFile(InputStream inputStream) throws IOException {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			{
				byte[] buffer = new byte[8192];
				int read;
				while ((read = inputStream.read(buffer)) > 0)
					output.write(buffer, 0, read);
			}
			byte[] result = output.toByteArray();
			return new String(result, 0, result.length);
		}
		finally {
			inputStream.close();
		}
	}

    /**
     * Reads a text file with UTF-8 encoding.
     *
     * @param file the file to be read.
     * @return the content of the file as string.
     * @throws IOException if an exception occurs during opearation.
     */
    public static String readUTF8File(File file) throws IOException {
        return readEncodedFile(file, CHARSET_UTF8);
    }

    /**
     * Reads a text file with specified encoding.
     *
     * @param file the file to be read.
     * @param charsetName encoding to read with
     * @return the content of the file as string.
     * @throws IOException if an exception occurs during operation.
     */
    public static String readEncodedFile(File file, String charsetName) throws IOException {
        InputStream inputStream = new FileInputStream(file);
        try {
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
            CharArrayWriter outputWriter = new CharArrayWriter();
            {
                int read = 0;
                char[] buffer = new char[8192];
                while ((read = inputReader.read(buffer)) > 0)
                    outputWriter.write(buffer, 0, read);
            }
            return outputWriter.toString();
        } finally {
            inputStream.close();
        }
    }

    /**
     * Reads a text file with UTF-8 encoding and returns file content as byte array.
     *
     * @param file the file to be read.
     * @return the content of the file as bytes.
     * @throws IOException if an exception occurs during opearation.
     */
    public static byte[] readUTF8FileBytes(File file) throws IOException {
        InputStream inputStream = null;

        try {
            inputStream = new BufferedInputStream(new FileInputStream(file));

            byte[] outputWriter = new byte[(int)file.length()];

            int read = 0;
            byte[] buffer = new byte[8192];
            for (int i = 0; (read = inputStream.read(buffer)) > 0; i++) {
                System.arraycopy(buffer, 0, outputWriter, 8192 * i, read);
            }

            return outputWriter;
        } finally {
            if (null != inputStream) inputStream.close();
        }
    }

	/**
	 * Writes a string to a specified file.
	 *
	 * @param fileName - filename to write.
	 * @param data - data to write to file.
	 *
	 * @throws java.io.IOException if something goes wrond during write operation
	 */
	public static void writeFile(String fileName, String data) throws IOException {
		writeFile(new File(fileName), data);
	}

	/**
	 * Writes a string to a specified file.
	 *
	 * @param file - file to write.
	 * @param data - data to write to file.
	 *
	 * @throws java.io.IOException if something goes wrond during write operation
	 */
	public static void writeFile(File file, String data) throws IOException {
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		FileOutputStream stream = new FileOutputStream(file);
		try {
			stream.write(data.getBytes());
		}
		finally {
			stream.close();
		}
	}

    /**
     * Writes a string to a specified file with UTF-8 encoding.
     *
     * @param file - <code>File</code> to write to.
     * @param data - <code>String</code> to write to the file
     * @throws IOException if some exception occurs during this operation
     */
    public static void writeUTF8File(File file, String data) throws IOException { writeEncodedFile(file, data, CHARSET_UTF8); }

    /**
     * Writes a string to a specified file with specified encoding.
     *
     * @param file - <code>File</code> to write to.
     * @param data - <code>String</code> to write to the file.
     * @param charsetName encoding to write with
     * @throws IOException if some exception occurs during this operation
     */
    public static void writeEncodedFile(File file, String data, String charsetName) throws IOException {
        if (file.getParentFile() != null)
            file.getParentFile().mkdirs();

        BufferedWriter buffOut = null;

		//Lock the file that needs to be written before writing.
		long lock = FileLockManager.getInstance().lock(file);
        try {
            FileOutputStream output = new FileOutputStream(file);
            buffOut = new BufferedWriter(new OutputStreamWriter(output, charsetName));

            buffOut.write(data);
            buffOut.flush();
        }
        finally {
			FileLockManager.getInstance().unlock(file, lock);
            if (buffOut != null)
                buffOut.close();
        }
    }

	/**
	 * Method to write a XML document to file.
	 *
	 * @param document XML document
	 * @param file file
	 * @throws java.io.IOException on io exception.
	 */
	public static void writeDocument(Document document, File file) throws IOException
	{
       FileOutputStream fos= null;
		//Lock the file that needs to be written before writing.
		long lock = FileLockManager.getInstance().lock(file);
		try {
			File folder = file.getAbsoluteFile().getParentFile();
			if (!folder.exists())
				folder.mkdirs();
			fos = new FileOutputStream(file);
			DOMWriter writer = new DOMWriter();
			writer.setOutput(fos, CHARSET_UTF8);
			writer.setCanonical(false);
			writer.write(document);
		}
		finally {
			FileLockManager.getInstance().unlock(file, lock);
			if (fos != null)
				fos.close();
		}

	}

	/**
	 * Removes the specified file, if it exists.
	 *
	 * @param file - file to delete.
	 */
	public static void removeFile(File file)
	{
		removeFile(file, true);
	}


	/**
	 * Removes the specified file, if it exists.
	 *
	 * @param doLocking Wether or not to do locking.
	 *
	 * @param file - file to delete.
	 */
	public static void removeFile(File file, boolean doLocking)
	{
		if (doLocking) {
			long lock = FileLockManager.getInstance().lock(file);
			try {
				file.delete();
			} finally {
				FileLockManager.getInstance().unlock(file, lock);
			}
		} else {
			file.delete();
		}
	}


	/**
	 * Remove all files that contain a given string within it's name, in the given work folder.
	 *
	 * @param workFolder work folder to remove files from
	 * @param containing string to check within the name of each file
	 * @throws java.io.IOException on io exception.
	 */
	public static void removeFiles(File workFolder, String containing) throws IOException{
        for (File file : workFolder.listFiles()) {
             if (file.getName().contains(containing)) {
                 if (file.isDirectory()) {
                     removeFolder(file);
                 } else {
                     removeFile(file);
                 }
             }
         }
    }

	/**
	 * Removes the folder and all its subfolders if they contain no files.
	 *
	 * @param topFolder top-most parent
	 * @return true if the folder was (or already has been) deleted
	 */
	public static boolean removeEmptySubFolders(File topFolder) {
		if (!topFolder.exists())
			return true;
		if (!topFolder.isDirectory())
			return false;
		File[] files = topFolder.listFiles();
		boolean removedAll = true;
		for (File file : files) {
			if (!removeEmptySubFolders(file))
				removedAll = false;
		}
		return removedAll && topFolder.delete();
	}

	/**
	 * Strip the path from the fullpath String.
	 *
	 * @param fullPath String representing the full path.
	 * @param pathDelimiter String representing the path delimiter used in fullPath.
	 * @return String path
	 */
	public static String stripPath(String fullPath, String pathDelimiter) {
		String pathOnly = pathDelimiter;
		if (fullPath != null) {
			int lastSlash = fullPath.lastIndexOf(pathDelimiter);
			if (lastSlash > 0)
				pathOnly = fullPath.substring(0, lastSlash);
		}

		return pathOnly;
	}

	/**
	 * Returns the size of file or directory non-recursively.
	 *
	 * @param source File
	 * @return long size of files located directly inside a folder (for a directory)
	 */
	public static long getSize(File source) {
		return getSize(source, false);
	}

	/**
	 * Returns the size of a file or folder.
	 *
	 * @param source File or directory
	 * @param recursive Boolean
	 * @return long numeric size of a folder content or file.
	 */
	public static long getSize(File source, boolean recursive) {
		long result = 0L;
		if (source.isDirectory()) {
			File[] files = source.listFiles();
			if (files != null) {
				for (File file : files) {
					if (recursive && file.isDirectory()) {
						result += getSize(file, recursive);
					} else if (file.isFile())
						result += file.length();
					}
				}
		} else {
			result = source.length();
		}
		return result;
	}

	/**
	 * Checks if a file exists.
	 *
	 * @param fileName name of the file.
	 * @return true or false depending if the file does exist.
	 */
	public static boolean isExistingFile(String fileName) {
		return new File(fileName).exists();
	}

	/**
	 * Get a file-specific {@link FileChannel} for locking. If unsuccessful for extended periods of time
	 * then will throw an exception.
	 *
	 * @param file - {@link File} to get the {@link FileChannel} for
	 * @return a valid {@link FileChannel} for the given file
	 * @throws IOException if this operation was unsuccessful
	 */
	public static FileChannel getFileChannel(File file) throws IOException
	{
		int retry = 0;
		while (retry < 10)
		{
			try
			{
				return new RandomAccessFile(file, "rw").getChannel();
			}
			catch (FileNotFoundException e)
			{
				try
				{
					// Sleep for 50ms
					Thread.sleep(50);
					retry++;
				}
				catch (InterruptedException e1)
				{
					throw new IOException("Got interrupted while sleeping.");
				}
			}
		}

		throw new IOException("Could not get file channel on file: " + file.getAbsolutePath());
	}

	/**
	 * Get an exclusive {@link FileLock} for the given {@link FileChannel}, retrying a limited number of times.
	 *
	 * @param channel - channel to get the {@link FileLock} for
	 * @return the {@link FileLock} for the given file, or null if it could not be acquired
	 * @throws IOException if this operation was unsuccessful
	 */
	public static FileLock getExclusiveFileLock(FileChannel channel) throws IOException
	{
		FileLock lock = channel.tryLock();
		int retry = 1;

		while (lock == null && retry < 10)
		{
			try
			{
				log.debug("File is locked by another process. Acquiring attempt #{}", retry);

				// Sleep for 50ms
				Thread.sleep(50);

				// Try to get the lock
				lock = channel.tryLock();
				retry++;
			}
			catch (InterruptedException e)
			{
				throw new IOException("Got interrupted while sleeping.");
			}
		}

		return lock;
	}

	/**
	 * Renames a file to a new name("destination"). Internally,
	 * it's implemented as a self-management operation: locking->operation->unlocking
	 *
	 * @param file        File to rename
	 * @param destination New name to rename.
	 * @see File#renameTo(java.io.File)
	 */
	public static void rename(File file, File destination) {
		long lock = FileLockManager.getInstance().lock(file);
		try {
			file.renameTo(destination);
		} finally {
			FileLockManager.getInstance().unlock(file, lock);
		}
	}
}
