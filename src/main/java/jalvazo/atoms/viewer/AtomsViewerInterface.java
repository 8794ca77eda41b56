/*
 * Contract for a viewer that gives out its cell and its JavaFX node, and redraws on request.
 */
package jalvazo.atoms.viewer;

import jalvazo.atoms.model.Cell;

import javafx.scene.Node;

public interface AtomsViewerInterface {

    Cell getCell();

    Node getNode();

    /** Draws the cell again. */
    void refresh();
}
