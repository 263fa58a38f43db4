/*
 * Loads and holds the game's images, texts and sound clips in static fields behind one lazily
 * created instance. Images come either from separate PNG files under getImagePath or from a packed
 * "res" file, which holds a count, then one size per image, then the image bytes in order. The
 * pack loaders read forward only. They update loadTotal and loadProgress and call
 * GameLoop.repaintNow as they go. Each load method fills its array only while that array is null,
 * and the matching clear or release method nulls it so the next load reads it again. Read failures
 * are caught and leave null entries rather than throwing.
 */
package unnamed;

import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceManager {
    public static final int[] cannonDistances = {
        30, 70, 100
    };
    /**
     * Filled by loadStage in the order of screenImageNames and read by image(int).
     */
    public static Image[] screenImages = null;
    private static String[] screenImageNames = {
        "ekran_1.png", "ekran_2.png", "arrow1.png", "arrow2.png", "1.png", "pause.png", "ekran_3.png"
    };
    private static Image stageImage;
    private static Image backgroundImage = null;
    private static String[] backgroundNames = {
        "ofis1.png", "ekran_3.png", "ofis1.png", "ofis_milko.png", "ekran_3.png", "ofis_milko.png", "ofis2.png", "ofis1.png", ""
    };
    /**
     * Read through scoreFor, which only covers codes 45 to 78.
     */
    public static final int[] bubbleScores = {
        5, -5, -10, 5, 10, 15, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -30,
        -30, -30, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, -10
    };
    /**
     * One entry per level, like spriteLayouts and backgroundNames. Each nonzero value equals the
     * start of that level's last sprite range, for example 45 for level 0 and 78 for level 7.
     */
    public static final int[] spawnBases = {
        45, 0, 48, 52, 0, 64, 52, 78, 0
    };
    public static final int[] spawnCounts = {
        1, 0, 3, 6, 0, 0, 6, 1, 0
    };
    public static final int[] spawnSteps = {
        2, 0, 1, 0, 0, 3, 0, 1, 0
    };
    // Per level: pairs of (first image index, number of images) to load from the "res" pack
    private static final int[][] spriteLayouts = {
        {14, 9, 45, 3}, {22, 24}, {14, 7, 28, 1, 48, 4}, {7, 7, 24, 1, 52, 12}, {22, 24}, {7, 7, 26, 1, 64, 7}, {14, 7, 22, 1, 52, 12}, {7, 7, 24, 1, 78, 2}, {0, 14, 21, 1, 24, 1, 27, 1, 39, 1, 44, 1, 46, 1, 71, 7}
    };
    /**
     * Has one slot per pack entry. Only the slots in the current level's ranges hold images, so a
     * lookup outside them returns null.
     */
    public static Image[] spriteImages = null;
    private static ResourceManager instance = null;
    /**
     * Pack positions read by loadStage, so its index must be from 0 to 9. Index 2, for example,
     * reads entry 28.
     */
    public static final int[] spriteIndices = {
        22, 22, 28, 26, 28, 26, 22, 24, 21, 21
    };
    private static Image[] menuImages = null;
    private static String[] menuImageNames = {
        "mlogo.png", "amedia.png", "zastavka.png"
    };
    private static String[] dialogImageNames = {
        "", "vhod1.png", "exit.png", "select.png", "", ""
    };
    private static Image[] dialogImages = null;
    private static String[] texts = null;
    /**
     * Both counters belong to whichever loader ran last, so they reset when a new load starts.
     */
    private static int loadTotal;
    private static int loadProgress;
    private static AudioClip music = null;
    /**
     * Four slots, filled in the order of the paths in loadSounds; playSound indexes them directly.
     */
    private static AudioClip[] sounds = new AudioClip[4];

    public static final ResourceManager instance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }

    /**
     * The slot is base plus offset, so base 45 and offset 2 reads slot 47. A null slot is logged
     * and still returned.
     */
    public final Image image(int base, int offset) {
        if (spriteImages[base + offset] == null) {
            System.out.println("Image N" + (base + offset) + " not loaded");
        }
        return spriteImages[base + offset];
    }

    public final Image image(int index) {
        return screenImages[index];
    }

    /**
     * The index is ignored. This returns whatever loadLevel or loadDialogs loaded last, or null
     * after clearCache or releaseDialogs.
     */
    public final Image background(int index) {
        return backgroundImage;
    }

    public final int frameCount(int frame) {
        return frame == 67 || frame == 69 || frame == 76 ? 2 : 1;
    }

    /**
     * Exactly 61 strings are read in order. If the resource is missing or ends early, the
     * exception is swallowed and the remaining entries stay null.
     */
    public final void loadTexts() {
        texts = new String[61];
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/text"));
            for (int i = 0; i < 61; i++) {
                texts[i] = stream.readUTF();
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Copies count consecutive texts starting at index, so index 10 with count 3 returns texts 10,
     * 11 and 12. If index plus count exceeds 61, this throws, and it fails if loadTexts has not
     * run.
     */
    public static final String[] getTexts(int index, int count) {
        String[] result = new String[count];
        for (int i = index; i < index + count; i++) {
            result[i - index] = texts[i];
        }
        return result;
    }

    public static final String loadString(int index) {
        return texts[index];
    }

    public static final String getImagePath() {
        return "/img128x128/";
    }

    /**
     * Codes 45 to 77 index bubbleScores at code - 45. For example, 64 gives bubbleScores[19] = -30.
     * Code 78 gives 10, and every other code gives -10.
     */
    public final int scoreFor(int code) {
        if (code >= 45 && code < 78) {
            return bubbleScores[code - 45];
        }
        return code == 78 ? 10 : -10;
    }

    public static final int getLoadTotal() {
        return loadTotal;
    }

    public static final int getLoadProgress() {
        return loadProgress;
    }

    /**
     * readFully blocks until all length bytes arrive and throws EOFException if the stream ends
     * first.
     */
    private Image readImage(DataInputStream stream, int length) throws IOException {
        byte[] data = new byte[length];
        stream.readFully(data);
        return Image.createImage(data, 0, length);
    }

    // The pack starts with the image count and the size of each image, followed by the image data
    private Image readImageAt(String path, int index) {
        // The stream cannot seek, so each earlier image is read into a scratch buffer and
        // discarded. For index 22, the sizes of entries 0 to 21 are skipped and entry 22 is
        // decoded. Any failure returns null.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        Image image = null;
        try {
            int count = stream.readInt();
            int[] sizes = new int[count];
            for (int j = 0; j < count; j++) {
                sizes[j] = stream.readInt();
            }
            int j = 0;
            for (; j < index; j++) {
                stream.readFully(new byte[sizes[j]]);
            }
            image = readImage(stream, sizes[j]);
            stream.close();
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * ranges holds (start, length) pairs that must be ascending and must not overlap, because the
     * stream only moves forward. With {14, 9, 45, 3}, entries 0 to 13 are skipped, 14 to 22 are
     * decoded, 23 to 44 are skipped, 45 to 47 are decoded, and the rest are only counted.
     */
    private Image[] loadImages(String path, int[] ranges) {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
        Image[] images = null;
        try {
            int count = stream.readInt();
            int[] sizes = new int[count];
            // Every pack entry counts toward progress, including skipped ones, so loadProgress
            // ends equal to loadTotal.
            loadTotal = count;
            loadProgress = 0;
            for (int j = 0; j < count; j++) {
                sizes[j] = stream.readInt();
            }
            images = new Image[count];
            int index = 0;
            int range = 0;
            while (true) {
                // Skip images before the start of the current range
                if (index < ranges[range]) {
                    stream.readFully(new byte[sizes[index]]);
                    ++loadProgress;
                    GameLoop.repaintNow();
                    index++;
                    continue;
                }
                for (; index < ranges[range] + ranges[range + 1]; index++) {
                    images[index] = readImage(stream, sizes[index]);
                    ++loadProgress;
                    GameLoop.repaintNow();
                }
                // After the last pair, the remaining entries are counted without being read, and
                // the stream is closed.
                range += 2;
                if (range >= ranges.length) {
                    while (index < count) {
                        ++loadProgress;
                        index++;
                        GameLoop.repaintNow();
                    }
                    stream.close();
                    return images;
                }
            }
        } catch (Exception e) {
            // On failure, the array is returned with whatever slots were filled before the error.
            return images;
        }
    }

    /**
     * Each name is loaded on its own, so one failure only leaves its own slot null. The game flag
     * only decides whether the screen is repainted after each image.
     */
    private Image[] loadImagesFromNames(String[] names, boolean game) {
        Image[] images = new Image[names.length];
        loadTotal = names.length;
        loadProgress = 0;
        for (int i = 0; i < names.length; i++) {
            try {
                images[i] = Image.createImage(getImagePath() + names[i]);
            } catch (Exception e) {
            }

            ++loadProgress;
            if (game) {
                GameLoop.repaintNow();
            }
        }
        return images;
    }

    /**
     * Every slot is nulled before the array is dropped, and the shared background is dropped too.
     */
    public final void clearCache() {
        if (spriteImages != null) {
            clearImages(spriteImages);
        }
        spriteImages = null;
        backgroundImage = null;
    }

    public final void loadLevel(int level) {
        // Sprites are loaded only while the array is null. Switching to a level with a different
        // layout needs clearCache first, or the old level's images stay in use.
        if (spriteImages == null) {
            spriteImages = loadImages(getImagePath() + "res", spriteLayouts[level]);
        }
        try {
            // The background is reloaded on every call. If loading fails, the previous background
            // stays.
            backgroundImage = Image.createImage(getImagePath() + backgroundNames[level]);
        } catch (Exception e) {
        }
    }

    private ResourceManager() {
        // Runs once, on the first instance call.
        loadSounds();
        loadTexts();
    }

    /**
     * Whatever background was there before is replaced with backgroundNames[1], even if the dialog
     * images were already loaded.
     */
    public final void loadDialogs(boolean repaint) {
        if (dialogImages == null) {
            dialogImages = loadImagesFromNames(dialogImageNames, repaint);
        }
        try {
            backgroundImage = Image.createImage(getImagePath() + backgroundNames[1]);
        } catch (Exception e) {
        }
    }

    /**
     * The screen images load once, but the stage image is read again from the pack on every call.
     */
    public final void loadStage(int index) {
        if (screenImages == null) {
            screenImages = loadImagesFromNames(screenImageNames, false);
        }
        stageImage = readImageAt(getImagePath() + "res", spriteIndices[index]);
    }

    public final void loadMenu() {
        if (menuImages == null) {
            menuImages = loadImagesFromNames(menuImageNames, false);
        }
    }

    public final void releaseMenu() {
        if (menuImages != null) {
            clearImages(menuImages);
        }
        menuImages = null;
    }

    public final Image getMenuImage(int index) {
        return menuImages[index];
    }

    private void clearImages(Image[] images) {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    public final Image stageImage() {
        return stageImage;
    }

    public final Image getDialogImage(int index) {
        // Indexes out of range give null. dialogImages must already be loaded by loadDialogs, or
        // reading its length throws.
        return index >= 0 && dialogImages.length > index ? dialogImages[index] : null;
    }

    /**
     * This also clears the background shared with loadLevel, so a level background must be loaded
     * again after dialogs are released.
     */
    public final void releaseDialogs() {
        if (dialogImages != null) {
            clearImages(dialogImages);
        }
        dialogImages = null;
        backgroundImage = null;
    }

    /**
     * If creating a clip throws, the loop stops, the later slots stay null, and the trace is
     * printed.
     */
    public final void loadSounds() {
        try {
            String[] paths = new String[]{"/musicMMF/good.mmf", "/musicMMF/bad.mmf", "/musicMMF/winlevel.mmf", "/musicMMF/jertva.mmf"};
            if (AudioClip.isSupported()) {
                for (int i = 0; i < paths.length; i++) {
                    sounds[i] = new AudioClip(1, paths[i]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void playSound(int index) {
        try {
            if (AudioClip.isSupported() && sounds[index] != null) {
                sounds[index].play(1, 4);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing music lets the next playMusic start from a newly created clip.
     */
    public final void stopMusic() {
        try {
            if (music != null) {
                music.stop();
                music = null;
            }
        } catch (Exception e) {
        }
    }

    public final void playMusic() {
        try {
            if (AudioClip.isSupported()) {
                // A new clip is created on every call and stored in music so that stopMusic can
                // stop it.
                music = new AudioClip(1, "/musicMMF/music.mmf");
                music.play(1000, 5);
            }
        } catch (Exception e) {
        }
    }
}
