/*
 * Shows the regular files under the project's sub-project folder in a list and the text of the
 * selected file below it. A Refresh button re-walks the folder, and Back and Download pass control
 * to the project controller. Selecting a file reads it from disk each time, within a size cap.
 */
package jalvazo.app.project.editor.result;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.Project;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * The result view of a project tab: the files of the current mode's folder, and the text of the
 * selected one. A remote project gets a Download button.
 */
public class NLFXResultExplorer {

    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes; larger files are never read.
     */
    private static final long MAX_TEXT_SIZE = 2L * 1024L * 1024L;

    private Project project;

    private ListView<File> listView;

    private TextArea textArea;

    private VBox node;

    public NLFXResultExplorer(NLFXProjectController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.project = controller.getProject();

        this.listView = new ListView<>();
        this.listView.setPrefHeight(160.0);
        this.listView.setCellFactory(view -> new ListCell<File>() {
            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                File directory = project.getSubProject().getDirectory();
                // Shows the path relative to the sub-project folder, for example out/a.txt for
                // <folder>/out/a.txt; the folder is read again each time a cell is updated.
                this.setText(empty || file == null ? null : directory.toPath().relativize(file.toPath()).toString());
            }
        });
        // A cleared selection, for example after setAll in refresh, passes null and empties the
        // text area.
        this.listView.getSelectionModel().selectedItemProperty().addListener((o, oldFile, file) -> this.showText(file));

        this.textArea = new TextArea();
        this.textArea.setEditable(false);
        VBox.setVgrow(this.textArea, Priority.ALWAYS);

        Button backButton = new Button("Back");
        backButton.setOnAction(event -> controller.goBackAppMode());
        Button refreshButton = new Button("Refresh");
        refreshButton.setOnAction(event -> this.refresh());
        HBox buttons = new HBox(4.0, backButton, refreshButton);

        // Whether the Download button exists is decided once, at construction.
        if (this.project.getRemoteSSHServer() != null) {
            Button downloadButton = new Button("Download");
            downloadButton.setOnAction(event -> controller.downloadAllFiles(false, null));
            buttons.getChildren().add(downloadButton);
        }

        this.node = new VBox(6.0, buttons, this.listView, this.textArea);
        this.node.getStyleClass().add("result-explorer");
        this.node.setPadding(new Insets(6.0));
        this.node.setPrefWidth(360.0);
        // Fills the list initially; it is then updated only by the Refresh button or by calling
        // refresh.
        this.refresh();
    }

    public Node getNode() {
        return this.node;
    }

    /** The files listed. */
    public List<File> getFiles() {
        // A copy, so changes by the caller do not reach the list view.
        return new ArrayList<>(this.listView.getItems());
    }

    /** Lists the files of the sub-project's folder and its sub-folders again. */
    public void refresh() {
        SubProject subProject = this.project.getSubProject();
        File directory = subProject == null ? null : subProject.getDirectory();
        List<File> files = new ArrayList<>();
        if (directory != null && directory.isDirectory()) {
            // Files.walk recurses into sub-folders; the try-with-resources closes the stream.
            // Paths are sorted by their natural order.
            try (Stream<Path> paths = Files.walk(directory.toPath())) {
                paths.filter(Files::isRegularFile).sorted().forEach(path -> files.add(path.toFile()));
            } catch (IOException e) {
                // Files collected before the error are still listed.
                e.printStackTrace();
            }
        }

        // Replaces the whole list; a missing or non-folder directory gives an empty list.
        this.listView.getItems().setAll(files);
    }

    private void showText(File file) {
        if (file == null) {
            this.textArea.clear();
            return;
        }

        // File.length() is 0 for a missing file, so that case falls through to the read and shows
        // the cannot-read message.
        if (file.length() > MAX_TEXT_SIZE) {
            this.textArea.setText("(too large to show)");
            return;
        }

        try {
            // Decodes the bytes as UTF-8; malformed bytes become replacement characters rather
            // than failing.
            this.textArea.setText(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            this.textArea.setText("(cannot read: " + e.getMessage() + ")");
        }
    }
}
