/*
 * Holds the base URLs for car, bus, bicycle and walk routing and for traffic in one shared
 * instance kept in a static field. Callers go through update, which creates the instance on its
 * first call and changes it in place afterwards, and then read each URL through its getter. Every
 * URL is checked with Android's URLUtil.isValidUrl before it is stored.
 */
package app.model2;

import android.webkit.URLUtil;

public class BaseUrlConfigs {
    /**
     * Stays null until the first update call; because it is public, it can also be read or
     * replaced without going through update.
     */
    public static BaseUrlConfigs baseUrlConfigs ;
    private String carRoutingBaseUrl ;
    private String busRoutingBaseUrl ;
    private String bicycleRoutingBaseUrl ;
    private String trafficBaseUrl ;
    private String walkRoutingBaseUrl ;

    /**
     * Private, so instances come only from update; any argument that fails the URL check is stored
     * as null, so each getter may return null.
     */
    private BaseUrlConfigs(String carRoutingBaseUrl, String busRoutingBaseUrl, String bicycleRoutingBaseUrl, String trafficBaseUrl, String walkRoutingBaseUrl) {
        this.carRoutingBaseUrl = URLUtil.isValidUrl(carRoutingBaseUrl) ? carRoutingBaseUrl : null;
        this.busRoutingBaseUrl = URLUtil.isValidUrl(busRoutingBaseUrl) ? busRoutingBaseUrl : null;
        this.bicycleRoutingBaseUrl = URLUtil.isValidUrl(bicycleRoutingBaseUrl) ? bicycleRoutingBaseUrl : null;
        this.trafficBaseUrl = URLUtil.isValidUrl(trafficBaseUrl) ? trafficBaseUrl : null;
        this.walkRoutingBaseUrl = URLUtil.isValidUrl(walkRoutingBaseUrl) ? walkRoutingBaseUrl : null;
    }

    public static BaseUrlConfigs update(String carRoutingBaseUrl, String busRoutingBaseUrl, String bicycleRoutingBaseUrl, String trafficBaseUrl, String walkRoutingBaseUrl){
        if (baseUrlConfigs==null){
            baseUrlConfigs = new BaseUrlConfigs(carRoutingBaseUrl, busRoutingBaseUrl, bicycleRoutingBaseUrl, trafficBaseUrl, walkRoutingBaseUrl);
        }else {
            baseUrlConfigs.carRoutingBaseUrl = URLUtil.isValidUrl(carRoutingBaseUrl) ? carRoutingBaseUrl : baseUrlConfigs.carRoutingBaseUrl;
            baseUrlConfigs.busRoutingBaseUrl = URLUtil.isValidUrl(busRoutingBaseUrl) ? busRoutingBaseUrl : baseUrlConfigs.busRoutingBaseUrl;
            baseUrlConfigs.bicycleRoutingBaseUrl = URLUtil.isValidUrl(bicycleRoutingBaseUrl) ? bicycleRoutingBaseUrl : baseUrlConfigs.bicycleRoutingBaseUrl;
            baseUrlConfigs.trafficBaseUrl = URLUtil.isValidUrl(trafficBaseUrl) ? trafficBaseUrl : baseUrlConfigs.trafficBaseUrl;
            baseUrlConfigs.walkRoutingBaseUrl = URLUtil.isValidUrl(walkRoutingBaseUrl) ? walkRoutingBaseUrl : baseUrlConfigs.walkRoutingBaseUrl;
        }
        return baseUrlConfigs;
    }

    public String getBicycleRoutingBaseUrl() {
        return bicycleRoutingBaseUrl;
    }

    public String getBusRoutingBaseUrl() {
        return busRoutingBaseUrl;
    }

    public String getCarRoutingBaseUrl() {
        return carRoutingBaseUrl;
    }

    public String getTrafficBaseUrl() {
        return trafficBaseUrl;
    }

    public String getWalkRoutingBaseUrl() {
        return walkRoutingBaseUrl;
    }
}
