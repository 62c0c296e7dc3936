/*
 * Static helpers that turn JAXB objects into XML strings and files and back, cache JAXBContext
 * instances per class, and delete state files. Each file method takes a lock token from
 * FileLockManager for that file and returns it in a finally block. Writes also take an
 * operating-system FileLock through a FileChannel. Opening the channel and taking that lock are
 * each retried with short pauses. Marshalling and unmarshalling go through XmlSafeMarshallingUtil.
 */
package com.telmerex.util;

import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;
import com.telmerex.concurrent.FileLockManager;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.security.XmlSafeMarshallingUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class JAXBUtil {

	private static final Logger LOG = LoggerFactory.getLogger(JAXBUtil.class);
    private static final int RETRY_NUMBER = 10;
    private static final int SLEEP_TIME = 50;

	/**
	 * Keyed by Class.toString(), for example "class com.example.Foo". getContext checks and then
	 * stores in separate calls, so two threads that both miss can each build a context, and the
	 * later put replaces the earlier one.
	 */
	private static final Map<String, JAXBContext> LOADED_CONTEXT = Collections
			.synchronizedMap(new HashMap<String, JAXBContext>());

	private JAXBUtil() {
		// do nothing. make class non-instantiable
	}

	public static void deleteStateFile(File file) {
		long lock = FileLockManager.getInstance().lock(file);
		try {
			Files.delete(file.toPath());
			LOG.debug("State file removed successfully: {}",
					file.getAbsolutePath());
		} catch (IOException e) {
			LOG.warn("State file removal failed: {}", file.getAbsolutePath(), e);
		} finally {
			FileLockManager.getInstance().unlock(file, lock);
		}
	}

	public static JAXBContext getContext(Class<?> clazz) throws JAXBException {

		String className = clazz.toString();
		if (LOADED_CONTEXT.containsKey(className)) {
			return LOADED_CONTEXT.get(className);
		} else {
			return registerContext(clazz);
		}
	}

	/**
	 * Stores a context the caller has already built, replacing any entry for the same class, and
	 * returns it unchanged.
	 */
	public static JAXBContext registerContext(Class<?> contextClass, JAXBContext context) {
		LOADED_CONTEXT.put(contextClass.toString(), context);
		return context;
	}

	/**
	 * Always builds a new context and overwrites any cached one.
	 */
	public static JAXBContext registerContext(Class<?> contextClass) throws JAXBException {
		JAXBContext jc = JAXBContext.newInstance(contextClass);
		LOADED_CONTEXT.put(contextClass.toString(), jc);
		return jc;
	}

    /**
     * A null object fails first with NullPointerException. Any exception from the marshaller,
     * checked or unchecked, is wrapped with the object's class name.
     */
    public static String marshalToString(final Object object) throws JAXBException {
        Objects.requireNonNull(object);
        try {
            return XmlSafeMarshallingUtil.marshal(object);
        } catch (Exception ex) {
            throw new JAXBException("Could not marshal " + object.getClass().getCanonicalName(),ex);
        }
    }

	public static void marshalToFile(Object object, File file)
			throws JAXBException, IOException {
        long lock = FileLockManager.getInstance().lock(file);
		FileChannel channel = null;
		FileLock exclusiveFileLock = null;
		try {
			// The content is marshalled before the file is opened, so a marshalling failure leaves
			// the file as it was.
			String content = marshalToString(object);
			channel = getFileChannel(file);
			exclusiveFileLock = getExclusiveFileLock(channel);
			// A null lock means the retries ran out, and that case is turned into an IOException
			// so nothing is written without the lock.
			if (exclusiveFileLock != null && exclusiveFileLock.isValid()) {
				// Truncating first removes trailing bytes from longer old content. getBytes uses
				// the platform default charset.
				channel.truncate(0);
				channel.write(ByteBuffer.wrap(content.getBytes()));
			} else {
				throw new IOException("Could not acquire exclusiveFileLock on file: " + file);
			}
		} finally {
			// The OS lock is released first, then the channel is closed, then the FileLockManager
			// token is returned, even after a failure.
			if (exclusiveFileLock != null) {
				exclusiveFileLock.release();
			}
			if (channel != null) {
				channel.close();
			}
			FileLockManager.getInstance().unlock(file, lock);
		}
	}

    public static <T> T unmarshalFromFile(Class<T> clazz, File file) throws JAXBException {
        long lock = FileLockManager.getInstance().lock(file);

        try {
            Unmarshaller unmarshaller = XmlSafeMarshallingUtil.createSafeUnmarshaller(clazz);
            return (T) unmarshaller.unmarshal(file);
        } catch (ProcessingException e) {
            throw new JAXBException("Could not unmarshall " + file.getAbsolutePath() + " into " + clazz.getCanonicalName() ,e);
        } finally {
            FileLockManager.getInstance().unlock(file, lock);
        }
    }

	/**
	 * Unlike the file variant, this never throws: any failure is logged and null is returned. The
	 * full XML appears only at trace level.
	 */
	public static Object unmarshalFromString(Class<?> clazz, String xml) {
        try {
            // The text is parsed into a DOM with a restricted builder, and only the root element
            // is passed to the unmarshaller.
            DocumentBuilderFactory factory = SecureXmlProcessingUtils.createDocumentBuilderFactory(XmlRestriction.makeForLocalFiles());
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            Source source = new DOMSource(doc.getDocumentElement());
            Unmarshaller unmarshaller = XmlSafeMarshallingUtil.createSafeUnmarshaller(clazz);
            return unmarshaller.unmarshal(source);
        } catch (Exception e) {
            LOG.trace("Could not Unmarshal {} into {}.",xml,clazz.getCanonicalName(),e);
            LOG.error("Unmarshalling into {} failed.",clazz.getCanonicalName(),e);
        }
        return null;
    }

	private static FileChannel getFileChannel(File file) throws IOException {
        int retry = 0;
        // Only FileNotFoundException is retried, up to 10 attempts with a 50 ms pause each, which
        // is about half a second before giving up.
        while (retry < RETRY_NUMBER) {
            try {
                return new RandomAccessFile(file, "rw").getChannel();
            } catch (final FileNotFoundException e) {
                try {
                    Thread.sleep(SLEEP_TIME);
                    retry++;
                } catch (InterruptedException e1) {
                    // The interrupt flag is restored before the interruption is reported as an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Got interrupted while sleeping.");
                }
            }
        }
        throw new IOException("Could not get file channel on file: " + file.getAbsolutePath());
    }

	private static FileLock getExclusiveFileLock(FileChannel channel) throws IOException {
		int retry = 0;
		// tryLock returns null while another process holds an overlapping lock. This first try
		// counts as attempt one, so the loop adds at most nine more, each after a 50 ms pause.
		FileLock exclusiveFileLock = channel.tryLock();
		retry++;
		while (exclusiveFileLock == null && retry < RETRY_NUMBER) {
            LOG.debug(
                    "File is locked by another process. Acquiring attempt #{}",
                    retry++);
            try {
                Thread.sleep(SLEEP_TIME);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Got interrupted while sleeping.");
            }
            exclusiveFileLock = channel.tryLock();
        }
		return exclusiveFileLock;
	}
}
