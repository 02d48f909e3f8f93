/*
 * Copies the sidecar files that sit beside one file so they sit beside another. For each format in
 * SidecarFormat.allFormats(), a file with the source's base name and that format's extension is
 * copied, if present, to the destination's base name with the same extension.
 */
package com.jalvifen.hbcomposer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

// -------------------------------------------------------------------------------------------------------------------------------------------------------------------
// Class
// -------------------------------------------------------------------------------------------------------------------------------------------------------------------

public final class SidecarCopier
{
    public static void copyRawSidecars(File from, File to) {
        try {
            // sidecar files share the base name and replace the extension
            for (SidecarFormat sidecarFormat : SidecarFormat.allFormats()) {
                File sourceSidecar = new File(FilenameUtils.removeExtension(from.getAbsolutePath()) + "." + sidecarFormat.getExtension());
                if (sourceSidecar.exists()) {
                    // FileUtils.copyFile overwrites an existing destination sidecar.
                    FileUtils.copyFile(sourceSidecar, new File(FilenameUtils.removeExtension(to.getAbsolutePath()) + "." + sidecarFormat.getExtension()));
                }
            }
        } catch (IOException exc) {
            // The first IOException stops the loop, so earlier copies remain. It reaches callers
            // as the original checked exception, undeclared.
            throw rethrow(exc);
        }
    }

    /** Rethrows the given exception unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased and unchecked, so it never fails. T is inferred as
        // RuntimeException at the call site, which satisfies the compiler.
        throw (T) thrown;
    }
}
