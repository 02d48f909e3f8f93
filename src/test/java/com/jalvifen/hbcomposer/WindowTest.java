/*
 * Drives the main window through JUnit: before each test a fresh window opens on a cleared
 * preferences node, and after each test the frame is disposed. Each test changes controls on the
 * event thread through TestWindow. It then checks slider values, field texts, which controls are
 * enabled, and the strings that Settings.get returns.
 */
package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WindowTest
{
    /**
     * Replaced before every test, so only the static HBComposer.frame is shared between tests, and
     * close disposes it.
     */
    private TestWindow window;

    @BeforeEach
    void open() throws Exception {
        window = TestWindow.open();
    }

    @AfterEach
    void close() throws Exception {
        window.close();
    }

    /**
     * Commits a field without giving the window real focus.
     */
    private void leave(String field, String text) throws Exception {
        JTextField f = window.get(field);
        TestWindow.edt(() -> {
            f.setText(text);
            // Calls each focus-lost listener directly, after the text is set on the event thread,
            // so the listeners read the new value.
            for (FocusListener l : f.getFocusListeners()) l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
        });
    }

    private void doubleClick(String slider) throws Exception {
        JSlider s = window.get(slider);
        // A MOUSE_CLICKED event at (3,3) with a click count of 2 and button 1. Only listeners for
        // clicks see it, because no press or release is sent.
        TestWindow.edt(() -> s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_CLICKED, 0, 0, 3, 3, 2, false, MouseEvent.BUTTON1)));
    }

    private int value(String slider) throws Exception {
        return window.<JSlider>get(slider).getValue();
    }

    /**
     * Each row holds a field, its slider, a typed value and the value that a double click
     * restores.
     */
    @Test
    void everyFieldCommitsOnFocusLossAndEverySliderResetsOnDoubleClick() throws Exception {
        // field, slider, a typed value, the value a double click puts back (structural-only is on)
        Object[][] pairs = {
            {"shapingField", "shapingSlider", 4, 0}, {"shapingPeakField", "shapingPeakSlider", 30, 50},
            {"lccMinField", "minThresholdSlider", 1000, 0}, {"lccSaturationField", "saturationSlider", 60000, 65535},
            {"correctionRField", "correctionRSlider", 80, 100}, {"correctionGField", "correctionGSlider", 70, 100},
            {"correctionBField", "correctionBSlider", 60, 100}, {"lccMaxGainField", "maxGainSlider", 150, 100},
            {"noiseField", "noiseSlider", 2, 0}, {"blurLongField", "blurLongSlider", 40, 64},
            {"blurShortField", "blurShortSlider", 40, 64}, {"refHorizontalField", "refHorizontalSlider", 30, 50},
            {"refVerticalField", "refVerticalSlider", 30, 50}, {"refRadiusField", "refRadiusSlider", 30, 50},
            {"refGainField", "refGainSlider", 150, 100}};
        // The window opens with the defaults of application.properties.
        assertEquals("64", window.<JTextField>get("blurShortField").getText());
        assertEquals("300", window.<JTextField>get("averageThresholdField").getText());
        assertTrue(window.<JCheckBox>get("autoRefGainCheckBox").isSelected());
        // Typing first matters: for example, shapingField typed 4 moves shapingSlider to 4, and
        // the double click then has to bring it back to 0.
        for (Object[] p : pairs) {
            leave((String) p[0], String.valueOf(p[2]));
            // Both sides are boxed Integers, so a slider that ignored the field would fail here,
            // with the field name in the message.
            assertEquals(p[2], value((String) p[1]), (String) p[0]);
            doubleClick((String) p[1]);
            assertEquals(p[3], value((String) p[1]), (String) p[1]);
            // The reset has to flow back from the slider into the field text too.
            assertEquals(String.valueOf(p[3]), window.<JTextField>get((String) p[0]).getText(), (String) p[0]);
        }
        // Typing a gain switched auto gain off; the values went to the settings store.
        assertFalse(window.<JCheckBox>get("autoRefGainCheckBox").isSelected());
        // Gain reads 100 and blur reads 64 because the double clicks on refGainSlider and on both
        // blur sliders ran last and were stored.
        assertEquals("100", Settings.get("lcc.ref.point.gain"));
        assertEquals("64", Settings.get("lcc.horizontal.blur"));
    }

    @Test
    void alignedChannelsFollowTheOneTyped() throws Exception {
        // With a fresh window's settings, the red and blue sliders follow the typed green value of
        // 70.
        leave("correctionGField", "70");
        assertEquals(70, value("correctionRSlider"));
        assertEquals(70, value("correctionBSlider"));
    }

    @Test
    void performanceFieldsPersistAndResetToDefaults() throws Exception {
        leave("averageBucketSizeField", "1024");
        leave("medianBucketSizeField", "2048");
        leave("averageThresholdField", "7");
        leave("medianThresholdField", "9");
        // Each typed value reaches the settings store as soon as its field loses focus.
        assertEquals("1024", Settings.get("average.bucket.size.multiplicator"));
        assertEquals("2048", Settings.get("median.bucket.size.multiplicator"));
        assertEquals("7", Settings.get("average.process.linear.threshold"));
        assertEquals("9", Settings.get("median.process.linear.threshold"));
        // The reset gives 65536, 65536, 300 and 32, whatever was typed before.
        window.click("resetPerformanceButton");
        assertEquals("65536", Settings.get("average.bucket.size.multiplicator"));
        assertEquals("65536", Settings.get("median.bucket.size.multiplicator"));
        assertEquals("300", Settings.get("average.process.linear.threshold"));
        assertEquals("32", Settings.get("median.process.linear.threshold"));
    }

    @Test
    void operationsEnableTheControlsTheyUse() throws Exception {
        // The three arrays are parallel, indexed by mode; lcc marks the modes whose LCC buttons
        // should be enabled.
        String[] modes = {"batchImageLccRadio", "batchLccImageRadio", "batchSingleLccRadio", "singleImageLccRadio", "frameMedianRadio"};
        boolean[] lcc = {false, false, true, true, true};
        String[] source = {"Select Source Folder", "Select Source Folder", "Select Source Folder", "Select Source File", "Select Source Folder"};
        for (int i = 0; i < modes.length; i++) {
            window.click(modes[i]);
            assertEquals(lcc[i], window.<JComponent>get("selectLccButton").isEnabled(), modes[i]);
            assertEquals(lcc[i], window.<JComponent>get("clearLccButton").isEnabled(), modes[i]);
            // Only the frame median mode expects the bucket, threshold, shaping and invert
            // controls to be enabled.
            boolean frame = modes[i].startsWith("frame");
            for (String c : new String[] {"averageBucketSizeField", "medianThresholdField", "resetPerformanceButton", "shapingSlider", "shapingPeakField", "invertCheckBox"}) {
                assertEquals(frame, window.<JComponent>get(c).isEnabled(), modes[i] + " " + c);
            }
            assertEquals(source[i], window.<JButton>get("selectSourceButton").getText());
            // Execute stays disabled in every mode, because no source has been chosen yet.
            assertFalse(window.<JComponent>get("executeButton").isEnabled());
        }
    }

    @Test
    void closingTheWindowAsksFirstAndKeepsItOpenOnNo() throws Exception {
        // invokeLater is used because the confirm dialog is modal: invokeAndWait would block until
        // the dialog closed, and the test thread must stay free to poll for it.
        SwingUtilities.invokeLater(() -> HBComposer.frame.dispatchEvent(new WindowEvent(HBComposer.frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals("Wanna exit?", TestWindow.dismissDialog(JOptionPane.NO_OPTION));
        // Answering No must leave the frame showing.
        TestWindow.edt(() -> assertTrue(HBComposer.frame.isVisible()));
    }

    @Test
    void customReferencePointEnablesItsControls() throws Exception {
        JComboBox<?> mode = window.get("refPointModeCombo");
        // The radius slider starts disabled on a fresh window.
        assertFalse(window.<JComponent>get("refRadiusSlider").isEnabled());
        TestWindow.edt(() -> mode.setSelectedIndex(RefPointMode.CUSTOM.ordinal()));
        assertTrue(window.<JComponent>get("refRadiusSlider").isEnabled());
        assertTrue(window.<JComponent>get("refHorizontalField").isEnabled());
        // Choosing the custom mode is stored at once.
        assertEquals("1", Settings.get("lcc.ref.point.mode"));
    }
}
