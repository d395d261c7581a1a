package com.cundong.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.sigpipe.jbsdiff.Patch;

/**
 * Stand-in for the native bspatch library: hands on to jbsdiff, which applies a bsdiff patch.
 */
public class PatchUtils {

    public static void patch(String oldApkPath, String newApkPath, String patchPath) throws Exception {
        try (OutputStream out = new FileOutputStream(newApkPath)) {
            Patch.patch(Files.readAllBytes(Paths.get(oldApkPath)), Files.readAllBytes(Paths.get(patchPath)), out);
        }
    }
}
