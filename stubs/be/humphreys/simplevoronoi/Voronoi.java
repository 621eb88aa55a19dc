/*
 * Stand-in for the Simple Voronoi library (not served by any registry here). Instead of a sweep it
 * takes, for each pair of sites, the part of their bisector inside the box that no other site is
 * nearer to: exact, and quick enough for the hundred sites the app passes.
 */
package be.humphreys.simplevoronoi;

import java.util.ArrayList;
import java.util.List;

public class Voronoi {
    private final double minDistanceBetweenSites;

    public Voronoi(double minDistanceBetweenSites) {
        this.minDistanceBetweenSites = minDistanceBetweenSites;
    }

    /** The Voronoi edges of the sites clipped to the box; sites closer than the minimum distance count once. */
    public List<GraphEdge> generateVoronoi(double[] x, double[] y, double minX, double maxX, double minY, double maxY) {
        List<Integer> sites = new ArrayList<Integer>();
        for (int i = 0; i < x.length; i++) {
            boolean apart = true;
            for (int s : sites) {
                apart &= Math.hypot(x[i] - x[s], y[i] - y[s]) >= minDistanceBetweenSites;
            }
            if (apart) {
                sites.add(i);
            }
        }
        List<GraphEdge> edges = new ArrayList<GraphEdge>();
        for (int a = 0; a < sites.size(); a++) {
            for (int b = a + 1; b < sites.size(); b++) {
                int i = sites.get(a), j = sites.get(b);
                // The bisector, relative to site i: midpoint (mx, my) + t * (dx, dy).
                double mx = (x[j] - x[i]) / 2, my = (y[j] - y[i]) / 2, dx = -my, dy = mx;
                double[] t = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY};
                boolean inside = clip(t, mx, my, dx, dy, -1, 0, x[i] - minX)
                        && clip(t, mx, my, dx, dy, 1, 0, maxX - x[i])
                        && clip(t, mx, my, dx, dy, 0, -1, y[i] - minY)
                        && clip(t, mx, my, dx, dy, 0, 1, maxY - y[i]);
                for (int k = 0; inside && k < sites.size(); k++) {
                    double kx = x[sites.get(k)] - x[i], ky = y[sites.get(k)] - y[i];
                    // Nearer to i than to k: 2 (k - i) . p <= |k - i|^2.
                    inside = k == a || k == b || clip(t, mx, my, dx, dy, 2 * kx, 2 * ky, kx * kx + ky * ky);
                }
                if (inside) {
                    GraphEdge edge = new GraphEdge();
                    edge.x1 = x[i] + mx + t[0] * dx;
                    edge.y1 = y[i] + my + t[0] * dy;
                    edge.x2 = x[i] + mx + t[1] * dx;
                    edge.y2 = y[i] + my + t[1] * dy;
                    edges.add(edge);
                }
            }
        }
        return edges;
    }

    /** Narrows t to where the point p = m + t d keeps ax * px + ay * py <= c; false once nothing is left. */
    private static boolean clip(double[] t, double mx, double my, double dx, double dy, double ax, double ay, double c) {
        double slope = ax * dx + ay * dy, room = c - ax * mx - ay * my;
        if (slope > 0) {
            t[1] = Math.min(t[1], room / slope);
        } else if (slope < 0) {
            t[0] = Math.max(t[0], room / slope);
        } else if (room < 0) {
            return false;
        }
        return t[0] < t[1];
    }
}
