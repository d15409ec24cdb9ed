/*
 * Checks TravelStorage on the app context. Finished Travel objects come back in the order they
 * were added, and reading them clears them. The last journey position reads as 0/0 with provider
 * "MJ" before anything is saved. Once saved, it reads back with exact coordinates and its
 * provider.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Trip detection keeps its finished trips and its last positions in TravelStorage until they are
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelStorageTest {

    private final TravelStorage storage = new TravelStorage(RuntimeEnvironment.getApplication());

    /** Finished trips are kept in order and handed out once: reading them empties the list. */
    @Test
    public void tripsAreReadOnce() {
        Travel first = new Travel();
        first.name = "Point (59.580000 36.300000)";
        first.note = "Point (59.610000 36.290000)";
        first.duration = 1800;
        storage.addTravel(first);
        Travel second = new Travel();
        // The second trip starts where the first ended; only its name is set, and its other fields
        // keep their defaults.
        second.name = first.note;
        storage.addTravel(second);

        List<Travel> travels = storage.getTravels();
        assertEquals(2, travels.size());
        assertEquals("Point (59.610000 36.290000)", travels.get(0).note);
        assertEquals(1800, travels.get(0).duration);
        assertEquals(first.note, travels.get(1).name);
        // A second getTravels returns nothing, which shows that the first read removed the trips.
        assertTrue(storage.getTravels().isEmpty());
    }

    /** A position never saved reads as 0/0 (what CoreService takes for "none yet"); a saved one keeps every digit. */
    @Test
    public void savedPositionKeepsFullPrecision() {
        Location none = storage.getLastJourney();
        assertEquals(0, none.getLatitude(), 0);
        assertEquals(0, none.getLongitude(), 0);
        assertEquals("MJ", none.getProvider());

        Location location = new Location("gps");
        location.setLatitude(36.300312345678);
        location.setLongitude(59.580876543219);
        storage.saveLastJourney(location);

        Location read = storage.getLastJourney();
        // The delta is 0, so the stored value has to round-trip exactly, not just to a few
        // decimals.
        assertEquals(36.300312345678, read.getLatitude(), 0);
        assertEquals(59.580876543219, read.getLongitude(), 0);
        assertEquals("gps", read.getProvider());
    }
}
