/*
 * Shows a loading screen on a second thread while a model loads on the caller's thread. loadModel
 * sets the loader before starting the thread that runs run, then calls the loader; a null result
 * sets loaded to 0 and the screen switches to an error message. run reads colors, a logo image and
 * a bar position from applet parameters. It then redraws an off-screen buffer every 50 ms with the
 * loader's progress as a percentage and a bar, and copies it to the applet, until progress reaches
 * 1.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.PixelGrabber;

import veldavel.lower.SoftwareRenderer;
import veldavel.upper.SceneStats;

/* Loading Screen */
class LoadingScreen implements Runnable {
	Applet applet;
	SoftwareRenderer renderer;
	String path;
	ModelLoader loader;
	ModelPart[] materials;
	Thread thread;
	int renderMode;
	
	/**
	 * Volatile because loadModel writes it on one thread and run reads it on the other; 1 while
	 * loading, 0 after a failed load.
	 */
	volatile int loaded = 1;

	LoadingScreen(Applet applet, SoftwareRenderer renderer, int renderMode) {
		this.applet = applet;
		this.renderer = renderer;
		this.renderMode = renderMode;
	}

	public ModelPart[] getMaterials() {
		return materials;
	}

	/* Load the model while the loading screen runs on its own thread */
	public SceneStats loadModel(String path, int filterMode) {
		this.path = path;
		loader = new ModelLoader(applet, renderer, renderMode);
		thread = new Thread(this);
		thread.start();
		// Blocks until loading ends, while run draws the progress in parallel.
		SceneStats stats = loader.load(path, filterMode);
		if (stats == null) {
			loaded = 0;
		}
		materials = loader.getMaterials();
		return stats;
	}

	/* Update the loading screen */
	public void run() {
		// Grab some params
		int imageW = 0, imageH = 0;
		int loadingY = 0;
		Image image = null;
		int titleR, titleG, titleB;
		int barR, barG, barB;
		int borderR, borderG, borderB;
		boolean haveImage = false;
		int x, y;
		if (applet.getParameter("TitleLogoImage") != null) {
			image = applet.getImage(applet.getCodeBase(), applet
					.getParameter("TitleLogoImage"));
			if (image != null) {
				// A width and height of -1 take the whole image; grabPixels waits for it, so its
				// size is known for centering.
				PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, -1,
						-1, true);
				try {
					pixelGrabber.grabPixels();
					imageW = pixelGrabber.getWidth();
					imageH = pixelGrabber.getHeight();
				} catch (InterruptedException e) {
					// the image is still drawn, with a zero size offset
				}
				haveImage = true;
			} else {
				haveImage = false;
			}
		} else {
			haveImage = false;
		}
		if (applet.getParameter("TitleBackColor") != null) {
			// The parameter is hex RGB, e.g. 4D5D98 gives red 77, green 93, blue 152.
			int titleRGB = Integer.parseInt(applet
					.getParameter("TitleBackColor"), 16);
			titleR = (titleRGB & 0xff0000) >> 16;
			titleG = (titleRGB & 0x00ff00) >> 8;
			titleB = titleRGB & 0x0000ff;
		} else {
			titleR = 255;
			titleG = 255;
			titleB = 255; // white
		}
		if (applet.getParameter("ProgBarColor") != null) {
			int barRGB = Integer
					.parseInt(applet.getParameter("ProgBarColor"), 16);
			barR = (barRGB & 0xff0000) >> 16;
			barG = (barRGB & 0x00ff00) >> 8;
			barB = barRGB & 0x0000ff;
		} else {
			barR = 77;
			barG = 93;
			barB = 152;
		} // blue
		if (applet.getParameter("ProgBarBorderColor") != null) {
			int borderRGB = Integer.parseInt(applet
					.getParameter("ProgBarBorderColor"), 16);
			borderR = (borderRGB & 0xff0000) >> 16;
			borderG = (borderRGB & 0x00ff00) >> 8;
			borderB = borderRGB & 0x0000ff;
		} else {
			borderR = 128;
			borderG = 128;
			borderB = 128; // gray
		}
		// Vertical offset in pixels of the loading text; 0 when the parameter is absent.
		if (applet.getParameter("ProgBarPosition") != null)
			loadingY = Integer
					.parseInt(applet.getParameter("ProgBarPosition"));
		int width = applet.getSize().width;
		int height = applet.getSize().height;
		Image bufferImage = applet.createImage(width, height);
		Graphics g = applet.getGraphics();
		Graphics bg = bufferImage.getGraphics();
		float progress = 0;
		// The loop ends only once the loader reports a progress of 1 or more.
		while (progress < 1) {
			progress = loader.getProgress();
			bg.setColor(new Color(titleR, titleG, titleB));
			bg.fillRect(0, 0, width, height);
			if (haveImage) {
				// Shifting right by one halves the gap to center the logo; e.g. width 400 and
				// image width 100 give x 150.
				x = (width - imageW) >> 1;
				y = (height - imageH) >> 1;
				bg.drawImage(image, x, y, applet);
			}
			
			String title = "3D HORIZON ver1.0";
			bg.setFont(new Font("Arial", Font.ITALIC, 13));
			int titleWidth = bg.getFontMetrics().stringWidth(title);
			int titleHeight = bg.getFontMetrics().getAscent() + bg.getFontMetrics().getLeading();
			bg.setColor(new Color(50, 50, 50));
			// A dark strip along the bottom holds the title, drawn in gray and then in white one
			// pixel up and left, so the gray shows as a shadow.
			bg.fillRect(0,height-titleHeight-3, width, height);
			bg.setColor(Color.gray);
			bg.drawString(title, (width - titleWidth - 7), height - 2);
			bg.setColor(Color.white);
			bg.drawString(title, (width - titleWidth - 8), height - 3);
			
			if (loaded!=0) {
				String loadingStr = "Now Loading ... " + (int) (progress * 100) + " %";
				bg.setFont(new Font("Arial", Font.PLAIN, 15));
				int textHeight = bg.getFontMetrics().getAscent() + bg.getFontMetrics().getLeading();
				// The text is drawn first in the half-bright bar color one pixel to the right as a
				// shadow, then in the bar color itself.
				bg.setColor(new Color(barR >> 1, barG >> 1, barB >> 1));
				bg.drawString(loadingStr, 
					((width - bg.getFontMetrics().stringWidth(loadingStr)) >> 1) + 1,
					loadingY + textHeight);
				bg.setColor(new Color(barR, barG, barB));
				bg.drawString(loadingStr,
					(width - bg.getFontMetrics().stringWidth(loadingStr)) >> 1,
					loadingY + textHeight);
				bg.setColor(new Color(barR, barG, barB));
				// The bar starts at 10% of the width and its outline spans 80%; the fill is 80%
				// times progress, e.g. width 500 at progress 0.5 fills 200 pixels from x 50.
				bg.fillRect((int) (width * 0.1f),
						loadingY + textHeight + 10, (int) (width * 0.8f * progress),
						8);
				bg.setColor(new Color(borderR, borderG, borderB));
				bg.drawRect((int) (width * 0.1f),
						loadingY + textHeight + 10, (int) (width * 0.8f),
						8);
			}else{
				String errorStr = "Error : cannot load " + path;
				bg.setFont(new Font("Arial", Font.PLAIN, 15));
				int textHeight = bg.getFontMetrics().getAscent() + bg.getFontMetrics().getLeading();
				bg.setColor(new Color(barR >> 1, barG >> 1, barB >> 1));
				bg.drawString(errorStr, 
					((width - bg.getFontMetrics().stringWidth(errorStr)) >> 1) + 1,
					loadingY + textHeight);
				bg.setColor(new Color(barR, barG, barB));
				bg.drawString(errorStr,
					(width - bg.getFontMetrics().stringWidth(errorStr)) >> 1,
					loadingY + textHeight);
			}
			// The finished buffer is copied in a single drawImage, so a half-drawn frame is never
			// shown.
			g.drawImage(bufferImage, 0, 0, applet);
			try {
				Thread.sleep(50);
			} catch (Exception e) {
			}
			applet.repaint();
		}
		g.dispose();
		bg.dispose();
	}

}
