package com.fs.arpg;

import java.io.DataInputStream;

/**
 * The sprite resources by id: resource N is the file "/sprite" + N + ".dat", which holds the
 * images of a FrameLoader followed by the frames of a SpriteFrames. Attaching gives a Sprite both,
 * with its images loaded through ImageCache.
 */
public final class ActorRegistry {
    private static ActorRegistry instance;
    /** Loaded SpriteFrames by sprite id. */
    ObjectTable resources = new ObjectTable();
    /** Loaded FrameLoaders by sprite id. */
    ObjectTable loaders = new ObjectTable();

    public static ActorRegistry getInstance() {
        // Created on first use. init replaces it, which drops both caches.
        if (instance == null) {
            instance = new ActorRegistry();
        }
        return instance;
    }

    public static void init() {
        instance = new ActorRegistry();
    }

    public static void clearAll() {
        getInstance().resources.clear();
        getInstance().loaders.clear();
    }

    /**
     * Reads sprite resource id unless it is loaded already: s2 imageCount, imageCount x {s2 imageId,
     * UTF palette ("" for none)}, then the SpriteFrames stream.
     */
    public final SpriteFrames loadFrames(short id) {
        // A loaded id comes from the cache. Both tables are filled together, so a hit here also
        // has its FrameLoader.
        SpriteFrames frames = (SpriteFrames) resources.get(id);
        if (frames != null) {
            return frames;
        }
        // Any failure while reading leaves frames null and stores nothing, so the caller gets null
        // and the next call reads the file again.
        try {
            DataInputStream in = Draw.openStream("/sprite" + id + ".dat");
            FrameLoader loader = new FrameLoader();
            int count = in.readShort();
            short[] ids = new short[count];
            String[] names = new String[count];
            for (int i = 0; i < count; ++i) {
                ids[i] = in.readShort();
                String name = in.readUTF();
                // An empty palette name is kept as null.
                names[i] = name.length() == 0 ? null : name;
            }
            // One image is held as the single image; several as a list stacked top to bottom.
            loader.singleImage = count == 1;
            if (loader.singleImage) {
                loader.singleImageId = ids[0];
                loader.singleImageName = names[0];
            } else {
                loader.imageIds = ids;
                loader.imageNames = names;
            }
            frames = new SpriteFrames(in);
            frames.id = id;
            resources.put(id, frames);
            loaders.put(id, loader);
        } catch (Exception e) {
        }
        return frames;
    }

    /**
     * Gives the sprite the frames and the images of resource id.
     */
    public final void loadSprite(short id, Sprite sprite) {
        SpriteFrames frames = loadFrames(id);
        // frames is null when the file could not be read, and the sprite then takes null frames.
        if (sprite.frames != frames) {
            // Images loaded for other frames do not fit these.
            sprite.visible = false;
        }
        sprite.frames = frames;
        // There is no loader when the read failed, so no images are loaded.
        sprite.animation = (FrameLoader) loaders.get(id);
        if (sprite.animation != null) {
            sprite.animation.load(sprite);
        }
    }

    /**
     * Forgets a loaded resource; the next attach reads it again.
     */
    public final void release(SpriteFrames frames) {
        // Null is ignored. Both tables go by the same id, so frames and images are dropped
        // together.
        if (frames != null) {
            resources.remove(frames.id);
            loaders.remove(frames.id);
        }
    }
}
