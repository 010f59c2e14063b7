package com.evtavel;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class EvtavelHelper {

    /**
     * Copies the asset folder fromAssetPath, with its sub-folders, into the folder toPath,
     * overwriting files that are already there. Errors are only logged.
     */
    public static void copyAssetFolder(AssetManager assetManager, String fromAssetPath, String toPath) {
        try {
            new File(toPath).mkdirs();
            for (String name : assetManager.list(fromAssetPath)) {
                String from = fromAssetPath + "/" + name;
                String to = toPath + "/" + name;
                // An asset path that lists entries is a folder; a file lists none.
                if (assetManager.list(from).length > 0) {
                    copyAssetFolder(assetManager, from, to);
                } else {
                    try (InputStream in = assetManager.open(from)) {
                        Files.copy(in, Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("EvtavelHelper", "copyAssetFolder: " + e.getMessage());
        }
    }
}
