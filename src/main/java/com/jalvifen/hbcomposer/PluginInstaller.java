/*
 * Builds the AWT menu items that install or remove a bundled Lightroom Classic plugin folder.
 * Installing finds the bundled folder from the running code's location, checks that it exists, and
 * creates the per-user Modules directory if needed. It then deletes any previous copy and copies
 * the bundle tree in, and offers to reveal the result. Uninstalling checks that the Modules
 * directory exists, asks for confirmation and deletes the plugin tree. Every failure inside a
 * listener is caught and shown as an error dialog rather than propagated. The private
 * installPlugin and uninstallPlugin repeat the listeners' steps, using getBundledPluginDirectory
 * for the lookup.
 */
package com.jalvifen.hbcomposer;

import java.awt.Desktop;
import java.awt.MenuItem;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Static utilities to install and uninstall the Lightroom Classic plugin
 * bundled with the application.
 *
 * <p>The bundled plugin is looked up under {@code Contents/Resources} of the
 * enclosing {@code .app} (located via the code source URL), or next to the
 * code location otherwise, and copied to the Lightroom Classic Modules
 * directory for the current user.
 */
public class PluginInstaller
{

    /**
     * Serves both as the folder name searched for in the bundle and as the folder name created
     * under Modules, so install and uninstall address the same path.
     */
    private static final String pluginBundleName = "HBComposer.lrplugin";

    /**
     * Creates the menu item that installs (or updates) the bundled plugin.
     */
    public static MenuItem createInstallMenuItem()
    {
        MenuItem item = new MenuItem("Install Lightroom Plugin…");
        // Everything in the listener sits in one try, so a URI conversion error or an I/O failure
        // at any step ends in the Installation failed dialog showing the exception message.
        item.addActionListener(e -> {
            try
            {
                // Locate the .lrplugin bundled inside the .app under Contents/Resources
                Path codeLocation = Paths.get(
                        PluginInstaller.class.getProtectionDomain()
                                .getCodeSource().getLocation().toURI());
                Path contents = codeLocation;
                // Walks up until a component named Contents is found; the root has a null file
                // name and a null parent, which ends the loop. For
                // /Apps/X.app/Contents/Java/app.jar it stops at /Apps/X.app/Contents.
                while (contents != null
                        && (contents.getFileName() == null
                            || !contents.getFileName().toString().equals("Contents")))
                {
                    contents = contents.getParent();
                }
                // With that example the bundle is
                // /Apps/X.app/Contents/Resources/HBComposer.lrplugin; without a Contents ancestor,
                // /opt/x/lib/app.jar gives /opt/x/lib/HBComposer.lrplugin.
                Path pluginDir = (contents != null)
                        ? contents.resolve("Resources").resolve(pluginBundleName)
                        : codeLocation.getParent().resolve(pluginBundleName);

                // Checked before anything is deleted, so a missing bundle leaves an already
                // installed copy untouched.
                if (!Files.isDirectory(pluginDir))
                {
                    javax.swing.JOptionPane.showMessageDialog(null,
                            "Could not find the bundled plugin at:\n" + pluginDir,
                            "HBComposer LrC Plugin",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }

                Path modulesDir = getModulesDirectory();
                Files.createDirectories(modulesDir);

                Path target = modulesDir.resolve(pluginBundleName);
                // The old copy is removed first so files absent from the new bundle do not linger;
                // the flag only changes the message wording.
                boolean upgrade = Files.exists(target);
                if (upgrade) deleteTree(target);
                copyTree(pluginDir, target);

                StringBuilder msg = new StringBuilder();
                msg.append(upgrade ? "Plugin updated." : "Plugin installed.");
                msg.append("\n\nRestart Lightroom Classic to load the Plugin.");
                msg.append("\nYou can manage its configuration under File -> Plug-in Manager...");
                msg.append("\n\nInstalled to:\n").append(target);

                // Returns the index of the pressed button, 0 for OK and 1 for Reveal in Finder;
                // closing the dialog returns -1 and is treated like OK.
                int choice = javax.swing.JOptionPane.showOptionDialog(null,
                        msg.toString(),
                        "HBComposer LrC Plugin",
                        javax.swing.JOptionPane.DEFAULT_OPTION,
                        javax.swing.JOptionPane.INFORMATION_MESSAGE,
                        null,
                        new Object[]{"OK", "Reveal in Finder"},
                        "OK");

                if (choice == 1 && Desktop.isDesktopSupported())
                {
                    Desktop desktop = Desktop.getDesktop();
                    try
                    {
                        // If browsing to a file is unsupported, this throws
                        // UnsupportedOperationException and the Modules folder is opened instead.
                        desktop.browseFileDirectory(target.toFile());
                    }
                    catch (UnsupportedOperationException uoe)
                    {
                        desktop.open(target.getParent().toFile());
                    }
                }
            }
            catch (Exception ex)
            {
                javax.swing.JOptionPane.showMessageDialog(null,
                        "Installation failed:\n" + ex.getMessage(),
                        "HBComposer LrC Plugin",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        });
        return item;
    }

    /**
     * Creates the menu item that removes the plugin from the Lightroom
     * Classic Modules directory.
     *
     * <p>Asks the user to confirm before deleting. If the Modules directory
     * does not exist an error dialog is shown instead.</p>
     */
    public static MenuItem createUninstallMenuItem()
    {
        MenuItem item = new MenuItem("Uninstall Lightroom Plugin…");
        item.addActionListener(e -> {
            try
            {
                Path modulesDir = getModulesDirectory();
                // Only the Modules directory is checked; if the plugin folder itself is absent,
                // Files.walk in deleteTree throws NoSuchFileException and the catch below reports
                // it as a failed uninstall.
                if (!Files.isDirectory(modulesDir))
                {
                    javax.swing.JOptionPane.showMessageDialog(null,
                            "Could not find the installed plugin at:\n" + modulesDir,
                            "HBComposer LrC Plugin",
                            javax.swing.JOptionPane.ERROR_MESSAGE);
                    return;
                }

                int confirm = javax.swing.JOptionPane.showConfirmDialog(null,
                        "Uninstall Lightroom Plugin?",
                        "HBComposer LrC Plugin",
                        javax.swing.JOptionPane.YES_NO_OPTION,
                        javax.swing.JOptionPane.QUESTION_MESSAGE);
                // Any answer other than Yes, including closing the dialog, cancels without
                // deleting anything.
                if (confirm != javax.swing.JOptionPane.YES_OPTION) return;

                Path pluginDir = modulesDir.resolve(pluginBundleName);
                deleteTree(pluginDir);

                javax.swing.JOptionPane.showMessageDialog(null,
                        "Plugin uninstalled.\n\nRestart Lightroom Classic to complete the removal.",
                        "HBComposer LrC Plugin",
                        javax.swing.JOptionPane.INFORMATION_MESSAGE);
            }
            catch (Exception ex)
            {
                javax.swing.JOptionPane.showMessageDialog(null,
                        "Uninstallation failed:\n" + ex.getMessage(),
                        "HBComposer LrC Plugin",
                        javax.swing.JOptionPane.ERROR_MESSAGE);
            }
        });
        return item;
    }

    /**
     * Performs the same check, delete, copy and report sequence as the install menu listener,
     * taking the bundle path from getBundledPluginDirectory.
     */
    private static void installPlugin(JComponent parent)
    {
        try
        {
            Path pluginDir = getBundledPluginDirectory();
            if (!Files.isDirectory(pluginDir))
            {
                JOptionPane.showMessageDialog(null,
                        "Could not find the bundled plugin at:\n" + pluginDir,
                        "HBComposer LrC Plugin", JOptionPane.ERROR_MESSAGE);
                return;
            }

            Path modulesDir = getModulesDirectory();
            Files.createDirectories(modulesDir);

            Path target = modulesDir.resolve(pluginBundleName);
            boolean upgrade = Files.exists(target);
            if (upgrade) deleteTree(target);
            copyTree(pluginDir, target);

            StringBuilder msg = new StringBuilder();
            msg.append(upgrade ? "Plugin updated." : "Plugin installed.");
            msg.append("\n\nRestart Lightroom Classic to load the Plugin.");
            msg.append("\nYou can manage its configuration under File -> Plug-in Manager...");
            msg.append("\n\nInstalled to:\n").append(target);

            int choice = JOptionPane.showOptionDialog(null,
                    msg.toString(),
                    "HBComposer LrC Plugin",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.INFORMATION_MESSAGE,
                    null,
                    new Object[]{"OK", "Reveal in Finder"},
                    "OK");

            if (choice == 1 && Desktop.isDesktopSupported())
            {
                Desktop desktop = Desktop.getDesktop();
                try
                {
                    desktop.browseFileDirectory(target.toFile());
                }
                catch (UnsupportedOperationException uoe)
                {
                    // Browsing to the file is not supported here;
                    // fall back to opening the parent modules folder.
                    desktop.open(target.getParent().toFile());
                }
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(null,
                    "Installation failed:\n" + ex.getMessage(),
                    "HBComposer LrC Plugin", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same sequence as the uninstall menu listener: check Modules, confirm, delete the plugin
     * tree, report.
     */
    private static void uninstallPlugin(JComponent parent)
    {
        try
        {
            Path modulesDir = getModulesDirectory();
            if (!Files.isDirectory(modulesDir))
            {
                JOptionPane.showMessageDialog(null,
                        "Could not find the installed plugin at:\n" + modulesDir,
                        "HBComposer LrC Plugin", JOptionPane.ERROR_MESSAGE);
                return;
            }

            int confirm = JOptionPane.showConfirmDialog(null,
                    "Uninstall Lightroom Plugin?",
                    "HBComposer LrC Plugin",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) return;

            Path pluginDir = modulesDir.resolve(pluginBundleName);
            deleteTree(pluginDir);

            JOptionPane.showMessageDialog(null,
                    "Plugin uninstalled.\n\nRestart Lightroom Classic to complete the removal.",
                    "HBComposer LrC Plugin", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(null,
                    "Uninstallation failed:\n" + ex.getMessage(),
                    "HBComposer LrC Plugin", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * An os.name containing win selects %APPDATA%\Adobe\Lightroom\Modules; every other system gets
     * ~/Library/Application Support/Adobe/Lightroom/Modules under user.home.
     */
    private static Path getModulesDirectory()
    {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win"))
        {
            String appData = System.getenv("APPDATA");
            return Paths.get(appData, "Adobe", "Lightroom", "Modules");
        }
        else
        {
            String home = System.getProperty("user.home");
            return Paths.get(home, "Library", "Application Support", "Adobe", "Lightroom", "Modules");
        }
    }

    /**
     * Returns the path to the {@code .lrplugin} directory bundled with the
     * running application.
     *
     * <p>Walks up from the code source location to the enclosing
     * {@code Contents} directory and resolves
     * {@code Resources/HBComposer.lrplugin} there. Falls back to
     * {@code <parent-of-code-location>/HBComposer.lrplugin} when no
     * {@code Contents} directory is found.</p>
     */
    private static Path getBundledPluginDirectory() throws URISyntaxException
    {
        Path jarLocation = java.nio.file.Paths.get(
                PluginInstaller.class.getProtectionDomain()
                        .getCodeSource().getLocation().toURI());

        // Walk up until we find a directory named "Contents" (.app bundle),
        // then look for HBComposer.lrplugin in Contents/Resources/.
        Path current = jarLocation;
        // Returns at the nearest Contents ancestor, so if several ancestors bear that name the
        // innermost one is used.
        while (current != null)
        {
            if (current.getFileName() != null && current.getFileName().toString().equals("Contents"))
                return current.resolve("Resources").resolve(pluginBundleName);
            current = current.getParent();
        }

        // Fallback: plugin sits next to the code location
        return jarLocation.getParent().resolve(pluginBundleName);
    }

    private static void copyTree(Path source, Path target) throws IOException
    {
        // The target is passed first and the source second, matching the PluginCopyVisitor
        // constructor order.
        Files.walkFileTree(source, new PluginCopyVisitor(target, source));
    }

    private static void deleteTree(Path root) throws IOException
    {
        // Files.walk lists a directory before its children; sorting paths in reverse order puts a
        // child such as root/a/b after root/a in natural order and therefore before it here, so
        // contents are deleted before the folder holding them. The try-with-resources closes the
        // walk's directory handles.
        try (var s = Files.walk(root))
        {
            s.sorted(Comparator.reverseOrder()).forEach(p -> {
                // A path that cannot be deleted is skipped silently, which also leaves its parent
                // directories in place; only an error from Files.walk itself reaches the caller.
                try { Files.delete(p); } catch (IOException ignored) {}
            });
        }
    }
}
