/*
 * Stand-in fleet server's data: the users, companies, branches, places and vehicles of
 * fleet.json, with each vehicle's timed positions placed relative to the current day, and
 * what the endpoints compute from them (status, trips and stops, distances, durations).
 */
package stubs.server;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Fleet {
    int inactiveMinutes;
    int idleMinutes;
    List<User> users;
    List<Company> companies;
    List<Branch> branches;
    List<Place> places;
    List<Vehicle> vehicles;

    static class User {
        String userId, userName, password, timeFormat;
        List<String> companies;
    }

    static class Company {
        String id, name;
    }

    static class Branch {
        String id, companyId, name;
    }

    static class Place {
        String name;
        double lat, lon;
    }

    static class Vehicle {
        String id, number, name, branchId, driver;
        String ignitionPort, acPort, fuelPort, tankPort, doorPort, powerPort;
        double odometer;
        /** Where the app turns a position into a place name: "Local" (the server's names) or "Google" (the device's geocoder). */
        String geocode = "Local";
        List<String> positions;
    }

    /** One timed position: "-1d HH:mm" (a day relative to today) or "-Nm" (minutes ago). */
    static class Position {
        long time;
        double lat, lon;
        int speed;
        Map<String, String> io = new LinkedHashMap<String, String>();

        String io(String port) {
            String value = io.get(port);
            return value == null ? "0" : value;
        }
    }

    /** A stretch of travel between two stops. */
    static class Trip {
        List<Position> points = new ArrayList<Position>();

        double km() {
            double km = 0;
            for (int i = 1; i < points.size(); i++) {
                km += distanceKm(points.get(i - 1), points.get(i));
            }
            return km;
        }

        long millis() {
            return points.get(points.size() - 1).time - points.get(0).time;
        }

        int maxSpeed() {
            int max = 0;
            for (Position p : points) {
                max = Math.max(max, p.speed);
            }
            return max;
        }
    }

    /** A place where the vehicle stood: from its arrival to its departure. */
    static class Stop {
        Position arrival, departure;
    }

    /** The trips and stops of a run of positions: stops.size() == trips.size() + 1. */
    static class Journey {
        List<Trip> trips = new ArrayList<Trip>();
        List<Stop> stops = new ArrayList<Stop>();
        boolean endsMoving;
    }

    static Fleet load() {
        try (Reader reader = new InputStreamReader(Fleet.class.getResourceAsStream("/fleet.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Fleet.class);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read fleet.json", e);
        }
    }

    User user(String userId) {
        for (User u : users) {
            if (u.userId.equals(userId)) {
                return u;
            }
        }
        return null;
    }

    Vehicle vehicle(String id) {
        for (Vehicle v : vehicles) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    Branch branch(String id) {
        for (Branch b : branches) {
            if (b.id.equals(id)) {
                return b;
            }
        }
        return null;
    }

    String companyOf(Vehicle v) {
        return branch(v.branchId).companyId;
    }

    List<Vehicle> vehiclesOf(User user) {
        List<Vehicle> list = new ArrayList<Vehicle>();
        for (Vehicle v : vehicles) {
            if (user.companies.contains(companyOf(v))) {
                list.add(v);
            }
        }
        return list;
    }

    List<Position> positions(Vehicle v, long now) {
        List<Position> list = new ArrayList<Position>();
        for (String line : v.positions) {
            String[] f = line.split("\\|");
            Position p = new Position();
            p.time = when(f[0], now);
            p.lat = Double.parseDouble(f[1].split(",")[0]);
            p.lon = Double.parseDouble(f[1].split(",")[1]);
            p.speed = Integer.parseInt(f[2]);
            for (String pair : f[3].split(",")) {
                p.io.put(pair.split("=")[0], pair.split("=")[1]);
            }
            list.add(p);
        }
        return list;
    }

    static long when(String at, long now) {
        if (at.endsWith("m")) {
            return now + Long.parseLong(at.substring(0, at.length() - 1)) * 60000L;
        }
        String[] f = at.split(" ");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.add(Calendar.DATE, Integer.parseInt(f[0].substring(0, f[0].length() - 1)));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(f[1].split(":")[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(f[1].split(":")[1]));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    List<Position> between(Vehicle v, long from, long to, long now) {
        List<Position> list = new ArrayList<Position>();
        for (Position p : positions(v, now)) {
            if (p.time >= from && p.time <= to) {
                list.add(p);
            }
        }
        return list;
    }

    Position last(Vehicle v, long now) {
        List<Position> list = positions(v, now);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    int ignition(Vehicle v, Position p) {
        return p == null || "0".equals(v.ignitionPort) ? 0 : Integer.parseInt(p.io(v.ignitionPort));
    }

    /** No position within the inactivity period. */
    boolean inactive(Vehicle v, long now) {
        Position p = last(v, now);
        return p == null || now - p.time > inactiveMinutes * 60000L;
    }

    /** Ignition on and not moved within the idle period. */
    boolean idle(Vehicle v, long now) {
        List<Position> list = positions(v, now);
        if (list.isEmpty()) {
            return false;
        }
        Position p = list.get(list.size() - 1);
        if (ignition(v, p) != 1 || p.speed > 5) {
            return false;
        }
        long since = p.time;
        for (int i = list.size() - 1; i >= 0; i--) {
            Position q = list.get(i);
            if (q.lat != p.lat || q.lon != p.lon || q.speed > 5) {
                break;
            }
            since = q.time;
        }
        return now - since >= idleMinutes * 60000L;
    }

    /** RUNNING, IDLE, STOP or INACTIVE, by the rules of the app's dashboard. */
    String status(Vehicle v, long now) {
        Position p = last(v, now);
        int speed = p == null ? 0 : p.speed;
        if (ignition(v, p) == 1) {
            return inactive(v, now) ? "INACTIVE" : idle(v, now) ? "IDLE" : "RUNNING";
        }
        return inactive(v, now) ? "INACTIVE" : speed > 5 ? "RUNNING" : "STOP";
    }

    boolean parked(Vehicle v, Position p) {
        return p.speed <= 5 && ignition(v, p) == 0;
    }

    /** Splits positions into trips at the places where the vehicle stood. */
    Journey journey(Vehicle v, List<Position> list) {
        Journey j = new Journey();
        Stop stop = new Stop();
        stop.arrival = list.get(0);
        stop.departure = list.get(0);
        Trip trip = null;
        for (int i = 0; i < list.size(); i++) {
            Position p = list.get(i);
            boolean standing = "0".equals(v.ignitionPort) ? p.speed <= 5 : parked(v, p);
            if (standing) {
                if (trip != null) {
                    trip.points.add(p);
                    j.trips.add(trip);
                    j.stops.add(stop);
                    trip = null;
                    stop = new Stop();
                    stop.arrival = p;
                }
                stop.departure = p;
            } else {
                if (trip == null) {
                    trip = new Trip();
                    trip.points.add(stop.departure);
                }
                if (trip.points.get(trip.points.size() - 1) != p) {
                    trip.points.add(p);
                }
            }
        }
        if (trip != null) {
            j.trips.add(trip);
            j.stops.add(stop);
            stop = new Stop();
            stop.arrival = list.get(list.size() - 1);
            stop.departure = stop.arrival;
            j.endsMoving = true;
        }
        j.stops.add(stop);
        return j;
    }

    Place nearest(double lat, double lon) {
        Place best = null;
        double bestKm = Double.MAX_VALUE;
        for (Place place : places) {
            double km = distanceKm(lat, lon, place.lat, place.lon);
            if (km < bestKm) {
                bestKm = km;
                best = place;
            }
        }
        return best;
    }

    static double distanceKm(Position a, Position b) {
        return distanceKm(a.lat, a.lon, b.lat, b.lon);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String km(double km) {
        return String.format("%.2f", km);
    }

    static String duration(long millis) {
        long minutes = millis / 60000L;
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    static String avgSpeed(double km, long millis) {
        return millis == 0 ? "0" : "" + Math.round(km / (millis / 3600000.0));
    }

    static String dateTime(long time) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(time));
    }
}
