/*
 * Asks the user to confirm before the application exits when its window is closed.
 */
package com.jalvifen.hbcomposer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class WindowCloseHandler extends WindowAdapter {
  
  private HBComposer composer;

  WindowCloseHandler(HBComposer form) {
    this.composer = form;
  }

  @Override
  public final void windowClosing(WindowEvent e) {
    // Show confirmation dialog
    int choice = JOptionPane.showConfirmDialog(null,
          "Wanna exit?",
          "Exit HBComposer",
          JOptionPane.YES_NO_OPTION);
        
    // If YES, close the window
    if (choice == JOptionPane.YES_OPTION) {
      super.windowClosing(e);
      // System.exit ends the whole JVM, not just this window.
      System.exit(0);
    } else {
      // On No, the frame is set so that closing does nothing, which keeps the window open.
      HBComposer.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
  }
}
