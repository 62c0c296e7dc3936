package com.telmerex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.concurrent.FileLockManager;
import com.telmerex.tracking.TrackException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.Duration;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class UtilityLibraryTest {

    @TempDir
    Path folder;

    @XmlRootElement
    public static class State {
        public String name;
        public int count;
    }

    @Test
    void tcdUriRoundTripsAndRejectsMalformedStrings() throws Exception {
        String composite = "tcd:publication[5]/publication[10,11]";
        TCDURI uri = new TCDURI(composite);
        assertEquals(5, uri.getPublicationId());
        assertArrayEquals(new long[] {10, 11}, uri.getCompositeItemId());
        assertEquals(composite, uri.toString());

        TCDURI variant = new TCDURI("tcd:publication[5]/variant[v1]/publication[10]");
        assertEquals("v1", variant.getVariantId());
        assertEquals(new TCDURI(5, 1, 10, "v1"), variant);

        assertThrows(ParseException.class, () -> new TCDURI("tcm:5-10"));
        assertThrows(ParseException.class, () -> new TCDURI("tcd:publication[x]/publication[10]"));
        assertThrows(ParseException.class, () -> new TCDURI("tcd:publication[5]/page[10]"));

        TCDURI withoutIds = new TCDURI("tcd:publication[5]/publication");
        assertEquals(new TCDURI("tcd:publication[5]/publication"), withoutIds);
        assertNotEquals(TCDURI.NULL_URI, withoutIds);
    }

    @Test
    void fileUtilsCopyReadWriteAndRemove() throws Exception {
        File source = new File(folder.toFile(), "in/a.txt");
        FileUtils.writeFile(source, "alpha");
        FileUtils.copyFolder(source.getParent(), folder.resolve("out/deep").toString());
        File copy = folder.resolve("out/deep/a.txt").toFile();
        assertEquals("alpha", FileUtils.readFile(copy));

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement("root")).setTextContent("\u00e9");
        File xml = folder.resolve("out/doc.xml").toFile();
        FileUtils.writeDocument(document, xml);
        assertTrue(FileUtils.readUTF8File(xml).endsWith("<root>\u00e9</root>"));

        FileUtils.removeFolder(folder.resolve("out").toString());
        assertFalse(copy.exists() || xml.getParentFile().exists());
    }

    @Test
    void fileUtilsWritesToABareFileNameInTheWorkingFolder() throws Exception {
        File source = folder.resolve("a.txt").toFile();
        FileUtils.writeFile(source, "alpha");
        File copy = new File("fileutils-bare-copy.txt");
        File xml = new File("fileutils-bare-doc.xml");
        try {
            FileUtils.copy(source.getPath(), copy.getPath(), true);
            assertEquals("alpha", FileUtils.readFile(copy));
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement("root"));
            FileUtils.writeDocument(document, xml);
            assertTrue(xml.isFile());
        } finally {
            Files.deleteIfExists(copy.toPath());
            Files.deleteIfExists(xml.toPath());
        }
    }

    @Test
    void fileLockMakesASecondLockerWait() throws Exception {
        File file = folder.resolve("locked").toFile();
        long lock = FileLockManager.getInstance().lock(file);
        CompletableFuture<Long> second = CompletableFuture.supplyAsync(() -> FileLockManager.getInstance().lock(file));
        assertThrows(TimeoutException.class, () -> second.get(200, TimeUnit.MILLISECONDS));
        FileLockManager.getInstance().unlock(file, lock);
        FileLockManager.getInstance().unlock(file, second.get(5, TimeUnit.SECONDS));
    }

    @Test
    void jaxbUtilMarshalsAndUnmarshals() throws Exception {
        State state = new State();
        state.name = "deployer";
        state.count = 3;
        File file = folder.resolve("state.xml").toFile();
        JAXBUtil.marshalToFile(state, file);
        State read = JAXBUtil.unmarshalFromFile(State.class, file);
        assertEquals("deployer", read.name);
        assertEquals(3, read.count);

        State fromString = (State) JAXBUtil.unmarshalFromString(State.class, JAXBUtil.marshalToString(state));
        assertEquals("deployer", fromString.name);
        assertNull(JAXBUtil.unmarshalFromString(State.class, "<state>"));

        // A failed marshal releases the file for the next writer.
        assertThrows(JAXBException.class, () -> JAXBUtil.marshalToFile(new Object(), file));
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> JAXBUtil.marshalToFile(state, file));
    }

    @Test
    void objectSizeCountsSharedObjectsOnce() {
        int[] numbers = new int[10];
        int arraySize = ObjectSize.sizeof(numbers);
        int alignedHeader = ObjectSize.SIZE_ARRAY_OBJECT == 12 ? 16 : 24;
        assertEquals(alignedHeader + 40, arraySize);
        assertEquals(ObjectSize.sizeof(new Object[2]) + arraySize, ObjectSize.sizeof(new Object[] {numbers, numbers}));
    }

    @Test
    void arrayHelpersAndExtensionFilter() {
        Integer[] joined = ArrayUtils.concat(new Integer[] {1, 2}, new Integer[] {3});
        assertArrayEquals(new Integer[] {1, 2, 3}, joined);

        ArrayIterator iterator = new ArrayIterator(joined);
        assertEquals(1, iterator.next());
        iterator.next();
        iterator.next();
        assertFalse(iterator.hasNext());
        assertThrows(NoSuchElementException.class, iterator::next);

        FileExtensionFilter filter = new FileExtensionFilter(".xml");
        assertTrue(filter.accept(folder.toFile(), "conf.xml"));
        assertFalse(filter.accept(folder.toFile(), "conf.txt"));
        assertTrue(filter.accept(folder.toFile()));
    }

    @Test
    void trackExceptionKeepsMessageAndCause() {
        IllegalStateException cause = new IllegalStateException("queue full");
        TrackException exception = new TrackException("tracking failed", cause);
        assertEquals("tracking failed", exception.getMessage());
        assertSame(cause, exception.getCause());
    }

    @Test
    void manifestCreatorWritesTheVersionOfTheVersionFile() throws Exception {
        Path versionFile = folder.resolve("commver.txt");
        Files.writeString(versionFile, "\n#define COMMON_FILEVERSION 7.1.0\n");
        Path manifest = folder.resolve("manifest.mf");
        ManifestCreator.main(new String[] {versionFile.toString(), manifest.toString()});
        assertEquals("TDS-PS-version: 7.1.0", Files.readString(manifest));
    }
}
