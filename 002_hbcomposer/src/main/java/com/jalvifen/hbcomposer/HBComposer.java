/*
 * Builds and runs the main Swing window, where the user picks RAW sources, an operation mode and
 * LCC correction settings. It then runs processing on a worker thread and shows progress through
 * the ProcessingListener callbacks. Each numeric setting is a text field and slider pair; its
 * update method stores the value, mirrors it to the other control and, unless updatingFields is
 * set, marks the Save button when the value differs from currentPreset. Presets from an embedded
 * factory JSON and a user JSON file share one case-insensitive map. main must assign mainFrame
 * before constructing the form.
 */
package com.jalvifen.hbcomposer;

import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

import org.apache.commons.io.FilenameUtils;

public class HBComposer implements ProcessingListener {
    /**
     * Defaults seed the setting fields below, resetToDefaults and the first-run preset. Presets
     * applied at start-up overwrite most of these values in the live fields.
     */
    private static final int DEFAULT_MIN_THRESHOLD = 0;
    private static final int DEFAULT_SHAPING_PEAK = 50;
    private static final boolean DEFAULT_INVERT = false;
    private static final boolean DEFAULT_ALIGN_CHANNELS = true;
    private static final int DEFAULT_NOISE_REDUCTION = 0;
    /**
     * 65535 equals the maximum given to both threshold sliders in buildUi, so this default sits at
     * the top of the range.
     */
    private static final int DEFAULT_SATURATION_THRESHOLD = 65535;
    private static final int DEFAULT_CORRECTION_LEVEL_R = 100;
    private static final int DEFAULT_CORRECTION_LEVEL_G = 100;
    private static final int DEFAULT_CORRECTION_LEVEL_B = 100;
    private static final int DEFAULT_MAX_CORRECTION_GAIN = 100;
    private static final int DEFAULT_BLUR_SHORT_SIDE = 0;
    private static final int DEFAULT_SHAPING_FACTOR = 0;
    /**
     * Used as the non-structural long-side blur in resetToDefaults; the short-side counterpart is
     * 0.
     */
    private static final int DEFAULT_BLUR_LONG_SIDE = 16;
    private static final int DEFAULT_OFFSET_X = 0;
    private static final int DEFAULT_OFFSET_Y = 0;
    private static final int DEFAULT_FRAME_INDEX = 0;
    /**
     * The four structural constants apply while Fix structural issues only is checked.
     * updateStructuralOnly moves both blur sliders to 64 and raises their minimums to 32, so
     * smaller blurs can't be picked from the slider in that mode.
     */
    private static final int DEFAULT_STRUCTURAL_BLUR_LONG_SIDE = 64;
    private static final int DEFAULT_STRUCTURAL_BLUR_SHORT_SIDE = 64;
    private static final int DEFAULT_STRUCTURAL_MIN_LONG_SIDE = 32;
    private static final int DEFAULT_STRUCTURAL_MIN_SHORT_SIDE = 32;
    /**
     * Only the onlyStructuralCorrection initializer reads this. The checkbox itself is created
     * unchecked and takes its state from the applied preset.
     */
    private static final boolean DEFAULT_ONLY_STRUCTURAL = true;
    private static final int DEFAULT_HORIZONTAL_REF_POINT = 50;
    private static final int DEFAULT_VERTICAL_REF_POINT = 50;
    private static final int DEFAULT_REF_POINT_RADIUS = 50;
    /**
     * The same 100 is also written into the gain field each time Auto Ref Point Gain is switched
     * on.
     */
    private static final int DEFAULT_REF_POINT_GAIN = 100;
    private static final boolean DEFAULT_REF_POINT_AUTO_GAIN = true;
    private static final boolean DEFAULT_FLAG = false;
    /**
     * The mode combo's index and this enum's ordinal are used interchangeably. applyPreset and
     * resetToDefaults select by ordinal, and updateRefPointMode maps the index back through
     * values().
     */
    private static final RefPointMode DEFAULT_REF_POINT_MODE = RefPointMode.AVERAGE;
    /**
     * Deleting a user preset falls back to this key, so it must be a key of the merged preset map.
     * If it isn't, the lookup there yields null and the following getPresetName call throws.
     */
    private static final String DEFAULT_PRESET_NAME = "PDAF + Color Cast + Vignetting (default)";
    //Timeout for the tooltip to disappear. 60000 = 1 minute.
    private static final int TOOLTIP_DISMISS_DELAY_MS = 60000;
    /**
     * Painted on the Save button while any setting differs from currentPreset. isPresetModified
     * detects it by comparing the button's background object with the Delete button's.
     */
    private static final Color MODIFIED_COLOR = new Color(150, 0, 0, 255);
    /**
     * While true, the update methods skip the modified-setting bookkeeping and the blur updaters
     * skip their range check. updateRefPointGain leaves auto gain alone, and onPresetSelected
     * loads without a confirmation dialog. Code sets it around programmatic changes and resets it
     * afterwards.
     */
    private boolean updatingFields = false;

    /**
     * Root container built by buildUi and installed as the frame's content pane by main.
     */
    private JPanel mainPanel;
    private JRadioButton spareRadio1;
    private JRadioButton spareRadio2;
    private JRadioButton spareRadio3;
    private JRadioButton spareRadio4;
    private JRadioButton spareRadio5;
    private JRadioButton spareRadio6;
    private JRadioButton spareRadio7;
    private JRadioButton spareRadio8;
    /**
     * The file-type radios only set fileExtension, which is handed to the device factory when
     * Execute runs.
     */
    private JRadioButton raw3frRadio;
    private JRadioButton rawFffRadio;
    /**
     * All six operation radios share one ButtonGroup. Each click replaces deviceFactory and
     * adjusts which controls are enabled.
     */
    private JRadioButton averageRadio;
    private JRadioButton medianRadio;
    /**
     * The files bar is driven by onStart, onRowStart, onColumnStart, onChannelStart, onPause and
     * onCancel. The compose bar is driven by onEnd, onRowEnd, onColumnEnd, onChannelEnd, onResume
     * and onFinish.
     */
    private JProgressBar filesProgressBar;
    private JProgressBar composeProgressBar;
    private JButton selectSourceButton;
    private JLabel filesLabel;
    private JLabel composeLabel;
    private JButton executeButton;
    private JLabel sourcePathLabel;
    private JLabel filesCountLabel;
    private JLabel mpxlCountLabel;
    private JButton exitButton;
    private JLabel filesTimeLabel;
    private JLabel composeTimeLabel;
    private JCheckBox openFolderCheckBox;
    private JButton selectLccButton;
    private JButton clearLccButton;
    private JLabel lccPathLabel;
    /**
     * These text fields are package-private rather than private, so classes in the same package
     * can reach them through the HBComposer instance.
     */
    JTextField minThresholdField;
    JTextField saturationThresholdField;
    JTextField correctionRField;
    JTextField maxGainField;

    private JButton spareButton;
    private JLabel minThresholdLabel;
    private JLabel saturationThresholdLabel;
    private JLabel correctionRLabel;
    private JLabel maxGainLabel;
    private JSlider maxGainSlider;
    private JSlider saturationThresholdSlider;
    private JSlider minThresholdSlider;
    private JSlider correctionRSlider;

    private JSlider blurLongSideSlider;
    JTextField blurLongSideField;
    JTextField blurShortSideField;
    private JSlider blurShortSideSlider;
    private JLabel blurLongSideLabel;
    private JLabel blurShortSideLabel;
    private JRadioButton batchImageLccRadio;
    private JRadioButton batchLccImageRadio;
    private JSlider correctionGSlider;
    private JSlider correctionBSlider;
    JTextField correctionGField;
    JTextField correctionBField;
    private JCheckBox alignChannelsCheckBox;
    private JSlider horizontalRefSlider;
    JTextField horizontalRefField;
    private JSlider verticalRefSlider;
    JTextField verticalRefField;
    /**
     * Raw combo holding the two mode names; its selected index is read as a RefPointMode ordinal.
     */
    private JComboBox refPointModeCombo;

    private JLabel refPointModeLabel;
    private JSlider refPointRadiusSlider;
    JTextField refPointRadiusField;

    private JLabel refPointRadiusLabel;
    private JSlider refPointGainSlider;
    JTextField refPointGainField;

    private JLabel refPointGainLabel;
    JCheckBox structuralOnlyCheckBox;

    private JRadioButton batchSingleLccRadio;
    private JSlider noiseReductionSlider;
    JTextField noiseReductionField;
    private JLabel noiseReductionLabel;
    private JSlider shapingFactorSlider;

    private JLabel shapingLabel;
    JTextField shapingFactorField;
    private JCheckBox invertCheckBox;
    private JSlider shapingPeakSlider;
    JTextField shapingPeakField;

    private JLabel minWeightLabel;
    /**
     * Created in the constructor before buildUi, which places it in the top row. The shaping
     * handlers push steepness, midpoint and inversion to it.
     */
    private CurvePanel curvePanel;
    private JRadioButton singleImageLccRadio;
    private JCheckBox autoRefGainCheckBox;
    private JCheckBox alignFramesCheckBox;
    private JTabbedPane tabbedPane;
    /**
     * Lists preset names in the map's case-insensitive order. Every save, rename or delete
     * rebuilds the list from scratch.
     */
    private JComboBox presetCombo;
    private JButton deleteButton;
    private JButton saveButton;
    private JButton renamePresetButton;


    /**
     * Null until chosen. It holds a single file for modes whose reader kind is FILE and a folder
     * otherwise. updateModeControls and enableBatchControls clear it when it no longer fits the
     * mode.
     */
    private String sourcePath = null;
    /**
     * Starts as 3fr to match the preselected 3FR radio.
     */
    private String fileExtension = "3fr";
    /**
     * Starts as AverageMethod to match the preselected Frame-Average radio. Replaced on every
     * operation radio click and read by the worker thread when Execute runs.
     */
    private DeviceFactory deviceFactory = new AverageMethod();
    /**
     * Wall-clock start times set by onStart and onEnd; the time labels subtract them from the
     * current time.
     */
    private long filesStartMillis = 0;
    private long composeStartMillis = 0;
    private boolean running = false;
    //frame shaping
    private int shapingFactor = DEFAULT_SHAPING_FACTOR; //when executing: shapingFactor == 0 ? 1 : 2 + slider maximum - shapingFactor
    /**
     * Percent from 1 to the peak slider's maximum. It is divided by 100 for both the curve
     * midpoint and the factory, so 50 becomes 0.5.
     */
    private int shapingPeakPercent = DEFAULT_SHAPING_PEAK; //%
    /**
     * Mirrors invertCheckBox and is passed to the factory unchanged.
     */
    private boolean invertWeights = DEFAULT_INVERT;
    //LCC correction
    private String lccFilePath = null;
    private boolean onlyStructuralCorrection = DEFAULT_ONLY_STRUCTURAL;
    /**
     * These fields mirror their text field and slider pairs. When processing starts they are
     * handed to LccCorrector in the order listed in the Execute handler.
     */
    private int minThreshold = DEFAULT_MIN_THRESHOLD;
    private int saturationThreshold = DEFAULT_SATURATION_THRESHOLD;
    private int correctionLevelR = DEFAULT_CORRECTION_LEVEL_R;
    private int correctionLevelG = DEFAULT_CORRECTION_LEVEL_G;
    private int correctionLevelB = DEFAULT_CORRECTION_LEVEL_B;
    private int maxCorrectionGain = DEFAULT_MAX_CORRECTION_GAIN;
    private int noiseReduction = DEFAULT_NOISE_REDUCTION;
    private int blurLongSide  = DEFAULT_BLUR_LONG_SIDE;
    private int blurShortSide  = DEFAULT_BLUR_SHORT_SIDE;
    private int horizontalRefPoint = DEFAULT_HORIZONTAL_REF_POINT;
    private int verticalRefPoint = DEFAULT_VERTICAL_REF_POINT;
    private int refPointRadius = DEFAULT_REF_POINT_RADIUS;
    private int refPointGain = DEFAULT_REF_POINT_GAIN;
    private boolean refPointAutoGain = DEFAULT_REF_POINT_AUTO_GAIN;
    /**
     * Set only by updateRefPointMode from the combo index.
     */
    private RefPointMode refPointMode = DEFAULT_REF_POINT_MODE;

    /**
     * Keys ignore case, so 'Abc' and 'ABC' name one preset. Name checks in save and rename treat a
     * different casing as a clash. Iteration, which fills the combo, is alphabetical ignoring
     * case.
     */
    private TreeMap<String, CorrectionPreset> presets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Baseline for modified tracking and the preset that Delete and Rename act on. It must be
     * non-null before any update method runs with updatingFields false, because each one compares
     * against it.
     */
    CorrectionPreset currentPreset;
    /**
     * Set only while onPresetSelected puts the combo back, so the item events this causes return
     * at once.
     */
    private boolean updatingPresetList = false;
    /**
     * Raw set of string keys, one per setting that currently differs from currentPreset. The Save
     * button returns to its normal color only when the set becomes empty.
     */
    private HashSet modifiedSettings = new HashSet();
    /**
     * Resolves to Library/Application Support/HBComposer under the user's home directory.
     * user-lcc-presets.json lives here.
     */
    private Path presetsDirectory = Paths.get(System.getProperty("user.home"), "Library", "Application Support", "HBComposer");

    // Constants for URLs
    private static final String LICENSE_URL = "https://creativecommons.org/licenses/by-nc-nd/4.0";

    /**
     * Static so main can create the frame before the constructor runs. The constructor reads its
     * menu bar and adds a window listener to it, and the file dialogs use it as owner.
     */
    static JFrame mainFrame;

    /**
     * Swing timers fire every 250 ms on the event thread to refresh the elapsed and remaining time
     * labels. onStart and onEnd start them; onPause and onResume stop them.
     */
    private final Timer filesTimer = new Timer(250, e -> updateFilesTime());
    private final Timer composeTimer = new Timer(250, e -> updateComposeTime());

    /**
     * Order matters here. The look and feel is set before any component exists so every component
     * uses it. mainFrame is assigned before new HBComposer(), whose constructor dereferences it.
     */
    public static void main(String[] args) {
        // Let the application follow the system appearance
        System.setProperty("apple.awt.application.appearance", "system");
        // Check system appearance
        boolean isDarkMode = detectDarkMode();

        // Apply FlatLaf theme based on system appearance
        try {
            // Any exception from setting the look and feel is swallowed, leaving Swing's default
            // in place.
            if (isDarkMode) {
                UIManager.setLookAndFeel(new FlatMacDarkLaf());
            } else {
                UIManager.setLookAndFeel(new FlatMacLightLaf());
            }
        } catch (Exception e) {
            // Fallback to system default if FlatLaf fails
        }

        // Frame of the Swing app.
        mainFrame = new JFrame("HBComposer");

        // Sets the window to be non-resizable.
        mainFrame.setResizable(false);

        mainFrame.setTitle("HBComposer");
        // Sets the form as the window content.
        mainFrame.setContentPane(new HBComposer().mainPanel);

        // Makes sure the application exits when closed.
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Arranges the components and their sizes.
        mainFrame.pack();

        // Sets the window in the center of the screen on start.
        mainFrame.setLocationRelativeTo(null);

        // Shows the window on screen.
        mainFrame.setVisible(true);

    }

    /**
     * Runs the platform's defaults tool for the global AppleInterfaceStyle key. In dark mode the
     * tool prints a value, so the first line is non-null. When the key is absent nothing reaches
     * standard output, readLine returns null and light mode is chosen. An IOException, such as a
     * command that can't be started, also yields light mode.
     */
    private static boolean detectDarkMode() {
        try {
            Process process = Runtime.getRuntime().exec("defaults read -g AppleInterfaceStyle");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.readLine() != null; // Returns true if dark mode is on
        } catch (IOException e) {
            return false; // Default to light mode on error
        }
    }


    /**
     * Sets things up in a fixed order. The curve panel comes first, because buildUi adds it to the
     * layout; then menus, then listeners on the components buildUi created, then the initial
     * shaping values. Presets load last, and loading applies one preset to all LCC fields.
     * mainFrame must already exist.
     */
    public HBComposer() {

        // The arguments equal what the shaping defaults produce through the update methods: factor
        // 0 maps to steepness 1, peak 50 percent to 0.5, and invert is false.
        curvePanel = new CurvePanel(1, .5, false);
        curvePanel.setSize(100, 67);

        // Build the UI
        buildUi();

        // Reuses the frame's AWT menu bar if it has one, else installs a new one, so both menus
        // land on the same bar.
        MenuBar menuBar = mainFrame.getMenuBar();
        if (menuBar == null) {
            menuBar = new MenuBar();
            mainFrame.setMenuBar(menuBar);
        }

        // Check if the system preferences handler is available
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
            // Use the system preferences handler
            Desktop.getDesktop().setPreferencesHandler(e -> openPerformanceSettings());
        } else {
            // Fallback: add Preferences to a menu
            Menu preferencesMenu = new Menu("Preferences");
            MenuItem preferencesItem = new MenuItem("Preferences...");

            // Add the Preferences item to the menu
            preferencesMenu.add(preferencesItem);
            menuBar.add(preferencesMenu);

            // Add a listener to open the Preferences dialog
            preferencesItem.addActionListener(e -> openPerformanceSettings());
        }

        //start of help menu
        // Create the "Help" menu
        Menu helpMenu = new Menu("Help");

        // Create menu items
        MenuItem userGuideItem = new MenuItem("User Guide");
        MenuItem reviewLicenseItem = new MenuItem("Review License");

        // Add the items to the menu
        helpMenu.add(userGuideItem);
        helpMenu.add(reviewLicenseItem);

        // Add the "Help" menu to the menu bar
        menuBar.add(helpMenu);

        // Opens the licence agreement page and then the licence page in the default browser.
        // Nothing happens when browsing isn't supported, and I/O or URI errors are ignored.
        reviewLicenseItem.addActionListener(e -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        // Open the EULA page
                        Desktop.getDesktop().browse(new URI("https://photography.example/hbcomposer-end-user-license-agreement-eula/"));

                        // Open the Creative Commons license page
                        Desktop.getDesktop().browse(new URI(LICENSE_URL));
                    }
                }
            } catch (IOException | URISyntaxException ignored) {}
        });

        // Add action listener for "User Guide"
        userGuideItem.addActionListener(e -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        // Open the user guide page
                        Desktop.getDesktop().browse(new URI("https://photography.example/hbcomposer-user-guide/"));
                    }
                }
            } catch (IOException | URISyntaxException ignored) {}
        });

        //end of help menu

        // Set the tooltip timeout
        ToolTipManager.sharedInstance().setDismissDelay(TOOLTIP_DISMISS_DELAY_MS);

        // Window closing goes through ExitConfirmListener, which receives this form.
        mainFrame.addWindowListener(new ExitConfirmListener(this));

        //region Listeners
        // Source folder selection
        selectSourceButton.addActionListener(e -> {
            // FileDialog is modal, so setVisible below blocks until the user picks or cancels.
            FileDialog fileDialog = new FileDialog(mainFrame, "", FileDialog.LOAD);

            // Single-file modes accept only names ending in .3fr or .3FR, whatever fileExtension
            // says. A mixed-case suffix such as .3Fr is filtered out.
            if (deviceFactory.getReader() == SourceKind.FILE) {
                //single file mode
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
                fileDialog.setTitle("Select Source File");
                fileDialog.setFilenameFilter((dir, name) -> {
                    if (name.endsWith(".3fr") || name.endsWith(".3FR")) {
                        return true;
                    }
                    return false;
                });
            } else {
                //multi-file mode (batch); setting the property below will select directory instead of files
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                // The apple.awt.fileDialogForDirectories property set just above makes the native
                // dialog return a folder instead of files.
                fileDialog.setTitle("Select Source Folder");
            }

            fileDialog.setVisible(true);
            // Reset the property so later file dialogs select files again
            System.setProperty("apple.awt.fileDialogForDirectories", "false");

            // getFiles is empty when the dialog is cancelled, leaving sourcePath and the Execute
            // button unchanged.
            if (fileDialog.getFiles().length != 0) {

                // Only the first selection is used.
                sourcePath = fileDialog.getFiles()[0].getAbsolutePath();

                // Update visual label with the full path
                sourcePathLabel.setText(truncatePath(sourcePathLabel, sourcePath));
                // The label may show a shortened path, so the tooltip keeps the full one.
                sourcePathLabel.setToolTipText(sourcePath);

                // Enable the execute button
                executeButton.setEnabled(true);

            }
        });

        // Picks the LCC file. The directory property isn't set here, so the dialog selects files,
        // filtered to the same 3fr suffixes as single-file source mode.
        selectLccButton.addActionListener(e -> {
            FileDialog fileDialog = new FileDialog(mainFrame, "Source Folder", FileDialog.LOAD);
            fileDialog.setFilenameFilter((dir, name) -> {
                if (name.endsWith(".3fr") || name.endsWith(".3FR")) {
                    return true;
                }
                return false;
            });
            fileDialog.setVisible(true);
            if (fileDialog.getFiles().length != 0) {
                // Only the first selected file is kept; cancelling leaves the previous LCC path in
                // place.
                lccFilePath = fileDialog.getFiles()[0].getAbsolutePath();

                // Update visual label with the full path
                lccPathLabel.setText(truncatePath(lccPathLabel, lccFilePath));
                lccPathLabel.setToolTipText(lccFilePath);
            }
        });

        // Source section logic
        raw3frRadio.addActionListener(e -> fileExtension = "3fr");
        // Only the extension string changes; an already chosen source path is kept.
        rawFffRadio.addActionListener(e -> fileExtension = "fff");

        // Operation section logic
        averageRadio.addActionListener(e -> {
            // Frame-average and frame-median re-enable the shaping, alignment and LCC controls
            // that updateModeControls disables.
            deviceFactory = new AverageMethod();
            enableBatchControls();
        });
        medianRadio.addActionListener(e -> {
            deviceFactory = new MedianMethod();
            enableBatchControls();
        });

        // The four LCC modes share updateModeControls. It reads the new factory's reader and
        // writer kinds to enable controls and to clear a source or LCC path that no longer fits.
        batchImageLccRadio.addActionListener(e -> {
            deviceFactory = new ImageLccMethod();
            updateModeControls();
        });
        batchLccImageRadio.addActionListener(e -> {
            deviceFactory = new LccImageFactory();
            updateModeControls();
        });
        batchSingleLccRadio.addActionListener(e -> {
            deviceFactory = new SingleLccFactory();
            updateModeControls();
        });
        singleImageLccRadio.addActionListener(e -> {
            deviceFactory = new SingleFileLccFactory();
            updateModeControls();
        });

        // Frame Shaping logic
        updatingFields = true;
        // The field is filled with the default and pushed through the TEXT_FIELD path before any
        // listener is attached. Field, slider and curve therefore start consistent without running
        // the handlers.
        shapingFactorField.setText(String.valueOf(DEFAULT_SHAPING_FACTOR));
        updateShapingFactor(ValueSource.TEXT_FIELD);
        updatingFields = true;
        // Enter in the field commits through the text path, and the slider's change listener
        // commits through the slider path. The focus and mouse listeners receive this form.
        shapingFactorField.addActionListener(e -> updateShapingFactor(ValueSource.TEXT_FIELD));
        shapingFactorField.addFocusListener(new ShapingFactorFocusListener(this));
        shapingFactorSlider.addChangeListener(e -> updateShapingFactor(ValueSource.SLIDER));
        shapingFactorSlider.addMouseListener(new ShapingFactorClickListener(this));

        updatingFields = true;
        // Same seeding for the peak. The slider's range is 1 to 100, so the default 50 passes the
        // range check.
        shapingPeakField.setText(String.valueOf(DEFAULT_SHAPING_PEAK));
        updateShapingPeak(ValueSource.TEXT_FIELD);
        updatingFields = false;
        shapingPeakField.addActionListener(e -> updateShapingPeak(ValueSource.TEXT_FIELD));
        shapingPeakField.addFocusListener(new ShapingPeakFocusListener(this));
        shapingPeakSlider.addChangeListener(e -> updateShapingPeak(ValueSource.SLIDER));
        shapingPeakSlider.addMouseListener(new ShapingPeakClickListener(this));

        // The checkbox starts at the default. Each click updates invertWeights and redraws the
        // curve with or without inversion.
        invertCheckBox.setSelected(DEFAULT_INVERT);
        invertCheckBox.addActionListener(e -> {
            invertWeights = invertCheckBox.isSelected();
            ((CurvePanel) curvePanel).setInverted(invertWeights);
        });

        // Execute button logic
        executeButton.addActionListener(e -> {
            // Checks run on the event thread before any work starts. A source is always required;
            // an LCC file is required only when the factory's writer requirement is MANDATORY.
            try {
                if (sourcePath == null) {
                    showError("Please select a source folder");
                    return;
                }

                if (deviceFactory.getWriter() == Requirement.MANDATORY && lccFilePath == null) {
                    showError("Please select an LCC file");
                    return;
                }

                // Disabled for the whole run to block a second start. onAbort enables it again
                // after a run, and the worker's catch block does so after a failure.
                executeButton.setEnabled(false);

                // Run processing in a background thread
                new Thread(() -> {
                    // Processing runs off the event thread, so the window keeps repainting and the
                    // timers keep firing.
                    try {
                        // Initialize LccCorrector
                        LccCorrector lccCorrector = null;

                        // A corrector is built when the writer requirement is IMPLICIT, even with
                        // a null lccFilePath. It is also built when the requirement isn't NONE and
                        // a non-empty path was chosen. Otherwise null reaches the factory.
                        if (deviceFactory.getWriter() == Requirement.IMPLICIT || (deviceFactory.getWriter() != Requirement.NONE && lccFilePath != null && !lccFilePath.isEmpty())) {
                            lccCorrector = new LccCorrector(
                                    lccFilePath,
                                    minThreshold,
                                    saturationThreshold,
                                    refPointMode,
                                    maxCorrectionGain,
                                    correctionLevelR,
                                    correctionLevelG,
                                    correctionLevelB,
                                    blurLongSide,
                                    blurShortSide,
                                    horizontalRefPoint,
                                    verticalRefPoint,
                                    refPointRadius,
                                    refPointGain,
                                    refPointAutoGain,
                                    onlyStructuralCorrection,
                                    noiseReduction
                            );
                        }

                        // Only the average and median factories take the alignment flag; the other
                        // modes ignore the checkbox.
                        if (deviceFactory instanceof AverageMethod) {
                            ((AverageMethod) deviceFactory).setSkipMissing(alignFramesCheckBox.isSelected());
                        } else if (deviceFactory instanceof MedianMethod) {
                            ((MedianMethod) deviceFactory).setSkipMissing(alignFramesCheckBox.isSelected());
                        }

                        // The weight argument maps the factor as described at the field. With a
                        // slider maximum of 16, factor 0 gives 1 and factor 10 gives 8. The peak
                        // percent goes in as a fraction, so 30 becomes 0.3.
                        Stack stack = deviceFactory.create(
                                fileExtension,
                                sourcePath,
                                shapingFactor == 0 ? 1 : (2 + shapingFactorSlider.getMaximum() - shapingFactor),
                                (double) shapingPeakPercent / 100,
                                invertWeights,
                                lccCorrector
                        );

                        // Bind the progress listener
                        stack.bindTo(this);

                        // Apply LCC auto gain if configured
                        Properties properties = stack.process();
                        // The Properties returned by process feed the auto-gain step. Any
                        // exception here, including a number that won't parse in that step, lands
                        // in the catch below.
                        applyLccAutoGain(properties);

                    } catch (Exception ex) {
                        // On failure the message is shown and Execute is enabled again so another
                        // run can start.
                        showError(ex.getMessage());
                        executeButton.setEnabled(true);
                    }
                }).start();

            } catch (Exception ex) {
                // Catches failures raised while validating or while creating and starting the
                // worker thread.
                showError(ex.getMessage());
            }
        });

        // Exit button logic
        exitButton.addActionListener(e -> {
            // Asks before exiting; only Yes ends the JVM, with status 0.
            int response = JOptionPane.showConfirmDialog(null,
                    "Wanna exit?", "Exit HBComposer", JOptionPane.YES_NO_OPTION);
            if (response == JOptionPane.YES_OPTION) System.exit(0);
        });

        // Checking Align Channels copies the R level onto G and B at once.
        alignChannelsCheckBox.addActionListener(e -> updateAlignChannels());

        //field and slider listeners for the LCC settings
        minThresholdField.addActionListener(e -> updateMinThreshold(ValueSource.TEXT_FIELD));
        // Each LCC setting gets the same four listeners. Enter commits the field; the focus and
        // mouse listeners are given this form; the slider's change listener commits through the
        // slider path.
        minThresholdField.addFocusListener(new MinThresholdFocusListener(this));
        minThresholdSlider.addChangeListener(e -> updateMinThreshold(ValueSource.SLIDER));
        minThresholdSlider.addMouseListener(new MinThresholdClickListener(this));

        saturationThresholdField.addActionListener(e -> updateSaturationThreshold(ValueSource.TEXT_FIELD));
        saturationThresholdField.addFocusListener(new SaturationThresholdFocusListener(this));
        saturationThresholdSlider.addChangeListener(e -> updateSaturationThreshold(ValueSource.SLIDER));
        saturationThresholdSlider.addMouseListener(new SaturationThresholdClickListener(this));

        correctionRField.addActionListener(e -> updateCorrectionR(ValueSource.TEXT_FIELD, true));
        correctionRField.addFocusListener(new CorrectionLevelRFocusListener(this));
        correctionRSlider.addChangeListener(e -> {
            // Sync field with slider
            correctionRField.setText(String.valueOf(correctionRSlider.getValue()));
            // forwardValue is true, so with Align Channels checked the new R level is copied to G
            // and B. Their sliders then fire their own change listeners. Once all three hold the
            // same value, setValue changes nothing and no further change events occur, which ends
            // the chain.
            updateCorrectionR(ValueSource.SLIDER, true);
        });
        correctionRSlider.addMouseListener(new CorrectionLevelRClickListener(this));

        // Green and blue use the same wiring as red, each forwarding to the other two channels.
        correctionGField.addActionListener(e -> updateCorrectionG(ValueSource.TEXT_FIELD, true));
        correctionGField.addFocusListener(new LowerBoundFocusListener(this));
        correctionGSlider.addChangeListener(e -> {
            // Sync field with slider
            correctionGField.setText(String.valueOf(correctionGSlider.getValue()));
            updateCorrectionG(ValueSource.SLIDER, true);
        });
        correctionGSlider.addMouseListener(new LowerBoundClickListener(this));

        correctionBField.addActionListener(e -> updateCorrectionB(ValueSource.TEXT_FIELD, true));
        correctionBField.addFocusListener(new UpperBoundFocusListener(this));
        correctionBSlider.addChangeListener(e -> {
            // Sync field with slider
            correctionBField.setText(String.valueOf(correctionBSlider.getValue()));
            updateCorrectionB(ValueSource.SLIDER, true);
        });
        correctionBSlider.addMouseListener(new UpperBoundClickListener(this));

        maxGainField.addActionListener(e -> updateMaxGain(ValueSource.TEXT_FIELD));
        maxGainField.addFocusListener(new MaxGainFocusListener(this));
        maxGainSlider.addChangeListener(e -> updateMaxGain(ValueSource.SLIDER));
        maxGainSlider.addMouseListener(new MaxGainClickListener(this));

        noiseReductionField.addActionListener(e -> updateNoiseReduction(ValueSource.TEXT_FIELD));
        noiseReductionField.addFocusListener(new NoiseReductionFocusListener(this));
        noiseReductionSlider.addChangeListener(e -> updateNoiseReduction(ValueSource.SLIDER));
        noiseReductionSlider.addMouseListener(new NoiseReductionClickListener(this));

        blurLongSideField.addActionListener(e -> updateBlurLongSide(ValueSource.TEXT_FIELD));
        blurLongSideField.addFocusListener(new HorizontalBlurFocusListener(this));
        blurLongSideSlider.addChangeListener(e -> updateBlurLongSide(ValueSource.SLIDER));
        blurLongSideSlider.addMouseListener(new HorizontalBlurClickListener(this));

        blurShortSideField.addActionListener(e -> updateBlurShortSide(ValueSource.TEXT_FIELD));
        blurShortSideField.addFocusListener(new VerticalBlurFocusListener(this));
        blurShortSideSlider.addChangeListener(e -> updateBlurShortSide(ValueSource.SLIDER));
        blurShortSideSlider.addMouseListener(new VerticalBlurClickListener(this));

        // Toggling structural-only also resets both blur sliders. Checked, they move to 64 with
        // minimum 32; cleared, they return to the current preset's blurs with minimum 0.
        structuralOnlyCheckBox.addActionListener(e -> updateStructuralOnly(true));

        horizontalRefField.addActionListener(e -> updateHorizontalRefPoint(ValueSource.TEXT_FIELD));
        horizontalRefField.addFocusListener(new ScaleFocusListener(this));
        horizontalRefSlider.addChangeListener(e -> updateHorizontalRefPoint(ValueSource.SLIDER));
        horizontalRefSlider.addMouseListener(new ScaleClickListener(this));

        verticalRefField.addActionListener(e -> updateVerticalRefPoint(ValueSource.TEXT_FIELD));
        verticalRefField.addFocusListener(new OffsetFocusListener(this));
        verticalRefSlider.addChangeListener(e -> updateVerticalRefPoint(ValueSource.SLIDER));
        verticalRefSlider.addMouseListener(new ValueFillMouseListener(this));

        refPointRadiusField.addActionListener(e -> updateRefPointRadius(ValueSource.TEXT_FIELD));
        refPointRadiusField.addFocusListener(new FocusLostCommitListener(this));
        refPointRadiusSlider.addChangeListener(e -> updateRefPointRadius(ValueSource.SLIDER));
        refPointRadiusSlider.addMouseListener(new SecondValueFillMouseListener(this));

        refPointGainField.addActionListener(e -> updateRefPointGain(ValueSource.TEXT_FIELD));
        refPointGainField.addFocusListener(new SecondFocusLostCommitListener(this));
        refPointGainSlider.addChangeListener(e -> updateRefPointGain(ValueSource.SLIDER));
        refPointGainSlider.addMouseListener(new ThirdValueFillMouseListener(this));
        autoRefGainCheckBox.addActionListener(e -> updateAutoRefGain());
        // Combo changes go through updateRefPointMode, which also enables or disables the custom
        // ref-point controls.
        refPointModeCombo.addActionListener(e -> updateRefPointMode());

        clearLccButton.addActionListener(e -> {
            // Only the path and the label text are reset.
            lccFilePath = null;
            lccPathLabel.setText("<chose LCC file>");
        });


        // Disable the execute button initially
        executeButton.setEnabled(false);
        //endregion

        // preset loading logic

        deleteButton.addActionListener(e -> {
            // Same behaviour as deletePreset. Factory presets are refused; a user preset is
            // removed after confirmation, and selection falls back to the default preset name.
            if (currentPreset != null) {
                if (!currentPreset.isFactory()) {
                    int confirm = JOptionPane.showConfirmDialog(null, "Delete preset '" + currentPreset.getPresetName() + "'?", "Delete Preset", JOptionPane.YES_NO_OPTION);
                    if (confirm == JOptionPane.YES_OPTION) {
                        presets.remove(currentPreset.getPresetName());
                        presetCombo.removeAllItems();
                        presets.forEach((name, p) -> presetCombo.addItem(p.getPresetName()));
                        // The fallback name must exist in the map, since getPresetName is called
                        // on the result next.
                        currentPreset = presets.get(DEFAULT_PRESET_NAME);
                        updatingFields = true;
                        // updatingFields makes the item listener apply the fallback preset without
                        // a confirmation dialog.
                        presetCombo.setSelectedItem(currentPreset.getPresetName());
                        updatingFields = false;
                        savePresets();
                        // The remembered preset name is read from the combo after selection, so it
                        // matches what is shown.
                        AppSettings.setSetting("lcc.user.preset", Objects.requireNonNull(presetCombo.getSelectedItem()).toString());
                        // Resets the Save button to unmodified by copying the Delete button's
                        // background object.
                        saveButton.setBackground(deleteButton.getBackground());
                    }
                } else {
                    showError("Factory presets cannot be deleted!");
                }
            }

        });

        renamePresetButton.addActionListener(e -> {
            // Prefilled with the current name; a null result means the dialog was cancelled.
            String newName = (String) JOptionPane.showInputDialog(
                    mainPanel,
                    "Enter new profile name:",
                    "Rename Profile",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    currentPreset.getPresetName()
            );

            // Blank input and an unchanged name do nothing. Because the map ignores case, changing
            // only the casing, say abc to ABC, hits the existing-name error below.
            if (newName != null && !newName.trim().isEmpty() && !newName.equals(currentPreset.getPresetName())) {
                // Check if a preset with the new name already exists
                if (presets.containsKey(newName)) {
                    showError("A preset with this name already exists, please choose a different name.");
                } else {
                    // The same preset object is renamed and re-inserted under the new key, so
                    // currentPreset still refers to it.
                    CorrectionPreset renamedPreset = presets.remove(currentPreset.getPresetName());
                    if (renamedPreset != null) {
                        renamedPreset.setPresetName(newName);
                        presets.put(newName, renamedPreset);
                        presetCombo.removeAllItems();
                        presets.forEach((name, preset) -> presetCombo.addItem(preset.getPresetName()));
                        updatingFields = true;
                        presetCombo.setSelectedItem(newName);
                        updatingFields = false;
                        savePresets();
                        AppSettings.setSetting("lcc.user.preset", newName);
                        modifiedSettings.clear();
                    }
                }
            }
        });

        saveButton.addActionListener(e -> {
            // Save always asks for a name. A new name adds a user preset, an existing user name is
            // replaced after confirmation, and a factory name is refused.
            boolean updatePreset = false;
            // Ask the user for a new preset name
            String newName = JOptionPane.showInputDialog(
                    mainPanel,
                    "Enter the name of the new profile:",
                    "Save Profile",
                    JOptionPane.PLAIN_MESSAGE
            );

            if (newName != null && !newName.trim().isEmpty()) {

                // containsKey ignores case, so typing 'abc' when 'ABC' exists counts as the same
                // preset.
                if (presets.containsKey(newName)) {
                    if (presets.get(newName).isFactory()) {
                        showError("A factory profile with the same name already exists. Please choose another name.");
                        return;
                    }

                    int choice = JOptionPane.showConfirmDialog(
                            null,
                            "A user preset with name '" + newName + "' already exists, do you want to update it?",
                            "Profile Update Confirmation",
                            JOptionPane.YES_NO_OPTION
                    );

                    if (choice != JOptionPane.YES_OPTION) {
                        return;
                    }

                    updatePreset = true;
                }

                // Create a new preset based on the current settings
                CorrectionPreset newPreset = createPresetFromSettings(newName);
                newPreset.setFactory(false);
                // Removing first lets the stored key take the spelling just typed. TreeMap.put on
                // an existing key keeps the old key object and replaces only the value.
                if (updatePreset) presets.remove(newName);
                presets.put(newName, newPreset);
                presetCombo.removeAllItems();
                presets.forEach((name, preset) -> presetCombo.addItem(preset.getPresetName()));
                // The saved snapshot becomes the baseline, so modified tracking now compares
                // against these values.
                currentPreset = newPreset;

                updatingFields = true;
                presetCombo.setSelectedItem(currentPreset.getPresetName());
                updatingFields = false;
                savePresets();
                AppSettings.setSetting("lcc.user.preset", newName);
                // Restores the normal Save color, and modifiedSettings is cleared to match.
                saveButton.setBackground(renamePresetButton.getBackground());
                modifiedSettings.clear();
            }
        });

        try {
            // Runs once at start-up; createDirectories also succeeds when the folder already
            // exists.
            Files.createDirectories(presetsDirectory);
            Path presetsFile = presetsDirectory.resolve("user-lcc-presets.json");

            // If presets file does not exist, create it with new version notice
            if (!Files.exists(presetsFile)) {
                // On first run the user file doesn't exist yet. A user preset holding
                // CorrectionPreset's default values is created and written, and its name is
                // remembered as the selected preset so the lookup below finds it.
                currentPreset = new CorrectionPreset("Custom LCC Preset 1");
                currentPreset.loadDefaultValues();
                presets.put(currentPreset.getPresetName(), currentPreset);
                savePresets();
                showInfo("HBComposer now supports LCC presets. To preserve your latest LCC settings, they have been saved under the preset name 'Custom Preset 1'.\n" +
                        "Please familiarize with the other factory presets described in the user guide.");
                AppSettings.setSetting("lcc.user.preset", "Custom LCC Preset 1");
            }

            // Factory presets are read first and user presets second. A user entry whose name
            // matches a factory one, ignoring case, therefore replaces it in the map.
            Gson gson = new Gson();
            Type type = new com.google.gson.reflect.TypeToken<Map<String, CorrectionPreset>>() {}.getType();

            // **Load Factory Presets from Embedded Resource**
            try (InputStream factoryInput = getClass().getResourceAsStream("/factory-lcc-presets.json")) {
                if (factoryInput != null) {
                    Map<String, CorrectionPreset> factoryPresets = gson.fromJson(new InputStreamReader(factoryInput), type);
                    if (factoryPresets != null) {
                        presets.putAll(factoryPresets); // Load factory presets
                    }
                }
            }

            // **Load User Presets from File System**
            try (Reader reader = Files.newBufferedReader(presetsFile)) {
                // An empty file or a JSON null yields null here and adds nothing.
                Map<String, CorrectionPreset> userPresets = gson.fromJson(reader, type);
                if (userPresets != null) {
                    presets.putAll(userPresets); // Merge user presets
                }
            }

            // The combo lists names in the map's alphabetical order, and the first item added
            // becomes selected.
            presets.forEach((name, preset) -> presetCombo.addItem(preset.getPresetName()));
            // The listener is added only after filling, so filling the combo neither loads presets
            // nor opens dialogs.
            presetCombo.addItemListener(this::onPresetSelected);

            // The name remembered in AppSettings must be a key of the merged map. A missing key
            // would leave currentPreset null, and the next lines would throw.
            currentPreset = presets.get(AppSettings.getSetting("lcc.user.preset"));
            // With updatingFields set, a selection change loads the preset without asking.
            updatingFields = true;
            presetCombo.setSelectedItem(currentPreset.getPresetName());
            updatingFields = false;
            // If the remembered preset is already the selected first item, setSelectedItem fires
            // no event. In that case this direct call is what fills the fields.
            applyPreset(currentPreset);

        } catch (IOException e1) {
            // Any I/O failure in this block, whether creating or reading, ends the application
            // with status 1 after the message.
            showError("Error creating presets file '" + presetsDirectory.toString() + "'! Exiting...");
            System.exit(1);
        }

    }

    /**
     * Returns the path unchanged when it fits the label's current width. Otherwise it grows a
     * suffix from the end, one character at a time. It returns '...' plus the first suffix whose
     * width, plus one more ellipsis width, reaches the label width. Before layout the width is 0,
     * so '...' plus the last character comes back. If no candidate reaches the width, the full
     * path is returned.
     */
    private static String truncatePath(JLabel label, String path) {
        FontMetrics fm = label.getFontMetrics(label.getFont());
        int labelWidth = label.getWidth();
        if (fm.stringWidth(path) <= labelWidth) {
            return path; // Fits fully
        }
        String ellipsis = "...";
        int ellipsisWidth = fm.stringWidth(ellipsis);
        String truncated = path;

        // Grow the visible tail of the path until it fills the available width
        for (int i = path.length() - 1; i > 0; i--) {
            String temp = ellipsis + path.substring(i);
            if (fm.stringWidth(temp) + ellipsisWidth >= labelWidth) {
                truncated = temp;
                break;
            }
        }
        return truncated;
    }


    /**
     * Writes only user presets; factory entries are filtered out, so they always come from the
     * resource. The file is rewritten whole on each call. An I/O error shows a message and ends
     * the application with status 1.
     */
    private void savePresets() {
        try {
            Files.createDirectories(presetsDirectory);
            Path presetsFile = presetsDirectory.resolve("user-lcc-presets.json");

            // Collected into a natural-order TreeMap, so JSON keys are sorted case-sensitively.
            // The merge function is required by this toMap overload and never meets duplicates,
            // since the keys come from one map.
            TreeMap<String, CorrectionPreset> userPresets = presets.entrySet()
                    .stream()
                    .filter(entry -> !entry.getValue().isFactory())
                    .collect(Collectors.toMap(
                            Map.Entry::getKey, Map.Entry::getValue,
                            (e1, e2) -> e1,
                            TreeMap::new
                    ));

            // Pretty printing writes one indented JSON object whose keys are preset names.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            Writer writer = Files.newBufferedWriter(presetsFile);
            gson.toJson(userPresets, writer);
            writer.close();
        } catch (IOException e1) {
            showError("Error writing presets file in folder '" + presetsDirectory.toString() + "'!");
            System.exit(1);
        }
    }


    /**
     * Copies the live setting fields into a new non-factory preset. The joined flag is read from
     * the checkbox because no field mirrors it.
     */
    private CorrectionPreset createPresetFromSettings(String presetName) {
        CorrectionPreset newPreset = new CorrectionPreset(presetName);
        newPreset.setFactory(false);
        newPreset.setMinThreshold(minThreshold);
        newPreset.setSaturationThreshold(saturationThreshold);
        newPreset.setMaxCorrectionGain(maxCorrectionGain);
        newPreset.setCorrectionLevelR(correctionLevelR);
        newPreset.setCorrectionLevelG(correctionLevelG);
        newPreset.setCorrectionLevelB(correctionLevelB);
        newPreset.setCorrectionLevelsJoined(alignChannelsCheckBox.isSelected());
        newPreset.setOnlyStructuralCorrection(onlyStructuralCorrection);
        newPreset.setNoiseReduction(noiseReduction);
        newPreset.setBlurLongSide(blurLongSide);
        newPreset.setBlurShortSide(blurShortSide);
        newPreset.setHorizontalRefPoint(horizontalRefPoint);
        newPreset.setVerticalRefPoint(verticalRefPoint);
        newPreset.setRefPointRadius(refPointRadius);
        newPreset.setRefPointMode(refPointMode);
        newPreset.setRefPointGain(refPointGain);
        newPreset.setRefPointAutoGain(refPointAutoGain);
        return newPreset;
    }
    /**
     * Performs the same first-run, factory, user and selection steps as the end of the
     * constructor. Calling it when the combo is already filled would append every name again and
     * register onPresetSelected a second time.
     */
    private void loadPresets() {
        try {
            Files.createDirectories(presetsDirectory);
            Path presetsFile = presetsDirectory.resolve("user-lcc-presets.json");

            // If presets file does not exist, create it with new version notice
            if (!Files.exists(presetsFile)) {
                currentPreset = new CorrectionPreset("Custom LCC Preset 1");
                currentPreset.loadDefaultValues();
                presets.put(currentPreset.getPresetName(), currentPreset);
                savePresets();
                showInfo("HBComposer now supports LCC presets. To preserve your latest LCC settings, they have been saved under the preset name 'Custom Preset 1'.\n" +
                        "Please familiarize with the other factory presets described in the user guide.");
                AppSettings.setSetting("lcc.user.preset", "Custom LCC Preset 1");
            }

            Gson gson = new Gson();
            Type type = new com.google.gson.reflect.TypeToken<Map<String, CorrectionPreset>>() {}.getType();

            // **Load Factory Presets from Embedded Resource**
            try (InputStream factoryInput = getClass().getResourceAsStream("/factory-lcc-presets.json")) {
                if (factoryInput != null) {
                    Map<String, CorrectionPreset> factoryPresets = gson.fromJson(new InputStreamReader(factoryInput), type);
                    if (factoryPresets != null) {
                        presets.putAll(factoryPresets); // Load factory presets
                    }
                }
            }

            // **Load User Presets from File System**
            try (Reader reader = Files.newBufferedReader(presetsFile)) {
                Map<String, CorrectionPreset> userPresets = gson.fromJson(reader, type);
                if (userPresets != null) {
                    presets.putAll(userPresets); // Merge user presets
                }
            }

            presets.forEach((name, preset) -> presetCombo.addItem(preset.getPresetName()));
            presetCombo.addItemListener(this::onPresetSelected);

            currentPreset = presets.get(AppSettings.getSetting("lcc.user.preset"));
            updatingFields = true;
            presetCombo.setSelectedItem(currentPreset.getPresetName());
            updatingFields = false;
            applyPreset(currentPreset);

        } catch (IOException e) {
            showError("Error creating presets file '" + presetsDirectory.toString() + "'! Exiting...");
            System.exit(1);
        }
    }

    /**
     * JComboBox changes the model selection before it fires DESELECTED for the old item and
     * SELECTED for the new one. So during the DESELECTED event getSelectedItem already returns the
     * new name, and the load happens on that event. A SELECTED event takes the load branch only
     * when Save and Rename return different foreground objects; otherwise it takes the restore
     * branch at the end.
     */
    private void onPresetSelected(ItemEvent event) {
        if (updatingPresetList)
            return;

        // The item-count check skips events raised while removeAllItems has emptied the combo and
        // nothing is selected.
        if (presetCombo.getItemCount() > 0 && (event.getStateChange() != ItemEvent.SELECTED || saveButton.getForeground() != renamePresetButton.getForeground())) {
            String selectedPresetName = (String) presetCombo.getSelectedItem();

            CorrectionPreset selectedPreset = presets.get(selectedPresetName);
            if (selectedPreset != null) {
                boolean loadPreset = true;
                // User-driven changes ask first, with a longer warning when the Save button shows
                // unsaved changes. Programmatic changes under updatingFields load straight away.
                if (!updatingFields) {
                    String warningMessage = "Load preset '" + selectedPreset.getPresetName() + "'?";
                    if (isPresetModified())
                        warningMessage = "You may have modified settings. They will be lost if you don't save them first. " + warningMessage;
                    loadPreset = JOptionPane.showConfirmDialog(null, warningMessage, "Preset Load", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                }
                if (updatingFields || loadPreset) {
                    // Fields are applied before currentPreset changes. applyPreset runs under
                    // updatingFields, so no comparisons with the old baseline take place.
                    applyPreset(selectedPreset);
                    currentPreset = selectedPreset;
                    AppSettings.setSetting("lcc.user.preset", currentPreset.getPresetName());
                    saveButton.setBackground(deleteButton.getBackground());
                    // Factory presets can't be renamed or deleted, so both buttons follow the
                    // factory flag.
                    if (selectedPreset.isFactory()) {
                        deleteButton.setEnabled(false);
                        renamePresetButton.setEnabled(false);
                    } else {
                        deleteButton.setEnabled(true);
                        renamePresetButton.setEnabled(true);
                    }
                }
            }
        } else if (event.getStateChange() == ItemEvent.SELECTED){
            // Put the combo back on the current preset without triggering another load
            boolean temp = updatingFields;
            // Re-selects the current preset's name with both flags set. updatingPresetList makes
            // the events this raises return at once, and the previous updatingFields value is
            // restored afterwards. When the user declines the load dialog, this is what puts the
            // combo back on the preset still in use.
            updatingFields = true;
            updatingPresetList = true;
            presetCombo.setSelectedItem(currentPreset.getPresetName());
            updatingPresetList = false;
            updatingFields = temp;
        }


    }

    /**
     * Loads every LCC setting from the preset under updatingFields, so nothing is marked modified.
     * JTextField.setText doesn't fire ActionListeners, so each value is written to its field and
     * then pushed through the TEXT_FIELD path. That path also moves the slider, whose change
     * listener rewrites the field.
     */
    private void applyPreset(CorrectionPreset preset) {
        updatingFields = true;
        // Apply basic preset values
        minThresholdField.setText(String.valueOf(preset.getMinThreshold()));
        updateMinThreshold(ValueSource.TEXT_FIELD);
        saturationThresholdField.setText(String.valueOf(preset.getSaturationThreshold()));
        updateSaturationThreshold(ValueSource.TEXT_FIELD);
        maxGainField.setText(String.valueOf(preset.getMaxCorrectionGain()));
        updateMaxGain(ValueSource.TEXT_FIELD);
        correctionRField.setText(String.valueOf(preset.getCorrectionLevelR()));
        updateCorrectionR(ValueSource.TEXT_FIELD, false);
        correctionGField.setText(String.valueOf(preset.getCorrectionLevelG()));
        updateCorrectionG(ValueSource.TEXT_FIELD, false);
        correctionBField.setText(String.valueOf(preset.getCorrectionLevelB()));
        updateCorrectionB(ValueSource.TEXT_FIELD, false);
        // JToggleButton.setSelected fires no ActionEvent. The joined flag therefore changes only
        // the box, and structural-only is followed by an explicit update call.
        alignChannelsCheckBox.setSelected(preset.getCorrectionLevelsJoined());
        structuralOnlyCheckBox.setSelected(preset.getOnlyStructuralCorrection());
        // Runs before the blur values are set, since it moves the blur sliders and changes their
        // minimums. The preset blurs written next take precedence.
        updateStructuralOnly(true);

        blurLongSideField.setText(String.valueOf(preset.getBlurLongSide()));
        // While updatingFields is set, the blur updaters skip their range check, so a value under
        // the structural minimum is not rejected with a warning.
        updateBlurLongSide(ValueSource.TEXT_FIELD);
        blurShortSideField.setText(String.valueOf(preset.getBlurShortSide()));
        updateBlurShortSide(ValueSource.TEXT_FIELD);

        noiseReductionField.setText(String.valueOf(preset.getNoiseReduction()));
        updateNoiseReduction(ValueSource.TEXT_FIELD);

        horizontalRefField.setText(String.valueOf(preset.getHorizontalRefPoint()));
        updateHorizontalRefPoint(ValueSource.TEXT_FIELD);
        verticalRefField.setText(String.valueOf(preset.getVerticalRefPoint()));
        updateVerticalRefPoint(ValueSource.TEXT_FIELD);
        refPointRadiusField.setText(String.valueOf(preset.getRefPointRadius()));
        updateRefPointRadius(ValueSource.TEXT_FIELD);
        refPointGainField.setText(String.valueOf(preset.getRefPointGain()));
        updateRefPointGain(ValueSource.TEXT_FIELD);
        // Selecting by ordinal fires the combo's ActionListener. updateRefPointMode therefore runs
        // here, still under updatingFields, and enables or disables the custom controls.
        refPointModeCombo.setSelectedIndex(preset.getRefPointMode().ordinal());
        // The checkbox is set without an ActionEvent, so the field is copied directly.
        autoRefGainCheckBox.setSelected(preset.getRefPointAutoGain());
        refPointAutoGain = preset.getRefPointAutoGain();
        updatingFields = false;
    }

    /**
     * Writes the default constants into every LCC field without setting updatingFields, so each
     * value that differs from currentPreset is marked modified. Blur defaults depend on the
     * structural-only checkbox: 64 and 64 when checked, 16 and 0 otherwise. The noise-reduction
     * branch gives 0 either way with the current constants.
     */
    private void resetToDefaults() {
        minThresholdField.setText(String.valueOf(DEFAULT_MIN_THRESHOLD));
        updateMinThreshold(ValueSource.TEXT_FIELD);
        saturationThresholdField.setText(String.valueOf(DEFAULT_SATURATION_THRESHOLD));
        updateSaturationThreshold(ValueSource.TEXT_FIELD);
        correctionRField.setText(String.valueOf(DEFAULT_CORRECTION_LEVEL_R));
        // forwardValue true: with Align Channels checked, each channel's default, 100 in every
        // case, is copied to the other two.
        updateCorrectionR(ValueSource.TEXT_FIELD, true);
        correctionGField.setText(String.valueOf(DEFAULT_CORRECTION_LEVEL_G));
        updateCorrectionG(ValueSource.TEXT_FIELD, true);
        correctionBField.setText(String.valueOf(DEFAULT_CORRECTION_LEVEL_B));
        updateCorrectionB(ValueSource.TEXT_FIELD, true);
        maxGainField.setText(String.valueOf(DEFAULT_MAX_CORRECTION_GAIN));
        updateMaxGain(ValueSource.TEXT_FIELD);
        noiseReductionField.setText(String.valueOf(structuralOnlyCheckBox.isSelected() ? 0 : DEFAULT_NOISE_REDUCTION));
        updateNoiseReduction(ValueSource.TEXT_FIELD);

        blurLongSideField.setText(String.valueOf(structuralOnlyCheckBox.isSelected() ? DEFAULT_STRUCTURAL_BLUR_LONG_SIDE : DEFAULT_BLUR_LONG_SIDE));
        updateBlurLongSide(ValueSource.TEXT_FIELD);
        blurShortSideField.setText(String.valueOf(structuralOnlyCheckBox.isSelected() ? DEFAULT_STRUCTURAL_BLUR_SHORT_SIDE : DEFAULT_BLUR_SHORT_SIDE));
        updateBlurShortSide(ValueSource.TEXT_FIELD);
        horizontalRefField.setText(String.valueOf(DEFAULT_HORIZONTAL_REF_POINT));
        updateHorizontalRefPoint(ValueSource.TEXT_FIELD);
        verticalRefField.setText(String.valueOf(DEFAULT_VERTICAL_REF_POINT));
        updateVerticalRefPoint(ValueSource.TEXT_FIELD);
        // setSelectedIndex already triggers updateRefPointMode through the combo listener, and the
        // explicit call runs it again.
        refPointModeCombo.setSelectedIndex(DEFAULT_REF_POINT_MODE.ordinal());
        updateRefPointMode();
        refPointRadiusField.setText(String.valueOf(DEFAULT_REF_POINT_RADIUS));
        updateRefPointRadius(ValueSource.TEXT_FIELD);
        refPointGainField.setText(String.valueOf(DEFAULT_REF_POINT_GAIN));
        updateRefPointGain(ValueSource.TEXT_FIELD);
        // setSelected fires no ActionEvent, so updateAlignChannels doesn't run. Auto gain is
        // applied explicitly right after.
        alignChannelsCheckBox.setSelected(DEFAULT_ALIGN_CHANNELS);
        autoRefGainCheckBox.setSelected(DEFAULT_REF_POINT_AUTO_GAIN);
        updateAutoRefGain();
    }

    /**
     * Same flow as the Save button listener. Blank or cancelled input does nothing and a factory
     * name is refused. An existing user name is replaced after confirmation; the new snapshot
     * becomes currentPreset and is written to disk.
     */
    private void saveAsNewPreset() {
        boolean updatePreset = false;
        // Ask the user for a new preset name
        String newName = JOptionPane.showInputDialog(
                mainPanel,
                "Enter the name of the new profile:",
                "Save Profile",
                JOptionPane.PLAIN_MESSAGE
        );

        if (newName != null && !newName.trim().isEmpty()) {

            if (presets.containsKey(newName)) {
                if (presets.get(newName).isFactory()) {
                    showError("A factory profile with the same name already exists. Please choose another name.");
                    return;
                }

                int choice = JOptionPane.showConfirmDialog(
                        null,
                        "A user preset with name '" + newName + "' already exists, do you want to update it?",
                        "Profile Update Confirmation",
                        JOptionPane.YES_NO_OPTION
                );

                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }

                updatePreset = true;
            }

            // Create a new preset based on the current settings
            CorrectionPreset newPreset = createPresetFromSettings(newName);
            newPreset.setFactory(false);
            // As in the Save listener, removing first lets the key take the newly typed casing.
            if (updatePreset) presets.remove(newName);
            presets.put(newName, newPreset);
            presetCombo.removeAllItems();
            presets.forEach((name, preset) -> presetCombo.addItem(preset.getPresetName()));
            currentPreset = newPreset;
            updatingFields = true;
            presetCombo.setSelectedItem(currentPreset.getPresetName());
            updatingFields = false;
            savePresets();
            AppSettings.setSetting("lcc.user.preset", newName);
            saveButton.setBackground(renamePresetButton.getBackground());
            modifiedSettings.clear();
        }
    }

    /**
     * Same flow as the Rename button listener. It rejects blank input, an unchanged name and any
     * name already present ignoring case. It renames the preset object in place and persists the
     * user presets.
     */
    private void renamePreset() {
        String newName = (String) JOptionPane.showInputDialog(
                mainPanel,
                "Enter new profile name:",
                "Rename Profile",
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                currentPreset.getPresetName()
        );

        if (newName != null && !newName.trim().isEmpty() && !newName.equals(currentPreset.getPresetName())) {
            // Check if a preset with the new name already exists
            if (presets.containsKey(newName)) {
                showError("A preset with this name already exists, please choose a different name.");
            } else {
                CorrectionPreset renamedPreset = presets.remove(currentPreset.getPresetName());
                if (renamedPreset != null) {
                    renamedPreset.setPresetName(newName);
                    presets.put(newName, renamedPreset);
                    presetCombo.removeAllItems();
                    presets.forEach((name, preset) -> presetCombo.addItem(preset.getPresetName()));
                    updatingFields = true;
                    // Selecting under updatingFields makes the item listener re-apply the renamed
                    // preset without a prompt.
                    presetCombo.setSelectedItem(newName);
                    updatingFields = false;
                    savePresets();
                    AppSettings.setSetting("lcc.user.preset", newName);
                    modifiedSettings.clear();
                }
            }
        }
    }

    /**
     * Same flow as the Delete button listener. Only non-factory presets can be removed, and
     * selection falls back to the default preset name before the file is rewritten.
     */
    private void deletePreset() {
        if (currentPreset != null) {
            if (!currentPreset.isFactory()) {
                int confirm = JOptionPane.showConfirmDialog(null, "Delete preset '" + currentPreset.getPresetName() + "'?", "Delete Preset", JOptionPane.YES_NO_OPTION);
                if (confirm == JOptionPane.YES_OPTION) {
                    presets.remove(currentPreset.getPresetName());
                    presetCombo.removeAllItems();
                    presets.forEach((name, p) -> presetCombo.addItem(p.getPresetName()));
                    currentPreset = presets.get(DEFAULT_PRESET_NAME);
                    updatingFields = true;
                    presetCombo.setSelectedItem(currentPreset.getPresetName());
                    updatingFields = false;
                    savePresets();
                    AppSettings.setSetting("lcc.user.preset", Objects.requireNonNull(presetCombo.getSelectedItem()).toString());
                    saveButton.setBackground(deleteButton.getBackground());
                }
            } else {
                showError("Factory presets cannot be deleted!");
            }
        }
    }

    /**
     * Compares Color references, not values. Every reset to unmodified copies the Delete or Rename
     * button's background object, while the modified marker is the separate MODIFIED_COLOR
     * instance.
     */
    private boolean isPresetModified() {
        if (saveButton.getBackground() != deleteButton.getBackground())
            return true;
        return  false;
    }

    /**
     * Brings the controls in line with the factory's reader and writer kinds for the four LCC
     * modes.
     */
    private void updateModeControls() {

        // LCC selection: allow only when the method takes an LCC file
        if (deviceFactory.getWriter() == Requirement.NONE || deviceFactory.getWriter() == Requirement.IMPLICIT) {
            // With writer NONE or IMPLICIT no LCC file can be chosen, so any chosen path is
            // dropped. For other requirements both LCC buttons are enabled.
            selectLccButton.setEnabled(false);
            clearLccButton.setEnabled(false);
            lccFilePath = null;
            lccPathLabel.setText("<chose LCC file>");
        } else {
            selectLccButton.setEnabled(true);
            clearLccButton.setEnabled(true);
        }

        // Source: a file or a folder, depending on the method
        if (deviceFactory.getReader() == SourceKind.FILE) {
            selectSourceButton.setText("Select Source File");
            // A FILE reader needs a file. A missing source or a folder is cleared and Execute
            // stays disabled until a file is picked. Files.isDirectory is false for a path that no
            // longer exists, so such a path is kept.
            if (sourcePath == null || Files.isDirectory(Paths.get(sourcePath))) {
                sourcePath = null;
                sourcePathLabel.setText("<chose source file>");
                executeButton.setEnabled(false);
            }
        } else {
            selectSourceButton.setText("Select Source Folder");
            // Folder readers need a folder, so a previously chosen regular file is cleared.
            if (sourcePath == null || Files.isRegularFile(Paths.get(sourcePath))) {
                sourcePath = null;
                sourcePathLabel.setText("<chose source folder>");
                executeButton.setEnabled(false);
            }
        }

        // Frame shaping and alignment only apply to frame-average and frame-median
        shapingFactorSlider.setEnabled(false);
        // Shaping, inversion and frame alignment are turned off in every LCC mode;
        // enableBatchControls turns them back on.
        shapingFactorField.setEnabled(false);
        shapingPeakSlider.setEnabled(false);
        shapingPeakField.setEnabled(false);
        invertCheckBox.setEnabled(false);
        alignFramesCheckBox.setEnabled(false);
    }

    /**
     * Restores the controls for frame-average and frame-median. LCC selection, shaping and
     * alignment are enabled, and the source button asks for a folder. A previously chosen single
     * file is dropped; a folder is kept.
     */
    private void enableBatchControls() {
        // Enable LCC selection
        selectLccButton.setEnabled(true);
        clearLccButton.setEnabled(true);
        shapingFactorSlider.setEnabled(true);
        shapingFactorField.setEnabled(true);
        shapingPeakSlider.setEnabled(true);
        shapingPeakField.setEnabled(true);
        invertCheckBox.setEnabled(true);
        alignFramesCheckBox.setEnabled(true);
        selectSourceButton.setText("Select Source Folder");

        // Clear single-file source if previously set
        if (sourcePath != null && Files.isRegularFile(Paths.get(sourcePath))) {
            sourcePath = null;
            sourcePathLabel.setText("<chose source folder>");
            executeButton.setEnabled(false);
        }
    }

    @SuppressWarnings("unused")
    private static void init() {

    }

    /**
     * TEXT_FIELD parses the field. An out-of-range number restores the last valid text and throws
     * NumberFormatException to reach the shared warning; non-numeric text warns but stays. SLIDER
     * copies the slider value into the field. Either way the curve steepness is recomputed: with
     * maximum 16, factor 0 gives 1 and factor 6 gives 12.
     */
    private void updateShapingFactor(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempFactor = Integer.parseInt(shapingFactorField.getText());
                    if (tempFactor < shapingFactorSlider.getMinimum() || tempFactor > shapingFactorSlider.getMaximum()) {
                        shapingFactorField.setText(String.valueOf(shapingFactor));
                        throw new NumberFormatException();
                    } else {
                        shapingFactor = tempFactor;
                        // When the value changes, setValue fires the slider's change listener.
                        // That runs this method again through the SLIDER path with the same value.
                        shapingFactorSlider.setValue(shapingFactor);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    shapingFactor = shapingFactorSlider.getValue();
                    shapingFactorField.setText(String.valueOf(shapingFactor));
                    break;
                default:
                    break;
            }

            // Update the curve steepness
            ((CurvePanel) curvePanel).setSteepness(shapingFactor == 0 ? 1 : shapingFactorSlider.getMaximum() + 2 - shapingFactor);

        } catch (NumberFormatException e) {
            showWarning("Invalid value for Shaping Factor. It must be an integer between " +
                    shapingFactorSlider.getMinimum() + " and " + shapingFactorSlider.getMaximum() + ".");

        }
    }

    /**
     * Mirrors updateShapingFactor for the peak percent. The slider accepts 1 to its maximum, and
     * the curve midpoint is percent/100, so 25 becomes 0.25.
     */
    private void updateShapingPeak(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempPercentPeak = Integer.parseInt(shapingPeakField.getText());
                    if (tempPercentPeak < shapingPeakSlider.getMinimum() || tempPercentPeak > shapingPeakSlider.getMaximum()) {
                        shapingPeakField.setText(String.valueOf(shapingPeakPercent));
                        throw new NumberFormatException();
                    } else {
                        shapingPeakPercent = tempPercentPeak;
                        shapingPeakSlider.setValue(shapingPeakPercent);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    shapingPeakPercent = shapingPeakSlider.getValue();
                    shapingPeakField.setText(String.valueOf(shapingPeakPercent));
                    break;
                default:
                    break;
            }

            // Update the curve midpoint
            ((CurvePanel) curvePanel).setMidpoint((double) shapingPeakPercent / 100);

        } catch (NumberFormatException e) {
            showWarning("Invalid value for Shaping Peak Factor percentage. It must be an integer between " +
                    shapingPeakSlider.getMinimum() + " and " + shapingPeakSlider.getMaximum() + ".");

        }
    }

    /**
     * When checked, copies the R level into G and B; unchecking leaves the three levels as they
     * are. Outside programmatic updates, the joined flag is compared with currentPreset to mark or
     * clear the modified state.
     */
    private void updateAlignChannels() {

        if (alignChannelsCheckBox.isSelected()) {
            correctionGField.setText(String.valueOf(correctionLevelR));
            updateCorrectionG(ValueSource.TEXT_FIELD, false);
            correctionBField.setText(String.valueOf(correctionLevelR));
            updateCorrectionB(ValueSource.TEXT_FIELD, false);
        }

        if (!updatingFields) {
            if (alignChannelsCheckBox.isSelected() != currentPreset.getCorrectionLevelsJoined()) {
                modifiedSettings.add("LCCCorrectionLevelJoined");
                saveButton.setBackground(MODIFIED_COLOR);
            } else {
                modifiedSettings.remove("LCCCorrectionLevelJoined");
                if (modifiedSettings.isEmpty())
                    saveButton.setBackground(renamePresetButton.getBackground());
            }
        }
    }

    /**
     * Switching auto gain on resets the gain field to 100 under updatingFields; without the flag,
     * updateRefPointGain would clear this checkbox again. The flag is then compared with
     * currentPreset for modified tracking.
     */
    private void updateAutoRefGain() {
        refPointAutoGain = autoRefGainCheckBox.isSelected();
        if (refPointAutoGain){
            updatingFields = true;
            refPointGainField.setText(String.valueOf(DEFAULT_REF_POINT_GAIN));
            updateRefPointGain(ValueSource.TEXT_FIELD);
            updatingFields = false;
        }
        if (!updatingFields) {
            if (refPointAutoGain != currentPreset.getRefPointAutoGain()) {
                modifiedSettings.add("LCCRefPointAutogainFlag");
                saveButton.setBackground(MODIFIED_COLOR);
            } else {
                modifiedSettings.remove("LCCRefPointAutogainFlag");
                if (modifiedSettings.isEmpty())
                    saveButton.setBackground(renamePresetButton.getBackground());
            }
        }
    }

    /**
     * Sets onlyStructuralCorrection from the checkbox. With updateDefaults, checking moves both
     * blur sliders to 64 before raising their minimums to 32. Clearing lowers the minimums to 0
     * before restoring the current preset's blurs, so a preset blur under 32 isn't clamped. Each
     * setValue fires the blur sliders' change listeners, which update the blur fields.
     */
    private void updateStructuralOnly(boolean updateDefaults) {
        if (structuralOnlyCheckBox.isSelected()) {
            onlyStructuralCorrection = true;
            if (updateDefaults) {
                blurLongSideSlider.setValue(DEFAULT_STRUCTURAL_BLUR_LONG_SIDE);
                blurShortSideSlider.setValue(DEFAULT_STRUCTURAL_BLUR_SHORT_SIDE);
                blurLongSideSlider.setMinimum(DEFAULT_STRUCTURAL_MIN_LONG_SIDE);
                blurShortSideSlider.setMinimum(DEFAULT_STRUCTURAL_MIN_SHORT_SIDE);
            }
        } else {
            onlyStructuralCorrection = false;
            if (updateDefaults) {
                blurLongSideSlider.setMinimum(0);
                blurShortSideSlider.setMinimum(0);
                blurLongSideSlider.setValue(currentPreset.getBlurLongSide());
                blurShortSideSlider.setValue(currentPreset.getBlurShortSide());
            }
        }
        // The flag is compared with currentPreset to add or drop its modified key.
        if (!updatingFields) {
            if (structuralOnlyCheckBox.isSelected() != currentPreset.getOnlyStructuralCorrection()) {
                modifiedSettings.add("LCCOnlyStructuralIssuesFlag");
                saveButton.setBackground(MODIFIED_COLOR);
            } else {
                modifiedSettings.remove("LCCOnlyStructuralIssuesFlag");
                if (modifiedSettings.isEmpty())
                    saveButton.setBackground(renamePresetButton.getBackground());
            }
        }
    }

    /**
     * Pattern shared by the numeric updaters. TEXT_FIELD parses the field; a number outside the
     * slider's range restores the last valid value and throws to reach the warning, otherwise the
     * value is stored and the slider moved. SLIDER copies the slider value into the field. Outside
     * programmatic updates, the setting's key is added to or removed from modifiedSettings by
     * comparison with currentPreset.
     */
    private void updateMinThreshold(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(minThresholdField.getText());
                    // Example: 70000 exceeds the maximum of 65535, so the field returns to the
                    // previous threshold and the warning appears.
                    if (tempVal < minThresholdSlider.getMinimum() || tempVal > minThresholdSlider.getMaximum()) {
                        minThresholdField.setText(String.valueOf(minThreshold));

                        throw new NumberFormatException();
                    } else {
                        minThreshold = tempVal;
                        minThresholdSlider.setValue(minThreshold);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    minThreshold = minThresholdSlider.getValue();
                    minThresholdField.setText(String.valueOf(minThreshold));
                    break;
                default:
                    break;
            }
            // Example: if the preset holds 4096 and the user enters 5000, the key is added and
            // Save shows MODIFIED_COLOR. Entering 4096 again removes the key, and if no other key
            // remains the button takes the Rename button's background.
            if (!updatingFields) {
                if (minThreshold != currentPreset.getMinThreshold()) {
                    modifiedSettings.add("LCCMinValueThreshold");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCMinValueThreshold");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Min Value. It must be an integer between" + minThresholdSlider.getMinimum() + " and " + minThresholdSlider.getMaximum() + ".");

        }
    }


    /**
     * Same pattern as updateMinThreshold for the saturation threshold, with a range of 0 to 65535.
     */
    private void updateSaturationThreshold(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(saturationThresholdField.getText());
                    if (tempVal < saturationThresholdSlider.getMinimum() || tempVal > saturationThresholdSlider.getMaximum()) {
                        saturationThresholdField.setText(String.valueOf(saturationThreshold));

                        throw new NumberFormatException();
                    } else {
                        saturationThreshold = tempVal;
                        saturationThresholdSlider.setValue(saturationThreshold);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    saturationThreshold = saturationThresholdSlider.getValue();
                    saturationThresholdField.setText(String.valueOf(saturationThreshold));
                    break;
                default:
                    break;
            }
            if (!updatingFields) {
                if (saturationThreshold != currentPreset.getSaturationThreshold()) {
                    modifiedSettings.add("LCCSaturationThreshold");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCSaturationThreshold");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Saturation Threshold. It must be an integer between " +
                    saturationThresholdSlider.getMinimum() + " and " + saturationThresholdSlider.getMaximum() + ".");

        }
    }

    /**
     * Same pattern for the red level, 0 to 200 percent. With Align Channels checked and
     * forwardValue true, the value is written to G and B, whose updates get forwardValue false so
     * these direct calls don't forward again. The switch has no default branch, so any other
     * ValueSource leaves the level unchanged.
     */
    private void updateCorrectionR(ValueSource source, boolean forwardValue) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(correctionRField.getText());
                    if (tempVal < correctionRSlider.getMinimum() || tempVal > correctionRSlider.getMaximum()) {
                        correctionRField.setText(String.valueOf(correctionLevelR));

                        throw new NumberFormatException();
                    } else {
                        correctionLevelR = tempVal;
                        correctionRSlider.setValue(correctionLevelR);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    correctionLevelR = correctionRSlider.getValue();
                    correctionRField.setText(String.valueOf(correctionLevelR));
                    break;

            }

            // Forwarding happens before tracking, so G and B record their own modified keys during
            // the forwarded calls.
            if (alignChannelsCheckBox.isSelected() && forwardValue) {
                //forward value to other channels without further forwarding
                correctionGField.setText(String.valueOf(correctionLevelR));
                updateCorrectionG(ValueSource.TEXT_FIELD, false);
                correctionBField.setText(String.valueOf(correctionLevelR));
                updateCorrectionB(ValueSource.TEXT_FIELD, false);
            }

            if (!updatingFields) {
                if (correctionLevelR != currentPreset.getCorrectionLevelR()) {
                    modifiedSettings.add("LCCCorrectionLevelRPerc");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCCorrectionLevelRPerc");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for correction Level. It must be an integer between " +
                    correctionRSlider.getMinimum() + " and " + correctionRSlider.getMaximum() + ".");

        }
    }

    /**
     * Mirror of updateCorrectionR for the green level, forwarding to R and then B when the
     * channels are aligned.
     */
    final void updateCorrectionG(ValueSource source, boolean forwardValue) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(correctionGField.getText());
                    if (tempVal < correctionGSlider.getMinimum() || tempVal > correctionGSlider.getMaximum()) {
                        correctionGField.setText(String.valueOf(correctionLevelG));

                        throw new NumberFormatException();
                    } else {
                        correctionLevelG = tempVal;
                        correctionGSlider.setValue(correctionLevelG);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    correctionLevelG = correctionGSlider.getValue();
                    correctionGField.setText(String.valueOf(correctionLevelG));
                    break;

            }

            if (alignChannelsCheckBox.isSelected() && forwardValue) {
                //forward value to other channels without further forwarding
                correctionRField.setText(String.valueOf(correctionLevelG));
                updateCorrectionR(ValueSource.TEXT_FIELD, false);
                correctionBField.setText(String.valueOf(correctionLevelG));
                updateCorrectionB(ValueSource.TEXT_FIELD, false);
            }


            if (!updatingFields) {
                if (correctionLevelG != currentPreset.getCorrectionLevelG()) {
                    modifiedSettings.add("LCCCorrectionLevelGPerc");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCCorrectionLevelGPerc");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for correction Level. It must be an integer between " +
                    correctionGSlider.getMinimum() + " and " + correctionGSlider.getMaximum() + ".");

        }
    }

    /**
     * Mirror of updateCorrectionR for the blue level, forwarding to G and then R when the channels
     * are aligned.
     */
    final void updateCorrectionB(ValueSource source, boolean forwardValue) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(correctionBField.getText());
                    if (tempVal < correctionBSlider.getMinimum() || tempVal > correctionBSlider.getMaximum()) {
                        correctionBField.setText(String.valueOf(correctionLevelB));

                        throw new NumberFormatException();
                    } else {
                        correctionLevelB = tempVal;
                        correctionBSlider.setValue(correctionLevelB);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    correctionLevelB = correctionBSlider.getValue();
                    correctionBField.setText(String.valueOf(correctionLevelB));
                    break;

            }

            if (alignChannelsCheckBox.isSelected() && forwardValue) {
                //forward value to other channels without further forwarding
                correctionGField.setText(String.valueOf(correctionLevelB));
                updateCorrectionG(ValueSource.TEXT_FIELD, false);
                correctionRField.setText(String.valueOf(correctionLevelB));
                updateCorrectionR(ValueSource.TEXT_FIELD, false);
            }

            if (!updatingFields) {
                if (correctionLevelB != currentPreset.getCorrectionLevelB()) {
                    modifiedSettings.add("LCCCorrectionLevelBPerc");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCCorrectionLevelBPerc");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for correction Level. It must be an integer between " +
                    correctionBSlider.getMinimum() + " and " + correctionBSlider.getMaximum() + ".");

        }
    }

    /**
     * Same pattern for the maximum correction gain, whose slider spans 0 to 1000 percent.
     */
    private void updateMaxGain(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(maxGainField.getText());
                    if (tempVal < maxGainSlider.getMinimum() || tempVal > maxGainSlider.getMaximum()) {
                        maxGainField.setText(String.valueOf(maxCorrectionGain));

                        throw new NumberFormatException();
                    } else {
                        maxCorrectionGain = tempVal;
                        maxGainSlider.setValue(maxCorrectionGain);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    maxCorrectionGain = maxGainSlider.getValue();
                    maxGainField.setText(String.valueOf(maxCorrectionGain));
                    break;

            }

            if (!updatingFields) {
                if (maxCorrectionGain != currentPreset.getMaxCorrectionGain()) {
                    modifiedSettings.add("LCCMaxCorrectionGain");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCMaxCorrectionGain");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Max Gain. It must be an integer between " +
                    maxGainSlider.getMinimum() + " and " + maxGainSlider.getMaximum() + ".");

        }
    }

    /**
     * Same pattern for noise reduction, an integer from 0 to 6.
     */
    private void updateNoiseReduction(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(noiseReductionField.getText());
                    if (tempVal < noiseReductionSlider.getMinimum() || tempVal > noiseReductionSlider.getMaximum()) {
                        noiseReductionField.setText(String.valueOf(noiseReduction));

                        throw new NumberFormatException();
                    } else {
                        noiseReduction = tempVal;
                        noiseReductionSlider.setValue(noiseReduction);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    noiseReduction = noiseReductionSlider.getValue();
                    noiseReductionField.setText(String.valueOf(noiseReduction));
                    break;

            }

            if (!updatingFields) {
                if (noiseReduction != currentPreset.getNoiseReduction()) {
                    modifiedSettings.add("LCCNoiseReduction");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCNoiseReduction");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Noise Reduction. It must be an integer between "
                    + noiseReductionSlider.getMinimum() + " and " + noiseReductionSlider.getMaximum() + ".");

        }
    }

    /**
     * Same pattern for the long-side blur, with a slider range of 0 to 128 and a minimum of 32 in
     * structural mode. The range check applies only when updatingFields is false, so presets and
     * programmatic writes pass without a warning.
     */
    private void updateBlurLongSide(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(blurLongSideField.getText());
                    // Example: with structural-only checked the minimum is 32, so a typed 16 is
                    // rejected with the warning. The same 16 from a preset passes the check.
                    if (!updatingFields && (tempVal < blurLongSideSlider.getMinimum() || tempVal > blurLongSideSlider.getMaximum())) {
                        blurLongSideField.setText(String.valueOf(blurLongSide));

                        throw new NumberFormatException();
                    } else {
                        blurLongSide = tempVal;
                        blurLongSideSlider.setValue(blurLongSide);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    blurLongSide = blurLongSideSlider.getValue();
                    blurLongSideField.setText(String.valueOf(blurLongSide));
                    break;

            }

            if (!updatingFields) {
                if (blurLongSide != currentPreset.getBlurLongSide()) {
                    modifiedSettings.add("LCCHorizontalBlur");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCHorizontalBlur");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Horizontal Blur. It must be an integer between " +
                    blurLongSideSlider.getMinimum() + " and " + blurLongSideSlider.getMaximum() + ".");

        }
    }

    /**
     * Same as updateBlurLongSide for the short-side blur, tracked under its own key.
     */
    private void updateBlurShortSide(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(blurShortSideField.getText());
                    if (!updatingFields && (tempVal < blurShortSideSlider.getMinimum() || tempVal > blurShortSideSlider.getMaximum())) {
                        blurShortSideField.setText(String.valueOf(blurShortSide));

                        throw new NumberFormatException();
                    } else {
                        blurShortSide = tempVal;
                        blurShortSideSlider.setValue(blurShortSide);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    blurShortSide = blurShortSideSlider.getValue();
                    blurShortSideField.setText(String.valueOf(blurShortSide));
                    break;

            }

            if (!updatingFields) {
                if (blurShortSide != currentPreset.getBlurShortSide()) {
                    modifiedSettings.add("LCCVerticalBlur");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCVerticalBlur");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Vertical Blur. It must be an integer between " +
                    blurShortSideSlider.getMinimum() + " and " + blurShortSideSlider.getMaximum() + ".");

        }
    }

    /**
     * Same pattern for the reference point along the long side, a percentage in the slider's
     * default 0 to 100 range.
     */
    final void updateHorizontalRefPoint(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(horizontalRefField.getText());
                    if (tempVal < horizontalRefSlider.getMinimum() || tempVal > horizontalRefSlider.getMaximum()) {
                        horizontalRefField.setText(String.valueOf(horizontalRefPoint));

                        throw new NumberFormatException();
                    } else {
                        horizontalRefPoint = tempVal;
                        horizontalRefSlider.setValue(horizontalRefPoint);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    horizontalRefPoint = horizontalRefSlider.getValue();
                    horizontalRefField.setText(String.valueOf(horizontalRefPoint));
                    break;

            }

            if (!updatingFields) {
                if (horizontalRefPoint != currentPreset.getHorizontalRefPoint()) {
                    modifiedSettings.add("LCCHorizontalRefPoint");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCHorizontalRefPoint");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Horizontal Reference Point. It must be an integer between " +
                    horizontalRefSlider.getMinimum() + " and " + horizontalRefSlider.getMaximum() + ".");
        }
    }

    /**
     * Same pattern for the reference point along the short side, also 0 to 100 percent.
     */
    final void updateVerticalRefPoint(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(verticalRefField.getText());
                    if (tempVal < verticalRefSlider.getMinimum() || tempVal > verticalRefSlider.getMaximum()) {
                        verticalRefField.setText(String.valueOf(verticalRefPoint));

                        throw new NumberFormatException();
                    } else {
                        verticalRefPoint = tempVal;
                        verticalRefSlider.setValue(verticalRefPoint);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    verticalRefPoint = verticalRefSlider.getValue();
                    verticalRefField.setText(String.valueOf(verticalRefPoint));
                    break;

            }

            if (!updatingFields) {
                if (verticalRefPoint != currentPreset.getVerticalRefPoint()) {
                    modifiedSettings.add("LCCVerticalRefPoint");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCVerticalRefPoint");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Vertical Reference Point. It must be an integer between " +
                    verticalRefSlider.getMinimum() + " and " + verticalRefSlider.getMaximum() + ".");
        }
    }

    /**
     * Same pattern for the reference radius, 0 to 100 percent per the slider's default range.
     */
    final void updateRefPointRadius(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(refPointRadiusField.getText());
                    if (tempVal < refPointRadiusSlider.getMinimum() || tempVal > refPointRadiusSlider.getMaximum()) {
                        refPointRadiusField.setText(String.valueOf(refPointRadius));

                        throw new NumberFormatException();
                    } else {
                        refPointRadius = tempVal;
                        refPointRadiusSlider.setValue(refPointRadius);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    refPointRadius = refPointRadiusSlider.getValue();
                    refPointRadiusField.setText(String.valueOf(refPointRadius));
                    break;

            }

            if (!updatingFields) {
                if (refPointRadius != currentPreset.getRefPointRadius()) {
                    modifiedSettings.add("LCCRefPointRadius");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCRefPointRadius");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Reference Point Radius. It must be an integer between " +
                    refPointRadiusSlider.getMinimum() + " and " + refPointRadiusSlider.getMaximum() + ".");

        }
    }

    /**
     * Same pattern for the reference-point gain, 0 to 300 percent, with one addition. A change
     * outside programmatic updates unchecks Auto Ref Point Gain and records that flag change
     * through updateAutoRefGain before the gain itself is tracked.
     */
    final void updateRefPointGain(ValueSource source) {
        try {
            switch (source) {
                case TEXT_FIELD:
                    int tempVal = Integer.parseInt(refPointGainField.getText());
                    if (tempVal < refPointGainSlider.getMinimum() || tempVal > refPointGainSlider.getMaximum()) {
                        refPointGainField.setText(String.valueOf(refPointGain));

                        throw new NumberFormatException();
                    } else {
                        refPointGain = tempVal;
                        refPointGainSlider.setValue(refPointGain);

                    }
                    break;
                case SLIDER:
                    // Sync text field with slider
                    refPointGain = refPointGainSlider.getValue();
                    refPointGainField.setText(String.valueOf(refPointGain));
                    break;

            }

            if (!updatingFields) {
                // setSelected fires no ActionEvent, so updateAutoRefGain is called explicitly.
                // With the box now unchecked, it won't reset the gain just entered.
                autoRefGainCheckBox.setSelected(false);
                updateAutoRefGain();
                if (refPointGain != currentPreset.getRefPointGain()) {
                    modifiedSettings.add("LCCRefPointGain");
                    saveButton.setBackground(MODIFIED_COLOR);
                } else {
                    modifiedSettings.remove("LCCRefPointGain");
                    if (modifiedSettings.isEmpty())
                        saveButton.setBackground(renamePresetButton.getBackground());
                }
            }

        } catch (NumberFormatException e) {
            showWarning("Invalid value for LCC Reference Point Gain. It must be an integer between " +
                    refPointGainSlider.getMinimum() + " and " + refPointGainSlider.getMaximum() + ".");
        }
    }

    /**
     * Maps the combo index to RefPointMode through values(), so the enum order must match the
     * items Average, then Custom Selection. The ordinal is saved as lcc.ref.point.mode on every
     * call, programmatic ones included. Only CUSTOM enables the position and radius controls; the
     * gain controls stay enabled in every mode.
     */
    private void updateRefPointMode() {
        refPointMode = RefPointMode.values()[refPointModeCombo.getSelectedIndex()];
        AppSettings.setSetting("lcc.ref.point.mode", String.valueOf(refPointMode.ordinal()));

        if (refPointMode == RefPointMode.CUSTOM) {
            horizontalRefSlider.setEnabled(true);
            verticalRefSlider.setEnabled(true);
            refPointRadiusSlider.setEnabled(true);
            horizontalRefField.setEnabled(true);
            verticalRefField.setEnabled(true);
            refPointRadiusField.setEnabled(true);
        } else {
            horizontalRefSlider.setEnabled(false);
            verticalRefSlider.setEnabled(false);
            refPointRadiusSlider.setEnabled(false);
            horizontalRefField.setEnabled(false);
            verticalRefField.setEnabled(false);
            refPointRadiusField.setEnabled(false);
        }
        if (!updatingFields) {
            if (refPointMode != currentPreset.getRefPointMode()) {
                modifiedSettings.add("LCCRefPointMode");
                saveButton.setBackground(MODIFIED_COLOR);
            } else {
                modifiedSettings.remove("LCCRefPointMode");
                if (modifiedSettings.isEmpty())
                    saveButton.setBackground(renamePresetButton.getBackground());
            }
        }
    }

    /**
     * The message dialogs have a null parent, so they are centred on the screen and block the
     * calling thread until dismissed.
     */
    private static void showError(String errorMessage) {
        JOptionPane.showMessageDialog(null, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);

    }

    private static void showInfo(String infoMessage) {
        JOptionPane.showMessageDialog(null, infoMessage, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    private static void showWarning(String warningMessage) {
        JOptionPane.showMessageDialog(null, warningMessage, "Warning", JOptionPane.WARNING_MESSAGE);

    }

    /**
     * Opens the preferences dialog owned by mainFrame. It serves both the system preferences
     * action and the fallback menu item.
     */
    private static void openPerformanceSettings() {
        PerformanceSettingsDialog dialog = new PerformanceSettingsDialog(mainFrame);
        dialog.setVisible(true);
    }

    /**
     * Turns off the threshold, gain and per-channel correction controls and the Align Channels
     * box; enableCorrectionFields turns the same set back on.
     */
    private void disableCorrectionFields() {

        alignChannelsCheckBox.setEnabled(false);

        correctionRField.setEnabled(false);
        correctionRSlider.setEnabled(false);
        correctionGField.setEnabled(false);
        correctionBField.setEnabled(false);
        correctionBSlider.setEnabled(false);
        correctionGSlider.setEnabled(false);


        minThresholdField.setEnabled(false);
        saturationThresholdField.setEnabled(false);
        minThresholdSlider.setEnabled(false);
        saturationThresholdSlider.setEnabled(false);

        maxGainSlider.setEnabled(false);
        maxGainField.setEnabled(false);
        alignChannelsCheckBox.setEnabled(false);

    }

    private void enableCorrectionFields() {
        minThresholdField.setEnabled(true);
        saturationThresholdField.setEnabled(true);
        correctionRField.setEnabled(true);
        correctionGField.setEnabled(true);
        correctionBField.setEnabled(true);
        maxGainField.setEnabled(true);
        minThresholdSlider.setEnabled(true);
        saturationThresholdSlider.setEnabled(true);
        correctionRSlider.setEnabled(true);
        correctionGSlider.setEnabled(true);
        correctionBSlider.setEnabled(true);
        maxGainSlider.setEnabled(true);
        alignChannelsCheckBox.setEnabled(true);

    }

    /**
     * Shows the elapsed and estimated remaining time as HH:MM:SS / HH:MM:SS. The estimate scales
     * elapsed time by maximum over current progress. After 90 s at 30 of 120, the total is 120 ×
     * 90000 / 30 = 360000 ms, leaving 270000 ms, shown as 00:01:30 / 00:04:30. At progress 0 the
     * remaining part stays zero, avoiding a division by zero.
     */
    private void updateFilesTime() {
        long elapsedTime = System.currentTimeMillis() - filesStartMillis;
        long seconds = elapsedTime / 1000 % 60;
        long minutes = (elapsedTime / (1000 * 60)) % 60;
        // Hours are not wrapped, so a run longer than a day shows 24 or more.
        long hours = elapsedTime / (1000 * 60 * 60);

        long remainingSeconds = 0;
        long remainingMinutes = 0;
        long remainingHours = 0;

        if (filesProgressBar.getValue() != 0) {
            long remainingTime = ((filesProgressBar.getMaximum() * elapsedTime) / filesProgressBar.getValue()) - elapsedTime;
            remainingSeconds = remainingTime / 1000 % 60;
            remainingMinutes = (remainingTime / (1000 * 60)) % 60;
            remainingHours = remainingTime / (1000 * 60 * 60);
        }

        filesTimeLabel.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", hours, minutes, seconds, remainingHours, remainingMinutes, remainingSeconds));
    }

    /**
     * Same computation for the compose bar, measured from composeStartMillis.
     */
    private void updateComposeTime() {
        long elapsedTime = System.currentTimeMillis() - composeStartMillis;
        long seconds = elapsedTime / 1000 % 60;
        long minutes = (elapsedTime / (1000 * 60)) % 60;
        long hours = elapsedTime / (1000 * 60 * 60);

        long remainingSeconds = 0;
        long remainingMinutes = 0;
        long remainingHours = 0;
        if (composeProgressBar.getValue() != 0) {
            long remainingTime = ((composeProgressBar.getMaximum() * elapsedTime) / composeProgressBar.getValue()) - elapsedTime;
            remainingSeconds = remainingTime / 1000 % 60;
            remainingMinutes = (remainingTime / (1000 * 60)) % 60;
            remainingHours = remainingTime / (1000 * 60 * 60);
        }

        composeTimeLabel.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", hours, minutes, seconds, remainingHours, remainingMinutes, remainingSeconds));
    }

    private void updateFilesCount(int fileCount) {
        filesCountLabel.setText(fileCount + " files");
    }

    private void updateMpxlCount(int mpx) {
        mpxlCountLabel.setText(mpx + " mpxl");
    }

    /**
     * Marks the start of the files phase and starts its clock.
     */
    @Override
    public final void onStart() {
        filesStartMillis = System.currentTimeMillis();
        filesTimer.start();
    }

    /**
     * Marks the start of the compose phase and starts its clock; the files timer is stopped only
     * in onPause.
     */
    @Override
    public final void onEnd() {
        composeStartMillis = System.currentTimeMillis();
        composeTimer.start();
    }

    /**
     * Resets the files bar, file count and files time label to zero.
     */
    @Override
    public final void onCancel() {
        filesProgressBar.setValue(0);
        updateFilesCount(0);
        filesTimeLabel.setText("00:00:00 / 00:00:00");
    }

    /**
     * Resets the compose bar, megapixel count and compose time label to zero.
     */
    @Override
    public final void onFinish() {
        composeProgressBar.setValue(0);
        updateMpxlCount(0);
        composeTimeLabel.setText("00:00:00 / 00:00:00");
    }

    /**
     * Sets the files bar maximum, which is also the total used in the remaining-time estimate.
     */
    @Override
    public final void onRowStart(int row) {
        filesProgressBar.setMaximum(row);
    }

    /**
     * Sets the compose bar maximum, the total for its remaining-time estimate.
     */
    @Override
    public final void onRowEnd(int row) {
        composeProgressBar.setMaximum(row);
    }

    /**
     * Sets files progress and shows the same number as the file count.
     */
    @Override
    public final void onColumnStart(int column) {
        filesProgressBar.setValue(column);
        updateFilesCount(column);
    }

    /**
     * Sets compose progress and shows the same number as the megapixel count.
     */
    @Override
    public final void onColumnEnd(int column) {
        composeProgressBar.setValue(column);
        updateMpxlCount(column);
    }

    /**
     * Advances the files bar by one from its current value.
     */
    @Override
    public final void onChannelStart(int channel) {
        // Advances by one file; the argument is not used
        onColumnStart(filesProgressBar.getValue() + 1);
    }

    /**
     * Adds the argument to the compose bar's current value, so it acts as an increment: at 40 with
     * channel 5 the bar moves to 45.
     */
    @Override
    public final void onChannelEnd(int channel) {
        onColumnEnd(composeProgressBar.getValue() + channel);
    }

    /**
     * Refreshes the files label once more so it keeps the final elapsed time, then stops the files
     * timer.
     */
    @Override
    public final void onPause() {
        updateFilesTime();
        filesTimer.stop();
    }

    /**
     * Refreshes the compose label once more, then stops the compose timer.
     */
    @Override
    public final void onResume() {
        updateComposeTime();
        composeTimer.stop();
    }

    /**
     * Reports completion, opens the output location if the checkbox is set, and re-enables
     * Execute. For single-file modes the folder is the source file's parent, taken with
     * FilenameUtils; for folder modes it is the source folder itself.
     */
    @Override
    public final void onAbort() {
        String infoMessage = "Processing completed!";
        showInfo(infoMessage);

        if (Desktop.isDesktopSupported() && openFolderCheckBox.isSelected()) {
            String folderPath;
            if (deviceFactory.getReader() == SourceKind.FILE) {
                folderPath = FilenameUtils.getFullPathNoEndSeparator(sourcePath);
            } else {
                folderPath = sourcePath;
            }
            try {
                // A failure to open the folder shows an error, and Execute is still re-enabled
                // below.
                Desktop.getDesktop().open(new File(folderPath));
            } catch (IOException ex) {
                showError("Unable to open folder: " + ex.getMessage());
            }
        }
        executeButton.setEnabled(true);
    }

    /**
     * Acts only when auto gain is on and process returned a non-empty lccAutoGain property. The
     * factor becomes a whole percent by truncation, so 1.239 gives 123. It is clamped to the gain
     * slider's 0 to 300 range with a warning: 3.5 gives 350, so 300 is displayed.
     */
    private void applyLccAutoGain(Properties properties) {
        if (properties != null && refPointAutoGain) {
            String lccAutoGain = properties.getProperty("lccAutoGain");
            if (lccAutoGain != null && !lccAutoGain.isEmpty()) {
                double lccGain = Double.parseDouble(lccAutoGain) * 100;
                int percentLccGain = (int)lccGain;
                int minGain = refPointGainSlider.getMinimum();
                int maxGain = refPointGainSlider.getMaximum();
                if (percentLccGain < minGain) {
                    showWarning("LCC Auto Gain value turned out to be too low (" + percentLccGain + "%). " +
                            "Probably the image and/or its LCC are overexposed. That out of range gain has been applied to the image anyway, " +
                            "but the slider setting could only be set to the minimum selectable value (" + minGain + "%).");
                    percentLccGain = minGain;
                } else if (percentLccGain > maxGain) {
                    showWarning("LCC Auto Gain value turned out to be too high (" + percentLccGain + "%). " +
                            "Probably the image and/or its LCC are underexposed. That out of range gain has been applied to the image anyway, " +
                            "but the slider setting could only be set to the maximum selectable value (" + maxGain + "%).");
                    percentLccGain = maxGain;
                }
                // Written under updatingFields, so updateRefPointGain neither unchecks Auto Ref
                // Point Gain nor marks the setting modified.
                updatingFields = true;
                refPointGainField.setText(String.valueOf(percentLccGain));
                updateRefPointGain(ValueSource.TEXT_FIELD);
                updatingFields = false;
            }
        }
    }

    /**
     * Builds the form's components and layout.
     */
    private void buildUi() {
        // mainPanel holds panel1, a five-row grid. Row 0 has operation, file type, shaping and the
        // curve; row 1 the source; row 2 the LCC settings; row 3 activity; row 4 Execute and Exit.
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(10, 10));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(5, 1, new Insets(15, 15, 15, 15), -1, -1));
        panel1.setEnabled(true);
        mainPanel.add(panel1, BorderLayout.CENTER);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 5, 5, 15), -1, -1));
        // Activity panel: progress bars in column 1, counts in column 2 and elapsed/remaining
        // labels in column 3. Files take the first row and composing the second.
        panel1.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(435, 11), null, 0, false));
        filesLabel = new JLabel();
        filesLabel.setText("Processing files:");
        panel3.add(filesLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filesProgressBar = new JProgressBar();
        panel3.add(filesProgressBar, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        composeLabel = new JLabel();
        composeLabel.setText("Composing files:");
        panel3.add(composeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        composeProgressBar = new JProgressBar();
        panel3.add(composeProgressBar, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filesCountLabel = new JLabel();
        filesCountLabel.setText("files");
        panel3.add(filesCountLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mpxlCountLabel = new JLabel();
        mpxlCountLabel.setText("mpxl");
        panel3.add(mpxlCountLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filesTimeLabel = new JLabel();
        filesTimeLabel.setText("00:00:00 / 00:00:00");
        panel3.add(filesTimeLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        composeTimeLabel = new JLabel();
        composeTimeLabel.setText("00:00:00 / 00:00:00");
        panel3.add(composeTimeLabel, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        // getFont with a null name and style -1 keeps the label's font name and style and only
        // sets the size to 16.
        Font label1Font = getFont(null, -1, 16, label1.getFont());
        if (label1Font != null) label1.setFont(label1Font);
        label1.setForeground(new Color(-1731765));
        label1.setText("Activity");
        panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        executeButton = new JButton();
        executeButton.setText("Execute");
        panel4.add(executeButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        exitButton = new JButton();
        exitButton.setText("Exit");
        panel4.add(exitButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(1035, 97), null, 0, false));
        panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        // The text switches later between file and folder wording depending on the operation mode.
        selectSourceButton = new JButton();
        selectSourceButton.setText("Select Source Folder");
        selectSourceButton.setVerticalAlignment(0);
        panel6.add(selectSourceButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(183, 26), null, 1, false));
        sourcePathLabel = new JLabel();
        sourcePathLabel.setAutoscrolls(false);
        sourcePathLabel.setHorizontalAlignment(10);
        sourcePathLabel.setHorizontalTextPosition(11);
        sourcePathLabel.setText("<chose source folder>");
        // Fixed 800-pixel width; truncatePath measures against the label's actual width when a
        // path is chosen.
        panel6.add(sourcePathLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(800, -1), new Dimension(800, 17), new Dimension(800, -1), 0, false));
        openFolderCheckBox = new JCheckBox();
        openFolderCheckBox.setText("Open folder when finished processing");
        panel6.add(openFolderCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        panel6.add(new Spacer(), new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JLabel label2 = new JLabel();
        Font label2Font = getFont(null, -1, 16, label2.getFont());
        if (label2Font != null) label2.setFont(label2Font);
        label2.setForeground(new Color(-1731765));
        label2.setText("Source");
        panel5.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel7.add(panel8, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label3 = new JLabel();
        label3.setForeground(new Color(-1731765));
        label3.setText("Operation");
        panel8.add(label3, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        averageRadio = new JRadioButton();
        // Frame-Average starts selected, matching the initial AverageMethod factory.
        averageRadio.setSelected(true);
        averageRadio.setText("Frame-Average");
        averageRadio.setToolTipText("Averaging frames smoothes transitions and reduce noise");
        panel8.add(averageRadio, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        medianRadio = new JRadioButton();
        medianRadio.setText("Frame-Median");
        medianRadio.setToolTipText("Median smoothes transitions and remove moving objects");
        panel8.add(medianRadio, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        batchImageLccRadio = new JRadioButton();
        batchImageLccRadio.setText("Batch: Image + LCC");
        batchImageLccRadio.setToolTipText("<html>Apply LCC to images. Image are sorted alphabetically by file name.<br>Each LCCs in the source folder must follow its corresponding images.</html>");
        panel8.add(batchImageLccRadio, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        batchLccImageRadio = new JRadioButton();
        batchLccImageRadio.setText("Batch: LCC + Image");
        batchLccImageRadio.setToolTipText("<html>Apply LCC to images. Image are sorted alphabetically by file name.<br>Each LCCs in the source folder must precede its corresponding images.</html>");
        panel8.add(batchLccImageRadio, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        batchSingleLccRadio = new JRadioButton();
        batchSingleLccRadio.setText("Batch: Single LCC");
        batchSingleLccRadio.setToolTipText("<html>Apply a single LCC to a series of images.</html>");
        panel8.add(batchSingleLccRadio, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        singleImageLccRadio = new JRadioButton();
        singleImageLccRadio.setText("Single: Image + LCC");
        panel8.add(singleImageLccRadio, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel7.add(panel9, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel9.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label4 = new JLabel();
        label4.setForeground(new Color(-1731765));
        label4.setText("File Type");
        panel9.add(label4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 17), null, 0, false));
        raw3frRadio = new JRadioButton();
        // 3FR starts selected, matching the initial fileExtension; the FFF radio is created
        // disabled.
        raw3frRadio.setSelected(true);
        raw3frRadio.setText("3FR");
        raw3frRadio.setToolTipText("Hasselblad 3FR RAW file");
        panel9.add(raw3frRadio, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 25), null, 1, false));
        rawFffRadio = new JRadioButton();
        rawFffRadio.setEnabled(false);
        rawFffRadio.setText("FFF");
        rawFffRadio.setToolTipText("Hasselblad FFF RAW file");
        panel9.add(rawFffRadio, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 25), null, 1, false));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel7.add(panel10, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel10.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        shapingLabel = new JLabel();
        shapingLabel.setForeground(new Color(-1731765));
        shapingLabel.setText("Frame Weight Shaping");
        shapingLabel.setToolTipText("<html>The greater the value the more weight will be given<br>\nto the central frames of the series in the composition.<br>\nThis can help smooth some gaps out on slow moving objects<br>\nlike clouds.<br>\nNOTE: more effective on frame-average than on frame-median.</html>");
        panel10.add(shapingLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 17), null, 0, false));
        // The factor slider spans 0 to 16 with ticks every 2. Its initial value 2 is replaced by
        // the constructor's default of 0.
        shapingFactorSlider = new JSlider();
        shapingFactorSlider.setMajorTickSpacing(2);
        shapingFactorSlider.setMaximum(16);
        shapingFactorSlider.setMinimum(0);
        shapingFactorSlider.setMinorTickSpacing(2);
        shapingFactorSlider.setSnapToTicks(true);
        shapingFactorSlider.setValue(2);
        panel10.add(shapingFactorSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, 25), null, 1, false));
        shapingFactorField = new JTextField();
        panel10.add(shapingFactorField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        // The peak slider keeps JSlider's default maximum of 100 and raises the minimum to 1.
        shapingPeakSlider = new JSlider();
        shapingPeakSlider.setMinimum(1);
        shapingPeakSlider.setMinorTickSpacing(1);
        shapingPeakSlider.setSnapToTicks(true);
        panel10.add(shapingPeakSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, 25), null, 1, false));
        shapingPeakField = new JTextField();
        panel10.add(shapingPeakField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JLabel label5 = new JLabel();
        label5.setText("Shape:");
        label5.setToolTipText("<html>Controls the curvature of the shaping function.<br>\nThe live graph on the right shows the current shape.</html>");
        panel10.add(label5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        minWeightLabel = new JLabel();
        minWeightLabel.setText("Min Weight (%):");
        minWeightLabel.setToolTipText("<html>Sets the minimum weight in percentage that will be<br>\ngiven to the frames. The live graph on the right shows the<br>\ncurrent shape.</html>\n");
        panel10.add(minWeightLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        invertCheckBox = new JCheckBox();
        invertCheckBox.setText("Invert");
        invertCheckBox.setToolTipText("<html>Inverts the weight shaping function. The live<br>\ngraph on the right shows the current shape.</html>");
        panel10.add(invertCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 25), null, 0, false));
        // curvePanel must exist before this call, which is why the constructor creates it before
        // buildUi.
        panel7.add(curvePanel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, 67), null, 0, false));
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel7.add(panel11, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        alignFramesCheckBox = new JCheckBox();
        alignFramesCheckBox.setText("Align frames (beta)");
        alignFramesCheckBox.setToolTipText("<html>\nTries to align frames. Maximum supported misalignment <br>is currently 16px. It is not intended for hand-held <br>frame-averaging. A tripod is still needed. <br>Reccomandation: if indoubt, try first without <br>frame alignement, check results, then try with <br>frame alignment if necessary.\n</html>");
        panel11.add(alignFramesCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel12, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel12.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel13 = new JPanel();
        panel13.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 5, 0), -1, -1));
        panel12.add(panel13, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        selectLccButton = new JButton();
        selectLccButton.setHorizontalAlignment(0);
        selectLccButton.setText("Select LCC File");
        panel13.add(selectLccButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(120, 26), null, 1, false));
        lccPathLabel = new JLabel();
        lccPathLabel.setHorizontalAlignment(10);
        lccPathLabel.setText("<chose LCC file>");
        // Same fixed-width approach as the source label, at 735 pixels.
        panel13.add(lccPathLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(735, -1), new Dimension(735, 17), new Dimension(735, -1), 0, false));
        clearLccButton = new JButton();
        clearLccButton.setText("Clear LCC file");
        clearLccButton.setToolTipText("Deselects the LCC file so that the process can run without LCC correction.");
        panel13.add(clearLccButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(118, 26), null, 0, false));
        final JLabel label6 = new JLabel();
        Font label6Font = getFont(null, -1, 16, label6.getFont());
        if (label6Font != null) label6.setFont(label6Font);
        label6.setForeground(new Color(-1731765));
        label6.setText("LCC / Flat-Field");
        panel12.add(label6, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel14 = new JPanel();
        panel14.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        panel12.add(panel14, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JLabel label7 = new JLabel();
        label7.setText("LCC Preset:");
        label7.setToolTipText("<html>Some presets are available here for the<br>different LCC correction use cases</html>");
        panel14.add(label7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, 17), null, 1, false));
        deleteButton = new JButton();
        deleteButton.setText("Delete");
        panel14.add(deleteButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), new Dimension(80, -1), null, 0, false));
        renamePresetButton = new JButton();
        renamePresetButton.setText("Rename");
        panel14.add(renamePresetButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), new Dimension(80, -1), null, 0, false));
        saveButton = new JButton();
        saveButton.setText("Save");
        panel14.add(saveButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, new Dimension(80, -1), new Dimension(80, -1), null, 0, false));
        // Filled from the preset map by the constructor; its item listener is attached only after
        // that.
        presetCombo = new JComboBox();
        panel14.add(presetCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(650, -1), null, null, 0, false));
        panel12.add(new Spacer(), new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(14, 53), null, 0, false));
        // Four tabs in this order: Structural, Correction, Reference, Thresholds.
        tabbedPane = new JTabbedPane();
        panel12.add(tabbedPane, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JPanel panel15 = new JPanel();
        panel15.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
        tabbedPane.addTab("Structural", panel15);
        final JPanel panel16 = new JPanel();
        panel16.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel15.add(panel16, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel16.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        blurLongSideLabel = new JLabel();
        blurLongSideLabel.setText("Blur - Long Side (px):");
        blurLongSideLabel.setToolTipText("<html>Sets the radius of LCC blur along the long side of the frame.<br>Increasing it will reduce the noise in the final image,<br>but it will reduce the effectiveness of some structural issue corrections.<br>For PDAF banding it is safe to set it to 16 to reduce noise and still<br>correct the banding very effectively.</html>");
        panel16.add(blurLongSideLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        blurLongSideSlider = new JSlider();
        blurLongSideSlider.setMajorTickSpacing(8);
        // Both blur sliders span 0 to 128; updateStructuralOnly raises their minimum to 32 in
        // structural mode.
        blurLongSideSlider.setMaximum(128);
        blurLongSideSlider.setMinorTickSpacing(1);
        blurLongSideSlider.setPaintTicks(false);
        blurLongSideSlider.setSnapToTicks(true);
        blurLongSideSlider.setValue(0);
        panel16.add(blurLongSideSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        blurLongSideField = new JTextField();
        panel16.add(blurLongSideField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        blurShortSideLabel = new JLabel();
        blurShortSideLabel.setText("Blur - Short Side (px):");
        blurShortSideLabel.setToolTipText("<html>Sets the radius of LCC blur along the short side of the frame.<br>Increasing it will reduce the noise in the final image,<br>but it will reduce the effectiveness of the banding issue correction.<br>For PDAF banding set it to 0 to reduce banding very effectively</html>");
        panel16.add(blurShortSideLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        blurShortSideSlider = new JSlider();
        blurShortSideSlider.setMajorTickSpacing(8);
        blurShortSideSlider.setMaximum(128);
        blurShortSideSlider.setMinorTickSpacing(1);
        blurShortSideSlider.setSnapToTicks(true);
        blurShortSideSlider.setValue(0);
        panel16.add(blurShortSideSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        blurShortSideField = new JTextField();
        panel16.add(blurShortSideField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        noiseReductionLabel = new JLabel();
        noiseReductionLabel.setText("Noise Reduction:");
        noiseReductionLabel.setToolTipText("<html>Applies a bilateral noise reduction to the final image.<br>\nThe noise reduction is inversely proportional to the vignetting<br>\nin the original image. So, the zones where more vignetting has<br>\nbeen recovered by the LCC correction receive more noise reduction.<br>\nThis will slow down the processing by a significative amount.\n</html>");
        panel16.add(noiseReductionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        noiseReductionSlider = new JSlider();
        noiseReductionSlider.setMajorTickSpacing(1);
        // Noise reduction ranges from 0 to 6 in whole steps.
        noiseReductionSlider.setMaximum(6);
        noiseReductionSlider.setMinorTickSpacing(1);
        noiseReductionSlider.setSnapToTicks(true);
        noiseReductionSlider.setToolTipText("");
        noiseReductionSlider.setValue(0);
        panel16.add(noiseReductionSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        noiseReductionField = new JTextField();
        panel16.add(noiseReductionField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        panel16.add(new Spacer(), new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 5), null, null, 0, false));
        structuralOnlyCheckBox = new JCheckBox();
        structuralOnlyCheckBox.setText("Fix structural issues only");
        structuralOnlyCheckBox.setToolTipText("<html>Only correct small structural issues like PDAF banding,<br>\nsensor tiling, small dust spots. LCC must be then applied by an<br>\nexternal RAW developer (Phocus, Lightroom).<br>\nWith this option, it is advisable to select radius blur to 64px<br>\nas minimum.</html>");
        panel16.add(structuralOnlyCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 26), null, 1, false));
        final JPanel panel17 = new JPanel();
        panel17.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
        tabbedPane.addTab("Correction", panel17);
        final JPanel panel18 = new JPanel();
        panel18.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel17.add(panel18, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel18.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        correctionRLabel = new JLabel();
        correctionRLabel.setText("Correction Level R (%):");
        correctionRLabel.setToolTipText("<html>Sets the amount of LCC correction to be applied in the red channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
        panel18.add(correctionRLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        correctionRSlider = new JSlider();
        correctionRSlider.setMajorTickSpacing(10);
        // The three correction sliders span 0 to 200 percent and start at 100.
        correctionRSlider.setMaximum(200);
        correctionRSlider.setMinorTickSpacing(1);
        correctionRSlider.setSnapToTicks(true);
        correctionRSlider.setToolTipText("");
        correctionRSlider.setValue(100);
        panel18.add(correctionRSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        correctionRField = new JTextField();
        correctionRField.setText("");
        panel18.add(correctionRField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        // The B label sits in row 3 beside the B slider and the G label in row 2, although they
        // are declared in the other order.
        final JLabel label8 = new JLabel();
        label8.setText("Correction Level B (%):");
        label8.setToolTipText("<html>Sets the amount of LCC correction to be applied in the blue channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
        panel18.add(label8, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        correctionGSlider = new JSlider();
        correctionGSlider.setMajorTickSpacing(10);
        correctionGSlider.setMaximum(200);
        correctionGSlider.setMinorTickSpacing(1);
        correctionGSlider.setSnapToTicks(true);
        correctionGSlider.setToolTipText("");
        correctionGSlider.setValue(100);
        panel18.add(correctionGSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        final JLabel label9 = new JLabel();
        label9.setText("Correction Level G (%):");
        label9.setToolTipText("<html>Sets the amount of LCC correction to be applied in the green channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
        panel18.add(label9, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        correctionBSlider = new JSlider();
        correctionBSlider.setMajorTickSpacing(10);
        correctionBSlider.setMaximum(200);
        correctionBSlider.setMinorTickSpacing(1);
        correctionBSlider.setSnapToTicks(true);
        correctionBSlider.setToolTipText("");
        correctionBSlider.setValue(100);
        panel18.add(correctionBSlider, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        correctionGField = new JTextField();
        panel18.add(correctionGField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        correctionBField = new JTextField();
        panel18.add(correctionBField, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        alignChannelsCheckBox = new JCheckBox();
        alignChannelsCheckBox.setSelected(true);
        alignChannelsCheckBox.setText("Align Channels");
        alignChannelsCheckBox.setToolTipText("Keeps the correction level of three color channels aligned.");
        panel18.add(alignChannelsCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        maxGainLabel = new JLabel();
        maxGainLabel.setText("Max Correction Gain:");
        maxGainLabel.setToolTipText("<html>Sets the LCC gain level. This is useful in presence of strong vignetting in the image,<br>\nespecially in conjunction with the LCC average mode which in such cases may produce a dark<br>\nresulting image, and sometimes even underclipping (pink casts on highlights).<br>\nIn such cases, increase the gain to 120-130%, or even more</html>");
        panel18.add(maxGainLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        maxGainSlider = new JSlider();
        maxGainSlider.setMajorTickSpacing(10);
        // The max gain slider spans 0 to 1000.
        maxGainSlider.setMaximum(1000);
        maxGainSlider.setMinorTickSpacing(1);
        maxGainSlider.setSnapToTicks(true);
        maxGainSlider.setToolTipText("Maximum allowed vignette gain.");
        maxGainSlider.setValue(100);
        panel18.add(maxGainSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        maxGainField = new JTextField();
        maxGainField.setText("");
        panel18.add(maxGainField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JPanel panel19 = new JPanel();
        panel19.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
        tabbedPane.addTab("Reference", panel19);
        final JPanel panel20 = new JPanel();
        panel20.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel19.add(panel20, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel20.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label10 = new JLabel();
        label10.setText("Ref Point - Long Side (%):");
        label10.setToolTipText("<html>The flat-field correction needs a reference point in the LCC file to normalize the levels.<br>\nNormally, the LCC center (50%, 50%) works. It may not work if this specific point contains anomalies<br>\n(eg. banding or CA). In such cases, you can move the point around the LCC image.<br>\nTry to pick-up a point outside the degraded shifted area, ideally as close to the lens center as possible.</html>");
        panel20.add(label10, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        // The position and radius sliders keep JSlider's default range of 0 to 100.
        horizontalRefSlider = new JSlider();
        horizontalRefSlider.setMajorTickSpacing(10);
        horizontalRefSlider.setMinorTickSpacing(1);
        horizontalRefSlider.setSnapToTicks(true);
        panel20.add(horizontalRefSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        horizontalRefField = new JTextField();
        panel20.add(horizontalRefField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JLabel label11 = new JLabel();
        label11.setText("Ref Point - Short Side (%):");
        label11.setToolTipText("<html>The flat-field correction needs a reference point in the LCC file to normalize the levels.<br>\nNormally, the LCC center (50%, 50%) works. It may not work if this specific point contains anomalies<br>\n(eg. banding or CA). In such cases, you can move the point around the LCC image.<br>\nTry to pick-up a point outside the degraded shifted area, ideally as close to the lens center as possible.</html>");
        panel20.add(label11, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        verticalRefSlider = new JSlider();
        verticalRefSlider.setMajorTickSpacing(10);
        verticalRefSlider.setMinorTickSpacing(1);
        verticalRefSlider.setSnapToTicks(true);
        panel20.add(verticalRefSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        verticalRefField = new JTextField();
        panel20.add(verticalRefField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        refPointModeLabel = new JLabel();
        refPointModeLabel.setText("Ref Point Mode:");
        refPointModeLabel.setToolTipText("<html>\n<ul>\n  <li>Average: average of the full LCC image. It may result<br>\nin wrong correction if the LCC contais a lot of CA.<br></li>\n<li>Custom: single point or an area, selected by Ref Points and Radius.</li></html>");
        panel20.add(refPointModeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refPointModeCombo = new JComboBox();
        // Item order must follow the RefPointMode ordinals, since index and ordinal are used
        // interchangeably.
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        defaultComboBoxModel1.addElement("Average");
        defaultComboBoxModel1.addElement("Custom Selection");
        refPointModeCombo.setModel(defaultComboBoxModel1);
        refPointModeCombo.setToolTipText("");
        panel20.add(refPointModeCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refPointRadiusLabel = new JLabel();
        refPointRadiusLabel.setText("Ref Point Radius (%):");
        refPointRadiusLabel.setToolTipText("<html>Set the radius of the LCC area around the selected<br>\nRef Point to be averaged for LCC correction.<br>\nA value of 0 means the exact selected Ref Point.<br>\n100 corresponds to half of the image diagonal</html>");
        panel20.add(refPointRadiusLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refPointRadiusSlider = new JSlider();
        refPointRadiusSlider.setMajorTickSpacing(10);
        refPointRadiusSlider.setMinorTickSpacing(1);
        refPointRadiusSlider.setSnapToTicks(true);
        panel20.add(refPointRadiusSlider, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refPointRadiusField = new JTextField();
        panel20.add(refPointRadiusField, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        refPointGainLabel = new JLabel();
        refPointGainLabel.setText("Ref Point Gain (%):");
        refPointGainLabel.setToolTipText("<html>Increases the overall gain of the LCC ref point. This will increase the brightness<br>\nof the final image. Useful in presence of highly degraded LCC where even clipping<br>\nmay occur to the final image.</html>");
        panel20.add(refPointGainLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refPointGainSlider = new JSlider();
        refPointGainSlider.setMajorTickSpacing(10);
        // The gain slider spans 0 to 300, which is also the clamp range for the auto gain result.
        refPointGainSlider.setMaximum(300);
        refPointGainSlider.setMinorTickSpacing(1);
        refPointGainSlider.setSnapToTicks(true);
        refPointGainSlider.setValue(100);
        panel20.add(refPointGainSlider, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refPointGainField = new JTextField();
        panel20.add(refPointGainField, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        autoRefGainCheckBox = new JCheckBox();
        autoRefGainCheckBox.setText("Auto Ref Point Gain");
        autoRefGainCheckBox.setToolTipText("<html>Avoid pink cast on normalized clipped highlights<br>\nby automatically adjusting the LCC refpoint gain so it<br>\nkeeps them, and the rest of image as well, at their original<br>\nbrightness levels.</html>");
        panel20.add(autoRefGainCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        final JPanel panel21 = new JPanel();
        panel21.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
        tabbedPane.addTab("Thresholds", panel21);
        final JPanel panel22 = new JPanel();
        panel22.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel21.add(panel22, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        panel22.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        minThresholdLabel = new JLabel();
        minThresholdLabel.setText("Min Threshold:");
        minThresholdLabel.setToolTipText("<html>Sets the minimum value of the LCC to be considered for correction (0-65535)<br>Normally Hasselblad RAW files have a black level set to 4096.</html>");
        panel22.add(minThresholdLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        minThresholdSlider = new JSlider();
        minThresholdSlider.setMajorTickSpacing(10);
        // Both threshold sliders span 0 to 65535. The initial 4096 here is replaced when a preset
        // is applied.
        minThresholdSlider.setMaximum(65535);
        minThresholdSlider.setMinorTickSpacing(1);
        minThresholdSlider.setSnapToTicks(true);
        minThresholdSlider.setToolTipText("Minimum LCC value to be takein in consideration for the correction (% in respect to 0).");
        minThresholdSlider.setValue(4096);
        panel22.add(minThresholdSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        minThresholdField = new JTextField();
        minThresholdField.setText("");
        panel22.add(minThresholdField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        saturationThresholdLabel = new JLabel();
        saturationThresholdLabel.setText("Saturation Threshold:");
        saturationThresholdLabel.setToolTipText("<html>Sets the maximum value of the LCC to be considered for correction (0-65535)<br>Normally Hasselblad RAW files have a maximum pixel level set to 65535.</html>");
        panel22.add(saturationThresholdLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        saturationThresholdSlider = new JSlider();
        saturationThresholdSlider.setMajorTickSpacing(10);
        saturationThresholdSlider.setMaximum(65535);
        saturationThresholdSlider.setMinimum(0);
        saturationThresholdSlider.setMinorTickSpacing(1);
        saturationThresholdSlider.setPaintLabels(false);
        saturationThresholdSlider.setPaintTicks(false);
        saturationThresholdSlider.setPaintTrack(true);
        saturationThresholdSlider.setSnapToTicks(true);
        saturationThresholdSlider.setToolTipText("Maximum LCC value to be takein in consideration for the correction (% in respect maximum).");
        saturationThresholdSlider.setValue(65535);
        panel22.add(saturationThresholdSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        saturationThresholdField = new JTextField();
        saturationThresholdField.setText("");
        panel22.add(saturationThresholdField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        panel12.add(new Spacer(), new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        panel12.add(new Spacer(), new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 5), null, null, 0, false));
        // One group makes the six operation radios mutually exclusive; the second does the same
        // for the two file-type radios.
        final ButtonGroup buttonGroup1;
        buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(averageRadio);
        buttonGroup1.add(medianRadio);
        buttonGroup1.add(batchImageLccRadio);
        buttonGroup1.add(batchLccImageRadio);
        buttonGroup1.add(batchSingleLccRadio);
        buttonGroup1.add(singleImageLccRadio);
        final ButtonGroup buttonGroup2;
        buttonGroup2 = new ButtonGroup();
        buttonGroup2.add(raw3frRadio);
        buttonGroup2.add(rawFffRadio);
    }

    /**
     * Derives a font from the current one with the given name, style and size,
     * using the platform's font fallback where needed.
     */
    private static Font getFont(String fontName, int style, int size, Font currentFont) {
        // Returns null when there is no current font, and callers check for that before setting
        // it. A requested name is used only if a test font can display 'a' and '1'. A negative
        // style or size keeps the current one. On macOS the font is rebuilt from its family;
        // elsewhere it goes through StyleContext. The result is wrapped in FontUIResource unless
        // it already is one.
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }

    private JComponent getRootComponent() {
        return mainPanel;
    }

}
