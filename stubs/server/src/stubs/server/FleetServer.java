/*
 * Stand-in for the fleet server that the app talks to (it cannot be had here): the JDK's
 * HTTP server on 127.0.0.1:80, answering each /jsp/android_*.jsp endpoint that the app
 * calls from fleet.json and the request. Host names are pointed at it by stubs/hosts.
 * The GCM ids and notification choices that the app stores are kept in maps that are
 * published as the system properties "fleet.server.gcm" and "fleet.server.notify", so
 * that tests in any class loader can read them.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FleetServer {
    private static HttpServer server;

    private final Fleet fleet = Fleet.load();
    private final Map<String, String> gcmIds = new ConcurrentHashMap<String, String>();
    private final Map<String, String> notify = new ConcurrentHashMap<String, String>();

    /** Starts the server once per JVM. */
    public static synchronized void startOnce() throws IOException {
        if (server != null) {
            return;
        }
        FleetServer fleetServer = new FleetServer();
        System.getProperties().put("fleet.server.gcm", fleetServer.gcmIds);
        System.getProperties().put("fleet.server.notify", fleetServer.notify);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/jsp/", fleetServer::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Object answer;
        try {
            answer = answer(endpoint, p, System.currentTimeMillis());
        } catch (RuntimeException e) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    Object answer(String endpoint, Map<String, String> p, long now) {
        switch (endpoint) {
            case "android_Login.jsp":
                return login(p.get("sUsername"), p.get("sPassword"), now);
            case "android_Dashboard.jsp":
                return vehicleMap(fleet.user(p.get("UserId")), p, now);
            case "android_FindVehicle.jsp":
                return findVehicle(p.get("userId"));
            case "android_VehicleLocation.jsp":
                return vehicleLocation(fleet.vehicle(p.get("vehicle_id")), now);
            case "android_DropDown.jsp":
                return dropDown(fleet.user(p.get("UserId")), p);
            case "android_LiveTrackingTooltip.jsp":
                return liveTooltip(fleet.vehicle(p.get("sVehicleId")), p, now);
            case "android_Playback.jsp":
                return playback(fleet.vehicle(p.get("sVehId")), p.get("sStartDateTime"), p.get("sEndDateTime"), now);
            case "android_PlaybackTooltip.jsp":
                return playbackTooltip(p);
            case "android_StoreGCMRegId.jsp":
                gcmIds.put(p.get("userId"), p.get("GCMRegId"));
                return status("Registered");
            case "android_DeleteGCMRegId.jsp":
                gcmIds.remove(p.get("userId"), p.get("GCMRegId"));
                return status("Deleted");
            case "android_OnOffNotification.jsp":
                notify.put(p.get("userId"), p.get("sOnOff"));
                return status("Updated");
            default:
                return null;
        }
    }

    private static Map<String, String> status(String status) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Status", status);
        return map;
    }

    private Object login(String userName, String password, long now) {
        for (Fleet.User user : fleet.users) {
            if (user.userName.equals(userName) && user.password.equals(password)) {
                return vehicleMap(user, new HashMap<String, String>(), now);
            }
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("0", status("Invalid Username or Password"));
        return map;
    }

    /** The user's vehicles, filtered by the comma lists sCompanyId, sLocationId or sVehicleId. */
    private Map<String, Map<String, String>> vehicleMap(Fleet.User user, Map<String, String> p, long now) {
        List<Fleet.Vehicle> list = new ArrayList<Fleet.Vehicle>();
        for (Fleet.Vehicle v : fleet.vehiclesOf(user)) {
            if (in(p.get("sCompanyId"), fleet.companyOf(v)) && in(p.get("sLocationId"), v.branchId)
                    && in(p.get("sVehicleId"), v.id)) {
                list.add(v);
            }
        }
        Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> userEntry = new LinkedHashMap<String, String>();
        userEntry.put("userId", user.userId);
        userEntry.put("sTimeFormat", user.timeFormat);
        map.put("userId", userEntry);
        for (int i = 0; i < list.size(); i++) {
            Fleet.Vehicle v = list.get(i);
            Fleet.Position last = fleet.last(v, now);
            Map<String, String> e = new LinkedHashMap<String, String>();
            if (i == 0) {
                e.put("counter", "" + list.size());
            }
            e.put("VEHICLE_ID", v.id);
            e.put("VEHICLE_NUMBER", v.number);
            e.put("LAT", last == null ? "0.0" : "" + last.lat);
            e.put("LON", last == null ? "0.0" : "" + last.lon);
            e.put("SPEED", last == null ? "0" : "" + last.speed);
            if (last != null) {
                StringBuilder io = new StringBuilder();
                for (Map.Entry<String, String> port : last.io.entrySet()) {
                    io.append(io.length() == 0 ? "" : ",").append(port.getKey()).append('=').append(port.getValue());
                }
                e.put("IOVALUE", io.toString());
            }
            e.put("IGNITIONPORT", v.ignitionPort);
            e.put("CONT_DATA_RECEIVED_TIME", "" + fleet.inactive(v, now));
            e.put("IDEL_STATUS", "" + fleet.idle(v, now));
            e.put("ACPORT", v.acPort);
            e.put("FUELPORT", v.fuelPort);
            e.put("TANKPORT", v.tankPort);
            e.put("DOORPORT", v.doorPort);
            e.put("POWERPORT", v.powerPort);
            map.put("" + i, e);
        }
        if (list.isEmpty()) {
            map.put("0", new LinkedHashMap<String, String>(Map.of("counter", "0")));
        }
        return map;
    }

    private static boolean in(String commaList, String id) {
        return commaList == null || Arrays.asList(commaList.split(",")).contains(id);
    }

    private Object findVehicle(String userId) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Fleet.Vehicle v : fleet.vehiclesOf(fleet.user(userId))) {
            Map<String, String> e = new LinkedHashMap<String, String>();
            e.put("VEHICLE_ID", v.id);
            e.put("VEHICLE_NUMBER", v.number);
            list.add(e);
        }
        return list;
    }

    private Object vehicleLocation(Fleet.Vehicle v, long now) {
        Fleet.Position last = fleet.last(v, now);
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Location", last == null ? "" : fleet.nearest(last.lat, last.lon).name);
        map.put("Latitude", last == null ? "0.0" : "" + last.lat);
        map.put("Longitude", last == null ? "0.0" : "" + last.lon);
        map.put("Status", fleet.status(v, now));
        map.put("DataRecievTime", last == null ? "" : Fleet.dateTime(last.time));
        return map;
    }

    /** "0": the user's companies; "1": branches of the chosen companies; "2": vehicles of the chosen branches or companies. */
    private Object dropDown(Fleet.User user, Map<String, String> p) {
        String companies = p.get("sCompanyId"), locations = p.get("sLocationId");
        Map<String, String> comp = new LinkedHashMap<String, String>(), branch = new LinkedHashMap<String, String>(),
                veh = new LinkedHashMap<String, String>();
        for (Fleet.Company c : fleet.companies) {
            if (user.companies.contains(c.id)) {
                comp.put("" + comp.size(), c.id + "," + c.name);
            }
        }
        for (Fleet.Branch b : fleet.branches) {
            if (user.companies.contains(b.companyId) && in(companies, b.companyId)) {
                branch.put("" + branch.size(), b.id + "," + b.name);
            }
        }
        for (Fleet.Vehicle v : fleet.vehiclesOf(user)) {
            if (in(companies, fleet.companyOf(v)) && in(locations, v.branchId)) {
                veh.put("" + veh.size(), v.id + "," + v.number);
            }
        }
        if (branch.isEmpty()) {
            branch.put("0", "NoBranchFound");
        }
        if (veh.isEmpty()) {
            veh.put("0", "NoVehicleFound");
        }
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("0", comp);
        map.put("1", branch);
        map.put("2", veh);
        return map;
    }

    /** The vehicle's last position, its ports and the figures of its positions of today. */
    private Object liveTooltip(Fleet.Vehicle v, Map<String, String> p, long now) {
        Fleet.Position last = fleet.last(v, now);
        Map<String, String> t = new LinkedHashMap<String, String>();
        long midnight = Fleet.when("0d 00:00", now);
        t.put("CURRENTDATE", new SimpleDateFormat("dd-MM-yyyy").format(midnight));
        t.put("VEHICLE_RUNNING_STATUS", "" + p.get("sVehicleRunningStatus"));
        t.put("VEHICLE_NUMBER", v.number);
        t.put("VEHICLE_NAME", v.name);
        t.put("DRIVER_NAME", v.driver);
        t.put("REVERSEGEOCODE", v.geocode);
        t.put("IGNITION_PORT", v.ignitionPort);
        t.put("IGNITION_PORT_STATUS", "" + !"0".equals(v.ignitionPort));
        t.put("DATATIME", last == null ? "-" : Fleet.dateTime(last.time));
        t.put("UPDATE_TIME", last == null ? "-" : Fleet.dateTime(last.time));
        t.put("LAT", last == null ? "0.0" : "" + last.lat);
        t.put("LON", last == null ? "0.0" : "" + last.lon);
        t.put("VEHICLE_LOCATION", last == null ? "-" : fleet.nearest(last.lat, last.lon).name);
        t.put("CURRENTSPEED", last == null ? "0" : "" + last.speed);
        t.put("ODOMETER", "0.0");
        t.put("STOPSINCE", "0");
        if (last != null) {
            if (!"0".equals(v.ignitionPort)) {
                t.put("IGNITION_VALUE", last.io(v.ignitionPort));
            }
            String[][] ports = {{"POWER_VALUE", v.powerPort}, {"AC_VALUE", v.acPort}, {"DOOR_VALUE", v.doorPort},
                    {"TANK_VALUE", v.tankPort}, {"FUEL_VALUE", v.fuelPort}};
            for (String[] port : ports) {
                if (!"0".equals(port[1])) {
                    t.put(port[0], last.io(port[1]));
                }
            }
            if (last.io.containsKey("GPS")) {
                t.put("GPS_STATUS", last.io("GPS"));
            }
            Fleet.Trip all = new Fleet.Trip();
            all.points.addAll(fleet.positions(v, now));
            t.put("ODOMETER", String.format("%.1f", v.odometer + all.km()));
        }
        List<Fleet.Position> today = last == null ? new ArrayList<Fleet.Position>()
                : fleet.between(v, midnight, now, now);
        double totalKm = 0;
        long totalMillis = 0, parkMillis = 0;
        int totalMax = 0;
        Fleet.Trip lastTrip = null;
        if (!today.isEmpty()) {
            Fleet.Journey j = fleet.journey(v, today);
            for (Fleet.Trip trip : j.trips) {
                totalKm += trip.km();
                totalMillis += trip.millis();
                totalMax = Math.max(totalMax, trip.maxSpeed());
                lastTrip = trip;
            }
            for (Fleet.Stop stop : j.stops) {
                parkMillis += stop.departure.time - stop.arrival.time;
            }
            if (!j.endsMoving && !j.trips.isEmpty()) {
                t.put("STOPSINCE", Fleet.duration(now - j.stops.get(j.stops.size() - 1).arrival.time));
            }
        }
        t.put("LASTSTOPKM", Fleet.km(lastTrip == null ? 0 : lastTrip.km()));
        t.put("LASTSTOPTIME", Fleet.duration(lastTrip == null ? 0 : lastTrip.millis()));
        t.put("LASTSTOPSPEED", lastTrip == null ? "0" : Fleet.avgSpeed(lastTrip.km(), lastTrip.millis()));
        t.put("LASTSTOP_MAXSPEED", "" + (lastTrip == null ? 0 : lastTrip.maxSpeed()));
        t.put("TOTALTRVELLEDKM", Fleet.km(totalKm));
        t.put("DRIVINGDURATION", Fleet.duration(totalMillis));
        t.put("TOTALSPEED", Fleet.avgSpeed(totalKm, totalMillis));
        t.put("TOTAL_MAXSPEED", "" + totalMax);
        t.put("TOTALSTOPDURATION", Fleet.duration(parkMillis));
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("1", t);
        return map;
    }

    /** The route between the two times, split into trips at the stops, with the figures of each stop. */
    private Object playback(Fleet.Vehicle v, String start, String end, long now) {
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        List<Fleet.Position> list;
        try {
            list = fleet.between(v, format.parse(start).getTime(), format.parse(end).getTime() + 59999L, now);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("COMPANY_ID", fleet.companyOf(v));
        m.put("VEHICLE_ID", v.id);
        m.put("VEHICLE_NO", v.number);
        m.put("VEHICLE", v.name);
        m.put("DRIVER", v.driver.split("\\|")[0]);
        m.put("GEOCODE", v.geocode);
        m.put("PowerPort", "0".equals(v.ignitionPort) ? "YES" : "NO");
        m.put("ACTIVE", fleet.inactive(v, now) ? "INACTIVE" : "ACTIVE");
        if (list.isEmpty()) {
            m.put("LATLON", "NO_DATA");
            m.put("STOPS", "NO_DATA");
            return m;
        }
        Fleet.Journey j = fleet.journey(v, list);
        List<Fleet.Trip> trips = j.trips;
        if (trips.isEmpty()) {
            Fleet.Trip standing = new Fleet.Trip();
            standing.points.addAll(list);
            trips = List.of(standing);
        }
        StringBuilder latlon = new StringBuilder(), stamp = new StringBuilder(), speed = new StringBuilder();
        for (Fleet.Trip trip : trips) {
            String sep = latlon.length() == 0 ? "" : "#";
            latlon.append(sep);
            stamp.append(sep);
            speed.append(sep);
            for (int i = 0; i < trip.points.size(); i++) {
                Fleet.Position pt = trip.points.get(i);
                String at = i == 0 ? "" : "@";
                latlon.append(at).append(pt.lat).append(',').append(pt.lon);
                stamp.append(at).append(pt.time);
                speed.append(at).append(pt.speed);
            }
        }
        m.put("LATLON", latlon.toString());
        m.put("STAMP", stamp.toString());
        m.put("SPEED", speed.toString());
        m.put("STATUS", j.trips.isEmpty() ? "BLANK" : j.endsMoving ? "TRUE" : "FALSE");
        boolean battery = list.get(0).io.containsKey("BAT"), gps = list.get(0).io.containsKey("GPS");
        m.put("ISBATTERYSTATUS", battery ? "YES" : "NO");
        m.put("ISGPSSTATUS", gps ? "YES" : "NO");
        String[] keys = {"STOPS", "FUEL", "ARRIVAL", "DEPARTURE", "LTC_PARK", "LTC_KM", "LTC_TIME", "LTC_AVG", "LTC_MAX",
                "TOTAL_KM", "TOTAL_TIME", "TOTAL_AVG", "TOTAL_MAX", "TOTAL_PARK", "BATTERY_STATUS", "GPS_STATUS"};
        Map<String, List<String>> perStop = new LinkedHashMap<String, List<String>>();
        for (String key : keys) {
            perStop.put(key, new ArrayList<String>());
        }
        double totalKm = 0;
        long totalMillis = 0, totalPark = 0;
        int totalMax = 0;
        for (int i = 0; i < j.stops.size(); i++) {
            Fleet.Stop stop = j.stops.get(i);
            Fleet.Trip trip = i == 0 ? null : j.trips.get(i - 1);
            double km = trip == null ? 0 : trip.km();
            long millis = trip == null ? 0 : trip.millis();
            int max = trip == null ? 0 : trip.maxSpeed();
            long park = stop.departure.time - stop.arrival.time;
            totalKm += km;
            totalMillis += millis;
            totalMax = Math.max(totalMax, max);
            totalPark += park;
            perStop.get("STOPS").add(stop.arrival.lat + "," + stop.arrival.lon);
            perStop.get("FUEL").add("0".equals(v.fuelPort) ? "0" : stop.arrival.io(v.fuelPort));
            perStop.get("ARRIVAL").add(format.format(stop.arrival.time));
            perStop.get("DEPARTURE").add(format.format(stop.departure.time));
            perStop.get("LTC_PARK").add(Fleet.duration(park));
            perStop.get("LTC_KM").add(Fleet.km(km));
            perStop.get("LTC_TIME").add(Fleet.duration(millis));
            perStop.get("LTC_AVG").add(Fleet.avgSpeed(km, millis));
            perStop.get("LTC_MAX").add("" + max);
            perStop.get("TOTAL_KM").add(Fleet.km(totalKm));
            perStop.get("TOTAL_TIME").add(Fleet.duration(totalMillis));
            perStop.get("TOTAL_AVG").add(Fleet.avgSpeed(totalKm, totalMillis));
            perStop.get("TOTAL_MAX").add("" + totalMax);
            perStop.get("TOTAL_PARK").add(Fleet.duration(totalPark));
            perStop.get("BATTERY_STATUS").add(stop.arrival.io("BAT"));
            perStop.get("GPS_STATUS").add(stop.arrival.io("GPS"));
        }
        for (String key : keys) {
            m.put(key, String.join("@", perStop.get(key)));
        }
        if (!battery) {
            m.put("BATTERY_STATUS", "NO_DATA");
        }
        if (!gps) {
            m.put("GPS_STATUS", "NO_DATA");
        }
        return m;
    }

    private Object playbackTooltip(Map<String, String> p) {
        double lat = Double.parseDouble(p.get("latitude")), lon = Double.parseDouble(p.get("longitude"));
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("FLAG", p.get("flag"));
        m.put("LOCATION", fleet.nearest(lat, lon).name);
        m.put("LATITUDE", "" + lat);
        m.put("LONGITUDE", "" + lon);
        return m;
    }
}
