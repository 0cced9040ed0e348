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
	ModelPart[] infos;
	Thread thread;
	int renderMode;
	
	volatile int loaded = 1;

	LoadingScreen(Applet applet, SoftwareRenderer renderer, int renderMode) {
		this.applet = applet;
		this.renderer = renderer;
		this.renderMode = renderMode;
	}

	public ModelPart[] getInfos() {
		return infos;
	}

	/* Load the model while the loading screen runs on its own thread */
	public SceneStats loadModel(String path, int mipmaps) {
		this.path = path;
		loader = new ModelLoader(applet, renderer, renderMode);
		thread = new Thread(this);
		thread.start();
		SceneStats stats = loader.load(path, mipmaps);
		if (stats == null) {
			loaded = 0;
		}
		infos = loader.getMaterials();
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
		if (applet.getParameter("ProgBarPosition") != null)
			loadingY = Integer
					.parseInt(applet.getParameter("ProgBarPosition"));
		int applet_x = applet.getSize().width;
		int applet_y = applet.getSize().height;
		Image bufferImage = applet.createImage(applet_x, applet_y);
		Graphics g = applet.getGraphics();
		Graphics bg = bufferImage.getGraphics();
		float progress = 0;
		while (progress < 1) {
			progress = loader.getProgress();
			bg.setColor(new Color(titleR, titleG, titleB));
			bg.fillRect(0, 0, applet_x, applet_y);
			if (haveImage) {
				x = (applet_x - imageW) >> 1;
				y = (applet_y - imageH) >> 1;
				bg.drawImage(image, x, y, applet);
			}
			
			String title = new String("3D HORIZON ver1.0");
			bg.setFont(new Font("Arial", Font.ITALIC, 13));
			int str_x = bg.getFontMetrics().stringWidth(title);
			int str_y = bg.getFontMetrics().getAscent() + bg.getFontMetrics().getLeading();
			bg.setColor(new Color(50, 50, 50));
			bg.fillRect(0,applet_y-str_y-3, applet_x, applet_y);
			bg.setColor(Color.gray);
			bg.drawString(title, (applet_x - str_x - 7), applet_y - 2);
			bg.setColor(Color.white);
			bg.drawString(title, (applet_x - str_x - 8), applet_y - 3);
			
			if (loaded!=0) {
				String loadingStr = "Now Loading ... " + (int) (progress * 100) + " %";
				String loadingS = new String(loadingStr);
				bg.setFont(new Font("Arial", Font.PLAIN, 15));
				int str_length = bg.getFontMetrics().getAscent() + bg.getFontMetrics().getLeading();
				bg.setColor(new Color( (int) (barR >> 1),
						(int) (barG >> 1),
						(int) (barB >> 1)));
				bg.drawString(loadingS, 
					((applet_x - bg.getFontMetrics().stringWidth(loadingS)) >> 1) + 1,
					loadingY + str_length);
				bg.setColor(new Color(barR, barG, barB));
				bg.drawString(loadingS,
					(applet_x - bg.getFontMetrics().stringWidth(loadingS)) >> 1,
					loadingY + str_length);
				bg.setColor(new Color(barR, barG, barB));
				bg.fillRect((int) (applet_x * 0.1f),
						loadingY + str_length + 10, (int) (applet_x * 0.8f * progress),
						8);
				bg.setColor(new Color(borderR, borderG, borderB));
				bg.drawRect((int) (applet_x * 0.1f),
						loadingY + str_length + 10, (int) (applet_x * 0.8f),
						8);
			}else{
				String errorStr = (new StringBuffer("Error : cannot load ")).append(path).toString();
				String errorS = new String(errorStr);
				bg.setFont(new Font("Arial", Font.PLAIN, 15));
				int str_length = bg.getFontMetrics().getAscent() + bg.getFontMetrics().getLeading();
				bg.setColor(new Color( (int) (barR >> 1),
						(int) (barG >> 1),
						(int) (barB >> 1)));
				bg.drawString(errorS, 
					((applet_x - bg.getFontMetrics().stringWidth(errorS)) >> 1) + 1,
					loadingY + str_length);
				bg.setColor(new Color(barR, barG, barB));
				bg.drawString(errorS,
					(applet_x - bg.getFontMetrics().stringWidth(errorS)) >> 1,
					loadingY + str_length);
			}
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
