package com.jalvifen.hbcomposer;

import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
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
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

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
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

import org.apache.commons.io.FilenameUtils;

/**
 * Implement Hasselblad 3FR file averaging
 */
public class HBComposer implements ProgressListener
{
	private static final int DEFAULT_MIN_INDEX = 0;
	
	// Shaping Function
	private static final int DEFAULT_PEAK_PERCENT = 50;
	/**
	 * Starting state of both the invert check box and invertShaping; both are set from this one
	 * constant, so the box and the value sent to the strategy agree before any click.
	 */
	private static final boolean DEFAULT_INVERT_SHAPING = false;
	private static final boolean DEFAULT_FLAG_ON = true;
	private static final int DEFAULT_ZERO_FLOOR = 0;
	
	/**
	 * Top of the min-threshold and saturation slider ranges, and the initial saturation threshold;
	 * 65535 is the largest unsigned 16-bit sample, so the default saturation sits at the very top
	 * of that range.
	 */
	private static final int MAX_LCC_VALUE = 65535;
	
	/**
	 * Initial lccMaxGain, in percent on the max gain slider's 0..1000 range; Reset LCC also writes
	 * 100.
	 */
	private static final int DEFAULT_GAIN_PERCENT = 100;
	private static final int DEFAULT_REF_GAIN_PERCENT = 100;
	/**
	 * Initial red and blue correction levels in percent, on sliders that run 0..200; green has its
	 * own constant.
	 */
	private static final int DEFAULT_CORRECTION_PERCENT = 100;
	/**
	 * Initial green correction level; it equals the red/blue constant, so the three channels start
	 * aligned.
	 */
	private static final int DEFAULT_CORRECTION_G_PERCENT = 100;
	/**
	 * Initial lower LCC threshold, the bottom of the 0..65535 min threshold slider.
	 */
	private static final int DEFAULT_LCC_MIN = 0;
	/**
	 * Initial noise reduction step on the 0..6 slider; Reset LCC writes 0 in both structural and
	 * full mode.
	 */
	private static final int DEFAULT_NOISE_REDUCTION = 0;
	/**
	 * Initial long-side blur radius in pixels; it matches the 16 that Reset LCC writes when
	 * structural-only is off.
	 */
	private static final int DEFAULT_HORIZONTAL_BLUR = 16;
	/**
	 * Initial short-side blur radius; Reset LCC writes 0 for it when structural-only is off.
	 */
	private static final int DEFAULT_VERTICAL_BLUR = 0;
	/**
	 * Initial median multithread threshold; the stored value replaces it at startup and the
	 * performance reset sets it to 32.
	 */
	private static final int DEFAULT_MEDIAN_THRESHOLD = 0;
	/**
	 * Initial shaping slider position; both the Execute handler and the graph map position 0 to
	 * factor 1.
	 */
	private static final int DEFAULT_SHAPING_FACTOR = 0;
	
	private static final int STRUCTURAL_HORIZONTAL_BLUR = 64;
	private static final int STRUCTURAL_VERTICAL_BLUR = 64;
	
	/**
	 * Raised minimum of the long-side blur slider while structural-only is toggled on; Reset LCC
	 * then writes 64, which fits inside the raised range of 32..128.
	 */
	private static final int STRUCTURAL_MIN_BLUR_LONG = 32;
	/**
	 * Raised minimum for the short-side blur slider; turning structural-only off lowers both
	 * minimums back to 0.
	 */
	private static final int STRUCTURAL_MIN_BLUR_SHORT = 32;
	
	/**
	 * Initial structural-only flag; the constructor replaces it with the stored check box state.
	 */
	private static final boolean DEFAULT_STRUCTURAL_ONLY = true;
	
	/**
	 * Initial reference point position along the long side, in percent on the 0..100 slider; 50 is
	 * the middle of the frame.
	 */
	private static final int DEFAULT_REF_HORIZONTAL = 50;
	/**
	 * Initial short-side reference position in percent; Reset LCC writes the same 50.
	 */
	private static final int DEFAULT_REF_VERTICAL = 50;
	/**
	 * Initial averaging radius around the reference point, in percent on the 0..100 slider.
	 */
	private static final int DEFAULT_REF_RADIUS = 50;
	/**
	 * Initial reference gain in percent on the 0..300 slider; 100 is also the value the automatic
	 * gain reset writes into the field.
	 */
	private static final int DEFAULT_REF_GAIN = 100;
	/**
	 * Initial automatic reference gain flag. While it is on, the gain field is reset to 100 and
	 * the gain reported after a run replaces that value.
	 */
	private static final boolean DEFAULT_AUTO_REF_GAIN = true;
	/**
	 * Default reference mode. Reset LCC selects the combo entry whose index equals this constant's
	 * ordinal, so the combo items must be listed in RefPointMode's order.
	 */
	private static final RefPointMode DEFAULT_REF_POINT_MODE = RefPointMode.AVERAGE;
	
	/**
	 * Tooltip display time of 60000 ms, that is 60 seconds, so the long multi-line HTML tooltips
	 * stay on screen long enough to read.
	 */
	private static final int DISMISS_DELAY_MS = 60000;
	
	/**
	 * True while code, not the user, changes a control. updateRefGain reads it to decide whether a
	 * gain edit should clear the automatic gain box, and each block that sets it true clears it
	 * again afterwards.
	 */
	private boolean updatingControls;
	/**
	 * Root panel built by initComponents; main installs it as the frame's content pane.
	 */
	private JPanel contentPane;
	private JRadioButton fileType3frRadio;
	private JRadioButton fileTypeFffRadio;
	private JRadioButton frameAverageRadio;
	private JRadioButton frameMedianRadio;
	private JRadioButton spareRadio1;
	private JRadioButton spareRadio2;
	private JRadioButton spareRadio3;
	private JRadioButton spareRadio4;
	private JRadioButton spareRadio5;
	private JRadioButton spareRadio6;
	private JRadioButton spareRadio7;
	private JRadioButton spareRadio8;
	/**
	 * Counts processed files. setFileTotal sets its maximum, and its value drives the
	 * remaining-time estimate in updateFileElapsed.
	 */
	private JProgressBar fileProgressBar;
	/**
	 * Counts megapixels composed. setMpxlTotal sets its maximum and addMpxlProgress advances it by
	 * a given delta.
	 */
	private JProgressBar mpxlProgressBar;
	private JButton selectSourceButton;
	private JLabel processingFilesLabel;
	private JLabel composingFilesLabel;
	private JButton executeButton;
	private JLabel sourceLabel;
	private JLabel filesCountLabel;
	private JLabel mpxlCountLabel;
	private JButton exitButton;
	private JLabel fileTimeLabel;
	private JLabel mpxlTimeLabel;
	/**
	 * The four performance fields accept any integer from 0 upward and store the value under their
	 * own key. The batch and single-image modes disable them.
	 */
	private JTextField averageBucketSizeField;
	private JTextField averageThresholdField;
	private JTextField medianBucketSizeField;
	private JTextField medianThresholdField;
	private JButton resetPerformanceButton;
	private JCheckBox openFolderCheckBox;
	private JButton selectLccButton;
	private JButton clearLccButton;
	private JLabel lccPathLabel;
	/**
	 * Unlike most controls, these text fields are package-private, so other classes in the same
	 * package can reach them directly. They start empty and the constructor fills them from
	 * Settings.
	 */
	JTextField lccMinField;
	JTextField lccSaturationField;
	JTextField correctionRField;
	JTextField lccMaxGainField;
	private JButton resetLccButton;
	private JLabel minThresholdLabel;
	private JLabel saturationLabel;
	private JLabel correctionRLabel;
	private JLabel maxGainLabel;
	private JSlider maxGainSlider;
	private JSlider saturationSlider;
	private JSlider minThresholdSlider;
	private JSlider correctionRSlider;
	private JSlider blurLongSlider;
	JTextField blurLongField;
	JTextField blurShortField;
	private JSlider blurShortSlider;
	private JLabel blurLongLabel;
	private JLabel blurShortLabel;
	private JRadioButton batchImageLccRadio;
	private JRadioButton batchLccImageRadio;
	private JSlider correctionGSlider;
	private JSlider correctionBSlider;
	JTextField correctionGField;
	JTextField correctionBField;
	private JCheckBox alignChannelsCheckBox;
	private JSlider refHorizontalSlider;
	JTextField refHorizontalField;
	private JSlider refVerticalSlider;
	JTextField refVerticalField;
	/**
	 * Raw-typed combo; updateRefPointMode turns its selected index into a RefPointMode by ordinal.
	 */
	private JComboBox refPointModeCombo;
	private JLabel refPointModeLabel;
	private JSlider refRadiusSlider;
	JTextField refRadiusField;
	private JLabel refRadiusLabel;
	private JSlider refGainSlider;
	JTextField refGainField;
	private JLabel refGainLabel;
	JCheckBox structuralOnlyCheckBox;
	private JRadioButton batchSingleLccRadio;
	private JSlider noiseSlider;
	JTextField noiseField;
	private JLabel noiseLabel;
	private JSlider shapingSlider;
	private JLabel shapingLabel;
	JTextField shapingField;
	private JCheckBox invertCheckBox;
	private JSlider shapingPeakSlider;
	JTextField shapingPeakField;
	private JLabel minWeightLabel;
	/**
	 * Live preview of the frame-weight curve, updated through setSteepness, setMidpoint and
	 * setInverted. It is built in the constructor before initComponents runs, because
	 * initComponents adds it to the layout.
	 */
	private CurvePanel shapingGraph;
	private JRadioButton singleImageLccRadio;
	private JCheckBox autoRefGainCheckBox;

	private static final String LICENSE_URL = "https://creativecommons.org/licenses/by-nc-nd/4.0";

	/**
	 * Absolute path of the chosen source file or folder, or null when none is chosen. Execute
	 * refuses to run while it is null, and mode switches set it back to null when its kind no
	 * longer matches the mode.
	 */
	private String sourcePath = null;

	/**
	 * Extension key passed to DeviceFactory.create; only the two file type radios change it, to
	 * "3fr" or "fff".
	 */
	private String fileType = "3fr";
	
	/**
	 * Current strategy, replaced by each operation radio. It decides whether the source is a file
	 * or a folder and whether an LCC file is required, and it builds the Stack that Execute runs.
	 */
	private DeviceFactory processingMode = new AverageStrategy();

	/**
	 * Wall-clock milliseconds recorded by startFileTimer; updateFileElapsed measures elapsed time
	 * from it.
	 */
	private long fileStartTime = 0;

	/**
	 * Start time of the megapixel timer, set by startMpxlTimer and read by updateMpxlElapsed.
	 */
	private long mpxlStartTime = 0;
	
	// Bucket Size Multiplicator
	private int averageBucketSize = 65536;
	
	// Bucket Size Multiplicator
	private int medianBucketSize = 65536;
	
	/**
	 * Last valid average multithread threshold. 500 is only the starting value: the stored setting
	 * replaces it at startup and the performance reset writes 300.
	 */
	private int averageLinearThreshold = 500;
	
	/**
	 * Last valid median multithread threshold; the field is reset to it when a negative number is
	 * typed.
	 */
	private int medianLinearThreshold = DEFAULT_MEDIAN_THRESHOLD;
	
	/**
	 * Raw shaping slider position (0..16 in steps of 2), not the factor sent to the strategy; the
	 * Execute handler and updateShapingFactor each convert it.
	 */
	private int shapingFactor = DEFAULT_SHAPING_FACTOR;
	
	/**
	 * Shaping peak position in percent, 1..100 from the peak slider. Dividing it by 100 gives both
	 * the graph midpoint and the peakFraction passed to create.
	 */
	private int shapingPeakPercent = DEFAULT_PEAK_PERCENT;
	
	/**
	 * Whether the shaping curve is inverted. The invert box sets it and passes it to the graph,
	 * and Execute passes it to create.
	 */
	private boolean invertShaping = DEFAULT_INVERT_SHAPING;

	/**
	 * Absolute path of the LCC file, or null for none. Clear LCC clears it, and so does switching
	 * to a mode whose requirement is NONE or IMPLICIT.
	 */
	private String lccPath = null;
	
	/**
	 * Mirrors the structural-only box. It is passed to LccCorrector and decides which blur
	 * defaults Reset LCC writes.
	 */
	private boolean structuralIssuesOnly = DEFAULT_STRUCTURAL_ONLY;
	
	/**
	 * Lower LCC level limit, 0..65535, kept in step with the min threshold slider and its field.
	 */
	private int lccMinValue = DEFAULT_LCC_MIN;
	
	/**
	 * Upper LCC level limit, 0..65535; it starts at the maximum.
	 */
	private int lccSaturationThreshold = MAX_LCC_VALUE;
	
	/**
	 * Red correction level in percent, 0..200. While Align Channels is on, a change to any channel
	 * copies the value to the other two.
	 */
	private int correctionRPercent = DEFAULT_CORRECTION_PERCENT;
	
	/**
	 * Green correction level in percent, 0..200.
	 */
	private int correctionGPercent = DEFAULT_CORRECTION_G_PERCENT;
	
	/**
	 * Blue correction level in percent, 0..200; it starts from the same constant as red.
	 */
	private int correctionBPercent = DEFAULT_CORRECTION_PERCENT;
	
	/**
	 * Maximum correction gain in percent, 0..1000 from the slider, passed to LccCorrector.
	 */
	private int lccMaxGain = DEFAULT_GAIN_PERCENT;
	
	/**
	 * Noise reduction step, 0..6.
	 */
	private int lccNoiseReduction = DEFAULT_NOISE_REDUCTION;

	/**
	 * Long-side blur radius in pixels, from the slider's current minimum up to 128. The minimum is
	 * 0 or 32, depending on the last structural-only toggle.
	 */
	private int lccHorizontalBlur = DEFAULT_HORIZONTAL_BLUR;

	/**
	 * Short-side blur radius in pixels; the same range rules apply as for the long side.
	 */
	private int lccVerticalBlur = DEFAULT_VERTICAL_BLUR;

	/**
	 * Reference point position along the long side in percent (0..100); its controls can be edited
	 * only in CUSTOM mode.
	 */
	private int lccRefHorizontal = DEFAULT_REF_HORIZONTAL;

	/**
	 * Reference point position along the short side in percent (0..100).
	 */
	private int lccRefVertical = DEFAULT_REF_VERTICAL;
	
	/**
	 * Averaging radius around the reference point in percent (0..100).
	 */
	private int lccRefRadius = DEFAULT_REF_RADIUS;

	/**
	 * Reference gain in percent (0..300). A value the user types or drags turns automatic gain
	 * off, and applyLccAutoGain writes the gain reported after a run.
	 */
	private int lccRefGain = DEFAULT_REF_GAIN;

	/**
	 * Mirrors the automatic gain box; while it is false, applyLccAutoGain ignores the run's
	 * result.
	 */
	private boolean lccAutoRefGain = DEFAULT_AUTO_REF_GAIN;

	/**
	 * Reference point mode chosen in the combo; CUSTOM enables the position and radius controls.
	 */
	private RefPointMode refPointMode = DEFAULT_REF_POINT_MODE;
	
	// Timers
	private final Timer fileTimer = new Timer(250, e -> updateFileElapsed());
	/**
	 * Like the file timer, refreshes its elapsed label every 250 ms while running. Swing timers
	 * fire on the event dispatch thread, so the label update runs there.
	 */
	private final Timer mpxlTimer = new Timer(250, e -> updateMpxlElapsed());

	/**
	 * Main window. It is static because main assigns it before calling the constructor, which
	 * reads it for the Help menu, the window listener and the file dialogs.
	 */
	static JFrame frame;

	/**
	 * Entry point. It asks macOS to follow the system appearance, installs the matching FlatLaf
	 * theme and opens the window.
	 */
	public static void main(String[] args) 
	{
		// Apply macOS FlatLaf system appearance
		System.setProperty("apple.awt.application.appearance", "system");

		// Check if macOS is in dark mode
		final boolean isDarkMode = isDarkModeEnabled();

		// A failure to install the theme is ignored, so the window then opens with Swing's default
		// look and feel.
		try
		{
	        if (isDarkMode) 
	        {
	            UIManager.setLookAndFeel(new FlatMacDarkLaf());
	        } 
	        else 
	        {
	            UIManager.setLookAndFeel(new FlatMacLightLaf());
	        }
	    } 
		catch (final Exception ex) 
		{
	    }

	    // Launch the app
	    frame = new JFrame("HBComposer");
		// Fixed size. pack sizes the frame to the layout's fixed widths, such as the 800 px source
		// label, and the user cannot resize it.
		frame.setResizable(false);
		frame.setTitle("HBComposer");
		// The constructor reads the static frame, so frame must be assigned on the line above
		// before HBComposer is created. Only the new object's content pane is kept here; its
		// listeners hold the object itself.
		frame.setContentPane(new HBComposer().contentPane);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// pack computes the size first, so setLocationRelativeTo(null) can center the finished
		// frame on screen.
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	/**
	 * Runs `defaults read -g AppleInterfaceStyle` to detect macOS dark mode.
	 *
	 * @return 	true if the system is in dark mode; false if in light mode 
	 * 			or if the command fails.
	 */
	private static boolean isDarkModeEnabled()
	{
	    // Any line on the command's standard output counts as dark mode; when the key is unset,
	    // readLine returns null. Where the command cannot be run, exec throws IOException and the
	    // method falls through to false.
	    try
	    {
	    	// Execute system command and check its output
	        final Process process = Runtime.getRuntime().exec("defaults read -g AppleInterfaceStyle");
	        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	        if (reader.readLine() != null) 
	        {
	            return true;
	        }
	    } 
	    catch (IOException e) 
	    {
	    }
	    return false;
	}
	
	public HBComposer()
	{
		// Initialize the shaping graph
		shapingGraph = new CurvePanel(1, 0.5, false);
		// Matches the 100x67 preferred size that initComponents gives the graph in its grid cell.
		shapingGraph.setSize(100,67);
		// Every control field is created in this call, so all the listener wiring below must come
		// after it.
		initComponents();
		// Reuses the frame's AWT menu bar if it has one. On first construction there is none, so a
		// new bar is created and attached.
		MenuBar menuBar = frame.getMenuBar();
		if (menuBar == null) 
		{ 
		    menuBar = new MenuBar(); 
		    frame.setMenuBar(menuBar); 
		}

	    //--- Help
		final Menu helpMenu = new Menu("Help");
	    final MenuItem userGuide = new MenuItem("User Guide");
	    final MenuItem license = new MenuItem("Review License");

	    helpMenu.add(userGuide);
	    helpMenu.add(license);
	    menuBar.add(helpMenu);

	    // License
	    license.addActionListener(e -> 
	    {
	        try 
	        {
	            // The browser is opened only where Desktop supports it; elsewhere the menu item
	            // does nothing. An IOException or URISyntaxException from either page is
	            // swallowed.
	            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) 
	            {
	        		// End-User License Agreement
	                Desktop.getDesktop().browse(new URI("https://photography.example/hbcomposer-end-user-license-agreement-eula/"));
	                
	                // Creative Commons license
	                Desktop.getDesktop().browse(new URI("https://creativecommons.org/licenses/by-nc-nd/4.0"));
	            }
	        } 
	        catch (final IOException | URISyntaxException ex) 
	        {
	        }
	    });

	    userGuide.addActionListener(e -> 
	    {
	        try 
	        {
	            // Same guarded browse as the license item, with a single page.
	            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) 
	            {
	                Desktop.getDesktop().browse(new URI("https://photography.example/hbcomposer-user-guide/"));
	            }
	        } 
	        catch (final IOException | URISyntaxException ex) 
	        {
	        }
	    });
	    
		// Delay the dismissal of tooltips
		ToolTipManager.sharedInstance().setDismissDelay(DISMISS_DELAY_MS);

		// Handle window closing
		frame.addWindowListener(new WindowCloseHandler(this)); 

		// Select Source Folder button action
		selectSourceButton.addActionListener(e -> 
		{
			// An AWT FileDialog is used because on macOS the apple.awt.fileDialogForDirectories
			// property switches it between picking files and picking folders; the title is set per
			// mode below.
			FileDialog dialog = new FileDialog(frame, "", FileDialog.LOAD);

			// Strategies with file input pick one file filtered by extension; all others pick a
			// folder.
			if (processingMode.getInputKind() == InputKind.FILE) 
			{
				System.setProperty("apple.awt.fileDialogForDirectories","false");
				dialog.setTitle("Select Source File");
				// Filter by file type only if the 'file' radio selected
				dialog.setFilenameFilter((dir, name) -> (name.endsWith(".3fr") || name.endsWith(".3FR")));
			} 
			else 
			{
				System.setProperty("apple.awt.fileDialogForDirectories", "true");
				dialog.setTitle("Select Source Folder");
			}
			// setVisible blocks until the modal dialog closes, so the property reset on the next
			// line only takes effect after the choice is made.
			dialog.setVisible(true);
			// Restore to file only for next open
			System.setProperty("apple.awt.fileDialogForDirectories", "false");	
			// An empty result means the dialog was cancelled, which leaves the previous source
			// untouched; only the first chosen entry is used.
			if (dialog.getFiles().length != 0) 
			{
				sourcePath = dialog.getFiles()[0].getAbsolutePath();
				// The label shows a tail-trimmed path sized to its current width, while the
				// tooltip keeps the full path.
				sourceLabel.setText(abbreviatePath(sourceLabel, sourcePath));
				sourceLabel.setToolTipText(sourcePath);
				// Execute is enabled only once a source exists; mode switches disable it again
				// when they drop the source.
				executeButton.setEnabled(true);
			}
		});
		
		// Select LCC button action
		selectLccButton.addActionListener(e -> 
		{
			// The LCC is always a single file, so this handler leaves the directory property
			// alone.
			FileDialog fileDialog = new FileDialog(frame, "Source Folder",FileDialog.LOAD);

			// Only 3FR files
			fileDialog.setFilenameFilter((directory, name) -> (name.endsWith(".3fr") || name.endsWith(".3FR")));
			fileDialog.setVisible(true);
			
			// Cancelling keeps the previous LCC path and label.
			if (fileDialog.getFiles().length != 0) 
			{
				lccPath = fileDialog.getFiles()[0].getAbsolutePath();
				lccPathLabel.setText(abbreviatePath(lccPathLabel, lccPath));
				lccPathLabel.setToolTipText(lccPath);
			}
		});
		
	    // File type radio button action
		fileType3frRadio.addActionListener(e -> fileType = "3fr");
		// Changes only the extension key passed to create.
		fileTypeFffRadio.addActionListener(e -> fileType = "fff");
		
	    // Frame modes re-enable every control that the batch modes turn off, and drop a source
	    // that is a single file.
	    frameAverageRadio.addActionListener(e -> 
	    {
	    	processingMode = new AverageStrategy();
	    	enableAllControls();
	    });

	    // Image Composition radio button action
	    frameMedianRadio.addActionListener(e -> 
	    {
	    	// Median uses the same set of enabled controls as average.
	    	processingMode = new MedianStrategy();
	    	enableAllControls();
    	});

	    // Batch and single-image modes share updateModeControls, which fits the LCC and source
	    // controls to the new strategy's requirement and input kind.
	    batchImageLccRadio.addActionListener(e -> 
	    {
	    	processingMode = new ImageLccStrategy();
	    	updateModeControls();
	    }); 

	    batchLccImageRadio.addActionListener(e ->
	    {
	    	processingMode = new LccImageFactory();
	    	updateModeControls();
	    });

	    batchSingleLccRadio.addActionListener(e -> 
	    {
	    	processingMode = new SingleLccFactory();
	    	updateModeControls();
	    });

	    singleImageLccRadio.addActionListener(e -> 
	    {
	    	processingMode = new SingleFileLccFactory();
	    	updateModeControls();
	    });
	    	
		// Shaping
		// Linear Shaping Factor slider
		updatingControls = true;
		// Shaping starts at position 0 on every launch instead of a stored value. Setting the text
		// and running the text-field path syncs the slider, the field and the graph before any
		// listener is attached.
		shapingField.setText("0");
		updateShapingFactor(ControlSource.TEXT_FIELD);
		updatingControls = true;
		// Pressing Enter in the field and moving focus go through the same validation; the slider
		// reports its own moves.
		shapingField.addActionListener(e -> updateShapingFactor(ControlSource.TEXT_FIELD));
		shapingField.addFocusListener(new ValueFocusListener(this));
		// When the text path calls setValue, the slider fires this listener, which writes the same
		// number back into the field. JSlider fires only when the value actually changes, so the
		// loop stops there.
		shapingSlider.addChangeListener(e -> updateShapingFactor(ControlSource.SLIDER));
		shapingSlider.addMouseListener(new ShiftResetMouseListener(this));
		
		// Peak percentage slider
		updatingControls = true;
		// The peak starts at DEFAULT_PEAK_PERCENT on each launch and, like the shaping factor, is
		// not read from Settings.
		shapingPeakField.setText(Integer.toString(DEFAULT_PEAK_PERCENT));
		updateShapingPeak(ControlSource.TEXT_FIELD);
		updatingControls = false;
		shapingPeakField.addActionListener(e -> updateShapingPeak(ControlSource.TEXT_FIELD)); 
		shapingPeakField.addFocusListener(new PeakFieldFocusHandler(this));
		shapingPeakSlider.addChangeListener(e -> updateShapingPeak(ControlSource.SLIDER));
		shapingPeakSlider.addMouseListener(new PeakSliderMouseHandler(this));
		
		// Set the invert checkbox to its default
		invertCheckBox.setSelected(DEFAULT_INVERT_SHAPING);
		// Updates the value sent to the strategy and flips the preview curve in one step.
		invertCheckBox.addActionListener(e ->
		{
			invertShaping = invertCheckBox.isSelected();
			
			// Pass to the graph
			shapingGraph.setInverted(invertShaping);
		});
		
		// Execute
		executeButton.addActionListener(e -> 
		{
			// Validation runs on the event dispatch thread; the long work runs on the thread
			// started below.
			try 
			{
				// There is nothing to process without a source, and the dialog names the missing
				// input.
				if (sourcePath == null) 
				{
					showError("Please select a source folder");
					return;
				}
				// Only MANDATORY strategies stop here. For other requirements a missing LCC only
				// means that no task is built, as decided below.
				if (processingMode.getRequirement() == Requirement.MANDATORY && lccPath == null) 
				{
					showError("Please select an LCC file");
					return;
				}
				// Stays disabled for the whole run, so a second run cannot start. showCompletion
				// or the failure handler below enables it again.
				executeButton.setEnabled(false);
		
				// Run task in background thread
				new Thread(() -> 
				{
					// The worker reads the fields as they are now, and the LccCorrector gets
					// copies of the int and boolean values, so edits made during the run do not
					// reach this task.
					try 
					{
    					// === Build the LCC task ===
    					LccCorrector task = null;

    					// Determine if LCC should be used
    					boolean useLcc = (processingMode.getRequirement() == Requirement.IMPLICIT) || (processingMode.getRequirement() != Requirement.NONE) && (lccPath != null && !lccPath.isEmpty());

    					// In the test above, && binds tighter than ||, so it reads IMPLICIT ||
    					// (not NONE && path set). An IMPLICIT mode always gets a task, even though
    					// updateModeControls cleared lccPath for it, so that task carries a null
    					// path. Any other mode that is not NONE gets a task only when a non-empty
    					// path was chosen. Otherwise task stays null and is passed on as
    					// null.
    					if (useLcc) 
    					{
    						// Create the task object directly
    						task = new LccCorrector(lccPath,
    								lccMinValue,
    								lccSaturationThreshold,
    								refPointMode,
    								lccMaxGain,
    								correctionRPercent,
    								correctionGPercent,
    								correctionBPercent,
    								lccHorizontalBlur,
    								lccVerticalBlur,
    								lccRefHorizontal,
    								lccRefVertical,
    								lccRefRadius,
    								lccRefGain,
    								lccAutoRefGain,
    								structuralIssuesOnly, 
    								lccNoiseReduction
    								);
    					}

    					// === Execute with the chosen mode ===
    					// Map the slider value to the shaping factor
    					final int sMax    = shapingSlider.getMaximum();
    					// Reads the instance field; from the next line on, the local of the same
    					// name hides it inside this block.
    					final int sliderV = shapingFactor;
    					
    					// Same mapping as the graph. With the slider maximum at 16, position 0
    					// gives 1, position 2 gives 16 + 2 - 2 = 16, and position 16 gives 2, so
    					// after the first step each move to the right lowers the factor.
    					final int shapingFactor =(sliderV == 0) ? 1 : (sMax + 2 - sliderV);

    					// Peak fraction (0..1)
    					final double peakFraction = shapingPeakPercent / 100.0;

    					// The LCC task may be null. The strategy receives it along with the file
    					// type, source path and shaping values, and builds the Stack that does the
    					// work.
    					final Stack result = processingMode.create(fileType, sourcePath, shapingFactor, peakFraction, invertShaping, task);
	
					    // Passes this window, which implements ProgressListener, to the result
					    // before processing starts.
					    result.bindTo(HBComposer.this);

					    // Runs only after process returns, so the gain control shows the value
					    // used by this run. If the property holds a malformed number, parseDouble
					    // throws here and the catch below reports it and re-enables Execute.
					    applyLccAutoGain(result.process());
					} 
					catch (final Exception exception) 
					{
						// Any failure in the run is shown as an error and Execute is enabled
						// again; getMessage can be null for some exceptions.
						showError(exception.getMessage());
						executeButton.setEnabled(true);
					}
				}).start();
			} 
			catch (final Exception exception) 
			{
				// Reports failures raised before the worker thread takes over.
				showError(exception.getMessage());
			}
		});

		// Exit the application
		exitButton.addActionListener(e -> 
		{
			// Asks before quitting: only Yes ends the process, while No or closing the dialog
			// keeps the app running.
			if (JOptionPane.showConfirmDialog(null,"Wanna exit?", "Exit HBComposer", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) 
			{
				System.exit(0);
			} 
		});
		
		// Loading pattern used for every stored option below: raise updatingControls, put the
		// stored text into the field, run the update method so it parses the text, syncs the
		// slider and stores the value back, then lower the flag.
		updatingControls = true;
		averageBucketSizeField.setText(Settings.get("average.bucket.size.multiplicator"));
		
		updateAverageBucketSize();
		updatingControls = false;

		// Each performance field gets a focus listener plus an action listener for Enter.
		averageBucketSizeField.addFocusListener(new ComposerFocusLostListener(this));
		averageBucketSizeField.addActionListener(e -> updateAverageBucketSize());

		updatingControls = true;
		medianBucketSizeField.setText(Settings.get("median.bucket.size.multiplicator"));
		
		updateMedianBucketSize();
		updatingControls = false;

		medianBucketSizeField.addFocusListener(new ComposerSecondFocusLostListener(this));
		medianBucketSizeField.addActionListener(e -> updateMedianBucketSize());

		updatingControls = true;
		averageThresholdField.setText(Settings.get("average.process.linear.threshold"));
		
		updateAverageThreshold();
		updatingControls = false;

		averageThresholdField.addFocusListener(new HBComposerFocusLostListener(this));
		averageThresholdField.addActionListener(e -> updateAverageThreshold());

		updatingControls = true;
		medianThresholdField.setText(Settings.get("median.process.linear.threshold"));
		
		updateMedianThreshold();
		updatingControls = false;

		medianThresholdField.addFocusListener(new ComposerFocusLostAction(this));
		medianThresholdField.addActionListener(e -> updateMedianThreshold());

		resetPerformanceButton.addActionListener(e -> resetPerformanceDefaults());

		// Any text other than "true", in any letter case, leaves the box off. When the box comes
		// up checked, updateAlignChannels writes the current red value (still its default here)
		// into green and blue and stores it. The red load further down then copies the saved red
		// into both, so an aligned start ends with all three equal to the saved red.
		alignChannelsCheckBox.setSelected(Settings.get("lcc.keep.correction.level.joined").equalsIgnoreCase("true"));
		updateAlignChannels();
		alignChannelsCheckBox.addActionListener(e -> updateAlignChannels());

		updatingControls = true;
		// Loads the stored min threshold. A stored value that is out of range or not a number
		// brings up a warning at startup, and lccMinValue keeps its default.
		lccMinField.setText(Settings.get("lcc.min.value"));
		updateLccMin(ControlSource.TEXT_FIELD);
		updatingControls = false;

		lccMinField.addActionListener(e -> updateLccMin(ControlSource.TEXT_FIELD));
		lccMinField.addFocusListener(new ComposerFocusLostRefresh(this));
		minThresholdSlider.addChangeListener(e -> updateLccMin(ControlSource.SLIDER));
		minThresholdSlider.addMouseListener(new ResetZeroOnDoubleClick(this));
		
		updatingControls = true;
		// The saturation threshold loads from its stored value; the slider's 65535 is only the
		// layout default.
		lccSaturationField.setText(Settings.get("lcc.saturation.threshold"));
		updateLccSaturation(ControlSource.TEXT_FIELD);
		updatingControls = false;

		lccSaturationField.addActionListener(e -> updateLccSaturation(ControlSource.TEXT_FIELD));
		lccSaturationField.addFocusListener(new ComposerFocusLostRecalc(this));
		saturationSlider.addChangeListener(e -> updateLccSaturation(ControlSource.SLIDER));
		saturationSlider.addMouseListener(new ResetMaxOnDoubleClick(this));

		updatingControls = true;
		// Red is loaded with the dependency on, so while Align Channels is checked the saved red
		// is also copied into green and blue.
		correctionRField.setText(Settings.get("lcc.correction.level.r.perc"));
		updateCorrectionR(ControlSource.TEXT_FIELD, true);
		updatingControls = false;

		correctionRField.addActionListener(e -> updateCorrectionR(ControlSource.TEXT_FIELD, true));
		correctionRField.addFocusListener(new FocusCorrectionRListener(this));
		// The slider handler copies the value into the field and then runs the slider path, which
		// writes the same text again.
		correctionRSlider.addChangeListener(e -> 
		{
			correctionRField.setText(String.valueOf(correctionRSlider.getValue()));
			updateCorrectionR(ControlSource.SLIDER, true);
		});
		correctionRSlider.addMouseListener(new MouseResetCorrectionRListener(this));

		updatingControls = true;
		// With channels aligned, the stored green already equals red, because the red load above
		// stored it; otherwise this is the separately saved green.
		correctionGField.setText(Settings.get("lcc.correction.level.g.perc"));
		updateCorrectionG(ControlSource.TEXT_FIELD, true);
		updatingControls = false;

		correctionGField.addActionListener(e -> updateCorrectionG(ControlSource.TEXT_FIELD, true));
		correctionGField.addFocusListener(new FocusCorrectionGListener(this));
		correctionGSlider.addChangeListener(e -> 
		{
			correctionGField.setText(String.valueOf(correctionGSlider.getValue()));
			updateCorrectionG(ControlSource.SLIDER, true);
		});
		correctionGSlider.addMouseListener(new MouseResetCorrectionGListener(this));

		updatingControls = true;
		// Blue loads last; like green, it already holds red's value when the channels are aligned.
		correctionBField.setText(Settings.get("lcc.correction.level.b.perc"));
		updateCorrectionB(ControlSource.TEXT_FIELD, true);
		updatingControls = false;

		correctionBField.addActionListener(e -> updateCorrectionB(ControlSource.TEXT_FIELD, true));
		correctionBField.addFocusListener(new FocusCorrectionBListener(this));
		correctionBSlider.addChangeListener(e -> 
		{
			correctionBField.setText(String.valueOf(correctionBSlider.getValue()));
			updateCorrectionB(ControlSource.SLIDER, true);
		});
		correctionBSlider.addMouseListener(new MouseResetCorrectionBListener(this));

		updatingControls = true;
		// Max gain loads through the same pattern; the stored text replaces the slider's layout
		// value of 100.
		lccMaxGainField.setText(Settings.get("lcc.max.gain"));
		updateLccMaxGain(ControlSource.TEXT_FIELD);
		updatingControls = false;

		lccMaxGainField.addActionListener(e -> updateLccMaxGain(ControlSource.TEXT_FIELD));
		lccMaxGainField.addFocusListener(new FocusMaxGainListener(this));
		maxGainSlider.addChangeListener(e -> updateLccMaxGain(ControlSource.SLIDER));
		maxGainSlider.addMouseListener(new MouseResetMaxGainListener(this));

		updatingControls = true;
		// Noise reduction loads through the same pattern and replaces the slider's layout value of
		// 3.
		noiseField.setText(Settings.get("lcc.noise.reduction"));
		updateNoiseReduction(ControlSource.TEXT_FIELD);
		updatingControls = false;

		noiseField.addActionListener(e -> updateNoiseReduction(ControlSource.TEXT_FIELD));
		noiseField.addFocusListener(new FocusNoiseListener(this));
		noiseSlider.addChangeListener(e -> updateNoiseReduction(ControlSource.SLIDER));
		noiseSlider.addMouseListener(new MouseToggleNoiseListener(this));

		updatingControls = true;
		// Blur values are checked against the slider minimum, which is still 0 at this point
		// because the structural-only call below does not raise it at startup.
		blurLongField.setText(Settings.get("lcc.horizontal.blur"));
		updateHorizontalBlur(ControlSource.TEXT_FIELD);
		updatingControls = false;

		blurLongField.addActionListener(e -> updateHorizontalBlur(ControlSource.TEXT_FIELD));
		blurLongField.addFocusListener(new FocusHorizontalBlurListener(this));
		blurLongSlider.addChangeListener(e -> updateHorizontalBlur(ControlSource.SLIDER));
		blurLongSlider.addMouseListener(new MouseToggleHorizontalBlurListener(this));

		updatingControls = true;
		blurShortField.setText(Settings.get("lcc.vertical.blur"));
		updateVerticalBlur(ControlSource.TEXT_FIELD);
		updatingControls = false;

		blurShortField.addActionListener(e -> updateVerticalBlur(ControlSource.TEXT_FIELD));
		blurShortField.addFocusListener(new FocusVerticalBlurListener(this));
		blurShortSlider.addChangeListener(e -> updateVerticalBlur(ControlSource.SLIDER));
		blurShortSlider.addMouseListener(new MouseToggleVerticalBlurListener(this));

		// Any text other than "true", in any letter case, counts as off; passing false applies the
		// flag without touching slider minimums or LCC values.
		structuralOnlyCheckBox.setSelected(Settings.get("lcc.only.structural.issues").equalsIgnoreCase("true"));
		updateStructuralOnly(false);
		// A user toggle passes true, so it changes the blur minimums and resets every LCC value.
		structuralOnlyCheckBox.addActionListener(e -> updateStructuralOnly(true));

		updatingControls = true;
		// Position and radius values load even when the mode leaves their controls disabled,
		// because setText and setValue work on disabled components.
		refHorizontalField.setText(Settings.get("lcc.horizontal.ref.point"));
		updateRefHorizontal(ControlSource.TEXT_FIELD);
		updatingControls = false;

		refHorizontalField.addActionListener(e -> updateRefHorizontal(ControlSource.TEXT_FIELD));
		refHorizontalField.addFocusListener(new FocusRefHorizontalListener(this));
		refHorizontalSlider.addChangeListener(e -> updateRefHorizontal(ControlSource.SLIDER));
		refHorizontalSlider.addMouseListener(new DoubleClickResetListener(this));

		updatingControls = true;
		refVerticalField.setText(Settings.get("lcc.vertical.ref.point"));
		updateRefVertical(ControlSource.TEXT_FIELD);
		updatingControls = false;

		refVerticalField.addActionListener(e -> updateRefVertical(ControlSource.TEXT_FIELD));
		refVerticalField.addFocusListener(new FocusLostHandler(this));
		refVerticalSlider.addChangeListener(e -> updateRefVertical(ControlSource.SLIDER));
		refVerticalSlider.addMouseListener(new OtherDoubleClickResetListener(this));

		updatingControls = true;
		refRadiusField.setText(Settings.get("lcc.ref.point.radius"));
		updateRefRadius(ControlSource.TEXT_FIELD);
		updatingControls = false;

		refRadiusField.addActionListener(e -> updateRefRadius(ControlSource.TEXT_FIELD));
		refRadiusField.addFocusListener(new OtherFocusLostHandler(this));
		refRadiusSlider.addChangeListener(e -> updateRefRadius(ControlSource.SLIDER));
		refRadiusSlider.addMouseListener(new MouseResetRefRadiusListener(this));

		updatingControls = true;
		// The stored reference gain loads with updatingControls raised, so the automatic gain box
		// is not cleared.
		refGainField.setText(Settings.get("lcc.ref.point.gain"));
		updateRefGain(ControlSource.TEXT_FIELD);
		updatingControls = false;

		refGainField.addActionListener(e -> updateRefGain(ControlSource.TEXT_FIELD));
		refGainField.addFocusListener(new FocusRefGainListener(this));
		refGainSlider.addChangeListener(e -> updateRefGain(ControlSource.SLIDER));
		refGainSlider.addMouseListener(new MouseResetRefGainListener(this));

		// When automatic gain is stored as on, updateAutoRefGain resets the gain loaded just above
		// to 100, so a stored gain survives only while automatic gain is off.
		autoRefGainCheckBox.setSelected(Settings.get("lcc.ref.point.auto.gain").equalsIgnoreCase("true"));
		updateAutoRefGain();
		autoRefGainCheckBox.addActionListener(e -> updateAutoRefGain());

		// The combo's listener is attached only after this line, so updateRefPointMode is called
		// directly to apply the stored mode. The stored text must be a number and a valid index;
		// otherwise parseInt or setSelectedIndex throws out of the constructor.
		refPointModeCombo.setSelectedIndex(Integer.parseInt(Settings.get("lcc.ref.point.mode")));
		updateRefPointMode();
		refPointModeCombo.addActionListener(e -> updateRefPointMode());
		resetLccButton.addActionListener(e -> resetLccDefaults());
		// Clearing drops the path and brings back the placeholder label.
		clearLccButton.addActionListener(e -> { lccPath = null; lccPathLabel.setText("<chose LCC file>"); });
		
		// Starts disabled because no source is chosen yet; the source dialog enables it.
		executeButton.setEnabled(false);
	}

	/**
	 * Abbreviates long paths by showing the tail end, e.g., "...Documents/Photos".
	 */
	private static String abbreviatePath(final JLabel label, final String path) 
	{
		// Measures in the label's own font and its current pixel width, so the label must already
		// be laid out; at width 0 every nonempty path counts as too long.
		final FontMetrics fontMetrics = label.getFontMetrics(label.getFont());
		final int labelWidth = label.getWidth();
		
		// A path that fits is returned unchanged.
		if (fontMetrics.stringWidth(path) <= labelWidth)
		{
			return path;
		}
		
		String ellipsis = "...";
		int ellipsisWidth = fontMetrics.stringWidth(ellipsis);
		
		// Grows a tail leftward from the last character. It keeps going while the tail with its
		// ellipsis, plus one more ellipsis width as margin, is narrower than the label, and
		// returns the first tail that reaches the margin. For an 800 px label and a 12 px
		// ellipsis, it returns the shortest "..." plus tail that is at least 788 px wide.
		for (int i = path.length() - 1; i > 0; i--) 
		{
		    String candidate = ellipsis + path.substring(i);
		    if (fontMetrics.stringWidth(candidate) + ellipsisWidth < labelWidth) {
		        continue;
		    } else {
		        return candidate;
		    }
		}
		// Reached only when no tail, down to the second character, reaches the margin; the full
		// path is then returned.
		return path;		
	}
	
	/**
	 * Updates UI controls based on the selected operation mode.
	 * <p>
	 * This method disables unnecessary fields and adjusts button texts.
	 */
	private void updateModeControls()
	{
		// These modes grey out the performance tuning fields; only enableAllControls turns them
		// back on.
		averageBucketSizeField.setEnabled(false);
		averageThresholdField.setEnabled(false);

		medianBucketSizeField.setEnabled(false);
		medianThresholdField.setEnabled(false);

		
		// Only requirements other than NONE and IMPLICIT let the user pick or clear an LCC file.
		Requirement requirement = processingMode.getRequirement();
		boolean lccEnabled = requirement != Requirement.NONE && requirement != Requirement.IMPLICIT;
		
		selectLccButton.setEnabled(lccEnabled);
		clearLccButton.setEnabled(lccEnabled);

		if (!lccEnabled) 
		{
			// Dropping the path stops a file chosen in another mode from reaching this run. An
			// IMPLICIT strategy still gets an LccCorrector, built with this null path.
			lccPath = null;
			lccPathLabel.setText("<chose LCC file>");
		}
		// Switching between file and folder input drops a source of the wrong kind and disables
		// Execute until a new one is picked.
		if (processingMode.getInputKind() == InputKind.FILE) 
		{
			selectSourceButton.setText("Select Source File");
			// A path that no longer exists is neither a directory nor a regular file, so both
			// checks keep it.
			if (sourcePath == null || Files.isDirectory(Paths.get(sourcePath))) 
	        {
				sourcePath = null;
				sourceLabel.setText("<chose source file>");
				executeButton.setEnabled(false);
	        }
		}
		else 
		{
			selectSourceButton.setText("Select Source Folder");
			// Folder input drops a source that is a regular file.
			if (sourcePath == null || Files.isRegularFile(Paths.get(sourcePath))) 
	        {
				sourcePath = null;
				sourceLabel.setText("<chose source folder>");
				executeButton.setEnabled(false);
	        }
		}

		// Shaping controls and the performance reset are greyed out too; only enableAllControls
		// brings them back.
		resetPerformanceButton.setEnabled(false);
		shapingSlider.setEnabled(false);
		shapingField.setEnabled(false);
		shapingPeakSlider.setEnabled(false);
		shapingPeakField.setEnabled(false);
		invertCheckBox.setEnabled(false);
	}
	
	/**
	 * Enables all UI controls and resets source selection for frame modes.
	 * <p>
	 * Called when switching from batch mode to frame operations (frame-average or frame-median).
	 */
	private void enableAllControls()
	{
		// Reverses every enable change that updateModeControls makes, but does not restore an LCC
		// path that it cleared.
		averageBucketSizeField.setEnabled(true);
		averageThresholdField.setEnabled(true);

		medianBucketSizeField.setEnabled(true);
		medianThresholdField.setEnabled(true);
		
		selectLccButton.setEnabled(true);
		clearLccButton.setEnabled(true);

		resetPerformanceButton.setEnabled(true);
		
		shapingSlider.setEnabled(true);
		shapingField.setEnabled(true);
		shapingPeakSlider.setEnabled(true);
		shapingPeakField.setEnabled(true);
		invertCheckBox.setEnabled(true);
		
		// Frame modes always read a folder.
		selectSourceButton.setText("Select Source Folder");
		// Only a regular file is dropped; a null or folder source stays as it was, and then the
		// label is left untouched.
		if (sourcePath != null && Files.isRegularFile(Paths.get(sourcePath))) 
        {
			sourcePath = null;
			sourceLabel.setText("<chose source folder>");
			executeButton.setEnabled(false);
        }		
	}

	private static void doNothing()
	{	
	}
	
	/**
	 * Updates the linear shaping factor from either the slider or text field.
	 * <p>
	 * Value must be between the slider's minimum and maximum.
	 *
	 * @param controlSource either SLIDER or TEXT_FIELD
	 */
	final void updateShapingFactor(ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	// parseInt throws NumberFormatException for empty or non-numeric text, which
			    	// skips the revert: the field keeps the bad text while shapingFactor keeps its
			    	// last valid value.
			    	int inputValue = Integer.parseInt(shapingField.getText());
			        if (inputValue >= shapingSlider.getMinimum() && inputValue <= shapingSlider.getMaximum()) 
			        {
			            shapingFactor = inputValue;
			            shapingSlider.setValue(shapingFactor); // Sync slider
			        } 
			        else 
			        {
			            shapingField.setText(String.valueOf(shapingFactor)); // Revert
			            // Out-of-range input is turned into the same exception, so both failures
			            // reach one warning and the graph is left as it was.
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	// Snap-to-ticks with a spacing of 2 keeps dragged positions on even numbers,
			    	// while values typed into the field may be odd.
			    	shapingFactor = shapingSlider.getValue();
			    	shapingField.setText(String.valueOf(shapingFactor)); // Sync text field
			        break;
			}
	
			// Always update graph
		    // Slider to factor mapping: 0 maps to 1, otherwise max + 2 - value
		    final int sMax = shapingSlider.getMaximum();
		    final int sValue = shapingFactor;
		    // This formula must stay identical to the one in the Execute handler, or the preview
		    // would show a different curve from the one processed.
		    final int factor = (sValue == 0) ? 1 : (sMax + 2 - sValue);
		    shapingGraph.setSteepness(factor);			
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for Shaping Factor. It must be an integer between " + shapingSlider.getMinimum() + " and " + shapingSlider.getMaximum() + ".");
		}   
	}

	/**
	 * Same validate-and-sync pattern for the peak percentage, using the peak slider's 1..100
	 * range. On success the graph midpoint becomes percent / 100, so 25 gives 0.25; nothing is
	 * stored in Settings.
	 */
	final void updateShapingPeak(final ControlSource controlSource) 
	{
	    try 
	    {
	        switch (controlSource) {
	            case TEXT_FIELD:
	            	int inputValue = Integer.parseInt(shapingPeakField.getText());
	                if (inputValue >= shapingPeakSlider.getMinimum() && inputValue <= shapingPeakSlider.getMaximum()) 
	                {
	                	shapingPeakPercent = inputValue;
	                	shapingPeakSlider.setValue(shapingPeakPercent); // Sync slider
	                } 
	                else 
	                {
	                	shapingPeakField.setText(String.valueOf(shapingPeakPercent)); // Revert
	                    throw new NumberFormatException();
	                }
	                break;
	            case SLIDER:
	            	shapingPeakPercent = shapingPeakSlider.getValue();
	            	shapingPeakField.setText(String.valueOf(shapingPeakPercent)); // Sync text field
	                break;
	        }
	        // Always update graph
	        shapingGraph.setMidpoint(shapingPeakPercent / 100.0);
	    } catch (final NumberFormatException ex) 
	    {
	        showWarning("Invalid value for Shaping Peak Factor percentage. It must be an integer between " + shapingPeakSlider.getMinimum() + " and " + shapingPeakSlider.getMaximum() + ".");
	    }
	}

	/**
	 * Accepts any integer from 0 upward. A negative number resets the field and warns; text that
	 * is not a number warns without resetting the field.
	 */
	final void updateAverageBucketSize() 
	{
		try 
		{
	        int newValue = Integer.parseInt(averageBucketSizeField.getText());
	
	        if (newValue < 0) 
	        {
	        	averageBucketSizeField.setText(String.valueOf(averageBucketSize));
	        	throw new NumberFormatException();
	        }
	        averageBucketSize = newValue;
			// Stored as decimal text, the form the constructor reads back into the field.
			Settings.set("average.bucket.size.multiplicator", String.valueOf(averageBucketSize));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for Average Bucket Size. It must be a positive integer.");
		}
	}

	/**
	 * Same rules as the average bucket size, for the median bucket field and its key.
	 */
	final void updateMedianBucketSize() 
	{
		try 
		{
	        int newValue = Integer.parseInt(medianBucketSizeField.getText());
	
	        if (newValue < 0) 
	        {
	        	medianBucketSizeField.setText(String.valueOf(medianBucketSize));
	        	throw new NumberFormatException();
	        }
	        medianBucketSize = newValue;
			Settings.set("median.bucket.size.multiplicator", String.valueOf(medianBucketSize));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for Median Bucket Size. It must be a positive integer.");
		}
	}

	/**
	 * Same rules for the average multithread threshold; 0 is accepted.
	 */
	final void updateAverageThreshold() 
	{
		try 
		{
	        int newValue = Integer.parseInt(averageThresholdField.getText());
	
	        if (newValue < 0) 
	        {
	        	averageThresholdField.setText(String.valueOf(averageLinearThreshold));
	        	throw new NumberFormatException();
	        }
	        averageLinearThreshold = newValue;
			Settings.set("average.process.linear.threshold", String.valueOf(averageLinearThreshold));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for Average Linear Threshold. It must be a positive integer.");
		}
	}

	/**
	 * Same rules for the median multithread threshold.
	 */
	final void updateMedianThreshold() 
	{
		try 
		{
	        int newValue = Integer.parseInt(medianThresholdField.getText());
	
	        if (newValue < 0) 
	        {
	        	medianThresholdField.setText(String.valueOf(medianLinearThreshold));
	        	throw new NumberFormatException();
	        }
	        medianLinearThreshold = newValue;
			Settings.set("median.process.linear.threshold", String.valueOf(medianLinearThreshold));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for Median Linear Threshold. It must be a positive integer.");
		}
	}
	
	/**
	 * Updates whether to keep correction levels aligned across RGB channels.
	 * <p>
	 * If enabled, syncs G and B to R.
	 */
	private void updateAlignChannels()
	{
		// Checking the box makes red the master: green and blue take its value, each with the
		// dependency off so they do not copy back. Unchecking changes no value.
		if (alignChannelsCheckBox.isSelected()) 
    	{
    		correctionGField.setText(String.valueOf(correctionRPercent));	// Set the R value to G field
    		updateCorrectionG(ControlSource.TEXT_FIELD, false);
    		correctionBField.setText(String.valueOf(correctionRPercent));	// Set the R value to B field
    		updateCorrectionB(ControlSource.TEXT_FIELD, false);
    	}
		// The box state is stored whether the box was checked or unchecked.
		Settings.set("lcc.keep.correction.level.joined", String.valueOf(alignChannelsCheckBox.isSelected()));
	}

	/**
	 * Called by the check box, at startup, by the LCC reset, and by updateRefGain when a user edit
	 * turns the box off.
	 */
	private void updateAutoRefGain()
	{
		lccAutoRefGain = autoRefGainCheckBox.isSelected();
		if (lccAutoRefGain)
		{
			// Reset the gain; the actual value is computed from the image
			updatingControls = true;
			refGainField.setText("100");
			updateRefGain(ControlSource.TEXT_FIELD);
			updatingControls = false;
		}
		Settings.set("lcc.ref.point.auto.gain", String.valueOf(lccAutoRefGain));
	}

	/**
	 * Mirrors the structural-only box into structuralIssuesOnly and stores it. With updateDefaults
	 * true, it also changes the blur slider minimums and resets all LCC values.
	 */
	private void updateStructuralOnly(final boolean updateDefaults) 
	{
		if (structuralOnlyCheckBox.isSelected()) 
		{
		    structuralIssuesOnly = true;

		    // updateDefaults is false only for the startup call. That call records the saved flag
		    // without touching slider minimums or overwriting the saved LCC values, so the raised
		    // minimums apply only after the box is toggled.
		    if (updateDefaults) 
		    {
		    	// Raising the minimum first makes JSlider clamp a smaller current value up to 32,
		    	// which fires the slider listener and records 32; resetLccDefaults then writes 64.
		    	blurLongSlider.setMinimum(STRUCTURAL_MIN_BLUR_LONG);
		    	blurShortSlider.setMinimum(STRUCTURAL_MIN_BLUR_SHORT);
		    	resetLccDefaults();   
		    }
		} 
		else 
		{
			structuralIssuesOnly = false;
			if (updateDefaults) 
			{
				// Lowering the minimum keeps the current blur value; the reset then writes the
				// non-structural defaults of 16 and 0.
				blurLongSlider.setMinimum(0);
				blurShortSlider.setMinimum(0);
				resetLccDefaults();   			
			}
		}
		Settings.set("lcc.only.structural.issues", String.valueOf(structuralIssuesOnly));		
	}
	
	/**
	 * Updates the LCC minimum threshold value.
	 *
	 * @param controlSource either SLIDER or TEXT_FIELD
	 */
	final void updateLccMin(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(lccMinField.getText());
			        // The allowed range comes from the slider (0..65535), so changing the slider
			        // bounds changes what the field accepts.
			        if (inputValue >= minThresholdSlider.getMinimum() && inputValue <= minThresholdSlider.getMaximum()) 
			        {
			        	lccMinValue = inputValue;
			        	minThresholdSlider.setValue(lccMinValue); // Sync slider
			        } 
			        else 
			        {
			        	lccMinField.setText(String.valueOf(lccMinValue)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccMinValue = minThresholdSlider.getValue();
			    	lccMinField.setText(String.valueOf(lccMinValue)); // Sync text field
			        break;
			}
			// Reached only with a valid value, so a rejected entry never overwrites the stored
			// one.
			Settings.set("lcc.min.value", String.valueOf(lccMinValue));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Min Value. It must be an integer between" + minThresholdSlider.getMinimum() + " and " + minThresholdSlider.getMaximum() + ".");
		}
	}

	/**
	 * Same validate, sync and store steps as updateLccMin, applied to the saturation slider and
	 * its key.
	 */
	final void updateLccSaturation(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(lccSaturationField.getText());
			        if (inputValue >= saturationSlider.getMinimum() && inputValue <= saturationSlider.getMaximum()) 
			        {
			        	lccSaturationThreshold = inputValue;
			        	saturationSlider.setValue(lccSaturationThreshold); // Sync slider
			        } 
			        else 
			        {
			        	lccSaturationField.setText(String.valueOf(lccSaturationThreshold)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccSaturationThreshold = saturationSlider.getValue();
			    	lccSaturationField.setText(String.valueOf(lccSaturationThreshold)); // Sync text field
			        break;
			}
			Settings.set("lcc.saturation.threshold", String.valueOf(lccSaturationThreshold));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Saturation Threshold. It must be an integer between " + saturationSlider.getMinimum() + " and " + saturationSlider.getMaximum() + ".");
		}
	}

	/**
	 * useDependency says whether a change spreads to the other two channels while Align Channels
	 * is on; the copies are made with it false, so they do not spread back.
	 */
	final void updateCorrectionR(final ControlSource controlSource, final boolean useDependency) 
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(correctionRField.getText());
			        if (inputValue >= correctionRSlider.getMinimum() && inputValue <= correctionRSlider.getMaximum()) 
			        {
			        	correctionRPercent = inputValue;
			        	correctionRSlider.setValue(correctionRPercent); // Sync slider
			        } 
			        else 
			        {
			        	correctionRField.setText(String.valueOf(correctionRPercent)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	correctionRPercent = correctionRSlider.getValue();
			    	correctionRField.setText(String.valueOf(correctionRPercent)); // Sync text field
			        break;
			}
			// Slider events can still re-enter. Moving red to 120 sets green's slider, whose
			// listener runs updateCorrectionG with the dependency on and copies 120 to red and
			// blue. The chain ends because a JSlider fires no change when it is set to the value
			// it already holds.
			if (alignChannelsCheckBox.isSelected() && useDependency) 
			{
				correctionGField.setText(String.valueOf(correctionRPercent));	// Set the R value to G field
				updateCorrectionG(ControlSource.TEXT_FIELD, false);
				correctionBField.setText(String.valueOf(correctionRPercent));	// Set the R value to B field
				updateCorrectionB(ControlSource.TEXT_FIELD, false);
			}
			// Stored last, after the partner channels have stored their own keys.
			Settings.set("lcc.correction.level.r.perc", String.valueOf(correctionRPercent));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for correction Level. It must be an integer between " + correctionRSlider.getMinimum() + " and " + correctionRSlider.getMaximum() + ".");
		}
	}

	/**
	 * Green counterpart of updateCorrectionR; it copies to red first, then to blue.
	 */
	final void updateCorrectionG(final ControlSource controlSource, final boolean useDependency) 
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(correctionGField.getText());
			        if (inputValue >= correctionGSlider.getMinimum() && inputValue <= correctionGSlider.getMaximum()) 
			        {
			        	correctionGPercent = inputValue;
			        	correctionGSlider.setValue(correctionGPercent); // Sync slider
			        } 
			        else 
			        {
			        	correctionGField.setText(String.valueOf(correctionGPercent)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	correctionGPercent = correctionGSlider.getValue();
			    	correctionGField.setText(String.valueOf(correctionGPercent)); // Sync text field
			        break;
			}
			if (alignChannelsCheckBox.isSelected() && useDependency) 
			{
				correctionRField.setText(String.valueOf(correctionGPercent));	// Set the G value to R field
				updateCorrectionR(ControlSource.TEXT_FIELD, false);
				correctionBField.setText(String.valueOf(correctionGPercent));	// Set the G value to B field
				updateCorrectionB(ControlSource.TEXT_FIELD, false);
			}
			Settings.set("lcc.correction.level.g.perc", String.valueOf(correctionGPercent));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for correction Level. It must be an integer between " + correctionGSlider.getMinimum() + " and " + correctionGSlider.getMaximum() + ".");
		}
	}

	/**
	 * Blue counterpart; it copies to green first, then to red.
	 */
	final void updateCorrectionB(final ControlSource controlSource, final boolean useDependency) 
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(correctionBField.getText());
			        if (inputValue >= correctionBSlider.getMinimum() && inputValue <= correctionBSlider.getMaximum()) 
			        {
			        	correctionBPercent = inputValue;
			        	correctionBSlider.setValue(correctionBPercent); // Sync slider
			        } 
			        else 
			        {
			        	correctionBField.setText(String.valueOf(correctionBPercent)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	correctionBPercent = correctionBSlider.getValue();
			    	correctionBField.setText(String.valueOf(correctionBPercent)); // Sync text field
			        break;
			}
			if (alignChannelsCheckBox.isSelected() && useDependency) 
			{
				correctionGField.setText(String.valueOf(correctionBPercent));	// Set the B value to G field
				updateCorrectionG(ControlSource.TEXT_FIELD, false);
				correctionRField.setText(String.valueOf(correctionBPercent));	// Set the B value to R field
				updateCorrectionR(ControlSource.TEXT_FIELD, false);
			}
			Settings.set("lcc.correction.level.b.perc", String.valueOf(correctionBPercent));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for correction Level. It must be an integer between " + correctionBSlider.getMinimum() + " and " + correctionBSlider.getMaximum() + ".");
		}
	}

	/**
	 * Same pattern over the 0..1000 percent range of the max gain slider.
	 */
	final void updateLccMaxGain(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(lccMaxGainField.getText());
			        if (inputValue >= maxGainSlider.getMinimum() && inputValue <= maxGainSlider.getMaximum()) 
			        {
			        	lccMaxGain = inputValue;
			        	maxGainSlider.setValue(lccMaxGain); // Sync slider
			        } 
			        else 
			        {
			        	lccMaxGainField.setText(String.valueOf(lccMaxGain)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccMaxGain = maxGainSlider.getValue();
			    	lccMaxGainField.setText(String.valueOf(lccMaxGain)); // Sync text field
			        break;
			}
			Settings.set("lcc.max.gain", String.valueOf(lccMaxGain));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Max Gain. It must be an integer between " + maxGainSlider.getMinimum() + " and " + maxGainSlider.getMaximum() + ".");
		}
	}

	/**
	 * Same pattern over the noise slider's steps 0..6.
	 */
	final void updateNoiseReduction(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(noiseField.getText());
			        if (inputValue >= noiseSlider.getMinimum() && inputValue <= noiseSlider.getMaximum()) 
			        {
			        	lccNoiseReduction = inputValue;
			        	noiseSlider.setValue(lccNoiseReduction); // Sync slider
			        } 
			        else 
			        {
			        	noiseField.setText(String.valueOf(lccNoiseReduction)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccNoiseReduction = noiseSlider.getValue();
			    	noiseField.setText(String.valueOf(lccNoiseReduction)); // Sync text field
			        break;
			}
			Settings.set("lcc.noise.reduction", String.valueOf(lccNoiseReduction));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Noise Reduction. It must be an integer between " + noiseSlider.getMinimum() + " and " + noiseSlider.getMaximum() + ".");
		}
	}

	/**
	 * Same pattern for the long-side blur. The accepted range starts at the slider's current
	 * minimum, 0 or 32, so typing 16 while the raised minimum is in force is rejected and the
	 * field is reset.
	 */
	final void updateHorizontalBlur(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(blurLongField.getText());
			        if (inputValue >= blurLongSlider.getMinimum() && inputValue <= blurLongSlider.getMaximum()) 
			        {
			        	lccHorizontalBlur = inputValue;
			        	blurLongSlider.setValue(lccHorizontalBlur); // Sync slider
			        } 
			        else 
			        {
			        	blurLongField.setText(String.valueOf(lccHorizontalBlur)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccHorizontalBlur = blurLongSlider.getValue();
			    	blurLongField.setText(String.valueOf(lccHorizontalBlur)); // Sync text field
			        break;
			}
			Settings.set("lcc.horizontal.blur", String.valueOf(lccHorizontalBlur));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Horizontal Blur. It must be an integer between " + blurLongSlider.getMinimum() + " and " + blurLongSlider.getMaximum() + ".");
		}
	}

	/**
	 * Short-side counterpart of updateHorizontalBlur, with the same minimum rule.
	 */
	final void updateVerticalBlur(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(blurShortField.getText());
			        if (inputValue >= blurShortSlider.getMinimum() && inputValue <= blurShortSlider.getMaximum()) 
			        {
			        	lccVerticalBlur = inputValue;
			        	blurShortSlider.setValue(lccVerticalBlur); // Sync slider
			        } 
			        else 
			        {
			        	blurShortField.setText(String.valueOf(lccVerticalBlur)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccVerticalBlur = blurShortSlider.getValue();
			    	blurShortField.setText(String.valueOf(lccVerticalBlur)); // Sync text field
			        break;
			}
			Settings.set("lcc.vertical.blur", String.valueOf(lccVerticalBlur));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Vertical Blur. It must be an integer between " + blurShortSlider.getMinimum() + " and " + blurShortSlider.getMaximum() + ".");
		}
	}

	/**
	 * Same pattern over 0..100 percent, the slider's default range.
	 */
	final void updateRefHorizontal(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(refHorizontalField.getText());
			        if (inputValue >= refHorizontalSlider.getMinimum() && inputValue <= refHorizontalSlider.getMaximum()) 
			        {
			        	lccRefHorizontal = inputValue;
			        	refHorizontalSlider.setValue(lccRefHorizontal); // Sync slider
			        } 
			        else 
			        {
			        	refHorizontalField.setText(String.valueOf(lccRefHorizontal)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccRefHorizontal = refHorizontalSlider.getValue();
			    	refHorizontalField.setText(String.valueOf(lccRefHorizontal)); // Sync text field
			        break;
			}
			Settings.set("lcc.horizontal.ref.point", String.valueOf(lccRefHorizontal));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Horizontal Reference Point. It must be an integer between " + refHorizontalSlider.getMinimum() + " and " + refHorizontalSlider.getMaximum() + ".");
		}
	}

	/**
	 * Short-side reference position, 0..100 percent, same pattern.
	 */
	final void updateRefVertical(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(refVerticalField.getText());
			        if (inputValue >= refVerticalSlider.getMinimum() && inputValue <= refVerticalSlider.getMaximum()) 
			        {
			        	lccRefVertical = inputValue;
			        	refVerticalSlider.setValue(lccRefVertical); // Sync slider
			        } 
			        else 
			        {
			        	refVerticalField.setText(String.valueOf(lccRefVertical)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccRefVertical = refVerticalSlider.getValue();
			    	refVerticalField.setText(String.valueOf(lccRefVertical)); // Sync text field
			        break;
			}
			Settings.set("lcc.vertical.ref.point", String.valueOf(lccRefVertical));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Vertical Reference Point. It must be an integer between " + refVerticalSlider.getMinimum() + " and " + refVerticalSlider.getMaximum() + ".");
		}
	}

	/**
	 * Averaging radius, 0..100 percent, same pattern.
	 */
	final void updateRefRadius(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(refRadiusField.getText());
			        if (inputValue >= refRadiusSlider.getMinimum() && inputValue <= refRadiusSlider.getMaximum()) 
			        {
			        	lccRefRadius = inputValue;
			        	refRadiusSlider.setValue(lccRefRadius); // Sync slider
			        } 
			        else 
			        {
			        	refRadiusField.setText(String.valueOf(lccRefRadius)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccRefRadius = refRadiusSlider.getValue();
			    	refRadiusField.setText(String.valueOf(lccRefRadius)); // Sync text field
			        break;
			}
			Settings.set("lcc.ref.point.radius", String.valueOf(lccRefRadius));
		} 
		catch (final NumberFormatException ex)
		{
			showWarning("Invalid value for LCC Reference Point Radius. It must be an integer between " + refRadiusSlider.getMinimum() + " and " + refRadiusSlider.getMaximum() + ".");
		}
	}

	/**
	 * Same pattern over 0..300 percent, plus automatic gain handling: a change not marked as made
	 * by code turns the automatic gain box off.
	 */
	final void updateRefGain(final ControlSource controlSource)
	{
		try 
		{
			switch (controlSource) 
			{
			    case TEXT_FIELD:
			    	int inputValue = Integer.parseInt(refGainField.getText());
			        if (inputValue >= refGainSlider.getMinimum() && inputValue <= refGainSlider.getMaximum()) 
			        {
			        	lccRefGain = inputValue;
			        	refGainSlider.setValue(lccRefGain); // Sync slider
			        } 
			        else 
			        {
			        	refGainField.setText(String.valueOf(lccRefGain)); // Revert
			            throw new NumberFormatException();
			        }
			        break;
			    case SLIDER:
			    	lccRefGain = refGainSlider.getValue();
			    	refGainField.setText(String.valueOf(lccRefGain)); // Sync text field
			        break;
			}
			// Code that changes the gain raises updatingControls first, so only edits by the user
			// uncheck the box.
			if (!updatingControls)
			{
				// setSelected fires no ActionEvent on a check box, so updateAutoRefGain is called
				// directly to update the mirrored flag and store it.
				autoRefGainCheckBox.setSelected(false);
				updateAutoRefGain();
			}
			Settings.set("lcc.ref.point.gain", String.valueOf(lccRefGain));
		} 
		catch (final NumberFormatException ex) 
		{
			showWarning("Invalid value for LCC Reference Point Gain. It must be an integer between " + refGainSlider.getMinimum() + " and " + refGainSlider.getMaximum() + ".");
		}
	}

	private void updateRefPointMode()
	{
	    // Index 0 is "Average" and index 1 is "Custom Selection"; this lookup needs RefPointMode's
	    // constants in that order.
	    refPointMode = RefPointMode.values()[refPointModeCombo.getSelectedIndex()];
	    // The ordinal is stored as text, which the constructor parses back into a combo index.
	    Settings.set("lcc.ref.point.mode", String.valueOf(refPointMode.ordinal()));

	    // Only CUSTOM uses the position and radius controls; the gain controls stay enabled in
	    // every mode.
	    if (refPointMode == RefPointMode.CUSTOM) 
	    {
	        // Custom selected: enable sliders & fields
	    	refHorizontalSlider.setEnabled(true);
	    	refVerticalSlider.setEnabled(true);
	    	refRadiusSlider.setEnabled(true);

	    	refHorizontalField.setEnabled(true);
	    	refVerticalField.setEnabled(true);
	    	refRadiusField.setEnabled(true);
	    } 
	    else 
	    {
	        // Non-custom selected: disable sliders & fields
	    	refHorizontalSlider.setEnabled(false);
	    	refVerticalSlider.setEnabled(false);
	    	refRadiusSlider.setEnabled(false);

	    	refHorizontalField.setEnabled(false);
	    	refVerticalField.setEnabled(false);
	    	refRadiusField.setEnabled(false);
	    }
	}

	/**
	 * Displays an error dialog with the given message.
	 *
	 * @param message the error message to show
	 */
	private static void showError(final String message) 
	{
		// A null parent centers the modal dialog on screen; the call returns once the dialog is
		// dismissed.
		JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Displays an information dialog with the given message.
	 *
	 * @param message the informational message to show
	 */
	private static void showInformation(final String message) 
	{
		JOptionPane.showMessageDialog(null, message, "Information", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Displays a warning dialog with the given message.
	 *
	 * @param message the warning message to show
	 */
	private static void showWarning(final String message) 
	{
		// Every update method uses this when it rejects input.
		JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
	}	
	
	/**
	 * Resets the performance tuning parameters (bucket sizes and thresholds)
	 * to their default values.
	 */
	private void resetPerformanceDefaults()
	{
		// Each value goes through its update method, so it is checked and stored like a typed
		// entry: 65536 for both bucket sizes, and 300 and 32 for the thresholds.
		averageBucketSizeField.setText("65536");
		updateAverageBucketSize(); 
		medianBucketSizeField.setText("65536");
		updateMedianBucketSize();
		averageThresholdField.setText("300");
		updateAverageThreshold();
		medianThresholdField.setText("32");
		updateMedianThreshold();
	}

	/**
	 * Resets all LCC-related settings to their default values.
	 * 
	 * <p>This includes thresholds, correction values, blur, and reference point settings.</p>
	 */
	private void resetLccDefaults()
	{
		// Every default goes through its update method, so sliders, mirrored fields and stored
		// settings all change together.
		lccMinField.setText("0");
		updateLccMin(ControlSource.TEXT_FIELD);
		lccSaturationField.setText("65535");
		updateLccSaturation(ControlSource.TEXT_FIELD);
		// All three channels receive 100 with the dependency on, so the order of these steps makes
		// no difference here.
		correctionRField.setText("100");
		updateCorrectionR(ControlSource.TEXT_FIELD, true);
		correctionGField.setText("100");
		updateCorrectionG(ControlSource.TEXT_FIELD, true);
		correctionBField.setText("100");
		updateCorrectionB(ControlSource.TEXT_FIELD, true);
		lccMaxGainField.setText("100");
		updateLccMaxGain(ControlSource.TEXT_FIELD);
		noiseField.setText(structuralOnlyCheckBox.isSelected()?"0":"0");
		updateNoiseReduction(ControlSource.TEXT_FIELD);
		// Blur defaults follow the structural-only box: 64 and 64 when it is checked, 16 and 0
		// otherwise. With the raised minimum of 32 in force, the 64 values are accepted.
		blurLongField.setText(structuralOnlyCheckBox.isSelected()?"64":"16");
		updateHorizontalBlur(ControlSource.TEXT_FIELD);
		blurShortField.setText(structuralOnlyCheckBox.isSelected()?"64":"0");
		updateVerticalBlur(ControlSource.TEXT_FIELD);
		refHorizontalField.setText("50");
		updateRefHorizontal(ControlSource.TEXT_FIELD);
		refVerticalField.setText("50");
		updateRefVertical(ControlSource.TEXT_FIELD);

		// Selecting and applying the default mode disables the position and radius controls; their
		// values are still reset below.
		refPointModeCombo.setSelectedIndex(DEFAULT_REF_POINT_MODE.ordinal());
		updateRefPointMode();
		refRadiusField.setText("50");
		updateRefRadius(ControlSource.TEXT_FIELD);
		// updatingControls is not raised here, so this call unchecks the automatic gain box and
		// stores it as off; the lines below check it again and reset the gain to 100.
		refGainField.setText("100");
		updateRefGain(ControlSource.TEXT_FIELD);
		// Checked without running updateAlignChannels; all three channels already hold 100.
		alignChannelsCheckBox.setSelected(true);
		autoRefGainCheckBox.setSelected(true);
		updateAutoRefGain();
	}
	
	/**
	 * Disables all LCC-related UI controls.
	 */
	private void disableLccControls()
	{
		lccMinField.setEnabled(false);
		lccSaturationField.setEnabled(false);
		correctionRField.setEnabled(false);
		correctionGField.setEnabled(false);
		correctionBField.setEnabled(false);
		lccMaxGainField.setEnabled(false);
		minThresholdSlider.setEnabled(false);
		saturationSlider.setEnabled(false);
		correctionRSlider.setEnabled(false);
		correctionGSlider.setEnabled(false);
		correctionBSlider.setEnabled(false);
		maxGainSlider.setEnabled(false);
		alignChannelsCheckBox.setEnabled(false);
	}

	/**
	 * Enables all LCC-related UI controls.
	 */
	private void enableLccControls()
	{
		lccMinField.setEnabled(true);
		lccSaturationField.setEnabled(true);
		correctionRField.setEnabled(true);
		correctionGField.setEnabled(true);
		correctionBField.setEnabled(true);
		lccMaxGainField.setEnabled(true);
		minThresholdSlider.setEnabled(true);
		saturationSlider.setEnabled(true);
		correctionRSlider.setEnabled(true);
		correctionGSlider.setEnabled(true);
		correctionBSlider.setEnabled(true);
		maxGainSlider.setEnabled(true);		
		alignChannelsCheckBox.setEnabled(true);
	}

	/**
	 * Updates and displays elapsed and remaining time based on file currently 
	 * being processed.
	 */
	private void updateFileElapsed() 
	{
	    // Runs on every file timer tick and once when the timer stops; elapsed is in milliseconds.
	    long elapsed = System.currentTimeMillis() - fileStartTime;

	    // Hours are not wrapped, so a run longer than 99 hours widens the first field.
	    long seconds = (elapsed / 1000) % 60;
	    long minutes = (elapsed / 60000) % 60;
	    long hours = elapsed / 3600000;

	    long remainingSeconds = 0;
	    long remainingMinutes = 0;
	    long remainingHours = 0;
	    long estimatedTotalTime = 0;

	    // Estimate total time if progress bar value is not zero
	    if (fileProgressBar.getValue() != 0) 
	    {
	        // Linear estimate from the share already done. With 30000 ms elapsed and 3 of 12 files
	        // done, the total is 30000 * 12 / 3 = 120000 ms, and the remaining 90000 ms shows as
	        // 00:01:30. While the value is 0 nothing is divided and the remainder shows as zero.
	        estimatedTotalTime = elapsed * fileProgressBar.getMaximum() / fileProgressBar.getValue();
	        long totalRemaining = estimatedTotalTime - elapsed;

	        remainingSeconds = (totalRemaining / 1000) % 60;
	        remainingMinutes = (totalRemaining / 60000) % 60;
	        remainingHours = totalRemaining / 3600000;
	    }

	    // Display elapsed / estimated remaining
	    fileTimeLabel.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", hours, minutes, seconds, remainingHours, remainingMinutes, remainingSeconds));		
	}

	/**
	 * Updates and displays elapsed and remaining time based on the number of mpxls 
	 * currently being processed.
	 */
	private void updateMpxlElapsed() 
	{
	    // Same display for the megapixel bar and its own start time.
	    long elapsed = System.currentTimeMillis() - mpxlStartTime;

	    long seconds = (elapsed / 1000) % 60;
	    long minutes = (elapsed / 60000) % 60;
	    long hours = elapsed / 3600000;

	    long remainingSeconds = 0;
	    long remainingMinutes = 0;
	    long remainingHours = 0;
	    long estimatedTotalTime = 0;

	    // Estimate total time if progress bar value is not zero
	    if (mpxlProgressBar.getValue() != 0) 
	    {
	        // For example, 45000 ms elapsed at 150 of 600 mpxl gives a 180000 ms total, with
	        // 135000 ms (00:02:15) remaining.
	        estimatedTotalTime = elapsed * mpxlProgressBar.getMaximum() / mpxlProgressBar.getValue();
	        long totalRemaining = estimatedTotalTime - elapsed;

	        remainingSeconds = (totalRemaining / 1000) % 60;
	        remainingMinutes = (totalRemaining / 60000) % 60;
	        remainingHours = totalRemaining / 3600000;
	    }

	    // Display elapsed / estimated remaining
	    mpxlTimeLabel.setText(String.format("%02d:%02d:%02d / %02d:%02d:%02d", hours, minutes, seconds, remainingHours, remainingMinutes, remainingSeconds));		
	}

	private void setFileCountText(final int count) 
	{
		// Shared by setFileProgress, so the label always shows the bar value.
		filesCountLabel.setText(count+" files");
	}

	private void setMpxlCountText(final int count) 
	{
		mpxlCountLabel.setText(count+" mpxl");
	}

	// ---- Timer and progress methods ----

	@Override	
	public final void startFileTimer() 
	{
		// The start time is taken before the timer starts, so the first tick measures from it.
		fileStartTime = System.currentTimeMillis();
		fileTimer.start();
	}

	@Override
	public final void startMpxlTimer() 
	{
		mpxlStartTime = System.currentTimeMillis();
		mpxlTimer.start();
	}

	@Override	
	public final void resetFileProgress() 
	{
		// Clears the bar, count and time labels; the maximum and the timer are left as they are.
		fileProgressBar.setValue(0);
		filesCountLabel.setText("0 files");
		fileTimeLabel.setText("00:00:00 / 00:00:00");
	}

	@Override	
	public final void resetMpxlProgress() 
	{
		mpxlProgressBar.setValue(0);
		mpxlCountLabel.setText("0 mpxl");
		mpxlTimeLabel.setText("00:00:00 / 00:00:00");
	}

	@Override	
	public final void setFileTotal(final int total) 
	{
		// The file bar's maximum is the multiplier in the time estimate.
		fileProgressBar.setMaximum(total);
	}

	@Override	
	public final void setMpxlTotal(final int total)
	{
		mpxlProgressBar.setMaximum(total);
	}

	@Override	
	public final void setFileProgress(final int value) 
	{
		// Keeps the count label equal to the bar value.
		fileProgressBar.setValue(value);
		setFileCountText(value);
	}

	@Override	
	public final void setMpxlProgress(final int value) 
	{
		mpxlProgressBar.setValue(value);
		setMpxlCountText(value);
	}

	@Override	
	public final void incrementFileProgress(final int delta) 
	{
		// Advances the bar by one per call through setFileProgress, so the count label follows.
		setFileProgress(fileProgressBar.getValue() + 1);
	}

	@Override
	public final void addMpxlProgress(final int delta) 
	{
		// Adds the given number of megapixels to the bar and updates its label.
		setMpxlProgress(mpxlProgressBar.getValue() + delta);
	}

	@Override
	public final void stopFileTimer() 
	{
		// A last refresh before stopping leaves the final times on screen. When the bar is full,
		// the estimate equals the elapsed time and the remainder shows 00:00:00.
		updateFileElapsed();
		fileTimer.stop();
	}

	@Override
	public final void stopMpxlTimer() 
	{
		updateMpxlElapsed();
		mpxlTimer.stop();
	}

	@Override
	public final void showCompletion() 
	{
		// Notify completion and optionally open the source folder
		// The dialog is modal, so the folder opens only after it is dismissed.
		JOptionPane.showMessageDialog(null, "Processing completed!", "Information", JOptionPane.INFORMATION_MESSAGE);
		
		// The folder is opened only when Desktop is available and the box is checked.
		if (Desktop.isDesktopSupported() && openFolderCheckBox.isSelected()) 
		{
			String folderPath = sourcePath;
			// For single-file input the parent folder is opened: a source of /a/b/img.3fr gives
			// /a/b.
			if (processingMode.getInputKind() == InputKind.FILE) 
			{
				folderPath = FilenameUtils.getFullPathNoEndSeparator(sourcePath);							
			}
			try 
			{
				Desktop.getDesktop().open(new File(folderPath));
			} 
			catch (final IOException e) 
			{
				// A failure to open the folder is shown, and Execute is still enabled again
				// afterwards.
				showError("Unable to open folder: " + e.getMessage());
			}
		}			
		// Re-enables Execute after a run that completed.
		executeButton.setEnabled(true);
	}

	/**
	 * Takes the Properties returned by the run and, while automatic gain is on, shows the reported
	 * gain on the reference gain controls.
	 */
	private void applyLccAutoGain(final Properties properties) 
	{
	    // Nothing is shown when the run returned no properties or when automatic gain is off.
	    if (properties == null || !lccAutoRefGain) return;

	    // The gain is a ratio stored as text under lccAutoGain; if it is absent or empty, the
	    // controls stay unchanged.
	    final String lccAutoGain = properties.getProperty("lccAutoGain");
	    if (lccAutoGain == null || lccAutoGain.isEmpty()) return;

	    // The ratio becomes a whole percent by truncation: "1.237" gives 123.7 and then 123.
	    int gainPercent = (int) (Double.parseDouble(lccAutoGain) * 100);
	    int min = refGainSlider.getMinimum();
	    int max = refGainSlider.getMaximum();

	    // Values outside the slider's 0..300 range are clamped for display, with a warning: a
	    // ratio of 3.5 gives 350, which is shown as 300.
	    if (gainPercent < min) 
	    {
	        showWarning("LCC Auto Gain value turned out to be too low (" + gainPercent + 
	                "%). Probably the image and/or its LCC are overexposed. That out of range gain has been applied to the image anyway, but the slider setting could only be set to the minimum selectable value (" + 
	                min + "%).");
	        gainPercent = min;
	    } 
	    else if (gainPercent > max) 
	    {
	        showWarning("LCC Auto Gain value turned out to be too high (" + gainPercent + 
	                "%). Probably the image and/or its LCC are underexposed. That out of range gain has been applied to the image anyway, but the slider setting could only be set to the maximum selectable value (" + 
	                max + "%).");
	        gainPercent = max;
	    }

	    // Raised so that showing the computed gain does not count as a user edit, which leaves
	    // automatic gain on.
	    updatingControls = true;
	    refGainField.setText(String.valueOf(gainPercent));
	    updateRefGain(ControlSource.TEXT_FIELD);
	    updatingControls = false;
	}

    /**
     * Builds the user interface components and their layout.
     */
    private void initComponents() {
        // BorderLayout with 10 px gaps; all content sits in panel1 at the center.
        contentPane = new JPanel();
        contentPane.setLayout(new BorderLayout(10, 10));
        final JPanel panel1 = new JPanel();
        // panel1 is a single column of 13 rows: 0 operation, file type and shaping; 2 performance
        // title; 3 performance fields; 4 performance reset; 6 source; 8 LCC; 10 progress; 12
        // Execute and Exit. Rows 1, 5, 7, 9 and 11 hold spacers.
        panel1.setLayout(new GridLayoutManager(13, 1, new Insets(15, 15, 15, 15), -1, -1));
        panel1.setEnabled(true);
        contentPane.add(panel1, BorderLayout.CENTER);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(15, 15, 15, 15), -1, -1));
        panel1.add(panel2, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel3 = new JPanel();
        // Two rows, one per progress bar, each with a caption, the bar, a count label and a time
        // label.
        panel3.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        processingFilesLabel = new JLabel();
        processingFilesLabel.setText("Processing files:");
        panel3.add(processingFilesLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fileProgressBar = new JProgressBar();
        // The bars take the spare width (WANT_GROW) while captions and labels keep a fixed size.
        panel3.add(fileProgressBar, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        composingFilesLabel = new JLabel();
        composingFilesLabel.setText("Composing files:");
        panel3.add(composingFilesLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mpxlProgressBar = new JProgressBar();
        panel3.add(mpxlProgressBar, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filesCountLabel = new JLabel();
        filesCountLabel.setText("files");
        panel3.add(filesCountLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mpxlCountLabel = new JLabel();
        mpxlCountLabel.setText("mpxl");
        panel3.add(mpxlCountLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fileTimeLabel = new JLabel();
        fileTimeLabel.setText("00:00:00 / 00:00:00");
        panel3.add(fileTimeLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mpxlTimeLabel = new JLabel();
        mpxlTimeLabel.setText("00:00:00 / 00:00:00");
        panel3.add(mpxlTimeLabel, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        // Execute and Exit sit side by side in row 0.
        panel4.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel4, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        executeButton = new JButton();
        executeButton.setText("Execute");
        panel4.add(executeButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exitButton = new JButton();
        exitButton.setText("Exit");
        panel4.add(exitButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel5, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        selectSourceButton = new JButton();
        selectSourceButton.setText("Select Source Folder");
        selectSourceButton.setVerticalAlignment(0);
        // The fixed preferred size of 183x26 keeps the button the same size when its text switches
        // between file and folder.
        panel6.add(selectSourceButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(183, 26), null, 1, false));
        sourceLabel = new JLabel();
        sourceLabel.setAutoscrolls(false);
        sourceLabel.setHorizontalAlignment(10);
        sourceLabel.setHorizontalTextPosition(11);
        sourceLabel.setText("<chose source folder>");
        // Fixed 800 px width; abbreviatePath trims the source path to fit this width.
        panel6.add(sourceLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, new Dimension(800, -1), new Dimension(800, 17), new Dimension(800, -1), 0, false));
        openFolderCheckBox = new JCheckBox();
        openFolderCheckBox.setText("Open folder when finished processing");
        // Read by showCompletion after a run; off by default.
        panel6.add(openFolderCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        final Spacer spacer1 = new Spacer();
        panel6.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final JLabel label1 = new JLabel();
        // loadFont returns a 16 pt copy of the label's current font, or null when the label has
        // none, in which case the default font stays.
        Font label1Font = loadFont(null, -1, 16, label1.getFont());
        if (label1Font != null) label1.setFont(label1Font);
        label1.setForeground(new Color(-1731765));
        label1.setText("Source");
        panel5.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel7.setEnabled(true);
        panel1.add(panel7, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel7.add(panel8, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel8.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Bucket Size (average):");
        label2.setToolTipText("<html>Memory sliding window (KB) when \"frame-averaging\".<br>\nBy increasing this value, performances may increase but memory usage will increase as well.<br>\nYou may experience memory issues if this value is too high.<br>\nDepending on the amount of memory of your PC, a sweet spot must be found.</html>");
        panel8.add(label2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        averageBucketSizeField = new JTextField();
        panel8.add(averageBucketSizeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), null, 0, false));
        final JLabel label3 = new JLabel();
        label3.setText("Bucket Size (median):");
        label3.setToolTipText("<html>Memory sliding window (KB) when \"frame-medianing\".<br>\nBy increasing this value, performances may increase but memory usage will increase as well.<br>\nYou may experience memory issues if this value is too high.<br>\nDepending on the amount of memory of your PC, a sweet spot must be found.</html>");
        panel8.add(label3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        medianBucketSizeField = new JTextField();
        panel8.add(medianBucketSizeField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), null, 0, false));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel7.add(panel9, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel9.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label4 = new JLabel();
        label4.setText("Multithread Threshold (average):");
        label4.setToolTipText("<html>Due to the overhead introduced by multithreading, a small number of files are usually processed<br>\nfaster when done sequencially, while a big amount will benefit of parallel processing.<br>\nThis value sets the threshold on the number of files to be \"frame-average\"d to switch from sequential<br>\nto parallel processing. Depending on the amount of CPU cores of your PC, a sweet spot must be found.</html>");
        panel9.add(label4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        averageThresholdField = new JTextField();
        panel9.add(averageThresholdField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), null, 0, false));
        final JLabel label5 = new JLabel();
        label5.setText("Multithread Threshold (median)");
        label5.setToolTipText("<html>Due to the overhead introduced by multithreading, a small number of files are usually processed<br>\nfaster when done sequencially, while a big amount will benefit of parallel processing.<br>\nThis value sets the threshold on the number of files to be \"frame-medianed\" to switch from sequential<br>\nto parallel processing. Depending on the amount of CPU cores of your PC, a sweet spot must be found.</html>");
        panel9.add(label5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        medianThresholdField = new JTextField();
        panel9.add(medianThresholdField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, -1), null, 0, false));
        final JPanel panel10 = new JPanel();
        panel10.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel10, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel11 = new JPanel();
        panel11.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel10.add(panel11, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel11.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label6 = new JLabel();
        label6.setForeground(new Color(-1731765));
        label6.setText("Operation");
        panel11.add(label6, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        frameAverageRadio = new JRadioButton();
        // Selected at start to match the AverageStrategy that processingMode begins with; choosing
        // another default here would also need processingMode changed.
        frameAverageRadio.setSelected(true);
        frameAverageRadio.setText("Frame-Average");
        frameAverageRadio.setToolTipText("Averaging frames smoothes transitions and reduce noise");
        panel11.add(frameAverageRadio, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        frameMedianRadio = new JRadioButton();
        frameMedianRadio.setText("Frame-Median");
        frameMedianRadio.setToolTipText("Median smoothes transitions and remove moving objects");
        panel11.add(frameMedianRadio, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        batchImageLccRadio = new JRadioButton();
        batchImageLccRadio.setText("Batch: Image + LCC");
        batchImageLccRadio.setToolTipText("<html>Apply LCC to images. Image are sorted alphabetically by file name.<br>Each LCCs in the source folder must follow its corresponding images.</html>");
        panel11.add(batchImageLccRadio, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        batchLccImageRadio = new JRadioButton();
        batchLccImageRadio.setText("Batch: LCC + Image");
        batchLccImageRadio.setToolTipText("<html>Apply LCC to images. Image are sorted alphabetically by file name.<br>Each LCCs in the source folder must precede its corresponding images.</html>");
        panel11.add(batchLccImageRadio, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        batchSingleLccRadio = new JRadioButton();
        batchSingleLccRadio.setText("Batch: Single LCC");
        batchSingleLccRadio.setToolTipText("<html>Apply a single LCC to a series of images.</html>");
        panel11.add(batchSingleLccRadio, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        singleImageLccRadio = new JRadioButton();
        singleImageLccRadio.setText("Single: Image + LCC");
        panel11.add(singleImageLccRadio, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel12 = new JPanel();
        panel12.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel10.add(panel12, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel12.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label7 = new JLabel();
        label7.setForeground(new Color(-1731765));
        label7.setText("File Type");
        panel12.add(label7, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 17), null, 0, false));
        fileType3frRadio = new JRadioButton();
        // Selected at start to match the initial "3fr" of fileType.
        fileType3frRadio.setSelected(true);
        fileType3frRadio.setText("3FR");
        fileType3frRadio.setToolTipText("Hasselblad 3FR RAW file");
        panel12.add(fileType3frRadio, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 25), null, 1, false));
        fileTypeFffRadio = new JRadioButton();
        // Created disabled, so the user cannot pick fff and fileType stays "3fr".
        fileTypeFffRadio.setEnabled(false);
        fileTypeFffRadio.setText("FFF");
        fileTypeFffRadio.setToolTipText("Hasselblad FFF RAW file");
        panel12.add(fileTypeFffRadio, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(72, 25), null, 1, false));
        final JPanel panel13 = new JPanel();
        panel13.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel10.add(panel13, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel13.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        shapingLabel = new JLabel();
        shapingLabel.setForeground(new Color(-1731765));
        shapingLabel.setText("Frame Weight Shaping");
        shapingLabel.setToolTipText("<html>The greater the value the more weight will be given<br>\nto the central frames of the series in the composition.<br>\nThis can help smooth some gaps out on slow moving objects<br>\nlike clouds.<br>\nNOTE: more effective on frame-average than on frame-median.</html>");
        panel13.add(shapingLabel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 17), null, 0, false));
        // Range 0..16 in steps of 2. The maximum of 16 feeds the factor mapping, and the
        // constructor replaces the layout value of 2 with 0.
        shapingSlider = new JSlider();
        shapingSlider.setMajorTickSpacing(2);
        shapingSlider.setMaximum(16);
        shapingSlider.setMinimum(0);
        shapingSlider.setMinorTickSpacing(2);
        shapingSlider.setSnapToTicks(true);
        shapingSlider.setValue(2);
        panel13.add(shapingSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, 25), null, 1, false));
        shapingField = new JTextField();
        panel13.add(shapingField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        shapingPeakSlider = new JSlider();
        // Minimum 1 with JSlider's default maximum of 100, so the peak fraction sent to the
        // strategy runs from 0.01 to 1.0.
        shapingPeakSlider.setMinimum(1);
        shapingPeakSlider.setMinorTickSpacing(1);
        shapingPeakSlider.setSnapToTicks(true);
        panel13.add(shapingPeakSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, 25), null, 1, false));
        shapingPeakField = new JTextField();
        panel13.add(shapingPeakField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JLabel label8 = new JLabel();
        label8.setText("Shape:");
        label8.setToolTipText("<html>Controls the curvature of the shaping function.<br>\nThe live graph on the right shows the current shape.</html>");
        panel13.add(label8, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        minWeightLabel = new JLabel();
        minWeightLabel.setText("Min Weight (%):");
        minWeightLabel.setToolTipText("<html>Sets the minimum weight in percentage that will be<br>\ngiven to the frames. The live graph on the right shows the<br>\ncurrent shape.</html>\n");
        panel13.add(minWeightLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        invertCheckBox = new JCheckBox();
        invertCheckBox.setText("Invert");
        invertCheckBox.setToolTipText("<html>Inverts the weight shaping function. The live<br>\ngraph on the right shows the current shape.</html>");
        panel13.add(invertCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 25), null, 0, false));
        // The curve preview fills the fourth column of the top row at a preferred size of 100x67;
        // it is created in the constructor, not here.
        panel10.add(shapingGraph, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(100, 67), null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel1.add(spacer2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), null, null, 0, false));
        final Spacer spacer3 = new Spacer();
        panel1.add(spacer3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), null, null, 0, false));
        final Spacer spacer4 = new Spacer();
        panel1.add(spacer4, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), null, null, 0, false));
        resetPerformanceButton = new JButton();
        resetPerformanceButton.setText("Reset performance tuning parameters to default values");
        resetPerformanceButton.setToolTipText("Resets all memory bucket and multithreading threshold parameters to their default values.");
        panel1.add(resetPerformanceButton, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        final JPanel panel14 = new JPanel();
        // Six rows: title, LCC file row, spacer, settings grid, spacer, reset button.
        panel14.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel14, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel14.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel15 = new JPanel();
        panel15.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel14.add(panel15, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        selectLccButton = new JButton();
        selectLccButton.setHorizontalAlignment(0);
        selectLccButton.setText("Select LCC File");
        panel15.add(selectLccButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(120, 26), null, 1, false));
        lccPathLabel = new JLabel();
        lccPathLabel.setHorizontalAlignment(10);
        lccPathLabel.setText("<chose LCC file>");
        // Fixed 735 px width; abbreviatePath fits the LCC path to it.
        panel15.add(lccPathLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(735, -1), new Dimension(735, 17), new Dimension(735, -1), 0, false));
        clearLccButton = new JButton();
        clearLccButton.setText("Clear LCC file");
        clearLccButton.setToolTipText("Deselects the LCC file so that the process can run without LCC correction.");
        panel15.add(clearLccButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        structuralOnlyCheckBox = new JCheckBox();
        structuralOnlyCheckBox.setText("Fix structural issues only");
        structuralOnlyCheckBox.setToolTipText("<html>Only correct small structural issues like PDAF banding,<br>\nsensor tiling, small dust spots. LCC must be then applied by an<br>\nexternal RAW developer (Phocus, Lightroom).<br>\nWith this option, it is advisable to select radius blur to 64px<br>\nas minimum.</html>");
        // Spans all three columns under the LCC buttons.
        panel15.add(structuralOnlyCheckBox, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        final JPanel panel16 = new JPanel();
        // Two columns of setting groups split by a spacer row: thresholds and blur/noise on top,
        // correction levels and reference point below.
        panel16.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel14.add(panel16, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel17 = new JPanel();
        panel17.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel16.add(panel17, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel17.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        minThresholdLabel = new JLabel();
        minThresholdLabel.setText("Min Threshold:");
        minThresholdLabel.setToolTipText("<html>Sets the minimum value of the LCC to be considered for correction (0-65535)<br>Normally Hasselblad RAW files have a black level set to 4096.</html>");
        panel17.add(minThresholdLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        minThresholdSlider = new JSlider();
        minThresholdSlider.setMajorTickSpacing(10);
        // 0..MAX_LCC_VALUE, the 16-bit range. The initial 4096 is replaced by
        // the saved setting at startup.
        minThresholdSlider.setMaximum(MAX_LCC_VALUE);
        minThresholdSlider.setMinorTickSpacing(1);
        minThresholdSlider.setSnapToTicks(true);
        minThresholdSlider.setToolTipText("Minimum LCC value to be takein in consideration for the correction (% in respect to 0).");
        minThresholdSlider.setValue(4096);
        panel17.add(minThresholdSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        lccMinField = new JTextField();
        lccMinField.setText("");
        panel17.add(lccMinField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        saturationLabel = new JLabel();
        saturationLabel.setText("Saturation Threshold:");
        saturationLabel.setToolTipText("<html>Sets the maximum value of the LCC to be considered for correction (0-65535)<br>Normally Hasselblad RAW files have a maximum pixel level set to 65535.</html>");
        panel17.add(saturationLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        saturationSlider = new JSlider();
        saturationSlider.setMajorTickSpacing(10);
        saturationSlider.setMaximum(MAX_LCC_VALUE);
        saturationSlider.setMinimum(0);
        saturationSlider.setMinorTickSpacing(1);
        saturationSlider.setPaintLabels(false);
        saturationSlider.setPaintTicks(false);
        saturationSlider.setPaintTrack(true);
        saturationSlider.setSnapToTicks(true);
        saturationSlider.setToolTipText("Maximum LCC value to be takein in consideration for the correction (% in respect maximum).");
        saturationSlider.setValue(MAX_LCC_VALUE);
        panel17.add(saturationSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        lccSaturationField = new JTextField();
        lccSaturationField.setText("");
        panel17.add(lccSaturationField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JPanel panel18 = new JPanel();
        panel18.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel16.add(panel18, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel18.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        blurLongLabel = new JLabel();
        blurLongLabel.setText("Blur - Long Side (px):");
        blurLongLabel.setToolTipText("<html>Sets the radius of LCC blur along the long side of the frame.<br>Increasing it will reduce the noise in the final image,<br>but it will reduce the effectiveness of the banding issue correction.</html>");
        panel18.add(blurLongLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        blurLongSlider = new JSlider();
        blurLongSlider.setMajorTickSpacing(8);
        // Both blur sliders run up to 128 px; their minimum changes with the structural-only
        // toggle.
        blurLongSlider.setMaximum(128);
        blurLongSlider.setMinorTickSpacing(1);
        blurLongSlider.setPaintTicks(false);
        blurLongSlider.setSnapToTicks(true);
        blurLongSlider.setValue(0);
        panel18.add(blurLongSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        blurLongField = new JTextField();
        panel18.add(blurLongField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        blurShortLabel = new JLabel();
        blurShortLabel.setText("Blur - Short Side (px):");
        blurShortLabel.setToolTipText("<html>Sets the radius of LCC blur along the short side of the frame.<br>Increasing it will reduce the noise in the final image,<br>but it will reduce the effectiveness of the banding issue correction.</html>");
        panel18.add(blurShortLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        blurShortSlider = new JSlider();
        blurShortSlider.setMajorTickSpacing(8);
        blurShortSlider.setMaximum(128);
        blurShortSlider.setMinorTickSpacing(1);
        blurShortSlider.setSnapToTicks(true);
        blurShortSlider.setValue(0);
        panel18.add(blurShortSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        blurShortField = new JTextField();
        panel18.add(blurShortField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        noiseLabel = new JLabel();
        noiseLabel.setText("Noise Reduction:");
        noiseLabel.setToolTipText("<html>Applies a bilateral noise reduction to the final image.<br>\nThe noise reduction is inversely proportional to the vignetting<br>\nin the original image. So, the zones where more vignetting has<br>\nbeen recovered by the LCC correction receive more noise reduction.<br>\nThis will slow down the processing by a significative amount.\n</html>");
        panel18.add(noiseLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        noiseSlider = new JSlider();
        noiseSlider.setMajorTickSpacing(1);
        // Noise reduction has seven steps, 0..6.
        noiseSlider.setMaximum(6);
        noiseSlider.setMinorTickSpacing(1);
        noiseSlider.setSnapToTicks(true);
        noiseSlider.setToolTipText("");
        noiseSlider.setValue(3);
        panel18.add(noiseSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        noiseField = new JTextField();
        panel18.add(noiseField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JPanel panel19 = new JPanel();
        panel19.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel16.add(panel19, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel19.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label9 = new JLabel();
        label9.setText("Ref Point - Long Side (%):");
        label9.setToolTipText("<html>The flat-field correction needs a reference point in the LCC file to normalize the levels.<br>\nNormally, the LCC center (50%, 50%) works. It may not work if this specific point contains anomalies<br>\n(eg. banding or CA). In such cases, you can move the point around the LCC image.<br>\nTry to pick-up a point outside the degraded shifted area, ideally as close to the lens center as possible.</html>");
        panel19.add(label9, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refHorizontalSlider = new JSlider();
        refHorizontalSlider.setMajorTickSpacing(10);
        refHorizontalSlider.setMinorTickSpacing(1);
        refHorizontalSlider.setSnapToTicks(true);
        // The reference sliders keep JSlider's default 0..100 range, read as percentages.
        panel19.add(refHorizontalSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refHorizontalField = new JTextField();
        panel19.add(refHorizontalField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JLabel label10 = new JLabel();
        label10.setText("Ref Point - Short Side (%):");
        label10.setToolTipText("<html>The flat-field correction needs a reference point in the LCC file to normalize the levels.<br>\nNormally, the LCC center (50%, 50%) works. It may not work if this specific point contains anomalies<br>\n(eg. banding or CA). In such cases, you can move the point around the LCC image.<br>\nTry to pick-up a point outside the degraded shifted area, ideally as close to the lens center as possible.</html>");
        panel19.add(label10, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refVerticalSlider = new JSlider();
        refVerticalSlider.setMajorTickSpacing(10);
        refVerticalSlider.setMinorTickSpacing(1);
        refVerticalSlider.setSnapToTicks(true);
        panel19.add(refVerticalSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refVerticalField = new JTextField();
        panel19.add(refVerticalField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        refPointModeLabel = new JLabel();
        refPointModeLabel.setText("Ref Point Mode:");
        refPointModeLabel.setToolTipText("<html>\n<ul>\n  <li>Average: average of the full LCC image. It may result<br>\nin wrong correction if the LCC contais a lot of CA.<br></li>\n<li>Custom: single point or an area, selected by Ref Points and Radius.</li></html>");
        panel19.add(refPointModeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refPointModeCombo = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        defaultComboBoxModel1.addElement("Average");
        defaultComboBoxModel1.addElement("Custom Selection");
        // The item order sets the index-to-RefPointMode mapping in updateRefPointMode.
        refPointModeCombo.setModel(defaultComboBoxModel1);
        refPointModeCombo.setToolTipText("");
        panel19.add(refPointModeCombo, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refRadiusLabel = new JLabel();
        refRadiusLabel.setText("Ref Point Radius (%):");
        refRadiusLabel.setToolTipText("<html>Set the radius of the LCC area around the selected<br>\nRef Point to be averaged for LCC correction.<br>\nA value of 0 means the exact selected Ref Point.<br>\n100 corresponds to half of the image diagonal</html>");
        panel19.add(refRadiusLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refRadiusSlider = new JSlider();
        refRadiusSlider.setMajorTickSpacing(10);
        refRadiusSlider.setMinorTickSpacing(1);
        refRadiusSlider.setSnapToTicks(true);
        panel19.add(refRadiusSlider, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refRadiusField = new JTextField();
        panel19.add(refRadiusField, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        refGainLabel = new JLabel();
        refGainLabel.setText("Ref Point Gain (%):");
        refGainLabel.setToolTipText("<html>Increases the overall gain of the LCC ref point. This will increase the brightness<br>\nof the final image. Useful in presence of highly degraded LCC where even clipping<br>\nmay occur to the final image.</html>");
        panel19.add(refGainLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        refGainSlider = new JSlider();
        refGainSlider.setMajorTickSpacing(10);
        // The maximum of 300 is also the upper clamp in applyLccAutoGain.
        refGainSlider.setMaximum(300);
        refGainSlider.setMinorTickSpacing(1);
        refGainSlider.setSnapToTicks(true);
        refGainSlider.setValue(100);
        panel19.add(refGainSlider, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        refGainField = new JTextField();
        panel19.add(refGainField, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        autoRefGainCheckBox = new JCheckBox();
        autoRefGainCheckBox.setText("Auto Ref Point Gain");
        autoRefGainCheckBox.setToolTipText("<html>Avoid pink cast on normalized clipped highlights<br>\nby automatically adjusting the LCC refpoint gain so it<br>\nkeeps them, and the rest of image as well, at their original<br>\nbrightness levels.</html>");
        panel19.add(autoRefGainCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        final JPanel panel20 = new JPanel();
        panel20.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel16.add(panel20, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel20.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        correctionRLabel = new JLabel();
        correctionRLabel.setText("Correction Level R (%):");
        correctionRLabel.setToolTipText("<html>Sets the amount of LCC correction to be applied in the red channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
        panel20.add(correctionRLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        correctionRSlider = new JSlider();
        correctionRSlider.setMajorTickSpacing(10);
        // Correction sliders run 0..200 percent.
        correctionRSlider.setMaximum(200);
        correctionRSlider.setMinorTickSpacing(1);
        correctionRSlider.setSnapToTicks(true);
        correctionRSlider.setToolTipText("");
        correctionRSlider.setValue(100);
        panel20.add(correctionRSlider, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        correctionRField = new JTextField();
        correctionRField.setText("");
        panel20.add(correctionRField, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final JLabel label11 = new JLabel();
        label11.setText("Correction Level B (%):");
        label11.setToolTipText("<html>Sets the amount of LCC correction to be applied in the blue channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
        panel20.add(label11, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        correctionGSlider = new JSlider();
        correctionGSlider.setMajorTickSpacing(10);
        correctionGSlider.setMaximum(200);
        correctionGSlider.setMinorTickSpacing(1);
        correctionGSlider.setSnapToTicks(true);
        correctionGSlider.setToolTipText("");
        correctionGSlider.setValue(100);
        panel20.add(correctionGSlider, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        final JLabel label12 = new JLabel();
        label12.setText("Correction Level G (%):");
        label12.setToolTipText("<html>Sets the amount of LCC correction to be applied in the green channel.<br>\nNormally it should be kept to 100%. You may increase it together with the other<br>\nchannels to over-correct, or disjoined from the other channels to fine-tune color<br>\ndominant correction.</html>");
        panel20.add(label12, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        correctionBSlider = new JSlider();
        correctionBSlider.setMajorTickSpacing(10);
        correctionBSlider.setMaximum(200);
        correctionBSlider.setMinorTickSpacing(1);
        correctionBSlider.setSnapToTicks(true);
        correctionBSlider.setToolTipText("");
        correctionBSlider.setValue(100);
        panel20.add(correctionBSlider, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        correctionGField = new JTextField();
        panel20.add(correctionGField, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        correctionBField = new JTextField();
        panel20.add(correctionBField, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        alignChannelsCheckBox = new JCheckBox();
        // Checked at build time; the constructor replaces this with the stored state.
        alignChannelsCheckBox.setSelected(true);
        alignChannelsCheckBox.setText("Align Channels");
        alignChannelsCheckBox.setToolTipText("Keeps the correction level of three color channels aligned.");
        panel20.add(alignChannelsCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        maxGainLabel = new JLabel();
        maxGainLabel.setText("Max Correction Gain:");
        maxGainLabel.setToolTipText("<html>Sets the LCC gain level. This is useful in presence of strong vignetting in the image,<br>\nespecially in conjunction with the LCC average mode which in such cases may produce a dark<br>\nresulting image, and sometimes even underclipping (pink casts on highlights).<br>\nIn such cases, increase the gain to 120-130%, or even more</html>");
        panel20.add(maxGainLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 1, false));
        maxGainSlider = new JSlider();
        maxGainSlider.setMajorTickSpacing(10);
        // Max gain runs 0..1000 percent.
        maxGainSlider.setMaximum(1000);
        maxGainSlider.setMinorTickSpacing(1);
        maxGainSlider.setSnapToTicks(true);
        maxGainSlider.setToolTipText("Maximum allowed vignette gain.");
        maxGainSlider.setValue(100);
        panel20.add(maxGainSlider, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(160, -1), null, 0, false));
        lccMaxGainField = new JTextField();
        lccMaxGainField.setText("");
        panel20.add(lccMaxGainField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null, 0, false));
        final Spacer spacer5 = new Spacer();
        panel16.add(spacer5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 5), null, null, 0, false));
        final Spacer spacer6 = new Spacer();
        panel16.add(spacer6, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 5), null, null, 0, false));
        final Spacer spacer7 = new Spacer();
        panel14.add(spacer7, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 5), null, null, 0, false));
        final JLabel label13 = new JLabel();
        Font label13Font = loadFont(null, -1, 16, label13.getFont());
        if (label13Font != null) label13.setFont(label13Font);
        label13.setForeground(new Color(-1731765));
        label13.setText("LCC / Flat-Field");
        panel14.add(label13, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel21 = new JPanel();
        panel21.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel14.add(panel21, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        resetLccButton = new JButton();
        resetLccButton.setText("Reset LCC parameters to default values");
        resetLccButton.setToolTipText("Resets all LCC parameters to their default values.");
        panel21.add(resetLccButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(300, -1), null, 0, false));
        final Spacer spacer8 = new Spacer();
        panel14.add(spacer8, new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 5), null, 0, false));
        final Spacer spacer9 = new Spacer();
        panel14.add(spacer9, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final Spacer spacer10 = new Spacer();
        panel1.add(spacer10, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), null, null, 0, false));
        final Spacer spacer11 = new Spacer();
        panel1.add(spacer11, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, new Dimension(-1, 10), null, null, 1, false));
        final JLabel label14 = new JLabel();
        Font label14Font = loadFont(null, -1, 16, label14.getFont());
        if (label14Font != null) label14.setFont(label14Font);
        label14.setForeground(new Color(-1731765));
        label14.setText("Performance Tuning Parameters");
        panel1.add(label14, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        // Makes the six operation radios mutually exclusive.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(frameAverageRadio);
        buttonGroup.add(frameMedianRadio);
        buttonGroup.add(batchImageLccRadio);
        buttonGroup.add(batchLccImageRadio);
        buttonGroup.add(batchSingleLccRadio);
        buttonGroup.add(singleImageLccRadio);
        final ButtonGroup buttonGroup1;
        // Does the same for the two file type radios.
        buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(fileType3frRadio);
        buttonGroup1.add(fileTypeFffRadio);
    }

    /**
     * Creates a 16pt version of the current font, or returns null if there is none.
     */
    private static Font loadFont(String fontName, int style, int size, Font currentFont) {
        // Returns null when there is no current font; callers then keep the label's default font.
        if (currentFont == null) return null;
        String resultName = currentFont.getName();
        Font font = new Font(resultName, currentFont.getStyle(), 16);
        // On macOS a plain Font is built; elsewhere the font is fetched through StyleContext.
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        Font fontWithFallback = isMac
                ? new Font(font.getFamily(), font.getStyle(), font.getSize())
                : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        // Wrapped as a FontUIResource unless it already is one; Swing treats UIResource values as
        // look-and-feel defaults, which may be replaced when the UI is reinstalled.
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }

    /**
     * Returns the root panel of the user interface.
     */
    private JComponent getRootComponent() {
        return contentPane;
    }
}
