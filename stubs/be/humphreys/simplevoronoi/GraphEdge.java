/* Stand-in for the Simple Voronoi library (not served by any registry here): one edge of a Voronoi cell. */
package be.humphreys.simplevoronoi;

public class GraphEdge {
    public double x1, y1, x2, y2;
}
