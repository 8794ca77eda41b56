/*
 * Draws a Cell on a canvas that fills its pane. Atom centres and the 8 lattice corners are rotated
 * and then dropped to 2D by keeping x and y. The lattice edges are drawn as lines, and the atoms
 * as outlined circles painted in depth order. A pane resize resets scale to 0 so the next draw
 * refits the view. A cell change only redraws with the current view. Redraws from other threads
 * are re-posted to the FX thread.
 */
package jalvazo.atoms.viewer;

import jalvazo.atoms.model.Cell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;

/**
 * Draws the cell's atoms (circles coloured per element) and the cell's edges on a 2D canvas, as an
 * orthographic projection seen slightly from above. It follows the cell's changes and its size.
 */
public class AtomsViewer implements AtomsViewerInterface {

    /**
     * In the cell's length units; multiplied by scale to get the radius in pixels.
     */
    private static final double RADIUS = 0.6;

    /**
     * Added on both sides of the fitted extent, so 2 × MARGIN in total.
     */
    private static final double MARGIN = 2.0;

    private static final double ROT_Y = Math.toRadians(30.0);

    private static final double ROT_X = Math.toRadians(20.0);

    /**
     * Elements not listed here get a colour derived from their name in colorOf.
     */
    private static final Map<String, Color> COLORS = Map.of(
            "H", Color.WHITESMOKE, "C", Color.DIMGRAY, "N", Color.ROYALBLUE, "O", Color.RED,
            "Si", Color.BURLYWOOD, "S", Color.GOLD, "Fe", Color.DARKORANGE, "Cu", Color.CHOCOLATE,
            "Na", Color.MEDIUMPURPLE, "Cl", Color.LIMEGREEN);

    private Cell cell;

    private Pane pane;

    private Canvas canvas;

    /**
     * The centre of the fitted extent in rotated coordinates; it maps to the middle of the canvas.
     */
    private double centerX;

    private double centerY;

    /**
     * Pixels per cell length unit; 0 means the next refresh must refit.
     */
    private double scale;

    public AtomsViewer(Cell cell) {
        if (cell == null) {
            throw new IllegalArgumentException("cell is null.");
        }

        this.cell = cell;
        this.scale = 0.0;

        this.canvas = new Canvas();
        this.pane = new Pane(this.canvas);
        this.pane.getStyleClass().add("atoms-viewer");
        this.pane.setPrefSize(480.0, 480.0);
        this.pane.setMinSize(100.0, 100.0);
        this.canvas.widthProperty().bind(this.pane.widthProperty());
        this.canvas.heightProperty().bind(this.pane.heightProperty());
        // Any size change refits the view, so the cell stays centred and fully visible.
        this.canvas.widthProperty().addListener(o -> this.setCellToCenter());
        this.canvas.heightProperty().addListener(o -> this.setCellToCenter());

        // A cell change redraws with the current scale and centre, without refitting.
        this.cell.addOnChanged(this::refresh);
    }

    @Override
    public Cell getCell() {
        return this.cell;
    }

    @Override
    public Node getNode() {
        return this.pane;
    }

    /** The points to draw: each atom, then the 8 corners of the cell, as {x, y, depth}. */
    private List<double[]> project() {
        List<double[]> points = new ArrayList<>();
        List<Cell.Atom> atoms = this.cell.getAtoms();
        if (atoms != null) {
            for (Cell.Atom atom : atoms) {
                // Atoms come first, so point i is atom i and the corners start at index numAtoms.
                points.add(rotate(atom.getX(), atom.getY(), atom.getZ()));
            }
        }

        double[][] lattice = this.cell.getLattice();
        if (lattice != null) {
            for (int i = 0; i < 8; i++) {
                double[] v = new double[3];
                for (int k = 0; k < 3; k++) {
                    // Bit k of corner i selects lattice vector k, so i = 0 is the origin, i = 5
                    // (binary 101) is a + c, and i = 7 is a + b + c.
                    if ((i >> k & 1) != 0) {
                        for (int j = 0; j < 3; j++) {
                            v[j] += lattice[k][j];
                        }
                    }
                }
                points.add(rotate(v[0], v[1], v[2]));
            }
        }

        return points;
    }

    /**
     * Rotates by 30° about y, then by 20° about x; the result is {x, y, depth}, and depth is only
     * used for drawing order.
     */
    private static double[] rotate(double x, double y, double z) {
        double x1 = x * Math.cos(ROT_Y) + z * Math.sin(ROT_Y);
        double z1 = -x * Math.sin(ROT_Y) + z * Math.cos(ROT_Y);
        double y1 = y * Math.cos(ROT_X) - z1 * Math.sin(ROT_X);
        double z2 = y * Math.sin(ROT_X) + z1 * Math.cos(ROT_X);
        return new double[] { x1, y1, z2 };
    }

    /** Fits the whole cell into the canvas and draws it (any thread). */
    public void setCellToCenter() {
        // Zeroing the scale makes refresh call fit; refresh does the drawing and thread hand-off.
        this.scale = 0.0;
        this.refresh();
    }

    private void fit(List<double[]> points, double width, double height) {
        // With no points, all bounds stay 0, so the centre is 0,0 and the scale is min(width,
        // height) / 4.
        double minX = 0.0, maxX = 0.0, minY = 0.0, maxY = 0.0;
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            minX = i == 0 ? p[0] : Math.min(minX, p[0]);
            maxX = i == 0 ? p[0] : Math.max(maxX, p[0]);
            minY = i == 0 ? p[1] : Math.min(minY, p[1]);
            maxY = i == 0 ? p[1] : Math.max(maxY, p[1]);
        }

        this.centerX = 0.5 * (minX + maxX);
        this.centerY = 0.5 * (minY + maxY);
        // Fits the larger extent plus both margins into the smaller canvas side. For example, a
        // 400×300 canvas with an extent of 10 by 6 gives scale = 300 / (10 + 4) ≈ 21.4.
        this.scale = Math.min(width, height) / (Math.max(maxX - minX, maxY - minY) + 2.0 * MARGIN);
    }

    /** Draws the cell again (any thread); keeps the view unless none was fitted yet. */
    @Override
    public void refresh() {
        // Callbacks may run on any thread, so drawing is re-posted to the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refresh);
            return;
        }

        GraphicsContext gc = this.canvas.getGraphicsContext2D();
        double width = this.canvas.getWidth();
        double height = this.canvas.getHeight();
        // Before the first layout, the canvas has zero size; nothing is drawn and scale stays 0,
        // so the first real draw fits.
        if (width <= 0.0 || height <= 0.0) {
            return;
        }

        gc.setFill(Color.WHITE);
        gc.fillRect(0.0, 0.0, width, height);

        List<double[]> points = this.project();
        if (this.scale <= 0.0) {
            this.fit(points, width, height);
        }

        List<Cell.Atom> atoms = this.cell.getAtoms();
        int numAtoms = atoms == null ? 0 : atoms.size();
        double[][] xy = new double[points.size()][];
        for (int i = 0; i < points.size(); i++) {
            double[] p = points.get(i);
            // The screen y is flipped because canvas y grows downward.
            xy[i] = new double[] { 0.5 * width + this.scale * (p[0] - this.centerX),
                    0.5 * height - this.scale * (p[1] - this.centerY), p[2] };
        }

        gc.setStroke(Color.GRAY);
        gc.setLineWidth(1.0);
        // numAtoms + 7 < xy.length holds only when the 8 corners are present, meaning a lattice
        // exists. j = i | (1 << k) differs from i only when bit k is clear, so each of the 12
        // edges is drawn once, from its lower-numbered corner.
        for (int i = 0; i < 8 && numAtoms + 7 < xy.length; i++) {
            for (int k = 0; k < 3; k++) {
                int j = i | (1 << k);
                if (j != i) {
                    double[] a = xy[numAtoms + i];
                    double[] b = xy[numAtoms + j];
                    gc.strokeLine(a[0], a[1], b[0], b[1]);
                }
            }
        }

        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < numAtoms; i++) {
            order.add(i);
        }
        // Sorted by ascending depth and painted in that order, so atoms with larger depth are
        // painted over those with smaller depth.
        order.sort(Comparator.comparingDouble(i -> xy[i][2]));

        double r = RADIUS * this.scale;
        gc.setStroke(Color.BLACK);
        for (int i : order) {
            gc.setFill(colorOf(atoms.get(i).getElement()));
            gc.fillOval(xy[i][0] - r, xy[i][1] - r, 2.0 * r, 2.0 * r);
            gc.strokeOval(xy[i][0] - r, xy[i][1] - r, 2.0 * r, 2.0 * r);
        }
    }

    private static Color colorOf(String element) {
        Color color = element == null ? null : COLORS.get(element);
        if (color == null) {
            int hash = element == null ? 0 : element.hashCode();
            // floorMod keeps the hue in 0–359 even for a negative hash, and the same name always
            // gives the same hue. For example, "Mg" has hash 2490, and 2490 × 47 = 117030, whose
            // floorMod 360 is 30.
            color = Color.hsb(Math.floorMod(hash * 47, 360), 0.6, 0.85);
        }

        return color;
    }
}
