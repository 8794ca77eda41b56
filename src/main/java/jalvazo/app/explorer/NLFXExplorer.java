/*
 * Builds a lazily filled file tree, rooted at the projects folder, for the left side of the main
 * window. A folder's children are read the first time the tree asks for them, and again each time
 * the folder is expanded. A double click or Enter on a regular file, or on a neural-MD project
 * folder, passes its path to the main controller's showFile; other folders are not opened.
 */
package jalvazo.app.explorer;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;
import jalvazo.project.grand.neuralmd.NMDProject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;

/**
 * A tree of the projects folder in the main window; its folders are listed when expanded.
 * Opening a file or a grand-project folder calls showFile.
 */
public class NLFXExplorer {

    private NLFXMainController controller;

    private TreeView<File> treeView;

    public NLFXExplorer(NLFXMainController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.controller = controller;

        // without a usable projects folder the tree is empty
        String path = Environments.getProjectsPath();
        FileItem root = path == null ? null : new FileItem(new File(path));
        if (root != null) {
            // Expanding the root lists its children at once, through the listener set up in
            // FileItem.
            root.setExpanded(true);
        }

        this.treeView = new TreeView<>(root);
        this.treeView.getStyleClass().add("explorer");
        this.treeView.setPrefWidth(240.0);
        // Cells show only the file name, not the full path.
        this.treeView.setCellFactory(view -> new TreeCell<File>() {
            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                this.setText(empty || file == null ? null : file.getName());
            }
        });

        this.treeView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                this.openSelected();
            }
        });

        this.treeView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.openSelected();
            }
        });
    }

    public Node getNode() {
        return this.treeView;
    }

    private void openSelected() {
        TreeItem<File> item = this.treeView.getSelectionModel().getSelectedItem();
        File file = item == null ? null : item.getValue();
        if (file == null) {
            return;
        }

        // Plain folders are ignored here; only files and neural-MD project folders are passed on.
        if (file.isFile() || NMDProject.isNMDProjectDirectory(file)) {
            this.controller.showFile(file.getPath());
        }
    }

    private static class FileItem extends TreeItem<File> {

        /**
         * Set when listing starts, so getChildren lists a folder only once unless it is expanded
         * again.
         */
        private boolean listed;

        FileItem(File file) {
            super(file);
            this.listed = false;
            // Every expansion relists the folder, so files added since then show up.
            this.expandedProperty().addListener((o, oldValue, expanded) -> {
                if (expanded) {
                    this.listFiles();
                }
            });
        }

        @Override
        public boolean isLeaf() {
            // This is decided from the file system on each call, so a folder shows as expandable
            // before its children are read.
            return !this.getValue().isDirectory();
        }

        @Override
        public ObservableList<TreeItem<File>> getChildren() {
            // The first time the tree asks for children, the folder is listed, so unopened folders
            // cost nothing.
            if (!this.listed) {
                this.listFiles();
            }

            return super.getChildren();
        }

        private void listFiles() {
            this.listed = true;

            // Hidden files are left out. A null result, from an unreadable or vanished folder,
            // gives no children, and sorting uses File's path order.
            File[] files = this.getValue().listFiles(file -> !file.isHidden());
            List<TreeItem<File>> items = new ArrayList<>();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    items.add(new FileItem(file));
                }
            }

            // setAll replaces every child with a new item, so subfolders that were open come back
            // collapsed.
            super.getChildren().setAll(items);
        }
    }
}
