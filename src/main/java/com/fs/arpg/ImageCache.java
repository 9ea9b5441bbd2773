/*
 * Keeps one shared ImageCache that maps numeric image ids to resource paths read from an index
 * file and holds decoded images in a table keyed by id. getImage checks the table first; on a miss
 * it looks up the base path and any overlay path with findPath, builds the image from the package
 * archive or a packed resource file, and stores it. The evict methods drop entries so that the
 * next getImage for that id rebuilds the image.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageCache
{
    private static ImageCache instance;
    private PackageArchive archive;
    private String[] overlays;   // 遮盖资源的路径，没有遮盖时为 null
    private String[] paths;
    private int[] ids;
    ObjectTable cache;
	
	public static ImageCache getInstance() {
		if(instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	private ImageCache()
    {
		cache = new ObjectTable(50);
		archive = new PackageArchive("/image.idx", "/image.pkg");
        loadIndex();
    }
	
    private void loadIndex()
    {
        DataInputStream input = null;
        try
        {
        	// Each record holds a short id, a path and an overlay path; findPath expects the ids
        	// in ascending order. Any read error leaves the arrays as filled so far.
        	input = Draw.openStream("/images.dat");
	        short count = input.readShort();
            this.ids = new int[count];
            this.paths = new String[count];
            this.overlays = new String[count];
            for (int i = 0; i < count; ++i)
            {
                this.ids[i] = input.readShort();
                this.paths[i] = input.readUTF();
                String overlay = input.readUTF();
                // An empty overlay string means no overlay, and others get a leading slash, so
                // overlays[i] is either null or a rooted path.
                if (overlay != null && overlay.length() == 0) {
                	overlay = null;
                }
                if (overlay != null) {
                	overlay = new StringBuffer().append("/").append(overlay).toString();
                }
                this.overlays[i] = overlay;
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            input.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Replaces the last three characters with "fs" under a root slash, e.g. "a/b.png" becomes
     * "/a/b.fs".
     */
    private static String toPackedPath(String filePath)
    {
        StringBuffer buf = new StringBuffer("/");
        buf.append(filePath.substring(0, filePath.length() - 3));
        buf.append("fs");
        return buf.toString();
    }
    
    private Image loadImage(String path) {
    	if(archive.containsEntry(path)) {
    		byte[] buf = archive.readBytes(path);
    		return Image.createImage(buf, 0, buf.length);
    	} else {
    		byte[] buf = Draw.loadResource(toPackedPath(path));
    		return Image.createImage(buf, 0, buf.length);
    	}
    }
		
	public final void evictAll(short[] imageIds) {
		for (int i = 0; i < imageIds.length; i++)
			evict(imageIds[i]);
	}
   
    public final void evictImage(Image image) {
    	short key;
    	int count;
    	Image img = null;
    	count = this.cache.size();
    	for(int i = 0; i < count; i++) {
    		img = (Image) this.cache.getAt(i);
    		if(img == image) {
    			// After a removal the size is read again and i is stepped back, in case a later
    			// entry moved into slot i.
    			key = this.cache.keyAt((short) i);
    			evict(key);
    			count = this.cache.size();
    			i--;
    		}
    	}
    }
    
    public final void evict(short image) {
    	this.cache.remove(image);
    }
    
    private byte[] readBytes(String filePath) {
    	try {
    		return archive.containsEntry(filePath) ? archive.readBytes(filePath) : Draw.loadResource(toPackedPath(filePath));
    	} catch(Exception e) {
    		return null;
    	}
    }

	public final Image getImage(short imageId)
    {
    	Image img;
        img = (Image) cache.get(imageId);
		if(img != null)
			return img;
		String filePath = findPath(paths, imageId);
		String overlayPath = findPath(overlays, imageId);
		if(filePath == null)
			return null;
		try {
			if(overlayPath == null) {
				img = loadImage(filePath);
			} else {
				// An overlay path that contains the base path is filtered with 0xffffff; any other
				// overlay is combined with the base bytes by Draw.createImage.
				if (overlayPath.indexOf(filePath) != -1) {
					img = loadImage(filePath);
					img = Draw.filterImage(img, 0xffffff);
				} else {
					img = Draw.createImage(readBytes(filePath), Draw.loadResource(overlayPath));
				}
			}
			cache.put(imageId, img);
		} catch(Exception e) {
			// On failure the plain image is loaded but not cached, so the next call retries the
			// full build.
			img = loadImage(filePath);
		}
		return img;
    }
	
	// 取得图像的数据
	
	public final byte[] getData(int id) {
		String filePath = findPath(paths, id);
		if(filePath == null)
			return null;
		return archive.containsEntry(filePath) ? archive.readBytes(filePath) : Draw.loadResource(toPackedPath(filePath));
	}

    /**
     * Binary search over ids that checks both ends first; e.g. ids {3,7,9,12} and id 9: mid is 1,
     * 7 < 9 gives start 2, then ids[2] matches. The shift binds after the addition.
     */
    private String findPath(String[] filePaths, int id)
    {
        int start = 0;
        int end = ids.length - 1;
        while (start <= end)
        {
            if (ids[start] == id)
                return filePaths[start];
            
            if (ids[end] == id)
                return filePaths[end];

            int mid = start + end >> 1;
            if (ids[mid] == id)
            	return filePaths[mid];

            if (ids[mid] > id)
                end = mid - 1;
            else
                start = mid + 1;
        }
        return null;
    }
}
