package com.jalvifen.hbcomposer;

import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

/**
 * The product registration dialog.
 *
 * <p>If a valid license is stored, the dialog shows its details and offers to
 * unregister it; otherwise it lets the user enter a license key and register
 * it through a {@link LicenseManager}.</p>
 *
 * <p>Cancelling or closing the dialog without a registered license exits the
 * application.</p>
 *
 * @see LicenseManager
 * @see LicenseException
 */
public final class RegistrationDialog extends JDialog
{
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Attributes
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    /** Root panel; used as the dialog's content pane. */
    private JPanel contentPanel;
    
    /** The "Register" button. */
    private JButton registerButton;
    
    /** The "Cancel" button. */
    private JButton cancelButton;
    
    /** Multi-line area in which the license key is entered or the stored license details are shown. */
    private JTextArea licenseArea;
    
    /** The "License:" label beside the license area. */
    private JLabel licenseLabel;

    /** The "Unregister" button. */
    private JButton unregisterButton;

    /** {@code true} if a valid license is stored; {@code false} otherwise. */
    private boolean registered = false;
    
    /** The license manager, which validates, registers and describes the license. */
    private LicenseManager licenseManager = new LicenseManager();

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    public RegistrationDialog() {
        // The component tree must exist before anything below runs, because every later step uses
        // contentPanel or the buttons that setupUi creates.
        super();
        setupUi();

        // This is set before the look and feel is installed, so macOS window decorations follow
        // the system light or dark appearance.
        System.setProperty("apple.awt.application.appearance", "system");
        boolean darkMode = isDarkMode();
        // If either look and feel fails to install, the exception is swallowed and the dialog
        // keeps working with the current look and feel.
        try {
            if (darkMode) {
                UIManager.setLookAndFeel(new FlatMacDarkLaf());
            } else {
                UIManager.setLookAndFeel(new FlatMacLightLaf());
            }
        } catch (Exception exc) {
            // the current look and feel is kept
        }

        setSize(new Dimension(500, 400));
        setResizable(false);
        setContentPane(contentPanel);
        // The dialog is modal, so setVisible blocks the caller until dispose or System.exit ends
        // it.
        setModal(true);
        // Pressing Enter triggers Register. When Register is hidden for a registered license,
        // Enter does nothing visible.
        getRootPane().setDefaultButton(registerButton);

        // Empty or whitespace-only input is rejected before the license manager is called. A
        // LicenseException keeps the dialog open for another try, and only a successful
        // registration disposes it.
        registerButton.addActionListener(e -> {
            String license = licenseArea.getText().trim();
            if (license.isEmpty()) {
                JOptionPane.showMessageDialog(RegistrationDialog.this, "Please enter a license key!");
                return;
            }
            try {
                licenseManager.register(license);
                JOptionPane.showMessageDialog(RegistrationDialog.this, "License registered successfully!", "Success", JOptionPane.INFORMATION_MESSAGE);
            } catch (LicenseException exc) {
                JOptionPane.showMessageDialog(RegistrationDialog.this, exc.getMessage(), "License Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            dispose();
        });

        unregisterButton.addActionListener(e -> {
            // showConfirmDialog returns 0 for YES_OPTION and -1 when the confirm box is closed, so
            // only an explicit Yes removes the license.
            int res = JOptionPane.showConfirmDialog(RegistrationDialog.this, "Are you sure you want to unregister the license?", "Unregister License", JOptionPane.YES_NO_OPTION);
            if (res == 0) {
                // The stored "lic" setting is removed before exiting, so the next start finds no
                // license and asks for one again.
                AppSettings.removeSetting("lic");
                JOptionPane.showMessageDialog(RegistrationDialog.this, "License unregistered successfully! HBComposer will close now, reopen it to register a new license.");
                System.exit(0);
            }
        });

        cancelButton.addActionListener(e -> onCancel());

        // Closing the window does nothing by itself and goes through the window listener to
        // onCancel instead. Without this, closing an unlicensed dialog would let the application
        // continue.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new RegistrationDialogWindowListener(this));

        // Escape pressed anywhere inside contentPanel behaves like the Cancel button.
        contentPanel.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // registered stays false until this point. It is decided after the listeners are attached,
        // and onCancel reads it whenever it fires.
        try {
            registered = licenseManager.validateStoredLicense();
            if (registered) {
                unregisterButton.setVisible(true);
                registerButton.setVisible(false);
                licenseArea.setText("Registered to: " + System.lineSeparator()
                        + "Full Name: " + licenseManager.getFullName() + System.lineSeparator()
                        + "Email: " + licenseManager.getEmail() + System.lineSeparator()
                        + "License Type: " + licenseManager.getLicenseType() + System.lineSeparator()
                        + "License Version: " + licenseManager.getVersion() + System.lineSeparator()
                        + "License Expiration: " + licenseManager.getExpiryDate() + System.lineSeparator()
                        + "Associated device ID: " + licenseManager.getDeviceId() + System.lineSeparator());
                // The details are read-only but stay enabled, so the text is not greyed out and
                // can still be selected and copied.
                licenseArea.setEditable(false);
                licenseArea.setEnabled(true);
            } else {
                unregisterButton.setVisible(false);
                registerButton.setVisible(true);
                licenseArea.setEditable(true);
                licenseArea.setEnabled(true);
            }
        } catch (LicenseException exc) {
            // A stored license that fails validation is deleted, and the application exits with
            // status 1. A plain user cancel exits with status 0.
            AppSettings.removeSetting("lic");
            JOptionPane.showMessageDialog(RegistrationDialog.this, exc.getMessage() + "The license has been removed and the application will close. Please re-open and re-register.", "License Error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Private methods
    // -----------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * Reports dark mode when reading the macOS global AppleInterfaceStyle
     * default yields any output.
     */
    private static boolean isDarkMode() {
        // On non-macOS systems the command cannot start, exec throws IOException, and the light
        // theme is chosen. Only the first line of standard output is read.
        try {
            Process process = Runtime.getRuntime().exec("defaults read -g AppleInterfaceStyle");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return reader.readLine() != null;
        } catch (IOException exc) {
            return false;
        }
    }

    /**
     * Registers the license key entered in the text area through the license
     * manager. If the operation fails, a message box is shown and the dialog
     * is not closed, so that the operation can be retried.
     */
    private void onRegister() {
        String license = licenseArea.getText().trim();
        if (license.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a license key!");
            return;
        }
        try {
            licenseManager.register(license);
            JOptionPane.showMessageDialog(this, "License registered successfully!", "Success", JOptionPane.INFORMATION_MESSAGE);
        } catch (LicenseException exc) {
            JOptionPane.showMessageDialog(this, exc.getMessage(), "License Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        dispose();
    }

    /**
     * After confirmation, removes the stored license and exits the application.
     */
    private void onUnregister() {
        int res = JOptionPane.showConfirmDialog(this, "Are you sure you want to unregister the license?", "Unregister License", JOptionPane.YES_NO_OPTION);
        if (res == 0) {
            AppSettings.removeSetting("lic");
            JOptionPane.showMessageDialog(this, "License unregistered successfully! HBComposer will close now, reopen it to register a new license.");
            System.exit(0);
        }
    }

    /**
     * Closes the dialog; exits the application if no license is registered.
     */
    final void onCancel() {
        // Leaving the dialog without a registered license ends the application, so it never runs
        // unlicensed. This method is package-private because the window listener calls it.
        if (!registered) {
            System.exit(0);
            return;
        }
        dispose();
    }

    /**
     * Builds the component tree of the dialog.
     */
    private void setupUi() {
        contentPanel = new JPanel();
        // GridConstraints arguments are row, column, row span, column span, anchor, fill,
        // horizontal and vertical size policy, sizes, indent and a flag.
        contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
        contentPanel.setMaximumSize(new Dimension(400, 200));
        contentPanel.setMinimumSize(new Dimension(400, 200));
        contentPanel.setPreferredSize(new Dimension(400, 200));
        JPanel buttonBar = new JPanel();
        buttonBar.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        contentPanel.add(buttonBar, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null, 0, false));
        buttonBar.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        buttonBar.add(buttonPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        registerButton = new JButton();
        registerButton.setText("Register");
        // Register uses column 0, Unregister column 1 and Cancel column 2. The constructor shows
        // only one of Register and Unregister at a time.
        buttonPanel.add(registerButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        cancelButton = new JButton();
        cancelButton.setText("Cancel");
        buttonPanel.add(cancelButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        unregisterButton = new JButton();
        unregisterButton.setText("Unregister");
        buttonPanel.add(unregisterButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
        JPanel formPanel = new JPanel();
        formPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        contentPanel.add(formPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        JLabel titleLabel = new JLabel();
        // createFont returns null only when the label has no font, and in that case the default
        // font is kept.
        Font titleFont = createFont(null, -1, 14, titleLabel.getFont());
        if (titleFont != null) {
            titleLabel.setFont(titleFont);
        }
        titleLabel.setForeground(new Color(-1731765));
        titleLabel.setText("Product Registration");
        formPanel.add(titleLabel, new GridConstraints(0, 0, 1, 2, 0, 0, 0, 0, null, null, null, 0, false));
        JPanel licensePanel = new JPanel();
        licensePanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        formPanel.add(licensePanel, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        // The titled border has a null title, so only the etched frame is drawn around the license
        // area.
        licensePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, 0, 0, null, null));
        licenseArea = new JTextArea();
        // The text area has no scroll pane, so wrapping keeps a long key visible instead of
        // running off to the right.
        licenseArea.setLineWrap(true);
        licensePanel.add(licenseArea, new GridConstraints(0, 0, 1, 1, 0, 3, 4, 4, null, null, null, 0, false));
        licenseLabel = new JLabel();
        licenseLabel.setText("License:");
        formPanel.add(licenseLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    }

    /**
     * Derives a 14 point font from the given one, wrapped as a {@link FontUIResource}.
     */
    private static Font createFont(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) {
            return null;
        }
        String name = currentFont.getName();
        Font baseFont = new Font(name, currentFont.getStyle(), 14);
        // On macOS the font is built directly. Elsewhere StyleContext supplies it from its font
        // cache.
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        Font font = isMac
                ? new Font(baseFont.getFamily(), baseFont.getStyle(), baseFont.getSize())
                : new StyleContext().getFont(baseFont.getFamily(), baseFont.getStyle(), baseFont.getSize());
        // Fonts marked as FontUIResource may be replaced by a later look-and-feel change, which is
        // the Swing convention for defaults.
        if (font instanceof FontUIResource) {
            return font;
        }
        return new FontUIResource(font);
    }

    private JComponent getRootComponent() {
        return contentPanel;
    }
}
