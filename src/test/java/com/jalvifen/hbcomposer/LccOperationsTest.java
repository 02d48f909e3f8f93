package com.jalvifen.hbcomposer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LCC operations on 48 x 36 frames cropped to x 4..43, y 4..31. Images are a flat 8192; the
 * LCC is 16384 on the left half of the crop and 32768 on the right. The reference is a custom point
 * of radius 0 at the centre of the left half ((0 + 20) & ~1 = 20, as the code offsets it by the
 * 4-pixel margin), so the correction keeps the left half and halves the right; auto gain then
 * doubles the whole image back: the left comes out at 16384, the right at 8192.
 */
class LccOperationsTest
{
    static final int W = 48, H = 36;

    @TempDir
    Path dir;

    private TestWindow window;

    /** The margin of the crop on every side. */
    private int crop = 4;

    @BeforeEach
    void open() throws Exception {
        window = TestWindow.open();
        // Structural-only off resets the LCC controls; the blur is then set to none.
        window.click("structuralOnlyCheckBox");
        window.type("blurLongField", "0");
        window.type("blurShortField", "0");
        TestWindow.edt(() -> window.<JComboBox<?>>get("refPointModeCombo").setSelectedIndex(RefPointMode.CUSTOM.ordinal()));
        window.type("refRadiusField", "0");
    }

    @AfterEach
    void close() throws Exception {
        window.close();
    }

    private File image(String name) throws Exception {
        int[] samples = new int[W * H];
        java.util.Arrays.fill(samples, 8192);
        return write(name, samples);
    }

    private File lcc(String name) throws Exception {
        int[] samples = new int[W * H];
        for (int i = 0; i < samples.length; i++) samples[i] = i % W < 24 ? 16384 : 32768;
        return write(name, samples);
    }

    private File write(String name, int[] samples) throws Exception {
        return TestRaw.write(dir.resolve(name).toFile(), W, H, 0, 65535, crop, crop, W - 2 * crop, H - 2 * crop, 1, TestRaw.pack(samples));
    }

    private void assertCorrected(String name) throws Exception {
        int[] out = TestRaw.samples(dir.resolve(name).toFile());
        for (int y = 4; y < 32; y++) {
            for (int x = 4; x < 44; x++) {
                assertEquals(x < 24 ? 16384 : 8192, out[y * W + x], 1, name + " x " + x + ", y " + y);
            }
        }
    }

    /** The executor threads the run started end with it. */
    private static void assertPoolThreadsEnd(Set<Thread> before) throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("pool-")) {
                t.join(10_000);
                assertFalse(t.isAlive(), t.getName());
            }
        }
    }

    @Test
    void batchImageLccCorrectsEachImageByTheLccAfterItSkippingEarlierOutputs() throws Exception {
        image("A.3FR");
        Files.writeString(dir.resolve("A.3FR.phos"), "sidecar");
        image("A_HBC.3FR");
        lcc("B.3FR");
        image("C.3FR");
        lcc("D.3FR");
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        assertEquals("Processing completed!", window.execute("batchImageLccRadio", dir.toFile(), null));
        assertPoolThreadsEnd(threads);
        assertCorrected("A_HBC.3FR");
        assertCorrected("C_HBC.3FR");
        assertFalse(Files.exists(dir.resolve("B_HBC.3FR")));
        assertEquals("sidecar", Files.readString(dir.resolve("A_HBC.3FR.phos")));
        assertEquals(2, window.<JProgressBar>get("fileProgressBar").getValue());
    }

    @Test
    void batchLccImageTakesTheFirstOfEachPairAsTheLcc() throws Exception {
        lcc("A.3FR");
        image("B.3FR");
        assertEquals("Processing completed!", window.execute("batchLccImageRadio", dir.toFile(), null));
        assertCorrected("B_HBC.3FR");
        assertFalse(Files.exists(dir.resolve("A_HBC.3FR")));
    }

    @Test
    void batchSingleLccCorrectsEveryImageOfTheFolderByTheChosenLcc() throws Exception {
        File lcc = lcc("lcc.3FR");
        Files.createDirectory(dir.resolve("images"));
        image("images/A.3FR");
        image("images/B.3FR");
        int[] original = TestRaw.samples(dir.resolve("images/A.3FR").toFile());
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        assertEquals("Processing completed!", window.execute("batchSingleLccRadio", dir.resolve("images").toFile(), lcc));
        assertPoolThreadsEnd(threads);
        assertCorrected("images/A_HBC.3FR");
        assertCorrected("images/B_HBC.3FR");
        assertArrayEquals(original, TestRaw.samples(dir.resolve("images/A.3FR").toFile()));
    }

    @Test
    void singleImageLccPutsTheAutoGainInTheReferenceGainControl() throws Exception {
        File image = image("A.3FR");
        File lcc = lcc("lcc.3FR");
        assertEquals("Processing completed!", window.execute("singleImageLccRadio", image, lcc));
        assertCorrected("A_HBC.3FR");
        // The gain is copied back by the worker once the completion dialog is closed.
        JTextField gain = window.get("refGainField");
        String[] text = new String[1];
        for (int i = 0; i < 100 && !"200".equals(text[0]); i++, Thread.sleep(50)) TestWindow.edt(() -> text[0] = gain.getText());
        assertEquals("200", text[0]);
        assertTrue(window.<JCheckBox>get("autoRefGainCheckBox").isSelected());
    }

    @Test
    void singleImageLccWithNoiseReductionCorrectsFramesCroppedToTheirEdges() throws Exception {
        // The crop widened by 4 pixels runs past the frame, where the levels and the noise
        // reduction must stop.
        crop = 0;
        window.type("noiseField", "2");
        File image = image("A.3FR");
        assertEquals("Processing completed!", window.execute("singleImageLccRadio", image, lcc("lcc.3FR")));
        assertCorrected("A_HBC.3FR");
    }

    @Test
    void anOperationThatNeedsAnLccRefusesToRunWithoutOne() throws Exception {
        image("A.3FR");
        assertEquals("Please select an LCC file", window.execute("batchSingleLccRadio", dir.toFile(), null));
    }
}
