package com.jaldeza.delivery.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.delivery.licensing.events.LicenseEventHandler;
import com.jaldeza.delivery.licensing.events.LicenseFileEvent;
import com.jaldeza.delivery.licensing.events.LicenseFileTracker;
import com.jaldeza.delivery.licensing.events.LicenseTimeEvent;
import com.jaldeza.delivery.licensing.events.LicenseTimeTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseVerifierTest {

    @TempDir
    Path folder;

    private final AtomicInteger shutdowns = new AtomicInteger();

    private LicenseVerifier configuredVerifier() throws Exception {
        Path license = folder.resolve("cd_licenses.xml");
        Files.writeString(license, "<licenses><license product=\"delivery\" expiry=\"" + LocalDate.now().plusYears(1) + "\"/></licenses>");
        LicenseVerifier verifier = new LicenseVerifier();
        verifier.configure(license.toString(), "Delivery", "delivery", "build.version", shutdowns::incrementAndGet);
        return verifier;
    }

    @Test
    void productWithoutValidLicenseIsShutDownInsteadOfRun() throws Exception {
        LicenseVerifier verifier = configuredVerifier();
        AtomicInteger runs = new AtomicInteger();
        verifier.verifyAndRun(runs::incrementAndGet);
        assertFalse(verifier.isProductEnabled());
        assertEquals(0, runs.get());
        assertEquals(1, shutdowns.get());
    }

    @Test
    void missingLicenseFileFailsConfiguration() {
        assertThrows(ConfigurationException.class, () -> new LicenseVerifier().configure(
                folder.resolve("absent.xml").toString(), "Delivery", "delivery", "build.version", shutdowns::incrementAndGet));
        assertEquals(0, shutdowns.get());
    }

    @Test
    void expiredTimeRemovedFileAndModifiedFileShutDown() throws Exception {
        LicenseVerifier verifier = configuredVerifier();
        verifier.recheckLicenseTime(new LicenseTimeEvent(Instant.now().plus(1, ChronoUnit.DAYS)));
        assertEquals(0, shutdowns.get());
        verifier.recheckLicenseTime(new LicenseTimeEvent(Instant.now().minusSeconds(1)));
        assertEquals(1, shutdowns.get());

        LicenseFileEvent modified = new LicenseFileEvent(folder.resolve("cd_licenses.xml").toUri().toURL(), LicenseFileEvent.ModificationKind.MODIFIED);
        verifier.recheckLicenseFile(modified);
        assertEquals(2, shutdowns.get());
        verifier.recheckLicenseFile(new LicenseFileEvent(modified.getLicenseUrl(), LicenseFileEvent.ModificationKind.REMOVED));
        assertEquals(3, shutdowns.get());
    }

    @Test
    void trackersFireOnFileChangeAndOnTheirInterval() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        LicenseEventHandler handler = new LicenseEventHandler() {
            public void recheckLicenseFile(LicenseFileEvent event) {
                events.add(event);
            }

            public void recheckLicenseTime(LicenseTimeEvent event) {
                events.add(event);
            }
        };
        Path license = folder.resolve("tracked.xml");
        Files.writeString(license, "<licenses/>");
        Files.setLastModifiedTime(license, FileTime.from(Instant.now().minusSeconds(60)));
        LicenseFileTracker fileTracker = LicenseFileTracker.createInstance(license.toUri().toURL(), handler, 20);
        Files.setLastModifiedTime(license, FileTime.from(Instant.now()));
        LicenseFileEvent fileEvent = (LicenseFileEvent) events.poll(5, TimeUnit.SECONDS);
        fileTracker.stop();
        assertEquals(new LicenseFileEvent(license.toUri().toURL(), LicenseFileEvent.ModificationKind.MODIFIED), fileEvent);

        Instant expiry = Instant.now().plusSeconds(60);
        LicenseTimeTracker timeTracker = LicenseTimeTracker.createInstance(expiry, handler, 20);
        LicenseTimeEvent timeEvent = (LicenseTimeEvent) events.poll(5, TimeUnit.SECONDS);
        timeTracker.stop();
        assertEquals(expiry, timeEvent.getLicenseExpiration());
    }
}
