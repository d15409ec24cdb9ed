/*
 * Marker layer that serves as the data source for event markers and, as a VectorElementFilter,
 * turns a click on an event point into an event detail view on the activity. The clicked element's
 * Title, Description and Type metadata are read on the UI thread, and getEventIcon maps the Type
 * to a drawable.
 */
package app.layers;

import android.content.Context;

import com.rallevia.vectorelements.Point;
import com.rallevia.vectorelements.VectorElement;

import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.model2.EventType;

import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

public class EventClickLayer extends MarkerLayer implements VectorElementFilter {

    public final Context context;

    public EventClickLayer(Context context) {
        super(MapView.webMercatorProjection);
        this.context = context;
    }

    @Override
    public boolean accept(VectorElement vectorElement) {
        // Only Point elements tagged EventLayer, in any letter case, are claimed; the context must
        // be a MainActivity2 for the cast to succeed.
        if (vectorElement instanceof Point && vectorElement.getMetaDataElement("__class_name").getString().equalsIgnoreCase("EventLayer")) {
            ((MainActivity2) (context)).runOnUiThread(() -> showEventDetail(vectorElement));
            return true;
        }
        return false;
    }

    /**
     * Groups event types onto shared drawables, e.g. Parade and WayBlocked both give
     * event_blocked; a type with no case yields 0.
     */
    public final int getEventIcon(EventType eventType) {
        switch (eventType) {
            case RoadBuildingOperations:
            case ConstructionOperations:
            case DrillingOperations:
                return R.drawable.event_construction;
            case WayBlocked:
            case Parade:
            case ReligiousBoards:
                return R.drawable.event_blocked;
            case Accident:
            case Warning:
                return R.drawable.event_alert;
            case SpacialEventRed: {
                return R.drawable.event_spacial_red;
            }
            case SpacialEventOrange: {
                return R.drawable.event_spacial_orange;
            }
            case SpacialEventGreen: {
                return R.drawable.event_spacial_green;
            }
            case SpacialEventPurple: {
                return R.drawable.event_spacial_purple;
            }
        }
        return 0;
    }

    /**
     * EventType.valueOf needs the Type metadata to match a constant name exactly, otherwise it
     * throws IllegalArgumentException on the UI thread.
     */
    private void showEventDetail(VectorElement vectorElement) {
        ((MainActivity2) (context)).showEventDetail(
                vectorElement.getMetaDataElement("Title").getString(),
                vectorElement.getMetaDataElement("Description").getString(),
                getEventIcon(EventType.valueOf(vectorElement.getMetaDataElement("Type").getString())),
                vectorElement.getGeometry().getCenterPos()
        );

    }
}
