/*
 * Lists the kinds of map event, each with a Persian display title and three style strings for
 * drawing the event as a point, a line or a polygon. The style strings are semicolon-separated
 * property:value pairs. A point style names an icon asset and a size. A line style sets colour,
 * cap, width, usually opacity, and a 4,2 dash pattern. A polygon style sets a fill colour at 0.3
 * opacity.
 */
package app.model2;

/**
 * The first four construction constants use the same construction icon, and RoadOpening and
 * ConstructionOperations have identical styles. WayBlocked, ReligiousBoards and Parade share the
 * blocked icon, and their line styles set no opacity. Warning and Accident share the alert icon
 * and differ only in colour.
 */
public enum EventType {

    /**
     * ***********************************
     * عملیات عمرانی
     * ***********************************
     */

    //باز شدن جاده
    RoadOpening("افتتاح مسیر", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#EF6C00; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#EF6C00; polygon-opacity:0.3;"),

    //عملیات ساختمانی
    ConstructionOperations("عملیات ساختمانی", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#EF6C00; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#EF6C00; polygon-opacity:0.3;"),

    //عملیات راه سازی
    RoadBuildingOperations("عملیات راه‌سازی", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#FB8C00; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#FB8C00; polygon-opacity:0.3;"),

    //عملیات حفاری
    DrillingOperations("عملیات حفاری", "point-file: url('//assets/icons/event_construction.png'); point-size:12;", "line-fill:#FFA726; line-cap:round; line-width:2; line-opacity:0.8; line-dasharray:4,2;", "polygon-fill:#FFA726; polygon-opacity:0.3;"),

    //مسیر مسدود است
    WayBlocked("مسیر مسدود است", "point-file: url('//assets/icons/event_blocked.png'); point-size:12;", "line-fill:#666666; line-cap:round; line-width:2; line-dasharray:4,2;", "polygon-fill:#666666; polygon-opacity:0.3;"),


    /**
     * ***********************************
     *  هشدار
     * ***********************************
     */

    //هشدار
    Warning("هشدار", "point-file: url('//assets/icons/event_alert.png'); point-size:10;", "line-fill:#FF3D00; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF3D00; polygon-opacity:0.3;"),

    /**
     * ***********************************
     * مسیر هیئت‌های مذهبی
     * ***********************************
     */

    ReligiousBoards("مسیر هیئت‌های مذهبی ", "point-file: url('//assets/icons/event_blocked.png'); point-size:10;", "line-fill:#263238; line-cap:round; line-width:2; line-dasharray:4,2;", "polygon-fill:#263238; polygon-opacity:0.3;"),


    /**
     * ***********************************
     * مسیر راهپیمایی
     * ***********************************
     */

    Parade("مسیر راهپیمایی", "point-file: url('//assets/icons/event_blocked.png'); point-size:10;", "line-fill:#8E24AA; line-cap:round; line-width:2; line-dasharray:4,2;", "polygon-fill:#8E24AA; polygon-opacity:0.3;"),


    /**
     * ***********************************
     *  حادثه
     * ***********************************
     */

    //حادثه
    Accident("حادثه", "point-file: url('//assets/icons/event_alert.png'); point-size:10;", "line-fill:#F4511E; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#F4511E; polygon-opacity:0.3;"),

    /**
     * ***********************************
     *  Spacial Events
     * ***********************************
     */
    SpacialEventGreen("", "point-file: url('//assets/icons/event_spacial_green.png'); point-size:10;", "line-fill:#00FF00; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#00FF00; polygon-opacity:0.3;"),
    /**
     * Like the green constant, the special events have empty titles, so getTitle returns "" for
     * them; they differ from one another only in icon file and colour.
     */
    SpacialEventRed("", "point-file: url('//assets/icons/event_spacial_red.png'); point-size:10;", "line-fill:#FF003B; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF003B; polygon-opacity:0.3;"),
    SpacialEventPurple("", "point-file: url('//assets/icons/event_spacial_purple.png'); point-size:10;", "line-fill:#FF0090; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FF0090; polygon-opacity:0.3;"),
    SpacialEventOrange("", "point-file: url('//assets/icons/event_spacial_orange.png'); point-size:10;", "line-fill:#FFB400; line-cap:round; line-width:2; line-opacity:0.6; line-dasharray:4,2;", "polygon-fill:#FFB400; polygon-opacity:0.3;"),

    /**
     * Every string is empty here, so all four getters return "" rather than null for CustomType.
     */
    CustomType("", "", "", "");

    /**
     * Set once in the constructor and never changed, because the enum has no setters.
     */
    private String title;
    private String pointStyle;
    private String lineStyle;
    private String polygonStyle;


    /**
     * The third parameter is named lineString but is stored in lineStyle. The argument order is
     * title, point, line and polygon, which matches every constant above.
     */
    EventType(String title, String pointStyle, String lineString, String polygonStyle) {
        this.title = title;
        this.pointStyle = pointStyle;
        this.lineStyle = lineString;
        this.polygonStyle = polygonStyle;
    }

    public String getLineStyle() {
        return lineStyle;
    }

    public String getPointStyle() {
        return pointStyle;
    }

    public String getPolygonStyle() {
        return polygonStyle;
    }

    public String getTitle() {
        return title;
    }


}
