// Stand-in for the API server's module/method interface (the server can't be had): which part of
// ApiServer answers each module/method that the app sends, and the answer's wrapping.
package server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.ApiServer.Reply;
import server.ApiServer.Request;

/**
 * Joins the request's module and method as "module/method" and hands each known pair to the
 * ApiServer's Accounts, Places, Transit or Media part, which builds the reply; several pairs share
 * one handler, told apart by the method name or a boolean argument, and any other pair gets an
 * empty 404. The helpers wrap replies in JSON under the request's resName, "res" when it is
 * absent: ok puts error 0 beside the data, error puts the given code, a one-line message list and
 * an empty data object. obj builds these objects from alternating keys and values, keeping their
 * order.
 */
final class Api {

    private Api() {
    }

    static Reply call(ApiServer s, String module, String method, Request r) {
        Accounts a = s.accounts;
        Places p = s.places;
        Transit t = s.transit;
        switch (module + "/" + method) {
            // start, settings and background services
            case "ConfigsData/getBaseUrls": return s.media.baseUrls(r);
            case "NativeV5/ping": return ok(r, "online");
            case "NativeV5/getInfo":
            case "NativeV5/odLocation":
            case "NativeV5/odMatrix":
            case "NativeV5/navigatorStatus":
            case "NativeV5/navigatorPosition":
            case "Comments/saveComment": return p.record(method, r);
            case "ZurichMobileV10/getPlugin": return s.media.plugins();
            case "NativeV5/getDynamicMenu": return p.dynamicMenu();
            // account
            case "ZurichMobileV10/registerDevice": return a.registerDevice(r);
            case "ZurichMobileV10/login": return a.login(r);
            case "ZurichMobileV10/confirmToken": return a.confirmToken(r);
            case "ZurichMobileV10/logout": return a.logout(r);
            case "ZurichMobileV10/profile": return a.profile(r);
            case "ZurichMobileV10/Report": return a.report(r);
            case "ZurichMobileV10/profileAvatar": return a.avatar(r);
            case "LeaderBoard/leaderBoard": return a.leaderBoard(r);
            case "ZurichMobileV10/historyLog": return a.historyLog(r);
            case "ZurichMobileV10/command": return a.commands(r);
            case "ZurichMobileV10/confirmCommand": return a.confirmCommand(r);
            case "ZurichMobileV10/sendToken": return a.sendToken(r);
            case "ZurichMobileV10/updateToken": return a.updateToken(r);
            // where-is
            case "ZurichMobileV10/requestCode": return a.requestCode(r);
            case "ZurichMobileV10/addPlayer": return a.addPlayer(r);
            case "ZurichMobileV10/respond": return a.respond(r);
            case "ZurichMobileV10/requestLocation": return a.requestLocation(r);
            case "ZurichMobileV10/unfollowPlayer": return a.unfollow(r, false);
            case "ZurichMobileV10/removeFollower": return a.unfollow(r, true);
            case "ZurichMobileV10/sendWhereIs":
            case "ZurichMobileV10/sendLocation": return a.sendLocation(r);
            // places, contributions and reviews
            case "ZurichMobileV10/getPoiDetail": return p.detail(r);
            case "NativeV5/findRoad": return p.findRoad(r);
            case "ZurichMobileV10/addPoint": return p.addPoint(r, false);
            case "ZurichMobileV10/editPoint": return p.addPoint(r, true);
            case "ZurichMobileV10/DeletePoint": return p.deletePoint(r);
            case "ZurichMobileV10/validatePoint": return p.validate(r, true);
            case "ZurichMobileV10/notknow": return p.validate(r, false);
            case "ZurichMobileV10/impact": return p.impact(r);
            case "ZurichMobileV10/check_violation": return p.record(method, r);
            case "ZurichMobileV10/getPacks": return p.packs(r);
            case "ZurichMobileV10/playerValidateAndNotKnow": return p.validations(r);
            case "ZurichMobileV10/rate": return p.rate(r);
            case "ZurichMobileV10/uploadImage": return p.uploadImage(r);
            case "ZurichMobileV10/reportPointError": return p.reportPointError(r);
            case "ZurichMobileV10/reportRoadError": return p.reportRoadError(r);
            case "ZurichMobileV10/sendDescription":
            case "ZurichMobileV10/reportGps": return p.recordTrue(method, r);
            case "ZurichMobileV10/getPointErrorReviews": return p.pointErrors(r, true);
            case "ZurichMobileV10/getPointErrors": return p.pointErrors(r, false);
            case "ZurichMobileV10/getRoadErrorReviews": return p.roadReviews(r);
            case "ZurichMobileV10/submitReview": return p.review(r, "pointErrorId");
            case "ZurichMobileV10/sendReviewStatus": return p.review(r, "reviewId");
            case "ZurichMobileV10/getGraveYard": return p.graves(r);
            // layers
            case "NativeV5/getColors": return t.trafficColors();
            case "NativeV5/getOnlineLayer": return p.onlineLayer(r);
            case "NativeV5/getActiveImage": return p.cameras(r);
            case "NativeV5/getCameraImage": return p.cameraImage(r);
            case "NativeV5/getLayerPoints": return p.layerPoints(r);
            // routing and public transport
            case "NativeV5/getCarRoute":
            case "NativeV5/getWalkRoute":
            case "NativeV5/getBicycleRoute": return t.route(r, method);
            case "NativeV5/getTaxiRoute": return t.taxiRoute(r);
            case "NativeV5/getBusRoute": return t.transitRoute(r, false);
            case "NativeV5/getHybridRoute": return t.transitRoute(r, true);
            case "NativeV5/getStation": return t.station(r);
            case "NativeV5/getMetroArrival": return t.metroArrival(r);
            case "NativeV5/getBusLocations": return t.busLocations(r);
            default: return Reply.status(404);
        }
    }

    /** An object from key, value pairs (values may be null). */
    static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put((String) keyValues[i], keyValues[i + 1]);
        return map;
    }

    /** The answer under the request's resName ("res" when none): {error: 0, data: ...}. */
    static Reply ok(Request r, Object data) {
        return Reply.json(obj(r.get("resName", "res"), obj("error", 0, "data", data)));
    }

    /** A refused request: a negative error code and a message for the user. */
    static Reply error(Request r, int code, String message) {
        return Reply.json(obj(r.get("resName", "res"), obj("error", code, "message", List.of(obj("text", message)), "data", obj())));
    }
}
