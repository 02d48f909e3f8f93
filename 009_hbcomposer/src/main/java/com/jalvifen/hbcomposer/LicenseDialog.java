/*
 * Builds the license dialog, matches its look and feel to the macOS light or dark setting, and
 * asks LicenseManager whether a license is registered. That answer sets which buttons show,
 * whether the text area takes a key or lists the license details, and what closing does. Register,
 * Unregister, Cancel, Escape and the window close button all lead through register, unregister or
 * onClose. A LicenseException during the startup check removes the stored "lic" entry and ends the
 * process with status 1.
 */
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
 * Dialog used to register or view the current license.
 * <p>Shows different states: can register a new license, displays the current registered
 * license, or can unregister an existing license. Reads and writes using {@link LicenseManager}.</p>
 */
public final class LicenseDialog extends JDialog
{
	/** The main content pane for the dialog. */
	private JPanel contentPanel;

	/** Button to register the entered license. */
	private JButton registerButton;

	/** Button to remove an existing license. */
	private JButton unregisterButton;

	/** Button to close the dialog. */
	private JButton cancelButton;

	/** Text area for inputting or displaying license details. */
	private JTextArea licenseTextArea;

	/** Flag indicating whether a license is registered. */
	private boolean registered = false;

	/** Manager instance used to validate and store licenses. */
	private LicenseManager licenseManager = new LicenseManager();

	/**
	 * Label placed next to the license text area.
	 */
	private JLabel licenseLabel;

	/**
	 * Creates the license dialog.
	 */
	public LicenseDialog()
	{
		// setupUI has to run first, because every later step uses the panel, buttons and text area
		// it creates; they are null before it.
		setupUI();

		// follow the system light/dark appearance
		System.setProperty("apple.awt.application.appearance", "system");
		// isDarkMode returns false whenever the macOS command can't run, so other systems get the
		// light theme.
		boolean dark = isDarkMode();
		try
		{
			if (dark)
			{
				UIManager.setLookAndFeel(new FlatMacDarkLaf());
			}
			else
			{
				UIManager.setLookAndFeel(new FlatMacLightLaf());
			}
		}
		catch (Exception ignored)
		{
		}

		// The dialog is a fixed 500x400 and modal, so the caller's setVisible blocks until the
		// dialog is disposed or the process exits.
		setSize(new Dimension(500, 400));
		setResizable(false);
		setContentPane(contentPanel);
		setModal(true);
		getRootPane().setDefaultButton(registerButton);

		// wire actions
		registerButton.addActionListener(event -> register());
		unregisterButton.addActionListener(event -> unregister());
		cancelButton.addActionListener(event -> onClose());

		// closing the window goes through onClose
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Because the default close action is turned off, the close button only acts through this
		// listener, which calls onClose; without a license that ends the application rather than
		// just hiding the dialog.
		addWindowListener(new DialogWindowListener(this));

		// esc as cancel
		contentPanel.registerKeyboardAction(
				e -> onClose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
		);

		try
		{
			// The registered flag set here is read again by onClose, so it decides whether
			// dismissing the dialog closes it or exits.
			registered = licenseManager.isRegistered();
			if (registered)
			{
				// In the registered state only Unregister and Cancel can be seen, and the text
				// area shows the stored details instead of taking input.
				unregisterButton.setVisible(true);
				registerButton.setVisible(false);

				// show associated data
				licenseTextArea.setText(
						"Registered to: "  + System.lineSeparator() +
						"Full Name: " + licenseManager.getFullName() + System.lineSeparator() +
						"Email: " + licenseManager.getEmail() + System.lineSeparator() +
						"License Type: " + licenseManager.getLicenseType() + System.lineSeparator() +
						"License Version: " + licenseManager.getLicenseVersion() + System.lineSeparator() +
						"License Expiration: " + licenseManager.getExpiration() + System.lineSeparator() +
						"Associated device ID: " + licenseManager.getDeviceId() + System.lineSeparator()
				);
				// The area stays enabled but not editable, so the details still render normally
				// and can be selected but not changed.
				licenseTextArea.setEditable(false);
				licenseTextArea.setEnabled(true);
			}
			else
			{
				unregisterButton.setVisible(false);
				registerButton.setVisible(true);
				licenseTextArea.setEditable(true);
				licenseTextArea.setEnabled(true);
			}

		} catch (LicenseException e)
		{
			// The stored entry is removed before the message appears, so the next launch starts
			// unregistered.
			LicenseStore.remove("lic");
			JOptionPane.showMessageDialog(this, e.getMessage() +
							"The license has been removed and the application will close. " +
							"Please re-open and re-register.",
					"License Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Returns whether macOS reports a dark interface style.
	 */
	private static boolean isDarkMode()
	{
		try
		{
			String command = "defaults read -g AppleInterfaceStyle";
			// Any line on standard output counts as dark mode. An empty output, where readLine
			// gives null, or an IOException, gives false.
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = reader.readLine();
			if (line != null)
			{
				return true;
			}
		}
		catch(IOException ignored)
		{
		}
		return false;
	}

	/**
	 * Registers the license entered in the dialog.
	 */
	private void register()
	{
		// Trimming makes input that is only whitespace count as empty, so no register call is made
		// for it.
		String licenseKey = licenseTextArea.getText().trim();

		if (licenseKey.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "Please enter a license key!");
			return;
		}

		try
		{
			// On failure the method returns before dispose, so the dialog stays open with the
			// entered text for another try.
			licenseManager.register(licenseKey);
			JOptionPane.showMessageDialog(this, "License registered successfully!", "Success",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (LicenseException e)
		{
			JOptionPane.showMessageDialog(this, e.getMessage(), "License Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		dispose();
	}

	/**
	 * Unregisters a currently stored license.
	 */
	private void unregister()
	{
		int confirm = JOptionPane.showConfirmDialog(
				this,
				"Are you sure you want to unregister the license?",
				"Unregister License",
				JOptionPane.YES_NO_OPTION
		);

		// Only an explicit Yes removes the license; No or closing the confirmation leaves
		// everything as it was.
		if (confirm == JOptionPane.YES_OPTION)
		{
			LicenseStore.remove("lic");
			JOptionPane.showMessageDialog(this, "License unregistered successfully! HBComposer will close now, reopen it to register a new license.");
			// The process exits here rather than returning to the dialog, so the app is never left
			// running with the stored license removed.
			System.exit(0);
		}
	}

	/**
	 * Handles dialog close / cancel.
	 * <p>If no license is registered, the application exits.</p>
	 */
	final void onClose()
	{
		// Cancel, Escape and the window close button all reach this method, so one rule decides:
		// dispose when registered, otherwise exit with status 0.
		if (registered)
		{
			dispose();
		}
		else
		{
			System.exit(0);
		}
	}

	/**
	 * Builds the dialog's components and layout.
	 */
	private void setupUI()
	{
		contentPanel = new JPanel();
		// Two rows in one column: row 0 holds mainPanel with the title, label and text area, and
		// row 1 holds the button bar, inside a 10-pixel inset.
		contentPanel.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
		contentPanel.setMaximumSize(new Dimension(400, 200));
		contentPanel.setMinimumSize(new Dimension(400, 200));
		contentPanel.setPreferredSize(new Dimension(400, 200));
		JPanel buttonBar = new JPanel();
		buttonBar.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		contentPanel.add(buttonBar, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 1, null, null, null, 0, false));
		// The spacer fills column 0 of the bar, which pushes buttonPanel in column 1 to the right
		// edge.
		buttonBar.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
		buttonBar.add(buttonPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
		registerButton = new JButton();
		registerButton.setText("Register");
		// The buttons go in columns Register 0, Unregister 1, Cancel 2, an order that differs from
		// the order in which they are created.
		buttonPanel.add(registerButton, new GridConstraints(0, 0, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		cancelButton = new JButton();
		cancelButton.setText("Cancel");
		buttonPanel.add(cancelButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		unregisterButton = new JButton();
		unregisterButton.setText("Unregister");
		buttonPanel.add(unregisterButton, new GridConstraints(0, 1, 1, 1, 0, 1, 3, 0, null, null, null, 0, false));
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		contentPanel.add(mainPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
		JLabel titleLabel = new JLabel();
		// createFont uses neither the name nor the style argument; it returns a 14-point copy of
		// the label's current font.
		Font titleFont = createFont(null, -1, 14, titleLabel.getFont());
		if (titleFont != null)
		{
			titleLabel.setFont(titleFont);
		}
		titleLabel.setForeground(new Color(-1731765));
		titleLabel.setText("Product Registration");
		mainPanel.add(titleLabel, new GridConstraints(0, 0, 1, 2, 0, 0, 0, 0, null, null, null, 0, false));
		JPanel textPanel = new JPanel();
		textPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		// The text area sits in column 1 of row 1 with the "License:" label in column 0, while the
		// title spans both columns of row 0.
		mainPanel.add(textPanel, new GridConstraints(1, 1, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
		textPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), null, 0, 0, null, null));
		licenseTextArea = new JTextArea();
		licenseTextArea.setLineWrap(true);
		textPanel.add(licenseTextArea, new GridConstraints(0, 0, 1, 1, 0, 3, 4, 4, null, null, null, 0, false));
		licenseLabel = new JLabel();
		licenseLabel.setText("License:");
		mainPanel.add(licenseLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
	}

	/**
	 * Returns a 14-point copy of the given font as a {@link FontUIResource}, or null when no font is given.
	 */
	private static Font createFont(String fontName, int style, int size, Font currentFont)
	{
		// A null font gives null, and the caller then keeps the label's default font.
		if (currentFont == null)
		{
			return null;
		}
		String name = currentFont.getName();
		Font baseFont = new Font(name, currentFont.getStyle(), 14);
		boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
		// On macOS the font is rebuilt directly; elsewhere it comes from StyleContext.getFont,
		// with the same family, style and size.
		Font fontWithFallback = isMac
				? new Font(baseFont.getFamily(), baseFont.getStyle(), baseFont.getSize())
				: new StyleContext().getFont(baseFont.getFamily(), baseFont.getStyle(), baseFont.getSize());
		if (fontWithFallback instanceof FontUIResource)
		{
			return fontWithFallback;
		}
		// The result is wrapped as a FontUIResource unless it already is one, in which case it is
		// returned unchanged.
		return new FontUIResource(fontWithFallback);
	}

	private JComponent getContentPanel()
	{
		return contentPanel;
	}
}
