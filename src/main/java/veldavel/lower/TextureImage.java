package veldavel.lower;

import java.awt.Image;

/**
 * Descendant of a FrameBuffer, TextureImage provides simple image loaders for AWT.
 * @see veldavel.lower.FrameBuffer
 */

public class TextureImage extends FrameBuffer {
    boolean alphaLoaded = false;

    public TextureImage() { }

    public TextureImage(int w, int h){
        super(w,h,1);
    }

    /**
     * Checks if an alpha channel has been loaded into the texture.
     * @return alpha status
     */
    public boolean hasAlpha(){
        return alphaLoaded;
    }

    /**
     * Loads an image into the alpha channel of the pixel format.
     * The image must have the same size as this texture.
     * The color component is kept while this method fills the alpha channel by sampling color brightness.
     * @param src source image
     * @return success
     */
    public boolean loadAlphaFromImage(java.awt.Image src){
        if(src == null) return false;

        // Width and height of -1 grab the whole image, and true forces default RGB, giving one
        // ARGB int per pixel.
        java.awt.image.PixelGrabber pixelGrab = new java.awt.image.PixelGrabber(src, 0, 0, -1, -1, true);
        try {
            pixelGrab.grabPixels();
        }catch(InterruptedException e){
            return false;
        }

        // The alpha source must match the current texture size exactly; otherwise nothing changes.
        if(width != pixelGrab.getWidth() || height != pixelGrab.getHeight())
            return false;

        int pels[] = (int[])pixelGrab.getPixels();
        if(pels == null) return false;
        // Keeps the low 24 color bits and stores the mean of R, G and B as alpha. For example,
        // pure red (255,0,0) gives alpha 85.
        for(int i=0; i<width*height; i++)
            pixels[i] = (pixels[i] & 16777215) + ((((pels[i] & 16711680) >> 16) + ((pels[i] & 65280) >> 8) + (pels[i] & 255)) / 3 << 24);
        alphaLoaded = true;
        return true;
    }

    /**
     * Loads a new image into the texture image.
     * @param img source image
     * @return success
     */
    public boolean loadImage(java.awt.Image img){
        if(img == null) return false;

        java.awt.image.PixelGrabber pixelGrab = new java.awt.image.PixelGrabber(img, 0, 0, -1, -1, true);
        try {
            pixelGrab.grabPixels();
        }catch(InterruptedException e){
            return false;
        }

        // allocate sizes the buffer, and then its pixel array is replaced by the grabbed one.
        super.allocate(pixelGrab.getWidth(), pixelGrab.getHeight(), 0);
        pixels = (int[])pixelGrab.getPixels();
        if(pixels == null) return false;
        return true;
    }

    /**
     * Loads an image from applet with an URL path.
     * @param url URL pathname
     * @param cls applet container
     * @return success
     */
    public boolean loadFromApplet(String url, java.applet.Applet cls){
        // The path is resolved against the applet's code base.
        Image img = cls.getImage(cls.getCodeBase(), url);
        if(loadImage(img) == false)
            return false;
        return true;
    }
}
