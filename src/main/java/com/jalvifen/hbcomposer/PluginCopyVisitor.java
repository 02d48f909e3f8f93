/*
 * Copies a directory tree by mirroring each visited path under a second root. Each directory is
 * created before its entries are visited, and each file is then copied to the same relative
 * location under the target, overwriting any file already there.
 */
package com.jalvifen.hbcomposer;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

import org.jetbrains.annotations.NotNull;

/** Package-private visitor used by {@link PluginInstaller} to copy the plugin. */
final class PluginCopyVisitor extends SimpleFileVisitor<Path> {
    private Path targetDir;
    private Path sourceDir;

    PluginCopyVisitor(Path target, Path source) {
        this.targetDir = target;
        this.sourceDir = source;
    }

    @Override
    public @NotNull FileVisitResult visitFile(@NotNull Path file, @NotNull BasicFileAttributes attrs) throws IOException {
        // sourceDir.relativize turns, for example, source/a/b.lua into a/b.lua, and
        // targetDir.resolve places it at target/a/b.lua; REPLACE_EXISTING lets the copy overwrite
        // a file left there.
        Files.copy(file, targetDir.resolve(sourceDir.relativize(file)), StandardCopyOption.REPLACE_EXISTING);
        return FileVisitResult.CONTINUE;
    }

    @Override
    public @NotNull FileVisitResult preVisitDirectory(@NotNull Path dir, @NotNull BasicFileAttributes attrs) throws IOException {
        // Runs before a directory's entries are visited, so the folder exists when visitFile
        // copies into it; for the root, relativize yields an empty path and the target root itself
        // is created.
        Files.createDirectories(targetDir.resolve(sourceDir.relativize(dir)));
        return FileVisitResult.CONTINUE;
    }

    private @NotNull FileVisitResult createTargetDirectory(@NotNull Path path) throws IOException {
        Files.createDirectories(targetDir.resolve(sourceDir.relativize(path)));
        return FileVisitResult.CONTINUE;
    }

    private @NotNull FileVisitResult copyFileToTarget(@NotNull Path path) throws IOException {
        Files.copy(path, targetDir.resolve(sourceDir.relativize(path)), StandardCopyOption.REPLACE_EXISTING);
        return FileVisitResult.CONTINUE;
    }
}
