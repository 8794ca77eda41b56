/*
 * Replaces System.out and System.err, once, with streams that write each byte both to the former
 * stream and to one shared buffer. getText reads that buffer, and every text area made by
 * createTextArea polls it on a timer. The instance is made lazily under a lock, so the redirection
 * happens at the first getInstance call.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMainController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.scene.control.TextArea;
import javafx.util.Duration;

/**
 * Captures System.out and System.err from its first use: both still print, and a copy is kept
 * for the debug window and pane.
 */
public final class NLFXDebugFactory {

    private static NLFXDebugFactory instance = null;

    public static synchronized NLFXDebugFactory getInstance() {
        if (instance == null) {
            instance = new NLFXDebugFactory();
        }

        return instance;
    }

    private final ByteArrayOutputStream buffer;

    private NLFXDebugFactory() {
        this.buffer = new ByteArrayOutputStream();
        // Each tee wraps the stream that was current when the factory was made, so output still
        // reaches the console, and out and err share one buffer in the order they were written.
        System.setOut(this.tee(System.out));
        System.setErr(this.tee(System.err));
    }

    private PrintStream tee(PrintStream original) {
        // With autoflush on, each println flushes at once through to the original stream.
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                original.write(b);
                // Writes from any thread lock the buffer, which is the same lock getText takes.
                synchronized (NLFXDebugFactory.this.buffer) {
                    NLFXDebugFactory.this.buffer.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                original.write(b, off, len);
                synchronized (NLFXDebugFactory.this.buffer) {
                    NLFXDebugFactory.this.buffer.write(b, off, len);
                }
            }

            @Override
            public void flush() throws IOException {
                original.flush();
            }
        }, true);
    }

    /** The text captured so far. */
    public String getText() {
        synchronized (this.buffer) {
            // Decodes with the default charset, which is what the tee PrintStreams encode with,
            // since none is given to them.
            return this.buffer.toString(Charset.defaultCharset());
        }
    }

    /** A read-only text area that follows the captured text (FX thread). */
    protected TextArea createTextArea() {
        TextArea textArea = new TextArea(this.getText());
        textArea.setEditable(false);
        textArea.setPrefColumnCount(60);

        // Every half second the whole captured text is copied in when its length differs from the
        // area's, and the caret moves to the end so the view follows new output. The timeline
        // repeats without end.
        Timeline timeline = new Timeline(new KeyFrame(Duration.millis(500.0), event -> {
            String text = this.getText();
            if (text.length() != textArea.getLength()) {
                textArea.setText(text);
                textArea.positionCaret(text.length());
            }
        }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();

        return textArea;
    }

    public NLFXDebugDialog getDialog(NLFXMainController controller) {
        return new NLFXDebugDialog(this, controller);
    }

    public NLFXDebugPane getPane(NLFXMainController controller) {
        return new NLFXDebugPane(this, controller);
    }
}
