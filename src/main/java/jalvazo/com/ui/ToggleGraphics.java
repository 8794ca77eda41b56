/*
 * Builds a switch-shaped node: a track, a knob placed by the on flag, and a label.
 */
package jalvazo.com.ui;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

/**
 * A switch-like graphic: a rounded track with its knob on the right (on) or left (off), and text.
 */
public final class ToggleGraphics {

    private ToggleGraphics() {
    }

    public static Node getGraphic(double width, double height, boolean on, String text, String styleClass) {
        Rectangle track = new Rectangle(width, height);
        track.setArcWidth(height);
        track.setArcHeight(height);
        track.getStyleClass().add("toggle-track");

        // The knob's diameter is 0.8 of the height, so height 20 gives radius 8 and a 2-pixel gap
        // above and below.
        Circle knob = new Circle(0.4 * height);
        knob.getStyleClass().add("toggle-knob");

        StackPane toggle = new StackPane(track, knob);
        StackPane.setAlignment(knob, on ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
        // Capping the size stops the StackPane from growing past the track, so left and right
        // alignment put the knob at the track's ends.
        toggle.setMaxSize(width, height);

        HBox box = new HBox(0.25 * height, toggle, new Label(text == null ? "" : text));
        box.setAlignment(Pos.CENTER_LEFT);
        if (styleClass != null) {
            box.getStyleClass().add(styleClass);
        }

        return box;
    }
}
