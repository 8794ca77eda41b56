package jalvazo.input.lammps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The commands of a LAMMPS input file, in order; each change is saved to the file.
 */
public class LMInput {

    private final File file;

    private final List<LMCommand> commands = new ArrayList<>();

    private final List<Consumer<LMInput>> onRefreshedList = new CopyOnWriteArrayList<>();

    private final List<Runnable> onChangedList = new CopyOnWriteArrayList<>();

    /** The input kept in the file (read now when it is there). */
    public LMInput(File file) {
        this.file = file;
        if (file != null && file.isFile()) {
            this.load();
        }
    }

    public File getFile() {
        return this.file;
    }

    public synchronized List<LMCommand> getCommands() {
        return new ArrayList<>(this.commands);
    }

    /** The last command of that name, or null. */
    public synchronized LMCommand getCommand(String name) {
        for (int i = this.commands.size() - 1; i >= 0; i--) {
            if (this.commands.get(i).getName().equals(name)) {
                return this.commands.get(i);
            }
        }

        return null;
    }

    /** Adds the command before the first "run", or at the end when there is none. */
    public void addCommand(String line) {
        LMCommand command = new LMCommand(line);
        if (command.getName().isEmpty()) {
            return;
        }

        synchronized (this) {
            int index = this.commands.size();
            for (int i = 0; i < this.commands.size(); i++) {
                if (this.commands.get(i).getName().equals("run")) {
                    index = i;
                    break;
                }
            }

            this.commands.add(index, command);
        }

        this.changed();
    }

    public void removeAllCommands(String name) {
        boolean removed;
        synchronized (this) {
            removed = this.commands.removeIf(command -> command.getName().equals(name));
        }

        if (removed) {
            this.changed();
        }
    }

    /** Replaces all the commands by the lines of the text (blank lines and comments dropped), as a reload does. */
    public void setText(String text) {
        this.parse(text);
        this.changed();
        this.onRefreshedList.forEach(onRefreshed -> onRefreshed.accept(this));
    }

    private synchronized void parse(String text) {
        this.commands.clear();
        for (String line : (text == null ? "" : text).split("\\R")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                this.commands.add(new LMCommand(trimmed));
            }
        }
    }

    public synchronized String getText() {
        StringBuilder builder = new StringBuilder();
        for (LMCommand command : this.commands) {
            builder.append(command).append(System.lineSeparator());
        }

        return builder.toString();
    }

    /** Runs the callback after the commands were read again from the file. */
    public void addOnCommandsRefreshed(Consumer<LMInput> onRefreshed) {
        if (onRefreshed != null) {
            this.onRefreshedList.add(onRefreshed);
        }
    }

    /** Runs the callback after each change of the commands (saved already). */
    public void addOnChanged(Runnable onChanged) {
        if (onChanged != null) {
            this.onChangedList.add(onChanged);
        }
    }

    /** Reads the file again into this input and tells the callbacks. */
    public void load() {
        try {
            this.parse(this.file != null && this.file.isFile() ? Files.readString(this.file.toPath()) : "");
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (Runnable onChanged : this.onChangedList) {
            onChanged.run();
        }

        for (Consumer<LMInput> onRefreshed : this.onRefreshedList) {
            onRefreshed.accept(this);
        }
    }

    private void changed() {
        if (this.file != null) {
            try {
                Files.writeString(this.file.toPath(), this.getText());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (Runnable onChanged : this.onChangedList) {
            onChanged.run();
        }
    }
}
