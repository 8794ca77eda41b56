/*
 * Turns stylesheet and icon resources stored under css/ and resource/image/ next to this class
 * into URL strings and applies them to JavaFX scene stylesheet lists and stages. Each helper
 * returns quietly on a null target and skips any resource that cannot be found.
 */
package jalvazo.app;

import jalvazo.com.env.Environments;
import jalvazo.com.env.LinuxType;

import java.net.URL;
import java.util.List;

import javafx.scene.image.Image;
import javafx.stage.Stage;

public final class NLFXAppUtil {

    private NLFXAppUtil() {
    }

    /**
     * Built during class initialization; the font sheet picked by getNLFXAppFontCSS() is the last
     * entry, so it is added after all the others.
     */
    private static final String[] STYLE_SHEET_NAMES = {
            "NLFXApplication.css",
            "NLFXAppText.css",
            "NLFXAppButton.css",
            "NLFXAppToggle.css",
            "NLFXAppMenuItem.css",
            "NLFXAppExplorer.css",
            "NLFXAppIcon.css",
            "NLFXAppViewer.css",
            "NLFXAppResult.css",
            "NLFXAppLMScheme.css",
            "NLFXAppChangeCalc.css",
            getNLFXAppFontCSS()
    };

    private static String getNLFXAppFontCSS() {
        if (Environments.isLinux()) {
            if (Environments.getOS().getLinuxType() == LinuxType.Ubuntu) {
                return "NLFXAppFontUbuntu.css";
            } else {
                return "NLFXAppFontLinux.css";
            }
        } else {
            return "NLFXAppFont.css";
        }
    }

    /**
     * Clears the list first, so a second call replaces the sheets rather than duplicating them;
     * the order follows STYLE_SHEET_NAMES.
     */
    protected static void initializeDefaultStyleSheets(List<String> stylesheets) {
        if (stylesheets == null) {
            return;
        }

        stylesheets.clear();

        for (String styleSheetName : STYLE_SHEET_NAMES) {
            String cssName = getCSSName(styleSheetName);
            if (cssName != null && !cssName.isEmpty()) {
                stylesheets.add(cssName);
            }
        }
    }

    /**
     * Appends without clearing, so it is meant to run after initializeDefaultStyleSheets on the
     * same list.
     */
    protected static void initializeDialogStyleSheets(List<String> stylesheets, boolean error) {
        if (stylesheets == null) {
            return;
        }

        String cssName = null;
        if (error) {
            cssName = getCSSName("NLFXAppDialogError.css");
        } else {
            cssName = getCSSName("NLFXAppDialog.css");
        }
        if (cssName != null && !cssName.isEmpty()) {
            stylesheets.add(cssName);
        }
    }

    /**
     * Returns null when the name is null or when no resource exists at css/<name> relative to this
     * class's package.
     */
    private static String getCSSName(String styleSheetName) {
        URL url = null;
        if (styleSheetName != null) {
            url = NLFXAppUtil.class.getResource("css/" + styleSheetName);
        }

        String cssName = null;
        if (url != null) {
            cssName = url.toExternalForm();
        }
        if (cssName != null) {
            cssName = cssName.trim();
        }

        return cssName;
    }

    /**
     * The icon is added, not swapped in, so calling this twice on one stage leaves two icon
     * entries.
     */
    protected static void initializeTitleBarIcon(Stage stage) {
        if (stage == null) {
            return;
        }

        URL url = NLFXAppUtil.class.getResource("resource/image/icon_048.png");
        final String iconName = (url == null) ? null : url.toExternalForm();

        if (iconName != null && !iconName.isEmpty()) {
            Image icon = new Image(iconName);
            stage.getIcons().add(icon);
        }
    }
}
