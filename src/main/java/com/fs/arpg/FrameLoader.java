/*
 * Attaches a sprite's images once, guarded by sprite.visible. The sprite is given either a single
 * image, or several images stacked vertically as slices of one tall sheet. In the stacked case,
 * each frame piece's y is located in the slice that holds it. The slice index and the slice's
 * start y are packed into sprite.imageIndex so that drawing can offset into the right image.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Image;

public final class FrameLoader {

    /**
     * Parallel to imageNames; a non-null name makes loadImage combine the cached data with that
     * resource.
     */
    public short[] imageIds;
    public String[] imageNames;
    public int frameCount;
    public String imageName;
    boolean singleImage = true;
    short singleImageId;
    String singleImageName;

    public FrameLoader() {
    }

    public final void load(Sprite sprite) {
        if (sprite.visible) {
            return;
        }
        try {
            if (singleImage) {
                sprite.useSingleImage = true;
                sprite.image = loadImage(singleImageId, singleImageName);
                return;
            }
            int imageCount = imageIds.length;
            sprite.useSingleImage = false;
            Image[] images = new Image[imageCount];
            int[] sliceHeights = new int[imageCount];
            int cumulativeHeight = 0;
            for (int chunkIndex = 0; chunkIndex < imageCount; chunkIndex++) {
                images[chunkIndex] = loadImage(imageIds[chunkIndex], imageNames[chunkIndex]);
                // Holds cumulative bottom edges, for example heights 32 and 40 give {32, 72}, so
                // slice i spans from the previous entry up to its own.
                sliceHeights[chunkIndex] = (cumulativeHeight += images[chunkIndex].getHeight());
            }
            sprite.images = images;
            SpriteFrames frames = sprite.frames;
            // pieceSizes and pieceRects hold two ints per piece, and the second value in
            // pieceRects is used as the piece's y.
            int pieceCount = (frames.pieceSizes.length >> 1);
            int[] pieceSlices = new int[pieceCount];
            // Each entry holds the index of the image slice containing the piece's y,
            // with the start y of that slice packed into the upper 16 bits
            for (int chunkIndex = 0; chunkIndex < pieceCount; chunkIndex++) {
                int chunkY = frames.pieceRects[(chunkIndex << 1) + 1];
                int low = 0;
                int high = imageCount - 1;
                int imageIndex = 0;
                // The search tests both ends and then the middle, narrowing from both sides. If no
                // slice contains y, imageIndex stays 0.
                while (low <= high) {
                    if (isInSlice(sliceHeights, low, chunkY)) {
                        imageIndex = low;
                        break;
                    }
                    if (isInSlice(sliceHeights, high, chunkY)) {
                        imageIndex = high;
                        break;
                    }
                    int mid = (low + high) >> 1;
                    if (isInSlice(sliceHeights, mid, chunkY)) {
                        imageIndex = mid;
                        break;
                    }
                    if (sliceHeights[mid] > chunkY) {
                        high = mid - 1;
                        low++;
                        continue;
                    }
                    low = mid + 1;
                    high--;
                }
                pieceSlices[chunkIndex] = imageIndex;
                if (imageIndex > 0) {
                    // With ends {32, 72} and y 50, index 1 starts at 32, giving 1 | (32 << 16) =
                    // 2097153. Index 0 starts at 0, so no packing is needed there.
                    pieceSlices[chunkIndex] = pieceSlices[chunkIndex] | (sliceHeights[imageIndex - 1] << 16);
                }
            }
            sprite.imageIndex = pieceSlices;
            sprite.visible = true;
        } catch (Exception ignored) {
        }
    }

    /**
     * Slices are half-open: y equal to a slice's end belongs to the next slice.
     */
    private static boolean isInSlice(int[] sliceEnds, int index, int targetY) {
        int start = 0;
        if (index > 0) {
            start = sliceEnds[index - 1];
        }
        int end = sliceEnds[index];
        if (targetY >= start && targetY < end) {
            return true;
        }
        return false;
    }

    /**
     * A name override builds the image from the cached data for the id plus the loaded
     * "/"-prefixed resource; otherwise the cached image for the id is returned.
     */
    private static Image loadImage(short imageId, String overrideName) {
        ImageCache imageCache = ImageCache.getInstance();
        Image image;
        if (overrideName != null) {
            image = Draw.createImage(imageCache.getData((int) imageId), Draw.loadResource("/" + overrideName));
        } else {
            image = imageCache.getImage(imageId);
        }
        return image;
    }
}
