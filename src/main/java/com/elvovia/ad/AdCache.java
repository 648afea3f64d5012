/*
 * Keeps served ads and their downloaded resources on disk so they can be shown again after a
 * restart. initAdStore and initMediaStore must succeed before any write, because write does not
 * create parent directories. writeAd saves an ad's JSON and makes its media directory, and store
 * then saves each resource's bytes and records where they went. On a later start, readAdResponse
 * rebuilds every saved ad through the same parser the network path uses, and loadAdMedia
 * re-attaches each ad's resources to the files already on disk. Outcomes are reported through
 * Result or Status rather than exceptions.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import com.elvovia.ad.data.ImageAsset;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The on-disk cache under the app's files dir: ads/&lt;ad key&gt;.json (each ad's JSON as received),
 * media/&lt;ad key&gt;/ (the ad's own resources), media/shared/ (shared resources), media_config.json,
 * creative.json (the sound preference) and frequency_caps.json. A resource file is named by the
 * SHA-1 of its URL and keeps the URL's extension. Every failure is STORAGE_ERROR.
 */
final class AdCache {
    /**
     * Used only by readAdResponse, to turn the rebuilt {"ads":[...]} text back into an AdResponse.
     */
    private final TaskQueue parser;
    private final File adDir;
    private final File mediaDir;
    private final File sharedDir;
    private final File mediaConfigFile;
    private final File creativeFile;
    private final File frequencyCapsFile;

    AdCache(Context context, TaskQueue parser) {
        this.parser = parser;
        // The constructor only builds paths and creates nothing on disk; the init methods create
        // the directories.
        final File root = new File(context.getFilesDir(), "elvovia_ad");
        adDir = new File(root, "ads");
        mediaDir = new File(root, "media");
        sharedDir = new File(mediaDir, "shared");
        mediaConfigFile = new File(root, "media_config.json");
        creativeFile = new File(root, "creative.json");
        frequencyCapsFile = new File(root, "frequency_caps.json");
    }

    Result<?> initAdStore() {
        return mkdirs(adDir);
    }

    Result<?> initMediaStore() {
        final Result<?> res = mkdirs(mediaDir);
        // The shared directory sits inside the media directory, so it is made only after that one
        // succeeds; the first failure is the result returned.
        return res.success ? mkdirs(sharedDir) : res;
    }

    /**
     * The cached ads, parsed as one ad response {"ads":[...]} by the network path's parser. No
     * files give an empty list.
     */
    Result<AdResponse> readAdResponse() {
        final File[] files = adDir.listFiles();
        // listFiles gives null when the directory is missing or cannot be listed, so initAdStore
        // has to have run first; an empty directory instead gives the text {"ads":[]}.
        if (files == null) {
            return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
        final StringBuilder text = new StringBuilder("{\"ads\":[");
        String separator = "";
        // listFiles guarantees no order, so the ads in the rebuilt response are in no fixed order.
        for (File file : files) {
            if (!file.getName().endsWith(".json")) {
                continue;
            }
            final Result<String> ad = read(file);
            // read gives a null value when a file vanished between listing and reading, and that
            // counts as a failure here as well.
            if (!ad.success || ad.value == null) {
                return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
            // The separator is empty only before the first ad, so files holding A and B give
            // {"ads":[A,B]}.
            text.append(separator).append(ad.value);
            separator = ",";
        }
        text.append("]}");
        try {
            return Result.ok(parser.parseAdResponse(text.toString()));
        } catch (JSONException e) {
            return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
    }

    Result<?> writeAd(AdData ad) {
        // The media directory is made before the JSON is written, so resources stored later have a
        // parent; hasAd reports true from here on.
        final Result<?> res = mkdirs(adMediaDir(ad));
        return res.success ? write(adFile(ad), ad.json) : res;
    }

    /**
     * Every delete result is ignored. Only files directly inside the media directory are removed,
     * and deleting a directory succeeds only once it is empty, so a file that could not be deleted
     * leaves hasAd true.
     */
    void removeAd(AdData ad) {
        adFile(ad).delete();
        final File dir = adMediaDir(ad);
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        dir.delete();
    }

    boolean hasAd(AdData ad) {
        // Presence is judged by the media directory, not by the JSON file.
        return adMediaDir(ad).isDirectory();
    }

    /**
     * Points each of the ad's resources at its cached file; a missing file fails the whole ad.
     */
    Result<?> loadAdMedia(AdData ad) {
        // Stops at the first missing file; resources checked before it keep the localPath and
        // cached values they were just given.
        for (AdData.AdNonSharedResource r : ad.getNonSharedResources()) {
            if (!loadCached(ad, r).success) {
                return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        for (AdData.AdStreamResource r : ad.getSharedResources()) {
            if (!loadCached(r).success) {
                return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
            }
        }
        return Result.ok(null);
    }

    Result<String> readMediaConfig() {
        return read(mediaConfigFile);
    }

    Result<String> readCreative() {
        return read(creativeFile);
    }

    Result<String> readFrequencyCaps() {
        return read(frequencyCapsFile);
    }

    /**
     * A null config deletes the file.
     */
    Result<?> writeMediaConfig(@Nullable MediaConfig mediaConfig) {
        if (mediaConfig == null) {
            // The delete result is ignored, so a missing file still counts as success.
            mediaConfigFile.delete();
            return Result.ok(null);
        }
        return write(mediaConfigFile, mediaConfig.json);
    }

    Result<?> writeFrequencyCaps(FrequencyCapStore store) {
        // Whatever FrequencyCapStore.toString returns is saved as the file's text.
        return write(frequencyCapsFile, store.toString());
    }

    Result<?> writeCreative(AdCreative creative) {
        try {
            // Only the sound enum's name is kept, e.g. ENABLED gives {"sound":"ENABLED"}.
            return write(creativeFile, new JSONObject().put("sound", creative.sound.name()).toString());
        } catch (JSONException e) {
            return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
    }

    boolean isCached(AdData ad, AdData.AdNonSharedResource r) {
        // Only checks for the file; unlike loadCached, it does not change the resource.
        return new File(cacheKey(ad, r)).isFile();
    }

    boolean isCached(AdData.AdStreamResource r) {
        return new File(cacheKey(r)).isFile();
    }

    Status loadCached(AdData ad, AdData.AdNonSharedResource r) {
        final String path = cacheKey(ad, r);
        if (!new File(path).isFile()) {
            return Status.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
        // Setting cached is what lets AdData.isValid pass for this resource.
        r.localPath = path;
        r.cached = true;
        // Images elsewhere in the ad tree that use the same URL are pointed at the same file.
        linkImages(ad, r.url, path);
        return Status.success();
    }

    Status loadCached(AdData.AdStreamResource r) {
        final String path = cacheKey(r);
        if (!new File(path).isFile()) {
            return Status.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
        r.localPath = path;
        r.cached = true;
        return Status.success();
    }

    Result<?> store(AdData ad, AdData.AdNonSharedResource r, byte[] data) {
        final String path = cacheKey(ad, r);
        // Overwrites any existing file, and fails if the ad's media directory was never made by
        // writeAd.
        final Result<?> res = write(new File(path), data);
        if (res.success) {
            r.localPath = path;
            linkImages(ad, r.url, path);
        }
        return res;
    }

    Result<?> store(AdData.AdStreamResource r, byte[] data) {
        final String path = cacheKey(r);
        final Result<?> res = write(new File(path), data);
        if (res.success) {
            r.localPath = path;
        }
        return res;
    }

    String cacheKey(AdData ad, AdData.AdNonSharedResource r) {
        // An absolute path such as media/12-34/<sha1>.png, so the same URL used in two ads is
        // stored twice.
        return new File(adMediaDir(ad), fileName(r.url)).getAbsolutePath();
    }

    String cacheKey(AdData.AdStreamResource r) {
        // Keyed by URL alone, so every ad that uses a URL shares one file.
        return new File(sharedDir, fileName(r.url)).getAbsolutePath();
    }

    private File adFile(AdData ad) {
        // AdKey.toString gives the name, e.g. AdKey(12, 34) gives ads/12-34.json.
        return new File(adDir, ad.key + ".json");
    }

    private File adMediaDir(AdData ad) {
        return new File(mediaDir, ad.key.toString());
    }

    /**
     * The SHA-1 of the URL plus the extension of its path, e.g. ".../a.png?x=1" gives "&lt;sha1&gt;.png".
     */
    private static String fileName(String url) {
        String path = url;
        final int end = indexOfAny(path, "?#");
        if (end >= 0) {
            path = path.substring(0, end);
        }
        final int dot = path.lastIndexOf('.');
        final String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
        try {
            // The hash covers the full URL including the query, so URLs that differ only in the
            // query get different files. SHA-1 gives 20 bytes, written as 40 hex digits.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes(Charsets.UTF_8));
            final StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return name.append(ext).toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    /**
     * Points the images found under node (the thumbnail, image and animated elements, full-screen
     * images) whose url is the resource's at its cached file.
     */
    private static void linkImages(@Nullable Object node, String url, String path) {
        if (node instanceof ImageAsset) {
            // The URLs must match exactly; paths of non-matching images are left as they were.
            if (url.equals(((ImageAsset) node).url)) {
                ((ImageAsset) node).path = path;
            }
        } else if (node instanceof List) {
            // Lists are walked item by item, which reaches image lists such as animated-image
            // frames.
            for (Object item : (List<?>) node) {
                linkImages(item, url, path);
            }
        } else if (node != null && !(node instanceof Enum) && node.getClass().getName().startsWith("com.elvovia.ad.")) {
            // getDeclaredFields returns only the class's own fields, not those it inherits.
            for (Field field : node.getClass().getDeclaredFields()) {
                // Static fields are shared state rather than part of this object, and synthetic
                // fields include an inner class's link to its outer instance.
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
                // Needed so that fields the caller could not otherwise read can be read.
                field.setAccessible(true);
                try {
                    linkImages(field.get(node), url, path);
                } catch (IllegalAccessException e) {
                    // setAccessible(true) was called just before, so this is not expected.
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Returns the first index holding any of the characters, or -1; e.g. "a.png?x#y" with "?#"
     * gives 5.
     */
    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    private static Result<?> mkdirs(File dir) {
        // A directory that already exists counts as success; mkdirs also creates any missing
        // parents.
        return dir.isDirectory() || dir.mkdirs() ? Result.ok(null) : Result.<Object>error(FiveAdListener.ErrorCode.STORAGE_ERROR);
    }

    /**
     * The file's text, or null when there is no file.
     */
    private static Result<String> read(File file) {
        if (!file.isFile()) {
            // A missing file is success with a null value, which is how readMediaConfig,
            // readCreative and readFrequencyCaps report that nothing is saved.
            return Result.ok(null);
        }
        try {
            final FileInputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from the length when the file is opened. The loop reads
                // until the buffer is full or the stream ends, and only the off bytes actually
                // read are decoded.
                final byte[] data = new byte[(int) file.length()];
                int off = 0;
                int n;
                while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) {
                    off += n;
                }
                return Result.ok(new String(data, 0, off, Charsets.UTF_8));
            } finally {
                // Closing runs on every path, and an IOException thrown by close also becomes
                // STORAGE_ERROR.
                in.close();
            }
        } catch (IOException e) {
            return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
    }

    private static Result<?> write(File file, String text) {
        return write(file, text.getBytes(Charsets.UTF_8));
    }

    private static Result<?> write(File file, byte[] data) {
        try {
            // Opening the stream empties any existing file before the new bytes are written.
            final FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return Result.error(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
        return Result.ok(null);
    }
}
