/*
 * Puts a RoadSegment into an Intent extra, writes the Intent to a Parcel and reads it back, the
 * same round trip as when the report form is started. The copy that comes back must keep its id,
 * highway and one-way flag, and must give the never-set bridge flag as 0. It must also report a
 * name. A road named with the road_no_name string must not.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.map.traffic.mashhad.R;

/**
 * The road error report gets its road as the "road" extra: its one-way flag survives the trip and a
 * flag the road did not have arrives as 0; a road named with the no-name text counts as unnamed.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadSegmentTest {

    @Test
    public void roadTravelsToTheReportForm() {
        Context context = RuntimeEnvironment.getApplication();
        RoadSegment road = new RoadSegment();
        road.id = 42;
        road.name = "بلوار احمدآباد";
        road.highway = "primary";
        road.oneway = 1;

        Intent intent = new Intent().putExtra("road", road);
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read has to start from position 0; without the rewind, createFromParcel would begin
        // at the end of the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras need a class loader that can load RoadSegment before getParcelable can
        // unparcel it.
        received.setExtrasClassLoader(RoadSegment.class.getClassLoader());
        RoadSegment got = received.getExtras().getParcelable("road");

        assertEquals(42, got.id);
        assertEquals("primary", got.highway);
        // oneway and bridge are Short fields; comparing against Short.valueOf keeps
        // assertEquals(Object, Object) from comparing against a boxed Integer.
        assertEquals(Short.valueOf((short) 1), got.oneway);
        assertEquals(Short.valueOf((short) 0), got.bridge);
        assertTrue(got.hasName(context));

        RoadSegment unnamed = new RoadSegment();
        unnamed.name = context.getString(R.string.road_no_name);
        assertFalse(unnamed.hasName(context));
    }
}
