/*
 * Computes great-circle distances with the haversine formula on a sphere of radius 6,371 km and
 * uses them to filter or rank branches around a caller position. Both list methods write each
 * branch's distance in place, including branches they leave out, and set the open flag only on the
 * branches they return. The open check reads the current time in each branch's own zone, so the
 * same call can answer differently minutes later.
 */
package com.raltarel.common.geo;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Distances between the caller and branches on the earth's surface (great circle, in meters), and
 * whether branches are open now.
 */
public class BranchGeoCalculator {

    static final double EARTH_RADIUS_METERS = 6371000.0;

    /**
     * The branches within the radius (meters) of the position, each with its distance set.
     */
    public List<Branch> cullBranchesOutOfRange(List<Branch> branches, Double longitude, Double latitude, Integer radius) {
        List<Branch> inRange = new ArrayList<>();
        for (Branch branch : branches) {
            // The position arrives longitude first but distance takes latitude first, hence the
            // swapped order here.
            branch.setDistance(distance(latitude, longitude, branch.getLatitude(), branch.getLongitude()));
            // The radius is unboxed here, so it is required; a branch exactly on the radius is
            // kept.
            if (branch.getDistance() <= radius) {
                inRange.add(branch);
                determineOpenCloseFlags(branch);
            }
        }
        return inRange;
    }

    /**
     * The branches nearest first, at most maxNumberOfBranches of them (all for null or less than 1),
     * and only those within the radius when it is above 0.
     */
    public List<Branch> sortBranchesByDistance(List<Branch> branches, Double longitude, Double latitude, Integer radius,
            Integer maxNumberOfBranches) {
        List<Branch> sorted = new ArrayList<>();
        for (Branch branch : branches) {
            branch.setDistance(distance(latitude, longitude, branch.getLatitude(), branch.getLongitude()));
            // A null or non-positive radius turns filtering off.
            if (radius == null || radius <= 0 || branch.getDistance() <= radius) {
                sorted.add(branch);
            }
        }
        sorted.sort(Comparator.comparing(Branch::getDistance));
        if (maxNumberOfBranches != null && maxNumberOfBranches > 0 && sorted.size() > maxNumberOfBranches) {
            // Copied so the result is not a view over the longer list; for example, 12 branches in
            // range with a maximum of 5 keeps the 5 nearest.
            sorted = new ArrayList<>(sorted.subList(0, maxNumberOfBranches));
        }
        for (Branch branch : sorted) {
            determineOpenCloseFlags(branch);
        }
        return sorted;
    }

    /**
     * Marks the branch open when the time of day in its time zone lies between its opening and
     * closing times; a branch without readable hours ("HH:mm" or "HH:mm:ss") or time zone is marked
     * closed.
     */
    public void determineOpenCloseFlags(Branch branch) {
        try {
            LocalTime open = LocalTime.parse(branch.getOpenTime());
            LocalTime close = LocalTime.parse(branch.getCloseTime());
            LocalTime now = LocalTime.now(ZoneId.of(branch.getTimeZone()));
            // Opening time inclusive, closing time exclusive: with 09:00 to 17:00 the branch is
            // open at 09:00 and closed at 17:00; hours crossing midnight, such as 22:00 to 02:00,
            // never test open.
            branch.setBranchOpen(!now.isBefore(open) && now.isBefore(close));
        } catch (RuntimeException e) {
            branch.setBranchOpen(false);
        }
    }

    /**
     * Haversine distance in meters between two positions given in degrees.
     */
    double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        // a is the haversine of the central angle; 2·R·atan2(√a, √(1−a)) turns it into arc length,
        // so one degree of latitude gives about 111,195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
