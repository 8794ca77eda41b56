/*
 * Turns fixed SVG path strings, each drawn in a 24 x 24 box, into JavaFX nodes scaled to a
 * requested size. getGraphic builds a fresh SVGPath on each call, so results can sit in several
 * places of a scene at once. It then applies the optional style and class and wraps the path in a
 * Group.
 */
package jalvazo.com.svg;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.shape.SVGPath;

/**
 * Icons drawn from SVG path data (each on a 24 x 24 box).
 */
public final class SVGLibrary {

    public enum SVGData {
        INFO("M12 2A10 10 0 1 0 12 22A10 10 0 1 0 12 2ZM11 10H13V17H11ZM11 6H13V8H11Z"),
        GEAR("M10 2H14L14.6 5A7.5 7.5 0 0 1 17 6.4L19.9 5.4L21.9 8.9L19.6 10.9A7.5 7.5 0 0 1 19.6 13.1"
                + "L21.9 15.1L19.9 18.6L17 17.6A7.5 7.5 0 0 1 14.6 19L14 22H10L9.4 19A7.5 7.5 0 0 1 7 17.6"
                + "L4.1 18.6L2.1 15.1L4.4 13.1A7.5 7.5 0 0 1 4.4 10.9L2.1 8.9L4.1 5.4L7 6.4A7.5 7.5 0 0 1 9.4 5Z"
                + "M12 9A3 3 0 1 0 12 15A3 3 0 1 0 12 9Z"),
        MINUS("M4 10.5H20V13.5H4Z"),
        RUN("M6 3L20 12L6 21Z"),
        RESULT("M3 3H5V19H21V21H3ZM7 17V11H10V17ZM12 17V6H15V17ZM17 17V9H20V17Z"),
        CALCULATOR("M5 2H19V22H5ZM7 4V8H17V4ZM7 10V12H9V10ZM11 10V12H13V10ZM15 10V12H17V10Z"
                + "M7 14V16H9V14ZM11 14V16H13V14ZM15 14V20H17V14ZM7 18V20H9V18ZM11 18V20H13V18Z");

        private final String path;

        SVGData(String path) {
            this.path = path;
        }
    }

    private static final double BOX_SIZE = 24.0;

    private SVGLibrary() {
    }

    /**
     * The icon scaled to size; style and styleClass are applied when not null.
     */
    public static Node getGraphic(SVGData svgData, double size, String style, String styleClass) {
        // A null icon yields no node at all, not an empty one.
        if (svgData == null) {
            return null;
        }

        SVGPath svgPath = new SVGPath();
        svgPath.setContent(svgData.path);
        // The scale is size over the box, so size 16 gives 16 / 24 ≈ 0.667 on both axes; JavaFX
        // scales about the node's center and leaves its layout bounds unscaled.
        svgPath.setScaleX(size / BOX_SIZE);
        svgPath.setScaleY(size / BOX_SIZE);

        if (style != null) {
            svgPath.setStyle(style);
        }
        if (styleClass != null) {
            svgPath.getStyleClass().add(styleClass);
        }

        // A Group makes the layout bounds follow the scaled path.
        return new Group(svgPath);
    }
}
