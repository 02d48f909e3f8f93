package com.jalvifen.hbcomposer;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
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

/**
 * Main window and command-line entry point; as the ProgressListener of a running Composition it
 * turns progress callbacks into bar values, counters and timer starts and stops.
 */
public class HBComposer implements ProgressListener {

  /**
   * At both places where the shaping factor becomes a bias, 0 maps to a bias of 1; the
   * command-line path passes that same bias of 1 directly.
   */
  private static final int DEFAULT_AVERAGE_WEIGHT_SHAPING_FACTOR = 0;
  /**
   * Minimum frame weight in percent; it is divided by 100 before use, so 50 becomes 0.5, the same
   * peak the command-line path passes.
   */
  private static final int DEFAULT_AVERAGE_WEIGHT_PEAK_FACTOR = 50;

  private static final boolean DEFAULT_AVERAGE_WEIGHT_INVERTED = false;

  private static final boolean DEFAULT_AVERAGE_ALIGN_CHANNELS = true;

  /**
   * Bounds of the LCC value range on the 16-bit scale used by the two threshold sliders, which
   * both run from 0 to 65535.
   */
  private static final int DEFAULT_MIN_TRESHOLD = 0;
  private static final int DEFAULT_SATURATION = 65535;

  /**
   * Per-channel color cast correction levels in percent; the channel sliders allow 0 to 200, and
   * the tooltips call 100 the normal setting.
   */
  private static final int DEFAULT_CORRECTION_RED = 100;
  private static final int DEFAULT_CORRECTION_GREEN = 100;
  private static final int DEFAULT_CORRECTION_BLUE = 100;

  /**
   * Vignetting correction level in percent, where, per the tab tooltip, 0 leaves light falloff
   * untouched and 100 corrects it fully.
   */
  private static final int DEFAULT_CORRECTION_LEVEL = 100;
  /**
   * Noise reduction step on a slider that runs from 0 to 6; the default is the lowest step.
   */
  private static final int DEFAULT_NOISE_REDUCTION = 0;

  /**
   * LCC blur radii in pixels along the long and the short side of the frame, each limited to 0 to
   * 128 by its slider.
   */
  private static final int DEFAULT_LCC_HORIZONTAL_BLUR = 16;
  private static final int DEFAULT_LCC_VERTICAL_BLUR = 0;

  /**
   * Structural correction starts on; while it is off, updateStructuralFix disables both blur
   * controls.
   */
  private static final boolean DEFAULT_LCC_STRUCTURAL_FIX = true;

  /**
   * Reference point position along each side and the averaging radius, all in percent; 50 and 50
   * put the point at the LCC center.
   */
  private static final int DEFAULT_LCC_HORIZONTAL_REF = 50;
  private static final int DEFAULT_LCC_VERTICAL_REF = 50;
  private static final int DEFAULT_LCC_REF_RADIUS = 50;

  /**
   * Reference point gain in percent on a 0 to 300 slider; with auto gain on, a finished run may
   * replace it with the gain the composition reports.
   */
  private static final int DEFAULT_LCC_REF_GAIN = 100;
  private static final boolean DEFAULT_LCC_AUTO_REF_GAIN = true;
  private static final boolean DEFAULT_ALIGN_FRAMES = false;

  /**
   * In AVERAGE mode the position and radius controls stay disabled; only CUSTOM enables them.
   */
  private static final RefPointMode DEFAULT_REF_MODE = RefPointMode.AVERAGE;

  /**
   * Fallback preset used when the remembered preset is missing and after a deletion; lookups in
   * presets ignore case, so a factory preset must carry this name apart from case for the fallback
   * to find it.
   */
  private static final String DEFAULT_PRESET_NAME = "PDAF + Color Cast + Vignetting (default)";

  /**
   * Sixty seconds, long enough to read the multi-line HTML tooltips.
   */
  private static final int TOOLTIP_DISMISS_DELAY = 60_000;
  /**
   * Background given to the Save button while modifiedKeys is non-empty; the unsaved-change checks
   * compare button backgrounds by reference, so assigning this object is what marks the modified
   * state.
   */
  private static final Color MODIFIED_COLOR = new Color(150, 0, 0, 255);

  /**
   * Raised while code, not the user, changes a field or a selection: the update methods then skip
   * modified tracking, updateRefGain leaves auto gain checked, and onPresetChanged loads a preset
   * without asking.
   */
  private boolean programmaticUpdate = false;
  private JPanel rootPanel;
  private JRadioButton radio3fr;
  private JRadioButton radioFff;
  private JRadioButton radioFrameAverage;
  private JRadioButton radioFrameMedian;
  private JRadioButton legacyRadioE;
  private JRadioButton legacyRadioF;
  private JRadioButton legacyRadioG;
  private JRadioButton legacyRadioH;
  private JRadioButton legacyRadioI;
  private JRadioButton legacyRadioJ;
  private JRadioButton legacyRadioK;
  private JRadioButton legacyRadioL;
  private JProgressBar fileProgressBar;
  private JProgressBar composeProgressBar;
  private JButton selectSourceButton;
  private JLabel fileProgressLabel;
  private JLabel composeProgressLabel;
  private JButton executeButton;
  private JLabel sourcePathLabel;
  private JLabel fileCountLabel;
  private JLabel megapixelLabel;
  private JButton exitButton;
  private JLabel fileElapsedLabel;
  private JLabel composeElapsedLabel;
  private JCheckBox openFolderCheck;
  private JButton selectLccButton;
  private JButton clearLccButton;
  private JLabel lccPathLabel;
  JTextField minThresholdField;
  JTextField saturationField;
  JTextField correctionRedField;
  JTextField vignettingField;
  private JButton legacyButton;
  private JLabel minThresholdLabel;
  private JLabel saturationLabel;
  private JLabel redLabel;
  private JLabel vignettingLabel;
  private JSlider vignettingSlider;
  private JSlider saturationSlider;
  private JSlider minThresholdSlider;
  private JSlider redSlider;
  private JSlider horizontalBlurSlider;
  JTextField horizontalBlurField;
  JTextField verticalBlurField;
  private JSlider verticalBlurSlider;
  private JLabel horizontalBlurLabel;
  private JLabel verticalBlurLabel;
  private JRadioButton radioBatchImageLcc;
  private JRadioButton radioBatchLccImage;
  private JSlider greenSlider;
  private JSlider blueSlider;
  JTextField greenField;
  JTextField blueField;
  private JCheckBox alignChannelsCheck;
  private JSlider horizontalRefSlider;
  JTextField horizontalRefField;
  private JSlider verticalRefSlider;
  JTextField verticalRefField;
  private JComboBox refModeCombo;
  private JLabel refModeLabel;
  private JSlider refRadiusSlider;
  JTextField refRadiusField;
  private JLabel refRadiusLabel;
  private JSlider refGainSlider;
  JTextField refGainField;
  private JLabel refGainLabel;
  private JCheckBox structuralCheck;
  private JRadioButton radioBatchSingleLcc;
  private JSlider noiseSlider;
  JTextField noiseField;
  private JLabel noiseLabel;
  private JSlider shapingSlider;
  private JLabel frameWeightLabel;
  JTextField shapingField;
  private JCheckBox invertCheck;
  private JSlider peakSlider;
  JTextField peakField;
  private JLabel minWeightLabel;
  private ShapingGraphPanel shapingGraph;
  private JRadioButton radioSingleImageLcc;
  private JCheckBox autoRefGainCheck;
  private JCheckBox alignFramesCheck;
  private JTabbedPane tabs;
  private JComboBox presetCombo;
  private JButton deletePresetButton;
  private JButton savePresetButton;
  private JButton renamePresetButton;
  /**
   * Absolute paths chosen in the source dialog; null until a selection is made or when a mode
   * switch drops a selection whose size does not suit the new mode, and Execute refuses to start
   * while it is null.
   */
  private String[] sourcePaths = null;
  /**
   * Extension handed to the composition, set by the 3FR and FFF radios.
   */
  private String fileExtension = "3fr";
  /**
   * Replaced by a fresh instance on every operation radio click; it starts as averaging to match
   * the radio selected in buildUi.
   */
  private Operation operation = new AverageOperation();
  /**
   * Wall-clock start times read by the time labels; each is set when the matching ProgressListener
   * start callback arrives.
   */
  private long fileStartMillis = 0;
  private long composeStartMillis = 0;
  /**
   * Frame weighting inputs for averaging and median: slider position, minimum weight percent and
   * inversion; they become bias and peak only when Execute runs.
   */
  private int shapingFactor = DEFAULT_AVERAGE_WEIGHT_SHAPING_FACTOR;
  private int peakFactor = DEFAULT_AVERAGE_WEIGHT_PEAK_FACTOR;
  private boolean invertWeights = DEFAULT_AVERAGE_WEIGHT_INVERTED;
  /**
   * LCC file chosen in the window; null means none, which Execute rejects for MANDATORY
   * operations, and which clearing or switching to a NONE or IMPLICIT operation restores.
   */
  private String lccPath = null;
  private boolean structuralFix = DEFAULT_LCC_STRUCTURAL_FIX;
  /**
   * Live LCC settings: each mirrors its text field and slider, is written only by its update
   * method, and is copied into LccSettings on Execute and into a new preset on Save.
   */
  private int minThreshold = DEFAULT_MIN_TRESHOLD;
  private int saturationThreshold = DEFAULT_SATURATION;
  private int correctionRed = DEFAULT_CORRECTION_RED;
  private int correctionGreen = DEFAULT_CORRECTION_GREEN;
  private int correctionBlue = DEFAULT_CORRECTION_BLUE;
  private int vignettingLevel = DEFAULT_CORRECTION_LEVEL;
  private int noiseReduction = DEFAULT_NOISE_REDUCTION;
  private int horizontalBlur = DEFAULT_LCC_HORIZONTAL_BLUR;
  private int verticalBlur = DEFAULT_LCC_VERTICAL_BLUR;
  private int horizontalRef = DEFAULT_LCC_HORIZONTAL_REF;
  private int verticalRef = DEFAULT_LCC_VERTICAL_REF;
  private int refRadius = DEFAULT_LCC_REF_RADIUS;
  private int refGain = DEFAULT_LCC_REF_GAIN;
  private boolean autoRefGain = DEFAULT_LCC_AUTO_REF_GAIN;
  private RefPointMode refMode = DEFAULT_REF_MODE;
  /**
   * Factory and user presets by name; the case-insensitive comparator makes 'Foo' and 'foo' the
   * same key, so every name clash ignores case. The constructor replaces this map with the one
   * loadPresets returns.
   */
  private TreeMap<String, LccPreset> presets = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Preset the window was last loaded from or saved as; every user edit is compared with it, so it
   * has to be set before any listener fires outside a programmatic update.
   */
  LccPreset currentPreset;
  /**
   * Raised while onPresetChanged reselects the current preset, so the item events that reselection
   * triggers return at once.
   */
  private boolean ignoringPresetEvents = false;
  /**
   * Keys of the settings whose live value differs from currentPreset; Save gets its normal
   * background back only when the last key is removed, and the Save and Rename actions clear the
   * set.
   */
  private final HashSet modifiedKeys = new HashSet<>();

  /**
   * Per-user folder for the user preset file: on Windows with APPDATA set it is
   * APPDATA\HBComposer; on any other system, or without APPDATA, it is Library/Application
   * Support/HBComposer under the home folder.
   */
  private static final Path dataDir = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows") && System.getenv("APPDATA") != null
      ? Paths.get(System.getenv("APPDATA"), "HBComposer")
      : Paths.get(System.getProperty("user.home"), "Library", "Application Support", "HBComposer");

  /**
   * Swing timers firing every 250 ms on the event thread to refresh the elapsed and remaining time
   * labels; the start callbacks start them and the finish callbacks stop them.
   */
  private final Timer fileTimer = new Timer(250, _ -> updateFileElapsed());
  private final Timer composeTimer = new Timer(250, _ -> updateComposeElapsed());

  /**
   * Assigned by main before the constructor runs; the constructor reads its menu bar and adds a
   * window listener, and dialogs use it as owner.
   */
  static JFrame mainFrame;
  private static final String DARK_BACKGROUND = "#1e1e1e";

  /**
   * With any argument, runs the command-line path, every branch of which ends in System.exit, so
   * the window below opens only when no argument is given.
   */
  public static void main(String[] args) {
    if (args.length > 0) {
      String opName = null;
      String sourcePath = null;
      String sourceListPath = null;
      String lccPath = null;
      String presetName = null;
      boolean alignFrames = false;
      boolean listPresets = false;

      // Options that take a value advance i past it; a value missing at the end leaves the
      // variable null, which the checks below report. For '-o AVERAGE -s /x' the loop reads opName
      // at i=1 and sourcePath at i=3.
      for (int i = 0; i < args.length; i++) {
        switch (args[i]) {
          case "--operation", "-o" -> opName = ++i < args.length ? args[i] : null;
          case "--source", "-s" -> sourcePath = ++i < args.length ? args[i] : null;
          case "--source-list" -> sourceListPath = ++i < args.length ? args[i] : null;
          case "--lcc", "-l" -> lccPath = ++i < args.length ? args[i] : null;
          case "--preset", "-p" -> presetName = ++i < args.length ? args[i] : null;
          // Flags without a value leave i where it is.
          case "--align", "-a" -> alignFrames = true;
          case "--list-lcc-presets", "-r" -> listPresets = true;
          case "--help", "-h" -> {
            printUsage(System.out);
            System.exit(0);
          }
          // Any token that is not a known option, including a stray value, ends the run with exit
          // code 1.
          default -> exitWithError("Unknown argument: " + args[i]);
        }
      }

      // Handled before every other check, so listing presets needs neither an operation nor a
      // source.
      if (listPresets) {
        printPresetNames();
        System.exit(0);
      }

      if (opName == null || opName.isEmpty()) {
        exitWithError("Missing mandatory argument: --operation");
      }

      // A source list becomes the same ';'-joined string that --source gives: lines are trimmed
      // and blank ones dropped, so the lines 'a.3fr', '' and ' b.3fr ' give 'a.3fr;b.3fr'.
      if (sourceListPath != null) {
        if (sourcePath != null) {
          exitWithError("Use either --source or --source-list, not both");
        }
        try {
          sourcePath = Files.readAllLines(Paths.get(sourceListPath), StandardCharsets.UTF_8)
              .stream()
              .map(String::trim)
              .filter(line -> !line.isEmpty())
              .collect(Collectors.joining(";"));
        } catch (IOException | InvalidPathException e) {
          exitWithError("Cannot read the source list '" + sourceListPath + "': " + e.getMessage());
        }
      }

      // Checked after the list is read, so a list file holding only blank lines also ends here.
      if (sourcePath == null || sourcePath.isEmpty()) {
        exitWithError("Missing mandatory argument: --source");
      }

      // exitWithError never returns, so these asserts only restate what the checks above ensure;
      // they run only when assertions are enabled.
      assert opName != null;
      // The lookup ignores case, so 'average' and 'Frame-Average' both select averaging.
      Operation op = operationFor(opName);
      if (op == null) {
        exitWithError("Unknown operation '" + opName + "'. Valid operations: AVERAGE, MEDIAN, IMAGE-LCC, LCC-IMAGE, SINGLE-LCC, SINGLE-FILE-LCC");
      }

      // Alignment applies only to the two frame-stacking operations; --align is ignored for the
      // others.
      if (op instanceof AverageOperation average) {
        average.setAlignFrames(alignFrames);
      } else if (op instanceof MedianOperation median) {
        median.setAlignFrames(alignFrames);
      }

      // An empty --lcc value counts as no LCC file.
      boolean lccProvided = lccPath != null && !lccPath.isEmpty();
      if (lccProvided && (presetName == null || presetName.isEmpty())) {
        exitWithError("Argument --preset is mandatory when --lcc is specified");
      }

      assert op != null;
      // MANDATORY operations need the file and, through the check above, a preset as well.
      LccRequirement lccReq = op.getLccRequirement();
      if (lccReq == LccRequirement.MANDATORY && !lccProvided) {
        exitWithError("Operation '" + op.getName() + "' requires an LCC file (--lcc) and a preset (--preset)");
      }

      try {
        LccSettings lccSettings = null;
        // LCC settings are built for any IMPLICIT operation, with lccPath possibly null, and, as in
        // the window, for any other operation that takes an LCC file when --lcc is given.
        if (lccReq == LccRequirement.IMPLICIT || (lccReq != LccRequirement.NONE && lccProvided)) {
          // Presets are read from disk again and looked up ignoring case; a name that is not found
          // ends the run.
          LccPreset preset = findPreset(presetName);
          if (preset == null) {
            exitWithError("LCC preset not found: '" + presetName + "'");
          }
          assert preset != null;
          lccSettings = buildLccSettings(lccPath, preset);
        }

        // Only single-file operations can switch to FFF, chosen from the source's own extension in
        // any case, such as 'shot.FFF'; multi-file operations always get 3FR here.
        String fileExtension = "3fr";
        if (op.getSourceType() == SourceType.FILE) {
          assert FilenameUtils.getExtension(sourcePath) != null;
          if (FilenameUtils.getExtension(sourcePath).equalsIgnoreCase("fff")) {
            fileExtension = "fff";
          }
        }

        assert sourcePath != null;
        // Both --source and --source-list end up split on ';' into individual paths.
        String[] sourcePaths = sourcePath.split(";");
        // Bias 1, peak 0.5 and no inversion equal the window's defaults: shaping factor 0 maps to
        // bias 1 and a peak of 50 percent to 0.5.
        Composition composition = op.createComposition(fileExtension, sourcePaths, 1, 0.5, false, lccSettings);
        // A ProgressTracker takes the progress callbacks, since no window exists on this path.
        composition.setProgressListener(new ProgressTracker());
        composition.execute();

        System.out.println("OK");
        System.exit(0);
      } catch (Exception e) {
        exitWithError(e.getMessage() != null ? e.getMessage() : e.toString());
      }
    }

    // Window path: the theme is installed before any component exists, because Swing components
    // take their look from the look and feel active when they are created.
    applyLookAndFeel();
    mainFrame = new JFrame("HBComposer");
    mainFrame.setResizable(false);
    mainFrame.setTitle("HBComposer");
    // The constructor builds the panel, loads presets and may show a first-run dialog; the frame
    // is packed only afterwards so its size fits the finished layout.
    mainFrame.setContentPane(new HBComposer().rootComponent());
    mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    mainFrame.pack();
    mainFrame.setLocationRelativeTo(null);
    mainFrame.setVisible(true);
  }

  /**
   * Chooses one of four FlatLaf themes from the OS and its dark setting: Windows dark uses
   * FlatDarkLaf with DARK_BACKGROUND, other dark systems FlatMacDarkLaf, and light mode
   * FlatLightLaf on Windows or FlatMacLightLaf elsewhere. A theme that fails to install leaves the
   * current look and feel in place.
   */
  public static void applyLookAndFeel() {
    // macOS properties that make the window follow the system appearance and put the menu bar at
    // the top of the screen; they take effect only when set before the first frame is created.
    System.setProperty("apple.awt.application.appearance", "system");
    System.setProperty("apple.laf.useScreenMenuBar", "true");

    boolean isDarkMode = isMacDarkMode();
    boolean isWindows = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");

    try {
      if (isDarkMode && isWindows) {
        var laf = new FlatDarkLaf();
        laf.setExtraDefaults(Collections.singletonMap("@background", DARK_BACKGROUND));
        UIManager.setLookAndFeel(laf);
      } else if (isDarkMode && !isWindows) {
        UIManager.setLookAndFeel(new FlatMacDarkLaf());
      } else {
        UIManager.setLookAndFeel(isWindows
            ? new FlatLightLaf()
            : new FlatMacLightLaf());
      }
    } catch (Exception ignored) {
      // ignored
    }
  }

  /**
   * On Windows asks the registry; elsewhere runs 'defaults read -g AppleInterfaceStyle' and treats
   * any line of output as dark mode. On a system without that command, exec throws IOException and
   * the answer is light mode.
   */
  private static boolean isMacDarkMode() {
    if (System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows")) {
      return isWindowsDarkMode();
    }
    try {
      final Process p = Runtime
          .getRuntime()
          .exec("defaults read -g AppleInterfaceStyle");
      final BufferedReader r = new BufferedReader(
          new InputStreamReader(p.getInputStream()));
      // In light mode the key does not exist and nothing is printed on standard output, so
      // readLine returns null.
      return r.readLine() != null;
    } catch (final IOException exception) {
      return false;
    }
  }

  /**
   * Reads AppsUseLightTheme under the current user's Personalize key, where 0 means dark. A
   * missing value, or a JNA failure such as a LinkageError when the native library cannot load,
   * counts as light mode.
   */
  private static boolean isWindowsDarkMode() {
    String registryPath = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize";
    String key = "AppsUseLightTheme";
    try {
      if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, registryPath, key)) {
        int value = Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, registryPath, key);
        return value == 0;
      }
    } catch (RuntimeException | LinkageError ignored) {
      // ignored
    }
    return false;
  }

  /**
   * Same argument handling as the command-line block in main; it differs only in the condition for
   * building LCC settings.
   */
  private static void runCommandLine(String[] args) {
    String opName = null;
    String sourcePath = null;
    String sourceListPath = null;
    String lccPath = null;
    String presetName = null;
    boolean alignFrames = false;
    boolean listPresets = false;

    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--operation", "-o" -> opName = ++i < args.length ? args[i] : null;
        case "--source", "-s" -> sourcePath = ++i < args.length ? args[i] : null;
        case "--source-list" -> sourceListPath = ++i < args.length ? args[i] : null;
        case "--lcc", "-l" -> lccPath = ++i < args.length ? args[i] : null;
        case "--preset", "-p" -> presetName = ++i < args.length ? args[i] : null;
        case "--align", "-a" -> alignFrames = true;
        case "--list-lcc-presets", "-r" -> listPresets = true;
        case "--help", "-h" -> {
          printUsage(System.out);
          System.exit(0);
        }
        default -> exitWithError("Unknown argument: " + args[i]);
      }
    }

    if (listPresets) {
      printPresetNames();
      System.exit(0);
    }

    if (opName == null || opName.isEmpty()) {
      exitWithError("Missing mandatory argument: --operation");
    }

    if (sourceListPath != null) {
      if (sourcePath != null) {
        exitWithError("Use either --source or --source-list, not both");
      }
      try {
        sourcePath = Files.readAllLines(Paths.get(sourceListPath), StandardCharsets.UTF_8)
            .stream()
            .map(String::trim)
            .filter(line -> !line.isEmpty())
            .collect(Collectors.joining(";"));
      } catch (IOException | InvalidPathException e) {
        exitWithError("Cannot read the source list '" + sourceListPath + "': " + e.getMessage());
      }
    }

    if (sourcePath == null || sourcePath.isEmpty()) {
      exitWithError("Missing mandatory argument: --source");
    }

    assert opName != null;
    Operation op = operationFor(opName);
    if (op == null) {
      exitWithError("Unknown operation '" + opName + "'. Valid operations: AVERAGE, MEDIAN, IMAGE-LCC, LCC-IMAGE, SINGLE-LCC, SINGLE-FILE-LCC");
    }

    if (op instanceof AverageOperation average) {
      average.setAlignFrames(alignFrames);
    } else if (op instanceof MedianOperation median) {
      median.setAlignFrames(alignFrames);
    }

    boolean lccProvided = lccPath != null && !lccPath.isEmpty();
    if (lccProvided && (presetName == null || presetName.isEmpty())) {
      exitWithError("Argument --preset is mandatory when --lcc is specified");
    }

    assert op != null;
    LccRequirement lccReq = op.getLccRequirement();
    if (lccReq == LccRequirement.MANDATORY && !lccProvided) {
      exitWithError("Operation '" + op.getName() + "' requires an LCC file (--lcc) and a preset (--preset)");
    }

    try {
      LccSettings lccSettings = null;
      // LCC settings are built only for IMPLICIT operations, or for MANDATORY ones given --lcc; an
      // operation with any other requirement gets none here even with --lcc, whereas main builds
      // them whenever the requirement is not NONE and a file is given.
      if ((lccProvided && lccReq == LccRequirement.MANDATORY) || lccReq == LccRequirement.IMPLICIT) {
        LccPreset preset = findPreset(presetName);
        if (preset == null) {
          exitWithError("LCC preset not found: '" + presetName + "'");
        }
        assert preset != null;
        lccSettings = buildLccSettings(lccPath, preset);
      }

      String fileExtension = "3fr";
      if (op.getSourceType() == SourceType.FILE) {
        assert FilenameUtils.getExtension(sourcePath) != null;
        if (FilenameUtils.getExtension(sourcePath).equalsIgnoreCase("fff")) {
          fileExtension = "fff";
        }
      }

      assert sourcePath != null;
      String[] sourcePaths = sourcePath.split(";");
      Composition composition = op.createComposition(fileExtension, sourcePaths, 1, 0.5, false, lccSettings);
      composition.setProgressListener(new ProgressTracker());
      composition.execute();

      System.out.println("OK");
      System.exit(0);
    } catch (Exception e) {
      exitWithError(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /**
   * Prints the merged factory and user preset names in the map's case-insensitive order; a read or
   * parse error ends the run like any other command-line error.
   */
  private static void printPresetNames() {
    try {
      TreeMap<String, LccPreset> presetsMap = loadPresets();
      presetsMap.values().forEach(preset -> System.out.println(preset.getName()));
    } catch (Exception e) {
      exitWithError(e.getMessage() != null ? e.getMessage() : e.toString());
    }
  }

  /**
   * Uppercasing with Locale.ROOT keeps matching independent of the default locale; unknown names
   * return null, which callers report together with the list of valid names.
   */
  private static Operation operationFor(String opName) {
    return switch (opName.toUpperCase(Locale.ROOT)) {
      case "AVERAGE", "FRAME-AVERAGE" -> new AverageOperation();
      case "MEDIAN", "FRAME-MEDIAN" -> new MedianOperation();
      case "IMAGE-LCC" -> new ImageLccOperation();
      case "LCC-IMAGE" -> new LccImageOperation();
      case "SINGLE-LCC" -> new SingleLccOperation();
      case "SINGLE-FILE-LCC" -> new SingleFileLccOperation();
      default -> null;
    };
  }

  /**
   * Reads both preset sources on every call; the case-insensitive map lets '--preset foo' find a
   * preset stored as 'Foo'.
   */
  private static LccPreset findPreset(String presetName) throws IOException {
    return loadPresets().get(presetName);
  }

  /**
   * Copies the preset into LccSettings in the constructor's positional order, which has to stay
   * the same as the window's own LccSettings call in the Execute handler; the joined-channels flag
   * is not passed, as this class uses it only for the Align Channels box.
   */
  private static LccSettings buildLccSettings(String lccPath, LccPreset preset) {
    return new LccSettings(
        lccPath,
        preset.getMinValueThreshold(),
        preset.getSaturationThreshold(),
        preset.getRefPointMode(),
        preset.getCorrectionLevelRPerc(),
        preset.getCorrectionLevelGPerc(),
        preset.getCorrectionLevelBPerc(),
        preset.getVignettingCorrectionLevel(),
        preset.getHorizontalBlur(),
        preset.getVerticalBlur(),
        preset.getHorizontalRefPoint(),
        preset.getVerticalRefPoint(),
        preset.getRefPointRadius(),
        preset.getRefPointGain(),
        preset.isRefPointAutogain(),
        preset.isStructuralCorrection(),
        preset.getNoiseReduction()
    );
  }

  /**
   * Prints to standard error and exits with code 1; it never returns, which every caller relies on
   * to stop after a failed check.
   */
  private static void exitWithError(String message) {
    System.err.println("ERROR: " + message);
    System.exit(1);
  }

  /**
   * Usage text for --help, written to the given stream before main exits with code 0.
   */
  private static void printUsage(PrintStream out) {
    out.println("Usage: HBComposer --operation <op> --source <path> [--lcc < file> --preset <name>]");
    out.println();
    out.println("  -o, --operation  Operation (mandatory): AVERAGE | MEDIAN | IMAGE-LCC |");
    out.println("                   LCC-IMAGE | SINGLE-LCC | SINGLE-FILE-LCC");
    out.println("  -s, --source     Source file or folder (mandatory, depends on the operation)");
    out.println("  --source-list    UTF-8 text file with one source path per line, instead of --source");
    out.println("  -l, --lcc        LCC 3FR file (optional)");
    out.println("  -p, --preset     LCC preset name (mandatory when --lcc is specified)");
    out.println("  -a, --align      Align frames (only applies to AVARAGE and MEDIAN operations, default: fasle)");
    out.println();
    out.println("Prints 'OK' on success (exit 0), or 'ERROR: <message>' to stderr (exit 1).");
  }

  /**
   * Merges presets in two layers: the bundled factory resource first, then the user file, so a
   * user preset whose name equals a factory one apart from case replaces its value while the map
   * keeps the factory key spelling. A missing resource or file, or one that Gson parses to null,
   * is skipped.
   */
  private static TreeMap<String, LccPreset> loadPresets() throws IOException {
    TreeMap<String, LccPreset> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    Path userPath = dataDir.resolve("user-lcc-presets.json");
    Gson gson = new Gson();
    // The anonymous TypeToken subclass captures Map<String, LccPreset> so Gson builds LccPreset
    // values instead of generic maps.
    Type mapType = new TypeToken<Map<String, LccPreset>>() {
    }.getType();

    try (InputStream factoryStream = HBComposer.class.getResourceAsStream("/factory-lcc-presets.json")) {
      if (factoryStream != null) {
        Map<String, LccPreset> factoryMap = gson.fromJson(new InputStreamReader(factoryStream), mapType);
        if (factoryMap != null) {
          result.putAll(factoryMap);
        }
      }
    }

    if (Files.exists(userPath)) {
      try (Reader reader = Files.newBufferedReader(userPath)) {
        Map<String, LccPreset> userMap = gson.fromJson(reader, mapType);
        if (userMap != null) {
          result.putAll(userMap);
        }
      }
    }

    // upgrade() runs on every merged preset in memory only; this method writes nothing back to
    // disk.
    result.values().forEach(LccPreset::upgrade);
    return result;
  }

  /**
   * Order matters: the shaping graph exists before buildUi places it, listeners are attached after
   * the widgets exist, and presets load last so applyPreset can drive every registered update
   * method.
   */
  public HBComposer() {
    // The graph starts at bias 1, minimum weight 0.5 and no inversion, matching the defaults
    // seeded into the shaping and peak fields below.
    shapingGraph = new ShapingGraphPanel(1, 0.5, DEFAULT_AVERAGE_WEIGHT_INVERTED);
    shapingGraph.setSize(100, 67);
    buildUi();

    // Reuses a menu bar the frame may already have, otherwise installs a new one.
    JMenuBar menuBar = mainFrame.getJMenuBar();
    if (menuBar == null) {
      menuBar = new JMenuBar();
      mainFrame.setJMenuBar(menuBar);
    }

    final JMenuItem preferencesItem;
    final JMenu preferencesMenu;
    // Where the desktop offers a system Preferences action, as in the macOS application menu, it
    // opens the About dialog; elsewhere a Preferences menu is added whose item does the same.
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_PREFERENCES)) {
      Desktop.getDesktop().setPreferencesHandler(evt -> showAbout());
    } else {
      preferencesMenu = new JMenu("Preferences");
      preferencesItem = new JMenuItem("Preferences...");
      preferencesMenu.add(preferencesItem);
      menuBar.add(preferencesMenu);
      preferencesItem.addActionListener(_ -> showAbout());
    }

    final JMenu helpMenu = new JMenu("Help");
    final JMenuItem userGuide = new JMenuItem("User Guide");
    final JMenuItem license = new JMenuItem("License");
    final JMenuItem notices = new JMenuItem("Third-Party Notices");
    helpMenu.add(userGuide);
    helpMenu.addSeparator();
    helpMenu.add(license);
    helpMenu.add(notices);
    helpMenu.addSeparator();
    helpMenu.add(ExtraMenuItems.createFirstItem());
    helpMenu.add(ExtraMenuItems.createSecondItem());
    menuBar.add(helpMenu);

    license.addActionListener(_ -> TextFileDialog.show(mainFrame, "HBComposer License", "LICENSE.txt"));
    notices.addActionListener(_ -> TextFileDialog.show(mainFrame, "Third-Party Notices", "NOTICE.txt"));
    // Opens the user guide in the default browser when browsing is supported; errors are ignored,
    // so the item may do nothing.
    userGuide.addActionListener(_ -> {
      try {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          Desktop.getDesktop().browse(new URI("https://photography.example/hbcomposer-user-guide/"));
        }
      } catch (IOException | URISyntaxException ignored) {
        // ignored
      }
    });

    ToolTipManager.sharedInstance().setDismissDelay(TOOLTIP_DISMISS_DELAY);

    mainFrame.addWindowListener(new MainWindowListener(this));

    // Single-file operations get a one-file dialog filtered to .3fr and .3FR names; multi-file
    // operations allow several files with no filter. Only a non-empty selection replaces
    // sourcePaths, so cancelling keeps the previous choice.
    selectSourceButton.addActionListener(_ -> {
      FileDialog fileDialog = new FileDialog(HBComposer.mainFrame, "", FileDialog.LOAD);
      if (operation.getSourceType() == SourceType.FILE) {
        // Keeps the macOS dialog choosing files rather than folders; the property is reset again
        // once the dialog closes.
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
        fileDialog.setTitle("Select Source File");
        fileDialog.setFilenameFilter(
            (dir, name) -> (name.endsWith(".3fr") || name.endsWith(".3FR")));
      } else {
        fileDialog.setMultipleMode(true);
        fileDialog.setTitle("Select Source Files");
      }

      fileDialog.setVisible(true);
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
      // getFiles is empty when the dialog is cancelled.
      if (fileDialog.getFiles().length != 0) {
        sourcePaths = new String[fileDialog.getFiles().length];
        for (int i = 0; i < fileDialog.getFiles().length; i++) {
          sourcePaths[i] = fileDialog.getFiles()[i].getAbsolutePath();
        }
        // The label shows the first path, plus a count for multi-file operations: five selected
        // files give '<first path> (+4 more)'. The full text also goes into the tooltip, since the
        // label text may be shortened.
        String fullText = sourcePaths[0];
        if (operation.getSourceType() == SourceType.FILES) {
          fullText = fullText + " (+" + (fileDialog.getFiles().length - 1) + " more)";
        }
        sourcePathLabel.setText(elideText(sourcePathLabel, fullText));
        sourcePathLabel.setToolTipText(fullText);
        // Selecting a source is what enables Execute; mode switches disable it again when they
        // drop the selection.
        executeButton.setEnabled(true);
      }
    });
    // Only the first chosen file becomes the LCC; the dialog is filtered to .3fr and .3FR names.
    selectLccButton.addActionListener(_ -> {
      FileDialog fileDialog = new FileDialog(HBComposer.mainFrame, "Source Folder", FileDialog.LOAD);
      fileDialog.setFilenameFilter(
          (dir, name) -> (name.endsWith(".3fr") || name.endsWith(".3FR")));
      fileDialog.setVisible(true);
      if (fileDialog.getFiles().length != 0) {
        lccPath = fileDialog.getFiles()[0].getAbsolutePath();
        lccPathLabel.setText(elideText(lccPathLabel, lccPath));
        lccPathLabel.setToolTipText(lccPath);
      }
    });

    // The FFF radio is disabled in buildUi, so in the window only 3FR can be chosen.
    radio3fr.addActionListener(_ -> fileExtension = "3fr");
    radioFff.addActionListener(_ -> fileExtension = "fff");

    // The stacking operations enable the weighting and alignment controls; the LCC operations
    // below disable them through updateOperationControls.
    radioFrameAverage.addActionListener(_ -> {
      operation = new AverageOperation();
      setMultiFileMode();
    });
    radioFrameMedian.addActionListener(_ -> {
      operation = new MedianOperation();
      setMultiFileMode();
    });
    radioBatchImageLcc.addActionListener(_ -> {
      operation = new ImageLccOperation();
      updateOperationControls();
    });
    radioBatchLccImage.addActionListener(_ -> {
      operation = new LccImageOperation();
      updateOperationControls();
    });
    radioBatchSingleLcc.addActionListener(_ -> {
      operation = new SingleLccOperation();
      updateOperationControls();
    });
    radioSingleImageLcc.addActionListener(_ -> {
      operation = new SingleFileLccOperation();
      updateOperationControls();
    });

    // Seeds the shaping field and pushes it through updateShapingFactor to the slider and graph
    // before any shaping listener is attached, so the seeding fires none of them.
    programmaticUpdate = true;
    shapingField.setText(String.valueOf(DEFAULT_AVERAGE_WEIGHT_SHAPING_FACTOR));
    updateShapingFactor(InputSource.TEXT_FIELD);
    programmaticUpdate = true;
    shapingField.addActionListener(_ -> updateShapingFactor(InputSource.TEXT_FIELD));
    shapingField.addFocusListener(new ShapingFieldFocusListener(this));
    shapingSlider.addChangeListener(_ -> updateShapingFactor(InputSource.SLIDER));
    shapingSlider.addMouseListener(new ShapingSliderMouseListener(this));

    // Same seeding for the peak factor; the flag is false again once both values are in place.
    programmaticUpdate = true;
    peakField.setText(String.valueOf(DEFAULT_AVERAGE_WEIGHT_PEAK_FACTOR));
    updatePeakFactor(InputSource.TEXT_FIELD);
    programmaticUpdate = false;
    peakField.addActionListener(_ -> updatePeakFactor(InputSource.TEXT_FIELD));
    peakField.addFocusListener(new PeakFieldFocusListener(this));
    peakSlider.addChangeListener(_ -> updatePeakFactor(InputSource.SLIDER));
    peakSlider.addMouseListener(new PeakSliderMouseListener(this));

    // Invert starts unchecked; each click copies the box state into invertWeights and redraws the
    // graph.
    invertCheck.setSelected(DEFAULT_AVERAGE_WEIGHT_INVERTED);
    invertCheck.addActionListener(_ -> {
      invertWeights = invertCheck.isSelected();
      shapingGraph.setInverted(invertWeights);
    });

    // Checks for a source and, for MANDATORY operations, an LCC file, then disables Execute and
    // runs the job on a new thread so the window keeps responding. Execute is enabled again by
    // processingCompleted or by the error path inside the thread.
    executeButton.addActionListener(_ -> {
      try {
        if (sourcePaths == null) {
          showError("Please select a source folder");
          return;
        }
        if (operation.getLccRequirement() == LccRequirement.MANDATORY && lccPath == null) {
          showError("Please select an LCC file");
          return;
        }

        executeButton.setEnabled(false);
        new Thread(() -> {
          try {

            // Same rule as the command-line path in main: IMPLICIT operations always get settings,
            // possibly with a null path, and any other non-NONE operation gets them only when an
            // LCC file is chosen.
            LccSettings lccSettings = null;
            if (operation.getLccRequirement() == LccRequirement.IMPLICIT
                || (operation.getLccRequirement() != LccRequirement.NONE && lccPath != null && !lccPath.isEmpty())) {
              lccSettings = new LccSettings(
                  lccPath,
                  minThreshold,
                  saturationThreshold,
                  refMode,
                  correctionRed,
                  correctionGreen,
                  correctionBlue,
                  vignettingLevel,
                  horizontalBlur,
                  verticalBlur,
                  horizontalRef,
                  verticalRef,
                  refRadius,
                  refGain,
                  autoRefGain,
                  structuralFix,
                  noiseReduction
              );
            }

            // Alignment is read from the check box at run time, because the Operation instance was
            // created when its radio was clicked.
            if (operation instanceof AverageOperation average) {
              average.setAlignFrames(alignFramesCheck.isSelected());
            } else if (operation instanceof MedianOperation median) {
              median.setAlignFrames(alignFramesCheck.isSelected());
            }

            // Turns the slider position into a bias that falls as the slider rises: with the
            // slider maximum of 16, position 0 gives 1, 2 gives 16 and 16 gives 2. Position 0 is
            // handled apart, since the formula would give 18.
            int bias = shapingFactor == 0 ? 1 : shapingSlider.getMaximum() + 2 - shapingFactor;
            // Peak percent to fraction: 50 becomes 0.5.
            double peak = peakFactor / 100.0;

            Composition composition = operation.createComposition(
                fileExtension,
                sourcePaths,
                bias,
                peak,
                invertWeights,
                lccSettings
            );
            // This window receives the progress callbacks; the run's result properties come back
            // from execute.
            composition.setProgressListener(this);
            Properties props = composition.execute();
            // With auto gain on, the composition may report the gain it used as a factor under
            // 'lccAutoGain'; it becomes a truncated percent, so '1.237' gives 123.
            if (props != null && autoRefGain) {
              String gainStr = props.getProperty("lccAutoGain");
              if (gainStr != null && !gainStr.isEmpty()) {
                int autoGain = (int) (Double.parseDouble(gainStr) * 100);
                // The gain slider runs from 0 to 300; a value outside is clamped for display after
                // a warning, which states that the run has already used the unclamped gain.
                int min = refGainSlider.getMinimum();
                int max = refGainSlider.getMaximum();
                if (autoGain < min) {
                  showWarning("LCC Auto Gain value turned out to be too low (" + autoGain + "%). "
                      + "Probably the image and/or its LCC are overexposed. "
                      + "That out of range gain has been applied to the image anyway, "
                      + "but the slider setting could only be set to "
                      + "the minimum selectable value (" + min + "%).");
                  autoGain = min;
                } else if (autoGain > max) {
                  showWarning("LCC Auto Gain value turned out to be too high (" + autoGain + "%). "
                      + "Probably the image and/or its LCC are underexposed. "
                      + "That out of range gain has been applied to the image anyway, "
                      + "but the slider setting could only be set to "
                      + "the maximum selectable value (" + max + "%).");
                  autoGain = max;
                }
                // Written under programmaticUpdate so updateRefGain neither unchecks auto gain nor
                // marks the preset modified.
                programmaticUpdate = true;
                refGainField.setText(String.valueOf(autoGain));
                updateRefGain(InputSource.TEXT_FIELD);
                programmaticUpdate = false;
              }
            }
          } catch (Exception exc) {
            // Any failure inside the job shows its message and makes Execute usable again.
            showError(exc.getMessage());
            executeButton.setEnabled(true);
          }
        }).start();
      } catch (Exception exc) {
        // Covers failures raised on the event thread while validating or starting the job.
        showError(exc.getMessage());
      }
    });

    exitButton.addActionListener(_ -> {
      int i = JOptionPane.showConfirmDialog(null, "Wanna exit?", "Exit HBComposer",
          JOptionPane.YES_NO_OPTION);
      // Exits only on YES, whose option value is 0.
      if (i == 0) {
        System.exit(0);
      }
    });

    // Checking the box copies the red level onto green and blue; the update calls pass false so
    // the copies do not propagate back. Unchecking leaves the three levels as they are.
    alignChannelsCheck.addActionListener(e -> {
      if (alignChannelsCheck.isSelected()) {
        greenField.setText(String.valueOf(correctionRed));
        updateCorrectionGreen(InputSource.TEXT_FIELD, false);
        blueField.setText(String.valueOf(correctionRed));
        updateCorrectionBlue(InputSource.TEXT_FIELD, false);
      }
      // The box state is compared with the preset's joined flag, like any other setting, to mark
      // or clear the modified state.
      if (!programmaticUpdate) {
        if (alignChannelsCheck.isSelected() != currentPreset.isCorrectionLevelJoined()) {
          modifiedKeys.add("LCCCorrectionLevelJoined");
          savePresetButton.setBackground(MODIFIED_COLOR);
        } else {
          modifiedKeys.remove("LCCCorrectionLevelJoined");
          if (modifiedKeys.isEmpty()) {
            savePresetButton.setBackground(renamePresetButton.getBackground());
          }
        }
      }
    });

    // From here each setting follows one pattern: Enter in the field and its focus listener update
    // from the text, the slider's change listener updates from the slider, and a mouse listener is
    // attached to the slider; the listener classes receive this instance.
    minThresholdField.addActionListener(e -> updateMinThreshold(InputSource.TEXT_FIELD));
    minThresholdField.addFocusListener(new MinThresholdFieldFocusListener(this));
    minThresholdSlider.addChangeListener(e -> updateMinThreshold(InputSource.SLIDER));
    minThresholdSlider.addMouseListener(new MinThresholdSliderMouseListener(this));

    saturationField.addActionListener(e -> updateSaturation(InputSource.TEXT_FIELD));
    saturationField.addFocusListener(new SaturationFieldFocusListener(this));
    saturationSlider.addChangeListener(e -> updateSaturation(InputSource.SLIDER));
    saturationSlider.addMouseListener(new SaturationSliderMouseListener(this));

    // User edits of red, green and blue pass true, so with Align Channels checked the new level is
    // copied to the other two channels.
    correctionRedField.addActionListener(e -> updateCorrectionRed(InputSource.TEXT_FIELD, true));
    correctionRedField.addFocusListener(new RedFieldFocusListener(this));
    redSlider.addChangeListener(e -> {
      correctionRedField.setText(String.valueOf(redSlider.getValue()));
      updateCorrectionRed(InputSource.SLIDER, true);
    });
    redSlider.addMouseListener(new RedSliderMouseListener(this));

    greenField.addActionListener(e -> updateCorrectionGreen(InputSource.TEXT_FIELD, true));
    greenField.addFocusListener(new GreenFieldFocusListener(this));
    greenSlider.addChangeListener(e -> {
      greenField.setText(String.valueOf(greenSlider.getValue()));
      updateCorrectionGreen(InputSource.SLIDER, true);
    });
    greenSlider.addMouseListener(new GreenSliderMouseListener(this));

    blueField.addActionListener(e -> updateCorrectionBlue(InputSource.TEXT_FIELD, true));
    blueField.addFocusListener(new BlueFieldFocusListener(this));
    blueSlider.addChangeListener(e -> {
      blueField.setText(String.valueOf(blueSlider.getValue()));
      updateCorrectionBlue(InputSource.SLIDER, true);
    });
    blueSlider.addMouseListener(new BlueSliderMouseListener(this));

    vignettingField.addActionListener(e -> updateVignetting(InputSource.TEXT_FIELD));
    vignettingField.addFocusListener(new VignettingFieldFocusListener(this));
    vignettingSlider.addChangeListener(e -> updateVignetting(InputSource.SLIDER));
    vignettingSlider.addMouseListener(new VignettingSliderMouseListener(this));

    noiseField.addActionListener(e -> updateNoiseReduction(InputSource.TEXT_FIELD));
    noiseField.addFocusListener(new NoiseFieldFocusListener(this));
    noiseSlider.addChangeListener(e -> updateNoiseReduction(InputSource.SLIDER));
    noiseSlider.addMouseListener(new NoiseSliderMouseListener(this));

    horizontalBlurField.addActionListener(e -> updateHorizontalBlur(InputSource.TEXT_FIELD));
    horizontalBlurField.addFocusListener(new HorizontalBlurFieldFocusListener(this));
    horizontalBlurSlider.addChangeListener(e -> updateHorizontalBlur(InputSource.SLIDER));
    horizontalBlurSlider.addMouseListener(new HorizontalBlurSliderMouseListener(this));

    verticalBlurField.addActionListener(e -> updateVerticalBlur(InputSource.TEXT_FIELD));
    verticalBlurField.addFocusListener(new VerticalBlurFieldFocusListener(this));
    verticalBlurSlider.addChangeListener(e -> updateVerticalBlur(InputSource.SLIDER));
    verticalBlurSlider.addMouseListener(new VerticalBlurSliderMouseListener(this));

    // Reacts to clicks only; applyPreset sets the box and then calls updateStructuralFix itself,
    // because setSelected fires no action event.
    structuralCheck.addActionListener(e -> updateStructuralFix());

    horizontalRefField.addActionListener(e -> updateHorizontalRef(InputSource.TEXT_FIELD));
    horizontalRefField.addFocusListener(new HorizontalRefFieldFocusListener(this));
    horizontalRefSlider.addChangeListener(e -> updateHorizontalRef(InputSource.SLIDER));
    horizontalRefSlider.addMouseListener(new HorizontalRefSliderMouseListener(this));

    verticalRefField.addActionListener(e -> updateVerticalRef(InputSource.TEXT_FIELD));
    verticalRefField.addFocusListener(new VerticalRefFieldFocusListener(this));
    verticalRefSlider.addChangeListener(e -> updateVerticalRef(InputSource.SLIDER));
    verticalRefSlider.addMouseListener(new VerticalRefSliderMouseListener(this));

    refRadiusField.addActionListener(e -> updateRefRadius(InputSource.TEXT_FIELD));
    refRadiusField.addFocusListener(new RadiusFieldFocusListener(this));
    refRadiusSlider.addChangeListener(e -> updateRefRadius(InputSource.SLIDER));
    refRadiusSlider.addMouseListener(new RadiusSliderMouseListener(this));

    refGainField.addActionListener(e -> updateRefGain(InputSource.TEXT_FIELD));
    refGainField.addFocusListener(new GainFieldFocusListener(this));
    refGainSlider.addChangeListener(e -> updateRefGain(InputSource.SLIDER));
    refGainSlider.addMouseListener(new GainSliderMouseListener(this));

    autoRefGainCheck.addActionListener(e -> updateAutoRefGain());

    // The combo index picks the RefPointMode by position, so the combo entries built in buildUi
    // must follow the enum order; the choice is also stored in UserPreferences. Only CUSTOM
    // enables the position and radius controls, while the gain controls stay enabled in every
    // mode.
    refModeCombo.addActionListener(e -> {
          refMode = RefPointMode.cachedValues()[refModeCombo.getSelectedIndex()];
          UserPreferences.put("lcc.ref.point.mode", String.valueOf(refMode.ordinal()));
          if (refMode == RefPointMode.CUSTOM) {
            horizontalRefSlider.setEnabled(true);
            verticalRefSlider.setEnabled(true);
            refRadiusSlider.setEnabled(true);
            horizontalRefField.setEnabled(true);
            verticalRefField.setEnabled(true);
            refRadiusField.setEnabled(true);
          } else {
            horizontalRefSlider.setEnabled(false);
            verticalRefSlider.setEnabled(false);
            refRadiusSlider.setEnabled(false);
            horizontalRefField.setEnabled(false);
            verticalRefField.setEnabled(false);
            refRadiusField.setEnabled(false);
          }
          if (!programmaticUpdate) {
            if (refMode != currentPreset.getRefPointMode()) {
              modifiedKeys.add("LCCRefPointMode");
              savePresetButton.setBackground(MODIFIED_COLOR);
            } else {
              modifiedKeys.remove("LCCRefPointMode");
              if (modifiedKeys.isEmpty()) {
                savePresetButton.setBackground(renamePresetButton.getBackground());
              }
            }
          }
        }
    );

    // Clears the chosen LCC; Execute then builds LCC settings only for IMPLICIT operations and
    // rejects MANDATORY ones.
    clearLccButton.addActionListener(_ -> {
      lccPath = null;
      lccPathLabel.setText("<chose LCC file>");
    });

    // Disabled until a source is selected.
    executeButton.setEnabled(false);

    // Factory presets are refused; otherwise the preset is removed after confirmation, the combo
    // is refilled and the selection falls back to DEFAULT_PRESET_NAME, loaded without a prompt
    // because programmaticUpdate is set. The user file is then rewritten.
    deletePresetButton.addActionListener(_ -> {
      if (currentPreset != null) {
        if (currentPreset.isFactory()) {
          showError("Factory presets cannot be deleted!");
          return;
        }
        int confirm = JOptionPane.showConfirmDialog(null,
            "Delete preset '" + currentPreset.getName() + "'?",
            "Delete Preset", JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
          presets.remove(currentPreset.getName());
          presetCombo.removeAllItems();
          // Combo items are rebuilt from the map, so they appear in case-insensitive name order.
          presets.forEach((name, preset) -> presetCombo.addItem(preset.getName()));
          currentPreset = presets.get(DEFAULT_PRESET_NAME);
          programmaticUpdate = true;
          presetCombo.setSelectedItem(currentPreset.getName());
          programmaticUpdate = false;
          savePresets();
          // Remembers the fallback name read back from the combo, so the next start selects it.
          UserPreferences.put("lcc.user.preset", Objects.requireNonNull(presetCombo.getSelectedItem()).toString());
          savePresetButton.setBackground(deletePresetButton.getBackground());
        }
      }
    });
    // Renames the current preset object in place: it is removed under its old key and put under
    // the new one, so currentPreset still refers to it. Blank or unchanged names are ignored, and
    // names already in the map, compared ignoring case, are refused; onPresetChanged disables this
    // button for factory presets.
    renamePresetButton.addActionListener(_ -> {
      String newName = (String) JOptionPane.showInputDialog(rootPanel, "Enter new profile name:", "Rename Profile", JOptionPane.PLAIN_MESSAGE, null, null, currentPreset.getName());
      if (newName != null && !newName.trim().isEmpty() && !newName.equals(currentPreset.getName())) {
        if (presets.containsKey(newName)) {
          showError("A preset with this name already exists, please choose a different name.");
          return;
        }
        LccPreset preset = presets.remove(currentPreset.getName());
        if (preset != null) {
          preset.setName(newName);
          presets.put(newName, preset);
          presetCombo.removeAllItems();
          presets.forEach((name, p) -> presetCombo.addItem(p.getName()));
          programmaticUpdate = true;
          presetCombo.setSelectedItem(newName);
          programmaticUpdate = false;
          savePresets();
          UserPreferences.put("lcc.user.preset", newName);
          modifiedKeys.clear();
        }
      }
    });
    // Saves the live values as a new non-factory preset, which then becomes currentPreset, so
    // modifiedKeys is cleared and Save loses its mark. Blank input or a cancelled dialog does
    // nothing.
    savePresetButton.addActionListener(_ -> {
      boolean isOverwrite = false;
      String presetName = JOptionPane.showInputDialog(rootPanel, "Enter the name of the new profile:", "Save Profile", JOptionPane.PLAIN_MESSAGE);
      if (presetName != null && !presetName.trim().isEmpty()) {
        // containsKey ignores case, so a name that differs from an existing one only in case
        // counts as existing.
        if (presets.containsKey(presetName)) {
          if (presets.get(presetName).isFactory()) {
            showError("A factory profile with the same name already exists. Please choose another name.");
            return;
          }
          int confirm = JOptionPane.showConfirmDialog(null,
              "A user preset with name '" + presetName + "' "
                  + "already exists, do you want to update it?", "Profile Update Confirmation",
              JOptionPane.YES_NO_OPTION);
          if (confirm != JOptionPane.YES_OPTION) {
            return;
          }
          isOverwrite = true;
        }
        LccPreset preset = new LccPreset(presetName);
        preset.setFactory(false);
        preset.setMinValueThreshold(minThreshold);
        preset.setSaturationThreshold(saturationThreshold);
        preset.setCorrectionLevelRPerc(correctionRed);
        preset.setCorrectionLevelGPerc(correctionGreen);
        preset.setCorrectionLevelBPerc(correctionBlue);
        preset.setCorrectionLevelJoined(alignChannelsCheck.isSelected());
        preset.setVignettingCorrectionLevel(vignettingLevel);
        preset.setStructuralCorrection(structuralFix);
        preset.setNoiseReduction(noiseReduction);
        preset.setHorizontalBlur(horizontalBlur);
        preset.setVerticalBlur(verticalBlur);
        preset.setHorizontalRefPoint(horizontalRef);
        preset.setVerticalRefPoint(verticalRef);
        preset.setRefPointRadius(refRadius);
        preset.setRefPointMode(refMode);
        preset.setRefPointGain(refGain);
        preset.setRefPointAutogain(autoRefGain);
        preset.setFactory(false);
        if (isOverwrite) {
          // Removing first lets the typed spelling become the key, because a put on an equal key
          // keeps the stored key: typing 'My Preset' over 'my preset' stores 'My Preset'.
          presets.remove(presetName);
        }
        presets.put(presetName, preset);
        presetCombo.removeAllItems();
        presets.forEach((name, p) -> presetCombo.addItem(p.getName()));
        currentPreset = preset;
        programmaticUpdate = true;
        presetCombo.setSelectedItem(currentPreset.getName());
        programmaticUpdate = false;
        savePresets();
        UserPreferences.put("lcc.user.preset", presetName);
        savePresetButton.setBackground(renamePresetButton.getBackground());
        modifiedKeys.clear();
      }
    });

    // First run, with no user file: the legacy settings become 'Custom LCC Preset 1', are written
    // to the user file, announced and remembered as the selected preset. Otherwise the existing
    // file is upgraded in place when needed.
    try {
      Files.createDirectories(dataDir);
      Path userPresetsPath = dataDir.resolve("user-lcc-presets.json");
      if (!Files.exists(userPresetsPath)) {
        currentPreset = new LccPreset("Custom LCC Preset 1");
        currentPreset.loadLegacySettings();
        presets.put(currentPreset.getName(), currentPreset);
        savePresets();
        showInfo("HBComposer now supports LCC presets. To preserve your latest LCC settings, " +
            "they have been saved under the preset name 'Custom Preset 1'.\n" +
            "If this is your first-time installation of HBComposer, " +
            "then the custom preset created will only contain default values and you can remove it.\n" +
            "Please familiarize with all factory presets described in the user guide.");
        UserPreferences.put("lcc.user.preset", "Custom LCC Preset 1");
      } else {
        upgradePresetFile(userPresetsPath);
      }

      // Reloads from disk so the map holds factory and user presets together; the combo is filled
      // before its listener is registered, so its automatic selection of the first added item
      // loads nothing.
      presets = loadPresets();
      presets.forEach((name, preset) -> presetCombo.addItem(preset.getName()));
      presetCombo.addItemListener(this::onPresetChanged);
      // Restores the remembered preset, falling back to DEFAULT_PRESET_NAME and then to the first
      // preset in name order.
      currentPreset = presets.get(UserPreferences.get("lcc.user.preset"));
      if (currentPreset == null) {
        currentPreset = presets.containsKey(DEFAULT_PRESET_NAME) ? presets.get(DEFAULT_PRESET_NAME) : presets.firstEntry().getValue();
        UserPreferences.put("lcc.user.preset", currentPreset.getName());
      }
      // Selecting under programmaticUpdate keeps onPresetChanged from prompting; applyPreset below
      // then fills every control.
      programmaticUpdate = true;
      presetCombo.setSelectedItem(currentPreset.getName());
      programmaticUpdate = false;

      applyPreset(currentPreset);
    } catch (IOException e) {
      // Any IO error while creating the folder or reading presets shows an error and ends the
      // program.
      showError("Error creating presets file '" + dataDir + "'! Exiting...");
      System.exit(1);
    }
  }

  /**
   * Keeps the end of a path, which holds the file name, and replaces the start with '...'. The
   * kept suffix grows one character at a time from the right and is returned once its width plus
   * one more '...' width reaches the label width. Text that fits is returned unchanged; before
   * layout, with a width of 0, the result is '...' and the last character.
   */
  private static String elideText(JLabel label, String text) {
    FontMetrics fm = label.getFontMetrics(label.getFont());
    int labelWidth = label.getWidth();
    if (fm.stringWidth(text) <= labelWidth) {
      return text;
    }
    String dots = "...";
    int dotsWidth = fm.stringWidth(dots);
    for (int i = text.length() - 1; i > 0; i--) {
      String shortened = dots + text.substring(i);
      if (fm.stringWidth(shortened) + dotsWidth >= labelWidth) {
        return shortened;
      }
    }
    return text;
  }

  /**
   * Writes only non-factory presets, pretty-printed, to the user file, replacing its contents;
   * factory presets always come from the bundled resource. The collected map is a plain TreeMap,
   * so the file lists names in case-sensitive order. An IO failure ends the program after an error
   * dialog.
   */
  private void savePresets() {
    try {
      Files.createDirectories(dataDir);
      Path userPresetsPath = dataDir.resolve("user-lcc-presets.json");
      TreeMap<String, LccPreset> userPresets = presets.entrySet().stream()
          .filter(entry -> !entry.getValue().isFactory())
          .collect(Collectors.toMap(
              Map.Entry::getKey,
              Map.Entry::getValue,
              (v1, _) -> v1,
              TreeMap::new
          ));
      Gson gson = new GsonBuilder().setPrettyPrinting().create();
      Writer writer = Files.newBufferedWriter(userPresetsPath);
      gson.toJson(userPresets, writer);
      writer.close();
    } catch (IOException e) {
      showError("Error writing presets file in folder '" + dataDir + "'!");
      System.exit(1);
    }
  }

  /**
   * Copies every live LCC setting into a new non-factory preset of the given name, the same fields
   * the Save handler copies.
   */
  private LccPreset snapshotPreset(String name) {
    LccPreset preset = new LccPreset(name);
    preset.setFactory(false);
    preset.setMinValueThreshold(minThreshold);
    preset.setSaturationThreshold(saturationThreshold);
    preset.setCorrectionLevelRPerc(correctionRed);
    preset.setCorrectionLevelGPerc(correctionGreen);
    preset.setCorrectionLevelBPerc(correctionBlue);
    preset.setCorrectionLevelJoined(alignChannelsCheck.isSelected());
    preset.setVignettingCorrectionLevel(vignettingLevel);
    preset.setStructuralCorrection(structuralFix);
    preset.setNoiseReduction(noiseReduction);
    preset.setHorizontalBlur(horizontalBlur);
    preset.setVerticalBlur(verticalBlur);
    preset.setHorizontalRefPoint(horizontalRef);
    preset.setVerticalRefPoint(verticalRef);
    preset.setRefPointRadius(refRadius);
    preset.setRefPointMode(refMode);
    preset.setRefPointGain(refGain);
    preset.setRefPointAutogain(autoRefGain);
    return preset;
  }

  /**
   * Same first-run and loading steps as the end of the constructor: create or upgrade the user
   * file, reload presets, fill the combo before registering its listener, pick the remembered or
   * fallback preset and apply it.
   */
  private void initPresets() {
    try {
      Files.createDirectories(dataDir);
      Path userPresetsPath = dataDir.resolve("user-lcc-presets.json");
      if (!Files.exists(userPresetsPath)) {
        currentPreset = new LccPreset("Custom LCC Preset 1");
        currentPreset.loadLegacySettings();
        presets.put(currentPreset.getName(), currentPreset);
        savePresets();
        showInfo("HBComposer now supports LCC presets. To preserve your latest LCC settings, they have been saved under the preset name 'Custom Preset 1'.\n" +
            "If this is your first-time installation of HBComposer, then the custom preset created will only contain default values and you can remove it.\n" +
            "Please familiarize with all factory presets described in the user guide.");
        UserPreferences.put("lcc.user.preset", "Custom LCC Preset 1");
      } else {
        upgradePresetFile(userPresetsPath);
      }

      presets = loadPresets();
      presets.forEach((_, preset) -> presetCombo.addItem(preset.getName()));
      presetCombo.addItemListener(this::onPresetChanged);
      currentPreset = presets.get(UserPreferences.get("lcc.user.preset"));
      if (currentPreset == null) {
        currentPreset = presets.containsKey(DEFAULT_PRESET_NAME) ? presets.get(DEFAULT_PRESET_NAME) : presets.firstEntry().getValue();
        UserPreferences.put("lcc.user.preset", currentPreset.getName());
      }
      programmaticUpdate = true;
      presetCombo.setSelectedItem(currentPreset.getName());
      programmaticUpdate = false;

      applyPreset(currentPreset);
    } catch (IOException e) {
      showError("Error creating presets file '" + dataDir + "'! Exiting...");
      System.exit(1);
    }
  }

  /**
   * Rewrites the user preset file only when upgrade() reports a change for at least one preset.
   * The original is first copied to user-lcc-presets.backup-v1.json beside it, replacing an older
   * backup, so it stays on disk whatever the rewrite does. A file that Gson reads as null is left
   * as it is.
   */
  private void upgradePresetFile(Path userPresetsPath) throws IOException {
    Type mapType = new TypeToken<TreeMap<String, LccPreset>>() {
    }.getType();
    TreeMap<String, LccPreset> userPresets;
    try (Reader reader = Files.newBufferedReader(userPresetsPath)) {
      userPresets = new Gson().fromJson(reader, mapType);
    }
    if (userPresets == null) {
      return;
    }

    ArrayList<String> upgraded = new ArrayList<>();
    userPresets.values().forEach(preset -> {
      // upgrade() tells per preset whether it changed anything; only those names are listed in the
      // message.
      if (preset.upgrade()) {
        upgraded.add(preset.getName());
      }
    });
    if (upgraded.isEmpty()) {
      return;
    }

    Path backupPath = userPresetsPath.resolveSibling("user-lcc-presets.backup-v1.json");
    Files.copy(userPresetsPath, backupPath, StandardCopyOption.REPLACE_EXISTING);

    try (Writer writer = Files.newBufferedWriter(userPresetsPath)) {
      new GsonBuilder().setPrettyPrinting().create().toJson(userPresets, writer);
    }

    showInfo("The LCC correction is now split into three independent areas: " +
        "structural, color and vignetting correction.\n"
        + "The following user presets have been upgraded to the new format:\n\n"
        + " - " + String.join("\n - ", upgraded) + "\n\n"
        + "Presets fixing structural issues only keep doing so, with no color "
        + "nor vignetting correction.\n"
        + "All other presets now apply the structural, color and vignetting "
        + "corrections.\n"
        + "The 'Max Correction Gain' setting has been removed.\n\n"
        + "A backup of the original presets has been saved as '" + backupPath + "'.");
  }

  /**
   * Loads the preset chosen in the combo after confirmation, or puts the combo back on
   * currentPreset when the load is refused. Swing fires DESELECTED with the new item already
   * selected and then SELECTED; unless the Save and Rename foreground objects differ, only
   * DESELECTED enters the load branch, and SELECTED falls to the reselection at the end.
   */
  private void onPresetChanged(ItemEvent e) {
    if (ignoringPresetEvents) {
      return;
    }
    if (presetCombo.getItemCount() > 0
        && (e.getStateChange() != ItemEvent.SELECTED
            || savePresetButton.getForeground() != renamePresetButton.getForeground())) {
      String name = (String) presetCombo.getSelectedItem();
      LccPreset p = presets.get(name);
      if (p != null) {
        // Code-driven selections load at once; user selections ask first, with an added warning
        // while Save carries a background other than Delete's.
        int confirm = JOptionPane.YES_OPTION;
        if (!programmaticUpdate) {
          String confirmMsg = "Load preset '" + p.getName() + "'?";
          if (savePresetButton.getBackground() != deletePresetButton.getBackground()) {
            confirmMsg = "You may have modified settings. They will be lost if you don't save them first. " + confirmMsg;
          }
          confirm = JOptionPane.showConfirmDialog(null, confirmMsg, "Preset Load", JOptionPane.YES_NO_OPTION);
        }
        if (programmaticUpdate || confirm == JOptionPane.YES_OPTION) {
          // Values are applied under applyPreset's own programmaticUpdate, so no modified marks
          // arise; Save then gets Delete's background, and Delete and Rename are enabled only for
          // user presets.
          applyPreset(p);
          currentPreset = p;
          UserPreferences.put("lcc.user.preset", currentPreset.getName());
          savePresetButton.setBackground(deletePresetButton.getBackground());
          if (p.isFactory()) {
            deletePresetButton.setEnabled(false);
            renamePresetButton.setEnabled(false);
          } else {
            deletePresetButton.setEnabled(true);
            renamePresetButton.setEnabled(true);
          }
        }
      }
      return;
    }
    // Re-select the current preset so a refused load does not change the combo box
    if (e.getStateChange() == ItemEvent.SELECTED) {
      // Reselection fires item events synchronously; ignoringPresetEvents makes those calls return
      // at once, and the caller's programmaticUpdate value is restored afterwards.
      boolean oldProgrammaticUpdate = programmaticUpdate;
      programmaticUpdate = true;
      ignoringPresetEvents = true;
      presetCombo.setSelectedItem(currentPreset.getName());
      ignoringPresetEvents = false;
      programmaticUpdate = oldProgrammaticUpdate;
    }
  }

  /**
   * Pushes each preset value into its text field and runs the matching update method with
   * programmaticUpdate set, so sliders follow, nothing is marked modified and no prompt appears.
   * The channels are filled with propagation off before Align Channels is checked, and setSelected
   * fires no action event, so each channel keeps the preset's own level.
   */
  private void applyPreset(LccPreset p) {
    programmaticUpdate = true;
    minThresholdField.setText(String.valueOf(p.getMinValueThreshold()));
    updateMinThreshold(InputSource.TEXT_FIELD);
    saturationField.setText(String.valueOf(p.getSaturationThreshold()));
    updateSaturation(InputSource.TEXT_FIELD);
    correctionRedField.setText(String.valueOf(p.getCorrectionLevelRPerc()));
    updateCorrectionRed(InputSource.TEXT_FIELD, false);
    greenField.setText(String.valueOf(p.getCorrectionLevelGPerc()));
    updateCorrectionGreen(InputSource.TEXT_FIELD, false);
    blueField.setText(String.valueOf(p.getCorrectionLevelBPerc()));
    updateCorrectionBlue(InputSource.TEXT_FIELD, false);
    alignChannelsCheck.setSelected(p.isCorrectionLevelJoined());
    vignettingField.setText(String.valueOf(p.getVignettingCorrectionLevel()));
    updateVignetting(InputSource.TEXT_FIELD);
    structuralCheck.setSelected(p.isStructuralCorrection());
    updateStructuralFix();
    noiseField.setText(String.valueOf(p.getNoiseReduction()));
    updateNoiseReduction(InputSource.TEXT_FIELD);
    horizontalBlurField.setText(String.valueOf(p.getHorizontalBlur()));
    updateHorizontalBlur(InputSource.TEXT_FIELD);
    verticalBlurField.setText(String.valueOf(p.getVerticalBlur()));
    updateVerticalBlur(InputSource.TEXT_FIELD);
    horizontalRefField.setText(String.valueOf(p.getHorizontalRefPoint()));
    updateHorizontalRef(InputSource.TEXT_FIELD);
    verticalRefField.setText(String.valueOf(p.getVerticalRefPoint()));
    updateVerticalRef(InputSource.TEXT_FIELD);
    refRadiusField.setText(String.valueOf(p.getRefPointRadius()));
    updateRefRadius(InputSource.TEXT_FIELD);
    refGainField.setText(String.valueOf(p.getRefPointGain()));
    updateRefGain(InputSource.TEXT_FIELD);
    // The index equals the mode's ordinal, which relies on the combo entries following the enum
    // order.
    refModeCombo.setSelectedIndex(p.getRefPointMode().ordinal());
    autoRefGainCheck.setSelected(p.isRefPointAutogain());
    // The box is set without firing its listener, so the flag is copied here directly.
    autoRefGain = p.isRefPointAutogain();
    programmaticUpdate = false;
  }

  /**
   * Same flow as the Save button handler: refuse factory names, confirm replacing a user preset,
   * store it, refresh the combo, persist and clear the modified state.
   */
  private void saveAsNewPreset() {
    boolean isOverwrite = false;
    String presetName = JOptionPane.showInputDialog(rootPanel, "Enter the name of the new profile:", "Save Profile", JOptionPane.PLAIN_MESSAGE);
    if (presetName != null && !presetName.trim().isEmpty()) {
      if (presets.containsKey(presetName)) {
        if (presets.get(presetName).isFactory()) {
          showError("A factory profile with the same name already exists. Please choose another name.");
          return;
        }
        int confirm = JOptionPane.showConfirmDialog(null, "A user preset with name '" + presetName + "' already exists, do you want to update it?", "Profile Update Confirmation", JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) {
          return;
        }
        isOverwrite = true;
      }
      LccPreset p = new LccPreset(presetName);
      p.setFactory(false);
      p.setMinValueThreshold(minThreshold);
      p.setSaturationThreshold(saturationThreshold);
      p.setCorrectionLevelRPerc(correctionRed);
      p.setCorrectionLevelGPerc(correctionGreen);
      p.setCorrectionLevelBPerc(correctionBlue);
      p.setCorrectionLevelJoined(alignChannelsCheck.isSelected());
      p.setVignettingCorrectionLevel(vignettingLevel);
      p.setStructuralCorrection(structuralFix);
      p.setNoiseReduction(noiseReduction);
      p.setHorizontalBlur(horizontalBlur);
      p.setVerticalBlur(verticalBlur);
      p.setHorizontalRefPoint(horizontalRef);
      p.setVerticalRefPoint(verticalRef);
      p.setRefPointRadius(refRadius);
      p.setRefPointMode(refMode);
      p.setRefPointGain(refGain);
      p.setRefPointAutogain(autoRefGain);
      p.setFactory(false);
      if (isOverwrite) {
        presets.remove(presetName);
      }
      presets.put(presetName, p);
      presetCombo.removeAllItems();
      presets.forEach((_, lp) -> presetCombo.addItem(lp.getName()));
      currentPreset = p;
      programmaticUpdate = true;
      presetCombo.setSelectedItem(currentPreset.getName());
      programmaticUpdate = false;
      savePresets();
      UserPreferences.put("lcc.user.preset", presetName);
      savePresetButton.setBackground(renamePresetButton.getBackground());
      modifiedKeys.clear();
    }
  }

  /**
   * Same flow as the Rename button handler: refuse a name already in the map, re-key the current
   * preset, refresh the combo and persist.
   */
  private void renamePreset() {
    String newName = (String) JOptionPane.showInputDialog(rootPanel, "Enter new profile name:", "Rename Profile", JOptionPane.PLAIN_MESSAGE, null, null, currentPreset.getName());
    if (newName != null && !newName.trim().isEmpty() && !newName.equals(currentPreset.getName())) {
      if (presets.containsKey(newName)) {
        showError("A preset with this name already exists, please choose a different name.");
        return;
      }
      LccPreset p = presets.remove(currentPreset.getName());
      if (p != null) {
        p.setName(newName);
        presets.put(newName, p);
        presetCombo.removeAllItems();
        presets.forEach((_, lp) -> presetCombo.addItem(lp.getName()));
        programmaticUpdate = true;
        presetCombo.setSelectedItem(newName);
        programmaticUpdate = false;
        savePresets();
        UserPreferences.put("lcc.user.preset", newName);
        modifiedKeys.clear();
      }
    }
  }

  /**
   * Same flow as the Delete button handler: refuse factory presets, remove after confirmation,
   * fall back to DEFAULT_PRESET_NAME and persist.
   */
  private void deletePreset() {
    if (currentPreset != null) {
      if (currentPreset.isFactory()) {
        showError("Factory presets cannot be deleted!");
        return;
      }
      int confirm = JOptionPane.showConfirmDialog(null, "Delete preset '" + currentPreset.getName() + "'?", "Delete Preset", JOptionPane.YES_NO_OPTION);
      if (confirm == JOptionPane.YES_OPTION) {
        presets.remove(currentPreset.getName());
        presetCombo.removeAllItems();
        presets.forEach((_, lp) -> presetCombo.addItem(lp.getName()));
        currentPreset = presets.get(DEFAULT_PRESET_NAME);
        programmaticUpdate = true;
        presetCombo.setSelectedItem(currentPreset.getName());
        programmaticUpdate = false;
        savePresets();
        UserPreferences.put("lcc.user.preset", Objects.requireNonNull(presetCombo.getSelectedItem()).toString());
        savePresetButton.setBackground(deletePresetButton.getBackground());
      }
    }
  }

  /**
   * Compares background objects by reference: any background other than Delete's, such as
   * MODIFIED_COLOR, counts as modified.
   */
  private boolean isPresetModified() {
    return savePresetButton.getBackground() != deletePresetButton.getBackground();
  }

  /**
   * Sets up the window for the LCC operations: LCC selection is disabled and cleared for NONE and
   * IMPLICIT operations, the source is kept only if its size suits the new mode, and the weighting
   * and alignment controls are disabled.
   */
  private void updateOperationControls() {
    if (operation.getLccRequirement() == LccRequirement.NONE
        || operation.getLccRequirement() == LccRequirement.IMPLICIT) {
      selectLccButton.setEnabled(false);
      clearLccButton.setEnabled(false);
      lccPath = null;
      lccPathLabel.setText("<chose LCC file>");
    } else {
      selectLccButton.setEnabled(true);
      clearLccButton.setEnabled(true);
    }

    if (operation.getSourceType() == SourceType.FILE) {
      selectSourceButton.setText("Select Source File");
      // Single-file mode keeps a selection of exactly one file; any other selection is dropped and
      // Execute disabled.
      if (sourcePaths == null || sourcePaths.length != 1) {
        sourcePaths = null;
        sourcePathLabel.setText("<chose source file>");
        executeButton.setEnabled(false);
      }
    } else {
      selectSourceButton.setText("Select Source Files");
      // Multi-file mode drops a one-file selection, so switching from a single-image operation
      // forces a new choice.
      if (sourcePaths == null || sourcePaths.length == 1) {
        sourcePaths = null;
        sourcePathLabel.setText("<chose source folder>");
        executeButton.setEnabled(false);
      }
    }

    shapingSlider.setEnabled(false);
    shapingField.setEnabled(false);
    peakSlider.setEnabled(false);
    peakField.setEnabled(false);
    invertCheck.setEnabled(false);
    alignFramesCheck.setEnabled(false);
  }

  /**
   * Sets up the window for averaging and median: LCC selection and all weighting controls are
   * enabled, and a one-file selection is dropped.
   */
  private void setMultiFileMode() {
    selectLccButton.setEnabled(true);
    clearLccButton.setEnabled(true);
    shapingSlider.setEnabled(true);
    shapingField.setEnabled(true);
    peakSlider.setEnabled(true);
    peakField.setEnabled(true);
    invertCheck.setEnabled(true);
    alignFramesCheck.setEnabled(true);
    selectSourceButton.setText("Select Source Files");
    if (sourcePaths != null && sourcePaths.length == 1) {
      sourcePaths = null;
      sourcePathLabel.setText("<chose source folder>");
      executeButton.setEnabled(false);
    }
  }

  /**
   * Two-way sync between the shaping field and slider. From the field, the text must parse and lie
   * within the slider range; an out-of-range number reverts the field to the last good value, a
   * non-number stays as typed, and both end in a warning with nothing changed. Setting the slider
   * fires its listener, which writes the same value back.
   */
  private void updateShapingFactor(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempShapingFactor = Integer.parseInt(shapingField.getText());
          if (tempShapingFactor < shapingSlider.getMinimum() || tempShapingFactor > shapingSlider.getMaximum()) {
            shapingField.setText(String.valueOf(shapingFactor));
            throw new NumberFormatException();
          }
          shapingFactor = tempShapingFactor;
          shapingSlider.setValue(shapingFactor);
        }
        case SLIDER -> {
          shapingFactor = shapingSlider.getValue();
          shapingField.setText(String.valueOf(shapingFactor));
        }
      }
      // Same mapping as the Execute handler, so the graph previews the bias the run will use:
      // factor 4 gives 16 + 2 - 4 = 14.
      shapingGraph.setShapeFactor(shapingFactor == 0 ? 1 : shapingSlider.getMaximum() + 2 - shapingFactor);
    } catch (NumberFormatException e) {
      showWarning("Invalid value for Shaping Factor. It must be an integer between " + shapingSlider.getMinimum() + " and " + shapingSlider.getMaximum() + ".");
    }
  }

  /**
   * Same sync for the minimum weight percent, whose slider runs from 1 to 100.
   */
  private void updatePeakFactor(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempPeakFactor = Integer.parseInt(peakField.getText());
          if (tempPeakFactor < peakSlider.getMinimum() || tempPeakFactor > peakSlider.getMaximum()) {
            peakField.setText(String.valueOf(peakFactor));
            throw new NumberFormatException();
          }
          peakFactor = tempPeakFactor;
          peakSlider.setValue(peakFactor);
        }
        case SLIDER -> {
          peakFactor = peakSlider.getValue();
          peakField.setText(String.valueOf(peakFactor));
        }
      }
      // The graph takes the fraction: 25 percent becomes 0.25.
      shapingGraph.setMinWeight(peakFactor / 100.0);
    } catch (NumberFormatException e) {
      showWarning("Invalid value for Shaping Peak Factor percentage. It must be an integer between " + peakSlider.getMinimum() + " and " + peakSlider.getMaximum() + ".");
    }
  }

  /**
   * Same steps as the Align Channels listener: copy red onto green and blue when checked, then
   * compare the box with the preset's joined flag.
   */
  private void syncAlignChannels() {
    if (alignChannelsCheck.isSelected()) {
      greenField.setText(String.valueOf(correctionRed));
      updateCorrectionGreen(InputSource.TEXT_FIELD, false);
      blueField.setText(String.valueOf(correctionRed));
      updateCorrectionBlue(InputSource.TEXT_FIELD, false);
    }
    if (!programmaticUpdate) {
      if (alignChannelsCheck.isSelected() != currentPreset.isCorrectionLevelJoined()) {
        modifiedKeys.add("LCCCorrectionLevelJoined");
        savePresetButton.setBackground(MODIFIED_COLOR);
      } else {
        modifiedKeys.remove("LCCCorrectionLevelJoined");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      }
    }
  }

  /**
   * Turning auto gain on resets the gain to 100 percent under programmaticUpdate, so updateRefGain
   * does not uncheck the box that was just set. The flag itself is then compared with the preset.
   */
  private void updateAutoRefGain() {
    autoRefGain = autoRefGainCheck.isSelected();
    if (autoRefGain) {
      programmaticUpdate = true;
      refGainField.setText("100");
      updateRefGain(InputSource.TEXT_FIELD);
      programmaticUpdate = false;
    }
    if (!programmaticUpdate) {
      if (autoRefGain != currentPreset.isRefPointAutogain()) {
        modifiedKeys.add("LCCRefPointAutogainFlag");
        savePresetButton.setBackground(MODIFIED_COLOR);
      } else {
        modifiedKeys.remove("LCCRefPointAutogainFlag");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      }
    }
  }

  /**
   * The blur controls are enabled only while structural correction is on; their values are kept
   * either way.
   */
  private void updateStructuralFix() {
    structuralFix = structuralCheck.isSelected();
    horizontalBlurSlider.setEnabled(structuralFix);
    horizontalBlurField.setEnabled(structuralFix);
    verticalBlurSlider.setEnabled(structuralFix);
    verticalBlurField.setEnabled(structuralFix);
    if (!programmaticUpdate) {
      if (structuralFix != currentPreset.isStructuralCorrection()) {
        modifiedKeys.add("LCCStructuralCorrectionFlag");
        savePresetButton.setBackground(MODIFIED_COLOR);
      } else {
        modifiedKeys.remove("LCCStructuralCorrectionFlag");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      }
    }
  }

  /**
   * Shared pattern of the setting updates: take the value from the field, checking parse and
   * slider range, or from the slider, store it and mirror it to the other control. Unless
   * programmaticUpdate is set, a match with currentPreset removes the key and restores Save only
   * when no key remains, while a mismatch adds the key and marks Save. A field error warns,
   * reverting the field only for out-of-range numbers.
   */
  private void updateMinThreshold(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempMinThreshold = Integer.parseInt(minThresholdField.getText());
          if (tempMinThreshold < minThresholdSlider.getMinimum() || tempMinThreshold > minThresholdSlider.getMaximum()) {
            minThresholdField.setText(String.valueOf(minThreshold));
            throw new NumberFormatException();
          }
          minThreshold = tempMinThreshold;
          minThresholdSlider.setValue(minThreshold);
        }
        case SLIDER -> {
          minThreshold = minThresholdSlider.getValue();
          minThresholdField.setText(String.valueOf(minThreshold));
        }
      }
      // Programmatic updates, such as loading a preset, never touch the modified state.
      if (programmaticUpdate) return;
      if (minThreshold == currentPreset.getMinValueThreshold()) {
        modifiedKeys.remove("LCCMinValueThreshold");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCMinValueThreshold");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Min Value. It must be an integer between" + minThresholdSlider.getMinimum() + " and " + minThresholdSlider.getMaximum() + ".");
    }
  }

  /**
   * Saturation threshold, 0 to 65535, with the same field, slider and modified-key steps as
   * updateMinThreshold.
   */
  private void updateSaturation(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempSaturationThreshold = Integer.parseInt(saturationField.getText());
          if (tempSaturationThreshold < saturationSlider.getMinimum() || tempSaturationThreshold > saturationSlider.getMaximum()) {
            saturationField.setText(String.valueOf(saturationThreshold));
            throw new NumberFormatException();
          }
          saturationThreshold = tempSaturationThreshold;
          saturationSlider.setValue(saturationThreshold);
        }
        case SLIDER -> {
          saturationThreshold = saturationSlider.getValue();
          saturationField.setText(String.valueOf(saturationThreshold));
        }
      }
      if (programmaticUpdate) return;
      if (saturationThreshold == currentPreset.getSaturationThreshold()) {
        modifiedKeys.remove("LCCSaturationThreshold");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCSaturationThreshold");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Saturation Threshold. It must be an integer between " + saturationSlider.getMinimum() + " and " + saturationSlider.getMaximum() + ".");
    }
  }

  /**
   * Red channel level, 0 to 200 percent. With alignChannels true and the box checked, the level is
   * copied to green and blue with propagation off, so the chain stops after one step: typing 120
   * sets all three to 120, and each is compared with the preset on its own.
   */
  private void updateCorrectionRed(InputSource source, boolean alignChannels) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempCorrectionRed = Integer.parseInt(correctionRedField.getText());
          if (tempCorrectionRed < redSlider.getMinimum() || tempCorrectionRed > redSlider.getMaximum()) {
            correctionRedField.setText(String.valueOf(correctionRed));
            throw new NumberFormatException();
          }
          correctionRed = tempCorrectionRed;
          redSlider.setValue(correctionRed);
        }
        case SLIDER -> {
          correctionRed = redSlider.getValue();
          correctionRedField.setText(String.valueOf(correctionRed));
        }
      }
      if (alignChannelsCheck.isSelected() && alignChannels) {
        greenField.setText(String.valueOf(correctionRed));
        updateCorrectionGreen(InputSource.TEXT_FIELD, false);
        blueField.setText(String.valueOf(correctionRed));
        updateCorrectionBlue(InputSource.TEXT_FIELD, false);
      }
      if (programmaticUpdate) return;
      if (correctionRed == currentPreset.getCorrectionLevelRPerc()) {
        modifiedKeys.remove("LCCCorrectionLevelRPerc");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCCorrectionLevelRPerc");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for correction Level. It must be an integer between " + redSlider.getMinimum() + " and " + redSlider.getMaximum() + ".");
    }
  }

  /**
   * Green channel level; when aligned it copies itself to red and blue in the same way red does.
   */
  final void updateCorrectionGreen(InputSource source, boolean alignChannels) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempCorrectionGreen = Integer.parseInt(greenField.getText());
          if (tempCorrectionGreen < greenSlider.getMinimum() || tempCorrectionGreen > greenSlider.getMaximum()) {
            greenField.setText(String.valueOf(correctionGreen));
            throw new NumberFormatException();
          }
          correctionGreen = tempCorrectionGreen;
          greenSlider.setValue(correctionGreen);
        }
        case SLIDER -> {
          correctionGreen = greenSlider.getValue();
          greenField.setText(String.valueOf(correctionGreen));
        }
      }
      if (alignChannelsCheck.isSelected() && alignChannels) {
        correctionRedField.setText(String.valueOf(correctionGreen));
        updateCorrectionRed(InputSource.TEXT_FIELD, false);
        blueField.setText(String.valueOf(correctionGreen));
        updateCorrectionBlue(InputSource.TEXT_FIELD, false);
      }
      if (programmaticUpdate) return;
      if (correctionGreen == currentPreset.getCorrectionLevelGPerc()) {
        modifiedKeys.remove("LCCCorrectionLevelGPerc");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCCorrectionLevelGPerc");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for correction Level. It must be an integer between " + greenSlider.getMinimum() + " and " + greenSlider.getMaximum() + ".");
    }
  }

  /**
   * Blue channel level; when aligned it copies itself to green and red in the same way.
   */
  final void updateCorrectionBlue(InputSource source, boolean alignChannels) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempCorrectionBlue = Integer.parseInt(blueField.getText());
          if (tempCorrectionBlue < blueSlider.getMinimum() || tempCorrectionBlue > blueSlider.getMaximum()) {
            blueField.setText(String.valueOf(correctionBlue));
            throw new NumberFormatException();
          }
          correctionBlue = tempCorrectionBlue;
          blueSlider.setValue(correctionBlue);
        }
        case SLIDER -> {
          correctionBlue = blueSlider.getValue();
          blueField.setText(String.valueOf(correctionBlue));
        }
      }
      if (alignChannelsCheck.isSelected() && alignChannels) {
        greenField.setText(String.valueOf(correctionBlue));
        updateCorrectionGreen(InputSource.TEXT_FIELD, false);
        correctionRedField.setText(String.valueOf(correctionBlue));
        updateCorrectionRed(InputSource.TEXT_FIELD, false);
      }
      if (programmaticUpdate) return;
      if (correctionBlue == currentPreset.getCorrectionLevelBPerc()) {
        modifiedKeys.remove("LCCCorrectionLevelBPerc");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCCorrectionLevelBPerc");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for correction Level. It must be an integer between " + blueSlider.getMinimum() + " and " + blueSlider.getMaximum() + ".");
    }
  }

  /**
   * Vignetting level, 0 to 100 percent, as its slider keeps the default range.
   */
  private void updateVignetting(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempVignettingLevel = Integer.parseInt(vignettingField.getText());
          if (tempVignettingLevel < vignettingSlider.getMinimum() || tempVignettingLevel > vignettingSlider.getMaximum()) {
            vignettingField.setText(String.valueOf(vignettingLevel));
            throw new NumberFormatException();
          }
          vignettingLevel = tempVignettingLevel;
          vignettingSlider.setValue(vignettingLevel);
        }
        case SLIDER -> {
          vignettingLevel = vignettingSlider.getValue();
          vignettingField.setText(String.valueOf(vignettingLevel));
        }
      }
      if (programmaticUpdate) return;
      if (vignettingLevel == currentPreset.getVignettingCorrectionLevel()) {
        modifiedKeys.remove("LCCVignettingCorrectionLevel");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCVignettingCorrectionLevel");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for Vignetting Correction Level. It must be an integer between " + vignettingSlider.getMinimum() + " and " + vignettingSlider.getMaximum() + ".");
    }
  }

  /**
   * Noise reduction step, 0 to 6.
   */
  private void updateNoiseReduction(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempNoiseReduction = Integer.parseInt(noiseField.getText());
          if (tempNoiseReduction < noiseSlider.getMinimum() || tempNoiseReduction > noiseSlider.getMaximum()) {
            noiseField.setText(String.valueOf(noiseReduction));
            throw new NumberFormatException();
          }
          noiseReduction = tempNoiseReduction;
          noiseSlider.setValue(noiseReduction);
        }
        case SLIDER -> {
          noiseReduction = noiseSlider.getValue();
          noiseField.setText(String.valueOf(noiseReduction));
        }
      }
      if (programmaticUpdate) return;
      if (noiseReduction == currentPreset.getNoiseReduction()) {
        modifiedKeys.remove("LCCNoiseReduction");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCNoiseReduction");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Noise Reduction. It must be an integer between " + noiseSlider.getMinimum() + " and " + noiseSlider.getMaximum() + ".");
    }
  }

  /**
   * Horizontal blur, 0 to 128 pixels.
   */
  private void updateHorizontalBlur(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempBlur = Integer.parseInt(horizontalBlurField.getText());
          // Programmatic values skip the range check and go straight to the slider, which keeps
          // its own value within 0 to 128.
          if (!programmaticUpdate && (tempBlur < horizontalBlurSlider.getMinimum() || tempBlur > horizontalBlurSlider.getMaximum())) {
            horizontalBlurField.setText(String.valueOf(horizontalBlur));
            throw new NumberFormatException();
          }
          horizontalBlur = tempBlur;
          horizontalBlurSlider.setValue(horizontalBlur);
        }
        case SLIDER -> {
          horizontalBlur = horizontalBlurSlider.getValue();
          horizontalBlurField.setText(String.valueOf(horizontalBlur));
        }
      }
      if (programmaticUpdate) return;
      if (horizontalBlur == currentPreset.getHorizontalBlur()) {
        modifiedKeys.remove("LCCHorizontalBlur");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCHorizontalBlur");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Horizontal Blur. It must be an integer between " + horizontalBlurSlider.getMinimum() + " and " + horizontalBlurSlider.getMaximum() + ".");
    }
  }

  /**
   * Vertical blur, 0 to 128 pixels; programmatic values skip the range check as for the horizontal
   * blur.
   */
  private void updateVerticalBlur(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempBlur = Integer.parseInt(verticalBlurField.getText());
          if (!programmaticUpdate && (tempBlur < verticalBlurSlider.getMinimum() || tempBlur > verticalBlurSlider.getMaximum())) {
            verticalBlurField.setText(String.valueOf(verticalBlur));
            throw new NumberFormatException();
          }
          verticalBlur = tempBlur;
          verticalBlurSlider.setValue(verticalBlur);
        }
        case SLIDER -> {
          verticalBlur = verticalBlurSlider.getValue();
          verticalBlurField.setText(String.valueOf(verticalBlur));
        }
      }
      if (programmaticUpdate) return;
      if (verticalBlur == currentPreset.getVerticalBlur()) {
        modifiedKeys.remove("LCCVerticalBlur");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCVerticalBlur");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Vertical Blur. It must be an integer between " + verticalBlurSlider.getMinimum() + " and " + verticalBlurSlider.getMaximum() + ".");
    }
  }

  /**
   * Horizontal reference point, 0 to 100 percent along the long side.
   */
  final void updateHorizontalRef(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempHRef = Integer.parseInt(horizontalRefField.getText());
          if (tempHRef < horizontalRefSlider.getMinimum() || tempHRef > horizontalRefSlider.getMaximum()) {
            horizontalRefField.setText(String.valueOf(horizontalRef));
            throw new NumberFormatException();
          }
          horizontalRef = tempHRef;
          horizontalRefSlider.setValue(horizontalRef);
        }
        case SLIDER -> {
          horizontalRef = horizontalRefSlider.getValue();
          horizontalRefField.setText(String.valueOf(horizontalRef));
        }
      }
      if (programmaticUpdate) return;
      if (horizontalRef == currentPreset.getHorizontalRefPoint()) {
        modifiedKeys.remove("LCCHorizontalRefPoint");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCHorizontalRefPoint");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Horizontal Reference Point. It must be an integer between " + horizontalRefSlider.getMinimum() + " and " + horizontalRefSlider.getMaximum() + ".");
    }
  }

  /**
   * Vertical reference point, 0 to 100 percent along the short side.
   */
  final void updateVerticalRef(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempVRef = Integer.parseInt(verticalRefField.getText());
          if (tempVRef < verticalRefSlider.getMinimum() || tempVRef > verticalRefSlider.getMaximum()) {
            verticalRefField.setText(String.valueOf(verticalRef));
            throw new NumberFormatException();
          }
          verticalRef = tempVRef;
          verticalRefSlider.setValue(verticalRef);
        }
        case SLIDER -> {
          verticalRef = verticalRefSlider.getValue();
          verticalRefField.setText(String.valueOf(verticalRef));
        }
      }
      if (programmaticUpdate) return;
      if (verticalRef == currentPreset.getVerticalRefPoint()) {
        modifiedKeys.remove("LCCVerticalRefPoint");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCVerticalRefPoint");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Vertical Reference Point. It must be an integer between " + verticalRefSlider.getMinimum() + " and " + verticalRefSlider.getMaximum() + ".");
    }
  }

  /**
   * Reference radius, 0 to 100 percent; per the label's tooltip, 0 is the exact point and 100 half
   * the image diagonal.
   */
  final void updateRefRadius(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempRefRadius = Integer.parseInt(refRadiusField.getText());
          if (tempRefRadius < refRadiusSlider.getMinimum() || tempRefRadius > refRadiusSlider.getMaximum()) {
            refRadiusField.setText(String.valueOf(refRadius));
            throw new NumberFormatException();
          }
          refRadius = tempRefRadius;
          refRadiusSlider.setValue(refRadius);
        }
        case SLIDER -> {
          refRadius = refRadiusSlider.getValue();
          refRadiusField.setText(String.valueOf(refRadius));
        }
      }
      if (programmaticUpdate) return;
      if (refRadius == currentPreset.getRefPointRadius()) {
        modifiedKeys.remove("LCCRefPointRadius");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCRefPointRadius");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Reference Point Radius. It must be an integer between " + refRadiusSlider.getMinimum() + " and " + refRadiusSlider.getMaximum() + ".");
    }
  }

  /**
   * Reference gain, 0 to 300 percent. A user change to the gain also unchecks Auto Ref Point Gain,
   * so a manual gain overrides the automatic one; code that writes the gain sets
   * programmaticUpdate to avoid this.
   */
  final void updateRefGain(InputSource source) {
    try {
      switch (source) {
        case TEXT_FIELD -> {
          int tempRefGain = Integer.parseInt(refGainField.getText());
          if (tempRefGain < refGainSlider.getMinimum() || tempRefGain > refGainSlider.getMaximum()) {
            refGainField.setText(String.valueOf(refGain));
            throw new NumberFormatException();
          }
          refGain = tempRefGain;
          refGainSlider.setValue(refGain);
        }
        case SLIDER -> {
          refGain = refGainSlider.getValue();
          refGainField.setText(String.valueOf(refGain));
        }
      }
      if (programmaticUpdate) return;
      // Unchecking through updateAutoRefGain also compares the auto gain flag with the preset.
      autoRefGainCheck.setSelected(false);
      updateAutoRefGain();
      if (refGain == currentPreset.getRefPointGain()) {
        modifiedKeys.remove("LCCRefPointGain");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      } else {
        modifiedKeys.add("LCCRefPointGain");
        savePresetButton.setBackground(MODIFIED_COLOR);
      }
    } catch (NumberFormatException e) {
      showWarning("Invalid value for LCC Reference Point Gain. It must be an integer between " + refGainSlider.getMinimum() + " and " + refGainSlider.getMaximum() + ".");
    }
  }

  /**
   * Same steps as the reference mode combo listener in the constructor.
   */
  private void updateRefMode() {
    refMode = RefPointMode.cachedValues()[refModeCombo.getSelectedIndex()];
    UserPreferences.put("lcc.ref.point.mode", String.valueOf(refMode.ordinal()));
    if (refMode == RefPointMode.CUSTOM) {
      horizontalRefSlider.setEnabled(true);
      verticalRefSlider.setEnabled(true);
      refRadiusSlider.setEnabled(true);
      horizontalRefField.setEnabled(true);
      verticalRefField.setEnabled(true);
      refRadiusField.setEnabled(true);
    } else {
      horizontalRefSlider.setEnabled(false);
      verticalRefSlider.setEnabled(false);
      refRadiusSlider.setEnabled(false);
      horizontalRefField.setEnabled(false);
      verticalRefField.setEnabled(false);
      refRadiusField.setEnabled(false);
    }
    if (!programmaticUpdate) {
      if (refMode != currentPreset.getRefPointMode()) {
        modifiedKeys.add("LCCRefPointMode");
        savePresetButton.setBackground(MODIFIED_COLOR);
      } else {
        modifiedKeys.remove("LCCRefPointMode");
        if (modifiedKeys.isEmpty()) {
          savePresetButton.setBackground(renamePresetButton.getBackground());
        }
      }
    }
  }

  /**
   * Modal dialogs with no parent, centered on the screen; each blocks the calling thread until
   * closed.
   */
  private static void showError(String msg) {
    JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
  }

  private static void showInfo(String msg) {
    JOptionPane.showMessageDialog(null, msg, "Information", JOptionPane.INFORMATION_MESSAGE);
  }

  private static void showWarning(String msg) {
    JOptionPane.showMessageDialog(null, msg, "Warning", JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Opens the About dialog owned by mainFrame; it is the target of the Preferences action.
   */
  private static void showAbout() {
    var dialog = new AboutDialog(mainFrame);
    dialog.setVisible(true);
  }

  /**
   * Shows elapsed and estimated remaining time for file processing as hh:mm:ss. With 30 s elapsed
   * and 3 of 10 files done, the total is 30 × 10 / 3 = 100 s, so the label reads '00:00:30 /
   * 00:01:10'. While no file is done, remaining time stays 00:00:00, which also avoids dividing by
   * zero; hours are not wrapped.
   */
  private void updateFileElapsed() {
    long elapsedMillis = System.currentTimeMillis() - fileStartMillis;
    long elapsedSeconds = (elapsedMillis / 1000) % 60;
    long elapsedMinutes = (elapsedMillis / 60000) % 60;
    long elapsedHours = (elapsedMillis / 3600000);
    long remainingSeconds = 0;
    long remaininglMinutes = 0;
    long remainingHours = 0;
    if (fileProgressBar.getValue() != 0) {
      // Multiplying before dividing keeps the whole-millisecond precision: 30000 × 10 / 3 =
      // 100000.
      long estimatedTotal = (elapsedMillis * fileProgressBar.getMaximum()) / fileProgressBar.getValue();
      long remainingMillis = estimatedTotal - elapsedMillis;
      remainingSeconds = (remainingMillis / 1000) % 60;
      remaininglMinutes = (remainingMillis / 60000) % 60;
      remainingHours = (remainingMillis / 3600000);
    }
    fileElapsedLabel.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds, remainingHours, remaininglMinutes, remainingSeconds));
  }

  /**
   * Same estimate for composing, in megapixels: 40 s elapsed with 20 of 100 megapixels gives a 200
   * s total and '00:00:40 / 00:02:40'.
   */
  private void updateComposeElapsed() {
    long elapsedMillis = System.currentTimeMillis() - composeStartMillis;
    long elapsedSeconds = (elapsedMillis / 1000) % 60;
    long elapsedMinutes = (elapsedMillis / 60000) % 60;
    long elapsedHours = (elapsedMillis / 3600000);
    long remainingSeconds = 0;
    long remaininglMinutes = 0;
    long remainingHours = 0;
    if (composeProgressBar.getValue() != 0) {
      long estimatedTotal = (elapsedMillis * composeProgressBar.getMaximum()) / composeProgressBar.getValue();
      long remainingMillis = estimatedTotal - elapsedMillis;
      remainingSeconds = (remainingMillis / 1000) % 60;
      remaininglMinutes = (remainingMillis / 60000) % 60;
      remainingHours = (remainingMillis / 3600000);
    }
    composeElapsedLabel.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds, remainingHours, remaininglMinutes, remainingSeconds));
  }

  private void setFileCountLabel(int frames) {
    fileCountLabel.setText(frames + " files");
  }

  private void setMegapixelLabel(int megapixel) {
    megapixelLabel.setText(megapixel + " mpxl");
  }

  /**
   * The start time is recorded before the timer starts, so the first tick already measures from
   * it.
   */
  @Override
  public final void fileProcessingStarted() {
    fileStartMillis = System.currentTimeMillis();
    fileTimer.start();
  }

  @Override
  public final void composingStarted() {
    composeStartMillis = System.currentTimeMillis();
    composeTimer.start();
  }

  @Override
  public final void resetFileProgress() {
    fileProgressBar.setValue(0);
    setFileCountLabel(0);
    fileElapsedLabel.setText("00:00:00 / 00:00:00");
  }

  @Override
  public final void resetComposingProgress() {
    composeProgressBar.setValue(0);
    setMegapixelLabel(0);
    composeElapsedLabel.setText("00:00:00 / 00:00:00");
  }

  @Override
  public final void setFileProgressMaximum(int files) {
    fileProgressBar.setMaximum(files);
  }

  @Override
  public final void setComposingProgressMaximum(int megapixels) {
    composeProgressBar.setMaximum(megapixels);
  }

  @Override
  public final void setFileProgress(int frames) {
    fileProgressBar.setValue(frames);
    setFileCountLabel(frames);
  }

  @Override
  public final void setComposingProgress(int megapixels) {
    composeProgressBar.setValue(megapixels);
    setMegapixelLabel(megapixels);
  }

  // Advances by one file whatever delta is reported
  @Override
  public final void fileProcessed(int delta) {
    setFileProgress(fileProgressBar.getValue() + 1);
  }

  @Override
  public final void composingProgressed(int delta) {
    setComposingProgress(composeProgressBar.getValue() + delta);
  }

  @Override
  public final void fileProcessingFinished() {
    updateFileElapsed();
    fileTimer.stop();
  }

  @Override
  public final void composingFinished() {
    updateComposeElapsed();
    composeTimer.stop();
  }

  @Override
  public final void processingCompleted() {
    String infoMsg = "Processing completed!";
    showInfo(infoMsg);
    if (Desktop.isDesktopSupported() && openFolderCheck.isSelected()) {
      String path = FilenameUtils.getFullPathNoEndSeparator(sourcePaths[0]);
      try {
        Desktop.getDesktop().open(new File(path));
      } catch (IOException e) {
        showError("Unable to open folder: " + e.getMessage());
      }
    }
    executeButton.setEnabled(true);
  }

  /**
   * Same auto gain write-back as inside the Execute handler: read 'lccAutoGain' as a factor, turn
   * it into a truncated percent, clamp it to the slider range with a warning, and set it under
   * programmaticUpdate.
   */
  private void applyAutoGain(Properties props) {
    if (props != null && autoRefGain) {
      String gainStr = props.getProperty("lccAutoGain");
      if (gainStr != null && !gainStr.isEmpty()) {
        int autoGain = (int) (Double.parseDouble(gainStr) * 100);
        int min = refGainSlider.getMinimum();
        int max = refGainSlider.getMaximum();
        if (autoGain < min) {
          showWarning("LCC Auto Gain value turned out to be too low (" + autoGain + "%). "
              + "Probably the image and/or its LCC are overexposed. "
              + "That out of range gain has been applied to the image anyway, "
              + "but the slider setting could only be set to the minimum selectable value (" + min + "%).");
          autoGain = min;
        } else if (autoGain > max) {
          showWarning("LCC Auto Gain value turned out to be too high (" + autoGain + "%). "
              + "Probably the image and/or its LCC are underexposed. "
              + "That out of range gain has been applied to the image anyway, "
              + "but the slider setting could only be set to the maximum selectable value (" + max + "%).");
          autoGain = max;
        }
        programmaticUpdate = true;
        refGainField.setText(String.valueOf(autoGain));
        updateRefGain(InputSource.TEXT_FIELD);
        programmaticUpdate = false;
      }
    }
  }

  // Builds the component tree of the main window
  private void buildUi() {
    // panel1 stacks five rows, top to bottom the operation area, source, LCC settings, activity
    // bars and buttons; the row arguments of GridConstraints, not the order of the add calls, fix
    // these positions.
    rootPanel = new JPanel();
    rootPanel.setLayout(new BorderLayout(10, 10));
    var panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(5, 1, new Insets(15, 15, 15, 15), -1, -1));
    panel1.setEnabled(true);
    rootPanel.add(panel1, BorderLayout.CENTER);
    var panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(2, 1, new Insets(0, 5, 5, 15), -1, -1));
    panel1.add(panel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    var panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
    panel2.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(435, 11), null, 0, false));
    // Activity grid: label, bar, counter and time text for files in row 0 and for composing in row
    // 1.
    fileProgressLabel = new JLabel();
    fileProgressLabel.setText("Processing files:");
    panel3.add(fileProgressLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    fileProgressBar = new JProgressBar();
    panel3.add(fileProgressBar, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    composeProgressLabel = new JLabel();
    composeProgressLabel.setText("Composing files:");
    panel3.add(composeProgressLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    composeProgressBar = new JProgressBar();
    panel3.add(composeProgressBar, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    fileCountLabel = new JLabel();
    fileCountLabel.setText("files");
    panel3.add(fileCountLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    megapixelLabel = new JLabel();
    megapixelLabel.setText("mpxl");
    panel3.add(megapixelLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    fileElapsedLabel = new JLabel();
    fileElapsedLabel.setText("00:00:00 / 00:00:00");
    panel3.add(fileElapsedLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    composeElapsedLabel = new JLabel();
    composeElapsedLabel.setText("00:00:00 / 00:00:00");
    panel3.add(composeElapsedLabel, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final var label1 = new JLabel();
    Font label1Font = deriveFont(null, -1, 16, label1.getFont());
    if (label1Font != null) label1.setFont(label1Font);
    label1.setForeground(new Color(-1731765));
    label1.setText("Activity");
    panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    var panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    executeButton = new JButton();
    executeButton.setText("Execute");
    panel4.add(executeButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 1, null, null, null, 0, false));
    exitButton = new JButton();
    exitButton.setText("Exit");
    panel4.add(exitButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
    var panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, new Dimension(1035, 97), null, 0, false));
    panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    var panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel5.add(panel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    // The button text is later replaced by updateOperationControls and setMultiFileMode.
    selectSourceButton = new JButton();
    selectSourceButton.setText("Select Source Folder");
    selectSourceButton.setVerticalAlignment(0);
    panel6.add(selectSourceButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(183, 26), null, 1, false));
    sourcePathLabel = new JLabel();
    sourcePathLabel.setAutoscrolls(false);
    sourcePathLabel.setHorizontalAlignment(10);
    sourcePathLabel.setHorizontalTextPosition(11);
    sourcePathLabel.setText("<chose source folder>");
    // Fixed 800-pixel width, the width elideText measures when shortening a long source path.
    panel6.add(sourcePathLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(800, -1), new Dimension(800, 17), new Dimension(800, -1), 0, false));
    openFolderCheck = new JCheckBox();
    openFolderCheck.setText("Open folder when finished processing");
    panel6.add(openFolderCheck, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    final Spacer spacer1 = new Spacer();
    panel6.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    final var label2 = new JLabel();
    Font label2Font = deriveFont(null, -1, 16, label2.getFont());
    if (label2Font != null) label2.setFont(label2Font);
    label2.setForeground(new Color(-1731765));
    label2.setText("Source");
    panel5.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    var panel7 = new JPanel();
    panel7.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    var panel8 = new JPanel();
    panel8.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel7.add(panel8, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final var label3 = new JLabel();
    label3.setForeground(new Color(-1731765));
    label3.setText("Operation");
    panel8.add(label3, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    // Averaging starts selected to match the initial operation field.
    radioFrameAverage = new JRadioButton();
    radioFrameAverage.setSelected(true);
    radioFrameAverage.setText("Frame-Average");
    radioFrameAverage.setToolTipText("Averaging frames smoothes transitions and reduce noise");
    panel8.add(radioFrameAverage, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    radioFrameMedian = new JRadioButton();
    radioFrameMedian.setText("Frame-Median");
    radioFrameMedian.setToolTipText("Median smoothes transitions and remove moving objects");
    panel8.add(radioFrameMedian, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    radioBatchImageLcc = new JRadioButton();
    radioBatchImageLcc.setText("Batch: Image + LCC");
    radioBatchImageLcc.setToolTipText("<html>Apply LCC to images. Image are sorted alphabetically by file name.<br>Each LCCs in the source folder must follow its corresponding images.</html>");
    panel8.add(radioBatchImageLcc, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    radioBatchLccImage = new JRadioButton();
    radioBatchLccImage.setText("Batch: LCC + Image");
    radioBatchLccImage.setToolTipText("<html>Apply LCC to images. Image are sorted alphabetically by file name.<br>Each LCCs in the source folder must precede its corresponding images.</html>");
    panel8.add(radioBatchLccImage, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    radioBatchSingleLcc = new JRadioButton();
    radioBatchSingleLcc.setText("Batch: Single LCC");
    radioBatchSingleLcc.setToolTipText("<html>Apply a single LCC to a series of images.</html>");
    panel8.add(radioBatchSingleLcc, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    radioSingleImageLcc = new JRadioButton();
    radioSingleImageLcc.setText("Single: Image + LCC");
    panel8.add(radioSingleImageLcc, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    var panel9 = new JPanel();
    panel9.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel7.add(panel9, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel9.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final var label4 = new JLabel();
    label4.setForeground(new Color(-1731765));
    label4.setText("File Type");
    panel9.add(label4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 17), null, 0, false));
    // 3FR starts selected to match the initial fileExtension; FFF is disabled, so the window
    // offers only 3FR.
    radio3fr = new JRadioButton();
    radio3fr.setSelected(true);
    radio3fr.setText("3FR");
    radio3fr.setToolTipText("Hasselblad 3FR RAW file");
    panel9.add(radio3fr, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 25), null, 1, false));
    radioFff = new JRadioButton();
    radioFff.setEnabled(false);
    radioFff.setText("FFF");
    radioFff.setToolTipText("Hasselblad FFF RAW file");
    panel9.add(radioFff, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 25), null, 1, false));
    var panel10 = new JPanel();
    panel10.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel7.add(panel10, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel10.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    frameWeightLabel = new JLabel();
    frameWeightLabel.setForeground(new Color(-1731765));
    frameWeightLabel.setText("Frame Weight Shaping");
    frameWeightLabel.setToolTipText("<html>The greater the value the more weight will be given<br>\nto the central frames of the series in the composition.<br>\nThis can help smooth some gaps out on slow moving objects<br>\nlike clouds.<br>\nNOTE: more effective on frame-average than on frame-median.</html>");
    panel10.add(frameWeightLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 17), null, 0, false));
    // Shaping runs 0 to 16, and the maximum enters the bias formula, so changing it changes every
    // bias; the starting value of 2 is replaced when the constructor seeds the default.
    shapingSlider = new JSlider();
    shapingSlider.setMajorTickSpacing(2);
    shapingSlider.setMaximum(16);
    shapingSlider.setMinimum(0);
    shapingSlider.setMinorTickSpacing(2);
    shapingSlider.setSnapToTicks(true);
    shapingSlider.setValue(2);
    panel10.add(shapingSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, 25), null, 1, false));
    shapingField = new JTextField();
    panel10.add(shapingField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    // Peak keeps the default maximum of 100 with a minimum of 1.
    peakSlider = new JSlider();
    peakSlider.setMinimum(1);
    peakSlider.setMinorTickSpacing(1);
    peakSlider.setSnapToTicks(true);
    panel10.add(peakSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, 25), null, 1, false));
    peakField = new JTextField();
    panel10.add(peakField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    final var label5 = new JLabel();
    label5.setText("Shape:");
    label5.setToolTipText("<html>Controls the curvature of the shaping function.<br>\nThe live graph on the right shows the current shape.</html>");
    panel10.add(label5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    minWeightLabel = new JLabel();
    minWeightLabel.setText("Min Weight (%):");
    minWeightLabel.setToolTipText("<html>Sets the minimum weight in percentage that will be<br>\ngiven to the frames. The live graph on the right shows the<br>\ncurrent shape.</html>\n");
    panel10.add(minWeightLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    invertCheck = new JCheckBox();
    invertCheck.setText("Invert");
    invertCheck.setToolTipText("<html>Inverts the weight shaping function. The live<br>\ngraph on the right shows the current shape.</html>");
    panel10.add(invertCheck, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 25), null, 0, false));
    // The graph created in the constructor sits beside the shaping controls.
    panel7.add(shapingGraph, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, 0, null, new Dimension(100, 67), null, 0, false));
    var panel11 = new JPanel();
    panel11.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    panel7.add(panel11, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    alignFramesCheck = new JCheckBox();
    alignFramesCheck.setText("Align frames (beta)");
    alignFramesCheck.setToolTipText("<html>\nTries to align frames. Maximum supported misalignment <br>is currently 16px. It is not intended for hand-held <br>frame-averaging. A tripod is still needed. <br>Reccomandation: if indoubt, try first without <br>frame alignement, check results, then try with <br>frame alignment if necessary.\n</html>");
    panel11.add(alignFramesCheck, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
    var panel12 = new JPanel();
    panel12.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
    panel1.add(panel12, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel12.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    var panel13 = new JPanel();
    panel13.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 5, 0), -1, -1));
    panel12.add(panel13, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    selectLccButton = new JButton();
    selectLccButton.setHorizontalAlignment(0);
    selectLccButton.setText("Select LCC File");
    panel13.add(selectLccButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(120, 26), null, 1, false));
    lccPathLabel = new JLabel();
    lccPathLabel.setHorizontalAlignment(10);
    lccPathLabel.setText("<chose LCC file>");
    // Fixed 735-pixel width used by elideText for the LCC path.
    panel13.add(lccPathLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(735, -1), new Dimension(735, 17), new Dimension(735, -1), 0, false));
    clearLccButton = new JButton();
    clearLccButton.setText("Clear LCC file");
    clearLccButton.setToolTipText("Deselects the LCC file so that the process can run without LCC correction.");
    panel13.add(clearLccButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, new Dimension(118, 26), null, 0, false));
    final var label6 = new JLabel();
    Font label6Font = deriveFont(null, -1, 16, label6.getFont());
    if (label6Font != null) label6.setFont(label6Font);
    label6.setForeground(new Color(-1731765));
    label6.setText("LCC / Flat-Field");
    panel12.add(label6, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    var panel14 = new JPanel();
    panel14.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
    panel12.add(panel14, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    final var label7 = new JLabel();
    label7.setText("LCC Preset:");
    label7.setToolTipText("<html>Some presets are available here for the<br>different LCC correction use cases</html>");
    panel14.add(label7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, 17), null, 1, false));
    deletePresetButton = new JButton();
    deletePresetButton.setText("Delete");
    panel14.add(deletePresetButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, new Dimension(80, -1), new Dimension(80, -1), null, 0, false));
    renamePresetButton = new JButton();
    renamePresetButton.setText("Rename");
    panel14.add(renamePresetButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, new Dimension(80, -1), new Dimension(80, -1), null, 0, false));
    savePresetButton = new JButton();
    savePresetButton.setText("Save");
    panel14.add(savePresetButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, new Dimension(80, -1), new Dimension(80, -1), null, 0, false));
    // Filled and given its listener by the constructor once presets are loaded.
    presetCombo = new JComboBox();
    panel14.add(presetCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(650, -1), null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    panel12.add(spacer2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, new Dimension(14, 53), null, 0, false));
    tabs = new JTabbedPane();
    panel12.add(tabs, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    var panel15 = new JPanel();
    panel15.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
    tabs.addTab("Structural", panel15);
    var panel16 = new JPanel();
    panel16.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel15.add(panel16, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel16.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    horizontalBlurLabel = new JLabel();
    horizontalBlurLabel.setText("Blur - Long Side (px):");
    horizontalBlurLabel.setToolTipText("<html>Sets the radius of LCC blur along the long side of the frame.<br>Increasing it will reduce the noise in the final image,<br>but it will reduce the effectiveness of some structural issue corrections.<br>For PDAF banding it is safe to set it to 16 to reduce noise and still<br>correct the banding very effectively.</html>");
    panel16.add(horizontalBlurLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Blur sliders run 0 to 128; their starting values are replaced by applyPreset.
    horizontalBlurSlider = new JSlider();
    horizontalBlurSlider.setMajorTickSpacing(8);
    horizontalBlurSlider.setMaximum(128);
    horizontalBlurSlider.setMinorTickSpacing(1);
    horizontalBlurSlider.setPaintTicks(false);
    horizontalBlurSlider.setSnapToTicks(true);
    horizontalBlurSlider.setValue(0);
    panel16.add(horizontalBlurSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    horizontalBlurField = new JTextField();
    panel16.add(horizontalBlurField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    verticalBlurLabel = new JLabel();
    verticalBlurLabel.setText("Blur - Short Side (px):");
    verticalBlurLabel.setToolTipText("<html>Sets the radius of LCC blur along the short side of the frame.<br>Increasing it will reduce the noise in the final image,<br>but it will reduce the effectiveness of the banding issue correction.<br>For PDAF banding set it to 0 to reduce banding very effectively</html>");
    panel16.add(verticalBlurLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    verticalBlurSlider = new JSlider();
    verticalBlurSlider.setMajorTickSpacing(8);
    verticalBlurSlider.setMaximum(128);
    verticalBlurSlider.setMinorTickSpacing(1);
    verticalBlurSlider.setSnapToTicks(true);
    verticalBlurSlider.setValue(0);
    panel16.add(verticalBlurSlider, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    verticalBlurField = new JTextField();
    panel16.add(verticalBlurField, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    noiseLabel = new JLabel();
    noiseLabel.setText("Noise Reduction:");
    noiseLabel.setToolTipText("<html>Applies a bilateral noise reduction to the final image.<br>\nThe noise reduction is inversely proportional to the vignetting<br>\nin the original image. So, the zones where more vignetting has<br>\nbeen recovered by the LCC correction receive more noise reduction.<br>\nThis will slow down the processing by a significative amount.\n</html>");
    panel16.add(noiseLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Noise reduction runs 0 to 6.
    noiseSlider = new JSlider();
    noiseSlider.setMajorTickSpacing(1);
    noiseSlider.setMaximum(6);
    noiseSlider.setMinorTickSpacing(1);
    noiseSlider.setSnapToTicks(true);
    noiseSlider.setToolTipText("");
    noiseSlider.setValue(0);
    panel16.add(noiseSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    noiseField = new JTextField();
    panel16.add(noiseField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    final Spacer spacer3 = new Spacer();
    panel16.add(spacer3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 5), null, null, 0, false));
    structuralCheck = new JCheckBox();
    structuralCheck.setText("Fix structural issues");
    structuralCheck.setToolTipText("<html>Corrects small structural issues like PDAF banding,<br>\nsensor tiling and small dust spots. It does not affect<br>\nvignetting nor color casts, which are controlled by their own tabs.</html>");
    panel16.add(structuralCheck, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 26), null, 1, false));
    var panel17 = new JPanel();
    panel17.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
    tabs.addTab("Color", panel17);
    var panel18 = new JPanel();
    panel18.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel17.add(panel18, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel18.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    redLabel = new JLabel();
    redLabel.setText("Correction Level R (%):");
    redLabel.setToolTipText("<html>Sets the amount of color cast correction to be applied in the red channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
    panel18.add(redLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Channel sliders run 0 to 200 percent.
    redSlider = new JSlider();
    redSlider.setMajorTickSpacing(10);
    redSlider.setMaximum(200);
    redSlider.setMinorTickSpacing(1);
    redSlider.setSnapToTicks(true);
    redSlider.setToolTipText("");
    redSlider.setValue(100);
    panel18.add(redSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    correctionRedField = new JTextField();
    correctionRedField.setText("");
    panel18.add(correctionRedField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    final var label8 = new JLabel();
    label8.setText("Correction Level B (%):");
    label8.setToolTipText("<html>Sets the amount of color cast correction to be applied in the blue channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
    panel18.add(label8, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    greenSlider = new JSlider();
    greenSlider.setMajorTickSpacing(10);
    greenSlider.setMaximum(200);
    greenSlider.setMinorTickSpacing(1);
    greenSlider.setSnapToTicks(true);
    greenSlider.setToolTipText("");
    greenSlider.setValue(100);
    panel18.add(greenSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    final var label9 = new JLabel();
    label9.setText("Correction Level G (%):");
    label9.setToolTipText("<html>Sets the amount of color cast correction to be applied in the green channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
    panel18.add(label9, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    blueSlider = new JSlider();
    blueSlider.setMajorTickSpacing(10);
    blueSlider.setMaximum(200);
    blueSlider.setMinorTickSpacing(1);
    blueSlider.setSnapToTicks(true);
    blueSlider.setToolTipText("");
    blueSlider.setValue(100);
    panel18.add(blueSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    greenField = new JTextField();
    panel18.add(greenField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    blueField = new JTextField();
    panel18.add(blueField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    // Align Channels starts checked; applyPreset later sets it from the preset.
    alignChannelsCheck = new JCheckBox();
    alignChannelsCheck.setSelected(true);
    alignChannelsCheck.setText("Align Channels");
    alignChannelsCheck.setToolTipText("Keeps the correction level of three color channels aligned.");
    panel18.add(alignChannelsCheck, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    var panel19 = new JPanel();
    panel19.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
    tabs.addTab("Light Falloff", panel19);
    var panel20 = new JPanel();
    panel20.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel19.add(panel20, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel20.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    vignettingLabel = new JLabel();
    vignettingLabel.setText("Correction Level (%):");
    vignettingLabel.setToolTipText("<html>Sets the amount of vignetting (light fall-off) correction.<br>\n0% leaves the vignetting untouched, 100% fully corrects it.<br>\nIt does not affect color casts nor structural issues.</html>");
    panel20.add(vignettingLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Vignetting keeps the default range of 0 to 100.
    vignettingSlider = new JSlider();
    vignettingSlider.setMajorTickSpacing(10);
    vignettingSlider.setMinorTickSpacing(1);
    vignettingSlider.setSnapToTicks(true);
    vignettingSlider.setValue(100);
    panel20.add(vignettingSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    vignettingField = new JTextField();
    panel20.add(vignettingField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    var panel21 = new JPanel();
    panel21.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
    tabs.addTab("Reference", panel21);
    var panel22 = new JPanel();
    panel22.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel21.add(panel22, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel22.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final var label10 = new JLabel();
    label10.setText("Ref Point - Long Side (%):");
    label10.setToolTipText("<html>The flat-field correction needs a reference point in the LCC file to normalize the levels.<br>\nNormally, the LCC center (50%, 50%) works. It may not work if this specific point contains anomalies<br>\n(eg. banding or CA). In such cases, you can move the point around the LCC image.<br>\nTry to pick-up a point outside the degraded shifted area, ideally as close to the lens center as possible.</html>");
    panel22.add(label10, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Reference position and radius sliders keep the default range of 0 to 100.
    horizontalRefSlider = new JSlider();
    horizontalRefSlider.setMajorTickSpacing(10);
    horizontalRefSlider.setMinorTickSpacing(1);
    horizontalRefSlider.setSnapToTicks(true);
    panel22.add(horizontalRefSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    horizontalRefField = new JTextField();
    panel22.add(horizontalRefField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    final var label11 = new JLabel();
    label11.setText("Ref Point - Short Side (%):");
    label11.setToolTipText("<html>The flat-field correction needs a reference point in the LCC file to normalize the levels.<br>\nNormally, the LCC center (50%, 50%) works. It may not work if this specific point contains anomalies<br>\n(eg. banding or CA). In such cases, you can move the point around the LCC image.<br>\nTry to pick-up a point outside the degraded shifted area, ideally as close to the lens center as possible.</html>");
    panel22.add(label11, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    verticalRefSlider = new JSlider();
    verticalRefSlider.setMajorTickSpacing(10);
    verticalRefSlider.setMinorTickSpacing(1);
    verticalRefSlider.setSnapToTicks(true);
    panel22.add(verticalRefSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    verticalRefField = new JTextField();
    panel22.add(verticalRefField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    refModeLabel = new JLabel();
    refModeLabel.setText("Ref Point Mode:");
    refModeLabel.setToolTipText("<html>\n<ul>\n  <li>Average: average of the full LCC image. It may result<br>\nin wrong correction if the LCC contais a lot of CA.<br></li>\n<li>Custom: single point or an area, selected by Ref Points and Radius.</li></html>");
    panel22.add(refModeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Entries follow RefPointMode order, because the selected index is used as the enum position.
    refModeCombo = new JComboBox();
    var defaultComboBoxModel1 = new DefaultComboBoxModel();
    defaultComboBoxModel1.addElement("Average");
    defaultComboBoxModel1.addElement("Custom Selection");
    refModeCombo.setModel(defaultComboBoxModel1);
    refModeCombo.setToolTipText("");
    panel22.add(refModeCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
    refRadiusLabel = new JLabel();
    refRadiusLabel.setText("Ref Point Radius (%):");
    refRadiusLabel.setToolTipText("<html>Set the radius of the LCC area around the selected<br>\nRef Point to be averaged for LCC correction.<br>\nA value of 0 means the exact selected Ref Point.<br>\n100 corresponds to half of the image diagonal</html>");
    panel22.add(refRadiusLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    refRadiusSlider = new JSlider();
    refRadiusSlider.setMajorTickSpacing(10);
    refRadiusSlider.setMinorTickSpacing(1);
    refRadiusSlider.setSnapToTicks(true);
    panel22.add(refRadiusSlider, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    refRadiusField = new JTextField();
    panel22.add(refRadiusField, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    refGainLabel = new JLabel();
    refGainLabel.setText("Ref Point Gain (%):");
    refGainLabel.setToolTipText("<html>Increases the overall gain of the LCC ref point. This will increase the brightness<br>\nof the final image. Useful in presence of highly degraded LCC where even clipping<br>\nmay occur to the final image.</html>");
    panel22.add(refGainLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Gain runs 0 to 300 percent; auto gain results outside this range are clamped for display.
    refGainSlider = new JSlider();
    refGainSlider.setMajorTickSpacing(10);
    refGainSlider.setMaximum(300);
    refGainSlider.setMinorTickSpacing(1);
    refGainSlider.setSnapToTicks(true);
    refGainSlider.setValue(100);
    panel22.add(refGainSlider, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    refGainField = new JTextField();
    panel22.add(refGainField, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    autoRefGainCheck = new JCheckBox();
    autoRefGainCheck.setText("Auto Ref Point Gain");
    autoRefGainCheck.setToolTipText("<html>Avoid pink cast on normalized clipped highlights<br>\nby automatically adjusting the LCC refpoint gain so it<br>\nkeeps them, and the rest of image as well, at their original<br>\nbrightness levels.</html>");
    panel22.add(autoRefGainCheck, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    var panel23 = new JPanel();
    panel23.setLayout(new GridLayoutManager(1, 1, new Insets(5, 0, 0, 0), -1, -1));
    tabs.addTab("Thresholds", panel23);
    var panel24 = new JPanel();
    panel24.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
    panel23.add(panel24, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
    panel24.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    minThresholdLabel = new JLabel();
    minThresholdLabel.setText("Min Threshold:");
    minThresholdLabel.setToolTipText("<html>Sets the minimum value of the LCC to be considered for correction (0-65535)<br>Normally Hasselblad RAW files have a black level set to 4096.</html>");
    panel24.add(minThresholdLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    // Both thresholds cover 0 to 65535.
    minThresholdSlider = new JSlider();
    minThresholdSlider.setMajorTickSpacing(10);
    minThresholdSlider.setMaximum(65535);
    minThresholdSlider.setMinorTickSpacing(1);
    minThresholdSlider.setSnapToTicks(true);
    minThresholdSlider.setToolTipText("Minimum LCC value to be takein in consideration for the correction (% in respect to 0).");
    minThresholdSlider.setValue(4096);
    panel24.add(minThresholdSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    minThresholdField = new JTextField();
    minThresholdField.setText("");
    panel24.add(minThresholdField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    saturationLabel = new JLabel();
    saturationLabel.setText("Saturation Threshold:");
    saturationLabel.setToolTipText("<html>Sets the maximum value of the LCC to be considered for correction (0-65535)<br>Normally Hasselblad RAW files have a maximum pixel level set to 65535.</html>");
    panel24.add(saturationLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
    saturationSlider = new JSlider();
    saturationSlider.setMajorTickSpacing(10);
    saturationSlider.setMaximum(65535);
    saturationSlider.setMinimum(0);
    saturationSlider.setMinorTickSpacing(1);
    saturationSlider.setPaintLabels(false);
    saturationSlider.setPaintTicks(false);
    saturationSlider.setPaintTrack(true);
    saturationSlider.setSnapToTicks(true);
    saturationSlider.setToolTipText("Maximum LCC value to be takein in consideration for the correction (% in respect maximum).");
    saturationSlider.setValue(65535);
    panel24.add(saturationSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(160, -1), null, 0, false));
    saturationField = new JTextField();
    saturationField.setText("");
    panel24.add(saturationField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(10, -1), null, 0, false));
    final Spacer spacer4 = new Spacer();
    panel12.add(spacer4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final Spacer spacer5 = new Spacer();
    panel12.add(spacer5, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 5), null, null, 0, false));
    // The six operation radios are mutually exclusive, as are the two file type radios.
    final var buttonGroup1 = new ButtonGroup();
    buttonGroup1.add(radioFrameAverage);
    buttonGroup1.add(radioFrameMedian);
    buttonGroup1.add(radioBatchImageLcc);
    buttonGroup1.add(radioBatchLccImage);
    buttonGroup1.add(radioBatchSingleLcc);
    buttonGroup1.add(radioSingleImageLcc);
    final var buttonGroup2 = new ButtonGroup();
    buttonGroup2.add(radio3fr);
    buttonGroup2.add(radioFff);
  }

  /**
   * Builds a 16-point font from the current font's name and style, or returns null when there is
   * no current font. macOS creates the font directly, other systems ask StyleContext for it, and
   * the result is wrapped as a FontUIResource unless it already is one.
   */
  private static Font deriveFont(String fontName, int fontStyle, int fontSize, Font currentFont) {
    if (currentFont == null) return null;
    String resultName = currentFont.getName();
    var font = new Font(resultName, currentFont.getStyle(), 16);
    var isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
    Font fontWithFallback = isMac
        ? new Font(font.getFamily(), font.getStyle(), font.getSize())
        : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
    return fontWithFallback instanceof FontUIResource
        ? fontWithFallback
        : new FontUIResource(fontWithFallback);
  }

  /**
   * Content pane that main installs on mainFrame.
   */
  private JComponent rootComponent() {
    return rootPanel;
  }
}
