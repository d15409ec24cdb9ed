/*
 * Common contract for one displayable step of a route, covering instruction text, map lines and
 * markers, icon, color, prices, travel time and station count.
 */
package app.instruction;

import com.rallevia.vectorelements.Line;
import com.rallevia.vectorelements.Marker;

import java.util.List;

import app.routing.PriceItem2;

public interface RouteSection2 {

    String getInstruction();

    List<Marker> getMarkers();

    List<PriceItem2> getPrices();

    Line getShadowLine();

    double getTravelTime();

    int getStationCount();

    Line getHighlightLine();

    int getIcon();

    Line getLine();

    Line getOutlineLine();

    Line getSecondaryLine();

    int getColor3();

}
